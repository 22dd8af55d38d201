// Stand-in for the Nokia phone's own sound API (com.nokia.mid.sound).
package com.nokia.mid.sound;

public interface SoundListener {

    // ── `event` is the sound's new state (1 = stopped) ───────────────────
    void soundStateChanged(Sound sound, int event);
}
