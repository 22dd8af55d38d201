/*
 * Runs a pinball game on a 128-pixel-wide canvas. A game thread loops over the screen state and
 * the play sub-state, drains queued key events, steps a fixed-point ball through a per-pixel
 * collision map, and repaints a scrolling view of the table with a 16-row text strip on top.
 * Crossed trigger lines go to onSlotHit, which lights or blinks sprites drawn straight into the
 * table image, awards points and picks one sound per hit for the nested SoundPlayer thread. Menu,
 * help and high-score screens are routed through commandAction, and record stores keep a saved
 * game and the top five scores.
 */
import com.nokia.mid.appl.pindl.Strings;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// ─────────────────────────────────────────────────────────────────────────────
//  PinballCanvas
//
//  The main game canvas.  It owns the ball physics, rendering, input handling,
//  scoring, menus and the sound player.
//
//  Screen states  (screenState)
//  ─────────────
//    10    Logo splash; moves to the menu after 3 s or on a key press
//    100   Table is shown; subState selects what happens on it
//
//  Sub-states  (subState)
//  ──────────
//    110   Ball in the launch lane, waiting for the plunger
//    120   Ball in play
//    130   Ball lost; pending points are tallied
//    140   Ball saved by an outlane light; relaunch follows
//    160   Game interrupted by the menu; a key press resumes play
//    250   No game running
//
//  Fixed point: positions and velocities are pixels << 10.
//
//  Collision map  (tablePixels[])
//  ─────────────
//  One byte per table pixel (172×314):
//    bits 7–5  height level A
//    bits 4–2  height level B
//    bits 1–0  surface type (3 = pop bumper, 2 = segment test, 1 = kicker)
//
//  Slot entries  (slots[][][])
//  ────────────
//    [0] x   [1] y   [2] sprite index   [3] blink period (0 off, 1 steady)
//    [4] phase   [5] lit while phase is below this   [6] remaining cycles
//
//  Record stores
//  ─────────────
//    "CHIC_SAVE" — game in progress, written on exit
//    "CHIC_TOP"  — top-5 table as int pairs (score, date)
// ─────────────────────────────────────────────────────────────────────────────

class PinballCanvas extends FullCanvas implements Runnable, CommandListener {

    // ── ticks of ball play since the game began ──────────────────────────
    private int frameTick = 0;

    // ── main score ────────────────────────────────────────────────────────
    private int score;

    // ── lives remaining ───────────────────────────────────────────────────
    private int lives;

    // ── tick of the last hit on slot group 13 (combo timing) ─────────────
    private int lastBumpTick = 0;

    // ── chain counter for hits spaced < 256 ticks apart ──────────────────
    private int comboCount = 0;

    // ── bumper-mode stage (1–6) ───────────────────────────────────────────
    private int stage = 0;

    // ── bonus-mode multiplier (1–3) ───────────────────────────────────────
    private int multiplier = 0;

    // ── points awaiting the tally after the ball is lost ─────────────────
    private int pendingScore = 0;

    // ── time bonus collected while the bonus mode runs ───────────────────
    private int timeBonus = 100000;

    // ── countdown of the bumper mode ──────────────────────────────────────
    private int bumperTimer = -1;

    // ── countdown of the bonus mode ───────────────────────────────────────
    private int bonusTimer = -1;

    // ── countdown of the pending-points HUD text ─────────────────────────
    private int pointsTimer = -1;

    // ── countdown of the time-bonus HUD text ──────────────────────────────
    private int timeBonusTimer = -1;

    // ── last nudge direction received (camera shake axis) ────────────────
    private int lastNudge = 0;

    // ── remaining ticks of camera shake from a nudge ─────────────────────
    private int shakeTimer = -1;

    // ── accumulated nudge pressure; tilt triggers above 80 ───────────────
    private int tiltTimer = -1;

    // ── how the last ball ended (1 = lost, 3 = saved) ─────────────────────
    private int lastBallEnd = 0;

    // ── true while the table is tilted ────────────────────────────────────
    private boolean tilted = false;

    // ── snapshot of the saved slot groups taken on tilt ──────────────────
    private int[][][] savedSlots = null;

    // ── top-five high-score table (descending order) ──────────────────────
    protected int[] highScores = new int[5];

    // ── packed dates for the top-five scores (day << 24 | month << 16 | year)
    protected int[] highScoreDates = new int[5];

    // ─────────────────────────────────────────────────────────────────────
    //  eventPriority[] — priority of each sound effect; a playing effect is
    //  only interrupted by one of equal or higher priority.
    // ─────────────────────────────────────────────────────────────────────
    public static final int[] eventPriority = {
            1000, 930, 910, 920, 960, 940, 50, 50, 50, 100, 200, 120, 220, 240, 50, 50, 50, 50,
            50, 50, 300, 500, 520, 400, 320, 330, 700, 720, 620, 30, 810, 820, 840, 860, 880
    };

    // ─────────────────────────────────────────────────────────────────────
    //  Message queue shown in the top strip
    //  messages[] holds up to 64 lines; messageTimes[] their remaining ticks.
    // ─────────────────────────────────────────────────────────────────────
    private String[] messages = new String[64];
    /**
     * Only messageTimes[0] is counted down, by tickMessages. Later entries keep their full time
     * until they shift to the front, so queued lines are shown one after another rather than all
     * at once.
     */
    private int[]    messageTimes = new int[64];
    /**
     * Number of queued lines. wrapAndQueue drops new lines once it reaches 64, and drawMessage
     * shows messages[0] whenever this is above zero and the table is not tilted.
     */
    private int messageCount = 0;

    // ── font cache ────────────────────────────────────────────────────────
    private static Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Set by updateFont before each strip redraw. wrapAndQueue also reads it to measure line
     * widths, so wrapping uses the font that drawMessage chose most recently.
     */
    private static Font currentFont;

    // ── 128×16 off-screen text strip drawn at the top of the canvas ──────
    private static Image    textImage    = Image.createImage(128, 16);
    /**
     * drawMessage draws all HUD text here, and paint blits the finished strip at (0,0) as its last
     * step. The strip therefore changes only when drawMessage runs, not on every frame.
     */
    private static Graphics textGraphics = textImage.getGraphics();

    // ─────────────────────────────────────────────────────────────────────
    //  Sprite / image arrays
    // ─────────────────────────────────────────────────────────────────────
    private Image[]   spriteImages;  // slot sprites /0 .. /35
    /**
     * loadSprites fills these by copying the clean table image under each slot's rectangle before
     * any sprite is drawn. drawSlotCached paints the copy back to switch a slot off.
     */
    private Image[][] slotImages;    // table background under each slot

    // ── slot groups (see the header for the entry layout) ────────────────
    private int[][][] slots;

    // ── slot groups that are saved with the game and kept over a tilt ────
    private int[] saveGroups = {2, 3, 4, 5, 10};

    // ─────────────────────────────────────────────────────────────────────
    //  wallSegments[group][segment] — trigger lines {x0, y0, x1, y1} in
    //  pixels; a crossing ball calls onSlotHit(group, segment).
    // ─────────────────────────────────────────────────────────────────────
    private int[][][] wallSegments = {
            { { 61, 37,  70, 37 },
                    { 76, 37,  84, 37 },
                    { 91, 37, 100, 37 },
                    {106, 37, 115, 37 } },
            { {124, 45, 124, 54 } },
            { { 49, 22,  46, 10 } },
            { {  6,173,  16,173 } },
            { {121,  9, 119, 20 } },
            { { 97,106, 104,114 } },
            { { 65,119,  52,114 },
                    { 77,125,  66,120 },
                    { 90,134,  78,126 } },
            { { 29,198,  24,210 },
                    { 33,186,  29,197 } },
            { {110,166,  98,158 } },
            { { 65,112,  90,126 } },
            { { 19,261,  29,261 },
                    {127,261, 137,261 } },
            { {119, 45, 119,  55 } },
            { { 47,181,  34,186 },
                    { 41, 12,  45, 23 },
                    { 94,111, 102,117 } },
            { {166,256, 156,256 } },
            { {  6,181,  16,181 } },
            { {118, 22, 118,  8 } },
    };


    // ─────────────────────────────────────────────────────────────────────────
    //  spriteOffsets[flipper][state] — table position of each flipper sprite
    //  (state 0 = down, 1 = up); also added to the collision polygons.
    // ─────────────────────────────────────────────────────────────────────────
    public static final int[][][] spriteOffsets = {
            { {  17, 154 }, {   17, 154 } },
            { { 157,   4 }, {  157,   4 } },
            { {  46, 293 }, {   46, 288 } },
            { {  85, 293 }, {   85, 288 } },
    };

    // ─────────────────────────────────────────────────────────────────────────
    //  flipperMaskOrigins[flipper][state] — where writeFlipperMask() writes
    //  the flipper collision mask into tablePixels[].
    // ─────────────────────────────────────────────────────────────────────────
    private int[][][] flipperMaskOrigins = {
            { {  18, 150 }, {  18, 150 } },
            { { 158,   5 }, { 158,   5 } },
            { {  47, 290 }, {  47, 290 } },
            { {  84, 290 }, {  84, 290 } },
    };

    // ── top-left corners {x, y} of the two ramp collision masks ──────────
    private int[][] rampOrigins = {
            {  29,   6 },
            { 116,   8 },
    };

    // ─────────────────────────────────────────────────────────────────────
    //  Ramp collision masks, ramps[side][0 = on, 1 = off], 25 rows × 32
    //  columns each (side 0 = left, side 1 = right).
    // ─────────────────────────────────────────────────────────────────────
    private byte[][][] ramps;

    // ─────────────────────────────────────────────────────────────────────
    //  Flipper collision masks, flipperMasks[flipper][state], 28 columns wide
    //  (28 rows for flipper 0, 19 rows for the others).
    // ─────────────────────────────────────────────────────────────────────
    private byte[][][] flipperMasks;

    // ─────────────────────────────────────────────────────────────────────
    //  collisionPolygons[state][flipper][point][x/y]
    //  Points 0–2 are the triangle swept by the flipper, point 3 the
    //  bounding-box corner and point 4 its size.  loadAssets() offsets
    //  points 0–3 by spriteOffsets and converts everything to fixed point.
    // ─────────────────────────────────────────────────────────────────────
    private int[][][][] collisionPolygons = {
            {
                    { {  4, -1 }, { 31, 12 }, {  9, 33 }, {  4, -1 }, { 26, 33 } },
                    { { 24, -5 }, { -6, 14 }, { -4,-12 }, { -6,-12 }, { 29, 26 } },
                    { {  0, -3 }, { 28,-10 }, { 30, 16 }, {  0,-10 }, { 29, 25 } },
                    { { 23, -3 }, { -7, 16 }, { -3,-12 }, { -7,-10 }, { 29, 26 } },
                    { {  1, -5 }, { 29,-12 }, { 31, 14 }, {  1,-12 }, { 29, 25 } },
            },
            {
                    { {  7,  7 }, { 28, 16 }, {  9, 32 }, {  7,  7 }, { 20, 24 } },
                    { { 26, 18 }, { -5, 24 }, { -4, -1 }, { -5, -1 }, { 30, 25 } },
                    { { -2, 20 }, { 28,  1 }, { 29, 26 }, { -2,  1 }, { 30, 24 } },
                    { { 25, 20 }, { -6, 26 }, { -5,  1 }, { -6,  1 }, { 30, 25 } },
                    { { 26, 18 }, { -5, 24 }, { -4, -1 }, { -5, -1 }, { 30, 25 } },
            }
    };

    // ─────────────────────────────────────────────────────────────────────
    //  Flipper state
    //  hitFlags[id] — flipper stays up because the ball is still on it
    //  flipperSlots[side] — flippers moved by each key side
    //    side 0 = {0, 2}, side 1 = {1, 3}
    //  flipperUp[side] — key for that side is held
    // ─────────────────────────────────────────────────────────────────────
    private boolean[]   hitFlags    = new boolean[4];
    /**
     * updateFlipper treats the first entry of each pair as the main flipper, which gets the
     * rotated-frame bounce, and the second as the plain one. The run loop walks these pairs to
     * retry releases that hitFlags held back.
     */
    private int[][]     flipperSlots = { {0, 2}, {1, 3} };
    /**
     * updateFlipper returns at once while its side is already up, so holding a key gives a single
     * hit; releaseFlipper clears the flag. paint draws a flipper raised while this flag or its
     * hitFlags entry is set.
     */
    private boolean[]   flipperUp   = new boolean[2];


    // ── top-left corners of the three pop bumpers ────────────────────────
    private int[][] bumperPositions = { {72, 57}, {61, 87}, {96, 76} };

    // ── collision map of the table (see the header for the encoding) ─────
    private byte[] tablePixels;

    // ─────────────────────────────────────────────────────────────────────
    //  Surface normals for the 13×13 sample window used by moveBall(),
    //  packed as (x + 1024) << 16 | (y + 1024) with length 1024, pointing
    //  from each sample cell towards the window centre.
    // ─────────────────────────────────────────────────────────────────────
    private int[] surfaceNormals = {
            114558676, 110036754, 104335188, 97060755, 88278987, 78120946, 67110912, 56035314, 45877195,
            37095315, 29820756, 24119058, 19597012, 118621839, 114558676, 108988191, 101582702, 92014518, 80218092,
            67110912, 53938156, 42141622, 32573294, 25167647, 19597012, 15533711, 122947128, 119473791, 114558676,
            107349811, 97060755, 83363809, 67110912, 50792417, 37095315, 26806067, 19597012, 14681727, 11208248,
            127075785, 124651022, 120784486, 114558676, 104335188, 88278987, 67110912, 45877195, 29820756, 19597012,
            13370982, 9504270, 7079369, 130745667, 129369468, 127075785, 122947128, 114558676, 97060755, 67110912,
            37095315, 19597012, 11208248, 7079369, 4785532, 3409219, 133301416, 132908232, 132187384, 130745667,
            127075785, 114558676, 67110912, 19597012, 7079369, 3409219, 1967352, 1246408, 853160, 134218752, 134218752,
            134218752, 134218752, 134218752, 134218752, 67109888, 1024, 1024, 1024, 1024, 1024, 1024, 133301079,
            132907831, 132186887, 130745020, 127074870, 114557227, 67108864, 19595563, 7078454, 3408572, 1966855,
            1246007, 852823, 130745020, 129368707, 127074870, 122945991, 114557227, 97058924, 67108864, 37093484,
            19595563, 11207111, 7078454, 4784771, 3408572, 127074870, 124649969, 120783257, 114557227, 104333483,
            88277044, 67108864, 45875252, 29819051, 19595563, 13369753, 9503217, 7078454, 122945991, 119472512,
            114557227, 107348172, 97058924, 83361822, 67108864, 50790430, 37093484, 26804428, 19595563, 14680448,
            11207111, 118620528, 114557227, 108986592, 101580945, 92012617, 80216083, 67108864, 53936147, 42139721,
            32571537, 25166048, 19595563, 15532400, 114557227, 110035181, 104333483, 97058924, 88277044, 78118925,
            67108864, 56033293, 45875252, 37093484, 29819051, 24117485, 19595563
    };

    // ── current ball position (fixed-point pixels << 10) ─────────────────
    private int ballX;
    /**
     * A ballY of 321536 (314 << 10) or more means the ball is below the bottom of the 314-row
     * table, which the run loop treats as a drain.
     */
    private int ballY;

    // ── current ball velocity (fixed-point pixels/tick << 10) ────────────
    private int ballVelX;
    /**
     * moveBall caps the speed at 6444, about 6.3 pixels per tick. resetBall zeroes the X component
     * and loads the launch speed into Y.
     */
    private int ballVelY;

    // ── full 172×314 table background image ──────────────────────────────
    private Image tableImage;

    // ── graphics context for drawing onto tableImage ─────────────────────
    private Graphics tableGraphics;

    // ── flipper sprite frames — [flipper][state] ─────────────────────────
    private Image[][] flipperImages;

    // ── ball sprite ───────────────────────────────────────────────────────
    private Image ballImage;

    // ── overlay images ra00..ra05 drawn above a low ball ─────────────────
    private Image[] railImages;

    // ── pop bumper image ──────────────────────────────────────────────────
    private Image bumperImage;

    // ── plunger spring sprite ─────────────────────────────────────────────
    private Image springImage;

    // ── spinner animation frames sp0..sp3 ─────────────────────────────────
    private Image[] spinnerImages;

    // ── height levels of the ball (A and B from the map, C = current layer)
    int contactCellA = 0;
    /**
     * A and B are the two level fields of the map byte under the ball centre. paint draws the ball
     * below the rail overlays while C is 0 or below B, and above them otherwise.
     */
    int contactCellB = 0;
    /**
     * moveBall moves C to A or B only when that level is less than two above C, so the ball climbs
     * a ramp step by step and cannot jump onto a high wall top. resetBall clears all three levels.
     */
    int contactCellC = 0;

