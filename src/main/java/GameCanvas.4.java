import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布类
 */
class GameCanvas extends FullCanvas implements Runnable {

    Image backBuffer2;             // 后备缓冲图像
    Graphics backBuffer;               // 后备缓冲图形上下文
    MapCharacter[] actors;
    int[][] actorIndices;
    int actorCount2;
    TileMapRenderer camera;                // 底层地图(提供绘制偏移)
    TileMapRenderer cameraTarget;                               // 上层地图
    AnimationPlayer effectSprite;                               // 界面图元
    AnimationPlayer effectSpriteA;                 // 物品图标
    AnimationPlayer arrowSprite;
    boolean running;
    int animTick;
    int stage;
    String[] creditLines;
    int scrollSpeed;
    int scrollOffset2;
    String[][] dialogPages;
    String[][] dialogLines2;
    int lineSetIndex;
    int boxWidth;
    int boxHeight;
    int boxInnerHeight;
    boolean paused;
    String[][] itemDescriptions;
    int itemIndex;
    int flags;
    int counterA;
    int counterB;
    int[][] categoryIndices;
    int[] itemCounts;
    int count6;
    boolean firstLoad;
    int retryCount;
    boolean hasSelection;
    int mapX;
    int mapY;
    int mode;
    int cursorRow;
    int lastKey;
    String[] descriptions;
    int[] statPoints;
    int previousState;
    int currentMap;
    short[][] frameTable;
    String[] classNames;
    short[][] bagItems;
    short[][] itemData;
    int[] menuIds;
    int screenState;
    static Font font;

    final int animSpeed;
    boolean frozen;
    final int screenWidth;
    final int screenHeight;

    // ===== 完整性校验值, 与 SplashCanvas.table 中对应项比较 =====
    public static int bagKey = 19475;
    public static int actionKey = 64562;
    public static int guardKey2 = 42297;
    public static int guardKey3 = 54026;
    public static int fightGate = 13921;
    public static int checkKey6 = 47551;
    int animFrame = 8;
    boolean flashing;
    int flashFrame;
    int flashCenterX;
    int flashCenterY;
    public static int checkKey7 = 3072;
    MapCharacter mainPlayer;
    int[] levels;
    int[] exp;

    int activeColumn;


