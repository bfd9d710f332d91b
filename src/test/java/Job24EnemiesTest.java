import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 24: enemies, duel opponents, bosses. */
public class Job24EnemiesTest {

	/** It turns on the hero, and the hero's FIRE swing (state 67) beats it. */
	@Test
	public void levelOneEnemyTurnsOnTheHeroAndIsBeaten() throws Exception {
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
		int health = enemy.health;
		// walk up to it and swing
		for (int i = 0; i < 400 && enemy.health > 0; i++) {
			int dx = enemy.posX2 - GameScreen.hero.posX2;
			if (GameCanvas.gameState == 21) {
				GameHarness.press(GameHarness.FIRE);
			} else if (GameScreen.hero.posY < 270) {
				// climbed the wall block behind it: back down to the floor
				GameHarness.hold(GameHarness.LEFT, 8);
			} else if (Math.abs(dx) > 26 || GameScreen.hero.facingLeft != dx < 0) {
				GameHarness.hold(dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT, 2);
			} else {
				GameHarness.press(GameHarness.FIRE);
				GameHarness.frames(2);
			}
		}
		assertTrue("health " + health + " -> " + enemy.health, enemy.health <= 0);
		GameHarness.frames(30);
		assertEquals("the beaten enemy lies still", 0, enemy.state);
		assertEquals(8, GameCanvas.gameState);
	}
}
