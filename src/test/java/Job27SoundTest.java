/*
 * Drives sound through the game's own menu and through the sound switches directly. The first test
 * boots to the title, checks that turning sound on starts music id 0 in currentSound, and checks
 * that a menu move records effect 22 in lastSound. The second test calls playSound with each
 * switch on alone and reads currentSound for music and lastSound for effects.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** Job 27: sound and music (GameScreen.playSound over Effect's static sound calls). */
public class Job27SoundTest {

	@Test
	public void soundOnPlaysTitleMusicAndMenuMoves() throws Exception {
		GameHarness.boot();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.runUntil(18, 100);
		GameHarness.frames(5);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.runUntil(2, 200);
		// With sound chosen on, the title music is id 0.
		assertEquals(0, GameScreen.currentSound);
		GameHarness.press(GameHarness.DOWN);
		// One DOWN move in the menu plays effect 22.
		assertEquals(22, ((Integer) GameHarness.get(GameScreen.class, "lastSound")).intValue());
	}

	@Test
	public void eachSwitchGatesItsOwnSounds() throws Exception {
		// getDeclaredMethod with setAccessible reaches loadSoundBank whatever its access, so the
		// bank is loaded without booting the game.
		Method load = GameScreen.class.getDeclaredMethod("loadSoundBank", new Class[0]);
		load.setAccessible(true);
		load.invoke(null, new Object[0]);
		// Both trackers start at -1, so any later change can only come from the playSound calls
		// below.
		GameHarness.set(GameScreen.class, "lastSound", Integer.valueOf(-1));
		GameScreen.currentSound = -1;
		GameHarness.set(GameScreen.class, "musicOn", Boolean.FALSE);
		// soundOn gates music (ids below 10), musicOn the effects
		GameHarness.set(GameScreen.class, "soundOn", Boolean.TRUE);
		GameScreen.playSound(22, 1);
		assertEquals(-1, ((Integer) GameHarness.get(GameScreen.class, "lastSound")).intValue());
		GameScreen.playSound(6, 1);
		assertEquals(6, GameScreen.currentSound);
		GameHarness.set(GameScreen.class, "soundOn", Boolean.FALSE);
		GameHarness.set(GameScreen.class, "musicOn", Boolean.TRUE);
		GameScreen.playSound(1, 1);
		assertEquals(6, GameScreen.currentSound);
		GameScreen.playSound(22, 1);
		assertEquals(22, ((Integer) GameHarness.get(GameScreen.class, "lastSound")).intValue());
	}
}
