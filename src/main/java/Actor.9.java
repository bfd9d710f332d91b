/**
 * Runs one actor as a per-tick state machine on state. setAction switches the state, and
 * isLastFrame gates most moves to the next state. think drives an opponent that chases, backs off,
 * attacks and dashes at GameState.actorE, takes hits from its attackBounds and steps health down
 * through Entity.cooldownTable. updateCollision, scanForTargets, updateChase and handleHold push,
 * carry, mount or hurt actorE. resolveContact reads linkId as a trigger type for the camera
 * target, camera limits or a warp. Positions are pixels over 20-pixel tiles, and linkId, limitX,
 * blinkCount and counter change meaning from method to method.
 */
public final class Actor implements Entity {
    // ── Basic fields ──
    public int posX;
    /**
     * yFixed and posX hold posY and posX2 shifted left by 8 bits. updateCollision rebuilds them
     * with << 8 when it snaps actorE, so they must stay in step with the pixel fields.
     */
    private int yFixed;
    /**
     * Bit 0x10 is set by think when isInView holds, by updateChase and by updateCollision when
     * distance runs out. updateChase and updateCollision clear it. Bit 0x40 is set when state 14
     * ends in think or state 0 ends in scanForTargets.
     */
    public int flags;
    /**
     * Stays -1 until setAction assigns the first state; no case in any switch here matches it.
     */
    public int state = -1;
    public int frame, animFrame;
    /**
     * Boxes laid out as {left, top, right, bottom}, as resolveContact reads them. computeBounds
     * refreshes bounds, so steps that change pose call it before overlap tests.
     */
    public int[] bounds;
    public int[] attackBounds;
    private int[] params;
    private boolean dirty;
    public Sprite sprite;
    public Actor child;
    public Actor target;
    public int velocityX;
    private int velocityY, accelY, accel;
    public int posX2, posY;
    private boolean active = false;
    /**
     * When this reaches 0 or below, updateCollision sets flag bit 0x10.
     */
    public int distance = 10;
    public boolean facingLeft;
    public int deltaX, kind;
    /**
     * In resolveContact, a value of 1 makes a left or right camera-limit trigger also clamp
     * actorE's position.
     */
    private int deathTimer;
    public int waitTimer;
    public int mode;
    private int groundType;
    /**
     * Hit points in think. damageTable hits lower it, and 0 or below starts state 14. It also
     * feeds the block roll and the cooldown thresholds, and tryAttack takes 250 from it.
     */
    public int health;
    private boolean charging = false;
    public int counter;
    /**
     * limitX is where the state-3 dash ends in think, and the left stop in scanForTargets.
     */
    private int climbTicks, limitX;
    /**
     * blinkCount is the state entered when the state-3 dash ends, and the right stop in
     * scanForTargets. linkId is the trigger type in resolveContact and, in think, the health value
     * at the last dash.
     */
    public int blinkCount, rank, linkId;
    /**
     * actorB's alternateId picks the sprite that resolveContact passes to isSafeLanding. An
     * attackVariant of 1 makes launch pick state 15 or 16.
     */
    private int alternateId, attackVariant;

    // ── Static fields ──
    public static boolean cheatMode;
    private static boolean armed = false;
    /**
     * Static and shared by every actor. think sets focus to the actor it is updating and clears it
     * when one finishes dying.
     */
    public static Actor leader, player, focus;
    private static int[] actionKeys = {
            0x4A, 0x4B, 0x4C, 0x10020, 0x10020
    };
    public static final int[] tileIndexTable = {
            0, 1, 2, 3, 4, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
            18, 19, 20, 21, -1, -1, -1, 25, 0, 26, -1, -1
    };

    // ── Other fields ──
    private int jumpTimer = 0;
    private static boolean airAttack, canMove, burning, canClimb;
    private static boolean brakeFlag, attackFlag, canPush, canFall, canFloat;
    public static int frameCounter;
    private static int idleCounter = 0;
    /**
     * updateCollision consumes bossDefeated during states 0 and 2.
     */
    private static boolean bossDefeated = false, climbing = false, dashing = false;
    public static int coinCount;
    private static Actor[] actorPool = new Actor[32];
    /**
     * Static, so every actor shares one value. scanForTargets rewrites it only in states 0, 1 and
     * 2; in other states it keeps whatever the last actor left.
     */
    private static boolean engaged = false;
    /**
     * Damage per hit, indexed by GameState.menuIndex in think.
     */
    private static int[] damageTable;

