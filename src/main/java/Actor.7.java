/**
 * Runs one game object whose behaviour on each tick is picked by the integer state. runState
 * switches on that state, tests whether rectangles overlap GameState.actorE and the entries of
 * GameState.actorsB, and moves itself or those actors to new states through setAction, applyAction
 * and removeSprite. Many states form loops that advance when isLastFrame is true or when a
 * countdown kept in counter or blinkCount runs out. Several states follow a linked actor, found by
 * kind through linkId or alternateId and kept in target. Static fields are shared by every
 * instance: leader names the one platform carrying actorE, canBuild and leader together gate most
 * interactions, and spriteCount and canJump hold a shared meter.
 */
public final class Actor implements Entity {

    public int posX;
    public int flags;
    /**
     * Starts at -1, which matches no case in runState, so the actor does nothing there until
     * setAction gives it a state.
     */
    public int state = -1;
    public int frame;
    public int animFrame;
    /**
     * Rectangle stored as [left, top, right, bottom]: the riding test reads indices 0 and 2 as the
     * x range, and the bounce test reads 1 and 3 as the y range. computeBounds refreshes it,
     * though state 15 also edits it in place.
     */
    public int[] bounds;
    /**
     * Second rectangle used instead of bounds in contact tests: actorE.hitBox is tested against
     * this.bounds for grabs and triggers, and this.hitBox against actorE.bounds for the hits that
     * send actorE to action 54.
     */
    public int[] hitBox;
    private boolean dirty;
    public TextRenderer sprite;
    /**
     * Helper actor made through replaceState and positioned each tick by states 19 and 63; in
     * state 19 bit 0x80 of its flags is set while actorE is away and cleared while actorE
     * overlaps.
     */
    public Actor child;
    /**
     * Actor this one is attached to through setStandingOn; many states advance only when target
     * has a given kind and state, and states 57 and 58 bounce inside its bounds.
     */
    public Actor target;
    public Actor parent;
    public int velocityX;
    /**
     * Vertical speed; state 58 adds velocityY >> 8 to posY to predict the next position, so 256
     * units make one position step.
     */
    private int velocityY;
    private int accelY;
    private int accel;
    public int posX2;
    public int posY;
    private boolean active = false;
    public boolean facingLeft;
    /**
     * Matched by findSpriteByKind and by the kind checks on target and on actorsB entries; kinds
     * 3, 4 and 6 are the ones acted on here.
     */
    public int kind;
    public int waitTimer;
    /**
     * Bit 8 selects action 141 in computeSpeed; on actorE, mode 2 is required before states 0 and
     * 4 react to it.
     */
    public int mode;
    public int counter;
    /**
     * Used differently by each state: reload value for counter in 16 and 24, branch selector (0 or
     * 1) in states 0 and 4, loop length in 42, and speed factor in 58.
     */
    public int blinkCount;
    /**
     * Kind of a linked sprite looked up with findSpriteByKind; -1 means none, and state 58 resets
     * it to -1 after attaching so that lookup runs once.
     */
    public int linkId;
    private int alternateId;
    /**
     * In states 47 and 49, the value 1 picks one order of target states (39, then 42) and any
     * other value the reverse order; in 58 it multiplies the speed, so its sign sets the
     * direction.
     */
    private int attackVariant;
    public static int[] sharedData;
    /**
     * Platform currently carrying actorE, set and cleared only in states 57 and 58; because it is
     * static, at most one platform carries actorE at a time, and a non-null value also opens the
     * interactions that canBuild otherwise gates.
     */
    public static Actor leader;
    public static Actor player;
    private static int pending;
    /**
     * Terrain readings used by computeSpeed: bottomTile picks the slope and the tall-tile rule,
     * leftClearance and maxRightTile choose between fast and slow speed, and leftSteps and
     * rightSteps limit action 28 to short runs.
     */
    private static int bottomTile;
    private static int leftClearance;
    private static int maxRightTile;
    private static int leftSteps;
    private static int rightSteps;
    /**
     * Together with leader, this gates actorE interactions: most checks run only when canBuild is
     * true or actorE is being carried, while state 26 needs canBuild alone.
     */
    public static boolean canBuild;
    private static boolean hidden;
    private static boolean paused;
    private static boolean airborne;
    private static int dashCount;
    private static boolean canMove;
    private static boolean burning;
    private static boolean brakeFlag;
    private static boolean dashing = false;
    public static Actor currentPlayer = null;
    private static Actor[] actorPool = new Actor[32];
    /**
     * Copy of blinkCount taken before state 42, so the countdown that consumes blinkCount can
     * restore it.
     */
    private int savedCount;
    /**
     * Static meter shared by all actors: state 20 sets it to 8 and state 21 tests it, and in
     * states 39 and 40 it gains 15 per grab and loses 1 per tick, with 40 as the success level;
     * the this.spriteCount writes refer to this same static.
     */
    public static int spriteCount;
    /**
     * Latch for state 40 so that one continuous contact adds 15 only once; it rearms when the
     * rectangles separate.
     */
    private static boolean canJump = true;

