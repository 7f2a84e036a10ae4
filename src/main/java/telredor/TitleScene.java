/*
 * Runs the title screen: a blinking prompt that waits for any key, then a scrolling menu of option
 * icons drawn over the title art on each update. handleOption either requests the game scene (4)
 * directly or opens a widget panel on the canvas: the save list, settings, help or exit prompt.
 * This object listens to each panel, and onSelect and onCancel act on the chosen panel and pop it.
 * state picks the logic and drawing in update: 1 is the prompt, 2 the menu, and 124 to 127 the
 * exit-prompt modes that onCancel tells apart.
 */
package telredor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import lakoo.Loader;
import quickgame.client.GameScreen;
import quickgame.client.GameState;
import quickgame.client.Sprite;
import quickgame.client.gui.PagedDialog;
import quickgame.client.gui.ScrollingTextBox;
import quickgame.client.gui.SelectList;
import quickgame.client.gui.Widget;
import quickgame.client.gui.WidgetListener;

public final class TitleScene implements GameState, WidgetListener {
    GameScreen canvas;
    GameController gameData;
    GameMIDlet midlet;

    /**
     * Maps menu position to option code. Element 0 is -1 and names the row background image;
     * element i+1 is the code handleOption receives for menu entry i.
     */
    byte[] optionOrder;

    int screenWidth, screenHeight;

    SelectList saveMenu, settingsMenu;
    PagedDialog helpBox;
    ScrollingTextBox exitDialog;
    /**
     * Static, so the highlighted entry is shared by every TitleScene instance.
     */
    static int selectedIndex;

    Graphics graphics;
    Image titleImage;
    // background title & menu
    Image[] optionIcons;
    Image[] fireIcons;
    Sprite starCursor, upArrow, downArrow;
    /**
     * visibleCount is how many menu rows show at once; fireFrame cycles from 0 to 2; blinkTimer
     * drives the prompt's blink.
     */
    int fireFrame, optionCount, visibleCount = 3, blinkTimer;

    byte state;
    String version;
    long lastFrameTime;
    boolean paused;
    String copyright = "\u00a9 2008 示例游戏";

    //============================================================
    // static stuff
    //============================================================
    static { Loader.load(); }

    //============================================================
    // constructor
    //============================================================
    public TitleScene() {
        // Used here only to call openCommunity for option code 6.
        gameData = new GameController();
    }


    //============================================================
    // GameState implementation
    //============================================================
    public final void attach(GameScreen canvas) {
        this.canvas = canvas;
        graphics = canvas.getScreenGraphics();
        screenWidth = GameScreen.screenWidth;
        screenHeight = GameScreen.screenHeight;
        canvas.clearButtons();
        
        Widget.loadAllAnimations();

        try {
            // get version number
            midlet = (GameMIDlet) canvas.getMIDlet();
            version = midlet.getAppProperty("MIDlet-Version");
        } catch (Exception e) {}
        // A missing or empty MIDlet-Version property falls back to a fixed label so the corner
        // text is always drawn.
        if (version == null || version.equals("")) version = "v1.0.0";
         
          try {
            starCursor = Sprite.loadSprite("star", null, false);
            upArrow = Sprite.getSprite("r-2_3", false);
            downArrow = Sprite.getSprite("r-2_2", false);
            Sprite.resetLoader();
            
            // Icon file numbers are the code plus one, so code -1 loads option0.png and code 6
            // loads option7.png; optionCount counts the 7 selectable entries.
            optionOrder = new byte[] { -1, 0, 1, 2, 3, 6, 5, 4 };
            optionCount = optionOrder.length - 1;
            optionIcons = new Image[optionCount + 1];
            for (int i = 0; i < optionCount + 1; i++)
                optionIcons[i] = GameScreen.loadImage("/dh_res/option" + (optionOrder[i] + 1) + ".png");
            
            fireIcons = new Image[3];
            for (int i = 0; i < 3; i++)
                fireIcons[i] = GameScreen.loadImage("/dh_res/fire" + (i + 1) + ".png");
            
            titleImage = GameScreen.loadImage("/dh_res/title.png");
        } catch (Exception e) {e.printStackTrace();}
        
        state = 1;  //="press any key"
        GameController.setBgm((byte) 0, (byte) 1);
    }

