/*
 * Tracks one level object's position, animation state and collision boxes, and resolves its
 * movement against a grid of 20-pixel tiles read through Game.getTile. setAction changes the
 * animation state, advanceFrame steps it, and computeBounds turns the sprite's local boxes into
 * world coordinates. boundsOverlap and isInView test those boxes against the hero and the view.
 * computeHeadRoom and resolveCollisions write static tile probes and wall flags, and
 * tryTurnAround, isBlockedAhead, isOnPlatform and applyAlignment read them afterwards. The static
 * fields are shared by every actor, so the probes must be refreshed for the current actor before
 * those readers run.
 */
import javax.microedition.lcdui.Graphics;

// An actor in the level: its state, animation frame, bounds and tile collision.
public final class Actor implements Entity {
    public int posX;
    private int fixedY;
    public int flags;
    private int previousAction = -1;
    private int bounceCode = -1;
    public int state = -1;
    public int frame;
    public int animFrame;
    private int elapsed;
    /**
     * World-space box as {left, top, right, bottom}, rebuilt by computeBounds; hitBox and hitBox2
     * use the same layout and the same offset.
     */
    public int[] bounds;
    public int[] hitBox;
    public int[] hitBox2;
    private int[] savedBounds;
    private boolean dirty;
    public TextRenderer sprite;
    public Actor child;
    public Actor target;
    public Actor parent;
    public int velocityX;
    private int velocityY;
    private int accelY;
    private int accel;
    public int posX2;
    public int posY;
    private int hitPoints = 0;
    private int stateTimer = 0;
    private boolean active = false;
    public int frameCount;
    private Actor partner;
    private static boolean cheatEnabled = false;
    /**
     * Coarse distance from the view centre, written by computeDistance; isInView only tests boxes
     * when it is at most activeRange.
     */
    public int distance = 10;
    private int activeRange = 1;
    public boolean facingLeft;
    public int deltaX;
    public int kind;
    /**
     * The probe statics from here to rightKind are scratch values written by computeHeadRoom and
     * resolveCollisions for whichever actor ran last.
     */
    private int deathTimer;
    public int waitTimer;
    public int mode;
    private int groundType;
    public int health;
    private boolean charging = false;
    public int counter;
    private int climbTicks;
    private int rangeLimit;
    public int blinkCount;
    public int rank;
    public int linkId;
    private int alternateId;
    private int hitFlag;
    private int warpTimer;
    private int flashTimer;
    private int attackVariant;
    public static boolean cheatMode;
    private static boolean armed = false;
    private static int[] scoreCounters = new int[4];
    public static int[] pathBuffer;
    public static Actor leader;
    public static Actor player;
    public static Actor focus;
    private static int[] lifeCosts = {5, 8, 10};
    private static int[] actionKeys = {
        74, 75, 76, 65568, 65568
    };
    private static int centerX;
    private static int centerY;
    private static int pending;
    private static int prevActionTwo;
    private static int bottomLeftTile;
    private static int bottomTile;
    private static int belowTile;
    private static int leftClearance;
    private static int maxRightTile;
    private static int leftSteps;
    private static int rightSteps;
    private static int leftKind;
    private static int rightKind;
    public static boolean canBuild;
    private static boolean nearLedge;
    private static boolean hidden;
    private static boolean paused;
    private static boolean bounced;
    private static boolean airborne;
    /**
     * Table of thirty entries; the -1 entries mark indices with no mapped value.
     */
    public static final int[] tileIndexTable = { 0, 1, 2, 3, 4, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, -1, -1, -1, 25, 0, 26, -1, -1 };
    public static Graphics canvas;
    private int jumpTimer = 0;
    private static int cooldown;
    private static int fallStartY;
    private static int stuckCount;
    private static int dashCount;
    private static boolean airAttack;
    private static boolean canMove;
    private static boolean burning;
    private static boolean canClimb;
    private static boolean brakeFlag;
    private static boolean attackFlag;
    private static boolean canPush;
    private static boolean canFall;
    private static boolean canFloat;
    private static int fireState = -1;
    public static int frameCounter;
    public static boolean debugDraw = false;
    private static boolean gameOver = false;
    private static int idleCounter = 0;
    private static boolean bossDefeated = false;
    private static boolean climbing = false;
    private static boolean dashing = false;
    private static int levelNumber;
    public static int coinCount;
    public static int keyCount;
    private static int[] shotCounts = new int[2];
    private static int probeStartX;
    private static int probeStartY;
    private static int fireballCount;
    private static int bulletCount;
    public static Actor currentPlayer = null;
    private static Actor[] actorPool = new Actor[32];
    private static int aimAngle = 90;
    public static int extraLives;
    public static boolean soundEnabled;
    private int savedCount;
    public static int spriteCount;
    private static boolean canSpawn = true;
    private static boolean bonusActive = false;
    private static boolean collected = false;
    public static boolean cheatMode2 = false;
    public static boolean blockInput = false;
    public static final int[] scoreValues = {
        300, 400, 500
    };
    private static int[] jumpHeights;
    private static int[] damageTable;
    private static int[] runSpeeds;
    private static int[] shellSpeeds;
    private static int[] gravities;
    private static int[] bounceSpeeds;
    private static Actor pendingActor;
    private boolean cannotAttack = false;
    private Actor bufferedActor = null;
    private int gear = 1;
    private int halfSize = 10;
    private int flipCount = 0;
    private int heading = 0;
    public static int highScore;
    public static final int[] delayTable;
    public static final int[] spawnBaseY;
    public static int levelTime;
    public static int cooldownA;
    public static int cooldownB;
    public static int cameraX;
    public static int cameraY;

