import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: the status screen from the in-game menu, its stat points applied on leaving. */
public class StatPointsTest extends GameTest {
    @Test
    public void pointsMoveBetweenStatsAndPoolAndApplyOnLeaving() throws Exception {
        newGame();
        waitForMap();
        // three points, as one level-up in a won fight gives
        ((int[]) get("freePoints"))[0] = 3;
        Object hero = get("player");
        int first = (Integer) of(hero, "attack");
        int fourth = (Integer) of(hero, "innerPower");
        int level = (Integer) of(hero, "level");

        press(LEFT_SOFT);
        waitForScreen(0);
        press(FIRE);
        waitForScreen(2);
        assertSame(hero, get("mainPlayer"));
        // Four stat columns, with the free pool at index 4.
        assertArrayEquals(new int[] {0, 0, 0, 0, 3}, (int[]) get("statPoints"));

        // LEFT never takes a stat below zero, so three LEFTs after two RIGHTs end at zero.
        press(RIGHT, RIGHT, LEFT, LEFT, LEFT);
        assertArrayEquals(new int[] {0, 0, 0, 0, 3}, (int[]) get("statPoints"));
        press(RIGHT, UP, RIGHT, RIGHT, RIGHT);
        // UP wraps from stat 0 to stat 3. Its third RIGHT adds nothing, since the pool is empty.
        assertArrayEquals(new int[] {1, 0, 0, 2, 0}, (int[]) get("statPoints"));
        // Nothing is applied to the hero while on the screen.
        assertEquals(first, of(hero, "attack"));

        press(RIGHT_SOFT);
        waitForScreen(0);
        assertEquals(first + 1, of(hero, "attack"));
        assertEquals(fourth + 2, of(hero, "innerPower"));
        // For example, innerPower 5 at level 1 gives 25 + 20 = 45.
        assertEquals((fourth + 2) * (fourth + 2) + level * 20, of(hero, "maxMp"));
        assertEquals(0, ((int[]) get("freePoints"))[0]);

        // the next fight's hero, built as MapCharacter.startFight builds it, has the same stats
        java.lang.reflect.Constructor<?> fighter = harness.midletClass("Fighter").getDeclaredConstructors()[0];
        fighter.setAccessible(true);
        Object heroFighter = fighter.newInstance(canvas, 4, 0, level, 0, 0);
        for (String stat : new String[] {"innerPower", "agility", "maxMp"}) {
            assertEquals(stat, of(hero, stat), of(heroFighter, stat));
        }
    }
}
