/*
 * Shows one role's status sheet as a modal widget: portrait, name, level, profession,
 * itemCounts[0], HP and MP bars, experience, four attribute totals and two gear slots. setRole
 * turns game state into the infoLines strings that draw only reads, and update re-runs it for the
 * held role after a change. Keys and confirm go first to an open action menu or message box;
 * otherwise the cursor moves between the two gear slots. Confirming an occupied slot opens a menu
 * whose first item unequips it after a confirmation, refused in battle, and whose second shows the
 * gear's stats.
 */
package telredor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.GameScreen;
import quickgame.client.gui.PagedDialog;
import quickgame.client.gui.SelectList;
import quickgame.client.gui.Widget;

public final class EquipmentScreen extends Widget {
   GameScreen canvas;
   /**
    * Display strings rebuilt by setRole: 0 level, 1 profession, 2 itemCounts[0], 3 HP, 4 MP, 5
    * extraStat over expRequired, 6 to 9 attack, defense, accuracy and evasion totals, 10 and 11
    * gear names.
    */
   String[] infoLines;
   /**
    * Label images loaded from /dh_res/string/<index>.png; draw places each beside the infoLines
    * entry of the same index.
    */
   Image[] icons;
   Image portrait;
   Role role;
   GameController gameState;
   /**
    * Selected gear slot, 0 or 1: picks firstEquip or secondEquip in onConfirm and which row draw
    * marks with the cursor.
    */
   int tab;
   PagedDialog messageBox;
   SelectList actionMenu;
   Gear firstEquip;
   Gear secondEquip;

   public EquipmentScreen(GameController game, GameScreen canvas, int x, int y) {
      this.canvas = canvas;
      this.gameState = game;
      this.setPosition(x, y);
      this.setButtons((byte)0, (byte)1);
      this.icons = new Image[12];

      // the profession is drawn as text, so label 1 is never loaded
      for(int index = 0; index < this.icons.length; ++index) {
         if(index != 1) {
            this.icons[index] = GameScreen.loadImage("/dh_res/string/" + index + ".png");
         }
      }

      // onConfirm treats selection 0 as the unequip action and any other selection as the details
      // view, so the item order here matters.
      this.actionMenu = new SelectList(new String[]{"卸载", "装备资料"}, null, null, null, canvas);
      this.actionMenu.setListener(game);
      this.actionMenu.setButtons((byte)0, (byte)1);
      this.actionMenu.expand();
      this.messageBox = new PagedDialog(canvas, false);
      this.messageBox.setListener(game);
      this.messageBox.setButtons((byte)0, (byte)-1);
      this.messageBox.expand();
   }

   public final void setRole(Role role) {
      if(this.role != role) {
         this.portrait = null;
      }

      this.role = role;
      this.infoLines = null;
      this.infoLines = new String[12];
      byte firstId = 0;
      byte secondId = 0;
      // the first four party slots each own two gear slots
      if(role.partyIndex <= 3) {
         // For example partyIndex 2 reads equippedGear[4] and [5]; a larger index leaves both ids
         // at 0, which is still passed to Gear.getGear.
         firstId = this.gameState.equippedGear[role.partyIndex * 2];
         secondId = this.gameState.equippedGear[role.partyIndex * 2 + 1];
      }

      this.firstEquip = Gear.getGear(firstId);
      this.secondEquip = Gear.getGear(secondId);
      String[] professions = new String[]{"战士", "法师", "牧师"};
      this.infoLines[0] = role.level + "";
      // role.tier indexes a three-entry table, so it must be 0, 1 or 2.
      this.infoLines[1] = professions[role.tier];
      this.infoLines[2] = this.gameState.itemCounts[0] + "";
      this.infoLines[3] = role.hp + "/" + role.maxHp;
      this.infoLines[4] = role.mp + "/" + role.maxMp;
      this.infoLines[5] = role.extraStat + "/" + role.expRequired();
      // Each total adds both slots' bonuses to the base stat, a null slot adding 0; the sum stays
      // numeric because the empty string is appended last, so base 30 with bonuses 5 and 0 gives
      // "35", not "3050".
      this.infoLines[6] = role.attackPower + (this.firstEquip != null?this.firstEquip.attackBonus:0) + (this.secondEquip != null?this.secondEquip.attackBonus:0) + "";
      this.infoLines[7] = role.defense + (this.firstEquip != null?this.firstEquip.defenseBonus:0) + (this.secondEquip != null?this.secondEquip.defenseBonus:0) + "";
      this.infoLines[8] = role.accuracy + (this.firstEquip != null?this.firstEquip.accuracyBonus:0) + (this.secondEquip != null?this.secondEquip.accuracyBonus:0) + "";
      this.infoLines[9] = role.evasion + (this.firstEquip != null?this.firstEquip.evasionBonus:0) + (this.secondEquip != null?this.secondEquip.evasionBonus:0) + "";
      this.infoLines[10] = this.firstEquip == null?"无":this.firstEquip.gearName;
      this.infoLines[11] = this.secondEquip == null?"无":this.secondEquip.gearName;
      // Fetched for a new role; update() keeps the one held.
      if(this.portrait == null) {
         this.portrait = role.getFaceImage();
      }

   }

