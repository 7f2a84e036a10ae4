/*
 * A centred, vertically scrolling menu of labels with optional icons, title and disabled entries,
 * with a cursor sprite on the selected row. The constructor stores the items and sizes the box for
 * all of them. layout then derives the content area, scroll bar, and icon and label positions from
 * the current position and size, so setVisibleRows, setWidth and relocate each re-run it. The view
 * is kept as scrollBase plus scrollInner, which select and handleKey update together; keys 1 and 2
 * wrap around and skip disabled items. updateSlide animates opening and closing, and
 * getSelectedValue maps the selection through values.
 */
package quickgame.client.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.GameScreen;

public final class SelectList extends Widget {
   String[] labels;
   /**
    * Flags parallel to labels; entries marked true are drawn grey and stepped over by handleKey.
    */
   boolean[] disabled;
   int selected;
   int rowHeight;
   int titleColor;
   int disabledColor;
   int slideFull;
   int slideOffset;
   boolean scrollable;
   int barX;
   int barY;
   int barWidth;
   int barHeight;
   int thumbX;
   int thumbY;
   int thumbWidth;
   int thumbStep;
   int thumbRemainder;
   int visibleRows;
   int contentX;
   int contentY;
   int contentWidth;
   int contentHeight;
   /**
    * Pixels the rows are shifted up, so row i is drawn at labelY + i * rowHeight - scrollBase;
    * scrollInner is the selected row's offset from the top of the view.
    */
   int scrollBase;
   int scrollInner;
   Image[] icons;
   boolean hasIcons;
   int iconWidth;
   int iconHeight;
   int labelX;
   int labelY;
   int iconX;
   int iconY;
   GameScreen game;
   String title;
   byte[] values;
   final int baseSlideSpeed;
   int slideSpeed;
   private int textOffset;
   private boolean marqueeForward;

   public SelectList(String[] items, Image[] icons, String title, byte[] values, GameScreen game) {
      this.titleColor = 0xffffff;
      this.disabledColor = 0x666666;
      this.baseSlideSpeed = GameScreen.fontHeight << 1;
      this.slideSpeed = this.baseSlideSpeed;
      this.marqueeForward = true;
      this.game = game;
      this.values = values;
      this.setItems(items, icons, title);
      this.rowHeight = GameScreen.fontHeight + 2;
      // The box starts sized for every item; with a title, the item count plus one exceeds that,
      // so layout marks the list scrollable.
      this.setVisibleRows(items.length);
      this.slideFull = this.height >> 1;
      this.slideOffset = this.slideFull;
      this.setButtons((byte)0, (byte)1);
   }

   public SelectList(String[] items, boolean[] disabled, Image[] icons, String title, byte[] values, GameScreen game) {
      this(items, icons, title, values, game);
      // Moves to the first enabled item; if that is item 0 the selection stays 0, as setItems left
      // it, since select ignores 0.
      if((this.disabled = disabled) != null) {
         for(int i = 0; i < disabled.length; ++i) {
            if(!disabled[i]) {
               this.select(i);
               return;
            }
         }
      }

   }

   public final void setItems(String[] items, Image[] icons, String title) {
      this.labels = items;
      this.icons = icons;
      this.title = title;
      if(items.length + (title != null?1:0) > this.visibleRows) {
         this.scrollable = true;
      }

      this.selected = 0;
      if(icons != null) {
         this.hasIcons = true;
         // layout uses the first icon's size for every row.
         this.iconWidth = icons[0].getWidth();
         this.iconHeight = icons[0].getHeight();
      }

   }

   public final void setLabel(String text, int index) {
      this.labels[index] = text;
   }

   public final String getLabel(int index) {
      return this.labels[index];
   }

   public final void setVisibleRows(int numRows) {
      this.visibleRows = numRows;
      // Width is three quarters of the screen, and height is the rows plus both borders and 4: a
      // 240-pixel screen with 5 rows of 14 and 4-pixel borders gives 180 by 82.
      this.setSize((GameScreen.screenWidth >> 1) + (GameScreen.screenWidth >> 2), numRows * this.rowHeight + (borderHeight << 1) + 2 + 2);
      this.setPosition(GameScreen.screenWidth - this.width >> 1, GameScreen.screenHeight - this.height >> 1);
      this.layout();
   }

   public final void setWidth(int width) {
      // getHeight returns the height and getY returns posY, so only the width and
      // horizontal centring change.
      this.setSize(width, this.getHeight());
      this.setPosition(GameScreen.screenWidth - width >> 1, this.getY());
      this.layout();
   }

