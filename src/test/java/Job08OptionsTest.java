import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** Job 8: options (3): sound, music, difficulty, reset data. */
public class Job08OptionsTest {

	/** Main menu, then the options. */
	private static void options(int furthest, int byte69) throws Exception {
		if (GameHarness.screen == null) {
			GameHarness.toMainMenu();
		}
		GameScreen.saveData[14] = (byte) furthest;
		GameScreen.saveData[69] = (byte) byte69;
		GameScreen.changeState(2);
		GameHarness.frames(2);
		for (int i = 0; i < 4; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		assertEquals(3, GameCanvas.gameState);
	}

	private static Object get(String name) throws Exception {
		return GameHarness.get(GameScreen.class, name);
	}

	private static void saveOrLoad(boolean save) throws Exception {
		Method m = GameScreen.class.getDeclaredMethod("saveOrLoadRecord", boolean.class);
		m.setAccessible(true);
		m.invoke(null, Boolean.valueOf(save));
	}

	/** Boots again from state 0, which reads the record. */
	private static void reboot() throws Exception {
		GameScreen.changeState(0);
		assertTrue(GameHarness.runUntil(23, 400));
	}

	/** Music and effects toggle; difficulty cycles, hard only with byte 69, and is written at once. */
	@Test
	public void togglesAndDifficultyCycle() throws Exception {
		options(0, 0);
		assertEquals(3, ((Integer) get("itemCount")).intValue());
		Object sound = get("soundOn");
		GameHarness.press(GameHarness.FIRE);
		assertEquals(!((Boolean) sound).booleanValue(), ((Boolean) get("soundOn")).booleanValue());
		Object music = get("musicOn");
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(!((Boolean) music).booleanValue(), ((Boolean) get("musicOn")).booleanValue());
		GameHarness.press(GameHarness.DOWN);
		GameScreen.difficulty = 1;
		int[] cycle = { 0, 1, 0 };
		for (int i = 0; i < cycle.length; i++) {
			GameHarness.press(GameHarness.FIRE);
			assertEquals(cycle[i], GameScreen.difficulty);
			assertEquals(cycle[i], GameScreen.saveData[8]);
		}
		GameScreen.saveData[69] = 1;
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, GameScreen.difficulty);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(2, GameCanvas.gameState);
		GameScreen.saveData[69] = 0;
	}

	/** Reset data (listed only with progress) asks, wipes progress, awards and best totals, saves. */
	@Test
	public void resetDataWipesProgressAndSaves() throws Exception {
		options(3, 1);
		for (int i = 80; i < 132; i++) {
			GameScreen.saveData[i] = 5;
		}
		for (int i = 0; i < 4; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		GameHarness.press(GameHarness.FIRE);
		assertEquals(28, GameCanvas.gameState);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(121, GameScreen.messageLine);
		assertEquals(1, GameScreen.difficulty);
		Arrays.fill(GameScreen.saveData, (byte) 9);
		saveOrLoad(false);
		assertEquals(0, GameScreen.saveData[14]);
		assertEquals(0, GameScreen.saveData[69]);
		for (int i = 80; i < 128; i++) {
			assertEquals("best total byte " + i, 0, GameScreen.saveData[i]);
		}
		for (int i = 129; i < 132; i++) {
			assertEquals("award byte " + i, 0, GameScreen.saveData[i]);
		}
		// the message leaves on back, to the options without the reset row
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals(3, GameCanvas.gameState);
		assertEquals(3, ((Integer) get("itemCount")).intValue());
	}

	/** The boot reads the difficulty back from the record: kept as saved, hard only with byte 69 (else easy). */
	@Test
	public void bootReadsDifficultyFromTheRecord() throws Exception {
		options(0, 1);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameScreen.difficulty = 1;
		GameHarness.press(GameHarness.FIRE);
		reboot();
		assertEquals(2, GameScreen.difficulty);
		GameScreen.saveData[69] = 0;
		saveOrLoad(true);
		reboot();
		assertEquals(0, GameScreen.difficulty);
	}
}
