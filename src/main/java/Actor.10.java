/*
 * Drives the per-frame behaviour of level objects that deal with Game.player. These objects carry,
 * launch, capture or hold the player, act as occupied switches that trigger a linked actor, fall
 * and snap to the tile grid, or remove themselves once an animation ends. Every routine dispatches
 * on state and reads and writes the player's position, velocity, target and action directly. It
 * advances itself with setAction, often once isLastFrame reports the animation done. Linked actors
 * are found by kind through linkId and changed through their flag bits, and positions divided by
 * 20 give the tile indices used with Game.getTile. steerAndDraw shares the static pendingActor and
 * bottomTile and needs canvas set before it draws.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements Entity {
   public int id;
   public int flags;
   /**
    * Holds -1 until the first setAction; every update routine switches on this value.
    */
   public int state = -1;
   public int frame;
   public int animFrame;
   /**
    * Edges as left, top, right, bottom, in the same units as posX2 and posY; several branches call
    * computeBounds first so overlap tests see the current position.
    */
   public int[] bounds;
   public int[] hitBox;
   public int[] hitBox2;
   private int[] params;
   private boolean dirty;
   public TextRenderer sprite;
   public Actor child;
   public Actor target;
   public Actor parent;
   public int velocityX;
   private int velocityY;
   private int accel;
   public int posX2;
   public int posY;
   private boolean active = false;
   private static boolean paused = false;
   public boolean facingLeft;
   public int kind;
   public int waitTimer;
   public int mode;
   public int counter;
   private int interval;
   public int rank;
   public int linkId;
   private int hitFlag;
   public static int[] pathBuffer;
   public static Actor leader;
   public static Actor player;
   private static int pending;
   private static int bottomTile;
   /**
    * Gates the release and mount branches taken on key mask 33024 in states 14 and 26.
    */
   public static boolean canBuild;
   private static boolean locked;
   public static Graphics canvas;
   private int jumpTimer = 0;
   private static boolean brakeFlag;
   private static int fireState = -1;
   private static boolean firing = false;
   private static boolean bossDefeated = false;
   private static boolean climbing = false;
   private static boolean dashing = false;
   public static int keyCount;
   public static Actor currentPlayer = null;
   private static Actor[] actorPool = new Actor[32];
   public static int extraLives;
   public static boolean cheatEnabled = false;
   public static boolean blockInput = false;
   /**
    * Slope actor the player dropped through by holding mask 33024; steerAndDraw ignores the player
    * on that slope until the player leaves its area.
    */
   private static Actor pendingActor;

   /**
    * Acts only when the player carries nothing or carries an actor in state 20 to 25. The bounce
    * needs the carried actor to overlap this one and move toward it or stand still: velocityX
    * times its offset from this actor is then at most zero, e.g. offset +30 with velocityX -1024.
    * A hitBox hit ends in states 26 and 30 and returns true, and both tests can fire in one call.
    */
   private boolean checkTargetContact() {
      if (Game.player.target == null || Game.player.target.state < 26 && Game.player.target.state >= 20) {
         if (Game.player.target != null && Game.player.target.state != 25 && this.boundsOverlap(Game.player.target.bounds, this.bounds) && Game.player.target.velocityX * (Game.player.target.posX2 - this.posX2) <= 0 && this.isNearTarget()) {
            // bounce the carried object back with a quarter more speed
            Game.player.target.velocityX += Game.player.target.velocityX >> 2;
            // Reversing after the increase turns an incoming 1024 into -1280.
            Game.player.target.velocityX = -Game.player.target.velocityX;
            this.setAction(40);
            // The carried state is 20 to 24 here, since 25 was excluded above, so the next state
            // stays below 26.
            Game.player.target.setAction(Game.player.target.state + 1);
         }

         if (Game.player.target != null && this.boundsOverlap(Game.player.target.hitBox, this.bounds)) {
            Game.player.target.setAction(26);
            this.setAction(30);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Does nothing when a child already exists, so repeated calls keep the first child where it is;
    * otherwise the new child is placed at x, y facing right.
    */
   private void spawnChild(int kind, int x, int y) {
      if (this.child == null) {
         this.createChild(12, 11, 8, 302);
         this.child.posX2 = x;
         this.child.posY = y;
         this.child.facingLeft = false;
      }

   }

   /**
    * Recomputes bounds, then samples the tile row one unit below the bottom edge at the left and
    * right edge columns; a tile value of 12 or more at either counts. E.g. left 40, right 79,
    * bottom 59 checks columns 2 and 3 in row 3.
    */
   private boolean isStuckInWall() {
      this.computeBounds();
      int tl = Game.getTile(this.bounds[0] / 20, (this.bounds[3] + 1) / 20);
      int tr = Game.getTile(this.bounds[2] / 20, (this.bounds[3] + 1) / 20);
      return tl >= 12 || tr >= 12;
   }

   /**
    * Only state 0 does anything: while blockInput is set and this actor touches the player, it
    * stays registered as the player's partner and refreshes the player's waitTimer on every call.
    */
   private void updateGrabState() {
      switch(this.state) {
      case 0:
         if (Actor.blockInput && this.boundsOverlap(this.bounds, Game.player.bounds)) {
            Actor.cheatEnabled = true;
            Game.player.partner = this;
            Game.player.waitTimer = this.waitTimer - 2;
            return;
         } else {
            // Only the registered partner undoes the registration, so another state 0 actor out of
            // reach never clears a partner it does not own.
            if (Game.player.partner == this) {
               Actor.cheatEnabled = false;
               Game.player.partner = null;
               Game.player.waitTimer = 100;
            }

            return;
         }
      default:
      }
   }

   /**
    * Cycles 234, 233, 235 and back to 234 as the player enters its hitBox. The sprite frame is
    * taken from params[0] on every call, so params must be set whenever sprite is.
    */
   private void updateLinkedState() {
      if (this.sprite != null) {
         this.sprite.setFrame(this.params[0]);
      }

      switch(this.state) {
      case 233:
         if (this.boundsOverlap(Game.player.bounds, this.hitBox)) {
            Game.player.applyAction(24, 236, 0, this);
         }

         if (this.isLastFrame()) {
            this.setAction(235);
            // -65 clears only flag bit 64.
            this.flags &= -65;
            Game.player.setAction(24);
            if (this.facingLeft) {
               Game.player.facingLeft = true;
            } else {
               Game.player.facingLeft = false;
            }

            // Launches the player in this actor's facing direction and upward.
            Game.player.velocityX = Game.player.facingLeft ? -2304 : 2304;
            Game.player.velocityY = -6144;
         }
         break;
      case 234:
         // The idle state waits for contact, matches the player's facing to its own and starts the
         // launch animation.
         if (this.boundsOverlap(Game.player.bounds, this.hitBox)) {
            if (this.facingLeft) {
               Game.player.facingLeft = true;
            } else {
               Game.player.facingLeft = false;
            }

            Game.player.applyAction(24, 236, 0, this);
            this.setAction(233);
         }
         break;
      case 235:
         if (this.isLastFrame()) {
            this.setAction(234);
         }
         break;
      default:
         return;
      }

   }

   /**
    * Runs the per-state behaviour; states not listed, and 0, 10 and 23, do nothing each frame.
    * Cases that skip computeBounds test bounds left from an earlier update.
    */
   private void updateState() {
      switch(this.state) {
      case 0:
      case 23:
         return;
      case 2:
         this.computeBounds();
         // The player latches on only with no target, in mode 2, with posX2 inside this span,
         // under 20 apart horizontally and 40 vertically, facing the same way and in a safe state.
         // Integer division truncates, so a gap of 19 gives 0 and a gap of 39 gives 1.
         if (Game.player.target == null && Game.player.mode == 2 && this.bounds[0] < Game.player.posX2 && this.bounds[2] > Game.player.posX2 && Math.abs((this.posX2 - Game.player.posX2) / 20) < 1 && Math.abs((this.posY - Game.player.posY) / 20) < 2 && this.facingLeft == Game.player.facingLeft && isSafeState(Game.player.state)) {
            this.velocityY = 0;
            Game.player.velocityX = 0;
            Game.player.setStandingOn(this);
            Game.player.setAction(97);
         }

         // While attached, the player follows this actor every frame except in state 54.
         if (Game.player.target == this && Game.player.state != 54) {
            Game.player.followTarget();
         }

         return;
      case 3:
      case 21:
         this.computeBounds();
         if (Game.player.target == this && Game.player.state != 54) {
            Game.player.followTarget();
         }

         if (this.isLastFrame()) {
            this.setAction(2);
         }

         return;
      case 4:
         // Triggers only when the player overlaps, is not rising, and the player's vertical centre
         // lies above this top edge; e.g. player top 100 and bottom 140 give centre 120, which
         // must be under bounds[1].
         if (!this.boundsOverlap(Game.player.bounds, this.bounds) || Game.player.velocityY < 0 || (Game.player.bounds[1] + Game.player.bounds[3] >> 1) >= this.bounds[1]) {
            return;
         }

         Game.player.applyCommand(2);
         Game.player.facingLeft = !this.facingLeft;
         // interval and rank are passed on as action arguments; state 5 returns to 4 once its
         // animation ends.
         Game.player.applyAction(11, this.interval, this.rank, this);
         this.setAction(5);
         return;
      case 5:
         if (this.isLastFrame()) {
            this.setAction(4);
         }

         return;
      case 6:
         ++this.counter;
         // hitFlag marks a timed trigger: with interval nonzero it fires when counter reaches
         // rank, e.g. rank 30 fires on the 30th update after the last reset.
         this.hitFlag = this.interval != 0 && this.counter >= this.rank ? 1 : 0;
         // Contact needs the player to face the same way as this actor; a timed trigger needs no
         // contact.
         if (this.boundsOverlap(Game.player.bounds, this.hitBox) && Game.player.facingLeft == this.facingLeft || this.hitFlag != 0) {
            this.counter = 0;
            // Only a contact trigger applies action 24 to the player.
            if (this.hitFlag == 0) {
               Game.player.applyAction(24, 81, 0, this);
            }

            this.setAction(7);
         }

         return;
      case 7:
         this.computeBounds();
         // At the end of the animation the player is thrown with action 47 at 1280 in this actor's
         // facing direction and 40 is added to posY, even after a timed trigger.
         if (this.isLastFrame()) {
            this.setAction(6);
            Game.player.setAction(47);
            Game.player.velocityX = this.facingLeft ? -1280 : 1280;
            Game.player.posY += 40;
            return;
         } else {
            // Before the end a timed trigger leaves the player alone; a contact trigger applies
            // action 24 while bounds have width, and action 25 when they collapse to one x other
            // than posX2.
            if (this.hitFlag != 0) {
               return;
            }

            if (this.bounds[0] != this.bounds[2]) {
               Game.player.applyAction(24, 81, 0, this);
               return;
            }

            if (this.bounds[0] != this.posX2) {
               Game.player.applyAction(25, 81, 0, this);
               return;
            }

            return;
         }
      case 10:
         return;
      case 14:
         // State 54 always detaches the player and stops this actor before anything else.
         if (Game.player.state == 54) {
            this.velocityX = 0;
            Game.player.setStandingOn(null);
            return;
         }

         this.computeBounds();
         // With a target already held or a grab delay running, only the actor the player holds
         // reacts; others return.
         if (Game.player.target != null || Game.grabDelay > 0) {
            if (Game.player.target != this) {
               return;
            }

            if (Game.player.state == 54) {
               Game.player.setStandingOn(null);
               return;
            }

            if (this.boundsOverlap(Game.player.bounds, this.bounds)) {
               if (!isFollowState(Game.player.state)) {
                  Game.player.posX2 = this.posX2;
               }

               // Mask 16388 moves the player up this actor unless pending is 22; with pending at
               // 12 or more the player leaves through applyAlignment(59, 257) and input is
               // cleared.
               if (Game.isPressed(16388) && pending != 22) {
                  Game.player.velocityX = 0;
                  if (pending >= 12) {
                     Game.player.setStandingOn(null);
                     Game.player.applyAlignment(59, 257);
                     Game.clearInput();
                     return;
                  }

                  Game.player.setAction(55);
                  Game.player.velocityY = -2048;
                  // If this top lies below the player's top, posY is reset from this top plus the
                  // player's bounds height and climbing stops.
                  if (this.bounds[1] > Game.player.bounds[1]) {
                     Game.player.posY = this.bounds[1] + Game.player.bounds[3] - Game.player.bounds[1];
                     Game.player.velocityY = 0;
                  }
               } else if (Game.isPressed(33024)) {
                  Game.player.velocityX = 0;
                  if (canBuild) {
                     Game.player.setStandingOn(null);
                     Game.player.applyAlignment(0, 8201);
                     Game.clearInput();
                     return;
                  }

                  Game.player.setAction(56);
                  Game.player.velocityY = 2048;
               } else {
                  // Horizontal masks move this actor and the player together at 1280 only when
                  // isPathClear finds that side open; state 22 carries the move and returns here.
                  if (Game.isPressed(4112) && this.isPathClear(true)) {
                     this.velocityX = -1280;
                     Game.player.velocityX = this.velocityX;
                     Game.player.facingLeft = this.facingLeft = true;
                     this.setAction(22);
                     Game.player.setAction(58);
                     return;
                  }

                  if ((Game.isPressed(8256)) && this.isPathClear(false)) {
                     this.velocityX = 1280;
                     Game.player.velocityX = this.velocityX;
                     Game.player.facingLeft = this.facingLeft = false;
                     this.setAction(22);
                     Game.player.setAction(58);
                     return;
                  }

                  // Masks 2 and 8 only turn the player and start action 24; with no input the
                  // player hangs still at this x unless it is in a follow state.
                  if (Game.isPressed(2) && pending != 22 && !isFollowState(Game.player.state)) {
                     Game.player.facingLeft = true;
                     Game.player.setAction(24);
                  } else if (Game.isPressed(8) && pending != 22 && !isFollowState(Game.player.state)) {
                     Game.player.facingLeft = false;
                     Game.player.setAction(24);
                  } else {
                     if (isFollowState(Game.player.state)) {
                        return;
                     }

                     Game.player.setAction(57);
                     Game.player.velocityX = 0;
                     Game.player.velocityY = 0;
                     Game.player.posX2 = this.posX2;
                  }
               }
            } else {
               // Losing contact while holding this actor detaches the player.
               Game.player.setStandingOn(null);
            }

            return;
         } else {
            // Without a held target the player attaches by overlapping in a follow state, or by
            // pressing mask 16388 in a safe state. It can also attach by pressing mask 33024 from
            // just above: this x inside the player's span and this top 1 to 19 below the player's
            // bottom.
            if (this.boundsOverlap(Game.player.bounds, this.bounds)) {
               if (!isFollowState(Game.player.state) && (!Game.isPressed(16388) || !isSafeState(Game.player.state))) {
                  return;
               }

               Game.player.setStandingOn(this);
               Game.player.setAction(57);
               Game.player.posX2 = this.posX2;
               if (this.bounds[1] > Game.player.bounds[1]) {
                  Game.player.posY = this.bounds[1] + Game.player.bounds[3] - Game.player.bounds[1];
               }

               this.velocityX = 0;
               this.velocityY = 0;
            } else if (this.posX2 > Game.player.bounds[0] && this.posX2 < Game.player.bounds[2] && this.bounds[1] - Game.player.bounds[3] > 0 && this.bounds[1] - Game.player.bounds[3] < 20 && Game.isPressed(33024)) {
               Game.player.setStandingOn(this);
               Game.player.setAction(57);
               // The player's bounds are refreshed first so the height used for posY is current.
               Game.player.computeBounds();
               Game.player.posX2 = this.posX2;
               Game.player.posY = this.bounds[1] + Game.player.bounds[3] - Game.player.bounds[1];
               this.velocityX = 0;
               this.velocityY = 0;
            }

            return;
         }
      case 15:
         this.computeBounds();
         return;
      case 16:
         this.computeBounds();
         // Skipping states 111 and 112 stops the capture restarting each frame while the player is
         // already held.
         if (Game.player.state != 111 && Game.player.state != 112 && this.boundsOverlap(Game.player.bounds, this.bounds)) {
            Game.player.posX2 = this.posX2;
            Game.player.posY = this.posY;
            Game.player.velocityY = 0;
            Game.player.velocityX = 0;
            Game.player.setAction(111);
         }

         return;
      case 18:
         // The player's jumpTimer reset and queued action happen once, since this actor moves
         // straight to 19.
         if (canGrabPlayer() && this.boundsOverlap(Game.player.hitBox, this.bounds)) {
            Game.player.jumpTimer = 0;
            Game.player.queueAction(2);
            this.setAction(19);
            return;
         }

         return;
      case 19:
         Actor other;
         // At frame 2 the linked actor loses flag bit 128; at the last frame it loses bit 32, the
         // link is dropped and this actor is removed.
         if (this.frame == 2 && this.linkId != -1) {
            other = Game.findSpriteByKind(this.linkId);
            if (other != null) {
               other.flags &= -129;
            }
         }

         if (this.isLastFrame()) {
            if (this.linkId != -1) {
               other = Game.findSpriteByKind(this.linkId);
               if (other != null) {
                  other.flags &= -33;
               }

               this.linkId = -1;
            }

            Game.removeSprite(this);
            return;
         }

         return;
      case 20:
         if (this.isLastFrame()) {
            Game.removeSprite(this);
            return;
         }

         return;
      case 22:
         // Each frame the player takes this velocityX and posX2 with no vertical speed, so on the
         // last frame it stops too; state 54 or the animation end returns this actor to 14.
         if (Game.player.state == 54) {
            this.velocityX = 0;
            this.setAction(14);
            Game.player.setStandingOn(null);
            return;
         } else {
            if (this.isLastFrame()) {
               this.velocityX = 0;
               this.setAction(14);
               Game.player.setAction(57);
            }

            Game.player.velocityY = 0;
            Game.player.velocityX = this.velocityX;
            Game.player.posX2 = this.posX2;
            return;
         }
      case 24:
      case 25:
         // Counts as occupied when the player overlaps it or, failing that, when a kind 3 actor in
         // state 0, 23, 37 or 38 among the first Game.bossMaxHealth entries of Game.actors
         // overlaps it. That actor gets flag bit 16, and aw flag 2 is added if clear.
         boolean onPlatform = false;
         if (this.boundsOverlap(this.bounds, Game.player.bounds)) {
            onPlatform = true;
         }

         if (!onPlatform) {
            for(int j = 0; j < Game.bossMaxHealth; ++j) {
               if (Game.actors[j] != null && Game.actors[j].kind == 3 && (Game.actors[j].state == 0 || Game.actors[j].state == 23 || Game.actors[j].state == 37 || Game.actors[j].state == 38) && this.boundsOverlap(this.bounds, Game.actors[j].bounds)) {
                  if (Game.isAwClear(2)) {
                     Game.addAwFlags(2);
                  }

                  Game.actors[j].flags |= 16;
                  onPlatform = true;
                  break;
               }
            }
         }

         // State 24 waits for occupation. State 25 sets bit 64 once at the end of its animation,
         // sends the linked actor to 5, and sends it to 18 when occupation ends.
         if (this.state == 24) {
            if (onPlatform) {
               this.setAction(25);
            }
         } else {
            if (this.isLastFrame() && (this.flags & 64) == 0) {
               this.flags |= 64;
               if (this.linkId != -1 && (other = Game.findSpriteByKind(this.linkId)) != null) {
                  other.setAction(5);
               }
            }

            if (!onPlatform) {
               this.setAction(24);
               if (this.linkId != -1 && (other = Game.findSpriteByKind(this.linkId)) != null) {
                  other.setAction(18);
               }
            }
         }

         return;
      case 26:
         if (this.boundsOverlap(Game.player.bounds, this.bounds)) {
            // Mask 33024 with canBuild mounts the player unless this is already its target,
            // clearing any child first; otherwise contact shows the child 20 below this bottom
            // edge, creating it once.
            if (Game.isPressed(33024) && Game.player.target != this && canBuild) {
               if (this.child != null) {
                  this.clearLinked();
               }

               Game.player.setAction(143);
               Game.player.setStandingOn(this);
               Game.player.posX2 = this.posX2;
               this.waitTimer = 1;
               return;
            }

            if (this.child == null) {
               this.createChild(12, 11, 6, 302);
            }

            this.child.flags &= -129;
            this.child.posY = this.bounds[3] + 20;
            this.child.posX2 = this.posX2;
            this.child.facingLeft = false;
         } else {
            // Without contact a player standing on this actor is released and the child hidden by
            // setting bit 128.
            if (Game.player.target == this) {
               Game.player.setStandingOn(null);
            }

            if (this.child != null) {
               this.child.flags |= 128;
            }
         }

         return;
      case 27:
         this.computeBounds();
         // Stops a kind 3 actor in state 0 or 23 that overlaps while moving toward this actor:
         // velocityX times (this x minus its x) is positive, e.g. velocityX 512 with this actor 40
         // to the right. The player's carried actor is handled first and also detaches the player.
         if (Game.player.target != null && Game.player.target.kind == 3 && (Game.player.target.state == 0 || Game.player.target.state == 23) && Game.player.target.velocityX * (this.posX2 - Game.player.target.posX2) > 0 && Game.player.boundsOverlap(Game.player.target.bounds, this.bounds)) {
            Game.player.target.setAction(0);
            Game.player.handleAirInput();
            Game.player.target.velocityX = Game.player.velocityX = 0;
            Game.player.setStandingOn(null);
            return;
         }

         for(int j = 0; j < Game.bossMaxHealth; ++j) {
            if (Game.actors[j].kind == 3 && (Game.actors[j].state == 0 || Game.actors[j].state == 23) && this.boundsOverlap(Game.actors[j].bounds, this.bounds) && Game.actors[j].velocityX * (this.posX2 - Game.actors[j].posX2) > 0) {
               Game.actors[j].setAction(0);
               Game.actors[j].velocityX = 0;
            }
         }

         return;
      case 31:
         if (this.isLastFrame()) {
            Game.removeSprite(this);
            return;
         }

         return;
      case 33:
         // The link is used once: a linked kind 3 actor in state 35 goes to 8 and linkId becomes
         // -1.
         if (this.linkId != -1) {
            other = Game.findSpriteByKind(this.linkId);
            if (other != null && other.kind == 3 && other.state == 35) {
               other.setAction(8);
            }

            this.linkId = -1;
         }

         if (this.velocityY > 5120) {
            this.velocityY = 5120;
         }

         // Lands on a tile of 20 or above, or 2, at posX2 and posY; posY is floored to the tile
         // edge, so 127 becomes 120.
         int floorTile = Game.getTile(this.posX2 / 20, this.posY / 20);
         if (floorTile >= 20 || floorTile == 2) {
            this.velocityY = 0;
            this.posY = this.posY / 20 * 20;
            this.setAction(34);
            return;
         }

         return;
      case 34:
         if (this.isLastFrame()) {
            this.flags |= 64;
            return;
         }

         return;
      case 36:
         if (this.isLastFrame()) {
            Game.removeSprite(this);
            return;
         }

         return;
      case 37:
         // States 37 and 38 pin waitTimer at 101 and flip on isStuckInWall. 38 sets accel 512
         // until a solid tile is below; then 37 paints its area, sets posY one past the top of its
         // bottom row (bottom 133 gives 121) and stops.
         this.waitTimer = 101;
         if (!this.isStuckInWall()) {
            this.setAction(38);
            return;
         }

         return;
      case 38:
         this.waitTimer = 101;
         if (this.isStuckInWall()) {
            this.setAction(37);
            this.computeBounds();
            this.paintArea(this.bounds, false);
            this.posY = this.bounds[3] / 20 * 20 + 1;
            this.velocityY = 0;
            this.accel = 0;
            return;
         }

         this.accel = 512;
         return;
      case 43:
         // computeBounds returns the bounds tested here; flags must not be exactly 128, and a
         // linkId of 0 or more resets the linked actor's flags to 0.
         if (this.boundsOverlap(Game.player.bounds, this.computeBounds()) && this.flags != 128) {
            if (this.linkId >= 0) {
               Game.findSpriteByKind(this.linkId).flags = 0;
            }

            Game.updateTimer();
            Game.setScrollPos(8);
            this.setAction(44);
         }

         return;
      case 44:
         if (this.isLastFrame()) {
            Game.removeSprite(this);
            return;
         }
      }

   }

   /**
    * Scans three columns outward, starting at the column under the edge on that side, in the row
    * above the bottom row and the row below the top row. Tiles above 12 block, so 12 passes here
    * though isStuckInWall counts it. E.g. left edge 45 checks columns 2, 1, 0, using bounds as
    * last computed.
    */
   private boolean isPathClear(boolean leftSide) {
      int dir = leftSide ? -1 : 1;
      int col = leftSide ? this.bounds[0] / 20 : this.bounds[2] / 20;
      int footRow = this.bounds[3] / 20 - 1;
      int midRow = this.bounds[1] / 20 + 1;

      // check the next three columns for solid tiles
      for(int i = 0; i < 3; ++i) {
         if (Game.getTile(col, footRow) > 12) {
            return false;
         }

         if (Game.getTile(col, midRow) > 12) {
            return false;
         }

         col += dir;
      }

      return true;
   }

   // Draws a sloped line over the given area and lets the player slide along it.
   private static void steerAndDraw(int[] aabb, boolean splitLeft, Actor actor) {
      // The player counts as on the slope only when overlapping aabb and not in state 54.
      boolean playerAbove = boundsOverlap(Game.player.bounds, aabb);
      if (Game.player.state == 54) {
         playerAbove = false;
      }

      // yTop stays in world units until the snap test is done; the other endpoints become screen
      // units by subtracting the camera.
      int yTop = aabb[1];
      int yBot = aabb[3] - Game.cameraY;
      int segX1;
      int segX2;
      // splitLeft runs the line from top-left to bottom-right; otherwise from top-right to
      // bottom-left.
      if (splitLeft) {
         segX1 = aabb[0] - Game.cameraX;
         segX2 = aabb[2] - Game.cameraX;
      } else {
         segX1 = aabb[2] - Game.cameraX;
         segX2 = aabb[0] - Game.cameraX;
      }

      int kinkX = -1;
      int kinkY = 0;
      int slopeAngle;
      if (playerAbove && pendingActor != actor) {
         if (Game.player.posX2 >= aabb[0] && Game.player.posX2 <= aabb[2]) {
            kinkX = Game.player.posX2 - Game.cameraX;
         }

         // Slope is height over width in 8.8 fixed point, so aabb width must be nonzero: height 40
         // over width 80 gives 128, and a player 30 from the high end sits 128*30>>8 = 15 below
         // yTop.
         slopeAngle = (aabb[3] - aabb[1] << 8) / (aabb[2] - aabb[0]);
         int ridgeHeight;
         if (splitLeft) {
            ridgeHeight = slopeAngle * (Game.player.posX2 - aabb[0]) >> 8;
         } else {
            ridgeHeight = slopeAngle * (aabb[2] - Game.player.posX2) >> 8;
         }

         kinkY = yTop + ridgeHeight;
         // Snaps when the player's x is within aabb and its top lies from 20 above to 30 below the
         // line point: the player goes 35 above that point and slides downhill at 2560 with
         // vertical speed four times the slope, 512 for slope 128.
         if (kinkX != -1 && Game.player.bounds[1] >= kinkY - 20 && Game.player.bounds[1] <= kinkY + 30) {
            Game.player.posY = kinkY - 35;
            Game.player.velocityY = slopeAngle * 1024 >> 8;
            if (splitLeft) {
               Game.player.facingLeft = false;
               Game.player.velocityX = 2560;
            } else {
               Game.player.facingLeft = true;
               Game.player.velocityX = -2560;
            }

            if (Game.player.state == 54) {
               Game.player.posY += 40;
            } else if (Game.player.state != 42) {
               Game.player.setAction(174);
            }

            // Holding mask 33024 drops through: the player moves 40 lower and keeps action 47 only
            // if bottomTile is 20 or less after computeHeadRoom, otherwise it moves back and its
            // motion resets.
            if (Game.isHeld(33024)) {
               pendingActor = actor;
               Game.player.posY += 40;
               Game.player.computeHeadRoom();
               if (bottomTile <= 20) {
                  Game.player.setAction(47);
               } else {
                  Game.player.posY -= 40;
                  Game.player.resetMotion();
               }
            } else if (Game.isHeld(16388) || splitLeft && Game.isHeld(8) || !splitLeft && Game.isHeld(2)) {
               Game.player.posY -= 40;
               Game.player.setAction(173);
               if (splitLeft) {
                  Game.player.velocityX = 2304;
               } else {
                  Game.player.velocityX = -2304;
               }

               Game.player.velocityY = -2560;
               Game.player.computeHeadRoom();
               if (bottomTile <= 20) {
                  Game.player.setAction(173);
               } else {
                  Game.player.velocityY = 0;
                  Game.player.velocityX = 0;
                  Game.player.resetMotion();
               }
            }
         } else if (Game.player.state == 42) {
            Game.player.setAction(47);
            Game.player.velocityX = 0;
            Game.player.velocityY = 0;
         }

         yTop -= Game.cameraY;
         kinkY -= Game.cameraY;
      } else {
         if (!playerAbove && pendingActor == actor) {
            pendingActor = null;
         }

         yTop -= Game.cameraY;
      }

      // Each line is drawn twice, one pixel apart and 7 pixels lower; with the player on it, the
      // line bends at the player's x.
      if (kinkX == -1) {
         canvas.setColor(-3584205);
         canvas.drawLine(segX1, yTop + 7, segX2, yBot + 7);
         canvas.setColor(-3584205);
         canvas.drawLine(segX1 + 1, yTop + 1 + 7, segX2 + 1, yBot + 1 + 7);
      } else {
         canvas.setColor(-3584205);
         canvas.drawLine(segX1, yTop + 7, kinkX, kinkY + 7);
         canvas.drawLine(kinkX, kinkY + 7, segX2, yBot + 7);
         canvas.setColor(-3584205);
         canvas.drawLine(segX1 + 1, yTop + 1 + 7, kinkX + 1, kinkY + 1 + 7);
         canvas.drawLine(kinkX + 1, kinkY + 1 + 7, segX2 + 1, yBot + 1 + 7);
      }

   }

   /**
    * Restores fireState to its initial -1.
    */
   public static void resetLastId() {
      fireState = -1;
   }
}
