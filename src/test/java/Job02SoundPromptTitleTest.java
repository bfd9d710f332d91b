import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: sound prompt (23) and title (18). */
public class Job02SoundPromptTitleTest {

	@Test
	public void noSoundLeadsThroughTitleToMainMenu() throws Exception {
		GameHarness.toMainMenu();
		assertEquals(2, GameCanvas.gameState);
	}
}
