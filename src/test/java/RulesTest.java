/*
 * Unit tests that call the game's helpers directly, with no running game: Golf's fixed-point
 * parsing, multiply, divide, rounding and trigonometry; Animation frame timing for stopping,
 * looping and clearing sequences; TileMap view clamping and scrolling over a map built in memory;
 * and Tracker scoring against par. Each test builds its own objects. The map test also sets
 * GolfCanvas's static screen size, which stays set for any later test in the same JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The rules the game's jobs rest on: fixed-point maths, animation sequences, view clamps, scoring. */
public class RulesTest {
    /**
     * One unit in the 12-bit fixed-point format, so 2.5 is 2.5 * 4096 = 10240 and -2.25 is -9216.
     */
    private static final int ONE = 4096;

    @Test
    public void parseFixedReadsWholeFractionAndSign() {
        assertEquals(3 * ONE, Golf.parseFixed("3"));
        assertEquals(10240, Golf.parseFixed("2.5"));
        assertEquals(-9216, Golf.parseFixed("-2.25"));
        assertEquals(-2048, Golf.parseFixed("-.5"));
        // The friction factor the physics uses: 0.92 of a unit.
        assertEquals(3768, Golf.parseFixed("0.92"));
        assertEquals("digits past the fourth are cut", Golf.parseFixed("1.2345"), Golf.parseFixed("1.23459"));
    }

