/*
 * Loads a tile map from a resource stream, then scrolls, animates and paints it with the
 * characters standing on its tiles, and finds walking routes across it. The constructor starts run
 * on a second thread that polls the stream's remaining bytes to report progress while loadMap
 * reads it on the caller's thread; loadMap sets the stream to null when done, which ends that
 * polling. Each tile byte packs an image index in its low seven bits and a blocked flag in bit 7,
 * so the paint methods mask with 0x7f while findPath treats a negative byte as unwalkable.
 * setState starts an effect, updateState advances it each frame, resetState ends it, and scrollTo
 * combines the shake offset with the host's map offset.
 */
package telredor;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.GameScreen;
import quickgame.client.util.MathUtil;
import quickgame.client.util.ResourceLoader;

/**
 * 游戏地图逻辑<br>
 * 包括地图加载、渲染、动画效果以及路径寻找
 * @see telredor.GameController
 * @see telredor.Character
 */
public final class TileMap implements Runnable{
	String 	label = "";
	
	//地图大小(地图块数量)
	int 	width, height;

	//地图数据
	byte[][] tiles;

	//瓦片图像
	Image[] tileImages;
	//地图的动态图块组
	Image[][] frameImages;
	/**
	 * 地图的动态图块信息
	 * 地图中的动态图块在数据里一般都保存为静态图块
	 * 在渲染时，地图会根据这个信息替换成相应的图块
	 * 每个元素为3字节，第一字节为当前循环的图块，第二字节为总图块数量，第三字节为静态图块ID
	 */
	byte[][] frameData;

	/**
	 * Supplies the screen size and holds the map's pixel offset, which scrollTo writes while no
	 * effect runs.
	 */
	GameController host;

	//可视区域左上角的地图块坐标
	int tileX, tileY;
	//地图可视区域可放下的“地图块”数量
	int viewTilesW = 8, viewTilesH = 8;
	//可视区域大小
	int viewWidth, viewHeight;
	//地图全部像素大小
	int pixelWidth, pixelHeight;

	/**
	 * 地图覆盖层标记数据
	 * 为2维数组，下标分别为地图块行/列位置
	 * 如:overlay[行][列]
	 */
	byte[][] overlay;

	/**
	 * Shared with the run thread, which stops polling once loadMap sets this to null.
	 */
	DataInputStream input;
	int 	loadingIndex = -1;
	//窗口偏移(不足一个地图块的边框宽高)
	int offsetY, offsetX;

	//地图动画频率值
	long lastFrameTime;

	//地图动画状态
	final static byte SHAKE = 1;	//地图震动
	final static byte FLASH = 2;	//闪白
	final static byte FADEOUT = 3;	//淡出

	/**
	 * Current effect: 0 for none, or SHAKE, FLASH or FADEOUT; scrollTo writes the host's offset
	 * only while this is 0.
	 */
	byte state;
	/**
	 * When false, the paint methods skip the tiles, and in the FLASH state they fill the screen
	 * white instead.
	 */
	boolean visible = true;
	/**
	 * Counts updates since the last visibility toggle; toggleBlink flips visible on every 6th
	 * call.
	 */
	byte  blinkCount;
	int shakeX, shakeY;
	/**
	 * Shake direction: 0 right, 1 left, 2 down, 3 up, and -1 to pick a new one on the next update.
	 */
	int shakeDir = -1;
	int shakeSpeed = 4;
	int shakeRange = 4;
	/**
	 * Host map offset captured by setState; every shake step scrolls back to it plus the shake
	 * offset.
	 */
	int startX,startY;
	/**
	 * Returns to zero offset in the current shake; the shake ends at 3.
	 */
	int swingCount;
	boolean turned;
	
	/**
	 * 构造地图</br>
	 * 加载地图数据，并在独立线程中显示加载进度
	 * @param id 地图资源ID
	 * @param host 地图控制者
	 */
	public TileMap(String id,GameController host) {
		try {
			this.setHost(host);

			ResourceLoader.loadResources("m");
			this.input = ResourceLoader.getStream(new StringBuffer().append(id).append(".me").toString());
			// The progress thread is started before loadMap so it can watch the stream being
			// consumed.
			new Thread(this).start();
			//加载地图
			loadMap();
			
			//加载最后一个图块
			Image tileBlank = ResourceLoader.getImage("9.png");

			ResourceLoader.clearResources();	//动态加载完成地图数据后，清除地图资源
			
			//将该图块设置到最后的位置中
			this.setTileImage(this.tileImages.length-1,tileBlank);

			// The blank image sits in the extra slot loadMap reserves past tileTotal.
			loadingIndex = this.tileImages.length-1;
			//计算地图总像素大小
			this.pixelWidth = this.width*16;
			this.pixelHeight = this.height*16;

				System.out.println("地图加载完毕:"+this.width+" x "+this.height);
		} catch (IOException e) {
				// Read errors are printed and not rethrown, so the constructor still returns.
				e.printStackTrace();
		}
	}

