/*
 * Shows the five high scores in its own thread. When no entry is selected, run() scrolls the
 * scores in from the right and the logo in from the left, then holds them with randomly placed
 * animated flares until stopped. With an entry index from startAt, it instead blinks that score,
 * and after three seconds it fires the command bound to key -7. paint() draws whatever phase run()
 * has set and reads the scores from the host. Keys bound with addKeyCommand go to the command
 * listener.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashCanvas
        extends FullCanvas
        implements Runnable {
    private PinballCanvas host = null;
    private volatile boolean stopRequested = false;
    /**
     * Multiplier for the scroll: offset falls by 4 * speed pixels per frame.
     */
    private int speed = 3;
    /**
     * Per-frame pause that paint() adds in the emulator.
     */
    private int delay = 0;
    /**
     * Picks the paint branch: 1 scrolling, 2 static with flares, 3 blinking; at 0, before run()
     * sets it, nothing is drawn.
     */
    private int phase = 0;
    /**
     * Index of the score to blink, or -1 for the scrolling intro; set by startAt.
     */
    private int selected = -1;
    /**
     * Horizontal scroll position; it starts at 128, and phase 1 ends once it falls below -160.
     */
    private int offset = 0;
    private Image bgImage = null;
    private Image logoImage = null;
    private Image flareImage = null;
    private Image logoFlashImage = null;
    /**
     * Position and animation frame of each of the ten phase-2 flares.
     */
    private int[] flareX = new int[10];
    private int[] flareY = new int[10];
    private int[] flareFrame = new int[10];
    private long startTime = 0L;
    private boolean blink = false;
    /**
     * Non-null while run() is active; startAt does not launch a second thread until run() clears
     * this at its end.
     */
    public Thread thread = null;
    private CommandListener commandListener = null;
    private Hashtable keyCommands = new Hashtable();

    public SplashCanvas(PinballCanvas in_host, int in_speed, int in_delay, boolean playMusic) {
        host = in_host;
        speed = in_speed;
        delay = in_delay;
        setFullScreenMode(true);
        if (playMusic) host.playMusic(1);
    }

    /**
     * Mixes the two colors channel by channel, giving color2 a weight of alpha out of 256: 0 gives
     * color1 and 256 gives color2. For example, 0x000000 and 0xFFFFFF at 128 give 0x7F7F7F.
     */
    public int blendColor(int color1, int color2, int alpha) {
        int inverseAlpha = 256 - alpha;
        int blendedR = ((color1 & 0xFF) * inverseAlpha + (color2 & 0xFF) * alpha) >> 8;
        int blendedG = (((color1 >> 8) & 0xFF) * inverseAlpha + ((color2 >> 8) & 0xFF) * alpha) >> 8;
        int blendedB = (((color1 >> 16) & 0xFF) * inverseAlpha + ((color2 >> 16) & 0xFF) * alpha) >> 8;
        return blendedR + (blendedG << 8) + (blendedB << 16);
    }

    public void run() {
        // Load splash images
        bgImage = PinballCanvas.loadImage("/hsbg.png");
        flareImage = PinballCanvas.loadImage("/flare.png");
        logoImage = PinballCanvas.loadImage("/hslogo.png");
        logoFlashImage = PinballCanvas.loadImage("/hslogof.png");

        if (selected < 0) {
            // Scrolling phase
            phase = 1;
            // The loop ends when stop() is called or offset drops below -160. With speed 3 the
            // step is 12 pixels, so 25 frames are drawn before offset reaches -172.
            offset = 128;
            while (true) {
                if (offset < -192 || stopRequested || offset < -160)
                    break;
                repaint();
                serviceRepaints();
                Thread.yield();
                offset -= 4 * speed;
            }

            // Static display after scrolling
            phase = 2;
            startTime = System.currentTimeMillis();
            // Flares get random positions in 0..94 and 0..96 and a start frame in 0..15. Masking
            // with 0xFFFFFF makes nextInt non-negative before the remainder.
            for (int i = 0; i < flareFrame.length; i++) {
                flareX[i] = (PinballCanvas.random.nextInt() & 0xFFFFFF) % 95;
                flareY[i] = (PinballCanvas.random.nextInt() & 0xFFFFFF) % 97;
                flareFrame[i] = (PinballCanvas.random.nextInt() & 0xFFFFFF) % 16;
            }

            while (!stopRequested) {
                // Refresh
                repaint();
                serviceRepaints();

                // Frame delay
                try {
                    // Fixed 60 ms pace for the flare animation.
                    Thread.sleep(60L);
                } catch (Exception exception1) {
                }
            }
        } else {
            // Blinking phase to highlight the selected entry
            phase = 3;
            long timerStartTime = System.currentTimeMillis();
            while (!stopRequested) {
                try {
                    // Refresh
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                    try {
                        Thread.sleep(200L);
                    } catch (Exception exception) {
                    }
                    // Once three seconds have passed, the key -7 command is fired on every pass,
                    // about every 200 ms, until stopRequested is set. With no listener or no such
                    // command, the thread sets the flag itself.
                    if (timerStartTime + 3000L < System.currentTimeMillis()) {
                        Command command = (Command) keyCommands.get(new Integer(-7));
                        if (commandListener == null || command == null) {
                            stopRequested = true;
                            continue;
                        }
                        commandListener.commandAction(command, this);
                    }
                } catch (Exception exception) {
                    // An exception from repainting or from the listener is swallowed, so the blink
                    // loop keeps running.
                    Thread.yield();
                }
            }
        }
        // Sound is stopped whichever branch ended, including music the constructor started.
        host.stopAllSound();

        // Free memory and end
        bgImage = null;
        flareImage = null;
        logoImage = null;
        System.gc();
        // Clearing thread lets a later start() or startAt() launch a new run.
        thread = null;
    }

    public void paint(Graphics g) {
        int i, j;

        // Paint chosen phase
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.setColor(0xFFFFFF);
        switch (phase) {
            // Scroll splash into the screen
            case 1: {
                g.drawImage(bgImage, 0, 0, 20);
                j = 16;
                for (i = 0; i < 5; i++) {
                    // Each score trails the previous one by 32 pixels. It fades from black toward
                    // white while xPos is in -50..9; for example, xPos -25 gives alpha 100. It is
                    // drawn at 64 + max(0, xPos), so it stays centred once xPos is negative.
                    int xPos = offset + (i << 5);
                    if (xPos >= -50 && xPos < 10) {
                        g.setColor(blendColor(0x000000, 0xFFFFFF, (xPos + 50) * 4));
                    } else {
                        g.setColor(0x000000);
                    }
                    // Anchor 17 is TOP | HCENTER, so x 64 centres the text on the 128-pixel width,
                    // with rows 17 pixels apart starting at y 16.
                    g.drawString("" + host.highScores[i], 64 + Math.max(0, xPos), j, 17);
                    j += 17;
                }
                // The logo's x is 64 minus max(0, offset + 160), so it moves right and reaches 64
                // once offset is -160. Anchor 33 is BOTTOM | HCENTER.
                g.drawImage(logoImage, 64 - Math.max(0, offset + 160), 120, 33);
                break;
            }
            // Paint static splash
            case 2: {
                g.drawImage(bgImage, 0, 0, 20);
                j = 16;
                for (i = 0; i < 5; ++i) {
                    g.drawString("" + host.highScores[i], 64, j, 17);
                    j += 17;
                }

                // "Flash" effect
                if (System.currentTimeMillis() - startTime < 70L) {
                    // The flash image is drawn only during the first 70 ms after phase 2 starts.
                    g.drawImage(logoFlashImage, 64, 120, 33);
                } else {
                    g.drawImage(logoImage, 64, 120, 33);
                }

                // Draw flares
                for (i = 0; i < flareFrame.length; i++) {
                    // Each flare is a 33x31 window onto a strip of cells 33 pixels apart. Frames 0
                    // to 5 pick cells 0, 1, 2, 1, 0 and -1, and at -1 the strip lies right of the
                    // window, so nothing shows.
                    g.setClip(flareX[i], flareY[i], 33, 31);
                    g.drawImage(flareImage, flareX[i] - (flareFrame[i] < 3 ? flareFrame[i] : 4 - flareFrame[i]) * 33, flareY[i], 20);
                    flareFrame[i]++;
                    // After frame 5 the flare jumps to a new random spot and restarts at frame 0.
                    // Because paint advances the frames, the animation speed follows the repaint
                    // rate.
                    if (flareFrame[i] > 5) {
                        flareX[i] = (PinballCanvas.random.nextInt() & 0xFFFFFF) % 95;
                        flareY[i] = (PinballCanvas.random.nextInt() & 0xFFFFFF) % 97;
                        flareFrame[i] = 0;
                    }
                }
                // Resets the clip to the full 128x128 screen for the next frame.
                g.setClip(0, 0, 128, 128);
                break;
            }
            // Paint blinking splash
            case 3: {
                // Paint background
                g.drawImage(bgImage, 0, 0, 20);

                // Show and hide the selected entry
                blink = !blink;
                j = 16;
                for (i = 0; i < 5; ++i) {
                    // blink flips on every paint, so with run()'s 200 ms pause the selected score
                    // is hidden on every other frame.
                    if (i != selected || !blink) {
                        g.drawString("" + host.highScores[i], 64, j, 17);
                    }
                    j += 17;
                }
                g.drawImage(logoImage, 64, 120, 33);
                break;
            }
        }

        // If in the emulator, artificially slow down the frame rate
        if (host.isEmulator()) {
            // In the emulator, the frame is slowed by delay ms, or by 20 ms when delay is below
            // -1; a delay of -1 throws inside sleep and is swallowed.
            if (delay < -1) {
                try {
                    Thread.sleep(20L);
                } catch (Exception exception) {
                }
            } else {
                try {
                    Thread.sleep(delay);
                } catch (Exception exception) {
                }
            }
        }
    }

    public void start() {
        startAt(-1);
    }

    /**
     * While a thread is running, a new index only changes which score paint blinks; run() already
     * chose its branch when it started.
     */
    public void startAt(int pos) {
        selected = pos;
        if (thread == null) {
            stopRequested = false;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Only sets the flag; the thread exits after its current frame or sleep and then stops all
     * sound.
     */
    public void stop() {
        stopRequested = true;
    }

    public void setCommandListener(CommandListener cl) {
        commandListener = cl;
    }

    /**
     * Looks up the key code boxed as an Integer and passes this canvas as the displayable.
     */
    public void keyPressed(int keyCode) {
        // Fire command action
        Command command = (Command) keyCommands.get(new Integer(keyCode));
        if (command != null && commandListener != null) {
            commandListener.commandAction(command, this);
        }
    }

    public void addKeyCommand(Command command, int keyCode) {
        keyCommands.put(new Integer(keyCode), command);
    }
}
