/*
 * Runs a full-screen game loop on its own thread and routes input, drawing and scene changes. run
 * paces frames at about 16 ms through the phase field. requestScene sets phase 0, or phase 2 while
 * a scene runs. At phase 0 the loop asks gameMidlet for a GameState and attaches it; at phase 1 it
 * calls update with the mask from pollKeys each frame; at phase 2 it closes panels and detaches
 * the old state before loading the next. Panels slide through showPanel, popPanel and pollKeys,
 * and flushGraphics layers them and the corner buttons over the scene.
 */
package quickgame.client;

import telredor.GameMIDlet;
import quickgame.client.gui.Widget;
import quickgame.client.util.RecordStoreUtil;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Shared by all text code here: cacheScreenSize sets it on the buffer graphics, and
	 * showTextPages, findBreakIndex and textWidth measure with it, so wrapped lines match what is
	 * drawn.
	 */
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static final int fontHeight = smallFont.getHeight();
   public static final int halfFontHeight = fontHeight >> 1;
   
   /**
    * Index into buttonImages drawn at the bottom-left by flushGraphics; -1 means no button, and
    * clearButtons resets both sides together.
    */
   private byte leftButton = -1;
   private byte rightButton = -1;
   
   /**
    * Cells of 14x12 pixels cut row by row from one sheet when the class loads; leftButton and
    * rightButton index this array.
    */
   private static Image[] buttonImages = splitImages( loadImage("/dh_res/button.png") ,14,12 );
   
   /**
    * Loop state read by run: -1 idles, 0 loads requestedScene, 1 updates the current scene, 2
    * tears it down before switching to nextScene; showNotify and hideNotify set 1 and -1.
    */
   byte phase = -1;
   byte requestedScene;
   byte nextScene;
   /**
    * Holds one value, not a combined mask: each press overwrites it with 1, 2, 4, 8, 16, 32, 64 or
    * an unmapped raw key code, and a release or panel change resets it to 0.
    */
   int keyState;
   MIDlet midlet;
   GameState currentState;
   Widget stackedPanel;
   Widget currentPanel;
   Widget queuedPanel;
   Graphics graphics;
   GameMIDlet gameMidlet;
   public static int screenWidth;
   public static int screenHeight;
   long frameStart;
   long frameTime;
   
   public GameScreen(Display display, MIDlet midlet) {
		// false keeps key events flowing to keyPressed and keyReleased instead of suppressing
		// them.
		super(false);

		this.midlet = midlet;
      // 程序启动需要全屏
      this.setFullScreenMode( true );
		// Runs after full-screen mode is set so the cached size covers the whole display, and
		// before the thread starts so run sees it.
		cacheScreenSize();
		new Thread(this).start();
	}

	final void cacheScreenSize() {
		screenWidth = super.getWidth();
		screenHeight = super.getHeight();
		// GameCanvas hands out graphics for its off-screen buffer; keeping one instance lets every
		// drawing method share the font and clip set on it.
		this.graphics = super.getGraphics();
      if(this.graphics != null) {
         this.graphics.setFont(smallFont);
      }
	}

	public final Graphics getScreenGraphics() {
		return graphics;
	}

	public final MIDlet getMIDlet() {
		return midlet;
	}

	public final void showPanel(Widget widget) {
      // A fully open panel is closed first and the new one queued; pollKeys opens the queued panel
      // once that close slide finishes.
      if(this.stackedPanel != null) {
         this.currentPanel = this.stackedPanel;
         this.currentPanel.setOpen(false,this);
         this.stackedPanel = null;
         this.queuedPanel = widget;
      }
      else {
         this.currentPanel = widget;
         this.currentPanel.setOpen(true,this);
      }
      // Clears the key that caused the switch so the new panel does not react to it.
      keyState = 0;
	}

	public final Widget getStackedPanel() {
		return stackedPanel;
	}

	public final Widget getCurrentPanel() {
		return currentPanel;
	}

	public final void popPanel() {
		// Starts the close slide of the open panel; once it finishes, pollKeys moves queuedPanel
		// into currentPanel.
		currentPanel = stackedPanel;
		if (currentPanel != null)
			currentPanel.setOpen(false, this);
		stackedPanel = null;
		keyState = 0;
	}

	/**
	 * Returns the key mask for the scene. It is 0 while a panel is animating, or when the stacked
	 * panel consumes the key. Once updateSlide returns true, an opening panel becomes stacked and a
	 * closing one is replaced by the queued panel.
	 */
	final int pollKeys() {
		int mask = 0;
		if (currentPanel != null) {
			if (currentPanel.updateSlide()) {
				if (currentPanel.open) {
					// Open slide done: the panel stays drawn and now receives keys as the stacked
					// panel.
					stackedPanel = currentPanel;
					currentPanel = null;
				} 
            else {
					// Close slide done: the panel is dropped and any panel queued by showPanel
					// starts opening.
					currentPanel = queuedPanel;
					queuedPanel = null;
					if (currentPanel != null)
						currentPanel.setOpen(true, this);
				}
			}
		} 
      else if (stackedPanel != null) {
			if (stackedPanel.onKeyPressed(keyState))
				mask = 0;
			else
				mask = keyState;
		} 
      else {
			mask = keyState;
		}
		return mask;
	}

	public final void requestScene(byte sceneIndex){
		
		System.out.println(2);
      System.out.println(sceneIndex);
      System.out.println(requestedScene);
      
      try {
  			// A running scene is not replaced mid-frame; the target is saved and phase 2 lets run
  			// close panels and detach the scene first.
  			if (this.phase == 1) {
  				this.phase = 2;
  				nextScene = sceneIndex;
  			} else {
  				// No scene is running, or phase 2 is re-requesting, so run loads this scene on its
  				// next pass.
  				this.requestedScene = sceneIndex;
  				phase = 0;
  			}
  	} 
      catch(Exception e){
          e.printStackTrace();
      }
  }
   
	public final void run() {
		// The outer loop re-enters the frame loop after any exception, so a failing frame is
		// printed and skipped rather than ending the thread.
		while (true) {
			try {
					while (true) {
						frameStart = System.currentTimeMillis();
						if (phase == 1) {
							currentState.update(pollKeys());
							flushGraphics();
						} 
                  else if (phase == 0) {
							loadScene(requestedScene);
							phase = 1;
						} 
                  else if (phase == 2) {
							// Teardown takes several passes: pop the open panel, let its close
							// slide run out over a black screen, then detach the scene.
							if (stackedPanel != null) {
								popPanel();
							} 
                     else if (currentPanel != null) {
								pollKeys();
								clearScreen();
								flushGraphics();
							} 
                     else {
								clearButtons();
								currentState.detach();
								currentState = null;
								System.gc();
								// phase is still 2 here, so requestScene takes its else branch,
								// storing nextScene as requestedScene and setting phase 0 for the
								// next pass.
								requestScene(nextScene);
								this.keyState = 0;
							}
						} 
                  else {
							Thread.sleep(16L);
						}
                        
						frameTime = System.currentTimeMillis() - frameStart;
						// Sleeps the rest of a 16 ms frame: a pass that took 10 ms sleeps 6 ms,
						// and one that took 16 ms or more still yields 2 ms.
						if (frameTime < 16L) {
							Thread.sleep(16L - frameTime);
						}
                  else {
                     Thread.sleep( 2 );
                  }
					} 
			} catch (Exception e) {
   			e.printStackTrace();
            }
		} 
	}

	public final void refreshScreen() {
		pollKeys();
		flushGraphics();
	}

	public final void setGameMidlet(GameMIDlet midlet) {
		gameMidlet = midlet;
	}

	/**
	 * setGameMidlet must have supplied the factory before a scene can be created; the new state is
	 * attached before run sets phase 1.
	 */
	public final void loadScene(byte sceneId) {
		if (gameMidlet != null) {
			currentState = gameMidlet.createScene(sceneId);
			currentState.attach(this);
		}
	}

	public final int getKeyState() {
		return keyState;
	}

	public final void clearKeys() {
		keyState = 0;
	}

	public final void keyPressed(int keyCode) {
      // Keys 2, 8, 4, 6 and 5 map to 1, 2, 4, 8 and 16; codes -6 and -7 map to 32 and 64, the same
      // values the bottom corner taps give.
      if(keyCode == 0 ) {
         this.keyState = 0;
      }
      else if(keyCode == Canvas.KEY_NUM2 ) {
         this.keyState = 1;
      }
      else if(keyCode == Canvas.KEY_NUM8 ) {
         this.keyState = 2;
      }
      else if(keyCode == Canvas.KEY_NUM4 ) {
         this.keyState = 4;
      }
      else if(keyCode == Canvas.KEY_NUM6 ) {
         this.keyState = 8;
      }
      else if(keyCode == Canvas.KEY_NUM5 ) {
         this.keyState = 16;
      }
      else if(keyCode == -6 ) {
         this.keyState = 32;
      }
      else if(keyCode == -7 ) {
         this.keyState = 64;
      }
      else {
         try {
            // Other keys fall back to their game action, so direction keys give the same values as
            // the number pad.
            int gameAction = this.getGameAction(keyCode);
            if(gameAction == Canvas.UP) {
               this.keyState = 1;
               return;
            }
            else if(gameAction == Canvas.DOWN) {
               this.keyState = 2;
               return;
            }
            else if(gameAction == Canvas.LEFT) {
               this.keyState = 4;
               return;
            }
            else if(gameAction == Canvas.RIGHT) {
               this.keyState = 8;
               return;
            }
            else if(gameAction == Canvas.FIRE) {
               this.keyState = 16;
               return;
            }
         }
         catch( Exception e){
            e.printStackTrace();
         }
         // Unmapped keys, or a failed getGameAction, store the raw key code, which scenes then see
         // unchanged.
         this.keyState = keyCode;
      }
 	}
   
   public final void pointerPressed(int x,int y ) {
      // A tap in the 60-pixel corner at the bottom-left gives 32, like key code -6; the
      // bottom-right gives 64, like -7; other taps are ignored.
      if(x > 0 && x < 60 && y > screenHeight - 60 ) {
         keyState = 32;
         return;
      }
      if(x > screenWidth - 60 && x < screenWidth && y > screenHeight - 60 ) {
         keyState = 64;
         return;
      }
   }

	public final void keyReleased(int keyCode) {
      // Any release clears the state, even when it is not the key last pressed.
      this.keyState = 0;
	}

   public final void setButtons(byte left,byte right ) {
      this.leftButton = left;
      this.rightButton = right;
   }
   
   public final void clearButtons() {
      this.leftButton = this.rightButton = -1;
   }
   
   public static final Image[] splitImages(Image sourceImage, int width,
			int height) {
		// Cuts left to right, row by row: a 42x24 sheet with 14x12 cells gives 3 columns by 2
		// rows, so row 1, column 2 lands at index 5; pixels past the last whole cell are dropped.
		int widthCount = sourceImage.getWidth() / width;
		int heightCount = sourceImage.getHeight() / height;
		Image[] images = new Image[widthCount*heightCount];
		int imageXY;
		int imageY;
		int iy=0;

		for (imageY = 0,imageXY=0; imageY < heightCount; ++imageY,iy+=height) {
			int ix=0;
			for (int imageX = 0; imageX < widthCount; imageX++,ix+=width) {
				images[imageXY++] = Image.createImage(sourceImage, ix, iy, width, height, javax.microedition.lcdui.game.Sprite.TRANS_NONE);
			}
		}

		return images;
	}
	
	public static final void drawOutlinedString(String text, int x, int y,
			int color, int outlineColor, int anchor, Graphics g) {
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public static final void drawShadowedString(String text, int x, int y,
			int color, int shadowColor, int anchor, Graphics g) {
		// The six shadow copies fill a 2-pixel band to the lower right before the main text is
		// drawn over them.
		g.setColor(shadowColor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x + 2, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x, y + 2, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.drawString(text, x + 2, y + 2, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public final void showNotify() {
		if (currentState != null) {
			this.phase = 1;
			currentState.onShow();
		}
	}

	public final void hideNotify() {
		if (currentState != null) {
			this.phase = -1;
			currentState.onHide();
		}
	}

	/**
	 * Prints the file name and returns null instead of throwing when the image cannot be read.
	 */
	public static final Image loadImage(String fileName) {
      try {
         return Image.createImage(fileName);
      } 
      catch(Exception e){
         System.out.println("=====Error on loadImage======");
         System.out.println( "image file is: " + fileName );
         e.printStackTrace();
         return null;
      }	
   }

	/**
	 * Blocks the calling thread and reads keyState directly: each page is revealed one character
	 * per delay ms, a 16 or 32 press completes the page, and a press on a complete page moves to
	 * the next.
	 */
	public final void showTextPages(String text, long delay) {
		Vector outLines = new Vector();
		wrapText(outLines, text, screenWidth - 10);
		String[] lines = new String[outLines.size()];
		outLines.copyInto(lines);
		int lineHeight = fontHeight + 1;
		int curpage = 0;
		// Each line gets one extra spacing pixel; with fontHeight 12 and a 320-pixel screen, limit
		// is 320 / 14 = 22 lines.
		int limit = screenHeight / (lineHeight + 1);
		// Rounds up: 50 lines at 22 per page give 2 full pages plus 1, and the last page then
		// takes 50 - 44 = 6 lines.
		int maxPages = lines.length / limit
				+ (lines.length % limit != 0 ? 1 : 0);

		for (; curpage < maxPages; ++curpage) {
			int stopPos = curpage * limit;
			int out = stopPos + limit < lines.length ? limit
					: lines.length - stopPos;
			String[] pageLines = new String[out];
			System.arraycopy(lines, stopPos, pageLines, 0, out);

			// the page is revealed one character at a time
			int curLine = 0;
			int charCount = 0;
			// Subtraction binds before the shift, so this is (screenHeight - block height) / 2,
			// centring the page vertically.
			int y = screenHeight - lineHeight * pageLines.length >> 1;
			int lastLine = pageLines.length - 1;

			while (true) {
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, screenWidth, screenHeight);
				int lineY = y;
				this.graphics.setColor(0xffffff);

				for (int k = 0; k <= curLine; ++k) {
					if (k == curLine) {
						// x is centred on the full line width, so a partly revealed line grows
						// from a fixed left edge instead of shifting each frame.
						this.graphics.drawString(
								pageLines[k].substring(0, charCount), screenWidth
										- smallFont.stringWidth(pageLines[k]) >> 1,
								lineY, Graphics.LEFT | Graphics.TOP);

					} else {
						this.graphics
								.drawString(
										pageLines[k],
										screenWidth
												- smallFont.stringWidth(pageLines[k]) >> 1,
										lineY, Graphics.LEFT | Graphics.TOP);
					}

					lineY += lineHeight;
				}
				
				int key = this.getKeyState();
				// Without a 16 or 32 press the reveal advances one character per frame; a finished
				// non-last line moves on, and a full last line leaves the page waiting while it
				// keeps redrawing.
				if (key != 32 && key != 16) {
					if (curLine < lastLine) {
						++charCount;
						if (charCount >= pageLines[curLine].length()) {
							++curLine;
							charCount = 0;
						}
					} else if (charCount < pageLines[curLine].length()) {
						++charCount;
					}

					this.flushGraphics();

					try {
						Thread.sleep(delay);
					} catch (Exception e) {
					}
					continue;
				}

				// A press on a complete page ends it; clearKeys keeps that same press from also
				// skipping the next page.
				if (curLine >= lastLine && charCount >= pageLines[lastLine].length()) {
					clearKeys();
					break;
				}

				// skip to the fully shown page
				curLine = lastLine;
				charCount = pageLines[lastLine].length();
				clearKeys();
			}
		}
	}
   
   /**
    * Returns how many leading chars form the first line, or 0 when the whole string fits with no
    * newline. pos trails index by one, so if char k overflows the result is k: with 6-pixel chars
    * and maxWidth 30, the sixth char overflows and 5 is returned.
    */
   static final int findBreakIndex( String str, int maxWidth,boolean smart ){
		int pos = 0;
		int width = 0;
		int index = 0;

		char c;
		while (index < str.length()) {
			c = str.charAt(index);
			// The result includes the newline: at index k it returns k + 1, and at index 0 it
			// returns 1, so wrapText can strip it.
			if (c == '\n') {
				if (index == 0) {
					return pos + 1;
				}
				return pos + 2;
			}

			width += smallFont.charWidth(c);
			if (width > maxWidth) {
				// Smart mode moves the break to just after the nearest earlier char below '0' or
				// at 128 and above, such as a space; if none is found pos stays.
				if (smart) {
					for (int i = pos; i >= 0; --i) {
						c = str.charAt(i);
						if (c < '0' || c >= 128) {
							pos = i;
							break;
						}
					}
				}
				// At least 1 is returned even when the first char alone is too wide, so callers
				// always make progress.
				return pos + 1;
			}

			pos = index++;
		}

		return 0;
	}

   public static final void wrapText(Vector linesVector, String text,int maxWidth) {
		try {
			String remaining = text;

			int x;
			// Each pass cuts one line off remaining and drops the newline counted in it; a 0
			// result leaves the rest for the last line.
			while ((x = findBreakIndex(remaining, maxWidth,false)) != 0) {
				String longestStr;
				if (remaining.charAt(x - 1) == '\n') {
					longestStr = remaining.substring(0, x - 1);
				} else {
					longestStr = remaining.substring(0, x);
				}

				linesVector.addElement(longestStr);
				remaining = remaining.substring(x, remaining.length());
			}

			// The remainder is always added, so text ending in a newline yields a final empty
			// line.
			linesVector.addElement(remaining);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static final int textWidth(String text) {
		return smallFont.stringWidth(text);
	}

	public final void clearScreen() {
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	public final void flushGraphics() {
     // Draw order is the scene already in the buffer, the open panel, the sliding panel, then the
     // buttons, so the buttons stay on top.
     if(stackedPanel != null) {
			this.stackedPanel.draw(graphics);
		}

		if (currentPanel != null) {
			currentPanel.draw(graphics);
		}
      // Panels and Sprite.draw can leave a narrowed clip; resetting it keeps the corner buttons
      // from being cut off.
      this.graphics.setClip(0,0,screenWidth,screenHeight );
      if(this.leftButton != -1 ) {
         this.graphics.drawImage(buttonImages[leftButton],1,screenHeight-1,Graphics.BOTTOM|Graphics.LEFT);
      }
      if(this.rightButton != -1 ) {
         this.graphics.drawImage(buttonImages[rightButton],screenWidth-1,screenHeight-1,Graphics.BOTTOM|Graphics.RIGHT);
      }
      super.flushGraphics();
	}

	public static final void initSaveData() {
		// Six default records go to RecordStoreUtil.openWithRecords; the count check then adds a
		// one-byte record holding -1 whenever the store does not hold seven.
		int SAVE_RECORD = 7;
		String[] defData = new String[] { "gameislive", "game", "v1.0", "null", "null", "null" };
		byte[][] ret = new byte[defData.length][];

		for (int i = 0; i < defData.length; ++i) {
			ret[i] = defData[i].getBytes();
		}
      // Open the record store with the default records
      RecordStoreUtil.openWithRecords("telredor", defData.length, ret);

      try {       
			//保存游戏系统设定数据        
			if (RecordStoreUtil.store.getNumRecords() != SAVE_RECORD) {      
				RecordStoreUtil.store.addRecord(new byte[] { -1 }, 0, 1);      
			}        
		} catch (Exception e) {    
			e.printStackTrace();   
		}        
	}

	public static final void closeSaveData() {
		RecordStoreUtil.close();
	}

   public final void showAd() {
      lakoo.AdScreen.show( midlet, this , "0A08"  , "\u9f99\u5fc3\uff0d\u6597\u58eb\u4e4b\u8def" , "10" ,  screenWidth , screenHeight ,  -6 ,  -7 );
   }
}
