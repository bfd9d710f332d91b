public final class PlayerSprite extends Actor {
    public static Actor linked;
    public static Actor anchor;
    public static Actor contact;
    public static Actor guard;
    public static Actor pending;
    public static Actor hazard;
    public static Actor target;
    private static Actor ledgeSprite;
    public static Actor carried;
    public static boolean active = true;
    public static boolean jumped = false;
    public static int spawnMode = -1;
    public static int launchSpeed;
    public static int savedY;
    public static int entryX;
    public static int exitX;
    public static int teleportMode = 0;
    public static boolean wantsMove = false;
    public static boolean paused = false;
    public static boolean frozen = false;
    public static int hitFlash = 0;
    static final int[] speedSteps = {5, 10, 15};
    private static int[] bumpStatesLeft = new int[]{67, 68, 69, 112, 6, 5, 100, 100, 65568, 65568, 65568, 65568};
    private static int[] bumpStatesRight = new int[]{112, 113, 114, 115, 9, 5, 5, 100, 65568, 65568, 65568, 65568};
    private boolean hitting = false;
    public static boolean inverted = false;
    public static int[] stats;
    public static int baseline;
    private static int stuckFrames;
    private static int jumpTimer;
    private static boolean wantsAttack;
    private static boolean wantsHop;
    private static boolean wantsClimb;
    private static boolean wantsDrop;
    public static boolean landed;
    private static boolean wantsGrab;
    private static boolean wantsBlock;
    private static boolean wantsJump;
    private static boolean wantsSwing;
    public static boolean flipPending;
    public static boolean pendingFacing;
    public static boolean holdFlag;
    public static boolean warped;
    public static boolean controlsLocked;
    private int angleStep = 8 * GameCanvas.fullTurn / 360;
    private int angle = 0;
    private int dx = 0;
    private int dy = 0;
    private int radius = 0;
    private int stepX = 0;
    private int stepY = 0;
    private int steps = 0;
    private int swingSpeed = 3520;
    private boolean swingDir = facingLeft;
    public static Actor swingTarget = null;
    private int pivotX = 0;
    private int pivotY = 0;
    private int startX = 0;
    private int startY = 0;
    private int swingLimit = 0;
    private int swingPhase = 0;
    public static final int[] levelSteps = {15, 10, 5};
    public static final int[] altSteps = {15, 10, 5};
    public static int inputMode;
    public static int flags;
    public int hitStep = 0;
    private int animCounter = 0;
    public int aimX = 0;
    public int aimY = 0;

    PlayerSprite() {
    }

    PlayerSprite(short[] params) {
        super(params);
    }

    public final void enterState(int st) {
        startAction(43, 32);
        posY += 7;
        speedY = st;
        accelY = 1056;
        linked = null;
    }

    public static boolean canActNow() {
        return tryActionOn(target);
    }

    public static boolean tryActionOn(Actor interactableActor) {
        if (invulnTimer == 0 && !isPaused()) {
            if (!isDead()) {
                if (interactableActor != null && interactableActor.kind == 61) {
                    int damage = interactableActor.damageOf();
                    if (GameScreen.player.state == 6) {
                        damage /= 3;
                    }
                    damage(damage);
                } else {
                    damage(speedSteps[GameScreen.bonusLevel]);
                }
            }
            return true;
        }
        return false;
    }

    private void applyBumps() {
        if (checkBumps(bumpStatesLeft, true)) {
            return;
        }
        if (checkBumps(bumpStatesRight, false)) {
            return;
        }
    }

    // Table layout: states, then minimum sub-states, then required keys, one third each.
    private boolean checkBumps(int[] bumps, boolean leftSide) {
        // Each table holds three equal slices: states, the minimum sub-state per entry, then the
        // key that must be pressed. With 12 entries len is 4, so key for entry i sits at i + 8.
        int len = bumps.length / 3;
        int i = 0;
        // The last entry of each slice is never tried as a state, because the loop stops at len -
        // 1.
        while (i < len - 1) {
            // On the left table the scan gives up two entries early, so only indices 0 and 1 are
            // checked there.
            if (leftSide && i >= len - 2) {
                return false;
            }
            // An entry is skipped unless a state is already queued or the current state matches
            // and its key is pressed.
            if (queuedState == -1 && (state != bumps[i] || !GameScreen.isPressed(bumps[i + (len << 1)]))) {
                i++;
                continue;
            }
            hitting = false;
            // hitting means the animation has reached the entry's minimum sub-state, which lets
            // the caller cut the animation short.
            if (subState >= bumps[i + len]) {
                hitting = true;
            }
            if (queuedState == -1 && !hitting) {
                if (leftSide && len >= 3) {
                    int from = i;
                    int last = len - 3;
                }
                // The queued follow-up is the next state in the same slice, so entries must be
                // ordered as a chain.
                queuedState = bumps[i + 1];
            }
            return true;
        }
        return false;
    }

    private boolean tryLedgeJumpUp() {
        // Tiles are 15 pixels; adding 7 rounds the top edge to the nearest row.
        int row = (box[1] + 7) / 15;
        int col;
        int col2;
        if (facingLeft) {
            col = (box[0] - 3) / 15;
            col2 = col + 1;
        } else {
            col = (box[2] + 3) / 15;
            col2 = col - 1;
        }
        int tile;
        // A ledge needs a solid tile (type 19 or higher) ahead with open cells above it and an
        // open column beside it four cells tall.
        if ((tile = cellType(col, row)) >= 19 && groundDown != 61 && cellType(col, row - 1) <= 0 && cellType(col2, row) <= 0 && cellType(col2, row - 1) <= 0
                && cellType(col2, row + 1) <= 0 && cellType(col2, row + 2) <= 0) {
            // Snaps to the tile edge: the right edge of the column when facing left, the left edge
            // otherwise.
            posX = facingLeft ? col * 15 + 15 : col * 15;
            posY = row * 15 - 1;
            changeState(60);
            return true;
        }
        return false;
    }

    private boolean tryLedgeJumpDown() {
        int row = (box[1] + 7) / 15;
        int col;
        int col2;
        if (facingLeft) {
            col = (box[0] - 15) / 15;
            col2 = col + 1;
        } else {
            // Facing right looks two columns past the box, one further than the facing-left case.
            col = (box[2] + 15) / 15 + 1;
            col2 = col - 1;
        }
        int tile;
        if ((tile = cellType(col, row)) >= 19 && cellType(col, row - 1) <= 0 && cellType(col2, row) <= 0 && cellType(col2, row - 1) <= 0
                && cellType(col2, row + 1) <= 0 && cellType(col2, row + 2) <= 0) {
            posX = facingLeft ? col * 15 + 15 : col * 15;
            posY = row * 15 - 1;
            // Tile 21 snaps position but does not enter the hanging state.
            if (tile != 21) {
                GameScreen.clearInput();
                changeState(61);
                countdown = 10;
            }
            return true;
        }
        return false;
    }

    private boolean trySwingJump() {
        // Moving right over an edge whose left neighbour is solid turns the actor to face back
        // toward that edge and snaps to the column start.
        if (speedX > 0 && tileBelowLeft == 19 && tileBelow == 0) {
            facingLeft = true;
            posX = posX / 15 * 15;
        } else if (speedX < 0 && tileBelowRight == 19 && tileBelow == 0) {
            facingLeft = false;
            posX = posX / 15 * 15 + 15;
        } else {
            // Standing still only swings down when the tile below is 19 and the down key is held.
            if (speedX != 0 || tileBelow != 19 || !GameScreen.isHeld(33024)) {
                return false;
            }
            if (tileBelowLeft == 0) {
                facingLeft = false;
            }
            if (tileBelowRight == 0) {
                facingLeft = true;
            }
            // When both neighbours are open, the right check runs last, so the actor ends facing
            // left.
            posX = posX / 15 * 15 + (facingLeft ? 15 : 0);
        }
        accelY = 0;
        speedY = 0;
        speedX = 0;
        startAction(63, 16385);
        return true;
    }

    public static boolean isWalkingKind() {
        // Only modes 1 and 2 count; any other input mode returns false whatever the state.
        if (inputMode != 1 && inputMode != 2) {
            return false;
        }
        switch (GameScreen.player.state) {
            case 67:
            case 68:
            case 69:
            case 81:
            case 112:
            case 113:
            case 114:
            case 115:
            case 183:
            case 184:
            case 216:
            case 217:
            case 286:
            case 287:
                return true;
            default:
                return false;
        }
    }

    public static boolean isActionState(int state) {
        switch (state) {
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
            case 165:
            case 233:
            case 242:
            case 243:
            case 263:
            case 264:
            case 265:
            case 266:
                return true;
            default:
                return false;
        }
    }

    public static boolean isStopState(int state) {
        switch (state) {
            case 0:
            case 1:
            case 7:
            case 11:
            case 12:
            case 26:
            case 79:
                return true;
            default:
                return false;
        }
    }

    public final boolean isKicking() {
        if (state != 112 && state != 113 && state != 114 && state != 115) {
            return false;
        }
        return true;
    }

    private boolean canFall() {
        // Returns true for low states (43 and below) and for a fixed list of airborne states; any
        // other state above 43 cannot fall.
        if (state > 43 && state != 150 && (state < 67 || state > 69) && state != 199 && state != 216 && state != 217 && state != 298
                && (state < 259 || state > 266) && state != 20 && state != 49 && state != 243) {
            return false;
        }
        return true;
    }

    public final void attachToPartner() {
        alignTo(linked);
    }

    public final void alignTo(Actor other) {
        // Only kind 43 in state 1 or 4 is followed; any other partner leaves the position
        // unchanged.
        if (other != null && other.kind == 43 && (other.state == 1 || other.state == 4)) {
            other.refreshBox();
            // Centre of the hit box: left plus right, halved with the shift.
            posX = other.hitBox[0] + other.hitBox[2] >> 1;
            posY = other.hitBox[1] + other.hitBox[3] >> 1;
        }
    }

    // Per-frame player logic: input, state machine, targeting and jump handling.
    public final void update() {
        // When a game object exists, nothing runs until the player has flag 0x200 set.
        if (GameScreen.currentGame != null && (GameScreen.player.objFlags & 0x200) == 0) {
            return;
        }
        // The inverted mode ignores physics and moves 20 pixels per frame along one axis, with
        // left taking priority over right, up and down.
        if (inverted) {
            speedY = 0;
            speedX = 0;
            if (GameScreen.isPressed(4112) || GameScreen.isHeld(4112)) {
                posX -= 20;
            } else if (GameScreen.isPressed(8256) || GameScreen.isHeld(8256)) {
                posX += 20;
            } else if (GameScreen.isPressed(16388) || GameScreen.isHeld(16388)) {
                posY -= 20;
            } else if (GameScreen.isPressed(33024) || GameScreen.isHeld(33024)) {
                posY += 20;
            }
            return;
        }
        if (paused) {
            return;
        }
        if (GameScreen.mainMenu != null) {
            GameScreen.mainMenu.tickMenu();
        }
        // Flag 0x100 counts params[1] down and switches to flag 0x10 once params[1] reaches 120 or
        // more.
        if ((statusFlags & 0x100) != 0) {
            if (params[1] >= 120) {
                statusFlags &= ~0x100;
                statusFlags |= 0x10;
            }
            // The counter only drains while not swimming, or while the player carries flag 8.
            if (!swimming || (GameScreen.player.statusFlags & 8) != 0) {
                params[1]--;
            }
            if (params[1] <= 0) {
                params[1] = 0;
            }
        }
        // Flag 0x10 runs a 3000 timer reduced by frame time, then switches back to flag 0x100.
        if ((statusFlags & 0x10) != 0) {
            if (params[0] <= 0) {
                params[0] = 3000;
            }
            params[0] -= GameCanvas.frameTime;
            if (params[0] <= 0) {
                statusFlags &= ~0x10;
                statusFlags |= 0x100;
            }
        }
        // The fall limit is dropped once passed or when a stop state is reached.
        if (fallLimitY != 0 && posY > fallLimitY || isStopState(state)) {
            fallLimitY = 0;
        }
        if (invulnTimer > 0) {
            invulnTimer--;
        }
        if (isDead()) {
            changeState(50);
        }
        // Falling speed is capped at 3520; stuckFrames counts consecutive frames spent at the cap.
        if (speedY > 3520) {
            speedY = 3520;
            stuckFrames++;
        } else {
            stuckFrames = 0;
        }
        // Bit 1 is forced on in levels with levelIndex2 above 0; elsewhere a status of 0 or 1 is
        // raised to 2.
        if (GameScreen.levelIndex2 > 0) {
            if (statusFlags > 1) {
                statusFlags |= 1;
            }
        } else if (statusFlags <= 1) {
            statusFlags = 2;
        }
        // Movement runs before the per-frame wants flags are cleared, so the switch below sees
        // this frame's tile probes.
        moveStep(canFall());
        wantsAttack = false;
        wantsHop = false;
        wantsClimb = false;
        wantsDrop = false;
        landed = false;
        wantsGrab = false;
        wantsBlock = false;
        wantsJump = false;
        wantsSwing = false;
        // Releasing up resets the world and removes the blocker except during the 183, 184 and 311
        // states, which handle that themselves.
        if (GameScreen.keyUpHeld && state != 183 && state != 184 && state != 311) {
            GameScreen.resume();
            Actor.resetWorld();
            if (blocker != null) {
                blocker.health = 0;
                Actor.removeObject(blocker);
                blocker = null;
            }
        }
        if (blocker != null && blocker.isGone()) {
            blocker = null;
        }
        updateTargets();
        if (state != 43) {
            active = true;
        }
        // Cases that break out of this block skip the common ground handling; cases that use plain
        // break fall into it; cases that return skip everything after the switch.
        stateBlock:
        {
            switch (state) {
                case 0:
                    Actor.resetWorld();
                    break;
                case 1:
                case 7:
                case 11:
                case 26:
                case 79:
                    break;
                case 5:
                    Actor.resetWorld();
                    mount = null;
                    speedX = 0;
                    speedY = 0;
                    accelY = 0;
                    if (GameScreen.isPressed(16388) || GameScreen.isPressed(2) || GameScreen.isPressed(8)) {
                        if (GameScreen.isPressed(2)) {
                            facingLeft = true;
                        } else if (GameScreen.isPressed(8)) {
                            facingLeft = false;
                        }
                        changeState(21);
                        rider = null;
                    }
                    // 94324 combines several keys; holding any of them leaves the landing pose
                    // early.
                    if (GameScreen.isHeld(94324)) {
                        rider = null;
                        tryStand();
                        break stateBlock;
                    }
                    if (animDone()) {
                        rider = null;
                        // Tiles above 12 around the body mean crouching state 79 instead of idle.
                        changeState(tileBody > 12 ? 79 : 0);
                    }
                    break stateBlock;
                case 6:
                    if (animDone()) {
                        speedY = 0;
                        speedX = 0;
                        accelY = 0;
                        accelX = 0;
                        objFlags |= 0x40;
                    }
                    if (!GameScreen.isHeld(16388)) {
                        changeState(0);
                    }
                    // Returns so the hazard and input handling after the switch is skipped while
                    // hanging.
                    return;
                case 8:
                    if (subState == 1 && subTick == 0) {
                        GameScreen.playSoundOnce(10);
                    }
                    accelY = 0;
                    speedY = 0;
                    speedX = 0;
                    // Pushes away from the facing direction; the zeroing just before is
                    // overwritten.
                    speedX = facingLeft ? 1280 : -1280;
                    if (animDone()) {
                        objFlags |= 0x40;
                        if (!tryStand()) {
                            tryFallAway();
                        }
                    }
                    Actor.constrain(this);
                    break stateBlock;
                case 9:
                case 10: {
                    speedX /= 2;
                    speedY = 0;
                    accelY = 0;
                    if (rider != null) {
                        rider.facingLeft = facingLeft;
                        rider.posX = posX;
                        rider.posY = posY;
                    }
                    int behind;
                    // Stops sliding into a solid tile (type 19 or higher) on the side behind.
                    if ((behind = facingLeft ? tileRight : tileLeft) >= 19) {
                        speedX = 0;
                    }
                    if (animDone()) {
                        grabTicks = 0;
                        dropCarry();
                        releaseCarry();
                        changeState(1);
                        // Movement runs again without gravity right after the state change so
                        // position updates this frame.
                        moveStep(false);
                        if (!isTrapped() && linked == null) {
                            enterState(0);
                        }
                    }
                    // A single pixel of downward speed probes for floor when the ground below is
                    // empty or type 54.
                    if (groundDown == 0 || groundDown == 54) {
                        speedY = 1;
                        moveStep(true);
                        speedY = 0;
                    }
                    Actor.constrain(this);
                    break stateBlock;
                }
                case 12: {
                    warped = false;
                    jumpTimer++;
                    // Only reacts while moving with nothing in the body cell.
                    if (speedX != 0 && tileBody == 0) {
                        int step = facingLeft ? stepLeft : stepRight;
                        int side = facingLeft ? tileLeft : tileRight;
                        if (canLedge()) {
                            accelX = 0;
                            speedX = 0;
                            posY = box[1];
                            // Moves one full tile forward onto the ledge.
                            posX += facingLeft ? -15 : 15;
                            changeState(74);
                            return;
                        }
                        // Tile types 19 to 23 are climbable; step heights 1, 2 and 3 map to states
                        // 107, 108 and 109.
                        if (side >= 19 && side < 24) {
                            if (step == 1) {
                                speedX = 0;
                                speedY = 0;
                                changeState(107);
                                break stateBlock;
                            }
                            if (step == 2) {
                                speedX = 0;
                                speedY = 0;
                                changeState(108);
                                break stateBlock;
                            }
                            if (step == 3) {
                                speedX = 0;
                                speedY = 0;
                                changeState(109);
                                break stateBlock;
                            }
                            // After at least three frames of walking, a climbable wall turns into
                            // a ledge grab or, failing that, a wall climb.
                            if (jumpTimer > 2 && canClimb()) {
                                if (tryLedgeJumpUp()) {
                                    accelY = 0;
                                    speedY = 0;
                                    speedX = 0;
                                    break stateBlock;
                                }
                                changeState(33);
                                speedX = 0;
                                speedY = -2816;
                                break stateBlock;
                            }
                        }
                    }
                    Actor.resetWorld();
                    break;
                }
                case 16:
                case 35:
                case 43:
                case 150:
                case 252:
                    Actor.constrain(this);
                    wantsJump = true;
                    wantsAttack = true;
                    wantsGrab = true;
                    wantsSwing = true;
                    if (state == 43 && isBlocked()) {
                        accelX = 0;
                        speedX = 0;
                    }
                    if (inputMode == 4) {
                        landed = true;
                    }
                    if (state == 43 && animDone()) {
                        objFlags |= 0x40;
                    }
                    // Tile 3 under the feet ends the fall only when past a platform of kind 51 or
                    // past the fall limit, or when neither exists.
                    if (tileFeet == 3) {
                        if (contact != null && contact.kind == 51 && posY > contact.box[3] || fallLimitY > 0 && posY > fallLimitY && contact == null
                                || contact == null && fallLimitY == 0) {
                            changeState(147);
                            fallLimitY = 0;
                        }
                        break stateBlock;
                    }
                    // Lands on solid tiles (12 and above) or on tile types 5 and 4; type 4 uses
                    // the alternative landing.
                    if (tileBelow >= 12 && tileFeet >= 12 && tileFeet != 23 || tileBelow >= 12 || tileBelowSide >= 12 || tileBelow == 5 || tileBelowSide == 5
                            || tileBelow == 4 || tileBelowSide == 4) {
                        land(tileBelow == 4 || tileBelowSide == 4);
                        break stateBlock;
                    }
                    accelY = 1056;
                    // A spawn mode is applied once above exitX, or at once when exitX is 0.
                    if (spawnMode != -1 && (exitX != 0 && posY < exitX || exitX == 0)) {
                        if (spawnMode == 0) {
                            startAction(29, 32);
                        } else if (spawnMode == 1) {
                            // guard is dereferenced here before its null check below, so spawn
                            // mode 1 needs a guard.
                            posX = guard.box[0];
                            refreshBox();
                            changeState(315);
                            if (guard != null) {
                                facingLeft = guard.facingLeft;
                                if (facingLeft) {
                                    posX = guard.box[2];
                                } else {
                                    posX = guard.box[0];
                                }
                            }
                        }
                        speedX = 0;
                        if (entryX != 0 && spawnMode == 0) {
                            posX = entryX;
                        }
                        speedY = 1056;
                        accelY = 0;
                    } else if (isBlocked() && (GameScreen.isHeld(2) || GameScreen.isPressed(2) || GameScreen.isHeld(8) || GameScreen.isPressed(8)
                            || GameScreen.isHeld(16388) || GameScreen.isPressed(16388))) {
                        // A wall jump needs climbArmed set by an earlier jump press, no ledge
                        // block and a tile 20 on the facing side.
                        if (wantsJump && climbArmed != 0 && !ledgeBlocked && (!facingLeft ? tileRight == 20 : tileLeft == 20)) {
                            climbArmed = 0;
                            accelY = 0;
                            accelX = 0;
                            speedY = 0;
                            speedX = 0;
                            if (facingLeft) {
                                // Snaps one pixel inside the wall tile edge so the climb sprite
                                // lines up.
                                posX = box[0] / 15 * 15 + 1;
                            } else {
                                posX = box[2] / 15 * 15 + 15 - 1;
                            }
                            spawnSprite(8, 5, 17, 201);
                            scratch.facingLeft = facingLeft;
                            scratch.fixX = posX << 8;
                            scratch.fixY = posY << 8;
                            scratch.posX = posX;
                            scratch.posY = posY;
                            scratch.accelY = 0;
                            scratch.accelX = 0;
                            scratch.speedY = 0;
                            scratch.speedX = 0;
                            scratch.refreshBox();
                            // 512 is the 0x200 flag that update() checks before running.
                            scratch.objFlags = 512;
                            GameScreen.addObject(scratch);
                            changeState(101);
                            break stateBlock;
                        }
                        if (speedX != 0) {
                            // Keeps sliding against a wall at a fixed slow speed in the same
                            // direction.
                            speedX = speedX > 0 ? 375 : -375;
                        }
                    }
                    // Airborne states other than the listed falls switch to the plain fall 35 once
                    // their animation ends.
                    if (state != 43 && state != 150 && state != 35 && state != 29 && state != 252 && animDone()) {
                        changeState(35);
                    }
                    break stateBlock;
                case 17:
                    speedY = 0;
                    speedX = 0;
                    if (animDone()) {
                        changeState(18);
                        speedX = facingLeft ? -1501 : 1501;
                        speedY = -3520;
                    }
                    break stateBlock;
                // Falls through to the 18 group, then to the 20 group, so states from 22 down
                // share the jump physics.
                case 22:
                    if (pending != null) {
                        GameScreen.player.statusFlags &= ~8;
                        GameScreen.player.hitId = 100;
                        pending = null;
                    }
                case 18:
                case 19:
                case 23:
                case 36:
                    wantsJump = true;
                case 20:
                case 24:
                case 25:
                case 157:
                case 215:
                    wantsAttack = true;
                    wantsGrab = true;
                    wantsSwing = true;
                    if (inputMode == 4) {
                        landed = true;
                    }
                    accelY = 1056;
                    if (state == 22 && animDone()) {
                        objFlags |= 0x40;
                    }
                    // Jump speed is set once, on the first tick of sub-state 1; 19 and 23 keep
                    // their speed. State 215 applies it whenever vertical speed is zero.
                    if (subState == 1 && subTick == 0 && state != 19 && state != 23 || state == 215 && speedY == 0) {
                        if (state == 20) {
                            speedX = facingLeft ? 1501 : -1501;
                        } else if (state == 25) {
                            speedX = facingLeft ? 750 : -750;
                        } else if (state == 36) {
                            speedX = facingLeft ? -1501 : 1501;
                        } else if (state == 24) {
                            speedX = 0;
                        } else if (state == 215) {
                            speedX = facingLeft ? 1501 : -1501;
                        } else {
                            speedX = facingLeft ? -1501 : 1501;
                        }
                        if (state != 20 && state != 36) {
                            if (state == 215) {
                                speedY = -4576;
                            } else if (linked != null && linked.kind == 51) {
                                speedY = -1760;
                            } else {
                                speedY = -3520;
                            }
                        } else {
                            speedY = -3520;
                        }
                    }
                    if (isBlocked()) {
                        // State 215 may wall-jump from the tile behind it and then turns around.
                        if ((wantsJump && climbArmed != 0 && (!facingLeft ? tileRight == 20 : tileLeft == 20)
                                || state == 215 && (facingLeft ? tileRight == 20 : tileLeft == 20)) && !ledgeBlocked) {
                            climbArmed = 0;
                            accelY = 0;
                            accelX = 0;
                            speedY = 0;
                            speedX = 0;
                            if (state == 215) {
                                facingLeft = !facingLeft;
                            }
                            if (facingLeft) {
                                // Rounds the box edge up a tile before snapping, unlike the
                                // falling version above.
                                posX = (box[0] + 15) / 15 * 15 + 1;
                            } else {
                                posX = (box[2] - 15) / 15 * 15 + 15 - 1;
                            }
                            spawnSprite(8, 5, 17, 201);
                            scratch.facingLeft = facingLeft;
                            scratch.fixX = posX << 8;
                            scratch.fixY = posY << 8;
                            scratch.posX = posX;
                            scratch.posY = posY;
                            scratch.accelY = 0;
                            scratch.accelX = 0;
                            scratch.speedY = 0;
                            scratch.speedX = 0;
                            scratch.refreshBox();
                            scratch.objFlags = 512;
                            GameScreen.addObject(scratch);
                            changeState(101);
                            break stateBlock;
                        }
                        // State 15 is not in this case group, so only 25 and 19 slow down here.
                        if (state == 25 || state == 15 || state == 19) {
                            speedX = speedX > 0 ? 375 : -375;
                        }
                    }
                    tryJumpStep();
                    if (speedY > 0) {
                        if (tileBelow >= 12 && tileFeet >= 12 && tileFeet != 23 || tileBelow >= 12 || tileBelowSide >= 12 || tileBelow == 5 || tileBelowSide == 5) {
                            land(false);
                        } else if (state == 215) {
                            enterState(0);
                            facingLeft = !facingLeft;
                        }
                    }
                    if (animDone() && state != 215 && state != 22) {
                        enterState(0);
                        moveStep(true);
                    }
                    // Switches to 23 on the frame where speed would cross from rising to falling.
                    if (state == 22 && speedY < 0 && speedY + accelY >= 0) {
                        changeState(23);
                    }
                    Actor.constrain(this);
                    break stateBlock;
                case 21:
                case 233:
                    speedY = 0;
                    speedX = 0;
                    if (animDone() || state == 233) {
                        changeState(22);
                        if (linked != null && linked.kind == 51) {
                            speedY = -1760;
                        } else {
                            speedY = -3520;
                        }
                        if (linked != null && linked.kind == 43 && linked.isOpen()) {
                            speedX = facingLeft ? -750 : 750;
                        } else {
                            speedX = facingLeft ? -1501 : 1501;
                        }
                    }
                    Actor.constrain(this);
                    break stateBlock;
                case 27:
                    if (interact == null) {
                        enterState(0);
                    }
                    break stateBlock;
                case 28:
                case 318:
                    accelY = 0;
                    accelX = 0;
                    speedY = 0;
                    speedX = 0;
                    if (GameScreen.isPressed(33024)) {
                        // speedY is already 0 here, so enterState starts the fall with no speed.
                        enterState(speedY);
                    }
                    break stateBlock;
                case 29:
                case 315:
                    // exitX is compared against posY: a vertical exit line.
                    if (exitX != 0) {
                        if (posY > exitX) {
                            if (state == 315) {
                                changeState(318);
                            } else {
                                changeState(28);
                            }
                        }
                        break stateBlock;
                    }
                    if (spawnMode == -1) {
                        enterState(speedY);
                    }
                    break stateBlock;
                case 32:
                    Actor.constrain(this);
                    if (!onGround && linked == null) {
                        wantsHop = false;
                        enterState(0);
                        break stateBlock;
                    }
                    if (speedX != 0) {
                        moveStep(true);
                    }
                    if (isBlocked() && speedX != 0) {
                        speedX = 0;
                    }
                    if (animDone()) {
                        speedX = 0;
                        // Ground 79 means the cell is low enough that crouching must continue.
                        changeState(groundDown == 79 ? 79 : 0);
                        if (state == 0) {
                            probeFloor();
                            if (tileBody > 12) {
                                changeState(79);
                            }
                        }
                    }
                    break stateBlock;
                case 33: {
                    wantsAttack = true;
                    // Slower gravity while climbing a wall.
                    accelY = 352;
                    if (canLedge()) {
                        accelY = 0;
                        speedY = 0;
                        accelX = 0;
                        speedX = 0;
                        posY = box[1];
                        // Moves 7 pixels past the box edge onto the ledge.
                        posX = facingLeft ? box[0] - 7 : box[2] + 7;
                        changeState(74);
                        return;
                    }
                    // Climbing continues only while holding toward the wall and still rising.
                    if ((facingLeft ? GameScreen.isHeld(4112) : GameScreen.isHeld(8256)) && speedY < 0) {
                        wantsGrab = true;
                        if (animDone()) {
                            boolean found = false;
                            int row = (box[1] + 7) / 15;
                            int col;
                            int col2;
                            if (facingLeft) {
                                col = (box[0] - 3) / 15;
                                col2 = col + 1;
                            } else {
                                col = (box[2] + 3) / 15;
                                col2 = col - 1;
                            }
                            for (int n = 0; n < 2; n++) {
                                // Subtracting n each pass checks the starting row and the row
                                // above.
                                row -= n;
                                int tile;
                                if ((tile = cellType(col, row)) >= 19 && cellType(col, row - 1) <= 0 && cellType(col2, row) <= 0 && cellType(col2, row - 1) <= 0) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found && tryLedgeJumpUp()) {
                                accelY = 0;
                                speedY = 0;
                                speedX = 0;
                            }
                        }
                        break stateBlock;
                    }
                    wantsGrab = false;
                    speedX = 0;
                    speedY = 1056;
                    startAction(34, 36);
                    tryAim();
                    break stateBlock;
                }
                case 34:
                    tryAim();
                    if ((facingLeft ? tileLeft : tileRight) != 20) {
                        enterState(0);
                    }
                    if (tileBelow < 19 && tileBelow != 5) {
                        break stateBlock;
                    }
                    tryStand();
                    break stateBlock;
                case 37:
                    if (interact == null || interact.kind != 10 || interact.state != 32) {
                        if (tileBody != 5) {
                            posY = box[3];
                            changeState(43);
                            break stateBlock;
                        }
                        // Keeps the actor on the middle of a hanging-bar tile (type 5).
                        posY = box[1] / 15 * 15 + 7;
                    }
                    speedX = 0;
                    if ((facingLeft ? GameScreen.isHeld(4112) : GameScreen.isHeld(8256)) && hasRoomAhead(facingLeft)) {
                        changeState(37);
                        speedX = facingLeft ? -1126 : 1126;
                        break stateBlock;
                    }
                    // Facing left this tests a press of right; facing right it tests holding left.
                    if (facingLeft ? GameScreen.isPressed(8256) : GameScreen.isHeld(4112)) {
                        facingLeft = !facingLeft;
                        break stateBlock;
                    }
                    if (animDone()) {
                        changeState(38);
                    }
                    break stateBlock;
                case 38:
                    speedX = 0;
                    if (interact != null && interact.kind == 10 && interact.state == 32) {
                        if (GameScreen.isHeld(16388) || (facingLeft ? GameScreen.isHeld(2) : GameScreen.isHeld(8))) {
                            dropCarry();
                            // Moves up one tile before handing over to the jump state.
                            posY -= 15;
                            GameScreen.player.changeState(23);
                            GameScreen.player.speedY = 1760;
                            if (GameScreen.isHeld(2) || GameScreen.isHeld(8)) {
                                if (facingLeft) {
                                    GameScreen.player.speedX = -3002;
                                } else {
                                    GameScreen.player.speedX = 3002;
                                }
                            }
                            wantsHop = true;
                        }
                    } else {
                        if (tileBody != 5) {
                            posY = box[3];
                            changeState(43);
                            break stateBlock;
                        }
                        posY = box[1] / 15 * 15 + 7;
                        if (GameScreen.isHeld(16388)) {
                            dropCarry();
                            // Probes one tile up, restoring the position afterward, so tileBody
                            // describes the cell above.
                            posY -= 15;
                            probeFloor();
                            posY += 15;
                            if (tileBody == 0) {
                                startAction(54, 8);
                            }
                        }
                    }
                    if (GameScreen.isHeld(33024)) {
                        posY += 15;
                        probeFloor();
                        posY -= 15;
                        if (tileBody == 0) {
                            posY = box[3] + 7;
                            changeState(43);
                        }
                        break stateBlock;
                    }
                    if (facingLeft ? GameScreen.isHeld(4112) : GameScreen.isHeld(8256)) {
                        changeState(37);
                        break stateBlock;
                    }
                    if (facingLeft ? GameScreen.isPressed(8256) : GameScreen.isHeld(4112)) {
                        facingLeft = !facingLeft;
                    }
                    break stateBlock;
                case 49:
                    if (subState > 9) {
                        speedY = 0;
                        speedX = 0;
                    }
                    if (animDone()) {
                        changeState(0);
                        clearTarget();
                    }
                    return;
                case 50:
                case 241:
                    if (subState == 1 && subTick == 0) {
                        // Damage of 999 forces health to zero.
                        damage(999);
                        rider = null;
                        GameScreen.playSoundOnce(17);
                    }
                    speedX >>= 2;
                    speedY = 0;
                    accelY = 0;
                    if (linked != null) {
                        if (linked.kind == 51) {
                            speedX += linked.speedX;
                        } else if (linked.kind == 43) {
                            posY = linked.posY;
                        }
                        linked = null;
                    }
                    if (animDone()) {
                        // Key 12 is sent to the screen once the death animation ends.
                        GameScreen.handleKey(12);
                    }
                    return;
                case 54:
                    if (animDone()) {
                        posY -= 15;
                        clearTarget();
                        changeState(0);
                    }
                    break stateBlock;
                case 56:
                    speedY = 0;
                    speedX = 0;
                    if (animDone()) {
                        // 127999 combines many keys; any held key picks state 65 instead of 59.
                        if (GameScreen.isHeld(127999)) {
                            changeState(65);
                        } else {
                            changeState(59);
                        }
                    }
                    break stateBlock;
                case 59:
                case 65:
                case 82:
                case 83:
                case 84:
                case 85:
                case 164:
                case 211:
                case 297:
                case 326:
                case 371:
                    break stateBlock;
                case 60:
                    // Leaves the hang when the ground below changes, on jump, or on a direction
                    // held toward the facing side.
                    if (groundDown != 63 || GameScreen.isHeld(16388) || facingLeft && GameScreen.isHeld(4114) || !facingLeft && GameScreen.isHeld(8264)) {
                        changeState(62);
                    }
                    wantsBlock = true;
                    break stateBlock;
                case 61:
                case 203:
                    speedX = 0;
                    speedY = 0;
                    // Drops from the ledge when the countdown ends, on down, or when the cell
                    // ahead is not solid; never while linked to kind 43.
                    if ((state != 203 && (--countdown == 0 || cellType((posX + (facingLeft ? -7 : 7)) / 15, (posY + 7) / 15) < 12 && linked == null)
                            || GameScreen.isPressed(33024)) && (linked == null || linked != null && linked.kind != 43)) {
                        releaseCarry();
                        dropCarry();
                        // Moves down by the box height so the fall starts below the ledge.
                        posY += box[3] - box[1];
                        enterState(0);
                    }
                    if (state == 203) {
                        if (carried != null && !carried.isGone()) {
                            // 79 pixels above the actor is the marker height used throughout.
                            showMarker(8, carried.posX, posY - 79);
                            if (GameScreen.isPressed(65568)) {
                                dropCarry();
                                changeState(204);
                                carried.posX = facingLeft ? posX + 7 : posX - 7;
                                carried = null;
                            }
                        } else {
                            dropCarry();
                        }
                    }
                    if (!GameScreen.isPressed(16388) && (!facingLeft || !GameScreen.isPressed(4114)) && (facingLeft || !GameScreen.isPressed(8264))) {
                        break stateBlock;
                    }
                    releaseCarry();
                    dropCarry();
                    changeState(62);
                    break stateBlock;
                case 62:
                    if (animDone()) {
                        posX += facingLeft ? -7 : 7;
                        startAction(tileBody > 12 ? 79 : 0, 9);
                    }
                    break stateBlock;
                case 63:
                    if (animDone()) {
                        changeState(60);
                    }
                    break stateBlock;
                case 67:
                case 68:
                case 69:
                case 112:
                case 113:
                case 114:
                case 115:
                    steerAvoid();
                    if (speedX != 0 && isBlocked()) {
                        speedX = 0;
                    }
                    if (!onGround && linked == null) {
                        enterState(0);
                        return;
                    }
                    landed = false;
                    // Grabbing a kind 11 blocker needs its params[0] to be 2 and its health at or
                    // below the threshold for the current bonus level.
                    if (GameScreen.isPressed(65568) && (state == 67 || state == 68) && linked == null && blocker != null && blocker.kind == 11
                            && blocker.params[0] == 2 && blocker.health <= grabThreshold[GameScreen.bonusLevel]) {
                        hitting = false;
                        if (queuedState == -1) {
                            // Picks state 183 or 184 with equal chance; the absolute value keeps
                            // the remainder non-negative except for Integer.MIN_VALUE.
                            queuedState = Math.abs(GameCanvas.random.nextInt()) % 2;
                            switch (queuedState) {
                                case 0:
                                    queuedState = 183;
                                    break;
                                case 1:
                                    queuedState = 184;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        applyBumps();
                        if (GameScreen.mainMenu != null) {
                            GameScreen.mainMenu.openMenu();
                        }
                    }
                    if (hitting || animDone()) {
                        // A queued kick while on a kind 51 platform waits for the whole animation
                        // and is then dropped.
                        if (queuedState == 112 && linked != null && linked.kind == 51) {
                            if (!animDone()) {
                                break stateBlock;
                            }
                            queuedState = -1;
                        }
                        hitting = false;
                        // && binds tighter than ||, so queued 184 or 205 pause the screen even
                        // with no blocker.
                        if (blocker != null && blocker.health > 0 && queuedState == 183 || queuedState == 184 || queuedState == 205) {
                            GameScreen.pause();
                            speedX = 0;
                            speedY = 0;
                        } else if (blocker != null && blocker.health <= 0) {
                            queuedState = -1;
                        }
                        if (queuedState != -1) {
                            changeState(queuedState);
                            queuedState = -1;
                        } else {
                            tryStand();
                        }
                    }
                    if (subState == 2) {
                        GameScreen.playSoundOnce(9);
                    }
                    break stateBlock;
                case 74:
                    if (animDone()) {
                        // Two tiles forward, matching the ledge pull-up.
                        posX += facingLeft ? -30 : 30;
                        enterState(0);
                    }
                    return;
                case 78:
                case 80:
                    if (animDone()) {
                        if (state == 78) {
                            changeState(79);
                        } else {
                            changeState(1);
                        }
                    }
                    break stateBlock;
                case 86:
                    if (animDone()) {
                        changeState(326);
                    }
                    break stateBlock;
                case 89:
                    setMode(1);
                    showMarker(8, posX, box[1] - 27);
                    speedY = 0;
                    speedX = 0;
                    accelY = 0;
                    accelX = 0;
                    if (animDone()) {
                        objFlags |= 0x40;
                    }
                    break stateBlock;
                case 90:
                    tether = null;
                    speedY = 0;
                    dropCarry();
                    GameScreen.clearInput();
                    warped = true;
                    if (teleportMode != 0) {
                        if (teleportMode == 1) {
                            speedX = 3003;
                            facingLeft = false;
                        } else if (teleportMode == 2) {
                            speedX = -3003;
                            facingLeft = true;
                        }
                        speedY = -528;
                        changeState(157);
                        teleportMode = 0;
                        break stateBlock;
                    }
                    if (animDone()) {
                        // Tiles 20 and above below mean still supported, so stand instead of
                        // falling.
                        if (tileBelow < 20 && tileBelowSide < 20) {
                            enterState(0);
                        } else {
                            changeState(0);
                            clearTarget();
                        }
                    }
                    break stateBlock;
                case 91:
                    speedY = 0;
                    speedX = 0;
                    accelY = 0;
                    accelX = 0;
                    if (animDone()) {
                        changeState(0);
                    }
                    return;
                case 92:
                case 101:
                    accelY = 0;
                    accelX = 0;
                    speedY = 0;
                    speedX = 0;
                    if (animDone()) {
                        facingLeft = !facingLeft;
                        speedX = facingLeft ? -1501 : 1501;
                        speedY = tileBody == 20 ? 0 : -3520;
                        if (speedY == 0) {
                            enterState(0);
                        } else {
                            startAction(36, 36);
                        }
                    }
                    break stateBlock;
                case 102:
                    if (onGround) {
                        tryStand();
                        break stateBlock;
                    }
                    // countdown goes down every frame, including the frame it is tested.
                    if (countdown-- > 0 && tileBelow == 4) {
                        if (GameScreen.isHeld(4112)) {
                            facingLeft = true;
                            changeState(332);
                            break stateBlock;
                        }
                        if (GameScreen.isHeld(8256)) {
                            facingLeft = false;
                            changeState(332);
                            break stateBlock;
                        }
                        if (!GameScreen.isPressed(16388) && (!facingLeft || !GameScreen.isPressed(2)) && (facingLeft || !GameScreen.isPressed(8))) {
                            break stateBlock;
                        }
                        changeState(17);
                        break stateBlock;
                    }
                    enterState(0);
                    // 16 pixels moves past one full 15-pixel tile when the hang ends.
                    posY += 16;
                    break stateBlock;
                case 107:
                case 108:
                case 109:
                    if (animDone()) {
                        probeFloor();
                        // States 107, 108 and 109 climb 1, 2 and 3 tiles: state 108 rises 30
                        // pixels.
                        posY -= (state - 107 + 1) * 15;
                        posX += !facingLeft ? 15 : -15;
                        startAction(0, 9);
                    }
                    break stateBlock;
                case 110:
                    if (animDone()) {
                        objFlags |= 0x40;
                    }
                    break stateBlock;
                case 122:
                    if (animDone()) {
                        startAction(53, 1032);
                    }
                    break stateBlock;
                case 146:
                    speedX = facingLeft ? -1501 : 1501;
                    if (!animDone() && (!facingLeft || tileLeft == 3) && (facingLeft || tileRight == 3)) {
                        break stateBlock;
                    }
                    posY += 15;
                    changeState(147);
                    jumped = true;
                    break stateBlock;
                case 147:
                    accelY = 0;
                    accelX = 0;
                    speedY = 0;
                    speedX = 0;
                    if (animDone()) {
                        // The state was set to 147 above, so this branch never runs.
                        if (state == 145) {
                            posY += 15;
                        }
                        jumped = true;
                        if (GameScreen.hasCheckpoint()) {
                            // Without a checkpoint the resume point is -1.
                            GameScreen.resumePoint = GameScreen.savedPoint;
                        } else {
                            GameScreen.resumePoint = -1;
                        }
                        GameScreen.playSoundOnce(17);
                        GameScreen.loadState(true);
                        // The start point is read from offset 32 of the save data after the
                        // reload.
                        GameScreen.startPoint = GameScreen.readShort(GameScreen.saveData, 32);
                        return;
                    }
                    break stateBlock;
                case 148:
                    speedY = -3520;
                    if (animDone()) {
                        changeState(149);
                    }
                    break stateBlock;
                case 149:
                    if (launchSpeed != 0) {
                        speedX = launchSpeed;
                    } else {
                        speedX = facingLeft ? -750 : 750;
                    }
                    accelY = 1056;
                    if (animDone()) {
                        launchSpeed = 0;
                        speedX = 0;
                        changeState(150);
                    }
                    break stateBlock;
                case 152:
                    speedX = facingLeft ? -750 : 750;
                    if (animDone()) {
                        changeState(0);
                    }
                    return;
                case 156:
                    accelY = 0;
                    accelX = 0;
                    speedY = 0;
                    speedX = 0;
                    if (animDone()) {
                        // launchSpeed is used unchanged here, even when it is zero.
                        speedX = launchSpeed;
                        speedY = 0;
                        changeState(157);
                    }
                    return;
                case 165:
                    accelY = 1056;
                    if (animDone()) {
                        enterState(0);
                    }
                    break stateBlock;
                case 183:
                    // Only acts on a blocker within one tile vertically.
                    if (blocker != null && blocker.state != 106 && Math.abs(blocker.posY - posY) < 15) {
                        blocker.changeState(106);
                        GameScreen.addDistanceBonus(0, bonusTag);
                        blocker.resetState();
                        if (facingLeft) {
                            blocker.posX = posX - 22;
                        } else {
                            blocker.posX = posX + 22;
                        }
                        blocker.posY = posY;
                    }
                // Falls through so state 183 also runs the shared finish below.
                case 184:
                case 205:
                    if (state == 184 && blocker != null && blocker.state != 107 && Math.abs(blocker.posY - posY) < 15) {
                        blocker.changeState(107);
                        GameScreen.addDistanceBonus(0, bonusTag);
                        blocker.resetState();
                        if (facingLeft) {
                            blocker.posX = posX - 25;
                        } else {
                            blocker.posX = posX + 25;
                        }
                        blocker.posY = posY;
                    }
                    speedX = 0;
                    speedY = 0;
                    // Without a blocker the state ends at once rather than waiting for the
                    // animation.
                    if (!animDone() && blocker != null) {
                        break stateBlock;
                    }
                    GameScreen.resume();
                    Actor.resetWorld();
                    changeState(0);
                    if (blocker != null) {
                        blocker.health = 0;
                        Actor.removeObject(blocker);
                        blocker = null;
                    }
                    break stateBlock;
                case 199:
                    if (!onGround && linked == null) {
                        wantsHop = false;
                        enterState(0);
                        break stateBlock;
                    }
                    if (isBlocked() && speedX != 0) {
                        speedX = 0;
                        startAction(state, 4);
                    }
                    if (GameScreen.isHeld(4112)) {
                        if (facingLeft) {
                            speedX = -1876;
                        } else {
                            facingLeft = true;
                        }
                        Actor.constrain(this);
                        break stateBlock;
                    }
                    if (GameScreen.isHeld(8256)) {
                        if (!facingLeft) {
                            speedX = 1876;
                        } else {
                            facingLeft = false;
                        }
                        Actor.constrain(this);
                        break stateBlock;
                    }
                    if (!GameScreen.isHeld(12368)) {
                        speedX = 0;
                        changeState(79);
                    }
                    break stateBlock;
                case 204:
                    if (animDone()) {
                        changeState(203);
                    }
                    return;
                case 209:
                    if (linked != null) {
                        if (linked.kind == 66 && (linked.state == 11 || linked.state == 12)) {
                            posY = linked.posY;
                        } else {
                            posY = linked.box[1] + 1;
                        }
                        // Kind 60 partners release on the second last frame.
                        if (subState == anim.frameCount(state) - 1 && linked.kind == 60) {
                            posX = linked.posX;
                            changeState(0);
                        }
                        if (animDone()) {
                            if (linked.kind == 66 && (linked.state == 11 || linked.state == 12)) {
                                posX = linked.posX;
                            } else {
                                posX = linked.box[0] + linked.box[2] >> 1;
                            }
                            if (linked != null && linked.kind == 66 && linked.state == 12) {
                                if (linked.params[0] > 0) {
                                    GameScreen.player.changeState(228);
                                    return;
                                }
                                GameScreen.player.changeState(358);
                                return;
                            }
                            changeState(0);
                            return;
                        }
                    } else {
                        enterState(0);
                    }
                    return;
                case 214:
                    speedY = -528;
                    if (animDone()) {
                        speedY = 0;
                        changeState(215);
                    }
                    return;
                case 216:
                    if (subState >= 2 && subState <= 3) {
                        speedX = facingLeft ? -3754 : 3754;
                    } else {
                        speedX = 0;
                    }
                    if (facingLeft && tileLeft != 0 || !facingLeft && tileRight != 0) {
                        enterState(0);
                    }
                    if (animDone()) {
                        speedX >>= 1;
                        changeState(217);
                        objFlags |= 0x40;
                    }
                    return;
                case 217:
                    if (subState == 0) {
                        accelY = 1056;
                    }
                    // Outside hazard-free tiles (type 2) or linked, the landing is allowed;
                    // otherwise the actor dies below.
                    if (tileBelow != 2 && tileBody != 2 && !isSafeAt() || linked != null) {
                        if (onGround || tileBelow == 5) {
                            bounceLanded = true;
                            moveStep(true);
                            objFlags &= ~0x40;
                            speedY = 0;
                            speedX = 0;
                            accelY = 0;
                            accelX = 0;
                        }
                        if (animDone()) {
                            changeState(0);
                        }
                        return;
                    }
                    speedY = 0;
                    accelY = 0;
                    setHealth(0);
                    changeState(50);
                    return;
                case 225:
                    return;
                case 228:
                case 358:
                    accelY = 0;
                    speedY = 0;
                    accelX = 0;
                    speedX = 0;
                    if (!GameScreen.isHeld(16388) && (!GameScreen.player.facingLeft || !GameScreen.isHeld(2))
                            && (GameScreen.player.facingLeft || !GameScreen.isHeld(8))) {
                        if (GameScreen.isPressed(4112)) {
                            facingLeft = true;
                        } else if (GameScreen.isPressed(8256)) {
                            facingLeft = false;
                        }
                    } else if (GameScreen.player.interact == null || GameScreen.player.facingLeft != GameScreen.player.interact.posX < GameScreen.player.posX) {
                        GameScreen.player.changeState(235);
                        GameScreen.player.interact = null;
                        dropCarry();
                    }
                    if (animDone() && state == 228) {
                        enterState(0);
                        changeState(252);
                    }
                    if (state == 228) {
                        return;
                    }
                    break stateBlock;
                case 235:
                case 238:
                    if (subState == 1) {
                        if (GameScreen.player.interact != null && (GameScreen.player.interact.kind == 66 || GameScreen.player.interact.kind == 51)) {
                            // Pull speed covers the distance in 8 frames, or 10 for kind 51;
                            // within 45 pixels of kind 51 it halves to 5.
                            int divisor = 8;
                            if (GameScreen.player.interact.kind == 51) {
                                divisor = 10;
                            }
                            if ((Math.abs(GameScreen.player.interact.posX - posX) < 45 || Math.abs(GameScreen.player.interact.posY - posY) < 45)
                                    && GameScreen.player.interact.kind == 51) {
                                divisor >>= 1;
                            }
                            speedX = 0;
                            speedY = 0;
                            // The distance is shifted by 8 to fixed point before dividing.
                            int vx = (interact.posX - posX << 8) / divisor;
                            int vy = (interact.posY - posY << 8) / divisor;
                            speedX = vx;
                            speedY = vy;
                        } else if (GameScreen.player.interact == null || GameScreen.player.interact != null && GameScreen.player.interact.kind != 66
                                && GameScreen.player.interact.kind != 51) {
                            speedX = facingLeft ? -3566 : 3566;
                            speedY = -4576;
                        }
                    }
                    if (GameScreen.player.interact != null && (GameScreen.player.interact.kind == 66 || GameScreen.player.interact.kind == 51)) {
                        if (animDone()) {
                            changeState(state == 235 ? 236 : 239);
                            return;
                        }
                    } else {
                        tryJumpStep();
                        if (isBlocked()) {
                            accelX = 0;
                            speedX = 0;
                            enterState(0);
                        }
                        if (animDone()) {
                            enterState(0);
                        }
                    }
                    return;
                case 236:
                case 239:
                    if (GameScreen.player.interact != null && GameScreen.player.interact.kind == 51 && GameScreen.player.interact.state == 8) {
                        if (posY <= GameScreen.player.interact.posY) {
                            linked = null;
                            enterState(0);
                            return;
                        }
                    } else {
                        accelY = 352;
                    }
                    return;
                case 237:
                case 240:
                    if (animDone()) {
                        if (linked != null && linked.kind == 66 && linked.state == 12) {
                            if (linked.params[0] > 0) {
                                GameScreen.player.changeState(228);
                            } else {
                                GameScreen.player.changeState(358);
                            }
                        } else {
                            if (linked != null && linked.kind == 51) {
                                if (!facingLeft) {
                                    if (box[0] < linked.box[0]) {
                                        posX += 15;
                                    }
                                } else if (box[2] > linked.box[2]) {
                                    posX -= 15;
                                }
                            }
                            changeState(0);
                        }
                        speedX = 0;
                        speedY = 0;
                        if (linked != null && linked.kind != 51) {
                            posX = linked.posX;
                        }
                    }
                    return;
                case 242:
                case 243:
                    accelY = 1056;
                    if (state == 242 && speedY >= 0) {
                        changeState(243);
                    }
                    if (state == 243 && animDone()) {
                        enterState(0);
                    }
                    tryJumpStep();
                    if (isBlocked()) {
                        moveStep(true);
                        accelX = 0;
                        speedX = 0;
                    }
                    return;
                case 244:
                    return;
                case 250:
                    return;
                case 257:
                    if (animDone()) {
                        // Applies the animation's final offset so the actor ends where the frame
                        // drew it.
                        posY += anim.offsetY(state, subState) + 7;
                        posX += facingLeft ? -anim.offsetX(state, subState) : anim.offsetX(state, subState);
                        enterState(0);
                    }
                    return;
                case 258:
                    if (GameScreen.isPressed(16388)) {
                        changeState(259);
                        return;
                    }
                    if (!GameScreen.isPressed(2) && !GameScreen.isPressed(8) && !GameScreen.isPressed(4112) && !GameScreen.isPressed(8256)) {
                        if (GameScreen.isPressed(33024)) {
                            enterState(0);
                            posY += 7;
                        }
                        return;
                    }
                    if (!GameScreen.isPressed(2) && !GameScreen.isPressed(4112)) {
                        if (GameScreen.isPressed(8) || GameScreen.isPressed(8256)) {
                            facingLeft = false;
                        }
                    } else {
                        facingLeft = true;
                    }
                    changeState(261);
                    return;
                case 259:
                case 261:
                    if (animDone()) {
                        if (state == 259) {
                            speedX = 0;
                            speedY = -5280;
                            changeState(263);
                            return;
                        }
                        if (state == 261) {
                            speedX = facingLeft ? -2252 : 2252;
                            speedY = -5280;
                            changeState(264);
                        }
                    }
                    return;
                case 260:
                case 262:
                    if (GameScreen.isPressed(16388)) {
                        changeState(259);
                    } else if (GameScreen.isPressed(2) || GameScreen.isPressed(8) || GameScreen.isPressed(4112) || GameScreen.isPressed(8256)) {
                        if (!GameScreen.isPressed(2) && !GameScreen.isPressed(4112)) {
                            if (GameScreen.isPressed(8) || GameScreen.isPressed(8256)) {
                                facingLeft = false;
                            }
                        } else {
                            facingLeft = true;
                        }
                        changeState(261);
                    }
                    if (animDone()) {
                        changeState(258);
                    }
                    return;
                case 263:
                case 264:
                    wantsSwing = true;
                    accelY = 1760;
                    if (speedY >= 0) {
                        if (state == 264) {
                            changeState(266);
                        } else if (state == 263) {
                            changeState(265);
                        }
                    }
                    tryJumpStep();
                    if (isBlocked()) {
                        accelX = 0;
                        speedX = 0;
                        enterState(0);
                    }
                    break stateBlock;
                case 265:
                case 266:
                    if (animDone()) {
                        enterState(0);
                    }
                    tryJumpStep();
                    if (isBlocked()) {
                        accelX = 0;
                        speedX = 0;
                        enterState(0);
                    }
                    break stateBlock;
                case 267: {
                    hitFlash = 100;
                    // owner is dereferenced below even when only the trigger check held, so that
                    // path needs an owner.
                    if (owner != null && (owner.kind == 27 || owner.kind == 10) || Actor.isNearTrigger()) {
                        if (!onGround) {
                            GameScreen.player.clearTarget();
                        }
                        int targetX;
                        if (owner.kind == 10) {
                            targetX = owner.box[0] + owner.box[2] >> 1;
                        } else {
                            targetX = owner.hitBox[0] + owner.hitBox[2] >> 1;
                        }
                        int offset = targetX - posX;
                        // Within two pixels the actor snaps onto the target; otherwise it walks at
                        // 512 toward it.
                        if (Math.abs(offset) <= 2) {
                            posX = targetX;
                            facingLeft = false;
                            if (owner.kind == 10) {
                                changeState(291);
                                return;
                            }
                            changeState(268);
                            owner.changeState(1);
                            return;
                        }
                        if (offset < 0) {
                            facingLeft = true;
                            speedX = -512;
                            return;
                        }
                        facingLeft = false;
                        speedX = 512;
                        return;
                    }
                    hitFlash = 0;
                    changeState(0);
                    return;
                }
                case 268: {
                    speedX = 0;
                    speedY = 0;
                    if ((animDone() || subState >= anim.frameCount(state) - 2) && owner != null && owner.kind == 27) {
                        if ((tether == null || GameScreen.player.tether.state != 102) && owner.state != 1) {
                            dropCarry();
                            showMarker(102, posX, posY - 79);
                        }
                        if (tether != null) {
                            tether.posX = posX;
                            tether.posY = posY - 79;
                        }
                        if (owner.state != 2 && hitId != -2) {
                            owner.changeState(2);
                            hitId = -2;
                            return;
                        }
                        // Holds the last frame while waiting for input.
                        subState = anim.frameCount(state) - 1;
                        subTick = 0;
                        boolean inReach = false;
                        if (target != null) {
                            // 45 pixels is three tiles of reach.
                            inReach = Math.abs(target.posX - posX) < 45;
                            if (inReach) {
                                if (tether == null || GameScreen.player.tether.state != 8) {
                                    dropCarry();
                                    showMarker(8, posX, posY - 79);
                                }
                            } else if (tether != null && GameScreen.player.tether.state == 8) {
                                dropCarry();
                            }
                        } else if (tether != null && GameScreen.player.tether.state == 8) {
                            dropCarry();
                        }
                        // Pressing everything with nothing in reach cancels.
                        if (GameScreen.isPressedAll() && (!inReach || target == null)) {
                            owner.changeState(1);
                            GameScreen.clearInput();
                            dropCarry();
                            return;
                        }
                        if (inReach && GameScreen.isPressed(65568) && target != null) {
                            dropCarry();
                            owner.posX = posX;
                            owner.posY = posY;
                            owner.changeState(3);
                            changeState(270);
                            GameScreen.playSoundOnce(12);
                        }
                    }
                    return;
                }
                case 269:
                    hitFlash = 0;
                    if (animDone() && owner != null && owner.kind == 27) {
                        changeState(0);
                        clearTarget();
                        owner.changeState(2);
                        owner = null;
                    }
                    break stateBlock;
                case 270:
                    hitFlash = 0;
                    if (target == null) {
                        changeState(0);
                        break stateBlock;
                    }
                    if (target.state != 133) {
                        target.changeState(133);
                    }
                    if (animDone()) {
                        changeState(271);
                        target.changeState(145);
                        grabTicks = 10;
                    }
                    return;
                case 271:
                    hitFlash = 0;
                    if (target == null) {
                        changeState(0);
                        break stateBlock;
                    }
                    if (target.state != 134) {
                        target.changeState(134);
                    }
                    if (tether == null || GameScreen.player.tether.state != 8) {
                        dropCarry();
                        showMarker(8, posX, posY - 79);
                    }
                    tether.posX = posX;
                    tether.posY = posY - 79;
                    if (GameScreen.isPressed(65568)) {
                        // Presses add 2 and idle frames remove one every other frame; 20 succeeds
                        // and below 0 fails.
                        grabTicks += 2;
                    } else if (GameCanvas.frameCount % 2 == 0) {
                        grabTicks--;
                    }
                    if (grabTicks < 0) {
                        grabTicks = 0;
                        dropCarry();
                        changeState(0);
                        target.changeState(5);
                        target.statusFlags = 1;
                        target.finish();
                        return;
                    }
                    if (grabTicks >= 20) {
                        grabTicks = 0;
                        dropCarry();
                        objFlags &= ~0x40;
                        changeState(0);
                        target.health = 0;
                        target.changeState(135);
                        GameScreen.addDistanceBonus(0, bonusTag);
                        GameScreen.incrementCounter(3);
                    }
                    return;
                case 272:
                case 273:
                case 274:
                case 275:
                case 292:
                    // For an anchor with params[0] 4, the rope state switches to moving once the
                    // flight steps run out.
                    if (hookTarget != null && hookTarget.params[0] == 4 && steps <= 0) {
                        moveRope();
                        return;
                    }
                    updateRope();
                    return;
                case 277:
                case 293:
                    moveRope();
                    return;
                case 280:
                    if (animDone()) {
                        changeState(38);
                    }
                    return;
                case 282:
                    if (animDone()) {
                        changeState(38);
                    }
                    return;
                case 283:
                    if (animDone()) {
                        changeState(0);
                    }
                    return;
                case 284:
                    if (animDone()) {
                        objFlags |= 0x40;
                    }
                    break stateBlock;
                case 286:
                case 287:
                    if (!onGround && linked == null) {
                        enterState(0);
                        return;
                    }
                    if (GameScreen.isPressed(65568)) {
                        queuedState = -1;
                        if (state == 286) {
                            queuedState = 287;
                        } else if (state == 287) {
                            queuedState = 286;
                        }
                    }
                    if (animDone()) {
                        if (queuedState != -1) {
                            changeState(queuedState);
                        } else {
                            changeState(0);
                        }
                        queuedState = -1;
                    }
                    return;
                case 291: {
                    speedX = 0;
                    speedY = 0;
                    if (!animDone() && subState < anim.frameCount(state) - 2 || owner == null || owner.kind != 10) {
                        break stateBlock;
                    }
                    subState = anim.frameCount(state) - 1;
                    subTick = 0;
                    if (tether == null || GameScreen.player.tether.state != 102) {
                        dropCarry();
                        showMarker(102, posX, posY - 79);
                    }
                    tether.posX = posX;
                    tether.posY = posY - 79;
                    boolean inReach = false;
                    if (target != null) {
                        inReach = Math.abs(target.posX - posX) < 45;
                        if (inReach) {
                            if (tether == null || GameScreen.player.tether.state != 8) {
                                dropCarry();
                                showMarker(8, posX, posY - 79);
                            }
                        } else if (tether != null && GameScreen.player.tether.state == 8) {
                            dropCarry();
                        }
                    } else if (tether != null && GameScreen.player.tether.state == 8) {
                        dropCarry();
                    }
                    if (GameScreen.isPressedAll() && (!inReach || target == null)) {
                        changeState(285);
                        owner = null;
                        GameScreen.clearInput();
                        dropCarry();
                        break stateBlock;
                    }
                    if (inReach && GameScreen.isPressed(65568) && target != null) {
                        dropCarry();
                        owner = null;
                        changeState(270);
                        GameScreen.playSoundOnce(12);
                    }
                    break stateBlock;
                }
                case 294:
                    return;
                case 295:
                    if ((flags & 8) != 0) {
                        setMode(8);
                    }
                    GameScreen.playSoundOnce(18);
                    if (inputMode == 8) {
                        tryAimUpdate();
                        if (GameScreen.isPressed(65568) && target != null) {
                            tryCarry();
                        }
                    }
                    if (isBlocked()) {
                        linked = null;
                        enterState(0);
                        active = false;
                        GameScreen.tickPickupsTarget = this;
                    }
                    return;
                case 298:
                    if (animDone()) {
                        objFlags |= 0x40;
                    }
                    if (hookTarget != null && hookTarget.state != 168) {
                        updateRope();
                    }
                    break stateBlock;
                case 299:
                case 300:
                case 301:
                case 302:
                    if (animDone()) {
                        changeState(303);
                    }
                    return;
                case 303:
                    if (GameScreen.isHeld(62430)) {
                        changeState(0);
                        break stateBlock;
                    }
                    if (animDone()) {
                        objFlags |= 0x40;
                        tryAimUpdate();
                        if (GameScreen.isPressed(65568)) {
                            dropTarget();
                        }
                    }
                    return;
                case 304:
                case 305:
                case 306:
                    if (animDone()) {
                        hitStep = 0;
                        animCounter = 0;
                        changeState(295);
                    }
                    return;
                case 310:
                    return;
                case 311:
                case 312:
                    moveStep(true);
                    if (animDone()) {
                        speedY = 0;
                        speedX = 0;
                        tryStand();
                    }
                    return;
                case 313:
                    return;
                case 317:
                    accelY = 88;
                    // Slow fall capped at 352 per frame.
                    if (speedY >= 352) {
                        speedY = 352;
                    }
                    if (facingLeft) {
                        speedX = -1877;
                    } else {
                        speedX = 1877;
                    }
                    if (GameScreen.isPressed(16388)) {
                        speedY = -1408;
                    }
                    if (isBlocked() || tileBelow >= 12 || tileBelow == 5) {
                        speedX = 0;
                        // The hazard effect is spawned once, and removal waits for its animation.
                        if (GameScreen.sprites[34] != null && hazard == null) {
                            hazard = Actor.spawnEffect(8, 34, 4, facingLeft, facingLeft ? (int) box[0] : (int) box[2], posY, 300);
                        }
                        if (hazard != null && hazard.animDone()) {
                            GameScreen.removeSprite(hazard);
                            hazard = null;
                            accelY = 0;
                            speedY = 0;
                            changeState(50);
                        }
                    }
                    if (wantsMove) {
                        showMarker(1, posX, posY - 41);
                        return;
                    }
                    dropCarry();
                    return;
                case 332:
                    speedX = facingLeft ? -1877 : 1877;
                    if (tileLeft >= 12 && speedX < 0) {
                        speedX = 0;
                    }
                    if (tileRight >= 12 && speedX > 0) {
                        speedX = 0;
                    }
                    if (onGround) {
                        tryStand();
                        break stateBlock;
                    }
                    if (tileBelow != 4) {
                        enterState(0);
                        break stateBlock;
                    }
                    if (!GameScreen.isPressed(16388) && (!facingLeft || !GameScreen.isPressed(2)) && (facingLeft || !GameScreen.isPressed(8))) {
                        if (GameScreen.isHeld(4112)) {
                            facingLeft = true;
                            changeState(332);
                        } else if (GameScreen.isHeld(8256)) {
                            facingLeft = false;
                            changeState(332);
                        }
                        if (animDone()) {
                            accelY = 0;
                            accelX = 0;
                            speedY = 0;
                            speedX = 0;
                            countdown = 18;
                            changeState(102);
                        }
                        break stateBlock;
                    }
                    changeState(17);
                    break stateBlock;
                case 357:
                    // Left facing uses a slower speed than right.
                    speedX = 2440;
                    if (facingLeft) {
                        speedX = -938;
                    }
                    if (animDone()) {
                        speedX = 0;
                        hitStep = 4;
                        changeState(364);
                        dropTarget();
                    }
                    return;
                case 360: {
                    int markerId = 9;
                    int offsetX = 30;
                    if (facingLeft) {
                        markerId = 106;
                        offsetX = -30;
                    }
                    showMarker(markerId, posX + offsetX, posY - 58);
                    if (!facingLeft && GameScreen.isPressed(8256) || facingLeft && GameScreen.isPressed(4112)) {
                        dropCarry();
                        changeState(357);
                    }
                    if (animDone()) {
                        dropCarry();
                        changeState(0);
                    }
                    return;
                }
                case 370:
                    if (animDone()) {
                        changeState(371);
                    }
                    break stateBlock;
                case 374:
                    speedY = 0;
                    speedX = 0;
                    if (animDone()) {
                        if (stats[1] > 0) {
                            speedY = 0;
                            speedX = 0;
                            changeState(376);
                        } else {
                            GameScreen.handleKey(12);
                        }
                    }
                    break stateBlock;
                case 375:
                    speedX = 1280;
                    if (!facingLeft) {
                        speedX = -1280;
                    }
                    if (animDone()) {
                        changeState(376);
                    }
                    Actor.constrain(this);
                    break stateBlock;
                case 376:
                    speedY = 0;
                    speedX = 0;
                    if (animDone()) {
                        changeState(377);
                    }
                    Actor.constrain(this);
                    break stateBlock;
                case 377:
                    if (animDone()) {
                        enterState(0);
                    }
                    Actor.constrain(this);
                    break stateBlock;
                default:
                    // jumped is tested twice because tryStand can set it.
                    if (animDone() && !jumped && !tryStand() && !jumped) {
                        enterState(0);
                    }
                    break stateBlock;
            }
            // Idle, walking and crouching states continue with the common ground handling.
            if (tileBody > 12 && tileBelow > 12) {
                changeState(79);
            } else {
                if (state == 79) {
                    speedX = 0;
                    speedY = 0;
                    if (GameScreen.isHeld(33024) || GameScreen.isPressed(33024)) {
                        posY += 15;
                        probeFloor();
                        posY -= 15;
                        // Looks two columns ahead and one row below for a drop down spot.
                        int col = facingLeft ? box[0] / 15 - 2 : box[2] / 15 + 2;
                        int row = box[3] / 15 + 1;
                        if ((tileFeet == 20 || tileFeet == 5) && tileBelow == 0 && cellType(col, row) < 12) {
                            startAction(257, 8);
                        }
                    }
                }
                if (state == 11) {
                    // Slows by a third each frame in state 11.
                    speedX = (speedX << 1) / 3;
                }
                if (GameScreen.isHeld(33024) && trySwingJump()) {
                    rider = null;
                } else {
                    if (isBlocked()) {
                        // A one pixel nudge lets the movement step recheck walls.
                        speedX = 1;
                        moveStep(true);
                        speedX = 0;
                    }
                    if (!tryStand()) {
                        rider = null;
                        wantsHop = false;
                        enterState(0);
                    }
                }
            }
        }
        if (state != 9 && rider != null && rider.state == 14) {
            rider = null;
        }
        // Hazard-free cells (type 2) or a link skip the death path at the end of the method.
        if (tileBelow != 2 && tileBody != 2 && !isSafeAt() || linked != null) {
            if (tileBody == 6 || tileBelow == 6) {
                spawnAttached(18, 0, 0, this);
            }
            if (GameScreen.isPressed(65568) && (flags & 4) != 0 && state != 50) {
                if (hookTarget != null && (target == null || target != null && !isTracking(target))) {
                    if ((onGround || canAttackIn(state)) && hookTarget.canMove()) {
                        boolean allowed = true;
                        if (hookTarget.kind == 72 && hookTarget.params[0] == 1) {
                            int distance;
                            // A rope anchor with params[0] 1 has range params[3]; beyond that the
                            // grapple is refused.
                            if ((distance = GameScreen.approxDistance(hookTarget.posX - posX, hookTarget.posY - box[1])) >= hookTarget.params[3]) {
                                allowed = false;
                            }
                        } else if (hookTarget.kind == 72 && hookTarget.params[0] == 4) {
                            // Mode 4 anchors need params[4] set, ground under the actor and at
                            // least twice the box width of distance.
                            if (hookTarget.params[4] < 0 || !onGround || Math.abs(posX - hookTarget.posX) < box[2] - box[0] << 1) {
                                allowed = false;
                            }
                        } else if (hookTarget.kind == 72 && hookTarget.params[0] == 3) {
                            allowed = false;
                        }
                        if (allowed) {
                            speedX = 0;
                            speedY = 0;
                            accelY = 0;
                            startGrapple(hookTarget);
                            landed = false;
                        }
                    }
                } else if (target != null && target.kind == 11 && target.params[19] == 1 && !target.isGone() && (onGround || canAttackIn(state))) {
                    speedX = 0;
                    speedY = 0;
                    accelY = 0;
                    startGrapple(target);
                    landed = false;
                }
            }
            if (isSupported()) {
                trySwitchWeapon();
            }
            if (statusFlags == 0) {
                statusFlags = 1;
            }
            // Bit 4 suppresses the attack for exactly one frame.
            if ((statusFlags & 4) != 0) {
                statusFlags &= ~4;
            } else if (landed && !swimming && !controlsLocked) {
                tryAttack();
            }
            if (tileBody == 7 || tileBody == 9) {
                wantsHop = false;
            }
            if (flipPending) {
                clearTarget();
                facingLeft = pendingFacing;
                changeState(148);
                flipPending = false;
                return;
            }
            if (isFalling()) {
                wantsHop = false;
            }
            if (interact != null && (interact.kind == 51 || interact.kind == 66)) {
                wantsHop = false;
            }
            if (wantsHop && !controlsLocked) {
                if (GameScreen.isPressed(16398)) {
                    if (GameScreen.isPressed(16388) || GameScreen.isPressed(2) || GameScreen.isPressed(8)) {
                        if (GameScreen.isPressed(2)) {
                            facingLeft = true;
                        } else if (GameScreen.isPressed(8)) {
                            facingLeft = false;
                        }
                        speedY = 0;
                        // In crouch, walk and swim states a jump only happens with room above.
                        if (state != 79 && state != 32 && state != 199) {
                            if (linked != null && linked.kind == 66 && (linked.state == 11 || linked.state == 12) && interact != null
                                    && facingLeft == interact.posX < posX) {
                                return;
                            }
                            if (!onGround && linked == null) {
                                if (GameScreen.isPressed(16388)) {
                                    changeState(233);
                                } else {
                                    changeState(22);
                                }
                            } else {
                                changeState(233);
                                if (linked != null && linked.kind == 51) {
                                    // Jumping off a kind 51 platform sets a fall limit one tile
                                    // below.
                                    fallLimitY = posY + 15;
                                }
                            }
                        } else if (cellType((box[0] + box[2]) / 2 / 15, box[1] / 15 - 1) <= 12) {
                            changeState(21);
                        }
                    }
                    if (state != 233) {
                        speedX = 0;
                    }
                } else if ((facingLeft && GameScreen.isPressedAgain(8256) || !facingLeft && GameScreen.isPressedAgain(4112)) && GameScreen.levelIndex2 > 0) {
                    changeState(25);
                    speedX = 0;
                    speedY = 0;
                }
            }
            if (interact != null && interact.kind == 66 && linked != interact) {
                interact = null;
            }
            // Both wants flags come from this frame's state, so ledge grabs only happen where the
            // switch allowed them.
            if (wantsAttack && (tileBody != 9 && tileHead != 9 || tileFeet != 9) && wantsGrab && (tryLedgeJumpUp() || tryLedgeJumpDown())) {
                speedX = 0;
                speedY = 0;
                accelY = 0;
            }
            if (wantsBlock && GameScreen.isPressed(33024)) {
                // Dropping from the block state starts falling at 1760.
                enterState(1760);
                if (rider != null && rider.kind == 14) {
                    releaseCarry();
                }
            }
            if (wantsJump && (GameScreen.isHeld(16388) || GameScreen.isPressed(16388) || GameScreen.isHeld(8) || GameScreen.isPressed(8)
                    || GameScreen.isHeld(2) || GameScreen.isPressed(2))) {
                climbArmed = 1;
            }
            if (wantsSwing && tileBody == 5) {
                changeState(280);
                accelY = 0;
                accelX = 0;
                speedY = 0;
                speedX = 0;
                posY = box[1] / 15 * 15 + 7;
            }
            // The death path below runs only when the tile check above fails.
            return;
        }
        speedY = 0;
        accelY = 0;
        setHealth(0);
        changeState(50);
    }

    public final boolean isFalling() {
        // A tracked ledge actor counts within 90 pixels horizontally and 15 vertically.
        if (ledgeSprite != null && isTracking(ledgeSprite) && Math.abs(ledgeSprite.posX - posX) < 90 && Math.abs(ledgeSprite.posY - posY) < 15) {
            return true;
        }
        return false;
    }

    private boolean hasRoomAhead(boolean facingLeft) {
        if (GameScreen.floorAt(facingLeft ? box[0] / 15 - 1 : box[2] / 15 + 1, posY / 15) >= 12) {
            return false;
        }
        return true;
    }

    private boolean trySwitchWeapon() {
        if (GameScreen.isPressed(131072) && GameScreen.switchLock == 0 && GameScreen.modeCount > 1
                && (GameScreen.currentGame == null || GameScreen.currentGame != null && (objFlags & 0x200) != 0)) {
            GameScreen.switchLock = 1;
            // Cycles to the next unlocked mode, wrapping with modeCount; switchLock stops a repeat
            // until reset.
            GameScreen.player.setMode(GameScreen.modes[(GameScreen.modeIndex(inputMode) + 1) % GameScreen.modeCount]);
            return true;
        }
        return false;
    }

    private void tryAttack() {
        if (inputMode == 4 && statusFlags < 2) {
            setMode(1);
        }
        // Attacks are blocked while interacting with kind 10 or already in a walking attack.
        boolean free = !(interact != null && interact.kind == 10 || isWalkingKind());
        if (GameScreen.isTapped(65568) && free) {
            if (inputMode == 1) {
                speedX = 0;
                speedY = 0;
                accelY = 0;
                if (state == 79 && linked != null && linked.kind == 51 && linked.moving != 0) {
                    return;
                }
                changeState(state == 79 ? 81 : 67);
                if (GameScreen.mainMenu != null) {
                    GameScreen.mainMenu.openMenu();
                    return;
                }
            } else if (inputMode == 8) {
                if (state != 79) {
                    accelX = 0;
                    speedX = 0;
                    hitStep = 0;
                    animCounter = 0;
                    changeState(303);
                    return;
                }
            } else if (inputMode == 2 && state != 79) {
                accelX = 0;
                speedX = 0;
                changeState(286);
            }
        }
    }

    public static void damage(int amount) {
        if (!frozen && hitFlash == 0) {
            if (!GameScreen.player.isKicking() && GameScreen.player.state != 67 && GameScreen.player.state != 183 && GameScreen.player.state != 184
                    && GameScreen.player.state != 205) {
                invulnTimer = 8;
                // stats[1] is health; invulnerability lasts 8 frames after a hit.
                stats[1] -= amount;
                if (stats[1] <= 0) {
                    stats[1] = 0;
                    // On level type 3 the carry and link are kept when health runs out.
                    if (GameScreen.levelTypes[GameScreen.currentLevel] != 3) {
                        if (!onGround && linked == null) {
                            GameScreen.player.clearTarget();
                        }
                        GameScreen.player.grabTicks = 0;
                        GameScreen.player.dropCarry();
                        GameScreen.player.releaseCarry();
                        linked = null;
                    }
                } else {
                    hitFlash = 10;
                }
            }
        }
    }

    public static void setHealth(int value) {
        stats[1] = value;
    }

    public static void capHealth(int value) {
        if (stats[1] > value) {
            stats[1] = value;
        }
    }

    public static boolean isDead() {
        if (stats[1] <= 0) {
            return true;
        }
        return false;
    }

    public static boolean isPaused() {
        if (!frozen && hitFlash == 0) {
            return false;
        }
        return true;
    }

    private void tryCarry() {
        if (target == null) {
            changeState(295);
            GameScreen.clearInput();
            return;
        }
        GameScreen.playSoundOnce(15);
        int centerX = box[0] + box[2] >> 1;
        int centerY = box[1] + box[3] >> 1;
        int targetX = target.box[0] + target.box[2] >> 1;
        int targetY = target.box[1] + target.box[3] >> 1;
        int abs = Math.abs(targetX - centerX);
        // Slope is rise times 256 over run: 64 is a quarter, 256 is 45 degrees and 1024 is four to
        // one. For a 10 pixel run and 5 pixel rise the slope is 128.
        int rise = Math.abs(targetY - centerY) << 8;
        if (abs > 0 && rise > 0) {
            int slope;
            if ((slope = rise / abs) <= 64) {
                changeState(306);
            } else if (slope > 64 && slope <= 256) {
                changeState(305);
            } else if (slope > 256 && slope <= 1024) {
                changeState(304);
            }
        } else if (rise == 0) {
            changeState(306);
        }
        int power = attackPower[GameScreen.bonusLevel];
        // hitStep is set to 6, so the check below always passes and damage equals full power.
        hitStep = 6;
        if (hitStep > 3) {
            Actor.spawnEffect(8, 5, 14, facingLeft, aimX, aimY + 30, 300);
            if (target.kind == 4) {
                if (target.state == 30) {
                    target.changeState(29);
                    return;
                }
            } else {
                if (target.kind == 58) {
                    switch (target.state) {
                        case 0:
                        case 5:
                        case 7:
                        case 9:
                        case 11:
                            target.changeState(target.state + 1);
                            return;
                        case 2:
                            target.changeState(3);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Damage scales with hitStep out of 6.
                target.health -= power * hitStep / 6;
                target.updateFrame();
            }
        }
    }

    private void dropTarget() {
        if (target == null) {
            changeState(0);
            GameScreen.clearInput();
            return;
        }
        GameScreen.playSoundOnce(15);
        accelY = 0;
        accelX = 0;
        speedY = 0;
        speedX = 0;
        int selfX = posX;
        int selfY = rect[1] + rect[3] >> 1;
        int targetX = target.posX;
        int targetY = target.rect[1] + target.rect[3] >> 1;
        int abs = Math.abs(targetX - selfX);
        int rise = Math.abs(targetY - selfY) << 8;
        if (state != 364) {
            // A target more than 15 pixels below uses the downward state 302.
            if (abs > 0 && rise > 0 && targetY - selfY < 15) {
                int slope;
                if ((slope = rise / abs) <= 64) {
                    changeState(301);
                } else if (slope > 64 && slope <= 256) {
                    changeState(300);
                } else if (slope > 256 && slope <= 1024) {
                    changeState(299);
                }
            } else if (targetY - selfY > 15) {
                changeState(302);
            } else if (rise == 0) {
                changeState(301);
            }
        }
        // Doubled power for the released shot.
        int power = attackPower[GameScreen.bonusLevel] << 1;
        if (hitStep > 3) {
            Actor.spawnEffect(8, 5, 14, facingLeft, aimX, aimY, 300);
            if (target.kind == 4) {
                if (target.state == 30) {
                    target.changeState(29);
                    return;
                }
            } else {
                if (target.kind == 58) {
                    switch (target.state) {
                        case 0:
                        case 5:
                        case 7:
                        case 9:
                        case 11:
                            target.changeState(target.state + 1);
                            return;
                        case 2:
                            target.changeState(3);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                target.health -= power * hitStep / 6;
                target.updateFrame();
            }
        }
    }

    // Picks the grapple pose and precomputes the rope flight toward the anchor.
    public final void startGrapple(Actor actor) {
        refreshBox();
        fallLimitY = 0;
        accelY = 0;
        accelX = 0;
        speedY = 0;
        speedX = 0;
        int centerX = box[0] + box[2] >> 1;
        int centerY = box[1] + box[3] >> 1;
        int anchorX = actor.posX;
        int anchorY = actor.posY;
        if (actor.kind == 11 || actor.kind == 17) {
            anchorX = actor.box[0] + actor.box[2] >> 1;
            // Kinds 11 and 17 are grabbed 30 pixels above their bottom edge.
            anchorY = actor.box[3] - 30;
        }
        int abs = Math.abs(anchorX - centerX);
        int rise = Math.abs(anchorY - centerY) << 8;
        if (isActionState(state)) {
            changeState(292);
        } else if (state != 298) {
            // Pose chosen by slope as in tryCarry; a vertical line uses 275 and a flat one 272.
            if (abs > 0 && rise > 0) {
                int slope;
                if ((slope = rise / abs) <= 64) {
                    changeState(272);
                } else if (slope > 64 && slope <= 256) {
                    changeState(273);
                } else if (slope > 256 && slope <= 1024) {
                    changeState(274);
                } else if (slope > 1024) {
                    changeState(275);
                }
            } else if (abs == 0) {
                changeState(275);
            } else if (rise == 0) {
                changeState(272);
            }
        }
        swingSpeed = 3520;
        angleStep = 8 * GameCanvas.fullTurn / 360;
        swingDir = facingLeft;
        if (actor.kind == 72) {
            if (actor.params[0] != 0 && actor.params[0] != 3 && actor.params[0] != 4) {
                if (actor.params[0] == 1 || actor.params[0] == 2) {
                    swingPhase = 0;
                }
            } else {
                if (actor.params[1] > 0) {
                    swingSpeed = actor.params[1];
                }
                if (actor.params[2] > 0) {
                    angleStep = actor.params[2] * GameCanvas.fullTurn / 360;
                }
            }
        } else if (actor.kind == 11 || actor.kind == 17) {
            if (state == 298) {
                swingSpeed = 5280;
                angleStep = 0;
            } else {
                swingSpeed = 3520;
                angleStep = 0;
            }
        }
        steps = 0;
        // steps is the total frame time of the pose animation, so the rope reaches the anchor as
        // the animation ends.
        for (int i = 0; i < anim.frameCount(state); i++) {
            steps += anim.frameTime(state, i);
        }
        refreshBox();
        int targetY = actor.box[1] + actor.box[3] >> 1;
        dx = actor.posX - hitBox[0];
        dy = targetY - hitBox[1];
        radius = GameScreen.approxDistance(dx, dy);
        // Avoids a division by zero in the step and slope below.
        if (dx == 0) {
            dx = 1;
        }
        angle = GameCanvas.atan2(-dx, dy);
        stepX = dx / steps;
        int slope = (Math.abs(dy) << 8) / Math.abs(dx);
        if (dx == 1) {
            stepY = dy / steps;
        } else {
            // stepY follows the slope so the rope moves in a straight line; the sign is set below.
            stepY = Math.abs(stepX) * slope >> 8;
        }
        if (targetY < hitBox[1]) {
            stepY = -stepY;
        }
        startX = hitBox[0];
        startY = hitBox[1];
        pivotX = hitBox[0];
        pivotY = hitBox[1];
        swingTarget = actor;
    }

    private void updateRope() {
        if (hookTarget != null && (target == null || target != null && !isTracking(target))) {
            swingTarget = hookTarget;
        } else if (target != null && target.kind == 11 && target.params[19] == 1 && !target.isGone()) {
            swingTarget = target;
        } else {
            swingTarget = null;
        }
        if (swingTarget == null) {
            enterState(0);
            return;
        }
        startX = hitBox[0];
        startY = hitBox[1];
        pivotX += stepX;
        pivotY += stepY;
        // On the last step the pivot snaps onto the anchor centre.
        if (--steps <= 0) {
            pivotX = swingTarget.posX;
            pivotY = swingTarget.box[1] + swingTarget.box[3] >> 1;
            if (swingTarget.kind == 72 && swingTarget.params[0] == 4) {
                Actor held;
                if (swingTarget.params[4] >= 0 && (held = GameScreen.findObject(swingTarget.params[4])) != null) {
                    swingTarget.interact = held;
                    held.anchorDX = swingTarget.posX - held.posX;
                    held.anchorDY = swingTarget.posY - held.posY;
                }
            } else {
                posX = hitBox[0];
                posY = hitBox[1];
            }
            if (swingTarget.kind == 72) {
                switch (swingTarget.params[0]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        swingLimit = 0;
                        if (swingTarget.params[0] != 4) {
                            changeState(277);
                        }
                        return;
                    default:
                        break;
                }
            } else if (swingTarget.kind == 11 || swingTarget.kind == 17) {
                switch (swingTarget.kind) {
                    case 11:
                        if (state == 298) {
                            swingTarget.changeState(168);
                            return;
                        }
                        swingLimit = 0;
                        changeState(277);
                        // The anchor is thrown along the rope angle using the whole pixel part of
                        // swingSpeed.
                        swingTarget.speedX = (swingSpeed >> 8) * GameCanvas.sin(angle);
                        swingTarget.speedY = -(swingSpeed >> 8) * GameCanvas.sin(GameCanvas.halfTurn - angle);
                        if (swingTarget.isTracking(this)) {
                            swingTarget.changeState(181);
                            return;
                        }
                        swingTarget.changeState(180);
                        return;
                    case 17:
                        return;
                    default:
                        break;
                }
            }
            changeState(0);
        }
    }

    public final void drawRopeLine() {
        drawSegments(startX, startY, pivotX, pivotY, angle);
    }

    public static void drawSegments(int x1, int y1, int x2, int y2, int angle) {
        int length;
        int count;
        // One segment every 6 pixels of length; nothing is drawn under 6 pixels or without sprite
        // 61.
        if ((count = (length = GameScreen.approxDistance(x2 - x1, y2 - y1)) / 6) > 0 && GameScreen.sprites[61] != null) {
            int offset = 0;
            for (int i = 0; i < count; i++) {
                offset += 6;
                // sin values are fixed point with 8 fractional bits, hence the shift.
                int offsetX = offset * GameCanvas.sin(angle) >> 8;
                int offsetY = offset * GameCanvas.sin(GameCanvas.halfTurn - angle) >> 8;
                GameScreen.sprites[61].draw(Actor.graphics, 0, 0, x2 + offsetX - GameScreen.cameraX, y2 - offsetY - GameScreen.cameraY, 0, 0, 0);
            }
        }
    }

    public final void linkPair(Actor first, Actor second) {
        if (first != null && second != null) {
            first.refreshBox();
            second.refreshBox();
            short x1 = first.hitBox[0];
            short y1 = first.hitBox[1];
            short x2 = second.hitBox[0];
            short y2 = second.hitBox[1];
            int dx = x2 - x1;
            int dy = y2 - y1;
            if (dx == 0) {
                dx = 1;
            }
            drawSegments(x1, y1, x2, y2, GameCanvas.atan2(-dx, dy));
        }
    }

    private void placeOnRope() {
        int offsetX = radius * GameCanvas.sin(angle) >> 8;
        int offsetY = radius * GameCanvas.sin(GameCanvas.halfTurn - angle) >> 8;
        posX = pivotX + offsetX;
        // Screen y grows down, so the vertical offset is subtracted.
        posY = pivotY - offsetY;
    }

    // Moves along the rope once attached; behaviour depends on the anchor type.
    private void moveRope() {
        if (hookTarget != null && (target == null || target != null && !isTracking(target))) {
            swingTarget = hookTarget;
        } else if (target != null && target.kind == 11 && target.params[19] == 1 && !target.isGone()) {
            swingTarget = target;
        } else {
            swingTarget = null;
        }
        if (swingTarget == null) {
            enterState(0);
            return;
        }
        if (swingTarget.kind == 72 && swingTarget.params[0] == 4) {
            startX = hitBox[0];
            startY = hitBox[1];
        } else {
            startX = posX;
            startY = posY;
        }
        pivotX = swingTarget.posX;
        pivotY = swingTarget.box[1] + swingTarget.box[3] >> 1;
        if (swingTarget.kind == 72) {
            switch (swingTarget.params[0]) {
                case 0:
                    radius -= swingSpeed >> 8;
                    // This test needs angle both below a quarter turn and above a half turn.
                    if (angle < GameCanvas.quarterTurn && angle > GameCanvas.halfTurn) {
                        angle += angleStep;
                    } else if (angle > GameCanvas.quarterTurn || angle < GameCanvas.halfTurn) {
                        angle -= angleStep;
                    }
                    placeOnRope();
                    if (Actor.overlaps(box, swingTarget.box)) {
                        changeState(22);
                        speedX = -(swingSpeed >> 8) * GameCanvas.sin(angle);
                        speedY = (swingSpeed >> 8) * GameCanvas.sin(GameCanvas.halfTurn - angle);
                        int offX = posX;
                        posX += speedX >> 8;
                        moveStep(false);
                        if (isBlocked()) {
                            speedX = 0;
                        }
                        posX = offX;
                        refreshBox();
                        swingTarget = null;
                    }
                    tryJumpStep();
                    return;
                case 1:
                case 2:
                    if (swingPhase == 0) {
                        radius -= swingSpeed >> 8;
                        if (swingTarget.params[0] == 1) {
                            // The rope stops shortening at 75 pixels for type 1 and 55 for type 2.
                            if (radius <= 75) {
                                radius = 75;
                            }
                        } else if (swingTarget.params[0] == 2 && radius <= 55) {
                            radius = 55;
                        }
                    }
                    if (swingPhase == 0) {
                        if (swingTarget.params[0] == 2) {
                            angleStep = 15 * GameCanvas.fullTurn / 360;
                        }
                        if (angle < GameCanvas.quarterTurn && angle > GameCanvas.halfTurn) {
                            angle += angleStep;
                        } else if (angle > GameCanvas.quarterTurn || angle < GameCanvas.halfTurn) {
                            angle -= angleStep;
                        }
                        // Near the bottom of the arc the swing phase starts with a limit of 35
                        // degrees for type 2 and 16 for type 1.
                        if (Math.abs(angle - GameCanvas.quarterTurn) <= angleStep) {
                            if (swingTarget.params[0] == 2) {
                                swingLimit = 35 * GameCanvas.fullTurn / 360;
                            } else {
                                swingLimit = 16 * GameCanvas.fullTurn / 360;
                            }
                            swingPhase = 1;
                            if (swingTarget.params[0] == 2 && radius > 55) {
                                radius = 55;
                            }
                        }
                    } else if (swingPhase == 1) {
                        // Reaching the limit clamps the angle and reverses; type 2 throws the
                        // player off instead.
                        if (angle < GameCanvas.quarterTurn - swingLimit || angle > GameCanvas.quarterTurn + swingLimit) {
                            if (angle < GameCanvas.quarterTurn - swingLimit) {
                                angle = GameCanvas.quarterTurn - swingLimit;
                            } else if (angle > GameCanvas.quarterTurn + swingLimit) {
                                angle = GameCanvas.quarterTurn + swingLimit;
                            }
                            swingDir = !swingDir;
                            if (swingTarget.params[0] == 2) {
                                GameScreen.player.speedX = GameScreen.player.facingLeft ? -2440 : 2440;
                                GameScreen.player.speedY = -4576;
                                GameScreen.player.changeState(243);
                                return;
                            }
                        }
                        if (swingTarget.params[0] == 1) {
                            // Type 1 swings die down one step per frame until the slide state 293.
                            swingLimit--;
                        }
                        if (swingTarget.params[0] == 2) {
                            angle += swingDir ? -10 : 10;
                        } else {
                            angle += swingDir ? -5 : 5;
                        }
                        if (swingLimit <= 0 && state != 293) {
                            changeState(293);
                            swingPhase = 2;
                            angle = GameCanvas.quarterTurn;
                            placeOnRope();
                        }
                    }
                    if (state == 293 && swingTarget.params[0] == 1) {
                        // The slide lowers 4 pixels per frame until the rope length reaches
                        // params[3].
                        radius += 4;
                        posY += 4;
                        if (radius >= swingTarget.params[3]) {
                            posY = box[3];
                            enterState(0);
                        }
                        startY = posY;
                    } else {
                        placeOnRope();
                    }
                    startX = posX;
                    startY = posY;
                    return;
                case 3:
                    radius -= swingSpeed >> 8;
                    if (angle < GameCanvas.quarterTurn && angle > GameCanvas.halfTurn) {
                        angle += angleStep;
                    } else if (angle > GameCanvas.quarterTurn || angle < GameCanvas.halfTurn) {
                        angle -= angleStep;
                    }
                    placeOnRope();
                    if (Actor.overlaps(box, swingTarget.box)) {
                        swingTarget = null;
                        hookTarget = null;
                    }
                    tryJumpStep();
                    return;
                case 4: {
                    if (GameScreen.isPressed(65568)) {
                        radius -= swingSpeed >> 8;
                    }
                    int offsetX = radius * GameCanvas.sin(angle) >> 8;
                    int offsetY = radius * GameCanvas.sin(GameCanvas.halfTurn - angle) >> 8;
                    swingTarget.posX = startX - offsetX;
                    swingTarget.posY = startY + offsetY;
                    if (swingTarget.interact != null) {
                        // The held object is released when it enters state 2 or 3 or the rope is
                        // shorter than 15.
                        if (swingTarget.interact.state != 2 && swingTarget.interact.state != 3 && radius >= 15) {
                            swingTarget.interact.posX = swingTarget.posX - swingTarget.interact.anchorDX;
                            swingTarget.interact.posY = swingTarget.posY - swingTarget.interact.anchorDY;
                        } else {
                            swingTarget.interact = null;
                            swingTarget.objFlags |= 0xa0;
                            swingTarget.params[4] = -1;
                            swingTarget = null;
                            changeState(0);
                            moveStep(false);
                        }
                    }
                    tryJumpStep();
                    return;
                }
                default:
                    return;
            }
        }
        if (swingTarget.kind == 11 || swingTarget.kind == 17) {
            if (state == 293) {
                radius += 4;
                posY += 4;
                if (radius >= 15) {
                    posY = box[3];
                    enterState(0);
                }
                startY = posY;
                return;
            }
            speedX = -(swingSpeed >> 8) * GameCanvas.sin(angle);
            speedY = (swingSpeed >> 8) * GameCanvas.sin(GameCanvas.halfTurn - angle);
        }
    }

    private void land(boolean ghost) {
        // Snaps to one pixel above the tile boundary under the box.
        posY = (box[3] + 1) / 15 * 15;
        posY--;
        // Drops a further tile when only the side cell holds the ground.
        if (ghost ? tileBelow != 4 && tileBelowSide == 4 : tileBelow < 12 && (tileBelowSide >= 12 || tileBelowSide == 5)) {
            posY += 15;
        }
        speedY = 1;
        boolean ledge = false;
        if (ghost) {
            accelY = 0;
            accelX = 0;
            speedY = 0;
            speedX = 0;
            countdown = 18;
            changeState(102);
        } else if (state != 16 && groundDown != 16) {
            if (state == 150) {
                changeState(152);
            } else {
                // dst is not used; the fall height is computed again below.
                int dst = (posY - baseline) / 15;
                changeState(5);
                speedX = 0;
            }
            ledge = true;
        } else {
            changeState(5);
            speedX = 0;
        }
        if (inputMode == 4) {
            setMode(1);
        }
        // A fall of 20 tiles or more spawns effect 21.
        if (state != 16 && groundDown != 16 && !ghost && ledge && (posY - baseline) / 15 >= 20 && !isPaused()) {
            spawnAttached(21, 0, 0, this);
        }
    }

    private void tryJumpStep() {
        // Probes one tile above, restoring position afterwards.
        posY -= 15;
        probeFloor();
        posY += 15;
        new StringBuffer().append("=====").append(tileBody).toString();
        if (tileBody >= 20) {
            enterState(0);
        }
        // Rising into a solid tile pushes 7 pixels away from the wall beside the feet.
        if (tileBody >= 20 && speedY < 0 && fallLimitY == 0) {
            refreshBox();
            short bottom = box[3];
            int left = box[0] - 1;
            int right = box[2] + 1;
            if (speedX != 0) {
                if (speedX > 0) {
                    if (cellType(right / 15, bottom / 15) >= 20) {
                        accelX = 0;
                        speedX = 0;
                        posX -= 7;
                        return;
                    }
                } else if (speedX < 0 && cellType(left / 15, bottom / 15) >= 20) {
                    accelX = 0;
                    speedX = 0;
                    posX += 7;
                }
            }
        }
    }

    public final void dismount() {
        if (mount.mountType != 1 && mount.mountType != 4) {
            changeState(43);
            speedX = facingLeft ? -1501 : 1501;
            speedY = -2640;
            if (isBlocked()) {
                speedX = 0;
            }
        } else {
            changeState(23);
            if (mount.mountType == 4) {
                facingLeft = mount.params[3] != 0;
            }
            speedX = facingLeft ? -1501 : 1501;
            speedY = -1760;
        }
        if (mount.mountType == 2) {
            GameScreen.player.releaseCarry();
        }
        mount.statusFlags = 0;
        mount.mount = null;
        mount = null;
        statusFlags &= ~0x40;
    }

    public final void updateMount() {
        // The second test is always true once mount is non-null.
        if (mount != null && (mount == null || mount.mountType != 1)) {
            Actor actor = mount;
            if (mount.mountType == 4) {
                // Type 4 mounts climb down two steps at a time and dismount at the bottom.
                if (actor.climbStep - 2 >= 0) {
                    actor.climbStep--;
                    changeState(82);
                    return;
                }
                dismount();
                return;
            }
            if (GameScreen.isHeld(65568)) {
                changeState(86);
                return;
            }
            if (GameScreen.isPressedAgain(4112)) {
                facingLeft = true;
                return;
            }
            if (GameScreen.isPressedAgain(8256)) {
                facingLeft = false;
                return;
            }
            if (GameScreen.isHeld(2)) {
                facingLeft = true;
                dismount();
                return;
            }
            if (GameScreen.isHeld(8)) {
                facingLeft = false;
                dismount();
                return;
            }
            if (GameScreen.isHeld(8256)) {
                // Pushes the slide to at least 1280 in the held direction, then by 512 per frame.
                if (actor.slideY <= 0 && actor.slideX >= 0) {
                    if (actor.slideY <= 0 && actor.slideY > -1280) {
                        actor.slideY = -1280;
                    } else {
                        actor.slideY += 512;
                    }
                    // For a slide of -1280 the horizontal part grows by (15360 - 1280) / 60 = 234.
                    actor.slideX += (15360 + actor.slideY) / 60;
                }
                changeState(!facingLeft ? 84 : 85);
                return;
            }
            if (GameScreen.isHeld(4112)) {
                if (actor.slideY >= 0 && actor.slideX <= 0) {
                    if (actor.slideY >= 0 && actor.slideY < 1280) {
                        actor.slideY = 1280;
                    } else {
                        actor.slideY -= 512;
                    }
                    actor.slideX -= (15360 - actor.slideY) / 60;
                }
                changeState(facingLeft ? 84 : 85);
                return;
            }
            if (GameScreen.isHeld(16388)) {
                if (actor.slideX != 0 || actor.slideY != 0) {
                    actor.slideY = 0;
                    actor.slideX = 0;
                    return;
                }
                if (state == 326 || state == 83 || state == 82 && subState == 0) {
                    if (actor.climbStep - 2 >= 0) {
                        actor.climbStep--;
                        changeState(82);
                        return;
                    }
                    changeState(326);
                    return;
                }
                if (state == 82 || !animDone()) {
                    return;
                }
            } else {
                if (GameScreen.isHeld(33024)) {
                    if (actor.slideX == 0 && actor.slideY == 0) {
                        // Climbing needs two steps left below params[1] - 2; otherwise the actor
                        // falls off.
                        if (actor.climbStep + 2 <= actor.params[1] - 2) {
                            actor.climbStep++;
                            changeState(83);
                            return;
                        }
                        changeState(43);
                        speedX = 0;
                        speedY = 1760;
                        if (mount.mountType == 2) {
                            GameScreen.player.releaseCarry();
                        }
                        mount.statusFlags = 0;
                        mount.mount = null;
                        statusFlags &= ~0x40;
                        return;
                    }
                    actor.slideY = 0;
                    actor.slideX = 0;
                    return;
                }
                if (state == 326 || !animDone() && subState != 0) {
                    return;
                }
            }
            changeState(326);
        }
    }

    public final boolean tryStand() {
        // After the level ends the actor reports standing without changing anything.
        if (GameScreen.isLevelDone) {
            return true;
        }
        mount = null;
        climbArmed = 0;
        wantsAttack = true;
        wantsHop = true;
        landed = true;
        if (state == 79) {
            if (GameScreen.isHeld(4112)) {
                if (facingLeft) {
                    changeState(swimming ? 199 : 32);
                    speedX = !isBlocked() && state != 199 ? -1876 : 0;
                    Actor.constrain(this);
                } else {
                    facingLeft = true;
                }
            } else if (GameScreen.isHeld(8256)) {
                if (!facingLeft) {
                    changeState(swimming ? 199 : 32);
                    speedX = !isBlocked() && state != 199 ? 1876 : 0;
                    Actor.constrain(this);
                } else {
                    facingLeft = false;
                }
            }
            if (swimming && GameScreen.isHeld(16398)) {
                wantsHop = false;
                landed = false;
                return true;
            }
            if (!GameScreen.isHeld(16388)) {
                if (!onGround && linked == null) {
                    return false;
                }
                return true;
            }
        }
        if (target != null && target.kind == 73 && target.params[0] == 3) {
            wantsHop = false;
        }
        if (!GameScreen.isHeld(4112) && !GameScreen.isPressedAgain(4112)) {
            if (!GameScreen.isHeld(8256) && !GameScreen.isPressedAgain(8256)) {
                if (GameScreen.isHeld(33024)) {
                    if (speedX != 0) {
                        speedX = 0;
                        changeState(32);
                        return true;
                    }
                } else if ((state == 12 && jumpTimer >= 4 || state == 11) && (state != 11 || !animDone())) {
                    changeState(11);
                    return true;
                }
            } else {
                if (!facingLeft) {
                    return tryLaunch();
                }
                if (statusFlags == 0) {
                    // While holding, more than 4 repeats turn the actor; a double tap instead
                    // starts the dash state 10.
                    if (GameScreen.repeatCount > 4 && !GameScreen.isPressedAgain(8256)) {
                        facingLeft = false;
                    } else if (GameScreen.isPressedAgain(8256)) {
                        changeState(10);
                        speedX = 3003;
                        speedX = isBlocked() ? 0 : speedX;
                        return true;
                    }
                } else {
                    facingLeft = false;
                }
            }
        } else {
            if (facingLeft) {
                return tryLaunch();
            }
            if (statusFlags == 0) {
                if (GameScreen.repeatCount > 4 && !GameScreen.isPressedAgain(4112)) {
                    facingLeft = true;
                } else if (GameScreen.isPressedAgain(4112)) {
                    changeState(10);
                    speedX = -3003;
                    speedX = isBlocked() ? 0 : speedX;
                    return true;
                }
            } else {
                facingLeft = true;
            }
        }
        return tryFallAway();
    }

    private boolean tryFallAway() {
        speedX = 0;
        speedY = 0;
        if (!onGround && linked == null) {
            if (GameScreen.player.owner == null && GameScreen.player.state != 284) {
                enterState(0);
                wantsHop = false;
                landed = false;
                return true;
            }
        } else if (state == 79 && !swimming) {
            if (cellType((box[0] + box[2]) / 2 / 15, box[1] / 15 - 1) <= 12 && GameScreen.isHeld(16388)) {
                changeState(80);
                GameScreen.clearInput();
            }
        } else if (state != 2 && GameScreen.isHeld(33024)) {
            if (tileBelowSide == 9) {
                startAction(122, 8);
            } else {
                posY += 15;
                probeFloor();
                posY -= 15;
                int x = facingLeft ? box[0] / 15 - 2 : box[2] / 15 + 2;
                int y = box[3] / 15 + 1;
                if (tileFeet != 20 && tileFeet != 5 || tileBelow != 0 || cellType(x, y) >= 12) {
                    changeState(78);
                } else {
                    startAction(257, 8);
                }
            }
        } else if (state != 6 && GameScreen.isHeld(16388) && isFalling()) {
            changeState(6);
        } else if (GameCanvas.frameCount % 100 == 0) {
            changeState(1);
        } else if (state != 1 || animDone()) {
            changeState(state == 81 ? 79 : 0);
        }
        return true;
    }

    private boolean tryLaunch() {
        speedY = 0;
        if (!onGround && linked == null) {
            wantsHop = false;
            landed = false;
            return false;
        }
        // On solid ground with a clear cell ahead, state 26 walks slowly off the edge.
        if (tileBelow > 18 && (facingLeft && tileBelowLeft < 12 && !blockedLeft || !facingLeft && tileBelowRight < 12 && !blockedRight)) {
            changeState(26);
            speedX = facingLeft ? -938 : 938;
        } else {
            if (state != 12) {
                jumpTimer = 0;
            }
            changeState(12);
            if (facingLeft) {
                // Climbable tiles 18 to 23 ahead slow the walk to 375.
                speedX = tileLeft >= 18 && tileLeft <= 23 ? -375 : -1877;
            } else {
                speedX = tileRight >= 18 && tileRight <= 23 ? 375 : 1877;
            }
        }
        if (tileBelow != 14 && tileBelow != 15) {
            // Slope tiles 14 and 15 and 16 and 17 lean opposite ways; upward speed is clamped to
            // 0.
            if (tileBelow == 17 || tileBelow == 16) {
                speedY = -speedX >> 1;
            }
        } else {
            speedY = speedX >> 1;
        }
        if (speedY < 0) {
            speedY = 0;
        }
        Actor.constrain(this);
        return true;
    }

    public static void unlockMode(int type) {
        flags |= type;
        GameScreen.lowerBound();
    }

    public final boolean setMode(int type) {
        // Mode 0 is always allowed; other modes need their bit in flags.
        if (type != 0 && (flags & type) == 0) {
            return false;
        }
        inputMode = type;
        if (GameScreen.switchLock != 1) {
            GameScreen.switchLock = 1;
        }
        if (hookTarget != null && hookTarget.rider != null && hookTarget.rider.kind == 16) {
            hookTarget.releaseCarry();
        }
        // On a hanging bar (state 38) only mode 1 stays; the new mode is refused.
        if (type != 1 && state == 38) {
            inputMode = 1;
            if (hookTarget != null && hookTarget.rider != null && hookTarget.rider.kind == 16) {
                hookTarget.releaseCarry();
            }
            return false;
        }
        return true;
    }

    public final boolean isOnPlatform() {
        if (kind == 0 && (linked != null && linked.kind == 51 || fallLimitY != 0)) {
            return true;
        }
        return false;
    }

    private void steerAvoid() {
        boolean run;
        if (linked != null && (facingLeft && linked.box[0] < box[0] || !facingLeft && linked.box[2] > box[2])) {
            run = true;
        } else {
            int groundRight = cellType(box[2] / 15 + 1, box[3] / 15);
            int groundLeft = cellType(box[0] / 15 - 1, box[3] / 15);
            boolean blockedAhead = false;
            if (blocker != null) {
                int groundOuterRight = cellType(box[2] / 15 + 2, box[3] / 15);
                int groundOuterLeft = cellType(box[0] / 15 - 2, box[3] / 15);
                if (!facingLeft && groundOuterRight != 20 && groundOuterRight != 5) {
                    blockedAhead = true;
                } else if (facingLeft && groundOuterLeft != 20 && groundOuterLeft != 5) {
                    blockedAhead = true;
                }
            }
            if (blockedAhead) {
                run = false;
            } else {
                // Keeps walking only while the cell ahead is tile 20 or 5.
                run = !(!facingLeft && groundRight != 20 && groundRight != 5) && !(facingLeft && groundLeft != 20 && groundLeft != 5);
            }
        }
        if (!run) {
            accelX = 0;
            speedX = 0;
            return;
        }
        switch (state) {
            case 67:
                // States 67, 68 and 69 step forward only on their stepping sub-states and while
                // the player is not paused.
                if (subState == 1 && GameScreen.player.pauseTimer <= 0) {
                    speedX = facingLeft ? -1314 : 1314;
                    break;
                }
                speedX = 0;
                break;
            case 68:
                if (subState != 0 && subState != 1 || GameScreen.player.pauseTimer > 0) {
                    speedX = 0;
                    break;
                }
                speedX = facingLeft ? -1314 : 1314;
                break;
            case 69:
                if (subState == 1 && GameScreen.player.pauseTimer <= 0) {
                    speedX = facingLeft ? -1314 : 1314;
                    break;
                }
                speedX = 0;
                break;
            default:
                break;
        }
        if (blocker != null) {
            blocker.refreshBox();
            if (posX < blocker.posX && speedX >= 0) {
                // Stops when the next step would bring the box within 2 pixels of the blocker.
                if (posX + (speedX >> 8) + (box[2] - posX) + 2 >= blocker.box[0]) {
                    accelX = 0;
                    speedX = 0;
                }
            } else if (posX > blocker.posX && speedX <= 0 && posX + (speedX >> 8) + (box[0] - posX) - 2 <= blocker.box[2]) {
                accelX = 0;
                speedX = 0;
            }
        }
        Actor.constrain(this);
    }

    private static boolean canAttackIn(int state) {
        switch (state) {
            case 0:
            case 1:
            case 18:
            case 19:
            case 20:
            case 23:
            case 24:
            case 25:
            case 35:
            case 36:
            case 43:
            case 150:
            case 157:
            case 165:
            case 242:
            case 243:
            case 263:
            case 264:
            case 265:
            case 266:
            case 358:
                return true;
            default:
                return false;
        }
    }

    private boolean isEngaged(Actor actor) {
        if ((flags & 4) != 0 && actor.kind == 11 && actor.params[19] == 1 && (facingLeft && actor.posX - posX < 0 || !facingLeft && actor.posX - posX > 0)) {
            return true;
        }
        if (state != 268 && state != 291 && GameScreen.player.state != 267 && (state != 303 || !animDone()) && state != 295 && state != 357 && state != 358
                && (state < 299 || state > 307)) {
            return false;
        }
        return true;
    }

    // Drops stale targets and searches the scene for the nearest enemy, ledge actor and grapple point.
    private void updateTargets() {
        if ((statusFlags & 8) != 0 || state == 250) {
            target = null;
            hookTarget = null;
            return;
        }
        if (target != null && (state == 270 || state == 271)) {
            return;
        }
        if (state == 268 || GameScreen.player.state == 267 || state == 291) {
            target = null;
        }
        if (target != null && target.kind != 4 && (target.health <= 0 || GameScreen.approxDistance(posX - target.posX, posY - target.posY) > 183)) {
            target = null;
        }
        // This is true for every ledge sprite, so it is always cleared here.
        if (ledgeSprite != null && (ledgeSprite.health <= 0 || !facingLeft || ledgeSprite.posX - posX >= 0 || facingLeft || ledgeSprite.posX - posX <= 0)) {
            ledgeSprite = null;
        }
        if (target != null && target.kind == 11 && target.params[19] == 1 && (!facingLeft && target.posX - posX < 0 || facingLeft && target.posX - posX > 0)) {
            target = null;
        }
        if (hookTarget != null && (hookTarget.kind == 11 && hookTarget.isGone() || GameScreen.approxDistance(posX - hookTarget.posX, posY - hookTarget.posY) > 183
                || posX - hookTarget.posX < 0 && facingLeft || posX - hookTarget.posX > 0 && !facingLeft || box[3] < hookTarget.box[1]) && state != 277
                && state != 293 && state != 298) {
            hookTarget = null;
        }
        if (target != null && (target.kind == 11 && target.isGone() || target.kind == 17 && target.isGone() || target.kind == 73 && target.isGone()
                || target.kind == 9 && target.isGone())) {
            target = null;
        }
        if (target != null && (state == 303 || state == 295) && animDone() && (target.kind != 4 || target.state != 30 || !isTracking(target))) {
            target = null;
        }
        if (target != null && target.kind == 4 && target.state != 30) {
            target = null;
        }
        if (target != null && target.kind == 58) {
            target = null;
        }
        // Searches only when some slot is empty, keeping the closest candidate within 183 pixels.
        if ((target == null || hookTarget == null && (flags & 4) != 0 || ledgeSprite == null) && GameScreen.drawOrder != null) {
            int leastDistance = 183;
            for (int i = 0; i < GameScreen.drawOrderCount; i++) {
                if (GameScreen.drawOrder == null) {
                    return;
                }
                if (GameScreen.drawOrder[i] != null && (GameScreen.drawOrder[i].objFlags & 0x20) == 0 && (GameScreen.drawOrder[i] == null
                        || (GameScreen.drawOrder[i].kind != 11 || !GameScreen.drawOrder[i].isGone())
                        && (GameScreen.drawOrder[i].kind != 17 || !GameScreen.drawOrder[i].isGone())
                        && (GameScreen.drawOrder[i].kind != 73 || !GameScreen.drawOrder[i].isGone())
                        && (GameScreen.drawOrder[i].kind != 23 || !GameScreen.drawOrder[i].isGone())
                        && (GameScreen.drawOrder[i].kind != 9 || !GameScreen.drawOrder[i].isGone())
                        && (GameScreen.drawOrder[i].kind != 4 || GameScreen.drawOrder[i].state == 30))) {
                    if (GameScreen.drawOrder[i].kind == 11 || GameScreen.drawOrder[i].kind == 17 || GameScreen.drawOrder[i].kind == 23
                            || GameScreen.drawOrder[i].kind == 73 || GameScreen.drawOrder[i].kind == 29 || GameScreen.drawOrder[i].kind == 9
                            || GameScreen.drawOrder[i].kind == 4 && GameScreen.drawOrder[i].state == 30 || GameScreen.drawOrder[i].kind == 58) {
                        // Skips dead actors, kinds 4 and 58 outside mode 8, anything behind the
                        // facing direction, and anything farther than the current best.
                        if (GameScreen.drawOrder[i].health <= 0 && GameScreen.drawOrder[i].kind != 4 && GameScreen.drawOrder[i].kind != 58
                                || inputMode != 8 && (GameScreen.drawOrder[i].kind == 4 || GameScreen.drawOrder[i].kind == 58)
                                || (!facingLeft || GameScreen.drawOrder[i].posX - posX >= 0) && (facingLeft || GameScreen.drawOrder[i].posX - posX <= 0)
                                && state != 268 && state != 291
                                || GameScreen.approxDistance(posX - GameScreen.drawOrder[i].posX, posY - GameScreen.drawOrder[i].posY) >= leastDistance) {
                            continue;
                        }
                        if (state == 268 || GameScreen.player.state == 267 || state == 291) {
                            target = GameScreen.drawOrder[i];
                            continue;
                        }
                        if (isIgnored(GameScreen.drawOrder[i])) {
                            continue;
                        }
                        if (target == null || ledgeSprite == null) {
                            if ((GameScreen.drawOrder[i].kind == 11 || GameScreen.drawOrder[i].kind == 17 || GameScreen.drawOrder[i].kind == 23
                                    || GameScreen.drawOrder[i].kind == 73) && !isEngaged(GameScreen.drawOrder[i])
                                    && (GameScreen.drawOrder[i].statusFlags == 0 || GameScreen.drawOrder[i].statusFlags == 2)
                                    || !isEngaged(GameScreen.drawOrder[i]) && Math.abs(posY - GameScreen.drawOrder[i].posY) > 15) {
                                continue;
                            }
                            if (target == null) {
                                target = GameScreen.drawOrder[i];
                            }
                            if ((GameScreen.drawOrder[i].kind == 11 || GameScreen.drawOrder[i].kind == 17 || GameScreen.drawOrder[i].kind == 23
                                    || GameScreen.drawOrder[i].kind == 73 || GameScreen.drawOrder[i].kind == 9 || GameScreen.drawOrder[i].kind == 29)
                                    && ledgeSprite == null) {
                                ledgeSprite = GameScreen.drawOrder[i];
                            }
                            leastDistance = GameScreen.approxDistance(posX - GameScreen.drawOrder[i].posX, posY - GameScreen.drawOrder[i].posY);
                        }
                    }
                    // The first grapple point found in front and in range ends the search.
                    if (GameScreen.drawOrder[i].kind == 72 && (flags & 4) != 0 && canAttackIn(state) && GameScreen.drawOrder[i].canMove()
                            && (facingLeft && GameScreen.drawOrder[i].posX - posX < 0 || !facingLeft && GameScreen.drawOrder[i].posX - posX > 0)
                            && GameScreen.approxDistance(posX - GameScreen.drawOrder[i].posX, posY - GameScreen.drawOrder[i].posY) < 183
                            && (GameScreen.drawOrder[i].params[0] != 1
                            || GameScreen.approxDistance(posX - GameScreen.drawOrder[i].posX, posY - GameScreen.drawOrder[i].posY) < GameScreen.drawOrder[i].params[3]
                            && box[1] >= GameScreen.drawOrder[i].box[3])
                            && box[3] >= GameScreen.drawOrder[i].box[1] && !isIgnored(GameScreen.drawOrder[i]) && hookTarget == null) {
                        hookTarget = GameScreen.drawOrder[i];
                        return;
                    }
                }
            }
        }
    }

    private void tryAim() {
        if (GameScreen.isHeld(16388) || facingLeft && GameScreen.isHeld(8264) || !facingLeft && GameScreen.isHeld(4114)) {
            changeState(92);
            spawnSprite(8, 5, 17, 201);
            scratch.facingLeft = facingLeft;
            scratch.objFlags = 512;
            scratch.fixX = posX << 8;
            scratch.fixY = posY << 8;
            scratch.posX = posX;
            scratch.posY = posY;
            scratch.accelY = 0;
            scratch.accelX = 0;
            scratch.speedY = 0;
            scratch.speedX = 0;
            scratch.refreshBox();
            GameScreen.addObject(scratch);
        }
    }

    private void tryAimUpdate() {
        if (target != null && GameScreen.sprites[10] != null) {
            int time;
            // A frame time of 0 stops the aim animation on that step.
            if ((time = GameScreen.sprites[10].frameAt(41, hitStep)) == 0) {
                return;
            }
            if (time > animCounter) {
                animCounter++;
                return;
            }
            hitStep++;
            animCounter = 0;
            int nFrames = GameScreen.sprites[10].frameCountOf(41);
            if (state == 295) {
                nFrames = GameScreen.sprites[10].frameCountOf(29);
            }
            if (hitStep >= nFrames) {
                hitStep = 0;
            }
            aimX = target.box[0] + target.box[2] >> 1;
            // Aims 10 pixels above the target centre.
            aimY = (target.box[1] + target.box[3] >> 1) - 10;
        }
    }

    private static void resetLetterbox() {
        if (GameScreen.letterboxTarget == 20) {
            GameScreen.letterboxTarget = 0;
        }
    }

    // Per-frame logic for the flying stages.
    public final void updateFlying() {
        boolean z2 = true;
        boolean z = true;
        GameScreen.touchHitX++;
        tickTimers();
        if (levelEnded) {
            GameScreen.followDelay = 0;
            // Once the level has ended, key 12 is sent when the animation ends or movement stops.
            if (animDone() || !canMove()) {
                GameScreen.handleKey(12);
            }
            return;
        }
        if (invulnTimer > 0) {
            invulnTimer--;
        }
        if (GameScreen.comboTimer < 0) {
            GameScreen.comboMeter--;
        }
        if (GameScreen.comboMeter <= 0) {
            // Every six drops of the combo meter costs one coin.
            GameScreen.comboMeter = 6;
            GameScreen.coins2--;
        }
        if (GameScreen.coins2 < 0) {
            GameScreen.coins2 = 0;
        } else if (GameScreen.coins2 <= 25 && GameScreen.coins2 < 25 && GameScreen.coinsFlag == 0 && GameScreen.comboTimer < 0
                && (driftBase == 0 || GameScreen.pendingBonus != 0)) {
            if (GameScreen.pendingBonus != 0) {
                driftBase = GameScreen.pendingBonus;
                GameScreen.pendingBonus = 0;
            } else {
                driftBase = GameScreen.followDelay;
            }
            GameScreen.followDelay = driftBase >> 1;
        }
        if (GameScreen.coins2 <= 0 && GameScreen.comboTimer < 0) {
            if (state != 24) {
                effectActive = true;
                effectLeft = false;
                effectRight = false;
                effectStrength = 90;
                effectTime = 999;
                effectDecay = -1;
                changeState(24);
            }
            stats[1] = 0;
        } else if (isDead()) {
            changeState(2);
        }
        switch (state) {
            case 3:
                if (animDone()) {
                    changeState(4);
                    break;
                }
            // State 3 falls through when its animation is not done, and the cases below share
            // input handling.
            case 30:
            case 31:
            case 32:
            case 33:
                facingLeft = false;
            case 0:
                if (state == 0 && animDone()) {
                    // Holds state 0 on its second last frame.
                    subState = anim.frameCount(state) - 2;
                }
            case 4:
            case 5:
            case 17:
            case 18:
                if (!inputLocked && !controlsLocked) {
                    resetLetterbox();
                    if (streamActive && GameScreen.bonusStars >= 210) {
                        speedY = GameScreen.bonus << 1;
                        z = false;
                    }
                    if (!effectActive && GameScreen.onlyFireHeld(1)) {
                        if (state != 18) {
                            changeState(17);
                        }
                        if (animDone()) {
                            changeState(18);
                            GameScreen.playSoundOnce(27);
                        }
                    } else if (state == 18) {
                        // 88 pixels from the camera edge decides the burst's facing.
                        facingLeft = posX > GameScreen.cameraX + 88;
                        changeState(20);
                        burstPending = true;
                    } else if (state == 17) {
                        changeState(4);
                    }
                    boolean z3 = state != 3 && state != 0 && state != 18 && state != 17 && state != 20;
                    // A small bubble every 10 frames while fire is held.
                    if (GameScreen.isHeld(65568) && GameScreen.touchHitX >= 10 && z3) {
                        GameScreen.touchHitX = 0;
                        spawnBubble(false);
                    }
                    if (GameScreen.isHeld(4112)) {
                        if (speedX > -1501) {
                            speedX -= 563;
                        }
                        if (speedX < -1501) {
                            speedX = -1501;
                        }
                        z2 = false;
                        if (z3) {
                            if (GameScreen.repeatCount >= 15) {
                                changeState(30);
                            } else {
                                changeState(33);
                            }
                        }
                        facingLeft = false;
                    }
                    if (GameScreen.isHeld(8256)) {
                        if (speedX < 1501) {
                            speedX += 563;
                        }
                        if (speedX > 1501) {
                            speedX = 1501;
                        }
                        z2 = false;
                        if (z3) {
                            if (GameScreen.repeatCount >= 15) {
                                changeState(31);
                            } else {
                                changeState(32);
                            }
                        }
                        facingLeft = false;
                    }
                    if (GameScreen.isHeld(16388) && GameScreen.bonusStars > 96) {
                        // The vertical limits are shifted by the level's scroll bonus.
                        if (speedY > -1408 + GameScreen.bonus) {
                            speedY -= 528;
                        }
                        if (speedY < -1408 + GameScreen.bonus) {
                            speedY = -1408 + GameScreen.bonus;
                        }
                        z = false;
                        facingLeft = false;
                        if (z3) {
                            changeState(4);
                        }
                    }
                    if (GameScreen.isHeld(33024) && GameScreen.bonusStars < 210) {
                        if (speedY < 1408 + GameScreen.bonus) {
                            speedY += 528;
                        }
                        if (speedY > 1408 + GameScreen.bonus) {
                            speedY = 1408 + GameScreen.bonus;
                        }
                        z = false;
                        facingLeft = false;
                        if (z3) {
                            changeState(5);
                        }
                    }
                    if (GameScreen.inputX == 0 && GameScreen.inputY == 0 && animDone() && z3) {
                        facingLeft = false;
                        changeState(4);
                    }
                } else if (GameScreen.bonusStars >= 210) {
                    z = false;
                    if (streamActive) {
                        speedY = GameScreen.bonus * streamFactor;
                    } else {
                        speedY = GameScreen.bonus;
                    }
                }
                break;
            case 1:
            case 9:
            case 12:
            case 27:
                GameScreen.letterboxTarget = 20;
                if (animDone()) {
                    if (effectActive) {
                        effectActive = false;
                        effectDecay = -1;
                        GameScreen.player.hitId = 202;
                    }
                    resetLetterbox();
                    changeState(4);
                }
                break;
            case 2:
            case 24:
                speedX >>= 1;
                speedY >>= 1;
                z2 = false;
                z = false;
                if (!animDone() && canMove()) {
                    break;
                }
                GameScreen.handleKey(12);
                break;
            case 20:
                if (burstPending) {
                    if (subState == 5) {
                        for (int i = 0; i < 5; i++) {
                            spawnBubble(true);
                        }
                    }
                    effectActive = true;
                    effectTime = 999;
                    if (subState <= 10) {
                        effectLeft = true;
                        effectRight = true;
                    } else {
                        effectLeft = false;
                        effectRight = false;
                        effectDecay = 100;
                    }
                }
                if (animDone()) {
                    effectActive = false;
                    effectDecay = -1;
                    burstPending = false;
                    changeState(4);
                }
                break;
            case 21:
                GameScreen.letterboxTarget = 20;
                if (animDone()) {
                    effectActive = true;
                    effectLeft = true;
                    effectRight = true;
                    effectTime = 999;
                    changeState(22);
                }
                if (GameScreen.isHeld(4112)) {
                    if (speedX > -1501) {
                        speedX -= 563;
                    }
                    if (speedX < -1501) {
                        speedX = -1501;
                    }
                    z2 = false;
                    facingLeft = false;
                }
                if (GameScreen.isHeld(8256)) {
                    if (speedX < 1501) {
                        speedX += 563;
                    }
                    if (speedX > 1501) {
                        speedX = 1501;
                    }
                    z2 = false;
                    facingLeft = false;
                }
                break;
            case 22:
                GameScreen.letterboxTarget = 20;
                if (animDone()) {
                    effectActive = true;
                    effectLeft = false;
                    effectRight = false;
                    effectTime = 999;
                    effectDecay = 100;
                    changeState(23);
                }
                if (GameScreen.isHeld(4112)) {
                    if (speedX > -1501) {
                        speedX -= 563;
                    }
                    if (speedX < -1501) {
                        speedX = -1501;
                    }
                    z2 = false;
                    facingLeft = false;
                }
                if (GameScreen.isHeld(8256)) {
                    if (speedX < 1501) {
                        speedX += 563;
                    }
                    if (speedX > 1501) {
                        speedX = 1501;
                    }
                    z2 = false;
                    facingLeft = false;
                }
                break;
            case 23:
                GameScreen.letterboxTarget = 20;
                if (animDone()) {
                    effectActive = true;
                    effectLeft = false;
                    effectRight = false;
                    effectTime = 999;
                    changeState(25);
                }
                if (GameScreen.isHeld(4112)) {
                    if (speedX > -1501) {
                        speedX -= 563;
                    }
                    if (speedX < -1501) {
                        speedX = -1501;
                    }
                    z2 = false;
                    facingLeft = false;
                }
                if (GameScreen.isHeld(8256)) {
                    if (speedX < 1501) {
                        speedX += 563;
                    }
                    if (speedX > 1501) {
                        speedX = 1501;
                    }
                    z2 = false;
                    facingLeft = false;
                }
                break;
            case 25:
                GameScreen.letterboxTarget = 20;
                if (animDone()) {
                    effectActive = false;
                    effectDecay = -1;
                    changeState(4);
                }
                break;
            case 26:
                GameScreen.letterboxTarget = 20;
                if (animDone()) {
                    subState = anim.frameCount(state) - 2;
                }
                break;
            case 28:
                GameScreen.letterboxTarget = 20;
                if (animDone()) {
                    changeState(29);
                }
                break;
            case 29:
                GameScreen.letterboxTarget = 20;
                if (animDone()) {
                    changeState(26);
                }
                break;
            default:
                break;
        }
        // Without horizontal input, speed decays by 563 per frame down to zero.
        if (z2) {
            if (speedX > 563) {
                speedX -= 563;
            } else if (speedX < -563) {
                speedX += 563;
            } else {
                speedX = 0;
            }
        }
        // Without vertical input, speed eases toward the scroll bonus in steps of 528.
        if (z) {
            if (speedY > 528 + GameScreen.bonus) {
                speedY -= 528;
            } else if (speedY < -528 + GameScreen.bonus) {
                speedY += 528;
            } else {
                speedY = GameScreen.bonus;
            }
        }
        if (attached != null) {
            attached.facingLeft = facingLeft;
            attached.objFlags = objFlags;
            // The attached sprite copies the actor's motion 14 pixels to the right.
            attached.posX = posX + 14;
            attached.state = state;
            attached.subState = subState;
            attached.posY = posY;
            attached.speedX = speedX;
            attached.speedY = speedY;
            attached.accelX = accelX;
            attached.accelY = accelY;
        }
    }

    private void spawnBubble(boolean big) {
        if (big) {
            spawnSprite(24, 44, 7, hitId - 1);
        } else {
            spawnSprite(24, 44, 6, hitId - 1);
        }
        scratch.facingLeft = false;
        scratch.posX = posX;
        scratch.posY = box[1] - 3;
        scratch.fromX = posX;
        scratch.toX = posX;
        scratch.fromY = scratch.posY;
        if (big) {
            scratch.toX = GameScreen.cameraX + GameCanvas.rand(51, 125);
            scratch.toY = GameScreen.cameraY + GameCanvas.rand(75, 145);
            // The big bubble reaches its random target in 10 frames.
            scratch.speedX = (scratch.toX - scratch.fromX << 8) / 10;
            scratch.speedY = (scratch.toY - scratch.fromY << 8) / 10 + GameScreen.bonus;
            scratch.countdown = 10;
        } else {
            scratch.toY = scratch.posY - 68;
            scratch.speedX = 0;
            scratch.speedY = -2640 + GameScreen.followDelay;
        }
        scratch.refreshBox();
        scratch.objFlags |= 0x10;
        scratch.owner = this;
        scratch.visible = false;
        GameScreen.addObject(scratch);
    }

    static boolean isSupported() {
        // Supported means on ground or linked to kind 51 or 15.
        if (!onGround && (linked == null || linked.kind == 43 || linked.kind != 51 && linked.kind != 15)) {
            return false;
        }
        return true;
    }
}
