import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 29: cheats (#, n, 2, 3, 4), debug overlay, FPS. */
public class Job29CheatsTest {

	private static boolean flag(String name) throws Exception {
		return ((Boolean) GameHarness.get(GameScreen.class, name)).booleanValue();
	}

	private static void keys(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			GameHarness.press(keys.charAt(i));
		}
	}

	@Test
	public void cheatCodesToggleTheOverlays() throws Exception {
		GameHarness.toMainMenu();
		keys("#9234");
		assertEquals(true, flag("showMemory"));
		keys("#4234");
		assertEquals(true, flag("debugOverlay"));
		// a wrong key in the middle starts the sequence over
		keys("#97234");
		assertEquals(true, flag("showMemory"));
		keys("#9234");
		assertEquals(false, flag("showMemory"));
		assertEquals(2, GameCanvas.gameState);
	}
}
