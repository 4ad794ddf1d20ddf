import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * 游戏画面
 */
class GameCanvas extends FullCanvas implements Runnable {

    String[][] dialogLines2;
    boolean gameOver;
    EffectSprite effectSprite;
    String[] hintLines;
    int textScroll;
    int cameraX = 8;
    int mode;
    int[] itemCounts;
    int[] menuIds;
    Fighter[] enemies;
    Fighter[] allies;
    int retryCount;
    int targetIndex;
    Fighter enemyHero;
    Fighter menuSecond;
    int actualLoops;
    boolean paused;
    boolean inBattle;
    int anchorLongInit;
    int anchorGotoInit;
    int targetX;
    int targetY;
    int stage;
    short[][] actionScript;
    int dialogOffsetY;
    int maxHp;
    int pendingMap = -1;
    int charIndex3;
    boolean flashing;
    int nextScreen = -1;
    int skillId;
    short[][][] skillTable2;
    short[][] itemTable;
    int damage;
    int counterA2;
    int chapter2;
    boolean fightActive;
    int battleSide;
    int effectSide;
    int saveSlot;
    String[] fightLabels;
    String[][] menuTexts;
    int[] levels;
    int cursor;
    int mapX;
    String[] dataNames;
    String[] halfWidth;
    short[][] mapInfo;
    short[][] encounters;
    short[][] groupTable;
    short[][] mapLayer;
    short[][] itemData;
    int mapY;
    MapCharacter activeActor;
    MapCharacter[] actors;
    int actorCount;
    MapCharacter player;
    MapCharacter partnerActor;
    int encounterIndex;
    int encounterMap;
    int encounterType;
    int[] accessoryIds;
    int[] exp;
    TileMapRenderer camera;
    TileMapRenderer cameraTarget;
    Image backBuffer2;
    int currentMap;
    int exitCode;
    int fadeTimer;
    boolean musicEnabled;
    boolean finished;
    boolean dirty;
    boolean busy;
    int[][] blockedTiles;
    Random random;
    final int homeX;
    final int actorId;
    final int boardWidth;
    final int actorType;
    final int animSpeed;
    final int frameLimit;
    int screenState;
    int baseDamage;
    MainMIDlet midlet;
    boolean frozen;
    boolean frozen2;
    boolean keyPending;
    int cancelKey;
    boolean busy2;
    private int toggleTimer;
    public static int actionKey = 64562;
    public static int guardKey2 = 42297;
    public static int fightGate = 13921;
    public static int battleGate = 40866;
    public static int checkKey6 = 47551;

