package telredor;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs of the game, run as a player would, in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
	@Test
	public void a01_startShowsAdvertThenIntroThenTitle() throws Exception {
		Emu.boot();
		assertEquals("AdvertTorpedoLi", Emu.firstScreen.getClass().getName());
		Emu.title();
		assertTrue(Emu.scenesSeen.contains(TitleScene.class));
	}

	@Test
	public void b01_newGameLoadsMapAndParty() throws Exception {
		GameController game = Emu.newGame();
		assertEquals(4, game.partySize);
		assertSame(game.party[0], Character.getAt(game.party[0].tileX, game.party[0].tileY));
	}
}
