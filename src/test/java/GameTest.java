import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the job tests: starts the game behind the splash check (CheckedMIDlet), as MainMIDlet
 * joins it, and drives it with the phone's key codes.
 */
public abstract class GameTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    MidletHarness harness;
    Object canvas;

    @Before
    public void startGame() throws Exception {
        harness = MidletHarness.start("CheckedMIDlet");
        canvas = harness.awaitCurrent("GameCanvas", 5000);
    }

    @After
    public void stopGame() {
        harness.stop();
    }

    Object get(String field) throws Exception {
        return harness.field(canvas, field);
    }

    int intOf(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    boolean is(String field) throws Exception {
        return (Boolean) get(field);
    }

    /** Object b's field, e.g. of(get("player"), "pixelX"). */
    Object of(Object target, String field) throws Exception {
        return harness.field(target, field);
    }

    void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Presses each key as the phone sends it and waits until the game loop has taken it. */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            harness.press(key);
            waitUntil("key " + key + " is handled", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return !is("keyPending");
                }
            });
            Thread.sleep(100);
        }
    }

    /** Waits until the screen state is reached and no transition is running. */
    void waitForState(final int state) throws Exception {
        waitUntil("screen state " + state, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return intOf("screenState") == state && !is("paused");
            }
        });
    }

    /** Past the logo screens, to the title menu taking keys. */
    void toTitleMenu() throws Exception {
        waitUntil("the title menu", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return is("musicEnabled") && !is("paused");
            }
        });
        press(FIRE);
        waitUntil("the title menu takes keys", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return is("finished") && !is("paused");
            }
        });
    }

    /** New game from the title: loading, the intro typed out, then the first map. */
    void newGame() throws Exception {
        toTitleMenu();
        press(FIRE);
        waitForState(7);
        while (is("firstLoad")) {
            press(FIRE);
        }
    }

    /** Sets a field of the game where keys cannot reach a state (e.g. the random odds). */
    void set(String field, Object value) throws Exception {
        java.lang.reflect.Field f = canvas.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    /**
     * Like press, but keeps each key down until the game loop has taken it (busy2), as a phone's
     * key stays down longer than a frame: run() drops a key pressed and released between its
     * dispatch and its release check.
     */
    void hold(int... keys) throws Exception {
        for (int key : keys) {
            harness.keyPressed(key);
            harness.sync();
            waitUntil("key " + key + " is taken", () -> is("busy2"));
            harness.keyReleased(key);
            harness.sync();
            waitUntil("key " + key + " is let go", () -> !is("keyPending"));
            Thread.sleep(100);
        }
    }
}