    void updateGame() {
        // Every entry point first compares its static key with the matching SplashCanvas.table
        // slot and silently does nothing on a mismatch; changing either side without the other
        // disables this method.
        if (fightGate != SplashCanvas.table[4])
            return;
        // __i records the last step reached, so the catch below can print which stage threw; any
        // exception abandons the rest of this frame's update.
        int __i = 0;
        try {
            // moveState 4..7 slides the two offsets toward their negative limits (-30 and -40, by
            // 2 and 3 per frame); any other state slides them back to 0, clamped so they never
            // overshoot.
            if (player.moveState / 4 == 1) {
                dialogOffsetY = (dialogOffsetY - 2 < -30) ? -30 : dialogOffsetY - 2;
                maxHp = (maxHp - 3 < -40) ? -40 : maxHp - 3;
            } else {
                dialogOffsetY = (dialogOffsetY + 2 > 0) ? 0 : dialogOffsetY + 2;
                maxHp = (maxHp + 3 > 0) ? 0 : maxHp + 3;
            }
            __i = 1;
            // Both camera renderers are pinned to the active actor before the other actors move,
            // so this frame draws relative to its current offset.
            camera.offsetX = cameraTarget.offsetX = activeActor.offsetX;
            camera.offsetY = cameraTarget.offsetY = activeActor.offsetY;
            __i = 2;
            // The last actor slot is skipped here; actors flagged ignoreCollision are not updated
            // at all.
            for (int i = 0; i < actorCount - 1; i++) {// 更新其它角色
                if (!actors[i].ignoreCollision)
                    actors[i].update();
            }
            __i = 3;
            // Sorting by Y after movement keeps the draw order correct for this frame's positions.
            sortActorsByY();
            // 检查遇敌
            __i = 4;
            // Encounter row layout as used here: [0] map, [1],[2] tile x,y, [3] span length, [4]
            // pending map, [5] index, [6] map, [7] facing that must match, [8] required
            // blocked-tile id or -1 for none.
            for (int i = 0; i < encounters.length; i++) {
                if (encounters[i][0] == currentMap && player.facing == encounters[i][7]) {
                    // Pixel positions become tile coordinates by dividing by 16 (e.g. pixelX 40 is
                    // tile 2).
                    int _tx = player.pixelX / 16;
                    int _ty = player.pixelY / 16;
                    // Facing values above 1 use a vertical strip (fixed column, span rows); values
                    // 0 and 1 use a horizontal strip (fixed row, span columns).
                    if ((encounters[i][7] > 1 && _tx == encounters[i][1] && _ty >= encounters[i][2] && _ty < encounters[i][2] + encounters[i][3]) ||
                            (encounters[i][7] < 2 && _tx >= encounters[i][1] && _tx < encounters[i][1] + encounters[i][3] && _ty == encounters[i][2])) {
                        boolean _use = false;
                        if (blockedTiles != null) {
                            for (int j = 0; j < blockedTiles[0].length; j++) {
                                // An entry with [8] == -1 always fires when blockedTiles exists;
                                // otherwise a blockedTiles column must hold the same id with a
                                // flag of 1 in row 1.
                                if (encounters[i][8] == -1 || (blockedTiles[0][j] == encounters[i][8] && blockedTiles[1][j] == 1)) {
                                    _use = true;
                                    break;
                                }
                            }
                        } else if (encounters[i][8] == -1) {
                            _use = true;
                        }
                        if (_use) {
                            encounterType = encounters[i][7];
                            encounterIndex = encounters[i][5];
                            encounterMap = encounters[i][6];
                            pendingMap = encounters[i][4];
                            player.setAction(player.facing);
                            // Only the first matching encounter is taken; the loop stops after the
                            // mode switch.
                            switchMode(7);
                            break;
                        }
                    }
                }
            }
            // 检查触发行动脚本
            __i = 5;
            // Scripts are only checked outside battle and while no screen change is queued.
            if (!inBattle && nextScreen == -1) {
                for (int i = 0; i < actionScript.length; i++) {
                    // Script rows: [0] map, [1],[2] tile x,y, [3] span, [4] orientation, [5] must
                    // be 0 to be eligible, last element a required blocked-tile id or -1.
                    if (currentMap == actionScript[i][0] && actionScript[i][5] == 0) {
                        boolean _use = false;
                        int _genX = player.pixelX;
                        int _genY = player.pixelY;
                        // Unlike encounters, the player must stand at an exact pixel inside the
                        // tile: y = row*16+12 for orientation 1, x = column*16+8 for orientation
                        // 0. Tile (3,2) with orientation 1 needs pixelY 44.
                        if ((actionScript[i][4] == 1 && _genX / 16 >= actionScript[i][1] && _genX / 16 < actionScript[i][1] + actionScript[i][3] && _genY == actionScript[i][2] * 16 + 12) ||
                                (actionScript[i][4] == 0 && _genY / 16 >= actionScript[i][2] && _genY / 16 < actionScript[i][2] + actionScript[i][3] && _genX == actionScript[i][1] * 16 + 8)) {
                            if (actionScript[i][actionScript[i].length - 1] != -1) {
                                if (blockedTiles == null) {
                                    // A required id with no blockedTiles returns from the whole
                                    // update, so startAction(nextScreen) below is also skipped
                                    // this frame.
                                    return;
                                }
                                for (int j = 0; j < blockedTiles[0].length; j++) {
                                    if (blockedTiles[0][j] == actionScript[i][actionScript[i].length - 1] && blockedTiles[1][j] == 1) {
                                        _use = true;
                                        break;
                                    }
                                }
                            } else {
                                _use = true;
                            }
                            if (!_use) {
                                // A matching script whose condition fails likewise ends the frame
                                // rather than trying later scripts.
                                return;
                            }
                            startAction(i); // 开始执行行动脚本
                            return;
                        }
                    }
                }
            }
            __i = 6;
            // Reached only when no script started; nextScreen keeps its value, which is -1 unless
            // set elsewhere.
            startAction(nextScreen);
        } catch (Exception lib) {
            System.out.println("runGame_gameErro=" + __i);
        }
    }

