/*
 * Base for the dialog widgets: holds position, size, soft-button codes, the open flag and a
 * listener, and leaves sliding, key handling and drawing to subclasses. onKeyPressed sends keys
 * 32, 64 and 16 to the listener's select, cancel and menu callbacks, and sends other keys to
 * handleKey with key repeat. The static initializer loads the frame images and takes the border
 * sizes from them. drawFrame paints frames from those images and draws nothing if the first one
 * failed to load.
 */
package quickgame.client.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.GameScreen;
import quickgame.client.Sprite;

public abstract class Widget {
   protected static Sprite cursorSheet;
   protected static Sprite upArrowSheet;
   protected static Sprite downArrowSheet;
   /**
    * Stays 4 until the static block replaces it with the edge image width and the flipped corner
    * image height.
    */
   protected static int borderWidth = 4;
   protected static int borderHeight = 4;
   static Image cornerImage;
   static Image cornerImageFlipped;
   static Image edgeImage;
   static Image edgeImageFlipped;
   protected int posX;
   protected int posY;
   protected int width;
   protected int height;
   boolean consumed = true;
   WidgetListener listener;
   byte leftButton;
   byte rightButton;
   /**
    * Static, so held keys on all widgets share one repeat clock.
    */
   static long lastRepeatTime;
   public boolean open;
   int lastKey;
   long lastKeyTime;

   public static final void loadAllAnimations() {
      Sprite.loadSprite("allgui", null, false);
      cursorSheet = Sprite.getSprite("cursor", false);
      upArrowSheet = Sprite.getSprite("r-2_3", false);
      downArrowSheet = Sprite.getSprite("r-2_2", false);
      Sprite.getSprite("r-2_1", false);
      Sprite.getSprite("r-2_0", false);
   }

   public static final int getBorderWidth() {
      return borderWidth;
   }

   public static final int getBorderHeight() {
      return borderHeight;
   }

   public final void setSize(int w, int h) {
      this.width = w;
      this.height = h;
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight() {
      return this.height;
   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public final int getY() {
      return this.posY;
   }

   public static final Sprite getCursorSheet() {
      return cursorSheet;
   }

   public abstract boolean updateSlide();

   public abstract void handleKey(int key);

   public abstract void draw(Graphics g);

   public final boolean onKeyPressed(int key) {
      // Without a listener, no key reaches handleKey and false is returned.
      if(this.listener != null) {
         if(key == 32) {
            this.listener.onSelect(this);
         } else if(key == 64) {
            this.listener.onCancel(this);
         } else if(key == 16) {
            this.listener.onMenu(this);
         } else {
            long now;
            // Key 0 marks a release; clearing lastKey makes the next key count as a fresh press.
            if(key == 0) {
               if(this.lastKey != 0) {
                  this.lastKey = 0;
               }
            } else if(this.lastKey == 0) {
               this.lastKey = key;
               this.lastKeyTime = System.currentTimeMillis();
               this.handleKey(key);
            } else if(this.lastKey != key) {
               this.lastKey = key;
               this.lastKeyTime = System.currentTimeMillis();
               this.handleKey(key);
            } else {
               now = System.currentTimeMillis();
               // A held key waits 300 ms after its first press, then repeats at most every 80 ms.
               if(now - this.lastKeyTime < 300L) {
                  return this.consumed;
               }

               if(now - lastRepeatTime >= 80L) {
                  lastRepeatTime = now;
                  this.handleKey(key);
               }
            }
         }

         return this.consumed;
      } else {
         return false;
      }
   }

   public final void setListener(WidgetListener l) {
      this.listener = l;
   }

   public final void setButtons(byte left, byte right) {
      this.leftButton = left;
      this.rightButton = right;
   }

   /**
    * Game buttons are always cleared, and set from this widget's buttons only when opening.
    */
   public final void setOpen(boolean open, GameScreen game) {
      this.open = open;
      game.clearButtons();
      if(this.open) {
         game.setButtons(this.leftButton, this.rightButton);
      }

   }

   public static final void drawFrame(int x, int y, int width, int height, Graphics g) {
      if(cornerImage != null) {
         g.setColor(0xa1a095);
         g.fillRect(x, y, width, height);
         g.setClip(x, y, width, height);
         // The corner image's middle is centred along the top and bottom edges; its ends are later
         // clipped into the four corners.
         g.drawImage(cornerImage, x + (width >> 1), y, Graphics.HCENTER | Graphics.TOP);
         g.drawImage(cornerImageFlipped, x + (width >> 1), y + height, Graphics.HCENTER | Graphics.BOTTOM);
         g.drawImage(edgeImage, x, y + borderHeight, Graphics.LEFT | Graphics.TOP);
         g.drawImage(edgeImageFlipped, x + width, y + borderHeight, Graphics.RIGHT | Graphics.TOP);
         // Each side gets two copies of the edge image stacked from just below the top border.
         g.drawImage(edgeImage, x, y + borderHeight + edgeImage.getHeight(), Graphics.LEFT | Graphics.TOP);
         g.drawImage(edgeImageFlipped, x + width, y + borderHeight + edgeImageFlipped.getHeight(), Graphics.RIGHT | Graphics.TOP);
         int w = 0;
         // Corner strips are half the frame width when the frame is at most half the corner image
         // wide, otherwise 46 pixels.
         if(width <= cornerImage.getWidth() >> 1) {
            w = width >> 1;
         } else {
            w = 46;
         }

         g.setClip(x, y, w, borderHeight);
         g.drawImage(cornerImage, x, y, Graphics.LEFT | Graphics.TOP);
         g.setClip(x + width - w, y, w, borderHeight);
         g.drawImage(cornerImage, x + width, y, Graphics.RIGHT | Graphics.TOP);
         g.setClip(x, y + height - borderHeight, w, borderHeight);
         g.drawImage(cornerImageFlipped, x, y + height, Graphics.LEFT | Graphics.BOTTOM);
         g.setClip(x + width - w, y + height - borderHeight, w, borderHeight);
         g.drawImage(cornerImageFlipped, x + width, y + height, Graphics.RIGHT | Graphics.BOTTOM);
         // The clip is left set to the frame bounds on return.
         g.setClip(x, y, width, height);
      }

   }

   static {
      try {
         cornerImage =  Image.createImage("/dh_res/ft.png");
         // Turned by 180 degrees for the bottom and right pieces.
         cornerImageFlipped = Image.createImage(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_ROT180);
         edgeImage = Image.createImage("/dh_res/fl.png");
         edgeImageFlipped =  Image.createImage(edgeImage, 0, 0, edgeImage.getWidth(), edgeImage.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_ROT180);
         // Border sizes follow the images, so every layout that uses borderWidth and borderHeight
         // adapts to them.
         borderWidth = edgeImage.getWidth();
         borderHeight = cornerImageFlipped.getHeight();
      } catch (Exception e) {
         // If the first image fails, cornerImage stays null, the borders keep 4 and drawFrame
         // draws nothing.
         e.printStackTrace();
      }
   }
}
