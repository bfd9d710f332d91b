/*
 * Runs a game object that can be a pickup, a projectile, a thrown or falling hazard, or the holder
 * of the player's command state. updateAI branches on state. While a projectile flies (states 1, 7
 * and 12 without flag 0x80), it steps toward the static target point and, on arrival, applies an
 * effect chosen by currentPlayer's kind and state. The other states handle pickups, bounces and
 * removal when an animation ends. handleCombat tests this actor's hitBox against every sprite and
 * advances the state of each actor it strikes. Tiles are 20 world units wide, and fixed-point
 * coordinates carry 8 fraction bits.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements Entity {
	/**
	 * Position in world units shifted left by 8, as the spawn code sets it from posX << 8. The
	 * projectile step in updateAI is measured from this point.
	 */
	public int fixedX;
	private int fixedY;
	/**
	 * Bit 0x80 ends a projectile's flight: once it is set, updateAI takes the non-flight branch.
	 */
	public int flags;
	public int state = -1;
	public int frame;
	public int variant;
	public int[] bounds;
	public int[] hitBox;
	private int[] drawBox;
	private boolean hidden;
	public TextRenderer renderer;
	public Actor child;
	public Actor target;
	public Actor partner;
	public int velocityX;
	private int velocityY;
	private int accelX;
	private int accelY;
	public int posX;
	public int posY;
	private boolean frozen = false;
	public boolean facingLeft;
	public int kind;
	public int mode;
	public int health;
	public int rank;
	public int linkId;
	private int maxHealth;
	public static int[] frameOffsets;
	public static Actor leader;
	/**
	 * Set by spawn and read right after it by the caller, which places the new actor and adds it
	 * with GameState.addSprite before spawning again.
	 */
	public static Actor spawned;
	public static Actor focus;
	public static boolean canBuild;
	private static boolean inputLocked;
	private static boolean pauseRequested;
	private static boolean resetPending = false;
	private static int originX;
	private static int originY;
	private static int targetX;
	private static int targetY;
	/**
	 * The actor that a state 1 or 12 projectile acts on when it arrives. updateAI reads its kind
	 * and state, then sets it back to null.
	 */
	public static Actor currentPlayer = null;
	/**
	 * Aim angle in degrees. applyCommand resets it to 90, which maps to frame (90 - 30 + 10) / 20
	 * = 3.
	 */
	private static int angle = 90;
	/**
	 * Damage per hit, indexed by GameState.menuIndex, as are rocketFireDelays and
	 * messageDurations.
	 */
	private static int[] damageValues;
	public static int spawnCounter;
	public static final int[] rocketFireDelays;
	public static final int[] messageDurations;
	public static int currentCommand;
	public static int rocketTimer;
	public static int messageTimer;
	/**
	 * Bitmask of the commands the player may select. queueCommand adds bits, applyCommand tests
	 * them, and command 0 needs no bit.
	 */
	public static int unlockedCommands;
	public static int dirtyFlags;

	// Writes tiles over the given area: cleared, or marked according to this actor.
	private void paintArea(int[] area, boolean clear) {
		// Edges are pulled in by half a tile before dividing by the 20-unit tile size; for
		// example, an x range of 30..90 covers tiles 40/20 = 2 through 80/20 = 4.
		int x0 = (area[0] + 10) / 20;
		int x1 = (area[2] - 10) / 20;
		int y0 = (area[1] + 10) / 20;
		int y1 = (area[3] - 10) / 20;
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				// A clear always writes 0 whatever the actor is. Otherwise kind 3 in state 30
				// writes 2 and every other actor writes 20.
				if (clear) {
					GameState.setTile(x, y, 0);
				} else if (kind == 3 && state == 30) {
					GameState.setTile(x, y, 2);
				} else {
					GameState.setTile(x, y, 20);
				}
			}
		}
	}

	/**
	 * Adds the command's bit to the unlocked mask and selects it at once, without the checks or
	 * player action changes that applyCommand makes.
	 */
	public static void queueCommand(int cmd) {
		unlockedCommands |= cmd;
		currentCommand = cmd;
	}

	/**
	 * Returns false when the command is refused. A locked non-zero command is refused before
	 * anything changes. The later refusals, in the rocket and aiming checks, first put
	 * currentCommand back to 0.
	 */
	private boolean applyCommand(int cmd) {
		if (cmd != 0 && (unlockedCommands & cmd) == 0) {
			return false;
		}
		GameState.needsRefresh = true;
		currentCommand = cmd;
		// Every accepted command first releases a kind-13 child of currentPlayer that is in state
		// 2 or 8.
		if (currentPlayer != null && currentPlayer.child != null && currentPlayer.child.kind == 13
				&& (currentPlayer.child.state == 2 || currentPlayer.child.state == 8)) {
			currentPlayer.clearLinked();
		}
		// Commands 1 and 8 enter aiming. Command 1 also needs rocketTimer above zero, while
		// command 8 skips that check.
		if (cmd == 1 || cmd == 8) {
			if (rocketTimer <= 0 && cmd != 8) {
				// The recursive call with 0 needs no unlocked bit and takes neither branch below.
				// It only clears currentCommand and sets the refresh flag before this call returns
				// false.
				applyCommand(0);
				if (currentPlayer != null && currentPlayer.child != null
						&& currentPlayer.child.kind == 13 && currentPlayer.child.state == 2) {
					currentPlayer.clearLinked();
				}
				return false;
			}
			if (state != 42 && state != 45) {
				setAction(115);
			} else {
				setAction(45);
			}
			GameState.clearInput();
			// Aiming restarts at 90 degrees. The frame counts 20-degree sectors from 30, with +10
			// for rounding, so 90 gives frame 3.
			angle = 90;
			frame = (angle - 30 + 10) / 20;
			computeBounds();
			updateAiming();
		} else if (cmd != 0 && (state == 42 || state == 45)) {
			currentCommand = 0;
			if (currentPlayer != null && currentPlayer.child != null
					&& currentPlayer.child.kind == 13 && currentPlayer.child.state == 2) {
				currentPlayer.clearLinked();
			}
			return false;
		}
		return true;
	}

	/**
	 * Draws frame fi repeatedly along the segment between two fixed-point world points, producing
	 * a dotted trail.
	 */
	private static void paintPath(Graphics g, TextRenderer o, int fi, int x1, int y1, int x2, int y2) {
		// The camera offsets are whole pixels, so they are shifted into the same 8-bit fixed point
		// before being subtracted.
		x1 -= GameState.cameraX << 8;
		x2 -= GameState.cameraX << 8;
		y1 -= GameState.cameraY << 8;
		y2 -= GameState.cameraY << 8;
		int dist = GameState.approxDistance(x1 - x2, y1 - y2);
		int steps = 0;
		// The spacing is 1280 fixed-point units (5 pixels) for frame 75 and 1706 (about 6.7
		// pixels) for other frames. For example, a 50-pixel gap is 12800, which gives 10 dots with
		// frame 75.
		if (fi == 75) {
			steps = dist / 1280;
		} else {
			steps = dist / 1706;
		}
		// A gap shorter than one spacing draws a single frame at the end point.
		if (steps == 0) {
			o.drawFrame(g, fi, x2 >> 8, y2 >> 8, 0, 0, 0);
		} else {
			int dx = (x2 - x1) / steps;
			int dy = (y2 - y1) / steps;
			// Dots start at the first point and stop one step short of the second point, which is
			// not drawn.
			for (int i = 0; i < steps; i++) {
				o.drawFrame(g, fi, (x1 + i * dx) >> 8, (y1 + i * dy) >> 8, 0, 0, 0);
			}
		}
	}

	/**
	 * Runs once per tick. Each pickup case below removes this actor and returns, so at most one
	 * pickup fires per tick.
	 */
	private void updateAI() {
		// States 1, 7 and 12 are projectiles in flight. This branch handles every other state, and
		// any actor with flag 0x80 set.
		if (state != 1 && state != 7 && state != 12 || (flags & 0x80) != 0) {
			if (state == 28 && boundsOverlap(bounds, GameState.player.bounds)) {
				// Each pickup switches to screen 21 only when setText reports success; the rest of
				// the pickup runs either way.
				if (GameState.setText(0, 0, 28, -1)) {
					GameState.setScreen(21);
				}
				messageTimer = messageDurations[GameState.menuIndex];
				GameState.needsRefresh = true;
				GameState.setScrollPos(8);
				GameState.player.setAction(119);
				GameState.clearInput();
				// Puts the player in action 119 with all motion zeroed, which freezes it while the
				// message shows.
				GameState.player.velocityX = GameState.player.velocityY = GameState.player.accelX = GameState.player.accelY = 0;
				GameState.removeSprite(this);
				return;
			} else if (state == 27 && boundsOverlap(bounds, GameState.player.bounds)) {
				if (GameState.setText(0, 0, 29, -1)) {
					GameState.setScreen(21);
				}
				rocketTimer = rocketFireDelays[GameState.menuIndex];
				GameState.setScrollPos(8);
				GameState.player.setAction(119);
				GameState.clearInput();
				GameState.player.velocityX = GameState.player.velocityY = GameState.player.accelX = GameState.player.accelY = 0;
				GameState.removeSprite(this);
				return;
			} else if (state == 13 && boundsOverlap(bounds, GameState.player.bounds)) {
				if (GameState.setText(0, 0, 28, -1)) {
					GameState.setScreen(21);
				}
				queueCommand(4);
				messageTimer = messageDurations[GameState.menuIndex];
				GameState.needsRefresh = true;
				GameState.player.applyCommand(4);
				GameState.setScrollPos(8);
				GameState.player.setAction(119);
				GameState.clearInput();
				GameState.player.velocityX = GameState.player.velocityY = GameState.player.accelX = GameState.player.accelY = 0;
				GameState.removeSprite(this);
				return;
			} else if (state == 0 && boundsOverlap(bounds, GameState.player.bounds)) {
				if (GameState.setText(0, 0, 29, -1)) {
					GameState.setScreen(21);
				}
				// Sets a fresh rocketTimer before applying command 1, because applyCommand refuses
				// command 1 while rocketTimer is zero or below.
				queueCommand(1);
				rocketTimer = rocketFireDelays[GameState.menuIndex];
				GameState.player.applyCommand(1);
				GameState.setScrollPos(8);
				GameState.player.setAction(119);
				GameState.clearInput();
				GameState.player.velocityX = GameState.player.velocityY = GameState.player.accelX = GameState.player.accelY = 0;
				GameState.removeSprite(this);
				return;
			} else if (state == 11 && boundsOverlap(bounds, GameState.player.bounds)) {
				if (GameState.setText(0, 0, 30, -1)) {
					GameState.setScreen(21);
				}
				queueCommand(2);
				GameState.player.applyCommand(2);
				GameState.setScrollPos(8);
				GameState.player.setAction(119);
				GameState.clearInput();
				GameState.player.velocityX = GameState.player.velocityY = GameState.player.accelX = GameState.player.accelY = 0;
				GameState.removeSprite(this);
				return;
			} else {
				switch (state) {
				// Waits for the animation to finish, checks for hits, then moves to state 15.
				case 14: {
					if (isLastFrame()) {
						computeBounds();
						handleCombat();
						setAction(15);
						return;
					}
					break;
				}
				case 15: {
					// In state 15 the actor hurts the player on every tick that its hitBox
					// overlaps the player, and it is removed when its animation ends.
					computeBounds();
					handleCombat();
					if (boundsOverlap(hitBox, GameState.player.bounds)) {
						GameState.player.applyAction(4, 0, 0, this);
					}
					if (isLastFrame()) {
						GameState.removeSprite(this);
						return;
					}
					break;
				}
				case 16: {
					// The horizontal acceleration opposes the direction of travel, and gravity
					// adds 512 per tick. The clamp below stops the braking from turning into
					// backward motion.
					accelX = facingLeft ? 85 : -85;
					accelY = 512;
					boolean combat = handleCombat();
					if (combat) {
						accelY = accelX = velocityY = velocityX = 0;
						setAction(15);
					}
					if (facingLeft) {
						if (velocityX > 0) {
							velocityX = 0;
						}
					} else {
						if (velocityX < 0) {
							velocityX = 0;
						}
					}
					if (velocityX != 0) {
						boolean isCollide = false;
						if (bounds != null) {
							// Probes the tile column just beyond the leading edge, across every
							// row the bounds span. A collision value of 12 or more counts as a
							// wall.
							int x0 = (facingLeft ? bounds[0] : bounds[2]) / 20 + (facingLeft ? -1 : 1);
							for (int y0 = bounds[1] / 20; y0 <= bounds[3] / 20; y0++) {
								if (GameState.getTileCollision(x0, y0) >= 12) {
									isCollide = true;
									break;
								}
							}
						}
						if (isCollide) {
							if (facingLeft) {
								// Snaps to the tile edge on the wall side, turns round and
								// rebounds at half speed; for example, a velocity of 1000 becomes
								// -500.
								posX = posX / 20 * 20;
							} else {
								posX = (posX / 20 + 1) * 20;
							}
							facingLeft = !facingLeft;
							velocityX = -velocityX / 2;
						}
					}
					// On landing, a fall faster than 2048 bounces back up at half speed. A total
					// speed below 1024 brings it to rest in state 15. Otherwise only the fall
					// stops.
					if (velocityY >= 0 && GameState.getTileCollision(posX / 20, posY / 20) >= 12) {
						if (velocityY > 2048) {
							velocityY = -velocityY / 2;
							return;
						}
						if (GameState.approxDistance(velocityX, velocityY) < 1024) {
							accelY = accelX = velocityY = velocityX = 0;
							setAction(15);
							return;
						}
						velocityY = 0;
						return;
					}
					break;
				}
				case 17: {
					boolean combat = handleCombat();
					if (combat) {
						GameState.removeSprite(this);
						return;
					}
					// The player enters action 160 when it overlaps and faces this actor, presses
					// the 65568 input mask, and either canBuild is true or a leader exists.
					if (boundsOverlap(bounds, GameState.player.bounds) && GameState.player.facesTarget(this)
							&& (canBuild || leader != null) && GameState.isPressed(65568)) {
						GameState.player.setAction(160);
					}

					if (boundsOverlap(hitBox, GameState.player.hitBox)) {
						if (GameState.player.state == 160) {
							// A product of zero or below means this actor is still or moving
							// toward the player. In that case an effect actor spawns at the
							// player, and this actor is launched from the centre of the player's
							// hitBox: 3840 in the player's facing direction and 1280 upward.
							if (velocityX * (posX - GameState.player.posX) <= 0) {
								spawn(7, 6, 21, 201);
								spawned.facingLeft = GameState.player.facingLeft;
								spawned.fixedX = GameState.player.posX << 8;
								spawned.fixedY = GameState.player.posY << 8;
								spawned.posX = GameState.player.posX;
								spawned.posY = GameState.player.posY;
								spawned.velocityX = spawned.velocityY = spawned.accelX = spawned.accelY = 0;
								spawned.computeBounds();
								GameState.addSprite(spawned);
								posX = (GameState.player.hitBox[0] + GameState.player.hitBox[2]) / 2;
								posY = (GameState.player.hitBox[1] + GameState.player.hitBox[3]) / 2;
								velocityX = GameState.player.facingLeft ? -3840 : 3840;
								velocityY = -1280;
							}
						} else {
							velocityX = 0;
							setAction(18);
						}
					} else {
						if (boundsOverlap(hitBox, GameState.player.bounds)) {
							GameState.player.applyAction(4, 0, 0, this);
						}
					}
					// Gravity adds 256 per tick. A tile with collision 20 or more lands the actor
					// on the top edge of that tile, in state 19.
					velocityY += 256;
					if (GameState.getTileCollision(posX / 20, posY / 20) >= 20) {
						velocityY = velocityX = 0;
						posY = posY / 20 * 20;
						setAction(19);
						return;
					}

					break;
				}
				case 18: {
					velocityY += 1280;
					velocityX = 0;
					if (isLastFrame()) {
						GameState.removeSprite(this);
						return;
					}
					break;
				}
				case 19: {
					if (isLastFrame()) {
						GameState.removeSprite(this);
						return;
					}
					break;
				}
				case 22:
				case 23: {
					if (bounds == null) {
						GameState.removeSprite(this);
					}
					// States 22 and 23 vanish on hitting the player. State 22 also ends, in state
					// 25, when the tile under its lower-right corner has collision 20 and that
					// corner is below the top of the player's bounds. State 23 is removed once it
					// leaves the view.
					if (boundsOverlap(GameState.player.bounds, bounds)) {
						GameState.player.applyAction(4, 0, 0, this);
						GameState.removeSprite(this);
						return;
					} else if (state == 22 && GameState.getTileCollision(bounds[2] / 20,
							bounds[3] / 20) == 20
							&& bounds[3] > GameState.player.bounds[1]) {
						setAction(25);
						accelY = accelX = velocityY = velocityX = 0;
						return;
					} else if (state == 23 && !isInView()) {
						GameState.removeSprite(this);
						return;
					}
					break;
				}
				case 24: {
					if (boundsOverlap(GameState.player.bounds, bounds)) {
						GameState.player.applyAction(4, 0, 0, this);
					}
					int x0 = bounds[2] / 20;
					int y0 = bounds[3] / 20;
					// On that landing, the actor splits into two effect actors at its own
					// position, one facing each way, and removes itself.
					if (GameState.getTileCollision(x0, y0) == 20
							&& bounds[3] > GameState.player.bounds[1]) {
						spawn(7, 6, 10, 201);
						spawned.facingLeft = false;
						spawned.fixedX = posX << 8;
						spawned.fixedY = posY << 8;
						spawned.posX = posX;
						spawned.posY = posY;
						spawned.velocityX = spawned.velocityY = spawned.accelX = spawned.accelY = 0;
						spawned.computeBounds();
						GameState.addSprite(spawned);
						spawn(7, 6, 10, 201);
						spawned.facingLeft = true;
						spawned.fixedX = posX << 8;
						spawned.fixedY = posY << 8;
						spawned.posX = posX;
						spawned.posY = posY;
						spawned.velocityX = spawned.velocityY = spawned.accelX = spawned.accelY = 0;
						spawned.computeBounds();
						GameState.addSprite(spawned);
						GameState.removeSprite(this);
					}
					break;
				}
				case 25: {
					if (isLastFrame()) {
						GameState.removeSprite(this);
						return;
					}
					break;
				}
				default:
					break;
				}
				// Every non-flight state stops here, so the code below runs only for projectiles.
				return;
			}
		}
		// Projectile flight towards the target point.
		if (GameState.getTileCollision(posX / 20, posY / 20) == 20) {
			// A tile with collision 20, or a hit on the player it faces, sets flag 0x80. The step
			// below still runs on this tick.
			flags |= 0x80;
		}
		if (facesTarget(GameState.player) && boundsOverlap(bounds, GameState.player.bounds)) {
			GameState.player.applyAction(4, 0, 0, this);
			flags |= 0x80;
		}
		int heading = 0;
		frame = GameState.angleSector(targetX - originX, targetY - originY);
		// A zero-length aim cannot be stepped, so the command is cancelled. The player either
		// leaves the aim or, from states 42, 44, 45 or 46, goes to action 43, and the marker is
		// hidden.
		if ((heading = GameState.approxDistance(targetX - originX, targetY - originY)) == 0) {
			GameState.player.applyCommand(0);
			if (GameState.player.state != 42 && GameState.player.state != 45
					&& GameState.player.state != 46 && GameState.player.state != 44) {
				GameState.player.handleAirInput();
			} else {
				GameState.player.setAction(43);
			}
			GameState.marker.setAction(1);
			GameState.marker.flags |= 0x80;
			return;
		}
		// Moves a fixed 5120 (20 world units) from fixedX, fixedY along the origin-to-target
		// direction. For example, a direction of (3000, 4000) with approxDistance 5000 gives a
		// step of (3072, 4096).
		int x0 = (targetX - originX) * 5120 / heading + fixedX;
		int y0 = (targetY - originY) * 5120 / heading + fixedY;
		// The arrival test compares Manhattan lengths: if this step would reach further than the
		// target lies from fixedX, fixedY, the projectile has arrived.
		if ((Math.abs(x0 - fixedX) + Math.abs(y0 - fixedY)) > (Math.abs(targetX - fixedX)
				+ Math.abs(targetY - fixedY))) {
			// Only states 1 and 12 snap on arrival; state 7 keeps the stepped point. With
			// currentPlayer set, the snap point is the centre of its bounds, because (a + b) << 7
			// is the midpoint shifted left by 8. Otherwise it is the target point.
			if (state == 1 || state == 12) {
				if (currentPlayer != null) {
					if (currentPlayer.kind == 9
							&& currentPlayer.state != 0
							&& currentPlayer.state != 53
							&& currentPlayer.state != 66
							&& currentPlayer.state != 67
							&& currentPlayer.state != 35
							&& currentPlayer.state != 71) {
						currentPlayer.computeBounds();
						x0 = (currentPlayer.bounds[0] + currentPlayer.bounds[2]) << 7;
						y0 = (currentPlayer.bounds[1] + currentPlayer.bounds[3]) << 7;
						focus = null;
						if (GameState.player.mode <= 1) {
							GameState.chainCount = 0;
						}
						if (currentPlayer.state != 39
								&& currentPlayer.state != 38
								&& currentPlayer.state != 40) {
							// A kind-9 actor that faces the player enters action 8 and takes
							// damageValues damage; one that does not face the player loses all its
							// health. Either way, health at zero or below leads to action 25.
							if (currentPlayer.facesTarget(GameState.player)) {
								currentPlayer.setAction(8);
								currentPlayer.health -= damageValues[GameState.menuIndex];
							} else {
								currentPlayer.health = 0;
							}
							if (currentPlayer.health <= 0) {
								currentPlayer.setAction(25);
							}
						} else {
							currentPlayer.setAction(30);
							currentPlayer.setStandingOn(null);
						}
					} else if ((currentPlayer.kind == 6
							&& currentPlayer.state != 6 && currentPlayer.state != 12)
							|| (currentPlayer.kind == 21 && currentPlayer.state != 14)) {
						currentPlayer.computeBounds();
						x0 = (currentPlayer.bounds[0] + currentPlayer.bounds[2]) << 7;
						y0 = (currentPlayer.bounds[1] + currentPlayer.bounds[3]) << 7;
						if (currentPlayer.kind == 6) {
							currentPlayer.setAction(5);
						} else if (currentPlayer.kind == 21) {
							// Kind 21 goes to 14 only when health falls below zero; at exactly
							// zero it still plays action 10.
							currentPlayer.health -= damageValues[GameState.menuIndex];
							if (currentPlayer.health < 0) {
								currentPlayer.setAction(14);
							} else {
								currentPlayer.setAction(10);
							}
						}
					} else if (currentPlayer.kind == 4 && currentPlayer.state == 55) {
						currentPlayer.computeBounds();
						x0 = (currentPlayer.bounds[0] + currentPlayer.bounds[2]) << 7;
						y0 = (currentPlayer.bounds[1] + currentPlayer.bounds[3]) << 7;
						currentPlayer.setAction(56);
					} else if (currentPlayer.kind == 4 && (currentPlayer.state == 39
							|| currentPlayer.state == 40)) {
						currentPlayer.computeBounds();
						x0 = (currentPlayer.bounds[0] + currentPlayer.bounds[2]) << 7;
						y0 = (currentPlayer.bounds[1] + currentPlayer.bounds[3]) << 7;
						if (currentPlayer.state == 39) {
							currentPlayer.setAction(41);
							if (currentPlayer.target != null) {
								currentPlayer.target.setAction(38);
							}
						}
					} else if (currentPlayer.kind == 4 && currentPlayer.state == 10) {
						currentPlayer.computeBounds();
						x0 = (currentPlayer.bounds[0] + currentPlayer.bounds[2]) << 7;
						y0 = (currentPlayer.bounds[1] + currentPlayer.bounds[3]) << 7;
						// Sets off a chain through linkId. The kind-3 actor linked from this one
						// goes to 10 and loses its link. The kind-4 actor that it linked goes to
						// 9, and that actor's kind-4 link goes to 5.
						currentPlayer.setAction(11);
						Actor se = GameState.findSpriteByKind(currentPlayer.linkId);
						if (se != null && se.kind == 3) {
							se.setAction(10);
							Actor next = GameState.findSpriteByKind(se.linkId);
							se.linkId = -1;
							if (next != null && next.kind == 4) {
								next.setAction(9);
								Actor last = GameState.findSpriteByKind(next.linkId);
								if (last != null && last.kind == 4) {
									last.setAction(5);
								}
							}
						}
					} else if (currentPlayer.kind == 10
							&& currentPlayer.state == 4) {
						currentPlayer.computeBounds();
						x0 = (currentPlayer.bounds[0] + currentPlayer.bounds[2]) << 7;
						y0 = (currentPlayer.bounds[1] + currentPlayer.bounds[3]) << 7;
						currentPlayer.setAction(5);
						currentPlayer.velocityY = 2560;
						currentPlayer.accelY = 512;
					} else if (currentPlayer.kind == 15
							&& currentPlayer.state == 2) {
						currentPlayer.computeBounds();
						x0 = (currentPlayer.bounds[0] + currentPlayer.bounds[2]) << 7;
						y0 = (currentPlayer.bounds[1] + currentPlayer.bounds[3]) << 7;
						currentPlayer.setAction(3);
					} else if (currentPlayer.kind == 3
							&& currentPlayer.state == 18) {
						currentPlayer.computeBounds();
						x0 = (currentPlayer.bounds[0] + currentPlayer.bounds[2]) << 7;
						y0 = (currentPlayer.bounds[1] + currentPlayer.bounds[3]) << 7;
						currentPlayer.setAction(19);
					} else if (currentPlayer.kind == 3
							&& currentPlayer.state == 32) {
						currentPlayer.computeBounds();
						x0 = (currentPlayer.bounds[0] + currentPlayer.bounds[2]) << 7;
						y0 = (currentPlayer.bounds[1] + currentPlayer.bounds[3]) << 7;
						currentPlayer.setAction(33);
						currentPlayer.velocityY = 2560;
						currentPlayer.accelY = 512;
					} else if (currentPlayer.kind == 3
							&& currentPlayer.state == 30) {
						currentPlayer.computeBounds();
						x0 = (currentPlayer.bounds[0] + currentPlayer.bounds[2]) << 7;
						y0 = (currentPlayer.bounds[1] + currentPlayer.bounds[3]) << 7;
						// Only a state 12 projectile clears the tiles under a kind-3 actor in
						// state 30 and moves it to 36.
						if (state == 12) {
							currentPlayer.paintArea(currentPlayer.bounds, true);
							currentPlayer.setAction(36);
						}
					}
					// The arrival consumes the target, so later arrivals act on nothing until
					// currentPlayer is set again.
					currentPlayer = null;
				} else {
					x0 = targetX;
					y0 = targetY;
				}
			}
			GameState.marker.setAction(1);
			GameState.marker.flags |= 0x80;
		}
		// The position comes straight from the fixed-point result, dropping the 8 fraction bits.
		// Velocities are zeroed so that only this step moves the projectile.
		posX = x0 >> 8;
		posY = y0 >> 8;
		velocityY = velocityX = 0;
	}

	/**
	 * Tests hitBox against the bounds of each occupied GameState.sprites slot below
	 * GameState.bossMaxHealth, and reacts to each hit according to the struck actor's kind.
	 */
	private boolean handleCombat() {
		boolean combat = false;
		for (int i = 0; i < GameState.bossMaxHealth; i++) {
			Actor o;
			// Skips empty slots and actors without bounds, and tests nothing while this actor has
			// no hitBox.
			if ((o = GameState.sprites[i]) == null || o.bounds == null || hitBox == null) {
				continue;
			}
			if (boundsOverlap(o.bounds, hitBox)) {
				if (o.kind == 4) {
					combat = true;
					// Each hit on kind 4 advances it one step along 32, 33, 34, 35. A hit also
					// moves 30 to 31 and 68 to 69.
					if (o.state == 32) {
						o.setAction(33);
					} else if (o.state == 33) {
						o.setAction(34);
					} else if (o.state == 34) {
						o.setAction(35);
						// On reaching 35, a linked kind-22 actor is removed. If its linkId is 10,
						// 11, 12 or 13, it first zeros camMinX, camMaxX, camMinY or camMaxY
						// respectively.
						if (o.linkId != -1) {
							Actor spr = GameState.findSpriteByKind(o.linkId);
							if (spr != null && spr.kind == 22) {
								if (spr.linkId == 10) {
									GameState.camMinX = 0;
								}
								if (spr.linkId == 11) {
									GameState.camMaxX = 0;
								}
								if (spr.linkId == 12) {
									GameState.camMinY = 0;
								}
								if (spr.linkId == 13) {
									GameState.camMaxY = 0;
								}
								GameState.removeSprite(spr);
							}
						}
					} else if (o.state == 30) {
						o.setAction(31);
					} else if (o.state == 68) {
						o.setAction(69);
					} else {
						combat = false;
					}
				}
				if (o.kind == 15 && o.state == 2) {
					o.setAction(3);
					combat = true;
				}
				if (o.kind == 3) {
					if (o.state == 30) {
						o.computeBounds();
						o.paintArea(o.bounds, true);
						o.setAction(31);
						combat = true;
					}
					if (o.state == 18) {
						o.setAction(19);
						combat = true;
					}
				}

				if (o.kind == 9 && o.state != 0 && o.state != 53
						&& o.state != 66 && o.state != 67
						&& o.state != 35 && o.state != 71) {
					// A kind-9 actor in an active state has its health set to 0. With maxHealth 1
					// it goes to 35 with linkId 20. Otherwise it goes to 42 from states 30, 38,
					// 39, 40 and 42, leaving whatever it stood on, and to 71 from any other state.
					if (o.maxHealth == 1) {
						o.setAction(35);
						o.linkId = 20;
					} else {
						if (o.state != 38 && o.state != 39 && o.state != 40
								&& o.state != 42 && o.state != 30) {
							o.setAction(71);
						} else {
							o.setAction(42);
							o.setStandingOn(null);
						}
					}
					combat = true;
					o.health = 0;
				}

				if (o.kind == 6) {
					if (o.state != 11 && o.state != 12 && o.state != 6) {
						o.setAction(11);
						combat = true;
					}
				}

				// Only a state-16 actor deals damage. It hits kind 16 unless that actor is already
				// in its defeat state (16 for rank 0, 27 for rank 1), and kind 21 unless it is in
				// 14. Each such hit also sets scroll position 10.
				if (state == 16 && ((o.kind == 16 && ((o.rank == 0 && o.state != 16)
						|| (o.rank == 1 && o.state != 27))) || (o.kind == 21 && o.state != 14))) {
					o.health -= damageValues[GameState.menuIndex];
					if (o.health > 0) {
						if (o.kind == 16) {
							if (o.rank == 0) {
								o.setAction(3);
							} else {
								// Rank 1 turns round into action 25 once its total damage exceeds
								// four hits. For example, maxHealth 100, damage 10 and health 50
								// gives 50 > 40. Before that point it plays 26 unless it is
								// already in 25.
								if (o.maxHealth - o.health > damageValues[GameState.menuIndex] << 2) {
									o.facingLeft = !o.facingLeft;
									o.setAction(25);
								} else if (o.state != 25) {
									o.setAction(26);
								}
							}
						} else if (o.kind == 21) {
							o.setAction(10);
						}
					} else {
						if (o.kind == 16) {
							if (o.rank == 0) {
								o.setAction(16);
							} else {
								o.setAction(27);
							}
						} else if (o.kind == 21) {
							o.setAction(14);
						}
					}
					GameState.setScrollPos(10);
					combat = true;
				}
			}
		}
		return combat;
	}

	/**
	 * Sets the lowest bit of dirtyFlags.
	 */
	public static void setDirtyFlag(int b) {
		dirtyFlags |= 1;
	}
}
