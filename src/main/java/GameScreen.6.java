/*
 * Runs the score bookkeeping, the end-of-level results tally, the animated title screen and menu
 * key handling for a canvas game, with nearly all state held in static fields. During play,
 * addScore and addBonus bump counters in scores. updateResults turns those counters into a total
 * that it reveals a step at a time as stateTimer rises, and writes best values into saveData when
 * the player confirms. handleKey maps the back and confirm keys to action codes from
 * actionTable[currentCategory] and changes gameState through setGameState. pushState and popState
 * keep a small stack so nested confirmation menus return to the menu and cursor they came from.
 */
import javax.microedition.lcdui.Graphics;

final class GameScreen extends GameCanvas implements Runnable {

    public static int cameraX2;
    public static int cameraLock = 0;

    /**
     * The text sprite that updateResults, drawTitle and drawScroller all draw with; each caller
     * picks its font before drawing.
     */
    private static Sprite textRenderer;
    static Sprite backgroundLayer;

    public static Sprite[] hudSprites;

    /**
     * Gates drawing in updateResults. handleKey sets it on every accepted key so the next frame
     * redraws, and updateResults clears it once the final total is on screen.
     */
    private static boolean busy = false;
    /**
     * Cleared together with save bytes 0x81 to 0x83 when the reset confirmation runs.
     */
    private static int[] achievementFlags = new int[3];
    private static Graphics screenGraphics;

    public static Actor hero2;
    public static Actor auxActor;
    public static Actor selected = null;
    private static int lastSelected;

    public static int cameraY;
    public static int depthOffset;
    public static int frameCounter;
    public static int frameTicks;
    public static int levelIndex;
    public static int charsTotal;

    public static boolean paused;
    public static boolean needRedraw;

    public static int levelIndex2;
    private static int queueSize;

    private static long elapsedTicks = 0;

    /**
     * Per-level counters. addBonus bumps index 0, addScore any index, and updateResults reads
     * indexes 0, 3, 1 and then 4 or 5. Index 5 is also kept as a per-level best at saveData offset
     * 0x34 + 2 * level.
     */
    public static int[] scores = new int[6];
    /**
     * Per-point multiplier for scores[0], indexed by difficulty2 (0 to 2). For example, 5 points
     * at difficulty 1 add 5 * 200 = 1000.
     */
    private static final int[] difficultyTimes = {100, 200, 300};
    private static final int[] altMultipliers = {100, 200, 300};
    /**
     * Position of the highlighted character in drawScroller.
     */
    private static int comboCount2 = 0;
    /**
     * Calls left in the scroller's plain pause after a full pass; set to 15 each time.
     */
    private static int comboMax = 0;

    /**
     * Both effects are built lazily by drawTitle from hudSprites[5] and then reused on later
     * frames.
     */
    private static Effect musicTrack = null;
    private static Effect saveSlotB = null;

    /**
     * Filled by initSlots with up to five single-bit values in ascending order; -1 marks an empty
     * entry and hiScoreIndex counts the filled ones.
     */
    public static int[] hiScores = new int[5];

    public static int hiScoreIndex = 0;
    public static int lastScoreIndex = 0;

    /**
     * Energy given to Character by startStage, indexed by the stage argument (0 to 8).
     */
    private static int[] keyCodesC = {5, 5, 5, 5, 5, 5, 5, 5, 5};
    public static int difficulty2 = 0;

    /**
     * savedStates, savedMenuTypes and savedStateIndexes form a stack of (gameState,
     * currentCategory, cursorIndex) triples with lastTile as its top index, -1 when empty. At most
     * eight nested pushes fit.
     */
    private static int[] savedStates = new int[8];
    private static int[] savedMenuTypes = new int[8];
    private static int[] savedStateIndexes = new int[8];
    private static int lastTile = -1;
    private static boolean godMode = false;
    private static int idleTimer;

    public static byte baseSpeed = 30;
    public static byte gravityB = 30;

