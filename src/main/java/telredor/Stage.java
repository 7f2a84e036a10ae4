package telredor;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import quickgame.client.gui.SelectList;
import quickgame.client.gui.Widget;
import quickgame.client.util.StringTable;

/**
 * The map's scripted content: the NPCs of /dh_res/npcs.s and what they do when talked to (words,
 * then a store, a battle or nothing), and the turns of a battle against a group of
 * /dh_res/enemies.s.
 */
final class Stage {
	static GameController game;
	static Npc[] npcs;
	/** Target tiles of the skill being aimed, painted over the map; null when none. */
	static byte[][] markers;
	/** How far a ranged skill's marked area is moved from the caster, within its range. */
	static byte markOffsetX, markOffsetY;
	static Role[] enemies;
	/** Party index of the member whose turn it is. */
	static int acting;
	static SelectList skillMenu;
	static Skill chosenSkill;
	/** The skill effect being drawn over its targets. */
	static Skill effectSkill;
	static Character[] effectTargets;
	static int effectCount;

	/** Reads the NPCs of the map; they join the world in addNpcs once the map is loaded. */
	static final void load(GameController g) throws IOException {
		game = g;
		StringTable table = new StringTable("/dh_res/npcs.s");
		Vector list = new Vector();
		for (String[] row; (row = table.getStrings("" + list.size())) != null;) {
			list.addElement(new Npc(row));
		}
		npcs = new Npc[list.size()];
		list.copyInto(npcs);
	}

	static final void addNpcs() {
		for (int i = 0; i < npcs.length; i++) {
			Character.addToWorld(npcs[i]);
		}
	}

	/**
	 * Side 1 ends the hero's action: outside a battle the faced NPC acts, in a battle the next
	 * member's turn starts, and after the last member the enemies take theirs.
	 */
	static final void endTurn(byte side) {
		if (!game.inBattle) {
			talk();
			return;
		}
		Hero member = game.party[acting];
		member.setWalkMask(null);
		game.map.setOverlay(null);
		markers = null;
		chosenSkill = null;
		showHud(member, false);
		if (!checkEnd()) {
			do {
				acting++;
			} while (acting < game.partySize && game.party[acting].hp <= 0);
			if (acting == game.partySize) {
				enemyTurn();
				if (!game.inBattle || checkEnd()) {
					return;
				}
				acting = firstLivingMember();
			}
			startMemberTurn();
		}
	}

	static final void talk() {
		Hero hero = game.party[0];
		Npc npc = (Npc) hero.target;
		hero.target = null;
		if (npc == null) {
			return;
		}
		game.showDialog("#" + npc.name + ":\n" + npc.words, (byte) 0, (byte) -1, false, true, true);
		if (npc.action == 1) {
			game.openItemMenu(false, parseBytes(npc.actionArg));
		} else if (npc.action == 2) {
			startBattle(npc.actionArg);
		}
	}

	static final byte[] parseBytes(String csv) {
		Vector parts = new Vector();
		for (int comma; (comma = csv.indexOf(',')) >= 0; csv = csv.substring(comma + 1)) {
			parts.addElement(csv.substring(0, comma));
		}
		parts.addElement(csv);
		byte[] values = new byte[parts.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = Byte.parseByte((String) parts.elementAt(i));
		}
		return values;
	}

	// ============================ battle ============================

