// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: written on MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that takes the whole screen. The soft keys reach keyPressed as -6 (left) and -7 (right).
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
