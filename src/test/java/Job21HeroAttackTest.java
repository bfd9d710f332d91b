import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 21: attacks by weapon mode, crouch attack, and switching to an unlocked mode. */
public class Job21HeroAttackTest {

	private static boolean reaches(PlayerSprite hero, int state) {
		for (int i = 0; i < 6; i++) {
			if (hero.state == state) {
				return true;
			}
			GameHarness.frames(1);
		}
		return hero.state == state;
	}

	@Test
	public void fireAttacksByStateAndRightSoftSwitchesToAnUnlockedMode() throws Exception {
		GameHarness.toPlay();
		GameHarness.frames(3);
		PlayerSprite hero = GameScreen.hero;
		GameHarness.press(GameHarness.FIRE);
		assertTrue("melee attack 67, state " + hero.state, reaches(hero, 67));
		assertTrue("hit box in front", hero.hitBox[0] > hero.posX && hero.hitBox[2] > hero.hitBox[0]);
		GameHarness.frames(10);
		GameHarness.hold(GameHarness.DOWN, 6);
		assertEquals("crouched", 79, hero.state);
		GameHarness.press(GameHarness.FIRE);
		assertTrue("crouch attack 81, state " + hero.state, reaches(hero, 81));
		GameHarness.frames(10);
		GameHarness.hold(GameHarness.UP, 2);
		GameHarness.frames(10);
		assertTrue("stands up, state " + hero.state, reaches(hero, 1));

		// Weapon modes: the kind-13 pickups on the step (x 615, 635) unlock modes 1 and 2, the second
		// selected at once; RIGHT SOFT cycles through the unlocked modes; mode 2 attacks with 286.
		assertEquals(1, PlayerSprite.inputMode);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals("nothing else unlocked", 1, PlayerSprite.inputMode);
		hero.posX = 560;
		hero.posY = 239;
		for (int i = 0; i < 80 && (PlayerSprite.inputMode != 2 || GameCanvas.gameState == 21); i++) {
			if (GameCanvas.gameState == 21) {
				GameHarness.press(GameHarness.FIRE);
			} else {
				GameHarness.hold(GameHarness.RIGHT, 1);
			}
		}
		GameHarness.frames(20);
		assertEquals("mode 2 taken and selected", 2, PlayerSprite.inputMode);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals("back to mode 1", 1, PlayerSprite.inputMode);
		GameHarness.press(GameHarness.FIRE);
		assertTrue("mode 1 attack 67, state " + hero.state, reaches(hero, 67));
		GameHarness.frames(10);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals("mode 2 again", 2, PlayerSprite.inputMode);
		GameHarness.press(GameHarness.FIRE);
		assertTrue("mode 2 attack 286, state " + hero.state, reaches(hero, 286));

		// After the pickups both modes' attacks still hurt the enemy (kind 9), and beat it.
		GameHarness.frames(10);
		Actor enemy = GameHarness.object(9);
		hero.posX = enemy.posX - 60;
		int health = enemy.health;
		for (int i = 0; i < 600 && enemy.health > 0 && enemy.state != 25 && enemy.state != 0; i++) {
			if (i == 300) {
				GameHarness.press(GameHarness.RIGHT_SOFT);
				assertTrue("mode 2 hurts: health " + enemy.health, enemy.health < health);
				health = enemy.health;
			}
			PlayerSprite.setHealth(GameScreen.healthCap);
			// (not while it patrols: fire there would take it down without a hit)
			GameHarness.step(enemy.state == 2 || enemy.state == 3 ? 0 : GameHarness.fight(enemy, i));
		}
		assertTrue("beaten in mode 1: health " + health + " -> " + enemy.health + " st " + enemy.state + " hero " + hero.posX + "," + hero.posY + " e " + enemy.posX + " gs " + GameCanvas.gameState, enemy.health < health);
		assertTrue(enemy.state == 25 || enemy.state == 0);
	}
}
