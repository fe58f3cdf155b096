/*
 * Runs four cases in name order on one game started at the first aim of course 1's first hole.
 * Each case leaves the state the next one needs: a and b end aiming on hole 1, c ends on the score
 * card, and d moves on to hole 2 and quits. The cases cover panning with an arrow, pausing without
 * losing the shot, the timed shot's explosion and its holed bonus, and the quit question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Panning, the pause menu and the timed shot, on course 1's first hole with one player. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    private static Game game;

    @BeforeClass
    public static void startHoleOne() throws Exception {
        game = Game.startCourseOne();
    }

    @Test
    public void a_anArrowWhileAimingPansTheViewFasterAfterASecond() throws Exception {
        TileMap map = (TileMap) game.get("tileMap");
        int viewX = map.viewX;
        // hold sends no release, so RIGHT stays down across frames and the pan keeps running.
        game.hold(Game.RIGHT);
        assertEquals("panning", 3, game.i("gameState"));
        // The pan velocity is fixed point: 24576 is 6 << 12, and it is negative when panning
        // right. After a second it triples to -73728.
        assertEquals(-24576, map.velocityX);
        game.waitUntil("the speed to triple", () -> map.velocityX == -3 * 24576, 3000);
        // viewX falls as the view moves right, the same sign as the velocity.
        assertTrue("the view moved right", map.viewX < viewX);
        game.release(Game.RIGHT);
        assertEquals(0, map.velocityX);
        // Releasing the key stops the pan and puts panSpeed back to its base value.
        assertEquals(24576, game.i("panSpeed"));
        game.press('1');
        assertEquals("any other key ends panning", 2, game.i("gameState"));
    }

    @Test
    public void b_pauseKeepsTheShotAndOffersOptions() throws Exception {
        // ballX is saved so the test can prove that pausing and resuming leave the ball where it
        // lay.
        int ballX = game.i("ballX");
        game.press(Game.RIGHT_SOFT);
        assertTrue(game.z("paused"));
        assertEquals("the pause menu", 54, game.i("screenId"));
        // DOWN then LEFT_SOFT on the pause menu opens options (screen 3). There, DOWN then
        // LEFT_SOFT toggles sound.
        game.presses(Game.DOWN, Game.LEFT_SOFT);
        assertEquals(3, game.i("screenId"));
        game.presses(Game.DOWN, Game.LEFT_SOFT);
        assertFalse("sound off from the pause menu", GolfCanvas.soundOn);
        game.press(Game.LEFT_SOFT);
        assertTrue(GolfCanvas.soundOn);
        game.press(Game.RIGHT_SOFT);
        assertEquals("back to the pause menu", 54, game.i("screenId"));
        game.presses(Game.DOWN, Game.DOWN, Game.LEFT_SOFT);
        assertEquals("the instructions", 4, game.i("screenId"));
        game.press(Game.RIGHT_SOFT);
        assertEquals("back to the pause menu", 54, game.i("screenId"));
        game.press(Game.LEFT_SOFT);
        assertFalse("continue", game.z("paused"));
        assertEquals(2, game.i("gameState"));
        assertEquals("the same shot", ballX, game.i("ballX"));
        // No shot has been taken yet, so the stroke count is still 1. One shot makes it 2, as the
        // next case checks.
        assertEquals(1, game.player(1).strokes);

        Display display = Display.getDisplay(game.midlet);
        // Showing another Displayable hides the canvas, and the game is expected to pause itself
        // and show the pause menu.
        display.setCurrent(new Form("elsewhere"));
        game.waitUntil("hiding the canvas to pause", () -> game.z("paused") && game.i("screenId") == 54, 5000);
        display.setCurrent(game.canvas);
        // The test waits for the canvas to be shown again so that the key does not arrive while it
        // is hidden.
        game.waitUntil("the canvas shown again", () -> game.canvas.isShown(), 5000);
        game.press(Game.LEFT_SOFT);
        assertFalse(game.z("paused"));
    }

    @Test
    public void c_aTimedShotExplodesAfterFiveSecondsOrIsHoledForOneStrokeLess() throws Exception {
        // A first full shot moves the ball off the tee to the spot the timed chips start from.
        game.shoot(40, 15, () -> { });
        game.awaitAiming();
        int spotX = game.player(1).posX;
        assertEquals(2, game.player(1).strokes);

        // Each LEFT_SOFT switches the timed shot, so two presses end with it off and a third turns
        // it on.
        game.presses(Game.LEFT_SOFT, Game.LEFT_SOFT);
        assertFalse("the left soft key switches it", game.z("timedShot"));
        game.press(Game.LEFT_SOFT);
        assertTrue(game.z("timedShot"));
        long locked = System.currentTimeMillis();
        // With the meter at 1 the ball stays out of the cup. swing returns once gameState leaves
        // flight, here when it reaches 6 after the five-second fuse.
        game.shoot(45, 1, () -> { });
        assertEquals("the ball explodes", 6, game.i("gameState"));
        assertTrue("five seconds after the lock", System.currentTimeMillis() - locked >= 5000);
        game.awaitAiming();
        assertEquals("an explosion costs two strokes", 4, game.player(1).strokes);
        assertEquals("the ball is back at its spot", spotX, game.player(1).posX);

        // Chips that roll into the cup from this spot; a miss explodes and comes back.
        for (int degrees : new int[] {40, 35, 45, 50}) {
            int shots = game.player(1).strokes;
            // One LEFT_SOFT before each chip turns the timed shot on for that try.
            game.press(Game.LEFT_SOFT);
            game.shoot(degrees, 9, () -> { });
            // States 7 and 8 are the cup animation, as in CourseOneTest.playOut. The card must
            // then record one stroke fewer than were played.
            if (game.i("gameState") == 7 || game.i("gameState") == 8) {
                game.waitUntil("the score card", () -> game.i("gameState") == 5, 20000);
                assertEquals("one stroke less", shots - 1, game.player(1).holeStrokes[0]);
                // Returning here leaves the game on the score card, which case d expects.
                return;
            }
            game.awaitAiming();
        }
        throw new AssertionError("no timed chip was holed");
    }

    @Test
    public void d_quitAsksAndYesGoesToTheMainMenu() throws Exception {
        // FIRE on the score card starts hole 2.
        game.press(Game.FIRE);
        game.awaitAiming();
        assertEquals(2, game.i("hole"));
        game.press(Game.RIGHT_SOFT);
        // UP from the first item of the pause menu reaches quit, which asks the question on screen
        // 5.
        game.presses(Game.UP, Game.LEFT_SOFT);
        assertEquals("the quit question", 5, game.i("screenId"));
        game.press(Game.RIGHT_SOFT);
        assertEquals("no goes back to the pause menu", 54, game.i("screenId"));
        game.presses(Game.UP, Game.LEFT_SOFT, Game.LEFT_SOFT);
        assertEquals("the main menu", 0, game.i("screenId"));
        // paused is still true after quitting to the main menu.
        assertTrue(game.z("paused"));
    }
}
