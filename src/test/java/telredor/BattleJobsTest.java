/*
 * Fights turn-based battles through key presses on the headless emulator. battle() starts a new
 * game, puts the challenger on its home tile, talks to it and waits until the acting member has a
 * walk mask, which these tests take as a turn open for input. Tests then place units directly with
 * put, press fire, and wait on Stage.acting to reach the next member before checking hit points
 * against Stage.damage. This order matters, because damage and turn changes land after the key
 * press, not during it. Shared static state in Stage (enemies, markers, acting, game) is read and
 * altered directly.
 */
package telredor;

import static org.junit.Assert.*;

import org.junit.Test;

import quickgame.client.gui.SelectList;

/** Turn-based battles, as a player would fight them in MicroEmulator. */
public class BattleJobsTest {
	/** Talks to the challenger, back on its home tile, and waits for the first member's turn. */
	static GameController battle() throws Exception {
		// newGame turns off NPC AI, so the challenger stays on the tile where put places it.
		final GameController game = Emu.newGame();
		put(Stage.npcs[2], Stage.npcs[2].homeX, Stage.npcs[2].homeY);
		SceneJobsTest.face(game, Stage.npcs[2]);
		SceneJobsTest.talk();
		Emu.until("the battle", new Emu.Condition() {
			public boolean holds() {
				// A non-null walkMask on the acting member is the sign that its turn takes input.
				return game.inBattle && Stage.acting < game.partySize && game.party[Stage.acting].walkMask != null;
			}
		}, 10000);
		return game;
	}

	/** Places a unit on a tile: how it got there is not what is tested. */
	static void put(Character unit, int x, int y) {
		Character.moveTo(unit, x, y);
		// syncAnimPosition follows moveTo so the drawn position matches the new tile before the
		// next frame.
		unit.syncAnimPosition();
	}

	/** Puts an enemy beside the acting member, which turns to face it. */
	static Role besideActing(GameController game, int enemy) {
		Hero member = game.party[Stage.acting];
		// The enemy at (11, 12) is one step in +x from (10, 12), the direction facing 0 points to
		// in endTurn's table.
		put(game.party[Stage.acting], 10, 12);
		put(Stage.enemies[enemy], 11, 12);
		member.setFacing(0);
		return Stage.enemies[enemy];
	}

	static void waitForTurnOf(final int index) throws Exception {
		Emu.until("the turn of member " + index, new Emu.Condition() {
			public boolean holds() {
				return Stage.game.inBattle && Stage.acting == index && Stage.game.party[index].walkMask != null;
			}
		}, 10000);
	}

	/** Ends the acting member's turn with fire facing an empty tile. */
	static void endTurn(GameController game) throws Exception {
		Hero member = game.party[Stage.acting];
		for (int d = 0; d < 4; d++) {
			// Directions map 0 to +x, 1 to -x, 2 to +y and 3 to -y. The first free neighbour is
			// faced so that the fire press hits no one. If none is free, the facing is left as it
			// was.
			int x = member.tileX + (d == 0 ? 1 : d == 1 ? -1 : 0), y = member.tileY + (d == 2 ? 1 : d == 3 ? -1 : 0);
			if (Character.getAt(x, y) == null) {
				member.setFacing(d);
				break;
			}
		}
		// 53 is Canvas.KEY_NUM5, used as fire, which acts on the faced tile and ends the turn.
		Emu.press(53);
	}

	@Test
	public void talkingToTheChallengerStartsABattle() throws Exception {
		GameController game = battle();
		assertEquals(3, Stage.enemies.length);
		for (int i = 0; i < 3; i++) {
			// Each enemy must be registered so that findById returns the same object.
			assertSame(Stage.enemies[i], Character.findById(Stage.enemies[i].objectId));
			assertEquals(3, Stage.enemies[i].kind);
		}
		assertEquals("野狼", Stage.enemies[0].name);
		assertEquals(18, game.party[0].animations.length);
		assertTrue(game.party[0].showHud);
		assertFalse(game.party[0].visible);
	}

	@Test
	public void membersMoveOnlyWithinReachAttackAndEndTheirTurns() throws Exception {
		GameController game = battle();
		Hero member = game.party[0];
		int startX = member.tileX, startY = member.tileY;
		// The member walks left with 52 (KEY_NUM4) if the left tile is in its mask, otherwise
		// right with 54 (KEY_NUM6). The extra presses must be ignored, leaving it within moveSpeed
		// tiles and on a marked tile.
		int direction = member.walkMask[startY][startX - 1] > 0 ? 4 : 8;
		for (int i = 0; i < 8; i++) {
			Emu.press(direction == 4 ? 52 : 54);
		}
		assertEquals(startY, member.tileY);
		assertTrue(Math.abs(member.tileX - startX) <= member.moveSpeed);
		assertTrue(member.walkMask[member.tileY][member.tileX] > 0);
		Role enemy = besideActing(game, 0);
		int hp = enemy.hp;
		Emu.press(53);
		waitForTurnOf(1);
		// A plain attack counts as a skill bonus of 0 in Stage.damage.
		assertEquals(hp - Stage.damage(member, enemy, 0), enemy.hp);
		endTurn(game);
		waitForTurnOf(2);
	}

