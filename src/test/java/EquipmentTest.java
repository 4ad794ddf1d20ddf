import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: equipment from the in-game menu, the hero chosen first when a partner is in the party. */
public class EquipmentTest extends GameTest {
    /** Menu, its second entry, equipment, then the hero. */
    void openEquipment() throws Exception {
        set(canvas, "mode", 1); // the partner in the party (script row 81 sets it)
        press(LEFT_SOFT);
        waitForScreen(0);
        press(RIGHT, FIRE);
        waitForScreen(14);
        press(FIRE);
        waitForScreen(13);
        assertEquals(0, intOf("activeColumn"));
        press(FIRE);
        waitForScreen(15);
        assertSame(get("player"), get("mainPlayer"));
    }

    /** The stat numbers on the left of the screen. */
    int[] statsShown() throws Exception {
        // Gives the canvas time to repaint before the screenshot.
        Thread.sleep(200);
        // A 32 x 100 block at (55, 50), read with a scan width of 32.
        return harness.screenshot().getRGB(55, 50, 32, 100, null, 0, 32);
    }

    @Test
    public void equippingSwapsWithTheBagAndChangesTheStatsShown() throws Exception {
        newGame();
        waitForMap();
        Object hero = get("player");
        int second = (Integer) of(hero, "agility");
        int third = (Integer) of(hero, "constitution");
        openEquipment();
        int[] before = statsShown();

        // the list: 布衣 (worn), 皮甲, 铁剑 (level 3)
        press(FIRE);
        assertEquals("与目前装备相同", tip());
        closeTip();

        press(RIGHT, FIRE);
        assertEquals("<皮甲>装备成功", tip());
        closeTip();
        // 6 is 皮甲's id. 布衣 (5) goes back to the bag, making 2.
        assertEquals(6, ((int[]) get("armorIds"))[0]);
        assertEquals(0, bagCount(6));
        assertEquals(2, bagCount(5));
        assertEquals(second + 1, of(hero, "agility"));
        // 皮甲 gives constitution +3 against 布衣's +1, a net +2, and agility +1.
        assertEquals(third + 2, of(hero, "constitution"));
        assertFalse(java.util.Arrays.equals(before, statsShown()));

        // 皮甲 left the list: the cursor is on 铁剑
        press(FIRE);
        assertEquals("升至3级才可装备", tip());
        closeTip();
        // The refused 铁剑 leaves 木剑 (0) worn.
        assertEquals(0, ((int[]) get("weaponIds"))[0]);
        assertEquals(1, bagCount(1));
    }

    @Test
    public void theItemTypePicksTheSlotAndTheHero() throws Exception {
        newGame();
        waitForMap();
        // worn by the hero: 布巾 (type 2), 护腕 (4), 木剑 (0); new: 护身符 (5), and 铁枪 (1) for the partner
        for (int item : new int[] {4, 7, 0, 9, 3}) {
            call("addItem", item, 0);
        }
        openEquipment();
        // the hero's list: 布衣, 皮甲, 铁剑, 布巾, 护腕, 木剑, 护身符
        press(RIGHT, RIGHT, RIGHT);
        for (int i = 0; i < 3; i++) {
            press(FIRE);
            assertEquals("与目前装备相同", tip());
            closeTip();
            press(RIGHT);
        }
        press(FIRE);
        assertEquals("<护身符>装备成功", tip());
        closeTip();
        // 护身符 (type 5) goes into the same slot as 草鞋, which returns to the bag.
        assertEquals(9, ((int[]) get("bootIds"))[0]);
        assertEquals(1, bagCount(8));

        press(RIGHT_SOFT);
        waitForScreen(13);
        press(RIGHT, FIRE);
        waitForScreen(15);
        assertSame(get("partnerActor"), get("mainPlayer"));
        // the partner's list: 布衣, 皮甲, 布巾, 护腕, 铁枪, 草鞋 (worn by the partner too)
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        assertEquals("与目前装备相同", tip());
        closeTip();
        press(LEFT, FIRE);
        assertEquals("<铁枪>装备成功", tip());
        closeTip();
        // The partner's slot is index 1; 木枪 (2) goes back to the bag.
        assertArrayEquals(new int[] {0, 3}, (int[]) get("weaponIds"));
        assertEquals(1, bagCount(2));
    }
}
