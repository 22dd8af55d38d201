/*
 * Drives the packed game end to end through Game, one test per player-visible job: each test gets
 * a fresh emulator, acts through key presses, soft-key commands and list selections where it can,
 * and then checks the screen shown together with engine fields read by name. The game loop runs on
 * its own thread, so most checks poll with Game.waitFor; each time limit is the longest a step may
 * take before the test fails. After each test the game's threads are ended so the next emulator
 * runs alone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

// ── one test for each job in shared/JOBS.md, started as a player starts it ──
public class JobsTest {

    private Game g;

    @Before
    public void start() throws Exception {
        g = Game.start();
    }

    @After
    public void stop() throws Exception {
        g.stop();
    }

    /**
     * Reads an integer engine field of the current game; any Number type is accepted and truncated
     * by intValue.
     */
    private int num(String field) throws Exception {
        return Game.num(g.engine, field);
    }

    /**
     * Copies the item texts in order, so a whole menu can be compared with one assertArrayEquals.
     */
    private static String[] items(List list) {
        String[] s = new String[list.size()];
        for (int i = 0; i < s.length; i++) s[i] = list.getString(i);
        return s;
    }

    @Test
    public void job1StartShowsTheLogoThenTheMenuAfterThreeSeconds() throws Exception {
        // The engine canvas is shown first, in screen state 10, with the logo and the table pixels
        // already loaded.
        assertTrue(Game.waitFor(1000, () -> g.current() == g.engine));
        assertEquals(10, num("screenState"));
        assertNotNull(Game.get(g.engine, "logoImage"));
        assertNotNull(Game.get(g.engine, "tablePixels"));
        // Two seconds in, the logo must still be up; the next wait allows at most three more
        // seconds, which brackets the three-second logo time from both sides.
        Thread.sleep(2000);
        assertSame(g.engine, g.current());
        assertTrue(Game.waitFor(3000, () -> g.current() instanceof List));
        assertEquals("Pinball", ((List) g.current()).getTitle());
    }

    @Test
    public void job2MenuOffersTheGameTopScoresAndInstructions() throws Exception {
        // menu() taps 0 to skip the logo, so the list is checked without waiting out the three
        // seconds.
        List menu = g.menu();
        // With no game running or saved the menu has exactly these three items; once a game runs,
        // Continue leads the list, as checked after key -7 below.
        assertArrayEquals(new String[] {"New game", "Top scores", "Instructions"}, items(menu));
        g.select("New game");
        assertTrue(Game.waitFor(3000, () -> g.current() == g.engine));
        g.tap(-7);
        assertTrue(Game.waitFor(3000, () -> g.current() instanceof List));
        assertEquals("Continue", ((List) g.current()).getString(0));
        // Exit is sent as a command on the current screen rather than a key; once the MIDlet has
        // ended, the bridge holds no context for it.
        g.command(Game.get(g.engine, "exitCommand"));
        assertNull(MIDletBridge.getMIDletContext(g.midlet));
    }

    @Test
    public void job3LaunchAndFlippers() throws Exception {
        g.newGame();
        // Positions are fixed point with 1024 units per pixel, so 161 * 1024 + 512 puts the
        // waiting ball at x = 161.5 pixels.
        assertEquals(161 * 1024 + 512, num("ballX"));
        g.launch();
        // Within two seconds of the launch the ball must be above y = 200 pixels.
        assertTrue(Game.waitFor(2000, () -> num("ballY") < 200 * 1024));
        byte[] map = (byte[]) Game.get(g.engine, "tablePixels");
        // The map is read as 172 pixels wide and indexed y * 172 + x, so this is pixel (66, 291).
        int upBarCell = 291 * 172 + 66;     // on the left flipper's raised bar only
        // The flipper is watched through the map itself: the top six bits are clear while it is
        // down, exactly 0xFC while key 1 is held, and clear again after release.
        assertEquals(0, map[upBarCell] & 0xFC);
        g.press(Canvas.KEY_NUM1);
        assertTrue(Game.waitFor(1000, () -> map[upBarCell] == (byte) 0xFC));
        g.release(Canvas.KEY_NUM1);
        assertTrue(Game.waitFor(1000, () -> (map[upBarCell] & 0xFC) == 0));
    }

    @Test
    public void job4TheLaunchLaneLightsTheBallSave() throws Exception {
        g.newGame();
        // Field 3 of slot (7,2) is 0 before the launch; afterwards both it and slot (16,0) must
        // blink with period 8.
        assertEquals(0, g.slot(7, 2)[3]);
        g.launch();
        assertTrue(Game.waitFor(2000, () -> g.slot(7, 2)[3] == 8 && g.slot(16, 0)[3] == 8));
    }

    @Test
    public void job5NudgesShakeThenTilt() throws Exception {
        g.newGame();
        g.launch();
        // No nudge is tried until frameTick is more than 60 frames past lastLaunchTick.
        assertTrue(Game.waitFor(3000, () -> num("frameTick") > num("lastLaunchTick") + 60));
        g.press(Canvas.KEY_NUM4);
        // Holding key 4 must record nudge 2 and start a shake.
        assertTrue(Game.waitFor(1000, () -> num("lastNudge") == 2 && num("shakeTimer") > 0));
        g.release(Canvas.KEY_NUM4);
        // Up to four quick nudges with key 6, 60 ms apart, stop as soon as the table tilts; the
        // assertion after the loop requires the tilt within those four.
        for (int i = 0; i < 4 && !(Boolean) Game.get(g.engine, "tilted"); i++) {
            g.press(Canvas.KEY_NUM6);
            g.release(Canvas.KEY_NUM6);
            Thread.sleep(60);
        }
        assertTrue((Boolean) Game.get(g.engine, "tilted"));
        // On a tilted table key 1 no longer raises flipper 0.
        g.tap(Canvas.KEY_NUM1);
        assertFalse(((boolean[]) Game.get(g.engine, "flipperUp"))[0]);
    }

    @Test
    public void job6TheLastBallEndsTheGameWithATopScore() throws Exception {
        g.newGame();
        g.launch();
        // With the loop held, lives, score, the ball save light and the ball position are set
        // together, and resumeGame lets the loop find the ball below the table.
        g.hold();
        Game.set(g.engine, "lives", 1);
        Game.set(g.engine, "score", 4321);
        g.slot(7, 2)[3] = 0;                                 // no ball save
        Game.set(g.engine, "ballX", 80 * 1024);
        Game.set(g.engine, "ballY", 330 * 1024);
        Game.call(g.engine, "resumeGame");
        // The memory record store starts empty, so 4321 must become the top entry, shown first on
        // SplashCanvas and then written to CHIC_TOP.
        assertTrue(Game.waitFor(10000, () -> g.showing("SplashCanvas")));
        int[] top = (int[]) Game.get(g.engine, "highScores");
        assertEquals(4321, top[0]);
        // CHIC_TOP starts with the top score as a big-endian int, the form DataInputStream reads.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.record("CHIC_TOP")));
        assertEquals(4321, in.readInt());
        // After the splash the game returns to the menu by itself within six seconds.
        assertTrue(Game.waitFor(6000, () -> g.current() instanceof List));
    }

    @Test
    public void job7TopScoresScrollInAndSoftKeyReturns() throws Exception {
        g.menu();
        g.select("Top scores");
        assertTrue(Game.waitFor(2000, () -> g.showing("SplashCanvas")));
        Object splash = g.current();
        // Key -7 is only tried once the splash has reached phase 2.
        assertTrue(Game.waitFor(3000, () -> Game.num(splash, "phase") == 2));
        g.tap(-7);
        assertTrue(Game.waitFor(2000, () -> g.current() instanceof List));
        // Besides showing the menu again, the splash must drop its thread.
        assertTrue(Game.waitFor(2000, () -> Game.get(splash, "thread") == null));
    }

    @Test
    public void job8InstructionsPageThroughTheHelp() throws Exception {
        g.menu();
        g.select("Instructions");
        assertTrue(Game.waitFor(2000, () -> g.current() instanceof Form));
        String help = ((StringItem) ((Form) g.current()).get(0)).getText();
        // The help text itself is the failure message, so any "%" left unfilled shows up in the
        // report.
        assertFalse(help, help.contains("%"));
        // The GAME_A key must appear under the name the canvas's own getKeyName gives for this
        // device's key code.
        assertTrue(help.contains(((Canvas) g.engine).getKeyName(((Canvas) g.engine).getKeyCode(Canvas.GAME_A))));
        g.command(Game.get(g.engine, "nextCommand"));
        assertTrue(Game.waitFor(2000, () -> g.showing("SceneCanvas")));
        Object scene = g.current();
        // The scene page draws into an off-screen buffer; the test waits until it exists.
        assertTrue(Game.waitFor(2000, () -> Game.get(scene, "buffer") != null));
        // Key -5, the select key Game.select also uses, leaves the scene for a second form page,
        // which starts with "Pinball", and must mark the scene stopped.
        g.tap(-5);
        assertTrue(Game.waitFor(2000, () -> g.current() instanceof Form));
        assertTrue(((StringItem) ((Form) g.current()).get(0)).getText().startsWith("Pinball"));
        assertTrue((Boolean) Game.get(scene, "stopped"));
        g.command(Game.get(g.engine, "doneCommand"));
        assertTrue(Game.waitFor(2000, () -> g.current() instanceof List));
    }

    @Test
    public void job9CheatCodesOnTheHelpScene() throws Exception {
        g.menu();
        g.select("Instructions");
        assertTrue(Game.waitFor(2000, () -> g.current() instanceof Form));
        g.command(Game.get(g.engine, "nextCommand"));
        assertTrue(Game.waitFor(2000, () -> g.showing("SceneCanvas")));
        // Thirteen key codes pressed without releases on the help scene; within two seconds the
        // engine must hold one life with invincible set.
        for (int key : new int[] {53, 56, 53, 52, 56, 55, 54, 53, 52, 56, 52, 54, 52}) g.press(key);
        assertTrue(Game.waitFor(2000, () -> num("lives") == 1 && (Boolean) Game.get(g.engine, "invincible")));
    }

    @Test
    public void job10PauseAndContinue() throws Exception {
        g.newGame();
        g.launch();
        g.tap(-7);
        assertTrue(Game.waitFor(2000, () -> g.current() instanceof List));
        // Key -7 in play shows the menu with subState 160, and the ball's y must not change over
        // the next 300 ms.
        assertEquals(160, num("subState"));
        int y = num("ballY");
        Thread.sleep(300);
        assertEquals(y, num("ballY"));
        g.select("Continue");
        assertTrue(Game.waitFor(2000, () -> g.current() == g.engine));
        // Continue returns to the canvas still in state 160; only a tap of 0 brings play back to
        // state 120.
        assertEquals(160, num("subState"));
        g.tap(Canvas.KEY_NUM0);
        assertTrue(Game.waitFor(2000, () -> num("subState") == 120));
    }

    @Test
    public void job11ClosingSavesTheGameAndContinueRestoresIt() throws Exception {
        g.newGame();
        g.launch();
        Game.set(g.engine, "score", 2500);
        // destroyApp(true) is the MIDP call made when the application is closed; here it must
        // write CHIC_SAVE and end the sound player's queue thread.
        MIDletBridge.getMIDletAccess(g.midlet).destroyApp(true);
        byte[] save = Game.record("CHIC_SAVE");
        assertNotNull(save);
        assertNull(Game.get(Game.get(g.engine, "soundPlayer"), "queueThread"));
        // The old emulator's threads end before the second one starts.
        g.stop();

        g = Game.start();
        // The new emulator starts with an empty memory store, so the saved bytes are put back by
        // hand.
        RecordStore rs = RecordStore.openRecordStore("CHIC_SAVE", true);
        rs.addRecord(save, 0, save.length);
        rs.closeRecordStore();
        List menu = g.menu();
        assertEquals("Continue", menu.getString(0));
        g.select("Continue");
        assertTrue(Game.waitFor(2000, () -> g.current() == g.engine));
        assertEquals(2500, num("score"));
        // The score comes back, lives are 2 because the ball in play is forfeited, the ball waits
        // on the plunger in state 110, and the save is removed once used.
        assertEquals(2, num("lives"));
        assertEquals(110, num("subState"));
        assertNull(Game.record("CHIC_SAVE"));
    }

    @Test
    public void job12EffectsPlayByPriorityButNotOverMusic() throws Exception {
        g.hold();
        Object player = Game.get(g.engine, "soundPlayer");
        // With activePlayer cleared, nothing blocks effect 8.
        Game.set(player, "activePlayer", null);              // the title music has ended
        Game.call(g.engine, "playEffect", 8);
        assertTrue(Game.waitFor(1000, () -> Game.num(player, "currentSound") == 8));
        // Effect 29 is refused while 8 plays; currentSound returns to -1 when 8 ends.
        Game.call(g.engine, "playEffect", 29);               // lower priority: not over 8
        Thread.sleep(50);
        assertEquals(8, Game.num(player, "currentSound"));
        assertTrue(Game.waitFor(1000, () -> Game.num(player, "currentSound") == -1));
        Game.call(g.engine, "playMusic", 1);
        // Once music has set activePlayer, even effect 0 does not start.
        assertTrue(Game.waitFor(1000, () -> Game.get(player, "activePlayer") != null));
        Game.call(g.engine, "playEffect", 0);
        Thread.sleep(100);
        assertEquals(-1, Game.num(player, "currentSound"));
    }

    @Test
    public void job13SettingsComeFromTheJad() throws Exception {
        // The default emulator is stopped before a second one is started with a JAD written for
        // this test.
        g.stop();
        String jad = "target/settings.jad";
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Pinball, , DeLight\nMIDlet-Name: Pinball\nVolume: 40\nMove: 2\nDelay: 5\nEmulator: true\n");
        w.close();
        g = Game.start(jad);
        // Volume, Move and Delay become volume, moveStep and frameDelay, and "Emulator: true"
        // makes isEmulator return true.
        assertEquals(40, num("volume"));
        assertEquals(2, num("moveStep"));
        assertEquals(5, num("frameDelay"));
        assertTrue((Boolean) Game.call(g.engine, "isEmulator"));
    }
}
