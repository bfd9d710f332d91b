/**
 * Drives the hero: each frame updateAction reads input and advances a state machine keyed on the
 * inherited state number, while flying stages use updateFlying instead. Intent flags (wantsJump,
 * wantsGrab and the like) are cleared each frame, set by state cases and tryStand, and read by the
 * post-switch block for grapples, attacks, hops and ledge grabs. Targets live in static fields
 * refreshed by updateTargets and read by the shot, grab and rope code. Grappling runs startGrapple
 * once, then updateRope flies the rope out and moveRope swings or reels the hero. Health is the
 * shared heroHealth[1].
 */
public final class PlayerSprite extends Actor {
    public static Actor anchor;
    /**
     * Actor the hero touches while falling. In the falling states, over a type 3 cell, a kind 51
     * contact with the hero below its bounds[3] starts restart state 147.
     */
    public static Actor contact;
    /**
     * Read when spawnMode is 1: the hero is placed at this actor's bounds edge and copies its
     * facing before entering state 315.
     */
    public static Actor guard;
    /**
     * One-shot link. State 22 clears hero mode bit 8, sets waitTimer to 100 and nulls this on the
     * first frame it sees it set.
     */
    public static Actor pendingLink;
    /**
     * Effect spawned by state 317 on impact. When its last frame plays it is removed from the
     * screen and nulled, and the hero enters state 50.
     */
    public static Actor hazard;
    /**
     * Enemy or object picked by updateTargets, at most 183 distance units away. Shots, the 270/271
     * struggle and the kind 11 grapple path act on it.
     */
    public static Actor aimTarget;
    /**
     * Enemy ahead of the hero picked by updateTargets. isFrontTargetNear tests it to block hops
     * and to start state 6.
     */
    public static Actor frontTarget;
    /**
     * The actor held in state 203. Key 65568 sets it down 7 px behind the hero and nulls this.
     */
    public static Actor carried;
    /**
     * Forced back to true every frame outside state 43. State 295 clears it when it runs into a
     * wall.
     */
    public static boolean modeIconsShown = true;
    /**
     * Set when states 146 and 147 restart the level. While it is set, the default state case calls
     * neither tryStand nor startFall.
     */
    public static boolean jumped = false;
    /**
     * -1 means none. Values 0 and 1 choose how the falling states place the hero once the exitY
     * test passes.
     */
    public static int spawnMode = -1;
    /**
     * Horizontal speed for states 149 and 156. A value of 0 in state 149 means 750 toward the
     * facing side, and 149 resets it to 0 on its last frame.
     */
    public static int launchSpeed;
    public static int savedY;
    /**
     * When nonzero, spawnMode 0 snaps posX to this value.
     */
    public static int entryX;
    /**
     * 0 means no exit line; see states 29 and 315.
     */
    public static int exitY;
    /**
     * Read once by state 90: 1 launches right at 3003 and 2 launches left at -3003, after which it
     * is reset to 0.
     */
    public static int teleportMode = 0;
    /**
     * While set, state 317 keeps a kind 1 marker child 41 px above the hero. When it is cleared
     * the link is dropped.
     */
    public static boolean wantsMove = false;
    /**
     * Stops updateAction right after the freeMove check.
     */
    public static boolean halted = false;
    /**
     * Either this or a nonzero hitFlag blocks damage. isInvulnerable and damage both test them.
     */
    public static boolean invincible = false;
    /**
     * Frames of post-hit invulnerability, set to 10 by a nonfatal hit and counted down by
     * tickTimers. State 267 holds it at 100.
     */
    public static int hitFlash = 0;
    /**
     * Damage taken from sources other than kind 61, indexed by GameScreen.difficulty (0 to 2).
     */
    static final int[] hurtDamage = {5, 10, 15};
    /**
     * Swing chain for checkCombo: states 67, 68, 69, 112; minimum frames 6, 5, 100, 100; key 65568
     * for every entry.
     */
    private static int[] swingCombo = new int[]{67, 68, 69, 112, 6, 5, 100, 100, 65568, 65568, 65568, 65568};
    /**
     * Kick chain for checkCombo: states 112 to 115; minimum frames 9, 5, 5, 100; key 65568 for
     * every entry.
     */
    private static int[] kickCombo = new int[]{112, 113, 114, 115, 9, 5, 5, 100, 65568, 65568, 65568, 65568};
    /**
     * Set by checkCombo once the current attack reaches its minimum frame, which lets the attack
     * case end the attack before its last frame.
     */
    private boolean hitting = false;
    /**
     * When set, updateAction moves the hero by whole tiles with no physics and skips every other
     * step.
     */
    public static boolean freeMove = false;
    /**
     * Reference y for fall damage; land measures the drop as posY minus this value.
     */
    public static int baseline;
    /**
     * Consecutive frames spent at the fall-speed cap of 3520.
     */
    private static int cappedFallFrames;
    /**
     * Frames spent walking in state 12, reset by tryWalk when 12 is newly entered. Ledge handling
     * needs more than 2, and tryStand's skid needs at least 4.
     */
    private static int walkTicks;
    /**
     * The wants flags and attackReady are cleared near the start of each updateAction frame, set
     * by state cases and tryStand, and read in the post-switch block. They do not carry over
     * between frames.
     */
    private static boolean wantsLedge;
    private static boolean wantsHop;
    private static boolean wantsClimb;
    private static boolean wantsDrop;
    public static boolean attackReady;
    private static boolean wantsGrab;
    private static boolean wantsBlock;
    private static boolean wantsJump;
    private static boolean wantsSwing;
    /**
     * A pending turn-and-launch. The post-switch block applies pendingFacing, enters state 148,
     * clears this and ends the frame.
     */
    public static boolean flipPending;
    public static boolean pendingFacing;
    public static boolean holdFlag;
    /**
     * Set on entering state 90 and cleared whenever state 12 runs.
     */
    public static boolean warped;
    /**
     * Blocks attacks and hops in the post-switch block, and blocks the flying-stage controls.
     */
    public static boolean controlsLocked;
    /**
     * Angle change per frame while reeling on the rope: 8 degrees expressed in GameCanvas.fullTurn
     * units.
     */
    private int angleStep = 8 * GameCanvas.fullTurn / 360;
    /**
     * Rope angle in GameCanvas units. At halfTurn, placeOnRope puts the hero directly below the
     * pivot.
     */
    private int angle = 0;
    /**
     * Offset from the hero's hitBox origin to the anchor, set by startGrapple, which replaces a dx
     * of 0 with 1.
     */
    private int dx = 0;
    private int dy = 0;
    /**
     * Rope length in pixels from the pivot to the hero.
     */
    private int radius = 0;
    /**
     * Per-frame pivot motion while the rope flies out; steps counts the frames left.
     */
    private int stepX = 0;
    private int stepY = 0;
    private int steps = 0;
    /**
     * Reel speed in 1/256-pixel units. Shifting right by 8 gives whole pixels, so 3520 reels 13 px
     * per frame.
     */
    private int swingSpeed = 3520;
    /**
     * Current direction in the pendulum phase, flipped at each arc limit.
     */
    private boolean swingDir = facingLeft;
    /**
     * Anchor the rope uses this frame, chosen afresh by updateRope and moveRope.
     */
    public static Actor swingTarget = null;
    /**
     * Rope endpoints drawn by drawRopeLine. The start sits at the hero; the pivot flies toward the
     * anchor and then stays on it.
     */
    private int pivotX = 0;
    private int pivotY = 0;
    private int startX = 0;
    private int startY = 0;
    /**
     * Half-width of the pendulum arc around halfTurn, in angle units. Anchors with params[0] 1
     * shrink it by one unit each frame.
     */
    private int swingLimit = 0;
    /**
     * Pendulum phase for anchors with params[0] 1 and 2: 0 reels in, 1 swings, 2 drops.
     */
    private int swingPhase = 0;
    /**
     * Shot damage by difficulty; the charged shot doubles it.
     */
    public static final int[] attackPower = {15, 10, 5};
    /**
     * A kind 11 blocker can be grabbed only when its health is at or below this value for the
     * current difficulty.
     */
    public static final int[] grabThreshold = {15, 10, 5};
    /**
     * Active weapon mode as a single bit (1, 2, 4 or 8). setMode accepts 0 or a bit present in
     * itemFlags.
     */
    public static int inputMode;
    /**
     * Bitmask of unlocked modes. Bit 4 also enables grappling, and bit 8 makes state 295 request
     * mode 8.
     */
    public static int itemFlags;
    /**
     * Aim animation step advanced by tryAimUpdate. Shot damage is power times hitStep over 6, and
     * only steps above 3 deal damage.
     */
    public int hitStep = 0;
    /**
     * Ticks spent on the current aim step.
     */
    private int animCounter = 0;
    /**
     * Reticle point: the target's center x and 10 px above its middle. Hit effects spawn here.
     */
    public int aimX = 0;
    public int aimY = 0;
    // The kind 11 actor in front that states 183 and 184 grab (the grapple point in reach is
    // Actor.hookTarget).
    public Actor blocker;
    public static Actor nextActor;
    // A fall ends below this y (0 = none); set when jumping off a kind 51 platform.
    public int fallLimitY;
    /**
     * Struggle meter for state 271. It starts at 10, and the struggle ends when it goes below 0 or
     * reaches 20.
     */
    public int grabTicks;
    /**
     * While this is above 0 on the hero, the attack lunges in steerAvoid keep zero speed.
     */
    public int pauseTimer;
    /**
     * Tag passed to GameScreen.addBonus when a grab or struggle succeeds.
     */
    public int bonusTag;
    /**
     * While set: crouch movement uses 199, tryStand holds on key 16398, no attack starts, and the
     * mode 0x100 timer runs only with hero mode bit 8.
     */
    public boolean swimming;
    public int lives;
    public boolean powered;
    // Flying stages: level end, input lock, scroll stream and the burst effect.
    public boolean levelEnded;
    public boolean inputLocked;
    public boolean streamActive;
    /**
     * Multiplier on the scroll velocity while controls are locked and the stream is on, at depth
     * 210 or more.
     */
    public int streamFactor;
    public boolean burstPending;
    public boolean effectActive;
    public boolean effectLeft;
    public boolean effectRight;
    public int effectDecay;
    public int effectTime;
    public int effectStrength;
    /**
     * Base from which updateFlying derives followDelay.
     */
    public int driftBase;
    /**
     * A nonzero value blocks the followDelay update in updateFlying.
     */
    public static int coinsFlag;
    /**
     * Added to the rising speed of small bubbles; updateFlying sets it to half of driftBase.
     */
    public static int followDelay;
    /**
     * Index copied to GameScreen.activeIndex on restart when hasCheckpoint is true.
     */
    public static int savedPoint;
    /**
     * Frames since the last small bubble. Holding fire spawns one once this reaches 10.
     */
    public static int bubbleTimer;

    PlayerSprite() {
    }

    /**
     * Hands the spawn parameters to Actor. The actor's params[0] and params[1] later serve as the
     * mode 0x10 and 0x100 timers.
     */
    PlayerSprite(short[] params) {
        super(params);
    }

    /**
     * Starts a fall with the given vertical speed: applyAlignment with state 43, a 7 px drop,
     * gravity 1056, and no platform under the hero. Most callers pass 0; the ledge-hang drop
     * passes 1760 to start faster.
     */
    public final void startFall(int velocity) {
        applyAlignment(43, 32);
        posY += 7;
        velocityY = velocity;
        accelY = 1056;
        platform = null;
    }

    /**
     * Applies a hurt from aimTarget through tryHurtBy.
     */
    public static boolean tryHurtByAimTarget() {
        return tryHurtBy(aimTarget);
    }

