/*
 * Creates the PinballCanvas and starts its game thread during construction. startApp sets light 0
 * to level 100 when not in the emulator. On first start it resumes and shows the game, and on
 * later starts it restores the screen. destroyApp pauses and saves the game and stops the sound
 * thread before notifying destruction.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.midlet.MIDlet;

public class DeLight extends MIDlet {
    private PinballCanvas engine;
    public boolean firstStart = true;

    public DeLight() {
        engine = new PinballCanvas(this);
        engine.gameThread.start();
    }

    public void startApp() {
        if (!engine.isEmulator()) {
            DeviceControl.setLights(0, 100);
        }

        if (firstStart) {
            engine.resumeGame();
            engine.showScreen(engine);
            firstStart = false;
        } else {
            engine.restoreScreen();
        }
    }

    public void pauseApp() {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        engine.pauseGame();
        engine.saveGame();
        engine.soundPlayer.stopThread();
        notifyDestroyed();
    }
}
