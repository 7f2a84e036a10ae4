package telredor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import quickgame.client.GameScreen;
import quickgame.client.GameState;
import quickgame.client.util.RecordStoreUtil;

public class GameMIDlet extends MIDlet {
    Display display;
    GameScreen canvas;
    String userAgent = null;
    static boolean showAdOnExit = true;

    /**
     * Also runs on resume: only the first call loads the settings and builds the canvas; later
     * calls just notify it.
     */
    protected void startApp() {
        // check user agent
        userAgent = getAppProperty("UA");
        if (userAgent == null)
            userAgent = "untrust";
        else
            userAgent = userAgent.trim();

        // init global variables
        if (canvas == null) {
            display = Display.getDisplay(this);
            GameController.midlet = this;
            RecordStoreUtil.openWithRecords("global000", 1, null);
            GameController.loadGlobalData(RecordStoreUtil.readRecordStream(1));
            RecordStoreUtil.close();

            // create canvas
            canvas = new GameScreen(display, this);
            canvas.setGameMidlet(this);
            showScene((byte) 0);
        } else
            canvas.showNotify();

    }

    /**
     * Assumes startApp has already created the canvas.
     */
    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Scene ids: 0 intro, 1 title, 4 game; any other id gives null.
     */
    public final GameState createScene(byte scene) {
        switch (scene) {
        case 0:
            return new IntroScene();
        case 1:
            return new TitleScene();
        case 4:
            return new GameController();
        default:
            return null;
        }
    }

    public final void showScene(byte sceneId) {
        canvas.requestScene(sceneId);
        if (display.getCurrent() != canvas) display.setCurrent(canvas);
    }

    public final void exitGame() {
        try {
            // If showAd throws, the exception is printed and the MIDlet still ends.
            if (showAdOnExit) canvas.showAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDestroyed();
    }
}
