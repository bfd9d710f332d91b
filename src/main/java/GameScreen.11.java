/*
 * Draws and drives the menu-style screens: a scrolling list of up to three rows, level select, a
 * rank screen and an awards screen. Each update method runs once per frame: it paints, reads keys,
 * then calls changeState and playSound to move on. The screens share static state such as menuId,
 * selectedIndex, scrollTop, itemCount and marqueeOffset, so one screen's settings carry into the
 * next draw. drawMenu relies on fitLabel to measure each label and to move the scrolling offset
 * before the text is drawn.
 */
import javax.microedition.lcdui.Graphics;

// Menu, level-select, rank and award screens of the game screen.
final class GameScreen extends GameCanvas implements Runnable {

	public static int screenStyle, charsShown2, charsTotal;
	private static Sprite textRenderer;
	static Sprite labelFont;
	public static Sprite[] sprites;
	public static Sprite[] hudSprites;
	/**
	 * One flag per award: 1 marks a newly earned award, which is changed to 2 on confirm, and any
	 * value other than 2 draws the locked frame in the full list.
	 */
	private static int[] achievementFlags = new int[3];
	private static Graphics screenGraphics;
	public static int frameCounter, levelIndex, statusValue, statusCount;
	public static boolean paused;
	public static Actor activeActor;
	public static int viewOffsetX = 0;
	public static int viewOffsetY = 0;
	public static Actor pendingActor;
	public static boolean confirmPending = false;
	public static int reachedLevel;
	private static int unlockedLevel;
	public static int difficulty = 0;
	private static boolean godMode = false;
	public static int menuId;
	/**
	 * selectedIndex is an absolute item index, and scrollTop is the index shown in the first
	 * visible row.
	 */
	public static int selectedIndex;
	private static int awardScreenMode;
	private static int itemCount;
	/**
	 * Horizontal scroll in pixels of the selected label, advanced by fitLabel and subtracted from
	 * the text x in drawMenu.
	 */
	private static int marqueeOffset;
	private static int[][] menuItems;
	private static int hintTextId;
	private static int titleTextId;
	private static int scrollTop;
	private static boolean backgroundDirty;
	static byte[] saveData;
	private static boolean hideNewMarker;
	private static int[] previewIndices;
	private static int[] previewTextIds;
	private static int[] firstToggleTexts;
	private static int[] secondToggleTexts;
	private static boolean firstToggleOn;
	private static boolean secondToggleOn;
	private static int returnState;
	/**
	 * The selection bar opens while expandHeight is positive: each frame expandHeight grows by
	 * expandStep, and expandStep then grows by 8.
	 */
	private static int expandStep;
	private static int expandHeight;
	private static Animation upArrowAnim;
	private static Animation downArrowAnim;
	private static Animation selectionAnim;
	private static Animation anim23;
	private static Animation anim24;
	private static Animation anim25;
	private static Animation cursorAnim;
	private static int selectPhase;
	private static int[] levelThresholds;
	private static int unlockedCount;
	public static int selectedLevel;
	private static int eventCounter;