    public final void detach() {
        GameController.playMusic((byte) 100);

        System.gc();
        try {
            Thread.sleep(20);
        } catch (Exception e) {e.printStackTrace();}
    }

    public final void update(int keyPressed) {
        //========================================================
        // logic update
        //========================================================
        if(state == 1) {
            // Any non-zero key opens the menu; returning skips this frame's drawing, so the menu
            // first appears on the next update.
            if(keyPressed != 0) {
                state = 2;
                canvas.clearKeys();
                canvas.setButtons((byte) 0, (byte) -1);
                return;
            }
        } else if(state == 2) {
            // Keys 1 and 2 move the highlight and wrap: moving up from 0 gives optionCount-1 (6),
            // and moving down from 6 gives 0. Keys 16 and 32 run the entry, with the +1 skipping
            // the background element of optionOrder.
            if (keyPressed == 1) {
                selectedIndex--;
                if (selectedIndex < 0) selectedIndex = optionCount -1;
            } else if (keyPressed == 2) {
                selectedIndex++;
                if (selectedIndex >= optionCount) selectedIndex = 0;
            } else if (keyPressed == 16 || keyPressed == 32) {
                handleOption(optionOrder[selectedIndex + 1]);
            }
       
            // Keys are cleared after every menu frame, handled or not.
            canvas.clearKeys();
        } else if(state == 126) {
            // In modes 126 and 127, key 32 reopens the exit prompt; key 64 returns to the menu
            // from 126 but exits the game from 127.
            if (keyPressed == 32) {
                showExitDialog();
            } else if (keyPressed == 64) {
                canvas.clearButtons();
                canvas.setButtons((byte) 0, (byte) -1);
                state = 2;
                return;
            }
        } else if(state == 127) {
            if (keyPressed == 32) {
                showExitDialog();
            } else if (keyPressed == 64) {
            	((GameMIDlet) canvas.getMIDlet()).exitGame();
            }
        }
        
        graphics = canvas.getScreenGraphics();
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        //========================================================
        // wallpaper
        //========================================================
        // Title image is centred vertically; the fire animation sits 36 px below its top.
        int logoY = (screenHeight - titleImage.getHeight()) >> 1;

        graphics.drawImage(titleImage, screenWidth >> 1, logoY, Graphics.HCENTER | Graphics.TOP);
        // For a 320-pixel screen and a 200-pixel title image, logoY is 60 and the fire is drawn at
        // 96.
        graphics.drawImage(fireIcons[fireFrame], screenWidth >> 1, logoY + 36, Graphics.HCENTER | Graphics.TOP);

        if (version != null) {
            GameScreen.drawOutlinedString(version, 1, 1, 0xffffff, 0x0, Graphics.TOP | Graphics.LEFT, graphics);
        }

        // The fire advances by wall-clock time, one frame per 180 ms, whatever the update rate.
        if (System.currentTimeMillis() - lastFrameTime > 180) {
            lastFrameTime = System.currentTimeMillis();
            fireFrame++;

            if (fireFrame > 2) fireFrame = 0;
        }

        // draw copyright string
        GameScreen.drawOutlinedString(copyright, screenWidth >> 1,
                screenHeight - GameScreen.fontHeight - 2, 0xffffff, 0x0,
                Graphics.HCENTER | Graphics.TOP, graphics);

        //========================================================
        // drawing update
        //========================================================
        if(state == 1) {
            // The prompt mode stops after the title art and prompt, so no menu is drawn.
            drawPressAnyKey();
            return;
        }
        
        if (state > 1 && state < 100) {
            // Each row is the background icon's height plus 2 px; the box adds 2 px and one text
            // line. y starts at the box top and is the centre of the first row because icons are
            // drawn VCENTER.
            int rowHeight = optionIcons[0].getHeight() + 2;
            int boxHeight = visibleCount * rowHeight + 2 + GameScreen.fontHeight;
            // The window scrolls only once the highlight passes the bottom row. For example,
            // selectedIndex 5 gives startSelect 3, rows 3 to 5, with the highlight last. The
            // largest startSelect is 4, which reaches optionIcons[7], the last icon.
            int y = screenHeight - boxHeight;

            // select scroll start
            int startSelect = (selectedIndex >= visibleCount) ? selectedIndex - visibleCount + 1 : 0;

            // draw option items
            for (int i = 0; i < visibleCount; i++) {
                graphics.drawImage(optionIcons[0], screenWidth >> 1, y,
                        Graphics.HCENTER | Graphics.VCENTER);
                graphics.drawImage(optionIcons[1 + i + startSelect],
                        screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);

                if (selectedIndex == i + startSelect) {
                    // Stars mark both ends of the highlighted row, 16 px inside the left edge and
                    // 12 px inside the right edge of the background icon.
                    starCursor.draw((screenWidth - optionIcons[0].getWidth() >> 1) + 16, y, graphics);
                    starCursor.draw((screenWidth >> 1) + (optionIcons[0].getWidth() >> 1) - 12, y, graphics);

                    // The clip is reset to the full screen after sprite drawing so that later
                    // drawing is not cut off.
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    starCursor.nextFrame();
                }

                y += rowHeight;
            }

            // Arrows appear only when the menu is longer than the window: up when rows are hidden
            // above, and down while startSelect + 3 is under 7.
            if (visibleCount != optionCount) {
                if (startSelect > 0) {
                    upArrow.draw((screenWidth >> 1) - 6, screenHeight - boxHeight - 12, graphics);
                    upArrow.nextFrame();
                }

                if (startSelect + visibleCount < optionCount) {
                    downArrow.draw((screenWidth >> 1) - 6, y - 12, graphics);
                    downArrow.nextFrame();
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        } else if(state == 124 || state == 125){
            // In modes 124 and 125 the title art just drawn is blanked, leaving a black screen
            // behind the exit panel.
            graphics.setColor(0x0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
    }  //update
    
    final void drawPressAnyKey(){
        // blinkTimer counts 0 to 16 and then resets, so the prompt shows for 8 of every 17
        // updates.
        if (blinkTimer < 8)
            GameScreen.drawOutlinedString("按任意键继续", screenWidth >> 1,
                    (screenHeight >> 1) + (screenHeight >> 2), 0xffffff, 0x0,
                    Graphics.TOP | Graphics.HCENTER, graphics);
        blinkTimer++;
        if (blinkTimer > 16) blinkTimer = 0;
    }

    public final void onSelect(Widget comp) {
        // Confirming the exit prompt ends the game whichever mode opened it.
        if(comp == exitDialog) {          //select exit or not
            try {
                ((GameMIDlet) canvas.getMIDlet()).exitGame();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        
        if(comp == saveMenu) {            //select data slot
            byte slot = (byte) saveMenu.getSelected();
            
            // Slot 0 reads globalData[1]. The game loads only when that byte is exactly 1;
            // otherwise the list stays open and only the keys are cleared.
            if (GameController.globalData[1 + slot] == 1) {
                GameController.savedSlot = slot;
                canvas.requestScene((byte) 4);
            }
            canvas.clearKeys();
            return;
        }
        
        if(comp == settingsMenu) {        //setting options
            // The values 0 and 1 given in handleOption case 2 identify the sound row and the speed
            // row.
            if (settingsMenu.getSelectedValue() == 0) {
                if (GameController.isSoundOn()) {
                    GameController.setSound((byte) 0);
                    settingsMenu.setLabel("声音已关", settingsMenu.getSelected());
                } else {
                    GameController.setSound((byte) 1);
                    settingsMenu.setLabel("声音已开", settingsMenu.getSelected());
                }
            } else if(settingsMenu.getSelectedValue() == 1) {
                if (GameController.isFastMove()) {
                    GameController.setMoveSpeed((byte) 4);
                    settingsMenu.setLabel("移动速度-慢", settingsMenu.getSelected());
                } else {
                    GameController.setMoveSpeed((byte) 8);
                    settingsMenu.setLabel("移动速度-快", settingsMenu.getSelected());
                }
            }
            
            // After either toggle the list is closed and the menu buttons are restored;
            // handleOption builds a new list with current labels the next time.
            settingsMenu = null;
            canvas.popPanel();
            canvas.clearKeys();
            canvas.setButtons((byte) 0, (byte) -1);
            return;
        }
        
        if(comp == helpBox){
            // Selecting in help turns the page; only cancel closes it.
            helpBox.nextPage();
        }   
    }
    
    public final void onCancel(Widget comp) {
        // Cancelling the exit prompt depends on the mode: 126 and 127 keep their state with
        // buttons (0,1), 125 exits anyway, and 124 (set by option code 7) returns to the menu.
        if (comp == exitDialog) {
            exitDialog = null;
            canvas.popPanel();
            canvas.clearKeys();
            
            if (state == 126) {
                canvas.setButtons((byte) 0, (byte) 1);
                return;
            }
            
            if (state == 127) {
                canvas.setButtons((byte) 0, (byte) 1);
                return;
            }
            
            if (state == 125) {
                ((GameMIDlet) canvas.getMIDlet()).exitGame();
                return;
            }
            
            if (state == 124) {
                canvas.setButtons((byte) 0, (byte) -1);
                state = 2;
                return;
            }
        } else if (comp == saveMenu) {
            saveMenu = null;
            canvas.popPanel();
            canvas.clearKeys();
            canvas.setButtons((byte) 0, (byte) -1);
        } else if (comp == settingsMenu) {
            settingsMenu = null;
            canvas.popPanel();
            canvas.clearKeys();
            canvas.setButtons((byte) 0, (byte) -1);
        } else if (comp == helpBox) {
            helpBox = null;
            canvas.popPanel();
            canvas.clearKeys();
            canvas.setButtons((byte) 0, (byte) -1);
        }
    }

    public final void onMenu(Widget comp) {
        // The menu key acts exactly like select on every panel.
        onSelect(comp);
    }

    private void handleOption(int option) {
        switch (option) {
        case 0:
            // The load list opens if any of the three slot bytes globalData[1..3] is non-zero;
            // with all three zero a new game starts at once with savedSlot -1.
            byte[] saved = {
                    GameController.globalData[1],
                    GameController.globalData[2],
                    GameController.globalData[3] };

            for (int i = 0; i < saved.length; i++) {
                if (saved[i] != 0) {
                    String[] items = { GameController.slotNames[0],
                            GameController.slotNames[1],
                            GameController.slotNames[2] };

                    saveMenu = new SelectList(items, null, "载入存档", null, canvas);
                    saveMenu.setVisibleRows(4);
                    saveMenu.setWidth(screenWidth);
                    saveMenu.relocate(0, screenHeight - saveMenu.getHeight());
                    saveMenu.setListener(this);
                    saveMenu.setButtons((byte) 0, (byte) 1);
                    canvas.showPanel(saveMenu);

                    return;
                }
            }

            GameController.savedSlot = -1;
            canvas.requestScene((byte) 4);
            break;
        case 1:
            // Starts a new game without asking, even when saves exist.
            GameController.savedSlot = -1;
            canvas.requestScene((byte) 4);
            break;
        case 2:
            // Row values are read back in onSelect through getSelectedValue.
            byte[] values = {0, 1};
            String[] options = {
                    GameController.isSoundOn() ? "声音已开" : "声音已关",
                    GameController.isFastMove() ? "移动速度-快" : "移动速度-慢"};

            settingsMenu = new SelectList(options, null, "设置", values, canvas);
            settingsMenu.setListener(this);
            // One row more than the options, so both entries fit without scrolling.
            settingsMenu.setVisibleRows(options.length + 1);
            settingsMenu.setWidth(screenWidth);
            settingsMenu.relocate(0, screenHeight - settingsMenu.getHeight());
            settingsMenu.setButtons((byte) 0, (byte) 1);
            canvas.showPanel(settingsMenu);
            break;
        case 3:
            helpBox = new PagedDialog(canvas, true);
            String text = "故事简介：\n"
                    + "  龙心的主人—来自半树村的雷昂，和神秘来历的小魔女艾拉、"
                    + "性感而忠实的战斗女奴六号、善良而强大的医师莱曼，共同前往逆水城参加王国的斗士大赛。"
                    + "组队战斗和华丽的图像引擎是本作的最大特色。\n"
                    + "操作说明：\n"
                    + "- 左右软键：\n  弹出/关闭游戏菜单\n"
                    + "- 方向键和2,4,6,8数字键：\n  移动人物/光标\n"
                    + "- 确认键和数字5键\n  交互/选定\n"
                    + "- 数字键0：\n  进入示例商城\n"
                    + "制作：\n  示例游戏\n"
                    + "发行：\n  示例(http://games.example)\n"
                    + "客服电话：\n  000-00000000\n"
                    + "邮箱：\n  support@games.example";
            // The help text goes into a paged dialog whose buttons allow only cancel.
            helpBox.setText(text, 8, false);
            helpBox.setListener(this);
            helpBox.setButtons((byte) -1, (byte) 1);
            canvas.showPanel(helpBox);
            break;
        case 4:
            ((GameMIDlet) canvas.getMIDlet()).exitGame();
            break;
        case 5:
            canvas.clearKeys();
            canvas.clearButtons();
            String msg = "游戏策划:\n张三\n监制:\n李四\n程序设计:\n王五\n场景制作:\n"
                    + "赵六\n人物设定/动画制作:\n孙七，周八\n"
                    + "游戏封面/宣传画:\n孙七\n数字音乐:\n示例乐团\n质量监控:\n"
                    + "郑一、钱二、冯三、陈四\n线下运营:\n褚甲、卫乙、蒋丙"
                    + "、沈丁\n线上运营:\n韩戊、杨己\n鸣谢:\n所有对《龙心》"
                    + "开发提出宝贵意见的朋友和热心的《侠缘》玩家的大力支持与特别期待\n"
                    + "你们的支持和期待是我们最大的前进动力！\n示例制作组\n© 示例游戏 2008\n";
            // The credits are shown in the canvas's own text pager, and this scene's state stays
            // 2.
            canvas.showTextPages(msg, 60);
            canvas.setButtons((byte) 0, (byte) -1);
            return;
        case 6:
            // Shows the advert and then opens the community through the GameController held by
            // this scene.
            canvas.showAd();
            gameData.openCommunity();
            return;
        case 7:
            showExitDialog();
            // state 124 makes update blank the screen behind the prompt and makes cancel return to
            // the menu.
            state = 124;
            return;
        }
    }

    public final void onShow() {
        // The paused flag makes show and hide act once each, even if the canvas repeats a
        // notification.
        if (!paused) return;
        
        graphics = canvas.getScreenGraphics();

        // Sound resumes only when the low bit of globalData[0] is set.
        if ((GameController.globalData[0] & 1) != 0) SoundPlayer.resumeSound();
        
        paused = false;
    }

    public final void onHide() {
        if (paused) return;
        
        SoundPlayer.stopSound();

        paused = true;
    }
    
    final void showExitDialog() {
        // The prompt is built on first use and reused; onCancel drops it, so the next call builds
        // a new one.
        if (exitDialog == null) {
            exitDialog = new ScrollingTextBox("你要退出游戏并访问游戏社区吗？",
                    "温馨提示", 3, canvas);
            exitDialog.setListener(this);
            exitDialog.setButtons((byte) 0, (byte) 1);
        }

        canvas.showPanel(exitDialog);
    }
}
