import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 17: death, game over / failed, retry (12, 13). */
public class Job17DeathRetryTest {

	/** Health to zero, the death animation to game over (12), then yes (retry) back to play. */
	private static void dieAndRetry() {
		PlayerSprite.damage(100);
		assertTrue(GameHarness.runUntil(12, 60));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.runUntil(8, 10));
	}

	@Test
	public void retryRestartsAtTheStartOrResumesFromTheTouchedCheckpoint() throws Exception {
		GameHarness.toPlay();
		GameHarness.hold(GameHarness.RIGHT, 3);
		dieAndRetry();
		assertEquals("no checkpoint: level start", 40, GameScreen.hero.posX2);
		// The checkpoint stands at x 460, y 280.
		GameScreen.hero.posX2 = 462;
		GameHarness.frames(3);
		assertEquals(1, GameScreen.readShort(GameScreen.saveData, 16));
		assertEquals(460, GameScreen.readShort(GameScreen.saveData, 24));
		dieAndRetry();
		assertEquals(460, GameScreen.hero.posX2);
		assertEquals(280, GameScreen.hero.posY);
	}
}