	/**
	 * Draws at most three rows starting at scrollTop, with an optional 40px header, the
	 * selected-row highlight and up/down arrow tabs in a 13px gap at x+95.
	 */
	private static void drawMenu(int x, int y, int width, boolean framed, boolean withHeader) {
		// The animations are created on first use and then kept, so their frame progress carries
		// across calls.
		if (upArrowAnim == null) {
			(upArrowAnim = new Animation(hudSprites[2], 0, 0)).setAnimation(16, -1);
		}
		if (downArrowAnim == null) {
			(downArrowAnim = new Animation(hudSprites[2], 0, 0)).setAnimation(9, -1);
		}
		if (selectionAnim == null) {
			(selectionAnim = new Animation(hudSprites[2], 0, 0)).setAnimation(8, -1);
		}
		if (anim23 == null) {
			(anim23 = new Animation(hudSprites[2], 0, 0)).setAnimation(23, -1);
		}
		if (anim24 == null) {
			(anim24 = new Animation(hudSprites[2], 0, 0)).setAnimation(24, -1);
		}
		if (anim25 == null) {
			(anim25 = new Animation(hudSprites[2], 0, 0)).setAnimation(25, -1);
		}
		if (cursorAnim == null) {
			(cursorAnim = new Animation(hudSprites[2], 0, 0)).setAnimation(13, 1);
		}
		// Rows start 10px down, below the 10px strip filled at y.
		int rowY = y + 10;
		// Only a negative scrollTop is clamped here; nothing here bounds it from above.
		if (scrollTop < 0) {
			scrollTop = 0;
		}
		// at most three rows are visible at once
		int rows = 3;
		// If itemCount is 2, rows is 2 and the frame height is 2*32+20 = 84, plus 40 when there is
		// a header.
		if (3 > itemCount) {
			rows = itemCount;
		}
		int headerHeight = 0;
		if (withHeader) {
			headerHeight = 40;
		}
		if (framed) {
			GameCanvas.graphics.setColor(-856756498);
			// rows << 5 is rows*32, the same pitch that rowY advances by for each row.
			GameCanvas.graphics.fillRect(x, y, width, (rows << 5) + 20 + headerHeight);
			GameCanvas.graphics.setColor(-856756498);
			GameCanvas.graphics.fillRect(x - 2, y - 2, 2, (rows << 5) + 20 + 4 + headerHeight);
			GameCanvas.graphics.fillRect(x + width, y - 2, 2, (rows << 5) + 20 + 4 + headerHeight);
			// The top and bottom edges leave out x+95 to x+108, which is where the arrow tab or
			// the dark filler strip is drawn.
			GameCanvas.graphics.fillRect(x, y - 2, 95, 2);
			GameCanvas.graphics.fillRect(x, y + (rows << 5) + 20 + headerHeight, 95, 2);
			GameCanvas.graphics.fillRect(x + 108, y - 2, width - 108, 2);
			GameCanvas.graphics.fillRect(x + 108, y + (rows << 5) + 20 + headerHeight, width - 108, 2);
		}
		GameCanvas.setFillColor(-8618884);
		GameCanvas.fillBlendRect(GameCanvas.graphics, x, y, width, 10);
		// The up arrow appears only when more than one row shows and the selection is not the
		// first item.
		if (rows > 1 && selectedIndex > 0) {
			if (framed) {
				hudSprites[2].drawFrame(screenGraphics, 26, 0, x + 95, y - 9, 0, 0, 0);
				hudSprites[2].drawFrame(screenGraphics, 15, 0, x + 95, y - 9, 0, 0, 0);
			} else {
				hudSprites[2].drawFrame(screenGraphics, 14, 0, x + 95, y - 9, 0, 0, 0);
			}
			upArrowAnim.x = x + 97;
			upArrowAnim.y = y - 3;
			upArrowAnim.update(GameCanvas.frameDelta);
			upArrowAnim.draw();
		} else if (framed) {
			GameCanvas.setFillColor(-2013265920);
			GameCanvas.fillBlendRect(GameCanvas.graphics, x + 95, y - 2, 13, 2);
		}
		if (withHeader) {
			GameCanvas.setFillColor(805306368);
			GameCanvas.fillBlendRect(GameCanvas.graphics, x, rowY, width, 40);
			rowY += 40;
		}
		for (int row = 0; row < rows; row++) {
			int item = visibleItemIndex(menuId, row + scrollTop);
			// In state 2 the first row always shows item 0 and stands 11px apart from the rows
			// below it.
			if (row == 1 && GameCanvas.gameState == 2) {
				rowY += 11;
			}
			if (row + scrollTop == selectedIndex) {
				selectionAnim.x = 220;
				selectionAnim.y = rowY;
				selectionAnim.update(GameCanvas.frameDelta);
				// the selection bar opens from its middle
				if (expandHeight > 0) {
					GameCanvas.setFillColor(1879048192);
					GameCanvas.fillBlendRect(GameCanvas.graphics, x, rowY, 200, 31);
					// The clip is centred in the 31px bar. For example, expandHeight 9 gives a top
					// of rowY+11 and a height of 9. The clip stays active until it is reset after
					// the text.
					screenGraphics.setClip(0, rowY + (31 - expandHeight >> 1), 320, expandHeight);
					// Starting from height 1 with step 8, the bar shows heights 1, 9 and 25, then
					// 49 reaches 31 and the height goes back to 0, which stops the effect.
					expandHeight += expandStep;
					expandStep += 8;
					if (expandHeight >= 31) {
						expandHeight = 0;
					}
				}
				selectionAnim.draw();
				GameCanvas.graphics.setColor(-16777216);
				GameCanvas.outlineRect(GameCanvas.graphics, 0, rowY, 320, 31);
				// In state 30 each row gets its own icon frame: row+scrollTop when selected and 4
				// higher when not.
				if (GameCanvas.gameState == 30) {
					hudSprites[2].drawFrame(screenGraphics, row + 0 + scrollTop, 0, x + 25, rowY + 14, 0, 0, 0);
				} else {
					hudSprites[2].drawFrame(screenGraphics, 0, 0, x + 25, rowY + 14, 0, 0, 0);
				}
				// Once sequence 13 reports done, sequence 12 replaces it. Nothing here switches
				// back to 13.
				cursorAnim.update(GameCanvas.frameDelta);
				if (cursorAnim.isDone()) {
					cursorAnim.setAnimation(12, -1);
				}
				cursorAnim.x = x;
				cursorAnim.y = rowY + 15;
				cursorAnim.draw();
				textRenderer.setPalette(0);
			} else {
				GameCanvas.setFillColor(-8618884);
				GameCanvas.fillBlendRect(GameCanvas.graphics, x, rowY, 200, 31);
				if (GameCanvas.gameState == 30) {
					hudSprites[2].drawFrame(screenGraphics, row + 4 + scrollTop, 0, x + 25, rowY + 14, 0, 0, 0);
				} else {
					hudSprites[2].drawFrame(screenGraphics, 4, 0, x + 25, rowY + 14, 0, 0, 0);
				}
				textRenderer.setPalette(2);
			}
			String separator = ": ";
			String label;
			// In state 19 rows are numbered from 1, so row 0 with scrollTop 2 shows the line text
			// followed by " 3".
			if (GameCanvas.gameState == 19) {
				label = new StringBuffer().append(getLine(0, 10)).append(" ").append(Integer.toString(row + scrollTop + 1)).toString();
			} else {
				if (row == 0 && GameCanvas.gameState == 2) {
					item = 0;
				}
				label = getLine(0, menuItems[menuId][item]);
				switch (menuItems[menuId][item]) {
				case 32:
				case 33:
				case 34:
					// The marker blinks, showing only when stateTimer % 10 is 6 to 9, which is 4
					// frames out of every 10.
					if (!hideNewMarker && GameCanvas.stateTimer % 10 > 5 && GameCanvas.stateTimer % 10 > 5) {
						sprites[12].drawFrame(screenGraphics, 1, 0, x + 42 + 110, rowY + 15 - 7, 0, 0, 0);
					}
					textRenderer.setPalette(3);
					break;
				case 83:
					// Toggle rows add ": " and then the first or second entry of the matching
					// two-text array.
					label = new StringBuffer().append(label).append(separator).append(getLine(0, firstToggleOn ? firstToggleTexts[1] : firstToggleTexts[0])).toString();
					break;
				case 84:
					label = new StringBuffer().append(label).append(separator).append(getLine(0, secondToggleOn ? secondToggleTexts[1] : secondToggleTexts[0])).toString();
					break;
				case 97:
					label = new StringBuffer().append(label).append(separator).append(getLine(0, 35 + difficulty)).toString();
					break;
				case 103:
					textRenderer.setPalette(3);
					break;
				default:
					break;
				}
			}
			// fitLabel is called for every row every frame, and for the selected row it also moves
			// marqueeOffset.
			String shown = fitLabel(label, selectedIndex == row + scrollTop, 105);
			if (selectedIndex == row + scrollTop) {
				// The width is read right after fitLabel has measured the full, unshortened
				// selected label.
				int textWidth = Sprite.lastTextWidth;
				if (GameCanvas.gameState == 19) {
					// The preview sprite and its description text come from previewIndices at the
					// current selection.
					sprites[18 + previewIndices[selectedIndex]].paintFrame(screenGraphics, 0, x - 80, rowY + 190, 0, 0, 0);
					labelFont.setPalette(2);
					labelFont.drawString(screenGraphics, getLine(0, previewTextIds[previewIndices[selectedIndex]]), x + 42 - marqueeOffset, rowY + 15 + 10, 6, true);
				}
				// Clipping to the 105px text column keeps the scrolling label and its highlight
				// inside the row.
				screenGraphics.setClip(x + 42, rowY, 105, 240);
				if (marqueeOffset == 0) {
					drawHighlight(x + 42, rowY, textWidth, true);
				} else {
					drawHighlight(x + 42 - marqueeOffset, rowY, textWidth, true);
				}
				textRenderer.drawString(screenGraphics, shown, x + 42 - marqueeOffset, rowY + 15, 6, true);
				screenGraphics.setClip(0, 0, 320, 240);
			} else {
				textRenderer.drawString(screenGraphics, shown, x + 42, rowY + 15, 6, true);
				textRenderer.drawString(screenGraphics, shown, x + 42, rowY + 15, 6, true);
			}
			rowY += 32;
			screenGraphics.setClip(0, 0, 320, 240);
		}
		GameCanvas.setFillColor(-8618884);
		GameCanvas.fillBlendRect(GameCanvas.graphics, x, rowY - 1, 200, 10);
		// When the down arrow is drawn the method returns, so the closing filler strip below is
		// drawn only when there is no down arrow.
		if (rows > 1 && selectedIndex < itemCount - 1) {
			if (framed) {
				hudSprites[2].drawFrame(screenGraphics, 27, 0, x + 95, rowY + 9, 0, 0, 0);
				hudSprites[2].drawFrame(screenGraphics, 11, 0, x + 95, rowY + 9, 0, 0, 0);
			} else {
				hudSprites[2].drawFrame(screenGraphics, 10, 0, x + 95, rowY + 9, 0, 0, 0);
			}
			downArrowAnim.x = x + 97;
			downArrowAnim.y = rowY + 9;
			downArrowAnim.update(GameCanvas.frameDelta);
			downArrowAnim.draw();
			return;
		}
		if (framed) {
			GameCanvas.setFillColor(-2013265920);
			GameCanvas.fillBlendRect(GameCanvas.graphics, x + 95, y + (rows << 5) + 20 + headerHeight, 13, 2);
		}
	}