    /**
     * Defaults loaded from save offsets 44 and 46; a stored zero is replaced by 30.
     */
    private static byte defaultVolume = 30;
    private static byte defaultMusicVolume = 30;

    private static int fallCount = 0;
    public static int distance = 0;
    public static int ambient;
    private static int defaultSoundMode;
    private static boolean gridDirty;

    /**
     * Indexed by levelIndex2; a value of 3 makes the results screen read scores[4] instead of
     * scores[5].
     */
    static final int[] animLengths = {4, 3, 4, 4, 3, 4, 4, 4};
    private static boolean[] boolFlags;
    public static int currentCategory;
    public static int cursorIndex;
    private static int lastAction;

    /**
     * One row per menu category, giving the action code for each entry; handleKey dispatches on
     * these codes.
     */
    private static final int[][] actionTable;

    private static int menuBaseY;
    private static int menuY;
    public static int pendingAction;
    private static int itemOffsetB;
    private static int panelBottom;
    private static boolean dirtyFlag2;
    /**
     * The persisted record. Offsets used here are 8 difficulty, 10 a one-time flag, 14 furthest
     * level, 15 a mode flag, 32 distance, 44/46/48 settings, 0x34 + 2 * level best scores[5], 80 +
     * 16 * difficulty + 2 * level best totals, and 0x45, which when nonzero opens all eight levels
     * and the third difficulty.
     */
    static byte[] saveData;
    private static boolean bufferDirty;
    private static int[] pathA;
    private static boolean soundOn;
    private static boolean musicOn;
    private static int musicId;
    static int idleCounter;
    private static int pendingAction2;

    private static boolean exitRequested;
    private static int animTimer2;
    /**
     * From index 1 onward, the levels that route to state 10 the first time they are reached.
     */
    private static int[] bonusStages;

