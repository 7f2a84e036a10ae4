package telredor;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import quickgame.client.gui.PagedDialog;
import quickgame.client.gui.SelectList;
import quickgame.client.util.Queue;
import quickgame.client.util.RecordStoreUtil;

/** NPCs, talking, the game menu, saving and loading, as a player would in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneJobsTest {
	/** Puts the leader beside the character, facing it: the walk there is not what is tested. */
	static void face(GameController game, Character c) throws Exception {
		Hero leader = game.party[0];
		// tileX - 1 puts the leader on the tile to the left of the character, and facing 0 then
		// points at it.
		Character.moveTo(leader, c.tileX - 1, c.tileY);
		// No walk takes place, so the drawing position and the camera are set to the new tile
		// here.
		leader.syncAnimPosition();
		game.centerCamera(leader);
		leader.setFacing(0);
	}

	static String talk() throws Exception {
		Emu.press(53);
		// Fire opens the words as a PagedDialog, and its lines field is read once, at open.
		final PagedDialog dialog = (PagedDialog) Emu.panel();
		String[] lines = (String[]) Emu.get(dialog, "lines");
		int presses = 0;
		// Each 5 turns a page until the dialog leaves the stack, with at most 10 presses.
		for (; presses < 10 && Emu.screen.getStackedPanel() == dialog; presses++) {
			Emu.press(53);
		}
		Emu.until("the words closed", new Emu.Condition() {
			public boolean holds() {
				return Emu.screen.getCurrentPanel() != dialog;
			}
		}, 5000);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			text.append(lines[i]);
		}
		// The result is the press count, a colon and the joined lines, for example "3:...", which
		// b_ splits at the first ':'.
		return presses + ":" + text;
	}

	@Test
	public void a_npcsWanderNearHome() throws Exception {
		GameController game = Emu.newGame();
		final Npc npc = Stage.npcs[0];
		// With AI on, the NPC walks by itself; the wait gives it 20 s to leave its home tile.
		npc.aiEnabled = true;
		Emu.until("the NPC to walk", new Emu.Condition() {
			public boolean holds() {
				return npc.tileX != npc.homeX || npc.tileY != npc.homeY;
			}
		}, 20000);
		// It must stay within 5 tiles of home on each axis.
		assertTrue(Math.abs(npc.tileX - npc.homeX) <= 5 && Math.abs(npc.tileY - npc.homeY) <= 5);
		// every step a wander plans is one of the four directions, or a pause
		npc.aiEnabled = false;
		// With AI off, the private wander is called through reflection 100 times, and the fresh
		// queue is drained after each call.
		Method wander = Character.class.getDeclaredMethod("wander", new Class[0]);
		wander.setAccessible(true);
		npc.moveQueue = new Queue();
		for (int i = 0; i < 100; i++) {
			wander.invoke(npc, new Object[0]);
			for (Byte step; (step = (Byte) npc.moveQueue.dequeue()) != null;) {
				// The entry that follows a -1 is dequeued without a check.
				if (step.byteValue() == -1) {
					npc.moveQueue.dequeue();
				} else {
					assertTrue("direction " + step, step.byteValue() >= 0 && step.byteValue() <= 3);
				}
			}
		}
	}

	@Test
	public void b_talkingTurnsTheNpcAndPagesItsWords() throws Exception {
		GameController game = Emu.newGame();
		face(game, Stage.npcs[0]);
		String chief = talk();
		// Talking turns the NPC to facing 1, back toward the leader, who faces 0.
		assertEquals(1, Stage.npcs[0].facing);
		assertTrue(chief.indexOf("半树村") > 0);
		// The count before ':' must be at least 3, so the chief's words run over several pages.
		assertTrue("several pages turn with fire", Integer.parseInt(chief.substring(0, chief.indexOf(':'))) >= 3);
		face(game, Stage.npcs[3]);
		assertTrue(talk().indexOf("天气") > 0);
		// When fire is pressed facing 3, and again from tile (1, 10) facing 1, no one is there and
		// no panel opens.
		game.party[0].setFacing(3);
		Emu.press(53);
		Thread.sleep(300);
		assertNull(Emu.screen.getCurrentPanel());
		Character.moveTo(game.party[0], 1, 10);
		game.party[0].setFacing(1);
		Emu.press(53);
		Thread.sleep(300);
		assertNull(Emu.screen.getCurrentPanel());
	}

	@Test
	public void c_eitherSoftKeyOpensTheGameMenuAndTheRightClosesIt() throws Exception {
		Emu.newGame();
		// The left soft key opens the menu, the right closes it, and the right pressed again on
		// the bare map opens it.
		Emu.press(-6);
		SelectList menu = (SelectList) Emu.panel();
		assertEquals("物品", menu.getLabel(0));
		assertEquals("装备", menu.getLabel(1));
		assertEquals("存档", menu.getLabel(2));
		Emu.press(-7);
		Emu.noPanel();
		Emu.press(-7);
		Emu.panel();
		Emu.press(-7);
		Emu.noPanel();
	}

	@Test
	public void d_loadWithoutAnySavedSlotStartsANewGame() throws Exception {
		// globalData[1] to [3] mark used save slots, so the sum must be 0 before e_ saves.
		assertEquals(0, GameController.globalData[1] + GameController.globalData[2] + GameController.globalData[3]);
		Emu.titleMenu();
		// Title entry 0 is load; with nothing saved it starts a new game instead of listing slots.
		TitleScene.selectedIndex = 0;
		// savedSlot is set to 2 first, so the assert shows that the new game resets it to -1.
		GameController.savedSlot = 2;
		Emu.press(53);
		Emu.until("the game", new Emu.Condition() {
			public boolean holds() throws Exception {
				return Emu.state() instanceof GameController;
			}
		}, 10000);
		assertEquals(-1, GameController.savedSlot);
	}

	static short[] saved;
	static int savedX, savedY, savedHp;

	@Test
	public void e_saveWritesTheGameAndNamesTheSlot() throws Exception {
		GameController game = Emu.newGame();
		Hero leader = game.party[0];
		// 6 (54) takes a step, and the wait for the leader's state to leave 1 lets the position
		// settle before it is recorded.
		Emu.press(54);
		Emu.until("the step", new Emu.Condition() {
			public boolean holds() {
				return leader.state != 1;
			}
		}, 2000);
		leader.hp = 21;
		game.itemCounts[114] = 7;
		// The clone is kept in a static field so that f_, which runs later, can compare the loaded
		// counts against it.
		saved = (short[]) game.itemCounts.clone();
		savedX = leader.tileX;
		savedY = leader.tileY;
		Emu.press(-6);
		Emu.panel();
		// 8, 8, 5 picks the third menu entry, 存档, and the 5 after it picks the first slot.
		Emu.press(56);
		Emu.press(56);
		Emu.press(53);
		Emu.panel();
		Emu.press(53);
		assertTrue(Emu.panel() instanceof PagedDialog);
		// Saving into the first slot sets globalData[1] to 1 and names the slot from the leader
		// and level.
		assertEquals(1, GameController.globalData[1]);
		assertEquals("雷昂 Lv.1", GameController.slotNames[0]);
		Emu.press(-6);
		Emu.noPanel();
		// Reading record 1 of global000 back checks that the flag reached the record store and is
		// not only in memory.
		RecordStoreUtil.openWithRecords("global000", 1, null);
		assertEquals(1, RecordStoreUtil.readRecord(1)[1]);
		RecordStoreUtil.close();
	}

	@Test
	public void f_loadShowsSlotsKeepsEmptyOnesOpenAndRestoresTheGame() throws Exception {
		TitleScene title = Emu.titleMenu();
		TitleScene.selectedIndex = 0;
		Emu.press(53);
		SelectList slots = (SelectList) Emu.panel();
		assertEquals("雷昂 Lv.1", slots.getLabel(0));
		// 8 then 5 picks the second, empty slot: the list stays on the stack and nothing loads.
		Emu.press(56);
		Emu.press(53);
		Thread.sleep(200);
		assertSame(slots, Emu.screen.getStackedPanel());
		// 2 moves back to the first slot and 5 loads it; the wait gives phase 1 up to 10 s.
		Emu.press(50);
		Emu.press(53);
		Emu.until("the saved game", new Emu.Condition() {
			public boolean holds() throws Exception {
				return Emu.state() instanceof GameController && Emu.num(Emu.screen, "phase") == 1;
			}
		}, 10000);
		GameController game = (GameController) Emu.state();
		assertEquals(savedX, game.party[0].tileX);
		assertEquals(savedY, game.party[0].tileY);
		assertEquals(21, game.party[0].hp);
		// Hp 21, the position, the item counts and the four-member party come back as e_ left
		// them.
		assertArrayEquals(saved, game.itemCounts);
		assertEquals(4, game.partySize);
	}

	@Test
	public void g_hidingPausesTheGameAndShowingResumesIt() throws Exception {
		GameController game = Emu.newGame();
		// Hiding pauses the game and sets the screen's phase to -1; showing resumes it with phase
		// 1.
		Emu.screen.hideNotify();
		assertTrue(game.paused);
		assertEquals(-1, Emu.num(Emu.screen, "phase"));
		Emu.screen.showNotify();
		assertFalse(game.paused);
		assertEquals(1, Emu.num(Emu.screen, "phase"));
	}
}
