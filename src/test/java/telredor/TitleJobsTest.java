/*
 * Walks the program from boot through the title menu with key presses, covering the start-up
 * advert, the intro and title scenes, menu wrapping, settings, help pages, credits, the community
 * entry, and pausing when hidden. TitleScene.selectedIndex is static, and each test sets it to
 * reach the entry it checks; the menu runs from 0 to 6, as the wrap test shows. The settings test
 * reads its changes back from record storage and then restores sound and speed, which are static
 * and seen by later tests. The community test captures standard output to catch the page request.
 */
package telredor;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import quickgame.client.gui.PagedDialog;
import quickgame.client.gui.SelectList;
import quickgame.client.util.RecordStoreUtil;

/** The jobs from the start to the title menu, run as a player would in MicroEmulator. */
public class TitleJobsTest {
	@Test
	public void startShowsAdvertThenIntroThenTitle() throws Exception {
		Emu.boot();
		// Emu.title() gets past the start-up advert screen, and the wait gives the game screen 5 s
		// to show.
		assertEquals("AdvertTorpedoLi", Emu.firstScreen.getClass().getName());
		Emu.title();
		Emu.until("the game screen shown", new Emu.Condition() {
			public boolean holds() {
				return Emu.screen.isShown();
			}
		}, 5000);
		assertTrue(Emu.scenesSeen.contains(IntroScene.class));
		assertTrue(Emu.scenesSeen.contains(TitleScene.class));
	}

	@Test
	public void titleMenuWrapsAndChooses() throws Exception {
		Emu.title();
		TitleScene title = (TitleScene) Emu.scene(1);
		assertEquals(1, title.state);
		TitleScene.selectedIndex = 0;
		// 0 (48) takes the title from state 1 to state 2.
		Emu.press(48);
		assertEquals(2, title.state);
		// 2 from entry 0 wraps to 6, and 8 from 6 wraps back to 0.
		Emu.press(50);
		assertEquals(6, TitleScene.selectedIndex);
		Emu.press(56);
		assertEquals(0, TitleScene.selectedIndex);
		// Two downs reach entry 2, which 5 opens as settingsMenu; the left soft key opens the same
		// menu too.
		Emu.press(56);
		Emu.press(56);
		Emu.press(53);
		assertSame(title.settingsMenu, Emu.panel());
		Emu.press(-7);
		Emu.noPanel();
		Emu.press(-6);
		assertSame(title.settingsMenu, Emu.panel());
		Emu.press(-7);
	}

	@Test
	public void settingsChangeLabelsAndBehaviourAndPersist() throws Exception {
		TitleScene title = Emu.titleMenu();
		TitleScene.selectedIndex = 2;
		Emu.press(53);
		SelectList settings = (SelectList) Emu.panel();
		assertEquals("声音已开", settings.getLabel(0));
		// Choosing the sound entry flips its label from 声音已开 to 声音已关 and closes the menu.
		Emu.press(53);
		assertEquals("声音已关", settings.getLabel(0));
		Emu.noPanel();
		Emu.press(53);
		settings = (SelectList) Emu.panel();
		// The second entry switches the move speed to slow.
		Emu.press(56);
		Emu.press(53);
		assertEquals("移动速度-慢", settings.getLabel(1));
		// read back as the MIDlet does when it starts
		GameController.globalData = new byte[] { 1, 0, 0, 0, 8 };
		RecordStoreUtil.openWithRecords("global000", 1, null);
		GameController.loadGlobalData(RecordStoreUtil.readRecordStream(1));
		RecordStoreUtil.close();
		assertFalse(GameController.isSoundOn());
		assertFalse(GameController.isFastMove());
		// Under the slow setting, a new leader's moveStep is 4.
		assertEquals(4, Emu.newGame().party[0].moveStep);
		// Sound on and speed 8 are restored because these settings stay in place for the tests
		// that follow.
		GameController.setSound((byte) 1);
		GameController.setMoveSpeed((byte) 8);
	}

	@Test
	public void helpPagesTurnAndCloseWithRightSoftKey() throws Exception {
		TitleScene title = Emu.titleMenu();
		TitleScene.selectedIndex = 3;
		Emu.press(53);
		PagedDialog help = (PagedDialog) Emu.panel();
		// Up to three 8 presses turn the help to page 1, and 2 goes back to page 0.
		for (int i = 0; i < 3 && Emu.num(help, "currentPage") == 0; i++) {
			Emu.press(56);
		}
		assertEquals(1, Emu.num(help, "currentPage"));
		Emu.press(50);
		assertEquals(0, Emu.num(help, "currentPage"));
		Emu.press(-7);
		Emu.noPanel();
		// Closing with the right soft key also clears helpBox.
		assertNull(title.helpBox);
	}

	@Test
	public void creditsCompleteThenTurnPagesWithFire() throws Exception {
		TitleScene title = Emu.titleMenu();
		TitleScene.selectedIndex = 5;
		Emu.press(53);
		Thread.sleep(300);
		// The first 5 opens the credits, and the sleeps give frames time to draw before
		// lastFrameTime is compared.
		long frame = title.lastFrameTime;
		Emu.press(53);
		Thread.sleep(300);
		assertEquals("one press only completes the first page", frame, title.lastFrameTime);
		int presses = 1;
		// Counts presses, starting from 1 for the press above, until lastFrameTime moves, with a
		// cap of 20; at least 4 presses are required.
		for (; presses < 20 && title.lastFrameTime == frame; presses++) {
			Emu.press(53);
			Thread.sleep(100);
		}
		assertTrue(title.lastFrameTime != frame);
		assertTrue(presses >= 4);
	}

	@Test
	public void communityShowsAdvertThenRequestsThePage() throws Exception {
		Emu.titleMenu();
		TitleScene.selectedIndex = 4;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured with autoflush so the poll sees the page request; the finally block
		// restores System.out.
		System.setOut(new PrintStream(printed, true));
		try {
			Emu.press(53);
			Emu.advert();
			// The left soft key closes the advert so the request can go ahead.
			Emu.pressOn(Emu.current(), -6);
			Emu.until("the page request", new Emu.Condition() {
				public boolean holds() {
					return printed.toString().indexOf("http://games.example/community") >= 0;
				}
			}, 5000);
		} finally {
			System.setOut(out);
		}
		// Afterwards the game screen must be current again within 5 s.
		Emu.until("the game screen", new Emu.Condition() {
			public boolean holds() {
				return Emu.current() == Emu.screen;
			}
		}, 5000);
	}

	@Test
	public void hidingPausesTheTitleAndShowingResumesIt() throws Exception {
		TitleScene title = Emu.titleMenu();
		Emu.screen.hideNotify();
		assertTrue(title.paused);
		Emu.screen.showNotify();
		assertFalse(title.paused);
	}
}
