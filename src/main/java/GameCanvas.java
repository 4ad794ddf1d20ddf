/*
 * Runs a full-screen role-playing game on one canvas. A thread started in the constructor loops in
 * run(): each frame it dispatches at most one buffered key per press, advances whichever screen
 * screenState names, updates music and repaints, then sleeps out the rest of delay milliseconds.
 * Screens change through switchMode, which draws the old screen into backBuffer and starts a fade;
 * updateState steps that fade through the pixels16 or pixelsRgb overlay and, at its midpoint,
 * swaps screenState to lastState and redraws the new screen's static layer. loadLevel runs on a
 * LoadLevelThread behind the loading screen and reads map tiles, actors and any save data; play
 * then goes through runGame, updateGame, script actions, dialogs and the gauge-based battle in
 * updateFight. Most methods first compare one static key field with an entry of SplashCanvas.table
 * and return without acting when they differ.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Copied in order by loadGameData into soloHeroX, soloHeroY, duoHeroX, duoHeroY, duoPartnerX
     * and duoPartnerY. These are the battle screen points where drawFight places item-target
     * pointers and draws foe effects, so each pair must match where the hero and partner actually
     * stand in each battle layout.
     */
    int[] layoutValues = {170, 202, 150, 212, 190, 192};
    int[][] buttonOffsets = {{62, 86}, {47, 96, 85, 76}, {32, 96, 70, 96, 92, 76}};
    /**
     * Sized in the constructor to one cell per 16-pixel tile of the screen, plus one extra row and
     * one extra column: a 240 by 320 screen gives 21 rows of 16 cells.
     */
    byte[][] tileMap;
    byte[][] tileData;
    /**
     * Fade counter that updateState moves in steps of 5. It climbs 0, 5, 10, 15 while fading out;
     * the screen swap happens at 15; it then goes on to 30, where the fade ends and paused is
     * cleared.
     */
    int phase;
    /**
     * Full-screen overlay for the 16-bit path. updateState fills every entry with one 4444 ARGB
     * value per fade step, and paint draws it over backBufferImage while paused. drawItemPanel
     * reuses the same array as the dim layer behind its hero picker. The constructor sets
     * pixels16Mode to true before it allocates, so this is the array that gets allocated.
     */
    static short[] pixels16;
    /**
     * Int ARGB counterpart of pixels16 for the drawRGB path. It is only allocated when
     * pixels16Mode is false at construction, and updateState fills it from fadeColors by fadeLevel
     * / 3.
     */
    int[] pixelsRgb;
    /**
     * One /game_data record read in loadGameData. loadLevel uses it for a new game: entries 0 to 4
     * are the hero's starting headgear, bracer, weapon, armor and boots ids, entries 5 to 9 are
     * the partner's in the same order, and entry 10 is the starting silver.
     */
    short[] startData;
    /**
     * One row per map, with ten shorts per layout actor, passed straight to the MapCharacter
     * constructor in order. loadLevel derives the actor count as length / 10 + 2; the two extra
     * slots are for partnerActor and player.
     */
    short[][] monsterLayouts;
    /**
     * Ids of the tile sheet, the two map layers and the two battle layers last loaded by
     * loadLevel. When the next map's mapInfo row names the same ids, the image and byte arrays
     * already held by the renderers are reused instead of being read again. The value -1 means
     * nothing has been loaded yet.
     */
    int loadedMapId = -1;
    int loadedValueMapId = -1;
    int loadedFightMapId = -1;
    /**
     * Draws the markers that ride along the battle action gauge. frameTable[shape][4] picks the
     * frame for each fighter's marker.
     */
    AnimationPlayer gaugeSprite;
    int[] fadeColors = {16777215, 872415231, 1728053247, -1711276033, -855638017, -1};
    /**
     * Wrapped tip messages, one array of lines per message. While this is non-null, run() calls
     * updateScroll instead of the screen's own update, and dispatchKey sends keys to
     * handleSoftKey. A tip therefore holds up play until the box closes and this is set back to
     * null.
     */
    String[][] tipLines;
    /**
     * Set by updateFight when the heroes lose. While it is set, the in-game menu refuses
     * everything but load, sound, help, about and exit. Once the defeat tip closes, updateScroll
     * sends the player to the slot screen in load mode.
     */
    boolean gameOver;
    /**
     * Animated width of the tip box. updateScroll grows it by tipBoxStep up to tipBoxWidth while
     * the box opens, and shrinks it to 0 while the box closes. drawTextBox draws nothing while it
     * is 0.
     */
    int boxWidth;
    /**
     * Full width of the tip box. A step of a quarter of it makes the box open in four frames: 40,
     * 80, 120, 160. addTip wraps message text 10 pixels narrower than this.
     */
    int tipBoxWidth = 160;
    /**
     * Step is a quarter of tipBoxWidth, computed once at construction; changing tipBoxWidth later does
     * not update it.
     */
    int tipBoxStep = tipBoxWidth / 4;
    /**
     * While true, the tip box opens and shows its messages. handleSoftKey sets it false on the
     * last message, which makes updateScroll narrow the box and then drop it. updateScroll sets it
     * true again when the box is removed, ready for the next tip.
     */
    boolean redrawNeeded = true;
    String[][] mainMenu = {{"开始游戏", "读取存档", "关于", "帮助", "退出游戏"}, new String[0]};
    /**
     * Frames from /menu_data. Image 0 is the picture shown on the title after the first load, 1 is
     * the alternate-layout background, 2 is the menu interface sheet and 3 is the tile repeated
     * down the side columns by drawBackground. loadLevel nulls entries 0 to 2 to free memory.
     */
    Image[] images;
    /**
     * Shared interface sprite. Its fixed frames are painted for icons, arrows, cursors, panel
     * edges and digits. In battle its sequence number doubles as the command wheel state: 2 while
     * the wheel opens, 3 to 6 for the four commands, 7 once a command is confirmed and 0 when
     * idle. loadGameData replaces the menu version with sprite set 20.
     */
    AnimationPlayer interfaceSprite;
    /**
     * Geometry of the about/help text area, set in loadMenu: a box at (10, 50) that is 240 pixels
     * high, with 25-pixel rows. Its width is screenWidth minus twice listX, which is 220 on a
     * 240-pixel screen.
     */
    int listX;
    int listY;
    int listHeight;
    int listRowHeight;
    /**
     * Two strings per save slot. Index slot*2 holds the title and slot*2+1 the date line; both are
     * "" for an empty slot. The entries for slot 0, the new-game box, are never filled.
     */
    String[] slotLabels;
    /**
     * Slot 0 is the new-game entry; slots 1 to 3 map to the records GCJZNLS1 to GCJZNLS3.
     */
    int saveSlotCount = 4;
    /**
     * A scratch Date and Calendar, reused whenever a save's date is written, so no new objects are
     * made per save.
     */
    Date clockDate;
    Calendar calendar;
    int savedTime;
    /**
     * Y of the first text line in the about/help view and in the scrolling story text. It starts
     * at or below the top of the text area and decreases as the text scrolls up.
     */
    int iScrollOffset;
    /**
     * Frames left before an open tip dismisses itself. updateScroll counts it down only once the
     * box is at full width, and sends a confirm key when it reaches 0. Battle messages such as a
     * failed escape set it to 4.
     */
    int actionDelay;
    /**
     * Index into tipLines of the message on show. It is reset to 0 when the first message of a
     * batch arrives, and advanced each time the box slides shut between messages.
     */
    int tipIndex;
    /**
     * Width of the equipment strip, counted in items. The backpack screen shows at most this many
     * candidates of 17 pixels each and scrolls for the rest.
     */
    int visibleItems = 8;
    /**
     * Item icons, where the frame number is the item id. Frames 68 and 69 are slot backgrounds: 68
     * for an empty or wearable slot, 69 for an item above the character's level.
     */
    AnimationPlayer itemSprite;
    /**
     * Hero portraits. Frame 0 is used for the hero and 1 for the partner on the tab, battle and
     * target screens; other callers pass activeColumn, chapter or a speaker frame.
     */
    AnimationPlayer portraitSprite;
    /**
     * 0 while the hero fights alone, 1 once the partner has joined; finishing script row 81 sets
     * it to 1. It selects the battle layout and decides whether partner menus, targets and
     * experience apply.
     */
    int mode;
    int modeTimer;
    /**
     * Scroll of the equipment strip, kept as a non-positive item count: -2 means the first two
     * candidates are scrolled off the left.
     */
    int listScroll;
    /**
     * Index into categoryIndices[activeColumn] of the equipment candidate under the cursor.
     */
    int listCursor;
    int subState;
    /**
     * Three lists of bagItems column indices, rebuilt by buildCategories: row 0 holds items the
     * hero can equip, row 1 items the partner can equip and row 2 medicines. Each row has room for
     * 66 entries.
     */
    int[][] categoryIndices;
    int[] rowOffsets;
    /**
     * Lengths of categoryIndices rows 0 and 1, one per hero.
     */
    int[] itemCounts;
    /**
     * Length of categoryIndices row 2, the medicine list.
     */
    int medicineCount;
    /**
     * The character whose stats and equipment the stat and backpack screens show and change:
     * player or partnerActor, depending on the chosen column.
     */
    MapCharacter mainPlayer;
    /**
     * Number of bag rows scrolled off the top of the shop's sell grid, kept as zero or a negative
     * number.
     */
    int shopBagScroll;
    /**
     * Shop cursor. Values 0 to 20 walk the fixed buy grid of 7 columns, and values from 21 up walk
     * the player's items in bag order.
     */
    int shopCursor;
    /**
     * Item ids offered in the buy grid. Cells beyond its length show nothing and cannot be bought.
     */
    int[] shopStock;
    short[][] tileFlags;
    /**
     * Row of frameTable whose column 2 gives the shopkeeper's portrait frame.
     */
    int shopkeeperShape;
    /**
     * Battle screen points for the solo hero, and for the hero and partner in the two-hero layout.
     * drawFight places selection pointers and foe effects at these points.
     */
    int soloHeroX;
    int soloHeroY;
    int duoHeroX;
    int duoHeroY;
    int duoPartnerX;
    int duoPartnerY;
    /**
     * All battle units, heroes and foes together. updateFight re-sorts them by curY every frame so
     * that drawFight can paint them back to front.
     */
    Fighter[] fighters;
    /**
     * Enemy units. targetIndex and the per-frame loops walk them by index, and foe 0 is the only
     * one that may use a kind-2 opponent's skill table.
     */
    Fighter[] foes;
    /**
     * Confirmed battle command: 0 none, 3 attack, 30 attack on the only living foe, 4 skill, -1
     * cancelled. handleBattleKey copies it from the command wheel's sequence number.
     */
    int battleCommand;
    /**
     * Index into foes of the current target.
     */
    int targetIndex;
    /**
     * Receiver of an item, or the side picked while choosing a skill target: 0 the hero, 1 the
     * partner.
     */
    int selectionIndex;
    Fighter heroFighter;
    Fighter partnerFighter;
    /**
     * Portrait frame for each speaker code, indexed through dialogCodes and kept parallel to
     * speakerNames.
     */
    short[] iconData;
    /**
     * Actor for each typeCode on the current map, rebuilt by loadLevel with room for codes 0 to
     * 28.
     */
    MapCharacter[] actorById;
    int[] statPoints;
    /**
     * Row of the stat screen under the cursor, 0 to 3: attack, agility, constitution and inner
     * power, in the order drawScreen lists them.
     */
    int statCursor;
    /**
     * Which arrow on the stat screen shows as pressed: 4 the left one, 6 the right one, 0 neither.
     * releaseKey clears it when the matching key comes up.
     */
    int moveState;
    /**
     * Help text for each stat row, wrapped to 180 pixels under the stat screen.
     */
    String[] descriptions;
    /**
     * Cell of the 9 by 5 medicine grid, 0 to 44, counted row by row.
     */
    int bagCursor;
    /**
     * Medicine the battle returned with, or -1. While it is set, handleBattleKey picks who
     * receives it and drawFight shows a pointer over that fighter.
     */
    int selectedItem;
    /**
     * 0 for the hero, 1 for the partner. It selects the column of every per-hero array and the
     * highlighted tab.
     */
    int activeColumn;
    /**
     * Screen that opened the stat screen. When it is the battle, confirming carries on the
     * level-up chain instead of going back to the menu.
     */
    int previousState;
    /**
     * Choice on the item menu: 0 equipment, 1 medicine.
     */
    int menuChoice;
    /**
     * Turns on the memory and frame-time readout. run() then forces a garbage collection every
     * frame before measuring.
     */
    boolean isTest;
    int totalMemory = 0;
    int freeMemory = 0;
    int actualLoops;
    /**
     * Current and target heights of the tip box. boxInnerHeight is 18 pixels per line plus 10, so
     * a three-line message needs 64; boxHeight slides toward it when a message opens and back to 0
     * between messages.
     */
    int boxHeight;
    int boxInnerHeight;
    /**
     * sliding is set while the tip box changes height. slideBack says the box is closing toward
     * the next message rather than opening.
     */
    boolean slideBack;
    boolean sliding;
    /**
     * Frames that a type-4 script action holds the fully faded screen before finishAction runs.
     */
    int waitFrames;
    /**
     * True while a fade runs. run() then calls updateState instead of the screen's own update, and
     * paint shows backBufferImage under the overlay.
     */
    boolean paused;
    /**
     * Screen the running fade leads to. updateState copies it into screenState at the midpoint of
     * the fade.
     */
    int lastState;
    /**
     * True during the first half of a fade. updateState clears it when the screens are swapped.
     */
    boolean fadeOutPhase;
    /**
     * Set by startAction for a type-3 action, so that runGame places the actor and starts its
     * animation only once, on the first frame after the camera settles.
     */
    boolean handleMode;
    /**
     * True while a row of actionScript is in progress. It blocks new triggers in updateGame and
     * most player input in handleGameKey.
     */
    boolean scriptRunning;
    /**
     * Type of the running script row, copied from column 6. startAction turns the join and leave
     * types, 6 and 7, into walk type 0 once it has set them up.
     */
    int actionType = 0;
    /**
     * False while the camera is still panning toward the actor of a walk action. runGame sets it
     * when the pan ends, and only then starts walking the actor.
     */
    boolean atStart;
    /**
     * Camera offsets used for pans. stepCursor moves cameraX and cameraY toward targetX and
     * targetY by up to 8 pixels per axis per frame. Input, dialogs and many actions wait until
     * both pairs are equal.
     */
    int cameraX;
    int cameraY;
    int targetX;
    int targetY;
    /**
     * Row of actionScript being run, or -1 when none. finishAction reads the row's trailing
     * columns when the action ends.
     */
    int scriptRow;
    /**
     * Offset into the waypoint pairs of a walk action. The actor heads for columns 8+offset and
     * 9+offset, and the offset grows by 2 at each waypoint reached.
     */
    int waypointOffset;
    /**
     * Script rows. Column 0 is the map, 1 to 3 the x, y and length of the trigger strip, 4 its
     * orientation, 5 a done flag, 6 the action type, and later columns hold the type's parameters.
     * The last six columns are read from the end: event to toggle, next script, quest to complete,
     * quest to add, end action and required quest, with -1 meaning none.
     */
    short[][] actionScript;
    /**
     * Event rows. Column 0 is the map, column 1 the current state (0 or 1), and every later column
     * a typeCode of an actor the event shows or hides.
     */
    short[][] eventData;
    /**
     * Snapshot of every event's starting state, taken at the first load and copied back into
     * eventData for each new game.
     */
    short[] eventState;
    /**
     * Slide offsets animated by updateGame. They ease toward -30 and -40 while the player's
     * actionType is 4 to 7, and toward 0 otherwise, by 2 and 3 pixels per frame.
     */
    int dialogOffsetY;
    int slideOffset;
    /**
     * Map to load at the midpoint of the next fade, or -1.
     */
    int pendingMap = -1;
    /**
     * Number of characters of the opening text already shown.
     */
    int titleCharIndex;
    /**
     * Opening text typed out on the first entry to a new game; set to null once it has been shown.
     */
    String currentMapTitle;
    /**
     * Frames left to hold the opening text after a punctuation mark.
     */
    int pauseTicks;
    /**
     * Arc flash drawn around flashCenterX and flashCenterY by a type-8 action. flashFrame counts
     * frames, and finishAction runs when it reaches 15.
     */
    boolean flashing;
    int flashCenterX;
    int flashCenterY;
    int flashFrame;
    /**
     * When false, the map view is replaced by the scrolling story text of a type-2 action.
     * updateState sets it false when a script other than type 4 is running at a map fade midpoint.
     */
    boolean hasSelection;
    /**
     * Script row queued to start on the next updateGame frame, or -1. A finished row can chain the
     * next one through this field.
     */
    int nextScript = -1;
    /**
     * Lines of the story text that a type-2 action scrolls, wrapped to 170 pixels.
     */
    String[] creditLines;
    /**
     * Frame a foe plays for its attack: 4 for the plain attack, or 4 plus a skill row for a skill
     * picked when its turn starts.
     */
    int skillId;
    /**
     * Scrolling help line above the skill menu. popupX is its x, moving 3 pixels left per frame,
     * and maxWidth is its width in pixels, used to send it back to the right edge.
     */
    int popupX;
    int maxWidth;
    /**
     * Help line for each skill and hero, rebuilt with the current damage figure whenever the skill
     * cursor moves.
     */
    String[][] skillHelpTexts;
    int effectImageIndex = 35;
    String[][] skillHelp;
    /**
     * Skill tables. Rows 0 and 1 hold the heroes' skills, with column 0 the inner power threshold,
     * 1 the base damage and 2 the mp cost. For a kind-2 opponent, the table at its shapeIndex
     * lists its skills, and column 0 is used directly as damage.
     */
    short[][][] skillTables;
    /**
     * Display data per shape: column 2 is a portrait frame and column 4 the gauge marker frame.
     */
    short[][] frameTable;
    /**
     * Damage carried from the start of a turn to the frame where the target's hit animation ends
     * and hp is deducted.
     */
    int damage;
    /**
     * Free-point totals after a level-up in the last battle, or 0. Nonzero values send the game to
     * the stat screen once the tips close.
     */
    int heroLevelUp;
    int partnerLevelUp;
    /**
     * True while one fighter's turn is carried out. Gauges stop filling and no new turn starts
     * until it clears.
     */
    boolean fightActive;
    int questIndex;
    /**
     * Hero whose skill menu is open: 0 the hero, 1 the partner.
     */
    int activeFighter;
    /**
     * Drop pools indexed by mapInfo[map][3]. Entries at or above itemData.length form one pool
     * picked uniformly; the rest are item ids weighted by itemData[id][10].
     */
    short[][] groupTable;
    /**
     * Which hero a foe's attack hits: 0 the hero, 1 the partner.
     */
    int targetSide;
    boolean saveRequested;
    /**
     * Set when a save slot is chosen for loading. loadLevel then applies saveData and clears the
     * flag.
     */
    boolean loadPending;
    /**
     * Chosen save slot; on the slot screen, 0 means a new game.
     */
    int saveSlot;
    /**
     * Lines shown by the about/help view, one of the two arrays in aboutHelpLines.
     */
    String[] scrollLines;
    /**
     * Wrapped about text at index 0 and help text at index 1, both built in loadMenu.
     */
    String[][] aboutHelpLines;
    /**
     * Pixels per frame added to iScrollOffset while a scroll key is held. releaseKey resets it to
     * 0.
     */
    int scrollSpeed;
    /**
     * Set while a confirmed skill waits for its target to be chosen.
     */
    boolean isPickingTarget;
    /**
     * Rows in each hero's skill menu, including the final cancel row; a value below 2 means no
     * skill is known. Level-ups and script row 100 raise it.
     */
    int[] skillMenuRows;
    final int messageDuration;
    /**
     * Skill names per hero, one for each menu row except the cancel row.
     */
    String[][] menuItems;
    String dialogTitle;
    /**
     * Row of the open skill menu.
     */
    int skillCursor;
    /**
     * Who receives medicine outside battle: 0 the hero, 1 the partner.
     */
    int useTarget;
    /**
     * Set when, in the two-hero mode, the first confirm on a medicine opens the hero picker.
     */
    boolean choosingTarget;
    /**
     * Screen that opened the medicine screen. When it is the battle, leaving the medicine screen
     * hands the chosen item back to the battle.
     */
    int returnState;
    /**
     * Screen the quest view returns to.
     */
    int menuReturnScreen;
    /**
     * Number of saves made. It appears in each slot title and is stored in the base record
     * together with the sound setting.
     */
    int saveCount;
    /**
     * Buffer for save records. It holds the two ints of the base record at start, a slot header
     * while loading, or the full slot while loadLevel applies it.
     */
    int[] saveData;
    String[] storyTexts;
    String[] itemNames;
    String[] itemDescriptionTexts;
    String[] aboutLines;
    String[] mapNames;
    String[] speakerNames;
    /**
     * One row per map: column 0 the tile sheet id, 1 the map layer id, 2 the battle map id or -1,
     * and 3 the drop pool row in groupTable.
     */
    short[][] mapInfo;
    /**
     * Tile values that can be walked on, indexed by tile sheet id. loadLevel marks a cell walkable
     * when either layer holds one of them.
     */
    short[][] walkableTiles;
    /**
     * Exit strips. Column 0 is the map, 1 and 2 the tile x and y, 3 the length, 4 the destination
     * map, 5 and 6 the entry tile, 7 the facing needed and also given on entry, and 8 a required
     * quest or -1.
     */
    short[][] encounters;
    short[][] bonusTable;
    short[][] dropTable;
    short[] levelGoal;
    short[][] statTable;
    /**
     * One row per shape, with one entry per skill saying how its user reaches the target: 0 walk,
     * 1 jump beside it, anything else act in place. For heroes the entry is read at skill cursor
     * plus 1.
     */
    short[][] itemTable;
    /**
     * Tables indexed by quest id. Row 4 is the reward item, 5 the item passed to useItem on
     * completion, 6 and 8 the storyTexts indices of the title and description, and 7 the
     * storyTexts indices that loadLevel parses into textPages.
     */
    short[][] mapLayer;
    /**
     * One row per item. Column 0 is the type (0 or 1 weapon, 2 headgear, 3 armor, 4 bracer, 5
     * boots, 6 medicine, above 6 unsellable), 1 to 4 attack, agility, inner power and
     * constitution, 5 and 6 hp and mp restored, 7 a subtype where 2 and 5 mean percentages and 2
     * also allows a fallen target, 8 the price, 9 the level needed, and 10 the drop weight.
     */
    short[][] itemData;
    /**
     * Index of the first line of the current page within dialogPages[dialogIndex]. Each page is
     * two lines.
     */
    int textPage;
    int dialogIndex;
    /**
     * The lines currently being typed in the dialog box, never more than two.
     */
    String[] dialogText;
    /**
     * Speaker code for each dialog block, taken from the first character of the block minus 'A'.
     */
    int[] dialogCodes;
    int scrollX;
    /**
     * Portrait frame on the quest screen; stored in saves.
     */
    int chapter;
    int magicPower;
    /**
     * Typewriter position: the line of dialogText being typed, and how many of its characters are
     * shown.
     */
    int lineIndex;
    int charIndex;
    /**
     * Parsed story pages, one set per entry of mapLayer[7], with the leading code letter removed
     * from each line; glyphIndex keeps those codes.
     */
    String[][][][] textPages;
    int[][][] glyphIndex;
    /**
     * Wrapped description for each item id, with any hp and mp restore amounts appended.
     */
    String[][] itemDescriptions;
    /**
     * Actor the camera follows and scripts move; this is player except while a script action runs.
     */
    MapCharacter activeActor;
    /**
     * Map characters: layout actors first, then partnerActor second to last and player last.
     */
    MapCharacter[] actors;
    /**
     * Row 0 holds the y of each actor to draw and row 1 its index in actors, sorted by y;
     * visibleActorCount says how many entries are valid.
     */
    int[][] actorIndices;
    int actorCount;
    int visibleActorCount;
    MapCharacter player;
    MapCharacter partnerActor;
    /**
     * Map start entries; row 0 gives the new-game map, x, y and facing.
     */
    short[][] startPoints;
    /**
     * Tile and facing where the player appears on the next loadLevel.
     */
    int entryX;
    int entryY;
    int entryDir;
    /**
     * Levels passed to the player and partner constructors; kept across map changes.
     */
    int playerLevel;
    /**
     * Partner tile and facing restored from a save; zero for a new game.
     */
    int partnerX;
    int partnerY;
    int partnerStartDir;
    int partnerLevel;
    /**
     * Money. addItem spends and awards it, and selling adds a third of the item's price.
     */
    int silver;
    /**
     * Equipped item id per slot, index 0 for the hero and 1 for the partner.
     */
    int[] armorIds;
    int[] weaponIds;
    int[] headgearIds;
    int[] bracerIds;
    int[] bootIds;
    /**
     * Stat points allotted on the stat screen per hero; the unspent points are kept in freePoints.
     */
    int[] attackPoints;
    int[] agilityPoints;
    int[] constitutionPoints;
    int[] innerPowerPoints;
    int[] freePoints;
    /**
     * Row 0 holds item ids and row 1 the matching counts; the whole array is null when the bag is
     * empty. useItem drops columns whose count reaches zero.
     */
    short[][] bagItems;
    /**
     * Ground layer of the map, drawn under the actors.
     */
    TileMapRenderer camera;
    /**
     * Map layer drawn over the actors; it shares offsetX and offsetY with camera.
     */
    TileMapRenderer cameraTarget;
    /**
     * Holds 1 for each map cell the player can walk on.
     */
    byte[][] walkMask;
    /**
     * Battle map layers: backdrop is drawn under the fighters and fightMapRenderer over them. Both
     * are null on maps with no battle map.
     */
    TileMapRenderer backdrop;
    TileMapRenderer fightMapRenderer;
    /**
     * Sprite definitions from /game_data, three records per set: frame rectangles, sequences, and
     * hit data masked to unsigned bytes.
     */
    short[][] spriteImageData;
    short[][][] spriteFrameSets;
    short[][][] spriteHitData;
    /**
     * Images from /gameImg, indexed the same way as the sprite sets.
     */
    Image[] spriteImages;
    /**
     * Off-screen buffer with each side rounded up to whole 16-pixel tiles plus one more tile: 240
     * by 320 gives 256 by 336. Static screen layers are drawn into it once and copied to the
     * screen each frame.
     */
    Image backBufferImage;
    Graphics backBuffer;
    /**
     * Index of the loaded map into mapInfo, monsterLayouts and mapNames.
     */
    int currentMap;
    /**
     * Frame counter. Its parity makes cursors blink and pointers bob, and the loading screen uses
     * it for the moving dots.
     */
    int animTick;
    /**
     * True while the opening text plays after a new game. Loading a save clears it.
     */
    boolean firstLoad;
    /**
     * Pages of dialog text. During the opening, only page 0 is used, holding the wrapped text
     * typed so far.
     */
    String[][] dialogPages;
    /**
     * True while loadLevel runs. updateFade then moves the bar forward by only 1 per frame and
     * will not leave the loading screen.
     */
    boolean loadingLevel;
    /**
     * Cursor of the title menu: a 3 by 3 grid in game, a 2 by 3 grid before the first load. On the
     * slot screen, the value 4 means load mode.
     */
    int menuIndex;
    /**
     * Loading bar progress, out of loadProgressMax.
     */
    int loadProgress;
    int loadProgressMax;
    Image bannerImage;
    Image hudImage;
    Image cpImage;
    /**
     * Splash stages, in order: banner, hud image, cp image, then the menu. At each fade midpoint
     * from the title screen, updateState moves on to the next stage.
     */
    boolean stageOne;
    boolean stageTwo;
    boolean stageThree;
    boolean stageMenu;
    boolean splashStarted;
    /**
     * Milliseconds each splash image stays up before the next fade starts.
     */
    int logoDelay;
    boolean archivesLoaded;
    long lastAnimTime;
    /**
     * Set at the first fade midpoint reached in the menu stage. Until then, menu keys only restart
     * the title fade and the menu sprite keeps animating.
     */
    boolean menuAnimationDone;
    /**
     * True until the first level has loaded. While it is true, the title shows the 2 by 3 start
     * menu and loadLevel reloads the game images and tables.
     */
    boolean beforeFirstLoad;
    /**
     * Asks loadLevel to reset progress to the start data, and then to apply a save when
     * loadPending is also set.
     */
    boolean newGame;
    /**
     * Row 0 holds quest ids and row 1 their state, 0 open and 1 done. Null while no quest has been
     * given.
     */
    int[][] quests;
    static Font font;
    /**
     * Thread running loadLevel; the loading screen sets it and clears it.
     */
    Thread gameThread;
    static DirectGraphics directGraphics;
    /**
     * Drives drop rolls, foe skill choice and escapes. Values are made non-negative with >>> 1
     * before the modulus is taken.
     */
    Random random;
    int holdCounter;
    final int sceneTitle;
    final int sceneSlots;
    final int sceneAbout;
    final int sceneHelp;
    final int sceneLoading;
    final int sceneMap;
    final int sceneHeroSelect;
    final int sceneItemMenu;
    final int sceneShop;
    final int sceneBattle;
    final int sceneEvent;
    final int sceneStatPoints;
    final int sceneMedicine;
    final int sceneEquipment;
    final int sceneQuest;
    final int sceneExit;
    /**
     * Current screen; run(), drawState and dispatchKey switch on it. It is changed through
     * switchMode, except where the code sets it directly for dialogs and exit.
     */
    int screenState;
    int fontHeight;
    int previousScene;
    /**
     * Frame budget in milliseconds.
     */
    int delay;
    MainMIDlet midlet;
    /**
     * Set by hideNotify. The game stops updating and shows a pause box until the right soft key
     * (-7) is pressed.
     */
    boolean frozen;
    boolean running;
    final int screenWidth;
    final int screenHeight;
    /**
     * Key handshake. keyPressed records lastKey and sets keyPending; run() offers the key to
     * dispatchKey every frame, which acts once and sets keyHandled. keyReleased sets
     * releasePending, and after that frame's update run() calls releaseKey, which clears
     * keyHandled so the next press can be dispatched.
     */
    boolean releasePending;
    boolean keyPending;
    int lastKey;
    boolean keyHandled;
    Player midiPlayer;
    /**
     * Sound setting: 0 off, 80 on. It is stored in the base record.
     */
    private int soundLevel;
    /**
     * Song the player is holding, or -1 when no song is held.
     */
    int currentSong;
    /**
     * Values compared with entries of SplashCanvas.table at the top of methods: bagKey with entry
     * 0, actionKey 1, guardKey2 2, guardKey3 3, fightGate 4, battleGate 5, checkKey6 6 and
     * checkKey7 7. A method whose key differs returns without doing anything.
     */
    public static int bagKey = 19475;
    public static int actionKey = 64562;
    public static int guardKey2 = 42297;
    public static int guardKey3 = 54026;
    public static int fightGate = 13921;
    public static int battleGate = 40866;
    public static int checkKey6 = 47551;
    public static int checkKey7 = 3072;


    public GameCanvas(MainMIDlet midlet) {
        // Scene ids are not in declaration order (stat points is 2, shop is 5). Compare scenes by
        // id, never by declaration position.
        this.messageDuration = 2000;
        this.loadProgressMax = 110;
        this.logoDelay = 1200;
        this.sceneTitle = 0;
        this.sceneSlots = 1;
        this.sceneAbout = 3;
        this.sceneHelp = 4;
        this.sceneLoading = 6;
        this.sceneMap = 7;
        this.sceneHeroSelect = 13;
        this.sceneItemMenu = 14;
        this.sceneShop = 5;
        this.sceneBattle = 8;
        this.sceneEvent = 9;
        this.sceneStatPoints = 2;
        this.sceneMedicine = 10;
        this.sceneEquipment = 15;
        this.sceneQuest = 11;
        this.sceneExit = 12;
        this.screenState = 0;
        this.delay = 80;
        this.running = true;
        this.lastKey = 100;
        this.currentSong = -1;
        // pixels16Mode is forced on here, before the overlay arrays are allocated, so the 4444
        // overlay path is the one used.
        MainMIDlet.pixels16Mode = true;
        this.screenWidth = MainMIDlet.screenWidth;
        this.screenHeight = MainMIDlet.screenHeight;
        this.midlet = midlet;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (MainMIDlet.pixels16Mode) {
            pixels16 = new short[this.screenWidth * this.screenHeight];
        } else {
            this.pixelsRgb = new int[this.screenWidth * this.screenHeight];
        }
        this.mapNames = GameStrings.locationNames;
        this.aboutLines = GameStrings.aboutText;
        // With altLayout, the splash starts at the cp.png stage and the save count is read from
        // the base record at once. Otherwise it starts at the banner, and updateIntro reads the
        // base record during the first stage.
        if (MainMIDlet.altLayout) {
            this.saveData = MainMIDlet.readIntArray(MainMIDlet.loadRecord("GCJZNLS"), 2);
            this.saveCount = this.saveData[1];
            this.stageThree = true;
            this.beforeFirstLoad = true;
            this.cpImage = MainMIDlet.loadImage("cp.png");
        } else {
            this.stageOne = true;
            this.beforeFirstLoad = true;
            this.bannerImage = MainMIDlet.loadImage("mobile.png");
        }
        this.backBufferImage = Image.createImage((this.screenWidth + 15) / 16 * 16 + 16, (this.screenHeight + 15) / 16 * 16 + 16);
        this.backBuffer = this.backBufferImage.getGraphics();
        this.tileMap = new byte[((this.screenHeight + 15) / 16) + 1][((this.screenWidth + 15) / 16) + 1];
        this.random = new Random();
        // Two labels per slot: a title and a date line.
        this.slotLabels = new String[this.saveSlotCount * 2];
        this.clockDate = new Date();
        this.calendar = Calendar.getInstance();
        // Starts run() on its own thread; the constructor returns while the loop is already
        // running.
        new Thread(this).start();
    }


    void loadMenu() {
        // runs only when the integrity key matches the splash table
        if (checkKey6 == SplashCanvas.table[6]) {
            this.images = MainMIDlet.loadFrames("/menu_data", 0, 0);
            // Sprite definition for the menu interface sprite, handed to AnimationPlayer
            // unchanged.
            short[] anchors = {36, 0, 26, 44, 0, 0, 36, 38, 69, 42, 21, 30, 0, 38, 37, 41, 37, 44, 32, 30, 62, 0, 40, 42, 90, 42, 11, 16, 82, 72, 7, 7, 69, 113, 8, 12, 0, 79, 52, 13, 52, 100, 51, 13, 77, 113, 27, 13, 0, 105, 52, 13, 0, 92, 52, 13, 52, 87, 52, 13, 90, 59, 13, 13, 75, 72, 7, 10, 0, 118, 69, 13, 52, 74, 13, 13, 90, 72, 13, 13, 31, 49, 1, 1, 65, 74, 10, 13};
            short[][] positions = {new short[]{0, 0, -84, -73, 1, 0, -21, -71, 2, 0, 63, -61, 3, 0, -91, 31, 4, 0, -15, 36, 5, 0, 53, 30, 9, 0, -100, -21, 10, 0, -26, -21, 11, 0, 50, -21, 18, 0, 83, -21, 12, 0, -100, 83, 13, 0, -26, 83, 14, 0, 48, 83, 21, 0, 70, -74}, new short[]{0, 0, -84, -73, 1, 0, -21, -71, 2, 0, 63, -61, 3, 0, -91, 31, 4, 0, -15, 36, 5, 0, 53, 30, 9, 0, -100, -21, 10, 0, -26, -21, 11, 0, 50, -21, 12, 0, -100, 83, 13, 0, -26, 83, 14, 0, 48, 83, 19, 0, 83, -21, 21, 0, 70, -74}, new short[]{15, 0, -49, 0, 16, 0, -30, 3, 17, 0, -17, 0}, new short[]{6, 0, -11, -16}, new short[]{8, 0, -8, -12}, new short[]{7, 0, -7, -7}, new short[]{20, 0, 0, -2}};
            short[][] frameCounts = new short[][]{new short[]{5, 5, 4, 3, 3, 3, 3, 3, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6}};
            // Each frame count is masked to its low 8 bits, the same unsigned-byte treatment that
            // loadGameData gives hit data.
            for (int i = frameCounts.length - 1; i >= 0; i--) {
                for (int j = frameCounts[i].length - 1; j >= 0; j--) {
                    frameCounts[i][j] = (short) (frameCounts[i][j] & 255);
                }
            }
            // The sprite uses image 2 of the menu set, so loadFrames must return at least three
            // images.
            this.interfaceSprite = new AnimationPlayer(this.images[2], anchors, positions, frameCounts);
            this.interfaceSprite.setSequence(0);
            this.listX = 10;
            this.listY = 50;
            this.listHeight = 240;
            this.listRowHeight = 25;
            // About and help text are wrapped to 200 pixels, 20 narrower than the 220-pixel list
            // box, which leaves room for the scroll rail.
            this.aboutHelpLines = new String[2][];
            this.aboutHelpLines[0] = MainMIDlet.wrapText(this.aboutLines[0], 200, 0, font);
            this.aboutHelpLines[1] = MainMIDlet.wrapText(this.aboutLines[1], 200, 0, font);
            System.gc();
            // Prepares the title music. loadSong does nothing while sound is off.
            loadSong(0);
            // Lets updateIntro leave the cp.png stage once logoDelay has also passed.
            this.archivesLoaded = true;
        }
    }


    void startGameThread() {
        if (guardKey3 == SplashCanvas.table[3]) {
            // Runs loadLevel through LoadLevelThread so that the loading screen keeps animating.
            // updateFade calls this only while gameThread is null.
            this.gameThread = new LoadLevelThread(this);
            this.gameThread.start();
        }
    }


    void loadLevel() {
        if (checkKey6 != SplashCanvas.table[6]) {
            return;
        }
        // Progress marker printed by the catch below. The odd values only identify where loading
        // stopped.
        int step = 0;
        try {
            loadingLevel = true;
            // Music stops for the load; loadSong(2) near the end prepares the map music.
            stopSound();
            System.gc();
            // Releases any held key so that it does not carry into the new map.
            keyReleased(lastKey);
            int i1, i2, i3, i4, partnerMp, partnerExp, statsKept;
            //------如果需要，重新载入游戏图片及各种数据------//
            if (beforeFirstLoad) {
                images[2] = images[1] = images[0] = null;
                cpImage = hudImage = bannerImage = null;
                interfaceSprite = null;
                System.gc();
                spriteImages = MainMIDlet.loadFrames("/gameImg", 0, 0);
                effectImageIndex = 35;
                step = 1000;
                loadGameData();
                skillHelp = GameStrings.skillHelp;
                menuItems = GameStrings.menuItems;
                descriptions = GameStrings.descriptions;
                storyTexts = GameStrings.storyTexts;
                itemNames = GameStrings.itemNames;
                itemDescriptionTexts = GameStrings.itemDescriptions;
                speakerNames = GameStrings.speakerNames;
                step = 11000;
                // 保存任务的初始状态
                eventState = new short[eventData.length];
                for (i1 = 0; i1 < eventState.length; i1++) {
                    eventState[i1] = eventData[i1][1];
                }
                // One parsed story per entry of mapLayer row 0, and one wrapped description per
                // item.
                textPages = new String[mapLayer[0].length][][][];
                glyphIndex = new int[mapLayer[0].length][][];
                itemDescriptions = new String[itemNames.length][];
                // Builds item text from the description plus any HP or MP restore amounts, joined with
                // "/", and wraps it to 170 px.
                for (int itemId = itemDescriptions.length - 1; itemId > -1; itemId--) {
                    String itemText = "" + itemDescriptionTexts[itemId];
                    // A restore amount is appended to the item text after a "/" when the text is
                    // not empty. For example, a description plus hp 50 and mp 20 gives
                    // description/hp text 50/mp text 20.
                    if (itemData[itemId][5] > 0) {
                        if (!itemText.equals("")) {
                            itemText += "/";
                        }
                        itemText += "恢复生命值" + itemData[itemId][5];
                    }
                    if (itemData[itemId][6] > 0) {
                        if (!itemText.equals("")) {
                            itemText += "/";
                        }
                        itemText += "恢复内力值" + itemData[itemId][6];
                    }
                    itemDescriptions[itemId] = MainMIDlet.wrapText(itemText, 170, 0, font);
                }
                step = 2;

                // Each category can hold up to 66 bag columns.
                categoryIndices = new int[3][66];
                headgearIds = new int[2];
                bracerIds = new int[2];
                armorIds = new int[2];
                weaponIds = new int[2];
                bootIds = new int[2];
                attackPoints = new int[2];
                agilityPoints = new int[2];
                constitutionPoints = new int[2];
                innerPowerPoints = new int[2];
                freePoints = new int[2];

                itemCounts = new int[2];

                try {
                    for (i1 = 0; i1 < mapLayer[7].length; i1++) {
                        // Each mapLayer[7] entry names a storyTexts string, parsed at 192 pixels
                        // into pages of lines. A failure in any entry is printed, and the entries
                        // after it are left unparsed.
                        textPages[i1] = MainMIDlet.parseStringTable(storyTexts[mapLayer[7][i1]], 192);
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

                skillHelpTexts = new String[2][8];
                for (i1 = 0; i1 < 2; i1++) {
                    // Column count is skillTables[i].length + 1, which must not exceed 8; row 0 is
                    // left as empty strings.
                    for (i2 = 0; i2 < skillTables[i1].length + 1; i2++) {
                        if (i1 == 0) {
                            skillHelpTexts[i1][i2] = "";
                        } else {
                            skillHelpTexts[i1][i2] = skillHelp[i1][i2];
                        }
                    }
                }
                // Both heroes start with no skill rows. A new game sets them to 0 again, and saves
                // restore them.
                skillMenuRows = new int[2];
            }

            // The partner position stays at 0,0 unless a save supplies one.
            partnerY = 0;
            partnerX = 0;
            step = 1;
            // 存档中可变长度数据的起始位置
            int savePos = 45;
            // 新游戏：载入初始数据
            if (newGame) {
                // A new game starts at startPoints row 0 at level 1, with no quests, the start
                // equipment and silver, every script done flag cleared and every event back at its
                // snapshot state.
                currentMap = startPoints[0][0];
                entryX = startPoints[0][1];
                entryY = startPoints[0][2];
                entryDir = startPoints[0][3];
                playerLevel = 1;
                partnerLevel = 1;
                quests = null;
                headgearIds[0] = startData[0];
                bracerIds[0] = startData[1];
                weaponIds[0] = startData[2];
                armorIds[0] = startData[3];
                bootIds[0] = startData[4];
                headgearIds[1] = startData[5];
                bracerIds[1] = startData[6];
                weaponIds[1] = startData[7];
                armorIds[1] = startData[8];
                bootIds[1] = startData[9];
                shopCursor = 0;
                attackPoints[1] = attackPoints[0] = agilityPoints[1] = agilityPoints[0] = constitutionPoints[1] = constitutionPoints[0] = innerPowerPoints[1] = innerPowerPoints[0] = freePoints[1] = freePoints[0] = itemCounts[0] = itemCounts[1] = 0;
                skillMenuRows[0] = skillMenuRows[1] = 0;
                silver = startData[10];
                for (i1 = 0; i1 < actionScript.length; i1++) {
                    actionScript[i1][5] = 0;
                }
                for (i1 = 0; i1 < eventState.length; i1++) {
                    eventData[i1][1] = eventState[i1];
                }
                firstLoad = true;

                dialogPages = null;
                currentMapTitle = storyTexts[0];
                chapter = 0;
                step = 111111111;
                //读取存档
                if (loadPending) {
                    // The first read takes one int, the record's total length stored at index 0;
                    // the second read takes that many ints.
                    saveData = MainMIDlet.readIntArray(MainMIDlet.loadRecord("GCJZNLS" + saveSlot), 1);
                    saveData = MainMIDlet.readIntArray(MainMIDlet.loadRecord("GCJZNLS" + saveSlot), saveData[0]);

                    saveSlot = 0;
                    step = 122222;
                    firstLoad = false;
                    // Fixed header: 1 map, 7 and 8 levels, 9 silver, 10 chapter, 11 mode, 12 to 14
                    // player tile and facing, 18 to 22 player points, 23 to 25 armor, weapon and
                    // boots, 26 to 28 partner tile and facing, 32 to 36 partner points, 37 to 39
                    // partner gear, 40 to 43 headgear and bracers, 44 and 45 skill rows.
                    currentMap = saveData[1];
                    silver = saveData[9];
                    chapter = saveData[10];

                    mode = saveData[11];
                    entryX = saveData[12];
                    entryY = saveData[13];
                    entryDir = saveData[14];
                    attackPoints[0] = saveData[18];
                    agilityPoints[0] = saveData[19];
                    constitutionPoints[0] = saveData[20];
                    innerPowerPoints[0] = saveData[21];
                    freePoints[0] = saveData[22];
                    armorIds[0] = saveData[23];
                    weaponIds[0] = saveData[24];
                    bootIds[0] = saveData[25];

                    partnerX = saveData[26];
                    partnerY = saveData[27];
                    partnerStartDir = saveData[28];
                    attackPoints[1] = saveData[32];
                    agilityPoints[1] = saveData[33];
                    constitutionPoints[1] = saveData[34];
                    innerPowerPoints[1] = saveData[35];
                    freePoints[1] = saveData[36];
                    armorIds[1] = saveData[37];
                    weaponIds[1] = saveData[38];
                    bootIds[1] = saveData[39];
                    headgearIds[0] = saveData[40];
                    bracerIds[0] = saveData[41];
                    headgearIds[1] = saveData[42];
                    bracerIds[1] = saveData[43];
                    skillMenuRows[0] = saveData[44];
                    skillMenuRows[1] = saveData[45];

                    step = 1444444444;

                    // Variable part, read in the order saveGame wrote it: the bag length and its
                    // id and count rows, the quest length and its id and state rows, every script
                    // done flag, every event state, and later the per-actor block.
                    i3 = saveData[++savePos];
                    if (i3 == 0) {
                        bagItems = null;
                    } else {
                        bagItems = new short[2][i3];
                        for (i1 = 0; i1 < 2; i1++) {
                            for (i2 = 0; i2 < i3; i2++) {
                                bagItems[i1][i2] = (short) saveData[++savePos];
                            }
                        }
                    }
                    step = 1555555555;
                    i3 = saveData[++savePos];
                    if (i3 == 0) {
                        quests = null;
                    } else {
                        quests = new int[2][i3];
                        for (i1 = 0; i1 < 2; i1++) {
                            for (i2 = 0; i2 < quests[0].length; i2++) {
                                // Each quest value passes through a byte cast, so ids and states
                                // must fit in -128 to 127.
                                quests[i1][i2] = (byte) saveData[++savePos];
                            }
                        }
                    }
                    step = 1666666666;
                    for (i1 = 0; i1 < actionScript.length; i1++) {
                        actionScript[i1][5] = (short) saveData[++savePos];
                    }
                    for (i1 = 0; i1 < eventData.length; i1++) {
                        eventData[i1][1] = (short) saveData[++savePos];
                    }
                }
                // Reset here so that a later map change keeps the progress made.
                newGame = false;
            }
            step = 2;
            // Battle units from any earlier fight are dropped.
            fighters = null;
            foes = null;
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
                // Reuse rules: the tile sheet is kept when mapInfo column 0 matches, both map
                // layers when column 1 matches, and both battle layers when column 2 matches.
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
            // Clears the per-map view state: no open tip, the map view instead of scrolling text,
            // no running or queued script, and the slide offsets back at their rest values.
            dialogTitle = "";
            tipLines = null;
            fightMapRenderer = null;
            backdrop = null;
            cameraTarget = null;
            camera = null;
            walkMask = null;
            actors = null;
            activeActor = null;
            hasSelection = true;
            redrawNeeded = true;
            scriptRunning = false;
            gameOver = false;
            dialogOffsetY = -30;
            slideOffset = -40;
            nextScript = -1;
            actionDelay = 0;
            System.gc();
            step = 4;
            //------如果地图图片为空，读取地图图片------//
            if (mapImage == null) {
                // The tile sheet is frame 0 of /mapImg followed by the sheet id.
                mapImage = MainMIDlet.loadFrames("/mapImg" + mapInfo[currentMap][0], 0, 0)[0];
                loadedMapId = mapInfo[currentMap][0];
            }
            step = 411;
            //------如果地图配置文件为空，读取地图配置文件------//
            if (mapValues == null) {
                // Records 0 and 1 of the map file are the ground and overlay layers.
                mapValues = MainMIDlet.decodeByteFrames("/mapValue" + mapInfo[currentMap][1], 0);
                mapValuesTop = MainMIDlet.decodeByteFrames("/mapValue" + mapInfo[currentMap][1], 1);
            }
            step = 422;
            camera = new TileMapRenderer(mapImage, mapValues, 16, 16, this);
            cameraTarget = new TileMapRenderer(mapImage, mapValuesTop, 16, 16, this);
            step = 433;
            // Maps whose column 2 is -1 have no battle layers, and backdrop stays null.
            if (mapInfo[currentMap][2] != -1) {
                if (fightValues == null) {
                    fightValues = MainMIDlet.decodeByteFrames("/fightMap" + mapInfo[currentMap][2], 0);
                    fightValuesTop = MainMIDlet.decodeByteFrames("/fightMap" + mapInfo[currentMap][2], 1);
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
            // Carries the hp, mp, experience and level of both heroes into the new map, unless a
            // save is loading or a new game starts. Without this, the constructors below would
            // reset them.
            i1 = i2 = i3 = i4 = partnerMp = partnerExp = statsKept = 0;
            // 切换地图时保留主角和同伴的状态
            if (!loadPending && !firstLoad && player != null) {
                statsKept = 1;
                i1 = player.hp;
                i2 = player.mp;
                i3 = player.experience;
                playerLevel = player.level;

                i4 = partnerActor.hp;
                partnerMp = partnerActor.mp;
                partnerExp = partnerActor.experience;
                partnerLevel = partnerActor.level;
            }
            step = 5111;
            int playerShape = 2;
            // Script flag 44 changes the player's shape from 2 to 0.
            if (actionScript[44][5] == 1) {
                playerShape = 0;
            }
            // The player is created at the entry tile and facing.
            player = new MapCharacter(this, 0, playerShape, 0, playerLevel, 4, 0, entryDir, 1, entryX, entryY);

            // The partner starts hidden; a join action or a save shows it.
            partnerActor = new MapCharacter(this, 3, 1, 1, partnerLevel, 5, 0, partnerStartDir, 1, partnerX, partnerY);
            partnerActor.removed = true;
            step = 5222;
            if (statsKept != 0) {
                player.hp = i1;
                player.mp = i2;
                player.experience = i3;

                partnerActor.hp = i4;
                partnerActor.mp = partnerMp;
                partnerActor.experience = partnerExp;
            }
            activeActor = player;
            activeActor.ignoreCollision = true;

            // Centers the view on the player and copies its offset to both map layers.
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
                    // Every typeCode must be below 29, the size of actorById.
                    actorById[actors[i1].typeCode] = actors[i1];
                }
            }
            step = 555555555;
            // The player must stay last, because updateGame updates every actor except the last
            // one.
            actors[actorCount - 1] = player;
            actors[actorCount - 2] = partnerActor;
            if (loadPending) {
                // Levels are set first, then computeStats runs, then the saved hp, mp and
                // experience are written, so the recomputed ratings do not overwrite them.
                player.level = saveData[7];
                player.computeStats(player.level);
                player.hp = saveData[15];
                player.mp = saveData[16];
                player.experience = saveData[17];

                partnerActor.level = saveData[8];
                partnerActor.computeStats(partnerActor.level);
                partnerActor.hp = saveData[29];
                partnerActor.mp = saveData[30];
                partnerActor.experience = saveData[31];

                // Per-actor block of seven ints for every actor except the player: hp, tile x,
                // tile y, action, path index, path direction flag and shown flag.
                for (i2 = 0; i2 < actors.length - 1; i2++) {
                    actors[i2].hp = saveData[++savePos];
                    actors[i2].clearTarget(actors[i2].pixelX / 16, actors[i2].pixelY / 16);
                    // Tiles are turned back into pixels at the tile's center column (+8) and foot
                    // row (+12).
                    actors[i2].pixelX = saveData[++savePos] * 16 + 8;
                    actors[i2].pixelY = saveData[++savePos] * 16 + 12;
                    i3 = saveData[++savePos];
                    if (actors[i2].kind != 4 && actors[i2].kind != 7) {
                        if (i3 < 8) {
                            actors[i2].setAction(i3 % 4);
                        }
                        actors[i2].startDir = i3 % 4;
                    } else {
                        actors[i2].setAction(i3);
                    }
                    actors[i2].pathIndex = saveData[++savePos];
                    if (saveData[++savePos] == 0) {
                        actors[i2].reversePath = true;
                    } else {
                        actors[i2].reversePath = false;
                    }
                    if (saveData[++savePos] == 0) {
                        actors[i2].removed = true;
                    } else {
                        actors[i2].removed = false;
                    }
                    // Only shown actors claim their tile through setTarget.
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
                // Events already in state 1 on this map are applied with isSet false, which hides
                // their actors without changing the event's state.
                if (eventData[i1][1] == 1 && eventData[i1][0] == currentMap) {
                    triggerEvent(i1, false);
                }
            }
            step = 6;
            //------排序地图角色------//  // 按照y坐标排列
            sortActorsByY();
            step = 72;
            MainMIDlet.decodeByteFrames("", -1);
            loadSong(2);

            // On map 3, with script 57 done and script 59 not done, the player starts in action 8.
            if (currentMap == 3 && actionScript[57][5] == 1 && actionScript[59][5] == 0) {
                player.setAction(8);
            }
            // Rebuilds the equipment and medicine lists from the bag just loaded.
            buildCategories();
            // 内存垃圾回收
            System.gc();

            // With the intro skipped or disabled, the opening text is not shown.
            if (MainMIDlet.introSkipped || MainMIDlet.introDisabled) {
                firstLoad = false;
            }
            // Clearing this lets updateFade finish the bar and leave the loading screen.
            loadingLevel = false;
        } catch (Exception error) {
            System.out.println("initErro=" + step);
        }

    }


    /**
     * Collects the visible, non-removed actors, together with kind-0 actors wherever they are, and
     * sorts them by y ascending so that lower sprites draw on top. The result is stored in
     * actorIndices[0] (y) and actorIndices[1] (actor index), with visibleActorCount entries.
     */
    void sortActorsByY() {
        if (bagKey != SplashCanvas.table[0]) {
            return;
        }
        int i1, i2;
        actorIndices = new int[2][actorCount];
        visibleActorCount = 0;
        //------把当前屏幕显示出来的角色y和序号纳入新的变量，并排序------//
        for (i1 = 0; i1 < actorCount; i1++) {
            // An actor counts as on screen when its y plus the map offset lies between 0 and the
            // screen height plus its sprite height, and its x plus the offset lies within one
            // sprite width of either screen edge.
            if (actors[i1].pixelY + camera.offsetY > 0 && actors[i1].pixelY + camera.offsetY < screenHeight + actors[i1].spriteHeight
                    && actors[i1].pixelX + camera.offsetX > -actors[i1].spriteWidth && actors[i1].pixelX + camera.offsetX < screenWidth + actors[i1].spriteWidth || actors[i1].kind == 0) {
                // Kind-7 actors are shown only when quests has an entry for their levelIndex
                // whose second value is 0.
                if (actors[i1].kind == 7) {
                    actors[i1].removed = true;
                    if (quests != null) {
                        for (i2 = 0; i2 < quests[0].length; i2++) {
                            if (quests[0][i2] == actors[i1].levelIndex && quests[1][i2] == 0) {
                                actors[i1].removed = false;
                                break;
                            }
                        }
                    }
                }
                if (actors[i1].removed == false) {
                    //显示的角色y坐标
                    actorIndices[0][visibleActorCount] = actors[i1].pixelY;
                    //显示的角色序号
                    actorIndices[1][visibleActorCount] = i1;
                    visibleActorCount += 1;
                }
            }
        }
        int i3, swapY, swapIndex;
        // Selection-style pass: each position takes the smallest remaining y, so the list ends in
        // ascending y and drawGame paints actors nearer the bottom later, over the others.
        for (i2 = 0; i2 < visibleActorCount; i2++) {
            for (i3 = i2; i3 < visibleActorCount; i3++) {
                if (actorIndices[0][i3] < actorIndices[0][i2]) {
                    swapY = actorIndices[0][i2];
                    actorIndices[0][i2] = actorIndices[0][i3];
                    actorIndices[0][i3] = swapY;
                    swapIndex = actorIndices[1][i2];
                    actorIndices[1][i2] = actorIndices[1][i3];
                    actorIndices[1][i3] = swapIndex;
                }
            }
        }
    }


    /**
     * Reads the records of /game_data one after another. The record index, record, must keep this exact
     * order, including the two skipped records, or every later table will be misread.
     */
    void loadGameData() {
        if (actionKey != SplashCanvas.table[1]) {
            return;
        }
        int step = 0;
        try {
            // The 35 sprite sets come first, three records each, so the fixed tables start at
            // record 105.
            int count = 35;
            int row;
            spriteImageData = new short[count][];
            spriteFrameSets = new short[count][][];
            spriteHitData = new short[count][][];
            int record = 0;
            for (int idx = 0; idx < count; idx++) {
                spriteImageData[idx] = MainMIDlet.decodeShortFrames("/game_data", record++)[0];
                spriteFrameSets[idx] = MainMIDlet.decodeShortFrames("/game_data", record++);
                spriteHitData[idx] = MainMIDlet.decodeShortFrames("/game_data", record++);
                row = spriteHitData[idx].length;
                while (--row >= 0) {
                    int col = spriteHitData[idx][row].length;
                    while (--col >= 0) {
                        // Hit data is stored as unsigned bytes.
                        spriteHitData[idx][row][col] &= 0xFF;
                    }
                }
            }
            // Sets 17 to 20 become the item, portrait, gauge and interface sprites.
            int spriteIndex = 17;
            itemSprite = new AnimationPlayer(spriteImages[spriteIndex], spriteImageData[spriteIndex], spriteFrameSets[spriteIndex], spriteHitData[spriteIndex]);

            spriteIndex = 18;
            portraitSprite = new AnimationPlayer(spriteImages[spriteIndex], spriteImageData[spriteIndex], spriteFrameSets[spriteIndex], spriteHitData[spriteIndex]);

            spriteIndex = 19;
            gaugeSprite = new AnimationPlayer(spriteImages[spriteIndex], spriteImageData[spriteIndex], spriteFrameSets[spriteIndex], spriteHitData[spriteIndex]);
            spriteIndex = 20;
            interfaceSprite = new AnimationPlayer(spriteImages[spriteIndex], spriteImageData[spriteIndex], spriteFrameSets[spriteIndex], spriteHitData[spriteIndex]);
            // After the sprites come the speaker portrait frames, the per-shape display data and
            // the drop pools; the record after those is skipped.
            iconData = MainMIDlet.decodeShortFrames("/game_data", record++)[0];
            frameTable = MainMIDlet.decodeShortFrames("/game_data", record++);
            groupTable = MainMIDlet.decodeShortFrames("/game_data", record++);
            record++;
            // The battle anchor points are taken from layoutValues.
            soloHeroX = layoutValues[0];
            soloHeroY = layoutValues[1];
            duoHeroX = layoutValues[2];
            duoHeroY = layoutValues[3];
            duoPartnerX = layoutValues[4];
            duoPartnerY = layoutValues[5];
            record++;
            // The remaining tables follow in file order; their order here must match the file
            // exactly.
            bagItems = MainMIDlet.decodeShortFrames("/game_data", record++);
            startData = MainMIDlet.decodeShortFrames("/game_data", record++)[0];
            mapInfo = MainMIDlet.decodeShortFrames("/game_data", record++);
            walkableTiles = MainMIDlet.decodeShortFrames("/game_data", record++);
            encounters = MainMIDlet.decodeShortFrames("/game_data", record++);
            startPoints = MainMIDlet.decodeShortFrames("/game_data", record++);
            bonusTable = MainMIDlet.decodeShortFrames("/game_data", record++);
            dropTable = MainMIDlet.decodeShortFrames("/game_data", record++);
            levelGoal = MainMIDlet.decodeShortFrames("/game_data", record++)[0];
            statTable = MainMIDlet.decodeShortFrames("/game_data", record++);
            itemTable = MainMIDlet.decodeShortFrames("/game_data", record++);
            mapLayer = MainMIDlet.decodeShortFrames("/game_data", record++);
            itemData = MainMIDlet.decodeShortFrames("/game_data", record++);
            tileFlags = MainMIDlet.decodeShortFrames("/game_data", record++);
            actionScript = MainMIDlet.decodeShortFrames("/game_data", record++);
            eventData = MainMIDlet.decodeShortFrames("/game_data", record++);
            monsterLayouts = MainMIDlet.decodeShortFrames("/game_data", record++);
            // The 21 skill tables close the file.
            int tableCount = 21;
            skillTables = new short[tableCount][][];
            for (int idx = 0; idx < tableCount; idx++) {
                skillTables[idx] = MainMIDlet.decodeShortFrames("/game_data", record++);
            }
            step = 1;
        } catch (Exception error) {
            // Any read failure is printed with step, which stays 0 unless the last table has
            // loaded.
            System.out.println("initCharatorShapeErro=" + step);
        }
    }

    

protected void paint(Graphics g)
{
	// Nothing is drawn this frame unless actionKey matches SplashCanvas.table[1]. Every draw method opens
	// with such a check against its own key index.
	if(actionKey!=SplashCanvas.table[1])return ;
	// During a fade, backBufferImage holds the old or the new screen, and the overlay array is
	// drawn over it with alpha.
	if(paused)
	{
		g.setClip(0, 0, this.screenWidth, screenHeight);
		g.drawImage(backBufferImage, 0, 0, 0);
		g.setClip(0, 0, this.screenWidth, screenHeight);
		if(MainMIDlet.pixels16Mode)
		{
			directGraphics=DirectUtils.getDirectGraphics ( g ) ;
			// The overlay is a short array of screenWidth × screenHeight pixels. The format
			// TYPE_USHORT_4444_ARGB gives each pixel four bits per channel.
			directGraphics.drawPixels(pixels16, true, 0, screenWidth ,0, 0, screenWidth, screenHeight , 0,  DirectGraphics.TYPE_USHORT_4444_ARGB  ) ;
		}else g.drawRGB(pixelsRgb, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
		// The day-count or monster caption appears only in this exact combination of sub-states
		// with screenState 7.
		if(fadeOutPhase==true&&phase==15&&lastState==sceneMap&&screenState==sceneMap)
		{
			g.setFont(font);
			// Type-4 actions on script rows 76 to 78 show their own caption. Otherwise a pending
			// map load shows the destination name at the bottom.
			if(actionType==4)
			{
				if(scriptRow==76)
					MainMIDlet.drawOutlinedText(g,"一天过去了，未见林冲",0,0x808080,screenWidth>>1,(screenHeight>>1)-10,Graphics.TOP|Graphics.HCENTER,2);
				else if(scriptRow==77)
					MainMIDlet.drawOutlinedText(g,"两天过去了，未见林冲",0,0x808080,screenWidth>>1,(screenHeight>>1)-10,Graphics.TOP|Graphics.HCENTER,2);
				else if(scriptRow==78)
					MainMIDlet.drawOutlinedText(g,"三天过去了，未见林冲",0,0x808080,screenWidth>>1,(screenHeight>>1)-10,Graphics.TOP|Graphics.HCENTER,2);
			}else if(pendingMap!=-1&&currentMap!=pendingMap)MainMIDlet.drawOutlinedText(g,"读取< "+mapNames[pendingMap]+" >",0,0x808080,screenWidth>>1,screenHeight-5,Graphics.BOTTOM|Graphics.HCENTER,2);
		}
	}else drawState(g,screenState);
	// The pause box replaces any tip; the tip box is drawn only while not frozen.
	if(frozen)
	{
            g.setFont(font);
            g.setClip(0, 0, this.screenWidth, screenHeight);
			g.setColor(0xffbb00);
			// The 120×70 box is centred. Shift binds looser than minus, so (screenWidth-120)>>1
			// is meant: a width of 240 gives x = 60.
			g.fillRoundRect(screenWidth-120>>1,screenHeight-70>>1,120,70,20,20);
			g.setColor(0x000000);
			g.fillRoundRect((screenWidth-120>>1)+1,(screenHeight-70>>1)+1,118,68,20,20);
			g.setColor(0xffffff);
			g.drawString(new String("游戏暂停中"), (screenWidth)>>1, (screenHeight>>1)-5,Graphics.BOTTOM|Graphics.HCENTER);
			g.drawString(new String("按右软键继续"), (screenWidth)>>1, (screenHeight>>1)+5,Graphics.TOP|Graphics.HCENTER);
	}else if(tipLines!=null)drawTextBox(g);
	// When the display is wider than the game area, the unused strips to the right and below are
	// filled grey.
	int displayWidth = getWidth();
	if(screenWidth<displayWidth)
	{
		g.setClip(0,0,240,320);
		g.setColor(128,128,128);
		int h=getHeight();
		int stripWidth=displayWidth-screenWidth;
		g.fillRect(screenWidth, 0,stripWidth, h);
		g.fillRect(0,screenHeight,screenWidth,h-screenHeight);
		g.setFont(font);
		g.setColor(127,127,127);
		g.drawString("I LOVE NORTHWIND",displayWidth>>1,h-20,Graphics.TOP|Graphics.HCENTER);
	}
	// Debug readout of memory in kilobytes and of the frame time.
	if(isTest)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xff0000);
		g.drawString("总计内存："+(totalMemory/1024),10,25,0);
		g.drawString("使用内存："+((totalMemory-freeMemory)/1024),10,40,0);
		g.drawString("单次循环：设定"+delay+" 实际 "+actualLoops,10,10,0);
	}
}

/**
 * Appends one wrapped message to tipLines. The array grows by exactly one row per call.
 */
void addTip(String info)
{
	if(bagKey!=SplashCanvas.table[0])return ;
	// step counts the completed steps, so the error log shows how far the call got before failing.
	int step=0;
try
{
	String messages[][] =null;
	// Copies the existing rows into a new array one longer; the new message goes last.
	if(tipLines!=null)
	{
		messages = new String [ tipLines.length + 1 ][];
		for(int i=0;i<tipLines.length;i++)messages[i]=tipLines[i];
	}else
	{
		messages = new String [ 1 ][];
		tipIndex=0;
	}
	step++;
	// Wrapping leaves a 10-pixel margin inside tipBoxWidth.
	messages[messages.length-1]=MainMIDlet.wrapText(info,tipBoxWidth-10,0,font);
	tipLines=messages;
	step++;
	// The box height follows the message on show, not the new one: three lines give 3*18+10 = 64.
	boxInnerHeight=(boxHeight=tipLines[tipIndex].length*18+10);
	step++;
}catch(Exception e){System.out.println("pushTiShiStrErro="+step+";"+e.toString());}
}


/**
 * Dispatches on the paint state. State 12 and unknown values draw nothing. States 3 and 4 share
 * the scroll view, and 9 draws the map with a dialog over it.
 */
void drawState(Graphics g,int state)
{
	if(battleGate!=SplashCanvas.table[5])return ;
	g.setClip(0, 0, screenWidth, screenHeight);
	g.setFont(font);
	switch(state)
	{
		case 0:
			drawSplash(g);
			break;
		case 1:
			drawMainMenu(g);
			break;
		case 2:
			drawScreen(g,false);
			break;
		case 3:
			drawMenuScroll(g,listX, listY, listHeight, listRowHeight,scrollLines,false);
			break;
		case 4:
			drawMenuScroll(g,listX, listY, listHeight, listRowHeight,scrollLines,false);
			break;
		case 5:
			drawShop(g,false);
			break;
		case 6:
			drawLoading(g);
			break;
		case 7:
			drawGame(g);
			break;
		case 8:
			drawFight(g,false);
			break;
		case 9:
			drawGame(g);
			drawDialog(g);
			break;
		case 10:
			drawItemPanel(g,false);
			break;
		case 11:
			drawQuest(g);
			break;
		case 13:
			drawTabFrame(g);
			break;
		case 14:
			drawSelectFrame(g);
			break;
		case 15:
			drawBackpack(g,false);
			break;
		default:break;
	}
}

void drawSplash(Graphics g)
{
if(checkKey6!=SplashCanvas.table[6])return ;
	// The first paint of the splash stamps lastAnimTime, from which updateIntro measures
	// logoDelay.
	if(!splashStarted)
	{
		lastAnimTime = System.currentTimeMillis();
		splashStarted = true;
	}
	// The menu stage draws its own background; the earlier stages clear to white.
	if(!stageMenu)
	{
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}
	
	if(stageOne)
		g.drawImage(bannerImage, screenWidth>>1, screenHeight>>1, Graphics.VCENTER | Graphics.HCENTER);
	else if(stageTwo)
		g.drawImage(hudImage, screenWidth>>1, screenHeight>>1, Graphics.VCENTER | Graphics.HCENTER);
	else if(stageThree)
		g.drawImage(cpImage, screenWidth>>1, screenHeight>>1, Graphics.VCENTER | Graphics.HCENTER);
	else if(stageMenu) {
		// Grid origin and spacing for the cells; the alternate layout uses x and y with its own 74
		// by 104 spacing.
		int addX=72,addY=75,x=12,y=79;
		if(MainMIDlet.altLayout)
		{
			if(beforeFirstLoad)
			{
				drawBackground(g);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffac6d);
				// The highlight cell comes from menuIndex in a 3-column grid with 74-pixel columns
				// and 104-pixel rows. Index 4 lands at column 1, row 1: x = 86, y = 183.
				g.fillRoundRect(x+74*(menuIndex%3),y+104*(menuIndex/3),67,80,10,10);
				g.setColor(0xfd882b);
				g.fillRoundRect(x+1+74*(menuIndex%3),y+1+104*(menuIndex/3),65,78,10,10);
				// Frame 1 or 0 shows the sound state.
				if(soundLevel==0)interfaceSprite.paintFrame(g, screenWidth >> 1, screenHeight >> 1, 1);
				else interfaceSprite.paintFrame(g, screenWidth >> 1, screenHeight >> 1, 0);
			}else 
			{
				// After the first load, the alternate layout shows a fixed picture and the
				// animated sprite instead of the grid.
				g.drawImage(images[0], 0, 0, 0);
				interfaceSprite.paintCurrent(g, 157, 170);
				interfaceSprite.paintFrame(g, screenWidth >> 1, screenHeight  - 33, 2);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}else
		{
			drawBackground(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			// Standard layout: cells 72 pixels apart across and 75 down from (16, 37); index 4
			// lands at (88, 112).
			y=37;x=16;addY=75;addX=72;
			// Only menuIndex 0 to 3 gets the pressed, black cell. Others keep the orange highlight.
			if(gameOver&&(menuIndex==0||menuIndex==1||menuIndex==2||menuIndex==3))
			{
				g.setColor(0);
				g.fillRoundRect(x+addX*(menuIndex%3),y+addY*(menuIndex/3),64,66,10,10);
			}else
			{
				g.setColor(0xffac6d);
				g.fillRoundRect(x+addX*(menuIndex%3),y+addY*(menuIndex/3),64,66,10,10);
				g.setColor(0xfd882b);
				g.fillRoundRect(x+1+addX*(menuIndex%3),y+1+addY*(menuIndex/3),62,64,10,10);
			}
			// Frames 42 and 41 show the sound state; frame 88 is drawn only while the game is not
			// over.
			if(soundLevel==0)interfaceSprite.paintFrame(g, screenWidth >> 1, (screenHeight >> 1)-2, 42);
			else interfaceSprite.paintFrame(g, screenWidth >> 1, (screenHeight >> 1)-2,41);
			if(!gameOver)interfaceSprite.paintFrame(g, screenWidth >> 1, (screenHeight >> 1)-2, 88);
		}
	}
}


void drawBackground(Graphics g)
{
	if(bagKey!=SplashCanvas.table[0])return ;
	g.setClip(0, 0, screenWidth, screenHeight);
	if(MainMIDlet.altLayout)
	{
		// On the loading screen of the alternate layout, the background is drawn by hand below a
		// 24-pixel title bar; elsewhere it is images[1].
		if(screenState==sceneLoading)
		{
			g.setColor(0xffcc66);
			g.fillRect(0, 24, screenWidth, screenHeight-24);
			g.setColor(0xf4b943);
			g.fillRect(0, 24, 6, screenHeight-24);
			g.fillRect(screenWidth-6, 24, 6, screenHeight-24);
			g.fillRect(14, 16, 2, screenHeight-16);
			g.fillRect(screenWidth-16, 24, 2, screenHeight-24);
			// Enough 32-pixel tiles to cover the height: (320-24+31)/32 = 10, and the loop draws
			// rows 10 down to 0, one row more than needed.
			for(int i=(screenHeight-24+31)/32;i>=0;--i)
			{
				g.drawImage(images[3], 16, 24+32*i, 0);
				g.drawImage(images[3], 48, 24+32*i, 0);
				g.drawImage(images[3], screenWidth-48, 24+32*i, 0);
				g.drawImage(images[3], screenWidth-80, 24+32*i, 0);
			}
			g.setColor(0x842100);
			g.fillRect(0, 0, screenWidth, 24);
			g.setColor(0xfd882b);
			g.fillRect(0, 0, screenWidth, 22);
		}else g.drawImage(images[1], 0, 0, 0);
	}
	else
	{
		g.setColor(0xffcc66);
		g.fillRect(0, 16, screenWidth, screenHeight-16);
		g.setColor(0xf4b943);
		g.fillRect(0, 16, 6, screenHeight-16);
		g.fillRect(screenWidth-6, 16, 6, screenHeight-16);
		g.fillRect(14, 16, 2, screenHeight-16);
		g.fillRect(screenWidth-16, 16, 2, screenHeight-16);
		// Standard layout with a 16-pixel bar: (320-16+31)/32 = 10, so eleven rows are drawn.
		for(int i=(screenHeight-16+31)/32;i>=0;--i)
		{
			g.drawImage(images[3], 16, 16+32*i, 0);
			g.drawImage(images[3], 48, 16+32*i, 0);
			g.drawImage(images[3], screenWidth-48, 16+32*i, 0);
			g.drawImage(images[3], screenWidth-80, 16+32*i, 0);
		}
		// Frame 40 adds the shared decoration at the screen center.
		interfaceSprite.paintFrame(g, screenWidth >> 1, screenHeight >> 1, 40);
	}
}

void drawMenuScroll(Graphics g,int x,int y,int h,int lineHeight,String lines[],boolean backgroundOnly)
{
	if(actionKey!=SplashCanvas.table[1])return ;
	// The frame, scroll rails and title are drawn only into backBuffer. A call with the screen's
	// Graphics copies backBufferImage instead, so the static part must have been drawn into it
	// first, as updateState does at the end of a fade.
	if(g==backBuffer)
	{
		drawBackground(g);
		int w=screenWidth-x*2;
		g.setClip(x-1, y-1, w+3, h+3);
		g.setColor(0xffffff);
		g.setColor(0xc0bfbf);
		g.drawLine(x, y+h, x+w, y+h);
		g.setColor(12373);
		g.setColor(0x000000);
		g.drawRect(x,y, w+3, h+3);
		g.drawLine(x+w-10, y+1, x+w-10, y+h);
		g.setColor(0x404040);
		g.setColor(0x6a6363);
		g.drawRect(x-1,y-1,w+2,h+2);
		g.drawLine(x+w-11,y,x+w-11,y+h);
		g.setColor(0xffffff);
		g.setColor(0xc0bfbf);
		g.drawLine(x+w-12, y, x+w-12, y+h);
		g.drawLine(x+w, y, x+w, y+h);
		g.setClip(0, 0, screenWidth, screenHeight);
		// Text taller than the box gets grey arrows and a hollow rail; shorter text gets a solid
		// rail.
		if(h<lines.length*lineHeight)
		{
			g.setColor(0x808080);
			for(int i=0;i<7;i++)g.drawLine(screenWidth-x-5,y+3,screenWidth-x-8+i,y+6);
			for(int i=0;i<7;i++)g.drawLine(screenWidth-x-5,y+h-3,screenWidth-x-8+i,y+h-6);
			g.setColor(0);
			g.drawRect(screenWidth-x-8,y+8,6,h-16);
		}else
		{
			g.setColor(0);
			for(int i=0;i<7;i++)
			{
				g.drawLine(screenWidth-x-5,y+h-3,screenWidth-x-8+i,y+h-6);
				g.drawLine(screenWidth-x-5,y+3,screenWidth-x-8+i,y+6);
			}
			g.fillRect(screenWidth-x-8, y+8, 7, h-15);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if(screenState==sceneHelp)MainMIDlet.drawOutlinedText(g,"游戏帮助",0,0xffffff,screenWidth>>1,y-23,Graphics.TOP|Graphics.HCENTER,1);
		else MainMIDlet.drawOutlinedText(g,"关　　于",0,0xffffff,screenWidth>>1,y-23,Graphics.TOP|Graphics.HCENTER,1);
		if(MainMIDlet.altLayout)MainMIDlet.drawOutlinedText(g,"返回",0,0,screenWidth-2,screenHeight,Graphics.BOTTOM|Graphics.RIGHT,2);
		else interfaceSprite.paintFrame(g, screenWidth, screenHeight, 80);
	}else g.drawImage(backBufferImage, 0, 0, 0);
	if(backgroundOnly)return ;
	int start=0,end=lines.length-1;
	g.setClip(0, 0, screenWidth, screenHeight);
	// The lowest offset lets the last line show with 10 pixels to spare: with y 50, h 240 and 20
	// lines of 25, it is 50+240-500-10 = -220.
	if(h<lines.length*lineHeight)
	{
		g.setColor(0);
		if(iScrollOffset<y)
			for(int i=0;i<7;i++)g.drawLine(screenWidth-x-5,y+3,screenWidth-x-8+i,y+6);
		if(iScrollOffset!=y+h-lines.length*lineHeight-10)
			for(int i=0;i<7;i++)g.drawLine(screenWidth-x-5,y+h-3,screenWidth-x-8+i,y+h-6);
		g.setColor(0);
		// Thumb y follows the scrolled fraction: in that example, offset -220 is 270 of 270, which
		// places the thumb at 50+9+216 = 275.
		g.fillRect(screenWidth-x-8, y+9+(h-24)*(y-iScrollOffset)/(lines.length*lineHeight-h+10), 7,7);
		if(!frozen)
		{
			// Scrolling stops while frozen. The offset is held between the top, y, and the lowest
			// value above.
			iScrollOffset+=scrollSpeed;
			if(iScrollOffset>=y)iScrollOffset=y;
			else if(iScrollOffset<=y+h-lines.length*lineHeight-10)iScrollOffset=y+h-lines.length*lineHeight-10;
		}
	}
	// Only lines that can appear are drawn: start skips lines wholly above the box, and end stops
	// at the line that reaches its bottom.
	if(iScrollOffset<y-lineHeight)
		start=(y-iScrollOffset)/lineHeight;
	if(lines.length*lineHeight+iScrollOffset>y+h)
		end=(y+h-iScrollOffset)/lineHeight;
	// Clipped to the box so that partial lines are cut off.
	g.setClip(0, y, screenWidth, h);
	g.setColor(0);
	for(int i=start;i<end+1;++i)g.drawString(lines[i], x+5, iScrollOffset+i*lineHeight+5, 0);
}

void drawMainMenu(Graphics g)
{
	if(checkKey6!=SplashCanvas.table[6])return ;
	drawBackground(g);
	int firstSlot=1,gap=15;
	// menuIndex 4 includes slot 0 (new game) and packs the boxes with a 3-pixel gap. Otherwise slots
	// start at 1 with a 15-pixel gap.
	if(menuIndex==4){firstSlot-=1;gap=3;}
	int indexHeight=50,padding=10;
	// The boxes are centered and then moved 12 down. Three boxes of 50 with two 15-pixel gaps give
	// (320-150-30)/2+12 = 82; four boxes with 3-pixel gaps in load mode give (320-200-9)/2+12 =
	// 67.
	int cPosY=(screenHeight-indexHeight*(saveSlotCount-firstSlot)-gap*((saveSlotCount-1)-firstSlot)>>1)+12;
	int topY=cPosY;
	int row=0;
	for(int index=firstSlot;index<saveSlotCount;index++)
	{
		cPosY=topY+row++*(indexHeight+gap)-1;
		g.setColor(0xff8833);
		g.fillRect(10, cPosY, screenWidth-20, indexHeight);
		// Swapping the two bevel colors makes the chosen slot look pressed.
		if(index==saveSlot)drawBevel(g,padding,cPosY,screenWidth-(padding<<1),indexHeight,0xffffff,0);
		else drawBevel(g,padding,cPosY,screenWidth-(padding<<1),indexHeight,0,0xffffff);
		g.setColor(0);
		if(index==0)
		{
			if(index==saveSlot)
			{
				MainMIDlet.drawOutlinedText(g,"<新游戏>",0xff,0x0404a0,padding+10,cPosY+8,0,2);
				MainMIDlet.drawOutlinedText(g,"开始新旅程。",0xff,0x0404a0,padding+10,cPosY+26,0,2);
			}
			else
			{
				g.drawString("<新游戏>",padding+10,cPosY+8,0);
				g.drawString("开始新旅程。",padding+10,cPosY+26,0);
			}
		}else 
		{
			// Each save uses two labels entries: a title at index*2 and a detail at index*2+1.
			if(slotLabels[index*2]!="")
			{
				if(index==saveSlot)
				{
					MainMIDlet.drawOutlinedText(g,slotLabels[index*2],0xff,0x0404a0,padding+10,cPosY+8,0,2);
					MainMIDlet.drawOutlinedText(g,slotLabels[index*2+1],0xff,0x0404a0,padding+10,cPosY+26,0,2);
				}
				else
				{
					g.drawString(slotLabels[index*2],padding+10,cPosY+8,0);
					g.drawString(slotLabels[index*2+1],padding+10,cPosY+26,0);
				}
			}
			else
			{
				if(index==saveSlot)MainMIDlet.drawOutlinedText(g,"<空存档>",0xff,0x0404a0,padding+10,cPosY+20,0,2);
				else g.drawString("<空存档>",padding+10,cPosY+20,0);
			}
		}
		}
		// The cursor frame follows saveSlot, offset by firstSlot, the first shown slot.
		if(!MainMIDlet.altLayout)drawCursor(g,padding-3,topY+(saveSlot-firstSlot)*(indexHeight+gap)-3,screenWidth-(padding-3<<1),indexHeight+7,true);
	// Soft-key icons are hidden in load mode.
	if(menuIndex!=4)
	{
	if(!MainMIDlet.altLayout)
	{
		interfaceSprite.paintFrame(g, screenWidth, screenHeight, 80);
		interfaceSprite.paintFrame(g, 0, screenHeight, 43);
	}
	}
 }

String padTwoDigits(int value)
{
    if(checkKey7!=SplashCanvas.table[7])return null;
    // For example, 7 gives "07" and 12 gives "12"; four-digit years pass through unchanged.
    return (( value<10 ? "0" : "" ) + value);
}

void drawLoading(Graphics g)
{
	if(bagKey!=SplashCanvas.table[0])return ;
	drawBackground(g);
	int x=46,y=130;
	g.setColor(0xffffff);
	// White and black rectangles build the outline of the bar, and then white fills its inside.
	g.fillRect(x+16,y,132,16);
	g.fillRect(x,y+16,144,36);
	g.fillRect(x+16,y+52,132,16);
	g.setColor(0);
	g.fillRect(x+18,y+2,128,12);
	g.fillRect(x+2,y+18,16,32);
	g.fillRect(x+18,y+54,128,12);
	g.fillRect(x+18,y+14,124,40);
	g.setColor(0xffffff);
	g.fillRect(x+6,y+22,16,24);
	g.fillRect(x+22,y+6,120,56);
	int colors[] = {0xff0000,0xff6600,0xffcc00,0xccff00,0xff00};
	// Bar count from progress: 9 of 110 gives 1, 55 gives 3, and 110 gives 6, clamped to 5. The
	// count also picks the color from colors.
	int bars = 5*loadProgress/loadProgressMax+1;
	if(bars>5)bars = 5;
	g.setColor(colors[bars-1]);
	for(int i=0; i<bars; i++)g.fillRect(x+122-i*24,y+10,16,48);
	// The label is cut to 6 to 11 of its 11 characters by animTick % 6, so the dots appear one
	// after another and then reset.
	MainMIDlet.drawOutlinedText(g,"读 取 中 . . .".substring(0, 6 + animTick % 6), 0xffffff, 0, x + 40, y +72, 0,1);
}



    void drawGame(Graphics g) {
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
                // Nothing more is drawn until runGame has produced the first page.
                if (dialogPages == null || dialogPages[0] == null) return;
                int totalLines = dialogPages[0].length;
                for (int i = 0; i < totalLines; i++) {
                    if (dialogPages[0][i] == null) continue;
                    // Once the lines exceed what fits below y 40, every line moves up by the
                    // excess, which keeps the newest line on screen.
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
                MainMIDlet.drawOutlinedText(g, "跳过", 0x000000, 0x000000, 10, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT, 2);
                drawBevel(g, startX - 2, startY - 2, screenWidth - (startX - 2) * 2, screenHeight - (startY - 2) * 2, 0xfae1af, 0xbc810c);
                // As in drawMenuScroll, only the lines inside the box are drawn.
                if (iScrollOffset < startY - lineH) {
                    visMin = (startY - iScrollOffset) / lineH;
                }
                if (creditLines.length * lineH + iScrollOffset > startY + maxH) {
                    visMax = (startY + maxH - iScrollOffset) / lineH;
                }
                g.setClip(startX, startY, screenWidth, maxH);
                g.setColor(0x000000);
                for (int i = visMin; i < visMax + 1; i++) {
                    g.drawString(creditLines[i], startX, iScrollOffset + i * lineH, 0);
                }
                if (!frozen) {
                    // The base speed is 2 pixels up per frame. handleGameKey sets scrollSpeed to
                    // -3 or 6, which gives 5 up or 4 down.
                    iScrollOffset += -2 + scrollSpeed;
                    // Once the last line has passed above the box, the text restarts from the
                    // bottom. Scrolling down stops at the bottom.
                    if (iScrollOffset > startY - lineH - creditLines.length * lineH) {
                        if (iScrollOffset >= startY + maxH) {
                            iScrollOffset = startY + maxH;
                            return;
                        }
                    } else {
                        iScrollOffset = startY + maxH;
                        return;
                    }
                }
            }

            // 游戏画面
            else {
                renderStep = 4;
                // The ground layer's second argument is true only when drawing into backBuffer.
                boolean offscreen = g == backBuffer;
                if (offscreen) {
                    camera.render(g, true);
                } else {
                    camera.render(g, false);
                }
                // 闪光效果(在角色下方)
                if (flashing && scriptRow == 1) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    // The rings grow by 5 by 3 pixels each, and flashFrame % 5 gives 0 to 4 rings,
                    // so the flash pulses every five frames. Script row 1 draws them under the
                    // actors.
                    for (int i = 0; i < flashFrame % 5; i++) {
                        g.drawArc(flashCenterX + camera.offsetX - 5 * i - 2, flashCenterY + camera.offsetY - 3 * i - 2, 5 * i * 2 + 4, 3 * i * 2 + 4, 15, 165);
                    }
                }
                renderStep = 5;
                // 绘制所有角色
                for (int i = 0; i < visibleActorCount; i++) {
                    actors[actorIndices[1][i]].draw(g, actors[actorIndices[1][i]].pixelX + camera.offsetX, actors[actorIndices[1][i]].pixelY + camera.offsetY);
                }
                renderStep = 6;
                cameraTarget.render(g, true);
                // 闪光效果(在角色上方)
                if (flashing && scriptRow != 1) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    for (int i = 0; i < flashFrame % 5; i++) {
                        g.drawArc(flashCenterX + camera.offsetX - 5 * i - 2, flashCenterY + camera.offsetY - 3 * i - 2, 5 * i * 2 + 4, 3 * i * 2 + 4, 15, 165);
                    }
                }
                // 闪光效果(白色弧线), 第 15 帧时结束动作
                if (flashing) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    for (int i = 0; i < flashFrame % 5; i++) {
                        g.drawArc(flashCenterX + camera.offsetX - 5 * i - 2, flashCenterY + camera.offsetY - 3 * i - 2, 5 * i * 2 + 4, 3 * i * 2 + 4, 165, 210);
                    }
                    g.setColor(0xff0000);
                    // The flash is drawn for frames 0 to 14, and the action ends at 15.
                    flashFrame++;
                    if (flashFrame == 15) {
                        finishAction();
                    }
                }
                renderStep = 7;
                // 右上角标题
                MainMIDlet.drawOutlinedText(g, mapNames[currentMap], 0xf8fb05, 0xb5b702, screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT, 2);
                // 底部两角图标
                if (screenState == sceneMap) {
                    interfaceSprite.paintFrame(g, 0, screenHeight, 66);
                    interfaceSprite.paintFrame(g, screenWidth, screenHeight, 65);
                }
                renderStep = 8;
            }
        } catch (Exception e) {
            System.out.println("drawGameErro=" + renderStep + e.getMessage() + "; " + e.toString());
        }
    }


    // ===== 居中对话文本框 =====
    void drawTextBox(Graphics g) {
        if (guardKey3 != SplashCanvas.table[3]) return;
        if (!paused && tipLines != null && boxWidth > 0 && boxHeight > 0) {
            // tipIndex must be valid and the selected line set must be non-empty, or this
            // divides by zero. Only positive box sizes are checked.
            int lineH = (boxInnerHeight - 10) / tipLines[tipIndex].length;
            // The box is centered on the screen. Line pitch comes from the full inner height, so
            // lines keep their places while the height animates, and the clip hides those outside
            // the box.
            int startX = (screenWidth - boxWidth) >> 1;
            int startY = (screenHeight - boxHeight) >> 1;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x843700);
            g.fillRoundRect(startX - 1, startY - 1, boxWidth + 2, boxHeight + 2, 20, 20);
            g.setColor(0xffa829);
            g.fillRoundRect(startX, startY, boxWidth, boxHeight, 20, 20);
            if (boxWidth > 4 && boxHeight > 4) {
                g.setClip(startX + 2, startY + 2, boxWidth - 4, boxHeight - 4);
                int offY = (screenHeight - boxInnerHeight) >> 1;
                g.setColor(0x000000);
                offY += 7;
                for (int i = 0; i < tipLines[tipIndex].length; i++) {
                    MainMIDlet.drawOutlinedText(g, tipLines[tipIndex][i], 0x000000, 0x808080, screenWidth >> 1, offY + i * lineH, Graphics.TOP | Graphics.HCENTER, 2);
                }
            }
        }
    }


    // ===== 凸起边框 =====
    void drawBevel(Graphics g, int x, int y, int w, int h, int cLow, int cHigh) {
        if (guardKey2 != SplashCanvas.table[2]) return;
        // cLow draws the right and bottom edges, cHigh the top and left. A light cHigh with a dark
        // cLow gives a raised edge; the reverse gives a sunken one.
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
        // backBufferImage, which must already hold that panel.
        if (g == backBuffer) {
            drawBackground(g);
            interfaceSprite.paintFrame(g, screenWidth >> 1, screenHeight >> 1, 47);
            portraitSprite.paintFrame(g, 49, 73, activeColumn);
            interfaceSprite.paintFrame(g, 49, 101, 77 + activeColumn);
            // 玩家属性区
            int startY = 51;
            int colX = 137;
            int step = 24;
            int y = startY;
            drawNumber(g, colX - 5, y + 1, "" + mainPlayer.level, 0);
            interfaceSprite.paintFrame(g, colX - 18, y + 13, 90);
            drawExpBar(g, colX - 14, y + 17, mainPlayer.experience, mainPlayer.nextLevelExp);
            // Values over 999 move 4 pixels left so that they fit.
            drawNumber(g, colX - (mainPlayer.nextLevelExp > 999 ? 4 : 0), y += step, mainPlayer.experience + "|" + mainPlayer.nextLevelExp, -1);
            interfaceSprite.paintFrame(g, colX - 18, y + 13, 90);
            drawHealthBar(g, colX - 14, y + 17, mainPlayer.hp, mainPlayer.maxHp);
            drawNumber(g, colX - (mainPlayer.maxHp > 999 ? 4 : 0), y += step, mainPlayer.hp + "|" + mainPlayer.maxHp, -1);
            interfaceSprite.paintFrame(g, colX - 18, y + 13, 90);
            drawMpBar(g, colX - 14, y + 17, mainPlayer.mp, mainPlayer.maxMp);
            drawNumber(g, colX - (mainPlayer.maxMp > 999 ? 4 : 0), y += step, mainPlayer.mp + "|" + mainPlayer.maxMp, -1);
            // 属性增加按钮区
            int boxX = 140, boxY = 188, boxW = 54, boxH = 30;
            drawBevel(g, boxX, boxY, boxW, boxH, 0xfae1af, 0xbc810c);
            int x = 64;
            y = 164;
            for (int i = 0; i < 4; i++) {
                interfaceSprite.paintFrame(g, x + 21, y + i * 24, 60);
                interfaceSprite.paintFrame(g, x + 30, y + i * 24, 59);
            }
            x = 89;
            y = 107;
            int panelX = 16;
            int panelY = 248;
            int pw = screenWidth - 16 * 2;
            int ph = 64;
            drawPanel(g, panelX, panelY, pw, ph);
            // With no points allotted, the right soft key shows one icon; once any are allotted, a
            // different icon is drawn 28 pixels in from the edge.
            if (statPoints[0] == 0 && statPoints[1] == 0 && statPoints[2] == 0 && statPoints[3] == 0) {
                interfaceSprite.paintFrame(g, screenWidth, screenHeight, 80);
            } else {
                interfaceSprite.paintFrame(g, screenWidth - 28, screenHeight, 43);
            }
        } else {
            g.drawImage(backBufferImage, 0, 0, 0);
        }

        if (backgroundOnly) {
            return;
        }

        int rowH = 24;
        int labelX = 64;
        int currentBaseY = 165;
        // Shows the base stat plus the points allotted so far; nothing is committed until the back
        // key.
        drawNumber(g, labelX, currentBaseY, "" + (mainPlayer.attack + statPoints[0]), 0);
        drawNumber(g, labelX, currentBaseY += rowH, "" + (mainPlayer.agility + statPoints[1]), 0);
        drawNumber(g, labelX, currentBaseY += rowH, "" + (mainPlayer.constitution + statPoints[2]), 0);
        drawNumber(g, labelX, currentBaseY += rowH, "" + (mainPlayer.innerPower + statPoints[3]), 0);
        drawNumber(g, 167 - (statPoints[4] > 9 ? 4 : 0), 210, "" + statPoints[4], 0);
        int baseY = 164;
        for (int i = 0; i < 4; i++) {
            if (statCursor == i) {
                // moveState 4 and 6 select the pressed frames of the left and right arrows on the
                // cursor row.
                if (moveState == 4) {
                    interfaceSprite.paintFrame(g, labelX + 21, baseY + i * rowH, 58);
                } else {
                    interfaceSprite.paintFrame(g, labelX + 21, baseY + i * rowH, 56);
                }
                if (moveState == 6) {
                    interfaceSprite.paintFrame(g, labelX + 30, baseY + i * rowH, 57);
                } else {
                    interfaceSprite.paintFrame(g, labelX + 30, baseY + i * rowH, 55);
                }
            }
        }

        // 属性增加值显示
        int plusX = 106;
        int plusY = 165;
        if (statPoints[0] > 0) {
            drawNumber(g, plusX, plusY, "+" + statPoints[0], 1);
        }
        plusY += rowH;
        if (statPoints[1] > 0) {
            drawNumber(g, plusX, plusY, "+" + statPoints[1], 1);
        }
        plusY += rowH;
        if (statPoints[2] > 0) {
            drawNumber(g, plusX, plusY, "+" + statPoints[2], 1);
        }
        plusY += rowH;
        if (statPoints[3] > 0) {
            drawNumber(g, plusX, plusY, "+" + statPoints[3], 1);
        }

        // 光标
        drawCursor(g, 29, 151 + rowH * statCursor, 73, 16, true);

        // 属性说明区
        String[] descLines = MainMIDlet.wrapText(descriptions[statCursor], 180, 0, font);
        g.setColor(0x000000);
        for (int i = 0; i < descLines.length; i++) {
            g.drawString(descLines[i], 30, 260 + i * 18, 0);
        }
    }


    // ===== 边框面板 =====
    void drawPanel(Graphics g, int x, int y, int w, int h) {
        if (checkKey6 != SplashCanvas.table[6]) return;
        // Edges are tiled every 16 pixels, (w-5)/16 + 1 tiles per edge, so a 208-pixel panel gets
        // 13. The inside is filled 10 pixels in, and the corners are drawn last, over the edges.
        for (int tx = (w - 5) / 16; tx >= 0; tx--) {
            interfaceSprite.paintFrame(g, x + tx * 16, y, 71);
            interfaceSprite.paintFrame(g, x + tx * 16, y + h, 72);
        }
        for (int ty = (h - 5) / 16; ty >= 0; ty--) {
            interfaceSprite.paintFrame(g, x, y + ty * 16, 73);
            interfaceSprite.paintFrame(g, x + w, y + ty * 16, 74);
        }
        g.setColor(0xffaa22);
        g.fillRect(x + 5 * 2, y + 5 * 2, w - 5 * 4, h - 5 * 4);
        interfaceSprite.paintFrame(g, x, y, 67);
        interfaceSprite.paintFrame(g, x + w, y, 68);
        interfaceSprite.paintFrame(g, x + w, y + h, 70);
        interfaceSprite.paintFrame(g, x, y + h, 69);
    }


    // ===== 光标闪烁 =====
    void drawCursor(Graphics g, int x, int y, int w, int h, boolean isBracket) {
        if (checkKey6 != SplashCanvas.table[6]) return;
        // Four corner frames mark the rectangle. With isBracket, the corners move out one pixel on
        // odd frames; otherwise they stay still.
        int pad = 0;
        if (isBracket) {
            pad = animTick % 2;
        }
        interfaceSprite.paintFrame(g, x - pad, y - pad, 61);
        interfaceSprite.paintFrame(g, x + w + pad, y - pad, 62);
        interfaceSprite.paintFrame(g, x + w + pad, y + h + pad, 64);
        interfaceSprite.paintFrame(g, x - pad, y + h + pad, 63);
    }


    // ===== 重置属性分配状态 =====
    void resetStatPoints() {
        if (bagKey != SplashCanvas.table[0]) return;
        // previousState lets handleStatKey tell a level-up after battle from a visit through the
        // menu.
        previousState = screenState;
        statCursor = 0;
        moveState = 0;
        statPoints = new int[5];
        // statPoints[0..3] hold the points allotted per stat, and [4] holds the points left, taken
        // from freePoints for the active column.
        statPoints[4] = freePoints[activeColumn];
    }


    // ===== 按物品类别建立索引 =====
    void buildCategories() {
        if (bagKey != SplashCanvas.table[0]) return;
        // Counts restart from zero on every rebuild, and the lists are overwritten in bag order.
        itemCounts[0] = 0;
        itemCounts[1] = 0;
        medicineCount = 0;
        if (bagItems == null || bagItems[0] == null || bagItems[0].length < 1) return;
        for (int i = 0; i < bagItems[0].length; i++) {
            // Type 0 goes to the hero's list, 1 to the partner's and 6 to medicine. Any type other
            // than 0, 1, 6 and 7 goes to both equipment lists, and 7 goes to none.
            if (itemData[bagItems[0][i]][0] == 0) {
                categoryIndices[0][itemCounts[0]++] = i;
            } else if (itemData[bagItems[0][i]][0] == 1) {
                categoryIndices[1][itemCounts[1]++] = i;
            } else if (itemData[bagItems[0][i]][0] == 6) {
                categoryIndices[2][medicineCount++] = i;
            } else if (itemData[bagItems[0][i]][0] != 7) {
                categoryIndices[0][itemCounts[0]++] = i;
                categoryIndices[1][itemCounts[1]++] = i;
            }
        }

    }


    void drawHealthBar(Graphics g, int x, int y, int cur, int max) {
        if (actionKey != SplashCanvas.table[1]) return;
        int baseFrame = 131;
        // The bar image is 72 pixels wide and is clipped to cur/max of that: 30 of 120 hp gives 18
        // pixels. Full or higher values draw the whole bar.
        if (cur >= max) {
            MainMIDlet.drawImageClipped(g, interfaceSprite.sheetImage, x, y, 0, baseFrame, 9 * 8, 7);
            return;
        }
        MainMIDlet.drawImageClipped(g, interfaceSprite.sheetImage, x, y, 0, baseFrame, 9 * 8 * cur / max, 7);
    }


    // ===== 属性条绘制 =====
    void drawMpBar(Graphics g, int x, int y, int cur, int max) {
        if (fightGate != SplashCanvas.table[4]) return;
        // The same bar drawing, taken from sheet row 124.
        int baseFrame = 124;
        if (cur >= max) {
            MainMIDlet.drawImageClipped(g, interfaceSprite.sheetImage, x, y, 0, baseFrame, 9 * 8, 7);
            return;
        }
        MainMIDlet.drawImageClipped(g, interfaceSprite.sheetImage, x, y, 0, baseFrame, 9 * 8 * cur / max, 7);
    }


    void drawExpBar(Graphics g, int x, int y, int cur, int max) {
        if (bagKey != SplashCanvas.table[0]) return;
        // The same bar drawing, taken from sheet row 117.
        int baseFrame = 117;
        if (cur >= max) {
            MainMIDlet.drawImageClipped(g, interfaceSprite.sheetImage, x, y, 0, baseFrame, 9 * 8, 7);
            return;
        }
        MainMIDlet.drawImageClipped(g, interfaceSprite.sheetImage, x, y, 0, baseFrame, 9 * 8 * cur / max, 7);
    }


    // ===== 数字字符串绘制 =====
    void drawNumber(Graphics g, int x, int y, String s, int digitSet) {
        if (bagKey != SplashCanvas.table[0]) return;
        // digitSet moves the digit glyphs by ten frames per step. Set -1 uses frames 0-9, and set 0
        // uses frames 10-19. Characters not handled here take up a 7-pixel slot but draw nothing.
        int baseFrame = digitSet * 10;
        g.setClip(0, 0, screenWidth, screenHeight);
        // Each character takes 7 pixels. '|' is drawn one pixel higher as the separator in values
        // like 30|120, and '*' reuses the plus frame.
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '+') {
                interfaceSprite.paintFrame(g, x + i * 7, y, 52);
            } else if (ch == '-') {
                interfaceSprite.paintFrame(g, x + i * 7, y, 53);
            } else if (ch == '|') {
                interfaceSprite.paintFrame(g, x + i * 7, y - 1, 54);
            } else if (ch == '*') {
                interfaceSprite.paintFrame(g, x + i * 7, y, 52);
            } else if (ch > 47 && ch < 58) {  // '0'-'9'
                interfaceSprite.paintFrame(g, x + i * 7, y, baseFrame + 10 + ch - 48);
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
            // Static layer: the shopkeeper portrait, the hero portrait, the divider and the empty
            // cells of both 7 by 3 grids, 25 pixels apart.
            portraitSprite.paintFrame(g, 24 + 8 * 1, 48 + 8 * 2, frameTable[shopkeeperShape][2]);
            interfaceSprite.paintFrame(g, 31, 90, 79);
            portraitSprite.paintFrame(g, 210, 146, 0);
            interfaceSprite.paintFrame(g, 210, 172, 77);
            g.setColor(0);
            g.drawLine(5, 102, screenWidth - 5, 102);
            g.drawLine(5, 101, screenWidth - 5, 101);
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 3; j++) {
                    itemSprite.paintFrame(g, 60 + 5 * i * 5, 32 + j * 5 * 5, 68);
                    itemSprite.paintFrame(g, 5 + 5 * i * 5, 106 + j * 5 * 5, 68);
                }
            }
            int menuTextX = 30;
            int menuTextY = 205;
            // Stock items fill the buy grid row by row.
            for (int i = 0; i < shopStock.length; i++) {
                itemSprite.paintFrame(g, 60 + i % 7 * 5 * 5, 33 + i / 7 * 5 * 5, shopStock[i]);
            }
            if (bagItems == null || bagItems[0] == null || bagItems[0].length <= 0) {
                g.setColor(0);
                g.drawString("无可售物品", menuTextX, menuTextY, 0);
            }
            interfaceSprite.paintFrame(g, screenWidth, screenHeight, 80);
            interfaceSprite.paintFrame(g, 0, screenHeight, 43);
        } else {
            g.drawImage(backBufferImage, 0, 0, 0);
        }
        if (backgroundOnly) return;
        int menuTextX = 30;
        int menuTextY = 205;
        if (bagItems != null && bagItems[0] != null && bagItems[0].length > 0) {
            // shopBagScroll is zero or negative and counts bag rows scrolled up. Each row holds 7
            // items, so shopBagScroll -1 starts drawing at item 7 and shifts the rows up by 25 pixels.
            int itemOffTop = -shopBagScroll * 7;
            // Only three bag rows are drawn, starting at the first row that is not scrolled off.
            for (int i = itemOffTop; i < itemOffTop + 7 * 3 && i < bagItems[0].length; i++) {
                itemSprite.paintFrame(g, 5 + i % 7 * 5 * 5, 107 + (i / 7 + shopBagScroll) * 5 * 5, bagItems[0][i]);
            }
            if (shopBagScroll < 0) {
                interfaceSprite.paintFrame(g, 180, 111, 45);
            }
            // The down arrow shows while rows remain below: 30 items make (30+6)/7 = 5 rows, so at
            // scroll 0 it shows (3 < 5) and at -2 it does not.
            if (3 - shopBagScroll < (bagItems[0].length + 6) / 7) {
                interfaceSprite.paintFrame(g, 180, 167, 50);
            }
        }
        // Cursor positions 0-20 are the shop grid and 21 and above are bag slots, so the bag index
        // is shopCursor - 21.
        if (shopCursor < 7 * 3) {
            drawCursor(g, 60 + shopCursor % 7 * 5 * 5, 32 + shopCursor / 7 * 5 * 5, 8 * 2, 8 * 2, true);
        } else if (bagItems != null && bagItems[0] != null && bagItems[0].length > 0) {
            drawCursor(g, 5 + (shopCursor - 7 * 3) % 7 * 5 * 5, 106 + ((shopCursor - 7 * 3) / 7 + shopBagScroll) * 5 * 5, 8 * 2, 8 * 2, true);
        }
        int itemId = -1;
        if (shopCursor < 7 * 3) {
            if (shopCursor < shopStock.length) {
                itemId = shopStock[shopCursor];
            }
        } else if (bagItems != null && bagItems[0] != null && bagItems[0].length > 0 && shopCursor < bagItems[0].length + 7 * 3) {
            itemId = bagItems[0][shopCursor - 7 * 3];
        }
        g.setColor(0xff0000);
        if (itemId == -1) {
            MainMIDlet.drawOutlinedText(g, "未选中物品", 0xff0000, 0xffffff, menuTextX, menuTextY, 0, 1);
        } else {
            String priceText = null;
            if (shopCursor < 7 * 3) {
                // Buying shows the price, plus the level needed for types below 5.
                priceText = "售价:" + itemData[itemId][8];
                if (itemData[itemId][0] < 5) {
                    priceText = priceText + " 等级:" + itemData[itemId][9];
                }
                MainMIDlet.drawOutlinedText(g, priceText, 0xff0000, 0xffffff, menuTextX, menuTextY, 0, 1);
            } else {
                priceText = "不可出售物品";
                // Selling offers a third of the price with integer division, so 100 gives 33. Only
                // types below 7 with a positive price can be sold, and the count held is shown
                // too.
                if (itemData[itemId][0] < 7 && itemData[itemId][8] > 0) {
                    priceText = "收价:" + itemData[itemId][8] / 3 + " 拥有:" + bagItems[1][shopCursor - 7 * 3];
                }
                MainMIDlet.drawOutlinedText(g, priceText, 0xff0000, 0xffffff, menuTextX, menuTextY, 0, 1);
            }
            g.setColor(0);
            for (int i = 0; i < itemDescriptions[itemId].length; i++) {
                g.drawString(itemDescriptions[itemId][i], menuTextX, menuTextY + 6 * 3 + i * (6 * 3), 0);
            }
        }
    }


    void drawFight(Graphics graphics, boolean backgroundOnly) {
        if(bagKey != SplashCanvas.table[0]) {
            return;
        }
        // Two-pass drawing: when handed the back buffer, only the static parts (backdrop, bottom
        // panel, portrait frames, gauge rails) are drawn; any other Graphics receives a copy of
        // backBufferImage and then the per-frame overlay, so static art is not repainted each frame.
        if (graphics == backBuffer) {
            int step = 0;
            try {
                if (backdrop == null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                } else {
                    backdrop.render(graphics, false);
                }
                step = 1;
                drawPanel(graphics, 0, screenHeight - 48, screenWidth, 48);
                step = 2;
                // The solo layout has one portrait and two bar frames; the two-hero layout has a
                // portrait at each end and bar frames for both heroes.
                if (mode == 0) {
                    portraitSprite.paintFrame(graphics, 18, screenHeight - 8, 0);
                    interfaceSprite.paintFrame(graphics, 60, screenHeight - 39, 90);
                    interfaceSprite.paintFrame(graphics, 60, screenHeight - 24, 90);
                } else {
                    interfaceSprite.paintFrame(graphics, 37, screenHeight - 45, 90);
                    interfaceSprite.paintFrame(graphics, 37, screenHeight - 24, 90);
                    interfaceSprite.paintFrame(graphics, 124, screenHeight - 45, 90);
                    interfaceSprite.paintFrame(graphics, 124, screenHeight - 24, 90);
                    portraitSprite.paintFrame(graphics, 18, screenHeight - 8, 0);
                    portraitSprite.paintFrame(graphics, screenWidth - 18, screenHeight - 8, 1);
                }
                step = 4;
                int statusTop = screenHeight - 49;
                statusTop += 4;
                step = 5;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Four lines make the gauge rail, 35 pixels in from each side.
                int gaugeY = screenHeight - 49;
                int gaugeX = 35;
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
                System.out.println("fightCharatorL=" + fighters.length + ",fightNpcID=" + targetIndex);
                ex.printStackTrace();
            }
        } else {
            graphics.drawImage(backBufferImage, 0, 0, 0);
        }
        // When backgroundOnly is set the caller wants only the static layer, so the per-frame part
        // is skipped.
        if (backgroundOnly) return;
        int step = 0;
        try {
            step = 2;
            if (mode == 0) {
                // The second number passed to drawNumber differs between modes (-1 here, 0 in the
                // two-hero layout), and each position is matched to the panel frames painted in
                // the static pass.
                drawHealthBar(graphics, 64, screenHeight - 35, heroFighter.hp, heroFighter.maxHp);
                drawNumber(graphics, 76, screenHeight - 28, heroFighter.hp + "|" + heroFighter.maxHp, -1);
                drawMpBar(graphics, 64, screenHeight - 20, heroFighter.mp, heroFighter.maxMp);
                drawNumber(graphics, 76, screenHeight - 13, heroFighter.mp + "|" + heroFighter.maxMp, -1);
            } else {
                drawHealthBar(graphics, 41, screenHeight - 41, heroFighter.hp, heroFighter.maxHp);
                drawNumber(graphics, 50, screenHeight - 23, heroFighter.hp + "|" + heroFighter.maxHp, 0);
                drawMpBar(graphics, 41, screenHeight - 20, heroFighter.mp, heroFighter.maxMp);
                drawNumber(graphics, 50, screenHeight - 4, heroFighter.mp + "|" + heroFighter.maxMp, 0);
                drawHealthBar(graphics, 128, screenHeight - 41, partnerFighter.hp, partnerFighter.maxHp);
                drawNumber(graphics, 137, screenHeight - 23, partnerFighter.hp + "|" + partnerFighter.maxHp, 0);
                drawMpBar(graphics, 128, screenHeight - 20, partnerFighter.mp, partnerFighter.maxMp);
                drawNumber(graphics, 137, screenHeight - 4, partnerFighter.mp + "|" + partnerFighter.maxMp, 0);
            }
            step = 4;
            int statusTop = screenHeight - 49;
            statusTop += 4;
            int foeCount = foes.length;
            step = 5;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int gaugeY = screenHeight - 49;
            int gaugeX = 35;
            int gaugeWidth = screenWidth - gaugeX * 2;

            // actionGauge runs from 0 to 2000 along the gauge, so x = gaugeX + gaugeWidth * actionGauge /
            // 2000; with a 106-pixel gauge, actionGauge 1000 places the marker at x 88. Dead foes get
            // no marker.
            for (int foe = 0; foe < foeCount; ++foe) {
                if (!foes[foe].dead) {
                    gaugeSprite.paintFrame(graphics, gaugeX + gaugeWidth * foes[foe].actionGauge / 2000, gaugeY + 3,
                            frameTable[foes[foe].shape][4]);
                }
            }

            graphics.setColor(65280);
            // The second hero's marker is drawn only in two-hero modes, because partnerFighter is read
            // only when mode is not 0.
            if (mode != 0 && !partnerFighter.dead) {
                gaugeSprite.paintFrame(graphics, gaugeX + gaugeWidth * partnerFighter.actionGauge / 2000, gaugeY + 3, frameTable[1][4]);
            }

            if (!heroFighter.dead) {
                gaugeSprite.paintFrame(graphics, gaugeX - 3 + gaugeWidth * heroFighter.actionGauge / 2000, gaugeY + 3, frameTable[0][4]);
            }
            step = 9;
            // fighters is sorted by descending curY, so walking it from the end draws the highest
            // units first and the lowest, at index 0, last and on top.
            for (int unit = fighters.length - 1; unit >= 0; --unit) {
                if (!fighters[unit].dead || fighters[unit].shape == 0) {
                    step = 10;
                    fighters[unit].render(graphics);
                    step = 11;
                    if (fighters[unit].shape == 0) {
                        step = 11;
                        // Foe effects are drawn right after the shape-0 unit when targetSide is
                        // 0, and after the shape-1 unit when targetSide is 1, so they layer just
                        // above that unit; an effect whose current sequence is empty is skipped.
                        if (targetSide == 0) {
                            for (int foe = 0; foe < foeCount; ++foe) {
                                if (foes[foe].effect != null && foes[foe].effect.sequences[foes[foe].effect.sequenceIndex].length > 0) {
                                    foes[foe].renderEffect(graphics, soloHeroX, soloHeroY);
                                }
                            }
                        }
                    } else if (fighters[unit].shape == 1) {
                        step = 12;
                        if (targetSide == 1) {
                            for (int foe = 0; foe < foeCount; ++foe) {
                                if (foes[foe].effect != null && foes[foe].effect.sequences[foes[foe].effect.sequenceIndex].length > 0) {
                                    foes[foe].renderEffect(graphics, duoPartnerX, duoPartnerY);
                                }
                            }
                        }
                    } else if (fighters[unit] == foes[targetIndex]) {
                    }
                }
            }
            // The battle overlay layer goes over the fighters.
            fightMapRenderer.render(graphics, true);
            step = 14;
            // The command wheel is drawn only while a hero's gauge is full and its sequence is
            // past the opening frames. Sequences 3 to 6 add that hero's label under it.
            if (heroFighter.actionGauge == 2000 || mode != 0 && partnerFighter.actionGauge == 2000) {
                if (interfaceSprite.sequenceIndex > 1) {
                    interfaceSprite.paintCurrent(graphics, screenWidth >> 1, (screenHeight >> 1) - 12);
                    if (interfaceSprite.sequenceIndex > 2 && interfaceSprite.sequenceIndex < 7) {
                        if (heroFighter.actionGauge == 2000) {
                            interfaceSprite.paintFrame(graphics, screenWidth >> 1, (screenHeight >> 1) + 78, 77);
                        } else {
                            interfaceSprite.paintFrame(graphics, screenWidth >> 1, (screenHeight >> 1) + 78, 78);
                        }
                    }
                }
            }
            // battleCommand 3 bobs a pointer over the current target and over its gauge marker, using
            // animTick % 2 for a one-pixel bob.
            if (battleCommand == 3) {
                step = 15;
                interfaceSprite.paintFrame(graphics, foes[targetIndex].curX, foes[targetIndex].curY - foes[targetIndex].barOffset + animTick % 2 - 7, 50);
                interfaceSprite.paintFrame(graphics, gaugeX + gaugeWidth * foes[targetIndex].actionGauge / 2000, gaugeY - 16 + animTick % 2, 50);
            } else if (battleCommand == 4 && isPickingTarget || selectedItem != -1) {
                step = 16;
                if (heroFighter.actionGauge == 2000) {
                    step = 17;
                    if (selectedItem != -1) {
                        if (mode == 0) {
                            interfaceSprite.paintFrame(graphics, soloHeroX, soloHeroY - heroFighter.barOffset + animTick % 2, 50);
                        } else if (selectionIndex == 0) {
                            interfaceSprite.paintFrame(graphics, duoHeroX, duoHeroY - heroFighter.barOffset + animTick % 2, 50);
                        } else {
                            interfaceSprite.paintFrame(graphics, duoPartnerX, duoPartnerY - partnerFighter.barOffset + animTick % 2, 50);
                        }
                    } else {
                        interfaceSprite.paintFrame(graphics, foes[targetIndex].curX, foes[targetIndex].curY - foes[targetIndex].barOffset + animTick % 2 - 7, 50);
                        interfaceSprite.paintFrame(graphics, gaugeX + gaugeWidth * foes[targetIndex].actionGauge / 2000, gaugeY - 16 + animTick % 2, 50);
                    }
                } else if (mode != 0 && partnerFighter.actionGauge == 2000) {
                    step = 18;
                    if (selectedItem != -1) {
                        if (mode == 0) {
                            interfaceSprite.paintFrame(graphics, soloHeroX, soloHeroY - heroFighter.barOffset + animTick % 2, 50);
                        } else if (selectionIndex == 0) {
                            interfaceSprite.paintFrame(graphics, duoHeroX, duoHeroY - heroFighter.barOffset + animTick % 2, 50);
                        } else {
                            interfaceSprite.paintFrame(graphics, duoPartnerX, duoPartnerY - partnerFighter.barOffset + animTick % 2, 50);
                        }
                    } else {
                        interfaceSprite.paintFrame(graphics, foes[targetIndex].curX, foes[targetIndex].curY - foes[targetIndex].barOffset + animTick % 2 - 7, 50);
                        interfaceSprite.paintFrame(graphics, gaugeX + gaugeWidth * foes[targetIndex].actionGauge / 2000, gaugeY - 16 + animTick % 2, 50);
                    }
                }
            } else if (battleCommand == 4 && interfaceSprite.sequenceIndex != 7 && !heroFighter.moving && (mode == 0 || !partnerFighter.moving)) {
                step = 19;
                int rowHeight = 17;
                // The menu has skillMenuRows[activeFighter] rows of 17 pixels plus 8 of padding, and its
                // panel height is rounded up to a multiple of 16; for 4 rows, 76 rounds up to 80.
                int menuY = screenHeight - 49 - rowHeight * skillMenuRows[activeFighter] - 8;
                drawPanel(graphics, screenWidth - 70, menuY, 70, (rowHeight * skillMenuRows[activeFighter] + 8 + 15) / 16 * 16);

                for (int row = 0; row < skillMenuRows[activeFighter]; ++row) {
                    if (skillCursor == row) {
                        graphics.setColor(16711680);
                    } else {
                        graphics.setColor(16777215);
                    }

                    // The last row is always drawn as the cancel entry, so menuItems needs only
                    // skillMenuRows[activeFighter] - 1 entries for each side.
                    if (row == skillMenuRows[activeFighter] - 1) {
                        graphics.drawString("取　　消", screenWidth - 35, menuY + 6 + row * rowHeight, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        graphics.drawString(menuItems[activeFighter][row], screenWidth - 35, menuY + 6 + row * rowHeight, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                step = 20;
                // Battle map 0 uses its own help-bar colors.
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

                graphics.setClip(2, 0, screenWidth - 4, 22);
                graphics.drawString(skillHelpTexts[activeFighter][skillCursor], popupX, 3, 0);
                // Marquee: the help line moves 3 pixels left per frame and restarts at the right
                // edge once it is wholly off the left.
                popupX -= 3;
                if (popupX < -maxWidth - 3) {
                    popupX = screenWidth;
                }

                // The pointer beside the selected row bobs 0 or 2 pixels, changing every two
                // frames.
                interfaceSprite.paintFrame(graphics, screenWidth - 70 - animTick % 4 / 2 * 2, menuY + 10 + skillCursor * rowHeight, 76);
            }
            step = 21;
        } catch (Exception ex) {
            System.out.println("绘制打斗错误:" + step);
            System.out.println("fightCharatorL=" + fighters.length + ",fightNpcID=" + targetIndex);
            ex.printStackTrace();
        }
    }


    void drawDialog(Graphics graphics) {
        if(checkKey6 != SplashCanvas.table[6]) {
            return;
        }
        int step = 0;
        try {
            // Nothing is drawn while the camera is still panning toward the speaker.
            if (cameraX != targetX || cameraY != targetY) {
                return;
            }
            step = 1;
            int boxH = 56;
            int boxY = screenHeight - boxH;
            int lineSpacing = 19;

            drawPanel(graphics, 0, boxY, screenWidth, boxH);

            // dialogCodes[dialogIndex] picks both the speaker's portrait frame and the speaker's
            // name, so iconData and speakerNames must stay aligned index for index.
            portraitSprite.paintFrame(graphics, 20, screenHeight - (boxH - 32) / 2, iconData[dialogCodes[dialogIndex]]);
            step = 2;
            MainMIDlet.drawOutlinedText(graphics, speakerNames[dialogCodes[dialogIndex]], 16777215, 0, 2, boxY, Graphics.BOTTOM | Graphics.LEFT, 1);
            step = 3;
            boxY += 9;
            // Text is typed at x 37, starting 9 pixels into the 56-pixel box, with 19-pixel line
            // spacing.
            drawScrollingText(graphics, 0, dialogText, 37, boxY, lineSpacing);
        } catch (Exception ex) {
            System.out.println("drawDialogerro:" + step);
        }
    }


    void drawItemPanel(Graphics graphics, boolean backgroundOnly) {
        if(actionKey != SplashCanvas.table[1]) {
            return;
        }
        int step = 0;
        try {
            //生成背包物品略图
            int cell = 23;
            // The static pass paints the 9 by 5 grid of empty 23-pixel slots; the overlay pass
            // fills the first medicineCount of them.
            if (graphics == backBuffer) {
                drawBackground(graphics);
                for (int row = 0; row < 5; ++row) {
                    for (int col = 0; col < 9; ++col) {
                        itemSprite.paintFrame(graphics, 21 + col * cell, 51 + row * cell, 68);
                    }
                }
                drawPanel(graphics, 16, 196, screenWidth - 32, 96);
                step = 1;
                int textY = 210;
                if(medicineCount <= 0) {
                    graphics.setColor(0);
                    graphics.drawString("无药品", screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
                }
                // In battle one soft-key icon is shown; outside battle, both.
                if(returnState == sceneBattle) {
                    interfaceSprite.paintFrame(graphics, screenWidth - 28, screenHeight, 43);
                } else {
                    interfaceSprite.paintFrame(graphics, screenWidth, screenHeight, 80);
                    interfaceSprite.paintFrame(graphics, 0, screenHeight, 46);
                }
                step = 2;
            } else {
                graphics.drawImage(backBufferImage, 0, 0, 0);
            }
            if(backgroundOnly) {
                return;
            }
            step = 3;
            //　开画
            for (int row = 0; row < 5; ++row) {
                for (int col = 0; col < 9; ++col) {
                    // Cells fill row by row: medicine k sits at column k % 9 and row k / 9.
                    if (row * 9 + col < medicineCount) {
                        itemSprite.paintFrame(graphics, 21 + col * cell, 51 + row * cell, bagItems[0][categoryIndices[2][row * 9 + col]]);
                    }
                }
            }

            // The cursor stops blinking while the hero picker is open.
            if (choosingTarget) {
                drawCursor(graphics, 20 + (bagCursor % 9) * cell, 51 + (bagCursor / 9) * cell, 17, 17, false);
            } else {
                drawCursor(graphics, 20 + (bagCursor % 9) * cell, 51 + (bagCursor / 9) * cell, 17, 17, true);
            }
            step = 4;
            int textY = 210;
            int textX = 28;
            if (medicineCount > 0) {
                int pad = 20;
                //绘制下方说明
                if (bagCursor >= medicineCount) {
                    graphics.setColor(0);
                    graphics.drawString("未选中药品", textX, textY, 0);
                } else {
                    short itemId = bagItems[0][categoryIndices[2][bagCursor]];
                    graphics.setColor(0);
                    graphics.drawString("拥有<" + itemNames[itemId] + ">:" + bagItems[1][categoryIndices[2][bagCursor]], textX, textY, 0);
                    for (int line = 0; line < itemDescriptions[itemId].length; ++line) {
                        graphics.drawString(itemDescriptions[itemId][line], textX, textY + pad + line * pad, 0);
                    }
                }
            } else {
                graphics.setColor(0);
                graphics.drawString("无药品", screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
            }
            step = 5;
            // Hero picker: dims the screen with the overlay prepared by updateState and frames one
            // of two portraits placed 48 pixels apart.
            if (choosingTarget) {
                if (MainMIDlet.pixels16Mode) {
                    directGraphics = DirectUtils.getDirectGraphics(graphics);
                    directGraphics.drawPixels(pixels16, true, 0, screenWidth, 0, 0, screenWidth, screenHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                } else {
                    graphics.drawRGB(this.pixelsRgb, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                step = 6;
                portraitSprite.paintFrame(graphics, 64, 96, 0);
                interfaceSprite.paintFrame(graphics, 64, 112, 77);
                portraitSprite.paintFrame(graphics, 112, 96, 1);
                interfaceSprite.paintFrame(graphics, 112, 112, 78);
                drawCursor(graphics, 46 + useTarget * 48, 62, 36, 36, true);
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
        // The portrait frame is the chapter number.
        portraitSprite.paintFrame(graphics, 40, 77, chapter);

        if (quests == null || quests[0] == null) {
            graphics.setColor(0);
            graphics.drawString("当前无任务", 65, 50, 0);
        } else {
            int questId = 0;
            // The loop keeps the last open quest. If none is open, quest 0's texts are shown.
            for (int k = 0; k < quests[0].length; ++k) {
                if (quests[1][k] == 0) {
                    questId = quests[0][k];
                }
            }
            // Rows 6 and 8 of mapLayer give, for each quest, the storyTexts index of its title and
            // of its description, wrapped to 140 and 180 pixels.
            String[] lines = MainMIDlet.wrapText(storyTexts[mapLayer[6][questId]], 140, 0, font);
            int k;
            for (k = 0; k < lines.length; ++k) {
                MainMIDlet.drawOutlinedText(graphics, lines[k], 0, 8421504, 75, 50 + k * 18, 0, 2);
            }
            lines = MainMIDlet.wrapText(storyTexts[mapLayer[8][questId]], 180, 0, font);
            for (k = 0; k < lines.length; ++k) {
                MainMIDlet.drawOutlinedText(graphics, lines[k], 0, 8421504, 30, 124 + k * 18, 0, 2);
            }
        }

        interfaceSprite.paintFrame(graphics, screenWidth, screenHeight, 80);
    }


    void drawBackpack(Graphics g, boolean backgroundOnly) {
        if (checkKey6 == SplashCanvas.table[6]) {
        if (g == backBuffer) {
            drawBackground(g);

            interfaceSprite.paintFrame(g, screenWidth >> 1, screenHeight >> 1, 49);
            portraitSprite.paintFrame(g, 48, 170, activeColumn);
            interfaceSprite.paintFrame(g, 85, 168, 77 + activeColumn);
            int charX = 70;
            int charY = 60;
            int charSpacing = 24;
            drawNumber(g, charX, charY, "" + mainPlayer.attack, 0);
            charY += charSpacing;
            drawNumber(g, charX, charY, "" + mainPlayer.agility, 0);
            charY += charSpacing;
            drawNumber(g, charX, charY, "" + mainPlayer.constitution, 0);
            charY += charSpacing;
            drawNumber(g, charX, charY, "" + mainPlayer.innerPower, 0);

            //背包
            int rectX = 16;
            int rectY = 209;
            int rectWidth = screenWidth - 32;
            int rectHeight = 96;
            drawPanel(g, rectX, rectY, rectWidth, rectHeight);
            // The strip is centered on screen: 5 candidates of 17 pixels give (240-85)/2 = 77.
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
            // With no candidates, the worn items become part of the static layer; otherwise the
            // per-frame pass draws them with the matching slot highlighted.
            if (itemCounts[activeColumn] <= 0) {
                itemSprite.paintFrame(g, charX + 2, charY, weaponIds[activeColumn]);
                itemSprite.paintFrame(g, charX + 62, charY + 2, headgearIds[activeColumn]);
                itemSprite.paintFrame(g, charX + 43, charY + 37, armorIds[activeColumn]);
                itemSprite.paintFrame(g, charX + 88, charY + 22, bracerIds[activeColumn]);
                itemSprite.paintFrame(g, charX + 78, charY + 77, bootIds[activeColumn]);
                g.setColor(0);
                g.drawString("无后备装备", screenWidth >> 1, 223, Graphics.HCENTER | Graphics.TOP);
            }
            interfaceSprite.paintFrame(g, screenWidth, screenHeight, 80);
            interfaceSprite.paintFrame(g, 0, screenHeight, 46);

        } else {
            g.drawImage(backBufferImage, 0, 0, 0);
        }

        // With backgroundOnly true, only the static layer is drawn into the back buffer. The list,
        // cursor and stat differences are drawn on each frame.
        if (backgroundOnly) {
            return;
        }

        int charX = 52;
        int charY = 75;
        int charSpacing = 24;
        if (itemCounts[activeColumn] > 0) {
            int rectX = screenWidth - (itemCounts[activeColumn] > visibleItems ? visibleItems : itemCounts[activeColumn]) * 17;
            rectX = rectX >> 1;
            int rectY = 182;

            // item starts at -listScroll, so listScroll is zero or negative. The slot on screen
            // is slot = item + listScroll, and the loop stops after visibleItems slots.
            for (int item = -listScroll; item < itemCounts[activeColumn]; item++) {

                if (item >= (-listScroll + visibleItems)) {
                    break;
                }
                int slot = item + listScroll;

                int itemId = bagItems[0][categoryIndices[activeColumn][item]];
                // Frame 68 is drawn when level reaches the item's field 9, and frame 69
                // otherwise. Either way the frame goes under the item icon.
                if (mainPlayer.level >= itemData[itemId][9]) {
                    itemSprite.paintFrame(g, rectX + slot * 17, rectY, 68);
                } else {
                    itemSprite.paintFrame(g, rectX + slot * 17, rectY, 69);
                }
                itemSprite.paintFrame(g, rectX + slot * 17, rectY, itemId);
            }
            if (itemCounts[activeColumn] > visibleItems) {
                g.setColor(0x00ff00);
                if (listScroll < 0)
                    interfaceSprite.paintFrame(g, 16, rectY + 9, 75);
                if (visibleItems - listScroll < itemCounts[activeColumn])
                    interfaceSprite.paintFrame(g, screenWidth - 16, rectY + 9, 76);
            }

            // Description of the candidate under the cursor.
            int itemId = bagItems[0][categoryIndices[activeColumn][listCursor]];
            g.setColor(0);
            for (int i = 0; i < itemDescriptions[itemId].length; i++) {
                g.drawString(itemDescriptions[itemId][i], 26, 223 + i * 20, 0);
            }
            drawCursor(g, rectX + (listCursor + listScroll) * 17, rectY, 17, 17, true);

            charX = 90;
            charY = 60;

            // Worn item in the same slot as the candidate. Types 0 and 1, and any type not listed
            // here, compare against the weapon.
            int wornId = weaponIds[activeColumn];
            if (itemData[itemId][0] == 2) {
                wornId = headgearIds[activeColumn];
            } else if (itemData[itemId][0] == 3) {
                wornId = armorIds[activeColumn];
            } else if (itemData[itemId][0] == 4) {
                wornId = bracerIds[activeColumn];
            } else if (itemData[itemId][0] == 5) {
                wornId = bootIds[activeColumn];
            }

            //属性
            int diff = itemData[itemId][1] - itemData[wornId][1];
            if (diff < 0)
                drawNumber(g, charX, charY, "" + diff, 0);
            else if (diff > 0)
                drawNumber(g, charX, charY, "+" + diff, 0);
            else
                drawNumber(g, charX, charY, "+0", 0);
            charY += charSpacing;

            diff = itemData[itemId][2] - itemData[wornId][2];
            if (diff < 0)
                drawNumber(g, charX, charY, "" + diff, 0);
            else if (diff > 0)
                drawNumber(g, charX, charY, "+" + diff, 0);
            else
                drawNumber(g, charX, charY, "+0", 0);
            charY += charSpacing;

            diff = itemData[itemId][4] - itemData[wornId][4];
            if (diff < 0)
                drawNumber(g, charX, charY, "" + diff, 0);
            else if (diff > 0)
                drawNumber(g, charX, charY, "+" + diff, 0);
            else
                drawNumber(g, charX, charY, "+0", 0);
            charY += charSpacing;

            diff = itemData[itemId][3] - itemData[wornId][3];
            if (diff < 0)
                drawNumber(g, charX, charY, "" + diff, 0);
            else if (diff > 0)
                drawNumber(g, charX, charY, "+" + diff, 0);
            else
                drawNumber(g, charX, charY, "+0", 0);


            charX = 115;
            charY = 64;


            itemSprite.paintFrame(g, charX + 2, charY, weaponIds[activeColumn]);
            if (itemData[itemId][0] == 0 || itemData[itemId][0] == 1)
                drawBevel(g, charX + 2, charY, 16, 16, 16441775, 12353804);

            itemSprite.paintFrame(g, charX + 62, charY + 2, headgearIds[activeColumn]);
            if (itemData[itemId][0] == 2)
                drawBevel(g, charX + 62, charY + 2, 16, 16, 16441775, 12353804);

            itemSprite.paintFrame(g, charX + 43, charY + 37, armorIds[activeColumn]);
            if (itemData[itemId][0] == 3)
                drawBevel(g, charX + 43, charY + 37, 16, 16, 16441775, 12353804);

            itemSprite.paintFrame(g, charX + 88, charY + 22, bracerIds[activeColumn]);
            if (itemData[itemId][0] == 4)
                drawBevel(g, charX + 88, charY + 22, 16, 16, 16441775, 12353804);

            itemSprite.paintFrame(g, charX + 78, charY + 77, bootIds[activeColumn]);
            if (itemData[itemId][0] == 5)
                drawBevel(g, charX + 78, charY + 77, 16, 16, 16441775, 12353804);
        }
        }
    }


    void drawSelectFrame(Graphics g) {
        if (battleGate != SplashCanvas.table[5]) {
        return;
    }
        drawBackground(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        int x = 16;
        int y = 42;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16755821);
        // The highlight moves 74 pixels per step of menuChoice.
        g.fillRoundRect(x + 74 * menuChoice - 1, y - 1, 64, 63, 10, 10);
        g.setColor(16615467);
        g.fillRoundRect(x + 74 * menuChoice, y, 62, 61, 10, 10);
        interfaceSprite.paintFrame(g, screenWidth >> 1, screenHeight >> 1, 44);
        interfaceSprite.paintFrame(g, screenWidth, screenHeight, 80);
        interfaceSprite.paintFrame(g, 0, screenHeight, 43);
    }


    void drawTabFrame(Graphics g) {
        if (battleGate != SplashCanvas.table[5]) {
        return;
    }
        drawBackground(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        int x = 10;
        int y = 35;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16755821);
        // The highlight moves 56 pixels per step of activeColumn, framing portrait 0 or 1.
        g.fillRoundRect(x + 56 * activeColumn - 1, y - 1, 46, 58, 10, 10);
        g.setColor(16615467);
        g.fillRoundRect(x + 56 * activeColumn, y, 44, 56, 10, 10);
        portraitSprite.paintFrame(g, 33, 65, 0);
        interfaceSprite.paintFrame(g, 33, 81, 77);
        portraitSprite.paintFrame(g, 89, 65, 1);
        interfaceSprite.paintFrame(g, 89, 81, 78);
        interfaceSprite.paintFrame(g, screenWidth, screenHeight, 80);
        interfaceSprite.paintFrame(g, 0, screenHeight, 43);
    }


    void drawScrollingText(Graphics g, int color, String[] lines, int x, int y, int lineHeight) {
        if (bagKey != SplashCanvas.table[0]) {
        return;
    }
        if (!frozen) {
            // Adds one character per frame. When a line is complete, the next frame starts the
            // next line at 0. On the last line charIndex stops at its length, which advanceText
            // treats as fully shown. Two lines of 5 and 3 characters are complete after 9 frames.
            charIndex++;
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
            // Lines before lineIndex are drawn whole, the current line up to charIndex, and later
            // lines not at all.
            if (i < lineIndex) {
                g.drawString(lines[i], x + 1, y + i * lineHeight, 0);
            } else if (i == lineIndex) {
                g.drawSubstring(lines[i], 0, charIndex, x + 1, y + i * lineHeight, 0);
            }
        }
    }


    //游戏主循环
    public void run() {
            if (guardKey2 != SplashCanvas.table[2]) {
                return;
            }

        while (running) {
            long startTime = System.currentTimeMillis();
            animTick++;
            // The pending key is offered every frame, but dispatchKey acts on it only once per
            // press.
            if (keyPending) {
                dispatchKey(lastKey);
            }
            // Priority order: a running fade, then an open tip, then the screen's own update.
            // Screens not listed only react to keys.
            if (!frozen) {
                if (paused) {
                    updateState();
                } else if (tipLines != null) {
                    updateScroll();
                } else if (screenState == sceneTitle) {
                    updateIntro();
                } else if (screenState == sceneLoading) {
                    updateFade();
                } else if (screenState == sceneExit) {
                    // The exit screen ends the loop; music then stops and the MIDlet quits.
                    running = false;
                } else if (screenState == sceneEvent) {
                    moveToTarget();
                } else if (screenState == sceneMap) {
                    runGame();
                } else if (screenState == sceneBattle) {
                    updateFight();
                }
            }
            // The release is handled after the update, so even a short press is dispatched once.
            if (releasePending) {
                releaseKey();
                keyPending = false;
                releasePending = false;
            }
            if (!frozen && !paused) {
                updateMusic();
            }
            repaint();
            // serviceRepaints waits for paint to finish, so the sleep below accounts for drawing
            // time.
            serviceRepaints();
            // Each frame sleeps only for what remains of the frame budget, and only half of delay
            // while paused, so the fade runs at twice the frame rate. If a frame already took
            // longer than the budget, sleepTime is zero or negative and the loop continues
            // without sleeping.
            long sleepTime = paused ? delay / 2 - (System.currentTimeMillis() - startTime) : delay - (System.currentTimeMillis() - startTime);
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            // With isTest set, a GC is forced every frame before memory is measured. The frame
            // time recorded here includes the sleep.
            if (isTest) {
                System.gc();
                totalMemory = (int) Runtime.getRuntime().totalMemory();
                freeMemory = (int) Runtime.getRuntime().freeMemory();
                actualLoops = (int) (System.currentTimeMillis() - startTime);
            }
        }
        stopSound();
        midlet.quit();
    }


    //更新文字动画
    void updateScroll() {
        if (checkKey7 != SplashCanvas.table[7]) {
            return;
        }
        // Opening phase: the width grows first. Only at full width does the auto-dismiss countdown
        // run and the height slide.
        if (redrawNeeded) {
            if (boxWidth == tipBoxWidth) {
                if (actionDelay != 0) {
                    actionDelay--;
                    if (actionDelay == 0) {
                        handleSoftKey(KEY_NUM5);
                    }
                }
                if (sliding) {
                    if (slideBack) {
                        if (boxHeight == 0) {
                            slideBack = false;
                            tipIndex++;
                            boxInnerHeight = tipLines[tipIndex].length * 18 + 10;
                        }
                        // Closing between messages removes half the inner height per frame: 64
                        // goes to 32, then 0, and then the next message loads.
                        boxHeight -= boxInnerHeight / 2;
                        boxHeight = boxHeight < 0 ? 0 : boxHeight;
                    } else {
                        if (boxHeight == boxInnerHeight) {
                            sliding = false;
                        }
                        // Opening grows by the same halves until the height equals boxInnerHeight;
                        // sliding clears on the frame after that.
                        boxHeight += boxInnerHeight / 2;
                        boxHeight = boxHeight > boxInnerHeight ? boxInnerHeight : boxHeight;
                    }
                }
            } else {
                boxWidth += tipBoxStep;
                boxWidth = boxWidth > tipBoxWidth ? tipBoxWidth : boxWidth;
            }
        } else {
            // Once the box has fully closed, the dialog is dropped and the fight outcome decides
            // the next mode. If every foe is dead, the mode switches to 7.
            if (boxWidth == 0) {
                if (screenState == sceneBattle) {
                    if (gameOver) {
                        tipLines = null;
                        redrawNeeded = true;
                        saveSlot = 0;
                        menuIndex = 4;
                        switchMode(sceneSlots);
                    } else if (heroLevelUp == 0 && partnerLevelUp == 0) {
                        boolean allDead = true;
                        // allDead stays true only when no foe is alive.
                        for (int i = foes.length - 1; i >= 0; i--) {
                            if (!foes[i].dead) {
                                allDead = false;
                                break;
                            }
                        }
                        if (allDead) {
                            switchMode(sceneMap);
                        }
                    } else {
                        if (heroLevelUp != 0) {
                            activeColumn = 0;
                            mainPlayer = player;
                        } else {
                            activeColumn = 1;
                            mainPlayer = partnerActor;
                        }
                        resetStatPoints();
                        switchMode(sceneStatPoints);
                    }

                }

                tipLines = null;
                redrawNeeded = true;
                sliding = false;

            }
            // The box narrows by 40 pixels per frame. On the frame after it reaches 0, the box is
            // removed and the battle outcome is handled.
            boxWidth -= tipBoxStep;
            boxWidth = boxWidth < 0 ? 0 : boxWidth;
        }
    }


    void handleSoftKey(int keyCode) {
        if (actionKey != SplashCanvas.table[1]) {
            return;
        }
        // Keys count only when the box is fully open and not sliding, and only the confirm keys
        // count.
        if (sliding || boxHeight != boxInnerHeight || boxWidth != tipBoxWidth || (keyCode != KEY_NUM5 && keyCode != -5)) {
            return;
        }
        // The last message starts the close; any other message starts the slide to the next one.
        if (tipIndex == tipLines.length - 1) {
            redrawNeeded = false;
            actionDelay = 0;
        } else {
            sliding = true;
            slideBack = true;
        }
    }


    //更新状态
    void updateState() {
        if (battleGate != SplashCanvas.table[5]) {
            return;
        }
        int step = 0;
        try {
        // Midpoint of the fade, at phase 15 while fading out. Cursors are reset, and the work tied
        // to the screen being left or entered runs here.
        if (phase == 15 && fadeOutPhase) {
            listScroll = listCursor = statCursor = bagCursor = 0;
            tileData = null;
            // Each fade from the title moves the splash to its next stage; from the menu stage it
            // marks the menu animation as done.
            if (lastState == sceneTitle) {
                if (stageOne) {
                    stageOne = false;
                    stageTwo = true;
                } else if (stageTwo) {
                    stageTwo = false;
                    stageThree = true;
                } else if (stageThree) {
                    stageThree = false;
                    stageMenu = true;
                } else if (stageMenu) {
                    menuAnimationDone = true;
                }
            } else if (lastState == sceneStatPoints) {
                listScroll = listCursor = subState = 0;
                if (screenState == sceneBattle) {
                    applyFightResult();
                    subState = 1;
                }
            } else if (lastState == sceneShop) {
                shopBagScroll = shopCursor = 0;
            } else if (lastState == sceneMap) {
                // Map to map: ends the opening text, loads a pending map, or switches the
                // scrolling text view on or off; the player is then re-centered.
                if (screenState == sceneMap) {
                    if (firstLoad) {
                        titleCharIndex++;
                        firstLoad = false;
                        currentMapTitle = null;
                        dialogPages = null;
                    } else if (pendingMap != -1 && currentMap != pendingMap) {
                        loadingLevel = true;
                        currentMap = pendingMap;
                        pendingMap = -1;
                        loadLevel();

                    } else if (scriptRunning && actionType != 4) {
                        hasSelection = false;
                    } else {
                        hasSelection = true;
                    }
                    // When the running row is 44, the player is re-initialized in place, at its
                    // current tile and facing.
                    if (scriptRow == 44) {
                        player.init(0, 0, 0, playerLevel, 4, 0, player.facing, 1, player.pixelX / 16, player.pixelY / 16);
                    }
                } else if (screenState == sceneBattle) {
                    applyFightResult();
                }
                activeActor = player;
                player.centerCamera(player.pixelX, player.pixelY);
                // A type-4 action keeps the camera where startAction put it.
                if (actionType != 4) {
                    cameraX = targetX = cameraTarget.offsetX = camera.offsetX = player.offsetX;
                    cameraY = targetY = cameraTarget.offsetY = camera.offsetY = player.offsetY;
                }
                dialogOffsetY = -30;
                slideOffset = -40;
            } else if (lastState == sceneBattle && screenState == sceneMap) {
                // Entering battle from the map starts the fight through the player's opponent.
                player.opponent.startFight();
            }
            // Type-4 actions hold the fade at its darkest until waitFrames runs out; the action
            // then finishes and the actors are re-sorted.
            if (actionType == 4) {
                waitFrames--;
                if (waitFrames <= 0) {
                    waitFrames = 0;
                    finishAction();
                    sortActorsByY();
                }
            }
            // The swap: screenState becomes lastState, and the new screen's static layer is drawn
            // into backBuffer.
            if (actionType != 4 || waitFrames == 0) {
                screenState = lastState;
                drawState(backBuffer, lastState);
                fadeOutPhase = false;
            }
            step = 1;
        } else if (phase == 30) {
            tileData = null;
            paused = false;
            animTick = 0;
        }

            // Fade levels per call: 5, 10 and 15 while fading out, then 10 on the swap call, then
            // 5, 0, and 0 again on the call that clears paused.
            int fadeLevel;
            step = 2;
            if (fadeOutPhase) {
                if (phase < 15) {
                    phase += 5;
                }
                fadeLevel = phase;
            } else {
                if (phase < 30) {
                    phase += 5;
                }
                // When not fading out, the level counts down, 30 - phase, as phase climbs toward
                // 30 in steps of 5. When fading out, fadeLevel equals phase and stops once it
                // reaches 15.
                fadeLevel = 30 - phase;
            }
            if (MainMIDlet.pixels16Mode) {
                int count = pixels16.length;
                // The fade level goes in the top four bits of each 16-bit pixel, and the low
                // twelve bits stay 0xFFF. fadeLevel runs from 0 to 30, so 15 gives (15 << 12)
                // | 0xFFF. Above 15 the value runs past the sign bit and wraps when cast to short.
                int value = (fadeLevel << 12) | 0xFFF;
                for (int i = 0; i < count; i++) {
                    pixels16[i] = (short) value;
                }
            } else {
                for (int i = 0; i < pixelsRgb.length; i++) {
                    // fadeLevel / 3 maps the range 0..30 onto fadeColors. A fadeLevel of 30 gives
                    // index 10, but fadeColors has only six entries (0..5), so any fadeLevel of 18
                    // or more throws here. The catch below then swallows it and reports step == 2.
                    pixelsRgb[i] = fadeColors[fadeLevel / 3];
                }
            }
            step = 3;
            // Runs only on the final call, after paused clears. Screens drawn in two passes get
            // their static layer redrawn into backBuffer.
            if (!paused) {
                if (lastState == sceneStatPoints) {
                    drawScreen(backBuffer, true);
                } else if (lastState == sceneMedicine) {
                    drawItemPanel(backBuffer, true);
                    // In the two-hero mode, the medicine screen gets a constant dim overlay for
                    // its hero picker.
                    if (mode == 1) {
                        if (MainMIDlet.pixels16Mode) {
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
                } else if (lastState == sceneEquipment) {
                    drawBackpack(backBuffer, true);
                } else if (lastState == sceneAbout || lastState == sceneHelp) {
                    drawMenuScroll(backBuffer, listX, listY, listHeight, listRowHeight, scrollLines, true);
                } else if (lastState == sceneShop) {
                    drawShop(backBuffer, true);
                } else if (lastState == sceneBattle) {
                    drawFight(backBuffer, true);
                }
            }
        } catch (Exception e) {
            System.out.println("runScreenActionErro=" + step);
        }
    }


    //战斗结束后
    void applyFightResult() {
        if (actionKey != SplashCanvas.table[1]) {
            return;
        }
        int step = 0;
        try {

        // The defeated map opponent is hidden and releases its tile; the player is snapped to its
        // tile center and claims it again.
        player.opponent.removed = true;
        player.opponent.clearTarget(player.opponent.pixelX / 16, player.opponent.pixelY / 16);
        player.clearTarget(player.pixelX / 16, player.pixelY / 16);
        player.setAction(player.lastFacing);
        player.pixelX = player.pixelX / 16 * 16 + 8;
        player.pixelY = player.pixelY / 16 * 16 + 12;
        player.setTarget(player.pixelX / 16, player.pixelY / 16);

        step = 1;
        // Some opponent typeCodes queue a follow-up script. 23 and 24 stay on the map as kind 3,
        // and 28 and 29 also toggle an event.
        if (player.opponent.typeCode == 18) {
            nextScript = 129;
        } else if (player.opponent.typeCode == 23) {
            player.opponent.removed = false;
            player.opponent.kind = 3;
            nextScript = 83;
        } else if (player.opponent.typeCode == 24) {
            player.opponent.removed = false;
            player.opponent.kind = 3;
            nextScript = 90;
        } else if (player.opponent.typeCode == 28) {
            nextScript = 108;
            triggerEvent(14, true);
            sortActorsByY();
        } else if (player.opponent.typeCode == 29) {
            nextScript = 110;
            triggerEvent(15, true);
            sortActorsByY();
        } else if (player.opponent.typeCode == 30) {
            nextScript = 112;
        } else if (player.opponent.typeCode == 34) {
            nextScript = 127;
        } else if (player.opponent.typeCode == 33) {
            nextScript = 128;
        }
        player.opponent = null;

        // HP and MP carry back from the fight, with a floor of 1, so the player never leaves a
        // fight with zero or negative hp.
        player.hp = heroFighter.hp;
        player.mp = heroFighter.mp;
        // Partner values are copied back only in the two-hero mode.
        if (mode == 1) {
            partnerActor.hp = partnerFighter.hp;
            partnerActor.mp = partnerFighter.mp;
            if (partnerActor.hp <= 0) {
                partnerActor.hp = 1;
            }
            partnerFighter.dead = false;
        }
        step = 2;
        if (player.hp <= 0) {
            player.hp = 1;
        }
        heroFighter.dead = false;
        } catch (Exception e) {
            System.out.println("outFightSetValueerro=" + step);
        }
    }


    //更新开场画面
    void updateIntro() {
        if (bagKey != SplashCanvas.table[0]) {
            return;
        }
        if (!splashStarted) {
            return;
        }
        if (stageOne) {
            if (hudImage == null) {
                hudImage = MainMIDlet.loadImage("sp.png");
                // The base record holds two ints. Element 1 goes to saveCount and element 0 goes to
                // soundLevel.
                saveData = MainMIDlet.readIntArray(MainMIDlet.loadRecord("GCJZNLS"), 2);
                saveCount = saveData[1];
                soundLevel = saveData[0];
            }
            // The intro stage moves on only after the image has loaded and logoDelay
            // milliseconds have passed.
            if (System.currentTimeMillis() - lastAnimTime > logoDelay && hudImage != null) {
                switchMode(screenState);
                lastAnimTime = System.currentTimeMillis();
            }
        } else if (stageTwo) {
            if (cpImage == null) {
                cpImage = MainMIDlet.loadImage("cp.png");
            }
            if (System.currentTimeMillis() - lastAnimTime > logoDelay && cpImage != null) {
                switchMode(screenState);
                lastAnimTime = System.currentTimeMillis();
            }
        } else if (stageThree) {
            if (!archivesLoaded) {
                // Each slot has a 6-int header: 0 is nonzero when the slot is used, 1 the map, 2
                // to 4 the year, month and day, 5 the save count. The title shows the count and
                // the map name over a date line.
                for (int i = 1; i < saveSlotCount; i++) {
                    int[] slotData = MainMIDlet.readIntArray(MainMIDlet.loadRecord("GCJZNLS" + i), 6);
                    if (slotData[0] != 0) {
                        slotLabels[i * 2] = "<存档" + slotData[5] + ">" + mapNames[slotData[1]];
                        clockDate.setTime(savedTime);
                        calendar.setTime(clockDate);
                        slotLabels[i * 2 + 1] = padTwoDigits(slotData[2]) + "/" + padTwoDigits(slotData[3]) + "/" + padTwoDigits(slotData[4]);
                    } else {
                        slotLabels[i * 2] = slotLabels[i * 2 + 1] = "";
                    }
                }
                loadMenu();
            }
            // The menu opens only after the archives have loaded and logoDelay has passed since
            // lastAnimTime.
            if (System.currentTimeMillis() - lastAnimTime > logoDelay && archivesLoaded) {
                switchMode(screenState);
            }
        } else if (!menuAnimationDone) {
            // Menu stage: the menu sprite keeps animating until the first confirm.
            interfaceSprite.advance();
        }

    }


	/**
	 * Starts a fade toward state. The current screen is drawn into backBuffer so that paint can
	 * show it, frozen, under the overlay while updateState runs the fade.
	 */
	void switchMode(int state) {
		if(bagKey != SplashCanvas.table[0]) {
			return;
		}
		phase = 0;
		paused = true;
		fadeOutPhase = true;
		lastState = state;
		drawState(backBuffer, screenState);
	}

	/**
	 * Advances the fade counter by 1 per call while loadingLevel is set, otherwise by 11, clamped to
	 * loadProgressMax. Only a non-fading counter that has reached loadProgressMax switches to state 7 and drops
	 * the thread reference.
	 */
	void updateFade() {
		if(checkKey7 != SplashCanvas.table[7]) {
			return;
		}
		// Loading starts on the first call. gameThread stays set afterwards, so the thread is not
		// started twice.
		if(gameThread==null){
			startGameThread();
		}
		if(loadingLevel) {
			loadProgress++;
		}  else {
			// While no load is running, before the thread sets loadingLevel or after it clears it,
			// the bar moves 11 per frame: from 9 it reaches 110 in 10 frames.
			loadProgress+=11;
		}
		if(loadProgress>loadProgressMax){
			loadProgress = loadProgressMax;
		}
		if(!loadingLevel && loadProgress>=loadProgressMax) {
			switchMode(sceneMap);
			beforeFirstLoad = false;
			gameThread = null;
		}
		System.gc();
	}

	void moveToTarget() {
		if(fightGate != SplashCanvas.table[4]) {
			return;
		}
		// Dialog screen: once the camera reaches the speaker, the visible actors animate in place.
		// Until then the camera pans and the actors are re-sorted for the new view.
		if(cameraX == targetX && cameraY==targetY) {
			for(int i = 0; i<visibleActorCount; i++) {
				actors[actorIndices[1][i]].updateSprite();
			 }
		} else {
			stepCursor();
			camera.offsetX = cameraTarget.offsetX = activeActor.offsetX = cameraX;
			camera.offsetY = cameraTarget.offsetY = activeActor.offsetY = cameraY;
			sortActorsByY();
		}
	}

	

	void runGame() {
		String pageText;
		if(battleGate != SplashCanvas.table[5]) {
			return;
		}
		int __step = 0;
		try {
		// Opening text: one character per frame, held after punctuation, 5 frames after a comma
		// and 7 after the other marks. When everything is shown a fade starts, and the opening
		// ends at its midpoint.
		if(firstLoad) {
			if(titleCharIndex<currentMapTitle.length()) {
				if(pauseTicks>0) {
					pauseTicks--;
				}
				pageText = currentMapTitle.substring(0, titleCharIndex+1);
				if(pauseTicks==0) {
					titleCharIndex++;
				}
				char ch = '1';
				if(titleCharIndex<currentMapTitle.length()) {
					ch = currentMapTitle.charAt(titleCharIndex);
				}
				if(ch == '，' || ch == '。'
						|| ch == '！' || ch == '？' || ch == '—') {
					if(pauseTicks==0) {
						pauseTicks = 7;
						if(ch=='，') {
							pauseTicks = 5;
						}
					}
				}
				dialogPages = new String[1][];
				dialogPages[0] = MainMIDlet.wrapText(pageText, screenWidth-70, 0, font);
			} else if(titleCharIndex==currentMapTitle.length()){
				switchMode(screenState);
			}
			return;	
		}
		__step = 1;
		// Walk actions pan the camera to the actor first, then walk it through its waypoints.
		if (scriptRunning
				&& actionType != 3 && actionType != 8) {
			if(actionType==2) {
				return;
			}
			if(!atStart) {
				__step = 2;
				if(cameraX==targetX&&cameraY==targetY) {
					atStart = true;
				} else {
					stepCursor();
				}
			} else {
				__step = 3;
				// A waypoint is reached when the actor stands on its tile center (x*16+8,
				// y*16+12). The last pair is the one whose y column sits just before the six
				// trailing columns: a row of 16 columns has one waypoint, at columns 8 and 9.
				if(activeActor.pixelX==actionScript[scriptRow][8+waypointOffset]*16+8
						&&activeActor.pixelY==actionScript[scriptRow][9+waypointOffset]*16+12) {
					if(9+waypointOffset+7==actionScript[scriptRow].length) {
						finishAction();
					} else {
						waypointOffset+=2;
					}
				} else {
					activeActor.chasePoint(actionScript[scriptRow][8+waypointOffset], actionScript[scriptRow][9+waypointOffset] );
					activeActor.update();
					// Kind-0 actors are moved by update alone.
					if(activeActor.kind !=0) {
						activeActor.moveStep();
					}
					activeActor.centerCamera(activeActor.pixelX, activeActor.pixelY);
				}
			}
		} else {
			__step = 4;
			activeActor.update();
			// Type 3 plays an animation in place once the camera arrives.
			if(scriptRunning && actionType==3) {
				__step = 5;
				if(cameraX == targetX && cameraY==targetY) {
					// handleMode is set by startAction for type 3. The first frame after the
					// camera settles re-registers a removed actor's tile and starts its animation;
					// later frames wait until sprite.sequenceEnded is set.
					if(handleMode) {
						if(activeActor.removed) {
							activeActor.setTarget(activeActor.pixelX>>4, activeActor.pixelY>>4);
						}
						activeActor.removed = false;
						activeActor.setAction(actionScript[scriptRow][8]);
						handleMode = false;
					} else if(activeActor.sprite.sequenceEnded){
						finishAction();
					}
				} else {
					stepCursor();	
				}
			} else if(cameraX == targetX && cameraY==targetY) {
				if(nextScript == -1) {
					__step = 7;
					activeActor.centerCamera(activeActor.pixelX, activeActor.pixelY);
				}
			} else{
				// A pan left over from a finished action completes here before play resumes.
				__step = 6;
				stepCursor();	
				scriptRunning = false;
			}
		}
		__step = 8;
		// updateGame runs every frame after the opening, during scripts as well.
		updateGame();
		__step = 9;
		} catch (Exception e) {
			System.out.println("runGameErro="+__step+","+e.toString());
		}
	}

	void stepCursor() {
		if(guardKey2 != SplashCanvas.table[2]) {
			return;
		}
		int oldX;
		int oldY;
		int speed = 0;
		// Each axis moves 8 pixels toward its target and snaps when closer: from -100 toward -37
		// it goes -92, -84 and on to -44, then -37.
		do {
			oldX = cameraX;
			oldY = cameraY;
			if(targetX<cameraX) {
				cameraX = cameraX-targetX<8?targetX:cameraX-8;
			} else if(targetX>cameraX) {
				cameraX = targetX-cameraX<8?targetX:cameraX+8;
			}
			if(targetY<cameraY) {
				cameraY = cameraY-targetY<8?targetY:cameraY-8;
			} else if(targetY>cameraY) {
				cameraY = targetY-cameraY<8?targetY:cameraY+8;
			}
			activeActor.offsetX = cameraX;
			activeActor.offsetY = cameraY;
		} while(oldX==cameraX&&oldY==cameraY&&cameraX!=targetX&&cameraY!=targetY);
	}

	void finishAction() {
		if(actionKey != SplashCanvas.table[1]) {
			return;
		}
		if(scriptRow==-1) {
			return;	
		}
		int __step = 0;
		try {
		__step++;
		// Trailing columns: complete a quest, add a quest, and toggle an event; row 78 also
		// toggles event 8.
		completeQuest(actionScript[scriptRow][actionScript[scriptRow].length-4]);
		addQuest((byte)actionScript[scriptRow][actionScript[scriptRow].length-3]);
		if(actionScript[scriptRow][actionScript[scriptRow].length-6]>-1) {
			triggerEvent(actionScript[scriptRow][actionScript[scriptRow].length-6], true);
			if(scriptRow==78) {
				triggerEvent(8, true);
			}
		}
		// Some rows have one-off effects: a tip, the switch to the two-hero mode, two events, or
		// learning skills.
		if(scriptRow==37) {
			addTip("杨文谦手机被抢");
		}  else if(scriptRow==81) {
			mode = 1;
		}  else if(scriptRow==90) {
			triggerEvent(10, true); triggerEvent(11, true);
			sortActorsByY();
		}  else if(scriptRow==100) {
			if(skillMenuRows[0]<2) {
				addTip("<杨文谦>掌握"+GameStrings.learnedSkills[0][0]);
			}
			skillMenuRows[0] = 3;
			addTip("<杨文谦>掌握"+GameStrings.learnedSkills[0][1]);
		}

		__step++;
		activeActor.pendingMove = false;
		flashing = false;
		activeActor.endTurn();
		
		// End action: values below 4 are facings and also become the actor's start direction; -1
		// keeps the current facing.
		short endAction = actionScript[scriptRow][actionScript[scriptRow].length-2];
		if (endAction != -1) {
			activeActor.startDir = activeActor.facing = endAction < 4 ? endAction : activeActor.facing;
			activeActor.setAction(endAction);
		} else {
			activeActor.setAction(activeActor.facing);
		}
		
		if(actionScript[scriptRow][6]==6) {//加入
			if(actionScript[scriptRow][7]!=-1) {
				player.setAction(actionScript[scriptRow][7]);
			}
		} else if(actionScript[scriptRow][6]==7) {//离开
			if(actionScript[scriptRow][7]!=-1) {
				player.setAction(actionScript[scriptRow][7]);
			}
			partnerActor.removed = true;
		}
		__step++;
		scriptRunning = false;
		activeActor.ignoreCollision = false;
		// A chained script keeps the camera still and starts on the next frame. Otherwise control
		// returns to the player and the camera pans back.
		if (actionScript[scriptRow][actionScript[scriptRow].length-5] != -1 && nextScript == -1)	{
			nextScript = actionScript[scriptRow][actionScript[scriptRow].length-5];
			activeActor.offsetX = targetX = cameraX = camera.offsetX;
			activeActor.offsetY = targetY = cameraY = camera.offsetY;
		} else {
			player.opponent = player.interactTarget;
			if (endAction == -1) {
				activeActor.endTurn();
			}
			cameraX = camera.offsetX;
			cameraY = camera.offsetY;
			activeActor = player;
			activeActor.ignoreCollision = true;
			activeActor.centerCamera(activeActor.pixelX, activeActor.pixelY);
			targetX = activeActor.offsetX;
			targetY = activeActor.offsetY;
			activeActor.offsetX = cameraX;
			activeActor.offsetY = cameraY;
			// A finished type-1 talk whose column 9 is 1 turns the actor spoken to into a battle
			// opponent (kind 2) and starts the fight.
			if (actionType == 1
					&& actionScript[scriptRow][9] == 1) {
				scriptRow = -1;
				player.opponent.kind = 2;
				scriptRow = -1;
				player.interactTarget = null;
				switchMode(sceneBattle);
			} else {
				player.opponent = null;
			}
			scriptRow = -1;
			player.interactTarget = null;
		}
		} catch(Exception e) {
			System.out.println("setActionEndErro="+__step);
		}
	}

	void triggerEvent(int mapEvent, boolean isSet) {
		if(battleGate != SplashCanvas.table[5]) {
			return;
		}
		int __step = 0;
		try {
		if(mapEvent == -1) {
			return;
		}
		__step = 1;
		// Every actor whose typeCode is listed is hidden when the event state is 0. In state 1 it
		// is shown when isSet is true and hidden otherwise. Hidden actors free their tile; shown
		// ones claim it.
		for(int i = 0; i<actorCount;i++) {
			for(int j = 2; j<eventData[mapEvent].length;j++) {
				__step = 2;
				if(actors[i].typeCode == eventData[mapEvent][j]) {
					if(eventData[mapEvent][1]==0) {
						__step = 3;
						actors[i].removed = true;
						actors[i].clearTarget(actors[i].pixelX/16, actors[i].pixelY/16);
					} else {
						if(!isSet) {
							__step = 4;
							actors[i].removed = true;
							actors[i].clearTarget(actors[i].pixelX/16, actors[i].pixelY/16);
						} else {
							__step = 5;
							actors[i].removed = false;
							actors[i].setTarget(actors[i].pixelX/16, actors[i].pixelY/16);
						}
					}
				}
			}
		}
		
		__step = 6;
		// With isSet the state flips, so two calls restore it.
		if(isSet) {
			if(eventData[mapEvent][1] == 0) {
				eventData[mapEvent][1] = 1;
			} else {
				eventData[mapEvent][1] = 0;
			}
		}
		} catch(Exception e) {
			System.out.println("setEventErro="+__step);
			e.printStackTrace();
		}
	}

	void startAction(int mapEvent) {
		if(checkKey7 != SplashCanvas.table[7]) {
			return;
		}
		boolean resetActor;
		int __step = 0;
		try {
		if(mapEvent == -1) {
			return;
		}
		resetActor = true;
		// If the previous row ended with an explicit end action, the current actor keeps its pose.
		if(scriptRow!=-1) {
			if(actionScript[scriptRow][actionScript[scriptRow].length-2] != -1) {
				resetActor = false;
			}
		}
		__step = 1;
		if(resetActor && actionScript[mapEvent][6] != 2) {
			activeActor.pendingMove = false;
			activeActor.endTurn();
		}
		__step = 2;
		activeActor.addY = activeActor.addX = 0;
		// Marks the row done so that updateGame does not trigger it again; saves store this flag.
		actionScript[mapEvent][5] = 1;
		scriptRunning = true;
		hasSelection = true;
		scriptRow = mapEvent;
		actionType = actionScript[mapEvent][6];
		nextScript = -1;
		cameraX = camera.offsetX;
		cameraY = camera.offsetY;
		activeActor.ignoreCollision = false;
		if(actionType==0) {//走路
			__step = 3;
			// Column 7 names the typeCode of the actor to walk. If none matches, the current actor
			// is used.
			for(int i = 0; i<actors.length; i++) {
				if(actors[i].typeCode==actionScript[mapEvent][7]) {
					activeActor = actors[i];
					break;
				}
			}
			atStart = false;
			waypointOffset = 0;
			__step = 3;
		} else if(actionType==1) {//对话
			__step = 4;
			if(resetActor) {
				activeActor.endTurn();
			}
			// Column 8 names the speaker, who becomes the player's interact target; column 7 is
			// the story text.
			for(int i = 0; i<actors.length; i++) {
				if(actors[i].typeCode==actionScript[mapEvent][8]) {
					activeActor = actors[i];
					player.interactTarget = activeActor;
					activeActor.centerCamera(activeActor.pixelX, activeActor.pixelY);
					break;
				}
			}
			setDialog(actionScript[mapEvent][7]);
			__step = 5;
		} else if(actionType==2) {
			__step = 6;
			tipLines = null;
			scrollSpeed = 0;
			// Type 2: the story text scrolls up from y 265. An out-of-range text index falls back
			// to 3.
			iScrollOffset = 265;
			short textIndex = 3;
			if(actionScript[mapEvent][7]<storyTexts.length) {
				textIndex = actionScript[mapEvent][7];
			}
			creditLines = MainMIDlet.wrapText(storyTexts[textIndex], 170, 0, font);
			switchMode(sceneMap);
			__step = 7;
		} else if(actionType==3) {
			__step = 8;
			for(int i = 0; i<actors.length; i++) {
				if(actors[i].typeCode==actionScript[mapEvent][7]) {
					activeActor = actors[i];
					break;
				}
			}
			handleMode = true;
			atStart = false;
			waypointOffset = 0;
			__step = 9;
		} else if(actionType==4) {
			__step = 10;
			// Type 4: a fade starts, the player is placed at columns 8 and 9 with action 10, the
			// view moves to the actor of column 11, and the fade waits column 12 frames.
			switchMode(sceneMap);
			player.pixelX = actionScript[mapEvent][8]*16+8;
			player.pixelY = actionScript[mapEvent][9]*16+12;
			player.setAction(actionScript[mapEvent][10]);
			
			for(int i = 0; i<actors.length; i++) {
				if(actors[i].typeCode==actionScript[mapEvent][11]) {
					activeActor = actors[i];
					activeActor.centerCamera(activeActor.pixelX, activeActor.pixelY);
					camera.offsetX = cameraTarget.offsetX = activeActor.offsetX;
					cameraX = camera.offsetX;
					camera.offsetY = cameraTarget.offsetY = activeActor.offsetY;
					cameraY = camera.offsetY;
					sortActorsByY();
					break;
				}
			}
			waitFrames = actionScript[mapEvent][12];
			__step = 11;
		} else if(actionType==6) {//加入
			__step = 14;
			// The partner appears on the player's tile and then walks like a type-0 action.
			activeActor = partnerActor;
			partnerActor.removed = false;
			partnerActor.pixelX = player.pixelX;
			partnerActor.pixelY = player.pixelY;
			atStart = false;
			waypointOffset = 0;
			actionType = 0;
			__step = 15;
		} else if(actionType==7) {//离开
			__step = 16;
			activeActor = partnerActor;
			atStart = false;
			waypointOffset = 0;
			actionType = 0;
			__step = 17;
		} else if(actionType==8) {//声波
			flashFrame = 0;
			flashing = true;
			// Flash center: tile x*16+12, tile y*16.
			flashCenterX = actionScript[mapEvent][8]*16+12;
			flashCenterY = actionScript[mapEvent][9]*16;
		}
		__step = 18;
		// The camera target becomes the actor's centered offset, and runGame pans there.
		activeActor.ignoreCollision = true;
		activeActor.centerCamera(activeActor.pixelX, activeActor.pixelY);
		targetX = activeActor.offsetX;
		targetY = activeActor.offsetY;

		} catch(Exception e) {
			System.out.println("startActionErro="+__step);
			e.printStackTrace();
		}
	}

	void setDialog(int textIndex) {
		if(actionKey != SplashCanvas.table[1]) {
			return;
		}
		int __step = 0;
		try {
			dialogIndex = textPage = 0;
			
			int validIndex = 3;
			if(textIndex<storyTexts.length) {
				validIndex = textIndex;
			}
			// The story text is parsed at 192 pixels into blocks; the first line of each block
			// begins with a speaker letter, 'A' for code 0.
			dialogPages = MainMIDlet.parseStringTable(storyTexts[validIndex], 192)[0];
			dialogCodes = new int[dialogPages.length];
			__step++;
			for(int i = 0; i<dialogCodes.length; i++) {
				dialogCodes[i] = dialogPages[i][0].charAt(0)-'A';
				dialogPages[i][0] = dialogPages[i][0].substring(1);
			}
			__step++;
			// The first page shows at most two lines.
			dialogText = new String[dialogPages[0].length>2?2:dialogPages[0].length];
			for(int i = 0; i<dialogText.length; i++) {
				dialogText[i] = dialogPages[0][i];
			}
			__step++;
			// Switches straight to the dialog screen, without a fade.
			screenState = sceneEvent;
			} catch(Exception e) {
				System.out.println("setDialogErro="+__step+"isShengBo="+flashing);
			}
	}

	/**
	 * Indices above itemNames.length are silver: index minus length is added. Index equal to the
	 * length or negative does nothing. addMode 1 buys at itemData[index][8], addMode 2 only announces
	 * the gain. The bag keeps ids in row 0 and counts in row 1, and grows by one column for a new
	 * id.
	 */
	void addItem(int index,  int addMode) {
		if(guardKey2 != SplashCanvas.table[2]) {
			return;
		}
		// For example, with 60 item names, index 75 adds 15 silver.
		if(index>itemNames.length) {
			silver+=index-itemNames.length;
			if(addMode==2) {
				addTip("获得银两"+(index-itemNames.length)+"两");
			}
			return;
		} else if(index==itemNames.length || index<0) {
			return;
		}
		// Mode 1 checks the funds before anything is added; mode 0 adds the item silently.
		if(addMode==1) {
			if(silver<itemData[index][8]) {
				addTip("银两不足");
				return;
			}
			addTip("购得 <"+itemNames[index]+">/"+"花费银两"+itemData[index][8]+"两");
			silver-=itemData[index][8];
		} else if(addMode==2) {
			addTip("获得 <"+itemNames[index]+">");
		}
		if(bagItems == null) {
			bagItems = new short[2][1];
			bagItems[0][0] = (short)index;
			bagItems[1][0] = 1;
			buildCategories();
			return;
		}
		// An id already in the bag only has its count raised.
		for(int i = 0; i<bagItems[0].length; i++) {
			if(bagItems[0][i]==index) {
				bagItems[1][i]++;
				buildCategories();
				return;
			}
		}
		// A new id is added at the end as a new column.
		short[][] newBag = new short[2][bagItems[0].length+1];
		System.arraycopy(bagItems[0], 0, newBag[0], 0, bagItems[0].length);
		System.arraycopy(bagItems[1], 0, newBag[1], 0, bagItems[1].length);
		newBag[0][bagItems[0].length] = (short)index;
		newBag[1][bagItems[1].length] = 1;
		bagItems[0] = newBag[0];
		bagItems[1] = newBag[1];
		buildCategories();
	}

	/**
	 * itemId is the item; heroIndex selects the player (0) or the partner (1) and the equipment slot.
	 * Types 0–5 equip the item and return the old slot id to the bag. Type 6 restores stats,
	 * clamped to the ratings; for subtype 2 or 5 the amounts are percentages. Selling pays one
	 * third of the price.
	 */
	void useItem(int itemId, int actionMode, int heroIndex) {
		if(bagKey != SplashCanvas.table[0]) {
			return;
		}
		int __step = 0;
		try  {
		if(bagItems == null || itemId < 0) {
			return;
		}
		__step++;
		int index = -1;
		// The item must be in the bag, so its column is found first.
		for(int i = 0; i<bagItems[0].length; i++) {
			if(bagItems[0][i]==itemId) {
				index = i;
				break;
			}
		}
		if(index == -1) {
			return;
		}
		__step++;
		MapCharacter hero = player;
		if(heroIndex==1) {
			hero = partnerActor;
		}
		if(actionMode==0) {//使用
			if(itemData[itemId][0]>6) {
				return;
			} else if(itemData[itemId][0]==6) {
				// For example, an amount of 50 with maxHp 200 restores 100 for subtypes 2 and 5;
				// any other subtype adds 50.
				if(itemData[itemId][7]==2 || itemData[itemId][7]==5) {
					
					hero.hp += (itemData[itemId][5])*hero.maxHp/100;
					hero.mp += (itemData[itemId][6])*hero.maxMp/100;
				} else {
					hero.hp += (itemData[itemId][5]);
					hero.mp += (itemData[itemId][6]);
				}
				
				
				if(hero.hp>hero.maxHp) {
					hero.hp = hero.maxHp;
				}
				if(hero.mp>hero.maxMp) {
					hero.mp = hero.maxMp;
				}
				// In battle, the matching fighter gets the same restore, picked by the hero's
				// shapeIndex.
				Fighter fighter = heroFighter;
				if(hero.shapeIndex == 1) {
					fighter = partnerFighter;
				}
				if(fighter!=null) {
					if(itemData[itemId][7]==2 || itemData[itemId][7]==5) {
						
						fighter.hp += itemData[itemId][5]*fighter.maxHp/100;
						fighter.mp += itemData[itemId][6]*fighter.maxMp/100;
					} else {
						fighter.hp += itemData[itemId][5];
						fighter.mp += itemData[itemId][6];
					}
					
					if(fighter.hp>fighter.maxHp) {
						fighter.hp = fighter.maxHp;
					}
					if(fighter.mp>fighter.maxMp) {
						fighter.mp = fighter.maxMp;
					}
				}
			} else if(itemData[itemId][0]<6) {//装备
				
				// The replaced item goes back to the bag through mode 0, with no cost or tip,
				// before one unit of the new item is removed below.
				int oldItemId = 0;
				

				if(itemData[itemId][0]==0||itemData[itemId][0]==1) {

					
					oldItemId = weaponIds[heroIndex];
					weaponIds[heroIndex] = itemId;
				} else if(itemData[itemId][0]==2) {
					oldItemId = headgearIds[heroIndex];
					headgearIds[heroIndex] = itemId;
				} else if(itemData[itemId][0]==3) {
					oldItemId = armorIds[heroIndex];
					armorIds[heroIndex] = itemId;
				} else if(itemData[itemId][0]==4) {
					oldItemId = bracerIds[heroIndex];
					bracerIds[heroIndex] = itemId;
				} else if(itemData[itemId][0]==5) {
					oldItemId = bootIds[heroIndex];
					bootIds[heroIndex] = itemId;
				}
				recalcActor(hero);
				
				addItem(oldItemId, 0);
			}
		} else if(actionMode==1) {//出售
			if(itemData[itemId][0]>6 || itemData[itemId][8]<0) {
				addTip("任务物品，/不可出售！");
				return;
			}
			addTip("售出 <"+itemNames[itemId]+">/"+"得到银两"+itemData[itemId][8]/3+"两");
			silver+=itemData[itemId][8]/3;
		}
		// Every path that reaches here removes one unit of itemId; mode 2 reaches it with no other
		// effect.
		__step++;
		int keptCount = 0;
		for(int i = 0; i<bagItems[0].length; i++) {
			if(bagItems[0][i]==itemId) {
				bagItems[1][i]--;
			}
			if(bagItems[1][i]!=0) {
				keptCount++;
			}
		}
		__step++;
		// Columns whose count reached 0 are dropped, and an empty bag becomes null.
		if(keptCount==0) {
			bagItems = null;
			buildCategories();
			return;
		}
		short[][] keptBag = new short[2][keptCount];
		for(int i = 0, j = 0; i<bagItems[0].length; i++) {
			if(bagItems[1][i]==0) {
				continue;
			}
			keptBag[0][j] = bagItems[0][i];
			keptBag[1][j] = bagItems[1][i];
			j++;
		}
		__step++;
		bagItems = keptBag;
		buildCategories();
		} catch(Exception e) {
			System.out.println("Erro="+__step);
		}
	}

	/**
	 * Recomputes ratings from equipment but keeps current hp, mp and experience, clamping
	 * the kept values to the new ratings.
	 */
	void recalcActor(MapCharacter actor) {
		if(battleGate != SplashCanvas.table[5]) {
			return;
		}
		int savedHp = actor.hp;
		int savedMp = actor.mp;
		int savedExp = actor.experience;
		actor.computeStats(actor.level);
		actor.hp = savedHp;
		actor.mp = savedMp;
		actor.experience = savedExp;
		if(actor.hp>actor.maxHp) {
			actor.hp = actor.maxHp;
		}
		if(actor.mp>actor.maxMp) {
			actor.mp = actor.maxMp;
		}
	}

	void applyActorBonus(MapCharacter actor, int index) {
		if(guardKey3 != SplashCanvas.table[3]) {
			return;
		}
		// Item column 3 feeds inner power and column 4 constitution.
		actor.attack += itemData[index][1];
		actor.agility += itemData[index][2];
		actor.constitution += itemData[index][4];
		actor.innerPower += itemData[index][3];
	}

	void applyStatsBonus(Fighter actor, int index) {
		if(checkKey7 != SplashCanvas.table[7]) {
			return;
		}
		actor.attack += itemData[index][1];
		actor.agility += itemData[index][2];
		actor.constitution += itemData[index][4];
		actor.innerPower += itemData[index][3];
	}


    void updateGame() {
        if (fightGate != SplashCanvas.table[4])
            return;
        // step records the last stage reached, so the catch below can print which stage threw; any
        // exception abandons the rest of this frame's update.
        int step = 0;
        try {
            // The offsets ease by 2 and 3 pixels per frame, clamped to -30..0 and -40..0.
            if (player.actionType / 4 == 1) {
                dialogOffsetY = (dialogOffsetY - 2 < -30) ? -30 : dialogOffsetY - 2;
                slideOffset = (slideOffset - 3 < -40) ? -40 : slideOffset - 3;
            } else {
                dialogOffsetY = (dialogOffsetY + 2 > 0) ? 0 : dialogOffsetY + 2;
                slideOffset = (slideOffset + 3 > 0) ? 0 : slideOffset + 3;
            }
            step = 1;
            camera.offsetX = cameraTarget.offsetX = activeActor.offsetX;
            camera.offsetY = cameraTarget.offsetY = activeActor.offsetY;
            step = 2;
            // The last actor, the player, is skipped here, and so are actors with ignoreCollision
            // set.
            for (int i = 0; i < actorCount - 1; i++) {// 更新其它角色
                if (!actors[i].ignoreCollision)
                    actors[i].update();
            }
            step = 3;
            sortActorsByY();
            // 检查遇敌
            step = 4;
            // Exits: a facing in column 7 above 1 means a vertical strip at tile column [1] from
            // row [2] for [3] tiles; below 2, a horizontal strip. For example, 10, 4, 3 with
            // facing 3 fires at tile x 10, y 4 to 6.
            for (int i = 0; i < encounters.length; i++) {
                if (encounters[i][0] == currentMap && player.facing == encounters[i][7]) {
                    int tileX = player.pixelX / 16;
                    int tileY = player.pixelY / 16;
                    if ((encounters[i][7] > 1 && tileX == encounters[i][1] && tileY >= encounters[i][2] && tileY < encounters[i][2] + encounters[i][3]) ||
                            (encounters[i][7] < 2 && tileX >= encounters[i][1] && tileX < encounters[i][1] + encounters[i][3] && tileY == encounters[i][2])) {
                        boolean triggered = false;
                        if (quests != null) {
                            for (int j = 0; j < quests[0].length; j++) {
                                // An entry with [8] == -1 always fires when quests exists;
                                // otherwise a quests column must hold the same id with a
                                // flag of 1 in row 1.
                                if (encounters[i][8] == -1 || (quests[0][j] == encounters[i][8] && quests[1][j] == 1)) {
                                    triggered = true;
                                    break;
                                }
                            }
                        } else if (encounters[i][8] == -1) {
                            triggered = true;
                        }
                        if (triggered) {
                            entryDir = encounters[i][7];
                            entryX = encounters[i][5];
                            entryY = encounters[i][6];
                            pendingMap = encounters[i][4];
                            player.setAction(player.facing);
                            switchMode(sceneMap);
                            break;
                        }
                    }
                }
            }
            // 检查触发行动脚本
            step = 5;
            // Scripts fire only when none is running or queued, for this map, not yet done, and
            // with the player exactly on the strip's tile-center line.
            if (!scriptRunning && nextScript == -1) {
                for (int i = 0; i < actionScript.length; i++) {
                    if (currentMap == actionScript[i][0] && actionScript[i][5] == 0) {
                        boolean triggered = false;
                        int playerX = player.pixelX;
                        int playerY = player.pixelY;
                        if ((actionScript[i][4] == 1 && playerX / 16 >= actionScript[i][1] && playerX / 16 < actionScript[i][1] + actionScript[i][3] && playerY == actionScript[i][2] * 16 + 12) ||
                                (actionScript[i][4] == 0 && playerY / 16 >= actionScript[i][2] && playerY / 16 < actionScript[i][2] + actionScript[i][3] && playerX == actionScript[i][1] * 16 + 8)) {
                            if (actionScript[i][actionScript[i].length - 1] != -1) {
                                if (quests == null) {
                                    // A required id with no quests returns from the whole
                                    // update, so startAction(nextScript) below is also skipped
                                    // this frame.
                                    return;
                                }
                                for (int j = 0; j < quests[0].length; j++) {
                                    if (quests[0][j] == actionScript[i][actionScript[i].length - 1] && quests[1][j] == 1) {
                                        triggered = true;
                                        break;
                                    }
                                }
                            } else {
                                triggered = true;
                            }
                            if (!triggered) {
                                return;
                            }
                            startAction(i); // 开始执行行动脚本
                            return;
                        }
                    }
                }
            }
            step = 6;
            // Reached only when no script started; nextScript keeps its value, which is -1 unless
            // set elsewhere.
            startAction(nextScript);
        } catch (Exception e) {
            System.out.println("runGame_gameErro=" + step);
        }
    }


    /**
     * 战斗逻辑
     */
    void updateFight() {
        if (battleGate != SplashCanvas.table[5]) {
            return;
        }
        int step = 0;
        try {
            step = 1;
            if (tipLines != null) {
                return;
            }
            // && binds before ||, so this reads: mode 0 loses when heroFighter is down, mode 1 only
            // when both heroFighter and partnerFighter are down.
            if (mode == 0 && heroFighter.hp <= 0 || (mode == 1 && heroFighter.hp <= 0 && partnerFighter.hp <= 0)) {
                addTip("游戏失败");
                gameOver = true;
                return;
            }
            step = 2;
            // Each frame updates the fighters and fills their gauges, carries out the active turn
            // or starts a new one, and then sorts the fighters.
            heroFighter.update();
            if (!fightActive && heroFighter.hp > 0) { // 累加行动值
                // Action value (actionGauge) grows by gaugeStep each frame while nobody is acting and
                // caps at 2000; reaching exactly 2000 is what grants a turn, so the cap must stay
                // equal to the checks below.
                heroFighter.actionGauge = (heroFighter.actionGauge + heroFighter.gaugeStep > 2000) ? 2000 : heroFighter.actionGauge + heroFighter.gaugeStep;
            }
            // The partner fills its gauge only while alive. The hero always updates but fills its
            // gauge only above 0 hp.
            if (mode != 0) {
                if (partnerFighter.hp > 0) {
                    partnerFighter.update();
                    if (!fightActive) { // 累加行动值
                        partnerFighter.actionGauge = (partnerFighter.actionGauge + partnerFighter.gaugeStep > 2000) ? 2000 : partnerFighter.actionGauge + partnerFighter.gaugeStep;
                    }
                }
            }
            step = 211111;
            int foeCount = foes.length;
            // Foes are walked from last to first here and in every later loop, so with equal
            // readiness the highest index acts first.
            for (int i = foeCount - 1; i >= 0; i--) {
                foes[i].update();
                if (!fightActive && foes[i].hp > 0) { // 累加行动值
                    foes[i].actionGauge = (foes[i].actionGauge + foes[i].gaugeStep > 2000) ? 2000 : foes[i].actionGauge + foes[i].gaugeStep;
                }
            }
            step = 3;
            if (fightActive) {
                step = 4;
                // Turn priority: heroFighter, then partnerFighter (mode != 0 only), then foes.
                if (heroFighter.actionGauge == 2000) {
                    if (interfaceSprite.sequenceIndex > 1) {
                        interfaceSprite.advance();
                        if (interfaceSprite.sequenceEnded) {
                            if (interfaceSprite.sequenceIndex == 2) {
                                interfaceSprite.setSequence(3);
                            } else if (interfaceSprite.sequenceIndex == 7) {
                                // battleCommand 3 or 30 walks to the target for a plain attack; 4
                                // uses skill cursor, where itemTable[0][cursor+1] 0 means walk, 1
                                // means jump beside the target, and other values cast in place.
                                // Any other value ends the turn without acting.
                                if (battleCommand == 3 || battleCommand == 30) {
                                    heroFighter.setTarget(heroFighter.curX, heroFighter.curY, foes[targetIndex].posX - foes[targetIndex].halfWidth - heroFighter.halfWidth + 5, foes[targetIndex].posY + 20);
                                } else if (battleCommand == 4) {
                                    if (itemTable[0][skillCursor + 1] == 0) {
                                        heroFighter.setTarget(heroFighter.curX, heroFighter.curY, foes[targetIndex].posX - foes[targetIndex].halfWidth - heroFighter.halfWidth + 5, foes[targetIndex].posY + 20);
                                    } else {
                                        if (itemTable[0][skillCursor + 1] == 1) {
                                            heroFighter.curX = foes[targetIndex].posX - foes[targetIndex].halfWidth - heroFighter.halfWidth;
                                            heroFighter.curY = foes[targetIndex].posY + 1;
                                        }
                                        heroFighter.setFrame(5 + skillCursor);
                                        battleCommand = 0;
                                    }
                                    heroFighter.mp -= skillTables[0][skillCursor][2];
                                } else {
                                    fightActive = false;
                                    heroFighter.actionGauge = 0;
                                    battleCommand = 0;
                                }
                                interfaceSprite.setSequence(0);
                            }
                        }
                    }
                    if (heroFighter.moving) { // 移动到目标前攻击
                        if (heroFighter.curX == heroFighter.targetX && heroFighter.curY == heroFighter.targetY) {
                            if (battleCommand == 3 || battleCommand == 30) {
                                heroFighter.setFrame(4);
                            } else {
                                heroFighter.setFrame(5 + skillCursor);
                            }
                            battleCommand = 0;
                            heroFighter.moving = false;
                        }
                    } else {
                        // Frames above 3 are attack frames; damage is applied once the body
                        // reports sequenceEnded, i.e. when the attack animation has played out.
                        if (heroFighter.animFrame > 3 && heroFighter.body.sequenceEnded) { // 计算伤害
                            foes[targetIndex].setFrame(1);
                            if (heroFighter.animFrame == 4) {
                                // Frame 4 is the plain attack using attackDamage; skill frames use
                                // base + 30% innerPower + base*innerPower*(innerPower-req)/1000. Base
                                // 50, innerPower 40, req 20 gives 50+12+40 = 102.
                                damage = heroFighter.attackDamage;
                            } else {
                                damage = skillTables[0][skillCursor][1] + (heroFighter.innerPower * 3 / 10) + (skillTables[0][skillCursor][1] * heroFighter.innerPower * (heroFighter.innerPower - skillTables[0][skillCursor][0]) / 1000);
                            }
                            foes[targetIndex].floatNumber = -damage; // 记录伤害值
                            foes[targetIndex].floatOffset = 0;
                            heroFighter.curX = heroFighter.posX;
                            heroFighter.curY = heroFighter.posY;
                            heroFighter.actionGauge = 0; // 累加行动值清0
                            heroFighter.setFrame(0);
                        }
                    }
                } else if (mode != 0 && partnerFighter.actionGauge == 2000) {
                    step = 5;
                    if (interfaceSprite.sequenceIndex > 1) {
                        interfaceSprite.advance();
                        if (interfaceSprite.sequenceEnded) {
                            if (interfaceSprite.sequenceIndex == 2) {
                                interfaceSprite.setSequence(3);
                            } else if (interfaceSprite.sequenceIndex == 7) {
                                if (battleCommand == 3 || battleCommand == 30) {
                                    partnerFighter.setTarget(partnerFighter.curX, partnerFighter.curY, foes[targetIndex].posX - foes[targetIndex].halfWidth - partnerFighter.halfWidth + 5, foes[targetIndex].posY + 20);
                                } else if (battleCommand == 4) {
                                    if (itemTable[1][skillCursor + 1] == 0) {
                                        partnerFighter.setTarget(partnerFighter.curX, partnerFighter.curY, foes[targetIndex].posX - foes[targetIndex].halfWidth - partnerFighter.halfWidth + 5, foes[targetIndex].posY + 20);
                                    } else {
                                        if (itemTable[1][skillCursor + 1] == 1) {
                                            partnerFighter.curX = foes[targetIndex].posX - foes[targetIndex].halfWidth - partnerFighter.halfWidth;
                                            partnerFighter.curY = foes[targetIndex].posY + 1;
                                        }
                                        partnerFighter.setFrame(5 + skillCursor);
                                        battleCommand = 0;
                                    }
                                    partnerFighter.mp -= skillTables[1][skillCursor][2];
                                } else {
                                    fightActive = false;
                                    partnerFighter.actionGauge = 0;
                                    battleCommand = 0;
                                }
                                interfaceSprite.setSequence(0);
                            }
                        }
                    }
                    if (partnerFighter.moving) { // 移动到目标前攻击
                        if (partnerFighter.curX == partnerFighter.targetX && partnerFighter.curY == partnerFighter.targetY) {
                            if (battleCommand == 3 || battleCommand == 30) {
                                partnerFighter.setFrame(4);
                            } else {
                                partnerFighter.setFrame(5 + skillCursor);
                            }
                            partnerFighter.moving = false;
                            battleCommand = 0;
                        }
                    } else {
                        if (mode != 0 && partnerFighter.animFrame > 3 && partnerFighter.body.sequenceEnded) { // 计算伤害
                            foes[targetIndex].setFrame(1);
                            if (partnerFighter.animFrame == 4) {
                                damage = partnerFighter.attackDamage;
                            } else {
                                // Same formula as for heroFighter but reading skillTables row 1.
                                damage = skillTables[1][skillCursor][1] + (partnerFighter.innerPower * 3 / 10) + (skillTables[1][skillCursor][1] * partnerFighter.innerPower * (partnerFighter.innerPower - skillTables[1][skillCursor][0]) / 1000);
                            }
                            foes[targetIndex].floatNumber = -damage; // 记录伤害值
                            foes[targetIndex].floatOffset = 0;
                            partnerFighter.actionGauge = 0; // 累加行动值清0
                            partnerFighter.setFrame(0);
                            partnerFighter.curX = partnerFighter.posX;
                            partnerFighter.curY = partnerFighter.posY;
                        }
                    }
                } else {
                    step = 6;
                    for (int i = foeCount - 1; i >= 0; i--) {
                        if (foes[i].actionGauge == 2000) {
                            if (foes[i].moving) { // 移动到目标前攻击
                                if (foes[i].curX == foes[i].targetX && foes[i].curY == foes[i].targetY) {
                                    // skillId was chosen at turn start; the foe switches to it
                                    // only on arrival.
                                    foes[i].setFrame(skillId);
                                    foes[i].moving = false;
                                }
                            } else {
                                if (foes[i].animFrame > 3 && foes[i].body.sequenceEnded) {
                                    foes[i].actionGauge = 0; // 累加行动值清0
                                    foes[i].setFrame(0);
                                    foes[i].curX = foes[i].posX;
                                    foes[i].curY = foes[i].posY;
                                    // targetSide decides which of the two receives the damage
                                    // computed at turn start.
                                    if (targetSide == 0) {
                                        heroFighter.setFrame(1);
                                        heroFighter.floatNumber = -damage;
                                        heroFighter.floatOffset = 0;
                                    } else {
                                        partnerFighter.setFrame(1);
                                        partnerFighter.floatNumber = -damage;
                                        partnerFighter.floatOffset = 0;
                                    }
                                    // Only one foe resolves per frame.
                                    break;
                                }
                            }
                        }
                    }
                }
                // 扣血
                step = 7;
                // A target's hit frame (1) finishing deducts damage. The hero is checked first,
                // then the partner, then the foes.
                if (heroFighter.animFrame == 1 && heroFighter.body.sequenceEnded) {
                    heroFighter.setFrame(0);
                    heroFighter.hp -= damage;
                    if (heroFighter.hp <= 0) {
                        heroFighter.hp = 0;
                        // heroFighter shows frame 2 at zero hp instead of setting dead.
                        heroFighter.setFrame(2);
                    }
                    fightActive = false;
                } else if (mode != 0 && partnerFighter.animFrame == 1 && partnerFighter.body.sequenceEnded) {
                    partnerFighter.setFrame(0);
                    partnerFighter.hp -= damage;
                    if (partnerFighter.hp <= 0) {
                        partnerFighter.dead = true;
                        partnerFighter.hp = 0;
                    }
                    fightActive = false;
                } else {
                    step = 8;
                    // A foe whose hit frame ends loses damage. A foe at 0 hp is marked dead and,
                    // if it was the last one standing, drops and experience follow.
                    for (int i = foeCount - 1; i >= 0; i--) {
                        if (foes[i].animFrame == 1 && foes[i].body.sequenceEnded) {
                            foes[i].setFrame(0);
                            foes[i].hp -= damage;
                            if (foes[i].hp <= 0) {
                                foes[i].dead = true;
                                foes[i].hp = 0;
                                boolean allDown = true;
                                for (int j = foeCount - 1; j >= 0; j--) {
                                    if (!foes[j].dead) {
                                        allDown = false;
                                        break;
                                    }
                                }
                                if (allDown) { // 全部倒下后掉落物品并结算经验
                                    heroLevelUp = 0;
                                    partnerLevelUp = 0;
                                    // Drop roll 0 to 9: 0 to 2 picks uniformly from pool entries
                                    // at or above itemData.length, 3 to 5 picks a weighted item,
                                    // and 6 to 9 drops nothing.
                                    int dropRoll = (random.nextInt() >>> 1) % 10;
                                    if (dropRoll < 3) {
                                        step = 8111;
                                        int pick = 0;
                                        for (int j = groupTable[mapInfo[currentMap][3]].length - 1; j >= 0; j--) {
                                            if (groupTable[mapInfo[currentMap][3]][j] >= itemData.length) {
                                                pick++;
                                            }
                                        }
                                        if (pick > 0) {
                                            pick = (random.nextInt() >>> 1) % pick;
                                            for (int k = groupTable[mapInfo[currentMap][3]].length - 1, j = 0; k >= 0; k--) {
                                                if (groupTable[mapInfo[currentMap][3]][k] >= itemData.length) {
                                                    if (j == pick) {
                                                        addItem(groupTable[mapInfo[currentMap][3]][k], 2);
                                                        break;
                                                    }
                                                    j++;
                                                }
                                            }
                                        }
                                    } else if (dropRoll < 6) {
                                        step = 82222;
                                        int pick = 0, totalWeight = 0;
                                        for (int j = groupTable[mapInfo[currentMap][3]].length - 1; j >= 0; j--) {
                                            if (groupTable[mapInfo[currentMap][3]][j] < itemData.length) {
                                                totalWeight += itemData[groupTable[mapInfo[currentMap][3]][j]][10]; // 第10项概率
                                            }
                                        }
                                        if (totalWeight > 0) {
                                            // The weighted pick scans from the end. With weights 5
                                            // then 3 in scan order, picks 0 to 4 take the first
                                            // item and 5 to 7 the second.
                                            pick = (random.nextInt() >>> 1) % totalWeight;
                                            for (int k = groupTable[mapInfo[currentMap][3]].length - 1, j = 0; k >= 0; k--) {
                                                if (groupTable[mapInfo[currentMap][3]][k] < itemData.length) {
                                                    if (pick >= j && pick < j + itemData[groupTable[mapInfo[currentMap][3]][k]][10]) {
                                                        addItem(groupTable[mapInfo[currentMap][3]][k], 2);
                                                        break;
                                                    }
                                                    j += itemData[groupTable[mapInfo[currentMap][3]][k]][10];
                                                }
                                            }
                                        }
                                    }
                                    step = 8333;
                                    // Experience is added for every foe in the battle, summed over
                                    // the whole foes array.
                                    for (int j = foeCount - 1; j >= 0; j--) {
                                        // Each defeated foe adds level*11+9 to the heroes'
                                        // experience (level 3 gives 42).
                                        player.experience += foes[j].level * 11 + 9;
                                        if (mode == 1) {
                                            partnerActor.experience += foes[j].level * 11 + 9;
                                        }
                                    }
                                    step = 844;
                                    // Each hero gains at most one level per battle, because
                                    // nextLevelExp is compared only once.
                                    if (player.experience >= player.nextLevelExp) { // 升级
                                        player.level++;
                                        heroFighter.applyLevel(player.level);
                                        addTip("<杨文谦>" + "升至" + player.level + "级");
                                        // freePoints grows by 3 per level-up; heroLevelUp and partnerLevelUp keep
                                        // the new total so the mode switch below waits while a
                                        // level-up happened.
                                        heroLevelUp = freePoints[0] += 3;
                                        // Level 6 unlocks the hero's first skill row.
                                        if (player.level >= 6) {
                                            if (skillMenuRows[0] < 2) {
                                                skillMenuRows[0] = 2;
                                                addTip("<杨文谦>" + "掌握" + GameStrings.learnedSkills[0][0]);
                                            }
                                        }
                                    }
                                    step = 1000;
                                    if (mode == 1) {
                                        if (partnerActor.experience >= partnerActor.nextLevelExp) { // 升级
                                            partnerActor.level++;
                                            partnerFighter.applyLevel(partnerActor.level);
                                            addTip("<林冲>" + "升至" + partnerActor.level + "级");
                                            partnerLevelUp = freePoints[1] += 3;
                                            if (partnerActor.level >= 6) {
                                                if (skillMenuRows[1] < 2) {
                                                    skillMenuRows[1] = 2;
                                                    addTip("<林冲>" + "掌握" + GameStrings.learnedSkills[1][0]);
                                                }
                                            }
                                            if (partnerActor.level >= 10) {
                                                if (skillMenuRows[1] < 3) {
                                                    skillMenuRows[1] = 3;
                                                    addTip("<林冲>" + "掌握" + GameStrings.learnedSkills[1][1]);
                                                }
                                            }
                                        }
                                    }
                                    step = 1111;
                                    // Without tips and without level-ups the battle ends here;
                                    // otherwise updateScroll decides when the last tip closes.
                                    if (tipLines == null && heroLevelUp == 0 && partnerLevelUp == 0) {
                                        switchMode(sceneMap);
                                    }
                                }
                            }
                            fightActive = false;
                        }
                        // A foe in its hit frame keeps the turn active until that frame
                        // resolves.
                        if (foes[i].animFrame == 1) {
                            fightActive = true;
                        }
                    }
                }
            } else {
                step = 9;
                // With no turn running, a full hero gauge opens the wheel for the hero, then the
                // partner's. Otherwise the foe with the highest index that has a full gauge and hp
                // above 0 attacks.
                if (heroFighter.actionGauge == 2000) {
                    step = 911;
                    interfaceSprite.setSequence(2);
                    activeFighter = 0;
                    fightActive = true;
                } else {
                    if (mode == 0 || partnerFighter.actionGauge != 2000) {
                        step = 933;
                        for (int i = foeCount - 1; i >= 0; i--) {
                            if (foes[i].actionGauge == 2000 && foes[i].hp > 0) {
                                step = 944;
                                targetSide = 0; // 选择攻击目标
                                if (mode != 0) {
                                    // Target choice in the two-hero mode: when both heroes are
                                    // below 40% hp the one with less hp is hit; otherwise a
                                    // partner below 40%, or one with the higher gauge, is hit.
                                    if (heroFighter.hp < heroFighter.maxHp * 40 / 100 && partnerFighter.hp < partnerFighter.maxHp * 40 / 100) {
                                        if (partnerFighter.hp < heroFighter.hp) {
                                            targetSide = 1;
                                        }
                                    } else if (partnerFighter.hp < partnerFighter.maxHp * 40 / 100) {
                                        targetSide = 1;
                                    } else if (partnerFighter.actionGauge > heroFighter.actionGauge) {
                                        targetSide = 1;
                                    }
                                }
                                step = 955;
                                // A hero at 0 hp is then swapped for the other one.
                                if (heroFighter.hp <= 0) {
                                    targetSide = 1;
                                }
                                if (mode != 0) {
                                    if (partnerFighter.hp <= 0) {
                                        targetSide = 0;
                                    }
                                }
                                step = 966;
                                skillId = 4;
                                if (i == 0) {
                                    if (player.opponent.kind == 2) {
                                        // The first foe with an opponent of kind 2 picks a random
                                        // skill row, offset from skill id 4.
                                        skillId += (random.nextInt() >>> 1) % skillTables[player.opponent.shapeIndex].length;
                                    }
                                }
                                // itemTable column skillId-4 tells the foe to walk (0), jump
                                // beside the target (1) or act in place.
                                if (itemTable[foes[i].shape][skillId - 4] == 0) {
                                    step = 977;
                                    if (targetSide == 0) {
                                        foes[i].setTarget(foes[i].posX, foes[i].posY, heroFighter.posX + heroFighter.halfWidth + foes[i].halfWidth - 15, heroFighter.posY - 15);
                                    } else {
                                        foes[i].setTarget(foes[i].posX, foes[i].posY, partnerFighter.posX + partnerFighter.halfWidth + foes[i].halfWidth - 15, partnerFighter.posY - 15);
                                    }
                                } else {
                                    step = 988;
                                    if (itemTable[foes[i].shape][skillId - 4] == 1) {
                                        if (targetSide == 0) {
                                            foes[i].curX = heroFighter.posX + heroFighter.halfWidth + foes[i].halfWidth;
                                            foes[i].curY = heroFighter.posY + 1;
                                        } else {
                                            foes[i].curX = partnerFighter.posX + partnerFighter.halfWidth + foes[i].halfWidth;
                                            foes[i].curY = partnerFighter.posY + 1;
                                        }
                                    }
                                    foes[i].setFrame(skillId);
                                }
                                step = 999;
                                // Damage is fixed here, before the animation plays. Against a
                                // kind-2 opponent, foe 0 uses column 0 of its skill row instead.
                                damage = foes[i].attackDamage; // 计算伤害
                                if (player.opponent.kind == 2) {
                                    if (i == 0) {
                                        damage = skillTables[player.opponent.shapeIndex][skillId - 4][0];
                                    }
                                }
                                step = 9999999;
                                fightActive = true;
                                break;
                            }
                        }
                    } else {
                        step = 922;
                        interfaceSprite.setSequence(2);
                        activeFighter = 1;
                        fightActive = true;
                    }
                }
            }
            // 按纵坐标排序
            Fighter swap = null;
            // Selection-style swap sort puts larger curY first, so fighters end in descending Y.
            for (int i = 0; i < fighters.length; i++) {
                for (int j = i; j < fighters.length; j++) {
                    if (fighters[j].curY > fighters[i].curY) {
                        swap = fighters[i];
                        fighters[i] = fighters[j];
                        fighters[j] = swap;
                    }
                }
            }
            step = 10;
        } catch (Exception e) {
            System.out.println("runGameFight=" + step);
        }
    }


    /**
     * 结束战斗
     */
    void endBattle() {
        if (battleGate != SplashCanvas.table[5])
            return;
        switchMode(sceneMap);
    }


    /**
     * 根据坐标判断矩形范围
     */
    boolean inRect(int x, int y, int left, int top, int width, int height) {
        if (actionKey != SplashCanvas.table[1])
            return false;
        // Half-open rectangle: x runs from left up to, but not including, left+width.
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
        // A new press is ignored until the previous one has been released, and only codes from -39
        // to 59 are taken.
        if (!keyPending) {
            if (key > -40 && key < 60) {
                keyPending = true;
                this.lastKey = key;
            }
        }
    }


    /**
     * 按键分发
     */
    void dispatchKey(int keyCode) {
        if (guardKey2 != SplashCanvas.table[2])
            return;
        // keyHandled lets one key through per cycle and is set after every dispatch, even when nothing
        // handled it.
        if (keyHandled) {
            return;
        }
        if (frozen) {
            if (keyCode == -7) {
                frozen = false;
            }
        } else if (!paused) {
            if (tipLines != null) {
                handleSoftKey(keyCode);
            } else {
                switch (screenState) {
                    default:
                        break;
                    case 0:
                        if (beforeFirstLoad) {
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
                        // Events take keys only once the camera (cameraX, cameraY) has reached
                        // the target position.
                        if (cameraX == targetX && cameraY == targetY) {
                            advanceText(keyCode);
                        }
                        break;
                    case 10:
                        keyBagMenu(keyCode);
                        break;
                    case 11:
                        keyReturn(keyCode);
                        break;
                    case 8:
                        handleBattleKey(keyCode);
                        break;
                    case 15:
                        keyEquipMenu(keyCode);
                        break;
                    case 13:
                        keyCharacterSelect(keyCode);
                        break;
                    case 14:
                        keyMenuChoice(keyCode);
                        break;
                }
            }
        }
        keyHandled = true;
    }


    /**
     * 游戏主菜单
     */
    void menuKey(int keyCode) {
        if (actionKey != SplashCanvas.table[1])
            return;
        if (!stageMenu)
            return;
        if (menuAnimationDone) {
            switch (keyCode) {
                case -2:
                case KEY_NUM8:
                    // menuIndex is a 2x3 grid, 0..5: up/down move by 3 and are undone when out of
                    // range.
                    menuIndex += 3;
                    if (menuIndex > 5) {
                        menuIndex -= 3;
                    }
                    break;
                case -1:
                case KEY_NUM2:
                    menuIndex -= 3;
                    if (menuIndex < 0) {
                        menuIndex += 3;
                    }
                    break;
                case -5:
                case -6:
                case KEY_NUM5:
                    // Start-menu choices: 0 new game, 1 load, 2 sound, 3 help, 4 about, 5 exit.
                    switch (menuIndex) {
                        case 0:
                            newGame = true;
                            titleCharIndex = 0;
                            loadProgress = 9;
                            switchMode(sceneLoading);
                            break;
                        case 1:
                            saveSlot = 1;
                            switchMode(sceneSlots);
                            break;
                        case 2:
                            if (soundLevel == 0) {
                                // Option 2 flips soundLevel between 0 and 80.
                                soundLevel = 80;
                            } else {
                                soundLevel = 0;
                            }
                            break;
                        case 3:
                            scrollLines = aboutHelpLines[1];
                            iScrollOffset = 50;
                            switchMode(sceneHelp);
                            break;
                        case 4:
                            scrollLines = aboutHelpLines[0];
                            iScrollOffset = 50;
                            switchMode(sceneAbout);
                            break;
                        case 5:
                            saveSettings();
                            screenState = sceneExit;
                            break;
                    }
                    break;
                case -4:
                case KEY_NUM6:
                    // Left and right wrap within the row: from 2, one step right goes to 0.
                    menuIndex = menuIndex + 1 > menuIndex / 3 * 3 + 2 ? menuIndex / 3 * 3 : menuIndex + 1;
                    break;
                case -3:
                case KEY_NUM4:
                    menuIndex = menuIndex - 1 < menuIndex / 3 * 3 ? menuIndex / 3 * 3 + 2 : menuIndex - 1;
                    break;
            }
        } else {
            // Before the menu animation is done, only KEY_NUM5 or -5 does anything.
            if (keyCode == KEY_NUM5 || keyCode == -5) {
                switchMode(sceneTitle);
            }
        }
    }


  void handleMenuKey(int keyCode)
  {
    // input is ignored unless the integrity key matches the shared table
    if (guardKey2 != SplashCanvas.table[2])
      return;
    // The in-game menu is a 3 by 3 grid: 0 stats, 1 items, 2 quests, 3 save, 4 load, 5 sound, 6
    // help, 7 about, 8 exit. Game over leaves only 4 to 8 working.
    switch (keyCode)
    {
    // Back returns to the screen that opened the menu, unless the game is over.
    case -7:
      if (!gameOver)
        switchMode(previousScene);
      break;
    case -6:
    case -5:
    case KEY_NUM5:
      switch (menuIndex)
      {
      case 0:
        if (gameOver)
        {
          addTip("游戏失败，请选择读档重新开始游戏。更多免费游戏请登陆wap.xinghe.example");
          break;
        }
        activeColumn = 0;
        if (mode == 0)
        {
          mainPlayer = player;
          resetStatPoints();
          switchMode(sceneStatPoints);
        }
        else
        {
          switchMode(sceneHeroSelect);
        }
        break;
      case 1:
        if (gameOver)
        {
          addTip("游戏失败，请选择读档重新开始游戏。更多免费游戏请登陆wap.xinghe.example");
          break;
        }
        menuChoice = 0;
        switchMode(sceneItemMenu);
        break;
      case 2:
        if (gameOver)
        {
          addTip("游戏失败，请选择读档重新开始游戏。更多免费游戏请登陆wap.xinghe.example");
          break;
        }
        menuReturnScreen = screenState;
        switchMode(sceneQuest);
        break;
      case 3:
        if (gameOver)
        {
          addTip("游戏失败，请选择读档重新开始游戏。更多免费游戏请登陆wap.xinghe.example");
          break;
        }
        saveSlot = 1;
        switchMode(sceneSlots);
        break;
      // Load starts the slot screen at slot 0, the new-game box.
      case 4:
        saveSlot = 0;
        switchMode(sceneSlots);
        break;
      case 5:
        if (soundLevel == 0)
        {
          soundLevel = 80;
          break;
        }
        soundLevel = 0;
        break;
      case 6:
        scrollLines = aboutHelpLines[1];
        iScrollOffset = 50;
        switchMode(sceneHelp);
        break;
      case 7:
        scrollLines = aboutHelpLines[0];
        iScrollOffset = 50;
        switchMode(sceneAbout);
        break;
      case 8:
        saveSettings();
        screenState = sceneExit;
        break;
      }
      break;
    case -4:
    case KEY_NUM6:
      menuIndex = (menuIndex + 1 > menuIndex / 3 * 3 + 2 ? menuIndex / 3 * 3 : menuIndex + 1);
      break;
    case -3:
    case KEY_NUM4:
      menuIndex = (menuIndex - 1 < menuIndex / 3 * 3 ? menuIndex / 3 * 3 + 2 : menuIndex - 1);
      break;
    case -2:
    case KEY_NUM8:
      // Up and down wrap within the column: from 7, one step down goes to 1.
      menuIndex = (menuIndex + 3 > 8 ? menuIndex - 6 : menuIndex + 3);
      break;
    case -1:
    case KEY_NUM2:
      menuIndex = (menuIndex - 3 < 0 ? menuIndex + 6 : menuIndex - 3);
    }
  }

  void handleActionKey(int keyCode)
  {
    if (checkKey6 != SplashCanvas.table[6])
      return;
    // Slot screen: in load mode (menuIndex 4) the cursor covers slots 0 to 3, otherwise 1 to 3.
    switch (keyCode)
    {
    case -7:
    case -11:
      switchMode(sceneTitle);
      break;
    case -1:
    case KEY_NUM2:
      if (menuIndex == 4)
        saveSlot = (saveSlot - 1 < 0 ? saveSlotCount - 1 : saveSlot - 1);
      else
        saveSlot = (saveSlot - 1 < 1 ? saveSlotCount - 1 : saveSlot - 1);
      break;
    case -2:
    case KEY_NUM8:
      if (menuIndex == 4)
        saveSlot = (saveSlot + 1 > saveSlotCount - 1 ? 0 : saveSlot + 1);
      else
        saveSlot = (saveSlot + 1 > saveSlotCount - 1 ? 1 : saveSlot + 1);
      break;
    case -6:
    case -5:
    case KEY_NUM5:
      // Slot 0 starts a new game. In save mode, after the first load, the slot is written.
      // Otherwise a used slot is loaded.
      if (saveSlot == 0)
      {
        newGame = true;
        titleCharIndex = 0;
        loadProgress = 9;
        switchMode(sceneLoading);
      }
      else if ((menuIndex != 4) && (!beforeFirstLoad))
      {
        saveGame();
        switchMode(previousScene);
        addTip("保存成功(星河分享)...");
      }
      else if (slotLabels[saveSlot * 2] != "")
      {
        newGame = true;
        loadPending = true;
        titleCharIndex = 0;
        loadProgress = 9;
        // A header whose first int is 0 is loaded as a new game.
        saveData = MainMIDlet.readIntArray(MainMIDlet.loadRecord("GCJZNLS" + saveSlot), 2);
        if (saveData[0] == 0)
          loadPending = false;
        switchMode(sceneLoading);
      }
    }
  }

  void handleDirectionKey(int keyCode)
  {
    if (checkKey6 != SplashCanvas.table[6])
      return;
    // About/help: held keys scroll 8 pixels per frame, and back returns to the title.
    if ((keyCode == -7) || (keyCode == -11))
      switchMode(sceneTitle);
    else if ((keyCode == -2) || (keyCode == KEY_NUM8))
      scrollSpeed = -8;
    else if ((keyCode == -1) || (keyCode == KEY_NUM2))
      scrollSpeed = 8;
  }

  void handleGameKey(int keyCode)
  {
    if (checkKey7 != SplashCanvas.table[7])
      return;
    if (firstLoad)
    {
      // the confirm key reveals the whole text at once
      if ((keyCode == -5) || (keyCode == KEY_NUM5))
        titleCharIndex = currentMapTitle.length();
      return;
    }
    if ((animTick < 2) || (gameOver))
      return;
    // While the scrolling text is shown, keys set its speed or skip it. Row 128 goes to the slot
    // screen; other rows apply their destination from columns 8 to 11 and load it.
    if (scriptRunning)
    {
      if (hasSelection)
        return;
      if ((keyCode == -2) || (keyCode == KEY_NUM8))
        scrollSpeed = -3;
      else if ((keyCode == -1) || (keyCode == KEY_NUM2))
        scrollSpeed = 6;
      else if ((keyCode == -6) || (keyCode == -5) || (keyCode == KEY_NUM5))
      {
        if (scriptRow == 128)
        {
          saveSlot = 0;
          menuIndex = 4;
          switchMode(sceneSlots);
        }
        else
        {
          entryDir = actionScript[scriptRow][11];
          entryX = actionScript[scriptRow][9];
          entryY = actionScript[scriptRow][10];
          pendingMap = actionScript[scriptRow][8];
          actionType = 0;
          finishAction();
          switchMode(sceneMap);
        }
      }
      return;
    }
    // Outside scripts, -7 opens the quest view and -6 or -11 the menu; other keys move the player
    // once the camera has settled.
    if (keyCode == -7)
    {
      menuReturnScreen = screenState;
      switchMode(sceneQuest);
    }
    else if (((keyCode == -6) || (keyCode == -11)) && (!gameOver) && (!scriptRunning))
    {
      previousScene = screenState;
      menuIndex = 0;
      mapNames = GameStrings.locationNames;
      aboutLines = GameStrings.aboutText;
      switchMode(sceneTitle);
    }
    // the player only moves once the view has caught up
    if ((cameraX != targetX) || (cameraY != targetY))
      return;
    player.requestAction(keyCode);
  }

  void advanceText(int keyCode)
  {
    if (bagKey != SplashCanvas.table[0])
      return;
    int linesPerPage = 2;
    if ((keyCode == -5) || (keyCode == KEY_NUM5) || (keyCode == -2) || (keyCode == KEY_NUM8))
    {
      // When the page is fully typed, the next two lines load, or the next block, or the dialog
      // ends. Otherwise the page is shown in full at once.
      if ((lineIndex == dialogText.length - 1) && (charIndex == dialogText[lineIndex].length()))
      {
        textPage += linesPerPage;
        charIndex = 0;
        lineIndex = 0;
        if (textPage >= dialogPages[dialogIndex].length)
        {
          dialogIndex += 1;
          // End of the last block: the counters reset, a running script finishes and the map
          // resumes.
          if (dialogIndex == dialogPages.length)
          {
            dialogIndex -= 1;
            textPage -= linesPerPage;
            dialogIndex = 0;
            textPage = 0;
            if (scriptRunning)
              finishAction();
            screenState = sceneMap;
            return;
          }
          textPage = 0;
        }
        dialogText = new String[dialogPages[dialogIndex].length - textPage > linesPerPage ? linesPerPage : dialogPages[dialogIndex].length - textPage];
        for (int j = 0; j < dialogText.length; j++)
          dialogText[j] = dialogPages[dialogIndex][textPage + j];
      }
      else
      {
        lineIndex = (dialogText.length - 1);
        charIndex = dialogText[lineIndex].length();
      }
    }
  }

  void handleBattleKey(int keyCode)
  {
    if (battleGate != SplashCanvas.table[5])
      return;
    // Back cancels the innermost choice first: the item, then the attack target, then the skill
    // target, then the skill menu.
    if ((keyCode == -7) || (keyCode == -11))
      if (selectedItem != -1)
        selectedItem = -1;
      else if (battleCommand == 3)
        battleCommand = 0;
      else if (battleCommand == 4)
      {
        if (isPickingTarget)
          isPickingTarget = false;
        else
          battleCommand = 0;
      }
    int k;
    // Other keys act only while the wheel shows a command, sequences 3 to 6, during a hero's turn.
    if ((fightActive) && (interfaceSprite.sequenceIndex > 2) && (interfaceSprite.sequenceIndex < 7))
    {
      if (battleCommand == 3)
      {
        // Left or up steps back to the previous foe with hp above 0.
        if ((keyCode == -3) || (keyCode == KEY_NUM4) || (keyCode == -1) || (keyCode == KEY_NUM2))
        {
          do
          {
            targetIndex = (targetIndex - 1 < 0 ? foes.length - 1 : targetIndex - 1);
          }
          while (foes[targetIndex].hp <= 0);
        }
        else if ((keyCode == -4) || (keyCode == KEY_NUM6) || (keyCode == -2) || (keyCode == KEY_NUM8))
        {
          targetIndex = (targetIndex + 1 == foes.length ? 0 : targetIndex + 1);
        }
        else if ((keyCode == -5) || (keyCode == KEY_NUM5))
          interfaceSprite.setSequence(7);
      }
      else if (battleCommand == 4)
      {
        if (isPickingTarget)
        {
          if ((keyCode == -3) || (keyCode == KEY_NUM4) || (keyCode == -1) || (keyCode == KEY_NUM2))
          {
            // selectionIndex flips with each step as well.
            selectionIndex = (selectionIndex == 0 ? 1 : 0);
            do
            {
              targetIndex = (targetIndex - 1 < 0 ? foes.length - 1 : targetIndex - 1);
            }
            while (foes[targetIndex].hp <= 0);
          }
          else if ((keyCode == -4) || (keyCode == KEY_NUM6) || (keyCode == -2) || (keyCode == KEY_NUM8))
          {
            selectionIndex = (selectionIndex == 0 ? 1 : 0);
            do
            {
              targetIndex = (targetIndex + 1 == foes.length ? 0 : targetIndex + 1);
            }
            while (foes[targetIndex].hp <= 0);
          }
          else if ((keyCode == -5) || (keyCode == KEY_NUM5))
          {
            if (mode == 0)
              selectionIndex = 0;
            interfaceSprite.setSequence(7);
          }
        }
        else if ((keyCode == -1) || (keyCode == KEY_NUM2))
        {
          // The skill cursor wraps within the menu rows, and each move rebuilds the help line and
          // restarts the marquee at the right.
          skillCursor = (skillCursor - 1 < 0 ? skillMenuRows[activeFighter] - 1 : skillCursor - 1);
          if (skillCursor < skillMenuRows[activeFighter] - 1)
          {
            Fighter caster = heroFighter;
            if (activeFighter == 1)
              caster = partnerFighter;
            // The shown damage grows with innerPower. With a base of 40, an innerPower of 20 and a second value
            // of 10, it is 40 + 6 + 40*20*10/1000 = 54, with integer division at each step.
            skillHelpTexts[activeFighter][skillCursor] = (skillHelp[activeFighter][skillCursor] + (skillTables[activeFighter][skillCursor][1] + caster.innerPower * 3 / 10 + skillTables[activeFighter][skillCursor][1] * caster.innerPower * (caster.innerPower - skillTables[activeFighter][skillCursor][0]) / 1000) + "点血。");
          }
          popupX = screenWidth - 50;
          maxWidth = font.stringWidth(skillHelpTexts[activeFighter][skillCursor]);
        }
        else if ((keyCode == -2) || (keyCode == KEY_NUM8))
        {
          skillCursor = (skillCursor + 1 == skillMenuRows[activeFighter] ? 0 : skillCursor + 1);
          if (skillCursor < skillMenuRows[activeFighter] - 1)
          {
            Fighter caster = heroFighter;
            if (activeFighter == 1)
              caster = partnerFighter;
            skillHelpTexts[activeFighter][skillCursor] = (skillHelp[activeFighter][skillCursor] + (skillTables[activeFighter][skillCursor][1] + caster.innerPower * 3 / 10 + skillTables[activeFighter][skillCursor][1] * caster.innerPower * (caster.innerPower - skillTables[activeFighter][skillCursor][0]) / 1000) + "点血。");
          }
          popupX = screenWidth - 50;
          maxWidth = font.stringWidth(skillHelpTexts[activeFighter][skillCursor]);
        }
        else if ((keyCode == -5) || (keyCode == KEY_NUM5))
        {
          // the last entry of the skill list backs out of it
          if (skillCursor == skillMenuRows[activeFighter] - 1)
            battleCommand = -1;
          else
          {
            isPickingTarget = true;
            selectionIndex = 0;
            // Only a fighter whose actionGauge is 2000 pays mp for a skill. The cost sits in column 2
            // of skillTables.
            if (heroFighter.actionGauge == 2000)
            {
              if (heroFighter.mp < skillTables[0][skillCursor][2])
              {
                isPickingTarget = false;
                addTip("内力不足");
                actionDelay = 4;
              }
              else
              {
                k = 0;
                for (int i1 = foes.length - 1; i1 >= 0; i1--)
                  if (foes[i1].hp > 0)
                  {
                    targetIndex = i1;
                    k++;
                  }
                if (k == 1)
                {
                  isPickingTarget = false;
                  interfaceSprite.setSequence(7);
                }
              }
            }
            else if ((mode != 0) && (partnerFighter.actionGauge == 2000))
            {
              if (partnerFighter.mp < skillTables[1][skillCursor][2])
              {
                isPickingTarget = false;
                addTip("内力不足");
                actionDelay = 4;
              }
              else
              {
                k = 0;
                for (int i1 = foes.length - 1; i1 >= 0; i1--)
                  if (foes[i1].hp > 0)
                  {
                    targetIndex = i1;
                    k++;
                  }
                if (k == 1)
                {
                  isPickingTarget = false;
                  interfaceSprite.setSequence(7);
                }
              }
            }
          }
        }
      }
      else if (selectedItem != -1)
      {
        if ((keyCode == -3) || (keyCode == KEY_NUM4) || (keyCode == -1) || (keyCode == KEY_NUM2))
        {
          // Item target: the solo mode forces the hero, a fallen partner is skipped unless the
          // subtype is 2, and a fallen hero sends the item to the partner.
          selectionIndex = (selectionIndex == 0 ? 1 : 0);
          if (mode == 0)
            selectionIndex = 0;
          else if ((partnerFighter.hp <= 0) && (itemData[selectedItem][7] != 2))
            selectionIndex = 0;
          if ((heroFighter.hp <= 0) && (itemData[selectedItem][7] != 2))
            selectionIndex = 1;
        }
        else if ((keyCode == -4) || (keyCode == KEY_NUM6) || (keyCode == -2) || (keyCode == KEY_NUM8))
        {
          selectionIndex = (selectionIndex == 0 ? 1 : 0);
          if (mode == 0)
            selectionIndex = 0;
          else if ((partnerFighter.hp <= 0) && (itemData[selectedItem][7] != 2))
            selectionIndex = 0;
          if ((heroFighter.hp <= 0) && (itemData[selectedItem][7] != 2))
            selectionIndex = 1;
        }
        else if ((keyCode == -5) || (keyCode == KEY_NUM5))
        {
          if (mode == 0)
            selectionIndex = 0;
          else if ((partnerFighter.hp <= 0) && (itemData[selectedItem][7] != 2))
            selectionIndex = 0;
          if ((heroFighter.hp <= 0) && (itemData[selectedItem][7] != 2))
            selectionIndex = 1;
          // k keeps the target's hp from before use, so that a revive can reset a fallen fighter's
          // frame.
          k = heroFighter.hp;
          if (selectionIndex == 1)
            k = partnerFighter.hp;
          useItem(selectedItem, 0, selectionIndex);
          // a reviving item brings a fallen fighter back to its first frame
          if (itemData[selectedItem][7] == 2)
            if (selectionIndex == 0)
            {
              if (k <= 0)
                heroFighter.setFrame(0);
            }
            else if (k <= 0)
              partnerFighter.setFrame(0);
          selectedItem = -1;
          interfaceSprite.setSequence(7);
        }
      }
      else
      {
        // Left and right cycle the four commands 3 to 6, with wraparound.
        if ((keyCode == -3) || (keyCode == KEY_NUM4))
        {
          if (interfaceSprite.sequenceIndex == 3)
            interfaceSprite.setSequence(6);
          else
            interfaceSprite.setSequence(interfaceSprite.sequenceIndex - 1);
        }
        else if ((keyCode == -4) || (keyCode == KEY_NUM6))
        {
          if (interfaceSprite.sequenceIndex == 6)
            interfaceSprite.setSequence(3);
          else
            interfaceSprite.setSequence(interfaceSprite.sequenceIndex + 1);
        }
        else if ((keyCode == -5) || (keyCode == KEY_NUM5))
        {
          battleCommand = interfaceSprite.sequenceIndex;
          isPickingTarget = false;
          skillCursor = 0;
          // Attack: with one foe alive, the target is set and command 30 runs at once.
          if (interfaceSprite.sequenceIndex == 3)
          {
            k = 0;
            for (int i1 = foes.length - 1; i1 >= 0; i1--)
              if (foes[i1].hp > 0)
              {
                targetIndex = i1;
                k++;
              }
            if (k == 1)
            {
              interfaceSprite.setSequence(7);
              battleCommand = 30;
              return;
            }
          }
          else if (interfaceSprite.sequenceIndex == 4)
          {
            // Skill: the menu opens only when the hero knows at least one skill.
            if (skillMenuRows[activeFighter] < 2)
            {
              addTip("目前无招式");
              actionDelay = 4;
              battleCommand = -1;
            }
            else
            {
              if (skillCursor < skillMenuRows[activeFighter] - 1)
              {
                Fighter caster = heroFighter;
                if (activeFighter == 1)
                  caster = partnerFighter;
                skillHelpTexts[activeFighter][skillCursor] = (skillHelp[activeFighter][skillCursor] + (skillTables[activeFighter][skillCursor][1] + caster.innerPower * 3 / 10 + skillTables[activeFighter][skillCursor][1] * caster.innerPower * (caster.innerPower - skillTables[activeFighter][skillCursor][0]) / 1000) + "点血。");
              }
              popupX = screenWidth - 50;
              maxWidth = font.stringWidth(skillHelpTexts[activeFighter][skillCursor]);
            }
          }
          else if (interfaceSprite.sequenceIndex == 5)
          {
            // Item: the medicine screen opens with a living default target.
            if (mode == 0)
              selectionIndex = 0;
            else if (partnerFighter.hp <= 0)
              selectionIndex = 0;
            if (heroFighter.hp <= 0)
              selectionIndex = 1;
            bagCursor = 0;
            returnState = screenState;
            switchMode(sceneMedicine);
          }
          else if (interfaceSprite.sequenceIndex == 6)
          {
            // escape succeeds half of the time, never against a partner of type 2
            int roll = random.nextInt() >>> 1;
            if ((roll % 2 == 0) || (player.opponent.kind == 2))
            {
              addTip("逃跑失败");
              interfaceSprite.setSequence(7);
              actionDelay = 4;
            }
            else
            {
              switchMode(sceneMap);
            }
          }
        }
      }
    }
  }

  void handleStatKey(int keyCode)
  {
    if (checkKey6 != SplashCanvas.table[6])
      return;
    switch (keyCode)
    {
    case -3:
    case KEY_NUM4:
      // statPoints[0..3] are the points given out and statPoints[4] is the unspent pool. Moving a
      // point keeps the total the same.
      if (statPoints[statCursor] > 0)
      {
        statPoints[statCursor] -= 1;
        statPoints[4] += 1;
      }
      moveState = 4;
      break;
    case -4:
    case KEY_NUM6:
      if (statPoints[4] > 0)
      {
        statPoints[statCursor] += 1;
        statPoints[4] -= 1;
      }
      moveState = 6;
      break;
    case -1:
    case KEY_NUM2:
      statCursor = (statCursor - 1 == -1 ? 3 : statCursor - 1);
      break;
    case -2:
    case KEY_NUM8:
      statCursor = (statCursor + 1 == 4 ? 0 : statCursor + 1);
      break;
    case -7:
    case -11:
      // Back commits the allotted points to the chosen hero and the rest of the pool to
      // freePoints.
      attackPoints[activeColumn] += statPoints[0];
      agilityPoints[activeColumn] += statPoints[1];
      constitutionPoints[activeColumn] += statPoints[2];
      innerPowerPoints[activeColumn] += statPoints[3];
      freePoints[activeColumn] = statPoints[4];
      // After battle, the hero's level-up is handled first, then the partner's, then play returns
      // to the map.
      if (previousState == sceneBattle)
      {
        if (heroLevelUp != 0)
        {
          player.computeStats(player.level);
          heroLevelUp = 0;
          if (partnerLevelUp == 0)
          {
            switchMode(sceneMap);
          }
          else
          {
            mainPlayer = partnerActor;
            activeColumn = 1;
            resetStatPoints();
            switchMode(sceneStatPoints);
            previousState = sceneBattle;
          }
        }
        else
        {
          partnerActor.computeStats(partnerActor.level);
          partnerLevelUp = 0;
          switchMode(sceneMap);
        }
      }
      else
      {
        recalcActor(mainPlayer);
        if (mode == 0)
          switchMode(sceneTitle);
        else
          switchMode(sceneHeroSelect);
      }
    }
  }

  void handleInventoryKey(int keyCode)
  {
    if (actionKey != SplashCanvas.table[1])
      return;
    // the grid is 7 cells wide; the first 21 cells are fixed, items follow and scroll
    switch (keyCode)
    {
    case -1:
    case KEY_NUM2:
      // In the buy grid, moving up stops at row 0.
      if (shopCursor / 7 < 3)
        shopCursor = (shopCursor - 7 < 0 ? shopCursor : shopCursor - 7);
      else if ((bagItems != null) && (bagItems[0] != null) && (bagItems[0].length > 0))
      {
        if (shopBagScroll == 0)
          shopCursor = (shopCursor - 7 < 0 ? shopCursor : shopCursor - 7);
        else
        {
          // In the bag, moving up from the top visible row scrolls back one row.
          if (shopCursor / 7 - 3 == -shopBagScroll)
            shopBagScroll += 1;
          shopCursor -= 7;
        }
      }
      break;
    case -2:
    case KEY_NUM8:
      if (shopCursor / 7 > 2)
      {
        if ((bagItems != null) && (bagItems[0] != null) && (bagItems[0].length > 0))
        {
          int oldCursor = shopCursor;
          int itemRow = shopCursor / 7 - 3;
          int oldScroll = shopBagScroll;
          // shopBagScroll is zero or negative and tracks how many item rows have scrolled off the
          // top; it changes only when the cursor crosses the bottom edge of the visible item rows.
          if (itemRow == -shopBagScroll + 3 - 1)
            shopBagScroll -= 1;
          shopCursor += 7;
          // The upper bound is 21 fixed cells plus the item count rounded up to a full row of 7;
          // with 9 items that is 21 + 14 = 35, so shopCursor stays below 35.
          if (shopCursor >= (bagItems[0].length + 7 - 1) / 7 * 7 + 3 * 7)
          {
            // A step past the last item row restores both shopCursor and shopBagScroll, so a
            // refused move leaves the scroll state exactly as it was.
            shopCursor = oldCursor;
            shopBagScroll = oldScroll;
          }
        }
      }
      else
      {
        shopCursor += 7;
        // With an empty bag, the cursor cannot leave the buy grid.
        if (((bagItems == null) || (bagItems[0] == null) || (bagItems[0].length <= 0)) && (shopCursor >= 21))
          shopCursor -= 7;
      }
      break;
    case -3:
    case KEY_NUM4:
      if (shopCursor / 7 < 3)
        shopCursor = (shopCursor - 1 < 0 ? shopCursor : shopCursor - 1);
      else if ((bagItems != null) && (bagItems[0] != null) && (bagItems[0].length > 0))
      {
        if (shopBagScroll == 0)
          shopCursor = (shopCursor - 1 < 0 ? shopCursor : shopCursor - 1);
        else
        {
          if ((shopCursor / 7 - 3 == -shopBagScroll) && (shopCursor % 7 == 0))
            shopBagScroll += 1;
          shopCursor -= 1;
        }
      }
      break;
    case -4:
    case KEY_NUM6:
      if (shopCursor / 7 > 2)
      {
        if ((bagItems != null) && (bagItems[0] != null) && (bagItems[0].length > 0))
        {
          int oldCursor = shopCursor;
          int itemRow = shopCursor / 7 - 3;
          int oldScroll = shopBagScroll;
          if ((itemRow == -shopBagScroll + 3 - 1) && (shopCursor % 7 == 6))
            shopBagScroll -= 1;
          shopCursor += 1;
          if (shopCursor >= (bagItems[0].length + 7 - 1) / 7 * 7 + 3 * 7)
          {
            shopCursor = oldCursor;
            shopBagScroll = oldScroll;
          }
        }
      }
      else
      {
        shopCursor += 1;
        if (((bagItems == null) || (bagItems[0] == null) || (bagItems[0].length <= 0)) && (shopCursor >= 21))
          shopCursor -= 1;
      }
      break;
    case -5:
    case KEY_NUM5:
    case -6:
      if (shopCursor < 21)
      {
        // A fixed cell past the end of shopStock has nothing to add, so confirming it does nothing.
        if (shopCursor < shopStock.length)
          addItem(shopStock[shopCursor], 1);
      }
      else if ((bagItems != null) && (bagItems[0] != null) && (bagItems[0].length > 0))
        if (shopCursor - 21 < bagItems[0].length)
        {
          int oldCount = bagItems[0].length;
          useItem(bagItems[0][shopCursor - 21], 1, 0);
          if ((bagItems != null) && (bagItems[0] != null) && (bagItems[0].length > 0))
          {
            // After the last unit of an item is sold, the cursor is pulled back inside the bag,
            // and one row of scroll is given back when the row count drops.
            if (bagItems[0].length < oldCount)
            {
              if (shopCursor >= bagItems[0].length + 3 * 7)
                shopCursor = (bagItems[0].length + 3 * 7 - 1);
              if ((shopBagScroll < 0) && ((oldCount + 7 - 1) / 7 != (bagItems[0].length + 7 - 1) / 7))
                shopBagScroll += 1;
            }
          }
          else
            shopCursor = 0;
        }
      break;
    case -7:
    case -11:
      switchMode(sceneMap);
    }
  }


    void keyEquipMenu(int key) {
        if (checkKey6 != SplashCanvas.table[6]) {
            return;
        }
        switch (key) {
            case -11:
            case -7:
                // Back returns to the item menu in the solo mode, and to the hero tab otherwise.
                if (this.mode == 0) {
                    switchMode(sceneItemMenu);
                    break;
                }
                switchMode(sceneHeroSelect);
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                // Equipping needs a non-empty list. The cursor indexes
                // categoryIndices[activeColumn], which maps list rows to bag columns.
                if (itemCounts[activeColumn] > 0) {
                    int oldCount = itemCounts[activeColumn];
                    short itemId = bagItems[0][categoryIndices[activeColumn][listCursor]];
                    // Equipping needs the level in item column 9; an item that is already worn
                    // gives a tip instead.
                    if (mainPlayer.level >= itemData[itemId][9]) {
                        int alreadyEquipped = 0;
                        if (itemData[itemId][0] == 2) {
                            if (itemId == headgearIds[activeColumn]) {
                                alreadyEquipped = 1;
                            }
                        } else if (itemData[itemId][0] == 3) {
                            if (itemId == armorIds[activeColumn]) {
                                alreadyEquipped = 1;
                            }
                        } else if (itemData[itemId][0] == 4) {
                            if (itemId == bracerIds[activeColumn]) {
                                alreadyEquipped = 1;
                            }
                        } else if (itemData[itemId][0] == 5) {
                            if (itemId == bootIds[activeColumn]) {
                                alreadyEquipped = 1;
                            }
                        } else if (itemId == weaponIds[activeColumn]) {
                            alreadyEquipped = 1;
                        }
                        if (alreadyEquipped != 0) {
                            addTip("\u4e0e\u76ee\u524d\u88c5\u5907\u76f8\u540c");
                            break;
                        }
                        useItem(itemId, 0, activeColumn);
                        // keep the cursor inside the shortened list
                        if (itemCounts[activeColumn] > 0 && itemCounts[activeColumn] < oldCount) {
                            if (listCursor >= itemCounts[activeColumn]) {
                                listCursor = itemCounts[activeColumn] - 1;
                                if (listScroll < 0) {
                                    listScroll++;
                                }
                            } else if (listScroll < 0 && -listScroll + visibleItems > itemCounts[activeColumn]) {
                                listScroll++;
                            }
                        }
                        // the stats and the worn items are on the static layer
                        drawBackpack(backBuffer, true);
                        addTip("<" + itemNames[itemId] + ">\u88c5\u5907\u6210\u529f");
                        break;
                    }
                    addTip("\u5347\u81f3" + itemData[itemId][9] + "\u7ea7\u624d\u53ef\u88c5\u5907");
                }
                break;
            case -4:
            case KEY_NUM6:
                if (itemCounts[activeColumn] > 0 && listCursor + 1 < itemCounts[activeColumn]) {
                    // The cursor is on the last visible row, -listScroll + visibleItems - 1, so the
                    // window shifts one row down first.
                    if (listCursor == -listScroll + visibleItems - 1) {
                        listScroll--;
                    }
                    listCursor++;
                }
                break;
            case -3:
            case KEY_NUM4:
                // Moving left past the first visible candidate scrolls the strip back one.
                if (itemCounts[activeColumn] > 0 && listCursor > 0) {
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


    void keyBagMenu(int key) {
        if (actionKey != SplashCanvas.table[1]) {
            return;
        }
        switch (key) {
            case -11:
            case -7:
                // When opened from battle, back and confirm both return to it, carrying the
                // medicine under the cursor or -1.
                if (returnState == sceneBattle) {
                    if (bagCursor < medicineCount) {
                        selectedItem = bagItems[0][categoryIndices[2][bagCursor]];
                        selectionIndex = 0;
                        if (mode == 0) {
                            selectionIndex = 0;
                        } else if (partnerFighter.hp <= 0 && itemData[selectedItem][7] != 2) {
                            selectionIndex = 0;
                        }
                        if (heroFighter.hp <= 0 && itemData[selectedItem][7] != 2) {
                            selectionIndex = 1;
                        }
                    } else {
                        // -1 tells state 8 that no item was chosen: the cursor is not on a medicine.
                        selectedItem = -1;
                    }
                    switchMode(sceneBattle);
                    break;
                }
                if (choosingTarget) {
                    choosingTarget = false;
                    break;
                }
                switchMode(sceneItemMenu);
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                if (returnState == sceneBattle) {
                    if (bagCursor < medicineCount) {
                        selectedItem = bagItems[0][categoryIndices[2][bagCursor]];
                        selectionIndex = 0;
                        if (mode == 0) {
                            selectionIndex = 0;
                        } else if (partnerFighter.hp <= 0 && itemData[selectedItem][7] != 2) {
                            selectionIndex = 0;
                        }
                        if (heroFighter.hp <= 0 && itemData[selectedItem][7] != 2) {
                            selectionIndex = 1;
                        }
                    } else {
                        selectedItem = -1;
                    }
                    switchMode(sceneBattle);
                    break;
                }
                // Outside battle in the two-hero mode, the first confirm opens the hero picker and
                // the second uses the medicine.
                if (bagCursor < medicineCount) {
                    if (!choosingTarget && mode != 0) {
                        choosingTarget = true;
                        useTarget = 0;
                        break;
                    }
                    choosingTarget = false;
                    if (mode == 0) {
                        useTarget = 0;
                    }
                    useItem(bagItems[0][categoryIndices[2][bagCursor]], 0, useTarget);
                }
                break;
            case -4:
            case KEY_NUM6:
                if (choosingTarget) {
                    if (mode == 1) {
                        useTarget = useTarget == 0 ? 1 : 0;
                        break;
                    }
                    useTarget = 0;
                    break;
                }
                // The cursor stays within 0 to 44 and moves 9 per row.
                bagCursor = bagCursor + 1 > 44 ? bagCursor : bagCursor + 1;
                break;
            case -3:
            case KEY_NUM4:
                if (choosingTarget) {
                    if (mode == 1) {
                        useTarget = useTarget == 0 ? 1 : 0;
                        break;
                    }
                    useTarget = 0;
                    break;
                }
                bagCursor = bagCursor - 1 < 0 ? bagCursor : bagCursor - 1;
                break;
            case -2:
            case KEY_NUM8:
                if (!choosingTarget) {
                    bagCursor = bagCursor + 9 > 44 ? bagCursor : bagCursor + 9;
                }
                break;
            case -1:
            case KEY_NUM2:
                if (!choosingTarget) {
                    bagCursor = bagCursor - 9 < 0 ? bagCursor : bagCursor - 9;
                }
                break;
            default:
                break;
        }
    }


    void keyMenuChoice(int key) {
        if (checkKey6 != SplashCanvas.table[6]) {
            return;
        }
        switch (key) {
            case -11:
            case -7:
                switchMode(sceneTitle);
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                activeColumn = 0;
                // Equipment goes straight to the backpack in the solo mode and through the hero
                // tab otherwise; medicine records which screen opened it.
                if (menuChoice == 0) {
                    if (mode == 0) {
                        mainPlayer = player;
                        switchMode(sceneEquipment);
                        break;
                    }
                    switchMode(sceneHeroSelect);
                    break;
                }
                returnState = screenState;
                switchMode(sceneMedicine);
                break;
            case -4:
            case -3:
            case KEY_NUM4:
            case KEY_NUM6:
                menuChoice = menuChoice == 0 ? 1 : 0;
                break;
            default:
                break;
        }
    }


    /**
     * menuIndex 0 is the new-game choice and any other value is the in-game choice. Selecting
     * index 1 picks the partner only when mode is 1.
     */
    void keyCharacterSelect(int key) {
        if (actionKey != SplashCanvas.table[1]) {
            return;
        }
        switch (key) {
            case -11:
            case -7:
                if (menuIndex == 0) {
                    switchMode(sceneTitle);
                    break;
                }
                switchMode(sceneItemMenu);
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                if (mode == 1 && activeColumn == 1) {
                    mainPlayer = partnerActor;
                } else {
                    mainPlayer = player;
                }
                // From the menu's stats entry the stat screen opens; otherwise equipment or
                // medicine opens, according to menuChoice.
                if (menuIndex == 0) {
                    resetStatPoints();
                    switchMode(sceneStatPoints);
                    break;
                }
                if (menuChoice == 0) {
                    switchMode(sceneEquipment);
                    break;
                }
                returnState = screenState;
                switchMode(sceneMedicine);
                break;
            case -4:
            case -3:
            case KEY_NUM4:
            case KEY_NUM6:
                activeColumn = activeColumn == 0 ? 1 : 0;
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
                // Back returns to whichever screen opened the quest view.
                switchMode(menuReturnScreen);
                break;
            default:
                break;
        }
    }


    /**
     * Adds a quest and shows its text from mapLayer[6]. -1 means no quest. Ids are not checked
     * for duplicates, so a repeated id gets its own entry.
     */
    void addQuest(int questId) {
        if (checkKey7 != SplashCanvas.table[7]) {
            return;
        }
        if (questId == -1) {
            return;
        }
        addTip(storyTexts[mapLayer[6][questId]]);
        if (quests == null) {
            quests = new int[2][1];
            quests[0][0] = questId;
            quests[1][0] = 0;
        } else {
            // The new entry starts open (0), the default value of a new int array.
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
     * Marks every open entry with this id as done and grants mapLayer[4] as an item and
     * mapLayer[5] through useItem. A done entry never rewards again, but duplicate entries each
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
                    addItem(mapLayer[4][questId], 2);
                    // useItem in mode 2 only removes one unit of that item, when it is held.
                    useItem(mapLayer[5][questId], 2, 0);
                }
            }
            return;
        }
    }


    protected void keyReleased(int key) {
        if (battleGate != SplashCanvas.table[5]) {
            return;
        }
        // Only the release of the recorded key counts.
        if (key == lastKey) {
            releasePending = true;
        }
    }


    void releaseKey() {
        if (battleGate != SplashCanvas.table[5]) {
            return;
        }
        // Allows the next press to be dispatched.
        keyHandled = false;
        if (screenState != sceneAbout && screenState != sceneHelp) {
            // On the map a release stops the player and the scrolling text; on the stat screen it
            // clears the matching pressed arrow; in about/help it stops the scroll.
            if (screenState == sceneMap) {
                scrollSpeed = 0;
                if (!scriptRunning && !gameOver) {
                    player.endTurn();
                }
            } else if (screenState == sceneStatPoints) {
                if (lastKey != -3 && lastKey != KEY_NUM4) {
                    if ((lastKey == -4 || lastKey == KEY_NUM6) && moveState == 6) {
                        moveState = 0;
                    }
                } else if (moveState == 4) {
                    moveState = 0;
                }
            }
        } else {
            holdCounter = 0;
            scrollSpeed = 0;
        }
    }


    protected void hideNotify() {
        if (guardKey2 != SplashCanvas.table[2]) {
            return;
        }
        // Freezes updates, releases the held key and stops the music when the canvas is hidden.
        frozen = true;
        keyReleased(lastKey);
        stopSound();
    }


    // Draws a region of the image flipped or rotated, through Nokia's DirectGraphics when available.
    static final void drawTransformed(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width,
            int height, int transform) {
        if (checkKey6 != SplashCanvas.table[6]) {
            return;
        }
        graphics.setClip(0, 0, MainMIDlet.screenWidth, MainMIDlet.screenHeight);
        if (MainMIDlet.pixels16Mode) {
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            // DirectGraphics path: the clip is set to the destination area and the whole image is
            // drawn offset so that the source rectangle lands in it. Flipped and rotated cases
            // anchor the area at the corner that the transform maps to.
            if (transform == 0) {
                graphics.clipRect(x, y, width, height);
                directGraphics.drawImage(image, x - srcX, y - srcY, 0, 0);
            } else if (transform == 1) {
                graphics.clipRect(x, y - height, width, height);
                directGraphics.drawImage(image, x - srcX, y + srcY - image.getHeight(), 0, DirectGraphics.FLIP_VERTICAL);
            } else if (transform == 2) {
                graphics.clipRect(x - width, y, width, height);
                directGraphics.drawImage(image, x + srcX - image.getWidth(), y - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
            } else if (transform == 3) {
                graphics.clipRect(x - width, y - height, width, height);
                directGraphics.drawImage(image, x + srcX - image.getWidth(), y + srcY - image.getHeight(), 0, DirectGraphics.ROTATE_180);
            } else if (transform == 4) {
                graphics.clipRect(x, y, height, width);
                directGraphics.drawImage(image, x - srcY, y - srcX, 0, DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90);
            } else if (transform == 5) {
                graphics.clipRect(x - height, y, height, width);
                directGraphics.drawImage(image, x + srcY - image.getHeight(), y - srcX, 0, DirectGraphics.ROTATE_270);
            } else if (transform == 6) {
                graphics.clipRect(x, y - width, height, width);
                directGraphics.drawImage(image, x - srcY, y + srcX - image.getWidth(), 0, DirectGraphics.ROTATE_90);
            } else if (transform == 7) {
                graphics.clipRect(x - height, y - width, height, width);
                directGraphics.drawImage(image, x + srcY - image.getHeight(), y + srcX - image.getWidth(), 0, DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_270);
            }
            graphics.setClip(0, 0, MainMIDlet.screenWidth, MainMIDlet.screenHeight);
        } else {
            if (transform == 0) {
                MainMIDlet.drawImageClipped(graphics, image, x, y, srcX, srcY, width, height);
                return;
            }
            // MIDP path: transform goes to drawRegion as a Sprite constant (1 TRANS_MIRROR_ROT180,
            // 2 TRANS_MIRROR, 3 TRANS_ROT180, 4 TRANS_MIRROR_ROT270, 5 TRANS_ROT90, 6
            // TRANS_ROT270, 7 TRANS_MIRROR_ROT90). The anchor is chosen so the region covers the
            // same screen area as the DirectGraphics clip.
            int anchor = 0;
            if (transform == 1) {
                anchor = Graphics.BOTTOM | Graphics.LEFT;
            } else if (transform == 2) {
                anchor = Graphics.TOP | Graphics.RIGHT;
            } else if (transform == 3) {
                anchor = Graphics.BOTTOM | Graphics.RIGHT;
            } else if (transform == 4) {
                anchor = Graphics.TOP | Graphics.LEFT;
            } else if (transform == 5) {
                anchor = Graphics.TOP | Graphics.RIGHT;
            } else if (transform == 6) {
                anchor = Graphics.BOTTOM | Graphics.LEFT;
            } else if (transform == 7) {
                anchor = Graphics.BOTTOM | Graphics.RIGHT;
            }
            graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
        }
    }


    void saveGame() {
        if (fightGate != SplashCanvas.table[4]) {
            return;
        }
        // The record is built in an 800-int scratch array and then trimmed to its used length.
        int[] data = new int[800];
        data[1] = currentMap;
        long currentTimeMillis = System.currentTimeMillis();
        clockDate.setTime(currentTimeMillis);
        calendar.setTime(clockDate);
        // Calendar.MONTH is zero-based, so the month gets 1 added.
        data[2] = calendar.get(Calendar.YEAR);
        data[3] = calendar.get(Calendar.MONTH) + 1;
        data[4] = calendar.get(Calendar.DAY_OF_MONTH);
        // The counter rises with each save and appears in the slot title.
        saveCount++;
        data[5] = saveCount;
        // Mode is written at both index 6 and index 11; loadLevel reads 11.
        data[6] = mode;
        data[7] = player.level;
        data[8] = partnerActor.level;
        data[9] = silver;
        data[10] = chapter;
        data[11] = mode;
        data[12] = player.pixelX / 16;
        data[13] = player.pixelY / 16;
        data[14] = player.facing;
        data[15] = player.hp;
        data[16] = player.mp;
        data[17] = player.experience;
        data[18] = attackPoints[0];
        data[19] = agilityPoints[0];
        data[20] = constitutionPoints[0];
        data[21] = innerPowerPoints[0];
        data[22] = freePoints[0];
        data[23] = armorIds[0];
        data[24] = weaponIds[0];
        data[25] = bootIds[0];
        data[26] = partnerActor.pixelX / 16;
        data[27] = partnerActor.pixelY / 16;
        data[28] = partnerActor.facing;
        data[29] = partnerActor.hp;
        data[30] = partnerActor.mp;
        data[31] = partnerActor.experience;
        data[32] = attackPoints[1];
        data[33] = agilityPoints[1];
        data[34] = constitutionPoints[1];
        data[35] = innerPowerPoints[1];
        data[36] = freePoints[1];
        data[37] = armorIds[1];
        data[38] = weaponIds[1];
        data[39] = bootIds[1];
        data[40] = headgearIds[0];
        data[41] = bracerIds[0];
        data[42] = headgearIds[1];
        data[43] = bracerIds[1];
        data[44] = skillMenuRows[0];
        data[45] = skillMenuRows[1];
        // The variable part starts after index 45, mirroring savePos in loadLevel.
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
        // These loops assume actionScript, eventData and actors are non-null and never
        // change length between saves, since no count is stored.
        for (int index = 0; index < actionScript.length; index++) {
            pos++;
            data[pos] = actionScript[index][5];
        }
        for (int index = 0; index < eventData.length; index++) {
            pos++;
            data[pos] = eventData[index][1];
        }
        // Every actor except the last, the player, gets seven ints. The two flags are stored with
        // 0 meaning reverse path and 0 meaning removed, which is how loadLevel reads them.
        for (int index = 0; index < actors.length - 1; index++) {
            pos++;
            data[pos] = actors[index].hp;
            pos++;
            data[pos] = actors[index].pixelX / 16;
            pos++;
            data[pos] = actors[index].pixelY / 16;
            pos++;
            data[pos] = actors[index].actionType;
            pos++;
            data[pos] = actors[index].pathIndex;
            if (actors[index].reversePath) {
                pos++;
                data[pos] = 0;
            } else {
                pos++;
                data[pos] = 1;
            }
            if (actors[index].removed) {
                pos++;
                data[pos] = 0;
            } else {
                pos++;
                data[pos] = 1;
            }
        }
        pos++;
        // Index 0 holds the total length, which loadLevel reads first.
        data[0] = pos;
        saveData = new int[pos];
        for (int index = 0; index < pos; index++) {
            saveData[index] = data[index];
        }
        // Record names are GCJZNLS followed by the slot number.
        MainMIDlet.saveRecord(MainMIDlet.writeIntArray(saveData), "GCJZNLS" + saveSlot);
        slotLabels[saveSlot * 2] = "<\u5b58\u6863" + saveData[5] + ">" + mapNames[saveData[1]];
        clockDate.setTime(currentTimeMillis);
        calendar.setTime(clockDate);
        slotLabels[saveSlot * 2 + 1] = padTwoDigits(saveData[2]) + "/" + padTwoDigits(saveData[3]) + "/"
                + padTwoDigits(saveData[4]);
        // Also rewrites the base record so that the new saveCount persists.
        saveSettings();
    }


    void saveSettings() {
        if (actionKey != SplashCanvas.table[1]) {
            return;
        }
        // Base record layout: index 0 is the sound level and index 1 the save count.
        int[] settings = new int[2];
        settings[0] = soundLevel;
        settings[1] = saveCount;
        MainMIDlet.saveRecord(MainMIDlet.writeIntArray(settings), "GCJZNLS");
    }


    void updateMusic() {
        if (guardKey3 != SplashCanvas.table[3]) {
            return;
        }
        // Music plays only with sound on, once the splash has reached the menu, outside loading
        // and outside the opening text.
        if (soundLevel != 0 && screenState != sceneLoading && !loadingLevel && stageMenu && (screenState != sceneMap || !firstLoad)) {
            // During a fade between screens with different songs, nothing changes until the fade
            // ends.
            if (paused && songForState(screenState) != songForState(lastState)) {
                return;
            }
            int song = songForState(screenState);
            // A song change, or having no player at all, calls playSong.
            if (this.currentSong != song && song != -1 || midiPlayer == null) {
                playSong(song);
            }
            return;
        }
        // In every other case, any song held is stopped.
        if (this.currentSong != -1) {
            stopSound();
        }
    }


    void playSong(int song) {
        if (bagKey != SplashCanvas.table[0]) {
            return;
        }
        try {
            // A held song is stopped first, which also drops its player. A player left by
            // loadSong, with no song recorded, is started as it is.
            if (this.currentSong != -1) {
                stopSound();
            }
            if (midiPlayer == null) {
                midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/" + song + ".mid"),
                        "audio/midi");
                midiPlayer.realize();
                // Loops forever at volume 80.
                midiPlayer.setLoopCount(-1);
                ((VolumeControl) midiPlayer.getControl("VolumeControl")).setLevel(80);
            }
            midiPlayer.start();
            this.currentSong = song;
        } catch (Exception e1) {
            System.out.println("playSoundErro" + e1.toString());
        }
    }


    void loadSong(int song) {
        if (checkKey6 != SplashCanvas.table[6]) {
            return;
        }
        try {
            // Does nothing with sound off. Otherwise it prepares, without starting, a looping
            // player for the song's .mid resource.
            if (soundLevel == 0) {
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
            // Stops, closes and drops the player, and records that no song is held.
            if (midiPlayer != null) {
                midiPlayer.stop();
                midiPlayer.close();
                midiPlayer = null;
                currentSong = -1;
            }
        } catch (MediaException e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Songs: 0 or 2 for states 0 (only in the menu stage), 1, 3 and 4, chosen by beforeFirstLoad.
     * 3 for state 8, and for state 10 when it was opened from 8. 2 otherwise. This never returns -1.
     */
    int songForState(int gameState) {
        if (checkKey7 != SplashCanvas.table[7]) {
            return 0;
        }
        int song;
        if (gameState == sceneTitle && stageMenu) {
            if (beforeFirstLoad) {
                song = 0;
            } else {
                song = 2;
            }
        } else if (gameState != sceneSlots && gameState != sceneHelp && gameState != sceneAbout) {
            if (gameState == sceneBattle) {
                song = 3;
            } else if (gameState == sceneMedicine) {
                if (returnState == sceneBattle) {
                    song = 3;
                } else {
                    song = 2;
                }
            } else {
                song = 2;
            }
        } else if (beforeFirstLoad) {
            song = 0;
        } else {
            song = 2;
        }
        return song;
    }
}