	//设置地图图块图像
	public final void setTileImage(int index,Image img)
	{
		// Out-of-range indexes, and calls before tileImages exists, are ignored.
		if( this.tileImages!=null && index < this.tileImages.length )
			this.tileImages[index] = img;
	}

	//设置地图指定行列放置指定图块
	public final void setTileAt(int x,int y,int value)
	{
		// x is the column and y the row; writes outside the map are dropped. The value replaces
		// the whole byte, including the blocked flag in bit 7.
		if(x>=0&&x<this.width && y>=0&&y<this.height)
		{
			this.tiles[y][x] = (byte)value;
		}
	}

	//设置地图可视区域大小
	public final void setViewSize(int width,int height)
	{
		// One extra column and two extra rows cover partial tiles when the view is not
		// tile-aligned; a 176 by 208 view gives 12 by 15 tiles.
		this.viewTilesW = width/16+1;
		this.viewTilesH = height/16+2;
	}

	//释放地图缓存
	public final void release()
	{
			// Call only once the map is no longer painted, since the paint methods read tiles and
			// tileImages without null checks.
			this.tileImages = null;
			this.tiles = null;

			this.frameImages = null;
			this.frameData = null;
			System.gc();
	}

	//设置地图图块偏移量
	public final void scrollTo(int x , int y)
	{
		// The shake offset is added before splitting, so shaking moves the drawn map without
		// changing the host's offset.
		x += this.shakeX;
		y += this.shakeY;
		
		this.tileX = x/16;
		this.tileY = y/16;

		// offsetX is the pixel shift of the first drawn column: for x = 37, tileX is 2 and offsetX
		// is 32 - 37 = -5, so that column starts 5 pixels off the left edge.
		this.offsetX = (this.tileX)*16-x;
		this.offsetY = (this.tileY)*16-y;

		// During an effect the host keeps the offset it had when setState ran, so shaking never
		// moves it.
		if(this.state==0)
		{
			this.host.mapOffsetX = x;
			this.host.mapOffsetY = y;
		}
	}

	//设置地图控制代理
	public final void setHost(GameController host)
	{
		this.host = host;
		this.viewWidth = host.screenWidth;
		this.viewHeight = host.screenHeight;
	}

	/**
	 * 检测可视区域从指定横坐标开始时是否完全在地图内
	 * @param x 可视区域左边的像素坐标
	 * @return 是否在地图范围内
	 */
	public final boolean isColumnVisible(int x)
	{
		// For example, with a 176 pixel view on a 320 pixel map, x may run from 0 to 144.
		if( x<0 || (x+this.viewWidth)>this.pixelWidth )
			return false;
		else return true;
	}

	/**
	 * 检测可视区域从指定纵坐标开始时是否完全在地图内
	 * @param y 可视区域上边的像素坐标
	 * @return 是否在地图范围内
	 */
	public final boolean isRowVisible(int y)
	{
		if( y<0 || (y+this.viewHeight)>this.pixelHeight )
			return false;
		else return true;
	}

	//添加显示标记层
	public final void setOverlay(byte[][] overlayMark)
	{
		this.overlay = overlayMark;
	}
	
	//更新地图动画
	public final void updateAnimation()
	{
		// Maps with no animated tile groups have nothing to cycle.
		if(this.frameImages == null)
			return;

        //根据动画特效时间判断是否需要更新地图帧动画
		long currentTime;
		// Frames advance at most once every 500 ms, however often this is called.
		if( (currentTime=System.currentTimeMillis())-this.lastFrameTime >= 500 )
		{
			int frameCount = this.frameImages.length;
			for(int i=0;i<frameCount;i++)
			{
				byte frame = this.frameData[i][0];
				image:{
					// Writing the frame into the static tile's slot makes every cell using that
					// tile ID show the new frame; frame 0 is the slot's original image, copied
					// into frameImages at load time.
					this.tileImages[this.frameData[i][2]] = this.frameImages[i][frame];
					byte nextFrame = (byte)(frame+1);
					// With a count of 3 the frame runs 0, 1, 2, 0 and so on.
					if( nextFrame >= this.frameData[i][1] )
						nextFrame = 0;
		
					this.frameData[i][0] = nextFrame;
				}
			}

			this.lastFrameTime = currentTime;
		}
	}

