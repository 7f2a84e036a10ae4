/*
 * Loads skill definitions from a string table resource and caches them in a static Hashtable keyed
 * by a Byte of the skill id. The constructor parses the row "sk<id>", including comma-separated
 * lists of target offsets. computeTargets turns those offsets into map tiles around a user,
 * turning them by facing for kind 0, and countTargets counts kind-0 characters on those tiles.
 * loadSprite fetches the effect sprite into a temporary table and keeps one entry; update then
 * advances it every 150 ms, and drawSprite and drawEffects draw it. A skill with nextLevel > 0
 * links to id - 1, which loadSkillChain loads as well.
 */
package telredor;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import quickgame.client.Sprite;
import quickgame.client.util.StringTable;

public final class Skill
{
	String name;
	String description;
	byte skillId;	//技能编号

// 技能类型：2为医疗术，其余为攻击类；为0时效果随人物方向偏移
	byte kind;
	/**
	 * offsetsX and offsetsY are parallel, one pair per target tile relative to the user, sized by
	 * the count in row[4].
	 */
	byte[] offsetsX;
	byte[] offsetsY;
	byte range;		//远程移动半径
	byte spCost;		//sp消耗
	short bonus;		//攻击加成/医疗加成
	Sprite sprite;
	/**
	 * Only a value of 1 makes loadSprite fetch an effect sprite.
	 */
	byte hasSprite;
	byte cooldown;
	byte duration;
	byte maxTargets;
	short nextLevel; //大于0时存在编号为skillId-1的关联技能

/**
 * Cache shared by all loaders. loadSkill and loadSkillChain create it when first needed, and
 * clearAll drops it.
 */
static Hashtable skills;
/**
 * 0 means the frame timer has not started yet.
 */
private long lastUpdate;

static Hashtable sprites;

Skill(byte skillId, StringTable st)
{
	this.skillId = skillId;
	// Columns 0 to 14 are read in fixed order; a missing column or a bad number throws, and the
	// static loaders catch that.
	String[] row = st.getStrings(new StringBuffer().append("sk").append(skillId).toString());
	this.name = row[0];
	this.description = row[1];
	this.kind = Byte.parseByte(row[2]);
	byte greenOrRed = Byte.parseByte(row[3]);
	byte targetCount = Byte.parseByte(row[4]);
	String xOffsets = row[5];
	String yOffsets = row[6];
	this.offsetsX = new byte[targetCount];
	this.offsetsY = new byte[targetCount];
	if(targetCount == 1)
	{
		offsetsX[0] = Byte.parseByte(xOffsets);
		offsetsY[0] = Byte.parseByte(yOffsets);
	}
	else
	{
		int a;
		int b;
		int p = 0;
		// For n targets the first n - 1 values are cut off before each comma and the last is the
		// remainder, e.g. "1,-1,2" with 3 targets gives 1, -1, 2.
		for(p = 0; p < targetCount - 1; p++)
		{
			a = xOffsets.indexOf(',');
			b = yOffsets.indexOf(',');
			offsetsX[p] = Byte.parseByte(xOffsets.substring(0, a));
			offsetsY[p] = Byte.parseByte(yOffsets.substring(0, b));
			xOffsets = xOffsets.substring(a + 1);
			yOffsets = yOffsets.substring(b + 1);
		}
		offsetsX[p] = Byte.parseByte(xOffsets);
		offsetsY[p] = Byte.parseByte(yOffsets);
	}
	this.range = Byte.parseByte(row[7]);
	this.spCost = Byte.parseByte(row[8]);
	this.bonus = Short.parseShort(row[9]);
	this.hasSprite = Byte.parseByte(row[10]);
	this.cooldown = Byte.parseByte(row[11]);
	this.duration = Byte.parseByte(row[12]);
	this.maxTargets = Byte.parseByte(row[13]);
	this.nextLevel = Short.parseShort(row[14]);
	row = null;
}

final int countTargets(byte ax, byte ay, byte facing)
{
	byte[][] tiles = computeTargets(ax, ay ,facing);
	int n =0;
	for(int i = 0; i < tiles.length; i++)
	{
		// Tiles off the map are skipped; only characters whose kind is 0 are counted.
		if(tiles[i][0] == -1 || tiles[i][1] == -1) continue;
		Character c = Character.getAt(tiles[i][0], tiles[i][1]);
		if(c != null)
		{
			if(c.kind == 0) n++;
		}
	}

	return n;
}

/**
 * 从源坐标计算目标坐标，物理攻击类技能按人物方向facing调整偏移，越界的坐标记为-1
 */
final byte[][] computeTargets(byte ax, byte ay, byte facing)
{
	int c = offsetsX.length;
	byte[] tempX = offsetsX;
	byte[] tempY = offsetsY;
	byte tx, ty;
	int dx = 1;
	int dy = 1;

	byte[][] tiles = new byte[c][2];

	// For kind 0, facing 1 mirrors x, facing 2 swaps the axes, facing 3 swaps them and negates y,
	// and other facings keep the offsets as they are. Offset (1, 0) thus lands on ax+1, ax-1, ay+1
	// or ay-1.
	if(this.kind == 0)
	{
		if(facing == 3) //up
		{
			tempX = offsetsY;
			tempY = offsetsX;
			dy = -1;
		}
		else if(facing == 2) // down
		{
			tempX = offsetsY;
			tempY = offsetsX;
		}
		else if(facing == 1)
		{
			dx = -1;
		}
	}

	for(int i = 0; i < c; i++)
	{
	//人物坐标加上偏移量得到目标坐标
		tx = (byte)(ax + (tempX[i] * dx));
		// Results are cast to byte before the bounds check; any tile outside mapWidth by mapHeight
		// is marked -1 in both slots.
		ty = (byte)(ay + (tempY[i] * dy));
		if(tx < 0 || tx >= Character.mapWidth
			|| ty < 0 || ty >= Character.mapHeight)
		{
			tiles[i][0] = tiles[i][1] = -1;
			continue;
		}
		tiles[i][0] = tx;
		tiles[i][1] = ty;
	}
	return tiles;
}


