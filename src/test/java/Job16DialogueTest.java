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
	public void textPostScriptTriggerAndPickupShowTheirBoxesAndClose() throws Exception {
		GameHarness.toPlay();
		readBox(2);
		GameScreen.hero.posX = 470;
		readBox(9);

		// The kind-13 pickup's one-line message (type 0): its panel and its text lie on the screen.
		int[] before = GameHarness.pixels(0, 180, 320, 60);
		GameScreen.hero.posX = 740;
		for (int i = 0; i < 40 && (GameCanvas.gameState != 21 || GameHarness.get(GameScreen.class, "currentScreen").equals(9)); i++) {
			GameHarness.press(GameHarness.FIRE);
			GameHarness.hold(GameHarness.RIGHT, 1);
		}
		assertEquals(21, GameCanvas.gameState);
		assertEquals(0, ((Integer) GameHarness.get(GameScreen.class, "currentScreen")).intValue());
		int y = ((Integer) GameHarness.get(GameScreen.class, "panelY")).intValue();
		assertTrue("panel from y " + y, y >= 0 && y + 62 <= 240);
		// the text's white glyphs in the panel's middle band
		int[] box = GameHarness.pixels(0, y + 24, 320, 12);
		int white = 0;
		for (int i = 0; i < box.length; i++) {
			white += (box[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
		}
		assertTrue("text drawn", white > 20);
		assertFalse(java.util.Arrays.equals(before, GameHarness.pixels(0, 180, 320, 60)));
		GameHarness.press(GameHarness.FIRE);
		assertEquals(8, GameCanvas.gameState);
	}
}
