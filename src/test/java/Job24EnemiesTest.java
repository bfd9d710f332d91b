import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 24: enemies, duel opponents, bosses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Job24EnemiesTest {

	/** Width of the HUD's health bar: its red fill in the row y 16 from x 43. */
	private static int barWidth() {
		int[] row = GameHarness.pixels(43, 16, 80, 1);
		int n = 0;
		for (int i = 0; i < row.length; i++) {
			n += (row[i] >> 16 & 0xFF) > 0xC0 && (row[i] >> 8 & 0xFF) < 0x80 ? 1 : 0;
		}
		return n;
	}

	/** The hero walks right over the meter pickups (the stage starts it at 5). */
	private static void takeTheMeters() {
		for (int i = 0; i < 60 && (Actor.heroHealth[1] < GameScreen.healthCap || GameScreen.hero.posX < 240); i++) {
			GameHarness.step(GameHarness.RIGHT);
		}
	}

	/**
	 * Its attack hits the hero falling off the wall block, which lands and walks on; then the hero
	 * beats it by melee, with no health given: its hits shorten the health bar, and the beaten
	 * enemy is counted as a foe and goes.
	 */
	@Test
	public void levelOneEnemyHitsTheFallingHeroAndIsBeatenByMelee() throws Exception {
		GameHarness.toPlay();
		Actor enemy = GameHarness.object(9);
		assertNotNull("the enemy's sprite is loaded", enemy.sprite);
		PlayerSprite hero = GameScreen.hero;
		takeTheMeters();
		int full = barWidth();
		// set-up: the hero on the block top, the enemy striking (state 12, its second half) below
		hero.posX = 420;
		hero.posY = 239;
		GameHarness.frames(5);
		GameHarness.screen.keyPressed(GameHarness.LEFT);
		for (int i = 0; i < 30 && hero.state != 43; i++) {
			GameHarness.frames(1);
		}
		GameHarness.screen.keyReleased(GameHarness.LEFT);
		assertEquals("falls", 43, hero.state);
		enemy.posX = hero.posX - 8;
		enemy.fixedX = enemy.posX << 8;
		enemy.facingLeft = false;
		enemy.setAction(12);
		enemy.frame = 4;
		int health = Actor.heroHealth[1];
		GameHarness.frames(20);
		assertTrue("hit in its fall", Actor.heroHealth[1] < health);
		assertEquals("lands on the floor", 279, hero.posY);
		assertTrue("its hits shorten the health bar from " + full, barWidth() < full);
		// the fight
		for (int i = 0; i < 1500 && enemy.state != 25 && enemy.state != 0 && GameCanvas.gameState != 12; i++) {
			GameHarness.step(GameHarness.fight(enemy, i));
		}
		assertTrue("beaten: state " + enemy.state + ", health " + enemy.health, enemy.state == 25 || enemy.state == 0);
		GameHarness.frames(30);
		assertEquals("the beaten enemy lies still", 0, enemy.state);
		assertEquals("counted as a foe", 1, GameScreen.scores[0]);
		assertTrue("and goes", (enemy.flags & 0x80) != 0);
		assertEquals(8, GameCanvas.gameState);
	}

	/**
	 * Level 8: past the enemy, the boss takes the hero's swings where it stands and lands, through
	 * its phases, the charge below half health and the hold, and is beaten; no health is given.
	 */
	@Test
	public void theLevelEightBossIsBeatenByPlay() throws Exception {
		GameHarness.toLevel(7);
		Actor boss = GameHarness.object(16);
		Actor enemy = GameHarness.object(9);
		PlayerSprite hero = GameScreen.hero;
		boolean charged = false, held = false;
		int run = 0;
		takeTheMeters();
		for (int i = 0; i < 8000 && boss.state != 17 && GameCanvas.gameState != 12; i++) {
			int dx = boss.posX - hero.posX;
			int key = 0;
			if (hero.state == 156) {
				// held by the boss (its state 19): fire fills the escape meter
				key = i % 2 == 0 ? GameHarness.FIRE : 0;
				held = true;
			} else if (enemy.state != 25 && enemy.state != 0) {
				key = GameHarness.fight(enemy, i);
			} else if ((boss.state == 1 || boss.state == 3 || boss.state == 14) && boss.posY > 270) {
				key = GameHarness.fight(boss, i);
			} else if (boss.state == 8 || boss.state == 10 || boss.state == 11) {
				// its leap homes on the hero: run under it and on, clear of where it lands
				run = run != 0 ? run : dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT;
				key = run;
			}
			if (boss.state < 8 || boss.state > 11) {
				run = 0;
			}
			GameHarness.step(key);
			charged |= boss.state == 7;
		}
		assertEquals("beaten: health " + boss.health + ", the hero's " + Actor.heroHealth[1], 17, boss.state);
		assertEquals(0, boss.health);
		assertTrue("below half health it charges with its effect (state 7)", charged);
		assertTrue("it holds the hero (156) for the struggle", held);
	}
}
