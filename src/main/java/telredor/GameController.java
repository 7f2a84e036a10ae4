package telredor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import lakoo.Billing;
import quickgame.client.GameScreen;
import quickgame.client.GameState;
import quickgame.client.Sprite;
import quickgame.client.gui.PagedDialog;
import quickgame.client.gui.SelectList;
import quickgame.client.gui.Widget;
import quickgame.client.gui.WidgetListener;
import quickgame.client.util.RecordStoreUtil;
import quickgame.client.util.StringTable;

/**
 * Scene 4, the game itself: the map with the party and the NPCs, the game menu, items, stores,
 * equipment, saving and battles. The constructor does nothing; the scene starts in attach.
 */
public final class GameController implements GameState, WidgetListener {
	/**
	 * Settings and slots kept in record 1 of global000: [0] bit 0 sound on, [1..3] save slot used,
	 * [4] walk step in pixels, 8 fast or 4 slow.
	 */
	static byte[] globalData = { 1, 0, 0, 0, 8 };
	static String[] slotNames = { "空", "空", "空" };
	/** The slot to load when the scene starts, -1 for a new game. */
	static byte savedSlot = -1;
	static GameMIDlet midlet;
	static byte bgmId = -1;
	static byte bgmLoop;

	GameScreen gameClient;
	int screenWidth, screenHeight, viewWidth, viewHeight;
	int mapOffsetX, mapOffsetY;
	boolean heroStepDone;
	boolean altHeroSprites;
	/** Count per item id; [0] is the money, [40] the upgrade stones. */
	short[] itemCounts = new short[128];
	/** Gear id per party index * 2 + slot. */
	byte[] equippedGear = new byte[8];
	/** True while the item menu is the mall, whose prices are charged through Billing. */
	boolean isShop;
	boolean inBattle;
	/** Which answer of askYesNo counts as yes: true for the left soft key. */
	boolean defaultYes = true;
	ItemMenu itemMenu;
	/** 1 while a full-screen panel covers the scene, so the map is not painted. */
	byte panelState;
	TileMap map;
	String mapId;
	Hero[] party = new Hero[4];
	int partySize;
	SelectList gameMenu, memberMenu, slotMenu;
	EquipmentScreen equipmentScreen;
	PagedDialog dialog;
	int dialogResult;
	boolean paused;
	String[] tips;

	// ============================ settings ============================

