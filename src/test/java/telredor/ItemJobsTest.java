/*
 * Drives the running game through key presses to check items: the bag list and its scrolling
 * description, using, dropping and upgrading items, buying in a store and in the mall, and the
 * equipment screen. Each test starts from Emu.newGame(), reaches screens with the soft keys and
 * number keys, and sets or reads game fields directly. bag, select and choose move through the
 * item menu, and answer waits out one dialog at a time, so a test follows a chain of dialogs with
 * one answerYes per dialog. The mall test sets Billing's private static paid flag and clears it
 * again in a finally block, because the flag is shared with every later test.
 */
package telredor;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import quickgame.client.gui.PagedDialog;

/** Items, stores, the mall and the equipment screen, as a player would in MicroEmulator. */
public class ItemJobsTest {
	/** Opens the bag from the game menu. */
	static ItemMenu bag() throws Exception {
		// The left soft key (-6) opens the game menu, and the 5 key (53) picks its first entry,
		// 物品, so the panel on top must be the bag for the cast below.
		Emu.press(-6);
		Emu.panel();
		Emu.press(53);
		return (ItemMenu) Emu.panel();
	}

	/**
	 * Presses 8 (56), which moves the selection one row down, until the id is selected; the loop
	 * has no bound, so the id must be in the list.
	 */
	static void select(ItemMenu menu, int id) throws Exception {
		while (menu.getSelectedId() != id) {
			Emu.press(56);
		}
	}

	/** Opens the sub-menu of the selected item and chooses its entry at index. */
	static void choose(int index) throws Exception {
		Emu.press(53);
		// The sub-menu is read from the ItemMenu stacked on the screen on every pass.
		while (((ItemMenu) Emu.screen.getStackedPanel()).subMenu.getSelected() != index) {
			Emu.press(56);
		}
		// The second 5 picks the entry; in these tests index 0 uses the item on the leader,
		// partySize drops it and partySize + 1 upgrades it.
		Emu.press(53);
	}

	/** Answers the dialog that opens with the left soft key, and gives its first line. */
	static String answerYes() throws Exception {
		return answer(-6);
	}

