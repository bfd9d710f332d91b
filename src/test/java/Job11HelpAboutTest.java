import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: help (5), about / credits (6). */
public class Job11HelpAboutTest {

	/**
	 * Help turns through four pages both ways and back returns to the menu; about scrolls its text
	 * and back returns. No frame fails to draw.
	 */
	@Test
	public void helpPagesTurnAboutScrollsBackReturns() throws Exception {
		GameHarness.toMainMenu();
		assertEquals("", GameHarness.errorsDuring(() -> {
			for (int i = 0; i < 7; i++) {
				GameHarness.press(GameHarness.DOWN);
			}
			GameHarness.press(GameHarness.FIRE);
			assertEquals(5, GameCanvas.gameState);
			String[] pages = (String[]) GameHarness.get(GameScreen.class, "helpLines");
			assertTrue(pages[1].indexOf(((String[]) GameHarness.get(GameScreen.class, "textTable"))[98]) > 0);
			int[] right = { 1, 2, 3, 0 };
			for (int i = 0; i < 4; i++) {
				GameHarness.press(GameHarness.RIGHT);
				assertEquals(right[i], GameScreen.cursorIndex);
			}
			GameHarness.press(GameHarness.LEFT);
			assertEquals(3, GameScreen.cursorIndex);
			GameHarness.press(GameHarness.RIGHT_SOFT);
			assertEquals(2, GameCanvas.gameState);
			for (int i = 0; i < 8; i++) {
				GameHarness.press(GameHarness.DOWN);
			}
			GameHarness.press(GameHarness.FIRE);
			assertEquals(6, GameCanvas.gameState);
			GameHarness.frames(60);
			GameHarness.hold(GameHarness.UP, 30);
			GameHarness.hold(GameHarness.DOWN, 30);
			assertEquals(6, GameCanvas.gameState);
			GameHarness.press(GameHarness.RIGHT_SOFT);
			assertEquals(2, GameCanvas.gameState);
		}));
	}
}