	//隔行绘制横线
	final void drawScanlines(int x,int y,int width,int height,int col,Graphics gc)
	{
			gc.setColor(col);
			// Draws every other pixel row from y to y+height-1; a height of 14 gives 7 lines.
			for(int i=0;i<height; i+=2)
				gc.drawLine( x, y+i, x+width, y+i);
	}

	//设置地图特效状态
	final void setState(byte newState)
	{
			this.state = newState;
			this.swingCount = 0;
			// Captures the host's offset, left unchanged by scrollTo since state was 0, as the
			// point the shake returns to.
			this.startX = this.host.mapOffsetX;
			this.startY = this.host.mapOffsetY;
	}

	//结束当前特效，重置地图状态
	final void resetState()
	{
			// Each case undoes only what its own effect changed; the shake offsets return to 0 so
			// the next scrollTo lands on the start point.
			switch(this.state){
			//震动停止
			case(SHAKE):
					this.shakeDir = -1;
					this.shakeX = 0;
					this.shakeY = 0;
					break;
			case(FLASH):
				this.visible = true;
				this.blinkCount = 0;
				break;
			case(FADEOUT):
				this.visible = true;
				break;
			}

			this.state = 0;
	}

	//随地图状态不同改变地图显示效果
	final void updateState(){
			// Called once per frame: a shake takes a step, a flash counts toward its next toggle,
			// and a fade hides the map until resetState.
			switch(this.state)
			{
			case(SHAKE): //摇晃
				this.updateShake();
				break;
			case(FLASH): //闪白
				this.toggleBlink();
				break;
			case(FADEOUT): //淡出
				this.visible = false;
			}
	}


	//地图震动的过程
	final void updateShake()
	{
			if(this.shakeDir==-1)
			{
				// nextInt()%4 can be negative, and abs gives a direction 0..3. A shakeDir of -1
				// means a new direction is picked.
				this.shakeDir = Math.abs(new Random().nextInt()%4);
				this.turned = true;
			}

			if(this.shakeDir==3)//上走
			{
				if(this.turned)
					this.turned = false;

				this.shakeY-=this.shakeSpeed;
				// With speed 4 and range 4 the offset runs -4, -8 (past the range, so it
				// reverses), -4, 0. Each return to 0 counts one swing, so the shake lasts 3 swings
				// of 4 frames.
				if(this.shakeY<-this.shakeRange)//切换到另外的方向
				{
					this.turned = true;
					this.shakeDir = 2;
				}else //偏移为0时，证明走回到起点，改为静止
				if(this.shakeY==0)//回到原点
				{
					this.shakeDir = -1;
					this.swingCount+=1;
				}
			}else if(this.shakeDir==2)//下走
			{
				if(this.turned)
					this.turned = false;

				this.shakeY+=this.shakeSpeed;
				// Mirrors the upward case: +4, then +8 reverses, then +4 and 0 counts a swing.
				if(this.shakeY>this.shakeRange)//切换到另外的方向
				{
					this.turned = true;
					this.shakeDir = 3;
				}else //偏移为0时，证明走回到起点，改为静止
				if(this.shakeY==0)
				{
					this.shakeDir = -1;
					this.swingCount+=1;
				}
			}else if(this.shakeDir==1)//左走
			{
				if(this.turned)
					this.turned = false;

				// The horizontal cases work the same way on shakeX.
				this.shakeX-=this.shakeSpeed;
				if(this.shakeX<-this.shakeRange)//切换到另外的方向
				{
					this.turned = true;
					this.shakeDir = 0;
				}else //偏移为0时，证明走回到起点，改为静止
				if(this.shakeX==0)
				{
					this.shakeDir = -1;
					this.swingCount+=1;
				}
			}else if(this.shakeDir==0)//右走
			{
				if(this.turned)
					this.turned = false;

				this.shakeX+=this.shakeSpeed;
				if(this.shakeX>this.shakeRange)//切换到另外的方向
				{
					this.turned = true;
					this.shakeDir = 1;
				}else //偏移为0时，证明走回到起点，改为静止
				if(this.shakeX==0)//回到原点
				{
					this.shakeDir = -1;
					this.swingCount+=1;
				}
			}

			//回到原点3次后结束震动
			if(this.swingCount>=3)
			{
					// Reset clears shakeX/shakeY and state before the scrollTo below, so the last
					// call puts the map back exactly at the start and writes the host offset
					// again.
					this.resetState();//重置地图状态
			}

			// scrollTo adds the shake offset itself, so scrolling to the captured start each step
			// shows only the shake's displacement.
			this.scrollTo(this.startX,this.startY);
	}

