/*
 * Runs one tick of behaviour for every game object. update() first advances 8.8 fixed-point
 * motion, then dispatches on kind to a behaviour, and finally recomputes bounds and copies facing
 * into flags. Most behaviours are state machines keyed on state: they test bounds and hitBox
 * rectangles against GameState.player and move to a new state through setAction. Actors share
 * information through statics such as focus, leader, pathBuffer and levelTime, and through
 * GameState's player, tile map and save buffer. Tile lookups divide pixel coordinates by 20, so
 * one map cell covers 20 by 20 pixels.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Each actor is one world object: kind chooses which branch of update runs for it, and state holds
 * its current action code, which the code here changes through setAction.
 */
public final class Actor implements Entity {
    // 8.8 fixed-point horizontal position
    public int fixedX;
    // 8.8 fixed-point vertical position
    private int fixedY;
    /**
     * Bit flags. Bit 0 is rewritten from facingLeft at the end of every update. Kind 9 sets 0x10
     * while its mode is nonzero. Kind 17 state 28 will not attach the player while 0x100 is set,
     * and kind 15 state 20 reacts only while 0x80 is clear.
     */
    public int flags;
    /**
     * Starts at -1. Kind 9 reads it after its state switch and drops child when it equals 8.
     */
    private int previousAction = -1;
    /**
     * Current action code, -1 until an action is set. Each kind gives the numbers its own meaning.
     */
    public int state = -1;
    public int frame;
    public int animFrame;
    private int hitFlag;
    /**
     * Collision rectangle with horizontal edges at indices 0 and 2 and vertical edges at 1 and 3.
     * Index 3 is the lower edge, because the row above it is found as bounds[3] / 20 - 1.
     */
    public int[] bounds;
    /**
     * Attack rectangle laid out like bounds. When indices 0 and 2 are equal the box has zero
     * width, and the stomp and hit checks below treat it as inactive.
     */
    public int[] hitBox;
    /**
     * When true, bounds are recomputed at the end of each update. Kind 15 sets it on every tick.
     */
    private boolean dirty;
    public TextRenderer sprite;
    /**
     * Companion or spawned actor. Several kind 9 states drop this reference, and whether it is
     * null changes what kind 9 states 11 and 15 do.
     */
    public Actor child;
    /**
     * Actor that this one pushes, orbits or holds. When it is null it is looked up from
     * targetIndex or linkId.
     */
    public Actor target;
    public Actor parent;
    /**
     * Velocity in 8.8 units per tick: 2048 moves 8 pixels per tick and 512 moves 2. Positive
     * values increase X.
     */
    public int velocityX;
    private int velocityY;
    /**
     * Added to the velocity after the position step and then zeroed, so an acceleration lasts one
     * tick unless it is set again.
     */
    private int accelX;
    private int accelY;
    /**
     * Whole-pixel position. update derives it from the fixed-point value each tick, and a direct
     * write by other code is carried into fixedX at the next update.
     */
    public int posX;
    public int posY;
    private boolean jumpQueued = false;
    /**
     * Per-sprite value that the checkpoint passes to saveSprite. A sprite holding -98 is left out
     * of the save.
     */
    public int frameCount;
    /**
     * Copied into bit 0 of flags at the end of update. Several kind 9 states pair a true value
     * with a positive velocityX, so check each state's sign rule before changing it.
     */
    public boolean facingLeft;
    public int deltaX;
    /**
     * Selects the branch of update's dispatch switch. A kind without a case gets only the motion
     * step and the flag update.
     */
    public int kind;
    public int countdown;
    /**
     * For kind 9 the patrol states set it to 0, seeing the player or partner sets it to 1, and the
     * idle state sets it to 2. The shared tail of kind 9 sets or clears flag 0x10 from it.
     */
    public int mode;
    /**
     * Refreshed each tick by computeGroundType for kind 9. The value 6 enables carrying the
     * player, and 0 changes how state 32 leaves and whether the player reacts in mode 1.
     */
    private int groundType;
    /**
     * Set to 0 when a kind 9 actor dies or ends a throw. State 41 reads it to choose between
     * falling and resuming.
     */
    public int health;
    /**
     * Set the first time state 3 runs. From then on the patrol turn-around test in states 2 and 3
     * applies every tick.
     */
    private boolean charging = false;
    /**
     * General tick counter whose meaning depends on kind and state, for example the pause before a
     * patrol turn or the hold time in kind 17 state 1.
     */
    public int counter;
    /**
     * Passed as the second argument when a kind 9 hit hurts the player. Set to -1 when the player
     * grabs the actor.
     */
    private int climbTicks;
    /**
     * The kind 9 patrol uses it as the leftward range in tiles; kind 17 state 28 uses it as the
     * orbit angle.
     */
    private int angle;
    /**
     * The kind 9 patrol uses it as the rightward range in tiles; kind 17 state 28 adds it to angle
     * every tick.
     */
    public int blinkCount;
    /**
     * Orbit radius in pixels for kind 17 state 28. For kind 16 a value of zero selects
     * updateState2.
     */
    public int radius;
    /**
     * Serves three uses: the patrol anchor X in pixels for kind 9, a countdown in state 35, and
     * the kind searched for as an orbit target in kind 17 state 28.
     */
    public int linkId;
    /**
     * Code passed to GameState.indexOfCode to start a session. For kind 5 state 4 the value -1
     * opens screen 15 instead, and a kind 9 actor carries the player only while this is 0.
     */
    private int flashTimer;
    /**
     * Kind looked up with findSpriteByKind. The value -1 means there is nothing to look up.
     */
    private int targetIndex;
    /**
     * Zero picks player action 134 and own state 13; any other value picks 135 and 14.
     */
    private int attackVariant;
    /**
     * Element 1 is a meter. Pickups raise it by bounceSpeeds and clamp it at GameState.barMax, and
     * kind 5 state 4 changes screen only while it is above 0.
     */
    public static int[] pathBuffer;
    /**
     * When non-null, kind 5 state 8 and kind 17 states 4 and 5 act on the player even without
     * canBuild.
     */
    public static Actor leader;
    public static Actor selected;
    /**
     * Points at the kind 9 actor in state 6. It is cleared when that actor finishes or starts
     * falling in state 30.
     */
    public static Actor focus;
    private static int[] actionKeys = {74, 75, 76, 65568, 65568};
    /**
     * Read right after resolveCollisions in kind 9 states 13 and 14. A value of exactly 20 shifts
     * the actor and the player one tile right (leftClearance likewise shifts them left).
     */
    private static int rightClearance;
    private static int leftClearance;
    public static boolean canBuild;
    private static boolean onGround;
    public static final int[] tileIndexTable = {0, 1, 2, 3, 4, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, -1,
            -1, -1, 25, 0, 26, -1, -1};
    public static Graphics canvas;
    private int jumpTimer = 0;
    private static boolean airborne;
    private static boolean walkingLeft;
    private static boolean insideWall;
    private static boolean rightBoundary;
    private static boolean airAttack;
    private static boolean burning;
    private static boolean traversable;
    private static boolean canClimb;
    public static int frameCounter;
    public static boolean debugDraw = false;
    private static boolean demoMode = false;
    /**
     * Reset to 0 when a kind 9 actor starts carrying the player.
     */
    private static int idleCounter = 0;
    /**
     * One-shot flag that kind 9 state 28 consumes: it clears the flag and switches to state 6.
     */
    private static boolean bossDefeated = false;
    private static boolean canFire = false;
    private static boolean nearExit = false;
    public static int keyCount;
    public static int currentLevel;
    private static Actor[] actorPool = new Actor[32];
    public static int extraLives;
    /**
     * While false, kind 9 actors call stompRivals at the end of their tick. Kind 9 state 8 clears
     * it when freezeWorld is set.
     */
    private static boolean collected = false;
    /**
     * When set, kind 9 state 8 switches to screen 13 and resets GameState.subState.
     */
    private static boolean freezeWorld = false;
    /**
     * While set, a kind 9 actor does not spawn its companion when the player stands behind it.
     */
    public static boolean blockInput = false;
    /**
     * Amount a pickup adds to pathBuffer[1], indexed by GameState.menuIndex.
     */
    private static int[] bounceSpeeds;
    private boolean passive = false;
    /**
     * Per-menuIndex values that kind 15 state 16 copies into cooldownA; cooldownBTable does the
     * same for cooldownB.
     */
    public static final int[] delayTable;
    public static final int[] cooldownBTable;
    /**
     * A nonzero value blocks grabbing the player and the held or pressed inputs that require 0.
     * The checkpoint saves it at offset 24.
     */
    public static int levelTime;
    public static int cooldownA;
    public static int cooldownB;
    /**
     * Saved at offset 22 by the checkpoint. It is a separate value from GameState.cameraX, which
     * kind 9 states 13 and 14 move.
     */
    public static int cameraX;

