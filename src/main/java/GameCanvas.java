import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

class GameCanvas extends FullCanvas implements Runnable {
    int[] panelWidths = {170, 202, 150, 212, 190, 192};
    int[][] buttonOffsets = {{62, 86}, {47, 96, 85, 76}, {32, 96, 70, 96, 92, 76}};
    byte[][] tileMap;
    byte[][] tileLayer;
    int tileCount;
    static short[] pixels16;
    int[] pixelsRgb;
    short[] palette;
    short[][] paletteTable;
    int selectedSlot = -1;
    int selectedRow = -1;
    int selectedColumn = -1;
    AnimationPlayer cursorSprite;
    /**
     * Fade colours are white with rising alpha in the top byte, ending at opaque white (-1). The
     * index selects a fade level from clear to solid.
     */
    int[] fadeColors = {16777215, 872415231, 1728053247, -1711276033, -855638017, -1};
    String[][] dialogLines;
    boolean dialogVisible;
    int dialogIndex;
    int scrollMax = 160;
    /**
     * Step is a quarter of scrollMax, computed once at construction; changing scrollMax later does
     * not update it.
     */
    int scrollStep = scrollMax / 4;
    boolean redrawNeeded = true;
    String[][] mainMenu = {{"开始游戏", "读取存档", "关于", "帮助", "退出游戏"}, new String[0]};
    Image[] gameImages;
    AnimationPlayer effectSprite;
    int listX;
    int listY;
    int listHeight;
    int listRowHeight;
    String[] labels;
    int archiveCount = 4;
    Date clockDate;
    Calendar calendar;
    int clockHour;
    int scrollOffset2;
    int actionDelay;
    int frameCounter;
    int cameraX = 8;
    AnimationPlayer effectSpriteA;
    AnimationPlayer arrowSprite;
    int mode;
    int modeTimer;
    int scrollOffset;
    int characterIndex;
    int subState;
    int[][] categoryIndices;
    int[] rowOffsets;
    int[] itemCounts;
    int itemTotal;
    MapCharacter playerCharacter;
    int stepCounter;
    int walkFrame;
    int[] partyMembers;
    short[][] partyStats;
    int partySize;
    int battleState;
    int battleTimer;
    int battleTurn;
    int battleRound;
    int battlePhase;
    int battleResult;
    Fighter[] enemies;
    Fighter[] allies;
    int retryCount;
    int targetIndex;
    int activeSide;
    Fighter enemyHero;
    Fighter heroFighter;
    short[] enemyGroup;
    MapCharacter[] mapCharacters;
    int[] characterOrder;
    int characterCount;
    int cursorRow;
    String[] descriptions;
    int cursorIndex;
    int selectedItem;
    int activeColumn;
    int pageIndex;
    int pageCount;
    boolean paused;
    int viewX = 0;
    int viewY = 0;
    int mapWidth;
    int mapHeight;
    int mapId;
    boolean mapLoaded;
    boolean mapChanged;
    int eventId;
    boolean eventRunning;
    int eventStep;
    boolean eventWaiting;
    boolean menuOpen;
    boolean shopOpen;
    int shakeOffset = 0;
    boolean shaking;
    int targetX;
    int targetY;
    int moveX;
    int moveY;
    int direction;
    int moveSpeed;
    short[][] mapEvents;
    short[][] mapObjects;
    short[] mapCells;
    int objectCount;
    int eventCount;
    int talkTarget = -1;
    int talkStep;
    String talkText;
    int talkLength;
    boolean talkFinished;
    int textX;
    int textY;
    int textLine;
    boolean textScrolling;
    int choiceIndex = -1;
    String[] choiceTexts;
    int choiceCount;
    int messageTimer;
    int messageIndex;
    String[][] itemNames;
    int itemSlotCount = 35;
    String[][] skillNames;
    short[][][] skillData;
    short[][] itemData;
    int gold;
    int experience;
    int level;
    boolean levelUp;
    int questIndex;
    int questState;
    short[][] questFlags;
    int flagCount;
    boolean saveRequested;
    boolean loadRequested;
    int saveSlot;
    String[] saveNames;
    String[][] menuTexts;
    int textPage;
    boolean textReady;
    int[] scores;
    final int messageDuration;
    String[][] helpTexts;
    String statusText;
    int statusTimer;
    int statusColor;
    boolean soundEnabled;
    int volume;
    int songIndex;
    int mapX;
    int[] saveData;
    String[] roleNames;
    String[] roleTitles;
    String[] stateNames;
    String[] aboutLines;
    String[] classNames;
    String[] tipTexts;
    short[][] monsterTable;
    short[][] dropTable;
    short[][] shopTable;
    short[][] equipTable;
    short[][] magicTable;
    short[] storyFlags;
    short[][] npcTable;
    short[][] doorTable;
    short[][] chestTable;
    short[][] triggerTable;
    int triggerCount;
    int chestCount;
    String[] hintTexts;
    int[] equipSlots;
    int attackPower;
    int defensePower;
    int magicPower;
    int speedValue;
    int luckValue;
    String[][][][] scriptTexts;
    int[][][] scriptData;
    String[][] speakerNames;
    MapCharacter followCharacter;
    MapCharacter[] npcCharacters;
    int[][] npcPositions;
    int npcCount;
    int activeNpc;
    MapCharacter bossCharacter;
    MapCharacter guideCharacter;
    short[][] animationFrames;
    int animationIndex;
    int animationTimer;
    int effectX;
    int effectY;
    int effectTimer;
    int effectType;
    int damageValue;
    int damageX;
    int damageY;
    int[] hpValues;
    int[] mpValues;
    int[] maxHpValues;
    int[] maxMpValues;
    int[] attackValues;
    int[] defenseValues;
    int[] speedValues;
    int[] luckValues;
    int[] statusEffects;
    int[] levelValues;
    short[][] growthTable;
    MapLayer backgroundLayer;
    MapLayer foregroundLayer;
    byte[][] collisionMap;
    MapLayer overlayLayer;
    MapLayer battleLayer;
    short[][] layerData;
    short[][][] frameSets;
    short[][][] spriteSets;
    Image[] spriteImages;
    Image backBuffer2;
    Graphics backBuffer;
    int bufferX;
    int bufferY;
    boolean bufferDirty;
    String[][] creditTexts;
    boolean creditsShown;
    int creditScroll;
    int fadeLevel;
    int fadeTimer;
    Image bannerImage;
    Image logoImage;
    Image cpImage;
    boolean stageOne;
    boolean stageTwo;
    boolean stageThree;
    boolean stageFour;
    boolean stageFive;
    int splashDuration;
    boolean archivesLoaded;
    long lastAnimTime;
    boolean finished;
    boolean touchInput;
    boolean inputLocked;
    int[][] keyMap;
    static Font font;
    Thread gameThread;
    static DirectGraphics directGraphics;
    Random random;
    int delayTicks;
    final int sceneLogo;
    final int sceneMenu;
    final int sceneMap;
    final int sceneBattle;
    final int sceneItem;
    final int sceneStatus;
    final int sceneGameOver;
    final int sceneEnding;
    final int sceneShop;
    final int sceneSave;
    final int sceneHelp;
    final int sceneLoad;
    final int sceneAbout;
    final int sceneExit;
    final int sceneDialog;
    final int sceneEvent;
    int screenState;
    int pendingScene;
    int previousScene;
    int menuTop;
    MainMIDlet midlet;
    boolean keyDown;
    boolean running;
    final int screenWidth;
    final int screenHeight;
    boolean frozen;
    boolean keyHeld;
    int musicVolume;
    boolean musicOn;
    Player midiPlayer;
    private int lastDirection;
    int pendingSong;
    public static int integrityKey0 = 19475;
    public static int integrityKey1 = 64562;
    public static int integrityKey2 = 42297;
    public static int integrityKey3 = 54026;
    public static int integrityKey4 = 13921;
    public static int integrityKey5 = 40866;
    public static int integrityKey6 = 47551;
    public static int integrityKey7 = 3072;

