// Stand-in for the Nokia UI API (not the vendor's code), written from the game's calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Only getDirectGraphics is given here. Nokia's DirectUtils also creates images.
 */
public class DirectUtils {
    private DirectUtils() {
    }

    /** A DirectGraphics drawing through the given MIDP Graphics. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Impl(g);
    }

    private static final class Impl implements DirectGraphics {
        private static final int[] PLAIN = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
                Sprite.TRANS_ROT270 };
        private static final int[] MIRRORED = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
                Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };
        private final Graphics g;

        Impl(Graphics g) {
            this.g = g;
        }

        /**
         * Maps a manipulation to a MIDP Sprite transform. Rotations are counter-clockwise, and a
         * flip applies to the rotated image (the game's calls pair FLIP_VERTICAL|ROTATE_90 with
         * TRANS_MIRROR_ROT270 and FLIP_VERTICAL|ROTATE_270 with TRANS_MIRROR_ROT90).
         */
        static int transform(int manipulation) {
            boolean h = (manipulation & FLIP_HORIZONTAL) != 0, v = (manipulation & FLIP_VERTICAL) != 0;
            int ccw = (manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) / 90;
            if (ccw * 90 != (manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) || ccw > 3) {
                throw new IllegalArgumentException("manipulation " + manipulation);
            }
            if (h && v) {
                ccw += 2; // both flips make a half turn
            }
            if (h != v) {
                // flip horizontal after a ccw turn = mirror, then the same turn clockwise;
                // flip vertical = flip horizontal plus a half turn
                return MIRRORED[(ccw + (v ? 2 : 0)) & 3];
            }
            return PLAIN[(4 - ccw) & 3];
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            if (anchor == 0) {
                anchor = Graphics.TOP | Graphics.LEFT;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                int width, int height, int manipulation, int format) {
            // Only 4444 ARGB is drawn in this stub. Nokia's drawPixels also takes other short
            // formats, such as 444 RGB.
            if (format != TYPE_USHORT_4444_ARGB) {
                throw new IllegalArgumentException("format " + format);
            }
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col];
                    int c = ((p & 0xF000) << 12) | ((p & 0x0F00) << 8) | ((p & 0x00F0) << 4) | (p & 0x000F);
                    c |= c << 4; // each 4-bit channel n becomes n * 0x11
                    argb[row * width + col] = transparency ? c : c | 0xFF000000;
                }
            }
            // Through an image rather than drawRGB: the emulator's drawRGB stores the pixels
            // without blending them over what is already drawn.
            drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, 0, manipulation);
        }
    }
}