	final void update()
	{
		long now = System.currentTimeMillis();
		// The first call only starts the timer; the frame advances once at least 150 ms have
		// passed.
		if(lastUpdate == 0) lastUpdate = now;
		if(now - lastUpdate >= 150)
		{
			lastUpdate = now;
			this.sprite.advanceFrame();
		}
	}

	final void loadSprite(int colour)
	{
		if(sprites == null) sprites = new Hashtable();
		// -35和-50使用下一个编号的资源
		int spriteId = skillId;
				if(spriteId == -35) spriteId++;
				else if(spriteId == -50) spriteId++;
		String n = new StringBuffer().append("eff").append(spriteId).toString();
		if(this.hasSprite == 1)
		{
			Sprite.loadSprite(n, sprites, false);
			// Kind 0 picks the colour variant named "eff<id>-<colour>"; only that one reference is
			// kept, since the table is cleared afterwards.
			if(kind == 0) n = new StringBuffer(n).append("-").append(colour).toString();
			this.sprite = (Sprite)sprites.get(n);
		}
		// When hasSprite is not 1, sprite keeps whatever value it had before.
		System.out.println(new StringBuffer().append("get sprite: ").append(n).append(sprite != null?" ok!":" false!").toString());
		sprites.clear();
	}

	final void clearSprite()
	{
		this.sprite = null;
	}

	final String describe()
	{
		String s = null;
		// Kind 2 uses healing labels and every other kind uses attack labels. With nextLevel > 0,
		// the stats of skill id - 1 are appended, so that skill must already be cached, which
		// loadSkillChain provides.
		if(this.kind == 2)
		{
			s = new StringBuffer().append(this.description).append("\n医疗能力:").append(this.bonus).append("\n远程医疗移动半径:").append(this.range).toString();
			s = new StringBuffer().append(s).append("\nSP消耗:").append(this.spCost).toString();
			if(this.nextLevel > 0)
			{
				Skill next = getSkill((byte)(skillId - 1));
				s = new StringBuffer().append(s).append("\n下一等级\n医疗加成:").append(next.bonus).toString();
				s = new StringBuffer().append(s).append("\n远程医疗移动半径:").append(next.range).toString();
			}
		}
		else
		{
			s = new StringBuffer().append(this.description).append("\n攻击加成:").append(this.bonus).append("\n远程攻击移动半径:").append(this.range).toString();
			s = new StringBuffer().append(s).append("\nSP消耗:").append(this.spCost).toString();
			if(this.nextLevel > 0)
			{
				Skill next = getSkill((byte)(skillId - 1));
				s = new StringBuffer().append(s).append("\n下一等级\n攻击加成:").append(next.bonus).toString();
				s = new StringBuffer().append(s).append("\n远程攻击移动半径:").append(next.range).toString();
			}
		}
		return s;
	}