	//地图闪烁
	final void toggleBlink()
	{
		// The map is shown for 6 updates and hidden for 6, white under FLASH.
		this.blinkCount++;
		if(this.blinkCount>=6)
		{
			this.visible=!this.visible;
			this.blinkCount=0;
		}
	}
	
	/**
	 * 绘制地图(包括角色)
	 * @param g
	 */
	public final void paintTiles(Graphics g)
	{
		// Rows are painted top to bottom, each row's tiles and then the characters on it, so tiles
		// and characters in lower rows overlap those above.
		int end_x,end_y,endY;
        //设置渲染边界
		if((end_y=this.tileY+this.viewTilesH+2)>this.height)
		{		
			end_y = this.height;
		}
		if((end_x=this.tileX+this.viewTilesW)>this.width)
		{		
			end_x = this.width;
		}

			int pixelX,pixelY,i,j,tile,cell,tileHeight;
			Character c = null,showChar=null;
			pixelX = pixelY = i = j = tile =  0;
			endY = end_y;
        	// endY goes one row past end_y when the map has that row, so characters on it are
        	// drawn even though its tiles are not.
        	if( endY+1 > this.height )
        		endY = this.height;
        	else endY += 1;
        pixelY = this.offsetY;
		// tileHeight is the current row's bottom edge, where images taller than 16 pixels are
		// anchored.
		tileHeight = this.offsetY+16;
        i = this.tileY;
        
        if( this.overlay==null )
        {
				for(; i< endY; i++)//行
				{
						if(i<0||i>=this.height)
						{
							pixelY+=16;
							tileHeight+=16;
							continue;
						}
						pixelX = this.offsetX;
		            j = this.tileX;
		            if(this.visible)
			            for(; j<end_x; j++)//列
			            {
							// Rows from end_y on draw no tiles, only characters.
							if(i>=end_y)
							{
								continue;
							}

					            // Columns left of the map are skipped but still take 16 pixels,
					            // keeping later columns in place.
					            if( j<0 )
					            {
					                    pixelX+=16;
					                    continue;
					            }
					            cell = this.tiles[i][j];
					            // The low seven bits pick the image; 127 is an empty cell, stored
					            // by loadMap for a 255 in the file.
					            tile = cell&0x7f;
					            tile&=0xff;
					            if(tile!=127)
					            {
					            	// A tall tile grows upward from the row's bottom: a 32 pixel
					            	// image at pixelY 16 is anchored at 32 and covers 0 to 32.
					            	if(this.tileImages[tile].getHeight()>16)
								g.drawImage(this.tileImages[tile], pixelX, tileHeight, Graphics.LEFT|Graphics.BOTTOM);
								else g.drawImage(this.tileImages[tile], pixelX, pixelY, Graphics.LEFT|Graphics.TOP);
					            }

					            pixelX+=16;
			            }else//闪白
			            {
						// With visible false the tiles are skipped; under FLASH the screen is
						// filled white, while in FADEOUT only the characters are drawn.
						if(this.state == FLASH)
						{
							g.setColor(0xffffff);
							g.fillRect(0,0,this.host.screenWidth,this.host.screenHeight);
						}
			            }

			             //绘制角色
					 for(j = this.tileX; j < end_x;j++ )
			            {
			            
					if( j<0 )
					{
						continue;
					}

					c = Character.getAt(j,i);
					if(c != null)
					{
						if(c.visible)
						{
							c.draw(g);
							// The clip goes back to the full view after each character, so later
							// drawing is not cut by a clip the character left.
							g.setClip(0,0,this.viewWidth,this.viewHeight);
						}
						else showChar = c;
					}

			            }

				  // A character whose visible flag is false is still drawn: the last such one in
				  // the row is drawn after the row's other characters.
				  if(showChar!=null)
				  {
					  showChar.draw(g);
					  showChar = null;
			            g.setClip(0,0,this.viewWidth,this.viewHeight);

				  }

				pixelY+=16;
				tileHeight+=16;
			
				}
        }
        else
        {
				// Same as the branch above, with overlay cells also marked by white scanlines.
				for(; i< endY; i++)//行
				{
						if(i<0||i>=this.height)
						{
							pixelY+=16;
							tileHeight+=16;
							continue;
						}
			
						pixelX = this.offsetX;
		            j = this.tileX;
		            if(this.visible)
			            for(; j<end_x; j++)//列
			            {
							if(i<end_y && j>=0)
							{
					            cell = this.tiles[i][j];
					            tile = cell&0x7f;
					            tile&=0xff;
					            if(tile!=127)
					            {
							if(this.tileImages[tile].getHeight()>16)
								g.drawImage(this.tileImages[tile], pixelX, tileHeight, Graphics.LEFT|Graphics.BOTTOM);
								else g.drawImage(this.tileImages[tile], pixelX, pixelY, Graphics.LEFT|Graphics.TOP);
					            }
							}
						// overlay is indexed [row][col] like tiles, and any positive entry marks
						// the cell.
						if(this.overlay[i][j]>0)
						{
							// The scanlines cover a 15 by 14 area starting one pixel inside the
							// cell.
							this.drawScanlines(pixelX+1,pixelY+1,15,14,0xffffff,g);
						}

					            pixelX+=16;
			            }else//闪白
			            {
						if(this.state == FLASH)
						{
							g.setColor(0xffffff);
							g.fillRect(0,0,this.host.screenWidth,this.host.screenHeight);
						}
			            }

			             //绘制角色
					 for(j = this.tileX; j < end_x;j++ )
			            {
					c = Character.getAt(j,i);
					if(c != null)
					{
						if(c.visible)
						{
							c.draw(g);
							g.setClip(0,0,this.viewWidth,this.viewHeight);
						}
						else showChar = c;
					}

			            }

				  if(showChar!=null)
				  {
					  showChar.draw(g);
					  showChar = null;
			            g.setClip(0,0,this.viewWidth,this.viewHeight);
				  }

				pixelY+=16;
				tileHeight+=16;
				}

        }
	}

	
	/**
	 * 绘制地图所有地图块
	 * @param g
	 */
	public final void paintBase(Graphics g)
	{
		// Unlike paintTiles, all tiles are drawn first and all characters after, so characters
		// always appear above every tile, tall ones included.
		int end_x,end_y,endY;
		if((end_y=this.tileY+this.viewTilesH+2)>this.height)
		{		
			end_y = this.height;
		}
		if((end_x=this.tileX+this.viewTilesW)>this.width)
		{		
			end_x = this.width;
		}

			int pixelX,pixelY,i,j,tile,cell,tileHeight;
			Character c = null,showChar=null;
			pixelX = pixelY = i = j = tile =  0;
			endY = end_y;
        	if( endY+1 > this.height )
        		endY = this.height;
        	else endY += 1;
        pixelY = this.offsetY;
		tileHeight = this.offsetY+16;
        i = this.tileY;

			// Visibility is checked once for the whole map, so the white flash fill is drawn a
			// single time.
			if(this.visible)
			{//渲染地图静态区域
				for(; i< endY; i++)//行
				{
						if(i<0)
						{
							pixelY+=16;
							tileHeight+=16;
							continue;
						}
						pixelX = this.offsetX;
						j = this.tileX;
						for(; j<end_x; j++)//列
						{
								if( j<0 )
								{
										pixelX+=16;
										continue;
								}
	
								// Rows from end_y on draw no tiles; only the character pass below
								// uses them.
								if(i>=end_y)
								{
									continue;
								}
	
								cell = this.tiles[i][j];
								tile = cell&0x7f;
								tile&=0xff;
								if(tile!=127)
								{
									if(this.tileImages[tile].getHeight()>16)
										g.drawImage(this.tileImages[tile], pixelX, tileHeight, Graphics.LEFT|Graphics.BOTTOM);
									else g.drawImage(this.tileImages[tile], pixelX, pixelY, Graphics.LEFT|Graphics.TOP);
								}
		
								pixelX+=16;
						}
	
						pixelY+=16;
						tileHeight+=16;
				}
			}
			else
			{//闪白
				if(this.state==TileMap.FLASH)
				{
					g.setColor(0xffffff);
					g.fillRect(0,0,this.host.screenWidth,this.host.screenHeight);
				}
			}

		// Second pass over the same rows, including the extra row endY allows.
		for(i = this.tileY; i < endY;i++ )
		{
					if( i<0 )
					{
						continue;
					}

					for(j = this.tileX; j < end_x;j++ )
					{
				            
						if( j<0 )
						{
							continue;
						}

						c = Character.getAt(j,i);
						if(c != null)
						{
							if(c.visible)
							{
								c.draw(g);
								g.setClip(0,0,this.viewWidth,this.viewHeight);
							}
							else showChar = c;
						}
					}

				  if(showChar!=null)
				  {
					  showChar.draw(g);
					  showChar = null;
			        	g.setClip(0,0,this.viewWidth,this.viewHeight);

				  }


		}

	}

