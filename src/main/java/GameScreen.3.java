/*
 * Handles switches between screen states and moves a 320x240 camera over the map. handleKey stores
 * a new value in GameCanvas.state and does the setup that code needs: menus, sounds, achievement
 * flags saved into saveData, and help-panel sizing. updateCamera picks a target top-left
 * (checkpointScore, bonus) from the focused actor activeMenu. It clamps that target to
 * pendingMenu's rectangle and to the scroll limits, eases cameraX/cameraY toward it with
 * smoothStep, clamps to the map and applies shake. It then writes the visible rectangle into
 * keyBuffer. resetCamera and snapCameraToFocus seed this shared state, and the sprite loaders fill
 * hudSprites and sprites between loadResource and finishLoad calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Picks one sound: sound 9 whenever dialogCount is 1, otherwise the keyLevels entry for
     * levelIndex2, skipped when that entry is -1. levelIndex2 must lie in 0..7, the length of
     * keyLevels.
     */
    private static void openStageScreen() {
        if (dialogCount == 1) {
            playSound(9, 1);
            return;
        }
        if (keyLevels[levelIndex2] != -1) {
            playSound(keyLevels[levelIndex2], 1);
        }
    }

    /**
     * Resets the shared per-screen fields, runs the setup for the requested code and then makes
     * that code the current state. The code can be rewritten first, so the stored state may differ
     * from the argument: 15 becomes 22 when any achievement flag is set, and 8 becomes 17 after a
     * screen entered from 17.
     */
    public static void handleKey(int keyCode) {
        dirtyFlag2 = true;
        firstVisibleRow = 0;
        // Saves the state being left before GameCanvas.state is overwritten at the end; the
        // code-15 branch checks it to decide whether to restart sound.
        lastAction = GameCanvas.state;
        busy = true;
        inputDelay = 0;
        logMax = -1;
        fadeStep2 = 0;
        // Code 27 matches none of the branches below, so stopping sound is all the setup it gets.
        if (keyCode == 27) {
            stopSound();
        }
        if (keyCode == 9) {
            stopSoundOn(0);
            resetScores();
        } else if (keyCode == 12 || keyCode == 13) {
            renderFrame(true);
            focusActor = null;
            // Only code 13 records a pending action, offset from 56 by the cursor: cursorIndex 2
            // gives pendingAction 58.
            if (keyCode == 13) {
                pendingAction = 56 + cursorIndex;
            }
            menuY = 25;
            initMenu(3);
            menuBaseY = 59;
            stopSoundOn(0);
            playSound(7, 1);
        } else if (keyCode == 15) {
            GameCanvas.keyTimer = 0;
            itemOffsetB = 0;
            panelBottom = 49;
            // Arriving from state 10 or 22 keeps whatever is playing on channel 0.
            if (lastAction != 10 && lastAction != 22) {
                stopSoundOn(0);
                playSound(6, 1);
            }
            // Each flag only moves from 0 to 1 here, and all three are written into saveData at
            // offsets 129 to 131 on every pass, whether they changed or not.
            if (achievementFlags != null && achievementFlags.length == 3) {
                for (int ai = 0; ai < 3; ++ai) {
                    switch (ai) {
                        case 0:
                            if (scores[0] >= 7 && achievementFlags[ai] == 0) {
                                achievementFlags[ai] = 1;
                            }
                            break;
                        case 1:
                            if (difficulty2 == 2 && achievementFlags[ai] == 0) {
                                achievementFlags[ai] = 1;
                            }
                            break;
                        case 2:
                            // Flag 2 needs all of these at once: scores[0] above 1 and at least
                            // entityCount, difficulty2 equal to 2 and levelIndex2 equal to 1.
                            if (scores[0] > 1 && difficulty2 == 2 && levelIndex2 == 1
                                    && scores[0] >= entityCount && achievementFlags[ai] == 0) {
                                achievementFlags[ai] = 1;
                            }
                            break;
                    }
                    writeFlag(saveData, 129 + ai, (byte) achievementFlags[ai]);
                }
            }

            // A flag at 1 redirects the switch to state 22, whether it was set just now or
            // earlier.
            boolean offerKey = false;
            for (int ai = 0; ai < 3; ++ai) {
                if (achievementFlags[ai] == 1) {
                    offerKey = true;
                    break;
                }
            }
            if (offerKey) {
                keyCode = 22;
            }
        } else if ((keyCode == 8 || keyCode == 21) && GameCanvas.state == 9) {
            openStageScreen();
        } else if (keyCode == 8 && lastSelected == 17) {
            keyCode = 17;
        } else if (keyCode == 29) {
            initMenu(2);
        } else if (keyCode == 30) {
            initMenu(5);
            animTimer2 = 0;
        } else if (keyCode == 4) {
            savedLevel = difficulty2;
        } else if (keyCode == 28) {
            initMenu(3);
        } else if (keyCode == 6) {
            // The wider layout gets the larger log limit, 240 rather than 130.
            if (altLayout) {
                logMax = 240;
            } else {
                logMax = 130;
            }
        } else if (keyCode == 2) {
            animTimer2 = 0;
            loadMissingSprites();
            initMenu(0);
            altLayout = false;
            // The listed previous states keep the current music; any other state stops channel 0
            // and starts sound 0.
            switch (GameCanvas.state) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 18:
                case 19:
                case 20:
                case 22:
                case 28:
                case 29:
                case 30:
                    break;
                default:
                    stopSoundOn(0);
                    playSound(0, 1);
                    break;
            }
        } else if (keyCode == 14) {
            if (GameCanvas.state == 8 || GameCanvas.state == 21) {
                renderFrame(true);
            }
            initMenu(1);
            confirmOpen = false;
            fadingIn = false;
            // musicId is cleared only when nothing is playing, and this is checked before
            // stopSound runs.
            if (!isSoundActive()) {
                musicId = -1;
            }
            stopSound();
        } else if (keyCode == 23) {
            menuY = 19;
            initMenu(3);
            menuBaseY = 70;
            cursorIndex = 0;
        } else if (keyCode == 5) {
            int panHeight = 0;
            for (int i = 0; i < 4; ++i) {
                helpLines[i] = getLine(0, i + 47);
                if (i == 1) {
                    short[] lines = breakWords(backgroundLayer, helpLines[i], 196);
                    labelHeight = backgroundLayer.measure(lines[0]);
                    helpLines[i] = "\n\n" + helpLines[i] + "\n\n\n" + getLine(0, 98);
                }
                short[] lines = breakWords(backgroundLayer, helpLines[i], 196);
                int nw = lines[0];
                int lineH = backgroundLayer.measure(nw) + 8;
                if (lineH > panHeight) {
                    panHeight = lineH;
                }
            }
            itemOffsetB = panHeight + backgroundLayer.measure(1);
            panelBottom = 49 + itemOffsetB;
        } else if (keyCode == 20) {
            fullText = backgroundLayer.wrapText(getLine(0, 27), 310);
        }
        // Uses the code after any rewrite, so an 8 turned into 17 sets mutedFlag and a 15 turned
        // into 22 does not. Because && binds tighter than ||, the currentScreen test applies only
        // to code 21.
        mutedFlag = false;
        if (keyCode == 21 && currentScreen != 8 && currentScreen != 9 || keyCode == 13
                || keyCode == 12 || keyCode == 17 || keyCode == 16) {
            mutedFlag = true;
        }
        // dirtyFlag is cleared again at the end, so clearKeyState is skipped only for this one
        // call: code 21 while currentScreen is 8.
        if (keyCode == 21 && currentScreen == 8) {
            dirtyFlag = true;
        }
        GameCanvas.keyTimer = 0;
        lastSelected = GameCanvas.state;
        GameCanvas.state = keyCode;
        if (!dirtyFlag) {
            clearKeyState();
        }
        dirtyFlag = false;
    }

    /**
     * Binds screenGraphics to the back buffer the first time it is needed; later calls reuse it.
     */
    private static void setClipRegion(int x, int y, int w, int h) {
        if (screenGraphics == null) {
            screenGraphics = GameCanvas.backBuffer;
        }
        screenGraphics.setClip(x, y, w, h);
    }

    /**
     * Zeroes the camera, its target, its drag and its flags, then seeds it one of two ways
     * depending on animLengths[levelIndex2].
     */
    private static void resetCamera() {
        cameraY = 0;
        cameraX = 0;
        bonus = 0;
        checkpointScore = 0;
        dragY = 0;
        dragX = 0;
        depthOffset = 0;
        paused = false;
        snapPending = false;
        // The value 3 occurs at indices 1 and 4 of animLengths. Here the view is built by
        // snapCameraToFocus, then moved so the hero sits 160 px from the left and 230 px from the
        // top: a hero at (500, 400) gives a camera at (340, 170).
        if (animLengths[levelIndex2] == 3) {
            gridCount = 0;
            gridSelect = -1;
            comboGroup = 0;
            cameraStep = -1;
            gridHover = -1 - 1;
            // cameraStep is -1 at this point, so this works out as animFrame - 20 + 20, which is
            // animFrame itself.
            bonusTally = animFrame - 20 - 20 * cameraStep;
            depthOffset = 230;
            snapCameraToFocus();
            cameraX = checkpointScore = hero.posX - 160;
            cameraY = bonus = hero.posY - 230;
            focusX = 0;
            itemIndex = -7;
            cameraY2 = -7;
            combo = itemIndex << 8;
        } else {
            cameraStep = -1;
            comboGroup = 0;
            itemIndex = 0;
            clearBounds();
            // When difficulty is nonzero, difficulty & difficulty is nonzero too, so updateCamera
            // takes its reset path and jumps straight to the target.
            updateCamera(difficulty);
        }
    }

    /**
     * A mode sharing a bit with difficulty acts as a reset: the hero becomes the focus, the camera
     * jumps to the target without easing, and the scroll limits are zeroed. Otherwise the target
     * is rebuilt and the camera eases toward it. The map clamp, shake and keyBuffer update run in
     * both cases, and also while paused.
     */
    public static void updateCamera(int mode) {
        // With no clamp target set, the scroll limits are cleared on every call.
        if (pendingMenu == null) {
            clearBounds();
        }
        if ((mode & difficulty) != 0) {
            hero.clearState();
            activeMenu = hero;
            Actor.mapSprite = null;
            clearBounds();
            offsetY = 0;
            offsetX = 0;
            boundaryY = 160;
        }
        if (!paused) {
            if (activeMenu == hero) {
                // A hidden hero ends the call early, so the camera and keyBuffer keep their
                // previous values.
                if (hero.isHidden()) {
                    return;
                }
                boolean skipYAdjust = Character.isLocked(hero.actionId)
                        || hero.actionId == 101 || hero.actionId == 92 || hero.actionId == 11;
                // boundaryY is used as the hero's horizontal distance from the view's left edge.
                // It shifts by 20 per call toward the direction of travel, within 106..213.
                // Running left from 160 gives 180, then 200, then 213, which is clamped down from
                // 220.
                if (!skipYAdjust) {
                    if (activeMenu.facingLeft && activeMenu.velX < 0) {
                        boundaryY += 20;
                        if (boundaryY >= 213) {
                            boundaryY = 213;
                        }
                    } else if (!activeMenu.facingLeft && activeMenu.velX > 0) {
                        boundaryY -= 20;
                        if (boundaryY <= 106) {
                            boundaryY = 106;
                        }
                    }
                }
                // Centres the view on the midpoint between the hero and nextActor. With the hero
                // at 100 and nextActor at 300, (200 >> 1) + 100 - 160 gives 40, so x 200 lands on
                // screen column 160.
                boolean trackTwoIgloos = Character.nextActor != null
                        && (Character.primary == null || Character.primary.kind != 43);
                if (trackTwoIgloos) {
                    checkpointScore = (Character.nextActor.posX - hero.posX >> 1) + hero.posX - 160;
                } else if (Actor.leader != null && Actor.leader.kind == 72) {
                    checkpointScore = (Actor.leader.posX - hero.posX >> 1) + hero.posX - 160;
                } else if ((Character.secondary == null || Character.secondary.kind != 43)
                        && (Character.primary == null || Character.primary.kind != 43)) {
                    // In these actions the hero is centred horizontally and the lead offset is
                    // ignored.
                    boolean freeLook = activeMenu == hero
                            && (activeMenu.actionId == 60 || activeMenu.actionId == 61
                                    || activeMenu.actionId == 62 || activeMenu.actionId == 148
                                    || activeMenu.actionId == 149 || activeMenu.actionId == 150
                                    || activeMenu.actionId == 210 || activeMenu.actionId == 59
                                    || activeMenu.actionId == 65 || activeMenu.actionId == 258
                                    || activeMenu.actionId == 259 || activeMenu.actionId == 260
                                    || activeMenu.actionId == 261 || activeMenu.actionId == 262
                                    || activeMenu.actionId == 263 || activeMenu.actionId == 264
                                    || activeMenu.actionId == 265 || activeMenu.actionId == 266
                                    || Character.holdCamera
                                    || (Character.primary != null && Character.primary.kind == 51)
                                    || (activeMenu.actionId == 38 && activeMenu.carrier != null
                                            && activeMenu.carrier.kind == 22));
                    // For action 317 the lead jumps straight to 240 or 80, depending on direction,
                    // instead of stepping by 20.
                    boolean wallLeft = activeMenu == hero && activeMenu.actionId == 317;
                    if (freeLook) {
                        checkpointScore = activeMenu.posX - 160;
                    } else if (wallLeft) {
                        if (activeMenu.facingLeft && activeMenu.velX < 0) {
                            boundaryY = 240;
                        } else if (!activeMenu.facingLeft && activeMenu.velX > 0) {
                            boundaryY = 80;
                        }
                        checkpointScore = activeMenu.posX - boundaryY;
                    } else {
                        checkpointScore = activeMenu.posX - boundaryY;
                    }
                } else {
                    // When a kind-43 actor is present, the view centres on it, with secondary
                    // checked before primary.
                    if (Character.secondary != null) {
                        checkpointScore = Character.secondary.posX - 160;
                    } else if (Character.primary != null) {
                        checkpointScore = Character.primary.posX - 160;
                    }
                }
                // A grounded hero, or one whose primary is kind 43, is placed 180 px below the top
                // unless pinned. In the air, bonus is updated only for the listed actions or a
                // non-hero focus; otherwise it keeps last call's value. On a reset call the
                // grounded formula is always used.
                boolean airGrounded = activeMenu.grounded
                        || (Character.primary != null && Character.primary.kind == 43);
                boolean pinnedToWall = activeMenu.actionId == 203 || activeMenu.actionId == 204
                        || activeMenu.actionId == 62;
                if ((!airGrounded || pinnedToWall) && (mode & difficulty) == 0) {
                    boolean lookingDownAir = activeMenu == hero
                            && (activeMenu.actionId == 28 || activeMenu.actionId == 29
                                    || activeMenu.actionId == 315 || activeMenu.actionId == 318);
                    boolean freeLook = activeMenu == hero
                            && (activeMenu.actionId == 148 || activeMenu.actionId == 149
                                    || activeMenu.actionId == 150 || activeMenu.actionId == 210
                                    || activeMenu.actionId == 59 || activeMenu.actionId == 65
                                    || activeMenu.actionId == 258 || activeMenu.actionId == 259
                                    || activeMenu.actionId == 260 || activeMenu.actionId == 261
                                    || activeMenu.actionId == 262 || activeMenu.actionId == 263
                                    || activeMenu.actionId == 264 || activeMenu.actionId == 265
                                    || activeMenu.actionId == 266 || Character.holdCamera
                                    || (activeMenu.actionId == 38 && activeMenu.carrier != null
                                            && activeMenu.carrier.kind == 22));
                    if (lookingDownAir) {
                        bonus = activeMenu.posY + 60;
                    } else if (freeLook) {
                        bonus = activeMenu.posY - 120;
                    } else if (activeMenu != hero) {
                        bonus = activeMenu.posY - 120;
                    }
                } else {
                    bonus = activeMenu.posY - 180;
                }
                // Keeps the actor's bounds [left, top, right, bottom] at least 40 px inside the
                // 240-tall view. For example, a bottom of 500 against a bonus of 250 exceeds 450,
                // so bonus becomes 500 + 40 - 240 = 300.
                if (activeMenu.bounds[1] < bonus + 40) {
                    bonus = activeMenu.bounds[1] - 40;
                } else if (activeMenu.bounds[3] > bonus + 240 - 40) {
                    bonus = activeMenu.bounds[3] + 40 - 240;
                }
                // A nonzero camOffsetX or camOffsetY replaces the computed target on that axis
                // with a centred view moved by that offset.
                if (camOffsetX != 0 || camOffsetY != 0) {
                    if (camOffsetX != 0) {
                        checkpointScore = activeMenu.posX - 160 + camOffsetX;
                    }
                    if (camOffsetY != 0) {
                        bonus = activeMenu.posY - 120 + camOffsetY;
                    }
                }
            } else if (activeMenu != null) {
                // A kind-43 focus in action 1 or 4 gets no horizontal target. Instead dragX
                // becomes a full, half or 1.5x copy of speeds[1], chosen by its screen x (posX -
                // cameraX) and by whether velX equals speeds[1] << 8. With speeds[1] at 6 that
                // gives 6, 3 or 9; integer division turns 5 into 2 or 7. When no inner case
                // matches, dragX keeps last call's value.
                if (activeMenu.kind == 43
                        && (activeMenu.actionId == 1 || activeMenu.actionId == 4)) {
                    if (activeMenu.facingLeft) {
                        if (Actor.inside(keyBuffer, hero.lastBounds)) {
                            if (activeMenu.posX - cameraX >= 160
                                    && (activeMenu.posX - cameraX >= 240
                                            || activeMenu.velX != activeMenu.speeds[1] << 8)) {
                                if (activeMenu.posX - cameraX >= 240
                                        && activeMenu.posX - cameraX < 280
                                        && activeMenu.velX == activeMenu.speeds[1] << 8) {
                                    dragX = activeMenu.speeds[1];
                                } else if (activeMenu.posX - cameraX >= 280
                                        && Math.abs(activeMenu.velX) >= Math.abs(
                                                activeMenu.speeds[1] << 8) * 50 / 100) {
                                    dragX = activeMenu.speeds[1] * 50 / 100;
                                }
                            } else {
                                dragX = activeMenu.speeds[1] * 150 / 100;
                            }
                        } else if (activeMenu.lastBounds[2] > keyBuffer[2]) {
                            dragX = activeMenu.speeds[1] * 50 / 100;
                        } else {
                            dragX = activeMenu.speeds[1] * 150 / 100;
                        }
                    } else if (Actor.inside(keyBuffer, hero.lastBounds)) {
                        if (activeMenu.posX - cameraX <= 160
                                && (activeMenu.posX - cameraX <= 80
                                        || activeMenu.velX != activeMenu.speeds[1] << 8)) {
                            if (activeMenu.posX - cameraX > 40
                                    && activeMenu.posX - cameraX <= 80
                                    && activeMenu.velX == activeMenu.speeds[1] << 8) {
                                dragX = activeMenu.speeds[1];
                            } else if (activeMenu.posX - cameraX <= 40
                                    && activeMenu.velX <= activeMenu.speeds[1] << 8) {
                                dragX = activeMenu.speeds[1] * 50 / 100;
                            }
                        } else {
                            dragX = activeMenu.speeds[1] * 150 / 100;
                        }
                    } else if (activeMenu.lastBounds[0] < keyBuffer[0]) {
                        dragX = activeMenu.speeds[1] * 50 / 100;
                    } else {
                        dragX = activeMenu.speeds[1] * 150 / 100;
                    }
                } else {
                    checkpointScore = activeMenu.posX - 160;
                }
                // Any focus other than the hero is centred vertically.
                bonus = activeMenu.posY - 120;
            }
            // Both tests on each axis are else-if, so a target already left of limitLeft or above
            // limitTop is never checked against the right or bottom edge.
            if (pendingMenu != null && pendingMenu.bounds != null && pendingMenu.clampMode == 1) {
                short limitLeft = pendingMenu.bounds[0];
                short limitTop = pendingMenu.bounds[1];
                short limitRight = pendingMenu.bounds[2];
                short limitBottom = pendingMenu.bounds[3];
                if (checkpointScore < limitLeft) {
                    checkpointScore = limitLeft;
                } else if (checkpointScore + 320 > limitRight) {
                    checkpointScore = limitRight - 320;
                }
                if (bonus < limitTop) {
                    bonus = limitTop;
                } else if (bonus + 240 > limitBottom) {
                    bonus = limitBottom - 240;
                }
            }
            // itemIndex caps the horizontal easing step. It grows by one per call, up to 40, while
            // activeMenu.timer keeps changing, and drops back to 20 once the timer holds still.
            if (holdTicks != activeMenu.timer) {
                if (itemIndex < 40) {
                    itemIndex++;
                }
            } else {
                itemIndex = 20;
            }
            holdTicks = activeMenu.timer;
            // These scroll limits apply only when positive, and zero means none. levelIndex and
            // cameraX2 act as the right and bottom edges of the allowed area.
            if (frameCounter > 0 && checkpointScore < frameCounter) {
                checkpointScore = frameCounter;
            } else if (levelIndex > 0 && checkpointScore > levelIndex - 320) {
                checkpointScore = levelIndex - 320;
            }
            if (frameTicks > 0 && bonus < frameTicks) {
                bonus = frameTicks;
            } else if (cameraX2 > 0 && bonus > cameraX2 - 240) {
                bonus = cameraX2 - 240;
            }
            // With auto zoom on, every step is divided by the zoom level, so the camera moves more
            // slowly.
            int zoomDiv = 1;
            if (Actor.autoZoom && Actor.zoomLevel > 0) {
                zoomDiv = Actor.zoomLevel;
            }
            // On a reset call the camera jumps to the target; the limits are zeroed only after
            // they have already clamped this target.
            if ((mode & difficulty) != 0) {
                cameraX = checkpointScore;
                cameraY = bonus;
                dragX = 0;
                dragY = 0;
                cameraX2 = 0;
                levelIndex = 0;
                frameTicks = 0;
                frameCounter = 0;
            } else if (activeMenu.kind == 43
                    && (activeMenu.actionId == 1 || activeMenu.actionId == 4)) {
                cameraX += dragX / zoomDiv;
                dragY = smoothStep(bonus - cameraY, 28);
                cameraY += dragY / zoomDiv;
            } else {
                // Moves half the remaining distance, capped at itemIndex. With a target of 300,
                // cameraX of 200 and itemIndex of 20, the step is min(50, 20) = 20, giving 220. A
                // gap of 10 gives 5, and a gap of 1 gives 0.
                dragX = smoothStep(checkpointScore - cameraX, itemIndex);
                dragY = smoothStep(bonus - cameraY, 28);
                cameraX += dragX / zoomDiv;
                cameraY += dragY / zoomDiv;
            }
            // snapPending, or input flag 3 on a kind-43 actor, makes the camera jump horizontally
            // to the target; snapPending is used up by this.
            if (snapPending
                    || (Character.secondary != null && Character.secondary.kind == 43
                            && Character.secondary.inputFlags[3])
                    || (Character.primary != null && Character.primary.kind == 43
                            && Character.primary.inputFlags != null
                            && Character.primary.inputFlags[3])) {
                snapPending = false;
                cameraX = checkpointScore;
            }
        }
        // Runs even while paused and needs activeMenu to be non-null.
        if (Character.snapCamera) {
            cameraX = activeMenu.posX - 160;
            cameraY = activeMenu.posY - 120;
        }
        // Keeps the view inside the map: cameraX within 0..mapWidth-320 and cameraY within
        // 0..mapHeight2-240.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapWidth - 320) {
            cameraX = mapWidth - 320;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > mapHeight2 - 240) {
            cameraY = mapHeight2 - 240;
        }
        // Shake moves only the vertical position, after the map clamp. Its sign follows the parity
        // of the count, and the count drops by one per call, so startShake(3) adds -3, then +2,
        // then -1.
        int shakeOff = 0;
        if (shakeAmount > 0) {
            shakeOff = shakeAmount;
            if ((shakeAmount & 1) != 0) {
                shakeOff = -shakeOff;
            }
            boolean shakeX = shakeDir;
            cameraY += shakeOff;
            shakeAmount--;
        }
        // With auto scroll on, no drag on either axis and Actor.isStuck() true, loadGlobals is
        // called.
        if (autoScroll && dragX == 0 && dragY == 0 && Actor.isStuck()) {
            loadGlobals();
        }
        // Publishes the final view as [left, top, right, bottom]; Actor.inside tests against this
        // rectangle.
        keyBuffer[0] = (short) cameraX;
        keyBuffer[1] = (short) cameraY;
        keyBuffer[2] = (short) (cameraX + 320);
        keyBuffer[3] = (short) (cameraY + 240);
    }

    /**
     * Either freezes the target at the current camera (hero2 busy while paused, or state 21) or
     * rebuilds the horizontal scroll limits from the tile row at the hero's middle. It then eases
     * toward the target with caps of 4 horizontally and 30 vertically.
     */
    private static void snapCameraToFocus() {
        if ((hero2 != null && (hero2.inputFlags[0] || hero2.isBusy()) && paused)
                || GameCanvas.state == 21) {
            checkpointScore = cameraX;
            bonus = cameraY;
            keyBuffer[0] = (short) cameraX;
            keyBuffer[1] = (short) cameraY;
            keyBuffer[2] = (short) (cameraX + 320);
            keyBuffer[3] = (short) (cameraY + 240);
        } else {
            activeMenu = hero;
            // focusX is a one-shot override for itemIndex and is cleared once used.
            if (focusX != 0) {
                itemIndex = focusX;
                focusX = 0;
            }
            combo = itemIndex << 8;
            // Tiles are 20 px wide, so pixel positions are divided by 20 to get tile columns and
            // rows.
            int left = (activeMenu).bounds[0] / 20;
            int right = (activeMenu).bounds[2] / 20;
            int midY = (activeMenu).posY / 20;
            int endX = mapWidth / 20;
            boolean leftBlocked = false;
            boolean rightBlocked = false;
            // widen the view sideways until a tile of type 22 or the map edge is hit
            while ((left > 0 && !leftBlocked) || (right < endX && !rightBlocked)) {
                if (left > 0 && !leftBlocked) {
                    leftBlocked = tileAt(--left, midY) == 22;
                }
                if (right < endX && !rightBlocked) {
                    rightBlocked = tileAt(++right, midY) == 22;
                }
            }
            // The column that stopped the scan is kept inside the range. If the scan stopped at
            // columns 5 and 30, frameCounter is 100 and levelIndex is 31 * 20 - 320 = 300. For a
            // span narrower than 320, say columns 5 to 15, both end up at 0.
            frameCounter = left * 20;
            levelIndex = (right + 1) * 20 - 320;
            if (frameCounter > levelIndex) {
                frameCounter = levelIndex;
            }
            focusX2 = activeMenu.posX;
            if (!Actor.fixedX) {
                checkpointScore = focusX2 - 160;
                if (checkpointScore < frameCounter) {
                    checkpointScore = frameCounter;
                } else if (checkpointScore > levelIndex) {
                    checkpointScore = levelIndex;
                }
            }
            // The vertical target moves by itemIndex on every call. depthOffset, the hero's offset
            // below that target, is clamped to 117..230. At each clamp, activeMenu.maxY is pulled
            // toward combo, which is itemIndex << 8.
            bonus += itemIndex;
            depthOffset = activeMenu.posY - bonus;
            if (depthOffset <= 117) {
                depthOffset = 117;
                if (activeMenu.maxY < combo) {
                    activeMenu.maxY = combo;
                }
            } else if (depthOffset >= 230) {
                depthOffset = 230;
                if (activeMenu.maxY > combo) {
                    activeMenu.maxY = combo;
                }
            }
            int step = smoothStep(checkpointScore - cameraX, 4);
            cameraX += step;
            step = smoothStep(bonus - cameraY, 30);
            cameraY += step;
            keyBuffer[0] = (short) cameraX;
            keyBuffer[1] = (short) cameraY;
            keyBuffer[2] = (short) (cameraX + 320);
            keyBuffer[3] = (short) (cameraY + 240);
        }
    }

    /**
     * Returns half of v1, limited to the range -v2..v2. Integer division truncates toward zero, so
     * v1 = 1 or -1 gives 0. Examples: (100, 28) gives 28 and (-50, 28) gives -25.
     */
    private static int smoothStep(int v1, int v2) {
        int limit = v1 / 2;
        if (limit > v2) {
            limit = v2;
        } else if (limit < -v2) {
            limit = -v2;
        }
        return limit;
    }

    /**
     * The actor given here supplies the clamp rectangle when its clampMode is 1, and while it is
     * set, updateCamera does not clear the limits.
     */
    public static void setClampTarget(Actor act) {
        pendingMenu = act;
    }

    /**
     * Zero limits count as absent, because updateCamera only applies limits that are positive.
     */
    public static void clearBounds() {
        pendingMenu = null;
        frameCounter = 0;
        levelIndex = 0;
        frameTicks = 0;
        cameraX2 = 0;
    }

    /**
     * The magnitude becomes the shake count and the sign sets shakeDir; a value of 0 gives no
     * shake.
     */
    static void startShake(int val) {
        if (val > 0) {
            shakeAmount = val;
            shakeDir = true;
        } else {
            shakeAmount = -val;
            shakeDir = false;
        }
    }

    /**
     * Needs hudSprites and screenGraphics to be ready. The first sprite part is skipped in state
     * 21. added is drawn as wrapped text in style 0 only when it is the same String object
     * getLine(0, 18) returns; any other added string only draws a part of hudSprites[3].
     */
    private static void drawMessage(String msg, String added) {
        if (msg != null && msg != "" && GameCanvas.state != 21) {
            Sprite sp = hudSprites[3];
            Graphics gf = screenGraphics;
            Sprite sp2 = sp;
            sp.paintPart(gf, 12, 0, 5, 230, 0, 0, 0);
        }
        if (added != null && added != "") {
            if (added == getLine(0, 18)) {
                backgroundLayer.setStyle(0);
                Sprite bg = backgroundLayer;
                Graphics t = screenGraphics;
                bg.drawWrapped(t, added, 315, 240, 40, true);
            } else {
                Sprite sp = hudSprites[3];
                Graphics gf = screenGraphics;
                Sprite sp2 = sp;
                sp.paintPart(gf, 3, 0, 302, 230, 0, 0, 0);
            }
        }
    }

    /**
     * Loads each group of sprites between a loadResource call for its pack and finishLoad. The
     * setBounds(0, 0, -1, -1) call is applied to every HUD sprite, to every frame of hudSprites[2]
     * and to sprites 12 and 18 to 21. Any exception is printed and ends loading, so later slots
     * stay null; loadMissingSprites refills some of them.
     */
    private static void loadSprites() {
        try {
            loadResource("/2");
            hudSprites = new Sprite[6];
            hudSprites[0] = loadSprite(0);
            hudSprites[1] = loadSprite(1);
            hudSprites[3] = loadSprite(3);
            hudSprites[4] = loadSprite(4);
            hudSprites[2] = loadSprite(2);
            hudSprites[5] = loadSprite(5);
            for (int i = 0; i < 6; ++i) {
                hudSprites[i].setBounds(0, 0, -1, -1);
                if (i == 2) {
                    for (int j = 0; j < hudSprites[2].frameCount; ++j) {
                        hudSprites[2].setBounds(j, 0, -1, -1);
                    }
                }
            }
            finishLoad();
            loadResource("/3");
            sprites[12] = loadSprite(12);
            sprites[18] = loadSprite(18);
            sprites[19] = loadSprite(19);
            sprites[20] = loadSprite(20);
            sprites[21] = loadSprite(21);
            sprites[43] = loadSprite(43);
            sprites[18].setBounds(0, 0, -1, -1);
            sprites[19].setBounds(0, 0, -1, -1);
            sprites[20].setBounds(0, 0, -1, -1);
            sprites[21].setBounds(0, 0, -1, -1);
            sprites[12].setBounds(0, 0, -1, -1);
            sprites[43] = breakWordsFrame(sprites[43], 1, 90, false);
            finishLoad();
        } catch (Exception r) {
            r.printStackTrace();
        }
    }

    /**
     * Reopens a pack only when one of its checked slots is null, and loads only the null ones:
     * hudSprites[1] and sprites 18 to 21.
     */
    private static void loadMissingSprites() {
        try {
            if (hudSprites[1] == null) {
                loadResource("/2");
                hudSprites[1] = loadSprite(1);
                finishLoad();
            }
            if (sprites[18] == null || sprites[19] == null || sprites[20] == null || sprites[21] == null) {
                loadResource("/3");
                if (sprites[18] == null) {
                    sprites[18] = loadSprite(18);
                }
                if (sprites[19] == null) {
                    sprites[19] = loadSprite(19);
                }
                if (sprites[20] == null) {
                    sprites[20] = loadSprite(20);
                }
                if (sprites[21] == null) {
                    sprites[21] = loadSprite(21);
                }
                finishLoad();
            }
        } catch (Exception r) {
            r.printStackTrace();
        }
    }

    /**
     * Assumes screenGraphics was already set, for example by setClipRegion, because there is no
     * null check here.
     */
    private static void resetClipRegion() {
        screenGraphics.setClip(0, 0, 320, 240);
    }

    public static int currentScreen;
    public static int subState = 0;
    static Sprite backgroundLayer;
    public static Sprite[] sprites;
    public static Sprite[] hudSprites;
    private static boolean busy = false;
    /**
     * Achievement flags, each 0 or 1, mirrored into saveData at offsets 129 to 131.
     */
    private static int[] achievementFlags = new int[3];
    private static Graphics screenGraphics;
    public static Actor hero2;
    public static Actor auxActor;
    public static Actor panelC;
    private static int inputDelay = 0;
    /**
     * The state that was current before the most recent handleKey switch.
     */
    private static int lastSelected;
    private static boolean dirtyFlag = false;
    public static int cameraX, cameraY;  // top-left of visible area

    /**
     * Camera target top-left; cameraX and cameraY ease toward it.
     */
    private static int checkpointScore, bonus;
    private static int dragX, dragY, offsetX, offsetY;
    /**
     * frameCounter, levelIndex, frameTicks and cameraX2 are the scroll limits; itemIndex is the
     * horizontal easing cap.
     */
    public static int depthOffset, frameCounter, levelIndex, frameTicks, cameraX2, cameraY2, focusX, itemIndex, combo;
    private static int holdTicks;
    public static boolean paused, snapPending;
    /**
     * The view rectangle [left, top, right, bottom] as shorts, rewritten after every camera
     * update.
     */
    public static short[] keyBuffer = new short[4];
    /**
     * Bit mask tested against updateCamera's mode to decide whether the call is a reset.
     */
    public static int difficulty = 2;
    public static Actor activeMenu;
    public static int camOffsetX = 0, camOffsetY = 0;

    /**
     * Horizontal distance from the view's left edge to the hero, kept within 106..213 outside wall
     * action 317.
     */
    private static int boundaryY = 160, focusX2;
    public static Actor pendingMenu;
    public static boolean confirmPending = false;
    /**
     * Remaining shake calls; it also sets the size of the next offset.
     */
    private static int shakeAmount;
    private static boolean shakeDir;
    private static int savedLevel = 0;
    private static String[] helpLines = new String[4];
    private static int labelHeight;
    public static int levelIndex2;
    public static int comboGroup;
    public static boolean mutedFlag;
    public static boolean fadingIn = false;
    public static boolean confirmOpen = false;

    public static int[] scores = new int[6];
    public static int lastScoreIndex = 0;
    public static int difficulty2 = 0;
    private static int entityCount = 0;
    private static boolean altLayout = false;
    public static boolean autoScroll = false;
    public static int messageTimer;
    public static Actor focusActor;
    public static int comboCount = 0;
    public static int flags = 0;
    public static int dialogCount = 0;
    public static int boundsMode = 0;
    public static Image backgroundImage;
    private static int gridSelect = -1;
    public static int cameraStep = -1;
    private static int gridHover = -1;
    private static int bonusTally = -1;
    private static int gridCount;
    public static Character hero;
    public static Actor sceneActor;
    /**
     * Sound ids indexed by levelIndex2 and played by openStageScreen.
     */
    private static int[] keyLevels = { 5, 2, 3, 3, 2, 4, 5, 1 };
    static final int[] animLengths = { 4, 3, 4, 4, 3, 4, 4, 4 };
    public static final int[] hazardTypes;
    public static int mapWidth;
    public static int mapHeight2;
    public static int animFrame;
    public static int cursorIndex;
    private static int lastAction;
    private static int menuBaseY;
    private static int menuY;
    public static int pendingAction;
    private static int itemOffsetB, panelBottom;
    private static int firstVisibleRow;
    private static boolean dirtyFlag2;
    static byte[] saveData;
    private static String fullText;
    private static int logMax;
    private static int fadeStep2;
    private static int musicId;
    private static int animTimer2;

}
