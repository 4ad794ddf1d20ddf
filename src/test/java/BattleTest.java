import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Jobs 9-11: battle, skills and medicine in a fight, on the first map's bandit and wolves. */
public class BattleTest extends GameTest {

    @Test
    public void job9_theBanditReachingThePlayerIsFoughtAndWonWithDropExperienceAndLevelUp() throws Exception {
        newGame();
        odds(0); // a silver drop (60), the bandit's first move (25 damage)
        meetTheBandit();
        Object hero = get("heroFighter");
        Object bandit = ((Object[]) get("foes"))[0];
        assertEquals(0, num(hero, "actionGauge"));
        awaitPartyTurn(); // the gauge filled: the command menu on "attack"
        press(FIRE); // a single foe is struck at once: walk up, strike
        // 42 is the plain attack's damage here. The wolves below take the same 42.
        waitUntil("the damage shows", () -> num(bandit, "floatNumber") == -42);
        waitUntil("the bandit is hurt", () -> num(bandit, "hp") == 150 - 42);
        waitUntil("the bandit strikes back", () -> num(hero, "hp") == 120 - 25);
        String tips = fightToTheEnd();
        assertTrue(tips, tips.contains("获得银两60两") && tips.contains("<杨文谦>升至2级"));
        closeTip();
        waitForState(2); // stat points after the level-up
        assertEquals(3, ((int[]) get("freePoints"))[0]);
        press(RIGHT_SOFT);
        waitForState(7);
        Object player = get("player");
        assertEquals(0, intOf("currentMap"));
        assertEquals(14, num(player, "pixelX") / 16);
        assertEquals(2, num(player, "level"));
        assertEquals(0, num(player, "experience")); // experience starts again
        // 2 * 2 * 19 + 81 = 157.
        assertEquals(2 * 2 * 19 + 81, num(player, "nextLevelExp")); // experience for level 3
        assertEquals(140, num(player, "hp"));
        assertEquals(160, intOf("silver"));
    }

    @Test
    public void wolvesTargetChoiceEscapeAtTheOddsAndHpCarriedBack() throws Exception {
        newGame();
        odds(0); // escape rolls even: it fails
        meetTheWolves();
        Object hero = get("heroFighter");
        Object[] wolves = (Object[]) get("foes");
        awaitPartyTurn();
        // FIRE on "attack" opens the target choice when there are two foes.
        press(FIRE, RIGHT); // two wolves: the target choice, moved to the second
        assertEquals(3, intOf("battleCommand"));
        assertEquals(1, intOf("targetIndex"));
        press(FIRE);
        waitUntil("the second wolf is hurt", () -> num(wolves[1], "hp") == 76 - 42);
        assertEquals(76, num(wolves[0], "hp"));
        awaitPartyTurn();
        press(LEFT, FIRE);
        assertEquals("[[逃跑失败]]", Arrays.deepToString((Object[]) get("tipLines")));
        // A full gauge reads 2000 at the command menu, so a lower value means the turn was used.
        waitUntil("the turn is spent", () -> num(hero, "actionGauge") < 2000 && intOf("screenState") == 8);
        awaitPartyTurn();
        int hp = num(hero, "hp");
        assertEquals(120 - 15 - 15, hp); // both wolves bit
        odds(2); // odd: it succeeds
        press(LEFT, FIRE);
        waitForState(7);
        assertEquals(0, intOf("currentMap"));
        assertEquals(hp, num(get("player"), "hp"));
        // 56 is the starting mp; a successful escape leaves it unchanged.
        assertEquals(56, num(get("player"), "mp"));
    }

