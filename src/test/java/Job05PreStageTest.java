import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: pre-stage option list (30), unlock notice (10). */
public class Job05PreStageTest {

	private static int itemCount() throws Exception {
		return ((Integer) GameHarness.get(GameScreen.class, "itemCount")).intValue();
	}

	/** Continue opens the list; the cursor picks an option and fire starts the level. */
	@Test
	public void continueListsOptionsAndStartsTheLevel() throws Exception {
		GameHarness.mainMenu(5);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.frames(1);
		assertEquals(30, GameCanvas.gameState);
		assertEquals(3, itemCount());
		for (int i = 0; i < 3; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		assertEquals(2, GameScreen.preStageChoice);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(9, GameCanvas.gameState);
		assertEquals(2, GameScreen.preStageChoice);
		assertEquals(5, GameScreen.levelIndex);
	}

	/** One row per threshold {0, 2, 5, 7} below furthest + 1, all four with byte 69; back leaves. */
	@Test
	public void rowCountFollowsProgress() throws Exception {
		int[] furthest = { 1, 2, 4, 5, 6, 7, 1 };
		int[] rows = { 1, 2, 2, 3, 3, 4, 4 };
		for (int i = 0; i < furthest.length; i++) {
			GameHarness.mainMenu(furthest[i]);
			GameScreen.saveData[69] = (byte) (i == furthest.length - 1 ? 1 : 0);
			GameHarness.press(GameHarness.FIRE);
			GameHarness.frames(1);
			assertEquals(30, GameCanvas.gameState);
			assertEquals("furthest " + furthest[i], rows[i], itemCount());
			GameHarness.press(GameHarness.RIGHT_SOFT);
			assertEquals(2, GameCanvas.gameState);
		}
		GameScreen.saveData[69] = 0;
	}

	/** Finishing level 1 reaches level 2, a threshold: the notice, then the list with one more row. */
	@Test
	public void reachingAThresholdShowsTheUnlockNotice() throws Exception {
		GameHarness.mainMenu(1);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(1, GameScreen.levelIndex);
		// the results screen, as the level end opens it
		GameScreen.changeState(15);
		GameHarness.frames(30);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(10, GameCanvas.gameState);
		assertEquals(2, GameScreen.saveData[14]);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.frames(1);
		assertEquals(30, GameCanvas.gameState);
		assertEquals(2, itemCount());
	}
}
