/*
 * Checks the client framework's building blocks against fixed inputs: breaking and wrapping text,
 * SelectList selection and scrolling, ChatPanel drawing, Queue order, first-run RecordStoreUtil
 * contents, StringTable parsing and the ResourceLoader bundle. The drawing tests render into
 * off-screen images and compare pixels read back with getRGB, so they depend on the fonts and
 * screen size of the booted game screen. Emu.num reads private fields by reflection so that scroll
 * state can be compared.
 */
package quickgame.client;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.gui.ChatPanel;
import quickgame.client.gui.SelectList;
import quickgame.client.util.Queue;
import quickgame.client.util.RecordStoreUtil;
import quickgame.client.util.ResourceLoader;
import quickgame.client.util.StringTable;
import telredor.Emu;

/** The framework's rules that the game's jobs rest on. */
public class FrameworkRulesTest {
	/**
	 * Emu.boot returns at once after its first call, so every test class can call it safely before
	 * its tests.
	 */
	@BeforeClass
	public static void boot() throws Exception {
		Emu.boot();
	}

	@Test
	public void findBreakIndexCountsNewlinesFitsAndBreaksSmartly() {
		// The width of "abc" in the small font is used as a limit that exactly fits three
		// characters.
		int abc = GameScreen.smallFont.stringWidth("abc");
		// A newline forces the break just past it, so "ab\ncd" gives 3 and "\nx" gives 1.
		assertEquals(3, GameScreen.findBreakIndex("ab\ncd", 1000, false));
		assertEquals(1, GameScreen.findBreakIndex("\nx", 1000, false));
		// A string that fits whole gives 0 rather than its length, while "abcdef" at the same
		// width breaks after its last fitting character, at 3.
		assertEquals(0, GameScreen.findBreakIndex("abc", abc, false));
		assertEquals(3, GameScreen.findBreakIndex("abcdef", abc, false));
		// With the last flag set, "ab cd" would fit, but the break moves back to just after the
		// space, at 3, so "cdef" is not split.
		assertEquals(3, GameScreen.findBreakIndex("ab cdef", GameScreen.smallFont.stringWidth("ab cd"), true));
	}

	@Test
	public void wrapTextDropsNewlinesAndKeepsTheLastLine() {
		Vector lines = new Vector();
		// The newlines are removed from the lines, and the trailing newline leaves an empty third
		// line.
		GameScreen.wrapText(lines, "ab\ncd\n", 1000);
		assertEquals(3, lines.size());
		assertEquals("ab", lines.elementAt(0));
		assertEquals("cd", lines.elementAt(1));
		assertEquals("", lines.elementAt(2));
	}

	@Test
	public void selectListWrapsAtBothEndsAndSkipsDisabledItems() {
		// From the first item, handleKey(1) wraps to the last item, index 2, and handleKey(2) from
		// the last wraps back to 0.
		SelectList list = new SelectList(new String[] { "a", "b", "c" }, null, null, null, null);
		list.handleKey(1);
		assertEquals(2, list.getSelected());
		list.handleKey(2);
		assertEquals(0, list.getSelected());
		// With flags {true, false, true} the list starts on item 1, and handleKey(2) stays there
		// because items 0 and 2 are passed over.
		list = new SelectList(new String[] { "a", "b", "c" }, new boolean[] { true, false, true }, null, null, null, null);
		assertEquals(1, list.getSelected());
		list.handleKey(2);
		assertEquals(1, list.getSelected());
	}

	@Test
	public void selectListKeepsTheSelectedRowAndItsIconInView() throws Exception {
		Emu.title();
		String[] items = { "a", "b", "c", "d", "e" };
		Image[] icons = new Image[items.length];
		// Each icon is filled with its own red, 0x200000 * (i + 1), so a pixel read back shows
		// which row's icon was drawn: icon 1 is 0x400000.
		for (int i = 0; i < icons.length; i++) {
			icons[i] = Image.createImage(8, 8);
			Graphics g = icons[i].getGraphics();
			g.setColor(0x200000 * (i + 1));
			g.fillRect(0, 0, 8, 8);
		}
		// on a list with a title, reaching the last item by a key or by select scrolls alike
		SelectList byKey = new SelectList(items, icons, "t", null, null);
		byKey.handleKey(1);
		// Here only the last flag is false, so the list starts on item 4, the same item byKey
		// reaches with one handleKey(1). Both lists must therefore end with the same scroll
		// fields.
		SelectList bySelect = new SelectList(items, new boolean[] { true, true, true, true, false }, icons, "t", null, null);
		assertEquals(4, bySelect.getSelected());
		assertEquals(Emu.num(byKey, "scrollInner"), Emu.num(bySelect, "scrollInner"));
		assertEquals(Emu.num(byKey, "scrollBase"), Emu.num(bySelect, "scrollBase"));
		// moving the list keeps the selected row in view
		int inner = Emu.num(byKey, "scrollInner");
		// relocate moves the list to the corner, and scrollInner must stay the same and still
		// leave the whole selected row within contentHeight.
		byKey.relocate(0, 0);
		assertEquals(inner, Emu.num(byKey, "scrollInner"));
		assertTrue(inner + Emu.num(byKey, "rowHeight") <= Emu.num(byKey, "contentHeight"));
		// the top row's icon scrolls with its label
		Image screen = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		byKey.expand();
		byKey.draw(screen.getGraphics());
		int[] pixel = new int[1];
		// Reads one pixel 2 pixels inside the icon area, and the mask below removes alpha.
		screen.getRGB(pixel, 0, 1, Emu.num(byKey, "iconX") + 2, Emu.num(byKey, "iconY") + 2, 1, 1);
		// The first visible row is scrollBase divided by rowHeight. The test expects row 1, so the
		// pixel must be icon 1's red, not icon 0's.
		int top = Emu.num(byKey, "scrollBase") / Emu.num(byKey, "rowHeight");
		assertEquals(1, top);
		assertEquals(0x200000 * (top + 1), pixel[0] & 0xffffff);
	}

