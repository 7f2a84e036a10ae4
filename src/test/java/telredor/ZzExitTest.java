/*
 * Chooses title entry 6, closes the following advert with the right soft key, and waits 5 s for
 * MIDletBridge to report a different MIDlet.
 */
package telredor;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Runs last: leaving the game ends the MIDlet. */
public class ZzExitTest {
	@Test
	public void exitShowsAdvertThenDestroysTheMidlet() throws Exception {
		Emu.titleMenu();
		TitleScene.selectedIndex = 6;
		Emu.press(53);
		Emu.advert();
		Emu.pressOn(Emu.current(), -7);
		Emu.until("the MIDlet destroyed", new Emu.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != Emu.midlet;
			}
		}, 5000);
	}
}