    /**
     * Runs one opponent tick. flag decides whether actorE's attackBounds can hurt this actor at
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
        // groundType keeps this first reading for the whole tick; a few branches call
        // computeGround again instead.
        groundType = computeGround();
        switch (state) {
            // State 1 only turns to face actorE; any nonzero groundType moves it to state 4.
            case 1:
                flag = true;
                if (!facesTarget(GameState.actorE)) {
                    facingLeft = !facingLeft;
                }
                if (groundType != 0) {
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
                        accel = 0;
                        accelY = 0;
                        velocityY = 0;
                        velocityX = 0;
                        if (GameState.randomRange(0, 2) == 1) {
                            posX2 = GameState.actorE.target.bounds[0];
                        } else {
                            posX2 = GameState.actorE.target.bounds[2];
                        }
                        if (isSafeState(GameState.actorE.state)) {
                            posY = GameState.actorE.posY;
                        }
                        setAction(20);
                    }
                }
                break;
            case 13:
                // State 13 is the back-off state. At the arena edge (x below 100 or beyond
                // (GameState.countE - 5) * 20, e.g. 700 when countE is 40) it charges forward in
                // state 5 instead of sharing the state-2 logic.
                if (posX2 < 100 || posX2 > (GameState.countE - 5) * 20) {
                    velocityX = facingLeft ? -1024 : 1024;
                    setAction(5);
                    break;
                }
                // fall through
            case 2:
                flag = true;
                // Without ground, state 2 is restarted.
                if (computeGround() == 0) {
                    setAction(2);
                } else {
                    // Turns to face actorE; an actor backing off that has to turn drops to state 2
                    // and stops.
                    if (!facesTarget(GameState.actorE)) {
                        if (state == 13) {
                            setAction(2);
                            velocityX = 0;
                        }
                        facingLeft = !facingLeft;
                    }
                    // Parsed as groundType 6, or groundType above 3 while in state 2. In that case
                    // the actor stops and picks state 5 or 13 at random.
                    if (groundType == 6 || groundType > 3 && state == 2) {
                        velocityX = 0;
                        if (GameState.randomRange(0, 2) == 0) {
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
                        if (GameState.randomRange(0, 2) == 1) {
                            setAction(21);
                            velocityX = 0;
                        } else {
                            setAction(2);
                            velocityX = facingLeft ? -1024 : 1024;
                        }
                    } else {
                        accel = 0;
                        accelY = 0;
                        velocityY = 0;
                        velocityX = 0;
                        if (Math.abs(GameState.actorE.target.bounds[0] - posX2) < Math.abs(GameState.actorE.target.bounds[2] - posX2)) {
                            posX2 = GameState.actorE.target.bounds[0];
                        } else {
                            posX2 = GameState.actorE.target.bounds[2];
                        }
                        if (isSafeState(GameState.actorE.state)) {
                            posY = GameState.actorE.posY;
                        }
                        setAction(20);
                    }
                    // Leaves state 13 once actorE is more than five 20-pixel columns away. Integer
                    // division makes that a gap of 120 or more, e.g. 130 / 20 = 6.
                    if (state == 13 && Math.abs((GameState.actorE.posX2 - posX2) / 20) > 5) {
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
                if (boundsOverlap(bounds, GameState.actorE.bounds)) {
                    GameState.actorE.applyAction(4, 0, 0, this);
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
                if (boundsOverlap(attackBounds, GameState.actorE.bounds)) {
                    // actorE gets action 34 instead of 4 when it faces this actor, has a solid
                    // tile ahead and GameState.isPressed(49412) holds.
                    if (GameState.actorE.facesTarget(this) && GameState.actorE.wallAhead() && GameState.isPressed(49412)) {
                        GameState.actorE.applyAction(34, 0, 0, this);
                    } else {
                        GameState.actorE.applyAction(4, 0, 0, this);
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
                // computeGround is not 1. Otherwise, or once the 90 ticks run out, it moves to
                // state 20.
                if (counter > 0 && (GameState.actorE.state == 94 || computeGround() != 1)) {
                    break;
                }
                setAction(20);
                break;
            case 3:
                // Dashes at 2048 until posX2 passes limitX in the facing direction. Then all
                // motion stops and the actor enters the state held in blinkCount, which is 11 when
                // the dash was started by state 10.
                velocityX = facingLeft ? -2048 : 2048;
                if (facingLeft ? posX2 < limitX : posX2 > limitX) {
                    velocityX = 0;
                    velocityY = 0;
                    accel = 0;
                    accelY = 0;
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
                    int roll = GameState.randomRange(0, 10);
                    if (roll < 2) {
                        setAction(7);
                        GameState.setScrollPos(12);
                        computeBounds();
                    } else {
                        if (roll >= 4) {
                            setAction(13);
                            break;
                        }
                        setAction(8);
                        GameState.setScrollPos(12);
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
                if (boundsOverlap(attackBounds, GameState.actorE.bounds)) {

                    if (jumpTimer == 0) {
                        queueAction(3);
                    }
                    if ((state == 5 || state == 6) && GameState.actorE.facesTarget(this) && GameState.actorE.wallAhead()
                            && GameState.isPressed(49412)) {
                        GameState.actorE.applyAction(34, 0, 0, this);
                    } else if (isFollowState(GameState.actorE.state)) {
                        GameState.actorE.applyAction(20, 0, 0, this);
                    } else {
                        GameState.actorE.applyAction(4, 0, 0, this);
                    }
                }
                if (isLastFrame()) {
                    // Within 120 pixels of actorE the actor backs off in state 13; otherwise it
                    // advances in state 2.
                    if (Math.abs(posX2 - GameState.actorE.posX2) < 120) {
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
                    if (GameState.actorE.target != null && GameState.actorE.target.target != null) {
                        limitX = GameState.actorE.target.target.posX2;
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
                    GameState.setScreen(15);
                    focus = null;
                }
                break;
            case 11:
                // State 11 attacks with flag off, and when it ends it starts the 17–19 rush.
                flag = false;
                if (boundsOverlap(attackBounds, GameState.actorE.bounds)) {
                    if (jumpTimer == 0) {
                        queueAction(3);
                    }
                    if (GameState.actorE.facesTarget(this) && GameState.actorE.wallAhead() && GameState.isPressed(49412)) {
                        GameState.actorE.applyAction(34, 0, 0, this);
                    } else if (isFollowState(GameState.actorE.state)) {
                        GameState.actorE.applyAction(20, 0, 0, this);
                    } else {
                        GameState.actorE.applyAction(4, 0, 0, this);
                    }
                }
                if (isLastFrame()) {
                    setAction(17);
                }
                break;
            case 12:
                if (boundsOverlap(attackBounds, GameState.actorE.bounds)) {
                    if (jumpTimer == 0) {
                        queueAction(3);
                    }
                    if (GameState.actorE.facesTarget(this) && GameState.actorE.wallAhead() && GameState.isPressed(49412)) {
                        GameState.actorE.applyAction(34, 0, 0, this);
                    } else if (isFollowState(GameState.actorE.state)) {
                        GameState.actorE.applyAction(20, 0, 0, this);
                    } else {
                        GameState.actorE.applyAction(4, 0, 0, this);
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
        if (flag && boundsOverlap(bounds, GameState.actorE.attackBounds)) {
            if (GameState.randomRange(health, 900) < GameState.randomRange(0, 900)) {
                GameState.actorE.setAction(11);
                setAction(9);
            } else {
                health -= damageTable[GameState.menuIndex];
                if (health <= 0) {
                    setAction(14);
                    GameState.setScrollPos(15);
                } else {
                    setAction(10);
                    GameState.setScrollPos(15);
                }
            }
        }

        // Applies inside the 240 pixels right of cameraX, within 80 pixels vertically, in a state
        // below 17 other than 0, 11, 12, 14 and 22. actorE then gets action 32 and countV is held
        // at 60; outside these conditions countV resets to 0.
        if (posX2 < GameState.cameraX + 240 && posX2 > GameState.cameraX && state < 17 && state != 11 && state != 0 && state != 22 && state != 12
                && state != 14 && Math.abs(posY - GameState.actorE.posY) < 80) {
            GameState.actorE.applyAction(32, 0, 0, this);
            GameState.countV = 60;
            // If actorE faces away, it is turned round and input is cleared. This actor's own
            // motion is zeroed before actorE.handleAirInput runs.
            if (!GameState.actorE.facesTarget(this)) {
                GameState.actorE.facingLeft = !GameState.actorE.facingLeft;
                GameState.clearInput();
                accel = 0;
                accelY = 0;
                velocityY = 0;
                velocityX = 0;
                GameState.actorE.handleAirInput();
            }
        } else {
            GameState.countV = 0;
        }
        if (groundType == 6 && state != 14) {
            stompRivals();
        }
        // Entity.cooldownTable holds health thresholds walked in order by GameState.cooldown. Each
        // one fires once, when health reaches it or drops below, and starts the state-11 attack;
        // the length check stops after the last entry. Example: with {600, 300}, health 580 moves
        // the index from 0 to 1, and health 290 moves it to 2.
        if (GameState.cooldown < Entity.cooldownTable.length && health - Entity.cooldownTable[GameState.cooldown] <= 0) {
            GameState.cooldown++;
            setAction(11);
            GameState.setScrollPos(12);
            velocityX = 0;
            // Screen 21 opens only when av flag 32 is clear and setText succeeds.
            if (GameState.isAvClear(32) && GameState.setText(2, 8, 5, 5)) {
                GameState.setScreen(21);
            }
        }
        // GameState.bestTime counts ticks spent in states 17 to 19; at 100 it resets and sends the
        // actor to 13. Unlike the cooldown branch, this one also sets av flag 32 after its text.
        if (state >= 17 && state <= 19) {
            if (++GameState.bestTime >= 100) {
                GameState.bestTime = 0;
                setAction(13);
                if (GameState.isAvClear(32) && GameState.setText(2, 8, 7, 7)) {
                    GameState.setScreen(21);
                    GameState.addAvFlags(32);
                }
            }
        }
        // Without ground the actor drifts 4 pixels a tick in its facing direction, except in state
        // 11.
        if (computeGround() == 0 && state != 11) {
            posX2 += facingLeft ? -4 : 4;
        }
        // Turns round at the same arena edges that state 13 uses.
        if (posX2 <= 100 && facingLeft || posX2 >= (GameState.countE - 5) * 20 && !facingLeft) {
            facingLeft = !facingLeft;
        }
    }

    /**
     * linkId selects the trigger's job: 0 to 2 set the camera target, 3 warps, and 10 to 13 set
     * the left, right, top and bottom camera limits. Past the limit reset, nothing runs unless
     * bounds overlap GameState.itemOffsets.
     */
    private void resolveContact() {
        int collisionIndex = this.linkId;
        // Any limit still equal to this trigger's edge is cleared on every call. Cases 10 to 13
        // set it again only while contact holds, so the limit lasts only as long as the contact.
        if (collisionIndex == 10 && this.bounds[0] == GameState.camMinX) {
            GameState.camMinX = 0;
        }
        if (collisionIndex == 11 && this.bounds[2] == GameState.camMaxX) {
            GameState.camMaxX = 0;
        }
        if (collisionIndex == 12 && this.bounds[1] == GameState.camMinY) {
            GameState.camMinY = 0;
        }
        if (collisionIndex == 13 && this.bounds[3] == GameState.camMaxY) {
            GameState.camMaxY = 0;
        }
        if (!boundsOverlap(this.bounds, GameState.itemOffsets)) {
            return;
        }
        Actor subject = GameState.actorE;
        // subject is null while bit 32 of actorE.mode is set.
        if ((GameState.actorE.mode & 32) != 0) {
            subject = null;
        }
        // Type 1 also needs actorE inside attackBounds.
        if (collisionIndex == 1 && !boundsOverlap(subject.bounds, this.attackBounds)) {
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
                    GameState.setCameraTarget(this);
                } else if (GameState.actorB != null && !boundsOverlap(subject.bounds, GameState.actorB.bounds)) {
                    GameState.clearCameraTarget();
                }
                if (boundsOverlap(subject.bounds, this.bounds) && GameState.actorB != null
                        && GameState.findSpriteByKind(GameState.actorB.alternateId) != null
                        && isSafeLanding(GameState.findSpriteByKind(GameState.actorB.alternateId))) {
                    GameState.clearCameraTarget();
                    GameState.removeSprite(this);
                    return;
                }
                break;
            case 1:
                // Type 1 takes the camera target only if none is set. findSpriteByKind is not
                // null-checked here, and isSafeLanding treats null as true, so a missing sprite
                // also removes the trigger.
                if (GameState.actorB == null && boundsOverlap(subject.bounds, this.attackBounds)) {
                    GameState.setCameraTarget(this);
                }
                if (GameState.actorB != null && isSafeLanding(GameState.findSpriteByKind(GameState.actorB.alternateId))) {
                    GameState.clearCameraTarget();
                    GameState.removeSprite(this);
                }
                break;
            case 3:
                if (boundsOverlap(subject.bounds, this.bounds)) {
                    // The right and bottom edges of attackBounds, taken relative to the trigger's
                    // position, give an offset subtracted from warpActor's position. A zero offset
                    // leaves warpX or warpY as it was, and the trigger then removes itself.
                    // Example: attackBounds[2] 140 and posX2 100 with warpActor at 500 give warpX
                    // 460.
                    if (this.attackBounds[2] - posX2 != 0) {
                        GameState.warpX = GameState.warpActor.posX2 - (this.attackBounds[2] - posX2);
                    }
                    if (this.attackBounds[3] - posY != 0) {
                        GameState.warpY = GameState.warpActor.posY - (this.attackBounds[3] - posY);
                    }
                    GameState.removeSprite(this);
                    return;
                }
                break;
            case 10: {
                if (boundsOverlap(this.bounds, GameState.itemOffsets) && boundsOverlap(this.attackBounds, subject.bounds)) {
                    GameState.camMinX = bounds[0];
                    // With deathTimer 1 the limit is a hard wall. An actorE within 20 pixels,
                    // facing left outside state 13 or facing right in state 13, is stopped and
                    // placed 20 pixels inside camMinX.
                    if (this.deathTimer == 1 && GameState.actorE.posX2 <= GameState.camMinX + 20
                            && (GameState.actorE.facingLeft && GameState.actorE.state != 13
                                    || !GameState.actorE.facingLeft && GameState.actorE.state == 13)) {
                        GameState.actorE.velocityX = 0;
                        GameState.actorE.posX2 = GameState.camMinX + 20;
                    }
                }
                break;
            }
            case 11: {
                if (boundsOverlap(this.bounds, GameState.itemOffsets) && boundsOverlap(this.attackBounds, subject.bounds)) {
                    GameState.camMaxX = bounds[2];
                    // The right wall checks only facing right, with no state-13 case.
                    if (this.deathTimer == 1 && GameState.actorE.posX2 >= GameState.camMaxX - 20
                            && !GameState.actorE.facingLeft) {
                        GameState.actorE.velocityX = 0;
                        GameState.actorE.posX2 = GameState.camMaxX - 20;
                    }

                }
                break;
            }
            case 12: {
                if (boundsOverlap(this.bounds, GameState.itemOffsets) && boundsOverlap(this.attackBounds, subject.bounds)) {
                    // The top and bottom limits never clamp actorE.
                    GameState.camMinY = bounds[1];
                }
                break;
            }
            case 13: {
                if (boundsOverlap(this.bounds, GameState.itemOffsets) && boundsOverlap(this.attackBounds, subject.bounds)) {
                    GameState.camMaxY = bounds[3];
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
     * actor's own; tile values of 12 or more count as solid. Example: posX2 65 facing right with
     * posY 100 checks column 4, rows 4, 3 and 2.
     */
    private boolean hasCeilingAbove() {
        int col = posX2 / 20 + (facingLeft ? -1 : 1);
        for (int dy = 1; dy <= 3; ++dy) {
            if (GameState.getTile(col, posY / 20 - dy) >= 12) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the actor's own tile cell holds value 2.
     */
    private boolean onSpecialTile() {
        if (GameState.getTile(posX2 / 20, posY / 20) == 2) return true;
        return false;
    }

    /**
     * True when the tile one column ahead in the actor's own row is 12 or more.
     */
    private boolean wallAhead() {
        int nextX = posX2 / 20 + (facingLeft ? -1 : 1);
        if (GameState.getTile(nextX, posY / 20) >= 12) return true;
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
        groundType = computeGround();
        // The tile under the bottom edge turns horizontal speed into downward speed: half of
        // velocityX on tiles 14 and 15, and (-velocityX) >> 1 on 16 and 17. Negative results are
        // clamped to 0, so velocityX 1024 gives 512 on tile 14 and 0 on tile 16.
        int tileBelow = GameState.getTile(posX2, (bounds[3] + 1) / 20);
        if (tileBelow == 14 || tileBelow == 15) {
            velocityY = velocityX >> 1;
        } else if (tileBelow == 17 || tileBelow == 16) {
            velocityY = -velocityX >> 1;
        }
        if (velocityY < 0) {
            velocityY = 0;
        }
        // Pushes actorE out by the actor's width while keeping it on the side it is already on;
        // e.g. bounds 100–140, posX2 120 and actorE at 130 put actorE at 160. This is skipped
        // while actorE is in state 117 or 118.
        if (groundType == 6 && state == 2 && GameState.actorE.state != 118 && GameState.actorE.state != 117) {
            GameState.actorE.posX2 = posX2 + (GameState.actorE.posX2 > posX2 ? bounds[2] - bounds[0] : bounds[0] - bounds[2]);
        }
        switch (state) {
            // States 7 and 9 carry actorE, pinned 25 or 45 pixels above posY.
            case 7:
                GameState.actorE.posX2 = posX2;
                GameState.actorE.posY = posY - 25;
                break;
            case 9:
                GameState.actorE.posX2 = posX2;
                GameState.actorE.posY = posY - 45;
                break;
            case 6:
            // These states set the shared armed flag, clear bit 0x10 and release actorE from state
            // 117 via startKnockback(0).
            case 12:
                armed = true;
                flags &= ~0x10;
                if (GameState.actorE.state == 117) {
                    GameState.actorE.startKnockback(0);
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
                    GameState.subState = 0;
                    GameState.setScreen(12);
                }
                break;
            case 5:
            case 10:
                velocityX = 0;
                if (isLastFrame()) {
                    // When GameState.countM is 6, spawnActor runs and the static player is placed
                    // 40 pixels above, facing right, at rest, with fresh bounds, and added as a
                    // sprite. The actor then enters state 6, actorF is cleared and the sprites are
                    // notified.
                    if (GameState.countM == 6) {
                        spawnActor(15, 14, 18, 201);
                        player.facingLeft = false;
                        player.posX2 = posX2;
                        player.posY = posY - 40;
                        player.velocityX = player.accel = player.accelY = player.velocityY = 0;
                        player.computeBounds();
                        GameState.addSprite(player);
                    }
                    setAction(6);
                    GameState.actorF = null;
                    armed = true;
                    GameState.notifySprites(this);
                }
                return;
            default:
                break;
        }
        // Mounts actorE when it is in state 26, 24, 47 or 39 and its bottom is above (bounds[1] +
        // bounds[3]) >> 1. actorE is set to 117, stopped, centred 16 pixels below the top edge,
        // and its fixed-point fields are rebuilt with << 8 so later motion starts from the snapped
        // spot. States 8 and above then go to 9; below 8, holding 65568 picks 7.
        if (state != 5 && state != 9 && groundType == 6 && (GameState.actorE.state == 26 || GameState.actorE.state == 24 || GameState.actorE.state == 47 || GameState.actorE.state == 39) && GameState.actorE.bounds[3] < bounds[1] + bounds[3] >> 1) {
            GameState.actorE.setAction(117);
            idleCounter = 0;
            velocityY = 0;
            velocityX = 0;
            GameState.actorE.velocityX = GameState.actorE.velocityY = GameState.actorE.accelY = GameState.actorE.accel = 0;
            GameState.actorE.posY = bounds[1] + 16;
            GameState.actorE.posX2 = bounds[0] + bounds[2] >> 1;
            GameState.actorE.yFixed = GameState.actorE.posY << 8;
            GameState.actorE.posX = GameState.actorE.posX2 << 8;
            if (state >= 8) {
                setAction(9);
            } else if (GameState.isHeld(65568)) {
                setAction(7);
            }
        }
        // && binds first, so a kind-17 target of actorE overlapping this actor counts like a
        // hazard or a crush. States 8 and up go to 10; others go to 5 with scroll position 10.
        if (isOverlappingHazard() || isCrushed() || GameState.actorE.target != null
                && GameState.actorE.target.kind == 17 && boundsOverlap(GameState.actorE.target.bounds, bounds)) {
            if (state >= 8) {
                setAction(10);
            } else {
                setAction(5);
                GameState.setScrollPos(10);
            }
        }
    }

    /**
     * Runs one tick of an actor that launches forward on contact with actorE. A kind-8 actor in
     * state 3 overlapping it among the first countD entries of actorsB freezes the tick: waitTimer
     * becomes actorE.waitTimer + 1 and nothing else runs.
     */
    private void scanForTargets() {
        dirty = true;
        int i = 0;
        while (i < GameState.countD) {
            if (GameState.actorsB[i] != null && GameState.actorsB[i].kind == 8 && GameState.actorsB[i].state == 3 && boundsOverlap(bounds, GameState.actorsB[i].bounds)) {
                waitTimer = GameState.actorE.waitTimer + 1;
                return;
            }
            ++i;
        }
        switch (state) {
            // State 0 rests, and its last frame sets bit 0x40.
            case 0: {
                velocityX = 0;
                engaged = boundsOverlap(GameState.actorE.bounds, bounds);
                if (isLastFrame()) {
                    flags |= 0x40;
                }
                break;
            }
            case 2: {
                velocityX = 0;
                engaged = boundsOverlap(GameState.actorE.bounds, bounds);
                // counter counts down every tick in state 2. Once it is 0 or below while actorE
                // overlaps, the actor launches at 768 into state 1.
                if (boundsOverlap(GameState.actorE.bounds, bounds) && counter <= 0) {
                    velocityX = facingLeft ? -768 : 768;
                    setAction(1);
                }
                --counter;
                break;
            }
            case 1: {
                engaged = boundsOverlap(GameState.actorE.bounds, bounds);
                // accelY becomes +5 facing left or -5 facing right once speed is 768 or less. At
                // 192 or less the actor returns to state 2 with a 20-tick wait.
                if (Math.abs(velocityX) <= 768) {
                    accelY = facingLeft ? 5 : -5;
                }
                if (Math.abs(velocityX) <= 192) {
                    setAction(2);
                    counter = 20;
                }
                // waitTimer values 98 and 99 mark contact; 101 marks no contact.
                if (boundsOverlap(GameState.actorE.bounds, bounds)) {
                    GameState.actorE.waitTimer = 98;
                    waitTimer = 99;
                } else {
                    GameState.actorE.waitTimer = 101;
                }
                // Stops in state 0 past limitX going left, past blinkCount going right, or when
                // hasCeilingAbove finds a solid tile.
                if (facingLeft && posX2 <= limitX || !facingLeft && posX2 >= blinkCount || hasCeilingAbove()) {
                    setAction(0);
                }
                break;
            }
        }
        // Without contact the actor halts at a solid tile one column ahead and two rows up. With
        // contact, actorE gets action 31 every tick.
        if (!engaged) {
            if (GameState.getTile(posX2 / 20 + (facingLeft ? -1 : 1), posY / 20 - 2) >= 12) {
                velocityX = 0;
            }
        } else {
            GameState.actorE.applyAction(31, 0, 0, null);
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
                if (boundsOverlap(bounds, GameState.actorE.bounds)) {
                    GameState.actorE.applyAction(4, 0, 0, this);
                }
            }
            if (isLastFrame()) {
                GameState.removeSprite(this);
            }
        }
    }

    /**
     * True when a is on the side the actor faces. A target at the same x counts as being on the
     * right.
     */
    private boolean facesTarget(Actor a) {
        if (a.posX2 < posX2 == facingLeft) {
            return true;
        }
        return false;
    }

    /**
     * Faces actorE and holds countV at 60, then branches on the groundType left by the last
     * computeGround call; it is not recomputed here.
     */
    private void updateChase() {
        flags |= 16;
        GameState.countV = 60;
        facingLeft = GameState.actorE.posX2 < posX2;
        int dx = Math.abs(GameState.actorE.posX2 - posX2);
        int dy = Math.abs(GameState.actorE.posY - posY);
        // On groundType 0, a gap over 360 across or 50 vertically starts a 60-tick wait in state
        // 27. When that runs out, or the actor leaves view, it gives up: bit 0x10 is cleared,
        // countV and mode reset, and it returns to 3 if charging, else 2.
        if (groundType == 0 && (dx > 360 || dy > 50)) {
            if (counter == 0) {
                counter = 60;
                setAction(27);
                return;
            }
            --counter;
            if (counter <= 0 || !isInView()) {
                flags &= ~0x10;
                GameState.countV = 0;
                mode = 0;
                if (charging) {
                    setAction(3);
                } else {
                    setAction(2);
                }
                charging = false;
                return;
            }
        } else if (groundType == 6) {
            setAction(27);
            // Post-decrement: a counter of 0 launches this tick and leaves -1.
            if (counter-- <= 0) {
                launch(15, 11, attackVariant);
            }
        } else if (groundType == 5) {
            if (climbTicks++ <= 0) {
                climbTicks = 1;
            }
            // Uses a strict <, so with counter 0 this branch launches one tick later than
            // groundType 6.
            if (counter-- < 0) {
                launch(15, 11, attackVariant);
            } else {
                setAction(27);
            }
        } else if (groundType == 2) {
            if (counter-- <= 0) {
                setAction(26);
            }
        } else if (groundType == 1) {
            setAction(4);
        }
    }

    /**
     * Speed is always 2048 toward the facing side. active picks 15 or 11, otherwise 16 or 12, with
     * 15 and 16 chosen when facingFlag is 1.
     */
    private void launch(int speed, int animIndex, int facingFlag) {
        velocityX = facingLeft ? -2048 : 2048;
        if (active) {
            setAction(facingFlag == 1 ? 15 : 11);
        } else {
            setAction(facingFlag == 1 ? 16 : 12);
        }
    }

    /**
     * The animFrame parameter hides the field and lowers child's y from cameraY + 160. child is
     * set facing right at cameraX + 120 after replaceState.
     */
    private void spawnCompanion(int spriteIndex, int animFrame) {
        replaceState(12, 11, spriteIndex, 302);
        child.facingLeft = false;
        child.posX2 = GameState.cameraX + 120;
        child.posY = GameState.cameraY + 160 - animFrame;
    }

    /**
     * A kind-17 target lends its position. Otherwise posY goes to the middle of the 20-pixel row
     * holding the top edge, e.g. bounds[1] 47 gives 50.
     */
    private void snapToFloor() {
        if (target != null && target.kind == 17) {
            posX2 = target.posX2;
            posY = target.posY;
        } else {
            posY = bounds[1] / 20 * 20 + 10;
        }
    }

    /**
     * When actorE's attackBounds overlap this actor, actorE queues action 2, this actor loses 250
     * health, sets scroll position 10 and enters state 41, and the caller gets true.
     */
    private boolean tryAttack() {
        if (boundsOverlap(GameState.actorE.attackBounds, bounds)) {
            GameState.actorE.queueAction(2);
            health -= 250;
            GameState.setScrollPos(10);
            setAction(41);
            return true;
        }
        return false;
    }
}
