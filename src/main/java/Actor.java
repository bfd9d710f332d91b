/*
 * Tracks one level object's position, animation state and collision boxes, and resolves its
 * movement against a grid of 20-pixel tiles read through GameScreen.getTile. setAction changes the
 * animation state, advanceFrame steps it, and computeBounds turns the sprite's local boxes into
 * world coordinates. boundsOverlap and isInView test those boxes against the hero and the view.
 * computeHeadRoom and resolveCollisions write static tile probes and wall flags, and
 * tryTurnAround, isBlockedAhead, isOnPlatform and applyAlignment read them afterwards. The static
 * fields are shared by every actor, so the probes must be refreshed for the current actor before
 * those readers run.
 */
import javax.microedition.lcdui.Graphics;

// An actor in the level: its state, animation frame, bounds and tile collision.
public class Actor implements Entity {
    // 8.8 fixed-point horizontal position
    /**
     * Holds the x position shifted left by 8, as the ledge-grab setup writes it from posX; posX
     * is the unshifted x that the tile lookups divide by 20. State 130 aims with this shifted
     * value, so the two must be kept in step when an actor is placed by hand.
     */
    /** Fixed-point x position (8 fractional bits). */
    // fixed-point (8.8) position
    /**
     * Horizontal position in fixed point with 8 fraction bits; attachTo derives posX as fixedX >>
     * 8, so 2560 is 10 whole units.
     */
    /**
     * Position in world units shifted left by 8, as the spawn code sets it from posX << 8. The
     * projectile step in updateAI is measured from this point.
     */
    public int fixedX;  // fixed-point X (posX << 8)
    // x position (8.8 fixed-point)
    // 8.8 fixed-point vertical position
    /**
     * The y position shifted left by 8, paired with posY the same way fixedX pairs with posX; state
     * 130 reads it to aim at a moving target.
     */
    /** Fixed-point y position (8 fractional bits). */
    /**
     * Fixed-point y, written as posY << 8 when an actor is spawned.
     */
    /**
     * fixedY and fixedX hold posY and posX shifted left by 8 bits. updateCollision rebuilds them
     * with << 8 when it snaps actorE, so they must stay in step with the pixel fields.
     */
    /**
     * Vertical position in the same fixed-point form; posY is fixedY >> 8 after attachTo.
     */
    int fixedY;  // internal fixed-point Y
    // y position (8.8 fixed-point)
    /**
     * Bit 128 suppresses the sprite drawing in tick(), and kind 8 sets bit 16 while in state 27.
     */
    /**
     * Bit flags. Bit 0 is rewritten from facingLeft at the end of every update. Kind 9 sets 0x10
     * while its mode is nonzero. Kind 17 state 28 will not attach the player while 0x100 is set,
     * and kind 15 state 20 reacts only while 0x80 is clear.
     */
    /**
     * Bit 0x10 is set by think when isInView holds, by updateChase and by updateCollision when
     * distance runs out. updateChase and updateCollision clear it. Bit 0x40 is set when state 14
     * ends in think or state 0 ends in scanForTargets.
     */
    /**
     * Bit 0x80 ends a projectile's flight: once it is set, updateAI takes the non-flight branch.
     */
    public int flags;  // bitfield
    /**
     * Starts at -1. Kind 9 reads it after its state switch and drops child when it equals 8.
     */
    /**
     * Compared against 144, 68 and 87 to choose between a ledge grab, a push release and the
     * return action after a slide; it starts at -1 before any action has been recorded.
     */
    /**
     * Compared with 19 in landOnGround alongside state, so a landing that follows action 19 is
     * handled like one made during it; starting at -1 means no action matches before one has been
     * recorded.
     */
    /**
     * Case 8 compares this with 7 to choose which x to steer toward.
     */
    int previousAction = -1;
    /**
     * Action that states 74 to 76 switch to on their last frame. The value -1 means none, and in
     * that case handleAirInput chooses the next action. It is forced to 0 on every tick where
     * GameScreen.waterDepth is 0, and it goes back to -1 once consumed.
     */
    int bounceCode = -1;
    /**
     * Holds -1 until the constructor calls setAction; kinds 22 and 23 never call it there, so they
     * keep -1.
     */
    /**
     * Starts at -1, so a new actor matches none of the state cases until an action is set.
     */
    /**
     * Current action code, -1 until an action is set. Each kind gives the numbers its own meaning.
     */
    /**
     * Current action number that updateAction dispatches on; setAction changes it, and it is -1
     * until the first action is set.
     */
    /** The number of this actor's state/action. */
    /**
     * Starts at -1, which matches no case in runState, so the actor does nothing there until
     * setAction gives it a state.
     */
    /**
     * Starts at -1, which matches no case, so nothing runs until setAction gives a real state.
     */
    /**
     * Stays -1 until setAction assigns the first state; no case in any switch here matches it.
     */
    /**
     * Holds -1 until the first setAction; every update routine switches on this value.
     */
    public int state = -1;  // current state index
    /** The number of the current animation frame. */
    public int frame;
    public int frameTick;
    /**
     * Read on the target in followTarget: a target in state 2 with variant 1 is treated like
     * states 3 and 21, pinning the rider at endX instead of sliding along a slope.
     */
    private int elapsed;
    /**
     * World-space box as {left, top, right, bottom}, rebuilt by computeBounds; hitBox and viewBox
     * use the same layout and the same offset.
     */
    /**
     * Stored as left, top, right, bottom, with right = left + width, so the centre on each axis is
     * (bounds[0] + bounds[2]) >> 1 and (bounds[1] + bounds[3]) >> 1.
     */
    /**
     * Collision rectangle with horizontal edges at indices 0 and 2 and vertical edges at 1 and 3.
     * Index 3 is the lower edge, because the row above it is found as bounds[3] / 20 - 1.
     */
    /**
     * Box read as four edges: [0] and [2] horizontal, [1] top, [3] bottom. So (bounds[0] +
     * bounds[2]) / 2 is the centre column, and posY is set to bounds[3] whenever the actor is
     * dropped onto its feet. Code here calls computeBounds after moving the actor by hand, so the
     * box matches the new position before the next tile test.
     */
    /** Bounding box: left, top, right, bottom. */
    /**
     * Rectangle stored as [left, top, right, bottom]: the riding test reads indices 0 and 2 as the
     * x range, and the bounce test reads 1 and 3 as the y range. computeBounds refreshes it,
     * though state 15 also edits it in place.
     */
    /**
     * Boxes laid out as {left, top, right, bottom}, as resolveContact reads them. computeBounds
     * refreshes bounds, so steps that change pose call it before overlap tests.
     */
    /**
     * Edges as left, top, right, bottom, in the same units as posX and posY; several branches call
     * computeBounds first so overlap tests see the current position.
     */
    /**
     * Rectangle read as [minX, minY, maxX, maxY] in whole units, the order regionCode's callers
     * take from hitBox.
     */
    public int[] bounds;
    /**
     * The hero's hitBox counts as empty when entries 0 and 2 are equal; handleHitResult depends on
     * this.
     */
    /**
     * Attack rectangle laid out like bounds. When indices 0 and 2 are equal the box has zero
     * width, and the stomp and hit checks below treat it as inactive.
     */
    /** A bounding box. */
    /**
     * Second rectangle used instead of bounds in contact tests: actorE.hitBox is tested against
     * this.bounds for grabs and triggers, and this.hitBox against actorE.bounds for the hits that
     * send actorE to action 54.
     */
    public int[] hitBox;
    /** Another bounding box. */
    public int[] viewBox;
    /**
     * Used only by kinds 11 and 26, where it keeps two raw record values rather than a rectangle.
     */
    /**
     * For mounts, savedBounds[0] is the gear that hitFlag 4 mounts creep back to, and savedBounds[1]
     * nonzero makes dismount face the rider left.
     */
    int[] savedBounds;
    /**
     * When true, bounds are recomputed at the end of each update. Kind 15 sets it on every tick.
     */
    private boolean dirty;
    public TextRenderer sprite;
    /**
     * Companion or spawned actor. Several kind 9 states drop this reference, and whether it is
     * null changes what kind 9 states 11 and 15 do.
     */
    /**
     * Linked actor that follows this one. States 12 and 13 copy position and facing onto it each
     * tick, and many exits null it so the link is dropped before the next action starts.
     */
    /** Linked actors. */
    /**
     * Helper actor made through replaceState and positioned each tick by states 19 and 63; in
     * state 19 bit 0x80 of its flags is set while actorE is away and cleared while actorE
     * overlaps.
     */
    public Actor child;
    /**
     * Actor that this one pushes, orbits or holds. When it is null it is looked up from
     * targetId or linkId.
     */
    /**
     * Actor this one is interacting with, such as the door in state 6, the ride in state 94 or the
     * pursuit goal in state 130. Several states fall into startKnockback(0) when it is null.
     */
    /**
     * The actor this one stands on; followTarget reads its bounds as a slope and its state each
     * step, and setStandingOn(null) detaches from it.
     */
    /**
     * Actor this one is attached to through setStandingOn; many states advance only when target
     * has a given kind and state, and states 57 and 58 bounce inside its bounds.
     */
    public Actor target;
    public Actor parent;
    /**
     * Velocity in 8.8 units per tick: 2048 moves 8 pixels per tick and 512 moves 2. Positive
     * values increase X.
     */
    /**
     * Jumps store negative values here and landing is checked only while velocityY is positive, so
     * the sign gives the vertical direction.
     */
    /** X/Y velocity. */
    public int velocityX;
    /**
     * Clamped to 5120 at the start of every tick; each tick that needs the clamp bumps stuckCount.
     */
    /**
     * Like velocityX, 8 fractional bits, so 3*256 is three pixels.
     */
    /**
     * Vertical speed; state 58 adds velocityY >> 8 to posY to predict the next position, so 256
     * units make one position step.
     */
    int velocityY;
    /**
     * Added to the velocity after the position step and then zeroed, so an acceleration lasts one
     * tick unless it is set again.
     */
    /**
     * Zeroed together with accelY and both velocities whenever an action pins the actor in place.
     */
    int accelX;
    int accelY;
    /**
     * Pixel position, unlike the 8.8 fixedX/fixedY pair: applyAction divides it by 20 to get tile
     * columns, and tick shifts it left by 8 before passing it to paintPath.
     */
    /**
     * Whole-pixel position. update derives it from the fixed-point value each tick, and a direct
     * write by other code is carried into fixedX at the next update.
     */
    /**
     * Unshifted x used for tile lookups (posX / 20 is the tile column) and for direct position
     * nudges such as the 20, 30 and 45 pixel shifts below.
     */
    /** Pixel position. */
    /**
     * Whole-pixel x; spawns set fixedX to posX << 8 so the two stay in step.
     */
    /**
     * Whole-unit X, kept in step with fixedX by attachTo and used directly by the trigger and tile
     * code.
     */
    public int posX;
    /**
     * Unshifted y that usually sits on the bottom edge of bounds; posY / 20 is the tile row under
     * the feet.
     */
    /**
     * Pixel y, kept as fixedY >> 8 where both are set together.
     */
    public int posY;
    /**
     * In updateBoss this is the linked sprite's x, the spot the actor walks back to. In
     * updateSecondaryState it is a mode flag: 1 after the drop in state 37, cleared to 0 once
     * state 25 repositions off-screen.
     */
    private int hitPoints = 0;
    private int stateTimer = 0;
    boolean wounded = false;
    /**
     * Per-sprite value that the checkpoint passes to saveSprite. A sprite holding -98 is left out
     * of the save.
     */
    public int recordSlot;
    Actor partner;
    private static boolean heroCarried = false;
    /**
     * Coarse distance from the view centre, written by computeDistance; isInView only tests boxes
     * when it is at most activeRange.
     */
    /**
     * When this reaches 0 or below, updateCollision sets flag bit 0x10.
     */
    public int distance = 10;
    private int activeRange = 1;
    /**
     * Copied into bit 0 of flags at the end of update. Several kind 9 states pair a true value
     * with a positive velocityX, so check each state's sign rule before changing it.
     */
    public boolean facingLeft;
    public int objectId;
    /**
     * Selects the branch of update's dispatch switch. A kind without a case gets only the motion
     * step and the flag update.
     */
    /** Actor kind or type. */
    /**
     * Matched by findSpriteByKind and by the kind checks on target and on actorsB entries; kinds
     * 3, 4 and 6 are the ones acted on here.
     */
    public int kind;  // actor type constant
    /**
     * The probe statics from here to rightWallRows are scratch values written by computeHeadRoom and
     * resolveCollisions for whichever actor ran last.
     */
    /**
     * In resolveContact, a value of 1 makes a left or right camera-limit trigger also clamp
     * actorE's position.
     */
    int deathTimer;
    /**
     * Copied with an offset between linked actors: state 143 gives its target this value minus
     * one, and state 149 pins it at 99 while waiting.
     */
    public int waitTimer;
    /**
     * For kind 9 the patrol states set it to 0, seeing the player or partner sets it to 1, and the
     * idle state sets it to 2. The shared tail of kind 9 sets or clears flag 0x10 from it.
     */
    /**
     * Bit 8 selects action 142 instead of 0 when idle and blocks the forward action 16; values
     * above 2 on the main actor stop targeting; 0 allows the backward action 13.
     */
    /**
     * Bit 8 selects action 141 in computeSpeed; on actorE, mode 2 is required before states 0 and
     * 4 react to it.
     */
    public int mode;  // AI behavior mode
    /**
     * Refreshed each tick by classifyTarget for kind 9. The value 6 enables carrying the
     * player, and 0 changes how state 32 leaves and whether the player reacts in mode 1.
     */
    private int heroZone;
    /**
     * Set to 0 when a kind 9 actor dies or ends a throw. State 41 reads it to choose between
     * falling and resuming.
     */
    /**
     * Hit points in think. damageTable hits lower it, and 0 or below starts state 14. It also
     * feeds the block roll and the cooldown thresholds, and tryAttack takes 250 from it.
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
    /**
     * Countdown for timed holds. State 66 ends when pre-decrementing it reaches 0. State 152
     * reloads it to 18 on entering 151, which then allows 18 ticks (18 down to 1 pass the
     * post-decrement test).
     */
    public int counter;
    /**
     * Passed as the second argument when a kind 9 hit hurts the player. Set to -1 when the player
     * grabs the actor.
     */
    /**
     * rangeLimit is where the state-3 dash ends in think, and the left stop in scanForTargets.
     */
    private int climbTicks;
    /**
     * For kind 1, and for kind 3 with action 17, this is the left edge posX - data[7] and
     * blinkCount is the right edge posX + data[8]. For other kinds both fields hold raw record
     * slots.
     */
    /**
     * The kind 9 patrol uses it as the leftward range in tiles; kind 17 state 28 uses it as the
     * orbit angle.
     */
    private int rangeLimit;
    /**
     * The kind 9 patrol uses it as the rightward range in tiles; kind 17 state 28 adds it to angle
     * every tick.
     */
    /**
     * Used differently by each state: reload value for counter in 16 and 24, branch selector (0 or
     * 1) in states 0 and 4, loop length in 42, and speed factor in 58.
     */
    /**
     * blinkCount is the state entered when the state-3 dash ends, and the right stop in
     * scanForTargets. linkId is the trigger type in resolveContact and, in think, the health value
     * at the last dash.
     */
    public int blinkCount;
    /**
     * Orbit radius in pixels for kind 17 state 28. For kind 16 a value of zero selects
     * updateBoss.
     */
    public int rank;
    /**
     * Serves three uses: the patrol anchor X in pixels for kind 9, a countdown in state 35, and
     * the kind searched for as an orbit target in kind 17 state 28.
     */
    /**
     * One-shot arming flag for a ledge grab. The post-pass sets it to 1 when jump input arrives
     * while canFall is set, and a successful grab clears it to 0, so each arming allows one grab.
     */
    /** Id of a linked actor. */
    /**
     * Kind of a linked sprite looked up with findSpriteByKind; -1 means none, and state 58 resets
     * it to -1 after attaching so that lookup runs once.
     */
    public int linkId;
    /**
     * For kind 16 this is the starting health of 900, so alternateId - health is the total damage
     * taken so far.
     */
    /**
     * actorB's alternateId picks the sprite that resolveContact passes to isSafeLanding. An
     * attackVariant of 1 makes launch pick state 15 or 16.
     */
    private int alternateId;
    /**
     * Code passed to GameScreen.indexOfScript to start a session. For kind 5 state 4 the value -1
     * opens screen 15 instead, and a kind 9 actor carries the player only while this is 0.
     */
    /**
     * updateBoss counts the remaining charge passes in it (1 to 3). updateSecondaryState uses it
     * as a 0/1 phase flag that state 36 sets to 1.
     */
    /**
     * On a mount this selects the variant: 1 takes no steering input and drops the rider at swing
     * reversals, 2 keeps a child beside the hero, and 4 lowers gear each frame and uses a softer
     * dismount.
     */
    int hitFlag;
    /**
     * findTargets accepts a kind 9 actor only when this equals 2.
     */
    private int warpTimer;
    /**
     * Kind looked up with findSpriteByKind. The value -1 means there is nothing to look up.
     */
    /**
     * Kind passed to GameScreen.findObjectById to find a linked actor; -1 means no link.
     */
    private int targetId;
    /**
     * Zero picks player action 134 and own state 13; any other value picks 135 and 14.
     */
    /**
     * In states 47 and 49, the value 1 picks one order of target states (39, then 42) and any
     * other value the reverse order; in 58 it multiplies the speed, so its sign sets the
     * direction.
     */
    private int attackVariant;
    /**
     * When true, landOnGround skips action 21 after falls of eight or more tiles.
     */
    public static boolean cheatMode;
    /**
     * Read by state 31 of reactToPlayer as one of its two firing conditions.
     */
    private static boolean armed = false;
    /**
     * isInAttackZone overwrites these four entries on every call, so a rectangle written here
     * lasts only until the next call.
     */
    private static int[] zoneBox = new int[4];
    /**
     * The kind 0 constructor allocates two entries and stores GameScreen.barMax in the second one.
     */
    /**
     * Only index 1 is used here; hits and falls subtract from it and it is clamped at 0 after a
     * fall.
     */
    /**
     * Element 1 is a meter. Pickups raise it by healAmounts and clamp it at GameScreen.barMax, and
     * kind 5 state 4 changes screen only while it is above 0.
     */
    /**
     * Only index 1 is read here. A value of zero or less sends the actor to state 54 at the start
     * of the tick, and state 54 writes 0 into it on its first frame.
     */
    public static int[] heroHealth;
    /**
     * When non-null, kind 5 state 8 and kind 17 states 4 and 5 act on the player even without
     * onGround.
     */
    /**
     * When non-null, dashing into a wall never starts the step-up states 163 to 165. Those states
     * then align posY to platform's top edge instead of rising a fixed height, and the onGround
     * knockback checks are skipped.
     */
    /**
     * Platform currently carrying actorE, set and cleared only in states 57 and 58; because it is
     * static, at most one platform carries actorE at a time, and a non-null value also opens the
     * interactions that onGround otherwise gates.
     */
    /**
     * Static and shared by every actor. think sets focus to the actor it is updating and clears it
     * when one finishes dying.
     */
    public static Actor platform;
    /**
     * Hand-off slot: spawn() leaves the new actor here, and replaceState() moves it into child and
     * clears the slot, so a caller of spawn() must take it before the next spawn overwrites it.
     */
    /**
     * The ledge-grab code configures this actor right after each spawn(7, 6, 23, 201): position,
     * shifted position, zero motion and bounds, then GameScreen.addObject. The spawned actor is
     * therefore reached through this static field.
     */
    /**
     * Set by spawn and read right after it by the caller, which places the new actor and adds it
     * with GameScreen.addObject before spawning again.
     */
    public static Actor spawned;
    /**
     * Points at the kind 9 actor in state 6. It is cleared when that actor finishes or starts
     * falling in state 30.
     */
    /**
     * Cleared by states 125, 126 and 130. The post-pass reads it to start state 26 when it has
     * kind 16.
     */
    public static Actor focus;
    private static int[] lifeCosts = {5, 8, 10};
    private static int[] actionKeys = {
        74, 75, 76, 65568, 65568
    };
    private static int centerX;
    private static int centerY;
    static int topTile;
    static int belowTopTile;
    /**
     * The tile probes below are only read in this method, never written. They are compared against
     * tile ids after resolveCollisions runs, so they describe the surroundings of the actor being
     * updated.
     */
    static int aboveBottomTile;
    /** Cached tile values. */
    /**
     * Terrain readings used by computeSpeed: bottomTile picks the slope and the tall-tile rule,
     * maxLeftTile and maxRightTile choose between fast and slow speed, and leftOfBottomTile and
     * rightOfBottomTile limit action 28 to short runs.
     */
    static int bottomTile;
    /**
     * Tile value under the actor's feet; landOnGround uses it to decide whether to drop the
     * snapped position one more 20-pixel row.
     */
    static int belowTile;
    /**
     * Read right after resolveCollisions in kind 9 states 13 and 14. A value of exactly 20 shifts
     * the actor and the player one tile right (maxRightTile likewise shifts them left).
     */
    /**
     * Read by handleAirInput: a value from 18 to 23 cuts the leftward action-16 speed to 2 pixels.
     */
    static int maxLeftTile;
    /**
     * Same rule as maxLeftTile for rightward action 16.
     */
    static int maxRightTile;
    static int leftOfBottomTile;
    static int rightOfBottomTile;
    static int leftWallRows;
    static int rightWallRows;
    /**
     * Read, never written here. When it is false and platform is null, the dash, slide and swing
     * states drop into startKnockback(0), and the standing input turns around instead of knocking
     * back only when it is true.
     */
    /**
     * With no platform, a false value makes handleIdle knock the actor back and return false.
     */
    /**
     * Together with platform, this gates actorE interactions: most checks run only when onGround is
     * true or actorE is being carried, while state 26 needs onGround alone.
     */
    /**
     * Gates the release and mount branches taken on key mask 33024 in states 14 and 26.
     */
    public static boolean onGround;
    static boolean headBumped;
    static boolean wallLeft;
    static boolean wallRight;
    static boolean pushFromWalls;
    private static boolean airborne;
    public static Graphics canvas;
    int frameHold = 0;
    /**
     * Counts down by one per tick while positive; it never goes below zero here.
     */
    static int cooldown;
    /**
     * Y from which a fall is measured; landOnGround divides (posY - fallStartY) by the 20-pixel
     * tile size to count rows fallen.
     */
    /**
     * Receives the hero's whole-unit Y when state 1 links the hero.
     */
    private static int fallStartY;
    /**
     * Counts consecutive ticks on which velocityY had to be clamped to 5120, and returns to 0 on
     * the first tick that needs no clamp.
     */
    private static int stuckCount;
    /**
     * Incremented on every tick of states 15 and 16 and reset by state 17. A step-up or wall jump
     * is allowed only once it exceeds 2, so a dash must last three ticks before a ledge can be
     * climbed.
     */
    /**
     * Once it reaches 8 in state 15, handleAirInput switches to action 14 and stops the actor.
     */
    private static int dashCount;
    /**
     * The per-tick flags from here to canFloat are all reset to false right after collision
     * resolution. The state cases set them and the post-pass consumes them. Because they are
     * static, the reset keeps one actor's values from reaching the next actor's update.
     */
    /**
     * Reset at the start of every handleAirInput call; jumpAllowed and brakeFlag are cleared again by
     * handleIdle when the actor is knocked back or in state 4.
     */
    private static boolean airAttack;
    private static boolean jumpAllowed;
    /**
     * Set by handleIdle when it turns the actor around in state 0; they record the new facing.
     */
    private static boolean turnedLeft;
    private static boolean turnedRight;
    private static boolean brakeFlag;
    private static boolean attackFlag;
    private static boolean canPush;
    private static boolean canFall;
    private static boolean canFloat;
    /**
     * Starts at -1, which disables the fire branch at the end of the post-pass. A value of 0 there
     * starts state 185, and any other non-negative value starts state 187.
     */
    /**
     * Holds the deathTimer of the state-28 zone the hero is inside, and -1 once the hero leaves
     * it.
     */
    private static int fireState = -1;
    public static int charge;
    public static boolean debugDraw = false;
    private static boolean escapeJump = false;
    /**
     * Reset to 0 when a kind 9 actor starts carrying the player.
     */
    /**
     * Ticks spent in state 117. It clears the link at 37, spawns children on last frames up to 37,
     * and at 51 ends the state and returns to 0.
     */
    private static int carryTicks = 0;
    /**
     * One-shot flag that kind 9 state 28 consumes: it clears the flag and switches to state 6.
     */
    /**
     * updateCollision consumes bossDefeated during states 0 and 2.
     */
    private static boolean bossDefeated = false;
    /**
     * Set when state 117 finishes. While it is set, the falling states switch to 34, and states
     * 34, 36 and 177 clear it when their animation ends.
     */
    private static boolean climbing = false;
    /**
     * Set while riding in state 94 with input code 16388 held. The next launch from state 24 off
     * that ride then goes straight up at -6656 instead of diagonally, and clears the flag.
     */
    private static boolean launchUp = false;
    /** 0 while the cursor moves toward its target, otherwise the direction. */
    private static int cursorPhase;
    /** Fixed-point position of the camera cursor. */
    public static int cursorX;
    /**
     * Shares cursorX's rule: both are reset to 0 together to mark the cursor inactive, and
     * pursueTarget treats (0, 0) as a request to restart from this actor.
     */
    public static int cursorY;
    /**
     * Destination for state 230: index 0 is x and index 1 is y. Both are reset to 0 on arrival.
     */
    /**
     * Holds the destination pixel x and y picked by pursueTarget just before action 230.
     */
    private static int[] destination = new int[2];
    /**
     * Start point of the guide path in 8.8 units; drawing shifts these values right by 8 to get
     * pixels.
     */
    /** Start and current point of the aiming probe. */
    private static int probeStartX;
    /**
     * probeX and probeY are reused as the moving point of the aiming probe, in 8-bit
     * fixed point, starting at probeStartX and probeStartY.
     */
    private static int probeStartY;
    private static int probeX;
    private static int probeY;
    /**
     * Partner actor used by states 122 to 124, 156 and 230 and by the brake logic. Those states
     * end with a knockback and return early when it is null.
     */
    /** The actor currently targeted. */
    /**
     * The actor that a state 1 or 12 projectile acts on when it arrives. updateAI reads its kind
     * and state, then sets it back to null.
     */
    public static Actor lockedTarget = null;
    /**
     * Thirty-two slots, and resetStatics nulls all of them.
     */
    /** Actors under targeting consideration. */
    private static Actor[] actorPool = new Actor[32];
    /**
     * Aim direction in whole degrees. Kind 13 maps it to a path frame, and kind 0 in state 115
     * maps it to its animation frame.
     */
    /**
     * Aim angle in degrees for state 115; the aim entry resets it to 90 and derives the starting
     * frame from it.
     */
    /** Current aiming angle in degrees, between 30 and 150. */
    /**
     * Aim in degrees; updateBehavior turns it into a frame index as (aimAngle - 20) / 20, so 90
     * gives frame 3.
     */
    /**
     * Aim angle in degrees. applyCommand resets it to 90, which maps to frame (90 - 30 + 10) / 20
     * = 3.
     */
    private static int aimAngle = 90;
    public static int extraLives;
    public static boolean soundEnabled;
    /**
     * Copy of blinkCount taken before state 42, so the countdown that consumes blinkCount can
     * restore it.
     */
    private int savedCount;
    /**
     * When zero or below, pursueTarget takes action 157 and releases the target instead of taking
     * action 156 and spawning a child.
     */
    /**
     * Static meter shared by all actors: state 20 sets it to 8 and state 21 tests it, and in
     * states 39 and 40 it gains 15 per grab and loses 1 per tick, with 40 as the success level.
     */
    /**
     * Shared by every actor and also reset from state 18, so only one struggle can use it at a
     * time.
     */
    public static int struggleMeter;
    /**
     * Latch for state 40 so that one continuous contact adds 15 only once; it rearms when the
     * rectangles separate.
     */
    private static boolean contactArmed = true;
    /**
     * While false, kind 9 actors call stompRivals at the end of their tick. Kind 9 state 8 clears
     * it when collected is set.
     */
    /**
     * Static, so every actor shares one value. scanForTargets rewrites it only in states 0, 1 and
     * 2; in other states it keeps whatever the last actor left.
     */
    private static boolean bonusActive = false;
    /**
     * When set, kind 9 state 8 switches to screen 13 and resets GameScreen.cursorIndex.
     */
    /**
     * Set by state-6 zones and cleared by state-7 zones on hero contact.
     */
    private static boolean collected = false;
    public static boolean heroPartnered = false;
    /**
     * While set, a kind 9 actor does not spawn its companion when the player stands behind it.
     */
    /**
     * When set, holding input code 65568 skips the whole update, including cooldown and gravity
     * clamping.
     */
    /**
     * In state 87, a true value turns direction presses into the slow action 177 at 5 pixels.
     */
    /**
     * Set by state-29 zones and cleared by state-30 zones on hero contact.
     */
    public static boolean blockInput = false;
    /**
     * Indexed by GameScreen.difficulty, so menuIndex must be 0 to 2. For kind 9 it gives the starting
     * health, and half of it is the threshold that sets wounded.
     */
    public static final int[] enemyHealths = {
        300, 400, 500
    };
    /**
     * This and the tables below are indexed by GameScreen.difficulty. kind18Healths gives kind 18's
     * starting health, damageTable and thirdSwingDamage give damage per hit, and hurtBlockChances and
     * blockChances are percent chances compared against a 0 to 100 roll. They must be filled before
     * kind 18 is built or any hit lands.
     */
    static int[] kind18Healths;
    /**
     * Damage per hit, indexed by GameScreen.difficulty in think.
     */
    /**
     * Damage per hit, indexed by GameScreen.difficulty, as are aimShotTable and
     * reserveShotTable.
     */
    private static int[] damageTable;
    private static int[] thirdSwingDamage;
    private static int[] hurtBlockChances;
    private static int[] blockChances;
    /**
     * Amount a pickup adds to heroHealth[1], indexed by GameScreen.difficulty.
     */
    private static int[] healAmounts;
    /**
     * Slope actor the player dropped through by holding mask 33024; steerAndDraw ignores the player
     * on that slope until the player leaves its area.
     */
    private static Actor pendingActor;
    private boolean cannotAttack = false;
    /**
     * Cleared at the start of every handleAirInput call.
     */
    /**
     * The other half of a mount link: the mount points at the hero and the hero points at the
     * mount.
     */
    Actor mountLink = null;
    /**
     * When hitFlag is 4 and mountLink is the hero, gear - 1 segments are drawn instead of
     * halfSize - 1, so the default of 1 draws none.
     */
    /**
     * Swing speed factor: clamped to 4..16, then drifted one step per call toward 8..12;
     * handleInput multiplies it by 1706 to get the swing radius.
     */
    /**
     * Arm length of a mount in steps of 2048 fixed units (8 whole units); attachTo uses gear <<
     * 11.
     */
    int gear = 1;
    /**
     * Kind 11 overwrites this default with data[7].
     */
    /**
     * Limits a mount: reach is 2048 * halfSize, and gear never goes above halfSize - 2 on capture.
     */
    int halfSize = 10;
    /**
     * Angular velocity of the swing, added twice to heading every call.
     */
    /**
     * Angular speed of a mount; heading grows by twice this each frame.
     */
    int flipCount = 0;
    /**
     * Angle in 8.8 fixed point: its upper bits go to cosDegrees/sinDegrees, and the full value
     * selects chain and rotation frames.
     */
    /**
     * Swing angle in degrees shifted left 8 bits, held between -60 and 60 degrees.
     */
    /**
     * Player y latched once in updateSecondaryState and restored to posY when state 37 ends.
     */
    /**
     * Swing angle in degrees with 8 fraction bits, so heading >> 8 gives whole degrees and the
     * ±20480 clamp is ±80 degrees.
     */
    int heading = 0;
    /**
     * Set to -1 by state 31; state 33 stores deathTimer here, and updateTouch plays action 101 +
     * overlayStep.
     */
    public static int overlayStep;
    /**
     * Per-menuIndex values that kind 15 state 16 copies into aimShots; reserveShotTable does the
     * same for reserveShots.
     */
    public static final int[] aimShotTable;
    public static final int[] reserveShotTable;
    /**
     * A nonzero value blocks grabbing the player and the held or pressed inputs that require 0.
     * The checkpoint saves it at offset 24.
     */
    /**
     * 1 or 8 in the shown code: it picks which actors updateAiming may target and whether the
     * missile gets action 1 (spending aimShots) or 7.
     */
    public static int currentCommand;
    /**
     * Shots left while currentCommand is 1; at zero updateAiming returns immediately.
     */
    public static int aimShots;
    public static int reserveShots;
    /**
     * Saved at offset 22 by the checkpoint. It is a separate value from GameScreen.cameraX, which
     * kind 9 states 13 and 14 move.
     */
    /**
     * Bit 1 enables the forward action 16 in handleAirInput.
     */
    /**
     * Bitmask of the commands the player may select. queueCommand adds bits, applyCommand tests
     * them, and command 0 needs no bit.
     */
    public static int unlockedCommands;
    public static int dirtyFlags;

    static {
        int[] array = {
            150, 200, 250
        };
        kind18Healths = new int[] { 100, 140, 200 };
        damageTable = new int[] { 50, 40, 30 };
        thirdSwingDamage = new int[] { 80, 60, 40 };
        hurtBlockChances = new int[] { 20, 30, 30 };
        blockChances = new int[] { 10, 20, 30 };
        healAmounts = new int[] { 40, 30, 20 };
        aimShotTable = new int[] {
            15, 10, 5
        };
        reserveShotTable = new int[] { 15, 10, 5 };
    }

    /**
     * Drops the cached boxes and the parent and child links, so the next computeBounds call
     * allocates fresh arrays.
     */
    final void clearBounds() {
        bounds = null;
        hitBox = null;
        viewBox = null;
        child = null;
        parent = null;
    }
        /**
         * Keeps flag 0x100 set only on the actor currently referenced by target: the old target
         * loses the flag before the new one gains it, and passing null just detaches.
         */
        void setStandingOn (Actor x) {
                if (target != null) {
                        target.flags &= ~0x100;
                        target = null;
                }
                if (x != null) {
                        target = x;
                        target.flags |= 0x100;
                }
        }


        /**
         * For kind 0, action 47 records fallStartY, and when it comes from state 66 posY moves down
         * by the box height.
         */
        final void setAction (int action) {
                if (0x75 == action) {
                        heroCarried = true;
                }
                if (kind == 0) {
                        if (action == 47) {
                                fallStartY = posY;
                        }
                        if (action == 47 && state == 66) {
                                posY += bounds[3] - bounds[1];
                        }
                }
                // This stat is counted even when action equals the current state, because the
                // check runs before the change test. Foes beaten and the flying stages' HUD count
                // (Stars) count the foe here, however it was beaten.
                if (GameCanvas.gameState == 8 && kind == 9 && action == 0) {
                        GameScreen.addScore(0);
                        GameScreen.addScore(4);
                }
                // Asking for the current state again leaves the animation running. A real change
                // restarts it at frame 0, clears pause flag 0x40 and marks the boxes dirty.
                if (action != state) {
                        // Passing through state 39 is not remembered, so previousAction keeps the
                        // state held before 39.
                        if (state != 39) {
                                previousAction = state;
                        }
                        state = action;
                        frame = (frameTick = (elapsed = 0));
                        flags &= ~0x40;
                        dirty = true;
                }
        }



        /**
         * True only on the final tick of the final frame. A cell duration of 0 makes any tick of
         * the last frame count.
         */
        final boolean isLastFrame () {
                if (frame != sprite.frameCount (state) - 1) {
                        return false;
                }
                int duration;
                if ((duration = sprite.frameTime (state, frame)) != 0 && frameTick != duration - 1) {
                        return false;
                }
                return true;
        }


        /**
         * kind 26 picks its sprite frame from savedBounds[0] and kind 0 always uses frame 0. The
         * draw call is then chosen by sign: an animated cell when frameTick is 0 or more, else a
         * whole state, else a single frame. When all three are negative, nothing is drawn.
         */
        final void drawSprite (int dx, int dy) {
                if (sprite == null) {
                        return;
                }
                if (kind == 26) {
                        sprite.setPalette (savedBounds[0]);
                } else if (kind == 0) {
                        sprite.setPalette (0);
                }
                if (frameTick >= 0) {
                        sprite.drawFrame (canvas, state, frame, posX, posY, flags, dx, dy);
                        return;
                }
                if (state >= 0) {
                        sprite.drawFrame (canvas, state, posX, posY, flags);
                        return;
                }
                if (frame >= 0) {
                        sprite.drawFrame (canvas, frame, posX, posY, flags, dx, dy);
                }
        }

        /**
         * Animation is frozen by flag 0x40, by a missing sprite, by a negative frameTick or by a
         * cell duration of 0. For example, with duration 3, frameTick counts 1, 2, 3, then resets
         * to 0 and frame advances. Wrapping past the last frame restarts at 0 and clears
         * frameHold.
         */
        final void advanceFrame () {
                if ((flags & 0x40) != 0 || sprite == null || frameTick < 0) {
                        return;
                }
                int duration;
                if ((duration = sprite.frameTime (state, frame)) == 0) {
                        return;
                }
                frameTick++;
                elapsed++;
                if (duration > frameTick) {
                        return;
                }
                frameTick = 0;
                frame++;
                if (frame >= sprite.frameCount (state)) {
                        frame = 0;
                        frameHold = 0;
                }
        }


        /**
         * Kinds 22, 23 and 5, and kinds 8 and 12 when the current table entry is not 3 (or kind 8
         * in state 21), keep whatever bounds they had, which may still be null.
         */
        public final int[] computeBounds () {
                if (kind == 22 || (kind == 8 && (GameScreen.levelModes[GameScreen.levelIndex] != 3 || state == 21)) || kind == 5) {
                        return bounds;
                }
                if (kind == 12 && GameScreen.levelModes[GameScreen.levelIndex] != 3) {
                        return bounds;
                }
                if (kind == 23) {
                        return bounds;
                }
                // The three arrays are allocated together on first use and reused afterwards, so
                // callers holding a reference see later updates.
                dirty = false;
                if (bounds == null) {
                        bounds = new int[4];
                        hitBox = new int[4];
                        viewBox = new int[4];
                }
                if (sprite != null) {
                        if (frameTick >= 0) {
                                sprite.animFrameBox (bounds, state, frame, 0, facingLeft ? 1 : 0);
                        } else if (state >= 0) {
                                sprite.moduleBox (bounds, state);
                        } else if (frame >= 0) {
                                sprite.frameBox (bounds, frame, 0, facingLeft ? 1 : 0);
                        }
                        if (frameTick >= 0) {
                                sprite.animFrameBox (hitBox, state, frame, 1, facingLeft ? 1 : 0);
                        } else {
                                sprite.frameBox (hitBox, state, 1, facingLeft ? 1 : 0);
                        }
                        // kind 11 uses a fixed square scaled from halfSize: with the default 10,
                        // viewBox spans -80 to 80 horizontally and 0 to 80 vertically before the
                        // offset. Other kinds copy bounds unless they are kind 26.
                        if (kind == 11) {
                                viewBox[0] = -halfSize << 3;
                                viewBox[1] = 0;
                                viewBox[2] = halfSize << 3;
                                viewBox[3] = halfSize << 3;
                        } else if (kind == 26) {
                                sprite.layoutBox (viewBox, state, frame, 0, 0, facingLeft ? 1 : 0);
                        } else if (frameTick >= 0) {
                                for (int idx = 0; idx < 4; idx++) {
                                        viewBox[idx] = bounds[idx];
                                }
                        } else {
                                for (int idx = 0; idx < 4; idx++) {
                                        viewBox[idx] = bounds[idx];
                                }
                        }
                }
                // The sprite layouts are relative to the actor, so all three boxes are shifted by
                // posX and posY here. Without a sprite, this shift is applied to the values
                // already in the arrays.
                bounds[0] += posX;
                bounds[1] += posY;
                bounds[2] += posX;
                bounds[3] += posY;
                hitBox[0] += posX;
                hitBox[1] += posY;
                hitBox[2] += posX;
                hitBox[3] += posY;
                viewBox[0] += posX;
                viewBox[1] += posY;
                viewBox[2] += posX;
                viewBox[3] += posY;
                return bounds;
        }



        /**
         * Edges are inclusive, so boxes that only touch still overlap, e.g. {0,0,10,10} and
         * {10,5,20,15}. A box of zero width and height never overlaps. A null or short array is
         * caught and reported as no overlap.
         */
        static boolean boundsOverlap (int[] first, int[] second) {
                try {
                        if (first[0] > second[2]) {
                                return false;
                        }
                        if (first[2] < second[0]) {
                                return false;
                        }
                        if (first[1] > second[3]) {
                                return false;
                        }
                        if (first[3] < second[1]) {
                                return false;
                        }
                        if (first[0] == first[2] && first[1] == first[3]) {
                                return false;
                        }
                        if (second[0] == second[2] && second[1] == second[3]) {
                                return false;
                        }
                        return true;
                } catch (Exception ex) {
                        return false;
                }
        }


        /**
         * Inclusive test of a point against a {left, top, right, bottom} box.
         */
        private static boolean pointInside (int x, int y, int[] box) {
                if (x < box[0]) {
                        return false;
                }
                if (x > box[2]) {
                        return false;
                }
                if (y < box[1]) {
                        return false;
                }
                if (y > box[3]) {
                        return false;
                }
                return true;
        }


        public final void computeDistance () {
                // Distances are measured from the point (120, 137) past the camera origin, then
                // divided per axis. For example, dx 500 and dy 300 give 2 + 2 = 4.
                int dx = posX - (GameScreen.cameraX + 120);
                int dy = posY - (GameScreen.cameraY + 137);
                if (dx < 0) {
                        dx = -dx;
                }
                if (dy < 0) {
                        dy = -dy;
                }
                // kind 11 with hitFlag 4 uses a vertical divisor twice as large, so the same
                // offsets give 2 + 1 = 3.
                if (kind == 11 && hitFlag == 4) {
                        distance = dx / 240 + dy / 274;
                        return;
                }
                distance = dx / 240 + dy / 137;
        }


        public final boolean isInView () {
                // kind 8 in state 27 skips the distance gate and tests its existing bounds,
                // without recomputing them.
                if (kind == 8 && state == 27) {
                        return boundsOverlap (GameScreen.viewRect, bounds);
                }
                computeDistance();
                if (distance <= activeRange) {
                        computeBounds();
                        // kind 12 tests against the hero rather than the view. It counts as
                        // visible when computeBounds left its bounds null.
                        if (kind == 12) {
                                if (bounds == null) {
                                        return true;
                                }
                                return boundsOverlap (GameScreen.hero.bounds, bounds);
                        } else {
                                return boundsOverlap (GameScreen.viewRect, viewBox);
                        }
                }
                return false;
        }


        public Actor () {}

    // ── Level script runner: GameScreen.scriptRunner ──
    // GameScreen.startSession gives a new Actor one parsed script (GameScreen.levelScripts[i], one
    // byte array per entry; scriptJumps[i][e] is where the entry's command lines start, just after
    // its u16 line count). The entries run one after another, and their lines in order. A line is
    // s16 frames to wait before it, u8 command count, then the commands: u8 opcode and its operands
    // (lengths as createLevelStep step 8 measures them, GameScreen.operandLength). Commands:
    //   13 u8 portrait, s16 line, s16 box place: GameScreen.showMessage, state 21; the script waits
    //      until the conversation ends (endConversation)
    //   21 s16 actor id, s16 action: GameScreen.findObjectById(id).setAction(action)
    //   22 s16 state: GameScreen.changeState(state)
    //   32 s16 n: scriptFlags[n] = true
    // Other opcodes are passed over. After its last command the script ends and scriptRunner is null again.

    /**
     * [0] holds the camera while paused, [1] skip requested (set by GameScreen on BACK), [2] skip
     * allowed, [6] hides the HUD during a skill cut-in (cancelMode clears it), [8] zooms line 91 and
     * [9] casts skillArgs during one.
     */
    public boolean[] scriptFlags;
    /** Skill cut-in state; no command of the runner starts a cut-in, so these stay null. */
    public int[] skillArgs, skillState, skillTargets;
    private byte[][] scriptData;
    private int[] scriptLines;
    private int scriptEntry, scriptPos, scriptLinesLeft, scriptCommandsLeft, scriptWait;
    private boolean scriptTalking;

    final void runScript(byte[][] entries, int[] lines) {
        scriptFlags = new boolean[10];
        scriptData = entries;
        scriptLines = lines;
        scriptEntry = -1;
        seekCommand();
    }

    /** Moves onto the next command, through the ends of lines and entries. */
    private void seekCommand() {
        while (scriptCommandsLeft == 0) {
            if (scriptLinesLeft == 0) {
                if (++scriptEntry >= scriptData.length) {
                    return;
                }
                scriptPos = scriptLines[scriptEntry];
                scriptLinesLeft = readScriptShort(scriptPos - 2);
                continue;
            }
            if (!scriptFlags[1]) {
                scriptWait += readScriptShort(scriptPos);
            }
            scriptCommandsLeft = scriptData[scriptEntry][scriptPos + 2];
            scriptPos += 3;
            scriptLinesLeft--;
        }
    }

    private int readScriptShort(int pos) {
        byte[] data = scriptData[scriptEntry];
        return (short) ((data[pos] & 255) + (data[pos + 1] << 8));
    }

    /** Called by updateGame once a frame: runs commands until one waits, and ends the script. */
    final void stepScript() {
        if (scriptTalking) {
            return;
        }
        if (scriptWait > 0) {
            scriptWait--;
            return;
        }
        while (hasNext() && !scriptTalking && scriptWait == 0) {
            advance();
        }
        if (!hasNext() && !scriptTalking && scriptWait == 0) {
            GameScreen.scriptRunner = null;
        }
    }

    public boolean hasNext() {
        return scriptEntry < scriptData.length;
    }

    /** Runs the next command at once; while a skip is requested, no conversation is shown. */
    public void advance() {
        byte[] data = scriptData[scriptEntry];
        int opcode = data[scriptPos++];
        switch (opcode) {
            case 13:
                if (!scriptFlags[1] && GameScreen.showMessage(data[scriptPos] & 255, readScriptShort(scriptPos + 1),
                        readScriptShort(scriptPos + 3))) {
                    scriptTalking = true;
                    GameScreen.changeState(21);
                }
                break;
            case 21:
                GameScreen.findObjectById(readScriptShort(scriptPos)).setAction(readScriptShort(scriptPos + 2));
                break;
            case 22:
                GameScreen.changeState(readScriptShort(scriptPos));
                break;
            case 32:
                scriptFlags[readScriptShort(scriptPos)] = true;
                break;
        }
        scriptPos += GameScreen.operandLength(opcode);
        scriptCommandsLeft--;
        seekCommand();
    }

    /**
     * A conversation or a wait is running; play time does not count meanwhile. (Not named isBusy,
     * which PlayerSprite needs as a static.)
     */
    public boolean isWaiting() {
        return scriptTalking || scriptWait > 0;
    }

    /** State 21 calls this when the conversation box closes (read through or skipped). */
    public void endConversation() {
        scriptTalking = false;
    }

    // The script is stepped only from updateGame, which does not run under the pause menu, so
    // pausing has nothing to hold.
    public void onPause() {
    }

    public void resume() {
    }

    public boolean isSkillActive() {
        return skillState != null;
    }

    public void cancelMode() {
        scriptFlags[6] = false;
    }
    // ── end of level script runner ──

        /**
         * Bit 1 of mask sets the order of steps. When it is clear, the action is applied first and
         * the boxes rebuilt, so alignment uses the new frame. When it is set, alignment uses the
         * current boxes and the action follows. Bits 4 and 0x20 read the static centerX and
         * centerY, so resolveCollisions must have stored them first.
         */
        void applyAlignment (int action, int mask) {
                if ((mask & 1) == 0) {
                        setAction (action);
                        computeBounds();
                }
                if ((mask & 0x800) != 0) {
                        posX = bounds[0];
                } else if ((mask & 0x1000) != 0) {
                        posX = bounds[2];
                } else if ((mask & 4) != 0) {
                        int mid = bounds[0] + bounds[2] >> 1;
                        posX += centerX - mid;
                } else if ((mask & 8) != 0) {
                        // Snaps posX to the middle of its 20-pixel cell: 47 becomes 47 - (7 - 10)
                        // = 50.
                        posX -= posX % 20 - 10;
                }
                if ((mask & 0x40) != 0) {
                        posY = bounds[1];
                } else if ((mask & 0x80) != 0) {
                        posY = bounds[3];
                } else if ((mask & 0x2000) != 0) {
                        // Puts posY on the last pixel of the cell above the one holding the bottom
                        // edge: a bottom of 57 gives 39. Bit 0x4000 rounds first, so 57 gives (67
                        // / 20) * 20 - 1 = 59.
                        posY = bounds[3] / 20 * 20 - 1;
                } else if ((mask & 0x4000) != 0) {
                        posY = (bounds[3] + 10) / 20 * 20 - 1;
                } else if ((mask & 0x100) != 0) {
                        posY = bounds[1] / 20 * 20 - 1;
                } else if ((mask & 0x200) != 0) {
                        posY = (bounds[1] / 20 + 1) * 20 - 1;
                } else if ((mask & 0x20) != 0) {
                        int mid = bounds[1] + bounds[3] >> 1;
                        posY += centerY - mid;
                } else if ((mask & 0x400) != 0) {
                        posY += posY - bounds[1];
                }
                if ((mask & 0x10) != 0) {
                        posY -= posY % 20 - 10;
                }
                if ((mask & 1) != 0) {
                        setAction (action);
                }
        }


        /**
         * Action 47 is applied before alignment, and the new box is centred vertically on the
         * stored centerY. posY then drops 10 more before the velocity and accelY are set.
         */
        void startKnockback (int velocity) {
                applyAlignment (47, 0x20);
                posY += 10;
                velocityY = velocity;
                accelY = 1536;
        }

        /**
         * Spends a life only when the shared cooldown is zero and the hero shows no hit flash, then
         * re-arms it to 3. The cost is indexed by GameScreen.difficulty, which must be 0 to 2, and
         * goes through the hero's own PlayerSprite.damage (its 8-tick cooldown and 10-tick flash,
         * none during its attacks, 0 at the least). It returns true even when nothing was deducted.
         */
        private static boolean tryUseLife () {
                if (cooldown == 0 && !PlayerSprite.isInvulnerable()) {
                        cooldown = 3;
                        if (heroHealth[1] > 0) {
                                PlayerSprite.damage(lifeCosts[GameScreen.difficulty]);
                                GameScreen.addScore(3);
                        }
                        GameScreen.busy = true;
                        return true;
                }
                return false;
        }


        /**
         * Runs only while bounceCode is unset. The table holds states in its first half and keys
         * in its second: half = (5 + 1) / 2 = 3, so k takes 0 and 1. In state 74 with key table[3]
         * held, bounceCode becomes 75. In state 75 with table[4] held, it becomes 76.
         */
        private void resolveKillTarget () {
                if (bounceCode != -1) {
                        return;
                }
                int[] table = actionKeys;
                int half = (table.length + 1) / 2;
                int k = 0;
                int found;
                while (true) {
                        if (k >= half - 1) {
                                found = 0;
                                break;
                        }
                        if (this.state == table[k] && GameScreen.isKeyHeld(table[k + half])) {
                                this.bounceCode = table[k + 1];
                                found = 1;
                                break;
                        }
                        k++;
                }
                if (found != 0) {
                        return;
                }
        }

        private void stompRivals () {
                int[] box;
                // These two kind and state pairs block with their hitBox; every other case uses
                // the full bounds.
                if (kind == 10 && state == 3 || kind == 17 && state == 20) {
                        box = hitBox;
                } else {
                        box = bounds;
                }
                // The hero is pushed out only while its state is 0x2f or lower and input is not
                // blocked. It is moved to the side it came from, by half of each box width. For
                // example, an actor at 200 with a box width of 40 and a hero width of 20 puts the
                // hero at 200 - 10 - 20 = 170. Its horizontal velocity and accelX are zeroed.
                if (boundsOverlap (GameScreen.hero.bounds, box) && !blockInput && GameScreen.hero.state <= 0x2f) {
                        if (GameScreen.hero.posX <= posX && (GameScreen.hero.velocityX > 0 || GameScreen.hero.state == 12 && GameScreen.hero.velocityX <= 0)) {
                                GameScreen.hero.posX = posX - (GameScreen.hero.bounds[2] - GameScreen.hero.bounds[0]) / 2 - (box[2] - box[0]) / 2;
                                GameScreen.hero.accelX = 0;
                                GameScreen.hero.velocityX = 0;
                                return;
                        }
                        if (GameScreen.hero.posX > posX && (GameScreen.hero.velocityX < 0 || GameScreen.hero.state == 12 && GameScreen.hero.velocityX >= 0)) {
                                GameScreen.hero.posX = posX + (GameScreen.hero.bounds[2] - GameScreen.hero.bounds[0]) / 2 + (box[2] - box[0]) / 2;
                                GameScreen.hero.accelX = 0;
                                GameScreen.hero.velocityX = 0;
                        }
                }
        }


        /**
         * Probes the cell 5 pixels beyond the leading edge, at the row holding bounds[1] + 10, and
         * the column behind it (col2). The step is taken only when that cell is 19 or higher, the
         * cell above it is empty, and col2 is empty from one row above to two rows below. The
         * previous action must also not be 66.
         */
        private boolean tryStepUp () {
                int row = (bounds[1] + 10) / 20;
                int col;
                int behindCol;
                if (facingLeft) {
                        behindCol = (col = (bounds[0] - 5) / 20) + 1;
                } else {
                        behindCol = (col = (bounds[2] + 5) / 20) - 1;
                }
                int tile;
                if ((tile = GameScreen.getTile(col, row)) >= 19 && previousAction != 66 && GameScreen.getTile(col, row - 1) <= 0 && GameScreen.getTile(behindCol, row) <= 0 && GameScreen.getTile(behindCol, row - 1) <= 0 && GameScreen.getTile(behindCol, row + 1) <= 0 && GameScreen.getTile(behindCol, row + 2) <= 0) {
                        // Snaps to the near face of the tile and onto the top of that row. Facing
                        // right with bounds[2] = 95 gives col 5, so posX becomes 100. Tile 21
                        // selects action 108, every other tile action 65.
                        posX = facingLeft ? col * 20 + 20 : col * 20;
                        posY = row * 20 - 1;
                        setAction (tile == 21 ? 108 : 65);
                        return true;
                }
                return false;
        }


        /**
         * Same test as tryStepUp but reaching 25 pixels ahead, and it ignores previousAction.
         * Facing right, the column is pushed one more cell out: bounds[2] = 95 gives col (120 /
         * 20) + 1 = 7 and col2 = 6.
         */
        private boolean trySpawnItem () {
                int row = (bounds[1] + 10) / 20;
                int col;
                int behindCol;
                if (facingLeft) {
                        behindCol = (col = (bounds[0] - 25) / 20) + 1;
                } else {
                        behindCol = (col = (bounds[2] + 25) / 20 + 1) - 1;
                }
                int tile;
                if ((tile = GameScreen.getTile(col, row)) >= 19 && GameScreen.getTile(col, row - 1) <= 0 && GameScreen.getTile(behindCol, row) <= 0 && GameScreen.getTile(behindCol, row - 1) <= 0 && GameScreen.getTile(behindCol, row + 1) <= 0 && GameScreen.getTile(behindCol, row + 2) <= 0) {
                        posX = facingLeft ? col * 20 + 20 : col * 20;
                        posY = row * 20 - 1;
                        if (tile == 21) {
                                setAction (108);
                        } else {
                                // Input is cleared before action 66 so held keys do not carry into
                                // it. child is read right after replaceState, so it must be
                                // non-null by then.
                                GameScreen.clearKeyState();
                                setAction (66);
                                counter = 40;
                                replaceState (12, 11, 7, 302);
                                child.posY = bounds[1] - 12;
                                child.posX = posX;
                                child.facingLeft = false;
                        }
                        return true;
                }
                return false;
        }


        /**
         * Reads leftOfBottomTile, rightOfBottomTile and bottomTile, so computeHeadRoom must have run for this
         * actor first. Moving onto an empty cell with a 19 beside it turns the actor toward that
         * side. Standing still on a 19 while the 33024 input is pressed also turns it, toward
         * whichever side has a 0.
         */
        boolean tryTurnAround () {
                if (velocityX > 0 && leftOfBottomTile == 19 && bottomTile == 0) {
                        facingLeft = true;
                        posX = posX / 20 * 20;
                } else if (velocityX < 0 && rightOfBottomTile == 19 && bottomTile == 0) {
                        facingLeft = false;
                        posX = posX / 20 * 20 + 20;
                } else {
                        if (velocityX != 0 || bottomTile != 19 || !GameScreen.isKeyPressed (33024)) {
                                return false;
                        }
                        if (leftOfBottomTile == 0) {
                                facingLeft = false;
                        }
                        if (rightOfBottomTile == 0) {
                                facingLeft = true;
                        }
                        // Snaps to a cell boundary: with posX = 47, facing left gives 60, facing
                        // right gives 40.
                        posX = posX / 20 * 20 + (facingLeft ? 20 : 0);
                }
                accelY = 0;
                velocityY = (velocityX = 0);
                // 16385 is 0x4000 | 1: the current bottom edge is rounded to a cell first, then
                // action 68 is applied.
                applyAlignment (68, 16385);
                return true;
        }


        /**
         * Returns how far the bottom edge sinks into a ground cell, which is bottom mod 20. It
         * adds 20 when the cell above is also ground (10 or more), and subtracts a slope offset.
         * For example, bounds[3] = 58 gives bottom 59 and a result of 19. Empty ground returns 0.
         */
        int computeHeadRoom () {
                computeBounds();
                int result = 0;
                int top = bounds[1];
                int bottom = bounds[3] + 1;
                onGround = false;
                // airborne starts from vertical motion. A solid head cell and the cell below it
                // (both 12 or more) clear it, and slopes force it on.
                airborne = velocityY != 0;
                int col;
                // All probes use the column of posX and the rows at the top, at the bottom plus
                // one pixel, and next to the bottom. They are kept in statics for later callers.
                topTile = GameScreen.getTile(col = posX / 20, top / 20);
                belowTopTile = GameScreen.getTile(col, top / 20 + 1);
                bottomTile = GameScreen.getTile(col, bottom / 20);
                aboveBottomTile = GameScreen.getTile(col, bottom / 20 - 1);
                belowTile = GameScreen.getTile(col, bottom / 20 + 1);
                leftOfBottomTile = GameScreen.getTile(col - 1, bottom / 20);
                rightOfBottomTile = GameScreen.getTile(col + 1, bottom / 20);
                if (bottomTile >= 10 || 7 == bottomTile) {
                        result = bottom % 20;
                        if (topTile >= 12 && belowTopTile >= 12) {
                                airborne = false;
                        } else if (aboveBottomTile >= 10) {
                                result += 20;
                                belowTile = bottomTile;
                                bottomTile = aboveBottomTile;
                                pushFromWalls = false;
                        }
                        if (bottomTile != 18) {
                                onGround = true;
                        }
                        // sloped tiles: lower the ground height according to the position inside the tile
                        if (bottomTile >= 14 && bottomTile <= 17 || bottomTile >= 24 && bottomTile <= 27) {
                                // offset runs 0 to 9 across the cell. posX = 46 gives 3, so tiles
                                // 14 and 24 subtract 3, tiles 15 and 25 subtract 13, tiles 16 and
                                // 26 subtract 17, and tiles 17 and 27 subtract 7.
                                int offset = posX % 20 >> 1;
                                if (bottomTile != 14 && bottomTile != 24) {
                                        if (bottomTile != 15 && bottomTile != 25) {
                                                if (bottomTile != 16 && bottomTile != 26) {
                                                        if (bottomTile == 17 || bottomTile == 27) {
                                                                result -= 10 - offset;
                                                        }
                                                } else {
                                                        result -= 10 - offset + 10;
                                                }
                                        } else {
                                                result -= offset + 10;
                                                if (kind == 9) {
                                                        result--;
                                                }
                                        }
                                } else {
                                        result -= offset;
                                }
                                // Tiles 24 to 27 always sink 5 more pixels; tiles 14 to 17 sink 5
                                // more only while the hero is in state 29.
                                if (bottomTile >= 24 && bottomTile <= 27 || bottomTile >= 14 && bottomTile <= 17 && GameScreen.hero.state == 29) {
                                        result -= 5;
                                }
                                pushFromWalls = false;
                                airborne = true;
                        } else if (bottomTile == 12) {
                                result -= posX % 20;
                                pushFromWalls = false;
                        } else if (bottomTile == 13) {
                                result -= 20 - posX % 20;
                                pushFromWalls = false;
                        }
                }
                return result;
        }



        /**
         * pushFromWalls starts true and computeHeadRoom clears it when it finds ground, so later wall
         * pushing happens only in the air. The side probes sit one pixel outside the box and stop
         * 10 pixels above its bottom, or 20 for states 0xf, 0xa, 0x22 and 0x24.
         */
        void resolveCollisions (boolean checkLanding) {
                pushFromWalls = true;
                int headRoom = computeHeadRoom();
                int left = bounds[0] - 1;
                int right = bounds[2] + 1;
                int top = bounds[1];
                int bottom = bounds[3] - 10;
                if (state == 0xf || state == 0xa || state == 0x22 || state == 0x24) {
                        bottom -= 10;
                }
                wallLeft = false;
                wallRight = false;
                headBumped = false;
                maxLeftTile = 0;
                maxRightTile = 0;
                if (checkLanding) {
                        // When landing, posY is lifted by the head room. Failing that, a solid
                        // head cell (12 or more, but not 23) pushes the actor below it: top = 45
                        // moves down 16, putting the top at 61.
                        if (airborne) {
                                if (bottomTile >= 10) {
                                        posY -= headRoom;
                                } else if (topTile >= 12 && topTile != 23) {
                                        headBumped = true;
                                        posY += 20 - top % 20 + 1;
                                }
                        }
                        computeBounds();
                        left = bounds[0] - 1;
                        right = bounds[2] + 1;
                        top = bounds[1];
                        bottom = bounds[3] - 10;
                }
                int leftBelow = GameScreen.getTile(left / 20, top / 20 - 1);
                int rightBelow = GameScreen.getTile(right / 20, top / 20 - 1);
                // Keeps the highest tile value seen on each side. The first side with a value of
                // 18 or more sets wallLeft (left) or wallRight (right) and stops the scan. leftWallRows and
                // rightWallRows count blocked rows from that row down, or from the row above top when
                // that row is also 18 or more.
                for (int row = top / 20; row <= bottom / 20; row++) {
                        int leftTile;
                        if ((leftTile = GameScreen.getTile(left / 20, row)) > maxLeftTile) {
                                maxLeftTile = leftTile;
                                if (leftTile >= 18) {
                                        if (leftBelow >= 18) {
                                                leftWallRows = bottom / 20 - (top / 20 - 1) + 1;
                                        } else {
                                                leftWallRows = bottom / 20 - row + 1;
                                        }
                                        wallLeft = true;
                                }
                        }
                        int rightTile;
                        if ((rightTile = GameScreen.getTile(right / 20, row)) > maxRightTile) {
                                maxRightTile = rightTile;
                                if (rightTile >= 18) {
                                        if (rightBelow >= 18) {
                                                rightWallRows = bottom / 20 - (top / 20 - 1) + 1;
                                        } else {
                                                rightWallRows = bottom / 20 - row + 1;
                                        }
                                        wallRight = true;
                                }
                        }
                        if (wallLeft || wallRight) {
                                break;
                        }
                }
                if (checkLanding && pushFromWalls) {
                        // Walls on both sides, or on neither, cancel each other out. Otherwise the
                        // side that is blocked, or the one behind the motion, is cleared to the
                        // next cell boundary. For example, left = 45 moves posX by 14, and right
                        // = 65 moves it back by 5.
                        if (wallLeft == wallRight) {
                                wallRight = (wallLeft = false);
                        } else if (velocityX <= 0) {
                                if (wallLeft) {
                                        posX += 20 - (left + 20) % 20 - 1;
                                        computeHeadRoom();
                                } else {
                                        posX -= right % 20;
                                        computeHeadRoom();
                                }
                        } else if (wallRight) {
                                posX -= right % 20;
                                computeHeadRoom();
                        } else {
                                posX += 20 - (left + 20) % 20 - 1;
                                computeHeadRoom();
                        }
                }
                computeBounds();
                // Stored for applyAlignment's centring bits, which run later and may use them for
                // another actor.
                centerX = bounds[0] + bounds[2] >> 1;
                centerY = bounds[1] + bounds[3] >> 1;
        }

        /**
         * Reports the wall flags from the last resolveCollisions in the direction of motion, or of
         * facing when velocityX is 0. It is always false when posX is below 40.
         */
        boolean isBlockedAhead () {
                if (posX < 40) {
                        return false;
                }
                if (velocityX < 0) {
                        return wallLeft;
                }
                if (velocityX > 0) {
                        return wallRight;
                }
                if (facingLeft) {
                        return wallLeft;
                }
                return wallRight;
        }

        boolean isAtLedge () {
                // True only when every row the box spans, in the column just past the leading
                // edge, holds a tile of 19 or more. A column outside the map returns false.
                int col = velocityX < 0 ? bounds[0] / 20 - 1 : bounds[2] / 20 + 1;
                int top = bounds[1] / 20;
                int bottom = bounds[3] / 20;
                for (int row = top; row <= bottom; row++) {
                        if (col < 0 || col >= GameScreen.mapWidth || GameScreen.getTile(col, row) < 19) {
                                return false;
                        }
                }
                return true;
        }


        /**
         * Uses onGround from the last computeHeadRoom. It is true only with no such ground and
         * tile 20 on both sides of every row the box covers.
         */
        private boolean isOnPlatform () {
                if (onGround) {
                        return false;
                }
                int left = bounds[0] / 20;
                int right = bounds[2] / 20;
                int top = bounds[1] / 20;
                int bottom = bounds[3] / 20;
                for (int row = top; row <= bottom; row++) {
                        if (GameScreen.getTile (left - 1, row) != 20 || GameScreen.getTile (right + 1, row) != 20) {
                                return false;
                        }
                }
                return true;
        }

    /*
     * Actor represents one placed level object and also holds static state that all actors share. The
     * constructor reads a short[] record. Slot 0 is the kind, slots 2 and 3 are the position, slot 5
     * is the first action, slot 6 holds flags, and later slots mean different things for each kind.
     * After the record is read, the constructor sets the action and builds the bounds rectangles. The
     * AI helpers measure this actor against GameScreen.hero: classifyTarget picks a response code, tryEngage
     * moves mode from 0 to 1, handleHitResult applies damage from the hero's hitbox, and
     * handleInteraction reacts to a held input near the actor. Line of sight combines a forward
     * rectangle with a tile walk, and resetStatics clears the shared statics.
     */

    /**
     * Returns a response code from the hero's position relative to this actor; 0 means no
     * response. Overlap is tested first, so it returns 6 even when the hero is in state 149 or 6.
     * Example: facing right, hero 60 ahead with dy 5, no overlap and no wall, gives 5. The same
     * hero 150 ahead gives 1. Kind 21 answers 1 up to 720 away, and past that it falls through to
     * 0.
     */
    private int classifyTarget() {
        int dx = GameScreen.hero.posX - posX;
        int dy = GameScreen.hero.posY - posY;
        if (boundsOverlap(GameScreen.hero.bounds, bounds) && dy <= 70)
            return 6;
        // Code 7 covers a hero 30 to 60 above in y, inside a 20-wide strip on the facing side: 0
        // to 20 when facing right, -20 to 0 when facing left.
        if (dy <= -30 && dy >= -60) {
            int minDx = facingLeft ? -20 : 0;
            int maxDx = facingLeft ? 0 : 20;
            if (dx >= minDx && dx <= maxDx)
                return 7;
        }
        if (GameScreen.hero.state == 149 || GameScreen.hero.state == 6 || dy > 70)
            return 0;
        // The tile line test runs only when heroZone is nonzero.
        if (heroZone != 0 && hasWallBetween(GameScreen.hero))
            return 0;
        // The test facingLeft == (dx <= 0) means the hero lies on the facing side. dx of 0 counts
        // only when facing left.
        if (dy >= -50 && dy <= 144 && facingLeft == dx <= 0) {
            if (dx < 0)
                dx = -dx;
            if (dy < 0)
                dy = -dy;
            // From here on, dx and dy are absolute values. Within 15 vertically, 70 horizontally
            // gives 5, and mode 3 gives 4 at any farther distance before the range tests.
            if (dy <= 15) {
                if (dx <= 70)
                    return 5;
                if (mode == 3)
                    return 4;
            }
            if (dx <= 120)
                return 2;
            if (dx <= 180)
                return 1;
            else if (kind == 21)
            {
                if (dx <= 720)
                    return 1;
            } else
                return 0;
        }
        return 0;
    }

    /**
     * The checks run in order, and the first failure returns false without side effects. Only
     * after all of them pass does the actor turn toward the hero and change screen or mode.
     */
    private boolean tryEngage(Actor other) {
        if (hasWallBetween(other))
            return false;
        if (bonusActive && collected)
            return false;
        if (GameScreen.hero.state == 149 || GameScreen.hero.state == 6)
            return false;
        if (heroPartnered
                && blockInput
                && (GameScreen.hero.state == 177 || GameScreen.hero.state == 34 || GameScreen.hero.state == 87))
            return false;
        if (!isInView())
            return false;
        int distX = Math.abs(posX - other.posX);
        // The zone only counts within 180 horizontally, or within 100 while blockInput is set.
        // Bounds overlap engages at any distance.
        if ((isInAttackZone(other) && distX < (blockInput ? (100) : (180)))
                || boundsOverlap(other.bounds, bounds)) {
            if (mode != 0)
                return false;
            // Engaging requires mode 0. The actor turns around if it is not facing the hero.
            if (!facesTarget(GameScreen.hero))
                facingLeft = !facingLeft;
            // While blockInput is set, a second facing test must pass after the turn. If it
            // passes, screen 13 is started and blockInput is cleared, so this switch happens once.
            if (blockInput) {
                if (!facesTarget(GameScreen.hero))
                    return false;
                GameScreen.changeState(13);
                GameScreen.cursorIndex = 0;
                blockInput = false;
            }
            if (collected) {
                bonusActive = false;
                GameScreen.changeState(13);
                GameScreen.cursorIndex = 0;
            }
            // Mode 1 means engaged, so the mode != 0 test above stops later calls from repeating
            // the setup.
            mode = 1;
            if (kind == 9)
                setAction(6);
            return true;
        }
        return false;
    }

    /**
     * Damage is applied once per call while the hero's non-empty hitBox overlaps bounds. Example:
     * health 900, 50 per hit, gives 850. The hero then gets frameHold 0 and a queued action of 3
     * or 2. The only exception is kind 16 rank 0 in its early return branch.
     */
    private boolean handleHitResult() {
        if (!PlayerSprite.isHeroAttacking())
            return false;
        if (GameScreen.hero.hitBox[0] == GameScreen.hero.hitBox[2])
            return false; // No hitbox
        if (!boundsOverlap(bounds, GameScreen.hero.hitBox))
            return false;
        // Hero state 69 (the third swing) takes the damage from thirdSwingDamage; every other state takes
        // it from damageTable.
        if (GameScreen.hero.state == 69)
            health -= thirdSwingDamage[GameScreen.difficulty];
        else
            health -= damageTable[GameScreen.difficulty];
        if (health > 0) {
            child = null;
            if (kind == 9)
            {
                // Once at or below half of enemyHealths, wounded is set. A roll below hurtBlockChances
                // gives back damageTable's amount and plays action 20. Above half, blockChances sets
                // the chance instead. In both cases the refund is damageTable's amount even when
                // thirdSwingDamage was subtracted.
                if (health <= enemyHealths[GameScreen.difficulty] / 2) {
                    wounded = true;
                    if (GameCanvas.rand(0, 100) < hurtBlockChances[GameScreen.difficulty]) {
                        health += damageTable[GameScreen.difficulty];
                        setAction(20);
                    } else {
                        setAction(8);
                        GameScreen.playSoundOnce(0xa);
                    }
                } else if (GameCanvas.rand(0, 100) < blockChances[GameScreen.difficulty]) {
                    health += damageTable[GameScreen.difficulty];
                    setAction(20);
                } else {
                    setAction(8);
                    GameScreen.playSoundOnce(0xa);
                }
            } else if (kind == 18)
            {
                if (GameScreen.hero.state == 69)
                {
                    // Only in hero state 69, the hero is placed 45 in front of this actor at the
                    // same height.
                    GameScreen.hero.posX = posX + (facingLeft ? -45 : 45);
                    GameScreen.hero.posY = posY;
                }
                GameScreen.playSoundOnce(0xa);
                setAction(3);
            } else if (kind == 16)
            {
                if (rank == 0) {
                    // Once total damage exceeds four times damageTable's amount, or health falls
                    // below 90, health is held at 89 when under 90. Example: alternateId 900 and 50
                    // per hit trigger this below 700. The hero's queued reaction is skipped.
                    if (alternateId - health > damageTable[GameScreen.difficulty] << 2
                            || health < 0x5a) {
                        if (health < 0x5a)
                            health = 89;
                        GameScreen.hero.setAction(11);
                        if (state != 2)
                            setAction(2);
                        return true;
                    }
                    GameScreen.playSoundOnce(0xa);
                    setAction(3);
                } else if (alternateId - health > damageTable[GameScreen.difficulty] << 2) {
                    facingLeft = !facingLeft;
                    setAction(25);
                } else {
                    GameScreen.playSoundOnce(0xa);
                    setAction(26);
                }
            }
        } else if (kind == 9)
        {
            child = null;
            setAction(25);
            GameScreen.playSoundOnce(0xa);
            // The hero is placed 20 to the side of posX opposite its own facing.
            GameScreen.hero.applyAction(6, 67, (!GameScreen.hero.facingLeft) ? (posX - 20)
                    : (posX + 20), this);
        } else if (kind == 16)
        {
            if (rank == 0) {
                setAction(16);
                GameScreen.playSoundOnce(0xa);
                GameScreen.hero.applyAction(6, 67, (!GameScreen.hero.facingLeft) ? (posX - 20)
                        : (posX + 20), this);
            } else {
                GameScreen.playSoundOnce(0xa);
                setAction(27);
            }
        }
        // frameHold is set to 0 first so queueAction, which skips negative timers, always stores
        // the action here.
        GameScreen.hero.frameHold = 0;
        if (GameScreen.hero.state == 69)
            GameScreen.hero.queueAction(3);
        else if (GameScreen.hero.state == 68)
            GameScreen.hero.queueAction(3);
        else
            GameScreen.hero.queueAction(2);
        return true;
    }

    /**
     * Two cases lead to an action. The first is the input held within 49 horizontally and 19
     * vertically. The second is heroZone 6 with the hero in state 117 and the same input held.
     * Only kinds 6 and 9 change action; any other kind only has velocityX zeroed.
     */
    private boolean handleInteraction() {
        int dx = GameScreen.hero.posX - posX;
        int dy = GameScreen.hero.posY - posY;
        int absDx = dx < 0 ? -dx : dx;
        int absDy = dy < 0 ? -dy : dy;
        int nextAction = -1;
        if (bonusActive && collected)
            return false;
        if (GameScreen.hero.state == 149 || GameScreen.hero.state == 6)
            return false;
        if (GameScreen.isKeyHeld(65568) && absDx < 50 && absDy < 20) {
            // Passes when the two face opposite ways and the hero faces toward this actor, for
            // example a hero to the right facing left. Otherwise hero.facesTarget decides.
            if (GameScreen.hero.facingLeft != facingLeft && GameScreen.hero.posX > posX == GameScreen.hero.facingLeft) {
                child = null;
                nextAction = 25;
                GameScreen.hero.applyAction(6, 53,
                        (dx < 0) ? (posX - 20) : (posX + 20), this);
            } else if (GameScreen.hero.facesTarget(this)) {
                child = null;
                nextAction = 25;
                GameScreen.hero.applyAction(6, 53,
                        (dx < 0) ? (posX - 20) : (posX + 20), this);
            }
            // The hero is turned toward the actor even when neither test passed. In that case
            // nextAction stays -1 and the method returns false.
            GameScreen.hero.facingLeft = (posX < GameScreen.hero.posX);
        } else if (heroZone == 6
                        && GameScreen.hero.state == 117
                        && GameScreen.isKeyHeld(65568)) {
            // Mode 2 and health 0 remove the actor from engaging, since tryEngage needs mode 0.
            // warpTimer 3 sets the static escapeJump flag.
            mode = 2;
            health = 0;
            GameScreen.hero.clearLinked();
            nextAction = 23;
            GameScreen.hero.applyAction(6, 118, posX, this);
            if (warpTimer == 3)
                escapeJump = true;
        }
        if (nextAction == -1)
            return false;
        velocityX = 0;
        if (kind == 6) {
            // For kind 6, state 8 or above plays 10 and lower states play 5; nextAction itself is
            // not used.
            if (state >= 8) {
                setAction(10);
                GameScreen.playSoundOnce(0xa);
            } else {
                setAction(5);
                GameScreen.playSoundOnce(0xa);
            }
        } else if (kind == 9) {
            setAction(nextAction);
            GameScreen.playSoundOnce(0xa);
        }
        return true;
    }
    private boolean isReachable() {
        if (isInAttackZone(GameScreen.hero) && !hasWallBetween(GameScreen.hero))
            return true;
        return false;
    }
    /**
     * Only kinds 1 and 9 set a size. For every other kind the rectangle shrinks to this actor's
     * centre point.
     */
    private boolean isInAttackZone(Actor other) {
        int range = 0;
        int yMin = 0;
        int yMax = 0;
        switch (this.kind) {
            case 1:
                range = 140;
                yMin = -32;
                yMax = 32;
                break;
            case 9:
                // Kind 9 refuses when posY differs by 40 or more, because the integer division by
                // 20 must stay at most 1.
                if (Math.abs(this.posY - other.posY) / 20 > 1) {
                    return false;
                }
                range = 180;
                yMin = -50;
                yMax = 144;
                break;
            default:
                break;
        }
        // Since >> binds looser than +, this takes the midpoint. The zone itself is a centre test:
        // example, kind 1 facing right at centre (100, 50) gives a rectangle from (100, 18) to
        // (240, 82).
        int otherX = other.bounds[0] + other.bounds[2] >> 1;
        int otherY = other.bounds[1] + other.bounds[3] >> 1;
        int selfX = this.bounds[0] + this.bounds[2] >> 1;
        int selfY = this.bounds[1] + this.bounds[3] >> 1;
        int left;
        int right;
        // the zone reaches forward from the centre in the facing direction
        if (!this.facingLeft) {
            left = 0;
            right = range;
        } else {
            left = -range;
            right = 0;
        }
        zoneBox[0] = selfX + left;
        zoneBox[1] = selfY + yMin;
        zoneBox[2] = selfX + right;
        zoneBox[3] = selfY + yMax;
        return pointInside(otherX, otherY, zoneBox);
    }
    // walks the tiles on the line between both centres and reports a solid one
    private boolean hasWallBetween(Actor other) {
        // Coordinates become tile indices by dividing by 20. The walk is an integer line stepping
        // along the longer axis, and tiles of value 12 or more count as blocking.
        int fromX = this.bounds[0] + this.bounds[2] >> 1;
        int fromY = this.bounds[1] + this.bounds[3] >> 1;
        int toX = other.bounds[0] + other.bounds[2] >> 1;
        int toY = other.bounds[1] + other.bounds[3] >> 1;
        int cx = fromX / 20;
        int tx = toX / 20;
        int cy = fromY / 20;
        int ty = toY / 20;
        int stepX = tx - cx;
        int stepY = ty - cy;
        int xInc;
        if (stepX < 0) {
            stepX = -stepX;
            xInc = -1;
        } else {
            xInc = 1;
        }

        int yInc;
        if (stepY < 0) {
            stepY = -stepY;
            yInc = -1;
        } else {
            yInc = 1;
        }

        // The start tile is tested but the target tile is not. When both centres share a tile the
        // loop never runs and the result is false. Example: from tile (2,3) to (6,4), error starts
        // at 2 and reaches 3, then 4, then 5, which exceeds 4. So tiles (2,3), (3,3), (4,3) and
        // (5,4) are tested.
        if (stepX > stepY) {
            int error = stepX >> 1;

            for (; cx != tx; cx += xInc) {
                if (GameScreen.getTile(cx, cy) >= 12) {
                    return true;
                }

                error += stepY;
                if (error > stepX) {
                    cy += yInc;
                    error -= stepX;
                }
            }
        } else {
            int error = stepY >> 1;

            for (; cy != ty; cy += yInc) {
                if (GameScreen.getTile(cx, cy) >= 12) {
                    return true;
                }

                error += stepX;
                if (error > stepY) {
                    cx += xInc;
                    error -= stepY;
                }
            }
        }

        return false;
    }

    /**
     * Clears the shared actor references in Game and here, the counters, the mode flags and all 32
     * pool slots. onGround, escapeJump and heroCarried keep their values.
     */
    public static void resetStatics() {
        platform = null;
        spawned = null;
        heroHealth = null;
        focus = null;
        lockedTarget = null;
        cursorX = 0;
        cursorY = 0;
        cooldown = 0;
        bonusActive = false;
        collected = false;
        blockInput = false;
        heroPartnered = false;
        GameScreen.hero = null;
        GameScreen.linkedActor = null;
        GameScreen.sceneActor = null;
        GameScreen.flaggedActor = null;
        armed = false;
        for (int i = 0; i < 32; i++) {
            actorPool[i] = null;
        }
        struggleMeter = 0;
    }

    /**
     * Assigns fields first, then sets the first action from data[5] (except kinds 22 and 23), and
     * finally grounds or sizes the actor. The record must be long enough for its kind: kind 8
     * reads up to slot 15.
     */
    public Actor(short[] data) {
        kind = data[0];
        // The level record's values, kept for GameScreen (data) and PlayerSprite.
        params = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            params[i] = data[i];
        }
        objectId = data[1];
        posX = data[2];
        posY = data[3];
        fixedX = posX << 8;
        fixedY = posY << 8;
        // Bit 0 of data[6] gives the starting facing. The whole value is also kept in flags, and
        // some kinds then OR extra bits into it.
        facingLeft = (data[6] & 1) != 0;
        flags = data[6];
        // The sprite is the one the level loader marked for this record.
        if (GameScreen.spriteOf(data) != -1) {
            sprite = GameScreen.getSprite(GameScreen.spriteOf(data));
        }
        switch (kind) {
            case 0:
                waitTimer = 101;
                (heroHealth = new int[2])[1] = GameScreen.barMax;
                mode = 2;
                health = 3;
                break;

            case 1:
                waitTimer = 101;
                rangeLimit = posX - data[7];
                blinkCount = posX + data[8];
                linkId = data[9];
                alternateId = data[10];
                rank = data[11];
                // rank is clamped to 0..2, whatever the record holds.
                if (rank < 0)
                    rank = 0;
                if (rank > 2)
                    rank = 2;
                counter = 0;
                break;

            case 2:
                waitTimer = 300;
                flags |= 0x80;
                break;

            case 3:
                // The action in data[5] picks the waitTimer. Actions 0, 15 and 32 override the earlier
                // choice with waitTimer 2.
                if (data[5] == 26)
                    waitTimer = 102;
                else
                    waitTimer = 1;
                if (data[5] == 17)
                {
                    rangeLimit = posX - data[7];
                    blinkCount = posX + data[8];
                } else {
                    rangeLimit = data[7];
                    rank = data[8];
                }
                if (data[5] == 0 || data[5] == 15 || data[5] == 32)
                    waitTimer = 2;
                activeRange = 2;
                linkId = data[9];
                targetId = data[10];
                break;

            case 4:
                waitTimer = 0;
                if (data[5] == 10 || data[5] == 19)
                    waitTimer = 20;
                if (data[5] == 92)
                    waitTimer = 120;
                rangeLimit = data[4];
                rank = data[5];
                linkId = data[7];
                alternateId = data[8];
                blinkCount = data[9];
                attackVariant = data[10];
                activeRange = 2;
                break;

            case 5:
                waitTimer = 300;
                rank = data[4];
                linkId = data[7];
                alternateId = data[8];
                hitFlag = data[9];
                rangeLimit = data[10];
                blinkCount = data[11];
                flags |= 0x80;
                break;

            case 6:
                GameScreen.sceneActor = this;
                rangeLimit = data[7];
                blinkCount = data[8];
                linkId = data[9];
                waitTimer = 100;
                break;

            case 8:
                waitTimer = 0;
                linkId = data[0xb];
                targetId = data[0xc];
                attackVariant = data[0xd];
                hitFlag = data[0xe];
                deathTimer = data[0xf];
                break;

            case 9:
                waitTimer = 100;
                // data[2] is the record's x position, so linkId equals posX for this kind.
                linkId = data[2];
                hitFlag = 1;
                warpTimer = data[4];
                // warpTimer 1 or 3 clears hitFlag; any other value leaves it at 1.
                if (warpTimer == 1 || warpTimer == 3)
                    hitFlag = 0;
                health = enemyHealths[GameScreen.difficulty];
                rangeLimit = data[7];
                blinkCount = data[8];
                targetId = data[9];
                attackVariant = data[10];
                alternateId = data[0xb];
                break;

            case 10:
                waitTimer = 0;
                linkId = data[7];
                rank = data[8];
                break;

            case 11:
                waitTimer = 99;
                hitFlag = 0;
                savedBounds = new int[2];
                // data[4] values 1, 2 and 3 become the single bits 1, 2 and 4, and any other value
                // leaves hitFlag 0.
                if (data[4] == 1) {
                    hitFlag = 1;
                } else {
                    if (data[4] == 2) {
                        hitFlag = 2;
                    } else {
                        if (data[4] == 3)
                            hitFlag = 4;
                    }
                }
                savedBounds[0] = data[7];
                savedBounds[1] = data[0xa];
                halfSize = data[7];
                break;

            case 12:
                waitTimer = 302;
                rangeLimit = data[7];
                rank = data[8];
                break;

            case 13:
                waitTimer = 200;
                if (data[5] == 1) {
                    flags |= 0x90;
                    GameScreen.flaggedActor = this;
                }
                break;

            case 14:
                waitTimer = -1;
                break;

            case 15:
                if ((data[6] & 0x20) != 0) {
                    flags |= 0xa0;
                }
                if (data[5] == 5) {
                    velocityX = 2048;
                }
                waitTimer = 200;
                targetId = data[7];
                break;

            case 16:
                waitTimer = 102;
                health = 900;
                rank = data[7];
                linkId = data[8];
                alternateId = health;
                break;

            case 17:
                rangeLimit = data[7];
                blinkCount = data[8];
                linkId = data[9];
                waitTimer = 1;
                // Action 0x1c promotes the waitTimer from 1 to 2.
                if (data[5] != 0x1c)
                    break;
                waitTimer = 2;
                break;

            case 18:
                waitTimer = 100;
                health = kind18Healths[GameScreen.difficulty];
                break;

            case 20:
                waitTimer = 301;
                break;

            case 21:
                waitTimer = 102;
                health = 900;
                // linkId copies the starting health of 900.
                linkId = health;
                alternateId = 0;
                break;

            case 22:
                deathTimer = data[4];
                linkId = data[0xd];
                alternateId = data[0xe];
                flags |= 0x10;
                break;

            case 25:
                waitTimer = 99;
                break;

            case 26:
                waitTimer = 101;
                savedBounds = new int[2];
                savedBounds[0] = data[7];
                savedBounds[1] = data[6];
                if (savedBounds[1] == 1)
                    facingLeft = true;
                else
                    facingLeft = false;
                if (sprite != null)
                    sprite.setPalette(savedBounds[0]);
                break;

            case 27:
                waitTimer = 99;
                break;

            case 72:
                // Grapple point: PlayerSprite reads its type, swing speed, angle step, range and
                // held object id as params[0..4]; the record holds them in data[7..11].
                System.arraycopy(params, 7, params, 0, 5);
                break;

            default:
                break;
        }
        // Kinds 22 and 23 skip the action, so state stays -1 for them.
        if (kind != 22 && kind != 23)
            setAction(data[5]);
        // Kinds 0 and 1 are dropped onto the ground instead of being given a rectangle here.
        if (kind == 0 || kind == 1) {
            settleOnGround();
        } else {
            if (kind == 12 || kind == 22 || kind == 8) {
                bounds = new int[4];
                hitBox = new int[4];
                viewBox = new int[4];
                // The rectangle is offset from the position by data[7] and data[8] and sized by
                // data[9] and data[10]. Kind 22 then takes a hitBox at its own position with size
                // data[11] and data[12], and returns.
                bounds[0] = data[7] + posX;
                bounds[1] = data[8] + posY;
                bounds[2] = bounds[0] + data[9];
                bounds[3] = bounds[1] + data[10];
                if (kind == 22) {
                    hitBox[0] = posX;
                    hitBox[1] = posY;
                    hitBox[2] = hitBox[0] + data[11];
                    hitBox[3] = hitBox[1] + data[12];
                    return;
                }
            } else {
                if (kind == 23) {
                    bounds = new int[4];
                    hitBox = new int[4];
                    viewBox = new int[4];
                    bounds[0] = data[7] + posX;
                    bounds[1] = data[8] + posY;
                    bounds[2] = bounds[0] + data[9];
                    bounds[3] = bounds[1] + data[10];
                    // The rectangle is copied into the next GameScreen.grid row, and gridCount moves on
                    // by one for every kind 23 built.
                    GameScreen.grid[GameScreen.gridSize] = new int[5];
                    GameScreen.grid[GameScreen.gridSize][0] = bounds[0];
                    GameScreen.grid[GameScreen.gridSize][1] = bounds[1];
                    GameScreen.grid[GameScreen.gridSize][2] = bounds[2];
                    GameScreen.grid[GameScreen.gridSize][3] = bounds[3];
                    GameScreen.gridSize++;
                } else {
                    if (kind == 5) {
                        bounds = new int[4];
                        hitBox = new int[4];
                        viewBox = new int[4];
                        // Kind 5 starts its rectangle at its own position, with width and height
                        // from data[12] and data[13].
                        bounds[0] = posX;
                        bounds[1] = posY;
                        bounds[2] = bounds[0] + data[12];
                        bounds[3] = bounds[1] + data[13];
                    } else {
                        computeBounds();
                    }
                }
            }
        }
        return;
    }

    // moves down a tile at a time until the collision pass reports ground
    private void settleOnGround() {
        // velocityY is 1 only during the collision pass, so the pass treats the actor as falling.
        // The loop has no limit and stops only when onGround becomes true, moving 20 down after
        // each failed pass.
        do {
            velocityY = 1;
            resolveCollisions(true);
            velocityY = 0;
            if (onGround)
                break;
            posY += 20;
        } while (true);
    }
    /**
     * At most one case applies, checked in order. The kind 1 test looks at the incoming record,
     * while the others look at the current state.
     */
    public final void applyLevelData(short data[]) {
        if (kind == 1 && data[5] == 3) {
            waitTimer = 1;
            return;
        }
        if (kind == 4 && (state == 32 || state == 33 || state == 34)) {
            paintArea(hitBox, false);
            return;
        }
        if (kind == 3 && state == 30) {
            paintArea(bounds, false);
            return;

        }
    }

    /**
     * Type 0 adds a nonzero value to waitTimer. Type 1 maps value 1 to clearing bit 0x20, value 0 to
     * setting it, and value 2 to setting 0x10; other values are ignored. Type 2 removes the
     * sprite, and unknown types do nothing.
     */
    final void applyEffect(int effectType, int effectValue) {
        switch (effectType) {
            case 0:
                if (effectValue != 0) {
                    this.waitTimer += effectValue;
                }
                break;
            case 1:
                if (effectValue == 1) {
                    this.flags &= ~0x20;
                } else if (effectValue == 0) {
                    this.flags |= 0x20;
                } else if (effectValue == 2) {
                    this.flags |= 0x10;
                }
                break;
            case 2:
                GameScreen.removeObject(this);
                break;
        }
    }
    /**
     * A negative frameHold blocks the action, so a caller can stop queued actions by making it
     * negative.
     */
    void queueAction(int act) {
        if (this.frameHold >= 0) {
            this.frameHold = act;
        }
    }

    /*
     * Actor is one game object that is both drawn and driven by events. Each frame tick() draws it
     * relative to the camera and then advances its animation. The drawing varies by kind and state: a
     * segmented chain, a rotated sprite, aim lines and guide paths. applyAction() dispatches numbered
     * events, many of which depend on GameScreen.hero's state, and sets the actor's action, facing, velocity
     * and position. spawn() and replaceState() build linked child actors through the static spawned
     * slot. Actors share static state with each other and with Game: heroHealth, the camera, the aim
     * angle and the path endpoints.
     */
    /**
     * Always returns true. Kind 8 only does its state-27 steering and skips the drawing and the
     * animation advance below.
     */
    public final boolean tick() {
        if (kind == 8)
        {
            switch (state)
            {
                case 27:
                    flags |= 16;

                    if (deathTimer == 1)
                        steerAndDraw(bounds, false, this);
                    else
                        steerAndDraw(bounds, true, this);

                    break;
            }

            return true;
        }

        if (isInView())
        {
            // The camera is raised by 46 pixels for all drawing in this block and restored by the
            // matching +46 at the end, so every early path must fall through to that restore.
            GameScreen.cameraY = GameScreen.cameraY - 46;

            if (kind == 11)
            {

                final int screenX = 0 + (this.fixedX >> 8) - GameScreen.cameraX;
                final int screenY = 0 + (this.fixedY >> 8) - GameScreen.cameraY;
                final int angle = this.heading;
                // Per-segment step in 8.8 units along the heading; segX/segY are accumulated in
                // the same units and shifted right by 8 when drawn.
                int stepX = 2048 * GameCanvas.cos(angle >> 8) >> 8;
                int stepY = 2048 * GameCanvas.sin(angle >> 8) >> 8;
                // Picks one of the 22.5-degree frame buckets, since 5760 is 22.5 * 256; adding
                // 2880, half a bucket, rounds to the nearest one. Heading 0 gives 25920 / 5760 =
                // 4.
                int segmentFrame = (angle + 23040 + 2880) / 5760;
                // With the default halfSize of 10 this draws 9 segments after the anchor frame 9.
                int segments = this.halfSize - 1;
                int startX = screenX << 8;
                int startY = screenY << 8;

                if (this.hitFlag == 4 && this.mountLink == GameScreen.hero)
                    segments = this.gear - 1;

                this.sprite.drawFrame(canvas, 9, screenX, screenY, this.flags, 0, 0);

                // segments are laid out along the heading, starting below the anchor
                for (int i = 1, segX = startX, segY = startY + 2048; i <= segments; i++)
                {
                    this.sprite.drawFrame(canvas, segmentFrame, segX >> 8, segY >> 8, 0, 0,0);

                    segX += stepX;
                    segY += stepY;
                }
            }
            else
            {
                if (kind == 1)
                {
                    // Kind 1 shows its rank as a fixed frame, while kinds 9 and 7 pick frame 0 or
                    // 1 instead.
                    sprite.setPalette(rank);
                }

                if (kind == 9)
                {
                    sprite.setPalette(0);
                }

                if (kind == 7)
                {
                    // Frame 1 is shown only while this actor is the hero's child and is in state
                    // 20.
                    if (this == GameScreen.hero.child && state == 20)
                    {
                        sprite.setPalette(1);
                    }
                    else
                    {
                        sprite.setPalette(0);
                    }
                }

                if ((flags & 128) == 0)
                {
                    if (kind != 0 || state != 126)
                    {
                        if (kind == 0 && state == 230)
                        {
                            // The aim lines are drawn only when lockedTarget is on the side this
                            // actor faces: ahead on the left when facingLeft, or on the right
                            // otherwise.
                            if (lockedTarget != null && (facingLeft && posX > lockedTarget.posX || !facingLeft && posX < lockedTarget.posX))
                            {

                                if (lockedTarget != null)
                                {
                                    int[] box    = this.computeBounds();
                                    int   width  = box[2] - box[0];
                                    int   height = box[3] - box[1];

                                    canvas.setColor(16711680);
                                    // The red (0xFF0000) line starts one bounding-box width ahead
                                    // and one height above the actor. The second line is offset by
                                    // one pixel to make it two pixels thick.
                                    canvas.drawLine(this.posX - GameScreen.cameraX + (this.facingLeft ? -width : width), this.posY - GameScreen.cameraY - height, lockedTarget.posX - GameScreen.cameraX, lockedTarget.posY - GameScreen.cameraY);
                                    canvas.drawLine(this.posX - GameScreen.cameraX + (this.facingLeft ? -width : width), this.posY - GameScreen.cameraY - height - 1, lockedTarget.posX - GameScreen.cameraX, lockedTarget.posY - GameScreen.cameraY - 1);
                                }
                            }

                            drawSprite(GameScreen.cameraX, GameScreen.cameraY);
                        }
                        else
                        {
                            drawSprite(GameScreen.cameraX, GameScreen.cameraY);
                        }
                    }
                    else
                    {
                        // Negating the heading when facing left mirrors the rotation frame choice.
                        int signedHeading = this.heading * (this.facingLeft ? -1 : 1);
                        // Rounds to the nearest 20-degree bucket (5120 = 20 * 256, 2560 is half).
                        // Adding 412 skips to where the rotation frames start in the sprite.
                        int rotationFrame = (signedHeading + 23040 + 2560) / 5120;

                        this.sprite.drawFrame(canvas, rotationFrame + 412, 0 + (this.fixedX >> 8) - GameScreen.cameraX, 0 + (this.fixedY >> 8) - GameScreen.cameraY, this.flags, 0, 0);
                    }
                }
            }

            if (kind == 0 && state == 115 && GameCanvas.gameState != 16)
            {
                // The path ends at probeX/probeY, which are used here as 8.8
                // coordinates. The marker frame alternates between 0 and 1 every two frames,
                // because GameCanvas.frameCounter % 4 >> 1 runs 0, 0, 1, 1.
                paintPath(canvas, GameScreen.sprites[12], 2, probeStartX, probeStartY, probeX, probeY);
                GameScreen.sprites[12].drawFrame(canvas, 2, GameCanvas.frameCounter % 4 >> 1, (probeX >> 8) - GameScreen.cameraX, (probeY >> 8) - GameScreen.cameraY, 0, 0, 0);
            }
            else if (kind == 0 && (cursorX != 0 || cursorY != 0) && (state == 122 || state == 123 || state == 124 || state == 125 || state == 126))
            {
                computeBounds();
                // (hitBox[0] + hitBox[2]) << 7 is the box midpoint in 8.8, because + binds tighter
                // than <<. For x 10 to 30, 40 << 7 = 5120, which is 20 pixels.
                paintPath(canvas, GameScreen.sprites[12], 20, hitBox[0] + hitBox[2] << 7, hitBox[1] + hitBox[3] << 7, cursorX, cursorY);
            }
            else if (kind == 16 && (state == 19 || state == 20 || state == 22))
            {
                computeBounds();
                GameScreen.hero.computeBounds();
                paintPath(canvas, GameScreen.sprites[12], 20, hitBox[0] + hitBox[2] << 7, hitBox[1] + hitBox[3] << 7, GameScreen.hero.hitBox[0] + GameScreen.hero.hitBox[2] << 7, GameScreen.hero.hitBox[1] + GameScreen.hero.hitBox[3] << 7);
            }
            else if (kind == 0 && target != null && (state == 130 || state == 156))
            {
                computeBounds();
                paintPath(canvas, GameScreen.sprites[12], 20, hitBox[0] + hitBox[2] << 7, hitBox[1] + hitBox[3] << 7, target.bounds[0] + target.bounds[2] << 7, target.bounds[1] + target.bounds[3] << 7);
            }
            else if (kind == 13 && state == 7)
            {
                int angle = aimAngle;
                // Folds aimAngle into an offset that is 0 at 90 degrees. It is negated when the
                // hero faces left, so the chosen frame follows the hero's side.
                int offset = angle <= 90 ? -angle : 180 - angle;

                if (GameScreen.hero.facingLeft)
                {
                    offset = -offset;
                }

                // (offset + 90 + 11) / 22 + 11 rounds the offset into 22-degree steps. aimAngle 90
                // gives (0 + 11) / 22 + 11 = 11, and aimAngle 30 gives (60 + 11) / 22 + 11 = 14.
                paintPath(canvas, GameScreen.sprites[10], (offset + 90 + 11) / 22 + 11, probeStartX, probeStartY, posX << 8, posY << 8);
            }
            else if (kind == 16 && (state == 5 || state == 6 || state == 7 || state == 9))
            {
                computeBounds();
                paintPath(canvas, GameScreen.sprites[12], 20, hitBox[0] + hitBox[2] << 7, hitBox[1] + hitBox[3] << 7, target.bounds[0] + target.bounds[2] << 7, target.bounds[1] + target.bounds[3] << 7);
            }

            GameScreen.cameraY = GameScreen.cameraY + 46;
        }

        if (kind == 0 && state == 115)
        {
            // Maps the aim angle onto 20-degree frames with rounding: aimAngle 90 gives (90 - 30 +
            // 10) / 20 = 3.
            frame = (aimAngle - 30 + 10) / 20;
        }
        else if (!GameScreen.gamePaused || sprite == GameScreen.sprites[15] || sprite == GameScreen.sprites[26])
        {
            // A positive frameHold holds the current frame for that many ticks. On reaching 0 it
            // drops to -1, and advanceFrame resumes on the following tick.
            if (frameHold > 0)
            {
                frameHold--;

                if (frameHold == 0)
                    frameHold--;
            }
            else
            {
                advanceFrame();
            }
        }

        return true;
    }

    /**
     * Dispatches an event code. first, second and source are read differently per event: as an
     * action, a coordinate, a velocity in pixels or a distance reference. After the switch, bounds
     * are recomputed when dirty is set, but event 4's early return skips that step.
     */
    public final void applyAction(int event, int first, int second, Actor source) {
        // A hit is turned into event 18 (tryUseLife, then action 43) when isFollowState accepts the
        // hero's state, and horizontal motion stops.
        if (event == 4 && isFollowState(GameScreen.hero.state))
        {
            event = 18;
            velocityX = 0;
        }

        switch (event)
        {
            case 4:
                {
                    switch (GameScreen.hero.state)
                    {
                        // These hero states ignore the hit completely, with no health, action or
                        // scroll change.
                        case 6:
                        case 7:
                        case 50:
                            return;
                    }

                    switch (GameScreen.hero.state)
                    {
                        case 37:
                        case 38:
                            // The bar states 37 and 38 always cost 2 from heroHealth[1], even if no
                            // reaction follows.
                            heroHealth[1] -= 2;
                            break;
                    }

                    // State 12 is the action the default branch requests below, so a hit that
                    // arrives in that state gets no new reaction.
                    if (state != 12 && tryUseLife())
                    {
                        GameScreen.hero.health = 3;

                        switch (GameScreen.hero.state)
                        {
                            case 48:
                            case 49:
                            case 50:
                            case 51:
                            case 52:
                            case 78:
                            case 79:
                                setAction(80);
                                break;
                            case 37:
                            case 38:
                                setAction(38);
                                // The actor faces the source and gets a positive velocity when the
                                // source is on its left, so it is pushed away at 3072 (12 pixels
                                // in 8.8), or stays still when isBlockedAhead().
                                facingLeft = source.posX < posX;
                                velocityX = facingLeft ? 3072 : -3072;
                                if (isBlockedAhead())
                                    velocityX = 0;

                                break;
                            default:
                                // heroCarried is consumed on first use. The actor is then shifted
                                // one 20-pixel tile left or right, whichever side has neither of
                                // the two tiles beyond its neighbour, in the row above, equal to
                                // 20.
                                if (heroCarried)
                                {
                                    heroCarried = false;
                                    clearLinked();
                                    bossDefeated = true;
                                    carryTicks = 0;
                                    climbing = true;
                                    startKnockback(0);

                                    if (GameScreen.getTile(posX / 20 - 2, posY / 20 - 1) != 20 && GameScreen.getTile(posX / 20 - 3, posY / 20 - 1) != 20)
                                    {
                                        posX -= 20;
                                        facingLeft = false;
                                    }
                                    else if (GameScreen.getTile(posX / 20 + 2, posY / 20 - 1) != 20 && GameScreen.getTile(posX / 20 + 3, posY / 20 - 1) != 20)
                                    {
                                        posX += 20;
                                        facingLeft = true;
                                    }
                                }

                                setAction(12);

                                // Only these source kinds turn the actor toward them; any other
                                // source keeps the current facing.
                                if (source.kind == 9 || source.kind == 6 || source.kind == 16 || source.kind == 21)
                                    facingLeft = source.posX < posX;

                                velocityX = facingLeft ? 3072 : -3072;
                                if (isBlockedAhead())
                                    velocityX = 0;

                                break;
                        }
                    }

                    // tryUseLife is evaluated again here, whatever happened above. A true result
                    // with a kind-21 source adds one to heroHealth[1].
                    if (tryUseLife() && source.kind == 21)
                        heroHealth[1]++;

                    GameScreen.playSoundOnce(14);
                    break;
                }
            case 6:
                setAction(first);
                posX = second;

                // Action 118 keeps the current posY, while every other action adopts the source's
                // row.
                if (first != 118)
                    posY = source.posY;

                accelY = 0;
                velocityY = 0;
                velocityX = 0;
                break;
            case 8:
            case 24:
                setAction(first);
                accelY = 0;
                velocityY = 0;
                velocityX = 0;

                // A source in state 6 is snapped to by its hitBox origin, otherwise by its bounds
                // origin.
                if (source.state == 6)
                {
                    posX = source.hitBox[0];
                    posY = source.hitBox[1];
                }
                else
                {
                    posX = source.bounds[0];
                    posY = source.bounds[1];
                }

                break;
            case 9:
            case 25:
                // Ignored unless the actor is already in the action named by first.
                if (state != first)
                    break;

                // The velocity equals the pixel distance jumped to the source's origin, converted
                // to 8.8 units.
                velocityX = source.bounds[0] - posX << 8;
                velocityY = source.bounds[1] - posY << 8;
                posX = source.bounds[0];
                posY = source.bounds[1];
                accelY = 1536;
                applyAlignment(43, 32);
                break;
            case 11:
                // The sign of first sets facing, and 0 keeps it. In state 187 the actor first
                // moves one bounds width toward the facing side.
                if (first != 0)
                    facingLeft = first < 0;

                if (state == 187 && !facingLeft)
                    posX += bounds[2] - bounds[0];
                else if (state == 187 && facingLeft)
                    posX -= bounds[2] - bounds[0];

                if (first == 0)
                    setAction(26);
                else
                    setAction(24);

                // first and second are pixel speeds converted to 8.8.
                velocityX = first << 8;
                velocityY = second << 8;
                posY = source.bounds[1];
                break;
            case 18:
                {
                    tryUseLife();
                    setAction(43);
                    break;
                }
            case 20:
            case 28:
                setAction(43);

                if (tryUseLife() && source.kind == 21)
                    heroHealth[1]++;

                GameScreen.hero.health = 3;
                break;
            case 21:
                // Fall damage is the fall height in 20-pixel tiles minus 8. A 200-pixel fall
                // removes 10 - 8 = 2, and the result is clamped at 0.
                heroHealth[1] -= (posY - fallStartY) / 20 - 8;

                if (heroHealth[1] < 0)
                    heroHealth[1] = 0;

                GameScreen.busy = true;
                break;
            case 26:
                velocityY = -4096;
                facingLeft = source.facingLeft;
                // Launches upward at 16 pixels in 8.8 and horizontally opposite to the source's
                // facing.
                velocityX = source.facingLeft ? 4096 : -4096;
                accelY = 1536;
                applyAlignment(43, 32);
                break;
            case 30:
                setAction(first);
                // Keeps the direction but sets the speed to 1792; a zero velocity becomes
                // negative.
                velocityX = velocityX > 0 ? 1792 : -1792;
                break;
            case 37:
                posX = first;
                posY = second;
                setAction(155);
                break;
            case 29:
                facingLeft = !source.facingLeft;
                setAction(13);
                velocityX = facingLeft ? 3072 : -3072;
                break;
            case 34:
                if (source.kind == 21)
                {
                    posX += facingLeft ? 1 : -1;
                    // A kind-21 source nudges the actor one pixel toward its facing side before a
                    // kind-24 child is spawned at the new spot.
                    spawnChild(24, facingLeft, posX, posY);
                }

                velocityX = 0;
                velocityY = 0;
                accelY = 0;
                setAction(9);
                GameScreen.playSoundOnce(13);
                break;
            case 32:
                // Modes above 1 only gain flag bit 4. Otherwise the mode resets to 0 when the
                // source is within 150 pixels horizontally.
                if (mode > 1)
                    mode = mode | 4;
                else if (posX - source.posX > -150 && posX - source.posX < 150)
                    mode = 0;

                break;
            case 31:
                if (mode > 1)
                    mode = mode | 8;

                break;
        }

        if (dirty)
        {
            computeBounds();
        }
    }

    /**
     * Drops the current child reference and spawns a new actor in its place. The new actor passes
     * through the static spawned slot, which is left null afterwards.
     */
    void replaceState(int kind, int spriteId, int action, int waitTimer) {
        if (child != null) {
            child = null;
        }

        spawn(kind, spriteId, action, waitTimer);

        child = spawned;
        spawned = null;
    }

    /**
     * The new actor starts at this actor's pixel position and facing, with objectId -1 and distance
     * 0, and its bounds are computed immediately. It is stored only in the static spawned field.
     */
    public final void spawn(int kind, int spriteId, int action, int waitTimer) {
        spawned = new Actor();
        spawned.objectId = -1;
        spawned.distance = 0;
        spawned.kind = kind;
        spawned.sprite = GameScreen.getSprite(spriteId);
        spawned.setAction(action);
        spawned.waitTimer = waitTimer;
        spawned.posX = posX;
        spawned.posY = posY;
        spawned.facingLeft = facingLeft;
        spawned.computeBounds();
    }
    /**
     * Clears the child's bounds before the link is dropped; it does nothing when there is no
     * child.
     */
    public final void clearLinked() {
        if (child != null) {
            child.clearBounds();
            child = null;
        }
    }

    /*
     * Runs one tick of behaviour for every game object. update() first advances 8.8 fixed-point
     * motion, then dispatches on kind to a behaviour, and finally recomputes bounds and copies facing
     * into flags. Most behaviours are state machines keyed on state: they test bounds and hitBox
     * rectangles against GameScreen.hero and move to a new state through setAction. Actors share
     * information through statics such as focus, platform, heroHealth and currentCommand, and through
     * GameState's player, tile map and save buffer. Tile lookups divide pixel coordinates by 20, so
     * one map cell covers 20 by 20 pixels.
     */
    /**
     * Each actor is one world object: kind chooses which branch of update runs for it, and state holds
     * its current action code, which the code here changes through setAction.
     */

    /**
     * One tick: the motion step, then the kind's behaviour, then bounds and facing bookkeeping.
     * Behaviours see this tick's new posX and posY, but a velocity they set only moves the actor
     * on the next call.
     */
    public void update() {
        // When a game object exists (a level script runs), nothing of the hero runs until it has
        // flag 0x200 set: neither its motion step nor PlayerSprite.updateAction, so it holds still
        // and does not drift through floors and walls.
        if (this == GameScreen.hero && GameScreen.scriptRunner != null && (flags & 0x200) == 0) {
            return;
        }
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
                // saveData at the offsets GameScreen.initLevel(true) reads back on a retry, and
                // the actor removes itself, so it fires once.
                if (boundsOverlap(bounds, GameScreen.hero.bounds)) {
                    GameScreen.checkpointX = GameScreen.bonusB;
                    // Offset 14 holds the highest stage reached; it is raised here and never
                    // lowered.
                    if (GameScreen.readByte(GameScreen.saveData, 14) < GameScreen.levelIndex) {
                        GameScreen.writeByte(GameScreen.saveData, 14, GameScreen.levelIndex);
                    }
                    // A nonzero offset 16 marks a stored mid-level state; the resume point is the
                    // checkpoint's own position (24, 26).
                    GameScreen.writeShort(GameScreen.saveData, 16, (short) 1);
                    GameScreen.writeShort(GameScreen.saveData, 18, (short) GameScreen.hero.lives);
                    GameScreen.writeShort(GameScreen.saveData, 20, (short) GameScreen.hero.health);
                    GameScreen.writeShort(GameScreen.saveData, 22, (short) (GameScreen.hero.powered ? 1 : 0));
                    GameScreen.writeShort(GameScreen.saveData, 24, (short) this.posX);
                    GameScreen.writeShort(GameScreen.saveData, 26, (short) this.posY);
                    GameScreen.writeShort(GameScreen.saveData, 32, (short) GameScreen.distance);
                    GameScreen.writeShort(GameScreen.saveData, 34, (short) GameScreen.ambient);
                    GameScreen.writeShort(GameScreen.saveData, 36, (short) GameScreen.scores[0]);
                    GameScreen.writeShort(GameScreen.saveData, 38, (short) GameScreen.scores[3]);
                    // The play time is stored in units of 16 ticks; the reader shifts it back.
                    GameScreen.writeShort(GameScreen.saveData, 40, (short) (GameScreen.scores[2] >> 4));
                    GameScreen.writeShort(GameScreen.saveData, 42, (short) GameScreen.scores[4]);
                    GameScreen.writeShort(GameScreen.saveData, 50, (short) GameScreen.timerSeconds);
                    GameScreen.writeShort(GameScreen.saveData, 28, GameScreen.healthCap);
                    GameScreen.writeShort(GameScreen.saveData, 30, GameScreen.gravityB);
                    // One byte per switch from 76; the global switch is written last at 79, which
                    // is where the reader takes it from.
                    for (int n = 0; n < switchStates.length; n++) {
                        GameScreen.saveData[76 + n] = (byte) (switchStates[n] ? 1 : 0);
                    }
                    GameScreen.saveData[79] = (byte) (globalSwitch ? 1 : 0);
                    GameScreen.removeObject(this);
                    GameScreen.animTick = 0;

                    // Every remaining sprite is saved with its recordSlot, except those marked
                    // -98.
                    for (int i = 0; i < GameScreen.objectCount; i++) {
                        if (GameScreen.objects[i] != null && GameScreen.objects[i].recordSlot != -98) {
                            GameScreen.saveActorRecord(GameScreen.objects[i], GameScreen.objects[i].recordSlot);
                        }
                    }
                    // Slots whose state is -99 are marked -99 in itemBytes. Each slot takes 22
                    // bytes (saveActorRecord's layout), so slot 3 writes itemBytes[66].
                    for (int i = 0; i < GameScreen.objectLimit; i++) {
                        if (GameScreen.itemFlags[i] == -99) {
                            GameScreen.itemBytes[i * 22] = -99;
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
                switch (state) {
                    case 4:
                        if (boundsOverlap(GameScreen.hero.bounds, this.bounds)) {
                            // With hitFlag -1 it opens screen 15 and stays in place, but only
                            // while the player state is not 54 and heroHealth[1] is positive. Any
                            // other code starts the session for that code and removes the trigger.
                            if (this.hitFlag == -1) {
                                if (GameScreen.hero.state != 54 && heroHealth[1] > 0) {
                                    GameScreen.changeState(15);
                                }
                            } else {
                                GameScreen.startSession(GameScreen.indexOfScript(this.hitFlag));
                                GameScreen.removeObject(this);
                            }
                        }
                        break;
                    case 8:
                        // This door also needs onGround, a platform, or player state 33 or 61. The
                        // player takes the door's facing, and bit 0 of the player's flags is set
                        // to match at once rather than on the player's next update.
                        if (boundsOverlap(GameScreen.hero.bounds, this.bounds) && (onGround || platform != null
                                || GameScreen.hero.state == 33 || GameScreen.hero.state == 61)) {
                            GameScreen.hero.facingLeft = this.facingLeft;
                            if (this.facingLeft) {
                                GameScreen.hero.flags |= 1;
                            } else {
                                GameScreen.hero.flags &= ~1;
                            }
                            GameScreen.startSession(GameScreen.indexOfScript(this.hitFlag));
                            GameScreen.removeObject(this);
                        }
                        break;
                    case 10:
                        // Screen 12 is requested on every tick the trigger spends in state 10.
                        GameScreen.changeState(12);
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
                computeBounds();
                switch (this.kind) {
                    case 9: {
                        // Horizontal speed is cleared every tick, so a state moves the actor only
                        // by setting velocityX again each tick. The value set here is applied at
                        // the top of the next update.
                        this.velocityX = 0;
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
                        if (!this.facesTarget(GameScreen.hero)) {
                            checkFlee = true;
                            checkRetreat = true;
                        }
                        this.heroZone = this.classifyTarget();
                        switch (this.state) {
                            // Idle: no motion, mode 2, and flag 0x80 set once the animation has
                            // played through.
                            case 0:
                            case 67:
                                if (this.child != null) {
                                    this.child = null;
                                }
                                this.velocityX = 0;
                                this.velocityY = 0;
                                this.mode = 2;
                                if (this.isLastFrame()) {
                                    this.flags |= 0x80;
                                }
                                break dispatch;
                            case 1:
                            case 31:
                                // In mode 0 facingLeft becomes true when the player is to the
                                // right. A true facingLeft then gives +2048, which moves the actor
                                // 8 pixels per tick to the right.
                                if (this.mode == 0) {
                                    this.facingLeft = GameScreen.hero.posX - this.posX > 0;
                                }
                                if (this.state == 31) {
                                    this.velocityX = this.facingLeft ? 2048 : -2048;
                                } else {
                                    this.velocityX = this.facingLeft ? 2048 : -2048;
                                }
                                // At the end of the animation it enters state 30, the falling
                                // state further down.
                                if (this.isLastFrame()) {
                                    this.setAction(30);
                                }
                                break dispatch;
                            // Patrol: state 3 walks and state 2 stands. Only state 3 sets a speed
                            // (2 pixels per tick), so state 2 stays still because of the reset
                            // above.
                            case 2:
                            case 3:
                                this.mode = 0;
                                if (this.state == 3) {
                                    this.charging = true;
                                    this.velocityX = this.facingLeft ? -512 : 512;
                                    this.counter = 20;
                                }
                                if (this.charging) {
                                    // The range is counted in whole tiles from linkId. Example:
                                    // linkId 100 and posX 20 give (20 - 100) / 20 = -4, which is
                                    // past a leftRange of 3 while facing left, so it turns.
                                    // Division truncates, so posX 85 gives 0 and the first partial
                                    // tile never counts.
                                    int leftRange = this.rangeLimit;
                                    int rightRange = this.blinkCount;
                                    // turn around at walls, ledges or the ends of the patrol range
                                    if (this.wallAhead() || !this.hasFloor()
                                            || (this.posX - this.linkId) / 20 < -leftRange && this.facingLeft
                                            || (this.posX - this.linkId) / 20 > rightRange && !this.facingLeft) {
                                        // Each tick a turn condition holds, it stands in state 2
                                        // and counts down counter. At 0 it resets counter to 20,
                                        // walks again in state 3 and reverses, so with counter
                                        // starting at 20 a turn pauses about 21 ticks.
                                        this.setAction(2);
                                        if (this.counter > 0) {
                                            this.counter--;
                                        } else {
                                            this.counter = 20;
                                            this.setAction(3);
                                            this.facingLeft = !this.facingLeft;
                                        }
                                    }
                                }
                                checkFlee = true;
                                // Carry check: heroZone 6, the player in state 26, 24, 47 or 39,
                                // and the player's lower edge above this actor's vertical
                                // midpoint. The shift applies to the sum, so edges 40 and 80 give
                                // a midpoint of 60.
                                if (this.heroZone == 6
                                        && (GameScreen.hero.state == 26 || GameScreen.hero.state == 24
                                                || GameScreen.hero.state == 47 || GameScreen.hero.state == 39)
                                        && GameScreen.hero.bounds[3] < this.bounds[1] + this.bounds[3] >> 1) {
                                    // Only with hitFlag 0 is the player snapped to the top
                                    // centre of bounds and this actor switched to state 28. The
                                    // fixed-point copies are set as well, so the next motion step
                                    // adds no offset and no fraction.
                                    if (this.hitFlag == 0) {
                                        GameScreen.hero.setAction(117);
                                        carryTicks = 0;
                                        this.velocityY = 0;
                                        this.velocityX = 0;
                                        GameScreen.hero.posY = this.bounds[1];
                                        GameScreen.hero.posX = this.bounds[0] + this.bounds[2] >> 1;
                                        GameScreen.hero.fixedY = GameScreen.hero.posY << 8;
                                        GameScreen.hero.fixedX = GameScreen.hero.posX << 8;
                                        this.setAction(28);
                                    }
                                    // The contact hit is suppressed whenever the carry condition
                                    // holds, even when hitFlag prevents the carry itself.
                                    canHit = false;
                                }
                                // Mode 1 starts when carrying, when not passive and the player is
                                // visible, or when the partner is in state 6 or 12 and visible.
                                if (this.state == 28 || !this.cannotAttack && this.tryEngage(GameScreen.hero)
                                        || GameScreen.auxActor != null
                                                && (GameScreen.auxActor.state == 6 || GameScreen.auxActor.state == 12)
                                                && this.tryEngage(GameScreen.auxActor)) {
                                    this.mode = 1;
                                }
                                // If the player is behind it, within 40 pixels across and 20 up or
                                // down, facing the same way, and input is not blocked, it spawns
                                // companion 4 and leaves the state case early, skipping
                                // clearLinked.
                                if (!this.facesTarget(GameScreen.hero) && Math.abs(this.posX - GameScreen.hero.posX) < 40
                                        && Math.abs(this.posY - GameScreen.hero.posY) < 20
                                        && GameScreen.hero.facingLeft == this.facingLeft && !blockInput) {
                                    this.spawnCompanion(4, 45);
                                    break;
                                }
                                this.clearLinked();
                                break;
                            // Chase: it gives up and returns to state 2 when the player is more
                            // than 70 pixels below. State 4 runs at 8 pixels per tick and state 26
                            // at 2.
                            case 4:
                            case 26:
                                if (GameScreen.hero.posY - this.posY > 70) {
                                    this.setAction(2);
                                    break;
                                }
                                this.resolveCollisions(true);
                                checkRetreat = true;
                                checkFlee = false;
                                checkStomp = true;
                                if (this.state == 4) {
                                    this.velocityX = this.facingLeft ? -2048 : 2048;
                                } else {
                                    this.velocityX = this.facingLeft ? -512 : 512;
                                }
                                // Touching the player ends the chase in state 27 with counter 3.
                                if (boundsOverlap(GameScreen.hero.bounds, this.bounds)) {
                                    this.counter = 3;
                                    this.setAction(27);
                                    break;
                                }
                                this.updateChase();
                                break;
                            // Holds focus while in state 6 and follows the chase only when the
                            // animation ends.
                            case 6:
                                if (GameScreen.hero.posY - this.posY > 70) {
                                    this.setAction(2);
                                    break;
                                }
                                focus = this;
                                checkRetreat = true;
                                checkStomp = true;
                                if (this.isLastFrame()) {
                                    this.counter = 0;
                                    this.updateChase();
                                }
                                break;
                            case 8:
                                // spawnChild is called on every tick of state 8, not just once.
                                this.spawnChild(20, this.facingLeft, this.posX, this.posY);
                                if (collected) {
                                    bonusActive = false;
                                    GameScreen.changeState(13);
                                    GameScreen.cursorIndex = 0;
                                }
                                this.mode = 1;
                                // bounds[3] / 20 - 1 is the tile row above the one holding the
                                // lower edge; a lower edge at 59 gives row 1. The columns come
                                // from the left and right edges, and it moves only if both tiles
                                // are below 12.
                                if (GameScreen.getTile(this.bounds[0] / 20, this.bounds[3] / 20 - 1) < 12
                                        && GameScreen.getTile(this.bounds[2] / 20, this.bounds[3] / 20 - 1) < 12) {
                                    this.velocityX = this.facingLeft ? 768 : -768;
                                }
                                if (this.isLastFrame()) {
                                    this.child = null;
                                    this.setAction(27);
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
                                this.velocityX = 0;
                                // The player grabs it from state 9 when overlapping the hitBox,
                                // facing it and pressing input 49412. climbTicks becomes -1, and
                                // that value goes with later hits.
                                if (boundsOverlap(GameScreen.hero.bounds, this.hitBox) && GameScreen.hero.state == 9
                                        && GameScreen.hero.facesTarget(this) && GameScreen.isKeyPressed(49412)) {
                                    GameScreen.hero.applyAction(34, 0, 0, this);
                                    this.climbTicks = -1;
                                    if (this.state == 12) {
                                        this.setAction(21);
                                    } else {
                                        this.setAction(22);
                                    }
                                }
                                // When the animation ends without a grab, it clears links and
                                // resumes in state 27 with counter 20.
                                if (this.isLastFrame()) {
                                    this.clearLinked();
                                    this.setAction(27);
                                    this.counter = 20;
                                }
                                break;
                            }
                            case 11:
                            case 15:
                                // These states need tile 20 in the next column on the actor's row;
                                // without it the actor drops straight to state 12 or 16.
                                if (GameScreen.getTile(this.posX / 20 + 1, this.posY / 20) != 20) {
                                    if (this.state == 11) {
                                        this.setAction(12);
                                        break dispatch;
                                    }
                                    this.setAction(16);
                                    break dispatch;
                                }
                                checkRetreat = true;
                                // The first approach within 80 pixels after frame 6 shows message
                                // 50 once (tracked by av flag 1) and spawns companion 13.
                                if (this.child == null && Math.abs(this.posX - GameScreen.hero.posX) < 80 && this.frame >= 6) {
                                    if (GameScreen.isHintClear(1)) {
                                        GameScreen.addHintFlags(1);
                                        if (GameScreen.showText(0, 0, 50, -1)) {
                                            GameScreen.changeState(21);
                                        }
                                    }
                                    this.spawnCompanion(13, 57);
                                }
                                // With the companion present, the player within 80 pixels, not in
                                // state 65, 66 or 47, holding input 33024 and currentCommand 0: the
                                // player is turned to face it and launched at 2560, which is 10
                                // pixels per tick.
                                if (this.child != null && Math.abs(this.posX - GameScreen.hero.posX) < 80
                                        && GameScreen.hero.state != 65 && GameScreen.hero.state != 66
                                        && GameScreen.hero.state != 47 && GameScreen.isKeyHeld(33024) && currentCommand == 0) {
                                    if (!GameScreen.hero.facesTarget(this)) {
                                        GameScreen.hero.facingLeft = !GameScreen.hero.facingLeft;
                                    }
                                    GameScreen.hero.velocityX = GameScreen.hero.facingLeft ? -2560 : 2560;
                                    this.clearLinked();
                                    this.spawnCompanion(14, 45);
                                    GameScreen.hero.setAction(this.attackVariant == 0 ? 134 : 135);
                                    this.setAction(this.attackVariant == 0 ? 13 : 14);
                                    break dispatch;
                                }
                                // When the animation ends without that input, companion 15 is
                                // spawned and the actor falls back to state 12 or 16.
                                if (this.isLastFrame()) {
                                    this.spawnCompanion(15, 45);
                                    if (this.state == 11) {
                                        this.setAction(12);
                                        break;
                                    }
                                    this.setAction(16);
                                }
                                break;
                            case 13:
                            case 14:
                                this.resolveCollisions(true);
                                // From frame 6 on, the player is placed on this actor every tick
                                // and the camera follows.
                                if (this.frame >= 6) {
                                    this.clearLinked();
                                    GameScreen.hero.posX = this.posX;
                                    GameScreen.hero.posY = this.posY;
                                    this.resolveCollisions(true);
                                    if (maxLeftTile == 20) {
                                        GameScreen.hero.posX = this.posX += 20;
                                    } else if (maxRightTile == 20) {
                                        GameScreen.hero.posX = this.posX -= 20;
                                    }
                                    // The camera is kept 120 pixels left of the player, so a
                                    // player posX of 300 gives 180.
                                    GameScreen.cameraX = GameScreen.hero.posX - 120;
                                }
                                // At the end the throw finishes: health goes to 0, the actor
                                // enters state 23, and the player receives action 6 with code 133
                                // at this x.
                                if (this.isLastFrame()) {
                                    GameScreen.playSoundOnce(10);
                                    this.clearLinked();
                                    this.health = 0;
                                    this.setAction(23);
                                    GameScreen.hero.applyAction(6, 133, this.posX, this);
                                    GameScreen.hero.clearLinked();
                                    break dispatch;
                                }
                                break;
                            case 19:
                                if (this.isLastFrame()) {
                                    this.updateChase();
                                }
                                break;
                            case 20:
                                // Player action 11 is forced on every tick until this animation
                                // ends.
                                GameScreen.hero.setAction(11);
                                if (this.isLastFrame()) {
                                    this.setAction(27);
                                    this.mode = 1;
                                }
                                break;
                            case 21:
                            case 22: {
                                this.resolveCollisions(true);
                                checkRetreat = true;
                                this.counter = 20;
                                // The column ahead depends on facing: a true facingLeft looks one
                                // column right, matching the positive velocity below. Example:
                                // posX 65 facing left gives column 3 + 1 = 4.
                                int aheadColumn = this.posX / 20 + (this.facingLeft ? 1 : -1);
                                boolean wallAbove = false;
                                // Checks the three rows above the actor's row; any tile of 12 or
                                // more there cancels this tick's step.
                                for (int row = 1; row <= 3; row++) {
                                    if (GameScreen.getTile(aheadColumn, this.posY / 20 - row) >= 12) {
                                        wallAbove = true;
                                        break;
                                    }
                                }
                                if (!wallAbove) {
                                    this.velocityX = this.facingLeft ? 768 : -768;
                                }
                                if (this.isLastFrame()) {
                                    this.setAction(27);
                                }
                                break;
                            }
                            case 23:
                                // Dying: until the animation ends, break dispatch skips the shared
                                // checks. At the end it becomes state 1 over tile 19 or state 0
                                // otherwise, and finished triggers the cleanup below.
                                checkFlee = true;
                                if (this.isLastFrame()) {
                                    this.clearLinked();
                                    finished = true;
                                    if (GameScreen.getTile(this.posX / 20, this.posY / 20) == 19) {
                                        this.setAction(1);
                                        break;
                                    }
                                    this.setAction(0);
                                    break;
                                }
                                break dispatch;
                            case 25:
                            case 63:
                                // Same ending as state 23, except that the actor also turns around
                                // when it lands in state 0.
                                if (this.isLastFrame()) {
                                    finished = true;
                                    if (GameScreen.getTile(this.posX / 20, this.posY / 20) == 19) {
                                        this.setAction(1);
                                        break;
                                    }
                                    this.facingLeft = !this.facingLeft;
                                    this.setAction(0);
                                    break;
                                }
                                break dispatch;
                            case 27:
                                this.resolveCollisions(true);
                                this.clearLinked();
                                // Moves only when the two rows above the lower-edge row are clear
                                // at both edges. Setting checkStomp false after updateChase means
                                // this state never grabs the player.
                                if (GameScreen.getTile(this.bounds[0] / 20, this.bounds[3] / 20 - 1) < 12
                                        && GameScreen.getTile(this.bounds[2] / 20, this.bounds[3] / 20 - 1) < 12
                                        && GameScreen.getTile(this.bounds[0] / 20, this.bounds[3] / 20 - 2) < 12
                                        && GameScreen.getTile(this.bounds[2] / 20, this.bounds[3] / 20 - 2) < 12) {
                                    this.velocityX = this.facingLeft ? 512 : -512;
                                }
                                checkRetreat = true;
                                checkFlee = false;
                                this.updateChase();
                                checkStomp = false;
                                break;
                            case 28:
                                // Carrying: the player is pinned on top every tick and holdTimer
                                // kept at 60. This ends only when bossDefeated is set; that flag
                                // is consumed here and the actor switches to state 6.
                                if (bossDefeated) {
                                    this.setAction(6);
                                    checkFlee = false;
                                    bossDefeated = false;
                                    break;
                                }
                                checkFlee = true;
                                GameScreen.holdTimer = 60;
                                GameScreen.hero.velocityY = 0;
                                GameScreen.hero.velocityX = 0;
                                GameScreen.hero.posY = this.bounds[1];
                                GameScreen.hero.posX = this.bounds[0] + this.bounds[2] >> 1;
                                GameScreen.hero.fixedY = GameScreen.hero.posY << 8;
                                GameScreen.hero.fixedX = GameScreen.hero.posX << 8;
                                break;
                            case 30:
                                this.child = null;
                                this.velocityX = 0;
                                this.accelY = 1536;
                                // velocityY is reset to 5120 every tick, so the actor drops 20
                                // pixels per tick whatever accelY adds after the position step.
                                this.velocityY = 5120;
                                focus = null;
                                if (GameScreen.hero.mode <= 1) {
                                    GameScreen.holdTimer = 0;
                                }
                                // Lands when its tile or the one below is 18 or more. If only the
                                // lower one is, it first moves down a tile.
                                if (GameScreen.getTile(this.posX / 20, this.posY / 20) >= 18
                                        || GameScreen.getTile(this.posX / 20, this.posY / 20 + 1) >= 18) {
                                    if (GameScreen.getTile(this.posX / 20, this.posY / 20) < 18
                                            && GameScreen.getTile(this.posX / 20, this.posY / 20 + 1) >= 18) {
                                        this.posY += 20;
                                    }
                                    // Snaps to one pixel below the top of its tile row: posY 47
                                    // becomes 41, and 67 (after the extra tile) becomes 61.
                                    this.posY = this.posY / 20 * 20 + 1;
                                    this.accelY = 0;
                                    this.accelX = 0;
                                    this.velocityY = 0;
                                    this.velocityX = 0;
                                    this.setAction(0);
                                    this.counter = 10;
                                }
                                // Without floor and away from tile 2 it keeps falling; otherwise
                                // it stops and returns to state 0 with counter 10.
                                if (!this.hasFloor() && GameScreen.getTile(this.posX / 20, this.posY / 20) != 2) {
                                    break dispatch;
                                }
                                this.velocityY = 0;
                                this.accelY = 0;
                                this.setAction(0);
                                this.counter = 10;
                                break dispatch;
                            case 32:
                                this.child = null;
                                // A tile of 12 or more at the left edge column sets facingLeft
                                // true; failing that, one at the right edge column sets it false.
                                // With neither, the actor reverses and falls back to state 30.
                                if (GameScreen.getTile(this.bounds[0] / 20, this.posY / 20) >= 12) {
                                    this.facingLeft = true;
                                } else {
                                    if (GameScreen.getTile(this.bounds[2] / 20, this.posY / 20) < 12) {
                                        this.facingLeft = !this.facingLeft;
                                        if (this.state >= 47) {
                                            this.setAction(64);
                                            break dispatch;
                                        }
                                        this.setAction(30);
                                        break dispatch;
                                    }
                                    this.facingLeft = false;
                                }
                                // A zero-width player hitBox counts as no attack. A real hit
                                // knocks the actor into state 1.
                                if (GameScreen.hero.hitBox[0] != GameScreen.hero.hitBox[2]
                                        && boundsOverlap(this.bounds, GameScreen.hero.hitBox)) {
                                    this.setAction(1);
                                    break dispatch;
                                }
                                // At the end it leaves at 2 pixels per tick: through state 3 when
                                // heroZone is 0, which also releases holdTimer, or through state
                                // 26 otherwise.
                                if (this.isLastFrame()) {
                                    if (this.heroZone == 0) {
                                        GameScreen.holdTimer = 0;
                                        this.velocityX = this.facingLeft ? -512 : 512;
                                        this.setAction(3);
                                        break;
                                    }
                                    this.velocityX = this.facingLeft ? -512 : 512;
                                    this.setAction(26);
                                }
                                break;
                            case 33:
                                // Pushing: the target is found by targetId on demand and both
                                // move at 1024, 4 pixels per tick. Once isStuckInWall returns
                                // false, the target is dropped with downward speed 2560 and this
                                // actor turns back to patrol.
                                if (this.target == null && this.targetId != -1) {
                                    this.target = GameScreen.findObjectById(this.targetId);
                                }
                                this.target.velocityX = this.velocityX = this.facingLeft ? -1024 : 1024;
                                this.target.setAction(23);
                                if (!this.target.isStuckInWall()) {
                                    this.target.setAction(10);
                                    this.target.velocityY = 2560;
                                    this.setStandingOn(null);
                                    this.facingLeft = !this.facingLeft;
                                    this.setAction(3);
                                }
                                break;
                            case 35:
                                if (GameScreen.hero.mode <= 1) {
                                    GameScreen.holdTimer = 0;
                                }
                                this.resolveCollisions(true);
                                this.velocityX = this.facingLeft ? -2048 : 2048;
                                // Rush: linkId serves as a countdown. The post-decrement compares
                                // the old value, so linkId 2 ends the rush on the fourth tick.
                                if (this.linkId-- < 0) {
                                    this.setAction(71);
                                }
                                if (boundsOverlap(GameScreen.hero.bounds, this.hitBox)) {
                                    this.setAction(71);
                                    GameScreen.hero.applyAction(4, 0, 0, this);
                                }
                                // If the player holds input 65568 while overlapping, the player
                                // goes to state 160 and the actor to 36.
                                if (boundsOverlap(GameScreen.hero.bounds, this.bounds) && GameScreen.isKeyHeld(65568)) {
                                    GameScreen.hero.setAction(160);
                                    this.setAction(36);
                                }
                                break dispatch;
                            case 36:
                                // State 36 sets its reverse speed and falls through into 71's
                                // contact damage and then 66's end check. None of the three runs
                                // the shared checks.
                                this.velocityX = this.facingLeft ? 2048 : -2048;
                            case 71:
                                if (boundsOverlap(this.bounds, GameScreen.hero.bounds)) {
                                    GameScreen.hero.applyAction(4, 0, 0, this);
                                }
                            case 66:
                                if (this.isLastFrame()) {
                                    GameScreen.holdTimer = 0;
                                    this.setAction(67);
                                }
                                break dispatch;
                            case 38:
                                // Rides the tile 5 row at its centre: a bounds[1] of 45 gives posY
                                // 50.
                                this.posY = this.bounds[1] / 20 * 20 + 10;
                                if (GameScreen.getTile(this.posX / 20, this.posY / 20) == 5) {
                                    this.velocityX = this.facingLeft ? -768 : 768;
                                } else {
                                    this.setAction(39);
                                }
                                // Within 80 pixels of the player it attacks in state 40,
                                // overriding a switch to 39 made just above.
                                if (Math.abs(this.posX - GameScreen.hero.posX) < 80) {
                                    this.setAction(40);
                                }
                                break dispatch;
                            case 39:
                                this.stompRivals();
                                if (this.target == null && this.targetId != -1 && (this.flags & 0x10) != 0) {
                                    this.setStandingOn(GameScreen.findObjectById(this.targetId));
                                }
                                this.snapToFloor();
                                // Order matters here. counter is decremented only when there was
                                // no contact and no attack, and isReachable is asked only once counter
                                // has gone below 0. After state 40 sets counter to 15, the check
                                // first passes on the 17th idle tick.
                                if (!this.checkTargetContact() && !this.tryAttack() && (this.counter-- < 0 && this.isReachable())) {
                                    this.setAction(40);
                                }
                                break dispatch;
                            case 40:
                                this.stompRivals();
                                this.snapToFloor();
                                if (!this.checkTargetContact() && !this.tryAttack()) {
                                    // When the attack animation ends it returns to 39 with counter
                                    // 15. Until then, its hitBox hurts the player.
                                    if (this.isLastFrame()) {
                                        this.counter = 15;
                                        this.setAction(39);
                                    }
                                    if (boundsOverlap(this.hitBox, GameScreen.hero.bounds)) {
                                        GameScreen.hero.applyAction(4, 0, 0, this);
                                    }
                                }
                                break dispatch;
                            case 41:
                                this.snapToFloor();
                                if (this.isLastFrame()) {
                                    // Recovery: with no health left it drops its target and falls
                                    // in state 30; otherwise it goes back to 39.
                                    if (this.health <= 0) {
                                        this.setAction(30);
                                        this.setStandingOn(null);
                                    } else {
                                        this.setAction(39);
                                    }
                                }
                                break dispatch;
                            case 42:
                                if (this.isLastFrame()) {
                                    this.setAction(30);
                                }
                                break dispatch;
                            default:
                                break;
                        }
                        if (this.previousAction == 8) {
                            this.child = null;
                        }
                        // Hazard: touching the hitBox of any kind 4 actor in state 47, or standing
                        // over tile 2, kills the actor. This does not happen if it is already
                        // dying or finished this tick.
                        boolean touchingHazard = false;
                        for (int index = 0; index < GameScreen.drawCount; index++) {
                            if (GameScreen.drawOrder[index] != null && GameScreen.drawOrder[index].kind == 4
                                    && GameScreen.drawOrder[index].state == 47 && GameScreen.drawOrder[index].hitBox != null
                                    && this.bounds != null && boundsOverlap(this.bounds, GameScreen.drawOrder[index].hitBox)) {
                                touchingHazard = true;
                                break;
                            }
                        }
                        if ((touchingHazard || GameScreen.getTile(this.posX / 20, this.posY / 20 + 1) == 2)
                                && this.state != 23 && !finished) {
                            this.health = 0;
                            finished = true;
                            this.setAction(23);
                        }
                        // If neither the actor's tile nor the tile below is 12 or more or 7, the
                        // tile below is not 2, and the state is not 44, it starts state 32 to
                        // search for an edge.
                        if (GameScreen.getTile(this.posX / 20, this.posY / 20) < 12
                                && GameScreen.getTile(this.posX / 20, this.posY / 20 + 1) < 12
                                && GameScreen.getTile(this.posX / 20, this.posY / 20) != 7
                                && GameScreen.getTile(this.posX / 20, this.posY / 20 + 1) != 7
                                && GameScreen.getTile(this.posX / 20, this.posY / 20 + 1) != 2 && this.state != 44) {
                            this.setAction(32);
                        }
                        // Finished actors release focus, release holdTimer if the player mode is 1
                        // or less, and skip the rest.
                        if (finished) {
                            focus = null;
                            if (GameScreen.hero.mode <= 1) {
                                GameScreen.holdTimer = 0;
                            }
                            break;
                        }
                        // A stomp needs an active player hitBox over this actor and the hero in an
                        // attack state (isHeroAttacking).
                        // State 19 is set only when the actor is not already in it.
                        if (checkStomp) {
                            if (GameScreen.hero.hitBox[0] != GameScreen.hero.hitBox[2]
                                    && boundsOverlap(this.bounds, GameScreen.hero.hitBox) && PlayerSprite.isHeroAttacking()) {
                                GameScreen.hero.applyAction(17, 0, 0, this);
                                if (this.state != 19) {
                                    this.setAction(19);
                                }
                            }
                        }
                        // handleInteraction and handleHitResult are called only when their flag is set.
                        // Either one returning true sets the player's health to 3 and ends this
                        // tick before the hit and mode handling.
                        if (checkFlee && this.handleInteraction() || checkRetreat && this.handleHitResult()) {
                            GameScreen.hero.health = 3;
                            break;
                        }
                        if (canHit) {
                            // Contact hits come only from states 12 and 16 with frameHold 0 and an
                            // active hitBox. A player in state 43 or 24 receives action 20 instead
                            // of 4.
                            if ((this.state == 12 || this.state == 16) && this.frameHold == 0
                                    && this.hitBox[0] != this.hitBox[2] && boundsOverlap(GameScreen.hero.bounds, this.hitBox)) {
                                if (this.state == 9 && this.frameHold == 0) {
                                    this.queueAction(3);
                                }
                                if (GameScreen.hero.state != 43 && GameScreen.hero.state != 24) {
                                    GameScreen.hero.applyAction(4, this.climbTicks, 0, this);
                                } else {
                                    GameScreen.hero.applyAction(20, this.climbTicks, 0, this);
                                }
                            }
                        }
                        // In mode 0 flag 0x10 is cleared, and a player in mode above 2 reacts when
                        // isReachable allows. Any other mode sets 0x10, and a player in mode 1 or less
                        // reacts when facing the actor over nonzero ground.
                        if (this.mode == 0) {
                            this.flags &= ~0x10;
                            if (GameScreen.hero.mode > 2 && this.isReachable()) {
                                GameScreen.hero.applyAction(32, 0, 0, this);
                            }
                        } else {
                            this.flags |= 0x10;
                            if (GameScreen.hero.mode <= 1 && GameScreen.hero.facesTarget(this) && this.heroZone != 0) {
                                GameScreen.hero.applyAction(32, 0, 0, this);
                            }
                        }
                        if (!bonusActive) {
                            this.stompRivals();
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 10:
                updateBehavior();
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
                dirty = true;
                switch (this.state) {
                    case 0:
                    case 1:
                        // Pickup: the first one shows message 57 once (tracked by av flag 2). It
                        // raises the meter and clamps it, so a barMax of 100, a meter of 90 and a
                        // gain of 20 leave 100. The hero is a PlayerSprite, whose standing and
                        // walking states are isStopState's (isSafeState lists the Actor hero's).
                        if (PlayerSprite.isStopState(GameScreen.hero.state) && boundsOverlap(GameScreen.hero.bounds, this.bounds)) {
                            if (GameScreen.isHintClear(2)) {
                                GameScreen.addHintFlags(2);
                                if (GameScreen.showText(0, 0, 57, -1)) {
                                    GameScreen.changeState(21);
                                }
                            }
                            heroHealth[1] += healAmounts[GameScreen.difficulty];
                            if (heroHealth[1] > GameScreen.barMax) {
                                heroHealth[1] = GameScreen.barMax;
                            }
                            this.setAction(10);
                            GameScreen.playSoundOnce(8);
                            GameScreen.busy = true;
                        }
                        break;
                    case 2:
                        // Contact with its hitBox hurts the player and ends the tick, skipping the
                        // facing update. Hitting it with the player's hitBox moves it to state 3.
                        if (boundsOverlap(GameScreen.hero.bounds, this.hitBox)) {
                            GameScreen.hero.applyAction(4, 0, 0, this);
                            break;
                        }
                        if (boundsOverlap(GameScreen.hero.hitBox, this.bounds)) {
                            this.setAction(3);
                        }
                        // facingLeft is true when the player is to the right.
                        this.facingLeft = this.posX < GameScreen.hero.posX;
                        break;
                    case 3:
                        if (this.isLastFrame()) {
                            this.setAction(4);
                        }
                        break;
                    case 4:
                        if (this.isLastFrame()) {
                            this.flags &= ~0x10;
                        }
                        break;
                    case 5:
                        // Walks at 8 pixels per tick, reversing when blocked, and stops in state 6
                        // once the player is more than 120 pixels away.
                        this.resolveCollisions(true);
                        if (this.isBlockedAhead()) {
                            this.facingLeft = !this.facingLeft;
                            this.velocityX = this.facingLeft ? -2048 : 2048;
                        }
                        if (Math.abs(GameScreen.hero.posX - this.posX) > 120) {
                            this.velocityX = 0;
                            this.setAction(6);
                        }
                        break;
                    case 6:
                        // Restarts within 120 pixels. At exactly 120 it stays in whichever of the
                        // two states it is in.
                        if (Math.abs(GameScreen.hero.posX - this.posX) < 120) {
                            this.facingLeft = this.posX < GameScreen.hero.posX;
                            this.velocityX = this.facingLeft ? -2048 : 2048;
                            this.setAction(5);
                        }
                        break;
                    case 7:
                    case 10:
                    case 12:
                        // These states remove the actor once their animation ends.
                        if (this.isLastFrame()) {
                            GameScreen.removeObject(this);
                        }
                        break;
                    case 11:
                        if (isSafeState(GameScreen.hero.state) && boundsOverlap(this.bounds, GameScreen.hero.bounds)) {
                            // Triggers the guardian from state 18 to 19 and freezes the player in
                            // action 119.
                            if (GameScreen.guardian.state == 18) {
                                GameScreen.guardian.setAction(19);
                            }
                            this.setAction(12);
                            GameScreen.playSoundOnce(8);
                            if (GameScreen.showText(0, 0, 31, -1)) {
                                GameScreen.changeState(21);
                            }
                            GameScreen.hero.setAction(119);
                            GameScreen.clearKeyState();
                            // The chained assignment zeroes both velocities and both accelerations
                            // of the player.
                            GameScreen.hero.velocityX = GameScreen.hero.velocityY = GameScreen.hero.accelX = GameScreen.hero.accelY = 0;
                        }
                        break;
                    case 13:
                        // Exit: freezes the player and plays state 14.
                        if (isSafeState(GameScreen.hero.state) && boundsOverlap(this.bounds, GameScreen.hero.bounds)) {
                            this.setAction(14);
                            GameScreen.hero.setAction(119);
                            GameScreen.playSoundOnce(8);
                            GameScreen.clearKeyState();
                            GameScreen.hero.velocityX = GameScreen.hero.velocityY = GameScreen.hero.accelX = GameScreen.hero.accelY = 0;
                        }
                        break;
                    case 14:
                        // Input is cleared every tick until the animation ends; then screen 17
                        // opens, this actor is removed and exitActor enters state 21.
                        GameScreen.clearKeyState();
                        if (this.isLastFrame()) {
                            GameScreen.changeState(17);
                            GameScreen.removeObject(this);
                            GameScreen.exitActor.setAction(21);
                        }
                        break;
                    case 16:
                        // Applies only while the stored cooldowns differ from this menuIndex's
                        // table entries, so touching it again after they match does nothing.
                        if (isSafeState(GameScreen.hero.state)
                                && (reserveShots != reserveShotTable[GameScreen.difficulty] || aimShots != aimShotTable[GameScreen.difficulty])
                                && boundsOverlap(GameScreen.hero.bounds, this.bounds)) {
                            reserveShots = reserveShotTable[GameScreen.difficulty];
                            aimShots = aimShotTable[GameScreen.difficulty];
                            GameScreen.hero.setAction(119);
                            GameScreen.hero.velocityX = GameScreen.hero.velocityY = GameScreen.hero.accelX = GameScreen.hero.accelY = 0;
                            GameScreen.playSoundOnce(8);
                            this.setAction(17);
                        }
                        break;
                    case 17:
                        if (this.isLastFrame()) {
                            // After its animation it returns to 16 and asks for message 79.
                            this.setAction(16);
                            if (GameScreen.showText(0, 0, 79, -1)) {
                                GameScreen.changeState(21);
                            }
                        }
                        break;
                    case 18:
                        if (boundsOverlap(this.bounds, GameScreen.hero.bounds)) {
                            this.setAction(19);
                            // The text request includes 2 + stage; when it succeeds, choice is
                            // reset to -1.
                            if (GameScreen.showText(2, 2 + GameScreen.levelIndex, 3, 5)) {
                                GameScreen.changeState(21);
                                GameScreen.choice = -1;
                            }
                            GameScreen.clearKeyState();
                            GameScreen.hero.velocityX = GameScreen.hero.velocityY = GameScreen.hero.accelX = GameScreen.hero.accelY = 0;
                        }
                        break;
                    case 19:
                        if (this.isLastFrame()) {
                            GameScreen.removeObject(this);
                        }
                        break;
                    case 20:
                        // Works only while flag 0x80 is clear. If targetId is 0 or more, the
                        // sprite of that kind has its flags cleared.
                        if (boundsOverlap(GameScreen.hero.bounds, this.bounds) && (this.flags & 0x80) == 0) {
                            Actor linked;
                            if (this.targetId >= 0 && (linked = GameScreen.findObjectById(this.targetId)) != null) {
                                linked.flags = 0;
                            }
                            if (GameScreen.isHintClear(2)) {
                                if (GameScreen.showText(0, 0, 57, -1)) {
                                    GameScreen.changeState(21);
                                }
                                GameScreen.addHintFlags(2);
                            }
                            // Raises and clamps the meter exactly as the pickup in states 0 and 1
                            // does.
                            heroHealth[1] += healAmounts[GameScreen.difficulty];
                            if (heroHealth[1] > GameScreen.barMax) {
                                heroHealth[1] = GameScreen.barMax;
                            }
                            GameScreen.hero.setAction(119);
                            GameScreen.clearKeyState();
                            GameScreen.hero.velocityX = GameScreen.hero.velocityY = GameScreen.hero.accelX = GameScreen.hero.accelY = 0;
                            GameScreen.playSoundOnce(11);
                            GameScreen.busy = true;
                            this.setAction(21);
                        }
                        break;
                    case 21:
                        if (this.isLastFrame()) {
                            GameScreen.removeObject(this);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 16:
                // radius chooses between the two helpers; zero selects updateBoss.
                if (this.rank == 0) {
                    this.updateBoss();
                    break;
                }
                this.updateSecondaryState();
                break;
            case 17: {
                // Kind 17 holds or rolls the player. Most states end with break dispatch, so only
                // states 4, 5 and 18 reach stompRivals after the switch.
                switch (state) {
                    case 0:
                        // In a follow state and overlapping, the player is pinned at this actor
                        // with action 61.
                        if (isFollowState(GameScreen.hero.state) && boundsOverlap(GameScreen.hero.bounds, this.bounds)
                                && (this.state != 22 || this.frame > 4)) {
                            GameScreen.hero.posX = this.posX;
                            GameScreen.hero.posY = this.posY;
                            GameScreen.hero.velocityY = 0;
                            GameScreen.hero.velocityX = 0;
                            GameScreen.hero.setAction(61);
                        }
                        break dispatch;
                    case 1:
                        if (isFollowState(GameScreen.hero.state) && boundsOverlap(GameScreen.hero.bounds, this.bounds)
                                && (this.state != 22 || this.frame > 4)) {
                            GameScreen.hero.posX = this.posX;
                            GameScreen.hero.posY = this.posY;
                            GameScreen.hero.velocityY = 0;
                            GameScreen.hero.velocityX = 0;
                            GameScreen.hero.setAction(61);
                            // Catching the player starts a 60-tick hold.
                            this.counter = 60;
                        }
                        // Player state 22 zeroes counter, so the release below cannot happen until
                        // the player is caught again.
                        if (GameScreen.hero.state == 22) {
                            this.counter = 0;
                        }
                        // counter counts down and stops at 1, which arms the release.
                        if (this.counter > 1) {
                            this.counter--;
                        }
                        // Release when counter is 1 and the player is in state 64 or 62, or in 71
                        // at the last frame: the player drops 50 pixels in state 47.
                        if (this.counter == 1 && (GameScreen.hero.state == 64 || GameScreen.hero.state == 62
                                || GameScreen.hero.state == 71 && GameScreen.hero.isLastFrame())) {
                            this.setAction(2);
                            GameScreen.hero.setAction(47);
                            GameScreen.hero.posY += 50;
                            this.counter = 0;
                        }
                        break dispatch;
                    case 2:
                        if (this.isLastFrame()) {
                            this.setAction(3);
                        }
                        break dispatch;
                    case 4:
                    case 5:
                        // Grouped as (!onGround && platform == null) || no overlap; either side
                        // skips forcing player action 11.
                        if (!onGround && platform == null || !boundsOverlap(GameScreen.hero.hitBox, this.bounds)) {
                            break;
                        }
                        GameScreen.hero.setAction(11);
                        break;
                    case 7:
                        // Falls at 4096, 16 pixels per tick, until the tile below is 2 or 12 or
                        // more.
                        this.velocityY = 4096;
                        if (GameScreen.getTile(this.posX / 20, this.posY / 20 + 1) == 2
                                || GameScreen.getTile(this.posX / 20, this.posY / 20 + 1) >= 12) {
                            this.velocityY = 0;
                            this.setAction(8);
                        }
                        // It hurts the player only while its posY is above the player's top edge.
                        if (boundsOverlap(this.bounds, GameScreen.hero.bounds) && this.posY < GameScreen.hero.bounds[1]) {
                            GameScreen.hero.applyAction(4, 0, 0, this);
                        }
                        break dispatch;
                    case 8:
                    case 12:
                        this.velocityY = 0;
                        if (this.isLastFrame()) {
                            GameScreen.removeObject(this);
                        }
                        break dispatch;
                    case 9:
                        if (this.isLastFrame()) {
                            this.setAction(11);
                        }
                        break dispatch;
                    case 10:
                        if (this.isLastFrame()) {
                            this.setAction(7);
                        }
                        break dispatch;
                    case 11:
                        // Same fall and damage as state 7, but landing leads to state 12, which
                        // removes it.
                        this.velocityY = 4096;
                        if (boundsOverlap(this.bounds, GameScreen.hero.bounds) && this.posY < GameScreen.hero.bounds[1]) {
                            GameScreen.hero.applyAction(4, 0, 0, this);
                        }
                        if (GameScreen.getTile(this.posX / 20, this.posY / 20 + 1) != 2
                                && GameScreen.getTile(this.posX / 20, this.posY / 20 + 1) < 12) {
                            break dispatch;
                        }
                        this.velocityY = 0;
                        this.setAction(12);
                        break dispatch;
                    case 13:
                        if (this.isLastFrame()) {
                            this.setAction(15);
                        }
                        break dispatch;
                    case 14:
                        if (this.isLastFrame()) {
                            this.setAction(16);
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
                        this.posY = this.posY / 20 * 20 + 10;
                        this.velocityY = 0;
                        if (GameScreen.getTile(this.posX / 20, this.posY / 20) != 5) {
                            this.velocityX = 0;
                            this.setAction(26);
                        }
                        if (this.state == 20) {
                            this.stompRivals();
                        }
                        // Contact with its hitBox hurts the player and ends the roll unless it is
                        // in state 20.
                        if (boundsOverlap(GameScreen.hero.bounds, this.hitBox)) {
                            this.velocityX = 0;
                            GameScreen.hero.applyAction(4, 0, 0, this);
                            if (this.state != 20) {
                                this.setAction(26);
                            }
                            break dispatch;
                        }
                        // velocityX * (posX - player.posX) <= 0 holds when it moves toward the
                        // player or stands still. Example: at posX 200 with the player at 150, any
                        // velocityX of 0 or less passes.
                        if (boundsOverlap(GameScreen.hero.bounds, this.bounds)
                                && this.velocityX * (this.posX - GameScreen.hero.posX) <= 0 && currentCommand == 0
                                && GameScreen.isKeyPressed(65568)) {
                            GameScreen.hero.setAction(43);
                        }
                        if (PlayerSprite.isHeroAttacking() && boundsOverlap(GameScreen.hero.hitBox, this.bounds)
                                && this.velocityX * (this.posX - GameScreen.hero.posX) <= 0) {
                            // State 20 takes its speed from the player's facing, plus or minus
                            // 1536 (6 pixels per tick). Later states speed up by a quarter and
                            // reverse: 1536 becomes 1920, then -1920.
                            if (this.state == 20) {
                                this.velocityX = GameScreen.hero.facingLeft ? -1536 : 1536;
                            } else {
                                this.velocityX += this.velocityX >> 2;
                                this.velocityX = -this.velocityX;
                            }
                            // Each grab advances one state, so 25 moves to 26, which removes it
                            // after its animation.
                            this.setAction(this.state + 1);
                            GameScreen.hero.setStandingOn(this);
                            GameScreen.hero.queueAction(2);
                        }
                        break dispatch;
                    case 26:
                        if (this.isLastFrame()) {
                            GameScreen.hero.setStandingOn(null);
                            GameScreen.removeObject(this);
                        }
                        break dispatch;
                    case 28:
                        if (GameScreen.hero.state == 54) {
                            GameScreen.hero.setStandingOn(null);
                        }
                        // Radius is measured once, when the target is first found. The deltas are
                        // scaled by 256 before approxDistance and the result is shifted back down
                        // to pixels.
                        if (this.target == null) {
                            this.setStandingOn(GameScreen.findObjectById(this.linkId));
                            if (this.target != null) {
                                this.rank = GameScreen.approximateDistance(Math.abs(this.posX - this.target.posX) << 8,
                                        Math.abs(this.posY - this.target.posY) << 8);
                                this.rank >>= 8;
                            }
                        }
                        // orbit around the target
                        this.posX = this.target.posX + (GameCanvas.sin(this.rangeLimit) * this.rank >> 8);
                        this.posY = this.target.posY + (GameCanvas.cos(this.rangeLimit) * this.rank >> 8);
                        this.rangeLimit += this.blinkCount;
                        // A player in a follow state attaches on overlap, unless already attached
                        // or flag 0x100 is set, and is detached when the overlap ends.
                        if (isFollowState(GameScreen.hero.state)) {
                            if (boundsOverlap(GameScreen.hero.bounds, this.bounds)) {
                                if (GameScreen.hero.target != this && (this.flags & 0x100) == 0) {
                                    GameScreen.hero.setStandingOn(this);
                                    GameScreen.hero.setAction(42);
                                    GameScreen.clearKeyState();
                                }
                            } else if (GameScreen.hero.target == this) {
                                GameScreen.hero.setStandingOn(null);
                            }
                        }
                        // While attached in state 42, 43, 45 or 46, the player is held at this
                        // actor's position with all motion zeroed.
                        if (GameScreen.hero.target == this && (GameScreen.hero.state == 45 || GameScreen.hero.state == 46
                                || GameScreen.hero.state == 42 || GameScreen.hero.state == 43)) {
                            GameScreen.hero.accelX = 0;
                            GameScreen.hero.accelY = 0;
                            GameScreen.hero.velocityX = 0;
                            GameScreen.hero.velocityY = 0;
                            GameScreen.hero.posX = this.posX;
                            GameScreen.hero.posY = this.posY;
                        }
                        break dispatch;
                    default:
                        break dispatch;
                }
                this.stompRivals();
                break;
            }
            case 21:
                think();
                break;
            case 22:
                resolveContact();
                break;
            case 24: {
                // The hero's bubble (PlayerSprite.spawnBubble, flying stages) beats each enemy still
                // up that its attack box touches as the hero's own hits do (health 0, action 25,
                // which ends in action 0, where setAction counts the foe). The bubble goes once it
                // hits or leaves the view.
                boolean hit = false;
                for (int i = 0; i < GameScreen.objectCount; i++) {
                    Actor o = GameScreen.objects[i];
                    if (o != null && o.kind == 9 && o.health > 0 && o.state != 0 && boundsOverlap(o.bounds, hitBox)) {
                        o.health = 0;
                        o.setAction(25);
                        hit = true;
                    }
                }
                if (hit || !isInView()) {
                    GameScreen.removeObject(this);
                }
                break;
            }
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
     * The hero's (PlayerSprite's) jump and fall states, in which kind 17 pins or attaches the
     * player and a hit turns into the fall; in all other states contact is ignored.
     */
    private static boolean isFollowState(int state) {
        switch (state) {
            case 16:
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 35:
            case 36:
            case 43:
            case 150:
            case 157:
            case 215:
            case 252:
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
    /**
     * True when the tile one row below the actor's own cell can be stood on: tile 2 or a tile of
     * 12 or more, the same ground test as the kind-9 fall states.
     */
    boolean hasFloor() {
        int below = GameScreen.getTile(posX / 20, posY / 20 + 1);
        return below == 2 || below >= 12;
    }

    /**
     * Runs one tick of behaviour for an actor as a state machine keyed on the integer state. The
     * inputs are Game input codes and tile ids sampled around the actor's bounds. updateAction first
     * handles debug movement, input blocking and death checks, then resolves collisions and resets a
     * set of static per-tick flags. It then dispatches on state through nested labelled blocks that
     * share standing, airborne and ground code. A common post-pass reads those flags to start attacks,
     * jumps, ledge climbs and resets. The static fields are shared by every Actor, so they serve as
     * scratch state for whichever actor is updating, and as global links such as player, platform, focus
     * and lockedTarget.
     */

    /**
     * Advances this actor by one tick. The steps run in order: debug movement, input block,
     * cooldown, death check, freeze modes, velocity clamp, water mode, collisions and flag reset,
     * the state switch, and then the post-pass. Routing works through labelled breaks. A plain
     * break out of the switch reaches the standing-input code. break jumpMove reaches the airborne
     * code, break standMove reaches the overhead tile test, break groundMove reaches the ground
     * code, and break handled reaches the post-pass. Returns inside cases skip the post-pass
     * entirely.
     */
    void updateAction() {
        // Debug movement only: motion is zeroed and at most one direction applies per tick,
        // checked in the order 4112, 8256, 16388, 33024. Each one shifts posX or posY by 20
        // without collisions. The method returns even when no code is held, so physics never runs
        // while both flags are set.
        if (cheatMode && debugDraw) {
            this.velocityY = 0;
            this.velocityX = 0;
            if (GameScreen.isKeyHeld(4112) || GameScreen.isKeyPressed(4112)) {
                this.posX--;
                this.posX--;
                this.posX--;
                this.posX--;
                this.posX--;
                this.posX--;
                this.posX--;
                this.posX--;
                this.posX--;
                this.posX--;
                this.posX--;
                this.posX--;
                this.posX--;
                this.posX--;
                this.posX--;
                this.posX--;
                this.posX--;
                this.posX--;
                this.posX--;
                this.posX--;
                return;
            } else if (GameScreen.isKeyHeld(8256) || GameScreen.isKeyPressed(8256)) {
                this.posX++;
                this.posX++;
                this.posX++;
                this.posX++;
                this.posX++;
                this.posX++;
                this.posX++;
                this.posX++;
                this.posX++;
                this.posX++;
                this.posX++;
                this.posX++;
                this.posX++;
                this.posX++;
                this.posX++;
                this.posX++;
                this.posX++;
                this.posX++;
                this.posX++;
                this.posX++;
                return;
            } else if (GameScreen.isKeyHeld(16388) || GameScreen.isKeyPressed(16388)) {
                this.posY--;
                this.posY--;
                this.posY--;
                this.posY--;
                this.posY--;
                this.posY--;
                this.posY--;
                this.posY--;
                this.posY--;
                this.posY--;
                this.posY--;
                this.posY--;
                this.posY--;
                this.posY--;
                this.posY--;
                this.posY--;
                this.posY--;
                this.posY--;
                this.posY--;
                this.posY--;
                return;
            } else if (GameScreen.isKeyHeld(33024) || GameScreen.isKeyPressed(33024)) {
                this.posY++;
                this.posY++;
                this.posY++;
                this.posY++;
                this.posY++;
                this.posY++;
                this.posY++;
                this.posY++;
                this.posY++;
                this.posY++;
                this.posY++;
                this.posY++;
                this.posY++;
                this.posY++;
                this.posY++;
                this.posY++;
                this.posY++;
                this.posY++;
                this.posY++;
                this.posY++;
                return;
            }
            return;
        }
        // Returns before cooldown, clamping or collisions, so holding 65568 while blockInput is
        // set freezes this actor completely for the tick.
        if (blockInput && GameScreen.isKeyHeld(65568)) {
            return;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        // Death check made before anything else moves the actor. Once heroHealth[1] reaches zero,
        // state 54 is entered on this tick and its case below plays out the death sequence.
        if (heroHealth[1] <= 0) {
            this.setAction(54);
        }
        // By operator precedence this reads as (bit 0x10 set and not dying) or bit 0x80 set. In
        // either case the actor only recomputes its bounds and clears onGround, with no collision,
        // input or gravity handling.
        if ((this.mode & 0x10) != 0 && this.state != 54 || (this.mode & 0x80) != 0) {
            onGround = false;
            this.computeBounds();
            return;
        }
        // Caps downward speed at 5120. For example, a velocityY of 6000 becomes 5120 and
        // stuckCount grows by one, while 4000 is left alone and stuckCount returns to 0.
        if (this.velocityY > 5120) {
            this.velocityY = 5120;
            stuckCount++;
        } else {
            stuckCount = 0;
        }
        // Keeps mode in step with water. Any mode above 1 drops to 1 while GameScreen.waterDepth is
        // positive, and mode 0 or 1 rises to 2 on dry ground. A stale mode carried across a water
        // edge is corrected before the state logic runs.
        if (GameScreen.waterDepth > 0) {
            if (this.mode > 1) {
                this.mode = 1;
            }
        } else if (this.mode <= 1) {
            this.mode = 2;
        }
        // Collision runs before the flags are reset. The tile probes read by the switch therefore
        // already reflect this tick's position, and the flag passed is true only for states 47 and
        // below.
        this.resolveCollisions(this.state <= 47);
        airAttack = false;
        jumpAllowed = false;
        turnedLeft = false;
        turnedRight = false;
        brakeFlag = false;
        attackFlag = false;
        canPush = false;
        canFall = false;
        canFloat = false;
        handled: {
            // ground movement: walking on or leaving the ground
            groundMove: {
                // standing: checks the tile above before the ground movement
                standMove: {
                    // jumping and falling
                    jumpMove: {
                        // Each case either ends with break handled (skipping the shared sections)
                        // or routes into a shared block: standMove for 0 and 15, groundMove for
                        // the walk states, and jumpMove for the jump and swim states. Cases 48 to
                        // 52, 79, 80, 50 and 78 may fall out of the switch into the standing
                        // input.
                        switch (this.state) {
                            case 0:
                                break standMove;
                            case 1:
                            case 4:
                            case 10:
                            case 14:
                            case 28:
                            case 87:
                            case 141:
                                break groundMove;
                            case 6:
                            case 7:
                                // The effect plays on every tick of states 6 and 7, not only on
                                // the first frame.
                                GameScreen.playEffect(GameScreen.doorEffect);
                                if (this.isLastFrame()) {
                                    this.flags |= 0x40;
                                    // State 6 passes through its target. The move happens when the
                                    // target's blinkCount is not 1, or when all needed keys are
                                    // collected. The actor lands at the target's bottom-centre:
                                    // for bounds 40 and 60 the new posX is 100 >> 1 = 50. Facing
                                    // comes from bit 0 of the target's rangeLimit. With no target,
                                    // state 149 is entered instead.
                                    if (this.state == 6) {
                                        if (this.target != null) {
                                            if (this.target.blinkCount != 1 || GameScreen.keysCollected == GameScreen.keysNeeded) {
                                                this.facingLeft = (this.target.rangeLimit & 1) != 0;
                                                this.posX = this.target.bounds[0] + this.target.bounds[2] >> 1;
                                                this.posY = this.target.bounds[3];
                                                this.computeBounds();
                                                // A blinkCount of 1 marks a target that consumes the
                                                // keys, so the exit effect plays and keysCollected
                                                // returns to 0. If keys are short, nothing moves and
                                                // the actor stays in state 6 with velocityX zeroed.
                                                if (this.target.blinkCount == 1) {
                                                    GameScreen.playEffect(GameScreen.exitEffect);
                                                    GameScreen.keysCollected = 0;
                                                }
                                                this.setAction(7);
                                                this.setStandingOn(null);
                                            }
                                        } else {
                                            this.setAction(149);
                                        }
                                    } else {
                                        this.setAction(0);
                                    }
                                    this.velocityX = 0;
                                }
                                break handled;
                            case 8:
                                // State 8 holds the actor still. Input 16388, or the facing-side
                                // code 2 or 8, moves to state 24 and drops the child. Input code
                                // 94324 hands off to handleAirInput. The last frame returns to 87
                                // on levels above 12, otherwise to 0.
                                this.mountLink = null;
                                this.velocityX = 0;
                                this.velocityY = 0;
                                this.accelY = 0;
                                if (GameScreen.isKeyHeld(16388) || this.facingLeft && GameScreen.isKeyHeld(2) || !this.facingLeft && GameScreen.isKeyHeld(8)) {
                                    this.setAction(24);
                                    this.child = null;
                                }
                                if (GameScreen.isKeyPressed(94324)) {
                                    this.child = null;
                                    this.handleAirInput();
                                    break handled;
                                }
                                if (this.isLastFrame()) {
                                    this.child = null;
                                    this.setAction(topTile > 12 ? 87 : 0);
                                    break handled;
                                }
                                // Facing right onto bottom tiles 14 or 15, or left onto 16 or 17,
                                // calls resetState. Which tile pair counts depends on the facing.
                                if (!this.facingLeft && (bottomTile == 14 || bottomTile == 15) || this.facingLeft && (bottomTile == 17 || bottomTile == 16)) {
                                    this.resetState();
                                }
                                break handled;
                            case 9:
                                this.accelY = 0;
                                this.velocityY = 0;
                                this.velocityX = 0;
                                // While 16388 is not pressed, handleAirInput may pick the next
                                // action on any tick and bit 0x40 is cleared. On the last frame
                                // bit 0x40 is set again and the link is cleared.
                                if (!GameScreen.isKeyPressed(16388)) {
                                    this.handleAirInput();
                                    this.flags &= ~0x40;
                                }
                                if (this.isLastFrame()) {
                                    this.flags |= 0x40;
                                    this.clearLinked();
                                }
                                break handled;
                            case 11:
                                if (this.frame == 1 && this.frameTick == 0) {
                                    GameScreen.playSoundOnce(13);
                                }
                                // The zeroing of velocityX is immediately replaced by a fixed 768
                                // against the facing direction: facing left gives +768, facing
                                // right gives -768. On the last frame the actor resumes idle if
                                // handleAirInput finds no action.
                                this.accelY = 0;
                                this.velocityY = 0;
                                this.velocityX = 0;
                                this.velocityX = this.facingLeft ? 768 : -768;
                                if (this.isLastFrame()) {
                                    this.flags |= 0x40;
                                    if (!this.handleAirInput()) {
                                        this.resumeIdle();
                                    }
                                }
                                break handled;
                            case 12:
                            case 13:
                                // Halves horizontal speed on every tick, so a velocityX of 2048
                                // becomes 1024, then 512 and so on while the state lasts. A
                                // kind-12 child is unlinked, and any other child is pinned to this
                                // actor's position and facing.
                                this.velocityX /= 2;
                                this.velocityY = 0;
                                this.accelY = 0;
                                if (this.child != null && this.child.kind == 12) {
                                    this.clearLinked();
                                } else if (this.child != null) {
                                    this.child.facingLeft = this.facingLeft;
                                    this.child.posX = this.posX;
                                    this.child.posY = this.posY;
                                }
                                if (!onGround && platform == null) {
                                    startKnockback(0);
                                }
                                // The clearance on the side opposite the facing is compared with
                                // 19; at 19 or more the horizontal motion stops. On the last frame
                                // the child is dropped and handleAirInput picks the next action.
                                if ((this.facingLeft ? maxRightTile : maxLeftTile) >= 19) {
                                    this.velocityX = 0;
                                }
                                if (this.isLastFrame()) {
                                    this.child = null;
                                    this.handleAirInput();
                                }
                                break handled;
                            case 15:
                                // Dash into a wall. When moving and the clearance ahead is at
                                // least 19, the kind of the block ahead (1, 2 or 3) selects
                                // step-up state 163, 164 or 165, but only without a platform.
                                // Otherwise, after more than two dash ticks at a ledge, the actor
                                // steps up in place. If the step-up fails, it enters state 37 with
                                // velocityY -3072.
                                dashCount++;
                                if (this.velocityX != 0) {
                                    int wallRowsAhead = this.facingLeft ? leftWallRows : rightWallRows;
                                    if ((this.facingLeft ? maxLeftTile : maxRightTile) >= 19) {
                                        if (wallRowsAhead == 1 && platform == null) {
                                            this.velocityX = 0;
                                            this.velocityY = 0;
                                            this.setAction(163);
                                            break handled;
                                        }
                                        if (wallRowsAhead == 2 && platform == null) {
                                            this.velocityX = 0;
                                            this.velocityY = 0;
                                            this.setAction(164);
                                            break handled;
                                        }
                                        if (wallRowsAhead == 3 && platform == null) {
                                            this.velocityX = 0;
                                            this.velocityY = 0;
                                            this.setAction(165);
                                            break handled;
                                        }
                                        if (dashCount > 2 && this.isAtLedge()) {
                                            if (this.tryStepUp()) {
                                                this.accelY = 0;
                                                this.velocityY = 0;
                                                this.velocityX = 0;
                                                break handled;
                                            }
                                            this.setAction(37);
                                            this.velocityX = 0;
                                            this.velocityY = -3072;
                                            break handled;
                                        }
                                    }
                                }
                                // A dash that hit nothing continues into the overhead tile check
                                // at the end of standMove, then the ground code.
                                break standMove;
                            case 16:
                                // Same wall handling as state 15, preceded by a knockback check.
                                // Without onGround and without a platform the dash ends at once in
                                // startKnockback(0).
                                if (!onGround && platform == null) {
                                    jumpAllowed = false;
                                    startKnockback(0);
                                    break handled;
                                }
                                dashCount++;
                                if (this.velocityX != 0) {
                                    int wallRowsAhead = this.facingLeft ? leftWallRows : rightWallRows;
                                    if ((this.facingLeft ? maxLeftTile : maxRightTile) >= 19) {
                                        if (wallRowsAhead == 1 && platform == null) {
                                            this.velocityX = 0;
                                            this.velocityY = 0;
                                            this.setAction(163);
                                            break handled;
                                        }
                                        if (wallRowsAhead == 2 && platform == null) {
                                            this.velocityX = 0;
                                            this.velocityY = 0;
                                            this.setAction(164);
                                            break handled;
                                        }
                                        if (wallRowsAhead == 3 && platform == null) {
                                            this.velocityX = 0;
                                            this.velocityY = 0;
                                            this.setAction(165);
                                            break handled;
                                        }
                                        if (dashCount > 2 && this.isAtLedge()) {
                                            if (this.tryStepUp()) {
                                                this.accelY = 0;
                                                this.velocityY = 0;
                                                this.velocityX = 0;
                                                break handled;
                                            }
                                            this.setAction(37);
                                            this.velocityX = 0;
                                            this.velocityY = -3072;
                                            break handled;
                                        }
                                    }
                                }
                                jumpAllowed = true;
                                // Gestures 1 and 7 are the only ones that keep the dash alive
                                // through gestureReady, which switches to state 18 and consumes
                                // the gesture and input. Any other gesture means the dash
                                // continues at 3328 while the facing-side code is pressed, ends by
                                // handleAirInput when blocked, or else slows into state 17.
                                if (GameScreen.lastGesture != 1 && GameScreen.lastGesture != 7) {
                                    if (this.facingLeft ? GameScreen.isKeyPressed(4112) : GameScreen.isKeyPressed(8256)) {
                                        this.velocityX = this.facingLeft ? -3328 : 3328;
                                        break handled;
                                    }
                                    if (this.isBlockedAhead()) {
                                        this.handleAirInput();
                                        break handled;
                                    }
                                    this.setAction(17);
                                    break handled;
                                }
                                if (GameScreen.gestureReady) {
                                    this.setAction(18);
                                    GameScreen.clearKeyState();
                                    GameScreen.gestureReady = false;
                                    GameScreen.lastGesture = -1;
                                }
                                break handled;
                            case 17:
                                if (!onGround && platform == null) {
                                    jumpAllowed = false;
                                    startKnockback(0);
                                    break handled;
                                }
                                dashCount = 0;
                                jumpAllowed = true;
                                if (GameScreen.lastGesture != 1 && GameScreen.lastGesture != 7) {
                                    // accelX is set against the facing, -208 when facing right, so
                                    // the slide decelerates. The slide ends through handleAirInput
                                    // on its last frame, while 12368 is held, or when blocked
                                    // ahead.
                                    this.accelX = this.facingLeft ? 208 : -208;
                                } else if (GameScreen.gestureReady) {
                                    this.setAction(18);
                                    GameScreen.clearKeyState();
                                    GameScreen.gestureReady = false;
                                    GameScreen.lastGesture = -1;
                                }
                                if (!this.isLastFrame() && !GameScreen.isKeyHeld(12368) && !this.isBlockedAhead()) {
                                    break handled;
                                }
                                this.handleAirInput();
                                break handled;
                            case 18:
                            case 21:
                            case 22:
                            case 24:
                            case 25:
                            case 40:
                                // Jump and swim-launch states only mark canFall, which arms the
                                // ledge grab in the post-pass, and then run the shared airborne
                                // code.
                                canFall = true;
                                break jumpMove;
                            case 19:
                            case 39:
                            case 47:
                                canFall = true;
                                airAttack = true;
                                attackFlag = true;
                                canFloat = true;
                                // Bit 1 of unlockedCommands enables braking while falling; the post-pass
                                // reads brakeFlag.
                                if ((unlockedCommands & 2) != 0) {
                                    brakeFlag = true;
                                }
                                // Landing happens when bottomTile or belowTile is 12 or more, or
                                // on bottomTile 7 or 3, or on belowTile 3. The argument passed to
                                // landOnGround is true only for the 7 and 3 cases.
                                if (this.previousAction != 144 && bottomTile >= 12 && aboveBottomTile >= 12 && aboveBottomTile != 23 || bottomTile >= 12 || belowTile >= 12 || bottomTile == 7
                                        || bottomTile == 3 || belowTile == 3) {
                                    this.landOnGround(bottomTile == 7 || bottomTile == 3 || belowTile == 3);
                                } else {
                                    // Still airborne. The state falls with accelY 1536 unless a
                                    // platform or a ledge intervenes.
                                    this.accelY = 1536;
                                    // On a platform the actor is nudged with a one-unit velocityX
                                    // through resolveCollisions, then given a fixed fall of 1536
                                    // with no acceleration.
                                    if (this.isOnPlatform()) {
                                        this.applyAlignment(33, 32);
                                        this.velocityX = 1;
                                        this.resolveCollisions(true);
                                        this.velocityX = 0;
                                        this.velocityY = 1536;
                                        this.accelY = 0;
                                    } else if (this.isBlockedAhead() && this.isAtLedge()) {
                                        // A grab needs canFall, linkId armed by jump input, no
                                        // headBumped, a previous action other than 144, and
                                        // clearance exactly 20 on the facing side. posX snaps to
                                        // the wall column: a left edge of 57 gives 57 / 20 * 20 +
                                        // 1 = 41, and a right edge of 57 gives 40 + 20 - 1 = 59.
                                        if (canFall && this.previousAction != 144 && this.linkId != 0 && !headBumped && (!this.facingLeft ? maxRightTile == 20 : maxLeftTile == 20)) {
                                            // grab the ledge
                                            this.linkId = 0;
                                            this.accelY = 0;
                                            this.accelX = 0;
                                            this.velocityY = 0;
                                            this.velocityX = 0;
                                            if (this.facingLeft) {
                                                this.posX = this.bounds[0] / 20 * 20 + 1;
                                            } else {
                                                this.posX = this.bounds[2] / 20 * 20 + 20 - 1;
                                            }
                                            // The spawned helper copies this actor's snapped
                                            // position in both shifted and unshifted form, with
                                            // zero motion, so it appears exactly at the grab point
                                            // before this actor enters state 148.
                                            spawn(7, 6, 23, 201);
                                            spawned.facingLeft = this.facingLeft;
                                            spawned.fixedX = this.posX << 8;
                                            spawned.fixedY = this.posY << 8;
                                            spawned.posX = this.posX;
                                            spawned.posY = this.posY;
                                            spawned.accelY = 0;
                                            spawned.accelX = 0;
                                            spawned.velocityY = 0;
                                            spawned.velocityX = 0;
                                            spawned.computeBounds();
                                            GameScreen.addObject(spawned);
                                            this.setAction(148);
                                            break handled;
                                        }
                                        // Blocked without a grab, horizontal speed drops to 512 in
                                        // the same direction, so the actor slides down the wall
                                        // face instead of pushing into it.
                                        if (this.velocityX != 0) {
                                            this.velocityX = this.velocityX > 0 ? 512 : -512;
                                        }
                                    }
                                    // Falling states other than 39 switch to 39 when their
                                    // animation ends, so 39 is the looping fall.
                                    if (this.state != 39 && this.isLastFrame()) {
                                        this.setAction(39);
                                    }
                                }
                                // A pending climb from state 117 overrides the fall with state 34.
                                if (climbing) {
                                    this.setAction(34);
                                }
                                break handled;
                            case 20:
                                // States 20 and 23 hold the actor still until the animation ends.
                                // They then launch with velocityX 2304 toward the facing and
                                // velocityY -6144, into 21 or 24 respectively.
                                this.velocityY = 0;
                                this.velocityX = 0;
                                if (this.isLastFrame()) {
                                    this.setAction(21);
                                    this.velocityX = this.facingLeft ? -2304 : 2304;
                                    this.velocityY = -6144;
                                }
                                break handled;
                            case 23:
                                this.velocityY = 0;
                                this.velocityX = 0;
                                if (this.isLastFrame()) {
                                    this.setAction(24);
                                    this.velocityX = this.facingLeft ? -2304 : 2304;
                                    this.velocityY = -6144;
                                }
                                break handled;
                            case 26:
                            case 27:
                            case 131:
                            case 132:
                                break jumpMove;
                            case 29:
                                jumpAllowed = true;
                                // State 29 stays only on bottom tiles 12, 13, 14 to 17 and 24 to
                                // 27; any other tile underneath starts the fall in state 47.
                                if (bottomTile != 13 && bottomTile != 12 && bottomTile != 24 && bottomTile != 25 && bottomTile != 26 && bottomTile != 27 && bottomTile != 14
                                        && bottomTile != 15 && bottomTile != 16 && bottomTile != 17) {
                                    this.setAction(47);
                                }
                                break handled;
                            case 31:
                                if (this.target == null) {
                                    startKnockback(0);
                                }
                                break handled;
                            case 32:
                                // State 32 knocks back with the current vertical speed when 33024
                                // is held; state 33 becomes 32 with zero vertical speed once it
                                // leaves the platform.
                                if (GameScreen.isKeyHeld(33024)) {
                                    startKnockback(this.velocityY);
                                }
                                break handled;
                            case 33:
                                if (!this.isOnPlatform()) {
                                    this.setAction(32);
                                    this.velocityY = 0;
                                }
                                if (this.isLastFrame()) {
                                    this.flags |= 0x40;
                                }
                                break handled;
                            case 34:
                            case 36:
                            case 177:
                                if (!onGround && platform == null) {
                                    jumpAllowed = false;
                                    startKnockback(0);
                                    break handled;
                                }
                                // Only state 34 drives itself at 4608 toward the facing; 36 and
                                // 177 keep whatever velocityX they had. Hitting a wall stops the
                                // motion and realigns to the same state with code 4.
                                if (this.state == 34) {
                                    this.velocityX = this.facingLeft ? -4608 : 4608;
                                }
                                if (this.isBlockedAhead() && this.velocityX != 0) {
                                    this.velocityX = 0;
                                    this.applyAlignment(this.state, 4);
                                }
                                // When the animation ends, the actor returns to 87 if that was the
                                // previous action and to 0 otherwise. On levels above 12, state 0
                                // is promoted to 87. A pending climb flag is cleared here, which
                                // ends the loop started by state 117.
                                if (this.isLastFrame()) {
                                    this.velocityX = 0;
                                    this.computeHeadRoom();
                                    this.setAction(this.previousAction == 87 ? 87 : 0);
                                    if (this.state == 0) {
                                        this.computeHeadRoom();
                                        if (topTile > 12) {
                                            this.setAction(87);
                                        }
                                    }
                                    if (climbing) {
                                        climbing = false;
                                    }
                                }
                                break handled;
                            case 35:
                            case 83:
                            case 84:
                                // States 35, 83 and 84 last only while a target exists; without
                                // one handleAirInput picks the next action. jumpAllowed stays set
                                // either way, so the post-pass can still start a jump.
                                if (this.target == null) {
                                    this.handleAirInput();
                                }
                                jumpAllowed = true;
                                break handled;
                            case 37:
                                airAttack = true;
                                // A weak fall of 512 is used while the wall jump keeps the
                                // facing-side code pressed and the actor is rising. Once either
                                // fails, attackFlag is dropped and the actor slides down at 1536
                                // in state 38.
                                this.accelY = 512;
                                if ((this.facingLeft ? GameScreen.isKeyPressed(4112) : GameScreen.isKeyPressed(8256)) && this.velocityY < 0) {
                                    attackFlag = true;
                                    if (this.isLastFrame()) {
                                        // look for a wall edge that can be climbed
                                        boolean found = false;
                                        // Two rows are tried, the row at the top edge plus 10 and
                                        // then the row above it. A row counts when the wall column
                                        // holds a tile of 19 or more, and the tile above it plus
                                        // the two front-column tiles are 0 or less. For a top of
                                        // 45 the first row is 55 / 20 = 2.
                                        int row = (this.bounds[1] + 10) / 20;
                                        int wallColumn;
                                        int frontColumn;
                                        if (this.facingLeft) {
                                            wallColumn = (this.bounds[0] - 5) / 20;
                                            frontColumn = wallColumn + 1;
                                        } else {
                                            wallColumn = (this.bounds[2] + 5) / 20;
                                            frontColumn = wallColumn - 1;
                                        }
                                        for (int step = 0; step < 2; step++) {
                                            row -= step;
                                            if (GameScreen.getTile(wallColumn, row) >= 19 && GameScreen.getTile(wallColumn, row - 1) <= 0 && GameScreen.getTile(frontColumn, row) <= 0
                                                    && GameScreen.getTile(frontColumn, row - 1) <= 0) {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (found && this.tryStepUp()) {
                                            this.accelY = 0;
                                            this.velocityY = 0;
                                            this.velocityX = 0;
                                        }
                                    }
                                    break handled;
                                }
                                attackFlag = false;
                                this.velocityX = 0;
                                this.velocityY = 1536;
                                this.applyAlignment(38, 36);
                                break handled;
                            case 38:
                                // The wall slide ends with input 16388, or with the opposite-side
                                // input code 8264 or 4114. That starts state 120 and places a
                                // helper like the ledge grab does. The slide also ends by
                                // knockback when the clearance on the facing side is no longer
                                // exactly 20, and hands off to handleAirInput when the bottom tile
                                // is 19 or more.
                                if (GameScreen.isKeyPressed(16388) || this.facingLeft && GameScreen.isKeyPressed(8264) || !this.facingLeft && GameScreen.isKeyPressed(4114)) {
                                    this.setAction(120);
                                    spawn(7, 6, 23, 201);
                                    spawned.facingLeft = this.facingLeft;
                                    spawned.fixedX = this.posX << 8;
                                    spawned.fixedY = this.posY << 8;
                                    spawned.posX = this.posX;
                                    spawned.posY = this.posY;
                                    spawned.accelY = 0;
                                    spawned.accelX = 0;
                                    spawned.velocityY = 0;
                                    spawned.velocityX = 0;
                                    spawned.computeBounds();
                                    GameScreen.addObject(spawned);
                                }
                                if ((this.facingLeft ? maxLeftTile : maxRightTile) != 20) {
                                    startKnockback(0);
                                }
                                if (bottomTile >= 19) {
                                    this.handleAirInput();
                                }
                                break handled;
                            case 41:
                                // States 41 to 45 only work on level 5; elsewhere the actor drops
                                // to its feet and falls in state 47.
                                if (topTile != 5) {
                                    this.posY = this.bounds[3];
                                    this.setAction(47);
                                    break handled;
                                }
                                // Snaps posY to the middle of the tile row holding the top edge: a
                                // top of 47 gives 47 / 20 * 20 + 10 = 50.
                                this.posY = this.bounds[1] / 20 * 20 + 10;
                                this.velocityX = 0;
                                // With currentCommand 1, holding 65568 enters aiming state 45.
                                // Otherwise, holding it enters state 43. The facing-side code
                                // moves at 1536 and the opposite one turns around; on its last
                                // frame the state settles into 42.
                                if (currentCommand == 1 && GameScreen.isKeyHeld(65568)) {
                                    this.setAction(45);
                                    this.computeBounds();
                                    this.updateAiming();
                                } else if (GameScreen.isKeyHeld(65568)) {
                                    this.setAction(43);
                                    break handled;
                                }
                                if (this.facingLeft ? GameScreen.isKeyPressed(4112) : GameScreen.isKeyPressed(8256)) {
                                    this.setAction(41);
                                    this.velocityX = this.facingLeft ? -1536 : 1536;
                                    break handled;
                                }
                                if (this.facingLeft ? GameScreen.isKeyHeld(8256) : GameScreen.isKeyPressed(4112)) {
                                    this.facingLeft = !this.facingLeft;
                                    break handled;
                                }
                                if (this.isLastFrame()) {
                                    this.setAction(42);
                                }
                                break handled;
                            case 42:
                            case 45:
                                // Runs on every tick, forcing 45 when currentCommand is 1 and otherwise
                                // applying command 0 and forcing 42.
                                if (currentCommand == 1) {
                                    this.setAction(45);
                                } else {
                                    this.applyCommand(0);
                                    this.setAction(42);
                                }
                                // Riding a kind-17 target in state 28 has its own controls. 33024
                                // falls off into 47. Input 16388 or the facing-side code 2 or 8
                                // jumps away as state 25. Otherwise the actor may only turn.
                                if (this.target != null && this.target.kind == 17 && this.target.state == 28) {
                                    if (this.state == 45) {
                                        this.updateAiming();
                                    }
                                    if (this.state != 45 && this.state != 46 && GameScreen.isKeyHeld(65568)) {
                                        this.setAction(43);
                                        break handled;
                                    }
                                    if (GameScreen.isKeyPressed(33024)) {
                                        this.setAction(47);
                                        break handled;
                                    }
                                    if (!GameScreen.isKeyPressed(16388) && (this.facingLeft ? !GameScreen.isKeyPressed(2) : !GameScreen.isKeyPressed(8))) {
                                        if (this.facingLeft ? GameScreen.isKeyHeld(8256) : GameScreen.isKeyPressed(4112)) {
                                            this.facingLeft = !this.facingLeft;
                                        }
                                        break handled;
                                    }
                                    this.setAction(25);
                                    break handled;
                                }
                                if (topTile != 5) {
                                    this.posY = this.bounds[3];
                                    this.setAction(47);
                                    break handled;
                                }
                                this.posY = this.bounds[1] / 20 * 20 + 10;
                                this.velocityX = 0;
                                if (this.state == 45) {
                                    this.updateAiming();
                                }
                                if (this.state != 45 && this.state != 46 && GameScreen.isKeyHeld(65568)) {
                                    this.setAction(43);
                                    break handled;
                                }
                                if (GameScreen.isKeyPressed(33024)) {
                                    this.posY = this.bounds[3];
                                    this.setAction(47);
                                    break handled;
                                }
                                if (this.facingLeft ? GameScreen.isKeyPressed(4112) : GameScreen.isKeyPressed(8256)) {
                                    this.setAction(41);
                                    break handled;
                                }
                                if (this.facingLeft ? GameScreen.isKeyHeld(8256) : GameScreen.isKeyPressed(4112)) {
                                    this.facingLeft = !this.facingLeft;
                                }
                                break handled;
                            case 43:
                            case 44:
                                this.velocityX = 0;
                                if (this.isLastFrame()) {
                                    this.setAction(42);
                                }
                                break handled;
                            case 46:
                                if (this.isLastFrame()) {
                                    this.setAction(45);
                                }
                                break handled;
                            case 48:
                            case 49:
                            case 51:
                            case 52:
                            case 79:
                            case 80:
                                if (this.isLastFrame()) {
                                    // On the last frame, state 48 turns around and clears input
                                    // before reaching the standing input below. States 49, 51, 79
                                    // and 80 reach it directly, and only state 52 continues to the
                                    // wall jump.
                                    if (this.state == 48) {
                                        this.facingLeft = !this.facingLeft;
                                        GameScreen.clearKeyState();
                                        break;
                                    }
                                    if (this.state != 52) {
                                        break;
                                    }
                                    // State 52 flips facing and moves posX to the box edge on the
                                    // new side. It pushes off at 2048 sideways with a slight rise
                                    // of 512, and the alignment code depends on the facing before
                                    // the flip. Holding or pressing 10 makes the push-off enter
                                    // jump state 24; otherwise it falls as 47.
                                    int alignment = this.facingLeft ? 2048 : 4096;
                                    this.facingLeft = !this.facingLeft;
                                    this.posX = this.facingLeft ? this.bounds[0] : this.bounds[2];
                                    this.velocityX = this.facingLeft ? -2048 : 2048;
                                    this.velocityY = -512;
                                    if (!GameScreen.isKeyPressed(10) && !GameScreen.isKeyPressed(10) && !GameScreen.isKeyHeld(10) && !GameScreen.isKeyHeld(10)) {
                                        this.applyAlignment(47, alignment);
                                    } else {
                                        this.applyAlignment(24, alignment);
                                    }
                                }
                                break handled;
                            case 50:
                            case 78:
                                // States 50 and 78 go straight to the standing input every tick.
                                break;
                            case 54:
                                // The first frame of the death state runs once. It zeroes
                                // heroHealth[1], drops the child, plays sound 14 and sets
                                // GameScreen.deathFlag. The return below skips the post-pass, so no
                                // input can interrupt the animation.
                                if (this.frame == 1 && this.frameTick == 0) {
                                    heroHealth[1] = 0;
                                    this.child = null;
                                    GameScreen.playSoundOnce(14);
                                    GameScreen.deathFlag = true;
                                }
                                // Horizontal speed is divided by four each tick, so 4096 becomes
                                // 1024 and then 256. On the last frame the game moves to state 12
                                // with its timer restarted.
                                this.velocityX >>= 2;
                                this.velocityY = 0;
                                this.accelY = 0;
                                if (this.isLastFrame()) {
                                    GameScreen.changeState(12);
                                    GameCanvas.stateTimer = 0;
                                }
                                return;
                            case 55:
                            case 56:
                            case 57:
                            case 58:
                            case 81:
                            case 102:
                            case 103:
                            case 104:
                            case 105:
                            case 106:
                            case 137:
                            case 155:
                                // These states are driven elsewhere and do nothing here; they
                                // still reach the post-pass.
                                break handled;
                            case 60:
                                if (this.isLastFrame()) {
                                    this.setAction(64);
                                }
                                break handled;
                            case 144:
                                this.velocityY = 0;
                                this.velocityX = 0;
                                if (this.isLastFrame()) {
                                    this.posY = this.bounds[3];
                                    this.setAction(47);
                                }
                                // falls through
                            case 61:
                                this.velocityY = 0;
                                this.velocityX = 0;
                                if (this.isLastFrame()) {
                                    this.setAction(71);
                                }
                                break handled;
                            case 62:
                                this.velocityY = 0;
                                this.velocityX = 0;
                                if (this.isLastFrame()) {
                                    // After state 62 ends, any of the codes in 127999 leads to
                                    // state 71, otherwise to 64.
                                    if (GameScreen.isKeyPressed(127999)) {
                                        this.setAction(71);
                                    } else {
                                        this.setAction(64);
                                    }
                                }
                                break handled;
                            case 64:
                                // State 64 follows input 4112 or 8256 for facing. It enters state
                                // 62 when 65568 is held or pressed or when either direction is
                                // held.
                                if (GameScreen.isKeyHeld(4112)) {
                                    this.facingLeft = true;
                                }
                                if (GameScreen.isKeyHeld(8256)) {
                                    this.facingLeft = false;
                                }
                                if (!GameScreen.isKeyHeld(65568) && !GameScreen.isKeyPressed(65568) && !GameScreen.isKeyHeld(4112) && !GameScreen.isKeyHeld(8256)) {
                                    break handled;
                                }
                                this.setAction(62);
                                break handled;
                            case 65:
                                // State 65 moves to 67 unless the previous action was 68 and no
                                // jump input is pressed. canPush lets the post-pass knock back on
                                // 33024.
                                if (this.previousAction != 68 || GameScreen.isKeyPressed(16388) || this.facingLeft && GameScreen.isKeyPressed(4114) || !this.facingLeft && GameScreen.isKeyPressed(8264)) {
                                    this.setAction(67);
                                }
                                canPush = true;
                                break handled;
                            case 66:
                                // State 66 ends when counter reaches zero or the tile 10 pixels
                                // ahead at the middle row is below 12. The actor then unlinks,
                                // drops posY by its box height onto its feet and knocks back. Jump
                                // input also unlinks, via state 67.
                                if (--this.counter == 0 || GameScreen.getTile((this.posX + (this.facingLeft ? -10 : 10)) / 20, (this.posY + 10) / 20) < 12) {
                                    this.clearLinked();
                                    this.posY += this.bounds[3] - this.bounds[1];
                                    startKnockback(0);
                                }
                                if (!GameScreen.isKeyPressed(16388) && (!this.facingLeft || !GameScreen.isKeyPressed(4114)) && (this.facingLeft || !GameScreen.isKeyPressed(8264))) {
                                    break handled;
                                }
                                this.clearLinked();
                                this.setAction(67);
                                break handled;
                            case 67:
                                if (this.isLastFrame()) {
                                    // On its last frame state 67 moves half a tile toward the
                                    // facing and realigns to 87 on levels above 12, or 0
                                    // otherwise, with code 9.
                                    this.posX += this.facingLeft ? -10 : 10;
                                    this.computeHeadRoom();
                                    this.applyAlignment(topTile > 12 ? 87 : 0, 9);
                                }
                                break handled;
                            case 68:
                                if (this.isLastFrame()) {
                                    this.setAction(65);
                                }
                                break handled;
                            case 71:
                                // State 71 waits for a trigger of 16388 or the facing-side code.
                                // It then jumps forward 30 pixels with velocity 3328 by -3840 into
                                // state 22. That state's own launch setup is skipped, so these
                                // speeds are kept.
                                if (!GameScreen.isKeyReleased(16388) && !GameScreen.isKeyReleased(this.facingLeft ? 2 : 8)) {
                                    break handled;
                                }
                                this.posX += this.facingLeft ? -30 : 30;
                                this.velocityX = this.facingLeft ? -3328 : 3328;
                                this.velocityY = -3840;
                                this.setAction(22);
                                GameScreen.clearKeyState();
                                break handled;
                            case 73:
                                if (this.isLastFrame()) {
                                    this.applyAlignment(47, 32);
                                }
                                break handled;
                            case 74:
                            case 75:
                            case 76:
                                brakeFlag = false;
                                // Every tick of 74 to 76 resolves the kill target first. On dry
                                // ground the stored bounceCode is forced to 0, so these states
                                // return to action 0; in water a pending bounceCode or
                                // handleAirInput decides.
                                this.resolveKillTarget();
                                if (GameScreen.waterDepth == 0) {
                                    this.bounceCode = 0;
                                }
                                if (this.isLastFrame()) {
                                    if (this.bounceCode != -1) {
                                        this.setAction(this.bounceCode);
                                        this.bounceCode = -1;
                                    } else {
                                        this.handleAirInput();
                                    }
                                }
                                break handled;
                            case 85:
                                jumpAllowed = true;
                                break handled;
                            case 86:
                            case 88:
                                if (this.isLastFrame()) {
                                    if (this.state == 86) {
                                        this.setAction(87);
                                    } else {
                                        this.setAction(1);
                                    }
                                }
                                break handled;
                            case 94:
                            case 96:
                            case 97:
                                // The ride lasts while this actor's target overlaps
                                // GameScreen.auxActor's box. Only state 94 on a kind-4 target in
                                // state 114 takes input: direction codes turn, 16388 arms launchUp,
                                // a jump input leaves as 24, and 33024 knocks back. Once the
                                // overlap ends, the target is cleared and a knockback follows.
                                if (this.target != null && (this.target == null || boundsOverlap(GameScreen.auxActor.bounds, this.target.bounds))) {
                                    if (this.state == 94 && this.target.kind == 4 && this.target.state == 114) {
                                        this.velocityY = 0;
                                        this.velocityX = 0;
                                        if (GameScreen.isKeyHeld(2)) {
                                            this.facingLeft = true;
                                        }
                                        if (GameScreen.isKeyHeld(8)) {
                                            this.facingLeft = false;
                                        }
                                        if (GameScreen.isKeyHeld(16388)) {
                                            launchUp = true;
                                        }
                                        if (GameScreen.isKeyHeld(16388) || GameScreen.isKeyHeld(2) || GameScreen.isKeyHeld(8)) {
                                            this.setAction(24);
                                        }
                                        if (GameScreen.isKeyHeld(33024)) {
                                            startKnockback(0);
                                        }
                                    }
                                    break handled;
                                }
                                this.target = null;
                                startKnockback(0);
                                break handled;
                            case 95:
                                this.accelY = 0;
                                this.accelX = 0;
                                this.velocityY = 0;
                                this.velocityX = 0;
                                if (this.target == null) {
                                    startKnockback(0);
                                } else if (this.isLastFrame()) {
                                    // State 95 ends by flipping and pushing off at 3328 with
                                    // velocityY -4352, or 0 on level 20. The actor becomes state
                                    // 40, sends its target into 21 and stops standing on anything.
                                    // A null target has had its knockback instead.
                                    this.facingLeft = !this.facingLeft;
                                    this.velocityX = this.facingLeft ? -3328 : 3328;
                                    this.velocityY = topTile == 20 ? 0 : -4352;
                                    this.applyAlignment(40, 36);
                                    this.target.setAction(21);
                                    this.setStandingOn(null);
                                }
                                break handled;
                            case 107:
                                if (this.isLastFrame()) {
                                    this.setAction(102);
                                }
                                break handled;
                            case 108:
                                if (this.isLastFrame()) {
                                    this.posX += this.facingLeft ? -30 : 30;
                                    this.setAction(47);
                                }
                                break handled;
                            case 109:
                                this.velocityY = 0;
                                if (GameScreen.isKeyHeld(65568)) {
                                    this.setAction(110);
                                }
                                break handled;
                            case 110:
                                this.velocityY = 0;
                                if (this.isLastFrame()) {
                                    this.setAction(109);
                                }
                                break handled;
                            case 111:
                                this.accelY = 0;
                                this.accelX = 0;
                                this.velocityY = 0;
                                this.velocityX = 0;
                                if (this.isLastFrame()) {
                                    this.setAction(112);
                                }
                                break handled;
                            case 112:
                                this.velocityX = this.facingLeft ? -1280 : 1280;
                                this.velocityY = 0;
                                this.accelY = 0;
                                this.accelX = 0;
                                if (this.isLastFrame()) {
                                    // After the animation, state 112 moves 45 pixels ahead and 72
                                    // down before falling as 47.
                                    this.posX += this.facingLeft ? -45 : 45;
                                    this.posY += 72;
                                    this.setAction(47);
                                }
                                break handled;
                            case 114:
                                // State 114 waits for bit 0x80 on GameScreen.heldActor. With currentCommand 1
                                // and no aimShots left it applies command 0; otherwise it resets
                                // to action 0 and clears input. handleAirInput then chooses what
                                // follows.
                                if ((GameScreen.heldActor.flags & 0x80) != 0) {
                                    if (currentCommand == 1 && aimShots <= 0) {
                                        this.applyCommand(0);
                                        this.handleAirInput();
                                    } else {
                                        this.setAction(0);
                                        this.handleAirInput();
                                        GameScreen.clearKeyState();
                                    }
                                }
                                break handled;
                            case 115:
                                if (GameScreen.isKeyPressed(12368)) {
                                    this.setAction(0);
                                    this.handleAirInput();
                                    break handled;
                                }
                                // While 12368 is not pressed, state 115 keeps aiming; pressing it
                                // returns to action 0.
                                this.updateAiming();
                                break handled;
                            case 116:
                                // State 116 returns to 114 on every even frame.
                                if (this.frame % 2 == 0) {
                                    this.setAction(114);
                                }
                                break handled;
                            case 117:
                                // Rounds posX up to a multiple of 5: 103 becomes 105, and 105
                                // stays.
                                if (this.posX % 5 != 0) {
                                    this.posX += 5 - this.posX % 5;
                                }
                                // After 51 ticks the state ends. The link is cleared, bossDefeated
                                // and climbing are set, and the actor knocks back. Then it moves
                                // one tile left facing right when neither tile two or three
                                // columns left in the row above is 20, or else one tile right
                                // facing left under the same test on that side.
                                if (++carryTicks > 50) {
                                    heroCarried = false;
                                    this.clearLinked();
                                    bossDefeated = true;
                                    carryTicks = 0;
                                    climbing = true;
                                    startKnockback(0);
                                    if (GameScreen.getTile(this.posX / 20 - 2, this.posY / 20 - 1) != 20 && GameScreen.getTile(this.posX / 20 - 3, this.posY / 20 - 1) != 20) {
                                        this.posX -= 20;
                                        this.facingLeft = false;
                                    } else if (GameScreen.getTile(this.posX / 20 + 2, this.posY / 20 - 1) != 20
                                            && GameScreen.getTile(this.posX / 20 + 3, this.posY / 20 - 1) != 20) {
                                        this.posX += 20;
                                        this.facingLeft = true;
                                    }
                                } else if (carryTicks == 37) {
                                    this.clearLinked();
                                } else if (carryTicks <= 37 && this.isLastFrame()) {
                                    // Before tick 37 a child of kind 8 is spawned 40 pixels above
                                    // the top edge on each last frame; tick 37 clears it.
                                    this.spawnChild(8, this.posX, this.bounds[1] - 40);
                                }
                                this.velocityY = 0;
                                this.velocityX = 0;
                                if (this.isLastFrame()) {
                                    this.flags |= 0x40;
                                }
                                break handled;
                            case 118:
                                this.velocityY = 0;
                                if (this.isLastFrame()) {
                                    heroCarried = false;
                                    GameScreen.clearKeyState();
                                    // On its last frame state 118 jumps as 25 when escapeJump was set
                                    // (clearing it) and knocks back otherwise.
                                    if (escapeJump) {
                                        this.setAction(25);
                                        escapeJump = false;
                                    } else {
                                        startKnockback(0);
                                    }
                                }
                                break handled;
                            case 120:
                            case 148:
                                this.accelY = 0;
                                this.accelX = 0;
                                this.velocityY = 0;
                                this.velocityX = 0;
                                if (this.isLastFrame()) {
                                    this.facingLeft = !this.facingLeft;
                                    this.velocityX = this.facingLeft ? -3328 : 3328;
                                    // As in state 95, the push-off speed is 3328 sideways and
                                    // -4352 upward. On level 20 the vertical speed is 0, and these
                                    // two states then end in a knockback instead of the jump state
                                    // 40.
                                    this.velocityY = topTile == 20 ? 0 : -4352;
                                    if (this.velocityY == 0) {
                                        startKnockback(0);
                                    } else {
                                        this.applyAlignment(40, 36);
                                    }
                                }
                                break handled;
                            case 124:
                                this.accelY = 1536;
                                // falls through
                            case 122:
                            case 123:
                            case 156:
                                // All four partner states end at once without a partner. The
                                // knockback is applied, currentCommand is cleared and the method
                                // returns before the post-pass.
                                if (lockedTarget == null) {
                                    this.velocityX = 0;
                                    startKnockback(0);
                                    currentCommand = 0;
                                    return;
                                }
                                // Without a target, state 156 only stops falling when the bottom
                                // tile is 20.
                                if (this.state == 156 && this.target == null) {
                                    if (bottomTile == 20) {
                                        this.accelY = 0;
                                        this.velocityY = 0;
                                    }
                                    break handled;
                                }
                                // State 124 pursues on every tick with accelY 1536 from the case
                                // above. States 122, 123 and a targeted 156 pursue only on their
                                // last frame, which also sets bit 0x40.
                                if (this.state == 124) {
                                    this.pursueTarget();
                                    break handled;
                                }
                                if (this.isLastFrame()) {
                                    this.flags |= 0x40;
                                    this.pursueTarget();
                                }
                                break handled;
                            case 125:
                            case 126:
                                focus = null;
                                this.handleInput();
                                break handled;
                            case 130:
                                if (this.frame == 1 && this.frameTick == 0) {
                                    // On the first frame, aims at where the target will be nine
                                    // ticks ahead and covers the gap in eight steps. For a target
                                    // fixedX of 10240 moving at 256 and an own fixedX of 5120,
                                    // velocityX = (10240 + 2304 - 5120) / 8 = 928. Any child of
                                    // the target is unlinked first.
                                    if (this.target.child != null) {
                                        this.target.clearLinked();
                                    }
                                    this.velocityX = (this.target.fixedX + this.target.velocityX * 9 - this.fixedX) / 8;
                                    this.velocityY = (this.target.fixedY + this.target.velocityY * 9 - this.fixedY) / 8;
                                }
                                if (this.isLastFrame()) {
                                    focus = null;
                                    this.setStandingOn(null);
                                    this.setAction(131);
                                    // When the animation ends, the actor jumps away at 4608 by
                                    // -6144 in state 131 and releases focus and its footing.
                                    this.velocityX = this.facingLeft ? -4608 : 4608;
                                    this.velocityY = -6144;
                                }
                                break handled;
                            case 134:
                            case 135:
                                this.velocityY = 0;
                                this.velocityX = 0;
                                if (this.isLastFrame()) {
                                    this.flags |= 0x40;
                                }
                                break handled;
                            case 136:
                                if (this.isLastFrame()) {
                                    this.flags |= 0x40;
                                }
                                break handled;
                            case 143:
                                this.velocityY = 0;
                                this.velocityX = 0;
                                if (this.isLastFrame()) {
                                    if (this.target != null) {
                                        // When state 143 ends, the target inherits this actor's
                                        // waitTimer minus one, so a chain of linked actors counts
                                        // down one step per link.
                                        this.target.waitTimer = this.waitTimer - 1;
                                    }
                                    this.setAction(144);
                                }
                                break handled;
                            case 149:
                                // waitTimer is pinned at 99 for as long as the actor stays in
                                // state 149; 33024 leaves through state 150 to action 0.
                                this.waitTimer = 99;
                                if (GameScreen.isKeyPressed(33024)) {
                                    this.setAction(150);
                                }
                                break handled;
                            case 150:
                                if (this.isLastFrame()) {
                                    this.setAction(0);
                                }
                                break handled;
                            case 151:
                                // State 151 holds on bottom tile 3 for counter ticks. A direction
                                // press starts state 152 that way, and jump input starts state 20.
                                // When counter runs out or the tile changes, the actor knocks back
                                // and moves 21 pixels down.
                                if (onGround) {
                                    this.handleAirInput();
                                    break handled;
                                }
                                if (this.counter-- > 0 && bottomTile == 3) {
                                    if (GameScreen.isKeyPressed(4112)) {
                                        this.facingLeft = true;
                                        this.setAction(152);
                                        break handled;
                                    }
                                    if (GameScreen.isKeyPressed(8256)) {
                                        this.facingLeft = false;
                                        this.setAction(152);
                                        break handled;
                                    }
                                    if (!GameScreen.isKeyHeld(16388) && (!this.facingLeft || !GameScreen.isKeyHeld(2)) && (this.facingLeft || !GameScreen.isKeyHeld(8))) {
                                        break handled;
                                    }
                                    this.setAction(20);
                                    break handled;
                                }
                                startKnockback(0);
                                this.posY += 21;
                                break handled;
                            case 152:
                                // State 152 moves at 2560 toward the facing. It stops when the
                                // tile on that side is 12 or more, and knocks back once bottom
                                // tile 3 is left. A direction press turns it; on its last frame it
                                // stops and reloads counter to 18 for state 151.
                                this.velocityX = this.facingLeft ? -2560 : 2560;
                                if (maxLeftTile >= 12 && this.velocityX < 0) {
                                    this.velocityX = 0;
                                }
                                if (maxRightTile >= 12 && this.velocityX > 0) {
                                    this.velocityX = 0;
                                }
                                if (onGround) {
                                    this.handleAirInput();
                                    break handled;
                                }
                                if (bottomTile != 3) {
                                    startKnockback(0);
                                    break handled;
                                }
                                if (!GameScreen.isKeyHeld(16388) && (!this.facingLeft || !GameScreen.isKeyHeld(2)) && (this.facingLeft || !GameScreen.isKeyHeld(8))) {
                                    if (GameScreen.isKeyPressed(4112)) {
                                        this.facingLeft = true;
                                        this.setAction(152);
                                    } else if (GameScreen.isKeyPressed(8256)) {
                                        this.facingLeft = false;
                                        this.setAction(152);
                                    }
                                    if (this.isLastFrame()) {
                                        this.accelY = 0;
                                        this.accelX = 0;
                                        this.velocityY = 0;
                                        this.velocityX = 0;
                                        this.counter = 18;
                                        this.setAction(151);
                                    }
                                    break handled;
                                }
                                this.setAction(20);
                                break handled;
                            case 157:
                                // State 157 stops all motion before sharing the last-frame
                                // hand-off with 158 and 159.
                                this.accelY = 0;
                                this.accelX = 0;
                                this.velocityY = 0;
                                this.velocityX = 0;
                                // falls through
                            case 158:
                            case 159:
                                if (this.isLastFrame()) {
                                    this.handleAirInput();
                                }
                                break handled;
                            case 163:
                            case 164:
                            case 165:
                                if (this.isLastFrame()) {
                                    // The step-up height follows the state: 163 rises 20 pixels,
                                    // 164 rises 40 and 165 rises 60, one tile per kindAhead level
                                    // 1 to 3. posX then moves half the box width toward the
                                    // facing, so a width of 20 shifts it by 10.
                                    if (platform == null) {
                                        this.posY -= (this.state - 163 + 1) * 20;
                                    } else {
                                        this.posY = platform.bounds[1] + 1;
                                    }
                                    this.posX += !this.facingLeft ? (this.bounds[2] - this.bounds[0]) / 2 : -(this.bounds[2] - this.bounds[0]) / 2;
                                    this.applyAlignment(0, 9);
                                }
                                break handled;
                            case 185:
                                if (this.isLastFrame()) {
                                    this.setAction(186);
                                }
                                break handled;
                            case 186:
                                // State 186 rises against accelY -512, moving sideways at 682 and
                                // accelX 1365. Direction comes from whether flags is 0, and the
                                // state falls as 47 when the animation ends.
                                this.velocityY = -682;
                                this.accelY = -512;
                                this.accelX = this.flags == 0 ? -1365 : 1365;
                                this.velocityX = this.flags == 0 ? -682 : 682;
                                if (this.isLastFrame()) {
                                    this.setAction(47);
                                }
                                break handled;
                            case 187:
                                if (this.isLastFrame()) {
                                    this.setAction(188);
                                }
                                break handled;
                            case 188:
                                // State 188 stops horizontally and returns to action 0 after its
                                // animation.
                                this.velocityX = 0;
                                this.accelX = 0;
                                if (this.isLastFrame()) {
                                    this.setAction(0);
                                }
                                break handled;
                            case 193:
                                this.clearLinked();
                                if (this.isLastFrame()) {
                                    this.velocityX = 0;
                                    this.velocityY = 0;
                                    this.setAction(209);
                                }
                                break handled;
                            case 208:
                                // State 208 walks only beside tile 7 in the facing direction, at
                                // 512 per press. Input 16388 enters state 59, and 33024 drops posY
                                // by the box height onto the feet and knocks back. Losing the tile
                                // ahead, or the animation ending, settles into state 209.
                                if (this.facingLeft && GameScreen.getTile(this.posX / 20 - 1, this.posY / 20) != 7
                                        || !this.facingLeft && GameScreen.getTile(this.posX / 20 + 1, this.posY / 20) != 7) {
                                    this.velocityX = 0;
                                    this.setAction(209);
                                    break handled;
                                }
                                if (GameScreen.isKeyHeld(16388)) {
                                    this.setAction(59);
                                    break handled;
                                }
                                if (GameScreen.isKeyHeld(33024)) {
                                    this.posY += this.bounds[3] - this.bounds[1];
                                    startKnockback(0);
                                    break handled;
                                }
                                if (GameScreen.isKeyPressed(4112)) {
                                    this.facingLeft = true;
                                    this.velocityX = -512;
                                    break handled;
                                }
                                if (GameScreen.isKeyPressed(8256)) {
                                    this.facingLeft = false;
                                    this.velocityX = 512;
                                    break handled;
                                }
                                if (this.isLastFrame()) {
                                    this.setAction(209);
                                    this.velocityX = 0;
                                }
                                break handled;
                            case 209:
                                // Rounds posY up to a multiple of 5 (98 becomes 100) before the
                                // same controls as 208 are read on the last frame.
                                if (this.posY % 5 != 0) {
                                    this.posY += 5 - this.posY % 5;
                                }
                                if (this.isLastFrame()) {
                                    this.flags |= 0x40;
                                    if (GameScreen.isKeyHeld(16388)) {
                                        this.setAction(59);
                                    } else if (GameScreen.isKeyHeld(33024)) {
                                        this.posY += this.bounds[3] - this.bounds[1];
                                        startKnockback(0);
                                    } else if (GameScreen.isKeyPressed(4112)) {
                                        this.facingLeft = true;
                                        this.setAction(208);
                                        this.velocityX = -512;
                                    } else if (GameScreen.isKeyPressed(8256)) {
                                        this.facingLeft = false;
                                        this.setAction(208);
                                        this.velocityX = 512;
                                    }
                                    // A direction press is undone when the tile on the new facing
                                    // side is not 7, so the actor stays in state 209 without
                                    // moving.
                                    if ((GameScreen.isKeyPressed(4112) || GameScreen.isKeyPressed(8256)) && (this.facingLeft && GameScreen.getTile(this.posX / 20 - 1, this.posY / 20) != 7
                                            || !this.facingLeft && GameScreen.getTile(this.posX / 20 + 1, this.posY / 20) != 7)) {
                                        this.velocityX = 0;
                                        this.setAction(209);
                                    }
                                }
                                break handled;
                            case 230: {
                                if (lockedTarget == null) {
                                    this.velocityX = 0;
                                    startKnockback(0);
                                    currentCommand = 0;
                                    return;
                                }
                                // Heads for destination at 4096 per axis, then shrinks the shorter
                                // axis in proportion. With a gap of 100 in x and 50 in y,
                                // velocityY becomes 4096 * 50 / 100 = 2048. Math.max(1, ...) keeps
                                // the divisor from being zero when the longer gap is 0.
                                int targetX = destination[0];
                                int targetY = destination[1];
                                this.velocityX = this.posX < destination[0] ? 4096 : -4096;
                                this.velocityY = this.posY < destination[1] ? 4096 : -4096;
                                // scale the shorter axis so the move heads straight at the target
                                if (Math.abs(destination[0] - this.posX) > Math.abs(destination[1] - this.posY)) {
                                    this.velocityY = this.velocityY * Math.abs(destination[1] - this.posY) / Math.max(1, Math.abs(destination[0] - this.posX));
                                } else {
                                    this.velocityX = this.velocityX * Math.abs(destination[0] - this.posX) / Math.max(1, Math.abs(destination[1] - this.posY));
                                }
                                // Within 8 pixels on both axes the actor snaps onto the target and
                                // starts falling at 512 as 47. The destination and partner are
                                // cleared. Within 8 on one axis only that axis snaps, and an x
                                // snap also skips the y check for the tick.
                                if (Math.abs(this.posX - targetX) <= 8 && Math.abs(this.posY - targetY) <= 8) {
                                    this.posX = targetX;
                                    this.posY = targetY;
                                    this.velocityX = 0;
                                    this.velocityY = 512;
                                    this.setAction(47);
                                    destination[0] = 0;
                                    destination[1] = 0;
                                    if (lockedTarget != null && lockedTarget.child != null) {
                                        lockedTarget.clearLinked();
                                    }
                                    lockedTarget = null;
                                    break handled;
                                }
                                if (Math.abs(this.posX - targetX) <= 8) {
                                    this.posX = targetX;
                                    this.velocityX = 0;
                                    break handled;
                                }
                                if (Math.abs(this.posY - targetY) <= 8) {
                                    this.posY = targetY;
                                    this.velocityY = 0;
                                }
                                break handled;
                            }
                            default:
                                // Any other state ends on its last frame. State 133 first turns
                                // and steps 20 pixels back. State 174 jumps as 25 with jump input,
                                // and otherwise handleAirInput picks the next action. Failing
                                // that, every state but 174 knocks back.
                                if (this.state == 133 && this.isLastFrame()) {
                                    this.facingLeft = !this.facingLeft;
                                    this.posX += this.facingLeft ? 20 : -20;
                                }
                                if (this.isLastFrame()) {
                                    if (this.state == 174 && (GameScreen.isKeyHeld(16388) || GameScreen.isKeyHeld(8) || GameScreen.isKeyHeld(2))) {
                                        this.setAction(25);
                                    } else if (!this.handleAirInput() && this.state != 174) {
                                        startKnockback(0);
                                    }
                                }
                                break handled;
                        }
                        // standing input
                        if (GameScreen.isKeyPressed(12378)) {
                            this.velocityY = 0;
                            if (!this.facingLeft && GameScreen.isKeyPressed(4114) || this.facingLeft && GameScreen.isKeyPressed(8264)) {
                                this.setAction(52);
                                break handled;
                            }
                            this.setAction(48);
                            break handled;
                        }
                        if (GameScreen.isKeyPressed(33024)) {
                            if (onGround) {
                                this.applyAlignment(0, 8193);
                                this.facingLeft = !this.facingLeft;
                                this.velocityY = 0;
                                GameScreen.clearKeyState();
                                break handled;
                            }
                            startKnockback(2560);
                            break handled;
                        }
                        if (GameScreen.isKeyHeld(65568)) {
                            this.setAction(79);
                            this.velocityY = 0;
                            break handled;
                        }
                        this.setAction(50);
                        this.velocityY = 0;
                        break handled;
                    }
                    // Shared airborne code. Attack, float and floor-probe flags are set for the
                    // post-pass, and currentCommand 2 also arms braking. Gravity is 1536 per tick.
                    airAttack = true;
                    attackFlag = true;
                    canFloat = true;
                    if (currentCommand == 2) {
                        brakeFlag = true;
                    }
                    this.accelY = 1536;
                    // The launch is set on the first frame only, and skipped for state 22, whose
                    // speeds come from state 71. Horizontal speeds are 1152 backward for 27, 4864
                    // for 18, 3328 for 40 and 0 for 26, else 2304. Vertical speeds are -5888 for
                    // 132, -4352 for 40 and -7680 for 18, else -6144.
                    if (this.frame == 1 && this.frameTick == 0 && this.state != 22) {
                        if (this.state == 27) {
                            this.velocityX = this.facingLeft ? 1152 : -1152;
                        } else if (this.state == 18) {
                            this.velocityX = this.facingLeft ? -4864 : 4864;
                        } else if (this.state == 40) {
                            this.velocityX = this.facingLeft ? -3328 : 3328;
                        } else if (this.state == 26) {
                            this.velocityX = 0;
                        } else {
                            this.velocityX = this.facingLeft ? -2304 : 2304;
                        }
                        if (this.state == 132) {
                            this.velocityY = -5888;
                        } else if (this.state == 40) {
                            this.velocityY = -4352;
                        } else if (this.state == 18) {
                            this.velocityY = -7680;
                        } else {
                            this.velocityY = -6144;
                        }
                        // Jumping as 24 off a kind-4 target in state 114 gives a stronger push of
                        // 3072 by -5888 and drops the target. With launchUp armed the jump goes
                        // straight up at -6656 instead.
                        if (this.target != null && this.state == 24 && this.target.kind == 4 && this.target.state == 114) {
                            this.velocityX = this.facingLeft ? -3072 : 3072;
                            this.velocityY = -5888;
                            this.target = null;
                            if (launchUp) {
                                this.velocityX = 0;
                                this.velocityY = -6656;
                                launchUp = false;
                            }
                        }
                    }
                    if (this.isBlockedAhead()) {
                        // Same ledge grab as in the falling states, so a jump that meets a wall
                        // edge of the right clearance grabs it.
                        if (canFall && this.previousAction != 144 && this.linkId != 0 && !headBumped && (!this.facingLeft ? maxRightTile == 20 : maxLeftTile == 20)) {
                            // grab the ledge
                            this.linkId = 0;
                            this.accelY = 0;
                            this.accelX = 0;
                            this.velocityY = 0;
                            this.velocityX = 0;
                            if (this.facingLeft) {
                                this.posX = this.bounds[0] / 20 * 20 + 1;
                            } else {
                                this.posX = this.bounds[2] / 20 * 20 + 20 - 1;
                            }
                            spawn(7, 6, 23, 201);
                            spawned.facingLeft = this.facingLeft;
                            spawned.fixedX = this.posX << 8;
                            spawned.fixedY = this.posY << 8;
                            spawned.posX = this.posX;
                            spawned.posY = this.posY;
                            spawned.accelY = 0;
                            spawned.accelX = 0;
                            spawned.velocityY = 0;
                            spawned.velocityX = 0;
                            spawned.computeBounds();
                            GameScreen.addObject(spawned);
                            this.setAction(148);
                            break handled;
                        }
                        // Without a grab, these jump states scrape along the wall at 512 in their
                        // direction of travel.
                        if ((this.state == 24 || this.state == 27 || this.state == 18 || this.state == 22) && this.velocityX != 0) {
                            this.velocityX = this.velocityX > 0 ? 512 : -512;
                        }
                    }
                    // On levels 20 and above, any upward motion is cancelled by a knockback.
                    if (topTile >= 20 && this.velocityY < 0) {
                        startKnockback(0);
                    }
                    // State 131 discards input each tick and disables attack climbing, so nothing
                    // can redirect the launch from state 130.
                    if (this.state == 131) {
                        GameScreen.clearKeyState();
                    }
                    if (this.state == 131) {
                        attackFlag = false;
                    }
                    // Landing is only tested on the way down, so a rising jump passes through
                    // floor tiles without landing.
                    if (this.velocityY > 0 && (bottomTile >= 12 && aboveBottomTile >= 12 && aboveBottomTile != 23 || bottomTile >= 12 || belowTile >= 12)) {
                        this.landOnGround(false);
                    }
                    // A finished jump becomes the fall state: 19 after state 18 and 47 after every
                    // other one. Collisions are resolved again so the new state starts from a
                    // valid position.
                    if (this.isLastFrame()) {
                        if (this.state == 18) {
                            this.applyAlignment(19, 36);
                        } else {
                            this.applyAlignment(47, 36);
                        }
                        this.resolveCollisions(true);
                    }
                    break handled;
                }
                // Enters state 86 when the tile at head height in the centre column is 20 and the
                // row just above the feet is not. For posX 50, posY 100 and a box 40 tall, tile
                // (2, 3) must be 20 and tile (2, 4) must not.
                if (GameScreen.getTile(this.posX / 20, (this.posY - (this.bounds[3] - this.bounds[1])) / 20) == 20 && GameScreen.getTile(this.posX / 20, this.posY / 20 - 1) != 20) {
                    this.setAction(86);
                    break handled;
                }
            }
            // Shared ground code. State 87 never slides. Pressing 33024 on a special tile drops
            // the child. Otherwise handleAirInput picks the next action, and when it finds none
            // the actor loses jumpAllowed and knocks back.
            if (this.state == 87) {
                this.velocityX = 0;
            }
            if (GameScreen.isKeyPressed(33024) && this.onSpecialTile()) {
                this.child = null;
            } else if (!this.handleAirInput()) {
                this.child = null;
                jumpAllowed = false;
                startKnockback(0);
            }
        }
        // A child that has reached state 20 is released unless this actor is in 117 or 12, which
        // manage their own children.
        if (this.state != 117 && this.state != 12 && this.child != null && this.child.state == 20) {
            this.child = null;
        }
        // The whole post-pass runs only away from danger: not on bottom tile 2, not on level 2 and
        // not in a hazard, though states 134 and 135 always pass. Failing the test falls to the
        // death action at the end of the method.
        if (bottomTile != 2 && topTile != 2 && !this.isInHazard() || this.state == 134 || this.state == 135) {
            // Level 6 or bottom tile 6 applies action 18 to this actor every tick.
            if (topTile == 6 || bottomTile == 6) {
                this.applyAction(18, 0, 0, this);
            }
            // Mode bit 8 suppresses braking for one tick and is then cleared; mode 0 becomes 1.
            // Bit 4 likewise skips the whole brake block once.
            if ((this.mode & 8) != 0) {
                brakeFlag = false;
                this.mode &= ~8;
            } else if (this.mode == 0) {
                this.mode = 1;
            }
            if ((this.mode & 4) != 0) {
                this.mode &= ~4;
            } else if (brakeFlag) {
                // Braking needs bit 1 of unlockedCommands. A partner whose animation ended is released
                // first. With mode below 2 command 0 is applied. Otherwise the actor launches at
                // its own centre in shifted form: bounds 40 and 60 give (40 + 60) << 7 = 12800,
                // which is 50 << 8.
                if ((unlockedCommands & 2) != 0) {
                    if (lockedTarget != null && lockedTarget.isLastFrame()) {
                        lockedTarget.clearLinked();
                        lockedTarget = null;
                    }
                    if (this.mode < 2) {
                        this.applyCommand(0);
                    } else {
                        this.findTargets(this.bounds[0] + this.bounds[2] << 7, this.bounds[1] + this.bounds[3] << 7);
                        if (lockedTarget != null) {
                            // The partner gets a kind-13 child on demand, kept at the partner's
                            // centre. The partner is released when it lies behind this actor's
                            // facing with the matching linkId or targetId negative.
                            if (lockedTarget.child == null) {
                                lockedTarget.replaceState(13, 12, 8, lockedTarget.waitTimer + 1);
                                lockedTarget.child.facingLeft = false;
                            }
                            lockedTarget.child.posX = (lockedTarget.bounds[0] + lockedTarget.bounds[2]) / 2;
                            lockedTarget.child.posY = (lockedTarget.bounds[1] + lockedTarget.bounds[3]) / 2;
                            if (lockedTarget.posX < this.posX && lockedTarget.linkId < 0 && this.facingLeft
                                    || lockedTarget.posX > this.posX && lockedTarget.targetId < 0 && !this.facingLeft) {
                                lockedTarget.clearLinked();
                                lockedTarget = null;
                            }
                        }
                    }
                }
                // Command input: 1 applies command 2, and 65568 with onGround applies command 0,
                // unless the target is kind 8 in state 3. With currentCommand 0, holding 65568 stops
                // the actor in 74. States 87, 34 and 93 use 93 instead, as do all states on levels
                // above 12.
                if ((GameScreen.isKeyHeld(1) || GameScreen.isKeyHeld(65568) && onGround) && (this.target == null || this.target.kind != 8 || this.target.state != 3)) {
                    if (GameScreen.isKeyHeld(1)) {
                        GameScreen.auxActor.applyCommand(2);
                    }
                    if (GameScreen.isKeyHeld(65568)) {
                        GameScreen.auxActor.applyCommand(0);
                    }
                    if (currentCommand == 0 && GameScreen.isKeyHeld(65568)) {
                        this.velocityX = 0;
                        this.velocityY = 0;
                        this.accelY = 0;
                        this.setAction(this.state != 87 && this.state != 34 && this.state != 93 ? 74 : 93);
                        this.computeHeadRoom();
                        if (topTile > 12) {
                            this.setAction(93);
                        }
                    } else if (currentCommand != 8 && (currentCommand != 1 || aimShots <= 0) || this.state == 115 || !GameScreen.isKeyHeld(65568)) {
                        if (currentCommand == 2 && GameScreen.isKeyHeld(1)) {
                            // A ready partner starts state 122 with onGround, or 124 when it is
                            // less than 100 pixels above; sound 17 plays in both cases. A partner
                            // that is not ready is released with a knockback and currentCommand
                            // cleared. struggleMeter is set to 8 whether or not a partner exists.
                            if (lockedTarget != null) {
                                if (lockedTarget.isReady()) {
                                    if (onGround) {
                                        this.velocityX = 0;
                                        this.velocityY = 0;
                                        this.accelY = 0;
                                        this.setAction(122);
                                    } else if (this.posY - lockedTarget.posY < 100) {
                                        this.setAction(124);
                                    }
                                    GameScreen.playSoundOnce(17);
                                } else {
                                    lockedTarget.clearLinked();
                                    lockedTarget = null;
                                    this.velocityX = 0;
                                    startKnockback(0);
                                    currentCommand = 0;
                                }
                            }
                            struggleMeter = 8;
                        }
                    } else {
                        // Entering aim freezes motion and starts at 90 degrees, so the frame is
                        // (90 - 30 + 10) / 20 = 3 before updateAiming applies it.
                        this.velocityX = 0;
                        this.velocityY = 0;
                        this.accelY = 0;
                        this.setAction(115);
                        GameScreen.clearKeyState();
                        aimAngle = 90;
                        this.frame = (aimAngle - 30 + 10) / 20;
                        this.computeBounds();
                        this.updateAiming();
                    }
                }
            }
            // Levels 7 and 9 never allow the jump starts below.
            if (topTile == 7 || topTile == 9) {
                jumpAllowed = false;
            }
            if (jumpAllowed) {
                // Holding 16398 jumps. Climbing onto a kind-16 focus uses state 26 when 16388 is
                // held and onGround or a platform exists. Otherwise the tile above the head centre
                // must be 12 or less, with 16388 or the facing-side code held. Water gives 4,
                // dashes 16 and 17 give 18, walking states give 23 or 24, and states 87, 36 and 34
                // give 23. Input is cleared afterwards either way.
                if (GameScreen.isKeyHeld(16398)) {
                    if (focus != null && focus.kind == 16 && GameScreen.isKeyHeld(16388) && (onGround || platform != null)) {
                        this.setAction(26);
                        this.velocityY = 0;
                    } else if (GameScreen.getTile((this.bounds[0] + this.bounds[2]) / 2 / 20, this.bounds[1] / 20 - 1) <= 12
                            && (GameScreen.isKeyHeld(16388) || this.facingLeft && GameScreen.isKeyHeld(2) || !this.facingLeft && GameScreen.isKeyHeld(8))) {
                        this.velocityY = 0;
                        if (GameScreen.waterDepth > 0) {
                            this.setAction(4);
                        } else if (this.state != 16 && this.state != 17) {
                            if (this.state != 87 && this.state != 36 && this.state != 34) {
                                if (!onGround && platform == null) {
                                    this.setAction(24);
                                } else {
                                    this.setAction(23);
                                }
                            } else if (GameScreen.getTile((this.bounds[0] + this.bounds[2]) / 2 / 20, this.bounds[1] / 20 - 1) <= 12) {
                                this.setAction(23);
                            }
                        } else {
                            this.setAction(18);
                            GameScreen.clearKeyState();
                        }
                    }
                    GameScreen.clearKeyState();
                } else if ((this.facingLeft && GameScreen.isKeyRepeat(8256) || !this.facingLeft && GameScreen.isKeyRepeat(4112)) && GameScreen.waterDepth > 0) {
                    this.setAction(27);
                    this.velocityX = 0;
                    this.velocityY = 0;
                }
            }
            // Holding 33024 while in state 86 or 87 on bottom tile 7 starts state 193.
            if (bottomTile == 7 && (this.state == 87 || this.state == 86) && GameScreen.isKeyHeld(33024)) {
                this.setAction(193);
            }
            if (airAttack) {
                // Attack states react to the ground. Bottom tile 10 freezes the actor into action
                // 57 with code 137. The aboveBottomTile 9 case on level 9, or after belowTopTile
                // 9, does the same with code 40 when 16388 is held or the state is 47. Elsewhere
                // attackFlag allows a step-up or climb-over, which also stops motion.
                if (bottomTile == 10) {
                    this.applyAlignment(57, 137);
                    this.velocityX = 0;
                    this.velocityY = 0;
                    this.accelY = 0;
                } else if (topTile != 9 && belowTopTile != 9 || aboveBottomTile != 9) {
                    if (attackFlag && (this.tryStepUp() || this.trySpawnItem())) {
                        this.velocityX = 0;
                        this.velocityY = 0;
                        this.accelY = 0;
                    }
                } else if (GameScreen.isKeyHeld(16388) || this.state == 47) {
                    this.applyAlignment(57, 40);
                    this.velocityX = 0;
                    this.velocityY = 0;
                    this.accelY = 0;
                }
            }
            // Holding 33024 while pushing lets go with a knockback of 2560 and unlinks a kind-12
            // child.
            if (canPush && GameScreen.isKeyHeld(33024)) {
                startKnockback(2560);
                if (this.child != null && this.child.kind == 12) {
                    this.clearLinked();
                }
            }
            if (turnedLeft && GameScreen.isKeyPressed(4112) || turnedRight && GameScreen.isKeyPressed(8256)) {
                this.applyAlignment(47, 32);
                this.posX += this.facingLeft ? -20 : 20;
                this.velocityX = this.facingLeft ? -1536 : 1536;
                this.velocityY = -512;
            }
            // Jump input during a fall or jump arms linkId for the ledge grab and clears input so
            // the press is not used twice.
            if (canFall && (GameScreen.isKeyPressed(16388) || GameScreen.isKeyHeld(16388) || this.facingLeft && (GameScreen.isKeyPressed(8264) || GameScreen.isKeyHeld(8264))
                    || !this.facingLeft && (GameScreen.isKeyPressed(4114) || GameScreen.isKeyHeld(4114)))) {
                this.linkId = 1;
                GameScreen.clearKeyState();
            }
            // On level 5 any floating state becomes the hover state 42, stopped and centred on its
            // top tile row as in state 41.
            if (canFloat && topTile == 5) {
                this.setAction(42);
                this.accelY = 0;
                this.accelX = 0;
                this.velocityY = 0;
                this.velocityX = 0;
                this.posY = this.bounds[1] / 20 * 20 + 10;
            }
            // By precedence, bottom tiles 12, 13 and 24 to 27 always call resetState, while tiles
            // 14 to 17 do so only with 33024 held. States 29, 23 and 24 are exempt.
            if ((bottomTile == 13 || bottomTile == 12 || bottomTile == 24 || bottomTile == 25 || bottomTile == 26 || bottomTile == 27
                    || bottomTile >= 14 && bottomTile <= 17 && GameScreen.isKeyHeld(33024)) && this.state != 29 && this.state != 23 && this.state != 24) {
                this.resetState();
            }
            // With fireState 0 and 65568 held, the actor rises in 185 and returns at once. Any
            // other non-negative fireState starts 187, pushing at 3327 with accelX 2047, signed by
            // whether flags is 0.
            if (fireState >= 0 && GameScreen.isKeyHeld(65568)) {
                if (fireState == 0) {
                    this.setAction(185);
                    this.accelX = 0;
                    this.velocityX = 0;
                    this.velocityY = -682;
                    this.accelY = -512;
                    return;
                }
                this.setAction(187);
                this.accelY = 0;
                this.velocityY = 0;
                this.velocityX = this.flags == 0 ? 3327 : -3327;
                this.accelX = this.flags == 0 ? 2047 : -2047;
            }
            return;
        }
        // Reached only when the post-pass test fails, meaning bottom tile 2, level 2 or a hazard
        // outside states 134 and 135. The actor stops and enters the death action 54.
        this.velocityY = 0;
        this.accelY = 0;
        this.setAction(54);
    }
    /**
     * Taken when handleAirInput finds no action: like the shared ground code, the child is
     * released, jumpAllowed is cleared and the actor is knocked back into a fall.
     */
    private void resumeIdle() {
        this.child = null;
        jumpAllowed = false;
        startKnockback(0);
    }

    /**
     * True when the bounds touch the hitBox of a kind 4 actor in state 47, the hazard that the
     * kind-9 tick also treats as fatal.
     */
    private boolean isInHazard() {
        for (int index = 0; index < GameScreen.objectCount; index++) {
            Actor other = GameScreen.objects[index];
            if (other != null && other.kind == 4 && other.state == 47 && other.hitBox != null
                    && this.bounds != null && boundsOverlap(this.bounds, other.hitBox)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when this partner carries the kind-13 marker child that the aim attached to it.
     */
    private boolean isReady() {
        return this.child != null && this.child.kind == 13;
    }

    /**
     * An in-game object: the player, other characters and items.  A simple
     * state machine handles movement and responses to other objects.
     */

    /** Setup code for initializing one player character. */
    void resetState()
    {
        // Facing is derived from the tile under the actor: only these five tile values start it
        // facing left.
        facingLeft = bottomTile == 26
          ||  bottomTile == 27
          ||  bottomTile == 13
          ||  bottomTile == 16
          ||  bottomTile == 17;
        setAction(29);
        child = null;
        // 3*1024 is 12 pixels in 8-bit fixed point, signed by the facing just chosen.
        velocityX = (facingLeft ? -3 * 1024 : 3 * 1024);
        // Tile values up to 13 give the faster 1536 (6 pixels); higher values give 768 (3 pixels).
        if (bottomTile <= 13)
          velocityY = 3*512;
        else
          velocityY = (3 * 256);
        accelY = 0;
    }

    /**
     * Moves the camera cursor toward the current target, acting on the
     * target once it is reached; afterwards moves it back to this actor.
     */
    private void pursueTarget()
    {
        // Precedence makes this (left + right) << 7, the box centre in 8-bit fixed point: left 100
        // and right 140 give 240 << 7 = 30720 = 120 * 256.
        int cx = hitBox[0] + hitBox[2] << 7,
            cy = hitBox[1] + hitBox[3] << 7;

        // (0, 0) is the inactive sentinel, so a fresh pursuit starts at this actor's centre in the
        // outbound phase, cursorPhase 0.
        if (cursorX == 0 && cursorY == 0)
        {
          cursorPhase = 0;
          cursorX = cx;
          cursorY = cy;
        }

        int mcx, mcy;
        if (lockedTarget == null)
        {
          // With no target the cursor aims 7*256*20 = 35840, which is 140 pixels or seven 20-pixel
          // tiles, ahead in the facing direction.
          mcx = facingLeft ? cx - (7*256*20) : cx + (7*256*20);
          mcy = cy;
        }
        else
        {
          // Same centre formula as cx, applied to the target's bounds.
          mcx = lockedTarget.bounds[0] + lockedTarget.bounds[2] << 7;
          mcy = lockedTarget.bounds[1] + lockedTarget.bounds[3] << 7;
        }

        if (cursorPhase == 0)
        {
            int distp;
            // A zero distance is handled apart so the division below never divides by zero;
            // otherwise the cursor steps 70 pixels (70*256) along the line to the target.
            if ((distp = GameScreen.approximateDistance(mcx - cursorX, mcy - cursorY)) == 0)
            {
               cursorX = mcx;
               cursorY = mcy;
            }
            else
            {
              cursorX += (70*256)*(mcx - cursorX)/distp;
              cursorY += (70*256)*(mcy - cursorY)/distp;
            }
            // The test uses the distance measured before the step, so it fires on the call where
            // under 70 pixels remained; 100 pixels away takes two calls.
            if (distp < 256 * (70))
            {
              // Nothing to act on: switch to the return phase, cursorPhase 1, and stop.
              if (lockedTarget == null)
              {
                cursorPhase = 1;
                return;
              }
              // A kind 3 target in state 8 sends this actor to a linked actor: linkId when this
              // actor is right of the target, alternateId otherwise, each only if the main actor
              // faces the target.
              if (lockedTarget.kind == 3 && lockedTarget.state == 8)
              {
                int dx = 0, dy = 0;
                cursorX = 0;
                cursorY = 0;
                if (posX > lockedTarget.posX && lockedTarget.linkId >= 0
                    && GameScreen.hero.facesTarget(lockedTarget))
                {
                  dx = GameScreen.findObjectById(lockedTarget.linkId).posX;
                  dy = GameScreen.findObjectById(lockedTarget.linkId).posY;
                  // Each axis moves 16 pixels toward the destination; the sign is chosen per axis,
                  // so the path is diagonal rather than aimed.
                  velocityX = posX < dx ? 16*256 : -(16*256);
                  velocityY = posY  < dy ? 16*256 : -(16*256);
                }
                else if (posX <= lockedTarget.posX
                          && lockedTarget.targetId >= 0
                          && GameScreen.hero.facesTarget(lockedTarget))
                {
                  dx = GameScreen.findObjectById(lockedTarget.targetId).posX;
                  dy = GameScreen.findObjectById(lockedTarget.targetId).posY;
                  velocityX = posX < dx ? 16*256 : -(16*256);
                  velocityY = posY  < dy ? 16*256 : -(16*256);
                }
                // dx and dy stay 0 when neither link was used, so a positive pair means a
                // destination was found; otherwise action 0 ends the pursuit.
                if (dx > 0 && dy > 0)
                {
                  destination[0] = dx;
                  destination[1] = dy;
                  setAction(230);
                  return;
                }
                setAction(0);
                return;
              }
              if (lockedTarget.kind == 17 && (target == null || target.state != 7))
              {
                // The branch runs while tickEscapeMeter(65568) is false and state is not 124;
                // failing either check takes the release path with actions 159 and 7.
                if (!tickEscapeMeter(65568) && this.state != 124)
                {
                  if (struggleMeter <= 0)
                  {
                    setAction(157);
                    lockedTarget.setAction(5);
                    child = null;
                    lockedTarget = null;
                    cursorY = 0;
                    cursorX = 0;
                    return;
                  }
                  // Latches onto the target: action 156, target action 6, stand on it, and spawn a
                  // kind 8 child 40 pixels right at the top of this actor's bounds.
                  setAction(156);
                  lockedTarget.setAction(6);
                  setStandingOn(lockedTarget);
                  spawnChild(8, posX + 40, bounds[1]);
                  return;
                }
                setAction(159);
                lockedTarget.setAction(7);
                setStandingOn(lockedTarget);
                lockedTarget.child = null;
                lockedTarget = null;
                child = null;
                cursorY = 0;
                cursorX = 0;
                return;
              }
              // Same pattern as kind 17 with actions 34 and 31 on the target and the child spawned
              // 40 pixels above; the release path here leaves both child links untouched.
              if (lockedTarget.kind == 9)
              {
                if (!tickEscapeMeter(65568) && this.state != 124)
                {
                  if (struggleMeter <= 0)
                  {
                    setAction(157);
                    lockedTarget.setAction(2);
                    child = null;
                    lockedTarget = null;
                    cursorY = 0;
                    cursorX = 0;
                    return;
                  }
                  setAction(156);
                  lockedTarget.setAction(34);
                  setStandingOn(lockedTarget);
                  spawnChild(8, posX, bounds[1] - 40);
                  return;
                }
                setAction(130);
                lockedTarget.setAction(31);
                setStandingOn(lockedTarget);
                lockedTarget = null;
                cursorY = 0;
                cursorX = 0;
                return;
              }
            }
        }
        else
        {
            /* Move the cursor back to this actor. */
            int distp;
            // Return phase: step the cursor 70 pixels back toward this actor's centre, with the
            // same zero-distance guard.
            if ((distp = GameScreen.approximateDistance(cursorX - cx, cursorY - cy)) == 0)
            {
               cursorX = cx;
               cursorY = cy;
            }
            else
            {
              cursorX -= (70*256)*(cursorX - cx)/distp;
              cursorY -= (70*256)*(cursorY - cy)/distp;
            }
            // Back home: reset the sentinel, drop the target and resume normal input handling.
            if (distp < 256 * (70))
            {
              cursorX = 0;
              cursorY = 0;
              lockedTarget = null;
              handleAirInput();
            }
        }
    }

    /** Swings the main actor around the cursor and handles the related keys. */
    private void handleInput()
    {
        // Integrates the swing: heading gains twice flipCount, then flipCount loses twice the
        // cosine of the current angle in degrees.
        if (flipCount != 0 || heading != 0)
        {
          heading += flipCount << 1;
          flipCount -= GameCanvas.cos(heading >> 8) << 1;
          // cursorPhase is reused as the side of the swing, 1 or -1; crossing sides removes an
          // eighth of flipCount, so 800 becomes 700.
          int oldLevel = cursorPhase;
          cursorPhase = heading > 0 ? 1 : -1;
          if (oldLevel != cursorPhase)
            flipCount -= flipCount >> 3;
          // The main actor faces the way the swing is moving.
          GameScreen.hero.facingLeft = flipCount < 0;
        }

        // isHeldOnce on either direction mask only turns the actor; the jump and push checks below
        // are skipped on that call.
        if (GameScreen.isKeyRepeat(4112))
          facingLeft = true;
        else if (GameScreen.isKeyRepeat(8256))
          facingLeft = false;
        else
        {
          // Pressing 2 or 8 leaves the swing: action 47 with 9 pixels sideways and 10 pixels
          // upward speed, and the cursor and target are cleared.
          if (GameScreen.isKeyPressed(2))
          {
            facingLeft = true;
            setAction(47);
            velocityX = (facingLeft ? -9*256 : 9*256);
            velocityY = -10*256;
            cursorX = 0;
            cursorY = 0;
            lockedTarget = null;
            return;
          }
          if (GameScreen.isKeyPressed(8))
          {
            facingLeft = false;
            setAction(47);
            velocityX = (facingLeft ? -9*256 : 9*256);
            velocityY = -10*256;
            cursorX = 0;
            cursorY = 0;
            lockedTarget = null;
            return;
          }
          if (GameScreen.isKeyPressed(8256))
          {
            // A push only applies when the swing is on that side and not already moving against
            // it; heading jumps to 5 degrees or grows by 2, then flipCount gains (20480 + heading)
            // / 80, so heading -1280 adds 240.
            if (heading <= 0 && flipCount >= 0)
            {
              if (heading <= 0 && heading > -(5*256))
                heading = -(5*256);
              else
                heading += (2*256);
              flipCount += (20480 + heading) / 80;
            }
            setAction(126);
          }
          else if (GameScreen.isKeyPressed(4112))
          {
            if (heading >= 0 && flipCount <= 0)
            {
              if (heading >= 0 && heading < (5*256))
                heading = (5*256);
              else
                heading -= (2*256);
              flipCount -= (20480 - heading) / 80;
            }
            setAction(126);
          }
          else if (GameScreen.isKeyPressed(16388))
          {
            // These keys trim gear only within 8..12, so manual changes cannot leave that band.
            if (gear > 8)
              gear--;
          }
          else if (GameScreen.isKeyPressed(33024))
          {
            if (gear < 12)
              gear++;
          }
          else if (state != 125 && (isLastFrame() || frame == 0))
            setAction(125);
        }

        // Clamp to 4..16, then move one step toward 8..12: a gear of 14 becomes 13.
        if (gear > 16) gear = 16;
        if (gear < 4)  gear = 4;
        if (gear > 12)
          gear--;
        if (gear < 8)
          gear++;

        Actor hero = GameScreen.hero;
        // gear 8 gives 13648, about 53 pixels in fixed point, as the radius; heading >> 8 is the
        // angle in degrees.
        int velocity = gear * 1706,
            angle = heading >> 8,
            dx = velocity * GameCanvas.cos(angle) >> 8,
            dy = velocity * GameCanvas.sin(angle) >> 8;

        hero.fixedX = cursorX + dx;
        // Math.abs keeps the hero's y at or beyond the cursor's y on both sides of the swing.
        hero.fixedY = cursorY + Math.abs(dy);
        hero.posX = hero.fixedX >> 8;
        hero.posY = hero.fixedY >> 8;
        // The hero's own motion is zeroed so only the swing places it this frame.
        hero.accelY = 0;
        hero.accelX = 0;
        hero.velocityY = 0;
        hero.velocityX = 0;

        if (heading < -(60*256))
        {
          heading = -(60*256);
          flipCount = 0;
        }
        if (heading > 60*256)
        {
          heading = 60*256;
          flipCount = 0;
        }

        /* Stop once both values are small. */
        if ((heading & ~0x7f) == 0 && (flipCount & ~0x7f) == 0)
        {
          flipCount = 0;
          heading = 0;
        }
    }

    /** Picks the nearest suitable actor around (cx0, cy0) as the target. */
    private void findTargets(int cx0, int cy0)
    {
        // The pool is shared with updateAiming and is null-terminated, so it is cleared before
        // refilling.
        for (int j = 0; j < 32; j++)
          actorPool[j] = null;

        int poolCount = 0;
        for (int j = 0; j < GameScreen.objectCount; j++)
        {
          Actor candidate;
          // Kind 3 in state 8 within 280 units, or kind 17 in state 5 or 6, needs mode <= 2,
          // facing and this actor lower than it; kind 9 in state 2 or 3 needs phase 2, within 280
          // units and a vertical gap under two 20-pixel rows.
          if ((candidate = GameScreen.objects[j]) != null
              && ((candidate.kind == 3 && candidate.state == 8
                      && GameScreen.approximateDistance(candidate.posX - GameScreen.hero.posX,
                                             candidate.posY - GameScreen.hero.posY) < 280
                   || candidate.kind == 17 && (candidate.state == 5 || candidate.state == 6))
                  && GameScreen.hero.mode <= 2 && GameScreen.hero.facesTarget(candidate) && posY > candidate.posY
                  || candidate.kind == 9 && (candidate.state == 3 || candidate.state == 2)
                  && Math.abs(candidate.posY - GameScreen.hero.posY) / 20 < 2
                  && GameScreen.approximateDistance(candidate.posX - GameScreen.hero.posX,
                                         candidate.posY - GameScreen.hero.posY) < 280
                  && candidate.warpTimer == 2)
              && GameScreen.hero.facesTarget(candidate)
              && GameScreen.hero.mode <= 2)
          {
            actorPool[poolCount++] = candidate;
          }
        }

        // The starting bound is the distance of a 240 by 274 pixel offset, the same span
        // updateAiming uses as the screen bounds.
        int bestDistance = GameScreen.approximateDistance(61440, 70144);
        for (int j = 0; j < 32 && actorPool[j] != null; j++)
        {
          actorPool[j].computeBounds();
          int dist;
          // A candidate wins when closer, or when it is not kind 3 while the current target is; it
          // must lie within 240 pixels, and a kind 3 candidate cannot replace a target of another
          // kind. lockedTarget is not cleared first, so an existing target can keep its place.
          if (((dist = GameScreen.approximateDistance((actorPool[j].bounds[0] + actorPool[j].bounds[2] << 7) - cx0,
                                         (actorPool[j].bounds[1] + actorPool[j].bounds[3] << 7) - cy0)) < bestDistance
                  || actorPool[j].kind != 3
                     && lockedTarget != null
                     && lockedTarget.kind == 3)
              && dist < 61440
              && (actorPool[j].kind != 3
                   || lockedTarget == null
                   || lockedTarget.kind == 3))
          {
            bestDistance = dist;
            focus = lockedTarget = actorPool[j];
          }
        }

        // A kind 17 pick is dropped unless the main actor's state passes isSafeState.
        if (lockedTarget != null && lockedTarget.kind == 17
            && !isSafeState(GameScreen.hero.state))
        {
          lockedTarget = null;
          focus = null;
        }
    }

    /** Aims along the current angle and fires when the key is pressed. */
    private void updateAiming()
    {
        // Maps the angle to a frame: 30 gives 0, 90 gives 3, 150 gives 6.
        frame = (aimAngle - 30 + 10) / 20;
        // Aiming only runs while the missile has bit 0x80 set and, at currentCommand 1, shots remain.
        if ((GameScreen.missile.flags & 0x80) == 0
            || (currentCommand == 1 && aimShots <= 0))
          return;

        // In these states the aim is locked straight at 90 degrees.
        if (state == 45
            || state == 42
            || state == 41)
        {
          aimAngle = 90;
        }
        else
        {
          if (GameScreen.isKeyPressed(16388))
            aimAngle -= 5;
          else if (GameScreen.isKeyPressed(33024))
            aimAngle += 5;
          // Holding a direction key snaps the aim to 130 or 50 degrees, with the keys swapped by
          // facing.
          if (facingLeft)
          {
            if (GameScreen.isKeyPressed(128))
              aimAngle = 130;
            else if (GameScreen.isKeyPressed(2))
              aimAngle = 50;
          }
          else
          {
            if (GameScreen.isKeyPressed(512))
              aimAngle = 130;
            else if (GameScreen.isKeyPressed(8))
              aimAngle = 50;
          }
          if (aimAngle > 150)
            aimAngle = 150;
          if (aimAngle < 30)
            aimAngle = 30;
        }

        // Any previous target is released before the probe searches again, including a linked kind
        // 13 child.
        if (lockedTarget != null && lockedTarget.child != null
              && lockedTarget.child.kind == 13)
          lockedTarget.clearLinked();
        lockedTarget = null;

        int cx = hitBox[0] + hitBox[2] << 7;
        int cy = hitBox[1] + hitBox[3] << 7;

        {
          int poolCount = 0;
          for (int j = 0; j < 32; j++)
            actorPool[j] = null;

          for (int j = 0; j < GameScreen.objectCount; j++)
          {
            Actor aj;
            // At currentCommand 1 a fixed list of kinds and kind/state pairs can be hit; at currentCommand 8
            // only kind 3 in state 8; all must be on screen.
            if ((aj = GameScreen.objects[j]) != null
                && GameScreen.hero.mode <= 2
                && ((currentCommand == 1
                     && (aj.kind == 9
                         || aj.kind == 6
                         || aj.kind == 21
                         || (aj.kind == 4  &&  aj.state == 10)
                         || (aj.kind == 4  &&  aj.state == 39)
                         || (aj.kind == 4  &&  aj.state == 40)
                         || (aj.kind == 4  &&  aj.state == 55)
                         || (aj.kind == 10 &&  aj.state == 4 )
                         || (aj.kind == 15 &&  aj.state == 2 )
                         || (aj.kind == 3  &&  aj.state == 18)
                         || (aj.kind == 3  &&  aj.state == 32)
                         || (aj.kind == 3  &&  aj.state == 30)))
                    || (currentCommand == 8 && aj.kind == 3 && aj.state == 8))
                && aj.isInView())
            {
              actorPool[poolCount++] = aj;
            }
          }

          probeStartX = cx;
          probeStartY = cy;

          probeX = probeStartX;
          probeY = probeStartY;

          // Each probe step is twice sin(quarterTurn - aimAngle) across, mirrored when facing left,
          // and minus twice cos(quarterTurn - aimAngle) down.
          int stepx = 2*GameCanvas.sin(GameCanvas.quarterTurn - aimAngle) * (facingLeft ? -1 : 1),
              stepy = -2*GameCanvas.cos(GameCanvas.quarterTurn - aimAngle);
          // Tiles are 20 pixels; the tile is read at the start point and then only when the probe
          // enters a new cell.
          int lastGridX = (probeStartX >> 8) / 20,
              lastGridY = (probeStartY >> 8) / 20;
          for (;;)
          {
            int gridX = (probeX >> 8) / 20,
                gridY = (probeY >> 8) / 20;
            /* Stop at the screen boundary. */
            if (probeX < (GameScreen.cameraX << 8)
                || probeX > (GameScreen.cameraX + 240) << 8
                || probeY < (GameScreen.cameraY << 8)
                || probeY > (GameScreen.cameraY + 274) << 8)
              break;

            if (probeStartX == probeX && probeStartY == probeY)
            {
              // Tile values of 12 or more stop the probe.
              if (GameScreen.getTile(gridX, gridY) >= 12)
                break; /* Touched a solid tile. */
            }
            else if (lastGridX != gridX || lastGridY != gridY)
            {
              if (GameScreen.getTile(gridX, gridY) >= 12)
                break; /* Touched a solid tile. */
              lastGridX = gridX;
              lastGridY = gridY;
            }
            boolean broke = false;
            // The first pooled actor whose bounds contain the probe point becomes the target.
            for (int j = 0; j < 32 && actorPool[j] != null; j++)
            {
               Actor aj = actorPool[j];
               aj.computeBounds();
               if (pointInside(probeX >> 8, probeY >> 8, aj.bounds))
               {
                 focus = lockedTarget = aj;
                 broke = true;
                 break;
               }
            }
            if (broke) break;

            probeX += stepx;
            probeY += stepy;
          }
        }

        // Firing stops this actor, places the missile at the probe start and clears its 0x80 bit,
        // so later calls return early until that bit is set again.
        if (GameScreen.isKeyHeld(65568))
        {
          accelY = 0;
          accelX = 0;
          velocityY = 0;
          velocityX = 0;

          setAction(state != 45
                    && state != 42
                    && state != 41 ? 116 : 46);
          GameScreen.missile.facingLeft = facingLeft;
          GameScreen.missile.fixedX = probeStartX;
          GameScreen.missile.fixedY = probeStartY;
          GameScreen.missile.posX = probeStartX >> 8;
          GameScreen.missile.posY  = probeStartY >> 8;
          GameScreen.missile.flags &= ~0x80;
          GameScreen.missile.frame = (aimAngle - 30 + 10) / 20;
          focus = null;
          if (currentCommand == 1)
          {
            GameScreen.missile.setAction(1);
            aimShots--;
            GameScreen.busy = true;
          }
          else if (currentCommand == 8)
            GameScreen.missile.setAction(7);
          // The last shot of currentCommand 1: applyCommand(0), then hand over to handleAirInput unless
          // in states 45 or 46, which take action 42.
          if (currentCommand == 1 && aimShots <= 0)
          {
            applyCommand(0);
            if (state != 45 && state != 46)
            {
              handleAirInput();
              return;
            }
            setAction(42);
            return;
          }
          // State 115 uses double the aim frame index.
          if (state == 115)
            frame = ((aimAngle - 30 + 10) / 20) << 1;
        }
    }

    private void landOnGround(boolean holdLanding)
    {
        // Snaps to the last pixel row above a tile boundary: bounds[3] 57 gives (58 / 20) * 20 - 1
        // = 39.
        posY = (((bounds[3] + 1) / 20) * 20);
        posY--;
        // If the tile below qualifies but the one under the feet does not, the snap moves down one
        // more 20-pixel row.
        if (holdLanding)
        {
          if (bottomTile != 3 && belowTile == 3)
            posY += 20;
        }
        else
        {
          if (bottomTile < 12 && belowTile >= 12)
            posY += 20;
        }

        velocityY = 1;
        boolean isBigJump = false;
        // Landing with holdLanding stops the actor, sets counter to 18 and takes action 151.
        if (holdLanding)
        {
          accelY = 0;
          accelX = 0;
          velocityY = 0;
          velocityX = 0;
          counter = 18;
          setAction(151);
        }
        else
        {
          // Landing from action 19 always takes action 34 and never counts as a big jump.
          if (state == 19
              || previousAction == 19)
          {
             setAction(34);
             velocityX = 0;
          }
          else
          {
            // Rows fallen: fallStartY 100 and posY 239 give 139 / 20 = 6, so action 34; fewer than
            // six rows give action 8.
            if ((posY - fallStartY) / 20 >= 6)
            {
              setAction(34);
              velocityX = 0;
            }
            else
            {
              setAction(8);
              velocityX = 0;
            }
            isBigJump = true;
          }
        }

        /* A long fall. */
        if (state != 19
            && previousAction != 19
            && !holdLanding
            && isBigJump
            && (posY - fallStartY) / 20 >= 8
            && !cheatMode)
        {
          applyAction(21, 0, 0, this);
        }
    }

    /** One step of moving along the actor this one stands on. */
    void followTarget()
    {
        // On a state 2 target, pressing toward the opposite side detaches, turns around and takes
        // action 24.
        if (target.state == 2)
        {
          if (facingLeft && GameScreen.isKeyPressed(8))
          {
            setStandingOn(null);
            facingLeft = false;
            setAction(24);
          }
          else if (!facingLeft && GameScreen.isKeyPressed(2))
          {
            setStandingOn(null);
            facingLeft = true;
            setAction(24);
          }
        }
        // Detaching above clears target, so the step ends there.
        if (target == null)
          return;
        accelY = 0;
        velocityY = 0;
        velocityX = 0;

        // s is 1 when the target's box centre lies right of its posX: bounds 100..200 with posX
        // 120 give centre 150, so the slope runs from 100 to 200 and the actor faces right.
        int s = target.bounds[0] + target.bounds[2] >> 1 > target.posX ? 1 : 0;

        int endX, startX;
        if (target.bounds[0] == target.bounds[2])
          startX = endX = target.bounds[0];
        else if (s != 0)
        {
          startX = target.bounds[0];
          endX = target.bounds[2];
        }
        else
        {
          startX = target.bounds[2];
          endX = target.bounds[0];
        }
        int ty0 = target.bounds[1],
            ty1 = target.bounds[3];

        facingLeft = s == 0;

        posX += (velocityX >> 8);
        int atEnd = 0;
        // On a slope, reaching endX clamps there and sets vc; falling behind startX knocks the
        // actor back and detaches it.
        if (target.state != 3 && target.state != 21
            && (target.state != 2 || target.elapsed != 1))
        {
          if (s != 0)
          {
            if (posX >= endX)
            {
              atEnd = 1;
              posX = endX;
            }
            else if (posX < startX)
            {
              startKnockback(0);
              setStandingOn(null);
              return;
            }
          }
          else if (posX <= endX)
          {
            atEnd = 1;
            posX = endX;
          }
          else if (posX > startX)
          {
            startKnockback(0);
            setStandingOn(null);
            return;
          }
        }
        else
        {
          // Targets in states 3 or 21, or state 2 with variant 1, pin the actor at endX.
          velocityX = 0;
          posX = endX;
          atEnd = 1;
        }

        // In these states the actor walks at 4 pixels until it reaches the end, then takes action
        // 94 or 97 from the target's state.
        if (state == 96 || state == 97 || state == 94)
        {
          if (atEnd == 0)
          {
            velocityX = facingLeft ? -4*256 : 4*256;
            setAction(96);
          }
          else
          {
            velocityX = 0;
            if (target.state == 3)
            {
              setAction(94);
            }
            else if (target.state == 2)
            {
              setAction(97);
            }
          }
        }

        if (target.state != 3 && target.state != 21
            && (target.state != 2 || target.elapsed != 1) && endX != startX)
        {
          /* Interpolate the height along the slope; a slope with no width keeps its top. */
          posY = ty1 - (((ty1 - ty0) * (s != 0 ? posX - startX : startX - posX) << 8)
                   / (s != 0 ? endX - startX : startX - endX) >> 8);
        }
        else
          posY = ty0;

        // Only target frame 5 passes the range test; then the child is created if missing, placed
        // 40 pixels ahead and 20 above the top, and shown by clearing bit 0x80.
        if (state == 94 && target.state == 3)
        {
          if (target.frame > 4 && target.frame < 6)
          {
            if (child == null)
              replaceState(12, 11, facingLeft ? 9 : 10, 302);
            child.posY = bounds[1] - 20;
            child.posX = posX + (facingLeft ? 40 : -40);
            child.facingLeft = false;
            child.flags &= ~0x80;
            // The key mask is chosen by facing; pressing it drops the child, takes action 95 and
            // sets bit 0x40 on the target.
            if (facingLeft ? GameScreen.isKeyPressed(24652) : GameScreen.isKeyPressed(20502))
            {
              if (child != null)
                clearLinked();
              setAction(95);
              target.flags |= 0x40;
              return;
            }
          }
          else if (child != null)
          {
            child.flags |= 0x80;
            return;
          }
        }
        else
        {
          // At the slope end, pressing 65568 starts action 31; when it finishes, this actor takes
          // action 94 and the target action 3.
          if (atEnd != 0
              && state != 31
              && state != 94
              && GameScreen.isKeyPressed(65568))
          {
            setAction(31);
            return;
          }
          if (state == 31 && isLastFrame())
          {
            setAction(94);
            target.setAction(3);
          }
        }
    }

    /** Handles movement input.
    *  @return false if the actor was sent into its knockback state
    */
    boolean handleAirInput()
    {
        // Per-call flags start permissive; handleIdle may clear jumpAllowed and brakeFlag.
        mountLink = null;
        linkId = 0;
        airAttack = true;
        jumpAllowed = true;
        brakeFlag = true;

        // State 87 has its own movement: with blockInput the slow action 177 at 5 pixels,
        // otherwise action 36 at 5 pixels for holds under 4 frames that are not isHeldOnce, or
        // action 34 at 18 pixels; a press against the facing only turns.
        if (state == 87)
        {
          if (GameScreen.isKeyPressed(4112))
          {
            if (blockInput)
            {
              if (facingLeft)
              {
                setAction(177);
                velocityX = isBlockedAhead() ? 0 : -(5 * 256);
              }
              else
                facingLeft = true;
            }
            else if (facingLeft)
            {
              setAction(GameScreen.inputRepeat < 4
                      && !GameScreen.isKeyRepeat(4112) ? 36 : 34);
              velocityX = isBlockedAhead() ?
                          0 : GameScreen.inputRepeat < 4 ? -5*256 : -18*256;
            }
            else
              facingLeft = true;
          }
          else if (GameScreen.isKeyPressed(8256))
          {
            if (blockInput)
            {
              if (!facingLeft)
              {
                setAction(177);
                velocityX = isBlockedAhead() ? 0 : (5 * 256);
              }
              else
                facingLeft = false;
            }
            else if (!facingLeft)
            {
              setAction(GameScreen.inputRepeat < 4
                       && !GameScreen.isKeyRepeat(8256) ? 36 : 34);
              velocityX = isBlockedAhead() ?
                          0 : GameScreen.inputRepeat < 4 ? 5*256 : 18*256;
            }
            else
              facingLeft = false;
          }
          // Unless 16388 is pressed, state 87 returns here; with no onGround and no platform it
          // returns false without calling startKnockback.
          if (!GameScreen.isKeyPressed(16388))
          {
            if (!onGround && platform == null)
              return false;
            return true;
          }
        }

        // The forward action 16 needs mode bit 8 clear, unlockedCommands bit 1, and the forward key
        // both pressed and isHeldOnce; a clearance tile of 18 to 23 cuts the speed from 13 to 2
        // pixels.
        if ((mode & 8) == 0
            && (unlockedCommands & 1) != 0
            && (facingLeft
              ? GameScreen.isKeyPressed(4112) && GameScreen.isKeyRepeat(4112)
              : GameScreen.isKeyPressed(8256) && GameScreen.isKeyRepeat(8256)))
        {
          setAction(16);
          if (facingLeft)
            velocityX = (maxLeftTile >= 18 && maxLeftTile <= 23) ? -2*256 : -13*256;
          else
            velocityX = (maxRightTile >= 18 && maxRightTile <= 23) ? 2*256 : 13*256;
          return true;
        }

        // Pressing the facing direction defers to computeSpeed; pressing the other way in mode 0
        // takes action 13 at 16 pixels without turning, while other modes only turn and fall
        // through to handleIdle.
        if (GameScreen.isKeyPressed(4112) && state != 174)
        {
          if (facingLeft)
            return computeSpeed();
          if (mode == 0)
          {
            setAction(13);
            velocityX = -(16*256);
            velocityX = isBlockedAhead() ?
                        0 : velocityX;
            return true;
          }
          facingLeft = true;
        }
        else if (GameScreen.isKeyPressed(8256) && state != 174)
        {
          if (!facingLeft)
            return computeSpeed();
          if (mode == 0)
          {
            setAction(13);
            velocityX = 16*256;
            velocityX = isBlockedAhead() ?
                        0 : velocityX;
            return true;
          }
          facingLeft = false;
        }
        else if ((state == 15 && dashCount >= 8 || state == 14)
                 && (state != 14 || !isLastFrame()))
        {
          setAction(14);
          velocityX = 0;
          return true;
        }
        return handleIdle();
    }

    /** Handles an actor with no movement input. */
    private boolean handleIdle()
    {
        velocityX = 0;
        velocityY = 0;

        // No onGround and no platform knocks the actor back and blocks movement and climbing for
        // this call.
        if (!onGround && platform == null)
        {
          startKnockback(0);
          jumpAllowed = false;
          brakeFlag = false;
          return false;
        }

        if (state == 87)
        {
          // Checks the tile one row above the top of the bounds, at their middle column.
          if (GameScreen.getTile((bounds[0] + bounds[2]) / 2 / 20,
                           bounds[1] / 20 - 1) <= 12
              && GameScreen.isKeyPressed(16388))
          {
            setAction(88);
            GameScreen.clearKeyState();
          }
        }
        else if (state == 4 && GameScreen.isKeyPressed(49412))
        {
          setAction(9);
          jumpAllowed = false;
        }
        else
        {
          // Priority order: key 33024 gives action 86, a low-valued tile above with items held
          // gives action 4, every 100th frame gives action 1, otherwise the idle action once
          // action 1 has finished.
          if (state != 4 && GameScreen.isKeyPressed(33024))
          {
            setAction(86);
          }
          else if (GameScreen.getTile((bounds[0] + bounds[2]) / 2 / 20,
                                bounds[1] / 20 - 1) <= 12
                   && GameScreen.heldItemCount > 0)
          {
            setAction(4);
          }
          else if (GameCanvas.frameCounter % 100 == 0)
          {
            setAction(1);
          }
          else if ((state != 1 || isLastFrame()) && state != 174)
          {
            // Mode bit 8 idles with action 142; otherwise state 93 leads to 87 and anything else
            // to 0.
            if ((mode & 8) != 0)
              setAction(142);
            else
              setAction(state == 93 ? 87 : 0);
          }
        }
        if (state == 4)
          jumpAllowed = false;

        // In state 0, holding the direction opposite the facing turns the actor and records which
        // way it turned.
        if (state == 0
            && (GameScreen.isKeyHeld(2) && !facingLeft
                || GameScreen.isKeyHeld(8) && facingLeft))
        {
          facingLeft = !facingLeft;
          turnedRight = !facingLeft;
          turnedLeft = facingLeft;
        }
        return true;
    }

    /**
     * Runs one game object whose behaviour on each tick is picked by the integer state. runState
     * switches on that state, tests whether rectangles overlap GameScreen.hero and the entries of
     * GameScreen.objects, and moves itself or those actors to new states through setAction, applyAction
     * and removeSprite. Many states form loops that advance when isLastFrame is true or when a
     * countdown kept in counter or blinkCount runs out. Several states follow a linked actor, found by
     * kind through linkId or alternateId and kept in target. Static fields are shared by every
     * instance: platform names the one platform carrying actorE, onGround and platform together gate most
     * interactions, and struggleMeter and contactArmed hold a shared meter.
     */

    /**
     * Picks a movement action and sets velocityX, then derives velocityY from slope tiles. It
     * returns false, and clears jumpAllowed and brakeFlag, when neither onGround nor platform allows
     * movement. The branches are tried in order: mode bit 8, then a tall tile below with few steps
     * on the facing side, then tile 20 two rows up, then the default run.
     */
    private boolean computeSpeed() {
        // Cleared first, so any branch that sets no slope speed leaves velocityY at 0 rather than
        // a value from an earlier call.
        this.velocityY = 0;
        if (!onGround && platform == null) {
                jumpAllowed = false;
                brakeFlag = false;
                return false;
        } else if ((this.mode & 8) != 0) {
                this.setAction(141);
                this.velocityX = facingLeft ? -1280 : 1280;
        } else if (bottomTile > 18 && ((facingLeft && leftOfBottomTile < 12 && !wallLeft) || (!facingLeft && rightOfBottomTile < 12 && !wallRight))) {
                this.setAction(28);
                this.velocityX = facingLeft ? -1280 : 1280;
        } else if (GameScreen.getTile(this.posX / 20, this.posY / 20 - 2) == 20) {
                this.setAction(87);
                this.velocityX = 0;
        } else {
                // dashCount is reset only when entering action 15, so it keeps its value while the
                // actor is already in state 15.
                if (this.state != 15) {
                        dashCount = 0;
                }
                if (topTile <= 12) {
                        this.setAction(15);
                }
                if (facingLeft) {
                        // Speed drops to 512 when the clearance tile on the facing side lies in
                        // 18..23; for example, maxLeftTile 20 gives -512 and maxLeftTile 5
                        // gives -2560.
                        this.velocityX = ((maxLeftTile < 18 || maxLeftTile > 23) ? -2560 : -512);
                } else {
                        this.velocityX = ((maxRightTile < 18 || maxRightTile > 23) ? 2560 : 512);
                }
        }
        // Slope tiles 14/15 and 16/17 give a vertical speed of half the horizontal speed, with
        // opposite signs. For example, velocityX 2560 on tile 14 gives 1280, while on tile 16 the
        // result is (-2560) >> 1 = -1280, since the unary minus applies before the shift.
        if (bottomTile == 14 || bottomTile == 15) {
                        this.velocityY = this.velocityX >> 1;
        } else if (bottomTile == 17 || bottomTile == 16) {
                this.velocityY = -this.velocityX >> 1;
        }
        // Only zero or positive vertical speed is kept, so the -1280 from the tile 16 example
        // becomes 0.
        if (this.velocityY < 0) {
                this.velocityY = 0;
        }
        return true;
    }

    /**
     * Moves this actor forward one tick according to state; states with no case here, and -1, do
     * nothing. Most cases wait for isLastFrame and then call setAction and break, so a case
     * changes state at most once per call, except where a scan loop and a last-frame check both
     * run. Interactions with actorE are mostly guarded by onGround or platform and by boundsOverlap
     * on bounds or hitBox.
     */
    private void runState() {
        switch (this.state) {
        case 0:
        case 4: {
                // States 0 and 4 react only when this actor is linked to something; unlinked ones
                // stay idle.
                if (this.linkId != -1 || this.alternateId != -1) {
                        // The double negation means the body runs when interaction is allowed
                        // (onGround or platform), actorE overlaps, and actorE.mode is 2.
                        if (!(!onGround && platform == null || !boundsOverlap(GameScreen.hero.bounds, this.bounds) || GameScreen.hero.mode != 2)) {
                                // Responds to a fresh press of input 16388; presses while actorE
                                // is in state 54 are ignored.
                                if (GameScreen.isKeyPressed(16388) && GameScreen.hero.state != 54) {
                                        if (this.linkId != -1) {
                                                Actor actor;
                                                // blinkCount 0 attaches actorE to the linked sprite
                                                // at once; any other value sets GameScreen.countT to
                                                // 160 instead, and with blinkCount 1 the block below
                                                // attaches actorE on every tick.
                                                if (this.blinkCount == 0) {
                                                        actor = GameScreen.findObjectById(this.linkId);
                                                        if (actor != null) {
                                                                GameScreen.hero.setStandingOn(actor);
                                                        }
                                                } else {
                                                        GameScreen.countT = 160;
                                                }
                                                // Entering state 6 stops all of actorE's motion and
                                                // snaps its x to this actor; this happens once,
                                                // since later ticks find actorE already in state 6.
                                                if (GameScreen.hero.state != 6) {
                                                        GameScreen.hero.velocityX = (GameScreen.hero.velocityY = (GameScreen.hero.accelX = (GameScreen.hero.accelY = 0)));
                                                        GameScreen.hero.posX = this.posX;
                                                        GameScreen.hero.setAction(6);
                                                }
                                        }
                                        // The input is cleared after any accepted press, including
                                        // when linkId is -1 and only alternateId is set.
                                        GameScreen.clearKeyState();
                                }
                                // With blinkCount 1, actorE is re-attached on every tick it spends
                                // in state 6 and gets flag 0x40 on the last frame of that
                                // animation.
                                if (this.linkId != -1 && this.blinkCount == 1 && GameScreen.hero.state == 6) {
                                        if (GameScreen.hero.isLastFrame()) {
                                                GameScreen.hero.flags |= 0x40;
                                        }
                                        Actor floor;
                                        if ((floor = GameScreen.findObjectById(this.linkId)) != null) {
                                                GameScreen.hero.setStandingOn(floor);
                                        }
                                }
                        }
                        // Alternate-linked actors follow a kind-4 target: its state 39 sends this
                        // actor to 18, which returns to 3; in states 1 and 3 the target's state 42
                        // sends it to 5, which returns to 4, closing the loop.
                        if (this.alternateId != -1 && this.target != null && this.target.kind == 4 && this.target.state == 39) {
                                this.setAction(18);
                                break;
                        }
                        break;
                }
                break;
        }
        case 1:
        case 3: {
                // Clears held input while actorE overlaps a linked actor in these states.
                if (this.linkId != -1 && GameScreen.isKeyHeld(16388) && boundsOverlap(GameScreen.hero.bounds, this.bounds)) {
                        GameScreen.clearKeyState();
                }
                // The lookup repeats on every tick until a target is found.
                if (this.target == null && this.alternateId != -1) {
                        this.setStandingOn(GameScreen.findObjectById(this.alternateId));
                }
                if (this.target != null && this.target.kind == 4 && this.target.state == 42) {
                        this.setAction(5);
                        break;
                }
                break;
        }
        case 5: {
                if (this.isLastFrame()) {
                        this.setAction(4);
                        break;
                }
                break;
        }
        case 6: {
                // Requires a fresh press, an overlap, and this.posY minus actorE.posY below 5:
                // with actorE.posY at 50, a posY of 54 passes and 55 fails.
                if (GameScreen.isKeyPressed(16388) && boundsOverlap(GameScreen.hero.bounds, this.bounds) && this.posY - GameScreen.hero.posY < 5) {
                        // actorA is set before applyAction, so it already names this actor when
                        // actorE takes action 19.
                        GameScreen.actorA = this;
                        GameScreen.hero.applyAction(19, this.state, 0, this);
                        GameScreen.clearKeyState();
                        break;
                }
                break;
        }
        case 9:
        case 11: {
                if (this.isLastFrame()) {
                        // When the animation of state 9 or 11 ends, the actor only gets flag 0x40
                        // and stays in its state.
                        this.flags |= 0x40;
                        break;
                }
                break;
        }
        case 15: {
                // Frame 0 with frameTick 0 is the first tick of the action, so bounds are computed
                // and painted with false only once.
                if (this.frame == 0 && this.frameTick == 0) {
                        this.computeBounds();
                        this.paintArea(this.bounds, false);
                }
                // While the tile at the top edge is above 12, the top rises by one tile (20 units)
                // per tick; since bounds are not recomputed after the first tick, the next check
                // reads the row above.
                if (GameScreen.getTile(this.posX / 20, this.bounds[1] / 20) > 12) {
                        this.bounds[1] -= 20;
                }
                // Contact starts state 16 with counter loaded from blinkCount.
                if (boundsOverlap(GameScreen.hero.bounds, this.bounds)) {
                        this.setAction(16);
                        this.counter = this.blinkCount;
                        break;
                }
                break;
        }
        case 16: {
                // counter must fall below zero first: blinkCount 2 holds the state while counter
                // reads 1 and 0, leaves the count on the third tick, then waits for the last
                // frame.
                --this.counter;
                if (this.counter >= 0) {
                        break;
                }
                if (this.isLastFrame()) {
                        this.setAction(17);
                        break;
                }
                break;
        }
        case 17: {
                // At frame 1, frameTick 0, the same bounds are painted with true instead of the
                // false used in state 15; the actor is removed when the animation ends.
                if (this.frame == 1 && this.frameTick == 0) {
                        this.paintArea(this.bounds, true);
                }
                if (this.isLastFrame()) {
                        GameScreen.removeObject(this);
                        break;
                }
                break;
        }
        case 18: {
                if (this.isLastFrame()) {
                        this.setAction(3);
                        break;
                }
                break;
        }
        case 19: {
                // Bounds are recomputed on every tick here because the child and actorE positions
                // are read from them.
                this.computeBounds();
                // Without interaction or overlap, the child only gets flag 0x80; it is not
                // removed.
                if (!onGround && platform == null || !boundsOverlap(GameScreen.hero.bounds, this.bounds)) {
                        if (this.child != null) {
                                this.child.flags |= 0x80;
                                break;
                        }
                        break;
                }
                // Input 65568 starts the sequence: the child link is dropped, this actor goes to
                // 20 and actorE to 136, and actorE's motion is zeroed and its x aligned to this
                // actor.
                if (GameScreen.isKeyPressed(65568)) {
                        if (this.child != null) {
                                this.clearLinked();
                        }
                        this.setAction(20);
                        GameScreen.hero.setAction(136);
                        GameScreen.hero.velocityX = (GameScreen.hero.velocityY = (GameScreen.hero.accelX = (GameScreen.hero.accelY = 0)));
                        GameScreen.hero.posX = this.posX;
                        break;
                }
                // replaceState(12, 11, 4, 302) must leave child set, since the lines after it
                // dereference child.
                if (this.child == null) {
                        this.replaceState(12, 11, 4, 302);
                }
                // 0xFFFFFF7F clears only bit 0x80; the child is then kept 22 units above the top
                // edge, at this actor's posX, facing right.
                this.child.flags &= 0xFFFFFF7F;
                this.child.posY = this.bounds[1] - 22;
                this.child.posX = this.posX;
                this.child.facingLeft = false;
                break;
        }
        case 20: {
                if (this.isLastFrame()) {
                        // Setting the shared meter to 8 starts the wait in state 21.
                        struggleMeter = 8;
                        this.setAction(21);
                        GameScreen.hero.setAction(137);
                        GameScreen.hero.spawnCompanion(17, 45);
                        break;
                }
                break;
        }
        case 21: {
                // tickEscapeMeter on the same input as state 19 ends the wait early and leads to 22;
                // otherwise the wait ends only when struggleMeter reaches zero, which nothing in
                // this case lowers.
                if (tickEscapeMeter(65568)) {
                        GameScreen.hero.clearLinked();
                        GameScreen.hero.setAction(138);
                        this.setAction(22);
                        break;
                }
                if (struggleMeter <= 0) {
                        GameScreen.hero.clearLinked();
                        GameScreen.hero.handleAirInput();
                        this.setAction(23);
                        break;
                }
                break;
        }
        case 22: {
                if (this.isLastFrame()) {
                        // The linked sprite is sent to 5 and marked with 0x10; bit 1 of the aw
                        // flags is added only while it is still clear, so it is set once.
                        if (this.linkId != -1) {
                                Actor floor;
                                if ((floor = GameScreen.findObjectById(this.linkId)) != null) {
                                        if (GameScreen.isAwClear(1)) {
                                                GameScreen.addAwFlags(1);
                                        }
                                        floor.setAction(5);
                                        floor.flags |= 0x10;
                                }
                        }
                        // counter reloads from blinkCount for the hold in state 24, and this actor
                        // also gets 0x10.
                        this.counter = this.blinkCount;
                        this.setAction(24);
                        this.flags |= 0x10;
                        break;
                }
                break;
        }
        case 23: {
                if (this.isLastFrame()) {
                        this.setAction(19);
                        break;
                }
                break;
        }
        case 24: {
                --this.counter;
                // actorE entering state 7 cuts the hold short; otherwise the hold lasts blinkCount
                // ticks, so 3 counts 2, 1, 0 and leaves on the third tick.
                if (GameScreen.hero.state == 7) {
                        this.counter = 0;
                }
                if (this.counter <= 0) {
                        this.setAction(25);
                        break;
                }
                break;
        }
        case 25: {
                if (this.isLastFrame()) {
                        // The linked sprite goes to 18, whose case ends in 3, and this actor
                        // returns to 19, ready to be used again.
                        if (this.linkId != -1) {
                                final Actor floor = GameScreen.findObjectById(this.linkId);
                                if (floor != null) {
                                        floor.setAction(18);
                                }
                        }
                        this.setAction(19);
                        this.counter = 0;
                        break;
                }
                break;
        }
        case 26: {
                // Unlike most cases, this gate needs onGround alone; actorE in state 16 or 17 is
                // not slowed.
                if (!onGround || GameScreen.hero.state == 16 || GameScreen.hero.state == 17) {
                        break;
                }
                if (boundsOverlap(GameScreen.hero.bounds, this.bounds)) {
                        // Each overlapping tick keeps 60 percent of the speed: 2560 becomes 1536,
                        // then 921, and integer division truncates toward zero, so -2560 becomes
                        // -1536.
                        GameScreen.hero.velocityX = GameScreen.hero.velocityX * 60 / 100;
                        break;
                }
                break;
        }
        case 28: {
                if (this.isLastFrame()) {
                        // interactNearby runs once, when action 28 ends, before state 29 removes
                        // the actor.
                        this.interactNearby();
                        this.setAction(29);
                        break;
                }
                break;
        }
        case 29: {
                if (this.isLastFrame()) {
                        GameScreen.removeObject(this);
                        break;
                }
                break;
        }
        case 30: {
                if (this.frame == 0 && this.frameTick == 0) {
                        this.computeBounds();
                        this.paintArea(this.bounds, false);
                }
                // Contact here uses actorE.hitBox rather than its bounds, and sends actorE to 11.
                if ((onGround || platform != null) && boundsOverlap(GameScreen.hero.hitBox, this.bounds)) {
                        GameScreen.hero.setAction(11);
                        break;
                }
                break;
        }
        case 31: {
                // As in state 17, painting with true happens at frame 1 and the actor is removed
                // at the end.
                if (this.frame == 1 && this.frameTick == 0) {
                        this.computeBounds();
                        this.paintArea(this.bounds, true);
                }
                if (this.isLastFrame()) {
                        GameScreen.removeObject(this);
                        break;
                }
                break;
        }
        case 32:
        case 33:
        case 34: {
                // actorE in a follow state, or in 37, 65 or 66, but never in 47, is knocked back
                // with 2560 on overlap; states 33 and 34 also apply action 4 to actorE, so both
                // effects can happen on one tick.
                if (GameScreen.hero.state != 47 && (isFollowState(GameScreen.hero.state) || GameScreen.hero.state == 37 || GameScreen.hero.state == 65 || GameScreen.hero.state == 66) && boundsOverlap(GameScreen.hero.bounds, this.bounds)) {
                        GameScreen.hero.startKnockback(2560);
                }
                if (boundsOverlap(GameScreen.hero.bounds, this.bounds) && this.state != 32) {
                        GameScreen.hero.applyAction(4, 0, 0, this);
                        break;
                }
                break;
        }
        case 35: {
                if (this.frame == 1 && this.frameTick == 0) {
                        this.computeBounds();
                        this.paintArea(this.bounds, true);
                }
                if (this.isLastFrame()) {
                        GameScreen.removeObject(this);
                        break;
                }
                break;
        }
        case 38: {
                if (this.isLastFrame()) {
                        this.setAction(36);
                        break;
                }
                break;
        }
        case 39: {
                // Attaching to the linked sprite is retried on every tick until the sprite is
                // found.
                if (this.target == null && this.linkId != -1) {
                        this.setStandingOn(GameScreen.findObjectById(this.linkId));
                }
                if (!PlayerSprite.isHeroAttacking()) {
                        break;
                }
                // A grab: actorE queues action 2, the static meter is reset and set to 15, and
                // target, if any, goes to 37.
                if (boundsOverlap(this.bounds, GameScreen.hero.hitBox)) {
                        GameScreen.hero.queueAction(2);
                        struggleMeter = 0;
                        struggleMeter += 15;
                        GameScreen.playSoundOnce(13);
                        this.setAction(40);
                        if (this.target != null) {
                                this.target.setAction(37);
                            break;
                        }
                        break;
                }
                break;
        }
        case 40: {
                // contactArmed makes each contact count once: an overlap while armed adds 15 and
                // disarms, and any other tick subtracts 1 and rearms once the rectangles separate.
                // From 15, overlapping gives 30, staying on gives 29, leaving gives 28, and
                // touching again gives 43, which reaches 40.
                if (boundsOverlap(this.bounds, GameScreen.hero.hitBox) && contactArmed) {
                        GameScreen.playSoundOnce(13);
                        struggleMeter += 15;
                        contactArmed = false;
                }
                else {
                        --struggleMeter;
                        if (!boundsOverlap(this.bounds, GameScreen.hero.hitBox)) {
                                contactArmed = true;
                        }
                }
                // The meter never goes below 0, so the fallback branch below fires at exactly 0.
                if (struggleMeter < 0) {
                        struggleMeter = 0;
                }
                // A meter of 40 or more succeeds: bit 4 of the aw flags is added once, the meter
                // resets, this actor goes to 41 and target to 38. A meter of 0 instead returns
                // this actor to 39 and target to 36.
                if (struggleMeter >= 40) {
                        if (GameScreen.isAwClear(4)) {
                                GameScreen.addAwFlags(4);
                        }
                        struggleMeter = 0;
                        this.setAction(41);
                        if (this.target != null) {
                                this.target.setAction(38);
                            break;
                        }
                        break;
                }
                else if (struggleMeter <= 0) {
                        this.setAction(39);
                        if (this.target != null) {
                                this.target.setAction(36);
                            break;
                        }
                        break;
                }
                break;
        }
        case 41: {
                // The scan covers GameScreen.objectCount entries of actorsB; a kind-4 actor in
                // state 55 that overlaps sends this actor to 53, and the break leaves only the
                // loop, so the last-frame check still runs.
                for (int i = 0; i < GameScreen.objectCount; ++i) {
                        if (GameScreen.objects[i] != null && GameScreen.objects[i].kind == 4 && GameScreen.objects[i].state == 55 && boundsOverlap(this.bounds, GameScreen.objects[i].bounds)) {
                                this.setAction(53);
                            break;
                        }
                }
                if (this.isLastFrame()) {
                        // blinkCount is saved here because state 42 counts it down.
                        this.savedCount = this.blinkCount;
                        this.setAction(42);
                        break;
                }
                break;
        }
        case 42: {
                // The post-decrement tests the old value: blinkCount 2 is read as 2, 1 and 0 and
                // moves on at the third tick, so the wait lasts blinkCount + 1 ticks, after which
                // the saved value is restored.
                if (this.blinkCount-- <= 0) {
                        this.blinkCount = this.savedCount;
                        this.setAction(43);
                        break;
                }
                break;
        }
        case 43: {
                for (int i = 0; i < GameScreen.objectCount; ++i) {
                        // An overlapping kind-3 actor in state 0 diverts this actor to 44;
                        // otherwise the end of the animation returns it to 39.
                        if (GameScreen.objects[i] != null && GameScreen.objects[i].kind == 3 && GameScreen.objects[i].state == 0 && boundsOverlap(this.bounds, GameScreen.objects[i].bounds)) {
                                this.setAction(44);
                            break;
                        }
                }
                if (this.isLastFrame()) {
                        this.setAction(39);
                        break;
                }
                break;
        }
        case 44: {
                for (int i = 0; i < GameScreen.objectCount; ++i) {
                        // Leaves for 45 once any kind-3 actor in state 0 does not overlap; with no
                        // kind-3 actor in state 0, it stays in 44.
                        if (GameScreen.objects[i] != null && GameScreen.objects[i].kind == 3 && GameScreen.objects[i].state == 0 && !boundsOverlap(this.bounds, GameScreen.objects[i].bounds)) {
                                this.setAction(45);
                        }
                }
                break;
        }
        case 45: {
                if (this.isLastFrame()) {
                        this.setAction(39);
                        break;
                }
                break;
        }
        case 47: {
                // Attaching here also requires this actor's own flag 0x10.
                if (this.target == null && this.linkId != -1 && (this.flags & 0x10) != 0x0) {
                        this.setStandingOn(GameScreen.findObjectById(this.linkId));
                }
                // attackVariant 1 leaves 47 when the kind-4 target reaches 39, while other values
                // wait for 42; state 49 uses the opposite target states, and only variants other
                // than 1 pass through 50 on the way to 51.
                if (this.attackVariant == 1) {
                        if (this.target != null && this.target.kind == 4 && this.target.state == 39) {
                                this.setAction(48);
                        }
                }
                else if (this.target != null && this.target.kind == 4 && this.target.state == 42) {
                        this.setAction(48);
                }
                // When this.hitBox touches actorE, this actor's vertical motion stops and actorE
                // goes to 54, as in states 49, 62 and 64 to 66.
                if (boundsOverlap(GameScreen.hero.bounds, this.hitBox)) {
                        this.accelY = 0;
                        this.velocityY = 0;
                        GameScreen.hero.setAction(54);
                        break;
                }
                break;
        }
        case 48: {
                if (this.isLastFrame()) {
                        this.setAction(49);
                        break;
                }
                break;
        }
        case 49: {
                // Attaching here happens only for attackVariant 1 with no target, a link, and flag
                // 0x10 set.
                if (this.attackVariant == 1 && this.target == null && this.linkId != -1 && (this.flags & 0x10) != 0x0 && this.attackVariant == 1 && this.target == null && this.linkId != -1) {
                        this.setStandingOn(GameScreen.findObjectById(this.linkId));
                }
                if (this.attackVariant == 1) {
                        if (this.target != null && this.target.kind == 4 && this.target.state == 42) {
                                this.setAction(51);
                        }
                }
                else if (this.target != null && this.target.kind == 4 && this.target.state == 39) {
                        this.setAction(50);
                }
                if (boundsOverlap(GameScreen.hero.bounds, this.hitBox)) {
                        this.accelY = 0;
                        this.velocityY = 0;
                        GameScreen.hero.setAction(54);
                        break;
                }
                break;
        }
        case 50: {
                if (this.isLastFrame()) {
                        this.setAction(51);
                        break;
                }
                break;
        }
        case 51: {
                if (this.isLastFrame()) {
                        // Returns to 47 when the animation ends; meanwhile, on each tick the first
                        // overlapping kind-6 actor not in state 6 is sent to 5, with
                        // setScrollPos(10).
                        this.setAction(47);
                }
                for (int i = 0; i < GameScreen.objectCount; ++i) {
                        if (GameScreen.objects[i] != null && GameScreen.objects[i].kind == 6 && GameScreen.objects[i].state != 6 && boundsOverlap(this.bounds, GameScreen.objects[i].bounds)) {
                                GameScreen.objects[i].setAction(5);
                                GameScreen.playSoundOnce(10);
                            break;
                        }
                }
                break;
        }
        case 53: {
                for (int i = 0; i < GameScreen.objectCount; ++i) {
                        // State 53 holds until a kind-4 actor in state 56 overlaps, then goes to
                        // 54, which, like 41, saves blinkCount and enters 42.
                        if (GameScreen.objects[i] != null && GameScreen.objects[i].kind == 4 && GameScreen.objects[i].state == 56 && boundsOverlap(this.bounds, GameScreen.objects[i].bounds)) {
                                this.setAction(54);
                        }
                }
                break;
        }
        case 54: {
                if (this.isLastFrame()) {
                        this.savedCount = this.blinkCount;
                        this.setAction(42);
                        break;
                }
                break;
        }
        case 55: {
                break;
        }
        case 56: {
                if (this.isLastFrame()) {
                        GameScreen.removeObject(this);
                        break;
                }
                break;
        }
        // State 57 is the still platform: it zeroes velocityY, then shares all the logic of 58.
        case 57:
                this.velocityY = 0;
            // falls through to case 58
        case 58: {
            // On the first tick with a link, this actor attaches to the linked sprite, clears
            // linkId so this runs once, takes the sprite's x and zeroes all motion. For 58 the
            // speed is blinkCount << 8 times attackVariant, so 3 and -1 give -768, three units per
            // tick toward smaller posY; a zero product drops back to 57.
            if (this.target == null && this.linkId != -1) {
                final Actor floor = GameScreen.findObjectById(this.linkId);
                if (floor != null) {
                    this.setStandingOn(floor);
                    this.linkId = -1;
                    this.posX = this.target.posX;
                    this.velocityX = (this.velocityY = (this.accelX = (this.accelY = 0)));
                    if (this.state == 58) {
                        this.velocityY = this.blinkCount << 8;
                        this.velocityY *= this.attackVariant;
                        if (this.velocityY == 0) {
                            this.setAction(57);
                        }
                    }
                }
            }
            int bounce;
            // Predicts the next posY with velocityY >> 8 and reverses the speed if it would pass
            // target.bounds[3] while positive or bounds[1] while negative. For example, posY 100,
            // velocityY 768 and bounds[3] 102 predict 103, so the speed flips to -768; the
            // position itself is not moved here.
            if (this.state == 58 && this.target != null && ((this.posY + (this.velocityY >> 8) > this.target.bounds[3] && this.velocityY > 0) || (this.posY + (this.velocityY >> 8) < this.target.bounds[1] && this.velocityY < 0))) {
                bounce = 1;
            }
            else {
                bounce = 0;
            }
            if (bounce != 0) {
                this.velocityY = -this.velocityY;
            }
            // Bounds are refreshed before the riding tests below read them.
            this.computeBounds();
            if (platform == null) {
                // A free platform captures actorE only when actorE is not rising (velocityY >= 0),
                // its posX lies strictly between bounds[0] and bounds[2], and the rectangles
                // overlap.
                if (GameScreen.hero.velocityY >= 0 && GameScreen.hero.posX > this.bounds[0] && GameScreen.hero.posX < this.bounds[2]) {
                    if (boundsOverlap(GameScreen.hero.bounds, this.bounds)) {
                        platform = this;
                        // Landing on a still 57 whose blinkCount * attackVariant is nonzero starts
                        // it moving as a 58.
                        if (this.blinkCount * this.attackVariant != 0 && this.state == 57) {
                            this.velocityY = this.blinkCount << 8;
                            this.velocityY *= this.attackVariant;
                            this.setAction(58);
                        }
                        // actorE rides in the landing pose (PlayerSprite's 5, the Actor hero's 8),
                        // placed one unit past the top edge, and takes all four motion values.
                        // Input 16388, or input 2 when facingLeft (8 when not), switches it to the
                        // jump from that pose (PlayerSprite's 21, the Actor hero's 24) instead.
                        GameScreen.hero.setAction(5);
                        GameScreen.hero.posY = this.bounds[1] + 1;
                        GameScreen.hero.velocityX = this.velocityX;
                        GameScreen.hero.velocityY = this.velocityY;
                        GameScreen.hero.accelX = this.accelX;
                        GameScreen.hero.accelY = this.accelY;
                        if (GameScreen.isKeyPressed(16388) || GameScreen.isKeyHeld(16388) || (GameScreen.hero.facingLeft && (GameScreen.isKeyPressed(2) || GameScreen.isKeyHeld(2))) || (!GameScreen.hero.facingLeft && (GameScreen.isKeyPressed(8) || GameScreen.isKeyHeld(8)))) {
                            GameScreen.hero.setAction(21);
                        }
                    }
                }
            } else if (platform == this) {
                // While actorE overlaps, only posY, velocityY and accelY are pinned, so actorE
                // keeps its own horizontal motion; once it stops overlapping, platform is released
                // and another platform can take it.
                if (boundsOverlap(GameScreen.hero.bounds, this.bounds)) {
                    GameScreen.hero.posY = this.bounds[1] + 1;
                    GameScreen.hero.velocityY = this.velocityY;
                    GameScreen.hero.accelY = this.accelY;
                    break;
                }
                platform = null;
                break;
            }
            break;
        }
        case 61: {
                // waitTimer is reset to 102 on every tick in 61 and is read as waitTimer - 1, that
                // is 101, by state 63.
                this.waitTimer = 102;
                // A kind-3 target in state 24 starts the cycle, and without a target it starts
                // when the animation ends. The loop runs 61, 62, 65, 66 and back to 61, with 63
                // and 64 as detours.
                if (this.target != null && this.target.kind == 3 && this.target.state == 24) {
                    this.setAction(62);
                }
                if (this.target != null || !this.isLastFrame()) {
                    break;
                }
                this.setAction(62);
                break;
        }
        case 62: {
                this.computeBounds();
                // Hits on actorE are checked before the blocker checks below, so they take
                // priority.
                if (boundsOverlap(GameScreen.hero.bounds, this.hitBox)) {
                    this.accelY = 0;
                    this.velocityY = 0;
                    GameScreen.hero.setAction(54);
                    break;
                }
                // Any overlapping kind-3 actor in state 0 or 23, whether it is actorE's target or
                // an entry of actorsB, diverts this actor to 63; the return has the same effect as
                // break because the switch ends the method.
                if (GameScreen.hero.target != null && GameScreen.hero.target.kind == 3 && (GameScreen.hero.target.state == 0 || GameScreen.hero.target.state == 23) && boundsOverlap(this.bounds, GameScreen.hero.target.bounds)) {
                    this.setAction(63);
                    break;
                }
                
                for (int i = 0; i < GameScreen.objectCount; ++i) {
                    if (GameScreen.objects[i] != null && GameScreen.objects[i].kind == 3 && (GameScreen.objects[i].state == 0 || GameScreen.objects[i].state == 23) && boundsOverlap(this.bounds, GameScreen.objects[i].bounds)) {
                        this.setAction(63);
                        return;
                    }
                }

                if (this.isLastFrame()) {
                    this.setAction(65);
                    break;
                }
                break;
        }
        case 63: {
                // clear stays true only if no kind-3 actor in state 23 or 0 overlaps, and in that
                // case 63 ends in 64.
                boolean clear = true;
                if (boundsOverlap(this.bounds, GameScreen.hero.bounds)) {
                    GameScreen.hero.setAction(54);
                }
                int state;
                // For actorE's kind-3 target: if actorE is in 35 or 84, a child is made with
                // replaceState(7, 6, 22, waitTimer - 1) when missing and kept at the target's
                // position; in any other state, actorE's link is cleared.
                if (GameScreen.hero.target != null && GameScreen.hero.target.kind == 3 && ((state = GameScreen.hero.target.state) == 23 || state == 0) && boundsOverlap(this.bounds, GameScreen.hero.target.bounds)) {
                    state = GameScreen.hero.state;
                    if (state == 35 || state == 84) {
                        if (GameScreen.hero.child == null) {
                            GameScreen.hero.replaceState(7, 6, 22, this.waitTimer - 1);
                        }
                        GameScreen.hero.child.posX = GameScreen.hero.target.posX;
                        GameScreen.hero.child.posY = GameScreen.hero.target.posY;
                    }
                    else {
                        GameScreen.hero.clearLinked();
                    }
                    clear = false;
                }
                else {
                    GameScreen.hero.clearLinked();
                }
                // Entries of actorsB get the same treatment: an overlapping one gets flag 0x10
                // and, in state 23, a child at its position (made once, then kept), while one that
                // does not overlap loses 0x10 and its child.
                for (int i = 0; i < GameScreen.objectCount; ++i) {
                    if (GameScreen.objects[i] != null && GameScreen.objects[i].kind == 3) {
                        state = GameScreen.objects[i].state;
                        if (state == 23 || state == 0) {
                            if (boundsOverlap(this.bounds, GameScreen.objects[i].bounds)) {
                                GameScreen.objects[i].flags |= 0x10;
                                if (GameScreen.objects[i].state == 23) {
                                    if (GameScreen.objects[i].child == null) {
                                        GameScreen.objects[i].replaceState(7, 6, 22, this.waitTimer - 1);
                                    }
                                    GameScreen.objects[i].child.posX = GameScreen.objects[i].posX;
                                    GameScreen.objects[i].child.posY = GameScreen.objects[i].posY;
                                }
                                else {
                                    GameScreen.objects[i].child = null;
                                }
                                clear = false;
                            }
                            else {
                                GameScreen.objects[i].flags &= 0xFFFFFFEF;
                                GameScreen.objects[i].child = null;
                            }
                        }
                    }
                }
                if (clear) {
                    this.setAction(64);
                    break;
                }
                break;
        }
        case 64: {
                this.computeBounds();
                if (boundsOverlap(GameScreen.hero.bounds, this.hitBox)) {
                    this.accelY = 0;
                    this.velocityY = 0;
                    GameScreen.hero.setAction(54);
                    break;
                }
                if (GameScreen.hero.target != null && GameScreen.hero.target.kind == 3 && (GameScreen.hero.target.state == 0 || GameScreen.hero.target.state == 23) && boundsOverlap(this.bounds, GameScreen.hero.target.bounds)) {
                    this.setAction(63);
                    break;
                }
                
                for (int i = 0; i < GameScreen.objectCount; ++i) {
                    if (GameScreen.objects[i] != null && GameScreen.objects[i].kind == 3 && (GameScreen.objects[i].state == 0 || GameScreen.objects[i].state == 23) && boundsOverlap(this.bounds, GameScreen.objects[i].bounds)) {
                        this.setAction(63);
                        return;
                    }
                }

                if (this.isLastFrame()) {
                    this.setAction(66);
                    break;
                }
                break;
        }
        case 65: {
                this.computeBounds();
                // State 65 also attaches lazily through alternateId and leaves for 66 when the
                // kind-3 target reaches state 25.
                if (this.alternateId != -1 && this.target == null) {
                    this.setStandingOn(GameScreen.findObjectById(this.alternateId));
                }
                if (this.target != null && this.target.kind == 3 && this.target.state == 25) {
                    this.setAction(66);
                }
                if (boundsOverlap(GameScreen.hero.bounds, this.hitBox)) {
                    this.accelY = 0;
                    this.velocityY = 0;
                    GameScreen.hero.setAction(54);
                    break;
                }
                
                // An overlapping kind-3 actor in state 0 or 23 is forced to 0, it and actorE both
                // lose horizontal speed, and it is pushed out to whichever side of posX it is on.
                // For example, this.bounds[0] 100 and its bounds[2] 105 shift it by -6, leaving
                // its right edge at 99 once its bounds follow posX.
                for (int i = 0; i < GameScreen.objectCount; ++i) {
                    if (GameScreen.objects[i] != null && GameScreen.objects[i].kind == 3 && (GameScreen.objects[i].state == 0 || GameScreen.objects[i].state == 23) && boundsOverlap(this.bounds, GameScreen.objects[i].bounds)) {
                        GameScreen.objects[i].setAction(0);
                        GameScreen.objects[i].velocityX = 0;
                        GameScreen.hero.velocityX = 0;
                        if (GameScreen.objects[i].posX <= this.posX) {
                            GameScreen.objects[i].posX += this.bounds[0] - GameScreen.objects[i].bounds[2] - 1;
                            return;
                        }
                        if (GameScreen.objects[i].posX > this.posX) {
                            GameScreen.objects[i].posX += this.bounds[2] - GameScreen.objects[i].bounds[0] + 1;
                            return;
                        }
                        return;
                    }
                }

                // With a target present, 65 ends only through the target's state 25.
                if (this.target == null && this.isLastFrame()) {
                    this.setAction(66);
                    break;
                }
                break;
        }
        case 66: {
                this.computeBounds();
                if (boundsOverlap(GameScreen.hero.bounds, this.hitBox)) {
                    this.accelY = 0;
                    this.velocityY = 0;
                    GameScreen.hero.setAction(54);
                    break;
                }
                if (GameScreen.hero.target != null && GameScreen.hero.target.kind == 3 && (GameScreen.hero.target.state == 0 || GameScreen.hero.target.state == 23) && boundsOverlap(this.bounds, GameScreen.hero.target.bounds)) {
                    this.setAction(63);
                    break;
                }
                
                for (int i = 0; i < GameScreen.objectCount; ++i) {
                    if (GameScreen.objects[i] != null && GameScreen.objects[i].kind == 3 && (GameScreen.objects[i].state == 0 || GameScreen.objects[i].state == 23) && boundsOverlap(this.bounds, GameScreen.objects[i].bounds)) {
                        this.setAction(63);
                        return;
                    }
                }

                // State 66 closes the loop back to 61.
                if (this.isLastFrame()) {
                    this.setAction(61);
                    break;
                }
                break;
        }
        case 68: {
                break;
        }
        case 69: {
                this.computeBounds();
                // State 69 repaints its bounds on every tick, not at a single frame, until it is
                // removed.
                this.paintArea(this.bounds, true);
                if (this.isLastFrame()) {
                    GameScreen.removeObject(this);
                    break;
                }
                break;
        }
        case 94:
        case 95:
        case 98: {
                // actorE's hitBox in state 74 or 93 ends this state: a linked sprite (linkId 0 or
                // more) has all its flags cleared, and this actor goes to 99 and is removed when
                // that animation ends.
                if (boundsOverlap(this.bounds, GameScreen.hero.hitBox) && (GameScreen.hero.state == 74 || GameScreen.hero.state == 93)) {
                    Actor linked;
                    if (this.linkId >= 0 && (linked = GameScreen.findObjectById(this.linkId)) != null) {
                        linked.flags = 0;
                    }
                    this.setAction(99);
                    break;
                }
                break;
        }
        case 99: {
                if (this.isLastFrame()) {
                    GameScreen.removeObject(this);
                    break;
                }
                break;
        }
        case 114: {
                this.computeBounds();
                // Captures actorE unless it is in 94, 24, 47, 54 or 117; leaving out 94 keeps an
                // actor that is already held from being captured again. actorE is placed 6 units
                // past posX and posY, stopped, given this actor as its target and set to 94.
                if (GameScreen.hero.state != 94 && GameScreen.hero.state != 24 && GameScreen.hero.state != 47 && GameScreen.hero.state != 54 && GameScreen.hero.state != 117 && boundsOverlap(GameScreen.hero.bounds, this.bounds)) {
                    GameScreen.hero.posX = this.posX + 6;
                    GameScreen.hero.posY = this.posY + 6;
                    GameScreen.hero.velocityX = (GameScreen.hero.velocityY = 0);
                    GameScreen.hero.target = this;
                    GameScreen.hero.setAction(94);
                    break;
                }
                break;
        }
        }
    }

    /**
     * Drives two scripted multi-phase actors through integer state machines, one called per tick for
     * each actor. Each update recomputes bounds, makes the actor the static focus, then switches on
     * state, usually waiting for isLastFrame before calling setAction for the next phase. Positions
     * are kept both as 8.8 fixed-point values and as whole pixels, velocities are 8.8, and the tile
     * grid is read in 20-pixel cells. Spawned actors are configured through the static spawned field
     * after each spawn call and then registered with GameScreen.addObject. Phases talk to the main
     * GameScreen.hero through applyAction, setAction and the shared struggleMeter.
     */


    // Raises the meter while the given input is held during player states 137, 122 or 156;
    // returns true once it reaches 40.
    private static boolean tickEscapeMeter(int mask) {
        // Any other player state clears the meter. State 19 then sees 0 on its next tick and runs
        // its release branch.
        if (GameScreen.hero.state != 137 && GameScreen.hero.state != 122 && GameScreen.hero.state != 156) {
            struggleMeter = 0;
            return false;
        }
        if (GameScreen.isKeyHeld(mask)) {
            // Example: in state 137, 5 held ticks take the meter from 0 to 40. In 156 with no
            // target it takes 8 ticks. From the 20 set in state 18, 3 ticks of 8 reach 44 and
            // return true.
            struggleMeter += GameScreen.hero.state == 156 && GameScreen.hero.target == null ? 5 : 8;
        } else {
            --struggleMeter;
        }
        if (struggleMeter < 0) {
            struggleMeter = 0;
        }
        return struggleMeter >= 40;
    }


    /**
     * Ensures a child exists and keeps it at the given spot and facing. The child is read right
     * after replaceState, so that call must leave child non-null.
     */
    private void spawnChild(int anim, boolean facing, int x, int y) {
        if (child == null) {
            replaceState(7, 6, anim, waitTimer - 1);
        }
        child.facingLeft = facing;
        child.posX = x;
        child.posY = y;
    }

    private void updateBoss() {
        // The target is resolved lazily from linkId. The line after setStandingOn reads target, so
        // that call must leave it set. An actor with linkId -1 and no target never updates.
        if (target == null) {
            if (linkId == -1) return;
            setStandingOn(GameScreen.findObjectById(linkId));
            hitPoints = target.posX;
        }
        computeBounds();
        focus = this;
        switch (state) {
            case 1: {
                if (!facesTarget(GameScreen.hero)) facingLeft = !facingLeft;
                handleHitResult();
                // Waits out counter (25 from state 3). Health of exactly 900 keeps the actor in
                // this idle state until the hero's first hit.
                if (counter-- > 0 || health == 900) break;
                facingLeft = hitPoints < posX;
                setAction(4);
                break;
            }
            case 2: {
                alternateId = health;
                if (!isLastFrame()) break;
                // Health under 90 starts the struggle with the player (18) instead of another
                // walk. The player is turned to face this actor.
                if (health < 90) {
                    if (!facesTarget(GameScreen.hero)) facingLeft = !facingLeft;
                    GameScreen.hero.facingLeft = !facingLeft;
                    setAction(18);
                    break;
                }
                facingLeft = hitPoints < posX;
                setAction(4);
                break;
            }
            case 3: {
                if (!isLastFrame()) break;
                counter = 25;
                setAction(1);
                break;
            }
            case 4: {
                velocityX = facingLeft ? -2048 : 2048;
                // Keeps walking while the next step (velocity >> 8 = 8 px) brings it no farther
                // from hitPoints. Example: posX 100, target 105: |108-105| = 3 <= 5, so it keeps
                // going. At 104, |112-105| = 7 > 1, so it snaps to 105.
                if (Math.abs(posX + (velocityX >> 8) - hitPoints) <= Math.abs(posX - hitPoints)) break;
                posX = hitPoints;
                posY -= 120;
                setAction(5);
                break;
            }
            case 5: {
                accelY = accelX = velocityY = velocityX = 0;
                if (!isLastFrame()) break;
                posX += facingLeft ? -90 : 90;
                counter = 15;
                // Number of charge passes. Each end of state 6/7 decrements it, and reaching 0
                // leads to the leap in state 8.
                hitFlag = GameCanvas.rand(1, 3);
                // Below 450 health the charge uses state 7 with a child effect (anim 8) that
                // follows the actor.
                setAction(health < 450 ? 7 : 6);
                if (state == 7) spawnChild(8, facingLeft, posX, posY);
                break;
            }
            case 7:
            case 6: {
                accelY = accelX = velocityY = velocityX = 0;
                if (facingLeft) {
                    // Pushes 10 px per tick while the tile at the leading edge, one row of
                    // 20-pixel cells, reads below 12.
                    if (GameScreen.getTile(bounds[0] / 20, posY / 20) < 12) posX -= 10;
                } else if (GameScreen.getTile(bounds[2] / 20, posY / 20) < 12) posX += 10;
                if (counter-- > 0) break;
                child = null;
                if (--hitFlag == 0) {
                    facingLeft = !facingLeft;
                    setAction(8);
                } else {
                    // Shifts back 90 px and enters state 9, which flips facing and steps 90 px the
                    // other way before charging again.
                    posX += facingLeft ? 90 : -90;
                    counter = 15;
                    setAction(9);
                }
                break;
            }
            case 8: {
                accelY = 1536;
                // Launch happens once, on frame 1 at frameTick 0: 3328 >> 8 = 13 px sideways and
                // -4352 >> 8 = -17 px vertically.
                if (frame == 1 && frameTick == 0) {
                    velocityX = facingLeft ? -3328 : 3328;
                    velocityY = -4352;
                }
                int targetX = previousAction == 7 ? target.posX : GameScreen.hero.posX;
                // Horizontal speed is dropped when the next step would overshoot the chosen x, so
                // the leap stops over that point instead of passing it.
                if (Math.abs(posX + (velocityX >> 8) - targetX) > Math.abs(posX - targetX)) velocityX = 0;
                if (!isLastFrame()) break;
                setAction(health < 450 ? 11 : 10);
                if (state == 11) spawnChild(9, facingLeft, posX, posY);
                break;
            }
            case 9: {
                accelY = accelX = velocityY = velocityX = 0;
                if (!isLastFrame()) break;
                facingLeft = !facingLeft;
                posX += facingLeft ? -90 : 90;
                setAction(health < 450 ? 7 : 6);
                if (state == 7) spawnChild(8, facingLeft, posX, posY);
                break;
            }
            case 11: {
                // Keeps the child on the actor, then continues into the case 10 code, where state
                // is still 11.
                spawnChild(9, facingLeft, posX, posY);
            }
            case 10: {
                accelY = 1536;
                int targetX = state == 11 ? target.posX : GameScreen.hero.posX;
                if (Math.abs(posX + (velocityX >> 8) - targetX) > Math.abs(posX - targetX)) velocityX = 0;
                // Contact while airborne hits the player with action 4.
                if (boundsOverlap(GameScreen.hero.bounds, bounds)) GameScreen.hero.applyAction(4, 0, 0, this);
                if (spawned != null) {
                    spawned.posX = posX;
                    spawned.posY = posY;
                }
                // Landing looks at the cell at posY and the two below it. Example: posY 57 (row 2)
                // is clear and row 3 is solid, so 57 + 20 = 77 becomes 77 / 20 * 20 + 1 = 61.
                if (GameScreen.getTile(posX / 20, posY / 20) >= 18 || GameScreen.getTile(posX / 20, posY / 20 + 1) >= 18 || GameScreen.getTile(posX / 20, posY / 20 + 2) >= 18) {
                    if (GameScreen.getTile(posX / 20, posY / 20) < 18) {
                        if (GameScreen.getTile(posX / 20, posY / 20 + 1) >= 18) {
                            posY += 20;
                        } else if (GameScreen.getTile(posX / 20, posY / 20 + 2) >= 18) {
                            posY += 40;
                        }
                    }
                    posY = posY / 20 * 20 + 1;
                    accelY = accelX = velocityY = velocityX = 0;
                    // A landing from state 11 spawns two actors at the landing point facing
                    // opposite ways, each fully reset and registered.
                    if (state == 11) {
                        child = null;
                        spawn(7, 6, 10, 201);
                        spawned.facingLeft = false;
                        spawned.fixedX = posX << 8;
                        spawned.fixedY = posY << 8;
                        spawned.posX = posX;
                        spawned.posY = posY;
                        spawned.accelY = 0;
                        spawned.velocityY = 0;
                        spawned.accelX = 0;
                        spawned.velocityX = 0;
                        spawned.computeBounds();
                        GameScreen.addObject(spawned);
                        spawn(7, 6, 10, 201);
                        spawned.facingLeft = true;
                        spawned.fixedX = posX << 8;
                        spawned.fixedY = posY << 8;
                        spawned.posX = posX;
                        spawned.posY = posY;
                        spawned.accelY = 0;
                        spawned.velocityY = 0;
                        spawned.accelX = 0;
                        spawned.velocityX = 0;
                        spawned.computeBounds();
                        GameScreen.addObject(spawned);
                    }
                    setAction(14);
                    break;
                }
                break;
            }
            case 14: {
                handleHitResult();
                if (!isLastFrame()) break;
                facingLeft = hitPoints < posX;
                setAction(4);
                break;
            }
            case 16: {
                health = 0;
                if (!isLastFrame()) break;
                setAction(17);
                break;
            }
            case 17: {
                // Flag 0x20 makes this run once; later ticks in state 17 do nothing.
                if ((flags & 0x20) != 0) break;
                focus = null;
                flags |= 0x40;
                flags |= 0x20;
                spawn(13, 12, 11, 201);
                spawned.facingLeft = false;
                // Mirrors the player's offset about this actor. Example: actor at 200, player at
                // 150 gives 250.
                spawned.posX = posX + (posX - GameScreen.hero.posX);
                spawned.posY = posY - 40;
                spawned.accelY = spawned.accelX = spawned.velocityY = spawned.velocityX = 0;
                spawned.computeBounds();
                GameScreen.addObject(spawned);
                break;
            }
            case 18: {
                if (!isLastFrame()) break;
                setAction(19);
                if (!GameScreen.hero.facesTarget(this)) GameScreen.hero.facingLeft = !GameScreen.hero.facingLeft;
                GameScreen.hero.setAction(156);
                // Freezes the player: all three motion values are zeroed.
                GameScreen.hero.accelX = (GameScreen.hero.velocityX = GameScreen.hero.velocityY = GameScreen.hero.accelX = 0);
                spawnCompanion(17, 35);
                struggleMeter = 20;
                break;
            }
            case 19: {
                // A meter that has drained to 0 pulls the player toward the actor at 16 px per
                // tick. Contact ends the hold with state 21 and player action 4.
                if (struggleMeter == 0) {
                    if (child != null) clearLinked();
                    GameScreen.hero.velocityX = posX > GameScreen.hero.posX ? 4096 : -4096;
                    if (boundsOverlap(bounds, GameScreen.hero.bounds)) {
                        setAction(21);
                        GameScreen.hero.applyAction(4, 0, 0, this);
                        GameScreen.hero.accelX = (GameScreen.hero.velocityX = GameScreen.hero.velocityY = GameScreen.hero.accelX = 0);
                    }
                } else if (tickEscapeMeter(65568)) {
                    setAction(20);
                }
                break;
            }
            case 20: {
                if (child != null) clearLinked();
                // Moves toward the player at 16 px per tick. On contact the actor goes to state
                // 16, which zeroes health, and the player gets action 53.
                velocityX = posX > GameScreen.hero.posX ? -4096 : 4096;
                if (boundsOverlap(bounds, GameScreen.hero.bounds)) {
                    velocityX = 0;
                    setAction(16);
                    GameScreen.hero.setAction(53);
                }
                break;
            }
            case 21: {
                if (!isLastFrame()) break;
                facingLeft = hitPoints < posX;
                setAction(4);
                break;
            }
            case 23: {
                if (!isLastFrame()) break;
                setAction(1);
            }
        }
    }

    private void updateSecondaryState() {
        // Bit 0x10 marks the actor as seen and is cleared again when state 27 finishes.
        if (isInView()) flags |= 0x10;
        computeBounds();
        focus = this;
        if (child != null && child.isLastFrame()) clearLinked();
        // Caps fall speed at 5120 (20 px per tick).
        if (velocityY > 5120) velocityY = 5120;
        if (heading == 0 && onGround) heading = GameScreen.hero.posY;
        boolean canJump = false;
        // Scans kind-4 actors that overlap this one. It records whether any of them sticks past
        // this actor's edge (canJump) and catches a kind-4 actor in state 38 as a trigger.
        for (int i = 0; i < GameScreen.objectCount; ++i) {
            if (GameScreen.objects[i] == null || GameScreen.objects[i].kind != 4 || !boundsOverlap(GameScreen.objects[i].bounds, bounds)) continue;
            if (GameScreen.objects[i].state == 38 && state != 37) {
                // Saves the current y so state 25 can restore it after the drop.
                blinkCount = posY;
                setAction(37);
                velocityY = 2560;
                accelY = 1536;
                accelX = velocityX = 0;
                continue;
            }
            if (GameScreen.objects[i].state == 38) continue;
            // Skips unless, facing left, the other right edge lies beyond ours, or, facing right,
            // the other left edge lies before ours.
            if (!facingLeft || bounds[2] >= GameScreen.objects[i].bounds[2]) if (facingLeft || bounds[0] <= GameScreen.objects[i].bounds[0]) continue;
            canJump = true;
        }
        switch (state) {
            case 24: {
                if (hitPoints == 0) {
                    setAction(33);
                    break;
                }
                if (!facesTarget(GameScreen.hero)) facingLeft = !facingLeft;
                handleHitResult();
                // Every 10th tick picks an attack by decade parity. Example: counter 9 becomes 10,
                // 10 / 10 = 1 is odd, so state 29 is chosen and counter becomes 15.
                if (++counter % 10 != 0) break;
                if (counter / 10 % 2 == 1) {
                    setAction(29);
                } else {
                    setAction(31);
                }
                counter += 5;
                break;
            }
            case 25: {
                velocityX = facingLeft ? -2304 : 2304;
                // Once off-screen after the drop, the actor returns to the saved y and faces
                // toward cameraX + 120. It also leaves the hitPoints = 1 mode.
                if (hitPoints == 1 && !isInView()) {
                    posY = blinkCount;
                    if (posX <= GameScreen.cameraX + 120) {
                        facingLeft = false;
                    } else {
                        facingLeft = true;
                    }
                    hitPoints = 0;
                    alternateId = health;
                    if (hitFlag == 1) flipCount = 0;
                    break;
                }
                if (hitPoints == 0 && canJump && isInView() && hitFlag == 0) {
                    facingLeft = !facingLeft;
                    velocityX = 0;
                    setAction(36);
                    break;
                }
                // In phase 1, with no attack in progress, the actor stops within 8 px of cameraX +
                // 120 to attack (state 34).
                if (hitPoints == 0 && hitFlag == 1 && attackVariant == 0 && posX >= GameScreen.cameraX + 120 - 8 && posX <= GameScreen.cameraX + 120 + 8) {
                    velocityX = 0;
                    setAction(34);
                    break;
                }
                if (hitPoints != 0 || hitFlag != 1 || attackVariant == 0) break;
                // After an attack, tile value 20 one row above the bottom at the leading edge
                // makes it turn (state 36) and resets attackVariant.
                if (!facingLeft || GameScreen.getTile(bounds[0] / 20, bounds[3] / 20 - 1) != 20) {
                    if (facingLeft) break;
                    if (GameScreen.getTile(bounds[2] / 20, bounds[3] / 20 - 1) != 20) break;
                }
                setAction(36);
                velocityX = 0;
                attackVariant = 0;
                break;
            }
            case 26: {
                if (!isLastFrame()) break;
                setAction(24);
                // Rounds counter down to a multiple of 10 so the next attack comes exactly 10
                // ticks later.
                counter -= counter % 10;
                break;
            }
            case 27: {
                // On frame 1 the linked sprite is reset above this actor. A spawn is placed 80 px
                // above the player.
                if (frame == 1) {
                    Actor linked;
                    if (linkId != -1 && (linked = GameScreen.findObjectById(linkId)) != null) {
                        linked.setAction(0);
                        linked.waitTimer = 200;
                        linked.facingLeft = false;
                        linked.posX = posX;
                        linked.posY = posY - 27;
                        linked.accelY = linked.velocityY = linked.accelX = linked.velocityX = 0;
                    }
                    spawn(12, 11, 28, 201);
                    spawned.facingLeft = true;
                    spawned.fixedX = GameScreen.hero.posX << 8;
                    spawned.fixedY = GameScreen.hero.posY - 80 << 8;
                    spawned.posX = GameScreen.hero.posX;
                    spawned.posY = GameScreen.hero.posY - 80;
                    spawned.accelY = spawned.velocityY = spawned.accelX = spawned.velocityX = 0;
                    GameScreen.addObject(spawned);
                }
                if (!isLastFrame()) break;
                focus = null;
                flags |= 0x40;
                // Clears only bit 0x10 (the in-view mark set on entry).
                flags &= 0xFFFFFFEF;
                break;
            }
            case 29:
            case 31: {
                handleHitResult();
                if (child == null) replaceState(7, 6, state == 29 ? 18 : 19, waitTimer - 1);
                child.facingLeft = facingLeft;
                child.posX = posX;
                child.posY = posY;
                // From 15, counter drops to 10 after 5 ticks, which moves 29 to 30 or 31 to 32.
                if ((--counter % 10) == 0 && (state == 29 || state == 31)) {
                    setAction(state + 1);
                    break;
                }
                break;
            }
            case 30:
            case 32: {
                if (!isLastFrame()) break;
                setAction(24);
                counter -= counter % 10;
                spawn(13, 12, 23, 201);
                spawned.facingLeft = facingLeft;
                // The spawn starts at hitBox's first two entries with 12 px per tick of horizontal
                // speed in the facing direction.
                spawned.fixedX = hitBox[0] << 8;
                spawned.fixedY = hitBox[1] << 8;
                spawned.posX = hitBox[0];
                spawned.posY = hitBox[1];
                spawned.accelY = spawned.accelX = spawned.velocityY = 0;
                spawned.velocityX = spawned.facingLeft ? -3072 : 3072;
                spawned.computeBounds();
                GameScreen.addObject(spawned);
                break;
            }
            case 33: {
                velocityX = facingLeft ? -2304 : 2304;
                if (facingLeft && GameScreen.getTile(bounds[0] / 20, bounds[3] / 20 - 1) == 20 || !facingLeft && GameScreen.getTile(bounds[2] / 20, bounds[3] / 20 - 1) == 20) {
                    setAction(36);
                    velocityX = 0;
                }
                // Drops a spawn every 6th global frame while walking, with a downward speed of 14
                // px per tick.
                if (GameCanvas.frameCounter % 6 != 0) break;
                spawn(13, 12, 22, 201);
                spawned.facingLeft = false;
                spawned.fixedX = hitBox[0] << 8;
                spawned.fixedY = hitBox[1] << 8;
                spawned.posX = hitBox[0];
                spawned.posY = hitBox[1];
                spawned.accelY = spawned.accelX = spawned.velocityX = 0;
                spawned.velocityY = 3584;
                spawned.computeBounds();
                GameScreen.addObject(spawned);
                break;
            }
            case 34: {
                if (child == null) replaceState(7, 6, 17, waitTimer - 1);
                child.facingLeft = facingLeft;
                child.posX = posX;
                child.posY = posY;
                if (!isLastFrame()) break;
                setAction(35);
                break;
            }
            case 35: {
                if (!isLastFrame()) break;
                spawn(13, 12, 24, 201);
                spawned.facingLeft = false;
                spawned.fixedX = hitBox[0] << 8;
                spawned.fixedY = hitBox[1] << 8;
                spawned.posX = hitBox[0];
                spawned.posY = hitBox[1];
                spawned.accelY = spawned.accelX = spawned.velocityX = 0;
                spawned.velocityY = 3584;
                spawned.computeBounds();
                GameScreen.addObject(spawned);
                ++attackVariant;
                // Repeats state 34 until attackVariant reaches 2, or 3 below 300 health.
                // attackVariant is not reset here, so state 25 then takes its wall-turn branch.
                if (attackVariant < 2 + (health < 300 ? 1 : 0)) {
                    setAction(34);
                    break;
                }
                if (GameCanvas.rand(0, 100) < 50) {
                    facingLeft = !facingLeft;
                }
                setAction(25);
                break;
            }
            case 36: {
                if (!isLastFrame()) break;
                // In phase 1 the turn is held for two extra last-frame checks before the next
                // phase is chosen.
                if (flipCount < 2 && hitFlag == 1) {
                    ++flipCount;
                    break;
                }
                // Above 600 health the actor goes back to dropping spawns (33). Otherwise it
                // enters phase 1 walking (25).
                if (health > 600) {
                    setAction(33);
                } else {
                    setAction(25);
                    hitFlag = 1;
                }
                facingLeft = !facingLeft;
                flipCount = 0;
                break;
            }
            case 37: {
                // Falls until tile 20 lies under its bottom-right corner and its bottom is below
                // both the player's top and cameraY + 240.
                if (GameScreen.getTile(bounds[2] / 20, bounds[3] / 20) != 20 || bounds[3] <= GameScreen.hero.bounds[1] || bounds[3] <= GameScreen.cameraY + 240)
                    break;
                setAction(38);
                velocityY = accelY = 0;
                posY = heading;
                hitPoints = 1;
                break;
            }
            case 38: {
                if (!isLastFrame()) break;
                // Counter 9 makes the first tick in state 24 reach 10 and choose state 29.
                counter = 9;
                setAction(24);
            }
        }
    }

    /**
     * Runs one actor as a per-tick state machine on state. setAction switches the state, and
     * isLastFrame gates most moves to the next state. think drives an opponent that chases, backs off,
     * attacks and dashes at GameScreen.hero, takes hits from its hitBox and steps health down
     * through Entity.healthThresholds. updateCollision, scanForTargets, updateChase and handleHold push,
     * carry, mount or hurt actorE. resolveContact reads linkId as a trigger type for the camera
     * target, camera limits or a warp. Positions are pixels over 20-pixel tiles, and linkId, rangeLimit,
     * blinkCount and counter change meaning from method to method.
     */

    /**
     * Runs one opponent tick. flag decides whether actorE's hitBox can hurt this actor at
     * the end of the tick. After the switch come, in order, the hit test, the proximity lock on
     * actorE, cooldown thresholds, the 17–19 time limit, idle drift and edge turning.
     */
    private void think() {
        if (isInView()) {
            flags |= 16;
        }
        boolean flag = false;
        boolean pursue = false;
        if (state != 22 && state != 14) {
            flag = true;
            pursue = true;
        }
        // Bounds must be fresh before any overlap test below.
        computeBounds();
        focus = this;
        // heroZone keeps this first reading for the whole tick; a few branches call
        // classifyTarget again instead.
        heroZone = classifyTarget();
        switch (state) {
            // State 1 only turns to face actorE; any nonzero heroZone moves it to state 4.
            case 1:
                flag = true;
                if (!facesTarget(GameScreen.hero)) {
                    facingLeft = !facingLeft;
                }
                if (heroZone != 0) {
                    setAction(4);
                }
                break;
            case 4:
                flag = true;
                // When the state-4 animation ends, pursue leads back to chasing in state 2.
                if (isLastFrame()) {
                    if (pursue) {
                        setAction(2);
                    } else {
                        accelY = 0;
                        accelX = 0;
                        velocityY = 0;
                        velocityX = 0;
                        if (GameCanvas.rand(0, 2) == 1) {
                            posX = GameScreen.hero.target.bounds[0];
                        } else {
                            posX = GameScreen.hero.target.bounds[2];
                        }
                        if (isSafeState(GameScreen.hero.state)) {
                            posY = GameScreen.hero.posY;
                        }
                        setAction(20);
                    }
                }
                break;
            case 13:
                // State 13 is the back-off state. At the arena edge (x below 100 or beyond
                // (GameScreen.mapWidth - 5) * 20, e.g. 700 when countE is 40) it charges forward in
                // state 5 instead of sharing the state-2 logic.
                if (posX < 100 || posX > (GameScreen.mapWidth - 5) * 20) {
                    velocityX = facingLeft ? -1024 : 1024;
                    setAction(5);
                    break;
                }
                // fall through
            case 2:
                flag = true;
                // Without ground, state 2 is restarted.
                if (classifyTarget() == 0) {
                    setAction(2);
                } else {
                    // Turns to face actorE; an actor backing off that has to turn drops to state 2
                    // and stops.
                    if (!facesTarget(GameScreen.hero)) {
                        if (state == 13) {
                            setAction(2);
                            velocityX = 0;
                        }
                        facingLeft = !facingLeft;
                    }
                    // Parsed as heroZone 6, or heroZone above 3 while in state 2. In that case
                    // the actor stops and picks state 5 or 13 at random.
                    if (heroZone == 6 || heroZone > 3 && state == 2) {
                        velocityX = 0;
                        if (GameCanvas.rand(0, 2) == 0) {
                            setAction(5);
                        } else {
                            setAction(13);
                        }
                    } else if (pursue) {
                        // State 13 moves at 512 against its facing, while state 2 advances at
                        // 1024.
                        if (state == 13) {
                            velocityX = facingLeft ? 512 : -512;
                        } else {
                            velocityX = facingLeft ? -1024 : 1024;
                        }
                    } else if (state == 13) {
                        if (GameCanvas.rand(0, 2) == 1) {
                            setAction(21);
                            velocityX = 0;
                        } else {
                            setAction(2);
                            velocityX = facingLeft ? -1024 : 1024;
                        }
                    } else {
                        accelY = 0;
                        accelX = 0;
                        velocityY = 0;
                        velocityX = 0;
                        if (Math.abs(GameScreen.hero.target.bounds[0] - posX) < Math.abs(GameScreen.hero.target.bounds[2] - posX)) {
                            posX = GameScreen.hero.target.bounds[0];
                        } else {
                            posX = GameScreen.hero.target.bounds[2];
                        }
                        if (isSafeState(GameScreen.hero.state)) {
                            posY = GameScreen.hero.posY;
                        }
                        setAction(20);
                    }
                    // Leaves state 13 once actorE is more than five 20-pixel columns away. Integer
                    // division makes that a gap of 120 or more, e.g. 130 / 20 = 6.
                    if (state == 13 && Math.abs((GameScreen.hero.posX - posX) / 20) > 5) {
                        setAction(2);
                    }
                }
                break;
            case 17:
                // States 17 to 19 form a rush cycle 17 → 18 → 19 → 17 with flag false, so actorE
                // cannot hurt the actor. The bestTime counter below ends the cycle after 100
                // ticks.
                flag = false;
                velocityX = facingLeft ? -1024 : 1024;
                if (boundsOverlap(bounds, GameScreen.hero.bounds)) {
                    GameScreen.hero.applyAction(4, 0, 0, this);
                }
                if (isLastFrame()) {
                    setAction(18);
                }
                break;
            case 18:
                velocityX = facingLeft ? -1024 : 1024;
                // fall through
            case 19:
                flag = false;
                if (boundsOverlap(hitBox, GameScreen.hero.bounds)) {
                    // actorE gets action 34 instead of 4 when it faces this actor, has a solid
                    // tile ahead and GameScreen.isKeyPressed(49412) holds.
                    if (GameScreen.hero.facesTarget(this) && GameScreen.hero.wallAhead() && GameScreen.isKeyPressed(49412)) {
                        GameScreen.hero.applyAction(34, 0, 0, this);
                    } else {
                        GameScreen.hero.applyAction(4, 0, 0, this);
                    }
                }
                if (isLastFrame()) {
                    // State 18 stops and moves to 19; state 19 goes back to 17.
                    if (state == 18) {
                        velocityX = 0;
                        setAction(19);
                    } else {
                        setAction(17);
                    }
                }
                break;
            case 21:
                if (isLastFrame()) {
                    // Starts a 90-tick pause in state 22.
                    counter = 90;
                    setAction(22);
                }
                break;
            case 22:
                --counter;
                // Stays in 22 while counter is positive and either actorE is in state 94 or
                // classifyTarget is not 1. Otherwise, or once the 90 ticks run out, it moves to
                // state 20.
                if (counter > 0 && (GameScreen.hero.state == 94 || classifyTarget() != 1)) {
                    break;
                }
                setAction(20);
                break;
            case 3:
                // Dashes at 2048 until posX passes rangeLimit in the facing direction. Then all
                // motion stops and the actor enters the state held in blinkCount, which is 11 when
                // the dash was started by state 10.
                velocityX = facingLeft ? -2048 : 2048;
                if (facingLeft ? posX < rangeLimit : posX > rangeLimit) {
                    velocityX = 0;
                    velocityY = 0;
                    accelY = 0;
                    accelX = 0;
                    setAction(blinkCount);
                }
                break;
            case 5:
                flag = true;
                // State 5 moves to 6 on its last frame. Otherwise it falls through and runs the
                // contact checks shared with states 7 and 8.
                if (isLastFrame()) {
                    setAction(6);
                    break;
                }
                // fall through
            case 6:
                flag = true;
                if (isLastFrame()) {
                    // A roll below 2 picks state 7, 2 or 3 picks 8, and 4 or more picks 13 and
                    // leaves. States 7 and 8 also set scroll position 12 and refresh bounds, so
                    // the contact test below uses the new pose.
                    int roll = GameCanvas.rand(0, 10);
                    if (roll < 2) {
                        setAction(7);
                        GameScreen.playSoundOnce(12);
                        computeBounds();
                    } else {
                        if (roll >= 4) {
                            setAction(13);
                            break;
                        }
                        setAction(8);
                        GameScreen.playSoundOnce(12);
                        computeBounds();
                    }
                }
                // fall through
            case 7:
            case 8:
                flag = true;
                // States 5 and 6 keep their velocity through this shared block; 7 and 8 stand
                // still.
                if (state == 7 || state == 8) {
                    velocityX = 0;
                }
                // On contact, actorE takes action 34 (only from states 5 or 6, when facing this
                // actor with a solid tile ahead and 49412 pressed). It takes 20 when isFollowState
                // accepts its state, and 4 otherwise.
                if (boundsOverlap(hitBox, GameScreen.hero.bounds)) {

                    if (frameHold == 0) {
                        queueAction(3);
                    }
                    if ((state == 5 || state == 6) && GameScreen.hero.facesTarget(this) && GameScreen.hero.wallAhead()
                            && GameScreen.isKeyPressed(49412)) {
                        GameScreen.hero.applyAction(34, 0, 0, this);
                    } else if (isFollowState(GameScreen.hero.state)) {
                        GameScreen.hero.applyAction(20, 0, 0, this);
                    } else {
                        GameScreen.hero.applyAction(4, 0, 0, this);
                    }
                }
                if (isLastFrame()) {
                    // Within 120 pixels of actorE the actor backs off in state 13; otherwise it
                    // advances in state 2.
                    if (Math.abs(posX - GameScreen.hero.posX) < 120) {
                        velocityX = facingLeft ? 512 : -512;
                        setAction(13);
                    } else {
                        velocityX = facingLeft ? -1024 : 1024;
                        setAction(2);
                    }
                }
                break;
            case 10:
                // linkId holds health as of the last dash. Once more than 360 has been lost since
                // then, e.g. 900 down to 500, it records the new health and dashes to
                // actorE.target.target's x in state 3, ending in state 11.
                if (linkId - health > 360) {
                    linkId = health;
                    if (GameScreen.hero.target != null && GameScreen.hero.target.target != null) {
                        rangeLimit = GameScreen.hero.target.target.posX;
                        blinkCount = 11;
                        setAction(3);
                        break;
                    }
                }
                if (isLastFrame()) {
                    setAction(2);
                }
                break;
            case 9:
                // State 9, entered on a blocked hit, returns to chasing.
                if (isLastFrame()) {
                    setAction(2);
                }
                break;
            case 14:
                // Death: the last frame sets bit 64, switches to screen 15 and drops focus.
                if (isLastFrame()) {
                    flags |= 64;
                    GameScreen.changeState(15);
                    focus = null;
                }
                break;
            case 11:
                // State 11 attacks with flag off, and when it ends it starts the 17–19 rush.
                flag = false;
                if (boundsOverlap(hitBox, GameScreen.hero.bounds)) {
                    if (frameHold == 0) {
                        queueAction(3);
                    }
                    if (GameScreen.hero.facesTarget(this) && GameScreen.hero.wallAhead() && GameScreen.isKeyPressed(49412)) {
                        GameScreen.hero.applyAction(34, 0, 0, this);
                    } else if (isFollowState(GameScreen.hero.state)) {
                        GameScreen.hero.applyAction(20, 0, 0, this);
                    } else {
                        GameScreen.hero.applyAction(4, 0, 0, this);
                    }
                }
                if (isLastFrame()) {
                    setAction(17);
                }
                break;
            case 12:
                if (boundsOverlap(hitBox, GameScreen.hero.bounds)) {
                    if (frameHold == 0) {
                        queueAction(3);
                    }
                    if (GameScreen.hero.facesTarget(this) && GameScreen.hero.wallAhead() && GameScreen.isKeyPressed(49412)) {
                        GameScreen.hero.applyAction(34, 0, 0, this);
                    } else if (isFollowState(GameScreen.hero.state)) {
                        GameScreen.hero.applyAction(20, 0, 0, this);
                    } else {
                        GameScreen.hero.applyAction(4, 0, 0, this);
                    }
                }
                // State 12 ends in the state-22 pause.
                if (isLastFrame()) {
                    setAction(22);
                }
                break;
            default:
                break;
        }
        // Compares randomRange(health, 900) with randomRange(0, 900), so the lower health is, the
        // likelier a block becomes. A block sends actorE to 11 and this actor to 9. Otherwise
        // damageTable[menuIndex] is subtracted and the actor dies in 14 or flinches in 10.
        if (flag && boundsOverlap(bounds, GameScreen.hero.hitBox)) {
            if (GameCanvas.rand(health, 900) < GameCanvas.rand(0, 900)) {
                GameScreen.hero.setAction(11);
                setAction(9);
            } else {
                health -= damageTable[GameScreen.difficulty];
                if (health <= 0) {
                    setAction(14);
                    GameScreen.playSoundOnce(15);
                } else {
                    setAction(10);
                    GameScreen.playSoundOnce(15);
                }
            }
        }

        // Applies inside the 240 pixels right of cameraX, within 80 pixels vertically, in a state
        // below 17 other than 0, 11, 12, 14 and 22. actorE then gets action 32 and countV is held
        // at 60; outside these conditions countV resets to 0.
        if (posX < GameScreen.cameraX + 240 && posX > GameScreen.cameraX && state < 17 && state != 11 && state != 0 && state != 22 && state != 12
                && state != 14 && Math.abs(posY - GameScreen.hero.posY) < 80) {
            GameScreen.hero.applyAction(32, 0, 0, this);
            GameScreen.countV = 60;
            // If actorE faces away, it is turned round and input is cleared. This actor's own
            // motion is zeroed before actorE.handleAirInput runs.
            if (!GameScreen.hero.facesTarget(this)) {
                GameScreen.hero.facingLeft = !GameScreen.hero.facingLeft;
                GameScreen.clearKeyState();
                accelY = 0;
                accelX = 0;
                velocityY = 0;
                velocityX = 0;
                GameScreen.hero.handleAirInput();
            }
        } else {
            GameScreen.countV = 0;
        }
        if (heroZone == 6 && state != 14) {
            stompRivals();
        }
        // Entity.healthThresholds holds health thresholds walked in order by GameScreen.cooldown. Each
        // one fires once, when health reaches it or drops below, and starts the state-11 attack;
        // the length check stops after the last entry. Example: with {600, 300}, health 580 moves
        // the index from 0 to 1, and health 290 moves it to 2.
        if (GameScreen.cooldown < Entity.healthThresholds.length && health - Entity.healthThresholds[GameScreen.cooldown] <= 0) {
            GameScreen.cooldown++;
            setAction(11);
            GameScreen.playSoundOnce(12);
            velocityX = 0;
            // Screen 21 opens only when av flag 32 is clear and setText succeeds.
            if (GameScreen.isHintClear(32) && GameScreen.showText(2, 8, 5, 5)) {
                GameScreen.changeState(21);
            }
        }
        // GameScreen.bestTime counts ticks spent in states 17 to 19; at 100 it resets and sends the
        // actor to 13. Unlike the cooldown branch, this one also sets av flag 32 after its text.
        if (state >= 17 && state <= 19) {
            if (++GameScreen.bestTime >= 100) {
                GameScreen.bestTime = 0;
                setAction(13);
                if (GameScreen.isHintClear(32) && GameScreen.showText(2, 8, 7, 7)) {
                    GameScreen.changeState(21);
                    GameScreen.addHintFlags(32);
                }
            }
        }
        // Without ground the actor drifts 4 pixels a tick in its facing direction, except in state
        // 11.
        if (classifyTarget() == 0 && state != 11) {
            posX += facingLeft ? -4 : 4;
        }
        // Turns round at the same arena edges that state 13 uses.
        if (posX <= 100 && facingLeft || posX >= (GameScreen.mapWidth - 5) * 20 && !facingLeft) {
            facingLeft = !facingLeft;
        }
    }

    /**
     * linkId selects the trigger's job: 0 to 2 set the camera target, 3 warps, and 10 to 13 set
     * the left, right, top and bottom camera limits. Past the limit reset, nothing runs unless
     * bounds overlap GameScreen.viewRect.
     */
    private void resolveContact() {
        int collisionIndex = this.linkId;
        // Any limit still equal to this trigger's edge is cleared on every call. Cases 10 to 13
        // set it again only while contact holds, so the limit lasts only as long as the contact.
        if (collisionIndex == 10 && this.bounds[0] == GameScreen.camMinX) {
            GameScreen.camMinX = 0;
        }
        if (collisionIndex == 11 && this.bounds[2] == GameScreen.camMaxX) {
            GameScreen.camMaxX = 0;
        }
        if (collisionIndex == 12 && this.bounds[1] == GameScreen.camMinY) {
            GameScreen.camMinY = 0;
        }
        if (collisionIndex == 13 && this.bounds[3] == GameScreen.camMaxY) {
            GameScreen.camMaxY = 0;
        }
        if (!boundsOverlap(this.bounds, GameScreen.viewRect)) {
            return;
        }
        Actor subject = GameScreen.hero;
        // subject is null while bit 32 of actorE.mode is set.
        if ((GameScreen.hero.mode & 32) != 0) {
            subject = null;
        }
        // Type 1 also needs actorE inside hitBox.
        if (collisionIndex == 1 && !boundsOverlap(subject.bounds, this.hitBox)) {
            return;
        }
        switch (collisionIndex) {
            case 0:
            case 2:
                // Standing inside the trigger, unless actorE is in state 81, makes it the camera
                // target; leaving actorB's box clears the target. When the sprite named by
                // actorB.alternateId passes isSafeLanding, the target is cleared and the trigger
                // removes itself.
                if (boundsOverlap(subject.bounds, this.bounds) && subject.state != 81) {
                    GameScreen.setClampTarget(this);
                } else if (GameScreen.clampActor != null && !boundsOverlap(subject.bounds, GameScreen.clampActor.bounds)) {
                    GameScreen.clearBounds();
                }
                if (boundsOverlap(subject.bounds, this.bounds) && GameScreen.clampActor != null
                        && GameScreen.findObjectById(GameScreen.clampActor.alternateId) != null
                        && isSafeLanding(GameScreen.findObjectById(GameScreen.clampActor.alternateId))) {
                    GameScreen.clearBounds();
                    GameScreen.removeObject(this);
                    return;
                }
                break;
            case 1:
                // Type 1 takes the camera target only if none is set. findSpriteByKind is not
                // null-checked here, and isSafeLanding treats null as true, so a missing sprite
                // also removes the trigger.
                if (GameScreen.clampActor == null && boundsOverlap(subject.bounds, this.hitBox)) {
                    GameScreen.setClampTarget(this);
                }
                if (GameScreen.clampActor != null && isSafeLanding(GameScreen.findObjectById(GameScreen.clampActor.alternateId))) {
                    GameScreen.clearBounds();
                    GameScreen.removeObject(this);
                }
                break;
            case 3:
                if (boundsOverlap(subject.bounds, this.bounds)) {
                    // The right and bottom edges of hitBox, taken relative to the trigger's
                    // position, give an offset subtracted from warpActor's position. A zero offset
                    // leaves warpX or warpY as it was, and the trigger then removes itself.
                    // Example: hitBox[2] 140 and posX 100 with warpActor at 500 give warpX
                    // 460.
                    if (this.hitBox[2] - posX != 0) {
                        GameScreen.warpX = GameScreen.warpActor.posX - (this.hitBox[2] - posX);
                    }
                    if (this.hitBox[3] - posY != 0) {
                        GameScreen.warpY = GameScreen.warpActor.posY - (this.hitBox[3] - posY);
                    }
                    GameScreen.removeObject(this);
                    return;
                }
                break;
            case 10: {
                if (boundsOverlap(this.bounds, GameScreen.viewRect) && boundsOverlap(this.hitBox, subject.bounds)) {
                    GameScreen.camMinX = bounds[0];
                    // With deathTimer 1 the limit is a hard wall. An actorE within 20 pixels,
                    // facing left outside state 13 or facing right in state 13, is stopped and
                    // placed 20 pixels inside camMinX.
                    if (this.deathTimer == 1 && GameScreen.hero.posX <= GameScreen.camMinX + 20
                            && (GameScreen.hero.facingLeft && GameScreen.hero.state != 13
                                    || !GameScreen.hero.facingLeft && GameScreen.hero.state == 13)) {
                        GameScreen.hero.velocityX = 0;
                        GameScreen.hero.posX = GameScreen.camMinX + 20;
                    }
                }
                break;
            }
            case 11: {
                if (boundsOverlap(this.bounds, GameScreen.viewRect) && boundsOverlap(this.hitBox, subject.bounds)) {
                    GameScreen.camMaxX = bounds[2];
                    // The right wall checks only facing right, with no state-13 case.
                    if (this.deathTimer == 1 && GameScreen.hero.posX >= GameScreen.camMaxX - 20
                            && !GameScreen.hero.facingLeft) {
                        GameScreen.hero.velocityX = 0;
                        GameScreen.hero.posX = GameScreen.camMaxX - 20;
                    }

                }
                break;
            }
            case 12: {
                if (boundsOverlap(this.bounds, GameScreen.viewRect) && boundsOverlap(this.hitBox, subject.bounds)) {
                    // The top and bottom limits never clamp actorE.
                    GameScreen.camMinY = bounds[1];
                }
                break;
            }
            case 13: {
                if (boundsOverlap(this.bounds, GameScreen.viewRect) && boundsOverlap(this.hitBox, subject.bounds)) {
                    GameScreen.camMaxY = bounds[3];
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * True for null, and for these kind/state pairs: 6 in 6, 9 in 0, 16 of rank 0 in 17, and 16 of
     * rank 1 in 27.
     */
    private static boolean isSafeLanding(Actor other) {
        if (other == null) {
            return true;
        }
        if (other.kind == 6 && other.state == 6) {
            return true;
        }
        if (other.kind == 9 && other.state == 0) {
            return true;
        }
        if (other.kind == 16 && other.rank == 0 && other.state == 17) {
            return true;
        }
        return (other.kind == 16 && other.rank == 1 && other.state == 27);
    }

    /**
     * Checks the column one ahead in the facing direction, across the three tile rows above the
     * actor's own; tile values of 12 or more count as solid. Example: posX 65 facing right with
     * posY 100 checks column 4, rows 4, 3 and 2.
     */
    private boolean hasCeilingAbove() {
        int col = posX / 20 + (facingLeft ? -1 : 1);
        for (int dy = 1; dy <= 3; ++dy) {
            if (GameScreen.getTile(col, posY / 20 - dy) >= 12) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the actor's own tile cell holds value 2.
     */
    boolean onSpecialTile() {
        if (GameScreen.getTile(posX / 20, posY / 20) == 2) return true;
        return false;
    }

    /**
     * True when the tile one column ahead in the actor's own row is 12 or more.
     */
    boolean wallAhead() {
        int nextX = posX / 20 + (facingLeft ? -1 : 1);
        if (GameScreen.getTile(nextX, posY / 20) >= 12) return true;
        return false;
    }

    /**
     * Runs one tick of an actor that actorE can be pushed by, mounted on and carried by. It
     * handles slopes, pushing, carrying, mounting and hazards. States 5, 6, 10, 11 and 12 return
     * from the switch before the mount and hazard checks.
     */
    private void updateCollision() {
        if (distance <= 0) {
            flags |= 0x10;
        }
        heroZone = classifyTarget();
        // The tile under the bottom edge turns horizontal speed into downward speed: half of
        // velocityX on tiles 14 and 15, and (-velocityX) >> 1 on 16 and 17. Negative results are
        // clamped to 0, so velocityX 1024 gives 512 on tile 14 and 0 on tile 16.
        int tileBelow = GameScreen.getTile(posX, (bounds[3] + 1) / 20);
        if (tileBelow == 14 || tileBelow == 15) {
            velocityY = velocityX >> 1;
        } else if (tileBelow == 17 || tileBelow == 16) {
            velocityY = -velocityX >> 1;
        }
        if (velocityY < 0) {
            velocityY = 0;
        }
        // Pushes actorE out by the actor's width while keeping it on the side it is already on;
        // e.g. bounds 100–140, posX 120 and actorE at 130 put actorE at 160. This is skipped
        // while actorE is in state 117 or 118.
        if (heroZone == 6 && state == 2 && GameScreen.hero.state != 118 && GameScreen.hero.state != 117) {
            GameScreen.hero.posX = posX + (GameScreen.hero.posX > posX ? bounds[2] - bounds[0] : bounds[0] - bounds[2]);
        }
        switch (state) {
            // States 7 and 9 carry actorE, pinned 25 or 45 pixels above posY.
            case 7:
                GameScreen.hero.posX = posX;
                GameScreen.hero.posY = posY - 25;
                break;
            case 9:
                GameScreen.hero.posX = posX;
                GameScreen.hero.posY = posY - 45;
                break;
            case 6:
            // These states set the shared armed flag, clear bit 0x10 and release actorE from state
            // 117 via startKnockback(0).
            case 12:
                armed = true;
                flags &= ~0x10;
                if (GameScreen.hero.state == 117) {
                    GameScreen.hero.startKnockback(0);
                }
                return;
            case 11:
                if (isLastFrame()) {
                    setAction(12);
                }
                return;
            case 0:
            case 2:
                // States 0 and 2 swap at each animation end.
                if (isLastFrame()) {
                    if (state == 2) {
                        setAction(0);
                    } else {
                        setAction(2);
                    }
                }
                // bossDefeated is consumed here: it and climbing are cleared, subState resets and
                // screen 12 is shown.
                if (bossDefeated) {
                    climbing = false;
                    bossDefeated = false;
                    GameScreen.cursorIndex = 0;
                    GameScreen.changeState(12);
                }
                break;
            case 5:
            case 10:
                velocityX = 0;
                if (isLastFrame()) {
                    // When GameScreen.levelIndex is 6, spawn runs and the static spawned is placed
                    // 40 pixels above, facing right, at rest, with fresh bounds, and added as a
                    // sprite. The actor then enters state 6, actorF is cleared and the sprites are
                    // notified.
                    if (GameScreen.levelIndex == 6) {
                        spawn(15, 14, 18, 201);
                        spawned.facingLeft = false;
                        spawned.posX = posX;
                        spawned.posY = posY - 40;
                        spawned.velocityX = spawned.accelY = spawned.accelX = spawned.velocityY = 0;
                        spawned.computeBounds();
                        GameScreen.addObject(spawned);
                    }
                    setAction(6);
                    GameScreen.actorF = null;
                    armed = true;
                    GameScreen.notifySprites(this);
                }
                return;
            default:
                break;
        }
        // Mounts actorE when it is in state 26, 24, 47 or 39 and its bottom is above (bounds[1] +
        // bounds[3]) >> 1. actorE is set to 117, stopped, centred 16 pixels below the top edge,
        // and its fixed-point fields are rebuilt with << 8 so later motion starts from the snapped
        // spot. States 8 and above then go to 9; below 8, holding 65568 picks 7.
        if (state != 5 && state != 9 && heroZone == 6 && (GameScreen.hero.state == 26 || GameScreen.hero.state == 24 || GameScreen.hero.state == 47 || GameScreen.hero.state == 39) && GameScreen.hero.bounds[3] < bounds[1] + bounds[3] >> 1) {
            GameScreen.hero.setAction(117);
            carryTicks = 0;
            velocityY = 0;
            velocityX = 0;
            GameScreen.hero.velocityX = GameScreen.hero.velocityY = GameScreen.hero.accelX = GameScreen.hero.accelY = 0;
            GameScreen.hero.posY = bounds[1] + 16;
            GameScreen.hero.posX = bounds[0] + bounds[2] >> 1;
            GameScreen.hero.fixedY = GameScreen.hero.posY << 8;
            GameScreen.hero.fixedX = GameScreen.hero.posX << 8;
            if (state >= 8) {
                setAction(9);
            } else if (GameScreen.isKeyHeld(65568)) {
                setAction(7);
            }
        }
        // && binds first, so a kind-17 target of actorE overlapping this actor counts like a
        // hazard or a crush. States 8 and up go to 10; others go to 5 with scroll position 10.
        if (isInHazard() || isCrushed() || GameScreen.hero.target != null
                && GameScreen.hero.target.kind == 17 && boundsOverlap(GameScreen.hero.target.bounds, bounds)) {
            if (state >= 8) {
                setAction(10);
            } else {
                setAction(5);
                GameScreen.playSoundOnce(10);
            }
        }
    }

    /**
     * Runs one tick of an actor that launches forward on contact with actorE. A kind-8 actor in
     * state 3 overlapping it among the first objectCount objects freezes the tick: waitTimer
     * becomes actorE.waitTimer + 1 and nothing else runs.
     */
    private void scanForTargets() {
        dirty = true;
        int i = 0;
        while (i < GameScreen.objectCount) {
            if (GameScreen.objects[i] != null && GameScreen.objects[i].kind == 8 && GameScreen.objects[i].state == 3 && boundsOverlap(bounds, GameScreen.objects[i].bounds)) {
                waitTimer = GameScreen.hero.waitTimer + 1;
                return;
            }
            ++i;
        }
        switch (state) {
            // State 0 rests, and its last frame sets bit 0x40.
            case 0: {
                velocityX = 0;
                bonusActive = boundsOverlap(GameScreen.hero.bounds, bounds);
                if (isLastFrame()) {
                    flags |= 0x40;
                }
                break;
            }
            case 2: {
                velocityX = 0;
                bonusActive = boundsOverlap(GameScreen.hero.bounds, bounds);
                // counter counts down every tick in state 2. Once it is 0 or below while actorE
                // overlaps, the actor launches at 768 into state 1.
                if (boundsOverlap(GameScreen.hero.bounds, bounds) && counter <= 0) {
                    velocityX = facingLeft ? -768 : 768;
                    setAction(1);
                }
                --counter;
                break;
            }
            case 1: {
                bonusActive = boundsOverlap(GameScreen.hero.bounds, bounds);
                // accelX becomes +5 facing left or -5 facing right once speed is 768 or less. At
                // 192 or less the actor returns to state 2 with a 20-tick wait.
                if (Math.abs(velocityX) <= 768) {
                    accelX = facingLeft ? 5 : -5;
                }
                if (Math.abs(velocityX) <= 192) {
                    setAction(2);
                    counter = 20;
                }
                // waitTimer values 98 and 99 mark contact; 101 marks no contact.
                if (boundsOverlap(GameScreen.hero.bounds, bounds)) {
                    GameScreen.hero.waitTimer = 98;
                    waitTimer = 99;
                } else {
                    GameScreen.hero.waitTimer = 101;
                }
                // Stops in state 0 past rangeLimit going left, past blinkCount going right, or when
                // hasCeilingAbove finds a solid tile.
                if (facingLeft && posX <= rangeLimit || !facingLeft && posX >= blinkCount || hasCeilingAbove()) {
                    setAction(0);
                }
                break;
            }
        }
        // Without contact the actor halts at a solid tile one column ahead and two rows up. With
        // contact, actorE gets action 31 every tick.
        if (!bonusActive) {
            if (GameScreen.getTile(posX / 20 + (facingLeft ? -1 : 1), posY / 20 - 2) >= 12) {
                velocityX = 0;
            }
        } else {
            GameScreen.hero.applyAction(31, 0, 0, null);
        }
    }

    /**
     * State 11 stays indefinitely. Any other state removes the sprite when its animation ends, and
     * state 10 first refreshes bounds and hits actorE with action 4 on contact.
     */
    private void handleHold() {
        if (state != 11) {
            if (state == 10) {
                computeBounds();
                if (boundsOverlap(bounds, GameScreen.hero.bounds)) {
                    GameScreen.hero.applyAction(4, 0, 0, this);
                }
            }
            if (isLastFrame()) {
                GameScreen.removeObject(this);
            }
        }
    }

    /**
     * True when a is on the side the actor faces. A target at the same x counts as being on the
     * right.
     */
    boolean facesTarget(Actor a) {
        if (a.posX < posX == facingLeft) {
            return true;
        }
        return false;
    }

    /**
     * Faces actorE and holds countV at 60, then branches on the heroZone left by the last
     * classifyTarget call; it is not recomputed here.
     */
    private void updateChase() {
        flags |= 16;
        GameScreen.countV = 60;
        facingLeft = GameScreen.hero.posX < posX;
        int dx = Math.abs(GameScreen.hero.posX - posX);
        int dy = Math.abs(GameScreen.hero.posY - posY);
        // On heroZone 0, a gap over 360 across or 50 vertically starts a 60-tick wait in state
        // 27. When that runs out, or the actor leaves view, it gives up: bit 0x10 is cleared,
        // countV and mode reset, and it returns to 3 if charging, else 2.
        if (heroZone == 0 && (dx > 360 || dy > 50)) {
            if (counter == 0) {
                counter = 60;
                setAction(27);
                return;
            }
            --counter;
            if (counter <= 0 || !isInView()) {
                flags &= ~0x10;
                GameScreen.countV = 0;
                mode = 0;
                if (charging) {
                    setAction(3);
                } else {
                    setAction(2);
                }
                charging = false;
                return;
            }
        } else if (heroZone == 6) {
            setAction(27);
            // Post-decrement: a counter of 0 launches this tick and leaves -1.
            if (counter-- <= 0) {
                launch(15, 11, attackVariant);
            }
        } else if (heroZone == 5) {
            if (climbTicks++ <= 0) {
                climbTicks = 1;
            }
            // Uses a strict <, so with counter 0 this branch launches one tick later than
            // heroZone 6.
            if (counter-- < 0) {
                launch(15, 11, attackVariant);
            } else {
                setAction(27);
            }
        } else if (heroZone == 2) {
            if (counter-- <= 0) {
                setAction(26);
            }
        } else if (heroZone == 1) {
            setAction(4);
        }
    }

    /**
     * Speed is always 2048 toward the facing side. wounded picks 15 or 11, otherwise 16 or 12, with
     * 15 and 16 chosen when facingFlag is 1.
     */
    private void launch(int speed, int animIndex, int facingFlag) {
        velocityX = facingLeft ? -2048 : 2048;
        if (wounded) {
            setAction(facingFlag == 1 ? 15 : 11);
        } else {
            setAction(facingFlag == 1 ? 16 : 12);
        }
    }

    /**
     * The animFrame parameter lowers child's y from cameraY + 160. child is
     * set facing right at cameraX + 120 after replaceState.
     */
    void spawnCompanion(int spriteIndex, int animFrame) {
        replaceState(12, 11, spriteIndex, 302);
        child.facingLeft = false;
        child.posX = GameScreen.cameraX + 120;
        child.posY = GameScreen.cameraY + 160 - animFrame;
    }

    /**
     * A kind-17 target lends its position. Otherwise posY goes to the middle of the 20-pixel row
     * holding the top edge, e.g. bounds[1] 47 gives 50.
     */
    private void snapToFloor() {
        if (target != null && target.kind == 17) {
            posX = target.posX;
            posY = target.posY;
        } else {
            posY = bounds[1] / 20 * 20 + 10;
        }
    }

    /**
     * When actorE's hitBox overlap this actor, actorE queues action 2, this actor loses 250
     * health, sets scroll position 10 and enters state 41, and the caller gets true.
     */
    private boolean tryAttack() {
        if (boundsOverlap(GameScreen.hero.hitBox, bounds)) {
            GameScreen.hero.queueAction(2);
            health -= 250;
            GameScreen.playSoundOnce(10);
            setAction(41);
            return true;
        }
        return false;
    }
    /**
     * True when a tile of 12 or more lies in the actor's column at the row of its top edge, so
     * the box is pressed into solid ground.
     */
    private boolean isCrushed() {
        return GameScreen.getTile(posX / 20, bounds[1] / 20) >= 12;
    }

    /*
     * Drives the per-frame behaviour of level objects that deal with GameScreen.hero. These objects carry,
     * launch, capture or hold the player, act as occupied switches that trigger a linked actor, fall
     * and snap to the tile grid, or remove themselves once an animation ends. Every routine dispatches
     * on state and reads and writes the player's position, velocity, target and action directly. It
     * advances itself with setAction, often once isLastFrame reports the animation done. Linked actors
     * are found by kind through linkId and changed through their flag bits, and positions divided by
     * 20 give the tile indices used with GameScreen.getTile. steerAndDraw shares the static pendingActor and
     * bottomTile and needs canvas set before it draws.
     */

   /**
    * Acts only when the player carries nothing or carries an actor in state 20 to 25. The bounce
    * needs the carried actor to overlap this one and move toward it or stand still: velocityX
    * times its offset from this actor is then at most zero, e.g. offset +30 with velocityX -1024.
    * A hitBox hit ends in states 26 and 30 and returns true, and both tests can fire in one call.
    */
   private boolean checkTargetContact() {
      if (GameScreen.hero.target == null || GameScreen.hero.target.state < 26 && GameScreen.hero.target.state >= 20) {
         if (GameScreen.hero.target != null && GameScreen.hero.target.state != 25 && boundsOverlap(GameScreen.hero.target.bounds, this.bounds) && GameScreen.hero.target.velocityX * (GameScreen.hero.target.posX - this.posX) <= 0 && this.isNearTarget()) {
            // bounce the carried object back with a quarter more speed
            GameScreen.hero.target.velocityX += GameScreen.hero.target.velocityX >> 2;
            // Reversing after the increase turns an incoming 1024 into -1280.
            GameScreen.hero.target.velocityX = -GameScreen.hero.target.velocityX;
            this.setAction(40);
            // The carried state is 20 to 24 here, since 25 was excluded above, so the next state
            // stays below 26.
            GameScreen.hero.target.setAction(GameScreen.hero.target.state + 1);
         }

         if (GameScreen.hero.target != null && boundsOverlap(GameScreen.hero.target.hitBox, this.bounds)) {
            GameScreen.hero.target.setAction(26);
            this.setAction(30);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Does nothing when a child already exists, so repeated calls keep the first child where it is;
    * otherwise the new child is placed at x, y facing right.
    */
   void spawnChild(int kind, int x, int y) {
      if (this.child == null) {
         this.replaceState(12, 11, 8, 302);
         this.child.posX = x;
         this.child.posY = y;
         this.child.facingLeft = false;
      }

   }

   /**
    * Recomputes bounds, then samples the tile row one unit below the bottom edge at the left and
    * right edge columns; a tile value of 12 or more at either counts. E.g. left 40, right 79,
    * bottom 59 checks columns 2 and 3 in row 3.
    */
   private boolean isStuckInWall() {
      this.computeBounds();
      int tl = GameScreen.getTile(this.bounds[0] / 20, (this.bounds[3] + 1) / 20);
      int tr = GameScreen.getTile(this.bounds[2] / 20, (this.bounds[3] + 1) / 20);
      return tl >= 12 || tr >= 12;
   }

   /**
    * Only state 0 does anything: while blockInput is set and this actor touches the player, it
    * stays registered as the player's partner and refreshes the player's waitTimer on every call.
    */
   private void updateGrabState() {
      switch(this.state) {
      case 0:
         if (Actor.blockInput && boundsOverlap(this.bounds, GameScreen.hero.bounds)) {
            Actor.heroPartnered = true;
            GameScreen.hero.partner = this;
            GameScreen.hero.waitTimer = this.waitTimer - 2;
            return;
         } else {
            // Only the registered partner undoes the registration, so another state 0 actor out of
            // reach never clears a partner it does not own.
            if (GameScreen.hero.partner == this) {
               Actor.heroPartnered = false;
               GameScreen.hero.partner = null;
               GameScreen.hero.waitTimer = 100;
            }

            return;
         }
      default:
      }
   }

   /**
    * Cycles 234, 233, 235 and back to 234 as the player enters its hitBox. The sprite frame is
    * taken from savedBounds[0] on every call, so savedBounds must be set whenever sprite is.
    */
   private void updateLinkedState() {
      if (this.sprite != null) {
         this.sprite.setPalette(this.savedBounds[0]);
      }

      switch(this.state) {
      case 233:
         if (boundsOverlap(GameScreen.hero.bounds, this.hitBox)) {
            GameScreen.hero.applyAction(24, 236, 0, this);
         }

         if (this.isLastFrame()) {
            this.setAction(235);
            // -65 clears only flag bit 64.
            this.flags &= -65;
            GameScreen.hero.setAction(24);
            if (this.facingLeft) {
               GameScreen.hero.facingLeft = true;
            } else {
               GameScreen.hero.facingLeft = false;
            }

            // Launches the player in this actor's facing direction and upward.
            GameScreen.hero.velocityX = GameScreen.hero.facingLeft ? -2304 : 2304;
            GameScreen.hero.velocityY = -6144;
         }
         break;
      case 234:
         // The idle state waits for contact, matches the player's facing to its own and starts the
         // launch animation.
         if (boundsOverlap(GameScreen.hero.bounds, this.hitBox)) {
            if (this.facingLeft) {
               GameScreen.hero.facingLeft = true;
            } else {
               GameScreen.hero.facingLeft = false;
            }

            GameScreen.hero.applyAction(24, 236, 0, this);
            this.setAction(233);
         }
         break;
      case 235:
         if (this.isLastFrame()) {
            this.setAction(234);
         }
         break;
      default:
         return;
      }

   }

   /**
    * Runs the per-state behaviour; states not listed, and 0, 10 and 23, do nothing each frame.
    * Cases that skip computeBounds test bounds left from an earlier update.
    */
   private void updateState() {
      switch(this.state) {
      case 0:
      case 23:
         return;
      case 2:
         this.computeBounds();
         // The player latches on only with no target, in mode 2, with posX inside this span,
         // under 20 apart horizontally and 40 vertically, facing the same way and in a safe state.
         // Integer division truncates, so a gap of 19 gives 0 and a gap of 39 gives 1.
         if (GameScreen.hero.target == null && GameScreen.hero.mode == 2 && this.bounds[0] < GameScreen.hero.posX && this.bounds[2] > GameScreen.hero.posX && Math.abs((this.posX - GameScreen.hero.posX) / 20) < 1 && Math.abs((this.posY - GameScreen.hero.posY) / 20) < 2 && this.facingLeft == GameScreen.hero.facingLeft && isSafeState(GameScreen.hero.state)) {
            this.velocityY = 0;
            GameScreen.hero.velocityX = 0;
            GameScreen.hero.setStandingOn(this);
            GameScreen.hero.setAction(97);
         }

         // While attached, the player follows this actor every frame except in state 54.
         if (GameScreen.hero.target == this && GameScreen.hero.state != 54) {
            GameScreen.hero.followTarget();
         }

         return;
      case 3:
      case 21:
         this.computeBounds();
         if (GameScreen.hero.target == this && GameScreen.hero.state != 54) {
            GameScreen.hero.followTarget();
         }

         if (this.isLastFrame()) {
            this.setAction(2);
         }

         return;
      case 4:
         // Triggers only when the player overlaps, is not rising, and the player's vertical centre
         // lies above this top edge; e.g. player top 100 and bottom 140 give centre 120, which
         // must be under bounds[1].
         if (!boundsOverlap(GameScreen.hero.bounds, this.bounds) || GameScreen.hero.velocityY < 0 || (GameScreen.hero.bounds[1] + GameScreen.hero.bounds[3] >> 1) >= this.bounds[1]) {
            return;
         }

         GameScreen.hero.applyCommand(2);
         GameScreen.hero.facingLeft = !this.facingLeft;
         // interval and rank are passed on as action arguments; state 5 returns to 4 once its
         // animation ends.
         GameScreen.hero.applyAction(11, this.rangeLimit, this.rank, this);
         this.setAction(5);
         return;
      case 5:
         if (this.isLastFrame()) {
            this.setAction(4);
         }

         return;
      case 6:
         ++this.counter;
         // hitFlag marks a timed trigger: with interval nonzero it fires when counter reaches
         // rank, e.g. rank 30 fires on the 30th update after the last reset.
         this.hitFlag = this.rangeLimit != 0 && this.counter >= this.rank ? 1 : 0;
         // Contact needs the player to face the same way as this actor; a timed trigger needs no
         // contact.
         if (boundsOverlap(GameScreen.hero.bounds, this.hitBox) && GameScreen.hero.facingLeft == this.facingLeft || this.hitFlag != 0) {
            this.counter = 0;
            // Only a contact trigger applies action 24 to the player.
            if (this.hitFlag == 0) {
               GameScreen.hero.applyAction(24, 81, 0, this);
            }

            this.setAction(7);
         }

         return;
      case 7:
         this.computeBounds();
         // At the end of the animation the player is thrown with action 47 at 1280 in this actor's
         // facing direction and 40 is added to posY, even after a timed trigger.
         if (this.isLastFrame()) {
            this.setAction(6);
            GameScreen.hero.setAction(47);
            GameScreen.hero.velocityX = this.facingLeft ? -1280 : 1280;
            GameScreen.hero.posY += 40;
            return;
         } else {
            // Before the end a timed trigger leaves the player alone; a contact trigger applies
            // action 24 while bounds have width, and action 25 when they collapse to one x other
            // than posX.
            if (this.hitFlag != 0) {
               return;
            }

            if (this.bounds[0] != this.bounds[2]) {
               GameScreen.hero.applyAction(24, 81, 0, this);
               return;
            }

            if (this.bounds[0] != this.posX) {
               GameScreen.hero.applyAction(25, 81, 0, this);
               return;
            }

            return;
         }
      case 10:
         return;
      case 14:
         // State 54 always detaches the player and stops this actor before anything else.
         if (GameScreen.hero.state == 54) {
            this.velocityX = 0;
            GameScreen.hero.setStandingOn(null);
            return;
         }

         this.computeBounds();
         // With a target already held or a grab delay running, only the actor the player holds
         // reacts; others return.
         if (GameScreen.hero.target != null || GameScreen.grabDelay > 0) {
            if (GameScreen.hero.target != this) {
               return;
            }

            if (GameScreen.hero.state == 54) {
               GameScreen.hero.setStandingOn(null);
               return;
            }

            if (boundsOverlap(GameScreen.hero.bounds, this.bounds)) {
               if (!isFollowState(GameScreen.hero.state)) {
                  GameScreen.hero.posX = this.posX;
               }

               // Mask 16388 moves the player up this actor unless topTile is 22; with topTile at
               // 12 or more the player leaves through applyAlignment(59, 257) and input is
               // cleared.
               if (GameScreen.isKeyPressed(16388) && topTile != 22) {
                  GameScreen.hero.velocityX = 0;
                  if (topTile >= 12) {
                     GameScreen.hero.setStandingOn(null);
                     GameScreen.hero.applyAlignment(59, 257);
                     GameScreen.clearKeyState();
                     return;
                  }

                  GameScreen.hero.setAction(55);
                  GameScreen.hero.velocityY = -2048;
                  // If this top lies below the player's top, posY is reset from this top plus the
                  // player's bounds height and climbing stops.
                  if (this.bounds[1] > GameScreen.hero.bounds[1]) {
                     GameScreen.hero.posY = this.bounds[1] + GameScreen.hero.bounds[3] - GameScreen.hero.bounds[1];
                     GameScreen.hero.velocityY = 0;
                  }
               } else if (GameScreen.isKeyPressed(33024)) {
                  GameScreen.hero.velocityX = 0;
                  if (onGround) {
                     GameScreen.hero.setStandingOn(null);
                     GameScreen.hero.applyAlignment(0, 8201);
                     GameScreen.clearKeyState();
                     return;
                  }

                  GameScreen.hero.setAction(56);
                  GameScreen.hero.velocityY = 2048;
               } else {
                  // Horizontal masks move this actor and the player together at 1280 only when
                  // isPathClear finds that side open; state 22 carries the move and returns here.
                  if (GameScreen.isKeyPressed(4112) && this.isPathClear(true)) {
                     this.velocityX = -1280;
                     GameScreen.hero.velocityX = this.velocityX;
                     GameScreen.hero.facingLeft = this.facingLeft = true;
                     this.setAction(22);
                     GameScreen.hero.setAction(58);
                     return;
                  }

                  if ((GameScreen.isKeyPressed(8256)) && this.isPathClear(false)) {
                     this.velocityX = 1280;
                     GameScreen.hero.velocityX = this.velocityX;
                     GameScreen.hero.facingLeft = this.facingLeft = false;
                     this.setAction(22);
                     GameScreen.hero.setAction(58);
                     return;
                  }

                  // Masks 2 and 8 only turn the player and start action 24; with no input the
                  // player hangs still at this x unless it is in a follow state.
                  if (GameScreen.isKeyPressed(2) && topTile != 22 && !isFollowState(GameScreen.hero.state)) {
                     GameScreen.hero.facingLeft = true;
                     GameScreen.hero.setAction(24);
                  } else if (GameScreen.isKeyPressed(8) && topTile != 22 && !isFollowState(GameScreen.hero.state)) {
                     GameScreen.hero.facingLeft = false;
                     GameScreen.hero.setAction(24);
                  } else {
                     if (isFollowState(GameScreen.hero.state)) {
                        return;
                     }

                     GameScreen.hero.setAction(57);
                     GameScreen.hero.velocityX = 0;
                     GameScreen.hero.velocityY = 0;
                     GameScreen.hero.posX = this.posX;
                  }
               }
            } else {
               // Losing contact while holding this actor detaches the player.
               GameScreen.hero.setStandingOn(null);
            }

            return;
         } else {
            // Without a held target the player attaches by overlapping in a follow state, or by
            // pressing mask 16388 in a safe state. It can also attach by pressing mask 33024 from
            // just above: this x inside the player's span and this top 1 to 19 below the player's
            // bottom.
            if (boundsOverlap(GameScreen.hero.bounds, this.bounds)) {
               if (!isFollowState(GameScreen.hero.state) && (!GameScreen.isKeyPressed(16388) || !isSafeState(GameScreen.hero.state))) {
                  return;
               }

               GameScreen.hero.setStandingOn(this);
               GameScreen.hero.setAction(57);
               GameScreen.hero.posX = this.posX;
               if (this.bounds[1] > GameScreen.hero.bounds[1]) {
                  GameScreen.hero.posY = this.bounds[1] + GameScreen.hero.bounds[3] - GameScreen.hero.bounds[1];
               }

               this.velocityX = 0;
               this.velocityY = 0;
            } else if (this.posX > GameScreen.hero.bounds[0] && this.posX < GameScreen.hero.bounds[2] && this.bounds[1] - GameScreen.hero.bounds[3] > 0 && this.bounds[1] - GameScreen.hero.bounds[3] < 20 && GameScreen.isKeyPressed(33024)) {
               GameScreen.hero.setStandingOn(this);
               GameScreen.hero.setAction(57);
               // The player's bounds are refreshed first so the height used for posY is current.
               GameScreen.hero.computeBounds();
               GameScreen.hero.posX = this.posX;
               GameScreen.hero.posY = this.bounds[1] + GameScreen.hero.bounds[3] - GameScreen.hero.bounds[1];
               this.velocityX = 0;
               this.velocityY = 0;
            }

            return;
         }
      case 15:
         this.computeBounds();
         return;
      case 16:
         this.computeBounds();
         // Skipping states 111 and 112 stops the capture restarting each frame while the player is
         // already held.
         if (GameScreen.hero.state != 111 && GameScreen.hero.state != 112 && boundsOverlap(GameScreen.hero.bounds, this.bounds)) {
            GameScreen.hero.posX = this.posX;
            GameScreen.hero.posY = this.posY;
            GameScreen.hero.velocityY = 0;
            GameScreen.hero.velocityX = 0;
            GameScreen.hero.setAction(111);
         }

         return;
      case 18:
         // The player's frameHold reset and queued action happen once, since this actor moves
         // straight to 19.
         if (PlayerSprite.isHeroAttacking() && boundsOverlap(GameScreen.hero.hitBox, this.bounds)) {
            GameScreen.hero.frameHold = 0;
            GameScreen.hero.queueAction(2);
            this.setAction(19);
            return;
         }

         return;
      case 19:
         Actor other;
         // At frame 2 the linked actor loses flag bit 128; at the last frame it loses bit 32, the
         // link is dropped and this actor is removed.
         if (this.frame == 2 && this.linkId != -1) {
            other = GameScreen.findObjectById(this.linkId);
            if (other != null) {
               other.flags &= -129;
            }
         }

         if (this.isLastFrame()) {
            if (this.linkId != -1) {
               other = GameScreen.findObjectById(this.linkId);
               if (other != null) {
                  other.flags &= -33;
               }

               this.linkId = -1;
            }

            GameScreen.removeObject(this);
            return;
         }

         return;
      case 20:
         if (this.isLastFrame()) {
            GameScreen.removeObject(this);
            return;
         }

         return;
      case 22:
         // Each frame the player takes this velocityX and posX with no vertical speed, so on the
         // last frame it stops too; state 54 or the animation end returns this actor to 14.
         if (GameScreen.hero.state == 54) {
            this.velocityX = 0;
            this.setAction(14);
            GameScreen.hero.setStandingOn(null);
            return;
         } else {
            if (this.isLastFrame()) {
               this.velocityX = 0;
               this.setAction(14);
               GameScreen.hero.setAction(57);
            }

            GameScreen.hero.velocityY = 0;
            GameScreen.hero.velocityX = this.velocityX;
            GameScreen.hero.posX = this.posX;
            return;
         }
      case 24:
      case 25:
         // Counts as occupied when the player overlaps it or, failing that, when a kind 3 actor in
         // state 0, 23, 37 or 38 among the first GameScreen.objectCount entries of GameScreen.objects
         // overlaps it. That actor gets flag bit 16, and aw flag 2 is added if clear.
         boolean onPlatform = false;
         if (boundsOverlap(this.bounds, GameScreen.hero.bounds)) {
            onPlatform = true;
         }

         if (!onPlatform) {
            for(int j = 0; j < GameScreen.objectCount; ++j) {
               if (GameScreen.objects[j] != null && GameScreen.objects[j].kind == 3 && (GameScreen.objects[j].state == 0 || GameScreen.objects[j].state == 23 || GameScreen.objects[j].state == 37 || GameScreen.objects[j].state == 38) && boundsOverlap(this.bounds, GameScreen.objects[j].bounds)) {
                  if (GameScreen.isAwClear(2)) {
                     GameScreen.addAwFlags(2);
                  }

                  GameScreen.objects[j].flags |= 16;
                  onPlatform = true;
                  break;
               }
            }
         }

         // State 24 waits for occupation. State 25 sets bit 64 once at the end of its animation,
         // sends the linked actor to 5, and sends it to 18 when occupation ends.
         if (this.state == 24) {
            if (onPlatform) {
               this.setAction(25);
            }
         } else {
            if (this.isLastFrame() && (this.flags & 64) == 0) {
               this.flags |= 64;
               if (this.linkId != -1 && (other = GameScreen.findObjectById(this.linkId)) != null) {
                  other.setAction(5);
               }
            }

            if (!onPlatform) {
               this.setAction(24);
               if (this.linkId != -1 && (other = GameScreen.findObjectById(this.linkId)) != null) {
                  other.setAction(18);
               }
            }
         }

         return;
      case 26:
         if (boundsOverlap(GameScreen.hero.bounds, this.bounds)) {
            // Mask 33024 with onGround mounts the player unless this is already its target,
            // clearing any child first; otherwise contact shows the child 20 below this bottom
            // edge, creating it once.
            if (GameScreen.isKeyPressed(33024) && GameScreen.hero.target != this && onGround) {
               if (this.child != null) {
                  this.clearLinked();
               }

               GameScreen.hero.setAction(143);
               GameScreen.hero.setStandingOn(this);
               GameScreen.hero.posX = this.posX;
               this.waitTimer = 1;
               return;
            }

            if (this.child == null) {
               this.replaceState(12, 11, 6, 302);
            }

            this.child.flags &= -129;
            this.child.posY = this.bounds[3] + 20;
            this.child.posX = this.posX;
            this.child.facingLeft = false;
         } else {
            // Without contact a player standing on this actor is released and the child hidden by
            // setting bit 128.
            if (GameScreen.hero.target == this) {
               GameScreen.hero.setStandingOn(null);
            }

            if (this.child != null) {
               this.child.flags |= 128;
            }
         }

         return;
      case 27:
         this.computeBounds();
         // Stops a kind 3 actor in state 0 or 23 that overlaps while moving toward this actor:
         // velocityX times (this x minus its x) is positive, e.g. velocityX 512 with this actor 40
         // to the right. The player's carried actor is handled first and also detaches the player.
         if (GameScreen.hero.target != null && GameScreen.hero.target.kind == 3 && (GameScreen.hero.target.state == 0 || GameScreen.hero.target.state == 23) && GameScreen.hero.target.velocityX * (this.posX - GameScreen.hero.target.posX) > 0 && boundsOverlap(GameScreen.hero.target.bounds, this.bounds)) {
            GameScreen.hero.target.setAction(0);
            GameScreen.hero.handleAirInput();
            GameScreen.hero.target.velocityX = GameScreen.hero.velocityX = 0;
            GameScreen.hero.setStandingOn(null);
            return;
         }

         for(int j = 0; j < GameScreen.objectCount; ++j) {
            if (GameScreen.objects[j] != null && GameScreen.objects[j].kind == 3 && (GameScreen.objects[j].state == 0 || GameScreen.objects[j].state == 23) && boundsOverlap(GameScreen.objects[j].bounds, this.bounds) && GameScreen.objects[j].velocityX * (this.posX - GameScreen.objects[j].posX) > 0) {
               GameScreen.objects[j].setAction(0);
               GameScreen.objects[j].velocityX = 0;
            }
         }

         return;
      case 31:
         if (this.isLastFrame()) {
            GameScreen.removeObject(this);
            return;
         }

         return;
      case 33:
         // The link is used once: a linked kind 3 actor in state 35 goes to 8 and linkId becomes
         // -1.
         if (this.linkId != -1) {
            other = GameScreen.findObjectById(this.linkId);
            if (other != null && other.kind == 3 && other.state == 35) {
               other.setAction(8);
            }

            this.linkId = -1;
         }

         if (this.velocityY > 5120) {
            this.velocityY = 5120;
         }

         // Lands on a tile of 20 or above, or 2, at posX and posY; posY is floored to the tile
         // edge, so 127 becomes 120.
         int floorTile = GameScreen.getTile(this.posX / 20, this.posY / 20);
         if (floorTile >= 20 || floorTile == 2) {
            this.velocityY = 0;
            this.posY = this.posY / 20 * 20;
            this.setAction(34);
            return;
         }

         return;
      case 34:
         if (this.isLastFrame()) {
            this.flags |= 64;
            return;
         }

         return;
      case 36:
         if (this.isLastFrame()) {
            GameScreen.removeObject(this);
            return;
         }

         return;
      case 37:
         // States 37 and 38 pin waitTimer at 101 and flip on isStuckInWall. 38 sets accelY 512
         // until a solid tile is below; then 37 paints its area, sets posY one past the top of its
         // bottom row (bottom 133 gives 121) and stops.
         this.waitTimer = 101;
         if (!this.isStuckInWall()) {
            this.setAction(38);
            return;
         }

         return;
      case 38:
         this.waitTimer = 101;
         if (this.isStuckInWall()) {
            this.setAction(37);
            this.computeBounds();
            this.paintArea(this.bounds, false);
            this.posY = this.bounds[3] / 20 * 20 + 1;
            this.velocityY = 0;
            this.accelY = 0;
            return;
         }

         this.accelY = 512;
         return;
      case 43:
         // computeBounds returns the bounds tested here; flags must not be exactly 128, and a
         // linkId of 0 or more resets the linked actor's flags to 0.
         if (boundsOverlap(GameScreen.hero.bounds, this.computeBounds()) && this.flags != 128) {
            if (this.linkId >= 0 && (other = GameScreen.findObjectById(this.linkId)) != null) {
               other.flags = 0;
            }

            GameScreen.updateTimer();
            GameScreen.playSoundOnce(8);
            this.setAction(44);
         }

         return;
      case 44:
         if (this.isLastFrame()) {
            GameScreen.removeObject(this);
            return;
         }
      }

   }

   /**
    * Scans three columns outward, starting at the column under the edge on that side, in the row
    * above the bottom row and the row below the top row. Tiles above 12 block, so 12 passes here
    * though isStuckInWall counts it. E.g. left edge 45 checks columns 2, 1, 0, using bounds as
    * last computed.
    */
   private boolean isPathClear(boolean leftSide) {
      int dir = leftSide ? -1 : 1;
      int col = leftSide ? this.bounds[0] / 20 : this.bounds[2] / 20;
      int footRow = this.bounds[3] / 20 - 1;
      int midRow = this.bounds[1] / 20 + 1;

      // check the next three columns for solid tiles
      for(int i = 0; i < 3; ++i) {
         if (GameScreen.getTile(col, footRow) > 12) {
            return false;
         }

         if (GameScreen.getTile(col, midRow) > 12) {
            return false;
         }

         col += dir;
      }

      return true;
   }

   // Draws a sloped line over the given area and lets the player slide along it.
   private static void steerAndDraw(int[] aabb, boolean splitLeft, Actor actor) {
      // The player counts as on the slope only when overlapping aabb and not in state 54.
      boolean playerAbove = boundsOverlap(GameScreen.hero.bounds, aabb);
      if (GameScreen.hero.state == 54) {
         playerAbove = false;
      }

      // yTop stays in world units until the snap test is done; the other endpoints become screen
      // units by subtracting the camera.
      int yTop = aabb[1];
      int yBot = aabb[3] - GameScreen.cameraY;
      int segX1;
      int segX2;
      // splitLeft runs the line from top-left to bottom-right; otherwise from top-right to
      // bottom-left.
      if (splitLeft) {
         segX1 = aabb[0] - GameScreen.cameraX;
         segX2 = aabb[2] - GameScreen.cameraX;
      } else {
         segX1 = aabb[2] - GameScreen.cameraX;
         segX2 = aabb[0] - GameScreen.cameraX;
      }

      int kinkX = -1;
      int kinkY = 0;
      int slopeAngle;
      if (playerAbove && pendingActor != actor) {
         if (GameScreen.hero.posX >= aabb[0] && GameScreen.hero.posX <= aabb[2]) {
            kinkX = GameScreen.hero.posX - GameScreen.cameraX;
         }

         // Slope is height over width in 8.8 fixed point, so aabb width must be nonzero: height 40
         // over width 80 gives 128, and a player 30 from the high end sits 128*30>>8 = 15 below
         // yTop.
         slopeAngle = (aabb[3] - aabb[1] << 8) / (aabb[2] - aabb[0]);
         int ridgeHeight;
         if (splitLeft) {
            ridgeHeight = slopeAngle * (GameScreen.hero.posX - aabb[0]) >> 8;
         } else {
            ridgeHeight = slopeAngle * (aabb[2] - GameScreen.hero.posX) >> 8;
         }

         kinkY = yTop + ridgeHeight;
         // Snaps when the player's x is within aabb and its top lies from 20 above to 30 below the
         // line point: the player goes 35 above that point and slides downhill at 2560 with
         // vertical speed four times the slope, 512 for slope 128.
         if (kinkX != -1 && GameScreen.hero.bounds[1] >= kinkY - 20 && GameScreen.hero.bounds[1] <= kinkY + 30) {
            GameScreen.hero.posY = kinkY - 35;
            GameScreen.hero.velocityY = slopeAngle * 1024 >> 8;
            if (splitLeft) {
               GameScreen.hero.facingLeft = false;
               GameScreen.hero.velocityX = 2560;
            } else {
               GameScreen.hero.facingLeft = true;
               GameScreen.hero.velocityX = -2560;
            }

            if (GameScreen.hero.state == 54) {
               GameScreen.hero.posY += 40;
            } else if (GameScreen.hero.state != 42) {
               GameScreen.hero.setAction(174);
            }

            // Holding mask 33024 drops through: the player moves 40 lower and keeps action 47 only
            // if bottomTile is 20 or less after computeHeadRoom, otherwise it moves back and its
            // motion resets.
            if (GameScreen.isKeyHeld(33024)) {
               pendingActor = actor;
               GameScreen.hero.posY += 40;
               GameScreen.hero.computeHeadRoom();
               if (bottomTile <= 20) {
                  GameScreen.hero.setAction(47);
               } else {
                  GameScreen.hero.posY -= 40;
                  GameScreen.hero.tryTurnAround();
               }
            } else if (GameScreen.isKeyHeld(16388) || splitLeft && GameScreen.isKeyHeld(8) || !splitLeft && GameScreen.isKeyHeld(2)) {
               GameScreen.hero.posY -= 40;
               GameScreen.hero.setAction(173);
               if (splitLeft) {
                  GameScreen.hero.velocityX = 2304;
               } else {
                  GameScreen.hero.velocityX = -2304;
               }

               GameScreen.hero.velocityY = -2560;
               GameScreen.hero.computeHeadRoom();
               if (bottomTile <= 20) {
                  GameScreen.hero.setAction(173);
               } else {
                  GameScreen.hero.velocityY = 0;
                  GameScreen.hero.velocityX = 0;
                  GameScreen.hero.tryTurnAround();
               }
            }
         } else if (GameScreen.hero.state == 42) {
            GameScreen.hero.setAction(47);
            GameScreen.hero.velocityX = 0;
            GameScreen.hero.velocityY = 0;
         }

         yTop -= GameScreen.cameraY;
         kinkY -= GameScreen.cameraY;
      } else {
         if (!playerAbove && pendingActor == actor) {
            pendingActor = null;
         }

         yTop -= GameScreen.cameraY;
      }

      // Each line is drawn twice, one pixel apart and 7 pixels lower; with the player on it, the
      // line bends at the player's x.
      if (kinkX == -1) {
         canvas.setColor(-3584205);
         canvas.drawLine(segX1, yTop + 7, segX2, yBot + 7);
         canvas.setColor(-3584205);
         canvas.drawLine(segX1 + 1, yTop + 1 + 7, segX2 + 1, yBot + 1 + 7);
      } else {
         canvas.setColor(-3584205);
         canvas.drawLine(segX1, yTop + 7, kinkX, kinkY + 7);
         canvas.drawLine(kinkX, kinkY + 7, segX2, yBot + 7);
         canvas.setColor(-3584205);
         canvas.drawLine(segX1 + 1, yTop + 1 + 7, kinkX + 1, kinkY + 1 + 7);
         canvas.drawLine(kinkX + 1, kinkY + 1 + 7, segX2 + 1, yBot + 1 + 7);
      }

   }

   /**
    * Restores fireState to its initial -1.
    */
   public static void resetLastId() {
      fireState = -1;
   }
   /**
    * True when the player's carried actor stands in the same tile row as this actor.
    */
   private boolean isNearTarget() {
      return GameScreen.hero.target.posY / 20 == this.posY / 20;
   }

    /**
     * Each Actor holds one entity's position, velocity, bounds and animation state, and these
     * per-frame routines run its trigger, touch, swing-mount and camera-pinned overlay behavior.
     * reactToPlayer picks a trigger rule by state, tests this actor's bounds against GameScreen.hero's,
     * and then writes GameState or static Actor flags, often removing itself so the trigger fires
     * once. updateBehavior recomputes bounds, runs a segment clip test for the tracked actor and calls
     * interactNearby, which scans GameScreen.objects and moves overlapping actors to new actions.
     * updateRiding swings a mount by heading and flipCount, captures the hero when in reach, and
     * places the rider each frame through attachTo, while dismount undoes the link. Positions are kept
     * both in fixed point with 8 fraction bits (fixedX, fixedY) and in whole units (posX, posY).
     */

    /**
     * Nothing follows the switch, so a return and a break end the call alike; most rules act only
     * while this actor's bounds overlap the hero's, and many remove this actor so they fire once.
     */
    private void reactToPlayer() {
        switch (state) {
            case 1:
                // Needs hero mode bit 0x80 and overlap with the hero's target, then input 16388
                // pressed or held, or direction 2 when facing left and 8 when facing right.
                if ((GameScreen.hero.mode & 0x80) != 0) {
                    if (Actor.boundsOverlap(bounds, GameScreen.hero.target.bounds)
                            && (GameScreen.isKeyPressed(16388) || GameScreen.isKeyHeld(16388)
                            || (GameScreen.hero.facingLeft ? GameScreen.isKeyPressed(2) : GameScreen.isKeyPressed(8)))) {
                        GameScreen.hero.linkId = 1;
                        Actor.fallStartY = GameScreen.hero.posY;
                        return;
                    }
                    break;
                }
                break;
            case 19:
                break;
            case 4:
                if (Actor.boundsOverlap(bounds, GameScreen.hero.bounds)) {
                    // While the hero is inside, the banner shows string linkId of bank 2 +
                    // textBank with timer -1; outside, a timer at or below zero clears it, so the
                    // text goes on the first frame out unless bannerTimer was raised meanwhile.
                    GameScreen.dialogText = GameScreen.getLine(2 + GameScreen.levelIndex, linkId);
                    GameScreen.dialogTextTimer = -1;
                    return;
                }
                if (GameScreen.dialogTextTimer <= 0) {
                    GameScreen.dialogText = null;
                    return;
                }
                break;
            case 5:
                if (Actor.boundsOverlap(bounds, GameScreen.hero.bounds)
                        && (GameScreen.isKeyPressed(16388) || GameScreen.isKeyHeld(16388)
                        || (GameScreen.hero.facingLeft ? GameScreen.isKeyPressed(2) : GameScreen.isKeyPressed(8)))) {
                    // Same input test as state 1 but against the hero's own bounds, giving the
                    // hero action 24.
                    GameScreen.hero.setAction(24);
                    return;
                }
                break;
            case 6:
                if (Actor.boundsOverlap(bounds, GameScreen.hero.bounds)) {
                    Actor.collected = true;
                    return;
                }
                break;
            case 7:
                if (Actor.boundsOverlap(bounds, GameScreen.hero.bounds)) {
                    Actor.collected = false;
                    return;
                }
                break;
            case 10:
                // The link is resolved once from targetId and kept in target; on contact the
                // target gets action 33 unless its state is 0, and the trigger removes itself
                // either way.
                if (target == null && targetId != -1) {
                    target = GameScreen.findObjectById(targetId);
                }
                if (Actor.boundsOverlap(bounds, GameScreen.hero.bounds) && target != null) {
                    if (target.state != 0) {
                        target.setAction(33);
                    }
                    GameScreen.removeObject(this);
                    return;
                }
                break;
            case 12:
                if (Actor.boundsOverlap(bounds, GameScreen.hero.bounds)) {
                    // One-shot: passes linkId to GameScreen.startShake and removes itself.
                    GameScreen.startShake(linkId);
                    GameScreen.removeObject(this);
                    return;
                }
                break;
            case 13:
            case 14:
                if (Actor.boundsOverlap(bounds, GameScreen.hero.bounds)) {
                    Actor other;
                    // States 13 and 14 share this path; only a linked actor of kind 17 is changed,
                    // getting flags bit 16 and action 10 for state 14 or 9 for state 13.
                    if (targetId != -1 && (other = GameScreen.findObjectById(targetId)) != null && other.kind == 17) {
                        other.flags |= 16;
                        if (state == 14) {
                            other.setAction(10);
                        } else {
                            other.setAction(9);
                        }
                    }
                    GameScreen.removeObject(this);
                    return;
                }
                break;
            case 15: {
                Actor other;
                // Once the linked actor reaches state 0 this actor stands on it, and targetId
                // becomes -1 so the lookup never repeats.
                if (targetId != -1 && (other = GameScreen.findObjectById(targetId)) != null && other.state == 0) {
                    setStandingOn(other);
                    targetId = -1;
                }
                // The checks below read target as the carrier and hero.target as what the hero
                // stands on: the hero boards on contact when free, leaves on losing contact, and
                // is released at once if the carrier leaves state 0.
                if (target != null) {
                    if (target.state == 0) {
                        if (GameScreen.hero.target == null) {
                            if (Actor.boundsOverlap(bounds, GameScreen.hero.bounds)) {
                                GameScreen.hero.setStandingOn(this);
                                return;
                            }
                        } else if (GameScreen.hero.target == this && !Actor.boundsOverlap(bounds, GameScreen.hero.bounds)) {
                            GameScreen.hero.setStandingOn(null);
                            return;
                        }
                    } else {
                        target = null;
                        GameScreen.hero.setStandingOn(null);
                        return;
                    }
                }
                break;
            }
            case 20:
                if (Actor.boundsOverlap(GameScreen.hero.bounds, bounds)) {
                    // The trigger is removed whether or not spawnText succeeds; only success
                    // switches to screen 21.
                    if (GameScreen.showText(0, 2 + GameScreen.levelIndex, linkId, -1)) {
                        GameScreen.changeState(21);
                    }
                    GameScreen.removeObject(this);
                    return;
                }
                break;
            case 21:
                if (Actor.boundsOverlap(GameScreen.hero.bounds, bounds)) {
                    // Passes attackVariant as the last argument and always records targetId in
                    // GameScreen.dialogTarget before removal.
                    if (GameScreen.showText(2, 2 + GameScreen.levelIndex, linkId, attackVariant)) {
                        GameScreen.changeState(21);
                    }
                    GameScreen.dialogTarget = targetId;
                    GameScreen.removeObject(this);
                    return;
                }
                break;
            case 22:
                if (Actor.boundsOverlap(bounds, GameScreen.hero.bounds)) {
                    // A negative linkId stops sound; zero or more is passed to setScrollPos.
                    if (linkId < 0) {
                        GameScreen.stopSound();
                    } else {
                        GameScreen.playSoundOnce(linkId);
                    }
                    GameScreen.removeObject(this);
                    return;
                }
                break;
            case 23:
                // Needs no hero contact; every kind-9 actor in the first bossMaxHealth slots that
                // overlaps this zone has cannotAttack set, and nothing here clears it.
                for (int index = 0; index < GameScreen.objectCount; index++) {
                    if (GameScreen.objects[index] != null && GameScreen.objects[index].kind == 9 && Actor.boundsOverlap(GameScreen.objects[index].bounds, bounds)) {
                        GameScreen.objects[index].cannotAttack = true;
                    }
                }
                break;
            case 25:
                if (Actor.boundsOverlap(GameScreen.hero.bounds, bounds)) {
                    Actor other;
                    // Removes a linked kind-22 actor whose linkId is not 1; for linkId 10 to 13 it
                    // zeroes one camera limit only if that limit still equals the removed actor's
                    // bounds entry, pairing 10 with camMinX and bounds[0], 11 with camMaxY and
                    // bounds[2], 12 with camMinY and bounds[1], 13 with camMaxX and bounds[3].
                    if (targetId != -1 && (other = GameScreen.findObjectById(targetId)) != null
                            && other.kind == 22 && other.linkId != 1) {
                        if (other.linkId == 10 && other.bounds[0] == GameScreen.camMinX) {
                            GameScreen.camMinX = 0;
                        }
                        if (other.linkId == 11 && other.bounds[2] == GameScreen.camMaxX) {
                            GameScreen.camMaxX = 0;
                        }
                        if (other.linkId == 12 && other.bounds[1] == GameScreen.camMinY) {
                            GameScreen.camMinY = 0;
                        }
                        if (other.linkId == 13 && other.bounds[3] == GameScreen.camMaxY) {
                            GameScreen.camMaxY = 0;
                        }
                        if (GameScreen.clampActor != null) {
                            GameScreen.clampActor = null;
                        }
                        GameScreen.removeObject(other);
                    }
                    GameScreen.removeObject(this);
                    return;
                }
                break;
            case 26:
                // Fires only with the hero in state 16 or 17 and GameScreen.rank below 2.
                if ((GameScreen.hero.state == 16 || GameScreen.hero.state == 17) && Actor.boundsOverlap(bounds, GameScreen.hero.bounds) && GameScreen.rank < 2) {
                    GameScreen.messageLine = linkId;
                    GameScreen.changeState(28);
                    GameScreen.removeObject(this);
                    return;
                }
                break;
            case 27:
                break;
            case 28:
                if (Actor.boundsOverlap(bounds, GameScreen.hero.bounds)) {
                    // Runs every frame: inside, it copies deathTimer into fireState and has the
                    // hero spawn a child 40 units above this zone's top; outside, it resets
                    // fireState and clears the hero's link.
                    Actor.fireState = deathTimer;
                    GameScreen.hero.spawnChild(8, posX, bounds[1] - 40);
                    return;
                }
                Actor.fireState = -1;
                GameScreen.hero.clearLinked();
                return;
            case 29:
                if (Actor.boundsOverlap(bounds, GameScreen.hero.bounds)) {
                    Actor.blockInput = true;
                    return;
                }
                break;
            case 30:
                if (Actor.boundsOverlap(bounds, GameScreen.hero.bounds)) {
                    Actor.blockInput = false;
                    return;
                }
                break;
            case 31: {
                Actor other = GameScreen.findObjectById(targetId);
                // Fires if armed is set and the linked actor is kind 6, or the linked actor is
                // kind 9 in mode 2; deathTimer seconds become milliseconds, so 90 gives 90000 for
                // both deadline and randomSeed. With no linked actor it waits.
                if (other != null && ((Actor.armed && other.kind == 6) || (other.mode == 2 && other.kind == 9))) {
                    GameScreen.cheatMode = true;
                    Actor.overlayStep = -1;
                    GameScreen.deadline = deathTimer * 1000;
                    GameScreen.randomSeed = deathTimer * 1000;
                    GameScreen.removeObject(this);
                    return;
                }
                break;
            }
            case 32: {
                // Acts on its first update with no contact test, giving the linked actor, if there
                // is one, action 2.
                Actor linked = GameScreen.findObjectById(targetId);
                if (linked != null) {
                    linked.setAction(2);
                }
                GameScreen.removeObject(this);
                break;
            }
            case 33:
                if (GameScreen.cheatMode && Actor.boundsOverlap(bounds, GameScreen.hero.bounds)) {
                    // A negative overlayStep means state 31 just fired; the first contact pins this
                    // actor to camera offset (180, 60) and spawns type 12/11 at x 101 +
                    // deathTimer, so deathTimer 2 gives x 103.
                    if (Actor.overlayStep < 0) {
                        posX = GameScreen.cameraX + 240 - 60;
                        posY = GameScreen.cameraY + 60;
                        spawn(12, 11, 101 + deathTimer, 200);
                        GameScreen.addObject(Actor.spawned);
                    }
                    // Later contacts only replace overlayStep, which updateTouch adds to 101 to pick
                    // the action of a pinned overlay.
                    Actor.overlayStep = deathTimer;
                    GameScreen.removeObject(this);
                    return;
                }
                break;
            case 34:
                if (Actor.boundsOverlap(bounds, GameScreen.hero.bounds)) {
                    // Ends the state-31 run: cheatMode off and deadline set to -1.
                    GameScreen.cheatMode = false;
                    GameScreen.deadline = -1L;
                    GameScreen.removeObject(this);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scans GameScreen.objects and, for each overlapping actor, applies the first matching rule of
     * the chain; it returns true if any rule fired, and state-5 actors remove themselves on that
     * result.
     */
    private boolean interactNearby() {
        boolean result = false;

        for (int index = 0; index < GameScreen.objectCount; index++) {
            Actor other;
            // Empty slots and actors without bounds are skipped, so the chain only sees valid
            // rectangles.
            if ((other = GameScreen.objects[index]) != null && other.bounds != null && this.bounds != null
                    && Actor.boundsOverlap(other.bounds, this.bounds)) {
                // Rules on the other actor's own kind and state come first, so a kind-3 actor in
                // state 30 is handled before anything keyed on this actor's kind.
                if (other.kind == 3 && other.state == 30) {
                    other.setAction(36);
                    paintArea(other.bounds, true);
                    result = true;
                } else if (other.kind == 4 && other.state == 26) {
                    other.setAction(28);
                    result = true;
                } else if (kind == 4 && other.kind == 6) {
                    // Kind-4 actors put kind-6 actors into action 11 unless already in 11, 12 or
                    // 6, so the reaction is not restarted, yet the hit still counts.
                    if (other.state != 11 && other.state != 12 && other.state != 6) {
                        other.setAction(11);
                    }

                    result = true;
                } else if (kind == 4 && other.kind == 9) {
                    // A kind-9 actor is always zeroed in health; alternateId 1 picks action 35
                    // with linkId 20, anything else action 71.
                    if (other.alternateId == 1) {
                        other.setAction(35);
                        other.linkId = 20;
                    } else {
                        other.setAction(71);
                    }

                    result = true;
                    other.health = 0;
                } else if (other.kind == 10 && other.state == 1) {
                    other.setAction(0);
                    result = true;
                } else if ((kind == 10 && state == 0) || (kind == 4 && state == 28)) {
                    if (other.kind == 17 && other.state == 18) {
                        other.setAction(13);
                        result = true;
                    }

                    if (other.kind == 17 && other.state == 4) {
                        other.setAction(14);
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Cohen-Sutherland outcode: bit 1 below maxY, 2 above minY, 4 right of maxX, 8 left of minX, 0
     * inside; with box (10,10)-(40,40), point (5,50) gives 1 | 8 = 9.
     */
    private static int regionCode(int x, int y, int minX, int minY, int maxX, int maxY) {
        int code = 0;
        if (y > maxY) {
            code = 1;
        }
        if (y < minY) {
            code |= 2;
        }
        if (x > maxX) {
            code |= 4;
        }
        if (x < minX) {
            code |= 8;
        }
        return code;
    }

    private void updateBehavior() {
        computeBounds();
        switch (state) {
            case 0:
                // Skipped when the tracked actor has flags bit 128 set.
                if (GameScreen.trackedActor != null && (GameScreen.trackedActor.flags & 128) == 0) {
                    // Addition binds before the shift, so this is next frame's whole-unit X: fixedX
                    // 2560 with velocityX 512 gives 12, while posX is still 10.
                    int clipPx = GameScreen.trackedActor.fixedX + GameScreen.trackedActor.velocityX >> 8;
                    int clipPy = GameScreen.trackedActor.fixedY + GameScreen.trackedActor.velocityY >> 8;
                    int clipX = GameScreen.trackedActor.posX;
                    int clipY = GameScreen.trackedActor.posY;
                    int clipMinX = hitBox[0];
                    int clipMinY = hitBox[1];
                    int clipMaxX = hitBox[2];
                    int maxY = hitBox[3];
                    int clipX1 = 0;
                    int clipY1 = 0;
                    // Cohen-Sutherland test of the segment moved this step against the hit box
                    int startCode = regionCode(clipPx, clipPy, clipMinX, clipMinY, clipMaxX, maxY);
                    // The segment runs from the tracked actor's next position back to its current
                    // one, so a fast mover is caught even if it would jump across the hit box.
                    int endCode = regionCode(clipX, clipY, clipMinX, clipMinY, clipMaxX, maxY);

                    int code;
                    int outCode;
                    while (true) {
                        // Both ends inside means a hit; a shared outside bit means the whole
                        // segment misses on that side.
                        if ((startCode | endCode) == 0) {
                            code = 1;
                            break;
                        }
                        if ((startCode & endCode) != 0) {
                            code = 0;
                            break;
                        }

                        // Otherwise the outside end is moved to where the segment meets the box
                        // edge named by its code, its code is recomputed, and the loop repeats
                        // until one of the two tests above decides.
                        outCode = startCode != 0 ? startCode : endCode;
                        if ((outCode & 1) != 0) {
                            clipX1 = clipPx + (clipX - clipPx) * (maxY - clipPy) / (clipY - clipPy);
                            clipY1 = maxY;
                        } else if ((outCode & 2) != 0) {
                            clipX1 = clipPx + (clipX - clipPx) * (clipMinY - clipPy) / (clipY - clipPy);
                            clipY1 = clipMinY;
                        } else if ((outCode & 4) != 0) {
                            clipY1 = clipPy + (clipY - clipPy) * (clipMaxX - clipPx) / (clipX - clipPx);
                            clipX1 = clipMaxX;
                        } else if ((outCode & 8) != 0) {
                            clipY1 = clipPy + (clipY - clipPy) * (clipMinX - clipPx) / (clipX - clipPx);
                            clipX1 = clipMinX;
                        }

                        if (outCode == startCode) {
                            clipPx = clipX1;
                            clipPy = clipY1;
                            startCode = regionCode(clipPx, clipPy, clipMinX, clipMinY, clipMaxX, maxY);
                        } else {
                            clipX = clipX1;
                            clipY = clipY1;
                            endCode = regionCode(clipX, clipY, clipMinX, clipMinY, clipMaxX, maxY);
                        }
                    }

                    // A hit puts the tracked actor into action 12 with its frame taken from
                    // aimAngle.
                    if (code != 0) {
                        GameScreen.trackedActor.setAction(12);
                        GameScreen.trackedActor.frame = (Actor.aimAngle - 30 + 10) / 20;
                    }
                }

                // The result is unused here, and state 0 then runs the state 2 and 3 checks too.
                interactNearby();
                // falls through
            case 2:
            case 3:
                // Each frame of contact adds 6 to the shared charge, capped at
                // GameScreen.chargeLimit.
                if (Actor.boundsOverlap(bounds, GameScreen.hero.bounds)) {
                    Actor.charge += 6;
                    if (Actor.charge > GameScreen.chargeLimit) {
                        Actor.charge = GameScreen.chargeLimit;
                    }
                }

                if (state == 3) {
                    // Uses hitBox, not bounds: unless the hero is in state 54, rivals are stomped
                    // and the hero gets action 4 with this actor as source.
                    if (GameScreen.hero.state != 54 && Actor.boundsOverlap(hitBox, GameScreen.hero.bounds)) {
                        stompRivals();
                        GameScreen.hero.applyAction(4, 0, 0, this);
                    }

                    // A kind-17 actor in state 7 held by the hero and touching hitBox sends this
                    // actor to action 8.
                    if (GameScreen.hero.target != null && GameScreen.hero.target.kind == 17
                            && GameScreen.hero.target.state == 7 && Actor.boundsOverlap(hitBox, GameScreen.hero.target.bounds)) {
                        setAction(8);
                        return;
                    }
                }
                break;
            case 1:
                return;
            case 4:
                // On grab this actor starts falling with velocityY 2560 (10 units per frame) and
                // accelY 512; a positive linkId also starts the session for that code and resets
                // the hero.
                if (PlayerSprite.isHeroAttacking() && Actor.boundsOverlap(GameScreen.hero.hitBox, bounds)) {
                    velocityY = 2560;
                    accelY = 512;
                    flags |= 16;
                    setAction(5);
                    if (linkId > 0) {
                        GameScreen.startSession(GameScreen.indexOfScript(linkId));
                        GameScreen.hero.setAction(0);
                        return;
                    }
                }
                break;
            case 5:
                if (interactNearby()) {
                    GameScreen.removeObject(this);
                    return;
                }

                // Tiles are 20 units: a tile value of 20 or more under the actor stops it,
                // snapping posY down to the tile edge, so 127 becomes 120.
                if (GameScreen.getTile(posX / 20, posY / 20) >= 20) {
                    velocityY = 0;
                    posY = posY / 20 * 20;
                    GameScreen.removeObject(this);
                }
                break;
            case 8:
                // Waits for the animation to end, then moves to action 9, whose case does nothing.
                if (isLastFrame()) {
                    setAction(9);
                    return;
                }
            case 9:
                break;
            default:
                return;
        }

    }

    /**
     * Swing physics run first, then steering of a held rider, then capture of a new rider, then
     * clamps and snapping to rest.
     */
    private void updateRiding() {
        if (flipCount != 0 || heading != 0) {
            int prevFlipCount = flipCount;
            // heading gains twice flipCount while flipCount is pulled back by twice cosDegrees of
            // the whole-degree angle.
            heading += flipCount << 1;
            flipCount -= GameCanvas.cos(heading >> 8) << 1;
            // A sign change of flipCount between before and after marks a swing turning point,
            // where a hitFlag 1 mount drops the hero facing the side heading is on.
            if (mode == 1 && mountLink == GameScreen.hero && hitFlag == 1 && prevFlipCount * flipCount < 0) {
                GameScreen.hero.facingLeft = heading < 0;
                GameScreen.hero.dismount();
            }

            int oldGroundType = heroZone;
            // Here heroZone records which side of zero heading is on; each crossing takes an
            // eighth off flipCount, so 800 becomes 700.
            heroZone = heading > 0 ? 1 : -1;
            if (oldGroundType != heroZone) {
                flipCount -= flipCount >> 3;
            }
        }

        if (mode == 1) {
            Actor rider;
            // Steering runs only when this mount holds the hero and is not a hitFlag 1 mount;
            // rider.mountLink is then this mount.
            if (mountLink == GameScreen.hero && (rider = GameScreen.hero).mountLink.hitFlag != 1) {
                Actor mount = rider.mountLink;
                // A hitFlag 4 mount shortens the arm by one gear per frame with action 103 and
                // throws the rider off once gear is below 2.
                if (rider.mountLink.hitFlag == 4) {
                    if (mount.gear - 2 >= 0) {
                        --mount.gear;
                        rider.setAction(103);
                    } else {
                        rider.dismount();
                    }
                } else if (GameScreen.isKeyPressed(65568)) {
                    rider.setAction(107);
                } else if (GameScreen.isKeyRepeat(4112)) {
                    rider.facingLeft = true;
                } else if (GameScreen.isKeyRepeat(8256)) {
                    rider.facingLeft = false;
                } else if (GameScreen.isKeyPressed(2)) {
                    rider.facingLeft = true;
                    rider.dismount();
                } else if (GameScreen.isKeyPressed(8)) {
                    rider.facingLeft = false;
                    rider.dismount();
                } else if (GameScreen.isKeyPressed(8256)) {
                    // Pushes the swing only when it is at rest or moving back from the left; a
                    // small heading jumps to -1280 (5 degrees), and the kick shrinks as heading
                    // grows, so heading 0 gives flipCount +240.
                    if (mount.heading <= 0 && mount.flipCount >= 0) {
                        if (mount.heading > 0 || mount.heading <= -1280) {
                            mount.heading += 512;
                        } else {
                            mount.heading = -1280;
                        }

                        mount.flipCount += (20480 + mount.heading) / 80;
                    }

                    rider.setAction(!rider.facingLeft ? 105 : 106);
                } else if (GameScreen.isKeyPressed(4112)) {
                    // Mirror of the push above for the other direction.
                    if (mount.heading >= 0 && mount.flipCount <= 0) {
                        if (mount.heading < 0 || mount.heading >= 1280) {
                            mount.heading -= 512;
                        } else {
                            mount.heading = 1280;
                        }

                        mount.flipCount -= (20480 - mount.heading) / 80;
                    }

                    rider.setAction(rider.facingLeft ? 105 : 106);
                } else if (GameScreen.isKeyPressed(16388)) {
                    // At rest this shortens the arm, stepping gear only from a resting pose (102,
                    // 104, or 103 at frame 0); during a swing it stops the mount dead.
                    if (mount.flipCount == 0 && mount.heading == 0) {
                        if (rider.state != 102 && rider.state != 104
                                && (rider.state != 103 || rider.frame != 0)) {
                            if (rider.state != 103 && rider.isLastFrame()) {
                                rider.setAction(102);
                            }
                        } else if (mount.gear - 2 >= 0) {
                            --mount.gear;
                            rider.setAction(103);
                        } else {
                            rider.setAction(102);
                        }
                    } else {
                        mount.heading = 0;
                        mount.flipCount = 0;
                    }
                } else if (GameScreen.isKeyPressed(33024)) {
                    // At rest this lengthens the arm while gear + 2 stays within halfSize - 2, so
                    // halfSize 10 allows gear up to 7; past that the rider drops with velocityY
                    // 2560 and both links and hero mode bit 64 are cleared.
                    if (mount.flipCount == 0 && mount.heading == 0) {
                        if (mount.gear + 2 <= mount.halfSize - 2) {
                            ++mount.gear;
                            rider.setAction(56);
                        } else {
                            rider.setAction(47);
                            rider.velocityX = 0;
                            rider.velocityY = 2560;
                            if (rider.mountLink.hitFlag == 2) {
                                GameScreen.hero.clearLinked();
                            }

                            rider.mountLink.mode = 0;
                            rider.mountLink.mountLink = null;
                            rider.mode &= -65;
                        }
                    } else {
                        mount.heading = 0;
                        mount.flipCount = 0;
                    }
                } else if (rider.state != 102 && (rider.isLastFrame() || rider.frame == 0)) {
                    rider.setAction(102);
                }
            }

            // dismount sets mode to 0, so only a mount still holding the rider repositions it
            // here.
            if (mode == 1) {
                attachTo(mountLink);
                // hitFlag 2 mounts keep a hero child centered on the hero's height at its X,
                // creating it if absent.
                if (hitFlag == 2) {
                    if (GameScreen.hero.child == null) {
                        GameScreen.hero.replaceState(12, 11, 11, 302);
                    }

                    GameScreen.hero.child.posY = (GameScreen.hero.bounds[1] + GameScreen.hero.bounds[3]) / 2;
                    GameScreen.hero.child.posX = GameScreen.hero.posX;
                    GameScreen.hero.child.facingLeft = false;
                }
            }
        }

        // Capture needs the hero in a follow state, not on this mount, without mode bit 64, and
        // this mount free; gearResult -1 means out of reach.
        if (isFollowState(GameScreen.hero.state) && GameScreen.hero.mountLink != this
                && (GameScreen.hero.mode & 64) == 0 && mode == 0) {
            Actor rider = GameScreen.hero;
            int gearResult;
            if (rider.fixedY < this.fixedY) {
                gearResult = -1;
            } else {
                // Reach is 2048 * halfSize, so halfSize 10 gives 80 units sideways and up to 144
                // units below the pivot; a hero above the pivot is never caught.
                int range = 2048 * this.halfSize;
                if (rider.fixedX > this.fixedX + range) {
                    gearResult = -1;
                } else if (rider.fixedX < this.fixedX - range) {
                    gearResult = -1;
                } else if (rider.fixedY > this.fixedY + range + 16384) {
                    gearResult = -1;
                } else {
                    // The hero's box is narrowed to a 24-unit strip on the side the mount faces.
                    int[] riderBox = rider.computeBounds();
                    if (this.facingLeft) {
                        riderBox[0] = (rider.fixedX >> 8) - 24;
                        riderBox[2] = rider.fixedX >> 8;
                    } else {
                        riderBox[0] = rider.fixedX >> 8;
                        riderBox[2] = (rider.fixedX >> 8) + 24;
                    }

                    // The mount's bounds are rewritten to enclose its arm at the current gear and
                    // heading, padded by 4 units sideways.
                    int armLength = 2048 * this.gear;
                    int armAngle = this.heading >> 8;
                    int armX = armLength * GameCanvas.cos(armAngle) >> 8;
                    int armY = armLength * GameCanvas.sin(armAngle) >> 8;
                    if (armX > 0) {
                        this.bounds[0] = (this.fixedX >> 8) - 4;
                        this.bounds[2] = (this.fixedX + armX >> 8) + 4;
                    } else {
                        this.bounds[0] = (this.fixedX + armX >> 8) - 4;
                        this.bounds[2] = (this.fixedX >> 8) + 4;
                    }

                    this.bounds[1] = this.fixedY >> 8;
                    this.bounds[3] = (this.fixedY + armY + range - armLength) >> 8;
                    if (!Actor.boundsOverlap(riderBox, this.bounds)) {
                        gearResult = -1;
                    } else {
                        // The hero's depth below the pivot, less 24 units, in 8-unit steps,
                        // clamped to 0 through halfSize - 2 and rounded down to even; 60 units
                        // below gives 9216 / 2048 = 4.
                        int gearStep = (rider.fixedY - this.fixedY - 6144) / 2048;
                        if (gearStep < 0) {
                            gearStep = 0;
                        }

                        if (gearStep > this.halfSize - 2) {
                            gearStep = this.halfSize - 2;
                        }

                        gearResult = gearStep < 0 ? -1 : gearStep & '\ufffe';
                    }
                }
            }

            if (gearResult >= 0) {
                applyCommand(0);
                // Input is cleared so the press that caused capture does not also steer this
                // frame.
                GameScreen.clearKeyState();
                gear = gearResult;
                mode = 1;
                mountLink = GameScreen.hero;
                GameScreen.hero.mountLink = this;
                GameScreen.hero.waitTimer = 101;
                if (GameScreen.hero.facingLeft) {
                    // The hero's facing gives the first kick of one degree and flipCount 512,
                    // quadrupled on hitFlag 1 mounts and dropped on hitFlag 4 mounts.
                    heading -= 256;
                    flipCount -= 512;
                } else {
                    heading += 256;
                    flipCount += 512;
                }

                if (hitFlag == 1) {
                    heading <<= 2;
                    flipCount <<= 2;
                } else if (hitFlag == 4) {
                    flipCount = 0;
                    heading = 0;
                }

                attachTo(GameScreen.hero);
                GameScreen.hero.mode |= 64;
                GameScreen.hero.setAction(102);
            }

            // While capture conditions hold, a hitFlag 4 mount regrows its gear one step per
            // frame up to savedBounds[0].
            if (hitFlag == 4 && gear < savedBounds[0]) {
                ++gear;
            }
        }

        // Hitting the ±80 degree stop kills the swing speed.
        if (heading < -20480) {
            heading = -20480;
            flipCount = 0;
        }

        if (heading > 20480) {
            heading = 20480;
            flipCount = 0;
        }

        // The mask is zero only for values 0 to 127, so both must be small and non-negative for
        // the swing to snap to rest.
        if ((heading & -128) == 0 && (flipCount & -128) == 0) {
            flipCount = 0;
            heading = 0;
        }

    }

    /**
     * Hangs the given actor from the end of the arm: gear 3 gives an arm of 6144 fixed units, 24
     * whole units, turned by heading >> 8 degrees.
     */
    private void attachTo(Actor other) {
        int range = gear << 11;
        int angle = heading >> 8;
        int dx = range * GameCanvas.cos(angle) >> 8;
        int dy = range * GameCanvas.sin(angle) >> 8;
        other.fixedX = fixedX + dx;
        // The actor's height in fixed units is added so its box hangs below the arm end.
        other.fixedY = fixedY + dy + (other.bounds[3] - other.bounds[1] << 8);
        other.posX = other.fixedX >> 8;
        other.posY = other.fixedY >> 8;
        // Velocities and accelerations are zeroed so the actor's own motion does not pull it off
        // the arm between frames.
        other.accelY = 0;
        other.accelX = 0;
        other.velocityY = 0;
        other.velocityX = 0;
    }

    /**
     * Called on the rider, whose mountLink is the mount; most mounts throw the rider up with
     * action 47, while hitFlag 1 and 4 mounts use action 25 with a smaller push.
     */
    void dismount() {
        if (mountLink.hitFlag != 1 && mountLink.hitFlag != 4) {
            setAction(47);
            velocityX = facingLeft ? -3072 : 3072;
            velocityY = -3840;
            // Sideways speed is dropped when the way ahead is blocked, so the jump goes straight
            // up.
            if (isBlockedAhead()) {
                velocityX = 0;
            }
        } else {
            setAction(25);
            if (mountLink.hitFlag == 4) {
                // hitFlag 4 mounts choose the exit side from savedBounds[1] rather than the rider's
                // facing.
                facingLeft = mountLink.savedBounds[1] != 0;
            }

            velocityX = facingLeft ? -2304 : 2304;
            velocityY = -2560;
        }

        if (mountLink.hitFlag == 2) {
            GameScreen.hero.clearLinked();
        }

        // Frees the mount for capture again and clears hero mode bit 64.
        mountLink.mode = 0;
        mountLink.mountLink = null;
        mode &= -65;
    }

    /**
     * Three paths: camera-pinned overlays, a state-32 drop that stops at a camera-relative height,
     * and a touch-then-leave marker.
     */
    private void updateTouch() {
        // The active sprite in states 39 to 68 stays at camera offset (120, 110); it is released
        // when its animation ends unless (state - 39) % 3 is 0, so states 39 and 42 stay while 40
        // and 41 release.
        if (this == GameScreen.activeSprite && state >= 39 && state <= 68) {
            posX = GameScreen.cameraX + 120;
            posY = GameScreen.cameraY + 160 - 50;
            if (isLastFrame() && (state - 39) % 3 != 0) {
                GameScreen.activeSprite = null;
            }

        } else if (state == 32) {
            // On reaching cameraY + rank it holds there, raises a negative extraLives to 0, and is
            // removed once its animation ends.
            if (posY >= GameScreen.cameraY + rank) {
                if (Actor.extraLives < 0) {
                    Actor.extraLives = 0;
                }

                posY = GameScreen.cameraY + rank;
                if (isLastFrame()) {
                    GameScreen.removeObject(this);
                }

            }
        } else {
            // Same camera offset (180, 60) that state 33 of reactToPlayer uses, replaying action
            // 101 + overlayStep when the animation ends.
            if (state >= 101 && state <= 104) {
                if (isLastFrame()) {
                    setAction(101 + Actor.overlayStep);
                }

                posX = GameScreen.cameraX + 240 - 60;
                posY = GameScreen.cameraY + 60;
            } else {
                if (bounds == null) {
                    return;
                }

                // linkId latches to 1 on first contact, so the marker is removed only after the
                // hero has touched it and then left.
                if (Actor.boundsOverlap(GameScreen.hero.bounds, bounds)) {
                    linkId = 1;
                }

                if (linkId == 1 && !Actor.boundsOverlap(GameScreen.hero.bounds, bounds)) {
                    GameScreen.removeObject(this);
                }
            }

        }
    }

    /*
     * Runs a game object that can be a pickup, a projectile, a thrown or falling hazard, or the holder
     * of the player's command state. updateAI branches on state. While a projectile flies (states 1, 7
     * and 12 without flag 0x80), it steps toward the static target point and, on arrival, applies an
     * effect chosen by lockedTarget's kind and state. The other states handle pickups, bounces and
     * removal when an animation ends. handleCombat tests this actor's hitBox against every sprite and
     * advances the state of each actor it strikes. Tiles are 20 world units wide, and fixed-point
     * coordinates carry 8 fraction bits.
     */

	// Writes tiles over the given area: cleared, or marked according to this actor.
	private void paintArea(int[] area, boolean clear) {
		// Edges are pulled in by half a tile before dividing by the 20-unit tile size; for
		// example, an x range of 30..90 covers tiles 40/20 = 2 through 80/20 = 4.
		int x0 = (area[0] + 10) / 20;
		int x1 = (area[2] - 10) / 20;
		int y0 = (area[1] + 10) / 20;
		int y1 = (area[3] - 10) / 20;
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				// A clear always writes 0 whatever the actor is. Otherwise kind 3 in state 30
				// writes 2 and every other actor writes 20.
				if (clear) {
					GameScreen.setTile(x, y, 0);
				} else if (kind == 3 && state == 30) {
					GameScreen.setTile(x, y, 2);
				} else {
					GameScreen.setTile(x, y, 20);
				}
			}
		}
	}

	/**
	 * Adds the command's bit to the unlocked mask and selects it at once, without the checks or
	 * player action changes that applyCommand makes. The hero (PlayerSprite) gets the bit as an
	 * unlocked mode too.
	 */
	public static void queueCommand(int cmd) {
		PlayerSprite.unlockMode(cmd);
		unlockedCommands |= cmd;
		currentCommand = cmd;
	}

	/**
	 * Returns false when the command is refused. A locked non-zero command is refused before
	 * anything changes. The later refusals, in the rocket and aiming checks, first put
	 * currentCommand back to 0.
	 */
	boolean applyCommand(int cmd) {
		if (cmd != 0 && (unlockedCommands & cmd) == 0) {
			return false;
		}
		GameScreen.busy = true;
		currentCommand = cmd;
		// Every accepted command first releases a kind-13 child of lockedTarget that is in state
		// 2 or 8.
		if (lockedTarget != null && lockedTarget.child != null && lockedTarget.child.kind == 13
				&& (lockedTarget.child.state == 2 || lockedTarget.child.state == 8)) {
			lockedTarget.clearLinked();
		}
		// Commands 1 and 8 enter aiming. Command 1 also needs aimShots above zero, while
		// command 8 skips that check.
		if (cmd == 1 || cmd == 8) {
			if (aimShots <= 0 && cmd != 8) {
				// The recursive call with 0 needs no unlocked bit and takes neither branch below.
				// It only clears currentCommand and sets the refresh flag before this call returns
				// false.
				applyCommand(0);
				if (lockedTarget != null && lockedTarget.child != null
						&& lockedTarget.child.kind == 13 && lockedTarget.child.state == 2) {
					lockedTarget.clearLinked();
				}
				return false;
			}
			if (state != 42 && state != 45) {
				setAction(115);
			} else {
				setAction(45);
			}
			GameScreen.clearKeyState();
			// Aiming restarts at 90 degrees. The frame counts 20-degree sectors from 30, with +10
			// for rounding, so 90 gives frame 3.
			aimAngle = 90;
			frame = (aimAngle - 30 + 10) / 20;
			computeBounds();
			updateAiming();
		} else if (cmd != 0 && (state == 42 || state == 45)) {
			currentCommand = 0;
			if (lockedTarget != null && lockedTarget.child != null
					&& lockedTarget.child.kind == 13 && lockedTarget.child.state == 2) {
				lockedTarget.clearLinked();
			}
			return false;
		}
		return true;
	}

	/**
	 * Draws frame fi repeatedly along the segment between two fixed-point world points, producing
	 * a dotted trail.
	 */
	private static void paintPath(Graphics g, TextRenderer o, int fi, int x1, int y1, int x2, int y2) {
		// The camera offsets are whole pixels, so they are shifted into the same 8-bit fixed point
		// before being subtracted.
		x1 -= GameScreen.cameraX << 8;
		x2 -= GameScreen.cameraX << 8;
		y1 -= GameScreen.cameraY << 8;
		y2 -= GameScreen.cameraY << 8;
		int dist = GameScreen.approximateDistance(x1 - x2, y1 - y2);
		int steps = 0;
		// The spacing is 1280 fixed-point units (5 pixels) for frame 75 and 1706 (about 6.7
		// pixels) for other frames. For example, a 50-pixel gap is 12800, which gives 10 dots with
		// frame 75.
		if (fi == 75) {
			steps = dist / 1280;
		} else {
			steps = dist / 1706;
		}
		// A gap shorter than one spacing draws a single frame at the end point.
		if (steps == 0) {
			o.drawFrame(g, fi, x2 >> 8, y2 >> 8, 0, 0, 0);
		} else {
			int dx = (x2 - x1) / steps;
			int dy = (y2 - y1) / steps;
			// Dots start at the first point and stop one step short of the second point, which is
			// not drawn.
			for (int i = 0; i < steps; i++) {
				o.drawFrame(g, fi, (x1 + i * dx) >> 8, (y1 + i * dy) >> 8, 0, 0, 0);
			}
		}
	}

	/**
	 * Runs once per tick. Each pickup case below removes this actor and returns, so at most one
	 * pickup fires per tick.
	 */
	private void updateAI() {
		// States 1, 7 and 12 are projectiles in flight. This branch handles every other state, and
		// any actor with flag 0x80 set.
		if (state != 1 && state != 7 && state != 12 || (flags & 0x80) != 0) {
			if (state == 28 && boundsOverlap(bounds, GameScreen.hero.bounds)) {
				// Each pickup switches to screen 21 only when setText reports success; the rest of
				// the pickup runs either way.
				if (GameScreen.showText(0, 0, 28, -1)) {
					GameScreen.changeState(21);
				}
				reserveShots = reserveShotTable[GameScreen.difficulty];
				GameScreen.busy = true;
				GameScreen.playSoundOnce(8);
				GameScreen.hero.setAction(119);
				GameScreen.clearKeyState();
				// Puts the player in action 119 with all motion zeroed, which freezes it while the
				// message shows.
				GameScreen.hero.velocityX = GameScreen.hero.velocityY = GameScreen.hero.accelX = GameScreen.hero.accelY = 0;
				GameScreen.removeObject(this);
				return;
			} else if (state == 27 && boundsOverlap(bounds, GameScreen.hero.bounds)) {
				if (GameScreen.showText(0, 0, 29, -1)) {
					GameScreen.changeState(21);
				}
				aimShots = aimShotTable[GameScreen.difficulty];
				GameScreen.playSoundOnce(8);
				GameScreen.hero.setAction(119);
				GameScreen.clearKeyState();
				GameScreen.hero.velocityX = GameScreen.hero.velocityY = GameScreen.hero.accelX = GameScreen.hero.accelY = 0;
				GameScreen.removeObject(this);
				return;
			} else if (state == 13 && boundsOverlap(bounds, GameScreen.hero.bounds)) {
				if (GameScreen.showText(0, 0, 28, -1)) {
					GameScreen.changeState(21);
				}
				queueCommand(4);
				reserveShots = reserveShotTable[GameScreen.difficulty];
				GameScreen.busy = true;
				GameScreen.hero.applyCommand(4);
				GameScreen.playSoundOnce(8);
				GameScreen.hero.setAction(119);
				GameScreen.clearKeyState();
				GameScreen.hero.velocityX = GameScreen.hero.velocityY = GameScreen.hero.accelX = GameScreen.hero.accelY = 0;
				GameScreen.removeObject(this);
				return;
			} else if (state == 0 && boundsOverlap(bounds, GameScreen.hero.bounds)) {
				if (GameScreen.showText(0, 0, 29, -1)) {
					GameScreen.changeState(21);
				}
				// The hero (PlayerSprite) selects the unlocked mode with its own setMode; Actor's
				// applyCommand(1) would aim GameScreen.missile, which nothing sets.
				queueCommand(1);
				aimShots = aimShotTable[GameScreen.difficulty];
				GameScreen.hero.setMode(1);
				GameScreen.playSoundOnce(8);
				GameScreen.hero.setAction(119);
				GameScreen.clearKeyState();
				GameScreen.hero.velocityX = GameScreen.hero.velocityY = GameScreen.hero.accelX = GameScreen.hero.accelY = 0;
				GameScreen.removeObject(this);
				return;
			} else if (state == 11 && boundsOverlap(bounds, GameScreen.hero.bounds)) {
				if (GameScreen.showText(0, 0, 30, -1)) {
					GameScreen.changeState(21);
				}
				queueCommand(2);
				GameScreen.hero.setMode(2);
				GameScreen.playSoundOnce(8);
				GameScreen.hero.setAction(119);
				GameScreen.clearKeyState();
				GameScreen.hero.velocityX = GameScreen.hero.velocityY = GameScreen.hero.accelX = GameScreen.hero.accelY = 0;
				GameScreen.removeObject(this);
				return;
			} else {
				switch (state) {
				// Waits for the animation to finish, checks for hits, then moves to state 15.
				case 14: {
					if (isLastFrame()) {
						computeBounds();
						handleCombat();
						setAction(15);
						return;
					}
					break;
				}
				case 15: {
					// In state 15 the actor hurts the player on every tick that its hitBox
					// overlaps the player, and it is removed when its animation ends.
					computeBounds();
					handleCombat();
					if (boundsOverlap(hitBox, GameScreen.hero.bounds)) {
						GameScreen.hero.applyAction(4, 0, 0, this);
					}
					if (isLastFrame()) {
						GameScreen.removeObject(this);
						return;
					}
					break;
				}
				case 16: {
					// The horizontal acceleration opposes the direction of travel, and gravity
					// adds 512 per tick. The clamp below stops the braking from turning into
					// backward motion.
					accelX = facingLeft ? 85 : -85;
					accelY = 512;
					if (handleCombat()) {
						accelY = accelX = velocityY = velocityX = 0;
						setAction(15);
					}
					if (facingLeft) {
						if (velocityX > 0) {
							velocityX = 0;
						}
					} else {
						if (velocityX < 0) {
							velocityX = 0;
						}
					}
					if (velocityX != 0) {
						boolean isCollide = false;
						if (bounds != null) {
							// Probes the tile column just beyond the leading edge, across every
							// row the bounds span. A collision value of 12 or more counts as a
							// wall.
							int x0 = (facingLeft ? bounds[0] : bounds[2]) / 20 + (facingLeft ? -1 : 1);
							for (int y0 = bounds[1] / 20; y0 <= bounds[3] / 20; y0++) {
								if (GameScreen.getTile(x0, y0) >= 12) {
									isCollide = true;
									break;
								}
							}
						}
						if (isCollide) {
							if (facingLeft) {
								// Snaps to the tile edge on the wall side, turns round and
								// rebounds at half speed; for example, a velocity of 1000 becomes
								// -500.
								posX = posX / 20 * 20;
							} else {
								posX = (posX / 20 + 1) * 20;
							}
							facingLeft = !facingLeft;
							velocityX = -velocityX / 2;
						}
					}
					// On landing, a fall faster than 2048 bounces back up at half speed. A total
					// speed below 1024 brings it to rest in state 15. Otherwise only the fall
					// stops.
					if (velocityY >= 0 && GameScreen.getTile(posX / 20, posY / 20) >= 12) {
						if (velocityY > 2048) {
							velocityY = -velocityY / 2;
							return;
						}
						if (GameScreen.approximateDistance(velocityX, velocityY) < 1024) {
							accelY = accelX = velocityY = velocityX = 0;
							setAction(15);
							return;
						}
						velocityY = 0;
						return;
					}
					break;
				}
				case 17: {
					if (handleCombat()) {
						GameScreen.removeObject(this);
						return;
					}
					// The player enters action 160 when it overlaps and faces this actor, presses
					// the 65568 input mask, and either onGround is true or a platform exists.
					if (boundsOverlap(bounds, GameScreen.hero.bounds) && GameScreen.hero.facesTarget(this)
							&& (onGround || platform != null) && GameScreen.isKeyPressed(65568)) {
						GameScreen.hero.setAction(160);
					}

					if (boundsOverlap(hitBox, GameScreen.hero.hitBox)) {
						if (GameScreen.hero.state == 160) {
							// A product of zero or below means this actor is still or moving
							// toward the player. In that case an effect actor spawns at the
							// player, and this actor is launched from the centre of the player's
							// hitBox: 3840 in the player's facing direction and 1280 upward.
							if (velocityX * (posX - GameScreen.hero.posX) <= 0) {
								spawn(7, 6, 21, 201);
								spawned.facingLeft = GameScreen.hero.facingLeft;
								spawned.fixedX = GameScreen.hero.posX << 8;
								spawned.fixedY = GameScreen.hero.posY << 8;
								spawned.posX = GameScreen.hero.posX;
								spawned.posY = GameScreen.hero.posY;
								spawned.velocityX = spawned.velocityY = spawned.accelX = spawned.accelY = 0;
								spawned.computeBounds();
								GameScreen.addObject(spawned);
								posX = (GameScreen.hero.hitBox[0] + GameScreen.hero.hitBox[2]) / 2;
								posY = (GameScreen.hero.hitBox[1] + GameScreen.hero.hitBox[3]) / 2;
								velocityX = GameScreen.hero.facingLeft ? -3840 : 3840;
								velocityY = -1280;
							}
						} else {
							velocityX = 0;
							setAction(18);
						}
					} else {
						if (boundsOverlap(hitBox, GameScreen.hero.bounds)) {
							GameScreen.hero.applyAction(4, 0, 0, this);
						}
					}
					// Gravity adds 256 per tick. A tile with collision 20 or more lands the actor
					// on the top edge of that tile, in state 19.
					velocityY += 256;
					if (GameScreen.getTile(posX / 20, posY / 20) >= 20) {
						velocityY = velocityX = 0;
						posY = posY / 20 * 20;
						setAction(19);
						return;
					}

					break;
				}
				case 18: {
					velocityY += 1280;
					velocityX = 0;
					if (isLastFrame()) {
						GameScreen.removeObject(this);
						return;
					}
					break;
				}
				case 19: {
					if (isLastFrame()) {
						GameScreen.removeObject(this);
						return;
					}
					break;
				}
				case 22:
				case 23: {
					if (bounds == null) {
						GameScreen.removeObject(this);
					}
					// States 22 and 23 vanish on hitting the player. State 22 also ends, in state
					// 25, when the tile under its lower-right corner has collision 20 and that
					// corner is below the top of the player's bounds. State 23 is removed once it
					// leaves the view.
					if (boundsOverlap(GameScreen.hero.bounds, bounds)) {
						GameScreen.hero.applyAction(4, 0, 0, this);
						GameScreen.removeObject(this);
						return;
					} else if (state == 22 && GameScreen.getTile(bounds[2] / 20,
							bounds[3] / 20) == 20
							&& bounds[3] > GameScreen.hero.bounds[1]) {
						setAction(25);
						accelY = accelX = velocityY = velocityX = 0;
						return;
					} else if (state == 23 && !isInView()) {
						GameScreen.removeObject(this);
						return;
					}
					break;
				}
				case 24: {
					if (boundsOverlap(GameScreen.hero.bounds, bounds)) {
						GameScreen.hero.applyAction(4, 0, 0, this);
					}
					int x0 = bounds[2] / 20;
					int y0 = bounds[3] / 20;
					// On that landing, the actor splits into two effect actors at its own
					// position, one facing each way, and removes itself.
					if (GameScreen.getTile(x0, y0) == 20
							&& bounds[3] > GameScreen.hero.bounds[1]) {
						spawn(7, 6, 10, 201);
						spawned.facingLeft = false;
						spawned.fixedX = posX << 8;
						spawned.fixedY = posY << 8;
						spawned.posX = posX;
						spawned.posY = posY;
						spawned.velocityX = spawned.velocityY = spawned.accelX = spawned.accelY = 0;
						spawned.computeBounds();
						GameScreen.addObject(spawned);
						spawn(7, 6, 10, 201);
						spawned.facingLeft = true;
						spawned.fixedX = posX << 8;
						spawned.fixedY = posY << 8;
						spawned.posX = posX;
						spawned.posY = posY;
						spawned.velocityX = spawned.velocityY = spawned.accelX = spawned.accelY = 0;
						spawned.computeBounds();
						GameScreen.addObject(spawned);
						GameScreen.removeObject(this);
					}
					break;
				}
				case 25: {
					if (isLastFrame()) {
						GameScreen.removeObject(this);
						return;
					}
					break;
				}
				default:
					break;
				}
				// Every non-flight state stops here, so the code below runs only for projectiles.
				return;
			}
		}
		// Projectile flight towards the target point.
		if (GameScreen.getTile(posX / 20, posY / 20) == 20) {
			// A tile with collision 20, or a hit on the player it faces, sets flag 0x80. The step
			// below still runs on this tick.
			flags |= 0x80;
		}
		if (facesTarget(GameScreen.hero) && boundsOverlap(bounds, GameScreen.hero.bounds)) {
			GameScreen.hero.applyAction(4, 0, 0, this);
			flags |= 0x80;
		}
		int heading = 0;
		frame = GameScreen.angleSector(probeX - probeStartX, probeY - probeStartY);
		// A zero-length aim cannot be stepped, so the command is cancelled. The player either
		// leaves the aim or, from states 42, 44, 45 or 46, goes to action 43, and the marker is
		// hidden.
		if ((heading = GameScreen.approximateDistance(probeX - probeStartX, probeY - probeStartY)) == 0) {
			GameScreen.hero.applyCommand(0);
			if (GameScreen.hero.state != 42 && GameScreen.hero.state != 45
					&& GameScreen.hero.state != 46 && GameScreen.hero.state != 44) {
				GameScreen.hero.handleAirInput();
			} else {
				GameScreen.hero.setAction(43);
			}
			GameScreen.marker.setAction(1);
			GameScreen.marker.flags |= 0x80;
			return;
		}
		// Moves a fixed 5120 (20 world units) from fixedX, fixedY along the origin-to-target
		// direction. For example, a direction of (3000, 4000) with approxDistance 5000 gives a
		// step of (3072, 4096).
		int x0 = (probeX - probeStartX) * 5120 / heading + fixedX;
		int y0 = (probeY - probeStartY) * 5120 / heading + fixedY;
		// The arrival test compares Manhattan lengths: if this step would reach further than the
		// target lies from fixedX, fixedY, the projectile has arrived.
		if ((Math.abs(x0 - fixedX) + Math.abs(y0 - fixedY)) > (Math.abs(probeX - fixedX)
				+ Math.abs(probeY - fixedY))) {
			// Only states 1 and 12 snap on arrival; state 7 keeps the stepped point. With
			// lockedTarget set, the snap point is the centre of its bounds, because (a + b) << 7
			// is the midpoint shifted left by 8. Otherwise it is the target point.
			if (state == 1 || state == 12) {
				if (lockedTarget != null) {
					if (lockedTarget.kind == 9
							&& lockedTarget.state != 0
							&& lockedTarget.state != 53
							&& lockedTarget.state != 66
							&& lockedTarget.state != 67
							&& lockedTarget.state != 35
							&& lockedTarget.state != 71) {
						lockedTarget.computeBounds();
						x0 = (lockedTarget.bounds[0] + lockedTarget.bounds[2]) << 7;
						y0 = (lockedTarget.bounds[1] + lockedTarget.bounds[3]) << 7;
						focus = null;
						if (GameScreen.hero.mode <= 1) {
							GameScreen.chainCount = 0;
						}
						if (lockedTarget.state != 39
								&& lockedTarget.state != 38
								&& lockedTarget.state != 40) {
							// A kind-9 actor that faces the player enters action 8 and takes
							// damageTable damage; one that does not face the player loses all its
							// health. Either way, health at zero or below leads to action 25.
							if (lockedTarget.facesTarget(GameScreen.hero)) {
								lockedTarget.setAction(8);
								lockedTarget.health -= damageTable[GameScreen.difficulty];
							} else {
								lockedTarget.health = 0;
							}
							if (lockedTarget.health <= 0) {
								lockedTarget.setAction(25);
							}
						} else {
							lockedTarget.setAction(30);
							lockedTarget.setStandingOn(null);
						}
					} else if ((lockedTarget.kind == 6
							&& lockedTarget.state != 6 && lockedTarget.state != 12)
							|| (lockedTarget.kind == 21 && lockedTarget.state != 14)) {
						lockedTarget.computeBounds();
						x0 = (lockedTarget.bounds[0] + lockedTarget.bounds[2]) << 7;
						y0 = (lockedTarget.bounds[1] + lockedTarget.bounds[3]) << 7;
						if (lockedTarget.kind == 6) {
							lockedTarget.setAction(5);
						} else if (lockedTarget.kind == 21) {
							// Kind 21 goes to 14 only when health falls below zero; at exactly
							// zero it still plays action 10.
							lockedTarget.health -= damageTable[GameScreen.difficulty];
							if (lockedTarget.health < 0) {
								lockedTarget.setAction(14);
							} else {
								lockedTarget.setAction(10);
							}
						}
					} else if (lockedTarget.kind == 4 && lockedTarget.state == 55) {
						lockedTarget.computeBounds();
						x0 = (lockedTarget.bounds[0] + lockedTarget.bounds[2]) << 7;
						y0 = (lockedTarget.bounds[1] + lockedTarget.bounds[3]) << 7;
						lockedTarget.setAction(56);
					} else if (lockedTarget.kind == 4 && (lockedTarget.state == 39
							|| lockedTarget.state == 40)) {
						lockedTarget.computeBounds();
						x0 = (lockedTarget.bounds[0] + lockedTarget.bounds[2]) << 7;
						y0 = (lockedTarget.bounds[1] + lockedTarget.bounds[3]) << 7;
						if (lockedTarget.state == 39) {
							lockedTarget.setAction(41);
							if (lockedTarget.target != null) {
								lockedTarget.target.setAction(38);
							}
						}
					} else if (lockedTarget.kind == 4 && lockedTarget.state == 10) {
						lockedTarget.computeBounds();
						x0 = (lockedTarget.bounds[0] + lockedTarget.bounds[2]) << 7;
						y0 = (lockedTarget.bounds[1] + lockedTarget.bounds[3]) << 7;
						// Sets off a chain through linkId. The kind-3 actor linked from this one
						// goes to 10 and loses its link. The kind-4 actor that it linked goes to
						// 9, and that actor's kind-4 link goes to 5.
						lockedTarget.setAction(11);
						Actor linked = GameScreen.findObjectById(lockedTarget.linkId);
						if (linked != null && linked.kind == 3) {
							linked.setAction(10);
							Actor next = GameScreen.findObjectById(linked.linkId);
							linked.linkId = -1;
							if (next != null && next.kind == 4) {
								next.setAction(9);
								Actor last = GameScreen.findObjectById(next.linkId);
								if (last != null && last.kind == 4) {
									last.setAction(5);
								}
							}
						}
					} else if (lockedTarget.kind == 10
							&& lockedTarget.state == 4) {
						lockedTarget.computeBounds();
						x0 = (lockedTarget.bounds[0] + lockedTarget.bounds[2]) << 7;
						y0 = (lockedTarget.bounds[1] + lockedTarget.bounds[3]) << 7;
						lockedTarget.setAction(5);
						lockedTarget.velocityY = 2560;
						lockedTarget.accelY = 512;
					} else if (lockedTarget.kind == 15
							&& lockedTarget.state == 2) {
						lockedTarget.computeBounds();
						x0 = (lockedTarget.bounds[0] + lockedTarget.bounds[2]) << 7;
						y0 = (lockedTarget.bounds[1] + lockedTarget.bounds[3]) << 7;
						lockedTarget.setAction(3);
					} else if (lockedTarget.kind == 3
							&& lockedTarget.state == 18) {
						lockedTarget.computeBounds();
						x0 = (lockedTarget.bounds[0] + lockedTarget.bounds[2]) << 7;
						y0 = (lockedTarget.bounds[1] + lockedTarget.bounds[3]) << 7;
						lockedTarget.setAction(19);
					} else if (lockedTarget.kind == 3
							&& lockedTarget.state == 32) {
						lockedTarget.computeBounds();
						x0 = (lockedTarget.bounds[0] + lockedTarget.bounds[2]) << 7;
						y0 = (lockedTarget.bounds[1] + lockedTarget.bounds[3]) << 7;
						lockedTarget.setAction(33);
						lockedTarget.velocityY = 2560;
						lockedTarget.accelY = 512;
					} else if (lockedTarget.kind == 3
							&& lockedTarget.state == 30) {
						lockedTarget.computeBounds();
						x0 = (lockedTarget.bounds[0] + lockedTarget.bounds[2]) << 7;
						y0 = (lockedTarget.bounds[1] + lockedTarget.bounds[3]) << 7;
						// Only a state 12 projectile clears the tiles under a kind-3 actor in
						// state 30 and moves it to 36.
						if (state == 12) {
							lockedTarget.paintArea(lockedTarget.bounds, true);
							lockedTarget.setAction(36);
						}
					}
					// The arrival consumes the target, so later arrivals act on nothing until
					// lockedTarget is set again.
					lockedTarget = null;
				} else {
					x0 = probeX;
					y0 = probeY;
				}
			}
			GameScreen.marker.setAction(1);
			GameScreen.marker.flags |= 0x80;
		}
		// The position comes straight from the fixed-point result, dropping the 8 fraction bits.
		// Velocities are zeroed so that only this step moves the projectile.
		posX = x0 >> 8;
		posY = y0 >> 8;
		velocityY = velocityX = 0;
	}

	/**
	 * Tests hitBox against the bounds of each occupied GameScreen.objects slot below
	 * GameScreen.objectCount, and reacts to each hit according to the struck actor's kind.
	 */
	private boolean handleCombat() {
		boolean combat = false;
		for (int i = 0; i < GameScreen.objectCount; i++) {
			Actor o;
			// Skips empty slots and actors without bounds, and tests nothing while this actor has
			// no hitBox.
			if ((o = GameScreen.objects[i]) == null || o.bounds == null || hitBox == null) {
				continue;
			}
			if (boundsOverlap(o.bounds, hitBox)) {
				if (o.kind == 4) {
					combat = true;
					// Each hit on kind 4 advances it one step along 32, 33, 34, 35. A hit also
					// moves 30 to 31 and 68 to 69.
					if (o.state == 32) {
						o.setAction(33);
					} else if (o.state == 33) {
						o.setAction(34);
					} else if (o.state == 34) {
						o.setAction(35);
						// On reaching 35, a linked kind-22 actor is removed. If its linkId is 10,
						// 11, 12 or 13, it first zeros camMinX, camMaxX, camMinY or camMaxY
						// respectively.
						if (o.linkId != -1) {
							Actor linked = GameScreen.findObjectById(o.linkId);
							if (linked != null && linked.kind == 22) {
								if (linked.linkId == 10) {
									GameScreen.camMinX = 0;
								}
								if (linked.linkId == 11) {
									GameScreen.camMaxX = 0;
								}
								if (linked.linkId == 12) {
									GameScreen.camMinY = 0;
								}
								if (linked.linkId == 13) {
									GameScreen.camMaxY = 0;
								}
								GameScreen.removeObject(linked);
							}
						}
					} else if (o.state == 30) {
						o.setAction(31);
					} else if (o.state == 68) {
						o.setAction(69);
					} else {
						combat = false;
					}
				}
				if (o.kind == 15 && o.state == 2) {
					o.setAction(3);
					combat = true;
				}
				if (o.kind == 3) {
					if (o.state == 30) {
						o.computeBounds();
						o.paintArea(o.bounds, true);
						o.setAction(31);
						combat = true;
					}
					if (o.state == 18) {
						o.setAction(19);
						combat = true;
					}
				}

				if (o.kind == 9 && o.state != 0 && o.state != 53
						&& o.state != 66 && o.state != 67
						&& o.state != 35 && o.state != 71) {
					// A kind-9 actor in an active state has its health set to 0. With alternateId 1
					// it goes to 35 with linkId 20. Otherwise it goes to 42 from states 30, 38,
					// 39, 40 and 42, leaving whatever it stood on, and to 71 from any other state.
					if (o.alternateId == 1) {
						o.setAction(35);
						o.linkId = 20;
					} else {
						if (o.state != 38 && o.state != 39 && o.state != 40
								&& o.state != 42 && o.state != 30) {
							o.setAction(71);
						} else {
							o.setAction(42);
							o.setStandingOn(null);
						}
					}
					combat = true;
					o.health = 0;
				}

				if (o.kind == 6) {
					if (o.state != 11 && o.state != 12 && o.state != 6) {
						o.setAction(11);
						combat = true;
					}
				}

				// Only a state-16 actor deals damage. It hits kind 16 unless that actor is already
				// in its defeat state (16 for rank 0, 27 for rank 1), and kind 21 unless it is in
				// 14. Each such hit also sets scroll position 10.
				if (state == 16 && ((o.kind == 16 && ((o.rank == 0 && o.state != 16)
						|| (o.rank == 1 && o.state != 27))) || (o.kind == 21 && o.state != 14))) {
					o.health -= damageTable[GameScreen.difficulty];
					if (o.health > 0) {
						if (o.kind == 16) {
							if (o.rank == 0) {
								o.setAction(3);
							} else {
								// Rank 1 turns round into action 25 once its total damage exceeds
								// four hits. For example, alternateId 100, damage 10 and health 50
								// gives 50 > 40. Before that point it plays 26 unless it is
								// already in 25.
								if (o.alternateId - o.health > damageTable[GameScreen.difficulty] << 2) {
									o.facingLeft = !o.facingLeft;
									o.setAction(25);
								} else if (o.state != 25) {
									o.setAction(26);
								}
							}
						} else if (o.kind == 21) {
							o.setAction(10);
						}
					} else {
						if (o.kind == 16) {
							if (o.rank == 0) {
								o.setAction(16);
							} else {
								o.setAction(27);
							}
						} else if (o.kind == 21) {
							o.setAction(14);
						}
					}
					GameScreen.playSoundOnce(10);
					combat = true;
				}
			}
		}
		return combat;
	}

	/**
	 * Sets the lowest bit of dirtyFlags.
	 */
	public static void setDirtyFlag(int b) {
		dirtyFlags |= 1;
	}

    // PlayerSprite: level-record values per kind, read on grapple points, mounts, blockers and
    // targets (hookTarget.params[0..4], target.params[19], linked.params[0], blocker.params[0]).
    // Actor(short[]) fills it with the record (kind 72: data[7..11] moved to the front).
    public int[] params;
    // PlayerSprite: scratch.owner = this (bubbles), owner of the kind 27/10 object in hero state 267.
    public Actor owner;
    // PlayerSprite: scratch.visible = false for bubbles.
    public boolean visible = true;
    // PlayerSprite: bubble flight (spawnBubble: scratch.fromX/fromY/toX/toY).
    public int fromX;
    public int fromY;
    public int toX;
    public int toY;
    // PlayerSprite: offset of an object held by a kind 72 grapple point (updateRope/moveRope).
    public int anchorDX;
    public int anchorDY;
    // PlayerSprite: linked.moving != 0 on a kind 51 platform blocks the crouch attack.
    public int moving;

    /**
     * PlayerSprite: Actor.constrain(this) at the end of 15 moving states. Keeps the actor inside
     * the scroll walls GameScreen.camMinX and camMaxX, 20 pixels in; 0 means no wall.
     */
    static void constrain(Actor a) {
        if (GameScreen.camMinX != 0 && a.posX < GameScreen.camMinX + 20) {
            a.velocityX = 0;
            a.posX = GameScreen.camMinX + 20;
        }
        if (GameScreen.camMaxX != 0 && a.posX > GameScreen.camMaxX - 20) {
            a.velocityX = 0;
            a.posX = GameScreen.camMaxX - 20;
        }
    }

    /**
     * PlayerSprite: Actor.isNearTrigger() in hero state 267, as the alternative to an owner of
     * kind 27 or 10. Nothing in this build marks such a trigger.
     */
    static boolean isNearTrigger() {
        return false;
    }

    /**
     * PlayerSprite: Actor.spawnEffect(8, 34, 4, facingLeft, x, posY, 300) in state 317 (kept in
     * hazard, removed with GameScreen.removeObject when its animation ends) and
     * Actor.spawnEffect(8, 5, 14, facingLeft, aimX, aimY, 300) for the hit spark in
     * fireQuickShot/fireChargedShot. Spawns like spawn() but at (x, y) and adds the actor to the object table.
     */
    static Actor spawnEffect(int kind, int spriteId, int action, boolean facingLeft, int x, int y, int waitTimer) {
        Actor effect = new Actor();
        effect.objectId = -1;
        effect.distance = 0;
        effect.kind = kind;
        effect.sprite = GameScreen.getSprite(spriteId);
        effect.setAction(action);
        effect.waitTimer = waitTimer;
        effect.posX = x;
        effect.posY = y;
        effect.facingLeft = facingLeft;
        effect.computeBounds();
        GameScreen.addObject(effect);
        return effect;
    }

    /**
     * PlayerSprite: Actor.removeObject(blocker) after the grab states 183/184/205.
     */
    static void removeObject(Actor a) {
        GameScreen.removeObject(a);
    }

    /**
     * PlayerSprite, on refs: hookTarget.canMove() and GameScreen.drawOrder[i].isOnScreen() pick a
     * grapple point; unqualified in updateFlying (the flying hero ends when it stops being in
     * play). True while the actor is in view.
     */
    final boolean isOnScreen() {
        return isInView();
    }

    /**
     * PlayerSprite, on refs: blocker, carried, target and drawOrder[i].isGone() drop removed
     * actors. removeObject releases (clearBounds) the actor, and flag 0x80 keeps it out of the
     * draw order.
     */
    final boolean isGone() {
        return bounds == null || (flags & 0x80) != 0;
    }

    /**
     * PlayerSprite: tryHurtBy(actor) takes actor.damageOf() from a kind 61 actor (a third in
     * hero state 6). Same per-difficulty damage as Actor's own hits.
     */
    final int damageOf() {
        return damageTable[GameScreen.difficulty];
    }

    /**
     * PlayerSprite: linked.isOpen() on a kind 43 ride halves the jump-off speed. State 4 is the
     * second of the two riding states (1 and 4) that alignTo follows.
     */
    final boolean isOpen() {
        return state == 4;
    }

    /**
     * PlayerSprite: target.setAction(5); target.mode = 1; target.finish() when a grab fails.
     * Rebuilds the boxes the action change marked dirty.
     */
    final void finish() {
        if (dirty) {
            computeBounds();
        }
    }

    /**
     * PlayerSprite, on GameScreen.auxActor (the partner, object kind 25): tickMenu() every hero
     * update, openMenu() when the hero starts an attack (states 67/68, tryAttack). No body is
     * known; the partner is itself a PlayerSprite.
     */
    final void tickMenu() {
    }

    final void openMenu() {
    }

    // Draw order: layer first, then score ascending.
    public int layer;
    public int score;
    // Grouped mode: a positive comboId waits until its group is picked; groupId is read then.
    public int comboId;
    public int groupId;
    // Update filter bits: 256 never updates, 32 needs focusRank < 2, 16 always updates.
    public int attributes;
    // focusedObject.inputState[0] == 1 shows its prompt.
    public int[] inputState;
    // Debug overlay: key code index of a controlled actor; -1 = none.
    public int inputIndex = -1;
    // While positive, a 40-pixel bar of hurtTimer / 20 is drawn above the actor.
    public int hurtTimer;
    // Debug overlay of kinds 30 and 54: the Trigger node steered to and the start point.
    public Trigger targetNode;
    public int nodeX;
    public int nodeY;
    // Drawn after the actor while visible.
    public Actor effect;
    // The hero's extra actor, updated after it while its kind is -999.
    public Actor extra;
    // Focus speed table of a kind 43 ride; speeds[1] is its speed in pixels.
    public int[] speeds;
    // Companion drawn and updated with its owner (PlayerSprite: follows the flying hero 14
    // pixels to the right).
    public Actor overlay;
    // PlayerSprite's grapple point in reach; GameScreen's debug line joins the hero to it.
    public Actor hookTarget;

    public static Actor mapSprite;
    public static boolean autoZoom;
    public static int zoomLevel;
    public static boolean cameraXLocked;
    public static boolean frameFlag;
    public static int focusRank;
    public static boolean whiteout;
    // Frames of white/red full-screen flash left.
    public static int screenFlash;
    public static Actor hoverFrom;
    public static Actor hoverTo;
    public static int stageCounter;
    public static int alarmTimer;
    public static int bannerPhase;
    public static int bannerPhaseIn;
    public static int bannerPhaseOut;
    public static int bannerAlpha;
    public static int bossBarTimer;
    public static Effect[] skillEffects = new Effect[3];
    // Saved at offsets 76..78 and 79 of the save data.
    public static boolean[] switchStates = new boolean[3];
    public static boolean globalSwitch;

    /**
     * GameScreen: o.draw() for each entry of the draw order. Draws the sprite at its position
     * minus the camera.
     */
    final void draw() {
        drawSprite(GameScreen.cameraX, GameScreen.cameraY);
    }

    /**
     * GameScreen: o.animate() after drawing. tick(), which GameScreen runs on every object each
     * update, already steps the animation, so nothing is left to do here.
     */
    final void animate() {
    }

    /**
     * GameScreen: o.hasExtra() / o.drawExtra() after drawing. Actor draws its extras (aim lines,
     * paths, the kind 11 chain) in tick(), so there is none here.
     */
    final boolean hasExtra() {
        return false;
    }

    final void drawExtra() {
    }

    /**
     * GameScreen: the debug overlay shows the key code of a controlled actor.
     */
    final boolean isControlled() {
        return inputIndex >= 0;
    }

    /**
     * GameScreen: objects[j].isActive() / deactivate() before each update. wounded is kind 9's
     * lasting half-health state (saved with the object), so deactivate leaves it set.
     */
    final boolean isActive() {
        return wounded;
    }

    final void deactivate() {
    }

    /**
     * GameScreen: a restored object of kind 35, 69, 11 or 73, and each member of a picked combo
     * group. Restarts the current state's animation and rebuilds the boxes.
     */
    final void reset() {
        frame = frameTick = 0;
        computeBounds();
    }

    /**
     * GameScreen: the camera eases faster while the focus is outside the view; true when box lies
     * wholly inside area (both {left, top, right, bottom}).
     */
    static boolean inside(int[] area, int[] box) {
        return box[0] >= area[0] && box[2] <= area[2] && box[1] >= area[1] && box[3] <= area[3];
    }

    /**
     * GameScreen: the letterbox ends once the camera has stopped and this holds; true while the
     * falling speed is being clamped.
     */
    static boolean isStuck() {
        return stuckCount > 0;
    }

    /**
     * GameScreen: enemy and boss health bars are drawn only for actors with health left.
     */
    static boolean showsHealthBar(Actor a) {
        return a.health > 0;
    }

    /**
     * GameScreen.startStage: stageCounter = 0, then prepareStage(1) for every stage after the
     * first.
     */
    static void prepareStage(int stage) {
        stageCounter = stage;
    }
}
