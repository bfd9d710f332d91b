/*
 * Prepares and lays out on-screen text for a game canvas. showText and showMessage fetch lines
 * either from textTable or from GameCanvas.getText, and wrapLines splits each line through
 * breakWords and the font sprite into the shared dialogLines and lineFlags arrays. lineTotal
 * records how many wrapped lines resulted, and the reveal counters are then reset through
 * resetReveal. drawPanel paints the box behind the text, and the constructor seeds the random
 * generator and resets the canvas state. Almost all state lives in static fields, so every caller
 * shares one text buffer, one object pool and one set of counters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameScreen extends GameCanvas implements Runnable {

	/**
	 * Screen mode given to showText. Screens 0, 4, 5 and 7 wrap a single untagged line, screen 8
	 * hides the animated marker in drawPanel, and other values lay out a range of lines.
	 */
	/**
	 * Compared with 8 and 9 to decide whether the partner is drawn and whether a companion flag is
	 * cleared.
	 */
	/**
	 * Compared against 8 in renderHud, together with GameCanvas.gameState, to decide whether the item
	 * icons are drawn.
	 */
	public static int currentScreen;

	/**
	 * Set by advance to the requested count capped at lineTotal, so it never exceeds the number
	 * of laid-out lines.
	 */
	public static int currentLine;

	/**
	 * Number of wrapped lines produced by the latest showText call, not a character count. It
	 * starts as the source line count and grows by one for each extra wrapped piece.
	 */
	public static int lineTotal;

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
	private static int boxPlacement = 0;

	private static int panelY = 0;

	public static int autoAdvanceDelay = 0;

	/**
	 * Set to true by showText after every layout that gets past the start check.
	 */
	private static boolean textLoaded = false;

	private static int charIndex;

	private static int charSpeed;

	/**
	 * A value of -1 makes isDone report completion; resetReveal sets it back to 0.
	 */
	private static int charsShown;

	/**
	 * Null until runStage step 1 fills it with one string per text index of the text pack.
	 */
	private static String[] textTable = null;

	private static char[] punctuationChars = new char[] { '.', '!', '?', ',', ':' };

	// テキスト描画用フォント
	/**
	 * Draws the skill text with palette 3.
	 */
	/**
	 * The text sprite that updateResults, drawTitle and drawScroller all draw with; each caller
	 * picks its font before drawing.
	 */
	private static TextRenderer textRenderer;

	/**
	 * Font sprite whose wrapText splits every line in wrapLines, so it must be set before showText
	 * is called.
	 */
	/**
	 * Draws the banner text with palette 0.
	 */
	static TextRenderer backgroundLayer;

	private static TextRenderer iconBox;

	private static TextRenderer tileSet;

	private static TextRenderer backdropSprite;

	private static TextRenderer overlayTileSet;

	// 画像リソース
	/**
	 * Allocated with 74 slots in step 1 and filled per slot; renderHud checks slots 56, 12 and 10
	 * for null before using some of them.
	 */
	public static TextRenderer[] sprites;

	/**
	 * drawPanel uses entries 3 and 4, so this array needs at least five sprites before a panel is
	 * drawn.
	 */
	public static TextRenderer[] hudSprites;

	/**
	 * Gates drawing in updateResults. handleKey sets it on every accepted key so the next frame
	 * redraws, and updateResults clears it once the final total is on screen.
	 */
	static boolean busy = false;

	/**
	 * Achievement flags, each 0 or 1, mirrored into saveData at offsets 129 to 131.
	 */
	/**
	 * Cleared together with save bytes 0x81 to 0x83 when the reset confirmation runs.
	 */
	/**
	 * Copied from saveData bytes 129..131 by loadAchievementFlags.
	 */
	/**
	 * One flag per award: 1 marks a newly earned award, which is changed to 2 on confirm, and any
	 * value other than 2 draws the locked frame in the full list.
	 */
	private static int[] achievementFlags = new int[3];

	/**
	 * Target for almost all drawing in renderFrame; only the skill effects draw onto
	 * GameCanvas.graphics.
	 */
	private static Graphics screenGraphics;

	public static Actor scriptRunner;

	public static Actor auxActor;

	public static Actor panelC;

	/**
	 * Cleared by nothing shown here; initLevel only looks up the actor at index when index is
	 * greater than zero, so the initial -1 means no lookup.
	 */
	public static Actor selected = null;

	public static int activeIndex = -1;

	/**
	 * The current step of runStage; 7 or more matches no case, so further calls do nothing.
	 */
	private static int sequenceStep = 0;

	private static long lastFrameTime = 0L;

	/**
	 * The state that was current before the most recent changeState switch.
	 */
	private static int previousState;

	private static boolean keepKeyState = false;

	/**
	 * Top-left of the viewport in map pixels; every world position is drawn at position minus
	 * camera.
	 */
	public static int cameraX;

	public static int cameraY;

	/**
	 * Camera target top-left; cameraX and cameraY ease toward it.
	 */
	// 保存された値
	private static int camTargetX;

	private static int camTargetY;

	static int camMoveX;

	static int camMoveY;

	private static int offsetX;

	private static int offsetY;

	/**
	 * camMinX, camMaxX, camMinY and camMaxY are the scroll limits; camSpeed is the
	 * horizontal easing cap.
	 */
	public static int depthOffset;

	public static int camMinX;

	public static int camMaxX;

	public static int camMinY;

	public static int camMaxY;

	public static int cameraY2;

	public static int camSpeedOverride;

	public static int camSpeed;

	public static int scrollVelocity;

	private static int holdTicks;

	public static boolean cameraPaused;

	public static boolean snapCameraX;

	public static boolean flagR;

	/**
	 * The view rectangle [left, top, right, bottom] as shorts, rewritten after every camera
	 * update.
	 */
	public static int[] viewRect = new int[4];

	private static int cameraFollowMode = 1;

	/**
	 * Bit mask tested against updateCamera's mode to decide whether the call is a reset.
	 */
	public static int cameraResetMode = 2;

	private static int maxStep = 4;

	private static boolean showHints = false;

	public static Actor cameraFocus;

	public static int camOffsetX = 0;

	public static int camOffsetY = 0;

	/**
	 * Horizontal distance from the view's left edge to the hero, kept within 106..213 outside wall
	 * action 317.
	 */
	private static int heroScreenX = 160;

	private static int focusPosX;

	public static Actor clampActor;

	public static boolean confirmPending = false;

	/**
	 * Remaining shake calls; it also sets the size of the next offset.
	 */
	private static int shakeAmount;

	private static boolean shakeDir;

	private static Effect musicA = null;

	private static Effect musicB = null;

	private static boolean titleConfirmed = false;

	private static int introAlpha;

	private static int scoreTableDifficulty = 0;

	private static String[] helpLines = new String[4];

	private static int labelHeight;

	// 現在の面/ステージ
	/**
	 * Indexes levelModes to pick the background mode; the value 7 also turns on the boss bar.
	 */
	public static int levelIndex;

	private static int levelsUnlocked;

	public static int comboGroup;

	/**
	 * When true, each drawn actor also shows its boxes, id, key code and coordinates.
	 */
	private static boolean debugOverlay = false;

	public static boolean mutedFlag;

	/**
	 * When true, every nonzero byte in collisionMap is outlined in its palette color over the map.
	 */
	private static boolean showTileGrid = false;

	public static boolean gamePaused = false;

	public static boolean fadingIn = false;

	public static boolean confirmOpen = false;

	/**
	 * While set and fadeTicks is positive, the whole screen is filled with flashColor after the
	 * actors are drawn.
	 */
	private static boolean flashing = false;

	private static int flashColor = -1;

	private static long elapsedTicks = 0L;

	/**
	 * Per-level counters. addBonus bumps index 0, addScore any index, and updateResults reads
	 * indexes 0, 3, 1 and then 4 or 5. Index 5 is also kept as a per-level best at saveData offset
	 * 0x34 + 2 * level.
	 */
	/**
	 * Index 4 is shown as "count/scoreLimit" on three-frame levels and is clamped to zero before
	 * drawing.
	 */
	/**
	 * Six score slots; initLevel fills slots 0, 2, 3, 4 and 5 from fixed saveData offsets when
	 * resuming.
	 */
	public static int[] scores = new int[6];

	public static int scoreLimit = 0;

	/**
	 * Per-point multiplier for scores[0], indexed by difficulty (0 to 2). For example, 5 points
	 * at difficulty 1 add 5 * 200 = 1000.
	 */
	private static final int[] difficultyTimes = new int[] { 100, 200, 300 };

	private static final int[] altMultipliers = new int[] { 100, 200, 300 };

	/**
	 * Position of the highlighted character in drawScroller.
	 */
	private static int scrollerIndex = 0;

	/**
	 * Calls left in the scroller's plain pause after a full pass; set to 15 each time.
	 */
	private static int scrollerPause = 0;

	private static int comboBonus = 0;

	/**
	 * Both effects are built lazily by drawTitle from hudSprites[5] and then reused on later
	 * frames.
	 */
	private static Effect titleLoopAnim = null;

	private static Effect titleRevealAnim = null;

	/**
	 * Filled by initSlots with up to five single-bit values in ascending order; -1 marks an empty
	 * entry and weaponModeCount counts the filled ones.
	 */
	/**
	 * Read modulo weaponModeCount in renderHud; the lowest set bit of the chosen entry picks the
	 * nextModeIconFrames frame.
	 */
	public static int[] weaponModes = new int[5];

	public static int weaponModeCount = 0;

	public static int weaponSwitchLock = 0;

	/**
	 * Both tables have four entries, so only the lowest four bits of an item mask can pick an
	 * icon.
	 */
	private static int[] modeIconFrames = new int[] { 10, 12, 9, 11 };

	private static int[] nextModeIconFrames = new int[] { 15, 17, 14, 16 };

	/**
	 * Energy given to Character by startStage, indexed by the stage argument (0 to 8).
	 */
	private static int[] stageStartHealth = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5 };

	/**
	 * Indexes Actor.enemyHealths and Actor.kind18Healths when health bars are scaled.
	 */
	public static int difficulty = 0;

	/**
	 * savedStates, savedMenuTypes and savedStateIndexes form a stack of (gameState,
	 * currentCategory, cursorIndex) triples with savedStateTop as its top index, -1 when empty. At most
	 * eight nested pushes fit.
	 */
	private static int[] savedStates = new int[8];

	private static int[] savedMenuTypes = new int[8];

	private static int[] savedStateIndexes = new int[8];

	private static int savedStateTop = -1;

	private static boolean allLevelsCheat = false;

	private static long frameTimer = 0L;

	private static int entityCount = 0;

	private static int creditsFade = 0;

	private static boolean altLayout = false;

	private static String creditsText = null;

	public static boolean autoScroll = false;

	/**
	 * Height that the letterbox bars move toward when autoScroll is off.
	 */
	public static int panelTarget;

	/**
	 * Current letterbox bar height in pixels, drawn at both the top and the bottom of the screen.
	 */
	private static int letterboxHeight;

	private static Actor cachedSprite;

	/**
	 * Kept from 30 to 105 in steps of 15 by updateSpeed; renderHud uses healthCap / 15 - 1 as a
	 * frame, so 30 gives 1 and 105 gives 6.
	 */
	/**
	 * Starts at 30, but initLevel always overwrites it, either from saveData offset 28 or from
	 * defaultHealthCap.
	 */
	public static byte healthCap = 30;

	public static byte gravityB = 30;

	/**
	 * Defaults loaded from save offsets 44 and 46; a stored zero is replaced by 30.
	 */
	/**
	 * Set in step 1 from saveData offset 44, falling back to 30 when the stored value is zero or
	 * negative; initLevel copies it into speed for fresh starts.
	 */
	private static byte defaultHealthCap = 30;

	private static byte defaultMusicVolume = 30;

	private static int defaultDistance = 0;

	/**
	 * Incremented once per updateSpeed call; renderHud clamps it to 0..Short.MAX_VALUE before
	 * showing it.
	 */
	public static int distance = 0;

	/**
	 * Must stay ascending; the speed level is the index of the highest threshold not above
	 * distance.
	 */
	private static int[] distanceThresholds = new int[] { 0, 100, 200, 400, 600, 800 };

	public static int heightIndex;

	public static String heightLabel;

	/**
	 * Counts down once per renderHud frame while heightLabel is shown; a negative value is never
	 * decremented, so the label stays up until it is replaced.
	 */
	public static int messageTimer;

	public static Actor focusActor;

	/**
	 * The gauge value, shown up to 100; comboPending holds an amount not yet added and comboTimer
	 * counts frames down to the gauge's end.
	 */
	public static int comboCount = 0;

	public static int comboPending = 0;

	public static int comboDrainTicks = 0;

	public static int comboTimer = 0;

	public static int dialogChoice = 0;

	/**
	 * Phase of the timer panel: 1 slides it in, 2 holds it, 3 slides it out and 0 hides it, with
	 * timerPanelX as its x position.
	 */
	public static int timerPhase = 0;

	public static int timerPanelX;

	/**
	 * Seconds for the timer; multiplied by 1000, it is reduced by timerElapsed, treated as elapsed
	 * milliseconds.
	 */
	public static int timerSeconds = -1;

	public static int timerElapsed = -1;

	public static int ambient;

	private static int defaultSoundMode;

	/**
	 * Milliseconds dialogText stays on screen, reduced by GameCanvas.frameTime on each frame it
	 * is drawn.
	 */
	public static int dialogTextTimer = 0;

	public static String dialogText = null;

	public static Image backgroundImage;

	private static Image backImage;

	private static Graphics backGraphics;

	/**
	 * A 17 by 13 ring of map indexes; 17 columns and 13 rows of 20 px cover 340x260, a tile more
	 * than the screen each way.
	 */
	/**
	 * Only created for level type 3, as a 17 by 13 grid of indices into collisionMap that getTile
	 * wraps into.
	 */
	private static int[][] gridData;

	/**
	 * Forces the whole visible tile range to be redrawn into the cache on the next mode-3 frame.
	 */
	private static boolean gridDirty;

	/**
	 * The four cached bounds hold the tile range drawn into the cache last frame, so later frames
	 * draw only the strips that became visible.
	 */
	private static int cachedColMin;

	private static int cachedRowMin;

	private static int cachedColMax;

	private static int cachedRowMax;

	private static int gridSelect = -1;

	/**
	 * A negative value makes drawTileRows map buffer rows straight to map rows; otherwise it is
	 * the 20-row block being scrolled.
	 */
	public static int cameraStep = -1;

	private static int gridHover = -1;

	private static int bonusTally = -1;

	private static int gridCount;

	/**
	 * Outline colors indexed by the tile bytes of collisionMap, so every nonzero tile byte must be below
	 * 28.
	 */
	private static int[] palette = new int[] { 16777215, 16711680, 4210752, 255, 16777215, 16777215, 16777215, 65280, 16777215, 16776960, 12632128, 0, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 65535, 16777215, 16777215, 40863, 16777215, 16777215, 16777215, 16777215 };

	private static int curTileId;

	private static int curTileFlags;

	private static int flipOffsetX;

	private static int flipOffsetY;

	public static PlayerSprite hero;

	public static boolean hasSave = false;

	public static Actor mapSprite;

	public static Actor focusedObject;

	public static int bulletLimit = 30;

	public static Actor[] bulletPool = new Actor[bulletLimit];

	/**
	 * Sizes drawOrder, and unloadLevel walks exactly this many slots when clearing it.
	 */
	public static int objectLimit = 650;

	/**
	 * Fixed capacity of objectLimit; only the first objectCount slots are scanned, and any slot may
	 * be null.
	 */
	/**
	 * Only the first objectCount slots are scanned, and null slots are skipped.
	 */
	/**
	 * Holes left by removeObject stay inside the first objectCount entries, so loops over the
	 * table must check for null.
	 */
	public static Actor[] objects = new Actor[objectLimit];

	public static int objectCount;

	/**
	 * Rebuilt every frame through insertDrawOrder; drawCount is reset to zero before the scan.
	 */
	public static Actor[] drawOrder = new Actor[objectLimit];

	public static int drawCount;

	/**
	 * Stack of freed table indices; freeCount is its depth and addObject pops from it before
	 * appending.
	 */
	private static int[] freeSlots = new int[objectLimit];

	private static int freeCount = 0;

	/**
	 * Holds 22 bytes for each of the objectLimit slots: 650 × 22 = 14300 bytes.
	 */
	// 22 bytes of saved state per actor slot
	public static byte[] itemBytes = new byte[objectLimit * 22];

	public static byte[] itemFlags = new byte[objectLimit];

	/**
	 * Indexed by level number; levelModes and the four-per-level layerSpriteIds table must use the
	 * same indexing.
	 */
	private static String[] levelPacks = new String[] { "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13" };

	private static String[] backdropPacks = new String[] { "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13" };

	/**
	 * Sound ids indexed by levelIndex and played by playStageMusic.
	 */
	private static int[] levelSounds = new int[] { 5, 2, 3, 3, 2, 4, 5, 1 };

	/**
	 * Indexed by levelIndex, so levelIndex must stay in 0..7; a value of 3 selects the grouped
	 * update mode and snapCameraToFocus.
	 */
	/**
	 * Background mode per level: 3 means a cached parallax tile layer with the bottom region, 4
	 * means the static image plus map and bottom region, and any other value means the static
	 * image plus map.
	 */
	/**
	 * Indexed by levelIndex; a value of 3 makes the results screen read scores[4] instead of
	 * scores[5].
	 */
	/**
	 * Indexed by levelIndex, so that must stay 0..7; a value of 3 selects the wrapped gridData
	 * mode and the score HUD.
	 */
	/**
	 * Per-level type: type 3 gets a 340 by 260 buffer, a gridData, wrap-around tile lookup and no
	 * tile layer map, while type 4 may load a separate overlay layer.
	 */
	static final int[] levelModes = new int[] { 4, 3, 4, 4, 3, 4, 4, 4 };

	private static boolean[] hasPreStage = new boolean[] { true, true, true, true, true, true, true, true };

	public static final int[] slotForTypeDefault = new int[] { 0, -1, 1, 2, 3, 1, 4, 60, 5, 51, 6, 7, 8, 61, 9, 29, 10, 7, -1, 11, -1, -1, 14, 7, 44, 16, 15, 52, 17, 55, 40, 48, 40, -1, 46, 62, -1, -1, -1, -1, 49, 34, -1, 35, 36, 37, 33, 7, -1, -1, 7, 32, -1, -1, 23, -1, 23, -1, 24, -1, 25, 71, -1, -1, 26, -1, 27, -1, 30, 42, 47, -1, 54, 7, 56, 57, 58, -1, 63, 0 };

	public static final int[] slotForType56 = new int[] { 23, 68 };

	public static final int[] hazardTypes = new int[] { 28, 31, 31, 31, 38, 39, 41, 45, 64, 64, 65, 67, 67, 69, 70 };

	public static final int[] coinTypes = new int[] { 33, 0 };

	public static final int[] slotForType7 = new int[] { 60, 66 };

	public static final int[] slotForType9 = new int[] { 51, 72 };

	private static int[] frameDataSprites = new int[] { 0 };

	private static int[] frameDataCounts = new int[] { 4 };

	public static final int[][] portalTable = new int[][] { { 0, -1 }, { 3, 1 }, { 5, 2 }, { 6, 3 } };

	private static byte[] layerSpriteIds = new byte[] { 12, 11, 13, 11, 3, 3, 4, 3, 6, 5, 7, 5, 6, 5, 7, 5, 3, 3, 4, 4, 1, 0, 2, 0, 9, 11, 10, 11, 12, 11, 13, 11 };

	private static byte[] levelData;

	/**
	 * One flag per sprite id from 0 to 73, set in step 9 and read by steps 10 to 83 to decide
	 * which sprites to load.
	 */
	private static int[] spritesNeeded = new int[74];

	/**
	 * mapWidth is also the row stride of the collisionMap tile grid.
	 */
	public static int mapWidth;

	public static int mapHeight;

	public static int mapPixelWidth;

	public static int mapPixelHeight;

	private static byte[] tileMap;

	private static byte[] tileFlips;

	private static byte[] overlayMap;

	private static byte[] overlayFlips;

	/**
	 * One byte per tile, read at i + j * mapWidth.
	 */
	private static byte[] collisionMap;

	/**
	 * One tile id byte per map cell; 255 marks a cell that drawTileRows skips.
	 */
	private static byte[] backdropMap;

	/**
	 * Two flip bits per map cell, four cells per byte, most significant pair first.
	 */
	private static byte[] backdropFlips;

	/**
	 * backdropWidth and backdropHeight serve as the column and row counts of the parallax layer, both for
	 * clamping and for the parallax ratio.
	 */
	private static int backdropWidth;

	public static int backdropHeight;

	private static int overlayWidth;

	public static int currentCategory = 0;

	/**
	 * cursorIndex is an absolute item index, and firstVisibleRow is the index shown in the first
	 * visible row.
	 */
	public static int cursorIndex;

	private static int leavingState;

	private static int itemCount;

	/**
	 * Horizontal scroll in pixels of the selected label, advanced by fitLabel and subtracted from
	 * the text x in drawMenu.
	 */
	private static int labelScroll = 0;

	/**
	 * One row per menu category, giving the action code for each entry; handleKey dispatches on
	 * these codes.
	 */
	/**
	 * One row of action ids per menu category; initMenu takes itemCount from the row length and
	 * rewrites entries [0][0] and [0][3].
	 */
	private static final int[][] actionTable = new int[][] { new int[]{2, 1, 3, 32 ,4, 5, 113, 6, 7, 8}, new int[]{11, 12, 4, 6, 0, 8}, new int[]{35, 36, 37}, new int[]{14, 15}, new int[]{83, 84, 97, 87}, new int[]{106, 107, 108, 109} };

	private static int titleLine = -1;

	static int messageLine = -1;

	public static int detailLine = -1;

	private static int messageHeight = 0;

	private static int panelHeight = 0;

	private static int panelBottom = 0;

	private static int firstVisibleRow = 0;

	private static boolean screenDirty = true;

	/**
	 * Per script, per entry: a byte copy of that entry from the script resource, with two extra
	 * trailing bytes holding, low byte first, the offset of its command lines.
	 */
	public static byte[][][] levelScripts;

	/**
	 * Searched linearly by indexOfScript.
	 */
	private static short[] scriptIds;

	public static int[][] scriptJumps;

	/**
	 * Indexed from 100 by highOperandLength, so entry 0 belongs to value 100.
	 */
	private static int[] operandLengths = new int[] { 6, 2, 4, 2, 2, 4, 9, 2, 4, 8, 4, 9, 6, 4, 4 };

	/**
	 * Scores are big-endian shorts at offset 80 + scoreTableDifficulty*16 + slot*2, giving 8 slots for each
	 * of the 3 scoreTableDifficulty values.
	 */
	/**
	 * The persisted record. Offsets used here are 8 difficulty, 10 a one-time flag, 14 furthest
	 * level, 15 a mode flag, 32 distance, 44/46/48 settings, 0x34 + 2 * level best scores[5], 80 +
	 * 16 * difficulty + 2 * level best totals, and 0x45, which when nonzero opens all eight levels
	 * and the third difficulty.
	 */
	/**
	 * 512 bytes, cleared in step 4 before the saved record is read into it.
	 */
	/**
	 * Read as 16-bit values at fixed offsets (16 to 52 plus two per level) and as single bytes at
	 * 76 to 79.
	 */
	/**
	 * Save data of at least 512 bytes: hasProgress reads bytes 14 and 15, and byte 69 is set once
	 * the scrolling text first runs to its end.
	 */
	static byte[] saveData = new byte[512];

	/**
	 * Set from saveData byte 10 in step 4.
	 */
	private static boolean bufferDirty = false;

	// Key state bit masks
	static int keysJustPressed;

	/**
	 * keyPressed ORs new flags in here and nothing in this class clears it except clearKeyState.
	 */
	private static int pendingPresses;

	private static int keysDownLive;

	static int keysPressed;

	static int inputRepeat;

	private static int keysJustReleased;

	private static int pendingReleases;

	/**
	 * Compared with keysJustPressed by isKeyRepeat.
	 */
	private static int lastKeyState;

	private static int inputHold;

	private static int cheatStep = 0;

	private static boolean invertCheat = false;

	private static int cheatIndex = 0;

	private static int[][] cheatCodes = new int[][] { { 1024, 2, 4, 8, 16 }, { 1024, 4, 4, 8, 16 }, { 1024, 8, 4, 8, 16 }, { 1024, 16, 4, 8, 16 }, { 1024, 32, 4, 8, 16 }, { 1024, 64, 4, 8, 16 }, { 1024, 128, 4, 8, 16 }, { 1024, 256, 4, 8, 16 }, { 1024, 512, 4, 8, 16 } };

	static boolean showFps = false;

	private static boolean showMemory = false;

	private static int[] levelAreas = new int[] { 2, 2, 1, 1, 2, 0, 3, 2, 2 };

	private static int[] areaNameLines = new int[] { 51, 52, 53, 54 };

	private static int dialogIndex2 = -1;

	private static int portraitX = 0;

	private static int introTextY = 0;

	private static StringBuffer typedText;

	private static String fullText;

	private static int typedChars = 0;

	// Scrolling text position and speed
	private static int scrollY = 0;

	/**
	 * Signed scroll speed added to scrollY on each drawScrollingText call, kept between -5 and 2
	 * and never 0.
	 */
	private static int scrollSpeed = 0;

	private static int[] soundSwitchLines = new int[] { 21, 20 };

	private static int[] musicSwitchLines = new int[] { 21, 20 };

	private static boolean soundOn = false;

	private static boolean musicOn = false;

	private static int musicId;

	static int resumeSound = -1;

	static int currentSound = -1;

	private static int lastSound = -1;

	/**
	 * True for each of the 34 sound slots whose pack entry held data; playSound ignores the other
	 * slots.
	 */
	private static boolean[] soundLoaded = null;

	/**
	 * With lastEffectTime and lastEffect, throttles effects: a different effect within effectGapMs of the
	 * last start is dropped.
	 */
	private static long effectGapMs = 2000L;

	private static long lastEffectTime = 0L;

	private static int lastEffect = -1;

	private static boolean firstEffect = true;

	/**
	 * Stepped by fadeStep in the range 0 to 255 while fadingIn or confirmOpen is set.
	 */
	/** Screen fade level, 0 to 255. */
	public static int fadeLevel = 0;

	private static int fadeStep = 4;

	/**
	 * Counts down once per updateGame call; while it is positive, each fade channel is scaled by
	 * fadeTicks/8.
	 */
	public static int fadeTicks = 0;

	private static int brightness = 255;

	private static int fadeRed = 120;

	private static int fadeGreen = 120;

	private static int blueLevel = 120;

	/**
	 * Alarm border opacity as a percentage, cycling downward by 10 per alarm frame.
	 */
	private static int alphaLevel = 80;

	public static boolean darkMode = false;

	/**
	 * Set by onPause and cleared by onResume, so each of them runs its work once per pause.
	 */
	private static boolean suspended = false;

	private static int fadeAmount = 0;

	private static int preStageReturn = 0;

	private static boolean resetForNewGame = false;

	/**
	 * The selection bar opens while selectBarHeight is positive: each frame selectBarHeight grows by
	 * selectBarStep, and selectBarStep then grows by 8.
	 */
	private static int selectBarStep = 0;

	private static int selectBarHeight = 0;

	private static Effect upArrowSprite = null;
	private static Effect downArrowSprite = null;
	private static Effect selectionSprite = null;
	private static Effect edgeLeft = null;
	private static Effect edgeMiddle = null;
	private static Effect edgeRight = null;
	private static Effect confirmSprite = null;

	private static int preStagePhase = 0;

	/**
	 * From index 1 onward, the levels that route to state 10 the first time they are reached.
	 */
	private static int[] bonusStages = new int[] { 0, 2, 5, 7 };

	private static int preStageOptions = 1;

	public static int preStageChoice = 0;

	private static int bannerChars = -1;


	/**
	 * Lays out text for a screen mode and returns true, or returns false without changing anything
	 * when there is no start line.
	 */
	public static boolean showText(int screen, int table, int start, int end) {
		// A start of -1 means no text.
		if (start == -1)
			return false;
		currentScreen = screen;
		// These screens show one source line. lineTotal becomes the slot of its last wrapped
		// piece plus one; for example, a line splitting into three pieces fills dialogLines[0..2]
		// and gives 3.
		if (screen == 0 || screen == 4 || screen == 5 || screen == 7) {
			lineTotal = wrapLines(getLine(table, start), 0, false, screen) + 1;
		} else {
			// A reversed range collapses to the single line at start.
			if (end < start)
				end = start;
			lineTotal = end - start + 1;
			// i serves both as the next free slot in dialogLines and as the offset added to start
			// to choose the source line. The loop ends once i reaches lineTotal, which grows as
			// lines wrap.
			int i = 0;
			while (true) {
				if (i >= lineTotal)
					break;
				String s = getLine(table, start + i);
				int j = i;
				// Screen 6 lays out untagged lines at width 160; every other screen here reads a
				// leading tag digit and uses width 230. end is reused to hold the last slot
				// written.
				i = end = wrapLines(s, i, (screen != 6), screen);
				i++;
				// Extra pieces lengthen the total. A line at slot 0 that wraps into two pieces
				// returns 1, so lineTotal grows by 1 - 0 = 1.
				lineTotal += end - j;
			}
			// advance(0) sets currentLine back to zero for the new layout.
			advance(0);
		}
		textLoaded = true;
		// Reveal counters are reset after layout on both branches, so display restarts at the
		// first character with speed 30.
		resetReveal();
		return true;
	}

	/**
	 * Splits s into pieces written to dialogLines from startLine onward and returns the slot of
	 * the last piece. Untagged text wraps at width 160 and tagged text at 230.
	 */
	private static int wrapLines(String s, int startLine, boolean tagged, int menuLevel) {
		int i = 160, j = 0;
		short m = 0;
		// Null or one-character strings take their slot as an empty piece.
		if (s == null || s.length() <= 1) {
			dialogLines[startLine] = "";
			return startLine;
		}
		if (tagged) {
			if (menuLevel != 9)
				lineFlags[startLine] = s.charAt(0) - 48;
			s = s.substring(1);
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
			// The first piece already holds the tag in lineFlags, so only later pieces copy it.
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
	 * and in that case boxPlacement and lineFlags[0] have still been updated.
	 */
	public static boolean showMessage(int portrait, int line, int placement) {
		boxPlacement = placement;
		if (portrait > 0) {
			lineFlags[0] = portrait;
		} else {
			lineFlags[0] = -1;
		}
		// Any table other than 0 makes getLine use GameCanvas.getText, so 1 + levelIndex only
		// selects that path while levelIndex is not -1.
		if (showText(9, 1 + levelIndex, line, line))
			return true;
		return false;
	}

	/**
	 * Draws the text panel at y: a sprite frame, a 320 by 62 filled rectangle in a fixed colour,
	 * and, except on screen 8, an animated marker at x 15, 10 pixels above the panel's bottom
	 * edge. The first parameter is not read.
	 */
	private static void drawPanel(int unusedValue, int y) {
		hudSprites[4].drawFrame(screenGraphics, 12, 0, 0, y, 0, 0, 0);
		GameCanvas.setBlendColor(-8618884);
		GameCanvas.fillBlendRect(screenGraphics, 0, y, 320, 62);
		if (currentScreen != 8) {
			// The frame index tickCount % frame count loops the animation; with 4 frames, tick 9
			// shows frame 1.
			hudSprites[3].drawFrame(screenGraphics, 11, GameCanvas.stateTimer % hudSprites[3].frameCount(11), 15, y + 62 - 10, 0, 0, 0);
		}
	}

	private static void advance(int count) {
		currentLine = Math.min(count, lineTotal);
		// Counters are reset only when charsShown is -1.
		if (isDone())
			resetReveal();
	}

	private static void resetReveal() {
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
	 * GameCanvas.getText and is otherwise ignored.
	 */
	static String getLine(int table, int line) {
		String str;
		if (table == 0) {
			str = textTable[line];
		} else {
			str = GameCanvas.getText(line);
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
	static short[] breakWords(TextRenderer font, String str, int width) {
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
	 * previousState and tickCount. These three values therefore hold when construction ends,
	 * whatever initialize() left in them.
	 */
	GameScreen(Object midlet, Object display) {
		super(midlet, display);
		GameCanvas.setRandomSeed(System.currentTimeMillis());
		initialize();
		GameCanvas.gameState = 0;
		previousState = -1;
		GameCanvas.stateTimer = 0;
	}

	/**
	 * Called once by the constructor. Every field starts from its declaration, and the resources
	 * are loaded later by runStage in state 0, so there is nothing more to prepare here.
	 */
	private static void initialize() {
	}


  public final void updateFrame() {
    Actor.canvas = screenGraphics = GameCanvas.graphics;
    try {
      if (invertCheat && isKeyPressed(2048)) {
        PlayerSprite.freeMove = (!PlayerSprite.freeMove);
      } else {
        // match the pressed key against the next key of every cheat sequence
        int code;
        for (code = cheatIndex; code < cheatCodes.length; code++) {
          if (isKeyPressed(cheatCodes[code][cheatStep])) {
            cheatIndex = code;
            cheatStep++;
            break;
          }
        }
        if (code == cheatCodes.length && anyKeyHeld()) {
          cheatStep = 0;
          cheatIndex = 0;
        }
        if (cheatStep == cheatCodes[0].length) {
          switch (cheatIndex) {
            case 0:
              PlayerSprite.invincible = (!PlayerSprite.invincible);
              break;
            case 1:
              invertCheat = (!invertCheat);
              break;
            case 2:
              showTileGrid = (!showTileGrid);
              break;
            case 3:
              debugOverlay = (!debugOverlay);
              break;
            case 4:
              showFps = (!showFps);
              break;
            case 5:
              changeState(15);
              GameCanvas.stateTimer = 1;
              break;
            case 6:
              changeState(13);
              break;
            case 7:
              allLevelsCheat = (!allLevelsCheat);
              break;
            case 8:
              showMemory = (!showMemory);
              break;
            default:
              break;
          }
          cheatStep = 0;
          cheatIndex = 0;
          playSound(15, 1);
          clearKeyState();
        }
      }
      switch (GameCanvas.gameState) {
        case 0:
          runStage();
          break;
        case 1:
          drawBackground(false);
          hudSprites[1].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
          drawText(backgroundLayer, 0, getLine(0, 99), 160, 120, 160, 240, 0, Graphics.VCENTER | Graphics.HCENTER);
          if (isKeyPressed(262144)) {
            changeState(25);
            clearKeyState();
            playSound(23, 1);
          }
          drawSoftKeys(getLine(0, 16), "");
          break;
        case 2:
          if (screenDirty) {
            drawBackground(false);
            if (hudSprites[1] != null) {
              hudSprites[1].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
            }
            if ((fadeAmount += 3) >= 12) {
              fadeAmount = 12;
            }
            getLine(0, 0);
            screenDirty = false;
          }
          drawPlainMenu(65, 100, 200);
          selectBarHeight = 0;
          updateCursor(itemCount);
          handleKey();
          drawSoftKeys(getLine(0, 79), currentCategory != 0 && currentCategory != 3 ? getLine(0, 17) : "");
          break;
        case 3:
          if (screenDirty) {
            drawBackground(false);
            if (hudSprites[1] != null) {
              hudSprites[1].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
            }
            getLine(0, 4);
            screenDirty = false;
          }
          drawPlainMenu(65, 100, 200);
          drawSoftKeys(getLine(0, 79), currentCategory != 0 && currentCategory != 3 ? getLine(0, 17) : "");
          updateCursor(itemCount);
          handleKey();
          break;
        case 4:
          updateScoreTable();
          break;
        case 5: {
          busy = true;
          int top = 10;
          if (previousState == 14) {
            if (screenDirty) {
              renderFrame(true);
              screenDirty = false;
            }
            dimScreen();
            top = 20;
            GameCanvas.setBlendColor(-1118482);
            GameCanvas.fillBlendRect(screenGraphics, 60, 10, 200, panelBottom + 10);
            GameCanvas.graphics.setColor(-16777216);
            GameCanvas.outlineRect(GameCanvas.graphics, 60, 18, 200, 18);
            GameCanvas.setBlendColor(-2013265920);
            GameCanvas.fillBlendRect(screenGraphics, 60, 8, 200, 2);
            GameCanvas.fillBlendRect(screenGraphics, 60, 10 + panelBottom + 10, 200, 2);
            GameCanvas.fillBlendRect(screenGraphics, 58, 8, 2, panelBottom + 10 + 4);
            GameCanvas.fillBlendRect(screenGraphics, 260, 8, 2, panelBottom + 10 + 4);
            textRenderer.setPalette(0);
            textRenderer.drawString(screenGraphics, getLine(0, 6), 160, 20, Graphics.TOP | Graphics.HCENTER, true);
            drawBackground(true);
          } else if (screenDirty) {
            drawBackground(false);
            if (GameCanvas.gameState != 5) {
              hudSprites[1].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
            }
            getLine(0, 6);
            screenDirty = false;
          }
          int textY = top + 25 + 2 + (panelHeight - (backgroundLayer.textHeight(1) + 4)) / 2;
          screenGraphics.setClip(0, 0, 320, 240);
          hudSprites[3].drawFrame(screenGraphics, 5, 0, 20, textY, 0, 0, 0);
          hudSprites[3].drawFrame(screenGraphics, 6, 0, 300, textY, 0, 0, 0);
          int lines = drawText(backgroundLayer, 1, helpLines[cursorIndex], 160, textY, 196, 240, 0, Graphics.VCENTER | Graphics.HCENTER);
          if (cursorIndex == 1) {
            int blockTop = textY - backgroundLayer.textHeight(lines) / 2;
            sprites[11].drawFrame(screenGraphics, 17, 0, 160, blockTop + 20 + 4, 0, 0, 0);
            sprites[56].drawFrame(screenGraphics, 0, 0, 160, blockTop + backgroundLayer.textHeight(3) + labelHeight + 4, 0, 0, 0);
          }
          backgroundLayer.drawString(screenGraphics, new StringBuffer().append(cursorIndex + 1).append("/").append(4).toString(), 160,
              top + panelBottom - 12 - 5, Graphics.BOTTOM | Graphics.HCENTER, true);
          drawSoftKeys("", getLine(0, 17));
          if (isKeyPressed(4112)) {
            screenDirty = true;
            cursorIndex = (cursorIndex - 1 + 4) % 4;
            playSound(22, 1);
          } else if (isKeyPressed(8256)) {
            screenDirty = true;
            cursorIndex = ++cursorIndex % 4;
            playSound(22, 1);
          }
          if (isKeyPressed(131072)) {
            screenDirty = true;
            changeState(previousState);
            playSound(23, 1);
          }
          break;
        }
        case 6:
          busy = true;
          drawBackground(false);
          hudSprites[1].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
          if (!altLayout) {
            getLine(0, 7);
          }
          textRenderer.setPalette(1);
          drawCenteredText(backgroundLayer, 1, getLine(0, 77), 160, 120, 300, 96, 0, 1);
          screenGraphics.setClip(0, 0, 320, 240);
          if (!altLayout) {
            drawSoftKeys("", getLine(0, 17));
          }
          if (isKeyPressed(131072) && !altLayout) {
            changeState(2);
            playSound(23, 1);
          }
          break;
        case 8:
        case 21:
          if (!suspended) {
            if (GameCanvas.gameState == 21 && currentScreen == 8 || GameCanvas.gameState == 8) {
              updateGame();
            } else if (levelModes[levelIndex] == 3) {
              refreshPickups();
            }
            renderFrame(false);
            if (GameCanvas.gameState == 21) {
              screenGraphics.setClip(0, 0, 320, 240);
              if (currentScreen == 7) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 320, 240);
              }
              switch (currentScreen) {
                case 0:
                case 4:
                case 5:
                case 7:
                  if (currentScreen != 4 && currentScreen != 5) {
                    panelY = 178;
                  } else {
                    panelY = 60;
                  }
                  drawPanel(0, panelY);
                  if (currentScreen != 4 && currentScreen != 5) {
                    drawGlyphs(textRenderer, 0, dialogLines[0], 160, panelY + 30, 320, 0, Graphics.VCENTER | Graphics.HCENTER, charsShown);
                  } else {
                    drawGlyphs(textRenderer, 0, dialogLines[0], 160, panelY + 120, 320, 0, Graphics.VCENTER | Graphics.HCENTER, charsShown);
                  }
                  if (isKeyPressed(65568)) {
                    if (currentScreen == 7) {
                      changeState(2);
                    } else if (currentScreen == 5) {
                      changeState(15);
                    } else {
                      changeState(8);
                    }
                    playSound(23, 1);
                  }
                  break;
                case 1:
                case 2:
                case 3:
                case 6:
                case 8:
                case 9:
                case 10: {
                  int portrait = -1;
                  if (currentScreen == 6) {
                    panelY = 154;
                  } else if (lineFlags[currentLine] == 1) {
                    panelY = 154;
                    portrait = 1;
                  } else if (lineFlags[currentLine] > 1 && lineFlags[currentLine] <= 10) {
                    panelY = 50;
                    portrait = lineFlags[currentLine];
                  } else if (hero.posY - cameraY < 120) {
                    panelY = 154;
                  } else {
                    panelY = 50;
                  }
                  if (currentScreen == 9) {
                    if (boxPlacement == 0) {
                      panelY = 50;
                    } else if (boxPlacement == 1) {
                      panelY = 154;
                    }
                  }
                  drawPanel(0, panelY);
                  if (currentScreen != 6 && portrait != -1) {
                    if (portrait == 1) {
                      hudSprites[4].drawFrame(screenGraphics, 4 + preStageChoice, 0, 300, panelY + 62 - 4, 0, 0, 0);
                    } else {
                      sprites[43].drawFrame(screenGraphics, portrait, 0, 280, panelY + 62 - 2, 0, 0, 0);
                    }
                    drawGlyphs(backgroundLayer, 0, dialogLines[currentLine], 10, panelY + 4, 230, 0, Graphics.TOP | Graphics.LEFT, charsShown);
                  } else {
                    drawGlyphs(backgroundLayer, 0, dialogLines[currentLine], 160, panelY + 31, 300, 0, Graphics.VCENTER | Graphics.HCENTER, charsShown);
                  }
                  if (isKeyPressed(131072) && scriptRunner != null && currentScreen == 9 && scriptRunner.scriptFlags[2]) {
                    scriptRunner.endConversation();
                    scriptRunner.scriptFlags[1] = true;
                    if (levelModes[levelIndex] != 3) {
                      updateCamera(cameraResetMode);
                    }
                    playSound(23, 1);
                    changeState(8);
                    currentLine = lineTotal;
                    break;
                  }
                  // reveal the current line a few characters per frame
                  if (textLoaded && !isDone() && currentLine != lineTotal) {
                    if ((charsShown = ++charIndex * charSpeed / 16) > dialogLines[currentLine].length()) {
                      charsShown = -1;
                    }
                    if (isKeyPressed(65568)) {
                      charsShown = -1;
                    }
                  } else if (currentScreen == 10) {
                    if (isKeyPressed(65568)) {
                      advance(currentLine + 1);
                      keepKeyState = true;
                      playSound(23, 1);
                    }
                  } else if (isKeyPressed(65568) && currentScreen != 8 || currentScreen == 8 && autoAdvanceDelay-- <= 0) {
                    autoAdvanceDelay = 48;
                    advance(currentLine + 1);
                    if (isKeyPressed(65568)) {
                      playSound(23, 1);
                    }
                  }
                  if (currentLine == lineTotal) {
                    if (currentScreen == 1) {
                      if (levelIndex == 8) {
                        levelIndex = 0;
                        unloadLevel();
                        changeState(2);
                        break;
                      }
                      changeState(8);
                      break;
                    }
                    if (currentScreen == 3) {
                      if (levelIndex == 7) {
                        changeState(24);
                        break;
                      }
                      changeState(15);
                      break;
                    }
                    if (currentScreen == 9) {
                      if (scriptRunner != null) {
                        scriptRunner.endConversation();
                      }
                      changeState(8);
                      break;
                    }
                    if (currentScreen == 8) {
                      keepKeyState = true;
                    }
                    changeState(8);
                  }
                  break;
                }
                default:
                  break;
              }
            }
            if ((hero.flags & 0x200) != 0
                || (scriptRunner == null || !scriptRunner.isWaiting()) && (GameCanvas.gameState != 21 || currentScreen != 9)) {
              elapsedTicks += 1L;
              scores[2]++;
            }
            if (bannerChars >= 0) {
              String banner = getLine(0, 111);
              if (GameCanvas.stateTimer % 2 == 0) {
                bannerChars++;
              }
              if (bannerChars >= banner.length()) {
                if (bannerChars >= banner.length() + 10) {
                  bannerChars = -1;
                }
              } else {
                banner = banner.substring(0, bannerChars);
              }
              backgroundLayer.setPalette(0);
              backgroundLayer.drawString(screenGraphics, banner, 240, 30, Graphics.VCENTER | Graphics.LEFT, true);
            }
            hudSprites[3].drawFrame(screenGraphics, 9, 0, 5, 230, 0, 0, 0);
            if (isKeyPressed(262144)) {
              if (scriptRunner != null) {
                scriptRunner.onPause();
              }
              cursorIndex = 0;
              changeState(14);
            }
          }
          break;
        case 9:
          drawTitle();
          hudSprites[1] = null;
          sprites[18] = null;
          sprites[19] = null;
          sprites[20] = null;
          sprites[21] = null;
          if (createLevelStep(GameCanvas.stateTimer) && isKeyHeld(65568)) {
            resumeSound = 0;
            titleLoopAnim = null;
            titleRevealAnim = null;
            hudSprites[5] = null;
            writeShort(saveData, 16, (short) 0);
            healthCap = defaultHealthCap;
            gravityB = defaultMusicVolume;
            ambient = defaultSoundMode;
            PlayerSprite.setHealth(healthCap);
            resetCamera();
            createPlayer();
            letterboxHeight = 120;
            panelTarget = 0;
            changeState(8);
            playSound(23, 1);
            startStage(levelIndex);
          }
          System.gc();
          break;
        case 10:
          updateRankScreen();
          break;
        case 11:
          GameCanvas.gameState = -1;
          return;
        case 12:
        case 13: {
          dimScreen();
          renderFrame(true);
          firstVisibleRow = 0;
          drawMenu(65, 90, 200, true, true);
          textRenderer.setPalette(1);
          short[] wrapped = textRenderer.wrapText(getLine(0, messageLine), 180, false);
          textRenderer.drawPage(screenGraphics, getLine(0, messageLine), wrapped, 156, 116, 0, 100, Graphics.VCENTER | Graphics.HCENTER, -1);
          updateCursor(itemCount);
          handleKey();
          hudSprites[3].drawFrame(screenGraphics, 12, 0, 5, 230, 0, 0, 0);
          break;
        }
        case 14:
          if (screenDirty) {
            renderFrame(true);
            screenDirty = false;
          }
          dimScreen();
          if (currentCategory != 1) {
            firstVisibleRow = 0;
          }
          if (currentCategory == 3) {
            drawMenu(65, 90, 200, true, true);
            textRenderer.setPalette(1);
            short[] wrapped = breakWords(textRenderer, getLine(0, messageLine), 180);
            textRenderer.drawPage(screenGraphics, getLine(0, messageLine), wrapped, 156, 116, 0, 100, Graphics.VCENTER | Graphics.HCENTER, -1);
          } else {
            drawMenu(65, 60, 200, true, false);
          }
          drawSoftKeys(currentCategory == 2 ? getLine(0, 16) : getLine(0, 79), getLine(0, 17));
          updateCursor(itemCount);
          handleKey();
          break;
        case 15:
          updateResults();
          break;
        case 17:
          renderFrame(false);
          break;
        case 18:
          hudSprites[1].drawFrame(screenGraphics, 1, 0, 0, 0, 0, 0, 0);
          hudSprites[0].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
          hudSprites[1].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
          if (titleConfirmed) {
            busy = true;
            introAlpha -= 10;
            try {
              if (!canPlaySound(0)) {
                playSound(0, 1);
              }
            } catch (Exception exception) {}
            changeState(2);
            hudSprites[0] = null;
            introAlpha = 0;
            break;
          }
          textRenderer.setPalette(0);
          if (GameCanvas.stateTimer % 10 > 5) {
            backgroundLayer.setPalette(0);
            backgroundLayer.drawString(screenGraphics, getLine(0, 9), 160, 210, Graphics.TOP | Graphics.HCENTER, true);
          }
          if (isKeyPressed(65568)) {
            introAlpha = 100;
            titleConfirmed = true;
            playSound(23, 1);
          }
          break;
        case 19:
          if (screenDirty) {
            drawBackground(false);
            if (hudSprites[1] != null) {
              hudSprites[1].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
            }
            itemCount = levelsUnlocked;
            screenDirty = false;
          }
          drawPlainMenu(65, 100, 200);
          drawSoftKeys(getLine(0, 79), getLine(0, 17));
          if (isKeyPressed(327712)) {
            levelIndex = cursorIndex;
            writeShort(saveData, 16, (short) 0);
            if (hasPreStage[levelIndex]) {
              preStageReturn = 19;
              changeState(30);
              playSound(23, 1);
            }
            break;
          }
          if (isKeyPressed(131072)) {
            changeState(2);
            playSound(23, 1);
            break;
          }
          if (isKeyPressed(16388) && dialogIndex2 == -1) {
            updateCursor(levelsUnlocked);
            levelIndex = cursorIndex;
            break;
          }
          if (isKeyPressed(33024) && dialogIndex2 == -1) {
            updateCursor(levelsUnlocked);
            levelIndex = cursorIndex;
          }
          break;
        case 20: {
          busy = true;
          drawBackground(false);
          if (hudSprites[1] != null) {
            hudSprites[1].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
          }
          String text = fullText;
          switch (sequenceStep) {
            case 0:
              introAlpha = 10;
              sequenceStep = 1;
              break;
            case 1:
              sprites[43].setAlpha(0, introAlpha);
              sprites[43].drawFrame(screenGraphics, 1, 0, 160, 100, 0, 0, 0);
              sprites[43].setAlpha(0, 255);
              if ((introAlpha += 10) < 255 && !isKeyPressed(262144)) {
                break;
              }
              sequenceStep = 2;
              portraitX = 160;
              introTextY = 105;
              typedChars = 0;
              typedText = new StringBuffer(text.length());
              text = "";
              if (isKeyPressed(262144)) {
                playSound(23, 1);
              }
              break;
            case 2: {
              char[] next = new char[1];
              text.getChars(typedChars, typedChars + 1, next, 0);
              typedChars++;
              typedText.append(next);
              char c;
              // control characters take the following character along
              if ((c = next[0]) == '\u0001' || c == '\u0002' || c == '\\') {
                typedText.append(text.charAt(typedChars));
                typedChars++;
              }
              if (typedChars >= text.length() - 1 || isKeyPressed(262144)) {
                sequenceStep = 3;
                portraitX = 160;
                if (isKeyPressed(262144)) {
                  playSound(23, 1);
                }
              }
              text = new String(typedText);
              break;
            }
            case 3:
              if ((portraitX -= 2) > 80 && !isKeyPressed(262144)) {
                break;
              }
              sequenceStep = 4;
              portraitX = 80;
              introAlpha = 10;
              if (isKeyPressed(262144)) {
                playSound(23, 1);
              }
              break;
            case 4:
              sprites[43].setAlpha(0, introAlpha);
              sprites[43].setAlpha(3, introAlpha);
              sprites[43].drawFrame(screenGraphics, 10, 0, 240, 100, 0, 0, 0);
              sprites[43].setAlpha(0, 255);
              sprites[43].setAlpha(3, 255);
              if ((introAlpha += 10) < 255 && !isKeyPressed(262144)) {
                break;
              }
              sequenceStep = 5;
              scrollY = introTextY;
              drawScrollingText(backgroundLayer, 0, text, 5, 105, 310, 111, 0, 0, false);
              if (isKeyPressed(262144)) {
                playSound(23, 1);
              }
              break;
            case 5:
              hudSprites[3].drawFrame(screenGraphics, 8, GameCanvas.stateTimer % hudSprites[3].frameCount(8), 160, 95, 0, 0, 0);
              hudSprites[3].drawFrame(screenGraphics, 7, GameCanvas.stateTimer % hudSprites[3].frameCount(7), 160, 225, 0, 0, 0);
              sprites[43].drawFrame(screenGraphics, 10, 0, 240, 100, 0, 0, 0);
              drawScrollingText(backgroundLayer, 0, text, 5, 105, 310, 111, 0, 0, false);
              break;
            default:
              break;
          }
          if (sequenceStep >= 2) {
            screenGraphics.setClip(0, 0, 320, 240);
            sprites[43].drawFrame(screenGraphics, 1, 0, portraitX, 100, 0, 0, 0);
            screenGraphics.setClip(0, 105, 320, 111);
            if (sequenceStep <= 4) {
              backgroundLayer.measureText(text, null);
              if (TextRenderer.lastTextHeight > 120) {
                introTextY = 105 - (TextRenderer.lastTextHeight - 120);
              }
              backgroundLayer.cached = false;
              backgroundLayer.setPalette(0);
              backgroundLayer.drawString(screenGraphics, text, 5, introTextY, 0, true);
            }
          }
          screenGraphics.setClip(0, 0, 320, 240);
          drawSoftKeys(getLine(0, 16), getLine(0, 18));
          if (!isKeyPressed(131072) && (!isKeyPressed(262144) || sequenceStep != 5)) {
            break;
          }
          backgroundLayer.cached = false;
          changeState(9);
          playSound(23, 1);
          break;
        }
        case 22:
          updateAwardsScreen();
          break;
        case 23:
          if (isKeyPressed(327712)) {
            if (cursorIndex == 0) {
              soundOn = true;
              musicOn = true;
              playSound(0, 1);
            } else if (cursorIndex == 1) {
              soundOn = false;
              musicOn = false;
            }
            changeState(18);
          }
          updateMenuScreen();
          break;
        case 24:
          if (letterboxHeight < 120) {
            letterboxHeight += 20;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 320, letterboxHeight);
            screenGraphics.fillRect(0, 240 - letterboxHeight, 320, letterboxHeight);
            creditsFade = 0;
            scrollY = 110;
            creditsText = null;
            creditsText = new StringBuffer().append(getLine(0, 28)).append("\n\n\n\n\n\n\n\n\n\n\n").append(getLine(0, 55))
                .toString();
            break;
          }
          if (creditsFade >= 160) {
            int shade;
            if ((shade = creditsFade - 30 - 130) > 255) {
              shade = 255;
            }
            screenGraphics.setColor(shade << 24 | shade << 16 | shade << 8 | shade);
          } else {
            screenGraphics.setColor(0);
          }
          screenGraphics.fillRect(0, 0, 320, 240);
          textRenderer.setPalette(0);
          if (creditsFade <= 0) {
            creditsFade = 1;
            break;
          }
          if (creditsFade <= 10) {
            textRenderer.setAlpha(0, 255 * creditsFade / 10);
            textRenderer.drawScaled(screenGraphics, getLine(0, 28), 160, 120, Graphics.VCENTER | Graphics.HCENTER, 120 + 100 * (10 - creditsFade) / 10);
            textRenderer.setAlpha(0, 255);
            creditsFade++;
          } else if (creditsFade <= 20) {
            textRenderer.drawString(screenGraphics, getLine(0, 28), 160, 120, Graphics.VCENTER | Graphics.HCENTER, true);
            creditsFade++;
          } else if (creditsFade >= 30) {
            if (creditsFade > 415) {
              textRenderer.setAlpha(0, 255);
              creditsText = null;
              letterboxHeight = 0;
              changeState(25);
            } else if (creditsFade >= 30) {
              if (creditsFade >= 160) {
                textRenderer.setAlpha(0, 415 - creditsFade);
                creditsFade += 20;
                scrollSpeed = 0;
                scrollY++;
              } else {
                creditsFade++;
              }
              drawCenteredText(textRenderer, 0, creditsText, 160, 22, 310, 194, 0, 1);
            }
          } else {
            drawCenteredText(textRenderer, 0, creditsText, 160, 22, 310, 194, 0, 1);
          }
          screenGraphics.setClip(0, 0, 320, 240);
          drawSoftKeys(null, getLine(0, 18));
          if (isKeyPressed(131072)) {
            if (creditsFade < 160) {
              creditsFade = 160;
            }
            playSound(23, 1);
          }
          break;
        case 25:
          if (altLayout) {
            if (chooseKeyBinding()) {
              int shade = creditsFade << 24 | creditsFade << 16 | creditsFade << 8 | creditsFade;
              if (creditsFade <= 0) {
                shade = 0;
              } else {
                creditsFade -= 20;
              }
              screenGraphics.setColor(shade);
              screenGraphics.fillRect(0, 0, 320, 240);
              drawText(textRenderer, 0, getLine(0, 66), 160, 80, 320, 220, 0, Graphics.VCENTER | Graphics.HCENTER);
              drawText(textRenderer, 0, getLine(0, 9), 160, 160, 320, 260, 0, Graphics.VCENTER | Graphics.HCENTER);
              if (isKeyPressed(65568)) {
                InputScreen.open(getLine(0, 24), 0);
                changeState(27);
                if (!bufferDirty) {
                  bufferDirty = true;
                  writeByte(saveData, 10, 1);
                  saveOrLoadRecord(true);
                }
                playSound(23, 1);
              }
              break;
            }
            changeState(2);
            break;
          }
          altLayout = true;
          changeState(6);
          playSound(0, 1);
          break;
        case 27: {
          int key = 0;
          if (isKeyPressed(4112)) {
            key = 23;
          } else if (isKeyPressed(16388)) {
            key = 21;
          } else if (isKeyPressed(33024)) {
            key = 32;
          } else if (isKeyPressed(8256)) {
            key = 24;
          } else if (!isKeyPressed(262144) && !isKeyPressed(65568)) {
            if (isKeyPressed(131072)) {
              key = 26;
            }
          } else {
            key = 25;
          }
          if (InputScreen.handleKey(key)) {
            changeState(2);
          }
          InputScreen.draw(screenGraphics);
          break;
        }
        case 28:
          updateMenuScreen();
          break;
        case 29: {
          int entries = saveData[69] != 0 ? 3 : 2;
          if (screenDirty) {
            drawBackground(false);
            if (hudSprites[1] != null) {
              hudSprites[1].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
            }
            getLine(0, 71);
            screenDirty = false;
          }
          drawPlainMenu(65, 110, 200);
          drawSoftKeys(getLine(0, 79), currentCategory != 0 && currentCategory != 3 ? getLine(0, 17) : "");
          updateCursor(entries);
          handleKey();
          break;
        }
        case 30:
          updateLevelSelect();
          break;
        default:
          break;
      }
      if (showFps) {
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 80, 20);
        screenGraphics.setColor(-1);
        long elapsed = System.currentTimeMillis() - lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
        if (elapsed <= 0L) {
          elapsed = 1L;
        }
        long fps = 1000L / elapsed;
        if (backgroundLayer != null) {
          backgroundLayer.drawString(screenGraphics, new StringBuffer().append("FPS=").append(fps).toString(), 0, 0, Graphics.TOP | Graphics.LEFT, true);
        } else {
          screenGraphics.drawString(new StringBuffer().append("FPS=").append(fps).toString(), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
      }
      if (showMemory) {
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(120, 0, 200, 20);
        screenGraphics.setColor(-1);
        Runtime runtime = Runtime.getRuntime();
        if (backgroundLayer != null) {
          backgroundLayer.drawString(screenGraphics, new StringBuffer().append("T=").append(runtime.totalMemory() / 1024L).append("K,F=")
              .append(runtime.freeMemory() / 1024L).append("K").toString(), 120, 0, Graphics.TOP | Graphics.LEFT, true);
        } else {
          screenGraphics.drawString(new StringBuffer().append("T=").append(runtime.totalMemory() / 1024L).append("K,F=")
              .append(runtime.freeMemory() / 1024L).append("K").toString(), 160, 0, Graphics.TOP | Graphics.LEFT);
        }
      }
      // latch the key events collected since the last frame
      if (keysJustPressed != 0) {
        lastKeyState = keysJustPressed;
        inputHold = 0;
      }
      inputHold++;
      if (keysPressed != keysDownLive) {
        inputRepeat = -1;
      }
      if (keysPressed != 0) {
        inputRepeat++;
      }
      keysPressed = keysDownLive;
      keysJustPressed = pendingPresses;
      keysJustReleased = pendingReleases;
      pendingPresses = 0;
      pendingReleases = 0;
      return;
    } catch (Exception exception) {
      exception.printStackTrace();
      return;
    }
  }

  /** The kept frame, dimmed once; drawn again on each following frame that dims it. */
  private static Image dimmedFrame;
  private static int dimmedAt = -2;

  /**
   * Darkens the frame drawn so far with a half-transparent black layer, under the pause, help
   * and confirmation menus. On the frames that follow, the copy dimmed first is drawn again, so
   * the kept frame is dimmed once and not darker on every frame.
   */
  private static void dimScreen() {
    if (dimmedAt == GameCanvas.frameCounter - 1) {
      screenGraphics.drawImage(dimmedFrame, 0, 0, Graphics.TOP | Graphics.LEFT);
    } else {
      GameCanvas.setBlendColor(0x80000000);
      GameCanvas.fillBlendRect(screenGraphics, 0, 0, 320, 240);
      // Copied now: MicroEmulator's Image.createImage(Image) reads the pixels only when drawn.
      dimmedFrame = Image.createImage(320, 240);
      dimmedFrame.getGraphics().drawImage(GameCanvas.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    dimmedAt = GameCanvas.frameCounter;
  }

	/*
	 * Handles switches between screen states and moves a 320x240 camera over the map. changeState stores
	 * a new value in GameCanvas.gameState and does the setup that code needs: menus, sounds, achievement
	 * flags saved into saveData, and help-panel sizing. updateCamera picks a target top-left
	 * (camTargetX, camTargetY) from the focused actor cameraFocus. It clamps that target to
	 * clampActor's rectangle and to the scroll limits, eases cameraX/cameraY toward it with
	 * smoothStep, clamps to the map and applies shake. It then writes the visible rectangle into
	 * viewRect. resetCamera and snapCameraToFocus seed this shared state, and the sprite loaders fill
	 * hudSprites and sprites between openPack and closePack calls.
	 */

    /**
     * Picks one sound: sound 9 whenever timerPhase is 1, otherwise the levelSounds entry for
     * levelIndex, skipped when that entry is -1. levelIndex must lie in 0..7, the length of
     * levelSounds.
     */
    private static void playStageMusic() {
        if (timerPhase == 1) {
            playSound(9, 1);
            return;
        }
        if (levelSounds[levelIndex] != -1) {
            playSound(levelSounds[levelIndex], 1);
        }
    }

    /**
     * Resets the shared per-screen fields, runs the setup for the requested code and then makes
     * that code the current state. The code can be rewritten first, so the stored state may differ
     * from the argument: 15 becomes 22 when any achievement flag is set, and 8 becomes 17 after a
     * screen entered from 17.
     */
    public static void changeState(int state) {
        screenDirty = true;
        firstVisibleRow = 0;
        // Saves the state being left before GameCanvas.gameState is overwritten at the end; the
        // code-15 branch checks it to decide whether to restart sound.
        leavingState = GameCanvas.gameState;
        busy = true;
        sequenceStep = 0;
        scrollY = -1;
        scrollSpeed = 0;
        // Code 27 matches none of the branches below, so stopping sound is all the setup it gets.
        if (state == 27) {
            stopSound();
        }
        if (state == 9) {
            stopSoundOn(0);
            resetScores();
        } else if (state == 12 || state == 13) {
            renderFrame(true);
            focusActor = null;
            // Only code 13 records a pending action, offset from 56 by the cursor: cursorIndex 2
            // gives detailLine 58.
            if (state == 13) {
                detailLine = 56 + cursorIndex;
            }
            messageLine = 25;
            initMenu(3);
            titleLine = 59;
            stopSoundOn(0);
            playSound(7, 1);
        } else if (state == 15) {
            GameCanvas.stateTimer = 0;
            panelHeight = 0;
            panelBottom = 49;
            // Arriving from state 10 or 22 keeps whatever is playing on channel 0.
            if (leavingState != 10 && leavingState != 22) {
                stopSoundOn(0);
                playSound(6, 1);
            }
            // Each flag only moves from 0 to 1 here, and all three are written into saveData at
            // offsets 129 to 131 on every pass, whether they changed or not.
            if (achievementFlags != null && achievementFlags.length == 3) {
                for (int ai = 0; ai < 3; ++ai) {
                    switch (ai) {
                        case 0:
                            if (scores[0] >= 7 && achievementFlags[ai] == 0) {
                                achievementFlags[ai] = 1;
                            }
                            break;
                        case 1:
                            if (difficulty == 2 && achievementFlags[ai] == 0) {
                                achievementFlags[ai] = 1;
                            }
                            break;
                        case 2:
                            // Flag 2 needs all of these at once: scores[0] above 1 and at least
                            // entityCount, difficulty equal to 2 and levelIndex equal to 1.
                            if (scores[0] > 1 && difficulty == 2 && levelIndex == 1
                                    && scores[0] >= entityCount && achievementFlags[ai] == 0) {
                                achievementFlags[ai] = 1;
                            }
                            break;
                    }
                    writeSaveByte(saveData, 129 + ai, (byte) achievementFlags[ai]);
                }
            }

            // A flag at 1 redirects the switch to state 22, whether it was set just now or
            // earlier.
            boolean offerKey = false;
            for (int ai = 0; ai < 3; ++ai) {
                if (achievementFlags[ai] == 1) {
                    offerKey = true;
                    break;
                }
            }
            if (offerKey) {
                state = 22;
            }
        } else if ((state == 8 || state == 21) && GameCanvas.gameState == 9) {
            playStageMusic();
        } else if (state == 8 && previousState == 17) {
            state = 17;
        } else if (state == 29) {
            initMenu(2);
        } else if (state == 30) {
            initMenu(5);
            preStagePhase = 0;
        } else if (state == 4) {
            scoreTableDifficulty = difficulty;
        } else if (state == 28) {
            initMenu(3);
        } else if (state == 6) {
            // The wider layout gets the larger log limit, 240 rather than 130.
            if (altLayout) {
                scrollY = 240;
            } else {
                scrollY = 130;
            }
        } else if (state == 2) {
            preStagePhase = 0;
            loadMissingSprites();
            initMenu(0);
            altLayout = false;
            // The listed previous states keep the current music; any other state stops channel 0
            // and starts sound 0.
            switch (GameCanvas.gameState) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 18:
                case 19:
                case 20:
                case 22:
                case 28:
                case 29:
                case 30:
                    break;
                default:
                    stopSoundOn(0);
                    playSound(0, 1);
                    break;
            }
        } else if (state == 14) {
            if (GameCanvas.gameState == 8 || GameCanvas.gameState == 21) {
                renderFrame(true);
            }
            initMenu(1);
            confirmOpen = false;
            fadingIn = false;
            // musicId is cleared only when nothing is playing, and this is checked before
            // stopSound runs.
            if (!isSoundActive()) {
                musicId = -1;
            }
            stopSound();
        } else if (state == 23) {
            messageLine = 19;
            initMenu(3);
            titleLine = 70;
            cursorIndex = 0;
        } else if (state == 5) {
            int panHeight = 0;
            for (int i = 0; i < 4; ++i) {
                helpLines[i] = getLine(0, i + 47);
                if (i == 1) {
                    short[] lines = breakWords(backgroundLayer, helpLines[i], 196);
                    labelHeight = backgroundLayer.textHeight(lines[0]);
                    helpLines[i] = "\n\n" + helpLines[i] + "\n\n\n" + getLine(0, 98);
                }
                short[] lines = breakWords(backgroundLayer, helpLines[i], 196);
                int lineH = backgroundLayer.textHeight(lines[0]) + 8;
                if (lineH > panHeight) {
                    panHeight = lineH;
                }
            }
            panelHeight = panHeight + backgroundLayer.textHeight(1);
            panelBottom = 49 + panelHeight;
        } else if (state == 20) {
            fullText = backgroundLayer.wrapText(getLine(0, 27), 310);
        }
        // Uses the code after any rewrite, so an 8 turned into 17 sets mutedFlag and a 15 turned
        // into 22 does not. Because && binds tighter than ||, the currentScreen test applies only
        // to code 21.
        mutedFlag = false;
        if (state == 21 && currentScreen != 8 && currentScreen != 9 || state == 13
                || state == 12 || state == 17 || state == 16) {
            mutedFlag = true;
        }
        // keepKeyState is cleared again at the end, so clearKeyState is skipped only for this one
        // call: code 21 while currentScreen is 8.
        if (state == 21 && currentScreen == 8) {
            keepKeyState = true;
        }
        GameCanvas.stateTimer = 0;
        previousState = GameCanvas.gameState;
        GameCanvas.gameState = state;
        if (!keepKeyState) {
            clearKeyState();
        }
        keepKeyState = false;
    }

    /**
     * Binds screenGraphics to the back buffer the first time it is needed; later calls reuse it.
     */
    private static void setClipRegion(int x, int y, int w, int h) {
        if (screenGraphics == null) {
            screenGraphics = GameCanvas.graphics;
        }
        screenGraphics.setClip(x, y, w, h);
    }

    /**
     * Zeroes the camera, its target, its drag and its flags, then seeds it one of two ways
     * depending on levelModes[levelIndex].
     */
    private static void resetCamera() {
        cameraY = 0;
        cameraX = 0;
        camTargetY = 0;
        camTargetX = 0;
        camMoveY = 0;
        camMoveX = 0;
        depthOffset = 0;
        cameraPaused = false;
        snapCameraX = false;
        // The value 3 occurs at indices 1 and 4 of levelModes. Here the view is built by
        // snapCameraToFocus, then moved so the hero sits 160 px from the left and 230 px from the
        // top: a hero at (500, 400) gives a camera at (340, 170).
        if (levelModes[levelIndex] == 3) {
            gridCount = 0;
            gridSelect = -1;
            comboGroup = 0;
            // The bottom 20-row block comes first: drawTileRows steps through the blocks (and
            // folds the rows above the map's top) only while cameraStep is 0 or more.
            cameraStep = 0;
            gridHover = -1 - 1;
            bonusTally = backdropHeight - 20 - 20 * cameraStep;
            depthOffset = 230;
            snapCameraToFocus();
            cameraX = camTargetX = hero.posX - 160;
            cameraY = camTargetY = hero.posY - 230;
            camSpeedOverride = 0;
            camSpeed = -7;
            cameraY2 = -7;
            scrollVelocity = camSpeed << 8;
        } else {
            cameraStep = -1;
            comboGroup = 0;
            camSpeed = 0;
            clearBounds();
            // When cameraResetMode is nonzero, cameraResetMode & cameraResetMode is nonzero too, so
            // updateCamera takes its reset path and jumps straight to the target.
            updateCamera(cameraResetMode);
        }
    }

    /**
     * A mode sharing a bit with cameraResetMode acts as a reset: the hero becomes the focus, the camera
     * jumps to the target without easing, and the scroll limits are zeroed. Otherwise the target
     * is rebuilt and the camera eases toward it. The map clamp, shake and viewRect update run in
     * both cases, and also while paused.
     */
    public static void updateCamera(int mode) {
        // With no clamp target set, the scroll limits are cleared on every call.
        if (clampActor == null) {
            clearBounds();
        }
        if ((mode & cameraResetMode) != 0) {
            hero.clearState();
            cameraFocus = hero;
            Actor.mapSprite = null;
            clearBounds();
            offsetY = 0;
            offsetX = 0;
            heroScreenX = 160;
        }
        if (!cameraPaused) {
            if (cameraFocus == hero) {
                // A hidden hero ends the call early, so the camera and viewRect keep their
                // previous values.
                if (hero.isHidden()) {
                    return;
                }
                boolean skipYAdjust = PlayerSprite.isAirState(hero.state)
                        || hero.state == 101 || hero.state == 92 || hero.state == 11;
                // heroScreenX is used as the hero's horizontal distance from the view's left edge.
                // It shifts by 20 per call toward the direction of travel, within 106..213.
                // Running left from 160 gives 180, then 200, then 213, which is clamped down from
                // 220.
                if (!skipYAdjust) {
                    if (cameraFocus.facingLeft && cameraFocus.velocityX < 0) {
                        heroScreenX += 20;
                        if (heroScreenX >= 213) {
                            heroScreenX = 213;
                        }
                    } else if (!cameraFocus.facingLeft && cameraFocus.velocityX > 0) {
                        heroScreenX -= 20;
                        if (heroScreenX <= 106) {
                            heroScreenX = 106;
                        }
                    }
                }
                // Centres the view on the midpoint between the hero and nextActor. With the hero
                // at 100 and nextActor at 300, (200 >> 1) + 100 - 160 gives 40, so x 200 lands on
                // screen column 160.
                boolean trackTwoIgloos = PlayerSprite.nextActor != null
                        && (Actor.platform == null || Actor.platform.kind != 43);
                if (trackTwoIgloos) {
                    camTargetX = (PlayerSprite.nextActor.posX - hero.posX >> 1) + hero.posX - 160;
                } else if (Actor.platform != null && Actor.platform.kind == 72) {
                    camTargetX = (Actor.platform.posX - hero.posX >> 1) + hero.posX - 160;
                } else if ((PlayerSprite.guard == null || PlayerSprite.guard.kind != 43)
                        && (Actor.platform == null || Actor.platform.kind != 43)) {
                    // In these actions the hero is centred horizontally and the lead offset is
                    // ignored.
                    boolean freeLook = cameraFocus == hero
                            && (cameraFocus.state == 60 || cameraFocus.state == 61
                                    || cameraFocus.state == 62 || cameraFocus.state == 148
                                    || cameraFocus.state == 149 || cameraFocus.state == 150
                                    || cameraFocus.state == 210 || cameraFocus.state == 59
                                    || cameraFocus.state == 65 || cameraFocus.state == 258
                                    || cameraFocus.state == 259 || cameraFocus.state == 260
                                    || cameraFocus.state == 261 || cameraFocus.state == 262
                                    || cameraFocus.state == 263 || cameraFocus.state == 264
                                    || cameraFocus.state == 265 || cameraFocus.state == 266
                                    || PlayerSprite.holdFlag
                                    || (Actor.platform != null && Actor.platform.kind == 51)
                                    || (cameraFocus.state == 38 && cameraFocus.target != null
                                            && cameraFocus.target.kind == 22));
                    // For action 317 the lead jumps straight to 240 or 80, depending on direction,
                    // instead of stepping by 20.
                    boolean wallLeft = cameraFocus == hero && cameraFocus.state == 317;
                    if (freeLook) {
                        camTargetX = cameraFocus.posX - 160;
                    } else if (wallLeft) {
                        if (cameraFocus.facingLeft && cameraFocus.velocityX < 0) {
                            heroScreenX = 240;
                        } else if (!cameraFocus.facingLeft && cameraFocus.velocityX > 0) {
                            heroScreenX = 80;
                        }
                        camTargetX = cameraFocus.posX - heroScreenX;
                    } else {
                        camTargetX = cameraFocus.posX - heroScreenX;
                    }
                } else {
                    // When a kind-43 actor is present, the view centres on it, with secondary
                    // checked before primary.
                    if (PlayerSprite.guard != null) {
                        camTargetX = PlayerSprite.guard.posX - 160;
                    } else if (Actor.platform != null) {
                        camTargetX = Actor.platform.posX - 160;
                    }
                }
                // A grounded hero, or one whose primary is kind 43, is placed 180 px below the top
                // unless pinned. In the air, camTargetY is updated only for the listed actions or a
                // non-hero focus; otherwise it keeps last call's value. On a reset call the
                // grounded formula is always used.
                boolean airGrounded = cameraFocus.hasFloor()
                        || (Actor.platform != null && Actor.platform.kind == 43);
                boolean pinnedToWall = cameraFocus.state == 203 || cameraFocus.state == 204
                        || cameraFocus.state == 62;
                if ((!airGrounded || pinnedToWall) && (mode & cameraResetMode) == 0) {
                    boolean lookingDownAir = cameraFocus == hero
                            && (cameraFocus.state == 28 || cameraFocus.state == 29
                                    || cameraFocus.state == 315 || cameraFocus.state == 318);
                    boolean freeLook = cameraFocus == hero
                            && (cameraFocus.state == 148 || cameraFocus.state == 149
                                    || cameraFocus.state == 150 || cameraFocus.state == 210
                                    || cameraFocus.state == 59 || cameraFocus.state == 65
                                    || cameraFocus.state == 258 || cameraFocus.state == 259
                                    || cameraFocus.state == 260 || cameraFocus.state == 261
                                    || cameraFocus.state == 262 || cameraFocus.state == 263
                                    || cameraFocus.state == 264 || cameraFocus.state == 265
                                    || cameraFocus.state == 266 || PlayerSprite.holdFlag
                                    || (cameraFocus.state == 38 && cameraFocus.target != null
                                            && cameraFocus.target.kind == 22));
                    if (lookingDownAir) {
                        camTargetY = cameraFocus.posY + 60;
                    } else if (freeLook) {
                        camTargetY = cameraFocus.posY - 120;
                    } else if (cameraFocus != hero) {
                        camTargetY = cameraFocus.posY - 120;
                    }
                } else {
                    camTargetY = cameraFocus.posY - 180;
                }
                // Keeps the actor's bounds [left, top, right, bottom] at least 40 px inside the
                // 240-tall view. For example, a bottom of 500 against a camTargetY of 250 exceeds 450,
                // so camTargetY becomes 500 + 40 - 240 = 300.
                if (cameraFocus.bounds[1] < camTargetY + 40) {
                    camTargetY = cameraFocus.bounds[1] - 40;
                } else if (cameraFocus.bounds[3] > camTargetY + 240 - 40) {
                    camTargetY = cameraFocus.bounds[3] + 40 - 240;
                }
                // A nonzero camOffsetX or camOffsetY replaces the computed target on that axis
                // with a centred view moved by that offset.
                if (camOffsetX != 0 || camOffsetY != 0) {
                    if (camOffsetX != 0) {
                        camTargetX = cameraFocus.posX - 160 + camOffsetX;
                    }
                    if (camOffsetY != 0) {
                        camTargetY = cameraFocus.posY - 120 + camOffsetY;
                    }
                }
            } else if (cameraFocus != null) {
                // A kind-43 focus in action 1 or 4 gets no horizontal target. Instead camMoveX
                // becomes a full, half or 1.5x copy of speeds[1], chosen by its screen x (posX -
                // cameraX) and by whether velX equals speeds[1] << 8. With speeds[1] at 6 that
                // gives 6, 3 or 9; integer division turns 5 into 2 or 7. When no inner case
                // matches, camMoveX keeps last call's value.
                if (cameraFocus.kind == 43
                        && (cameraFocus.state == 1 || cameraFocus.state == 4)) {
                    if (cameraFocus.facingLeft) {
                        if (Actor.inside(viewRect, hero.bounds)) {
                            if (cameraFocus.posX - cameraX >= 160
                                    && (cameraFocus.posX - cameraX >= 240
                                            || cameraFocus.velocityX != cameraFocus.speeds[1] << 8)) {
                                if (cameraFocus.posX - cameraX >= 240
                                        && cameraFocus.posX - cameraX < 280
                                        && cameraFocus.velocityX == cameraFocus.speeds[1] << 8) {
                                    camMoveX = cameraFocus.speeds[1];
                                } else if (cameraFocus.posX - cameraX >= 280
                                        && Math.abs(cameraFocus.velocityX) >= Math.abs(
                                                cameraFocus.speeds[1] << 8) * 50 / 100) {
                                    camMoveX = cameraFocus.speeds[1] * 50 / 100;
                                }
                            } else {
                                camMoveX = cameraFocus.speeds[1] * 150 / 100;
                            }
                        } else if (cameraFocus.bounds[2] > viewRect[2]) {
                            camMoveX = cameraFocus.speeds[1] * 50 / 100;
                        } else {
                            camMoveX = cameraFocus.speeds[1] * 150 / 100;
                        }
                    } else if (Actor.inside(viewRect, hero.bounds)) {
                        if (cameraFocus.posX - cameraX <= 160
                                && (cameraFocus.posX - cameraX <= 80
                                        || cameraFocus.velocityX != cameraFocus.speeds[1] << 8)) {
                            if (cameraFocus.posX - cameraX > 40
                                    && cameraFocus.posX - cameraX <= 80
                                    && cameraFocus.velocityX == cameraFocus.speeds[1] << 8) {
                                camMoveX = cameraFocus.speeds[1];
                            } else if (cameraFocus.posX - cameraX <= 40
                                    && cameraFocus.velocityX <= cameraFocus.speeds[1] << 8) {
                                camMoveX = cameraFocus.speeds[1] * 50 / 100;
                            }
                        } else {
                            camMoveX = cameraFocus.speeds[1] * 150 / 100;
                        }
                    } else if (cameraFocus.bounds[0] < viewRect[0]) {
                        camMoveX = cameraFocus.speeds[1] * 50 / 100;
                    } else {
                        camMoveX = cameraFocus.speeds[1] * 150 / 100;
                    }
                } else {
                    camTargetX = cameraFocus.posX - 160;
                }
                // Any focus other than the hero is centred vertically.
                camTargetY = cameraFocus.posY - 120;
            }
            // Both tests on each axis are else-if, so a target already left of limitLeft or above
            // limitTop is never checked against the right or bottom edge.
            if (clampActor != null && clampActor.bounds != null && clampActor.deathTimer == 1) {
                int limitLeft = clampActor.bounds[0];
                int limitTop = clampActor.bounds[1];
                int limitRight = clampActor.bounds[2];
                int limitBottom = clampActor.bounds[3];
                if (camTargetX < limitLeft) {
                    camTargetX = limitLeft;
                } else if (camTargetX + 320 > limitRight) {
                    camTargetX = limitRight - 320;
                }
                if (camTargetY < limitTop) {
                    camTargetY = limitTop;
                } else if (camTargetY + 240 > limitBottom) {
                    camTargetY = limitBottom - 240;
                }
            }
            // camSpeed caps the horizontal easing step. It grows by one per call, up to 40, while
            // cameraFocus.counter keeps changing, and drops back to 20 once the timer holds still.
            if (holdTicks != cameraFocus.counter) {
                if (camSpeed < 40) {
                    camSpeed++;
                }
            } else {
                camSpeed = 20;
            }
            holdTicks = cameraFocus.counter;
            // These scroll limits apply only when positive, and zero means none. camMaxX and
            // camMaxY act as the right and bottom edges of the allowed area.
            if (camMinX > 0 && camTargetX < camMinX) {
                camTargetX = camMinX;
            } else if (camMaxX > 0 && camTargetX > camMaxX - 320) {
                camTargetX = camMaxX - 320;
            }
            if (camMinY > 0 && camTargetY < camMinY) {
                camTargetY = camMinY;
            } else if (camMaxY > 0 && camTargetY > camMaxY - 240) {
                camTargetY = camMaxY - 240;
            }
            // With auto zoom on, every step is divided by the zoom level, so the camera moves more
            // slowly.
            int zoomDiv = 1;
            if (Actor.autoZoom && Actor.zoomLevel > 0) {
                zoomDiv = Actor.zoomLevel;
            }
            // On a reset call the camera jumps to the target; the limits are zeroed only after
            // they have already clamped this target.
            if ((mode & cameraResetMode) != 0) {
                cameraX = camTargetX;
                cameraY = camTargetY;
                camMoveX = 0;
                camMoveY = 0;
                camMaxY = 0;
                camMaxX = 0;
                camMinY = 0;
                camMinX = 0;
            } else if (cameraFocus.kind == 43
                    && (cameraFocus.state == 1 || cameraFocus.state == 4)) {
                cameraX += camMoveX / zoomDiv;
                camMoveY = smoothStep(camTargetY - cameraY, 28);
                cameraY += camMoveY / zoomDiv;
            } else {
                // Moves half the remaining distance, capped at camSpeed. With a target of 300,
                // cameraX of 200 and camSpeed of 20, the step is min(50, 20) = 20, giving 220. A
                // gap of 10 gives 5, and a gap of 1 gives 0.
                camMoveX = smoothStep(camTargetX - cameraX, camSpeed);
                camMoveY = smoothStep(camTargetY - cameraY, 28);
                cameraX += camMoveX / zoomDiv;
                cameraY += camMoveY / zoomDiv;
            }
            // snapCameraX, or input flag 3 on a kind-43 actor, makes the camera jump horizontally
            // to the target; snapCameraX is used up by this.
            if (snapCameraX
                    || (PlayerSprite.guard != null && PlayerSprite.guard.kind == 43
                            && PlayerSprite.guard.scriptFlags[3])
                    || (Actor.platform != null && Actor.platform.kind == 43
                            && Actor.platform.scriptFlags != null
                            && Actor.platform.scriptFlags[3])) {
                snapCameraX = false;
                cameraX = camTargetX;
            }
        }
        // Runs even while paused and needs cameraFocus to be non-null.
        if (PlayerSprite.warped) {
            cameraX = cameraFocus.posX - 160;
            cameraY = cameraFocus.posY - 120;
        }
        // Keeps the view inside the map: cameraX within 0..mapWidth-320 and cameraY within
        // 0..mapPixelHeight-240.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapPixelWidth - 320) {
            cameraX = mapPixelWidth - 320;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > mapPixelHeight - 240) {
            cameraY = mapPixelHeight - 240;
        }
        // Shake moves only the vertical position, after the map clamp. Its sign follows the parity
        // of the count, and the count drops by one per call, so startShake(3) adds -3, then +2,
        // then -1.
        int shakeOff = 0;
        if (shakeAmount > 0) {
            shakeOff = shakeAmount;
            if ((shakeAmount & 1) != 0) {
                shakeOff = -shakeOff;
            }
            cameraY += shakeOff;
            shakeAmount--;
        }
        // With auto scroll on, no drag on either axis and Actor.isStuck() true, resetState is
        // called.
        if (autoScroll && camMoveX == 0 && camMoveY == 0 && Actor.isStuck()) {
            resetState();
        }
        // Publishes the final view as [left, top, right, bottom]; Actor.inside tests against this
        // rectangle.
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + 320);
        viewRect[3] = (short) (cameraY + 240);
    }

    /**
     * Either freezes the target at the current camera (scriptRunner busy while cameraPaused, or state 21) or
     * rebuilds the horizontal scroll limits from the tile row at the hero's middle. It then eases
     * toward the target with caps of 4 horizontally and 30 vertically.
     */
    private static void snapCameraToFocus() {
        if ((scriptRunner != null && (scriptRunner.scriptFlags[0] || scriptRunner.isWaiting()) && cameraPaused)
                || GameCanvas.gameState == 21) {
            camTargetX = cameraX;
            camTargetY = cameraY;
            viewRect[0] = (short) cameraX;
            viewRect[1] = (short) cameraY;
            viewRect[2] = (short) (cameraX + 320);
            viewRect[3] = (short) (cameraY + 240);
        } else {
            cameraFocus = hero;
            // camSpeedOverride is a one-shot override for camSpeed and is cleared once used.
            if (camSpeedOverride != 0) {
                camSpeed = camSpeedOverride;
                camSpeedOverride = 0;
            }
            scrollVelocity = camSpeed << 8;
            // Tiles are 20 px wide, so pixel positions are divided by 20 to get tile columns and
            // rows.
            int left = (cameraFocus).bounds[0] / 20;
            int right = (cameraFocus).bounds[2] / 20;
            int midY = (cameraFocus).posY / 20;
            int endX = mapPixelWidth / 20 - 1;
            boolean leftBlocked = false;
            boolean rightBlocked = false;
            // widen the view sideways until a tile of type 22 or the map edge is hit
            while ((left > 0 && !leftBlocked) || (right < endX && !rightBlocked)) {
                if (left > 0 && !leftBlocked) {
                    leftBlocked = getTile(--left, midY) == 22;
                }
                if (right < endX && !rightBlocked) {
                    rightBlocked = getTile(++right, midY) == 22;
                }
            }
            // The column that stopped the scan is kept inside the range. If the scan stopped at
            // columns 5 and 30, camMinX is 100 and camMaxX is 31 * 20 - 320 = 300. For a
            // span narrower than 320, say columns 5 to 15, both end up at 0.
            camMinX = left * 20;
            camMaxX = (right + 1) * 20 - 320;
            if (camMinX > camMaxX) {
                camMinX = camMaxX;
            }
            // The hero is kept 20 px inside that range's sides, as Actor.constrain keeps the
            // walking hero inside the scroll walls (and depthOffset below keeps it in the view).
            if (cameraFocus.posX < camMinX + 20) {
                cameraFocus.posX = camMinX + 20;
                cameraFocus.velocityX = 0;
            } else if (cameraFocus.posX > camMaxX + 300) {
                cameraFocus.posX = camMaxX + 300;
                cameraFocus.velocityX = 0;
            }
            focusPosX = cameraFocus.posX;
            if (!Actor.cameraXLocked) {
                camTargetX = focusPosX - 160;
                if (camTargetX < camMinX) {
                    camTargetX = camMinX;
                } else if (camTargetX > camMaxX) {
                    camTargetX = camMaxX;
                }
            }
            // The vertical target moves by camSpeed on every call. depthOffset, the hero's offset
            // below that target, is clamped to 117..230. At each clamp, cameraFocus.velocityY is pulled
            // toward scrollVelocity, which is camSpeed << 8.
            camTargetY += camSpeed;
            depthOffset = cameraFocus.posY - camTargetY;
            if (depthOffset <= 117) {
                depthOffset = 117;
                if (cameraFocus.velocityY < scrollVelocity) {
                    cameraFocus.velocityY = scrollVelocity;
                }
            } else if (depthOffset >= 230) {
                depthOffset = 230;
                if (cameraFocus.velocityY > scrollVelocity) {
                    cameraFocus.velocityY = scrollVelocity;
                }
            }
            int step = smoothStep(camTargetX - cameraX, 4);
            cameraX += step;
            step = smoothStep(camTargetY - cameraY, 30);
            cameraY += step;
            viewRect[0] = (short) cameraX;
            viewRect[1] = (short) cameraY;
            viewRect[2] = (short) (cameraX + 320);
            viewRect[3] = (short) (cameraY + 240);
        }
    }

    /**
     * Returns half of v1, limited to the range -v2..v2. Integer division truncates toward zero, so
     * v1 = 1 or -1 gives 0. Examples: (100, 28) gives 28 and (-50, 28) gives -25.
     */
    private static int smoothStep(int v1, int v2) {
        int limit = v1 / 2;
        if (limit > v2) {
            limit = v2;
        } else if (limit < -v2) {
            limit = -v2;
        }
        return limit;
    }

    /**
     * The actor given here supplies the clamp rectangle when its clampMode is 1, and while it is
     * set, updateCamera does not clear the limits.
     */
    public static void setClampTarget(Actor act) {
        clampActor = act;
    }

    /**
     * Zero limits count as absent, because updateCamera only applies limits that are positive.
     */
    public static void clearBounds() {
        clampActor = null;
        camMinX = 0;
        camMaxX = 0;
        camMinY = 0;
        camMaxY = 0;
    }

    /**
     * The magnitude becomes the shake count and the sign sets shakeDir; a value of 0 gives no
     * shake.
     */
    static void startShake(int val) {
        if (val > 0) {
            shakeAmount = val;
            shakeDir = true;
        } else {
            shakeAmount = -val;
            shakeDir = false;
        }
    }

    /**
     * Needs hudSprites and screenGraphics to be ready. The first sprite part is skipped in state
     * 21. added is drawn as wrapped text in style 0 only when it is the same String object
     * getLine(0, 18) returns; any other added string only draws a part of hudSprites[3].
     */
    private static void drawSoftKeys(String msg, String added) {
        if (msg != null && msg != "" && GameCanvas.gameState != 21) {
            hudSprites[3].drawFrame(screenGraphics, 12, 0, 5, 230, 0, 0, 0);
        }
        if (added != null && added != "") {
            if (added == getLine(0, 18)) {
                backgroundLayer.setPalette(0);
                backgroundLayer.drawString(screenGraphics, added, 315, 240, Graphics.BOTTOM | Graphics.RIGHT, true);
            } else {
                hudSprites[3].drawFrame(screenGraphics, 3, 0, 302, 230, 0, 0, 0);
            }
        }
    }

    /**
     * Loads each group of sprites between a openPack call for its pack and closePack. The
     * setBounds(0, 0, -1, -1) call is applied to every HUD sprite, to every frame of hudSprites[2]
     * and to sprites 12 and 18 to 21. Any exception is printed and ends loading, so later slots
     * stay null; loadMissingSprites refills some of them.
     */
    private static void loadSprites() {
        try {
            openPack("/2");
            hudSprites = new TextRenderer[6];
            hudSprites[0] = loadSprite(0);
            hudSprites[1] = loadSprite(1);
            hudSprites[3] = loadSprite(3);
            hudSprites[4] = loadSprite(4);
            hudSprites[2] = loadSprite(2);
            hudSprites[5] = loadSprite(5);
            for (int i = 0; i < 6; ++i) {
                hudSprites[i].buildImages(0, 0, -1, -1);
                if (i == 2) {
                    for (int j = 0; j < hudSprites[2].paletteCount; ++j) {
                        hudSprites[2].buildImages(j, 0, -1, -1);
                    }
                }
            }
            closePack();
            openPack("/3");
            sprites[12] = loadSprite(12);
            sprites[18] = loadSprite(18);
            sprites[19] = loadSprite(19);
            sprites[20] = loadSprite(20);
            sprites[21] = loadSprite(21);
            sprites[43] = loadSprite(43);
            sprites[18].buildImages(0, 0, -1, -1);
            sprites[19].buildImages(0, 0, -1, -1);
            sprites[20].buildImages(0, 0, -1, -1);
            sprites[21].buildImages(0, 0, -1, -1);
            sprites[12].buildImages(0, 0, -1, -1);
            sprites[43] = applyAlpha(sprites[43], 1, 90, false);
            closePack();
        } catch (Exception r) {
            r.printStackTrace();
        }
    }

    /**
     * Reopens a pack only when one of its checked slots is null, and loads only the null ones:
     * hudSprites[1] and sprites 18 to 21.
     */
    private static void loadMissingSprites() {
        try {
            if (hudSprites[1] == null) {
                openPack("/2");
                hudSprites[1] = loadSprite(1);
                closePack();
            }
            if (sprites[18] == null || sprites[19] == null || sprites[20] == null || sprites[21] == null) {
                openPack("/3");
                if (sprites[18] == null) {
                    sprites[18] = loadSprite(18);
                }
                if (sprites[19] == null) {
                    sprites[19] = loadSprite(19);
                }
                if (sprites[20] == null) {
                    sprites[20] = loadSprite(20);
                }
                if (sprites[21] == null) {
                    sprites[21] = loadSprite(21);
                }
                closePack();
            }
        } catch (Exception r) {
            r.printStackTrace();
        }
    }

    /**
     * Assumes screenGraphics was already set, for example by setClipRegion, because there is no
     * null check here.
     */
    private static void resetClipRegion() {
        screenGraphics.setClip(0, 0, 320, 240);
    }

	/*
	 * Holds the shared static state of a play session and drives one tick of it. updateGame is the
	 * per-frame entry: it steps the colour fade, updates the actors in objects, then the hero, then
	 * moves the camera and reacts to the focused actor and to scriptRunner. The actor pass has two modes,
	 * chosen by levelModes[levelIndex]. updateScoreTable draws a three-page score table read from
	 * saveData and handles its keys. insertDrawOrder keeps drawOrder sorted, and pause/resume toggle
	 * the gamePaused flag.
	 */

    private static void drawTitledBox(int i, String s) {
        // 共通の枠とテキストを描画
        drawBackground(false);
        if (hudSprites[1] != null) {
            hudSprites[1].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
        }
        // 同一の文字列オブジェクトかどうかで判定
        if (s == getLine(0, 60)) {
            hudSprites[3].drawFrame(screenGraphics, 1, 0, 160, i, 0, 0, 0);
            hudSprites[3].drawFrame(screenGraphics, 1, 0, 160, i, 0, 0, 0);
        } else {
            hudSprites[3].drawFrame(screenGraphics, 1, 0, 160, i, 0, 0, 0);
        }
        hudSprites[3].drawFrame(screenGraphics, 2, 0, 40, i, 0, 0, 0);
        GameCanvas.graphics.setColor(0xFF263033);
        GameCanvas.fillBox(GameCanvas.graphics, 7, i + 9, 308, 179);

        textRenderer.setPalette(0);
        // テキストの描画
        textRenderer.drawString(screenGraphics, s, 160, i, Graphics.VCENTER | Graphics.HCENTER, true);
    }

    private static void updateScoreTable() {
        busy = true;
        // Every handled key below sets screenDirty, so the frame and title are redrawn only on the
        // call after input.
        if (screenDirty) {
            drawTitledBox(40, getLine(0, 5));

            screenDirty = false;
        }
        textRenderer.setPalette(0);
        textRenderer.drawString(screenGraphics, getLine(0, 35 + scoreTableDifficulty), 160, 60, Graphics.VCENTER | Graphics.HCENTER, true);

        // 見出しの左右に装飾を描画
        int j = GameCanvas.frameCounter % 8;
        hudSprites[3].drawFrame(screenGraphics, 5, j, 120, 60, 0, 0, 0);

        j = GameCanvas.frameCounter % 8;
        hudSprites[3].drawFrame(screenGraphics, 6, j, 200, 60, 0, 0, 0);

        // 各行のラベルとスコアを描画
        int total = 0;

        // Shows six of the eight slots, starting at cursorIndex; with cursorIndex 2 the rows are
        // slots 3 to 8.
        for (int i = 0; i < 3 * 2; i++) {
            String label = new StringBuffer().append(getLine(0, 10)).append(" ").append(cursorIndex + i + 1)
                    .toString();
            textRenderer.drawString(screenGraphics, label, 30, 75 + i * 20, Graphics.TOP | Graphics.LEFT, true);

            final short score;
            // For example, scoreTableDifficulty 1, cursorIndex 2 and i 3 read offset 80 + 16 + 10 = 106; a
            // score of zero or less is drawn as "-".
            if ((score = readShort(saveData, 80 + (scoreTableDifficulty << 4) + ((cursorIndex + i) << 1))) <= 0) {
                textRenderer.drawString(screenGraphics, "-", 290, 75 + i * 20, Graphics.TOP | Graphics.RIGHT, true);
            } else {
                textRenderer.drawString(screenGraphics, GameCanvas.formatNumber(score, 0), 290, 75 + i * 20, Graphics.TOP | Graphics.RIGHT, true);
            }
        }

        // 合計点を加算
        for (int i = 0; i < 8; i++)
            total += readShort(saveData, 80 + (scoreTableDifficulty << 4) + (i << 1));

        // スクロールの大矢印
        int l;
        // The up arrow appears only when slots are hidden above the visible rows.
        if (cursorIndex > 0) {
            int k = GameCanvas.frameCounter % hudSprites[3].frameCount(8);
            hudSprites[3].drawFrame(screenGraphics, 8, k, 160, 70, 0, 0, 0);
        }

        // The down arrow appears while cursorIndex < 2, because 2 + 6 rows already reach the
        // eighth slot.
        if (cursorIndex < 2) {
            l = GameCanvas.frameCounter % hudSprites[3].frameCount(7);
            hudSprites[3].drawFrame(screenGraphics, 7, l, 160, 195, 0, 0, 0);
        }

        textRenderer.drawString(screenGraphics, getLine(0, 23), 30, 205, Graphics.TOP | Graphics.LEFT, true);

        // 合計点を描画
        if (total <= 0) {
            textRenderer.drawString(screenGraphics, "-", 290, 205, Graphics.TOP | Graphics.RIGHT, true);
        } else {
            textRenderer.drawString(screenGraphics, GameCanvas.formatNumber(total, 0), 290, 205, Graphics.TOP | Graphics.RIGHT, true);
        }

        drawSoftKeys("", getLine(0, 17));
        // Each key mask is passed to isKeyPressed as it stands; cursor moves stay within 0..2, and
        // the sound plays only when the cursor actually moves.
        if (isKeyPressed(16388)) {
            screenDirty = true;
            if (cursorIndex > 0) {
                cursorIndex -= 1;
                playSound(22, 1);
            }
        } else if (isKeyPressed(33024)) {
            screenDirty = true;
            if (cursorIndex < 2) {
                cursorIndex++;
                playSound(22, 1);
            }
        } else if (isKeyPressed(8256)) {
            screenDirty = true;
            // Steps forward through the three score sets and wraps 2 back to 0.
            scoreTableDifficulty = (scoreTableDifficulty + 1) % 3;
            playSound(22, 1);
        } else if (isKeyPressed(4112)) {
            screenDirty = true;
            // Steps backward, wrapping 0 to 2.
            scoreTableDifficulty--;
            if (scoreTableDifficulty < 0) {
                scoreTableDifficulty = 2;
            }
            playSound(22, 1);
        } else if (isKeyPressed(131072)) {
            screenDirty = true;
            changeState(2);
            playSound(23, 1);
        }
    }

    /**
     * Sorts by ascending layer, then by ascending score within a layer; the new actor goes before
     * the first entry of its layer whose score is equal or higher. Example: layers [1,2,2] with
     * scores [_,5,9] and e at layer 2, score 7 gives i = 2, so e lands between 5 and 9.
     */
    private static void insertDrawOrder(Actor e) {
        // レイヤー優先でドローオーダーへソート挿入

        // レイヤーでランクを確認
        int i;
        for (i = 0; i < drawCount && drawOrder[i].layer < e.layer; i++) {
        }
        // 同じレイヤーのときスコア比較
        for (; i < drawCount && drawOrder[i].layer == e.layer && e.score > drawOrder[i].score; i++) {
        }
        // i以降を後ろへシフトして空け
        for (int j = drawCount; j > i; j--) {
            // Shifts from the end so that no entry is overwritten; drawOrder must have room for
            // drawCount + 1 entries.
            drawOrder[j] = drawOrder[j - 1];
        }
        // eを差し込み
        drawOrder[i] = e;
        drawCount++;
    }

    /**
     * Updates only actors of type 24 that are in state 8, 9 or 10; all other actors are left as
     * they are.
     */
    private static void refreshPickups() {
        for (int i = 0; i < objectCount; i++) {
            // 種別24で状態8〜10のオブジェクトのみ更新
            Actor e;
            if ((e = objects[i]) != null && e.kind == 24 && (e.state == 9 || e.state == 10 || e.state == 8)) {
                e.update();
            }
        }
    }

    private static void updateGame() {
        // The overlay is drawn on every frame while gamePaused or flashing is set.
        if (flashing || gamePaused) {
            GameCanvas.renderOverlay(GameCanvas.stateTimer);
        }
        // Example: fadeRed 200 with fadeTicks 8 becomes 7 after the decrement, giving red =
        // 200*7/8 = 175; the colour reaches zero on the last tick.
        if (fadeTicks > 0) {
            // フェードタイマーを更新して画面色を補間
            fadeTicks--;
            // 残りフレームに応じて各チャンネルを比例配分
            int red = (fadeRed * fadeTicks / 8);
            int green = (fadeGreen * fadeTicks / 8);
            int blue = (blueLevel * fadeTicks / 8);
            // 補間したARGB値をオーバーレイ色として利用
            int k = brightness << 24 & 0xFF000000 | red << 16 & 0xFF0000 | green << 8 & 0xFF00 | blue & 0xFF;
            // オーバーレイ描画を有効化して動的色を適用
            flashing = true;
            // brightness is used as the alpha byte of the overlay colour.
            flashColor = k;
        }
        Actor.frameFlag = false;
        // Grouped mode: actors carrying a positive comboId wait until their group is chosen, and a
        // bonus is settled when nothing is left to update.
        if (levelModes[levelIndex] == 3) {
            int alive = 0;
            // 可動オブジェクトを全更新
            for (int j = 0; j < objectCount; j++) {
                if (objects[j] != null) {
                    // tick runs for every non-null actor, even ones the filter below skips.
                    objects[j].tick();
                }
                // Attribute 256 always excludes an actor; otherwise it needs focusRank < 2 without
                // attribute 32, or attribute 16, which admits it regardless.
                if (objects[j] != null && (objects[j].attributes & 256) == 0
                        && ((Actor.focusRank < 2 && (objects[j].attributes & 32) == 0)
                                || (objects[j].attributes & 16) != 0)) {
                    // 未選択なら最初に見つかったグループを選び、その全員をリセット
                    if (comboGroup == 0 && Actor.focusRank < 1 && objects[j].comboId > 0) {
                        // A group is chosen only once, until the settlement below clears
                        // comboGroup; every member is reset, and gridSelect ends up holding the
                        // groupId of the last member found.
                        comboGroup = objects[j].comboId;
                        for (int l = 0; l < objectCount; l++) {
                            if (objects[l] != null && objects[l].comboId == comboGroup) {
                                gridSelect = objects[l].groupId;
                                objects[l].reset();
                            }
                        }
                    }
                    if (objects[j].comboId == comboGroup) {
                        // Members of the chosen group become -1, so they pass the next test, as
                        // actors already at -1 always do.
                        objects[j].comboId = -1;
                    }
                    if (objects[j].comboId == -1) {
                        alive++;
                        objects[j].update();
                        // objects[j] is checked again after each update, so a slot cleared during
                        // update is never dereferenced.
                        if (objects[j] != null && objects[j].child != null && objects[j].child.kind != 10) {
                            objects[j].child.update();
                        }
                        if (objects[j] != null && objects[j].overlay != null) {
                            objects[j].overlay.update();
                        }
                    }
                }
            }
            // 更新対象がいなくなったらボーナスを精算
            if (alive == 0 && gridCount != 0) {
                // Example: gridCount 3 adds 1200 to camTargetY and to the hero's score and 60 to
                // bonusTally; cameraY copies camTargetY and is read back below.
                camTargetY += gridCount * 400;
                cameraY = camTargetY;
                hero.score += gridCount * 400;
                hero.refresh(true);
                bonusTally = bonusTally + gridCount * 20;
                gridCount = 0;
                // Clearing the selection lets the next frame choose a new combo group.
                gridSelect = -1;
                comboGroup = 0;
            }
        } else {
            // 一般面：各オブジェクトの状態を同一周期で更新
            for (int j = 0; j < objectCount; j++) {
                if (objects[j] != null) {
                    objects[j].tick();
                }
                // General mode updates every filtered actor each frame, except type 71.
                if (objects[j] != null && (objects[j].attributes & 256) == 0
                        && ((Actor.focusRank < 2 && (objects[j].attributes & 32) == 0)
                                || (objects[j].attributes & 16) != 0)
                        && objects[j].kind != 71) {
                    // Active actors are deactivated before their update.
                    if (objects[j] != null && objects[j].isActive()) {
                        objects[j].deactivate();
                    }
                    objects[j].update();
                    if (objects[j] != null && objects[j].child != null) {
                        objects[j].child.update();
                    }
                    if (objects[j] != null && objects[j].overlay != null) {
                        objects[j].overlay.update();
                    }
                }
            }
        }

        // ヒーロー本体の更新
        hero.tick();
        hero.update();
        // The hero is updated after all other actors, so it sees their state for this frame.
        if (hero.child != null) {
            hero.child.update();
        }
        if (hero.overlay != null) {
            hero.overlay.update();
        }

        // extra is updated only when its type is -999.
        if (hero.extra != null && hero.extra.kind == -999) {
            hero.extra.update();
        }

        // カメラ追従
        if (levelModes[levelIndex] == 3) {
            snapCameraToFocus();

        } else {
            updateCamera(cameraFollowMode);
        }
        if (focusedObject != null) {
            // Reacts only when inputState[0] is 1, screenState is not 13 and the actor is not in
            // state 4 or 5.
            if (focusedObject.inputState[0] == 1
                    && GameCanvas.gameState != 13 && focusedObject.state != 4 && focusedObject.state != 5) {
                switch (focusedObject.kind) {
                    case 1:
                        // 点滅表示
                        if (GameCanvas.stateTimer % 2 == 0) {
                            sprites[9].drawFrame(screenGraphics, 38, 0, 280, 120, 0, 0, 0);
                        }
                        break;
                    case 2:
                        // cursorIndex is reset so that the screen entered here starts on its first
                        // row.
                        changeState(13);
                        cursorIndex = 0;
                        break;
                }
            }
        }

        // Needs scriptFlags[1] (skip requested) and scriptFlags[2] (skip allowed) at the same time,
        // then advances until hasNext is false or scriptRunner becomes null.
        if (scriptRunner != null && scriptRunner.scriptFlags[2] && scriptRunner.scriptFlags[1]) {
            while (scriptRunner != null && scriptRunner.hasNext()) {
                scriptRunner.advance();
            }

            if (levelModes[levelIndex] == 3) {
                // In grouped mode, the values held in cameraX and cameraY are restored into
                // camTargetX and camTargetY.
                camTargetX = cameraX;
                camTargetY = cameraY;
            }
        }
        // The running level script takes its step for this frame.
        if (scriptRunner != null) {
            scriptRunner.stepScript();
        }
    }

    public static void pause() {
        // Setting this flag keeps updateGame drawing the overlay.
        gamePaused = true;
    }

    public static void resume() {
        // Does nothing unless paused, so repeated calls restore the state and view only once.
        if (gamePaused) {
            gamePaused = false;

            GameCanvas.restoreState(0, false);

            GameCanvas.restoreView(0);
        }
    }

	/*
	 * Draws one complete frame of the game screen. It starts with the background: either a parallax
	 * tile layer kept in a wrapping cache, or a static image. It then draws the map layers, optional
	 * overlays and full-screen flashes. Next it rebuilds a draw list of visible actors and draws each
	 * one with its companions, effects, health bars and debug boxes. It finishes with skill effects,
	 * the HUD, fades, an alarm border, letterbox bars, banner text and a boss bar. All state is static
	 * and shared with GameCanvas, Actor and Character, and several caches and counters carry over
	 * between frames, so renderFrame must run exactly once per frame.
	 */
	/**
	 * Holds the render state as static fields, so every frame reads and updates the same camera,
	 * caches, counters and actor lists.
	 */

	/**
	 * When _battleUpdate is true, the frame is drawn even in states 12 and 13, but actors are not
	 * animated.
	 */
	private static void renderFrame(boolean frozen) {
		try {
			if (!frozen && (GameCanvas.gameState == 12 || GameCanvas.gameState == 13))
				return;

			// Mode 3: the camera is scaled down for parallax, and the visible tiles are kept in a
			// 340x260 buffer that wraps.
			if (levelModes[levelIndex] == 3) {
				// Parallax scale, for example backdropWidth 33, mapWidth 49, cameraX 320 gives 320 *
				// 16 / 32 = 160, so the layer moves at half the camera speed.
				int bgX = (cameraX * (backdropWidth - 17)) / (mapWidth - 17);
				int bgY = (cameraY * (backdropHeight - 13)) / (mapHeight - 13);
				int layerX = bgX;

				// Shifting a negative bgY up by one tile before dividing makes the truncating
				// division round down; for example -5 gives -25 / 20 = -1 instead of 0.
				if (bgY < 0)
					bgY -= 20;

				// The visible range is in 20-pixel tiles; for example layerX 165 gives columns
				// 8 to (165 + 319) / 20 = 24. oldMinCol and oldMaxCol bound the columns used by
				// the row pass.
				int oldMinCol, colMin = oldMinCol = layerX / 20;
				int oldMaxCol, colMax = oldMaxCol = (layerX + 320 - 1) / 20;
				int rowMin = bgY / 20;

				// Undoes the shift so bgY is a pixel position again; the last row is taken from it.
				if (bgY < 0)
					bgY += 20;
				int rowMax = (bgY + 240 - 1) / 20;

				if (colMin < 0) {
					colMin = 0;
					oldMinCol = 0;
				} else if (colMin > backdropWidth - 1) {
					colMin = backdropWidth - 1;
				}

				if (rowMin < 0 && levelModes[levelIndex] != 3)
					rowMin = 0;
				else if (rowMin > backdropHeight - 1)
					rowMin = backdropHeight - 1;

				// If the column range slid but still overlaps the cached one, only the new columns
				// are drawn. For example, cached 8..24 and now 9..25 draws column 25, and
				// oldMaxCol becomes 24 so the row pass does not redraw that column. A range with
				// no overlap marks the whole cache dirty.
				if (!gridDirty && (colMin != cachedColMin || colMax != cachedColMax)) {
					if (colMax < cachedColMin || colMin > cachedColMax) {
						gridDirty = true;
					} else if (colMin < cachedColMin) {
						oldMinCol = cachedColMin;

						drawTileRows(colMin, rowMin, cachedColMin - 1, rowMax);
					} else if (colMax > cachedColMax) {
						oldMaxCol = cachedColMax;

						drawTileRows(cachedColMax + 1, rowMin, colMax, rowMax);
					}
				}

				// Same for rows, but limited to the columns the column pass did not already draw.
				if (!gridDirty && (rowMin != cachedRowMin || rowMax != cachedRowMax)) {
					if (rowMax < cachedRowMin || rowMin > cachedRowMax) {
						gridDirty = true;
					} else if (rowMin < cachedRowMin) {
						drawTileRows(oldMinCol, rowMin, oldMaxCol, cachedRowMin - 1);
					} else if (rowMax > cachedRowMax) {
						drawTileRows(oldMinCol, cachedRowMax + 1, oldMaxCol, rowMax);
					}
				}

				// Happens when there is no overlap or when gridDirty was set elsewhere; the whole
				// visible range is redrawn.
				if (gridDirty) {
					gridDirty = false;
					drawTileRows(colMin, rowMin, colMax, rowMax);
				}

				// Recorded so the next frame can find the newly exposed strips.
				cachedColMin = colMin;
				cachedRowMin = rowMin;
				cachedColMax = colMax;
				cachedRowMax = rowMax;

				// the background is cached in a wrapping 340x260 buffer
				if (bgY < 0)
					bgY = bgY % 260 + 260;
				// bgY is now non-negative; for example -5 becomes -5 % 260 + 260 = 255.
				int layerY = bgY;
				bgX = layerX % 340;
				bgY = bgY % 260;

				// Buffer positions of the viewport's right and bottom edges. When an edge is
				// smaller than the start position, the view wraps on that axis; for example bgX
				// 100 gives xLeft 80, so 240 columns come from 100..339 and 80 from 0..79.
				int xLeft = (layerX + 320) % 340;
				int yTop = (layerY + 240) % 260;

				// The four branches cover no wrap, wrap in y only, wrap in x only, and wrap in
				// both axes, which needs one to four blits.
				if (xLeft > bgX) {
					if (yTop > bgY) {
						drawCachedImage(bgX, bgY, 320, 240, 0, 0);
					} else {
						drawCachedImage(bgX, bgY, 320, (240 - yTop), 0, 0);
						drawCachedImage(bgX, 0, 320, yTop, 0, 240 - yTop);
					}
				} else {
					if (yTop > bgY) {
						drawCachedImage(bgX, bgY, 320 - xLeft, 240, 0, 0);
						drawCachedImage(0, bgY, xLeft, 240, 320 - xLeft, 0);
					} else {
						drawCachedImage(bgX, bgY, 320 - xLeft, 240 - yTop, 0, 0);
						drawCachedImage(bgX, 0, 320 - xLeft, yTop, 0, 240 - yTop);
						drawCachedImage(0, bgY, xLeft, 240 - yTop, 320 - xLeft, 0);
						drawCachedImage(0, 0, xLeft, yTop, 320 - xLeft, 240 - yTop);
					}
				}
			} else {
				// Modes other than 3 use the static image as the background.
				screenGraphics.setClip(0, 0, 320, 240);
				screenGraphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}

			// Mode 3 draws the bottom region only while cameraY is positive.
			if (levelModes[levelIndex] == 4) {
				drawMap(screenGraphics, cameraX, cameraY, 320, 240);
				drawOverlayMap(screenGraphics, cameraX, cameraY, 320, 240);
			} else if (levelModes[levelIndex] == 3) {
				if (cameraY > 0)
					drawOverlayMap(screenGraphics, cameraX, cameraY, 320, 240);
			} else
				drawMap(screenGraphics, cameraX, cameraY, 320, 240);


			/* Tile grid overlay */
			if (showTileGrid) {
				// Grid overlay: each nonzero tile in view is outlined 19x19 so neighboring
				// outlines do not overlap.
				int colMin = cameraX / 20;
				int rowMin = cameraY / 20;
				int colMax = (cameraX + 320 - 1) / 20;
				int rowMax = (cameraY + 240 - 1) / 20;
				setClipRegion(0, 0, 320, 240);

				int drawX = (colMin * 20) - cameraX;
				for (int i = colMin; i <= colMax; i++) {
					int drawY = (rowMin * 20) - cameraY;

					for (int j = rowMin; j <= rowMax; j++) {
						// Skips reads past the end of collisionMap when the view extends below the tile
						// grid.
						if (i + (j * mapWidth) < collisionMap.length) {
							byte tile;
							if ((tile = collisionMap[i + (j * mapWidth)]) != 0) {
								screenGraphics.setColor(palette[tile]);
								screenGraphics.drawRect(drawX, drawY, 19, 19);
							}

							drawY += 20;
						}
					}

					drawX += 20;
				}
			}

			// The flash alternates by frame: Actor.screenFlash % 4 values 0 to 2 show white and 3 shows
			// red, and it counts down once per frame.
			if (Actor.screenFlash > 0) {
				if (Actor.screenFlash % 4 <= 2)
					screenGraphics.setColor(0xFFFFFF); // white
				else
					screenGraphics.setColor(0xFF0000); // red

				screenGraphics.fillRect(0, 0, 320, 240);

				Actor.screenFlash--;
			}

			else if (Actor.whiteout) {
				screenGraphics.setColor(0xFFFFFF); // white
				screenGraphics.fillRect(0, 0, 320, 240);
			}

			setClipRegion(0, 0, 320, 240);

			// An actor with flag 0x80 is kept out unless its kind is 10 or 51. Visible actors are
			// added (in mode 3 only those the grouped update runs, comboId -1), and each overlay
			// follows its owner.
			// Invisible actors with flag 0x10 are still added for a few kind and action pairs.
			drawCount = 0;
			for (int i = 0; i < objectCount; i++)
				if (objects[i] != null && ((objects[i].flags & 0x80) == 0 || objects[i].kind == 10 || objects[i].kind == 51)) {
					Actor o;
					if ((o = objects[i]).isInView()) {
						if (levelModes[levelIndex] != 3 || objects[i].comboId == -1) {
							// The depth is forced before insertDrawOrder sees this actor.
							if (o.kind == 14 && o.state == 38)
								o.score = 0x12D;

							insertDrawOrder(o);

							if (o.overlay != null && (o.overlay.flags & 0x80) == 0) {
								insertDrawOrder(o.overlay);
								o.overlay.computeBounds();
							}
						}
					} else if ((o.flags & 0x10) != 0)
						if (o.kind == 15) {
							if (o.state == 9 || o.state == 10)
								insertDrawOrder(o);
						} else if (o.kind == 9) {
							if (o.state == 5)
								insertDrawOrder(o);
						} else if (o.kind == 14) {
							if (o.state == 74)
								insertDrawOrder(o);
						} else if (o.kind == 66)
							insertDrawOrder(o);
				}

			// The hero is added after the scan under the same 0x80 test, together with its
			// overlay.
			if ((hero.flags & 0x80) == 0) {
				insertDrawOrder(hero);
				if (hero.overlay != null && (hero.overlay.flags & 0x80) == 0) {
					insertDrawOrder(hero.overlay);
					hero.overlay.computeBounds();
				}
			}

			// Per entry, the companion is drawn before the actor, except for kinds 76 and 29,
			// whose companion is drawn after it.
			for (int i = 0; i < drawCount; i++) {
				Actor o;
				if ((o = drawOrder[i]).child != null && o.kind != 76 && o.kind != 29)
					o.child.draw();

				// Clearing with 0xFFFFFFBF removes only bit 0x40; this is skipped when scriptRunner
				// exists on screen 9.
				if (o.kind == 21 && o.state == 1) {
					if (o.child != null) {
						if (scriptRunner != null && currentScreen == 9)
							;
						else
							o.child.flags &= 0xFFFFFFBF;

						o.child.computeBounds();
					}
				}

				// Kind 34 is not drawn at all while the hero's action is 37, 38 or 308.
				if (o.kind != 34 || (hero.state != 37 && hero.state != 38 && hero.state != 308)) {
					o.draw();

					if (o.child != null && (o.kind == 76 || o.kind == 29)) {
						o.child.draw();
						o.child.computeBounds();
					}

					if (o.hasExtra())
						o.drawExtra();

					// The partner is drawn right after the kind-0 actor in state 8, or in state 21
					// on screen 8.
					if (o.kind == 0 && auxActor != null && (auxActor.flags & 0x80) == 0
							&& (GameCanvas.gameState == 8 || (GameCanvas.gameState == 21 && currentScreen == 8))) {
						auxActor.draw();
						auxActor.computeBounds();
					}

					// Kinds 11 and 17 stop animating once hp drops to zero or below.
					if (!frozen)
						if (o.kind != 11 && o.kind != 17 || o.health > 0)
							o.animate();

					if (o.effect != null && (o.effect.flags & 0x80) == 0 && o.effect.isInView())
						o.effect.draw();

					Actor target = o;
					// Bars and per-kind extras are hidden while a scriptRunner skill with flag 2 is
					// active, except for targets with flag 0x200 or kind 0, and are never shown
					// for flags 0x20 or 0x80.
					if ((scriptRunner == null || !scriptRunner.isSkillActive() || !scriptRunner.scriptFlags[2] || (target.flags & 0x200) != 0 ||
						target.kind == 0) &&
						(target != null && (target.flags & 0x20) == 0 &&
						(target.flags & 0x80) == 0))
						if (target.hurtTimer > 0 && levelModes[levelIndex] != 3) {
							if (target.kind != 73 && target.kind != 11) {
								screenGraphics.setColor(0xFFFFFF);
								screenGraphics.drawRect((target.posX - cameraX), (target.posY - cameraY) - 70, 40 + 2,
										5);
								screenGraphics.setColor(0xFF0000);
								screenGraphics.fillRect((target.posX - cameraX) + 1, ((target.posY - cameraY) - 70) + 1,
										((40 * target.hurtTimer) / 20), 5 - 1);
							}
						} else {
							// Enemy health bars for kind 11 outside the listed actions, kind 73,
							// and kind 17 except action 69, each only when showsHealthBar agrees.
							if (target.kind == 11 && target.state != 24 && target.state != 21
									&& target.state != 0 && target.state != 139 && target.state != 133 && target.state != 134
									&& target.state != 145 && target.state != 135 && target.state != 106 && target.state != 107 && Actor
										.showsHealthBar(target)

									|| target.kind == 73 && Actor.showsHealthBar(target)

									|| target.kind == 17 && Actor.showsHealthBar(target) && target.state != 69) {
								screenGraphics.setColor(0xFFFFFF); // white
								screenGraphics.drawRect((target.posX - 20) - cameraX, (target.posY - cameraY) - 80,
										20 + 20 + 1, 5);

								// Above half of maxHealth the bar is green; at or below half it
								// alternates red and white each frame. For example, hp 50 of 100
								// flashes.
								int maxHealth = Actor.enemyHealths[difficulty];
								if (target.kind == 17)
									maxHealth = Actor.kind18Healths[difficulty];

								int color;
								if (target.health > (maxHealth >> 1))
									color = 0x00FF00;
								else if (GameCanvas.frameCounter % 2 == 0)
									color = 0xFF0000;
								else
									color = 0xFFFFFF;

								screenGraphics.setColor(color);

								// Full width is 40 pixels, or 20 when data[0] is 1 or 2 or the
								// kind is 73; for example hp 75 of 100 fills 30 or 15 pixels.
								if (target.params[0] != 2 && target.params[0] != 1 && target.kind != 73)
									screenGraphics.fillRect((target.posX - 20) - cameraX + 1,
											(target.posY - cameraY) + 1 - 80, ((target.health * 40) / maxHealth),
											5 - 1);
								else
									screenGraphics.fillRect((target.posX - 20) - cameraX + 1,
											(target.posY - cameraY) + 1 - 80, ((target.health * 20) / maxHealth),
											5 - 1);

							} else if (target.kind == 10 && target.state == 32) {
								// floorY is the midpoint of the box's top and bottom. Each line is
								// drawn twice, one pixel apart, to make it two pixels thick: to
								// the hero when linked, otherwise across the box.
								int floorY = target.bounds[1] + target.bounds[3] >> 1;

								if (hero.hookTarget == target) {
									final int heroX = hero.posX;
									final int heroY = hero.posY;

									screenGraphics.setColor(0xC94F33);
									screenGraphics.drawLine((target.bounds[0] - cameraX),
											floorY - cameraY, heroX - cameraX, heroY - cameraY);

									screenGraphics.drawLine(target.bounds[2] - cameraX, floorY - cameraY, heroX - cameraX,
											heroY - cameraY);

									screenGraphics.setColor(0xC94F33);

									screenGraphics.drawLine((target.bounds[0] - cameraX),
											floorY - cameraY + 1, heroX - cameraX, (heroY - cameraY) + 1);

									screenGraphics.drawLine(target.bounds[2] - cameraX, floorY - cameraY + 1, heroX - cameraX,
											(heroY - cameraY) + 1);
								} else {
									screenGraphics.setColor(0xC94F33);

									screenGraphics.drawLine((target.bounds[0] - cameraX),
											floorY - cameraY, (target.bounds[2] - cameraX), floorY - cameraY);

									screenGraphics.setColor(0xC94F33);

									screenGraphics.drawLine((target.bounds[0] - cameraX),
											floorY - cameraY + 1, (target.bounds[2] - cameraX), floorY - cameraY + 1);
								}

							} else if (target.kind == 0) {

								// Hover needs both endpoints set; otherwise the skill is cast with
								// the five stored skillArgs. This runs during drawing, once per
								// frame.
								if (scriptRunner != null && scriptRunner.isSkillActive() && scriptRunner.scriptFlags[9]) {
									if (Actor.hoverFrom != null && Actor.hoverTo != null)
										hero.drawRopeBetween(Actor.hoverFrom, Actor.hoverTo);
									else if (scriptRunner.scriptFlags != null && scriptRunner.skillArgs != null)
										PlayerSprite.drawSegments(scriptRunner.skillArgs[0],
												scriptRunner.skillArgs[1], scriptRunner.skillArgs[2], scriptRunner.skillArgs[3], scriptRunner.skillArgs[4]);
								} else if (target.state >= 272 && target.state <= 277 || target.state == 293
										|| target.state == 298)
									hero.drawRopeLine();
							}
						}

					/* collision boxes and ids */
					if (debugOverlay && o.bounds != null && o.hitBox != null) {
						// Boxes are stored as left, top, right and bottom; a box of all zeros
						// counts as absent and is not outlined.
						final int[] collision = o.bounds;
						final int[] weaponBox = o.hitBox;
						final int[] viewBox = o.viewBox;
						if (collision[0] != 0 || collision[1] != 0 || collision[2] != 0 || collision[3] != 0) {
							screenGraphics.setColor(0xFFFFFF);
							screenGraphics.drawRect((collision[0] - cameraX),
									(collision[1] - cameraY), (collision[2] - collision[0]),
									(collision[3] - collision[1]));
						}

						screenGraphics.setColor(0x000000);
						// Normally a 20x12 label shows the id, and controlled actors with an
						// inputIndex inside scriptIds also show the key code and coordinates.
						// In mode 3, kind 25 shows only its coordinates in a 30x20 label.
						if (levelModes[levelIndex] != 3 || o.kind != 25) {
							screenGraphics.fillRect((collision[0] - cameraX), (collision[1] - cameraY), 20, 12);
							screenGraphics.setColor(0xFFFFFF);

							screenGraphics.drawString(o.objectId + "", (collision[0] - cameraX) + 2,
									collision[1] - cameraY, Graphics.TOP | Graphics.LEFT);

							screenGraphics.setColor(0xFF0000); // red

							if (o.isControlled() && o.inputIndex >= 0 && o.inputIndex < scriptIds.length) {
								screenGraphics.drawString(scriptIds[o.inputIndex] + "",
										(collision[0] - cameraX) + 20, collision[1] - cameraY,
										Graphics.TOP | Graphics.LEFT);

								screenGraphics.drawString(o.posX + "", (collision[0] - cameraX) + 2,
										(collision[1] - cameraY) + 10, Graphics.TOP | Graphics.LEFT);

								screenGraphics.drawString(o.posY + "", (collision[0] - cameraX) + 2,
										(collision[1] - cameraY) + 20, Graphics.TOP | Graphics.LEFT);

							}
						} else {
							screenGraphics.fillRect((collision[0] - cameraX), (collision[1] - cameraY), 30, 20);

							screenGraphics.setColor(0xFF0000); // red

							screenGraphics.drawString(o.posX + "", (collision[0] - cameraX) + 2, collision[1] - cameraY,
									Graphics.TOP | Graphics.LEFT);

							screenGraphics.drawString(o.posY + "", (collision[0] - cameraX) + 2,
									(collision[1] - cameraY) + 10, Graphics.TOP | Graphics.LEFT);
						}

						if (o.child != null) {
							final int[] childBox = o.child.bounds;

							screenGraphics.setColor(0xFFFFFF);
							screenGraphics.drawRect((childBox[0] - cameraX), (childBox[1] - cameraY),
									(childBox[2] - childBox[0]), (childBox[3] - childBox[1]));
						}

						if (weaponBox[0] != 0 || weaponBox[1] != 0 || weaponBox[2] != 0 || weaponBox[3] != 0) {
							screenGraphics.setColor(0xFF0000);
							screenGraphics.drawRect((weaponBox[0] - cameraX),
									(weaponBox[1] - cameraY), (weaponBox[2] - weaponBox[0]),
									(weaponBox[3] - weaponBox[1]));
						}

						if (viewBox[0] != 0 || viewBox[1] != 0 || viewBox[2] != 0 || viewBox[3] != 0) {
							screenGraphics.setColor(0x00FF00);
							screenGraphics.drawRect((viewBox[0] - cameraX),
									(viewBox[1] - cameraY), (viewBox[2] - viewBox[0]),
									(viewBox[3] - viewBox[1]));
						}

						// This region takes left from data[9], right from data[10], top from
						// data[11] and bottom from data[12].
						if (o.kind == 11 && o.params != null) {
							screenGraphics.setColor(0xFF00FF); // magenta
							screenGraphics.drawRect(o.params[9] - cameraX, o.params[11] - cameraY,
									o.params[10] - o.params[9], o.params[12] - o.params[11]);
						}

						// Lines run to the up to four Trigger nodes whose ids are in data[1..4].
						// The current targetNode is red and the others are green, each ringed by a
						// circle of 10 pixels.
						if ((o.kind == 54 || o.kind == 30) && o.targetNode != null && o.isInView()) {
							for (int j = 0; j < 4; j++) {
								Trigger node = Trigger.byId(o.params[j + 1]);

								if (node == o.targetNode)
									screenGraphics.setColor(0xFF0000); // red
								else
									screenGraphics.setColor(0x00FF00); // green

								if (node != null) {
									int fromX = o.nodeX - cameraX;
									int fromY = o.nodeY - cameraY;
									int toX = node.x - cameraX;
									int toY = node.y - cameraY;
									screenGraphics.drawLine(fromX, fromY, toX, toY);
									screenGraphics
											.drawArc(toX - 5,
													toY - 5, 10,
													10, 0, 360);
								}
							}
						}

						// A green line joins a kind-0 actor to its linked actor, and a blue line
						// joins it to the locked target.
						if (o.kind == 0 && o.hookTarget != null) {
							final int x2, y2, x1 = o.posX - cameraX, y1 = o.posY - cameraY;
							x2 = o.hookTarget.posX - cameraX;
							y2 = o.hookTarget.posY - cameraY;
							screenGraphics.setColor(0x00FF00); // green
							screenGraphics.drawLine(x1, y1, x2, y2);
						}

						if (o.kind == 0 && PlayerSprite.swingTarget != null) {
							final int x2, y2, x1 = o.posX - cameraX, y1 = o.posY - cameraY;
							x2 = PlayerSprite.swingTarget.posX - cameraX;
							y2 = PlayerSprite.swingTarget.posY - cameraY;
							screenGraphics.setColor(0x0000FF); // blue
							screenGraphics.drawLine(x1, y1, x2, y2);
						}
					}
				}
			}

			if (fadeTicks > 0 && flashing) {
				screenGraphics.setClip(0, 0, 320, 240);
				GameCanvas.fillScreen(screenGraphics, flashColor);
			}

			// Skill effects sit on row 180 of canvasGraphics. Three targets are spread to x 110,
			// 160 and 210, two targets go to x 110 and 210, and any other count is centered at
			// 160.
			if (scriptRunner != null && scriptRunner.isSkillActive()) {
				if (scriptRunner.skillState != null && (scriptRunner.skillState[1] == 0 || scriptRunner.skillState[1] == 1 || scriptRunner.skillState[1] == 2
						|| scriptRunner.skillTargets != null)) {

					if (scriptRunner.skillState[1] == 0 || scriptRunner.skillState[1] == 1 || scriptRunner.skillState[1] == 2) {
						Actor.skillEffects[0].x = 160;
						Actor.skillEffects[0].y = 180;

						Actor.skillEffects[0].draw();
						Actor.skillEffects[0].update(GameCanvas.frameTime);
					} else if (scriptRunner.skillTargets != null) {

						for (int i = 0; i < scriptRunner.skillTargets[0]; i++)
							if (Actor.skillEffects[i] != null) {
								if (scriptRunner.skillTargets[0] == 3) {
									Actor.skillEffects[i].x = 160 + 50 * (i - 1);
									Actor.skillEffects[i].y = 180;
								} else if (scriptRunner.skillTargets[0] == 2) {
									Actor.skillEffects[i].x = 160 + 50 * ((i == 1 ? 1 : -1));
									Actor.skillEffects[i].y = 180;
								} else {
									Actor.skillEffects[i].x = 160;
									Actor.skillEffects[i].y = 180;

								}

								Actor.skillEffects[i].draw();
								Actor.skillEffects[i].update(GameCanvas.frameTime);
							}
					}
				}

				// The counter is decremented before it is used, so a start value of 20 first draws
				// at 19: alpha 255 * 1 / 5 = 51 and size 80 * 4 / 5 + 100 = 164. At 15 and below
				// the text is drawn plainly.
				if (scriptRunner.scriptFlags[8] && scriptRunner.skillState[3] > 0) {
					textRenderer.setPalette(3);
					scriptRunner.skillState[3]--;

					if (scriptRunner.skillState[3] <= 0)
						scriptRunner.skillState[3] = 0;

					if (scriptRunner.skillState[3] > 15) {
						textRenderer.setAlpha(3, 0xFF * (20 - scriptRunner.skillState[3]) / 5);
						textRenderer.drawScaled(screenGraphics, getLine(0, 91), 160, 120,
								Graphics.VCENTER | Graphics.HCENTER, 80 * (scriptRunner.skillState[3] - 15) / 5 + 100);
						textRenderer.setAlpha(3, 0xFF);
					} else
						textRenderer.drawString(screenGraphics, getLine(0, 91), 160, 120,
								Graphics.VCENTER | Graphics.HCENTER, true);
				}
			}

			// The HUD is skipped only while a scriptRunner skill with flag 6 is active.
			if ((scriptRunner == null || !scriptRunner.scriptFlags[6] || !scriptRunner.isSkillActive()) || scriptRunner == null) {
				renderHud(frozen);

				// Frame 19 is clipped to 161 * (data[1] - data[2]) / data[1] pixels from x 45; for
				// example 100 and 25 give 120 pixels. The clip is then reset.
				if (!PlayerSprite.isDead()
						&& focusActor != null && focusActor.params != null && focusActor.state == 6
						&& focusActor.params[1] > 0) {
					sprites[12].drawFrame(screenGraphics, 18, 0, 30, 60, 0, 0, 0);
					screenGraphics.setClip(45, 0, 161 * (focusActor.params[1] - focusActor.params[2])
							/ focusActor.params[1], 240);
					sprites[12].drawFrame(screenGraphics, 19, 0, 30, 60, 0, 0, 0);
					screenGraphics.setClip(0, 0, 320, 240);
				}
			}

			if (!frozen && (scriptRunner != null && (scriptRunner.isSkillActive() || currentScreen == 9)) && scriptRunner.scriptFlags[2])
				drawSoftKeys("", getLine(0, 18));

			// fadeLevel rises by fadeStep per frame. When another step would pass 255, the screen
			// is filled black and the fade ends instead.
			if (fadingIn) {
				if (fadeLevel < 0)
					fadeLevel = 0;

				if (fadeLevel <= 255 - fadeStep)
					fadeLevel += fadeStep;
				else {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 320, 240);

					fadingIn = false;
				}
			}

			// fadeLevel falls by fadeStep per frame, and the flag clears once less than one step
			// remains.
			if (confirmOpen) {
				if (fadeLevel > 255)
					fadeLevel = 255;

				if (fadeLevel >= fadeStep)
					fadeLevel -= fadeStep;
				else
					confirmOpen = false;
			}

			// The opacity cycles 70, 60, 50, 40, 30, 20, 10, 80 percent, converted to an alpha
			// byte such as 255 * 80 / 100 = 204, and is drawn as four 5-pixel strips along the
			// edges.
			if (Actor.alarmTimer > 0 && GameCanvas.gameState == 8) {
				final int red = 0xFF0000;
				if ((alphaLevel -= 10) <= 0)
					alphaLevel = 80;

				GameCanvas.setBlendColor(((0xFF * alphaLevel / 100) << 24) | red);

				GameCanvas.fillBlendRect(screenGraphics, 5, 0, 310, 5);
				GameCanvas.fillBlendRect(screenGraphics, 5, 235, 310, 5);
				GameCanvas.fillBlendRect(screenGraphics, 0, 0, 5, 240);
				GameCanvas.fillBlendRect(screenGraphics, 315, 0, 5, 240);
			}

			// With autoScroll, the bars grow 20 pixels per frame until they reach 120. Otherwise
			// they move 20 pixels toward panelTarget and snap to it when less than 20 away.
			if (GameCanvas.gameState != 14)
				if (autoScroll) {
					if (letterboxHeight < 90 + 30)
						letterboxHeight += 20;
				} else if (panelTarget != letterboxHeight) {
					int diff = panelTarget - letterboxHeight;
					if (diff > -20 && diff < 20)
						letterboxHeight = panelTarget;
					else
						letterboxHeight += (0 < diff) ? 20 : -20;
				}

			if (GameCanvas.gameState != 14) {
				screenGraphics.setClip(0, 0, 320, 240);

				if (letterboxHeight > 0) {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 320, letterboxHeight);
					screenGraphics.fillRect(0, 240 - letterboxHeight, 320, letterboxHeight);
				}
			}

			if (Actor.bannerPhase > 0) {

				// The banner switches from its in phase to its out phase, and ends once the out
				// phase reaches alpha 20 or less. Ending returns early, so the boss bar is skipped
				// that frame.
				if (Actor.bannerPhase == Actor.bannerPhaseIn) {
					if (Actor.bannerAlpha >= 0)
						Actor.bannerPhase = Actor.bannerPhaseOut;
				} else if (Actor.bannerPhase == Actor.bannerPhaseOut && Actor.bannerAlpha <= 20) {
					Actor.bannerPhase = 0;
					return;
				}

				backgroundLayer.setPalette(0);
				// The text is wrapped to 256 pixels and centered at x 160, y 50.
				final short[] breaks = breakWords(backgroundLayer, null, 256);

				backgroundLayer.setAlpha(0, Actor.bannerAlpha);

				backgroundLayer.drawPage(screenGraphics, null, breaks, 160,
						50, 0, 4, Graphics.TOP | Graphics.HCENTER, -1);

				backgroundLayer.setAlpha(0, 0xFF);

			}

			// The boss bar scales hp against 800 over 255 pixels; for example hp 400 fills 126
			// pixels. At hp 300 or less it shows yellow two frames out of three.
			if (levelIndex == 7) {
				Graphics g = screenGraphics;
				if (mapSprite != null && (mapSprite.flags & 0x20) == 0 && Actor.bossBarTimer > 0) {
					g.setColor(0xffffff);
					g.drawRect(15, 215, 255, 10);
					int bg = 255 * mapSprite.health / 800;
					if (mapSprite.health <= 300 && GameCanvas.frameCounter % 3 != 0)
						g.setColor(0xffcc00);
					else
						g.setColor(0xff0000);
					g.fillRect(16, 216, bg - 1, 9);
				}
			}
		} catch (Exception ex) {
			// Any exception is printed and the rest of the frame is skipped; the fade and bar
			// counters keep the values already reached.
			ex.printStackTrace();
		}
	}

	/*
	 * Runs the score bookkeeping, the end-of-level results tally, the animated title screen and menu
	 * key handling for a canvas game, with nearly all state held in static fields. During play,
	 * addScore and addBonus bump counters in scores. updateResults turns those counters into a total
	 * that it reveals a step at a time as stateTimer rises, and writes best values into saveData when
	 * the player confirms. handleKey maps the back and confirm keys to action codes from
	 * actionTable[currentCategory] and changes gameState through changeState. pushState and popState
	 * keep a small stack so nested confirmation menus return to the menu and cursor they came from.
	 */

    /**
     * Counter 3 is never incremented on level 7, so that term adds nothing to the results there.
     */
    public static void addScore(int i) {
        if (i == 3 && levelIndex == 7) {
            return;
        } else {
            scores[i]++;
            return;
        }
    }

    /**
     * Only the sign of i1 counts: any positive value adds exactly one to scores[0], except on
     * level 7.
     */
    public static void addBonus(int i, int i1) {

        if (i1 > 0 && levelIndex != 7) {
            scores[0]++;
        }
    }

    /**
     * Also zeroes elapsedTicks, which the results screen shows as play time.
     */
    private static void resetScores() {
        elapsedTicks = 0L;
        for (int i = 0; i < 6; i++) {
            scores[i] = 0;
        }

    }

    /**
     * Called once per frame while the results screen is up, and drives both the drawing and the
     * tally from stateTimer. The panel slides open first; after that, labels and values appear
     * every two ticks, and each term joins iScore only once its threshold is passed, so the total
     * is complete from stateTimer 11. Writes to saveData happen only in the key branch at the end.
     */
    private static void updateResults() {

        // Runs whenever stateTimer is 1, which includes the frame after the panel slide below
        // resets it to 1. It keeps the larger of scores[5] and the stored per-level best.
        if (stateTimer == 1) {
            if (previousState != 22) {
                unloadLevel();
            }
            loadMissingSprites();
            short s = readShort(saveData, 0x34 + (levelIndex << 1));

            if (scores[5] > s) {
                writeShort(saveData, 0x34 + (levelIndex << 1), (short) scores[5]);
             
            }

        }

        // Centers the heading above the panel. For example, panelBottom 197 gives 60 + 0 = 60, and
        // panelBottom 59 gives 60 + 69 = 129.
        int y1 = 60 + (197 - panelBottom) / 2;

        if (busy) {
            drawTitledBox(y1, getLine(0, 60));
        }
        // Slides the panel 10 pixels per frame and returns early, so no rows are drawn until it
        // stops. Starting from 0 it takes 15 frames, and the 15th step (140 to 150) is clamped to
        // 148, which puts panelBottom at 197.
        if (panelHeight < 148) {
            panelHeight += 10;
            panelBottom = 49 + panelHeight;
            if (panelHeight >= 148) {
                panelHeight = 148;
                panelBottom = 49 + panelHeight;
                stateTimer = 1;
            }
            return;
        }

        if (busy) {
            textRenderer.setPalette(0);
            // Row j appears once stateTimer exceeds 2j, so the five labels show at ticks 1, 3, 5,
            // 7 and 9, in step with the values below.
            for (int j = 0; j < 5; j++) {
                if (stateTimer > j * 2) {
                    textRenderer.drawString(screenGraphics, getLine(0, 38 + j), 15, 80 + j * 20, Graphics.TOP | Graphics.LEFT, true);
                }
            }

        }

        // Base total: 3000 on level 7, 5000 on level 8 and above, 0 otherwise.
        int iScore = 0;

        int l = scores[0];
        if (levelIndex == 7) {
            iScore = 3000;
        } else if (levelIndex >= 8) {
            iScore = 5000;
        }

        if (stateTimer > 0) {

            if (busy) {
                textRenderer.drawString(screenGraphics, "" + l, 305, 80, Graphics.TOP | Graphics.RIGHT, true);
            }
            iScore += l * difficultyTimes[difficulty];
        }

        if (stateTimer > 2) {

            int j1 = scores[3];
            if (busy) {
                textRenderer.drawString(screenGraphics, "" + j1, 305, 100, Graphics.TOP | Graphics.RIGHT, true);
            }
            iScore += j1 * altMultipliers[difficulty];
        }

        if (stateTimer > 4) {

            int k1 = scores[1];
            if (busy) {
                textRenderer.drawString(screenGraphics, "" + k1, 305, 120, Graphics.TOP | Graphics.RIGHT, true);
            }

            // Caps the deduction at 4 * 300 = 1200, although the full count is still shown.
            if (k1 > 4) {
                k1 = 4;
            }

            iScore -= k1 * 300;
        }

        // Negative counters are clamped to zero and written back before use, so the shown value
        // and the 30-per-point bonus are never negative.
        if (stateTimer > 6) {

            int l1 = 0;
            if (levelModes[levelIndex] == 3) {
                if (scores[4] < 0) {
                    scores[4] = 0;
                }
                l1 = scores[4];
            } else {

                if (scores[5] < 0) {
                    scores[5] = 0;
                }

                l1 = scores[5];
            }

            if (busy) {
                textRenderer.drawString(screenGraphics, formatNumber(l1, 0), 305, 140, Graphics.TOP | Graphics.RIGHT, true);
            }
            iScore += l1 * 30;
        }

        if (stateTimer > 8) {

            // elapsedTicks / 16 is shown as m:ss. For example, 3200 ticks gives 200, shown as
            // 3:20.
            int totalSeconds = (int) (elapsedTicks / 16L);
            String time = (new StringBuffer()).append(totalSeconds / 60).append(":").toString();
            int secs = totalSeconds % 60;
            if (secs < 0) {
                secs = -1 * secs;
            }

            // Pads the seconds to two digits, so 185 shows as 3:05.
            if (secs < 10) {
                time = (new StringBuffer()).append(time).append("0").toString();
            }

            if (busy) {
                textRenderer.drawString(screenGraphics, (new StringBuffer()).append(time).append(secs).toString(), 306, 160, Graphics.TOP | Graphics.RIGHT, true);
            }

            // time penalty beyond three minutes
            if (totalSeconds > 180) {
                // Shift binds looser than minus, so this is (i2 - 180) * 2. At 200 that is 40; the
                // 1000 cap is reached at 680.
                int k = totalSeconds - 180 << 1;
                if (k > 1000) {
                    k = 1000;
                }
                iScore -= k;
            }
        }

        if (iScore < 0) {
            iScore = 0;
        }
        if (busy) {
            // Clearing busy after the total is drawn stops later frames from redrawing the screen.
            if (stateTimer > 10) {
                textRenderer.drawString(screenGraphics, getLine(0, 43), 15, 200, Graphics.TOP | Graphics.LEFT, true);
                textRenderer.drawString(screenGraphics, formatNumber(iScore, 0), 305, 200, Graphics.TOP | Graphics.RIGHT, true);

                busy = false;
            }

            // The right soft key is offered only before level 7.
            if (levelIndex < 7) {
                drawSoftKeys(getLine(0, 16), getLine(0, 62));
            } else {
                drawSoftKeys(getLine(0, 16), "");
            }

        }

        // The first press while the tally is still running jumps stateTimer to 10 so the full
        // total shows on the next frame. Only a press after that saves and leaves.
        if (isKeyPressed(0x70020))
        {
            playSound(23, 1);
            if (stateTimer <= 10) {

                stateTimer = 10;
                return;
            }

            // Keeps the best total per difficulty and level. For example, difficulty 1 and level 3
            // use offset 80 + 16 + 6 = 102.
            if ((iScore) > readShort(saveData, 80 + (difficulty << 4) + (levelIndex << 1))) {
               writeShort(saveData, 80 + (difficulty << 4) + (levelIndex << 1), (short) (iScore));
            }

            // The settings in force become the new defaults and are written to the record
            // alongside distance and difficulty.
            defaultHealthCap = healthCap;
            defaultMusicVolume = gravityB;
            defaultSoundMode = ambient;
            defaultDistance = distance;
           
            writeShort(saveData, 32, (short)distance);
            writeByte(saveData, 8, difficulty);
            
            writeShort(saveData , 44, healthCap);
            writeShort(saveData , 46, gravityB);
            writeShort(saveData , 48, (short)ambient);
             writeShort(saveData , 36, (short)0);
           
            if (isKeyPressed(0x50020))
            {
                // Past the last regular level, progress wraps to level 0, byte 15 is set to 1 and
                // state 24 follows.
                if (levelIndex >= 7) {
                    levelIndex = 0;

                    writeByte(saveData, 14, levelIndex);
                    writeByte(saveData, 15, 1);

                    cursorIndex = 0;

                    unloadLevel();
                    letterboxHeight = 0;
                    changeState(24);
                    
                } else {
                    levelIndex++;

                    // The bonus check runs only when the new level is beyond the furthest reached
                    // and save byte 0x45 is zero. The scan starts at index 1, so bonusStages[0] is
                    // never matched.
                    boolean autoPass = saveData[14] < levelIndex;
                    if (autoPass) {
                        writeByte(saveData, 14, levelIndex);
                    }
                    autoPass = autoPass && saveData[0x45] == 0;
                    boolean bonusStage = false;
                    for (int i = 1; autoPass && i < bonusStages.length; i++) {
                        if (levelIndex == bonusStages[i]) {
                            bonusStage = true;
                            break;
                        }
                    }
                    // Order matters: a bonus stage wins over hasPreStage, which wins over plain
                    // state 2.
                    if (bonusStage) {
                        changeState(10);
                    } else if (hasPreStage[levelIndex]) {
                        changeState(30);
                    } else {
                        changeState(2);
                    }
                }
            } else if (isKeyPressed(0x20000) && levelIndex < 7)
            {
                levelIndex++;
                if (saveData[14] < levelIndex) {
                    writeByte(saveData, 14, levelIndex);
                }
                changeState(2);
                
            }
            // Persists everything written above on any commit, whichever branch was taken.
            saveOrLoadRecord(true);

        }
    }

    /**
     * Highlights one character of s per call, moving right each time. When the index passes the
     * end, it resets, sets scrollerPause to 15, and loops once into the pause branch, which draws the
     * string plain for 15 calls before the sweep restarts.
     */
    private static void drawScroller(TextRenderer renderer, String s) {
        StringBuffer marked;
        while (true) {
            if (scrollerPause > 0) {
                scrollerPause--;
                renderer.useMarkup = true;
                renderer.drawString(screenGraphics, (new StringBuffer()).append("\\0").append(s).toString(), 160, 50, Graphics.TOP | Graphics.HCENTER, true);
                renderer.useMarkup = false;
                return;
            }

            marked = new StringBuffer(s);
            if (scrollerIndex < s.length()) {
                break;
            }

            scrollerIndex = 0;
            scrollerPause = 15;
        }

        // highlight the current character
        marked.insert(scrollerIndex + 1, "\\0");
        marked.insert(scrollerIndex, "\\2");
        renderer.useMarkup = true;
        renderer.drawString(screenGraphics, (new StringBuffer()).append("\\0").append(marked.toString()).toString(), 160, 50, Graphics.TOP | Graphics.HCENTER, true);
        renderer.useMarkup = false;
        scrollerIndex++;
    }

    /**
     * Each call clears the whole 320x240 screen before drawing, so the title frame is rebuilt
     * every frame.
     */
    private static void drawTitle() {

        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 320, 240);

        // A failed load leaves the slot null and is tried again on the next call, because the
        // check runs every frame.
        if (hudSprites[5] == null) {
            GameCanvas.openPack("/2");
            try {

                hudSprites[5] = loadSprite(5);
            } catch (Exception e) {
            };
            GameCanvas.closePack();
        }

        if (titleLoopAnim == null) {
            titleLoopAnim = new Effect(hudSprites[5], 0, 0);
            titleLoopAnim.setAnimation(0, -1);

        }
        if (titleRevealAnim == null) {
            titleRevealAnim = new Effect(hudSprites[5], 0, 0);
            titleRevealAnim.setAnimation(1, -1);
        }

        // For the first 92 ticks the second effect's frame follows the timer. For example, with 24
        // frames at tick 46 it shows (23 * 46) / 92 = 11.
        if (stateTimer <= 92) {

            titleLoopAnim.update(frameTime);
            titleLoopAnim.draw();
            titleRevealAnim.setFrame((titleRevealAnim.frameCount() - 1) * stateTimer / 92);
            titleRevealAnim.draw();

            textRenderer.setPalette(0);

            textRenderer.drawString(screenGraphics, getLine(0, 24), 315, 230, Graphics.BOTTOM | Graphics.RIGHT, true);

        } else {
            titleLoopAnim.update(frameTime);
            titleLoopAnim.setFrame(titleLoopAnim.frameCount() - 3);
            titleLoopAnim.draw();
            titleRevealAnim.setFrame(titleRevealAnim.frameCount() - 1);

            titleRevealAnim.draw();

            // After the intro the prompt blinks, visible five ticks out of every ten.
            if (stateTimer % 10 < 5) {
                textRenderer.setPalette(0);
                textRenderer.drawString(screenGraphics, getLine(0, 9), 160, 220, Graphics.TOP | Graphics.HCENTER, true);
            }
        }

        if (stateTimer > 1) {
            drawScroller(textRenderer, getLine(0, 51 + levelAreas[levelIndex]));
            drawText(backgroundLayer, 2, getLine(1, 0), 80, 140, 230, 240, 0, Graphics.TOP | Graphics.LEFT);

        }
    }

    /**
     * Copies the set bits 0 to 4 of Character.itemFlags into weaponModes in ascending order, skipping
     * the bit with value 4. For example, flags 0b1011 give {1, 2, 8, -1, -1} and weaponModeCount 3.
     * Each value goes into the first -1 entry, so the filled entries stay consecutive.
     */
    public static void initSlots() {

        weaponModeCount = 0;
        weaponSwitchLock = 0;
        for (int i = 0; i < 5; i++) {
            weaponModes[i] = -1;
        }

        int j = PlayerSprite.itemFlags;
        for (int k = 0; k < 5; k++) {
           
            int l = 1 << k;
            if ((j & l) == 0 || l == 4) {
                continue;
            }
            for (int j1 = 0; j1 < 5; j1++) {
                if (weaponModes[j1] == -1) {
                    weaponModes[j1] = l;
                    break;
                }
            }
            // Clears only the local copy; Character.itemFlags itself is unchanged.
            j &= ~l;
            weaponModeCount++;
           
        }
    }

    /**
     * Returns the index of the lowest set bit among the low five (12 gives 2). It also returns 0
     * when none are set, the same result as bit 0 being set.
     */
    public static int lowestSetBit(int i1) {
        for (int i = 0; i < 5; i++) {
            if ((i1 >> i & 1) != 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * i must be 0 to 8 to index stageStartHealth; only a positive i prepares stage 1.
     */
    private static void startStage(int i) {
        Actor.stageCounter = 0;
        if (i > 0) {
            Actor.prepareStage(1);
        }

        
        PlayerSprite.inputMode = 1;
        PlayerSprite.itemFlags = 0;
        PlayerSprite.setHealth(stageStartHealth[i]); 
      
    }

    /**
     * Pre-increments savedStateTop and then stores, so the top always holds the latest entry. The new
     * menu starts with its cursor at 0.
     */
    private static void pushState() {
        savedStateTop++;
        savedStates[savedStateTop] = gameState;
        savedMenuTypes[savedStateTop] = currentCategory;
        savedStateIndexes[savedStateTop] = cursorIndex;
        cursorIndex = 0;
    }

    /**
     * Sets gameState directly rather than through changeState, and restores the cursor after
     * initMenu so the saved position is the one that stands.
     */
    private static void popState() {
        gameState = savedStates[savedStateTop];
        initMenu(savedMenuTypes[savedStateTop]);
        cursorIndex = savedStateIndexes[savedStateTop];
        savedStateTop--;
    }

    /**
     * Called for key input on menus. The first mask is the back key, and states 23, 13 and 12
     * ignore it. The second mask is confirm, which runs the action code of the selected entry.
     * Both mark busy and screenDirty so the screen redraws.
     */
    private static void handleKey() {

      
        if (isKeyPressed(0x20000)) {
            screenDirty = true;

            if (gameState == 23 || gameState == 13 || gameState == 12) {
                return;
            }

            busy = true;
            // Back leaves difficulty selection (category 2) for state 2 without changing
            // difficulty.
            if (currentCategory == 2) {
                changeState(2);
                playSound(23, 1);

                return;
            }
            if (currentCategory == 3 || currentCategory == 4) {
                playSound(23, 1);

                preStageReturn = 0;
                // In categories 3 and 4, back returns to the opener. A pushed menu pops; action 3
                // reopens category 4 with the cursor on its last entry.
                if (leavingState == 8 || gameState == 14) {
                    popState();
                    cursorIndex = 0;
                } else if (leavingState == 3) {
                    preStagePhase = 3;
                    initMenu(4);
                    cursorIndex = actionTable[4].length - 1;
                    changeState(3);
                } else if (leavingState == 28) {
                    changeState(2);
                } else {
                    changeState(2);
                }
                return;
            }

            // Back from the pause menu resumes scriptRunner and returns to state 21 or 8, depending on
            // what was last selected.
            if (currentCategory == 1) {

                if (scriptRunner != null) {
                    scriptRunner.resume();
                }

                if (previousState == 21) {
                    changeState(21);
                    autoAdvanceDelay = 48;
                } else {
                    changeState(8);
                }

                playSound(23, 1);

                return;
            }
            if (currentCategory == 4) {

                if (musicId != 0) {

                    stopSound();

                }
                popState();

                cursorIndex = 0;
                playSound(23, 1);

                return;
            }
        } else if (isKeyPressed(0x50020)) {

            screenDirty = true;
            busy = true;

            // In difficulty selection the cursor position is the difficulty chosen, and it is
            // stored before moving on to state 30.
            if (currentCategory == 2) {
                difficulty = cursorIndex;
                playSound(23, 1);

                writeSaveByte(saveData, 8, (byte) difficulty);
                writeShort(saveData, 16, (short)(0));
                preStageReturn = 20;
                changeState(30);
                return;
            }
            
               
            int i = cursorIndex;
            // Maps the cursor position to a column of actionTable for the current category.
            i = adjustSelection(currentCategory, i);

            // Actions 83 and 84 skip the click because they handle sound themselves.
            if (actionTable[currentCategory][i] != 83 && actionTable[currentCategory][i] != 84) {

                playSound(23, 1);
            }
            switch (actionTable[currentCategory][i]) {
                case 3:
                    // The level list has 8 entries when allLevelsCheat or save byte 0x45 is set;
                    // otherwise it holds one more than the furthest level, so 3 when byte 14 is 2.
                    cursorIndex = 0;

                    if (allLevelsCheat || saveData[0x45] != 0) {
                        levelsUnlocked = 8;
                    } else {

                        levelsUnlocked = saveData[14] + 1;
                    }

                    changeState(19);

                    break;
                case 14:

                    // messageLine records which action opened the confirmation: 73 from action 0, 69
                    // from actions 1 and 87, 13 from action 8, and 25 from action 12.
                    switch (messageLine) {

                        case 73:
                            popState();
                            unloadLevel();
                            changeState(2);

                            break;
                        // Wipes progress and settings. When started from new game (resetForNewGame),
                        // it goes on to state 29; otherwise it also clears byte 0x45, sets
                        // difficulty 1 and zeroes the 24 best totals at offsets 80 to 127.
                        case 69:
                            levelIndex = 0;
                            distance = 0;
                            defaultDistance = 0;
                            healthCap = 30;

                            writeByte(saveData, 14, levelIndex);
                            for (int j = 0; j < 3; j++) {
                                achievementFlags[j] = 0;
                                writeByte(saveData, j + 0x81, 0);
                            }

                              writeShort(saveData , 44, healthCap);
                              writeShort(saveData , 28, healthCap);
                              
                            writeShort(saveData, 32, (short) distance);
                            writeByte(saveData, 14, levelIndex);
                            writeByte(saveData, 15, 0);

                            defaultHealthCap = 30;
                            defaultMusicVolume = 30;
                            defaultSoundMode = 0;
                            if (resetForNewGame) {
                                preStageReturn = 29;
                                changeState(29);
                            } else {
                                writeByte(saveData, 0x45, 0);

                                difficulty = 1;

                                for (int k = 0; k < 24; k++) {
                                    writeShort(saveData, 80 + (k << 1), (short)0);
                                }
                                messageLine = 121;
                            }

                            resetForNewGame = false;
                            saveOrLoadRecord(true);

                            break;
                        case 13:

                            gameState = 11;
                           
                            break;
                        case 25:

                            // A restart from states 12 or 13 resets the whole game; otherwise it
                            // pops back and restores distance from defaultDistance.
                            resumeSound = 0;
                           
                            if (gameState == 12 || gameState == 13) {
                                detailLine = -1;
                                initLevel(true);
                                currentCategory = 0;
                                
                                break;
                            }
                            popState();
                            initLevel(false);
                            distance = defaultDistance;
                           
                            break;

                    }
                   
                    break;
                case 15:
                    resetForNewGame = false;

                    if (gameState == 12 || gameState == 13) {
                        detailLine = -1;
                        unloadLevel();
                        changeState(2);

                        return;
                        
                    }

                    // The cancel path unwinds in the reverse of how the confirmation was reached,
                    // using leavingState and the state saved beneath it.
                    if (leavingState == 2) {
                        changeState(2);
                    } else if (leavingState == 3 && gameState == 28) {
                        preStagePhase = 3;
                        initMenu(4);
                        cursorIndex = actionTable[4].length - 1;
                        changeState(3);
                    } else if (savedStates[savedStateTop] == 2 || savedStates[savedStateTop] == 14) {
                        popState();
                        cursorIndex = 0;
                    } else {
                        popState();
                        stateTimer = 0;
                    }

                    break;

                case 32:
                case 33:
                case 34:

                    InputScreen.open(getLine(0, 24), 0);
                    changeState(27);

                    // Save byte 10 is written at most once per run, guarded by bufferDirty.
                    if (!bufferDirty) {
                        bufferDirty = true;
                        writeByte(saveData, 10, 1);
                        saveOrLoadRecord(true);

                    }
                    break;

                case 0:

                    // Opens the confirmation menu (category 3) with the cursor on entry 1, after
                    // pushing the current menu so cancel can return to it.
                    pushState();
                    messageLine = 73;
                    initMenu(3);
                    titleLine = 0;
                    cursorIndex = 1;
                   
                    break;
                case 2:
                    // When byte 15 is 1, all eight levels are listed. Otherwise saved progress and
                    // settings are loaded, with any zero setting replaced by 30.
                    if (saveData[15] == 1) {

                        cursorIndex = 0;
                        levelsUnlocked = 8;

                        changeState(19);

                        break;
                    }

                    levelIndex = saveData[14];

                    defaultHealthCap = (byte) readShort(saveData, 44);

                    if (defaultHealthCap == 0) {
                        defaultHealthCap = 30;
                    }

                    defaultMusicVolume = (byte) readShort(saveData, 46);

                    if (defaultMusicVolume == 0) {
                        defaultMusicVolume = 30;
                    }

                    defaultSoundMode = readShort(saveData, 48);
                    difficulty = saveData[8];

                    defaultDistance = readShort(saveData, 32);
                    distance = defaultDistance;

                    changeState(30);

                    break;
                case 5:
                    changeState(4);
                    cursorIndex = 0;
                    break;
                case 6:
                    cursorIndex = 0;
                    changeState(5);
                    break;

                case 83:
                    soundOn = !soundOn;
                    stateTimer = 0;

                    if (!soundOn) {

                        stopSound();

                        // musicId -1 marks no music, so a later resume does not restart a track.
                        musicId = -1;
                        break;
                    }
                    if (gameState == 3) {
                        playSound(0, 1);

                    } else {
                        playSound(6, 1);

                    }

                    break;
                case 12:
                    pushState();
                    messageLine = 25;
                    initMenu(3);
                    titleLine = 12;
                    cursorIndex = 1;
                    break;

                case 11:

                    if (scriptRunner != null) {
                        scriptRunner.resume();
                    }

                    if (previousState == 21) {
                        changeState(21);
                        autoAdvanceDelay = 48;
                    } else {
                        changeState(8);
                    }

                    // On resume, tracks 1 and 9 are replayed by id, any other track goes through
                    // playStageMusic, and -1 plays nothing.
                    if (musicId == 1) {

                        playSound(1, 1);
                       
                    } else if (musicId == 9) {
                        playSound(9, 1);
                       
                    } else if (musicId != -1) {

                        playStageMusic();
                       
                    }

                    gridDirty = true;

                    break;
               
                case 4:
                    // From state 14 the current menu is pushed so back can pop to it; elsewhere
                    // state 3 is entered instead.
                    if (gameState == 14) {
                        pushState();
                    } else {
                        changeState(3);
                    }

                    initMenu(4);

                    break;
                case 8:
                    if (gameState == 14) {
                        pushState();
                    } else {
                        resetForNewGame = false;
                        changeState(28);
                    }
                    messageLine = 13;
                    initMenu(3);
                    titleLine = 8;
                    cursorIndex = 1;
                    break;
                case 7:
                    changeState(6);
                    break;
                case 97:
                    // Cycles difficulty 0, 1, 2. Level 2 is skipped back to 0 unless byte 0x45 is
                    // set, so 1 goes to 0 when it is clear.
                    difficulty = (difficulty + 1) % 3;
                    if (difficulty == 2 && saveData[0x45] == 0) {
                        difficulty = 0;
                    }
                    
                    writeByte(saveData, 8, difficulty);
                    saveOrLoadRecord(true);
                    break;
                case 1:
                    // If a record is pending, new game first asks for confirmation with
                    // resetForNewGame set, so confirming there also ends in state 29.
                    if (hasProgress()) {
                        messageLine = 69;
                        initMenu(3);
                        titleLine = 87;
                        resetForNewGame = true;
                        changeState(28);
                        cursorIndex = 1;
                        break;
                    }

                    levelIndex = 0;

                    distance = 0;
                    defaultDistance = 0;

                    writeShort(saveData, 32, (short) distance);

                    writeByte(saveData, 14, levelIndex);
                    writeByte(saveData, 15, 0);
                    saveOrLoadRecord(true);
                    defaultHealthCap = 30;
                    defaultMusicVolume = 30;
                    defaultSoundMode = 0;
                    changeState(29);

                    break;
                case 87:
                    messageLine = 69;
                    initMenu(3);
                    titleLine = 87;
                    resetForNewGame = false;
                    changeState(28);
                    cursorIndex = 1;

                    break;
                case 84:
                    musicOn = !musicOn;
                    if (musicOn) {

                        playSound(23, 1);
                       
                    } else {

                        stopSound();
                    }
                    break;
                case 103:
                    InputScreen.openDefault();
                    changeState(27);

                    break;
                case 117:
                    // Resets progress and defaults in memory only; nothing is written to saveData
                    // here.
                    levelIndex = 0;
                    distance = 0;
                    defaultDistance = 0;
                    difficulty = 1;

                    defaultHealthCap = 30;
                    defaultMusicVolume = 30;
                    defaultSoundMode = 0;

                    changeState(9);

                    break;
                case 113:
                    stateTimer = 0;
                    changeState(22);
                    break;

              
            }
        } 
    }

	/*
	 * Drives the loading sequence and the per-frame drawing of a 320x240 screen, with all state held
	 * in static fields shared across the class. runStage is called repeatedly, using sequenceStep as its
	 * step counter and frameTimer to count calls within a step. Those steps open resource packs, build
	 * sprites and text, read saved bytes into saveData and finally hand off through changeState. During
	 * play, updateSpeed raises healthCap as distance crosses distanceThresholds, and renderHud paints
	 * speed, score or distance, target health, the timer and messages over the frame. drawTileRows
	 * copies tiles from backdropMap/backdropFlips into the wrapped back buffer and drawMap puts them on screen, so
	 * backdropMap, backdropFlips, backdropWidth, mapWidth and, on three-frame levels, gridData must be set first.
	 */

    // Loading sequence: each call advances one step, some steps fall through to the next.
    private static void runStage() throws RecordStoreException {
        // Steps 1 and 5 have no break, so they fall into the next step in the same call; steps 2,
        // 3 and 6 stay until frameTimer passes its count.
        switch (sequenceStep) {
            // The first call only shows frame 0 of iconBox on black, so it is up before the longer
            // loading in step 1.
            case 0: {
                distance = 0;
                GameCanvas.openPack("/1");
                iconBox = GameScreen.loadSprite(0);
                iconBox.buildImages(0, 0, -1, -1);
                iconBox.setBuffered(true);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 320, 240);
                GameScreen.iconBox.drawFrame(screenGraphics, 0, 160, 120, 0, 0, 0);
                ++sequenceStep;
                // Reset here because step 1 falls straight into step 2, whose wait starts counting
                // at this value.
                frameTimer = 0;
                break;
            }
            case 1: {
                GameScreen.sprites = new TextRenderer[74];
                textRenderer = GameScreen.loadSprite(1);
                backgroundLayer = GameScreen.loadSprite(3);
                // Images for every palette are built now, so drawGlyphs can switch palettes with
                // setPalette alone.
                for (int i = 0; i < GameScreen.textRenderer.paletteCount; ++i) {
                    GameScreen.textRenderer.buildImages(i, 0, -1, -1);
                }
                for (int i = 0; i < GameScreen.textRenderer.paletteCount; ++i) {
                    GameScreen.backgroundLayer.buildImages(i, 0, -1, -1);
                }
                // Both font sprites share the one character map read from pack entry 2.
                short[] charMap = GameCanvas.readPackData(2);
                GameScreen.textRenderer.setCharMap(charMap);
                GameScreen.backgroundLayer.setCharMap(charMap);
                // Pack "/1" stays open from step 0 until its sprites and map table have been read.
                GameCanvas.closePack();
                GameCanvas.openTextPack("/14", 0);
                GameScreen.textTable = new String[GameCanvas.getTextCount()];
                for (int j = 0; j < GameCanvas.getTextCount(); ++j) {
                    GameScreen.textTable[j] = GameCanvas.getText(j);
                }
                // Put the version into text 77 in place of "$VVV".
                try {
                    // If the marker is missing, indexOf returns -1 and substring throws; the catch
                    // leaves text 77 as read.
                    int marker = GameScreen.textTable[77].indexOf("$VVV");
                    int length = GameScreen.textTable[77].length();
                    GameScreen.textTable[77] = new StringBuffer().append(GameScreen.textTable[77].substring(0, marker)).append(GloftASBR.version).append(GameScreen.textTable[77].substring(marker + 4, length)).toString();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                GameCanvas.closeTextPack();
                GameScreen.loadSoundBank();
                // No break: step 2 runs in this same call.
                ++sequenceStep;
            }
            case 2: {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 320, 240);
                GameScreen.iconBox.drawFrame(screenGraphics, 0, 160, 120, 0, 0, 0);
                // frameTimer is compared before it is incremented, so values 0..19 wait and the
                // 21st call advances.
                if (frameTimer++ >= 20) {
                    ++sequenceStep;
                    GameCanvas.loadPackRange("/16", 0, 1);
                    GameCanvas.initLoadedPack();
                    frameTimer = 0;
                    break;
                }
                break;
            }
            case 3: {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 320, 240);
                // Frame 1 of iconBox is shown with text 63 beneath it, for another 21 calls.
                GameScreen.iconBox.drawFrame(screenGraphics, 1, 160, 120, 0, 0, 0);
                GameScreen.drawText(GameScreen.backgroundLayer, 2, GameScreen.getLine(0, 63), 160, 140, 320, 240, 0, Graphics.TOP | Graphics.HCENTER);
                if (frameTimer++ >= 20) {
                    ++sequenceStep;
                    // This is the last use of iconBox, so it is dropped before the next pack is
                    // opened.
                    iconBox = null;
                    frameTimer = 0;
                    GameCanvas.openPack("/3");
                    // Sprites 11 and 56 come from pack "/3"; renderHud needs slot 56 for both of
                    // its HUD branches.
                    GameScreen.sprites[11] = null;
                    GameScreen.sprites[11] = GameScreen.loadSprite(11);
                    GameScreen.sprites[56] = null;
                    GameScreen.sprites[56] = GameScreen.loadSprite(56);
                    GameCanvas.closePack();
                    break;
                }
                break;
            }
            case 4: {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 320, 240);
                GameScreen.drawText(GameScreen.backgroundLayer, 2, GameScreen.getLine(0, 65), 160, 120, 310, 240, 0, Graphics.VCENTER | Graphics.HCENTER);
                ++sequenceStep;
                // Cleared first, so any byte the record does not supply reads as zero.
                for (int i = 0; i < 512; ++i) {
                    GameScreen.saveData[i] = 0;
                }
                GameScreen.saveOrLoadRecord(false);
                bufferDirty = GameScreen.saveData[10] != 0;
                difficulty = GameScreen.saveData[8];
                // The store is created if absent; with no records, difficulty starts at 1 and is
                // written back to byte 8.
                RecordStore recordStore = RecordStore.openRecordStore("/ASBR", true);
                if (recordStore.getNumRecords() <= 0) {
                    difficulty = 1;
                    GameCanvas.writeSaveByte(GameScreen.saveData, 8, (byte)difficulty);
                }
                recordStore.closeRecordStore();
                // difficulty is reduced modulo 3, and 2 is kept only if byte 69 is nonzero; a
                // stored 5 becomes 2, then 0 when byte 69 is 0.
                if ((difficulty %= 3) == 2 && GameScreen.saveData[69] == 0) {
                    difficulty = 0;
                    break;
                }
                break;
            }
            case 5: {
                // No break: step 6 runs in the same call.
                GameScreen.loadSprites();
                ++sequenceStep;
            }
            case 6: {
                GameScreen.loadAchievementFlags();
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 320, 240);
                drawText(backgroundLayer, 2, getLine(0, 65), 160, 120, 310, 240, 0, Graphics.VCENTER | Graphics.HCENTER);
                // Post-increment again: the first call waits and the second advances.
                if (frameTimer++ >= 1) {
                    ++sequenceStep;
                    frameTimer = 0;
                    // Effect is initialised before changeState(23), which ends the sequence;
                    // sequenceStep is then 7.
                    Effect.init(GloftASBR.instance, GloftASBR.display, 320, 240);
                    changeState(23);
                    break;
                }
            }
        }
    }

    /**
     * Bytes are signed, so a stored value of 128..255 reads as negative and becomes 0; for example
     * 0x80 reads as -128.
     */
    private static void loadAchievementFlags() {
        for (int i = 0; i < 3; ++i) {
            byte value;
            achievementFlags[i] = (value = saveData[i + 129]) > 0 ? value : 0;
        }
    }

    /**
     * Forwards the width and anchor with offset 0 and limit -1; height and style are accepted but
     * not passed on.
     */
    private static int drawText(TextRenderer sprite, int sprD, String string, int x, int y, int width, int height, int style, int anchor) {
        return GameScreen.drawGlyphs(sprite, sprD, string, x, y, width, 0, anchor, -1);
    }

    /**
     * breakWords returns an array whose element 0 is the line count, and the whole array goes to
     * drawPage; a null string draws nothing and returns 0 without changing the palette.
     */
    private static int drawGlyphs(TextRenderer sprite, int sprD, String string, int x, int y, int width, int offset, int anchor, int limit) {
        if (string == null) {
            return 0;
        }
        short[] breaks;
        short lineCount = (breaks = GameScreen.breakWords(sprite, string, width))[0];
        sprite.setPalette(sprD);
        sprite.drawPage(GameScreen.screenGraphics, string, breaks, x, y, offset, 100, anchor, limit);
        return lineCount;
    }

    public static void resetState() {
        panelTarget = 0;
        autoScroll = false;
        letterboxHeight = 120;
    }

    /**
     * Recomputes the level on every call. At distance 250, level 2 (threshold 200) gives 30 + 2 *
     * 15 = 60; at 800 or more, level 5 gives 105, after which the first check returns at once.
     * Below 100 the speed is left as it is.
     */
    public static void updateSpeed() {
        ++distance;
        if (healthCap >= 105) {
            return;
        }
        if (healthCap < 30) {
            healthCap = 30;
        }
        int level = GameScreen.distanceThresholds.length - 1;
        while (level > 0 && distance < GameScreen.distanceThresholds[level]) {
            --level;
        }
        if (level == 0 || distance < GameScreen.distanceThresholds[level]) {
            return;
        }
        byte previousSpeed = healthCap;
        if (healthCap <= 105) {
            PlayerSprite.capHealth(healthCap = (byte)(30 + level * 15));
            // Only a rise triggers showSpeedUp, so later calls that set the same speed again stay
            // quiet.
            if (previousSpeed < healthCap) {
                PlayerSprite.setHealth(healthCap);
            }
        }
    }

    /**
     * Needs sprites[12] loaded; it replaces any earlier cachedSprite with a fresh Actor at the
     * origin.
     */
    private static void createPlayer() {
        cachedSprite = null;
        (GameScreen.cachedSprite = new Actor()).sprite = sprites[12];
        cachedSprite.setAction(0);
        cachedSprite.posX = 0;
        cachedSprite.posY = 0;
        GameScreen.heightIndex = 0;
    }

    /**
     * bl suppresses only the item icons; the rest of the HUD is drawn either way.
     */
    private static void renderHud(boolean frozen) {
        String string;
        if (healthCap == 0) {
            healthCap = 30;
        }
        PlayerSprite.capHealth(healthCap);
        GameScreen.sprites[12].drawFrame(screenGraphics, 2, healthCap / 15 - 1, 2, 30, 0, 0, 0);
        GameScreen.hudSprites[4].drawFrame(GameScreen.screenGraphics, 8 + preStageChoice, 0, 22, 30, 0, 0, 0);
        // The clip shows part of animation 6 as a bar whose width is Actor.heroHealth[1] * 11 /
        // 15, so a value of 60 gives 44 px.
        screenGraphics.setClip(43, 6, Actor.heroHealth[1] * 11 / 15, 20);
        sprites[12].drawFrame(screenGraphics, 6, healthCap / 15 - 1, 2, 30, 0, 0, 0);
        // The full clip is restored so later drawing is not cut to the bar.
        screenGraphics.setClip(0, 0, 320, 240);
        // Three-frame levels show the score counter and combo gauge; other levels show progress
        // through the distance thresholds.
        if (levelModes[GameScreen.levelIndex] == 3) {
            GameScreen.sprites[56].setPalette(0);
            GameScreen.sprites[56].setPalette(0);
            GameScreen.sprites[56].drawFrame(screenGraphics, 0, GameCanvas.stateTimer % GameScreen.sprites[56].frameCount(0), 260, 10, 0, 0, 0);
            backgroundLayer.setPalette(0);
            if (scores[4] < 0) {
                scores[4] = 0;
            }
            GameScreen.backgroundLayer.drawString(GameScreen.screenGraphics, new StringBuffer().append(scores[4]).append("/").append(GameScreen.scoreLimit).toString(), 272, 5, Graphics.TOP | Graphics.LEFT, true);
            if (comboCount > 0) {
                // Above 30 the timer only counts down. When it drops below 0, comboCount takes
                // comboTimer's value, which is -1 at that point, and the method returns, skipping
                // the rest of the HUD for that frame.
                if (comboTimer > 30) {
                    --comboTimer;
                } else if (comboTimer >= 0 && --comboTimer < 0) {
                    comboCount = comboTimer;
                    comboTimer = 0;
                    return;
                }
                // The pending amount drains into comboCount at most 3 per frame; 7 arrives as 3, 3
                // and then 1 over three frames.
                if (comboPending > 0) {
                    if (comboPending < 3) {
                        comboCount += comboPending;
                        comboPending = 0;
                    } else {
                        comboCount += 3;
                        comboPending -= 3;
                    }
                }
                // In the last 30 frames the gauge slides left by one pixel per frame.
                int slide = 0;
                if (comboTimer >= 0 && comboTimer <= 30) {
                    slide = 30 - comboTimer;
                }
                int shownCombo = comboCount;
                if (comboCount >= 100) {
                    shownCombo = 100;
                }
                if (comboCount < 25) {
                    GameScreen.sprites[12].drawFrame(screenGraphics, 5, GameCanvas.stateTimer % sprites[12].frameCount(5), 20 - slide, 180, 0, 0, 0);
                } else {
                    GameScreen.sprites[12].drawFrame(screenGraphics, 3, 0, 20 - slide, 180, 0, 0, 0);
                }
                // The marker moves from y 180 at 0 to y 64 at 100 or more; a combo of 50 puts it
                // at 64 + 58 = 122.
                sprites[12].drawFrame(screenGraphics, 4, 0, 10 - slide, 64 + 116 * (100 - shownCombo) / 100, 0, 0, 0);
            }
        } else if (levelModes[GameScreen.levelIndex] != 3 && GameScreen.sprites[56] != null && GameScreen.levelIndex < 8) {
            if (distance < 0) {
                distance = 0;
            }
            if (distance > Short.MAX_VALUE) {
                distance = Short.MAX_VALUE;
            }
            backgroundLayer.setPalette(0);
            int level = GameScreen.distanceThresholds.length - 1;
            while (level > 0 && distance < GameScreen.distanceThresholds[level]) {
                --level;
            }
            // At the last level it shows the distance past 800. Otherwise it shows progress within
            // the current band, so 250 gives "50/200".
            if (level == GameScreen.distanceThresholds.length - 1) {
                string = GameCanvas.formatNumber(distance - GameScreen.distanceThresholds[GameScreen.distanceThresholds.length - 1], 0);
            } else {
                string = new StringBuffer().append(distance - GameScreen.distanceThresholds[level]).append("/").append(GameScreen.distanceThresholds[level + 1] - GameScreen.distanceThresholds[level]).toString();
            }
            GameScreen.backgroundLayer.drawString(GameScreen.screenGraphics, string, 318, 4, Graphics.TOP | Graphics.RIGHT, true);
            // The icon sits 10 px left of the text, using the width drawString just stored, and
            // bobs 1 px with tick parity.
            GameScreen.sprites[12].drawFrame(GameScreen.screenGraphics, 7, 0, 318 - TextRenderer.lastStringWidth - 10, 13 + GameCanvas.stateTimer % 2, 0, 0, 0);
        }
        // Health bar above the current target.
        if (!PlayerSprite.isInvulnerable() && Actor.lockedTarget != null && Actor.lockedTarget.health > 0) {
            // Targets of type 73 or 11 use 80 as full health and all others 20. The red fill is
            // scaled to 40 px, so 10 of 80 draws 5 px, 70 px above the target's screen position.
            int maxHp = 20;
            if (Actor.lockedTarget.kind == 73) {
                maxHp = 80;
            } else if (Actor.lockedTarget.kind == 11) {
                maxHp = 80;
            }
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawRect(Actor.lockedTarget.posX - cameraX, Actor.lockedTarget.posY - cameraY - 70, 42, 5);
            screenGraphics.setColor(0xFF0000);
            screenGraphics.fillRect(Actor.lockedTarget.posX - cameraX + 1, Actor.lockedTarget.posY - cameraY - 70 + 1, Actor.lockedTarget.health * 40 / maxHp, 4);
        }
        if (!frozen && levelModes[GameScreen.levelIndex] != 3 && PlayerSprite.modeIconsShown && (scriptRunner == null || scriptRunner != null && (hero.flags & 0x200) != 0) && (GameCanvas.gameState == 21 && currentScreen == 8 || GameCanvas.gameState == 8) && GameScreen.sprites[12] != null) {
            switch (weaponSwitchLock) {
                case 0: {
                    GameScreen.sprites[12].drawFrame(screenGraphics, 8, 0, 290, 222, 0, 0, 0);
                    GameScreen.sprites[12].drawFrame(screenGraphics, 13, 0, 310, 212, 0, 0, 0);
                    // The lowest set bit of selectedItem picks the first icon; the next weaponModes
                    // entry in cycle order picks the second.
                    GameScreen.sprites[12].drawFrame(screenGraphics, modeIconFrames[lowestSetBit(PlayerSprite.inputMode)], 0, 290, 222, 0, 0, 0);
                    if (weaponModeCount > 1) {
                        GameScreen.sprites[12].drawFrame(screenGraphics, nextModeIconFrames[lowestSetBit(weaponModes[(lowestSetBit(PlayerSprite.inputMode) + 1) % weaponModeCount])], 0, 310, 212, 0, 0, 0);
                        break;
                    }
                    break;
                }
                case 1: {
                    // Resets the flag to 0 and draws the second icon without the weaponModeCount > 1
                    // check, so weaponModeCount must be above zero here or the modulo throws.
                    weaponSwitchLock = 0;
                    GameScreen.sprites[12].drawFrame(screenGraphics, 8, 0, 290, 222, 0, 0, 0);
                    GameScreen.sprites[12].drawFrame(screenGraphics, 13, 0, 310, 212, 0, 0, 0);
                    GameScreen.sprites[12].drawFrame(screenGraphics, modeIconFrames[lowestSetBit(PlayerSprite.inputMode)], 0, 290, 222, 0, 0, 0);
                    GameScreen.sprites[12].drawFrame(screenGraphics, nextModeIconFrames[lowestSetBit(weaponModes[(lowestSetBit(PlayerSprite.inputMode) + 1) % weaponModeCount])], 0, 310, 212, 0, 0, 0);
                    break;
                }
            }
        }
        // time is in milliseconds: the full timerSeconds seconds while sliding in, otherwise that
        // amount less timerElapsed, held at 0 in phase 2.
        int time = 0;
        if (timerPhase == 1) {
            // Slides in 10 px per frame until x 100, then holds, with timerElapsed reset to 0.
            if ((timerPanelX += 10) > 100) {
                timerPanelX = 100;
                timerPhase = 2;
                timerElapsed = 0;
            }
            time = timerSeconds * 1000;
        } else if (timerPhase == 3) {
            // Slides out 20 px per frame until x -40, then hides.
            if ((timerPanelX -= 20) < -40) {
                timerPanelX = -40;
                timerPhase = 0;
                timerElapsed = 0;
            }
            time = timerSeconds * 1000 - timerElapsed;
        } else if (timerPhase == 2 && (time = timerSeconds * 1000 - timerElapsed) < 0) {
            time = 0;
        }
        if (timerPhase >= 1) {
            // 83450 ms gives 450 ms and 83 s, so 1 minute 23 seconds and "01:23:45".
            int millis = time % 1000;
            int minutes = (time /= 1000) / 60;
            int seconds = time % 60;
            string = new StringBuffer().append(GameScreen.padTwoDigits(minutes)).append(":").append(GameScreen.padTwoDigits(seconds)).append(":").append(GameScreen.padTwoDigits(millis / 10)).toString();
            String title = GameScreen.getLine(0, 78);
            // Level 7 shows text 122 as the title instead of text 78.
            if (GameScreen.levelIndex == 7) {
                title = GameScreen.getLine(0, 122);
            }
            backgroundLayer.setPalette(0);
            GameScreen.backgroundLayer.drawString(GameScreen.screenGraphics, title, timerPanelX, 30, 0, true);
            GameScreen.backgroundLayer.drawString(GameScreen.screenGraphics, string, timerPanelX, 50, 0, true);
        }
        if (heightLabel != null && messageTimer != 0) {
            screenGraphics.setColor(0);
            // The bottom 40 px are blanked first so the label does not mix with the scene.
            screenGraphics.fillRect(0, 200, 320, 40);
            GameScreen.drawText(GameScreen.textRenderer, 0, heightLabel, 160, 202, 320, 240, 0, Graphics.TOP | Graphics.HCENTER);
            if (messageTimer > 0) {
                --messageTimer;
            }
            if (messageTimer == 0) {
                heightLabel = null;
            }
        }
        // The text stays while the countdown is zero or above; once it goes negative, dialogText
        // is cleared.
        if (GameScreen.dialogTextTimer >= 0 && dialogText != null) {
            backgroundLayer.setPalette(0);
            GameScreen.backgroundLayer.drawString(GameScreen.screenGraphics, dialogText, 160, 218, Graphics.TOP | Graphics.HCENTER, true);
            GameScreen.dialogTextTimer -= GameCanvas.frameTime;
        } else {
            dialogText = null;
        }
        // Only hero states 295 and 303 draw an effect, using animations 29 and 41 of sprites[10]
        // at the hero's effect position in screen coordinates.
        if (PlayerSprite.aimTarget != null && (GameScreen.hero.state == 303 || GameScreen.hero.state == 295) && sprites[10] != null) {
            if (GameScreen.hero.state == 295) {
                GameScreen.sprites[10].drawFrame(GameScreen.screenGraphics, 29, GameScreen.hero.hitStep, GameScreen.hero.aimX - cameraX, GameScreen.hero.aimY - cameraY, 0, 0, 0);
            } else {
                GameScreen.sprites[10].drawFrame(GameScreen.screenGraphics, 41, GameScreen.hero.hitStep, GameScreen.hero.aimX - cameraX, GameScreen.hero.aimY - cameraY, 0, 0, 0);
            }
        }
    }

    /**
     * Pads only values below 10; 100 or more comes back with three or more digits.
     */
    private static String padTwoDigits(int n) {
        String string = Integer.toString(n);
        if (n < 10) {
            string = new StringBuffer().append("0").append(string).toString();
        }
        return string;
    }

    /**
     * Renders map rows y1..y2 and columns x1..x2 into the back buffer at wrapped 20 px cells
     * (column modulo 17, row modulo 13). While cameraStep is negative, each row is its own map
     * row; otherwise rows come from 20-row blocks selected by backdropHeight / 20 and the block
     * counters.
     */
    private static void drawTileRows(int x1, int y1, int x2, int y2) {
        for (int i = y1; i <= y2; ++i) {
            int k = i % 13;
            int j;
            if (cameraStep < 0) {
                j = i;
            } else {
                // When the row moves above bonusTally, the block window moves 20 rows up.
                // gridHover keeps the old block, and cameraStep either steps forward or jumps back
                // to gridSelect, adding the skipped blocks to gridCount.
                if (i < bonusTally) {
                    GameScreen.gridHover = GameScreen.cameraStep;
                    if (GameScreen.gridSelect >= 0 && GameScreen.gridSelect <= GameScreen.cameraStep) {
                        gridCount += cameraStep - gridSelect + 1;
                        cameraStep = gridSelect;
                    } else {
                        ++cameraStep;
                    }
                    bonusTally -= 20;
                }
                // Rows inside the current window use cameraStep and the others use gridHover. For
                // example, i 45, backdropHeight 100 and cameraStep 2 give 5 + (5 - 1 - 2) * 20 = 45.
                if (i >= bonusTally && i < bonusTally + 20) {
                    j = i % 20 + (GameScreen.backdropHeight / 20 - 1 - GameScreen.cameraStep) * 20;
                } else {
                    j = i % 20 + (GameScreen.backdropHeight / 20 - 1 - GameScreen.gridHover) * 20;
                }
                // A negative row is folded into 0..19, so -25 becomes -5 and then 15.
                if (j < 0 && (j %= 20) < 0) {
                    j += 20;
                }
            }
            for (int l = x1; l <= x2; ++l) {
                int col = l % 17;
                // On three-frame levels the map index is stored in gridData, so drawMap can find
                // which cell sits in that buffer slot.
                if (levelModes[levelIndex] == 3) {
                    if (k < 0) {
                        k += 13;
                    }
                    gridData[col][k] = l + j * GameScreen.backdropWidth;
                }
                int index = l + j * backdropWidth;
                int x = col * 20;
                int y = k * 20;
                // Empty cells are skipped, leaving whatever the buffer already held at that slot.
                if ((GameScreen.backdropMap[index] & 0xFF) == 255) continue;
                curTileId = backdropMap[index] & 0xFF;
                // Two flip bits per tile, four tiles packed in each byte.
                curTileFlags = backdropFlips[index >> 2] & 0xFF;
                // For index 6 this reads backdropFlips[1] shifted right by (3 - 2) * 2 = 2, taking bits 2
                // and 3.
                curTileFlags = curTileFlags >> (3 - (index & 3)) * 2 & 3;
                flipOffsetX = 0;
                flipOffsetY = 0;
                // Each flip bit moves the draw origin by a full tile on its axis, and the same
                // flags are passed to paintFrame.
                if ((curTileFlags & 1) != 0) {
                    flipOffsetX = 20;
                }
                if ((curTileFlags & 2) != 0) {
                    flipOffsetY = 20;
                }
                backdropSprite.drawFrame(backGraphics, curTileId, x + flipOffsetX, y + flipOffsetY, curTileFlags, 0, 0);
            }
        }
    }

    /**
     * Turns the pixel rectangle into tile ranges. A negative y is lowered by 20 before the first row
     * is divided out because division truncates toward zero, so y -5 gives row -1 rather than 0;
     * the last row comes from y put back (y -5, height 240: row 11). With x 30 and width 320,
     * columns run 1..17 and drawing starts at x -10.
     */
    public static void drawMap(Graphics graphics, int x, int y, int width, int height) {
        if (y < 0) {
            y -= 20;
        }
        int firstCol = x / 20;
        int firstRow = y / 20;
        int lastCol = (x + width - 1) / 20;
        graphics.setClip(0, 0, 320, 240);
        if (y < 0) {
            y += 20;
        }
        int lastRow = (y + height - 1) / 20;
        x = firstCol * 20 - x;
        // Walks column by column, advancing 20 px per tile on each axis.
        for (int i = firstCol; i <= lastCol; ++i) {
            int drawY = firstRow * 20 - y;
            for (int j = firstRow; j <= lastRow; ++j) {
                // Three-frame levels look up the map index that drawTileRows stored for the
                // wrapped slot; other levels use column plus row times mapWidth.
                if (levelModes[levelIndex] == 3) {
                    int row;
                    if ((row = j % 13) < 0) {
                        row += 13;
                    }
                    GameScreen.drawBottomTile(graphics, x, drawY, gridData[i % 17][row]);
                } else {
                    GameScreen.drawBottomTile(graphics, x, drawY, i + j * mapWidth);
                }
                drawY += 20;
            }
            x += 20;
        }
    }

	/*
	 * Draws tile map layers whose cells are one tile-id byte each, plus two flip bits per cell packed
	 * four to a byte, and keeps a fixed table of live actors. Freed table indices go on a stack and
	 * are reused first. Actors placed by the level data also get a 22-byte record in itemBytes, so a
	 * later load with mergeSaved set can rebuild them with their saved state. The hero is kept apart
	 * from the table, and clearObjects empties the table but leaves the records for such a reload.
	 */

	public static final void drawOverlayMap(Graphics graphics, int x, int y, int w, int h) {
		// Integer division rounds toward zero, so for a negative y the start row would come out
		// one too high; for example y = -5 gives -25 / 20 = -1 instead of 0. y is put back before
		// the end row and positions are computed.
		if (y < 0) {
			y -= 20;
		}
		int startCol = x / 20;
		int startRow = y / 20;
		int endCol = (x + w - 1) / 20;
		graphics.setClip(0, 0, 320, 240);
		if (y < 0) {
			y += 20;
		}
		int endRow = (y + h - 1) / 20;
		int xPos = startCol * 20 - x;
		for (int col = startCol; col <= endCol; col++) {
			int yPos = startRow * 20 - y;
			for (int row = startRow; row <= endRow; row++) {
				// overlayWidth is used as the row stride of the map. A cell outside the array, or one
				// holding 0xFF, draws nothing.
				int mapIndex = col + row * overlayWidth;
				if (mapIndex >= 0 && mapIndex < overlayMap.length) {
					if ((overlayMap[mapIndex] & 0xFF) != 0xFF) {
						curTileId = overlayMap[mapIndex] & 0xFF;
						// two flip bits per tile, four tiles packed in each byte
						curTileFlags = overlayFlips[mapIndex >> 2] & 0xFF;
						// Shift and subtraction bind before the right shift, so cell 6 gives (3 -
						// 2) << 1 = 2 and reads bits 2-3, while the first cell of each group reads
						// bits 6-7.
						curTileFlags = curTileFlags >> (3 - (mapIndex & 3) << 1) & 3;
						flipOffsetX = 0;
						flipOffsetY = 0;
						// Each flipped axis moves the draw point one 20-pixel tile, and the flags
						// are passed on to drawTile.
						if ((curTileFlags & 1) != 0) {
							flipOffsetX = 20;
						}
						if ((curTileFlags & 2) != 0) {
							flipOffsetY = 20;
						}
						if (overlayTileSet != null) {
							overlayTileSet.drawFrame(graphics, curTileId, xPos + flipOffsetX, yPos + flipOffsetY, curTileFlags, 0, 0);
						} else {
							tileSet.drawFrame(graphics, curTileId, xPos + flipOffsetX, yPos + flipOffsetY, curTileFlags, 0, 0);
						}
					}
				}
				yPos += 20;
			}
			xPos += 20;
		}
	}

	private static final void drawCachedImage(int sourceX, int sourceY, int w, int h, int destX, int destY) {
		setClipRegion(destX, destY, w, h);
		// The image is offset so that its point (sourceX, sourceY) lands at (destX, destY), and
		// the clip limits the copy to the w by h block.
		screenGraphics.drawImage(backImage, destX - sourceX, destY - sourceY, 0);
	}

	private static final void drawBottomTile(Graphics graphics, int x, int y, int index) {
		if (index >= 0 && index < tileMap.length) {
			if ((tileMap[index] & 0xFF) != 0xFF) {
				curTileId = tileMap[index] & 0xFF;
				curTileFlags = tileFlips[index >> 2] & 0xFF;
				curTileFlags = curTileFlags >> (3 - (index & 3) << 1) & 3;
				flipOffsetX = 0;
				flipOffsetY = 0;
				if ((curTileFlags & 1) != 0) {
					flipOffsetX = 20;
				}
				if ((curTileFlags & 2) != 0) {
					flipOffsetY = 20;
				}
				tileSet.drawFrame(graphics, curTileId, x + flipOffsetX, y + flipOffsetY, curTileFlags, 0, 0);
			}
		}
	}

	public static final void addObject(Actor actor) {
		// -98 means the actor has no level record, so removeObject will not mark one.
		actor.recordSlot = -98;
		if (freeCount > 0) {
			objects[freeSlots[--freeCount]] = actor;
			return;
		}
		// When every slot is taken and none has been freed, the actor is dropped without notice.
		if (objectCount >= objectLimit) {
			return;
		}
		objects[objectCount++] = actor;
	}

	public static final void removeObject(Actor target) {
		if (target == null) {
			return;
		}
		if (clampActor == target) {
			clearBounds();
		}
		if (selected == target) {
			selected = null;
		}
		// objectCount is not lowered here; the freed index is pushed for reuse instead.
		for (int i = 0; i < objectCount; i++) {
			if (objects[i] == target) {
				if (target.recordSlot != -98) {
					itemFlags[target.recordSlot] = -99;
				}
				objects[i].clearBounds();
				objects[i] = null;
				freeSlots[freeCount++] = i;
				return;
			}
		}
	}

	public static final Actor findObjectById(int id) {
		if (id == -1) {
			return null;
		}
		// The hero never enters the table, so it is checked on its own before the scan.
		if (hero != null && hero.objectId == id) {
			return hero;
		}
		for (int i = 0; i < objectCount; i++) {
			if (objects[i] != null && objects[i].objectId == id) {
				return objects[i];
			}
		}
		return null;
	}

	public static final void saveActorRecord(Actor target, int index) {
		// Layout: four shorts at 0-7 (state, frame, health, mode), counter at 8, flags at 12, wounded
		// at 16, waitTimer at 17 and facingLeft at 21. Wider values are cut down to 16 bits.
		writeShort(itemBytes, index * 22, (short) target.state);
		writeShort(itemBytes, index * 22 + 2, (short) target.frame);
		writeShort(itemBytes, index * 22 + 4, (short) target.health);
		writeShort(itemBytes, index * 22 + 6, (short) target.mode);
		writeInt(itemBytes, index * 22 + 8, target.counter);
		writeInt(itemBytes, index * 22 + 12, target.flags);
		writeByte(itemBytes, index * 22 + 16, target.wounded ? 1 : 0);
		writeInt(itemBytes, index * 22 + 17, target.waitTimer);
		writeByte(itemBytes, index * 22 + 21, target.facingLeft ? 1 : 0);
	}

	private static final void loadObjects(boolean mergeSaved) {
		try {
			short[] params = new short[25];
			int pos = 0;
			int slot = 0;
			Actor.resetStatics();
			if (!mergeSaved) {
				for (int i = 0; i < objectLimit; i++) {
					itemFlags[i] = 0;
				}
			}
			while (pos < levelData.length) {
				// Each record is a count byte followed by that many little-endian 16-bit values;
				// bytes 0x34 0x12 give 0x1234. More than 25 values throws, and the catch then
				// skips the rest, including endLoad.
				int count = levelData[pos++];
				for (int i = 0; i < count; i++) {
					params[i] = (short) ((levelData[pos++] & 0xFF) + (levelData[pos++] << 8));
				}
				Actor actor;
				// The same params array serves every record, so entries past count still hold
				// earlier values.
				if (params[0] == 0 || params[0] == 25) {
					actor = new PlayerSprite(params);
				} else {
					if (params[0] == 55) {
						Trigger.applyParams(params);
						continue;
					}
					actor = new Actor(params);
				}
				// Only kinds other than 0, 25 and 70 take a record slot, and slots follow the
				// order of the level data.
				if (actor.kind != 0 && actor.kind != 25 && actor.kind != 70) {
					actor.recordSlot = slot++;
					if (!mergeSaved) {
						saveActorRecord(actor, slot - 1);
					} else {
						// A skipped record has already advanced slot, so later actors keep their
						// indices.
						if (itemBytes[(slot - 1) * 22] == -99) {
							continue;
						}
						if (actor.kind != 60 || actor.params[4] != 2) {
							int idx = slot - 1;
							Actor refreshed = actor;
							actor.state = readShort(itemBytes, idx * 22);
							if (refreshed.kind == 27 && refreshed.state == 6) {
								refreshed.state = 4;
							}
							refreshed.frame = readShort(itemBytes, idx * 22 + 2);
							refreshed.health = readShort(itemBytes, idx * 22 + 4);
							refreshed.mode = readShort(itemBytes, idx * 22 + 6);
							refreshed.counter = readInt(itemBytes, idx * 22 + 8);
							refreshed.flags = readInt(itemBytes, idx * 22 + 12);
							refreshed.wounded = itemBytes[idx * 22 + 16] == 1;
							refreshed.waitTimer = readInt(itemBytes, idx * 22 + 17);
							refreshed.facingLeft = itemBytes[idx * 22 + 21] == 1;
							if (refreshed.kind == 11 && (refreshed.flags & 32) == 0 && refreshed.params != null && refreshed.state != 2 && (refreshed.params[5] > 0 || refreshed.params[6] > 0)) {
								refreshed.state = 3;
								refreshed.frame = 0;
							}
							if (refreshed.kind == 21) {
								refreshed.counter = 0;
							}
							// These kinds are reset after their saved fields have been applied.
							if (actor.kind == 35 || actor.kind == 69 || actor.kind == 11 || actor.kind == 73) {
								actor.reset();
							}
						}
					}
				}
				if (actor.kind == 0 || actor.kind == 25) {
					// The first Character loaded becomes the hero, and it is never added to the
					// table.
					if (hero == null) {
						hero = (PlayerSprite) actor;
					}
					continue;
				}
				addObject(actor);
				if (actor.kind != 70) {
					actor.recordSlot = slot - 1;
				}
			}
			clearLevelBuffers();
			Actor.resetLastId();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static final void clearObjects() {
		for (int i = 0; i < objectCount; i++) {
			if (objects[i] != null) {
				objects[i].clearBounds();
				objects[i] = null;
			}
		}
		objectCount = 0;
		gridSize = 0;
		// Dropping freeCount discards the free stack, since objectCount is now zero. itemBytes and
		// itemFlags are left as they are.
		freeCount = 0;
		hero = null;
		clearBounds();
		heightLabel = null;
	}

	/**
	 * Called by loadObjects once every record is parsed. levelData is kept, because a restart
	 * from the save parses it again, so only the parse's garbage is collected.
	 */
	private static final void clearLevelBuffers() {
		System.gc();
	}

	/*
	 * Builds a game level step by step, tears it down again, and answers tile and distance queries,
	 * with all level-wide state held in static fields. createLevelStep is called with step numbers
	 * counting up from 1. Each call does one chunk of work: save-derived defaults, the off-screen
	 * buffer, maps, layer sprites, script parsing, sprite marking, per-sprite loading, tinting, frame
	 * data and objects. It returns true only once the step number passes 91. unloadLevel drops that
	 * state again, while initLevel resets actors and restores values either from saveData or from the
	 * defaults. readData and readMap fill the collision and tile maps that getTile reads.
	 */

    /**
     * The sprite id of pack /3 a level record of kind params[0] uses, or -1 for none.
     */
    static int spriteOf(short[] params) {
        // For these kinds, the sprite comes from a per-kind table indexed by another
        // param; all other kinds use slotForTypeDefault, where -1 means no sprite.
        if (params[0] == 67) return hazardTypes[params[7]];
        else if (params[0] == 46) return coinTypes[params[10]];
        else if (params[0] == 7) return slotForType7[params[8]];
        else if (params[0] == 56) return slotForType56[params[7]];
        else if (params[0] == 9) return slotForType9[params[8]];
        return params[0] < slotForTypeDefault.length ? slotForTypeDefault[params[0]] : -1;
    }

    /**
     * Performs one step of level creation. Returns true once every step has been done.
     */
    private static boolean createLevelStep(int step) {
        // Every call, whatever the step, first drops sprites 18 to 20 and the first HUD sprite.
        try {
            sprites[18] = null;
            sprites[19] = null;
            sprites[20] = null;

            if (hudSprites[0] != null) hudSprites[0] = null;
            if (step == 1) {

                altLayout = false;

                defaultDistance = GameScreen.readShort(saveData, 32);
                defaultHealthCap = (byte) GameScreen.readShort(saveData, 44);
                // A stored value of zero or below would give no usable speed, so 30 is used
                // instead.
                if (defaultHealthCap <= 0) defaultHealthCap = 30;
                distance = defaultDistance;
                healthCap = defaultHealthCap;

                GameCanvas.openTextPack("/14", levelIndex + 1);
                return false;

            } else if (step == 2) {
                if (backImage == null) {
                    // The buffer is created only once and reused while non-null; type 3 levels get
                    // a buffer 20 pixels larger on each side.
                    if (levelModes[levelIndex] != 3) backImage = Image.createImage(320, 240);
                    else backImage = Image.createImage(340, 260);

                    if (levelModes[levelIndex] == 3) {
                        gridData = new int[17][13];
                    }
                }

                // gridDirty is raised so the buffer gets redrawn after the image or its graphics
                // change.
                if (backGraphics == null) backGraphics = backImage.getGraphics();
                gridDirty = true;
                return false;

            } else if (step == 3) {
                readData(levelIndex);
                return false;
            } else if (step < 8) {
                // steps 4 to 7 load the layer sprites of the level
                int layerStep = step - 4;
                if (levelModes[levelIndex] == 2) {
                    if (layerStep == 0) {
                        GameCanvas.openPack("/15");
                        // layerSpriteIds holds four ids per level: slot 0 is the tileset, slot 1
                        // the backdrop and slot 2 the overlay, so level 3 uses entries 12 to 15.
                        tileSet = loadSprite(layerSpriteIds[levelIndex << 2]);
                        if (levelModes[levelIndex] == 3) {
                            backdropSprite = loadSprite(layerSpriteIds[(levelIndex << 2) + 1]);
                        }
                        gridDirty = true;
                        GameCanvas.closePack();
                        tileSet.setPalette(0);
                        tileSet.buildImages(0, 0, -1, -1);
                        backdropSprite.setPalette(0);
                        backdropSprite.buildImages(0, 0, -1, -1);
                        backdropSprite.setBuffered(true);
                    }
                } else if (layerStep == 0) {
                    // These resources stay open through the next layer step, which releases them
                    // after loading the backdrop.
                    GameCanvas.openPack("/15");
                    if (levelModes[levelIndex] == 3) {
                        overlayTileSet = loadSprite(layerSpriteIds[(levelIndex << 2) + 2]);
                    } else {
                        tileSet = loadSprite(layerSpriteIds[levelIndex << 2]);
                        if (levelModes[levelIndex] == 4) {
                            // When the overlay id equals the tileset id, bottom2TileSet is set to
                            // null, so layer step 2 finishes only the tileset instead of preparing
                            // the same sprite twice.
                            if (layerSpriteIds[levelIndex << 2] != layerSpriteIds[(levelIndex << 2) + 2]) {
                                overlayTileSet = loadSprite(layerSpriteIds[(levelIndex << 2) + 2]);
                            } else {
                                overlayTileSet = null;
                            }
                        }
                    }
                } else if (layerStep == 1) {
                    if (levelModes[levelIndex] == 3) {
                        backdropSprite = loadSprite(layerSpriteIds[(levelIndex << 2) + 1]);
                    } else {
                        // Non-type-3 levels pick their backdrop by level number: 5 uses sprite 0,
                        // 2 and 3 use sprite 5, and all others use sprite 11.
                        if (levelIndex == 5) {
                            backdropSprite = loadSprite(0);
                        } else if (levelIndex != 3 && levelIndex != 2) {
                            backdropSprite = loadSprite(11);
                        } else {
                            backdropSprite = loadSprite(5);
                        }
                        // the backdrop is drawn once into the buffer image and then released
                        backGraphics.setClip(0, 0, 320, 240);
                        backdropSprite.drawFrame(backGraphics, 0, 0, 0, 0, 0, 0);
                        // After being drawn into the buffer, the backdrop sprite is no longer
                        // needed for non-type-3 levels.
                        backdropSprite = null;
                    }
                    gridDirty = true;
                    GameCanvas.closePack();
                } else if (layerStep == 2) {
                    // Type 3 finishes the overlay layer here, and everything else finishes the
                    // tileset; type 4 additionally finishes a distinct overlay below.
                    if (levelModes[levelIndex] == 3 && overlayTileSet != null) {
                        overlayTileSet.setPalette(0);
                        overlayTileSet.buildImages(0, 0, -1, -1);
                        overlayTileSet.setBuffered(true);
                    } else {
                        tileSet.setPalette(0);
                        tileSet.buildImages(0, 0, -1, -1);
                        tileSet.setBuffered(true);
                    }
                    if (levelModes[levelIndex] == 4 && overlayTileSet != null) {
                        overlayTileSet.setPalette(0);
                        overlayTileSet.buildImages(0, 0, -1, -1);
                        overlayTileSet.setBuffered(true);
                    }
                } else if (layerStep == 3 && levelModes[levelIndex] == 3) {
                    backdropSprite.buildImages(0, 0, -1, -1);
                    backdropSprite.setBuffered(true);
                }
                // Collection runs after every layer step so that large sprite data freed in one
                // step is reclaimed before the next one loads more.
                System.gc();
                return false;
            } else if (step == 8) {
                // The screen clip and graphics clip are set to a one-pixel area off screen while
                // the level data loads in this step.
                GameCanvas.clipScreen(0, 0, 320, 240);
                screenGraphics.setClip(-1, -1, 1, 1);
                GameCanvas.setCanvasMode(4, false);

                // From the level resource, entry 0 holds the object records and entry 7 the script
                // block.
                GameCanvas.openPack(levelPacks[levelIndex]);

                byte[] objects = GameCanvas.readPackEntry(0);

                byte[] scriptData = GameCanvas.readPackEntry(7);

                GameCanvas.closePack();

                // Kept so step 9 can scan the object records without reloading the resource.
                levelData = objects;

                // split the script block into one byte array per entry; the last two bytes
                // of each array hold the offset of its command lines
                int pos = 0;
                // The script count is a single signed byte, so more than 127 scripts would read as
                // negative and no script would be parsed.
                short scriptCount = scriptData[pos++];
                levelScripts = new byte[scriptCount][][];
                scriptIds = new short[scriptCount];
                scriptJumps = new int[scriptCount][];
                for (int script = 0; script < scriptCount; script++) {
                    // A 16-bit id read low byte first: for example, bytes 0x34 then 0x12 give
                    // 0x1234, which is 4660.
                    scriptIds[script] = (short) ((scriptData[pos] & 255) + ((scriptData[pos + 1] & 255) << 8));
                    pos += 2;
                    // The entry count is also a single byte; the two bytes after it are skipped.
                    byte entryCount = scriptData[pos++];
                    pos += 2;

                    levelScripts[script] = new byte[entryCount][];
                    scriptJumps[script] = new int[entryCount];
                    for (int entry = 0; entry < entryCount; entry++) {
                        int start = pos;

                        // An entry starts with a type byte and one more byte; types 2 and 3 carry
                        // two extra header bytes before the line count.
                        byte entryType = scriptData[pos++];
                        pos++;

                        switch (entryType) {
                            case 2:
                                pos += 2;
                                break;

                            case 3:
                                pos += 2;
                                break;
                        }
                        short lineCount = (short) ((scriptData[pos] & 255) + ((scriptData[pos + 1] & 255) << 8));
                        pos += 2;
                        // For a type 0 entry this is start plus 4, and for a type 2 or 3 entry it
                        // is start plus 6.
                        int linesStart = pos;
                        for (int line = 0; line < lineCount; line++) {
                            // Each command line begins with two bytes, which are skipped here, and
                            // then a byte giving its command count.
                            pos += 2;
                            byte commandCount = scriptData[pos++];

                            for (int command = 0; command < commandCount; command++) {
                                byte opcode = scriptData[pos++];
                                // Opcodes of 100 and above get their operand length from
                                // highOperandLength, and lower ones are sized by the switch; since
                                // opcode is a byte, the high range covers 100 to 127.
                                if (opcode >= 100) pos += highOperandLength(opcode);
                                else {

                                    switch (opcode) {
                                        case 11:
                                        case 12:
                                        case 21:
                                        case 25:
                                        case 31:
                                        case 41:
                                            pos += 2;
                                            pos += 2;
                                            break;

                                        case 13:
                                            pos++;
                                            pos += 2;
                                            pos += 2;
                                            break;

                                        case 22:
                                        case 32:
                                        case 42:
                                            pos += 2;
                                            break;

                                        case 23:
                                        case 24:
                                        case 43:
                                        case 44:
                                            pos += 4;
                                            break;

                                        case 34:
                                        case 35:
                                        case 36:
                                            // Opcode 34 skips 2 + 2 = 4 bytes, 35 skips 2 + 4 = 6,
                                            // and 36 skips 2 + 6 = 8.
                                            pos += 2 + ((1 + (opcode - 34) % 3) << 1);
                                            break;

                                        case 37:
                                        case 38:
                                        case 39:
                                            // Opcode 37 gives (37 - 34) % 3 = 0, so it skips 2
                                            // bytes; 38 skips 4 and 39 skips 6.
                                            pos += (1 + (opcode - 34) % 3) << 1;
                                    }
                                }
                            }
                        }

                        // The walk above only measures the entry, and pos must end exactly on the
                        // next entry's first byte or every later entry is cut at the wrong place.
                        int length = pos - start;
                        levelScripts[script][entry] = new byte[length + 2];
                        scriptJumps[script][entry] = linesStart - start;
                        System.arraycopy(scriptData, start, levelScripts[script][entry], 0, length);

                        // The offset is stored low byte then high byte; for a type 2 entry the
                        // offset is 6, giving trailing bytes 6 and 0.
                        levelScripts[script][entry][length] = (byte) scriptJumps[script][entry];
                        levelScripts[script][entry][length + 1] = (byte) (scriptJumps[script][entry] >> 8);
                    }
                }

            } else if (step == 9) {
                // These resources stay open through the per-sprite loading steps and are released
                // in step 87.
                GameCanvas.openPack("/3");

                // mark the sprites needed by the objects of the level
                for (int id = 0; id < 74; id++) {
                    spritesNeeded[id] = 0;
                }
                short[] params = new short[25];
                int pos = 0;

                // Each record is a count byte followed by that many 16-bit params, where params[0]
                // is the object kind; the high byte is not masked, so bytes 0x2C then 0x01 give
                // 300 and a high byte above 127 gives a negative value.
                for (entityCount = scoreLimit = 0; pos < levelData.length; ) {
                    int paramCount = levelData[pos++];

                    for (int param = 0; param < paramCount; param++) {
                        params[param] = (short) ((levelData[pos++] & 255) + (levelData[pos++] << 8));
                    }

                    // The Actor constructor takes its sprite by the same choice (spriteOf).
                    if (spriteOf(params) != -1) spritesNeeded[spriteOf(params)] = 1;
                    // entityCount counts only records of the listed kinds, and it is reset to zero
                    // when the loop starts.
                    if (params[0] == 11 || params[0] == 73 || params[0] == 17 || params[0] == 23
                            || params[0] == 47 || params[0] == 50 || params[0] == 54 || params[0] == 64
                            || params[0] == 56 || params[0] == 30) entityCount++;
                    // The HUD's n/scoreLimit on flying levels counts the enemies (kind 9).
                    if (params[0] == 9) scoreLimit++;
                }

                // These sprites are marked whatever objects the level contains, and sprite 71
                // follows sprite 55.
                spritesNeeded[59] = 1;
                spritesNeeded[61] = 1;

                if (spritesNeeded[55] == 1) spritesNeeded[71] = 1;
                spritesNeeded[5] = 1;
                // kind 7 effects spawned by actors (spawn(7, 6, ...)) draw with sprite 6
                spritesNeeded[6] = 1;
                spritesNeeded[10] = 1;
                if (levelModes[levelIndex] == 3) {
                    spritesNeeded[15] = 1;
                    spritesNeeded[30] = 1;
                    spritesNeeded[44] = 1;
                    spritesNeeded[17] = 1;
                }
                spritesNeeded[56] = 1;
                spritesNeeded[46] = 1;
                spritesNeeded[50] = 1;
                spritesNeeded[53] = 1;
                spritesNeeded[12] = 1;
                // Sprite 47 is unmarked last, overriding any object that asked for it.
                spritesNeeded[47] = 0;

            } else if (step < 84) {
                // steps 10 to 83 load one sprite each
                int id = step - 10;
                if (spritesNeeded[id] == 1) {
                    sprites[id] = loadSprite(id);
                    if (id == 27 && levelIndex == 5) sprites[id].setPalette(1);
                    // Only the listed ids get regions set up after loading; the rest are used as
                    // loaded.
                    if (id != 2 && id != 3 && id != 66 && id != 4 && id != 8 && id != 9 && id != 12 && id != 14 &&
                            id != 24 && id != 25 && id != 27 && id != 28 && id != 29 && id != 32 && id != 33 && id != 34 &&
                            id != 36 && id != 38 && id != 39 && id != 42 && id != 31 && id != 40 &&
                            id != 23 && id != 45 && id != 57 && id != 58 && id != 59 && id != 60 &&
                            id != 63 && id != 64 && id != 69 && id != 70 && id != 12 && id != 56 && id != 44 && id != 30 && id != 16) {
                        // other sprites get no region set up here
                    } else {

                        // On type 3 levels every frame gets a full region and the sprite is
                        // finished at once, skipping the per-id cases below.
                        if (levelModes[levelIndex] == 3) {
                            for (int frame = 0; frame < sprites[id].paletteCount; frame++)
                                sprites[id].buildImages(frame, 0, -1, -1);

                            sprites[id].setBuffered(true);
                            return false;
                        } else if (id == 70) {
                            sprites[id].buildImages(0, 2, 9, -1);

                        } else if (id == 62) {
                            sprites[id].buildImages(0, 39, 49, -1);

                        } else if (id == 31) {
                            sprites[id].buildImages(0, 20, 22, -1);
                            sprites[id].buildImages(0, 0, 2, -1);

                        } else sprites[id].buildImages(0, 0, -1, -1);
                        // Only single-frame sprites are finished here; multi-frame ones keep their
                        // regions open.
                        if (sprites[id].paletteCount < 2 && id != 70 && id != 62)
                            sprites[id].setBuffered(true);
                    }
                }
            } else if (step == 84) {

                // These sprites are loaded even if step 9 left them unmarked.
                if (levelModes[levelIndex] != 3) {
                    if (sprites[5] == null) sprites[5] = loadSprite(5);
                    if (sprites[10] == null) sprites[10] = loadSprite(10);
                }
                if (sprites[9] == null) sprites[9] = loadSprite(9);

                if (sprites[43] == null) {
                    sprites[43] = loadSprite(43);
                    // Sprite 43 is replaced by the tinted sprite that applyAlpha returns, whereas
                    // sprite 46 below keeps its own reference.
                    sprites[43] = applyAlpha(sprites[43], 1, 80, false);
                }
                if (levelModes[levelIndex] == 3) {
                    if (sprites[15] == null) sprites[15] = loadSprite(15);
                    if (sprites[30] == null) sprites[30] = loadSprite(30);
                    if (sprites[44] == null) sprites[44] = loadSprite(44);
                    if (sprites[17] == null) sprites[17] = loadSprite(17);
                }

            } else if (step == 85) {
                if (sprites[2] == null) sprites[2] = loadSprite(2);

            } else if (step == 86) {
                if (sprites[14] == null) return false;

            } else if (step == 87) {

                if (sprites[46] == null) {
                    sprites[46] = loadSprite(46);
                    applyAlpha(sprites[46], 0, 55, false);
                }
                if (sprites[50] != null) {
                    sprites[50].remapPalette(0, 1);
                    applyAlpha(sprites[50], 0, 80, true);
                }
                if (sprites[53] != null) {
                    sprites[53].remapPalette(0, 0);
                    applyAlpha(sprites[53], 0, 90, true);
                }
                if (sprites[41] != null) applyAlpha(sprites[41], 0, 55, false);
                // This closes the resources opened in step 9.
                GameCanvas.closePack();
                System.gc();

            } else if (step == 88) {
                System.gc();

            } else if (step == 89) {

                // Sprite 55 takes its frame 0 data from resource 0 of its own resource file.
                if (sprites[55] != null) {
                    GameCanvas.openPack("/5");
                    sprites[55].setFrameData(0, GameCanvas.readPackEntry(0));
                    GameCanvas.closePack();
                }

            } else if (step == 90) {
                GameCanvas.openPack("/4");
                // Sprite frameDataSprites[n] receives frameDataCounts[n] frames, read from
                // resources 0 upward, so every listed sprite reads from the start of the same
                // resource file.
                for (int n = 0; n < frameDataSprites.length; n++) {
                    for (int frame = 0; frame < frameDataCounts[n]; frame++) {
                        if (sprites[frameDataSprites[n]] != null)
                            sprites[frameDataSprites[n]].setFrameData(frame, GameCanvas.readPackEntry(frame));
                    }
                }
                GameCanvas.closePack();

            } else if (step == 91) {
                // Objects are created last, after every sprite they may refer to has been loaded.
                loadObjects(false);

            } else if (step > 91) return true;

        } catch (Exception exception) {
            // A failing step prints its exception and reports not done, just as a normal
            // unfinished step does.
            exception.printStackTrace();
        }
        return false;
    }

    private static void unloadLevel() {
        // Objects are cleared before the maps and sprites they may refer to are dropped.
        clearObjects();
        levelData = null;
        mapSprite = null;
        backImage = null;
        backGraphics = null;

        Actor.resetStatics();
        levelScripts = null;
        scriptIds = null;
        scriptJumps = null;
        System.gc();

        clearMaps();
        dialogTextTimer = 0;
        dialogText = null;
        tileSet = null;
        backdropSprite = null;
        overlayTileSet = null;
        if (cachedSprite != null) {
            cachedSprite.sprite = null;
            cachedSprite = null;
        }
        // Sprites 11, 12, 18, 19, 20, 43 and 56 survive unloading; all others are dropped.
        for (int i = 0; i < 74; i++) {

            if (sprites[i] != null && i != 12 && i != 11 && i != 56 && i != 43 && i != 18 && i != 19 && i != 20) sprites[i] = null;
        }

        for (int i = 0; i < objectLimit; i++) {
            if (drawOrder[i] != null) {
                drawOrder[i].sprite = null;
                drawOrder[i] = null;
            }
        }

        // Frame data on focus and on drawOrder entries is cleared before the reference itself is
        // dropped.
        if (cameraFocus != null) cameraFocus.sprite = null;
        cameraFocus = null;
        flashing = false;
        GameCanvas.resetCanvasMode(4, false);
        System.gc();
        try {
            // A short pause follows the final collection; an interruption is only printed.
            Thread.sleep(20L);
        } catch (Exception exception) {
            exception.printStackTrace();

        }
    }

    public static void initLevel(boolean fromSave) {
        int flags = 0;

        // The player's flags are captured before loadObjects rebuilds the objects, so they can be
        // partly carried over.
        if (fromSave) flags = hero.mode;
        else {
            stopSound();
        }

        clearObjects();

        // On type-3 levels getTile reads the tile cache, through which loadObjects settles the
        // hero: a restart empties it (and draws the view again) as the level's first start has it
        // (createLevelStep step 2), so the hero and the view start where they first did.
        if (levelModes[levelIndex] == 3) {
            gridData = new int[17][13];
            gridDirty = true;
        }
        loadObjects(fromSave);

        // When resuming, if either bit 256 or bit 16 was set, bit 256 is set again on the player.
        if (fromSave && (((flags & 256) != 0 || (flags & 16) != 0)))
            hero.mode |= 256;

        // All static Character references are cleared so none point at actors from before the
        // reload.
        PlayerSprite.anchor = null;
        PlayerSprite.carried = null;
        PlayerSprite.hazard = null;
        PlayerSprite.frontTarget = null;
        PlayerSprite.pendingLink = null;
        PlayerSprite.contact = null;
        PlayerSprite.halted = false;

        scriptRunner = null;
        auxActor = null;
        focusActor = null;

        // Only a fresh start reloads the maps; a resume keeps the ones already in memory.
        if (!fromSave) {
            clearMaps();
            System.gc();
            try {

                readData(levelIndex);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        }

        if (fromSave) {
            addScore(1);
            // A nonzero value at offset 16 means there is a stored position to resume from; a
            // fresh start writes 0 there, so it falls back to the defaults.
            short saved = GameScreen.readShort(saveData, 16);
            if (saved != 0) {
                Actor actor;
                if (activeIndex > 0 && (actor = findObjectById(activeIndex)) != null && actor.kind == 5) {
                    actor.flags |= 16;
                    actor.computeBounds();
                }
                hero.lives = GameScreen.readShort(saveData, 18);
                hero.health = GameScreen.readShort(saveData, 20);
                hero.powered = GameScreen.readShort(saveData, 22) == 1;
                hero.posX = GameScreen.readShort(saveData, 24);
                hero.posY = GameScreen.readShort(saveData, 26);
                initSlots();
                scores[0] = GameScreen.readShort(saveData, 36);
                scores[3] = GameScreen.readShort(saveData, 38);
                // The stored value is kept in units of 16: a stored 3 becomes 48.
                scores[2] = GameScreen.readShort(saveData, 40) << 4;
                scores[4] = GameScreen.readShort(saveData, 42);
                // One value per level, two bytes apart: level 3 reads offset 58.
                scores[5] = GameScreen.readShort(saveData, 52 + (levelIndex << 1));
                healthCap = (byte) GameScreen.readShort(saveData, 28);
                gravityB = (byte) GameScreen.readShort(saveData, 30);
                distance = GameScreen.readShort(saveData, 32);
                ambient = (byte) GameScreen.readShort(saveData, 34);
                timerSeconds = GameScreen.readShort(saveData, 50);
                // Byte 79 is read as a single flag; bytes 76 onward hold one switch state per
                // entry.
                Actor.globalSwitch = (saveData[79] != 0);

                for (int n = 0; n < Actor.switchStates.length; n++)
                    Actor.switchStates[n] = saveData[76 + n] != 0;
                // A stored dialog is reopened, and timerPanelX starts at -40.
                if (timerSeconds != -1) {
                    timerPhase = 1;
                    timerPanelX = -40;
                }

            } else {
                resetScores();
                startStage(levelIndex);

                healthCap = defaultHealthCap;
                distance = defaultDistance;
                gravityB = defaultMusicVolume;
                ambient = defaultSoundMode;

            }
        } else {
            resetScores();
            startStage(levelIndex);

            GameScreen.writeShort(saveData, 16, (short) 0);

            healthCap = defaultHealthCap;
            gravityB = defaultMusicVolume;
            distance = defaultDistance;
            ambient = defaultSoundMode;

        }
        // Speed is passed to Character only after both branches have settled it.
        PlayerSprite.setHealth(healthCap);
        resetCamera();

        createPlayer();
        // The camera is reset and the player created before the key handler and the stage screen
        // run.
        changeState(8);

        if (resumeSound >= 0) playStageMusic();
    }

    /**
     * Reads a map resource and sets mapWidth and mapHeight from the size resource that follows it.
     */
    private static byte[] readMap(int resource) {
        byte[] map = GameCanvas.readPackEntry(resource);
        byte[] size = GameCanvas.readPackEntry(resource + 1);
        // Width and height are 16-bit values, low byte first, from the size resource: bytes 0x40
        // then 0x01 give 320.
        mapWidth = ((size[0] & 255) + ((size[1] & 255) << 8));
        mapHeight = ((size[2] & 255) + ((size[3] & 255) << 8));

        return map;
    }

    private static void readData(int level) {
        GameCanvas.openPack(backdropPacks[level]);
        if (levelModes[level] != 2) {
            // The backdrop map is read first, so mapWidth and mapHeight are briefly its size; they are
            // copied to backdropWidth and backdropHeight before the level maps overwrite them.
            backdropMap = readMap(8);

            backdropFlips = GameCanvas.readPackEntry(10);
        }
        backdropWidth = mapWidth;
        backdropHeight = mapHeight;
        GameCanvas.closePack();
        GameCanvas.openPack(levelPacks[level]);
        // The collision map sets mapWidth and mapHeight; any later map read here overwrites them with its
        // own size.
        collisionMap = readMap(1);
        if (levelModes[levelIndex] != 3) {
            tileMap = readMap(4);

            tileFlips = GameCanvas.readPackEntry(6);
        }
        if (levelModes[level] == 4 || levelModes[levelIndex] == 3) {
            overlayMap = readMap(11);
            overlayFlips = GameCanvas.readPackEntry(13);
            overlayWidth = mapWidth;
        }
        // Tiles are 20 pixels square, so a map 64 tiles wide is 1280 pixels wide.
        mapPixelWidth = mapWidth * 20;
        mapPixelHeight = mapHeight * 20;
        GameCanvas.closePack();
        // Collision value -1 is turned into 0 so that lookups never return -1.
        for (int n = 0; n < collisionMap.length; n++) {
            if (collisionMap[n] == -1) collisionMap[n] = 0;
        }
    }

    private static void clearMaps() {
        tileMap = null;
        tileFlips = null;
        overlayMap = null;
        overlayFlips = null;
        collisionMap = null;
        backdropMap = null;
        backdropFlips = null;
    }

    /**
     * Returns the tile of map cell (x, y); cells outside the map give 20.
     */
    public static int getTile(int x, int y) {
        // Cells left of, right of or below the map return 20; a cell above the map returns 0 on
        // type 3 levels and 20 on others.
        if (x < 0 || x >= mapWidth || y >= mapHeight) return 20;

        if (levelModes[levelIndex] == 3) {
            if (y < 0) return 0;
        } else if (y < 0) return 20;

        if (levelModes[levelIndex] == 3) {
            // Type 3 maps wrap every 17 columns and 13 rows through gridData, so cell (20, 5)
            // reads grid cell (3, 5).
            int x2 = x % 17;
            int y2 = y % 13;
            return collisionMap[gridData[x2][y2]];
        } else return collisionMap[x + y * mapWidth];
    }

    public static int approximateDistance(int dx, int dy) {
        if (dx == 0 && dy == 0) return 0;
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        // The result is the larger delta plus 3/8 of the smaller, using shifts: for (40, 30) it
        // gives 70 - 15 - 7 + 3 = 51, against an exact distance of 50.
        int i = dx > dy ? dy : dx;
        return dx + dy - (i >> 1) - (i >> 2) + (i >> 3);
    }

	/** Maximum of the hero meter Actor.heroHealth[1]; pickups clamp to it. */
	public static int barMax = 100;

	/** Set when the hero enters its death state. */
	public static boolean deathFlag;

	/** Sound ids played through playEffect when the hero enters a door / the level exit; -1 plays nothing. */
	public static int doorEffect = -1, exitEffect = -1;

	/** Actor slots kept by the Actor code; Actor.resetStatics clears the first three. */
	public static Actor flaggedActor, sceneActor, linkedActor;

	public static Actor heldActor, missile, activeSprite, actorA, actorF, exitActor, guardian, marker, trackedActor, warpActor;

	/** A directional gesture is waiting (lastGesture, -1 = none); the hero's gesture states consume it. */
	public static boolean gestureReady;

	public static int lastGesture = -1;

	/** While above 0 a grabber cannot seize the hero. */
	public static int grabDelay;

	/** Rows {left, top, right, bottom, 0} appended by kind-23 actors; gridSize rows are used. */
	public static int[][] grid = new int[32][];

	public static int gridSize;

	/** Items held; above 0 the idle hero may climb under a low tile. */
	public static int heldItemCount;

	/** The exit opens only when keysCollected equals keysNeeded. */
	public static int keysCollected, keysNeeded;

	/** Above 0 while the hero is in water. */
	public static int waterDepth;

	/** Cap of Actor.charge, which a touch trigger raises by 6 per frame. */
	public static int chargeLimit = 30;

	public static int animTick, bestTime, bonusB, checkpointX, chainCount, cooldown, countT, countV, dialogTarget, holdTimer, rank, randomSeed, warpX, warpY;

	public static boolean cheatMode;

	/** Menu choice, -1 before a prompt. */
	public static int choice = -1;

	/** Milliseconds left of a timed run, -1 = none. */
	public static long deadline = -1L;

	/** One-shot hint flags: a hint shows only while its bit is clear, then the bit is set. */
	private static int awFlags, hintFlags;

	public static boolean isAwClear(int bit) {
		return (awFlags & bit) == 0;
	}

	public static void addAwFlags(int bit) {
		awFlags |= bit;
	}

	public static boolean isHintClear(int bit) {
		return (hintFlags & bit) == 0;
	}

	public static void addHintFlags(int bit) {
		hintFlags |= bit;
	}

	public static void playEffect(int id) {
		playSoundOnce(id);
	}

	/**
	 * Called when the goal is touched. The play time (elapsedTicks, scores[2]) is kept by
	 * updateFrame and shown by the results screen, so there is nothing more to record here.
	 */
	public static void updateTimer() {
	}

	/** Aim frame of the vector (dx, dy): 20-degree sectors from 30 degrees, as (angle - 30 + 10) / 20. */
	public static int angleSector(int dx, int dy) {
		return (GameCanvas.atan2(-dy, dx) - 30 + 10) / 20;
	}

	/** Drops every object's target reference to a. */
	public static void notifySprites(Actor a) {
		for (int i = 0; i < objectCount; i++) {
			if (objects[i] != null && objects[i].target == a) {
				objects[i].target = null;
			}
		}
	}

	static int readByte(byte[] buffer, int pos) {
		return buffer[pos] & 0xFF;
	}

	/** Writes map cell (x, y), the cell getTile reads; cells outside the map are left alone. */
	public static void setTile(int x, int y, int v) {
		if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) return;
		if (levelModes[levelIndex] == 3) collisionMap[gridData[x % 17][y % 13]] = (byte) v;
		else collisionMap[x + y * mapWidth] = (byte) v;
	}

	/*
	 * A MIDP game canvas whose static state drives menus, input, saving and sound. keyPressed and
	 * keyReleased fold device key codes into bit masks through keyCodeToFlag, and the isKey* queries
	 * test those masks. initMenu lays out a menu from its actionTable row and the save buffer, and
	 * updateCursor then moves the cursor and its three-row window. The 512-byte buffer is read from or
	 * written to the first record of a RecordStore. loadSoundBank fills 34 Effect slots from a pack;
	 * playSound gates them by the two sound switches and routes ids below 10 to channel 0. onPause
	 * stops sound and remembers what to restart, and onResume restarts it.
	 */

	/** Scales by the larger root of t*t + b*t - c = 0; -1 when no root is positive. */
	public static int rootRate(int c, int b, int unused, int scale)
	{
		// Equals b*b + 4c. Example: c = 6 and b = 1 give 25; with a root of 5, root1 = 2 and root2
		// = -3, so the result is (scale / 2) << 8.
		int disc = b * b - 4 * -c;
		int root1 = disc < 0 ? -1 : (GameCanvas.sqrt(disc) - b) / 2;
		int root2 = disc < 0 ? -1 : (-GameCanvas.sqrt(disc) - b) / 2;
		// This guard also keeps the divisor below positive, so it is never zero.
		if (root1 <= 0 && root2 <= 0)
		{
			return -1;
		}
		// Division binds tighter than the shift, so the quotient is shifted, not the root.
		return scale / (root1 > root2 ? root1 : root2) << 8;
	}

	private static TextRenderer loadSprite(int id)
	{
		TextRenderer sprite = new TextRenderer();
		byte[] data = GameCanvas.readPackEntry(id);
		// An empty pack entry yields null rather than an empty sprite.
		if (data.length == 0)
		{
			return null;
		}
		sprite.load(data, 0);
		// Entries 15 and 44 remap palette 1 to 2; entries 56, 69 and 71 get their own palette or
		// alpha changes, and all other ids stay as loaded.
		if (id != 15 && id != 44)
		{
			if (id == 56)
			{
				sprite.remapPalette(0, 1);
				sprite.remapPalette(7, 1);
			}
			else if (id == 69)
			{
				sprite.remapPalette(0, 1);
				applyAlpha(sprite, 0, 75, true);
			}
			else if (id == 71)
			{
				applyAlpha(sprite, 3, 60, true);
			}
		}
		else
		{
			sprite.remapPalette(1, 2);
		}
		return sprite;
	}

	public static TextRenderer getSprite(int id)
	{
		// Valid ids are 0 to 73; any other id gives null.
		if (id < 74 && id >= 0)
		{
			return sprites[id];
		}
		else
		{
			return null;
		}
	}

	/**
	 * These helpers store little-endian and return the position after the last byte written, so
	 * calls can be chained.
	 */
	static int writeByte(byte[] buffer, int pos, int value)
        {
		buffer[pos++] = (byte) value;
		return pos;
	}

	
	static int writeShort(byte[] buffer, int pos, short value)
        {
		// Example: 0x1234 at pos 0 stores 0x34 then 0x12 and returns 2.
		buffer[pos++] = (byte) value;
		buffer[pos++] = (byte) (value >>> 8);
		return pos;
	}

	
	private static int writeInt(byte[] buffer, int pos, int value)
        {
		buffer[pos++] = (byte) value;
		buffer[pos++] = (byte) (value >>> 8);
		buffer[pos++] = (byte) (value >>> 16);
		buffer[pos++] = (byte) (value >>> 24);
		return pos;
	}

	
	static short readShort(byte[] buffer, int pos)
        {
		// Masking with 0xff stops sign extension of the low byte; the short cast makes the result
		// signed again.
		short value = (short)((buffer[pos++] & 0xff) | (buffer[pos] & 0xff) << 8);
		return value;
	}

	
	private static int readInt(byte[] saveData, int pos) {
		int value = (saveData[pos++] & 0xff) | (saveData[pos++] & 0xff) << 8 |
		 (saveData[pos++] & 0xff) << 16 | (saveData[pos]& 0xff) << 24;
		
		return value;
	}

	/**
	 * Resets the cursor, trims itemCount for hidden entries and sets panelHeight and panelBottom,
	 * which drawing relies on, so it must run whenever the category changes.
	 */
	private static void initMenu(int category) {

		cursorIndex = 0;

		currentCategory = category;

		itemCount = actionTable[category].length;

		messageHeight = 0;

		switch (category) {

		case 0:

			titleLine = 0;
			
			// Entry 0 of the main menu depends on whether any saved progress exists.
			if (hasProgress()) {
				actionTable[0][0] = 2;
			}
			else {
				actionTable[0][0] = 117;
			}
			
			
			// With no known difficulty, the fourth entry has no action and is hidden by shortening
			// the count.
			if (!chooseKeyBinding()) {
				itemCount--;
			}
			break;
			
		case 1:

			titleLine = 72;

			break;

		case 2:

			titleLine = 71;
			cursorIndex = 1;

			// The last entry stays hidden until save byte 69 has been set.
			if (saveData[69] == 0)
			{
				itemCount--;
			}

			break;

		case 3:
			titleLine = -1;
			
			if (messageLine != -1) {
				// Only the first wrapped line's height counts, with 8 pixels of padding for the
				// selection text and 4 for the pending action.
				short[] lines = breakWords(backgroundLayer,
						getLine(0, messageLine), 192);
				messageHeight = backgroundLayer.textHeight(lines[0]) + 8;
			}
			
			if (detailLine != -1) {
				short[] lines = breakWords(backgroundLayer,
						getLine(0, detailLine), 192);
				messageHeight += backgroundLayer.textHeight(lines[0]) + 4;
			}
			break;

		case 4:
			titleLine = 4;

			// On screen state 14 the last two entries are hidden; elsewhere only the last, and
			// only when no progress is saved.
			if (GameCanvas.gameState == 14) {
				itemCount -= 2;
			} else {

				if (!hasProgress()) {
					itemCount--;
				}
			}

			break;

		default:
			break;
		}
		
		if (currentCategory == 0)
		{
			panelHeight = 87;
		}
		else
		{
			// Example: 3 items give 3 * 21 + 4 = 67, so with no extra height panelBottom is 116.
			panelHeight = itemCount * 21 + 4;
		}
		
		panelHeight += messageHeight;

		panelBottom = 49 + panelHeight;
	}
	
	private static boolean hasProgress()
	{	
		// Bytes are signed, so a value of 128 or more in byte 14 reads as negative and does not
		// count.
		if (saveData[15] == 1 || saveData[14] > 0) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Writes the action for the current difficulty (0, 1 or 2 map to 32, 33 or 34) into
	 * actionTable[0][3] and reports false for any other level.
	 */
	private static boolean chooseKeyBinding() {
		boolean result = false;

		switch (InputScreen.current()) {

		case 0:

			actionTable[0][3] = 32;
			result = true;

			break;

		case 1:

			actionTable[0][3] = 33;
			result = true;

			break;

		case 2:

			actionTable[0][3] = 34;
			result = true;

			break;

		default:
			break;
		}

		return result;
	}

	
	
	/**
	 * Turns a visible main-menu row into its actionTable index: when the fourth entry is hidden,
	 * rows from 3 on shift down by one. It also rewrites actionTable[0][3] as a side effect.
	 */
	private static int adjustSelection(int categoryIdx, int selectedMenuItem) {
		
		
		if (categoryIdx == 0) {
	
			if (selectedMenuItem >= 3 && !chooseKeyBinding()) {
				selectedMenuItem++;
			}
			}

		
		return selectedMenuItem;
	}


	
	/**
	 * Always draws a 120-pixel-wide translucent panel whose width argument is ignored; the
	 * 12-pixel corners stay unfilled, and grey lines outline only the straight edges.
	 */
	public static void drawPanel(int x, int y, int width, int height)
	{
		GameCanvas.setBlendColor(0x8fffffff);
		
		GameCanvas.fillBlendRect(screenGraphics, x + 12, y, 96, height);
		GameCanvas.fillBlendRect(screenGraphics, x, y + 12, 12, height - 24);
		GameCanvas.fillBlendRect(screenGraphics, (x + 120) - 12, y + 12, 12, height - 24);
		screenGraphics.setColor(0x8f8f8f);
		screenGraphics.drawLine(x + 12, y, x + 120 - 12, y);
		screenGraphics.drawLine(x + 12, (y + height) - 1, x + 120 - 12, (y + height) - 1);
		screenGraphics.drawLine(x, y + 12, x, (y + height) - 12);
		screenGraphics.drawLine((x + 120) - 1, y + 12, (x + 120) - 1, (y + height) - 12);
	}

	
	private static void updateCursor(int itemCount) {
		if (itemCount <= 0) {
			return;
		}

		// 16388 combines the flags for key code -1 and KEY_NUM2, and 33024 below combines those
		// for -2 and KEY_NUM8, per keyCodeToFlag.
		if (isKeyPressed(16388)) {

			screenDirty = true;


			// At either end the cursor is clamped and the highlight animation is not restarted,
			// though the click sound still plays.
			if (--cursorIndex < 0) {

				cursorIndex = 0;

			}
			else {
				selectBarStep = 0;
				selectBarHeight = 1;
				confirmSprite.setAnimation(13, 1);
			}
			// The click is skipped while channel 0 is playing, so it never cuts off music.
			if (!isSoundBusy()){
				playSound(22, 1);
			}
 
		}
		else {

			if (isKeyPressed(33024)) {

				screenDirty = true;


				if (++cursorIndex >= itemCount) {
					
					cursorIndex = itemCount - 1;

				}
				else {
					selectBarStep = 0;
					selectBarHeight = 1;

					confirmSprite.setAnimation(13, 1);

				}

				if (!isSoundBusy()) {
					playSound(22, 1);
				}
			}

		}
		
				// Keep the cursor inside a window of three visible rows
				if (currentCategory == 0 || currentCategory == 1
						|| GameCanvas.gameState == 19
						|| GameCanvas.gameState == 30
						|| GameCanvas.gameState == 3)
				{
					
					int maxvisibleRow = 3;
					
					// Example: with 5 items, moving to index 4 sets firstVisibleRow to 2; moving
					// from row 2 to 3 while the first row is 0 advances it to 1.
					if (cursorIndex == 0) {
						firstVisibleRow = 0;
					}
					
					else
					{
					    if (cursorIndex == itemCount - 1) {
						firstVisibleRow = cursorIndex - maxvisibleRow+1;
						}
					}
					
					if (cursorIndex > firstVisibleRow + maxvisibleRow - 1) {
						firstVisibleRow++;

					}

					if (currentCategory == 0)
					{
						// In the main menu the window scrolls back one row earlier, as soon as the
						// cursor reaches the top visible row.
						if (cursorIndex <= firstVisibleRow) {
							firstVisibleRow--;
							return;
						}
					}
				    else
					{
						if (cursorIndex < firstVisibleRow) {
							firstVisibleRow--;

						}
				    }
				
				}
	}

	/** Sets the alpha of every non-transparent colour of a palette to a percentage. */
	private static TextRenderer applyAlpha(TextRenderer sprite, int palette, int percent, boolean keepAlpha)
	{
		// A palette index outside 0 to lastPalette leaves the sprite unchanged.
		if (palette >= 0 && palette <= sprite.lastPalette)
		{
			for (int i = 0; i < sprite.palettes[palette].length; i++)
			{
				// 0xff00ff marks the transparent colour
				if ((sprite.palettes[palette][i] & 0xffffff) != 0xff00ff)
				{
					int alpha = 255;
					if (keepAlpha)
					{
						// The shift is signed, so the & 0xff below is what limits alpha to 0 to
						// 255.
						alpha = sprite.palettes[palette][i] >> 24;
					}
					// Example: alpha 255 at 75 percent gives 191.
					int scaled = (alpha & 0xff) * percent / 100;
					sprite.palettes[palette][i] &= 0xffffff;
					sprite.palettes[palette][i] |= (scaled & 0xff) << 24;
				}
			}
			return sprite;
		}
		return sprite;
	}

	
	// ── Level scripts ──
	/**
	 * Starts the parsed script at index (an index from indexOfScript): scriptRunner becomes a new Actor
	 * that runs it (Actor.runScript) and that updateGame steps once a frame until it ends.
	 */
	public static void startSession(int index) {
		scriptRunner = new Actor();
		scriptRunner.runScript(levelScripts[index], scriptJumps[index]);
	}

	/**
	 * Operand bytes after a script opcode, the same lengths that createLevelStep step 8 skips.
	 */
	static int operandLength(int opcode) {
		if (opcode >= 100)
			return highOperandLength(opcode);
		switch (opcode) {
		case 11: case 12: case 21: case 23: case 24: case 25: case 31: case 34: case 38: case 41: case 43: case 44:
			return 4;
		case 13:
			return 5;
		case 22: case 32: case 37: case 42:
			return 2;
		case 35: case 39:
			return 6;
		case 36:
			return 8;
		}
		return 0;
	}
	// ── end of level scripts ──

	public static int indexOfScript(int value)
	{
		for (int r = 0; r < scriptIds.length; r++)
		{
			if (scriptIds[r] == value)
			{
				return r;
			}
		}
		return -1;
	}

	
	static int highOperandLength(int value)
	{
		// Expects value of 100 or more; lower values index before the array.
		return operandLengths[value - 100];
	}


	
	
	private static void saveOrLoadRecord(final boolean save) {
		RecordStore recordStore = null;
		try {
			
			// Opens the store, creating it if absent; record 1 holds the whole 512-byte buffer.
			recordStore = RecordStore.openRecordStore("/ASBR",
					true);

			if (recordStore.getNumRecords() <= 0) {

				// Loading from an empty store leaves the buffer as it was.
				if (!save) {
					recordStore.closeRecordStore();
					return;
				}

				recordStore.addRecord(saveData, 0, 512);
			} else {

				if (save) {
					recordStore.setRecord(1, saveData, 0, 512);
				} else {
					recordStore.getRecord(1, saveData, 0);
				}
			}

			recordStore.closeRecordStore();
		} catch (Exception e) {
                    try {
                        if (recordStore != null) {
                            recordStore.closeRecordStore();
                        }
                    } catch (Exception closed) {
                    }
		}
	}

	
	private static int keyCodeToFlag(int keyCode)
        {
		// Each key gets one power-of-two bit, so flags can be ORed into masks; number keys and
		// their letter aliases share a bit, and unknown codes give 0.
		switch (keyCode)
		{

		case -7:
			return 131072;

		case -6:
			return 262144;

		case -5:
			return 65536;

		case -4:
			return 8192;

		case -3:
			return 4096;

		case -2:
			return 32768;

		case -1:
			return 16384;

		case KEY_POUND:
		case 'J':
		case 'j':
			
			return 1024;

		case KEY_STAR:
		case 'U':
		case 'u':
			
			return 2048;

		case KEY_NUM0:
		case 'M':
		case 'm':
			
			return 1;

		
		case KEY_NUM1:
		case 'R':
		case 'r':

			return 2;

		
		case KEY_NUM2:
		case 'T':
		case 't':
			
			return 4;

		
		case KEY_NUM3:
		case 'Y':
		case 'y':
			
			return 8;

		
		case KEY_NUM4:
		case 'F':
		case 'f':
			
			return 16;

		
		case KEY_NUM5:
		case 'G':
		case 'g':
			
			return 32;

		
		case KEY_NUM6:
		case 'H':
		case 'h':
			
			return 64;

		
		case KEY_NUM7:
		case 'V':
		case 'v':
			
			return 128;

		
		case KEY_NUM8:
		case 'B':
		case 'b':
			
			return 256;

		
		case KEY_NUM9:
		case 'N':
		case 'n':
			
			return 512;

		default:
			return 0;
		}
	}

	
	
	protected final void keyPressed(int keyCode)
        {
		// Flags accumulate here until the masks are reset; keysDownLive alone also loses flags on
		// release.
		pendingPresses |= keyCodeToFlag(keyCode);
		keysPressed |= pendingPresses;
		keysDownLive |= pendingPresses;
	}

	
	protected final void keyReleased(int keyCode)
        {
		pendingReleases |= keyCodeToFlag(keyCode);

		// keysPressed is not cleared on release, only keysDownLive is.
		keysDownLive &= ~pendingReleases;

	}

	
	public static boolean isKeyHeld(int buttons)
	{
          if ((keysPressed & buttons) != 0)
          {
           return true;
          }
		
		return false;
	}

	
	public static boolean isOnlyFirstKeyHeld(int button) {
		// The argument is ignored; this is true only when bit 1 (KEY_NUM0) is the single held
		// flag.
		if ((keysPressed & 1) != 0 && (keysPressed & ~1) == 0) {
			return true;
		}

		return false;
	}
	
	
	public static boolean isKeyPressed(int buttons)
	{
		if ((keysJustPressed & buttons) != 0)
		{
			return true;
		}

		return false;
	}
	
	
	public static boolean isKeyReleased(int buttons)
	{

		if ((keysJustReleased & buttons) != 0)
		{
			return true;
		}

		return false;
	}
	
	
	public static boolean isKeyRepeat(int buttons) {
		// True only while the pressed mask is unchanged from the previous one and inputHold is
		// still below 5.
		if ((keysJustPressed & buttons) != 0 && keysJustPressed == lastKeyState
				&& inputHold < 5) {
			return true;
		}

		return false;
	}
	

	
	public static boolean anyKeyHeld()
	{
		if (keysJustPressed != 0)
		{
		 return true;
		}
		
		return false;
	}
	

	/** True when a key other than the two soft keys is pressed. */
	public static boolean anyActionHeld()
	{
		if ((keysJustPressed != 0)
			&& (keysJustPressed & 0x20000) == 0
			&& (keysJustPressed & 0x40000) == 0)
		{
			return true;
		}

		return false;
	}

	
	
	public static void clearKeyState()
	{
		// lastKeyState and inputHold are not reset.
		keysDownLive = 0;
		keysPressed = 0;
		keysJustPressed = 0;
		keysJustReleased = 0;
		pendingPresses = 0;
		pendingReleases = 0;
	}
	
	
	public static void releaseKeys(int flagsToRemove)
	{
		// Dropping flags here makes later queries treat those keys as already handled.
		keysPressed &= ~flagsToRemove;
		keysJustPressed &= ~flagsToRemove;

	}

	
	private static void drawCenteredText(TextRenderer sprite, int startIndex,
			String text, int maxWidth, int availableHeight, int startY,
			int maxRows, int lineSpacing, int initialDrawState) {
		// Passes 160 as the x position, this method's startY as the wrap width and maxRows as the
		// clip height, and always turns wrapping on; maxWidth, lineSpacing and initialDrawState
		// are not used.
		drawScrollingText(sprite, startIndex, text, 160, availableHeight,
				startY, maxRows, 0, 1, true);
	}

	
	private static void drawScrollingText(TextRenderer sprite, int startIndex,
			String text, int startX, int availableHeight, int maxWidth,
			int startY, int maxRows, int lineSpacing, boolean keyDownState) {

		// Down keys push the speed negative to -5; up keys raise it, skipping 0, to at most 2, or
		// -1 when altLayout is set or on screen state 24.
		if (isKeyPressed(33024)) {

			if (--scrollSpeed < -5) {

				scrollSpeed = -5;

			}
		} else {
			if (isKeyPressed(16388)) {

				if (++scrollSpeed == 0) {
					scrollSpeed++;
				}

				if (!altLayout && GameCanvas.gameState != 24) {
					if (scrollSpeed > 2) {
						scrollSpeed = 2;
					}
				}
				else {
					if (scrollSpeed > -1) {
						scrollSpeed = -1;
					}
				}

			}
		}

		// A speed of 0 becomes -1 so the text never stands still, and unwrapped text never scrolls
		// with a positive speed.
		if (scrollSpeed == 0) {
			scrollSpeed = -1;
		}

		if (!keyDownState && scrollSpeed >= 0) {
			scrollSpeed = -1;
		}

		short[] wrappedText = null;

		int textHeight;

		if (keyDownState) {
			wrappedText = breakWords(sprite, text, maxWidth);
			textHeight = sprite.textHeight(wrappedText[0]);
		} else {
			// Unwrapped text uses the width measured into Sprite.lastTextWidth as its extent.
			sprite.measureText(text, null);
			textHeight = TextRenderer.lastTextWidth;
		}

		if (GameCanvas.gameState == 24) {
			
			// On screen state 24 scrolling stops once the text's end rises above y = 160, and
			// creditsFade is raised to at least 30.
			if (creditsFade < 30 && scrollY < -textHeight + 160) {
				creditsFade = 30;
				
			}

		}
		else {
			// The text has scrolled fully past the top edge. Example: clip top 40 and height 300
			// trigger this once scrollY drops below -260.
			if ((scrollY < availableHeight - textHeight)) {
				
				if (altLayout) {

					if (saveData[69] != 0) {
						
						changeState(25);
					}
					else {
						// On the first full run, byte 69 is set and saved before changeState(1), so
						// later runs go through changeState(25) instead.
						writeByte(saveData, 69, 1);

						saveOrLoadRecord(true);
						
						changeState(1);
					}

					creditsFade = 0xff;
					return;

				}
				// Otherwise the text restarts from y = 240.
				scrollY = 240;
			}
			else {
				// Scrolling back down stops once scrollY reaches the clip height.
				if ((scrollSpeed > 0)
						&& scrollY >= startY) {
					scrollSpeed = -1;

				}
			}
		}

		if (GameCanvas.gameState != 24
				|| scrollY >= -textHeight + 160) {
			scrollY += scrollSpeed;
		}

		// The clip spans the full 320-pixel width, from availableHeight down for startY pixels.
		screenGraphics.setClip(0, availableHeight, 320, startY);

		sprite.setPalette(startIndex);

		if (keyDownState && wrappedText != null) {
			sprite.drawPage(screenGraphics, text, wrappedText, startX, scrollY, maxRows,
					200, lineSpacing, -1);
			return;
		}
		sprite.drawString(screenGraphics, text, startX, scrollY, lineSpacing, true);
	}

	private static void loadSoundBank()
        {
		
		try
		{
                    // The pack index is loaded before the sound pack is opened, and all 34 slots
                    // are initialised before any sound is stored.
                    GameCanvas.loadPackIndex("/0");
			Effect.initSounds(34);
                        GameCanvas.openPack("/17");
			int cont = 0;
			
			soundLoaded = null;
			soundLoaded = new boolean[34];
			
			byte [] songData = null;
			while (cont < 34)
			{
                            songData = GameCanvas.readPackEntry(cont);
                            
				// Empty entries leave their slot marked unusable, so playSound ignores that id.
				if (songData.length <= 0)
				{
					soundLoaded[cont] = false;
				}
				else
				{
					soundLoaded[cont] = true;
					Effect.loadSound(songData, GameCanvas.entryLength, cont, true);
				}
				cont++;
			}
			GameCanvas.closePack();
		}
		catch (Exception ignored)
		{
		}
	}
	
	/** Sounds below 10 are music, the others are effects. */
	public static void playSound(int n, int i) {
		if (n < 0 || n >= 34) {
			return;
		}

		if (!soundLoaded[n]) {
			return;
		}

		// Ids below 10 are gated by soundOn and the others by musicOn.
		if (!soundOn && n < 10) {
			return;
		}

		if (!musicOn && n >= 10) {
			return;
		}

		
		// canPlaySound is true only when one of the two switches is off and channel 0 is playing;
		// with both switches on, neither of these two checks applies.
		if (lastSound >= 10
				&& n < 10
				&& canPlaySound(0)) {
			
			Effect.stopAll();
		}


		if (lastSound < 10 && n >= 10
				&& canPlaySound(0)) {
			
			return;
		}

		if (n < 10)
		{
			currentSound = n;
		}
		
		lastSound = n;
		
		if (n >= 10) {

			// The first effect after the throttle starts always passes, because it becomes the
			// reference effect.
			if (firstEffect) {
				lastEffect = n;
				firstEffect = false;
			}

			long currentTime = System.currentTimeMillis();

			// A different effect inside the effectGapMs window is dropped, but the same effect may
			// restart at once.
			if (lastEffect != n && System.currentTimeMillis() - lastEffectTime <  effectGapMs) {
				return;
			}

			lastEffectTime = currentTime;
			lastEffect = n;

		}

		int channel = 0;
		
		if (n >= 10) {
			channel = 1;
		}

		Effect.play(0, n, i, 100, channel);

	}

	
	public static void playSoundOnce(int i)
        {
		playSound(i, 1);
	}


	/**
	 * The argument is ignored; only channel 0 stops, though both remembered ids are cleared.
	 */
	private static void stopSoundOn(int i)
	{
		currentSound = -1;
		lastSound = -1;
		Effect.stop(0);
	}

	
	public static void stopSound()
	{
		currentSound = -1;
		lastSound = -1;
		Effect.stopAll();
	}
	
	private static boolean canPlaySound(int i) {

		if (!musicOn) {
			return isSoundBusy();
		}

		if (!soundOn) {
			return isSoundActive();
		}

		return false;
	
	}


	private static boolean isSoundBusy()
	{
		try {

			return Effect.isPlaying(0);
		}
		
			catch (Exception e) {
				return false;
			}
	}


	static boolean isSoundActive() {

		try {
			return Effect.isPlaying(0);
		}
			catch (Exception e) {
				return false;
			}

	}

	

	/**
	 * Starts a fade from 0 with step 16; the argument is not used. startFallingFade starts from 255
	 * instead.
	 */
	public static void startRisingFade(int fadePhase) {
		fadingIn = true;
		confirmOpen = false;
		fadeLevel = 0;
		fadeStep = 16;

	}

	public static void startFallingFade(int fadePhase) {
		confirmOpen = true;
		fadingIn = false;
		fadeLevel = 0xff;
		fadeStep = 16;

	}

	
	
	protected final void onResume()
	{
		screenDirty = true;


		if (suspended)
		{
			try
			{
		
				suspended = false;

				
				// Message boxes reopen with the first button selected, except messageLine 25,
				// which depends on the screen.
				if (currentCategory == 3) {
					switch (messageLine) {

					case 13:
					case 19:
					case 69:
					case 73:
						
						cursorIndex = 0;

						break;

					case 25:
						
						if (GameCanvas.gameState == 12
								|| GameCanvas.gameState == 13) {
							cursorIndex = 0;
						}
						else {
							cursorIndex = 1;
						}
						break;

					default:
						break;
					}
				}
				else {

					
					if (GameCanvas.gameState == 8
							|| GameCanvas.gameState == 21) {
						// Screen states 8 and 21 get changeState(14), and state 21 gets it twice.
						changeState(14);
						if (GameCanvas.gameState == 21) {
							changeState(14);
						}
					}
					else {
						if (GameCanvas.gameState == 14) {
							cursorIndex = 0;
						}
					}

				}

				
				if (GameCanvas.gameState != 14) {
					// Sound 1 is replayed with 0 as its second argument and others with 1; on
					// screen state 14 the id goes to musicId instead of playing.
					if (resumeSound == 1) {
						playSound(resumeSound, 0);
					}
					else {
						if (resumeSound != -1) {
							playSound(resumeSound, 1);
							
						}
					}
				}
				else {
					if (resumeSound != -1) {
						musicId = resumeSound;
					}
				}

				busy = true;

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
		}

		super.onResume();
	
	}

	protected final void onPause()
	{
		if (!suspended)
		{
			suspended = true;
			
			// Clearing the masks stops keys held when the pause began from staying down after it.
			clearKeyState();
			
			if (GameCanvas.gameState == 8
					&& scriptRunner != null)
			{
				if (scriptRunner.scriptFlags != null)
				{					
					if (scriptRunner.scriptFlags[6])
					{
						scriptRunner.cancelMode();
					}
				}
			}

			
			// Sound is remembered only when channel 0 is playing and the last sound had an id
			// below 10.
			if (isSoundActive() && lastSound < 10)
			{
				resumeSound = currentSound;
			}
			else
			{
				resumeSound = -1;
			}

			stopSound();
			
		}

              super.onPause();
	}

	private static void drawFrameBox(int x, int y, int width, boolean isPanelActive) {
	
		// The three pieces share edgeLeft's frames, so the frame set must load first;
		// isPanelActive is not used.
		edgeLeft.load(GameCanvas.frameSet);
		edgeMiddle.share(edgeLeft.frames);
		edgeRight.share(edgeLeft.frames);
		x -= 4;
		y += 6;
		width += 6;
		int inner = width - 8 - 8;
		int columns = inner / 8;
		// Rounds up to whole 8-pixel tiles. Example: width 30 becomes 36, inner 20, so 3 tiles,
		// and the right edge sits 32 pixels past the left.
		if (inner % 8 != 0) {
			columns++;
		}
		edgeLeft.x = x;
		edgeLeft.y = y;
		edgeLeft.draw();
		for (int k = 0; k < columns; k++) {
			edgeMiddle.x = x + 8 + (k << 3);
			edgeMiddle.y = y;
			edgeMiddle.draw();
		}

		edgeRight.x = x + 8 + (columns << 3);
		edgeRight.y = y;
		edgeRight.draw();
	}

	private static void drawPlainMenu(int x, int y, int width) {
		
		// x and y go to drawMenu with 200 and both flags false; width is not used.
		drawMenu(x, y, 200, false,  false);
	}

	/*
	 * Draws and drives the menu-style screens: a scrolling list of up to three rows, level select, a
	 * rank screen and an awards screen. Each update method runs once per frame: it paints, reads keys,
	 * then calls changeState and playSound to move on. The screens share static state such as currentCategory,
	 * cursorIndex, firstVisibleRow, itemCount and labelScroll, so one screen's settings carry into the
	 * next draw. drawMenu relies on fitLabel to measure each label and to move the scrolling offset
	 * before the text is drawn.
	 */
	/**
	 * Draws at most three rows starting at firstVisibleRow, with an optional 40px header, the
	 * selected-row highlight and up/down arrow tabs in a 13px gap at x+95.
	 */
	private static void drawMenu(int x, int y, int width, boolean framed, boolean withHeader) {
		// The animations are created on first use and then kept, so their frame progress carries
		// across calls.
		if (upArrowSprite == null) {
			(upArrowSprite = new Effect(hudSprites[2], 0, 0)).setAnimation(16, -1);
		}
		if (downArrowSprite == null) {
			(downArrowSprite = new Effect(hudSprites[2], 0, 0)).setAnimation(9, -1);
		}
		if (selectionSprite == null) {
			(selectionSprite = new Effect(hudSprites[2], 0, 0)).setAnimation(8, -1);
		}
		if (edgeLeft == null) {
			(edgeLeft = new Effect(hudSprites[2], 0, 0)).setAnimation(23, -1);
		}
		if (edgeMiddle == null) {
			(edgeMiddle = new Effect(hudSprites[2], 0, 0)).setAnimation(24, -1);
		}
		if (edgeRight == null) {
			(edgeRight = new Effect(hudSprites[2], 0, 0)).setAnimation(25, -1);
		}
		if (confirmSprite == null) {
			(confirmSprite = new Effect(hudSprites[2], 0, 0)).setAnimation(13, 1);
		}
		// Rows start 10px down, below the 10px strip filled at y.
		int rowY = y + 10;
		// Only a negative firstVisibleRow is clamped here; nothing here bounds it from above.
		if (firstVisibleRow < 0) {
			firstVisibleRow = 0;
		}
		// at most three rows are visible at once
		int rows = 3;
		// If itemCount is 2, rows is 2 and the frame height is 2*32+20 = 84, plus 40 when there is
		// a header.
		if (3 > itemCount) {
			rows = itemCount;
		}
		int headerHeight = 0;
		if (withHeader) {
			headerHeight = 40;
		}
		if (framed) {
			GameCanvas.graphics.setColor(-856756498);
			// rows << 5 is rows*32, the same pitch that rowY advances by for each row.
			GameCanvas.graphics.fillRect(x, y, width, (rows << 5) + 20 + headerHeight);
			GameCanvas.graphics.setColor(-856756498);
			GameCanvas.graphics.fillRect(x - 2, y - 2, 2, (rows << 5) + 20 + 4 + headerHeight);
			GameCanvas.graphics.fillRect(x + width, y - 2, 2, (rows << 5) + 20 + 4 + headerHeight);
			// The top and bottom edges leave out x+95 to x+108, which is where the arrow tab or
			// the dark filler strip is drawn.
			GameCanvas.graphics.fillRect(x, y - 2, 95, 2);
			GameCanvas.graphics.fillRect(x, y + (rows << 5) + 20 + headerHeight, 95, 2);
			GameCanvas.graphics.fillRect(x + 108, y - 2, width - 108, 2);
			GameCanvas.graphics.fillRect(x + 108, y + (rows << 5) + 20 + headerHeight, width - 108, 2);
		}
		GameCanvas.setBlendColor(-8618884);
		GameCanvas.fillBlendRect(GameCanvas.graphics, x, y, width, 10);
		// The up arrow appears only when more than one row shows and the selection is not the
		// first item.
		if (rows > 1 && cursorIndex > 0) {
			if (framed) {
				hudSprites[2].drawFrame(screenGraphics, 26, 0, x + 95, y - 9, 0, 0, 0);
				hudSprites[2].drawFrame(screenGraphics, 15, 0, x + 95, y - 9, 0, 0, 0);
			} else {
				hudSprites[2].drawFrame(screenGraphics, 14, 0, x + 95, y - 9, 0, 0, 0);
			}
			upArrowSprite.x = x + 97;
			upArrowSprite.y = y - 3;
			upArrowSprite.update(GameCanvas.frameTime);
			upArrowSprite.draw();
		} else if (framed) {
			GameCanvas.setBlendColor(-2013265920);
			GameCanvas.fillBlendRect(GameCanvas.graphics, x + 95, y - 2, 13, 2);
		}
		if (withHeader) {
			GameCanvas.setBlendColor(805306368);
			GameCanvas.fillBlendRect(GameCanvas.graphics, x, rowY, width, 40);
			rowY += 40;
		}
		for (int row = 0; row < rows; row++) {
			int item = adjustSelection(currentCategory, row + firstVisibleRow);
			// In state 2 the first row always shows item 0 and stands 11px apart from the rows
			// below it.
			if (row == 1 && GameCanvas.gameState == 2) {
				rowY += 11;
			}
			if (row + firstVisibleRow == cursorIndex) {
				selectionSprite.x = 220;
				selectionSprite.y = rowY;
				selectionSprite.update(GameCanvas.frameTime);
				// the selection bar opens from its middle
				if (selectBarHeight > 0) {
					GameCanvas.setBlendColor(1879048192);
					GameCanvas.fillBlendRect(GameCanvas.graphics, x, rowY, 200, 31);
					// The clip is centred in the 31px bar. For example, selectBarHeight 9 gives a top
					// of rowY+11 and a height of 9. The clip stays active until it is reset after
					// the text.
					screenGraphics.setClip(0, rowY + (31 - selectBarHeight >> 1), 320, selectBarHeight);
					// Starting from height 1 with step 8, the bar shows heights 1, 9 and 25, then
					// 49 reaches 31 and the height goes back to 0, which stops the effect.
					selectBarHeight += selectBarStep;
					selectBarStep += 8;
					if (selectBarHeight >= 31) {
						selectBarHeight = 0;
					}
				}
				selectionSprite.draw();
				GameCanvas.graphics.setColor(-16777216);
				GameCanvas.outlineRect(GameCanvas.graphics, 0, rowY, 320, 31);
				// In state 30 each row gets its own icon frame: row+firstVisibleRow when selected and 4
				// higher when not.
				if (GameCanvas.gameState == 30) {
					hudSprites[2].drawFrame(screenGraphics, row + 0 + firstVisibleRow, 0, x + 25, rowY + 14, 0, 0, 0);
				} else {
					hudSprites[2].drawFrame(screenGraphics, 0, 0, x + 25, rowY + 14, 0, 0, 0);
				}
				// Once sequence 13 reports done, sequence 12 replaces it. Nothing here switches
				// back to 13.
				confirmSprite.update(GameCanvas.frameTime);
				if (confirmSprite.isDone()) {
					confirmSprite.setAnimation(12, -1);
				}
				confirmSprite.x = x;
				confirmSprite.y = rowY + 15;
				confirmSprite.draw();
				textRenderer.setPalette(0);
			} else {
				GameCanvas.setBlendColor(-8618884);
				GameCanvas.fillBlendRect(GameCanvas.graphics, x, rowY, 200, 31);
				if (GameCanvas.gameState == 30) {
					hudSprites[2].drawFrame(screenGraphics, row + 4 + firstVisibleRow, 0, x + 25, rowY + 14, 0, 0, 0);
				} else {
					hudSprites[2].drawFrame(screenGraphics, 4, 0, x + 25, rowY + 14, 0, 0, 0);
				}
				textRenderer.setPalette(2);
			}
			String separator = ": ";
			String label;
			// In state 19 rows are numbered from 1, so row 0 with firstVisibleRow 2 shows the line text
			// followed by " 3".
			if (GameCanvas.gameState == 19) {
				label = new StringBuffer().append(getLine(0, 10)).append(" ").append(Integer.toString(row + firstVisibleRow + 1)).toString();
			} else {
				if (row == 0 && GameCanvas.gameState == 2) {
					item = 0;
				}
				label = getLine(0, actionTable[currentCategory][item]);
				switch (actionTable[currentCategory][item]) {
				case 32:
				case 33:
				case 34:
					// The marker blinks, showing only when stateTimer % 10 is 6 to 9, which is 4
					// frames out of every 10.
					if (!bufferDirty && GameCanvas.stateTimer % 10 > 5 && GameCanvas.stateTimer % 10 > 5) {
						sprites[12].drawFrame(screenGraphics, 1, 0, x + 42 + 110, rowY + 15 - 7, 0, 0, 0);
					}
					textRenderer.setPalette(3);
					break;
				case 83:
					// Toggle rows add ": " and then the first or second entry of the matching
					// two-text array.
					label = new StringBuffer().append(label).append(separator).append(getLine(0, soundOn ? soundSwitchLines[1] : soundSwitchLines[0])).toString();
					break;
				case 84:
					label = new StringBuffer().append(label).append(separator).append(getLine(0, musicOn ? musicSwitchLines[1] : musicSwitchLines[0])).toString();
					break;
				case 97:
					label = new StringBuffer().append(label).append(separator).append(getLine(0, 35 + difficulty)).toString();
					break;
				case 103:
					textRenderer.setPalette(3);
					break;
				default:
					break;
				}
			}
			// fitLabel is called for every row every frame, and for the selected row it also moves
			// labelScroll.
			String shown = fitLabel(label, cursorIndex == row + firstVisibleRow, 105);
			if (cursorIndex == row + firstVisibleRow) {
				// The width is read right after fitLabel has measured the full, unshortened
				// selected label.
				int textWidth = TextRenderer.lastTextWidth;
				if (GameCanvas.gameState == 19) {
					// The preview sprite and its description text come from levelAreas at the
					// current selection.
					sprites[18 + levelAreas[cursorIndex]].drawFrame(screenGraphics, 0, x - 80, rowY + 190, 0, 0, 0);
					backgroundLayer.setPalette(2);
					backgroundLayer.drawString(screenGraphics, getLine(0, areaNameLines[levelAreas[cursorIndex]]), x + 42 - labelScroll, rowY + 15 + 10, Graphics.VCENTER | Graphics.LEFT, true);
				}
				// Clipping to the 105px text column keeps the scrolling label and its highlight
				// inside the row.
				screenGraphics.setClip(x + 42, rowY, 105, 240);
				if (labelScroll == 0) {
					drawFrameBox(x + 42, rowY, textWidth, true);
				} else {
					drawFrameBox(x + 42 - labelScroll, rowY, textWidth, true);
				}
				textRenderer.drawString(screenGraphics, shown, x + 42 - labelScroll, rowY + 15, Graphics.VCENTER | Graphics.LEFT, true);
				screenGraphics.setClip(0, 0, 320, 240);
			} else {
				textRenderer.drawString(screenGraphics, shown, x + 42, rowY + 15, Graphics.VCENTER | Graphics.LEFT, true);
				textRenderer.drawString(screenGraphics, shown, x + 42, rowY + 15, Graphics.VCENTER | Graphics.LEFT, true);
			}
			rowY += 32;
			screenGraphics.setClip(0, 0, 320, 240);
		}
		GameCanvas.setBlendColor(-8618884);
		GameCanvas.fillBlendRect(GameCanvas.graphics, x, rowY - 1, 200, 10);
		// When the down arrow is drawn the method returns, so the closing filler strip below is
		// drawn only when there is no down arrow.
		if (rows > 1 && cursorIndex < itemCount - 1) {
			if (framed) {
				hudSprites[2].drawFrame(screenGraphics, 27, 0, x + 95, rowY + 9, 0, 0, 0);
				hudSprites[2].drawFrame(screenGraphics, 11, 0, x + 95, rowY + 9, 0, 0, 0);
			} else {
				hudSprites[2].drawFrame(screenGraphics, 10, 0, x + 95, rowY + 9, 0, 0, 0);
			}
			downArrowSprite.x = x + 97;
			downArrowSprite.y = rowY + 9;
			downArrowSprite.update(GameCanvas.frameTime);
			downArrowSprite.draw();
			return;
		}
		if (framed) {
			GameCanvas.setBlendColor(-2013265920);
			GameCanvas.fillBlendRect(GameCanvas.graphics, x + 95, y + (rows << 5) + 20 + headerHeight, 13, 2);
		}
	}

	/**
	 * Passing true draws nothing, and an empty background slot is skipped.
	 */
	private static void drawBackground(boolean skip) {
		if (!skip && hudSprites[1] != null) {
			hudSprites[1].drawFrame(screenGraphics, 1, 0, 0, 0, 0, 0, 0);
		}
	}

	private static void updateMenuScreen() {
		// The background is repainted only once after screenDirty is set, because the flag is
		// cleared here.
		if (screenDirty) {
			drawBackground(false);
			if (hudSprites[1] != null) {
				hudSprites[1].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
			}
			screenDirty = false;
		}
		// Text 121 is a message-only screen: confirming opens menu 4 in state 3 at index 0.
		if (messageLine == 121) {
			short[] lineBreaks = breakWords(textRenderer, getLine(0, messageLine), 210);
			textRenderer.drawPage(screenGraphics, getLine(0, messageLine), lineBreaks, 160, 120, 0, 100, Graphics.VCENTER | Graphics.HCENTER, -1);
			if (isKeyPressed(131072)) {
				preStagePhase = 3;
				initMenu(4);
				cursorIndex = 0;
				changeState(3);
				playSound(23, 1);
			}
			drawSoftKeys("", getLine(0, 17));
			return;
		}
		if (titleLine > 0 && GameCanvas.gameState != 23) {
			getLine(0, titleLine);
		}
		drawPlainMenu(60, 145, 200);
		textRenderer.setPalette(1);
		short[] lineBreaks = breakWords(textRenderer, getLine(0, messageLine), 210);
		textRenderer.drawPage(screenGraphics, getLine(0, messageLine), lineBreaks, 160, 115, 0, 100, Graphics.VCENTER | Graphics.HCENTER, -1);
		// The right-hand label appears only for a non-zero currentCategory outside states 18, 23 and 13.
		drawSoftKeys(getLine(0, 79), currentCategory != 0 && GameCanvas.gameState != 18 && GameCanvas.gameState != 23 && GameCanvas.gameState != 13 ? getLine(0, 17) : "");
		updateCursor(itemCount);
		handleKey();
	}

	/**
	 * Phase 0 counts the unlocked levels once and then moves to phase 1, so later frames keep that
	 * count until preStagePhase is reset.
	 */
	private static void updateLevelSelect() {
		drawBackground(false);
		if (hudSprites[1] != null) {
			hudSprites[1].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
		}
		switch (preStagePhase) {
		case 0:
			// count the levels unlocked by progress
			preStageOptions = 0;
			if (!allLevelsCheat) {
				// Progress gives saveData[14]+1. A non-zero saveData[69] or allLevelsCheat forces 8.
				if (saveData[69] == 0) {
					levelsUnlocked = saveData[14] + 1;
				} else {
					levelsUnlocked = 8;
				}
			} else {
				levelsUnlocked = 8;
			}
			for (int i = 0; i < 4; i++) {
				// Each of the first four thresholds strictly below levelsUnlocked adds one entry to
				// the list.
				if (levelsUnlocked > bonusStages[i]) {
					preStageOptions++;
				}
			}
			itemCount = preStageOptions;
			preStageChoice = 0;
			preStagePhase = 1;
			break;
		default:
			break;
		}
		drawPlainMenu(68, 100, 200);
		drawSoftKeys(getLine(0, 79), getLine(0, 17));
		// Both exits clear preStageReturn, so the return target applies to one visit only.
		if (isKeyPressed(327712)) {
			if (preStageReturn == 20) {
				changeState(20);
			} else {
				changeState(9);
			}
			preStageReturn = 0;
			playSound(23, 1);
			return;
		}
		if (isKeyPressed(131072)) {
			if (preStageReturn == 19) {
				preStagePhase = 3;
				cursorIndex = 0;
				changeState(19);
			} else {
				changeState(2);
			}
			preStageReturn = 0;
			playSound(23, 1);
			return;
		}
		// With one level or none the cursor keys are ignored and preStageChoice stays 0.
		if (preStageOptions > 1) {
			if (isKeyPressed(16388)) {
				updateCursor(itemCount);
				preStageChoice = cursorIndex;
				// The move sound is skipped while another sound is still playing.
				if (!isSoundBusy()) {
					playSound(22, 1);
					return;
				}
			} else if (isKeyPressed(33024)) {
				updateCursor(itemCount);
				preStageChoice = cursorIndex;
				if (!isSoundBusy()) {
					playSound(22, 1);
				}
			}
		}
	}

	// Scrolls the selected label or shortens an unselected one that is too wide.
	private static String fitLabel(String text, boolean selected, int maxWidth) {
		textRenderer.measureText(text, null);
		if (selected) {
			if (TextRenderer.lastTextWidth > 105) {
				if ((labelScroll += 2) > TextRenderer.lastTextWidth) {
					labelScroll = -105;
				}
			} else {
				labelScroll = 0;
			}
		} else if (TextRenderer.lastTextWidth > 105) {
			int space;
			int cut = space = text.indexOf(' ');
			if (space < 0) {
				cut = 10;
			}
			for (; space != -1 && space < 10; space = text.indexOf(' ', space + 1)) {
				cut = space;
			}
			text = new StringBuffer().append(text.substring(0, cut)).append("...").toString();
		}
		return text;
	}

	private static void updateRankScreen() {
		drawBackground(false);
		int rank;
		// find the threshold that matches the reached level
		for (rank = 1; rank < bonusStages.length && levelIndex != bonusStages[rank]; rank++) {}
		currentScreen = 8;
		drawPanel(0, 120);
		hudSprites[4].drawFrame(screenGraphics, rank + 4, 0, 80, 119, 0, 0, 0);
		drawText(backgroundLayer, 0, getLine(0, 110), 160, 150, 300, 240, 0, Graphics.VCENTER | Graphics.HCENTER);
		if (isKeyPressed(327712)) {
			changeState(30);
			playSound(23, 1);
		} else if (isKeyPressed(131072)) {
			changeState(2);
			playSound(23, 1);
		}
		drawSoftKeys(getLine(0, 16), getLine(0, 62));
	}

	public static void startGoalBanner() {
		bannerChars = 0;
	}

	/**
	 * Mode 2 lists all three awards as earned or locked. Any other mode calls loadAchievementFlags first
	 * and shows only the newly earned ones.
	 */
	private static void updateAwardsScreen() {
		if (leavingState != 2) {
			loadAchievementFlags();
		}
		// Each resource is opened before the load and closed after it, and a failed load leaves
		// the slot null.
		if (hudSprites[1] == null) {
			GameCanvas.openPack("/2");
			try {
				hudSprites[1] = loadSprite(1);
			} catch (Exception e) {
				// a missing sprite leaves the slot empty
			}
			GameCanvas.closePack();
		}
		drawBackground(false);
		if (hudSprites[1] != null) {
			hudSprites[1].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
		}
		if (sprites[73] == null) {
			GameCanvas.openPack("/3");
			try {
				sprites[73] = loadSprite(73);
			} catch (Exception e) {
				// a missing sprite leaves the slot empty
			}
			GameCanvas.closePack();
		}
		hudSprites[3].drawFrame(screenGraphics, 0, 0, 160, 60, 0, 0, 0);
		hudSprites[3].drawFrame(screenGraphics, 2, 0, 60, 60, 0, 0, 0);
		textRenderer.setPalette(0);
		textRenderer.drawString(screenGraphics, getLine(0, 112), 170, 53, Graphics.TOP | Graphics.HCENTER, true);
		screenGraphics.setColor(-15196640);
		// A 172x155 panel with three black 40px slots spaced 45px apart, one for each award.
		screenGraphics.fillRect(74, 69, 172, 155);
		screenGraphics.setColor(0);
		for (int i = 0; i < 3; i++) {
			screenGraphics.fillRect(74, 80 + i * 45, 172, 40);
		}
		int shown = 0;
		if (leavingState == 2) {
			for (int i = 0; i < 3; i++) {
				int offsetY = i * 45;
				if (achievementFlags[i] == 2) {
					sprites[73].drawFrame(screenGraphics, i + 0, 0, 100, offsetY + 101, 0, 0, 0);
					backgroundLayer.setPalette(2);
					backgroundLayer.drawString(screenGraphics, getLine(0, i + 114), 120, offsetY + 107, Graphics.BOTTOM | Graphics.LEFT, true);
				} else {
					sprites[73].drawFrame(screenGraphics, 3, 0, 100, offsetY + 101, 0, 0, 0);
					backgroundLayer.setPalette(4);
					backgroundLayer.drawString(screenGraphics, getLine(0, i + 114), 120, offsetY + 107, Graphics.BOTTOM | Graphics.LEFT, true);
				}
			}
		} else {
			// only the newly earned awards, packed from the top
			for (int i = 0; i < 3; i++) {
				if (achievementFlags[i] == 1) {
					int offsetY = shown * 45;
					sprites[73].drawFrame(screenGraphics, i + 0, 0, 100, offsetY + 101, 0, 0, 0);
					backgroundLayer.setPalette(2);
					backgroundLayer.drawString(screenGraphics, getLine(0, i + 114), 120, offsetY + 107, Graphics.BOTTOM | Graphics.LEFT, true);
					shown++;
				}
			}
		}
		if (leavingState == 2) {
			if (isKeyPressed(131072)) {
				changeState(2);
				playSound(23, 1);
			}
			drawSoftKeys("", getLine(0, 17));
			return;
		}
		// fade in during the first frames
		if (GameCanvas.stateTimer < 10) {
			// The value shifted into the top byte falls from 250 at timer 0 to 25 at timer 9, then
			// the fill stops.
			GameCanvas.setBlendColor((10 - GameCanvas.stateTimer) * 25 << 24);
			GameCanvas.fillBlendRect(screenGraphics, 0, 0, 320, 240);
		}
		// Confirm works only after the 10 fade frames. It turns every 1 into 2 and writes all
		// three flags to save bytes 129 to 131 before going to state 15.
		if (GameCanvas.stateTimer >= 10 && isKeyPressed(327712)) {
			for (int i = 0; i < 3; i++) {
				if (achievementFlags[i] == 1) {
					achievementFlags[i] = 2;
				}
				GameCanvas.writeSaveByte(saveData, i + 129, (byte) achievementFlags[i]);
			}
			changeState(15);
			playSound(23, 1);
		}
		drawSoftKeys(getLine(0, 16), "");
	}
}
