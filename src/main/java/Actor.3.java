/*
 * Actor is one game object that is both drawn and driven by events. Each frame tick() draws it
 * relative to the camera and then advances its animation. The drawing varies by kind and state: a
 * segmented chain, a rotated sprite, aim lines and guide paths. applyAction() dispatches numbered
 * events, many of which depend on Game.hero's state, and sets the actor's action, facing, velocity
 * and position. spawn() and replaceState() build linked child actors through the static player
 * slot. Actors share static state with each other and with Game: sharedData, the camera, the aim
 * angle and the path endpoints.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements Entity {

    public int           posX;             // x position (8.8 fixed-point)
    private int          fixedY;           // y position (8.8 fixed-point)
    /**
     * Bit 128 suppresses the sprite drawing in tick(), and kind 8 sets bit 16 while in state 27.
     */
    public int           flags;
    /**
     * Starts at -1, so a new actor matches none of the state cases until an action is set.
     */
    public int           state   = -1;
    public int           frame;
    public int[]         bounds;
    public int[]         hitBox;
    public int[]         hitBox2;
    private      boolean dirty;
    public       TextRenderer animation;
    public       Actor   child;
    public       Actor   target;
    public       Actor   parent;
    public       int     velocityX;
    private      int     velocityY;
    private      int     accel;
    /**
     * Pixel position, unlike the 8.8 posX/fixedY pair: applyAction divides it by 20 to get tile
     * columns, and tick shifts it left by 8 before passing it to paintPath.
     */
    public       int     posX2;
    public       int     posY;
    private      boolean active = false;
    private static boolean cheatEnabled = false;
    public       int     distance  = 10;
    public       boolean facingLeft;
    public       int     deltaX;
    public       int     kind;
    private      int     deathTimer;
    public       int     waitTimer;
    public       int     mode;
    public       int     health;
    public       int     rank;
    private      int     hitFlag;
    /**
     * Only index 1 is used here; hits and falls subtract from it and it is clamped at 0 after a
     * fall.
     */
    public static int[]         sharedData;
    /**
     * Hand-off slot: spawn() leaves the new actor here, and replaceState() moves it into child and
     * clears the slot, so a caller of spawn() must take it before the next spawn overwrites it.
     */
    public static Actor         player;
    public static Graphics      canvas;
    private int jumpTimer = 0;
    private static int  fallStartY;
    private static int  idleCounter = 0;
    private static boolean bossDefeated = false;
    private static boolean climbing     = false;
    public static int  coinCount;
    public static int  keyCount;
    /**
     * Start point of the guide path in 8.8 units; drawing shifts these values right by 8 to get
     * pixels.
     */
    private static int  probeStartX;
    private static int  probeStartY;
    private static int  fireballCount;
    private static int  bulletCount;
    public static Actor  currentPlayer = null;
    private static Actor[] actorPool = new Actor[32];
    /**
     * Aim direction in whole degrees. Kind 13 maps it to a path frame, and kind 0 in state 115
     * maps it to its animation frame.
     */
    private static int  aimAngle = 90;

    private Actor bufferedActor = null;
    /**
     * When hitFlag is 4 and bufferedActor is the hero, gear - 1 segments are drawn instead of
     * halfSize - 1, so the default of 1 draws none.
     */
    private int     gear      = 1;
    private int     halfSize  = 10;
    /**
     * Angle in 8.8 fixed point: its upper bits go to cosDegrees/sinDegrees, and the full value
     * selects chain and rotation frames.
     */
    private int     heading   = 0;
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
            Game.cameraX = Game.cameraX;
            // The camera is raised by 46 pixels for all drawing in this block and restored by the
            // matching +46 at the end, so every early path must fall through to that restore.
            Game.cameraY = Game.cameraY - 46;

            if (kind == 11)
            {
                Graphics gfx = canvas;
                Actor self = this;

                final int screenX = 0 + (self.posX >> 8) - Game.cameraX;
                final int screenY = 0 + (self.fixedY >> 8) - Game.cameraY;
                final int angle = self.heading;
                // Per-segment step in 8.8 units along the heading; segX/segY are accumulated in
                // the same units and shifted right by 8 when drawn.
                int stepX = 2048 * Game.cosDegrees(angle >> 8) >> 8;
                int stepY = 2048 * Game.sinDegrees(angle >> 8) >> 8;
                // Picks one of the 22.5-degree frame buckets, since 5760 is 22.5 * 256; adding
                // 2880, half a bucket, rounds to the nearest one. Heading 0 gives 25920 / 5760 =
                // 4.
                int segmentFrame = (angle + 23040 + 2880) / 5760;
                // With the default halfSize of 10 this draws 9 segments after the anchor frame 9.
                int segments = self.halfSize - 1;
                int startX = screenX << 8;
                int startY = screenY << 8;

                if (self.hitFlag == 4 && self.bufferedActor == Game.hero)
                    segments = self.gear - 1;

                self.animation.drawFrame(gfx, 9, screenX, screenY, self.flags, 0, 0);

                // segments are laid out along the heading, starting below the anchor
                for (int i = 1, segX = startX, segY = startY + 2048; i <= segments; i++)
                {
                    self.animation.drawFrame(gfx, segmentFrame, segX >> 8, segY >> 8, 0, 0,0);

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
                    animation.setFrame(rank);
                }

                if (kind == 9)
                {
                    animation.setFrame(0);
                }

                if (kind == 7)
                {
                    // Frame 1 is shown only while this actor is the hero's child and is in state
                    // 20.
                    if (this == Game.hero.child && state == 20)
                    {
                        animation.setFrame(1);
                    }
                    else
                    {
                        animation.setFrame(0);
                    }
                }

                if ((flags & 128) == 0)
                {
                    if (kind != 0 || state != 126)
                    {
                        if (kind == 0 && state == 230)
                        {
                            // The aim lines are drawn only when currentPlayer is on the side this
                            // actor faces: ahead on the left when facingLeft, or on the right
                            // otherwise.
                            if (currentPlayer != null && (facingLeft && posX2 > currentPlayer.posX2 || !facingLeft && posX2 < currentPlayer.posX2))
                            {
                                Graphics gfx = canvas;
                                Actor self = this;

                                if (currentPlayer != null)
                                {
                                    int[] box    = self.computeBounds();
                                    int   width  = box[2] - box[0];
                                    int   height = box[3] - box[1];

                                    gfx.setColor(16711680);
                                    // The red (0xFF0000) line starts one bounding-box width ahead
                                    // and one height above the actor. The second line is offset by
                                    // one pixel to make it two pixels thick.
                                    gfx.drawLine(self.posX2 - Game.cameraX + (self.facingLeft ? -width : width), self.posY - Game.cameraY - height, currentPlayer.posX2 - Game.cameraX, currentPlayer.posY - Game.cameraY);
                                    gfx.drawLine(self.posX2 - Game.cameraX + (self.facingLeft ? -width : width), self.posY - Game.cameraY - height - 1, currentPlayer.posX2 - Game.cameraX, currentPlayer.posY - Game.cameraY - 1);
                                }
                            }

                            drawSprite(Game.cameraX, Game.cameraY);
                        }
                        else
                        {
                            drawSprite(Game.cameraX, Game.cameraY);
                        }
                    }
                    else
                    {
                        Graphics gfx = canvas;
                        Actor self = this;
                        // Negating the heading when facing left mirrors the rotation frame choice.
                        int signedHeading = self.heading * (self.facingLeft ? -1 : 1);
                        // Rounds to the nearest 20-degree bucket (5120 = 20 * 256, 2560 is half).
                        // Adding 412 skips to where the rotation frames start in the sprite.
                        int rotationFrame = (signedHeading + 23040 + 2560) / 5120;

                        self.animation.drawFrame(gfx, rotationFrame + 412, 0 + (self.posX >> 8) - Game.cameraX, 0 + (self.fixedY >> 8) - Game.cameraY, self.flags, 0, 0);
                    }
                }
            }

            if (kind == 0 && state == 115 && Game.screenId != 16)
            {
                // The path ends at fireballCount/bulletCount, which are used here as 8.8
                // coordinates. The marker frame alternates between 0 and 1 every two frames,
                // because frameCount % 4 >> 1 runs 0, 0, 1, 1.
                paintPath(canvas, Game.sprites[12], 2, probeStartX, probeStartY, fireballCount, bulletCount);
                Game.sprites[12].drawAnimationFrame(canvas, 2, Game.frameCount % 4 >> 1, (fireballCount >> 8) - Game.cameraX, (bulletCount >> 8) - Game.cameraY, 0, 0, 0);
            }
            else if (kind == 0 && (coinCount != 0 || keyCount != 0) && (state == 122 || state == 123 || state == 124 || state == 125 || state == 126))
            {
                computeBounds();
                // (hitBox[0] + hitBox[2]) << 7 is the box midpoint in 8.8, because + binds tighter
                // than <<. For x 10 to 30, 40 << 7 = 5120, which is 20 pixels.
                paintPath(canvas, Game.sprites[12], 20, hitBox[0] + hitBox[2] << 7, hitBox[1] + hitBox[3] << 7, coinCount, keyCount);
            }
            else if (kind == 16 && (state == 19 || state == 20 || state == 22))
            {
                computeBounds();
                Game.hero.computeBounds();
                paintPath(canvas, Game.sprites[12], 20, hitBox[0] + hitBox[2] << 7, hitBox[1] + hitBox[3] << 7, Game.hero.hitBox[0] + Game.hero.hitBox[2] << 7, Game.hero.hitBox[1] + Game.hero.hitBox[3] << 7);
            }
            else if (kind == 0 && target != null && (state == 130 || state == 156))
            {
                computeBounds();
                paintPath(canvas, Game.sprites[12], 20, hitBox[0] + hitBox[2] << 7, hitBox[1] + hitBox[3] << 7, target.bounds[0] + target.bounds[2] << 7, target.bounds[1] + target.bounds[3] << 7);
            }
            else if (kind == 13 && state == 7)
            {
                int angle = aimAngle;
                // Folds aimAngle into an offset that is 0 at 90 degrees. It is negated when the
                // hero faces left, so the chosen frame follows the hero's side.
                int offset = angle <= 90 ? -angle : 180 - angle;

                if (Game.hero.facingLeft)
                {
                    offset = -offset;
                }

                // (offset + 90 + 11) / 22 + 11 rounds the offset into 22-degree steps. aimAngle 90
                // gives (0 + 11) / 22 + 11 = 11, and aimAngle 30 gives (60 + 11) / 22 + 11 = 14.
                paintPath(canvas, Game.sprites[10], (offset + 90 + 11) / 22 + 11, probeStartX, probeStartY, posX2 << 8, posY << 8);
            }
            else if (kind == 16 && (state == 5 || state == 6 || state == 7 || state == 9))
            {
                computeBounds();
                paintPath(canvas, Game.sprites[12], 20, hitBox[0] + hitBox[2] << 7, hitBox[1] + hitBox[3] << 7, target.bounds[0] + target.bounds[2] << 7, target.bounds[1] + target.bounds[3] << 7);
            }

            Game.cameraX = Game.cameraX;
            Game.cameraY = Game.cameraY + 46;
        }

        if (kind == 0 && state == 115)
        {
            // Maps the aim angle onto 20-degree frames with rounding: aimAngle 90 gives (90 - 30 +
            // 10) / 20 = 3.
            frame = (aimAngle - 30 + 10) / 20;
        }
        else if (!Game.paused || animation == Game.sprites[15] || animation == Game.sprites[26])
        {
            // A positive jumpTimer holds the current frame for that many ticks. On reaching 0 it
            // drops to -1, and advanceFrame resumes on the following tick.
            if (jumpTimer > 0)
            {
                jumpTimer--;

                if (jumpTimer == 0)
                    jumpTimer--;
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
        // A hit is turned into event 18 (tryUseLife, then action 47) when redirectsHit accepts the
        // hero's state, and horizontal motion stops.
        if (event == 4 && redirectsHit(Game.hero.state))
        {
            event = 18;
            velocityX = 0;
        }

        switch (event)
        {
            case 4:
                {
                    switch (Game.hero.state)
                    {
                        // These hero states ignore the hit completely, with no health, action or
                        // scroll change.
                        case 6:
                        case 7:
                        case 54:
                            return;
                    }

                    switch (Game.hero.state)
                    {
                        case 41:
                        case 42:
                        case 43:
                            // Hero states 41 to 43 always cost 2 from sharedData[1], even if no
                            // reaction follows.
                            sharedData[1] -= 2;
                            break;
                    }

                    // State 12 is the action the default branch requests below, so a hit that
                    // arrives in that state gets no new reaction.
                    if (state != 12 && tryUseLife())
                    {
                        Game.hero.health = 3;

                        switch (Game.hero.state)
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
                            case 41:
                            case 42:
                            case 43:
                                setAction(44);
                                // The actor faces the source and gets a positive velocity when the
                                // source is on its left, so it is pushed away at 3072 (12 pixels
                                // in 8.8), or stays still when isBlockedAhead().
                                facingLeft = source.posX2 < posX2;
                                velocityX = facingLeft ? 3072 : -3072;
                                if (isBlockedAhead())
                                    velocityX = 0;

                                break;
                            default:
                                // cheatEnabled is consumed on first use. The actor is then shifted
                                // one 20-pixel tile left or right, whichever side has neither of
                                // the two tiles beyond its neighbour, in the row above, equal to
                                // 20.
                                if (cheatEnabled)
                                {
                                    cheatEnabled = false;
                                    clearLinked();
                                    bossDefeated = true;
                                    idleCounter = 0;
                                    climbing = true;
                                    startKnockback(0);

                                    if (Game.getTile(posX2 / 20 - 2, posY / 20 - 1) != 20 && Game.getTile(posX2 / 20 - 3, posY / 20 - 1) != 20)
                                    {
                                        posX2 -= 20;
                                        facingLeft = false;
                                    }
                                    else if (Game.getTile(posX2 / 20 + 2, posY / 20 - 1) != 20 && Game.getTile(posX2 / 20 + 3, posY / 20 - 1) != 20)
                                    {
                                        posX2 += 20;
                                        facingLeft = true;
                                    }
                                }

                                setAction(12);

                                // Only these source kinds turn the actor toward them; any other
                                // source keeps the current facing.
                                if (source.kind == 9 || source.kind == 6 || source.kind == 16 || source.kind == 21)
                                    facingLeft = source.posX2 < posX2;

                                velocityX = facingLeft ? 3072 : -3072;
                                if (isBlockedAhead())
                                    velocityX = 0;

                                break;
                        }
                    }

                    // tryUseLife is evaluated again here, whatever happened above. A true result
                    // with a kind-21 source adds one to sharedData[1].
                    if (tryUseLife() && source.kind == 21)
                        sharedData[1]++;

                    Game.setScrollPos(14);
                    break;
                }
            case 6:
                setAction(first);
                posX2 = second;

                // Action 118 keeps the current posY, while every other action adopts the source's
                // row.
                if (first != 118)
                    posY = source.posY;

                accel = 0;
                velocityY = 0;
                velocityX = 0;
                break;
            case 8:
            case 24:
                setAction(first);
                accel = 0;
                velocityY = 0;
                velocityX = 0;

                // A source in state 6 is snapped to by its hitBox origin, otherwise by its bounds
                // origin.
                if (source.state == 6)
                {
                    posX2 = source.hitBox[0];
                    posY = source.hitBox[1];
                }
                else
                {
                    posX2 = source.bounds[0];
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
                velocityX = source.bounds[0] - posX2 << 8;
                velocityY = source.bounds[1] - posY << 8;
                posX2 = source.bounds[0];
                posY = source.bounds[1];
                accel = 1536;
                applyAlignment(47, 32);
                break;
            case 11:
                // The sign of first sets facing, and 0 keeps it. In state 187 the actor first
                // moves one bounds width toward the facing side.
                if (first != 0)
                    facingLeft = first < 0;

                if (state == 187 && !facingLeft)
                    posX2 += bounds[2] - bounds[0];
                else if (state == 187 && facingLeft)
                    posX2 -= bounds[2] - bounds[0];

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
                    setAction(47);
                    break;
                }
            case 20:
            case 28:
                setAction(47);

                if (tryUseLife() && source.kind == 21)
                    sharedData[1]++;

                Game.hero.health = 3;
                break;
            case 21:
                // Fall damage is the fall height in 20-pixel tiles minus 8. A 200-pixel fall
                // removes 10 - 8 = 2, and the result is clamped at 0.
                sharedData[1] -= (posY - fallStartY) / 20 - 8;

                if (sharedData[1] < 0)
                    sharedData[1] = 0;

                Game.needsRefresh = true;
                break;
            case 26:
                velocityY = -4096;
                facingLeft = source.facingLeft;
                // Launches upward at 16 pixels in 8.8 and horizontally opposite to the source's
                // facing.
                velocityX = source.facingLeft ? 4096 : -4096;
                accel = 1536;
                applyAlignment(47, 32);
                break;
            case 30:
                setAction(first);
                // Keeps the direction but sets the speed to 1792; a zero velocity becomes
                // negative.
                velocityX = velocityX > 0 ? 1792 : -1792;
                break;
            case 37:
                posX2 = first;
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
                    posX2 += facingLeft ? 1 : -1;
                    // A kind-21 source nudges the actor one pixel toward its facing side before a
                    // kind-24 child is spawned at the new spot.
                    spawnChild(24, facingLeft, posX2, posY);
                }

                velocityX = 0;
                velocityY = 0;
                accel = 0;
                setAction(9);
                Game.setScrollPos(13);
                break;
            case 32:
                // Modes above 1 only gain flag bit 4. Otherwise the mode resets to 0 when the
                // source is within 150 pixels horizontally.
                if (mode > 1)
                    mode = mode | 4;
                else if (posX2 - source.posX2 > -150 && posX2 - source.posX2 < 150)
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
     * through the static player slot, which is left null afterwards.
     */
    private void replaceState(int kind, int spriteId, int action, int waitTimer) {
        if (child != null) {
            child = null;
        }

        spawn(kind, spriteId, action, waitTimer);

        child = player;
        player = null;
    }

    /**
     * The new actor starts at this actor's pixel position and facing, with deltaX -1 and distance
     * 0, and its bounds are computed immediately. It is stored only in the static player field.
     */
    public final void spawn(int kind, int spriteId, int action, int waitTimer) {
        player = new Actor();
        player.deltaX = -1;
        player.distance = 0;
        player.kind = kind;
        player.animation = Game.getSprite(spriteId);
        player.setAction(action);
        player.waitTimer = waitTimer;
        player.posX2 = posX2;
        player.posY = posY;
        player.facingLeft = facingLeft;
        player.computeBounds();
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
}
