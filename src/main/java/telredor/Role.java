package telredor;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A unit of the game: a party member, an enemy or an NPC. Adds what battles and the party's
 * walking need to Character.
 */
public abstract class Role extends Character {
	/** Tiles the unit may move in one battle turn. */
	byte moveSpeed;
	/** Skill ids. */
	byte[] skills;
	byte frame;
	/** The tile stood on before the current step; the member behind steps onto it. */
	int lastTileX, lastTileY;
	/** 1: follows the party member ahead. */
	byte mode;
	/** Place in the party, 0 the leader. */
	int partyIndex;

	protected Role(DataInputStream in, byte kind, boolean ensureLoaded) throws IOException {
		super(in, kind, ensureLoaded);
	}

	protected Role(int objectId, String name, byte typeId, byte x, byte y, byte facing, byte kind,
			boolean ensureLoaded) {
		super(objectId, name, typeId, x, y, facing, kind, ensureLoaded);
		lastTileX = x;
		lastTileY = y;
	}

	/** A follower steps onto the tile that the member ahead has just left. */
	final void chasePlayer() {
		Role ahead = game.party[partyIndex - 1];
		if (state == 1 || ahead.state != 1 || (ahead.lastTileX == tileX && ahead.lastTileY == tileY)) {
			return;
		}
		int dx = ahead.lastTileX - tileX;
		int dy = ahead.lastTileY - tileY;
		if (Math.abs(dx) + Math.abs(dy) != 1) {
			return;
		}
		lastTileX = tileX;
		lastTileY = tileY;
		startWalk(dx > 0 ? 0 : dx < 0 ? 1 : dy > 0 ? 2 : 3);
	}
}