    // ── UI / message strings ─────────────────────────────────────────────
    private static String strUnused23          = Strings.get(23);
    private static String strMenuTitle         = Strings.get(14);
    private static String strHelpText          = Strings.get(0);
    private static String strInfoLine1         = Strings.get(1);
    private static String strInfoLine2         = Strings.get(2);
    private static String strInfoLine3         = Strings.get(3);
    private static String strKeyHint           = Strings.get(35);
    private static String strAllFilled         = Strings.get(22);
    private static String strComboMsg          = Strings.get(45);
    private static String strPointsMsg         = Strings.get(38);
    private static String strStepsLeftMsg      = Strings.get(19);
    private static String strBonusCollectedMsg = Strings.get(20);
    private static String strBonusStart1       = Strings.get(39);
    private static String strBonusStart2       = Strings.get(40);
    private static String strTimerLabel        = Strings.get(41);
    private static String strMultiplierMsg     = Strings.get(42);
    private static String strMultiplierMsg2    = Strings.get(43);
    private static String strBonusTimeUp       = Strings.get(44);
    private static String strUnused29          = Strings.get(29);
    private static String strNoFill            = Strings.get(33);
    private static String strMultiplierLitMsg  = Strings.get(17);
    private static String strBonusAward        = Strings.get(15);
    private static String strExtraBallMsg      = Strings.get(16);
    private static String strScoreMsg          = Strings.get(34);
    private static String strPendingMsg        = Strings.get(11);
    private static String strTimeBonusMsg      = Strings.get(18);
    private static String strBumperStart1      = Strings.get(24);
    private static String strBumperStart2      = Strings.get(25);
    private static String strStageMsg          = Strings.get(26);
    private static String strStageMsg2         = Strings.get(27);
    private static String strBumperTimeUp      = Strings.get(28);
    private static String strLeftLaneLitMsg    = Strings.get(12);
    private static String strRightLaneLitMsg   = Strings.get(13);
    private static String strTargetsDoneMsg    = Strings.get(6);
    private static String strLanesDoneMsg      = Strings.get(9);
    private static String strCountdown         = Strings.get(8);
    private static String strTopLaneMsg        = Strings.get(7);
    private static String strBallSavedMsg      = Strings.get(36);
    private static String strTiltWarning       = Strings.get(49);
    private static String strTiltText          = Strings.get(48);
    private static String strUnused5           = Strings.get(5);
    private static String strBankHitMsg        = Strings.get(21);
    private static String strLivesMsg          = Strings.get(10);
    private static String strOneLife           = Strings.get(4);
    private static String strBank4Msg          = Strings.get(30);
    private static String strBank2Msg          = Strings.get(32);
    private static String strBank3Msg          = Strings.get(31);
    private static String strRampSwitchOnMsg   = Strings.get(47);
    private static String strKickerMsg         = Strings.get(37);
    private static String strRampSwitchOffMsg  = Strings.get(46);
    private static String strNewGameOpt        = Strings.get(59);
    private static String strUnused54          = Strings.get(54);
    private static String strResumeOpt         = Strings.get(51);
    private static String strHighScoresOpt     = Strings.get(55);
    private static String strUnused56          = Strings.get(56);
    private static String strHelpTitle         = Strings.get(58);
    private static String strHelpOpt           = Strings.get(57);
    private static String strBackLabel         = Strings.get(50);
    private static String strExitLabel         = Strings.get(53);
    private static String strUnused62          = Strings.get(62);
    private static String strUnused63          = Strings.get(63);
    private static String strUnused52          = Strings.get(52);
    private static String strNextLabel         = Strings.get(60);
    private static String strDoneLabel         = Strings.get(61);

    // ── debug toggle: no tilt and no ball loss ────────────────────────────
    private boolean invincible = false;

    // ── debug toggle: the launch key boosts the ball upwards ──────────────
    private boolean launchBoost = false;

    // ── displayable last shown through showScreen() ───────────────────────
    private Displayable currentDisplayable = null;

    // ── parent MIDlet reference ────────────────────────────────────────────
    private MIDlet midlet;

    // ── suspends the game loop when true ──────────────────────────────────
    public boolean suspended = false;

    // ── main game-loop thread ─────────────────────────────────────────────
    public Thread gameThread = null;

    // ── RNG seeded at class load ──────────────────────────────────────────
    public static Random random = new Random(System.currentTimeMillis());

    // ── active screen state ───────────────────────────────────────────────
    private int screenState;

    // ── sub-state on the table screen ─────────────────────────────────────
    private int subState = 250;

    // ── frames elapsed in the current screen state ────────────────────────
    private int stateFrames;

    // ── wall-clock time when the current screen state began ──────────────
    private long stateStartTime;

    // ── main menu ─────────────────────────────────────────────────────────
    private List menuList;

    // ── command objects ────────────────────────────────────────────────────
    private Command selectCommand;  // never assigned
    private Command exitCommand;    // exit the game from the menu
    /**
     * The same back command is used on the help pages and on the high-score screen. commandAction
     * tells the two cases apart by the displayable the command came from.
     */
    private Command backCommand;    // previous page / back to the menu
    private Command nextCommand;    // next help page
    private Command doneCommand;    // leave the last help page

    // ── help pages ────────────────────────────────────────────────────────
    private Form helpForm;                   // page 0
    private Form creditsForm;                // page 2
    private SceneCanvas instructionsScreen;  // page 1
    /**
     * commandAction compares the source displayable with this field to route help-page commands.
     * It is cleared before each page change and set again by openHelpPage.
     */
    private Displayable currentScreen = null; // help page currently shown

    // ── high-score screen ─────────────────────────────────────────────────
    private SplashCanvas highScoreScreen;

    // ── index of the currently visible help page (0-based) ───────────────
    private int helpPage = 0;

    // ── shared Display object ─────────────────────────────────────────────
    private static Display display;

    // ── splash logo image (null if the resource is missing) ───────────────
    private Image logoImage;

    // ── true while the launch key is held ────────────────────────────────
    private boolean plungerCharged = false;

    // ── number of ball-play loop iterations ──────────────────────────────
    private long frameCount = 0L;

    // ── frameTick at the last launch ──────────────────────────────────────
    private int lastLaunchTick = 0;

    // ── launch speed built up while the launch key is held ───────────────
    private int plungerPower = 0;

    // ── wall-clock ms when the launch key was pressed ─────────────────────
    private long plungerStart = 0L;

    // ── spinner animation state ───────────────────────────────────────────
    private boolean spinning = false;     // spinner is turning
    private long spinStartTime = 0L;      // ms timestamp the spin started
    private int  spinSpeed = 0;           // |vx|+|vy| when the spin started
    private int  spinTicks = 0;           // remaining spin amount
    private int  spinFrame = 0;           // current slow-down step

    // ── game ticks per loop iteration (app property "Move") ──────────────
    private int moveStep = 3;

    // ── master volume level 0–100 (read from app properties) ─────────────
    public int volume = 100;

    // ── emulator detection flag ───────────────────────────────────────────
    private boolean emulator = false;

    // ── loop delay in ms on the emulator (app property "Delay") ──────────
    private int frameDelay = 30;

    // ── key-event queue {pressed, keyCode} ───────────────────────────────
    private int[][] keyQueue = new int[16][2];
    /**
     * keyPressed and keyReleased append only while the count is under 15, so at most 15 of the 16
     * rows hold events between drains. processKeys resets the count to 0 after each pass, and
     * events arriving while the queue is full are dropped.
     */
    private int     keyCount = 0;

    // ── ignore the next hideNotify() ──────────────────────────────────────
    private boolean ignoreHide = true;

    // ── never used ────────────────────────────────────────────────────────
    private boolean unusedFlag = false;

    // ── deadline in ms, reset to -1 once passed (-1 = inactive) ──────────
    private static long pauseUntil = -1L;

    // ── per-event delays in ms (not read) ─────────────────────────────────
    private static final long[] eventDelays = {
            0L, 0L, 0L, 8000L, 8000L, 0L, 1000L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 1500L,
            4000L, 0L, 0L, 3000L, 0L, 0L, 500L, 0L, 0L, 500L, 0L, 500L, 500L, 500L, 500L, 0L, 0L, 200L, 0L, 0L, 0L, 0L,
            0L, 0L, 0L, 0L, 0L, 0L, 0L, 1000L, 1000L, 0L, 1000L, 1000L, 1000L, 60000L, 4000L, 0L, 0L, 2300L, 60000L, 0L,
            8000L
    };

    // ── sound player ──────────────────────────────────────────────────────
    SoundPlayer soundPlayer = null;


