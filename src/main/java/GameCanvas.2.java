import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

class GameCanvas extends FullCanvas implements Runnable {

    int[] layoutValues = {170, 202, 150, 212, 190, 192};
    short[] startData;
    short[][] monsterLayouts;
    int loadedMapId = -1;
    int loadedValueMapId = -1;
    int loadedFightMapId = -1;
    AnimationPlayer effectSpriteC;
    String[][] dialogLines2;
    boolean busy3;
    boolean redrawNeeded = true;
    Image[] gameImages;
    AnimationPlayer effectSprite;
    String[] textLines;
    int actionDelay;
    int stepSize = 8;
    AnimationPlayer effectSpriteA;
    AnimationPlayer arrowSprite;
    int mode;
    int[][] categoryIndices;
    int[] itemCounts;
    int stepCount;
    short[][] tileFlags;
    int panelLeft;
    int panelTop;
    int listLeft;
    int listTop;
    int infoLeft;
    int infoTop;
    Fighter[] allies;
    Fighter[] enemies;
    int menuIndex;
    short[] iconData;
    MapCharacter[] actorById;
    String[] descriptions;
    int scrollOffset;
    int cursor;
    boolean paused;
    boolean inBattle;
    int tick;
    int menuState;
    short[][] actionScript;
    short[][] eventData;
    short[] eventState;
    int dialogOffsetY;
    int fightChapterNum;
    String currentMapTitle;
    boolean keyLocked;
    boolean hasSelection;
    int nextScreen = -1;
    String[][] damageText;
    int levelCount = 35;
    String[][] damageLabels;
    short[][][] skillTable2;
    short[][] frameTable;
    int timer;
    short[][] groupTable;
    boolean loadPending;
    int saveSlot;
    int[] levels;
    String[][] menuItems;
    String dialogTitle;
    int scrollY;
    int[] saveData;
    String[] dataNames;
    String[] bossNames;
    String[] skillNames;
    String[] dialogTexts;
    short[][] mapInfo;
    short[][] walkableTiles;
    short[][] encounters;
    short[][] bonusTable;
    short[][] dropTable;
    short[] levelGoal;
    short[][] skillTable;
    short[][] itemTable;
    short[][] mapLayer;
    short[][] itemStats;
    int scrollX;
    int chapter;
    String[][][][] textPages;
    int[][][] glyphIndex;
    String[][] itemDescriptions;
    MapCharacter activeActor;
    MapCharacter[] actors;
    int[][] actorIndices;
    int actorCount;
    int actorCount2;
    MapCharacter player;
    MapCharacter partnerActor;
    short[][] startPoints;
    int encounterMap;
    int encounterIndex;
    int encounterType;
    int playerDirection;
    int partnerX;
    int partnerY;
    int partnerDirection;
    int partnerFacing;
    int silver;
    int[] armorIds;
    int[] accessoryIds;
    int[] atkArray;
    int[] bootSlots;
    int[] bootIds;
    int[] dxArray;
    int[] dpArray;
    int[] atkLevels;
    int[] cArray;
    int[] exp;
    short[][] bagItems;
    TileMapRenderer camera;
    TileMapRenderer cameraTarget;
    byte[][] walkMask;
    TileMapRenderer backdrop;
    TileMapRenderer fightMapRenderer;
    short[][] spriteImageData;
    short[][][] spriteFrameSets;
    short[][][] spriteHitData;
    Image[] spriteImages;
    int currentMap;
    boolean firstLoad;
    String[][] dialogPages;
    boolean isFading;
    Image bannerImage;
    Image hudImage;
    Image cpImage;
    boolean dirty;
    boolean busy;
    int[][] blockedTiles;
    static Font font;
    final int centerX;
    final int centerY;
    final int lineHeight;
    final int fontHeight;
    final int margin;
    int state;
    MainMIDlet midlet;
    final int screenWidth;
    final int screenHeight;
    int cancelKey;
    public static int bagKey = 19475;
    public static int actionKey = 64562;
    public static int checkKey6 = 47551;

