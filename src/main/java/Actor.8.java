/**
 * Drives two scripted multi-phase actors through integer state machines, one called per tick for
 * each actor. Each update recomputes bounds, makes the actor the static focus, then switches on
 * state, usually waiting for isLastFrame before calling setAction for the next phase. Positions
 * are kept both as 8.8 fixed-point values and as whole pixels, velocities are 8.8, and the tile
 * grid is read in 20-pixel cells. Spawned actors are configured through the static player field
 * after each spawnActor call and then registered with GameState.addSprite. Phases talk to the main
 * GameState.player through applyAction, setAction and the shared alertMeter.
 */
public final class Actor implements Entity {
    // fixed-point (8.8) position
    public int posX;
    /**
     * Whole-pixel x; spawns set posX to posX2 << 8 so the two stay in step.
     */
    public int posX2;
    /**
     * Fixed-point y, written as posY << 8 when an actor is spawned.
     */
    private int fixedY;
    public int posY;
    public int velocityX;
    private int velocityY;
    private int accel;
    private int accelY;
    /**
     * Starts at -1, which matches no case, so nothing runs until setAction gives a real state.
     */
    public int state = -1;
    public int animFrame;
    public Actor parent;
    public int bounds[];
    public Actor child;
    public int frame;
    public int kind;
    public int flags;
    public int health;
    public int linkId;
    public int counter;
    /**
     * Case 8 compares this with 7 to choose which x to steer toward.
     */
    private int previousAction = -1;
    public int actionCode;
    public Actor target;
    public int hitBox2[];
    public int hitBox[];
    public int blinkCount;
    /**
     * In updateState2 this is the linked sprite's x, the spot the actor walks back to. In
     * updateSecondaryState it is a mode flag: 1 after the drop in state 37, cleared to 0 once
     * state 25 repositions off-screen.
     */
    private int targetX;
    private int alternateId;
    /**
     * updateState2 counts the remaining charge passes in it (1 to 3). updateSecondaryState uses it
     * as a 0/1 phase flag that state 36 sets to 1.
     */
    private int hitFlag;
    private int flipCount;
    public int deltaX;
    private int attackVariant;
    public boolean facingLeft;
    public int rank;
    public TextRenderer sprite;
    public static int[] sharedData;
    public static Actor player;
    public static Actor focus;
    private boolean active;
    public static boolean canBuild;
    private static boolean frozen = false;
    /**
     * Player y latched once in updateSecondaryState and restored to posY when state 37 ends.
     */
    private int heading;
    /**
     * Shared by every actor and also reset from state 18, so only one struggle can use it at a
     * time.
     */
    public static int alertMeter;


    // Raises the meter while the given input is held during player states 137, 122 or 156;
    // returns true once it reaches 40.
    private static boolean tickAlert(int mask) {
        // Any other player state clears the meter. State 19 then sees 0 on its next tick and runs
        // its release branch.
        if (GameState.player.state != 137 && GameState.player.state != 122 && GameState.player.state != 156) {
            alertMeter = 0;
            return false;
        }
        if (GameState.isHeld(mask)) {
            // Example: in state 137, 5 held ticks take the meter from 0 to 40. In 156 with no
            // target it takes 8 ticks. From the 20 set in state 18, 3 ticks of 8 reach 44 and
            // return true.
            alertMeter += GameState.player.state == 156 && GameState.player.target == null ? 5 : 8;
        } else {
            --alertMeter;
        }
        if (alertMeter < 0) {
            alertMeter = 0;
        }
        return alertMeter >= 40;
    }


    /**
     * Ensures a child exists and keeps it at the given spot and facing. The child is read right
     * after replaceState, so that call must leave child non-null.
     */
    private void spawnChild(int anim, boolean facing, int x, int y) {
        if (child == null) {
            replaceState(7, 6, anim, actionCode - 1);
        }
        child.facingLeft = facing;
        child.posX2 = x;
        child.posY = y;
    }

