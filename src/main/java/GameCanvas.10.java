import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class GameCanvas extends FullCanvas implements Runnable {
    String[][] textGroups;
    boolean talking;
    String[] saveSlotLabels; // two lines per slot: title, date
    Date clockDate;
    Calendar calendar;
    int visibleRows = 8;
    int partnerFlag;
    int listScroll; // negative offset of the first visible row
    int listCursor;
    int[][] itemIndexLists;
    int[] itemListCounts;
    int bagCount;
    MapCharacter currentActor;
    int targetIndex;
    Fighter playerFighter;
    Fighter partnerFighter;
    int moveState;
    int bagCursor;
    int selectedItem;
    int selectedChar;
    int menuChoice;
    int counter;
    boolean changingState;
    int pendingState;
    boolean scripting;
    int timer;
    int frame;
    short[][] mapObjects;
    short[][] eventFlags;
    int offsetX;
    int offsetY;
    int saveSlot;
    int keyHoldTime;
    int[] extraStats;
    int useTarget;
    boolean choosingTarget;
    int returnState;
    int backState;
    int saveCount;
    int[] saveData;
    String[] messages;
    String[] itemNames;
    String[] mapNames;
    short[][] questData;
    short[][] itemData; // [0] kind, [7] target type, [9] required level
    int step;
    int progress;
    MapCharacter[] mapCharacters;
    MapCharacter player;
    MapCharacter partner;
    int nextIndex;
    int stage;
    int[] armorIds;
    int[] charmIds;
    int[] weaponIds;
    int[] bootIds;
    int[] accessoryIds;
    int[] attackStats;
    int[] defenseStats;
    int[] speedStats;
    int[] luckStats;
    int[] magicStats;
    short[][] bagItems; // [0] item ids, [1] counts
    GameData gameData;
    Image bufferImage;
    int currentMap;
    boolean silentMap;
    boolean musicBlocked;
    int charSelectMode;
    boolean musicReady;
    boolean useThemeSong;
    int[][] quests; // [0] quest ids, [1] done flags
    static DirectGraphics directGraphics;
    int holdCounter;
    final int tileSize;
    final int mapColumns;
    int state;
    boolean hidden;
    boolean keyReleasedFlag;
    int lastKey;
    boolean keyHeld;
    Player midiPlayer;
    private int soundSetting;
    int currentSong;
    // integrity values checked against SplashCanvas.table at the start of each method
    public static int bagKey = 19475;
    public static int actionKey = 64562;
    public static int guardKey2 = 42297;
    public static int guardKey3 = 54026;
    public static int fightGate = 13921;
    public static int battleGate = 40866;
    public static int checkKey6 = 47551;
    public static int checkKey7 = 3072;

    /**
     * Handles keys on the equipment list of the selected character. It does nothing unless
     * checkKey6 matches SplashCanvas.table[6].
     */
    void keyEquipMenu(int key) {
        if (checkKey6 != SplashCanvas.table[6]) {
            return;
        }
        switch (key) {
            case -11:
            case -7:
                // Backing out goes to state 14 when there is no partner, and to state 13, the
                // character choice, when there is one.
                if (this.partnerFlag == 0) {
                    setState(14);
                    break;
                }
                setState(13);
                break;
            case -6:
            case -5:
            case 53:
                // Equipping needs a non-empty list. The cursor indexes
                // itemIndexLists[selectedChar], which maps list rows to bag columns.
                if (itemListCounts[selectedChar] > 0) {
                    int oldCount = itemListCounts[selectedChar];
                    short itemId = bagItems[0][itemIndexLists[selectedChar][listCursor]];
                    // itemData[itemId][9] is the minimum level. Below it, only the level tip is
                    // shown.
                    if (currentActor.level >= itemData[itemId][9]) {
                        int alreadyEquipped = 0;
                        // The kind in itemData[itemId][0] picks the slot to compare: 2 weapon, 3
                        // armor, 4 boots, 5 accessory, and any other kind the charm.
                        if (itemData[itemId][0] == 2) {
                            if (itemId == weaponIds[selectedChar]) {
                                alreadyEquipped = 1;
                            }
                        } else if (itemData[itemId][0] == 3) {
                            if (itemId == armorIds[selectedChar]) {
                                alreadyEquipped = 1;
                            }
                        } else if (itemData[itemId][0] == 4) {
                            if (itemId == bootIds[selectedChar]) {
                                alreadyEquipped = 1;
                            }
                        } else if (itemData[itemId][0] == 5) {
                            if (itemId == accessoryIds[selectedChar]) {
                                alreadyEquipped = 1;
                            }
                        } else if (itemId == charmIds[selectedChar]) {
                            alreadyEquipped = 1;
                        }
                        if (alreadyEquipped != 0) {
                            addTip("\u4e0e\u76ee\u524d\u88c5\u5907\u76f8\u540c");
                            break;
                        }
                        // useItem can remove the item from this character's list, so the count may
                        // now be lower than oldCount.
                        useItem(itemId, 0, selectedChar);
                        // keep the cursor inside the shortened list
                        if (itemListCounts[selectedChar] > 0 && itemListCounts[selectedChar] < oldCount) {
                            if (listCursor >= itemListCounts[selectedChar]) {
                                listCursor = itemListCounts[selectedChar] - 1;
                                if (listScroll < 0) {
                                    listScroll++;
                                }
                            } else if (listScroll < 0 && -listScroll + visibleRows > itemListCounts[selectedChar]) {
                                listScroll++;
                            }
                        }
                        addTip("<" + itemNames[itemId] + ">\u88c5\u5907\u6210\u529f");
                        break;
                    }
                    addTip("\u5347\u81f3" + itemData[itemId][9] + "\u7ea7\u624d\u53ef\u88c5\u5907");
                }
                break;
            case -4:
            case 54:
                if (itemListCounts[selectedChar] > 0 && listCursor + 1 < itemListCounts[selectedChar]) {
                    // The cursor is on the last visible row, -listScroll + visibleRows - 1, so the
                    // window shifts one row down first.
                    if (listCursor == -listScroll + visibleRows - 1) {
                        listScroll--;
                    }
                    listCursor++;
                }
                break;
            case -3:
            case 52:
                if (itemListCounts[selectedChar] > 0 && listCursor > 0) {
                    // The cursor is on the first visible row, so the window shifts up before the
                    // cursor moves.
                    if (listCursor == -listScroll) {
                        listScroll++;
                    }
                    listCursor--;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles bag keys. If returnState is 8 the bag was opened from a fight, and both back and
     * confirm return to state 8 with the chosen item. Otherwise items are used in place.
     */
    void keyBagMenu(int key) {
        if (actionKey != SplashCanvas.table[1]) {
            return;
        }
        switch (key) {
            case -11:
            case -7:
                if (returnState == 8) {
                    if (bagItems != null && bagItems[0] != null && bagItems[0].length > 0) {
                        // A battle pick defaults to the player, index 0. If the player has no hp
                        // and the item's target type [7] is not 2, the pick goes to index 1. This
                        // happens even when there is no partner.
                        selectedItem = bagItems[0][itemIndexLists[2][bagCursor]];
                        targetIndex = 0;
                        if (partnerFlag == 0) {
                            targetIndex = 0;
                        } else if (partnerFighter.hp <= 0 && itemData[selectedItem][7] != 2) {
                            targetIndex = 0;
                        }
                        if (playerFighter.hp <= 0 && itemData[selectedItem][7] != 2) {
                            targetIndex = 1;
                        }
                    } else {
                        // -1 tells state 8 that no item was chosen because the bag is empty.
                        selectedItem = -1;
                    }
                    setState(8);
                    break;
                }
                // Back first cancels the target choice, and only a second press leaves the bag.
                if (choosingTarget) {
                    choosingTarget = false;
                    break;
                }
                setState(14);
                break;
            case -6:
            case -5:
            case 53:
                if (returnState == 8) {
                    if (bagItems != null && bagItems[0] != null && bagItems[0].length > 0) {
                        selectedItem = bagItems[0][itemIndexLists[2][bagCursor]];
                        targetIndex = 0;
                        if (partnerFlag == 0) {
                            targetIndex = 0;
                        } else if (partnerFighter.hp <= 0 && itemData[selectedItem][7] != 2) {
                            targetIndex = 0;
                        }
                        if (playerFighter.hp <= 0 && itemData[selectedItem][7] != 2) {
                            targetIndex = 1;
                        }
                    } else {
                        selectedItem = -1;
                    }
                    setState(8);
                    break;
                }
                if (bagCursor < bagCount) {
                    // With a partner, the first confirm opens the target choice and the second
                    // uses the item on useTarget. Without one, the item goes straight to the
                    // player.
                    if (!choosingTarget && partnerFlag != 0) {
                        choosingTarget = true;
                        useTarget = 0;
                        break;
                    }
                    choosingTarget = false;
                    if (partnerFlag == 0) {
                        useTarget = 0;
                    }
                    useItem(bagItems[0][itemIndexLists[2][bagCursor]], 0, useTarget);
                }
                break;
            case -4:
            case 54:
                if (choosingTarget) {
                    if (partnerFlag == 1) {
                        useTarget = useTarget == 0 ? 1 : 0;
                        break;
                    }
                    useTarget = 0;
                    break;
                }
                // The cursor stays within slots 0 to 44. Up and down keys step 9, one grid row,
                // and refuse a step that would leave the range instead of clamping.
                bagCursor = bagCursor + 1 > 44 ? bagCursor : bagCursor + 1;
                break;
            case -3:
            case 52:
                if (choosingTarget) {
                    if (partnerFlag == 1) {
                        useTarget = useTarget == 0 ? 1 : 0;
                        break;
                    }
                    useTarget = 0;
                    break;
                }
                bagCursor = bagCursor - 1 < 0 ? bagCursor : bagCursor - 1;
                break;
            case -2:
            case 56:
                if (!choosingTarget) {
                    bagCursor = bagCursor + 9 > 44 ? bagCursor : bagCursor + 9;
                }
                break;
            case -1:
            case 50:
                if (!choosingTarget) {
                    bagCursor = bagCursor - 9 < 0 ? bagCursor : bagCursor - 9;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Two-entry menu. Choice 0 opens equipment, through character selection when a partner exists.
     * Choice 1 opens state 10 and remembers this state in returnState.
     */
    void keyMenuChoice(int key) {
        if (checkKey6 != SplashCanvas.table[6]) {
            return;
        }
        switch (key) {
            case -11:
            case -7:
                setState(0);
                break;
            case -6:
            case -5:
            case 53:
                selectedChar = 0;
                if (menuChoice == 0) {
                    if (partnerFlag == 0) {
                        currentActor = player;
                        setState(15);
                        break;
                    }
                    setState(13);
                    break;
                }
                returnState = state;
                setState(10);
                break;
            case -4:
            case -3:
            case 52:
            case 54:
                menuChoice = menuChoice == 0 ? 1 : 0;
                break;
            default:
                break;
        }
    }

    /**
     * charSelectMode 0 is the new-game choice and any other value is the in-game choice. Selecting
     * index 1 picks the partner only when partnerFlag is 1.
     */
    void keyCharacterSelect(int key) {
        if (actionKey != SplashCanvas.table[1]) {
            return;
        }
        switch (key) {
            case -11:
            case -7:
                if (charSelectMode == 0) {
                    setState(0);
                    break;
                }
                setState(14);
                break;
            case -6:
            case -5:
            case 53:
                if (partnerFlag == 1 && selectedChar == 1) {
                    currentActor = partner;
                } else {
                    currentActor = player;
                }
                if (charSelectMode == 0) {
                    // The new game is set up before the state switch, so state 2 starts with the
                    // chosen actor.
                    startNewGame();
                    setState(2);
                    break;
                }
                if (menuChoice == 0) {
                    setState(15);
                    break;
                }
                returnState = state;
                setState(10);
                break;
            case -4:
            case -3:
            case 52:
            case 54:
                selectedChar = selectedChar == 0 ? 1 : 0;
                break;
            default:
                break;
        }
    }

    void keyReturn(int key) {
        if (checkKey7 != SplashCanvas.table[7]) {
            return;
        }
        switch (key) {
            case -11:
            case -7:
                setState(backState);
                break;
            default:
                break;
        }
    }

    /**
     * Adds a quest and shows its text from questData[6]. -1 means no quest. Ids are not checked
     * for duplicates, so a repeated id gets its own entry.
     */
    void addQuest(int questId) {
        if (checkKey7 != SplashCanvas.table[7]) {
            return;
        }
        if (questId == -1) {
            return;
        }
        addTip(messages[questData[6][questId]]);
        if (quests == null) {
            quests = new int[2][1];
            quests[0][0] = questId;
            quests[1][0] = 0;
        } else {
            // The arrays grow by one per quest. The new done flag stays 0 from array
            // initialisation.
            int[][] grown = new int[2][quests[0].length + 1];
            for (int index = 0; index < quests[0].length; index++) {
                grown[0][index] = quests[0][index];
                grown[1][index] = quests[1][index];
            }
            grown[0][quests[0].length] = questId;
            quests = grown;
        }
    }

    /**
     * Marks every open entry with this id as done and grants questData[4] as an item and
     * questData[5] through useItem. A done entry never rewards again, but duplicate entries each
     * reward once.
     */
    void completeQuest(int questId) {
        if (checkKey6 != SplashCanvas.table[6]) {
            return;
        }
        if (questId != -1 && quests != null) {
            for (int index = 0; index < quests[0].length; index++) {
                if (quests[0][index] == questId && quests[1][index] == 0) {
                    quests[1][index] = 1;
                    addItem(questData[4][questId], 2);
                    useItem(questData[5][questId], 2, 0);
                }
            }
            return;
        }
    }

    protected void keyReleased(int key) {
        if (battleGate != SplashCanvas.table[5]) {
            return;
        }
        // Only a release of the last pressed key counts, so a release from an earlier key does not
        // end the current hold.
        if (key == lastKey) {
            keyReleasedFlag = true;
        }
    }

    /**
     * Clears hold state. In state 7 the player stops unless a script or a conversation owns
     * movement. In state 2, releasing left ends moveState 4 and releasing right ends moveState 6.
     * States 3 and 4 reset the hold counters.
     */
    void releaseKey() {
        if (battleGate != SplashCanvas.table[5]) {
            return;
        }
        keyHeld = false;
        if (state != 3 && state != 4) {
            if (state == 7) {
                keyHoldTime = 0;
                if (!scripting && !talking) {
                    player.stop();
                }
            } else if (state == 2) {
                if (lastKey != -3 && lastKey != 52) {
                    if ((lastKey == -4 || lastKey == 54) && moveState == 6) {
                        moveState = 0;
                    }
                } else if (moveState == 4) {
                    moveState = 0;
                }
            }
        } else {
            holdCounter = 0;
            keyHoldTime = 0;
        }
    }

    protected void hideNotify() {
        if (guardKey2 != SplashCanvas.table[2]) {
            return;
        }
        hidden = true;
        // A hidden canvas gets no real release event, so one is sent for the last key to end any
        // hold. Music stops as well.
        keyReleased(lastKey);
        stopSound();
    }

    // Draws a region of the image flipped or rotated, through Nokia's DirectGraphics when available.
    static final void drawTransformed(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width,
            int height, int transform) {
        if (checkKey6 != SplashCanvas.table[6]) {
            return;
        }
        // The clip is reset before and after the draw, because clipRect only narrows the current
        // clip.
        graphics.setClip(0, 0, MainMIDlet.screenWidth, MainMIDlet.screenHeight);
        if (MainMIDlet.directGraphicsSupported) {
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            if (transform == 0) {
                graphics.clipRect(x, y, width, height);
                directGraphics.drawImage(image, x - srcX, y - srcY, 0, 0);
            } else if (transform == 1) {
                graphics.clipRect(x, y - height, width, height);
                // The whole image is drawn shifted so that, after flipping, only the wanted region
                // falls inside the clip. With image height 64, srcY 16 and y 100, the image is
                // drawn at 100 + 16 - 64 = 52.
                directGraphics.drawImage(image, x - srcX, y + srcY - image.getHeight(), 0, 16384);
            } else if (transform == 2) {
                graphics.clipRect(x - width, y, width, height);
                directGraphics.drawImage(image, x + srcX - image.getWidth(), y - srcY, 0, 8192);
            } else if (transform == 3) {
                graphics.clipRect(x - width, y - height, width, height);
                directGraphics.drawImage(image, x + srcX - image.getWidth(), y + srcY - image.getHeight(), 0, 180);
            } else if (transform == 4) {
                graphics.clipRect(x, y, height, width);
                directGraphics.drawImage(image, x - srcY, y - srcX, 0, 16474);
            } else if (transform == 5) {
                graphics.clipRect(x - height, y, height, width);
                directGraphics.drawImage(image, x + srcY - image.getHeight(), y - srcX, 0, 270);
            } else if (transform == 6) {
                graphics.clipRect(x, y - width, height, width);
                directGraphics.drawImage(image, x - srcY, y + srcX - image.getWidth(), 0, 90);
            } else if (transform == 7) {
                graphics.clipRect(x - height, y - width, height, width);
                directGraphics.drawImage(image, x + srcY - image.getHeight(), y + srcX - image.getWidth(), 0, 16654);
            }
            graphics.setClip(0, 0, MainMIDlet.screenWidth, MainMIDlet.screenHeight);
        } else {
            if (transform == 0) {
                MainMIDlet.drawClipped(graphics, image, x, y, srcX, srcY, width, height);
                return;
            }
            // Without DirectGraphics, drawRegion takes the same transform value. The anchor
            // matches the edges used by the clip in the branch above.
            int anchor = 0;
            if (transform == 1) {
                anchor = 36;
            } else if (transform == 2) {
                anchor = 24;
            } else if (transform == 3) {
                anchor = 40;
            } else if (transform == 4) {
                anchor = 20;
            } else if (transform == 5) {
                anchor = 24;
            } else if (transform == 6) {
                anchor = 36;
            } else if (transform == 7) {
                anchor = 40;
            }
            graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
        }
    }

    /**
     * Writes one save slot. data[0] holds the number of used entries, data[1..45] hold fixed
     * fields, and variable sections follow from index 46 on.
     */
    void saveGame() {
        if (fightGate != SplashCanvas.table[4]) {
            return;
        }
        int[] data = new int[800];
        data[1] = currentMap;
        long currentTimeMillis = System.currentTimeMillis();
        clockDate.setTime(currentTimeMillis);
        calendar.setTime(clockDate);
        // Calendar fields 1, 2 and 5 are year, zero-based month and day, so the month gets 1
        // added.
        data[2] = calendar.get(1);
        data[3] = calendar.get(2) + 1;
        data[4] = calendar.get(5);
        saveCount++;
        data[5] = saveCount;
        data[6] = partnerFlag;
        data[7] = player.level;
        data[8] = partner.level;
        data[9] = stage;
        data[10] = progress;
        data[11] = partnerFlag;
        // Positions are saved as 16-pixel tiles, so pixelX 40 is stored as 2 and any offset within
        // the tile is dropped.
        data[12] = player.pixelX / 16;
        data[13] = player.pixelY / 16;
        data[14] = player.experience;
        data[15] = player.direction;
        data[16] = player.hp;
        data[17] = player.mp;
        data[18] = attackStats[0];
        data[19] = defenseStats[0];
        data[20] = speedStats[0];
        data[21] = luckStats[0];
        data[22] = magicStats[0];
        data[23] = armorIds[0];
        data[24] = charmIds[0];
        data[25] = accessoryIds[0];
        data[26] = partner.pixelX / 16;
        data[27] = partner.pixelY / 16;
        data[28] = partner.experience;
        data[29] = partner.direction;
        data[30] = partner.hp;
        data[31] = partner.mp;
        data[32] = attackStats[1];
        data[33] = defenseStats[1];
        data[34] = speedStats[1];
        data[35] = luckStats[1];
        data[36] = magicStats[1];
        data[37] = armorIds[1];
        data[38] = charmIds[1];
        data[39] = accessoryIds[1];
        data[40] = weaponIds[0];
        data[41] = bootIds[0];
        data[42] = weaponIds[1];
        data[43] = bootIds[1];
        data[44] = extraStats[0];
        data[45] = extraStats[1];
        // Each section writes its length first and then row 0 followed by row 1. A null array
        // writes a length of 0. Loading must read in this same order.
        int pos = 45;
        if (bagItems == null) {
            pos++;
            data[pos] = 0;
        } else {
            pos++;
            data[pos] = bagItems[0].length;
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < bagItems[0].length; col++) {
                    pos++;
                    data[pos] = bagItems[row][col];
                }
            }
        }
        if (quests == null) {
            pos++;
            data[pos] = 0;
        } else {
            pos++;
            data[pos] = quests[0].length;
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < quests[0].length; col++) {
                    pos++;
                    data[pos] = quests[row][col];
                }
            }
        }
        // These loops assume mapObjects, eventFlags and mapCharacters are non-null and never
        // change length between saves, since no count is stored.
        for (int index = 0; index < mapObjects.length; index++) {
            pos++;
            data[pos] = mapObjects[index][5];
        }
        for (int index = 0; index < eventFlags.length; index++) {
            pos++;
            data[pos] = eventFlags[index][1];
        }
        // The last map character is not saved. Seven values are stored per character. The hidden
        // and removed flags are written inverted, so 1 means shown or present.
        for (int index = 0; index < mapCharacters.length - 1; index++) {
            pos++;
            data[pos] = mapCharacters[index].direction;
            pos++;
            data[pos] = mapCharacters[index].pixelX / 16;
            pos++;
            data[pos] = mapCharacters[index].pixelY / 16;
            pos++;
            data[pos] = mapCharacters[index].state;
            pos++;
            data[pos] = mapCharacters[index].action;
            if (mapCharacters[index].hidden) {
                pos++;
                data[pos] = 0;
            } else {
                pos++;
                data[pos] = 1;
            }
            if (mapCharacters[index].removed) {
                pos++;
                data[pos] = 0;
            } else {
                pos++;
                data[pos] = 1;
            }
        }
        // pos pointed at the last value written, so adding one gives the count including data[0].
        // The total must stay under 800 or the write throws.
        pos++;
        data[0] = pos;
        saveData = new int[pos];
        for (int index = 0; index < pos; index++) {
            saveData[index] = data[index];
        }
        Object o = null;
        // The slot record key is the base name plus the slot number. The labels are rebuilt from
        // the saved values, two entries per slot.
        MainMIDlet.saveRecord(MainMIDlet.toBytes(saveData), "GCJZNLS" + saveSlot);
        saveSlotLabels[saveSlot * 2] = "<\u5b58\u6863" + saveData[5] + ">" + mapNames[saveData[1]];
        clockDate.setTime(currentTimeMillis);
        calendar.setTime(clockDate);
        saveSlotLabels[saveSlot * 2 + 1] = formatNumber(saveData[2]) + "/" + formatNumber(saveData[3]) + "/"
                + formatNumber(saveData[4]);
        // The settings record keeps saveCount, so the next save number survives a restart.
        saveSettings();
    }

    void saveSettings() {
        if (actionKey != SplashCanvas.table[1]) {
            return;
        }
        int[] settings = new int[2];
        settings[0] = soundSetting;
        settings[1] = saveCount;
        MainMIDlet.saveRecord(MainMIDlet.toBytes(settings), "GCJZNLS");
    }

    void updateMusic() {
        if (guardKey3 != SplashCanvas.table[3]) {
            return;
        }
        // Music plays only with sound on, outside state 6, when not blocked and ready, and not on
        // a silent map in state 7. Otherwise any song is stopped.
        if (soundSetting != 0 && state != 6 && !musicBlocked && musicReady && (state != 7 || !silentMap)) {
            // During a transition to a state with a different song, the old song is left alone so
            // it does not restart just before the switch.
            if (changingState && songForState(state) != songForState(pendingState)) {
                return;
            }
            int currentSong = this.currentSong;
            int song = songForState(state);
            // The grouping is (song changed and valid) or no player. A missing player always
            // triggers playSong.
            if (this.currentSong != song && song != -1 || midiPlayer == null) {
                playSong(song);
            }
            return;
        }
        if (this.currentSong != -1) {
            stopSound();
        }
    }

    void playSong(int currentSong) {
        if (bagKey != SplashCanvas.table[0]) {
            return;
        }
        try {
            // Stopping closes and nulls the player. An existing player is reused only when no song
            // is marked, as after loadSong. In that case it starts as is, and the requested number
            // is only recorded.
            if (this.currentSong != -1) {
                stopSound();
            }
            if (midiPlayer == null) {
                midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + currentSong + ".mid"),
                        "audio/midi");
                midiPlayer.realize();
                // A loop count of -1 repeats the song without end.
                midiPlayer.setLoopCount(-1);
                ((VolumeControl) midiPlayer.getControl("VolumeControl")).setLevel(80);
            }
            midiPlayer.start();
            this.currentSong = currentSong;
        } catch (Exception e1) {
            System.out.println("playSoundErro" + e1.toString());
        }
    }

    /**
     * Prepares a player without starting it, for playSong to start later. It does nothing while
     * sound is off.
     */
    void loadSong(int song) {
        if (checkKey6 != SplashCanvas.table[6]) {
            return;
        }
        try {
            if (soundSetting == 0) {
                return;
            }
            if (currentSong != -1) {
                stopSound();
            }
            midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + song + ".mid"), "audio/midi");
            midiPlayer.realize();
            midiPlayer.setLoopCount(-1);
            ((VolumeControl) midiPlayer.getControl("VolumeControl")).setLevel(80);
        } catch (Exception e1) {
            System.out.println("initSoundErro" + e1.toString());
        }
    }

    private final void stopSound() {
        if (guardKey2 != SplashCanvas.table[2]) {
            return;
        }
        try {
            if (midiPlayer != null) {
                midiPlayer.stop();
                midiPlayer.close();
                midiPlayer = null;
                // currentSong returns to -1 only when a player existed. -1 is what updateMusic and
                // playSong read as silence.
                currentSong = -1;
            }
        } catch (MediaException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Songs: 0 or 2 for states 0 (only when music is ready), 1, 3 and 4, chosen by useThemeSong. 3
     * for state 8, and for state 10 when it was opened from 8. 2 otherwise. This never returns -1.
     */
    int songForState(int gameState) {
        if (checkKey7 != SplashCanvas.table[7]) {
            return 0;
        }
        int currentSong = this.currentSong;
        int song;
        if (gameState == 0 && musicReady) {
            if (useThemeSong) {
                song = 0;
            } else {
                song = 2;
            }
        } else if (gameState != 1 && gameState != 4 && gameState != 3) {
            if (gameState == 8) {
                song = 3;
            } else if (gameState == 10) {
                if (returnState == 8) {
                    song = 3;
                } else {
                    song = 2;
                }
            } else {
                song = 2;
            }
        } else if (useThemeSong) {
            song = 0;
        } else {
            song = 2;
        }
        return song;
    }
}
