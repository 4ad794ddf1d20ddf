/*
 * Checks the title menu's sound option. Sound starts off; toggling it on starts song 0 with a
 * player, and toggling again stops it. After exit and a restart the level reads 80 and the title
 * song plays again. The intro stays silent, and the map asks for song 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 19: the sound setting, kept in the record "GCJZNLS", and each screen's song. */
public class SoundTest extends GameTest {
    @Test
    public void soundTogglesSurvivesARestartAndEachScreenAsksForItsSong() throws Exception {
        toTitleMenu();
        assertEquals("off on a new phone", 0, intOf("soundLevel"));
        assertEquals(-1, intOf("currentSong"));
        // RIGHT, RIGHT moves to the sound entry, third in the menu's top row.
        press(RIGHT, RIGHT, FIRE);
        waitUntil("the title song /0.mid", () -> intOf("currentSong") == 0 && get("midiPlayer") != null);
        press(FIRE);
        waitUntil("silence", () -> intOf("currentSong") == -1 && get("midiPlayer") == null);
        press(FIRE);
        waitUntil("the title song again", () -> intOf("currentSong") == 0);
        press(DOWN, FIRE); // exit, which keeps the setting

        restart();
        toTitleMenu();
        assertEquals(80, intOf("soundLevel"));
        waitUntil("the title song after the restart", () -> intOf("currentSong") == 0);
        press(FIRE);
        waitForState(7);
        assertEquals("the intro is silent", -1, intOf("currentSong"));
        // FIRE is pressed until firstLoad clears, paging through the intro.
        while (is("firstLoad")) {
            press(FIRE);
        }
        waitForMap();
        waitUntil("the map song /2.mid", () -> intOf("currentSong") == 2);
    }
}