    /**
     * Counter 3 is never incremented on level 7, so that term adds nothing to the results there.
     */
    public static void addScore(int i) {
        if (i == 3 && levelIndex2 == 7) {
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

        if (i1 > 0 && levelIndex2 != 7) {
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
            if (lastSelected != 22) {
                unloadLevel();
            }
            loadMissingSprites();
            short s = readShort(saveData, 0x34 + (levelIndex2 << 1));

            if (scores[5] > s) {
                writeShort(saveData, 0x34 + (levelIndex2 << 1), (short) scores[5]);
             
            }

        }

        // Centers the heading above the panel. For example, panelBottom 197 gives 60 + 0 = 60, and
        // panelBottom 59 gives 60 + 69 = 129.
        int y1 = 60 + (197 - panelBottom) / 2;

        if (busy) {
            drawHeading(y1, getLine(0, 60));
        }
        // Slides the panel 10 pixels per frame and returns early, so no rows are drawn until it
        // stops. Starting from 0 it takes 15 frames, and the 15th step (140 to 150) is clamped to
        // 148, which puts panelBottom at 197.
        if (itemOffsetB < 148) {
            itemOffsetB += 10;
            panelBottom = 49 + itemOffsetB;
            if (itemOffsetB >= 148) {
                itemOffsetB = 148;
                panelBottom = 49 + itemOffsetB;
                stateTimer = 1;
            }
            return;
        }

        if (busy) {
            textRenderer.setFont(0);
            // Row j appears once stateTimer exceeds 2j, so the five labels show at ticks 1, 3, 5,
            // 7 and 9, in step with the values below.
            for (int j = 0; j < 5; j++) {
                if (stateTimer > j * 2) {
                    textRenderer.drawString(screenGraphics, getLine(0, 38 + j), 15, 80 + j * 20, 20, true);
                }
            }

        }

        // Base total: 3000 on level 7, 5000 on level 8 and above, 0 otherwise.
        int iScore = 0;

        int l = scores[0];
        if (levelIndex2 == 7) {
            iScore = 3000;
        } else if (levelIndex2 >= 8) {
            iScore = 5000;
        }

        if (stateTimer > 0) {

            if (busy) {
                int i1 = l;
                textRenderer.drawString(screenGraphics, "" + i1, 305, 80, 24, true);
            }
            iScore += l * difficultyTimes[difficulty2];
        }

        if (stateTimer > 2) {

            int j1 = scores[3];
            if (busy) {
                textRenderer.drawString(screenGraphics, "" + j1, 305, 100, 24, true);
            }
            iScore += j1 * altMultipliers[difficulty2];
        }

        if (stateTimer > 4) {

            int k1 = scores[1];
            if (busy) {
                textRenderer.drawString(screenGraphics, "" + k1, 305, 120, 24, true);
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
            if (animLengths[levelIndex2] == 3) {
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
                textRenderer.drawString(screenGraphics, formatNumber(l1, 0), 305, 140, 24, true);
            }
            iScore += l1 * 30;
        }

        if (stateTimer > 8) {

            // elapsedTicks / 16 is shown as m:ss. For example, 3200 ticks gives 200, shown as
            // 3:20.
            int i2 = (int) (elapsedTicks / 16L);
            String s1 = (new StringBuffer()).append(i2 / 60).append(":").toString();
            int secs = i2 % 60;
            if (secs < 0) {
                secs = -1 * secs;
            }

            // Pads the seconds to two digits, so 185 shows as 3:05.
            if (secs < 10) {
                s1 = (new StringBuffer()).append(s1).append("0").toString();
            }

            if (busy) {
                textRenderer.drawString(screenGraphics, (new StringBuffer()).append(s1).append(secs).toString(), 306, 160, 24, true);
            }

            // time penalty beyond three minutes
            if (i2 > 180) {
                // Shift binds looser than minus, so this is (i2 - 180) * 2. At 200 that is 40; the
                // 1000 cap is reached at 680.
                int k = i2 - 180 << 1;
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
                textRenderer.drawString(screenGraphics, getLine(0, 43), 15, 200, 20, true);
                textRenderer.drawString(screenGraphics, formatNumber(iScore, 0), 305, 200, 24, true);

                busy = false;
            }

            // The right soft key is offered only before level 7.
            if (levelIndex2 < 7) {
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
            if ((iScore) > readShort(saveData, 80 + (difficulty2 << 4) + (levelIndex2 << 1))) {
               writeShort(saveData, 80 + (difficulty2 << 4) + (levelIndex2 << 1), (short) (iScore));
            }

            // The settings in force become the new defaults and are written to the record
            // alongside distance and difficulty.
            defaultVolume = (byte) baseSpeed;
            defaultMusicVolume = (byte) gravityB;
            defaultSoundMode = ambient;
            fallCount = distance;
           
            writeShort(saveData, 32, (short)distance);
            writeByte(saveData, 8, difficulty2);
            
            writeShort(saveData , 44, (short)baseSpeed);
            writeShort(saveData , 46, (short)gravityB);
            writeShort(saveData , 48, (short)ambient);
             writeShort(saveData , 36, (short)0);
           
            if (isKeyPressed(0x50020))
            {
                // Past the last regular level, progress wraps to level 0, byte 15 is set to 1 and
                // state 24 follows.
                if (levelIndex2 >= 7) {
                    levelIndex2 = 0;

                    writeByte(saveData, 14, levelIndex2);
                    writeByte(saveData, 15, 1);

                    cursorIndex = 0;

                    unloadLevel();
                    idleTimer = 0;
                    setGameState(24);
                    
                } else {
                    levelIndex2++;

                    // The bonus check runs only when the new level is beyond the furthest reached
                    // and save byte 0x45 is zero. The scan starts at index 1, so bonusStages[0] is
                    // never matched.
                    boolean autoPass = saveData[14] < levelIndex2;
                    if (autoPass) {
                        writeByte(saveData, 14, levelIndex2);
                    }
                    autoPass = autoPass && saveData[0x45] == 0;
                    boolean bonusStage = false;
                    for (int i = 1; autoPass && i < bonusStages.length; i++) {
                        if (levelIndex2 == bonusStages[i]) {
                            bonusStage = true;
                            break;
                        }
                    }
                    // Order matters: a bonus stage wins over boolFlags, which wins over plain
                    // state 2.
                    if (bonusStage) {
                        setGameState(10);
                    } else if (boolFlags[levelIndex2]) {
                        setGameState(30);
                    } else {
                        setGameState(2);
                    }
                }
            } else if (isKeyPressed(0x20000) && levelIndex2 < 7)
            {
                levelIndex2++;
                if (saveData[14] < levelIndex2) {
                    writeByte(saveData, 14, levelIndex2);
                }
                setGameState(2);
                
            }
            // Persists everything written above on any commit, whichever branch was taken.
            saveOrLoadRecord(true);

        }
    }

    /**
     * Highlights one character of s per call, moving right each time. When the index passes the
     * end, it resets, sets comboMax to 15, and loops once into the pause branch, which draws the
     * string plain for 15 calls before the sweep restarts.
     */
    private static void drawScroller(Sprite renderer, String s) {
        StringBuffer s1;
        while (true) {
            if (comboMax > 0) {
                comboMax--;
                renderer.useMarkup = true;
                renderer.drawString(screenGraphics, (new StringBuffer()).append("\\0").append(s).toString(), 160, 50, 17, true);
                renderer.useMarkup = false;
                return;
            }

            s1 = new StringBuffer(s);
            if (comboCount2 < s.length()) {
                break;
            }

            comboCount2 = 0;
            comboMax = 15;
        }

        // highlight the current character
        s1.insert(comboCount2 + 1, "\\0");
        s1.insert(comboCount2, "\\2");
        renderer.useMarkup = true;
        renderer.drawString(screenGraphics, (new StringBuffer()).append("\\0").append(s1.toString()).toString(), 160, 50, 17, true);
        renderer.useMarkup = false;
        comboCount2++;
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

        if (musicTrack == null) {
            musicTrack = new Effect(hudSprites[5], 0, 0);
            musicTrack.setAnimation(0, -1);

        }
        if (saveSlotB == null) {
            saveSlotB = new Effect(hudSprites[5], 0, 0);
            saveSlotB.setAnimation(1, -1);
        }

        // For the first 92 ticks the second effect's frame follows the timer. For example, with 24
        // frames at tick 46 it shows (23 * 46) / 92 = 11.
        if (stateTimer <= 92) {

            musicTrack.advance(frameTime);
            musicTrack.draw();
            saveSlotB.setFrame((saveSlotB.frameCount() - 1) * stateTimer / 92);
            saveSlotB.draw();

            textRenderer.setFont(0);

            textRenderer.drawString(screenGraphics, getLine(0, 24), 315, 230, 40, true);

        } else {
            musicTrack.advance(frameTime);
            musicTrack.setFrame(musicTrack.frameCount() - 3);
            musicTrack.draw();
            saveSlotB.setFrame(saveSlotB.frameCount() - 1);

            saveSlotB.draw();

            // After the intro the prompt blinks, visible five ticks out of every ten.
            if (stateTimer % 10 < 5) {
                textRenderer.setFont(0);
                textRenderer.drawString(screenGraphics, getLine(0, 9), 160, 220, 17, true);
            }
        }

        if (stateTimer > 1) {
            drawScroller(textRenderer, getLine(0, 51 + pathA[levelIndex2]));
            drawText(backgroundLayer, 2, getLine(1, 0), 80, 140, 230, 240, 0, 20);

        }
    }

    /**
     * Copies the set bits 0 to 4 of Character.itemFlags into hiScores in ascending order, skipping
     * the bit with value 4. For example, flags 0b1011 give {1, 2, 8, -1, -1} and hiScoreIndex 3.
     * Each value goes into the first -1 entry, so the filled entries stay consecutive.
     */
    public static void initSlots() {

        hiScoreIndex = 0;
        lastScoreIndex = 0;
        for (int i = 0; i < 5; i++) {
            hiScores[i] = -1;
        }

        int j = Character.itemFlags;
        for (int k = 0; k < 5; k++) {
           
            int l = 1 << k;
            if ((j & l) == 0 || l == 4) {
                continue;
            }
            for (int i1 = l, j1 = 0; j1 < 5; j1++) {
                if (hiScores[j1] == -1) {
                    hiScores[j1] = i1;
                    break;
                }
            }
            // Clears only the local copy; Character.itemFlags itself is unchanged.
            j &= ~l;
            hiScoreIndex++;
           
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
     * i must be 0 to 8 to index keyCodesC; only a positive i prepares stage 1.
     */
    private static void startStage(int i) {
        Actor.stageCounter = 0;
        if (i > 0) {
            Actor.prepareStage(1);
        }

        
        Character.controlMode = 1;
        Character.itemFlags = 0;
        Character.setEnergy(keyCodesC[i]); 
      
    }

    /**
     * Pre-increments lastTile and then stores, so the top always holds the latest entry. The new
     * menu starts with its cursor at 0.
     */
    private static void pushState() {
        lastTile++;
        savedStates[lastTile] = gameState;
        savedMenuTypes[lastTile] = currentCategory;
        savedStateIndexes[lastTile] = cursorIndex;
        cursorIndex = 0;
    }

    /**
     * Sets gameState directly rather than through setGameState, and restores the cursor after
     * initMenu so the saved position is the one that stands.
     */
    private static void popState() {
        gameState = savedStates[lastTile];
        initMenu(savedMenuTypes[lastTile]);
        cursorIndex = savedStateIndexes[lastTile];
        lastTile--;
    }

    /**
     * Called for key input on menus. The first mask is the back key, and states 23, 13 and 12
     * ignore it. The second mask is confirm, which runs the action code of the selected entry.
     * Both mark busy and dirtyFlag2 so the screen redraws.
     */
    private static void handleKey() {

      
        if (isKeyPressed(0x20000)) {
            dirtyFlag2 = true;

            if (gameState == 23 || gameState == 13 || gameState == 12) {
                return;
            }

            busy = true;
            // Back leaves difficulty selection (category 2) for state 2 without changing
            // difficulty2.
            if (currentCategory == 2) {
                setGameState(2);
                playSound(23, 1);

                return;
            }
            if (currentCategory == 3 || currentCategory == 4) {
                playSound(23, 1);

                pendingAction2 = 0;
                // In categories 3 and 4, back returns to the opener. A pushed menu pops; action 3
                // reopens category 4 with the cursor on its last entry.
                if (lastAction == 8 || gameState == 14) {
                    popState();
                    cursorIndex = 0;
                } else if (lastAction == 3) {
                    animTimer2 = 3;
                    initMenu(4);
                    cursorIndex = actionTable[4].length - 1;
                    setGameState(3);
                } else if (lastAction == 28) {
                    setGameState(2);
                } else {
                    setGameState(2);
                }
                return;
            }

            // Back from the pause menu resumes hero2 and returns to state 21 or 8, depending on
            // what was last selected.
            if (currentCategory == 1) {

                if (hero2 != null) {
                    hero2.resume();
                }

                if (lastSelected == 21) {
                    setGameState(21);
                    cameraLock = 48;
                } else {
                    setGameState(8);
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

            dirtyFlag2 = true;
            busy = true;

            // In difficulty selection the cursor position is the difficulty chosen, and it is
            // stored before moving on to state 30.
            if (currentCategory == 2) {
                difficulty2 = cursorIndex;
                playSound(23, 1);

                putByte(saveData, 16, (byte) difficulty2);
                writeShort(saveData, 16, (short)(0));
                pendingAction2 = 20;
                setGameState(30);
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
                    // The level list has 8 entries when godMode or save byte 0x45 is set;
                    // otherwise it holds one more than the furthest level, so 3 when byte 14 is 2.
                    cursorIndex = 0;

                    if (godMode || saveData[0x45] != 0) {
                        queueSize = 8;
                    } else {

                        queueSize = saveData[14] + 1;
                    }

                    setGameState(19);

                    break;
                case 14:

                    // menuY records which action opened the confirmation: 73 from action 0, 69
                    // from actions 1 and 87, 13 from action 8, and 25 from action 12.
                    switch (menuY) {

                        case 73:
                            popState();
                            unloadLevel();
                            setGameState(2);

                            break;
                        // Wipes progress and settings. When started from new game (exitRequested),
                        // it goes on to state 29; otherwise it also clears byte 0x45, sets
                        // difficulty 1 and zeroes the 24 best totals at offsets 80 to 127.
                        case 69:
                            levelIndex2 = 0;
                            distance = 0;
                            fallCount = 0;
                            baseSpeed = 30;

                            writeByte(saveData, 14, levelIndex2);
                            for (int j = 0; j < 3; j++) {
                                achievementFlags[j] = 0;
                                writeByte(saveData, j + 0x81, 0);
                            }

                              writeShort(saveData , 44, (short)baseSpeed);
                              writeShort(saveData , 28, (short)baseSpeed);
                              
                            writeShort(saveData, 32, (short) distance);
                            writeByte(saveData, 14, levelIndex2);
                            writeByte(saveData, 15, 0);

                            defaultVolume = 30;
                            defaultMusicVolume = 30;
                            defaultSoundMode = 0;
                            if (exitRequested) {
                                pendingAction2 = 29;
                                setGameState(29);
                            } else {
                                writeByte(saveData, 0x45, 0);

                                difficulty2 = 1;

                                for (int k = 0; k < 24; k++) {
                                    writeShort(saveData, 80 + (k << 1), (short)0);
                                }
                                menuY = 121;
                            }

                            exitRequested = false;
                            saveOrLoadRecord(true);

                            break;
                        case 13:

                            gameState = 11;
                           
                            break;
                        case 25:

                            // A restart from states 12 or 13 resets the whole game; otherwise it
                            // pops back and restores distance from fallCount.
                            idleCounter = 0;
                           
                            if (gameState == 12 || gameState == 13) {
                                pendingAction = -1;
                                resetGame(true);
                                currentCategory = 0;
                                
                                break;
                            }
                            popState();
                            resetGame(false);
                            distance = fallCount;
                           
                            break;

                    }
                   
                    break;
                case 15:
                    exitRequested = false;

                    if (gameState == 12 || gameState == 13) {
                        pendingAction = -1;
                        unloadLevel();
                        setGameState(2);

                        return;
                        
                    }

                    // The cancel path unwinds in the reverse of how the confirmation was reached,
                    // using lastAction and the state saved beneath it.
                    if (lastAction == 2) {
                        setGameState(2);
                    } else if (lastAction == 3 && gameState == 28) {
                        animTimer2 = 3;
                        initMenu(4);
                        cursorIndex = actionTable[4].length - 1;
                        setGameState(3);
                    } else if (savedStates[lastTile] == 2 || savedStates[lastTile] == 14) {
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

                    DifficultyLevel.open(getLine(0, 24), 0);
                    setGameState(27);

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
                    menuY = 73;
                    initMenu(3);
                    menuBaseY = 0;
                    cursorIndex = 1;
                   
                    break;
                case 2:
                    // When byte 15 is 1, all eight levels are listed. Otherwise saved progress and
                    // settings are loaded, with any zero setting replaced by 30.
                    if (saveData[15] == 1) {

                        cursorIndex = 0;
                        queueSize = 8;

                        setGameState(19);

                        break;
                    }

                    levelIndex2 = saveData[14];

                    defaultVolume = (byte) readShort(saveData, 44);

                    if (defaultVolume == 0) {
                        defaultVolume = 30;
                    }

                    defaultMusicVolume = (byte) readShort(saveData, 46);

                    if (defaultMusicVolume == 0) {
                        defaultMusicVolume = 30;
                    }

                    defaultSoundMode = readShort(saveData, 48);
                    difficulty2 = saveData[8];

                    fallCount = readShort(saveData, 32);
                    distance = fallCount;

                    setGameState(30);

                    break;
                case 5:
                    setGameState(4);
                    cursorIndex = 0;
                    break;
                case 6:
                    cursorIndex = 0;
                    setGameState(5);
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
                    menuY = 25;
                    initMenu(3);
                    menuBaseY = 12;
                    cursorIndex = 1;
                    break;

                case 11:

                    if (hero2 != null) {
                        hero2.resume();
                    }

                    if (lastSelected == 21) {
                        setGameState(21);
                        cameraLock = 48;
                    } else {
                        setGameState(8);
                    }

                    // On resume, tracks 1 and 9 are replayed by id, any other track goes through
                    // restartMusic, and -1 plays nothing.
                    if (musicId == 1) {

                        playSound(1, 1);
                       
                    } else if (musicId == 9) {
                        playSound(9, 1);
                       
                    } else if (musicId != -1) {

                        restartMusic();
                       
                    }

                    gridDirty = true;

                    break;
               
                case 4:
                    // From state 14 the current menu is pushed so back can pop to it; elsewhere
                    // state 3 is entered instead.
                    if (gameState == 14) {
                        pushState();
                    } else {
                        setGameState(3);
                    }

                    initMenu(4);

                    break;
                case 8:
                    if (gameState == 14) {
                        pushState();
                    } else {
                        exitRequested = false;
                        setGameState(28);
                    }
                    menuY = 13;
                    initMenu(3);
                    menuBaseY = 8;
                    cursorIndex = 1;
                    break;
                case 7:
                    setGameState(6);
                    break;
                case 97:
                    // Cycles difficulty 0, 1, 2. Level 2 is skipped back to 0 unless byte 0x45 is
                    // set, so 1 goes to 0 when it is clear.
                    difficulty2 = (difficulty2 + 1) % 3;
                    if (difficulty2 == 2 && saveData[0x45] == 0) {
                        difficulty2 = 0;
                    }
                    
                    writeByte(saveData, 8, difficulty2);
                    saveOrLoadRecord(true);
                    break;
                case 1:
                    // If a record is pending, new game first asks for confirmation with
                    // exitRequested set, so confirming there also ends in state 29.
                    if (isRecordPending()) {
                        menuY = 69;
                        initMenu(3);
                        menuBaseY = 87;
                        exitRequested = true;
                        setGameState(28);
                        cursorIndex = 1;
                        break;
                    }

                    levelIndex2 = 0;

                    distance = 0;
                    fallCount = 0;

                    writeShort(saveData, 32, (short) distance);

                    writeByte(saveData, 14, levelIndex2);
                    writeByte(saveData, 15, 0);
                    saveOrLoadRecord(true);
                    defaultVolume = 30;
                    defaultMusicVolume = 30;
                    defaultSoundMode = 0;
                    setGameState(29);

                    break;
                case 87:
                    menuY = 69;
                    initMenu(3);
                    menuBaseY = 87;
                    exitRequested = false;
                    setGameState(28);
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
                    DifficultyLevel.openDefault();
                    setGameState(27);

                    break;
                case 117:
                    // Resets progress and defaults in memory only; nothing is written to saveData
                    // here.
                    levelIndex2 = 0;
                    distance = 0;
                    fallCount = 0;
                    difficulty2 = 1;

                    defaultVolume = 30;
                    defaultMusicVolume = 30;
                    defaultSoundMode = 0;

                    setGameState(9);

                    break;
                case 113:
                    stateTimer = 0;
                    setGameState(22);
                    break;

              
            }
        } 
    }
}