    @Test
    public void theTigerWinsAndOnlyLoadingIsLeft() throws Exception {
        newGame();
        pressUntil("the mountain map", UP, () -> intOf("currentMap") == 1);
        waitForState(7);
        // up the road to the tiger, which acts first and kills
        pressUntil("the tiger", UP, () -> intOf("screenState") != 7 || is("paused"));
        waitUntil("the loss", () -> get("tipLines") != null);
        assertEquals("[[游戏失败]]", Arrays.deepToString((Object[]) get("tipLines")));
        closeTip();
        waitForState(1); // the load screen
        // Index 4 is "load" in the 3x3 menu grid.
        assertEquals(4, intOf("menuIndex"));
        press(RIGHT_SOFT);
        waitForState(0);
        press(RIGHT_SOFT, UP, LEFT, FIRE); // no way back to the game, status refused
        assertEquals(0, intOf("screenState"));
        assertTrue(Arrays.deepToString((Object[]) get("tipLines")).contains("游戏失败，请选择读档"));
    }

    @Test
    public void job10_skillListShowsDamagePaysManaAndRefusesWhenShort_thenBothHeroesRiseALevel() throws Exception {
        newGame();
        walk(DOWN, false, 11);
        // A 90-second limit on walking through the whole script.
        long end = System.currentTimeMillis() + 90000;
        // right onto the trigger at (15,11), then 5 through the script's pages until row 100 is done
        while (((short[][]) get("actionScript"))[100][5] != 1 || intOf("screenState") != 7 || is("paused")
                || get("tipLines") != null) {
            assertTrue("the script ran", System.currentTimeMillis() < end);
            boolean onMap = intOf("screenState") == 7 && !is("paused") && intOf("actionType") == 0;
            // Steps right only while free on the map and left of tile 15. Any other time, FIRE
            // turns the dialogue pages.
            press(onMap && num(get("player"), "pixelX") / 16 < 15 ? RIGHT : FIRE);
        }
        // Two skills plus the cancel row.
        assertEquals(3, ((int[]) get("skillMenuRows"))[0]);
        walk(LEFT, true, 10);
        meetTheBandit(); // with the partner at the hero's side
        Object hero = get("heroFighter");
        Object bandit = ((Object[]) get("foes"))[0];
        awaitPartyTurn();
        assertEquals(2000, num(hero, "actionGauge"));
        // RIGHT moves from "attack" to the skill command.
        press(RIGHT, FIRE);
        String[] texts = ((String[][]) get("skillHelpTexts"))[0];
        assertEquals("破风剑：剑气破风，伤敌61点血。", texts[0]);
        press(DOWN);
        assertEquals("回风斩：回身连斩，伤敌90点血。", texts[1]);
        press(FIRE); // 回风斩 on the only foe
        waitUntil("the bandit is cut", () -> num(bandit, "hp") == 150 - 90);
        // 回风斩 costs 30 mp, leaving 26.
        assertEquals(56 - 30, num(hero, "mp"));
        // The partner's turn also reaches the command menu; attacking with it lets the loop reach
        // the hero's.
        waitUntil("the hero's next turn", () -> {
            if (partyTurn() && num(hero, "actionGauge") < 2000) {
                press(FIRE); // the partner attacks
            }
            return partyTurn() && num(hero, "actionGauge") == 2000;
        });
        // A second 回风斩 needs 30 mp and the hero has 26, so it is refused.
        press(RIGHT, FIRE, DOWN, FIRE);
        assertEquals("[[内力不足]]", Arrays.deepToString((Object[]) get("tipLines")));
        assertEquals(26, num(hero, "mp"));
        waitUntil("the tip closes", () -> get("tipLines") == null);
        press(RIGHT_SOFT, LEFT); // back from the list to "attack"
        String tips = fightToTheEnd();
        assertTrue(tips, tips.contains("<杨文谦>升至2级") && tips.contains("<林冲>升至2级"));
        closeTip();
        waitForState(2); // the hero's stat points, then the partner's
        assertEquals(0, intOf("activeColumn"));
        press(RIGHT_SOFT);
        waitUntil("the partner's stat points", () -> intOf("activeColumn") == 1 && intOf("screenState") == 2 && !is("paused"));
        press(RIGHT_SOFT);
        waitForState(7);
        assertEquals(2, num(get("player"), "level"));
        assertEquals(2, num(get("partnerActor"), "level"));
    }

