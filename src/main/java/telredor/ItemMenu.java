/*
 * Runs a full-screen item list with a title row, a scrolling column of item names, an optional
 * right-hand price or held-count column, and a wrapped description box at the bottom. Three
 * parallel arrays hold the rows by index: setItems, addItem and removeItem rebuild them and
 * refresh the description through showDetails and setDescription. handleKey moves the selection or
 * scrolls the description, and passes other keys to the popup SelectList while it is open.
 * handleCommand opens that popup, then acts on its chosen value through the GameController. layout
 * must run after the size is set, because draw uses only the positions that layout computes.
 */
package telredor;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import lakoo.Billing;
import quickgame.client.GameScreen;
import quickgame.client.gui.SelectList;
import quickgame.client.gui.Widget;

public final class ItemMenu extends Widget
{
	String title;
	SelectList subMenu;
	GameController game;
	GameScreen canvas;
	/**
	 * names, itemIds and prices are parallel: index n of each describes the same row. They start
	 * empty so that draw and handleKey work before any items are set.
	 */
	String[] names = new String[0];
	byte[] itemIds = new byte[0];
	String[] prices = new String[0];
	/**
	 * Description of the selected item, already wrapped to fit descWidth, one entry per drawn
	 * line.
	 */
	String[] descLines = new String[0];
	int textX;
	int textY;
	int visibleRows;
	/**
	 * Index into the parallel arrays. It is reset to 0 whenever items are replaced, added or
	 * removed.
	 */
	int selected;
	int listX;
	int listY;
	int listWidth;
	int descHeight;
	int maxDescLines;
	/**
	 * Index of the first description line shown; handleKey keeps descScroll + maxDescLines from
	 * passing descLines.length.
	 */
	int descScroll;
	int descX;
	int descY;
	int descWidth;
	int buttonAreaHeight;

	/**
	 * When both flags are set, showPrice wins in draw; showPrice also makes showDetails add the
	 * held count to the description.
	 */
	boolean showQuantity;
	boolean showPrice;

	public ItemMenu(SelectList subMenu, GameController game, GameScreen canvas)
	{
		this.subMenu = subMenu;
		this.game = game;
		this.canvas = canvas;
		setSize(GameScreen.screenWidth, GameScreen.screenHeight);
		// layout reads width and height, so setSize has to come first.
		layout();
	}

	final void layout()
	{
		// Screens 240 px or taller get four description lines, others three.
		if(height >= 240) maxDescLines = 4;
		else maxDescLines = 3;
		textX = posX + Widget.getBorderWidth() + 2;
		textY = posY + Widget.getBorderHeight() + 2;
		listX = posX + Widget.getBorderWidth() + 1;
		listWidth = this.width - Widget.getBorderWidth() * 2 - 4;
		// The list starts below the title row, leaving room for the two separator lines that draw
		// places at listY - 4 and listY - 3.
		listY = posY + Widget.getBorderHeight() + 1 + GameScreen.fontHeight + 2 + 1 + 4;
		descX = listX;
		descWidth = listWidth;
		// Height of the description box: fontHeight per line plus one pixel per gap and one extra,
		// e.g. fontHeight 16 with 4 lines gives 4*16 + 5 = 69.
		buttonAreaHeight = maxDescLines * GameScreen.fontHeight + (maxDescLines + 1);
		descY = posY + height - Widget.getBorderHeight() - 2 - buttonAreaHeight;
		descHeight = height - Widget.getBorderHeight() * 2 - buttonAreaHeight - GameScreen.fontHeight - 4;
		// Rows that fit in the list, at a pitch of fontHeight + 2, e.g. descHeight 140 and
		// fontHeight 16 give 7.
		visibleRows = descHeight / (GameScreen.fontHeight + 2);
	}

	/**
	 * 设置菜单中的物品名称和编号，并选中第一项
	 * @param itemNames String[]
	 * @param itemIds byte[]
	 */
	final void setItems(String[] itemNames, byte[] itemIds)
	{
		this.names = itemNames;
		this.itemIds = itemIds;
		// itemIds.length sizes the price array, so itemIds must not be null; every entry stays
		// null until addItem fills one.
		this.prices = new String[itemIds.length];
		selected = 0;
		// The description is refreshed for the first row only when there is at least one row.
		if(itemNames != null && itemNames.length > 0) showDetails(selected);
	}

