/*
 * Starts a new game and checks that the pack data the game loaded is self-consistent. It checks
 * that every sprite's module rectangles fit inside that sprite's sheet, that each frame shape's
 * effect modules fit the last sheet, and that map tile indices stay within the tile sheet. A
 * second test writes a palette table into MainMIDlet's static field and decodes /menu_data's first
 * frame through loadFrames. It then checks that the frame's pixel takes the variant's colour.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The shipped packs, read back through the game's own loaders when a new game loads them. */
public class PacksTest extends GameTest {
    @Test
    public void gameDataAndSheetsCoverEverySpriteModule() throws Exception {
        newGame();
        Image[] sheets = (Image[]) get("spriteImages");
        short[][] modules = (short[][]) get("spriteImageData");
        short[][] shapes = (short[][]) get("frameTable");
        // There is one more sheet than module tables; the extra sheet, index 35, is the one effect
        // modules are checked against below.
        assertEquals(36, sheets.length);
        assertEquals(35, modules.length);
        assertEquals("21 skill tables read last", 21, ((short[][][]) get("skillTables")).length);
        for (int i = 0; i < modules.length; i++) {
            assertModulesInside("sprite " + i, modules[i], sheets[i]);
        }
        for (int shape = 0; shape < shapes.length; shape++) {
            // A value of -1 in column 6 means the shape has no effect; any other value indexes the
            // module tables.
            if (shapes[shape][6] != -1) {
                assertModulesInside("effect of shape " + shape, modules[shapes[shape][6]], sheets[35]);
            }
        }
        byte[][] tiles = (byte[][]) of(get("camera"), "mapData");
        Image tileSheet = (Image) of(get("camera"), "tileSheet");
        // Only whole 16x16 cells count, so for example a 160x48 sheet gives 10 * 3 = 30 tiles.
        int tileCount = tileSheet.getWidth() / 16 * (tileSheet.getHeight() / 16);
        for (int y = 0; y < tiles.length; y++) {
            for (int x = 0; x < tiles[y].length; x++) {
                // The mask reads the byte unsigned, so a stored -56 is compared as 200; the bound
                // is inclusive.
                assertTrue("tile " + x + "," + y, (tiles[y][x] & 0xff) <= tileCount);
            }
        }
    }

    @Test
    public void aPaletteVariantRecoloursAFrameWithItsChunkCrcRight() throws Exception {
        Class<?> midlet = harness.midletClass("MainMIDlet");
        java.lang.reflect.Field palettes = midlet.getDeclaredField("palettes");
        palettes.setAccessible(true);
        // /menu_data's first frame is flat c06020; variant 1 turns it into 9080a0
        palettes.set(null, new byte[][] {{2, (byte) 0xc0, 0x60, 0x20, (byte) 0x90, (byte) 0x80, (byte) 0xa0, 0, 0, 0}});
        Image[] frames = (Image[]) midlet.getMethod("loadFrames", String.class, int.class, int.class)
                .invoke(null, "/menu_data", 0, 1);
        assertNotNull("the recoloured frame decodes", frames[0]);
        int[] pixel = new int[1];
        // Reads only the top-left pixel; the mask below drops alpha.
        frames[0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x9080a0, pixel[0] & 0xffffff);
    }

    private static void assertModulesInside(String what, short[] rects, Image sheet) {
        // Steps through groups of x, y, width, height; the m + 3 bound skips a trailing incomplete
        // group.
        for (int m = 0; m + 3 < rects.length; m += 4) {
            assertTrue(what + " module " + m / 4, rects[m] >= 0 && rects[m + 1] >= 0
                    && rects[m] + rects[m + 2] <= sheet.getWidth() && rects[m + 1] + rects[m + 3] <= sheet.getHeight());
        }
    }
}