	/** Waits for a dialog, answers it with the key and gives its text, its lines joined. */
	static String answer(int key) throws Exception {
		// Polls for up to 5000 ms for a PagedDialog on the screen stack.
		Emu.until("a dialog", new Emu.Condition() {
			public boolean holds() {
				return Emu.screen.getStackedPanel() instanceof PagedDialog;
			}
		}, 5000);
		// Kept so the wait below can tell this dialog from the next one an answer opens, as in the
		// upgrade chain.
		final Object dialog = Emu.screen.getStackedPanel();
		Emu.press(key);
		Emu.until("the dialog closed", new Emu.Condition() {
			public boolean holds() {
				// The dialog must have left both the stack and the current panel before control
				// returns to the test.
				return Emu.screen.getStackedPanel() != dialog && Emu.screen.getCurrentPanel() != dialog;
			}
		}, 5000);
		// The lines are joined without separators, so callers search the result with indexOf.
		String[] lines = (String[]) Emu.get(dialog, "lines");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			text.append(lines[i]);
		}
		return text.toString();
	}

	@Test
	public void inventoryListsCountsAndScrollsTheDescription() throws Exception {
		GameController game = Emu.newGame();
		game.addItemCount(101, 2);
		ItemMenu menu = bag();
		// Money is the count at index 0 of itemCounts and appears in the title; a new game has
		// 500.
		assertEquals("金钱:500", menu.title);
		// The added 101 is listed before 114, which a new game already holds.
		assertEquals("铁剑", menu.names[0]);
		assertEquals("药草", menu.names[1]);
		// More than three description lines gives the 9 and 3 keys room to scroll.
		assertTrue(menu.descLines.length > 3);
		// 9 (57) scrolls the description down one line, and 3 (51) scrolls it back to 0.
		Emu.press(57);
		assertEquals(1, menu.descScroll);
		Emu.press(51);
		assertEquals(0, menu.descScroll);
		// 8 and 2 move the selection between the two items.
		Emu.press(56);
		assertEquals(114, menu.getSelectedId());
		Emu.press(50);
		assertEquals(101, menu.getSelectedId());
	}

	@Test
	public void usingRestoresOrEquipsAndSwapsTheOldGearBack() throws Exception {
		GameController game = Emu.newGame();
		Hero leader = game.party[0];
		// Hp is lowered so the restore shows; the assert expects 60, or maxHp if that is lower.
		leader.hp = 10;
		game.addItemCount(101, 1);
		game.addItemCount(102, 1);
		ItemMenu menu = bag();
		select(menu, 114);
		choose(0);
		// The sleep gives the game time to apply the choice before its fields are read.
		Thread.sleep(200);
		assertEquals(Math.min(leader.maxHp, 60), leader.hp);
		// A new game holds 10 of item 114, so one use leaves 9.
		assertEquals(9, game.itemCounts[114]);
		Emu.press(-7);
		select(menu, 101);
		choose(0);
		Thread.sleep(200);
		// Equipping puts 101 in gear slot 0 and takes the only copy out of the bag, so its id also
		// leaves itemIds.
		assertEquals(101, game.equippedGear[0]);
		assertEquals(0, game.itemCounts[101]);
		assertEquals(-1, GameController.indexOf(menu.itemIds, 101));
		select(menu, 102);
		choose(0);
		Thread.sleep(200);
		assertEquals(102, game.equippedGear[0]);
		// Equipping 102 over 101 puts 101 back into the bag with a count of 1 and back into the
		// list.
		assertEquals(1, game.itemCounts[101]);
		assertTrue(GameController.indexOf(menu.itemIds, 101) >= 0);
	}

	@Test
	public void droppingAsksFirstThenRemovesTheItem() throws Exception {
		GameController game = Emu.newGame();
		ItemMenu menu = bag();
		select(menu, 114);
		// The drop asks first, and the yes removes all 10 of item 114, which leaves the list
		// empty.
		choose(game.partySize);
		answerYes();
		assertEquals(0, game.itemCounts[114]);
		assertEquals(0, menu.names.length);
	}

	@Test
	public void upgradingSpendsStonesOrOffersThemOrRefuses() throws Exception {
		GameController game = Emu.newGame();
		game.addItemCount(101, 1);
		game.addItemCount(103, 1);
		// Ten of item 40, the stones that upgrading spends.
		game.addItemCount(40, 10);
		ItemMenu menu = bag();
		select(menu, 101);
		choose(game.partySize + 1);
		// Each of the two dialogs takes a yes; afterwards the stones go from 10 to 0, 101 from 1
		// to 0 and 102 from 0 to 1.
		answerYes();
		answerYes();
		assertEquals(0, game.itemCounts[40]);
		assertEquals(0, game.itemCounts[101]);
		assertEquals(1, game.itemCounts[102]);
		select(menu, 102);
		choose(game.partySize + 1);
		// With no stones left, the first dialog names 钢剑 after its start, and the yes goes to
		// billing.
		assertTrue(answerYes().indexOf("钢剑") > 0);
		answerYes();
		// Billing.charge returns paid, which is false, so no stones arrive.
		assertEquals("billing answers unpaid", 0, game.itemCounts[40]);
		// The menu is read again from the screen instead of reusing the earlier reference.
		select((ItemMenu) Emu.panel(), 103);
		choose(game.partySize + 1);
		// Item 103 gets the 不能再强化 message and stays in the bag.
		assertTrue(answerYes().indexOf("不能再强化") > 0);
		assertEquals(1, game.itemCounts[103]);
	}

	@Test
	public void storeSellsForMoneyAndRefusesWhenShort() throws Exception {
		GameController game = Emu.newGame();
		// face places the leader beside npcs[1] and talk opens its store list.
		SceneJobsTest.face(game, Stage.npcs[1]);
		SceneJobsTest.talk();
		ItemMenu store = (ItemMenu) Emu.panel();
		assertTrue(store.showPrice);
		// The first price is 100, so buying takes money from 500 to 400, adds one 101 and updates
		// the title.
		assertEquals("100", store.prices[0]);
		choose(0);
		Thread.sleep(200);
		assertEquals(400, game.itemCounts[0]);
		assertEquals(1, game.itemCounts[101]);
		assertEquals("金钱:400", store.title);
		// With money at 10, below the price, the same choice only opens a dialog, and no count
		// changes.
		game.itemCounts[0] = 10;
		choose(0);
		answerYes();
		assertEquals(10, game.itemCounts[0]);
		assertEquals(1, game.itemCounts[101]);
	}

	@Test
	public void mallChargesThroughBillingWhichAnswersUnpaid() throws Exception {
		GameController game = Emu.newGame();
		// 0 (48) on the map opens the mall.
		Emu.press(48);
		ItemMenu mall = (ItemMenu) Emu.panel();
		assertEquals("商城", mall.title);
		// Billing.priceText divides fen by 100, so "2元" means a price from 200 to 299 fen.
		assertEquals("2元", mall.prices[0]);
		choose(0);
		answerYes();
		assertEquals(0, game.itemCounts[40]);
		// paid is private and static, so reflection sets it with a null target.
		Field paid = lakoo.Billing.class.getDeclaredField("paid");
		paid.setAccessible(true);
		paid.setBoolean(null, true);
		try {
			choose(0);
			Thread.sleep(300);
			// Once the charge succeeds, the same choice adds 100 of item 40.
			assertEquals(100, game.itemCounts[40]);
		} finally {
			paid.setBoolean(null, false);
		}
	}

	@Test
	public void equipmentScreenShowsStatsUnequipsAndShowsDetails() throws Exception {
		GameController game = Emu.newGame();
		Hero leader = game.party[0];
		game.equippedGear[0] = 101;
		// Gear ids go straight into slots 0 and 1 without the bag, so the stats below include
		// them.
		game.equippedGear[1] = 111;
		Emu.press(-6);
		Emu.panel();
		// 8 then 5 picks the game menu's second entry, 装备, and the next 5 picks the first entry of
		// the list that follows.
		Emu.press(56);
		Emu.press(53);
		Emu.panel();
		Emu.press(53);
		EquipmentScreen screen = (EquipmentScreen) Emu.panel();
		assertEquals("1", screen.infoLines[0]);
		assertEquals("战士", screen.infoLines[1]);
		assertEquals("500", screen.infoLines[2]);
		assertEquals(leader.hp + "/" + leader.maxHp, screen.infoLines[3]);
		assertEquals("0/" + leader.expRequired(), screen.infoLines[5]);
		// The int addition happens before the string join, so an attack of 12 gives "17"; 101 adds
		// 5 to attack, and the line below expects 4 more defence.
		assertEquals(leader.attackPower + 5 + "", screen.infoLines[6]);
		assertEquals(leader.defense + 4 + "", screen.infoLines[7]);
		assertEquals("铁剑", screen.infoLines[10]);
		// 5 opens the action menu and a second 5 picks its first entry, which asks before it
		// unequips.
		Emu.press(53);
		assertTrue(screen.actionMenu.open);
		Emu.press(53);
		answerYes();
		assertEquals(0, game.equippedGear[0]);
		assertEquals(1, game.itemCounts[101]);
		assertEquals(leader.attackPower + "", screen.infoLines[6]);
		assertEquals("无", screen.infoLines[10]);
		// Down and 5 on the screen, then down and 5 in its action menu, open the message box, and
		// the right soft key closes it.
		Emu.press(56);
		Emu.press(53);
		Emu.press(56);
		Emu.press(53);
		assertTrue(screen.messageBox.open);
		Emu.press(-7);
		assertFalse(screen.messageBox.open);
		Image portrait = screen.portrait;
		// setRole gives the screen the portrait of another member, which is a different Image
		// object.
		screen.setRole(game.party[1]);
		assertNotSame("another member's portrait", portrait, screen.portrait);
		Emu.press(-7);
		Emu.noPanel();
	}
}
