/*
 * Drives the loading sequence and the per-frame drawing of a 320x240 screen, with all state held
 * in static fields shared across the class. runStage is called repeatedly, using inputDelay as its
 * step counter and frameTimer to count calls within a step. Those steps open resource packs, build
 * sprites and text, read saved bytes into saveData and finally hand off through handleKey. During
 * play, updateSpeed raises baseSpeed as distance crosses distanceThresholds, and renderHud paints
 * speed, score or distance, target health, the timer and messages over the frame. drawTileRows
 * copies tiles from animF/animG into the wrapped back buffer and drawMap puts them on screen, so
 * animF, animG, animIndex, mapWidth and, on three-frame levels, gridData must be set first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameScreen
extends GameCanvas implements Runnable {
    /**
     * Compared against 8 in renderHud, together with GameCanvas.state, to decide whether the item
     * icons are drawn.
     */
    public static int currentScreen;
    /**
     * Null until runStage step 1 fills it with one string per text index of the text pack.
     */
    private static String[] textTable = null;
    private static Sprite textRenderer;
    static Sprite backgroundLayer;
    private static Sprite iconBox;
    private static Sprite cursorBox;
    /**
     * Allocated with 74 slots in step 1 and filled per slot; renderHud checks slots 56, 12 and 10
     * for null before using some of them.
     */
    public static Sprite[] sprites;
    public static Sprite[] hudSprites;
    private static Graphics screenGraphics;
    public static Actor hero2;
    public static int activeIndex = -1;
    public static int cameraX;
    public static int cameraY;
    public static int frameCounter;
    public static int cameraY2;
    public static int gameSubMode;
    public static int itemIndex;
    public static int difficulty = 2;
    public static int levelIndex2;
    /**
     * Index 4 is shown as "count/scoreLimit" on three-frame levels and is clamped to zero before
     * drawing.
     */
    public static int[] scores = new int[6];
    public static int scoreLimit = 0;
    /**
     * Read modulo hiScoreIndex in renderHud; the lowest set bit of the chosen entry picks the
     * iconFrameB frame.
     */
    public static int[] hiScores = new int[5];
    public static int hiScoreIndex = 0;
    public static int lastScoreIndex = 0;
    public static int difficulty2 = 0;
    public static boolean autoScroll = false;
    public static int panelTarget;
    private static Actor cachedSprite;
    /**
     * Kept from 30 to 105 in steps of 15 by updateSpeed; renderHud uses baseSpeed / 15 - 1 as a
     * frame, so 30 gives 1 and 105 gives 6.
     */
    public static byte baseSpeed = 30;
    /**
     * Incremented once per updateSpeed call; renderHud clamps it to 0..Short.MAX_VALUE before
     * showing it.
     */
    public static int distance = 0;
    public static int heightIndex;
    public static String heightLabel;
    /**
     * Counts down once per renderHud frame while heightLabel is shown; a negative value is never
     * decremented, so the label stays up until it is replaced.
     */
    public static int messageTimer;
    /**
     * The gauge value, shown up to 100; menuFocus holds an amount not yet added and comboTimer
     * counts frames down to the gauge's end.
     */
    public static int comboCount = 0;
    public static int menuFocus = 0;
    public static int comboTimer = 0;
    /**
     * Phase of the timer panel: 1 slides it in, 2 holds it, 3 slides it out and 0 hides it, with
     * dialogIndex as its x position.
     */
    public static int dialogCount = 0;
    public static int dialogIndex;
    /**
     * Seconds for the timer; multiplied by 1000, it is reduced by targetB, treated as elapsed
     * milliseconds.
     */
    public static int exitIndex = -1;
    public static int targetB = -1;
    /**
     * Milliseconds dialogText stays on screen, reduced by GameCanvas.frameMillis on each frame it
     * is drawn.
     */
    public static int boundsMode = 0;
    public static String dialogText = null;
    private static Graphics backGraphics;
    public static Character hero;
    public static int mapWidth;
    /**
     * One tile id byte per map cell; 255 marks a cell that drawTileRows skips.
     */
    private static byte[] animF;
    /**
     * Two flip bits per map cell, four cells per byte, most significant pair first.
     */
    private static byte[] animG;
    /**
     * 512 bytes, cleared in step 4 before the saved record is read into it.
     */
    static byte[] saveData;
    public static int displayLines;
    /**
     * The current step of runStage; 7 or more matches no case, so further calls do nothing.
     */
    private static int inputDelay = 0;
    /**
     * Both tables have four entries, so only the lowest four bits of an item mask can pick an
     * icon.
     */
    private static int[] iconFrameA = new int[]{10, 12, 9, 11};
    private static int[] iconFrameB = new int[]{15, 17, 14, 16};
    private static long frameTimer = 0;
    private static int idleTimer;
    /**
     * Copied from saveData bytes 129..131 by loadStarCounts.
     */
    private static int[] achievementFlags = new int[3];
    /**
     * Must stay ascending; the speed level is the index of the highest threshold not above
     * distance.
     */
    private static int[] distanceThresholds = new int[]{0, 100, 200, 400, 600, 800};
    private static int gridSelect = -1;
    /**
     * A negative value makes drawTileRows map buffer rows straight to map rows; otherwise it is
     * the 20-row block being scrolled.
     */
    public static int cameraStep = -1;
    private static int gridHover = -1;
    private static int bonusTally = -1;
    /**
     * Indexed by levelIndex2, so that must stay 0..7; a value of 3 selects the wrapped gridData
     * mode and the score HUD.
     */
    static final int[] animLengths = new int[]{4, 3, 4, 4, 3, 4, 4, 4};
    /**
     * A 17 by 13 ring of map indexes; 17 columns and 13 rows of 20 px cover 340x260, a tile more
     * than the screen each way.
     */
    private static int[][] gridData;
    private static int gridCount;
    private static int curTileId;
    private static int curTileFlags;
    private static int flipOffsetX;
    private static int flipOffsetY;
    private static int animIndex;
    public static int animFrame;
    /**
     * Set from saveData byte 10 in step 4.
     */
    private static boolean bufferDirty;

    // Loading sequence: each call advances one step, some steps fall through to the next.
    private static void runStage() throws RecordStoreException {
        // Steps 1 and 5 have no break, so they fall into the next step in the same call; steps 2,
        // 3 and 6 stay until frameTimer passes its count.
        switch (inputDelay) {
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
                GameScreen.iconBox.paintFrame(screenGraphics, 0, 160, 120, 0, 0, 0);
                ++inputDelay;
                // Reset here because step 1 falls straight into step 2, whose wait starts counting
                // at this value.
                frameTimer = 0;
                break;
            }
            case 1: {
                GameScreen.sprites = new Sprite[74];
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
                short[] myAnimFSpriteCoords = (short[])GameCanvas.readPackData(2);
                GameScreen.textRenderer.setCharMap(myAnimFSpriteCoords);
                GameScreen.backgroundLayer.setCharMap(myAnimFSpriteCoords);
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
                ++inputDelay;
            }
            case 2: {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 320, 240);
                GameScreen.iconBox.paintFrame(screenGraphics, 0, 160, 120, 0, 0, 0);
                // frameTimer is compared before it is incremented, so values 0..19 wait and the
                // 21st call advances.
                if (frameTimer++ >= 20) {
                    ++inputDelay;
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
                GameScreen.iconBox.paintFrame(screenGraphics, 1, 160, 120, 0, 0, 0);
                GameScreen.drawText(GameScreen.backgroundLayer, 2, GameScreen.getLine(0, 63), 160, 140, 320, 240, 0, 17);
                if (frameTimer++ >= 20) {
                    ++inputDelay;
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
                GameScreen.drawText(GameScreen.backgroundLayer, 2, GameScreen.getLine(0, 65), 160, 120, 310, 240, 0, 3);
                ++inputDelay;
                // Cleared first, so any byte the record does not supply reads as zero.
                for (int i = 0; i < 512; ++i) {
                    GameScreen.saveData[i] = 0;
                }
                GameScreen.saveOrLoadRecord(false);
                bufferDirty = GameScreen.saveData[10] != 0;
                difficulty2 = GameScreen.saveData[8];
                // The store is created if absent; with no records, difficulty2 starts at 1 and is
                // written back to byte 8.
                RecordStore recordStore = RecordStore.openRecordStore("/ASBR", true);
                if (recordStore.getNumRecords() <= 0) {
                    difficulty2 = 1;
                    GameCanvas.writeSaveByte(GameScreen.saveData, 8, (byte)difficulty2);
                }
                // difficulty2 is reduced modulo 3, and 2 is kept only if byte 69 is nonzero; a
                // stored 5 becomes 2, then 0 when byte 69 is 0.
                if ((difficulty2 %= 3) == 2 && GameScreen.saveData[69] == 0) {
                    difficulty2 = 0;
                    break;
                }
                break;
            }
            case 5: {
                // No break: step 6 runs in the same call.
                GameScreen.loadSprites();
                ++inputDelay;
            }
            case 6: {
                GameScreen.loadStarCounts();
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 320, 240);
                drawText(backgroundLayer, 2, getLine(0, 65), 160, 120, 310, 240, 0, 3);
                // Post-increment again: the first call waits and the second advances.
                if (frameTimer++ >= 1) {
                    ++inputDelay;
                    frameTimer = 0;
                    // Effect is initialised before handleKey(23), which ends the sequence;
                    // inputDelay is then 7.
                    Effect.init(GloftASBR.instance, GloftASBR.display, 320, 240);
                    handleKey(23);
                    break;
                }
            }
        }
    }

    /**
     * Bytes are signed, so a stored value of 128..255 reads as negative and becomes 0; for example
     * 0x80 reads as -128.
     */
    private static void loadStarCounts() {
        for (int i = 0; i < 3; ++i) {
            byte value;
            achievementFlags[i] = (value = saveData[i + 129]) > 0 ? value : 0;
        }
    }

    /**
     * Forwards the width and anchor with offset 0 and limit -1; height and style are accepted but
     * not passed on.
     */
    private static int drawText(Sprite sprite, int sprD, String string, int x, int y, int width, int height, int style, int anchor) {
        return GameScreen.drawGlyphs(sprite, sprD, string, x, y, width, 0, anchor, -1);
    }

    /**
     * breakWords returns an array whose element 0 is the line count, and the whole array goes to
     * drawPage; a null string draws nothing and returns 0 without changing the palette.
     */
    private static int drawGlyphs(Sprite sprite, int sprD, String string, int x, int y, int width, int offset, int anchor, int limit) {
        if (string == null) {
            return 0;
        }
        short[] myAnimFSpriteCoords;
        short lineCount = (myAnimFSpriteCoords = GameScreen.breakWords(sprite, string, width))[0];
        sprite.setPalette(sprD);
        sprite.drawPage(GameScreen.screenGraphics, string, myAnimFSpriteCoords, x, y, offset, 100, anchor, limit);
        return lineCount;
    }

    public static void resetState() {
        panelTarget = 0;
        autoScroll = false;
        idleTimer = 120;
    }

    /**
     * Recomputes the level on every call. At distance 250, level 2 (threshold 200) gives 30 + 2 *
     * 15 = 60; at 800 or more, level 5 gives 105, after which the first check returns at once.
     * Below 100 the speed is left as it is.
     */
    public static void updateSpeed() {
        ++distance;
        if (baseSpeed >= 105) {
            return;
        }
        if (baseSpeed < 30) {
            baseSpeed = 30;
        }
        int level = GameScreen.distanceThresholds.length - 1;
        while (level > 0 && distance < GameScreen.distanceThresholds[level]) {
            --level;
        }
        if (level == 0 || distance < GameScreen.distanceThresholds[level]) {
            return;
        }
        byte previousSpeed = baseSpeed;
        if (baseSpeed <= 105) {
            Character.setSpeedLevel(baseSpeed = (byte)(30 + level * 15));
            // Only a rise triggers showSpeedUp, so later calls that set the same speed again stay
            // quiet.
            if (previousSpeed < baseSpeed) {
                Character.showSpeedUp(baseSpeed);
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
        cachedSprite.setAnim(0);
        cachedSprite.posX = 0;
        cachedSprite.posY = 0;
        GameScreen.heightIndex = 0;
    }

    /**
     * bl suppresses only the item icons; the rest of the HUD is drawn either way.
     */
    private static void renderHud(boolean bl) {
        String string;
        if (baseSpeed == 0) {
            baseSpeed = 30;
        }
        Character.setSpeedLevel(baseSpeed);
        GameScreen.sprites[12].paintAnimFrame(screenGraphics, 2, baseSpeed / 15 - 1, 2, 30, 0, 0, 0);
        GameScreen.hudSprites[4].paintAnimFrame(GameScreen.screenGraphics, 8 + displayLines, 0, 22, 30, 0, 0, 0);
        // The clip shows part of animation 6 as a bar whose width is Character.speeds[1] * 11 /
        // 15, so a value of 60 gives 44 px.
        screenGraphics.setClip(43, 6, Character.speeds[1] * 11 / 15, 20);
        sprites[12].paintAnimFrame(screenGraphics, 6, baseSpeed / 15 - 1, 2, 30, 0, 0, 0);
        // The full clip is restored so later drawing is not cut to the bar.
        screenGraphics.setClip(0, 0, 320, 240);
        // Three-frame levels show the score counter and combo gauge; other levels show progress
        // through the distance thresholds.
        if (animLengths[GameScreen.levelIndex2] == 3) {
            GameScreen.sprites[56].setPalette(0);
            GameScreen.sprites[56].setPalette(0);
            GameScreen.sprites[56].paintAnimFrame(screenGraphics, 0, GameCanvas.tick % GameScreen.sprites[56].getFrameCount(0), 260, 10, 0, 0, 0);
            backgroundLayer.setPalette(0);
            if (scores[4] < 0) {
                scores[4] = 0;
            }
            GameScreen.backgroundLayer.drawString(GameScreen.screenGraphics, new StringBuffer().append(scores[4]).append("/").append(GameScreen.scoreLimit).toString(), 272, 5, 20, true);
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
                if (menuFocus > 0) {
                    if (menuFocus < 3) {
                        comboCount += menuFocus;
                        menuFocus = 0;
                    } else {
                        comboCount += 3;
                        menuFocus -= 3;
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
                    GameScreen.sprites[12].paintAnimFrame(screenGraphics, 5, GameCanvas.tick % sprites[12].getFrameCount(5), 20 - slide, 180, 0, 0, 0);
                } else {
                    GameScreen.sprites[12].paintAnimFrame(screenGraphics, 3, 0, 20 - slide, 180, 0, 0, 0);
                }
                // The marker moves from y 180 at 0 to y 64 at 100 or more; a combo of 50 puts it
                // at 64 + 58 = 122.
                sprites[12].paintAnimFrame(screenGraphics, 4, 0, 10 - slide, 64 + 116 * (100 - shownCombo) / 100, 0, 0, 0);
            }
        } else if (animLengths[GameScreen.levelIndex2] != 3 && GameScreen.sprites[56] != null && GameScreen.levelIndex2 < 8) {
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
            GameScreen.backgroundLayer.drawString(GameScreen.screenGraphics, string, 318, 4, 24, true);
            // The icon sits 10 px left of the text, using the width drawString just stored, and
            // bobs 1 px with tick parity.
            GameScreen.sprites[12].paintAnimFrame(GameScreen.screenGraphics, 7, 0, 318 - Sprite.lastStringWidth - 10, 13 + GameCanvas.tick % 2, 0, 0, 0);
        }
        // Health bar above the current target.
        if (!Character.isLocked() && Actor.target != null && Actor.target.hitPoints > 0) {
            // Targets of type 73 or 11 use 80 as full health and all others 20. The red fill is
            // scaled to 40 px, so 10 of 80 draws 5 px, 70 px above the target's screen position.
            int maxHp = 20;
            if (Actor.target.type == 73) {
                maxHp = 80;
            } else if (Actor.target.type == 11) {
                maxHp = 80;
            }
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawRect(Actor.target.posX - cameraX, Actor.target.posY - cameraY - 70, 42, 5);
            screenGraphics.setColor(0xFF0000);
            screenGraphics.fillRect(Actor.target.posX - cameraX + 1, Actor.target.posY - cameraY - 70 + 1, Actor.target.hitPoints * 40 / maxHp, 4);
        }
        if (!bl && animLengths[GameScreen.levelIndex2] != 3 && hero.isActive() && (hero2 == null || hero2 != null && (hero.flags & 0x200) != 0) && (GameCanvas.state == 21 && currentScreen == 8 || GameCanvas.state == 8) && GameScreen.sprites[12] != null) {
            switch (lastScoreIndex) {
                case 0: {
                    GameScreen.sprites[12].paintAnimFrame(screenGraphics, 8, 0, 290, 222, 0, 0, 0);
                    GameScreen.sprites[12].paintAnimFrame(screenGraphics, 13, 0, 310, 212, 0, 0, 0);
                    // The lowest set bit of selectedItem picks the first icon; the next hiScores
                    // entry in cycle order picks the second.
                    GameScreen.sprites[12].paintAnimFrame(screenGraphics, iconFrameA[lowestSetBit(Character.selectedItem)], 0, 290, 222, 0, 0, 0);
                    if (hiScoreIndex > 1) {
                        GameScreen.sprites[12].paintAnimFrame(screenGraphics, iconFrameB[lowestSetBit(hiScores[(lowestSetBit(Character.selectedItem) + 1) % hiScoreIndex])], 0, 310, 212, 0, 0, 0);
                        break;
                    }
                    break;
                }
                case 1: {
                    // Resets the flag to 0 and draws the second icon without the hiScoreIndex > 1
                    // check, so hiScoreIndex must be above zero here or the modulo throws.
                    lastScoreIndex = 0;
                    GameScreen.sprites[12].paintAnimFrame(screenGraphics, 8, 0, 290, 222, 0, 0, 0);
                    GameScreen.sprites[12].paintAnimFrame(screenGraphics, 13, 0, 310, 212, 0, 0, 0);
                    GameScreen.sprites[12].paintAnimFrame(screenGraphics, iconFrameA[lowestSetBit(Character.selectedItem)], 0, 290, 222, 0, 0, 0);
                    GameScreen.sprites[12].paintAnimFrame(screenGraphics, iconFrameB[lowestSetBit(hiScores[(lowestSetBit(Character.selectedItem) + 1) % hiScoreIndex])], 0, 310, 212, 0, 0, 0);
                    break;
                }
            }
        }
        // time is in milliseconds: the full exitIndex seconds while sliding in, otherwise that
        // amount less targetB, held at 0 in phase 2.
        int time = 0;
        if (dialogCount == 1) {
            // Slides in 10 px per frame until x 100, then holds, with targetB reset to 0.
            if ((dialogIndex += 10) > 100) {
                dialogIndex = 100;
                dialogCount = 2;
                targetB = 0;
            }
            time = exitIndex * 1000;
        } else if (dialogCount == 3) {
            // Slides out 20 px per frame until x -40, then hides.
            if ((dialogIndex -= 20) < -40) {
                dialogIndex = -40;
                dialogCount = 0;
                targetB = 0;
            }
            time = exitIndex * 1000 - targetB;
        } else if (dialogCount == 2 && (time = exitIndex * 1000 - targetB) < 0) {
            time = 0;
        }
        if (dialogCount >= 1) {
            // 83450 ms gives 450 ms and 83 s, so 1 minute 23 seconds and "01:23:45".
            int millis = time % 1000;
            int minutes = (time /= 1000) / 60;
            int seconds = time % 60;
            string = new StringBuffer().append(GameScreen.padTwoDigits(minutes)).append(":").append(GameScreen.padTwoDigits(seconds)).append(":").append(GameScreen.padTwoDigits(millis / 10)).toString();
            String title = GameScreen.getLine(0, 78);
            // Level 7 shows text 122 as the title instead of text 78.
            if (GameScreen.levelIndex2 == 7) {
                title = GameScreen.getLine(0, 122);
            }
            backgroundLayer.setPalette(0);
            GameScreen.backgroundLayer.drawString(GameScreen.screenGraphics, title, dialogIndex, 30, 0, true);
            GameScreen.backgroundLayer.drawString(GameScreen.screenGraphics, string, dialogIndex, 50, 0, true);
        }
        if (heightLabel != null && messageTimer != 0) {
            screenGraphics.setColor(0);
            // The bottom 40 px are blanked first so the label does not mix with the scene.
            screenGraphics.fillRect(0, 200, 320, 40);
            GameScreen.drawText(GameScreen.textRenderer, 0, heightLabel, 160, 202, 320, 240, 0, 17);
            if (messageTimer > 0) {
                --messageTimer;
            }
            if (messageTimer == 0) {
                heightLabel = null;
            }
        }
        // The text stays while the countdown is zero or above; once it goes negative, dialogText
        // is cleared.
        if (GameScreen.boundsMode >= 0 && dialogText != null) {
            backgroundLayer.setPalette(0);
            GameScreen.backgroundLayer.drawString(GameScreen.screenGraphics, dialogText, 160, 218, 17, true);
            GameScreen.boundsMode -= GameCanvas.frameMillis;
        } else {
            dialogText = null;
        }
        // Only hero states 295 and 303 draw an effect, using animations 29 and 41 of sprites[10]
        // at the hero's effect position in screen coordinates.
        if (Character.effect != null && (GameScreen.hero.state == 303 || GameScreen.hero.state == 295) && sprites[10] != null) {
            if (GameScreen.hero.state == 295) {
                GameScreen.sprites[10].paintAnimFrame(GameScreen.screenGraphics, 29, GameScreen.hero.effectFrame, GameScreen.hero.effectX - cameraX, GameScreen.hero.effectY - cameraY, 0, 0, 0);
            } else {
                GameScreen.sprites[10].paintAnimFrame(GameScreen.screenGraphics, 41, GameScreen.hero.effectFrame, GameScreen.hero.effectX - cameraX, GameScreen.hero.effectY - cameraY, 0, 0, 0);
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
     * row; otherwise rows come from 20-row blocks selected by animFrame / 20 and the block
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
                // example, i 45, animFrame 100 and cameraStep 2 give 5 + (5 - 1 - 2) * 20 = 45.
                if (i >= bonusTally && i < bonusTally + 20) {
                    j = i % 20 + (GameScreen.animFrame / 20 - 1 - GameScreen.cameraStep) * 20;
                } else {
                    j = i % 20 + (GameScreen.animFrame / 20 - 1 - GameScreen.gridHover) * 20;
                }
                // A negative row is folded into 0..19, so -25 becomes -5 and then 15.
                if (j < 0 && (j %= 20) < 0) {
                    j += 20;
                }
            }
            for (int l = x1; l <= x2; ++l) {
                int i2 = l % 17;
                // On three-frame levels the map index is stored in gridData, so drawMap can find
                // which cell sits in that buffer slot.
                if (animLengths[levelIndex2] == 3) {
                    if (k < 0) {
                        k += 13;
                    }
                    gridData[i2][k] = l + j * GameScreen.animIndex;
                }
                Graphics graphics = backGraphics;
                int index = l + j * animIndex;
                int x = i2 * 20;
                int y = k * 20;
                // Empty cells are skipped, leaving whatever the buffer already held at that slot.
                if ((GameScreen.animF[index] & 0xFF) == 255) continue;
                curTileId = animF[index] & 0xFF;
                // Two flip bits per tile, four tiles packed in each byte.
                curTileFlags = animG[index >> 2] & 0xFF;
                // For index 6 this reads animG[1] shifted right by (3 - 2) * 2 = 2, taking bits 2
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
                cursorBox.paintFrame(graphics, curTileId, x + flipOffsetX, y + flipOffsetY, curTileFlags, 0, 0);
            }
        }
    }

    /**
     * Turns the pixel rectangle into tile ranges. A negative y is lowered by 20 before dividing
     * because division truncates toward zero, so y -5 gives row -1 rather than 0. With x 30 and
     * width 320, columns run 1..17 and drawing starts at x -10.
     */
    public static void drawMap(Graphics graphics, int x, int y, int width, int height) {
        if (y < 0) {
            y -= 20;
        }
        int firstCol = x / 20;
        int firstRow = y / 20;
        int lastCol = (x + width - 1) / 20;
        int lastRow = (y + height - 1) / 20;
        graphics.setClip(0, 0, 320, 240);
        if (y < 0) {
            y += 20;
        }
        x = firstCol * 20 - x;
        // Walks column by column, advancing 20 px per tile on each axis.
        for (int i = firstCol; i <= lastCol; ++i) {
            int drawY = firstRow * 20 - y;
            for (int j = firstRow; j <= lastRow; ++j) {
                // Three-frame levels look up the map index that drawTileRows stored for the
                // wrapped slot; other levels use column plus row times mapWidth.
                if (animLengths[levelIndex2] == 3) {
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

}