	final void removeItem(int i)
	{
		// Shifts every row after i one place left; the copy below then drops the last slot, so
		// removing index 1 from [A, B, C] leaves [A, C].
		for(int j = i; j < names.length - 1; j++)
		{
			names[j] = names[j+1];
			itemIds[j] = itemIds[j+1];
			prices[j] = prices[j+1];
		}

		String[] tns = new String[names.length - 1];
		byte[] tids = new byte[names.length - 1];
		System.arraycopy(names, 0, tns, 0, tns.length);
		System.arraycopy(itemIds, 0, tids, 0, tids.length);
		names = tns;
		itemIds = tids;

		selected = 0;
		this.descScroll = 0;
		// An emptied list clears the description instead of looking up a gear.
		if(names.length > 0) showDetails(selected);
		else this.setDescription("");
	}

	public final int getSelectedId()
	{
		// The list must be non-empty, since selected is used directly as the array index.
		return itemIds[selected];
	}

	/**
	 * 菜单内已有相同编号的物品时，此方法不做任何事
	 * @param itemName String
	 * @param itemId byte
	 * @param itemPrice short
	 */
	final void addItem(String itemName, byte itemId, short itemPrice)
	{
		//判断重复
		for(int j = 0; j < names.length; j++)
		{
			// Duplicates are judged by id only, so a repeated id leaves the existing name and
			// price unchanged.
			if(itemIds[j] == itemId) return;
		}

		String[] tns = new String[names.length + 1];
		byte[] tids = new byte[names.length + 1];
		String[] prcs = new String[names.length + 1];

		System.arraycopy(names, 0, tns, 0, names.length);
		System.arraycopy(itemIds, 0, tids, 0, itemIds.length);
		System.arraycopy(this.prices, 0, prcs, 0, names.length);
		tns[tns.length - 1] = itemName;
		tids[tids.length - 1] = itemId;
		// In shop mode every price text comes from Billing.priceText(200), whatever itemPrice is;
		// otherwise itemPrice is shown as a decimal number.
		prcs[prcs.length - 1] = this.game.isShop?Billing.priceText(200):new StringBuffer().append(itemPrice).append("").toString();
		names = tns;
		itemIds = tids;
		prices = prcs;

		// The selection always jumps back to the first row after an add.
		selected = 0;
		this.descScroll = 0;
		if(names.length > 0) showDetails(selected);
		else this.setDescription("");
	}

	final void removeSelected()
	{
		this.removeItem(selected);
	}

	/**
	 * 只有二级菜单处于打开状态时才会关闭它并返回true，否则返回false
	 * @return boolean
	 */
	final boolean closePopup()
	{
		if(this.subMenu != null)
		{
			// Returns true only when it actually closed an open popup; the list widget is reopened
			// and the canvas keys are cleared.
			if(subMenu.open)
			{
				this.subMenu.setOpen(false, canvas);
				this.setOpen(true, canvas);
				this.canvas.clearKeys();
				return true;
			}
			else return false;
		}
		else return false;
	}

	 public final void handleKey(int key)
       {
		 	// Keys 3 and 9 scroll the description even while the popup is open, because they are
		 	// checked before the popup gets the key.
		 	if(key == Canvas.KEY_NUM3)
            {
 				if(this.descScroll > 0) this.descScroll--;
                return;
            }
            else if(key == Canvas.KEY_NUM9)
            {
				// Stops once the last page is visible, e.g. with 6 lines and 4 shown, descScroll
				// stops at 2.
				if(this.descScroll + maxDescLines < descLines.length) this.descScroll++;
                return;
            }
			//如果有弹出菜单，则先让弹出菜单消化事件
			if(subMenu != null && subMenu.open)
			{
				this.subMenu.handleKey(key);
				return;
			}

			// Codes 1 and 2 move the selection up and down with wrap-around: up from row 0 goes to
			// the last row, and down from the last row goes to row 0.
			if(key == 1)
			{
				selected--;
				if(selected < 0) selected = names.length - 1;
				if(names.length > 0) showDetails(selected);
			}
			else if(key == 2)
			{
				selected++;
				if(selected == names.length) selected = 0;
				if(names.length > 0) showDetails(selected);
			}
       }

	 public final boolean updateSlide()
       {
		 return true;
       }

