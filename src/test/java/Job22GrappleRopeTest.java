import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 22: the kind-13 pickup at x 780 of level 0 unlocks the grapple (mode bit 4); FIRE then throws
 * the rope at the kind-72 point at (820, 160) (type 1, range 128): the hero swings, slides down and
 * lands, its feet never below the floor. Out of range, FIRE throws no rope.
 */
public class Job22GrappleRopeTest {

	private static boolean onRope(PlayerSprite hero) {
		return hero.state >= 272 && hero.state <= 277 || hero.state == 293;
	}

	@Test
	public void pickupUnlocksGrappleAndHeroSwingsFromThePointInRangeOnly() throws Exception {
		GameHarness.toMainMenu();
		GameHarness.press(GameHarness.FIRE);
		for (int i = 0; i < 60 && GameCanvas.gameState != 8; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		assertEquals(8, GameCanvas.gameState);
		PlayerSprite hero = GameScreen.hero;
		hero.posX = 740;
		GameHarness.frames(3);
		assertEquals("no grapple before the pickup", 0, PlayerSprite.itemFlags & 4);
		for (int i = 0; i < 20 && (PlayerSprite.itemFlags & 4) == 0; i++) {
			GameHarness.hold(GameHarness.RIGHT, 1);
		}
		assertEquals("pickup unlocks the grapple", 4, PlayerSprite.itemFlags & 4);
		for (int i = 0; i < 20 && GameCanvas.gameState != 8; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		// Walking on under the point brings it in range.
		for (int i = 0; i < 40 && hero.hookTarget == null; i++) {
			GameHarness.hold(GameHarness.RIGHT, 1);
			GameHarness.frames(4);
		}
		Actor point = hero.hookTarget;
		assertNotNull("grapple point in reach", point);
		assertEquals(72, point.kind);
		assertNotNull("built with the sprite the loader loaded", point.sprite);
		assertEquals("type from the record", 1, point.params[0]);

		// Type 1 refuses the throw beyond its range (params[3]).
		hero.posX = 690;
		GameHarness.frames(5);
		GameHarness.press(GameHarness.FIRE);
		assertNull("out of range: no rope", PlayerSprite.swingTarget);
		assertTrue("out of range: not on the rope, state " + hero.state, !onRope(hero));
		GameHarness.frames(20);

		hero.posX = 816;
		GameHarness.frames(5);
		GameHarness.press(GameHarness.FIRE);
		assertTrue("rope thrown, state " + hero.state, hero.state >= 272 && hero.state <= 275);
		assertEquals(point, PlayerSprite.swingTarget);
		boolean swung = false;
		int minX = 9999, maxX = 0, maxY = 0;
		for (int i = 0; i < 60 && hero.state != 293; i++) {
			GameHarness.frames(1);
			maxY = Math.max(maxY, hero.posY);
			if (hero.state == 277) {
				swung = true;
				minX = Math.min(minX, hero.posX);
				maxX = Math.max(maxX, hero.posX);
			}
		}
		assertTrue("swings under the point: x " + minX + ".." + maxX, swung && minX < 820 && maxX > 820);
		assertEquals("the swing dies down into the slide", 293, hero.state);
		for (int i = 0; i < 100; i++) {
			GameHarness.frames(1);
			maxY = Math.max(maxY, hero.posY);
		}
		assertTrue("lets go and lands: state " + hero.state + " y " + hero.posY, !onRope(hero) && hero.posY == 279);
		assertTrue("feet never below the floor: y " + maxY, maxY <= 280);
	}
}