    /**
     * 战斗逻辑
     */
    void updateFight() {
        if (battleGate != SplashCanvas.table[5]) {
            return;
        }
        int __i = 0;
        try {
            __i = 1;
            // While battle dialog is showing, the whole fight is frozen.
            if (dialogLines2 != null) {
                return;
            }
            // && binds before ||, so this reads: mode 0 loses when enemyHero is down, mode 1 only
            // when both enemyHero and menuSecond are down.
            if (mode == 0 && enemyHero.hp <= 0 || (mode == 1 && enemyHero.hp <= 0 && menuSecond.hp <= 0)) {
                addTip("游戏失败");
                gameOver = true;
                return;
            }
            __i = 2;
            enemyHero.update();
            if (!fightActive && enemyHero.hp > 0) { // 累加行动值
                // Action value (spare) grows by moveRange each frame while nobody is acting and
                // caps at 2000; reaching exactly 2000 is what grants a turn, so the cap must stay
                // equal to the checks below.
                enemyHero.spare = (enemyHero.spare + enemyHero.moveRange > 2000) ? 2000 : enemyHero.spare + enemyHero.moveRange;
            }
            if (mode != 0) {
                if (menuSecond.hp > 0) {
                    menuSecond.update();
                    if (!fightActive) { // 累加行动值
                        menuSecond.spare = (menuSecond.spare + menuSecond.moveRange > 2000) ? 2000 : menuSecond.spare + menuSecond.moveRange;
                    }
                }
            }
            __i = 211111;
            int allyCount = allies.length;
            // Allies are walked from last to first here and in every later loop, so with equal
            // readiness the highest index acts first.
            for (int i = allyCount - 1; i >= 0; i--) {
                allies[i].update();
                if (!fightActive && allies[i].hp > 0) { // 累加行动值
                    allies[i].spare = (allies[i].spare + allies[i].moveRange > 2000) ? 2000 : allies[i].spare + allies[i].moveRange;
                }
            }
            __i = 3;
            if (fightActive) {
                __i = 4;
                // Turn priority: enemyHero, then menuSecond (mode != 0 only), then allies.
                if (enemyHero.spare == 2000) {
                    if (effectSprite.sequenceIndex > 1) {
                        effectSprite.advance();
                        if (effectSprite.sequenceEnded) {
                            // Effect sequence 2 chains into 3; when sequence 7 ends the chosen
                            // command is carried out.
                            if (effectSprite.sequenceIndex == 2) {
                                effectSprite.setSequence(3);
                            } else if (effectSprite.sequenceIndex == 7) {
                                // retryCount 3 or 30 walks to the target for a plain attack; 4
                                // uses skill cursor, where itemTable[0][cursor+1] 0 means walk, 1
                                // means jump beside the target, and other values cast in place.
                                // Any other value ends the turn without acting.
                                if (retryCount == 3 || retryCount == 30) {
                                    // The stop point sits just left of the target: its posX minus
                                    // both half widths plus 5, and 20 px lower.
                                    enemyHero.setTarget(enemyHero.curX, enemyHero.curY, allies[targetIndex].posX - allies[targetIndex].halfWidth - enemyHero.halfWidth + 5, allies[targetIndex].posY + 20);
                                } else if (retryCount == 4) {
                                    if (itemTable[0][cursor + 1] == 0) {
                                        enemyHero.setTarget(enemyHero.curX, enemyHero.curY, allies[targetIndex].posX - allies[targetIndex].halfWidth - enemyHero.halfWidth + 5, allies[targetIndex].posY + 20);
                                    } else {
                                        if (itemTable[0][cursor + 1] == 1) {
                                            enemyHero.curX = allies[targetIndex].posX - allies[targetIndex].halfWidth - enemyHero.halfWidth;
                                            enemyHero.curY = allies[targetIndex].posY + 1;
                                        }
                                        enemyHero.setFrame(5 + cursor);
                                        retryCount = 0;
                                    }
                                    // The skill's MP cost (column 2) is paid once, when the
                                    // command starts, whichever way it moves.
                                    enemyHero.mp -= skillTable2[0][cursor][2];
                                } else {
                                    fightActive = false;
                                    enemyHero.spare = 0;
                                    retryCount = 0;
                                }
                                effectSprite.setSequence(0);
                            }
                        }
                    }
                    if (enemyHero.moving) { // 移动到目标前攻击
                        // Arrival is exact-coordinate equality, so setTarget must land exactly on
                        // targetX/targetY or the attacker never stops.
                        if (enemyHero.curX == enemyHero.targetX && enemyHero.curY == enemyHero.targetY) {
                            if (retryCount == 3 || retryCount == 30) {
                                enemyHero.setFrame(4);
                            } else {
                                enemyHero.setFrame(5 + cursor);
                            }
                            retryCount = 0;
                            enemyHero.moving = false;
                        }
                    } else {
                        // Frames above 3 are attack frames; damage is applied once the body
                        // reports STATE_PATROL, i.e. when the attack animation has played out.
                        if (enemyHero.animFrame > 3 && enemyHero.body.STATE_PATROL) { // 计算伤害
                            allies[targetIndex].setFrame(1);
                            if (enemyHero.animFrame == 4) {
                                // Frame 4 is the plain attack using actionPoints; skill frames use
                                // base + 30% magic + base*magic*(magic-req)/1000. Base 50, magic
                                // 40, req 20 gives 50+12+40 = 102.
                                damage = enemyHero.actionPoints;
                            } else {
                                damage = skillTable2[0][cursor][1] + (enemyHero.magic * 3 / 10) + (skillTable2[0][cursor][1] * enemyHero.magic * (enemyHero.magic - skillTable2[0][cursor][0]) / 1000);
                            }
                            // The negative value is shown as floating text; hp itself is reduced
                            // later, when the target's hit frame 1 finishes.
                            allies[targetIndex].floatNumber = -damage; // 记录伤害值
                            allies[targetIndex].floatOffset = 0;
                            // The attacker snaps back home and its action value is reset, ending
                            // its turn.
                            enemyHero.curX = enemyHero.posX;
                            enemyHero.curY = enemyHero.posY;
                            enemyHero.spare = 0; // 累加行动值清0
                            enemyHero.setFrame(0);
                        }
                    }
                } else if (mode != 0 && menuSecond.spare == 2000) {
                    __i = 5;
                    if (effectSprite.sequenceIndex > 1) {
                        effectSprite.advance();
                        if (effectSprite.sequenceEnded) {
                            if (effectSprite.sequenceIndex == 2) {
                                effectSprite.setSequence(3);
                            } else if (effectSprite.sequenceIndex == 7) {
                                if (retryCount == 3 || retryCount == 30) {
                                    menuSecond.setTarget(menuSecond.curX, menuSecond.curY, allies[targetIndex].posX - allies[targetIndex].halfWidth - menuSecond.halfWidth + 5, allies[targetIndex].posY + 20);
                                } else if (retryCount == 4) {
                                    if (itemTable[1][cursor + 1] == 0) {
                                        menuSecond.setTarget(menuSecond.curX, menuSecond.curY, allies[targetIndex].posX - allies[targetIndex].halfWidth - menuSecond.halfWidth + 5, allies[targetIndex].posY + 20);
                                    } else {
                                        if (itemTable[1][cursor + 1] == 1) {
                                            menuSecond.curX = allies[targetIndex].posX - allies[targetIndex].halfWidth - menuSecond.halfWidth;
                                            menuSecond.curY = allies[targetIndex].posY + 1;
                                        }
                                        menuSecond.setFrame(5 + cursor);
                                        retryCount = 0;
                                    }
                                    menuSecond.mp -= skillTable2[1][cursor][2];
                                } else {
                                    fightActive = false;
                                    menuSecond.spare = 0;
                                    retryCount = 0;
                                }
                                effectSprite.setSequence(0);
                            }
                        }
                    }
                    if (menuSecond.moving) { // 移动到目标前攻击
                        if (menuSecond.curX == menuSecond.targetX && menuSecond.curY == menuSecond.targetY) {
                            if (retryCount == 3 || retryCount == 30) {
                                menuSecond.setFrame(4);
                            } else {
                                menuSecond.setFrame(5 + cursor);
                            }
                            menuSecond.moving = false;
                            retryCount = 0;
                        }
                    } else {
                        if (mode != 0 && menuSecond.animFrame > 3 && menuSecond.body.STATE_PATROL) { // 计算伤害
                            allies[targetIndex].setFrame(1);
                            if (menuSecond.animFrame == 4) {
                                damage = menuSecond.actionPoints;
                            } else {
                                // Same formula as for enemyHero but reading skillTable2 row 1.
                                damage = skillTable2[1][cursor][1] + (menuSecond.magic * 3 / 10) + (skillTable2[1][cursor][1] * menuSecond.magic * (menuSecond.magic - skillTable2[1][cursor][0]) / 1000);
                            }
                            allies[targetIndex].floatNumber = -damage; // 记录伤害值
                            allies[targetIndex].floatOffset = 0;
                            menuSecond.spare = 0; // 累加行动值清0
                            menuSecond.setFrame(0);
                            menuSecond.curX = menuSecond.posX;
                            menuSecond.curY = menuSecond.posY;
                        }
                    }
                } else {
                    __i = 6;
                    for (int i = allyCount - 1; i >= 0; i--) {
                        if (allies[i].spare == 2000) {
                            if (allies[i].moving) { // 移动到目标前攻击
                                if (allies[i].curX == allies[i].targetX && allies[i].curY == allies[i].targetY) {
                                    // skillId was chosen at turn start; the ally switches to it
                                    // only on arrival.
                                    allies[i].setFrame(skillId);
                                    allies[i].moving = false;
                                }
                            } else {
                                if (allies[i].animFrame > 3 && allies[i].body.STATE_PATROL) {
                                    allies[i].spare = 0; // 累加行动值清0
                                    allies[i].setFrame(0);
                                    allies[i].curX = allies[i].posX;
                                    allies[i].curY = allies[i].posY;
                                    // effectSide decides which of the two receives the damage
                                    // computed at turn start.
                                    if (effectSide == 0) {
                                        enemyHero.setFrame(1);
                                        enemyHero.floatNumber = -damage;
                                        enemyHero.floatOffset = 0;
                                    } else {
                                        menuSecond.setFrame(1);
                                        menuSecond.floatNumber = -damage;
                                        menuSecond.floatOffset = 0;
                                    }
                                    // Only one ally resolves per frame.
                                    break;
                                }
                            }
                        }
                    }
                }
                // 扣血
                __i = 7;
                // Frame 1 is the hit reaction; hp drops only when it completes, which also ends
                // the turn.
                if (enemyHero.animFrame == 1 && enemyHero.body.STATE_PATROL) {
                    enemyHero.setFrame(0);
                    enemyHero.hp -= damage;
                    if (enemyHero.hp <= 0) {
                        enemyHero.hp = 0;
                        // enemyHero shows frame 2 at zero hp instead of setting dead.
                        enemyHero.setFrame(2);
                    }
                    fightActive = false;
                } else if (mode != 0 && menuSecond.animFrame == 1 && menuSecond.body.STATE_PATROL) {
                    menuSecond.setFrame(0);
                    menuSecond.hp -= damage;
                    if (menuSecond.hp <= 0) {
                        menuSecond.dead = true;
                        menuSecond.hp = 0;
                    }
                    fightActive = false;
                } else {
                    __i = 8;
                    for (int i = allyCount - 1; i >= 0; i--) {
                        if (allies[i].animFrame == 1 && allies[i].body.STATE_PATROL) {
                            allies[i].setFrame(0);
                            allies[i].hp -= damage;
                            if (allies[i].hp <= 0) {
                                allies[i].dead = true;
                                allies[i].hp = 0;
                                boolean _all = true;
                                for (int j = allyCount - 1; j >= 0; j--) {
                                    if (!allies[j].dead) {
                                        _all = false;
                                        break;
                                    }
                                }
                                if (_all) { // 全部倒下后掉落物品并结算经验
                                    counterA2 = 0;
                                    chapter2 = 0;
                                    // >>> 1 clears the sign bit so the modulo stays in 0..9: 0-2
                                    // rolls a drop from ids at or beyond itemData's length with
                                    // equal odds, 3-5 a weighted drop from itemData ids, 6-9
                                    // nothing.
                                    int _dropPos = (random.nextInt() >>> 1) % 10;
                                    if (_dropPos < 3) {
                                        __i = 8111;
                                        int _pos = 0;
                                        for (int j = groupTable[mapInfo[currentMap][3]].length - 1; j >= 0; j--) {
                                            if (groupTable[mapInfo[currentMap][3]][j] >= itemData.length) {
                                                _pos++;
                                            }
                                        }
                                        if (_pos > 0) {
                                            _pos = (random.nextInt() >>> 1) % _pos;
                                            for (int k = groupTable[mapInfo[currentMap][3]].length - 1, j = 0; k >= 0; k--) {
                                                if (groupTable[mapInfo[currentMap][3]][k] >= itemData.length) {
                                                    if (j == _pos) {
                                                        addItem(groupTable[mapInfo[currentMap][3]][k], 2);
                                                        break;
                                                    }
                                                    j++;
                                                }
                                            }
                                        }
                                    } else if (_dropPos < 6) {
                                        __i = 82222;
                                        int _pos = 0, _total = 0;
                                        for (int j = groupTable[mapInfo[currentMap][3]].length - 1; j >= 0; j--) {
                                            if (groupTable[mapInfo[currentMap][3]][j] < itemData.length) {
                                                // Column 10 of itemData is the drop weight; weights
                                                // 2 and 3 give ranges 0-1 and 2-4 of a total 5.
                                                _total += itemData[groupTable[mapInfo[currentMap][3]][j]][10]; // 第10项概率
                                            }
                                        }
                                        if (_total > 0) {
                                            _pos = (random.nextInt() >>> 1) % _total;
                                            for (int k = groupTable[mapInfo[currentMap][3]].length - 1, j = 0; k >= 0; k--) {
                                                if (groupTable[mapInfo[currentMap][3]][k] < itemData.length) {
                                                    if (_pos >= j && _pos < j + itemData[groupTable[mapInfo[currentMap][3]][k]][10]) {
                                                        addItem(groupTable[mapInfo[currentMap][3]][k], 2);
                                                        break;
                                                    }
                                                    j += itemData[groupTable[mapInfo[currentMap][3]][k]][10];
                                                }
                                            }
                                        }
                                    }
                                    __i = 8333;
                                    for (int j = allyCount - 1; j >= 0; j--) {
                                        // Each defeated ally adds level*11+9 experience to
                                        // animFrame (level 3 gives 42).
                                        player.animFrame += allies[j].level * 11 + 9;
                                        if (mode == 1) {
                                            partnerActor.animFrame += allies[j].level * 11 + 9;
                                        }
                                    }
                                    __i = 844;
                                    // Only one level is gained per battle even when experience
                                    // passes several caps.
                                    if (player.animFrame >= player.levelCap) { // 升级
                                        player.variant++;
                                        enemyHero.applyLevel(player.variant);
                                        addTip("<杨文谦>" + "升至" + player.variant + "级");
                                        // exp grows by 3 per level-up; counterA2 and chapter2 keep
                                        // the new total so the mode switch below waits while a
                                        // level-up happened.
                                        counterA2 = exp[0] += 3;
                                        if (player.variant >= 6) {
                                            if (levels[0] < 2) {
                                                levels[0] = 2;
                                                addTip("<杨文谦>" + "掌握" + GameStrings.duoTable[0][0]);
                                            }
                                        }
                                    }
                                    __i = 1000;
                                    if (mode == 1) {
                                        if (partnerActor.animFrame >= partnerActor.levelCap) { // 升级
                                            partnerActor.variant++;
                                            menuSecond.applyLevel(partnerActor.variant);
                                            addTip("<林冲>" + "升至" + partnerActor.variant + "级");
                                            chapter2 = exp[1] += 3;
                                            if (partnerActor.variant >= 6) {
                                                if (levels[1] < 2) {
                                                    levels[1] = 2;
                                                    addTip("<林冲>" + "掌握" + GameStrings.duoTable[1][0]);
                                                }
                                            }
                                            if (partnerActor.variant >= 10) {
                                                if (levels[1] < 3) {
                                                    levels[1] = 3;
                                                    addTip("<林冲>" + "掌握" + GameStrings.duoTable[1][1]);
                                                }
                                            }
                                        }
                                    }
                                    __i = 1111;
                                    // Leaves battle automatically only with no pending dialog and
                                    // no level-up this battle.
                                    if (dialogLines2 == null && counterA2 == 0 && chapter2 == 0) {
                                        switchMode(7);
                                    }
                                }
                            }
                            fightActive = false;
                        }
                        // An ally in its hit frame keeps the turn active until that frame
                        // resolves.
                        if (allies[i].animFrame == 1) {
                            fightActive = true;
                        }
                    }
                }
            } else {
                __i = 9;
                if (enemyHero.spare == 2000) {
                    __i = 911;
                    effectSprite.setSequence(2);
                    battleSide = 0;
                    fightActive = true;
                } else {
                    if (mode == 0 || menuSecond.spare != 2000) {
                        __i = 933;
                        for (int i = allyCount - 1; i >= 0; i--) {
                            if (allies[i].spare == 2000 && allies[i].hp > 0) {
                                __i = 944;
                                effectSide = 0; // 选择攻击目标
                                if (mode != 0) {
                                    // Target choice: if both are under 40% hp hit the lower one;
                                    // else the one under 40%; else the one with more action value.
                                    // Dead targets are overridden below.
                                    if (enemyHero.hp < enemyHero.maxHp * 40 / 100 && menuSecond.hp < menuSecond.maxHp * 40 / 100) {
                                        if (menuSecond.hp < enemyHero.hp) {
                                            effectSide = 1;
                                        }
                                    } else if (menuSecond.hp < menuSecond.maxHp * 40 / 100) {
                                        effectSide = 1;
                                    } else if (menuSecond.spare > enemyHero.spare) {
                                        effectSide = 1;
                                    }
                                }
                                __i = 955;
                                if (enemyHero.hp <= 0) {
                                    effectSide = 1;
                                }
                                if (mode != 0) {
                                    if (menuSecond.hp <= 0) {
                                        effectSide = 0;
                                    }
                                }
                                __i = 966;
                                skillId = 4;
                                if (i == 0) {
                                    if (player.partner.kind == 2) {
                                        // The first ally with a partner of kind 2 picks a random
                                        // skill row, offset from skill id 4.
                                        skillId += (random.nextInt() >>> 1) % skillTable2[player.partner.shapeIndex].length;
                                    }
                                }
                                // itemTable column skillId-4 tells the ally to walk (0), jump
                                // beside the target (1) or act in place.
                                if (itemTable[allies[i].shape][skillId - 4] == 0) {
                                    __i = 977;
                                    if (effectSide == 0) {
                                        allies[i].setTarget(allies[i].posX, allies[i].posY, enemyHero.posX + enemyHero.halfWidth + allies[i].halfWidth - 15, enemyHero.posY - 15);
                                    } else {
                                        allies[i].setTarget(allies[i].posX, allies[i].posY, menuSecond.posX + menuSecond.halfWidth + allies[i].halfWidth - 15, menuSecond.posY - 15);
                                    }
                                } else {
                                    __i = 988;
                                    if (itemTable[allies[i].shape][skillId - 4] == 1) {
                                        if (effectSide == 0) {
                                            allies[i].curX = enemyHero.posX + enemyHero.halfWidth + allies[i].halfWidth;
                                            allies[i].curY = enemyHero.posY + 1;
                                        } else {
                                            allies[i].curX = menuSecond.posX + menuSecond.halfWidth + allies[i].halfWidth;
                                            allies[i].curY = menuSecond.posY + 1;
                                        }
                                    }
                                    allies[i].setFrame(skillId);
                                }
                                __i = 999;
                                damage = allies[i].actionPoints; // 计算伤害
                                if (player.partner.kind == 2) {
                                    if (i == 0) {
                                        damage = skillTable2[player.partner.shapeIndex][skillId - 4][0];
                                    }
                                }
                                __i = 9999999;
                                fightActive = true;
                                break;
                            }
                        }
                    } else {
                        __i = 922;
                        effectSprite.setSequence(2);
                        battleSide = 1;
                        fightActive = true;
                    }
                }
            }
            // 按纵坐标排序
            Fighter _ab = null;
            // Selection-style swap sort puts larger curY first, so enemies end in descending Y.
            for (int i = 0; i < enemies.length; i++) {
                for (int j = i; j < enemies.length; j++) {
                    if (enemies[j].curY > enemies[i].curY) {
                        _ab = enemies[i];
                        enemies[i] = enemies[j];
                        enemies[j] = _ab;
                        _ab = null;
                    }
                }
            }
            __i = 10;
        } catch (Exception lib) {
            System.out.println("runGameFight=" + __i);
        }
    }

