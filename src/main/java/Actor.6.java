/**
 * An in-game object: the player, other characters and items.  A simple
 * state machine handles movement and responses to other objects.
 */
public final class Actor implements Entity
{
    /** Fixed-point x position (8 fractional bits). */
    public int                          posX;

    /** Fixed-point y position (8 fractional bits). */
    private int                         fixedY;

    public int                          flags;

    /**
     * Compared with 19 in landOnGround alongside state, so a landing that follows action 19 is
     * handled like one made during it; starting at -1 means no action matches before one has been
     * recorded.
     */
    private int                         previousAction = -1;

    /** The number of this actor's state/action. */
    public int                          state = -1;

    /** The number of the current animation frame. */
    public int                          frame;

    public int                          animTimer;

    /**
     * Read on the target in followTarget: a target in state 2 with variant 1 is treated like
     * states 3 and 21, pinning the rider at endX instead of sliding along a slope.
     */
    private int                         variant;

    /** Bounding box: left, top, right, bottom. */
    public int[]                        bounds;

    /** A bounding box. */
    public int[]                        hitBox;

    /** Another bounding box. */
    public int[]                        hitBox2;

    public TextRenderer                 sprite;

    /** Linked actors. */
    public Actor                        child;
    /**
     * The actor this one stands on; followTarget reads its bounds as a slope and its state each
     * step, and setStandingOn(null) detaches from it.
     */
    public Actor                        target;
    public Actor                        parent;

    /** X/Y velocity. */
    public int                          velocityX;
    /**
     * Like velocityX, 8 fractional bits, so 3*256 is three pixels.
     */
    private int                         velocityY;

    /**
     * Zeroed together with accel and both velocities whenever an action pins the actor in place.
     */
    private int                         accelY;
    private int                         accel;

    /** Pixel position. */
    public int                          posX2;
    /**
     * Pixel y, kept as fixedY >> 8 where both are set together.
     */
    public int                          posY;

    private boolean                     frozen = false;

    public boolean                      facingLeft;

    /** Actor kind or type. */
    public int                          kind;

    /**
     * Bit 8 selects action 142 instead of 0 when idle and blocks the forward action 16; values
     * above 2 on the main actor stop targeting; 0 allows the backward action 13.
     */
    public int                          mode;
    public int                          timer;
    public int                          counter;
    public int                          delay;

    /** Id of a linked actor. */
    public int                          linkId;

    /**
     * findTargets accepts a kind 9 actor only when this equals 2.
     */
    private int                         phase;

    /**
     * When true, landOnGround skips action 21 after falls of eight or more tiles.
     */
    public static boolean               cheatMode;

    private static boolean              armed = false;

    public static int[]                 sharedData;

    public static Actor                 leader;

    public static Actor                 player;

    public static Actor                 focus;

    private static int[]                actionKeys = {74, 75, 76, 65568, 65568};

    /** Cached tile values. */
    private static int                  bottomTile;
    /**
     * Tile value under the actor's feet; landOnGround uses it to decide whether to drop the
     * snapped position one more 20-pixel row.
     */
    private static int                  belowTile;
    /**
     * Read by handleAirInput: a value from 18 to 23 cuts the leftward action-16 speed to 2 pixels.
     */
    private static int                  leftClearance;
    /**
     * Same rule as leftClearance for rightward action 16.
     */
    private static int                  maxRightTile;

    /**
     * With no leader, a false value makes handleIdle knock the actor back and return false.
     */
    public static boolean               canBuild;

    private static boolean              hidden;
    private static boolean              paused;
    private static boolean              bounced;

    /**
     * Y from which a fall is measured; landOnGround divides (posY - fallStartY) by the 20-pixel
     * tile size to count rows fallen.
     */
    private static int                  fallStartY;

    /**
     * Once it reaches 8 in state 15, handleAirInput switches to action 14 and stops the actor.
     */
    private static int                  dashCount;

    /**
     * Reset at the start of every handleAirInput call; canMove and canClimb are cleared again by
     * handleIdle when the actor is knocked back or in state 4.
     */
    private static boolean              airAttack;
    private static boolean              canMove;
    /**
     * Set by handleIdle when it turns the actor around in state 0; they record the new facing.
     */
    private static boolean              turnedLeft;
    private static boolean              turnedRight;
    private static boolean              canClimb;
    private static boolean              dashing = false;

