import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Job 18: level end, results tally (17, 15), best scores saved. */
public class Job18ResultsTest {

	/** From the level's last stretch to the level-end trigger, the tally and its confirmation. */
	private static void finishLevel(int pickups, int kills, int restarts, int meter, int seconds) throws Exception {
		GameScreen.hero.posX = 830;
		GameScreen.scores[0] = pickups;
		GameScreen.scores[3] = kills;
		GameScreen.scores[1] = restarts;
		GameScreen.scores[5] = meter;
		GameHarness.set(GameScreen.class, "elapsedTicks", Long.valueOf(seconds * 16L));
		for (int i = 0; i < 20 && GameCanvas.gameState == 8; i++) {
			GameHarness.hold(GameHarness.RIGHT, 2);
		}
		assertEquals(15, GameCanvas.gameState);
		GameHarness.frames(20);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
	}

	/** The record as stored: the buffer is wiped and read back from the RecordStore. */
	private static byte[] reloadRecord() throws Exception {
		for (int i = 0; i < GameScreen.saveData.length; i++) {
			GameScreen.saveData[i] = 0;
		}
		Method m = GameScreen.class.getDeclaredMethod("saveOrLoadRecord", boolean.class);
		m.setAccessible(true);
		m.invoke(null, Boolean.FALSE);
		return GameScreen.saveData;
	}

	@Test
	public void tallyTotalIsSavedAsTheBestOfItsDifficultyAndLevelUnlessLower() throws Exception {
		GameHarness.toPlay();
		int d = GameScreen.difficulty;
		int m = (d + 1) * 100;
		// Restarts are capped at 4 x 300; 200 s is 20 s over three minutes, 2 points a second.
		finishLevel(5, 1, 5, 10, 200);
		assertTrue(GameHarness.runUntil(30, 5));
		byte[] save = reloadRecord();
		assertEquals(5 * m + m - 1200 + 300 - 40, GameScreen.readShort(save, 80 + 16 * d));
		assertEquals("meter best of level 0", 10, GameScreen.readShort(save, 52));
		assertEquals("furthest level", 1, save[14]);
		assertEquals(d, save[8]);

		// Level 0 again: a total below zero counts as 0 and keeps the stored bests.
		GameScreen.levelIndex = 0;
		GameHarness.press(GameHarness.FIRE);
		GameHarness.runUntil(9, 5);
		GameHarness.frames(100);
		GameHarness.hold(GameHarness.FIRE, 1);
		assertTrue(GameHarness.runUntil(8, 5));
		finishLevel(0, 0, 4, 1, 700);
		save = reloadRecord();
		assertEquals(5 * m + m - 1200 + 300 - 40, GameScreen.readShort(save, 80 + 16 * d));
		assertEquals(10, GameScreen.readShort(save, 52));
	}
}
