/*
 * Starts each test on the first map, drives it with the base class's key presses and walks, and
 * checks the game's fields, read by reflection, after every step. The player's tile is derived
 * from pixel coordinates, and the camera's expected offset is recomputed from the player and the
 * map size. Dialogue, tips, quests, the bag and script rows are checked through their fields. The
 * quest log is checked through screenshot pixels. Every route in the tests counts tiles from the
 * start tile (10,9) that startOnMap asserts.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Jobs 3-7 and 16 on the first map (青石村, the player starts on tile 10,9 facing down). */
public class MapJobsTest extends GameTest {
    /** The player's tile. */
    int[] tile() throws Exception {
        Object p = get("player");
        // Tiles are 16 pixels, so integer division gives the tile: pixelX 176 is tile 11, and so
        // is 191.
        return new int[] {(Integer) of(p, "pixelX") / 16, (Integer) of(p, "pixelY") / 16};
    }

    void assertTile(int x, int y) throws Exception {
        assertArrayEquals("player tile", new int[] {x, y}, tile());
    }

    /**
     * Unlike walk, this presses nothing; it is used after keys sent straight to the harness.
     */
    void waitForStepEnd() throws Exception {
        waitUntil("the step ends", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !(Boolean) of(get("player"), "pendingMove");
            }
        });
    }

    /** Presses 5 until the talk and every tip are closed. */
    void fireUntilMap() throws Exception {
        // At most 40 presses, so a stuck dialogue fails the asserts below instead of looping
        // forever.
        for (int i = 0; i < 40 && (intOf("screenState") != 7 || get("tipLines") != null); i++) {
            press(FIRE);
        }
        assertEquals(7, intOf("screenState"));
        assertNull("tips closed", get("tipLines"));
    }

    /** The camera keeps the player in the middle of the 240x320 screen, inside the map. */
    void assertCameraOnPlayer() throws Exception {
        Object p = get("player"), camera = get("camera");
        int mapW = (Integer) of(camera, "mapPixelWidth"), mapH = (Integer) of(camera, "mapPixelHeight");
        // The centring offset 120 - pixelX is clamped to at most 0 (left edge) and at least 240 -
        // mapW (right edge): pixelX 16 gives 104, clamped to 0; pixelX 320 on a 640-pixel map
        // gives -200.
        int x = Math.max(240 - mapW, Math.min(0, 120 - (Integer) of(p, "pixelX")));
        int y = Math.max(320 - mapH, Math.min(0, 160 - (Integer) of(p, "pixelY")));
        assertEquals("camera x", x, of(camera, "offsetX"));
        assertEquals("camera y", y, of(camera, "offsetY"));
    }

    /**
     * newGame already waits for the map; the tile check pins the start every route counts from.
     */
    void startOnMap() throws Exception {
        newGame();
        waitForMap();
        assertTile(10, 9);
    }

    @Test
    public void walkStepsTileByTileIsBlockedSidestepsAndTheCameraFollows() throws Exception {
        startOnMap();
        // held, the arrow walks with the walk sequence (facing + 4); released, the player stands
        harness.keyPressed(RIGHT);
        // Right is facing 3, so the walk sequence is 3 + 4 = 7; the assert after release expects 3
        // again.
        waitUntil("the walk animation", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) of(get("player"), "actionType") == 7;
            }
        });
        harness.keyReleased(RIGHT);
        // Makes sure the event thread has handled the release before waiting, so the step ends
        // with the player standing.
        harness.sync();
        waitForStepEnd();
        assertTile(11, 9);
        assertEquals("standing, facing right", 3, of(get("player"), "actionType"));
        assertCameraOnPlayer();
        walk(RIGHT); // 王老伯 stands on (12,9): no sidestep around a character
        assertTile(11, 9);
        // From (11,9): three up to (11,6), five left to (6,6), one up to (6,5).
        walk(UP, UP, UP, LEFT, LEFT, LEFT, LEFT, LEFT, UP);
        assertTile(6, 5);
        assertCameraOnPlayer();
        walk(UP); // the house wall at (6,4): sidestep right, (7,5) and (7,4) are free
        assertTile(7, 5);
        walk(DOWN, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        assertTile(1, 6);
        walk(LEFT); // trees at (0,5), (0,6), (0,7): blocked, no sidestep
        assertTile(1, 6);
        assertCameraOnPlayer();
        // At tile 1, pixelX is 16, so 120 - 16 is positive and is clamped to 0.
        assertEquals("the camera stops at the left edge", 0, of(get("camera"), "offsetX"));
        // an empty cell scrolled into the buffer slot of a tree (row 0) shows no tree
        ((byte[][]) of(get("camera"), "mapData"))[21][8] = 0;
        // mapData is indexed [row][column], so the cell changed above is (8,21); with offsetX 0,
        // screen x 135 falls in column 135 / 16 = 8.
        walk(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertTile(1, 12);
        assertCameraOnPlayer();
        // The low 24 bits are the RGB; 0 means the pixel is black.
        assertEquals("(8,21) is empty", 0, harness.screenshot().getRGB(135, 300) & 0xffffff);
    }

    @Test
    public void anExitFadesOutAndLoadsTheOtherMapAtItsEntryAndBack() throws Exception {
        startOnMap();
        walk(UP, UP, UP, UP, UP, UP, UP, UP);
        assertTile(10, 1);
        press(UP); // the top edge (9..10, 0) leads to 卧牛山 (10,22)
        // Waiting for the fade to start keeps the next waitForMap from passing on the old map
        // before the exit is taken.
        waitUntil("the fade", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return is("paused");
            }
        });
        waitForMap();
        assertEquals(1, intOf("currentMap"));
        assertTile(10, 22);
        assertEquals("facing up", 0, of(get("player"), "facing"));
        // A 24-row map is 384 pixels high, so the lowest offset is 320 - 384 = -64.
        assertEquals("the camera stops at the bottom edge", 320 - 24 * 16, of(get("camera"), "offsetY"));
        walk(DOWN); // 卧牛山's bottom edge leads back to 青石村 (9,1)
        waitForMap();
        assertEquals(0, intOf("currentMap"));
        assertTile(9, 1);
        assertEquals("facing down", 1, of(get("player"), "facing"));
        assertCameraOnPlayer();
    }

    @Test
    public void fireNextToACharacterOpensItsDialogueTypedOutPageByPage() throws Exception {
        startOnMap();
        walk(RIGHT);
        press(FIRE);
        // press returns only after the loop has taken the key, so the state can be checked at
        // once.
        assertEquals("talking", 9, intOf("screenState"));
        String[] names = (String[]) get("speakerNames");
        // The first dialogue code indexes the speaker name table.
        assertEquals("speaker", "王老伯", names[((int[]) get("dialogCodes"))[0]]);
        String[] lines = (String[]) get("dialogText");
        // A first line not yet fully shown proves it is typed out rather than drawn whole.
        assertTrue("the first line types out", intOf("charIndex") < lines[0].length());
        List<String> pages = new ArrayList<String>();
        pages.add(lines[0]);
        for (int i = 0; i < 10 && intOf("screenState") == 9; i++) {
            press(FIRE); // shows the page whole, then turns it
            lines = (String[]) get("dialogText");
            // A press may only finish typing the current page, so a page is recorded only when the
            // first line changes.
            if (!lines[0].equals(pages.get(pages.size() - 1))) {
                pages.add(lines[0]);
            }
        }
        assertEquals("back on the map", 7, intOf("screenState"));
        // A static field read through the MIDlet's own class loader; every page seen must come
        // from this story text.
        String text = (String) ((Object[]) harness.field(harness.midletClass("GameStrings"), "storyTexts"))[2];
        for (String page : pages) {
            assertTrue(page, text.contains(page));
        }
    }

    @Test
    public void fireNextToAnObjectPutsItsItemInTheBagOnce() throws Exception {
        startOnMap();
        walk(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT); // the chest on (2,9) holds 玉佩 (14)
        assertTile(3, 9);
        press(FIRE);
        assertEquals("获得 <玉佩>", tip());
        fireUntilMap();
        assertEquals(1, bagCount(14));
        // A second FIRE at the emptied chest must open no tip and add nothing.
        press(FIRE);
        assertNull("no second tip", get("tipLines"));
        assertEquals("no second 玉佩", 1, bagCount(14));
    }

    @Test
    public void theQuestGiverGivesItsQuestAndRewardsItOnceWhenItsItemIsInTheBag() throws Exception {
        startOnMap();
        walk(UP, UP, UP, UP, LEFT, LEFT, LEFT, LEFT, LEFT); // next to 村长 (4,5)
        press(FIRE);
        assertEquals("the quest tip", "寻回玉佩", tip());
        fireUntilMap();
        // The first row holds quest numbers and the second their state: 0 while open, 1 once done.
        assertArrayEquals("quest 0 open", new int[][] {{0}, {0}}, (int[][]) get("quests"));
        press(FIRE);
        fireUntilMap();
        assertArrayEquals("still open without 玉佩", new int[][] {{0}, {0}}, (int[][]) get("quests"));
        // From (5,5): four down to (5,9), two left to (3,9), beside the chest at (2,9).
        walk(DOWN, DOWN, DOWN, DOWN, LEFT, LEFT); // next to the chest (2,9)
        press(FIRE);
        fireUntilMap();
        walk(UP, UP, UP, UP);
        assertTile(3, 5);
        press(FIRE);
        assertEquals("one reward", "获得 <铁枪>", tip());
        fireUntilMap();
        assertArrayEquals("quest 0 done", new int[][] {{0}, {1}}, (int[][]) get("quests"));
        assertEquals("铁枪 once", 1, bagCount(3));
        assertEquals("玉佩 given back", 0, bagCount(14));
    }

    @Test
    public void theTriggerRunsItsScriptRowsToTheEndOnce() throws Exception {
        startOnMap();
        walk(DOWN, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT); // the gate tile (15,11)
        List<Integer> stages = new ArrayList<Integer>();
        // Samples the script row after every press and keeps a row only when it differs from the
        // last one kept, so a row spanning several presses is listed once.
        for (int i = 0; i < 80; i++) {
            int stage = intOf("scriptRow"); // the script row running while scriptRunning is set
            if (is("scriptRunning") && (stages.isEmpty() || stages.get(stages.size() - 1) != stage)) {
                stages.add(stage);
            }
            // Row -1 means no script row runs; the loop ends once the map shows with no tip left.
            if (stage == -1 && intOf("screenState") == 7 && get("tipLines") == null) {
                break;
            }
            press(FIRE); // pages, the scrolling text and tips; walks and the flash take no keys
        }
        // dialogue, 信使 walks off, scrolling text, 林冲 joins, flash, dialogue, 林冲 leaves, dialogue
        assertEquals(java.util.Arrays.asList(0, 1, 2, 81, 3, 4, 5, 100), stages);
        for (int row : new int[] {0, 1, 2, 81, 3, 4, 5, 100}) {
            // Column 5 of each script row is the flag set to 1 once the row has run.
            assertEquals("row " + row + " done", 1, ((short[][]) get("actionScript"))[row][5]);
        }
        for (Object actor : (Object[]) get("actors")) {
            if ((Integer) of(actor, "typeCode") == 12) {
                assertTrue("event 0 took 信使 away", (Boolean) of(actor, "removed"));
            }
        }
        assertTrue("林冲 left", (Boolean) of(get("partnerActor"), "removed"));
        assertEquals("party mode", 1, intOf("mode"));
        assertArrayEquals("quest 1 added and done", new int[][] {{1}, {1}}, (int[][]) get("quests"));
        assertEquals("护身符", 1, bagCount(9));
        assertEquals("both skills", 3, ((int[]) get("skillMenuRows"))[0]);
        // Stepping off and back onto (15,11) enters the trigger again; scriptRow must stay -1.
        walk(LEFT, RIGHT); // back on the trigger: it runs only once
        assertTile(15, 11);
        assertEquals(-1, intOf("scriptRow"));
        assertEquals(7, intOf("screenState"));
    }

    /** Dark (text) pixels in a part of the screen. */
    int textPixels(BufferedImage shot, int x0, int y0, int x1, int y1) {
        int count = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int rgb = shot.getRGB(x, y);
                // Counts a pixel as dark when its red, green and blue sum below 200: black (0)
                // counts, grey (70,70,70) at 210 does not.
                if (((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255) < 200) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Compares the rectangle pixel by pixel, x1 and y1 excluded, and stops at the first
     * difference.
     */
    boolean same(BufferedImage a, BufferedImage b, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void theQuestLogShowsTheOpenQuestOrNone() throws Exception {
        startOnMap();
        press(RIGHT_SOFT);
        waitForState(11);
        // Gives the quest log time to be painted before the screenshot.
        Thread.sleep(300);
        BufferedImage none = harness.screenshot();
        press(RIGHT_SOFT);
        waitForMap();
        walk(UP, UP, UP, UP, LEFT, LEFT, LEFT, LEFT, LEFT);
        press(FIRE); // 村长 gives 寻回玉佩
        fireUntilMap();
        press(RIGHT_SOFT);
        waitForState(11);
        Thread.sleep(300);
        BufferedImage open = harness.screenshot();
        assertTrue("当前无任务", textPixels(none, 60, 45, 215, 85) > 0);
        assertEquals("no quest text", 0, textPixels(none, 28, 118, 214, 154));
        assertTrue("the quest's text", textPixels(open, 28, 118, 214, 154) > 0);
        // The title area must change once a quest is open, not only gain dark pixels.
        assertFalse("the quest's title", same(none, open, 60, 45, 215, 85));
        press(RIGHT_SOFT);
        waitForState(7);
    }
}
