import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: intro story (20), before the first level of a new game. */
public class Job06IntroTest {

	/** New game (no progress), normal difficulty, the first option: the intro. */
	private static void intro() throws Exception {
		if (GameHarness.screen == null) {
			GameHarness.toMainMenu();
		}
		GameScreen.changeState(2);
		GameHarness.frames(2);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(20, GameCanvas.gameState);
	}

	private static int step() throws Exception {
		return ((Integer) GameHarness.get(GameScreen.class, "sequenceStep")).intValue();
	}

	/** Portraits fade in, the wrapped story is typed out; the left soft key at the end starts the level. */
	@Test
	public void storyPlaysThroughThenLeftSoftStartsTheLevel() throws Exception {
		intro();
		String text = (String) GameHarness.get(GameScreen.class, "fullText");
		assertTrue(text.indexOf('\n') > 0);
		assertTrue(text.length() > 100);
		for (int i = 0; i < 1000 && step() < 5; i++) {
			GameHarness.frames(1);
		}
		assertEquals(5, step());
		assertEquals(20, GameCanvas.gameState);
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals(9, GameCanvas.gameState);
	}

	/** The left soft key skips one step at a time (the last skip also leaves); back leaves at once. */
	@Test
	public void leftSoftSkipsStepsAndBackLeaves() throws Exception {
		intro();
		for (int i = 1; i < 4; i++) {
			GameHarness.press(GameHarness.LEFT_SOFT);
			assertEquals(i + 1, step());
		}
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertEquals(9, GameCanvas.gameState);
		intro();
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(9, GameCanvas.gameState);
	}
}
