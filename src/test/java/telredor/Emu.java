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
import quickgame.client.gui.Widget;

/** Runs the MIDlet in MicroEmulator, headless, in the test JVM, and presses its keys. */
public final class Emu {
	static Canvas advert;
	static GameMIDlet midlet;
	static GameScreen screen;
	/** The first screen the MIDlet showed, and the scenes seen while waiting. */
	static Displayable firstScreen;
	static Vector scenesSeen = new Vector();

	public static synchronized void boot() throws Exception {
		if (advert != null) {
			return;
		}
		new Thread() {
			public void run() {
				Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "ExtendTorpedoMidlet",
						"--propertiesjad", "telredor.jad" });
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
	public static synchronized void title() throws Exception {
		boot();
		if (screen == null) {
			// on the host's event thread, where a key reaches the advert
			Display.getDisplay(midlet).callSerially(new Runnable() {
				public void run() {
					try {
						pressOn(advert, 53);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
			until("the game screen", new Condition() {
				public boolean holds() {
					return midlet.canvas != null;
				}
			}, 10000);
			screen = midlet.canvas;
			until("the title", new Condition() {
				public boolean holds() throws Exception {
					Object s = state();
					if (s != null && !scenesSeen.contains(s.getClass())) {
						scenesSeen.addElement(s.getClass());
					}
					return s instanceof TitleScene && num(screen, "phase") == 1;
				}
			}, 30000);
		}
	}

	/** Asks for a new scene and waits until it runs. */
	static GameState scene(int id) throws Exception {
		until("a running scene", new Condition() {
			public boolean holds() throws Exception {
				return num(screen, "phase") == 1;
			}
		}, 30000);
		final GameState before = state();
		screen.requestScene((byte) id);
		until("scene " + id, new Condition() {
			public boolean holds() throws Exception {
				return state() != null && state() != before && num(screen, "phase") == 1;
			}
		}, 30000);
		return state();
	}

	/** A new game with the NPCs standing still, once the loading is over. */
	static GameController newGame() throws Exception {
		title();
		GameController.savedSlot = -1;
		GameController game = (GameController) scene(4);
		for (int i = 0; i < Stage.npcs.length; i++) {
			Stage.npcs[i].aiEnabled = false;
		}
		Thread.sleep(300);
		return game;
	}

	/** A new title scene showing its menu. */
	static TitleScene titleMenu() throws Exception {
		title();
		TitleScene title = (TitleScene) scene(1);
		press(48);
		return title;
	}

	static GameState state() throws Exception {
		return (GameState) get(screen, "currentState");
	}

	/** Waits until the condition holds. */
	static void until(String what, Condition c, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; !c.holds(); Thread.sleep(20)) {
			check(System.currentTimeMillis() < end, "timed out waiting for " + what + (screen == null ? "" : " phase " + get(screen, "phase") + " " + state() + " " + screen.isShown()));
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

	/** Waits until a panel has finished opening, and gives it. */
	static Widget panel() throws Exception {
		until("a panel", new Condition() {
			public boolean holds() {
				return screen.getCurrentPanel() == null && screen.getStackedPanel() != null;
			}
		}, 5000);
		return screen.getStackedPanel();
	}

	/** Waits until every panel has closed. */
	static void noPanel() throws Exception {
		until("no panel", new Condition() {
			public boolean holds() {
				return screen.getCurrentPanel() == null && screen.getStackedPanel() == null;
			}
		}, 5000);
	}

	/** Presses a key on a screen other than the game's, as the host would. */
	static void pressOn(Object canvas, int keyCode) throws Exception {
		Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", new Class[] { int.class });
		keyPressed.setAccessible(true);
		keyPressed.invoke(canvas, new Object[] { new Integer(keyCode) });
	}

	/** Waits for the advert stand-in shown before the community page or on leaving. */
	static void advert() throws Exception {
		until("the advert", new Condition() {
			public boolean holds() {
				return current() instanceof lakoo.AdScreen;
			}
		}, 5000);
	}

	static Object current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	public static int num(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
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
