// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: written on MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /** A mutable image filled with the colour argb; with alpha 0 it is left as created. */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        if ((argb >>> 24) != 0) {
            Graphics g = image.getGraphics();
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(0, 0, width, height);
        }
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
