// Stand-in for the Nokia phone's own UI API (com.nokia.mid.ui), which no
// registry serves: a canvas that takes the whole screen, so that the soft
// keys reach keyPressed() as the phone's key codes (-6, -7, select -5).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
