/*
 * Shows wrapped text in a centred box a page at a time, revealing one more row per frame after
 * each page change. setContent wraps the text with the optional title in front and sizes the box
 * for the requested rows within the screen height. When the lines do not fit, it shrinks the rows
 * per page to make room for a bottom scroll bar whose thumb marks the page. Keys 4 and 8 step
 * pages backward and forward with wraparound, and draw shows content only once updateSlide has
 * brought slideOffset to 0.
 */
package quickgame.client.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import quickgame.client.GameScreen;

public final class ScrollingTextBox extends Widget {
   String[] lines;
   int slideOffset;
   int slideTarget;
   GameScreen game;
   int linesPerPage;
   int pageCount;
   int currentPage;
   boolean paged;
   int scrollBarX;
   int scrollBarY;
   int scrollBarWidth;
   int scrollBarHeight = 3;
   int thumbX;
   int thumbY;
   int thumbStep;
   int thumbHeight;
   int thumbRemainder;
   int rowsShown;
   final int slideSpeed;

   public ScrollingTextBox(String text, String title, int rows, GameScreen game) {
      this.slideSpeed = GameScreen.fontHeight;
      this.game = game;
      this.setContent(text, title, rows);
   }

   public final void setContent(String text, String title, int rows) {
      if(title != null) {
         // The title is joined before wrapping, so its lines count toward the pages.
         text = new StringBuffer().append(title).append("：\n").append(text).toString();
      }

      int w = GameScreen.screenWidth;
      Vector wrapped = new Vector();
      GameScreen.wrapText(wrapped, text, w - (borderWidth + 2 << 1));
      if(this.lines != null) {
         this.lines = null;
      }

      this.lines = new String[wrapped.size()];

      for(int i = 0; i < this.lines.length; ++i) {
         this.lines[i] = (String)wrapped.elementAt(i);
      }

      this.linesPerPage = rows;
      // The rows, a pixel per row, 1 more and both borders: 5 rows with fontHeight 12 and 4-pixel
      // borders give 5 + 60 + 1 + 8 = 74.
      int h = 1 + this.linesPerPage + GameScreen.fontHeight * this.linesPerPage + (borderHeight << 1);
      if(h > GameScreen.screenHeight) {
         h = GameScreen.screenHeight;
         this.linesPerPage = (h - (borderHeight + 1 << 1)) / (GameScreen.fontHeight + 1);
      }

      this.setSize(w, h);
      this.setPosition(GameScreen.screenWidth - this.width >> 1, GameScreen.screenHeight - this.height >> 1);
      // Starting at half the height makes draw() render the frame with zero height until updateSlide()
      // brings the offset to 0.
      this.slideTarget = this.height >> 1;
      this.slideOffset = this.slideTarget;
      if(this.linesPerPage < this.lines.length) {
         // Room is left for the bar plus a pixel: height 74 gives (74 - 10 - 4) / 13 = 4 rows, and
         // 10 lines then make 3 pages.
         this.linesPerPage = (h - (borderHeight + 1 << 1) - this.scrollBarHeight - 1) / (GameScreen.fontHeight + 1);
         this.pageCount = this.lines.length / this.linesPerPage;
         if(this.lines.length % this.linesPerPage != 0) {
            ++this.pageCount;
         }

         this.paged = true;
         this.scrollBarWidth = this.width - (borderWidth + 1 << 1) - borderWidth;
         this.scrollBarX = this.posX + borderWidth + 1;
         this.scrollBarY = this.posY + this.height - borderHeight - 1 - this.scrollBarHeight;
         this.thumbX = this.scrollBarX + 1;
         this.thumbY = this.scrollBarY + 1;
         // The thumb width splits the inner track evenly; pages after the first also add the
         // remainder, so the last page's thumb ends at the track's end.
         this.thumbStep = (this.scrollBarWidth - 2) / this.pageCount;
         this.thumbRemainder = (this.scrollBarWidth - 2) % this.pageCount;
         this.thumbHeight = this.scrollBarHeight - 2;
         this.rowsShown = 0;
      } else {
         this.pageCount = 1;
         this.paged = false;
         this.rowsShown = 0;
      }

      this.currentPage = 0;
   }

   public final void handleKey(int key) {
      switch(key) {
      case 4:
         --this.currentPage;
         if(this.currentPage < 0) {
            this.currentPage = this.pageCount - 1;
         }

         // Resetting rowsShown makes the new page appear row by row again.
         this.rowsShown = 0;
         break;
      case 8:
         ++this.currentPage;
         if(this.currentPage >= this.pageCount) {
            this.currentPage = 0;
         }

         this.rowsShown = 0;
      }

   }

   public final boolean updateSlide() {
      if(this.open) {
         if(this.slideOffset != 0) {
            this.slideOffset -= this.slideSpeed;
            if(this.slideOffset <= 0) {
               this.slideOffset = 0;
               // Returns true only on the frame the offset arrives.
               return true;
            }
         }

         return false;
      } else {
         if(this.slideOffset != this.slideTarget) {
            this.slideOffset += this.slideSpeed;
            if(this.slideOffset >= this.slideTarget) {
               this.slideOffset = this.slideTarget;
               return true;
            }
         }

         return false;
      }
   }

   public final void draw(Graphics g) {
      drawFrame(this.posX, this.posY + this.slideOffset, this.width, this.height - (this.slideOffset << 1), g);
      if(this.slideOffset == 0) {
         g.setClip(this.posX + borderWidth + 1, this.posY + borderHeight + 1, this.width - (borderWidth + 1 << 1), this.height - (borderHeight + 1 << 1));
         g.setColor(0x111111);
         int start = this.currentPage * this.linesPerPage;
         // rowsShown grows by one per drawn frame until it equals linesPerPage; the loop also
         // stops at the end of the text on a short last page.
         if(this.rowsShown != this.linesPerPage) {
            ++this.rowsShown;
         }

         for(int i = 0; i < this.rowsShown && i + start < this.lines.length; ++i) {
            g.drawString(this.lines[i + start], this.posX + borderWidth + 1, this.posY + borderHeight + 1 + i * (GameScreen.fontHeight + 1), Graphics.LEFT | Graphics.TOP);
         }

         if(this.paged) {
            g.setClip(this.scrollBarX, this.scrollBarY, this.scrollBarWidth, this.scrollBarHeight);
            g.setColor(0xfffcde);
            g.fillRect(this.scrollBarX, this.scrollBarY, this.scrollBarWidth, this.scrollBarHeight);
            g.setColor(0xa1a095);
            g.fillRect(this.thumbX + this.currentPage * this.thumbStep + (this.currentPage == 0?0:1) * this.thumbRemainder, this.thumbY, this.thumbStep, this.thumbHeight);
         }

         g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      }

   }
}
