import javax.microedition.lcdui.Graphics;

final class GameScreen extends GameCanvas implements Runnable {
  public static int dialogType;
  public static int dialogLine;
  public static int dialogLineCount;
  private static String[] dialogLines = new String[15];
  private static int[] dialogPortraits = new int[15];
  private static int dialogPosition = 0;
  private static int dialogBoxY = 0;
  public static int autoAdvanceTimer = 0;
  private static boolean typewriter = false;
  private static int typeTick;
  private static int typeSpeed;
  private static int visibleChars;
  private static Sprite titleFont;
  static Sprite font;
  public static Sprite[] sprites;
  public static Sprite[] uiSprites;
  private static boolean fullRedraw = false;
  private static Graphics graphics;
  public static Actor activeActor;
  public static Actor otherActor;
  public static Actor pendingActor = null;
  public static int selectedIndex = -1;
  private static int introStep = 0;
  private static long lastFrameTime = 0L;
  private static int helpReturnState;
  private static boolean dialogDone = false;
  public static int cameraX;
  public static int cameraY;
  private static int auxCounter;
  public static int worldWidth;
  public static int worldHeight;
  public static int spawnX;
  public static int spawnY;
  public static int scrollX;
  public static int scrollY;
  public static int targetX;
  public static int targetY;
  public static boolean scrollLocked;
  public static short[] savedStats = new short[4];
  public static int levelMusic = 2;
  public static Actor bossActor;
  public static int itemCount = 0;
  public static int keyCount = 0;
  public static Actor leaderActor;
  public static boolean started = false;
  private static boolean titleConfirmed = false;
  private static int fadeAlpha;
  private static String[] helpPages = new String[4];
  private static int helpIconOffset;
  public static int levelIndex;
  private static int levelMenuCount;
  private static boolean showHitboxes = false;
  private static boolean freezeTimer = false;
  private static long playTime = 0L;
  public static int[] stats = new int[6];
  private static Effect currentEffect = null;
  private static Effect nextEffect = null;
  public static int continues = 0;
  private static boolean showCollision = false;
  private static int endingTimer = 0;
  private static boolean creditsShown = false;
  private static String endingText = null;
  public static int levelScore;
  private static int letterboxHeight;
  public static byte health = 30;
  public static byte energy = 30;
  private static byte savedHealth = 30;
  private static byte savedEnergy = 30;
  public static int lives;
  private static int savedLives;
  public static Player player;
  static final int[] levelTypes = { 4, 3, 4, 4, 3, 4, 4, 4 };
  private static boolean[] levelAvailable;
  public static int difficulty;
  public static int menuMode;
  public static int menuSelection;
  private static int menuItemCount;
  private static int menuTextId;
  private static int helpTextHeight;
  private static int helpBoxHeight;
  private static int menuScroll;
  private static boolean backgroundDirty;
  static byte[] saveData;
  private static boolean gameCompleted;
  static int keysPressed;
  private static int pendingPressed;
  private static int pendingHeld;
  static int keysHeld;
  static int holdFrames;
  private static int keysReleased;
  private static int pendingReleased;
  private static int lastKey;
  private static int framesSinceKey;
  private static int cheatProgress;
  private static boolean debugKeys;
  private static int cheatIndex;
  private static int[][] cheatCodes;
  private static boolean showFps;
  private static boolean showMemory;
  private static int menuAnimation;
  private static int introImageX;
  private static int introTextY;
  private static StringBuffer introBuffer;
  private static String introText;
  private static int introCharIndex;
  private static int textScrollY;
  private static int textScrollStep;
  private static boolean soundOn;
  private static boolean musicOn;
  static int checkpoint;
  private static boolean gameHidden;
  private static int menuSlide;
  private static int loadReturnState;
  private static int menuBlink;
  public static int portraitVariant;
  private static int bannerChars;

