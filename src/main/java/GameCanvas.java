import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Superclass of GameScreen: the frame thread drawing through a 320x240 back buffer, the screen
 * state and frame counters, resource packs and text packs (formats in the README), and the
 * static drawing, number and save helpers the game calls.
 */
public abstract class GameCanvas extends Canvas implements Runnable {

	/** Milliseconds per frame (about 16 frames a second). */
	private static final int FRAME_MS = 60;

	/** Current screen state; -1 ends the frame loop. */
	public static int gameState;

	/** Frames since the last state change; advanced before each updateFrame, so 1 on the first. */
	public static int stateTimer;

	/** Frames since start, never reset. */
	public static int frameCounter;

	/** Graphics of the back buffer, the frame being drawn. */
	public static Graphics graphics;

	/** Milliseconds taken by the last frame. */
	public static int frameTime;

	/** Byte length of the entry last returned by readPackEntry. */
	public static int entryLength;

	/** Frame set shared by the menu box pieces (Effect.load). */
	public static Object frameSet;

	public static Random random = new Random();

	/** Angles are in degrees. */
	public static final int fullTurn = 360;

	/** A quarter turn: sin(quarterTurn - a) is cos(a). */
	public static final int quarterTurn = 90;

	/** A half turn: the rope's rest angle, straight down. */
	public static final int halfTurn = 180;

	/** sin of each whole degree, 8.8 fixed point. */
	private static final int[] SIN = new int[fullTurn];

	/** tan(d + 0.5 degrees) in 16.16 for d = 0..44: the rounding bounds for atan2. */
	private static final int[] TAN = new int[45];

	static {
		for (int i = 0; i < fullTurn; i++) {
			SIN[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 256 + 0.5);
		}
		for (int i = 0; i < 45; i++) {
			TAN[i] = (int) (Math.tan(Math.toRadians(i + 0.5)) * 65536);
		}
	}

	static Image bufferImage;

	private static Graphics bufferGraphics;

	private static byte[] packData;

	private static byte[] packIndex;

	private static byte[] rangePack;

	private static int rangeFirst, rangeLast;

	private static byte[][] loadedEntries;

	private static String[] texts;

	private static int blendColor;

	/** The MIDlet makes the screen current and runs its frame thread; both are kept by it. */
	protected GameCanvas(Object midlet, Object display) {
		setFullScreenMode(true);
		// The canvas may report another size before it is shown, so the buffer is fixed.
		bufferImage = Image.createImage(320, 240);
		graphics = bufferGraphics = bufferImage.getGraphics();
	}

	/** Called once a frame after the state, counters and graphics are set. */
	public abstract void updateFrame();

	protected void onPause() {
	}

	protected void onResume() {
	}

	protected void hideNotify() {
		onPause();
	}

	protected void showNotify() {
		onResume();
	}

