import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends FullCanvas implements Runnable {
    static short[] pixels16;
    int[] pixelsRgb;
    int loadedFightMapId = -1;
    Sprite effectSpriteC;
    String[][] dialogLines2;
    Sprite effectSprite;
    int animSpeed = 8;
    Sprite effectSpriteA;
    Sprite arrowSprite;
    int mode;
    int charIndex2;
    int[][] categoryIndices;
    int count6;
    int baseHp;
    int baseMp;
    int baseAtk;
    int baseDef;
    int baseSpeed;
    int baseLuck;
    Fighter[] enemies;
    Fighter[] allies;
    int retryCount;
    int targetIndex;
    int activeSide;
    Fighter enemyHero;
    Fighter menuSecond;
    short[] dialogIcons;
    int cursorIndex;
    int selectedItem;
    int questIcon;
    boolean paused;
    boolean running2;
    int anchorLongInit;
    int anchorGotoInit;
    int targetX;
    int targetY;
    int stage;
    int flags;
    int popupX;
    int popupWidth;
    String[][] damageText;
    int battleSide;
    int effectSide;
    boolean targetMode;
    int[] levels;
    String[][] menuItems;
    int cursor;
    int activeColumn;
    boolean inSubMenu;
    int itemMenuMode;
    String[] dataNames;
    String[] bossNames;
    String[] dialogTexts;
    short[][] frameTable;
    short[] levelGoal;
    short[][] mapLayer;
    short[][] itemData;
    int dialogIndex;
    String[] dialogLines;
    int[] dialogCodes;
    String[][] itemDescriptions;
    int[] accessoryIds;
    short[][] bagItems;
    TileMapRenderer backdrop;
    TileMapRenderer mapRenderer;
    Image backBuffer2;
    Graphics backBuffer;
    int animTick;
    int[][] questStates;
    static Font font;
    static DirectGraphics directGraphics;
    final int frameDelay;
    int effectTimer;
    MainMIDlet midlet;
    final int screenWidth;
    final int screenHeight;
    boolean frozen2;
    public static int bagKey = 19475;
    public static int actionKey = 64562;
    public static int fightGate = 13921;
    public static int checkKey6 = 47551;

    void drawFight(Graphics graphics, boolean overlayOnly) {
        // Every draw method first compares its own static key with a slot of SplashCanvas.table
        // and returns without drawing on a mismatch; this one reads slot 0, and changing either
        // side blanks the fight screen.
        if(bagKey != SplashCanvas.table[0]) {
            return;
        }
        // Two-pass drawing: when handed the back buffer, only the static parts (backdrop, bottom
        // panel, portrait frames, gauge rails) are drawn; any other Graphics receives a copy of
        // backBuffer2 and then the per-frame overlay, so static art is not repainted each frame.
        if (graphics == backBuffer) {
            int step = 0;
            try {
                // With no backdrop loaded the screen is cleared to black so stale pixels from the
                // previous screen do not show through.
                if (backdrop == null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                } else {
                    backdrop.render(graphics, false);
                }
                step = 1;
                drawPanel(graphics, 0, screenHeight - 48, screenWidth, 48);
                step = 2;
                // Mode 0 lays out a single hero with one portrait; any other mode lays out two
                // heroes side by side, so each layout here must match the bar positions chosen in
                // the overlay pass below.
                if (mode == 0) {
                    arrowSprite.paintFrame(graphics, 18, screenHeight - 8, 0);
                    effectSprite.paintFrame(graphics, 60, screenHeight - 39, 90);
                    effectSprite.paintFrame(graphics, 60, screenHeight - 24, 90);
                } else {
                    effectSprite.paintFrame(graphics, 37, screenHeight - 45, 90);
                    effectSprite.paintFrame(graphics, 37, screenHeight - 24, 90);
                    effectSprite.paintFrame(graphics, 124, screenHeight - 45, 90);
                    effectSprite.paintFrame(graphics, 124, screenHeight - 24, 90);
                    arrowSprite.paintFrame(graphics, 18, screenHeight - 8, 0);
                    arrowSprite.paintFrame(graphics, screenWidth - 18, screenHeight - 8, 1);
                }
                step = 4;
                int statusTop = screenHeight - 49;
                statusTop += 4;
                step = 5;
                // Reset the clip before the gauge is drawn, because a sprite painted earlier may
                // have left it narrowed.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int gaugeY = screenHeight - 49;
                int gaugeX = 35;
                // The gauge spans the screen width less 35 pixels on each side, so a 176-pixel
                // screen gives a 106-pixel gauge starting at x 35.
                int gaugeWidth = screenWidth - gaugeX * 2;
                graphics.setColor(6327316);
                graphics.drawLine(gaugeX, gaugeY, gaugeWidth + gaugeX, gaugeY);
                graphics.drawLine(gaugeX, gaugeY + 2, gaugeWidth + gaugeX, gaugeY + 2);
                graphics.setColor(10808395);
                graphics.drawLine(gaugeX, gaugeY + 1, gaugeWidth + gaugeX, gaugeY + 1);
                graphics.setColor(3295004);
                graphics.drawLine(gaugeX, gaugeY + 3, gaugeWidth + gaugeX, gaugeY + 3);
                step = 21;
            } catch (Exception ex) {
                System.out.println("绘制打斗错误:" + step);
                System.out.println("fightCharatorL=" + enemies.length + ",fightNpcID=" + targetIndex);
                ex.printStackTrace();
            }
        } else {
            graphics.drawImage(backBuffer2, 0, 0, 0);
        }
        // When overlayOnly is set the caller wants only the static layer, so the per-frame part is
        // skipped.
        if (overlayOnly) return;
        int step = 0;
        try {
            step = 2;
            if (mode == 0) {
                // The second number passed to drawText differs between modes (-1 here, 0 in the
                // two-hero layout), and each position is matched to the panel frames painted in
                // the static pass.
                drawHealthBar(graphics, 64, screenHeight - 35, enemyHero.hp, enemyHero.maxHp);
                drawText(graphics, 76, screenHeight - 28, enemyHero.hp + "|" + enemyHero.maxHp, -1);
                drawExpBar(graphics, 64, screenHeight - 20, enemyHero.mp, enemyHero.maxMp);
                drawText(graphics, 76, screenHeight - 13, enemyHero.mp + "|" + enemyHero.maxMp, -1);
            } else {
                drawHealthBar(graphics, 41, screenHeight - 41, enemyHero.hp, enemyHero.maxHp);
                drawText(graphics, 50, screenHeight - 23, enemyHero.hp + "|" + enemyHero.maxHp, 0);
                drawExpBar(graphics, 41, screenHeight - 20, enemyHero.mp, enemyHero.maxMp);
                drawText(graphics, 50, screenHeight - 4, enemyHero.mp + "|" + enemyHero.maxMp, 0);
                drawHealthBar(graphics, 128, screenHeight - 41, menuSecond.hp, menuSecond.maxHp);
                drawText(graphics, 137, screenHeight - 23, menuSecond.hp + "|" + menuSecond.maxHp, 0);
                drawExpBar(graphics, 128, screenHeight - 20, menuSecond.mp, menuSecond.maxMp);
                drawText(graphics, 137, screenHeight - 4, menuSecond.mp + "|" + menuSecond.maxMp, 0);
            }
            step = 4;
            int statusTop = screenHeight - 49;
            statusTop += 4;
            int allyCount = allies.length;
            step = 5;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int gaugeY = screenHeight - 49;
            int gaugeX = 35;
            int gaugeWidth = screenWidth - gaugeX * 2;

            // spare runs from 0 to 2000 along the gauge, so x = gaugeX + gaugeWidth * spare /
            // 2000; with a 106-pixel gauge, spare 1000 places the marker at x 88. Dead allies get
            // no marker.
            for (int ally = 0; ally < allyCount; ++ally) {
                if (!allies[ally].dead) {
                    effectSpriteC.paintFrame(graphics, gaugeX + gaugeWidth * allies[ally].spare / 2000, gaugeY + 3,
                            frameTable[allies[ally].shape][4]);
                }
            }

            graphics.setColor(65280);
            // The second hero's marker is drawn only in two-hero modes, because menuSecond is read
            // only when mode is not 0.
            if (mode == 1 && !menuSecond.dead) {
                effectSpriteC.paintFrame(graphics, gaugeX + gaugeWidth * menuSecond.spare / 2000, gaugeY + 3, frameTable[1][4]);
            }

            if (!enemyHero.dead) {
                // The hero marker is shifted 3 pixels left of the computed position.
                effectSpriteC.paintFrame(graphics, gaugeX - 3 + gaugeWidth * enemyHero.spare / 2000, gaugeY + 3, frameTable[0][4]);
            }
            step = 9;
            // Units are drawn from the last index down to 0, so lower indices end up on top. A
            // unit with shape 0 is still drawn after it dies.
            for (int unit = enemies.length - 1; unit >= 0; --unit) {
                if (!enemies[unit].dead || enemies[unit].shape == 0) {
                    step = 10;
                    enemies[unit].render(graphics);
                    step = 11;
                    if (enemies[unit].shape == 0) {
                        step = 11;
                        // Ally effects are drawn right after the shape-0 unit when effectSide is
                        // 0, and after the shape-1 unit when effectSide is 1, so they layer just
                        // above that unit; an effect whose current sequence is empty is skipped.
                        if (effectSide == 0) {
                            for (int ally = 0; ally < allyCount; ++ally) {
                                if (allies[ally].effect != null && allies[ally].effect.sequences[allies[ally].effect.sequenceIndex].length > 0) {
                                    allies[ally].renderEffect(graphics, baseHp, baseMp);
                                }
                            }
                        }
                    } else if (enemies[unit].shape == 1) {
                        step = 12;
                        if (effectSide == 1) {
                            for (int ally = 0; ally < allyCount; ++ally) {
                                if (allies[ally].effect != null && allies[ally].effect.sequences[allies[ally].effect.sequenceIndex].length > 0) {
                                    allies[ally].renderEffect(graphics, baseSpeed, baseLuck);
                                }
                            }
                        }
                    } else if (enemies[unit] == allies[targetIndex]) {
                    }
                }
            }
            // The map's foreground layer goes over all units and effects.
            mapRenderer.render(graphics, true);
            step = 14;
            // A gauge value of exactly 2000 means that hero's turn has come, and only then are the
            // turn sprite and its banner (frame 77 for the first hero, 78 for the second) shown.
            if (enemyHero.spare == 2000 || mode != 0 && menuSecond.spare == 2000) {
                if (effectSprite.index > 1) {
                    effectSprite.paintCurrent(graphics, screenWidth >> 1, (screenHeight >> 1) - 12);
                    if (effectSprite.index > 2 && effectSprite.index < 7) {
                        if (enemyHero.spare == 2000) {
                            effectSprite.paintFrame(graphics, screenWidth >> 1, (screenHeight >> 1) + 78, 77);
                        } else {
                            effectSprite.paintFrame(graphics, screenWidth >> 1, (screenHeight >> 1) + 78, 78);
                        }
                    }
                }
            }
            // retryCount 3 bobs a pointer over the current target and over its gauge marker, using
            // animTick % 2 for a one-pixel bob.
            if (retryCount == 3) {
                step = 15;
                effectSprite.paintFrame(graphics, allies[targetIndex].curX, allies[targetIndex].curY - allies[targetIndex].barOffset + animTick % 2 - 7, 50);
                effectSprite.paintFrame(graphics, gaugeX + gaugeWidth * allies[targetIndex].spare / 2000, gaugeY - 16 + animTick % 2, 50);
            } else if (retryCount == 4 && targetMode || selectedItem != -1) {
                step = 16;
                if (enemyHero.spare == 2000) {
                    step = 17;
                    if (selectedItem != -1) {
                        if (mode == 0) {
                            effectSprite.paintFrame(graphics, baseHp, baseMp - enemyHero.barOffset + animTick % 2, 50);
                        } else if (activeSide == 0) {
                            effectSprite.paintFrame(graphics, baseAtk, baseDef - enemyHero.barOffset + animTick % 2, 50);
                        } else {
                            effectSprite.paintFrame(graphics, baseSpeed, baseLuck - menuSecond.barOffset + animTick % 2, 50);
                        }
                    } else {
                        effectSprite.paintFrame(graphics, allies[targetIndex].curX, allies[targetIndex].curY - allies[targetIndex].barOffset + animTick % 2 - 7, 50);
                        effectSprite.paintFrame(graphics, gaugeX + gaugeWidth * allies[targetIndex].spare / 2000, gaugeY - 16 + animTick % 2, 50);
                    }
                } else if (mode != 0 && menuSecond.spare == 2000) {
                    step = 18;
                    if (selectedItem != -1) {
                        if (mode == 0) {
                            effectSprite.paintFrame(graphics, baseHp, baseMp - enemyHero.barOffset + animTick % 2, 50);
                        } else if (activeSide == 0) {
                            effectSprite.paintFrame(graphics, baseAtk, baseDef - enemyHero.barOffset + animTick % 2, 50);
                        } else {
                            effectSprite.paintFrame(graphics, baseSpeed, baseLuck - menuSecond.barOffset + animTick % 2, 50);
                        }
                    } else {
                        effectSprite.paintFrame(graphics, allies[targetIndex].curX, allies[targetIndex].curY - allies[targetIndex].barOffset + animTick % 2 - 7, 50);
                        effectSprite.paintFrame(graphics, gaugeX + gaugeWidth * allies[targetIndex].spare / 2000, gaugeY - 16 + animTick % 2, 50);
                    }
                }
            } else if (retryCount == 4 && effectSprite.index != 7 && !enemyHero.moving && (mode == 0 || !menuSecond.moving)) {
                step = 19;
                int rowHeight = 17;
                // The menu has levels[battleSide] rows of 17 pixels plus 8 of padding, and its
                // panel height is rounded up to a multiple of 16; for 4 rows, 76 rounds up to 80.
                int menuY = screenHeight - 49 - rowHeight * levels[battleSide] - 8;
                drawPanel(graphics, screenWidth - 70, menuY, 70, (rowHeight * levels[battleSide] + 8 + 15) / 16 * 16);

                for (int row = 0; row < levels[battleSide]; ++row) {
                    if (cursor == row) {
                        graphics.setColor(16711680);
                    } else {
                        graphics.setColor(16777215);
                    }

                    // The last row is always drawn as the cancel entry, so menuItems needs only
                    // levels[battleSide] - 1 entries for each side.
                    if (row == levels[battleSide] - 1) {
                        graphics.drawString("取　　消", screenWidth - 35, menuY + 6 + row * rowHeight, 17);
                    } else {
                        graphics.drawString(menuItems[battleSide][row], screenWidth - 35, menuY + 6 + row * rowHeight, 17);
                    }
                }
                step = 20;
                if (loadedFightMapId == 0) {
                    graphics.setColor(12290133);
                    graphics.fillRect(0, 0, screenWidth, 22);
                    graphics.setColor(8997890);
                    graphics.drawRect(0, 0, screenWidth - 1, 22);
                    graphics.setColor(0);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, 22);
                    graphics.setColor(4079166);
                    graphics.drawRect(0, 0, screenWidth - 1, 22);
                    graphics.setColor(16777215);
                }

                // The help text in the top bar scrolls left by 3 pixels per frame inside a clip
                // that leaves a 2-pixel border; once it has fully left the screen it restarts at
                // the right edge, and popupWidth must hold the text's pixel width for this to
                // work.
                graphics.setClip(2, 0, screenWidth - 4, 22);
                graphics.drawString(damageText[battleSide][cursor], popupX, 3, 0);
                popupX -= 3;
                if (popupX < -popupWidth - 3) {
                    popupX = screenWidth;
                }

                // The cursor x moves between two positions 2 pixels apart as animTick advances,
                // which makes it jitter.
                effectSprite.paintFrame(graphics, screenWidth - 70 - animTick % 4 / 2 * 2, menuY + 10 + cursor * rowHeight, 76);
            }
            step = 21;
        } catch (Exception ex) {
            System.out.println("绘制打斗错误:" + step);
            System.out.println("fightCharatorL=" + enemies.length + ",fightNpcID=" + targetIndex);
            ex.printStackTrace();
        }
    }

    void drawDialog(Graphics graphics) {
        if(checkKey6 != SplashCanvas.table[6]) {
            return;
        }
        int step = 0;
        try {
            // The dialog is drawn only once the anchor has reached its target position, so it does
            // not show while the camera is still moving.
            if (anchorLongInit != targetX || anchorGotoInit != targetY) {
                return;
            }
            step = 1;
            int boxH = 56;
            int boxY = screenHeight - boxH;
            int lineSpacing = 19;

            drawPanel(graphics, 0, boxY, screenWidth, boxH);

            // dialogCodes[dialogIndex] picks both the speaker's portrait frame and the speaker's
            // name, so dialogIcons and dialogTexts must stay aligned index for index.
            arrowSprite.paintFrame(graphics, 20, screenHeight - (boxH - 32) / 2, dialogIcons[dialogCodes[dialogIndex]]);
            step = 2;
            MainMIDlet.drawStyledText(graphics, dialogTexts[dialogCodes[dialogIndex]], 16777215, 0, 2, boxY, 36, 1);
            step = 3;
            boxY += 9;
            drawScrollingText(graphics, 0, dialogLines, 37, boxY, lineSpacing);
        } catch (Exception ex) {
            System.out.println("drawDialogerro:" + step);
        }
    }

    void drawItemPanel(Graphics graphics, boolean overlayOnly) {
        if(actionKey != SplashCanvas.table[1]) {
            return;
        }
        int step = 0;
        try {
            //生成背包物品略图
            int cell = 23;
            // The static pass paints the 9 by 5 grid of empty 23-pixel slots; the overlay pass
            // fills the first count6 of them.
            if (graphics == backBuffer) {
                drawBackground(graphics);
                for (int row = 0; row < 5; ++row) {
                    for (int col = 0; col < 9; ++col) {
                        effectSpriteA.paintFrame(graphics, 21 + col * cell, 51 + row * cell, 68);
                    }
                }
                drawPanel(graphics, 16, 196, screenWidth - 32, 96);
                step = 1;
                int textY = 210;
                if(count6 <= 0) {
                    graphics.setColor(0);
                    graphics.drawString("无药品", screenWidth >> 1, textY, 17);
                }
                if(itemMenuMode == 8) {
                    effectSprite.paintFrame(graphics, screenWidth - 28, screenHeight, 43);
                } else {
                    effectSprite.paintFrame(graphics, screenWidth, screenHeight, 80);
                    effectSprite.paintFrame(graphics, 0, screenHeight, 46);
                }
                step = 2;
            } else {
                graphics.drawImage(backBuffer2, 0, 0, 0);
            }
            if(overlayOnly) {
                return;
            }
            step = 3;
            //　开画
            for (int row = 0; row < 5; ++row) {
                for (int col = 0; col < 9; ++col) {
                    if (row * 9 + col < count6) {
                        // Slot n holds entry categoryIndices[2][n] of the bag, and bagItems[0]
                        // gives its item id while bagItems[1] gives its count.
                        effectSpriteA.paintFrame(graphics, 21 + col * cell, 51 + row * cell, bagItems[0][categoryIndices[2][row * 9 + col]]);
                    }
                }
            }

            if (inSubMenu) {
                // The grid cursor is drawn in its other style while the submenu is open, which
                // shows focus has moved.
                drawCursor(graphics, 20 + (cursorIndex % 9) * cell, 51 + (cursorIndex / 9) * cell, 17, 17, false);
            } else {
                drawCursor(graphics, 20 + (cursorIndex % 9) * cell, 51 + (cursorIndex / 9) * cell, 17, 17, true);
            }
            step = 4;
            int textY = 210;
            int textX = 28;
            if (count6 > 0) {
                int pad = 20;
                //绘制下方说明
                if (cursorIndex >= count6) {
                    graphics.setColor(0);
                    graphics.drawString("未选中药品", textX, textY, 0);
                } else {
                    short itemId = bagItems[0][categoryIndices[2][cursorIndex]];
                    graphics.setColor(0);
                    graphics.drawString("拥有<" + bossNames[itemId] + ">:" + bagItems[1][categoryIndices[2][cursorIndex]], textX, textY, 0);
                    for (int line = 0; line < itemDescriptions[itemId].length; ++line) {
                        graphics.drawString(itemDescriptions[itemId][line], textX, textY + pad + line * pad, 0);
                    }
                }
            } else {
                graphics.setColor(0);
                graphics.drawString("无药品", screenWidth >> 1, textY, 17);
            }
            step = 5;
            // The submenu first lays a full-screen alpha buffer over the bag to dim it; on Nokia
            // devices the 16-bit ARGB4444 buffer is drawn through DirectGraphics, and elsewhere
            // the int ARGB buffer is drawn.
            if (inSubMenu) {
                if (MainMIDlet.isNokia) {
                    directGraphics = DirectUtils.getDirectGraphics(graphics);
                    directGraphics.drawPixels(pixels16, true, 0, screenWidth, 0, 0, screenWidth, screenHeight, 0, 4444);
                } else {
                    graphics.drawRGB(this.pixelsRgb, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                step = 6;
                arrowSprite.paintFrame(graphics, 64, 96, 0);
                effectSprite.paintFrame(graphics, 64, 112, 77);
                arrowSprite.paintFrame(graphics, 112, 96, 1);
                effectSprite.paintFrame(graphics, 112, 112, 78);
                // The submenu offers two columns 48 pixels apart, and activeColumn chooses between
                // them.
                drawCursor(graphics, 46 + activeColumn * 48, 62, 36, 36, true);
            }
        } catch (Exception ex) {
            System.out.println("drawGame_itemErro=" + step);
        }
    }

    void drawQuest(Graphics graphics) {
        if(fightGate != SplashCanvas.table[4]) {
            return;
        }
        drawBackground(graphics);
        drawBevel(graphics, 68, 45, 152, 42, 16441775, 12353804);
        drawBevel(graphics, 24, 115, screenWidth - 48, 170, 16441775, 12353804);
        arrowSprite.paintFrame(graphics, 40, 77, questIcon);

        if (questStates == null || questStates[0] == null) {
            graphics.setColor(0);
            graphics.drawString("当前无任务", 65, 50, 0);
        } else {
            int questId = 0;
            // The quest shown is the last entry whose state is 0; if none has state 0, quest 0 is
            // used.
            for (int k = 0; k < questStates[0].length; ++k) {
                if (questStates[1][k] == 0) {
                    questId = questStates[0][k];
                }
            }
            // Rows 6 and 8 of mapLayer give, for each quest, the dataNames index of its title and
            // of its description, wrapped to 140 and 180 pixels.
            String[] lines = MainMIDlet.wrapText(dataNames[mapLayer[6][questId]], 140, 0, font);
            int k;
            for (k = 0; k < lines.length; ++k) {
                MainMIDlet.drawStyledText(graphics, lines[k], 0, 8421504, 75, 50 + k * 18, 0, 2);
            }
            lines = MainMIDlet.wrapText(dataNames[mapLayer[8][questId]], 180, 0, font);
            for (k = 0; k < lines.length; ++k) {
                MainMIDlet.drawStyledText(graphics, lines[k], 0, 8421504, 30, 124 + k * 18, 0, 2);
            }
        }

        effectSprite.paintFrame(graphics, screenWidth, screenHeight, 80);
    }
}
