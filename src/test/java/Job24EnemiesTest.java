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

	/** It turns on the hero and hits it, and the hero's FIRE swing (state 67) beats it. */
	@Test
	public void levelOneEnemyTurnsOnTheHeroAndIsBeaten() throws Exception {
		GameHarness.toMainMenu();
		GameHarness.press(GameHarness.FIRE);
		assertEquals(9, GameCanvas.gameState);
		GameHarness.frames(200);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.runUntil(8, 100));
		Actor enemy = GameHarness.object(9);
		assertNotNull("the enemy's sprite is loaded", enemy.sprite);
		int state = enemy.state;
		int x = enemy.posX2;
		// walk right towards it, reading through the text boxes on the way; its hits cost the hero
		// health (topped up here so the fight goes on)
		boolean hurt = false;
		PlayerSprite.setHealth(GameScreen.baseSpeed);
		for (int i = 0; i < 100 && barWidth() == 0; i++) {
			GameHarness.frames(1);
		}
		int full = barWidth();
		for (int i = 0; i < 40 && GameScreen.hero.posX2 < 300; i++) {
			hurt |= barWidth() < full;
			PlayerSprite.setHealth(GameScreen.baseSpeed);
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
			hurt |= barWidth() < full;
			PlayerSprite.setHealth(GameScreen.baseSpeed);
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
		assertTrue("its hits shorten the health bar from " + full, full > 0 && hurt);
		GameHarness.frames(30);
		assertEquals("the beaten enemy lies still", 0, enemy.state);
		assertEquals(8, GameCanvas.gameState);
	}

	/** The level 8 boss takes the hero's swings through its phases and the struggle, and is beaten. */
	@Test
	public void theLevelEightBossIsBeatenByMelee() throws Exception {
		GameHarness.toLevel(7);
		Actor boss = GameHarness.object(16);
		PlayerSprite hero = GameScreen.hero;
		boolean hurt = false, charged = false;
		// its landings hurt the hero: health is topped up to take them all
		Actor.pathBuffer[1] = GameScreen.baseSpeed;
		for (int i = 0; i < 2000 && boss.state != 17; i++) {
			hurt |= Actor.pathBuffer[1] < GameScreen.baseSpeed;
			Actor.pathBuffer[1] = GameScreen.baseSpeed;
			charged |= boss.state == 7;
			if (hero.state == 156) {
				// held by the boss (state 19): holding FIRE fills its meter and wins the struggle
				GameHarness.hold(GameHarness.FIRE, 4);
			} else if (GameCanvas.gameState == 21) {
				GameHarness.press(GameHarness.FIRE);
			} else if (boss.posY > 270 && (boss.state == 1 || boss.state == 3 || boss.state == 14)) {
				// it stands on the floor: the hero is placed beside it and swings
				hero.posX2 = boss.posX2 - 20;
				hero.posX = hero.posX2 << 8;
				hero.facingLeft = false;
				GameHarness.press(GameHarness.FIRE);
			} else {
				GameHarness.frames(1);
			}
		}
		assertTrue("its landing hurts the hero", hurt);
		assertTrue("below half health it charges with its effect (state 7), health " + boss.health, charged);
		assertEquals("beaten: health " + boss.health, 17, boss.state);
		assertEquals(0, boss.health);
	}
}