	/**
	 * Passing true draws nothing, and an empty background slot is skipped.
	 */
	private static void drawBackground(boolean skip) {
		if (!skip && hudSprites[1] != null) {
			hudSprites[1].drawFrame(screenGraphics, 1, 0, 0, 0, 0, 0, 0);
		}
	}

	private static void updateMenuScreen() {
		// The background is repainted only once after backgroundDirty is set, because the flag is
		// cleared here.
		if (backgroundDirty) {
			drawBackground(false);
			if (hudSprites[1] != null) {
				hudSprites[1].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
			}
			backgroundDirty = false;
		}
		// Text 121 is a message-only screen: confirming opens menu 4 in state 3 at index 0.
		if (titleTextId == 121) {
			short[] lineBreaks = breakWords(textRenderer, getLine(0, titleTextId), 210);
			textRenderer.drawWrappedString(screenGraphics, getLine(0, titleTextId), lineBreaks, 160, 120, 0, 100, 3, -1);
			if (isKeyPressed(131072)) {
				selectPhase = 3;
				initMenu(4);
				selectedIndex = 0;
				changeState(3);
				playSound(23, 1);
			}
			drawMessage("", getLine(0, 17));
			return;
		}
		if (hintTextId > 0 && GameCanvas.gameState != 23) {
			getLine(0, hintTextId);
		}
		drawWindow(60, 145, 200);
		textRenderer.setPalette(1);
		short[] lineBreaks = breakWords(textRenderer, getLine(0, titleTextId), 210);
		textRenderer.drawWrappedString(screenGraphics, getLine(0, titleTextId), lineBreaks, 160, 115, 0, 100, 3, -1);
		// The right-hand label appears only for a non-zero menuId outside states 18, 23 and 13.
		drawMessage(getLine(0, 79), menuId != 0 && GameCanvas.gameState != 18 && GameCanvas.gameState != 23 && GameCanvas.gameState != 13 ? getLine(0, 17) : "");
		updateCursor(itemCount);
		handleMenuInput();
	}

