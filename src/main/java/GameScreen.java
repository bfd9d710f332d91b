/*
 * Prepares and lays out on-screen text for a game canvas. showText and showMessage fetch lines
 * either from textTable or from GameCanvas.getString, and wrapLines splits each line through
 * breakWords and the font sprite into the shared dialogLines and lineFlags arrays. charsTotal
 * records how many wrapped lines resulted, and the reveal counters are then reset through
 * resetState2. drawPanel paints the box behind the text, and the constructor seeds the random
 * generator and resets the canvas state. Almost all state lives in static fields, so every caller
 * shares one text buffer, one object pool and one set of counters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends GameCanvas implements Runnable {

	/**
	 * Screen mode given to showText. Screens 0, 4, 5 and 7 wrap a single untagged line, screen 8
	 * hides the animated marker in drawPanel, and other values lay out a range of lines.
	 */
	public static int currentScreen;

	/**
	 * Set by advance to the requested count capped at charsTotal, so it never exceeds the number
	 * of laid-out lines.
	 */
	public static int charsShown2;

	/**
	 * Number of wrapped lines produced by the latest showText call, not a character count. It
	 * starts as the source line count and grows by one for each extra wrapped piece.
	 */
	public static int charsTotal;

	/**
	 * Wrapped text pieces, filled from index 0 by wrapLines. A layout needing more than 15 lines
	 * indexes past this array and lineFlags and throws ArrayIndexOutOfBoundsException.
	 */
	private static String[] dialogLines = new String[15];

	/**
	 * Per-line tag value parallel to dialogLines. It is taken from a leading digit of a tagged
	 * line and copied onto each of that line's continuation lines; showMessage presets entry 0.
	 */
	private static int[] lineFlags = new int[15];

	/**
	 * Stored from showMessage's conditionIdx before the text is laid out.
	 */
	private static int choiceIndex = 0;

	private static int lineIndex = 0;

	public static int cameraLock = 0;

	/**
	 * Set to true by showText after every layout that gets past the start check.
	 */
	private static boolean textLoaded = false;

	private static int charIndex;

	private static int charSpeed;

	/**
	 * A value of -1 makes isDone report completion; resetState2 sets it back to 0.
	 */
	private static int charsShown;

	private static String[] textTable = null;

	private static char[] punctuationChars = new char[] { '.', '!', '?', ',', ':' };

	private static Sprite textRenderer;

	/**
	 * Font sprite whose wrapText splits every line in wrapLines, so it must be set before showText
	 * is called.
	 */
	static Sprite backgroundLayer;

	private static Sprite iconBox;

	private static Sprite arrowBox;

	private static Sprite cursorBox;

	private static Sprite bottom2TileSet;

	public static Sprite[] sprites;

	/**
	 * drawPanel uses entries 3 and 4, so this array needs at least five sprites before a panel is
	 * drawn.
	 */
	public static Sprite[] hudSprites;

	private static boolean busy = false;

	private static int[] achievementFlags = new int[3];

	private static Graphics screenGraphics;

	public static Actor hero2;

	public static Actor auxActor;

	public static Actor panelC;

	public static Actor selected = null;

	public static int activeIndex = -1;

	private static int inputDelay = 0;

	private static long lastFrameTime = 0L;

	private static int lastSelected;

	private static boolean dirtyFlag = false;

	public static int cameraX;

	public static int cameraY;

	private static int checkpointScore;

	private static int bonus;

	private static int dragX;

	private static int dragY;

	private static int offsetX;

	private static int offsetY;

	public static int depthOffset;

	public static int frameCounter;

	public static int levelIndex;

	public static int frameTicks;

	public static int cameraX2;

	public static int cameraY2;

	public static int gameSubMode;

	public static int itemIndex;

	public static int combo;

	private static int holdTicks;

	public static boolean paused;

	public static boolean isPaused;

	public static boolean flagR;

	public static short[] keyBuffer = new short[4];

	private static int phase = 1;

	public static int difficulty = 2;

	private static int maxStep = 4;

	private static boolean showHints = false;

	public static Actor activeMenu;

	public static int camOffsetX = 0;

	public static int camOffsetY = 0;

	private static int boundaryY = 160;

	private static int focusX2;

	public static Actor pendingMenu;

	public static boolean confirmPending = false;

	private static int shakeAmount;

	private static boolean shakeDir;

	private static Effect musicA = null;

	private static Effect musicB = null;

	private static boolean bossActive = false;

	private static int bossTimer;

	private static int savedLevel = 0;

	private static String[] helpLines = new String[4];

	private static int labelHeight;

	public static int levelIndex2;

	private static int queueSize;

	public static int comboGroup;

	private static boolean debugOverlay = false;

	public static boolean mutedFlag;

	private static boolean fadeActive = false;

	public static boolean paused2 = false;

	public static boolean fadingIn = false;

	public static boolean confirmOpen = false;

	private static boolean flashing = false;

	private static int flashColor = -1;

	private static long elapsedTicks = 0L;

	public static int[] scores = new int[6];

	public static int scoreLimit = 0;

	private static final int[] difficultyTimes = new int[] { 100, 200, 300 };

	private static final int[] altMultipliers = new int[] { 100, 200, 300 };

	private static int comboCount2 = 0;

	private static int comboMax = 0;

	private static int comboBonus = 0;

	private static Effect musicTrack = null;

	private static Effect saveSlotB = null;

	public static int[] hiScores = new int[5];

	public static int hiScoreIndex = 0;

	public static int lastScoreIndex = 0;

	private static int[] iconFrameA = new int[] { 10, 12, 9, 11 };

	private static int[] iconFrameB = new int[] { 15, 17, 14, 16 };

	private static int[] keyCodesC = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5 };

	public static int difficulty2 = 0;

	private static int[] savedStates = new int[8];

	private static int[] savedMenuTypes = new int[8];

	private static int[] savedStateIndexes = new int[8];

	private static int lastTile = -1;

	private static boolean godMode = false;

	private static long frameTimer = 0L;

	private static int entityCount = 0;

	private static int fadeLevel2 = 0;

	private static boolean altLayout = false;

	private static String creditsText = null;

	public static boolean autoScroll = false;

	public static int panelTarget;

	private static int idleTimer;

	private static Actor cachedSprite;

	public static byte baseSpeed = (byte) 30;

	public static byte gravityB = 30;

	private static byte defaultVolume = 30;

	private static byte defaultMusicVolume = 30;

	private static int fallCount = 0;

	public static int distance = 0;

	private static int[] distanceThresholds = new int[] { 0, 100, 200, 400, 600, 800 };

	public static int heightIndex;

	public static String heightLabel;

	public static int messageTimer;

	public static Actor focusActor;

	public static int comboCount = 0;

	public static int menuFocus = 0;

	public static int flags = 0;

	public static int comboTimer = 0;

	public static int dialogChoice = 0;

	public static int dialogCount = 0;

	public static int dialogIndex;

	public static int exitIndex = -1;

	public static int targetB = -1;

	public static int ambient;

	private static int defaultSoundMode;

	public static int boundsMode = 0;

	public static String dialogText = null;

	public static Image backgroundImage;

	private static Image backImage;

	private static Graphics backGraphics;

	private static int[][] gridData;

	private static boolean gridDirty;

	private static int cachedColMin;

	private static int cachedRowMin;

	private static int cachedColMax;

	private static int cachedRowMax;

	private static int gridSelect = -1;

	public static int cameraStep = -1;

	private static int gridHover = -1;

	private static int bonusTally = -1;

	private static int gridCount;

	private static int[] palette = new int[] { 16777215, 16711680, 4210752, 255, 16777215, 16777215, 16777215, 65280, 16777215, 16776960, 12632128, 0, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 65535, 16777215, 16777215, 40863, 16777215, 16777215, 16777215, 16777215 };

	private static int curTileId;

	private static int curTileFlags;

	private static int flipOffsetX;

	private static int flipOffsetY;

	public static Character hero;

	public static boolean hasSave = false;

	public static Actor mapSprite;

	public static Actor focusedObject;

	public static int bulletLimit = 30;

	/**
	 * Sized by the literal 30 rather than by bulletLimit, so changing bulletLimit later does not
	 * resize the pool.
	 */
	public static Actor[] bulletPool = new Actor[30];

	public static int enemyLimit = 650;

	public static Actor[] objects = new Actor[650];

	public static int objectCount;

	/**
	 * ((GameScreen)null).enemyLimit reads a static field, which Java resolves by type without
	 * dereferencing, so no NullPointerException occurs. The size is fixed at enemyLimit's value
	 * during class initialization, 650, and does not follow later changes.
	 */
	public static Actor[] drawOrder = new Actor[ ((GameScreen)null).enemyLimit];

	public static int drawCount;

	private static int[] freeSlots = new int[((GameScreen)null).enemyLimit];

	private static int freeCount = 0;

	/**
	 * Holds 22 bytes for each of the enemyLimit slots: 650 × 22 = 14300 bytes.
	 */
	public static byte[] itemBytes = new byte[((GameScreen)null).enemyLimit * 22];

	public static byte[] itemFlags = new byte[((GameScreen)null).enemyLimit];

	private static String[] keyNames = new String[] { "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13" };

	private static String[] keyLabels = new String[] { "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13" };

	private static int[] keyLevels = new int[] { 5, 2, 3, 3, 2, 4, 5, 1 };

	static final int[] animLengths = new int[] { 4, 3, 4, 4, 3, 4, 4, 4 };

	private static boolean[] boolFlags = new boolean[] { true, true, true, true, true, true, true, true };

	public static final int[] slotForTypeDefault = new int[] { 0, -1, 1, 2, 3, 1, 4, 60, 5, 51, 6, 7, 8, 61, 9, 29, 10, 7, -1, 11, -1, -1, 14, 7, 44, 16, 15, 52, 17, 55, 40, 48, 40, -1, 46, 62, -1, -1, -1, -1, 49, 34, -1, 35, 36, 37, 33, 7, -1, -1, 7, 32, -1, -1, 23, -1, 23, -1, 24, -1, 25, 71, -1, -1, 26, -1, 27, -1, 30, 42, 47, -1, 54, 7, 56, 57, 58, -1, 63, 0 };

	public static final int[] slotForType56 = new int[] { 23, 68 };

	public static final int[] hazardTypes = new int[] { 28, 31, 31, 31, 38, 39, 41, 45, 64, 64, 65, 67, 67, 69, 70 };

	public static final int[] coinTypes = new int[] { 33, 0 };

	public static final int[] slotForType7 = new int[] { 60, 66 };

	public static final int[] slotForType9 = new int[] { 51, 72 };

	private static int[] layerA = new int[] { 0 };

	private static int[] layerB = new int[] { 4 };

	public static final int[][] portalTable = new int[][] { { 0, -1 }, { 3, 1 }, { 5, 2 }, { 6, 3 } };

	private static byte[] levelTypes = new byte[] { 12, 11, 13, 11, 3, 3, 4, 3, 6, 5, 7, 5, 6, 5, 7, 5, 3, 3, 4, 4, 1, 0, 2, 0, 9, 11, 10, 11, 12, 11, 13, 11 };

	private static byte[] levelData;

	private static int[] mapInts = new int[74];

	public static int mapWidth;

	public static int mapHeight;

	public static int focusX;

	public static int mapHeight2;

	private static byte[] animA;

	private static byte[] animB;

	private static byte[] animC;

	private static byte[] animD;

	private static byte[] animE;

	private static byte[] animF;

	private static byte[] animG;

	private static int animIndex;

	public static int animFrame;

	private static int animTimer;

	public static int currentCategory = 0;

	public static int cursorIndex;

	private static int lastAction;

	private static int itemCount;

	private static int sceneCount = 0;

	private static final int[][] actionTable = new int[][] { new int[]{2, 1, 3, 32 ,4, 5, 113, 6, 7, 8}, new int[]{11, 12, 4, 6, 0, 8}, new int[]{35, 36, 37}, new int[]{14, 15}, new int[]{83, 84, 97, 87}, new int[]{106, 107, 108, 109} };

	private static int pendingAction = -1;

	private static int menuBaseY = -1;

	public static int menuY = -1;

	private static int itemOffsetA = 0;

	private static int itemOffsetB = 0;

	private static int panelBottom = 0;

	private static int firstVisibleRow = 0;

	private static boolean dirtyFlag2 = true;

	public static byte[][][] levelScripts;

	private static short[] keyCodeTable;

	public static int[][] scriptJumps;

	private static int[] keyValueTable = new int[] { 6, 2, 4, 2, 2, 4, 9, 2, 4, 8, 4, 9, 6, 4, 4 };

	static byte[] saveData = new byte[512];

	private static boolean bufferDirty = false;

	static int bufferPos;

	private static int bufferLen;

	private static int bufferMark;

	static int keysPressed;

	static int inputRepeat;

	private static int keysCurrent;

	private static int keysUpMask;

	private static int lastKeyState;

	private static int inputHold;

	private static int comboStep = 0;

	private static boolean debugLevels = false;

	private static int comboIndex = 0;

	private static int[][] cheatCodes = new int[][] { { 1024, 2, 4, 8, 16 }, { 1024, 4, 4, 8, 16 }, { 1024, 8, 4, 8, 16 }, { 1024, 16, 4, 8, 16 }, { 1024, 32, 4, 8, 16 }, { 1024, 64, 4, 8, 16 }, { 1024, 128, 4, 8, 16 }, { 1024, 256, 4, 8, 16 }, { 1024, 512, 4, 8, 16 } };

	private static boolean netReady = false;

	private static boolean netSending = false;

	private static int[] pathA = new int[] { 2, 2, 1, 1, 2, 0, 3, 2, 2 };

	private static int[] pathB = new int[] { 51, 52, 53, 54 };

	private static int dialogIndex2 = -1;

	private static int pathStart = 0;

	private static int pathEnd = 0;

	private static StringBuffer logBuffer;

	private static String fullText;

	private static int logLines = 0;

	private static int logMax = 0;

	private static int fadeStep2 = 0;

	private static int[] colorA = new int[] { 21, 20 };

	private static int[] colorB = new int[] { 21, 20 };

	private static boolean soundOn = false;

	private static boolean musicOn = false;

	private static int musicId;

	static int idleCounter = -1;

	static int currentSound = -1;

	private static int lastSound = -1;

	private static boolean[] channelsBusy = null;

	private static long clockMs = 2000L;

	private static long clockStart = 0L;

	private static int clockState = -1;

	private static boolean clockRunning = true;

	public static int fadeLevel = 0;

	private static int fadeStep = 4;

	public static int fadeTicks = 0;

	private static int brightness = 255;

	private static int fadeRed = 120;

	private static int fadeGreen = 120;

	private static int blueLevel = 120;

	private static int alphaLevel = 80;

	public static boolean darkMode = false;

	private static boolean fullscreen = false;

	private static int fadeAmount = 0;

	private static int pendingAction2 = 0;

	private static boolean exitRequested = false;

	private static int frameCounter2 = 0;

	private static int lastFrameCount = 0;

	private static Effect overlayA = null;
	private static Effect downArrowSprite = null;
	private static Effect overlayC = null;
	private static Effect boxPainter = null;
	private static Effect closeSprite = null;
	private static Effect edgeRight = null;
	private static Effect confirmSprite = null;

	private static int animTimer2 = 0;

	private static int[] bonusStages = new int[] { 0, 2, 5, 7 };

	private static int overlayCount = 1;

	public static int displayLines = 0;

	private static int overlayPending = -1;

	static {
		boolean[] defaultOn = { true, false, false, false, false, false, false, false };
		boolean[] lastTwoOn = { false, false, false, false, false, false, true, true };
		boolean[] allOff = { false, false, false, false, false, false, false, false };
		int[] frameIds = { 18, 17, 19, 18, 18, 19, 17, 19, 17, 17, 19 };
	}

	/**
	 * Lays out text for a screen mode and returns true, or returns false without changing anything
	 * when there is no start line.
	 */
	public static boolean showText(int screen, int table, int start, int end) {
		// A start of -1 means no text.
		if (start == -1)
			return false;
		currentScreen = screen;
		// These screens show one source line. charsTotal becomes the slot of its last wrapped
		// piece plus one; for example, a line splitting into three pieces fills dialogLines[0..2]
		// and gives 3.
		if (screen == 0 || screen == 4 || screen == 5 || screen == 7) {
			charsTotal = wrapLines(getLine(table, start), 0, false, screen) + 1;
		} else {
			// A reversed range collapses to the single line at start.
			if (end < start)
				end = start;
			charsTotal = end - start + 1;
			// i serves both as the next free slot in dialogLines and as the offset added to start
			// to choose the source line. The loop ends once i reaches charsTotal, which grows as
			// lines wrap.
			int i = 0;
			while (true) {
				if (i >= charsTotal)
					break;
				String s = getLine(table, start + i);
				int j = i;
				// Screen 6 lays out untagged lines at width 160; every other screen here reads a
				// leading tag digit and uses width 230. end is reused to hold the last slot
				// written.
				i = end = wrapLines(s, i, (screen != 6), screen);
				i++;
				// Extra pieces lengthen the total. A line at slot 0 that wraps into two pieces
				// returns 1, so charsTotal grows by 1 - 0 = 1.
				charsTotal += end - j;
			}
			// advance(0) sets charsShown2 back to zero for the new layout.
			advance(0);
		}
		textLoaded = true;
		// Reveal counters are reset after layout on both branches, so display restarts at the
		// first character with speed 30.
		resetState2();
		return true;
	}

	/**
	 * Splits s into pieces written to dialogLines from startLine onward and returns the slot of
	 * the last piece. Untagged text wraps at width 160 and tagged text at 230.
	 */
	private static int wrapLines(String s, int startLine, boolean tagged, int menuLevel) {
		int i = 160, j = 0;
		short m = 0;
		// Null or one-character strings write nothing and return 0, not startLine.
		if (s == null || s.length() <= 1)
			return 0;
		if (tagged) {
			if (menuLevel != 9)
				lineFlags[startLine] = s.charAt(0) - 48;
			i = 230;
		}
		short[] breaks = breakWords(backgroundLayer, s, i);
		// breaks[0] drives the piece count: each step of 3 above 3 adds one break, read at index
		// 6j-1 of breaks. With breaks[0] = 7 the loop runs for j = 1 and 2, producing three
		// pieces.
		for (int k = breaks[0]; k > 3; k -= 3) {
			j++;
			short c = breaks[(j << 1) * 3 - 1];
			dialogLines[startLine + j - 1] = s.substring(m, c);
			// The first piece already holds the tag, so only later pieces copy it.
			if (tagged && j > 1)
				lineFlags[startLine + j - 1] = lineFlags[startLine];
			m = c;
		}
		// The remainder after the last break always becomes the final piece, even when no break
		// was found.
		dialogLines[startLine + j] = s.substring(m);
		if (tagged && j > 0)
			lineFlags[startLine + j] = lineFlags[startLine];
		return startLine + j;
	}

	/**
	 * Shows one line from the string table on screen 9, taking its tag from ruleTypeIdx rather
	 * than from the text; values of 0 or below store -1. It returns false only when line is -1,
	 * and in that case choiceIndex and lineFlags[0] have still been updated.
	 */
	public static boolean showMessage(int ruleTypeIdx, int line, int conditionIdx) {
		choiceIndex = conditionIdx;
		if (ruleTypeIdx > 0) {
			lineFlags[0] = ruleTypeIdx;
		} else {
			lineFlags[0] = -1;
		}
		// Any table other than 0 makes getLine use GameCanvas.getString, so 1 + levelIndex2 only
		// selects that path while levelIndex2 is not -1.
		if (showText(9, 1 + levelIndex2, line, line))
			return true;
		return false;
	}

	/**
	 * Draws the text panel at y: a sprite frame, a 320 by 62 filled rectangle in a fixed colour,
	 * and, except on screen 8, an animated marker at x 15, 10 pixels above the panel's bottom
	 * edge. The first parameter is not read.
	 */
	private static void drawPanel(int unusedValue, int y) {
		Sprite panelSprite = hudSprites[4];
		panelSprite.drawFrame(screenGraphics, 12, 0, 0, y, 0, 0, 0);
		GameCanvas.setColor(-8618884);
		GameCanvas.fillRect(screenGraphics, 0, y, 320, 62);
		if (currentScreen != 8) {
			// The frame index tickCount % frame count loops the animation; with 4 frames, tick 9
			// shows frame 1.
			hudSprites[3].drawFrame(screenGraphics, 11, GameCanvas.tickCount % hudSprites[3].getFrameCount(11), 15, y + 62 - 10, 0, 0, 0);
		}
	}

	private static void advance(int count) {
		charsShown2 = Math.min(count, charsTotal);
		// Counters are reset only when charsShown is -1.
		if (isDone())
			resetState2();
	}

	private static void resetState2() {
		charIndex = charsShown = 0;
		charSpeed = 30;
	}

	private static boolean isDone() {
		if (charsShown == -1)
			return true;
		return false;
	}

	/**
	 * Table 0 reads textTable, which must be loaded before use. Any other table value reads
	 * GameCanvas.getString and is otherwise ignored.
	 */
	static String getLine(int table, int line) {
		String str;
		if (table == 0) {
			str = textTable[line];
		} else {
			str = GameCanvas.getString(line);
		}
		return str;
	}

	/**
	 * Linear scan of the five punctuation characters.
	 */
	private static boolean isPunctuation(char c) {
		for (int i = 0; i < punctuationChars.length; i++) {
			if (c == punctuationChars[i])
				return true;
		}
		return false;
	}

	/**
	 * Returns the break data from font.wrapText for str at the given width. The substitution
	 * replaces one character with one, so offsets in the result line up with the unmodified string
	 * that wrapLines slices. For example, "Hi !" is measured as "Hi%!", but substring still cuts
	 * the original text. A null str is passed on to wrapText unchanged.
	 */
	static short[] breakWords(Sprite font, String str, int width) {
		if (str != null) {
			// a space followed by punctuation is replaced with '%'
			StringBuffer buffer = new StringBuffer(str);
			for (int k = 0; k < str.length(); k++) {
				char c = str.charAt(k);
				if (c == ' ' && k + 1 < str.length() && isPunctuation(str.charAt(k + 1)))
					buffer.setCharAt(k, '%');
			}
			str = buffer.toString();
		}
		return font.wrapText(str, width, false);
	}

	/**
	 * Seeds the random generator from the clock and calls initialize() before setting gameState,
	 * lastSelected and tickCount. These three values therefore hold when construction ends,
	 * whatever initialize() left in them.
	 */
	GameScreen(Object key1, Object key2) {
		super(key1, key2);
		GameCanvas.setRandomSeed(System.currentTimeMillis());
		initialize();
		GameCanvas.gameState = 0;
		lastSelected = -1;
		GameCanvas.tickCount = 0;
	}
}
