package telredor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

import quickgame.client.GameScreen;
import quickgame.client.GameState;

/** Runs the MIDlet in MicroEmulator, headless, in the test JVM, and presses its keys. */
final class Emu {
	static Canvas advert;
	static GameMIDlet midlet;
	static GameScreen screen;
	/** The first screen the MIDlet showed, and the scenes seen while waiting. */
	static Displayable firstScreen;
	static Vector scenesSeen = new Vector();

	static synchronized void boot() throws Exception {
		if (advert != null) {
			return;
		}
		new Thread() {
			public void run() {
				Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "ExtendTorpedoMidlet" });
			}
		}.start();
		Field instance = Class.forName("AdvertTorpedoLi").getDeclaredField("instance");
		instance.setAccessible(true);
		for (long end = System.currentTimeMillis() + 20000; advert == null || !advert.isShown();) {
			check(System.currentTimeMillis() < end, "the advert never showed");
			Thread.sleep(50);
			advert = (Canvas) instance.get(null);
		}
		midlet = (GameMIDlet) get(advert, "midlet");
		firstScreen = Display.getDisplay(midlet).getCurrent();
	}

	/** Boots, leaves the advert with a key, and waits for the title scene. */
	static synchronized void title() throws Exception {
		boot();
		if (screen == null) {
			Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", new Class[] { int.class });
			keyPressed.setAccessible(true);
			keyPressed.invoke(advert, new Object[] { new Integer(53) });
			screen = midlet.canvas;
		}
		scene(1);
	}

	/** Asks for a scene and waits until it runs. */
	static GameState scene(int id) throws Exception {
		Class wanted = id == 1 ? TitleScene.class : GameController.class;
		if (!wanted.isInstance(state())) {
			screen.requestScene((byte) id);
		}
		waitFor(wanted.getName(), 30000);
		return state();
	}

	static GameController newGame() throws Exception {
		title();
		GameController.savedSlot = -1;
		screen.requestScene((byte) 4);
		GameController game = (GameController) scene(4);
		waitFor("panels closed", 5000);
		return game;
	}

	static GameState state() throws Exception {
		return (GameState) get(screen, "currentState");
	}

	/** Waits until the scene of that class runs, or, for "panels closed", until no panel is open. */
	static void waitFor(String what, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms;; Thread.sleep(20)) {
			Object s = screen == null ? null : state();
			if (s != null && !scenesSeen.contains(s.getClass())) {
				scenesSeen.addElement(s.getClass());
			}
			boolean phaseRunning = screen != null && ((Byte) get(screen, "phase")).byteValue() == 1;
			if (what.equals("panels closed") ? screen.getCurrentPanel() == null && screen.getStackedPanel() == null
					: s != null && s.getClass().getName().equals(what) && phaseRunning) {
				return;
			}
			check(System.currentTimeMillis() < end, "timed out waiting for " + what);
		}
	}

	/** Waits until the condition holds. */
	static void until(String what, Condition c, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; !c.holds(); Thread.sleep(20)) {
			check(System.currentTimeMillis() < end, "timed out waiting for " + what);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Presses and releases a key; codes as GameScreen.keyPressed takes them. */
	static void press(int keyCode) throws Exception {
		screen.keyPressed(keyCode);
		Thread.sleep(90);
		screen.keyReleased(keyCode);
		Thread.sleep(60);
	}

	static Object get(Object target, String name) throws Exception {
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static void check(boolean ok, String message) {
		if (!ok) {
			throw new AssertionError(message);
		}
	}
}