    @Test
    public void job11_aMedicineFromTheBagRestoresTheHeroAndTheFightGoesOn() throws Exception {
        newGame();
        meetTheWolves();
        Object hero = get("heroFighter");
        awaitPartyTurn();
        press(FIRE, FIRE); // the first wolf
        awaitPartyTurn();
        press(FIRE, RIGHT, FIRE); // the second
        waitUntil("the wolves bite", () -> num(hero, "hp") == 120 - 15 - 15);
        awaitPartyTurn();
        // Two steps right from "attack" reach the item command.
        press(RIGHT, RIGHT, FIRE);
        waitForState(10); // the medicine grid, 金创药 (+50 hp) first
        press(FIRE);
        waitForState(8);
        // 10 is the id of 金创药.
        assertEquals(10, intOf("selectedItem"));
        press(FIRE);
        // 90 + 50 = 140, but the test expects the hp to stop at 120.
        assertEquals(120, num(hero, "hp"));
        assertEquals(2, ((short[][]) get("bagItems"))[1][3]); // of three
        waitUntil("the fight goes on", () -> num(hero, "actionGauge") < 2000);
        awaitPartyTurn();
        assertEquals(8, intOf("screenState"));
        // 5 on a slot past the three medicines: back to the fight, nothing used, the turn kept
        int hp = num(hero, "hp");
        String bag = Arrays.toString(((short[][]) get("bagItems"))[1]);
        press(RIGHT, RIGHT, FIRE);
        waitForState(10);
        // Three steps right put the cursor past the three medicines, on an empty slot.
        press(RIGHT, RIGHT, RIGHT, FIRE);
        waitForState(8);
        // -1 means no item is chosen.
        assertEquals(-1, intOf("selectedItem"));
        press(FIRE); // the item command again
        waitForState(10);
        assertEquals(hp, num(hero, "hp"));
        assertEquals(bag, Arrays.toString(((short[][]) get("bagItems"))[1]));
    }

    int num(Object target, String field) throws Exception {
        return ((Number) of(target, field)).intValue();
    }

    /** Fixes what random.nextInt() gives, so the odds (escape, drops, moves) are known. */
    void odds(final int value) throws Exception {
        set("random", new Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    void walk(int key, boolean across, int tile) throws Exception {
        // A tile is 16 pixels.
        pressUntil("tile " + tile, key, () -> num(get("player"), across ? "pixelX" : "pixelY") / 16 == tile);
    }

    void pressUntil(String what, int key, Callable<Boolean> done) throws Exception {
        // Fails after 30 presses instead of looping forever.
        for (int i = 0; !done.call(); i++) {
            assertTrue(what, i < 30);
            press(key);
        }
    }

    /** From the road at (10,19), right until the bandit at (15,20) fights the player beside it. */
    void meetTheBandit() throws Exception {
        walk(DOWN, false, 19);
        pressUntil("the bandit", RIGHT, () -> intOf("screenState") != 7 || is("paused"));
        waitForState(8);
    }

    /** From the road at (10,19), left until the wolves patrolling x 2..6 reach the player. */
    void meetTheWolves() throws Exception {
        walk(DOWN, false, 19);
        pressUntil("the wolves", LEFT, () -> intOf("screenState") != 7 || is("paused"));
        waitForState(8);
    }

    boolean partyTurn() throws Exception {
        // The interface sprite at sequence 3, with no command under way, marks the open command
        // menu.
        return intOf("screenState") == 8 && !is("paused") && get("tipLines") == null
                && num(get("interfaceSprite"), "sequenceIndex") == 3 && intOf("battleCommand") <= 0;
    }

    void awaitPartyTurn() throws Exception {
        waitUntil("the command menu", this::partyTurn);
    }

    /** Attacks on every turn of the party until the tips of the end come; returns them. */
    String fightToTheEnd() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (get("tipLines") == null) {
            assertTrue("the fight ended", System.currentTimeMillis() < end);
            if (partyTurn()) {
                press(FIRE);
            }
            Thread.sleep(20);
        }
        return Arrays.deepToString((Object[]) get("tipLines"));
    }
}
