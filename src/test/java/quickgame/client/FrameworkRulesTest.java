package quickgame.client;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import quickgame.client.gui.SelectList;
import quickgame.client.util.Queue;
import quickgame.client.util.RecordStoreUtil;
import quickgame.client.util.ResourceLoader;
import quickgame.client.util.StringTable;
import telredor.Emu;

/** The framework's rules that the game's jobs rest on. */
public class FrameworkRulesTest {
	@BeforeClass
	public static void boot() throws Exception {
		Emu.boot();
	}

	@Test
	public void findBreakIndexCountsNewlinesFitsAndBreaksSmartly() {
		int abc = GameScreen.smallFont.stringWidth("abc");
		assertEquals(3, GameScreen.findBreakIndex("ab\ncd", 1000, false));
		assertEquals(1, GameScreen.findBreakIndex("\nx", 1000, false));
		assertEquals(0, GameScreen.findBreakIndex("abc", abc, false));
		assertEquals(3, GameScreen.findBreakIndex("abcdef", abc, false));
		assertEquals(3, GameScreen.findBreakIndex("ab cdef", GameScreen.smallFont.stringWidth("ab cd"), true));
	}

	@Test
	public void wrapTextDropsNewlinesAndKeepsTheLastLine() {
		Vector lines = new Vector();
		GameScreen.wrapText(lines, "ab\ncd\n", 1000);
		assertEquals(3, lines.size());
		assertEquals("ab", lines.elementAt(0));
		assertEquals("cd", lines.elementAt(1));
		assertEquals("", lines.elementAt(2));
	}

	@Test
	public void selectListWrapsAtBothEndsAndSkipsDisabledItems() {
		SelectList list = new SelectList(new String[] { "a", "b", "c" }, null, null, null, null);
		list.handleKey(1);
		assertEquals(2, list.getSelected());
		list.handleKey(2);
		assertEquals(0, list.getSelected());
		list = new SelectList(new String[] { "a", "b", "c" }, new boolean[] { true, false, true }, null, null, null, null);
		assertEquals(1, list.getSelected());
		list.handleKey(2);
		assertEquals(1, list.getSelected());
	}

	@Test
	public void queueIsFirstInFirstOutAndEmptyGivesNull() {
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
		RecordStoreUtil.openWithRecords("rules0", 2, null);
		assertArrayEquals(new byte[] { 0 }, RecordStoreUtil.readRecord(2));
		RecordStoreUtil.close();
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
		assertEquals("13,7,9,4", new StringTable("/dh_res/exp.s").getString("0", 0));
	}

	@Test
	public void resourceBundleGivesEachEntryByItsId() {
		ResourceLoader.loadResources("m");
		assertEquals(16, ResourceLoader.getImage("9.png").getWidth());
		assertEquals(23, ResourceLoader.getBytes("0.me")[1]);
		ResourceLoader.clearResources();
		assertFalse(ResourceLoader.hasResources());
	}
}
