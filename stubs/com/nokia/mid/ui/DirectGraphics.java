/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which MicroEmulator does not
 * have. Only the members the client calls are here; they draw through MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /** Draws img turned by manipulation (flips and counter-clockwise turns, or 0 for none). */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Fills a triangle in the ARGB colour argbColor. */
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
