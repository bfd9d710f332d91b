import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: score table (4): best totals per level, one page per difficulty. */
public class Job09ScoreTableTest {

	private static int get(String name) throws Exception {
		return ((Integer) GameHarness.get(GameScreen.class, name)).intValue();
	}

	/**
	 * Opens on the current difficulty's page; left/right wrap through the three pages, up/down
	 * scroll the eight levels six at a time; back leaves. No frame fails to draw.
	 */
	@Test
	public void pagesWrapRowsScrollBackLeaves() throws Exception {
		GameHarness.toMainMenu();
		for (int level = 0; level < 8; level++) {
			GameScreen.saveData[80 + 16 + 2 * level] = (byte) (10 + level);
		}
		assertEquals("", GameHarness.errorsDuring(() -> {
			for (int i = 0; i < 5; i++) {
				GameHarness.press(GameHarness.DOWN);
			}
			GameHarness.press(GameHarness.FIRE);
			assertEquals(4, GameCanvas.gameState);
			assertEquals(GameScreen.difficulty, get("scoreTableDifficulty"));
			for (int i = 1; i <= 3; i++) {
				GameHarness.press(GameHarness.RIGHT);
				assertEquals((GameScreen.difficulty + i) % 3, get("scoreTableDifficulty"));
			}
			GameHarness.press(GameHarness.LEFT);
			GameHarness.press(GameHarness.LEFT);
			assertEquals((GameScreen.difficulty + 1) % 3, get("scoreTableDifficulty"));
			for (int i = 0; i < 3; i++) {
				GameHarness.press(GameHarness.DOWN);
			}
			assertEquals(2, GameScreen.cursorIndex);
			GameHarness.frames(10);
			GameHarness.press(GameHarness.UP);
			assertEquals(1, GameScreen.cursorIndex);
			GameHarness.press(GameHarness.RIGHT_SOFT);
			assertEquals(2, GameCanvas.gameState);
		}));
	}
}
