/*
 * Checks single game rules by calling engine methods by name while the game loop is held, so each
 * test builds exactly the state it needs. Each test starts a fresh emulator and pauses the loop at
 * once; inPlay() puts the engine into a new game with the ball in play, and loseBall() is the only
 * step that lets the loop run, briefly, to take a drained ball. Results are read from engine
 * fields, slot lights, the message queue and the CHIC_TOP and CHIC_SAVE record stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// ── the rules that the jobs rest on, with the game loop held ─────────────
public class RulesTest {

    private Game g;
    /**
     * The engine of g, under a short name for the many reflective calls.
     */
    private Object e;

    @Before
    public void start() throws Exception {
        g = Game.start();
        // Pausing before any test step means engine state changes only through the calls a test
        // makes, apart from loseBall.
        g.hold();
        e = g.engine;
    }

    @After
    public void stop() throws Exception {
        g.stop();
    }

    private int num(String field) throws Exception {
        return Game.num(e, field);
    }

    /**
     * Screen state 100, a new game and subState 120 give a ball in play without a launch; since
     * startNewGame runs each time, tests also call this to begin a second case from a fresh game.
     */
    private void inPlay() throws Exception {
        Game.call(e, "setScreenState", 100);
        Game.call(e, "startNewGame");
        Game.call(e, "setSubState", 120);
    }

    // ── lets the loop take a ball that left the table at `x` ──────────────
    private void loseBall(int x) throws Exception {
        // The ball goes to y = 330 pixels in fixed point (1024 per pixel); the loop runs until
        // subState leaves 120 and is paused again, so the drain has been handled once by the time
        // this returns.
        Game.set(e, "ballX", x * 1024);
        Game.set(e, "ballY", 330 * 1024);
        Game.call(e, "resumeGame");
        assertTrue(Game.waitFor(2000, () -> num("subState") != 120));
        Game.call(e, "pauseGame");
    }

    /**
     * Only the first messageCount entries of messages are queued; the rest of the array is left
     * out.
     */
    private String[] messages() throws Exception {
        String[] all = (String[]) Game.get(e, "messages");
        String[] queued = new String[num("messageCount")];
        System.arraycopy(all, 0, queued, 0, queued.length);
        return queued;
    }

    private static boolean contains(String[] texts, String text) {
        for (String t : texts) if (t.equals(text)) return true;
        return false;
    }

    @Test
    public void aTopFiveScoreShiftsTheLowerOnesAndIsSavedWithItsDate() throws Exception {
        int[] top = (int[]) Game.get(e, "highScores");
        int[] dates = (int[]) Game.get(e, "highScoreDates");
        assertArrayEquals(new int[5], top);                         // no CHIC_TOP yet
        // The fifth default date is compared as a raw packed value.
        assertEquals(16844756, dates[4]);
        int[] scores = {500, 400, 300, 200, 100};
        // Scores and dates are written into the engine's own arrays, so each date shows where its
        // score ends up.
        System.arraycopy(scores, 0, top, 0, 5);
        for (int i = 0; i < 5; i++) dates[i] = i;
        // 350 falls between 400 and 300, so insertHighScore returns index 2; 300 and 200 move down
        // one place and 100 drops off.
        assertEquals(2, Game.call(e, "insertHighScore", 350));
        assertArrayEquals(new int[] {500, 400, 350, 300, 200}, top);
        Calendar now = Calendar.getInstance();
        // Dates pack day << 24 | month << 16 | year with months counted from 1; the new entry gets
        // today's, and dates 2 and 3 move down with their scores.
        int today = now.get(Calendar.DAY_OF_MONTH) << 24 | (now.get(Calendar.MONTH) + 1) << 16 | now.get(Calendar.YEAR);
        assertArrayEquals(new int[] {0, 1, today, 2, 3}, dates);
        // 200 only ties the lowest kept score and is not inserted, so the result is -1.
        assertEquals(-1, Game.call(e, "insertHighScore", 200));
        // CHIC_TOP holds five pairs of score and date ints in table order, and reloading it gives
        // the same table.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.record("CHIC_TOP")));
        for (int i = 0; i < 5; i++) {
            assertEquals(top[i], in.readInt());
            assertEquals(dates[i], in.readInt());
        }
        Game.call(e, "loadHighScores");
        assertEquals(350, top[2]);
    }

    @Test
    public void aSavedGameComesBackButTheBallInPlayIsForfeited() throws Exception {
        Game.call(e, "saveGame");                                   // no game: nothing saved
        assertNull(Game.record("CHIC_SAVE"));
        inPlay();
        Game.set(e, "score", 1200);
        Game.set(e, "timeBonus", 104000);
        // A steady light in group 2 and an animated one in group 10 make the save carry slot state
        // as well as numbers.
        Game.call(e, "activateSlot", 2, 0);
        Game.call(e, "startSlotAnim", 10, 0, 6, 0, 3, 99);
        Game.call(e, "saveGame");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.record("CHIC_SAVE")));
        // The record starts with three ints: score, lives and timeBonus; lives is already 2 there,
        // one below a fresh game.
        assertArrayEquals(new int[] {1200, 2, 104000}, new int[] {in.readInt(), in.readInt(), in.readInt()});
        // The new game puts the lights out, so what loadGame shows must come from the record.
        Game.call(e, "startNewGame");
        assertEquals(0, g.slot(2, 0)[3]);
        Game.call(e, "loadGame");
        assertEquals(1200, num("score"));
        assertEquals(2, num("lives"));
        assertEquals(104000, num("timeBonus"));
        assertEquals(1, g.slot(2, 0)[3]);
        // Fields 3 to 6 of slot (10,0) come back as passed to startSlotAnim after its group and
        // index.
        assertArrayEquals(new int[] {6, 0, 3, 99}, new int[] {g.slot(10, 0)[3], g.slot(10, 0)[4], g.slot(10, 0)[5], g.slot(10, 0)[6]});

        Game.call(e, "deleteSave");                                 // the last ball in play: nothing left to save
        inPlay();
        Game.set(e, "lives", 1);
        // With one life the forfeited ball would leave none, so saveGame writes no record.
        Game.call(e, "saveGame");
        assertNull(Game.record("CHIC_SAVE"));
    }

    @Test
    public void continueIsOfferedOnlyWithARunningOrSavedGame() throws Exception {
        Game.call(e, "showMenu");
        // The same List is read again after each showMenu, so the menu object is reused and
        // refilled.
        List menu = (List) Game.get(e, "menuList");
        assertEquals("New game", menu.getString(0));
        RecordStore rs = RecordStore.openRecordStore("CHIC_SAVE", true);
        // Twelve zero bytes are enough here: only the presence of a CHIC_SAVE record changes the
        // menu.
        rs.addRecord(new byte[12], 0, 12);
        rs.closeRecordStore();
        Game.call(e, "showMenu");
        assertEquals("Continue", menu.getString(0));
        Game.call(e, "deleteSave");
        Game.call(e, "showMenu");
        assertEquals("New game", menu.getString(0));
        inPlay();
        Game.call(e, "showMenu");
        assertEquals("Continue", menu.getString(0));
        // With a game running the list has four items, Continue first.
        assertEquals(4, menu.size());
    }

    @Test
    public void pendingPointsAreMultipliedByTheLitMultipliersAndCountedUp() throws Exception {
        inPlay();
        Game.set(e, "score", 50);
        Game.set(e, "pendingScore", 250);
        Game.call(e, "activateSlot", 9, 0);
        Game.call(e, "activateSlot", 9, 1);
        // Lights (9,0) and (9,1) make the factor 4, so 250 pending points become 1000 and the
        // score 50 + 1000 = 1050; "Bonus x4" comes first, the count runs from "Bonus 400" to
        // "Bonus 1000" at index 3, and the new score is shown last.
        Game.call(e, "awardPending");
        assertEquals(1050, num("score"));
        // -1 marks that nothing is pending.
        assertEquals(-1, num("pendingScore"));
        String[] shown = messages();
        assertEquals("Bonus x4", shown[0]);
        assertEquals("Bonus 400", shown[1]);
        assertEquals("Bonus 1000", shown[3]);
        assertEquals("Score 1050", shown[shown.length - 1]);

        inPlay();                                                   // no multiplier lit
        Game.set(e, "pendingScore", 250);
        Game.call(e, "awardPending");
        // With factor 1 the score goes from 0 to 250 and the count starts at "Bonus 100".
        assertEquals(250, num("score"));
        assertEquals("Bonus 100", messages()[0]);
    }

    @Test
    public void repeatedNudgesWarnThenTiltAndTheSavedLightsReturnAfterTheBall() throws Exception {
        inPlay();
        Game.set(e, "frameTick", 1000);
        // A lit slot and 700 points are put in before the tilt to see what survives it.
        Game.call(e, "activateSlot", 3, 0);
        Game.call(e, "addPoints", 700);
        // Two nudges of kind 2 in one frame warn without tilting; a third, of kind 5, tilts the
        // table and puts slot (3,0) out.
        Game.call(e, "nudge", 2);
        Game.call(e, "nudge", 2);
        assertTrue(contains(messages(), "Warning!"));
        assertFalse((Boolean) Game.get(e, "tilted"));
        Game.call(e, "nudge", 5);
        assertTrue((Boolean) Game.get(e, "tilted"));
        assertEquals(0, g.slot(3, 0)[3]);
        // After the tilted ball drains, lives drop from 3 to 2, the tilt clears, slot (3,0) is lit
        // again, and the 700 points are neither scored nor pending.
        loseBall(80);
        assertEquals(2, num("lives"));
        assertFalse((Boolean) Game.get(e, "tilted"));
        assertEquals(1, g.slot(3, 0)[3]);
        assertTrue(num("pendingScore") <= 0);
        assertEquals(0, num("score"));

        Game.set(e, "invincible", true);                            // the no-tilt cheat
        // Set before inPlay, invincible outlasts the restart, and five nudges in one frame then
        // leave the table untilted.
        inPlay();
        Game.set(e, "frameTick", 1000);
        for (int i = 0; i < 5; i++) Game.call(e, "nudge", 1);
        assertFalse((Boolean) Game.get(e, "tilted"));
    }

    @Test
    public void aLitOutlaneSavesTheBallAndTheDrainTakesIt() throws Exception {
        inPlay();
        // With slot (7,0) lit, a ball lost at x = 10 keeps all 3 lives, puts that light out and
        // queues "Ball saved".
        Game.call(e, "activateSlot", 7, 0);
        loseBall(10);
        assertEquals(3, num("lives"));
        assertEquals(0, g.slot(7, 0)[3]);
        assertTrue(contains(messages(), "Ball saved"));

        inPlay();                                                   // the right outlane is not lit
        // At x = 140 the drain takes a life: 3 to 2.
        loseBall(140);
        assertEquals(2, num("lives"));
    }

    @Test
    public void theRightLightsStartTheBumperModeThatScoresMore() throws Exception {
        inPlay();
        // Five hits on slot (1,0) leave bumperTimer at -1; the sixth starts bumper mode with 1800
        // on the timer and stage 1.
        for (int i = 0; i < 5; i++) Game.call(e, "onSlotHit", 1, 0);
        assertEquals(-1, num("bumperTimer"));
        Game.call(e, "onSlotHit", 1, 0);
        assertEquals(1800, num("bumperTimer"));
        assertEquals(1, num("stage"));
        assertTrue(contains(messages(), "Bumper mode"));
        Game.set(e, "ballX", 70 * 1024);
        Game.set(e, "ballY", 66 * 1024);
        // 1500 units per step is about 1.46 pixels to the right; ten moveBall calls from (70, 66)
        // must leave exactly 500 points pending.
        Game.set(e, "ballVelX", 1500);
        Game.set(e, "ballVelY", 0);
        for (int i = 0; i < 10; i++) Game.call(e, "moveBall");
        assertEquals(500, num("pendingScore"));
    }

    @Test
    public void theBonusModeSendsPointsToTheTimeBonusThatTheCollectAwards() throws Exception {
        inPlay();
        Game.call(e, "activateSlot", 13, 0);                       // ramp switch on
        // With the ramp switch on, five hits on slot (15,0) start bonus mode: bonusTimer 1800,
        // multiplier 1.
        for (int i = 0; i < 5; i++) Game.call(e, "onSlotHit", 15, 0);
        assertEquals(1800, num("bonusTimer"));
        assertEquals(1, num("multiplier"));
        int bonus = num("timeBonus");
        int score = num("score");
        // In bonus mode addTimeBonus(100) adds 200 to timeBonus and nothing to the score.
        Game.call(e, "addTimeBonus", 100);
        assertEquals(bonus + 200, num("timeBonus"));
        assertEquals(score, num("score"));
        Game.call(e, "startSlotAnim", 10, 0, 6, 0, 3, 99);          // collect lit
        // Hitting slot (5,0) with collect lit ends the mode (-1) and moves the whole time bonus,
        // the extra 200 included, plus 500 into the score; timeBonus restarts at 100000.
        Game.call(e, "onSlotHit", 5, 0);
        assertEquals(-1, num("bonusTimer"));
        assertEquals(score + bonus + 200 + 500, num("score"));
        assertEquals(100000, num("timeBonus"));
    }

    @Test
    public void allTopLanesLightAMultiplierAndThenTheExtraBall() throws Exception {
        inPlay();
        // Every multiplier light in group 9 is lit first, so finishing the lanes lights the extra
        // ball.
        for (int m = 0; m < 5; m++) Game.call(e, "activateSlot", 9, m);
        // Hitting the four lanes of group 0 puts their lights out and sets slot (8,0) blinking at
        // period 8, with "Extra ball lit" queued.
        for (int lane = 0; lane < 4; lane++) Game.call(e, "onSlotHit", 0, lane);
        assertEquals(0, g.slot(0, 0)[3]);
        assertEquals(8, g.slot(8, 0)[3]);
        assertTrue(contains(messages(), "Extra ball lit"));
        // The next lane hit collects it: lives go from 3 to 4 and the light turns steady.
        Game.call(e, "onSlotHit", 0, 1);
        assertEquals(4, num("lives"));
        assertEquals(1, g.slot(8, 0)[3]);
    }

    @Test
    public void effectsWaitWhileTheTableIsTilted() throws Exception {
        Object player = Game.get(e, "soundPlayer");
        Game.set(player, "activePlayer", null);
        Game.set(e, "tilted", true);
        // While tilted, effect 4 is refused and currentSound stays -1; once the flag is cleared
        // the same call plays it.
        Game.call(player, "playEffectNow", 4);
        assertEquals(-1, Game.num(player, "currentSound"));
        Game.set(e, "tilted", false);
        Game.call(player, "playEffectNow", 4);
        assertEquals(4, Game.num(player, "currentSound"));
    }

    @Test
    public void formatTemplateFillsOneValueOrSeveral() throws Exception {
        // formatTemplate is static and is called on the class; a single value fills "%U".
        assertEquals("Bonus x4", Game.call(e.getClass(), "formatTemplate", "Bonus x%U", "4"));
        // Numbered places take values by index in any order: "%1U, %0U" with a and b gives "b, a".
        assertEquals("b, a", Game.call(e.getClass(), "formatTemplate", "%1U, %0U", new String[] {"a", "b"}));
        try {
            // A template with no place ends in StringIndexOutOfBoundsException, which reflection
            // wraps in InvocationTargetException.
            Game.call(e.getClass(), "formatTemplate", "no place", "4");
            fail();
        } catch (java.lang.reflect.InvocationTargetException ex) {
            assertTrue(ex.getCause() instanceof StringIndexOutOfBoundsException);
        }
    }
}
