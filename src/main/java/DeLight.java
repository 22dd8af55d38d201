import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class DeLight extends MIDlet {
    private PinballCanvas engine;
    public boolean started = true;

    public DeLight() {
        engine = new PinballCanvas(this);
        engine.gameThread.start();
    }

    public void startApp() {
        if (!engine.isEmulator()) {
            DeviceControl.setLights(0, 100);
        }

        if (started) {
            engine.resumeGame();
            engine.showScreen((Displayable) engine);
            started = false;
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
