/*
 * Holds the shared static state of a play session and drives one tick of it. updateGame is the
 * per-frame entry: it steps the colour fade, updates the actors in objects, then the hero, then
 * moves the camera and reacts to the focused actor and to hero2. The actor pass has two modes,
 * chosen by enemyLimitTable[levelIndex2]. drawMenu draws a three-page score table read from
 * saveData and handles its keys. insertDrawOrder keeps drawOrder sorted, and pause/resume toggle
 * the paused2 flag.
 */
import javax.microedition.lcdui.Graphics;

final class GameScreen extends GameCanvas implements Runnable {
    public static int counter;
    // テキスト描画用フォント
    private static Sprite textRenderer;
    // 画像リソース
    public static Sprite[] sprites;
    public static Sprite[] hudSprites;
    private static boolean isRunning = false;
    private static Graphics screenGraphics;
    public static Actor hero2;
    public static Actor linkedActor = null;
    public static int linkedIndex = -1;
    public static int cameraX;
    public static int cameraY;
    // 保存された値
    private static int checkpointScore;
    private static int bonus;
    private static int phase = 1;
    private static int savedLevel = 0;
    // 現在の面/ステージ
    public static int levelIndex2;
    public static int comboGroup;
    public static boolean paused2 = false;
    private static boolean flashing = false;
    private static int flashColor = -1;
    private static int gridSelect = -1;
    private static int bonusTally = -1;
    private static int gridCount;
    public static Player hero;
    public static Actor focusedObject;
    /**
     * Fixed capacity of 650; only the first objectCount slots are scanned, and any slot may be
     * null.
     */
    public static Actor[] objects = new Actor[650];
    public static int objectCount;
    public static Actor[] drawOrder = new Actor[enemyLimit];
    public static int drawCount;
    /**
     * Indexed by levelIndex2, so levelIndex2 must stay in 0..7; a value of 3 selects the grouped
     * update mode and snapCameraToFocus.
     */
    static final int[] enemyLimitTable = {4, 3, 4, 4, 3, 4, 4, 4};
    public static int cursorIndex;
    private static boolean dirtyFlag2;
    /**
     * Scores are big-endian shorts at offset 80 + savedLevel*16 + slot*2, giving 8 slots for each
     * of the 3 savedLevel values.
     */
    static byte[] saveData;
    /**
     * Counts down once per updateGame call; while it is positive, each fade channel is scaled by
     * fadeTicks/8.
     */
    public static int fadeTicks;
    private static int brightness;
    private static int fadeRed;
    private static int fadeGreen;
    private static int blueLevel;

