import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 23: flying stages (type-3 levels 1 and 4), and the pack reader their level data comes through. */
public class Job23FlyingStageTest {

	@Test
	public void levelTwoFliesUpAndItsWavesAreShot() throws Exception {
		GameHarness.toLevel(1);
		assertEquals(3, GameScreen.levelModes[GameScreen.levelIndex]);
		int y = GameScreen.hero.posY;
		int cameraY = ((Integer) GameHarness.get(GameScreen.class, "cameraY")).intValue();
		GameHarness.hold(GameHarness.UP, 8);
		assertTrue("hero flies up from " + y + " to " + GameScreen.hero.posY, GameScreen.hero.posY < y - 20);
		assertTrue(((Integer) GameHarness.get(GameScreen.class, "cameraY")).intValue() < cameraY);
		// a wave enemy comes into view and a shot beats it
		boolean seen = false;
		for (int f = 0; f < 150 && GameScreen.scores[4] == 0; f++) {
			// fire shoots, and taps the stage's text box (state 21) on
			GameHarness.hold(GameHarness.FIRE, 1);
			for (int i = 0; i < GameScreen.drawCount; i++) {
				seen |= GameScreen.drawOrder[i] != null && GameScreen.drawOrder[i].kind == 9 && GameScreen.drawOrder[i].health > 0;
			}
		}
		assertTrue("a wave enemy is drawn", seen);
		assertEquals("beaten by a shot, counted on the HUD", 1, GameScreen.scores[4]);
		assertEquals(9, GameScreen.scoreLimit);
		// Fire held beside a patrolling flier takes it down (hero state 53); the hero flies on.
		PlayerSprite hero = GameScreen.hero;
		Actor flier = null;
		for (int i = 0; i < GameScreen.objectCount; i++) {
			Actor o = GameScreen.objects[i];
			if (o != null && o.kind == 9 && o.health > 0 && (o.state == 2 || o.state == 3) && (flier == null || o.posY > flier.posY)) {
				flier = o;
			}
		}
		hero.posX = flier.posX - 30;
		hero.posY = flier.posY;
		hero.facingLeft = false;
		GameHarness.screen.keyPressed(GameHarness.FIRE);
		GameHarness.frames(2);
		GameHarness.screen.keyReleased(GameHarness.FIRE);
		assertEquals("takedown", 53, hero.state);
		GameHarness.frames(30);
		int x = hero.posX;
		GameHarness.hold(GameHarness.LEFT, 4);
		assertTrue("flies on, steered: state " + hero.state + ", x " + x + " -> " + hero.posX, hero.state != 53 && hero.posX < x);
		// Restart Level (pause menu, yes) and the retry after a death start the hero where the
		// first start did, the view inside the map; the stage then ends at the top (results).
		// Neither draws a row outside the map: no exception.
		java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
		java.io.PrintStream err = System.err;
		System.setErr(new java.io.PrintStream(log));
		int[] restart = { GameHarness.LEFT_SOFT, GameHarness.DOWN, GameHarness.FIRE, GameHarness.UP, GameHarness.FIRE };
		for (int i = 0; i < restart.length; i++) {
			GameHarness.press(restart[i]);
		}
		assertEquals(y, GameScreen.hero.posY);
		Actor.heroHealth[1] = 0;
		assertTrue(GameHarness.runUntil(12, 100));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.runUntil(8, 10));
		assertEquals(y, GameScreen.hero.posY);
		for (int f = 0; f < 300 && GameCanvas.gameState != 15; f++) {
			GameHarness.hold(GameHarness.FIRE, 1);
		}
		System.setErr(err);
		assertEquals(15, GameCanvas.gameState);
		assertEquals("", log.toString());
	}

	@Test
	public void leftThenRightHeldKeepTheHeroAndTheViewInsideTheMap() throws Exception {
		GameHarness.toLevel(1);
		int[] keys = { GameHarness.LEFT, GameHarness.RIGHT };
		for (int k = 0; k < keys.length; k++) {
			for (int f = 0; f < 50; f++) {
				GameHarness.step(keys[k]);
			}
			PlayerSprite hero = GameScreen.hero;
			assertTrue("hero x " + hero.bounds[0] + ".." + hero.bounds[2], hero.bounds[0] >= 0 && hero.bounds[2] <= GameScreen.mapPixelWidth);
			assertEquals("view x", 0, ((Integer) GameHarness.get(GameScreen.class, "cameraX")).intValue());
		}
	}

	@Test
	public void packEntriesFollowTheOffsetTable() throws Exception {
		GameCanvas.openPack("/7");
		assertEquals(17 * 60, GameCanvas.readPackEntry(1).length);
		short[] size = GameCanvas.readPackData(2);
		assertEquals(17, size[0]);
		assertEquals(60, size[1]);
		// empty entries (4..6 of a flying level) and entries past the count read as zero length
		assertEquals(0, GameCanvas.readPackEntry(5).length);
		assertEquals(0, GameCanvas.entryLength);
		assertEquals(0, GameCanvas.readPackEntry(14).length);
		GameCanvas.closePack();
		GameCanvas.openTextPack("/14", 2);
		assertTrue(GameCanvas.getText(0).startsWith("Stage 2."));
		GameCanvas.openTextPack("/14", 0);
		assertTrue(GameCanvas.getText(77).indexOf("$VVV") >= 0);
		GameCanvas.closeTextPack();
	}
}
