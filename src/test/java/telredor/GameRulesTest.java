/*
 * Checks the game rules on GameController, Gear, Stage and Skill that battles and menus rest on.
 * The first tests use a bare GameController or the static item table. The later ones start a new
 * game through Emu so the map, party and skill data are loaded, then read or change shared party
 * stats directly.
 */
package telredor;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The game's rules that the jobs rest on. */
public class GameRulesTest {
	@Test
	public void consumingTakesOneOrDropsAllAndNeverGoesBelowZero() {
		GameController game = new GameController();
		game.addItemCount(114, 3);
		// Consuming 1 of 3 leaves 2, and asking for 5 of 2 stops at 0, not -3. Consuming with a
		// count of 0 is expected to remove all 3.
		game.consumeItem(114, 1);
		assertEquals(2, game.itemCounts[114]);
		game.consumeItem(114, 5);
		assertEquals(0, game.itemCounts[114]);
		game.addItemCount(114, 3);
		game.consumeItem(114, 0);
		assertEquals(0, game.itemCounts[114]);
	}

	@Test
	public void unequippingPutsTheGearBackOnce() {
		GameController game = new GameController();
		// unequipSlot(1, 1) empties index 3 and returns gear 111. The second call finds the slot
		// empty and adds nothing, so the count stays 1.
		game.equippedGear[3] = 111;
		game.unequipSlot((byte) 1, (byte) 1);
		game.unequipSlot((byte) 1, (byte) 1);
		assertEquals(0, game.equippedGear[3]);
		assertEquals(1, game.itemCounts[111]);
	}

	@Test
	public void settingsRecordOfTheFirstRunKeepsTheDefaults() throws Exception {
		// A record of a single 0 byte, as a new record store holds, must leave the defaults alone.
		// A full record of five bytes and three names replaces them.
		byte[] defaults = { 1, 0, 0, 0, 8 };
		GameController.globalData = (byte[]) defaults.clone();
		GameController.loadGlobalData(new DataInputStream(new ByteArrayInputStream(new byte[] { 0 })));
		assertArrayEquals(defaults, GameController.globalData);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 0, 1, 0, 0, 4 });
		out.writeUTF("a");
		out.writeUTF("b");
		out.writeUTF("c");
		String[] names = GameController.slotNames;
		GameController.loadGlobalData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertFalse(GameController.isSoundOn());
		assertFalse(GameController.isFastMove());
		assertEquals("b", GameController.slotNames[1]);
		// Restores the static settings so that later tests see the defaults.
		GameController.globalData = defaults;
		GameController.slotNames = names;
	}

	@Test
	public void itemTableGivesGearBonusesAndNothingForZero() {
		// Id 0 stands for no gear.
		assertNull(Gear.getGear(0));
		Gear sword = Gear.getGear(101);
		assertEquals("铁剑", sword.gearName);
		assertEquals(5, sword.attackBonus);
		assertEquals(102, sword.upgradeTo);
		// An upgradeTo of -1 marks gear with no further upgrade.
		assertEquals(-1, Gear.getGear(103).upgradeTo);
		assertTrue(sword.getStatText().indexOf("攻击+5") > 0);
		assertEquals(50, Gear.getGear(114).hpRestore);
	}

	@Test
	public void damageAddsGearAndSkillBonusLessDefenceAndIsAtLeastOne() throws Exception {
		GameController game = Emu.newGame();
		Hero leader = game.party[0];
		Hero mage = game.party[1];
		game.equippedGear[0] = 101;
		game.equippedGear[3] = 111;
		// Gear in index 0 adds 5 to the leader's attack and gear 111 in index 3 adds 4 to the
		// mage's defence. Damage is therefore attack + 5 + bonus 10 - defence - 4, and never below
		// 1.
		assertEquals(leader.attackPower + 5, Stage.attackOf(leader));
		assertEquals(mage.defense + 4, Stage.defenseOf(mage));
		assertEquals(Math.max(1, leader.attackPower + 5 + 10 - mage.defense - 4), Stage.damage(leader, mage, 10));
		mage.defense = 999;
		assertEquals(1, Stage.damage(leader, mage, 0));
	}

	@Test
	public void reachMarksWalkableFreeTilesWithinTheSteps() throws Exception {
		Emu.newGame();
		// around (2, 2): trees on the border, water from (3, 3)
		byte[][] reach = Stage.reach(2, 2, 3, true);
		assertTrue(reach[2][2] > 0);
		assertTrue(reach[2][4] > 0);
		assertEquals(0, reach[2][5]);
		assertEquals("trees", 0, reach[0][2]);
		assertEquals("water", 0, reach[3][3]);
		Stage.npcs[3].aiEnabled = false;
		int x = Stage.npcs[3].tileX, y = Stage.npcs[3].tileY;
		// With its AI off, the NPC stays on its tile, which must be left unmarked although it is
		// one step from the start.
		assertEquals("a tile with a character", 0, Stage.reach(x - 1, y, 3, true)[y][x]);
	}

	@Test
	public void directionalSkillsTurnWithTheCasterAndDropTilesOffTheMap() throws Exception {
		Emu.newGame();
		Skill sweep = new Skill((byte) 2, Skill.openSkillFile());
		// computeTargets gives [x, y] pairs. From (5, 5), facing 0 puts (6, 4) first, while facing
		// 3 turns the pattern so (4, 4) comes first. Near (0, 0), a tile off the map becomes {-1,
		// -1}.
		byte[][] right = sweep.computeTargets((byte) 5, (byte) 5, (byte) 0);
		assertArrayEquals(new byte[] { 6, 4 }, right[0]);
		byte[][] up = sweep.computeTargets((byte) 5, (byte) 5, (byte) 3);
		assertArrayEquals(new byte[] { 4, 4 }, up[0]);
		assertArrayEquals(new byte[] { 6, 4 }, up[2]);
		byte[][] edge = sweep.computeTargets((byte) 0, (byte) 0, (byte) 1);
		assertArrayEquals(new byte[] { -1, -1 }, edge[1]);
	}

	@Test
	public void expRaisesLevelsWhileItReachesWhatTheLevelRequires() throws Exception {
		GameController game = Emu.newGame();
		Hero hero = game.party[0];
		short attack = hero.attackPower;
		Stage.game = game;
		// 41 exp: 10 raises level 1 to 2 and 26 raises level 2 to 3, leaving 5. HP is refilled to
		// the new maxHp.
		Stage.awardExp(10 + 26 + 5);
		assertEquals(3, hero.level);
		assertEquals(5, hero.extraStat);
		assertTrue(hero.attackPower > attack);
		assertEquals(hero.maxHp, hero.hp);
	}
}
