/*
 * Draws one complete frame of the game screen. It starts with the background: either a parallax
 * tile layer kept in a wrapping cache, or a static image. It then draws the map layers, optional
 * overlays and full-screen flashes. Next it rebuilds a draw list of visible actors and draws each
 * one with its companions, effects, health bars and debug boxes. It finishes with skill effects,
 * the HUD, fades, an alarm border, letterbox bars, banner text and a boss bar. All state is static
 * and shared with GameCanvas, Actor and Character, and several caches and counters carry over
 * between frames, so renderFrame must run exactly once per frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the render state as static fields, so every frame reads and updates the same camera,
 * caches, counters and actor lists.
 */
final class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Compared with 8 and 9 to decide whether the partner is drawn and whether a companion flag is
	 * cleared.
	 */
	public static int currentScreen = 0;
	/**
	 * Draws the skill text with palette 3.
	 */
	private static Sprite textRenderer;
	/**
	 * Draws the banner text with palette 0.
	 */
	static Sprite backgroundLayer;
	public static Sprite sprites[];
	/**
	 * Target for almost all drawing in renderFrame; only the skill effects draw onto
	 * GameCanvas.canvasGraphics.
	 */
	private static Graphics screenGraphics;
	public static Actor hero2, partner;
	/**
	 * Top-left of the viewport in map pixels; every world position is drawn at position minus
	 * camera.
	 */
	public static int cameraX, cameraY;
	/**
	 * Indexes animLengths to pick the background mode; the value 7 also turns on the boss bar.
	 */
	public static int levelIndex2;
	/**
	 * When true, each drawn actor also shows its boxes, id, key code and coordinates.
	 */
	private static boolean debugOverlay = false;
	/**
	 * When true, every nonzero byte in animE is outlined in its palette color over the map.
	 */
	private static boolean fadeActive = false;
	public static boolean fadingIn = false;
	public static boolean confirmOpen = false;
	/**
	 * While set and fadeTicks is positive, the whole screen is filled with flashColor after the
	 * actors are drawn.
	 */
	private static boolean flashing = false;
	private static int flashColor = 0xFFFFFFFF;
	/**
	 * Indexes Actor.enemyMaxHp and Actor.bossMaxHp when health bars are scaled.
	 */
	public static int difficulty2 = 0;
	public static boolean autoScroll = false;
	/**
	 * Height that the letterbox bars move toward when autoScroll is off.
	 */
	public static int panelTarget;
	/**
	 * Current letterbox bar height in pixels, drawn at both the top and the bottom of the screen.
	 */
	private static int idleTimer;
	public static Actor focusActor;
	private static Image backImage;
	/**
	 * Forces the whole visible tile range to be redrawn into the cache on the next mode-3 frame.
	 */
	private static boolean gridDirty;
	/**
	 * The four cached bounds hold the tile range drawn into the cache last frame, so later frames
	 * draw only the strips that became visible.
	 */
	private static int cachedColMin;
	private static int cachedRowMin;
	private static int cachedColMax;
	private static int cachedRowMax;

	/**
	 * Outline colors indexed by the tile bytes of animE, so every nonzero tile byte must be below
	 * 28.
	 */
	private static int[] palette = { 0xFFFFFF, 0xFF0000, 0x404040, 0x0000FF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x00FF00,
			0xFFFFFF, 0xFFFF00, 0xC0C040, 0x000000, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
			0xFFFFFF, 0x00FFFF, 0xFFFFFF, 0xFFFFFF, 0x009F9F, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF };

	public static Character hero;

	public static Actor mapSprite;
	/**
	 * Only the first objectCount slots are scanned, and null slots are skipped.
	 */
	public static Actor[] objects = new Actor[650];
	public static int objectCount;
	/**
	 * Rebuilt every frame through insertDrawOrder; drawCount is reset to zero before the scan.
	 */
	public static Actor[] drawOrder = new Actor[enemyLimit];
	public static int drawCount;
	

	/**
	 * Background mode per level: 3 means a cached parallax tile layer with the bottom region, 4
	 * means the static image plus map and bottom region, and any other value means the static
	 * image plus map.
	 */
	static final int[] animLengths = new int[] { 4, 3, 4, 4, 3, 4, 4, 4 };
	/**
	 * mapWidth is also the row stride of the animE tile grid.
	 */
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * One byte per tile, read at i + j * mapWidth.
	 */
	private static byte[] animE;
	/**
	 * animIndex and animFrame serve as the column and row counts of the parallax layer, both for
	 * clamping and for the parallax ratio.
	 */
	private static int animIndex;
	public static int animFrame;
	private static short[] keyCodeTable;


	/**
	 * Stepped by fadeStep in the range 0 to 255 while fadingIn or confirmOpen is set.
	 */
	public static int fadeLevel;
	private static int fadeStep;
	public static int fadeTicks;
	/**
	 * Alarm border opacity as a percentage, cycling downward by 10 per alarm frame.
	 */
	private static int alphaLevel;

	/**
	 * When _battleUpdate is true, the frame is drawn even in states 12 and 13, but actors are not
	 * animated.
	 */
	private static void renderFrame(boolean _battleUpdate) {
		try {
			if (!_battleUpdate && (GameCanvas.gameState == 12 || GameCanvas.gameState == 13))
				return;

			// Mode 3: the camera is scaled down for parallax, and the visible tiles are kept in a
			// 340x260 buffer that wraps.
			if (animLengths[levelIndex2] == 3) {
				// Parallax scale, for example animIndex 33, mapWidth 49, cameraX 320 gives 320 *
				// 16 / 32 = 160, so the layer moves at half the camera speed.
				int bgX = (cameraX * (animIndex - 17)) / (mapWidth - 17);
				int bgY = (cameraY * (animFrame - 13)) / (mapHeight - 13);
				int cameraX_2 = bgX;

				// Shifting a negative bgY up by one tile before dividing makes the truncating
				// division round down; for example -5 gives -25 / 20 = -1 instead of 0.
				if (bgY < 0)
					bgY -= 20;

				// The visible range is in 20-pixel tiles; for example cameraX_2 165 gives columns
				// 8 to (165 + 319) / 20 = 24. oldMinCol and oldMaxCol bound the columns used by
				// the row pass.
				int oldMinCol, colMin = oldMinCol = cameraX_2 / 20;
				int oldMaxCol, colMax = oldMaxCol = (cameraX_2 + 320 - 1) / 20;
				int rowMin = bgY / 20;
				int rowMax = (bgY + 240 - 1) / 20;

				// Undoes the shift so bgY is a pixel position again.
				if (bgY < 0)
					bgY += 20;

				if (colMin < 0) {
					colMin = 0;
					oldMinCol = 0;
				} else if (colMin > animIndex - 1) {
					colMin = animIndex - 1;
				}

				if (rowMin < 0 && animLengths[levelIndex2] != 3)
					rowMin = 0;
				else if (rowMin > animFrame - 1)
					rowMin = animFrame - 1;

				// If the column range slid but still overlaps the cached one, only the new columns
				// are drawn. For example, cached 8..24 and now 9..25 draws column 25, and
				// oldMaxCol becomes 24 so the row pass does not redraw that column. A range with
				// no overlap marks the whole cache dirty.
				if (!gridDirty && (colMin != cachedColMin || colMax != cachedColMax)) {
					if (colMax < cachedColMin || colMin > cachedColMax) {
						gridDirty = true;
					} else if (colMin < cachedColMin) {
						oldMinCol = cachedColMin;

						drawTileRows(colMin, rowMin, cachedColMin - 1, rowMax);
					} else if (colMax > cachedColMax) {
						oldMaxCol = cachedColMax;

						drawTileRows(cachedColMax + 1, rowMin, colMax, rowMax);
					}
				}

				// Same for rows, but limited to the columns the column pass did not already draw.
				if (!gridDirty && (rowMin != cachedRowMin || rowMax != cachedRowMax)) {
					if (rowMax < cachedRowMin || rowMin > cachedRowMax) {
						gridDirty = true;
					} else if (rowMin < cachedRowMin) {
						drawTileRows(oldMinCol, rowMin, oldMaxCol, cachedRowMin - 1);
					} else if (rowMax > cachedRowMax) {
						drawTileRows(oldMinCol, cachedRowMax + 1, oldMaxCol, rowMax);
					}
				}

				// Happens when there is no overlap or when gridDirty was set elsewhere; the whole
				// visible range is redrawn.
				if (gridDirty) {
					gridDirty = false;
					drawTileRows(colMin, rowMin, colMax, rowMax);
				}

				// Recorded so the next frame can find the newly exposed strips.
				cachedColMin = colMin;
				cachedRowMin = rowMin;
				cachedColMax = colMax;
				cachedRowMax = rowMax;

				// the background is cached in a wrapping 340x260 buffer
				if (bgY < 0)
					bgY = bgY % 260 + 260;
				// bgY is now non-negative; for example -5 becomes -5 % 260 + 260 = 255.
				int cameraY_2 = bgY;
				bgX = cameraX_2 % 340;
				bgY = bgY % 260;

				// Buffer positions of the viewport's right and bottom edges. When an edge is
				// smaller than the start position, the view wraps on that axis; for example bgX
				// 100 gives xLeft 80, so 240 columns come from 100..339 and 80 from 0..79.
				int xLeft = (cameraX_2 + 320) % 340;
				int yTop = (cameraY_2 + 240) % 260;

				// The four branches cover no wrap, wrap in y only, wrap in x only, and wrap in
				// both axes, which needs one to four blits.
				if (xLeft > bgX) {
					if (yTop > bgY) {
						drawCachedImage(bgX, bgY, 320, 240, 0, 0);
					} else {
						drawCachedImage(bgX, bgY, 320, (240 - yTop), 0, 0);
						drawCachedImage(bgX, 0, 320, yTop, 0, 240 - yTop);
					}
				} else {
					if (yTop > bgY) {
						drawCachedImage(bgX, bgY, 320 - xLeft, 240, 0, 0);
						drawCachedImage(0, bgY, xLeft, 240, 320 - xLeft, 0);
					} else {
						drawCachedImage(bgX, bgY, 320 - xLeft, 240 - yTop, 0, 0);
						drawCachedImage(bgX, 0, 320 - xLeft, yTop, 0, 240 - yTop);
						drawCachedImage(0, bgY, xLeft, 240 - yTop, 320 - xLeft, 0);
						drawCachedImage(0, 0, xLeft, yTop, 320 - xLeft, 240 - yTop);
					}
				}
			} else {
				// Modes other than 3 use the static image as the background.
				screenGraphics.setClip(0, 0, 320, 240);
				screenGraphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}

			// Mode 3 draws the bottom region only while cameraY is positive.
			if (animLengths[levelIndex2] == 4) {
				drawMap(screenGraphics, cameraX, cameraY, 320, 240);
				drawBottom2Region(screenGraphics, cameraX, cameraY, 320, 240);
			} else if (animLengths[levelIndex2] == 3) {
				if (cameraY > 0)
					drawBottom2Region(screenGraphics, cameraX, cameraY, 320, 240);
			} else
				drawMap(screenGraphics, cameraX, cameraY, 320, 240);


			/* Tile grid overlay */
			if (fadeActive) {
				// Grid overlay: each nonzero tile in view is outlined 19x19 so neighboring
				// outlines do not overlap.
				int _cameraX, _cameraY;
				final int cameraX_s = (_cameraX = cameraX);
				final int cameraY_s = (_cameraY = cameraY);
				int colMin = _cameraX / 20;
				int rowMin = _cameraY / 20;
				int colMax = (cameraX_s + 320 - 1) / 20;
				int rowMax = (cameraY_s + 240 - 1) / 20;
				setClipRegion(0, 0, 320, 240);

				int drawX = (colMin * 20) - cameraX_s;
				for (int i = colMin; i <= colMax; i++) {
					int drawY = (rowMin * 20) - cameraY_s;

					for (int j = rowMin; j <= rowMax; j++) {
						// Skips reads past the end of animE when the view extends below the tile
						// grid.
						if (i + (j * mapWidth) < animE.length) {
							byte tile;
							if ((tile = animE[i + (j * mapWidth)]) != 0) {
								screenGraphics.setColor(palette[tile]);
								screenGraphics.drawRect(drawX, drawY, 19, 19);
							}

							drawY += 20;
						}
					}

					drawX += 20;
				}
			}

			// The flash alternates by frame: flashTimer % 4 values 0 to 2 show white and 3 shows
			// red, and it counts down once per frame.
			if (Actor.flashTimer > 0) {
				if (Actor.flashTimer % 4 <= 2)
					screenGraphics.setColor(0xFFFFFF); // white
				else
					screenGraphics.setColor(0xFF0000); // red

				screenGraphics.fillRect(0, 0, 320, 240);

				Actor.flashTimer--;
			}

			else if (Actor.whiteout) {
				screenGraphics.setColor(0xFFFFFF); // white
				screenGraphics.fillRect(0, 0, 320, 240);
			}

			boolean _battleUpdate2 = _battleUpdate;

			setClipRegion(0, 0, 320, 240);

			// An actor with flag 0x80 is kept out unless its kind is 10 or 51. Visible actors are
			// added (in mode 3 only those on layer -1), and each overlay follows its owner.
			// Invisible actors with flag 0x10 are still added for a few kind and action pairs.
			drawCount = 0;
			for (int i = 0; i < objectCount; i++)
				if (objects[i] != null && ((objects[i].flags & 0x80) == 0 || objects[i].kind == 10 || objects[i].kind == 51)) {
					Actor o;
					if ((o = objects[i]).isVisible()) {
						if (animLengths[levelIndex2] != 3 || objects[i].layer == -1) {
							// The depth is forced before insertDrawOrder sees this actor.
							if (o.kind == 14 && o.action == 38)
								o.depth = 0x12D;

							insertDrawOrder(o);

							if (o.overlay != null && (o.overlay.flags & 0x80) == 0) {
								insertDrawOrder(o.overlay);
								o.overlay.refresh();
							}
						}
					} else if ((o.flags & 0x10) != 0)
						if (o.kind == 15) {
							if (o.action == 9 || o.action == 10)
								insertDrawOrder(o);
						} else if (o.kind == 9) {
							if (o.action == 5)
								insertDrawOrder(o);
						} else if (o.kind == 14) {
							if (o.action == 74)
								insertDrawOrder(o);
						} else if (o.kind == 66)
							insertDrawOrder(o);
				}

			// The hero is added after the scan under the same 0x80 test, together with its
			// overlay.
			if ((hero.flags & 0x80) == 0) {
				insertDrawOrder(hero);
				if (hero.overlay != null && (hero.overlay.flags & 0x80) == 0) {
					insertDrawOrder(hero.overlay);
					hero.overlay.refresh();
				}
			}

			// Per entry, the companion is drawn before the actor, except for kinds 76 and 29,
			// whose companion is drawn after it.
			for (int i = 0; i < drawCount; i++) {
				Actor o;
				if ((o = drawOrder[i]).companion != null && o.kind != 76 && o.kind != 29)
					o.companion.draw();

				// Clearing with 0xFFFFFFBF removes only bit 0x40; this is skipped when hero2
				// exists on screen 9.
				if (o.kind == 21 && o.action == 1) {
					if (o.companion != null) {
						if (hero2 != null && currentScreen == 9)
							;
						else
							o.companion.flags &= 0xFFFFFFBF;

						o.companion.refresh();
					}
				}

				// Kind 34 is not drawn at all while the hero's action is 37, 38 or 308.
				if (o.kind != 34 || (hero.action != 37 && hero.action != 38 && hero.action != 308)) {
					o.draw();

					if (o.companion != null && (o.kind == 76 || o.kind == 29)) {
						o.companion.draw();
						o.companion.refresh();
					}

					if (o.hasExtra())
						o.drawExtra();

					// The partner is drawn right after the kind-0 actor in state 8, or in state 21
					// on screen 8.
					if (o.kind == 0 && (partner.flags & 0x80) == 0
							&& (GameCanvas.gameState == 8 || (GameCanvas.gameState == 21 && currentScreen == 8))) {
						partner.draw();
						partner.refresh();
					}

					// Kinds 11 and 17 stop animating once hp drops to zero or below.
					if (!_battleUpdate2)
						if (o.kind != 11 && o.kind != 17 || o.hp > 0)
							o.animate();

					if (o.effect != null && (o.effect.flags & 0x80) == 0 && o.effect.isVisible())
						o.effect.draw();

					Actor target = o;
					// Bars and per-kind extras are hidden while a hero2 skill with flag 2 is
					// active, except for targets with flag 0x200 or kind 0, and are never shown
					// for flags 0x20 or 0x80.
					if ((hero2 == null || !hero2.isSkillActive() || !hero2.skillFlags[2] || (target.flags & 0x200) != 0 ||
						target.kind == 0) &&
						(target != null && (target.flags & 0x20) == 0 &&
						(target.flags & 0x80) == 0))
						if (target.hurtTimer > 0 && animLengths[levelIndex2] != 3) {
							if (target.kind != 73 && target.kind != 11) {
								screenGraphics.setColor(0xFFFFFF);
								screenGraphics.drawRect((target.x - cameraX), (target.y - cameraY) - 70, 40 + 2,
										5);
								screenGraphics.setColor(0xFF0000);
								screenGraphics.fillRect((target.x - cameraX) + 1, ((target.y - cameraY) - 70) + 1,
										((40 * target.hurtTimer) / 20), 5 - 1);
							}
						} else {
							// Enemy health bars for kind 11 outside the listed actions, kind 73,
							// and kind 17 except action 69, each only when showsHealthBar agrees.
							if (target.kind == 11 && target.action != 24 && target.action != 21
									&& target.action != 0 && target.action != 139 && target.action != 133 && target.action != 134
									&& target.action != 145 && target.action != 135 && target.action != 106 && target.action != 107 && Actor
										.showsHealthBar(target)

									|| target.kind == 73 && Actor.showsHealthBar(target)

									|| target.kind == 17 && Actor.showsHealthBar(target) && target.action != 69) {
								screenGraphics.setColor(0xFFFFFF); // white
								screenGraphics.drawRect((target.x - 20) - cameraX, (target.y - cameraY) - 80,
										20 + 20 + 1, 5);

								// Above half of maxHealth the bar is green; at or below half it
								// alternates red and white each frame. For example, hp 50 of 100
								// flashes.
								int maxHealth = Actor.enemyMaxHp[difficulty2];
								if (target.kind == 17)
									maxHealth = Actor.bossMaxHp[difficulty2];

								int color;
								if (target.hp > (maxHealth >> 1))
									color = 0x00FF00;
								else if (GameCanvas.frameCounter % 2 == 0)
									color = 0xFF0000;
								else
									color = 0xFFFFFF;

								screenGraphics.setColor(color);

								// Full width is 40 pixels, or 20 when data[0] is 1 or 2 or the
								// kind is 73; for example hp 75 of 100 fills 30 or 15 pixels.
								if (target.data[0] != 2 && target.data[0] != 1 && target.kind != 73)
									screenGraphics.fillRect((target.x - 20) - cameraX + 1,
											(target.y - cameraY) + 1 - 80, ((target.hp * 40) / maxHealth),
											5 - 1);
								else
									screenGraphics.fillRect((target.x - 20) - cameraX + 1,
											(target.y - cameraY) + 1 - 80, ((target.hp * 20) / maxHealth),
											5 - 1);

							} else if (target.kind == 10 && target.action == 32) {
								// floorY is the midpoint of the box's top and bottom. Each line is
								// drawn twice, one pixel apart, to make it two pixels thick: to
								// the hero when linked, otherwise across the box.
								int g2;
								int floorY = (g2 = target.collisionBox[1] + target.collisionBox[3]) >> 1;

								if (hero.linkedActor == target) {
									final int heroX = hero.x;
									final int heroY = hero.y;

									screenGraphics.setColor(0xC94F33);
									screenGraphics.drawLine((target.collisionBox[0] - cameraX),
											(g2 = floorY - cameraY), heroX - cameraX, heroY - cameraY);

									g2 = target.collisionBox[2] - cameraX;

									screenGraphics.drawLine(g2, floorY - cameraY, heroX - cameraX,
											heroY - cameraY);

									screenGraphics.setColor(0xC94F33);

									screenGraphics.drawLine((target.collisionBox[0] - cameraX),
											(g2 = floorY - cameraY) + 1, heroX - cameraX, (heroY - cameraY) + 1);

									g2 = target.collisionBox[2] - cameraX;

									screenGraphics.drawLine(g2, floorY - cameraY + 1, heroX - cameraX,
											(heroY - cameraY) + 1);
								} else {
									screenGraphics.setColor(0xC94F33);

									screenGraphics.drawLine((target.collisionBox[0] - cameraX),
											(g2 = floorY - cameraY), (target.collisionBox[2] - cameraX), g2);

									screenGraphics.setColor(0xC94F33);

									screenGraphics.drawLine((target.collisionBox[0] - cameraX),
											(g2 = floorY - cameraY) + 1, (target.collisionBox[2] - cameraX), g2 + 1);
								}

							} else if (target.kind == 0) {

								// Hover needs both endpoints set; otherwise the skill is cast with
								// the five stored skillArgs. This runs during drawing, once per
								// frame.
								if (hero2 != null && hero2.isSkillActive() && hero2.skillFlags[9]) {
									if (Actor.hoverFrom != null && Actor.hoverTo != null)
										hero.hover(Actor.hoverFrom, Actor.hoverTo);
									else if (hero2.skillFlags != null && hero2.skillArgs != null)
										Character.castSkill(hero2.skillArgs[0],
												hero2.skillArgs[1], hero2.skillArgs[2], hero2.skillArgs[3], hero2.skillArgs[4]);
								} else if (target.action >= 272 && target.action <= 277 || target.action == 293
										|| target.action == 298)
									hero.updatePose();
							}
						}

					/* collision boxes and ids */
					if (debugOverlay && o.collisionBox != null && o.attackBox != null) {
						// Boxes are stored as left, top, right and bottom; a box of all zeros
						// counts as absent and is not outlined.
						final short[] collision = o.collisionBox;
						final short[] weaponBox = o.attackBox;
						final short[] hitBox = o.hitBox;
						if (collision[0] != 0 || collision[1] != 0 || collision[2] != 0 || collision[3] != 0) {
							screenGraphics.setColor(0xFFFFFF);
							screenGraphics.drawRect((collision[0] - cameraX),
									(collision[1] - cameraY), (collision[2] - collision[0]),
									(collision[3] - collision[1]));
						}

						screenGraphics.setColor(0x000000);
						// Normally a 20x12 label shows the id, and controlled actors with an
						// inputIndex inside keyCodeTable also show the key code and coordinates.
						// In mode 3, kind 25 shows only its coordinates in a 30x20 label.
						if (animLengths[levelIndex2] != 3 || o.kind != 25) {
							screenGraphics.fillRect((collision[0] - cameraX), (collision[1] - cameraY), 20, 12);
							screenGraphics.setColor(0xFFFFFF);

							screenGraphics.drawString(o.id + "", (collision[0] - cameraX) + 2,
									collision[1] - cameraY, Graphics.TOP | Graphics.LEFT);

							screenGraphics.setColor(0xFF0000); // red

							if (o.isControlled() && o.inputIndex >= 0 && o.inputIndex < keyCodeTable.length) {
								screenGraphics.drawString(keyCodeTable[o.inputIndex] + "",
										(collision[0] - cameraX) + 20, collision[1] - cameraY,
										Graphics.TOP | Graphics.LEFT);

								screenGraphics.drawString(o.x + "", (collision[0] - cameraX) + 2,
										(collision[1] - cameraY) + 10, Graphics.TOP | Graphics.LEFT);

								screenGraphics.drawString(o.y + "", (collision[0] - cameraX) + 2,
										(collision[1] - cameraY) + 20, Graphics.TOP | Graphics.LEFT);

							}
						} else {
							screenGraphics.fillRect((collision[0] - cameraX), (collision[1] - cameraY), 30, 20);

							screenGraphics.setColor(0xFF0000); // red

							screenGraphics.drawString(o.x + "", (collision[0] - cameraX) + 2, collision[1] - cameraY,
									Graphics.TOP | Graphics.LEFT);

							screenGraphics.drawString(o.y + "", (collision[0] - cameraX) + 2,
									(collision[1] - cameraY) + 10, Graphics.TOP | Graphics.LEFT);
						}

						if (o.companion != null) {
							final short[] g2 = o.companion.collisionBox;

							screenGraphics.setColor(0xFFFFFF);
							screenGraphics.drawRect((g2[0] - cameraX), (g2[1] - cameraY),
									(g2[2] - g2[0]), (g2[3] - g2[1]));
						}

						if (weaponBox[0] != 0 || weaponBox[1] != 0 || weaponBox[2] != 0 || weaponBox[3] != 0) {
							screenGraphics.setColor(0xFF0000);
							screenGraphics.drawRect((weaponBox[0] - cameraX),
									(weaponBox[1] - cameraY), (weaponBox[2] - weaponBox[0]),
									(weaponBox[3] - weaponBox[1]));
						}

						if (hitBox[0] != 0 || hitBox[1] != 0 || hitBox[2] != 0 || hitBox[3] != 0) {
							screenGraphics.setColor(0x00FF00);
							screenGraphics.drawRect((hitBox[0] - cameraX),
									(hitBox[1] - cameraY), (hitBox[2] - hitBox[0]),
									(hitBox[3] - hitBox[1]));
						}

						// This region takes left from data[9], right from data[10], top from
						// data[11] and bottom from data[12].
						if (o.kind == 11 && o.data != null) {
							screenGraphics.setColor(0xFF00FF); // magenta
							screenGraphics.drawRect(o.data[9] - cameraX, o.data[11] - cameraY,
									o.data[10] - o.data[9], o.data[12] - o.data[11]);
						}

						// Lines run to the up to four Trigger nodes whose ids are in data[1..4].
						// The current targetNode is red and the others are green, each ringed by a
						// circle of 10 pixels.
						if ((o.kind == 54 || o.kind == 30) && o.targetNode != null && o.isVisible()) {
							for (int j = 0; j < 4; j++) {
								Trigger g2 = Trigger.byId(o.data[j + 1]);

								if (g2 == o.targetNode)
									screenGraphics.setColor(0xFF0000); // red
								else
									screenGraphics.setColor(0x00FF00); // green

								if (g2 != null) {
									int fromX = o.nodeX - cameraX;
									int fromY = o.nodeY;
									int toX = g2.x - cameraX;
									int toY = g2.y;
									screenGraphics.drawLine(fromX, fromY, toX, toY);
									screenGraphics
											.drawArc(toX - 5,
													toY - 5, 10,
													10, 0, 360);
								}
							}
						}

						// A green line joins a kind-0 actor to its linked actor, and a blue line
						// joins it to the locked target.
						if (o.kind == 0 && o.linkedActor != null) {
							final int x2, y2, x1 = o.x - cameraX, y1 = o.y - cameraY;
							x2 = o.linkedActor.x - cameraX;
							y2 = o.linkedActor.y - cameraY;
							screenGraphics.setColor(0x00FF00); // green
							screenGraphics.drawLine(x1, y1, x2, y2);
						}

						if (o.kind == 0 && Character.lockedTarget != null) {
							final int x2, y2, x1 = o.x - cameraX, y1 = o.y - cameraY;
							x2 = Character.lockedTarget.x - cameraX;
							y2 = Character.lockedTarget.y - cameraY;
							screenGraphics.setColor(0x0000FF); // blue
							screenGraphics.drawLine(x1, y1, x2, y2);
						}
					}
				}
			}

			if (fadeTicks > 0 && flashing) {
				screenGraphics.setClip(0, 0, 320, 240);
				GameCanvas.fillScreen(screenGraphics, flashColor);
			}

			// Skill effects sit on row 180 of canvasGraphics. Three targets are spread to x 110,
			// 160 and 210, two targets go to x 110 and 210, and any other count is centered at
			// 160.
			if (hero2 != null && hero2.isSkillActive()) {
				if (hero2.skillState != null && (hero2.skillState[1] == 0 || hero2.skillState[1] == 1 || hero2.skillState[1] == 2
						|| hero2.skillTargets != null)) {

					if (hero2.skillState[1] == 0 || hero2.skillState[1] == 1 || hero2.skillState[1] == 2) {
						Actor.skillEffects[0].x = 160;
						Actor.skillEffects[0].y = 180;

						Actor.skillEffects[0].draw(GameCanvas.canvasGraphics);
						Actor.skillEffects[0].advance();
					} else if (hero2.skillTargets != null) {

						for (int i = 0; i < hero2.skillTargets[0]; i++)
							if (Actor.skillEffects[i] != null) {
								if (hero2.skillTargets[0] == 3) {
									Actor.skillEffects[i].x = 160 + 50 * (i - 1);
									Actor.skillEffects[i].y = 180;
								} else if (hero2.skillTargets[0] == 2) {
									Actor.skillEffects[i].x = 160 + 50 * ((i == 1 ? 1 : -1));
									Actor.skillEffects[i].y = 180;
								} else {
									Actor.skillEffects[i].x = 160;
									Actor.skillEffects[i].y = 180;

								}

								Actor.skillEffects[i].draw(GameCanvas.canvasGraphics);
								Actor.skillEffects[i].advance();
							}
					}
				}

				// The counter is decremented before it is used, so a start value of 20 first draws
				// at 19: alpha 255 * 1 / 5 = 51 and size 80 * 4 / 5 + 100 = 164. At 15 and below
				// the text is drawn plainly.
				if (hero2.skillFlags[8] && hero2.skillState[3] > 0) {
					textRenderer.selectPalette(3);
					hero2.skillState[3]--;

					if (hero2.skillState[3] <= 0)
						hero2.skillState[3] = 0;

					if (hero2.skillState[3] > 15) {
						textRenderer.setAlpha(3, 0xFF * (20 - hero2.skillState[3]) / 5);
						textRenderer.drawScaledText(screenGraphics, getLine(0, 91), 160, 120,
								3, 80 * (hero2.skillState[3] - 15) / 5 + 100);
						textRenderer.setAlpha(3, 0xFF);
					} else
						textRenderer.drawText(screenGraphics, getLine(0, 91), 160, 120,
								3, true);
				}
			}

			// The HUD is skipped only while a hero2 skill with flag 6 is active.
			if ((hero2 == null || !hero2.skillFlags[6] || !hero2.isSkillActive()) || hero2 == null) {
				renderHud(_battleUpdate);

				// Frame 19 is clipped to 161 * (data[1] - data[2]) / data[1] pixels from x 45; for
				// example 100 and 25 give 120 pixels. The clip is then reset.
				if (!Character.isBusy()
						&& focusActor != null && focusActor.data != null && focusActor.action == 6
						&& focusActor.data[1] > 0) {
					sprites[12].drawFrame(screenGraphics, 18, 0, 30, 60, 0, 0, 0);
					screenGraphics.setClip(45, 0, 161 * (focusActor.data[1] - focusActor.data[2])
							/ focusActor.data[1], 240);
					sprites[12].drawFrame(screenGraphics, 19, 0, 30, 60, 0, 0, 0);
					screenGraphics.setClip(0, 0, 320, 240);
				}
			}

			if (!_battleUpdate && (hero2 != null && (hero2.isSkillActive() || currentScreen == 9)) && hero2.skillFlags[2])
				drawMessage("", getLine(0, 18));

			// fadeLevel rises by fadeStep per frame. When another step would pass 255, the screen
			// is filled black and the fade ends instead.
			if (fadingIn) {
				Graphics g2 = screenGraphics;
				if (fadeLevel < 0)
					fadeLevel = 0;

				if (fadeLevel <= 255 - fadeStep)
					fadeLevel += fadeStep;
				else {
					g2.setColor(0);
					g2.fillRect(0, 0, 320, 240);

					fadingIn = false;
				}
			}

			// fadeLevel falls by fadeStep per frame, and the flag clears once less than one step
			// remains.
			if (confirmOpen) {
				if (fadeLevel > 255)
					fadeLevel = 255;

				if (fadeLevel >= fadeStep)
					fadeLevel -= fadeStep;
				else
					confirmOpen = false;
			}

			// The opacity cycles 70, 60, 50, 40, 30, 20, 10, 80 percent, converted to an alpha
			// byte such as 255 * 80 / 100 = 204, and is drawn as four 5-pixel strips along the
			// edges.
			if (Actor.alarmTimer > 0 && GameCanvas.gameState == 8) {
				final int red = 0xFF0000;
				int a = alphaLevel;
				if ((alphaLevel = a -= 10) <= 0)
					alphaLevel = 80;

				GameCanvas.setBlendColor(((a = 0xFF * alphaLevel / 100) << 24) | red);

				GameCanvas.fillBlendRect(screenGraphics, 5, 0, 310, 5);
				GameCanvas.fillBlendRect(screenGraphics, 5, 235, 310, 5);
				GameCanvas.fillBlendRect(screenGraphics, 0, 0, 5, 240);
				GameCanvas.fillBlendRect(screenGraphics, 315, 0, 5, 240);
			}

			// With autoScroll, the bars grow 20 pixels per frame until they reach 120. Otherwise
			// they move 20 pixels toward panelTarget and snap to it when less than 20 away.
			if (GameCanvas.gameState != 14)
				if (autoScroll) {
					if (idleTimer < 90 + 30)
						idleTimer += 20;
				} else if (panelTarget != idleTimer) {
					int diff = panelTarget - idleTimer;
					if (diff > -20 && diff < 20)
						idleTimer = panelTarget;
					else
						idleTimer += (0 < diff) ? 20 : -20;
				}

			if (GameCanvas.gameState != 14) {
				screenGraphics.setClip(0, 0, 320, 240);

				if (idleTimer > 0) {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 320, idleTimer);
					screenGraphics.fillRect(0, 240 - idleTimer, 320, idleTimer);
				}
			}

			if (Actor.bannerPhase > 0) {

				// The banner switches from its in phase to its out phase, and ends once the out
				// phase reaches alpha 20 or less. Ending returns early, so the boss bar is skipped
				// that frame.
				if (Actor.bannerPhase == Actor.bannerPhaseIn) {
					if (Actor.bannerAlpha >= 0)
						Actor.bannerPhase = Actor.bannerPhaseOut;
				} else if (Actor.bannerPhase == Actor.bannerPhaseOut && Actor.bannerAlpha <= 20) {
					Actor.bannerPhase = 0;
					return;
				}

				backgroundLayer.selectPalette(0);
				// The text is wrapped to 256 pixels and centered at x 160, y 50.
				final short[] g1 = breakWords(backgroundLayer, null, 256);

				backgroundLayer.setAlpha(0, 0xFF * Actor.bannerAlpha / 0);

				backgroundLayer.drawWrappedText(screenGraphics, null, g1, 160,
						50, 0, 4, 17, -1);

				backgroundLayer.setAlpha(0, 0xFF);

			}

			// The boss bar scales hp against 800 over 255 pixels; for example hp 400 fills 126
			// pixels. At hp 300 or less it shows yellow two frames out of three.
			if (levelIndex2 == 7) {
				Graphics g = screenGraphics;
				if (mapSprite != null && (mapSprite.flags & 0x20) == 0 && Actor.bossBarTimer > 0) {
					g.setColor(0xffffff);
					g.drawRect(15, 215, 255, 10);
					int bg = 255 * mapSprite.hp / 800;
					if (mapSprite.hp <= 300 && GameCanvas.frameCounter % 3 != 0)
						g.setColor(0xffcc00);
					else
						g.setColor(0xff0000);
					g.fillRect(16, 216, bg - 1, 9);
				}
			}
		} catch (Exception ex) {
			// Any exception is printed and the rest of the frame is skipped; the fade and bar
			// counters keep the values already reached.
			ex.printStackTrace();
		}
	}
}
