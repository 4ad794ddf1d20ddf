/*
 * Drives the game by key presses to save into record-store slots from the in-game menu, and to
 * load them back both from that menu and from the title after a restart. The first test checks the
 * slot labels and that records exist only in the stores of the slots written. The second test
 * compares the state at save time with the state after each load through snapshot(). That method
 * serialises map, money, stats, equipment, bag, quests, flags and actors into one string. saveTo
 * repeats the menu path to a slot and closes the confirming tip, so later steps start back on the
 * map.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 17 and 18: save to the record store, load from the menu and from the title. */
public class SaveLoadTest extends GameTest {
    @Test
    public void saveWritesSlotsOneAndTwoWithTheirLabelsAndTheTip() throws Exception {
        newGame();
        press(LEFT_SOFT);
        // State 0 is the in-game menu; DOWN then FIRE picks its save entry, and state 1 is the
        // slot list.
        waitForState(0);
        press(DOWN, FIRE);
        waitForState(1);
        // The slot cursor starts on slot 1, so FIRE here saves there.
        assertEquals(1, intOf("saveSlot"));
        press(FIRE);
        waitForState(7);
        assertTrue(Arrays.deepToString((Object[]) get("tipLines")).contains("保存成功"));
        closeTip();
        waitForMap();
        saveTo(2);
        String[] labels = (String[]) get("slotLabels");
        // Labels come in pairs per slot: slot 1's name at index 2 with its date at 3, and slot 2's
        // name at 4.
        assertEquals("<存档1>青石村", labels[2]);
        assertEquals("<存档2>青石村", labels[4]);
        assertTrue(labels[3], labels[3].matches("\\d{4}/\\d\\d/\\d\\d"));
        // One record in each store that was saved to, and none in the third.
        assertEquals(1, harness.records("GCJZNLS1").length);
        assertEquals(1, harness.records("GCJZNLS2").length);
        assertEquals(0, harness.records("GCJZNLS3").length);
    }

    @Test
    public void loadFromTheMenuAndFromTheTitleRestoresWhatWasSaved() throws Exception {
        newGame();
        Object player = get("player");
        // what a played game has and keys cannot give quickly: silver, experience, a quest
        set(canvas, "silver", 345);
        set(player, "experience", 21);
        set(get("partnerActor"), "experience", 30);
        set(canvas, "quests", new int[][] {{0}, {0}});
        // Taken before saving to slot 1; the load from the menu must give this string back.
        String first = snapshot();
        saveTo(1);
        walk(LEFT);
        set(canvas, "silver", 400);
        String second = snapshot();
        saveTo(2);
        // After the second save, money, partner experience, quests and an action-script flag are
        // changed, so each load has something to undo.
        walk(LEFT);
        set(canvas, "silver", 1);
        set(get("partnerActor"), "experience", 0);
        set(canvas, "quests", null);
        ((short[][]) get("actionScript"))[1][5] = 1;

        press(LEFT_SOFT);
        waitForState(0);
        // RIGHT, DOWN, FIRE leads from the menu to the load list, which reaches state 1 like the
        // save list.
        press(RIGHT, DOWN, FIRE);
        waitForState(1);
        press(DOWN, FIRE);
        waitForMap();
        // Equality proves that loading slot 1 replaced every changed field that snapshot() covers.
        assertEquals(first, snapshot());

        // After the restart the slot labels are read again from the record store, so slot 2's
        // label must still be there.
        restart();
        toTitleMenu();
        press(RIGHT, FIRE);
        waitForState(1);
        assertEquals("<存档2>青石村", ((String[]) get("slotLabels"))[4]);
        press(DOWN, FIRE);
        waitForMap();
        assertEquals(second, snapshot());
    }

    /** Saves from the in-game menu to the slot and closes the tip. */
    private void saveTo(int slot) throws Exception {
        press(LEFT_SOFT);
        waitForState(0);
        press(DOWN, FIRE);
        waitForState(1);
        // Slot n needs n - 1 DOWN presses from the starting cursor on slot 1.
        for (int i = 1; i < slot; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForState(7);
        closeTip();
        waitForMap();
    }


    /** Map, party, stats, bag, quests, flags and the characters that stand still. */
    private String snapshot() throws Exception {
        StringBuilder s = new StringBuilder();
        // Each value is prefixed with its field name, so a mismatch shows which field differs.
        for (String f : new String[] {"currentMap", "silver", "chapter", "mode"}) {
            s.append(f).append(get(f)).append(' ');
        }
        for (String f : new String[] {"attackPoints", "agilityPoints", "constitutionPoints", "innerPowerPoints", "freePoints", "armorIds",
                "weaponIds", "bootIds", "headgearIds", "bracerIds", "skillMenuRows"}) {
            s.append(f).append(Arrays.toString((int[]) get(f)));
        }
        s.append(Arrays.deepToString((Object[]) get("bagItems"))).append(Arrays.deepToString((Object[]) get("quests")));
        // Column 5 of each action-script row and column 1 of each event row are compared as flags.
        for (short[] row : (short[][]) get("actionScript")) {
            s.append(row[5]);
        }
        for (short[] row : (short[][]) get("eventData")) {
            s.append(row[1]);
        }
        for (Object a : (Object[]) get("actors")) {
            int kind = (Integer) of(a, "kind");
            s.append("\n").append(kind).append(' ').append(of(a, "typeCode"));
            for (String f : new String[] {"removed", "reversePath", "hp", "mp", "experience", "level"}) {
                s.append(' ').append(f).append(of(a, f));
            }
            if (kind != 1 && kind != 2) { // enemies walk on after the load
                // Pixel positions divided by 16 give tile coordinates, so small in-tile offsets do
                // not count.
                s.append(" at ").append((Integer) of(a, "pixelX") / 16).append(',').append((Integer) of(a, "pixelY") / 16);
            }
        }
        return s.append(" facing").append(of(get("player"), "facing")).toString();
    }
}
