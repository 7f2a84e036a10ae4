/*
 * Plays the start-up splash before the title screen. attach loads the logo and enters the
 * animated-logo state. Each update call then advances one frame, draws it through draw and
 * drawIntro, and sleeps 50 ms. After 44 frames the images are released and the next update asks
 * the MIDlet for scene 1. update also copies the canvas size into GameScreen's static width and
 * height, which TitleScene reads when it attaches.
 */
package telredor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import quickgame.client.GameScreen;
import quickgame.client.GameState;

public final class IntroScene implements GameState {
    /**
     * Values of state: update handles all four, while draw paints only the two logo states.
     */
    static final byte LQ3D_LOGO = 0, GIL_LOGO = 1, EXIT = 2,
            DELAY_EXIT = 3;
    byte state;
    long startTime;
    Image splashImage;
    /**
     * Optional overlay images that drawIntro picks by frame range; every slot is null-checked
     * before it is drawn, so empty slots are skipped.
     */
    Image[] frames = new Image[4];
    int frame, width, height;
    GameScreen canvas;
    Image logo;

    public IntroScene() {
    }

    public final void attach(GameScreen canvas) {
        width = canvas.getWidth();
        height = canvas.getHeight();
        this.canvas = canvas;

        logo = GameScreen.loadImage("/dh_res/gil.png");
        // Starting in GIL_LOGO sends update straight to the frame-counted animation.
        state = GIL_LOGO;
        canvas.clearButtons();
    }


    public final void detach() {
        splashImage = null;
        frames = null;
    }
    
    public final void update(int keys) {
        // Refreshed on every call so later scenes that read these statics get the current canvas
        // size.
        GameScreen.screenWidth = canvas.getWidth();
        GameScreen.screenHeight = canvas.getHeight();

        switch (state) {
        case LQ3D_LOGO:
            if (System.currentTimeMillis() - startTime < 2000) {
                width = GameScreen.screenWidth;
                height = GameScreen.screenHeight;
                draw(canvas.getScreenGraphics());

                return;
            } else {
                splashImage = null;
                System.gc();

                // Goes on to the animated logo only when the logo image loaded; otherwise it moves
                // straight to EXIT.
                if (logo != null) state = GIL_LOGO;
                else state = EXIT;
            }
            return;

        case GIL_LOGO:
            // frame is incremented before drawing, so the first frame drawn is 1 and the test
            // passes on the 44th call; with the 50 ms sleep the animation lasts at least about 2.2
            // s.
            frame++;
            width = GameScreen.screenWidth;
            height = GameScreen.screenHeight;
            draw(canvas.getScreenGraphics());
            if (frame > 43) {
                frame = 0;
                frames = null;
                logo = null;
                System.gc();

                state = EXIT;
            }

            // The sleep is what paces the animation, because update itself does no timing in this
            // state.
            try {
                Thread.sleep(50);
            } catch (Exception e) {}
            return;

        case EXIT:
            ((GameMIDlet) canvas.getMIDlet()).showScene((byte) 1);
            return;

        case DELAY_EXIT:
            if (System.currentTimeMillis() - startTime < 2000) {
                Graphics g = canvas.getScreenGraphics();
                int w = GameScreen.screenWidth;
                int h = GameScreen.screenHeight;

                // clear screen
                g.setColor(0xffffff);
                g.fillRect(0, 0, w, h);

                // The logo is centred by halving the screen size with shifts, for example 240 by
                // 320 gives the point 120, 160.
                g.drawImage(logo, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            } else {
                ((GameMIDlet) canvas.getMIDlet()).showScene((byte) 1);
            }

            break;
        }
    }

    public final void draw(Graphics g) {
        // EXIT and DELAY_EXIT draw nothing here; DELAY_EXIT paints its own frame inside update.
        switch (state) {
        case GIL_LOGO:
            drawIntro(g);

            break;

        case LQ3D_LOGO:
            if (splashImage != null) {
                fillScreen(g, 0xffffff);
                g.drawImage(splashImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }

            return;
        }
    }

    private void fillScreen(Graphics g, int rgb) {
        g.setColor(rgb);
        g.fillRect(0, 0, width, height);
    }

    private void drawIntro(Graphics g) {
        try {
            fillScreen(g, 0x62B04B);
            // Clipping to the screen trims the fixed-size rectangles below at the edges.
            g.setClip(0, 0, width, height);

            // Frames 1 to 5 show only the green fill, 6 to 7 two shaded quadrants, 8 to 11 fixed
            // blocks, 12 to 13 and 14 the first two overlays on white, and from 15 the logo on
            // white, with overlays 2 and 3 on frames 19 to 20 and 21 to 22.
            if (frame < 6) {
                ;
            } else if (frame < 8) {
                g.setColor(0x73BA55);
                g.fillRect(0, 0, width >> 1, height >> 1);
                g.setColor(0x88C76A);
                g.fillRect(width >> 1, height >> 1, width >> 1, height >> 1);
            } else if (frame < 10) {
                g.setColor(0x95CE69);
                // These blocks use absolute pixel positions rather than width and height, so their
                // placement does not scale with the screen.
                g.fillRect(80, 15, 80, 80);
                g.setColor(0x65B64D);
                g.fillRect(0, 96, 80, 80);
                g.setColor(0x73BA55);
                g.fillRect(81, 16, 80, 80);
            } else if (frame < 12) {
                g.setColor(0x73BA55);
                g.fillRect(0, 0, 70, 70);
                g.setColor(0x73BA55);
                g.fillRect(71, 71, 70, 70);
                g.setColor(0x73BA55);
                g.fillRect(0, 142, 70, 70);
            } else if (frame < 14) {
                if (frames[0] != null) {
                    fillScreen(g, 0xffffff);
                    g.drawImage(frames[0], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (frame < 15) {
                if (frames[1] != null) {
                    fillScreen(g, 0xffffff);
                    g.drawImage(frames[1], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                fillScreen(g, 0xffffff);
                if (logo != null) {
                    g.drawImage(logo, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }

                if (frame >= 19) {
                    if (frame < 21) {
                        if (frames[2] != null) g.drawImage(frames[2], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (frame < 23) {
                        if (frames[3] != null) g.drawImage(frames[3], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        } catch (Exception e) {
            // A drawing failure is printed and that frame is left as drawn, without ending the
            // intro.
            e.printStackTrace();
        }
    }

    public final void onShow() {

    }

    public final void onHide() {

    }

}