    /**
     * Picks a movement action and sets velocityX, then derives velocityY from slope tiles. It
     * returns false, and clears canMove and brakeFlag, when neither canBuild nor leader allows
     * movement. The branches are tried in order: mode bit 8, then a tall tile below with few steps
     * on the facing side, then tile 20 two rows up, then the default run.
     */
    private boolean computeSpeed() {
        // Cleared first, so any branch that sets no slope speed leaves velocityY at 0 rather than
        // a value from an earlier call.
        this.velocityY = 0;
        if (!canBuild && leader == null) {
                canMove = false;
                brakeFlag = false;
                return false;
        } else if ((this.mode & 8) != 0) {
                this.setAction(141);
                this.velocityX = facingLeft ? -1280 : 1280;
        } else if (bottomTile > 18 && ((facingLeft && leftSteps < 12 && !hidden) || (!facingLeft && rightSteps < 12 && !paused))) {
                this.setAction(28);
                this.velocityX = facingLeft ? -1280 : 1280;
        } else if (GameState.getTile(this.posX2 / 20, this.posY / 20 - 2) == 20) {
                this.setAction(87);
                Actor actor2 = this;
                int n = 0;
                actor2.velocityX = n;
        } else {
                // dashCount is reset only when entering action 15, so it keeps its value while the
                // actor is already in state 15.
                if (this.state != 15) {
                        dashCount = 0;
                }
                if (pending <= 12) {
                        this.setAction(15);
                }
                if (facingLeft) {
                        // Speed drops to 512 when the clearance tile on the facing side lies in
                        // 18..23; for example, leftClearance 20 gives -512 and leftClearance 5
                        // gives -2560.
                        this.velocityX = ((leftClearance < 18 || leftClearance > 23) ? -2560 : -512);
                } else {
                        Actor actor2 = this;
                        int n;
                        if (maxRightTile < 18 || maxRightTile > 23) {
                                n = 2560;
                        } else {
                                n = 512;
                        }
                        actor2.velocityX = n;
                }
        }
        // Slope tiles 14/15 and 16/17 give a vertical speed of half the horizontal speed, with
        // opposite signs. For example, velocityX 2560 on tile 14 gives 1280, while on tile 16 the
        // result is (-2560) >> 1 = -1280, since the unary minus applies before the shift.
        if (bottomTile == 14 || bottomTile == 15) {
                        this.velocityY = this.velocityX >> 1;
        } else if (bottomTile == 17 || bottomTile == 16) {
                this.velocityY = -this.velocityX >> 1;
        }
        // Only zero or positive vertical speed is kept, so the -1280 from the tile 16 example
        // becomes 0.
        if (this.velocityY < 0) {
                this.velocityY = 0;
        }
        return true;
    }

