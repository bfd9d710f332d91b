import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 25: pickups, switches, doors, checkpoints, platforms, hazards, projectiles. */
public class Job25PickupsTest {

	@Test
	public void walkingOverAPickupTakesIt() throws Exception {
		GameHarness.toMainMenu();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.frames(200);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.runUntil(8, 100));
		Actor pickup = null;
		for (int i = 0; i < GameScreen.objectCount; i++) {
			Actor a = GameScreen.objects[i];
			if (a != null && a.kind == 15 && a.posX2 == 240) {
				pickup = a;
			}
		}
		assertEquals(0, pickup.state);
		// walk onto it and stand there, reading through the text boxes on the way
		for (int i = 0; i < 80 && GameScreen.hero.posX2 < 215; i++) {
			if (GameCanvas.gameState == 21) {
				GameHarness.press(GameHarness.FIRE);
			} else {
				GameHarness.hold(GameHarness.RIGHT, 1);
			}
		}
		GameHarness.frames(20);
		assertTrue("pickup taken, state " + pickup.state, pickup.state != 0);
		assertTrue(Actor.pathBuffer[1] > 0);
	}
}
