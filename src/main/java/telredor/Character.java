package telredor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import quickgame.client.GameScreen;
import quickgame.client.Sprite;
import quickgame.client.util.Queue;
import quickgame.client.util.StringTable;

public abstract class Character {

	/** Movement speed in pixels per frame tick */
	int moveStep;

	static Hashtable objectsById;
	static GameController game;
	static byte[][] terrain;
	static int mapWidth;
	static int mapHeight;
	static Character[][] grid;
	static TileMap tileMap;

	String name;
	int objectId;
	/** Current X position on tile grid */
	int tileX;
	/** Home X position (for NPC patrol radius) */
	int homeX;
	/** Current Y position on tile grid */
	int tileY;
	/** Home Y position (for NPC patrol radius) */
	int homeY;
	/**
	 * Pixels walked toward the next tile; increases by moveStep each tick and
	 * is reset to 0 once 16 pixels have been covered.
	 */
	int stepProgress;
	/** Current state (idle, walking, attacking, etc.) */
	byte state;
	/** Facing direction: 0=right, 1=left, 2=down, 3=up */
	int facing;
	/** Object kind; kind 2 wanders on its own and can be talked to. */
	byte kind;
	/** Next Character on the same grid tile (linked list) */
	Character nextInTile;
	/** AI movement command queue (direction, -1=pause, duration) */
	Queue moveQueue = new Queue();

	/** X offset, reset to 16 by updateAnim(). */
	int drawOffsetX;
	/** Y offset, reset to 16 by updateAnim(). */
	int drawOffsetY;
	/** Horizontal screen offset accumulated while the camera cannot scroll. */
	int pixelX;
	/** Vertical screen offset accumulated while the camera cannot scroll. */
	int pixelY;

	/** Sprite animations, indexed by direction and action. */
	Sprite[] animations;
	/** Currently active sprite animation. */
	Sprite currentAnim;
	/** Additional sprites. */
	Sprite[] extraAnims;
	/** Character type ID, used to load the sprite resource */
	byte typeId;
	/** Face image ID */
	byte faceId;
	/** Enables the wander AI for kind 2. */
	boolean aiEnabled = true;
	/** Whether to show name + HP/MP bars above the character */
	boolean showHud = false;

	/** Character class (0, 1 or 2); selects the HP/MP formulas */
	byte tier;
	/** Character level */
	byte level;
	/** Current HP */
	short hp;
	/** Maximum HP */
	short maxHp;
	/** Current MP */
	short mp;
	/** Maximum MP */
	short maxMp;
	/** Basic attack power */
	short attackPower;
	/** Defense */
	short defense;
	/** Accuracy */
	short accuracy;
	/** Evasion */
	short evasion;
	/** Extra stat */
	short extraStat;
	/** Inventory item IDs (0 = empty slot) */
	byte[] items;
	/**
	 * Optional walkability mask, [row][col]; values <= 0 are blocked.
	 * Used instead of terrain[] when set.
	 */
	byte[][] walkMask;

	/** Status effect sprite drawn above the character (null = none) */
	Sprite effect;
	/** Time when current effect was set */
	long effectStart;
	/** Character name color */
	int nameColor;
	/**
	 * Drawing mode: true = sprite with status effect,
	 * false = sprite with optional name and HP/MP bars.
	 */
	boolean visible = true;

	/** Status flag */
	byte statusFlag;
	/** Initial facing direction on construction. */
	byte initialFacing = 1;
	/** Initial state on construction. */
	byte initialState = 0;

	/** True for the types that use a single set of eight animations. */
	boolean eightAnims;
	/** Character last talked to. */
	public Character target;

	/** Screen pixel threshold before scrolling the map camera. */
	public static int moveThreshold = 0;

	/** Idle tick counter used by AI wander logic. */
	int idleTicks;
	/** True when the standing (idle) animation is playing. */
	boolean standing;
	/** State to return to when the attack animation ends. */
	byte stateBeforeAttack;
	private static Random random = new Random();
	protected Character(DataInputStream in, byte kind, boolean ensureLoaded)
			throws IOException {
		// This is only a default; loadState may overwrite it.
		this.facing = 2;
		this.moveStep = GameController.globalData[4];
		this.kind = kind;
		// Must run before loadAnimations, because typeId comes from the stream.
		loadState(in);
		if (typeId != -1) {
			loadAnimations(ensureLoaded);
		}
	}
	protected Character(int objectId, String name, byte typeId, byte startX,
			byte startY, byte facing, byte kind, boolean ensureLoaded) {
		this.moveStep = GameController.globalData[4];
		this.objectId = objectId;
		this.name = name;
		this.typeId = typeId;
		this.tileX = startX;
		this.tileY = startY;
		this.facing = facing;
		this.kind = kind;
		this.homeX = startX;
		this.homeY = startY;
		if (typeId != -1) {
			loadAnimations(ensureLoaded);
		}
	}

	// ===================== Construction helpers =====================

	/** Populates all fields from the stream. Must be called once per object. */
	public abstract void loadState(DataInputStream in) throws IOException;

	/** Sets a new status texture and records the start time. */
	public final void setEffect(Sprite texture) {
		this.effect = texture;
		this.effectStart = System.currentTimeMillis();
	}