    private static void drawMessage(int i, String s) {
        // 共通の枠とテキストを描画
        drawPanelFrame(false);
        if (hudSprites[1] != null) {
            hudSprites[1].draw(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
        }
        // 同一の文字列オブジェクトかどうかで判定
        if (s == getLine(0, 60)) {
            hudSprites[3].draw(screenGraphics, 1, 0, 160, i, 0, 0, 0);
            hudSprites[3].draw(screenGraphics, 1, 0, 160, i, 0, 0, 0);
        } else {
            hudSprites[3].draw(screenGraphics, 1, 0, 160, i, 0, 0, 0);
        }
        hudSprites[3].draw(screenGraphics, 2, 0, 40, i, 0, 0, 0);
        GameCanvas.canvasGraphics.setColor(0xFF263033);
        GameCanvas.fillBox(GameCanvas.canvasGraphics, 7, i + 9, 308, 179);

        textRenderer.selectFont(0);
        // テキストの描画
        textRenderer.drawText(screenGraphics, s, 160, i, 3, true);
    }

    private static void drawMenu() {
        isRunning = true;
        // Every handled key below sets dirtyFlag2, so the frame and title are redrawn only on the
        // call after input.
        if (dirtyFlag2) {
            drawMessage(40, getLine(0, 5));

            dirtyFlag2 = false;
        }
        textRenderer.selectFont(0);
        String s = getLine(0, 35 + savedLevel);
        textRenderer.drawText(screenGraphics, s, 160, 60, 3, true);

        // 見出しの左右に装飾を描画
        int j = GameCanvas.animTick % 8;
        hudSprites[3].draw(screenGraphics, 5, j, 120, 60, 0, 0, 0);

        j = GameCanvas.animTick % 8;
        hudSprites[3].draw(screenGraphics, 6, j, 200, 60, 0, 0, 0);

        // 各行のラベルとスコアを描画
        int total = 0;

        // Shows six of the eight slots, starting at cursorIndex; with cursorIndex 2 the rows are
        // slots 3 to 8.
        for (int i = 0; i < 3 * 2; i++) {
            String s1 = new StringBuffer().append(getLine(0, 10)).append(" ").append(cursorIndex + i + 1)
                    .toString();
            textRenderer.drawText(screenGraphics, s1, 30, 75 + i * 20, 20, true);

            final short sc2;
            // For example, savedLevel 1, cursorIndex 2 and i 3 read offset 80 + 16 + 10 = 106; a
            // score of zero or less is drawn as "-".
            if ((sc2 = readShort(saveData, 80 + (savedLevel << 4) + ((cursorIndex + i) << 1))) <= 0) {
                textRenderer.drawText(screenGraphics, "-", 290, 75 + i * 20, 24, true);
            } else {
                final String s2 = GameCanvas.formatNumber(sc2, 0);
                textRenderer.drawText(screenGraphics, s2, 290, 75 + i * 20, 24, true);
            }
        }

        // 合計点を加算
        for (int i = 0; i < 8; i++)
            total += readShort(saveData, 80 + (savedLevel << 4) + (i << 1));

        // スクロールの大矢印
        int l;
        // The up arrow appears only when slots are hidden above the visible rows.
        if (cursorIndex > 0) {
            int k = GameCanvas.animTick % hudSprites[3].frameCount(8);
            hudSprites[3].draw(screenGraphics, 8, k, 160, 70, 0, 0, 0);
        }

        // The down arrow appears while cursorIndex < 2, because 2 + 6 rows already reach the
        // eighth slot.
        if (cursorIndex < 2) {
            l = GameCanvas.animTick % hudSprites[3].frameCount(7);
            hudSprites[3].draw(screenGraphics, 7, l, 160, 195, 0, 0, 0);
        }

        String s5 = getLine(0, 23);
        textRenderer.drawText(screenGraphics, s5, 30, 205, 20, true);

        // 合計点を描画
        if (total <= 0) {
            textRenderer.drawText(screenGraphics, "-", 290, 205, 24, true);
        } else {
            String s6 = GameCanvas.formatNumber(total, 0);
            textRenderer.drawText(screenGraphics, s6, 290, 205, 24, true);
        }

        drawFooter("", getLine(0, 17));
        // Each key mask is passed to isKeyPressed as it stands; cursor moves stay within 0..2, and
        // the sound plays only when the cursor actually moves.
        if (isKeyPressed(16388)) {
            dirtyFlag2 = true;
            if (cursorIndex > 0) {
                cursorIndex -= 1;
                playSound(22, 1);
            }
        } else if (isKeyPressed(33024)) {
            dirtyFlag2 = true;
            if (cursorIndex < 2) {
                cursorIndex++;
                playSound(22, 1);
            }
        } else if (isKeyPressed(8256)) {
            dirtyFlag2 = true;
            // Steps forward through the three score sets and wraps 2 back to 0.
            savedLevel = (savedLevel + 1) % 3;
            playSound(22, 1);
        } else if (isKeyPressed(4112)) {
            dirtyFlag2 = true;
            // Steps backward, wrapping 0 to 2.
            savedLevel--;
            if (savedLevel < 0) {
                savedLevel = 2;
            }
            playSound(22, 1);
        } else if (isKeyPressed(131072)) {
            dirtyFlag2 = true;
            handleKey(2);
            playSound(23, 1);
        }
    }

    /**
     * Sorts by ascending layer, then by ascending score within a layer; the new actor goes before
     * the first entry of its layer whose score is equal or higher. Example: layers [1,2,2] with
     * scores [_,5,9] and e at layer 2, score 7 gives i = 2, so e lands between 5 and 9.
     */
    private static void insertDrawOrder(Actor e) {
        // レイヤー優先でドローオーダーへソート挿入

        // レイヤーでランクを確認
        int i;
        for (i = 0; i < drawCount && drawOrder[i].layer < e.layer; i++) {
        }
        // 同じレイヤーのときスコア比較
        for (; i < drawCount && drawOrder[i].layer == e.layer && e.score > drawOrder[i].score; i++) {
        }
        // i以降を後ろへシフトして空け
        for (int j = drawCount; j > i; j--) {
            // Shifts from the end so that no entry is overwritten; drawOrder must have room for
            // drawCount + 1 entries.
            drawOrder[j] = drawOrder[j - 1];
        }
        // eを差し込み
        drawOrder[i] = e;
        drawCount++;
    }

    /**
     * Updates only actors of type 24 that are in state 8, 9 or 10; all other actors are left as
     * they are.
     */
    private static void refreshPickups() {
        for (int i = 0; i < objectCount; i++) {
            // 種別24で状態8〜10のオブジェクトのみ更新
            Actor e;
            if ((e = objects[i]) != null && e.type == 24 && (e.state == 9 || e.state == 10 || e.state == 8)) {
                e.update();
            }
        }
    }

    private static void updateGame() {
        // The overlay is drawn on every frame while paused2 or flashing is set.
        if (flashing || paused2) {
            GameCanvas.renderOverlay(GameCanvas.gameTick);
        }
        // Example: fadeRed 200 with fadeTicks 8 becomes 7 after the decrement, giving red =
        // 200*7/8 = 175; the colour reaches zero on the last tick.
        if (fadeTicks > 0) {
            // フェードタイマーを更新して画面色を補間
            fadeTicks--;
            // 残りフレームに応じて各チャンネルを比例配分
            int red = (fadeRed * fadeTicks / 8);
            int green = (fadeGreen * fadeTicks / 8);
            int blue = (blueLevel * fadeTicks / 8);
            // 補間したARGB値をオーバーレイ色として利用
            int k = brightness << 24 & 0xFF000000 | red << 16 & 0xFF0000 | green << 8 & 0xFF00 | blue & 0xFF;
            // オーバーレイ描画を有効化して動的色を適用
            flashing = true;
            // brightness is used as the alpha byte of the overlay colour.
            flashColor = k;
        }
        Actor.frameFlag = false;
        // Grouped mode: actors carrying a positive comboId wait until their group is chosen, and a
        // bonus is settled when nothing is left to update.
        if (enemyLimitTable[levelIndex2] == 3) {
            int alive = 0;
            // 可動オブジェクトを全更新
            for (int j = 0; j < objectCount; j++) {
                if (objects[j] != null) {
                    // tick runs for every non-null actor, even ones the filter below skips.
                    objects[j].tick();
                }
                // Attribute 256 always excludes an actor; otherwise it needs focusRank < 2 without
                // attribute 32, or attribute 16, which admits it regardless.
                if (objects[j] != null && (objects[j].attributes & 256) == 0
                        && ((Actor.focusRank < 2 && (objects[j].attributes & 32) == 0)
                                || (objects[j].attributes & 16) != 0)) {
                    // 未選択なら最初に見つかったグループを選び、その全員をリセット
                    if (comboGroup == 0 && Actor.focusRank < 1 && objects[j].comboId > 0) {
                        // A group is chosen only once, until the settlement below clears
                        // comboGroup; every member is reset, and gridSelect ends up holding the
                        // groupId of the last member found.
                        comboGroup = objects[j].comboId;
                        for (int l = 0; l < objectCount; l++) {
                            if (objects[l] != null && objects[l].comboId == comboGroup) {
                                gridSelect = objects[l].groupId;
                                objects[l].reset();
                            }
                        }
                    }
                    if (objects[j].comboId == comboGroup) {
                        // Members of the chosen group become -1, so they pass the next test, as
                        // actors already at -1 always do.
                        objects[j].comboId = -1;
                    }
                    if (objects[j].comboId == -1) {
                        alive++;
                        objects[j].update();
                        // objects[j] is checked again after each update, so a slot cleared during
                        // update is never dereferenced.
                        if (objects[j] != null && objects[j].child != null && objects[j].child.type != 10) {
                            objects[j].child.update();
                        }
                        if (objects[j] != null && objects[j].attached != null) {
                            objects[j].attached.update();
                        }
                    }
                }
            }
            // 更新対象がいなくなったらボーナスを精算
            if (alive == 0 && gridCount != 0) {
                // Example: gridCount 3 adds 1200 to bonus and to the hero's score and 60 to
                // bonusTally; cameraY copies bonus and is read back below.
                bonus += gridCount * 400;
                cameraY = bonus;
                hero.score += gridCount * 400;
                hero.refresh(true);
                bonusTally = bonusTally + gridCount * 20;
                gridCount = 0;
                // Clearing the selection lets the next frame choose a new combo group.
                gridSelect = -1;
                comboGroup = 0;
            }
        } else {
            // 一般面：各オブジェクトの状態を同一周期で更新
            for (int j = 0; j < objectCount; j++) {
                if (objects[j] != null) {
                    objects[j].tick();
                }
                // General mode updates every filtered actor each frame, except type 71.
                if (objects[j] != null && (objects[j].attributes & 256) == 0
                        && ((Actor.focusRank < 2 && (objects[j].attributes & 32) == 0)
                                || (objects[j].attributes & 16) != 0)
                        && objects[j].type != 71) {
                    // Active actors are deactivated before their update.
                    if (objects[j] != null && objects[j].isActive()) {
                        objects[j].deactivate();
                    }
                    objects[j].update();
                    if (objects[j] != null && objects[j].child != null) {
                        objects[j].child.update();
                    }
                    if (objects[j] != null && objects[j].attached != null) {
                        objects[j].attached.update();
                    }
                }
            }
        }

        // ヒーロー本体の更新
        hero.update();
        // The hero is updated after all other actors, so it sees their state for this frame.
        if (hero.child != null) {
            hero.child.update();
        }
        if (hero.attached != null) {
            hero.attached.update();
        }

        // extra is updated only when its type is -999.
        if (hero.extra != null && hero.extra.type == -999) {
            hero.extra.update();
        }

        // カメラ追従
        if (enemyLimitTable[levelIndex2] == 3) {
            snapCameraToFocus();

        } else {
            updateCamera(phase);
        }
        if (focusedObject != null) {
            // Reacts only when inputState[0] is 1, screenState is not 13 and the actor is not in
            // state 4 or 5.
            if (focusedObject.inputState[0] == 1
                    && GameCanvas.screenState != 13 && focusedObject.state != 4 && focusedObject.state != 5) {
                switch (focusedObject.getKind()) {
                    case 1:
                        // 点滅表示
                        if (GameCanvas.gameTick % 2 == 0) {
                            sprites[9].draw(screenGraphics, 38, 0, 280, 120, 0, 0, 0);
                        }
                        break;
                    case 2:
                        // cursorIndex is reset so that the screen entered here starts on its first
                        // row.
                        handleKey(13);
                        cursorIndex = 0;
                        break;
                }
            }
        }

        // Needs pressed[1] and pressed[2] at the same time, then advances until hasNext is false
        // or hero2 becomes null.
        if (hero2 != null && hero2.pressed[2] && hero2.pressed[1]) {
            while (hero2 != null && hero2.hasNext()) {
                hero2.advance();
            }

            if (enemyLimitTable[levelIndex2] == 3) {
                // In grouped mode, the values held in cameraX and cameraY are restored into
                // checkpointScore and bonus.
                checkpointScore = cameraX;
                bonus = cameraY;
            }
        }
    }

    public static void pause() {
        // Setting this flag keeps updateGame drawing the overlay.
        paused2 = true;
    }

    public static void resume() {
        // Does nothing unless paused, so repeated calls restore the state and view only once.
        if (paused2) {
            paused2 = false;

            GameCanvas.restoreState(0, false);

            GameCanvas.restoreView(0);
        }
    }
}
