/*
 * Plays a looping scripted table animation and also listens for key sequences. run() walks the
 * script table row by row, and column 0 picks the action: moves of the ball, flipper states,
 * origin and speed changes, waits, light toggles or blinks, and shakes. Every frame is built in a
 * 128x128 off-screen buffer that paint() copies to the screen. The script wraps to its first row
 * until stop() sets the volatile stopped flag. keyPressed keeps a short key history and calls the
 * host's applyDebugAction when that history ends with one of the stored sequences. It also
 * forwards keys bound by addKeyCommand to the command listener.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SceneCanvas
        extends FullCanvas
        implements Runnable {
    /**
     * Each row is one instruction for run(). Element 0 is the opcode its switch matches, and the
     * rest are operands: start and end points, milliseconds, speed values, 1-based light numbers
     * or a direction code. Rows run in order, and the list repeats from the top.
     */
    private int[][] script = {
            {3, -44, -186}, {5, 1000}, {8, 2000, 5}, {5, 500}, {4, 8192}, {6, 5}, {10, 155, 271, 155, 295}, {7, 5}, {0, 155, 295, 155, 135}, {5, 500},
            {3, -14, -186}, {5, 1000}, {8, 2000, 1, 7}, {4, 4096}, {0, 18, 246, 18, 266}, {0, 18, 266, 70, 293}, {1, 32}, {6, 1, 7}, {4, 8192}, {0, 76, 280, 107, 187}, {2, 32}, {7, 1, 7}, {5, 500},
            {5, 1000}, {8, 2000, 3, 9}, {4, 4096}, {0, 125, 246, 125, 266}, {0, 125, 266, 87, 293}, {1, 33}, {6, 3, 9}, {4, 8192}, {0, 80, 280, 53, 187}, {2, 33}, {7, 3, 9}, {5, 500},
            {5, 1000}, {8, 2000, 4}, {5, 500}, {6, 4}, {9, 32}, {7, 4}, {5, 500},
            {5, 1000}, {8, 2000, 6}, {5, 500}, {6, 6}, {9, 33}, {7, 6}, {5, 500},
            {5, 1000}, {8, 2000, 2, 8}, {5, 500}, {6, 2, 8}, {9, 30}, {7, 2, 8}, {5, 500},
    };
    /**
     * Key code sequences in typing order; the row index is the value keyPressed passes to
     * applyDebugAction.
     */
    private final int[][] cheatCodes = {
            {53, 52, 56, 52, 54, 52},
            {53, 56, 53, 52, 56, 55, 54},
            {55, 53, 50, 57, 54, 50, 54},
            {51, 50, 54, 50, 51, 54, 54},
            {53, 50, 50, 53, 55, 54, 56},
    };
    /**
     * Most recent key codes with the newest at index 0; ten slots cover the longest sequence of
     * seven.
     */
    private int[] keyHistory = new int[10];
    private PinballCanvas host;
    /**
     * Written by stop() on another thread and polled by every loop in run(); volatile keeps the
     * change visible to that thread.
     */
    private volatile boolean stopped;
    private Image background;
    private Image ballImage;
    private Image[][] flipperImages;
    private Image springImage;
    /**
     * Lit and unlit light sheets, loaded at the start of run() and cleared when it ends, so
     * drawLights depends on run() having loaded them.
     */
    private Image[] digitImages = new Image[2];
    /**
     * State of the nine lights, row-major over a 3x3 grid; script light numbers 1..9 map to
     * indexes 0..8.
     */
    private boolean[] lightsOn = new boolean[9];
    /**
     * Off-screen frame created by run(); while it is still null, paint() copies nothing.
     */
    private Image buffer = null;
    /**
     * Amount the shake counter in opcode 9 drops per frame; it must be positive for that loop to
     * end.
     */
    private int step = 3;
    /**
     * Per-frame pause that paint() adds in the emulator.
     */
    private int frameDelay = 0;
    private Thread thread = null;
    private CommandListener commandListener = null;
    private Hashtable keyCommands = new Hashtable();

    /**
     * Only stores the assets and tuning values; no drawing or thread starts until start().
     */
    public SceneCanvas(PinballCanvas host, Image background, Image ballImage, Image[][] flipperImages, Image springImage, int step, int frameDelay) {
        this.host = host;
        this.background = background;
        this.ballImage = ballImage;
        this.flipperImages = flipperImages;
        this.springImage = springImage;
        this.step = step;
        this.frameDelay = frameDelay;
    }

    public void run() {
        // Everything is drawn in buffer coordinates, and the 128x128 clip resets below match this
        // size.
        buffer = Image.createImage(128, 128);
        Graphics graphics = buffer.getGraphics();
        DirectUtils.getDirectGraphics(graphics);
        digitImages[0] = PinballCanvas.loadImage("/num1.png");
        digitImages[1] = PinballCanvas.loadImage("/num2.png");
        int scriptIndex = 0;
        // Index 0 is set and cleared by value 32 and index 1 by value 33 in opcodes 1 and 2; each
        // entry drives two of the four flipper sprites.
        boolean[] flipperStates = new boolean[2];

        // script execution offsets
        int originX = 0;
        int originY = 0;
        // Divisor that turns a move's distance into a step count. Opcode 4 replaces it, so a
        // larger value gives fewer, longer steps.
        int speed = 4096;

        while (!stopped) {
            int x;
            int y;
            int dx;
            int dy;
            switch (script[scriptIndex][0]) {
                // ---------------------------------------------
                // case 0 : ball movement in a straight line
                // ---------------------------------------------
                case 0: {
                    // Positions keep 10 fractional bits: 155 << 10 is 158720, and x >> 10 gives
                    // back pixel 155 when drawing.
                    x = script[scriptIndex][1] << 10;
                    y = script[scriptIndex][2] << 10;

                    // Subtraction binds tighter than the shift, so this is (end - start) << 10 in
                    // the same fixed-point scale.
                    dx = script[scriptIndex][3] - script[scriptIndex][1] << 10;
                    dy = script[scriptIndex][4] - script[scriptIndex][2] << 10;

                    // The squared length is widened to long before multiplying and shifted right
                    // 10 bits before PinballCanvas.sqrtLong derives the distance.
                    int distance = (int) PinballCanvas.sqrtLong(((long) dx * (long) dx + (long) dy * (long) dy) >> 10);
                    // The step count sets how many frames the move takes, and each frame adds the
                    // same fixed-point increment.
                    int steps = distance / speed;
                    int stepX = dx / steps;
                    int stepY = dy / steps;

                    for (int i = 0; i < steps && !stopped; ++i) {
                        // Each frame redraws the whole scene at the current origin: background,
                        // flippers, ball, then lights. Anchor 20 is TOP | LEFT, so coordinates
                        // name an image's top-left corner.
                        graphics.drawImage(background, originX, originY, 20);

                        for (int j = 0; j < 4; ++j) {
                            // Sprites 0 and 2 follow flipperStates[0], and sprites 1 and 3 follow
                            // flipperStates[1]. The state picks both the image and its offset from
                            // PinballCanvas.spriteOffsets.
                            int stateIndex = flipperStates[j & 1] ? 1 : 0;
                            graphics.drawImage(flipperImages[j][stateIndex], originX + PinballCanvas.spriteOffsets[j][stateIndex][0],
                                    originY + PinballCanvas.spriteOffsets[j][stateIndex][1], 20);
                        }

                        graphics.drawImage(ballImage, (x >> 10) + originX, (y >> 10) + originY, 20);

                        x += stepX;
                        y += stepY;
                        drawLights(graphics);
                        // serviceRepaints blocks until the queued paint has run, so this frame is
                        // copied out before the next one is drawn into the buffer.
                        repaint();
                        serviceRepaints();
                        Thread.yield();
                    }
                    break;
                }
                // ---------------------------------------------
                // case 1, 2 : flipper movement
                // ---------------------------------------------
                case 1: {
                    // Values other than 32 and 33 leave both states unchanged.
                    if (script[scriptIndex][1] == 32) {
                        flipperStates[0] = true;
                    } else if (script[scriptIndex][1] == 33) {
                        flipperStates[1] = true;
                    }
                    break;
                }
                case 2: {
                    if (script[scriptIndex][1] == 32) {
                        flipperStates[0] = false;
                    } else if (script[scriptIndex][1] == 33) {
                        flipperStates[1] = false;
                    }
                    break;
                }
                // ---------------------------------------------
                // case 3 : change rendering offset
                // ---------------------------------------------
                case 3: {
                    // The new origin stays in effect for all later rows until the next opcode 3.
                    // Negative values such as (-44, -186) move the whole scene up and left.
                    originX = script[scriptIndex][1];
                    originY = script[scriptIndex][2];
                    break;
                }
                // ---------------------------------------------
                // case 4 : movement speed setting
                // ---------------------------------------------
                case 4: {
                    speed = script[scriptIndex][1];
                    break;
                }
                // ---------------------------------------------
                // case 5 : timed delay (redraws the scene once, then waits)
                // ---------------------------------------------
                case 5: {
                    // The still frame has no ball. The wait is split into 100 ms sleeps so a
                    // stop() is noticed within about one sleep.
                    long startTime = System.currentTimeMillis();
                    long duration = script[scriptIndex][1];

                    graphics.drawImage(background, originX, originY, 20);
                    for (int j = 0; j < 4; ++j) {
                        int stateIndex = flipperStates[j & 1] ? 1 : 0;
                        graphics.drawImage(flipperImages[j][stateIndex], originX + PinballCanvas.spriteOffsets[j][stateIndex][0],
                                originY + PinballCanvas.spriteOffsets[j][stateIndex][1], 20);
                    }

                    drawLights(graphics);
                    repaint();
                    serviceRepaints();
                    Thread.yield();

                    while (!stopped && System.currentTimeMillis() < startTime + duration) {
                        try {
                            Thread.sleep(100L);
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                }
                // ---------------------------------------------
                // case 6, 7 : lights ON / OFF
                // ---------------------------------------------
                case 6: {
                    // Operands from index 1 on are 1-based light numbers; {6, 1, 7} turns on
                    // lightsOn[0] and lightsOn[6].
                    for (int j = 1; j < script[scriptIndex].length; ++j) {
                        lightsOn[script[scriptIndex][j] - 1] = true;
                    }
                    break;
                }
                case 7: {
                    for (int j = 1; j < script[scriptIndex].length; ++j) {
                        lightsOn[script[scriptIndex][j] - 1] = false;
                    }
                    break;
                }
                // ---------------------------------------------
                // case 8 : lights blinking
                // ---------------------------------------------
                case 8: {
                    long startTime = System.currentTimeMillis();
                    long duration = script[scriptIndex][1];
                    // Lights listed from index 2 on start lit and flip on every pass of about 100
                    // ms, so {8, 2000, 5} blinks light 5 for about two seconds.
                    boolean toggle = true;

                    while (!stopped && System.currentTimeMillis() < startTime + duration) {
                        for (int j = 2; j < script[scriptIndex].length; ++j) {
                            lightsOn[script[scriptIndex][j] - 1] = toggle;
                        }

                        toggle = !toggle;

                        graphics.drawImage(background, originX, originY, 20);
                        for (int j = 0; j < 4; ++j) {
                            int stateIndex = flipperStates[j & 1] ? 1 : 0;
                            graphics.drawImage(flipperImages[j][stateIndex], originX + PinballCanvas.spriteOffsets[j][stateIndex][0],
                                    originY + PinballCanvas.spriteOffsets[j][stateIndex][1], 20);
                        }

                        drawLights(graphics);
                        repaint();
                        serviceRepaints();

                        try {
                            Thread.sleep(100L);
                        } catch (Exception ignored) {
                        }
                    }

                    // Whatever phase the blinking ended in, the listed lights are left off
                    // afterwards.
                    for (int j = 2; j < script[scriptIndex].length; ++j) {
                        lightsOn[script[scriptIndex][j] - 1] = false;
                    }
                    break;
                }
                // ---------------------------------------------
                // case 9 : screen shaking
                // ---------------------------------------------
                case 9: {
                    // The counter falls from 32 by step. Folding i & 0xF above 8 gives an offset
                    // that rises and falls: with step 3 the offsets run 0, 3, 6, 7, 4, 1, 2, 5, 8,
                    // 5, 2.
                    for (int i = 32; i > 0; i -= step) {
                        int offset = i & 0xF;
                        if (offset > 8) {
                            offset = 16 - offset;
                        }

                        // Direction 32 shifts the scene left, 33 right, 30 up and 31 down, and any
                        // other value draws it unshifted. The origin itself is not changed.
                        int dir = script[scriptIndex][1];
                        int drawX = originX + (dir == 32 ? -offset : (dir == 33 ? offset : 0));
                        int drawY = originY + (dir == 30 ? -offset : (dir == 31 ? offset : 0));

                        graphics.drawImage(background, drawX, drawY, 20);
                        for (int j = 0; j < 4; ++j) {
                            int stateIndex = flipperStates[j & 1] ? 1 : 0;
                            graphics.drawImage(flipperImages[j][stateIndex], drawX + PinballCanvas.spriteOffsets[j][stateIndex][0],
                                    drawY + PinballCanvas.spriteOffsets[j][stateIndex][1], 20);
                        }

                        drawLights(graphics);
                        repaint();
                        serviceRepaints();
                        Thread.yield();
                    }
                    break;
                }
                // ---------------------------------------------
                // case 10 : ball movement + clipped spring image following it
                // ---------------------------------------------
                case 10: {
                    x = script[scriptIndex][1] << 10;
                    y = script[scriptIndex][2] << 10;
                    dx = script[scriptIndex][3] - script[scriptIndex][1] << 10;
                    dy = script[scriptIndex][4] - script[scriptIndex][2] << 10;
                    int distance = (int) PinballCanvas.sqrtLong(((long) dx * (long) dx + (long) dy * (long) dy) >> 10);
                    // Dividing by speed / 8 gives eight times the step count of opcode 0 at the
                    // same speed, so this move is slower.
                    int steps = distance / (speed / 8);
                    int stepX = dx / steps;
                    int stepY = dy / steps;

                    for (int i = 0; i < steps && !stopped; ++i) {
                        graphics.drawImage(background, originX, originY, 20);

                        for (int j = 0; j < 4; ++j) {
                            int stateIndex = flipperStates[j & 1] ? 1 : 0;
                            graphics.drawImage(flipperImages[j][stateIndex], originX + PinballCanvas.spriteOffsets[j][stateIndex][0],
                                    originY + PinballCanvas.spriteOffsets[j][stateIndex][1], 20);
                        }

                        // The clip keeps the spring inside a 9-pixel-wide strip at x 157. It
                        // starts 6 pixels above the move's start y and always ends at y 306, since
                        // its height is 312 - y0. For {10, 155, 271, 155, 295}, the strip covers y
                        // 265 to 306 relative to the origin.
                        graphics.clipRect(originX + 157, originY + script[scriptIndex][2] - 6, 9, 312 - script[scriptIndex][2]);
                        // The spring's top sits 13 pixels above the ball's y and follows it each
                        // step.
                        graphics.drawImage(springImage, originX + 157, (y >> 10) + (originY - 13), 20);

                        // The clip has to be reset before the ball is drawn, or the ball would be
                        // cut to the spring strip.
                        graphics.setClip(0, 0, 128, 128);
                        graphics.drawImage(ballImage, (x >> 10) + originX, (y >> 10) + originY, 20);

                        x += stepX;
                        y += stepY;
                        drawLights(graphics);
                        repaint();
                        serviceRepaints();
                        Thread.yield();
                    }
                    break;
                }
            }

            // advance script
            ++scriptIndex;
            // Wrapping back to row 0 makes the animation repeat until stop() is called.
            if (scriptIndex >= script.length) {
                scriptIndex = 0;
            }
        }

        // free memory
        digitImages[0] = null;
        digitImages[1] = null;
        System.gc();
    }

    /**
     * Shows the last finished frame. In the emulator it then sleeps frameDelay ms, or 20 ms when
     * frameDelay is below -1. A frameDelay of -1 makes Thread.sleep throw
     * IllegalArgumentException, and the catch swallows it, so there is no pause.
     */
    public void paint(Graphics graphics) {
        if (buffer != null) {
            graphics.drawImage(buffer, 0, 0, 20);
        }

        if (host.isEmulator()) {
            if (frameDelay < -1) {
                try {
                    Thread.sleep(20L);
                } catch (Exception ignored) {
                }
            } else {
                try {
                    Thread.sleep(frameDelay);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Each of the nine cells is a clip window onto one sheet drawn at a fixed spot: the lit sheet
     * at y 19 and the unlit one at y 16, so only the matching piece shows. Cells are 30 pixels
     * wide starting at x 19, and the rows start at y 16, 39 and 60 with heights 23, 21 and 23. For
     * example, light 5 (index 4) clips to (49, 39, 30, 21). The grid ignores the scene origin and
     * shake offset.
     */
    private void drawLights(Graphics graphics) {
        int index = 0;
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 3; ++col) {
                graphics.setClip(19 + col * 30,
                        16 + (row == 2 ? 44 : row == 1 ? 23 : 0),
                        30,
                        row == 1 ? 21 : 23);

                graphics.drawImage(digitImages[lightsOn[index] ? 0 : 1], 19,
                        lightsOn[index] ? 19 : 16,
                        20);
                ++index;
            }
        }

        // Leaves the clip at the full buffer for the next frame's draws.
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Each call starts a new thread on run(), which begins again at script row 0 with origin (0,
     * 0) and speed 4096. lightsOn keeps its values across runs.
     */
    public void start() {
        stopped = false;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Only raises the flag: the running thread finishes its current frame or sleep, clears the
     * digit images and exits.
     */
    public void stop() {
        stopped = true;
        thread = null;
    }

    public void setCommandListener(CommandListener listener) {
        commandListener = listener;
    }

    public void keyPressed(int keyCode) {
        // shift key history
        for (int i = keyHistory.length - 1; i > 0; --i) keyHistory[i] = keyHistory[i - 1];
        // Keys go through sequence matching first and then through the key-to-command map, so one
        // key can trigger both.
        keyHistory[0] = keyCode;

        // check cheat codes
        for (int i = 0; i < 5; ++i) {
            int j;
            // keyHistory[len-1] down to keyHistory[0] is compared with the sequence's elements 0
            // up to len-1. A sequence matches only when its last key is the one just pressed and
            // the earlier keys came before it in order. For a 6-key sequence, history[5] must
            // equal element 0 and history[0] must equal element 5.
            for (j = cheatCodes[i].length - 1; j >= 0 && keyHistory[j] == cheatCodes[i][cheatCodes[i].length - j - 1]; --j) {
            }
            // j falls below 0 only when every key matched; i then selects the debug action.
            if (j < 0) {
                host.applyDebugAction(i);
            }
        }

        // The key code is boxed as an Integer to look it up in the Hashtable filled by
        // addKeyCommand, and this canvas is passed as the displayable.
        Command command = (Command) keyCommands.get(new Integer(keyCode));
        if (command != null && commandListener != null) {
            commandListener.commandAction(command, this);
        }
    }

    /**
     * A later call with the same key code replaces the earlier command.
     */
    public void addKeyCommand(Command command, int keyCode) {
        keyCommands.put(new Integer(keyCode), command);
    }
}
