import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: new game / continue / play, difficulty select (29). */
public class Job04NewGameTest {

	private static void choose(int row) {
		for (int i = 0; i < row; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
	}

	/** With progress, new game asks first; yes wipes the progress, then difficulty, option list, intro. */
	@Test
	public void newGameOverProgressAsksThenChoosesDifficulty() throws Exception {
		GameHarness.mainMenu(3);
		choose(1);
		assertEquals(28, GameCanvas.gameState);
		assertEquals(69, GameScreen.messageLine);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(29, GameCanvas.gameState);
		assertEquals(0, GameScreen.saveData[14]);
		assertEquals(0, GameScreen.levelIndex);
		// the cursor starts on normal; easy is chosen
		assertEquals(1, GameScreen.cursorIndex);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(30, GameCanvas.gameState);
		assertEquals(0, GameScreen.difficulty);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(20, GameCanvas.gameState);
	}

	/** Continue loads the furthest level and the saved difficulty; play starts level 0 on normal. */
	@Test
	public void continueAndPlayStartTheirLevels() throws Exception {
		GameHarness.mainMenu(4);
		GameScreen.saveData[8] = 0;
		choose(0);
		assertEquals(30, GameCanvas.gameState);
		assertEquals(4, GameScreen.levelIndex);
		assertEquals(0, GameScreen.difficulty);
		GameHarness.mainMenu(0);
		choose(0);
		assertEquals(9, GameCanvas.gameState);
		assertEquals(0, GameScreen.levelIndex);
		assertEquals(1, GameScreen.difficulty);
	}

	/** Hard is listed only once save byte 69 is set; the cursor stops at the last listed entry. */
	@Test
	public void hardIsListedOnlyWithByte69() throws Exception {
		for (int unlocked = 0; unlocked < 2; unlocked++) {
			GameHarness.mainMenu(0);
			GameScreen.saveData[69] = (byte) unlocked;
			choose(1);
			assertEquals(29, GameCanvas.gameState);
			GameHarness.press(GameHarness.DOWN);
			GameHarness.press(GameHarness.DOWN);
			GameHarness.press(GameHarness.FIRE);
			assertEquals(30, GameCanvas.gameState);
			assertEquals(1 + unlocked, GameScreen.difficulty);
		}
		GameScreen.saveData[69] = 0;
	}
}