    static {
        int[] array = {
            150, 200, 250
        };
        jumpHeights = new int[] { 100, 140, 200 };
        damageTable = new int[] { 50, 40, 30 };
        runSpeeds = new int[] { 80, 60, 40 };
        shellSpeeds = new int[] { 20, 30, 30 };
        gravities = new int[] { 10, 20, 30 };
        bounceSpeeds = new int[] { 40, 30, 20 };
        delayTable = new int[] {
            15, 10, 5
        };
        spawnBaseY = new int[] { 15, 10, 5 };
    }

    /**
     * Drops the cached boxes and the parent and child links, so the next computeBounds call
     * allocates fresh arrays.
     */
    final void clearBounds() {
        bounds = null;
        hitBox = null;
        hitBox2 = null;
        child = null;
        parent = null;
    }
        /**
         * Keeps flag 0x100 set only on the actor currently referenced by target: the old target
         * loses the flag before the new one gains it, and passing null just detaches.
         */
        private void setStandingOn (Actor x) {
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
         * Actors of kind 0 in state 6 ignore every action except 7 and 149. For kind 0, action 47
         * records fallStartY, and when it comes from state 66 posY moves down by the box height.
         */
        final void setAction (int action) {
                if (0x75 == action) {
                        cheatEnabled = true;
                }
                if (kind == 0) {
                        if (action == 47) {
                                fallStartY = posY;
                        }
                        if (action == 47 && state == 66) {
                                posY += bounds[3] - bounds[1];
                        }
                        if (state == 6 && action != 7 && action != 149) {
                                return;
                        }
                }
                // This stat is counted even when action equals the current state, because the
                // check runs before the change test.
                if (Game.screenId == 8 && kind == 9 && action == 0) {
                        Game.incrementStat(0);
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
                        frame = (animFrame = (elapsed = 0));
                        flags &= ~0x40;
                        dirty = true;
                }
        }



        /**
         * True only on the final tick of the final frame. A cell duration of 0 makes any tick of
         * the last frame count.
         */
        final boolean isLastFrame () {
                if (frame != sprite.frameTotal (state) - 1) {
                        return false;
                }
                int duration;
                if ((duration = sprite.cellDuration (state, frame)) != 0 && animFrame != duration - 1) {
                        return false;
                }
                return true;
        }


        /**
         * kind 26 picks its sprite frame from savedBounds[0] and kind 0 always uses frame 0. The
         * draw call is then chosen by sign: an animated cell when animFrame is 0 or more, else a
         * whole state, else a single frame. When all three are negative, nothing is drawn.
         */
        final void drawSprite (int dx, int dy) {
                if (sprite == null) {
                        return;
                }
                if (kind == 26) {
                        sprite.selectFrame (savedBounds[0]);
                } else if (kind == 0) {
                        sprite.selectFrame (0);
                }
                if (animFrame >= 0) {
                        sprite.drawFrame (canvas, state, frame, posX2, posY, flags, dx, dy);
                        return;
                }
                if (state >= 0) {
                        sprite.drawFrame (canvas, state, posX2, posY, flags);
                        return;
                }
                if (frame >= 0) {
                        sprite.drawFrame (canvas, frame, posX2, posY, flags, dx, dy);
                }
        }

        /**
         * Animation is frozen by flag 0x40, by a missing sprite, by a negative animFrame or by a
         * cell duration of 0. For example, with duration 3, animFrame counts 1, 2, 3, then resets
         * to 0 and frame advances. Wrapping past the last frame restarts at 0 and clears
         * jumpTimer.
         */
        final void advanceFrame () {
                if ((flags & 0x40) != 0 || sprite == null || animFrame < 0) {
                        return;
                }
                int duration;
                if ((duration = sprite.cellDuration (state, frame)) == 0) {
                        return;
                }
                animFrame++;
                elapsed++;
                if (duration > animFrame) {
                        return;
                }
                animFrame = 0;
                frame++;
                if (frame >= sprite.frameTotal (state)) {
                        frame = 0;
                        Actor self = this;
                        jumpTimer = 0;
                }
        }


        /**
         * Kinds 22, 23 and 5, and kinds 8 and 12 when the current table entry is not 3 (or kind 8
         * in state 21), keep whatever bounds they had, which may still be null.
         */
        public final int[] computeBounds () {
                if (kind == 22 || (kind == 8 && (Game.indexTable[Game.tableIndex] != 3 || state == 21)) || kind == 5) {
                        return bounds;
                }
                if (kind == 12 && Game.indexTable[Game.tableIndex] != 3) {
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
                        hitBox2 = new int[4];
                }
                if (sprite != null) {
                        if (animFrame >= 0) {
                                sprite.layoutGlyph (bounds, state, frame, 0, facingLeft ? 1 : 0);
                        } else if (state >= 0) {
                                sprite.loadMetrics (bounds, state);
                        } else if (frame >= 0) {
                                sprite.layoutLine (bounds, frame, 0, facingLeft ? 1 : 0);
                        }
                        if (animFrame >= 0) {
                                sprite.layoutGlyph (hitBox, state, frame, 1, facingLeft ? 1 : 0);
                        } else {
                                sprite.layoutLine (hitBox, state, 1, facingLeft ? 1 : 0);
                        }
                        // kind 11 uses a fixed square scaled from halfSize: with the default 10,
                        // hitBox2 spans -80 to 80 horizontally and 0 to 80 vertically before the
                        // offset. Other kinds copy bounds unless they are kind 26.
                        if (kind == 11) {
                                hitBox2[0] = -halfSize << 3;
                                hitBox2[1] = 0;
                                hitBox2[2] = halfSize << 3;
                                hitBox2[3] = halfSize << 3;
                        } else if (kind == 26) {
                                sprite.layoutBox (hitBox2, state, frame, 0, 0, facingLeft ? 1 : 0);
                        } else if (animFrame >= 0) {
                                for (int idx = 0; idx < 4; idx++) {
                                        hitBox2[idx] = bounds[idx];
                                }
                        } else {
                                for (int idx = 0; idx < 4; idx++) {
                                        hitBox2[idx] = bounds[idx];
                                }
                        }
                }
                // The sprite layouts are relative to the actor, so all three boxes are shifted by
                // posX2 and posY here. Without a sprite, this shift is applied to the values
                // already in the arrays.
                bounds[0] += posX2;
                bounds[1] += posY;
                bounds[2] += posX2;
                bounds[3] += posY;
                hitBox[0] += posX2;
                hitBox[1] += posY;
                hitBox[2] += posX2;
                hitBox[3] += posY;
                hitBox2[0] += posX2;
                hitBox2[1] += posY;
                hitBox2[2] += posX2;
                hitBox2[3] += posY;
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
                int dx = posX2 - (Game.cameraX + 120);
                int dy = posY - (Game.cameraY + 137);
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
                        return boundsOverlap (Game.itemOffsets, bounds);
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
                                return boundsOverlap (Game.hero.bounds, bounds);
                        } else {
                                return boundsOverlap (Game.itemOffsets, hitBox2);
                        }
                }
                return false;
        }


        public Actor () {}

        /**
         * Bit 1 of mask sets the order of steps. When it is clear, the action is applied first and
         * the boxes rebuilt, so alignment uses the new frame. When it is set, alignment uses the
         * current boxes and the action follows. Bits 4 and 0x20 read the static centerX and
         * centerY, so resolveCollisions must have stored them first.
         */
        private void applyAlignment (int action, int mask) {
                if ((mask & 1) == 0) {
                        setAction (action);
                        computeBounds();
                }
                if ((mask & 0x800) != 0) {
                        posX2 = bounds[0];
                } else if ((mask & 0x1000) != 0) {
                        posX2 = bounds[2];
                } else if ((mask & 4) != 0) {
                        int mid = bounds[0] + bounds[2] >> 1;
                        posX2 += centerX - mid;
                } else if ((mask & 8) != 0) {
                        // Snaps posX2 to the middle of its 20-pixel cell: 47 becomes 47 - (7 - 10)
                        // = 50.
                        posX2 -= posX2 % 20 - 10;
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
         * stored centerY. posY then drops 10 more before the velocity and accel are set.
         */
        private void startKnockback (int velocity) {
                applyAlignment (47, 0x20);
                posY += 10;
                velocityY = velocity;
                accel = 1536;
        }

        /**
         * Spends a life only when the shared cooldown is zero, then re-arms it to 3. The cost is
         * indexed by Game.menuIndex, which must be 0 to 2. The value is deducted whenever it is
         * positive, so 3 minus 5 leaves -2. It returns true even when nothing was deducted.
         */
        private static boolean tryUseLife () {
                if (cooldown == 0) {
                        cooldown = 3;
                        if (pathBuffer[1] > 0) {
                                pathBuffer[1] -= lifeCosts[Game.menuIndex];
                                Game.incrementStat(3);
                        }
                        Game.needsRefresh = true;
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
                Actor self = this;
                int half = (table.length + 1) / 2;
                int k = 0;
                int found;
                while (true) {
                        if (k >= half - 1) {
                                found = 0;
                                break;
                        }
                        if (self.state == table[k] && Game.isHeld(table[k + half])) {
                                self.bounceCode = table[k + 1];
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
                // hero at 200 - 10 - 20 = 170. Its horizontal velocity and accelY are zeroed.
                if (boundsOverlap (Game.hero.bounds, box) && !blockInput && Game.hero.state <= 0x2f) {
                        if (Game.hero.posX2 <= posX2 && (Game.hero.velocityX > 0 || Game.hero.state == 12 && Game.hero.velocityX <= 0)) {
                                Game.hero.posX2 = posX2 - (Game.hero.bounds[2] - Game.hero.bounds[0]) / 2 - (box[2] - box[0]) / 2;
                                Actor other = Game.hero;
                                Game.hero.accelY = 0;
                                other.velocityX = 0;
                                return;
                        }
                        if (Game.hero.posX2 > posX2 && (Game.hero.velocityX < 0 || Game.hero.state == 12 && Game.hero.velocityX >= 0)) {
                                Game.hero.posX2 = posX2 + (Game.hero.bounds[2] - Game.hero.bounds[0]) / 2 + (box[2] - box[0]) / 2;
                                Actor other = Game.hero;
                                Game.hero.accelY = 0;
                                other.velocityX = 0;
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
                int col2;
                if (facingLeft) {
                        col2 = (col = (bounds[0] - 5) / 20) + 1;
                } else {
                        col2 = (col = (bounds[2] + 5) / 20) - 1;
                }
                int tile;
                if ((tile = Game.getTile(col, row)) >= 19 && previousAction != 66 && Game.getTile(col, row - 1) <= 0 && Game.getTile(col2, row) <= 0 && Game.getTile(col2, row - 1) <= 0 && Game.getTile(col2, row + 1) <= 0 && Game.getTile(col2, row + 2) <= 0) {
                        // Snaps to the near face of the tile and onto the top of that row. Facing
                        // right with bounds[2] = 95 gives col 5, so posX2 becomes 100. Tile 21
                        // selects action 108, every other tile action 65.
                        posX2 = facingLeft ? col * 20 + 20 : col * 20;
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
                int col2;
                if (facingLeft) {
                        col2 = (col = (bounds[0] - 25) / 20) + 1;
                } else {
                        col2 = (col = (bounds[2] + 25) / 20 + 1) - 1;
                }
                int tile;
                if ((tile = Game.getTile(col, row)) >= 19 && Game.getTile(col, row - 1) <= 0 && Game.getTile(col2, row) <= 0 && Game.getTile(col2, row - 1) <= 0 && Game.getTile(col2, row + 1) <= 0 && Game.getTile(col2, row + 2) <= 0) {
                        posX2 = facingLeft ? col * 20 + 20 : col * 20;
                        posY = row * 20 - 1;
                        if (tile == 21) {
                                setAction (108);
                        } else {
                                // Input is cleared before action 66 so held keys do not carry into
                                // it. child is read right after replaceState, so it must be
                                // non-null by then.
                                Game.clearInput();
                                setAction (66);
                                counter = 40;
                                replaceState (12, 11, 7, 302);
                                child.posY = bounds[1] - 12;
                                child.posX2 = posX2;
                                child.facingLeft = false;
                        }
                        return true;
                }
                return false;
        }


        /**
         * Reads leftSteps, rightSteps and bottomTile, so computeHeadRoom must have run for this
         * actor first. Moving onto an empty cell with a 19 beside it turns the actor toward that
         * side. Standing still on a 19 while the 33024 input is pressed also turns it, toward
         * whichever side has a 0.
         */
        private boolean tryTurnAround () {
                if (velocityX > 0 && leftSteps == 19 && bottomTile == 0) {
                        facingLeft = true;
                        posX2 = posX2 / 20 * 20;
                } else if (velocityX < 0 && rightSteps == 19 && bottomTile == 0) {
                        facingLeft = false;
                        posX2 = posX2 / 20 * 20 + 20;
                } else {
                        if (velocityX != 0 || bottomTile != 19 || !Game.isPressed (33024)) {
                                return false;
                        }
                        if (leftSteps == 0) {
                                facingLeft = false;
                        }
                        if (rightSteps == 0) {
                                facingLeft = true;
                        }
                        // Snaps to a cell boundary: with posX2 = 47, facing left gives 60, facing
                        // right gives 40.
                        posX2 = posX2 / 20 * 20 + (facingLeft ? 20 : 0);
                }
                accel = 0;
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
        private int computeHeadRoom () {
                computeBounds();
                int result = 0;
                int top = bounds[1];
                int bottom = bounds[3] + 1;
                canBuild = false;
                // airborne starts from vertical motion. A solid head cell and the cell below it
                // (both 12 or more) clear it, and slopes force it on.
                airborne = velocityY != 0;
                int col;
                // All probes use the column of posX2 and the rows at the top, at the bottom plus
                // one pixel, and next to the bottom. They are kept in statics for later callers.
                pending = Game.getTile(col = posX2 / 20, top / 20);
                prevActionTwo = Game.getTile(col, top / 20 + 1);
                bottomTile = Game.getTile(col, bottom / 20);
                bottomLeftTile = Game.getTile(col, bottom / 20 - 1);
                belowTile = Game.getTile(col, bottom / 20 + 1);
                leftSteps = Game.getTile(col - 1, bottom / 20);
                rightSteps = Game.getTile(col + 1, bottom / 20);
                if (bottomTile >= 10 || 7 == bottomTile) {
                        result = bottom % 20;
                        if (pending >= 12 && prevActionTwo >= 12) {
                                airborne = false;
                        } else if (bottomLeftTile >= 10) {
                                result += 20;
                                belowTile = bottomTile;
                                bottomTile = bottomLeftTile;
                                bounced = false;
                        }
                        if (bottomTile != 18) {
                                canBuild = true;
                        }
                        // sloped tiles: lower the ground height according to the position inside the tile
                        if (bottomTile >= 14 && bottomTile <= 17 || bottomTile >= 24 && bottomTile <= 27) {
                                // offset runs 0 to 9 across the cell. posX2 = 46 gives 3, so tiles
                                // 14 and 24 subtract 3, tiles 15 and 25 subtract 13, tiles 16 and
                                // 26 subtract 17, and tiles 17 and 27 subtract 7.
                                int offset = posX2 % 20 >> 1;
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
                                if (bottomTile >= 24 && bottomTile <= 27 || bottomTile >= 14 && bottomTile <= 17 && Game.hero.state == 29) {
                                        result -= 5;
                                }
                                bounced = false;
                                airborne = true;
                        } else if (bottomTile == 12) {
                                result -= posX2 % 20;
                                bounced = false;
                        } else if (bottomTile == 13) {
                                result -= 20 - posX2 % 20;
                                bounced = false;
                        }
                }
                return result;
        }



        /**
         * bounced starts true and computeHeadRoom clears it when it finds ground, so later wall
         * pushing happens only in the air. The side probes sit one pixel outside the box and stop
         * 10 pixels above its bottom, or 20 for states 0xf, 0xa, 0x22 and 0x24.
         */
        private void resolveCollisions (boolean checkLanding) {
                bounced = true;
                int headRoom = computeHeadRoom();
                int left = bounds[0] - 1;
                int right = bounds[2] + 1;
                int top = bounds[1];
                int bottom = bounds[3] - 10;
                if (state == 0xf || state == 0xa || state == 0x22 || state == 0x24) {
                        bottom -= 10;
                }
                hidden = false;
                paused = false;
                nearLedge = false;
                leftClearance = 0;
                maxRightTile = 0;
                if (checkLanding) {
                        // When landing, posY is lifted by the head room. Failing that, a solid
                        // head cell (12 or more, but not 23) pushes the actor below it: top = 45
                        // moves down 16, putting the top at 61.
                        if (airborne) {
                                if (bottomTile >= 10) {
                                        posY -= headRoom;
                                } else if (pending >= 12 && pending != 23) {
                                        nearLedge = true;
                                        posY += 20 - top % 20 + 1;
                                }
                        }
                        computeBounds();
                        left = bounds[0] - 1;
                        right = bounds[2] + 1;
                        top = bounds[1];
                        bottom = bounds[3] - 10;
                }
                int leftBelow = Game.getTile(left / 20, top / 20 - 1);
                int rightBelow = Game.getTile(right / 20, top / 20 - 1);
                // Keeps the highest tile value seen on each side. The first side with a value of
                // 18 or more sets hidden (left) or paused (right) and stops the scan. leftKind and
                // rightKind count blocked rows from that row down, or from the row above top when
                // that row is also 18 or more.
                for (int row = top / 20; row <= bottom / 20; row++) {
                        int leftTile;
                        if ((leftTile = Game.getTile(left / 20, row)) > leftClearance) {
                                leftClearance = leftTile;
                                if (leftTile >= 18) {
                                        if (leftBelow >= 18) {
                                                leftKind = bottom / 20 - (top / 20 - 1) + 1;
                                        } else {
                                                leftKind = bottom / 20 - row + 1;
                                        }
                                        hidden = true;
                                }
                        }
                        int rightTile;
                        if ((rightTile = Game.getTile(right / 20, row)) > maxRightTile) {
                                maxRightTile = rightTile;
                                if (rightTile >= 18) {
                                        if (rightBelow >= 18) {
                                                rightKind = bottom / 20 - (top / 20 - 1) + 1;
                                        } else {
                                                rightKind = bottom / 20 - row + 1;
                                        }
                                        paused = true;
                                }
                        }
                        if (hidden || paused) {
                                break;
                        }
                }
                if (checkLanding && bounced) {
                        // Walls on both sides, or on neither, cancel each other out. Otherwise the
                        // side that is blocked, or the one behind the motion, is cleared to the
                        // next cell boundary. For example, left = 45 moves posX2 by 14, and right
                        // = 65 moves it back by 5.
                        if (hidden == paused) {
                                paused = (hidden = false);
                        } else if (velocityX <= 0) {
                                if (hidden) {
                                        posX2 += 20 - (left + 20) % 20 - 1;
                                        computeHeadRoom();
                                } else {
                                        posX2 -= right % 20;
                                        computeHeadRoom();
                                }
                        } else if (paused) {
                                posX2 -= right % 20;
                                computeHeadRoom();
                        } else {
                                posX2 += 20 - (left + 20) % 20 - 1;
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
         * facing when velocityX is 0. It is always false when posX2 is below 40.
         */
        private boolean isBlockedAhead () {
                if (posX2 < 40) {
                        return false;
                }
                if (velocityX < 0) {
                        return hidden;
                }
                if (velocityX > 0) {
                        return paused;
                }
                if (facingLeft) {
                        return hidden;
                }
                return paused;
        }

        private boolean isAtLedge () {
                // True only when every row the box spans, in the column just past the leading
                // edge, holds a tile of 19 or more. A column outside the map returns false.
                int col = velocityX < 0 ? bounds[0] / 20 - 1 : bounds[2] / 20 + 1;
                int top = bounds[1] / 20;
                int bottom = bounds[3] / 20;
                for (int row = top; row <= bottom; row++) {
                        if (col < 0 || col >= Game.mapColumns || Game.getTile(col, row) < 19) {
                                return false;
                        }
                }
                return true;
        }


        /**
         * Uses canBuild from the last computeHeadRoom. It is true only with no such ground and
         * tile 20 on both sides of every row the box covers.
         */
        private boolean isOnPlatform () {
                if (canBuild) {
                        return false;
                }
                int left = bounds[0] / 20;
                int right = bounds[2] / 20;
                int top = bounds[1] / 20;
                int bottom = bounds[3] / 20;
                for (int row = top; row <= bottom; row++) {
                        if (Game.getTile (left - 1, row) != 20 || Game.getTile (right + 1, row) != 20) {
                                return false;
                        }
                }
                return true;
        }

}
