import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: level load, stage card, teardown (9). */
public class Job13LevelLoadTest {

	@Test
	public void playLoadsLevelZeroBehindTheStageCardAndFireStartsIt() throws Exception {
		GameHarness.toMainMenu();
		for (int i = 0; i < 3 && GameCanvas.gameState != 9; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		assertEquals(9, GameCanvas.gameState);
		assertEquals(0, GameScreen.levelIndex);
		GameHarness.frames(100);
		// The card stays up once the level is built, until FIRE.
		assertEquals(9, GameCanvas.gameState);
		assertNotNull(GameScreen.hero);
		GameHarness.hold(GameHarness.FIRE, 1);
		assertTrue(GameHarness.runUntil(8, 5));
		assertEquals(40, GameScreen.hero.posX);
		assertTrue(GameScreen.objectCount > 0);
	}
}
