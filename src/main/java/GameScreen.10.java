/*
 * A MIDP game canvas whose static state drives menus, input, saving and sound. keyPressed and
 * keyReleased fold device key codes into bit masks through keyCodeToFlag, and the isKey* queries
 * test those masks. initMenu lays out a menu from its actionTable row and the save buffer, and
 * updateCursor then moves the cursor and its three-row window. The 512-byte buffer is read from or
 * written to the first record of a RecordStore. loadSoundBank fills 34 Effect slots from a pack;
 * playSound gates them by the two sound switches and routes ids below 10 to channel 0. onPause
 * stops sound and remembers what to restart, and onResume restarts it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

final class GameScreen extends GameCanvas implements Runnable {

	public static int currentScreen;
	public static int charsShown2;
	public static int charsTotal;
	public static int cameraLock = 0;
	static Sprite backgroundLayer;
	public static Sprite[] sprites;
	public static Sprite[] hudSprites;

	private static boolean busy = false;
	private static Graphics gfx;
	public static Actor player;
	public static Actor auxActor;
	public static int lastCameraX;
	public static int currentLevel;
	public static int cameraX;
	public static int cameraY;
	public static int frameCount;
	public static int gameMode;
	public static boolean justChangedLevel;

	public static short[] keyBuffer = new short[4];

	public static int difficulty = 2;

	public static Actor tiles;
	public static boolean fadeInProgress = false;
	public static boolean fadeOutProgress = false;
	private static int fadeLevel2 = 0;
	private static boolean firstRun = false;

	public static int currentCategory;
	public static int cursorIndex;
	private static int itemCount;
	/**
	 * One row of action ids per menu category; initMenu takes itemCount from the row length and
	 * rewrites entries [0][0] and [0][3].
	 */
	private static final int[][] actionTable;
	private static int menuY;
	private static int menuSelection;
	public static int pendingAction;
	private static int extraHeight;
	private static int menuHeight;
	private static int menuBottom;
	private static int firstVisibleRow;
	private static boolean needRefresh;
	/**
	 * Searched linearly by indexOfKeyCode.
	 */
	private static short[] keyCodeTable;
	/**
	 * Indexed from 100 by keyValueOf, so entry 0 belongs to value 100.
	 */
	private static int[] keyValues;

	/**
	 * Save data of at least 512 bytes: hasProgress reads bytes 14 and 15, and byte 69 is set once
	 * the scrolling text first runs to its end.
	 */
	static byte[] buffer;

	// Key state bit masks
	static int keysPressed;
	/**
	 * keyPressed ORs new flags in here and nothing in this class clears it except clearKeyState.
	 */
	private static int keysDown;
	private static int keysActive;
	static int keysHeld;
	private static int keysReleased;
	private static int keysUp;
	/**
	 * Compared with keysPressed by isKeyRepeat.
	 */
	private static int lastKeysPressed;
	private static int repeatTimer;

	// Scrolling text position and speed
	private static int logMax;
	/**
	 * Signed scroll speed added to logMax on each drawScrollingText call, kept between -5 and 2
	 * and never 0.
	 */
	private static int fadeStep2;

	private static boolean soundOn;
	private static boolean musicOn;
	private static int gameSubMode;
	static int resumeSound;
	static int currentSound;
	private static int lastSound;
	/**
	 * True for each of the 34 sound slots whose pack entry held data; playSound ignores the other
	 * slots.
	 */
	private static boolean[] channelsBusy;
	/**
	 * With clockStart and clockState, throttles effects: a different effect within clockMs of the
	 * last start is dropped.
	 */
	private static long clockMs;
	private static long clockStart;
	private static int clockState;
	private static boolean clockRunning;

	/** Screen fade level, 0 to 255. */
	public static int fadeLevel;
	private static int fadeStep;
	/**
	 * Set by onPause and cleared by onResume, so each of them runs its work once per pause.
	 */
	private static boolean fullscreen;
	private static int fadeCount;
	private static int menuColorIdx;
	private static Effect boxPainter;
	private static Effect closeSprite;
	private static Effect edgeRight;
	private static Effect confirmSprite;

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

	private static Sprite loadSprite(int id)
	{
		Sprite sprite = new Sprite();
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

	public static Sprite getSprite(int id)
	{
		// Valid ids are 0 to 73; for any other id the error text is built but never shown, and
		// null is returned.
		if (id < 74 && id >= 0)
		{
			return sprites[id];
		}
		else
		{
                        StringBuffer aa = new StringBuffer();
                        aa.append("ERROR : sprite index [");
                        aa.append(id);
                        aa.append("] is out of range");
                        aa.toString();
			return null;
		}
	}

	/**
	 * These helpers store little-endian and return the position after the last byte written, so
	 * calls can be chained.
	 */
	private static int writeByte(byte[] buffer, int pos, int value)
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
	 * Resets the cursor, trims itemCount for hidden entries and sets menuHeight and menuBottom,
	 * which drawing relies on, so it must run whenever the category changes.
	 */
	private static void initMenu(int category) {

		cursorIndex = 0;

		currentCategory = category;

		itemCount = actionTable[category].length;

		extraHeight = 0;

		switch (category) {

		case 0:

			menuY = 0;
			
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

			menuY = 72;

			break;

		case 2:

			menuY = 71;
			cursorIndex = 1;

			// The last entry stays hidden until save byte 69 has been set.
			if (buffer[69] == 0)
			{
				itemCount--;
			}

			break;

		case 3:
			menuY = -1;
			
			if (menuSelection != -1) {
				// Only the first wrapped line's height counts, with 8 pixels of padding for the
				// selection text and 4 for the pending action.
				short[] lines = breakWords(backgroundLayer,
						getLine(0, menuSelection), 192);
				extraHeight = backgroundLayer.textHeight(lines[0]) + 8;
			}
			
			if (pendingAction != -1) {
				short[] lines = breakWords(backgroundLayer,
						getLine(0, pendingAction), 192);
				extraHeight += backgroundLayer.textHeight(lines[0]) + 4;
			}
			break;

		case 4:
			menuY = 4;

			// On screen state 14 the last two entries are hidden; elsewhere only the last, and
			// only when no progress is saved.
			if (GameCanvas.screenState == 14) {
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
			menuHeight = 87;
		}
		else
		{
			// Example: 3 items give 3 * 21 + 4 = 67, so with no extra height menuBottom is 116.
			menuHeight = itemCount * 21 + 4;
		}
		
		menuHeight += extraHeight;

		menuBottom = 49 + menuHeight;
	}
	
	private static boolean hasProgress()
	{	
		// Bytes are signed, so a value of 128 or more in byte 14 reads as negative and does not
		// count.
		if (buffer[15] == 1 || buffer[14] > 0) {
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

		switch (DifficultyLevel.current()) {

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
		GameCanvas.setFillColor(0x8fffffff);
		
		GameCanvas.fillAlphaRect(gfx, x + 12, y, 96, height);
		GameCanvas.fillAlphaRect(gfx, x, y + 12, 12, height - 24);
		GameCanvas.fillAlphaRect(gfx, (x + 120) - 12, y + 12, 12, height - 24);
		gfx.setColor(0x8f8f8f);
		gfx.drawLine(x + 12, y, x + 120 - 12, y);
		gfx.drawLine(x + 12, (y + height) - 1, x + 120 - 12, (y + height) - 1);
		gfx.drawLine(x, y + 12, x, (y + height) - 12);
		gfx.drawLine((x + 120) - 1, y + 12, (x + 120) - 1, (y + height) - 12);
	}

	
	private static void updateCursor(int itemCount) {
		if (itemCount <= 0) {
			return;
		}

		// 16388 combines the flags for key code -1 and KEY_NUM2, and 33024 below combines those
		// for -2 and KEY_NUM8, per keyCodeToFlag.
		if (isKeyPressed(16388)) {

			needRefresh = true;


			// At either end the cursor is clamped and the highlight animation is not restarted,
			// though the click sound still plays.
			if (--cursorIndex < 0) {

				cursorIndex = 0;

			}
			else {
				fadeCount = 0;
				menuColorIdx = 1;
				confirmSprite.setAnimation(13, 1);
			}
			// The click is skipped while channel 0 is playing, so it never cuts off music.
			if (!isSoundBusy()){
				playSound(22, 1);
			}
 
		}
		else {

			if (isKeyPressed(33024)) {

				needRefresh = true;


				if (++cursorIndex >= itemCount) {
					
					cursorIndex = itemCount - 1;

				}
				else {
					fadeCount = 0;
					menuColorIdx = 1;

					confirmSprite.setAnimation(13, 1);

				}

				if (!isSoundBusy()) {
					playSound(22, 1);
				}
			}

		}
		
				// Keep the cursor inside a window of three visible rows
				if (currentCategory == 0 || currentCategory == 1
						|| GameCanvas.screenState == 19
						|| GameCanvas.screenState == 30
						|| GameCanvas.screenState == 3)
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
	private static Sprite applyAlpha(Sprite sprite, int palette, int percent, boolean keepAlpha)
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

	
	public static int indexOfKeyCode(int value)
	{
		for (int r = 0; r < keyCodeTable.length; r++)
		{
			if (keyCodeTable[r] == value)
			{
				return r;
			}
		}
		return -1;
	}

	
	static int keyValueOf(int value)
	{
		// Expects value of 100 or more; lower values index before the array.
		return keyValues[value - 100];
	}


	
	
	private static void saveOrLoadRecord(final boolean save) {
		try {
			
			// Opens the store, creating it if absent; record 1 holds the whole 512-byte buffer.
			RecordStore recordStore = RecordStore.openRecordStore("/ASBR",
					true);

			if (recordStore.getNumRecords() <= 0) {

				// Loading from an empty store leaves the buffer as it was.
				if (!save) {
					recordStore.closeRecordStore();
					return;
				}

				recordStore.addRecord(buffer, 0, 512);
			} else {

				if (save) {
					recordStore.setRecord(1, buffer, 0, 512);
				} else {
					recordStore.getRecord(1, buffer, 0);
				}
			}

			recordStore.closeRecordStore();
		} catch (Exception e) {
                    StringBuffer aa = new StringBuffer();

                        aa.append("ERROR during RecordStore ");
                        if (save) {
                            aa.append("save");
                        } else{
                            aa.append("load");
                        }
                        aa.toString();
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
		// Flags accumulate here until the masks are reset; keysActive alone also loses flags on
		// release.
		keysDown |= keyCodeToFlag(keyCode);
		keysHeld |= keysDown;
		keysActive |= keysDown;
	}

	
	protected final void keyReleased(int keyCode)
        {
		keysUp |= keyCodeToFlag(keyCode);

		// keysHeld is not cleared on release, only keysActive is.
		keysActive &= ~keysUp;

	}

	
	public static boolean isKeyHeld(int buttons)
	{
          if ((keysHeld & buttons) != 0)
          {
           return true;
          }
		
		return false;
	}

	
	public static boolean isOnlyFirstKeyHeld(int button) {
		// The argument is ignored; this is true only when bit 1 (KEY_NUM0) is the single held
		// flag.
		if ((keysHeld & 1) != 0 && (keysHeld & ~1) == 0) {
			return true;
		}

		return false;
	}
	
	
	public static boolean isKeyPressed(int buttons)
	{
		if ((keysPressed & buttons) != 0)
		{
			return true;
		}

		return false;
	}
	
	
	public static boolean isKeyReleased(int buttons)
	{

		if ((keysReleased & buttons) != 0)
		{
			return true;
		}

		return false;
	}
	
	
	public static boolean isKeyRepeat(int buttons) {
		// True only while the pressed mask is unchanged from the previous one and repeatTimer is
		// still below 5.
		if ((keysPressed & buttons) != 0 && keysPressed == lastKeysPressed
				&& repeatTimer < 5) {
			return true;
		}

		return false;
	}
	

	
	public static boolean anyKeyHeld()
	{
		if (keysPressed != 0)
		{
		 return true;
		}
		
		return false;
	}
	

	/** True when a key other than the two soft keys is pressed. */
	public static boolean anyActionHeld()
	{
		if ((keysPressed != 0)
			&& (keysPressed & 0x20000) == 0
			&& (keysPressed & 0x40000) == 0)
		{
			return true;
		}

		return false;
	}

	
	
	public static void clearKeyState()
	{
		// lastKeysPressed and repeatTimer are not reset.
		keysActive = 0;
		keysHeld = 0;
		keysPressed = 0;
		keysReleased = 0;
		keysDown = 0;
		keysUp = 0;
	}
	
	
	public static void releaseKeys(int flagsToRemove)
	{
		// Dropping flags here makes later queries treat those keys as already handled.
		keysHeld &= ~flagsToRemove;
		keysPressed &= ~flagsToRemove;

	}

	
	private static void drawCenteredText(Sprite sprite, int startIndex,
			String text, int maxWidth, int availableHeight, int startY,
			int maxRows, int lineSpacing, int initialDrawState) {
		// Passes 160 as the x position, this method's startY as the wrap width and maxRows as the
		// clip height, and always turns wrapping on; maxWidth, lineSpacing and initialDrawState
		// are not used.
		drawScrollingText(sprite, startIndex, text, 160, availableHeight,
				startY, maxRows, 0, 1, true);
	}

	
	private static void drawScrollingText(Sprite sprite, int startIndex,
			String text, int startX, int availableHeight, int maxWidth,
			int startY, int maxRows, int lineSpacing, boolean keyDownState) {

		// Down keys push the speed negative to -5; up keys raise it, skipping 0, to at most 2, or
		// -1 when firstRun is set or on screen state 24.
		if (isKeyPressed(33024)) {

			if (--fadeStep2 < -5) {

				fadeStep2 = -5;

			}
		} else {
			if (isKeyPressed(16388)) {

				if (++fadeStep2 == 0) {
					fadeStep2++;
				}

				if (!firstRun && GameCanvas.screenState != 24) {
					if (fadeStep2 > 2) {
						fadeStep2 = 2;
					}
				}
				else {
					if (fadeStep2 > -1) {
						fadeStep2 = -1;
					}
				}

			}
		}

		// A speed of 0 becomes -1 so the text never stands still, and unwrapped text never scrolls
		// with a positive speed.
		if (fadeStep2 == 0) {
			fadeStep2 = -1;
		}

		if (!keyDownState && fadeStep2 >= 0) {
			fadeStep2 = -1;
		}

		short[] wrappedText = null;

		int textHeight;

		if (keyDownState) {
			wrappedText = breakWords(sprite, text, maxWidth);
			textHeight = sprite.textHeight(wrappedText[0]);
		} else {
			// Unwrapped text uses the width measured into Sprite.lastTextWidth as its extent.
			sprite.measureText(text, null);
			textHeight = Sprite.lastTextWidth;
		}

		if (GameCanvas.screenState == 24) {
			
			// On screen state 24 scrolling stops once the text's end rises above y = 160, and
			// fadeLevel2 is raised to at least 30.
			if (fadeLevel2 < 30 && logMax < -textHeight + 160) {
				fadeLevel2 = 30;
				
			}

		}
		else {
			// The text has scrolled fully past the top edge. Example: clip top 40 and height 300
			// trigger this once logMax drops below -260.
			if ((logMax < availableHeight - textHeight)) {
				
				if (firstRun) {

					if (buffer[69] != 0) {
						
						handleKey(25);
					}
					else {
						// On the first full run, byte 69 is set and saved before handleKey(1), so
						// later runs go through handleKey(25) instead.
						writeByte(buffer, 69, 1);

						saveOrLoadRecord(true);
						
						handleKey(1);
					}

					fadeLevel2 = 0xff;
					return;

				}
				// Otherwise the text restarts from y = 240.
				logMax = 240;
			}
			else {
				// Scrolling back down stops once logMax reaches the clip height.
				if ((fadeStep2 > 0)
						&& logMax >= startY) {
					fadeStep2 = -1;

				}
			}
		}

		if (GameCanvas.screenState != 24
				|| logMax >= -textHeight + 160) {
			logMax += fadeStep2;
		}

		// The clip spans the full 320-pixel width, from availableHeight down for startY pixels.
		gfx.setClip(0, availableHeight, 320, startY);

		sprite.setPalette(startIndex);

		if (keyDownState && wrappedText != null) {
			sprite.drawWrappedText(gfx, text, wrappedText, startX, logMax, maxRows,
					200, lineSpacing, -1);
			return;
		}
		sprite.drawText(gfx, text, startX, logMax, lineSpacing, true);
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
			
			channelsBusy = null;
			channelsBusy = new boolean[34];
			
			byte [] songData = null;
			while (cont < 34)
			{
                            songData = GameCanvas.readPackEntry(cont);
                            
				// Empty entries leave their slot marked unusable, so playSound ignores that id.
				if (songData.length <= 0)
				{
					channelsBusy[cont] = false;
				}
				else
				{
					channelsBusy[cont] = true;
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

		if (!channelsBusy[n]) {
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
			if (clockRunning) {
				clockState = n;
				clockRunning = false;
			}

			long currentTime = System.currentTimeMillis();

			// A different effect inside the clockMs window is dropped, but the same effect may
			// restart at once.
			if (clockState != n && System.currentTimeMillis() - clockStart <  clockMs) {
				return;
			}

			clockStart = currentTime;
			clockState = n;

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
	 * Starts a fade from 0 with step 16; the argument is not used. setSecondMode starts from 255
	 * instead.
	 */
	public static void setFirstMode(int fadePhase) {
		fadeInProgress = true;
		fadeOutProgress = false;
		fadeLevel = 0;
		fadeStep = 16;

	}

	public static void setSecondMode(int fadePhase) {
		fadeOutProgress = true;
		fadeInProgress = false;
		fadeLevel = 0xff;
		fadeStep = 16;

	}

	
	
	protected final void onResume()
	{
		needRefresh = true;


		if (fullscreen)
		{
			try
			{
		
				fullscreen = false;

				
				// Message boxes reopen with the first button selected, except menuSelection 25,
				// which depends on the screen.
				if (currentCategory == 3) {
					switch (menuSelection) {

					case 13:
					case 19:
					case 69:
					case 73:
						
						cursorIndex = 0;

						break;

					case 25:
						
						if (GameCanvas.screenState == 12
								|| GameCanvas.screenState == 13) {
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

					
					if (GameCanvas.screenState == 8
							|| GameCanvas.screenState == 21) {
						// Screen states 8 and 21 get handleKey(14), and state 21 gets it twice.
						handleKey(14);
						if (GameCanvas.screenState == 21) {
							handleKey(14);
						}
					}
					else {
						if (GameCanvas.screenState == 14) {
							cursorIndex = 0;
						}
					}

				}

				
				if (GameCanvas.screenState != 14) {
					// Sound 1 is replayed with 0 as its second argument and others with 1; on
					// screen state 14 the id goes to gameSubMode instead of playing.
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
						gameSubMode = resumeSound;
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
		if (!fullscreen)
		{
			fullscreen = true;
			
			// Clearing the masks stops keys held when the pause began from staying down after it.
			clearKeyState();
			
			if (GameCanvas.screenState == 8
					&& player != null)
			{
				if (player.modeFlags != null)
				{					
					if (player.modeFlags[6])
					{
						player.cancelMode();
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
	
		// The three pieces share boxPainter's frames, so the frame set must load first;
		// isPanelActive is not used.
		boxPainter.load(GameCanvas.frameSet);
		closeSprite.share(boxPainter.frames);
		edgeRight.share(boxPainter.frames);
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
		boxPainter.x = x;
		boxPainter.y = y;
		boxPainter.draw();
		for (int k = 0; k < columns; k++) {
			closeSprite.x = x + 8 + (k << 3);
			closeSprite.y = y;
			closeSprite.draw();
		}

		edgeRight.x = x + 8 + (columns << 3);
		edgeRight.y = y;
		edgeRight.draw();
	}

	private static void drawFrame(int h, int j, int i2) {
		
		// h and j go to drawItemList with 200 and both flags false; i2 is not used.
		drawItemList(h, j, 200, false,  false);
	}

}