	 public final void draw(Graphics g)
       {
		 Widget.drawFrame(posX, posY, this.width, height, g);
		 g.setColor(0xffffff);
		 g.drawString(title, textX, textY, Graphics.LEFT | Graphics.TOP);
		 if(this.showPrice)
		 {
			 g.drawString("价格", textX + this.listWidth, textY, Graphics.RIGHT| Graphics.TOP);
		 }
		 else if(this.showQuantity)
		 {
			 g.drawString("数量", textX + this.listWidth, textY, Graphics.RIGHT| Graphics.TOP);
		 }

		 //物品列表上方的分隔线
		 g.setColor(0x383028);
		 g.drawLine(listX, listY - 4, listX + listWidth, listY - 4);
		 g.setColor(0xcccccc);
		 g.drawLine(listX, listY - 3, listX + listWidth, listY - 3);
		 // The first visible row is chosen so the selected row sits at the bottom once it passes
		 // the first page, e.g. selected 9 with 7 visible rows shows rows 3 to 9.
		 int i = selected - visibleRows + 1;

		 if(i < 0) i = 0;

		 int t = names.length;
		 g.setColor(0x111111);
		 for(int n = i, y = 0; n < i + visibleRows && n < t; n++, y += GameScreen.fontHeight + 1)
		 {
			 if(n == selected)
			 {
				 g.setColor(0xfffcde);
				 g.fillRect(listX, listY + y, listWidth, GameScreen.fontHeight);
				 g.setColor(0x111111);
				 g.drawString(names[n], listX, listY + y, Graphics.LEFT | Graphics.TOP);
				 if(this.showPrice)
				 {
					 g.drawString(prices[n], listX + listWidth, listY + y, Graphics.RIGHT | Graphics.TOP);
				 }
				 else if(this.showQuantity)
				 {
					 // The quantity column reads game.itemCounts, indexed by item id.
					 g.drawString(new StringBuffer().append(this.game.itemCounts[this.itemIds[n]]).append("").toString(), listX + listWidth, listY + y, Graphics.RIGHT | Graphics.TOP);
				 }
				 g.setColor(0x111111);
			 }
			 else
			 {
				 g.drawString(names[n], listX, listY + y, Graphics.LEFT | Graphics.TOP);
				 if(this.showPrice)
				 {
					 g.drawString(prices[n], listX + listWidth, listY + y, Graphics.RIGHT | Graphics.TOP);
				 }
				 else if(this.showQuantity)
				 {
					 g.drawString(new StringBuffer().append(this.game.itemCounts[this.itemIds[n]]).append("").toString(), listX + listWidth, listY + y, Graphics.RIGHT | Graphics.TOP);
				 }
			 }

		 }

		 //描述区域上方的分隔线
		 int y = descY + 1;

		 g.setColor(0x383028);
		 g.drawLine(descX, y, descX + descWidth, y);
		 g.setColor(0xcccccc);
		 g.drawLine(descX, y + 1, descX + descWidth, y + 1);

		 y += 1;
		 int y1 = 0;
		 g.setColor(0x111111);
		 for(int x = this.descScroll; x < this.descScroll + maxDescLines && x < descLines.length; ++x, y1 += GameScreen.fontHeight + 1)
		 {
			 g.drawString(descLines[x], descX + 1, y + y1 + 1, Graphics.LEFT | Graphics.TOP);
		 }

		 //画列表上下的滚动标记
		 if(i > 0)
		 {
			 // An arrow appears above the list when rows are hidden above it, and below when t - i
			 // > visibleRows; each draw advances that arrow's animation frame.
			 upArrowSheet.draw((width >> 1) - 6, this.listY - 12, g);
			 upArrowSheet.nextFrame();
		 }

       if(t - i > visibleRows)
       {
		   downArrowSheet.draw((width >> 1) - 6, this.listY + descHeight - 12, g);
		   downArrowSheet.nextFrame();
       }

       g.setClip(posX, posY, width, height);

		//draw more-line indicator
		g.setColor(0xffffff);
		// The "3" and "9" hints match the description scroll keys in handleKey.
		if(this.descScroll > 0)
		{
			g.drawString("3", descX + descWidth, y, Graphics.RIGHT | Graphics.TOP);
		}
		if(this.descScroll + this.maxDescLines < this.descLines.length)
		{
			g.drawString("9", descX + descWidth, y + this.buttonAreaHeight, Graphics.RIGHT | Graphics.BOTTOM);
		}

       if(subMenu != null && subMenu.open)
       {
		   subMenu.draw(g);
       }

       // Every draw forces game.panelState to 1.
       if(game.panelState != 1) game.panelState = 1;
       }

	final void showDetails(int i)
	{
		// The description is the gear title followed by its stat text; in price mode the held
		// count goes between them.
		Gear g = Gear.getGear(itemIds[i]);
    String desc = null;
   	if(this.showPrice)
    	{
	    desc = new StringBuffer().append(g.gearTitle).append("\n持有量:").append(this.game.itemCounts[this.itemIds[i]]).append(g.getStatText()).toString();
    	}
     	else desc = new StringBuffer().append(g.gearTitle).append(g.getStatText()).toString();
    	setDescription(desc);
	}

