/*
 * Draws tile map layers whose cells are one tile-id byte each, plus two flip bits per cell packed
 * four to a byte, and keeps a fixed table of live actors. Freed table indices go on a stack and
 * are reused first. Actors placed by the level data also get a 22-byte record in itemBytes, so a
 * later load with mergeSaved set can rebuild them with their saved state. The hero is kept apart
 * from the table, and clearObjects empties the table but leaves the records for such a reload.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends GameCanvas implements Runnable {
	private static Sprite arrowBox;
	private static Sprite bottom2TileSet;
	private static Graphics screenGraphics;
	public static Actor selected = null;
	public static int combo;
	public static Actor pendingMenu;
	public static String heightLabel;
	private static Image backImage;
	private static int curTileId;
	private static int curTileFlags;
	private static int flipOffsetX;
	private static int flipOffsetY;
	public static Character hero;
	public static int enemyLimit = 650;
	/**
	 * Holes left by removeObject stay inside the first objectCount entries, so loops over the
	 * table must check for null.
	 */
	public static Actor[] objects = new Actor[650];
	public static int objectCount;
	/**
	 * Stack of freed table indices; freeCount is its depth and addObject pops from it before
	 * appending.
	 */
	private static int[] freeSlots = new int[enemyLimit];
	private static int freeCount = 0;
	// 22 bytes of saved state per actor slot
	public static byte[] itemBytes = new byte[enemyLimit * 22];
	public static byte[] itemFlags = new byte[enemyLimit];
	private static byte[] levelData;
	private static byte[] animA;
	private static byte[] animB;
	private static byte[] animC;
	private static byte[] animD;
	private static int animTimer;

	public static final void drawBottom2Region(Graphics graphics, int x, int y, int w, int h) {
		// Integer division rounds toward zero, so for a negative y the start row would come out
		// one too high; for example y = -5 gives -25 / 20 = -1 instead of 0. y is put back before
		// positions are computed.
		if (y < 0) {
			y -= 20;
		}
		int startCol = x / 20;
		int startRow = y / 20;
		int endCol = (x + w - 1) / 20;
		int endRow = (y + h - 1) / 20;
		graphics.setClip(0, 0, 320, 240);
		if (y < 0) {
			y += 20;
		}
		int xPos = startCol * 20 - x;
		for (int col = startCol; col <= endCol; col++) {
			int yPos = startRow * 20 - y;
			for (int row = startRow; row <= endRow; row++) {
				// animTimer is used as the row stride of the map. A cell outside the array, or one
				// holding 0xFF, draws nothing.
				int mapIndex = col + row * animTimer;
				if (mapIndex >= 0 && mapIndex < animC.length) {
					if ((animC[mapIndex] & 0xFF) != 0xFF) {
						curTileId = animC[mapIndex] & 0xFF;
						// two flip bits per tile, four tiles packed in each byte
						curTileFlags = animD[mapIndex >> 2] & 0xFF;
						// Shift and subtraction bind before the right shift, so cell 6 gives (3 -
						// 2) << 1 = 2 and reads bits 2-3, while the first cell of each group reads
						// bits 6-7.
						curTileFlags = curTileFlags >> (3 - (mapIndex & 3) << 1) & 3;
						flipOffsetX = 0;
						flipOffsetY = 0;
						// Each flipped axis moves the draw point one 20-pixel tile, and the flags
						// are passed on to drawTile.
						if ((curTileFlags & 1) != 0) {
							flipOffsetX = 20;
						}
						if ((curTileFlags & 2) != 0) {
							flipOffsetY = 20;
						}
						if (bottom2TileSet != null) {
							bottom2TileSet.drawTile(graphics, curTileId, xPos + flipOffsetX, yPos + flipOffsetY, curTileFlags, 0, 0);
						} else {
							arrowBox.drawTile(graphics, curTileId, xPos + flipOffsetX, yPos + flipOffsetY, curTileFlags, 0, 0);
						}
					}
				} else {
					new StringBuffer().append("invalid bottom2 map index : ").append(mapIndex).toString();
				}
				yPos += 20;
			}
			xPos += 20;
		}
	}

	private static final void drawCachedImage(int sourceX, int sourceY, int w, int h, int destX, int destY) {
		setClipRegion(destX, destY, w, h);
		// The image is offset so that its point (sourceX, sourceY) lands at (destX, destY), and
		// the clip limits the copy to the w by h block.
		screenGraphics.drawImage(backImage, destX - sourceX, destY - sourceY, 0);
	}

	private static final void drawBottomTile(Graphics graphics, int x, int y, int index) {
		if (index >= 0 && index < animA.length) {
			if ((animA[index] & 0xFF) != 0xFF) {
				curTileId = animA[index] & 0xFF;
				curTileFlags = animB[index >> 2] & 0xFF;
				curTileFlags = curTileFlags >> (3 - (index & 3) << 1) & 3;
				flipOffsetX = 0;
				flipOffsetY = 0;
				if ((curTileFlags & 1) != 0) {
					flipOffsetX = 20;
				}
				if ((curTileFlags & 2) != 0) {
					flipOffsetY = 20;
				}
				arrowBox.drawTile(graphics, curTileId, x + flipOffsetX, y + flipOffsetY, curTileFlags, 0, 0);
			}
		} else {
			new StringBuffer().append("invalid bottom map index : ").append(index).toString();
		}
	}

	public static final void addObject(Actor actor) {
		// -98 means the actor has no level record, so removeObject will not mark one.
		actor.slot = -98;
		if (freeCount > 0) {
			objects[freeSlots[--freeCount]] = actor;
			return;
		}
		// When every slot is taken and none has been freed, the actor is dropped without notice.
		if (objectCount >= enemyLimit) {
			return;
		}
		objects[objectCount++] = actor;
	}

	public static final void removeObject(Actor target) {
		if (target == null) {
			return;
		}
		if (pendingMenu == target) {
			clearBounds();
		}
		if (selected == target) {
			selected = null;
		}
		// objectCount is not lowered here; the freed index is pushed for reuse instead.
		for (int i = 0; i < objectCount; i++) {
			if (objects[i] == target) {
				if (target.slot != -98) {
					itemFlags[target.slot] = -99;
				}
				objects[i].release();
				objects[i] = null;
				freeSlots[freeCount++] = i;
				return;
			}
		}
	}

	public static final Actor findObjectById(int id) {
		if (id == -1) {
			return null;
		}
		// The hero never enters the table, so it is checked on its own before the scan.
		if (hero != null && hero.id == id) {
			return hero;
		}
		for (int i = 0; i < objectCount; i++) {
			if (objects[i] != null && objects[i].id == id) {
				return objects[i];
			}
		}
		return null;
	}

	public static final void saveActorRecord(Actor target, int index) {
		// Layout: four shorts at 0-7, timer at 8, extra at 12, active at 16, idleTicks at 17 and
		// flipped at 21. Wider values are cut down to 16 bits.
		writeShort(itemBytes, index * 22, (short) target.state);
		writeShort(itemBytes, index * 22 + 2, (short) target.substate);
		writeShort(itemBytes, index * 22 + 4, (short) target.param1);
		writeShort(itemBytes, index * 22 + 6, (short) target.param2);
		writeInt(itemBytes, index * 22 + 8, target.timer);
		writeInt(itemBytes, index * 22 + 12, target.extra);
		writeByte(itemBytes, index * 22 + 16, target.active ? 1 : 0);
		writeInt(itemBytes, index * 22 + 17, target.idleTicks);
		writeByte(itemBytes, index * 22 + 21, target.flipped ? 1 : 0);
	}

	private static final void loadObjects(boolean mergeSaved) {
		try {
			short[] params = new short[25];
			int pos = 0;
			int slot = 0;
			Actor.beginLoad();
			if (!mergeSaved) {
				for (int i = 0; i < enemyLimit; i++) {
					itemFlags[i] = 0;
				}
			}
			while (pos < levelData.length) {
				// Each record is a count byte followed by that many little-endian 16-bit values;
				// bytes 0x34 0x12 give 0x1234. More than 25 values throws, and the catch then
				// skips the rest, including endLoad.
				int count = levelData[pos++];
				for (int i = 0; i < count; i++) {
					params[i] = (short) ((levelData[pos++] & 0xFF) + (levelData[pos++] << 8));
				}
				Actor actor;
				// The same params array serves every record, so entries past count still hold
				// earlier values.
				if (params[0] == 0 || params[0] == 25) {
					actor = new Character(params);
				} else {
					if (params[0] == 55) {
						Trigger.applyParams(params);
						continue;
					}
					actor = new Actor(params);
				}
				// Only kinds other than 0, 25 and 70 take a record slot, and slots follow the
				// order of the level data.
				if (actor.kind != 0 && actor.kind != 25 && actor.kind != 70) {
					actor.slot = slot++;
					if (!mergeSaved) {
						saveActorRecord(actor, slot - 1);
					} else {
						// A skipped record has already advanced slot, so later actors keep their
						// indices.
						if (itemBytes[(slot - 1) * 22] == -99) {
							continue;
						}
						if (actor.kind != 60 || actor.params[4] != 2) {
							int idx = slot - 1;
							Actor refreshed = actor;
							actor.state = readShort(itemBytes, idx * 22);
							if (refreshed.kind == 27 && refreshed.state == 6) {
								refreshed.state = 4;
							}
							refreshed.substate = readShort(itemBytes, idx * 22 + 2);
							refreshed.param1 = readShort(itemBytes, idx * 22 + 4);
							refreshed.param2 = readShort(itemBytes, idx * 22 + 6);
							refreshed.timer = readInt(itemBytes, idx * 22 + 8);
							refreshed.extra = readInt(itemBytes, idx * 22 + 12);
							refreshed.active = itemBytes[idx * 22 + 16] == 1;
							refreshed.idleTicks = readInt(itemBytes, idx * 22 + 17);
							refreshed.flipped = itemBytes[idx * 22 + 21] == 1;
							if (refreshed.kind == 11 && (refreshed.extra & 32) == 0 && refreshed.params != null && refreshed.state != 2 && (refreshed.params[5] > 0 || refreshed.params[6] > 0)) {
								refreshed.state = 3;
								refreshed.substate = 0;
							}
							if (refreshed.kind == 21) {
								refreshed.timer = 0;
							}
							// These kinds are reset after their saved fields have been applied.
							if (actor.kind == 35 || actor.kind == 69 || actor.kind == 11 || actor.kind == 73) {
								actor.reset();
							}
						}
					}
				}
				if (actor.kind == 0 || actor.kind == 25) {
					// The first Character loaded becomes the hero, and it is never added to the
					// table.
					if (hero == null) {
						hero = (Character) actor;
					}
					continue;
				}
				addObject(actor);
				objects[objectCount - 1].slot = slot - 1;
			}
			clearLevelBuffers();
			Actor.endLoad();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static final void clearObjects() {
		for (int i = 0; i < objectCount; i++) {
			if (objects[i] != null) {
				objects[i].release();
				objects[i] = null;
			}
		}
		objectCount = 0;
		// Dropping freeCount discards the free stack, since objectCount is now zero. itemBytes and
		// itemFlags are left as they are.
		freeCount = 0;
		hero = null;
		clearBounds();
		heightLabel = null;
	}
}
