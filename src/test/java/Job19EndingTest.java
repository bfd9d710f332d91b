/*
 * Drives one run from boot through the level select into the last level and its ending: save bytes
 * unlock the select, level 7 is finished at its end trigger, and the results lead into the ending
 * states, with the save marked as finished and FIRE opening the credits before the sequence
 * returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 19: ending sequence (24, 25, 1). */
public class Job19EndingTest {

	@Test
	public void finishingTheLastLevelPlaysTheEndingAndCredits() throws Exception {
		GameHarness.boot();
		// Byte 69 unlocks every level in the level select.
		GameScreen.saveData[69] = 1;
		// Byte 14 holds the furthest level reached.
		GameScreen.saveData[14] = 7;
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.runUntil(18, 100);
		GameHarness.frames(5);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.runUntil(2, 200));
		// Main menu: Continue, New game, Level select.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(19, GameCanvas.gameState);
		// Seven DOWN presses move the select from level 0 to level 7.
		for (int i = 0; i < 7; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		assertEquals(7, GameScreen.levelIndex);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.runUntil(9, 5));
		// The stage card stays up once the level is built, until FIRE.
		GameHarness.frames(100);
		GameHarness.hold(GameHarness.FIRE, 1);
		assertTrue(GameHarness.runUntil(8, 5));
		GameScreen.hero.posX = 830;
		for (int i = 0; i < 20 && GameCanvas.gameState == 8; i++) {
			GameHarness.hold(GameHarness.RIGHT, 2);
		}
		assertEquals(15, GameCanvas.gameState);
		GameHarness.frames(20);
		// Two presses pass the tally and its confirmation.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(24, GameCanvas.gameState);
		assertEquals("game finished", 1, GameScreen.saveData[15]);
		assertTrue(GameHarness.runUntil(25, 400));
		GameHarness.press(GameHarness.FIRE);
		assertTrue("credits", GameHarness.runUntil(6, 5));
		assertTrue(GameHarness.runUntil(25, 400));
	}
}
