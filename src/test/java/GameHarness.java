import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: starts MicroEmulator's headless device with HarnessMidlet, builds the game's own
 * GameScreen on its Display and steps it frame by frame as GameCanvas.run does. Each test class
 * runs in a fresh JVM (see the pom), since the game keeps its state in statics.
 */
final class GameHarness {

	/** Canvas key codes the game folds into its masks. */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static GameScreen screen;

	private GameHarness() {
	}

	static GameScreen start() throws Exception {
		if (screen == null) {
			Headless.main(new String[] { "--appclassloader", "system", "HarnessMidlet" });
			for (int i = 0; HarnessMidlet.started == null && i < 500; i++) {
				Thread.sleep(10);
			}
			GloftASBR.display = HarnessMidlet.display;
			GloftASBR.version = "1.0";
			screen = new GameScreen(HarnessMidlet.started, HarnessMidlet.display);
			// The game seeds its generator from the clock: a fixed seed makes each run the same.
			GameCanvas.setRandomSeed(1);
			HarnessMidlet.display.setCurrent(screen);
		}
		return screen;
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			screen.step(60);
		}
	}

	/** Waits for the host's event thread to run what is queued now and what that queues in turn. */
	static void hostEvents() throws Exception {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		HarnessMidlet.display.callSerially(() -> HarnessMidlet.display.callSerially(done::countDown));
		done.await(5, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** A key pressed for one frame and released on the next, as a player taps it. */
	static void press(int keyCode) {
		screen.keyPressed(keyCode);
		frames(1);
		screen.keyReleased(keyCode);
		frames(1);
	}

	static void hold(int keyCode, int n) {
		screen.keyPressed(keyCode);
		frames(n);
		screen.keyReleased(keyCode);
		frames(1);
	}

	/** Steps until the game reaches the state; false if it does not within the frames. */
	static boolean runUntil(int state, int maxFrames) {
		for (int i = 0; i < maxFrames; i++) {
			if (GameCanvas.gameState == state) {
				return true;
			}
			frames(1);
		}
		return GameCanvas.gameState == state;
	}

	/** Boot (state 0) to the sound prompt (23). */
	static void boot() throws Exception {
		start();
		if (!runUntil(23, 400)) {
			throw new AssertionError("boot did not reach the sound prompt, state " + GameCanvas.gameState);
		}
	}

	/** Boot, answer the sound prompt with no, and leave the title for the main menu (2). */
	static void toMainMenu() throws Exception {
		boot();
		press(DOWN);
		press(FIRE);
		if (!runUntil(18, 100)) {
			throw new AssertionError("sound prompt did not reach the title, state " + GameCanvas.gameState);
		}
		frames(5);
		press(FIRE);
		if (!runUntil(2, 200)) {
			throw new AssertionError("title did not reach the main menu, state " + GameCanvas.gameState);
		}
	}

	/** The main menu again, with the furthest level reached set in the save buffer. */
	static void mainMenu(int furthest) throws Exception {
		if (screen == null) {
			toMainMenu();
		}
		GameScreen.saveData[14] = (byte) furthest;
		GameScreen.changeState(2);
		frames(2);
	}

	/** Main menu, Play, the stage card, then the play frame (8) of level 0. */
	static void toPlay() throws Exception {
		toMainMenu();
		for (int i = 0; i < 3 && GameCanvas.gameState != 9; i++) {
			press(FIRE);
		}
		frames(100);
		hold(FIRE, 1);
		if (!runUntil(8, 5)) {
			throw new AssertionError("the stage card did not start play, state " + GameCanvas.gameState);
		}
	}

	/** Cheat 8 (#, 8, 2, 3, 4, a toggle: entered once) lists all levels; level select, the row's level, its option list, play. */
	static void toLevel(int row) throws Exception {
		if (screen == null) {
			toMainMenu();
		} else {
			GameScreen.changeState(2);
			frames(2);
		}
		int[] cheat = { '#', '8', '2', '3', '4' };
		for (int i = 0; !((Boolean) get(GameScreen.class, "allLevelsCheat")).booleanValue() && i < cheat.length; i++) {
			press(cheat[i]);
		}
		press(DOWN);
		press(DOWN);
		press(FIRE);
		for (int i = 0; i < row; i++) {
			press(DOWN);
		}
		press(FIRE);
		press(FIRE);
		frames(200);
		press(FIRE);
		if (!runUntil(8, 100)) {
			throw new AssertionError("level select did not start play, state " + GameCanvas.gameState);
		}
	}

	/** One frame of play with this key held; text boxes are read on with fire. */
	static void step(int key) {
		if (GameCanvas.gameState == 21) {
			press(FIRE);
			return;
		}
		if (key != 0) {
			screen.keyPressed(key);
		}
		frames(1);
		if (key != 0) {
			screen.keyReleased(key);
		}
	}

	/** Walks up to the foe, faces it and swings (fire on every other frame). */
	static int fight(Actor foe, int i) {
		PlayerSprite hero = GameScreen.hero;
		int dx = foe.posX - hero.posX;
		if (hero.posY < 270) {
			return LEFT; // off the wall block
		}
		if (Math.abs(dx) > 30 || hero.facingLeft != dx < 0) {
			return dx > 0 ? RIGHT : LEFT;
		}
		return i % 2 == 0 ? FIRE : 0;
	}

	/** The level's object of this kind (the last one in the table), or null. */
	static Actor object(int kind) {
		Actor found = null;
		for (int i = 0; i < GameScreen.objectCount; i++) {
			if (GameScreen.objects[i] != null && GameScreen.objects[i].kind == kind) {
				found = GameScreen.objects[i];
			}
		}
		return found;
	}

	/** Steps of a test that may throw. */
	interface Steps {
		void run() throws Exception;
	}

	/** What the game prints to System.err (the exceptions its frame catches) while the steps run. */
	static String errorsDuring(Steps steps) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream caught = new ByteArrayOutputStream();
		System.setErr(new PrintStream(caught, true));
		try {
			steps.run();
		} finally {
			System.setErr(err);
		}
		return caught.toString();
	}

	/** ARGB pixels of the game's 320x240 frame. */
	static int[] pixels(int x, int y, int w, int h) {
		int[] px = new int[w * h];
		GameCanvas.bufferImage.getRGB(px, 0, w, x, y, w, h);
		return px;
	}

	/** A static field of the game, private ones included, for checks on state no screen shows. */
	static Object get(Class owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(Class owner, String name, Object value) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