	final void setDescription(String d)
	{
		this.descScroll = 0;
		Vector v = new Vector();
		//减去12像素给滚动标记留出空间，两边各留一像素
		GameScreen.wrapText(v, d, this.descWidth - 2 - 12);
		descLines = null;
		descLines = new String[v.size()];
		v.copyInto(this.descLines);
		v = null;
	}

	final void handleCommand()
	{
				// Needs a popup and at least one row: the first command opens the popup, and the
				// next acts on its selected value.
				if(subMenu != null && names.length > 0)
		       {
			   if(subMenu.open == false)
			   {
				   subMenu.setOpen(true, canvas);
			   }
			   else
			   {
				   switch(subMenu.getSelectedValue())
				   {
				   // Value 5 buys the selected item, then resets the title to the shop label or to
				   // the money count in itemCounts[0], and redraws the description because the
				   // held count may change.
				   case 5:
					   closePopup();
					   game.buyItem(getSelectedId());
					   if(game.isShop)
					   {
						   title = "商城";
					   }
					   else
					   {
						   title = new StringBuffer().append("金钱:").append(game.itemCounts[0]).toString();
					   }
					   showDetails(selected);
					   break;
				   case 7:
					   closePopup();
					   // Value 7 discards the item only when the confirm dialog returns 0,
					   // consuming it in the game and dropping its row.
					   if(game.showDialog(new StringBuffer().append("你确定要丢弃\"").append(names[selected]).append("\"吗？").toString(), (byte)0, (byte)1, false, false, true) == 0)
					   {
						   game.consumeItem(this.itemIds[selected], 0);
						   this.removeItem(selected);
					   }
					   break;
				   case 10:
					   closePopup();
					   Gear gear = Gear.getGear(itemIds[selected]);
					   // Value 10 upgrades the gear; upgradeTo of -1 means no further level. The
					   // cost is paid from the count at index 40, the material the dialog names.
					   if(gear.upgradeTo != -1)
					   {
						   if(game.itemCounts[40] >= gear.upgradeCost)
						   {
							   if(game.showDialog(new StringBuffer().append("强化\"").append(gear.gearName).append("\"需要消耗龙心石").append(gear.upgradeCost).append("个，强化后装备等级为").append(Gear.getGear(gear.upgradeTo).level).append("级,你确定要这样做吗？").toString(), (byte)0, (byte)1, false, false, true) == 0)
							   {
								   // Pays the cost and spends one of the old gear, removing its
								   // row if none is left. It then adds one of the upgraded gear
								   // and a row for it; addItem ignores that row if the id is
								   // already listed.
								   game.itemCounts[40] -= gear.upgradeCost;
								   game.consumeItem(gear.gearId, 1);
								   if(game.itemCounts[gear.gearId] <= 0) removeSelected();
								   game.addItemCount(gear.upgradeTo, 1);
								   String old = gear.gearName;
								   gear = Gear.getGear(gear.upgradeTo);
								   this.addItem(gear.gearName, gear.gearId, (short)0);
								   game.showDialog(new StringBuffer().append("强化\"").append(old).append("\"，获得了\"").append(gear.gearName).append("\"!").toString(), (byte)0, (byte)-1, false, false, true);
							   }
						   }
						   else
						   {
							   // Reports the shortfall, e.g. a cost of 5 with 2 held asks for 3
							   // more. A yes to the follow-up question adds 100 of the material,
							   // and game.itemMenu is set to null either way.
							   game.showDialog(5, new StringBuffer().append("对不起，强化\"").append(gear.gearName).append("\"需要消耗").append(gear.upgradeCost).append("个龙心石,")
							   .append("你目前拥有").append(game.itemCounts[40]).append("个，还需").append(gear.upgradeCost - game.itemCounts[40]).append("个！你可以在商城花").append(Billing.priceText(200)).append("购买100个龙心石！").toString(),
							   (byte)0, (byte)-1, true, true, true);
							   if(game.askYesNo(new StringBuffer().append("你要花").append(Billing.priceText(200)).append("购买100个龙心石吗？").toString(), game.defaultYes))
							   {
								   game.addItemCount(40, 100);
							   }
							   game.itemMenu = null;
						   }
					   }
					   else
					   {
						   game.showDialog(new StringBuffer().append("\"").append(gear.gearName).append("\"已经不能再强化了！").toString(), (byte)0, (byte)-1, false, false, true);
					   }
					   break;
				   case 32:
				   case 33:
				   case 34:
				   case 35:
				   case 36:
					   // Values 32 to 36 become 0 to 4 as the first argument to useItem.
					   this.game.useItem((byte)(subMenu.getSelectedValue() - 32), itemIds[selected]);
					   break;
				   }
			   }
                // Pending keys are cleared after every command.
                canvas.clearKeys();
		       }
	}
}