	/**
	 * 绘制地图子对象及其他占用地图块显示的标记
	 * @param g
	 * @param markOffsetX 标记集合中的列偏移量
	 * @param markOffsetY 标记集合中的行偏移量
	 * @param markers 标记集合
	 */
	public final void paintMarkers(Graphics g,byte markOffsetX,byte markOffsetY,byte[][] markers)
	{
					// Needs overlay to be set, since every drawn cell reads it. Each row draws
					// tiles, overlay scanlines, yellow marker boxes and then characters.
					int end_x,end_y,endY;
					if((end_y=this.tileY+this.viewTilesH+2)>this.height)
					{		
						end_y = this.height;
					}
					if((end_x=this.tileX+this.viewTilesW)>this.width)
					{		
						end_x = this.width;
					}

			int pixelX,pixelY,i,j,tile,cell,tileHeight;
			Character c = null,showChar=null;
			pixelX = pixelY = i = j = tile =  0;
			endY = end_y;
        	if( endY+1 > this.height )
        		endY = this.height;
        	else endY += 1;
        pixelY = this.offsetY;
		tileHeight = this.offsetY+16;
        i = this.tileY;

				for(; i< endY; i++)//行
				{
						if(i<0)
						{
							pixelY+=16;
							tileHeight+=16;
							continue;
						}
						pixelX = this.offsetX;
						j = this.tileX;
						for(; j<end_x; j++)//列
						{
								// When tileX is negative, the row's tiles and characters stop at
								// once rather than skipping columns.
								if( j<0 )
								{
										break;
								}
	
								if(i<end_y)
								{
								cell = this.tiles[i][j];
								tile = cell&0x7f;
								tile&=0xff;
								if(tile!=127)
								{
									if(this.tileImages[tile].getHeight()>16)
										g.drawImage(this.tileImages[tile], pixelX, tileHeight, Graphics.LEFT|Graphics.BOTTOM);
									else g.drawImage(this.tileImages[tile], pixelX, pixelY, Graphics.LEFT|Graphics.TOP);
								}
								}
		
								if(this.overlay[i][j]>0)
								{
									this.drawScanlines(pixelX+1,pixelY+1,14,14,0xffffff,g);
								}
									
								pixelX+=16;
						}
	
						for(int l=0;l<markers.length;l++)
						{
							// markers[l] holds a column and row shifted by markOffsetX and
							// markOffsetY; a marker is boxed on the row it lands on.
							if( (markers[l][1]+markOffsetY)==i )
							{
								g.setColor(0xffff00);
								// The box's x comes from the host's offset: column 3 with
								// markOffsetX 2 and mapOffsetX 40 gives 80 - 40 + 1 = 41; its y is
								// the row's pixelY.
								g.drawRect(((markers[l][0]+markOffsetX)<<4)-this.host.mapOffsetX+1,pixelY,14,14);
							}
						}

						for(j = this.tileX; j < end_x;j++ )
						{
				            
							if( j<0 )
							{
								break;
							}

							c = Character.getAt(j,i);
							if(c != null)
							{
								if(c.visible)
								{
									c.draw(g);
									g.setClip(0,0,this.viewWidth,this.viewHeight);
									
								}
								else showChar = c;
							}

						}

					if(showChar!=null)
					{
					  showChar.draw(g);
					  showChar = null;
				        g.setClip(0,0,this.viewWidth,this.viewHeight);

					}


						pixelY+=16;
						tileHeight+=16;
				}
	}

