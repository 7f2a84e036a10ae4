package telredor;

/** A character that turns to face whoever talks to it. */
interface DirectionTurner {
	/** @param facing the facing of the one who talks to it */
	void turn(int facing);
}