   /**
    * Re-reads everything for the held role, so setRole must have run first; the portrait is kept
    * because the role is unchanged.
    */
   final void update() {
      this.setRole(this.role);
   }

   /**
    * An open action menu takes keys first, then an open message box; only with both closed do keys
    * 1 and 2 move the cursor, and with two slots each step simply wraps to the other one.
    */
   public final void handleKey(int key) {
      if(this.actionMenu.open) {
         this.actionMenu.handleKey(key);
      } else if(this.messageBox.open) {
         this.messageBox.handleKey(key);
      } else if(key == 1) {
         --this.tab;
         if(this.tab < 0) {
            this.tab = 1;
         }
      } else if(key == 2) {
         ++this.tab;
         if(this.tab > 1) {
            this.tab = 0;
         }
      }

   }

   public final void onConfirm() {
      // While the details dialog is open, confirm closes it just as back does.
      if(this.messageBox.open) {
         this.onBack();
      } else {
         Gear gear = this.tab == 0?this.firstEquip:this.secondEquip;
         // The first confirm on an occupied slot opens the menu; the next confirm, with the menu
         // open, acts on its selection. An empty slot ignores confirm.
         if(!this.actionMenu.open && gear != null) {
            this.actionMenu.setOpen(true, this.canvas);
            this.canvas.flushGraphics();
         } else if(!this.messageBox.open && gear != null) {
            if(this.actionMenu.getSelected() == 0) {
               this.actionMenu.setOpen(false, this.canvas);
               this.setOpen(true, this.canvas);
               // In battle only a notice is shown and nothing is unequipped.
               if(this.gameState.inBattle) {
                  this.gameState.showDialog("战斗中，你不能这样做！", (byte)0, (byte)-1, false, false, true);
                  return;
               }

               // Only a return of 0 from the confirmation dialog unequips; the slot number passed
               // matches tab.
               if(0 == this.gameState.showDialog("你确定要卸载当前装备吗？", (byte)0, (byte)1, false, false, true)) {
                  if(this.tab == 0) {
                     this.gameState.unequipSlot((byte)this.role.partyIndex, (byte)0);
                     this.firstEquip = null;
                     this.infoLines[10] = "无";
                  } else {
                     this.gameState.unequipSlot((byte)this.role.partyIndex, (byte)1);
                     this.secondEquip = null;
                     this.infoLines[11] = "无";
                  }

                  // Recomputes all lines, including the attribute totals, from the game state
                  // after unequipSlot.
                  this.update();
                  return;
               }
            } else {
               this.actionMenu.setOpen(false, this.canvas);
               this.messageBox.setText(gear.gearTitle + gear.getStatText(), 6, true);
               this.messageBox.setOpen(true, this.canvas);
               this.messageBox.expand();
               this.canvas.flushGraphics();
            }
         }
      }

   }

   /**
    * Closes the action menu first, else the message box, returning false when one was closed; true
    * means neither was open and the back press was not used here.
    */
   public final boolean onBack() {
      if(this.actionMenu.open) {
         this.actionMenu.setOpen(false, this.canvas);
         this.setOpen(true, this.canvas);
         this.canvas.flushGraphics();
         return false;
      } else if(this.messageBox.open) {
         this.messageBox.setOpen(false, this.canvas);
         this.setOpen(true, this.canvas);
         this.canvas.flushGraphics();
         return false;
      } else {
         return true;
      }
   }

   public final boolean updateSlide() {
      return true;
   }

   public final boolean isModal() {
      return true;
   }

   /**
    * The outline is drawn one pixel wider than barWidth and the fill starts one pixel in, so a
    * fillWidth of barWidth, e.g. 60 inside a 62-pixel frame, fills exactly to the inner edge;
    * fillWidth should stay between 0 and barWidth.
    */
   static final void drawBar(int x, int y, int barWidth, int barHeight, int fillWidth, int borderColor, int fillColor, Graphics graphics) {
      graphics.setColor(borderColor);
      graphics.drawRect(x, y, barWidth + 1, barHeight);
      graphics.setColor(fillColor);
      graphics.fillRect(x + 1, y + 1, fillWidth, barHeight - 1);
   }

