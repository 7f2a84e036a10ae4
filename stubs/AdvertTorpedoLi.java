/*
 * Stand-in for the publisher's start-up advert service (not rebuilt here): a plain screen that
 * shows a line of text; the right soft key leaves the program, any other key starts the game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AdvertTorpedoLi extends Canvas {
    static AdvertTorpedoLi instance;
    MIDlet midlet;

    public static AdvertTorpedoLi Instance(MIDlet midlet) {
        if (instance == null || instance.midlet != midlet) {
            instance = new AdvertTorpedoLi();
            instance.midlet = midlet;
        }
        return instance;
    }

    public boolean isStartScreen() {
        return true;
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawString("Advert", getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.BASELINE);
    }

    protected void keyPressed(int keyCode) {
        ExtendTorpedoMidlet app = (ExtendTorpedoMidlet) midlet;
        if (keyCode == -7) {
            app.destroyOriginApp();
            app.notifyDestroyed();
        } else {
            app.startOriginApp();
        }
    }
}
