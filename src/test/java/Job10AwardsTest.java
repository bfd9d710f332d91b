import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		GameScreen.changeState(2);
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
	 * On level 2 each flier the hero's bubbles beat (fire held) counts as a foe beaten
	 * (scores[0]): seven or more earn award 0, whose screen opens at the goal.
	 */
	@Test
	public void fliersTheBubblesBeatEarnTheFirstAward() throws Exception {
		GameHarness.toLevel(1);
		GameHarness.set(GameScreen.class, "achievementFlags", new int[3]);
		for (int f = 0; f < 300 && (GameCanvas.gameState == 8 || GameCanvas.gameState == 21); f++) {
			// the fliers walk their ledges right above the hero, in its bubbles' path
			for (int i = 0; i < GameScreen.objectCount; i++) {
				if (GameScreen.objects[i] != null && GameScreen.objects[i].kind == 9) {
					GameScreen.objects[i].posX = GameScreen.hero.posX;
				}
			}
			// fire shoots, and taps the stage's text box (state 21) on
			GameHarness.hold(GameHarness.FIRE, 1);
		}
		assertTrue("foes beaten: " + GameScreen.scores[0], GameScreen.scores[0] >= 7);
		assertEquals("each counted on the HUD too", GameScreen.scores[0], GameScreen.scores[4]);
		assertEquals(22, GameCanvas.gameState);
		assertArrayEquals(new int[] { 1, 0, 0 }, flags());
	}

	/**
	 * At the results: award 0 for 7 foes beaten, 1 on hard, 2 on hard at level 1 with more than
	 * one foe beaten. A new award shows first; fire after the fade marks it shown and saves it.
	 */
	@Test
	public void resultsEarnAwardsByTheirRules() throws Exception {
		mainMenu();
		int[][] cases = { { 6, 1, 0 }, { 7, 1, 0 }, { 1, 2, 1 }, { 2, 2, 1 }, { 2, 2, 0 } };
		int[][] earned = { { 0, 0, 0 }, { 1, 0, 0 }, { 0, 1, 0 }, { 0, 1, 1 }, { 0, 1, 0 } };
		for (int i = 0; i < cases.length; i++) {
			GameHarness.set(GameScreen.class, "achievementFlags", new int[3]);
			GameScreen.scores[0] = cases[i][0];
			GameScreen.difficulty = cases[i][1];
			GameScreen.levelIndex = cases[i][2];
			// the results screen, as the level end opens it
			GameScreen.changeState(15);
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