    void loadLevel() {
        // Runs only when checkKey6 matches SplashCanvas.table[6]; otherwise the whole load is
        // skipped and every map, actor and camera field keeps its previous value.
        if (checkKey6 != SplashCanvas.table[6]) {
            return;
        }
        // The step value is overwritten as loading proceeds; if any exception escapes, the last
        // value reached is printed, so it marks how far the load got before failing.
        int step = 0;
        try {
            isFading = true;
            stopSong();
            System.gc();
            keyReleased(cancelKey);
            int i1, i2, i3, i4, i5, i6, i7;
            //------如果需要，重新载入游戏图片及各种数据------//
            if (dirty) {
                // Old images are released and the heap is collected before the sprite sheet is
                // loaded, which lowers peak memory on small heaps.
                gameImages[2] = gameImages[1] = gameImages[0] = null;
                cpImage = hudImage = bannerImage = null;
                effectSprite = null;
                System.gc();
                spriteImages = MainMIDlet.loadImages("/gameImg", 0, 0);
                levelCount = 35;
                step = 1000;
                loadGameData();
                damageLabels = GameStrings.triTable;
                menuItems = GameStrings.menuItems;
                descriptions = GameStrings.descriptions;
                dataNames = GameStrings.dataNames;
                bossNames = GameStrings.bossNames;
                skillNames = GameStrings.skillNames;
                dialogTexts = GameStrings.dialogTexts;
                step = 11000;
                // 保存任务的初始状态
                eventState = new short[eventData.length];
                for (i1 = 0; i1 < eventState.length; i1++) {
                    eventState[i1] = eventData[i1][1];
                }
                textPages = new String[mapLayer[0].length][][][];
                glyphIndex = new int[mapLayer[0].length][][];
                itemDescriptions = new String[bossNames.length][];
                // Builds item text from the name plus any HP or MP restore amounts, joined with
                // "/", and wraps it to 170 px.
                for (int skillIndex = itemDescriptions.length - 1; skillIndex > -1; skillIndex--) {
                    String skillDesc = "" + skillNames[skillIndex];
                    if (itemStats[skillIndex][5] > 0) {
                        if (!skillDesc.equals("")) {
                            skillDesc += "/";
                        }
                        skillDesc += "恢复生命值" + itemStats[skillIndex][5];
                    }
                    if (itemStats[skillIndex][6] > 0) {
                        if (!skillDesc.equals("")) {
                            skillDesc += "/";
                        }
                        skillDesc += "恢复内力值" + itemStats[skillIndex][6];
                    }
                    itemDescriptions[skillIndex] = MainMIDlet.wrapText(skillDesc, 170, 0, font);
                }
                step = 2;

                categoryIndices = new int[3][66];
                atkArray = new int[2];
                bootSlots = new int[2];
                armorIds = new int[2];
                accessoryIds = new int[2];
                bootIds = new int[2];
                dxArray = new int[2];
                dpArray = new int[2];
                atkLevels = new int[2];
                cArray = new int[2];
                exp = new int[2];

                itemCounts = new int[2];

                try {
                    for (i1 = 0; i1 < mapLayer[7].length; i1++) {
                        textPages[i1] = MainMIDlet.splitPages(dataNames[mapLayer[7][i1]], 192);
                        glyphIndex[i1] = new int[textPages[i1].length][];
                        for (i2 = 0; i2 < glyphIndex[i1].length; i2++) {
                            glyphIndex[i1][i2] = new int[textPages[i1][i2].length];
                            for (i3 = 0; i3 < glyphIndex[i1][i2].length; i3++) {
                                // 每行首字符为编号（'A' 起算），其余为文字
                                glyphIndex[i1][i2][i3] = textPages[i1][i2][i3][0].charAt(0) - 65;
                                textPages[i1][i2][i3][0] = textPages[i1][i2][i3][0].substring(1);
                            }
                        }
                    }
                } catch (Exception error) {
                    System.out.println("任务对话初始化错误");
                }

                damageText = new String[2][8];
                for (i1 = 0; i1 < 2; i1++) {
                    // Column count is skillTable2[i].length + 1, which must not exceed 8; row 0 is
                    // left as empty strings.
                    for (i2 = 0; i2 < skillTable2[i1].length + 1; i2++) {
                        if (i1 == 0) {
                            damageText[i1][i2] = "";
                        } else {
                            damageText[i1][i2] = damageLabels[i1][i2];
                        }
                    }
                }
                levels = new int[2];
            }

            partnerY = 0;
            partnerX = 0;
            step = 1;
            // 存档中可变长度数据的起始位置
            int width = 45;
            // 新游戏：载入初始数据
            if (busy) {
                currentMap = startPoints[0][0];
                encounterMap = startPoints[0][1];
                encounterIndex = startPoints[0][2];
                encounterType = startPoints[0][3];
                playerDirection = 1;
                partnerFacing = 1;
                blockedTiles = null;
                atkArray[0] = startData[0];
                bootSlots[0] = startData[1];
                accessoryIds[0] = startData[2];
                armorIds[0] = startData[3];
                bootIds[0] = startData[4];
                atkArray[1] = startData[5];
                bootSlots[1] = startData[6];
                accessoryIds[1] = startData[7];
                armorIds[1] = startData[8];
                bootIds[1] = startData[9];
                stepCount = 0;
                dxArray[1] = dxArray[0] = dpArray[1] = dpArray[0] = atkLevels[1] = atkLevels[0] = cArray[1] = cArray[0] = exp[1] = exp[0] = itemCounts[0] = itemCounts[1] = 0;
                levels[0] = levels[1] = 0;
                silver = startData[10];
                for (i1 = 0; i1 < actionScript.length; i1++) {
                    actionScript[i1][5] = 0;
                }
                for (i1 = 0; i1 < eventState.length; i1++) {
                    eventData[i1][1] = eventState[i1];
                }
                firstLoad = true;

                dialogPages = null;
                currentMapTitle = dataNames[0];
                chapter = 0;
                step = 111111111;
                //读取存档
                if (loadPending) {
                    // The first decode reads a single int, the stored length; the second reads
                    // that many ints, so saveData[0] holds the length of the saved record.
                    saveData = MainMIDlet.decodeInts(MainMIDlet.loadRecord("GCJZNLS" + saveSlot), 1);
                    saveData = MainMIDlet.decodeInts(MainMIDlet.loadRecord("GCJZNLS" + saveSlot), saveData[0]);

                    saveSlot = 0;
                    step = 122222;
                    firstLoad = false;
                    currentMap = saveData[1];
                    silver = saveData[9];
                    chapter = saveData[10];

                    mode = saveData[11];
                    encounterMap = saveData[12];
                    encounterIndex = saveData[13];
                    encounterType = saveData[14];
                    dxArray[0] = saveData[18];
                    dpArray[0] = saveData[19];
                    atkLevels[0] = saveData[20];
                    cArray[0] = saveData[21];
                    exp[0] = saveData[22];
                    armorIds[0] = saveData[23];
                    accessoryIds[0] = saveData[24];
                    bootIds[0] = saveData[25];

                    partnerX = saveData[26];
                    partnerY = saveData[27];
                    partnerDirection = saveData[28];
                    dxArray[1] = saveData[32];
                    dpArray[1] = saveData[33];
                    atkLevels[1] = saveData[34];
                    cArray[1] = saveData[35];
                    exp[1] = saveData[36];
                    armorIds[1] = saveData[37];
                    accessoryIds[1] = saveData[38];
                    bootIds[1] = saveData[39];
                    atkArray[0] = saveData[40];
                    bootSlots[0] = saveData[41];
                    atkArray[1] = saveData[42];
                    bootSlots[1] = saveData[43];
                    levels[0] = saveData[44];
                    levels[1] = saveData[45];

                    step = 1444444444;

                    // Variable-length data starts after index 45; the pre-increment reads index 46
                    // first. Each block is a count followed by its items, so the read order must
                    // match the order the save was written in.
                    i3 = saveData[++width];
                    if (i3 == 0) {
                        bagItems = null;
                    } else {
                        // Bag items are saved as two parallel rows of equal length, first all of
                        // row 0 and then all of row 1; a stored count of 0 means the bag is empty
                        // and leaves bagItems null.
                        bagItems = new short[2][i3];
                        for (i1 = 0; i1 < 2; i1++) {
                            for (i2 = 0; i2 < i3; i2++) {
                                bagItems[i1][i2] = (short) saveData[++width];
                            }
                        }
                    }
                    step = 1555555555;
                    i3 = saveData[++width];
                    if (i3 == 0) {
                        blockedTiles = null;
                    } else {
                        blockedTiles = new int[2][i3];
                        for (i1 = 0; i1 < 2; i1++) {
                            for (i2 = 0; i2 < blockedTiles[0].length; i2++) {
                                // Each value is narrowed to byte before it is stored in the int
                                // array, so only values in -128..127 survive a reload.
                                blockedTiles[i1][i2] = (byte) saveData[++width];
                            }
                        }
                    }
                    step = 1666666666;
                    // These loops run over the lengths of the current actionScript and eventData
                    // tables, not over counts stored in the save, so a save from tables of a
                    // different size reads the wrong offsets.
                    for (i1 = 0; i1 < actionScript.length; i1++) {
                        actionScript[i1][5] = (short) saveData[++width];
                    }
                    for (i1 = 0; i1 < eventData.length; i1++) {
                        eventData[i1][1] = (short) saveData[++width];
                    }
                }
                busy = false;
            }
            step = 2;
            allies = null;
            enemies = null;
            Image mapImage = null;
            byte mapValues[][] = null;
            byte mapValuesTop[][] = null;
            byte fightValues[][] = null;
            byte fightValuesTop[][] = null;
            step = 21111;
            actorById = new MapCharacter[29];
            step = 2222;

            //------地图未改变时沿用已载入的图片和配置------//
            if (camera != null) {
                // Reuse is decided separately for the tile sheet, the map values and the fight
                // map, so moving between maps that share an image or a layout skips reloading that
                // part.
                if (loadedMapId == mapInfo[currentMap][0]) {
                    mapImage = camera.tileSheet;
                }
                step = 2333;

                if (loadedValueMapId == mapInfo[currentMap][1]) {
                    mapValues = camera.mapData;
                    mapValuesTop = cameraTarget.mapData;
                }
                //战斗地图
                if (backdrop != null && mapInfo[currentMap][2] == loadedFightMapId) {
                    fightValues = backdrop.mapData;
                    fightValuesTop = fightMapRenderer.mapData;
                }
            }

            step = 3;
            dialogTitle = "";
            dialogLines2 = null;
            // The renderers are cleared only after their images and arrays are held in locals
            // above; clearing them earlier would drop the data meant for reuse and force a reload.
            fightMapRenderer = null;
            backdrop = null;
            cameraTarget = null;
            camera = null;
            walkMask = null;
            actors = null;
            activeActor = null;
            hasSelection = true;
            redrawNeeded = true;
            inBattle = false;
            busy3 = false;
            dialogOffsetY = -30;
            fightChapterNum = -40;
            nextScreen = -1;
            actionDelay = 0;
            System.gc();
            step = 4;
            //------如果地图图片为空，读取地图图片------//
            if (mapImage == null) {
                mapImage = MainMIDlet.loadImages("/mapImg" + mapInfo[currentMap][0], 0, 0)[0];
                loadedMapId = mapInfo[currentMap][0];
            }
            step = 411;
            //------如果地图配置文件为空，读取地图配置文件------//
            if (mapValues == null) {
                mapValues = MainMIDlet.loadBytes("/mapValue" + mapInfo[currentMap][1], 0);
                mapValuesTop = MainMIDlet.loadBytes("/mapValue" + mapInfo[currentMap][1], 1);
            }
            step = 422;
            camera = new TileMapRenderer(mapImage, mapValues, 16, 16, this);
            cameraTarget = new TileMapRenderer(mapImage, mapValuesTop, 16, 16, this);
            step = 433;
            if (mapInfo[currentMap][2] != -1) {
                if (fightValues == null) {
                    fightValues = MainMIDlet.loadBytes("/fightMap" + mapInfo[currentMap][2], 0);
                    fightValuesTop = MainMIDlet.loadBytes("/fightMap" + mapInfo[currentMap][2], 1);
                    loadedFightMapId = mapInfo[currentMap][2];
                }
                backdrop = new TileMapRenderer(mapImage, fightValues, 16, 16, this);
                fightMapRenderer = new TileMapRenderer(mapImage, fightValuesTop, 16, 16, this);
            }
            step = 444;
            //------查看行走信息------//
            walkMask = new byte[camera.mapData.length][camera.mapData[0].length];
            for (i2 = 0; i2 < camera.mapData.length; i2++) {
                for (i3 = 0; i3 < camera.mapData[0].length; i3++) {
                    for (i4 = walkableTiles[loadedMapId].length - 1; i4 >= 0; i4--) {
                        if (camera.mapData[i2][i3] == walkableTiles[loadedMapId][i4] || cameraTarget.mapData[i2][i3] == walkableTiles[loadedMapId][i4]) {
                            walkMask[i2][i3] = 1;
                            break;
                        }
                    }
                }
            }
            step = 5;
            i1 = i2 = i3 = i4 = i5 = i6 = i7 = 0;
            // 切换地图时保留主角和同伴的状态
            if (!loadPending && !firstLoad && player != null) {
                i7 = 1;
                i1 = player.attackValue;
                i2 = player.defenseValue;
                i3 = player.animFrame;
                playerDirection = player.faceDir;

                i4 = partnerActor.attackValue;
                i5 = partnerActor.defenseValue;
                i6 = partnerActor.animFrame;
                partnerFacing = partnerActor.faceDir;
            }
            step = 5111;
            int moveType = 2;
            // Script flag 44 changes the player's movement type from 2 to 0.
            if (actionScript[44][5] == 1) {
                moveType = 0;
            }
            player = new MapCharacter(this, 0, moveType, 0, playerDirection, 4, 0, encounterType, 1, encounterMap, encounterIndex);

            partnerActor = new MapCharacter(this, 3, 1, 1, partnerFacing, 5, 0, partnerDirection, 1, partnerX, partnerY);
            // The partner starts out removed; scripted events may show it later.
            partnerActor.removed = true;
            step = 5222;
            if (i7 != 0) {
                player.attackValue = i1;
                player.defenseValue = i2;
                player.animFrame = i3;

                partnerActor.attackValue = i4;
                partnerActor.defenseValue = i5;
                partnerActor.animFrame = i6;
            }
            activeActor = player;
            activeActor.ignoreCollision = true;

            // Both layers take the player's offsets so the base layer and top layer scroll
            // together.
            activeActor.centerCamera(activeActor.pixelX, activeActor.pixelY);
            cameraTarget.offsetX = camera.offsetX = activeActor.offsetX;
            cameraTarget.offsetY = camera.offsetY = activeActor.offsetY;

            step = 5333;
            //------更新地图角色列表------//
            actorCount = monsterLayouts[currentMap].length / 10 + 2;
            actors = new MapCharacter[actorCount];
            step = 5444;
            // 每个角色占10个参数
            if (actorCount > 2) {
                for (i1 = 0; i1 < actorCount - 2; i1++) {
                    actors[i1] = new MapCharacter(this, monsterLayouts[currentMap][i1 * 10 + 0],
                            monsterLayouts[currentMap][i1 * 10 + 1],
                            monsterLayouts[currentMap][i1 * 10 + 2],
                            monsterLayouts[currentMap][i1 * 10 + 3],
                            monsterLayouts[currentMap][i1 * 10 + 4],
                            monsterLayouts[currentMap][i1 * 10 + 5],
                            monsterLayouts[currentMap][i1 * 10 + 6],
                            monsterLayouts[currentMap][i1 * 10 + 7],
                            monsterLayouts[currentMap][i1 * 10 + 8],
                            monsterLayouts[currentMap][i1 * 10 + 9]);
                    // Every actorId must be below 29, the size of actorById.
                    actorById[actors[i1].actorId] = actors[i1];
                }
            }
            step = 555555555;
            // The player always takes the last slot and the partner the slot before it. The
            // save-restore loop below runs to actors.length - 1, so it covers the partner but not
            // the player.
            actors[actorCount - 1] = player;
            actors[actorCount - 2] = partnerActor;
            if (loadPending) {
                player.faceDir = saveData[7];
                player.computeStats(player.faceDir);
                player.attackValue = saveData[15];
                player.defenseValue = saveData[16];
                player.animFrame = saveData[17];

                partnerActor.faceDir = saveData[8];
                partnerActor.computeStats(partnerActor.faceDir);
                partnerActor.attackValue = saveData[29];
                partnerActor.defenseValue = saveData[30];
                // The partner's animFrame comes from saveData[34], the same index that restores
                // atkLevels[1] above.
                partnerActor.animFrame = saveData[34];

                for (i2 = 0; i2 < actors.length - 1; i2++) {
                    actors[i2].attackValue = saveData[++width];
                    // The old tile target is cleared before the saved position replaces it; the
                    // new tile is claimed below only if the actor is not removed.
                    actors[i2].clearTarget(actors[i2].pixelX / 16, actors[i2].pixelY / 16);
                    // Saved positions are tile coordinates. A tile is 16 px, and the sprite is
                    // anchored at +8 x and +12 y, so tile (3,2) becomes pixel (56,44).
                    actors[i2].pixelX = saveData[++width] * 16 + 8;
                    actors[i2].pixelY = saveData[++width] * 16 + 12;
                    i3 = saveData[++width];
                    if (actors[i2].kind != 4 && actors[i2].kind != 7) {
                        // Most kinds store a direction plus an action; a value of 8 or more
                        // restores only the starting direction. Kinds 4 and 7 store the action as
                        // it is.
                        if (i3 < 8) {
                            actors[i2].setAction(i3 % 4);
                        }
                        actors[i2].startDir = i3 % 4;
                    } else {
                        actors[i2].setAction(i3);
                    }
                    actors[i2].pathIndex = saveData[++width];
                    if (saveData[++width] == 0) {
                        actors[i2].reversePath = false;
                    } else {
                        actors[i2].reversePath = true;
                    }
                    if (saveData[++width] == 0) {
                        actors[i2].removed = true;
                    } else {
                        actors[i2].removed = false;
                    }
                    if (!actors[i2].removed) {
                        actors[i2].setTarget(actors[i2].pixelX / 16, actors[i2].pixelY / 16);
                    }
                }
                saveData = null;
                loadPending = false;

            }

            step = 566666666;

            //------任务自动触发------//
            for (i1 = 0; i1 < eventData.length; i1++) {
                if (eventData[i1][1] == 1 && eventData[i1][0] == currentMap) {
                    triggerEvent(i1, false);
                }
            }
            step = 6;
            //------排序地图角色------//  // 按照y坐标排列
            sortActorsByY();
            int loadStep = 7;
            step = 72;
            MainMIDlet.loadBytes("", -1);
            loadSong(2);

            // A special pose on map 3 that depends on script flags 57 and 59.
            if (currentMap == 3 && actionScript[57][5] == 1 && actionScript[59][5] == 0) {
                player.setAction(8);
            }
            buildCategories();
            // 内存垃圾回收
            System.gc();

            // When the intro has been skipped or turned off, the first-load state is cleared so
            // the intro is not started.
            if (MainMIDlet.introSkipped || MainMIDlet.introDisabled) {
                firstLoad = false;
            }
            isFading = false;
        } catch (Exception error) {
            System.out.println("initErro=" + step);
        }

    }

