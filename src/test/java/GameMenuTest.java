/*
 * Drives the running game through GameTest's key presses and field reads to check the in-game menu
 * grid, the help and about pages, exit and pausing. Each test starts from a new game or the title
 * menu, presses keys, then waits on the screen state before reading fields such as menuIndex. The
 * exit test restarts the MIDlet to see that the settings survive, and the pause test calls the
 * emulator's MIDlet access directly to pause and resume.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 12, 20, 21 and 22: the in-game menu, help and about, exit, pause. */
public class GameMenuTest extends GameTest {
    @Test
    public void leftSoftKeyOpensTheMenuGridAndTheRightSoftKeyClosesIt() throws Exception {
        newGame();
        press(LEFT_SOFT);
        waitForState(0);
        assertFalse("the in-game menu, not the title", is("beforeFirstLoad"));
        assertEquals(0, intOf("menuIndex"));
        // 3x3 grid: status, items, quest / save, load, sound / help, about, exit; arrows wrap
        int[][] moves = {{RIGHT, 1}, {DOWN, 4}, {DOWN, 7}, {DOWN, 1}, {LEFT, 0}, {LEFT, 2}, {UP, 8}, {RIGHT, 6}};
        // Each pair is a key and the menuIndex expected after it, and the wraps are checked: from
        // 7, DOWN lands on 1 in the top row, and from 0, LEFT lands on 2 at the row's end.
        for (int[] move : moves) {
            press(move[0]);
            assertEquals(move[1], intOf("menuIndex"));
        }
        press(RIGHT_SOFT);
        waitForState(7);
    }

    @Test
    public void helpScrollsUpAndDownAndAboutOpensBothReturningToTheTitle() throws Exception {
        toTitleMenu();
        press(DOWN, FIRE);
        waitForState(4);
        int top = intOf("listY");
        int lines = ((String[]) get("scrollLines")).length;
        // Without help being taller than its box there would be nothing to scroll, and the scroll
        // checks below would prove nothing.
        assertTrue("help is taller than its box", lines * intOf("listRowHeight") > intOf("listHeight"));
        hold(DOWN, 600);
        assertTrue("scrolled down", intOf("iScrollOffset") < top);
        hold(UP, 1500);
        // Holding UP longer than DOWN was held brings the offset back to listY exactly, so
        // scrolling stops at the top.
        assertEquals(top, intOf("iScrollOffset"));
        press(RIGHT_SOFT);
        waitForState(0);
        assertTrue("back on the title", is("beforeFirstLoad") && intOf("menuIndex") == 3);
        press(RIGHT, FIRE);
        waitForState(3);
        assertArrayEquals(((String[][]) get("aboutHelpLines"))[0], (String[]) get("scrollLines"));
        press(RIGHT_SOFT);
        waitForState(0);
        assertEquals(4, intOf("menuIndex"));
    }

    @Test
    public void exitSavesTheSettingsEndsTheLoopAndQuitsTheMidlet() throws Exception {
        toTitleMenu();
        press(RIGHT, RIGHT, FIRE); // sound on
        press(DOWN, FIRE);
        waitUntil("the MIDlet quits", () -> !harness.isRunning());
        assertFalse(is("running"));
        // The sound level set to 80 before exit is only seen after the restart, so it must have
        // been saved on exit.
        restart();
        waitUntil("the settings are read", () -> get("hudImage") != null);
        assertEquals(80, intOf("soundLevel"));
    }

    @Test
    public void hidingTheCanvasPausesTheGameUntilTheRightSoftKey() throws Exception {
        newGame();
        Object player = get("player");
        int x = (Integer) of(player, "pixelX");
        // what the emulator does when its window is minimised and restored
        MIDletAccess access = MIDletBridge.getMIDletAccess(harness.midlet());
        set(harness.midlet(), "canvas", null); // a pause while the splash shows, before createCanvas
        access.pauseApp();
        set(harness.midlet(), "canvas", canvas);
        access.pauseApp();
        access.startApp();
        assertSame(canvas, harness.current());
        assertTrue(is("frozen"));
        press(LEFT, FIRE, LEFT_SOFT);
        Thread.sleep(300);
        assertTrue("other keys leave the pause", is("frozen"));
        // An unchanged pixelX shows that the LEFT press did not move the player while the game was
        // frozen.
        assertEquals(x, of(player, "pixelX"));
        press(RIGHT_SOFT);
        assertFalse(is("frozen"));
        press(LEFT);
        waitUntil("the player walks again", () -> (Integer) of(player, "pixelX") < x);
    }

    /** Holds a key down for ms, as a user scrolling does. */
    private void hold(int key, int ms) throws Exception {
        harness.keyPressed(key);
        Thread.sleep(ms);
        harness.keyReleased(key);
        // Waiting for keyPending to clear keeps the held key from reaching the next step.
        waitUntil("the key is let go", () -> !is("keyPending"));
    }
}
