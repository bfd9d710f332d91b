import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: main menu (2), the menu engine, yes/no confirmations (28). */
public class Job03MainMenuTest {

	private static void choose(int row) {
		for (int i = 0; i < row; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
	}

	private static int firstVisibleRow() throws Exception {
		return ((Integer) GameHarness.get(GameScreen.class, "firstVisibleRow")).intValue();
	}

	/** Rows 1..9 (new game, level select, extras, options, scores, awards, help, about, exit); back returns. */
	@Test
	public void rowsReachTheirStatesAndBackReturns() throws Exception {
		int[] states = { 0, 29, 19, 27, 3, 4, 22, 5, 6, 28 };
		for (int row = 1; row < states.length; row++) {
			GameHarness.mainMenu(0);
			choose(row);
			assertEquals("row " + row, states[row], GameCanvas.gameState);
			GameHarness.press(GameHarness.RIGHT_SOFT);
			assertEquals("back from row " + row, 2, GameCanvas.gameState);
		}
		// the first row is play without progress and continue with it
		assertEquals(117, ((int[][]) GameHarness.get(GameScreen.class, "actionTable"))[0][0]);
		GameHarness.mainMenu(3);
		assertEquals(2, ((int[][]) GameHarness.get(GameScreen.class, "actionTable"))[0][0]);
	}

	/**
	 * The cursor stays inside the visible rows: in the main menu row 0 is fixed and two rows scroll
	 * below it; in the options three rows scroll. It stops at both ends.
	 */
	@Test
	public void cursorStaysInTheScrollingWindow() throws Exception {
		GameHarness.mainMenu(0);
		int[] keys = { GameHarness.DOWN, GameHarness.UP };
		for (int k = 0; k < 2; k++) {
			for (int i = 0; i < 11; i++) {
				GameHarness.press(keys[k]);
				int c = GameScreen.cursorIndex;
				assertEquals(k == 0 ? Math.min(i + 1, 9) : Math.max(8 - i, 0), c);
				assertTrue("cursor " + c + " first row " + firstVisibleRow(),
						c == 0 || firstVisibleRow() + 1 <= c && c <= firstVisibleRow() + 2);
			}
		}
		GameHarness.mainMenu(3);
		choose(4);
		assertEquals(3, GameCanvas.gameState);
		for (int k = 0; k < 2; k++) {
			for (int i = 0; i < 5; i++) {
				GameHarness.press(keys[k]);
				int c = GameScreen.cursorIndex;
				assertEquals(k == 0 ? Math.min(i + 1, 3) : Math.max(2 - i, 0), c);
				assertTrue("options cursor " + c, firstVisibleRow() <= c && c <= firstVisibleRow() + 2);
			}
		}
	}

	/** A confirmation opens on "no"; no and back both return to the menu that opened it. */
	@Test
	public void confirmationNoAndBackReturnToTheOpener() throws Exception {
		for (int back = 0; back < 2; back++) {
			GameHarness.mainMenu(0);
			choose(9);
			assertEquals(28, GameCanvas.gameState);
			assertEquals(1, GameScreen.cursorIndex);
			GameHarness.press(back == 0 ? GameHarness.FIRE : GameHarness.RIGHT_SOFT);
			assertEquals(2, GameCanvas.gameState);
			// reset data, the options' last row: back in the options on that row
			GameHarness.mainMenu(3);
			choose(4);
			choose(3);
			assertEquals(28, GameCanvas.gameState);
			assertEquals(69, GameScreen.messageLine);
			GameHarness.press(back == 0 ? GameHarness.FIRE : GameHarness.RIGHT_SOFT);
			assertEquals(3, GameCanvas.gameState);
			assertEquals(3, GameScreen.cursorIndex);
			assertEquals(3, GameScreen.saveData[14]);
		}
	}
}
