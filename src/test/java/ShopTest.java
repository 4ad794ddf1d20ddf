import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: the shop of the shopkeeper (kind 6) in 青石村. */
public class ShopTest extends GameTest {
    @Test
    public void buysForSilverAndSellsForAThirdButNoQuestItem() throws Exception {
        newGame();
        waitForMap();
        // 玉佩, the quest item, from the chest at (2,9); then below the shop's counter at (15,7)
        walk(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        press(FIRE);
        assertEquals("获得 <玉佩>", tip());
        closeTip();
        walk(UP, UP, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        press(FIRE);
        waitForScreen(5);
        // its stock: 金创药 20, 回气丹 30, 大还丹 80, 续命散 120, 皮甲 150, 铁剑 300
        assertArrayEquals(new int[] {10, 11, 12, 13, 6, 1}, (int[]) get("shopStock"));
        assertEquals(100, intOf("silver"));

        press(FIRE);
        assertEquals("购得 <金创药>花费银两20两", tip());
        assertEquals(80, intOf("silver"));
        // One bought makes 4, so a new game's bag already holds 3 of item 10.
        assertEquals(4, bagCount(10));
        closeTip();

        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        // Five steps right reach the 铁剑 at 300, more than the 80 on hand.
        assertEquals("银两不足", tip());
        assertEquals(80, intOf("silver"));
        assertEquals(1, bagCount(1));
        closeTip();

        // the bag's first cell: 布衣 (20) sells for 6
        press(LEFT, LEFT, LEFT, LEFT, LEFT, DOWN, DOWN, DOWN, FIRE);
        // A third of the price, rounded down: 20 / 3 = 6.
        assertEquals("售出 <布衣>得到银两6两", tip());
        assertEquals(86, intOf("silver"));
        assertEquals(0, bagCount(5));
        closeTip();

        // 玉佩 is now the sixth item
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        assertEquals("任务物品，不可出售！", tip());
        assertEquals(86, intOf("silver"));
        // The refused quest item stays in the bag.
        assertEquals(1, bagCount(14));
        closeTip();

        press(RIGHT_SOFT);
        waitForScreen(7);
    }
}
