import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: level select (19). */
public class Job07LevelSelectTest {

	/** Main menu, then the level list. */
	private static void levelSelect(int furthest, int byte69) throws Exception {
		if (GameHarness.screen == null) {
			GameHarness.toMainMenu();
		}
		GameScreen.saveData[14] = (byte) furthest;
		GameScreen.saveData[69] = (byte) byte69;
		GameScreen.changeState(2);
		GameHarness.frames(2);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(19, GameCanvas.gameState);
	}

	private static int get(String name) throws Exception {
		return ((Integer) GameHarness.get(GameScreen.class, name)).intValue();
	}

	/** Lists furthest + 1 levels; a level opens the option list, and back comes back to the list. */
	@Test
	public void chosenLevelOpensTheOptionListAndBackReturns() throws Exception {
		levelSelect(2, 0);
		assertEquals(3, get("levelsUnlocked"));
		for (int i = 0; i < 3; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		assertEquals(2, GameScreen.cursorIndex);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(2, GameCanvas.gameState);
		levelSelect(7, 0);
		assertEquals(8, get("levelsUnlocked"));
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(30, GameCanvas.gameState);
		assertEquals(1, GameScreen.levelIndex);
		for (int i = 0; i < 3; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(19, GameCanvas.gameState);
		// the cursor is on a row the list shows
		int first = get("firstVisibleRow");
		assertTrue(first <= GameScreen.cursorIndex && GameScreen.cursorIndex <= first + 2);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(2, GameCanvas.gameState);
	}

	/** Save byte 69 lists all 8 levels; three rows show and the window follows the cursor. */
	@Test
	public void byte69ListsAllLevelsInAScrollingWindow() throws Exception {
		levelSelect(0, 1);
		assertEquals(8, get("levelsUnlocked"));
		for (int i = 0; i < 9; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		assertEquals(7, GameScreen.cursorIndex);
		assertEquals(5, get("firstVisibleRow"));
		for (int i = 6; i >= 0; i--) {
			GameHarness.press(GameHarness.UP);
			assertEquals(i, GameScreen.cursorIndex);
			int first = Math.max(get("firstVisibleRow"), 0);
			assertTrue("cursor " + i, first <= i && i <= first + 2);
		}
		GameScreen.saveData[69] = 0;
	}
}