    private void updateState2() {
        // The target is resolved lazily from linkId. The line after setStandingOn reads target, so
        // that call must leave it set. An actor with linkId -1 and no target never updates.
        if (target == null) {
            if (linkId == -1) return;
            setStandingOn(GameState.findSpriteByKind(linkId));
            targetX = target.posX2;
        }
        computeBounds();
        focus = this;
        switch (state) {
            case 1: {
                if (!facesTarget(GameState.player)) facingLeft = !facingLeft;
                stepAnimation();
                // Waits out counter (25 from state 3). Health of exactly 900 keeps the actor in
                // this idle state indefinitely.
                if (counter-- > 0 || health == 900) break;
                facingLeft = targetX < posX2;
                setAction(4);
                break;
            }
            case 2: {
                alternateId = health;
                if (!isLastFrame()) break;
                // Health under 90 starts the struggle with the player (18) instead of another
                // walk. The player is turned to face this actor.
                if (health < 90) {
                    if (!facesTarget(GameState.player)) facingLeft = !facingLeft;
                    GameState.player.facingLeft = !facingLeft;
                    setAction(18);
                    break;
                }
                facingLeft = targetX < posX2;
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
                // from targetX. Example: posX2 100, target 105: |108-105| = 3 <= 5, so it keeps
                // going. At 104, |112-105| = 7 > 1, so it snaps to 105.
                if (Math.abs(posX2 + (velocityX >> 8) - targetX) <= Math.abs(posX2 - targetX)) break;
                posX2 = targetX;
                int x = posX2;
                boolean dir = facingLeft;
                posX2 = x;
                posY -= 120;
                setAction(5);
                break;
            }
            case 5: {
                accel = accelY = velocityY = velocityX = 0;
                if (!isLastFrame()) break;
                posX2 += facingLeft ? -90 : 90;
                posY = posY;
                counter = 15;
                // Number of charge passes. Each end of state 6/7 decrements it, and reaching 0
                // leads to the leap in state 8.
                hitFlag = GameState.randomRange(1, 3);
                // Below 450 health the charge uses state 7 with a child effect (anim 8) that
                // follows the actor.
                setAction(health < 450 ? 7 : 6);
                if (state == 7) spawnChild(8, facingLeft, posX2, posY);
                break;
            }
            case 7:
            case 6: {
                accel = accelY = velocityY = velocityX = 0;
                if (facingLeft) {
                    // Pushes 10 px per tick while the tile at the leading edge, one row of
                    // 20-pixel cells, reads below 12.
                    if (GameState.getTile(bounds[0] / 20, posY / 20) < 12) posX2 -= 10;
                } else if (GameState.getTile(bounds[2] / 20, posY / 20) < 12) posX2 += 10;
                if (counter-- > 0) break;
                child = null;
                if (--hitFlag == 0) {
                    facingLeft = !facingLeft;
                    setAction(8);
                } else {
                    // Shifts back 90 px and enters state 9, which flips facing and steps 90 px the
                    // other way before charging again.
                    posX2 += facingLeft ? 90 : -90;
                    posY = posY;
                    counter = 15;
                    setAction(9);
                }
                break;
            }
            case 8: {
                accel = 1536;
                // Launch happens once, on frame 1 at animFrame 0: 3328 >> 8 = 13 px sideways and
                // -4352 >> 8 = -17 px vertically.
                if (frame == 1 && animFrame == 0) {
                    velocityX = facingLeft ? -3328 : 3328;
                    velocityY = -4352;
                }
                int _targetX = previousAction == 7 ? target.posX2 : GameState.player.posX2;
                // Horizontal speed is dropped when the next step would overshoot the chosen x, so
                // the leap stops over that point instead of passing it.
                if (Math.abs(posX2 + (velocityX >> 8) - _targetX) > Math.abs(posX2 - _targetX)) velocityX = 0;
                if (!isLastFrame()) break;
                setAction(health < 450 ? 11 : 10);
                if (state == 11) spawnChild(9, facingLeft, posX2, posY);
                break;
            }
            case 9: {
                accel = accelY = velocityY = velocityX = 0;
                if (!isLastFrame()) break;
                facingLeft = !facingLeft;
                posX2 += facingLeft ? -90 : 90;
                posY = posY;
                setAction(health < 450 ? 7 : 6);
                if (state == 7) spawnChild(8, facingLeft, posX2, posY);
                break;
            }
            case 11: {
                // Keeps the child on the actor, then continues into the case 10 code, where state
                // is still 11.
                spawnChild(9, facingLeft, posX2, posY);
            }
            case 10: {
                accel = 1536;
                int _targetX = state == 11 ? target.posX2 : GameState.player.posX2;
                if (Math.abs(posX2 + (velocityX >> 8) - _targetX) > Math.abs(posX2 - _targetX)) velocityX = 0;
                // Contact while airborne hits the player with action 4.
                if (boundsOverlap(GameState.player.bounds, bounds)) GameState.player.applyAction(4, 0, 0, this);
                if (player != null) {
                    player.posX2 = posX2;
                    player.posY = posY;
                }
                // Landing looks at the cell at posY and the two below it. Example: posY 57 (row 2)
                // is clear and row 3 is solid, so 57 + 20 = 77 becomes 77 / 20 * 20 + 1 = 61.
                if (GameState.getTile(posX2 / 20, posY / 20) >= 18 || GameState.getTile(posX2 / 20, posY / 20 + 1) >= 18 || GameState.getTile(posX2 / 20, posY / 20 + 2) >= 18) {
                    if (GameState.getTile(posX2 / 20, posY / 20) < 18) {
                        if (GameState.getTile(posX2 / 20, posY / 20 + 1) >= 18) {
                            posY += 20;
                        } else if (GameState.getTile(posX2 / 20, posY / 20 + 2) >= 18) {
                            posY += 40;
                        }
                    }
                    posY = posY / 20 * 20 + 1;
                    accel = accelY = velocityY = velocityX = 0;
                    // A landing from state 11 spawns two actors at the landing point facing
                    // opposite ways, each fully reset and registered.
                    if (state == 11) {
                        child = null;
                        spawnActor(7, 6, 10, 201);
                        player.facingLeft = false;
                        player.posX = posX2 << 8;
                        player.fixedY = posY << 8;
                        player.posX2 = posX2;
                        player.posY = posY;
                        player.accel = 0;
                        player.velocityY = 0;
                        player.accelY = 0;
                        player.velocityX = 0;
                        player.computeBounds();
                        GameState.addSprite(player);
                        spawnActor(7, 6, 10, 201);
                        player.facingLeft = true;
                        player.posX = posX2 << 8;
                        player.fixedY = posY << 8;
                        player.posX2 = posX2;
                        player.posY = posY;
                        player.accel = 0;
                        player.velocityY = 0;
                        player.accelY = 0;
                        player.velocityX = 0;
                        player.computeBounds();
                        GameState.addSprite(player);
                    }
                    setAction(14);
                    break;
                }
                break;
            }
            case 14: {
                stepAnimation();
                if (!isLastFrame()) break;
                facingLeft = targetX < posX2;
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
                spawnActor(13, 12, 11, 201);
                player.facingLeft = false;
                // Mirrors the player's offset about this actor. Example: actor at 200, player at
                // 150 gives 250.
                player.posX2 = posX2 + (posX2 - GameState.player.posX2);
                player.posY = posY - 40;
                player.accel = player.accelY = player.velocityY = player.velocityX = 0;
                player.computeBounds();
                GameState.addSprite(player);
                break;
            }
            case 18: {
                if (!isLastFrame()) break;
                setAction(19);
                if (!GameState.player.facesTarget(this)) GameState.player.facingLeft = !GameState.player.facingLeft;
                GameState.player.setAction(156);
                // Freezes the player: all three motion values are zeroed.
                GameState.player.accelY = (GameState.player.velocityX = GameState.player.velocityY = GameState.player.accelY = 0);
                startEffect(17, 35);
                alertMeter = 20;
                break;
            }
            case 19: {
                // A meter that has drained to 0 pulls the player toward the actor at 16 px per
                // tick. Contact ends the hold with state 21 and player action 4.
                if (alertMeter == 0) {
                    if (child != null) clearLinked();
                    GameState.player.velocityX = posX2 > GameState.player.posX2 ? 4096 : -4096;
                    if (boundsOverlap(bounds, GameState.player.bounds)) {
                        setAction(21);
                        GameState.player.applyAction(4, 0, 0, this);
                        GameState.player.accelY = (GameState.player.velocityX = GameState.player.velocityY = GameState.player.accelY = 0);
                    }
                } else if (tickAlert(65568)) {
                    setAction(20);
                }
                break;
            }
            case 20: {
                if (child != null) clearLinked();
                // Moves toward the player at 16 px per tick. On contact the actor goes to state
                // 16, which zeroes health, and the player gets action 53.
                velocityX = posX2 > GameState.player.posX2 ? -4096 : 4096;
                if (boundsOverlap(bounds, GameState.player.bounds)) {
                    velocityX = 0;
                    setAction(16);
                    GameState.player.setAction(53);
                }
                break;
            }
            case 21: {
                if (!isLastFrame()) break;
                facingLeft = targetX < posX2;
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
        if (heading == 0 && canBuild) heading = GameState.player.posY;
        boolean canJump = false;
        // Scans kind-4 actors that overlap this one. It records whether any of them sticks past
        // this actor's edge (canJump) and catches a kind-4 actor in state 38 as a trigger.
        for (int i = 0; i < GameState.actorBCount; ++i) {
            if (GameState.actorsB[i].kind != 4 || !boundsOverlap(GameState.actorsB[i].bounds, bounds)) continue;
            if (GameState.actorsB[i].state == 38 && state != 37) {
                // Saves the current y so state 25 can restore it after the drop.
                blinkCount = posY;
                setAction(37);
                velocityY = 2560;
                accel = 1536;
                accelY = velocityX = 0;
                continue;
            }
            if (GameState.actorsB[i].state == 38) continue;
            // Skips unless, facing left, the other right edge lies beyond ours, or, facing right,
            // the other left edge lies before ours.
            if (!facingLeft || bounds[2] >= GameState.actorsB[i].bounds[2]) if (facingLeft || bounds[0] <= GameState.actorsB[i].bounds[0]) continue;
            canJump = true;
        }
        switch (state) {
            case 24: {
                if (targetX == 0) {
                    setAction(33);
                    break;
                }
                if (!facesTarget(GameState.player)) facingLeft = !facingLeft;
                stepAnimation();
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
                // toward cameraX + 120. It also leaves the targetX = 1 mode.
                if (targetX == 1 && !isInView()) {
                    posY = blinkCount;
                    if (posX2 <= GameState.cameraX + 120) {
                        facingLeft = false;
                    } else {
                        facingLeft = true;
                    }
                    targetX = 0;
                    alternateId = health;
                    if (hitFlag == 1) flipCount = 0;
                    break;
                }
                if (targetX == 0 && canJump && isInView() && hitFlag == 0) {
                    facingLeft = !facingLeft;
                    velocityX = 0;
                    setAction(36);
                    break;
                }
                // In phase 1, with no attack in progress, the actor stops within 8 px of cameraX +
                // 120 to attack (state 34).
                if (targetX == 0 && hitFlag == 1 && attackVariant == 0 && posX2 >= GameState.cameraX + 120 - 8 && posX2 <= GameState.cameraX + 120 + 8) {
                    velocityX = 0;
                    setAction(34);
                    break;
                }
                if (targetX != 0 || hitFlag != 1 || attackVariant == 0) break;
                // After an attack, tile value 20 one row above the bottom at the leading edge
                // makes it turn (state 36) and resets attackVariant.
                if (!facingLeft || GameState.getTile(bounds[0] / 20, bounds[3] / 20 - 1) != 20) {
                    if (facingLeft) break;
                    if (GameState.getTile(bounds[2] / 20, bounds[3] / 20 - 1) != 20) break;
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
                    Actor temp;
                    if (linkId != -1 && (temp = GameState.findSpriteByKind(linkId)) != null) {
                        temp.setAction(0);
                        temp.actionCode = 200;
                        temp.facingLeft = false;
                        temp.posX2 = posX2;
                        temp.posY = posY - 27;
                        temp.accel = temp.velocityY = temp.accelY = temp.velocityX = 0;
                    }
                    spawnActor(12, 11, 28, 201);
                    player.facingLeft = true;
                    player.posX = GameState.player.posX2 << 8;
                    player.fixedY = GameState.player.posY - 80 << 8;
                    player.posX2 = GameState.player.posX2;
                    player.posY = GameState.player.posY - 80;
                    player.accel = player.velocityY = player.accelY = player.velocityX = 0;
                    GameState.addSprite(player);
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
                stepAnimation();
                if (child == null) replaceState(7, 6, state == 29 ? 18 : 19, actionCode - 1);
                child.facingLeft = facingLeft;
                child.posX2 = posX2;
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
                spawnActor(13, 12, 23, 201);
                player.facingLeft = facingLeft;
                // The spawn starts at hitBox's first two entries with 12 px per tick of horizontal
                // speed in the facing direction.
                player.posX = hitBox[0] << 8;
                player.fixedY = hitBox[1] << 8;
                player.posX2 = hitBox[0];
                player.posY = hitBox[1];
                player.accel = player.accelY = player.velocityY = 0;
                player.velocityX = player.facingLeft ? -3072 : 3072;
                player.computeBounds();
                GameState.addSprite(player);
                break;
            }
            case 33: {
                velocityX = facingLeft ? -2304 : 2304;
                if (facingLeft && GameState.getTile(bounds[0] / 20, bounds[3] / 20 - 1) == 20 || !facingLeft && GameState.getTile(bounds[2] / 20, bounds[3] / 20 - 1) == 20) {
                    setAction(36);
                    velocityX = 0;
                }
                // Drops a spawn every 6th global frame while walking, with a downward speed of 14
                // px per tick.
                if (GameState.frameCount % 6 != 0) break;
                spawnActor(13, 12, 22, 201);
                player.facingLeft = false;
                player.posX = hitBox[0] << 8;
                player.fixedY = hitBox[1] << 8;
                player.posX2 = hitBox[0];
                player.posY = hitBox[1];
                player.accel = player.accelY = player.velocityX = 0;
                player.velocityY = 3584;
                player.computeBounds();
                GameState.addSprite(player);
                break;
            }
            case 34: {
                if (child == null) replaceState(7, 6, 17, actionCode - 1);
                child.facingLeft = facingLeft;
                child.posX2 = posX2;
                child.posY = posY;
                if (!isLastFrame()) break;
                setAction(35);
                break;
            }
            case 35: {
                if (!isLastFrame()) break;
                spawnActor(13, 12, 24, 201);
                player.facingLeft = false;
                player.posX = hitBox[0] << 8;
                player.fixedY = hitBox[1] << 8;
                player.posX2 = hitBox[0];
                player.posY = hitBox[1];
                player.accel = player.accelY = player.velocityX = 0;
                player.velocityY = 3584;
                player.computeBounds();
                GameState.addSprite(player);
                ++attackVariant;
                // Repeats state 34 until attackVariant reaches 2, or 3 below 300 health.
                // attackVariant is not reset here, so state 25 then takes its wall-turn branch.
                if (attackVariant < 2 + (health < 300 ? 1 : 0)) {
                    setAction(34);
                    break;
                }
                if (GameState.randomRange(0, 100) < 50) {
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
                if (GameState.getTile(bounds[2] / 20, bounds[3] / 20) != 20 || bounds[3] <= GameState.player.bounds[1] || bounds[3] <= GameState.cameraY + 240)
                    break;
                setAction(38);
                velocityY = accel = 0;
                posY = heading;
                targetX = 1;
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

}