   public final void draw(Graphics graphics) {
      Widget.drawFrame(this.posX, this.posY, this.width, this.height, graphics);
      graphics.setClip(this.posX, this.posY, GameScreen.screenWidth, GameScreen.screenHeight);
      graphics.setColor(0xffffff);
      int left = this.posX + Widget.borderWidth + 2;
      int top = this.posY + Widget.borderHeight;
      int iconHalfHeight = this.icons[0].getHeight() >> 1;
      int portraitWidth;
      int portraitHeight;
      // Without a portrait, 48 pixels of height are still reserved so the rows below keep their
      // places.
      if(this.portrait != null) {
         portraitWidth = this.portrait.getWidth();
         portraitHeight = this.portrait.getHeight();
         graphics.setClip(left, top, portraitWidth, portraitHeight);
         graphics.drawImage(this.portrait, left, top, Graphics.LEFT | Graphics.TOP);
      } else {
         portraitWidth = 0;
         portraitHeight = 48;
      }

      // name and level beside the portrait
      int nameX = left + portraitWidth;
      nameX += 2;
      graphics.setClip(0, 0, this.gameState.viewWidth, this.gameState.viewHeight);
      graphics.drawString(this.role.name, nameX, top, Graphics.LEFT | Graphics.TOP);
      int levelX = nameX + (GameScreen.smallFont.stringWidth(this.role.name) + 4);
      // drawNumber's return value is added to levelX, placing the level label image right after
      // the drawn number.
      int levelIconX = levelX + this.gameState.drawNumber(this.infoLines[0], levelX, top + iconHalfHeight, 1);
      graphics.drawImage(this.icons[0], levelIconX, top + GameScreen.halfFontHeight, Graphics.LEFT | Graphics.VCENTER);

      // profession and money
      int infoX = left + portraitWidth;
      infoX += 2;
      int lineY = top + (GameScreen.fontHeight + 1);
      graphics.setColor(0xffffff);
      graphics.drawString(this.infoLines[1], infoX, lineY, Graphics.LEFT | Graphics.TOP);
      lineY += GameScreen.fontHeight + 1;
      graphics.drawImage(this.icons[2], infoX, lineY, Graphics.LEFT | Graphics.TOP);
      int moneyX = infoX + (this.icons[2].getWidth() + 2);
      this.gameState.drawNumber(this.infoLines[2], moneyX, lineY, 1);
      graphics.setColor(0x0033ff);

      int rowY = this.posY + Widget.borderHeight + (portraitHeight + 2);
      rowY += 4;
      graphics.setColor(0x383028);
      // A dark line with a light one under it forms a separator spanning the frame's inner width.
      graphics.drawLine(left, rowY, left + this.width - (Widget.borderWidth << 1) - 4, rowY);
      graphics.setColor(0xcccccc);
      graphics.drawLine(left, rowY + 1, left + this.width - (Widget.borderWidth << 1) - 4, rowY + 1);
      rowY += 2;
      // Bars grow with the widget: 60 pixels below width 208, 80 from 208, 100 from 240; a
      // 220-wide widget gets 80.
      int barWidth = 60;
      if(this.width >= 208) {
         barWidth = 80;
      }

      if(this.width >= 240) {
         barWidth = 100;
      }

      // hp bar
      graphics.drawImage(this.icons[3], left, rowY + GameScreen.halfFontHeight, Graphics.LEFT | Graphics.VCENTER);
      int hpBarX = left + (this.icons[3].getWidth() + 2);
      // Fill width is barWidth times hp over maxHp in integer math, the 10000 factors cancelling;
      // with barWidth 80, hp 45 and maxHp 120 it is 36000000 / 120 / 10000 = 30. maxHp must not be
      // 0.
      Role.drawBar(hpBarX, rowY + 4, barWidth, 8, barWidth * this.role.hp * 10000 / this.role.maxHp / 10000, 0xffffff, 0xff0000, graphics);
      this.gameState.drawNumber(this.infoLines[3], hpBarX + (barWidth + 4), rowY + iconHalfHeight, 1);
      rowY += 13;
      rowY++;

      // mp bar
      graphics.drawImage(this.icons[4], left, rowY + GameScreen.halfFontHeight, Graphics.LEFT | Graphics.VCENTER);
      int mpBarX = left + (this.icons[4].getWidth() + 2);
      drawBar(mpBarX, rowY + 4, barWidth, 8, barWidth * this.role.mp * 10000 / this.role.maxMp / 10000, 0xffffff, 0x0033ff, graphics);
      this.gameState.drawNumber(this.infoLines[4], mpBarX + (barWidth + 4), rowY + iconHalfHeight, 1);
      rowY += 13;
      rowY++;

      rowY += 4;
      graphics.setColor(0x383028);
      graphics.drawLine(left, rowY, left + this.width - (Widget.borderWidth << 1) - 4, rowY);
      graphics.setColor(0xcccccc);
      graphics.drawLine(left, rowY + 1, left + this.width - (Widget.borderWidth << 1) - 4, rowY + 1);
      rowY += 2;

      // experience
      graphics.drawImage(this.icons[5], left, rowY + GameScreen.halfFontHeight, Graphics.LEFT | Graphics.VCENTER);
      int expX = left + (this.icons[5].getWidth() + 2);
      this.gameState.drawNumber(this.infoLines[5], expX, rowY + iconHalfHeight, 1);
      rowY += 13;
      rowY++;

      // attributes in two columns
      graphics.drawImage(this.icons[6], left, rowY + GameScreen.halfFontHeight, Graphics.LEFT | Graphics.VCENTER);
      int valueX = left + (this.icons[6].getWidth() + 2);
      this.gameState.drawNumber(this.infoLines[6], valueX, rowY + iconHalfHeight, 1);
      // The second column sits at left plus half the screen width minus 8, e.g. 10 + 120 - 8 = 122
      // on a 240-wide screen.
      int columnX = left + (GameScreen.screenWidth >> 1) - 8;
      graphics.drawImage(this.icons[7], columnX, rowY + GameScreen.halfFontHeight, Graphics.LEFT | Graphics.VCENTER);
      valueX = columnX + (this.icons[7].getWidth() + 2);
      this.gameState.drawNumber(this.infoLines[7], valueX, rowY + iconHalfHeight, 1);
      rowY += 13;
      rowY++;
      graphics.drawImage(this.icons[8], left, rowY + GameScreen.halfFontHeight, Graphics.LEFT | Graphics.VCENTER);
      valueX = left + (this.icons[8].getWidth() + 2);
      this.gameState.drawNumber(this.infoLines[8], valueX, rowY + iconHalfHeight, 1);
      columnX = left + (GameScreen.screenWidth >> 1) - 8;
      graphics.drawImage(this.icons[9], columnX, rowY + GameScreen.halfFontHeight, Graphics.LEFT | Graphics.VCENTER);
      valueX = columnX + (this.icons[9].getWidth() + 2);
      this.gameState.drawNumber(this.infoLines[9], valueX, rowY + iconHalfHeight, 1);
      rowY += 13;
      rowY++;

      // gear slots
      graphics.setColor(0xffffff);
      graphics.drawImage(this.icons[10], left, rowY + GameScreen.halfFontHeight, Graphics.LEFT | Graphics.VCENTER);
      int gearX = left + (this.icons[10].getWidth() + 2);
      graphics.drawString(this.infoLines[10], gearX, rowY, Graphics.LEFT | Graphics.TOP);
      if(this.tab == 0) {
         // The cursor marks the selected slot's row at x 0, and the clip is reset to the widget
         // size after it.
         cursorSheet.draw(0, rowY, graphics);
         graphics.setClip(0, 0, this.width, this.height);
      }

      rowY += GameScreen.fontHeight + 1;
      rowY++;
      graphics.drawImage(this.icons[11], left, rowY + GameScreen.halfFontHeight, Graphics.LEFT | Graphics.VCENTER);
      gearX = left + (this.icons[11].getWidth() + 2);
      graphics.drawString(this.infoLines[11], gearX, rowY, Graphics.LEFT | Graphics.TOP);
      if(this.tab == 1) {
         cursorSheet.draw(0, rowY, graphics);
         graphics.setClip(0, 0, this.width, this.height);
      }

      // The cursor animation advances only while the menu is closed, so it holds still under the
      // menu.
      if(this.actionMenu.open) {
         this.actionMenu.draw(graphics);
      } else {
         cursorSheet.nextFrame();
      }

      // The message box is drawn last so it lies over everything else.
      if(this.messageBox.open) {
         this.messageBox.draw(graphics);
      }

      if(this.gameState.panelState != 1) {
         this.gameState.panelState = 1;
      }

   }
}
