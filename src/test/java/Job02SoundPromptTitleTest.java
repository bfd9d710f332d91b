import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: sound prompt (23) and title (18). */
public class Job02SoundPromptTitleTest {

	private static boolean flag(String name) throws Exception {
		return ((Boolean) GameHarness.get(GameScreen.class, name)).booleanValue();
	}

	/** Yes turns music (soundOn) and effects (musicOn) on, no turns both off; the title leads on. */
	@Test
	public void soundAnswerSetsSwitchesThenTitleLeadsToMainMenu() throws Exception {
		GameHarness.boot();
		assertEquals(0, GameScreen.cursorIndex);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(18, GameCanvas.gameState);
		assertTrue(flag("soundOn"));
		assertTrue(flag("musicOn"));
		// the prompt again, as the boot's last step opens it; toMainMenu answers no
		GameScreen.changeState(23);
		GameHarness.toMainMenu();
		assertEquals(2, GameCanvas.gameState);
		assertFalse(flag("soundOn"));
		assertFalse(flag("musicOn"));
	}
}