    /** 0 while the cursor moves toward its target, otherwise the direction. */
    private static int                  levelNumber;

    /** Fixed-point position of the camera cursor. */
    public static int                   cursorX;
    /**
     * Shares cursorX's rule: both are reset to 0 together to mark the cursor inactive, and
     * pursueTarget treats (0, 0) as a request to restart from this actor.
     */
    public static int                   cursorY;

    /**
     * Holds the destination pixel x and y picked by pursueTarget just before action 230.
     */
    private static int[]                shotCounts = new int[2];

    /** Start and current point of the aiming probe. */
    private static int                  probeStartX;
    /**
     * fireballCount and bulletCount are reused as the moving point of the aiming probe, in 8-bit
     * fixed point, starting at probeStartX and probeStartY.
     */
    private static int                  probeStartY;
    private static int                  fireballCount;
    private static int                  bulletCount;

    /** The actor currently targeted. */
    public static Actor                 currentPlayer = null;

    /** Actors under targeting consideration. */
    private static Actor[]              actorPool = new Actor[32];

    /** Current aiming angle in degrees, between 30 and 150. */
    private static int                  aimAngle = 90;

    /**
     * When zero or below, pursueTarget takes action 157 and releases the target instead of taking
     * action 156 and spawning a child.
     */
    public static int                   spriteCount;

    /**
     * In state 87, a true value turns direction presses into the slow action 177 at 5 pixels.
     */
    public static boolean               blockInput = false;

    /**
     * Cleared at the start of every handleAirInput call.
     */
    private Actor                       bufferedActor = null;

    /**
     * Swing speed factor: clamped to 4..16, then drifted one step per call toward 8..12;
     * handleInput multiplies it by 1706 to get the swing radius.
     */
    private int                         gear = 1;
    /**
     * Angular velocity of the swing, added twice to heading every call.
     */
    private int                         flipCount = 0;
    /**
     * Swing angle in degrees shifted left 8 bits, held between -60 and 60 degrees.
     */
    private int                         heading = 0;

    public static final int[]           delayTable;

    /**
     * 1 or 8 in the shown code: it picks which actors updateAiming may target and whether the
     * missile gets action 1 (spending cooldownA) or 7.
     */
    public static int                   levelTime;
    /**
     * Shots left while levelTime is 1; at zero updateAiming returns immediately.
     */
    public static int                   cooldownA;
    /**
     * Bit 1 enables the forward action 16 in handleAirInput.
     */
    public static int                   abilityFlags;

    /** Setup code for initializing one player character. */
    private void resetState()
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
        accel = 0;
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
        // outbound phase, levelNumber 0.
        if (cursorX == 0 && cursorY == 0)
        {
          levelNumber = 0;
          cursorX = cx;
          cursorY = cy;
        }

        int mcx, mcy;
        if (currentPlayer == null)
        {
          // With no target the cursor aims 7*256*20 = 35840, which is 140 pixels or seven 20-pixel
          // tiles, ahead in the facing direction.
          mcx = facingLeft ? cx - (7*256*20) : cx + (7*256*20);
          mcy = cy;
        }
        else
        {
          // Same centre formula as cx, applied to the target's bounds.
          mcx = currentPlayer.bounds[0] + currentPlayer.bounds[2] << 7;
          mcy = currentPlayer.bounds[1] + currentPlayer.bounds[3] << 7;
        }