	final void loadAnimations(boolean ensureLoaded) {
		// Loads only when asked and only if no animation is active yet. Types 21 and 4 get slots
		// 0..3 only, so setFacing falls back to the base animation for them.
		if (ensureLoaded && currentAnim == null) {
			animations = new Sprite[8];
			if (typeId != -2) {
				Sprite.loadSprite("r" + typeId, null, true);
			}
			if (typeId == 61
					|| typeId == 67) {
				eightAnims = true;
				for (int i = 0; i < 8; i++) {
					animations[i] = Sprite.getSprite("r" + typeId + "_" + i,
							false);
				}
			} else {
				animations[3] = Sprite.getSprite("r" + typeId + "_"
						+ 3, true);
				animations[2] = Sprite.getSprite("r" + typeId + "_"
						+ 2, true);
				animations[1] = Sprite.getSprite("r" + typeId + "_"
						+ 1, true);
				animations[0] = Sprite.getSprite("r" + typeId + "_"
						+ 0, true);
				if (typeId != 21
						&& typeId != 4) {
					animations[7] = Sprite.getSprite("r" + typeId + "_"
							+ 7, true);
					animations[6] = Sprite.getSprite("r" + typeId + "_"
							+ 6, true);
					animations[5] = Sprite.getSprite("r" + typeId + "_"
							+ 5, true);
					animations[4] = Sprite.getSprite("r" + typeId + "_"
							+ 4, true);
				}
			}
		}
		System.out.println("curDir: " + facing);
		updateAnim();
	}

	final void loadAllAnimations() {
		if (typeId != -2) {
			Sprite.loadSprite("r" + typeId, null, true);
		}
		animations = null;
		if (typeId == 0) {
			animations = new Sprite[18];
			int resourceIndex = 0;
			for (int i = 0; i < animations.length; i++) {
				// With altHeroSprites, slots 4..17 read resources 8..21, skipping resources 4..7.
				if (i == 4 && game.altHeroSprites) {
					resourceIndex = resourceIndex + 4;
				}
				animations[i] = Sprite.getSprite("r" + typeId + "_"
						+ resourceIndex, false);
				++resourceIndex;
			}
		} else if (typeId == 61
				|| typeId == 67) {
			eightAnims = true;
			animations = new Sprite[8];
			for (int i = 0; i < animations.length; i++) {
				animations[i] = Sprite.getSprite("r" + typeId + "_" + i,
						true);
			}
		} else {
			if (typeId == 2 || typeId == 3) {
				animations = new Sprite[17];
				for (int i = 0; i < animations.length; i++) {
					animations[i] = Sprite.getSprite("r" + typeId + "_" + i,
							false);
				}
			} else if (typeId == 4) {
				animations = new Sprite[29];
				for (int i = 0; i < animations.length; i++) {
					animations[i] = Sprite.getSprite("r" + typeId + "_" + i,
							false);
				}
			} else {
				animations = new Sprite[16];
				for (int i = 0; i < animations.length; i++) {
					animations[i] = Sprite.getSprite("r" + typeId + "_" + i,
							true);
				}
			}
		}
		updateAnim();
	}

