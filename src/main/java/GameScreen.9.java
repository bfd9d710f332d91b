/*
 * Builds a game level step by step, tears it down again, and answers tile and distance queries,
 * with all level-wide state held in static fields. createLevelStep is called with step numbers
 * counting up from 1. Each call does one chunk of work: save-derived defaults, the off-screen
 * buffer, maps, layer sprites, script parsing, sprite marking, per-sprite loading, tinting, frame
 * data and objects. It returns true only once the step number passes 91. unloadLevel drops that
 * state again, while initLevel resets actors and restores values either from saveData or from the
 * defaults. readData and readMap fill the collision and tile maps that getTile reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends GameCanvas implements Runnable {
    static Sprite sharedSprite;
    private static Sprite tilesetSprite;
    private static Sprite backdropSprite;
    private static Sprite overlaySprite;
    public static Sprite[] sprites;
    public static Sprite[] hudSprites;
    private static Graphics graphics;
    public static Actor primaryActor;
    public static Actor actorB;
    /**
     * Cleared by nothing shown here; initLevel only looks up the actor at index when index is
     * greater than zero, so the initial -1 means no lookup.
     */
    public static Actor selected = null;
    public static int index = -1;
    public static int gameState;
    public static int subState;
    public static int frameCount;
    public static int stateTimer;
    public static int combo;
    public static int status;
    public static boolean active;
    public static boolean paused;
    public static Actor focus;
    public static int levelIndex2;
    private static boolean levelReady = false;
    /**
     * Six score slots; initLevel fills slots 0, 2, 3, 4 and 5 from fixed saveData offsets when
     * resuming.
     */
    public static int[] scores = new int[6];
    private static int actorCount = 0;
    private static boolean resumed = false;
    private static Actor linkedActor;
    /**
     * Starts at 30, but initLevel always overwrites it, either from saveData offset 28 or from
     * defaultSpeed.
     */
    public static byte speed = 30;
    public static byte gravityB = 30;
    /**
     * Set in step 1 from saveData offset 44, falling back to 30 when the stored value is zero or
     * negative; initLevel copies it into speed for fresh starts.
     */
    private static byte defaultSpeed = 30;
    private static byte defaultGravity = 30;
    private static int defaultDistance = 0;
    public static int distance = 0;
    public static Actor actorC;
    public static int dialogMode = 0;
    public static int dialogIdx;
    public static int dialogId = -1;
    public static int extraCount;
    private static int defaultExtraCount;
    public static int messageState = 0;
    public static String messageText = null;
    private static Image image;
    private static Graphics imageGraphics;
    /**
     * Only created for level type 3, as a 17 by 13 grid of indices into collisionMap that getTile
     * wraps into.
     */
    private static int[][] tileGrid;
    private static boolean bufferDirty;
    public static Character player;
    public static Actor myLevelMap;
    /**
     * Sizes actorArray, and unloadLevel walks exactly this many slots when clearing it.
     */
    public static int actorArrayLimit = 650;
    public static Actor[] actorArray = new Actor[actorArrayLimit];
    /**
     * Indexed by level number; levelTypes and the four-per-level layerSpriteIds table must use the
     * same indexing.
     */
    private static String[] levelPaths = {"/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13"};
    private static String[] backgroundPaths = {"/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13"};
    /**
     * Per-level type: type 3 gets a 340 by 260 buffer, a tileGrid, wrap-around tile lookup and no
     * tile layer map, while type 4 may load a separate overlay layer.
     */
    static final int[] levelTypes = {4, 3, 4, 4, 3, 4, 4, 4};
    public static final int[] kindSprites;
    public static final int[] kind56Sprites;
    public static final int[] kind67Sprites;
    public static final int[] kind46Sprites;
    public static final int[] kind7Sprites;
    public static final int[] kind9Sprites;
    private static int[] frameDataSprites;
    private static int[] frameDataCounts;
    private static byte[] layerSpriteIds;
    private static byte[] dataB;
    /**
     * One flag per sprite id from 0 to 73, set in step 9 and read by steps 10 to 83 to decide
     * which sprites to load.
     */
    private static int[] spriteNeeded;
    public static int mapW;
    public static int mapH;
    public static int pixelWidth;
    public static int pixelHeight;
    private static byte[] tileLayerMap;
    private static byte[] tileLayerData;
    private static byte[] overlayMap;
    private static byte[] overlayData;
    private static byte[] collisionMap;
    private static byte[] mapSpriteTiles;
    private static byte[] mapSprite;
    private static int mapSpriteX;
    public static int mapSpriteY;
    private static int mapSpriteWidth;
    /**
     * Per script, per entry: a byte copy of that entry from the script resource, with two extra
     * trailing bytes holding, low byte first, the offset of its command lines.
     */
    public static byte[][][] AztecDoor;
    private static short[] scriptIds;
    public static int[][] AztecDoor_2;
    /**
     * Read as 16-bit values at fixed offsets (16 to 52 plus two per level) and as single bytes at
     * 76 to 79.
     */
    static byte[] saveData;
    static int stageScreenIndex;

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

                resumed = false;

                defaultDistance = GameScreen.readShort(saveData, 32);
                defaultSpeed = (byte) GameScreen.readShort(saveData, 44);
                // A stored value of zero or below would give no usable speed, so 30 is used
                // instead.
                if (defaultSpeed <= 0) defaultSpeed = 30;
                distance = defaultDistance;
                speed = defaultSpeed;

                GameCanvas.loadLevelResources("/14", levelIndex2 + 1);
                return false;

            } else if (step == 2) {
                if (image == null) {
                    // The buffer is created only once and reused while non-null; type 3 levels get
                    // a buffer 20 pixels larger on each side.
                    if (levelTypes[levelIndex2] != 3) image = Image.createImage(320, 240);
                    else image = Image.createImage(340, 260);

                    if (levelTypes[levelIndex2] == 3) {
                        tileGrid = new int[17][13];
                    }
                }

                // bufferDirty is raised so the buffer gets redrawn after the image or its graphics
                // change.
                if (imageGraphics == null) imageGraphics = image.getGraphics();
                bufferDirty = true;
                return false;

            } else if (step == 3) {
                readData(levelIndex2);
                return false;
            } else if (step < 8) {
                // steps 4 to 7 load the layer sprites of the level
                int layerStep = step - 4;
                if (levelTypes[levelIndex2] == 2) {
                    if (layerStep == 0) {
                        GameCanvas.loadResources("/15");
                        // layerSpriteIds holds four ids per level: slot 0 is the tileset, slot 1
                        // the backdrop and slot 2 the overlay, so level 3 uses entries 12 to 15.
                        tilesetSprite = loadSprite(layerSpriteIds[levelIndex2 << 2]);
                        if (levelTypes[levelIndex2] == 3) {
                            backdropSprite = loadSprite(layerSpriteIds[(levelIndex2 << 2) + 1]);
                        }
                        bufferDirty = true;
                        GameCanvas.releaseResources();
                        tilesetSprite.setFrame(0);
                        tilesetSprite.setRegion(0, 0, -1, -1);
                        backdropSprite.setFrame(0);
                        backdropSprite.setRegion(0, 0, -1, -1);
                        backdropSprite.finish(true);
                    }
                } else if (layerStep == 0) {
                    // These resources stay open through the next layer step, which releases them
                    // after loading the backdrop.
                    GameCanvas.loadResources("/15");
                    if (levelTypes[levelIndex2] == 3) {
                        overlaySprite = loadSprite(layerSpriteIds[(levelIndex2 << 2) + 2]);
                    } else {
                        tilesetSprite = loadSprite(layerSpriteIds[levelIndex2 << 2]);
                        if (levelTypes[levelIndex2] == 4) {
                            // When the overlay id equals the tileset id, overlaySprite is set to
                            // null, so layer step 2 finishes only the tileset instead of preparing
                            // the same sprite twice.
                            if (layerSpriteIds[levelIndex2 << 2] != layerSpriteIds[(levelIndex2 << 2) + 2]) {
                                overlaySprite = loadSprite(layerSpriteIds[(levelIndex2 << 2) + 2]);
                            } else {
                                overlaySprite = null;
                            }
                        }
                    }
                } else if (layerStep == 1) {
                    if (levelTypes[levelIndex2] == 3) {
                        backdropSprite = loadSprite(layerSpriteIds[(levelIndex2 << 2) + 1]);
                    } else {
                        // Non-type-3 levels pick their backdrop by level number: 5 uses sprite 0,
                        // 2 and 3 use sprite 5, and all others use sprite 11.
                        if (levelIndex2 == 5) {
                            backdropSprite = loadSprite(0);
                        } else if (levelIndex2 != 3 && levelIndex2 != 2) {
                            backdropSprite = loadSprite(11);
                        } else {
                            backdropSprite = loadSprite(5);
                        }
                        // the backdrop is drawn once into the buffer image and then released
                        imageGraphics.setClip(0, 0, 320, 240);
                        backdropSprite.draw(imageGraphics, 0, 0, 0, 0, 0, 0);
                        // After being drawn into the buffer, the backdrop sprite is no longer
                        // needed for non-type-3 levels.
                        backdropSprite = null;
                    }
                    bufferDirty = true;
                    GameCanvas.releaseResources();
                } else if (layerStep == 2) {
                    // Type 3 finishes the overlay layer here, and everything else finishes the
                    // tileset; type 4 additionally finishes a distinct overlay below.
                    if (levelTypes[levelIndex2] == 3 && overlaySprite != null) {
                        overlaySprite.setFrame(0);
                        overlaySprite.setRegion(0, 0, -1, -1);
                        overlaySprite.finish(true);
                    } else {
                        tilesetSprite.setFrame(0);
                        tilesetSprite.setRegion(0, 0, -1, -1);
                        tilesetSprite.finish(true);
                    }
                    if (levelTypes[levelIndex2] == 4 && overlaySprite != null) {
                        overlaySprite.setFrame(0);
                        overlaySprite.setRegion(0, 0, -1, -1);
                        overlaySprite.finish(true);
                    }
                } else if (layerStep == 3 && levelTypes[levelIndex2] == 3) {
                    backdropSprite.setRegion(0, 0, -1, -1);
                    backdropSprite.finish(true);
                }
                // Collection runs after every layer step so that large sprite data freed in one
                // step is reclaimed before the next one loads more.
                System.gc();
                return false;
            } else if (step == 8) {
                // The screen clip and graphics clip are set to a one-pixel area off screen while
                // the level data loads in this step.
                GameCanvas.clipScreen(0, 0, 320, 240);
                graphics.setClip(-1, -1, 1, 1);
                GameCanvas.setCanvasMode(4, false);

                int level = levelIndex2;
                // From the level resource, entry 0 holds the object records and entry 7 the script
                // block.
                GameCanvas.loadResources(levelPaths[level]);

                byte[] objects = GameCanvas.readResource(0);

                byte[] scriptData = GameCanvas.readResource(7);

                GameCanvas.releaseResources();

                // Kept so step 9 can scan the object records without reloading the resource.
                dataB = objects;

                // split the script block into one byte array per entry; the last two bytes
                // of each array hold the offset of its command lines
                int pos = 0;
                // The script count is a single signed byte, so more than 127 scripts would read as
                // negative and no script would be parsed.
                short scriptCount = (short) scriptData[pos++];
                AztecDoor = new byte[scriptCount][][];
                scriptIds = new short[scriptCount];
                AztecDoor_2 = new int[scriptCount][];
                for (int script = 0; script < scriptCount; script++) {
                    // A 16-bit id read low byte first: for example, bytes 0x34 then 0x12 give
                    // 0x1234, which is 4660.
                    scriptIds[script] = (short) ((scriptData[pos] & 255) + ((scriptData[pos + 1] & 255) << 8));
                    pos += 2;
                    // The entry count is also a single byte; the two bytes after it are skipped.
                    byte entryCount = scriptData[pos++];
                    pos += 2;

                    AztecDoor[script] = new byte[entryCount][];
                    AztecDoor_2[script] = new int[entryCount];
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
                                // commandLength, and lower ones are sized by the switch; since
                                // opcode is a byte, the high range covers 100 to 127.
                                if (opcode >= 100) pos += commandLength(opcode);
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
                        AztecDoor[script][entry] = new byte[length + 2];
                        AztecDoor_2[script][entry] = linesStart - start;
                        System.arraycopy(scriptData, start, AztecDoor[script][entry], 0, length);

                        // The offset is stored low byte then high byte; for a type 2 entry the
                        // offset is 6, giving trailing bytes 6 and 0.
                        AztecDoor[script][entry][length] = (byte) AztecDoor_2[script][entry];
                        AztecDoor[script][entry][length + 1] = (byte) (AztecDoor_2[script][entry] >> 8);
                    }
                }

            } else if (step == 9) {
                // These resources stay open through the per-sprite loading steps and are released
                // in step 87.
                GameCanvas.loadResources("/3");

                // mark the sprites needed by the objects of the level
                for (int id = 0; id < 74; id++) {
                    spriteNeeded[id] = 0;
                }
                short[] params = new short[25];
                int pos = 0;

                // Each record is a count byte followed by that many 16-bit params, where params[0]
                // is the object kind; the high byte is not masked, so bytes 0x2C then 0x01 give
                // 300 and a high byte above 127 gives a negative value.
                for (actorCount = 0; pos < dataB.length; ) {
                    int paramCount = dataB[pos++];

                    for (int param = 0; param < paramCount; param++) {
                        params[param] = (short) ((dataB[pos++] & 255) + (dataB[pos++] << 8));
                    }

                    // For these kinds, the sprite comes from a per-kind table indexed by another
                    // param; all other kinds use kindSprites, where -1 means no sprite.
                    if (params[0] == 67) spriteNeeded[kind67Sprites[params[7]]] = 1;
                    else if (params[0] == 46) spriteNeeded[kind46Sprites[params[10]]] = 1;
                    else if (params[0] == 7) spriteNeeded[kind7Sprites[params[8]]] = 1;
                    else if (params[0] == 56) spriteNeeded[kind56Sprites[params[7]]] = 1;
                    else if (params[0] == 9) spriteNeeded[kind9Sprites[params[8]]] = 1;
                    else if (params[0] < kindSprites.length && kindSprites[params[0]] != -1)
                        spriteNeeded[kindSprites[params[0]]] = 1;
                    // actorCount counts only records of the listed kinds, and it is reset to zero
                    // when the loop starts.
                    if (params[0] == 11 || params[0] == 73 || params[0] == 17 || params[0] == 23
                            || params[0] == 47 || params[0] == 50 || params[0] == 54 || params[0] == 64
                            || params[0] == 56 || params[0] == 30) actorCount++;
                }

                // These sprites are marked whatever objects the level contains, and sprite 71
                // follows sprite 55.
                spriteNeeded[59] = 1;
                spriteNeeded[61] = 1;

                if (spriteNeeded[55] == 1) spriteNeeded[71] = 1;
                spriteNeeded[5] = 1;
                spriteNeeded[10] = 1;
                if (levelTypes[levelIndex2] == 3) {
                    spriteNeeded[15] = 1;
                    spriteNeeded[30] = 1;
                    spriteNeeded[44] = 1;
                    spriteNeeded[17] = 1;
                }
                spriteNeeded[56] = 1;
                spriteNeeded[46] = 1;
                spriteNeeded[50] = 1;
                spriteNeeded[53] = 1;
                spriteNeeded[12] = 1;
                // Sprite 47 is unmarked last, overriding any object that asked for it.
                spriteNeeded[47] = 0;

            } else if (step < 84) {
                // steps 10 to 83 load one sprite each
                int id = step - 10;
                if (spriteNeeded[id] == 1) {
                    sprites[id] = loadSprite(id);
                    if (id == 27 && levelIndex2 == 5) sprites[id].setFrame(1);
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
                        if (levelTypes[levelIndex2] == 3) {
                            for (int frame = 0; frame < sprites[id].frameCount; frame++)
                                sprites[id].setRegion(frame, 0, -1, -1);

                            sprites[id].finish(true);
                            return false;
                        } else if (id == 70) {
                            sprites[id].setRegion(0, 2, 9, -1);

                        } else if (id == 62) {
                            sprites[id].setRegion(0, 39, 49, -1);

                        } else if (id == 31) {
                            sprites[id].setRegion(0, 20, 22, -1);
                            sprites[id].setRegion(0, 0, 2, -1);

                        } else sprites[id].setRegion(0, 0, -1, -1);
                        // Only single-frame sprites are finished here; multi-frame ones keep their
                        // regions open.
                        if (sprites[id].frameCount < 2 && id != 70 && id != 62)
                            sprites[id].finish(true);
                    }
                }
            } else if (step == 84) {

                // These sprites are loaded even if step 9 left them unmarked.
                if (levelTypes[levelIndex2] != 3) {
                    if (sprites[5] == null) sprites[5] = loadSprite(5);
                    if (sprites[10] == null) sprites[10] = loadSprite(10);
                }
                if (sprites[9] == null) sprites[9] = loadSprite(9);

                if (sprites[43] == null) {
                    sprites[43] = loadSprite(43);
                    // Sprite 43 is replaced by the tinted sprite that tintSprite returns, whereas
                    // sprite 46 below keeps its own reference.
                    sprites[43] = tintSprite(sprites[43], 1, 80, false);
                }
                if (levelTypes[levelIndex2] == 3) {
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
                    tintSprite(sprites[46], 0, 55, false);
                }
                if (sprites[50] != null) {
                    sprites[50].setPose(0, 1);
                    tintSprite(sprites[50], 0, 80, true);
                }
                if (sprites[53] != null) {
                    sprites[53].setPose(0, 0);
                    tintSprite(sprites[53], 0, 90, true);
                }
                if (sprites[41] != null) tintSprite(sprites[41], 0, 55, false);
                // This closes the resources opened in step 9.
                GameCanvas.releaseResources();
                System.gc();

            } else if (step == 88) {
                System.gc();

            } else if (step == 89) {

                // Sprite 55 takes its frame 0 data from resource 0 of its own resource file.
                if (sprites[55] != null) {
                    GameCanvas.loadResources("/5");
                    sprites[55].setFrameData(0, GameCanvas.readResource(0));
                    GameCanvas.releaseResources();
                }

            } else if (step == 90) {
                GameCanvas.loadResources("/4");
                // Sprite frameDataSprites[n] receives frameDataCounts[n] frames, read from
                // resources 0 upward, so every listed sprite reads from the start of the same
                // resource file.
                for (int n = 0; n < frameDataSprites.length; n++) {
                    for (int frame = 0; frame < frameDataCounts[n]; frame++) {
                        if (sprites[frameDataSprites[n]] != null)
                            sprites[frameDataSprites[n]].setFrameData(frame, GameCanvas.readResource(frame));
                    }
                }
                GameCanvas.releaseResources();

            } else if (step == 91) {
                // Objects are created last, after every sprite they may refer to has been loaded.
                loadObjects(false);

            } else if (step > 91) return true;

        } catch (Exception exception) {
            // A failing step prints its exception and reports not done, just as a normal
            // unfinished step does.
            exception.printStackTrace();
            new StringBuffer().append("ERROR while creating level : ").append(exception).append(" during step : ").append(step).toString();
        }
        return false;
    }

    private static void unloadLevel() {
        // Objects are cleared before the maps and sprites they may refer to are dropped.
        clearObjects();
        dataB = null;
        myLevelMap = null;
        image = null;
        imageGraphics = null;

        Actor.clearActors();
        AztecDoor = null;
        scriptIds = null;
        AztecDoor_2 = null;
        System.gc();

        clearMaps();
        messageState = 0;
        messageText = null;
        tilesetSprite = null;
        backdropSprite = null;
        overlaySprite = null;
        if (linkedActor != null) {
            linkedActor.frameData = null;
            linkedActor = null;
        }
        // Sprites 11, 12, 18, 19, 20, 43 and 56 survive unloading; all others are dropped.
        for (int i = 0; i < 74; i++) {

            if (sprites[i] != null && i != 12 && i != 11 && i != 56 && i != 43 && i != 18 && i != 19 && i != 20) sprites[i] = null;
        }

        for (int i = 0; i < actorArrayLimit; i++) {
            if (actorArray[i] != null) {
                actorArray[i].frameData = null;
                actorArray[i] = null;
            }
        }

        // Frame data on focus and on actorArray entries is cleared before the reference itself is
        // dropped.
        if (focus != null) focus.frameData = null;
        focus = null;
        levelReady = false;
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
        if (fromSave) flags = player.stateFlags;
        else {
            stopSound();
        }

        clearObjects();

        loadObjects(fromSave);

        // When resuming, if either bit 256 or bit 16 was set, bit 256 is set again on the player.
        if (fromSave && (((flags & 256) != 0 || (flags & 16) != 0)))
            player.stateFlags |= 256;

        // All static Character references are cleared so none point at actors from before the
        // reload.
        Character.attached = null;
        Character.carried = null;
        Character.lastHit = null;
        Character.ledge = null;
        Character.jump = null;
        Character.platform = null;
        Character.locked = false;

        primaryActor = null;
        actorB = null;
        actorC = null;

        // Only a fresh start reloads the maps; a resume keeps the ones already in memory.
        if (!fromSave) {
            clearMaps();
            System.gc();
            try {

                readData(levelIndex2);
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
                if (index > 0 && (actor = findActor(index)) != null && actor.kind == 5) {
                    actor.flags |= 16;
                    actor.refresh();
                }
                player.lives = GameScreen.readShort(saveData, 18);
                player.health = GameScreen.readShort(saveData, 20);
                player.powered = GameScreen.readShort(saveData, 22) == 1;
                Character.resumeX = GameScreen.readShort(saveData, 24);
                Character.resumeY = GameScreen.readShort(saveData, 26);
                initSlots();
                scores[0] = GameScreen.readShort(saveData, 36);
                scores[3] = GameScreen.readShort(saveData, 38);
                // The stored value is kept in units of 16: a stored 3 becomes 48.
                scores[2] = GameScreen.readShort(saveData, 40) << 4;
                scores[4] = GameScreen.readShort(saveData, 42);
                // One value per level, two bytes apart: level 3 reads offset 58.
                scores[5] = GameScreen.readShort(saveData, 52 + (levelIndex2 << 1));
                speed = (byte) GameScreen.readShort(saveData, 28);
                gravityB = (byte) GameScreen.readShort(saveData, 30);
                distance = GameScreen.readShort(saveData, 32);
                extraCount = (byte) GameScreen.readShort(saveData, 34);
                dialogId = GameScreen.readShort(saveData, 50);
                // Byte 79 is read as a single flag; bytes 76 onward hold one switch state per
                // entry.
                Actor.globalSwitch = (saveData[79] != 0);

                for (int n = 0; n < Actor.switchStates.length; n++)
                    Actor.switchStates[n] = saveData[76 + n] != 0;
                // A stored dialog is reopened, and dialogIdx starts at -40.
                if (dialogId != -1) {
                    dialogMode = 1;
                    dialogIdx = -40;
                }

            } else {
                resetScores();
                startStage(levelIndex2);

                speed = defaultSpeed;
                distance = defaultDistance;
                gravityB = defaultGravity;
                extraCount = defaultExtraCount;

            }
        } else {
            resetScores();
            startStage(levelIndex2);

            GameScreen.writeShort(saveData, 16, (short) 0);

            speed = defaultSpeed;
            gravityB = defaultGravity;
            distance = defaultDistance;
            extraCount = defaultExtraCount;

        }
        // Speed is passed to Character only after both branches have settled it.
        Character.setSpeed(speed);
        resetCamera();

        createPlayer();
        // The camera is reset and the player created before the key handler and the stage screen
        // run.
        handleKey(8);

        if (stageScreenIndex >= 0) openStageScreen();
    }

    /**
     * Reads a map resource and sets mapW and mapH from the size resource that follows it.
     */
    private static byte[] readMap(int resource) {
        byte[] map = GameCanvas.readResource(resource);
        byte[] size = GameCanvas.readResource(resource + 1);
        // Width and height are 16-bit values, low byte first, from the size resource: bytes 0x40
        // then 0x01 give 320.
        mapW = ((size[0] & 255) + ((size[1] & 255) << 8));
        mapH = ((size[2] & 255) + ((size[3] & 255) << 8));

        new StringBuffer().append("map width  : ").append(mapW).toString();
        new StringBuffer().append("map height : ").append(mapH).toString();
        return map;
    }

    private static void readData(int level) {
        GameCanvas.loadResources(backgroundPaths[level]);
        if (levelTypes[level] != 2) {
            // The backdrop map is read first, so mapW and mapH are briefly its size; they are
            // copied to mapSpriteX and mapSpriteY before the level maps overwrite them.
            mapSpriteTiles = readMap(8);

            mapSprite = GameCanvas.readResource(10);
        }
        mapSpriteX = mapW;
        mapSpriteY = mapH;
        GameCanvas.releaseResources();
        GameCanvas.loadResources(levelPaths[level]);
        // The collision map sets mapW and mapH; any later map read here overwrites them with its
        // own size.
        collisionMap = readMap(1);
        if (levelTypes[levelIndex2] != 3) {
            tileLayerMap = readMap(4);

            tileLayerData = GameCanvas.readResource(6);
        }
        if (levelTypes[level] == 4 || levelTypes[levelIndex2] == 3) {
            overlayMap = readMap(11);
            overlayData = GameCanvas.readResource(13);
            mapSpriteWidth = mapW;
        }
        // Tiles are 20 pixels square, so a map 64 tiles wide is 1280 pixels wide.
        pixelWidth = mapW * 20;
        pixelHeight = mapH * 20;
        GameCanvas.releaseResources();
        // Collision value -1 is turned into 0 so that lookups never return -1.
        for (int n = 0; n < collisionMap.length; n++) {
            if (collisionMap[n] == -1) collisionMap[n] = 0;
        }
    }

    private static void clearMaps() {
        tileLayerMap = null;
        tileLayerData = null;
        overlayMap = null;
        overlayData = null;
        collisionMap = null;
        mapSpriteTiles = null;
        mapSprite = null;
    }

    /**
     * Returns the tile of map cell (x, y); cells outside the map give 20.
     */
    public static int getTile(int x, int y) {
        // Cells left of, right of or below the map return 20; a cell above the map returns 0 on
        // type 3 levels and 20 on others.
        if (x < 0 || x >= mapW || y >= mapH) return 20;

        if (levelTypes[levelIndex2] == 3) {
            if (y < 0) return 0;
        } else if (y < 0) return 20;

        if (levelTypes[levelIndex2] == 3) {
            // Type 3 maps wrap every 17 columns and 13 rows through tileGrid, so cell (20, 5)
            // reads grid cell (3, 5).
            int x2 = x % 17;
            int y2 = y % 13;
            return collisionMap[tileGrid[x2][y2]];
        } else return collisionMap[x + y * mapW];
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

}
