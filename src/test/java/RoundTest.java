import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Turns, score cards and the end of a round, which unlocks the next course or the wind mode.
 * A player whose twelfth stroke is taken is finished, so a round is cut short by giving a
 * player eleven strokes before a shot and by starting at hole 9.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest {
    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.start(0);
    }

    @After
    public void backOnTheMainMenu() throws Exception {
        assertEquals(0, game.i("screenId"));
    }

    @Test
    public void a_twoPlayersTakeTurnsSeeTheirCardsAndARoundUnderParUnlocksCourseTwo() throws Exception {
        game.presses(Game.LEFT_SOFT, Game.LEFT_SOFT, Game.LEFT_SOFT, Game.DOWN, Game.LEFT_SOFT, '2', Game.LEFT_SOFT, '3', Game.LEFT_SOFT);
        game.awaitAiming();
        assertEquals(1, game.i("activeBall"));
        lastShot();
        assertEquals("player 2's turn", 2, game.i("activeBall"));
        shot();
        assertEquals("finished player 1 is skipped", 2, game.i("activeBall"));
        lastShot();
        assertEquals("the score card", 5, game.i("gameState"));
        assertEquals("player 1's card", 1, game.i("activeBall"));
        game.press(Game.FIRE);
        assertEquals("player 2's card", 2, game.i("activeBall"));
        game.press(Game.FIRE);
        assertEquals("the next hole", 2, game.i("hole"));

        startAtHoleNine();
        game.player(1).total = -20;
        game.player(2).total = 0;
        lastShot();
        lastShot();
        game.presses(Game.FIRE, Game.FIRE);
        assertEquals("the round results", 9, game.i("gameState"));
        assertEquals(-13, game.player(1).total);
        assertEquals(7, game.player(2).total);
        assertTrue(game.z("unlockedNow"));
        assertEquals("course 2 unlocked", 1, game.canvas.unlocked[1]);
        // Lower is better; player 2's 7 ties the last entry and does not displace it.
        assertArrayEquals(new int[] {-13, -2, 0, 1, 5}, Arrays.copyOfRange(game.canvas.scores, 0, 5));
        assertEquals("a", game.canvas.scoreNames[0]);
        byte[] record = Game.record();
        assertEquals("saved", 1, record[1]);
        assertEquals(-13, record[record.length - 15]);
        game.press(Game.LEFT_SOFT);
    }

    @Test
    public void b_courseThreeUnderParUnlocksTheWindMode() throws Exception {
        // Course 3 open, as a record with course 2 played would have it.
        game.canvas.unlocked[2] = 1;
        game.presses(Game.LEFT_SOFT, Game.LEFT_SOFT, Game.DOWN, Game.DOWN, Game.LEFT_SOFT, Game.LEFT_SOFT, '2', Game.LEFT_SOFT);
        assertEquals(3, game.i("courseId"));
        playLastHoleUnderPar();
        assertEquals("the wind mode's first course", 1, game.canvas.unlocked[3]);
        game.press(Game.LEFT_SOFT);
    }

    @Test
    public void c_theWindBlowsEachTurnMovesTheBallAndItsCoursesUnlockInTurn() throws Exception {
        game.presses(Game.LEFT_SOFT, Game.DOWN, Game.LEFT_SOFT);
        assertEquals("the wind courses", 28, game.i("screenId"));
        game.presses(Game.LEFT_SOFT, Game.LEFT_SOFT, '2', Game.LEFT_SOFT);
        game.awaitAiming();
        int wind = game.i("wind");
        assertWind(wind);
        // Drag alone only slows the ball; shot along the wind, it speeds up while it rises.
        final int[] speed = {0, 0};
        game.shoot(wind > 0 ? 45 : 135, 10, () -> {
            int now = Math.abs(game.i("ballVelX"));
            if (game.i("ballVelY") < 0 && speed[0] > 0 && now > speed[0]) {
                speed[1]++;
            }
            speed[0] = now;
        });
        assertTrue("the wind pushes the ball in flight", speed[1] > 0);
        game.awaitAiming();
        assertWind(game.i("wind"));
        playLastHoleUnderPar();
        assertEquals("the second wind course", 1, game.canvas.unlocked[4]);
        game.press(Game.LEFT_SOFT);
    }

    private static void assertWind(int wind) {
        assertTrue("wind " + wind, Arrays.asList(15, 30, 45).contains(Math.abs(wind >> 12)));
    }

    private static void playLastHoleUnderPar() throws Exception {
        startAtHoleNine();
        game.player(1).total = -20;
        lastShot();
        game.press(Game.FIRE);
        assertEquals("the round results", 9, game.i("gameState"));
        assertTrue(game.z("unlockedNow"));
    }

    private static void startAtHoleNine() throws Exception {
        game.set("hole", (byte) 9);
        game.awaitAiming();
    }

    /** A short shot; waits for the next turn. */
    private static void shot() throws Exception {
        game.shoot(45, 1, () -> { });
        game.waitUntil("the next turn", () -> game.i("gameState") == 2 || game.i("gameState") == 5, 10000);
    }

    /** The active player's twelfth stroke, which finishes the hole. */
    private static void lastShot() throws Exception {
        game.player(game.i("activeBall")).strokes = 11;
        shot();
    }
}
