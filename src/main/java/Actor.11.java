/**
 * Each Actor holds one entity's position, velocity, bounds and animation state, and these
 * per-frame routines run its trigger, touch, swing-mount and camera-pinned overlay behavior.
 * reactToPlayer picks a trigger rule by state, tests this actor's bounds against GameState.hero's,
 * and then writes GameState or static Actor flags, often removing itself so the trigger fires
 * once. updateBehavior recomputes bounds, runs a segment clip test for the tracked actor and calls
 * interactNearby, which scans GameState.actors and moves overlapping actors to new actions.
 * updateRiding swings a mount by heading and flipCount, captures the hero when in reach, and
 * places the rider each frame through attachTo, while dismount undoes the link. Positions are kept
 * both in fixed point with 8 fraction bits (posX, fixedY) and in whole units (posX2, posY).
 */
public final class Actor implements Entity {
    /**
     * Horizontal position in fixed point with 8 fraction bits; attachTo derives posX2 as posX >>
     * 8, so 2560 is 10 whole units.
     */
    public int posX;
    /**
     * Vertical position in the same fixed-point form; posY is fixedY >> 8 after attachTo.
     */
    private int fixedY;
    public int flags;
    private int previousAction = -1;
    private int bounceCode = -1;
    public int state = -1;
    public int frame;
    public int animFrame;
    private int elapsed;
    /**
     * Rectangle read as [minX, minY, maxX, maxY] in whole units, the order regionCode's callers
     * take from hitBox.
     */
    public int[] bounds;
    public int[] hitBox;
    public int[] hitBox2;
    /**
     * For mounts, params[0] is the gear that flashTimer 4 mounts creep back to, and params[1]
     * nonzero makes dismount face the rider left.
     */
    private int[] params;
    private boolean dirty;
    public Sprite sprite;
    public Actor child;
    public Actor target;
    public Actor parent;
    public int velocityX;
    private int velocityY;
    private int accelY;
    private int accel;
    /**
     * Whole-unit X, kept in step with posX by attachTo and used directly by the trigger and tile
     * code.
     */
    public int posX2;
    public int posY;
    private boolean active = false;
    public boolean facingLeft;
    public int kind;
    private int deathTimer;
    public int actionCode;
    public int mode;
    private int groundType;
    public int health;
    public int rank;
    public int linkId;
    private int alternateId;
    /**
     * On a mount this selects the variant: 1 takes no steering input and drops the rider at swing
     * reversals, 2 keeps a child beside the hero, and 4 lowers gear each frame and uses a softer
     * dismount.
     */
    private int flashTimer;
    /**
     * Kind passed to GameState.findSpriteByKind to find a linked actor; -1 means no link.
     */
    private int attackVariant;
    private int hitFlag;
    public static boolean cheatMode;
    /**
     * Read by state 31 of reactToPlayer as one of its two firing conditions.
     */
    private static boolean armed = false;
    public static int[] pathBuffer;
    public static Actor leader;
    public static Actor player;
    public static Actor focus;
    private static int[] actionKeys = {74, 75, 76, 65568, 65568};
    /**
     * Receives the hero's whole-unit Y when state 1 links the hero.
     */
    private static int fallStartY;
    private static boolean attackFlag;
    /**
     * Holds the deathTimer of the state-28 zone the hero is inside, and -1 once the hero leaves
     * it.
     */
    private static int fireState = -1;
    public static int frameCounter;
    private static boolean firing = false;
    private static boolean dashing = false;
    private static Actor[] actorPool = new Actor[32];
    /**
     * Aim in degrees; updateBehavior turns it into a frame index as (aimAngle - 20) / 20, so 90
     * gives frame 3.
     */
    private static int aimAngle = 90;
    public static int extraLives;
    public static int alertMeter;
    /**
     * Set by state-6 zones and cleared by state-7 zones on hero contact.
     */
    private static boolean freezeWorld = false;
    /**
     * Set by state-29 zones and cleared by state-30 zones on hero contact.
     */
    public static boolean blockInput = false;
    private boolean cannotAttack = false;
    /**
     * The other half of a mount link: the mount points at the hero and the hero points at the
     * mount.
     */
    private Actor bufferedActor = null;
    /**
     * Arm length of a mount in steps of 2048 fixed units (8 whole units); attachTo uses gear <<
     * 11.
     */
    private int gear = 1;
    /**
     * Limits a mount: reach is 2048 * halfSize, and gear never goes above halfSize - 2 on capture.
     */
    private int halfSize = 10;
    /**
     * Angular speed of a mount; heading grows by twice this each frame.
     */
    private int flipCount = 0;
    /**
     * Swing angle in degrees with 8 fraction bits, so heading >> 8 gives whole degrees and the
     * ±20480 clamp is ±80 degrees.
     */
    private int heading = 0;
    /**
     * Set to -1 by state 31; state 33 stores deathTimer here, and updateTouch plays action 101 +
     * highScore.
     */
    public static int highScore;
    public static final int[] delayTable;