    /**
     * 结束战斗
     */
    void endBattle() {
        if (battleGate != SplashCanvas.table[5])
            return;
        switchMode(7);
    }

    /**
     * 根据坐标判断矩形范围
     */
    boolean inRect(int x, int y, int left, int top, int width, int height) {
        // Returns false on a key mismatch, whatever the coordinates.
        if (actionKey != SplashCanvas.table[1])
            return false;
        if (x >= left && x < left + width && y >= top && y < top + height) {
            return true;
        }
        return false;
    }

    /**
     * 记录按下的键
     */
    protected void keyPressed(int key) {
        if (checkKey6 != SplashCanvas.table[6]) {
            return;
        }
        if (!keyPending) {
            // Only one key is held until consumed; codes outside -39..59 are ignored.
            if (key > -40 && key < 60) {
                keyPending = true;
                this.cancelKey = key;
            }
        }
    }

    /**
     * 按键分发
     */
    void dispatchKey(int keyCode) {
        if (guardKey2 != SplashCanvas.table[2])
            return;
        // busy2 lets one key through per cycle and is set after every dispatch, even when nothing
        // handled it.
        if (busy2) {
            return;
        }
        if (frozen) {
            // While frozen, only -7 unfreezes and the key is otherwise dropped.
            if (keyCode == -7) {
                frozen = false;
            }
        } else if (!paused) {
            if (dialogLines2 != null) {
                advanceText(keyCode);
            } else {
                switch (screenState) {
                    default:
                        break;
                    case 0:
                        if (dirty) {
                            menuKey(keyCode);
                            break;
                        }
                        handleMenuKey(keyCode);
                        break;
                    case 1:
                        handleActionKey(keyCode);
                        break;
                    case 3:
                    case 4:
                        handleDirectionKey(keyCode);
                        break;
                    case 5:
                        handleInventoryKey(keyCode);
                        break;
                    case 7:
                        handleGameKey(keyCode);
                        break;
                    case 2:
                        handleStatKey(keyCode);
                        break;
                    case 9:
                        // Events take keys only once both anchors have reached the target
                        // position.
                        if (anchorLongInit == targetX && anchorGotoInit == targetY) {
                            handleEventKey(keyCode);
                        }
                        break;
                    case 10:
                        handleGridKey(keyCode);
                        break;
                    case 11:
                        handleBackKey(keyCode);
                        break;
                    case 8:
                        handleBattleKey(keyCode);
                        break;
                    case 15:
                        handleEquipKey(keyCode);
                        break;
                    case 13:
                        handleSlotKey(keyCode);
                        break;
                    case 14:
                        handleOptionKey(keyCode);
                        break;
                }
            }
        }
        busy2 = true;
    }

