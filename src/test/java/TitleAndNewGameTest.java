import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 1 and 2: the title and a new game. */
public class TitleAndNewGameTest extends GameTest {
    @Test
    public void newGameLoadsTheFirstMapWithThePlayerOnIt() throws Exception {
        newGame();
        assertEquals(0, intOf("currentMap"));
        Object player = get("player");
        assertNotNull(player);
        assertNotNull(get("camera"));
    }
}
