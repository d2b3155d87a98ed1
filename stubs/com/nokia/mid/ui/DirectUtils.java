/*
 * Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui): hands out a DirectGraphics that
 * draws through the MIDP 2.0 Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                int old = g.getColor();
                // The alpha byte is dropped, so translucent colours draw opaque. Nokia's
                // DirectGraphics.fillTriangle takes the full ARGB value.
                g.setColor(argbColor & 0xffffff);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
                g.setColor(old);
            }
        };
    }

    /** Nokia turns counter-clockwise, MIDP clockwise; a vertical flip is a mirror turned by 180. */
    static int transform(int manipulation) {
        boolean h = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        int turn = manipulation & 0x1ff;
        if (h && v) {
            h = v = false;
            turn += 180;
        }
        switch (turn % 360) {
            case 90:
                return h ? Sprite.TRANS_MIRROR_ROT90 : v ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
            case 180:
                return h ? Sprite.TRANS_MIRROR_ROT180 : v ? Sprite.TRANS_MIRROR : Sprite.TRANS_ROT180;
            case 270:
                return h ? Sprite.TRANS_MIRROR_ROT270 : v ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
            default:
                return h ? Sprite.TRANS_MIRROR : v ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
        }
    }
}
