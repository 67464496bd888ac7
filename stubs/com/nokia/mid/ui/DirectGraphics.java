// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: written on MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws the whole image flipped or turned: 0x2000 mirrors left-right, 0x4000 turns it upside down,
     * 90 / 180 / 270 turn it counter-clockwise, 0 draws it as is.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case 0x2000:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 0x4000:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 0x6000:
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
            default:
                transform = Sprite.TRANS_NONE;
                break;
        }
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
