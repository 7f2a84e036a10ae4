/*
 * Stand-in for the publisher's advert service (not rebuilt here): show() puts a plain advert
 * screen up and waits until one of the two given soft-key codes closes it; then the calling
 * screen is current again.
 */
package lakoo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class AdScreen extends Canvas {
    final String title;
    final int leftKey, rightKey;
    boolean closed;

    AdScreen(String title, int leftKey, int rightKey) {
        this.title = title;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        setFullScreenMode(true);
    }

    public static void show(MIDlet midlet, Displayable back, String adId, String title, String channel,
            int width, int height, int leftKey, int rightKey) {
        AdScreen ad = new AdScreen(title, leftKey, rightKey);
        Display display = Display.getDisplay(midlet);
        display.setCurrent(ad);
        synchronized (ad) {
            while (!ad.closed) {
                try {
                    ad.wait(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        display.setCurrent(back);
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawString("Advert: " + title, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.BASELINE);
    }

    protected synchronized void keyPressed(int keyCode) {
        if (keyCode == leftKey || keyCode == rightKey) {
            closed = true;
            notifyAll();
        }
    }
}