    @Test
    public void fixedMulAndFixedDivOnBothPathsAndAZeroDivisor() {
        // fixedMul scales the product back by ONE: 8192 * 3000 / 4096 = 6000, and swapping the
        // operands must give the same result.
        assertEquals(6000, Golf.fixedMul(2 * ONE, 3000));
        assertEquals(6000, Golf.fixedMul(3000, 2 * ONE));
        // 1.5 * 1.5 = 2.25, that is 6144 * 6144 / 4096 = 9216; a negative sign on either operand
        // carries through to the result.
        assertEquals(9216, Golf.fixedMul(6144, 6144));
        assertEquals(-9216, Golf.fixedMul(-6144, 6144));
        assertEquals(-9216, Golf.fixedMul(6144, -6144));
        // fixedDiv scales the dividend up by ONE: 9216 * 4096 / 8192 = 4608, so 2.25 / 2 = 1.125,
        // and dividing by ONE returns the dividend unchanged.
        assertEquals(4608, Golf.fixedDiv(9216, 2 * ONE));
        assertEquals(777, Golf.fixedDiv(777, ONE));
        assertEquals(6144, Golf.fixedDiv(9216, 6144));
        assertEquals(-6144, Golf.fixedDiv(-9216, 6144));
        // fixedToInt rounds to the nearest whole: 1.5 gives 2, -1.5 gives -2 and -1.2 gives -1, so
        // halves move away from zero.
        assertEquals(2, Golf.fixedToInt(6144));
        assertEquals("-1.2 rounds to -1", -1, Golf.fixedToInt(Golf.parseFixed("-1.2")));
        assertEquals(-2, Golf.fixedToInt(-6144));
        // 300.5 / 150.25 is exactly 2, but 1230848 * 4096 exceeds the int range, so this checks
        // that a dividend too large to scale up in an int still gives the right ratio.
        assertEquals("large operands still give the ratio", 2 * ONE, Golf.fixedDiv(300 * ONE + 2048, 150 * ONE + 1024));
        try {
            Golf.fixedDiv(ONE, 0);
            fail("a zero divisor must throw");
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void sinAndCosInEachQuadrant() {
        // 25736 is a full turn.
        for (int degrees = -90; degrees <= 360; degrees += 15) {
            // Integer division truncates the angle, so 90 degrees becomes 6434 units.
            int angle = degrees * 25736 / 360;
            // The reference is computed from the truncated angle, so the 40-unit tolerance, about
            // 1% of ONE, measures only the table's error.
            double radians = angle * 2 * Math.PI / 25736;
            assertEquals("sin " + degrees, ONE * Math.sin(radians), Golf.sin(angle), 40);
            assertEquals("cos " + degrees, ONE * Math.cos(radians), Golf.cos(angle), 40);
        }
    }

    @Test
    public void cosScaleAndSinScaleGiveAnAimVectorPointingUp() {
        // 45 degrees (in fixed-point degrees) at radius 30: right and up on the screen.
        assertEquals(30 * ONE * Math.sqrt(0.5), Golf.cosScale(30, 45 * ONE), 200);
        // A negative y means up, since screen y grows downward.
        assertEquals(-30 * ONE * Math.sqrt(0.5), Golf.sinScale(30, 45 * ONE), 200);
        // The flattest aim at the fastest swing.
        assertEquals(260 * ONE * Math.cos(Math.toRadians(20)), Golf.cosScale(260, 20 * ONE), 1000);
        assertEquals(-260 * ONE * Math.sin(Math.toRadians(20)), Golf.sinScale(260, 20 * ONE), 1000);
    }

    @Test
    public void animationLoopsStopsAndClearsAtTheEnd() {
        Animation worm = new Animation(0, 0, 29, 25, 2, false);
        // Sequence 0 covers frames 0 to 6 and sequence 1 covers frames 7 to 13, both at 80 ms a
        // frame.
        worm.setFrameData(0, 0, 6, 80);
        worm.setFrameData(1, 7, 13, 80);
        // setSequence only returns a state. setState applies it with a start time, and backdating
        // that start time simulates the elapsed time.
        int state = worm.setSequence(1, 1, 0, false);
        assertEquals(7, worm.getFrameIndex());
        assertEquals(1, worm.getSequence());
        assertEquals(1, worm.getDirection());
        worm.setState(state, System.currentTimeMillis() - 250);
        worm.advance();
        assertEquals("250 ms at 80 ms a frame is three frames", 10, worm.getFrameIndex());
        assertEquals("the same sequence again does not restart it", worm.state, worm.setSequence(1, 1, 0, false));
        worm.setState(worm.state, System.currentTimeMillis() - 1000);
        worm.advance();
        assertEquals("a sequence that does not loop stops short of its end", 10, worm.getFrameIndex());

        // 81 ms is one whole 80 ms frame, so the looping sequence 0 moves from frame 0 to frame 1.
        worm.setState(worm.setSequence(0, 1, 1, false), System.currentTimeMillis() - 81);
        worm.advance();
        assertEquals(1, worm.getFrameIndex());
        worm.setState(worm.state, System.currentTimeMillis() - 480);
        worm.advance();
        assertEquals("a looping sequence starts over", 0, worm.getFrameIndex());

        Animation explosion = new Animation(0, 0, 32, 32, 1, false);
        explosion.setFrameData(0, 0, 7, 100);
        // 900 ms at 100 ms a frame runs past frames 0 to 7, so the clear flag sets both the state
        // and the direction to 0.
        explosion.setState(explosion.setSequence(0, 1, 0, true), System.currentTimeMillis() - 900);
        explosion.advance();
        assertEquals("clearing at the end stops it running", 0, explosion.state);
        assertEquals(0, explosion.getDirection());

        Animation slow = new Animation(0, 0, 8, 8, 1, false);
        slow.setFrameData(0, 0, 7, 300);
        // 650 / 300 truncates to 2.
        slow.setState(slow.setSequence(0, 1, 1, false), System.currentTimeMillis() - 650);
        slow.advance();
        assertEquals("650 ms at a 300 ms delay is two frames", 2, slow.getFrameIndex());
    }

    @Test
    public void viewScrollStaysOnTheMap() throws Exception {
        GolfCanvas.screenWidth = 132;
        GolfCanvas.screenHeight = 176;
        TileMap map = new TileMap(132, 176);
        map.loadMap(hole(10, 40));
        // 40 columns give 640 px, 16 px a column. Ten rows would be 160 px, so the height is
        // raised to 260.
        assertEquals(640, map.mapWidth);
        assertEquals("a short map is still 260 px high", 260, map.mapHeight);
        // A push far larger than the map would carry the view past its edges in one update, so
        // update clamps viewX to 132 - 640 and viewY to 176 - 260, both in fixed point.
        map.velocityX = -600 * ONE;
        map.velocityY = -600 * ONE;
        map.update();
        assertEquals((132 - 640) * ONE, map.viewX);
        assertEquals((176 - 260) * ONE, map.viewY);
        // The opposite push clamps both coordinates to 0, the map's top-left corner.
        map.velocityX = 900 * ONE;
        map.velocityY = 900 * ONE;
        map.update();
        assertEquals(0, map.viewX);
        assertEquals(0, map.viewY);

        // Aiming right puts the ball 20 px from the left edge, aiming left 20 px from the right.
        map.clampView(300 * ONE, 100 * ONE, 45 * ONE, true);
        // At 135 degrees the ball sits 20 px from the right edge: 132 - 20 = 112.
        assertEquals((20 - 300) * ONE, map.viewX);
        map.clampView(300 * ONE, 100 * ONE, 135 * ONE, true);
        assertEquals((112 - 300) * ONE, map.viewX);
        map.clampView(630 * ONE, 100 * ONE, 45 * ONE, true);
        assertEquals("never past the far edge", (132 - 640 + 10) * ONE, map.viewX);
        map.clampView(5 * ONE, 100 * ONE, 135 * ONE, true);
        // A ball 5 px from the map's left end cannot be placed 20 px from the right edge without a
        // positive viewX, so the view stops at 0.
        assertEquals(0, map.viewX);

        // When the aim turns right, the view scrolls 10 px a call until the ball, 112 px from the
        // left, stands 20 px from the left edge.
        map.viewX = -200 * ONE;
        // The count starts at 1 because the loop condition has already made the first call. 92 px
        // at 10 px a call takes ten calls, the last moving only the remaining 2 px.
        int calls = 1;
        while (!map.scrollHorizontal(-200 * ONE, 112, true)) {
            calls++;
        }
        assertEquals(-292 * ONE, map.viewX);
        assertEquals(10, calls);
    }

    @Test
    public void aTrackerScoresStrokesAgainstPar() {
        Tracker player = new Tracker();
        player.strokes = 3;
        // 3 strokes on a par 4 stores 3 and adds -1 to total. Then 4 strokes, timed, on a par 2
        // stores 3 and adds +1, bringing total back to 0.
        player.recordHole(0, 4, false);
        assertEquals(3, player.holeStrokes[0]);
        assertEquals(-1, player.total);
        player.strokes = 4;
        player.recordHole(1, 2, true);
        assertEquals("a timed shot holed counts one stroke less", 3, player.holeStrokes[1]);
        assertEquals(0, player.total);
    }

    /** A plain hole of the given size in the map file format: ground on the bottom row. */
    private static DataInputStream hole(int rows, int cols) throws Exception {
        // A map file is a short, the row and column counts, one byte per tile row by row, and then
        // three more bytes that loadMap reads. The bottom row holds 1 << 3 | 1 = 9, and every
        // other tile is 0.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeByte(rows);
        out.writeByte(cols);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                out.writeByte(r == rows - 1 ? (1 << 3 | 1) : 0);
            }
        }
        out.writeByte(1);
        out.writeByte(rows - 2);
        out.writeByte(0);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }
}