	/**
	 * 寻路(A*算法)
	 * @param startX 起点X(列)
	 * @param startY 起点Y(行)
	 * @param targetX 终点X(列)
	 * @param targetY 终点Y(行)
	 * @return 路线 坐标将存入byte数组中，下标0为X位置，下标1为Y位置
	 */
	public final Vector findPath(int startX,int startY,int targetX,int targetY)
	{
		//建立开放列表和关闭列表
		Hashtable openNodes = new Hashtable();
		Hashtable closeNodes = new Hashtable();
		Vector result;
		
		//初始化
		result = new Vector();
		// The heuristic is the Manhattan distance times 10, matching the 10 per step; from (2,3)
		// to (5,7) it is (3+4)*10 = 70.
		PathNode startNode = new PathNode(this,startX,startY,0,((Math.abs(targetX-startX)+Math.abs(targetY-startY))*10));
        this.putNode(startNode,openNodes);

		boolean found = false;
		//开始寻找
		byte[] surround = new byte[]{0,-1,-1,0,1,0,0,1};
		PathNode node,adjacentNode;
		while(openNodes.size()>0)
		{
			// Each step closes the open node with the lowest total; the search ends when the
			// target is closed or the open list empties.
			node = this.lowestCostNode(openNodes);
			this.removeNode(node,openNodes);
			this.putNode(node,closeNodes);

			if(node.col==targetX&&node.row==targetY)
			{
				found = true;
				break;
			}

			// i steps by 2 through the pairs; surround[i] is added to the row and surround[i+1] to
			// the column.
			for(int i=0;i<8;i+=2)
			{
					int _x,_y;
					if(node.row+surround[i]<0||node.row+surround[i]>=this.height)
						continue;

					if(node.col+surround[i+1]==node.col&&node.row+surround[i]==node.row)
						continue;

					if(node.col+surround[i+1]<0||node.col+surround[i+1]>=this.width)
						continue;

					// A negative tile byte has bit 7 set from loadMap's blocked bitmap, so such
					// cells are never entered; the start cell itself is not checked.
					if(this.tiles[node.row+surround[i]][node.col+surround[i+1]]<0 )
						continue;//地形不可行走

					if(this.getNode(_x=node.col+surround[i+1],_y=(node.row+surround[i]),closeNodes)!=null)
						continue;//已经在封闭列表中

					if((adjacentNode = this.getNode(_x,_y,openNodes))==null)
					{
						int total = (Math.abs(targetX-_x)+Math.abs(targetY-_y))*10;
						// Each of the four offsets changes only one coordinate, so a move here
						// costs 10.
						if(_x!=node.col&&_y!=node.row)
							adjacentNode = new PathNode(this,_x,_y,node.cost+14,total);
						else
							adjacentNode = new PathNode(this,_x,_y,node.cost+10,total);

						adjacentNode.parent = node;
						this.putNode(adjacentNode,openNodes);
					}else
					{
						//重新计算运动力
						int cost = 0;
						if(adjacentNode.col!=node.col&&adjacentNode.row!=node.row)
						{
							cost = node.cost+14;
						}else
						{
							cost = node.cost+10;
						}

						//如果它当前的路线运动力大于新路线的运动力，为它铺设一条新路线
						if(adjacentNode.cost>cost)
						{
							// A cheaper route through the current node replaces the parent and
							// updates total so lowestCostNode sees the new value.
							adjacentNode.cost = cost;
							adjacentNode.parent = node;
							adjacentNode.total = adjacentNode.cost+adjacentNode.heuristic;
						}
					}

				
			}
			

		}

		Vector target = new Vector();
		if(found)
		{
		    // Parent links lead from the target back to the start, whose parent is null.
		    node = this.getNode(targetX,targetY,closeNodes);
			while(node!=null)
			{
				// Coordinates are stored as bytes, so columns or rows above 127 come out negative.
				target.addElement(new byte[]{(byte)node.col,(byte)node.row});
				System.out.println(""+node.col+","+node.row);
				node = node.parent;
			}
		}

		int l;
		// Reversing makes the result run from start to target; it is empty when the target was not
		// reached and holds only the start when start and target are the same cell.
		for(l=target.size()-1;l>=0;l--)
		{
			result.addElement(target.elementAt(l));
		}

		return result;
	}