    /**
     * One tick: the motion step, then the kind's behaviour, then bounds and facing bookkeeping.
     * Behaviours see this tick's new posX and posY, but a velocity they set only moves the actor
     * on the next call.
     */
    public final void update() {
        // Folds any direct write to posX or posY made since the last tick into the fixed-point
        // value, keeping the fraction. Example: fixedX 0x1280 is pixel 18 plus half a pixel; if
        // posX was set to 20, (20 - 18) << 8 adds 0x200 and gives 0x1480.
        this.fixedX += (this.posX - (this.fixedX >> 8)) << 8;
        this.fixedY += (this.posY - (this.fixedY >> 8)) << 8;
        // Position moves by the velocity before the acceleration is added, so an acceleration set
        // during a behaviour first shows in position on the tick after next.
        this.fixedX += this.velocityX;
        this.fixedY += this.velocityY;
        this.velocityX += this.accelX;
        this.velocityY += this.accelY;
        // Acceleration is used up here, so a state that wants steady acceleration must set it
        // again every tick.
        this.accelX = 0;
        this.accelY = 0;
        // Whole pixels are the fixed value shifted down 8 bits. The arithmetic shift rounds toward
        // negative infinity, so -0x80 gives -1, not 0.
        this.posX = this.fixedX >> 8;
        this.posY = this.fixedY >> 8;
        // per-kind behaviour
        dispatch:
        switch (this.kind) {
            // Kinds with a helper method delegate to it, while kinds 2, 5, 9, 15 and 17 run
            // inline. Inside those, break dispatch leaves this outer switch at once: for kind 9 it
            // skips the shared checks after the inner switch, and for kind 17 it skips the closing
            // stompRivals.
            case 0:
                updateAction();
                break;
            case 1:
                scanForTargets();
                break;
            case 2: {
                // Checkpoint. The first tick the player overlaps it, progress is written into
                // saveBuffer at fixed offsets and the actor removes itself, so it fires once.
                Actor self = this;
                if (boundsOverlap(bounds, GameState.player.bounds)) {
                    GameState.checkpointX = GameState.bonusB;
                    // Offset 14 holds the highest stage reached; it is raised here and never
                    // lowered.
                    if (GameState.readByte(GameState.saveBuffer, 14) < GameState.stage) {
                        GameState.writeByte(GameState.saveBuffer, 14, GameState.stage);
                    }
                    GameState.writeShort(GameState.saveBuffer, 15, (short) self.deltaX);
                    GameState.writeShort(GameState.saveBuffer, 16, (short) self.posX);
                    GameState.writeShort(GameState.saveBuffer, 18, (short) self.posY);
                    GameState.writeShort(GameState.saveBuffer, 20, (short) (GameState.player.facingLeft ? 1 : 0));
                    GameState.writeShort(GameState.saveBuffer, 22, (short) cameraX);
                    GameState.writeShort(GameState.saveBuffer, 24, (short) levelTime);
                    GameState.writeShort(GameState.saveBuffer, 32, (short) GameState.playerStats[0]);
                    GameState.writeShort(GameState.saveBuffer, 34, (short) GameState.playerStats[3]);
                    // The stat is divided by 1000 to fit in a short, so 123456 is stored as 123.
                    GameState.writeShort(GameState.saveBuffer, 36, (short) (GameState.playerStats[2] / 1000));
                    GameState.writeShort(GameState.saveBuffer, 38, (short) GameState.playerStats[4]);
                    GameState.writeShort(GameState.saveBuffer, 26, (short) GameState.barMax);
                    GameState.writeShort(GameState.saveBuffer, 28, (short) GameState.barValue);
                    GameState.writeShort(GameState.saveBuffer, 30, (short) GameState.bonusA);
                    GameState.removeSprite(self);
                    GameState.animTick = 0;

                    // Every remaining sprite is saved with its frameCount, except those marked
                    // -98.
                    for (int i = 0; i < GameState.spriteCount; i++) {
                        if (GameState.spriteList[i] != null && GameState.spriteList[i].frameCount != -98) {
                            GameState.saveSprite(GameState.spriteList[i], GameState.spriteList[i].frameCount);
                        }
                    }
                    // Slots whose state is -99 are marked -99 in buffer. Each slot takes 14
                    // entries, so slot 3 writes buffer[42].
                    for (int i = 0; i < GameState.slotCount; i++) {
                        if (GameState.slotStates[i] == -99) {
                            GameState.buffer[i * 14] = -99;
                        }
                    }
                }
                break;
            }
            case 3:
                updateState();
                break;
            case 4:
                runState();
                break;
            case 5: {
                // Kind 5 is a trigger whose state decides what touching it does.
                Actor self = this;
                switch (state) {
                    case 4:
                        if (boundsOverlap(GameState.player.bounds, self.bounds)) {
                            // With flashTimer -1 it opens screen 15 and stays in place, but only
                            // while the player state is not 54 and pathBuffer[1] is positive. Any
                            // other code starts the session for that code and removes the trigger.
                            if (self.flashTimer == -1) {
                                if (GameState.player.state != 54 && pathBuffer[1] > 0) {
                                    GameState.setScreen(15);
                                }
                            } else {
                                GameState.startSession(GameState.indexOfCode(self.flashTimer));
                                GameState.removeSprite(self);
                            }
                        }
                        break;
                    case 8:
                        // This door also needs canBuild, a leader, or player state 33 or 61. The
                        // player takes the door's facing, and bit 0 of the player's flags is set
                        // to match at once rather than on the player's next update.
                        if (boundsOverlap(GameState.player.bounds, self.bounds) && (canBuild || leader != null
                                || GameState.player.state == 33 || GameState.player.state == 61)) {
                            GameState.player.facingLeft = self.facingLeft;
                            if (self.facingLeft) {
                                GameState.player.flags |= 1;
                            } else {
                                GameState.player.flags &= ~1;
                            }
                            GameState.startSession(GameState.indexOfCode(self.flashTimer));
                            GameState.removeSprite(self);
                        }
                        break;
                    case 10:
                        // Screen 12 is requested on every tick the trigger spends in state 10.
                        GameState.setScreen(12);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 6:
                updateCollision();
                break;
            case 7:
                handleHold();
                break;
            case 8:
                reactToPlayer();
                break;
            case 9: {
                // Kind 9 is an enemy state machine that patrols, chases, carries, grabs and
                // throws. Bounds are recomputed first so every test this tick uses the position
                // just integrated.
                Actor self = this;
                computeBounds();
                switch (self.kind) {
                    case 9: {
                        // Horizontal speed is cleared every tick, so a state moves the actor only
                        // by setting velocityX again each tick. The value set here is applied at
                        // the top of the next update.
                        self.velocityX = 0;
                        // The state cases set these flags and the shared checks after the inner
                        // switch read them. A state that ends with break dispatch skips those
                        // checks entirely.
                        boolean finished = false;
                        boolean canHit = true;
                        boolean checkStomp = false;
                        boolean checkRetreat = false;
                        boolean checkFlee = false;
                        // With the player behind it, the flee and retreat checks start enabled;
                        // individual states may switch them off.
                        if (!self.isFacing(GameState.player)) {
                            checkFlee = true;
                            checkRetreat = true;
                        }
                        self.groundType = self.computeGroundType();
                        switch (self.state) {
                            // Idle: no motion, mode 2, and flag 0x80 set once the animation has
                            // played through.
                            case 0:
                            case 67:
                                if (self.child != null) {
                                    self.child = null;
                                }
                                self.velocityX = 0;
                                self.velocityY = 0;
                                self.mode = 2;
                                if (self.isLastFrame()) {
                                    self.flags |= 0x80;
                                }
                                break dispatch;
                            case 1:
                            case 31:
                                // In mode 0 facingLeft becomes true when the player is to the
                                // right. A true facingLeft then gives +2048, which moves the actor
                                // 8 pixels per tick to the right.
                                if (self.mode == 0) {
                                    self.facingLeft = GameState.player.posX - self.posX > 0;
                                }
                                if (self.state == 31) {
                                    self.velocityX = self.facingLeft ? 2048 : -2048;
                                } else {
                                    self.velocityX = self.facingLeft ? 2048 : -2048;
                                }
                                // At the end of the animation it enters state 30, the falling
                                // state further down.
                                if (self.isLastFrame()) {
                                    self.setAction(30);
                                }
                                break dispatch;
                            // Patrol: state 3 walks and state 2 stands. Only state 3 sets a speed
                            // (2 pixels per tick), so state 2 stays still because of the reset
                            // above.
                            case 2:
                            case 3:
                                self.mode = 0;
                                if (self.state == 3) {
                                    self.charging = true;
                                    self.velocityX = self.facingLeft ? -512 : 512;
                                    self.counter = 20;
                                }
                                if (self.charging) {
                                    // The range is counted in whole tiles from linkId. Example:
                                    // linkId 100 and posX 20 give (20 - 100) / 20 = -4, which is
                                    // past a leftRange of 3 while facing left, so it turns.
                                    // Division truncates, so posX 85 gives 0 and the first partial
                                    // tile never counts.
                                    int leftRange = self.angle;
                                    int rightRange = self.blinkCount;
                                    // turn around at walls, ledges or the ends of the patrol range
                                    if (self.wallAhead() || !self.hasFloor()
                                            || (self.posX - self.linkId) / 20 < -leftRange && self.facingLeft
                                            || (self.posX - self.linkId) / 20 > rightRange && !self.facingLeft) {
                                        // Each tick a turn condition holds, it stands in state 2
                                        // and counts down counter. At 0 it resets counter to 20,
                                        // walks again in state 3 and reverses, so with counter
                                        // starting at 20 a turn pauses about 21 ticks.
                                        self.setAction(2);
                                        if (self.counter > 0) {
                                            self.counter--;
                                        } else {
                                            self.counter = 20;
                                            self.setAction(3);
                                            self.facingLeft = !self.facingLeft;
                                        }
                                    }
                                }
                                checkFlee = true;
                                // Carry check: groundType 6, the player in state 26, 24, 47 or 39,
                                // and the player's lower edge above this actor's vertical
                                // midpoint. The shift applies to the sum, so edges 40 and 80 give
                                // a midpoint of 60.
                                if (self.groundType == 6
                                        && (GameState.player.state == 26 || GameState.player.state == 24
                                                || GameState.player.state == 47 || GameState.player.state == 39)
                                        && GameState.player.bounds[3] < self.bounds[1] + self.bounds[3] >> 1) {
                                    // Only with flashTimer 0 is the player snapped to the top
                                    // centre of bounds and this actor switched to state 28. The
                                    // fixed-point copies are set as well, so the next motion step
                                    // adds no offset and no fraction.
                                    if (self.flashTimer == 0) {
                                        GameState.player.setAction(117);
                                        idleCounter = 0;
                                        self.velocityY = 0;
                                        self.velocityX = 0;
                                        GameState.player.posY = self.bounds[1];
                                        GameState.player.posX = self.bounds[0] + self.bounds[2] >> 1;
                                        GameState.player.fixedY = GameState.player.posY << 8;
                                        GameState.player.fixedX = GameState.player.posX << 8;
                                        self.setAction(28);
                                    }
                                    // The contact hit is suppressed whenever the carry condition
                                    // holds, even when flashTimer prevents the carry itself.
                                    canHit = false;
                                }
                                // Mode 1 starts when carrying, when not passive and the player is
                                // visible, or when the partner is in state 6 or 12 and visible.
                                if (self.state == 28 || !self.passive && self.isTargetVisible(GameState.player)
                                        || GameState.partner != null
                                                && (GameState.partner.state == 6 || GameState.partner.state == 12)
                                                && self.isTargetVisible(GameState.partner)) {
                                    self.mode = 1;
                                }
                                // If the player is behind it, within 40 pixels across and 20 up or
                                // down, facing the same way, and input is not blocked, it spawns
                                // companion 4 and leaves the state case early, skipping
                                // clearLinked.
                                if (!self.isFacing(GameState.player) && Math.abs(self.posX - GameState.player.posX) < 40
                                        && Math.abs(self.posY - GameState.player.posY) < 20
                                        && GameState.player.facingLeft == self.facingLeft && !blockInput) {
                                    self.spawnCompanion(4, 45);
                                    break;
                                }
                                self.clearLinked();
                                break;
                            // Chase: it gives up and returns to state 2 when the player is more
                            // than 70 pixels below. State 4 runs at 8 pixels per tick and state 26
                            // at 2.
                            case 4:
                            case 26:
                                if (GameState.player.posY - self.posY > 70) {
                                    self.setAction(2);
                                    break;
                                }
                                self.resolveCollisions(true);
                                checkRetreat = true;
                                checkFlee = false;
                                checkStomp = true;
                                if (self.state == 4) {
                                    self.velocityX = self.facingLeft ? -2048 : 2048;
                                } else {
                                    self.velocityX = self.facingLeft ? -512 : 512;
                                }
                                // Touching the player ends the chase in state 27 with counter 3.
                                if (boundsOverlap(GameState.player.bounds, self.bounds)) {
                                    self.counter = 3;
                                    self.setAction(27);
                                    break;
                                }
                                self.updateChase();
                                break;
                            // Holds focus while in state 6 and follows the chase only when the
                            // animation ends.
                            case 6:
                                if (GameState.player.posY - self.posY > 70) {
                                    self.setAction(2);
                                    break;
                                }
                                focus = self;
                                checkRetreat = true;
                                checkStomp = true;
                                if (self.isLastFrame()) {
                                    self.counter = 0;
                                    self.updateChase();
                                }
                                break;
                            case 8:
                                // spawnChild is called on every tick of state 8, not just once.
                                self.spawnChild(20, self.facingLeft, self.posX, self.posY);
                                if (freezeWorld) {
                                    collected = false;
                                    GameState.setScreen(13);
                                    GameState.subState = 0;
                                }
                                self.mode = 1;
                                // bounds[3] / 20 - 1 is the tile row above the one holding the
                                // lower edge; a lower edge at 59 gives row 1. The columns come
                                // from the left and right edges, and it moves only if both tiles
                                // are below 12.
                                if (GameState.getTile(self.bounds[0] / 20, self.bounds[3] / 20 - 1) < 12
                                        && GameState.getTile(self.bounds[2] / 20, self.bounds[3] / 20 - 1) < 12) {
                                    self.velocityX = self.facingLeft ? 768 : -768;
                                }
                                if (self.isLastFrame()) {
                                    self.child = null;
                                    self.setAction(27);
                                }
                                break;
                            case 9:
                            case 12:
                            // Grab window: it stands still and the stomp, retreat and hit checks
                            // all apply.
                            case 16: {
                                canHit = true;
                                checkRetreat = true;
                                checkFlee = false;
                                checkStomp = true;
                                boolean flag = self.facingLeft;
                                self.velocityX = 0;
                                // The player grabs it from state 9 when overlapping the hitBox,
                                // facing it and pressing input 49412. climbTicks becomes -1, and
                                // that value goes with later hits.
                                if (boundsOverlap(GameState.player.bounds, self.hitBox) && GameState.player.state == 9
                                        && GameState.player.isFacing(self) && GameState.isPressed(49412)) {
                                    GameState.player.applyAction(34, 0, 0, self);
                                    self.climbTicks = -1;
                                    if (self.state == 12) {
                                        self.setAction(21);
                                    } else {
                                        self.setAction(22);
                                    }
                                }
                                // When the animation ends without a grab, it clears links and
                                // resumes in state 27 with counter 20.
                                if (self.isLastFrame()) {
                                    self.clearLinked();
                                    self.setAction(27);
                                    self.counter = 20;
                                }
                                break;
                            }
                            case 11:
                            case 15:
                                // These states need tile 20 in the next column on the actor's row;
                                // without it the actor drops straight to state 12 or 16.
                                if (GameState.getTile(self.posX / 20 + 1, self.posY / 20) != 20) {
                                    if (self.state == 11) {
                                        self.setAction(12);
                                        break dispatch;
                                    }
                                    self.setAction(16);
                                    break dispatch;
                                }
                                checkRetreat = true;
                                // The first approach within 80 pixels after frame 6 shows message
                                // 50 once (tracked by av flag 1) and spawns companion 13.
                                if (self.child == null && Math.abs(self.posX - GameState.player.posX) < 80 && self.frame >= 6) {
                                    if (GameState.isAvClear(1)) {
                                        GameState.addAvFlags(1);
                                        if (GameState.setText(0, 0, 50, -1)) {
                                            GameState.setScreen(21);
                                        }
                                    }
                                    self.spawnCompanion(13, 57);
                                }
                                // With the companion present, the player within 80 pixels, not in
                                // state 65, 66 or 47, holding input 33024 and levelTime 0: the
                                // player is turned to face it and launched at 2560, which is 10
                                // pixels per tick.
                                if (self.child != null && Math.abs(self.posX - GameState.player.posX) < 80
                                        && GameState.player.state != 65 && GameState.player.state != 66
                                        && GameState.player.state != 47 && GameState.isHeld(33024) && levelTime == 0) {
                                    if (!GameState.player.isFacing(self)) {
                                        GameState.player.facingLeft = !GameState.player.facingLeft;
                                    }
                                    GameState.player.velocityX = GameState.player.facingLeft ? -2560 : 2560;
                                    self.clearLinked();
                                    self.spawnCompanion(14, 45);
                                    GameState.player.setAction(self.attackVariant == 0 ? 134 : 135);
                                    self.setAction(self.attackVariant == 0 ? 13 : 14);
                                    break dispatch;
                                }
                                // When the animation ends without that input, companion 15 is
                                // spawned and the actor falls back to state 12 or 16.
                                if (self.isLastFrame()) {
                                    self.spawnCompanion(15, 45);
                                    if (self.state == 11) {
                                        self.setAction(12);
                                        break;
                                    }
                                    self.setAction(16);
                                }
                                break;
                            case 13:
                            case 14:
                                self.resolveCollisions(true);
                                // From frame 6 on, the player is placed on this actor every tick
                                // and the camera follows.
                                if (self.frame >= 6) {
                                    self.clearLinked();
                                    GameState.player.posX = self.posX;
                                    GameState.player.posY = self.posY;
                                    self.resolveCollisions(true);
                                    if (rightClearance == 20) {
                                        GameState.player.posX = self.posX += 20;
                                    } else if (leftClearance == 20) {
                                        GameState.player.posX = self.posX -= 20;
                                    }
                                    // The camera is kept 120 pixels left of the player, so a
                                    // player posX of 300 gives 180.
                                    GameState.cameraX = GameState.player.posX - 120;
                                }
                                // At the end the throw finishes: health goes to 0, the actor
                                // enters state 23, and the player receives action 6 with code 133
                                // at this x.
                                if (self.isLastFrame()) {
                                    GameState.setScrollPos(10);
                                    self.clearLinked();
                                    self.health = 0;
                                    self.setAction(23);
                                    GameState.player.applyAction(6, 133, self.posX, self);
                                    GameState.player.clearLinked();
                                    break dispatch;
                                }
                                break;
                            case 19:
                                if (self.isLastFrame()) {
                                    self.updateChase();
                                }
                                break;
                            case 20:
                                // Player action 11 is forced on every tick until this animation
                                // ends.
                                GameState.player.setAction(11);
                                if (self.isLastFrame()) {
                                    self.setAction(27);
                                    self.mode = 1;
                                }
                                break;
                            case 21:
                            case 22: {
                                self.resolveCollisions(true);
                                checkRetreat = true;
                                self.counter = 20;
                                // The column ahead depends on facing: a true facingLeft looks one
                                // column right, matching the positive velocity below. Example:
                                // posX 65 facing left gives column 3 + 1 = 4.
                                int aheadColumn = self.posX / 20 + (self.facingLeft ? 1 : -1);
                                boolean wallAbove = false;
                                // Checks the three rows above the actor's row; any tile of 12 or
                                // more there cancels this tick's step.
                                for (int row = 1; row <= 3; row++) {
                                    if (GameState.getTile(aheadColumn, self.posY / 20 - row) >= 12) {
                                        wallAbove = true;
                                        break;
                                    }
                                }
                                if (!wallAbove) {
                                    self.velocityX = self.facingLeft ? 768 : -768;
                                }
                                if (self.isLastFrame()) {
                                    self.setAction(27);
                                }
                                break;
                            }
                            case 23:
                                // Dying: until the animation ends, break dispatch skips the shared
                                // checks. At the end it becomes state 1 over tile 19 or state 0
                                // otherwise, and finished triggers the cleanup below.
                                checkFlee = true;
                                if (self.isLastFrame()) {
                                    self.clearLinked();
                                    finished = true;
                                    if (GameState.getTile(self.posX / 20, self.posY / 20) == 19) {
                                        self.setAction(1);
                                        break;
                                    }
                                    self.setAction(0);
                                    break;
                                }
                                break dispatch;
                            case 25:
                            case 63:
                                // Same ending as state 23, except that the actor also turns around
                                // when it lands in state 0.
                                if (self.isLastFrame()) {
                                    finished = true;
                                    if (GameState.getTile(self.posX / 20, self.posY / 20) == 19) {
                                        self.setAction(1);
                                        break;
                                    }
                                    self.facingLeft = !self.facingLeft;
                                    self.setAction(0);
                                    break;
                                }
                                break dispatch;
                            case 27:
                                self.resolveCollisions(true);
                                self.clearLinked();
                                // Moves only when the two rows above the lower-edge row are clear
                                // at both edges. Setting checkStomp false after updateChase means
                                // this state never grabs the player.
                                if (GameState.getTile(self.bounds[0] / 20, self.bounds[3] / 20 - 1) < 12
                                        && GameState.getTile(self.bounds[2] / 20, self.bounds[3] / 20 - 1) < 12
                                        && GameState.getTile(self.bounds[0] / 20, self.bounds[3] / 20 - 2) < 12
                                        && GameState.getTile(self.bounds[2] / 20, self.bounds[3] / 20 - 2) < 12) {
                                    self.velocityX = self.facingLeft ? 512 : -512;
                                }
                                checkRetreat = true;
                                checkFlee = false;
                                self.updateChase();
                                checkStomp = false;
                                break;
                            case 28:
                                // Carrying: the player is pinned on top every tick and holdTimer
                                // kept at 60. This ends only when bossDefeated is set; that flag
                                // is consumed here and the actor switches to state 6.
                                if (bossDefeated) {
                                    self.setAction(6);
                                    checkFlee = false;
                                    bossDefeated = false;
                                    break;
                                }
                                checkFlee = true;
                                GameState.holdTimer = 60;
                                GameState.player.velocityY = 0;
                                GameState.player.velocityX = 0;
                                GameState.player.posY = self.bounds[1];
                                GameState.player.posX = self.bounds[0] + self.bounds[2] >> 1;
                                GameState.player.fixedY = GameState.player.posY << 8;
                                GameState.player.fixedX = GameState.player.posX << 8;
                                break;
                            case 30:
                                self.child = null;
                                self.velocityX = 0;
                                self.accelY = 1536;
                                // velocityY is reset to 5120 every tick, so the actor drops 20
                                // pixels per tick whatever accelY adds after the position step.
                                self.velocityY = 5120;
                                focus = null;
                                if (GameState.player.mode <= 1) {
                                    GameState.holdTimer = 0;
                                }
                                // Lands when its tile or the one below is 18 or more. If only the
                                // lower one is, it first moves down a tile.
                                if (GameState.getTile(self.posX / 20, self.posY / 20) >= 18
                                        || GameState.getTile(self.posX / 20, self.posY / 20 + 1) >= 18) {
                                    if (GameState.getTile(self.posX / 20, self.posY / 20) < 18
                                            && GameState.getTile(self.posX / 20, self.posY / 20 + 1) >= 18) {
                                        self.posY += 20;
                                    }
                                    // Snaps to one pixel below the top of its tile row: posY 47
                                    // becomes 41, and 67 (after the extra tile) becomes 61.
                                    self.posY = self.posY / 20 * 20 + 1;
                                    self.accelY = 0;
                                    self.accelX = 0;
                                    self.velocityY = 0;
                                    self.velocityX = 0;
                                    self.setAction(0);
                                    self.counter = 10;
                                }
                                // Without floor and away from tile 2 it keeps falling; otherwise
                                // it stops and returns to state 0 with counter 10.
                                if (!self.hasFloor() && GameState.getTile(self.posX / 20, self.posY / 20) != 2) {
                                    break dispatch;
                                }
                                self.velocityY = 0;
                                self.accelY = 0;
                                self.setAction(0);
                                self.counter = 10;
                                break dispatch;
                            case 32:
                                self.child = null;
                                // A tile of 12 or more at the left edge column sets facingLeft
                                // true; failing that, one at the right edge column sets it false.
                                // With neither, the actor reverses and falls back to state 30.
                                if (GameState.getTile(self.bounds[0] / 20, self.posY / 20) >= 12) {
                                    self.facingLeft = true;
                                } else {
                                    if (GameState.getTile(self.bounds[2] / 20, self.posY / 20) < 12) {
                                        self.facingLeft = !self.facingLeft;
                                        if (self.state >= 47) {
                                            self.setAction(64);
                                            break dispatch;
                                        }
                                        self.setAction(30);
                                        break dispatch;
                                    }
                                    self.facingLeft = false;
                                }
                                // A zero-width player hitBox counts as no attack. A real hit
                                // knocks the actor into state 1.
                                if (GameState.player.hitBox[0] != GameState.player.hitBox[2]
                                        && boundsOverlap(self.bounds, GameState.player.hitBox)) {
                                    self.setAction(1);
                                    break dispatch;
                                }
                                // At the end it leaves at 2 pixels per tick: through state 3 when
                                // groundType is 0, which also releases holdTimer, or through state
                                // 26 otherwise.
                                if (self.isLastFrame()) {
                                    if (self.groundType == 0) {
                                        GameState.holdTimer = 0;
                                        self.velocityX = self.facingLeft ? -512 : 512;
                                        self.setAction(3);
                                        break;
                                    }
                                    self.velocityX = self.facingLeft ? -512 : 512;
                                    self.setAction(26);
                                }
                                break;
                            case 33:
                                // Pushing: the target is found by targetIndex on demand and both
                                // move at 1024, 4 pixels per tick. Once isStuckInWall returns
                                // false, the target is dropped with downward speed 2560 and this
                                // actor turns back to patrol.
                                if (self.target == null && self.targetIndex != -1) {
                                    self.target = GameState.findSpriteByKind(self.targetIndex);
                                }
                                self.target.velocityX = self.velocityX = self.facingLeft ? -1024 : 1024;
                                self.target.setAction(23);
                                if (!self.target.isStuckInWall()) {
                                    self.target.setAction(10);
                                    self.target.velocityY = 2560;
                                    self.setTarget(null);
                                    self.facingLeft = !self.facingLeft;
                                    self.setAction(3);
                                }
                                break;
                            case 35:
                                if (GameState.player.mode <= 1) {
                                    GameState.holdTimer = 0;
                                }
                                self.resolveCollisions(true);
                                self.velocityX = self.facingLeft ? -2048 : 2048;
                                // Rush: linkId serves as a countdown. The post-decrement compares
                                // the old value, so linkId 2 ends the rush on the fourth tick.
                                if (self.linkId-- < 0) {
                                    self.setAction(71);
                                }
                                if (boundsOverlap(GameState.player.bounds, self.hitBox)) {
                                    self.setAction(71);
                                    GameState.player.applyAction(4, 0, 0, self);
                                }
                                // If the player holds input 65568 while overlapping, the player
                                // goes to state 160 and the actor to 36.
                                if (boundsOverlap(GameState.player.bounds, self.bounds) && GameState.isHeld(65568)) {
                                    GameState.player.setAction(160);
                                    self.setAction(36);
                                }
                                break dispatch;
                            case 36:
                                // State 36 sets its reverse speed and falls through into 71's
                                // contact damage and then 66's end check. None of the three runs
                                // the shared checks.
                                self.velocityX = self.facingLeft ? 2048 : -2048;
                            case 71:
                                if (boundsOverlap(self.bounds, GameState.player.bounds)) {
                                    GameState.player.applyAction(4, 0, 0, self);
                                }
                            case 66:
                                if (self.isLastFrame()) {
                                    GameState.holdTimer = 0;
                                    self.setAction(67);
                                }
                                break dispatch;
                            case 38:
                                // Rides the tile 5 row at its centre: a bounds[1] of 45 gives posY
                                // 50.
                                self.posY = self.bounds[1] / 20 * 20 + 10;
                                if (GameState.getTile(self.posX / 20, self.posY / 20) == 5) {
                                    self.velocityX = self.facingLeft ? -768 : 768;
                                } else {
                                    self.setAction(39);
                                }
                                // Within 80 pixels of the player it attacks in state 40,
                                // overriding a switch to 39 made just above.
                                if (Math.abs(self.posX - GameState.player.posX) < 80) {
                                    self.setAction(40);
                                }
                                break dispatch;
                            case 39:
                                self.stompRivals();
                                if (self.target == null && self.targetIndex != -1 && (self.flags & 0x10) != 0) {
                                    self.setTarget(GameState.findSpriteByKind(self.targetIndex));
                                }
                                self.snapToFloor();
                                // Order matters here. counter is decremented only when there was
                                // no contact and no attack, and canLeap is asked only once counter
                                // has gone below 0. After state 40 sets counter to 15, the check
                                // first passes on the 17th idle tick.
                                if (!self.checkTargetContact() && !self.tryAttack() && (self.counter-- < 0 && self.canLeap())) {
                                    self.setAction(40);
                                }
                                break dispatch;
                            case 40:
                                self.stompRivals();
                                self.snapToFloor();
                                if (!self.checkTargetContact() && !self.tryAttack()) {
                                    // When the attack animation ends it returns to 39 with counter
                                    // 15. Until then, its hitBox hurts the player.
                                    if (self.isLastFrame()) {
                                        self.counter = 15;
                                        self.setAction(39);
                                    }
                                    if (boundsOverlap(self.hitBox, GameState.player.bounds)) {
                                        GameState.player.applyAction(4, 0, 0, self);
                                    }
                                }
                                break dispatch;
                            case 41:
                                self.snapToFloor();
                                if (self.isLastFrame()) {
                                    // Recovery: with no health left it drops its target and falls
                                    // in state 30; otherwise it goes back to 39.
                                    if (self.health <= 0) {
                                        self.setAction(30);
                                        self.setTarget(null);
                                    } else {
                                        self.setAction(39);
                                    }
                                }
                                break dispatch;
                            case 42:
                                if (self.isLastFrame()) {
                                    self.setAction(30);
                                }
                                break dispatch;
                            default:
                                break;
                        }
                        if (self.previousAction == 8) {
                            self.child = null;
                        }
                        // Hazard: touching the hitBox of any kind 4 actor in state 47, or standing
                        // over tile 2, kills the actor. This does not happen if it is already
                        // dying or finished this tick.
                        boolean touchingHazard = false;
                        for (int index = 0; index < GameState.actorCount; index++) {
                            if (GameState.actors[index] != null && GameState.actors[index].kind == 4
                                    && GameState.actors[index].state == 47 && GameState.actors[index].hitBox != null
                                    && self.bounds != null && boundsOverlap(self.bounds, GameState.actors[index].hitBox)) {
                                touchingHazard = true;
                                break;
                            }
                        }
                        if ((touchingHazard || GameState.getTile(self.posX / 20, self.posY / 20 + 1) == 2)
                                && self.state != 23 && !finished) {
                            self.health = 0;
                            finished = true;
                            self.setAction(23);
                        }
                        // If neither the actor's tile nor the tile below is 12 or more or 7, the
                        // tile below is not 2, and the state is not 44, it starts state 32 to
                        // search for an edge.
                        if (GameState.getTile(self.posX / 20, self.posY / 20) < 12
                                && GameState.getTile(self.posX / 20, self.posY / 20 + 1) < 12
                                && GameState.getTile(self.posX / 20, self.posY / 20) != 7
                                && GameState.getTile(self.posX / 20, self.posY / 20 + 1) != 7
                                && GameState.getTile(self.posX / 20, self.posY / 20 + 1) != 2 && self.state != 44) {
                            self.setAction(32);
                        }
                        // Finished actors release focus, release holdTimer if the player mode is 1
                        // or less, and skip the rest.
                        if (finished) {
                            focus = null;
                            if (GameState.player.mode <= 1) {
                                GameState.holdTimer = 0;
                            }
                            break;
                        }
                        // A stomp needs an active player hitBox over this actor and canGrabPlayer.
                        // State 19 is set only when the actor is not already in it.
                        if (checkStomp) {
                            if (GameState.player.hitBox[0] != GameState.player.hitBox[2]
                                    && boundsOverlap(self.bounds, GameState.player.hitBox) && canGrabPlayer()) {
                                GameState.player.applyAction(17, 0, 0, self);
                                if (self.state != 19) {
                                    self.setAction(19);
                                }
                            }
                        }
                        // shouldFlee and shouldRetreat are called only when their flag is set.
                        // Either one returning true sets the player's health to 3 and ends this
                        // tick before the hit and mode handling.
                        if (checkFlee && self.shouldFlee() || checkRetreat && self.shouldRetreat()) {
                            GameState.player.health = 3;
                            break;
                        }
                        if (canHit) {
                            // Contact hits come only from states 12 and 16 with jumpTimer 0 and an
                            // active hitBox. A player in state 47 or 24 receives action 20 instead
                            // of 4.
                            if ((self.state == 12 || self.state == 16) && self.jumpTimer == 0
                                    && self.hitBox[0] != self.hitBox[2] && boundsOverlap(GameState.player.bounds, self.hitBox)) {
                                if (self.state == 9 && self.jumpTimer == 0) {
                                    self.triggerEvent(3);
                                }
                                if (GameState.player.state != 47 && GameState.player.state != 24) {
                                    GameState.player.applyAction(4, self.climbTicks, 0, self);
                                } else {
                                    GameState.player.applyAction(20, self.climbTicks, 0, self);
                                }
                            }
                        }
                        // In mode 0 flag 0x10 is cleared, and a player in mode above 2 reacts when
                        // canLeap allows. Any other mode sets 0x10, and a player in mode 1 or less
                        // reacts when facing the actor over nonzero ground.
                        if (self.mode == 0) {
                            self.flags &= ~0x10;
                            if (GameState.player.mode > 2 && self.canLeap()) {
                                GameState.player.applyAction(32, 0, 0, self);
                            }
                        } else {
                            self.flags |= 0x10;
                            if (GameState.player.mode <= 1 && GameState.player.isFacing(self) && self.groundType != 0) {
                                GameState.player.applyAction(32, 0, 0, self);
                            }
                        }
                        if (!collected) {
                            self.stompRivals();
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 10:
                updateMover();
                break;
            case 11:
                updateRiding();
                break;
            case 12:
                updateTouch();
                break;
            case 13:
                updateAI();
                break;
            case 15: {
                // Kind 15 covers pickups, switches and exits. Setting dirty makes bounds follow it
                // every tick.
                Actor self = this;
                dirty = true;
                switch (self.state) {
                    case 0:
                    case 1:
                        // Pickup: the first one shows message 57 once (tracked by av flag 2). It
                        // raises the meter and clamps it, so a barMax of 100, a meter of 90 and a
                        // gain of 20 leave 100.
                        if (isSafeState(GameState.player.state) && boundsOverlap(GameState.player.bounds, self.bounds)) {
                            if (GameState.isAvClear(2)) {
                                GameState.addAvFlags(2);
                                if (GameState.setText(0, 0, 57, -1)) {
                                    GameState.setScreen(21);
                                }
                            }
                            pathBuffer[1] += bounceSpeeds[GameState.menuIndex];
                            if (pathBuffer[1] > GameState.barMax) {
                                pathBuffer[1] = GameState.barMax;
                            }
                            self.setAction(10);
                            GameState.setScrollPos(8);
                            GameState.needsRefresh = true;
                        }
                        break;
                    case 2:
                        // Contact with its hitBox hurts the player and ends the tick, skipping the
                        // facing update. Hitting it with the player's hitBox moves it to state 3.
                        if (boundsOverlap(GameState.player.bounds, self.hitBox)) {
                            GameState.player.applyAction(4, 0, 0, self);
                            break;
                        }
                        if (boundsOverlap(GameState.player.hitBox, self.bounds)) {
                            self.setAction(3);
                        }
                        // facingLeft is true when the player is to the right.
                        self.facingLeft = self.posX < GameState.player.posX;
                        break;
                    case 3:
                        if (self.isLastFrame()) {
                            self.setAction(4);
                        }
                        break;
                    case 4:
                        if (self.isLastFrame()) {
                            self.flags &= ~0x10;
                        }
                        break;
                    case 5:
                        // Walks at 8 pixels per tick, reversing when blocked, and stops in state 6
                        // once the player is more than 120 pixels away.
                        self.resolveCollisions(true);
                        if (self.isBlockedAhead()) {
                            self.facingLeft = !self.facingLeft;
                            self.velocityX = self.facingLeft ? -2048 : 2048;
                        }
                        if (Math.abs(GameState.player.posX - self.posX) > 120) {
                            self.velocityX = 0;
                            self.setAction(6);
                        }
                        break;
                    case 6:
                        // Restarts within 120 pixels. At exactly 120 it stays in whichever of the
                        // two states it is in.
                        if (Math.abs(GameState.player.posX - self.posX) < 120) {
                            self.facingLeft = self.posX < GameState.player.posX;
                            self.velocityX = self.facingLeft ? -2048 : 2048;
                            self.setAction(5);
                        }
                        break;
                    case 7:
                    case 10:
                    case 12:
                        // These states remove the actor once their animation ends.
                        if (self.isLastFrame()) {
                            GameState.removeSprite(self);
                        }
                        break;
                    case 11:
                        if (isSafeState(GameState.player.state) && boundsOverlap(self.bounds, GameState.player.bounds)) {
                            // Triggers the guardian from state 18 to 19 and freezes the player in
                            // action 119.
                            if (GameState.guardian.state == 18) {
                                GameState.guardian.setAction(19);
                            }
                            self.setAction(12);
                            GameState.setScrollPos(8);
                            if (GameState.setText(0, 0, 31, -1)) {
                                GameState.setScreen(21);
                            }
                            GameState.player.setAction(119);
                            GameState.clearInput();
                            // The chained assignment zeroes both velocities and both accelerations
                            // of the player.
                            GameState.player.velocityX = GameState.player.velocityY = GameState.player.accelX = GameState.player.accelY = 0;
                        }
                        break;
                    case 13:
                        // Exit: freezes the player and plays state 14.
                        if (isSafeState(GameState.player.state) && boundsOverlap(self.bounds, GameState.player.bounds)) {
                            self.setAction(14);
                            GameState.player.setAction(119);
                            GameState.setScrollPos(8);
                            GameState.clearInput();
                            GameState.player.velocityX = GameState.player.velocityY = GameState.player.accelX = GameState.player.accelY = 0;
                        }
                        break;
                    case 14:
                        // Input is cleared every tick until the animation ends; then screen 17
                        // opens, this actor is removed and exitActor enters state 21.
                        GameState.clearInput();
                        if (self.isLastFrame()) {
                            GameState.setScreen(17);
                            GameState.removeSprite(self);
                            GameState.exitActor.setAction(21);
                        }
                        break;
                    case 16:
                        // Applies only while the stored cooldowns differ from this menuIndex's
                        // table entries, so touching it again after they match does nothing.
                        if (isSafeState(GameState.player.state)
                                && (cooldownB != cooldownBTable[GameState.menuIndex] || cooldownA != delayTable[GameState.menuIndex])
                                && boundsOverlap(GameState.player.bounds, self.bounds)) {
                            cooldownB = cooldownBTable[GameState.menuIndex];
                            cooldownA = delayTable[GameState.menuIndex];
                            GameState.player.setAction(119);
                            GameState.player.velocityX = GameState.player.velocityY = GameState.player.accelX = GameState.player.accelY = 0;
                            GameState.setScrollPos(8);
                            self.setAction(17);
                        }
                        break;
                    case 17:
                        if (self.isLastFrame()) {
                            // After its animation it returns to 16 and asks for message 79.
                            self.setAction(16);
                            if (GameState.setText(0, 0, 79, -1)) {
                                GameState.setScreen(21);
                            }
                        }
                        break;
                    case 18:
                        if (boundsOverlap(self.bounds, GameState.player.bounds)) {
                            self.setAction(19);
                            // The text request includes 2 + stage; when it succeeds, choice is
                            // reset to -1.
                            if (GameState.setText(2, 2 + GameState.stage, 3, 5)) {
                                GameState.setScreen(21);
                                GameState.choice = -1;
                            }
                            GameState.clearInput();
                            GameState.player.velocityX = GameState.player.velocityY = GameState.player.accelX = GameState.player.accelY = 0;
                        }
                        break;
                    case 19:
                        if (self.isLastFrame()) {
                            GameState.removeSprite(self);
                        }
                        break;
                    case 20:
                        // Works only while flag 0x80 is clear. If targetIndex is 0 or more, the
                        // sprite of that kind has its flags cleared.
                        if (boundsOverlap(GameState.player.bounds, self.bounds) && (self.flags & 0x80) == 0) {
                            if (self.targetIndex >= 0) {
                                GameState.findSpriteByKind(self.targetIndex).flags = 0;
                            }
                            if (GameState.isAvClear(2)) {
                                if (GameState.setText(0, 0, 57, -1)) {
                                    GameState.setScreen(21);
                                }
                                GameState.addAvFlags(2);
                            }
                            // Raises and clamps the meter exactly as the pickup in states 0 and 1
                            // does.
                            pathBuffer[1] += bounceSpeeds[GameState.menuIndex];
                            if (pathBuffer[1] > GameState.barMax) {
                                pathBuffer[1] = GameState.barMax;
                            }
                            GameState.player.setAction(119);
                            GameState.clearInput();
                            GameState.player.velocityX = GameState.player.velocityY = GameState.player.accelX = GameState.player.accelY = 0;
                            GameState.setScrollPos(11);
                            GameState.needsRefresh = true;
                            self.setAction(21);
                        }
                        break;
                    case 21:
                        if (self.isLastFrame()) {
                            GameState.removeSprite(self);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 16:
                // radius chooses between the two helpers; zero selects updateState2.
                if (this.radius == 0) {
                    this.updateState2();
                    break;
                }
                this.updateSecondaryState();
                break;
            case 17: {
                // Kind 17 holds or rolls the player. Most states end with break dispatch, so only
                // states 4, 5 and 18 reach stompRivals after the switch.
                Actor self = this;
                switch (state) {
                    case 0:
                        // In a follow state and overlapping, the player is pinned at this actor
                        // with action 61.
                        if (isFollowState(GameState.player.state) && boundsOverlap(GameState.player.bounds, self.bounds)
                                && (self.state != 22 || self.frame > 4)) {
                            GameState.player.posX = self.posX;
                            GameState.player.posY = self.posY;
                            GameState.player.velocityY = 0;
                            GameState.player.velocityX = 0;
                            GameState.player.setAction(61);
                        }
                        break dispatch;
                    case 1:
                        if (isFollowState(GameState.player.state) && boundsOverlap(GameState.player.bounds, self.bounds)
                                && (self.state != 22 || self.frame > 4)) {
                            GameState.player.posX = self.posX;
                            GameState.player.posY = self.posY;
                            GameState.player.velocityY = 0;
                            GameState.player.velocityX = 0;
                            GameState.player.setAction(61);
                            // Catching the player starts a 60-tick hold.
                            self.counter = 60;
                        }
                        // Player state 22 zeroes counter, so the release below cannot happen until
                        // the player is caught again.
                        if (GameState.player.state == 22) {
                            self.counter = 0;
                        }
                        // counter counts down and stops at 1, which arms the release.
                        if (self.counter > 1) {
                            self.counter--;
                        }
                        // Release when counter is 1 and the player is in state 64 or 62, or in 71
                        // at the last frame: the player drops 50 pixels in state 47.
                        if (self.counter == 1 && (GameState.player.state == 64 || GameState.player.state == 62
                                || GameState.player.state == 71 && GameState.player.isLastFrame())) {
                            self.setAction(2);
                            GameState.player.setAction(47);
                            GameState.player.posY += 50;
                            self.counter = 0;
                        }
                        break dispatch;
                    case 2:
                        if (self.isLastFrame()) {
                            self.setAction(3);
                        }
                        break dispatch;
                    case 4:
                    case 5:
                        // Grouped as (!canBuild && leader == null) || no overlap; either side
                        // skips forcing player action 11.
                        if (!canBuild && leader == null || !boundsOverlap(GameState.player.hitBox, self.bounds)) {
                            break;
                        }
                        GameState.player.setAction(11);
                        break;
                    case 7:
                        // Falls at 4096, 16 pixels per tick, until the tile below is 2 or 12 or
                        // more.
                        self.velocityY = 4096;
                        if (GameState.getTile(self.posX / 20, self.posY / 20 + 1) == 2
                                || GameState.getTile(self.posX / 20, self.posY / 20 + 1) >= 12) {
                            self.velocityY = 0;
                            self.setAction(8);
                        }
                        // It hurts the player only while its posY is above the player's top edge.
                        if (boundsOverlap(self.bounds, GameState.player.bounds) && self.posY < GameState.player.bounds[1]) {
                            GameState.player.applyAction(4, 0, 0, self);
                        }
                        break dispatch;
                    case 8:
                    case 12:
                        self.velocityY = 0;
                        if (self.isLastFrame()) {
                            GameState.removeSprite(self);
                        }
                        break dispatch;
                    case 9:
                        if (self.isLastFrame()) {
                            self.setAction(11);
                        }
                        break dispatch;
                    case 10:
                        if (self.isLastFrame()) {
                            self.setAction(7);
                        }
                        break dispatch;
                    case 11:
                        // Same fall and damage as state 7, but landing leads to state 12, which
                        // removes it.
                        self.velocityY = 4096;
                        if (boundsOverlap(self.bounds, GameState.player.bounds) && self.posY < GameState.player.bounds[1]) {
                            GameState.player.applyAction(4, 0, 0, self);
                        }
                        if (GameState.getTile(self.posX / 20, self.posY / 20 + 1) != 2
                                && GameState.getTile(self.posX / 20, self.posY / 20 + 1) < 12) {
                            break dispatch;
                        }
                        self.velocityY = 0;
                        self.setAction(12);
                        break dispatch;
                    case 13:
                        if (self.isLastFrame()) {
                            self.setAction(15);
                        }
                        break dispatch;
                    case 14:
                        if (self.isLastFrame()) {
                            self.setAction(16);
                        }
                        break dispatch;
                    case 18:
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                        // Rolls along the tile 5 row at its centre and stops in state 26 once it
                        // leaves tile 5.
                        self.posY = self.posY / 20 * 20 + 10;
                        self.velocityY = 0;
                        if (GameState.getTile(self.posX / 20, self.posY / 20) != 5) {
                            self.velocityX = 0;
                            self.setAction(26);
                        }
                        if (self.state == 20) {
                            self.stompRivals();
                        }
                        // Contact with its hitBox hurts the player and ends the roll unless it is
                        // in state 20.
                        if (boundsOverlap(GameState.player.bounds, self.hitBox)) {
                            self.velocityX = 0;
                            GameState.player.applyAction(4, 0, 0, self);
                            if (self.state != 20) {
                                self.setAction(26);
                            }
                            break dispatch;
                        }
                        // velocityX * (posX - player.posX) <= 0 holds when it moves toward the
                        // player or stands still. Example: at posX 200 with the player at 150, any
                        // velocityX of 0 or less passes.
                        if (boundsOverlap(GameState.player.bounds, self.bounds)
                                && self.velocityX * (self.posX - GameState.player.posX) <= 0 && levelTime == 0
                                && GameState.isPressed(65568)) {
                            GameState.player.setAction(43);
                        }
                        if (canGrabPlayer() && boundsOverlap(GameState.player.hitBox, self.bounds)
                                && self.velocityX * (self.posX - GameState.player.posX) <= 0) {
                            // State 20 takes its speed from the player's facing, plus or minus
                            // 1536 (6 pixels per tick). Later states speed up by a quarter and
                            // reverse: 1536 becomes 1920, then -1920.
                            if (self.state == 20) {
                                self.velocityX = GameState.player.facingLeft ? -1536 : 1536;
                            } else {
                                self.velocityX += self.velocityX >> 2;
                                self.velocityX = -self.velocityX;
                            }
                            // Each grab advances one state, so 25 moves to 26, which removes it
                            // after its animation.
                            self.setAction(self.state + 1);
                            GameState.player.setTarget(self);
                            GameState.player.triggerEvent(2);
                        }
                        break dispatch;
                    case 26:
                        if (self.isLastFrame()) {
                            GameState.player.setTarget(null);
                            GameState.removeSprite(self);
                        }
                        break dispatch;
                    case 28:
                        if (GameState.player.state == 54) {
                            GameState.player.setTarget(null);
                        }
                        // Radius is measured once, when the target is first found. The deltas are
                        // scaled by 256 before approxDistance and the result is shifted back down
                        // to pixels.
                        if (self.target == null) {
                            self.setTarget(GameState.findSpriteByKind(self.linkId));
                            if (self.target != null) {
                                self.radius = GameState.approxDistance(Math.abs(self.posX - self.target.posX) << 8,
                                        Math.abs(self.posY - self.target.posY) << 8);
                                self.radius >>= 8;
                            }
                        }
                        // orbit around the target
                        self.posX = self.target.posX + (GameState.sinDegrees(self.angle) * self.radius >> 8);
                        self.posY = self.target.posY + (GameState.cosDegrees(self.angle) * self.radius >> 8);
                        self.angle += self.blinkCount;
                        // A player in a follow state attaches on overlap, unless already attached
                        // or flag 0x100 is set, and is detached when the overlap ends.
                        if (isFollowState(GameState.player.state)) {
                            if (boundsOverlap(GameState.player.bounds, self.bounds)) {
                                if (GameState.player.target != self && (self.flags & 0x100) == 0) {
                                    GameState.player.setTarget(self);
                                    GameState.player.setAction(42);
                                    GameState.clearInput();
                                }
                            } else if (GameState.player.target == self) {
                                GameState.player.setTarget(null);
                            }
                        }
                        // While attached in state 42, 43, 45 or 46, the player is held at this
                        // actor's position with all motion zeroed.
                        if (GameState.player.target == self && (GameState.player.state == 45 || GameState.player.state == 46
                                || GameState.player.state == 42 || GameState.player.state == 43)) {
                            GameState.player.accelX = 0;
                            GameState.player.accelY = 0;
                            GameState.player.velocityX = 0;
                            GameState.player.velocityY = 0;
                            GameState.player.posX = self.posX;
                            GameState.player.posY = self.posY;
                        }
                        break dispatch;
                    default:
                        break dispatch;
                }
                self.stompRivals();
                break;
            }
            case 21:
                think();
                break;
            case 22:
                resolveContact();
                break;
            case 25:
                updateGrabState();
                break;
            case 26:
                updateLinkedState();
                break;
            default:
                break;
        }
        // Recomputes bounds after the behaviour, so collision checks in the next tick see this
        // tick's moves.
        if (this.dirty) {
            this.computeBounds();
        }
        // Bit 0 of flags always ends the tick equal to facingLeft.
        if (this.facingLeft) {
            this.flags |= 1;
        } else {
            this.flags &= ~1;
        }
    }

    /**
     * True only while levelTime is 0 and the player is in state 43, 74, 75, 76, 93 or 107. Kind 9
     * uses it for stomps and kind 17 for rolling grabs.
     */
    private static boolean canGrabPlayer() {
        if (levelTime != 0) {
            return false;
        }
        switch (GameState.player.state) {
            case 43:
            case 74:
            case 75:
            case 76:
            case 93:
            case 107:
                return true;
            default:
                return false;
        }
    }

    /**
     * Player states in which kind 17 pins or attaches the player; in all other states contact is
     * ignored.
     */
    private static boolean isFollowState(int state) {
        switch (state) {
            case 18:
            case 19:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 39:
            case 40:
            case 47:
            case 131:
            case 132:
                return true;
            default:
                return false;
        }
    }

    /**
     * Player states in which kind 15 pickups and switches react to contact.
     */
    private static boolean isSafeState(int code) {
        switch (code) {
            case 0:
            case 1:
            case 4:
            case 10:
            case 14:
            case 15:
            case 16:
            case 17:
            case 28:
            case 87:
                return true;
            default:
                return false;
        }
    }
}
