import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the job tests: starts the game behind the splash check (CheckedMIDlet), as MainMIDlet
 * joins it, and drives it with the phone's key codes.
 */
public abstract class GameTest {
    /**
     * The phone's key codes as the Canvas receives them; the same values as the KEY_ constants of
     * MidletHarness.
     */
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
        // Every wait gets 15 s and polls every 20 ms; fail throws, so a condition that never holds
        // ends the test instead of hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Presses each key as the phone sends it: held until the game loop has dispatched it, then
     * released, and waits until the loop has taken the release (at most a second each, since a
     * paused MIDlet or an ended loop takes no key).
     */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            harness.keyPressed(key);
            // If keyHandled never comes, the key is released anyway after 50 × 20 ms and the test
            // goes on without failing.
            for (int i = 0; i < 50 && !is("keyHandled"); i++) {
                Thread.sleep(20);
            }
            harness.keyReleased(key);
            for (int i = 0; i < 50 && is("keyPending"); i++) {
                Thread.sleep(20);
            }
            // A fixed 100 ms gap after each key, whatever the flags reported.
            Thread.sleep(100);
        }
    }

    /** Waits until the screen state is reached and no transition is running. */
    void waitForState(final int state) throws Exception {
        waitUntil("screen state " + state, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The state number alone is not enough: paused stays set while the screen is still
                // fading in.
                return intOf("screenState") == state && !is("paused");
            }
        });
    }

    /** Past the logo screens, to the title menu taking keys. */
    void toTitleMenu() throws Exception {
        waitUntil("the title menu", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return is("stageMenu") && !is("paused");
            }
        });
        // The title menu takes no keys until menuAnimationDone is set, so the caller's next key
        // waits for it.
        press(FIRE);
        waitUntil("the title menu takes keys", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return is("menuAnimationDone") && !is("paused");
            }
        });
    }

    /** New game from the title: loading, the intro typed out, then the first map. */
    void newGame() throws Exception {
        toTitleMenu();
        press(FIRE);
        // State 7 is the map; firstLoad stays set while the intro is shown, and each fire moves it
        // on.
        waitForState(7);
        while (is("firstLoad")) {
            press(FIRE);
        }
        waitForMap();
    }

    /** Stops the game and starts it again on the same record stores (a phone restarting it). */
    void restart() throws Exception {
        // Taken before stop, so the restarted MIDlet reads the saves the first run wrote.
        org.microemu.RecordStoreManager rms = harness.recordStoreManager();
        harness.stop();
        harness = MidletHarness.start("CheckedMIDlet", rms, "target/classes", "target/test-classes");
        canvas = harness.awaitCurrent("GameCanvas", 5000);
    }

    /** Waits until the map is shown and takes keys (the first two frames after a fade do not). */
    void waitForMap() throws Exception {
        waitUntil("the map takes keys", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return intOf("screenState") == 7 && !is("paused") && intOf("animTick") > 2;
            }
        });
    }

    /** Sets a field where keys cannot reach the state in a short test (silver, party, damage). */
    void set(Object target, String field, Object value) throws Exception {
        // getDeclaredField sees only fields declared in that class, so inherited fields need the
        // walk up to Object.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException next) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(field);
    }

    /**
     * The screen state reached and two frames past the fade: a key pressed and released while the
     * fade's last frame is drawn would be dropped (the map also ignores its first two frames).
     */
    void waitForScreen(int state) throws Exception {
        waitForState(state);
        waitUntil("two frames past the fade", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return intOf("animTick") >= 2;
            }
        });
    }

    /** The tip box's text, its pages joined, or null when no tip shows. */
    String tip() throws Exception {
        // Pages and lines are joined with no separator, so tests compare against the bare text.
        String[][] pages = (String[][]) get("tipLines");
        if (pages == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (String[] page : pages) {
            for (String line : page) {
                text.append(line);
            }
        }
        return text.toString();
    }

    /** Turns the tip box's pages with 5 until it has closed. */
    void closeTip() throws Exception {
        while (get("tipLines") != null) {
            waitUntil("the tip box is open", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // && binds tighter than ||: true when the box has closed, or when it has
                    // stopped sliding and reached both target sizes.
                    return get("tipLines") == null || !is("sliding") && intOf("boxWidth") == intOf("tipBoxWidth")
                            && intOf("boxHeight") == intOf("boxInnerHeight");
                }
            });
            if (get("tipLines") != null) {
                press(FIRE);
                // Time for the next page to start before the loop checks again.
                Thread.sleep(200);
            }
        }
    }

    /** Walks one tile per key, waiting until each step is over. */
    void walk(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
            waitUntil("the step is over", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return !(Boolean) of(get("player"), "pendingMove");
                }
            });
        }
    }

    /** Calls a game method, e.g. addItem to give an item no shop or chest holds. */
    Object call(String method, Object... args) throws Exception {
        // Only methods declared on the canvas's own class, matched by name and argument count; of
        // two overloads with the same count, whichever comes first is called.
        for (java.lang.reflect.Method m : canvas.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** How many of the item the bag holds. */
    int bagCount(int item) throws Exception {
        short[][] bag = (short[][]) get("bagItems");
        // bagItems holds parallel rows: [0] the item ids, [1] their counts. A null bag or an
        // absent item gives 0.
        for (int i = 0; bag != null && i < bag[0].length; i++) {
            if (bag[0][i] == item) {
                return bag[1][i];
            }
        }
        return 0;
    }

    /** Sets a field of the game where keys cannot reach a state (e.g. the random odds). */
    void set(String field, Object value) throws Exception {
        set(canvas, field, value);
    }
}
