import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: awards (22): the list from the main menu, and newly earned awards after a level. */
public class Job10AwardsTest {

	private static int[] flags() throws Exception {
		return (int[]) GameHarness.get(GameScreen.class, "achievementFlags");
	}

	private static void mainMenu() throws Exception {
		if (GameHarness.screen == null) {
			GameHarness.toMainMenu();
		}
		GameScreen.handleKey(2);
		GameHarness.frames(2);
	}

	@Test
	public void listFromMainMenuBackReturns() throws Exception {
		mainMenu();
		for (int i = 0; i < 6; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		assertEquals(22, GameCanvas.gameState);
		GameHarness.frames(20);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(22, GameCanvas.gameState);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(2, GameCanvas.gameState);
	}

	/**
	 * At the results: award 0 for 7 pickups, 1 on hard, 2 on hard at level 1 with more than one
	 * pickup. A new award shows first; fire after the fade marks it shown and saves it.
	 */
	@Test
	public void resultsEarnAwardsByTheirRules() throws Exception {
		mainMenu();
		int[][] cases = { { 6, 1, 0 }, { 7, 1, 0 }, { 1, 2, 1 }, { 2, 2, 1 }, { 2, 2, 0 } };
		int[][] earned = { { 0, 0, 0 }, { 1, 0, 0 }, { 0, 1, 0 }, { 0, 1, 1 }, { 0, 1, 0 } };
		for (int i = 0; i < cases.length; i++) {
			GameHarness.set(GameScreen.class, "achievementFlags", new int[3]);
			GameScreen.scores[0] = cases[i][0];
			GameScreen.difficulty2 = cases[i][1];
			GameScreen.levelIndex2 = cases[i][2];
			// the results screen, as the level end opens it
			GameScreen.handleKey(15);
			assertArrayEquals("case " + i, earned[i], flags());
			assertEquals("case " + i, i == 0 ? 15 : 22, GameCanvas.gameState);
		}
		GameHarness.frames(3);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(22, GameCanvas.gameState);
		GameHarness.frames(10);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(15, GameCanvas.gameState);
		assertArrayEquals(new int[] { 0, 2, 0 }, flags());
		assertEquals(2, GameScreen.saveData[130]);
	}
}
