import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 17: death, game over / failed, retry (12, 13). */
public class Job17DeathRetryTest {

	/**
	 * The hero walks into the level's enemy (kind 9): its hits cost health until the hero dies and
	 * game over (12) opens; yes (retry) goes back to play. True if a hit cost health and left some.
	 */
	private static boolean killedByTheEnemyAndRetry() {
		Actor enemy = GameHarness.object(9);
		int health = Actor.heroHealth[1];
		boolean hurt = false;
		GameScreen.hero.posX = enemy.posX - 30;
		for (int i = 0; i < 300 && (GameCanvas.gameState == 8 || GameCanvas.gameState == 21); i++) {
			GameHarness.hold(GameCanvas.gameState == 21 ? GameHarness.FIRE : enemy.posX > GameScreen.hero.posX ? GameHarness.RIGHT : GameHarness.LEFT, 1);
			hurt |= Actor.heroHealth[1] > 0 && Actor.heroHealth[1] < health;
		}
		assertTrue(GameHarness.runUntil(12, 60));
		assertEquals(0, Actor.heroHealth[1]);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.runUntil(8, 10));
		return hurt;
	}

	@Test
	public void enemyHitsKillAndRetryRestartsAtTheStartOrResumesFromTheTouchedCheckpoint() throws Exception {
		GameHarness.toPlay();
		killedByTheEnemyAndRetry();
		assertEquals("no checkpoint: level start", 40, GameScreen.hero.posX);
		assertEquals("a retry starts with full health", GameScreen.healthCap, Actor.heroHealth[1]);
		// The checkpoint stands at x 460, y 280.
		GameScreen.hero.posX = 462;
		GameHarness.frames(3);
		assertEquals(1, GameScreen.readShort(GameScreen.saveData, 16));
		assertEquals(460, GameScreen.readShort(GameScreen.saveData, 24));
		assertTrue("a hit costs health", killedByTheEnemyAndRetry());
		assertEquals(460, GameScreen.hero.posX);
		assertEquals(280, GameScreen.hero.posY);
	}
}