	/** The frame loop: runs until gameState becomes -1. */
	public void run() {
		long last = System.currentTimeMillis();
		while (gameState != -1) {
			long start = System.currentTimeMillis();
			step((int) (start - last));
			last = start;
			repaint();
			serviceRepaints();
			long rest = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 1 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/** One frame: the counters and graphics, then updateFrame. */
	void step(int ms) {
		frameTime = ms;
		// One Graphics for the whole run: the game sets its clip itself.
		graphics = bufferGraphics;
		stateTimer++;
		frameCounter++;
		updateFrame();
	}

	protected void paint(Graphics g) {
		g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private static byte[] readFile(String name) {
		try {
			InputStream in = GameCanvas.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(name + ": " + e);
		}
	}

	private static int readInt(byte[] b, int pos) {
		return (b[pos] & 255) | (b[pos + 1] & 255) << 8 | (b[pos + 2] & 255) << 16 | b[pos + 3] << 24;
	}

	/** Copy of entry i of a pack; zero length past the last entry. */
	private static byte[] entry(byte[] pack, int i) {
		int count = (pack[0] & 255) | (pack[1] & 255) << 8;
		if (i >= count) {
			return new byte[0];
		}
		int start = readInt(pack, 2 + 4 * i);
		byte[] data = new byte[readInt(pack, 6 + 4 * i) - start];
		System.arraycopy(pack, 2 + 4 * (count + 1) + start, data, 0, data.length);
		return data;
	}

	public static void openPack(String name) {
		packData = readFile(name);
	}

	public static void closePack() {
		packData = null;
	}

	public static byte[] readPackEntry(int i) {
		byte[] data = entry(packData, i);
		entryLength = data.length;
		return data;
	}

	/** Entry i of the open pack as little-endian s16 values. */
	public static short[] readPackData(int i) {
		byte[] data = readPackEntry(i);
		short[] values = new short[data.length / 2];
		for (int k = 0; k < values.length; k++) {
			values[k] = (short) ((data[2 * k] & 255) | data[2 * k + 1] << 8);
		}
		return values;
	}

	public static void loadPackIndex(String name) {
		packIndex = readFile(name);
	}

	/** Reads a pack whose entries first..last initLoadedPack keeps. */
	public static void loadPackRange(String name, int first, int last) {
		rangePack = readFile(name);
		rangeFirst = first;
		rangeLast = last;
	}

	public static void initLoadedPack() {
		loadedEntries = new byte[rangeLast - rangeFirst + 1][];
		for (int i = rangeFirst; i <= rangeLast; i++) {
			loadedEntries[i - rangeFirst] = entry(rangePack, i);
		}
		rangePack = null;
	}

	/** Loads string table `table` (an entry of the pack): u16 count, then u16 length + UTF-8 each. */
	public static void openTextPack(String name, int table) {
		byte[] data = entry(readFile(name), table);
		int pos = 2;
		texts = new String[(data[0] & 255) | (data[1] & 255) << 8];
		try {
			for (int i = 0; i < texts.length; i++) {
				int length = (data[pos] & 255) | (data[pos + 1] & 255) << 8;
				texts[i] = new String(data, pos + 2, length, "UTF-8");
				pos += 2 + length;
			}
		} catch (IOException e) {
			throw new RuntimeException(name + ": " + e);
		}
	}

	public static void closeTextPack() {
		texts = null;
	}

	public static String getText(int id) {
		return texts[id];
	}

	public static int getTextCount() {
		return texts.length;
	}

	/** ARGB colour of the blended fills. */
	public static void setBlendColor(int argb) {
		blendColor = argb;
	}

	public static void fillBlendRect(Graphics g, int x, int y, int w, int h) {
		fillArgb(g, x, y, w, h, blendColor);
	}

	/**
	 * Alpha-blended fill. MicroEmulator's drawRGB stores the pixels unblended and unclipped, so
	 * a one-row ARGB image is drawn once per row instead.
	 */
	private static void fillArgb(Graphics g, int x, int y, int w, int h, int argb) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		Image line = Image.createRGBImage(row, w, 1, true);
		for (int i = 0; i < h; i++) {
			g.drawImage(line, x, y + i, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Outline inside the w x h box, in the Graphics' current colour. */
	public static void outlineRect(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** Fill in the Graphics' current colour. */
	public static void fillBox(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	/** Blended full-screen fill in argb (the flash). */
	public static void fillScreen(Graphics g, int argb) {
		fillArgb(g, 0, 0, 320, 240, argb);
	}

	/**
	 * Called while the world is frozen or flashing, before the world is drawn; the flash itself
	 * is drawn by fillScreen, so nothing is drawn here.
	 */
	public static void renderOverlay(int tick) {
	}

	/** pause() changes nothing on the canvas, so resume() has nothing to restore. */
	public static void restoreState(int mode, boolean b) {
	}

	public static void restoreView(int mode) {
	}

	/** Canvas modes around level data (set while loading, reset on unload); nothing reads them. */
	public static void setCanvasMode(int mode, boolean b) {
	}

	public static void resetCanvasMode(int mode, boolean b) {
	}

	public static void clipScreen(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	/** Only style 0 (plain decimal) is used. */
	public static String formatNumber(int value, int style) {
		return String.valueOf(value);
	}

	public static int sqrt(int value) {
		return (int) Math.sqrt(value);
	}

	public static void setRandomSeed(long seed) {
		random.setSeed(seed);
	}

	/** Random int in [lo, hi). */
	public static int rand(int lo, int hi) {
		return lo + random.nextInt(hi - lo);
	}

	/** sin of an angle in degrees, 8.8 fixed point. */
	public static int sin(int angle) {
		angle %= fullTurn;
		return SIN[angle < 0 ? angle + fullTurn : angle];
	}

	public static int cos(int angle) {
		return sin(angle % fullTurn + quarterTurn);
	}

	/** Angle of the vector (x, y) in degrees, 0..359 (0 along +x, 90 along +y). */
	public static int atan2(int y, int x) {
		int ax = Math.abs(x), ay = Math.abs(y), a = 0;
		if (ax != 0 || ay != 0) {
			long ratio = ((long) Math.min(ax, ay) << 16) / Math.max(ax, ay);
			while (a < 45 && ratio >= TAN[a]) {
				a++;
			}
		}
		if (ay > ax) {
			a = quarterTurn - a;
		}
		if (x < 0) {
			a = halfTurn - a;
		}
		if (y < 0) {
			a = fullTurn - a;
		}
		return a % fullTurn;
	}

	public static void writeSaveByte(byte[] buf, int pos, byte v) {
		buf[pos] = v;
	}
}
