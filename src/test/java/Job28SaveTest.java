/*
 * Checks that progress survives the RecordStore named "/ASBR" through private GameScreen methods
 * reached by reflection. call invokes a static method taking no argument, or one boolean or int
 * argument. choose walks the menu cursor until the highlighted entry's action matches. record
 * reads back record 1 from the store.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 28: save and load of progress (RecordStore "/ASBR", one 512-byte record). */
public class Job28SaveTest {

	private static int call(String name, Object arg) throws Exception {
		// The argument's type picks the signature: a Boolean looks up a boolean parameter,
		// anything else an int, and null looks up no parameter.
		Method m = GameScreen.class.getDeclaredMethod(name, arg == null ? new Class[0] : new Class[] { arg instanceof Boolean ? boolean.class : int.class });
		m.setAccessible(true);
		Object r = m.invoke(null, arg == null ? new Object[0] : new Object[] { arg });
		// Results that are not an Integer, such as a void method's null, come back as 0.
		return r instanceof Integer ? ((Integer) r).intValue() : 0;
	}

	/** Moves the menu cursor onto the action and chooses it. */
	private static void choose(int action) throws Exception {
		int[][] table = (int[][]) GameHarness.get(GameScreen.class, "actionTable");
		for (int i = 0; i < 12; i++) {
			// Category and cursor are read again on each pass because every DOWN press can change
			// them; adjustSelection turns the cursor into a column of actionTable.
			int category = ((Integer) GameHarness.get(GameScreen.class, "currentCategory")).intValue();
			Method adjust = GameScreen.class.getDeclaredMethod("adjustSelection", new Class[] { int.class, int.class });
			adjust.setAccessible(true);
			int column = ((Integer) adjust.invoke(null, new Object[] { Integer.valueOf(category),
					GameHarness.get(GameScreen.class, "cursorIndex") })).intValue();
			if (table[category][column] == action) {
				GameHarness.press(GameHarness.FIRE);
				return;
			}
			GameHarness.press(GameHarness.DOWN);
		}
		// Twelve DOWN presses with no match means the action is not on this menu.
		throw new AssertionError("no menu entry " + action);
	}

	private static byte[] record() throws Exception {
		// Passing true creates the store if it is absent; getRecord(1) returns the first record's
		// bytes.
		RecordStore store = RecordStore.openRecordStore("/ASBR", true);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	@Test
	public void difficultyOptionIsSavedToTheRecord() throws Exception {
		GameHarness.toMainMenu();
		choose(4);
		assertEquals(3, GameCanvas.gameState);
		int before = GameScreen.difficulty;
		// Action 97 flips difficulty between 0 and 1 and saves, so the new value is already at
		// byte 8 of the record.
		choose(97);
		byte[] data = record();
		assertEquals(512, data.length);
		assertEquals(GameScreen.difficulty, data[8]);
		assertEquals(before == 0 ? 1 : 0, GameScreen.difficulty);
	}

	@Test
	public void recordRoundTripsTheWholeBuffer() throws Exception {
		GameHarness.start();
		byte[] save = GameScreen.saveData;
		for (int i = 0; i < 512; i++) {
			// i*7 gives neighbouring bytes different values, so a shifted or dropped byte would
			// fail.
			save[i] = (byte) (i * 7);
		}
		call("saveOrLoadRecord", Boolean.TRUE);
		for (int i = 0; i < 512; i++) {
			save[i] = 0;
		}
		// true saves the buffer and false loads it; the zeroing before the load means only the
		// record can restore the pattern.
		call("saveOrLoadRecord", Boolean.FALSE);
		for (int i = 0; i < 512; i++) {
			assertEquals("byte " + i, (byte) (i * 7), save[i]);
		}
		// a short is stored low byte first and read back signed
		assertEquals((short) (511 * 7 << 8 | (510 * 7 & 255)), (short) call2("readShort", save, 510));
	}

	/**
	 * For bytes 510 and 511, 3570 and 3577 truncate to 0xF2 and 0xF9, so the expected short is
	 * 0xF9F2, which is -1550.
	 */
	private static int call2(String name, byte[] buffer, int pos) throws Exception {
		Method m = GameScreen.class.getDeclaredMethod(name, new Class[] { byte[].class, int.class });
		m.setAccessible(true);
		return ((Number) m.invoke(null, new Object[] { buffer, Integer.valueOf(pos) })).intValue();
	}
}
