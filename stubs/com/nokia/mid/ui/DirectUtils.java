// Stand-in for the Nokia phone's own UI API (com.nokia.mid.ui).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    // ── the extended context of `g`; nothing of it is drawn through here ─
    public static DirectGraphics getDirectGraphics(Graphics g) {
        // This is a fresh empty object on each call, tied to no Graphics.
        return new DirectGraphics() {
        };
    }
}
