/*
 * Actor represents one placed level object and also holds static state that all actors share. The
 * constructor reads a short[] record. Slot 0 is the kind, slots 2 and 3 are the position, slot 5
 * is the first action, slot 6 holds flags, and later slots mean different things for each kind.
 * After the record is read, the constructor sets the action and builds the bounds rectangles. The
 * AI helpers measure this actor against Game.hero: classifyTarget picks a response code, tryEngage
 * moves mode from 0 to 1, handleHitResult applies damage from the hero's hitbox, and
 * handleInteraction reacts to a held input near the actor. Line of sight combines a forward
 * rectangle with a tile walk, and resetStatics clears the shared statics.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements Entity {
    public int posX;            // fixed-point X (posX2 << 8)
    private int fixedY;          // internal fixed-point Y
    public int flags;            // bitfield
    /**
     * Holds -1 until the constructor calls setAction; kinds 22 and 23 never call it there, so they
     * keep -1.
     */
    public int state = -1;       // current state index
    public int frame;
    public int animFrame;
    /**
     * Stored as left, top, right, bottom, with right = left + width, so the centre on each axis is
     * (bounds[0] + bounds[2]) >> 1 and (bounds[1] + bounds[3]) >> 1.
     */
    public int[] bounds;
    /**
     * The hero's hitBox counts as empty when entries 0 and 2 are equal; handleHitResult depends on
     * this.
     */
    public int[] hitBox;
    public int[] hitBox2;
    /**
     * Used only by kinds 11 and 26, where it keeps two raw record values rather than a rectangle.
     */
    private int[] savedBounds;
    private boolean dirty;
    public TextRenderer sprite;
    public Actor child;
    public Actor target;
    public int velocityX;
    private int velocityY;
    public int posX2;
    public int posY;
    private boolean active = false;
    private static boolean cheatEnabled = false;
    private int activeRange = 1;
    public boolean facingLeft;
    public int deltaX;
    public int kind;            // actor type constant
    private int alpha;
    public int group;
    public int mode;             // AI behavior mode
    private int groundType;
    public int health;
    public int counter;
    /**
     * For kind 1, and for kind 3 with action 17, this is the left edge posX2 - data[7] and
     * blinkCount is the right edge posX2 + data[8]. For other kinds both fields hold raw record
     * slots.
     */
    private int leftBound;
    public int blinkCount;
    public int rank;
    public int linkId;
    /**
     * For kind 16 this is the starting health of 900, so maxTime - health is the total damage
     * taken so far.
     */
    private int maxTime;
    private int hitFlag;
    private int warpTimer;
    private int flashTimer;
    private int attackVariant;
    private static boolean armed = false;
    /**
     * isInAttackZone overwrites these four entries on every call, so a rectangle written here
     * lasts only until the next call.
     */
    private static int[] scratchRect = new int[4];
    /**
     * The kind 0 constructor allocates two entries and stores Game.barMax in the second one.
     */
    public static int[] pathBuffer;
    public static Actor leader;
    public static Actor player;
    public static Actor focus;
    public static boolean canBuild;
    /**
     * Indexed by kind to choose the sprite passed to Game.getSprite, and -1 means the kind gets no
     * sprite. There are 30 entries, so a record kind above 29 throws on the lookup. Kinds 2 and 5
     * share sprite 2, and kinds 0 and 26 share sprite 0.
     */
    public static final int[] typeTable = {
    0,
    1,
    2,
    3,
    4,
    2,
    5,
    6,
    7,
    8,
    9,
    10,
    11,
    12,
    13,
    14,
    16,
    17,
    18,
    19,
    20,
    21,
    -1,
    -1,
    -1,
    25,
    0,
    26,
    -1,
    -1
    };

    public static Graphics canvas;

    private int jumpTimer = 0;
    private static int cooldown;


    private static boolean firing = false;
    public static int coinCount;
    public static int keyCount;
    public static Actor currentPlayer = null;
    /**
     * Thirty-two slots, and resetStatics nulls all of them.
     */
    private static Actor[] actorPool = new Actor[32];

    public static int spriteCount;
    private static boolean collected = false;
    private static boolean freezeWorld = false;


    public static boolean cheatMode2 = false;
    public static boolean blockInput = false;
    /**
     * Indexed by Game.menuIndex, so menuIndex must be 0 to 2. For kind 9 it gives the starting
     * health, and half of it is the threshold that sets active.
     */
    public static final int scoreValues[] = {(300), (400), (500)};
    /**
     * This and the tables below are indexed by Game.menuIndex. jumpHeights gives kind 18's
     * starting health, damageTable and runSpeeds give damage per hit, and shellSpeeds and
     * gravities are percent chances compared against a 0 to 100 roll. They must be filled before
     * kind 18 is built or any hit lands.
     */
    private static int[] jumpHeights;
    private static int[] damageTable;
    private static int[] runSpeeds;
    private static int[] shellSpeeds;
    private static int[] gravities;
    /**
     * Kind 11 overwrites this default with data[7].
     */
    private int halfSize = 10;

    public static int[] delayTable;

    /**
     * Returns a response code from the hero's position relative to this actor; 0 means no
     * response. Overlap is tested first, so it returns 6 even when the hero is in state 149 or 6.
     * Example: facing right, hero 60 ahead with dy 5, no overlap and no wall, gives 5. The same
     * hero 150 ahead gives 1. Kind 21 answers 1 up to 720 away, and past that it falls through to
     * 0.
     */
    private int classifyTarget() {
        int dx = Game.hero.posX2 - posX2;
        int dy = Game.hero.posY - posY;
        if (boundsOverlap(Game.hero.bounds, bounds) && dy <= 70)
            return 6;
        // Code 7 covers a hero 30 to 60 above in y, inside a 20-wide strip on the facing side: 0
        // to 20 when facing right, -20 to 0 when facing left.
        if (dy <= -30 && dy >= -60) {
            int a = facingLeft ? -20 : 0;
            int b = facingLeft ? 0 : 20;
            if (dx >= a && dx <= b)
                return 7;
        }
        if (Game.hero.state == 149 || Game.hero.state == 6 || dy > 70)
            return 0;
        // The tile line test runs only when groundType is nonzero.
        if (groundType != 0 && hasWallBetween(Game.hero))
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
        if (collected && freezeWorld)
            return false;
        if (Game.hero.state == 149 || Game.hero.state == 6)
            return false;
        if (cheatMode2
                && blockInput
                && (Game.hero.state == 177 || Game.hero.state == 34 || Game.hero.state == 87))
            return false;
        if (!isInView())
            return false;
        int distX = Math.abs(posX2 - other.posX2);
        // The zone only counts within 180 horizontally, or within 100 while blockInput is set.
        // Bounds overlap engages at any distance.
        if ((isInAttackZone(other) && distX < (blockInput ? (100) : (180)))
                || boundsOverlap(other.bounds, bounds)) {
            if (mode != 0)
                return false;
            // Engaging requires mode 0. The actor turns around if it is not facing the hero.
            if (!facesTarget(Game.hero))
                facingLeft = !facingLeft;
            // While blockInput is set, a second facing test must pass after the turn. If it
            // passes, screen 13 is started and blockInput is cleared, so this switch happens once.
            if (blockInput) {
                if (!facesTarget(Game.hero))
                    return false;
                Game.setScreen(13);
                Game.subState = 0;
                blockInput = false;
            }
            if (freezeWorld) {
                collected = false;
                Game.setScreen(13);
                Game.subState = 0;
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
     * health 900, 50 per hit, gives 850. The hero then gets jumpTimer 0 and a queued action of 3
     * or 2. The only exception is kind 16 rank 0 in its early return branch.
     */
    private boolean handleHitResult() {
        if (!canGrabPlayer())
            return false;
        if (Game.hero.hitBox[0] == Game.hero.hitBox[2])
            return false; // No hitbox
        if (!boundsOverlap(bounds, Game.hero.hitBox))
            return false;
        // Hero state 76 takes the damage from runSpeeds; every other state takes it from
        // damageTable.
        if (Game.hero.state == 76)
            health -= runSpeeds[Game.menuIndex];
        else
            health -= damageTable[Game.menuIndex];
        if (health > 0) {
            child = null;
            if (kind == 9)
            {
                // Once at or below half of scoreValues, active is set. A roll below shellSpeeds
                // gives back damageTable's amount and plays action 20. Above half, gravities sets
                // the chance instead. In both cases the refund is damageTable's amount even when
                // runSpeeds was subtracted.
                if (health <= scoreValues[Game.menuIndex] / 2) {
                    active = true;
                    if (Game.randomRange(0, 100) < shellSpeeds[Game.menuIndex]) {
                        health += damageTable[Game.menuIndex];
                        setAction(20);
                    } else {
                        setAction(8);
                        Game.setScrollPos(0xa);
                    }
                } else if (Game.randomRange(0, 100) < gravities[Game.menuIndex]) {
                    health += damageTable[Game.menuIndex];
                    setAction(20);
                } else {
                    setAction(8);
                    Game.setScrollPos(0xa);
                }
            } else if (kind == 18)
            {
                if (Game.hero.state == 76)
                {
                    // Only in hero state 76, the hero is placed 45 in front of this actor at the
                    // same height.
                    Game.hero.posX2 = posX2 + (facingLeft ? -45 : 45);
                    Game.hero.posY = posY;
                }
                Game.setScrollPos(0xa);
                setAction(3);
            } else if (kind == 16)
            {
                if (rank == 0) {
                    // Once total damage exceeds four times damageTable's amount, or health falls
                    // below 90, health is held at 89 when under 90. Example: maxTime 900 and 50
                    // per hit trigger this below 700. The hero's queued reaction is skipped.
                    if (maxTime - health > damageTable[Game.menuIndex] << 2
                            || health < 0x5a) {
                        if (health < 0x5a)
                            health = 89;
                        Game.hero.setAction(11);
                        if (state != 2)
                            setAction(2);
                        return true;
                    }
                    Game.setScrollPos(0xa);
                    setAction(3);
                } else if (maxTime - health > damageTable[Game.menuIndex] << 2) {
                    facingLeft = !facingLeft;
                    setAction(25);
                } else {
                    Game.setScrollPos(0xa);
                    setAction(26);
                }
            }
        } else if (kind == 9)
        {
            child = null;
            setAction(25);
            Game.setScrollPos(0xa);
            // The hero is placed 20 to the side of posX2 opposite its own facing.
            Game.hero.applyAction(6, 74, (!Game.hero.facingLeft) ? (posX2 - 20)
                    : (posX2 + 20), this);
        } else if (kind == 16)
        {
            if (rank == 0) {
                setAction(16);
                Game.setScrollPos(0xa);
                Game.hero.applyAction(6, 74, (!Game.hero.facingLeft) ? (posX2 - 20)
                        : (posX2 + 20), this);
            } else {
                Game.setScrollPos(0xa);
                setAction(27);
            }
        }
        // jumpTimer is set to 0 first so queueAction, which skips negative timers, always stores
        // the action here.
        Game.hero.jumpTimer = 0;
        if (Game.hero.state == 76)
            Game.hero.queueAction(3);
        else if (Game.hero.state == 75)
            Game.hero.queueAction(3);
        else
            Game.hero.queueAction(2);
        return true;
    }

    /**
     * Two cases lead to an action. The first is the input held within 49 horizontally and 19
     * vertically. The second is groundType 6 with the hero in state 117 and the same input held.
     * Only kinds 6 and 9 change action; any other kind only has velocityX zeroed.
     */
    private boolean handleInteraction() {
        int dx = Game.hero.posX2 - posX2;
        int dy = Game.hero.posY - posY;
        int absDx = dx < 0 ? -dx : dx;
        int absDy = dy < 0 ? -dy : dy;
        int nextAction = -1;
        if (collected && freezeWorld)
            return false;
        if (Game.hero.state == 149 || Game.hero.state == 6)
            return false;
        if (Game.isHeld(65568) && absDx < 50 && absDy < 20) {
            // Passes when the two face opposite ways and the hero faces toward this actor, for
            // example a hero to the right facing left. Otherwise hero.facesTarget decides.
            if (Game.hero.facingLeft != facingLeft && Game.hero.posX2 > posX2 == Game.hero.facingLeft) {
                child = null;
                nextAction = 25;
                Game.hero.applyAction(6, 53,
                        (dx < 0) ? (posX2 - 20) : (posX2 + 20), this);
            } else if (Game.hero.facesTarget(this)) {
                child = null;
                nextAction = 25;
                Game.hero.applyAction(6, 53,
                        (dx < 0) ? (posX2 - 20) : (posX2 + 20), this);
            }
            // The hero is turned toward the actor even when neither test passed. In that case
            // nextAction stays -1 and the method returns false.
            Game.hero.facingLeft = (posX2 < Game.hero.posX2);
        } else if (groundType == 6
                        && Game.hero.state == 117
                        && Game.isHeld(65568)) {
            // Mode 2 and health 0 remove the actor from engaging, since tryEngage needs mode 0.
            // warpTimer 3 sets the static firing flag.
            mode = 2;
            health = 0;
            Game.hero.clearLinked();
            nextAction = 23;
            Game.hero.applyAction(6, 118, posX2, this);
            if (warpTimer == 3)
                firing = true;
        }
        if (nextAction == -1)
            return false;
        velocityX = 0;
        if (kind == 6) {
            // For kind 6, state 8 or above plays 10 and lower states play 5; nextAction itself is
            // not used.
            if (state >= 8) {
                setAction(10);
                Game.setScrollPos(0xa);
            } else {
                setAction(5);
                Game.setScrollPos(0xa);
            }
        } else if (kind == 9) {
            setAction(nextAction);
            Game.setScrollPos(0xa);
        }
        return true;
    }
    private boolean isReachable() {
        if (isInAttackZone(Game.hero) && !hasWallBetween(Game.hero))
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
        scratchRect[0] = selfX + left;
        scratchRect[1] = selfY + yMin;
        scratchRect[2] = selfX + right;
        scratchRect[3] = selfY + yMax;
        return pointInside(otherX, otherY, scratchRect);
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
                if (Game.getTile(cx, cy) >= 12) {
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
                if (Game.getTile(cx, cy) >= 12) {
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
     * pool slots. canBuild, firing and cheatEnabled keep their values.
     */
    public static void resetStatics() {
        leader = null;
        player = null;
        pathBuffer = null;
        focus = null;
        currentPlayer = null;
        coinCount = 0;
        keyCount = 0;
        cooldown = 0;
        collected = false;
        freezeWorld = false;
        blockInput = false;
        cheatMode2 = false;
        Game.hero = null;
        Game.linkedActor = null;
        Game.sceneActor = null;
        Game.flaggedActor = null;
        armed = false;
        for (int i = 0; i < 32; i++) {
            actorPool[i] = null;
        }
        spriteCount = 0;
    }

    /**
     * Assigns fields first, then sets the first action from data[5] (except kinds 22 and 23), and
     * finally grounds or sizes the actor. The record must be long enough for its kind: kind 8
     * reads up to slot 15.
     */
    public Actor(short[] data) {
        kind = data[0];
        deltaX = data[1];
        posX2 = data[2];
        posY = data[3];
        posX = posX2 << 8;
        fixedY = posY << 8;
        // Bit 0 of data[6] gives the starting facing. The whole value is also kept in flags, and
        // some kinds then OR extra bits into it.
        facingLeft = (data[6] & 1) != 0;
        flags = data[6];
        if (typeTable[kind] != -1) {
            sprite = Game.getSprite(typeTable[kind]);
        }
        switch (kind) {
            case 0:
                group = 101;
                (pathBuffer = new int[2])[1] = Game.barMax;
                mode = 2;
                health = 3;
                break;

            case 1:
                group = 101;
                leftBound = posX2 - data[7];
                blinkCount = posX2 + data[8];
                linkId = data[9];
                maxTime = data[10];
                rank = data[11];
                // rank is clamped to 0..2, whatever the record holds.
                if (rank < 0)
                    rank = 0;
                if (rank > 2)
                    rank = 2;
                counter = 0;
                break;

            case 2:
                group = 300;
                flags |= 0x80;
                break;

            case 3:
                // The action in data[5] picks the group. Actions 0, 15 and 32 override the earlier
                // choice with group 2.
                if (data[5] == 26)
                    group = 102;
                else
                    group = 1;
                if (data[5] == 17)
                {
                    leftBound = posX2 - data[7];
                    blinkCount = posX2 + data[8];
                } else {
                    leftBound = data[7];
                    rank = data[8];
                }
                if (data[5] == 0 || data[5] == 15 || data[5] == 32)
                    group = 2;
                activeRange = 2;
                linkId = data[9];
                flashTimer = data[10];
                break;

            case 4:
                group = 0;
                if (data[5] == 10 || data[5] == 19)
                    group = 20;
                if (data[5] == 92)
                    group = 120;
                leftBound = data[4];
                rank = data[5];
                linkId = data[7];
                maxTime = data[8];
                blinkCount = data[9];
                attackVariant = data[10];
                activeRange = 2;
                break;

            case 5:
                group = 300;
                rank = data[4];
                linkId = data[7];
                maxTime = data[8];
                hitFlag = data[9];
                leftBound = data[10];
                blinkCount = data[11];
                flags |= 0x80;
                break;

            case 6:
                Game.sceneActor = this;
                leftBound = data[7];
                blinkCount = data[8];
                linkId = data[9];
                group = 100;
                break;

            case 8:
                group = 0;
                linkId = data[0xb];
                flashTimer = data[0xc];
                attackVariant = data[0xd];
                hitFlag = data[0xe];
                alpha = data[0xf];
                break;

            case 9:
                group = 100;
                // data[2] is the record's x position, so linkId equals posX2 for this kind.
                linkId = data[2];
                hitFlag = 1;
                warpTimer = data[4];
                // warpTimer 1 or 3 clears hitFlag; any other value leaves it at 1.
                if (warpTimer == 1 || warpTimer == 3)
                    hitFlag = 0;
                health = scoreValues[Game.menuIndex];
                leftBound = data[7];
                blinkCount = data[8];
                flashTimer = data[9];
                attackVariant = data[10];
                maxTime = data[0xb];
                break;

            case 10:
                group = 0;
                linkId = data[7];
                rank = data[8];
                break;

            case 11:
                group = 99;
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
                group = 302;
                leftBound = data[7];
                rank = data[8];
                break;

            case 13:
                group = 200;
                if (data[5] == 1) {
                    flags |= 0x90;
                    Game.flaggedActor = this;
                }
                break;

            case 14:
                group = -1;
                break;

            case 15:
                if ((data[6] & 0x20) != 0) {
                    flags |= 0xa0;
                }
                if (data[5] == 5) {
                    velocityX = 2048;
                }
                group = 200;
                flashTimer = data[7];
                break;

            case 16:
                group = 102;
                health = 900;
                rank = data[7];
                linkId = data[8];
                maxTime = health;
                break;

            case 17:
                leftBound = data[7];
                blinkCount = data[8];
                linkId = data[9];
                group = 1;
                // Action 0x1c promotes the group from 1 to 2.
                if (data[5] != 0x1c)
                    break;
                group = 2;
                break;

            case 18:
                group = 100;
                health = jumpHeights[Game.menuIndex];
                break;

            case 20:
                group = 301;
                break;

            case 21:
                group = 102;
                health = 900;
                // linkId copies the starting health of 900.
                linkId = health;
                maxTime = 0;
                break;

            case 22:
                alpha = data[4];
                linkId = data[0xd];
                maxTime = data[0xe];
                flags |= 0x10;
                break;

            case 25:
                group = 99;
                break;

            case 26:
                group = 101;
                savedBounds = new int[2];
                savedBounds[0] = data[7];
                savedBounds[1] = data[6];
                if (savedBounds[1] == 1)
                    facingLeft = true;
                else
                    facingLeft = false;
                if (sprite != null)
                    sprite.setFrame(savedBounds[0]);
                break;

            case 27:
                group = 99;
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
                hitBox2 = new int[4];
                // The rectangle is offset from the position by data[7] and data[8] and sized by
                // data[9] and data[10]. Kind 22 then takes a hitBox at its own position with size
                // data[11] and data[12], and returns.
                bounds[0] = data[7] + posX2;
                bounds[1] = data[8] + posY;
                bounds[2] = bounds[0] + data[9];
                bounds[3] = bounds[1] + data[10];
                if (kind == 22) {
                    hitBox[0] = posX2;
                    hitBox[1] = posY;
                    hitBox[2] = hitBox[0] + data[11];
                    hitBox[3] = hitBox[1] + data[12];
                    return;
                }
            } else {
                if (kind == 23) {
                    bounds = new int[4];
                    hitBox = new int[4];
                    hitBox2 = new int[4];
                    bounds[0] = data[7] + posX2;
                    bounds[1] = data[8] + posY;
                    bounds[2] = bounds[0] + data[9];
                    bounds[3] = bounds[1] + data[10];
                    // The rectangle is copied into the next Game.grid row, and gridCount moves on
                    // by one for every kind 23 built.
                    Game.grid[Game.gridCount] = new int[5];
                    Game.grid[Game.gridCount][0] = bounds[0];
                    Game.grid[Game.gridCount][1] = bounds[1];
                    Game.grid[Game.gridCount][2] = bounds[2];
                    Game.grid[Game.gridCount][3] = bounds[3];
                    Game.gridCount++;
                } else {
                    if (kind == 5) {
                        bounds = new int[4];
                        hitBox = new int[4];
                        hitBox2 = new int[4];
                        // Kind 5 starts its rectangle at its own position, with width and height
                        // from data[12] and data[13].
                        bounds[0] = posX2;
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
        // The loop has no limit and stops only when canBuild becomes true, moving 20 down after
        // each failed pass.
        do {
            velocityY = 1;
            resolveCollisions(true);
            velocityY = 0;
            if (canBuild)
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
            group = 1;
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
     * Type 0 adds a nonzero value to group. Type 1 maps value 1 to clearing bit 0x20, value 0 to
     * setting it, and value 2 to setting 0x10; other values are ignored. Type 2 removes the
     * sprite, and unknown types do nothing.
     */
    final void applyEffect(int effectType, int effectValue) {
        switch (effectType) {
            case 0:
                if (effectValue != 0) {
                    this.group += effectValue;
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
                Game.removeSprite(this);
                break;
        }
    }
    /**
     * A negative jumpTimer blocks the action, so a caller can stop queued actions by making it
     * negative.
     */
    private void queueAction(int act) {
        if (this.jumpTimer >= 0) {
            this.jumpTimer = act;
        }
    }

}
