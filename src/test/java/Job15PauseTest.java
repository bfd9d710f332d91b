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
		int x = GameScreen.hero.posX;
		// the level below the menu, dimmed once: it stays the same and does not go black
		GameHarness.frames(3);
		int[] world = GameHarness.pixels(0, 180, 320, 20);
		GameHarness.hold(GameHarness.RIGHT, 30);
		assertEquals("world frozen while paused", x, GameScreen.hero.posX);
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
		// Restart level's confirmation and the options list leave the dimmed level around them, not the list
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.frames(3);
		assertTrue("confirmation over the dimmed level", brightest(48, 12) <= 128);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.frames(3);
		assertTrue("options over the dimmed level", brightest(148, 28) <= 128);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		// Minimised and restored twice as MicroEmulator does it: pauseApp, startApp and the events it queues.
		GloftASBR midlet = new GloftASBR();
		java.lang.reflect.Field screen = GloftASBR.class.getDeclaredField("screen");
		screen.setAccessible(true);
		screen.set(midlet, GameHarness.screen);
		for (int i = 0; i < 2; i++) {
			midlet.pauseApp();
			GameHarness.frames(2);
			midlet.startApp();
			GameHarness.hostEvents();
			GameHarness.frames(1);
			assertEquals(14, GameCanvas.gameState);
			GameHarness.press(GameHarness.RIGHT_SOFT);
			assertEquals(8, GameCanvas.gameState);
		}
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals("play runs and pauses again", 14, GameCanvas.gameState);
	}

	/** The brightest colour channel in the rows of the menu's width. */
	private static int brightest(int y, int h) {
		int max = 0;
		for (int p : GameHarness.pixels(66, y, 190, h)) {
			max = Math.max(max, Math.max((p >> 16) & 255, Math.max((p >> 8) & 255, p & 255)));
		}
		return max;
	}
}
