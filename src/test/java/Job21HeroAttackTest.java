import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
		assertTrue("hit box in front", hero.hitBox[0] > hero.posX2 && hero.hitBox[2] > hero.hitBox[0]);
		GameHarness.frames(10);
		GameHarness.hold(GameHarness.DOWN, 6);
		assertEquals("crouched", 79, hero.state);
		GameHarness.press(GameHarness.FIRE);
		assertTrue("crouch attack 81, state " + hero.state, reaches(hero, 81));
		GameHarness.frames(10);
		GameHarness.hold(GameHarness.UP, 2);
		GameHarness.frames(10);
		assertTrue("stands up, state " + hero.state, reaches(hero, 1));

		// Weapon modes: RIGHT SOFT cycles only through unlocked modes; mode 2 attacks with 286.
		assertEquals(1, PlayerSprite.inputMode);
		assertFalse("locked mode refused", hero.setMode(2));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals("nothing else unlocked", 1, PlayerSprite.inputMode);
		PlayerSprite.unlockMode(1 | 2);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals("next unlocked mode", 2, PlayerSprite.inputMode);
		GameHarness.frames(5);
		GameHarness.press(GameHarness.FIRE);
		assertTrue("mode 2 attack 286, state " + hero.state, reaches(hero, 286));
	}
}