	/**
	 * Phase 0 counts the unlocked levels once and then moves to phase 1, so later frames keep that
	 * count until selectPhase is reset.
	 */
	private static void updateLevelSelect() {
		drawBackground(false);
		if (hudSprites[1] != null) {
			hudSprites[1].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
		}
		switch (selectPhase) {
		case 0:
			// count the levels unlocked by progress
			unlockedCount = 0;
			if (!godMode) {
				// Progress gives saveData[14]+1. A non-zero saveData[69] or godMode forces 8.
				if (saveData[69] == 0) {
					unlockedLevel = saveData[14] + 1;
				} else {
					unlockedLevel = 8;
				}
			} else {
				unlockedLevel = 8;
			}
			for (int i = 0; i < 4; i++) {
				// Each of the first four thresholds strictly below unlockedLevel adds one entry to
				// the list.
				if (unlockedLevel > levelThresholds[i]) {
					unlockedCount++;
				}
			}
			itemCount = unlockedCount;
			selectedLevel = 0;
			selectPhase = 1;
			break;
		default:
			break;
		}
		drawWindow(68, 100, 200);
		drawMessage(getLine(0, 79), getLine(0, 17));
		// Both exits clear returnState, so the return target applies to one visit only.
		if (isKeyPressed(327712)) {
			if (returnState == 20) {
				changeState(20);
			} else {
				changeState(9);
			}
			returnState = 0;
			playSound(23, 1);
			return;
		}
		if (isKeyPressed(131072)) {
			if (returnState == 19) {
				selectPhase = 3;
				changeState(19);
			} else {
				changeState(2);
			}
			returnState = 0;
			playSound(23, 1);
			return;
		}
		// With one level or none the cursor keys are ignored and selectedLevel stays 0.
		if (unlockedCount > 1) {
			if (isKeyPressed(16388)) {
				updateCursor(itemCount);
				selectedLevel = selectedIndex;
				// The move sound is skipped while another sound is still playing.
				if (!isSoundBusy()) {
					playSound(22, 1);
					return;
				}
			} else if (isKeyPressed(33024)) {
				updateCursor(itemCount);
				selectedLevel = selectedIndex;
				if (!isSoundBusy()) {
					playSound(22, 1);
				}
			}
		}
	}