	/** Reads the settings record; the first run's one zero byte leaves the defaults. */
	static final void loadGlobalData(DataInputStream in) {
		try {
			if (in != null && in.available() > 1) {
				in.readFully(globalData);
				for (int i = 0; i < slotNames.length; i++) {
					slotNames[i] = in.readUTF();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static final void saveGlobalData() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(globalData);
			for (int i = 0; i < slotNames.length; i++) {
				out.writeUTF(slotNames[i]);
			}
			RecordStoreUtil.openWithRecords("global000", 1, null);
			RecordStoreUtil.writeRecord(bytes.toByteArray(), 1);
			RecordStoreUtil.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static final boolean isSoundOn() {
		return (globalData[0] & 1) != 0;
	}

	static final void setSound(byte on) {
		globalData[0] = on;
		saveGlobalData();
		if (on != 0) {
			playMusic(bgmId);
		} else {
			SoundPlayer.fadeOutAndClose(20);
		}
	}

	static final boolean isFastMove() {
		return globalData[4] == 8;
	}

	static final void setMoveSpeed(byte step) {
		globalData[4] = step;
		saveGlobalData();
	}

	/** Remembers the background music, so that it comes back when sound is turned on. */
	static final void setBgm(byte id, byte loop) {
		bgmId = id;
		bgmLoop = loop;
		playMusic(id);
	}

	static final void playMusic(byte id) {
		if (isSoundOn() && id >= 0) {
			SoundPlayer.playSound(id, bgmLoop != 0 ? -1 : 1);
		}
	}

	// ============================ scene ============================

	public final void attach(GameScreen screen) {
		gameClient = screen;
		screenWidth = viewWidth = GameScreen.screenWidth;
		screenHeight = viewHeight = GameScreen.screenHeight;
		Character.setGame(this);
		Widget.loadAllAnimations();
		gameClient.clearButtons();
		try {
			tips = new StringTable("/dh_res/tips.s").getStrings("tips");
			if (savedSlot < 0) {
				newGame();
			} else {
				loadGame(savedSlot);
			}
			Stage.load(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Sprite.resetLoader();
		map = new TileMap(mapId, this);
		Character.setMap(map);
		map.setViewSize(viewWidth, viewHeight);
		for (int i = 0; i < partySize; i++) {
			party[i].partyIndex = i;
			party[i].mode = (byte) (i == 0 ? 0 : 1);
			Character.addToWorld(party[i]);
		}
		Stage.addNpcs();
		centerCamera(party[0]);
		setBgm((byte) 1, (byte) 1);
	}

	final void newGame() throws IOException {
		StringTable heroes = new StringTable("/dh_res/heroes.s");
		String[] start = heroes.getStrings("start");
		itemCounts[0] = Short.parseShort(start[0]);
		mapId = start[1];
		for (String[] row; (row = heroes.getStrings("" + partySize)) != null; partySize++) {
			Hero hero = new Hero((byte) partySize, row[0], Byte.parseByte(row[3]), row, true);
			hero.tileX = hero.homeX = hero.lastTileX = Byte.parseByte(start[2]) - partySize;
			hero.tileY = hero.homeY = hero.lastTileY = Byte.parseByte(start[3]);
			hero.moveSpeed = Byte.parseByte(start[4]);
			hero.syncAnimPosition();
			party[partySize] = hero;
		}
	}

	/** Puts the unit at the middle of the view, or as near as the map's edges allow. */
	final void centerCamera(Role leader) {
		int centerX = (viewWidth >> 1) & ~15;
		int centerY = (viewHeight >> 1) & ~15;
		int x = Math.max(0, Math.min(leader.tileX * 16 - centerX, map.pixelWidth - viewWidth));
		int y = Math.max(0, Math.min(leader.tileY * 16 - centerY, map.pixelHeight - viewHeight));
		map.scrollTo(x, y);
		leader.pixelX = leader.tileX * 16 - x - centerX;
		leader.pixelY = leader.tileY * 16 - y - centerY;
	}

	public final void detach() {
		SoundPlayer.fadeOutAndClose(20);
		Character.clearWorld();
		map.release();
		Skill.clearAll();
		Sprite.unloadAll();
	}

	public final void onHide() {
		if (!paused) {
			SoundPlayer.stopSound();
			paused = true;
		}
	}

	public final void onShow() {
		if (paused) {
			if (isSoundOn()) {
				SoundPlayer.resumeSound();
			}
			paused = false;
		}
	}

	public final void update(int keys) {
		if (inBattle) {
			Stage.updateBattle(keys);
		} else {
			Hero leader = party[0];
			if (leader.state == 1) {
				leader.scrollStep();
			} else if (keys == 32 || keys == 64) {
				openGameMenu();
			} else if (keys == Canvas.KEY_NUM0) {
				openItemMenu(true, null);
			} else if (keys > 0 && keys < 32) {
				// One press, one action: a turn, a step of one tile or a talk.
				gameClient.clearKeys();
				leader.lastTileX = leader.tileX;
				leader.lastTileY = leader.tileY;
				leader.update(keys);
			}
			for (int i = 1; i < partySize; i++) {
				party[i].update(0);
			}
			Character.updateAll();
		}
		paint();
	}

	/** Draws the map with its characters, unless a full-screen panel covers it. */
	final void paint() {
		if (panelState == 1 && gameClient.getStackedPanel() != null) {
			return;
		}
		Graphics g = gameClient.getScreenGraphics();
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		map.updateAnimation();
		map.updateState();
		if (Stage.markers != null) {
			map.paintMarkers(g, Stage.markOffsetX, Stage.markOffsetY, Stage.markers);
		} else {
			map.paintTiles(g);
		}
		Stage.paintEffects(g);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** The loading screen: tip number tip and a progress bar of done out of total. */
	final void showTip(int tip, int done, int total) {
		Graphics g = gameClient.getScreenGraphics();
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		Vector lines = new Vector();
		GameScreen.wrapText(lines, tips[tip], screenWidth - 20);
		g.setColor(0xffffff);
		int y = screenHeight / 3;
		for (int i = 0; i < lines.size(); i++, y += GameScreen.fontHeight + 1) {
			g.drawString((String) lines.elementAt(i), 10, y, Graphics.LEFT | Graphics.TOP);
		}
		int barWidth = screenWidth - 40;
		Character.drawBar(20, screenHeight - 40, barWidth, 6, barWidth * done / total, 0xffffff, 0x00cc00, g);
		gameClient.flushGraphics();
	}

	final void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Draws text at x with y its middle; returns the width drawn. */
	final int drawNumber(String text, int x, int y, int style) {
		GameScreen.drawOutlinedString(text, x, y - GameScreen.halfFontHeight, style == 1 ? 0xffffff : 0xffff00, 0,
				Graphics.LEFT | Graphics.TOP, gameClient.getScreenGraphics());
		return GameScreen.textWidth(text);
	}

	/** Opens the community page named by the descriptor's MIDlet-Info-URL. */
	final void openCommunity() {
		try {
			midlet.platformRequest(midlet.getAppProperty("MIDlet-Info-URL"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ============================ dialogs ============================

	final int showDialog(String text, byte leftButton, byte rightButton, boolean hideArrows, boolean fitRows,
			boolean restore) {
		return showDialog(3, text, leftButton, rightButton, hideArrows, fitRows, restore);
	}

	/**
	 * Shows text in a dialog of rows rows and waits, drawing the scene, until the player answers:
	 * 0 for the left soft key or fire on the last page, 1 for the right soft key. With restore the
	 * panel open before comes back.
	 */
	final int showDialog(int rows, String text, byte leftButton, byte rightButton, boolean hideArrows,
			boolean fitRows, boolean restore) {
		Widget previous = gameClient.getStackedPanel();
		PagedDialog box = new PagedDialog(gameClient, hideArrows);
		box.setText(text, rows, fitRows);
		box.setButtons(leftButton, rightButton);
		box.setListener(this);
		dialog = box;
		dialogResult = -1;
		gameClient.showPanel(box);
		while (dialogResult == -1) {
			drawFrame(previous);
		}
		dialog = null;
		if (!restore) {
			previous = null;
		}
		gameClient.showPanel(previous);
		while (previous == null ? gameClient.getCurrentPanel() != null : gameClient.getStackedPanel() != previous) {
			drawFrame(previous);
		}
		return dialogResult;
	}

	/** One frame of a wait: the scene, then the panel under a dialog, then the open panels. */
	final void drawFrame(Widget under) {
		paint();
		if (under != null) {
			under.draw(gameClient.getScreenGraphics());
		}
		gameClient.refreshScreen();
		sleep(16);
	}

	/** A purchase: yes asks Billing to charge; true only when it is paid. */
	final boolean askYesNo(String text, boolean yesIsLeft) {
		int answer = showDialog(text, (byte) 0, (byte) 1, false, true, true);
		return (answer == 0) == yesIsLeft && Billing.charge(200);
	}

	// ============================ menus ============================

	final void openGameMenu() {
		gameMenu = openList(new String[] { "物品", "装备", "存档" }, "菜单");
	}

	final SelectList openList(String[] labels, String title) {
		SelectList list = new SelectList(labels, null, title, null, gameClient);
		list.setVisibleRows(labels.length + 1);
		list.setListener(this);
		gameClient.showPanel(list);
		return list;
	}

	final String[] partyNames() {
		String[] names = new String[partySize];
		for (int i = 0; i < partySize; i++) {
			names[i] = party[i].name;
		}
		return names;
	}

	/** The bag, a store selling the given ids, or with mall the stones sold for money. */
	final void openItemMenu(boolean mall, byte[] stock) {
		SelectList subMenu;
		if (mall || stock != null) {
			subMenu = new SelectList(new String[] { "购买" }, null, null, new byte[] { 5 }, gameClient);
		} else {
			String[] labels = new String[partySize + 2];
			byte[] values = new byte[partySize + 2];
			System.arraycopy(partyNames(), 0, labels, 0, partySize);
			for (int i = 0; i < partySize; i++) {
				values[i] = (byte) (32 + i);
			}
			labels[partySize] = "丢弃";
			values[partySize] = 7;
			labels[partySize + 1] = "强化";
			values[partySize + 1] = 10;
			subMenu = new SelectList(labels, null, null, values, gameClient);
		}
		subMenu.expand();
		isShop = mall;
		itemMenu = new ItemMenu(subMenu, this, gameClient);
		itemMenu.setButtons((byte) 0, (byte) 1);
		itemMenu.setListener(this);
		itemMenu.title = mall ? "商城" : "金钱:" + itemCounts[0];
		itemMenu.showPrice = mall || stock != null;
		itemMenu.showQuantity = !itemMenu.showPrice;
		if (mall) {
			stock = new byte[] { 40 };
		}
		for (int id = 1; id < itemCounts.length; id++) {
			if (stock == null ? itemCounts[id] > 0 : indexOf(stock, id) >= 0) {
				Gear gear = Gear.getGear(id);
				itemMenu.addItem(gear.gearName, gear.gearId, gear.price);
			}
		}
		gameClient.showPanel(itemMenu);
	}

	static final int indexOf(byte[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	final void closePanel() {
		gameClient.popPanel();
		panelState = 0;
		isShop = false;
	}

	public final void onSelect(Widget widget) {
		gameClient.clearKeys();
		if (widget == dialog) {
			dialogResult = 0;
		} else if (widget instanceof ItemMenu) {
			((ItemMenu) widget).handleCommand();
		} else if (widget == equipmentScreen) {
			equipmentScreen.onConfirm();
		} else if (widget == gameMenu) {
			int choice = gameMenu.getSelected();
			if (choice == 0) {
				openItemMenu(false, null);
			} else if (choice == 1) {
				memberMenu = openList(partyNames(), "装备");
			} else {
				slotMenu = openList(slotNames, "存档");
			}
		} else if (widget == memberMenu) {
			equipmentScreen = new EquipmentScreen(this, gameClient, 0, 0);
			equipmentScreen.setSize(screenWidth, screenHeight);
			equipmentScreen.setListener(this);
			equipmentScreen.setRole(party[memberMenu.getSelected()]);
			gameClient.showPanel(equipmentScreen);
		} else if (widget == slotMenu) {
			int slot = slotMenu.getSelected();
			saveGame(slot);
			closePanel();
			showDialog("存档成功！", (byte) 0, (byte) -1, false, true, true);
		} else {
			Stage.onSelect(widget);
		}
	}

	public final void onCancel(Widget widget) {
		gameClient.clearKeys();
		if (widget == dialog) {
			dialogResult = 1;
		} else if (widget instanceof ItemMenu) {
			if (!((ItemMenu) widget).closePopup()) {
				itemMenu = null;
				closePanel();
			}
		} else if (widget != equipmentScreen || equipmentScreen.onBack()) {
			closePanel();
		}
	}

	/** Fire: turns a dialog's page, closing it after the last; elsewhere the same as select. */
	public final void onMenu(Widget widget) {
		if (widget == dialog) {
			gameClient.clearKeys();
			dialog.nextPage();
			if (dialog.finished) {
				dialogResult = 0;
			}
		} else {
			onSelect(widget);
		}
	}

	// ============================ items ============================

	final void addItemCount(int id, int count) {
		itemCounts[id] += count;
	}

	/** Takes count of the item away; a count of 0 drops them all. */
	final void consumeItem(int id, int count) {
		itemCounts[id] = (short) (count == 0 ? 0 : Math.max(0, itemCounts[id] - count));
	}

	/** Uses the item on a party member: a consumable restores, gear is equipped in its slot. */
	final void useItem(byte member, int id) {
		Gear gear = Gear.getGear(id);
		Hero hero = party[member];
		ItemMenu menu = (ItemMenu) gameClient.getStackedPanel();
		if (gear.kind == Gear.CONSUMABLE) {
			hero.hp = (short) Math.min(hero.maxHp, hero.hp + gear.hpRestore);
			hero.mp = (short) Math.min(hero.maxMp, hero.mp + gear.mpRestore);
		} else if (gear.kind == Gear.GEAR) {
			int slot = member * 2 + gear.slot;
			byte old = equippedGear[slot];
			equippedGear[slot] = (byte) id;
			if (old != 0) {
				addItemCount(old, 1);
				Gear oldGear = Gear.getGear(old);
				menu.addItem(oldGear.gearName, old, oldGear.price);
			}
		} else {
			return;
		}
		consumeItem(id, 1);
		if (itemCounts[id] <= 0) {
			menu.closePopup();
			menu.removeItem(indexOf(menu.itemIds, id));
		}
	}

	/** Puts the gear of a member's slot back in the bag. */
	final void unequipSlot(byte member, byte slot) {
		int index = member * 2 + slot;
		if (equippedGear[index] != 0) {
			addItemCount(equippedGear[index], 1);
			equippedGear[index] = 0;
		}
	}

	/** The mall charges through Billing for 100; a store spends the money for one. */
	final void buyItem(int id) {
		if (isShop) {
			if (Billing.charge(200)) {
				addItemCount(id, 100);
			} else {
				showDialog("购买没有成功。", (byte) 0, (byte) -1, false, true, true);
			}
		} else {
			Gear gear = Gear.getGear(id);
			if (itemCounts[0] >= gear.price) {
				itemCounts[0] -= gear.price;
				addItemCount(id, 1);
			} else {
				showDialog("你的金钱不够！", (byte) 0, (byte) -1, false, true, true);
			}
		}
	}

	// ============================ saving ============================

	/** Writes the game to record 4 + slot of telredor and marks the slot in global000. */
	final void saveGame(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(mapId);
			out.writeByte(partySize);
			for (int i = 0; i < partySize; i++) {
				party[i].writeState(out);
			}
			for (int i = 0; i < itemCounts.length; i++) {
				out.writeShort(itemCounts[i]);
			}
			out.write(equippedGear);
			GameScreen.initSaveData();
			RecordStoreUtil.writeRecord(bytes.toByteArray(), 4 + slot);
			GameScreen.closeSaveData();
		} catch (IOException e) {
			e.printStackTrace();
		}
		globalData[1 + slot] = 1;
		slotNames[slot] = party[0].name + " Lv." + party[0].level;
		saveGlobalData();
	}

	final void loadGame(int slot) throws IOException {
		GameScreen.initSaveData();
		DataInputStream in = RecordStoreUtil.readRecordStream(4 + slot);
		GameScreen.closeSaveData();
		mapId = in.readUTF();
		partySize = in.readByte();
		for (int i = 0; i < partySize; i++) {
			party[i] = new Hero(in, true);
			party[i].homeX = party[i].tileX;
			party[i].homeY = party[i].tileY;
		}
		for (int i = 0; i < itemCounts.length; i++) {
			itemCounts[i] = in.readShort();
		}
		in.readFully(equippedGear);
	}
}
