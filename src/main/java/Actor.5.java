/**
 * Runs one tick of behaviour for an actor as a state machine keyed on the integer state. The
 * inputs are Game input codes and tile ids sampled around the actor's bounds. updateAction first
 * handles debug movement, input blocking and death checks, then resolves collisions and resets a
 * set of static per-tick flags. It then dispatches on state through nested labelled blocks that
 * share standing, airborne and ground code. A common post-pass reads those flags to start attacks,
 * jumps, ledge climbs and resets. The static fields are shared by every Actor, so they serve as
 * scratch state for whichever actor is updating, and as global links such as player, leader, focus
 * and currentPlayer.
 */
public final class Actor implements Entity {
    /**
     * Holds the x position shifted left by 8, as the ledge-grab setup writes it from posX2; posX2
     * is the unshifted x that the tile lookups divide by 20. State 130 aims with this shifted
     * value, so the two must be kept in step when an actor is placed by hand.
     */
    public int posX;
    /**
     * The y position shifted left by 8, paired with posY the same way posX pairs with posX2; state
     * 130 reads it to aim at a moving target.
     */
    private int fixedY;
    public int flags;
    /**
     * Compared against 144, 68 and 87 to choose between a ledge grab, a push release and the
     * return action after a slide; it starts at -1 before any action has been recorded.
     */
    private int previousAction = -1;
    /**
     * Action that states 74 to 76 switch to on their last frame. The value -1 means none, and in
     * that case handleAirInput chooses the next action. It is forced to 0 on every tick where
     * Game.waterDepth is 0, and it goes back to -1 once consumed.
     */
    private int bounceCode = -1;
    /**
     * Current action number that updateAction dispatches on; setAction changes it, and it is -1
     * until the first action is set.
     */
    public int state = -1;
    public int frame;
    public int animFrame;
    /**
     * Box read as four edges: [0] and [2] horizontal, [1] top, [3] bottom. So (bounds[0] +
     * bounds[2]) / 2 is the centre column, and posY is set to bounds[3] whenever the actor is
     * dropped onto its feet. Code here calls computeBounds after moving the actor by hand, so the
     * box matches the new position before the next tile test.
     */
    public int[] bounds;
    private int[] params;
    private boolean dirty;
    public TextRenderer sprite;
    /**
     * Linked actor that follows this one. States 12 and 13 copy position and facing onto it each
     * tick, and many exits null it so the link is dropped before the next action starts.
     */
    public Actor child;
    /**
     * Actor this one is interacting with, such as the door in state 6, the ride in state 94 or the
     * pursuit goal in state 130. Several states fall into startKnockback(0) when it is null.
     */
    public Actor target;
    public Actor parent;
    /**
     * Jumps store negative values here and landing is checked only while velocityY is positive, so
     * the sign gives the vertical direction.
     */
    public int velocityX;
    /**
     * Clamped to 5120 at the start of every tick; each tick that needs the clamp bumps stuckCount.
     */
    private int velocityY;
    private int accelY;
    private int accel;
    /**
     * Unshifted x used for tile lookups (posX2 / 20 is the tile column) and for direct position
     * nudges such as the 20, 30 and 45 pixel shifts below.
     */
    public int posX2;
    /**
     * Unshifted y that usually sits on the bottom edge of bounds; posY / 20 is the tile row under
     * the feet.
     */
    public int posY;
    private boolean active = false;
    public int frameCount;
    private static boolean initialized = false;
    public boolean facingLeft;
    public int deltaX;
    public int kind;
    /**
     * Copied with an offset between linked actors: state 143 gives its target this value minus
     * one, and state 149 pins it at 99 while waiting.
     */
    public int waitTimer;
    public int mode;
    public int health;
    private boolean charging = false;
    /**
     * Countdown for timed holds. State 66 ends when pre-decrementing it reaches 0. State 152
     * reloads it to 18 on entering 151, which then allows 18 ticks (18 down to 1 pass the
     * post-decrement test).
     */
    public int counter;
    private int facingBits;
    public int blinkCount;
    /**
     * One-shot arming flag for a ledge grab. The post-pass sets it to 1 when jump input arrives
     * while canFall is set, and a successful grab clears it to 0, so each arming allows one grab.
     */
    public int linkId;
    private int flashTimer;
    public static boolean cheatMode;
    private static boolean dataLoaded = false;
    /**
     * Only index 1 is read here. A value of zero or less sends the actor to state 54 at the start
     * of the tick, and state 54 writes 0 into it on its first frame.
     */
    public static int[] pathBuffer;
    /**
     * When non-null, dashing into a wall never starts the step-up states 163 to 165. Those states
     * then align posY to leader's top edge instead of rising a fixed height, and the canBuild
     * knockback checks are skipped.
     */
    public static Actor leader;
    /**
     * The ledge-grab code configures this actor right after each spawn(7, 6, 23, 201): position,
     * shifted position, zero motion and bounds, then Game.addSprite. The spawned actor is
     * therefore reached through this static field.
     */
    public static Actor player;
    /**
     * Cleared by states 125, 126 and 130. The post-pass reads it to start state 26 when it has
     * kind 16.
     */
    public static Actor focus;
    private static int[] actionKeys = {74, 75, 76, 65568, 65568};
    private static int levelCode;
    private static int prevActionTwo;
    /**
     * The tile probes below are only read in this method, never written. They are compared against
     * tile ids after resolveCollisions runs, so they describe the surroundings of the actor being
     * updated.
     */
    private static int bottomLeftTile;
    private static int bottomTile;
    private static int belowTile;
    private static int leftClearance;
    private static int maxRightTile;
    private static int leftKind;
    private static int rightKind;
    /**
     * Read, never written here. When it is false and leader is null, the dash, slide and swing
     * states drop into startKnockback(0), and the standing input turns around instead of knocking
     * back only when it is true.
     */
    public static boolean canBuild;
    private static boolean nearLedge;
    private static boolean hidden;
    private static boolean paused;
    private static boolean bounced;
    /**
     * Counts down by one per tick while positive; it never goes below zero here.
     */
    private static int cooldown;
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
    private static int dashCount;
    /**
     * The per-tick flags from here to canFloat are all reset to false right after collision
     * resolution. The state cases set them and the post-pass consumes them. Because they are
     * static, the reset keeps one actor's values from reaching the next actor's update.
     */
    private static boolean airAttack;
    private static boolean canMove;
    private static boolean burning;
    private static boolean canClimb;
    private static boolean brakeFlag;
    private static boolean attackFlag;
    private static boolean canPush;
    private static boolean canFall;
    private static boolean canFloat;
    /**
     * Starts at -1, which disables the fire branch at the end of the post-pass. A value of 0 there
     * starts state 185, and any other non-negative value starts state 187.
     */
    private static int fireState = -1;
    public static boolean debugDraw = false;
    private static boolean firing = false;
    /**
     * Ticks spent in state 117. It clears the link at 37, spawns children on last frames up to 37,
     * and at 51 ends the state and returns to 0.
     */
    private static int idleCounter = 0;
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
    private static boolean dashing = false;
    /**
     * Destination for state 230: index 0 is x and index 1 is y. Both are reset to 0 on arrival.
     */
    private static int[] shotCounts = new int[2];
    /**
     * Partner actor used by states 122 to 124, 156 and 230 and by the brake logic. Those states
     * end with a knockback and return early when it is null.
     */
    public static Actor currentPlayer = null;
    /**
     * Aim angle in degrees for state 115; the aim entry resets it to 90 and derives the starting
     * frame from it.
     */
    private static int aimAngle = 90;
    public static int spriteCount;
    /**
     * When set, holding input code 65568 skips the whole update, including cooldown and gravity
     * clamping.
     */
    public static boolean blockInput = false;
    private Actor bufferedActor = null;
    public static final int[] delayTable;
    public static int levelTime;
    public static int cooldownA;
    public static int cameraX;