    /**
     * Collects the visible, non-removed actors, together with kind-0 actors wherever they are, and
     * sorts them by y ascending so that lower sprites draw on top. The result is stored in
     * actorIndices[0] (y) and actorIndices[1] (actor index), with actorCount2 entries.
     */
    void sortActorsByY() {
        if (bagKey != SplashCanvas.table[0]) {
            return;
        }
        int i1, i2;
        actorIndices = new int[2][actorCount];
        actorCount2 = 0;
        //------把当前屏幕显示出来的角色y和序号纳入新的变量，并排序------//
        for (i1 = 0; i1 < actorCount; i1++) {
            if (actors[i1].pixelY + camera.offsetY > 0 && actors[i1].pixelY + camera.offsetY < screenHeight + actors[i1].spriteHeight
                    && actors[i1].pixelX + camera.offsetX > -actors[i1].spriteWidth && actors[i1].pixelX + camera.offsetX < screenWidth + actors[i1].spriteWidth || actors[i1].kind == 0) {
                // Kind-7 actors are shown only when blockedTiles has an entry for their levelIndex
                // whose second value is 0.
                if (actors[i1].kind == 7) {
                    actors[i1].removed = true;
                    if (blockedTiles != null) {
                        for (i2 = 0; i2 < blockedTiles[0].length; i2++) {
                            if (blockedTiles[0][i2] == actors[i1].levelIndex && blockedTiles[1][i2] == 0) {
                                actors[i1].removed = false;
                                break;
                            }
                        }
                    }
                }
                if (actors[i1].removed == false) {
                    //显示的角色y坐标
                    actorIndices[0][actorCount2] = actors[i1].pixelY;
                    //显示的角色序号
                    actorIndices[1][actorCount2] = i1;
                    actorCount2 += 1;
                }
            }
        }
        int i3, i4, i5;
        // This selection-style swap sort is O(n²) and not stable, so the draw order of actors with
        // equal y may change.
        for (i2 = 0; i2 < actorCount2; i2++) {
            for (i3 = i2; i3 < actorCount2; i3++) {
                if (actorIndices[0][i3] < actorIndices[0][i2]) {
                    i4 = actorIndices[0][i2];
                    actorIndices[0][i2] = actorIndices[0][i3];
                    actorIndices[0][i3] = i4;
                    i5 = actorIndices[1][i2];
                    actorIndices[1][i2] = actorIndices[1][i3];
                    actorIndices[1][i3] = i5;
                }
            }
        }
    }

