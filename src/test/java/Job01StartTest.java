import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: start, boot loading (0), exit (11). */
public class Job01StartTest {

	@Test
	public void bootReachesSoundPrompt() throws Exception {
		GameHarness.boot();
		assertEquals(23, GameCanvas.gameState);
		assertTrue(((String[]) GameHarness.get(GameScreen.class, "textTable"))[77].indexOf("1.0") >= 0);
	}
}