    /**
     * Moves this actor forward one tick according to state; states with no case here, and -1, do
     * nothing. Most cases wait for isLastFrame and then call setAction and break, so a case
     * changes state at most once per call, except where a scan loop and a last-frame check both
     * run. Interactions with actorE are mostly guarded by canBuild or leader and by boundsOverlap
     * on bounds or hitBox.
     */
    private void runState() {
        switch (this.state) {
        case 0:
        case 4: {
                // States 0 and 4 react only when this actor is linked to something; unlinked ones
                // stay idle.
                if (this.linkId != -1 || this.alternateId != -1) {
                        // The double negation means the body runs when interaction is allowed
                        // (canBuild or leader), actorE overlaps, and actorE.mode is 2.
                        if (!(!canBuild && leader == null || !boundsOverlap(GameState.actorE.bounds, this.bounds) || GameState.actorE.mode != 2)) {
                                // Responds to a fresh press of input 16388; presses while actorE
                                // is in state 54 are ignored.
                                if (GameState.isPressed(16388) && GameState.actorE.state != 54) {
                                        if (this.linkId != -1) {
                                                Actor actor;
                                                // blinkCount 0 attaches actorE to the linked sprite
                                                // at once; any other value sets GameState.countT to
                                                // 160 instead, and with blinkCount 1 the block below
                                                // attaches actorE on every tick.
                                                if (this.blinkCount == 0) {
                                                        actor = GameState.findSpriteByKind(this.linkId);
                                                        if (actor != null) {
                                                                GameState.actorE.setStandingOn(actor);
                                                        }
                                                } else {
                                                        GameState.countT = 160;
                                                }
                                                // Entering state 6 stops all of actorE's motion and
                                                // snaps its x to this actor; this happens once,
                                                // since later ticks find actorE already in state 6.
                                                if (GameState.actorE.state != 6) {
                                                        GameState.actorE.velocityX = (GameState.actorE.velocityY = (GameState.actorE.accelY = (GameState.actorE.accel = 0)));
                                                        GameState.actorE.posX2 = this.posX2;
                                                        GameState.actorE.setAction(6);
                                                }
                                        }
                                        // The input is cleared after any accepted press, including
                                        // when linkId is -1 and only alternateId is set.
                                        GameState.clearInput();
                                }
                                // With blinkCount 1, actorE is re-attached on every tick it spends
                                // in state 6 and gets flag 0x40 on the last frame of that
                                // animation.
                                if (this.linkId != -1 && this.blinkCount == 1 && GameState.actorE.state == 6) {
                                        if (GameState.actorE.isLastFrame()) {
                                                GameState.actorE.flags |= 0x40;
                                        }
                                        Actor floor;
                                        if ((floor = GameState.findSpriteByKind(this.linkId)) != null) {
                                                GameState.actorE.setStandingOn(floor);
                                        }
                                }
                        }
                        // Alternate-linked actors follow a kind-4 target: its state 39 sends this
                        // actor to 18, which returns to 3; in states 1 and 3 the target's state 42
                        // sends it to 5, which returns to 4, closing the loop.
                        if (this.alternateId != -1 && this.target != null && this.target.kind == 4 && this.target.state == 39) {
                                this.setAction(18);
                                break;
                        }
                        break;
                }
                break;
        }
        case 1:
        case 3: {
                // Clears held input while actorE overlaps a linked actor in these states.
                if (this.linkId != -1 && GameState.isHeld(16388) && boundsOverlap(GameState.actorE.bounds, this.bounds)) {
                        GameState.clearInput();
                }
                // The lookup repeats on every tick until a target is found.
                if (this.target == null && this.alternateId != -1) {
                        this.setStandingOn(GameState.findSpriteByKind(this.alternateId));
                }
                if (this.target != null && this.target.kind == 4 && this.target.state == 42) {
                        this.setAction(5);
                        break;
                }
                break;
        }
        case 5: {
                if (this.isLastFrame()) {
                        this.setAction(4);
                        break;
                }
                break;
        }
        case 6: {
                // Requires a fresh press, an overlap, and this.posY minus actorE.posY below 5:
                // with actorE.posY at 50, a posY of 54 passes and 55 fails.
                if (GameState.isPressed(16388) && boundsOverlap(GameState.actorE.bounds, this.bounds) && this.posY - GameState.actorE.posY < 5) {
                        // actorA is set before applyAction, so it already names this actor when
                        // actorE takes action 19.
                        GameState.actorA = this;
                        GameState.actorE.applyAction(19, this.state, 0, this);
                        GameState.clearInput();
                        break;
                }
                break;
        }
        case 9:
        case 11: {
                if (this.isLastFrame()) {
                        // When the animation of state 9 or 11 ends, the actor only gets flag 0x40
                        // and stays in its state.
                        this.flags |= 0x40;
                        break;
                }
                break;
        }
        case 15: {
                // Frame 0 with animFrame 0 is the first tick of the action, so bounds are computed
                // and painted with false only once.
                if (this.frame == 0 && this.animFrame == 0) {
                        this.computeBounds();
                        this.paintArea(this.bounds, false);
                }
                // While the tile at the top edge is above 12, the top rises by one tile (20 units)
                // per tick; since bounds are not recomputed after the first tick, the next check
                // reads the row above.
                if (GameState.getTile(this.posX2 / 20, this.bounds[1] / 20) > 12) {
                        this.bounds[1] -= 20;
                }
                // Contact starts state 16 with counter loaded from blinkCount.
                if (boundsOverlap(GameState.actorE.bounds, this.bounds)) {
                        this.setAction(16);
                        this.counter = this.blinkCount;
                        break;
                }
                break;
        }
        case 16: {
                // counter must fall below zero first: blinkCount 2 holds the state while counter
                // reads 1 and 0, leaves the count on the third tick, then waits for the last
                // frame.
                --this.counter;
                if (this.counter >= 0) {
                        break;
                }
                if (this.isLastFrame()) {
                        this.setAction(17);
                        break;
                }
                break;
        }
        case 17: {
                // At frame 1, animFrame 0, the same bounds are painted with true instead of the
                // false used in state 15; the actor is removed when the animation ends.
                if (this.frame == 1 && this.animFrame == 0) {
                        this.paintArea(this.bounds, true);
                }
                if (this.isLastFrame()) {
                        GameState.removeSprite(this);
                        break;
                }
                break;
        }
        case 18: {
                if (this.isLastFrame()) {
                        this.setAction(3);
                        break;
                }
                break;
        }
        case 19: {
                // Bounds are recomputed on every tick here because the child and actorE positions
                // are read from them.
                this.computeBounds();
                // Without interaction or overlap, the child only gets flag 0x80; it is not
                // removed.
                if (!canBuild && leader == null || !boundsOverlap(GameState.actorE.bounds, this.bounds)) {
                        if (this.child != null) {
                                this.child.flags |= 0x80;
                                break;
                        }
                        break;
                }
                // Input 65568 starts the sequence: the child link is dropped, this actor goes to
                // 20 and actorE to 136, and actorE's motion is zeroed and its x aligned to this
                // actor.
                if (GameState.isPressed(65568)) {
                        if (this.child != null) {
                                this.clearLinked();
                        }
                        this.setAction(20);
                        GameState.actorE.setAction(136);
                        GameState.actorE.velocityX = (GameState.actorE.velocityY = (GameState.actorE.accelY = (GameState.actorE.accel = 0)));
                        GameState.actorE.posX2 = this.posX2;
                        break;
                }
                // replaceState(12, 11, 4, 302) must leave child set, since the lines after it
                // dereference child.
                if (this.child == null) {
                        this.replaceState(12, 11, 4, 302);
                }
                // 0xFFFFFF7F clears only bit 0x80; the child is then kept 22 units above the top
                // edge, at this actor's posX2, facing right.
                this.child.flags &= 0xFFFFFF7F;
                this.child.posY = this.bounds[1] - 22;
                this.child.posX2 = this.posX2;
                this.child.facingLeft = false;
                break;
        }
        case 20: {
                if (this.isLastFrame()) {
                        // Setting the shared meter to 8 starts the wait in state 21.
                        spriteCount = 8;
                        this.setAction(21);
                        GameState.actorE.setAction(137);
                        GameState.actorE.spawnCompanion(17, 45);
                        break;
                }
                break;
        }
        case 21: {
                // tickAlert on the same input as state 19 ends the wait early and leads to 22;
                // otherwise the wait ends only when spriteCount reaches zero, which nothing in
                // this case lowers.
                if (tickAlert(65568)) {
                        GameState.actorE.clearLinked();
                        GameState.actorE.setAction(138);
                        this.setAction(22);
                        break;
                }
                if (spriteCount <= 0) {
                        GameState.actorE.clearLinked();
                        GameState.actorE.handleAirInput();
                        this.setAction(23);
                        break;
                }
                break;
        }
        case 22: {
                if (this.isLastFrame()) {
                        // The linked sprite is sent to 5 and marked with 0x10; bit 1 of the aw
                        // flags is added only while it is still clear, so it is set once.
                        if (this.linkId != -1) {
                                Actor floor;
                                if ((floor = GameState.findSpriteByKind(this.linkId)) != null) {
                                        if (GameState.isAwClear(1)) {
                                                GameState.addAwFlags(1);
                                        }
                                        floor.setAction(5);
                                        floor.flags |= 0x10;
                                }
                        }
                        // counter reloads from blinkCount for the hold in state 24, and this actor
                        // also gets 0x10.
                        this.counter = this.blinkCount;
                        this.setAction(24);
                        this.flags |= 0x10;
                        break;
                }
                break;
        }
        case 23: {
                if (this.isLastFrame()) {
                        this.setAction(19);
                        break;
                }
                break;
        }
        case 24: {
                --this.counter;
                // actorE entering state 7 cuts the hold short; otherwise the hold lasts blinkCount
                // ticks, so 3 counts 2, 1, 0 and leaves on the third tick.
                if (GameState.actorE.state == 7) {
                        this.counter = 0;
                }
                if (this.counter <= 0) {
                        this.setAction(25);
                        break;
                }
                break;
        }
        case 25: {
                if (this.isLastFrame()) {
                        // The linked sprite goes to 18, whose case ends in 3, and this actor
                        // returns to 19, ready to be used again.
                        if (this.linkId != -1) {
                                final Actor floor = GameState.findSpriteByKind(this.linkId);
                                if (floor != null) {
                                        floor.setAction(18);
                                }
                        }
                        this.setAction(19);
                        this.counter = 0;
                        break;
                }
                break;
        }
        case 26: {
                // Unlike most cases, this gate needs canBuild alone; actorE in state 16 or 17 is
                // not slowed.
                if (!canBuild || GameState.actorE.state == 16 || GameState.actorE.state == 17) {
                        break;
                }
                if (boundsOverlap(GameState.actorE.bounds, this.bounds)) {
                        // Each overlapping tick keeps 60 percent of the speed: 2560 becomes 1536,
                        // then 921, and integer division truncates toward zero, so -2560 becomes
                        // -1536.
                        GameState.actorE.velocityX = GameState.actorE.velocityX * 60 / 100;
                        break;
                }
                break;
        }
        case 28: {
                if (this.isLastFrame()) {
                        // interactNearby runs once, when action 28 ends, before state 29 removes
                        // the actor.
                        this.interactNearby();
                        this.setAction(29);
                        break;
                }
                break;
        }
        case 29: {
                if (this.isLastFrame()) {
                        GameState.removeSprite(this);
                        break;
                }
                break;
        }
        case 30: {
                if (this.frame == 0 && this.animFrame == 0) {
                        this.computeBounds();
                        this.paintArea(this.bounds, false);
                }
                // Contact here uses actorE.hitBox rather than its bounds, and sends actorE to 11.
                if ((canBuild || leader != null) && boundsOverlap(GameState.actorE.hitBox, this.bounds)) {
                        GameState.actorE.setAction(11);
                        break;
                }
                break;
        }
        case 31: {
                // As in state 17, painting with true happens at frame 1 and the actor is removed
                // at the end.
                if (this.frame == 1 && this.animFrame == 0) {
                        this.computeBounds();
                        this.paintArea(this.bounds, true);
                }
                if (this.isLastFrame()) {
                        GameState.removeSprite(this);
                        break;
                }
                break;
        }
        case 32:
        case 33:
        case 34: {
                // actorE in a follow state, or in 37, 65 or 66, but never in 47, is knocked back
                // with 2560 on overlap; states 33 and 34 also apply action 4 to actorE, so both
                // effects can happen on one tick.
                if (GameState.actorE.state != 47 && (isFollowState(GameState.actorE.state) || GameState.actorE.state == 37 || GameState.actorE.state == 65 || GameState.actorE.state == 66) && boundsOverlap(GameState.actorE.bounds, this.bounds)) {
                        GameState.actorE.startKnockback(2560);
                }
                if (boundsOverlap(GameState.actorE.bounds, this.bounds) && this.state != 32) {
                        GameState.actorE.applyAction(4, 0, 0, this);
                        break;
                }
                break;
        }
        case 35: {
                if (this.frame == 1 && this.animFrame == 0) {
                        this.computeBounds();
                        this.paintArea(this.bounds, true);
                }
                if (this.isLastFrame()) {
                        GameState.removeSprite(this);
                        break;
                }
                break;
        }
        case 38: {
                if (this.isLastFrame()) {
                        this.setAction(36);
                        break;
                }
                break;
        }
        case 39: {
                // Attaching to the linked sprite is retried on every tick until the sprite is
                // found.
                if (this.target == null && this.linkId != -1) {
                        this.setStandingOn(GameState.findSpriteByKind(this.linkId));
                }
                if (!canGrabPlayer()) {
                        break;
                }
                // A grab: actorE queues action 2, the static meter is reset and set to 15, and
                // target, if any, goes to 37.
                if (boundsOverlap(this.bounds, GameState.actorE.hitBox)) {
                        GameState.actorE.queueAction(2);
                        spriteCount = 0;
                        final Actor actor = this;
                        // actor.spriteCount is the static field, so this line adds 15 to the value
                        // just reset to 0.
                        actor.spriteCount += 15;
                        GameState.setScrollPos(13);
                        this.setAction(40);
                        if (this.target != null) {
                                this.target.setAction(37);
                            break;
                        }
                        break;
                }
                break;
        }
        case 40: {
                final Actor self = this;
                // canJump makes each contact count once: an overlap while armed adds 15 and
                // disarms, and any other tick subtracts 1 and rearms once the rectangles separate.
                // From 15, overlapping gives 30, staying on gives 29, leaving gives 28, and
                // touching again gives 43, which reaches 40.
                if (boundsOverlap(self.bounds, GameState.actorE.hitBox) && canJump) {
                        GameState.setScrollPos(13);
                        self.spriteCount += 15;
                        canJump = false;
                }
                else {
                        --self.spriteCount;
                        if (!boundsOverlap(self.bounds, GameState.actorE.hitBox)) {
                                canJump = true;
                        }
                }
                // The meter never goes below 0, so the fallback branch below fires at exactly 0.
                if (this.spriteCount < 0) {
                        this.spriteCount = 0;
                }
                // A meter of 40 or more succeeds: bit 4 of the aw flags is added once, the meter
                // resets, this actor goes to 41 and target to 38. A meter of 0 instead returns
                // this actor to 39 and target to 36.
                if (this.spriteCount >= 40) {
                        if (GameState.isAwClear(4)) {
                                GameState.addAwFlags(4);
                        }
                        spriteCount = 0;
                        this.setAction(41);
                        if (this.target != null) {
                                this.target.setAction(38);
                            break;
                        }
                        break;
                }
                else if (this.spriteCount <= 0) {
                        this.setAction(39);
                        if (this.target != null) {
                                this.target.setAction(36);
                            break;
                        }
                        break;
                }
                break;
        }
        case 41: {
                // The scan covers GameState.bossMaxHealth entries of actorsB; a kind-4 actor in
                // state 55 that overlaps sends this actor to 53, and the break leaves only the
                // loop, so the last-frame check still runs.
                for (int i = 0; i < GameState.bossMaxHealth; ++i) {
                        if (GameState.actorsB[i].kind == 4 && GameState.actorsB[i].state == 55 && boundsOverlap(this.bounds, GameState.actorsB[i].bounds)) {
                                this.setAction(53);
                            break;
                        }
                }
                if (this.isLastFrame()) {
                        // blinkCount is saved here because state 42 counts it down.
                        this.savedCount = this.blinkCount;
                        this.setAction(42);
                        break;
                }
                break;
        }
        case 42: {
                // The post-decrement tests the old value: blinkCount 2 is read as 2, 1 and 0 and
                // moves on at the third tick, so the wait lasts blinkCount + 1 ticks, after which
                // the saved value is restored.
                if (this.blinkCount-- <= 0) {
                        this.blinkCount = this.savedCount;
                        this.setAction(43);
                        break;
                }
                break;
        }
        case 43: {
                for (int i = 0; i < GameState.bossMaxHealth; ++i) {
                        // An overlapping kind-3 actor in state 0 diverts this actor to 44;
                        // otherwise the end of the animation returns it to 39.
                        if (GameState.actorsB[i].kind == 3 && GameState.actorsB[i].state == 0 && boundsOverlap(this.bounds, GameState.actorsB[i].bounds)) {
                                this.setAction(44);
                            break;
                        }
                }
                if (this.isLastFrame()) {
                        this.setAction(39);
                        break;
                }
                break;
        }
        case 44: {
                for (int i = 0; i < GameState.bossMaxHealth; ++i) {
                        // Leaves for 45 once any kind-3 actor in state 0 does not overlap; with no
                        // kind-3 actor in state 0, it stays in 44.
                        if (GameState.actorsB[i].kind == 3 && GameState.actorsB[i].state == 0 && !boundsOverlap(this.bounds, GameState.actorsB[i].bounds)) {
                                this.setAction(45);
                        }
                }
                break;
        }
        case 45: {
                if (this.isLastFrame()) {
                        this.setAction(39);
                        break;
                }
                break;
        }
        case 47: {
                // Attaching here also requires this actor's own flag 0x10.
                if (this.target == null && this.linkId != -1 && (this.flags & 0x10) != 0x0) {
                        this.setStandingOn(GameState.findSpriteByKind(this.linkId));
                }
                // attackVariant 1 leaves 47 when the kind-4 target reaches 39, while other values
                // wait for 42; state 49 uses the opposite target states, and only variants other
                // than 1 pass through 50 on the way to 51.
                if (this.attackVariant == 1) {
                        if (this.target != null && this.target.kind == 4 && this.target.state == 39) {
                                this.setAction(48);
                        }
                }
                else if (this.target != null && this.target.kind == 4 && this.target.state == 42) {
                        this.setAction(48);
                }
                // When this.hitBox touches actorE, this actor's vertical motion stops and actorE
                // goes to 54, as in states 49, 62 and 64 to 66.
                if (boundsOverlap(GameState.actorE.bounds, this.hitBox)) {
                        this.accel = 0;
                        this.velocityY = 0;
                        GameState.actorE.setAction(54);
                        break;
                }
                break;
        }
        case 48: {
                if (this.isLastFrame()) {
                        this.setAction(49);
                        break;
                }
                break;
        }
        case 49: {
                // Attaching here happens only for attackVariant 1 with no target, a link, and flag
                // 0x10 set.
                if (this.attackVariant == 1 && this.target == null && this.linkId != -1 && (this.flags & 0x10) != 0x0 && this.attackVariant == 1 && this.target == null && this.linkId != -1) {
                        this.setStandingOn(GameState.findSpriteByKind(this.linkId));
                }
                if (this.attackVariant == 1) {
                        if (this.target != null && this.target.kind == 4 && this.target.state == 42) {
                                this.setAction(51);
                        }
                }
                else if (this.target != null && this.target.kind == 4 && this.target.state == 39) {
                        this.setAction(50);
                }
                if (boundsOverlap(GameState.actorE.bounds, this.hitBox)) {
                        this.accel = 0;
                        this.velocityY = 0;
                        GameState.actorE.setAction(54);
                        break;
                }
                break;
        }
        case 50: {
                if (this.isLastFrame()) {
                        this.setAction(51);
                        break;
                }
                break;
        }
        case 51: {
                if (this.isLastFrame()) {
                        // Returns to 47 when the animation ends; meanwhile, on each tick the first
                        // overlapping kind-6 actor not in state 6 is sent to 5, with
                        // setScrollPos(10).
                        this.setAction(47);
                }
                for (int i = 0; i < GameState.bossMaxHealth; ++i) {
                        if (GameState.actorsB[i].kind == 6 && GameState.actorsB[i].state != 6 && boundsOverlap(this.bounds, GameState.actorsB[i].bounds)) {
                                GameState.actorsB[i].setAction(5);
                                GameState.setScrollPos(10);
                            break;
                        }
                }
                break;
        }
        case 53: {
                for (int i = 0; i < GameState.bossMaxHealth; ++i) {
                        // State 53 holds until a kind-4 actor in state 56 overlaps, then goes to
                        // 54, which, like 41, saves blinkCount and enters 42.
                        if (GameState.actorsB[i].kind == 4 && GameState.actorsB[i].state == 56 && boundsOverlap(this.bounds, GameState.actorsB[i].bounds)) {
                                this.setAction(54);
                        }
                }
                break;
        }
        case 54: {
                if (this.isLastFrame()) {
                        this.savedCount = this.blinkCount;
                        this.setAction(42);
                        break;
                }
                break;
        }
        case 55: {
                break;
        }
        case 56: {
                if (this.isLastFrame()) {
                        GameState.removeSprite(this);
                        break;
                }
                break;
        }
        // State 57 is the still platform: it zeroes velocityY, then shares all the logic of 58.
        case 57:
                this.velocityY = 0;
            // falls through to case 58
        case 58: {
            // On the first tick with a link, this actor attaches to the linked sprite, clears
            // linkId so this runs once, takes the sprite's x and zeroes all motion. For 58 the
            // speed is blinkCount << 8 times attackVariant, so 3 and -1 give -768, three units per
            // tick toward smaller posY; a zero product drops back to 57.
            if (this.target == null && this.linkId != -1) {
                final Actor floor = GameState.findSpriteByKind(this.linkId);
                if (floor != null) {
                    this.setStandingOn(floor);
                    this.linkId = -1;
                    this.posX2 = this.target.posX2;
                    this.velocityX = (this.velocityY = (this.accelY = (this.accel = 0)));
                    if (this.state == 58) {
                        this.velocityY = this.blinkCount << 8;
                        this.velocityY *= this.attackVariant;
                        if (this.velocityY == 0) {
                            this.setAction(57);
                        }
                    }
                }
            }
            int bounce;
            // Predicts the next posY with velocityY >> 8 and reverses the speed if it would pass
            // target.bounds[3] while positive or bounds[1] while negative. For example, posY 100,
            // velocityY 768 and bounds[3] 102 predict 103, so the speed flips to -768; the
            // position itself is not moved here.
            if (this.state == 58 && this.target != null && ((this.posY + (this.velocityY >> 8) > this.target.bounds[3] && this.velocityY > 0) || (this.posY + (this.velocityY >> 8) < this.target.bounds[1] && this.velocityY < 0))) {
                bounce = 1;
            }
            else {
                bounce = 0;
            }
            if (bounce != 0) {
                this.velocityY = -this.velocityY;
            }
            // Bounds are refreshed before the riding tests below read them.
            this.computeBounds();
            if (leader == null) {
                // A free platform captures actorE only when actorE is not rising (velocityY >= 0),
                // its posX2 lies strictly between bounds[0] and bounds[2], and the rectangles
                // overlap.
                if (GameState.actorE.velocityY >= 0 && GameState.actorE.posX2 > this.bounds[0] && GameState.actorE.posX2 < this.bounds[2]) {
                    if (boundsOverlap(GameState.actorE.bounds, this.bounds)) {
                        leader = this;
                        // Landing on a still 57 whose blinkCount * attackVariant is nonzero starts
                        // it moving as a 58.
                        if (this.blinkCount * this.attackVariant != 0 && this.state == 57) {
                            this.velocityY = this.blinkCount << 8;
                            this.velocityY *= this.attackVariant;
                            this.setAction(58);
                        }
                        // actorE rides in action 8, placed one unit past the top edge, and takes
                        // all four motion values. Input 16388, or input 2 when facingLeft (8 when
                        // not), switches it to 24 instead.
                        GameState.actorE.setAction(8);
                        GameState.actorE.posY = this.bounds[1] + 1;
                        GameState.actorE.velocityX = this.velocityX;
                        GameState.actorE.velocityY = this.velocityY;
                        GameState.actorE.accelY = this.accelY;
                        GameState.actorE.accel = this.accel;
                        if (GameState.isPressed(16388) || GameState.isHeld(16388) || (GameState.actorE.facingLeft && (GameState.isPressed(2) || GameState.isHeld(2))) || (!GameState.actorE.facingLeft && (GameState.isPressed(8) || GameState.isHeld(8)))) {
                            GameState.actorE.setAction(24);
                        }
                    }
                }
            } else if (leader == this) {
                // While actorE overlaps, only posY, velocityY and accel are pinned, so actorE
                // keeps its own horizontal motion; once it stops overlapping, leader is released
                // and another platform can take it.
                if (boundsOverlap(GameState.actorE.bounds, this.bounds)) {
                    GameState.actorE.posY = this.bounds[1] + 1;
                    GameState.actorE.velocityY = this.velocityY;
                    GameState.actorE.accel = this.accel;
                    break;
                }
                leader = null;
                break;
            }
            break;
        }
        case 61: {
                // waitTimer is reset to 102 on every tick in 61 and is read as waitTimer - 1, that
                // is 101, by state 63.
                this.waitTimer = 102;
                // A kind-3 target in state 24 starts the cycle, and without a target it starts
                // when the animation ends. The loop runs 61, 62, 65, 66 and back to 61, with 63
                // and 64 as detours.
                if (this.target != null && this.target.kind == 3 && this.target.state == 24) {
                    this.setAction(62);
                }
                if (this.target != null || !this.isLastFrame()) {
                    break;
                }
                this.setAction(62);
                break;
        }
        case 62: {
                this.computeBounds();
                // Hits on actorE are checked before the blocker checks below, so they take
                // priority.
                if (boundsOverlap(GameState.actorE.bounds, this.hitBox)) {
                    this.accel = 0;
                    this.velocityY = 0;
                    GameState.actorE.setAction(54);
                    break;
                }
                // Any overlapping kind-3 actor in state 0 or 23, whether it is actorE's target or
                // an entry of actorsB, diverts this actor to 63; the return has the same effect as
                // break because the switch ends the method.
                if (GameState.actorE.target != null && GameState.actorE.target.kind == 3 && (GameState.actorE.target.state == 0 || GameState.actorE.target.state == 23) && boundsOverlap(this.bounds, GameState.actorE.target.bounds)) {
                    this.setAction(63);
                    break;
                }
                
                for (int i = 0; i < GameState.bossMaxHealth; ++i) {
                    if (GameState.actorsB[i].kind == 3 && (GameState.actorsB[i].state == 0 || GameState.actorsB[i].state == 23) && boundsOverlap(this.bounds, GameState.actorsB[i].bounds)) {
                        this.setAction(63);
                        return;
                    }
                }

                if (this.isLastFrame()) {
                    this.setAction(65);
                    break;
                }
                break;
        }
        case 63: {
                // clear stays true only if no kind-3 actor in state 23 or 0 overlaps, and in that
                // case 63 ends in 64.
                boolean clear = true;
                if (boundsOverlap(this.bounds, GameState.actorE.bounds)) {
                    GameState.actorE.setAction(54);
                }
                int state;
                // For actorE's kind-3 target: if actorE is in 35 or 84, a child is made with
                // replaceState(7, 6, 22, waitTimer - 1) when missing and kept at the target's
                // position; in any other state, actorE's link is cleared.
                if (GameState.actorE.target != null && GameState.actorE.target.kind == 3 && ((state = GameState.actorE.target.state) == 23 || state == 0) && boundsOverlap(this.bounds, GameState.actorE.target.bounds)) {
                    state = GameState.actorE.state;
                    if (state == 35 || state == 84) {
                        if (GameState.actorE.child == null) {
                            GameState.actorE.replaceState(7, 6, 22, this.waitTimer - 1);
                        }
                        GameState.actorE.child.posX2 = GameState.actorE.target.posX2;
                        GameState.actorE.child.posY = GameState.actorE.target.posY;
                    }
                    else {
                        GameState.actorE.clearLinked();
                    }
                    clear = false;
                }
                else {
                    GameState.actorE.clearLinked();
                }
                // Entries of actorsB get the same treatment: an overlapping one gets flag 0x10
                // and, in state 23, a child at its position, while one that does not overlap loses
                // 0x10. The child reference is set to null at the end of each pass, so the null
                // check finds it empty again on the next tick.
                for (int i = 0; i < GameState.bossMaxHealth; ++i) {
                    if (GameState.actorsB[i].kind == 3) {
                        state = GameState.actorsB[i].state;
                        if (state == 23 || state == 0) {
                            if (boundsOverlap(this.bounds, GameState.actorsB[i].bounds)) {
                                GameState.actorsB[i].flags |= 0x10;
                                if (GameState.actorsB[i].state == 23) {
                                    if (GameState.actorsB[i].child == null) {
                                        GameState.actorsB[i].replaceState(7, 6, 22, this.waitTimer - 1);
                                    }
                                    GameState.actorsB[i].child.posX2 = GameState.actorsB[i].posX2;
                                    GameState.actorsB[i].child.posY = GameState.actorsB[i].posY;
                                }
                                else {
                                    GameState.actorsB[i].child = null;
                                }
                                clear = false;
                            }
                            else {
                                GameState.actorsB[i].flags &= 0xFFFFFFEF;
                            }
                            GameState.actorsB[i].child = null;
                        }
                    }
                }
                if (clear) {
                    this.setAction(64);
                    break;
                }
                break;
        }
        case 64: {
                this.computeBounds();
                if (boundsOverlap(GameState.actorE.bounds, this.hitBox)) {
                    this.accel = 0;
                    this.velocityY = 0;
                    GameState.actorE.setAction(54);
                    break;
                }
                if (GameState.actorE.target != null && GameState.actorE.target.kind == 3 && (GameState.actorE.target.state == 0 || GameState.actorE.target.state == 23) && boundsOverlap(this.bounds, GameState.actorE.target.bounds)) {
                    this.setAction(63);
                    break;
                }
                
                for (int i = 0; i < GameState.bossMaxHealth; ++i) {
                    if (GameState.actorsB[i].kind == 3 && (GameState.actorsB[i].state == 0 || GameState.actorsB[i].state == 23) && boundsOverlap(this.bounds, GameState.actorsB[i].bounds)) {
                        this.setAction(63);
                        return;
                    }
                }

                if (this.isLastFrame()) {
                    this.setAction(66);
                    break;
                }
                break;
        }
        case 65: {
                this.computeBounds();
                // State 65 also attaches lazily through alternateId and leaves for 66 when the
                // kind-3 target reaches state 25.
                if (this.alternateId != -1 && this.target == null) {
                    this.setStandingOn(GameState.findSpriteByKind(this.alternateId));
                }
                if (this.target != null && this.target.kind == 3 && this.target.state == 25) {
                    this.setAction(66);
                }
                if (boundsOverlap(GameState.actorE.bounds, this.hitBox)) {
                    this.accel = 0;
                    this.velocityY = 0;
                    GameState.actorE.setAction(54);
                    break;
                }
                
                // An overlapping kind-3 actor in state 0 or 23 is forced to 0, it and actorE both
                // lose horizontal speed, and it is pushed out to whichever side of posX2 it is on.
                // For example, this.bounds[0] 100 and its bounds[2] 105 shift it by -6, leaving
                // its right edge at 99 once its bounds follow posX2.
                for (int i = 0; i < GameState.bossMaxHealth; ++i) {
                    if (GameState.actorsB[i].kind == 3 && (GameState.actorsB[i].state == 0 || GameState.actorsB[i].state == 23) && boundsOverlap(this.bounds, GameState.actorsB[i].bounds)) {
                        GameState.actorsB[i].setAction(0);
                        final Actor playerActor = GameState.actorE;
                        final Actor blocker = GameState.actorsB[i];
                        int velocityX = 0;
                        blocker.velocityX = velocityX;
                        playerActor.velocityX = velocityX;
                        if (GameState.actorsB[i].posX2 <= this.posX2) {
                            GameState.actorsB[i].posX2 += this.bounds[0] - GameState.actorsB[i].bounds[2] - 1;
                            return;
                        }
                        if (GameState.actorsB[i].posX2 > this.posX2) {
                            GameState.actorsB[i].posX2 += this.bounds[2] - GameState.actorsB[i].bounds[0] + 1;
                            return;
                        }
                        return;
                    }
                }

                // With a target present, 65 ends only through the target's state 25.
                if (this.target == null && this.isLastFrame()) {
                    this.setAction(66);
                    break;
                }
                break;
        }
        case 66: {
                this.computeBounds();
                if (boundsOverlap(GameState.actorE.bounds, this.hitBox)) {
                    this.accel = 0;
                    this.velocityY = 0;
                    GameState.actorE.setAction(54);
                    break;
                }
                if (GameState.actorE.target != null && GameState.actorE.target.kind == 3 && (GameState.actorE.target.state == 0 || GameState.actorE.target.state == 23) && boundsOverlap(this.bounds, GameState.actorE.target.bounds)) {
                    this.setAction(63);
                    break;
                }
                
                for (int i = 0; i < GameState.bossMaxHealth; ++i) {
                    if (GameState.actorsB[i].kind == 3 && (GameState.actorsB[i].state == 0 || GameState.actorsB[i].state == 23) && boundsOverlap(this.bounds, GameState.actorsB[i].bounds)) {
                        this.setAction(63);
                        return;
                    }
                }

                // State 66 closes the loop back to 61.
                if (this.isLastFrame()) {
                    this.setAction(61);
                    break;
                }
                break;
        }
        case 68: {
                break;
        }
        case 69: {
                this.computeBounds();
                // State 69 repaints its bounds on every tick, not at a single frame, until it is
                // removed.
                this.paintArea(this.bounds, true);
                if (this.isLastFrame()) {
                    GameState.removeSprite(this);
                    break;
                }
                break;
        }
        case 94:
        case 95:
        case 98: {
                // actorE's hitBox in state 74 or 93 ends this state: a linked sprite (linkId 0 or
                // more) has all its flags cleared, and this actor goes to 99 and is removed when
                // that animation ends.
                if (boundsOverlap(this.bounds, GameState.actorE.hitBox) && (GameState.actorE.state == 74 || GameState.actorE.state == 93)) {
                    if (this.linkId >= 0) {
                        GameState.findSpriteByKind(this.linkId).flags = 0;
                    }
                    this.setAction(99);
                    break;
                }
                break;
        }
        case 99: {
                if (this.isLastFrame()) {
                    GameState.removeSprite(this);
                    break;
                }
                break;
        }
        case 114: {
                this.computeBounds();
                // Captures actorE unless it is in 94, 24, 47, 54 or 117; leaving out 94 keeps an
                // actor that is already held from being captured again. actorE is placed 6 units
                // past posX2 and posY, stopped, given this actor as its target and set to 94.
                if (GameState.actorE.state != 94 && GameState.actorE.state != 24 && GameState.actorE.state != 47 && GameState.actorE.state != 54 && GameState.actorE.state != 117 && boundsOverlap(GameState.actorE.bounds, this.bounds)) {
                    GameState.actorE.posX2 = this.posX2 + 6;
                    GameState.actorE.posY = this.posY + 6;
                    GameState.actorE.velocityX = (GameState.actorE.velocityY = 0);
                    GameState.actorE.target = this;
                    GameState.actorE.setAction(94);
                    break;
                }
                break;
        }
        }
    }
}