  public final void updateFrame() {
    Actor.graphics = graphics = GameCanvas.screen;
    try {
      if (debugKeys && isKeyPressed(2048)) {
        Player.debugMode = (!Player.debugMode);
      } else {
        // match the pressed key against the next key of every cheat sequence
        int code;
        for (code = cheatIndex; code < cheatCodes.length; code++) {
          if (isKeyPressed(cheatCodes[code][cheatProgress])) {
            cheatIndex = code;
            cheatProgress++;
            break;
          }
        }
        if (code == cheatCodes.length && anyKeyHeld()) {
          cheatProgress = 0;
          cheatIndex = 0;
        }
        if (cheatProgress == cheatCodes[0].length) {
          new StringBuffer().append("Cheat:").append(cheatIndex).toString();
          switch (cheatIndex) {
            case 0:
              Player.invulnerable = (!Player.invulnerable);
              break;
            case 1:
              debugKeys = (!debugKeys);
              break;
            case 2:
              freezeTimer = (!freezeTimer);
              break;
            case 3:
              showHitboxes = (!showHitboxes);
              break;
            case 4:
              showFps = (!showFps);
              break;
            case 5:
              launch(15);
              GameCanvas.tick = 1;
              break;
            case 6:
              launch(13);
              break;
            case 7:
              showCollision = (!showCollision);
              break;
            case 8:
              showMemory = (!showMemory);
              break;
            default:
              break;
          }
          cheatProgress = 0;
          cheatIndex = 0;
          playSound(15, 1);
          clearKeys();
        }
      }
      switch (GameCanvas.state) {
        case 0:
          updateSplash();
          break;
        case 1:
          drawBackground(false);
          uiSprites[1].drawFrame(graphics, 2, 0, 0, 0, 0, 0, 0);
          drawTextBlock(font, 0, getLine(0, 99), 160, 120, 160, 240, 0, 3);
          if (isKeyPressed(262144)) {
            launch(25);
            clearKeys();
            playSound(23, 1);
          }
          drawSoftKeys(getLine(0, 16), "");
          break;
        case 2:
          if (backgroundDirty) {
            drawBackground(false);
            if (uiSprites[1] != null) {
              uiSprites[1].drawFrame(graphics, 2, 0, 0, 0, 0, 0, 0);
            }
            if ((menuSlide += 3) >= 12) {
              menuSlide = 12;
            }
            getLine(0, 0);
            backgroundDirty = false;
          }
          drawMenu(65, 100, 200);
          menuBlink = 0;
          handleMenuKeys(menuItemCount);
          handleMenuSelect();
          drawSoftKeys(getLine(0, 79), menuMode != 0 && menuMode != 3 ? getLine(0, 17) : "");
          break;
        case 3:
          if (backgroundDirty) {
            drawBackground(false);
            if (uiSprites[1] != null) {
              uiSprites[1].drawFrame(graphics, 2, 0, 0, 0, 0, 0, 0);
            }
            getLine(0, 4);
            backgroundDirty = false;
          }
          drawMenu(65, 100, 200);
          drawSoftKeys(getLine(0, 79), menuMode != 0 && menuMode != 3 ? getLine(0, 17) : "");
          handleMenuKeys(menuItemCount);
          handleMenuSelect();
          break;
        case 4:
          updateOptions();
          break;
        case 5: {
          fullRedraw = true;
          int top = 10;
          if (helpReturnState == 14) {
            if (backgroundDirty) {
              drawWorld(true);
              backgroundDirty = false;
            }
            dimScreen();
            top = 20;
            GameCanvas.setColorAlpha(-1118482);
            GameCanvas.fillBlended(graphics, 60, 10, 200, helpBoxHeight + 10);
            GameCanvas.screen.setColor(-16777216);
            GameCanvas.drawRectangle(GameCanvas.screen, 60, 18, 200, 18);
            GameCanvas.setColorAlpha(-2013265920);
            GameCanvas.fillBlended(graphics, 60, 8, 200, 2);
            GameCanvas.fillBlended(graphics, 60, 10 + helpBoxHeight + 10, 200, 2);
            GameCanvas.fillBlended(graphics, 58, 8, 2, helpBoxHeight + 10 + 4);
            GameCanvas.fillBlended(graphics, 260, 8, 2, helpBoxHeight + 10 + 4);
            titleFont.setPalette(0);
            titleFont.drawString(graphics, getLine(0, 6), 160, 20, 17, true);
            drawBackground(true);
          } else if (backgroundDirty) {
            drawBackground(false);
            if (GameCanvas.state != 5) {
              uiSprites[1].drawFrame(graphics, 2, 0, 0, 0, 0, 0, 0);
            }
            getLine(0, 6);
            backgroundDirty = false;
          }
          int textY = top + 25 + 2 + (helpTextHeight - (font.linesHeight(1) + 4)) / 2;
          graphics.setClip(0, 0, 320, 240);
          uiSprites[3].drawFrame(graphics, 5, 0, 20, textY, 0, 0, 0);
          uiSprites[3].drawFrame(graphics, 6, 0, 300, textY, 0, 0, 0);
          int lines = drawTextBlock(font, 1, helpPages[menuSelection], 160, textY, 196, 240, 0, 3);
          if (menuSelection == 1) {
            int blockTop = textY - font.linesHeight(lines) / 2;
            sprites[11].drawFrame(graphics, 17, 0, 160, blockTop + 20 + 4, 0, 0, 0);
            sprites[56].drawFrame(graphics, 0, 0, 160, blockTop + font.linesHeight(3) + helpIconOffset + 4, 0, 0, 0);
          }
          font.drawString(graphics, new StringBuffer().append(menuSelection + 1).append("/").append(4).toString(), 160,
              top + helpBoxHeight - 12 - 5, 33, true);
          drawSoftKeys("", getLine(0, 17));
          if (isKeyPressed(4112)) {
            backgroundDirty = true;
            menuSelection = (menuSelection - 1 + 4) % 4;
            playSound(22, 1);
          } else if (isKeyPressed(8256)) {
            backgroundDirty = true;
            menuSelection = ++menuSelection % 4;
            playSound(22, 1);
          }
          if (isKeyPressed(131072)) {
            backgroundDirty = true;
            launch(helpReturnState);
            playSound(23, 1);
          }
          break;
        }
        case 6:
          fullRedraw = true;
          drawBackground(false);
          uiSprites[1].drawFrame(graphics, 2, 0, 0, 0, 0, 0, 0);
          if (!creditsShown) {
            getLine(0, 7);
          }
          titleFont.setPalette(1);
          drawTextScroll(font, 1, getLine(0, 77), 160, 120, 300, 96, 0, 1);
          graphics.setClip(0, 0, 320, 240);
          if (!creditsShown) {
            drawSoftKeys("", getLine(0, 17));
          }
          if (isKeyPressed(131072) && !creditsShown) {
            launch(2);
            playSound(23, 1);
          }
          break;
        case 8:
        case 21:
          if (!gameHidden) {
            if (GameCanvas.state == 21 && dialogType == 8 || GameCanvas.state == 8) {
              updateGame();
            } else if (levelTypes[levelIndex] == 3) {
              updateSpecialLevel();
            }
            drawWorld(false);
            if (GameCanvas.state == 21) {
              graphics.setClip(0, 0, 320, 240);
              if (dialogType == 7) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
              }
              switch (dialogType) {
                case 0:
                case 4:
                case 5:
                case 7:
                  if (dialogType != 4 && dialogType != 5) {
                    dialogBoxY = 240;
                  } else {
                    dialogBoxY = 60;
                  }
                  drawDialogBox(0, dialogBoxY);
                  if (dialogType != 4 && dialogType != 5) {
                    drawTypedText(titleFont, 0, dialogLines[0], 160, dialogBoxY + 30, 320, 0, 3, visibleChars);
                  } else {
                    drawTypedText(titleFont, 0, dialogLines[0], 160, dialogBoxY + 120, 320, 0, 3, visibleChars);
                  }
                  if (isKeyPressed(65568)) {
                    if (dialogType == 7) {
                      launch(2);
                    } else if (dialogType == 5) {
                      launch(15);
                    } else {
                      launch(8);
                    }
                    playSound(23, 1);
                  }
                  break;
                case 1:
                case 2:
                case 3:
                case 6:
                case 8:
                case 9:
                case 10: {
                  int portrait = -1;
                  if (dialogType == 6) {
                    dialogBoxY = 154;
                  } else if (dialogPortraits[dialogLine] == 1) {
                    dialogBoxY = 154;
                    portrait = 1;
                  } else if (dialogPortraits[dialogLine] > 1 && dialogPortraits[dialogLine] <= 10) {
                    dialogBoxY = 50;
                    portrait = dialogPortraits[dialogLine];
                  } else if (player.posY - cameraY < 120) {
                    dialogBoxY = 154;
                  } else {
                    dialogBoxY = 50;
                  }
                  if (dialogType == 9) {
                    if (dialogPosition == 0) {
                      dialogBoxY = 50;
                    } else if (dialogPosition == 1) {
                      dialogBoxY = 154;
                    }
                  }
                  drawDialogBox(0, dialogBoxY);
                  if (dialogType != 6 && portrait != -1) {
                    if (portrait == 1) {
                      uiSprites[4].drawFrame(graphics, 4 + portraitVariant, 0, 300, dialogBoxY + 62 - 4, 0, 0, 0);
                    } else {
                      sprites[43].drawFrame(graphics, portrait, 0, 280, dialogBoxY + 62 - 2, 0, 0, 0);
                    }
                    drawTypedText(font, 0, dialogLines[dialogLine], 10, dialogBoxY + 4, 230, 0, 20, visibleChars);
                  } else {
                    drawTypedText(font, 0, dialogLines[dialogLine], 160, dialogBoxY + 31, 300, 0, 3, visibleChars);
                  }
                  if (isKeyPressed(131072) && activeActor != null && dialogType == 9 && activeActor.flags[2]) {
                    activeActor.endConversation();
                    activeActor.flags[1] = true;
                    if (levelTypes[levelIndex] != 3) {
                      playMusic(levelMusic);
                    }
                    playSound(23, 1);
                    launch(8);
                    dialogLine = dialogLineCount;
                    break;
                  }
                  // reveal the current line a few characters per frame
                  if (typewriter && !isTypingDone() && dialogLine != dialogLineCount) {
                    if ((visibleChars = ++typeTick * typeSpeed / 16) > dialogLines[dialogLine].length()) {
                      visibleChars = -1;
                    }
                    if (isKeyPressed(65568)) {
                      visibleChars = -1;
                    }
                  } else if (dialogType == 10) {
                    if (isKeyPressed(65568)) {
                      showDialogLine(dialogLine + 1);
                      dialogDone = true;
                      playSound(23, 1);
                    }
                  } else if (isKeyPressed(65568) && dialogType != 8 || dialogType == 8 && autoAdvanceTimer-- <= 0) {
                    autoAdvanceTimer = 48;
                    showDialogLine(dialogLine + 1);
                    if (isKeyPressed(65568)) {
                      playSound(23, 1);
                    }
                  }
                  if (dialogLine == dialogLineCount) {
                    if (dialogType == 1) {
                      if (levelIndex == 8) {
                        levelIndex = 0;
                        resetProgress();
                        launch(2);
                        break;
                      }
                      launch(8);
                      break;
                    }
                    if (dialogType == 3) {
                      if (levelIndex == 7) {
                        launch(24);
                        break;
                      }
                      launch(15);
                      break;
                    }
                    if (dialogType == 9) {
                      if (activeActor != null) {
                        activeActor.endConversation();
                      }
                      launch(8);
                      break;
                    }
                    if (dialogType == 8) {
                      dialogDone = true;
                    }
                    launch(8);
                  }
                  break;
                }
                default:
                  break;
              }
            }
            if ((player.stateFlags & 0x200) != 0
                || (activeActor == null || !activeActor.isBusy()) && (GameCanvas.state != 21 || dialogType != 9)) {
              playTime += 1L;
              stats[2]++;
            }
            if (bannerChars >= 0) {
              String banner = getLine(0, 111);
              if (GameCanvas.tick % 2 == 0) {
                bannerChars++;
              }
              if (bannerChars >= banner.length()) {
                if (bannerChars >= banner.length() + 10) {
                  bannerChars = -1;
                }
              } else {
                banner = banner.substring(0, bannerChars);
              }
              font.setPalette(0);
              font.drawString(graphics, banner, 240, 30, 6, true);
            }
            uiSprites[3].drawFrame(graphics, 9, 0, 5, 230, 0, 0, 0);
            if (isKeyPressed(262144)) {
              if (activeActor != null) {
                activeActor.onPause();
              }
              menuSelection = 0;
              launch(14);
            }
          }
          break;
        case 9:
          loadLevel();
          uiSprites[1] = null;
          sprites[18] = null;
          sprites[19] = null;
          sprites[20] = null;
          sprites[21] = null;
          if (loadStep(GameCanvas.tick) && isKeyDown(65568)) {
            checkpoint = 0;
            currentEffect = null;
            nextEffect = null;
            uiSprites[5] = null;
            writeShort(saveData, 16, (short) 0);
            health = savedHealth;
            energy = savedEnergy;
            lives = savedLives;
            Player.setHealth(health);
            resetCamera();
            initLevel();
            letterboxHeight = 120;
            levelScore = 0;
            launch(8);
            playSound(23, 1);
            startLevel(levelIndex);
          }
          System.gc();
          break;
        case 10:
          updateStatusScreen();
          break;
        case 11:
          GameCanvas.state = -1;
          return;
        case 12:
        case 13: {
          dimScreen();
          drawWorld(true);
          menuScroll = 0;
          drawMenuFrame(65, 90, 200, true, true);
          titleFont.setPalette(1);
          short[] wrapped = titleFont.wrapText(getLine(0, menuTextId), 180, false);
          titleFont.drawWrapped(graphics, getLine(0, menuTextId), wrapped, 156, 116, 0, 100, 3, -1);
          handleMenuKeys(menuItemCount);
          handleMenuSelect();
          uiSprites[3].drawFrame(graphics, 12, 0, 5, 230, 0, 0, 0);
          break;
        }
        case 14:
          if (backgroundDirty) {
            drawWorld(true);
            backgroundDirty = false;
          }
          dimScreen();
          if (menuMode != 1) {
            menuScroll = 0;
          }
          if (menuMode == 3) {
            drawMenuFrame(65, 90, 200, true, true);
            titleFont.setPalette(1);
            short[] wrapped = layoutText(titleFont, getLine(0, menuTextId), 180);
            titleFont.drawWrapped(graphics, getLine(0, menuTextId), wrapped, 156, 116, 0, 100, 3, -1);
          } else {
            drawMenuFrame(65, 60, 200, true, false);
          }
          drawSoftKeys(menuMode == 2 ? getLine(0, 16) : getLine(0, 79), getLine(0, 17));
          handleMenuKeys(menuItemCount);
          handleMenuSelect();
          break;
        case 15:
          updateLevelComplete();
          break;
        case 17:
          drawWorld(false);
          break;
        case 18:
          uiSprites[1].drawFrame(graphics, 1, 0, 0, 0, 0, 0, 0);
          uiSprites[0].drawFrame(graphics, 0, 0, 0, 0, 0, 0, 0);
          uiSprites[1].drawFrame(graphics, 2, 0, 0, 0, 0, 0, 0);
          if (titleConfirmed) {
            fullRedraw = true;
            fadeAlpha -= 10;
            try {
              if (!isSoundInProgress(0)) {
                playSound(0, 1);
              }
            } catch (Exception exception) {}
            launch(2);
            uiSprites[0] = null;
            fadeAlpha = 0;
            break;
          }
          titleFont.setPalette(0);
          if (GameCanvas.tick % 10 > 5) {
            font.setPalette(0);
            font.drawString(graphics, getLine(0, 9), 160, 210, 17, true);
          }
          if (isKeyPressed(65568)) {
            fadeAlpha = 100;
            titleConfirmed = true;
            playSound(23, 1);
          }
          break;
        case 19:
          if (backgroundDirty) {
            drawBackground(false);
            if (uiSprites[1] != null) {
              uiSprites[1].drawFrame(graphics, 2, 0, 0, 0, 0, 0, 0);
            }
            menuItemCount = levelMenuCount;
            backgroundDirty = false;
          }
          drawMenu(65, 100, 200);
          drawSoftKeys(getLine(0, 79), getLine(0, 17));
          if (isKeyPressed(327712)) {
            levelIndex = menuSelection;
            writeShort(saveData, 16, (short) 0);
            if (levelAvailable[levelIndex]) {
              loadReturnState = 19;
              launch(30);
              playSound(23, 1);
            }
            break;
          }
          if (isKeyPressed(131072)) {
            launch(2);
            playSound(23, 1);
            break;
          }
          if (isKeyPressed(16388) && menuAnimation == -1) {
            handleMenuKeys(levelMenuCount);
            levelIndex = menuSelection;
            break;
          }
          if (isKeyPressed(33024) && menuAnimation == -1) {
            handleMenuKeys(levelMenuCount);
            levelIndex = menuSelection;
          }
          break;
        case 20: {
          fullRedraw = true;
          drawBackground(false);
          if (uiSprites[1] != null) {
            uiSprites[1].drawFrame(graphics, 2, 0, 0, 0, 0, 0, 0);
          }
          String text = introText;
          switch (introStep) {
            case 0:
              fadeAlpha = 10;
              introStep = 1;
              break;
            case 1:
              sprites[43].setAlpha(0, fadeAlpha);
              sprites[43].drawFrame(graphics, 1, 0, 160, 100, 0, 0, 0);
              sprites[43].setAlpha(0, 255);
              if ((fadeAlpha += 10) < 255 && !isKeyPressed(262144)) {
                break;
              }
              introStep = 2;
              introImageX = 160;
              introTextY = 105;
              introCharIndex = 0;
              introBuffer = new StringBuffer(text.length());
              text = "";
              if (isKeyPressed(262144)) {
                playSound(23, 1);
              }
              break;
            case 2: {
              char[] next = new char[1];
              text.getChars(introCharIndex, introCharIndex + 1, next, 0);
              introCharIndex++;
              introBuffer.append(next);
              char c;
              // control characters take the following character along
              if ((c = next[0]) == '\u0001' || c == '\u0002' || c == '\\') {
                introBuffer.append(text.charAt(introCharIndex));
                introCharIndex++;
              }
              if (introCharIndex >= text.length() - 1 || isKeyPressed(262144)) {
                introStep = 3;
                introImageX = 160;
                if (isKeyPressed(262144)) {
                  playSound(23, 1);
                }
              }
              text = new String(introBuffer);
              break;
            }
            case 3:
              if ((introImageX -= 2) > 80 && !isKeyPressed(262144)) {
                break;
              }
              introStep = 4;
              introImageX = 80;
              fadeAlpha = 10;
              if (isKeyPressed(262144)) {
                playSound(23, 1);
              }
              break;
            case 4:
              sprites[43].setAlpha(0, fadeAlpha);
              sprites[43].setAlpha(3, fadeAlpha);
              sprites[43].drawFrame(graphics, 10, 0, 240, 100, 0, 0, 0);
              sprites[43].setAlpha(0, 255);
              sprites[43].setAlpha(3, 255);
              if ((fadeAlpha += 10) < 255 && !isKeyPressed(262144)) {
                break;
              }
              introStep = 5;
              textScrollY = introTextY;
              drawTextBox(font, 0, text, 5, 105, 310, 111, 0, 0, false);
              if (isKeyPressed(262144)) {
                playSound(23, 1);
              }
              break;
            case 5:
              uiSprites[3].drawFrame(graphics, 8, GameCanvas.tick % uiSprites[3].frameCount(8), 160, 95, 0, 0, 0);
              uiSprites[3].drawFrame(graphics, 7, GameCanvas.tick % uiSprites[3].frameCount(7), 160, 225, 0, 0, 0);
              sprites[43].drawFrame(graphics, 10, 0, 240, 100, 0, 0, 0);
              drawTextBox(font, 0, text, 5, 105, 310, 111, 0, 0, false);
              break;
            default:
              break;
          }
          if (introStep >= 2) {
            graphics.setClip(0, 0, 320, 240);
            sprites[43].drawFrame(graphics, 1, 0, introImageX, 100, 0, 0, 0);
            graphics.setClip(0, 105, 320, 111);
            if (introStep <= 4) {
              font.measureText(text, null);
              if (Sprite.textHeight > 120) {
                introTextY = 105 - (Sprite.textHeight - 120);
              }
              font.cached = false;
              font.setPalette(0);
              font.drawString(graphics, text, 5, introTextY, 0, true);
            }
          }
          graphics.setClip(0, 0, 320, 240);
          drawSoftKeys(getLine(0, 16), getLine(0, 18));
          if (!isKeyPressed(131072) && (!isKeyPressed(262144) || introStep != 5)) {
            break;
          }
          font.cached = false;
          launch(9);
          playSound(23, 1);
          break;
        }
        case 22:
          updateConfirmScreen();
          break;
        case 23:
          if (isKeyPressed(327712)) {
            if (menuSelection == 0) {
              soundOn = true;
              musicOn = true;
              playSound(0, 1);
            } else if (menuSelection == 1) {
              soundOn = false;
              musicOn = false;
            }
            launch(18);
          }
          drawOptionMenu();
          break;
        case 24:
          if (letterboxHeight < 120) {
            letterboxHeight += 20;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, letterboxHeight);
            graphics.fillRect(0, 240 - letterboxHeight, 320, letterboxHeight);
            endingTimer = 0;
            textScrollY = 110;
            endingText = null;
            endingText = new StringBuffer().append(getLine(0, 28)).append("\n\n\n\n\n\n\n\n\n\n\n").append(getLine(0, 55))
                .toString();
            break;
          }
          if (endingTimer >= 160) {
            int shade;
            if ((shade = endingTimer - 30 - 130) > 255) {
              shade = 255;
            }
            graphics.setColor(shade << 24 | shade << 16 | shade << 8 | shade);
          } else {
            graphics.setColor(0);
          }
          graphics.fillRect(0, 0, 320, 240);
          titleFont.setPalette(0);
          if (endingTimer <= 0) {
            endingTimer = 1;
            break;
          }
          if (endingTimer <= 10) {
            titleFont.setAlpha(0, 255 * endingTimer / 10);
            titleFont.drawScaled(graphics, getLine(0, 28), 160, 120, 3, 120 + 100 * (10 - endingTimer) / 10);
            titleFont.setAlpha(0, 255);
            endingTimer++;
          } else if (endingTimer <= 20) {
            titleFont.drawString(graphics, getLine(0, 28), 160, 120, 3, true);
            endingTimer++;
          } else if (endingTimer >= 30) {
            if (endingTimer > 415) {
              titleFont.setAlpha(0, 255);
              endingText = null;
              letterboxHeight = 0;
              launch(25);
            } else if (endingTimer >= 30) {
              if (endingTimer >= 160) {
                titleFont.setAlpha(0, 415 - endingTimer);
                endingTimer += 20;
                textScrollStep = 0;
                textScrollY++;
              } else {
                endingTimer++;
              }
              drawTextScroll(titleFont, 0, endingText, 160, 22, 310, 194, 0, 1);
            }
          } else {
            drawTextScroll(titleFont, 0, endingText, 160, 22, 310, 194, 0, 1);
          }
          graphics.setClip(0, 0, 320, 240);
          drawSoftKeys((String) null, getLine(0, 18));
          if (isKeyPressed(131072)) {
            if (endingTimer < 160) {
              endingTimer = 160;
            }
            playSound(23, 1);
          }
          break;
        case 25:
          if (creditsShown) {
            if (hasEndingScreen()) {
              int shade = endingTimer << 24 | endingTimer << 16 | endingTimer << 8 | endingTimer;
              if (endingTimer <= 0) {
                shade = 0;
              } else {
                endingTimer -= 20;
              }
              graphics.setColor(shade);
              graphics.fillRect(0, 0, 320, 240);
              drawTextBlock(titleFont, 0, getLine(0, 66), 160, 80, 320, 220, 0, 3);
              drawTextBlock(titleFont, 0, getLine(0, 9), 160, 160, 320, 260, 0, 3);
              if (isKeyPressed(65568)) {
                InputScreen.open(getLine(0, 24), 0);
                launch(27);
                if (!gameCompleted) {
                  gameCompleted = true;
                  writeByte(saveData, 10, 1);
                  saveGame(true);
                }
                playSound(23, 1);
              }
              break;
            }
            launch(2);
            break;
          }
          creditsShown = true;
          launch(6);
          playSound(0, 1);
          break;
        case 27: {
          int key = 0;
          if (isKeyPressed(4112)) {
            key = 23;
          } else if (isKeyPressed(16388)) {
            key = 21;
          } else if (isKeyPressed(33024)) {
            key = 32;
          } else if (isKeyPressed(8256)) {
            key = 24;
          } else if (!isKeyPressed(262144) && !isKeyPressed(65568)) {
            if (isKeyPressed(131072)) {
              key = 26;
            }
          } else {
            key = 25;
          }
          if (InputScreen.handleKey(key)) {
            launch(2);
          }
          InputScreen.draw(graphics);
          break;
        }
        case 28:
          drawOptionMenu();
          break;
        case 29: {
          int entries = saveData[69] != 0 ? 3 : 2;
          if (backgroundDirty) {
            drawBackground(false);
            if (uiSprites[1] != null) {
              uiSprites[1].drawFrame(graphics, 2, 0, 0, 0, 0, 0, 0);
            }
            getLine(0, 71);
            backgroundDirty = false;
          }
          drawMenu(65, 110, 200);
          drawSoftKeys(getLine(0, 79), menuMode != 0 && menuMode != 3 ? getLine(0, 17) : "");
          handleMenuKeys(entries);
          handleMenuSelect();
          break;
        }
        case 30:
          updateLoading();
          break;
        default:
          break;
      }
      if (showFps) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 80, 20);
        graphics.setColor(-1);
        long elapsed = System.currentTimeMillis() - lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
        if (elapsed <= 0L) {
          elapsed = 1L;
        }
        long fps = 1000L / elapsed;
        if (font != null) {
          font.drawString(graphics, new StringBuffer().append("FPS=").append(fps).toString(), 0, 0, 20, true);
        } else {
          graphics.drawString(new StringBuffer().append("FPS=").append(fps).toString(), 0, 0, 20);
        }
      }
      if (showMemory) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(120, 0, 200, 20);
        graphics.setColor(-1);
        Runtime runtime = Runtime.getRuntime();
        if (font != null) {
          font.drawString(graphics, new StringBuffer().append("T=").append(runtime.totalMemory() / 1024L).append("K,F=")
              .append(runtime.freeMemory() / 1024L).append("K").toString(), 120, 0, 20, true);
        } else {
          graphics.drawString(new StringBuffer().append("T=").append(runtime.totalMemory() / 1024L).append("K,F=")
              .append(runtime.freeMemory() / 1024L).append("K").toString(), 160, 0, 20);
        }
      }
      // latch the key events collected since the last frame
      if (keysPressed != 0) {
        lastKey = keysPressed;
        framesSinceKey = 0;
      }
      framesSinceKey++;
      if (keysHeld != pendingHeld) {
        holdFrames = -1;
      }
      if (keysHeld != 0) {
        holdFrames++;
      }
      keysHeld = pendingHeld;
      keysPressed = pendingPressed;
      keysReleased = pendingReleased;
      pendingPressed = 0;
      pendingReleased = 0;
      return;
    } catch (Exception exception) {
      new StringBuffer().append("ERROR during paint : ").append(exception).toString();
      exception.printStackTrace();
      return;
    }
  }
}