    /**
     * Returns true whenever cooldown is 0 and the hero is not invulnerable, even when the hero is
     * already dead and takes no damage; false means the hit was absorbed. Kind 61 sources deal
     * their damageOf amount, cut to a third in hero state 6 (10 becomes 3). Other sources deal
     * hurtDamage for the difficulty.
     */
    public static boolean tryHurtBy(Actor interactableActor) {
        if (cooldown == 0 && !isInvulnerable()) {
            if (!isDead()) {
                if (interactableActor != null && interactableActor.kind == 61) {
                    int damage = interactableActor.damageOf();
                    if (GameScreen.hero.state == 6) {
                        damage /= 3;
                    }
                    damage(damage);
                } else {
                    damage(hurtDamage[GameScreen.difficulty]);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Tries the swing chain first, then the kick chain; the first table that matches queues the
     * next attack or marks the current one as ready to end.
     */
    private void queueCombo() {
        if (checkCombo(swingCombo, true)) {
            return;
        }
        if (checkCombo(kickCombo, false)) {
            return;
        }
    }

    // Table layout: states, then minimum sub-states, then required keys, one third each.
    private boolean checkCombo(int[] table, boolean isSwingCombo) {
        // With 12 entries, len is 4: states sit at indices 0 to 3, minimum frames at 4 to 7, and
        // keys at 8 to 11.
        int len = table.length / 3;
        int i = 0;
        // Only the first len - 1 entries are scanned, because a match queues table[i + 1], the
        // next state in the chain.
        while (i < len - 1) {
            // On the swing table the scan gives up two entries early, so only indices 0 and 1 are
            // checked there.
            if (isSwingCombo && i >= len - 2) {
                return false;
            }
            // With nothing queued, an entry matches only in its own state and only with its key
            // pressed. Once bounceCode is set, the first entry matches without any test.
            if (bounceCode == -1 && (state != table[i] || !GameScreen.isKeyPressed(table[i + (len << 1)]))) {
                i++;
                continue;
            }
            hitting = false;
            // hitting turns true once the animation has reached the entry's minimum frame, so the
            // attack case may cut to the queued move early.
            if (frame >= table[i + len]) {
                hitting = true;
            }
            // The next state is queued only before the minimum frame. Example: in state 67 with
            // key 65568 pressed at frame 2 (below 6), bounceCode becomes 68.
            if (bounceCode == -1 && !hitting) {
                bounceCode = table[i + 1];
            }
            return true;
        }
        return false;
    }

    /**
     * Grabs a ledge ahead at head height. row rounds the box top to the nearest tile row, and col
     * is the column 3 px past the facing edge. The grab needs a cell of 19 or more there with an
     * empty cell above it, the hero's own column open from one row above to two rows below, and no
     * state 61 just before. On success the hero snaps to the tile edge one pixel above the row and
     * enters hang state 60. Example: facing right with bounds[1] 47 and bounds[2] 78 gives row 2
     * and col 4, so posX becomes 80 and posY 39.
     */
    private boolean tryLedgeJumpUp() {
        // Tiles are 20 pixels; adding 10 rounds the top edge to the nearest row.
        int row = (bounds[1] + 10) / 20;
        int col;
        int openCol;
        if (facingLeft) {
            col = (bounds[0] - 3) / 20;
            openCol = col + 1;
        } else {
            col = (bounds[2] + 3) / 20;
            openCol = col - 1;
        }
        if (cellType(col, row) >= 19 && previousAction != 61 && cellType(col, row - 1) <= 0 && cellType(openCol, row) <= 0 && cellType(openCol, row - 1) <= 0
                && cellType(openCol, row + 1) <= 0 && cellType(openCol, row + 2) <= 0) {
            posX = facingLeft ? col * 20 + 20 : col * 20;
            posY = row * 20 - 1;
            setAction(60);
            return true;
        }
        return false;
    }

    /**
     * Works like tryLedgeJumpUp but probes farther out: the column 20 px past the edge, plus one
     * more column when facing right. A type 21 cell only snaps the position. Other solid cells
     * clear input and enter state 61 with counter 10, which state 61 counts down before dropping.
     */
    private boolean tryLedgeJumpDown() {
        int row = (bounds[1] + 10) / 20;
        int col;
        int openCol;
        if (facingLeft) {
            col = (bounds[0] - 20) / 20;
            openCol = col + 1;
        } else {
            col = (bounds[2] + 20) / 20 + 1;
            openCol = col - 1;
        }
        int tile;
        if ((tile = cellType(col, row)) >= 19 && cellType(col, row - 1) <= 0 && cellType(openCol, row) <= 0 && cellType(openCol, row - 1) <= 0
                && cellType(openCol, row + 1) <= 0 && cellType(openCol, row + 2) <= 0) {
            posX = facingLeft ? col * 20 + 20 : col * 20;
            posY = row * 20 - 1;
            if (tile != 21) {
                GameScreen.clearKeyState();
                setAction(61);
                counter = 10;
            }
            return true;
        }
        return false;
    }

    /**
     * Hangs the hero from the edge it stands on. Moving right onto an empty bottom cell with type
     * 19 behind flips the hero to face left and snaps to the cell's left side; the mirrored case
     * faces right. Standing still on type 19 with key 33024 held turns the hero toward whichever
     * neighbour is empty. Each success freezes motion and enters state 63 through applyAlignment;
     * otherwise the method returns false.
     */
    private boolean tryHangFromEdge() {
        if (velocityX > 0 && leftOfBottomTile == 19 && bottomTile == 0) {
            facingLeft = true;
            // Integer division snaps to the tile's left edge, so posX 87 becomes 80.
            posX = posX / 20 * 20;
        } else if (velocityX < 0 && rightOfBottomTile == 19 && bottomTile == 0) {
            facingLeft = false;
            posX = posX / 20 * 20 + 20;
        } else {
            if (velocityX != 0 || bottomTile != 19 || !GameScreen.isKeyHeld(33024)) {
                return false;
            }
            if (leftOfBottomTile == 0) {
                facingLeft = false;
            }
            if (rightOfBottomTile == 0) {
                facingLeft = true;
            }
            posX = posX / 20 * 20 + (facingLeft ? 20 : 0);
        }
        accelY = 0;
        velocityY = 0;
        velocityX = 0;
        applyAlignment(63, 16385);
        return true;
    }

    /**
     * True only in weapon modes 1 and 2, and only in the listed attack and grab states. tryAttack
     * refuses to start a new attack while this holds.
     */
    public static boolean isHeroAttacking() {
        if (inputMode != 1 && inputMode != 2) {
            return false;
        }
        switch (GameScreen.hero.state) {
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

    /**
     * Airborne states. For any of them, startGrapple picks the aerial pose 292.
     */
    public static boolean isAirState(int state) {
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

    /**
     * States in which updateAction clears fallLimitY.
     */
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

    /**
     * Passed to resolveCollisions. It is true for every state up to 43 and for the listed jump,
     * attack and rope states, and false for all other states above 43.
     */
    private boolean canFall() {
        if (state > 43 && state != 150 && (state < 67 || state > 69) && state != 199 && state != 216 && state != 217 && state != 298
                && (state < 259 || state > 266) && state != 20 && state != 49 && state != 243) {
            return false;
        }
        return true;
    }

    public final void attachToPartner() {
        alignTo(platform);
    }

    /**
     * Centers the hero on a kind 43 actor in state 1 or 4; any other actor, or null, leaves the
     * position alone. The + binds before >>, so hitBox[0] 100 and hitBox[2] 140 give 120.
     */
    public final void alignTo(Actor other) {
        if (other != null && other.kind == 43 && (other.state == 1 || other.state == 4)) {
            other.computeBounds();
            posX = other.hitBox[0] + other.hitBox[2] >> 1;
            posY = other.hitBox[1] + other.hitBox[3] >> 1;
        }
    }

    // Per-frame player logic: input, state machine, targeting and jump handling. Actor.update
    // runs it as the hero's behaviour (kind 0), after the motion step.
    final void updateAction() {
        // Actor.update runs none of this while a game object (a level script) exists and the
        // player lacks flag 0x200.
        // The freeMove mode ignores physics and moves 20 pixels per frame along one axis, with
        // left taking priority over right, up and down.
        if (freeMove) {
            velocityY = 0;
            velocityX = 0;
            if (GameScreen.isKeyPressed(4112) || GameScreen.isKeyHeld(4112)) {
                posX -= 20;
            } else if (GameScreen.isKeyPressed(8256) || GameScreen.isKeyHeld(8256)) {
                posX += 20;
            } else if (GameScreen.isKeyPressed(16388) || GameScreen.isKeyHeld(16388)) {
                posY -= 20;
            } else if (GameScreen.isKeyPressed(33024) || GameScreen.isKeyHeld(33024)) {
                posY += 20;
            }
            return;
        }
        if (halted) {
            return;
        }
        // Flying stages (type 3) run their own per-frame logic.
        if (GameScreen.levelModes[GameScreen.levelIndex] == 3) {
            updateFlying();
            return;
        }
        // When the auxiliary actor exists, it gets its menu tick every frame before the hero logic
        // runs.
        if (GameScreen.auxActor != null) {
            GameScreen.auxActor.tickMenu();
        }
        // Mode bits 0x100 and 0x10 alternate. Under 0x100, a params[1] of 120 or more switches to
        // 0x10. Otherwise params[1] drops by one per frame, unless the hero is swimming without
        // hero bit 8, and it never goes below 0.
        if ((mode & 0x100) != 0) {
            if (params[1] >= 120) {
                mode &= ~0x100;
                mode |= 0x10;
            }
            if (!swimming || (GameScreen.hero.mode & 8) != 0) {
                params[1]--;
            }
            if (params[1] <= 0) {
                params[1] = 0;
            }
        }
        // Under 0x10, params[0] is refilled to 3000 when it is empty and drained by
        // GameCanvas.frameTime each frame. Once it is spent the hero returns to 0x100; with a
        // frameTime of 50 this lasts 60 frames.
        if ((mode & 0x10) != 0) {
            if (params[0] <= 0) {
                params[0] = 3000;
            }
            params[0] -= GameCanvas.frameTime;
            if (params[0] <= 0) {
                mode &= ~0x10;
                mode |= 0x100;
            }
        }
        // This reads as (below a nonzero fallLimitY) or (in a stop state); either case clears the
        // limit.
        if (fallLimitY != 0 && posY > fallLimitY || isStopState(state)) {
            fallLimitY = 0;
        }
        // cooldown is the post-hit window that tryHurtBy and damage share; damage sets it.
        if (cooldown > 0) {
            cooldown--;
        }
        tickTimers();
        // While health is 0, state 50 is forced every frame until the death animation ends.
        if (isDead()) {
            setAction(50);
        }
        // Falling speed is capped at 3520; cappedFallFrames counts consecutive frames spent at the cap.
        if (velocityY > 3520) {
            velocityY = 3520;
            cappedFallFrames++;
        } else {
            cappedFallFrames = 0;
        }
        // Bit 1 is forced on in water (waterDepth above 0); elsewhere a status of 0 or 1 is
        // raised to 2.
        if (GameScreen.waterDepth > 0) {
            if (mode > 1) {
                mode |= 1;
            }
        } else if (mode <= 1) {
            mode = 2;
        }
        // Collision runs before the state switch, so the tile fields read below describe this
        // frame's position.
        resolveCollisions(canFall());
        // Intent flags start clear each frame; only this frame's state case or tryStand can set
        // them.
        wantsLedge = false;
        wantsHop = false;
        wantsClimb = false;
        wantsDrop = false;
        attackReady = false;
        wantsGrab = false;
        wantsBlock = false;
        wantsJump = false;
        wantsSwing = false;
        // A grab pauses the game (see the attack case). Leaving states 183, 184 and 311 resumes
        // the game and removes the grabbed blocker with health 0.
        if (GameScreen.gamePaused && state != 183 && state != 184 && state != 311) {
            GameScreen.resume();
            Actor.resetLastId();
            if (blocker != null) {
                blocker.health = 0;
                Actor.removeObject(blocker);
                blocker = null;
            }
        }
        // A blocker that is gone is forgotten, so later grab tests see null.
        if (blocker != null && blocker.isGone()) {
            blocker = null;
        }
        // Targets refresh before the switch, so states such as 268, 271 and 295 read this frame's
        // picks.
        updateTargets();
        // modeIconsShown goes back on every frame outside state 43.
        if (state != 43) {
            modeIconsShown = true;
        }
        // break stateBlock jumps to the post-switch block and skips the shared ground handling. A
        // plain break leaves the switch into that ground handling. return skips both.
        stateBlock:
        {
            switch (state) {
                // Idle and the other plain-break states go on to the ground handling after the
                // switch.
                case 0:
                    Actor.resetLastId();
                    break;
                case 1:
                case 7:
                case 11:
                case 26:
                case 79:
                    break;
                // Landing: motion stops. A jump key starts take-off 21, turning by key 2 or 8. Key
                // 94324 hands control to tryStand. The last frame ends crouched (79) under a low
                // ceiling (topTile above 12), or standing otherwise.
                case 5:
                    Actor.resetLastId();
                    mountLink = null;
                    velocityX = 0;
                    velocityY = 0;
                    accelY = 0;
                    if (GameScreen.isKeyPressed(16388) || GameScreen.isKeyPressed(2) || GameScreen.isKeyPressed(8)) {
                        if (GameScreen.isKeyPressed(2)) {
                            facingLeft = true;
                        } else if (GameScreen.isKeyPressed(8)) {
                            facingLeft = false;
                        }
                        setAction(21);
                        child = null;
                    }
                    if (GameScreen.isKeyHeld(94324)) {
                        child = null;
                        tryStand();
                        break stateBlock;
                    }
                    if (isLastFrame()) {
                        child = null;
                        setAction(topTile > 12 ? 79 : 0);
                    }
                    break stateBlock;
                // Holding key 16388 keeps this state. Its last frame freezes the hero and sets
                // flag 0x40, and return skips the post-switch block.
                case 6:
                    if (isLastFrame()) {
                        velocityY = 0;
                        velocityX = 0;
                        accelY = 0;
                        accelX = 0;
                        flags |= 0x40;
                    }
                    if (!GameScreen.isKeyHeld(16388)) {
                        setAction(0);
                    }
                    return;
                // The hero is pushed back at 1280 (5 px per frame) away from the facing side.
                // Vertical motion is zeroed each frame, so gravity does not build up.
                case 8:
                    if (frame == 1 && frameTick == 0) {
                        GameScreen.playSoundOnce(10);
                    }
                    accelY = 0;
                    velocityY = 0;
                    velocityX = 0;
                    velocityX = facingLeft ? 1280 : -1280;
                    if (isLastFrame()) {
                        flags |= 0x40;
                        if (!tryStand()) {
                            tryIdle();
                        }
                    }
                    Actor.constrain(this);
                    break stateBlock;
                case 9:
                // Slide: the speed halves every frame (3003, 1501, 750) and stops when the side
                // the hero moves toward, which is opposite the facing, holds a cell of 19 or more.
                case 10: {
                    velocityX /= 2;
                    velocityY = 0;
                    accelY = 0;
                    // A child actor is carried along on the hero's position and facing while
                    // sliding.
                    if (child != null) {
                        child.facingLeft = facingLeft;
                        child.posX = posX;
                        child.posY = posY;
                    }
                    if ((facingLeft ? maxRightTile : maxLeftTile) >= 19) {
                        velocityX = 0;
                    }
                    // At the end the hero idles in state 1, collides again without falling, and
                    // starts a fall only when no special tile or platform holds it.
                    if (isLastFrame()) {
                        grabTicks = 0;
                        clearLinked();
                        clearLinked();
                        setAction(1);
                        resolveCollisions(false);
                        if (!onSpecialTile() && platform == null) {
                            startFall(0);
                        }
                    }
                    // Coming from state 0 or 54, a one-unit downward probe lets resolveCollisions
                    // settle the hero on the ground before the speed is zeroed again.
                    if (previousAction == 0 || previousAction == 54) {
                        velocityY = 1;
                        resolveCollisions(true);
                        velocityY = 0;
                    }
                    Actor.constrain(this);
                    break stateBlock;
                }
                // Walking. canLedge first steps 20 px up and over into 74. Against a wall of type
                // 19 to 23, the wall's height in rows on the facing side picks climb 107, 108 or
                // 109. After more than 2 walking frames at a taller ledge, the hero grabs it or
                // hops at -2816.
                case 12: {
                    warped = false;
                    walkTicks++;
                    if (velocityX != 0 && topTile == 0) {
                        int step = facingLeft ? leftWallRows : rightWallRows;
                        int side = facingLeft ? maxLeftTile : maxRightTile;
                        if (canLedge()) {
                            accelX = 0;
                            velocityX = 0;
                            posY = bounds[1];
                            posX += facingLeft ? -20 : 20;
                            setAction(74);
                            return;
                        }
                        if (side >= 19 && side < 24) {
                            if (step == 1) {
                                velocityX = 0;
                                velocityY = 0;
                                setAction(107);
                                break stateBlock;
                            }
                            if (step == 2) {
                                velocityX = 0;
                                velocityY = 0;
                                setAction(108);
                                break stateBlock;
                            }
                            if (step == 3) {
                                velocityX = 0;
                                velocityY = 0;
                                setAction(109);
                                break stateBlock;
                            }
                            if (walkTicks > 2 && isAtLedge()) {
                                if (tryLedgeJumpUp()) {
                                    accelY = 0;
                                    velocityY = 0;
                                    velocityX = 0;
                                    break stateBlock;
                                }
                                setAction(33);
                                velocityX = 0;
                                velocityY = -2816;
                                break stateBlock;
                            }
                        }
                    }
                    // Walking ends with a plain break into the ground handling, which runs
                    // tryStand again.
                    Actor.resetLastId();
                    break;
                }
                // Airborne fall states. They arm the jump, ledge, grab and swing intents, and
                // state 43 loses its horizontal drift against a wall.
                case 16:
                case 35:
                case 43:
                case 150:
                case 252:
                    Actor.constrain(this);
                    wantsJump = true;
                    wantsLedge = true;
                    wantsGrab = true;
                    wantsSwing = true;
                    if (state == 43 && isBlockedAhead()) {
                        accelX = 0;
                        velocityX = 0;
                    }
                    if (inputMode == 4) {
                        attackReady = true;
                    }
                    if (state == 43 && isLastFrame()) {
                        flags |= 0x40;
                    }
                    // Over a type 3 cell the hero skips landing and may start restart state 147.
                    // That happens below a kind 51 contact, below fallLimitY with no contact, or
                    // with neither a contact nor a limit.
                    if (aboveBottomTile == 3) {
                        if (contact != null && contact.kind == 51 && posY > contact.bounds[3] || fallLimitY > 0 && posY > fallLimitY && contact == null
                                || contact == null && fallLimitY == 0) {
                            setAction(147);
                            fallLimitY = 0;
                        }
                        break stateBlock;
                    }
                    // Ground under or just below the feet (type 12 or more, 5 or 4) lands the
                    // hero; type 4 lands into a hang.
                    if (bottomTile >= 12 && aboveBottomTile >= 12 && aboveBottomTile != 23 || bottomTile >= 12 || belowTile >= 12 || bottomTile == 5 || belowTile == 5
                            || bottomTile == 4 || belowTile == 4) {
                        land(bottomTile == 4 || belowTile == 4);
                        break stateBlock;
                    }
                    accelY = 1056;
                    // A spawn mode is applied once above exitY, or at once when exitY is 0.
                    if (spawnMode != -1 && (exitY != 0 && posY < exitY || exitY == 0)) {
                        // Mode 0 re-enters state 29. Mode 1 lines the hero up on the guard's edge
                        // on the side it faces and enters 315.
                        if (spawnMode == 0) {
                            applyAlignment(29, 32);
                        } else if (spawnMode == 1) {
                            if (guard != null) {
                                posX = guard.bounds[0];
                            }
                            computeBounds();
                            setAction(315);
                            if (guard != null) {
                                facingLeft = guard.facingLeft;
                                if (facingLeft) {
                                    posX = guard.bounds[2];
                                } else {
                                    posX = guard.bounds[0];
                                }
                            }
                        }
                        // Either mode then drops at a steady 1056 with no gravity, and mode 0
                        // takes entryX when it is set.
                        velocityX = 0;
                        if (entryX != 0 && spawnMode == 0) {
                            posX = entryX;
                        }
                        velocityY = 1056;
                        accelY = 0;
                    } else if (isBlockedAhead() && (GameScreen.isKeyHeld(2) || GameScreen.isKeyPressed(2) || GameScreen.isKeyHeld(8) || GameScreen.isKeyPressed(8)
                            || GameScreen.isKeyHeld(16388) || GameScreen.isKeyPressed(16388))) {
                        // A wall jump needs linkId set by an earlier jump press, no ledge
                        // block and a tile 20 on the facing side.
                        if (wantsJump && linkId != 0 && !headBumped && (!facingLeft ? maxRightTile == 20 : maxLeftTile == 20)) {
                            linkId = 0;
                            accelY = 0;
                            accelX = 0;
                            velocityY = 0;
                            velocityX = 0;
                            if (facingLeft) {
                                posX = bounds[0] / 20 * 20 + 1;
                            } else {
                                posX = bounds[2] / 20 * 20 + 20 - 1;
                            }
                            spawn(8, 5, 17, 201);
                            spawned.facingLeft = facingLeft;
                            spawned.fixedX = posX << 8;
                            spawned.fixedY = posY << 8;
                            spawned.posX = posX;
                            spawned.posY = posY;
                            spawned.accelY = 0;
                            spawned.accelX = 0;
                            spawned.velocityY = 0;
                            spawned.velocityX = 0;
                            spawned.computeBounds();
                            spawned.flags = 512;
                            GameScreen.addObject(spawned);
                            setAction(101);
                            break stateBlock;
                        }
                        // Against a wall without a wall jump, horizontal speed is cut to 375
                        // toward the same side.
                        if (velocityX != 0) {
                            velocityX = velocityX > 0 ? 375 : -375;
                        }
                    }
                    // The other fall states become 35 once their animation ends.
                    if (state != 43 && state != 150 && state != 35 && state != 29 && state != 252 && isLastFrame()) {
                        setAction(35);
                    }
                    break stateBlock;
                // Crouch before a leap: held still, then state 18 with 1501 forward and -3520 up.
                case 17:
                    velocityY = 0;
                    velocityX = 0;
                    if (isLastFrame()) {
                        setAction(18);
                        velocityX = facingLeft ? -1501 : 1501;
                        velocityY = -3520;
                    }
                    break stateBlock;
                // Jump states share code by fall-through. Only 22 handles pendingLink. 22, 18, 19,
                // 23 and 36 arm wantsJump. All of them, together with 20, 24, 25, 157 and 215, arm
                // ledge, grab and swing.
                case 22:
                    if (pendingLink != null) {
                        GameScreen.hero.mode &= ~8;
                        GameScreen.hero.waitTimer = 100;
                        pendingLink = null;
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
                    wantsLedge = true;
                    wantsGrab = true;
                    wantsSwing = true;
                    if (inputMode == 4) {
                        attackReady = true;
                    }
                    accelY = 1056;
                    if (state == 22 && isLastFrame()) {
                        flags |= 0x40;
                    }
                    // Launch speeds are set on the first tick of frame 1 (except in 19 and 23),
                    // and state 215 also gets them on any frame with zero vertical speed.
                    // Horizontally, 20 and 215 go backward at 1501, 25 backward at 750, 24
                    // straight up, and the rest, 36 included, forward at 1501. Vertically, 215
                    // gets -4576; 20 and 36 get -3520; the others get -3520, halved on a kind 51
                    // platform.
                    if (frame == 1 && frameTick == 0 && state != 19 && state != 23 || state == 215 && velocityY == 0) {
                        if (state == 20) {
                            velocityX = facingLeft ? 1501 : -1501;
                        } else if (state == 25) {
                            velocityX = facingLeft ? 750 : -750;
                        } else if (state == 36) {
                            velocityX = facingLeft ? -1501 : 1501;
                        } else if (state == 24) {
                            velocityX = 0;
                        } else if (state == 215) {
                            velocityX = facingLeft ? 1501 : -1501;
                        } else {
                            velocityX = facingLeft ? -1501 : 1501;
                        }
                        if (state != 20 && state != 36) {
                            if (state == 215) {
                                velocityY = -4576;
                            } else if (platform != null && platform.kind == 51) {
                                velocityY = -1760;
                            } else {
                                velocityY = -3520;
                            }
                        } else {
                            velocityY = -3520;
                        }
                    }
                    if (isBlockedAhead()) {
                        // Wall jump off a type 20 wall. It needs linkId armed by a jump key on an
                        // earlier frame, or state 215 with the wall behind it, and no head bump.
                        // The hero snaps one pixel inside the wall's tile edge, the effect made by
                        // spawn(8, 5, 17, 201) is added there, and state 101 starts the kick-off.
                        if ((wantsJump && linkId != 0 && (!facingLeft ? maxRightTile == 20 : maxLeftTile == 20)
                                || state == 215 && (facingLeft ? maxRightTile == 20 : maxLeftTile == 20)) && !headBumped) {
                            linkId = 0;
                            accelY = 0;
                            accelX = 0;
                            velocityY = 0;
                            velocityX = 0;
                            if (state == 215) {
                                facingLeft = !facingLeft;
                            }
                            if (facingLeft) {
                                // (bounds[0] + 20) / 20 * 20 + 1: a left edge of 47 gives 61, one
                                // pixel into the next column.
                                posX = (bounds[0] + 20) / 20 * 20 + 1;
                            } else {
                                posX = (bounds[2] - 20) / 20 * 20 + 20 - 1;
                            }
                            spawn(8, 5, 17, 201);
                            spawned.facingLeft = facingLeft;
                            spawned.fixedX = posX << 8;
                            spawned.fixedY = posY << 8;
                            spawned.posX = posX;
                            spawned.posY = posY;
                            spawned.accelY = 0;
                            spawned.accelX = 0;
                            spawned.velocityY = 0;
                            spawned.velocityX = 0;
                            spawned.computeBounds();
                            spawned.flags = 512;
                            GameScreen.addObject(spawned);
                            setAction(101);
                            break stateBlock;
                        }
                        if (state == 25 || state == 15 || state == 19) {
                            velocityX = velocityX > 0 ? 375 : -375;
                        }
                    }
                    // Checks the cell above the head, so a jump into a ceiling turns into a fall.
                    tryJumpStep();
                    // The hero can land here only on the way down. State 215 instead falls and
                    // turns around when there is no ground.
                    if (velocityY > 0) {
                        if (bottomTile >= 12 && aboveBottomTile >= 12 && aboveBottomTile != 23 || bottomTile >= 12 || belowTile >= 12 || bottomTile == 5 || belowTile == 5) {
                            land(false);
                        } else if (state == 215) {
                            startFall(0);
                            facingLeft = !facingLeft;
                        }
                    }
                    // Jumps other than 215 and 22 end with a fall and a falling collision pass.
                    if (isLastFrame() && state != 215 && state != 22) {
                        startFall(0);
                        resolveCollisions(true);
                    }
                    // Switches 22 to 23 at the apex: when this frame's gravity would bring the
                    // speed to 0 or more, for example -500 plus 1056.
                    if (state == 22 && velocityY < 0 && velocityY + accelY >= 0) {
                        setAction(23);
                    }
                    Actor.constrain(this);
                    break stateBlock;
                // Take-off: held still until the last frame (at once for 233), then state 22 with
                // -3520 up (-1760 from a kind 51 platform) and 1501 forward (750 from an open kind
                // 43 platform).
                case 21:
                case 233:
                    velocityY = 0;
                    velocityX = 0;
                    if (isLastFrame() || state == 233) {
                        setAction(22);
                        if (platform != null && platform.kind == 51) {
                            velocityY = -1760;
                        } else {
                            velocityY = -3520;
                        }
                        if (platform != null && platform.kind == 43 && platform.isOpen()) {
                            velocityX = facingLeft ? -750 : 750;
                        } else {
                            velocityX = facingLeft ? -1501 : 1501;
                        }
                    }
                    Actor.constrain(this);
                    break stateBlock;
                // The hero hangs on target; when the target is lost a fall starts.
                case 27:
                    if (target == null) {
                        startFall(0);
                    }
                    break stateBlock;
                // The hero is held in place with no speed until key 33024 drops it.
                case 28:
                case 318:
                    accelY = 0;
                    accelX = 0;
                    velocityY = 0;
                    velocityX = 0;
                    if (GameScreen.isKeyPressed(33024)) {
                        // velocityY is already 0 here, so startFall starts the fall with no speed.
                        startFall(velocityY);
                    }
                    break stateBlock;
                case 29:
                case 315:
                    // exitY is compared against posY: a horizontal exit line.
                    if (exitY != 0) {
                        if (posY > exitY) {
                            if (state == 315) {
                                setAction(318);
                            } else {
                                setAction(28);
                            }
                        }
                        break stateBlock;
                    }
                    if (spawnMode == -1) {
                        startFall(velocityY);
                    }
                    break stateBlock;
                // Crawl: the hero falls when unsupported, collides again while moving, and stops
                // at walls. At the end it returns to 79 if it came from 79, or stands; standing
                // becomes a crouch again when the head probe finds topTile above 12.
                case 32:
                    Actor.constrain(this);
                    if (!onGround && platform == null) {
                        wantsHop = false;
                        startFall(0);
                        break stateBlock;
                    }
                    if (velocityX != 0) {
                        resolveCollisions(true);
                    }
                    if (isBlockedAhead() && velocityX != 0) {
                        velocityX = 0;
                    }
                    if (isLastFrame()) {
                        velocityX = 0;
                        setAction(previousAction == 79 ? 79 : 0);
                        if (state == 0) {
                            computeHeadRoom();
                            if (topTile > 12) {
                                setAction(79);
                            }
                        }
                    }
                    break stateBlock;
                // Hop up a wall with light gravity 352. canLedge pulls the hero onto the ledge at
                // once. Holding toward the wall while rising arms the grab, and on the last frame
                // the current row and the row above are searched for a ledge before tryLedgeJumpUp
                // runs.
                case 33: {
                    wantsLedge = true;
                    accelY = 352;
                    if (canLedge()) {
                        accelY = 0;
                        velocityY = 0;
                        accelX = 0;
                        velocityX = 0;
                        posY = bounds[1];
                        posX = facingLeft ? bounds[0] - 7 : bounds[2] + 7;
                        setAction(74);
                        return;
                    }
                    if ((facingLeft ? GameScreen.isKeyHeld(4112) : GameScreen.isKeyHeld(8256)) && velocityY < 0) {
                        wantsGrab = true;
                        if (isLastFrame()) {
                            boolean found = false;
                            int row = (bounds[1] + 10) / 20;
                            int col;
                            int openCol;
                            if (facingLeft) {
                                col = (bounds[0] - 3) / 20;
                                openCol = col + 1;
                            } else {
                                col = (bounds[2] + 3) / 20;
                                openCol = col - 1;
                            }
                            for (int n = 0; n < 2; n++) {
                                // row -= n leaves row unchanged on the first pass and moves it up
                                // one row on the second.
                                row -= n;
                                if (cellType(col, row) >= 19 && cellType(col, row - 1) <= 0 && cellType(openCol, row) <= 0 && cellType(openCol, row - 1) <= 0) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found && tryLedgeJumpUp()) {
                                accelY = 0;
                                velocityY = 0;
                                velocityX = 0;
                            }
                        }
                        break stateBlock;
                    }
                    // Not holding toward the wall, or already falling: the hero slides down into
                    // state 34 at 1056, and a wall jump is allowed.
                    wantsGrab = false;
                    velocityX = 0;
                    velocityY = 1056;
                    applyAlignment(34, 36);
                    tryWallJump();
                    break stateBlock;
                }
                // Wall slide. A jump key or the key away from the wall kicks off. Losing the type
                // 20 wall starts a fall. A floor of 19 or more, or of type 5, ends the slide in
                // tryStand.
                case 34:
                    tryWallJump();
                    if ((facingLeft ? maxLeftTile : maxRightTile) != 20) {
                        startFall(0);
                    }
                    if (bottomTile < 19 && bottomTile != 5) {
                        break stateBlock;
                    }
                    tryStand();
                    break stateBlock;
                // Moving along an overhead hold: either a kind 10 target in state 32 or a type 5
                // cell at the head. With neither, the hero drops into 43 from its box bottom.
                // Holding the facing direction with room ahead moves at 1126, the opposite key
                // turns, and the last frame settles into 38.
                case 37:
                    if (target == null || target.kind != 10 || target.state != 32) {
                        if (topTile != 5) {
                            posY = bounds[3];
                            setAction(43);
                            break stateBlock;
                        }
                        // Snaps y to the middle of the head row: bounds[1] 47 gives 50.
                        posY = bounds[1] / 20 * 20 + 10;
                    }
                    velocityX = 0;
                    if ((facingLeft ? GameScreen.isKeyHeld(4112) : GameScreen.isKeyHeld(8256)) && hasRoomAhead(facingLeft)) {
                        setAction(37);
                        velocityX = facingLeft ? -1126 : 1126;
                        break stateBlock;
                    }
                    if (facingLeft ? GameScreen.isKeyPressed(8256) : GameScreen.isKeyHeld(4112)) {
                        facingLeft = !facingLeft;
                        break stateBlock;
                    }
                    if (isLastFrame()) {
                        setAction(38);
                    }
                    break stateBlock;
                // Hanging still. On a kind 10 target, a jump or forward key drops the hero into 23
                // at 1760 downward, plus 3002 sideways when a direction is held. On a type 5 cell,
                // up climbs through 54 only when the probed cell above is empty.
                case 38:
                    velocityX = 0;
                    if (target != null && target.kind == 10 && target.state == 32) {
                        if (GameScreen.isKeyHeld(16388) || (facingLeft ? GameScreen.isKeyHeld(2) : GameScreen.isKeyHeld(8))) {
                            clearLinked();
                            posY -= 15;
                            GameScreen.hero.setAction(23);
                            GameScreen.hero.velocityY = 1760;
                            if (GameScreen.isKeyHeld(2) || GameScreen.isKeyHeld(8)) {
                                if (facingLeft) {
                                    GameScreen.hero.velocityX = -3002;
                                } else {
                                    GameScreen.hero.velocityX = 3002;
                                }
                            }
                            wantsHop = true;
                        }
                    } else {
                        if (topTile != 5) {
                            posY = bounds[3];
                            setAction(43);
                            break stateBlock;
                        }
                        posY = bounds[1] / 20 * 20 + 10;
                        if (GameScreen.isKeyHeld(16388)) {
                            clearLinked();
                            // Probes one tile up, restoring the position afterward, so topTile
                            // describes the cell above.
                            posY -= 20;
                            computeHeadRoom();
                            posY += 20;
                            if (topTile == 0) {
                                applyAlignment(54, 8);
                            }
                        }
                    }
                    // Down probes the cell below the same way, and the hero falls through into 43
                    // when that cell is empty.
                    if (GameScreen.isKeyHeld(33024)) {
                        posY += 20;
                        computeHeadRoom();
                        posY -= 20;
                        if (topTile == 0) {
                            posY = bounds[3] + 7;
                            setAction(43);
                        }
                        break stateBlock;
                    }
                    // Holding the facing direction resumes moving (37); the opposite key turns the
                    // hero.
                    if (facingLeft ? GameScreen.isKeyHeld(4112) : GameScreen.isKeyHeld(8256)) {
                        setAction(37);
                        break stateBlock;
                    }
                    if (facingLeft ? GameScreen.isKeyPressed(8256) : GameScreen.isKeyHeld(4112)) {
                        facingLeft = !facingLeft;
                    }
                    break stateBlock;
                // Motion stops after frame 9. The last frame stands the hero and clears what it
                // stood on.
                case 49:
                    if (frame > 9) {
                        velocityY = 0;
                        velocityX = 0;
                    }
                    if (isLastFrame()) {
                        setAction(0);
                        setStandingOn(null);
                    }
                    return;
                // Death. On the first tick health is drained with 999 and a sound plays.
                // Horizontal speed drops to a quarter each frame (1000, 250, 62) before any
                // platform speed is added; a kind 51 platform carries the hero and a kind 43 sets
                // its y. The last frame changes the game state to 12.
                case 50:
                case 241:
                    if (frame == 1 && frameTick == 0) {
                        damage(999);
                        child = null;
                        GameScreen.playSoundOnce(17);
                    }
                    velocityX >>= 2;
                    velocityY = 0;
                    accelY = 0;
                    if (platform != null) {
                        if (platform.kind == 51) {
                            velocityX += platform.velocityX;
                        } else if (platform.kind == 43) {
                            posY = platform.posY;
                        }
                        platform = null;
                    }
                    if (isLastFrame()) {
                        GameScreen.changeState(12);
                    }
                    return;
                // Climb-up end: the hero rises 15 px and stands.
                case 54:
                    if (isLastFrame()) {
                        posY -= 15;
                        setStandingOn(null);
                        setAction(0);
                    }
                    break stateBlock;
                // The last frame picks 65 when key 127999 is held, and 59 otherwise.
                case 56:
                    velocityY = 0;
                    velocityX = 0;
                    if (isLastFrame()) {
                        if (GameScreen.isKeyHeld(127999)) {
                            setAction(65);
                        } else {
                            setAction(59);
                        }
                    }
                    break stateBlock;
                // These states change nothing here and skip the ground handling.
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
                // Hanging on a ledge. Unless the hang came from state 63 with no up or forward key
                // held, the hero pulls up through 62. wantsBlock lets key 33024 drop in the
                // post-switch block.
                case 60:
                    if (previousAction != 63 || GameScreen.isKeyHeld(16388) || facingLeft && GameScreen.isKeyHeld(4114) || !facingLeft && GameScreen.isKeyHeld(8264)) {
                        setAction(62);
                    }
                    wantsBlock = true;
                    break stateBlock;
                // Hanging after a drop (61), or hanging while carrying (203).
                case 61:
                case 203:
                    velocityX = 0;
                    velocityY = 0;
                    // State 61 lets go when counter runs out, or when the cell 10 px ahead at
                    // mid-height is below 12 and there is no platform. Key 33024 lets go in either
                    // state. Nothing lets go while the hero is on a kind 43 platform. Letting go
                    // first moves the hero down by its box height.
                    if ((state != 203 && (--counter == 0 || cellType((posX + (facingLeft ? -10 : 10)) / 20, (posY + 10) / 20) < 12 && platform == null)
                            || GameScreen.isKeyPressed(33024)) && (platform == null || platform != null && platform.kind != 43)) {
                        clearLinked();
                        clearLinked();
                        posY += bounds[3] - bounds[1];
                        startFall(0);
                    }
                    if (state == 203) {
                        // A marker child stays 79 px above the carried actor's x. Key 65568 sets
                        // the actor down 7 px behind the hero and enters 204.
                        if (carried != null && !carried.isGone()) {
                            spawnChild(8, carried.posX, posY - 79);
                            if (GameScreen.isKeyPressed(65568)) {
                                clearLinked();
                                setAction(204);
                                carried.posX = facingLeft ? posX + 7 : posX - 7;
                                carried = null;
                            }
                        } else {
                            clearLinked();
                        }
                    }
                    // Up, or the forward key, pulls the hero up through 62.
                    if (!GameScreen.isKeyPressed(16388) && (!facingLeft || !GameScreen.isKeyPressed(4114)) && (facingLeft || !GameScreen.isKeyPressed(8264))) {
                        break stateBlock;
                    }
                    clearLinked();
                    clearLinked();
                    setAction(62);
                    break stateBlock;
                // Pull-up end: the hero moves 7 px forward, then crouches under a low ceiling or
                // stands.
                case 62:
                    if (isLastFrame()) {
                        posX += facingLeft ? -7 : 7;
                        applyAlignment(topTile > 12 ? 79 : 0, 9);
                    }
                    break stateBlock;
                case 63:
                    if (isLastFrame()) {
                        setAction(60);
                    }
                    break stateBlock;
                // Attack states. steerAvoid supplies the lunge and the stop before the blocker,
                // and the hero falls when nothing holds it.
                case 67:
                case 68:
                case 69:
                case 112:
                case 113:
                case 114:
                case 115:
                    steerAvoid();
                    if (velocityX != 0 && isBlockedAhead()) {
                        velocityX = 0;
                    }
                    if (!onGround && platform == null) {
                        startFall(0);
                        return;
                    }
                    // attackReady is cleared so tryAttack cannot restart the attack in the
                    // post-switch block.
                    attackReady = false;
                    // Grabbing a kind 11 blocker needs its params[0] to be 2 and its health at or
                    // below the threshold for the current difficulty.
                    if (GameScreen.isKeyPressed(65568) && (state == 67 || state == 68) && platform == null && blocker != null && blocker.kind == 11
                            && blocker.params[0] == 2 && blocker.health <= grabThreshold[GameScreen.difficulty]) {
                        hitting = false;
                        if (bounceCode == -1) {
                            // Math.abs of nextInt modulo 2 gives 0 or 1, so one of the two grab
                            // states is chosen at random.
                            bounceCode = Math.abs(GameCanvas.random.nextInt()) % 2;
                            switch (bounceCode) {
                                case 0:
                                    bounceCode = 183;
                                    break;
                                case 1:
                                    bounceCode = 184;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        queueCombo();
                        // When the auxiliary actor exists, openMenu runs on each attack frame that
                        // does not start a grab.
                        if (GameScreen.auxActor != null) {
                            GameScreen.auxActor.openMenu();
                        }
                    }
                    // The attack ends at its last frame, or earlier once checkCombo has set
                    // hitting.
                    if (hitting || isLastFrame()) {
                        // A queued 112 on a kind 51 platform waits for the last frame and is then
                        // dropped.
                        if (bounceCode == 112 && platform != null && platform.kind == 51) {
                            if (!isLastFrame()) {
                                break stateBlock;
                            }
                            bounceCode = -1;
                        }
                        hitting = false;
                        // Grab states pause the game and freeze the hero; a dead blocker cancels
                        // the queued move.
                        if (blocker != null && blocker.health > 0 && bounceCode == 183 || bounceCode == 184 || bounceCode == 205) {
                            GameScreen.pause();
                            velocityX = 0;
                            velocityY = 0;
                        } else if (blocker != null && blocker.health <= 0) {
                            bounceCode = -1;
                        }
                        // A queued move plays next; otherwise tryStand picks idle, walking or a
                        // fall.
                        if (bounceCode != -1) {
                            setAction(bounceCode);
                            bounceCode = -1;
                        } else {
                            tryStand();
                        }
                    }
                    // Sound 9 is played on frame 2.
                    if (frame == 2) {
                        GameScreen.playSoundOnce(9);
                    }
                    break stateBlock;
                // Ledge step: at the end the hero moves 40 px forward and falls onto the new
                // ground.
                case 74:
                    if (isLastFrame()) {
                        posX += facingLeft ? -40 : 40;
                        startFall(0);
                    }
                    return;
                case 78:
                case 80:
                    if (isLastFrame()) {
                        if (state == 78) {
                            setAction(79);
                        } else {
                            setAction(1);
                        }
                    }
                    break stateBlock;
                case 86:
                    if (isLastFrame()) {
                        setAction(326);
                    }
                    break stateBlock;
                // Requests mode 1, shows a marker child 27 px above the box top and holds still;
                // the last frame sets flag 0x40.
                case 89:
                    setMode(1);
                    spawnChild(8, posX, bounds[1] - 27);
                    velocityY = 0;
                    velocityX = 0;
                    accelY = 0;
                    accelX = 0;
                    if (isLastFrame()) {
                        flags |= 0x40;
                    }
                    break stateBlock;
                // Warp arrival: links and input are cleared. A nonzero teleportMode launches the
                // hero sideways into 157 and is used up. Otherwise the last frame stands the hero
                // when the bottom or lower cell is 20 or more, or starts a fall.
                case 90:
                    child = null;
                    velocityY = 0;
                    clearLinked();
                    GameScreen.clearKeyState();
                    warped = true;
                    if (teleportMode != 0) {
                        if (teleportMode == 1) {
                            velocityX = 3003;
                            facingLeft = false;
                        } else if (teleportMode == 2) {
                            velocityX = -3003;
                            facingLeft = true;
                        }
                        velocityY = -528;
                        setAction(157);
                        teleportMode = 0;
                        break stateBlock;
                    }
                    if (isLastFrame()) {
                        if (bottomTile < 20 && belowTile < 20) {
                            startFall(0);
                        } else {
                            setAction(0);
                            setStandingOn(null);
                        }
                    }
                    break stateBlock;
                case 91:
                    velocityY = 0;
                    velocityX = 0;
                    accelY = 0;
                    accelX = 0;
                    if (isLastFrame()) {
                        setAction(0);
                    }
                    return;
                // Wall kick-off: the hero is held still, then the facing flips and it leaps 1501
                // away and 3520 up. When the head cell is type 20 it simply falls instead.
                case 92:
                case 101:
                    accelY = 0;
                    accelX = 0;
                    velocityY = 0;
                    velocityX = 0;
                    if (isLastFrame()) {
                        facingLeft = !facingLeft;
                        velocityX = facingLeft ? -1501 : 1501;
                        velocityY = topTile == 20 ? 0 : -3520;
                        if (velocityY == 0) {
                            startFall(0);
                        } else {
                            applyAlignment(36, 36);
                        }
                    }
                    break stateBlock;
                // Hanging from a type 4 cell for counter frames (18 when entered from a landing or
                // a shimmy). Left or right keys shimmy through 332, and a jump or forward key
                // leaps through 17. When the counter runs out or the cell is no longer type 4, the
                // hero drops 21 px into a fall.
                case 102:
                    if (onGround) {
                        tryStand();
                        break stateBlock;
                    }
                    if (counter-- > 0 && bottomTile == 4) {
                        if (GameScreen.isKeyHeld(4112)) {
                            facingLeft = true;
                            setAction(332);
                            break stateBlock;
                        }
                        if (GameScreen.isKeyHeld(8256)) {
                            facingLeft = false;
                            setAction(332);
                            break stateBlock;
                        }
                        if (!GameScreen.isKeyPressed(16388) && (!facingLeft || !GameScreen.isKeyPressed(2)) && (facingLeft || !GameScreen.isKeyPressed(8))) {
                            break stateBlock;
                        }
                        setAction(17);
                        break stateBlock;
                    }
                    startFall(0);
                    // 21 pixels moves past one full 20-pixel tile when the hang ends.
                    posY += 21;
                    break stateBlock;
                case 107:
                case 108:
                case 109:
                    if (isLastFrame()) {
                        computeHeadRoom();
                        // States 107, 108 and 109 climb 1, 2 and 3 tiles: state 108 rises 40
                        // pixels.
                        posY -= (state - 107 + 1) * 20;
                        // Then the hero moves one tile forward, and applyAlignment stands it.
                        posX += !facingLeft ? 20 : -20;
                        applyAlignment(0, 9);
                    }
                    break stateBlock;
                case 110:
                    if (isLastFrame()) {
                        flags |= 0x40;
                    }
                    break stateBlock;
                // At the end the state becomes 53 through applyAlignment with 1032.
                case 122:
                    if (isLastFrame()) {
                        applyAlignment(53, 1032);
                    }
                    break stateBlock;
                // The hero runs forward at 1501. It keeps running only while the cell on the
                // facing side is type 3 and the animation is not over; then it drops 15 px into
                // restart state 147.
                case 146:
                    velocityX = facingLeft ? -1501 : 1501;
                    if (!isLastFrame() && (!facingLeft || maxLeftTile == 3) && (facingLeft || maxRightTile == 3)) {
                        break stateBlock;
                    }
                    posY += 15;
                    setAction(147);
                    jumped = true;
                    break stateBlock;
                // Restart. At the last frame the level is reinitialized, at savedPoint when
                // hasCheckpoint is true and at index -1 otherwise, and the distance is reloaded
                // from offset 32 of the save data. return skips the rest of the frame on the fresh
                // level.
                case 147:
                    accelY = 0;
                    accelX = 0;
                    velocityY = 0;
                    velocityX = 0;
                    if (isLastFrame()) {
                        if (state == 145) {
                            posY += 15;
                        }
                        jumped = true;
                        if (hasCheckpoint()) {
                            GameScreen.activeIndex = savedPoint;
                        } else {
                            GameScreen.activeIndex = -1;
                        }
                        GameScreen.playSoundOnce(17);
                        GameScreen.initLevel(true);
                        GameScreen.distance = GameScreen.readShort(GameScreen.saveData, 32);
                        return;
                    }
                    break stateBlock;
                // The hero rises at -3520 until the last frame, then enters 149.
                case 148:
                    velocityY = -3520;
                    if (isLastFrame()) {
                        setAction(149);
                    }
                    break stateBlock;
                // The hero flies sideways at launchSpeed (750 toward the facing side when it is 0)
                // under gravity. The last frame resets launchSpeed and enters fall state 150.
                case 149:
                    if (launchSpeed != 0) {
                        velocityX = launchSpeed;
                    } else {
                        velocityX = facingLeft ? -750 : 750;
                    }
                    accelY = 1056;
                    if (isLastFrame()) {
                        launchSpeed = 0;
                        velocityX = 0;
                        setAction(150);
                    }
                    break stateBlock;
                // The hero moves forward at 750 until the animation ends; return skips the ground
                // handling.
                case 152:
                    velocityX = facingLeft ? -750 : 750;
                    if (isLastFrame()) {
                        setAction(0);
                    }
                    return;
                // Launch wind-up: the hero is held still, then enters 157 at launchSpeed.
                case 156:
                    accelY = 0;
                    accelX = 0;
                    velocityY = 0;
                    velocityX = 0;
                    if (isLastFrame()) {
                        velocityX = launchSpeed;
                        velocityY = 0;
                        setAction(157);
                    }
                    return;
                case 165:
                    accelY = 1056;
                    if (isLastFrame()) {
                        startFall(0);
                    }
                    break stateBlock;
                // Grab variant 183. Once, while the blocker is within 15 px vertically and not yet
                // in 106, it is set to 106, the bonus is added, the blocker is reset and it is
                // placed 22 px ahead at the hero's y. Then it falls through to the shared grab
                // ending.
                case 183:
                    if (blocker != null && blocker.state != 106 && Math.abs(blocker.posY - posY) < 15) {
                        blocker.setAction(106);
                        GameScreen.addBonus(0, bonusTag);
                        blocker.resetState();
                        if (facingLeft) {
                            blocker.posX = posX - 22;
                        } else {
                            blocker.posX = posX + 22;
                        }
                        blocker.posY = posY;
                    }
                case 184:
                case 205:
                    // Variant 184 does the same with state 107 at 25 px.
                    if (state == 184 && blocker != null && blocker.state != 107 && Math.abs(blocker.posY - posY) < 15) {
                        blocker.setAction(107);
                        GameScreen.addBonus(0, bonusTag);
                        blocker.resetState();
                        if (facingLeft) {
                            blocker.posX = posX - 25;
                        } else {
                            blocker.posX = posX + 25;
                        }
                        blocker.posY = posY;
                    }
                    velocityX = 0;
                    velocityY = 0;
                    // The grab lasts until the last frame, or ends at once when the blocker is
                    // lost. The ending resumes the game, stands the hero and removes the blocker
                    // with health 0.
                    if (!isLastFrame() && blocker != null) {
                        break stateBlock;
                    }
                    GameScreen.resume();
                    Actor.resetLastId();
                    setAction(0);
                    if (blocker != null) {
                        blocker.health = 0;
                        Actor.removeObject(blocker);
                        blocker = null;
                    }
                    break stateBlock;
                // The crawl tryStand uses while swimming. Left and right move at 1876 or turn
                // first, walls stop it, and with no key of mask 12368 held it returns to crouch
                // 79.
                case 199:
                    if (!onGround && platform == null) {
                        wantsHop = false;
                        startFall(0);
                        break stateBlock;
                    }
                    if (isBlockedAhead() && velocityX != 0) {
                        velocityX = 0;
                        applyAlignment(state, 4);
                    }
                    if (GameScreen.isKeyHeld(4112)) {
                        if (facingLeft) {
                            velocityX = -1876;
                        } else {
                            facingLeft = true;
                        }
                        Actor.constrain(this);
                        break stateBlock;
                    }
                    if (GameScreen.isKeyHeld(8256)) {
                        if (!facingLeft) {
                            velocityX = 1876;
                        } else {
                            facingLeft = false;
                        }
                        Actor.constrain(this);
                        break stateBlock;
                    }
                    if (!GameScreen.isKeyHeld(12368)) {
                        velocityX = 0;
                        setAction(79);
                    }
                    break stateBlock;
                case 204:
                    if (isLastFrame()) {
                        setAction(203);
                    }
                    return;
                // Riding a platform: y follows it (its posY for kind 66 in state 11 or 12,
                // otherwise one pixel below its top). A kind 60 ends the ride on the
                // second-to-last frame. The last frame centers the hero and, for a kind 66 in
                // state 12, enters 228 or 358 by its params[0].
                case 209:
                    if (platform != null) {
                        if (platform.kind == 66 && (platform.state == 11 || platform.state == 12)) {
                            posY = platform.posY;
                        } else {
                            posY = platform.bounds[1] + 1;
                        }
                        if (frame == sprite.frameCount(state) - 1 && platform.kind == 60) {
                            posX = platform.posX;
                            setAction(0);
                        }
                        if (isLastFrame()) {
                            if (platform.kind == 66 && (platform.state == 11 || platform.state == 12)) {
                                posX = platform.posX;
                            } else {
                                posX = platform.bounds[0] + platform.bounds[2] >> 1;
                            }
                            if (platform != null && platform.kind == 66 && platform.state == 12) {
                                if (platform.params[0] > 0) {
                                    GameScreen.hero.setAction(228);
                                    return;
                                }
                                GameScreen.hero.setAction(358);
                                return;
                            }
                            setAction(0);
                            return;
                        }
                    } else {
                        startFall(0);
                    }
                    return;
                // The hero rises slowly at -528, then enters 215.
                case 214:
                    velocityY = -528;
                    if (isLastFrame()) {
                        velocityY = 0;
                        setAction(215);
                    }
                    return;
                // Dash. Frames 2 and 3 move at 3754 (about 14 px per frame), and any non-empty
                // cell ahead starts a fall. The last frame halves the speed and enters 217 with
                // flag 0x40.
                case 216:
                    if (frame >= 2 && frame <= 3) {
                        velocityX = facingLeft ? -3754 : 3754;
                    } else {
                        velocityX = 0;
                    }
                    if (facingLeft && maxLeftTile != 0 || !facingLeft && maxRightTile != 0) {
                        startFall(0);
                    }
                    if (isLastFrame()) {
                        velocityX >>= 1;
                        setAction(217);
                        flags |= 0x40;
                    }
                    return;
                // Dash recovery: gravity returns on frame 0, and touching ground or type 5 stops
                // the hero, with walls pushing it out.
                case 217:
                    if (frame == 0) {
                        accelY = 1056;
                    }
                    // Away from hazard cells (type 2), or on a platform, the landing is allowed;
                    // otherwise the actor dies below.
                    if (bottomTile != 2 && topTile != 2 && !isOnHazard() || platform != null) {
                        if (onGround || bottomTile == 5) {
                            pushFromWalls = true;
                            resolveCollisions(true);
                            flags &= ~0x40;
                            velocityY = 0;
                            velocityX = 0;
                            accelY = 0;
                            accelX = 0;
                        }
                        if (isLastFrame()) {
                            setAction(0);
                        }
                        return;
                    }
                    velocityY = 0;
                    accelY = 0;
                    setHealth(0);
                    setAction(50);
                    return;
                // States 225, 244, 250, 294, 310 and 313 leave the hero untouched and skip every
                // later step.
                case 225:
                    return;
                // Perched on a kind 66 platform, motion stops. Without a jump key, left and right
                // presses turn the hero. A jump key leaps (235) only when there is no target or
                // the hero faces away from it. State 228 ends in a fall into 252 and returns
                // early; 358 continues to the post-switch block.
                case 228:
                case 358:
                    accelY = 0;
                    velocityY = 0;
                    accelX = 0;
                    velocityX = 0;
                    if (!GameScreen.isKeyHeld(16388) && (!GameScreen.hero.facingLeft || !GameScreen.isKeyHeld(2))
                            && (GameScreen.hero.facingLeft || !GameScreen.isKeyHeld(8))) {
                        if (GameScreen.isKeyPressed(4112)) {
                            facingLeft = true;
                        } else if (GameScreen.isKeyPressed(8256)) {
                            facingLeft = false;
                        }
                    } else if (GameScreen.hero.target == null || GameScreen.hero.facingLeft != GameScreen.hero.target.posX < GameScreen.hero.posX) {
                        GameScreen.hero.setAction(235);
                        GameScreen.hero.target = null;
                        clearLinked();
                    }
                    if (isLastFrame() && state == 228) {
                        startFall(0);
                        setAction(252);
                    }
                    if (state == 228) {
                        return;
                    }
                    break stateBlock;
                // Leap toward a kind 66 or 51 target. On frame 1 the speed is set to cover the gap
                // in divisor frames: 8 for kind 66, and 10 for kind 51, halved to 5 within 45 px
                // on either axis. Example: a target 80 px to the right with divisor 8 gives 80 *
                // 256 / 8 = 2560, 10 px per frame. Without such a target it is a plain leap at
                // 3566 and -4576.
                case 235:
                case 238:
                    if (frame == 1) {
                        if (GameScreen.hero.target != null && (GameScreen.hero.target.kind == 66 || GameScreen.hero.target.kind == 51)) {
                            int divisor = 8;
                            if (GameScreen.hero.target.kind == 51) {
                                divisor = 10;
                            }
                            if ((Math.abs(GameScreen.hero.target.posX - posX) < 45 || Math.abs(GameScreen.hero.target.posY - posY) < 45)
                                    && GameScreen.hero.target.kind == 51) {
                                divisor >>= 1;
                            }
                            velocityX = 0;
                            velocityY = 0;
                            velocityX = (target.posX - posX << 8) / divisor;
                            velocityY = (target.posY - posY << 8) / divisor;
                        } else if (GameScreen.hero.target == null || GameScreen.hero.target != null && GameScreen.hero.target.kind != 66
                                && GameScreen.hero.target.kind != 51) {
                            velocityX = facingLeft ? -3566 : 3566;
                            velocityY = -4576;
                        }
                    }
                    // A platform target ends the leap in 236 or 239. A plain leap checks the
                    // ceiling and walls and falls at the end.
                    if (GameScreen.hero.target != null && (GameScreen.hero.target.kind == 66 || GameScreen.hero.target.kind == 51)) {
                        if (isLastFrame()) {
                            setAction(state == 235 ? 236 : 239);
                            return;
                        }
                    } else {
                        tryJumpStep();
                        if (isBlockedAhead()) {
                            accelX = 0;
                            velocityX = 0;
                            startFall(0);
                        }
                        if (isLastFrame()) {
                            startFall(0);
                        }
                    }
                    return;
                // In flight to the platform: with a kind 51 target in state 8, reaching its y
                // drops the hero. Otherwise gravity is 352.
                case 236:
                case 239:
                    if (GameScreen.hero.target != null && GameScreen.hero.target.kind == 51 && GameScreen.hero.target.state == 8) {
                        if (posY <= GameScreen.hero.target.posY) {
                            platform = null;
                            startFall(0);
                            return;
                        }
                    } else {
                        accelY = 352;
                    }
                    return;
                // Landing on the target. A kind 66 in state 12 leads to 228 or 358 by params[0].
                // On a kind 51 the hero is pulled 15 px inward when hanging past its edge, then
                // stands. Other platforms recenter the hero on them.
                case 237:
                case 240:
                    if (isLastFrame()) {
                        if (platform != null && platform.kind == 66 && platform.state == 12) {
                            if (platform.params[0] > 0) {
                                GameScreen.hero.setAction(228);
                            } else {
                                GameScreen.hero.setAction(358);
                            }
                        } else {
                            if (platform != null && platform.kind == 51) {
                                if (!facingLeft) {
                                    if (bounds[0] < platform.bounds[0]) {
                                        posX += 15;
                                    }
                                } else if (bounds[2] > platform.bounds[2]) {
                                    posX -= 15;
                                }
                            }
                            setAction(0);
                        }
                        velocityX = 0;
                        velocityY = 0;
                        if (platform != null && platform.kind != 51) {
                            posX = platform.posX;
                        }
                    }
                    return;
                // Spring leap: 242 turns into 243 at the apex, and 243 falls at its end, with
                // ceiling and wall checks.
                case 242:
                case 243:
                    accelY = 1056;
                    if (state == 242 && velocityY >= 0) {
                        setAction(243);
                    }
                    if (state == 243 && isLastFrame()) {
                        startFall(0);
                    }
                    tryJumpStep();
                    if (isBlockedAhead()) {
                        resolveCollisions(true);
                        accelX = 0;
                        velocityX = 0;
                    }
                    return;
                case 244:
                    return;
                case 250:
                    return;
                // Drop-down end: the hero moves by the frame's drawing offset plus 7 px and falls.
                case 257:
                    if (isLastFrame()) {
                        posY += sprite.frameOffsetY(state, frame) + 7;
                        posX += facingLeft ? -sprite.frameOffsetX(state, frame) : sprite.frameOffsetX(state, frame);
                        startFall(0);
                    }
                    return;
                // Clinging. Up leaps straight up through 259, a side key leaps sideways through
                // 261, and down lets go 7 px lower.
                case 258:
                    if (GameScreen.isKeyPressed(16388)) {
                        setAction(259);
                        return;
                    }
                    if (!GameScreen.isKeyPressed(2) && !GameScreen.isKeyPressed(8) && !GameScreen.isKeyPressed(4112) && !GameScreen.isKeyPressed(8256)) {
                        if (GameScreen.isKeyPressed(33024)) {
                            startFall(0);
                            posY += 7;
                        }
                        return;
                    }
                    if (!GameScreen.isKeyPressed(2) && !GameScreen.isKeyPressed(4112)) {
                        if (GameScreen.isKeyPressed(8) || GameScreen.isKeyPressed(8256)) {
                            facingLeft = false;
                        }
                    } else {
                        facingLeft = true;
                    }
                    setAction(261);
                    return;
                // The leaps start on the last frame at -5280 up, with 2252 sideways for 261.
                case 259:
                case 261:
                    if (isLastFrame()) {
                        if (state == 259) {
                            velocityX = 0;
                            velocityY = -5280;
                            setAction(263);
                            return;
                        }
                        if (state == 261) {
                            velocityX = facingLeft ? -2252 : 2252;
                            velocityY = -5280;
                            setAction(264);
                        }
                    }
                    return;
                // The same inputs as 258 apply during the 260 and 262 animations, which settle
                // back into 258.
                case 260:
                case 262:
                    if (GameScreen.isKeyPressed(16388)) {
                        setAction(259);
                    } else if (GameScreen.isKeyPressed(2) || GameScreen.isKeyPressed(8) || GameScreen.isKeyPressed(4112) || GameScreen.isKeyPressed(8256)) {
                        if (!GameScreen.isKeyPressed(2) && !GameScreen.isKeyPressed(4112)) {
                            if (GameScreen.isKeyPressed(8) || GameScreen.isKeyPressed(8256)) {
                                facingLeft = false;
                            }
                        } else {
                            facingLeft = true;
                        }
                        setAction(261);
                    }
                    if (isLastFrame()) {
                        setAction(258);
                    }
                    return;
                // Leap ascent with stronger gravity 1760. The apex turns 263 into 265 and 264 into
                // 266, and a wall ends it in a fall.
                case 263:
                case 264:
                    wantsSwing = true;
                    accelY = 1760;
                    if (velocityY >= 0) {
                        if (state == 264) {
                            setAction(266);
                        } else if (state == 263) {
                            setAction(265);
                        }
                    }
                    tryJumpStep();
                    if (isBlockedAhead()) {
                        accelX = 0;
                        velocityX = 0;
                        startFall(0);
                    }
                    break stateBlock;
                case 265:
                case 266:
                    if (isLastFrame()) {
                        startFall(0);
                    }
                    tryJumpStep();
                    if (isBlockedAhead()) {
                        accelX = 0;
                        velocityX = 0;
                        startFall(0);
                    }
                    break stateBlock;
                // The hero walks toward the owner's center at 512 (2 px per frame) and snaps once
                // within 2 px, then clears facingLeft and enters 291 for kind 10, or 268 (setting
                // the owner to 1) otherwise. Example: an offset of -30 walks left, and an offset
                // of 2 snaps. Without a valid owner the approach is dropped.
                case 267: {
                    hitFlash = 100;
                    if (owner != null && (owner.kind == 27 || owner.kind == 10 || Actor.isNearTrigger())) {
                        if (!onGround) {
                            GameScreen.hero.setStandingOn(null);
                        }
                        int targetX;
                        if (owner.kind == 10) {
                            targetX = owner.bounds[0] + owner.bounds[2] >> 1;
                        } else {
                            targetX = owner.hitBox[0] + owner.hitBox[2] >> 1;
                        }
                        int offset = targetX - posX;
                        if (Math.abs(offset) <= 2) {
                            posX = targetX;
                            facingLeft = false;
                            if (owner.kind == 10) {
                                setAction(291);
                                return;
                            }
                            setAction(268);
                            owner.setAction(1);
                            return;
                        }
                        if (offset < 0) {
                            facingLeft = true;
                            velocityX = -512;
                            return;
                        }
                        facingLeft = false;
                        velocityX = 512;
                        return;
                    }
                    hitFlash = 0;
                    setAction(0);
                    return;
                }
                // Using a kind 27 owner near the end of the animation. A marker child 102 sits 79
                // px above the hero, and the owner enters 2 once (waitTimer -2 records it); then
                // the last frame is held. A target within 45 px shows marker 8. An action key with
                // nothing in reach leaves and sets the owner back to 1. Key 65568 in reach moves
                // the owner onto the hero, sets it to 3 and starts grab 270.
                case 268: {
                    velocityX = 0;
                    velocityY = 0;
                    if ((isLastFrame() || frame >= sprite.frameCount(state) - 2) && owner != null && owner.kind == 27) {
                        if ((child == null || GameScreen.hero.child.state != 102) && owner.state != 1) {
                            clearLinked();
                            spawnChild(102, posX, posY - 79);
                        }
                        if (child != null) {
                            child.posX = posX;
                            child.posY = posY - 79;
                        }
                        if (owner.state != 2 && waitTimer != -2) {
                            owner.setAction(2);
                            waitTimer = -2;
                            return;
                        }
                        frame = sprite.frameCount(state) - 1;
                        frameTick = 0;
                        boolean inReach = false;
                        if (aimTarget != null) {
                            inReach = Math.abs(aimTarget.posX - posX) < 45;
                            if (inReach) {
                                if (child == null || GameScreen.hero.child.state != 8) {
                                    clearLinked();
                                    spawnChild(8, posX, posY - 79);
                                }
                            } else if (child != null && GameScreen.hero.child.state == 8) {
                                clearLinked();
                            }
                        } else if (child != null && GameScreen.hero.child.state == 8) {
                            clearLinked();
                        }
                        if (GameScreen.anyActionHeld() && (!inReach || aimTarget == null)) {
                            owner.setAction(1);
                            GameScreen.clearKeyState();
                            clearLinked();
                            return;
                        }
                        if (inReach && GameScreen.isKeyPressed(65568) && aimTarget != null) {
                            clearLinked();
                            owner.posX = posX;
                            owner.posY = posY;
                            owner.setAction(3);
                            setAction(270);
                            GameScreen.playSoundOnce(12);
                        }
                    }
                    return;
                }
                case 269:
                    hitFlash = 0;
                    if (isLastFrame() && owner != null && owner.kind == 27) {
                        setAction(0);
                        setStandingOn(null);
                        owner.setAction(2);
                        owner = null;
                    }
                    break stateBlock;
                // Grab start: the target is held in 133. On the last frame struggle 271 starts
                // with grabTicks 10 and the target in 145.
                case 270:
                    hitFlash = 0;
                    if (aimTarget == null) {
                        setAction(0);
                        break stateBlock;
                    }
                    if (aimTarget.state != 133) {
                        aimTarget.setAction(133);
                    }
                    if (isLastFrame()) {
                        setAction(271);
                        aimTarget.setAction(145);
                        grabTicks = 10;
                    }
                    return;
                // Struggle: each press of 65568 adds 2, and every other frame without one takes 1
                // away. Below 0 the target escapes (state 5, mode 1, finish). At 20 it is
                // defeated, with a bonus and 3 points of score. From 10, five pressed frames reach
                // 20.
                case 271:
                    hitFlash = 0;
                    if (aimTarget == null) {
                        setAction(0);
                        break stateBlock;
                    }
                    if (aimTarget.state != 134) {
                        aimTarget.setAction(134);
                    }
                    if (child == null || GameScreen.hero.child.state != 8) {
                        clearLinked();
                        spawnChild(8, posX, posY - 79);
                    }
                    child.posX = posX;
                    child.posY = posY - 79;
                    if (GameScreen.isKeyPressed(65568)) {
                        grabTicks += 2;
                    } else if (GameCanvas.frameCounter % 2 == 0) {
                        grabTicks--;
                    }
                    if (grabTicks < 0) {
                        grabTicks = 0;
                        clearLinked();
                        setAction(0);
                        aimTarget.setAction(5);
                        aimTarget.mode = 1;
                        aimTarget.finish();
                        return;
                    }
                    if (grabTicks >= 20) {
                        grabTicks = 0;
                        clearLinked();
                        flags &= ~0x40;
                        setAction(0);
                        aimTarget.health = 0;
                        aimTarget.setAction(135);
                        GameScreen.addBonus(0, bonusTag);
                        GameScreen.addScore(3);
                    }
                    return;
                // Rope flying out: updateRope moves the pivot, except that moveRope handles a
                // params[0] 4 anchor whose flight is done.
                case 272:
                case 273:
                case 274:
                case 275:
                case 292:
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
                    if (isLastFrame()) {
                        setAction(38);
                    }
                    return;
                case 282:
                    if (isLastFrame()) {
                        setAction(38);
                    }
                    return;
                case 283:
                    if (isLastFrame()) {
                        setAction(0);
                    }
                    return;
                case 284:
                    if (isLastFrame()) {
                        flags |= 0x40;
                    }
                    break stateBlock;
                // Alternating attack: a press queues the other of 286 and 287, which plays at the
                // last frame. Without a press the hero stands.
                case 286:
                case 287:
                    if (!onGround && platform == null) {
                        startFall(0);
                        return;
                    }
                    if (GameScreen.isKeyPressed(65568)) {
                        bounceCode = -1;
                        if (state == 286) {
                            bounceCode = 287;
                        } else if (state == 287) {
                            bounceCode = 286;
                        }
                    }
                    if (isLastFrame()) {
                        if (bounceCode != -1) {
                            setAction(bounceCode);
                        } else {
                            setAction(0);
                        }
                        bounceCode = -1;
                    }
                    return;
                // Same as 268 but for a kind 10 owner. An action key with nothing in reach leaves
                // through 285, and key 65568 in reach starts grab 270 and drops the owner.
                case 291: {
                    velocityX = 0;
                    velocityY = 0;
                    if (!isLastFrame() && frame < sprite.frameCount(state) - 2 || owner == null || owner.kind != 10) {
                        break stateBlock;
                    }
                    frame = sprite.frameCount(state) - 1;
                    frameTick = 0;
                    if (child == null || GameScreen.hero.child.state != 102) {
                        clearLinked();
                        spawnChild(102, posX, posY - 79);
                    }
                    child.posX = posX;
                    child.posY = posY - 79;
                    boolean inReach = false;
                    if (aimTarget != null) {
                        inReach = Math.abs(aimTarget.posX - posX) < 45;
                        if (inReach) {
                            if (child == null || GameScreen.hero.child.state != 8) {
                                clearLinked();
                                spawnChild(8, posX, posY - 79);
                            }
                        } else if (child != null && GameScreen.hero.child.state == 8) {
                            clearLinked();
                        }
                    } else if (child != null && GameScreen.hero.child.state == 8) {
                        clearLinked();
                    }
                    if (GameScreen.anyActionHeld() && (!inReach || aimTarget == null)) {
                        setAction(285);
                        owner = null;
                        GameScreen.clearKeyState();
                        clearLinked();
                        break stateBlock;
                    }
                    if (inReach && GameScreen.isKeyPressed(65568) && aimTarget != null) {
                        clearLinked();
                        owner = null;
                        setAction(270);
                        GameScreen.playSoundOnce(12);
                    }
                    break stateBlock;
                }
                case 294:
                    return;
                // Aim mode. With bit 8 unlocked it requests mode 8, and in mode 8 the reticle
                // advances and key 65568 with a target fires a quick shot. A wall ahead drops the
                // hero, hides the mode icons and selects this actor in GameScreen.
                case 295:
                    if ((itemFlags & 8) != 0) {
                        setMode(8);
                    }
                    GameScreen.playSoundOnce(18);
                    if (inputMode == 8) {
                        tryAimUpdate();
                        if (GameScreen.isKeyPressed(65568) && aimTarget != null) {
                            fireQuickShot();
                        }
                    }
                    if (isBlockedAhead()) {
                        platform = null;
                        startFall(0);
                        modeIconsShown = false;
                        GameScreen.selected = this;
                    }
                    return;
                // Grapple pose 298: flag 0x40 is set at the end, and the rope keeps flying unless
                // the hook is in state 168.
                case 298:
                    if (isLastFrame()) {
                        flags |= 0x40;
                    }
                    if (hookTarget != null && hookTarget.state != 168) {
                        updateRope();
                    }
                    break stateBlock;
                case 299:
                case 300:
                case 301:
                case 302:
                    if (isLastFrame()) {
                        setAction(303);
                    }
                    return;
                // Aiming the charged shot: any key of mask 62430 cancels it. On the last frame the
                // reticle advances and key 65568 fires.
                case 303:
                    if (GameScreen.isKeyHeld(62430)) {
                        setAction(0);
                        break stateBlock;
                    }
                    if (isLastFrame()) {
                        flags |= 0x40;
                        tryAimUpdate();
                        if (GameScreen.isKeyPressed(65568)) {
                            fireChargedShot();
                        }
                    }
                    return;
                // The shot poses reset the aim step and counter before returning to 295.
                case 304:
                case 305:
                case 306:
                    if (isLastFrame()) {
                        hitStep = 0;
                        animCounter = 0;
                        setAction(295);
                    }
                    return;
                case 310:
                    return;
                // The hero collides with falling each frame and stands at the end.
                case 311:
                case 312:
                    resolveCollisions(true);
                    if (isLastFrame()) {
                        velocityY = 0;
                        velocityX = 0;
                        tryStand();
                    }
                    return;
                case 313:
                    return;
                // Glide: gravity 88 with fall speed capped at 352 (1.375 px per frame), forward
                // speed 1877, and an upward boost to -1408 on a press of 16388. Hitting a wall,
                // ground (12 or more) or type 5 spawns the hazard effect once, when sprite 34 is
                // loaded, and the hero dies when that effect's last frame plays.
                case 317:
                    accelY = 88;
                    if (velocityY >= 352) {
                        velocityY = 352;
                    }
                    if (facingLeft) {
                        velocityX = -1877;
                    } else {
                        velocityX = 1877;
                    }
                    if (GameScreen.isKeyPressed(16388)) {
                        velocityY = -1408;
                    }
                    if (isBlockedAhead() || bottomTile >= 12 || bottomTile == 5) {
                        velocityX = 0;
                        if (GameScreen.sprites[34] != null && hazard == null) {
                            hazard = Actor.spawnEffect(8, 34, 4, facingLeft, facingLeft ? bounds[0] : bounds[2], posY, 300);
                        }
                        if (hazard != null && hazard.isLastFrame()) {
                            GameScreen.removeObject(hazard);
                            hazard = null;
                            accelY = 0;
                            velocityY = 0;
                            setAction(50);
                        }
                    }
                    if (wantsMove) {
                        spawnChild(1, posX, posY - 41);
                        return;
                    }
                    clearLinked();
                    return;
                // Shimmy along a type 4 cell at 1877, stopped by cells of 12 or more ahead. Ground
                // stands the hero, losing the cell starts a fall, a jump key leaps through 17, and
                // the end returns to hang 102 with counter 18.
                case 332:
                    velocityX = facingLeft ? -1877 : 1877;
                    if (maxLeftTile >= 12 && velocityX < 0) {
                        velocityX = 0;
                    }
                    if (maxRightTile >= 12 && velocityX > 0) {
                        velocityX = 0;
                    }
                    if (onGround) {
                        tryStand();
                        break stateBlock;
                    }
                    if (bottomTile != 4) {
                        startFall(0);
                        break stateBlock;
                    }
                    if (!GameScreen.isKeyPressed(16388) && (!facingLeft || !GameScreen.isKeyPressed(2)) && (facingLeft || !GameScreen.isKeyPressed(8))) {
                        if (GameScreen.isKeyHeld(4112)) {
                            facingLeft = true;
                            setAction(332);
                        } else if (GameScreen.isKeyHeld(8256)) {
                            facingLeft = false;
                            setAction(332);
                        }
                        if (isLastFrame()) {
                            accelY = 0;
                            accelX = 0;
                            velocityY = 0;
                            velocityX = 0;
                            counter = 18;
                            setAction(102);
                        }
                        break stateBlock;
                    }
                    setAction(17);
                    break stateBlock;
                // Lunge shot: 2440 to the right or -938 to the left. At the end state 364 fires a
                // charged shot with hitStep 4, which passes the damage test (above 3).
                case 357:
                    velocityX = 2440;
                    if (facingLeft) {
                        velocityX = -938;
                    }
                    if (isLastFrame()) {
                        velocityX = 0;
                        hitStep = 4;
                        setAction(364);
                        fireChargedShot();
                    }
                    return;
                // Shows a facing marker 30 px ahead and 58 px up. Pressing forward starts lunge
                // 357; otherwise the hero stands at the end.
                case 360: {
                    int markerId = 9;
                    int offsetX = 30;
                    if (facingLeft) {
                        markerId = 106;
                        offsetX = -30;
                    }
                    spawnChild(markerId, posX + offsetX, posY - 58);
                    if (!facingLeft && GameScreen.isKeyPressed(8256) || facingLeft && GameScreen.isKeyPressed(4112)) {
                        clearLinked();
                        setAction(357);
                    }
                    if (isLastFrame()) {
                        clearLinked();
                        setAction(0);
                    }
                    return;
                }
                case 370:
                    if (isLastFrame()) {
                        setAction(371);
                    }
                    break stateBlock;
                // At the end the hero recovers (376) while health remains; otherwise the game
                // state changes to 12.
                case 374:
                    velocityY = 0;
                    velocityX = 0;
                    if (isLastFrame()) {
                        if (heroHealth[1] > 0) {
                            velocityY = 0;
                            velocityX = 0;
                            setAction(376);
                        } else {
                            GameScreen.changeState(12);
                        }
                    }
                    break stateBlock;
                // The hero is knocked back at 1280 away from the facing side, then passes through
                // 376 and 377 into a fall.
                case 375:
                    velocityX = 1280;
                    if (!facingLeft) {
                        velocityX = -1280;
                    }
                    if (isLastFrame()) {
                        setAction(376);
                    }
                    Actor.constrain(this);
                    break stateBlock;
                case 376:
                    velocityY = 0;
                    velocityX = 0;
                    if (isLastFrame()) {
                        setAction(377);
                    }
                    Actor.constrain(this);
                    break stateBlock;
                case 377:
                    if (isLastFrame()) {
                        startFall(0);
                    }
                    Actor.constrain(this);
                    break stateBlock;
                // Unlisted states stand or fall at their last frame, unless a restart has set
                // jumped.
                default:
                    if (isLastFrame() && !jumped && !tryStand() && !jumped) {
                        startFall(0);
                    }
                    break stateBlock;
            }
            // Idle, walking and crouching states continue with the common ground handling.
            if (topTile > 12 && bottomTile > 12) {
                // With solid cells at both head and feet, the hero crouches.
                setAction(79);
            } else {
                if (state == 79) {
                    velocityX = 0;
                    velocityY = 0;
                    // Crouched with down held, the cell under the feet is probed. When it is type
                    // 20 or 5 with an empty bottom cell, and the cell two columns ahead one row
                    // lower is open (under 12), the hero drops over the edge through 257.
                    if (GameScreen.isKeyHeld(33024) || GameScreen.isKeyPressed(33024)) {
                        posY += 20;
                        computeHeadRoom();
                        posY -= 20;
                        int col = facingLeft ? bounds[0] / 20 - 2 : bounds[2] / 20 + 2;
                        int row = bounds[3] / 20 + 1;
                        if ((aboveBottomTile == 20 || aboveBottomTile == 5) && bottomTile == 0 && cellType(col, row) < 12) {
                            applyAlignment(257, 8);
                        }
                    }
                }
                if (state == 11) {
                    // Skid: the speed falls to two thirds each frame, e.g. 1877 to 1251.
                    velocityX = (velocityX << 1) / 3;
                }
                // Down can hang the hero from the edge it stands on. Otherwise a wall ahead gets a
                // one-unit push through resolveCollisions, and tryStand runs, with a fall when
                // nothing holds the hero.
                if (GameScreen.isKeyHeld(33024) && tryHangFromEdge()) {
                    child = null;
                } else {
                    if (isBlockedAhead()) {
                        velocityX = 1;
                        resolveCollisions(true);
                        velocityX = 0;
                    }
                    if (!tryStand()) {
                        child = null;
                        wantsHop = false;
                        startFall(0);
                    }
                }
            }
        }
        // A child in state 14 is dropped outside state 9.
        if (state != 9 && child != null && child.state == 14) {
            child = null;
        }
        // Away from hazard cells (type 2), or on a platform, the death path at the end of the method
        // is skipped.
        if (bottomTile != 2 && topTile != 2 && !isOnHazard() || platform != null) {
            // A type 6 cell at the head or feet triggers action 18 on the hero.
            if (topTile == 6 || bottomTile == 6) {
                applyAction(18, 0, 0, this);
            }
            // Grapple on a press of 65568 with bit 4 unlocked, unless the hero is dying. The hook
            // target wins unless an aim target is present and faced.
            if (GameScreen.isKeyPressed(65568) && (itemFlags & 4) != 0 && state != 50) {
                if (hookTarget != null && (aimTarget == null || aimTarget != null && !facesTarget(aimTarget))) {
                    // The hero must be on the ground or in a state canGrappleIn accepts, and the
                    // hook must be on screen.
                    if ((onGround || canGrappleIn(state)) && hookTarget.isOnScreen()) {
                        boolean allowed = true;
                        // For params[0] 1 the hook must be closer than params[3] to the box top.
                        // For params[0] 4 it needs a linked id in params[4], ground under the hero
                        // and a horizontal gap of at least twice the box width (40 px for a 20 px
                        // box). params[0] 3 cannot be started here.
                        if (hookTarget.kind == 72 && hookTarget.params[0] == 1) {
                            if (GameScreen.approximateDistance(hookTarget.posX - posX, hookTarget.posY - bounds[1]) >= hookTarget.params[3]) {
                                allowed = false;
                            }
                        } else if (hookTarget.kind == 72 && hookTarget.params[0] == 4) {
                            if (hookTarget.params[4] < 0 || !onGround || Math.abs(posX - hookTarget.posX) < bounds[2] - bounds[0] << 1) {
                                allowed = false;
                            }
                        } else if (hookTarget.kind == 72 && hookTarget.params[0] == 3) {
                            allowed = false;
                        }
                        if (allowed) {
                            velocityX = 0;
                            velocityY = 0;
                            accelY = 0;
                            startGrapple(hookTarget);
                            attackReady = false;
                        }
                    }
                } else if (aimTarget != null && aimTarget.kind == 11 && aimTarget.params[19] == 1 && !aimTarget.isGone() && (onGround || canGrappleIn(state))) {
                    velocityX = 0;
                    velocityY = 0;
                    accelY = 0;
                    startGrapple(aimTarget);
                    attackReady = false;
                }
            }
            // Weapon switching needs ground or a kind 51 or 15 platform.
            if (isSupported()) {
                trySwitchWeapon();
            }
            if (mode == 0) {
                mode = 1;
            }
            // Mode bit 4 suppresses the attack for one frame and is then cleared.
            if ((mode & 4) != 0) {
                mode &= ~4;
            } else if (attackReady && !swimming && !controlsLocked) {
                tryAttack();
            }
            if (topTile == 7 || topTile == 9) {
                wantsHop = false;
            }
            // A pending flip is applied before anything that follows and ends the frame.
            if (flipPending) {
                setStandingOn(null);
                facingLeft = pendingFacing;
                setAction(148);
                flipPending = false;
                return;
            }
            // Hops are blocked near a front target, under type 7 or 9, and while targeting a kind
            // 51 or 66 platform.
            if (isFrontTargetNear()) {
                wantsHop = false;
            }
            if (target != null && (target.kind == 51 || target.kind == 66)) {
                wantsHop = false;
            }
            // Hop on a press of key 16398 together with a jump or direction key. An unsupported
            // hero in the air starts 233 with key 16388 or 22 without it; on the ground it is 233,
            // and a kind 51 platform also sets fallLimitY 15 px lower. From crouch states the hero
            // stands into 21 only when the cell above its head is 12 or less. Facing the target
            // while on a kind 66 platform ends the frame.
            if (wantsHop && !controlsLocked) {
                if (GameScreen.isKeyPressed(16398)) {
                    if (GameScreen.isKeyPressed(16388) || GameScreen.isKeyPressed(2) || GameScreen.isKeyPressed(8)) {
                        if (GameScreen.isKeyPressed(2)) {
                            facingLeft = true;
                        } else if (GameScreen.isKeyPressed(8)) {
                            facingLeft = false;
                        }
                        velocityY = 0;
                        if (state != 79 && state != 32 && state != 199) {
                            if (platform != null && platform.kind == 66 && (platform.state == 11 || platform.state == 12) && target != null
                                    && facingLeft == target.posX < posX) {
                                return;
                            }
                            if (!onGround && platform == null) {
                                if (GameScreen.isKeyPressed(16388)) {
                                    setAction(233);
                                } else {
                                    setAction(22);
                                }
                            } else {
                                setAction(233);
                                if (platform != null && platform.kind == 51) {
                                    fallLimitY = posY + 15;
                                }
                            }
                        } else if (cellType((bounds[0] + bounds[2]) / 2 / 20, bounds[1] / 20 - 1) <= 12) {
                            setAction(21);
                        }
                    }
                    // Only take-off 233 keeps its horizontal speed.
                    if (state != 233) {
                        velocityX = 0;
                    }
                } else if ((facingLeft && GameScreen.isKeyRepeat(8256) || !facingLeft && GameScreen.isKeyRepeat(4112)) && GameScreen.waterDepth > 0) {
                    // In water, a repeat press of the key opposite the facing starts state 25, a
                    // backward leap at 750.
                    setAction(25);
                    velocityX = 0;
                    velocityY = 0;
                }
            }
            // A kind 66 target is forgotten once the hero no longer rides it.
            if (target != null && target.kind == 66 && platform != target) {
                target = null;
            }
            // A ledge grab needs both wantsLedge and wantsGrab. It is blocked only when type 9
            // lies both at the head (topTile or belowTopTile) and above the bottom.
            if (wantsLedge && (topTile != 9 && belowTopTile != 9 || aboveBottomTile != 9) && wantsGrab && (tryLedgeJumpUp() || tryLedgeJumpDown())) {
                velocityX = 0;
                velocityY = 0;
                accelY = 0;
            }
            // Down from a ledge hang drops the hero at 1760 and releases a kind 14 child.
            if (wantsBlock && GameScreen.isKeyPressed(33024)) {
                startFall(1760);
                if (child != null && child.kind == 14) {
                    clearLinked();
                }
            }
            // A held or pressed jump or side key arms the wall jump through linkId 1 for later
            // frames.
            if (wantsJump && (GameScreen.isKeyHeld(16388) || GameScreen.isKeyPressed(16388) || GameScreen.isKeyHeld(8) || GameScreen.isKeyPressed(8)
                    || GameScreen.isKeyHeld(2) || GameScreen.isKeyPressed(2))) {
                linkId = 1;
            }
            // Jumping into a type 5 cell catches the hero on it in 280, snapped to the middle of
            // the row.
            if (wantsSwing && topTile == 5) {
                setAction(280);
                accelY = 0;
                accelX = 0;
                velocityY = 0;
                velocityX = 0;
                posY = bounds[1] / 20 * 20 + 10;
            }
            return;
        }
        // On a hazard cell with no platform the hero dies.
        velocityY = 0;
        accelY = 0;
        setHealth(0);
        setAction(50);
    }

    /**
     * Used to block hops and to start state 6 from idle.
     */
    public final boolean isFrontTargetNear() {
        // The front target counts within 90 pixels horizontally and 15 vertically.
        if (frontTarget != null && facesTarget(frontTarget) && Math.abs(frontTarget.posX - posX) < 90 && Math.abs(frontTarget.posY - posY) < 15) {
            return true;
        }
        return false;
    }

    /**
     * True when the cell one column past the facing edge, in posY's row, is below 12. The
     * parameter shadows the field.
     */
    private boolean hasRoomAhead(boolean facingLeft) {
        if (cellType(facingLeft ? bounds[0] / 20 - 1 : bounds[2] / 20 + 1, posY / 20) >= 12) {
            return false;
        }
        return true;
    }

    /**
     * Moves to the entry of GameScreen.weaponModes after the index lowestSetBit gives for
     * inputMode, wrapping at weaponModeCount. It needs a press of 131072, a weaponSwitchLock of 0
     * (which it then sets) and more than one mode, and while a script runs it also needs flag
     * 0x200.
     */
    private boolean trySwitchWeapon() {
        if (GameScreen.isKeyPressed(131072) && GameScreen.weaponSwitchLock == 0 && GameScreen.weaponModeCount > 1
                && (GameScreen.scriptRunner == null || GameScreen.scriptRunner != null && (flags & 0x200) != 0)) {
            GameScreen.weaponSwitchLock = 1;
            GameScreen.hero.setMode(GameScreen.weaponModes[(GameScreen.lowestSetBit(inputMode) + 1) % GameScreen.weaponModeCount]);
            return true;
        }
        return false;
    }

    /**
     * Attacks start on release of 65568, and not while already attacking or while the target is
     * kind 10. Mode 1 swings (81 when crouched, except crouched on a moving kind 51 platform).
     * Mode 8 starts aim 303 and mode 2 starts 286, both only when not crouched. In mode 4 with the
     * actor's mode below 2, mode 1 is requested first.
     */
    private void tryAttack() {
        if (inputMode == 4 && mode < 2) {
            setMode(1);
        }
        boolean free = !(target != null && target.kind == 10 || isHeroAttacking());
        if (GameScreen.isKeyReleased(65568) && free) {
            if (inputMode == 1) {
                velocityX = 0;
                velocityY = 0;
                accelY = 0;
                if (state == 79 && platform != null && platform.kind == 51 && platform.moving != 0) {
                    return;
                }
                setAction(state == 79 ? 81 : 67);
                if (GameScreen.auxActor != null) {
                    GameScreen.auxActor.openMenu();
                    return;
                }
            } else if (inputMode == 8) {
                if (state != 79) {
                    accelX = 0;
                    velocityX = 0;
                    hitStep = 0;
                    animCounter = 0;
                    setAction(303);
                    return;
                }
            } else if (inputMode == 2 && state != 79) {
                accelX = 0;
                velocityX = 0;
                setAction(286);
            }
        }
    }

    /**
     * All damage is skipped while invulnerable and during kicks, swing 67 and grab states 183, 184
     * and 205. A fatal hit clamps health at 0 and, outside flying stages, detaches the hero from
     * what it stands on and links to. A nonfatal hit starts 10 frames of hitFlash. Example: 15
     * damage at health 20 leaves 5 and starts a flash.
     */
    public static void damage(int amount) {
        if (!invincible && hitFlash == 0) {
            if (!GameScreen.hero.isKicking() && GameScreen.hero.state != 67 && GameScreen.hero.state != 183 && GameScreen.hero.state != 184
                    && GameScreen.hero.state != 205) {
                cooldown = 8;
                // heroHealth[1] is health; invulnerability lasts 8 frames after a hit.
                heroHealth[1] -= amount;
                if (heroHealth[1] <= 0) {
                    heroHealth[1] = 0;
                    if (GameScreen.levelModes[GameScreen.levelIndex] != 3) {
                        if (!onGround && platform == null) {
                            GameScreen.hero.setStandingOn(null);
                        }
                        GameScreen.hero.grabTicks = 0;
                        GameScreen.hero.clearLinked();
                        GameScreen.hero.clearLinked();
                        platform = null;
                    }
                } else {
                    hitFlash = 10;
                }
            }
        }
    }

    public static void setHealth(int value) {
        heroHealth[1] = value;
    }

    /**
     * Lowers health to value; it never raises health.
     */
    public static void capHealth(int value) {
        if (heroHealth[1] > value) {
            heroHealth[1] = value;
        }
    }

    public static boolean isDead() {
        if (heroHealth[1] <= 0) {
            return true;
        }
        return false;
    }

    public static boolean isInvulnerable() {
        if (!invincible && hitFlash == 0) {
            return false;
        }
        return true;
    }

    /**
     * Quick shot. Without a target it returns to 295 and clears input. The pose follows the slope
     * rise * 256 / run from the box center to the target center: up to 64 gives 306, up to 256
     * gives 305, up to 1024 gives 304, and a level line gives 306. Example: 40 px across and 20 px
     * up gives 128, so 305. hitStep 6 makes the damage the full power for the difficulty, e.g. 15.
     */
    private void fireQuickShot() {
        if (aimTarget == null) {
            setAction(295);
            GameScreen.clearKeyState();
            return;
        }
        GameScreen.playSoundOnce(15);
        int centerX = bounds[0] + bounds[2] >> 1;
        int centerY = bounds[1] + bounds[3] >> 1;
        int targetX = aimTarget.bounds[0] + aimTarget.bounds[2] >> 1;
        int targetY = aimTarget.bounds[1] + aimTarget.bounds[3] >> 1;
        int run = Math.abs(targetX - centerX);
        int rise = Math.abs(targetY - centerY) << 8;
        if (run > 0 && rise > 0) {
            int slope;
            if ((slope = rise / run) <= 64) {
                setAction(306);
            } else if (slope > 64 && slope <= 256) {
                setAction(305);
            } else if (slope > 256 && slope <= 1024) {
                setAction(304);
            }
        } else if (rise == 0) {
            setAction(306);
        }
        int power = attackPower[GameScreen.difficulty];
        hitStep = 6;
        if (hitStep > 3) {
            // The hit effect spawns 30 px below the reticle.
            Actor.spawnEffect(8, 5, 14, facingLeft, aimX, aimY + 30, 300);
            // A kind 4 target in state 30 is set to 29 and loses no health. A kind 58 target
            // advances its state instead (0, 5, 7, 9 and 11 by one, and 2 to 3).
            if (aimTarget.kind == 4) {
                if (aimTarget.state == 30) {
                    aimTarget.setAction(29);
                    return;
                }
            } else {
                if (aimTarget.kind == 58) {
                    switch (aimTarget.state) {
                        case 0:
                        case 5:
                        case 7:
                        case 9:
                        case 11:
                            aimTarget.setAction(aimTarget.state + 1);
                            return;
                        case 2:
                            aimTarget.setAction(3);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                aimTarget.health -= power * hitStep / 6;
                aimTarget.advanceFrame();
            }
        }
    }

    /**
     * Charged shot: stops the hero and measures from posX and the middle of the view box. Outside
     * state 364 it picks a pose by slope. Power is doubled and scaled by hitStep / 6, and only
     * applies when hitStep is above 3: difficulty 0 with hitStep 4 deals 30 * 4 / 6 = 20.
     */
    private void fireChargedShot() {
        if (aimTarget == null) {
            setAction(0);
            GameScreen.clearKeyState();
            return;
        }
        GameScreen.playSoundOnce(15);
        accelY = 0;
        accelX = 0;
        velocityY = 0;
        velocityX = 0;
        int selfX = posX;
        int selfY = viewBox[1] + viewBox[3] >> 1;
        int targetX = aimTarget.posX;
        int targetY = aimTarget.viewBox[1] + aimTarget.viewBox[3] >> 1;
        int run = Math.abs(targetX - selfX);
        int rise = Math.abs(targetY - selfY) << 8;
        // Targets more than 15 px below give 302; the slope bands match fireQuickShot, with poses
        // 301, 300 and 299.
        if (state != 364) {
            if (run > 0 && rise > 0 && targetY - selfY < 15) {
                int slope;
                if ((slope = rise / run) <= 64) {
                    setAction(301);
                } else if (slope > 64 && slope <= 256) {
                    setAction(300);
                } else if (slope > 256 && slope <= 1024) {
                    setAction(299);
                }
            } else if (targetY - selfY > 15) {
                setAction(302);
            } else if (rise == 0) {
                setAction(301);
            }
        }
        int power = attackPower[GameScreen.difficulty] << 1;
        if (hitStep > 3) {
            Actor.spawnEffect(8, 5, 14, facingLeft, aimX, aimY, 300);
            if (aimTarget.kind == 4) {
                if (aimTarget.state == 30) {
                    aimTarget.setAction(29);
                    return;
                }
            } else {
                if (aimTarget.kind == 58) {
                    switch (aimTarget.state) {
                        case 0:
                        case 5:
                        case 7:
                        case 9:
                        case 11:
                            aimTarget.setAction(aimTarget.state + 1);
                            return;
                        case 2:
                            aimTarget.setAction(3);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                aimTarget.health -= power * hitStep / 6;
                aimTarget.advanceFrame();
            }
        }
    }

    // Picks the grapple pose and precomputes the rope flight toward the anchor.
    public final void startGrapple(Actor actor) {
        computeBounds();
        fallLimitY = 0;
        accelY = 0;
        accelX = 0;
        velocityY = 0;
        velocityX = 0;
        int centerX = bounds[0] + bounds[2] >> 1;
        int centerY = bounds[1] + bounds[3] >> 1;
        int anchorX = actor.posX;
        int anchorY = actor.posY;
        // Kind 11 and 17 anchors are aimed at their center x, 30 px above their box bottom.
        if (actor.kind == 11 || actor.kind == 17) {
            anchorX = actor.bounds[0] + actor.bounds[2] >> 1;
            anchorY = actor.bounds[3] - 30;
        }
        int run = Math.abs(anchorX - centerX);
        int rise = Math.abs(anchorY - centerY) << 8;
        // Airborne heroes use pose 292, and state 298 keeps its own pose.
        if (isAirState(state)) {
            setAction(292);
        } else if (state != 298) {
            // Pose chosen by slope as in fireQuickShot; a vertical line uses 275 and a flat one 272.
            if (run > 0 && rise > 0) {
                int slope;
                if ((slope = rise / run) <= 64) {
                    setAction(272);
                } else if (slope > 64 && slope <= 256) {
                    setAction(273);
                } else if (slope > 256 && slope <= 1024) {
                    setAction(274);
                } else if (slope > 1024) {
                    setAction(275);
                }
            } else if (run == 0) {
                setAction(275);
            } else if (rise == 0) {
                setAction(272);
            }
        }
        // Swing values are reset, then anchors override them. Kind 72 types 0, 3 and 4 take a
        // positive params[1] as speed and params[2] as degrees per frame. Types 1 and 2 restart
        // the swing phase. Kind 11 or 17 anchors get no angle step, and speed 5280 from state 298.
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
        // steps is the pose's total frame time, so the pivot reaches the anchor as the pose
        // finishes.
        for (int i = 0; i < sprite.frameCount(state); i++) {
            steps += sprite.frameTime(state, i);
        }
        computeBounds();
        int targetY = actor.bounds[1] + actor.bounds[3] >> 1;
        dx = actor.posX - hitBox[0];
        dy = targetY - hitBox[1];
        radius = GameScreen.approximateDistance(dx, dy);
        // A dx of 0 becomes 1 so the divisions below have a nonzero divisor; a dx of 1 then marks
        // a vertical line.
        if (dx == 0) {
            dx = 1;
        }
        angle = GameCanvas.atan2(-dx, dy);
        stepX = dx / steps;
        int slope = (Math.abs(dy) << 8) / Math.abs(dx);
        if (dx == 1) {
            stepY = dy / steps;
        } else {
            // stepY follows the slope, so the pivot moves in a straight line. Example: dx 100, dy
            // -50 and 10 steps give stepX 10, slope 128 and stepY 5, negated to -5 because the
            // target is higher.
            stepY = Math.abs(stepX) * slope >> 8;
        }
        if (targetY < hitBox[1]) {
            stepY = -stepY;
        }
        // Both rope ends start at the hero's hitBox origin.
        startX = hitBox[0];
        startY = hitBox[1];
        pivotX = hitBox[0];
        pivotY = hitBox[1];
        swingTarget = actor;
    }

    /**
     * Moves the rope pivot one step toward the anchor each frame; with no anchor left the hero
     * falls. On arrival the pivot snaps to the anchor's center and the anchor type decides what
     * follows.
     */
    private void updateRope() {
        // Same anchor choice as the post-switch grapple: the hook unless an aim target is faced,
        // otherwise a grappleable kind 11.
        if (hookTarget != null && (aimTarget == null || aimTarget != null && !facesTarget(aimTarget))) {
            swingTarget = hookTarget;
        } else if (aimTarget != null && aimTarget.kind == 11 && aimTarget.params[19] == 1 && !aimTarget.isGone()) {
            swingTarget = aimTarget;
        } else {
            swingTarget = null;
        }
        if (swingTarget == null) {
            startFall(0);
            return;
        }
        startX = hitBox[0];
        startY = hitBox[1];
        pivotX += stepX;
        pivotY += stepY;
        if (--steps <= 0) {
            pivotX = swingTarget.posX;
            pivotY = swingTarget.bounds[1] + swingTarget.bounds[3] >> 1;
            // A params[0] 4 anchor binds the object whose id is in params[4] and records its
            // offset so moveRope can drag it. Other anchors move the hero to its hitBox origin.
            if (swingTarget.kind == 72 && swingTarget.params[0] == 4) {
                Actor held;
                if (swingTarget.params[4] >= 0 && (held = GameScreen.findObjectById(swingTarget.params[4])) != null) {
                    swingTarget.target = held;
                    held.anchorDX = swingTarget.posX - held.posX;
                    held.anchorDY = swingTarget.posY - held.posY;
                }
            } else {
                posX = hitBox[0];
                posY = hitBox[1];
            }
            // Kind 72 types 0 to 3 enter swing state 277 and type 4 keeps its pose; all of them
            // start with no arc.
            if (swingTarget.kind == 72) {
                switch (swingTarget.params[0]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        swingLimit = 0;
                        if (swingTarget.params[0] != 4) {
                            setAction(277);
                        }
                        return;
                    default:
                        break;
                }
            } else if (swingTarget.kind == 11 || swingTarget.kind == 17) {
                switch (swingTarget.kind) {
                    case 11:
                        // Kind 11: from 298 the target is set to 168. Otherwise the hero swings
                        // and the target is flung along the rope angle at swingSpeed >> 8 times
                        // the sine terms, turning to 181 when it faces the hero and 180 otherwise.
                        if (state == 298) {
                            swingTarget.setAction(168);
                            return;
                        }
                        swingLimit = 0;
                        setAction(277);
                        swingTarget.velocityX = (swingSpeed >> 8) * GameCanvas.sin(angle);
                        swingTarget.velocityY = -(swingSpeed >> 8) * GameCanvas.sin(GameCanvas.quarterTurn - angle);
                        if (swingTarget.facesTarget(this)) {
                            swingTarget.setAction(181);
                            return;
                        }
                        swingTarget.setAction(180);
                        return;
                    case 17:
                        return;
                    default:
                        break;
                }
            }
            // Any other anchor ends with the hero standing.
            setAction(0);
        }
    }

    /**
     * Draws the rope segments for the current rope points and angle.
     */
    public final void drawRopeLine() {
        drawSegments(startX, startY, pivotX, pivotY, angle);
    }

    /**
     * Draws one frame of sprite 61 every 6 px, starting 6 px from (x2, y2) along the angle, with
     * one frame for each 6 px of distance between the points. Sine values are scaled by 256, hence
     * the shifts. A 40 px rope gives 6 segments at 6 to 36 px. Nothing is drawn under 6 px or
     * without sprite 61.
     */
    public static void drawSegments(int x1, int y1, int x2, int y2, int angle) {
        int count;
        if ((count = GameScreen.approximateDistance(x2 - x1, y2 - y1) / 6) > 0 && GameScreen.sprites[61] != null) {
            int offset = 0;
            for (int i = 0; i < count; i++) {
                offset += 6;
                int offsetX = offset * GameCanvas.sin(angle) >> 8;
                int offsetY = offset * GameCanvas.sin(GameCanvas.quarterTurn - angle) >> 8;
                GameScreen.sprites[61].drawFrame(Actor.canvas, 0, 0, x2 + offsetX - GameScreen.cameraX, y2 - offsetY - GameScreen.cameraY, 0, 0, 0);
            }
        }
    }

    /**
     * Draws a rope between the hitBox origins of two actors. A dx of 0 becomes 1 before atan2, as
     * in startGrapple.
     */
    public final void drawRopeBetween(Actor first, Actor second) {
        if (first != null && second != null) {
            first.computeBounds();
            second.computeBounds();
            int x1 = first.hitBox[0];
            int y1 = first.hitBox[1];
            int x2 = second.hitBox[0];
            int y2 = second.hitBox[1];
            int dx = x2 - x1;
            int dy = y2 - y1;
            if (dx == 0) {
                dx = 1;
            }
            drawSegments(x1, y1, x2, y2, GameCanvas.atan2(-dx, dy));
        }
    }

    /**
     * Puts the hero on the circle around the pivot: the x offset is radius * sin(angle) and the y
     * offset radius * sin(quarterTurn - angle), both over 256. At halfTurn the hero hangs radius
     * pixels below the pivot.
     */
    private void placeOnRope() {
        int offsetX = radius * GameCanvas.sin(angle) >> 8;
        int offsetY = radius * GameCanvas.sin(GameCanvas.quarterTurn - angle) >> 8;
        posX = pivotX + offsetX;
        posY = pivotY - offsetY;
    }

    // Moves along the rope once attached; behaviour depends on the anchor type.
    private void moveRope() {
        if (hookTarget != null && (aimTarget == null || aimTarget != null && !facesTarget(aimTarget))) {
            swingTarget = hookTarget;
        } else if (aimTarget != null && aimTarget.kind == 11 && aimTarget.params[19] == 1 && !aimTarget.isGone()) {
            swingTarget = aimTarget;
        } else {
            swingTarget = null;
        }
        if (swingTarget == null) {
            startFall(0);
            return;
        }
        // For a type 4 anchor the rope starts at the hero's hitBox; for other anchors it starts at
        // the hero's position.
        if (swingTarget.kind == 72 && swingTarget.params[0] == 4) {
            startX = hitBox[0];
            startY = hitBox[1];
        } else {
            startX = posX;
            startY = posY;
        }
        pivotX = swingTarget.posX;
        pivotY = swingTarget.bounds[1] + swingTarget.bounds[3] >> 1;
        // Type 0 reels in by swingSpeed >> 8 px per frame (13 for 3520) while swinging toward the
        // bottom. Once the boxes overlap, the hero is released into jump 22 along the tangent,
        // with horizontal speed cancelled when a one-frame probe finds a wall.
        if (swingTarget.kind == 72) {
            switch (swingTarget.params[0]) {
                case 0:
                    radius -= swingSpeed >> 8;
                    // The angle steps toward the bottom of the arc (halfTurn) from either side.
                    if (angle < GameCanvas.halfTurn) {
                        angle += angleStep;
                    } else if (angle > GameCanvas.halfTurn) {
                        angle -= angleStep;
                    }
                    placeOnRope();
                    if (Actor.boundsOverlap(bounds, swingTarget.bounds)) {
                        setAction(22);
                        velocityX = -(swingSpeed >> 8) * GameCanvas.sin(angle);
                        velocityY = (swingSpeed >> 8) * GameCanvas.sin(GameCanvas.quarterTurn - angle);
                        // The probe moves the hero one frame ahead, collides and restores posX, so
                        // only the blocked test remains.
                        int savedX = posX;
                        posX += velocityX >> 8;
                        resolveCollisions(false);
                        if (isBlockedAhead()) {
                            velocityX = 0;
                        }
                        posX = savedX;
                        computeBounds();
                        swingTarget = null;
                    }
                    tryJumpStep();
                    return;
                // Types 1 and 2 swing like a pendulum. Phase 0 reels down to a radius of 75 (type
                // 1) or 55 (type 2) while the angle steps toward the bottom, at 15 degrees per
                // frame for type 2.
                case 1:
                case 2:
                    if (swingPhase == 0) {
                        radius -= swingSpeed >> 8;
                        if (swingTarget.params[0] == 1) {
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
                        if (angle < GameCanvas.halfTurn) {
                            angle += angleStep;
                        } else if (angle > GameCanvas.halfTurn) {
                            angle -= angleStep;
                        }
                        // Within one step of the bottom, the arc is set to 16 degrees (type 1) or
                        // 35 (type 2) on each side, and phase 1 starts.
                        if (Math.abs(angle - GameCanvas.halfTurn) <= angleStep) {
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
                        // At an arc limit the angle is clamped and the direction flips. Type 2
                        // instead throws the hero into 243 at 2440 and -4576.
                        if (angle < GameCanvas.halfTurn - swingLimit || angle > GameCanvas.halfTurn + swingLimit) {
                            if (angle < GameCanvas.halfTurn - swingLimit) {
                                angle = GameCanvas.halfTurn - swingLimit;
                            } else if (angle > GameCanvas.halfTurn + swingLimit) {
                                angle = GameCanvas.halfTurn + swingLimit;
                            }
                            swingDir = !swingDir;
                            if (swingTarget.params[0] == 2) {
                                GameScreen.hero.velocityX = GameScreen.hero.facingLeft ? -2440 : 2440;
                                GameScreen.hero.velocityY = -4576;
                                GameScreen.hero.setAction(243);
                                return;
                            }
                        }
                        // Type 1 narrows the arc by one unit per frame and moves 5 units per
                        // frame; type 2 moves 10. When the arc is used up, the hero drops from the
                        // bottom in 293 (phase 2).
                        if (swingTarget.params[0] == 1) {
                            swingLimit--;
                        }
                        if (swingTarget.params[0] == 2) {
                            angle += swingDir ? -10 : 10;
                        } else {
                            angle += swingDir ? -5 : 5;
                        }
                        if (swingLimit <= 0 && state != 293) {
                            setAction(293);
                            swingPhase = 2;
                            angle = GameCanvas.halfTurn;
                            placeOnRope();
                        }
                    }
                    // In 293 a type 1 rope pays out 4 px per frame until its length reaches
                    // params[3], and then the hero falls.
                    if (state == 293 && swingTarget.params[0] == 1) {
                        radius += 4;
                        posY += 4;
                        if (radius >= swingTarget.params[3]) {
                            posY = bounds[3];
                            startFall(0);
                        }
                        startY = posY;
                    } else {
                        placeOnRope();
                    }
                    startX = posX;
                    startY = posY;
                    return;
                // Type 3 reels in like type 0 and, on contact, drops both the swing and hook
                // targets, so the next anchor choice no longer finds this hook.
                case 3:
                    radius -= swingSpeed >> 8;
                    if (angle < GameCanvas.halfTurn) {
                        angle += angleStep;
                    } else if (angle > GameCanvas.halfTurn) {
                        angle -= angleStep;
                    }
                    placeOnRope();
                    if (Actor.boundsOverlap(bounds, swingTarget.bounds)) {
                        swingTarget = null;
                        hookTarget = null;
                    }
                    tryJumpStep();
                    return;
                // Type 4 drags the anchor instead. Holding 65568 shortens the rope, the anchor
                // sits at the rope's end from the hero, and its held object follows at the stored
                // offset. When the object enters state 2 or 3, or the rope gets shorter than 15,
                // the link is released: flags 0xa0 are set, params[4] becomes -1, and the hero
                // stands.
                case 4: {
                    if (GameScreen.isKeyPressed(65568)) {
                        radius -= swingSpeed >> 8;
                    }
                    int offsetX = radius * GameCanvas.sin(angle) >> 8;
                    int offsetY = radius * GameCanvas.sin(GameCanvas.quarterTurn - angle) >> 8;
                    swingTarget.posX = startX - offsetX;
                    swingTarget.posY = startY + offsetY;
                    if (swingTarget.target != null) {
                        if (swingTarget.target.state != 2 && swingTarget.target.state != 3 && radius >= 15) {
                            swingTarget.target.posX = swingTarget.posX - swingTarget.target.anchorDX;
                            swingTarget.target.posY = swingTarget.posY - swingTarget.target.anchorDY;
                        } else {
                            swingTarget.target = null;
                            swingTarget.flags |= 0xa0;
                            swingTarget.params[4] = -1;
                            swingTarget = null;
                            setAction(0);
                            resolveCollisions(false);
                        }
                    }
                    tryJumpStep();
                    return;
                }
                default:
                    return;
            }
        }
        // Kind 11 and 17 anchors: in 293 the hero slides 4 px per frame and falls once radius
        // reaches 15. Otherwise the speed follows the rope tangent.
        if (swingTarget.kind == 11 || swingTarget.kind == 17) {
            if (state == 293) {
                radius += 4;
                posY += 4;
                if (radius >= 15) {
                    posY = bounds[3];
                    startFall(0);
                }
                startY = posY;
                return;
            }
            velocityX = -(swingSpeed >> 8) * GameCanvas.sin(angle);
            velocityY = (swingSpeed >> 8) * GameCanvas.sin(GameCanvas.quarterTurn - angle);
        }
    }

    /**
     * Lands the hero. y snaps to one pixel above the tile row under the feet (bounds[3] 58 gives
     * 39). Tile 4 hangs in 102 for 18 counter frames. Outside state 16 a landing plays 152 after
     * 150 and 5 otherwise; from 16 it is 5. A normal landing at least 300 px below baseline ((posY
     * - baseline) / 15 of 20 or more) triggers action 21 unless the hero is invulnerable.
     */
    private void land(boolean onTile4) {
        posY = (bounds[3] + 1) / 20 * 20;
        posY--;
        // The row moves down by one when the real ground is a row lower: for tile 4, when only the
        // cell below is 4; otherwise when the bottom cell is open (under 12) and the one below is
        // 12 or more or type 5.
        if (onTile4 ? bottomTile != 4 && belowTile == 4 : bottomTile < 12 && (belowTile >= 12 || belowTile == 5)) {
            posY += 20;
        }
        velocityY = 1;
        boolean normalLanding = false;
        if (onTile4) {
            accelY = 0;
            accelX = 0;
            velocityY = 0;
            velocityX = 0;
            counter = 18;
            setAction(102);
        } else if (state != 16 && previousAction != 16) {
            if (state == 150) {
                setAction(152);
            } else {
                setAction(5);
                velocityX = 0;
            }
            normalLanding = true;
        } else {
            setAction(5);
            velocityX = 0;
        }
        if (inputMode == 4) {
            setMode(1);
        }
        if (state != 16 && previousAction != 16 && !onTile4 && normalLanding && (posY - baseline) / 15 >= 20 && !isInvulnerable()) {
            applyAction(21, 0, 0, this);
        }
    }

    /**
     * Probes one tile up by shifting posY and restoring it; a cell of type 20 or more there starts
     * a fall.
     */
    private void tryJumpStep() {
        posY -= 20;
        computeHeadRoom();
        posY += 20;
        if (topTile >= 20) {
            startFall(0);
        }
        if (topTile >= 20 && velocityY < 0 && fallLimitY == 0) {
            computeBounds();
            int bottom = bounds[3];
            int left = bounds[0] - 1;
            int right = bounds[2] + 1;
            if (velocityX != 0) {
                if (velocityX > 0) {
                    if (cellType(right / 20, bottom / 20) >= 20) {
                        accelX = 0;
                        velocityX = 0;
                        posX -= 7;
                        return;
                    }
                } else if (velocityX < 0 && cellType(left / 20, bottom / 20) >= 20) {
                    accelX = 0;
                    velocityX = 0;
                    posX += 7;
                }
            }
        }
    }

    /**
     * Leaves the mount in mountLink, which must not be null. hitFlag 1 or 4 hops off in 23 at
     * -1760, with hitFlag 4 taking its facing from savedBounds[1]. Other values jump off in 43 at
     * -2640, with no sideways speed against a wall. hitFlag 2 also clears the hero's linked
     * actors. Both links and mode bit 0x40 are then cleared.
     */
    public final void dismount() {
        if (mountLink.hitFlag != 1 && mountLink.hitFlag != 4) {
            setAction(43);
            velocityX = facingLeft ? -1501 : 1501;
            velocityY = -2640;
            if (isBlockedAhead()) {
                velocityX = 0;
            }
        } else {
            setAction(23);
            if (mountLink.hitFlag == 4) {
                facingLeft = mountLink.savedBounds[1] != 0;
            }
            velocityX = facingLeft ? -1501 : 1501;
            velocityY = -1760;
        }
        if (mountLink.hitFlag == 2) {
            GameScreen.hero.clearLinked();
        }
        mountLink.mode = 0;
        mountLink.mountLink = null;
        mountLink = null;
        mode &= ~0x40;
    }

    /**
     * Steers a mount held in mountLink unless its hitFlag is 1. hitFlag 4 lowers gear by one per
     * frame while gear is 2 or more, then dismounts. Otherwise key 65568 enters 86, left and right
     * repeats turn, and keys 2 and 8 dismount toward their side.
     */
    public final void updateMount() {
        if (mountLink != null && (mountLink == null || mountLink.hitFlag != 1)) {
            Actor actor = mountLink;
            if (mountLink.hitFlag == 4) {
                if (actor.gear - 2 >= 0) {
                    actor.gear--;
                    setAction(82);
                    return;
                }
                dismount();
                return;
            }
            if (GameScreen.isKeyHeld(65568)) {
                setAction(86);
                return;
            }
            if (GameScreen.isKeyRepeat(4112)) {
                facingLeft = true;
                return;
            }
            if (GameScreen.isKeyRepeat(8256)) {
                facingLeft = false;
                return;
            }
            if (GameScreen.isKeyHeld(2)) {
                facingLeft = true;
                dismount();
                return;
            }
            if (GameScreen.isKeyHeld(8)) {
                facingLeft = false;
                dismount();
                return;
            }
            // Holding right, with heading at or below 0 and flipCount at or above 0, sets heading
            // to -1280 (or adds 512 when it is already -1280) and grows flipCount by (15360 +
            // heading) / 60. From heading 0 that gives -1280 and 234.
            if (GameScreen.isKeyHeld(8256)) {
                if (actor.heading <= 0 && actor.flipCount >= 0) {
                    if (actor.heading <= 0 && actor.heading > -1280) {
                        actor.heading = -1280;
                    } else {
                        actor.heading += 512;
                    }
                    actor.flipCount += (15360 + actor.heading) / 60;
                }
                setAction(!facingLeft ? 84 : 85);
                return;
            }
            // Left is the mirror image: heading goes to 1280 or down by 512, and flipCount drops
            // by (15360 - heading) / 60.
            if (GameScreen.isKeyHeld(4112)) {
                if (actor.heading >= 0 && actor.flipCount <= 0) {
                    if (actor.heading >= 0 && actor.heading < 1280) {
                        actor.heading = 1280;
                    } else {
                        actor.heading -= 512;
                    }
                    actor.flipCount -= (15360 - actor.heading) / 60;
                }
                setAction(facingLeft ? 84 : 85);
                return;
            }
            // Up first cancels any flip. Otherwise, from 326, 83 or frame 0 of 82, it lowers gear
            // through 82 while gear is 2 or more, then settles in 326.
            if (GameScreen.isKeyHeld(16388)) {
                if (actor.flipCount != 0 || actor.heading != 0) {
                    actor.heading = 0;
                    actor.flipCount = 0;
                    return;
                }
                if (state == 326 || state == 83 || state == 82 && frame == 0) {
                    if (actor.gear - 2 >= 0) {
                        actor.gear--;
                        setAction(82);
                        return;
                    }
                    setAction(326);
                    return;
                }
                if (state == 82 || !isLastFrame()) {
                    return;
                }
            } else {
                // Down likewise cancels a flip and raises gear through 83 while the limit allows;
                // past the limit it drops the hero off into 43 at 1760. Example: with halfSize 10,
                // gear 6 rises to 7 and gear 7 drops off.
                if (GameScreen.isKeyHeld(33024)) {
                    if (actor.flipCount == 0 && actor.heading == 0) {
                        // Climbing needs two steps left below halfSize - 2; otherwise the actor
                        // falls off.
                        if (actor.gear + 2 <= actor.halfSize - 2) {
                            actor.gear++;
                            setAction(83);
                            return;
                        }
                        setAction(43);
                        velocityX = 0;
                        velocityY = 1760;
                        if (mountLink.hitFlag == 2) {
                            GameScreen.hero.clearLinked();
                        }
                        mountLink.mode = 0;
                        mountLink.mountLink = null;
                        mode &= ~0x40;
                        return;
                    }
                    actor.heading = 0;
                    actor.flipCount = 0;
                    return;
                }
                if (state == 326 || !isLastFrame() && frame != 0) {
                    return;
                }
            }
            // With no steering key, the ride settles into 326.
            setAction(326);
        }
    }

    /**
     * Picks a grounded action from input; it returns true when the hero is handled and false when
     * it should fall. Auto-scroll skips it. It clears the mount and wall-jump links and arms the
     * ledge, hop and attack intents.
     */
    public final boolean tryStand() {
        if (GameScreen.autoScroll) {
            return true;
        }
        mountLink = null;
        linkId = 0;
        wantsLedge = true;
        wantsHop = true;
        attackReady = true;
        // Crouched, the facing key crawls (32, or 199 when swimming), moving at 1876 in 32 unless
        // a wall is ahead, and the other direction key only turns. Without key 16388 the crouch
        // holds while supported; with it, the normal input handling below runs.
        if (state == 79) {
            if (GameScreen.isKeyHeld(4112)) {
                if (facingLeft) {
                    setAction(swimming ? 199 : 32);
                    velocityX = !isBlockedAhead() && state != 199 ? -1876 : 0;
                    Actor.constrain(this);
                } else {
                    facingLeft = true;
                }
            } else if (GameScreen.isKeyHeld(8256)) {
                if (!facingLeft) {
                    setAction(swimming ? 199 : 32);
                    velocityX = !isBlockedAhead() && state != 199 ? 1876 : 0;
                    Actor.constrain(this);
                } else {
                    facingLeft = false;
                }
            }
            // Swimming with 16398 held stays crouched and cancels hop and attack.
            if (swimming && GameScreen.isKeyHeld(16398)) {
                wantsHop = false;
                attackReady = false;
                return true;
            }
            if (!GameScreen.isKeyHeld(16388)) {
                if (!onGround && platform == null) {
                    return false;
                }
                return true;
            }
        }
        // A kind 73 aim target with params[0] 3 blocks hopping.
        if (aimTarget != null && aimTarget.kind == 73 && aimTarget.params[0] == 3) {
            wantsHop = false;
        }
        if (!GameScreen.isKeyHeld(4112) && !GameScreen.isKeyRepeat(4112)) {
            if (!GameScreen.isKeyHeld(8256) && !GameScreen.isKeyRepeat(8256)) {
                if (GameScreen.isKeyHeld(33024)) {
                    // Down while moving stops the hero into crawl pose 32.
                    if (velocityX != 0) {
                        velocityX = 0;
                        setAction(32);
                        return true;
                    }
                } else if ((state == 12 && walkTicks >= 4 || state == 11) && (state != 11 || !isLastFrame())) {
                    // With no direction key, walking for 4 or more frames skids into 11, which
                    // holds until its last frame.
                    setAction(11);
                    return true;
                }
            } else {
                // Holding the facing direction walks. Holding the other direction turns at once
                // unless the actor's mode is 0. In mode 0, a repeated press slides backward in
                // state 10 at 3003 (0 against a wall), and a held key turns once inputRepeat
                // exceeds 4.
                if (!facingLeft) {
                    return tryWalk();
                }
                if (mode == 0) {
                    if (GameScreen.inputRepeat > 4 && !GameScreen.isKeyRepeat(8256)) {
                        facingLeft = false;
                    } else if (GameScreen.isKeyRepeat(8256)) {
                        setAction(10);
                        velocityX = 3003;
                        velocityX = isBlockedAhead() ? 0 : velocityX;
                        return true;
                    }
                } else {
                    facingLeft = false;
                }
            }
        } else {
            if (facingLeft) {
                return tryWalk();
            }
            if (mode == 0) {
                if (GameScreen.inputRepeat > 4 && !GameScreen.isKeyRepeat(4112)) {
                    facingLeft = true;
                } else if (GameScreen.isKeyRepeat(4112)) {
                    setAction(10);
                    velocityX = -3003;
                    velocityX = isBlockedAhead() ? 0 : velocityX;
                    return true;
                }
            } else {
                facingLeft = true;
            }
        }
        // Anything else goes idle.
        return tryIdle();
    }

    /**
     * Always returns true. Unsupported with no owner and outside 284, the hero falls. Crouched and
     * dry, key 16388 stands up through 80 when the cell above the head is 12 or less. Down held
     * (except in state 2) drops through a type 9 cell via 122, drops over the edge via 257 as in
     * the ground handling, or crouches with 78. Up near a front target enters 6. Every 100th frame
     * plays state 1. Otherwise the hero idles in 0, or in 79 after 81.
     */
    private boolean tryIdle() {
        velocityX = 0;
        velocityY = 0;
        if (!onGround && platform == null) {
            if (GameScreen.hero.owner == null && GameScreen.hero.state != 284) {
                startFall(0);
                wantsHop = false;
                attackReady = false;
                return true;
            }
        } else if (state == 79 && !swimming) {
            if (cellType((bounds[0] + bounds[2]) / 2 / 20, bounds[1] / 20 - 1) <= 12 && GameScreen.isKeyHeld(16388)) {
                setAction(80);
                GameScreen.clearKeyState();
            }
        } else if (state != 2 && GameScreen.isKeyHeld(33024)) {
            if (belowTile == 9) {
                applyAlignment(122, 8);
            } else {
                posY += 20;
                computeHeadRoom();
                posY -= 20;
                int x = facingLeft ? bounds[0] / 20 - 2 : bounds[2] / 20 + 2;
                int y = bounds[3] / 20 + 1;
                if (aboveBottomTile != 20 && aboveBottomTile != 5 || bottomTile != 0 || cellType(x, y) >= 12) {
                    setAction(78);
                } else {
                    applyAlignment(257, 8);
                }
            }
        } else if (state != 6 && GameScreen.isKeyHeld(16388) && isFrontTargetNear()) {
            setAction(6);
        } else if (GameCanvas.frameCounter % 100 == 0) {
            setAction(1);
        } else if (state != 1 || isLastFrame()) {
            setAction(state == 81 ? 79 : 0);
        }
        return true;
    }

    /**
     * Returns false and cancels hop and attack when unsupported. On a floor above 18 with an open
     * cell beside the feet on the facing side and no wall, the hero edges forward in 26 at 938.
     * Otherwise it walks in 12 at 1877, or at 375 when the cell ahead is 18 to 23, and walkTicks
     * restarts when 12 is newly entered.
     */
    private boolean tryWalk() {
        velocityY = 0;
        if (!onGround && platform == null) {
            wantsHop = false;
            attackReady = false;
            return false;
        }
        if (bottomTile > 18 && (facingLeft && leftOfBottomTile < 12 && !wallLeft || !facingLeft && rightOfBottomTile < 12 && !wallRight)) {
            setAction(26);
            velocityX = facingLeft ? -938 : 938;
        } else {
            if (state != 12) {
                walkTicks = 0;
            }
            setAction(12);
            if (facingLeft) {
                velocityX = maxLeftTile >= 18 && maxLeftTile <= 23 ? -375 : -1877;
            } else {
                velocityX = maxRightTile >= 18 && maxRightTile <= 23 ? 375 : 1877;
            }
        }
        // Slopes add a downward speed of half the horizontal one. Facing right at 1877, a 14 or 15
        // cell gives 938, while a 16 or 17 cell gives -938, which is clamped to 0; facing left the
        // signs swap.
        if (bottomTile != 14 && bottomTile != 15) {
            if (bottomTile == 17 || bottomTile == 16) {
                velocityY = -velocityX >> 1;
            }
        } else {
            velocityY = velocityX >> 1;
        }
        if (velocityY < 0) {
            velocityY = 0;
        }
        Actor.constrain(this);
        return true;
    }

    /**
     * Adds the mode bits to itemFlags and rebuilds the slots.
     */
    public static void unlockMode(int type) {
        itemFlags |= type;
        GameScreen.initSlots();
    }

    /**
     * Selects a mode when it is 0 or unlocked, and returns false otherwise. It sets
     * weaponSwitchLock and releases a kind 16 child held by the hook target. In state 38 any mode
     * other than 1 is refused, mode 1 is put back, and the method returns false.
     */
    public final boolean setMode(int type) {
        if (type != 0 && (itemFlags & type) == 0) {
            return false;
        }
        inputMode = type;
        if (GameScreen.weaponSwitchLock != 1) {
            GameScreen.weaponSwitchLock = 1;
        }
        if (hookTarget != null && hookTarget.child != null && hookTarget.child.kind == 16) {
            hookTarget.clearLinked();
        }
        if (type != 1 && state == 38) {
            inputMode = 1;
            if (hookTarget != null && hookTarget.child != null && hookTarget.child.kind == 16) {
                hookTarget.clearLinked();
            }
            return false;
        }
        return true;
    }

    /**
     * True for the hero (kind 0) on a kind 51 platform, or with a fall limit from jumping off one.
     */
    public final boolean isOnPlatform() {
        if (kind == 0 && (platform != null && platform.kind == 51 || fallLimitY != 0)) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether the attack lunge may move. It may when the platform extends past the facing
     * edge. Otherwise the cell beside the feet on the facing side must be type 20 or 5, and with a
     * blocker present so must the cell two columns out. A blocked lunge stops.
     */
    private void steerAvoid() {
        boolean run;
        if (platform != null && (facingLeft && platform.bounds[0] < bounds[0] || !facingLeft && platform.bounds[2] > bounds[2])) {
            run = true;
        } else {
            int groundRight = cellType(bounds[2] / 20 + 1, bounds[3] / 20);
            int groundLeft = cellType(bounds[0] / 20 - 1, bounds[3] / 20);
            boolean blockedAhead = false;
            if (blocker != null) {
                int groundOuterRight = cellType(bounds[2] / 20 + 2, bounds[3] / 20);
                int groundOuterLeft = cellType(bounds[0] / 20 - 2, bounds[3] / 20);
                if (!facingLeft && groundOuterRight != 20 && groundOuterRight != 5) {
                    blockedAhead = true;
                } else if (facingLeft && groundOuterLeft != 20 && groundOuterLeft != 5) {
                    blockedAhead = true;
                }
            }
            if (blockedAhead) {
                run = false;
            } else {
                run = !(!facingLeft && groundRight != 20 && groundRight != 5) && !(facingLeft && groundLeft != 20 && groundLeft != 5);
            }
        }
        if (!run) {
            accelX = 0;
            velocityX = 0;
            return;
        }
        // Lunges move at 1314 on frame 1 of 67 and 69 and on frames 0 and 1 of 68, and not while
        // the hero's pauseTimer is above 0.
        switch (state) {
            case 67:
                if (frame == 1 && GameScreen.hero.pauseTimer <= 0) {
                    velocityX = facingLeft ? -1314 : 1314;
                    break;
                }
                velocityX = 0;
                break;
            case 68:
                if (frame != 0 && frame != 1 || GameScreen.hero.pauseTimer > 0) {
                    velocityX = 0;
                    break;
                }
                velocityX = facingLeft ? -1314 : 1314;
                break;
            case 69:
                if (frame == 1 && GameScreen.hero.pauseTimer <= 0) {
                    velocityX = facingLeft ? -1314 : 1314;
                    break;
                }
                velocityX = 0;
                break;
            default:
                break;
        }
        // Stops short of the blocker: next frame's box edge plus a 2 px margin must not reach it.
        // Example: posX 100, right edge 110 and speed 1314 (5 px) give 117, which stops the hero
        // at a blocker edge of 115.
        if (blocker != null) {
            blocker.computeBounds();
            if (posX < blocker.posX && velocityX >= 0) {
                if (posX + (velocityX >> 8) + (bounds[2] - posX) + 2 >= blocker.bounds[0]) {
                    accelX = 0;
                    velocityX = 0;
                }
            } else if (posX > blocker.posX && velocityX <= 0 && posX + (velocityX >> 8) + (bounds[0] - posX) - 2 <= blocker.bounds[2]) {
                accelX = 0;
                velocityX = 0;
            }
        }
        Actor.constrain(this);
    }

    /**
     * States from which grappling can start and in which grapple points are searched for.
     */
    private static boolean canGrappleIn(int state) {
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

    /**
     * True for a faced kind 11 with params[19] 1 when grappling is unlocked, and in states 268,
     * 291, 295, 357, 358 and 299 to 307, on the last frame of 303, or with the hero in 267.
     * updateTargets then drops its vertical limit for the actor.
     */
    private boolean isEngaged(Actor actor) {
        if ((itemFlags & 4) != 0 && actor.kind == 11 && actor.params[19] == 1 && (facingLeft && actor.posX - posX < 0 || !facingLeft && actor.posX - posX > 0)) {
            return true;
        }
        if (state != 268 && state != 291 && GameScreen.hero.state != 267 && (state != 303 || !isLastFrame()) && state != 295 && state != 357 && state != 358
                && (state < 299 || state > 307)) {
            return false;
        }
        return true;
    }

    // Drops stale targets and searches the scene for the nearest enemy, front target and grapple point.
    private void updateTargets() {
        // Mode bit 8 or state 250 clears both targets.
        if ((mode & 8) != 0 || state == 250) {
            aimTarget = null;
            hookTarget = null;
            return;
        }
        // The target is kept during the grab states.
        if (aimTarget != null && (state == 270 || state == 271)) {
            return;
        }
        // In states 268, 291 and hero state 267 the aim target is picked afresh every frame.
        if (state == 268 || GameScreen.hero.state == 267 || state == 291) {
            aimTarget = null;
        }
        // Aim targets other than kind 4 are dropped when dead or beyond 183.
        if (aimTarget != null && aimTarget.kind != 4 && (aimTarget.health <= 0 || GameScreen.approximateDistance(posX - aimTarget.posX, posY - aimTarget.posY) > 183)) {
            aimTarget = null;
        }
        // A dead front target, or one behind the hero, is dropped.
        if (frontTarget != null && (frontTarget.health <= 0 || (!facingLeft || frontTarget.posX - posX >= 0) && (facingLeft || frontTarget.posX - posX <= 0))) {
            frontTarget = null;
        }
        // A grappleable kind 11 behind the hero is dropped.
        if (aimTarget != null && aimTarget.kind == 11 && aimTarget.params[19] == 1 && (!facingLeft && aimTarget.posX - posX < 0 || facingLeft && aimTarget.posX - posX > 0)) {
            aimTarget = null;
        }
        // The hook is dropped when it is a gone kind 11, beyond 183, behind the hero, or wholly
        // below the hero's feet, except during rope states 277, 293 and 298.
        if (hookTarget != null && (hookTarget.kind == 11 && hookTarget.isGone() || GameScreen.approximateDistance(posX - hookTarget.posX, posY - hookTarget.posY) > 183
                || posX - hookTarget.posX < 0 && facingLeft || posX - hookTarget.posX > 0 && !facingLeft || bounds[3] < hookTarget.bounds[1]) && state != 277
                && state != 293 && state != 298) {
            hookTarget = null;
        }
        if (aimTarget != null && (aimTarget.kind == 11 && aimTarget.isGone() || aimTarget.kind == 17 && aimTarget.isGone() || aimTarget.kind == 73 && aimTarget.isGone()
                || aimTarget.kind == 9 && aimTarget.isGone())) {
            aimTarget = null;
        }
        // After a shot's last frame the aim target is kept only if it is a faced kind 4 in state
        // 30.
        if (aimTarget != null && (state == 303 || state == 295) && isLastFrame() && (aimTarget.kind != 4 || aimTarget.state != 30 || !facesTarget(aimTarget))) {
            aimTarget = null;
        }
        if (aimTarget != null && aimTarget.kind == 4 && aimTarget.state != 30) {
            aimTarget = null;
        }
        if (aimTarget != null && aimTarget.kind == 58) {
            aimTarget = null;
        }
        // The scan runs when any slot is empty. leastDistance starts at 183 and drops to each
        // accepted candidate's distance, so later candidates must be nearer, and a slot is filled
        // only while it is empty.
        if ((aimTarget == null || hookTarget == null && (itemFlags & 4) != 0 || frontTarget == null) && GameScreen.drawOrder != null) {
            int leastDistance = 183;
            for (int i = 0; i < GameScreen.drawCount; i++) {
                if (GameScreen.drawOrder == null) {
                    return;
                }
                // Actors with flag 0x20, gone actors of kind 11, 17, 73, 23 or 9, and kind 4
                // outside state 30 are skipped.
                if (GameScreen.drawOrder[i] != null && (GameScreen.drawOrder[i].flags & 0x20) == 0 && (GameScreen.drawOrder[i] == null
                        || (GameScreen.drawOrder[i].kind != 11 || !GameScreen.drawOrder[i].isGone())
                        && (GameScreen.drawOrder[i].kind != 17 || !GameScreen.drawOrder[i].isGone())
                        && (GameScreen.drawOrder[i].kind != 73 || !GameScreen.drawOrder[i].isGone())
                        && (GameScreen.drawOrder[i].kind != 23 || !GameScreen.drawOrder[i].isGone())
                        && (GameScreen.drawOrder[i].kind != 9 || !GameScreen.drawOrder[i].isGone())
                        && (GameScreen.drawOrder[i].kind != 4 || GameScreen.drawOrder[i].state == 30))) {
                    if (GameScreen.drawOrder[i].kind == 11 || GameScreen.drawOrder[i].kind == 17 || GameScreen.drawOrder[i].kind == 23
                            || GameScreen.drawOrder[i].kind == 73 || GameScreen.drawOrder[i].kind == 29 || GameScreen.drawOrder[i].kind == 9
                            || GameScreen.drawOrder[i].kind == 4 && GameScreen.drawOrder[i].state == 30 || GameScreen.drawOrder[i].kind == 58) {
                        // A candidate is rejected when dead (kinds 4 and 58 excepted), when it is
                        // kind 4 or 58 outside mode 8, when it is behind the hero outside states
                        // 268 and 291, or when it is not nearer than leastDistance.
                        if (GameScreen.drawOrder[i].health <= 0 && GameScreen.drawOrder[i].kind != 4 && GameScreen.drawOrder[i].kind != 58
                                || inputMode != 8 && (GameScreen.drawOrder[i].kind == 4 || GameScreen.drawOrder[i].kind == 58)
                                || (!facingLeft || GameScreen.drawOrder[i].posX - posX >= 0) && (facingLeft || GameScreen.drawOrder[i].posX - posX <= 0)
                                && state != 268 && state != 291
                                || GameScreen.approximateDistance(posX - GameScreen.drawOrder[i].posX, posY - GameScreen.drawOrder[i].posY) >= leastDistance) {
                            continue;
                        }
                        // In these states every candidate overwrites the aim target without
                        // narrowing the distance, so the last one in draw order wins.
                        if (state == 268 || GameScreen.hero.state == 267 || state == 291) {
                            aimTarget = GameScreen.drawOrder[i];
                            continue;
                        }
                        if (isIgnored(GameScreen.drawOrder[i])) {
                            continue;
                        }
                        if (aimTarget == null || frontTarget == null) {
                            // Unless engaged, enemies of kind 11, 17, 23 and 73 in mode 0 or 2 are
                            // skipped, as is anything more than 15 px off vertically.
                            if ((GameScreen.drawOrder[i].kind == 11 || GameScreen.drawOrder[i].kind == 17 || GameScreen.drawOrder[i].kind == 23
                                    || GameScreen.drawOrder[i].kind == 73) && !isEngaged(GameScreen.drawOrder[i])
                                    && (GameScreen.drawOrder[i].mode == 0 || GameScreen.drawOrder[i].mode == 2)
                                    || !isEngaged(GameScreen.drawOrder[i]) && Math.abs(posY - GameScreen.drawOrder[i].posY) > 15) {
                                continue;
                            }
                            if (aimTarget == null) {
                                aimTarget = GameScreen.drawOrder[i];
                            }
                            if ((GameScreen.drawOrder[i].kind == 11 || GameScreen.drawOrder[i].kind == 17 || GameScreen.drawOrder[i].kind == 23
                                    || GameScreen.drawOrder[i].kind == 73 || GameScreen.drawOrder[i].kind == 9 || GameScreen.drawOrder[i].kind == 29)
                                    && frontTarget == null) {
                                frontTarget = GameScreen.drawOrder[i];
                            }
                            leastDistance = GameScreen.approximateDistance(posX - GameScreen.drawOrder[i].posX, posY - GameScreen.drawOrder[i].posY);
                        }
                    }
                    // The first kind 72 point that passes becomes the hook and ends the scan. It
                    // must be in front, on screen and within 183, not wholly below the hero's
                    // feet, and for type 1 within params[3] and fully above the hero's top.
                    if (GameScreen.drawOrder[i].kind == 72 && (itemFlags & 4) != 0 && canGrappleIn(state) && GameScreen.drawOrder[i].isOnScreen()
                            && (facingLeft && GameScreen.drawOrder[i].posX - posX < 0 || !facingLeft && GameScreen.drawOrder[i].posX - posX > 0)
                            && GameScreen.approximateDistance(posX - GameScreen.drawOrder[i].posX, posY - GameScreen.drawOrder[i].posY) < 183
                            && (GameScreen.drawOrder[i].params[0] != 1
                            || GameScreen.approximateDistance(posX - GameScreen.drawOrder[i].posX, posY - GameScreen.drawOrder[i].posY) < GameScreen.drawOrder[i].params[3]
                            && bounds[1] >= GameScreen.drawOrder[i].bounds[3])
                            && bounds[3] >= GameScreen.drawOrder[i].bounds[1] && !isIgnored(GameScreen.drawOrder[i]) && hookTarget == null) {
                        hookTarget = GameScreen.drawOrder[i];
                        return;
                    }
                }
            }
        }
    }

    /**
     * A jump key, or the key away from the wall, kicks off into 92 and adds the spawn(8, 5, 17,
     * 201) effect at the hero's position with flag 0x200.
     */
    private void tryWallJump() {
        if (GameScreen.isKeyHeld(16388) || facingLeft && GameScreen.isKeyHeld(8264) || !facingLeft && GameScreen.isKeyHeld(4114)) {
            setAction(92);
            spawn(8, 5, 17, 201);
            spawned.facingLeft = facingLeft;
            spawned.flags = 512;
            spawned.fixedX = posX << 8;
            spawned.fixedY = posY << 8;
            spawned.posX = posX;
            spawned.posY = posY;
            spawned.accelY = 0;
            spawned.accelX = 0;
            spawned.velocityY = 0;
            spawned.velocityX = 0;
            spawned.computeBounds();
            GameScreen.addObject(spawned);
        }
    }

    /**
     * Advances the reticle. hitStep moves on once animCounter reaches the frame time of action
     * 41's current frame in sprite 10, and wraps at action 41's frame count (action 29's in state
     * 295). A frame time of 0 freezes it. aimX and aimY follow the target center, 10 px above its
     * middle.
     */
    private void tryAimUpdate() {
        if (aimTarget != null && GameScreen.sprites[10] != null) {
            int time;
            if ((time = GameScreen.sprites[10].frameTime(41, hitStep)) == 0) {
                return;
            }
            if (time > animCounter) {
                animCounter++;
                return;
            }
            hitStep++;
            animCounter = 0;
            int nFrames = GameScreen.sprites[10].frameCount(41);
            if (state == 295) {
                nFrames = GameScreen.sprites[10].frameCount(29);
            }
            if (hitStep >= nFrames) {
                hitStep = 0;
            }
            aimX = aimTarget.bounds[0] + aimTarget.bounds[2] >> 1;
            aimY = (aimTarget.bounds[1] + aimTarget.bounds[3] >> 1) - 10;
        }
    }

    /**
     * Clears panelTarget only when it still holds the value 20 that the cutscene states set.
     */
    private static void resetLetterbox() {
        if (GameScreen.panelTarget == 20) {
            GameScreen.panelTarget = 0;
        }
    }

    // Per-frame logic for the flying stages.
    public final void updateFlying() {
        // Velocities ease back unless input or a state claims that axis this frame.
        boolean easeX = true;
        boolean easeY = true;
        bubbleTimer++;
        tickTimers();
        // After the level ends, the game state changes once the animation ends or the hero leaves
        // the screen.
        if (levelEnded) {
            followDelay = 0;
            if (isLastFrame() || !isOnScreen()) {
                GameScreen.changeState(12);
            }
            return;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        // Combo drain: while comboTimer is negative, comboDrainTicks counts down, and each time it
        // runs out the combo loses one point and the count restarts at 6.
        if (GameScreen.comboTimer < 0) {
            GameScreen.comboDrainTicks--;
        }
        if (GameScreen.comboDrainTicks <= 0) {
            GameScreen.comboDrainTicks = 6;
            GameScreen.comboCount--;
        }
        // Below 0 the combo is clamped. Below 25, with no coins flag and a negative timer, a
        // pending value becomes driftBase and followDelay becomes half of it (400 gives 200). With
        // no base, the base takes followDelay, which is then halved.
        if (GameScreen.comboCount < 0) {
            GameScreen.comboCount = 0;
        } else if (GameScreen.comboCount <= 25 && GameScreen.comboCount < 25 && coinsFlag == 0 && GameScreen.comboTimer < 0
                && (driftBase == 0 || GameScreen.comboPending != 0)) {
            if (GameScreen.comboPending != 0) {
                driftBase = GameScreen.comboPending;
                GameScreen.comboPending = 0;
            } else {
                driftBase = followDelay;
            }
            followDelay = driftBase >> 1;
        }
        // An empty combo with a negative timer is fatal: state 24 with a full-strength effect, and
        // health 0.
        if (GameScreen.comboCount <= 0 && GameScreen.comboTimer < 0) {
            if (state != 24) {
                effectActive = true;
                effectLeft = false;
                effectRight = false;
                effectStrength = 90;
                effectTime = 999;
                effectDecay = -1;
                setAction(24);
            }
            heroHealth[1] = 0;
        } else if (isDead()) {
            setAction(2);
        }
        // Cases fall through: 3 ends into 4, states 30 to 33 clear facingLeft, and 0 loops its
        // last two frames. All of them share the control code with 4, 5, 17 and 18.
        switch (state) {
            case 3:
                if (isLastFrame()) {
                    setAction(4);
                    break;
                }
            case 30:
            case 31:
            case 32:
            case 33:
                facingLeft = false;
            case 0:
                if (state == 0 && isLastFrame()) {
                    frame = sprite.frameCount(state) - 2;
                }
            case 4:
            case 5:
            case 17:
            case 18:
                if (!inputLocked && !controlsLocked) {
                    resetLetterbox();
                    // At depth 210 or more with the stream on, the hero moves at twice the scroll
                    // speed.
                    if (streamActive && GameScreen.depthOffset >= 210) {
                        velocityY = GameScreen.scrollVelocity << 1;
                        easeY = false;
                    }
                    // Holding key 1 alone, with no effect running, charges through 17 into 18.
                    // Letting go in 18 fires burst 20, facing left when the hero is more than 88
                    // px into the view.
                    if (!effectActive && GameScreen.isOnlyFirstKeyHeld(1)) {
                        if (state != 18) {
                            setAction(17);
                        }
                        if (isLastFrame()) {
                            setAction(18);
                            GameScreen.playSoundOnce(27);
                        }
                    } else if (state == 18) {
                        facingLeft = posX > GameScreen.cameraX + 88;
                        setAction(20);
                        burstPending = true;
                    } else if (state == 17) {
                        setAction(4);
                    }
                    // poseFree is false in the charge, burst, 0 and 3 poses, so movement does not
                    // replace them.
                    boolean poseFree = state != 3 && state != 0 && state != 18 && state != 17 && state != 20;
                    // Holding fire spawns a small bubble at most every 10 frames.
                    if (GameScreen.isKeyHeld(65568) && bubbleTimer >= 10 && poseFree) {
                        bubbleTimer = 0;
                        spawnBubble(false);
                    }
                    // Horizontal keys add 563 per frame up to 1501. An inputRepeat of 15 or more
                    // picks poses 30 and 31, and smaller values pick 33 and 32.
                    if (GameScreen.isKeyHeld(4112)) {
                        if (velocityX > -1501) {
                            velocityX -= 563;
                        }
                        if (velocityX < -1501) {
                            velocityX = -1501;
                        }
                        easeX = false;
                        if (poseFree) {
                            if (GameScreen.inputRepeat >= 15) {
                                setAction(30);
                            } else {
                                setAction(33);
                            }
                        }
                        facingLeft = false;
                    }
                    if (GameScreen.isKeyHeld(8256)) {
                        if (velocityX < 1501) {
                            velocityX += 563;
                        }
                        if (velocityX > 1501) {
                            velocityX = 1501;
                        }
                        easeX = false;
                        if (poseFree) {
                            if (GameScreen.inputRepeat >= 15) {
                                setAction(31);
                            } else {
                                setAction(32);
                            }
                        }
                        facingLeft = false;
                    }
                    // Vertical keys work only inside the depthOffset limits: up above 96 and down
                    // below 210, changing speed by 528 per frame. With scrollVelocity 256, up caps
                    // at -1152.
                    if (GameScreen.isKeyHeld(16388) && GameScreen.depthOffset > 96) {
                        // The vertical limits are shifted by the scroll velocity.
                        if (velocityY > -1408 + GameScreen.scrollVelocity) {
                            velocityY -= 528;
                        }
                        if (velocityY < -1408 + GameScreen.scrollVelocity) {
                            velocityY = -1408 + GameScreen.scrollVelocity;
                        }
                        easeY = false;
                        facingLeft = false;
                        if (poseFree) {
                            setAction(4);
                        }
                    }
                    if (GameScreen.isKeyHeld(33024) && GameScreen.depthOffset < 210) {
                        if (velocityY < 1408 + GameScreen.scrollVelocity) {
                            velocityY += 528;
                        }
                        if (velocityY > 1408 + GameScreen.scrollVelocity) {
                            velocityY = 1408 + GameScreen.scrollVelocity;
                        }
                        easeY = false;
                        facingLeft = false;
                        if (poseFree) {
                            setAction(5);
                        }
                    }
                    // With the camera still and the pose finished, the hero returns to 4.
                    if (GameScreen.camMoveX == 0 && GameScreen.camMoveY == 0 && isLastFrame() && poseFree) {
                        facingLeft = false;
                        setAction(4);
                    }
                } else if (GameScreen.depthOffset >= 210) {
                    // While controls are locked at depth 210 or more, the hero moves with the
                    // scroll, times streamFactor when the stream is on.
                    easeY = false;
                    if (streamActive) {
                        velocityY = GameScreen.scrollVelocity * streamFactor;
                    } else {
                        velocityY = GameScreen.scrollVelocity;
                    }
                }
                break;
            case 1:
            case 9:
            case 12:
            case 27:
            // 53: the takedown the Actor code's kind 9 sets (handleInteraction).
            case 53:
                // Hit and cutscene poses request panel 20. At the end any effect is switched off
                // with waitTimer 202, and the hero returns to 4.
                GameScreen.panelTarget = 20;
                if (isLastFrame()) {
                    if (effectActive) {
                        effectActive = false;
                        effectDecay = -1;
                        GameScreen.hero.waitTimer = 202;
                    }
                    resetLetterbox();
                    setAction(4);
                }
                break;
            // Failure: both speeds halve each frame, and the game state changes at the end or once
            // the hero is off screen.
            case 2:
            case 24:
                velocityX >>= 1;
                velocityY >>= 1;
                easeX = false;
                easeY = false;
                if (!isLastFrame() && isOnScreen()) {
                    break;
                }
                GameScreen.changeState(12);
                break;
            // Burst: while frame is 5, each update spawns five big bubbles. The effect runs on
            // both sides through frame 10 and then decays over 100 frames, and the end returns to
            // 4.
            case 20:
                if (burstPending) {
                    if (frame == 5) {
                        for (int i = 0; i < 5; i++) {
                            spawnBubble(true);
                        }
                    }
                    effectActive = true;
                    effectTime = 999;
                    if (frame <= 10) {
                        effectLeft = true;
                        effectRight = true;
                    } else {
                        effectLeft = false;
                        effectRight = false;
                        effectDecay = 100;
                    }
                }
                if (isLastFrame()) {
                    effectActive = false;
                    effectDecay = -1;
                    burstPending = false;
                    setAction(4);
                }
                break;
            // States 21, 22, 23 and 25 chain in that order, changing the effect sides at each
            // step; 21 to 23 keep horizontal control.
            case 21:
                GameScreen.panelTarget = 20;
                if (isLastFrame()) {
                    effectActive = true;
                    effectLeft = true;
                    effectRight = true;
                    effectTime = 999;
                    setAction(22);
                }
                if (GameScreen.isKeyHeld(4112)) {
                    if (velocityX > -1501) {
                        velocityX -= 563;
                    }
                    if (velocityX < -1501) {
                        velocityX = -1501;
                    }
                    easeX = false;
                    facingLeft = false;
                }
                if (GameScreen.isKeyHeld(8256)) {
                    if (velocityX < 1501) {
                        velocityX += 563;
                    }
                    if (velocityX > 1501) {
                        velocityX = 1501;
                    }
                    easeX = false;
                    facingLeft = false;
                }
                break;
            case 22:
                GameScreen.panelTarget = 20;
                if (isLastFrame()) {
                    effectActive = true;
                    effectLeft = false;
                    effectRight = false;
                    effectTime = 999;
                    effectDecay = 100;
                    setAction(23);
                }
                if (GameScreen.isKeyHeld(4112)) {
                    if (velocityX > -1501) {
                        velocityX -= 563;
                    }
                    if (velocityX < -1501) {
                        velocityX = -1501;
                    }
                    easeX = false;
                    facingLeft = false;
                }
                if (GameScreen.isKeyHeld(8256)) {
                    if (velocityX < 1501) {
                        velocityX += 563;
                    }
                    if (velocityX > 1501) {
                        velocityX = 1501;
                    }
                    easeX = false;
                    facingLeft = false;
                }
                break;
            case 23:
                GameScreen.panelTarget = 20;
                if (isLastFrame()) {
                    effectActive = true;
                    effectLeft = false;
                    effectRight = false;
                    effectTime = 999;
                    setAction(25);
                }
                if (GameScreen.isKeyHeld(4112)) {
                    if (velocityX > -1501) {
                        velocityX -= 563;
                    }
                    if (velocityX < -1501) {
                        velocityX = -1501;
                    }
                    easeX = false;
                    facingLeft = false;
                }
                if (GameScreen.isKeyHeld(8256)) {
                    if (velocityX < 1501) {
                        velocityX += 563;
                    }
                    if (velocityX > 1501) {
                        velocityX = 1501;
                    }
                    easeX = false;
                    facingLeft = false;
                }
                break;
            case 25:
                GameScreen.panelTarget = 20;
                if (isLastFrame()) {
                    effectActive = false;
                    effectDecay = -1;
                    setAction(4);
                }
                break;
            case 26:
                GameScreen.panelTarget = 20;
                if (isLastFrame()) {
                    frame = sprite.frameCount(state) - 2;
                }
                break;
            case 28:
                GameScreen.panelTarget = 20;
                if (isLastFrame()) {
                    setAction(29);
                }
                break;
            case 29:
                GameScreen.panelTarget = 20;
                if (isLastFrame()) {
                    setAction(26);
                }
                break;
            default:
                break;
        }
        // Without horizontal input the speed eases by 563 per frame: 1200, 637, 74, 0.
        if (easeX) {
            if (velocityX > 563) {
                velocityX -= 563;
            } else if (velocityX < -563) {
                velocityX += 563;
            } else {
                velocityX = 0;
            }
        }
        // Without vertical input, speed eases toward the scroll velocity in steps of 528.
        if (easeY) {
            if (velocityY > 528 + GameScreen.scrollVelocity) {
                velocityY -= 528;
            } else if (velocityY < -528 + GameScreen.scrollVelocity) {
                velocityY += 528;
            } else {
                velocityY = GameScreen.scrollVelocity;
            }
        }
        // The overlay copies the hero's pose and motion and is drawn 14 px to the right.
        if (overlay != null) {
            overlay.facingLeft = facingLeft;
            overlay.flags = flags;
            overlay.posX = posX + 14;
            overlay.state = state;
            overlay.frame = frame;
            overlay.posY = posY;
            overlay.velocityX = velocityX;
            overlay.velocityY = velocityY;
            overlay.accelX = accelX;
            overlay.accelY = accelY;
        }
    }

    /**
     * Spawns a bubble at the hero's top. A big bubble flies in 10 frames, plus scroll, to a random
     * point 51 to 125 px across and 75 to 145 px down into the view. A small bubble rises toward
     * 68 px above at -2640 plus followDelay. Each starts hidden, with flag 0x10 and the hero as
     * owner.
     */
    private void spawnBubble(boolean big) {
        if (big) {
            spawn(24, 44, 7, waitTimer - 1);
        } else {
            spawn(24, 44, 6, waitTimer - 1);
        }
        spawned.facingLeft = false;
        spawned.posX = posX;
        spawned.posY = bounds[1] - 3;
        spawned.fromX = posX;
        spawned.toX = posX;
        spawned.fromY = spawned.posY;
        if (big) {
            spawned.toX = GameScreen.cameraX + GameCanvas.rand(51, 125);
            spawned.toY = GameScreen.cameraY + GameCanvas.rand(75, 145);
            spawned.velocityX = (spawned.toX - spawned.fromX << 8) / 10;
            spawned.velocityY = (spawned.toY - spawned.fromY << 8) / 10 + GameScreen.scrollVelocity;
            spawned.counter = 10;
        } else {
            spawned.toY = spawned.posY - 68;
            spawned.velocityX = 0;
            spawned.velocityY = -2640 + followDelay;
        }
        spawned.computeBounds();
        spawned.flags |= 0x10;
        spawned.owner = this;
        spawned.visible = false;
        GameScreen.addObject(spawned);
    }

    // Map cell type at column col, row row of the 20-pixel tile grid.
    private static int cellType(int col, int row) {
        return GameScreen.getTile(col, row);
    }

    // True when a hazard cell (type 2) lies under either bottom corner of the box.
    private boolean isOnHazard() {
        return cellType(bounds[0] / 20, bounds[3] / 20) == 2 || cellType(bounds[2] / 20, bounds[3] / 20) == 2;
    }

    // True when the cell ahead at the box's top row is solid (19 or more) with an open cell above
    // it, so the actor can pull itself up onto it.
    private boolean canLedge() {
        int col = facingLeft ? bounds[0] / 20 - 1 : bounds[2] / 20 + 1;
        int row = bounds[1] / 20;
        return cellType(col, row) >= 19 && cellType(col, row - 1) <= 0;
    }

    // Counts down the hit flash and the effect decay once per frame; effectDecay -1 is off.
    private void tickTimers() {
        if (hitFlash > 0) {
            hitFlash--;
        }
        if (effectDecay > 0 && --effectDecay == 0) {
            effectActive = false;
        }
    }

    // The platform the actor rides is never picked as a target.
    private boolean isIgnored(Actor actor) {
        return actor == platform;
    }

    // A nonzero position at offset 16 of the save data means a checkpoint was reached.
    static boolean hasCheckpoint() {
        return GameScreen.readShort(GameScreen.saveData, 16) != 0;
    }

    // Flag 0x80 keeps the actor out of the draw order.
    public final boolean isHidden() {
        return (flags & 0x80) != 0;
    }

    // Called when the camera returns to the hero; the hero keeps its state.
    public final void clearState() {
    }

    // Called after score changes; the hero draws nothing from score itself.
    public final void refresh(boolean b) {
    }

    /**
     * True on the ground, or on a kind 51 or 15 platform.
     */
    static boolean isSupported() {
        if (!onGround && (platform == null || platform.kind == 43 || platform.kind != 51 && platform.kind != 15)) {
            return false;
        }
        return true;
    }
}