    /**
     * Advances this actor by one tick. The steps run in order: debug movement, input block,
     * cooldown, death check, freeze modes, velocity clamp, water mode, collisions and flag reset,
     * the state switch, and then the post-pass. Routing works through labelled breaks. A plain
     * break out of the switch reaches the standing-input code. break jumpMove reaches the airborne
     * code, break standMove reaches the overhead tile test, break groundMove reaches the ground
     * code, and break handled reaches the post-pass. Returns inside cases skip the post-pass
     * entirely.
     */
    private void updateAction() {
        // Debug movement only: motion is zeroed and at most one direction applies per tick,
        // checked in the order 4112, 8256, 16388, 33024. Each one shifts posX2 or posY by 20
        // without collisions. The method returns even when no code is held, so physics never runs
        // while both flags are set.
        if (cheatMode && debugDraw) {
            this.velocityY = 0;
            this.velocityX = 0;
            if (Game.isHeld(4112) || Game.isPressed(4112)) {
                this.posX2--;
                this.posX2--;
                this.posX2--;
                this.posX2--;
                this.posX2--;
                this.posX2--;
                this.posX2--;
                this.posX2--;
                this.posX2--;
                this.posX2--;
                this.posX2--;
                this.posX2--;
                this.posX2--;
                this.posX2--;
                this.posX2--;
                this.posX2--;
                this.posX2--;
                this.posX2--;
                this.posX2--;
                this.posX2--;
                return;
            } else if (Game.isHeld(8256) || Game.isPressed(8256)) {
                this.posX2++;
                this.posX2++;
                this.posX2++;
                this.posX2++;
                this.posX2++;
                this.posX2++;
                this.posX2++;
                this.posX2++;
                this.posX2++;
                this.posX2++;
                this.posX2++;
                this.posX2++;
                this.posX2++;
                this.posX2++;
                this.posX2++;
                this.posX2++;
                this.posX2++;
                this.posX2++;
                this.posX2++;
                this.posX2++;
                return;
            } else if (Game.isHeld(16388) || Game.isPressed(16388)) {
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
            } else if (Game.isHeld(33024) || Game.isPressed(33024)) {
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
        if (blockInput && Game.isHeld(65568)) {
            return;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        // Death check made before anything else moves the actor. Once pathBuffer[1] reaches zero,
        // state 54 is entered on this tick and its case below plays out the death sequence.
        if (pathBuffer[1] <= 0) {
            this.setAction(54);
        }
        // By operator precedence this reads as (bit 0x10 set and not dying) or bit 0x80 set. In
        // either case the actor only recomputes its bounds and clears canBuild, with no collision,
        // input or gravity handling.
        if ((this.mode & 0x10) != 0 && this.state != 54 || (this.mode & 0x80) != 0) {
            canBuild = false;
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
        // Keeps mode in step with water. Any mode above 1 drops to 1 while Game.waterDepth is
        // positive, and mode 0 or 1 rises to 2 on dry ground. A stale mode carried across a water
        // edge is corrected before the state logic runs.
        if (Game.waterDepth > 0) {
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
        canMove = false;
        burning = false;
        canClimb = false;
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
                                Game.playEffect(Game.doorEffect);
                                if (this.isLastFrame()) {
                                    this.flags |= 0x40;
                                    // State 6 passes through its target. The move happens when the
                                    // target's blinkCount is not 1, or when all needed keys are
                                    // collected. The actor lands at the target's bottom-centre:
                                    // for bounds 40 and 60 the new posX2 is 100 >> 1 = 50. Facing
                                    // comes from bit 0 of the target's facingBits. With no target,
                                    // state 149 is entered instead.
                                    if (this.state == 6) {
                                        if (this.target != null) {
                                            if (this.target.blinkCount != 1 || Game.keysCollected == Game.keysNeeded) {
                                                this.facingLeft = (this.target.facingBits & 1) != 0;
                                                this.posX2 = this.target.bounds[0] + this.target.bounds[2] >> 1;
                                                this.posY = this.target.bounds[3];
                                                this.computeBounds();
                                                // A blinkCount of 1 marks a target that consumes the
                                                // keys, so the exit effect plays and keysCollected
                                                // returns to 0. If keys are short, nothing moves and
                                                // the actor stays in state 6 with velocityX zeroed.
                                                if (this.target.blinkCount == 1) {
                                                    Game.playEffect(Game.exitEffect);
                                                    Game.keysCollected = 0;
                                                }
                                                this.setAction(7);
                                                this.setStandingOn((Actor) null);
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
                                this.bufferedActor = null;
                                this.velocityX = 0;
                                this.velocityY = 0;
                                this.accel = 0;
                                if (Game.isHeld(16388) || this.facingLeft && Game.isHeld(2) || !this.facingLeft && Game.isHeld(8)) {
                                    this.setAction(24);
                                    this.child = null;
                                }
                                if (Game.isPressed(94324)) {
                                    this.child = null;
                                    this.handleAirInput();
                                    break handled;
                                }
                                if (this.isLastFrame()) {
                                    this.child = null;
                                    this.setAction(levelCode > 12 ? 87 : 0);
                                    break handled;
                                }
                                // Facing right onto bottom tiles 14 or 15, or left onto 16 or 17,
                                // calls resetState. Which tile pair counts depends on the facing.
                                if (!this.facingLeft && (bottomTile == 14 || bottomTile == 15) || this.facingLeft && (bottomTile == 17 || bottomTile == 16)) {
                                    this.resetState();
                                }
                                break handled;
                            case 9:
                                this.accel = 0;
                                this.velocityY = 0;
                                this.velocityX = 0;
                                // While 16388 is not pressed, handleAirInput may pick the next
                                // action on any tick and bit 0x40 is cleared. On the last frame
                                // bit 0x40 is set again and the link is cleared.
                                if (!Game.isPressed(16388)) {
                                    this.handleAirInput();
                                    this.flags &= ~0x40;
                                }
                                if (this.isLastFrame()) {
                                    this.flags |= 0x40;
                                    this.clearLinked();
                                }
                                break handled;
                            case 11:
                                if (this.frame == 1 && this.animFrame == 0) {
                                    Game.playSound(13);
                                }
                                // The zeroing of velocityX is immediately replaced by a fixed 768
                                // against the facing direction: facing left gives +768, facing
                                // right gives -768. On the last frame the actor resumes idle if
                                // handleAirInput finds no action.
                                this.accel = 0;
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
                                this.accel = 0;
                                if (this.child != null && this.child.kind == 12) {
                                    this.clearLinked();
                                } else if (this.child != null) {
                                    this.child.facingLeft = this.facingLeft;
                                    this.child.posX2 = this.posX2;
                                    this.child.posY = this.posY;
                                }
                                if (!canBuild && leader == null) {
                                    startKnockback(0);
                                }
                                // The clearance on the side opposite the facing is compared with
                                // 19; at 19 or more the horizontal motion stops. On the last frame
                                // the child is dropped and handleAirInput picks the next action.
                                if ((this.facingLeft ? maxRightTile : leftClearance) >= 19) {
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
                                // step-up state 163, 164 or 165, but only without a leader.
                                // Otherwise, after more than two dash ticks at a ledge, the actor
                                // steps up in place. If the step-up fails, it enters state 37 with
                                // velocityY -3072.
                                dashCount++;
                                if (this.velocityX != 0) {
                                    int kindAhead = this.facingLeft ? leftKind : rightKind;
                                    if ((this.facingLeft ? leftClearance : maxRightTile) >= 19) {
                                        if (kindAhead == 1 && leader == null) {
                                            this.velocityX = 0;
                                            this.velocityY = 0;
                                            this.setAction(163);
                                            break handled;
                                        }
                                        if (kindAhead == 2 && leader == null) {
                                            this.velocityX = 0;
                                            this.velocityY = 0;
                                            this.setAction(164);
                                            break handled;
                                        }
                                        if (kindAhead == 3 && leader == null) {
                                            this.velocityX = 0;
                                            this.velocityY = 0;
                                            this.setAction(165);
                                            break handled;
                                        }
                                        if (dashCount > 2 && this.isAtLedge()) {
                                            if (this.tryStepUp()) {
                                                this.accel = 0;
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
                                // Without canBuild and without a leader the dash ends at once in
                                // startKnockback(0).
                                if (!canBuild && leader == null) {
                                    canMove = false;
                                    startKnockback(0);
                                    break handled;
                                }
                                dashCount++;
                                if (this.velocityX != 0) {
                                    int kindAhead = this.facingLeft ? leftKind : rightKind;
                                    if ((this.facingLeft ? leftClearance : maxRightTile) >= 19) {
                                        if (kindAhead == 1 && leader == null) {
                                            this.velocityX = 0;
                                            this.velocityY = 0;
                                            this.setAction(163);
                                            break handled;
                                        }
                                        if (kindAhead == 2 && leader == null) {
                                            this.velocityX = 0;
                                            this.velocityY = 0;
                                            this.setAction(164);
                                            break handled;
                                        }
                                        if (kindAhead == 3 && leader == null) {
                                            this.velocityX = 0;
                                            this.velocityY = 0;
                                            this.setAction(165);
                                            break handled;
                                        }
                                        if (dashCount > 2 && this.isAtLedge()) {
                                            if (this.tryStepUp()) {
                                                this.accel = 0;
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
                                canMove = true;
                                // Gestures 1 and 7 are the only ones that keep the dash alive
                                // through gestureReady, which switches to state 18 and consumes
                                // the gesture and input. Any other gesture means the dash
                                // continues at 3328 while the facing-side code is pressed, ends by
                                // handleAirInput when blocked, or else slows into state 17.
                                if (Game.lastGesture != 1 && Game.lastGesture != 7) {
                                    if (this.facingLeft ? Game.isPressed(4112) : Game.isPressed(8256)) {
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
                                if (Game.gestureReady) {
                                    this.setAction(18);
                                    Game.clearInput();
                                    Game.gestureReady = false;
                                    Game.lastGesture = -1;
                                }
                                break handled;
                            case 17:
                                if (!canBuild && leader == null) {
                                    canMove = false;
                                    startKnockback(0);
                                    break handled;
                                }
                                dashCount = 0;
                                canMove = true;
                                if (Game.lastGesture != 1 && Game.lastGesture != 7) {
                                    // accelY is set against the facing, -208 when facing right, so
                                    // the slide decelerates. The slide ends through handleAirInput
                                    // on its last frame, while 12368 is held, or when blocked
                                    // ahead.
                                    this.accelY = this.facingLeft ? 208 : -208;
                                } else if (Game.gestureReady) {
                                    this.setAction(18);
                                    Game.clearInput();
                                    Game.gestureReady = false;
                                    Game.lastGesture = -1;
                                }
                                if (!this.isLastFrame() && !Game.isHeld(12368) && !this.isBlockedAhead()) {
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
                                // Bit 1 of cameraX enables braking while falling; the post-pass
                                // reads brakeFlag.
                                if ((cameraX & 2) != 0) {
                                    brakeFlag = true;
                                }
                                // Landing happens when bottomTile or belowTile is 12 or more, or
                                // on bottomTile 7 or 3, or on belowTile 3. The argument passed to
                                // landOnGround is true only for the 7 and 3 cases.
                                if (this.previousAction != 144 && bottomTile >= 12 && bottomLeftTile >= 12 && bottomLeftTile != 23 || bottomTile >= 12 || belowTile >= 12 || bottomTile == 7
                                        || bottomTile == 3 || belowTile == 3) {
                                    this.landOnGround(bottomTile == 7 || bottomTile == 3 || belowTile == 3);
                                } else {
                                    // Still airborne. The state falls with accel 1536 unless a
                                    // platform or a ledge intervenes.
                                    this.accel = 1536;
                                    // On a platform the actor is nudged with a one-unit velocityX
                                    // through resolveCollisions, then given a fixed fall of 1536
                                    // with no acceleration.
                                    if (this.isOnPlatform()) {
                                        this.applyAlignment(33, 32);
                                        this.velocityX = 1;
                                        this.resolveCollisions(true);
                                        this.velocityX = 0;
                                        this.velocityY = 1536;
                                        this.accel = 0;
                                    } else if (this.isBlockedAhead() && this.isAtLedge()) {
                                        // A grab needs canFall, linkId armed by jump input, no
                                        // nearLedge, a previous action other than 144, and
                                        // clearance exactly 20 on the facing side. posX2 snaps to
                                        // the wall column: a left edge of 57 gives 57 / 20 * 20 +
                                        // 1 = 41, and a right edge of 57 gives 40 + 20 - 1 = 59.
                                        if (canFall && this.previousAction != 144 && this.linkId != 0 && !nearLedge && (!this.facingLeft ? maxRightTile == 20 : leftClearance == 20)) {
                                            // grab the ledge
                                            this.linkId = 0;
                                            this.accel = 0;
                                            this.accelY = 0;
                                            this.velocityY = 0;
                                            this.velocityX = 0;
                                            if (this.facingLeft) {
                                                this.posX2 = this.bounds[0] / 20 * 20 + 1;
                                            } else {
                                                this.posX2 = this.bounds[2] / 20 * 20 + 20 - 1;
                                            }
                                            // The spawned helper copies this actor's snapped
                                            // position in both shifted and unshifted form, with
                                            // zero motion, so it appears exactly at the grab point
                                            // before this actor enters state 148.
                                            spawn(7, 6, 23, 201);
                                            player.facingLeft = this.facingLeft;
                                            player.posX = this.posX2 << 8;
                                            player.fixedY = this.posY << 8;
                                            player.posX2 = this.posX2;
                                            player.posY = this.posY;
                                            player.accel = 0;
                                            player.accelY = 0;
                                            player.velocityY = 0;
                                            player.velocityX = 0;
                                            player.computeBounds();
                                            Game.addSprite(player);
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
                                canMove = true;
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
                                if (Game.isHeld(33024)) {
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
                                if (!canBuild && leader == null) {
                                    canMove = false;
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
                                        if (levelCode > 12) {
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
                                // one handleAirInput picks the next action. canMove stays set
                                // either way, so the post-pass can still start a jump.
                                if (this.target == null) {
                                    this.handleAirInput();
                                }
                                canMove = true;
                                break handled;
                            case 37:
                                airAttack = true;
                                // A weak fall of 512 is used while the wall jump keeps the
                                // facing-side code pressed and the actor is rising. Once either
                                // fails, attackFlag is dropped and the actor slides down at 1536
                                // in state 38.
                                this.accel = 512;
                                if ((this.facingLeft ? Game.isPressed(4112) : Game.isPressed(8256)) && this.velocityY < 0) {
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
                                            if (Game.getTile(wallColumn, row) >= 19 && Game.getTile(wallColumn, row - 1) <= 0 && Game.getTile(frontColumn, row) <= 0
                                                    && Game.getTile(frontColumn, row - 1) <= 0) {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (found && this.tryStepUp()) {
                                            this.accel = 0;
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
                                if (Game.isPressed(16388) || this.facingLeft && Game.isPressed(8264) || !this.facingLeft && Game.isPressed(4114)) {
                                    this.setAction(120);
                                    spawn(7, 6, 23, 201);
                                    player.facingLeft = this.facingLeft;
                                    player.posX = this.posX2 << 8;
                                    player.fixedY = this.posY << 8;
                                    player.posX2 = this.posX2;
                                    player.posY = this.posY;
                                    player.accel = 0;
                                    player.accelY = 0;
                                    player.velocityY = 0;
                                    player.velocityX = 0;
                                    player.computeBounds();
                                    Game.addSprite(player);
                                }
                                if ((this.facingLeft ? leftClearance : maxRightTile) != 20) {
                                    startKnockback(0);
                                }
                                if (bottomTile >= 19) {
                                    this.handleAirInput();
                                }
                                break handled;
                            case 41:
                                // States 41 to 45 only work on level 5; elsewhere the actor drops
                                // to its feet and falls in state 47.
                                if (levelCode != 5) {
                                    this.posY = this.bounds[3];
                                    this.setAction(47);
                                    break handled;
                                }
                                // Snaps posY to the middle of the tile row holding the top edge: a
                                // top of 47 gives 47 / 20 * 20 + 10 = 50.
                                this.posY = this.bounds[1] / 20 * 20 + 10;
                                this.velocityX = 0;
                                // With levelTime 1, holding 65568 enters aiming state 45.
                                // Otherwise, holding it enters state 43. The facing-side code
                                // moves at 1536 and the opposite one turns around; on its last
                                // frame the state settles into 42.
                                if (levelTime == 1 && Game.isHeld(65568)) {
                                    this.setAction(45);
                                    this.computeBounds();
                                    this.updateAiming();
                                } else if (Game.isHeld(65568)) {
                                    this.setAction(43);
                                    break handled;
                                }
                                if (this.facingLeft ? Game.isPressed(4112) : Game.isPressed(8256)) {
                                    this.setAction(41);
                                    this.velocityX = this.facingLeft ? -1536 : 1536;
                                    break handled;
                                }
                                if (this.facingLeft ? Game.isHeld(8256) : Game.isPressed(4112)) {
                                    this.facingLeft = !this.facingLeft;
                                    break handled;
                                }
                                if (this.isLastFrame()) {
                                    this.setAction(42);
                                }
                                break handled;
                            case 42:
                            case 45:
                                // Runs on every tick, forcing 45 when levelTime is 1 and otherwise
                                // applying command 0 and forcing 42.
                                if (levelTime == 1) {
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
                                    if (this.state != 45 && this.state != 46 && Game.isHeld(65568)) {
                                        this.setAction(43);
                                        break handled;
                                    }
                                    if (Game.isPressed(33024)) {
                                        this.setAction(47);
                                        break handled;
                                    }
                                    if (!Game.isPressed(16388) && (this.facingLeft ? !Game.isPressed(2) : !Game.isPressed(8))) {
                                        if (this.facingLeft ? Game.isHeld(8256) : Game.isPressed(4112)) {
                                            this.facingLeft = !this.facingLeft;
                                        }
                                        break handled;
                                    }
                                    this.setAction(25);
                                    break handled;
                                }
                                if (levelCode != 5) {
                                    this.posY = this.bounds[3];
                                    this.setAction(47);
                                    break handled;
                                }
                                this.posY = this.bounds[1] / 20 * 20 + 10;
                                this.velocityX = 0;
                                if (this.state == 45) {
                                    this.updateAiming();
                                }
                                if (this.state != 45 && this.state != 46 && Game.isHeld(65568)) {
                                    this.setAction(43);
                                    break handled;
                                }
                                if (Game.isPressed(33024)) {
                                    this.posY = this.bounds[3];
                                    this.setAction(47);
                                    break handled;
                                }
                                if (this.facingLeft ? Game.isPressed(4112) : Game.isPressed(8256)) {
                                    this.setAction(41);
                                    break handled;
                                }
                                if (this.facingLeft ? Game.isHeld(8256) : Game.isPressed(4112)) {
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
                                        Game.clearInput();
                                        break;
                                    }
                                    if (this.state != 52) {
                                        break;
                                    }
                                    // State 52 flips facing and moves posX2 to the box edge on the
                                    // new side. It pushes off at 2048 sideways with a slight rise
                                    // of 512, and the alignment code depends on the facing before
                                    // the flip. Holding or pressing 10 makes the push-off enter
                                    // jump state 24; otherwise it falls as 47.
                                    int alignment = this.facingLeft ? 2048 : 4096;
                                    this.facingLeft = !this.facingLeft;
                                    this.posX2 = this.facingLeft ? this.bounds[0] : this.bounds[2];
                                    this.velocityX = this.facingLeft ? -2048 : 2048;
                                    this.velocityY = -512;
                                    if (!Game.isPressed(10) && !Game.isPressed(10) && !Game.isHeld(10) && !Game.isHeld(10)) {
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
                                // pathBuffer[1], drops the child, plays sound 14 and sets
                                // Game.deathFlag. The return below skips the post-pass, so no
                                // input can interrupt the animation.
                                if (this.frame == 1 && this.animFrame == 0) {
                                    pathBuffer[1] = 0;
                                    this.child = null;
                                    Game.playSound(14);
                                    Game.deathFlag = true;
                                }
                                // Horizontal speed is divided by four each tick, so 4096 becomes
                                // 1024 and then 256. On the last frame the game moves to state 12
                                // with its timer restarted.
                                this.velocityX >>= 2;
                                this.velocityY = 0;
                                this.accel = 0;
                                if (this.isLastFrame()) {
                                    Game.setState(12);
                                    Game.stateTimer = 0;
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
                                    if (Game.isPressed(127999)) {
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
                                if (Game.isHeld(4112)) {
                                    this.facingLeft = true;
                                }
                                if (Game.isHeld(8256)) {
                                    this.facingLeft = false;
                                }
                                if (!Game.isHeld(65568) && !Game.isPressed(65568) && !Game.isHeld(4112) && !Game.isHeld(8256)) {
                                    break handled;
                                }
                                this.setAction(62);
                                break handled;
                            case 65:
                                // State 65 moves to 67 unless the previous action was 68 and no
                                // jump input is pressed. canPush lets the post-pass knock back on
                                // 33024.
                                if (this.previousAction != 68 || Game.isPressed(16388) || this.facingLeft && Game.isPressed(4114) || !this.facingLeft && Game.isPressed(8264)) {
                                    this.setAction(67);
                                }
                                canPush = true;
                                break handled;
                            case 66:
                                // State 66 ends when counter reaches zero or the tile 10 pixels
                                // ahead at the middle row is below 12. The actor then unlinks,
                                // drops posY by its box height onto its feet and knocks back. Jump
                                // input also unlinks, via state 67.
                                if (--this.counter == 0 || Game.getTile((this.posX2 + (this.facingLeft ? -10 : 10)) / 20, (this.posY + 10) / 20) < 12) {
                                    this.clearLinked();
                                    this.posY += this.bounds[3] - this.bounds[1];
                                    startKnockback(0);
                                }
                                if (!Game.isPressed(16388) && (!this.facingLeft || !Game.isPressed(4114)) && (this.facingLeft || !Game.isPressed(8264))) {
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
                                    this.posX2 += this.facingLeft ? -10 : 10;
                                    this.computeHeadRoom();
                                    this.applyAlignment(levelCode > 12 ? 87 : 0, 9);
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
                                if (!Game.wasTriggered(16388) && !Game.wasTriggered(this.facingLeft ? 2 : 8)) {
                                    break handled;
                                }
                                this.posX2 += this.facingLeft ? -30 : 30;
                                this.posY = this.posY;
                                this.velocityX = this.facingLeft ? -3328 : 3328;
                                this.velocityY = -3840;
                                this.setAction(22);
                                Game.clearInput();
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
                                if (Game.waterDepth == 0) {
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
                                canMove = true;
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
                                // Game.playerActor's box. Only state 94 on a kind-4 target in
                                // state 114 takes input: direction codes turn, 16388 arms dashing,
                                // a jump input leaves as 24, and 33024 knocks back. Once the
                                // overlap ends, the target is cleared and a knockback follows.
                                if (this.target != null && (this.target == null || boundsOverlap(Game.playerActor.bounds, this.target.bounds))) {
                                    if (this.state == 94 && this.target.kind == 4 && this.target.state == 114) {
                                        this.velocityY = 0;
                                        this.velocityX = 0;
                                        if (Game.isHeld(2)) {
                                            this.facingLeft = true;
                                        }
                                        if (Game.isHeld(8)) {
                                            this.facingLeft = false;
                                        }
                                        if (Game.isHeld(16388)) {
                                            dashing = true;
                                        }
                                        if (Game.isHeld(16388) || Game.isHeld(2) || Game.isHeld(8)) {
                                            this.setAction(24);
                                        }
                                        if (Game.isHeld(33024)) {
                                            startKnockback(0);
                                        }
                                    }
                                    break handled;
                                }
                                this.target = null;
                                startKnockback(0);
                                break handled;
                            case 95:
                                this.accel = 0;
                                this.accelY = 0;
                                this.velocityY = 0;
                                this.velocityX = 0;
                                if (this.target == null) {
                                    startKnockback(0);
                                }
                                if (this.isLastFrame()) {
                                    // State 95 ends by flipping and pushing off at 3328 with
                                    // velocityY -4352, or 0 on level 20. The actor becomes state
                                    // 40, sends its target into 21 and stops standing on anything.
                                    // The target is read here even though a null target already
                                    // triggered a knockback earlier in the same tick.
                                    this.facingLeft = !this.facingLeft;
                                    this.velocityX = this.facingLeft ? -3328 : 3328;
                                    this.velocityY = levelCode == 20 ? 0 : -4352;
                                    this.applyAlignment(40, 36);
                                    this.target.setAction(21);
                                    this.setStandingOn((Actor) null);
                                }
                                break handled;
                            case 107:
                                if (this.isLastFrame()) {
                                    this.setAction(102);
                                }
                                break handled;
                            case 108:
                                if (this.isLastFrame()) {
                                    this.posX2 += this.facingLeft ? -30 : 30;
                                    this.setAction(47);
                                }
                                break handled;
                            case 109:
                                this.velocityY = 0;
                                if (Game.isHeld(65568)) {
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
                                this.accel = 0;
                                this.accelY = 0;
                                this.velocityY = 0;
                                this.velocityX = 0;
                                if (this.isLastFrame()) {
                                    this.setAction(112);
                                }
                                break handled;
                            case 112:
                                this.velocityX = this.facingLeft ? -1280 : 1280;
                                this.velocityY = 0;
                                this.accel = 0;
                                this.accelY = 0;
                                if (this.isLastFrame()) {
                                    // After the animation, state 112 moves 45 pixels ahead and 72
                                    // down before falling as 47.
                                    this.posX2 += this.facingLeft ? -45 : 45;
                                    this.posY += 72;
                                    this.setAction(47);
                                }
                                break handled;
                            case 114:
                                // State 114 waits for bit 0x80 on Game.heldActor. With levelTime 1
                                // and no cooldownA left it applies command 0; otherwise it resets
                                // to action 0 and clears input. handleAirInput then chooses what
                                // follows.
                                if ((Game.heldActor.flags & 0x80) != 0) {
                                    if (levelTime == 1 && cooldownA <= 0) {
                                        this.applyCommand(0);
                                        this.handleAirInput();
                                    } else {
                                        this.setAction(0);
                                        this.handleAirInput();
                                        Game.clearInput();
                                    }
                                }
                                break handled;
                            case 115:
                                if (Game.isPressed(12368)) {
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
                                // Rounds posX2 up to a multiple of 5: 103 becomes 105, and 105
                                // stays.
                                if (this.posX2 % 5 != 0) {
                                    this.posX2 += 5 - this.posX2 % 5;
                                }
                                // After 51 ticks the state ends. The link is cleared, bossDefeated
                                // and climbing are set, and the actor knocks back. Then it moves
                                // one tile left facing right when neither tile two or three
                                // columns left in the row above is 20, or else one tile right
                                // facing left under the same test on that side.
                                if (++idleCounter > 50) {
                                    initialized = false;
                                    this.clearLinked();
                                    bossDefeated = true;
                                    idleCounter = 0;
                                    climbing = true;
                                    startKnockback(0);
                                    if (Game.getTile(this.posX2 / 20 - 2, this.posY / 20 - 1) != 20 && Game.getTile(this.posX2 / 20 - 3, this.posY / 20 - 1) != 20) {
                                        this.posX2 -= 20;
                                        this.facingLeft = false;
                                    } else if (Game.getTile(this.posX2 / 20 + 2, this.posY / 20 - 1) != 20
                                            && Game.getTile(this.posX2 / 20 + 3, this.posY / 20 - 1) != 20) {
                                        this.posX2 += 20;
                                        this.facingLeft = true;
                                    }
                                } else if (idleCounter == 37) {
                                    this.clearLinked();
                                } else if (idleCounter <= 37 && this.isLastFrame()) {
                                    // Before tick 37 a child of kind 8 is spawned 40 pixels above
                                    // the top edge on each last frame; tick 37 clears it.
                                    this.spawnChild(8, this.posX2, this.bounds[1] - 40);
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
                                    initialized = false;
                                    Game.clearInput();
                                    // On its last frame state 118 jumps as 25 when firing was set
                                    // (clearing it) and knocks back otherwise.
                                    if (firing) {
                                        this.setAction(25);
                                        firing = false;
                                    } else {
                                        startKnockback(0);
                                    }
                                }
                                break handled;
                            case 120:
                            case 148:
                                this.accel = 0;
                                this.accelY = 0;
                                this.velocityY = 0;
                                this.velocityX = 0;
                                if (this.isLastFrame()) {
                                    this.facingLeft = !this.facingLeft;
                                    this.velocityX = this.facingLeft ? -3328 : 3328;
                                    // As in state 95, the push-off speed is 3328 sideways and
                                    // -4352 upward. On level 20 the vertical speed is 0, and these
                                    // two states then end in a knockback instead of the jump state
                                    // 40.
                                    this.velocityY = levelCode == 20 ? 0 : -4352;
                                    if (this.velocityY == 0) {
                                        startKnockback(0);
                                    } else {
                                        this.applyAlignment(40, 36);
                                    }
                                }
                                break handled;
                            case 124:
                                this.accel = 1536;
                                // falls through
                            case 122:
                            case 123:
                            case 156:
                                // All four partner states end at once without a partner. The
                                // knockback is applied, levelTime is cleared and the method
                                // returns before the post-pass.
                                if (currentPlayer == null) {
                                    this.velocityX = 0;
                                    startKnockback(0);
                                    levelTime = 0;
                                    return;
                                }
                                // Without a target, state 156 only stops falling when the bottom
                                // tile is 20.
                                if (this.state == 156 && this.target == null) {
                                    if (bottomTile == 20) {
                                        this.accel = 0;
                                        this.velocityY = 0;
                                    }
                                    break handled;
                                }
                                // State 124 pursues on every tick with accel 1536 from the case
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
                                if (this.frame == 1 && this.animFrame == 0) {
                                    // On the first frame, aims at where the target will be nine
                                    // ticks ahead and covers the gap in eight steps. For a target
                                    // posX of 10240 moving at 256 and an own posX of 5120,
                                    // velocityX = (10240 + 2304 - 5120) / 8 = 928. Any child of
                                    // the target is unlinked first.
                                    if (this.target.child != null) {
                                        this.target.clearLinked();
                                    }
                                    this.velocityX = (this.target.posX + this.target.velocityX * 9 - this.posX) / 8;
                                    this.velocityY = (this.target.fixedY + this.target.velocityY * 9 - this.fixedY) / 8;
                                }
                                if (this.isLastFrame()) {
                                    focus = null;
                                    this.setStandingOn((Actor) null);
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
                                if (Game.isPressed(33024)) {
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
                                if (canBuild) {
                                    this.handleAirInput();
                                    break handled;
                                }
                                if (this.counter-- > 0 && bottomTile == 3) {
                                    if (Game.isPressed(4112)) {
                                        this.facingLeft = true;
                                        this.setAction(152);
                                        break handled;
                                    }
                                    if (Game.isPressed(8256)) {
                                        this.facingLeft = false;
                                        this.setAction(152);
                                        break handled;
                                    }
                                    if (!Game.isHeld(16388) && (!this.facingLeft || !Game.isHeld(2)) && (this.facingLeft || !Game.isHeld(8))) {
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
                                if (leftClearance >= 12 && this.velocityX < 0) {
                                    this.velocityX = 0;
                                }
                                if (maxRightTile >= 12 && this.velocityX > 0) {
                                    this.velocityX = 0;
                                }
                                if (canBuild) {
                                    this.handleAirInput();
                                    break handled;
                                }
                                if (bottomTile != 3) {
                                    startKnockback(0);
                                    break handled;
                                }
                                if (!Game.isHeld(16388) && (!this.facingLeft || !Game.isHeld(2)) && (this.facingLeft || !Game.isHeld(8))) {
                                    if (Game.isPressed(4112)) {
                                        this.facingLeft = true;
                                        this.setAction(152);
                                    } else if (Game.isPressed(8256)) {
                                        this.facingLeft = false;
                                        this.setAction(152);
                                    }
                                    if (this.isLastFrame()) {
                                        this.accel = 0;
                                        this.accelY = 0;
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
                                this.accel = 0;
                                this.accelY = 0;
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
                                    // 1 to 3. posX2 then moves half the box width toward the
                                    // facing, so a width of 20 shifts it by 10.
                                    if (leader == null) {
                                        this.posY -= (this.state - 163 + 1) * 20;
                                    } else {
                                        this.posY = leader.bounds[1] + 1;
                                    }
                                    this.posX2 += !this.facingLeft ? (this.bounds[2] - this.bounds[0]) / 2 : -(this.bounds[2] - this.bounds[0]) / 2;
                                    this.applyAlignment(0, 9);
                                }
                                break handled;
                            case 185:
                                if (this.isLastFrame()) {
                                    this.setAction(186);
                                }
                                break handled;
                            case 186:
                                // State 186 rises against accel -512, moving sideways at 682 and
                                // accelY 1365. Direction comes from whether flags is 0, and the
                                // state falls as 47 when the animation ends.
                                this.velocityY = -682;
                                this.accel = -512;
                                this.accelY = this.flags == 0 ? -1365 : 1365;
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
                                this.accelY = 0;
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
                                if (this.facingLeft && Game.getTile(this.posX2 / 20 - 1, this.posY / 20) != 7
                                        || !this.facingLeft && Game.getTile(this.posX2 / 20 + 1, this.posY / 20) != 7) {
                                    this.velocityX = 0;
                                    this.setAction(209);
                                    break handled;
                                }
                                if (Game.isHeld(16388)) {
                                    this.setAction(59);
                                    break handled;
                                }
                                if (Game.isHeld(33024)) {
                                    this.posY += this.bounds[3] - this.bounds[1];
                                    startKnockback(0);
                                    break handled;
                                }
                                if (Game.isPressed(4112)) {
                                    this.facingLeft = true;
                                    this.velocityX = -512;
                                    break handled;
                                }
                                if (Game.isPressed(8256)) {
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
                                    if (Game.isHeld(16388)) {
                                        this.setAction(59);
                                    } else if (Game.isHeld(33024)) {
                                        this.posY += this.bounds[3] - this.bounds[1];
                                        startKnockback(0);
                                    } else if (Game.isPressed(4112)) {
                                        this.facingLeft = true;
                                        this.setAction(208);
                                        this.velocityX = -512;
                                    } else if (Game.isPressed(8256)) {
                                        this.facingLeft = false;
                                        this.setAction(208);
                                        this.velocityX = 512;
                                    }
                                    // A direction press is undone when the tile on the new facing
                                    // side is not 7, so the actor stays in state 209 without
                                    // moving.
                                    if ((Game.isPressed(4112) || Game.isPressed(8256)) && (this.facingLeft && Game.getTile(this.posX2 / 20 - 1, this.posY / 20) != 7
                                            || !this.facingLeft && Game.getTile(this.posX2 / 20 + 1, this.posY / 20) != 7)) {
                                        this.velocityX = 0;
                                        this.setAction(209);
                                    }
                                }
                                break handled;
                            case 230: {
                                if (currentPlayer == null) {
                                    this.velocityX = 0;
                                    startKnockback(0);
                                    levelTime = 0;
                                    return;
                                }
                                // Heads for shotCounts at 4096 per axis, then shrinks the shorter
                                // axis in proportion. With a gap of 100 in x and 50 in y,
                                // velocityY becomes 4096 * 50 / 100 = 2048. Math.max(1, ...) keeps
                                // the divisor from being zero when the longer gap is 0.
                                int targetX = shotCounts[0];
                                int targetY = shotCounts[1];
                                this.velocityX = this.posX2 < shotCounts[0] ? 4096 : -4096;
                                this.velocityY = this.posY < shotCounts[1] ? 4096 : -4096;
                                // scale the shorter axis so the move heads straight at the target
                                if (Math.abs(shotCounts[0] - this.posX2) > Math.abs(shotCounts[1] - this.posY)) {
                                    this.velocityY = this.velocityY * Math.abs(shotCounts[1] - this.posY) / Math.max(1, Math.abs(shotCounts[0] - this.posX2));
                                } else {
                                    this.velocityX = this.velocityX * Math.abs(shotCounts[0] - this.posX2) / Math.max(1, Math.abs(shotCounts[1] - this.posY));
                                }
                                // Within 8 pixels on both axes the actor snaps onto the target and
                                // starts falling at 512 as 47. The destination and partner are
                                // cleared. Within 8 on one axis only that axis snaps, and an x
                                // snap also skips the y check for the tick.
                                if (Math.abs(this.posX2 - targetX) <= 8 && Math.abs(this.posY - targetY) <= 8) {
                                    this.posX2 = targetX;
                                    this.posY = targetY;
                                    this.velocityX = 0;
                                    this.velocityY = 512;
                                    this.setAction(47);
                                    shotCounts[0] = 0;
                                    shotCounts[1] = 0;
                                    if (currentPlayer != null && currentPlayer.child != null) {
                                        currentPlayer.clearLinked();
                                    }
                                    currentPlayer = null;
                                    break handled;
                                }
                                if (Math.abs(this.posX2 - targetX) <= 8) {
                                    this.posX2 = targetX;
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
                                    this.posX2 += this.facingLeft ? 20 : -20;
                                }
                                if (this.isLastFrame()) {
                                    if (this.state == 174 && (Game.isHeld(16388) || Game.isHeld(8) || Game.isHeld(2))) {
                                        this.setAction(25);
                                    } else if (!this.handleAirInput() && this.state != 174) {
                                        startKnockback(0);
                                    }
                                }
                                break handled;
                        }
                        // standing input
                        if (Game.isPressed(12378)) {
                            this.velocityY = 0;
                            if (!this.facingLeft && Game.isPressed(4114) || this.facingLeft && Game.isPressed(8264)) {
                                this.setAction(52);
                                break handled;
                            }
                            this.setAction(48);
                            break handled;
                        }
                        if (Game.isPressed(33024)) {
                            if (canBuild) {
                                this.applyAlignment(0, 8193);
                                this.facingLeft = !this.facingLeft;
                                this.velocityY = 0;
                                Game.clearInput();
                                break handled;
                            }
                            startKnockback(2560);
                            break handled;
                        }
                        if (Game.isHeld(65568)) {
                            this.setAction(79);
                            this.velocityY = 0;
                            break handled;
                        }
                        this.setAction(50);
                        this.velocityY = 0;
                        break handled;
                    }
                    // Shared airborne code. Attack, float and floor-probe flags are set for the
                    // post-pass, and levelTime 2 also arms braking. Gravity is 1536 per tick.
                    airAttack = true;
                    attackFlag = true;
                    canFloat = true;
                    if (levelTime == 2) {
                        brakeFlag = true;
                    }
                    this.accel = 1536;
                    // The launch is set on the first frame only, and skipped for state 22, whose
                    // speeds come from state 71. Horizontal speeds are 1152 backward for 27, 4864
                    // for 18, 3328 for 40 and 0 for 26, else 2304. Vertical speeds are -5888 for
                    // 132, -4352 for 40 and -7680 for 18, else -6144.
                    if (this.frame == 1 && this.animFrame == 0 && this.state != 22) {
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
                        // 3072 by -5888 and drops the target. With dashing armed the jump goes
                        // straight up at -6656 instead.
                        if (this.target != null && this.state == 24 && this.target.kind == 4 && this.target.state == 114) {
                            this.velocityX = this.facingLeft ? -3072 : 3072;
                            this.velocityY = -5888;
                            this.target = null;
                            if (dashing) {
                                this.velocityX = 0;
                                this.velocityY = -6656;
                                dashing = false;
                            }
                        }
                    }
                    if (this.isBlockedAhead()) {
                        // Same ledge grab as in the falling states, so a jump that meets a wall
                        // edge of the right clearance grabs it.
                        if (canFall && this.previousAction != 144 && this.linkId != 0 && !nearLedge && (!this.facingLeft ? maxRightTile == 20 : leftClearance == 20)) {
                            // grab the ledge
                            this.linkId = 0;
                            this.accel = 0;
                            this.accelY = 0;
                            this.velocityY = 0;
                            this.velocityX = 0;
                            if (this.facingLeft) {
                                this.posX2 = this.bounds[0] / 20 * 20 + 1;
                            } else {
                                this.posX2 = this.bounds[2] / 20 * 20 + 20 - 1;
                            }
                            spawn(7, 6, 23, 201);
                            player.facingLeft = this.facingLeft;
                            player.posX = this.posX2 << 8;
                            player.fixedY = this.posY << 8;
                            player.posX2 = this.posX2;
                            player.posY = this.posY;
                            player.accel = 0;
                            player.accelY = 0;
                            player.velocityY = 0;
                            player.velocityX = 0;
                            player.computeBounds();
                            Game.addSprite(player);
                            this.setAction(148);
                            break handled;
                        }
                        // Without a grab, these jump states scrape along the wall at 512 in their
                        // direction of travel.
                        if (this.state == 24 || this.state == 27 || this.state == 18 || this.state == 22) {
                            this.velocityX = this.velocityX > 0 ? 512 : -512;
                        }
                    }
                    // On levels 20 and above, any upward motion is cancelled by a knockback.
                    if (levelCode >= 20 && this.velocityY < 0) {
                        startKnockback(0);
                    }
                    // State 131 discards input each tick and disables attack climbing, so nothing
                    // can redirect the launch from state 130.
                    if (this.state == 131) {
                        Game.clearInput();
                    }
                    if (this.state == 131) {
                        attackFlag = false;
                    }
                    // Landing is only tested on the way down, so a rising jump passes through
                    // floor tiles without landing.
                    if (this.velocityY > 0 && (bottomTile >= 12 && bottomLeftTile >= 12 && bottomLeftTile != 23 || bottomTile >= 12 || belowTile >= 12)) {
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
                // row just above the feet is not. For posX2 50, posY 100 and a box 40 tall, tile
                // (2, 3) must be 20 and tile (2, 4) must not.
                if (Game.getTile(this.posX2 / 20, (this.posY - (this.bounds[3] - this.bounds[1])) / 20) == 20 && Game.getTile(this.posX2 / 20, this.posY / 20 - 1) != 20) {
                    this.setAction(86);
                    break handled;
                }
            }
            // Shared ground code. State 87 never slides. Pressing 33024 on a special tile drops
            // the child. Otherwise handleAirInput picks the next action, and when it finds none
            // the actor loses canMove and knocks back.
            if (this.state == 87) {
                this.velocityX = 0;
            }
            if (Game.isPressed(33024) && this.onSpecialTile()) {
                this.child = null;
            } else if (!this.handleAirInput()) {
                this.child = null;
                canMove = false;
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
        if (bottomTile != 2 && levelCode != 2 && !this.isInHazard() || this.state == 134 || this.state == 135) {
            // Level 6 or bottom tile 6 applies action 18 to this actor every tick.
            if (levelCode == 6 || bottomTile == 6) {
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
                // Braking needs bit 1 of cameraX. A partner whose animation ended is released
                // first. With mode below 2 command 0 is applied. Otherwise the actor launches at
                // its own centre in shifted form: bounds 40 and 60 give (40 + 60) << 7 = 12800,
                // which is 50 << 8.
                if ((cameraX & 2) != 0) {
                    if (currentPlayer != null && currentPlayer.isLastFrame()) {
                        currentPlayer.clearLinked();
                        currentPlayer = null;
                    }
                    if (this.mode < 2) {
                        this.applyCommand(0);
                    } else {
                        this.launchTowards(this.bounds[0] + this.bounds[2] << 7, this.bounds[1] + this.bounds[3] << 7);
                        if (currentPlayer != null) {
                            // The partner gets a kind-13 child on demand, kept at the partner's
                            // centre. The partner is released when it lies behind this actor's
                            // facing with the matching linkId or flashTimer negative.
                            if (currentPlayer.child == null) {
                                currentPlayer.attachChild(13, 12, 8, currentPlayer.waitTimer + 1);
                                currentPlayer.child.facingLeft = false;
                            }
                            currentPlayer.child.posX2 = (currentPlayer.bounds[0] + currentPlayer.bounds[2]) / 2;
                            currentPlayer.child.posY = (currentPlayer.bounds[1] + currentPlayer.bounds[3]) / 2;
                            if (currentPlayer.posX2 < this.posX2 && currentPlayer.linkId < 0 && this.facingLeft
                                    || currentPlayer.posX2 > this.posX2 && currentPlayer.flashTimer < 0 && !this.facingLeft) {
                                currentPlayer.clearLinked();
                                currentPlayer = null;
                            }
                        }
                    }
                }
                // Command input: 1 applies command 2, and 65568 with canBuild applies command 0,
                // unless the target is kind 8 in state 3. With levelTime 0, holding 65568 stops
                // the actor in 74. States 87, 34 and 93 use 93 instead, as do all states on levels
                // above 12.
                if ((Game.isHeld(1) || Game.isHeld(65568) && canBuild) && (this.target == null || this.target.kind != 8 || this.target.state != 3)) {
                    if (Game.isHeld(1)) {
                        Game.playerActor.applyCommand(2);
                    }
                    if (Game.isHeld(65568)) {
                        Game.playerActor.applyCommand(0);
                    }
                    if (levelTime == 0 && Game.isHeld(65568)) {
                        this.velocityX = 0;
                        this.velocityY = 0;
                        this.accel = 0;
                        this.setAction(this.state != 87 && this.state != 34 && this.state != 93 ? 74 : 93);
                        this.computeHeadRoom();
                        if (levelCode > 12) {
                            this.setAction(93);
                        }
                    } else if (levelTime != 8 && (levelTime != 1 || cooldownA <= 0) || this.state == 115 || !Game.isHeld(65568)) {
                        if (levelTime == 2 && Game.isHeld(1)) {
                            // A ready partner starts state 122 with canBuild, or 124 when it is
                            // less than 100 pixels above; sound 17 plays in both cases. A partner
                            // that is not ready is released with a knockback and levelTime
                            // cleared. spriteCount is set to 8 whether or not a partner exists.
                            if (currentPlayer != null) {
                                if (currentPlayer.isReady()) {
                                    if (canBuild) {
                                        this.velocityX = 0;
                                        this.velocityY = 0;
                                        this.accel = 0;
                                        this.setAction(122);
                                    } else if (this.posY - currentPlayer.posY < 100) {
                                        this.setAction(124);
                                    }
                                    Game.playSound(17);
                                } else {
                                    currentPlayer.clearLinked();
                                    currentPlayer = null;
                                    this.velocityX = 0;
                                    startKnockback(0);
                                    levelTime = 0;
                                }
                            }
                            spriteCount = 8;
                        }
                    } else {
                        // Entering aim freezes motion and starts at 90 degrees, so the frame is
                        // (90 - 30 + 10) / 20 = 3 before updateAiming applies it.
                        this.velocityX = 0;
                        this.velocityY = 0;
                        this.accel = 0;
                        this.setAction(115);
                        Game.clearInput();
                        aimAngle = 90;
                        this.frame = (aimAngle - 30 + 10) / 20;
                        this.computeBounds();
                        this.updateAiming();
                    }
                }
            }
            // Levels 7 and 9 never allow the jump starts below.
            if (levelCode == 7 || levelCode == 9) {
                canMove = false;
            }
            if (canMove) {
                // Holding 16398 jumps. Climbing onto a kind-16 focus uses state 26 when 16388 is
                // held and canBuild or a leader exists. Otherwise the tile above the head centre
                // must be 12 or less, with 16388 or the facing-side code held. Water gives 4,
                // dashes 16 and 17 give 18, walking states give 23 or 24, and states 87, 36 and 34
                // give 23. Input is cleared afterwards either way.
                if (Game.isHeld(16398)) {
                    if (focus != null && focus.kind == 16 && Game.isHeld(16388) && (canBuild || leader != null)) {
                        this.setAction(26);
                        this.velocityY = 0;
                    } else if (Game.getTile((this.bounds[0] + this.bounds[2]) / 2 / 20, this.bounds[1] / 20 - 1) <= 12
                            && (Game.isHeld(16388) || this.facingLeft && Game.isHeld(2) || !this.facingLeft && Game.isHeld(8))) {
                        this.velocityY = 0;
                        if (Game.waterDepth > 0) {
                            this.setAction(4);
                        } else if (this.state != 16 && this.state != 17) {
                            if (this.state != 87 && this.state != 36 && this.state != 34) {
                                if (!canBuild && leader == null) {
                                    this.setAction(24);
                                } else {
                                    this.setAction(23);
                                }
                            } else if (Game.getTile((this.bounds[0] + this.bounds[2]) / 2 / 20, this.bounds[1] / 20 - 1) <= 12) {
                                this.setAction(23);
                            }
                        } else {
                            this.setAction(18);
                            Game.clearInput();
                        }
                    }
                    Game.clearInput();
                } else if ((this.facingLeft && Game.isRepeated(8256) || !this.facingLeft && Game.isRepeated(4112)) && Game.waterDepth > 0) {
                    this.setAction(27);
                    this.velocityX = 0;
                    this.velocityY = 0;
                }
            }
            // Holding 33024 while in state 86 or 87 on bottom tile 7 starts state 193.
            if (bottomTile == 7 && (this.state == 87 || this.state == 86) && Game.isHeld(33024)) {
                this.setAction(193);
            }
            if (airAttack) {
                // Attack states react to the ground. Bottom tile 10 freezes the actor into action
                // 57 with code 137. The bottomLeftTile 9 case on level 9, or after prevActionTwo
                // 9, does the same with code 40 when 16388 is held or the state is 47. Elsewhere
                // attackFlag allows a step-up or climb-over, which also stops motion.
                if (bottomTile == 10) {
                    this.applyAlignment(57, 137);
                    this.velocityX = 0;
                    this.velocityY = 0;
                    this.accel = 0;
                } else if (levelCode != 9 && prevActionTwo != 9 || bottomLeftTile != 9) {
                    if (attackFlag && (this.tryStepUp() || this.tryClimbOver())) {
                        this.velocityX = 0;
                        this.velocityY = 0;
                        this.accel = 0;
                    }
                } else if (Game.isHeld(16388) || this.state == 47) {
                    this.applyAlignment(57, 40);
                    this.velocityX = 0;
                    this.velocityY = 0;
                    this.accel = 0;
                }
            }
            // Holding 33024 while pushing lets go with a knockback of 2560 and unlinks a kind-12
            // child.
            if (canPush && Game.isHeld(33024)) {
                startKnockback(2560);
                if (this.child != null && this.child.kind == 12) {
                    this.clearLinked();
                }
            }
            if (burning && Game.isPressed(4112) || canClimb && Game.isPressed(8256)) {
                this.applyAlignment(47, 32);
                this.posX2 += this.facingLeft ? -20 : 20;
                this.velocityX = this.facingLeft ? -1536 : 1536;
                this.velocityY = -512;
            }
            // Jump input during a fall or jump arms linkId for the ledge grab and clears input so
            // the press is not used twice.
            if (canFall && (Game.isPressed(16388) || Game.isHeld(16388) || this.facingLeft && (Game.isPressed(8264) || Game.isHeld(8264))
                    || !this.facingLeft && (Game.isPressed(4114) || Game.isHeld(4114)))) {
                this.linkId = 1;
                Game.clearInput();
            }
            // On level 5 any floating state becomes the hover state 42, stopped and centred on its
            // top tile row as in state 41.
            if (canFloat && levelCode == 5) {
                this.setAction(42);
                this.accel = 0;
                this.accelY = 0;
                this.velocityY = 0;
                this.velocityX = 0;
                this.posY = this.bounds[1] / 20 * 20 + 10;
            }
            // By precedence, bottom tiles 12, 13 and 24 to 27 always call resetState, while tiles
            // 14 to 17 do so only with 33024 held. States 29, 23 and 24 are exempt.
            if ((bottomTile == 13 || bottomTile == 12 || bottomTile == 24 || bottomTile == 25 || bottomTile == 26 || bottomTile == 27
                    || bottomTile >= 14 && bottomTile <= 17 && Game.isHeld(33024)) && this.state != 29 && this.state != 23 && this.state != 24) {
                this.resetState();
            }
            // With fireState 0 and 65568 held, the actor rises in 185 and returns at once. Any
            // other non-negative fireState starts 187, pushing at 3327 with accelY 2047, signed by
            // whether flags is 0.
            if (fireState >= 0 && Game.isHeld(65568)) {
                if (fireState == 0) {
                    this.setAction(185);
                    this.accelY = 0;
                    this.velocityX = 0;
                    this.velocityY = -682;
                    this.accel = -512;
                    return;
                }
                this.setAction(187);
                this.accel = 0;
                this.velocityY = 0;
                this.velocityX = this.flags == 0 ? 3327 : -3327;
                this.accelY = this.flags == 0 ? 2047 : -2047;
            }
            return;
        }
        // Reached only when the post-pass test fails, meaning bottom tile 2, level 2 or a hazard
        // outside states 134 and 135. The actor stops and enters the death action 54.
        this.velocityY = 0;
        this.accel = 0;
        this.setAction(54);
    }
}
