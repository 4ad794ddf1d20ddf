// Stand-in for the Nokia UI API (not the vendor's code), written from the game's calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Declares only two of Nokia's DirectGraphics methods.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    /** Counter-clockwise rotations. */
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;
    /** One short a pixel: 4 bits each of alpha, red, green, blue. */
    int TYPE_USHORT_4444_ARGB = 4444;

    /** Draws the image flipped and/or rotated; the anchor applies to the manipulated image. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format);
}