	@Test
	public void skillsListSpCostCastOnTheirTargetsAndHeal() throws Exception {
		GameController game = battle();
		endTurn(game);
		waitForTurnOf(1);
		Hero mage = game.party[1];
		// With 15 MP the first skill (cost 12) is affordable and the second (cost 20) is not, so
		// 56 cannot move the selection off 0. After the cast, 15 - 12 = 3 MP remain.
		mage.mp = 15;
		Emu.press(-6);
		SelectList skills = (SelectList) Emu.panel();
		assertEquals("火球 SP12", skills.getLabel(0));
		assertEquals("雷击 SP20", skills.getLabel(1));
		Emu.press(56);
		assertEquals("雷击 needs more SP than is left", 0, skills.getSelected());
		Emu.press(53);
		ItemJobsTest.answerYes();
		Emu.noPanel();
		// Four markers show the skill's target tiles while it is being aimed.
		assertEquals(4, Stage.markers.length);
		Role enemy = Stage.enemies[1];
		put(mage, 10, 12);
		put(enemy, 11, 12);
		int hp = enemy.hp;
		Emu.press(53);
		waitForTurnOf(2);
		assertEquals(3, mage.mp);
		// The cast adds a bonus of 10 to the damage.
		assertEquals(hp - Stage.damage(mage, enemy, 10), enemy.hp);
		endTurn(game);
		waitForTurnOf(3);
		Hero healer = game.party[3];
		// At 1 HP the heal is visible. The expected value, 1 plus 60 capped at maxHp, gives
		// min(maxHp, 61).
		healer.hp = 1;
		Emu.press(-6);
		Emu.panel();
		Emu.press(53);
		ItemJobsTest.answerYes();
		Emu.noPanel();
		Emu.press(53);
		Emu.until("the heal", new Emu.Condition() {
			public boolean holds() {
				return Stage.acting != 3;
			}
		}, 10000);
		assertEquals(Math.min(healer.maxHp, 61), healer.hp);
	}

	@Test
	public void aRangedSkillShowsItsDetailsThenIsAimedWithinItsRange() throws Exception {
		GameController game = battle();
		endTurn(game);
		waitForTurnOf(1);
		Hero mage = game.party[1];
		Role beside = Stage.enemies[0], aimed = Stage.enemies[1];
		put(mage, 10, 12);
		// One enemy is beside the mage at (10, 13) and the other two tiles right at (12, 12). Only
		// the aimed one may lose HP.
		put(beside, 10, 13);
		put(aimed, 12, 12);
		int besideHp = beside.hp, aimedHp = aimed.hp, mp = mage.mp;
		Emu.press(-6);
		Emu.panel();
		Emu.press(53);
		// Answering with -7 shows the skill's details instead of casting, so no markers appear, MP
		// is unchanged and member 1 still acts.
		assertTrue(ItemJobsTest.answer(-7).indexOf("远程攻击移动半径:1") >= 0);
		Emu.noPanel();
		assertNull(Stage.markers);
		assertEquals(mp, mage.mp);
		assertEquals(1, Stage.acting);
		Emu.press(-6);
		Emu.panel();
		Emu.press(53);
		ItemJobsTest.answerYes();
		Emu.noPanel();
		// Two presses of 54 would move the aim two tiles, but markOffsetX stops at 1.
		Emu.press(54);
		Emu.press(54);
		assertEquals("the aim stops at the range", 1, Stage.markOffsetX);
		Emu.press(53);
		waitForTurnOf(2);
		assertEquals(aimedHp - Stage.damage(mage, aimed, 10), aimed.hp);
		assertEquals(besideHp, beside.hp);
	}

	@Test
	public void keysOtherThanTheArrowsAndFireLeaveTheTurnAsItWas() throws Exception {
		GameController game = battle();
		Hero member = game.party[0];
		int x = member.tileX, y = member.tileY, facing = member.facing;
		// 48 and 57 are the digit keys 0 and 9. The sleep gives the game time to react before the
		// position, facing and turn are compared.
		Emu.press(48);
		Emu.press(57);
		Thread.sleep(200);
		assertEquals(0, Stage.acting);
		assertEquals(x, member.tileX);
		assertEquals(y, member.tileY);
		assertEquals(facing, member.facing);
		assertNotNull(member.walkMask);
	}

	@Test
	public void theBanditTakesItsTurnAndTheNextRoundStarts() throws Exception {
		GameController game = battle();
		// Members 0 to 2 end their turns. After member 3 ends, the enemies act, and the bandit
		// beside member 3 should strike before member 0's next turn.
		for (int i = 0; i < 3; i++) {
			waitForTurnOf(i);
			endTurn(game);
		}
		waitForTurnOf(3);
		Hero member = game.party[3];
		Role bandit = Stage.enemies[2];
		put(member, 10, 12);
		put(bandit, 11, 12);
		int hp = member.hp;
		endTurn(game);
		waitForTurnOf(0);
		assertTrue(bandit.hp > 0);
		// The <= allows other enemies to add damage, and max with 0 covers HP stopping at 0.
		assertTrue(member.hp <= Math.max(0, hp - Stage.damage(bandit, member, 0)));
	}

