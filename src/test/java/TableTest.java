/*
 * Drives the game's own engine, called by name through Game, to check how the ball behaves on the
 * table's collision map. Before each test the game is started, held, given a new game and set to
 * sub-state 120; after each test it is stopped. Each test places the ball at a fixed-point
 * position with a velocity, then advances it by calling the physics step directly. It then checks
 * lamp slots, score, velocity and the collision bytes under set points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// ── the ball on the real collision map, moved by the game's own physics ──
public class TableTest {

    private Game g;
    /**
     * Engine object of the running game, read from g once per test.
     */
    private Object e;

    @Before
    public void start() throws Exception {
        g = Game.start();
        g.hold();
        e = g.engine;
        Game.call(e, "startNewGame");
        Game.call(e, "setSubState", 120);
    }

    @After
    public void stop() throws Exception {
        g.stop();
    }

    /**
     * Positions are scaled by 1024 into the engine's fixed point, so 65.5 becomes 67072.
     * Velocities are passed unscaled.
     */
    private void ball(double x, double y, int velX, int velY) throws Exception {
        Game.set(e, "ballX", (int) (x * 1024));
        Game.set(e, "ballY", (int) (y * 1024));
        Game.set(e, "ballVelX", velX);
        Game.set(e, "ballVelY", velY);
    }

    private void move(int ticks) throws Exception {
        for (int i = 0; i < ticks; i++) Game.call(e, "moveBall");
    }

    /**
     * The map is row-major with 172 bytes per row, so (66, 291) reads index 291*172+66 = 50118.
     * The mask turns the signed byte into 0–255.
     */
    private int cell(int x, int y) throws Exception {
        return ((byte[]) Game.get(e, "tablePixels"))[y * 172 + x] & 0xFF;
    }

    @Test
    public void aTopLaneLightsWhenTheBallFallsThroughItNotWhenItRises() throws Exception {
        // The ball first rises through the lane, which must leave its lamp at 0. Only the later
        // falling pass lights it and scores 500.
        ball(65.5, 44, 0, -1500);
        move(12);
        assertEquals(0, g.slot(0, 0)[3]);
        ball(65.5, 28, 0, 1500);
        move(12);
        assertEquals(1, g.slot(0, 0)[3]);
        assertEquals(500, Game.num(e, "score"));
    }

    @Test
    public void aBumperScoresLightsAndThrowsTheBallBack() throws Exception {
        ball(70, 66, 1500, 0);
        move(10);
        assertEquals(100, Game.num(e, "pendingScore"));
        assertEquals(2, g.slot(15, 0)[3]);
        assertTrue(Game.num(e, "ballVelX") < -1500);
    }

    @Test
    public void theKickerBesideTheLeftBankReturnsTheBallFasterThanItCame() throws Exception {
        ball(38, 191, -2500, 0);
        move(6);
        assertEquals(1, g.slot(12, 1)[3]);
        assertTrue(Game.num(e, "ballVelX") > 2500);
    }

    @Test
    public void theRampSwitchOpensOneTopWayAndClosesTheOther() throws Exception {
        // Below 0x40 counts as open and 0xE0 or more as shut.
        assertTrue(cell(128, 16) < 0x40 && cell(54, 16) >= 0xE0);     // right open, left shut
        ball(100, 168, 1200, -1200);
        move(10);
        assertEquals(1, g.slot(13, 0)[3]);
        assertTrue(cell(54, 16) < 0x40 && cell(128, 16) >= 0xE0);
        assertEquals(1, g.slot(20, 0)[3]);
        ball(100, 168, 1200, -1200);
        move(10);
        assertEquals(0, g.slot(13, 0)[3]);
        assertTrue(cell(128, 16) < 0x40 && cell(54, 16) >= 0xE0);
    }

    @Test
    public void aRaisedFlipperSendsTheBallUpAndStaysUpWhileTheBallLiesOnIt() throws Exception {
        ball(64, 289, 0, 0);
        Game.call(e, "updateFlipper", 0);
        assertEquals(0xFC, cell(66, 291));
        assertTrue(Game.num(e, "ballVelY") < -4000);
        ball(70, 296, 0, 0);
        Game.call(e, "releaseFlipper", 0);
        // With the ball resting at (70, 296), the release leaves hitFlags[2] set and the flipper
        // cells raised.
        assertTrue(((boolean[]) Game.get(e, "hitFlags"))[2]);
        assertEquals(0xFC, cell(66, 291));
        ball(80, 200, 0, 0);
        Game.call(e, "releaseFlipper", 0);
        assertFalse(((boolean[]) Game.get(e, "hitFlags"))[2]);
        assertEquals(0, cell(66, 291));
    }

    @Test
    public void everyTriggerLineLiesOnTestedFloorWhicheverTopWayIsOpen() throws Exception {
        int[][][] lines = (int[][][]) Game.get(e, "wallSegments");
        for (int way = 0; way < 2; way++) {
            // Every line must pass under both settings of the switch.
            Game.call(e, "switchRamp", way);
            for (int[][] group : lines) {
                for (int[] s : group) {
                    for (int k = 0; k <= 8; k++) {
                        // Nine evenly spaced points, both ends included. Integer division rounds
                        // toward zero, so k=3 on a 0→10 span gives 3.
                        int x = s[0] + (s[2] - s[0]) * k / 8, y = s[1] + (s[3] - s[1]) * k / 8;
                        assertEquals("line " + s[0] + "," + s[1] + " at " + x + "," + y, 2, cell(x, y));
                    }
                }
            }
        }
    }
}