    public GameCanvas(MainMIDlet midlet) {
        // Scene ids are not in declaration order (load is 2, shop is 5). Compare scenes by id,
        // never by declaration position.
        this.messageDuration = 2000;
        this.fadeTimer = 110;
        this.splashDuration = 1200;
        this.sceneLogo = 0;
        this.sceneMenu = 1;
        this.sceneMap = 3;
        this.sceneBattle = 4;
        this.sceneItem = 6;
        this.sceneStatus = 7;
        this.sceneGameOver = 13;
        this.sceneEnding = 14;
        this.sceneShop = 5;
        this.sceneSave = 8;
        this.sceneHelp = 9;
        this.sceneLoad = 2;
        this.sceneAbout = 10;
        this.sceneExit = 15;
        this.sceneDialog = 11;
        this.sceneEvent = 12;
        this.screenState = 0;
        this.menuTop = 80;
        this.running = true;
        this.musicVolume = 100;
        this.pendingSong = -1;
        // The 16-bit flag is forced on before the buffers are sized, so the int RGB buffer below
        // is never allocated by this constructor.
        MainMIDlet.pixels16Mode = true;
        this.screenWidth = MainMIDlet.deviceWidth;
        this.screenHeight = MainMIDlet.deviceHeight;
        this.midlet = midlet;
        font = Font.getFont(0, 0, 8);
        // Only one pixel buffer exists at a time, sized to the full screen; code reading pixelsRgb
        // must expect null while 16-bit mode is set.
        if (MainMIDlet.pixels16Mode) {
            pixels16 = new short[this.screenWidth * this.screenHeight];
        } else {
            this.pixelsRgb = new int[this.screenWidth * this.screenHeight];
        }
        this.classNames = GameStrings.locationNames;
        this.aboutLines = GameStrings.aboutText;
        // Both layouts set touchInput. They differ in which splash image is loaded and which stage
        // flag starts true.
        if (MainMIDlet.altLayout) {
            // saveData must hold at least two entries, because index 1 is read straight away.
            this.saveData = MainMIDlet.toIntArray(MainMIDlet.splitCodes("GCJZNLS"), 2);
            this.mapX = this.saveData[1];
            this.stageThree = true;
            this.touchInput = true;
            this.cpImage = MainMIDlet.loadImage("cp.png");
        } else {
            this.stageOne = true;
            this.touchInput = true;
            this.bannerImage = MainMIDlet.loadImage("mobile.png");
        }
        // Back buffer is the screen rounded up to a whole number of 16-pixel tiles plus one spare
        // tile each way, so a scrolled view can draw a partial tile at each edge. For 176x208:
        // (176+15)/16*16+16 = 192, (208+15)/16*16+16 = 224.
        this.backBuffer2 = Image.createImage((this.screenWidth + 15) / 16 * 16 + 16, (this.screenHeight + 15) / 16 * 16 + 16);
        this.backBuffer = this.backBuffer2.getGraphics();
        // Tile grid matches the back buffer in 16-pixel cells: rows from height, columns from
        // width, each with one extra cell. For 176x208 that is 14 rows by 12 columns. The row
        // index comes first.
        this.tileMap = new byte[((this.screenHeight + 15) / 16) + 1][((this.screenWidth + 15) / 16) + 1];
        this.random = new Random();
        // Two label strings per archive slot, giving 8 for the default four archives.
        this.labels = new String[this.archiveCount * 2];
        this.clockDate = new Date();
        this.calendar = Calendar.getInstance();
        // The thread starts at the end of the constructor, after the buffers, map grid, labels and
        // clock exist, so run() can use them. Anything assigned after this line could be read
        // before it is set.
        new Thread(this).start();
    }

