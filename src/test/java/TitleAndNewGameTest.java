/*
 * The first test waits through the two logo stages to the title and checks that a new phone has
 * empty slot labels and that the title animation advances. It then checks how the arrow keys move
 * the menu index. The second test starts a new game and sees the loading screen and the intro
 * partly typed, then skips through it. It checks that map 0 holds the player at tile (10, 9) as
 * the last actor.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 1 and 2: the title and a new game. */
public class TitleAndNewGameTest extends GameTest {
    @Test
    public void logoScreensInTurnThenTheAnimatedTitleMenuMovedWithTheArrows() throws Exception {
        waitUntil("the sp.png logo", () -> is("stageTwo") && get("hudImage") != null);
        waitUntil("the cp.png logo", () -> is("stageThree") && get("cpImage") != null);
        waitUntil("the title", () -> is("stageMenu") && is("archivesLoaded") && !is("paused"));
        // A new phone has no saves: every slot label is read as empty ("<空存档>").
        assertEquals(Arrays.asList("", "", "", "", "", ""),
                Arrays.asList((String[]) get("slotLabels")).subList(2, 8));
        // The frame is captured in a final local so the lambda can compare against it.
        final int frame = (Integer) of(get("interfaceSprite"), "frameIndex");
        waitUntil("the title animation runs", () -> (Integer) of(get("interfaceSprite"), "frameIndex") != frame);
        press(FIRE);
        waitUntil("the title menu takes keys", () -> is("menuAnimationDone") && !is("paused"));
        // the 2x3 menu: new game, load, sound / help, about, exit; left and right wrap in a row
        int[][] moves = {{RIGHT, 1}, {RIGHT, 2}, {RIGHT, 0}, {DOWN, 3}, {DOWN, 3}, {LEFT, 5}, {UP, 2}, {UP, 2}};
        for (int[] move : moves) {
            press(move[0]);
            assertEquals(move[1], intOf("menuIndex"));
        }
    }

    @Test
    public void newGameLoadsTheFirstMapWithThePlayerOnIt() throws Exception {
        toTitleMenu();
        press(FIRE);
        waitUntil("the loading screen", () -> intOf("screenState") == 6);
        waitForState(7);
        // Slashes are removed, since the typed pages are compared without them.
        String intro = ((String) get("currentMapTitle")).replace("/", "");
        waitUntil("the intro being typed", () -> intOf("titleCharIndex") > 3);
        String typed = String.join("", ((String[][]) get("dialogPages"))[0]);
        // The typed text must be a strict prefix of the title, which shows typing is still under
        // way.
        assertTrue(typed, typed.length() < intro.length() && intro.startsWith(typed));
        while (is("firstLoad")) {
            press(FIRE);
        }
        waitForState(7);
        assertEquals(0, intOf("currentMap"));
        Object player = get("player");
        // Pixel position divided by 16 gives the tile column; the next line does the same for the
        // row.
        assertEquals(10, (Integer) of(player, "pixelX") / 16);
        assertEquals(9, (Integer) of(player, "pixelY") / 16);
        Object[] actors = (Object[]) get("actors");
        assertSame(player, actors[actors.length - 1]);
        assertNotNull(get("camera"));
    }
}