    /**
     * 游戏主菜单
     */
    void menuKey(int keyCode) {
        if (actionKey != SplashCanvas.table[1])
            return;
        if (!musicEnabled)
            return;
        if (finished) {
            switch (keyCode) {
                case -2:
                case 56:
                    // exitCode is a 2x3 grid, 0..5: up/down move by 3 and are undone when out of
                    // range.
                    exitCode += 3;
                    if (exitCode > 5) {
                        exitCode -= 3;
                    }
                    break;
                case -1:
                case 50:
                    exitCode -= 3;
                    if (exitCode < 0) {
                        exitCode += 3;
                    }
                    break;
                case -5:
                case -6:
                case 53:
                    switch (exitCode) {
                        case 0:
                            busy = true;
                            charIndex3 = 0;
                            fadeTimer = 9;
                            switchMode(6);
                            break;
                        case 1:
                            saveSlot = 1;
                            switchMode(1);
                            break;
                        case 2:
                            if (toggleTimer == 0) {
                                // Option 2 flips toggleTimer between 0 and 80.
                                toggleTimer = 80;
                            } else {
                                toggleTimer = 0;
                            }
                            break;
                        case 3:
                            fightLabels = menuTexts[1];
                            textScroll = 50;
                            switchMode(4);
                            break;
                        case 4:
                            fightLabels = menuTexts[0];
                            textScroll = 50;
                            switchMode(3);
                            break;
                        case 5:
                            persistSettings();
                            screenState = 12;
                            break;
                    }
                    break;
                case -4:
                case 54:
                    // Right wraps within the row: 2 goes to 0, 5 goes to 3.
                    exitCode = exitCode + 1 > exitCode / 3 * 3 + 2 ? exitCode / 3 * 3 : exitCode + 1;
                    break;
                case -3:
                case 52:
                    // Left wraps the other way: 0 goes to 2, 3 goes to 5.
                    exitCode = exitCode - 1 < exitCode / 3 * 3 ? exitCode / 3 * 3 + 2 : exitCode - 1;
                    break;
            }
        } else {
            // Before the menu is finished, only 53 or -5 does anything.
            if (keyCode == 53 || keyCode == -5) {
                switchMode(0);
            }
        }
    }

}
