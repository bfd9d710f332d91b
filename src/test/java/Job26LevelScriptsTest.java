import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 26: level scripts and cut-ins (a trigger starts a script, hero2 steps it). */
public class Job26LevelScriptsTest {

	@Test
	public void triggerRunsItsScriptThroughTheTextBoxes() throws Exception {
		GameHarness.toLevel(1);
		// level 2 (flying): the text trigger above the start runs script 1, lines 1..3
		GameHarness.screen.keyPressed(GameHarness.UP);
		assertTrue(GameHarness.runUntil(21, 60));
		GameHarness.screen.keyReleased(GameHarness.UP);
		assertNotNull(GameScreen.hero2);
		for (int i = 0; i < 20 && GameScreen.hero2 != null; i++) {
			GameHarness.press(GameHarness.FIRE);
			GameHarness.frames(30);
			GameHarness.press(GameHarness.FIRE);
		}
		assertNull(GameScreen.hero2);
		assertEquals(8, GameCanvas.gameState);
	}
}
