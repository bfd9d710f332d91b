import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 26: level scripts and cut-ins (a trigger starts a script, scriptRunner steps it). */
public class Job26LevelScriptsTest {

	/** Walks right into a trigger and reads its script's boxes. */
	private static void runScript() {
		for (int i = 0; i < 40 && GameCanvas.gameState == 8; i++) {
			GameHarness.hold(GameHarness.RIGHT, 2);
		}
		assertNotNull(GameScreen.scriptRunner);
		for (int i = 0; i < 20 && GameScreen.scriptRunner != null; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		assertNull(GameScreen.scriptRunner);
	}

	@Test
	public void triggerRunsItsScriptThroughTheTextBoxes() throws Exception {
		GameHarness.toPlay();
		PlayerSprite hero = GameScreen.hero;
		// level 1: script 1 (the trigger at 500) ends with opcode 21, action 10 for the hazard (id 4),
		// which then hurts the hero on contact until its animation ends
		Actor hazard = GameScreen.findObjectById(4);
		assertEquals(11, hazard.state);
		hero.posX = 470;
		Actor.heroHealth[1] = 30;
		runScript();
		assertEquals(10, hazard.state);
		GameHarness.hold(GameHarness.RIGHT, 4);
		assertTrue("hurt by the hazard", Actor.heroHealth[1] < 30);
		// (the mode pickup on the step opens its box)
		for (int i = 0; i < 10 && GameCanvas.gameState == 21; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		// script 2 (the door on the floating ledge) ends with opcode 22: the results screen
		hero.posX = 720;
		hero.posY = 199;
		runScript();
		assertEquals(15, GameCanvas.gameState);
		GameHarness.frames(20);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.runUntil(30, 5));
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.runUntil(9, 5));
		GameHarness.frames(100);
		GameHarness.hold(GameHarness.FIRE, 1);
		assertTrue(GameHarness.runUntil(8, 5));

		// level 2 (flying): the text trigger above the start runs script 1, lines 1..3
		assertEquals(1, GameScreen.levelIndex);
		GameHarness.screen.keyPressed(GameHarness.UP);
		assertTrue(GameHarness.runUntil(21, 60));
		GameHarness.screen.keyReleased(GameHarness.UP);
		assertNotNull(GameScreen.scriptRunner);
		for (int i = 0; i < 20 && GameScreen.scriptRunner != null; i++) {
			GameHarness.press(GameHarness.FIRE);
			GameHarness.frames(30);
			GameHarness.press(GameHarness.FIRE);
		}
		assertNull(GameScreen.scriptRunner);
		assertEquals(8, GameCanvas.gameState);
	}
}