   public final void relocate(int x, int y) {
      this.setPosition(x, y);
      this.layout();
   }

   public final int getCount() {
      return this.labels.length;
   }

   public final int getSelected() {
      return this.selected;
   }

   public final byte getSelectedValue() {
      return this.values[this.selected];
   }

   private void layout() {
      if(this.labels.length + (this.title != null?1:0) > this.visibleRows) {
         this.scrollable = true;
         this.barWidth = 3;
         // The 3-pixel bar sits inside the right border, below the title when there is one.
         this.barX = this.posX + this.width - this.barWidth - borderWidth - 2 - 1;
         this.barY = this.posY + borderHeight + 1 + (this.title != null?GameScreen.fontHeight:0);
         this.barHeight = this.height - (borderHeight << 1) - 2 - 2 - (this.title != null?GameScreen.fontHeight + 2:0);
         this.thumbX = this.barX + 1;
         this.thumbY = this.barY + 1;
         this.thumbWidth = this.barWidth - 2;
         // The track is split per item; items after the first add the remainder, so the last
         // item's thumb ends at the track's end.
         this.thumbStep = (this.barHeight - 2) / this.labels.length;
         this.thumbRemainder = (this.barHeight - 2) % this.labels.length;
      } else {
         this.scrollable = false;
         this.barWidth = 0;
      }

      this.contentX = this.posX + borderWidth + 1;
      this.contentY = this.posY + borderHeight + 1 + (this.title != null?GameScreen.fontHeight:0);
      // Removes both borders, the bar, and a gap of 4 pixels without a bar or 5 with one.
      this.contentWidth = this.width - (borderWidth << 1) - this.barWidth - 3 - (this.barWidth == 0?1:2);
      this.contentHeight = this.height - (borderHeight << 1) - 2 - 2 - (this.title != null?GameScreen.fontHeight:0);
      this.scrollBase = 0;
      this.scrollInner = 0;
      // the kept selection is scrolled into view again
      this.select(this.selected);
      if(this.hasIcons) {
         this.labelX = this.contentX + 1 + 1 + 1 + this.iconWidth;
         this.labelY = this.contentY + 1;
         this.iconX = this.contentX + 1;
         this.iconY = this.contentY + (this.rowHeight - this.iconHeight >> 1);
      } else {
         this.labelX = this.contentX + 1 + 1;
         this.labelY = this.contentY + 1;
      }

      int i;
      // With disabled flags set, layout then calls select on the first enabled item, which
      // replaces the kept selection unless that item is 0.
      if(this.disabled != null) {
         for(i = 0; i < this.disabled.length; ++i) {
            if(!this.disabled[i]) {
               this.select(i);
               return;
            }
         }
      }

   }

   public final void select(int index) {
      // Index 0 and out-of-range values are ignored. Past the first screen, the selection becomes
      // the last visible row (one fewer on a scrollable list with a title, as in handleKey). With 4
      // rows, index 6 and rowHeight 14: scrollInner 42, scrollBase 42.
      if(index > 0 && index < this.labels.length) {
         this.selected = index;
         int rows = this.title != null && this.scrollable?this.visibleRows - 1:this.visibleRows;
         this.scrollInner = (this.selected >= rows?rows - 1:this.selected) * this.rowHeight;
         this.scrollBase = (this.selected >= rows?this.selected - (rows - 1):0) * this.rowHeight;
      }

   }

   public final void expand() {
      this.slideOffset = 0;
   }

   public final void handleKey(int key) {
      // Rows the cursor can use; a title on a scrollable list takes one of them.
      int topSkip = this.visibleRows;
      if(this.title != null && this.scrollable) {
         --topSkip;
      }

      switch(key) {
      case 1:
         do {
            --this.selected;
            if(this.selected < 0) {
               // Wrapping to the end puts the last item in the bottom row: 8 items, topSkip 4 and
               // rowHeight 14 give scrollBase 56 and scrollInner 42.
               this.selected = this.labels.length - 1;
               this.scrollBase = this.labels.length > topSkip?(this.labels.length - topSkip) * this.rowHeight:0;
               this.scrollInner = (topSkip - 1) * this.rowHeight;
            } else if(this.scrollInner > 0) {
               this.scrollInner -= this.rowHeight;
            } else {
               this.scrollBase -= this.rowHeight;
            }
         } while(this.disabled != null && this.disabled[this.selected]);

         // A new selection starts its marquee from the left edge, moving left.
         this.textOffset = 0;
         this.marqueeForward = true;
         break;
      case 2:
         do {
            ++this.selected;
            if(this.selected >= this.labels.length) {
               this.selected = 0;
               this.scrollBase = 0;
               this.scrollInner = 0;
            } else if(this.scrollInner < (topSkip - 1) * this.rowHeight) {
               this.scrollInner += this.rowHeight;
            } else {
               this.scrollBase += this.rowHeight;
            }
         } while(this.disabled != null && this.disabled[this.selected]);

         this.textOffset = 0;
         this.marqueeForward = true;
      }

   }