	final void putNode(PathNode node,Hashtable target)
	{
		// The key puts the column in the upper 16 bits and the row in the lower, giving each cell
		// its own key while both stay between 0 and 65535.
		target.put(new Integer((node.col<<16)+node.row),node);
	}

	final PathNode getNode(int x,int y,Hashtable target)
	{
			return (PathNode)target.get(new Integer((x<<16)+y));
	}

	final void removeNode(PathNode node,Hashtable target)
	{
			target.remove(new Integer((node.col<<16)+node.row));
	}

	final PathNode lowestCostNode(Hashtable target)
	{
			PathNode node = null;
			Enumeration et = target.elements();
			while(et.hasMoreElements())
			{
				PathNode e = (PathNode)et.nextElement();
				if(node==null)
					node = e;
				else{
					// With >= a tie goes to the later node in Hashtable enumeration order, which
					// the table does not fix.
					if(node.total>=e.total)
						node = e;
				}
			}

			return node;
	}
	/*
	 * 显示地图加载进度
	 */
	public final void run(){
		try {
			// k is picked once in 0 to 8 and passed to every showTip call of this load.
			int k = Math.abs(new Random().nextInt()%9);

			//读取进度指示
			int inputLength = 1;
			// The byte count at start is the progress total; it stays 1 when there is no stream.
			if(this.input!=null)
				inputLength = this.input.available();
			// Polls every 10 ms until loadMap has consumed the stream or set it to null; in holds the
			// stream read, as loadMap may clear the field between the check and the call.
			DataInputStream in;
			while((in = this.input)!=null && in.available()!=0)
			{
				host.showTip(k, inputLength-in.available(), inputLength);
				host.sleep(10);
			}
			// A last call reports the load as complete.
			host.showTip(k, inputLength,inputLength);
			host.sleep(10);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//加载地图数据
	final void loadMap() throws IOException
	{
			// Header: one skipped byte, width and height each stored minus one (0 to 255 gives 1
			// to 256), then two more skipped bytes.
			input.readByte();
			this.width = MathUtil.toUnsigned(input.readByte())+1;
			this.height = MathUtil.toUnsigned(input.readByte())+1;
			input.readByte();
			input.readByte();

			//图块组数量
			int tilesGroup = MathUtil.toUnsigned(input.readByte());
			//图块总数量
			int tileTotal = MathUtil.toUnsigned(input.readByte());
			int l,loadTotal=0;
			// One slot more than tileTotal: the constructor puts the blank image in the last one.
			this.tileImages = new Image[tileTotal+1];

			for(int i=0;i<tilesGroup;i++)
			{
				int groupW = MathUtil.toUnsigned(input.readByte());
				int groupH = MathUtil.toUnsigned(input.readByte());

				//图片名称
				String imgName = input.readUTF();

				
				//初始化shape图块
				Image img = ResourceLoader.getImage(new StringBuffer().append(imgName).append(".png").toString());
				// Each group's image is cut by GameScreen.splitImages and its pieces appended, so
				// tile IDs follow file order: groups of 8 and 4 pieces give IDs 0 to 7 and 8 to
				// 11.
				Image[] group = GameScreen.splitImages(img, groupW, groupH);

				System.arraycopy(group,0,this.tileImages,loadTotal,group.length);
				loadTotal+=group.length;
			}

			//读取动画效果块数量
			l = input.readByte();
			// The count is a signed byte, so 0 or a value above 127 leaves frameImages null and
			// animation off.
			if(l>0)
			{
				this.frameImages = new Image[l][];
				this.frameData = new byte[l][3];
				for(int i=0;i<l;i++)
				{
					// start is the static tile ID whose slot updateAnimation overwrites, and count
					// the number of frames, taken from tileImages start to start+count-1.
					byte start = input.readByte();
					byte count = input.readByte();
					//循环超始位置
					this.frameData[i][0] = 0;
					//循环次数
					this.frameData[i][1] = count;
					//所在地图静态图块
					this.frameData[i][2] = start;

					this.frameImages[i] = new Image[count];
					for(int j=0;j<count;j++)
					{
						// The frames are copied before any animation changes tileImages, so frame
						// 0 keeps the slot's original image.
						this.frameImages[i][j] = this.tileImages[j+start];
					}
				}
			}

			this.tiles = new byte[this.height][this.width];
			for(int i=0;i<this.height;i++)
				for(int j=0;j<this.width;j++)
				{
					int k = MathUtil.toUnsigned(input.readByte());
					// 255 marks an empty cell and is stored as 127, keeping bit 7 free for the
					// blocked flag.
					if(k == 255)
						this.tiles[i][j] = 127;
					else 
					this.tiles[i][j] = (byte)k;
				}

			//读取可行区域编码
			long[] tempData = new long[(l=(this.width*this.height)/64)+(((this.width*this.height)%64)>0?1:0)];
			// The blocked bitmap holds one bit per cell in ceil(width*height/64) longs: a 20 by 15
			// map has 300 cells, so 4 full longs and 1 partial.
			for(int i=0;i<tempData.length;i++)
				tempData[i] = input.readLong();
			for(int i=0;i<(this.width*this.height);i++)
			{
				// Cell i is row i/width, column i%width, and bit d of long c as read by
				// MathUtil.bitAt; for i = 70 on a 20 wide map that is row 3, column 10, long 1,
				// bit 6.
				int j = i/this.width;
				int k = i%this.width;
				int c = i/64;
				int d = i%64;		
				int bit = MathUtil.bitAt(tempData[c], d);	
				// A 1 bit becomes 0x80, making the tile byte negative; findPath then treats the
				// cell as blocked, and drawing masks the flag off.
				this.tiles[j][k] = (byte)(this.tiles[j][k]|((bit<<7)&0xff));
			}

			input.close();
			// Setting the field to null is what ends the progress loop in run.
			input = null;

	}
}
