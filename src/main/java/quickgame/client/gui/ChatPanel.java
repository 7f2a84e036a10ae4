/*
 * Keeps on-screen chat lines that disappear once they reach messageLifetime, 5 seconds. Both add
 * methods prefix the text, wrap it to the panel width minus 4, and append each wrapped line with
 * the current time to two parallel vectors. draw removes expired lines at the front and stacks the
 * rest upward from the bottom edge, with the newest lowest. The panel spans the whole screen and
 * ignores keys.
 */
package quickgame.client.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import quickgame.client.GameScreen;

public final class ChatPanel extends Widget {
   /**
    * Age in milliseconds at which a line at the front is removed by draw.
    */
   long messageLifetime = 5000L;
   /**
    * Parallel to timestamps: element i of each describes the same line, so every add and every
    * removal touches both.
    */
   Vector messages;
   Vector timestamps;
   int lineHeight;
   /**
    * Last channel passed to addMessage or forced by addNamedMessage; drawMessage uses it for the
    * prefix colour of every visible line, whatever channel that line came from.
    */
   int channel;
   String[] channelPrefixes;
   int[] channelColors;

   public ChatPanel(GameScreen game) {
      this.channelPrefixes = new String[]{"【系统】: ", "【私聊】: ", "【场景】: ", "【世界】: "};
      this.channelColors = new int[]{0xff0000, 0xffff00, 0x00ff00, 0x0000ff};
      this.messages = new Vector();
      this.timestamps = new Vector();
      this.lineHeight = GameScreen.fontHeight + 2;
      this.setSize(GameScreen.screenWidth, GameScreen.screenHeight);
      this.setPosition(0, 0);
   }

   public final void addMessage(String text, int channel) {
      this.channel = channel;
      text = new StringBuffer().append(this.channelPrefixes[this.channel]).append(text).toString();
      Vector wrapped = new Vector();
      GameScreen.wrapText(wrapped, text, this.width - 4);
      int size = wrapped.size();

      for(int i = 0; i < size; ++i) {
         this.messages.addElement(wrapped.elementAt(i));
         this.timestamps.addElement(new Long(System.currentTimeMillis()));
      }

   }

   public final void addNamedMessage(String text, String name) {
      // Drawn in channel 3's colour, with the name in its own prefix.
      channel = 3;

      text = new StringBuffer().append("【").append(name).append("】: ").append(text).toString();
      Vector wrapped = new Vector();
      GameScreen.wrapText(wrapped, text, this.width - 4);
      int size = wrapped.size();

      for(int i = 0; i < size; ++i) {
         this.messages.addElement(wrapped.elementAt(i));
         this.timestamps.addElement(new Long(System.currentTimeMillis()));
      }

   }

   public final void handleKey(int key) {
   }

   public final boolean updateSlide() {
      return true;
   }

   private void drawMessage(int index, int row, Graphics g) {
      String msg = (String)this.messages.elementAt(index);
      int x = this.posX + 1;
      // Lines stack upward from the bottom: with three lines, index 0 sits at height minus three
      // lineHeights and index 2 at height minus one lineHeight.
      int y = this.height - this.lineHeight * (row - index);
      // Lines starting with '【' have their prefix, up to "】: ", drawn coloured in outline.
      if(msg.charAt(0) == '【') {
         // Adding 3 keeps the closing "】: " inside the prefix, so the remaining text starts just
         // after it.
         String prefix = msg.substring(0, msg.indexOf("】: ") + 3);
         msg = msg.substring(prefix.length());
         GameScreen.drawOutlinedString(prefix, x, y, 0xffffff, this.channelColors[this.channel], Graphics.LEFT | Graphics.TOP, g);
         x += GameScreen.smallFont.stringWidth(prefix);
      }

      GameScreen.drawShadowedString(msg, x, y, 0xffffff, 0, Graphics.LEFT | Graphics.TOP, g);
   }

   public final boolean hasMessages() {
      return this.messages.size() > 0?true:false;
   }

   public final void draw(Graphics g) {
      int size = this.messages.size();
      int i = 0;
      int row = 0;
      boolean latest = true;

      // expired messages are dropped from the front only, before the first one still shown
      while(i < size) {
         if(latest) {
            if(System.currentTimeMillis() - ((Long)this.timestamps.elementAt(i)).longValue() >= this.messageLifetime) {
               this.messages.removeElementAt(i);
               this.timestamps.removeElementAt(i);
               --size;
               continue;
            }

            latest = false;
         }

         this.drawMessage(row++, size, g);
         ++i;
      }

   }
}