	// Scrolls the selected label or shortens an unselected one that is too wide.
	private static String fitLabel(String text, boolean selected, int maxWidth) {
		textRenderer.measureText(text, null);
		if (selected) {
			if (Sprite.lastTextWidth > 105) {
				if ((marqueeOffset += 2) > Sprite.lastTextWidth) {
					marqueeOffset = -105;
				}
			} else {
				marqueeOffset = 0;
			}
		} else if (Sprite.lastTextWidth > 105) {
			int space;
			int cut = space = text.indexOf(' ');
			if (space < 0) {
				cut = 10;
			}
			for (; space != -1 && space < 10; space = text.indexOf(' ', space + 1)) {
				cut = space;
			}
			text = new StringBuffer().append(text.substring(0, cut)).append("...").toString();
		}
		return text;
	}

	private static void updateRankScreen() {
		drawBackground(false);
		int rank;
		// find the threshold that matches the reached level
		for (rank = 1; rank < levelThresholds.length && reachedLevel != levelThresholds[rank]; rank++) {}
		screenStyle = 8;
		drawPanelFrame(0, 120);
		hudSprites[4].drawFrame(screenGraphics, rank + 4, 0, 80, 119, 0, 0, 0);
		drawTextBox(labelFont, 0, getLine(0, 110), 160, 150, 300, 240, 0, 3);
		if (isKeyPressed(327712)) {
			changeState(30);
			playSound(23, 1);
		} else if (isKeyPressed(131072)) {
			changeState(2);
			playSound(23, 1);
		}
		drawMessage(getLine(0, 16), getLine(0, 62));
	}

	public static void resetEventCounter() {
		eventCounter = 0;
	}