    void drawGame(Graphics g) {
        // Every draw method returns at once, drawing nothing, when its static key differs from the
        // matching SplashCanvas.table entry, so changing either side blanks that part of the
        // screen.
        if (guardKey3 != SplashCanvas.table[3]) return;

        int renderStep = 0;
        try {
            renderStep = 2;
            // 开场文字
            if (firstLoad) {
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                renderStep = 21;
                int titleY = 40;
                int lineH = 22;
                int y = titleY;
                g.setClip(0, y, screenWidth, screenHeight);
                g.setColor(0xffffff);
                int maxLines = (screenHeight - y - 10) / lineH;
                if (dialogPages == null || dialogPages[0] == null) return;
                int totalLines = dialogPages[0].length;
                for (int i = 0; i < totalLines; i++) {
                    if (dialogPages[0][i] == null) continue;
                    // When the intro has more lines than fit, every line moves up by the excess
                    // times lineH. With screenHeight 320 the limit is (320-40-10)/22 = 12 lines,
                    // so with 15 lines the text shifts up 66 pixels and the first three start
                    // above the clip.
                    g.drawString(dialogPages[0][i], 35, y + i * lineH - (totalLines > maxLines ? totalLines - maxLines : 0) * lineH, 0);
                }
            }

            // 滚动文字信息
            else if (!hasSelection) {
                renderStep = 3;
                drawBackground(g);
                int visMin = 0;
                int visMax = creditLines.length - 1;
                int lineH = 20;
                int startX = 35;
                int startY = 35;
                int maxH = screenHeight - startY * 2;
                MainMIDlet.a(g, "跳过", 0x000000, 0x000000, 10, screenHeight - 5, 36, 2);
                drawBevel(g, startX - 2, startY - 2, screenWidth - (startX - 2) * 2, screenHeight - (startY - 2) * 2, 0xfae1af, 0xbc810c);
                // Lines scrolled above the top edge are skipped. With startY 35 and lineH 20, an
                // offset of -65 gives visMin = 100/20 = 5.
                if (scrollOffset2 < startY - lineH) {
                    visMin = (startY - scrollOffset2) / lineH;
                }
                // The last visible index is limited only while the text runs past the bottom of
                // the box, and the loop includes visMax itself.
                if (creditLines.length * lineH + scrollOffset2 > startY + maxH) {
                    visMax = (startY + maxH - scrollOffset2) / lineH;
                }
                g.setClip(startX, startY, screenWidth, maxH);
                g.setColor(0x000000);
                for (int i = visMin; i < visMax + 1; i++) {
                    g.drawString(creditLines[i], startX, scrollOffset2 + i * lineH, 0);
                }
                if (!frozen) {
                    // A scrollSpeed of 2 holds the text still, and anything below 2 scrolls it
                    // upward by (2 - scrollSpeed) pixels per frame.
                    scrollOffset2 += -2 + scrollSpeed;
                    // Once the last line has passed above the top, or the offset has reached the
                    // bottom edge, the text restarts at the bottom edge, startY + maxH.
                    if (scrollOffset2 > startY - lineH - creditLines.length * lineH) {
                        if (scrollOffset2 >= startY + maxH) {
                            scrollOffset2 = startY + maxH;
                            return;
                        }
                    } else {
                        scrollOffset2 = startY + maxH;
                        return;
                    }
                }
            }

            // 游戏画面
            else {
                renderStep = 4;
                // Drawing into backBuffer passes true to the map render, and drawing to the screen
                // passes false.
                boolean offscreen = g == backBuffer;
                if (offscreen) {
                    camera.render(g, true);
                } else {
                    camera.render(g, false);
                }
                // 闪光效果(在角色下方)
                if (flashing && stage == 1) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    // flashFrame % 5 draws 0 to 4 nested arcs that grow by 10x6 pixels each step,
                    // so the ring count cycles every five frames.
                    for (int i = 0; i < flashFrame % 5; i++) {
                        g.drawArc(flashCenterX + camera.cameraX - 5 * i - 2, flashCenterY + camera.mapY - 3 * i - 2, 5 * i * 2 + 4, 3 * i * 2 + 4, 15, 165);
                    }
                }
                renderStep = 5;
                // 绘制所有角色
                for (int i = 0; i < actorCount2; i++) {
                    // Actors are drawn in the order given by actorIndices[1], so that row sets
                    // their overlap order. Map coordinates become screen coordinates by adding the
                    // camera offset.
                    actors[actorIndices[1][i]].draw(g, actors[actorIndices[1][i]].mapX + camera.cameraX, actors[actorIndices[1][i]].mapY + camera.mapY);
                }
                renderStep = 6;
                cameraTarget.render(g, true);
                // 闪光效果(在角色上方)
                if (flashing && stage != 1) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    for (int i = 0; i < flashFrame % 5; i++) {
                        g.drawArc(flashCenterX + camera.cameraX - 5 * i - 2, flashCenterY + camera.mapY - 3 * i - 2, 5 * i * 2 + 4, 3 * i * 2 + 4, 15, 165);
                    }
                }
                // 闪光效果(白色弧线), 第 15 帧时结束动作
                if (flashing) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    for (int i = 0; i < flashFrame % 5; i++) {
                        g.drawArc(flashCenterX + camera.cameraX - 5 * i - 2, flashCenterY + camera.mapY - 3 * i - 2, 5 * i * 2 + 4, 3 * i * 2 + 4, 165, 210);
                    }
                    g.setColor(0xff0000);
                    flashFrame++;
                    // The action ends on exactly the 15th frame, and finishAction is expected to
                    // clear flashing; otherwise the counter runs past 15 and the action never ends
                    // again.
                    if (flashFrame == 15) {
                        finishAction();
                    }
                }
                renderStep = 7;
                // 右上角标题
                MainMIDlet.a(g, classNames[currentMap], 0xf8fb05, 0xb5b702, screenWidth - 2, 2, 24, 2);
                // 底部两角图标
                if (screenState == 7) {
                    effectSprite.paintFrame(g, 0, screenHeight, 66);
                    effectSprite.paintFrame(g, screenWidth, screenHeight, 65);
                }
                renderStep = 8;
            }
        } catch (Exception e) {
            // Any exception only logs renderStep (2 to 8) with its message, and the frame is left
            // partly drawn.
            System.out.println("drawGameErro=" + renderStep + e.getMessage() + "; " + e.toString());
        }
    }

    // ===== 居中对话文本框 =====
    void drawTextBox(Graphics g) {
        if (guardKey3 != SplashCanvas.table[3]) return;
        if (!paused && dialogLines2 != null && boxWidth > 0 && boxHeight > 0) {
            // lineSetIndex must be valid and the selected line set must be non-empty, or this
            // divides by zero. Only positive box sizes are checked.
            int lineH = (boxInnerHeight - 10) / dialogLines2[lineSetIndex].length;
            int startX = (screenWidth - boxWidth) >> 1;
            int startY = (screenHeight - boxHeight) >> 1;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x843700);
            g.fillRoundRect(startX - 1, startY - 1, boxWidth + 2, boxHeight + 2, 20, 20);
            g.setColor(0xffa829);
            g.fillRoundRect(startX, startY, boxWidth, boxHeight, 20, 20);
            if (boxWidth > 4 && boxHeight > 4) {
                g.setClip(startX + 2, startY + 2, boxWidth - 4, boxHeight - 4);
                // The text starts from the vertical centre of boxInnerHeight, not of boxHeight,
                // plus 7 pixels.
                int offY = (screenHeight - boxInnerHeight) >> 1;
                g.setColor(0x000000);
                offY += 7;
                for (int i = 0; i < dialogLines2[lineSetIndex].length; i++) {
                    MainMIDlet.a(g, dialogLines2[lineSetIndex][i], 0x000000, 0x808080, screenWidth >> 1, offY + i * lineH, 17, 2);
                }
            }
        }
    }

    // ===== 凸起边框 =====
    void drawBevel(Graphics g, int x, int y, int w, int h, int cLow, int cHigh) {
        // The right and bottom edges get cLow and the top and left edges get cHigh; the high
        // colour goes on last and so wins at the top-right and bottom-left corners.
        if (guardKey2 != SplashCanvas.table[2]) return;
        g.setColor(cLow);
        g.drawLine(x + w, y, x + w, y + h);
        g.drawLine(x, y + h, x + w, y + h);
        g.setColor(cHigh);
        g.drawLine(x, y, x + w, y);
        g.drawLine(x, y, x, y + h);
    }

    // ===== 属性分配界面 =====
    void drawScreen(Graphics g, boolean backgroundOnly) {
        if (checkKey7 != SplashCanvas.table[7]) return;
        // The static panel is built only when drawing into backBuffer; screen draws just copy
        // backBuffer2, which must already hold that panel.
        if (g == backBuffer) {
            drawBackground(g);
            effectSprite.paintFrame(g, screenWidth >> 1, screenHeight >> 1, 47);
            arrowSprite.paintFrame(g, 49, 73, activeColumn);
            effectSprite.paintFrame(g, 49, 101, 77 + activeColumn);
            // 玩家属性区
            int startY = 51;
            int colX = 137;
            int step = 24;
            int y = startY;
            drawText(g, colX - 5, y + 1, "" + mainPlayer.faceDir, 0);
            effectSprite.paintFrame(g, colX - 18, y + 13, 90);
            drawGoldBar(g, colX - 14, y + 17, mainPlayer.animFrame, mainPlayer.range);
            // Numbers above 999 have an extra digit, so the text moves 4 pixels left to stay
            // inside the column.
            drawText(g, colX - (mainPlayer.range > 999 ? 4 : 0), y += step, mainPlayer.animFrame + "|" + mainPlayer.range, -1);
            effectSprite.paintFrame(g, colX - 18, y + 13, 90);
            drawHealthBar(g, colX - 14, y + 17, mainPlayer.attackValue, mainPlayer.attackRating);
            drawText(g, colX - (mainPlayer.attackRating > 999 ? 4 : 0), y += step, mainPlayer.attackValue + "|" + mainPlayer.attackRating, -1);
            effectSprite.paintFrame(g, colX - 18, y + 13, 90);
            drawExpBar(g, colX - 14, y + 17, mainPlayer.defenseValue, mainPlayer.defenseRating);
            drawText(g, colX - (mainPlayer.defenseRating > 999 ? 4 : 0), y += step, mainPlayer.defenseValue + "|" + mainPlayer.defenseRating, -1);
            // 属性增加按钮区
            int boxX = 140, boxY = 188, boxW = 54, boxH = 30;
            drawBevel(g, boxX, boxY, boxW, boxH, 0xfae1af, 0xbc810c);
            int x = 64;
            y = 164;
            for (int i = 0; i < 4; i++) {
                effectSprite.paintFrame(g, x + 21, y + i * 24, 60);
                effectSprite.paintFrame(g, x + 30, y + i * 24, 59);
            }
            x = 89;
            y = 107;
            int panelX = 16;
            int panelY = 248;
            int pw = screenWidth - 16 * 2;
            int ph = 64;
            drawPanel(g, panelX, panelY, pw, ph);
            // Frame 80 is shown when nothing has been allotted to the four stats, and frame 43
            // when any point is pending.
            if (statPoints[0] == 0 && statPoints[1] == 0 && statPoints[2] == 0 && statPoints[3] == 0) {
                effectSprite.paintFrame(g, screenWidth, screenHeight, 80);
            } else {
                effectSprite.paintFrame(g, screenWidth - 28, screenHeight, 43);
            }
        } else {
            g.drawImage(backBuffer2, 0, 0, 0);
        }

        if (backgroundOnly) {
            return;
        }

        int rowH = 24;
        int labelX = 64;
        int splitX = 107;
        int currentBaseY = 165;
        // Each row shows the base value plus the points allotted so far; nothing is applied to
        // mainPlayer here.
        drawText(g, labelX, currentBaseY, "" + (mainPlayer.bodyHeight + statPoints[0]), 0);
        drawText(g, labelX, currentBaseY += rowH, "" + (mainPlayer.headOffset + statPoints[1]), 0);
        drawText(g, labelX, currentBaseY += rowH, "" + (mainPlayer.attackBase + statPoints[2]), 0);
        drawText(g, labelX, currentBaseY += rowH, "" + (mainPlayer.defenseBase + statPoints[3]), 0);
        drawText(g, 167 - (statPoints[4] > 9 ? 4 : 0), 210, "" + statPoints[4], 0);
        int baseY = 164;
        for (int i = 0; i < 4; i++) {
            if (cursorRow == i) {
                // lastKey 4 and 6 select the pressed frames of the left and right arrows on the
                // cursor row.
                if (lastKey == 4) {
                    effectSprite.paintFrame(g, labelX + 21, baseY + i * rowH, 58);
                } else {
                    effectSprite.paintFrame(g, labelX + 21, baseY + i * rowH, 56);
                }
                if (lastKey == 6) {
                    effectSprite.paintFrame(g, labelX + 30, baseY + i * rowH, 57);
                } else {
                    effectSprite.paintFrame(g, labelX + 30, baseY + i * rowH, 55);
                }
            }
        }

        // 属性增加值显示
        int plusX = 106;
        int plusY = 165;
        if (statPoints[0] > 0) {
            drawText(g, plusX, plusY, "+" + statPoints[0], 1);
        }
        plusY += rowH;
        if (statPoints[1] > 0) {
            drawText(g, plusX, plusY, "+" + statPoints[1], 1);
        }
        plusY += rowH;
        if (statPoints[2] > 0) {
            drawText(g, plusX, plusY, "+" + statPoints[2], 1);
        }
        plusY += rowH;
        if (statPoints[3] > 0) {
            drawText(g, plusX, plusY, "+" + statPoints[3], 1);
        }

        // 光标
        drawCursor(g, 29, 151 + rowH * cursorRow, 73, 16, true);

        // 属性说明区
        String[] descLines = MainMIDlet.a(descriptions[cursorRow], 180, 0, font);
        g.setColor(0x000000);
        for (int i = 0; i < descLines.length; i++) {
            g.drawString(descLines[i], 30, 260 + i * 18, 0);
        }
    }

    // ===== 边框面板 =====
    void drawPanel(Graphics g, int x, int y, int w, int h) {
        if (checkKey6 != SplashCanvas.table[6]) return;
        // Edge tiles are laid every 16 pixels from (w-5)/16 down to 0, and the corner frames are
        // painted last so they cover the ends of the edges.
        for (int tx = (w - 5) / 16; tx >= 0; tx--) {
            effectSprite.paintFrame(g, x + tx * 16, y, 71);
            effectSprite.paintFrame(g, x + tx * 16, y + h, 72);
        }
        for (int ty = (h - 5) / 16; ty >= 0; ty--) {
            effectSprite.paintFrame(g, x, y + ty * 16, 73);
            effectSprite.paintFrame(g, x + w, y + ty * 16, 74);
        }
        g.setColor(0xffaa22);
        // The fill is inset 10 pixels on each side, so w and h should be at least 20.
        g.fillRect(x + 5 * 2, y + 5 * 2, w - 5 * 4, h - 5 * 4);
        effectSprite.paintFrame(g, x, y, 67);
        effectSprite.paintFrame(g, x + w, y, 68);
        effectSprite.paintFrame(g, x + w, y + h, 70);
        effectSprite.paintFrame(g, x, y + h, 69);
    }

    // ===== 光标闪烁 =====
    void drawCursor(Graphics g, int x, int y, int w, int h, boolean isBracket) {
        if (checkKey6 != SplashCanvas.table[6]) return;
        int pad = 0;
        if (isBracket) {
            // With bracket mode on, the corners move out by one pixel on odd ticks, which makes
            // the cursor pulse.
            pad = animTick % 2;
        }
        effectSprite.paintFrame(g, x - pad, y - pad, 61);
        effectSprite.paintFrame(g, x + w + pad, y - pad, 62);
        effectSprite.paintFrame(g, x + w + pad, y + h + pad, 64);
        effectSprite.paintFrame(g, x - pad, y + h + pad, 63);
    }

    // ===== 重置属性分配状态 =====
    void resetSelection() {
        if (bagKey != SplashCanvas.table[0]) return;
        previousState = screenState;
        cursorRow = 0;
        lastKey = 0;
        statPoints = new int[5];
        // statPoints[0..3] hold the points allotted per stat, and [4] holds the points left, taken
        // from exp for the active column.
        statPoints[4] = exp[activeColumn];
    }

    // ===== 按物品类别建立索引 =====
    void buildCategories() {
        if (bagKey != SplashCanvas.table[0]) return;
        itemCounts[0] = 0;
        itemCounts[1] = 0;
        count6 = 0;
        // The counts are reset before the empty check, so an empty bag leaves all categories empty
        // rather than stale.
        if (bagItems == null || bagItems[0] == null || bagItems[0].length < 1) return;
        for (int i = 0; i < bagItems[0].length; i++) {
            // Type 0 goes to list 0, type 1 to list 1, and type 6 to list 2. Type 7 is left out,
            // and every other type goes into both list 0 and list 1, so each categoryIndices row
            // must be as long as the bag.
            if (itemData[(bagItems[0][i])][0] == 0) {
                categoryIndices[0][itemCounts[0]++] = i;
            } else if (itemData[(bagItems[0][i])][0] == 1) {
                categoryIndices[1][itemCounts[1]++] = i;
            } else if (itemData[(bagItems[0][i])][0] == 6) {
                categoryIndices[2][count6++] = i;
            } else if (itemData[(bagItems[0][i])][0] != 7) {
                categoryIndices[0][itemCounts[0]++] = i;
                categoryIndices[1][itemCounts[1]++] = i;
            }
        }

    }

    void drawHealthBar(Graphics g, int x, int y, int cur, int max) {
        if (actionKey != SplashCanvas.table[1]) return;
        int baseFrame = 131;
        // Bars are 72 pixels wide at full value and shrink in proportion, for example 30 of 60
        // gives 36 pixels. A max of 0 also takes the full branch whenever cur is 0 or more, which
        // avoids dividing by zero.
        if (cur >= max) {
            MainMIDlet.a(g, effectSprite.sheetImage, x, y, 0, baseFrame, 9 * 8, 7);
            return;
        }
        MainMIDlet.a(g, effectSprite.sheetImage, x, y, 0, baseFrame, 9 * 8 * cur / max, 7);
    }

    // ===== 属性条绘制 =====
    void drawExpBar(Graphics g, int x, int y, int cur, int max) {
        if (fightGate != SplashCanvas.table[4]) return;
        int baseFrame = 124;
        if (cur >= max) {
            MainMIDlet.a(g, effectSprite.sheetImage, x, y, 0, baseFrame, 9 * 8, 7);
            return;
        }
        MainMIDlet.a(g, effectSprite.sheetImage, x, y, 0, baseFrame, 9 * 8 * cur / max, 7);
    }

    void drawGoldBar(Graphics g, int x, int y, int cur, int max) {
        if (bagKey != SplashCanvas.table[0]) return;
        int baseFrame = 117;
        if (cur >= max) {
            MainMIDlet.a(g, effectSprite.sheetImage, x, y, 0, baseFrame, 9 * 8, 7);
            return;
        }
        MainMIDlet.a(g, effectSprite.sheetImage, x, y, 0, baseFrame, 9 * 8 * cur / max, 7);
    }

    // ===== 数字字符串绘制 =====
    void drawText(Graphics g, int x, int y, String s, int mode) {
        if (bagKey != SplashCanvas.table[0]) return;
        // mode moves the digit glyphs by ten frames per step. mode -1 uses frames 0-9, and mode 0
        // uses frames 10-19. Characters not handled here take up a 7-pixel slot but draw nothing.
        int baseFrame = mode * 10;
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == 43) {  // '+'
                effectSprite.paintFrame(g, x + i * 7, y, 52);
            } else if (ch == 45) {  // '-'
                effectSprite.paintFrame(g, x + i * 7, y, 53);
            } else if (ch == 124) {  // '|'
                effectSprite.paintFrame(g, x + i * 7, y - 1, 54);
            } else if (ch == 42) {  // '*'
                // '*' reuses the '+' glyph.
                effectSprite.paintFrame(g, x + i * 7, y, 52);
            } else if (ch > 47 && ch < 58) {  // '0'-'9'
                effectSprite.paintFrame(g, x + i * 7, y, baseFrame + 10 + ch - 48);
            }
        }
    }

    // ===== 商店界面 =====
    void drawShop(Graphics g, boolean backgroundOnly) {
        if (bagKey != SplashCanvas.table[0]) return;
        if (g == backBuffer) {
            drawBackground(g);
            int barX = 16;
            int barY = 190;
            drawPanel(g, barX, barY, screenWidth - barX * 2, 96);
            arrowSprite.paintFrame(g, 24 + 8 * 1, 48 + 8 * 2, frameTable[itemIndex][2]);
            effectSprite.paintFrame(g, 31, 90, 79);
            arrowSprite.paintFrame(g, 210, 146, 0);
            effectSprite.paintFrame(g, 210, 172, 77);
            g.setColor(0);
            g.drawLine(5, 102, screenWidth - 5, 102);
            g.drawLine(5, 101, screenWidth - 5, 101);
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 3; j++) {
                    // Both grids are 7 columns by 3 rows of 25-pixel cells with frame 68 as the
                    // empty slot: the shop stock is at the top and the bag at the bottom.
                    effectSpriteA.paintFrame(g, 60 + 5 * i * 5, 32 + j * 5 * 5, 68);
                    effectSpriteA.paintFrame(g, 5 + 5 * i * 5, 106 + j * 5 * 5, 68);
                }
            }
            int menuTextX = 30;
            int menuTextY = 205;
            for (int i = 0; i < menuIds.length; i++) {
                effectSpriteA.paintFrame(g, 60 + i % 7 * 5 * 5, 33 + i / 7 * 5 * 5, menuIds[i]);
            }
            if (bagItems == null || bagItems[0] == null || bagItems[0].length <= 0) {
                g.setColor(0);
                g.drawString("无可售物品", menuTextX, menuTextY, 0);
            }
            effectSprite.paintFrame(g, screenWidth, screenHeight, 80);
            effectSprite.paintFrame(g, 0, screenHeight, 43);
        } else {
            g.drawImage(backBuffer2, 0, 0, 0);
        }
        if (backgroundOnly) return;
        int menuTextX = 30;
        int menuTextY = 205;
        if (bagItems != null && bagItems[0] != null && bagItems[0].length > 0) {
            // counterA is zero or negative and counts bag rows scrolled up. Each row holds 7
            // items, so counterA -1 starts drawing at item 7 and shifts the rows up by 25 pixels.
            int itemOffTop = -counterA * 7;
            // The loop draws at most 21 bag items starting from the first visible row.
            for (int i = itemOffTop; i < itemOffTop + 7 * 3 && i < bagItems[0].length; i++) {
                effectSpriteA.paintFrame(g, 5 + i % 7 * 5 * 5, 107 + (i / 7 + counterA) * 5 * 5, bagItems[0][i]);
            }
            if (counterA < 0) {
                effectSprite.paintFrame(g, 180, 111, 45);
            }
            // The down arrow appears while more bag rows exist below the three in view, for
            // example 22 items make (22+6)/7 = 4 rows.
            if (3 - counterA < (bagItems[0].length + 6) / 7) {
                effectSprite.paintFrame(g, 180, 167, 50);
            }
        }
        // Cursor positions 0-20 are the shop grid and 21 and above are bag slots, so the bag index
        // is counterB - 21.
        if (counterB < 7 * 3) {
            drawCursor(g, 60 + counterB % 7 * 5 * 5, 32 + counterB / 7 * 5 * 5, 8 * 2, 8 * 2, true);
        } else if (bagItems != null && bagItems[0] != null && bagItems[0].length > 0) {
            drawCursor(g, 5 + (counterB - 7 * 3) % 7 * 5 * 5, 106 + ((counterB - 7 * 3) / 7 + counterA) * 5 * 5, 8 * 2, 8 * 2, true);
        }
        int si = -1;
        if (counterB < 7 * 3) {
            if (counterB < menuIds.length) {
                si = menuIds[counterB];
            }
        } else if (bagItems != null && bagItems[0] != null && bagItems[0].length > 0 && counterB < bagItems[0].length + 7 * 3) {
            si = bagItems[0][counterB - 7 * 3];
        }
        g.setColor(0xff0000);
        if (si == -1) {
            MainMIDlet.a(g, "未选中物品", 0xff0000, 0xffffff, menuTextX, menuTextY, 0, 1);
        } else {
            String priceText = null;
            if (counterB < 7 * 3) {
                priceText = "售价:" + itemData[si][8];
                if (itemData[si][0] < 5) {
                    priceText = priceText + " 等级:" + itemData[si][9];
                }
                MainMIDlet.a(g, priceText, 0xff0000, 0xffffff, menuTextX, menuTextY, 0, 1);
            } else {
                priceText = "不可出售物品";
                if (itemData[si][0] < 7 && itemData[si][8] > 0) {
                    // Items of type 7 and above, or with no price, cannot be sold. The others are
                    // bought back at one third of the price, with integer division.
                    priceText = "收价:" + itemData[si][8] / 3 + " 拥有:" + bagItems[1][counterB - 7 * 3];
                }
                MainMIDlet.a(g, priceText, 0xff0000, 0xffffff, menuTextX, menuTextY, 0, 1);
            }
            g.setColor(0);
            for (int i = 0; i < itemDescriptions[si].length; i++) {
                g.drawString(itemDescriptions[si][i], menuTextX, menuTextY + 6 * 3 + i * (6 * 3), 0);
            }
        }
    }

}