    // ── saves the running game; a ball still in play is forfeited ────────
    public void saveGame() {
        // With no game running there is nothing to save.
        if (subState == 250) return;

        // A ball in play, or one interrupted by the menu, cannot be restored, so it costs a life
        // before saving. Sub-states 110, 130 and 140 keep the current count.
        if (subState == 120 || subState == 160) lives--;

        // A game with no lives left is not written, so a save left from earlier stays in the store
        // untouched.
        if (lives < 1) return;

        // Any exception, such as a full record store, is swallowed, and the game is then simply
        // not saved.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Record layout: score, lives and timeBonus, then, for each group in saveGroups and
            // each slot in it, the four ints at indices 3–6. loadGame reads in exactly this order,
            // so the two loops must stay in step.
            dos.writeInt(score);
            dos.writeInt(lives);
            dos.writeInt(timeBonus);

            for (int m = 0; m < saveGroups.length; m++) {
                for (int n = 0; n < slots[saveGroups[m]].length; n++) {
                    for (int k = 3; k < 7; k++) {
                        dos.writeInt(slots[saveGroups[m]][n][k]);
                    }
                }
            }

            writeRecord("CHIC_SAVE", baos.toByteArray());

            dos.close();
            baos.close();
        } catch (Exception e) {
        }
    }

    // ── starts a new game and restores the saved one over it ────────────
    public void loadGame() {

        // startNewGame clears every slot and redraws each one off, so only the restored groups
        // below come back lit.
        startNewGame();

        try {
            // If the store or record is missing, readRecord throws and the freshly started game
            // stays as it is. A record that ends early keeps every field read before the failure.
            byte[] raw = readRecord("CHIC_SAVE");
            ByteArrayInputStream bais = new ByteArrayInputStream(raw);
            DataInputStream dis = new DataInputStream(bais);

            score = dis.readInt();
            lives = dis.readInt();
            timeBonus = dis.readInt();
            int[] params = new int[7];
            for (int m = 0; m < saveGroups.length; m++) {
                for (int n = 0; n < slots[saveGroups[m]].length; n++) {
                    for (int k = 3; k < 7; k++) {
                        params[k] = dis.readInt();
                    }
                    // The sprite is drawn at once for any lit or blinking entry. Position and
                    // sprite index (fields 0–2) stay as loadSprites set them, so only fields 3–6
                    // are copied back.
                    if (params[3] > 0) {
                        drawSlotSprite(saveGroups[m], n);
                    }
                    System.arraycopy(params, 3, slots[saveGroups[m]][n], 3, 4);
                }
            }
            dis.close();
            bais.close();
        } catch (Exception e) {
        }
    }

    // ── true if a saved game exists ───────────────────────────────────────
    public boolean hasSave() {
        // The store is opened without being created, so a missing store throws and counts as no
        // save.
        try {
            RecordStore rs = RecordStore.openRecordStore("CHIC_SAVE", false);
            // A store that exists but holds no record is also reported as no save.
            if (rs.getNumRecords() < 1) {
                return false;
            }
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public void deleteSave() {
        // Deleting a store that does not exist throws, and that is ignored, so this can be called
        // before any new game.
        try {
            RecordStore.deleteRecordStore("CHIC_SAVE");
        } catch (Exception e) {
        }
    }

    public void saveHighScores() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Ten ints in rank order, a score and then its packed date for each of the five
            // places. This is the same layout loadHighScores reads back.
            for (int m = 0; m < 5; m++) {
                dos.writeInt(highScores[m]);
                dos.writeInt(highScoreDates[m]);
            }

            writeRecord("CHIC_TOP", baos.toByteArray());

            dos.close();
            baos.close();
        } catch (Exception e) {
        }
    }

    // ── reads the top-five table; on failure it is cleared ───────────────
    public void loadHighScores() {
        try {
            byte[] raw = readRecord("CHIC_TOP");
            ByteArrayInputStream bais = new ByteArrayInputStream(raw);
            DataInputStream dis = new DataInputStream(bais);

            for (int m = 0; m < 5; m++) {
                highScores[m] = dis.readInt();
                highScoreDates[m] = dis.readInt();
            }
            dis.close();
            bais.close();
        } catch (Exception e) {
            // On any read failure, including a first run with no store, all five places are reset
            // to score 0 with one fixed default date value.
            for (int m = 0; m < 5; m++) {
                highScores[m] = 0;
                highScoreDates[m] = 16844756;
            }
        }
    }

    // ── inserts a score; returns its rank or -1 if it did not qualify ────
    private int insertHighScore(int score) {
        // Scans from the top, and the score takes the first place it strictly beats, so a tie
        // ranks below the existing entry. Example: with table 900, 500, 300, 0, 0 and score 500, m
        // becomes 2, the entries shift to 900, 500, 500, 300, 0 and the last 0 drops off.
        for (int m = 0; m < 5; m++) {
            if (score > highScores[m]) {
                for (int n = 4; n > m; n--) {
                    highScores[n] = highScores[n - 1];
                    highScoreDates[n] = highScoreDates[n - 1];
                }
                Calendar calendar = Calendar.getInstance();
                highScores[m] = score;
                // Calendar months start at 0, hence the +1 before packing.
                highScoreDates[m] = (calendar.get(Calendar.DAY_OF_MONTH) << 24) | ((calendar.get(Calendar.MONTH) + 1) << 16) | calendar.get(Calendar.YEAR);
                // The table is written at once, so a new rank is kept even if the application
                // later ends without going through the menu.
                saveHighScores();
                return m;
            }
        }
        return -1;
    }

    private void updateFont() {
        // The emulator flag read from the application properties decides which cached font the
        // strip uses.
        if (isEmulator()) {
            currentFont = fontSmall;
        } else {
            currentFont = fontLarge;
        }
    }

    private void queueMessage(String s) {
        // Every ordinary message stays on the strip for 32 ticks before the next queued line
        // replaces it.
        wrapAndQueue(s, 32);
    }

    // ── splits text at newlines and to fit 128 px, then queues each line ─
    private void wrapAndQueue(String text, int time) {
        // Explicit newlines are split first, and each part is wrapped on its own through
        // recursion.
        int nl = text.indexOf('\n');
        if (nl >= 0) {
            wrapAndQueue(text.substring(0, nl), time);
            wrapAndQueue(text.substring(nl + 1), time);
            return;
        }
        // For a line wider than 128 pixels, lastIndexOf walks back from the end until the text
        // before a space fits. That prefix is queued and the rest is wrapped again. Example: if
        // "AAA BBB CCC" is too wide but "AAA BBB" fits, the line splits after BBB.
        if (currentFont.stringWidth(text) > 128) {
            int i = text.lastIndexOf(' ');
            while (i != -1 && currentFont.stringWidth(text.substring(0, i)) > 128) {
                i = text.lastIndexOf(' ', i - 1);
            }
            // A line with no usable space, none at all or one only at index 0, is queued whole,
            // and the 128-pixel strip clips it.
            if (i > 0) {
                wrapAndQueue(text.substring(0, i), time);
                wrapAndQueue(text.substring(i + 1), time);
                return;
            }
        }
        // Once the queue holds 64 lines, further lines are dropped without notice.
        if (messageCount < 64) {
            // Only a line entering an empty queue triggers an immediate redraw. Later lines appear
            // when tickMessages shifts them to the front.
            if (messageCount == 0) {
                messageTimes[messageCount] = time;
                messages[messageCount++] = text;
                drawMessage();
            } else {
                messageTimes[messageCount] = time;
                messages[messageCount++] = text;
            }
        }
    }

    // ── ages the first message; redraws once per second while a timer runs
    private void tickMessages(int ticks) {
        // The subtraction happens inside the test, so the head line is charged even when it
        // survives. When its time goes negative, the other lines move up one place and the strip
        // is redrawn with the next one.
        if (messageCount > 0 && (messageTimes[0] -= ticks) < 0) {
            for (int m = 0; m < messageCount - 1; m++) {
                messages[m] = messages[m + 1];
                messageTimes[m] = messageTimes[m + 1];
            }
            messageCount--;
            drawMessage();
        } else if (messageCount == 0) {
            // With no messages the strip shows a countdown in units of 30 ticks, and the bumper
            // countdown wins over the bonus one. It is redrawn only when this step crosses a
            // multiple of 30: with ticks 3, a timer of 1798 gives 28 + 3 = 31 and redraws, while
            // 1771 gives 1 + 3 and does not.
            if (bumperTimer >= 0) {
                if (bumperTimer % 30 + ticks >= 30) {
                    drawMessage();
                }
            } else if (bonusTimer >= 0) {
                if (bonusTimer % 30 + ticks >= 30) {
                    drawMessage();
                }
            }
        }
    }

    private void drawMessage() {
        // The font is refreshed first because wrapAndQueue measures widths with the same
        // currentFont.
        updateFont();
        textGraphics.setColor(0x102438);
        textGraphics.fillRect(0, 0, 128, 16);
        // While the ball waits for the plunger, the text colour switches between two blues as the
        // wall clock passes each 64 ms step.
        if (subState == 110) {
            if (((int) System.currentTimeMillis() / 64) % 2 == 0) {
                textGraphics.setColor(0x60A0F0);
            } else {
                textGraphics.setColor(0x4073D0);
            }
        } else {
            textGraphics.setColor(0x60A0F0);
        }
        textGraphics.setFont(currentFont);
        String text;
        // Order of what the strip shows: the tilt text, then the head message, the time-bonus
        // total, pending points, then during play a mode countdown or the score, and otherwise the
        // lives line or the key hint.
        if (tilted) {
            text = strTiltText;
        } else if (messageCount > 0) {
            text = messages[0];
        } else if (timeBonusTimer >= 0) {
            text = formatTemplate(strTimeBonusMsg, "" + timeBonus);
        } else if (pointsTimer >= 0) {
            text = formatTemplate(strPendingMsg, "" + pendingScore);
        } else if (subState == 120) {
            if (bumperTimer >= 0) {
                text = formatTemplate(strTimerLabel, "" + (bumperTimer / 30));
            } else if (bonusTimer >= 0) {
                text = formatTemplate(strTimerLabel, "" + (bonusTimer / 30));
            } else {
                text = "" + score;
            }
        } else {
            if (lives < 1) {
                text = "";
            } else if (((stateFrames / 30) & 1) == 0) {
                if (lives > 1) {
                    text = formatTemplate(strLivesMsg, "" + lives);
                } else {
                    text = strOneLife;
                }
            } else {
                text = formatTemplate(strKeyHint, getKeyName(getKeyCode(FIRE)));
            }
        }
        // Anchor 17 is HCENTER | TOP, so the text is centred on x = 64 of the 128-pixel strip, 3
        // pixels down.
        textGraphics.drawString(text, 64, 3, 17);
    }

    // ── loads slot sprites and caches the table background under each slot
    private void loadSprites() {
        // The sprite numbers stored in slots[][][2] index these 36 images, loaded from the
        // resources /0 to /35.
        spriteImages = new Image[36];
        for (int m = 0; m < 36; m++) {
            spriteImages[m] = loadImage("/" + m);
        }
        // Each row is one slot and every slot starts off, with zeros in fields 3–6. The group
        // numbers are the indices used throughout onSlotHit, paint and run: group 15 holds the
        // three pop bumpers at the same corners as bumperPositions, and group 20 shows which ramp
        // switchRamp opened.
        slots = new int[][][] {
            { {  63, 21, 0, 0, 0, 0, 0 }, {  78, 21, 1, 0, 0, 0, 0 }, {  93, 21, 2, 0, 0, 0, 0 },
                    { 108, 21, 3, 0, 0, 0, 0 } },
            { { 128,136, 4, 0, 0, 0, 0 }, { 132,125, 4, 0, 0, 0, 0 }, { 137,115, 5, 0, 0, 0, 0 },
                    { 140,105, 5, 0, 0, 0, 0 }, { 142, 96, 6, 0, 0, 0, 0 }, { 143, 87, 6, 0, 0, 0, 0 } },
            { {  45,190, 8, 0, 0, 0, 0 }, {  40,176, 8, 0, 0, 0, 0 }, {  35,162, 8, 0, 0, 0, 0 } },
            { {  64,198, 9, 0, 0, 0, 0 }, {  59,184, 9, 0, 0, 0, 0 }, {  54,170, 9, 0, 0, 0, 0 } },
            { { 106,231,10, 0, 0, 0, 0 }, { 111,217,10, 0, 0, 0, 0 }, { 116,203,10, 0, 0, 0, 0 } },
            { {  60,149,11, 0, 0, 0, 0 }, {  70,146,11, 0, 0, 0, 0 }, {  80,143,11, 0, 0, 0, 0 } },
            { {  60,268,14, 0, 0, 0, 0 }, {  68,266,15, 0, 0, 0, 0 }, {  76,266,16, 0, 0, 0, 0 },
                    {  84,267,17, 0, 0, 0, 0 }, {  92,268,18, 0, 0, 0, 0 } },
            { {   5,254,24, 0, 0, 0, 0 }, { 145,254,24, 0, 0, 0, 0 }, {  64,288,25, 0, 0, 0, 0 } },
            { {  75,  7, 7, 0, 0, 0, 0 } },
            { {  50,280,19, 0, 0, 0, 0 }, {  62,277,20, 0, 0, 0, 0 }, {  74,275,21, 0, 0, 0, 0 },
                    {  86,277,22, 0, 0, 0, 0 }, {  98,280,23, 0, 0, 0, 0 } },
            { {  90,141,12, 0, 0, 0, 0 } },
            { {  53,117,28, 0, 0, 0, 0 }, {  64,123,28, 0, 0, 0, 0 }, {  75,129,28, 0, 0, 0, 0 } },
            { {  27,201,27, 0, 0, 0, 0 }, {  32,189,27, 0, 0, 0, 0 } },
            { {  93,162,26, 0, 0, 0, 0 } },
            { {  20,241,29, 0, 0, 0, 0 }, { 128,242,29, 0, 0, 0, 0 } },
            { {  72, 57,30, 0, 0, 0, 0 }, {  61, 87,30, 0, 0, 0, 0 }, {  96, 76,30, 0, 0, 0, 0 } },
            { {  90,  7,31, 0, 0, 0, 0 } },
            { { 105,115,32, 0, 0, 0, 0 } },
            { {  39,116,13, 0, 0, 0, 0 }, {  37,108,13, 0, 0, 0, 0 }, {  34,100,13, 0, 0, 0, 0 } },
            { {  20,135,33, 0, 0, 0, 0 } },
            { {  24,  8,34, 0, 0, 0, 0 }, { 116,  8,35, 0, 0, 0, 0 } },
        };
        // This must run after loadAssets has drawn tableImage, because each cache is a copy of the
        // clean table under its slot. Drawing the table at the negated slot position puts that
        // spot at the cache's origin.
        slotImages = new Image[slots.length][];
        for (int m = 0; m < slots.length; m++) {
            slotImages[m] = new Image[slots[m].length];
            for (int n = 0; n < slots[m].length; n++) {
                slotImages[m][n] = Image.createImage(
                    spriteImages[slots[m][n][2]].getWidth(),
                    spriteImages[slots[m][n][2]].getHeight()
                );
                slotImages[m][n].getGraphics().drawImage(tableImage, -slots[m][n][0], -slots[m][n][1], 20);
            }
        }
    }

    private void drawSlotSprite(int group, int idx) {
        // Draws into tableImage, not onto the screen, so the lit sprite stays in the background
        // until drawSlotCached paints the saved patch over it.
        int[] param = slots[group][idx];
        tableGraphics.drawImage(spriteImages[param[2]], param[0], param[1], 20);
    }

    private void drawSlotCached(int group, int idx) {
        int[] param = slots[group][idx];
        tableGraphics.drawImage(slotImages[group][idx], param[0], param[1], 20);
    }

    private void resetSlots() {
        // Clearing the period field makes advanceSlotAnims skip every slot, and the clean
        // background is restored under all of them. The phase and counters are left for the next
        // startSlotAnim to overwrite.
        for (int m = 0; m < slots.length; m++) {
            for (int n = 0; n < slots[m].length; n++) {
                slots[m][n][3] = 0;
                drawSlotCached(m, n);
            }
        }
    }

    // ── rotates the state of a group by one slot (dir 0 = towards index 0)
    private void rotateSlots(int group, int dir) {
        // Moves fields 3–6 of every slot one place round the ring while positions and sprites stay
        // put. With dir 0, states [on, off, off, on] become [off, off, on, on]; with dir 1 they
        // become [on, on, off, off].
        int[] param = new int[4];
        if (dir == 0) {
            System.arraycopy(slots[group][0], 3, param, 0, 4);
            for (int n = 0; n < slots[group].length - 1; n++) {
                System.arraycopy(slots[group][n + 1], 3, slots[group][n], 3, 4);
            }
            System.arraycopy(param, 0, slots[group][slots[group].length - 1], 3, 4);
        } else {
            System.arraycopy(slots[group][slots[group].length - 1], 3, param, 0, 4);
            for (int n = slots[group].length - 1; n > 0; n--) {
                System.arraycopy(slots[group][n - 1], 3, slots[group][n], 3, 4);
            }
            System.arraycopy(param, 0, slots[group][0], 3, 4);
        }
        // Only steady (1) and off (0) slots are redrawn here. A blinking slot gets the right
        // picture at its next lit/unlit change in advanceSlotAnims.
        for (int n = 0; n < slots[group].length; n++) {
            if (slots[group][n][3] == 0) {
                drawSlotCached(group, n);
            } else if (slots[group][n][3] == 1) {
                drawSlotSprite(group, n);
            }
        }
    }

    // ── lights a slot steadily ────────────────────────────────────────────
    private void activateSlot(int group, int idx) {
        // Period 1 with lit limit 1 draws the sprite once. advanceSlotAnims skips period 1, so the
        // slot stays lit until it is deactivated, and its cycle count, 0x1000000, is never used
        // up.
        startSlotAnim(group, idx, 1, 0, 1, 0x1000000);
    }

    // ── sets a slot's blink pattern and draws its current state ──────────
    private void startSlotAnim(int group, int idx, int type, int frame, int speed, int timer) {
        // The starting phase lets slots with the same period run offset from one another, which is
        // how the chase patterns in onSlotHit are built.
        int[] param = slots[group][idx];
        param[3] = type;
        param[4] = frame;
        param[5] = speed;
        param[6] = timer;
        // The state the phase calls for is drawn right away, so a change shows without waiting for
        // the next blink edge.
        if (frame < speed) {
            drawSlotSprite(group, idx);
        } else {
            drawSlotCached(group, idx);
        }
    }

    private void deactivateSlot(int group, int idx) {
        // Zeroing the period stops any blink, and the cached background hides the sprite.
        slots[group][idx][3] = 0;
        drawSlotCached(group, idx);
    }

    // ── advances all blinking slots; switches them off when done ─────────
    private void advanceSlotAnims(int ticks) {
        for (int m = 0; m < slots.length; m++) {
            for (int n = 0; n < slots[m].length; n++) {
                int[] param = slots[m][n];
                // Only blinking slots, with a period above 1, advance here. Steady and off slots
                // are left alone.
                if (param[3] > 1) {
                    boolean prevAt = param[4] < param[5];
                    // The phase wraps modulo the period, and each wrap uses one cycle. Example:
                    // period 8, phase 6 and ticks 3 give phase 9, which wraps once to 1 and takes
                    // one cycle off the count.
                    for (param[4] += ticks; param[4] >= param[3]; param[4] -= param[3]) {
                        param[6]--;
                    }
                    // When the cycles run out, the slot goes fully off and its blink ends.
                    if (param[6] <= 0) {
                        deactivateSlot(m, n);
                    } else {
                        boolean nowAt = param[4] < param[5];
                        // Sprites are redrawn only on a lit/unlit change, because the drawing goes
                        // into the table image and persists there.
                        if (prevAt && !nowAt) {
                            drawSlotCached(m, n);
                        } else if (nowAt && !prevAt) {
                            drawSlotSprite(m, n);
                        }
                    }
                }
            }
        }
    }

    // ── tests the ball's path against the trigger lines ──────────────────
    private boolean checkWallHit(int x0, int y0, int x1, int y1) {
        // A tilted table ignores every trigger, so nothing scores until the ball drains.
        if (tilted) return false;
        boolean hit = false;
        // The method returns at the first crossing found, in group order, so at most one trigger
        // fires per physics step even if the path crosses two lines.
        for (int m = 0; m < wallSegments.length && !hit; m++) {
            for (int n = 0; n < wallSegments[m].length && !hit; n++) {
                // Trigger coordinates are in pixels and are shifted into the ball's fixed point
                // before the test.
                if (segmentsCross(x0, y0, x1, y1, wallSegments[m][n][0] << 10, wallSegments[m][n][1] << 10, wallSegments[m][n][2] << 10, wallSegments[m][n][3] << 10)) {
                    onSlotHit(m, n);
                    return true;
                }
            }
        }
        return false;
    }

    // ── handles a trigger-line hit; plays the highest-priority effect ────
    public void onSlotHit(int group, int slot) {
        // cachedEvent keeps the sound with the highest eventPriority seen while handling this hit,
        // and only that one is queued at the end. Each repeated priority test below follows this
        // rule.
        int cachedEvent = -1;
        switch (group) {
            case 0:
                // Lane slot 1 collects a blinking group 8 light for an extra life. The light then
                // turns steady, so the same light cannot pay again.
                if (slot == 1 && slots[8][0][3] > 1) {
                    activateSlot(8, 0);
                    queueMessage(strExtraBallMsg);
                    if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[33]) {
                        cachedEvent = 33;
                    }
                    lives++;
                }
                // Lane slot 2 collects a blinking group 16 light: group 12 is cleared and the
                // first unlit group 7 light comes on.
                if (slot == 2 && slots[16][0][3] > 1) {
                    deactivateSlot(16, 0);
                    for (int n = 0; n < slots[12].length; n++) {
                        deactivateSlot(12, n);
                    }
                    queueMessage(strTopLaneMsg);
                    if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[33]) {
                        cachedEvent = 33;
                    }
                    for (int n = 0; n < slots[7].length; n++) {
                        if (slots[7][n][3] == 0) {
                            activateSlot(7, n);
                            break;
                        }
                    }
                }
                // A lane not yet lit is lit and awards 500. When all four are lit they reset, 2000
                // more is awarded, and the next group 9 light comes on. The shown value is 2 × (n
                // + 1), which matches awardPending's count of 2 per lit light.
                if (slots[0][slot][3] == 0) {
                    activateSlot(0, slot);
                    if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[8]) {
                        cachedEvent = 8;
                    }
                    addTimeBonus(500);
                    int n;
                    for (n = 0; n < slots[0].length && slots[0][n][3] != 0; n++) {
                    }
                    if (n == slots[0].length) {
                        addTimeBonus(2000);
                        for (int m = 0; m < slots[0].length; m++) {
                            deactivateSlot(0, m);
                        }
                        for (n = 0; n < slots[9].length; n++) {
                            if (slots[9][n][3] == 0) {
                                activateSlot(9, n);
                                if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[20]) {
                                    cachedEvent = 20;
                                }
                                queueMessage(formatTemplate(strMultiplierLitMsg, (2 * (n + 1)) + ""));
                                break;
                            }
                        }
                        // With every group 9 light already on, the group 8 light starts blinking
                        // (period 8, lit for 4), which arms the extra life for lane slot 1.
                        if (n == slots[9].length && slots[8][0][3] == 0) {
                            startSlotAnim(8, 0, 8, 0, 4, 0x1000000);
                            if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[23]) {
                                cachedEvent = 23;
                            }
                            queueMessage(strBonusAward);
                        }
                    } else if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[19]) {
                        cachedEvent = 19;
                    }
                }
                break;
            // Each hit lights the next unlit group 1 slot and picks sound 14 + n for the first
            // five. Reaching index 5, either by lighting the last slot or by hitting with all six
            // lit, starts or extends the bumper mode.
            case 1:
                addTimeBonus(500);
                int n = 0;
                while (n < slots[1].length) {
                    if (slots[1][n][3] != 0) {
                        n++;
                    } else {
                        if (n < 5 && (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[14 + n])) {
                            cachedEvent = 14 + n;
                        }
                        activateSlot(1, n);
                        break;
                    }
                }
                if (n >= slots[1].length - 1) {
                    addTimeBonus(5000);
                    if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[30]) {
                        cachedEvent = 30;
                    }
                    // A running mode raises the stage, up to 6; otherwise the mode starts at stage
                    // 1. Either way the countdown restarts at 1800 ticks, and each bumper hit in
                    // moveBall then pays (stage + 4) × 100 pending points.
                    if (bumperTimer >= 0) {
                        if (stage < 6) {
                            stage++;
                        }
                        queueMessage(formatTemplate(strStageMsg, "" + stage));
                        queueMessage(strStageMsg2);
                    } else {
                        queueMessage(strBumperStart1);
                        queueMessage(strBumperStart2);
                        stage = 1;
                    }
                    bumperTimer = 1800;
                    // The six lights get period 12 with phases spaced 2 apart, so each is lit for
                    // 2 ticks in turn as a chase lasting 6 cycles, after which they go off.
                    startSlotAnim(1, 0, 12, 0, 2, 6);
                    startSlotAnim(1, 1, 12, 10, 2, 6);
                    startSlotAnim(1, 2, 12, 8, 2, 6);
                    startSlotAnim(1, 3, 12, 6, 2, 6);
                    startSlotAnim(1, 4, 12, 4, 2, 6);
                    startSlotAnim(1, 5, 12, 2, 2, 6);
                    // Cycle counts are bumperTimer divided by each period, so every bumper blinks
                    // for about the length of the mode. Period 4 gives 1800 / 4 = 450 cycles.
                    startSlotAnim(15, 0, 4, 0, 2, bumperTimer / 4);
                    startSlotAnim(15, 1, 6, 0, 3, bumperTimer / 6);
                    startSlotAnim(15, 2, 5, 0, 2, bumperTimer / 5);
                }
                break;
            // Lights the lane at group 14 slot 1 if it is off, then walks group 2. The first
            // blinking slot turns steady and reports the bank hit, while an off slot ends the walk
            // with nothing lit. n ends at the stopping index, or at the group length when every
            // slot is steady.
            case 2:
                if (slots[14][1][3] == 0) {
                    startSlotAnim(14, 1, 6, 0, 3, 0x1000000);
                    queueMessage(strRightLaneLitMsg);
                }
                for (n = 0; n < slots[2].length; n++) {
                    if (slots[2][n][3] != 0) {
                        if (slots[2][n][3] > 1) {
                            activateSlot(2, n);
                            queueMessage(strBank2Msg);
                            int n2;
                            // When every group 11 slot is already lit, they blink for 10 cycles
                            // and then go off, which clears that group.
                            for (n2 = 0; n2 < slots[11].length && slots[11][n2][3] != 0; n2++) {
                            }
                            if (n2 == slots[11].length) {
                                for (int m = 0; m < slots[11].length; m++) {
                                    startSlotAnim(11, m, 4, 0, 2, 10);
                                }
                            }
                            // When the last slot of banks 2, 3 and 4 are all steady, the first
                            // group 5 step light starts blinking.
                            if (slots[3][slots[3].length - 1][3] == 1 && slots[4][slots[4].length - 1][3] == 1 && slots[2][slots[2].length - 1][3] == 1) {
                                queueMessage(strAllFilled);
                                startSlotAnim(5, 0, 6, 0, 3, 0x1000000);
                                if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[21]) {
                                    cachedEvent = 21;
                                }
                            } else {
                                queueMessage(strBankHitMsg);
                                if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[10]) {
                                    cachedEvent = 10;
                                }
                            }
                            break;
                        }
                    } else {
                        break;
                    }
                }
                // The award grows with the stopping index, 500 + n × 500, so n = 2 gives 1500. A
                // fully steady bank also adds 300 pending points.
                addTimeBonus(500 + (n * 500));
                if (n == slots[2].length) {
                    addPoints(300);
                    if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[12]) {
                        cachedEvent = 12;
                    }
                } else if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[11]) {
                    cachedEvent = 11;
                }
                break;
            // Same bank logic as group 2, applied to group 3, but without lighting a lane.
            case 3:
                for (n = 0; n < slots[3].length; n++) {
                    if (slots[3][n][3] != 0) {
                        if (slots[3][n][3] > 1) {
                            activateSlot(3, n);
                            queueMessage(strBank3Msg);
                            int n2;
                            for (n2 = 0; n2 < slots[11].length && slots[11][n2][3] != 0; n2++) {
                            }
                            if (n2 == slots[11].length) {
                                for (int m = 0; m < slots[11].length; m++) {
                                    startSlotAnim(11, m, 4, 0, 2, 10);
                                }
                            }
                            if (slots[3][slots[3].length - 1][3] == 1 && slots[4][slots[4].length - 1][3] == 1 && slots[2][slots[2].length - 1][3] == 1) {
                                queueMessage(strAllFilled);
                                startSlotAnim(5, 0, 6, 0, 3, 0x1000000);
                                if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[21]) {
                                    cachedEvent = 21;
                                }
                            } else {
                                queueMessage(strBankHitMsg);
                                if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[10]) {
                                    cachedEvent = 10;
                                }
                            }
                            break;
                        }
                    } else {
                        break;
                    }
                }
                addTimeBonus(500 + (n * 500));
                if (n == slots[3].length) {
                    addPoints(300);
                    if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[12]) {
                        cachedEvent = 12;
                    }
                } else if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[11]) {
                    cachedEvent = 11;
                }
                break;
            // Same bank logic for group 4. The lane at group 14 slot 0 is lit only once 180 ticks
            // have passed since the launch, so the launch shot itself cannot light it.
            case 4:
                if (slots[14][0][3] == 0 && this.lastLaunchTick + 180 <= frameTick) {
                    startSlotAnim(14, 0, 6, 0, 3, 0x1000000);
                    queueMessage(strLeftLaneLitMsg);
                }
                for (n = 0; n < slots[4].length; n++) {
                    if (slots[4][n][3] != 0) {
                        if (slots[4][n][3] > 1) {
                            activateSlot(4, n);
                            queueMessage(strBank4Msg);
                            int n2;
                            for (n2 = 0; n2 < slots[11].length && slots[11][n2][3] != 0; n2++) {
                            }
                            if (n2 == slots[11].length) {
                                for (int m = 0; m < slots[11].length; m++) {
                                    startSlotAnim(11, m, 4, 0, 2, 10);
                                }
                            }
                            if (slots[3][slots[3].length - 1][3] == 1 && slots[4][slots[4].length - 1][3] == 1 && slots[2][slots[2].length - 1][3] == 1) {
                                queueMessage(strAllFilled);
                                startSlotAnim(5, 0, 6, 0, 3, 0x1000000);
                                if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[21]) {
                                    cachedEvent = 21;
                                }
                            } else {
                                queueMessage(strBankHitMsg);
                                if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[10]) {
                                    cachedEvent = 10;
                                }
                            }
                            break;
                        }
                    } else {
                        break;
                    }
                }
                addTimeBonus(500 + (n * 500));
                if (n == slots[4].length) {
                    addPoints(300);
                    if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[12]) {
                        cachedEvent = 12;
                    }
                } else if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[11]) {
                    cachedEvent = 11;
                }
                break;
            case 5:
                // collecting slot 10 awards the time bonus and re-arms the banks
                if (slots[10][0][3] > 0) {
                    queueMessage(strBonusCollectedMsg);
                    queueMessage(formatTemplate(strTimeBonusMsg, timeBonus + ""));
                    // The bonus mode ends before the payout, so addTimeBonus puts the collected
                    // total into the score rather than back into timeBonus. The total then resets
                    // to 100000.
                    bonusTimer = -1;
                    addTimeBonus(timeBonus);
                    timeBonus = 100000;
                    if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[34]) {
                        cachedEvent = 34;
                    }
                    deactivateSlot(10, 0);
                    // The three banks get a staggered blink (period 8, phases 1, 3, 5) for 10
                    // cycles, after which advanceSlotAnims turns them off. The group 5 step lights
                    // are cleared.
                    for (n = 0; n < slots[3].length; n++) {
                        startSlotAnim(3, n, 8, 1 + (n * 2), 2, 10);
                    }
                    for (n = 0; n < slots[4].length; n++) {
                        startSlotAnim(4, n, 8, 1 + (n * 2), 2, 10);
                    }
                    for (n = 0; n < slots[2].length; n++) {
                        startSlotAnim(2, n, 8, 1 + (n * 2), 2, 10);
                    }
                    for (n = 0; n < slots[5].length; n++) {
                        deactivateSlot(5, n);
                    }
                }
                // Walks group 5. The first blinking step turns steady, shows 3 − n steps left, and
                // passes the blink to the next step, or, on the last step, starts the group 10
                // collect light blinking. An off step ends the walk.
                for (n = 0; n < slots[5].length; n++) {
                    if (slots[5][n][3] > 1) {
                        activateSlot(5, n);
                        queueMessage(formatTemplate(strStepsLeftMsg, (3 - n) + ""));
                        if (n == slots[5].length - 1) {
                            startSlotAnim(10, 0, 6, 0, 3, 0x1000000);
                            if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[32]) {
                                cachedEvent = 32;
                            }
                        } else {
                            activateSlot(5, n);
                            startSlotAnim(5, n + 1, 6, 0, 3, 0x1000000);
                            if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[22]) {
                                cachedEvent = 22;
                            }
                        }
                        break;
                    }
                    if (slots[5][n][3] == 0) {
                        break;
                    }
                }
                // As with the banks, the award is 500 + n × 500, set by where the walk stopped.
                addTimeBonus(500 + (n * 500));
                break;
            case 6:
                // Each of the three triggers lights its own group 11 slot. Once all three are lit,
                // the first off slot of banks 3, 4 and 2 each starts blinking (period 8, lit for
                // 4).
                if (slots[11][slot][3] == 0) {
                    activateSlot(11, slot);
                    addTimeBonus(200);
                    for (n = 0; n < slots[11].length && slots[11][n][3] != 0; n++) {
                    }
                    if (n == slots[11].length) {
                        addTimeBonus(500);
                        for (n = 0; n < slots[3].length; n++) {
                            if (slots[3][n][3] == 0) {
                                startSlotAnim(3, n, 8, 0, 4, 0x1000000);
                                break;
                            }
                        }
                        for (n = 0; n < slots[4].length; n++) {
                            if (slots[4][n][3] == 0) {
                                startSlotAnim(4, n, 8, 0, 4, 0x1000000);
                                break;
                            }
                        }
                        for (n = 0; n < slots[2].length; n++) {
                            if (slots[2][n][3] == 0) {
                                startSlotAnim(2, n, 8, 0, 4, 0x1000000);
                                break;
                            }
                        }
                        // If every bank now has its last slot lit or blinking, group 11 flashes
                        // for 10 cycles and clears. Otherwise group 11 stays steadily lit and the
                        // no-fill text is queued.
                        if (slots[3][slots[3].length - 1][3] > 0 && slots[4][slots[4].length - 1][3] > 0 && slots[2][slots[2].length - 1][3] > 0) {
                            for (n = 0; n < slots[11].length; n++) {
                                startSlotAnim(11, n, 4, 0, 2, 10);
                            }
                        } else {
                            for (n = 0; n < slots[11].length; n++) {
                                activateSlot(11, n);
                            }
                            queueMessage(strNoFill);
                        }
                        if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[9]) {
                            cachedEvent = 9;
                        }
                    } else if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[8]) {
                        cachedEvent = 8;
                    }
                }
                break;
            case 7:
                // Each of the two triggers lights its group 12 slot. With both lit, the pair
                // flashes and clears if the last group 7 light is steady; otherwise all group 18
                // targets start blinking.
                if (slots[12][slot][3] == 0) {
                    activateSlot(12, slot);
                    addTimeBonus(200);
                    for (n = 0; n < slots[12].length && slots[12][n][3] != 0; n++) {
                    }
                    if (n == slots[12].length) {
                        addTimeBonus(500);
                        if (slots[7][slots[7].length - 1][3] == 1) {
                            for (n = 0; n < slots[12].length; n++) {
                                startSlotAnim(12, n, 4, 0, 2, 10);
                            }
                        } else {
                            for (n = 0; n < slots[18].length; n++) {
                                startSlotAnim(18, n, 6, 0, 3, 0x1000000);
                            }
                            queueMessage(strLanesDoneMsg);
                            if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[9]) {
                                cachedEvent = 9;
                            }
                        }
                    } else if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[8]) {
                        cachedEvent = 8;
                    }
                }
                break;
            case 8:
                // This trigger toggles. Switching on lights group 13, blinks the matching group 19
                // light, makes the first group 6 light steady and calls switchRamp(1). Switching
                // off clears both lights and calls switchRamp(0).
                if (slots[13][slot][3] == 0) {
                    activateSlot(13, slot);
                    startSlotAnim(19, slot, 8, 0, 4, 0x1000000);
                    addTimeBonus(200);
                    if (slots[6][0][3] != 1) {
                        startSlotAnim(6, 0, 1, 0, 1, 0x1000000);
                    }
                    queueMessage(strRampSwitchOnMsg);
                    if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[8]) {
                        cachedEvent = 8;
                    }
                    switchRamp(1);
                } else {
                    deactivateSlot(13, slot);
                    deactivateSlot(19, slot);
                    addTimeBonus(200);
                    queueMessage(strRampSwitchOffMsg);
                    if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[28]) {
                        cachedEvent = 28;
                    }
                    switchRamp(0);
                }
                break;
            case 9:
                // extends a running bumper mode
                if (bumperTimer > 0) {
                    // Each pass adds 300 ticks, 10 strip seconds, and restarts the bumper blinks
                    // with cycle counts taken from the new remaining time.
                    bumperTimer += 300;
                    startSlotAnim(15, 0, 4, 0, 2, bumperTimer / 4);
                    startSlotAnim(15, 1, 6, 0, 3, bumperTimer / 6);
                    startSlotAnim(15, 2, 5, 0, 2, bumperTimer / 5);
                }
                break;
            case 10:
                // A lit group 14 light at the trigger's index pays 1000 pending points and goes
                // off, so it pays once until it is lit again.
                if (slots[14][slot][3] > 0) {
                    deactivateSlot(14, slot);
                    addPoints(1000);
                    if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[20]) {
                        cachedEvent = 20;
                    }
                }
                break;
            case 11:
                // spinner: points scale with ball speed and lit group-1 slots
                spinning = true;
                // n2 ends at the index of the first off group 1 slot, or at 5 when all six are
                // lit, because the loop sets it before testing. The award is n2 × (|vx| + |vy|) /
                // 8: two lit slots at speed 4096 give 1024, and no lit slot gives 0.
                int n2 = 1;
                for (n = 0; n < slots[1].length; n++) {
                    n2 = n;
                    if (slots[1][n][3] == 0) {
                        break;
                    }
                }
                int awardAmount = n2 * (Math.abs(ballVelX) + Math.abs(ballVelY)) / 8;
                queueMessage(formatTemplate(strPointsMsg, awardAmount + ""));
                addTimeBonus(awardAmount);
                break;
            case 12:
                // Slot 2 with the group 17 light blinking is the kicker shot: that light goes off,
                // a blinking last group 7 light goes off too, and 5000 is awarded. Otherwise slot
                // 0 arms group 17 for 30 cycles, and slot 1 arms it for 60 cycles only within 180
                // ticks of a launch.
                if (slot == 2 && slots[17][0][3] > 1) {
                    deactivateSlot(17, 0);
                    if (slots[7][slots[7].length - 1][3] > 1) {
                        deactivateSlot(7, slots[7].length - 1);
                    }
                    queueMessage(strKickerMsg);
                    if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[24]) {
                        cachedEvent = 24;
                    }
                    addTimeBonus(5000);
                } else {
                    if (slot == 0) {
                        startSlotAnim(17, 0, 4, 0, 2, 30);
                    } else if (slot == 1 && this.lastLaunchTick + 180 > frameTick) {
                        startSlotAnim(17, 0, 4, 0, 2, 60);
                    }
                }
                break;
            case 13:
                // The centre group 7 light is the drain save checked in run. At period 8 for 60
                // cycles, it protects the ball for about 480 ticks.
                startSlotAnim(16, 0, 8, 0, 4, 45);
                startSlotAnim(7, 2, 8, 0, 4, 60);
                break;
            case 14:
                // Walks the three group 18 targets. The first blinking one turns steady and the
                // count 2 − n is shown except on the last. Once the first two are steady, n
                // reaches 2 whatever the third holds, and the group flashes for 6 cycles while
                // group 16 starts blinking.
                for (n = 0; n < slots[18].length; n++) {
                    if (slots[18][n][3] != 0) {
                        if (slots[18][n][3] > 1) {
                            if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[14]) {
                                cachedEvent = 14;
                            }
                            activateSlot(18, n);
                            if (n != slots[18].length - 1) {
                                queueMessage(formatTemplate(strCountdown, (2 - n) + ""));
                            }
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (n >= slots[18].length - 1) {
                    startSlotAnim(18, 0, 12, 0, 2, 6);
                    startSlotAnim(18, 1, 12, 10, 2, 6);
                    startSlotAnim(18, 2, 12, 8, 2, 6);
                    if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[23]) {
                        cachedEvent = 23;
                    }
                    queueMessage(strTargetsDoneMsg);
                    if (0 < slots[7].length) {
                        startSlotAnim(16, 0, 8, 0, 4, 0x1000000);
                    }
                }
                break;
            case 15:
                // Acts only when group 13 slot 0, set by the toggle trigger, is steady. It lights
                // the next group 6 light. Crossings within 256 ticks of each other form a combo
                // paying 4000 × (comboCount + 1), so the third quick crossing with comboCount 2
                // pays 12000.
                if (slots[13][slot][3] == 1) {
                    for (n = 0; n < slots[6].length; n++) {
                        if (slots[6][n][3] != 1) {
                            startSlotAnim(6, n, 1, 0, 1, 0x1000000);
                            break;
                        }
                    }
                    if ((frameTick - this.lastBumpTick) < 256) {
                        queueMessage(strComboMsg);
                        addTimeBonus((this.comboCount * 4000) + 4000);
                        this.comboCount++;
                    } else {
                        this.comboCount = 1;
                    }
                    // Reaching group 6 index 4 starts the bonus mode or raises its multiplier, up
                    // to 3. While bonusTimer runs, addTimeBonus collects points into timeBonus at
                    // multiplier + 1 times their value.
                    if (n == slots[6].length - 1) {
                        if (bonusTimer >= 0) {
                            if (multiplier < 3) {
                                multiplier++;
                            }
                            queueMessage(formatTemplate(strMultiplierMsg, "" + multiplier));
                            queueMessage(strMultiplierMsg2);
                        } else {
                            queueMessage(strBonusStart1);
                            queueMessage(strBonusStart2);
                            multiplier = 1;
                        }
                        addTimeBonus(10000);
                        bonusTimer = 1800;
                        // 1800 / 10 gives 180 cycles, so the period-10 chase on the five lights
                        // lasts as long as the mode.
                        int step = bonusTimer / 10;
                        startSlotAnim(6, 0, 10, 0, 2, step);
                        startSlotAnim(6, 1, 10, 6, 2, step);
                        startSlotAnim(6, 2, 10, 2, 2, step);
                        startSlotAnim(6, 3, 10, 4, 2, step);
                        startSlotAnim(6, 4, 10, 8, 2, step);
                        if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[31]) {
                            cachedEvent = 31;
                        }
                    } else {
                        if (cachedEvent < 0 || eventPriority[cachedEvent] < eventPriority[13]) {
                            cachedEvent = 13;
                        }
                    }
                    startSlotAnim(19, slot, 4, 0, 2, 0x1000000);
                }
                // The combo clock is updated on every crossing, including those made while group
                // 13 is not steady.
                this.lastBumpTick = frameTick;
                break;
        }
        if (cachedEvent >= 0) {
            playEffect(cachedEvent);
        }
    }

    // ── true if the ball path A crosses trigger line B from one side ─────
    private static boolean segmentsCross(int ax0, int ay0, int ax1, int ay1, int bx0, int by0, int bx1, int by1) {
        // The two blocks first reject pairs whose x or y extents do not overlap, with one case for
        // each combination of direction signs.
        int dxA = ax1 - ax0;
        int dxB = bx1 - bx0;
        if (dxA >= 0) {
            if (dxB >= 0) {
                if (bx1 < ax0 || bx0 > ax1) {
                    return false;
                }
            } else {
                if (bx0 < ax0 || bx1 > ax1) {
                    return false;
                }
            }
        } else if (dxB >= 0) {
            if (bx1 < ax1 || bx0 > ax0) {
                return false;
            }
        } else if (bx0 < ax1 || bx1 > ax0) {
            return false;
        }
        int dyA = ay1 - ay0;
        int dyB = by1 - by0;
        if (dyA >= 0) {
            if (dyB >= 0) {
                if (by1 < ay0 || by0 > ay1) {
                    return false;
                }
            } else {
                if (by0 < ay0 || by1 > ay1) {
                    return false;
                }
            }
        } else if (dyB >= 0) {
            if (by1 < ay1 || by0 > ay0) {
                return false;
            }
        } else if (by0 < ay1 || by1 > ay0) {
            return false;
        }
        int dxAB = bx0 - ax0;
        int dyAB = by0 - ay0;
        // cross3 ≤ 0 and cross4 > 0 require the ball path to start on one side of the trigger, or
        // on it, and end strictly on the other, so crossing in the opposite direction does not
        // fire. cross1 and cross2 of opposite sign, or either zero, put the trigger's ends on both
        // sides of the path.
        int cross1 = crossProduct(ax0, ay0, ax1, ay1, bx0, by0);
        int cross2 = crossProduct(ax0, ay0, ax1, ay1, bx1, by1);
        int cross3 = crossProduct(bx0, by0, bx1, by1, ax0, ay0);
        int cross4 = crossProduct(bx0, by0, bx1, by1, ax1, ay1);
        return cross3 <= 0 && cross4 > 0 && ((cross1 > 0 && cross2 < 0) || (cross1 < 0 && cross2 > 0) || cross1 == 0 || cross2 == 0);
    }

    private static int crossProduct(int ax, int ay, int bx, int by, int cx, int cy) {
        // The long products keep two fixed-point differences from overflowing, and the >> 10
        // returns the result in the input's fixed-point scale. The sign tells which side of line
        // a–b point c lies on.
        return (int) (((long) (cx - ax) * (cy - by) - (long) (cx - bx) * (cy - ay)) >> 10);
    }

    private void loadAssets() {
        // Points 0–3 of each state move into table coordinates using that state's sprite offset.
        // Point 4 is a size and is not moved.
        for (int type = 0; type < 4; type++) {
            for (int frame = 0; frame < 2; frame++) {
                for (int part = 0; part < 4; part++) {
                    for (int comp = 0; comp < 2; comp++) {
                        collisionPolygons[frame][type][part][comp] += spriteOffsets[type][frame][comp];
                    }
                }
            }
        }
        // All five points are then shifted into fixed point, which is why the pixel offsets have
        // to be added first.
        for (int type = 0; type < 4; type++) {
            for (int frame = 0; frame < 2; frame++) {
                for (int part = 0; part < 5; part++) {
                    for (int comp = 0; comp < 2; comp++) {
                        collisionPolygons[frame][type][part][comp] <<= 10;
                    }
                }
            }
        }
        // The map has one byte per pixel, 172 × 314 = 54008 bytes, indexed by y × 172 + x.
        tablePixels = loadBytes("/table.b");
        Image table = loadImage("/table.png");
        // Images loaded from resources are immutable, so the table is copied into a mutable image
        // that slot sprites and restored patches can be drawn onto.
        tableImage = Image.createImage(172, 314);
        tableGraphics = tableImage.getGraphics();
        tableGraphics.drawImage(table, 0, 0, 20);
        table = null;
        ballImage = loadImage("/ball.png");
        bumperImage = loadImage("/bumper.png");
        springImage = loadImage("/spring.png");
        railImages = new Image[] {
            loadImage("/ra00.png"),
            loadImage("/ra01.png"),
            loadImage("/ra02.png"),
            loadImage("/ra03.png"),
            loadImage("/ra04.png"),
            loadImage("/ra05.png")
        };
        spinnerImages = new Image[] {
            loadImage("/sp0.png"),
            loadImage("/sp1.png"),
            loadImage("/sp2.png"),
            loadImage("/sp3.png")
        };
        Image[] temp = new Image[] {
            loadImage("/f00.png"),
            loadImage("/f01.png"),
            loadImage("/f10.png"),
            loadImage("/f11.png"),
            loadImage("/f40.png"),
            loadImage("/f41.png")
        };
        // Flipper 0 uses the f4 frames, flippers 1 and 3 share the f1 frames, and flipper 2 uses
        // f0. paint never draws flipper 1.
        flipperImages = new Image[][] {
            { temp[4], temp[5] },
            { temp[2], temp[3] },
            { temp[0], temp[1] },
            { temp[2], temp[3] }
        };
        temp = null;
        flipperMasks = new byte[4][2][];
        // Mask files are named /pXY.m, with X the flipper and Y the state; flipper 1 reads the
        // files with index 0.
        for (int i = 0; i < 4; i++) {
            if (i == 1) {
                for (int j = 0; j < 2; j++) {
                    flipperMasks[i][j] = loadBytes("/p" + (i - 1) + "" + j + ".m");
                }
            } else {
                for (int j = 0; j < 2; j++) {
                    flipperMasks[i][j] = loadBytes("/p" + i + "" + j + ".m");
                }
            }
        }
        // In each ramp pair, index 0 is the on mask and index 1 the off mask. switchRamp copies
        // them into the map.
        ramps = new byte[2][2][];
        ramps[0][0] = loadBytes("/ltramp_on.b");
        ramps[0][1] = loadBytes("/ltramp_off.b");
        ramps[1][0] = loadBytes("/rtramp_on.b");
        ramps[1][1] = loadBytes("/rtramp_off.b");
    }

    // ── writes a flipper's collision mask for the given state ────────────
    private void writeFlipperMask(int type, int frame) {
        // Masks are stored row by row with 28 bytes per row, and each row goes into the map at a
        // stride of 172. Example: flipper 2 starts at 47 + 290 × 172 = 49927.
        int dst = flipperMaskOrigins[type][frame][0] + (flipperMaskOrigins[type][frame][1] * 172);
        int src = 0;
        // Flipper 0 is 28 rows tall and the others 19, so each mask must hold at least rows × 28
        // bytes.
        if (type == 0) {
            for (int m = 0; m < 28; m++) {
                System.arraycopy(flipperMasks[type][frame], src, tablePixels, dst, 28);
                dst += 172;
                src += 28;
            }
        } else {
            for (int m = 0; m < 19; m++) {
                System.arraycopy(flipperMasks[type][frame], src, tablePixels, dst, 28);
                dst += 172;
                src += 28;
            }
        }
    }

    // ── closes ramp `type` and opens the other one in the collision map ──
    private void switchRamp(int type) {
        // Each mask is 25 rows of 32 bytes. Ramp 0's block starts at map index 29 + 6 × 172 =
        // 1061. The group 20 light of the ramp being opened is lit and the other is cleared.
        int srcOn  = 0;
        int srcOff = 0;
        int dstOn  = 0;
        int dstOff = 0;
        int stride = 32;
        int rows   = 25;
        int dst;
        if (type == 0) {
            dst = 1;
            activateSlot(20, 1);
            deactivateSlot(20, 0);
        } else {
            dst = 0;
            activateSlot(20, 0);
            deactivateSlot(20, 1);
        }
        int off       = rampOrigins[type][0] + (rampOrigins[type][1] * 172);
        int altOff    = rampOrigins[dst][0]  + (rampOrigins[dst][1]  * 172);
        for (int m = 0; m < rows; m++) {
            System.arraycopy(ramps[type][1], srcOn, tablePixels, off, stride);
            off += 172; srcOn += stride;
        }
        for (int m = 0; m < rows; m++) {
            System.arraycopy(ramps[dst][0], srcOff, tablePixels, altOff, stride);
            altOff += 172; srcOff += stride;
        }
    }

    private static boolean isLeftOf(int ax, int ay, int bx, int by, int px, int py) {
        // Same cross product as crossProduct but without the shift. Zero counts as inside, so
        // points on an edge pass.
        return ((long) (px - ax) * (py - by) - (long) (px - bx) * (py - ay)) >= 0L;
    }

    // ── point inside a flipper's bounding box and swept triangle ─────────
    private static boolean insideFlipper(int[][] t, int px, int py) {
        // A quick box test comes first, with point 3 as the corner and point 4 as the size. The
        // point must then lie on the non-negative side of all three edges, so the triangle's
        // points are listed in the winding that makes each edge test hold inside.
        if (py < t[3][1] || px < t[3][0] || px >= t[3][0] + t[4][0] || py >= t[3][1] + t[4][1]) return false;
        return isLeftOf(t[0][0], t[0][1], t[1][0], t[1][1], px, py) &&
               isLeftOf(t[1][0], t[1][1], t[2][0], t[2][1], px, py) &&
               isLeftOf(t[2][0], t[2][1], t[0][0], t[0][1], px, py);
    }

    // ── raises the flippers of one side and hits a ball lying on them ────
    private void updateFlipper(int type) {
        if (this.flipperUp[type]) return;
        this.flipperUp[type] = true;
        // Pressing a side also moves the group 0 lane lights one place, toward index 0 for the
        // left side.
        rotateSlots(0, type);

        // The up mask is written for both flippers before any test, so the ball collides with the
        // raised flippers from the next moveBall on. Only the first flipper whose triangle holds
        // the ball, now or one step ahead, hits it, and the method returns after that one hit.
        for (int m = 0; m < this.flipperSlots[type].length; m++) {
            int slot = this.flipperSlots[type][m];
            writeFlipperMask(slot, 1);
            int[][] t = collisionPolygons[0][slot];

            if (insideFlipper(t, this.ballX, this.ballY) || insideFlipper(t, this.ballX + this.ballVelX, this.ballY + this.ballVelY)) {
                if (m == 0) {
                    // main flipper: work in a frame rotated by the flipper angle
                    int cos = 962;
                    int sin = 350;
                    int nx = this.ballX - t[0][0];
                    int ny = this.ballY - t[0][1];
                    int vx = this.ballVelX * cos + this.ballVelY * sin >> 10;
                    int vy = -this.ballVelX * sin + this.ballVelY * cos >> 10;
                    // The speed along the flipper is scaled by 7/10 (halved, then × 7/5) and gains
                    // 7/16 of the offset across it. The new perpendicular speed is minus half the
                    // offset along the flipper, so contact farther out kicks harder: nx = 20480
                    // (20 px) gives vy = −10240 before moveBall's cap.
                    vx = vx >> 1;
                    vx = 7 * vx / 5;
                    int ry = ny << 3;
                    ry -= ny;
                    ry = ry >> 4;
                    vx += ry;
                    vy = -(nx << 4 >> 5);
                    this.ballVelX = vx * cos + vy * (-sin) >> 10;
                    this.ballVelY = -vx * (-sin) + vy * cos >> 10;
                    // The ball moves one step at once so that it leaves the triangle before any
                    // later test.
                    this.ballX += this.ballVelX;
                    this.ballY += this.ballVelY;
                } else {
                    // The second flipper skips the rotation and measures its offset from point 0
                    // shifted by 2048 (2 pixels). The offset is mirrored for the right side so the
                    // kick points the other way.
                    int nx;
                    int ny;
                    if (type == 0) {
                        nx = this.ballX - t[0][0] + 2048;
                        ny = this.ballY - 2048 - t[0][1];
                    } else {
                        nx = t[0][0] - this.ballX + 2048;
                        ny = t[0][1] - (this.ballY - 2048);
                    }
                    int vx = this.ballVelX;
                    vx = vx >> 1;
                    vx = 7 * vx / 5;
                    int vy = ny << 3;
                    vy -= ny;
                    vy = vy >> 4;
                    vx += vy;
                    vy = -(nx << 4 >> 5);
                    this.ballVelX = vx;
                    this.ballVelY = vy;
                    this.ballX += this.ballVelX;
                    this.ballY += this.ballVelY;
                }
                return;
            }
        }
    }

    // ── lowers the flippers of one side unless the ball is on them ───────
    private void releaseFlipper(int type) {
        // A flipper with the ball on it keeps its up mask and sets hitFlags, and the run loop
        // retries the release every frame. This keeps the down mask from being written over the
        // ball.
        this.flipperUp[type] = false;
        for (int m = 0; m < this.flipperSlots[type].length; m++) {
            int slot = this.flipperSlots[type][m];
            int[][] t = collisionPolygons[1][slot];
            if (insideFlipper(t, this.ballX, this.ballY) || insideFlipper(t, this.ballX + this.ballVelX, this.ballY + this.ballVelY)) {
                this.hitFlags[slot] = true;
            } else {
                writeFlipperMask(slot, 0);
                this.hitFlags[slot] = false;
            }
        }
    }

    // ── one physics tick: gravity, movement and collision response ───────
    private void moveBall() {
        // Gravity adds 57 per step, about 0.056 pixels per tick per tick.
        ballVelY += 57;

        // The square root runs only when a component exceeds 4340. The speed is then limited to
        // 6444 by scaling both components: vx = 0 and vy = 8000 give speed 8000, and vy becomes
        // 6444.
        if (ballVelX < -4340 || ballVelX > 4340 || ballVelY < -4340 || ballVelY > 4340) {
            int speed = sqrtInt((ballVelX * ballVelX + ballVelY * ballVelY) >> 10);
            if (speed > 6444) {
                ballVelX = ballVelX * 6444 / speed;
                ballVelY = ballVelY * 6444 / speed;
            }
        }

        // The old levels are kept so that the wall test below compares cells against the layer the
        // ball was on before this step.
        int oldX = ballX;
        int oldY = ballY;
        int prevC = contactCellC;
        int prevA = contactCellA;
        int prevB = contactCellB;

        ballX += ballVelX;
        ballY += ballVelY;

        boolean bumperZone = false;
        boolean lineZone = false;
        boolean kickZone = false;

        int sumX = 0;
        int sumY = 0;
        int hitVotes = 0;
        int touches = 0;

        // The 13 × 13 window is centred on the ball's pixel, six cells each side. weightIdx walks
        // surfaceNormals in the same row-major order.
        int sx = (ballX >> 10) - 6;
        int sy = (ballY >> 10) - 6;

        int newA = contactCellA;
        int newB = contactCellB;
        int newC = contactCellC;

        int weightIdx = 0;

        int w = 0;
        for (int y = sy, off = y * 172; w < 13; w++, y++, off += 172) {
            int x = sx;
            for (int col = 0; col < 13; col++, x++, weightIdx++) {
                int cell;
                // Cells off the left, right or top edge read as 252 (levels 7 and 7, type 0), a
                // high wall. Rows below the bottom read as 0, open floor, so the ball can fall
                // out.
                if (y >= 0 && x >= 0 && x < 172) {
                    if (y >= 314) {
                        cell = 0;
                    } else {
                        cell = tablePixels[off + x];
                        // Java bytes are signed, so adding 256 brings the value back into 0–255
                        // before the fields are split.
                        if (cell < 0) cell += 256;
                    }
                } else {
                    cell = 252;
                }

                int levelA = cell >>> 5;
                int levelB = (cell >>> 2) & 7;
                int ty = cell & 3;

                if (ty == 3) bumperZone = true;
                if (ty == 2) lineZone = true;
                if (ty == 1) kickZone = true;

                // a cell at least two levels above the ball's layer is solid
                if ((prevA == prevB && (levelA - prevA) >= 2 && (levelB - prevB) >= 2) ||
                    (prevA != prevB && prevC == prevA && (levelA - prevA) >= 2) ||
                    (prevA != prevB && prevC == prevB && (levelB - prevB) >= 2)) {
                    // When the ball's two levels agree, both map levels must be at least two
                    // higher. Otherwise only the level on the ball's current layer C is compared,
                    // so a floor at another height does not block it. Each solid cell adds its
                    // packed normal toward the window centre.
                    int bits = surfaceNormals[weightIdx];
                    sumX += (bits >> 16) - 1024;
                    sumY += (bits & 0xFFFF) - 1024;
                    hitVotes++;

                    // touches counts solid cells inside an inner region of the window: rows and
                    // columns 2–10 with the corners cut off by the diagonal limits. Fewer than 4
                    // means a graze with no response.
                    if (col > 1 && col < 11 && w > 1 && w <= 11 &&
                        w > 4 - col && w < 20 - col && w < col + 8 && w > col - 8) {
                        touches++;
                    }
                }

                // The centre cell (6,6) sets the new A and B. C moves to the higher of the two
                // when it is less than two above C, else to the lower. A level at or below C
                // always qualifies, and if neither does, C stays.
                if (col == 6 && w == 6) {
                    newA = levelA;
                    newB = levelB;
                    if (levelA > levelB) {
                        if (levelA - prevC < 2) newC = levelA;
                        else if (levelB - prevC < 2) newC = levelB;
                    } else {
                        if (levelB - prevC < 2) newC = levelB;
                        else if (levelA - prevC < 2) newC = levelA;
                    }
                }
            }
        }

        contactCellA = newA;
        contactCellB = newB;
        contactCellC = newC;

        // Trigger lines are tested only when a type 2 cell is in the window, using this step's
        // path from the previous position. From here on lineZone holds whether a trigger fired.
        if (lineZone) {
            lineZone = checkWallHit(ballX - ballVelX, ballY - ballVelY, ballX, ballY);
        }

        // Without a collision response, the new levels stored above stay in effect.
        if (touches < 4) return;

        // Only solid cells count as touches, so hitVotes is at least 4 here and the division has a
        // nonzero divisor.
        int normX = sumX / hitVotes;
        int normY = sumY / hitVotes;

        if (normX == 0 && normY == 0) return;

        // scale is minus the velocity component along the normal divided by the normal's squared
        // length. A negative value means the ball is already moving away, so nothing is done.
        // Otherwise the position is pushed back along the normal by that component.
        long scale = -((long) (normX * ballVelX + normY * ballVelY) << 10) / (normX * normX + normY * normY);
        if (scale < 0L) return;

        int correctX = (int) ((scale * normX) >> 10);
        int correctY = (int) ((scale * normY) >> 10);
        ballX += correctX;
        ballY += correctY;

        // The bumper response needs an untilted table and the ball on the lower layer (C at 0 or
        // below B). Sound 7 plays in bumper mode, sound 6 otherwise.
        if (!tilted && bumperZone && (prevC == 0 || prevC < prevB)) {
            playEffect((bumperTimer >= 0) ? 7 : 6);

            boolean hit = false;
            for (int m = 0; m < bumperPositions.length; m++) {
                // A bumper centre is its top-left corner plus 9 pixels (9216), with x half a pixel
                // further. A hit means the ball's next position is within 11 pixels (11264) of it,
                // and the box test avoids the square root for distant bumpers.
                int dx = (bumperPositions[m][0] << 10) + 9216 + 512 - (ballX + ballVelX);
                int dy = (bumperPositions[m][1] << 10) + 9216 - (ballY + ballVelY);
                if (dx < 11264 && dx > -11264 && dy < 11264 && dy > -11264 &&
                    sqrtInt((dx * dx + dy * dy) >> 10) < 11264) {
                    hit = true;
                    // Outside bumper mode the struck bumper flashes once (period 2, one cycle). In
                    // bumper mode all three are already blinking.
                    if (bumperTimer < 0) {
                        startSlotAnim(15, m, 2, 0, 2, 1);
                    }
                    try {
                        DeviceControl.startVibra(80, 20L);
                    } catch (Exception e) {
                    }
                    // Points go to pendingScore: 100 per hit, or (stage + 4) × 100 in bumper mode,
                    // which is 1000 at stage 6.
                    addPoints((bumperTimer >= 0) ? (stage + 4) * 100 : 100);
                    break;
                }
            }

            if (!hit) {
                if (ballX <= 88064) {
                    try {
                        DeviceControl.startVibra(80, 20L);
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        DeviceControl.startVibra(80, 20L);
                    } catch (Exception e) {
                    }
                }
            }

            // The bumper adds 13/8 of the correction, which reverses the inward motion with extra
            // speed, then a fixed kick of 2048 along the correction. Example: correction (300, 0)
            // is scaled to (1024, 0), its length is 1024, and vx gains 2048 (two pixels per tick).
            ballVelX += (13 * correctX) >> 3;
            ballVelY += (13 * correctY) >> 3;

            // A correction with a component under 1024 is scaled up so that its smaller non-zero
            // part becomes 1024. This keeps the fixed-point length from rounding to nothing.
            if (Math.abs(correctX) < 1024 || Math.abs(correctY) < 1024) {
                int minA = Math.min(Math.abs(correctX), Math.abs(correctY));
                if (minA == 0) minA = Math.max(Math.abs(correctX), Math.abs(correctY));
                if (minA == 0) minA = 1024;
                correctX = (correctX << 10) / minA;
                correctY = (correctY << 10) / minA;
            }

            int len = (int) sqrtLong(((long) correctX * correctX + (long) correctY * correctY) >> 10);
            if (len >= 1024) {
                ballVelX += (int) (((long) correctX << 11) / len);
                ballVelY += (int) (((long) correctY << 11) / len);
            }

            // Levels return to their values before the step, so a wall or bumper contact cannot
            // move the ball onto another layer.
            contactCellC = prevC;
            contactCellA = prevA;
            contactCellB = prevB;
            return;
        }

        // Kicker: a type 1 cell together with a trigger crossing on this step gives the same boost
        // as a bumper, with a shorter vibration and no points.
        if (!tilted && kickZone && lineZone) {
            try {
                DeviceControl.startVibra(80, 10L);
            } catch (Exception e) {
            }

            ballVelX += (13 * correctX) >> 3;
            ballVelY += (13 * correctY) >> 3;

            if (Math.abs(correctX) < 1024 || Math.abs(correctY) < 1024) {
                int minA = Math.min(Math.abs(correctX), Math.abs(correctY));
                if (minA == 0) minA = Math.max(Math.abs(correctX), Math.abs(correctY));
                if (minA == 0) minA = 1024;
                correctX = (correctX << 10) / minA;
                correctY = (correctY << 10) / minA;
            }

            int len = (int) sqrtLong(((long) correctX * correctX + (long) correctY * correctY) >> 10);
            if (len >= 1024) {
                ballVelX += (int) (((long) correctX << 11) / len);
                ballVelY += (int) (((long) correctY << 11) / len);
            }

            contactCellC = prevC;
            contactCellA = prevA;
            contactCellB = prevB;
        } else {
            // Plain walls: qdot is the share of the speed that goes into the wall, from 0 to 1024.
            // step runs from 8 to 13, so the velocity gains 8/8 to 13/8 of the correction. A
            // glancing hit slides with its normal speed removed, and a head-on hit bounces back
            // with about 5/8 of it.
            long dot = normX * ballVelX + normY * ballVelY;
            long vr = sqrtInt((ballVelX * ballVelX + ballVelY * ballVelY) >> 10);
            long qdot = (vr >= 1024L) ? (dot / vr) : 1024L;
            if (qdot < 0L) qdot = -qdot;

            long step = ((qdot * 5L) >> 10) + 8L;
            ballVelX = (int) (ballVelX + ((step * correctX) >> 3));
            ballVelY = (int) (ballVelY + ((step * correctY) >> 3));

            contactCellC = prevC;
            contactCellA = prevA;
            contactCellB = prevB;
        }
    }

    // ── while the launch key is held: build up power and pull the plunger
    private void updateLaunch() {
        // ballY serves as scratch here. First it holds the held time in 3 ms units, and the power
        // grows by twice that on every loop, capped at 6444. Then it becomes the pull: 80 per unit
        // below the rest position 285184 (278.5 px), capped at 305664 (298.5 px).
        this.ballY = (int) (System.currentTimeMillis() - this.plungerStart) / 3;
        this.plungerPower += this.ballY * 2;
        if (this.plungerPower > 6444) this.plungerPower = 6444;

        this.ballY = this.ballY * 80 + 285184;
        if (this.ballY > 305664) this.ballY = 305664;

        // Because plungerCharged is set, resetBall keeps the pulled position and loads the
        // velocity from the current power, so the ball holds the right launch speed at all times.
        resetBall();
    }

    // ── puts the ball on the plunger with the current launch power ───────
    private void resetBall() {
        // Without a charge, the ball is placed at rest in the launch lane and switchRamp(0) closes
        // ramp 0 and opens ramp 1.
        if (!this.plungerCharged) {
            switchRamp(0);
            ballX = 165376;
            ballY = 285184;
        }
        ballVelX = 0;
        // The launch goes upward at the current power, plus a jitter from −32 to +32. Masking to
        // 24 bits keeps the random value non-negative before the %.
        ballVelY = -plungerPower + ((random.nextInt() & 0xffffff) % 65 - 32);

        contactCellB = 0;
        contactCellA = 0;
        contactCellC = 0;
    }

    // ── prepares the table for the next ball ──────────────────────────────
    private void resetGame() {
        resetBall();
        this.comboCount = 0;
        this.lastBumpTick = 0;
        this.tilted = false;
        this.pendingScore = 0;
        this.bumperTimer = -1;
        this.bonusTimer = -1;
        this.pointsTimer = -1;
        this.timeBonusTimer = -1;

        // Lowering both sides also restores the down masks, except for a flipper the ball is
        // resting on.
        releaseFlipper(0);
        releaseFlipper(1);

        for (int m = 0; m < slots.length; m++) {
            // Groups 2–5, the banks and step lights, carry over between balls. Every other light
            // is switched off.
            if (m == 2 || m == 3 || m == 4 || m == 5) continue;
            for (int n = 0; n < slots[m].length; n++) {
                deactivateSlot(m, n);
            }
        }
    }

    // ── nudges the table (LEFT, RIGHT or UP); too much tilts it
    private void nudge(int type) {
        // No nudge is accepted within 60 ticks of a launch.
        if (this.lastLaunchTick + 60 > frameTick) return;

        // The push is 400–599, roughly 0.4–0.6 pixels per tick, applied to the axis of the nudge.
        int push = ((random.nextInt() & 0xffffff) % 200) + 400;

        if (type == LEFT) {
            ballVelX -= push;
        } else if (type == RIGHT) {
            ballVelX += push;
        } else if (type == UP) {
            ballVelY -= push;
        }

        this.lastNudge = type;
        this.shakeTimer = 16;

        // Each nudge adds 40, and paint takes moveStep off every frame. Example: a first nudge
        // sets 40; after 15 ticks a second gives 65, which warns (above 60); after 10 more a third
        // gives 95, which tilts (above 80).
        if (tiltTimer < 0) {
            tiltTimer = 40;
        } else {
            tiltTimer += 40;
        }

        // In invincible mode the nudge still moves the ball and shakes the view, but it never
        // warns or tilts.
        if (invincible) return;

        if (tiltTimer > 80) {
            // Clearing currentSound lets the tilt sound play regardless of priority. It plays
            // directly, on this thread and before tilted is set, because playEffectNow refuses
            // once the table is tilted.
            soundPlayer.currentSound = -1;
            soundPlayer.playEffectNow(5);
            releaseFlipper(0);
            releaseFlipper(1);

            // The saved groups' states are copied so that run can restore them once the tilted
            // ball drains, and then every light is switched off.
            this.savedSlots = new int[saveGroups.length][][];
            for (int m = 0; m < saveGroups.length; m++) {
                int group = saveGroups[m];
                int n = slots[group].length;
                this.savedSlots[m] = new int[n][4];
                for (int k = 0; k < n; k++) {
                    System.arraycopy(slots[group][k], 3, this.savedSlots[m][k], 0, 4);
                }
            }

            for (int group = 0; group < slots.length; group++) {
                for (int n = 0; n < slots[group].length; n++) {
                    deactivateSlot(group, n);
                }
            }

            tilted = true;
            drawMessage();
        } else if (tiltTimer > 60) {
            queueMessage(strTiltWarning);
            playEffect(27);
        }
    }

    // ── replaces "%U" in the template with the argument ───────────────────
    public static String formatTemplate(String template, String arg) {
        return formatTemplate(template, new String[] { arg });
    }

    // ── replaces "%U" (one argument) or "%0U", "%1U", ... ─────────────────
    public static String formatTemplate(String template, String[] args) {
        // A null argument array returns the template unchanged.
        if (args == null) {
            return template;
        }
        if (args.length == 1) {
            String pattern = "%U";
            // Only the first %U is replaced. The marker must be present: indexOf otherwise gives
            // −1 and substring throws. The same holds for each %nU in the multi-argument branch.
            int m = template.indexOf(pattern);
            template = template.substring(0, m)
                     + args[0]
                     + template.substring(m + pattern.length());
        } else {
            for (int m = 0; m < args.length; m++) {
                String p = "%" + m + "U";
                int i = template.indexOf(p);
                template = template.substring(0, i)
                         + args[m]
                         + template.substring(i + p.length());
            }
        }
        return template;
    }

    public void applyDebugAction(int type) {
        // Action 4 lights every bank and step light and starts the collect light blinking, which
        // is the state the group 5 trigger needs to pay out the time bonus.
        switch (type) {
            case 0:
                this.invincible = !this.invincible;
                return;
            case 1:
                lives++;
                return;
            case 2:
                launchBoost = !launchBoost;
                return;
            case 4:
                for (int m = 0; m < slots[2].length; m++) {
                    activateSlot(2, m);
                }
                for (int m = 0; m < slots[3].length; m++) {
                    activateSlot(3, m);
                }
                for (int m = 0; m < slots[4].length; m++) {
                    activateSlot(4, m);
                }
                for (int m = 0; m < slots[5].length; m++) {
                    activateSlot(5, m);
                }
                startSlotAnim(10, 0, 6, 0, 3, 0x1000000);
                return;
        }
    }

    public void showScreen(Displayable displayable) {
        // The remembered displayable lets restoreScreen bring back whatever was shown last.
        display.setCurrent(displayable);
        this.currentDisplayable = displayable;
    }

    public void restoreScreen() {
        display.setCurrent(this.currentDisplayable);
    }

    public boolean isEmulator() {
        return emulator;
    }

    public PinballCanvas(MIDlet midlet) {
        super();
        this.midlet = midlet;
        PinballCanvas.display = Display.getDisplay(midlet);
        this.gameThread = new Thread(this);
        // All four properties are parsed in one try, in the order Volume, Move, Emulator, Delay. A
        // missing or malformed value throws and leaves that field and all later ones at their
        // defaults.
        try {
            this.volume = Integer.parseInt(midlet.getAppProperty("Volume"), 10);
            this.moveStep = Integer.parseInt(midlet.getAppProperty("Move"), 10);
            String emu = midlet.getAppProperty("Emulator");
            if (emu == null) {
                this.emulator = false;
            } else {
                String s = emu.toLowerCase();
                this.emulator = s.equals("yes") || s.equals("true") || s.equals("1");
            }
            this.frameDelay = Integer.parseInt(midlet.getAppProperty("Delay"), 10);
        } catch (Exception ex) {
        }
        // Order matters: loadAssets builds tableImage before loadSprites copies from it, the sound
        // thread exists before playMusic queues the title track, and the splash state is entered
        // last so its 3-second timer starts after loading.
        this.logoImage = loadImage("/logo.png");
        loadAssets();
        loadSprites();
        startSound();
        createMenu();
        drawMessage();
        loadHighScores();
        playMusic(0);
        setScreenState(10);
    }

    private void openHelpPage(int page) {
        switch (page) {
            // Page 0 fills the help text's %0U … %6U markers with the device's names for the
            // GAME_A, GAME_B, FIRE, LEFT, RIGHT, UP and DOWN keys.
            case 0: {
                currentScreen = helpForm = new Form(strHelpTitle);
                helpForm.append(formatTemplate(strHelpText, new String[] {
                        getKeyName(getKeyCode(GAME_A)),
                        getKeyName(getKeyCode(GAME_B)),
                        getKeyName(getKeyCode(FIRE)),
                        getKeyName(getKeyCode(LEFT)),
                        getKeyName(getKeyCode(RIGHT)),
                        getKeyName(getKeyCode(UP)),
                        getKeyName(getKeyCode(DOWN)) }));
                helpForm.addCommand(nextCommand);
                helpForm.addCommand(backCommand);
                helpForm.setCommandListener(this);
                break;
            }
            case 1: {
                // Page 1 is a demo canvas that shares the table, ball, flipper and spring images
                // and the loop timing. Next and back are registered with key codes −5 and −7.
                currentScreen = instructionsScreen = new SceneCanvas(this, tableImage, ballImage, flipperImages, springImage, moveStep, frameDelay);
                instructionsScreen.addKeyCommand(nextCommand, -5);
                instructionsScreen.addKeyCommand(backCommand, -7);
                instructionsScreen.setCommandListener(this);
                break;
            }
            case 2: {
                currentScreen = creditsForm = new Form(strHelpTitle);
                creditsForm.append(strInfoLine1 + "\n\n" + strInfoLine2 + "\n\n" + strInfoLine3);
                creditsForm.addCommand(doneCommand);
                creditsForm.addCommand(backCommand);
                creditsForm.setCommandListener(this);
                break;
            }
        }
    }

    private void createMenu() {
        // Resume starts as the first item. showMenu removes it or puts it back at index 0, so
        // commandAction identifies items by their text, not by their index.
        menuList = new List(strMenuTitle, List.IMPLICIT);
        menuList.append(strResumeOpt, null);
        menuList.append(strNewGameOpt, null);
        menuList.append(strHighScoresOpt, null);
        menuList.append(strHelpOpt, null);
        menuList.addCommand(exitCommand = new Command(strExitLabel, Command.EXIT, 2));
        backCommand = new Command(strBackLabel, Command.BACK, 3);
        nextCommand = new Command(strNextLabel, Command.OK, 0);
        doneCommand = new Command(strDoneLabel, Command.OK, 0);
        menuList.setCommandListener(this);
    }

    private void setScreenState(int state) {
        // Resetting the frame count and start time restarts per-state timing, such as the splash's
        // 3-second limit and the strip's alternating text.
        this.screenState = state;
        this.stateFrames = 0;
        this.stateStartTime = System.currentTimeMillis();
    }

    private void setSubState(int state) {
        this.subState = state;
    }

    // ── suspends the game and shows the menu; the resume item is present
    //    only while a game runs or a save exists ──────────────────────────
    public void showMenu() {
        // Screen state 1 has no case in run or paint, so with the loop suspended the canvas does
        // nothing while the menu is shown.
        pauseGame();
        setScreenState(1);

        if (subState == 250 && !hasSave()) {
            if (menuList.getString(0).equals(strResumeOpt)) {
                menuList.delete(0);
            }
        } else {
            // A ball in play becomes interrupted, so returning needs a key press before play
            // continues.
            if (subState == 120) {
                setSubState(160);
            }
            if (!menuList.getString(0).equals(strResumeOpt)) {
                menuList.insert(0, strResumeOpt, null);
            }
        }

        menuList.setSelectedIndex(0, true);
        // showScreen hides this canvas, and ignoreHide keeps hideNotify from calling showMenu
        // again because of it.
        ignoreHide = true;
        showScreen(menuList);
    }

    // ── adds the pending points (times the lit multiplier) to the score and
    //    queues the counting-up messages ──────────────────────────────────
    public void awardPending() {
        int multiplier = 0;
        // Counts consecutive lit group 9 lights from index 0 at 2 each, so two lit lights give a
        // multiplier of 4.
        for (int m = 0; m < slots[9].length && slots[9][m][3] > 0; m++) {
            multiplier += 2;
        }
        if (multiplier > 1) {
            queueMessage(formatTemplate(strMultiplierLitMsg, multiplier + ""));
            pendingScore *= multiplier;
        }

        int shown = 0;
        int d;
        // d is the count-up step. It starts at 100, or 100 × multiplier, and grows by 100 until
        // the total fits in at most 20 steps. Example: 3500 with no multiplier gives 35 steps at
        // 100, so d becomes 200 and 18 lines count 200, 400 … 3400, 3500.
        for (d = (multiplier > 1) ? (100 * multiplier) : 100; pendingScore / d > 20; d += 100) {
        }

        // The score is credited in full before the lines are queued; the count-up only displays
        // it.
        score += pendingScore;
        while (pendingScore > 0) {
            if (pendingScore < d) {
                d = pendingScore;
            }
            shown += d;
            pendingScore -= d;
            wrapAndQueue(formatTemplate(strPendingMsg, shown + ""), 3);
        }

        // Blank lines of 3 ticks alternating with 6-tick totals make the final figures flash, and
        // the score then holds for 30 ticks.
        for (int m = 0; m < 3; m++) {
            wrapAndQueue("", 3);
            wrapAndQueue(formatTemplate(strPendingMsg, shown + ""), 6);
        }
        for (int m = 0; m < 6; m++) {
            wrapAndQueue("", 3);
            wrapAndQueue(formatTemplate(strScoreMsg, score + ""), 6);
        }
        wrapAndQueue(formatTemplate(strScoreMsg, score + ""), 30);
        // −1 tells the run loop the tally for this ball is done, so the next empty queue moves on
        // to the next ball or to game over.
        pendingScore = -1;
    }

    // ── points go to the time bonus while the bonus mode runs ─────────────
    public void addTimeBonus(int p) {
        // In bonus mode the points go into timeBonus at multiplier + 1 times: 500 at multiplier 2
        // adds 1500, and the strip shows the total for 12 ticks. Otherwise they go straight to the
        // score.
        if (this.bonusTimer >= 0) {
            this.timeBonus += (this.multiplier + 1) * p;
            this.timeBonusTimer = 12;
        } else {
            this.score += p;
        }
        drawMessage();
    }

    public void addPoints(int p) {
        // Pending points reach the score only when the ball ends, through awardPending, and a
        // tilted ball loses them.
        pendingScore += p;
        this.pointsTimer = 12;
        drawMessage();
    }

    private void startNewGame() {
        // resetGame leaves groups 2–5 lit, so resetSlots follows to clear those too. messageCount
        // is zeroed so no old lines carry into the new game.
        this.score = 0;
        this.lives = 3;
        this.timeBonus = 100000;
        this.lastBallEnd = 0;
        this.messageCount = 0;
        resetGame();
        resetSlots();
        setSubState(110);
        drawMessage();
    }

    public void run() {
        // Setting gameThread to null ends the loop, while suspended only idles it in 100 ms
        // sleeps.
        while (this.gameThread != null) {
            if (this.suspended) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
                continue;
            }

            if (pauseUntil >= 0L && pauseUntil < System.currentTimeMillis()) {
                pauseUntil = -1L;
            }

            switch (this.screenState) {
                case 10: {
                    processKeys();
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                    // After 3 s of splash the menu appears. continue skips the frame delay and the
                    // stateFrames count for this pass.
                    if (System.currentTimeMillis() - stateStartTime >= 3000L) {
                        showMenu();
                        continue;
                    }
                    break;
                }

                case 100: {
                    switch (this.subState) {
                        case 110:
                            processKeys();
                            if (this.plungerCharged) updateLaunch();
                            drawMessage();
                            repaint();
                            serviceRepaints();
                            Thread.yield();
                            break;

                        case 120: {
                            // Flippers held up by a resting ball are retried before input is read,
                            // so they drop as soon as the ball moves off.
                            for (int f = 0; f < 2; f++) {
                                for (int m2 = 0; m2 < flipperSlots[f].length; m2++) {
                                    if (hitFlags[flipperSlots[f][m2]]) releaseFlipper(f);
                                }
                            }
                            processKeys();
                            // Each countdown is decreased by moveStep inside its own test. Going
                            // below zero fires the time-up message once, because the timer then
                            // stays negative until restarted.
                            if (bumperTimer >= 0 && (bumperTimer -= moveStep) < 0) {
                                queueMessage(strBumperTimeUp);
                                playEffect(26);
                            }
                            if (bonusTimer >= 0 && (bonusTimer -= moveStep) < 0) {
                                queueMessage(strBonusTimeUp);
                                playEffect(26);
                            }
                            if (pointsTimer >= 0 && (pointsTimer -= moveStep) < 0) {
                                drawMessage();
                            }
                            if (timeBonusTimer >= 0 && (timeBonusTimer -= moveStep) < 0) {
                                drawMessage();
                            }
                            tickMessages(moveStep);
                            advanceSlotAnims(moveStep);

                            // ball left the table: a lit outlane saves it, else it is lost
                            if (ballY >= 321536) {
                                // A drain at the left (x under 45 px) or right (x of 127 px or
                                // more) uses that side's group 7 light. The centre light 7/2 saves
                                // only a ball between those limits, and a save uses up the light.
                                // A tilted ball is never saved, and in invincible mode every ball
                                // is.
                                if (!invincible) {
                                    if (!tilted && ballX < 46080 && slots[7][0][3] > 0) {
                                        deactivateSlot(7, 0);
                                    } else if (!tilted && ballX >= 130048 && slots[7][1][3] > 0) {
                                        deactivateSlot(7, 1);
                                    } else {
                                        if (tilted || ballX < 46080 || ballX >= 130048 || slots[7][2][3] <= 0) {
                                            lives--;
                                            // A tilted ball loses its pending points, and the
                                            // lights saved at the tilt are put back and redrawn.
                                            if (tilted) {
                                                pendingScore = 0;
                                                tilted = false;
                                                if (savedSlots != null) {
                                                    for (int m = 0; m < saveGroups.length; m++) {
                                                        for (int n = 0; n < slots[saveGroups[m]].length; n++) {
                                                            System.arraycopy(savedSlots[m][n], 0, slots[saveGroups[m]][n], 3, 4);
                                                            if (slots[saveGroups[m]][n][3] > 0) {
                                                                drawSlotSprite(saveGroups[m], n);
                                                            }
                                                        }
                                                    }
                                                    savedSlots = null;
                                                }
                                            }
                                            // Sub-state 130 runs the tally, and the break leaves
                                            // the sub-state switch before the ball is moved again.
                                            setSubState(130);
                                            playMusic(3);
                                            lastBallEnd = 1;
                                            break;
                                        }
                                        deactivateSlot(7, 2);
                                    }
                                }
                                setSubState(140);
                                playMusic(3);
                                queueMessage(strBallSavedMsg);
                                lastBallEnd = 3;
                                break;
                            }

                            // moveStep physics steps run per frame before one repaint, and
                            // frameTick advances by the same amount, so timers and combo windows
                            // count physics steps.
                            for (int i = 0; i < moveStep; i++) moveBall();
                            repaint();
                            serviceRepaints();
                            Thread.yield();
                            this.frameCount++;
                            this.frameTick += moveStep;
                            break;
                        }

                        case 130:
                            processKeys();
                            tickMessages(moveStep);
                            // Works in two phases once the queue is empty. pendingScore of 0 or
                            // more means the tally has not been shown, so awardPending queues it.
                            // When the queue empties again at −1, the next ball starts, or with no
                            // lives left the game ends with a high-score check.
                            if (messageCount == 0) {
                                if (pendingScore < 0) {
                                    if (lives > 0) {
                                        resetGame();
                                        setSubState(110);
                                        drawMessage();
                                        break;
                                    }
                                    setSubState(250);
                                    int rank = insertHighScore(score);
                                    if (rank >= 0) {
                                        // ignoreHide keeps the switch to the high-score canvas
                                        // from reaching showMenu through hideNotify.
                                        ignoreHide = true;
                                        highScoreScreen = new SplashCanvas(this, moveStep, frameDelay, true);
                                        highScoreScreen.addKeyCommand(backCommand, -7);
                                        highScoreScreen.setCommandListener(this);
                                        showScreen(highScoreScreen);
                                        highScoreScreen.startAt(rank);
                                        break;
                                    }
                                    showMenu();
                                    break;
                                }
                                awardPending();
                                drawMessage();
                            }
                            repaint();
                            serviceRepaints();
                            Thread.yield();
                            try { Thread.sleep(40L); } catch (Exception ex) { }
                            break;

                        case 140:
                            processKeys();
                            tickMessages(moveStep);
                            // resetGame runs on every frame until the saved-ball message has gone,
                            // so the ball stays parked on the plunger.
                            resetGame();
                            if (messageCount == 0) setSubState(110);
                            drawMessage();
                            repaint();
                            serviceRepaints();
                            Thread.yield();
                            break;

                        default:
                            processKeys();
                            repaint();
                            serviceRepaints();
                            Thread.yield();
                            break;
                    }
                    break;
                }
                default:
                    Thread.yield();
                    break;
            }

            // The loop is throttled only on the emulator; a Delay below −1 falls back to 20 ms.
            if (this.emulator) {
                if (this.frameDelay < -1) {
                    try { Thread.sleep(20L); } catch (Exception ex) { }
                } else {
                    try { Thread.sleep(this.frameDelay); } catch (Exception ex) { }
                }
            }

            this.stateFrames++;
        }
    }

    public void resumeGame() {
        if (!isEmulator()) {
            // On a device the backlight is set to full before play resumes.
            DeviceControl.setLights(0, 100);
        }
        this.suspended = false;
    }

    public void pauseGame() {
        this.suspended = true;
    }

    public void paint(Graphics g) {
        DirectUtils.getDirectGraphics(g);
        switch (this.screenState) {
            case 10:
                if (this.logoImage != null) g.drawImage(this.logoImage, 0, 0, 20);
                break;

            case 100: {
                // camera follows the ball within the table bounds
                int bx = this.ballX >> 10;
                int by = this.ballY >> 10;
                int oy;
                // The view is 128 pixels wide and keeps the ball centred: ox = 64 − bx, clamped
                // between 0 and −44 (172 − 128), so x = 100 gives −36. Vertically 112 rows show
                // below the strip, clamped between 0 and −202 (314 − 112), then moved down 16.
                int ox = Math.min(0, Math.max(-44, 64 - bx));
                oy = Math.min(0, Math.max(-202, 56 - by)) + 16;

                g.setClip(0, 16, 128, 112);

                // The shake offset cycles through 0–3 pixels from the low bits of shakeTimer,
                // along the axis of the last nudge. The shake and the tilt pressure both decay
                // here, by moveStep per paint.
                if (this.shakeTimer > 0) {
                    int off = (this.shakeTimer & 7) >> 1;
                    ox += this.lastNudge == LEFT ? -off : this.lastNudge == RIGHT ? off : 0;
                    oy += this.lastNudge == UP ? -off : this.lastNudge == DOWN ? off : 0;
                    this.shakeTimer -= moveStep;
                }
                if (this.tiltTimer >= 0) this.tiltTimer -= moveStep;

                g.drawImage(this.tableImage, ox, oy, 20);
                g.setClip(0, 0, 128, 128);

                // Flippers
                for (int side = 0; side < 2; side++) {
                    for (int fi = 0; fi < flipperSlots[side].length; fi++) {
                        int fid = flipperSlots[side][fi];
                        // Flipper 1 is skipped. The others show raised while their side is held or
                        // while hitFlags keeps them up.
                        if (fid == 1) continue;
                        int state = (this.flipperUp[side] || this.hitFlags[fid]) ? 1 : 0;
                        g.drawImage(this.flipperImages[fid][state],
                                ox + spriteOffsets[fid][state][0],
                                oy + spriteOffsets[fid][state][1], 20);
                    }
                }

                // Plunger spring
                g.clipRect(ox + 157, oy + 284, 9, 24);
                // The spring shows only while charging with the ball pulled below 254 px. It is
                // clipped to the lane and moves down with the ball.
                if (this.ballY / 1024 > 254 && this.plungerCharged) {
                    g.drawImage(this.springImage, ox + 157, oy - 18 + this.ballY / 1024, 20);
                }
                g.setClip(0, 0, 128, 128);

                // Ball on the lower layer (below the overlays)
                if ((this.subState == 120 || this.subState == 110 || this.subState == 160) &&
                        (this.contactCellC == 0 || this.contactCellC < this.contactCellB)) {
                    // The sprite's top-left corner is the ball centre minus 6.5 pixels (6144 +
                    // 512).
                    g.drawImage(this.ballImage, ox + (this.ballX - 6144 - 512 >> 10), oy + (this.ballY - 6144 - 512 >> 10), 20);
                }

                // Pop bumpers, lit while blinking
                for (int m2 = 0; m2 < slots[15].length; m2++) {
                    Image img = this.bumperImage;
                    // A bumper shows sprite 30 while its blink is in the lit part of its phase.
                    if (slots[15][m2][3] > 0 && slots[15][m2][4] < slots[15][m2][5]) img = spriteImages[30];
                    g.drawImage(img, ox + bumperPositions[m2][0], oy + bumperPositions[m2][1], 20);
                }

                // Overlays
                g.drawImage(this.railImages[0], ox + 4,   oy + 88,  20);
                g.drawImage(this.railImages[1], ox + 26,  oy + 84,  20);
                g.drawImage(this.railImages[2], ox + 89,  oy + 125, 20);
                g.drawImage(this.railImages[3], ox + 120, oy + 138, 20);
                g.drawImage(this.railImages[4], ox + 17,  oy + 204, 20);
                g.drawImage(this.railImages[5], ox + 59,  oy + 57,  20);

                // Ball on an upper layer (above the overlays)
                if ((this.subState == 120 || this.subState == 110 || this.subState == 160) &&
                        this.contactCellC > 0 && this.contactCellC >= this.contactCellB) {
                    g.drawImage(this.ballImage, ox + (this.ballX - 6144 - 512 >> 10), oy + (this.ballY - 6144 - 512 >> 10), 20);
                }

                // Spinner
                if (this.spinning) {
                    // the spin lasts longer and slows down the faster the ball was
                    int spinnerFrame = 0;
                    // The spin starts on the first paint after the hit, with spinTicks = speed /
                    // 20 (speed 6000 gives 300). Each paint then takes off 13 − (spinFrame − 1),
                    // where spinFrame is the elapsed ms divided by speed / 120, clamped to 1–12,
                    // so the spinner slows as it coasts. The frame shown is (spinTicks / 12) % 4.
                    if (this.spinStartTime == 0L) {
                        this.spinStartTime = System.currentTimeMillis();
                        this.spinSpeed = Math.abs(this.ballVelX) + Math.abs(this.ballVelY);
                        this.spinTicks = this.spinSpeed / 20;
                    }
                    int elapsed = (int) (System.currentTimeMillis() - this.spinStartTime);
                    if (this.spinTicks < 2) {
                        this.spinStartTime = 0L;
                        this.spinning = false;
                        this.spinFrame = 0;
                    } else {
                        int frameTime = this.spinSpeed / 120;
                        if (frameTime < 1) frameTime = 1;
                        this.spinFrame = elapsed / frameTime;
                        if (this.spinFrame < 1) this.spinFrame = 1;
                        if (this.spinFrame > 12) this.spinFrame = 12;
                        int dec = 13 - (this.spinFrame - 1);
                        if (dec < 1) dec = 1;
                        this.spinTicks -= dec;
                        if (this.spinTicks < 0) this.spinTicks = 0;
                        spinnerFrame = (this.spinTicks / 12) % 4;
                    }
                    g.drawImage(this.spinnerImages[spinnerFrame], ox + 113, oy + 45, 20);
                } else {
                    g.drawImage(this.spinnerImages[0], ox + 113, oy + 45, 20);
                }

                // The HUD strip goes on last, over the top 16 rows.
                g.drawImage(textImage, 0, 0, 20);
                break;
            }

            default:
                break;
        }
    }

    public void commandAction(Command cmd, Displayable disp) {
        if (disp == this.menuList) {
            if (cmd == List.SELECT_COMMAND || cmd == this.selectCommand) {
                int idx = this.menuList.getSelectedIndex();
                String sel = this.menuList.getString(idx);

                // A new game deletes any save first, so resume cannot bring back an older game.
                if (sel.equals(strNewGameOpt)) {
                    deleteSave();
                    setScreenState(100);
                    startNewGame();
                    showScreen(this);
                    resumeGame();

                } else if (sel.equals(strResumeOpt)) {
                    // Resume restores a saved game and then deletes it, or, with no save,
                    // continues the game already in memory.
                    if (hasSave()) {
                        startNewGame();
                        loadGame();
                        deleteSave();
                        drawMessage();
                    }
                    showScreen(this);
                    setScreenState(100);
                    resumeGame();

                } else if (sel.equals(strHighScoresOpt)) {
                    highScoreScreen = new SplashCanvas(this, moveStep, frameDelay, true);
                    highScoreScreen.addKeyCommand(backCommand, -7);
                    highScoreScreen.setCommandListener(this);
                    showScreen(highScoreScreen);
                    highScoreScreen.start();

                } else if (sel.equals(strHelpOpt)) {
                    this.helpPage = 0;
                    openHelpPage(0);
                    showScreen(currentScreen);
                    playMusic(2);
                }

            } else if (cmd == this.exitCommand) {
                // Exit saves before stopping the sound thread; saveGame charges a life for a ball
                // in play.
                pauseGame();
                saveGame();
                this.soundPlayer.stopThread();
                this.midlet.notifyDestroyed();
            }

        } else if (disp == this.highScoreScreen) {
            if (cmd == this.backCommand) {
                // The high-score canvas is stopped and released before returning to the menu.
                this.highScoreScreen.stop();
                this.highScoreScreen = null;
                System.gc();
                showMenu();
            }

        } else if (this.currentScreen != null && disp == this.currentScreen) {
            // help page navigation
            if (this.helpPage == 1) this.instructionsScreen.stop();
            // The old page is released before the next one is built, so only one page exists at a
            // time. The demo canvas stopped above is restarted only when page 1 is shown again.
            this.currentScreen = null;
            this.helpForm = null;
            this.instructionsScreen = null;
            this.creditsForm = null;
            System.gc();

            if (cmd == this.backCommand) {
                if (this.helpPage == 0) {
                    stopAllSound();
                    showMenu();
                } else {
                    openHelpPage(--this.helpPage);
                    showScreen(currentScreen);
                }
            } else if (cmd == this.nextCommand || cmd == this.doneCommand) {
                if (this.helpPage == 2) {
                    stopAllSound();
                    showMenu();
                } else {
                    openHelpPage(++this.helpPage);
                    showScreen(currentScreen);
                }
            }
            if (this.helpPage == 1) this.instructionsScreen.start();
        }
    }

    private void clearKeys() {
        this.keyCount = 0;
    }

    private synchronized void processKeys() {
        // Synchronized with keyPressed and keyReleased, so the queue cannot change during a drain.
        for (int m = 0; m < this.keyCount; m++) {
            int key = this.keyQueue[m][1];
            try {
                getGameAction(key);
            } catch (Exception ex) {
            }
            int pressed = this.keyQueue[m][0];

            switch (this.screenState) {
                // On the splash, any press opens the menu, and clearing the count drops the rest
                // of the queue.
                case 10:
                    if (pressed == 1) showMenu();
                    clearKeys();
                    break;

                case 100:
                    // The −7 key opens the menu from any sub-state. break only leaves this switch,
                    // so later events in the queue are still handled.
                    if (key == -7) {
                        showMenu();
                        break;
                    }

                    switch (this.subState) {
                        case 110:
                            // key 5 held charges the plunger, released launches
                            if (key == KEY_NUM5) {
                                if (pressed == 1) {
                                    this.plungerPower = 5000;
                                    this.plungerStart = System.currentTimeMillis();
                                    if (this.plungerStart < 0L) this.plungerStart = 0L;
                                    resetBall();
                                    this.plungerCharged = true;
                                } else if (pressed == 0) {
                                    if (this.plungerPower < 5000) {
                                        setSubState(110);
                                    } else {
                                        resetBall();
                                        this.plungerPower = 0;
                                        this.plungerCharged = false;
                                        // lastLaunchTick opens the 60-tick no-nudge window and the
                                        // 180-tick lane windows read by nudge and onSlotHit.
                                        this.lastLaunchTick = frameTick;
                                        setSubState(120);
                                        playMusic(4);
                                        drawMessage();
                                        this.plungerStart = 0L;
                                    }
                                }
                            }
                            // Clearing the count and continuing ends the drain, so only the first
                            // event per pass is used while the ball waits.
                            clearKeys();
                            continue;

                        case 120:
                            break;

                        case 130:
                            clearKeys();
                            continue;

                        case 140:
                            clearKeys();
                            continue;

                        case 160:
                            // A press resumes an interrupted ball and is then also handled as a
                            // play key below.
                            if (pressed == 1) setSubState(120);
                            break;

                        default:
                            continue;
                    }

                    switch (key) {
                        // Keys 4, 6, 2 and 8 and the negative direction codes nudge, 1/7 and 3/9
                        // work the flippers, and only presses nudge, not releases.
                        case KEY_NUM6: case -4:
                            if (pressed == 1) nudge(RIGHT);
                            break;
                        case KEY_NUM4: case -3:
                            if (pressed == 1) nudge(LEFT);
                            break;
                        case KEY_NUM2: case -1: case -2: case KEY_NUM8:
                            if (pressed == 1) nudge(UP);
                            break;
                        case KEY_NUM1: case KEY_NUM7:
                            // left flippers
                            if (!this.tilted) {
                                // A tilted table ignores the flipper keys, so both sides stay down
                                // until the ball drains.
                                if (pressed == 1) updateFlipper(0);
                                else              releaseFlipper(0);
                            }
                            break;
                        case KEY_NUM3: case KEY_NUM9:
                            // right flippers
                            if (!this.tilted) {
                                if (pressed == 1) updateFlipper(1);
                                else              releaseFlipper(1);
                            }
                            break;
                        case KEY_NUM5:
                            // With the launch boost toggled on, key 5 during play kicks the ball
                            // upward by 1611.
                            if (this.launchBoost) ballVelY -= 1611;
                            break;
                    }
                    break;

                default:
                    clearKeys();
                    break;
            }
        }
        this.keyCount = 0;
    }

    public synchronized void keyPressed(int key) {
        // Events arriving while 15 are queued are lost until processKeys drains the queue.
        if (this.keyCount < 15) {
            this.keyQueue[this.keyCount][0] = 1;
            this.keyQueue[this.keyCount++][1] = key;
        }
    }

    public synchronized void keyReleased(int key) {
        if (this.keyCount < 15) {
            this.keyQueue[this.keyCount][0] = 0;
            this.keyQueue[this.keyCount++][1] = key;
        }
    }

    public void hideNotify() {
        // A hide that follows showMenu or the switch to the high-score canvas is absorbed here.
        // Any other hide opens the menu, which also suspends the loop.
        if (this.ignoreHide) {
            this.ignoreHide = false;
        } else {
            showMenu();
        }
    }

    public void showNotify() {
        // Clearing the flag here means only the first hide after the canvas is shown is treated as
        // expected.
        this.ignoreHide = false;
    }

    public static byte[] loadBytes(String path) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads the resource in 256-byte chunks. Any failure, including a missing resource,
            // returns null.
            InputStream is = path.getClass().getResourceAsStream(path);
            byte[] buf = new byte[256];
            int n;
            while ((n = is.read(buf, 0, 256)) > -1) baos.write(buf, 0, n);
            is.close();
            return baos.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    public static Image loadImage(String path) {
        // A missing image gives null instead of an exception; paint checks this only for the logo.
        try { return Image.createImage(path); }
        catch (Exception ex) { return null; }
    }

    // ── fixed-point square root (Newton iteration) ────────────────────────
    public static long sqrtLong(long n) {
        // Returns sqrt(n × 1024), so a fixed-point square gives a fixed-point root, and inputs
        // under 1024 give 0. Newton steps start at n / 4 and stop when unchanged or on a second
        // drop of exactly 1, which ends swinging between two neighbours. Example: n = 1024 goes
        // 256, 2176, 1328, 1058, 1024 and returns 1024.
        int converged = 0;
        if (n < 1024L) return 0L;
        long s = n >> 2, prev;
        do {
            prev = s;
            s = (s + (n << 10) / s) >> 1;
            if (prev - s == 1L) {
                if (converged != 0) return prev;
                converged = 1;
            }
        } while (prev != s);
        return prev;
    }

    public static int sqrtInt(int n) {
        // The same method in int arithmetic. It holds while n << 10 fits in an int, that is for n
        // below 2097152, which is why callers pass sums of squares already shifted down by 10.
        int converged = 0;
        if (n < 1024) return 0;
        int s = n >> 2, prev;
        do {
            prev = s;
            s = (s + (n << 10) / s) >> 1;
            if (prev - s == 1) {
                if (converged != 0) return prev;
                converged = 1;
            }
        } while (prev != s);
        return prev;
    }

    public static byte[] readRecord(String name) throws Exception {

        // Opens without creating, so a missing store throws to the caller. Only record 1 is read.
        RecordStore rs = RecordStore.openRecordStore(name, false);

        byte[] data = rs.getRecord(1);

        rs.closeRecordStore();

        return data;

    }

    public void writeRecord(String name, byte[] data) throws Exception {

        // Each store holds one record, overwritten when present and otherwise added. In a new
        // store the first record added gets id 1, which readRecord expects.
        RecordStore rs = RecordStore.openRecordStore(name, true);

        if (rs.getNumRecords() == 1) rs.setRecord(1, data, 0, data.length);

        else rs.addRecord(data, 0, data.length);

        rs.closeRecordStore();

    }

    public void startSound() {
        // The SoundPlayer constructor sets up midiResources and midiSizes, which loadSounds needs,
        // and the queue thread starts only after every clip is loaded.
        this.soundPlayer = new SoundPlayer();
        this.soundPlayer.loadSounds();
        this.soundPlayer.startThread();
    }

    public void playEffect(int eventIdx) {
        // Only queues the request; priority and the tilt check are applied later on the sound
        // thread.
        this.soundPlayer.queueEffect(eventIdx);
    }

    public void playMusic(int trackIdx) {
        this.soundPlayer.queueMidi(trackIdx);
    }

    public void stopAllSound() {
        this.soundPlayer.queueStop();
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  SoundPlayer
    //
    //    sounds[]  — 35 sound-effect clips (s0..s34) at gain 255.  A clip
    //                is not started while music plays or the table is
    //                tilted, and only interrupts a playing clip of lower
    //                or equal eventPriority.
    //
    //    players[] — only players[0] is used, for the MIDI tracks loaded
    //                into midiData[] by loadSounds().
    //
    //  Requests are queued and run by a separate thread every 10 ms.  Each
    //  queue entry packs the command in bits 1–0 and the value above them:
    //      0 → playEffectNow(value)
    //      1 → stopEffects()
    //      2 → playMidi(value)
    //      3 → stopMidi()
    //  Negative commands or values are ignored.
    // ─────────────────────────────────────────────────────────────────────────
    class SoundPlayer implements Runnable, SoundListener {

        // ── effect clips ──────────────────────────────────────────────────
        public int           currentSound;        // index currently playing, -1 = none
        /**
         * Indexed by event number, the same index used by eventPriority.
         */
        public Sound[]       sounds;

        // ── MIDI playback ─────────────────────────────────────────────────
        public PlayerListener playerListener;    // clears activePlayer when it stops
        /**
         * Taken from the most recent MIDI player and set to the canvas volume each time a track
         * starts.
         */
        public VolumeControl  volumeControl;
        public Player[]       players;

        public String[][]     midiResources;     // {path, mimeType} for each track
        public byte[][]       midiData;          // raw MIDI bytes per track
        public int[]          midiSizes;         // byte length per track

        public Player     activePlayer;         // currently playing MIDI player, or null

        // ── request queue ─────────────────────────────────────────────────
        Thread queueThread;
        /**
         * Packed requests that run drains in order while holding a lock on this array. enqueue
         * keeps at most 31 pending.
         */
        int[]  commandQueue;
        int    queueCount;

        public void playMidi(int index) {
            // The previous track is stopped and closed first, and an index past the five tracks
            // plays nothing. Data is played from memory, prefetched, and the listener is attached
            // before start, so the stop events clear activePlayer.
            stopMidi();
            try {
                if (index >= midiData.length) return;
                players[0] = Manager.createPlayer(
                    new ByteArrayInputStream(midiData[index]),
                    "audio/midi");
                players[0].prefetch();
                players[0].addPlayerListener(playerListener);
                volumeControl = (VolumeControl)
                    players[0].getControl("VolumeControl");
                volumeControl.setLevel(PinballCanvas.this.volume);
                players[0].start();
                activePlayer = players[0];
            } catch (Exception ex) {}
        }

        public void stopMidi() {
            // Stops and closes the most recently created player. activePlayer is cleared by the
            // listener, not here.
            if (players[0] == null) return;
            try {
                players[0].stop();
                players[0].close();
            } catch (Exception ex) {}
        }

        public void loadSounds() {
            // Each clip reports its state changes back to this player, which is how currentSound
            // is freed when a clip stops.
            this.sounds    = new Sound[35];
            for (int n = 0; n < 35; n++) {
                this.sounds[n] = new Sound(loadBytes("/s" + n), 1);
                this.sounds[n].setSoundListener(this);
                this.sounds[n].setGain(255);
            }
            this.playerListener = new PlayerListener() {
                public void playerUpdate(Player player, String event, Object data) {
                    // Events are compared by reference against the string constants PlayerListener
                    // defines. Only the current player's stop or end clears the field.
                    if (player == SoundPlayer.this.activePlayer &&
                            (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA)) {
                        SoundPlayer.this.activePlayer = null;
                    }
                }
            };
            this.players = new Player[this.midiResources.length];
            for (int n = 0; n < this.players.length; n++) {
                try {
                    // Each track is read into a buffer of the size given in midiSizes, and a track
                    // that fails to load stays null.
                    InputStream is = this.getClass().getResourceAsStream(this.midiResources[n][0]);
                    this.midiData[n] = new byte[this.midiSizes[n]];
                    is.read(this.midiData[n]);
                    is.close();
                } catch (Exception ex) {}
            }
        }

        public void playEffectNow(int index) {
            if (this.activePlayer != null || PinballCanvas.this.tilted) return;
            stopMidi();
            // Priority check: with effect 1 (930) playing, effect 9 (100) is ignored, but effect 4
            // (960) replaces it.
            if (this.currentSound < 0 ||
                eventPriority[index] >= eventPriority[this.currentSound]) {
                this.sounds[index].play(1);
                this.currentSound = index;
            }
        }

        public void stopEffects() {
            // Stops any MIDI track and all 35 clips. The run loop reaches this only through
            // command 1.
            stopMidi();
            for (int n = 0; n < 35; n++) {
                this.sounds[n].stop();
            }
        }

        public void soundStateChanged(Sound sound, int state) {
            // State 1 frees currentSound, so the next effect plays whatever its priority.
            if (state == 1) {
                this.currentSound = -1;
            }
        }

        public SoundPlayer() {
            this.currentSound = -1;
            this.midiResources = new String[][] {
                { "/title2_small.mid", "audio/midi" },
                { "/short.mid",        "audio/midi" },
                { "/instructions.mid", "audio/midi" },
                { "/balllost.mid",     "audio/midi" },
                { "/ballshot.mid",     "audio/midi" }
            };
            this.midiData  = new byte[this.midiResources.length][];
            // These sizes set the buffer length for each track's read in loadSounds, in the same
            // order as midiResources.
            this.midiSizes = new int[] { 15990, 698, 7669, 318, 606 };
            this.activePlayer = null;
            this.queueThread  = null;
            this.commandQueue = new int[32];
            this.queueCount   = 0;
        }

        public void startThread() {
            this.queueThread = new Thread(this);
            this.queueThread.start();
        }

        public void stopThread() {
            // Clearing the field ends run after its current pass. Requests queued after the last
            // drain are never run.
            this.queueThread = null;
        }

        public void run() {
            // Every 10 ms all queued requests run in order while the queue lock is held, so
            // enqueue waits until a drain finishes; the queue is then emptied.
            while (this.queueThread != null) {
                synchronized (this.commandQueue) {
                    for (int n = 0; n < this.queueCount; n++) {
                        int cmd   = this.commandQueue[n] & 3;
                        int value = this.commandQueue[n] >> 2;
                        switch (cmd) {
                            case 0: playEffectNow(value); break;
                            case 1: stopEffects();        break;
                            case 2: playMidi(value);      break;
                            case 3: stopMidi();           break;
                        }
                    }
                    this.queueCount = 0;
                }
                try { Thread.sleep(10L); } catch (Exception ex) {}
            }
        }

        public void enqueue(int cmd, int value) {
            synchronized (this.commandQueue) {
                // Both arguments must be non-negative. The value is shifted above the two command
                // bits, so effect 20 is stored as 80 and MIDI track 3 as 14.
                if (cmd >= 0 && value >= 0) {
                    // With 31 requests pending, any further request is dropped.
                    if (this.queueCount + 1 < 32) {
                        this.commandQueue[this.queueCount++] = cmd | (value << 2);
                    }
                }
            }
        }

        public void queueEffect(int eventIdx) {
            enqueue(0, eventIdx);
        }

        public void queueMidi(int trackIdx) {
            enqueue(2, trackIdx);
        }

        public void queueStop() {
            // Queues command 3, which stops only the MIDI track; clips already playing run on.
            enqueue(3, 0);
        }
    }
}
