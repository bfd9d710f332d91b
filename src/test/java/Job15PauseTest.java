import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: pause menu (14), hide/show notify. */
public class Job15PauseTest {

	@Test
	public void leftSoftPausesBackResumesAndAnInterruptionReturnsPaused() throws Exception {
		GameHarness.toPlay();
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals(14, GameCanvas.gameState);
		int x = GameScreen.hero.posX2;
		// the level below the menu, dimmed once: it stays the same and does not go black
		GameHarness.frames(3);
		int[] world = GameHarness.pixels(0, 180, 320, 20);
		GameHarness.hold(GameHarness.RIGHT, 30);
		assertEquals("world frozen while paused", x, GameScreen.hero.posX2);
		assertTrue(java.util.Arrays.equals(world, GameHarness.pixels(0, 180, 320, 20)));
		assertTrue("dimmed, not black", (world[320 * 10 + 10] & 0xFFFFFF) != 0);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertTrue(GameHarness.runUntil(8, 5));
		// An interruption in play (hideNotify) comes back (showNotify) to the pause menu.
		GameHarness.screen.hideNotify();
		GameHarness.frames(2);
		GameHarness.screen.showNotify();
		GameHarness.frames(1);
		assertEquals(14, GameCanvas.gameState);
	}
}