   public final boolean updateSlide() {
      if(this.open) {
         if(this.slideOffset != 0) {
            this.slideOffset -= this.slideSpeed;
            // Opening slows by 4 each frame but never below 4, and closing speeds up by 4; the
            // speed returns to baseSlideSpeed at either end. With base 24 and slideFull 41 the
            // offset goes 41, 17, then 0, because speed 20 exceeds 17.
            this.slideSpeed -= 4;
            if(this.slideSpeed < 4) {
               this.slideSpeed = 4;
            }

            if(this.slideOffset <= 0) {
               this.slideOffset = 0;
               this.slideSpeed = this.baseSlideSpeed;
               return true;
            }
         }

         return false;
      } else {
         if(this.slideOffset != this.slideFull) {
            this.slideOffset += this.slideSpeed;
            this.slideSpeed += 4;
            if(this.slideOffset >= this.slideFull) {
               this.slideOffset = this.slideFull;
               this.slideSpeed = this.baseSlideSpeed;
               return true;
            }
         }

         return false;
      }
   }

   public final void draw(Graphics g) {
      // Only the top edge moves here: the frame keeps its bottom and grows upward as slideOffset
      // falls.
      drawFrame(this.posX, this.posY + this.slideOffset, this.width, this.height - this.slideOffset, g);
      int cursorY = 0;
      if(this.slideOffset == 0) {
         if(this.title != null) {
            g.setClip(this.posX, this.posY, this.width, this.height);
            g.setColor(this.titleColor);
            // The title is bottom-anchored at contentY, so it sits in the band above the rows.
            g.drawString(this.title, this.contentX + (this.contentWidth >> 1), this.contentY, Graphics.HCENTER | Graphics.BOTTOM);
         }

         g.setClip(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
         int rightX = 0;

         for(int i = 0; this.labels != null && i < this.labels.length; ++i) {
            if(this.hasIcons) {
               g.drawImage(this.icons[i], this.iconX, this.iconY + i * this.rowHeight - this.scrollBase, Graphics.LEFT | Graphics.TOP);
            }

            if(i == this.selected) {
               cursorY = this.labelY + i * this.rowHeight - this.scrollBase;
               g.setColor(0xffffff);
               String label = this.labels[i];
               // labels wider than the list scroll back and forth
               if((rightX = GameScreen.smallFont.stringWidth(label) - this.contentWidth) > 0) {
                  if(this.marqueeForward) {
                     this.textOffset -= 2;
                  } else {
                     this.textOffset += 2;
                  }

                  if(this.textOffset > 10 || this.textOffset < -rightX - 10) {
                     this.marqueeForward = !this.marqueeForward;
                  }
               }

               g.drawString(label, this.labelX + this.textOffset, cursorY, Graphics.LEFT | Graphics.TOP);
            } else if(this.disabled != null && this.disabled[i]) {
               g.setColor(this.disabledColor);
               g.drawString(this.labels[i], this.labelX, this.labelY + i * this.rowHeight - this.scrollBase, Graphics.LEFT | Graphics.TOP);
            } else {
               g.setColor(0x111111);
               g.drawString(this.labels[i], this.labelX, this.labelY + i * this.rowHeight - this.scrollBase, Graphics.LEFT | Graphics.TOP);
            }
         }

         if(this.scrollable) {
            g.setClip(this.barX, this.barY, this.barWidth, this.barHeight);
            g.setColor(0xfffcde);
            g.fillRect(this.barX, this.barY, this.barWidth, this.barHeight);
            g.setColor(0xa1a095);
            g.fillRect(this.thumbX, this.thumbY + this.selected * this.thumbStep + (this.selected == 0?0:1) * this.thumbRemainder, this.thumbWidth, this.thumbStep);
         }

         g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         // The cursor sprite is drawn at the box's left edge on the selected row and advanced one
         // frame per draw.
         cursorSheet.draw(this.posX, cursorY, g);
         cursorSheet.nextFrame();
      }

   }
}