	/**
	 * Mode 2 lists all three awards as earned or locked. Any other mode calls refreshAwards first
	 * and shows only the newly earned ones.
	 */
	private static void updateAwardsScreen() {
		if (awardScreenMode != 2) {
			refreshAwards();
		}
		// Each resource is opened before the load and closed after it, and a failed load leaves
		// the slot null.
		if (hudSprites[1] == null) {
			GameCanvas.openResource("/2");
			try {
				hudSprites[1] = loadSprite(1);
			} catch (Exception e) {
				// a missing sprite leaves the slot empty
			}
			GameCanvas.closeResource();
		}
		drawBackground(false);
		if (hudSprites[1] != null) {
			hudSprites[1].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
		}
		if (sprites[73] == null) {
			GameCanvas.openResource("/3");
			try {
				sprites[73] = loadSprite(73);
			} catch (Exception e) {
				// a missing sprite leaves the slot empty
			}
			GameCanvas.closeResource();
		}
		hudSprites[3].drawFrame(screenGraphics, 0, 0, 160, 60, 0, 0, 0);
		hudSprites[3].drawFrame(screenGraphics, 2, 0, 60, 60, 0, 0, 0);
		textRenderer.setPalette(0);
		textRenderer.drawString(screenGraphics, getLine(0, 112), 170, 53, 17, true);
		screenGraphics.setColor(-15196640);
		// A 172x155 panel with three black 40px slots spaced 45px apart, one for each award.
		screenGraphics.fillRect(74, 69, 172, 155);
		screenGraphics.setColor(0);
		for (int i = 0; i < 3; i++) {
			screenGraphics.fillRect(74, 80 + i * 45, 172, 40);
		}
		int shown = 0;
		if (awardScreenMode == 2) {
			for (int i = 0; i < 3; i++) {
				int offsetY = i * 45;
				if (achievementFlags[i] == 2) {
					sprites[73].drawFrame(screenGraphics, i + 0, 0, 100, offsetY + 101, 0, 0, 0);
					labelFont.setPalette(2);
					labelFont.drawString(screenGraphics, getLine(0, i + 114), 120, offsetY + 107, 36, true);
				} else {
					sprites[73].drawFrame(screenGraphics, 3, 0, 100, offsetY + 101, 0, 0, 0);
					labelFont.setPalette(4);
					labelFont.drawString(screenGraphics, getLine(0, i + 114), 120, offsetY + 107, 36, true);
				}
			}
		} else {
			// only the newly earned awards, packed from the top
			for (int i = 0; i < 3; i++) {
				if (achievementFlags[i] == 1) {
					int offsetY = shown * 45;
					sprites[73].drawFrame(screenGraphics, i + 0, 0, 100, offsetY + 101, 0, 0, 0);
					labelFont.setPalette(2);
					labelFont.drawString(screenGraphics, getLine(0, i + 114), 120, offsetY + 107, 36, true);
					shown++;
				}
			}
		}
		if (awardScreenMode == 2) {
			if (isKeyPressed(131072)) {
				changeState(2);
				playSound(23, 1);
			}
			drawMessage("", getLine(0, 17));
			return;
		}
		// fade in during the first frames
		if (GameCanvas.stateTimer < 10) {
			// The value shifted into the top byte falls from 250 at timer 0 to 25 at timer 9, then
			// the fill stops.
			GameCanvas.setFillColor((10 - GameCanvas.stateTimer) * 25 << 24);
			GameCanvas.fillBlendRect(screenGraphics, 0, 0, 320, 240);
		}
		// Confirm works only after the 10 fade frames. It turns every 1 into 2 and writes all
		// three flags to save bytes 129 to 131 before going to state 15.
		if (GameCanvas.stateTimer >= 10 && isKeyPressed(327712)) {
			for (int i = 0; i < 3; i++) {
				if (achievementFlags[i] == 1) {
					achievementFlags[i] = 2;
				}
				GameCanvas.writeSaveByte(saveData, i + 129, (byte) achievementFlags[i]);
			}
			changeState(15);
			playSound(23, 1);
		}
		drawMessage(getLine(0, 16), "");
	}
}
