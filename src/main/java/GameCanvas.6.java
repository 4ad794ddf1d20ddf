import com.nokia.mid.ui.FullCanvas;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends FullCanvas implements Runnable {
    byte[][] tileData;
    int phase;
    static short[] pixels16;
    int[] pixelsRgb;
    int[] fadeColors = {16777215, 872415231, 1728053247, -1711276033, -855638017, -1};
    String[][] dialogLines2;
    boolean busy3;
    int boxWidth;
    int scrollMax = 160;
    int scrollStep = scrollMax / 4;
    boolean redrawNeeded = true;
    SpriteSet effectSprite;
    int listX;
    int listY;
    int listHeight;
    int listRowHeight;
    String[] labels;
    int archiveCount = 4;
    Date clockDate;
    Calendar calendar;
    int savedTime;
    int actionDelay;
    int lineSetIndex;
    int visibleItems = 8;
    SpriteSet effectSpriteA;
    SpriteSet arrowSprite;
    int mode;
    int scrollOffset;
    int charIndex2;
    int subState;
    int[][] categoryIndices;
    int[] itemCounts;
    Actor currentMenu;
    int counterA;
    int counterB;
    int[] extraValues;
    HeroStats[] allies;
    HeroStats enemyHero;
    HeroStats menuSecond;
    int animCounter;
    int cursorIndex;
    int activeColumn;
    int confirmFlag;
    boolean showMemory;
    int totalMem = 0;
    int freeMem = 0;
    int actualLoops;
    int boxHeight;
    int boxInnerHeight;
    boolean slideBack;
    boolean sliding;
    int waitFrames;
    boolean paused;
    int lastState;
    boolean fadeOutPhase;
    boolean inBattle;
    int actionType = 0;
    int targetX;
    int targetY;
    int anchorLongInit;
    int anchorGotoInit;
    int stage;
    int dialogOffsetY;
    int maxHp;
    int pendingMap = -1;
    int charIndex3;
    String currentMapTitle;
    boolean loadFlag;
    boolean hasSelection;
    int nextScreen = -1;
    int counterA2;
    int chapter2;
    int saveSlot;
    String[] fightLabels;
    int[] stateValues;
    int mapX;
    int[] saveData;
    String[] textLines;
    String[] classNames;
    short[] shortData;
    short[][] shortTables;
    short[][] itemData;
    int auxCounter;
    int lineIndex;
    int charIndex;
    String[][] itemDescriptions;
    Actor activeActor;
    Actor player;
    Actor partnerActor;
    int playerDir;
    int[] armorIds;
    int[] accessoryIds;
    int[] atkArray;
    int[] bootSlots;
    int[] bootIds;
    short[][] bagItems;
    Camera camera;
    Camera cameraTarget;
    Image backBuffer2;
    Graphics backBuffer;
    int currentMap;
    int animTick;
    boolean firstLoad;
    String[][] dialogPages;
    boolean isFading;
    int exitCode;
    Image hudImage;
    Image cpImage;
    boolean stageOne;
    boolean stageTwo;
    boolean stageThree;
    boolean musicEnabled;
    boolean loaded;
    int frameDelay2;
    boolean archivesLoaded;
    long lastAnimTime;
    boolean finished;
    final int configValue;
    int screenState;
    int delay;
    MainMIDlet midlet;
    boolean suspended;
    boolean running;
    final int screenWidth;
    final int screenHeight;
    boolean running2;
    boolean keyPending;
    int cancelKey;
    private int savedSetting;
    // 校验值，与 GuardTable.values 中对应项不一致时各方法直接返回
    public static int guardKey0 = 19475;
    public static int guardKey1 = 64562;
    public static int guardKey2 = 42297;
    public static int guardKey5 = 40866;
    public static int guardKey6 = 47551;
    public static int guardKey7 = 3072;

    void drawBackpack(Graphics g, boolean update) {
        if (guardKey6 == GuardTable.values[6]) {
        if (g == backBuffer) {
            drawBackground(g);

            effectSprite.paintFrame(g, screenWidth >> 1, screenHeight >> 1, 49);
            arrowSprite.paintFrame(g, 48, 170, activeColumn);
            effectSprite.paintFrame(g, 85, 168, 77 + activeColumn);
            int charX = 70;
            int charY = 60;
            int charSpacing = 24;
            drawText(g, charX, charY, "" + currentMenu.bodyHeight, 0);
            charY += charSpacing;
            drawText(g, charX, charY, "" + currentMenu.headOffset, 0);
            charY += charSpacing;
            drawText(g, charX, charY, "" + currentMenu.attackBase, 0);
            charY += charSpacing;
            drawText(g, charX, charY, "" + currentMenu.defenseBase, 0);

            //背包
            int rectX = 16;
            int rectY = 209;
            int rectWidth = screenWidth - 32;
            int rectHeight = 96;
            drawPanel(g, rectX, rectY, rectWidth, rectHeight);
            // Items are 17 pixels wide, and at most visibleItems of them are centred. With 8
            // visible items on a 240-pixel-wide screen, rectX is (240 - 136) / 2 = 52.
            rectX = screenWidth - (itemCounts[activeColumn] > visibleItems ? visibleItems : itemCounts[activeColumn]) * 17;
            rectX = rectX >> 1;
            rectY = 122;

            charX = 115;
            charY = 64;

            drawBevel(g, charX + 2, charY, 16, 16, 12353804, 16441775);
            drawBevel(g, charX + 43, charY + 37, 16, 16, 12353804, 16441775);
            drawBevel(g, charX + 78, charY + 77, 16, 16, 12353804, 16441775);
            drawBevel(g, charX + 88, charY + 22, 16, 16, 12353804, 16441775);
            drawBevel(g, charX + 62, charY + 2, 16, 16, 12353804, 16441775);
            // With nothing in this category, the worn equipment is shown as icons, along with a
            // notice, instead of the item list.
            if (itemCounts[activeColumn] <= 0) {
                effectSpriteA.paintFrame(g, charX + 2, charY, accessoryIds[activeColumn]);
                effectSpriteA.paintFrame(g, charX + 62, charY + 2, atkArray[activeColumn]);
                effectSpriteA.paintFrame(g, charX + 43, charY + 37, armorIds[activeColumn]);
                effectSpriteA.paintFrame(g, charX + 88, charY + 22, bootSlots[activeColumn]);
                effectSpriteA.paintFrame(g, charX + 78, charY + 77, bootIds[activeColumn]);
                g.setColor(0);
                g.drawString("无后备装备", screenWidth >> 1, 223, Graphics.HCENTER | Graphics.TOP);
            }
            effectSprite.paintFrame(g, screenWidth, screenHeight, 80);
            effectSprite.paintFrame(g, 0, screenHeight, 46);

        } else {
            g.drawImage(backBuffer2, 0, 0, 0);
        }

        // With update true, only the static layer is drawn into the back buffer. The list, cursor
        // and stat differences are drawn on each frame.
        if (update) {
            return;
        }

        int charX = 52;
        int charY = 75;
        int charSpacing = 24;
        if (itemCounts[activeColumn] > 0) {
            int rectX = screenWidth - (itemCounts[activeColumn] > visibleItems ? visibleItems : itemCounts[activeColumn]) * 17;
            rectX = rectX >> 1;
            int rectY = 182;

            // cx starts at -scrollOffset, so scrollOffset is zero or negative. The slot on screen
            // is cc = cx + scrollOffset, and the loop stops after visibleItems slots.
            for (int cx = -scrollOffset; cx < itemCounts[activeColumn]; cx++) {

                if (cx >= (-scrollOffset + visibleItems)) {
                    break;
                }
                int cc = cx + scrollOffset;

                int iid = bagItems[0][categoryIndices[activeColumn][cx]];
                // Frame 68 is drawn when faceDir reaches the item's field 9, and frame 69
                // otherwise. Either way the frame goes under the item icon.
                if (currentMenu.faceDir >= itemData[iid][9]) {
                    effectSpriteA.paintFrame(g, rectX + cc * 17, rectY, 68);
                } else {
                    effectSpriteA.paintFrame(g, rectX + cc * 17, rectY, 69);
                }
                effectSpriteA.paintFrame(g, rectX + cc * 17, rectY, iid);
            }
            if (itemCounts[activeColumn] > visibleItems) {
                g.setColor(0x00ff00);
                if (scrollOffset < 0)
                    effectSprite.paintFrame(g, 16, rectY + 9, 75);
                if (visibleItems - scrollOffset < itemCounts[activeColumn])
                    effectSprite.paintFrame(g, screenWidth - 16, rectY + 9, 76);
            }

            int iid = bagItems[0][categoryIndices[activeColumn][charIndex2]];
            g.setColor(0);
            for (int i = 0; i < itemDescriptions[iid].length; i++) {
                g.drawString(itemDescriptions[iid][i], 26, 223 + i * 20, 0);
            }
            drawCursor(g, rectX + (charIndex2 + scrollOffset) * 17, rectY, 17, 17, true);

            charX = 90;
            charY = 60;

            // The item is compared with whatever is worn in the same slot, picked by item type.
            // Types 0 and 1 both compare against the accessory slot.
            int j2 = accessoryIds[activeColumn];
            if (itemData[iid][0] == 2) {
                j2 = atkArray[activeColumn];
            } else if (itemData[iid][0] == 3) {
                j2 = armorIds[activeColumn];
            } else if (itemData[iid][0] == 4) {
                j2 = bootSlots[activeColumn];
            } else if (itemData[iid][0] == 5) {
                j2 = bootIds[activeColumn];
            }

            //属性
            int j1 = itemData[iid][1] - itemData[j2][1];
            if (j1 < 0)
                drawText(g, charX, charY, "" + j1, 0);
            else if (j1 > 0)
                drawText(g, charX, charY, "+" + j1, 0);
            else
                drawText(g, charX, charY, "+0", 0);
            charY += charSpacing;

            j1 = itemData[iid][2] - itemData[j2][2];
            if (j1 < 0)
                drawText(g, charX, charY, "" + j1, 0);
            else if (j1 > 0)
                drawText(g, charX, charY, "+" + j1, 0);
            else
                drawText(g, charX, charY, "+0", 0);
            charY += charSpacing;

            j1 = itemData[iid][4] - itemData[j2][4];
            if (j1 < 0)
                drawText(g, charX, charY, "" + j1, 0);
            else if (j1 > 0)
                drawText(g, charX, charY, "+" + j1, 0);
            else
                drawText(g, charX, charY, "+0", 0);
            charY += charSpacing;

            j1 = itemData[iid][3] - itemData[j2][3];
            if (j1 < 0)
                drawText(g, charX, charY, "" + j1, 0);
            else if (j1 > 0)
                drawText(g, charX, charY, "+" + j1, 0);
            else
                drawText(g, charX, charY, "+0", 0);


            charX = 115;
            charY = 64;


            effectSpriteA.paintFrame(g, charX + 2, charY, accessoryIds[activeColumn]);
            if (itemData[iid][0] == 0 || itemData[iid][0] == 1)
                drawBevel(g, charX + 2, charY, 16, 16, 16441775, 12353804);

            effectSpriteA.paintFrame(g, charX + 62, charY + 2, atkArray[activeColumn]);
            if (itemData[iid][0] == 2)
                drawBevel(g, charX + 62, charY + 2, 16, 16, 16441775, 12353804);

            effectSpriteA.paintFrame(g, charX + 43, charY + 37, armorIds[activeColumn]);
            if (itemData[iid][0] == 3)
                drawBevel(g, charX + 43, charY + 37, 16, 16, 16441775, 12353804);

            effectSpriteA.paintFrame(g, charX + 88, charY + 22, bootSlots[activeColumn]);
            if (itemData[iid][0] == 4)
                drawBevel(g, charX + 88, charY + 22, 16, 16, 16441775, 12353804);

            effectSpriteA.paintFrame(g, charX + 78, charY + 77, bootIds[activeColumn]);
            if (itemData[iid][0] == 5)
                drawBevel(g, charX + 78, charY + 77, 16, 16, 16441775, 12353804);
        }
        }
    }

    void drawSelectFrame(Graphics g) {
        if (guardKey5 != GuardTable.values[5]) {
        return;
    }
        drawBackground(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        int x = 16;
        int y = 42;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16755821);
        g.fillRoundRect(x + 74 * confirmFlag - 1, y - 1, 64, 63, 10, 10);
        g.setColor(16615467);
        g.fillRoundRect(x + 74 * confirmFlag, y, 62, 61, 10, 10);
        effectSprite.paintFrame(g, screenWidth >> 1, screenHeight >> 1, 44);
        effectSprite.paintFrame(g, screenWidth, screenHeight, 80);
        effectSprite.paintFrame(g, 0, screenHeight, 43);
    }

    void drawTabFrame(Graphics g) {
        if (guardKey5 != GuardTable.values[5]) {
        return;
    }
        drawBackground(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        int x = 10;
        int y = 35;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16755821);
        g.fillRoundRect(x + 56 * activeColumn - 1, y - 1, 46, 58, 10, 10);
        g.setColor(16615467);
        g.fillRoundRect(x + 56 * activeColumn, y, 44, 56, 10, 10);
        arrowSprite.paintFrame(g, 33, 65, 0);
        effectSprite.paintFrame(g, 33, 81, 77);
        arrowSprite.paintFrame(g, 89, 65, 1);
        effectSprite.paintFrame(g, 89, 81, 78);
        effectSprite.paintFrame(g, screenWidth, screenHeight, 80);
        effectSprite.paintFrame(g, 0, screenHeight, 43);
    }

    void drawScrollingText(Graphics g, int color, String[] lines, int x, int y, int lineHeight) {
        if (guardKey0 != GuardTable.values[0]) {
        return;
    }
        if (!suspended) {
            charIndex++;
            // The reveal counter goes one past the line length, so the whole line has shown before
            // the next line starts. On the last line the counter is stepped back, so it stays at
            // full length for good.
            if (charIndex == lines[lineIndex].length() + 1) {
                if (lineIndex == lines.length - 1) {
                    charIndex--;
                } else {
                    charIndex = 0;
                    lineIndex++;
                }
            }
        }

        g.setColor(color);
        for (int i = 0; i < lines.length; i++) {
            if (i < lineIndex) {
                g.drawString(lines[i], x + 1, y + i * lineHeight, 0);
            } else if (i == lineIndex) {
                // Only the current line is drawn in part. Earlier lines are drawn whole and later
                // lines are not drawn yet.
                g.drawSubstring(lines[i], 0, charIndex, x + 1, y + i * lineHeight, 0);
            }
        }
    }

    //游戏主循环
    public void run() {
            if (guardKey2 != GuardTable.values[2]) {
                return;
            }

        while (running) {
            long startTime = System.currentTimeMillis();
            animTick++;
            if (keyPending) {
                dispatchKey(cancelKey);
            }
            if (!suspended) {
                if (paused) {
                    updateState();
                } else if (dialogLines2 != null) {
                    updateScroll();
                } else if (screenState == 0) {
                    updateIntro();
                } else if (screenState == 6) {
                    updateFade();
                } else if (screenState == 12) {
                    running = false;
                } else if (screenState == 9) {
                    moveToTarget();
                } else if (screenState == 7) {
                    runGame();
                } else if (screenState == 8) {
                    updateFight();
                }
            }
            if (running2) {
                resetAction();
                keyPending = false;
                running2 = false;
            }
            if (!suspended && !paused) {
                updateMusic();
            }
            repaint();
            serviceRepaints();
            // Each frame sleeps only for what remains of the frame budget, and only half of delay
            // while paused, so the fade runs at twice the frame rate. If a frame already took
            // longer than the budget, l is zero or negative and the loop continues without
            // sleeping.
            long l = paused ? delay / 2 - (System.currentTimeMillis() - startTime) : delay - (System.currentTimeMillis() - startTime);
            if (l > 0) {
                try {
                    Thread.sleep(l);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            // With showMemory set, a GC is forced every frame before memory is measured. The frame
            // time recorded here includes the sleep.
            if (showMemory) {
                System.gc();
                totalMem = (int) Runtime.getRuntime().totalMemory();
                freeMem = (int) Runtime.getRuntime().freeMemory();
                actualLoops = (int) (System.currentTimeMillis() - startTime);
            }
        }
        // The loop ends when screenState reaches 12 or running is cleared elsewhere. Music stops
        // before the MIDlet quits.
        stopSong();
        midlet.quit();
    }

    //更新文字动画
    void updateScroll() {
        if (guardKey7 != GuardTable.values[7]) {
            return;
        }
        if (redrawNeeded) {
            if (boxWidth == scrollMax) {
                if (actionDelay != 0) {
                    actionDelay--;
                    if (actionDelay == 0) {
                        handleSoftKey(53);
                    }
                }
                if (sliding) {
                    if (slideBack) {
                        // The page index moves on only once the box has fully shrunk. The height
                        // target is then recomputed from the new page: 18 per line plus 10, so a
                        // three-line page is 64.
                        if (boxHeight == 0) {
                            slideBack = false;
                            lineSetIndex++;
                            boxInnerHeight = dialogLines2[lineSetIndex].length * 18 + 10;
                        }
                        // Height moves by half the target each frame and is clamped, so opening or
                        // closing takes about two frames.
                        boxHeight -= boxInnerHeight / 2;
                        boxHeight = boxHeight < 0 ? 0 : boxHeight;
                    } else {
                        // sliding clears one frame after the height reaches its target, so
                        // handleSoftKey still refuses input on the frame when the height arrives.
                        if (boxHeight == boxInnerHeight) {
                            sliding = false;
                        }
                        boxHeight += boxInnerHeight / 2;
                        boxHeight = boxHeight > boxInnerHeight ? boxInnerHeight : boxHeight;
                    }
                }
            } else {
                boxWidth += scrollStep;
                boxWidth = boxWidth > scrollMax ? scrollMax : boxWidth;
            }
        } else {
            // Once the box has fully closed, the dialog is dropped and the fight outcome decides
            // the next mode. If every ally is dead, the mode switches to 7.
            if (boxWidth == 0) {
                if (screenState == 8) {
                    if (busy3) {
                        dialogLines2 = null;
                        redrawNeeded = true;
                        saveSlot = 0;
                        exitCode = 4;
                        switchMode(1);
                    } else if (counterA2 == 0 && chapter2 == 0) {
                        boolean t = true;
                        // t stays true only when no ally is alive.
                        for (int i = allies.length - 1; i >= 0; i--) {
                            if (!allies[i].dead) {
                                t = false;
                                break;
                            }
                        }
                        if (t) {
                            switchMode(7);
                        }
                    } else {
                        if (counterA2 != 0) {
                            activeColumn = 0;
                            currentMenu = player;
                        } else {
                            activeColumn = 1;
                            currentMenu = partnerActor;
                        }
                        resetSelection();
                        switchMode(2);
                    }

                }

                dialogLines2 = null;
                redrawNeeded = true;
                sliding = false;

            }
            boxWidth -= scrollStep;
            boxWidth = boxWidth < 0 ? 0 : boxWidth;
        }
    }

    void handleSoftKey(int keyCode) {
        if (guardKey1 != GuardTable.values[1]) {
            return;
        }
        // Dialog input is taken only once the box has fully opened in both width and height, and
        // only from key code 53 or -5. This keeps a key press from skipping the open animation.
        if (sliding || boxHeight != boxInnerHeight || boxWidth != scrollMax || (keyCode != 53 && keyCode != -5)) {
            return;
        }
        // On the last page the box starts closing. On any other page it first shrinks, then moves
        // on to the next line set.
        if (lineSetIndex == dialogLines2.length - 1) {
            redrawNeeded = false;
            actionDelay = 0;
        } else {
            sliding = true;
            slideBack = true;
        }
    }

    //更新状态
    void updateState() {
        if (guardKey5 != GuardTable.values[5]) {
            return;
        }
        int time = 0;
        try {
        // Phase 15 with fadeOutPhase set marks the midpoint of a transition. State is reset and
        // screenState takes lastState here, before the fade-in half begins.
        if (phase == 15 && fadeOutPhase) {
            scrollOffset = charIndex2 = animCounter = cursorIndex = 0;
            tileData = null;
            if (lastState == 0) {
                if (stageOne) {
                    stageOne = false;
                    stageTwo = true;
                } else if (stageTwo) {
                    stageTwo = false;
                    stageThree = true;
                } else if (stageThree) {
                    stageThree = false;
                    musicEnabled = true;
                } else if (musicEnabled) {
                    finished = true;
                }
            } else if (lastState == 2) {
                scrollOffset = charIndex2 = subState = 0;
                if (screenState == 8) {
                    applyFightResult();
                    subState = 1;
                }
            } else if (lastState == 5) {
                counterA = counterB = 0;
            } else if (lastState == 7) {
                if (screenState == 7) {
                    if (firstLoad) {
                        charIndex3++;
                        firstLoad = false;
                        currentMapTitle = null;
                        dialogPages = null;
                    } else if (pendingMap != -1 && currentMap != pendingMap) {
                        isFading = true;
                        currentMap = pendingMap;
                        pendingMap = -1;
                        loadLevel();

                    } else if (inBattle && actionType != 4) {
                        hasSelection = false;
                    } else {
                        hasSelection = true;
                    }
                    if (stage == 44) {
                        player.init(0, 0, 0, playerDir, 4, 0, player.facing, 1, player.pixelX / 16, player.pixelY / 16);
                    }
                } else if (screenState == 8) {
                    applyFightResult();
                }
                activeActor = player;
                player.centerCamera(player.pixelX, player.pixelY);
                if (actionType != 4) {
                    // These chained assignments line up the anchor, the target and both cameras on
                    // the player's offset in one step. Action type 4 is skipped so the camera set
                    // up for that action is left as it is.
                    anchorLongInit = targetX = cameraTarget.offsetX = camera.offsetX = player.offsetX;
                    anchorGotoInit = targetY = cameraTarget.offsetY = camera.offsetY = player.offsetY;
                }
                dialogOffsetY = -30;
                maxHp = -40;
            } else if (lastState == 8 && screenState == 7) {
                player.partner.startFight();
            }
            if (actionType == 4) {
                waitFrames--;
                if (waitFrames <= 0) {
                    waitFrames = 0;
                    finishAction();
                    sortActorsByY();
                }
            }
            // During action type 4, screenState stays put until waitFrames counts down to zero, so
            // the fade holds at its midpoint until the action finishes.
            if (actionType != 4 || waitFrames == 0) {
                screenState = lastState;
                drawState(backBuffer, lastState);
                fadeOutPhase = false;
            }
            time = 1;
        } else if (phase == 30) {
            tileData = null;
            paused = false;
            animTick = 0;
        }

            int tmp;
            time = 2;
            if (fadeOutPhase) {
                if (phase < 15) {
                    phase += 5;
                }
                tmp = phase;
            } else {
                if (phase < 30) {
                    phase += 5;
                }
                // When not fading out, the level counts down, 30 - phase, as phase climbs toward
                // 30 in steps of 5. When fading out, tmp equals phase and stops once it reaches
                // 15.
                tmp = 30 - phase;
            }
            if (MainMIDlet.useShortPixels) {
                int count = pixels16.length;
                // The fade level goes in the top four bits of each 16-bit pixel, and the low
                // twelve bits stay 0xFFF. tmp runs from 0 to 30, so a level of 15 gives (15 << 12)
                // | 0xFFF. Above 15 the value runs past the sign bit and wraps when cast to short.
                int value = (tmp << 12) | 0xFFF;
                for (int i = 0; i < count; i++) {
                    pixels16[i] = (short) value;
                }
            } else {
                for (int i = 0; i < pixelsRgb.length; i++) {
                    // tmp / 3 maps the range 0..30 onto fadeColors. tmp = 30 gives index 10, but
                    // fadeColors has only six entries (0..5), so any tmp of 18 or more throws
                    // here. The catch below then swallows it and reports time == 2.
                    pixelsRgb[i] = fadeColors[tmp / 3];
                }
            }
            time = 3;
            if (!paused) {
                if (lastState == 2) {
                    drawScreen(backBuffer, true);
                } else if (lastState == 10) {
                    drawItemPanel(backBuffer, true);
                    if (mode == 1) {
                        if (MainMIDlet.useShortPixels) {
                            int count = pixels16.length;
                            int value = (2 << 12) | 0x000;
                            for (int i = 0; i < count; i++) {
                                pixels16[i] = (short) value;
                            }
                        } else {
                            for (int i = 0; i < pixelsRgb.length; i++) {
                                pixelsRgb[i] = 0x66000000;
                            }
                        }
                    }
                } else if (lastState == 15) {
                    drawBackpack(backBuffer, true);
                } else if (lastState == 3 || lastState == 4) {
                    drawScrollList(backBuffer, listX, listY, listHeight, listRowHeight, fightLabels, true);
                } else if (lastState == 5) {
                    drawShop(backBuffer, true);
                } else if (lastState == 8) {
                    drawFight(backBuffer, true);
                }
            }
        } catch (Exception e) {
            System.out.println("runScreenActionErro=" + time);
        }
    }

    //战斗结束后
    void applyFightResult() {
        if (guardKey1 != GuardTable.values[1]) {
            return;
        }
        int time = 0;
        try {

        player.partner.removed = true;
        player.partner.clearTarget(player.partner.pixelX / 16, player.partner.pixelY / 16);
        player.clearTarget(player.pixelX / 16, player.pixelY / 16);
        player.setAction(player.lastFacing);
        // The player snaps to the tile grid. The tile is 16 pixels, and the anchor sits 8 pixels
        // in from the left and 12 pixels down. For example, pixelX 37 becomes 2 * 16 + 8 = 40.
        player.pixelX = player.pixelX / 16 * 16 + 8;
        player.pixelY = player.pixelY / 16 * 16 + 12;
        player.setTarget(player.pixelX / 16, player.pixelY / 16);

        time = 1;
        if (player.partner.typeCode == 18) {
            nextScreen = 129;
        } else if (player.partner.typeCode == 23) {
            player.partner.removed = false;
            player.partner.kind = 3;
            nextScreen = 83;
        } else if (player.partner.typeCode == 24) {
            player.partner.removed = false;
            player.partner.kind = 3;
            nextScreen = 90;
        } else if (player.partner.typeCode == 28) {
            nextScreen = 108;
            triggerEvent(14, true);
            sortActorsByY();
        } else if (player.partner.typeCode == 29) {
            nextScreen = 110;
            triggerEvent(15, true);
            sortActorsByY();
        } else if (player.partner.typeCode == 30) {
            nextScreen = 112;
        } else if (player.partner.typeCode == 34) {
            nextScreen = 127;
        } else if (player.partner.typeCode == 33) {
            nextScreen = 128;
        }
        // The partner reference is cleared only after its typeCode has chosen the next screen,
        // because every branch above reads it.
        player.partner = null;

        // HP and MP carry back from the fight, with a floor of 1, so the player never leaves a
        // fight with zero or negative attackValue.
        player.attackValue = enemyHero.hp;
        player.defenseValue = enemyHero.mp;
        if (mode == 1) {
            partnerActor.attackValue = menuSecond.hp;
            partnerActor.defenseValue = menuSecond.mp;
            if (partnerActor.attackValue <= 0) {
                partnerActor.attackValue = 1;
            }
            menuSecond.dead = false;
        }
        time = 2;
        if (player.attackValue <= 0) {
            player.attackValue = 1;
        }
        enemyHero.dead = false;
        } catch (Exception e) {
            System.out.println("outFightSetValueerro=" + time);
        }
    }

    //更新开场画面
    void updateIntro() {
        if (guardKey0 != GuardTable.values[0]) {
            return;
        }
        if (!loaded) {
            return;
        }
        if (stageOne) {
            if (hudImage == null) {
                hudImage = MainMIDlet.loadImage("sp.png");
                // The base record holds two ints. Element 1 goes to mapX and element 0 goes to
                // savedSetting.
                saveData = MainMIDlet.parseInts(MainMIDlet.readRecord("GCJZNLS"), 2);
                mapX = saveData[1];
                savedSetting = saveData[0];
            }
            // The intro stage moves on only after the image has loaded and frameDelay2
            // milliseconds have passed.
            if (System.currentTimeMillis() - lastAnimTime > frameDelay2 && hudImage != null) {
                switchMode(screenState);
                lastAnimTime = System.currentTimeMillis();
            }
        } else if (stageTwo) {
            if (cpImage == null) {
                cpImage = MainMIDlet.loadImage("cp.png");
            }
            if (System.currentTimeMillis() - lastAnimTime > frameDelay2 && cpImage != null) {
                switchMode(screenState);
                lastAnimTime = System.currentTimeMillis();
            }
        } else if (stageThree) {
            if (!archivesLoaded) {
                // Archive slot 0 is skipped. Each slot i fills two label rows, i*2 for the title
                // and i*2+1 for the three padded numbers. A record whose first value is 0 counts
                // as empty and gets blank labels.
                for (int i = 1; i < archiveCount; i++) {
                    int[] t = MainMIDlet.parseInts(MainMIDlet.readRecord("GCJZNLS" + i), 6);
                    if (t[0] != 0) {
                        labels[i * 2] = "<存档" + t[5] + ">" + classNames[t[1]];
                        clockDate.setTime(savedTime);
                        calendar.setTime(clockDate);
                        labels[i * 2 + 1] = padTwoDigits(t[2]) + "/" + padTwoDigits(t[3]) + "/" + padTwoDigits(t[4]);
                    } else {
                        labels[i * 2] = labels[i * 2 + 1] = "";
                    }
                }
                loadMenu();
            }
            // The menu opens only after the archives have loaded and frameDelay2 has passed since
            // lastAnimTime.
            if (System.currentTimeMillis() - lastAnimTime > frameDelay2 && archivesLoaded) {
                switchMode(screenState);
            }
        } else if (!finished) {
            effectSprite.advance();
        }

    }
}
