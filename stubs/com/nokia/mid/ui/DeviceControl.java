// Stand-in for the Nokia phone's own UI API (com.nokia.mid.ui): the phone's
// backlight and vibra, which an emulator does not have.
package com.nokia.mid.ui;

public class DeviceControl {

    // ── sets backlight `num` to `level` percent: no backlight here ───────
    public static void setLights(int num, int level) {
    }

    // ── runs the vibra at `freq` percent for `duration` ms: no vibra here ─
    public static void startVibra(int freq, long duration) {
    }
}