	@Test
	public void enemiesWalkTowardTheMembersThenAttack() throws Exception {
		GameController game = battle();
		int[] before = new int[3];
		for (int i = 0; i < 3; i++) {
			Hero target = Stage.nearestMember(Stage.enemies[i]);
			// This is the Manhattan distance from each enemy to its nearest member, taken before
			// and after one full round.
			before[i] = Math.abs(target.tileX - Stage.enemies[i].tileX) + Math.abs(target.tileY - Stage.enemies[i].tileY);
		}
		int partyHp = 0;
		for (int i = 0; i < 4; i++) {
			partyHp += game.party[i].hp;
		}
		for (int i = 0; i < 4; i++) {
			waitForTurnOf(i);
			endTurn(game);
		}
		waitForTurnOf(0);
		int after = 0;
		for (int i = 0; i < 4; i++) {
			after += game.party[i].hp;
		}
		boolean adjacent = false, closer = false;
		for (int i = 0; i < 3; i++) {
			Hero target = Stage.nearestMember(Stage.enemies[i]);
			int distance = Math.abs(target.tileX - Stage.enemies[i].tileX) + Math.abs(target.tileY - Stage.enemies[i].tileY);
			closer |= distance < before[i];
			adjacent |= distance == 1;
		}
		assertTrue(closer);
		// The party's total HP must have dropped only if some enemy ends beside a member.
		assertTrue(!adjacent || after < partyHp);
	}

	@Test
	public void aFallenEnemyLeavesAndItsExpRaisesLevels() throws Exception {
		GameController game = battle();
		Hero member = game.party[0];
		Hero other = game.party[2];
		// Member 2 is left one exp short of its next level. The kill gives 8 exp to member 0 and
		// to member 2, which reaches level 2 with 8 - 1 = 7 carried over and raises its attack.
		other.extraStat = (short) (other.expRequired() - 1);
		short attack = other.attackPower;
		Role enemy = besideActing(game, 0);
		enemy.hp = 1;
		Emu.press(53);
		waitForTurnOf(1);
		assertNull(Character.findById(enemy.objectId));
		assertEquals(8, member.extraStat);
		assertEquals(1, member.level);
		assertEquals(2, other.level);
		assertEquals(7, other.extraStat);
		assertTrue(other.attackPower > attack);
	}

	@Test
	public void winningClearsTheBattleAndWalkingResumes() throws Exception {
		final GameController game = battle();
		// The other two enemies are zeroed and the first is left at 1 HP, so this attack is the
		// winning blow.
		Stage.enemies[1].hp = 0;
		Stage.enemies[2].hp = 0;
		besideActing(game, 0).hp = 1;
		Emu.press(53);
		assertTrue(ItemJobsTest.answerYes().indexOf("胜利") >= 0);
		assertFalse(game.inBattle);
		// After the win the overlay and walk mask are gone and the leader is back on the map grid,
		// so two presses of 52 walk it left.
		assertNull(game.map.overlay);
		assertNull(game.party[0].walkMask);
		assertSame(game.party[0], Character.getAt(game.party[0].tileX, game.party[0].tileY));
		final int x = game.party[0].tileX;
		Emu.press(52);
		Emu.press(52);
		Emu.until("a step", new Emu.Condition() {
			public boolean holds() {
				return game.party[0].tileX < x;
			}
		}, 3000);
	}

	@Test
	public void losingFadesTheMapAndReturnsToTheTitle() throws Exception {
		GameController game = battle();
		for (int i = 1; i < 4; i++) {
			game.party[i].hp = 0;
		}
		game.party[0].hp = 1;
		Role enemy = besideActing(game, 0);
		// With the allies at 0 HP, the leader at 1 and the enemy's attack at 100, the enemies'
		// turn after endTurn defeats the party.
		enemy.attackPower = 100;
		Stage.enemies[1].hp = 0;
		Stage.enemies[2].hp = 0;
		endTurn(game);
		Emu.until("the title", new Emu.Condition() {
			public boolean holds() throws Exception {
				return Emu.state() instanceof TitleScene;
			}
		}, 10000);
		assertFalse(game.map.visible);
	}

	@Test
	public void inABattleTheEquipmentScreenRefusesToUnequip() throws Exception {
		GameController game = battle();
		// Gear 101 is put in slot 0, and the key sequence opens the equipment screen and tries to
		// take it off. The refusal must leave 101 in place.
		game.equippedGear[0] = 101;
		Emu.press(-7);
		Emu.panel();
		Emu.press(56);
		Emu.press(53);
		Emu.panel();
		Emu.press(53);
		Emu.panel();
		Emu.press(53);
		Emu.press(53);
		assertEquals("战斗中，你不能这样做！", ItemJobsTest.answerYes());
		assertEquals(101, game.equippedGear[0]);
	}
}