    void loadMenu() {
        // runs only when the integrity key matches the splash table
        if (integrityKey6 == SplashCanvas.table[6]) {
            this.gameImages = MainMIDlet.loadImages("/menu_data", 0, 0);
            // Anchors are packed as x, y, width, height per part, so the part index times four
            // gives the offset. Here there are 22 parts.
            short[] anchors = {36, 0, 26, 44, 0, 0, 36, 38, 69, 42, 21, 30, 0, 38, 37, 41, 37, 44, 32, 30, 62, 0, 40, 42, 90, 42, 11, 16, 82, 72, 7, 7, 69, 113, 8, 12, 0, 79, 52, 13, 52, 100, 51, 13, 77, 113, 27, 13, 0, 105, 52, 13, 0, 92, 52, 13, 52, 87, 52, 13, 90, 59, 13, 13, 75, 72, 7, 10, 0, 118, 69, 13, 52, 74, 13, 13, 90, 72, 13, 13, 31, 49, 1, 1, 65, 74, 10, 13};
            // Each positions row is a sequence of groups of four: part index, a flag, then x and y
            // offsets from the anchor. The part index refers to a four-short rectangle in anchors.
            short[][] positions = {new short[]{0, 0, -84, -73, 1, 0, -21, -71, 2, 0, 63, -61, 3, 0, -91, 31, 4, 0, -15, 36, 5, 0, 53, 30, 9, 0, -100, -21, 10, 0, -26, -21, 11, 0, 50, -21, 18, 0, 83, -21, 12, 0, -100, 83, 13, 0, -26, 83, 14, 0, 48, 83, 21, 0, 70, -74}, new short[]{0, 0, -84, -73, 1, 0, -21, -71, 2, 0, 63, -61, 3, 0, -91, 31, 4, 0, -15, 36, 5, 0, 53, 30, 9, 0, -100, -21, 10, 0, -26, -21, 11, 0, 50, -21, 12, 0, -100, 83, 13, 0, -26, 83, 14, 0, 48, 83, 19, 0, 83, -21, 21, 0, 70, -74}, new short[]{15, 0, -49, 0, 16, 0, -30, 3, 17, 0, -17, 0}, new short[]{6, 0, -11, -16}, new short[]{8, 0, -8, -12}, new short[]{7, 0, -7, -7}, new short[]{20, 0, 0, -2}};
            short[][] frameCounts = new short[][]{new short[]{5, 5, 4, 3, 3, 3, 3, 3, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6}};
            // Masks every frame count to its low byte so each value lies in 0..255 before the
            // sprite gets it. All literals already fit, so the values do not change.
            for (int i = frameCounts.length - 1; i >= 0; i--) {
                for (int j = frameCounts[i].length - 1; j >= 0; j--) {
                    frameCounts[i][j] = (short) (frameCounts[i][j] & 255);
                }
            }
            // The sprite uses image 2 of the menu set, so loadImages must return at least three
            // images.
            this.effectSprite = new AnimationPlayer(this.gameImages[2], anchors, positions, frameCounts);
            this.effectSprite.setSequence(0);
            this.listX = 10;
            this.listY = 50;
            this.listHeight = 240;
            this.listRowHeight = 25;
            this.menuTexts = new String[2][];
            // Both about pages wrap to 200 pixels with the shared font. aboutLines needs at least
            // two entries.
            this.menuTexts[0] = MainMIDlet.wrapText(this.aboutLines[0], 200, 0, font);
            this.menuTexts[1] = MainMIDlet.wrapText(this.aboutLines[1], 200, 0, font);
            // Collects garbage after the large temporary tables go out of scope and before the
            // song loads, to keep peak heap use down.
            System.gc();
            loadSong(0);
            // Set last, so it becomes true only after images, sprite, texts and song are all
            // ready. If the key check fails, it stays false and the menu assets stay null.
            this.archivesLoaded = true;
        }
    }

    void startGameThread() {
        // When the key does not match table[3], no loop thread starts and gameThread stays null.
        if (integrityKey3 == SplashCanvas.table[3]) {
            this.gameThread = new GameLoop(this);
            this.gameThread.start();
        }
    }

}