	final void loadStats() {
		try {
			// Levels above 31 keep their current stats. A parse failure is only logged, and the
			// HP/MP formulas below still run with the old values.
			if (level <= 31) {
				StringTable stringTable;
				String csv;
				// Row level - 1 of this tier's table is "attack,defense,accuracy,evasion", for
				// example "12,5,8,3".
				attackPower = Short.parseShort((csv = (stringTable = new StringTable(
						"/dh_res/exp.s")).getString("" + tier, level - 1))
						.substring(0, csv.indexOf(',')));
				defense = Short.parseShort((csv = csv.substring(csv.indexOf(',')
						+ 1)).substring(0, csv.indexOf(',')));
				accuracy = Short.parseShort((csv = csv.substring(csv.indexOf(',')
						+ 1)).substring(0, csv.indexOf(',')));
				evasion = Short.parseShort(csv.substring(csv.indexOf(',') + 1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Example for tier 0, level 5, accuracy 8: maxHp = 50 + 40 = 90, and MP is fixed at 100.
		// HP and MP are refilled to their maximums. A tier outside 0..2 leaves HP and MP
		// unchanged.
		if (tier == 0) {
			maxHp = (short) (level * 10 + accuracy * 5);
			hp = maxHp;
			maxMp = 100;
			mp = maxMp;
		} else if (tier == 1) {
			maxHp = (short) (level * 8 + accuracy * 3);
			hp = maxHp;
			maxMp = (short) (20 + 10 * level + evasion * 2);
			mp = maxMp;
		} else if (tier == 2) {
			maxHp = (short) (level * 8 + accuracy * 4);
			hp = maxHp;
			maxMp = (short) (10 + 12 * level + evasion * 1);
			mp = maxMp;
		}
	}

	final int expRequired() {
		// For example, level 5 needs (15 + 7) * 5 = 110.
		return (level * 3 + 7) * level;
	}

	final void updateAnim() {
		if (eightAnims) {
			if (animations != null) {
				currentAnim = animations[3];
			}
			standing = true;
		} else if (animations != null) {
			currentAnim = animations[facing];
			setFacing(facing);
			currentAnim.animIndex = 1;
		}
		if (currentAnim != null) {
			syncAnimPosition();
		}
		state = 0;
		drawOffsetX = 16;
		drawOffsetY = 16;
		// Clearing the link means calling updateAnim, loadAnimations or loadAllAnimations on a
		// character already in a grid chain detaches everyone behind it.
		nextInTile = null;
	}

	public final void addItem(byte itemId) {
		for (int i = 0; i < items.length; i++) {
			// A full inventory drops the item without notice.
			if (items[i] == 0) {
				items[i] = itemId;
				return;
			}
		}
	}

	public final void setItem(int index, byte itemId) {
		items[index] = itemId;
	}

	public final void removeItem(byte itemId) {
		// Removes only the first match, then shifts the rest left so filled slots stay contiguous
		// with zeros at the end.
		for (int i = 0; i < items.length; i++) {
			if (items[i] == itemId) {
				for (int j = i; j < items.length - 1; j++) {
					items[j] = items[j + 1];
				}
				items[items.length - 1] = 0;
				return;
			}
		}
	}

	public final Image getFaceImage() {
		return GameScreen.loadImage("/dh_res/face/r" + faceId + ".png");
	}

	public final void setShowHud(boolean visible) {
		showHud = visible;
	}

	// ===================== Animation sync helpers =====================

	/** Resets currentAnim.anchorX/Y from the tile coordinates (16 pixels per tile). */
	public final void syncAnimPosition() {
		currentAnim.anchorX = tileX * 16;
		currentAnim.anchorY = tileY * 16;
	}

	// ===================== Grid management =====================

	public final void append(Character ch) {
		// Appends at the tail, so a tile's characters stay in arrival order and draw() paints
		// later arrivals on top.
		if (nextInTile != null) {
			nextInTile.append(ch);
		} else {
			nextInTile = ch;
		}
	}

	/**
	 * Returns the new head of the chain; the receiver itself is not used. target must be in the
	 * chain, otherwise the recursion reaches a null head and throws NullPointerException.
	 */
	public final Character removeFromChain(Character head, Character target) {
		if (head != target) {
			head.nextInTile = removeFromChain(head.nextInTile, target);
			return head;
		}
		return target.nextInTile;
	}

	// ===================== Input and Movement =====================

	/**
	 * Processes a key bit mask: 1/2/4/8 turn or walk up/down/left/right,
	 * 0x10 talks to the kind-2 character in front.
	 */
	public final void onKeyPressed(int keyCode) {
		if ((keyCode & 1) != 0) {
			// Any kind other than 0 walks at once. Kind 0 first only turns, and walks on a later
			// press once it already faces that way.
			if ((kind != 0 && canMove(3))
					|| (facing == 3 && canMove(3))) {
				startWalk(3);
				int nextOffsetY = game.mapOffsetY - moveStep;
				// The camera scrolls only if the next row is visible and pixelY has already
				// reached -moveThreshold. Otherwise the step goes into the character's screen
				// offset. The other three directions follow the same rule.
				if (tileMap.isRowVisible(nextOffsetY)
						&& pixelY <= -moveThreshold) {
					tileMap.scrollTo(game.mapOffsetX, nextOffsetY);
				} else {
					pixelY -= moveStep;
				}
			} else {
				setFacing(3);
			}
		} else if ((keyCode & 2) != 0) {
			if ((kind != 0 && canMove(2))
					|| (facing == 2 && canMove(2))) {
				startWalk(2);
				int nextOffsetY = game.mapOffsetY + moveStep;
				if (tileMap.isRowVisible(nextOffsetY)
						&& pixelY >= moveThreshold) {
					tileMap.scrollTo(game.mapOffsetX, nextOffsetY);
				} else {
					pixelY += moveStep;
				}
			} else {
				setFacing(2);
			}
		} else if ((keyCode & 4) != 0) {
			if ((kind != 0 && canMove(1))
					|| (facing == 1 && canMove(1))) {
				startWalk(1);
				int nextOffsetX = game.mapOffsetX - moveStep;
				if (tileMap.isColumnVisible(nextOffsetX)
						&& pixelX <= -moveThreshold) {
					tileMap.scrollTo(nextOffsetX, game.mapOffsetY);
				} else {
					pixelX -= moveStep;
				}
			} else {
				setFacing(1);
			}
		} else if ((keyCode & 8) != 0) {
			if ((kind != 0 && canMove(0))
					|| (facing == 0 && canMove(0))) {
				startWalk(0);
				int nextOffsetX = game.mapOffsetX + moveStep;
				if (tileMap.isColumnVisible(nextOffsetX)
						&& pixelX >= moveThreshold) {
					tileMap.scrollTo(nextOffsetX, game.mapOffsetY);
				} else {
					pixelX += moveStep;
				}
			} else {
				setFacing(0);
			}
		} else if ((keyCode & 0x10) != 0) {
			int targetX = tileX;
			int targetY = tileY;
			Character ch = null;
			switch (facing) {
			case 0:
				targetX++;
				// Only the side being stepped toward needs a bounds check, because the current
				// tile is inside the map.
				if (targetX != tileMap.width) {
					ch = grid[targetY][targetX];
				}
				break;
			case 1:
				targetX--;
				if (targetX >= 0) {
					ch = grid[targetY][targetX];
				}
				break;
			case 2:
				targetY++;
				if (targetY != tileMap.height) {
					ch = grid[targetY][targetX];
				}
				break;
			case 3:
				targetY--;
				if (targetY >= 0) {
					ch = grid[targetY][targetX];
				}
				break;
			}
			if (ch != null) {
				Character found = null;
				// Takes the first kind-2 character in the chain that is not type -2. That
				// character must implement DirectionTurner, or the cast throws ClassCastException.
				while (ch != null && found == null) {
					found = null;
					if (ch.kind == 2 && ch.typeId != -2) {
						found = ch;
					}
					ch = ch.nextInTile;
				}
				if (found != null) {
					this.target = found;
					((DirectionTurner)this.target).turn(facing);
					Stage.endTurn((byte) 1);
				}
			} else {
				// endTurn(1) runs when a match is found or the tile is empty, but not when the
				// tile holds only non-matching characters.
				Stage.endTurn((byte) 1);
			}
			game.gameClient.flushGraphics();
		}
	}

	/** Scrolls the camera, or shifts the screen offset, one step in the facing direction. */
	public final void scrollStep() {
		if (facing == 3) {
			int nextOffsetY = game.mapOffsetY - moveStep;
			if (tileMap.isRowVisible(nextOffsetY)
					&& pixelY <= -moveThreshold) {
				tileMap.scrollTo(game.mapOffsetX, nextOffsetY);
			} else {
				pixelY -= moveStep;
			}
		} else if (facing == 2) {
			int nextOffsetY = game.mapOffsetY + moveStep;
			if (tileMap.isRowVisible(nextOffsetY)
					&& pixelY >= moveThreshold) {
				tileMap.scrollTo(game.mapOffsetX, nextOffsetY);
			} else {
				pixelY += moveStep;
			}
		} else if (facing == 1) {
			int nextOffsetX = game.mapOffsetX - moveStep;
			if (tileMap.isColumnVisible(nextOffsetX)
					&& pixelX <= -moveThreshold) {
				tileMap.scrollTo(nextOffsetX, game.mapOffsetY);
			} else {
				pixelX -= moveStep;
			}
		} else if (facing == 0) {
			int nextOffsetX = game.mapOffsetX + moveStep;
			if (tileMap.isColumnVisible(nextOffsetX)
					&& pixelX >= moveThreshold) {
				tileMap.scrollTo(nextOffsetX, game.mapOffsetY);
			} else {
				pixelX += moveStep;
			}
		}
	}

	/** Advances animation, movement and wander AI by one frame tick. */
	public final void update() {
		if (state == 1) {
			stepMove();
		} else if (state == 0) {
			if (kind == 2 && aiEnabled) {
				if (idleTicks > 0) {
					idleTicks--;
				} else if (moveQueue.isEmpty()) {
					setStandAnim();
					wander();
				} else {
					// Queue entries are Bytes: a direction, or -1 followed by a pause length, so
					// the two pause entries must stay adjacent. A direction refused by canMove is
					// dropped, not retried. stepMove runs at once, so movement starts on this
					// tick.
					byte direction = ((Byte)moveQueue.dequeue()).byteValue();
					if (direction != -1) {
						if (canMove(direction)) {
							startWalk(direction);
							stepMove();
						}
					} else {
						idleTicks = ((Byte)moveQueue.dequeue()).byteValue();
				}
				}
			} else if (!standing) {
				setStandAnim();
			}
			if (standing) {
				advanceIdleFrame();
				return;
			}
		} else if (state == 4) {
			advanceFrame();
			// The check is for equality with animCount, because advanceFrame increments one past
			// the last frame.
			if (currentAnim.animIndex == currentAnim.animCount) {
				setIdle();
			}
		} else if (state == 6
				|| state == 5) {
			advanceFrame();
			if (currentAnim.animIndex == currentAnim.animCount) {
				endAttack();
			}
		} else if (state == 3) {
			if (standing) {
				advanceIdleFrame();
				return;
			}
		} else {
			if (state == 7) {
				return;
			}
			if (state == 17) {
				advanceFrame();
				return;
			}
			if (state == 19) {
				advanceFrame();
				return;
			}
			if (state == 20) {
				// State 20 holds on its last frame until something else changes the state. State 8
				// returns to idle at that point.
				if (currentAnim.animIndex < currentAnim.animCount - 1) {
					advanceFrame();
					return;
				}
			} else if (state == 8) {
				if (currentAnim.animIndex < currentAnim.animCount - 1) {
					advanceFrame();
					return;
				}
				state = 0;
				setStandAnim();
			}
		}
	}

	/**
	 * Plays the one-shot animation at index 16 (types 0 to 4 only);
	 * update() returns to the idle state after its last frame.
	 */
	final void playDeath() {
		// Index 16 exists only in arrays of 17 or more slots.
		if (typeId > 4) {
			return;
		}
		int anchorX = currentAnim.anchorX;
		int anchorY = currentAnim.anchorY;
		currentAnim = animations[16];
		currentAnim.animIndex = 0;
		state = 8;
		currentAnim.anchorX = anchorX;
		currentAnim.anchorY = anchorY;
	}

	/**
	 * Plays a one-shot action animation based on the given step type.
	 * Preserves the current anchor position across the animation switch.
	 *
	 * @param stepType -39/-40/-41 → directional set starting at index 17
	 *                 -51 → fixed index 17
	 *                 other → directional animation (facing+8 index)
	 *                 With eight animations, -1 → index 4 and -2 → index 5.
	 */
	public final void playAnimation(byte stepType) {
		if (eightAnims) {
			int anchorX = currentAnim.anchorX;
			int anchorY = currentAnim.anchorY;
			if (stepType == -1) {
				currentAnim = animations[4];
			} else if (stepType == -2) {
				currentAnim = animations[5];
			}
			currentAnim.animIndex = 0;
			state = 4;
			currentAnim.anchorX = anchorX;
			currentAnim.anchorY = anchorY;
			return;
		}

		int anchorX = currentAnim.anchorX;
		int anchorY = currentAnim.anchorY;
		if (stepType == -39 || stepType == -40 || stepType == -41) {
			// Maps -39, -40 and -41 to blocks of four from index 17: -39 gives 17 + facing, -40
			// gives 21 + facing, -41 gives 25 + facing. Facing 3 with -41 reaches index 28, which
			// only the 29-slot array of type 4 holds.
			currentAnim = animations[17 + (-stepType - 39) * 4 + facing];
			setShowHud(false);
		} else {
			if (stepType == -51) {
				currentAnim = animations[17];
				setShowHud(false);
			} else {
				currentAnim = animations[facing + 8];
			}
		}
		currentAnim.animIndex = 0;
		state = 4;
		currentAnim.anchorX = anchorX;
		currentAnim.anchorY = anchorY;
	}

	/** Returns to idle (standing) state without resetting the anchor position. */
	public final void setIdle() {
		currentAnim.animIndex = 0;
		if (eightAnims) {
			setRestAnim();
		} else {
			setFacing(facing);
		}
		state = 3;
	}

	/**
	 * Starts the attack animation (index 6, or facing + 12 after turning to
	 * the given direction) and remembers the current state for endAttack().
	 */
	public final void startAttack(int direction) {
		Sprite attackAnim;
		// With eight animations, the direction is ignored and facing is kept.
		if (eightAnims) {
			(attackAnim = animations[6]).animIndex = 0;
		} else {
			setFacing(direction);
			attackAnim = animations[facing + 12];
		}
		// Saved so endAttack can resume it; for example, attacking while walking returns to state
		// 1.
		stateBeforeAttack = state;
		state = 6;
		// The anchor is copied before the switch, so the sprite stays in place on screen.
		attackAnim.anchorX = currentAnim.anchorX;
		attackAnim.anchorY = currentAnim.anchorY;
		currentAnim = attackAnim;
	}

	/** Restores the idle pose and the state saved by startAttack(). */
	public final void endAttack() {
		if (eightAnims) {
			setRestAnim();
		} else {
			currentAnim.animIndex = 0;
			setFacing(facing);
		}
		state = stateBeforeAttack;
		System.out.println("endByAttack: " + state);
	}

	// ===================== AI movement =====================

	/**
	 * Generates one wander segment and enqueues it into moveQueue.
	 * Picks a random direction and constrains the walk within 5 tiles of home
	 * and inside the map boundaries.
	 */
	private void wander() {
		byte direction = 0;
		int offset = 0;
		// nextInt() % 10 lies in -9..9, so abs gives 0..9. Only 9 pauses, one chance in ten; 0..8
		// go on to a random direction, 0..3.
		offset = Math.abs(random.nextInt() % 10);
		if (offset >= 9) {
			// 10 % chance: pause (two-element sequence)
			moveQueue.enqueue(new Byte((byte) -1));
			// Read back as idleTicks, this is 100 update() calls without movement. It is a byte,
			// so a pause is at most 127 ticks.
			moveQueue.enqueue(new Byte((byte) 100));
			return;
		}
		direction = (byte) Math.abs(random.nextInt() % 4);
		while (true) {
			// Check immediate next tile; pick another direction if > 5 tiles from home
			int nextX = tileX;
			int nextY = tileY;
			if (direction == 3) {
				nextY--;
			} else if (direction == 2) {
				nextY++;
			} else if (direction == 1) {
				nextX--;
			} else if (direction == 0) {
				nextX++;
			}
			// Only the first tile is checked here; the full walk length is checked below.
			if (Math.abs(nextX - homeX) <= 5 && Math.abs(nextY - homeY) <= 5) {
				break;
			}
			direction = (byte) Math.abs(random.nextInt() % 4);
		}
		// Walk 0–4 steps in chosen direction
		offset = Math.abs(random.nextInt() % 5);
		while (true) {
			int endX = tileX;
			int endY = tileY;
			if (direction == 3) {
				endY -= offset;
			} else if (direction == 2) {
				endY += offset;
			} else if (direction == 1) {
				endX -= offset;
			} else if (direction == 0) {
				endX += offset;
			}
			// The end tile must be within 5 tiles of home on both axes and strictly inside the
			// map; > 0 also keeps it off row and column 0. Offset 0 passes whenever the current
			// tile does, which ends the retries.
			if (Math.abs(endX - homeX) <= 5 && Math.abs(endY - homeY) <= 5
					&& endX > 0 && endX < mapWidth && endY > 0 && endY < mapHeight) {
				break;
			}
			offset = Math.abs(random.nextInt() % 5);
		}
		for (int i = 0; i < offset; i++) {
			moveQueue.enqueue(new Byte(direction));
		}
	}

	/** Sets the walkability mask. [row][col] values <= 0 are blocked. */
	public final void setWalkMask(byte[][] mask) {
		walkMask = mask;
	}

	/**
	 * Returns true if the tile one step in `direction` is inside the map and traversable.
	 * When walkMask is set, the tile must have a positive mask value and any
	 * occupant must be of the same kind. Otherwise the terrain value must be
	 * non-negative and any occupant must be of type -2.
	 */
	public final boolean canMove(int direction) {
		int nextX = tileX;
		int nextY = tileY;
		if (direction == 3) {
			nextY--;
			if (nextY < 0) {
				return false;
			}
		} else if (direction == 2) {
			nextY++;
			if (nextY >= mapHeight) {
				return false;
			}
		} else if (direction == 1) {
			nextX--;
			if (nextX < 0) {
				return false;
			}
		} else if (direction == 0) {
			nextX++;
			if (nextX >= mapWidth) {
				return false;
			}
		}
		// Only the head of the destination chain is tested as the occupant. grid is indexed
		// [row][col].
		Character occupant = grid[nextY][nextX];
		if (walkMask != null) {
			if (walkMask[nextY][nextX] <= 0) {
				return false;
			}
			if (occupant == null || kind == occupant.kind) {
				return true;
			}
			return false;
		}
		if (terrain[nextY][nextX] >= 0) {
			if (occupant == null || occupant.typeId == -2) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Transitions the character into the walking state, updating the facing
	 * direction and swapping to the matching sprite animation.
	 * Does nothing if already walking.
	 */
	public final void startWalk(int direction) {
		if (state != 1) {
			state = 1;
			if (facing != direction) {
				setFacing(direction);
			}
			Sprite currentSprite = currentAnim;
			currentAnim = animations[facing];
			currentAnim.anchorX = currentSprite.anchorX;
			currentAnim.anchorY = currentSprite.anchorY;
			standing = false;
		}
	}

	/**
	 * Enters the walking state in the given direction, switching to the
	 * animation at index 1 if not already walking.
	 */
	public final void walkTo(int direction) {
		if (state != 1) {
			Sprite currentSprite = currentAnim;
			currentAnim = animations[1];
			currentAnim.animIndex = 0;
			currentAnim.anchorX = currentSprite.anchorX;
			currentAnim.anchorY = currentSprite.anchorY;
			standing = false;
		}
		state = 1;
		// Facing changes without swapping the animation; index 1 is used for every direction.
		facing = direction;
	}

	/** Plays the animation at index 0 once (state 17). */
	public final void playHurt() {
		state = 17;
		Sprite currentSprite = currentAnim;
		currentAnim = animations[0];
		currentAnim.animIndex = 0;
		currentAnim.anchorX = currentSprite.anchorX;
		currentAnim.anchorY = currentSprite.anchorY;
	}

	/** Plays the animation at index 2 once (state 19). */
	public final void playCast() {
		state = 19;
		Sprite currentSprite = currentAnim;
		currentAnim = animations[2];
		currentAnim.animIndex = 0;
		currentAnim.anchorX = currentSprite.anchorX;
		currentAnim.anchorY = currentSprite.anchorY;
	}

	/** Switches to the standing idle animation (index 3) and sets standing=true. */
	final void setRestAnim() {
		Sprite currentSprite = currentAnim;
		currentAnim = animations[3];
		currentAnim.animIndex = 0;
		currentAnim.anchorX = currentSprite.anchorX;
		currentAnim.anchorY = currentSprite.anchorY;
		standing = true;
	}

	final void playSpecial() {
		if (state != 20) {
			Sprite currentSprite = currentAnim;
			currentAnim = animations[7];
			currentAnim.animIndex = 0;
			currentAnim.anchorX = currentSprite.anchorX;
			currentAnim.anchorY = currentSprite.anchorY;
			state = 20;
		}
	}

	/**
	 * Advances the step-movement animation by one frame increment.
	 * After 16 pixels the character returns to the idle state.
	 */
	public final void stepMove() {
		// stepProgress is compared with 16 by equality, so moveStep must divide 16. With a step of
		// 3, progress goes 15 then 18, and a step up or left never changes the grid cell.
		stepProgress += moveStep;
		if (facing == 3) {
			currentAnim.anchorY -= moveStep;
			if (stepProgress == 16) {
				// Up and left relink the grid cell only after the full 16 pixels. Down and right
				// relink on the first tick, when stepProgress equals moveStep.
				moveTo(this, tileX, tileY - 1);
			}
		} else if (facing == 2) {
			currentAnim.anchorY += moveStep;
			if (stepProgress == moveStep) {
				moveTo(this, tileX, tileY + 1);
			}
		} else if (facing == 1) {
			currentAnim.anchorX -= moveStep;
			if (stepProgress == 16) {
				moveTo(this, tileX - 1, tileY);
			}
		} else if (facing == 0) {
			currentAnim.anchorX += moveStep;
			if (stepProgress == moveStep) {
				moveTo(this, tileX + 1, tileY);
			}
		}
		advanceFrame();
		if (currentAnim.animIndex >= currentAnim.animCount) {
			currentAnim.animIndex = 0;
		}
		if (stepProgress >= 16) {
			if (this instanceof Hero) {
				game.heroStepDone = true;
			}
			state = 0;
			stepProgress = 0;
		}
	}

	private long lastTick;
	/**
	 * Advances the animation by one frame if at least 150
	 * milliseconds have elapsed since the last tick.
	 */
	public final void advanceFrame() {
		long now = System.currentTimeMillis();
		// lastTick is shared with advanceIdleFrame, so switching between them can delay the next
		// frame. Frame timing follows wall-clock time, not the number of update() calls.
		if (now - lastTick >= 150L) {
			lastTick = now;
			currentAnim.animIndex++;
		}
	}
	/**
	 * Same as advanceFrame() but waits 500 milliseconds for a slower
	 * idle standing animation.
	 */
	public final void advanceIdleFrame() {
		long now = System.currentTimeMillis();
		if (now - lastTick >= 500L) {
			lastTick = now;
			currentAnim.nextFrame();
		}
	}

	/**
	 * Updates the facing direction and switches to animations[facing + 4]
	 * if present, otherwise to animations[facing].
	 */
	public final void setFacing(int direction) {
		facing = direction;
		if (currentAnim != null) {
			// Index facing + 4 must exist, so animations needs at least 8 slots.
			if (animations[facing + 4] != null) {
				Sprite currentSprite = currentAnim;
				currentAnim = animations[facing + 4];
				currentAnim.anchorX = currentSprite.anchorX;
				currentAnim.anchorY = currentSprite.anchorY;
				currentAnim.animIndex = 0;
			} else {
				Sprite currentSprite = currentAnim;
				currentAnim = animations[facing];
				currentAnim.anchorX = currentSprite.anchorX;
				currentAnim.anchorY = currentSprite.anchorY;
				currentAnim.animIndex = 1;
			}
		}
	}

	/**
	 * Updates the facing direction and switches to animations[facing]
	 * (the base directional animation).
	 */
	public final void setFacingNoReset(int direction) {
		facing = direction;
		if (currentAnim != null) {
			Sprite currentSprite = currentAnim;
			currentAnim = animations[facing];
			currentAnim.anchorX = currentSprite.anchorX;
			currentAnim.anchorY = currentSprite.anchorY;
			currentAnim.animIndex = 1;
		}
	}

	/**
	 * Switches to animations[facing + 4] for the standing/idle pose,
	 * preferring the dedicated standing animation and falling back to the
	 * base directional animation.
	 */
	public final void setStandAnim() {
		if (currentAnim != null) {
			currentAnim.animIndex = 1;
			if (animations[facing + 4] != null) {
				Sprite currentSprite = currentAnim;
				currentAnim = animations[facing + 4];
				currentAnim.anchorX = currentSprite.anchorX;
				currentAnim.anchorY = currentSprite.anchorY;
				standing = true;
			} else {
				Sprite currentSprite = currentAnim;
				currentAnim = animations[facing];
				currentAnim.anchorX = currentSprite.anchorX;
				currentAnim.anchorY = currentSprite.anchorY;
			}
		}
	}

	/** Sets the sprite's anchor X to mapOffsetX + x. */
	public final void placeX(int x) {
		// Converts a screen x into map pixels.
		currentAnim.anchorX = game.mapOffsetX + x;
	}

	/** Sets the sprite's anchor Y to mapOffsetY + y. */
	public final void placeY(int y) {
		currentAnim.anchorY = game.mapOffsetY + y;
	}

	// ===================== Serialisation =====================

	/** Serialises the character's mutable runtime state to the stream. */
	public void writeState(DataOutputStream out) throws IOException {
		// Field order must match readState exactly. objectId, typeId, level and tier are single
		// bytes, so an objectId outside -128..127 reads back changed; 200 becomes -56.
		out.writeByte(objectId);
		out.writeByte(typeId);
		out.writeUTF(name);
		out.writeByte(level);
		out.writeByte(tier);
		out.writeShort(maxHp);
		out.writeShort(hp);
		out.writeShort(maxMp);
		out.writeShort(mp);
		out.writeShort(attackPower);
		out.writeShort(defense);
		out.writeShort(accuracy);
		out.writeShort(evasion);
		out.writeShort(extraStat);
	}

	/** Restores the character's mutable runtime state from the stream. */
	public final void readState(DataInputStream in) throws IOException {
		objectId = in.readByte();
		typeId = in.readByte();
		name = in.readUTF();
		level = in.readByte();
		tier = in.readByte();
		maxHp = in.readShort();
		hp = in.readShort();
		maxMp = in.readShort();
		mp = in.readShort();
		attackPower = in.readShort();
		defense = in.readShort();
		accuracy = in.readShort();
		evasion = in.readShort();
		extraStat = in.readShort();
	}

	/**
	 * Draws the character sprite, then either the status effect (visible)
	 * or the optional name and HP/MP bars, then the rest of the tile chain.
	 */
	public final void draw(Graphics graphics) {
		// On this branch currentAnim must be non-null.
		if (visible) {
			int x = currentAnim.anchorX - game.mapOffsetX;
			int y = currentAnim.anchorY - game.mapOffsetY;
			if (typeId == -2) {
				currentAnim.draw(x + 4, y, graphics);
			} else {
				try {
					currentAnim.draw(x + 8, y + 16, graphics);
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("error: " + name);
				}
			}
			if (effect != null) {
				effect.draw(x - 2, y - 32 - 8, graphics);
				// The effect expires 2000 ms after setEffect. It advances only on draws where the
				// elapsed milliseconds are even.
				if (System.currentTimeMillis() - effectStart >= 2000L) {
					effect = null;
				} else if ((System.currentTimeMillis() - effectStart) % 2L == 0L) {
					effect.nextFrame();
				}
			}
		} else if (currentAnim != null) {
			int x = currentAnim.anchorX - game.mapOffsetX;
			int y = currentAnim.anchorY - game.mapOffsetY;
			currentAnim.draw(x + 8, y + 16, graphics);
			if (showHud) {
				graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
				graphics.setColor(nameColor);
				x += 8;
				y -= 64;
				if (eightAnims) {
					y -= 32;
				}
				GameScreen.drawOutlinedString(name, x, y, nameColor, 0,
						Graphics.HCENTER | Graphics.TOP, graphics);
				y += GameScreen.fontHeight + 2;
				// Equals 40 * hp / maxHp; for example, hp 50 of 200 gives a 10-pixel fill. The
				// product 400000 * hp fits in an int only while hp is at most 5368. maxHp must not
				// be 0. The fill is red.
				drawBar(x - 20, y, 40, 4, 40 * hp * 10000 / maxHp / 10000, 0,
						0xff0000, graphics);
				// Same scaling as the HP bar, with mp and maxMp; the fill is blue.
				drawBar(x - 20, y + 8, 40, 4, 40 * mp * 10000 / maxMp / 10000,
						0, 0x0033ff, graphics);
			}
		}
		// The rest of the tile chain is drawn after this character, so it paints over it.
		if (nextInTile != null) {
			nextInTile.draw(graphics);
		}
	}

	/** Draws an HP/MP bar with a yellow background and colored fill. */
	static final void drawBar(int x, int y, int width, int height, int value,
			int borderColor, int fillColor, Graphics graphics) {
		graphics.setColor(0xffff00);
		graphics.fillRect(x, y, width + 1, height);
		graphics.setColor(borderColor);
		graphics.drawRect(x, y, width + 1, height);
		graphics.setColor(fillColor);
		graphics.fillRect(x + 1, y + 1, value, height - 1);
	}

	// ===================== Static access =====================

	/** Shared reference to the game controller. */
	public static final void setGame(GameController g) {
		game = g;
	}

	/** Clears all static world data (terrain + entity registry + grid). */
	public static final void clearWorld() {
		terrain = null;
		objectsById = null;
		grid = null;
	}

	/**
	 * Caches the static TileMap for Character use (terrain, mapWidth/Height)
	 * and creates an empty registry and grid.
	 */
	public static final void setMap(TileMap map) {
		tileMap = map;
		mapWidth = tileMap.width;
		mapHeight = tileMap.height;
		terrain = tileMap.tiles;
		// Replacing the registry and grid drops every character from the previous map.
		objectsById = new Hashtable();
		grid = new Character[mapHeight][mapWidth];
	}

	// ======= World state management (static) =======

	/** Registers a character into the world grid; appends to chain if the tile is occupied. */
	public final static void addToWorld(Character ch) {
		// A second character with the same objectId replaces the first in the registry, but both
		// stay in the grid.
		objectsById.put(new Integer(ch.objectId), ch);
		int x = ch.tileX;
		int y = ch.tileY;
		if (grid[y][x] != null) {
			grid[y][x].append(ch);
		} else {
			grid[y][x] = ch;
		}
	}

	/** Looks up a character by object ID; returns null if not found. */
	public final static Character findById(int objectId) {
		return (Character) objectsById.get(new Integer(objectId));
	}

	/** Returns the head of the chain at grid position (x, y). */
	public final static Character getAt(int x, int y) {
		return grid[y][x];
	}

	/** Removes a character from the world registry and its current grid chain position. */
	public final static void removeFromWorld(Character ch) {
		objectsById.remove(new Integer(ch.objectId));
		int x = ch.tileX;
		int y = ch.tileY;
		Character head = grid[y][x];
		grid[y][x] = head.removeFromChain(head, ch);
	}

	/** Removes a character by object ID; no-op if not found. */
	public final static void removeById(int objectId) {
		Character ch = findById(objectId);
		if (ch != null) {
			removeFromWorld(ch);
		}
	}

	/**
	 * Moves a character to a new grid cell, unlinking from its old cell chain
	 * and relinking at the new position.
	 */
	public final static void moveTo(Character ch, int newX, int newY) {
		if (ch.tileX != newX || ch.tileY != newY) {
			int oldX = ch.tileX;
			int oldY = ch.tileY;
			// The unlink uses the old coordinates, so tileX and tileY change only after relinking.
			Character head = grid[oldY][oldX];
			grid[oldY][oldX] = head.removeFromChain(head, ch);
			// Cleared before appending so the mover does not carry the characters behind it, and
			// the new chain cannot loop back on itself.
			ch.nextInTile = null;
			if (grid[newY][newX] != null) {
				grid[newY][newX].append(ch);
			} else {
				grid[newY][newX] = ch;
			}
			ch.tileX = newX;
			ch.tileY = newY;
		}
	}

	/** Calls update() on every registered character. */
	public final static void updateAll() {
		// Hashtable enumeration order is unspecified, so characters update in no fixed order.
		// moveTo changes only the grid, not this table.
		for (Enumeration entries = objectsById.elements(); entries
				.hasMoreElements();) {
			Character ch = (Character) entries.nextElement();
			ch.update();
		}
	}
}
