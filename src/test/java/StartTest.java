/*
 * Starts midlets through MidletHarness directly rather than GameTest, so each test owns its
 * harness and the @After method stops it. MainMIDlet started on its own must fail with an
 * IllegalStateException saying it did not start. CheckedMIDlet must show GameCanvas within 5000 ms
 * with its eight key fields equal to SplashCanvas's table, and the game loop must keep running.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 0, and the game reached behind the splash check. */
public class StartTest {
    private MidletHarness harness;

    @After
    public void stop() {
        // The harness stays null when start throws, as it does in the first test.
        if (harness != null) {
            harness.stop();
        }
    }

    @Test
    public void startedAsUsersStartItTheSplashCheckDestroysTheMidlet() throws Exception {
        try {
            harness = MidletHarness.start("MainMIDlet");
            fail("MainMIDlet kept running past the splash check");
        } catch (IllegalStateException destroyed) {
            assertTrue(destroyed.getMessage(), destroyed.getMessage().contains("did not start"));
        }
    }

    @Test
    public void behindTheCheckTheGameCanvasIsShownAndItsLoopRuns() throws Exception {
        harness = MidletHarness.start("CheckedMIDlet");
        Object canvas = harness.awaitCurrent("GameCanvas", 5000);
        Class<?> game = harness.midletClass("GameCanvas");
        int[] table = (int[]) harness.field(harness.midletClass("SplashCanvas"), "table");
        String[] keys = {"bagKey", "actionKey", "guardKey2", "guardKey3", "fightGate", "battleGate", "checkKey6", "checkKey7"};
        for (int i = 0; i < keys.length; i++) {
            // Order matters: the key at position i must equal table[i].
            assertEquals(keys[i], table[i], harness.field(game, keys[i]));
        }
        assertTrue((Boolean) harness.field(canvas, "running"));
        int before = (Integer) harness.field(canvas, "animTick");
        // Half a second gives the loop time to raise animTick.
        Thread.sleep(500);
        assertTrue("the loop advances", (Integer) harness.field(canvas, "animTick") > before);
    }
}
