/*
 * Shows wrapped text in a bottom-aligned box one page of rows at a time, typing the current row
 * out one character per drawn frame. setText wraps the text, sizes the box to rowsPerPage rows and
 * resets paging and typing. updateSlide moves slideOffset between slideFull (collapsed) and 0
 * according to open, and draw shows text only at 0. Keys 2 and 1 call nextPage and previousPage;
 * nextPage first completes a half-typed page, then turns the page or sets finished on the last
 * one.
 */
package quickgame.client.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.GameScreen;

public final class PagedDialog extends Widget {
   String[] lines;
   int currentPage;
   int slideOffset;
   int slideFull;
   GameScreen game;
   int rowsPerPage;
   int pageCount;
   int textX;
   int textY;
   int lineHeight;
   /**
    * Row of the current page being typed, equal to rowsPerPage once the whole page shows;
    * charIndex counts how many of its characters the next frame draws.
    */
   int rowProgress;
   int charIndex;
   boolean hideArrows;
   private final int slideSpeed;
   public boolean finished;
   private Image icon;
   private int iconSide;

   public PagedDialog(GameScreen game, boolean hideArrows) {
      this.rowsPerPage = 3;
      this.slideSpeed = GameScreen.fontHeight;
      this.game = game;
      this.hideArrows = hideArrows;
      this.lineHeight = GameScreen.fontHeight + 1;
      this.setButtons((byte)-1, (byte)-1);
   }

   public final void setText(String text, int maxRows, boolean adjustSize) {
      Vector wrapped = new Vector();
      // The wrap width subtracts twice (borderWidth + 2) and 4 more: a 240-pixel screen with
      // 4-pixel borders gives 224.
      GameScreen.wrapText(wrapped, text, GameScreen.screenWidth - (borderWidth + 2 << 1) - 4);
      int size = wrapped.size();
      if(adjustSize) {
         if(size < maxRows) {
            this.rowsPerPage = size;
            if(size == 1) {
               ++this.rowsPerPage;
            }
         } else {
            this.rowsPerPage = maxRows;
         }
      } else {
         this.rowsPerPage = maxRows;
      }

      // Height is twice (borderHeight + 1), plus the rows, one pixel between rows and 2 more: 3
      // rows of 13 with 4-pixel borders give 10 + 39 + 2 + 2 = 53.
      this.setSize(GameScreen.screenWidth, (borderHeight + 1 << 1) + this.rowsPerPage * this.lineHeight + (this.rowsPerPage - 1) + 2);
      this.setPosition(GameScreen.screenWidth - this.width >> 1, GameScreen.screenHeight - this.height);
      this.lines = new String[size];

      for(int i = 0; i < size; ++i) {
         this.lines[i] = (String)wrapped.elementAt(i);
      }

      this.slideFull = this.height >> 1;
      this.slideOffset = this.slideFull;
      if(this.lines.length > this.rowsPerPage) {
         // Rounded up: 7 lines at 3 rows make 2 full pages plus 1.
         this.pageCount = this.lines.length / this.rowsPerPage;
         if(this.lines.length % this.rowsPerPage != 0) {
            ++this.pageCount;
         }
      } else {
         this.pageCount = 1;
      }

      // The text origin is fixed here from the current position; a later setPosition does not move
      // it.
      this.textX = this.posX + borderWidth + 1;
      this.textY = this.posY + borderHeight + 1;
      this.currentPage = 0;
      this.rowProgress = 0;
      this.charIndex = 0;
      this.finished = false;
   }

   public final boolean updateSlide() {
      if(this.open) {
         if(this.slideOffset != 0) {
            this.slideOffset -= this.slideSpeed;
            // Returns true only on the frame the offset arrives; later calls return false.
            if(this.slideOffset <= 0) {
               this.slideOffset = 0;
               return true;
            }
         }

         return false;
      } else {
         if(this.slideOffset != this.slideFull) {
            this.slideOffset += this.slideSpeed;
            if(this.slideOffset >= this.slideFull) {
               this.slideOffset = this.slideFull;
               return true;
            }
         }

         return false;
      }
   }

