import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 1: start, boot loading (0), exit (11). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Job01StartTest {

	@Test
	public void bootReachesSoundPrompt() throws Exception {
		GameHarness.boot();
		assertEquals(23, GameCanvas.gameState);
		// a new (empty) record store gives normal difficulty
		assertEquals(1, GameScreen.difficulty);
		assertTrue(((String[]) GameHarness.get(GameScreen.class, "textTable"))[77].indexOf("1.0") >= 0);
	}

	/** Main menu, last row (exit), yes in the confirmation: state 11 ends the frame loop. */
	@Test
	public void exitConfirmedEndsTheLoop() throws Exception {
		GameHarness.toMainMenu();
		for (int i = 0; i < 12; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		assertEquals(28, GameCanvas.gameState);
		assertEquals(13, GameScreen.messageLine);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(11, GameCanvas.gameState);
		GameHarness.frames(1);
		assertEquals(-1, GameCanvas.gameState);
	}
}