    /**
     * Reads the records of /game_data one after another. The record index aj2 must keep this exact
     * order, including the two skipped records, or every later table will be misread.
     */
    void loadGameData() {
        if (actionKey != SplashCanvas.table[1]) {
            return;
        }
        int step = 0;
        try {
            int count = 35;
            int aj;
            spriteImageData = new short[count][];
            spriteFrameSets = new short[count][][];
            spriteHitData = new short[count][][];
            int aj2 = 0;
            for (int idx = 0; idx < count; idx++) {
                spriteImageData[idx] = MainMIDlet.readShorts("/game_data", aj2++)[0];
                spriteFrameSets[idx] = MainMIDlet.readShorts("/game_data", aj2++);
                spriteHitData[idx] = MainMIDlet.readShorts("/game_data", aj2++);
                aj = spriteHitData[idx].length;
                while (--aj >= 0) {
                    int ak = spriteHitData[idx][aj].length;
                    while (--ak >= 0) {
                        // Hit data is stored as signed shorts and masked to 0..255, so a stored -1
                        // reads back as 255.
                        spriteHitData[idx][aj][ak] &= 0xFF;
                    }
                }
            }
            // Sprites 17 to 20 need spriteImages to be loaded before this method runs; loadLevel
            // loads them first.
            int spriteIndex = 17;
            effectSpriteA = new AnimationPlayer(spriteImages[spriteIndex], spriteImageData[spriteIndex], spriteFrameSets[spriteIndex], spriteHitData[spriteIndex]);

            spriteIndex = 18;
            arrowSprite = new AnimationPlayer(spriteImages[spriteIndex], spriteImageData[spriteIndex], spriteFrameSets[spriteIndex], spriteHitData[spriteIndex]);

            spriteIndex = 19;
            effectSpriteC = new AnimationPlayer(spriteImages[spriteIndex], spriteImageData[spriteIndex], spriteFrameSets[spriteIndex], spriteHitData[spriteIndex]);
            spriteIndex = 20;
            effectSprite = new AnimationPlayer(spriteImages[spriteIndex], spriteImageData[spriteIndex], spriteFrameSets[spriteIndex], spriteHitData[spriteIndex]);
            iconData = MainMIDlet.readShorts("/game_data", aj2++)[0];
            frameTable = MainMIDlet.readShorts("/game_data", aj2++);
            groupTable = MainMIDlet.readShorts("/game_data", aj2++);
            aj2++;
            panelLeft = layoutValues[0];
            panelTop = layoutValues[1];
            listLeft = layoutValues[2];
            listTop = layoutValues[3];
            infoLeft = layoutValues[4];
            infoTop = layoutValues[5];
            aj2++;
            bagItems = MainMIDlet.readShorts("/game_data", aj2++);
            startData = MainMIDlet.readShorts("/game_data", aj2++)[0];
            mapInfo = MainMIDlet.readShorts("/game_data", aj2++);
            walkableTiles = MainMIDlet.readShorts("/game_data", aj2++);
            encounters = MainMIDlet.readShorts("/game_data", aj2++);
            startPoints = MainMIDlet.readShorts("/game_data", aj2++);
            bonusTable = MainMIDlet.readShorts("/game_data", aj2++);
            dropTable = MainMIDlet.readShorts("/game_data", aj2++);
            levelGoal = MainMIDlet.readShorts("/game_data", aj2++)[0];
            skillTable = MainMIDlet.readShorts("/game_data", aj2++);
            itemTable = MainMIDlet.readShorts("/game_data", aj2++);
            mapLayer = MainMIDlet.readShorts("/game_data", aj2++);
            itemStats = MainMIDlet.readShorts("/game_data", aj2++);
            tileFlags = MainMIDlet.readShorts("/game_data", aj2++);
            actionScript = MainMIDlet.readShorts("/game_data", aj2++);
            eventData = MainMIDlet.readShorts("/game_data", aj2++);
            monsterLayouts = MainMIDlet.readShorts("/game_data", aj2++);
            int tableCount = 21;
            skillTable2 = new short[tableCount][][];
            for (int idx = 0; idx < tableCount; idx++) {
                skillTable2[idx] = MainMIDlet.readShorts("/game_data", aj2++);
            }
            step = 1;
        } catch (Exception error) {
            System.out.println("initCharatorShapeErro=" + step);
        }
    }
}