	@Test
	public void chatLinesDrawTheirOwnPrefixInOutline() throws Exception {
		Emu.title();
		// The expected image is built by hand. Each line is one font height plus 2 pixels, and
		// lines stack upward from the bottom, so "hi" is at screenHeight - 2 * line and "yo" at
		// screenHeight - line.
		ChatPanel chat = new ChatPanel(null);
		chat.addNamedMessage("hi", "abc");
		chat.addMessage("yo", 3);
		Image drawn = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		chat.draw(drawn.getGraphics());
		Image expected = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		Graphics g = expected.getGraphics();
		int line = GameScreen.fontHeight + 2;
		// The named message gets its sender inside the prefix, and the message added with 3 gets a
		// fixed prefix. Each prefix is outlined and its text is shadowed just right of the
		// prefix's width, with anchor 20 (TOP | LEFT).
		String[] prefixes = { "【abc】: ", "【世界】: " };
		String[] texts = { "hi", "yo" };
		for (int i = 0; i < 2; i++) {
			int y = GameScreen.screenHeight - line * (2 - i);
			GameScreen.drawOutlinedString(prefixes[i], 1, y, 0xffffff, 255, 20, g);
			GameScreen.drawShadowedString(texts[i], 1 + GameScreen.smallFont.stringWidth(prefixes[i]), y, 0xffffff, 0, 20, g);
		}
		int size = GameScreen.screenWidth * GameScreen.screenHeight;
		int[] a = new int[size];
		int[] b = new int[size];
		drawn.getRGB(a, 0, GameScreen.screenWidth, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		expected.getRGB(b, 0, GameScreen.screenWidth, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		// Whole-screen pixels must match exactly, so any change in spacing, colour or anchor fails
		// here.
		assertArrayEquals(b, a);
	}

	@Test
	public void queueIsFirstInFirstOutAndEmptyGivesNull() {
		// Items come out in the order they were enqueued, and dequeue on an empty queue returns
		// null instead of throwing.
		Queue queue = new Queue();
		queue.enqueue("a");
		queue.enqueue("b");
		queue.enqueue("c");
		assertEquals("a", queue.dequeue());
		assertEquals("b", queue.dequeue());
		assertEquals("c", queue.dequeue());
		assertTrue(queue.isEmpty());
		assertNull(queue.dequeue());
	}

	@Test
	public void recordStoreStartsWithOneZeroBytePerRecordOrTheDefaults() {
		// With no defaults, a new store of 2 records holds one zero byte in record 2.
		RecordStoreUtil.openWithRecords("rules0", 2, null);
		assertArrayEquals(new byte[] { 0 }, RecordStoreUtil.readRecord(2));
		RecordStoreUtil.close();
		// Defaults fill only a new store. After {9} is written and the store is reopened with the
		// same defaults, {9} is read back, not {7, 8}.
		RecordStoreUtil.openWithRecords("rules1", 1, new byte[][] { { 7, 8 } });
		assertArrayEquals(new byte[] { 7, 8 }, RecordStoreUtil.readRecord(1));
		RecordStoreUtil.writeRecord(new byte[] { 9 }, 1);
		RecordStoreUtil.close();
		RecordStoreUtil.openWithRecords("rules1", 1, new byte[][] { { 7, 8 } });
		assertArrayEquals(new byte[] { 9 }, RecordStoreUtil.readRecord(1));
		RecordStoreUtil.close();
	}

	@Test
	public void stringTableReadsRowsAndALaterKeyReplaces() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The bytes follow the table's layout: a row count byte, then for each row a UTF key, a
		// count byte and that many UTF strings. Key "k" appears twice, and the second row's {"z"}
		// wins.
		out.writeByte(2);
		out.writeUTF("k");
		out.writeByte(2);
		out.writeUTF("x");
		out.writeUTF("y");
		out.writeUTF("k");
		out.writeByte(1);
		out.writeUTF("z");
		StringTable table = new StringTable(bytes.toByteArray());
		assertArrayEquals(new String[] { "z" }, table.getStrings("k"));
		// A packaged table is also read by its resource path and looked up by row key and index.
		assertEquals("13,7,9,4", new StringTable("/dh_res/exp.s").getString("0", 0));
	}

	@Test
	public void resourceBundleGivesEachEntryByItsId() {
		// Entries of bundle "m" are fetched by id until clearResources empties it, after which
		// hasResources reports false.
		ResourceLoader.loadResources("m");
		assertEquals(16, ResourceLoader.getImage("9.png").getWidth());
		assertEquals(23, ResourceLoader.getBytes("0.me")[1]);
		ResourceLoader.clearResources();
		assertFalse(ResourceLoader.hasResources());
	}
}
