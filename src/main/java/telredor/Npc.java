package telredor;

import java.io.DataInputStream;

import quickgame.client.util.Queue;

/**
 * A wandering NPC (kind 2) read from the NPC table; it turns to face the hero who talks to it.
 * The row is objectId, name, typeId, x, y, facing, action, action argument, words.
 */
final class Npc extends Role implements DirectionTurner {
	/** 0 talks only, 1 opens a store, 2 starts a battle. */
	final byte action;
	final String actionArg;
	final String words;

	Npc(String[] row) {
		super(Integer.parseInt(row[0]), row[1], Byte.parseByte(row[2]), Byte.parseByte(row[3]),
				Byte.parseByte(row[4]), Byte.parseByte(row[5]), (byte) 2, true);
		action = Byte.parseByte(row[6]);
		actionArg = row[7];
		words = row[8];
	}

	public final void loadState(DataInputStream in) {
	}

	public final void turn(int facing) {
		moveQueue = new Queue();
		idleTicks = 100;
		if (state != 1) {
			setFacing(facing ^ 1);
		}
	}
}