	/**
	 *
	 * @param x int  技能作用起点x
	 * @param y int	技能作用起点y
	 * @param facing int  技能效果图精灵所在对象的方向，根据不同的技能类型，决定偏移量
	 */
	final void drawSprite(int x, int y, int facing, Graphics g)
	{
		// Kind 0 sprites shift 24 px up or down for facings 3 and 2, 16 px left for facing 1, and
		// 16 px right otherwise.
		if(kind == 0)	//如果是物理攻击类的
		{
			if(facing == 3) //up
			{
				y -= 24;
			}
			else if(facing == 2) // down
			{
				y += 24;
			}
			else if(facing == 1)
			{
				x -= 16;
			}
			else
			{
				x += 16;
			}
		}
		this.sprite.draw(x, y, g);
	}

	/**
	 * 画目标效果图
	 * @param targets Character[]
	 * @param targetCount int
	 * @param cameraX int
	 * @param cameraY int
	 * @param g Graphics
	 */
	final void drawEffects(Character[] targets, int targetCount, int cameraX, int cameraY, Graphics g)
	{
		int cx, cy;
		for(int i = 0; i < targetCount; i++)
		{
			// Each target's effect is drawn at its animation anchor minus the camera, plus 8 px on
			// each axis.
			cx = targets[i].currentAnim.anchorX - cameraX;
			cy = targets[i].currentAnim.anchorY - cameraY;
			cx += 8;
			cy += 8;
			this.sprite.draw(cx, cy, g);
		}
	}

	static final void clearAll()
	{
		if(skills != null)
		{
			skills.clear();
			skills = null;
		}
	}

	static final StringTable openSkillFile()
	{
		try {
			// On failure the stack trace is printed and null is returned.
			return new StringTable("/dh_res/skills.s");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	static final void loadSkillsFor(Character c, StringTable st)
	{
		byte[] a = c.items;
		for(int i = 0; i < a.length; i++)
		{
			// Zero entries are skipped as empty slots.
			if(a[i] != 0) loadSkill(a[i], st);
		}


	}

	static final void loadSkill(byte skillId, StringTable st)
	{
		try
		{
			if(skills == null) skills = new Hashtable();
			Byte key = new Byte(skillId);
			// Ids already cached are not parsed again; exceptions are printed and swallowed, so
			// one bad row doesn't stop the caller's loop.
			if(!skills.containsKey(key))
			{
				Skill s = new Skill(skillId, st);
				skills.put(key, s);
				s = null;
			}
			else
			{
				System.out.println(new StringBuffer().append("skill ").append(skillId).append(" is in memory,not to load!").toString());
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	static final void loadUnitSkillChains(Character c, StringTable st)
	{
		byte[] a = c.items;
		for(int i = 0; i < a.length; i++)
		{
			if(a[i] != 0)
			{
				loadSkillChain(a[i], st);
			}
		}
	}

	static final void loadSkillChain(byte skillId, StringTable st)
	{
		try
		{
			if(skills == null) skills = new Hashtable();
			Byte key = new Byte(skillId);
			if(!skills.containsKey(key))
			{
				Skill s = new Skill(skillId, st);
				skills.put(key, s);
				// Recurses down through id - 1 while nextLevel > 0, stopping at the first id
				// already cached.
				if(s.nextLevel > 0) loadSkillChain((byte)(skillId - 1), st);
				s = null;
			}
			else
			{
				System.out.println(new StringBuffer().append("skill ").append(skillId).append(" is in memory,not to load!").toString());
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	static final Skill getSkill(byte skillId)
	{
		// Id 0 yields null; for any other id the cache must already exist.
		if(skillId == 0) return null;
		return (Skill)skills.get(new Byte(skillId));
	}

	static final String getName(byte skillId)
	{
		// Unlike getSkill, there is no check for id 0, and the skill must already be cached.
		Skill skill = (Skill)skills.get(new Byte(skillId));
		return skill.name;
	}
}
