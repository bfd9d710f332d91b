import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 20: the hero walks, stops at the side wall, climbs a block it walks into and jumps. */
public class Job20HeroMovesTest {

	@Test
	public void heroWalksRightClimbsTheBlockAndJumps() throws Exception {
		GameHarness.toPlay();
		GameHarness.frames(3);
		PlayerSprite hero = GameScreen.hero;
		assertEquals(40, hero.posX);
		// The side wall (tile 18, solid but not climbable) stops the walk outside it.
		GameHarness.hold(GameHarness.LEFT, 15);
		assertEquals("stops at the left wall", 30, hero.posX);
		assertEquals(279, hero.posY);
		GameHarness.screen.keyPressed(GameHarness.RIGHT);
		GameHarness.frames(6);
		assertEquals(12, hero.state);
		assertTrue("walks right: x " + hero.posX, hero.posX > 50);
		assertTrue("walk animation runs", hero.frame > 0);
		GameHarness.screen.keyReleased(GameHarness.RIGHT);
		// Tile collision: the wall block fills columns 20-21, rows 12-13 (top y 240); walking into
		// it climbs onto it (ledge climb 74; the walk's last step carries it there). (Moved there
		// before the text post at x 120 stops play.)
		hero.posX = 360;
		boolean onTop = false;
		for (int i = 0; i < 30 && !onTop; i++) {
			GameHarness.frames(1);
			onTop = hero.posY == 239 && hero.posX >= 400 && hero.posX < 440;
		}
		assertTrue("climbed onto the block: " + hero.posX + "," + hero.posY, onTop);
		GameHarness.frames(5);
		// Hit in its fall (state 43) off the block by the Actor code's hit (the enemy's
		// applyAction(4)): it still lands and walks on.
		GameHarness.screen.keyPressed(GameHarness.LEFT);
		for (int i = 0; i < 30 && hero.state != 43; i++) {
			GameHarness.frames(1);
		}
		GameHarness.screen.keyReleased(GameHarness.LEFT);
		assertEquals(43, hero.state);
		PlayerSprite.setHealth(GameScreen.healthCap);
		hero.applyAction(4, 0, 0, GameHarness.object(9));
		GameHarness.frames(30);
		assertTrue("lands: y " + hero.posY, hero.posY == 239 || hero.posY == 279);
		int x = hero.posX;
		GameHarness.hold(GameHarness.LEFT, 3);
		assertTrue("walks on: " + x + " -> " + hero.posX, hero.posX < x);
		hero.posX = 420;
		hero.posY = 239;
		GameHarness.frames(5);
		// A jump from the block top rises and comes down past the block to the floor (top y 280),
		// where the script trigger at x 500 stops play (it may hold the hero a few pixels into the
		// floor row, before the landing sets it on top).
		GameHarness.hold(GameHarness.UP, 2);
		int top = 239;
		for (int i = 0; i < 20; i++) {
			GameHarness.frames(1);
			top = Math.min(top, hero.posY);
		}
		assertTrue("rises: top " + top, top < 239 - 40);
		assertTrue("falls back to the floor: y " + hero.posY, hero.posY >= 270 && hero.posY < 300);
	}
}
