import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 24: enemies, duel opponents, bosses. */
public class Job24EnemiesTest {

	@Test
	public void levelOneEnemyIsDrawnAndTurnsOnTheHero() throws Exception {
		GameHarness.toMainMenu();
		GameHarness.press(GameHarness.FIRE);
		assertEquals(9, GameCanvas.gameState);
		GameHarness.frames(200);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.runUntil(8, 100));
		Actor enemy = null;
		for (int i = 0; i < GameScreen.objectCount; i++) {
			if (GameScreen.objects[i] != null && GameScreen.objects[i].kind == 9) {
				enemy = GameScreen.objects[i];
			}
		}
		assertNotNull("the enemy's sprite is loaded", enemy.sprite);
		int state = enemy.state;
		int x = enemy.posX2;
		// walk right towards it, reading through the text boxes on the way
		for (int i = 0; i < 40 && GameScreen.hero.posX2 < 300; i++) {
			if (GameCanvas.gameState == 21) {
				GameHarness.press(GameHarness.FIRE);
			} else {
				GameHarness.hold(GameHarness.RIGHT, 5);
			}
		}
		GameHarness.frames(10);
		assertTrue(enemy.state != state);
		assertTrue(enemy.posX2 != x);
	}
}