	/** The group row lists "enemy,x,y" entries; each enemy row gives Equipment its fields. */
	static final void startBattle(String group) {
		try {
			StringTable table = new StringTable("/dh_res/enemies.s");
			StringTable skillTable = Skill.openSkillFile();
			String[] entries = table.getStrings("g" + group);
			enemies = new Role[entries.length];
			for (int i = 0; i < entries.length; i++) {
				byte[] entry = parseBytes(entries[i]);
				Equipment enemy = new Equipment(table.getStrings("" + entry[0]), entry[1], entry[2], true);
				enemy.objectId += 100 + i;
				enemies[i] = enemy;
				joinBattle(enemy, skillTable);
			}
			game.inBattle = true;
			for (int i = 0; i < game.partySize; i++) {
				if (game.party[i].hp > 0) {
					joinBattle(game.party[i], skillTable);
				}
			}
			GameController.setBgm((byte) 2, (byte) 1);
			acting = firstLivingMember();
			startMemberTurn();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Loads the unit's battle animations and skills and gives it a tile of its own. */
	static final void joinBattle(Role unit, StringTable skillTable) {
		if (Character.findById(unit.objectId) != null) {
			Character.removeFromWorld(unit);
		}
		unit.loadAllAnimations();
		int[] free = nearestFreeTile(unit.tileX, unit.tileY);
		unit.tileX = free[0];
		unit.tileY = free[1];
		unit.syncAnimPosition();
		Character.addToWorld(unit);
		for (int i = 0; i < unit.skills.length; i++) {
			if (unit.skills[i] != 0) {
				Skill.loadSkillChain(unit.skills[i], skillTable);
			}
		}
	}

	static final int firstLivingMember() {
		int index = 0;
		while (game.party[index].hp <= 0) {
			index++;
		}
		return index;
	}

	/** The free walkable tile with the most steps left, that is the nearest, from (x, y). */
	static final int[] nearestFreeTile(int x, int y) {
		byte[][] reach = reach(x, y, 127, false);
		int[] found = { x, y };
		int best = 0;
		for (int row = 0; row < Character.mapHeight; row++) {
			for (int col = 0; col < Character.mapWidth; col++) {
				if (reach[row][col] > best && Character.getAt(col, row) == null) {
					best = reach[row][col];
					found = new int[] { col, row };
				}
			}
		}
		return found;
	}

	/**
	 * The tiles reachable from (x, y) in at most steps steps over walkable ground, marked with the
	 * steps left (the start with steps, the farthest with 0 stored as 1 when marking a walk mask).
	 * With blocked, tiles holding a character are not entered.
	 */
	static final byte[][] reach(int x, int y, int steps, boolean blocked) {
		byte[][] mask = new byte[Character.mapHeight][Character.mapWidth];
		int[] queue = new int[Character.mapHeight * Character.mapWidth];
		int head = 0, tail = 0;
		mask[y][x] = (byte) steps;
		queue[tail++] = y * Character.mapWidth + x;
		while (head < tail) {
			int cell = queue[head++];
			int row = cell / Character.mapWidth, col = cell % Character.mapWidth;
			int left = mask[row][col] - 1;
			for (int dir = 0; dir < 4 && left > 0; dir++) {
				int c = col + stepX(dir);
				int r = row + stepY(dir);
				if (c >= 0 && r >= 0 && c < Character.mapWidth && r < Character.mapHeight && mask[r][c] == 0
						&& Character.terrain[r][c] >= 0 && !(blocked && Character.getAt(c, r) != null)) {
					mask[r][c] = (byte) left;
					queue[tail++] = r * Character.mapWidth + c;
				}
			}
		}
		return mask;
	}

	static final void startMemberTurn() {
		Hero member = game.party[acting];
		game.gameClient.clearKeys();
		game.centerCamera(member);
		byte[][] mask = reach(member.tileX, member.tileY, member.moveSpeed + 1, true);
		member.setWalkMask(mask);
		game.map.setOverlay(mask);
		showHud(member, true);
	}

	/** The acting unit is drawn last in its row, with its name and HP/MP bars. */
	static final void showHud(Role unit, boolean shown) {
		unit.visible = !shown;
		unit.setShowHud(shown);
	}

	/** The acting member's keys: walk within its reach, fire attacks or ends, soft keys for skills and the menu. */
	static final void updateBattle(int keys) {
		Hero member = game.party[acting];
		if (chosenSkill != null) {
			if (keys == 16 || keys == 32) {
				Skill skill = chosenSkill;
				markers = null;
				chosenSkill = null;
				cast(member, skill, member.tileX + markOffsetX, member.tileY + markOffsetY);
				endTurn((byte) 1);
			} else if (keys == 64) {
				markers = null;
				chosenSkill = null;
			} else if (keys == 1 || keys == 2 || keys == 4 || keys == 8) {
				int direction = keys == 1 ? 3 : keys == 2 ? 2 : keys == 4 ? 1 : 0;
				if (chosenSkill.kind == 0) {
					member.setFacing(direction);
					markers = chosenSkill.computeTargets((byte) member.tileX, (byte) member.tileY, (byte) member.facing);
				} else if (Math.abs(markOffsetX + stepX(direction)) + Math.abs(markOffsetY + stepY(direction)) <= chosenSkill.range) {
					markOffsetX += stepX(direction);
					markOffsetY += stepY(direction);
				}
			}
			game.gameClient.clearKeys();
		} else if (member.state == 1) {
			member.scrollStep();
		} else if (keys == 32) {
			openSkillMenu(member);
		} else if (keys == 64) {
			game.openGameMenu();
		} else if (keys == 16) {
			Role enemy = facedUnit(member, (byte) 3);
			game.gameClient.clearKeys();
			if (enemy != null) {
				attack(member, enemy);
				endTurn((byte) 1);
			} else {
				member.onKeyPressed(keys);
			}
		} else if (keys > 0 && keys < 16) {
			game.gameClient.clearKeys();
			member.onKeyPressed(keys);
		}
		Character.updateAll();
	}

	/** The battle unit of the given kind on the tile the unit faces, or null. */
	static final Role facedUnit(Role unit, byte kind) {
		return unitAt(unit.tileX + stepX(unit.facing), unit.tileY + stepY(unit.facing), kind);
	}

	/** The column step of a facing: 0 right, 1 left, 2 down, 3 up. */
	static final int stepX(int facing) {
		return facing == 0 ? 1 : facing == 1 ? -1 : 0;
	}

	static final int stepY(int facing) {
		return facing == 2 ? 1 : facing == 3 ? -1 : 0;
	}

	static final Role unitAt(int x, int y, byte kind) {
		if (x < 0 || y < 0 || x >= Character.mapWidth || y >= Character.mapHeight) {
			return null;
		}
		for (Character c = Character.getAt(x, y); c != null; c = c.nextInTile) {
			if (c.kind == kind && c.hp > 0) {
				return (Role) c;
			}
		}
		return null;
	}

	static final void openSkillMenu(Hero member) {
		Vector ids = new Vector();
		for (int i = 0; i < member.skills.length; i++) {
			if (Skill.getSkill(member.skills[i]) != null) {
				ids.addElement(Skill.getSkill(member.skills[i]));
			}
		}
		String[] labels = new String[ids.size()];
		boolean[] disabled = new boolean[labels.length];
		byte[] values = new byte[labels.length];
		boolean usable = false;
		for (int i = 0; i < labels.length; i++) {
			Skill skill = (Skill) ids.elementAt(i);
			labels[i] = skill.name + " SP" + skill.spCost;
			disabled[i] = member.mp < skill.spCost;
			values[i] = skill.skillId;
			usable |= !disabled[i];
		}
		game.gameClient.clearKeys();
		if (usable) {
			skillMenu = new SelectList(labels, disabled, null, "技能", values, game.gameClient);
			skillMenu.setVisibleRows(labels.length + 1);
			skillMenu.setListener(game);
			game.gameClient.showPanel(skillMenu);
		}
	}

	/** A skill chosen from the skill menu shows its details; going on aims it, the right soft key drops it. */
	static final void onSelect(Widget widget) {
		if (widget == skillMenu) {
			Hero member = game.party[acting];
			Skill skill = Skill.getSkill(skillMenu.getSelectedValue());
			game.closePanel();
			if (game.showDialog(skill.describe(), (byte) 0, (byte) 1, false, true, true) == 0) {
				chosenSkill = skill;
				markOffsetX = markOffsetY = 0;
				markers = skill.computeTargets((byte) member.tileX, (byte) member.tileY, (byte) member.facing);
			}
		}
	}

	static final int attackOf(Role unit) {
		return unit.attackPower + gearBonus(unit, true);
	}

	static final int defenseOf(Role unit) {
		return unit.defense + gearBonus(unit, false);
	}

	/** The attack or defence bonus of a party member's two gear slots. */
	static final int gearBonus(Role unit, boolean attack) {
		int bonus = 0;
		for (int slot = 0; unit.kind == 0 && unit.partyIndex < 4 && slot < 2; slot++) {
			Gear gear = Gear.getGear(game.equippedGear[unit.partyIndex * 2 + slot]);
			if (gear != null) {
				bonus += attack ? gear.attackBonus : gear.defenseBonus;
			}
		}
		return bonus;
	}

	/** Damage is the attack, with gear and the skill's bonus, less the defence, at least 1. */
	static final int damage(Role attacker, Role target, int bonus) {
		return Math.max(1, attackOf(attacker) + bonus - defenseOf(target));
	}

	static final void attack(Role attacker, Role target) {
		attacker.startAttack(directionTo(attacker, target.tileX, target.tileY));
		playOut(attacker);
		hurt(target, damage(attacker, target, 0));
	}

	static final int directionTo(Character from, int x, int y) {
		int dx = x - from.tileX, dy = y - from.tileY;
		if (Math.abs(dx) >= Math.abs(dy)) {
			return dx > 0 ? 0 : 1;
		}
		return dy > 0 ? 2 : 3;
	}

	static final void hurt(Role target, int damage) {
		target.hp = (short) Math.max(0, target.hp - damage);
		target.playHurt();
		playOut(target);
		if (target.hp == 0) {
			target.playDeath();
			playOut(target);
			Character.removeFromWorld(target);
			if (target.kind == 3) {
				awardExp(target.extraStat);
			}
		}
	}

	/** Every living member earns the exp; reaching expRequired gains a level. */
	static final void awardExp(int exp) {
		for (int i = 0; i < game.partySize; i++) {
			Hero member = game.party[i];
			if (member.hp > 0) {
				member.extraStat += exp;
				while (member.extraStat >= member.expRequired()) {
					member.extraStat -= member.expRequired();
					member.level++;
					member.loadStats();
				}
			}
		}
	}

	/**
	 * Casts on the tiles the skill reaches from (x, y): a healing skill heals the caster's side,
	 * others hurt the other side.
	 */
	static final void cast(Role caster, Skill skill, int x, int y) {
		caster.mp -= skill.spCost;
		if (caster.eightAnims) {
			caster.playAnimation((byte) -1);
		} else {
			caster.playCast();
		}
		playOut(caster);
		byte[][] tiles = skill.computeTargets((byte) x, (byte) y, (byte) caster.facing);
		Role[] targets = new Role[tiles.length];
		int count = 0;
		byte side = skill.kind == 2 ? caster.kind : (byte) (caster.kind == 0 ? 3 : 0);
		for (int i = 0; i < tiles.length; i++) {
			Role unit = unitAt(tiles[i][0], tiles[i][1], side);
			if (unit != null) {
				targets[count++] = unit;
			}
		}
		skill.loadSprite(caster.kind == 0 ? 0 : 1);
		if (skill.sprite != null && count > 0) {
			effectSkill = skill;
			effectTargets = targets;
			effectCount = count;
			while (skill.sprite.animIndex < skill.sprite.animCount - 1) {
				game.drawFrame(null);
				skill.update();
			}
			effectSkill = null;
			skill.clearSprite();
		}
		for (int i = 0; i < count; i++) {
			if (skill.kind == 2) {
				targets[i].hp = (short) Math.min(targets[i].maxHp, targets[i].hp + skill.bonus);
			} else {
				hurt(targets[i], damage(caster, targets[i], skill.bonus));
			}
		}
	}

	static final void paintEffects(Graphics g) {
		if (effectSkill != null) {
			effectSkill.drawEffects(effectTargets, effectCount, game.mapOffsetX, game.mapOffsetY, g);
		}
	}

	/** Draws frames until the unit's one-shot animation is over; hurt and cast end on their last frame. */
	static final void playOut(Character unit) {
		do {
			Character.updateAll();
			game.drawFrame(null);
		} while (unit.state == 6 || unit.state == 4 || unit.state == 8
				|| ((unit.state == 17 || unit.state == 19) && unit.currentAnim.animIndex < unit.currentAnim.animCount - 1));
		if (unit.state == 17 || unit.state == 19) {
			unit.setIdle();
		}
	}

	/** Each enemy walks toward the nearest member along findPath, then attacks or casts. */
	static final void enemyTurn() {
		for (int i = 0; i < enemies.length && game.inBattle; i++) {
			Role enemy = enemies[i];
			if (enemy.hp <= 0) {
				continue;
			}
			showHud(enemy, true);
			Hero target = nearestMember(enemy);
			Vector path = game.map.findPath(enemy.tileX, enemy.tileY, target.tileX, target.tileY);
			for (int step = 1; step < path.size() - 1 && step <= enemy.moveSpeed; step++) {
				byte[] tile = (byte[]) path.elementAt(step);
				int direction = directionTo(enemy, tile[0], tile[1]);
				if (!enemy.canMove(direction)) {
					break;
				}
				enemy.startWalk(direction);
				while (enemy.state == 1) {
					Character.updateAll();
					game.drawFrame(null);
				}
			}
			target = nearestMember(enemy);
			if (distance(target, enemy) == 1) {
				attack(enemy, target);
			} else {
				for (int s = 0; s < enemy.skills.length; s++) {
					Skill skill = Skill.getSkill(enemy.skills[s]);
					if (skill != null && enemy.mp >= skill.spCost
							&& skill.countTargets((byte) enemy.tileX, (byte) enemy.tileY, (byte) enemy.facing) > 0) {
						cast(enemy, skill, enemy.tileX, enemy.tileY);
						break;
					}
				}
			}
			showHud(enemy, false);
			checkEnd();
		}
	}

	static final Hero nearestMember(Role unit) {
		Hero nearest = null;
		int best = Integer.MAX_VALUE;
		for (int i = 0; i < game.partySize; i++) {
			Hero member = game.party[i];
			if (member.hp > 0 && distance(member, unit) < best) {
				best = distance(member, unit);
				nearest = member;
			}
		}
		return nearest;
	}

	/** Steps between two units' tiles, not counting what stands in the way. */
	static final int distance(Character a, Character b) {
		return Math.abs(a.tileX - b.tileX) + Math.abs(a.tileY - b.tileY);
	}

	/** Ends the battle when one side is gone; true when it did. */
	static final boolean checkEnd() {
		if (!game.inBattle) {
			return true;
		}
		boolean enemiesLeft = false, membersLeft = false;
		for (int i = 0; i < enemies.length; i++) {
			enemiesLeft |= enemies[i].hp > 0;
		}
		for (int i = 0; i < game.partySize; i++) {
			membersLeft |= game.party[i].hp > 0;
		}
		if (!membersLeft) {
			game.inBattle = false;
			game.map.setState(TileMap.FADEOUT);
			for (int i = 0; i < 30; i++) {
				game.drawFrame(null);
			}
			game.gameClient.requestScene((byte) 1);
			return true;
		}
		if (!enemiesLeft) {
			endBattle();
			game.showDialog("战斗胜利！", (byte) 0, (byte) -1, false, true, true);
			return true;
		}
		return false;
	}

	/** Clears the battle state; the fallen get up with 1 HP and the party gathers on the leader's tile. */
	static final void endBattle() {
		game.inBattle = false;
		markers = null;
		chosenSkill = null;
		game.map.setOverlay(null);
		for (int i = 0; i < enemies.length; i++) {
			if (Character.findById(enemies[i].objectId) != null) {
				Character.removeFromWorld(enemies[i]);
			}
		}
		Hero leader = game.party[0];
		for (int i = 0; i < game.partySize; i++) {
			Hero member = game.party[i];
			member.setWalkMask(null);
			showHud(member, false);
			if (member.hp <= 0) {
				member.hp = 1;
			} else {
				Character.removeFromWorld(member);
			}
			member.tileX = member.lastTileX = leader.tileX;
			member.tileY = member.lastTileY = leader.tileY;
			member.updateAnim();
			Character.addToWorld(member);
		}
		game.centerCamera(leader);
		GameController.setBgm((byte) 1, (byte) 1);
	}
}
