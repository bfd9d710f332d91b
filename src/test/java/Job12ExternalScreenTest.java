import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: external screen (27), the main menu's fourth row. */
public class Job12ExternalScreenTest {

	/** The row opens state 27 and marks save byte 10 once; the back key returns to the main menu. */
	@Test
	public void fourthRowOpensScreenAndBackReturns() throws Exception {
		GameHarness.toMainMenu();
		assertEquals(10, ((Integer) GameHarness.get(GameScreen.class, "itemCount")).intValue());
		assertEquals(0, GameScreen.saveData[10]);
		for (int i = 0; i < 3; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		assertEquals(27, GameCanvas.gameState);
		assertEquals(1, GameScreen.saveData[10]);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(2, GameCanvas.gameState);
	}
}