   public final void expand() {
      this.slideOffset = 0;
   }

   public final boolean isClosed() {
      return !this.open && this.slideOffset == this.slideFull?true:false;
   }

   public final void handleKey(int key) {
      if(key == 2) {
         this.nextPage();
      } else if(key == 1) {
         this.previousPage();
      }

   }

   public final void previousPage() {
      if(this.currentPage > 0) {
         --this.currentPage;
         this.rowProgress = 0;
         this.charIndex = 0;
         this.game.clearKeys();
      }

   }

   public final void nextPage() {
      // A press while the page is still being typed only shows it whole; the next press turns the
      // page, or sets finished on the last page. A last page with fewer lines than rowsPerPage
      // never reaches rowsPerPage by typing, so it always needs that first press.
      if(this.rowProgress == this.rowsPerPage && this.charIndex == 0) {
         if(this.currentPage < this.pageCount - 1) {
            ++this.currentPage;
            this.rowProgress = 0;
            this.charIndex = 0;
            this.game.clearKeys();
         } else {
            this.finished = true;
         }
      } else {
         this.rowProgress = this.rowsPerPage;
         this.charIndex = 0;
      }

   }

   public final void setIcon(Image icon, int side) {
      this.icon = icon;
      this.iconSide = side;
   }

   public final void draw(Graphics g) {
      // The frame shrinks by slideOffset from both top and bottom; at slideFull it is at most one
      // pixel tall.
      drawFrame(this.posX, this.posY + this.slideOffset, this.width, this.height - (this.slideOffset << 1), g);
      g.setClip(this.posX, this.posY, this.width, this.height);
      if(this.slideOffset == 0) {
         int i = 0;

         g.setColor(0x111111);
         i = this.currentPage * this.rowsPerPage;
         int k = 0;

         // rows before rowProgress are drawn whole, the current row is typed out one character per frame
         while(k < this.rowsPerPage && i < this.lines.length) {
            String row = this.lines[i];
            // Only the very first line of the text may start with '#': it is drawn white without
            // the mark, and the colour returns to dark once it is drawn whole.
            if(i == 0 && row.charAt(0) == '#') {
               row = row.substring(1);
               g.setColor(0xffffff);
            }

            if(this.rowProgress != k) {
               g.drawString(row, this.textX, this.textY + k * this.lineHeight, Graphics.LEFT | Graphics.TOP);
               if(i == 0) {
                  g.setColor(0x111111);
               }

               ++i;
               ++k;
               continue;
            }

            // A row "ab" shows "" and then "a", then counts as done and is drawn whole from the
            // next frame on.
            g.drawString(row.substring(0, this.charIndex), this.textX, this.textY + k * this.lineHeight, Graphics.LEFT | Graphics.TOP);
            ++this.charIndex;
            if(this.charIndex == row.length()) {
               ++this.rowProgress;
               this.charIndex = 0;
            }
            break;
         }

         if(!this.hideArrows) {
            g.setColor(0x888888);
            if(this.currentPage > 0) {
               g.drawString("3", this.posX + this.width - borderWidth - 2, this.posY + borderHeight + 2, Graphics.RIGHT | Graphics.TOP);
            }

            if(this.hideArrows) {
               g.drawString("9", this.posX + this.width - borderWidth - 2, this.posY + this.height - borderHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
            } else if(i < this.lines.length) {
               g.drawString("9", this.posX + this.width - borderWidth - 2, this.posY + this.height - borderHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
            }
         }

         // The icon hangs above the top edge, bottom-anchored at posY, outside the box clip, so
         // the clip is widened first; iconSide 0 puts it at the left, anything else at the right.
         if(this.icon != null) {
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            if(this.iconSide == 0) {
               g.drawImage(this.icon, this.posX + 2, this.posY, Graphics.LEFT | Graphics.BOTTOM);
            } else {
               g.drawImage(this.icon, this.posX + this.width - 2, this.posY, Graphics.RIGHT | Graphics.BOTTOM);
            }
         }
      }

      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
   }
}
