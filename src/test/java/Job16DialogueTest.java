import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: text boxes and dialogue (21). */
public class Job16DialogueTest {

	/** Walks right until a text box opens, then checks its line and taps FIRE until it closes. */
	private static void readBox(int screen) throws Exception {
		for (int i = 0; i < 40 && GameCanvas.gameState == 8; i++) {
			GameHarness.hold(GameHarness.RIGHT, 2);
		}
		assertEquals(21, GameCanvas.gameState);
		assertEquals(screen, ((Integer) GameHarness.get(GameScreen.class, "currentScreen")).intValue());
		String line = ((String[]) GameHarness.get(GameScreen.class, "dialogLines"))[0];
		// The portrait digit is read off the line, not shown.
		assertFalse(line, Character.isDigit(line.charAt(0)));
		for (int i = 0; i < 20 && GameCanvas.gameState == 21; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		assertEquals(8, GameCanvas.gameState);
	}

	@Test
	public void textPostAndScriptTriggerShowTheirBoxesAndClose() throws Exception {
		GameHarness.toPlay();
		readBox(2);
		GameScreen.hero.posX2 = 470;
		readBox(9);
	}
}