        if (levelNumber == 0)
        {
            int distp;
            // A zero distance is handled apart so the division below never divides by zero;
            // otherwise the cursor steps 70 pixels (70*256) along the line to the target.
            if ((distp = Game.approxDistance(mcx - cursorX, mcy - cursorY)) == 0)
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
              // Nothing to act on: switch to the return phase, levelNumber 1, and stop.
              if (currentPlayer == null)
              {
                levelNumber = 1;
                return;
              }
              // A kind 3 target in state 8 sends this actor to a linked actor: linkId when this
              // actor is right of the target, alternateId otherwise, each only if the main actor
              // faces the target.
              if (currentPlayer.kind == 3 && currentPlayer.state == 8)
              {
                int dx = 0, dy = 0;
                cursorX = 0;
                cursorY = 0;
                if (posX2 > currentPlayer.posX2 && currentPlayer.linkId >= 0
                    && Game.mainActor.facesTarget(currentPlayer))
                {
                  dx = Game.findSpriteByKind(currentPlayer.linkId).posX2;
                  dy = Game.findSpriteByKind(currentPlayer.linkId).posY;
                  // Each axis moves 16 pixels toward the destination; the sign is chosen per axis,
                  // so the path is diagonal rather than aimed.
                  velocityX = posX2 < dx ? 16*256 : -(16*256);
                  velocityY = posY  < dy ? 16*256 : -(16*256);
                }
                else if (posX2 <= currentPlayer.posX2
                          && currentPlayer.alternateId >= 0
                          && Game.mainActor.facesTarget(currentPlayer))
                {
                  dx = Game.findSpriteByKind(currentPlayer.alternateId).posX2;
                  dy = Game.findSpriteByKind(currentPlayer.alternateId).posY;
                  velocityX = posX2 < dx ? 16*256 : -(16*256);
                  velocityY = posY  < dy ? 16*256 : -(16*256);
                }
                // dx and dy stay 0 when neither link was used, so a positive pair means a
                // destination was found; otherwise action 0 ends the pursuit.
                if (dx > 0 && dy > 0)
                {
                  shotCounts[0] = dx;
                  shotCounts[1] = dy;
                  setAction(230);
                  return;
                }
                setAction(0);
                return;
              }
              if (currentPlayer.kind == 17 && (target == null || target.state != 7))
              {
                // The branch runs while isSafeTickAlert(65568) is false and state is not 124;
                // failing either check takes the release path with actions 159 and 7.
                if (!isSafeTickAlert(65568) && this.state != 124)
                {
                  if (spriteCount <= 0)
                  {
                    setAction(157);
                    currentPlayer.setAction(5);
                    child = null;
                    currentPlayer = null;
                    cursorY = 0;
                    cursorX = 0;
                    return;
                  }
                  // Latches onto the target: action 156, target action 6, stand on it, and spawn a
                  // kind 8 child 40 pixels right at the top of this actor's bounds.
                  setAction(156);
                  currentPlayer.setAction(6);
                  setStandingOn(currentPlayer);
                  spawnChild(8, posX2 + 40, bounds[1]);
                  return;
                }
                setAction(159);
                currentPlayer.setAction(7);
                setStandingOn(currentPlayer);
                currentPlayer.child = null;
                currentPlayer = null;
                child = null;
                cursorY = 0;
                cursorX = 0;
                return;
              }
              // Same pattern as kind 17 with actions 34 and 31 on the target and the child spawned
              // 40 pixels above; the release path here leaves both child links untouched.
              if (currentPlayer.kind == 9)
              {
                if (!isSafeTickAlert(65568) && this.state != 124)
                {
                  if (spriteCount <= 0)
                  {
                    setAction(157);
                    currentPlayer.setAction(2);
                    child = null;
                    currentPlayer = null;
                    cursorY = 0;
                    cursorX = 0;
                    return;
                  }
                  setAction(156);
                  currentPlayer.setAction(34);
                  setStandingOn(currentPlayer);
                  spawnChild(8, posX2, bounds[1] - 40);
                  return;
                }
                setAction(130);
                currentPlayer.setAction(31);
                setStandingOn(currentPlayer);
                currentPlayer = null;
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
            if ((distp = Game.approxDistance(cursorX - cx, cursorY - cy)) == 0)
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
              currentPlayer = null;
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
          flipCount -= Game.cosDegrees(heading >> 8) << 1;
          // levelNumber is reused as the side of the swing, 1 or -1; crossing sides removes an
          // eighth of flipCount, so 800 becomes 700.
          int oldLevel = levelNumber;
          levelNumber = heading > 0 ? 1 : -1;
          if (oldLevel != levelNumber)
            flipCount -= flipCount >> 3;
          // The main actor faces the way the swing is moving.
          Game.mainActor.facingLeft = flipCount < 0;
        }

        // isHeldOnce on either direction mask only turns the actor; the jump and push checks below
        // are skipped on that call.
        if (Game.isHeldOnce(4112))
          facingLeft = true;
        else if (Game.isHeldOnce(8256))
          facingLeft = false;
        else
        {
          // Pressing 2 or 8 leaves the swing: action 47 with 9 pixels sideways and 10 pixels
          // upward speed, and the cursor and target are cleared.
          if (Game.isPressed(2))
          {
            facingLeft = true;
            setAction(47);
            velocityX = (facingLeft ? -9*256 : 9*256);
            velocityY = -10*256;
            cursorX = 0;
            cursorY = 0;
            currentPlayer = null;
            return;
          }
          if (Game.isPressed(8))
          {
            facingLeft = false;
            setAction(47);
            velocityX = (facingLeft ? -9*256 : 9*256);
            velocityY = -10*256;
            cursorX = 0;
            cursorY = 0;
            currentPlayer = null;
            return;
          }
          if (Game.isPressed(8256))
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
          else if (Game.isPressed(4112))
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
          else if (Game.isPressed(16388))
          {
            // These keys trim gear only within 8..12, so manual changes cannot leave that band.
            if (gear > 8)
              gear--;
          }
          else if (Game.isPressed(33024))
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

        Actor hero = Game.mainActor;
        // gear 8 gives 13648, about 53 pixels in fixed point, as the radius; heading >> 8 is the
        // angle in degrees.
        int velocity = gear * 1706,
            angle = heading >> 8,
            dx = velocity * Game.cosDegrees(angle) >> 8,
            dy = velocity * Game.sinDegrees(angle) >> 8;

        hero.posX = cursorX + dx;
        // Math.abs keeps the hero's y at or beyond the cursor's y on both sides of the swing.
        hero.fixedY = cursorY + Math.abs(dy);
        hero.posX2 = hero.posX >> 8;
        hero.posY = hero.fixedY >> 8;
        // The hero's own motion is zeroed so only the swing places it this frame.
        hero.accel = 0;
        hero.accelY = 0;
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

        int gpoint = 0;
        for (int j = 0; j < Game.actorCount; j++)
        {
          Actor isAround;
          // Kind 3 in state 8 within 280 units, or kind 17 in state 5 or 6, needs mode <= 2,
          // facing and this actor lower than it; kind 9 in state 2 or 3 needs phase 2, within 280
          // units and a vertical gap under two 20-pixel rows.
          if ((isAround = Game.actors[j]) != null
              && ((isAround.kind == 3 && isAround.state == 8
                      && Game.approxDistance(isAround.posX2 - Game.mainActor.posX2,
                                             isAround.posY - Game.mainActor.posY) < 280
                   || isAround.kind == 17 && (isAround.state == 5 || isAround.state == 6))
                  && Game.mainActor.mode <= 2 && Game.mainActor.facesTarget(isAround) && posY > isAround.posY
                  || isAround.kind == 9 && (isAround.state == 3 || isAround.state == 2)
                  && Math.abs(isAround.posY - Game.mainActor.posY) / 20 < 2
                  && Game.approxDistance(isAround.posX2 - Game.mainActor.posX2,
                                         isAround.posY - Game.mainActor.posY) < 280
                  && isAround.phase == 2)
              && Game.mainActor.facesTarget(isAround)
              && Game.mainActor.mode <= 2)
          {
            actorPool[gpoint++] = isAround;
          }
        }

        // The starting bound is the distance of a 240 by 274 pixel offset, the same span
        // updateAiming uses as the screen bounds.
        int bestDistance = Game.approxDistance(61440, 70144);
        for (int j = 0; j < 32 && actorPool[j] != null; j++)
        {
          actorPool[j].computeBounds();
          int dp;
          // A candidate wins when closer, or when it is not kind 3 while the current target is; it
          // must lie within 240 pixels, and a kind 3 candidate cannot replace a target of another
          // kind. currentPlayer is not cleared first, so an existing target can keep its place.
          if (((dp = Game.approxDistance((actorPool[j].bounds[0] + actorPool[j].bounds[2] << 7) - cx0,
                                         (actorPool[j].bounds[1] + actorPool[j].bounds[3] << 7) - cy0)) < bestDistance
                  || actorPool[j].kind != 3
                     && currentPlayer != null
                     && currentPlayer.kind == 3)
              && dp < 61440
              && (actorPool[j].kind != 3
                   || currentPlayer == null
                   || currentPlayer.kind == 3))
          {
            bestDistance = dp;
            focus = currentPlayer = actorPool[j];
          }
        }

        // A kind 17 pick is dropped unless the main actor's state passes isSafeState.
        if (currentPlayer != null && currentPlayer.kind == 17
            && !isSafeState(Game.mainActor.state))
        {
          currentPlayer = null;
          focus = null;
        }
    }

    /** Aims along the current angle and fires when the key is pressed. */
    private void updateAiming()
    {
        // Maps the angle to a frame: 30 gives 0, 90 gives 3, 150 gives 6.
        frame = (aimAngle - 30 + 10) / 20;
        // Aiming only runs while the missile has bit 0x80 set and, at levelTime 1, shots remain.
        if ((Game.missile.flags & 0x80) == 0
            || (levelTime == 1 && cooldownA <= 0))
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
          if (Game.isPressed(16388))
            aimAngle -= 5;
          else if (Game.isPressed(33024))
            aimAngle += 5;
          // Holding a direction key snaps the aim to 130 or 50 degrees, with the keys swapped by
          // facing.
          if (facingLeft)
          {
            if (Game.isPressed(128))
              aimAngle = 130;
            else if (Game.isPressed(2))
              aimAngle = 50;
          }
          else
          {
            if (Game.isPressed(512))
              aimAngle = 130;
            else if (Game.isPressed(8))
              aimAngle = 50;
          }
          if (aimAngle > 150)
            aimAngle = 150;
          if (aimAngle < 30)
            aimAngle = 30;
        }

        // Any previous target is released before the probe searches again, including a linked kind
        // 13 child.
        if (currentPlayer != null && currentPlayer.child != null
              && currentPlayer.child.kind == 13)
          currentPlayer.clearLinked();
        currentPlayer = null;

        int dx = hitBox[0] + hitBox[2] << 7;
        int dy = hitBox[1] + hitBox[3] << 7;

        {
          int fcx0 = dx, fcy0 = dy;
          Actor enem = this;

          int gpoint = 0;
          for (int j = 0; j < 32; j++)
            actorPool[j] = null;

          for (int j = 0; j < Game.actorCount; j++)
          {
            Actor aj;
            // At levelTime 1 a fixed list of kinds and kind/state pairs can be hit; at levelTime 8
            // only kind 3 in state 8; all must be on screen.
            if ((aj = Game.actors[j]) != null
                && Game.mainActor.mode <= 2
                && ((levelTime == 1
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
                    || (levelTime == 8 && aj.kind == 3 && aj.state == 8))
                && aj.isInView())
            {
              actorPool[gpoint++] = aj;
            }
          }

          probeStartX = fcx0;
          probeStartY = fcy0;

          fireballCount = probeStartX;
          bulletCount = probeStartY;

          // Each probe step is twice sinDegrees(90 - aimAngle) across, mirrored when facing left,
          // and minus twice cosDegrees(90 - aimAngle) down.
          int stepx = 2*Game.sinDegrees(90 - aimAngle) * (enem.facingLeft ? -1 : 1),
              stepy = -2*Game.cosDegrees(90 - aimAngle);
          // Tiles are 20 pixels; the tile is read at the start point and then only when the probe
          // enters a new cell.
          int lastGridX = (probeStartX >> 8) / 20,
              lastGridY = (probeStartY >> 8) / 20;
          for (;;)
          {
            int cax = (fireballCount >> 8) / 20,
                cay = (bulletCount >> 8) / 20;
            /* Stop at the screen boundary. */
            if (fireballCount < (Game.cameraX << 8)
                || fireballCount > (Game.cameraX + 240) << 8
                || bulletCount < (Game.cameraY << 8)
                || bulletCount > (Game.cameraY + 274) << 8)
              break;

            if (probeStartX == fireballCount && probeStartY == bulletCount)
            {
              // Tile values of 12 or more stop the probe.
              if (Game.getTile(cax, cay) >= 12)
                break; /* Touched a solid tile. */
            }
            else if (lastGridX != cax || lastGridY != cay)
            {
              if (Game.getTile(cax, cay) >= 12)
                break; /* Touched a solid tile. */
              lastGridX = cax;
              lastGridY = cay;
            }
            boolean broke = false;
            // The first pooled actor whose bounds contain the probe point becomes the target.
            for (int j = 0; j < 32 && actorPool[j] != null; j++)
            {
               Actor aj = actorPool[j];
               aj.computeBounds();
               if (pointInside(fireballCount >> 8, bulletCount >> 8, aj.bounds))
               {
                 focus = currentPlayer = aj;
                 broke = true;
                 break;
               }
            }
            if (broke) break;

            fireballCount += stepx;
            bulletCount += stepy;
          }
        }

        // Firing stops this actor, places the missile at the probe start and clears its 0x80 bit,
        // so later calls return early until that bit is set again.
        if (Game.isHeld(65568))
        {
          accel = 0;
          accelY = 0;
          velocityY = 0;
          velocityX = 0;

          setAction(state != 45
                    && state != 42
                    && state != 41 ? 116 : 46);
          Game.missile.facingLeft = facingLeft;
          Game.missile.posX = probeStartX;
          Game.missile.fixedY = probeStartY;
          Game.missile.posX2 = probeStartX >> 8;
          Game.missile.posY  = probeStartY >> 8;
          Game.missile.flags &= ~0x80;
          Game.missile.frame = (aimAngle - 30 + 10) / 20;
          focus = null;
          if (levelTime == 1)
          {
            Game.missile.setAction(1);
            cooldownA--;
            Game.needsRefresh = true;
          }
          else if (levelTime == 8)
            Game.missile.setAction(7);
          // The last shot of levelTime 1: applyCommand(0), then hand over to handleAirInput unless
          // in states 45 or 46, which take action 42.
          if (levelTime == 1 && cooldownA <= 0)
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

    private void landOnGround(boolean isSoundG)
    {
        // Snaps to the last pixel row above a tile boundary: bounds[3] 57 gives (58 / 20) * 20 - 1
        // = 39.
        posY = (((bounds[3] + 1) / 20) * 20);
        posY--;
        // If the tile below qualifies but the one under the feet does not, the snap moves down one
        // more 20-pixel row.
        if (isSoundG)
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
        // Landing with isSoundG stops the actor, sets counter to 18 and takes action 151.
        if (isSoundG)
        {
          accel = 0;
          accelY = 0;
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
            && !isSoundG
            && isBigJump
            && (posY - fallStartY) / 20 >= 8
            && !cheatMode)
        {
          applyAction(21, 0, 0, this);
        }
    }

    /** One step of moving along the actor this one stands on. */
    private void followTarget()
    {
        // On a state 2 target, pressing toward the opposite side detaches, turns around and takes
        // action 24.
        if (target.state == 2)
        {
          if (facingLeft && Game.isPressed(8))
          {
            setStandingOn((Actor) null);
            facingLeft = false;
            setAction(24);
          }
          else if (!facingLeft && Game.isPressed(2))
          {
            setStandingOn((Actor) null);
            facingLeft = true;
            setAction(24);
          }
        }
        // Detaching above clears target, so the step ends there.
        if (target == null)
          return;
        accel = 0;
        velocityY = 0;
        velocityX = 0;

        // s is 1 when the target's box centre lies right of its posX2: bounds 100..200 with posX2
        // 120 give centre 150, so the slope runs from 100 to 200 and the actor faces right.
        int s = target.bounds[0] + target.bounds[2] >> 1 > target.posX2 ? 1 : 0;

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

        posX2 += (velocityX >> 8);
        int vc = 0;
        // On a slope, reaching endX clamps there and sets vc; falling behind startX knocks the
        // actor back and detaches it.
        if (target.state != 3 && target.state != 21
            && (target.state != 2 || target.variant != 1))
        {
          if (s != 0)
          {
            if (posX2 >= endX)
            {
              vc = 1;
              posX2 = endX;
            }
            else if (posX2 < startX)
            {
              startKnockback(0);
              setStandingOn((Actor) null);
              return;
            }
          }
          else if (posX2 <= endX)
          {
            vc = 1;
            posX2 = endX;
          }
          else if (posX2 > startX)
          {
            startKnockback(0);
            setStandingOn((Actor) null);
            return;
          }
        }
        else
        {
          // Targets in states 3 or 21, or state 2 with variant 1, pin the actor at endX.
          velocityX = 0;
          posX2 = endX;
          vc = 1;
        }

        // In these states the actor walks at 4 pixels until it reaches the end, then takes action
        // 94 or 97 from the target's state.
        if (state == 96 || state == 97 || state == 94)
        {
          if (vc == 0)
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
            && (target.state != 2 || target.variant != 1))
        {
          /* Interpolate the height along the slope. */
          posY = ty1 - (((ty1 - ty0) * (s != 0 ? posX2 - startX : startX - posX2) << 8)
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
            child.posX2 = posX2 + (facingLeft ? 40 : -40);
            child.facingLeft = false;
            child.flags &= ~0x80;
            // The key mask is chosen by facing; pressing it drops the child, takes action 95 and
            // sets bit 0x40 on the target.
            if (facingLeft ? Game.isPressed(24652) : Game.isPressed(20502))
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
          if (vc != 0
              && state != 31
              && state != 94
              && Game.isPressed(65568))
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
    private boolean handleAirInput()
    {
        // Per-call flags start permissive; handleIdle may clear canMove and canClimb.
        bufferedActor = null;
        linkId = 0;
        airAttack = true;
        canMove = true;
        canClimb = true;

        // State 87 has its own movement: with blockInput the slow action 177 at 5 pixels,
        // otherwise action 36 at 5 pixels for holds under 4 frames that are not isHeldOnce, or
        // action 34 at 18 pixels; a press against the facing only turns.
        if (state == 87)
        {
          if (Game.isPressed(4112))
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
              setAction(Game.holdFrames < 4
                      && !Game.isHeldOnce(4112) ? 36 : 34);
              velocityX = isBlockedAhead() ?
                          0 : Game.holdFrames < 4 ? -5*256 : -18*256;
            }
            else
              facingLeft = true;
          }
          else if (Game.isPressed(8256))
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
              setAction(Game.holdFrames < 4
                       && !Game.isHeldOnce(8256) ? 36 : 34);
              velocityX = isBlockedAhead() ?
                          0 : Game.holdFrames < 4 ? 5*256 : 18*256;
            }
            else
              facingLeft = false;
          }
          // Unless 16388 is pressed, state 87 returns here; with no canBuild and no leader it
          // returns false without calling startKnockback.
          if (!Game.isPressed(16388))
          {
            if (!canBuild && leader == null)
              return false;
            return true;
          }
        }

        // The forward action 16 needs mode bit 8 clear, abilityFlags bit 1, and the forward key
        // both pressed and isHeldOnce; a clearance tile of 18 to 23 cuts the speed from 13 to 2
        // pixels.
        if ((mode & 8) == 0
            && (abilityFlags & 1) != 0
            && (facingLeft
              ? Game.isPressed(4112) && Game.isHeldOnce(4112)
              : Game.isPressed(8256) && Game.isHeldOnce(8256)))
        {
          setAction(16);
          if (facingLeft)
            velocityX = (leftClearance >= 18 && leftClearance <= 23) ? -2*256 : -13*256;
          else
            velocityX = (maxRightTile >= 18 && maxRightTile <= 23) ? 2*256 : 13*256;
          return true;
        }

        // Pressing the facing direction defers to computeSpeed; pressing the other way in mode 0
        // takes action 13 at 16 pixels without turning, while other modes only turn and fall
        // through to handleIdle.
        if (Game.isPressed(4112) && state != 174)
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
        else if (Game.isPressed(8256) && state != 174)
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

        // No canBuild and no leader knocks the actor back and blocks movement and climbing for
        // this call.
        if (!canBuild && leader == null)
        {
          startKnockback(0);
          canMove = false;
          canClimb = false;
          return false;
        }

        if (state == 87)
        {
          // Checks the tile one row above the top of the bounds, at their middle column.
          if (Game.getTile((bounds[0] + bounds[2]) / 2 / 20,
                           bounds[1] / 20 - 1) <= 12
              && Game.isPressed(16388))
          {
            setAction(88);
            Game.clearInput();
          }
        }
        else if (state == 4 && Game.isPressed(49412))
        {
          setAction(9);
          canMove = false;
        }
        else
        {
          // Priority order: key 33024 gives action 86, a low-valued tile above with items held
          // gives action 4, every 100th frame gives action 1, otherwise the idle action once
          // action 1 has finished.
          if (state != 4 && Game.isPressed(33024))
          {
            setAction(86);
          }
          else if (Game.getTile((bounds[0] + bounds[2]) / 2 / 20,
                                bounds[1] / 20 - 1) <= 12
                   && Game.itemCount > 0)
          {
            setAction(4);
          }
          else if (Game.frameCount % 100 == 0)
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
          canMove = false;

        // In state 0, holding the direction opposite the facing turns the actor and records which
        // way it turned.
        if (state == 0
            && (Game.isHeld(2) && !facingLeft
                || Game.isHeld(8) && facingLeft))
        {
          facingLeft = !facingLeft;
          turnedRight = !facingLeft;
          turnedLeft = facingLeft;
        }
        return true;
    }
}
