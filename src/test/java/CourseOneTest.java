import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays course 1 in the running game, one player, from the menus on: hole 1 from the tee into the
 * cup, then the water and the gap of hole 2. Shots are aimed and swung with the game's keys; the
 * aim and the swing meter are set by reflection before the swing is locked, and the game itself
 * launches the ball.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CourseOneTest {
    private static Game game;

    @BeforeClass
    public static void startCourseOne() throws Exception {
        game = Game.startCourseOne();
    }

    @Test
    public void holeOneIsPlayedFromTheTeeIntoTheCupPastColumnRowsMinusOne() throws Exception {
        assertEquals(1, game.i("hole"));
        int aim = game.i("aimAngle");
        game.press('6');
        assertTrue("6 lowers the aim", game.i("aimAngle") < aim);
        aim = game.i("aimAngle");
        game.press('4');
        assertTrue("4 raises it", game.i("aimAngle") > aim);

        TileMap map = (TileMap) game.get("tileMap");
        int teeX = player().posX;
        shoot(45, 15);
        assertEquals("one shot counted", 2, player().strokes);
        assertTrue("the ball rolled right", player().posX > teeX);
        // With rows and columns swapped in collideWithMap the ball met a wall at column (rows - 1).
        assertTrue("the ball passed column rows - 1", (player().posX >> 12) / 16 > map.tileRows - 1);

        int shots = 1 + playOut();
        assertEquals("holed: the score card", 5, game.i("gameState"));
        assertEquals("the card holds the shots", shots, player().holeStrokes[0]);
        game.press(Game.FIRE);
        assertEquals(2, game.i("hole"));
        awaitAiming();
    }

    @Test
    public void holeTwoSendsABallOffTheBottomBackToItsSpotAndAWaterBallToTheDrop() throws Exception {
        if (game.i("hole") == 1) {
            playOut();
            game.press(Game.FIRE);
            awaitAiming();
        }
        assertEquals(2, game.i("hole"));
        TileMap map = (TileMap) game.get("tileMap");
        int fromX = player().posX;
        int fromY = player().posY;
        int shots = player().strokes;

        // Into the gap, whose columns run empty down to the bottom row.
        shoot(45, 12);
        assertTrue("the game thread runs on", ((Thread) game.get("gameThread")).isAlive());
        assertEquals("back where it was shot from", fromX, player().posX);
        assertEquals(fromY, player().posY);
        assertEquals("the shot counts", shots + 1, player().strokes);

        shoot(45, 7);
        assertEquals("the water message", 11, game.i("gameState"));
        awaitAiming();
        int[] drop = map.hotspots[0]; // the pool's
        assertEquals("at the hotspot's column", (drop[4] << 4) + 8, player().posX >> 12);
        assertEquals("on the floor of its row", (drop[5] + 1) << 4, player().posY >> 12);
        assertEquals("dry ground under it", 1, map.tileFlags[drop[5] + 1][drop[4]]);
        assertEquals("the shot and the penalty count", shots + 3, player().strokes);
    }

    @Test
    public void rightwardBallNearerTheWallOfAnUpperRightCornerBouncesBackLeft() throws Exception {
        awaitAiming(); // no flight: the game thread leaves the ball alone
        TileMap map = new TileMap(132, 176);
        map.tileRows = 3;
        map.tileCols = 4;
        map.tileFlags = new byte[3][4];
        map.tileFlags[0][2] = 1; // up and right of tile (1, 1)
        game.set("ballX", 27 << 12);
        game.set("ballY", 19 << 12);
        game.set("ballVelX", 2 << 12);
        game.set("ballVelY", -1 << 12);
        game.set("ballMomentum", 0);
        game.set("collided", false);
        Method collide = GolfCanvas.class.getDeclaredMethod("collideWithMap", TileMap.class, int.class, int.class);
        collide.setAccessible(true);
        // Moved to (28, 18): 4 px from the wall's side, 2 px below the ceiling's.
        collide.invoke(game.canvas, map, 1 << 12, -1 << 12);
        assertTrue("it turns back left", game.i("ballVelX") < 0);
        assertEquals("it stays on this side of the wall", 28, game.i("ballX") >> 12);
    }

    private static Tracker player() throws Exception {
        return game.player(1);
    }

    private static int col(int fixedX) {
        return (fixedX >> 12) / 16;
    }

    private static void awaitAiming() throws Exception {
        game.awaitAiming();
    }

    private static void shoot(int degrees, int swingPos) throws Exception {
        game.shoot(degrees, swingPos, () -> { });
    }

    /**
     * Plays the current hole out: putts for the distance on the green, else a 45 degree shot toward
     * the cup with power for the distance. Returns the number of shots, ending on the score card.
     */
    private static int playOut() throws Exception {
        TileMap map = (TileMap) game.get("tileMap");
        int shots = 0;
        while (game.i("gameState") == 2 && shots < 11) {
            int ballX = game.i("ballX") >> 12;
            int cupX = map.spawnX >> 12;
            int distance = Math.abs(cupX - ballX);
            if (game.i("surfaceKind") == 3) {
                // On the green the aim is flat toward the cup; a fast ball rolls over it.
                game.press(Game.LEFT_SOFT);
                assertFalse("no timed shot on the green", game.z("timedShot"));
                game.swing(Math.max(1, Math.min(15, ((distance + 10) * 5 / 2 - 50) / 14)), () -> { });
            } else {
                shoot(ballX < cupX ? 45 : 135, Math.max(1, Math.min(15, (distance + 15) / 22)));
            }
            shots++;
            game.waitUntil("the next shot or the cup", () -> game.i("gameState") != 10 && game.i("gameState") != 11, 10000);
        }
        game.waitUntil("the cup animation", () -> game.i("gameState") == 7 || game.i("gameState") == 8, 10000);
        game.waitUntil("the score card", () -> game.i("gameState") == 5, 20000);
        return shots;
    }
}