    /**
     * Nothing follows the switch, so a return and a break end the call alike; most rules act only
     * while this actor's bounds overlap the hero's, and many remove this actor so they fire once.
     */
    private void reactToPlayer() {
        switch (state) {
            case 1:
                // Needs hero mode bit 0x80 and overlap with the hero's target, then input 16388
                // pressed or held, or direction 2 when facing left and 8 when facing right.
                if ((GameState.hero.mode & 0x80) != 0) {
                    if (Actor.boundsOverlap(bounds, GameState.hero.target.bounds)
                            && (GameState.isPressed(16388) || GameState.isHeld(16388)
                            || (GameState.hero.facingLeft ? GameState.isPressed(2) : GameState.isPressed(8)))) {
                        GameState.hero.linkId = 1;
                        Actor.fallStartY = GameState.hero.posY;
                        return;
                    }
                    break;
                }
                break;
            case 19:
                break;
            case 4:
                if (Actor.boundsOverlap(bounds, GameState.hero.bounds)) {
                    // While the hero is inside, the banner shows string linkId of bank 2 +
                    // textBank with timer -1; outside, a timer at or below zero clears it, so the
                    // text goes on the first frame out unless bannerTimer was raised meanwhile.
                    GameState.bannerText = GameState.getString(2 + GameState.textBank, linkId);
                    GameState.bannerTimer = -1;
                    return;
                }
                if (GameState.bannerTimer <= 0) {
                    GameState.bannerText = null;
                    return;
                }
                break;
            case 5:
                if (Actor.boundsOverlap(bounds, GameState.hero.bounds)
                        && (GameState.isPressed(16388) || GameState.isHeld(16388)
                        || (GameState.hero.facingLeft ? GameState.isPressed(2) : GameState.isPressed(8)))) {
                    // Same input test as state 1 but against the hero's own bounds, giving the
                    // hero action 24.
                    GameState.hero.setAction(24);
                    return;
                }
                break;
            case 6:
                if (Actor.boundsOverlap(bounds, GameState.hero.bounds)) {
                    Actor.freezeWorld = true;
                    return;
                }
                break;
            case 7:
                if (Actor.boundsOverlap(bounds, GameState.hero.bounds)) {
                    Actor.freezeWorld = false;
                    return;
                }
                break;
            case 10:
                // The link is resolved once from attackVariant and kept in target; on contact the
                // target gets action 33 unless its state is 0, and the trigger removes itself
                // either way.
                if (target == null && attackVariant != -1) {
                    target = GameState.findSpriteByKind(attackVariant);
                }
                if (Actor.boundsOverlap(bounds, GameState.hero.bounds) && target != null) {
                    if (target.state != 0) {
                        target.setAction(33);
                    }
                    GameState.removeSprite(this);
                    return;
                }
                break;
            case 12:
                if (Actor.boundsOverlap(bounds, GameState.hero.bounds)) {
                    // One-shot: passes linkId to GameState.shake and removes itself.
                    GameState.shake(linkId);
                    GameState.removeSprite(this);
                    return;
                }
                break;
            case 13:
            case 14:
                if (Actor.boundsOverlap(bounds, GameState.hero.bounds)) {
                    Actor other;
                    // States 13 and 14 share this path; only a linked actor of kind 17 is changed,
                    // getting flags bit 16 and action 10 for state 14 or 9 for state 13.
                    if (attackVariant != -1 && (other = GameState.findSpriteByKind(attackVariant)) != null && other.kind == 17) {
                        other.flags |= 16;
                        if (state == 14) {
                            other.setAction(10);
                        } else {
                            other.setAction(9);
                        }
                    }
                    GameState.removeSprite(this);
                    return;
                }
                break;
            case 15: {
                Actor other;
                // Once the linked actor reaches state 0 this actor stands on it, and attackVariant
                // becomes -1 so the lookup never repeats.
                if (attackVariant != -1 && (other = GameState.findSpriteByKind(attackVariant)) != null && other.state == 0) {
                    setStandingOn(other);
                    attackVariant = -1;
                }
                // The checks below read target as the carrier and hero.target as what the hero
                // stands on: the hero boards on contact when free, leaves on losing contact, and
                // is released at once if the carrier leaves state 0.
                if (target != null) {
                    if (target.state == 0) {
                        if (GameState.hero.target == null) {
                            if (Actor.boundsOverlap(bounds, GameState.hero.bounds)) {
                                GameState.hero.setStandingOn(this);
                                return;
                            }
                        } else if (GameState.hero.target == this && !Actor.boundsOverlap(bounds, GameState.hero.bounds)) {
                            GameState.hero.setStandingOn((Actor) null);
                            return;
                        }
                    } else {
                        target = null;
                        GameState.hero.setStandingOn((Actor) null);
                        return;
                    }
                }
                break;
            }
            case 20:
                if (Actor.boundsOverlap(GameState.hero.bounds, bounds)) {
                    // The trigger is removed whether or not spawnText succeeds; only success
                    // switches to screen 21.
                    if (GameState.spawnText(0, 2 + GameState.textBank, linkId, -1)) {
                        GameState.setScreen(21);
                    }
                    GameState.removeSprite(this);
                    return;
                }
                break;
            case 21:
                if (Actor.boundsOverlap(GameState.hero.bounds, bounds)) {
                    // Passes hitFlag as the last argument and always records attackVariant in
                    // GameState.dialogTarget before removal.
                    if (GameState.spawnText(2, 2 + GameState.textBank, linkId, hitFlag)) {
                        GameState.setScreen(21);
                    }
                    GameState.dialogTarget = attackVariant;
                    GameState.removeSprite(this);
                    return;
                }
                break;
            case 22:
                if (Actor.boundsOverlap(bounds, GameState.hero.bounds)) {
                    // A negative linkId stops sound; zero or more is passed to setScrollPos.
                    if (linkId < 0) {
                        GameState.stopSound();
                    } else {
                        GameState.setScrollPos(linkId);
                    }
                    GameState.removeSprite(this);
                    return;
                }
                break;
            case 23:
                // Needs no hero contact; every kind-9 actor in the first bossMaxHealth slots that
                // overlaps this zone has cannotAttack set, and nothing here clears it.
                for (int index = 0; index < GameState.bossMaxHealth; index++) {
                    if (GameState.actors[index].kind == 9 && Actor.boundsOverlap(GameState.actors[index].bounds, bounds)) {
                        GameState.actors[index].cannotAttack = true;
                    }
                }
                break;
            case 25:
                if (Actor.boundsOverlap(GameState.hero.bounds, bounds)) {
                    Actor other;
                    // Removes a linked kind-22 actor whose linkId is not 1; for linkId 10 to 13 it
                    // zeroes one camera limit only if that limit still equals the removed actor's
                    // bounds entry, pairing 10 with camMinX and bounds[0], 11 with camMaxY and
                    // bounds[2], 12 with camMinY and bounds[1], 13 with camMaxX and bounds[3].
                    if (attackVariant != -1 && (other = GameState.findSpriteByKind(attackVariant)) != null
                            && other.kind == 22 && other.linkId != 1) {
                        if (other.linkId == 10 && other.bounds[0] == GameState.camMinX) {
                            GameState.camMinX = 0;
                        }
                        if (other.linkId == 11 && other.bounds[2] == GameState.camMaxY) {
                            GameState.camMaxY = 0;
                        }
                        if (other.linkId == 12 && other.bounds[1] == GameState.camMinY) {
                            GameState.camMinY = 0;
                        }
                        if (other.linkId == 13 && other.bounds[3] == GameState.camMaxX) {
                            GameState.camMaxX = 0;
                        }
                        if (GameState.cameraLock != null) {
                            GameState.cameraLock = null;
                        }
                        GameState.removeSprite(other);
                    }
                    GameState.removeSprite(this);
                    return;
                }
                break;
            case 26:
                // Fires only with the hero in state 16 or 17 and GameState.rank below 2.
                if ((GameState.hero.state == 16 || GameState.hero.state == 17) && Actor.boundsOverlap(bounds, GameState.hero.bounds) && GameState.rank < 2) {
                    GameState.selectedLink = linkId;
                    GameState.setScreen(28);
                    GameState.removeSprite(this);
                    return;
                }
                break;
            case 27:
                break;
            case 28:
                if (Actor.boundsOverlap(bounds, GameState.hero.bounds)) {
                    // Runs every frame: inside, it copies deathTimer into fireState and has the
                    // hero spawn a child 40 units above this zone's top; outside, it resets
                    // fireState and clears the hero's link.
                    Actor.fireState = deathTimer;
                    GameState.hero.spawnChild(8, posX2, bounds[1] - 40);
                    return;
                }
                Actor.fireState = -1;
                GameState.hero.clearLinked();
                return;
            case 29:
                if (Actor.boundsOverlap(bounds, GameState.hero.bounds)) {
                    Actor.blockInput = true;
                    return;
                }
                break;
            case 30:
                if (Actor.boundsOverlap(bounds, GameState.hero.bounds)) {
                    Actor.blockInput = false;
                    return;
                }
                break;
            case 31: {
                Actor other = GameState.findSpriteByKind(attackVariant);
                // Fires if armed is set and the linked actor is kind 6, or the linked actor is
                // kind 9 in mode 2; deathTimer seconds become milliseconds, so 90 gives 90000 for
                // both deadline and randomSeed.
                if ((Actor.armed && other.kind == 6) || (other.mode == 2 && other.kind == 9)) {
                    GameState.cheatMode = true;
                    Actor.highScore = -1;
                    GameState.deadline = (long) (deathTimer * 1000);
                    GameState.randomSeed = deathTimer * 1000;
                    GameState.removeSprite(this);
                    return;
                }
                break;
            }
            case 32:
                // Acts on its first update with no contact test, giving the linked actor action 2.
                GameState.findSpriteByKind(attackVariant).setAction(2);
                GameState.removeSprite(this);
                break;
            case 33:
                if (GameState.cheatMode && Actor.boundsOverlap(bounds, GameState.hero.bounds)) {
                    // A negative highScore means state 31 just fired; the first contact pins this
                    // actor to camera offset (180, 60) and spawns type 12/11 at x 101 +
                    // deathTimer, so deathTimer 2 gives x 103.
                    if (Actor.highScore < 0) {
                        posX2 = GameState.cameraX + 240 - 60;
                        posY = GameState.cameraY + 60;
                        int spawnX = 101 + deathTimer;
                        int spawnY = 200;
                        int spawnType = 11;
                        spawn(12, 11, spawnX, 200);
                        GameState.registerSprite(Actor.player);
                    }
                    // Later contacts only replace highScore, which updateTouch adds to 101 to pick
                    // the action of a pinned overlay.
                    Actor.highScore = deathTimer;
                    GameState.removeSprite(this);
                    return;
                }
                break;
            case 34:
                if (Actor.boundsOverlap(bounds, GameState.hero.bounds)) {
                    // Ends the state-31 run: cheatMode off and deadline set to -1.
                    GameState.cheatMode = false;
                    GameState.deadline = -1L;
                    GameState.removeSprite(this);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scans GameState.actors and, for each overlapping actor, applies the first matching rule of
     * the chain; it returns true if any rule fired, and state-5 actors remove themselves on that
     * result.
     */
    private boolean interactNearby() {
        boolean result = false;

        for (int index = 0; index < GameState.bossMaxHealth; index++) {
            Actor other;
            // Empty slots and actors without bounds are skipped, so the chain only sees valid
            // rectangles.
            if ((other = GameState.actors[index]) != null && other.bounds != null && this.bounds != null
                    && Actor.boundsOverlap(other.bounds, this.bounds)) {
                // Rules on the other actor's own kind and state come first, so a kind-3 actor in
                // state 30 is handled before anything keyed on this actor's kind.
                if (other.kind == 3 && other.state == 30) {
                    other.setAction(36);
                    resolveCollisions(other.bounds, true);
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
                if (GameState.trackedActor != null && (GameState.trackedActor.flags & 128) == 0) {
                    // Addition binds before the shift, so this is next frame's whole-unit X: posX
                    // 2560 with velocityX 512 gives 12, while posX2 is still 10.
                    int px = GameState.trackedActor.posX + GameState.trackedActor.velocityX >> 8;
                    int py = GameState.trackedActor.fixedY + GameState.trackedActor.velocityY >> 8;
                    int x = GameState.trackedActor.posX2;
                    int y = GameState.trackedActor.posY;
                    int minX = hitBox[0];
                    int minY = hitBox[1];
                    int maxX = hitBox[2];
                    int maxY = hitBox[3];
                    int clipMaxX = maxX;
                    int clipMinY = minY;
                    int clipMinX = minX;
                    int clipY = y;
                    int clipX = x;
                    int clipPy = py;
                    int clipPx = px;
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
                        GameState.trackedActor.setAction(12);
                        GameState.trackedActor.frame = (Actor.aimAngle - 30 + 10) / 20;
                    }
                }

                // The result is unused here, and state 0 then runs the state 2 and 3 checks too.
                interactNearby();
                // falls through
            case 2:
            case 3:
                // Each frame of contact adds 6 to the shared frameCounter, capped at
                // GameState.baseSpeed.
                if (Actor.boundsOverlap(bounds, GameState.hero.bounds)) {
                    Actor.frameCounter += 6;
                    if (Actor.frameCounter > GameState.baseSpeed) {
                        Actor.frameCounter = GameState.baseSpeed;
                    }
                }

                if (state == 3) {
                    // Uses hitBox, not bounds: unless the hero is in state 54, rivals are stomped
                    // and the hero gets action 4 with this actor as source.
                    if (GameState.hero.state != 54 && Actor.boundsOverlap(hitBox, GameState.hero.bounds)) {
                        stompRivals();
                        GameState.hero.applyAction(4, 0, 0, this);
                    }

                    // A kind-17 actor in state 7 held by the hero and touching hitBox sends this
                    // actor to action 8.
                    if (GameState.hero.target != null && GameState.hero.target.kind == 17
                            && GameState.hero.target.state == 7 && Actor.boundsOverlap(hitBox, GameState.hero.target.bounds)) {
                        setAction(8);
                        return;
                    }
                }
                break;
            case 1:
                return;
            case 4:
                // On grab this actor starts falling with velocityY 2560 (10 units per frame) and
                // accel 512; a positive linkId also starts the session for that code and resets
                // the hero.
                if (canGrabPlayer() && Actor.boundsOverlap(GameState.hero.hitBox, bounds)) {
                    velocityY = 2560;
                    accel = 512;
                    flags |= 16;
                    setAction(5);
                    if (linkId > 0) {
                        GameState.startSession(GameState.indexOfCode(linkId));
                        GameState.hero.setAction(0);
                        return;
                    }
                }
                break;
            case 5:
                if (interactNearby()) {
                    GameState.removeSprite(this);
                    return;
                }

                // Tiles are 20 units: a tile value of 20 or more under the actor stops it,
                // snapping posY down to the tile edge, so 127 becomes 120.
                if (GameState.getTile(posX2 / 20, posY / 20) >= 20) {
                    velocityY = 0;
                    posY = posY / 20 * 20;
                    GameState.removeSprite(this);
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
            flipCount -= GameState.cosDegrees(heading >> 8) << 1;
            // A sign change of flipCount between before and after marks a swing turning point,
            // where a flashTimer 1 mount drops the hero facing the side heading is on.
            if (mode == 1 && bufferedActor == GameState.hero && flashTimer == 1 && prevFlipCount * flipCount < 0) {
                facingLeft = heading < 0;
                GameState.hero.dismount();
            }

            int oldGroundType = groundType;
            // Here groundType records which side of zero heading is on; each crossing takes an
            // eighth off flipCount, so 800 becomes 700.
            groundType = heading > 0 ? 1 : -1;
            if (oldGroundType != groundType) {
                flipCount -= flipCount >> 3;
            }
        }

        if (mode == 1) {
            Actor rider;
            // Steering runs only when this mount holds the hero and is not a flashTimer 1 mount;
            // rider.bufferedActor is then this mount.
            if (bufferedActor == GameState.hero && (rider = GameState.hero).bufferedActor.flashTimer != 1) {
                Actor mount = rider.bufferedActor;
                // A flashTimer 4 mount shortens the arm by one gear per frame with action 103 and
                // throws the rider off once gear is below 2.
                if (rider.bufferedActor.flashTimer == 4) {
                    if (mount.gear - 2 >= 0) {
                        --mount.gear;
                        rider.setAction(103);
                    } else {
                        rider.dismount();
                    }
                } else if (GameState.isPressed(65568)) {
                    rider.setAction(107);
                } else if (GameState.isHeldOnce(4112)) {
                    rider.facingLeft = true;
                } else if (GameState.isHeldOnce(8256)) {
                    rider.facingLeft = false;
                } else if (GameState.isPressed(2)) {
                    rider.facingLeft = true;
                    rider.dismount();
                } else if (GameState.isPressed(8)) {
                    rider.facingLeft = false;
                    rider.dismount();
                } else if (GameState.isPressed(8256)) {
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
                } else if (GameState.isPressed(4112)) {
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
                } else if (GameState.isPressed(16388)) {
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
                } else if (GameState.isPressed(33024)) {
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
                            if (rider.bufferedActor.flashTimer == 2) {
                                GameState.hero.clearLinked();
                            }

                            rider.bufferedActor.mode = 0;
                            rider.bufferedActor.bufferedActor = null;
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
                attachTo(bufferedActor);
                // flashTimer 2 mounts keep a hero child centered on the hero's height at its X,
                // creating it if absent.
                if (flashTimer == 2) {
                    if (GameState.hero.child == null) {
                        GameState.hero.createChild(12, 11, 11, 302);
                    }

                    GameState.hero.child.posY = (GameState.hero.bounds[1] + GameState.hero.bounds[3]) / 2;
                    GameState.hero.child.posX2 = GameState.hero.posX2;
                    GameState.hero.child.facingLeft = false;
                }
            }
        }

        // Capture needs the hero in a follow state, not on this mount, without mode bit 64, and
        // this mount free; gearResult -1 means out of reach.
        if (isFollowState(GameState.hero.state) && GameState.hero.bufferedActor != this
                && (GameState.hero.mode & 64) == 0 && mode == 0) {
            Actor rider = GameState.hero;
            Actor self = this;
            int gearResult;
            if (rider.fixedY < self.fixedY) {
                gearResult = -1;
            } else {
                // Reach is 2048 * halfSize, so halfSize 10 gives 80 units sideways and up to 144
                // units below the pivot; a hero above the pivot is never caught.
                int range = 2048 * self.halfSize;
                if (rider.posX > self.posX + range) {
                    gearResult = -1;
                } else if (rider.posX < self.posX - range) {
                    gearResult = -1;
                } else if (rider.fixedY > self.fixedY + range + 16384) {
                    gearResult = -1;
                } else {
                    // The hero's box is narrowed to a 24-unit strip on the side the mount faces.
                    int[] is = rider.computeBounds();
                    if (self.facingLeft) {
                        is[0] = (rider.posX >> 8) - 24;
                        is[2] = rider.posX >> 8;
                    } else {
                        is[0] = rider.posX >> 8;
                        is[2] = (rider.posX >> 8) + 24;
                    }

                    // The mount's bounds are rewritten to enclose its arm at the current gear and
                    // heading, padded by 4 units sideways.
                    int i2 = 2048 * self.gear;
                    int i3 = self.heading >> 8;
                    int i4 = i2 * GameState.cosDegrees(i3) >> 8;
                    int i5 = i2 * GameState.sinDegrees(i3) >> 8;
                    if (i4 > 0) {
                        self.bounds[0] = (self.posX >> 8) - 4;
                        self.bounds[2] = (self.posX + i4 >> 8) + 4;
                    } else {
                        self.bounds[0] = (self.posX + i4 >> 8) - 4;
                        self.bounds[2] = (self.posX >> 8) + 4;
                    }

                    self.bounds[1] = self.fixedY >> 8;
                    self.bounds[3] = (self.fixedY + i5 + range - i2) >> 8;
                    if (!Actor.boundsOverlap(is, self.bounds)) {
                        gearResult = -1;
                    } else {
                        // The hero's depth below the pivot, less 24 units, in 8-unit steps,
                        // clamped to 0 through halfSize - 2 and rounded down to even; 60 units
                        // below gives 9216 / 2048 = 4.
                        int gearStep = (rider.fixedY - self.fixedY - 6144) / 2048;
                        if (gearStep < 0) {
                            gearStep = 0;
                        }

                        if (gearStep > self.halfSize - 2) {
                            gearStep = self.halfSize - 2;
                        }

                        gearResult = gearStep < 0 ? -1 : gearStep & '\ufffe';
                    }
                }
            }

            int gearValue = gearResult;
            if (gearResult >= 0) {
                applyCommand(0);
                // Input is cleared so the press that caused capture does not also steer this
                // frame.
                GameState.clearInput();
                gear = gearValue;
                mode = 1;
                bufferedActor = GameState.hero;
                GameState.hero.bufferedActor = this;
                GameState.hero.actionCode = 101;
                if (GameState.hero.facingLeft) {
                    // The hero's facing gives the first kick of one degree and flipCount 512,
                    // quadrupled on flashTimer 1 mounts and dropped on flashTimer 4 mounts.
                    heading -= 256;
                    flipCount -= 512;
                } else {
                    heading += 256;
                    flipCount += 512;
                }

                if (flashTimer == 1) {
                    heading <<= 2;
                    flipCount <<= 2;
                } else if (flashTimer == 4) {
                    flipCount = 0;
                    heading = 0;
                }

                attachTo(GameState.hero);
                GameState.hero.mode |= 64;
                GameState.hero.setAction(102);
            }

            // While capture conditions hold, a flashTimer 4 mount regrows its gear one step per
            // frame up to params[0].
            if (flashTimer == 4 && gear < params[0]) {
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
        int dx = range * GameState.cosDegrees(angle) >> 8;
        int dy = range * GameState.sinDegrees(angle) >> 8;
        other.posX = posX + dx;
        // The actor's height in fixed units is added so its box hangs below the arm end.
        other.fixedY = fixedY + dy + (other.bounds[3] - other.bounds[1] << 8);
        other.posX2 = other.posX >> 8;
        other.posY = other.fixedY >> 8;
        // Velocities and accelerations are zeroed so the actor's own motion does not pull it off
        // the arm between frames.
        other.accel = 0;
        other.accelY = 0;
        other.velocityY = 0;
        other.velocityX = 0;
    }

    /**
     * Called on the rider, whose bufferedActor is the mount; most mounts throw the rider up with
     * action 47, while flashTimer 1 and 4 mounts use action 25 with a smaller push.
     */
    private void dismount() {
        if (bufferedActor.flashTimer != 1 && bufferedActor.flashTimer != 4) {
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
            if (bufferedActor.flashTimer == 4) {
                // flashTimer 4 mounts choose the exit side from params[1] rather than the rider's
                // facing.
                facingLeft = bufferedActor.params[1] != 0;
            }

            velocityX = facingLeft ? -2304 : 2304;
            velocityY = -2560;
        }

        if (bufferedActor.flashTimer == 2) {
            GameState.hero.clearLinked();
        }

        // Frees the mount for capture again and clears hero mode bit 64.
        bufferedActor.mode = 0;
        bufferedActor.bufferedActor = null;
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
        if (this == GameState.activeSprite && state >= 39 && state <= 68) {
            posX2 = GameState.cameraX + 120;
            posY = GameState.cameraY + 160 - 50;
            if (isLastFrame() && (state - 39) % 3 != 0) {
                GameState.activeSprite = null;
            }

        } else if (state == 32) {
            // On reaching cameraY + rank it holds there, raises a negative extraLives to 0, and is
            // removed once its animation ends.
            if (posY >= GameState.cameraY + rank) {
                if (Actor.extraLives < 0) {
                    Actor.extraLives = 0;
                }

                posY = GameState.cameraY + rank;
                if (isLastFrame()) {
                    GameState.removeSprite(this);
                }

            }
        } else {
            // Same camera offset (180, 60) that state 33 of reactToPlayer uses, replaying action
            // 101 + highScore when the animation ends.
            if (state >= 101 && state <= 104) {
                if (isLastFrame()) {
                    setAction(101 + Actor.highScore);
                }

                posX2 = GameState.cameraX + 240 - 60;
                posY = GameState.cameraY + 60;
            } else {
                if (bounds == null) {
                    return;
                }

                // linkId latches to 1 on first contact, so the marker is removed only after the
                // hero has touched it and then left.
                if (Actor.boundsOverlap(GameState.hero.bounds, bounds)) {
                    linkId = 1;
                }

                if (linkId == 1 && !Actor.boundsOverlap(GameState.hero.bounds, bounds)) {
                    GameState.removeSprite(this);
                }
            }

        }
    }

}
