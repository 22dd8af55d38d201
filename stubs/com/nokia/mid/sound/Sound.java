// Stand-in for the Nokia phone's own sound API (com.nokia.mid.sound): the
// phone's tone player. It plays nothing; a play keeps the sound in the
// playing state for a short silent while, then the listener is told that
// it stopped, as it is on stop().
package com.nokia.mid.sound;

import java.util.Timer;
import java.util.TimerTask;

public class Sound {

    // ── states, as told to the listener ──────────────────────────────────
    private static final int PLAYING = 0;
    private static final int STOPPED = 1;

    // ── how long a silent play lasts (ms) ────────────────────────────────
    private static final long PLAY_TIME = 200L;

    // ── ends the plays of all sounds ─────────────────────────────────────
    private static final Timer timer = new Timer();

    // ── current state, PLAYING or STOPPED ────────────────────────────────
    private int state = STOPPED;

    // ── ends the current play; null while stopped ────────────────────────
    private TimerTask ending = null;

    // ── told when a play ends ────────────────────────────────────────────
    private SoundListener listener = null;

    /**
     * Data and type are ignored here, while the phone builds the sound from them.
     */
    public Sound(byte[] data, int type) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    // ── the gain (0–255) of a sound that is not heard ────────────────────
    public void setGain(int gain) {
    }

    // ── starts a silent play; its end is told after this call returns ────
    public synchronized void play(int loops) {
        // The loop count is ignored, and every play ends after PLAY_TIME.
        if (ending != null) ending.cancel();
        state = PLAYING;
        ending = new TimerTask() {
            public void run() {
                end(this);
            }
        };
        timer.schedule(ending, PLAY_TIME);
    }

    public void stop() {
        end(ending);
    }

    // ── stops the play that `play` started, if it still runs ─────────────
    private void end(TimerTask play) {
        synchronized (this) {
            if (state != PLAYING || play != ending) return;
            ending.cancel();
            ending = null;
            state = STOPPED;
        }
        if (listener != null) listener.soundStateChanged(this, STOPPED);
    }
}
