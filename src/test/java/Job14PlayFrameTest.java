import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: play frame (8): actors, hero, camera, drawing, HUD. */
public class Job14PlayFrameTest {

	@Test
	public void heroWalksRightAnimatedAndTheCameraFollows() throws Exception {
		GameHarness.toPlay();
		GameHarness.hold(GameHarness.RIGHT, 4);
		assertEquals(8, GameCanvas.gameState);
		assertTrue("hero walks", GameScreen.hero.posX > 40);
		// The hero is not in the object table; its animation must still step.
		int frame = GameScreen.hero.frame;
		GameHarness.frames(3);
		assertTrue("hero animates", GameScreen.hero.frame != frame);
		GameScreen.hero.posX = 700;
		GameHarness.frames(30);
		int onScreen = GameScreen.hero.posX - GameScreen.cameraX;
		assertTrue("camera follows, hero at screen x " + onScreen, onScreen > 0 && onScreen < 320);
	}
}
