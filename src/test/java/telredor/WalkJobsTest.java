/*
 * Checks a new game's map, party and money, then walking by key presses: turning without stepping,
 * a follower blocking a step, map scrolling, the stop at the trees by the right edge, and
 * followers trailing one tile apart.
 */
package telredor;

import static org.junit.Assert.*;

import org.junit.Test;

/** A new game and walking on the map, as a player would in MicroEmulator. */
public class WalkJobsTest {
	@Test
	public void newGameLoadsMapAndPartyAroundTheLeader() throws Exception {
		GameController game = Emu.newGame();
		assertEquals(24, game.map.width);
		assertEquals(20, game.map.height);
		assertEquals(4, game.partySize);
		for (int i = 0; i < game.partySize; i++) {
			assertSame(game.party[i], Character.findById(game.party[i].objectId));
		}
		assertEquals(500, game.itemCounts[0]);
		assertEquals(10, game.itemCounts[114]);
		// Tiles are 16 px, so the leader on tile 8 draws at 128 - 48 = 80; the map starts scrolled
		// by 48.
		assertEquals(80, game.party[0].tileX * 16 - game.mapOffsetX);
	}

	@Test
	public void walkingTurnsThenStepsScrollsStopsAtEdgesAndFollowers() throws Exception {
		final GameController game = Emu.newGame();
		final Hero leader = game.party[0];
		assertEquals(0, leader.facing);
		Emu.press(52);
		assertEquals(1, leader.facing);
		// The first 4 only turns; the second steps into a follower and is refused.
		Emu.press(52);
		assertEquals("the follower behind blocks the step", 8, leader.tileX);
		Emu.press(54);
		assertEquals(8, leader.tileX);
		// After a turn, a second 6 steps right and the map scrolls past 48.
		Emu.press(54);
		assertTrue(leader.tileX > 8);
		assertTrue(game.mapOffsetX > 48);
		// Presses 6 until tileX stops changing.
		for (int last = -1; last != leader.tileX;) {
			last = leader.tileX;
			Emu.press(54);
			Thread.sleep(100);
		}
		assertEquals("trees stand at the edge", 22, leader.tileX);
		// The scroll stops at the map width, 24 × 16 = 384 px, minus the screen width.
		assertEquals(24 * 16 - game.screenWidth, game.mapOffsetX);
		Emu.until("the followers", new Emu.Condition() {
			public boolean holds() {
				return game.party[1].tileX == 21 && game.party[2].tileX == 20 && game.party[3].tileX == 19;
			}
		}, 3000);
	}
}
