import static org.junit.Assert.*;

import org.junit.Test;

/** Job 15: a medicine from the bag grid on the hero or the partner. */
public class MedicineBagTest extends GameTest {
    @Test
    public void medicineRestoresTheChosenHeroUpToTheMaximum() throws Exception {
        newGame();
        waitForMap();
        set(canvas, "mode", 1); // the partner in the party (script row 81 sets it)
        // wounds as a fight leaves them
        Object hero = get("player");
        Object partner = get("partnerActor");
        // The maxima are read first because the expected values below are derived from them.
        int heroHp = (Integer) of(hero, "maxHp");
        int partnerHp = (Integer) of(partner, "maxHp");
        int partnerMp = (Integer) of(partner, "maxMp");
        set(hero, "hp", heroHp - 20);
        set(partner, "hp", 5);
        set(partner, "mp", 0);

        press(LEFT_SOFT);
        waitForScreen(0);
        press(RIGHT, FIRE);
        waitForScreen(14);
        press(RIGHT);
        // The second menu entry, reached with one RIGHT, is the bag.
        assertEquals(1, intOf("menuChoice"));
        press(FIRE);
        waitForScreen(10);

        // 金创药 (+50 hp) on the hero, the first target offered
        press(FIRE);
        assertTrue(is("choosingTarget"));
        press(FIRE);
        // The hero was 20 below maxHp, so +50 stops at maxHp.
        assertEquals(heroHp, of(hero, "hp"));
        assertEquals(2, bagCount(10));

        // 大还丹 (+50% hp and mp) on the partner
        press(RIGHT, RIGHT, FIRE, RIGHT, FIRE);
        // Half of maxHp in integer division is added to the 5 left; e.g. maxHp 120 gives 5 + 60 =
        // 65.
        assertEquals(5 + 50 * partnerHp / 100, of(partner, "hp"));
        // mp was 0, so it ends at half of maxMp.
        assertEquals(50 * partnerMp / 100, of(partner, "mp"));
        assertEquals(heroHp, of(hero, "hp"));
        assertEquals(0, bagCount(12));

        // back to the menu; its second entry opens on equipment again
        press(RIGHT_SOFT);
        waitForScreen(14);
        press(RIGHT_SOFT);
        waitForScreen(0);
        press(FIRE);
        waitForScreen(14);
        press(FIRE);
        waitForScreen(13);
    }
}
