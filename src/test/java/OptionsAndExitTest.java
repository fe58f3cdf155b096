/*
 * Turns music and sound off on the options screen and exits with yes, which ends the game loop and
 * saves the record. It then reads the last record of "golfpro", where bytes 6 and 7 hold the two
 * flags. It restarts in the same emulator with both flags forced on and expects the saved off
 * values to be loaded back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsAndExitTest {
    @Test
    public void optionsToggleAreSavedOnExitAndComeBackOnTheNextStart() throws Exception {
        Game game = Game.start(0);
        assertTrue(GolfCanvas.musicOn);
        assertTrue(GolfCanvas.soundOn);
        game.presses(Game.DOWN, Game.DOWN, Game.LEFT_SOFT);
        assertEquals("options", 3, game.i("screenId"));
        game.press(Game.LEFT_SOFT);
        assertFalse("music off", GolfCanvas.musicOn);
        game.press(Game.LEFT_SOFT);
        assertTrue("music on again", GolfCanvas.musicOn);
        // Music is turned off again, then DOWN moves to the sound item, and the next LEFT_SOFT
        // turns sound off.
        game.presses(Game.LEFT_SOFT, Game.DOWN, Game.LEFT_SOFT);
        assertFalse(GolfCanvas.musicOn);
        assertFalse("sound off", GolfCanvas.soundOn);
        game.press(Game.RIGHT_SOFT);
        assertEquals("back to the main menu", 0, game.i("screenId"));

        // Exit: "no" goes back to the main menu, "yes" ends the MIDlet and saves the record.
        game.presses(Game.UP, Game.LEFT_SOFT);
        assertEquals("the exit question", 55, game.i("screenId"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(0, game.i("screenId"));
        // As at the exit question above, UP from the first item reaches exit, and the second
        // LEFT_SOFT answers yes.
        game.presses(Game.UP, Game.LEFT_SOFT, Game.LEFT_SOFT);
        game.waitUntil("the game loop to end", () -> !game.canvas.running, 5000);
        byte[] record = Game.record();
        assertEquals("music saved off", 0, record[6]);
        assertEquals("sound saved off", 0, record[7]);

        // Both flags are forced on before the restart, so only the loaded record can turn them off
        // again.
        GolfCanvas.musicOn = true;
        GolfCanvas.soundOn = true;
        Game again = game.restart();
        // The restart must build a new canvas, so the flags cannot simply be left over from the
        // old one.
        assertNotSame(game.canvas, again.canvas);
        assertFalse("music comes back off", GolfCanvas.musicOn);
        assertFalse("sound comes back off", GolfCanvas.soundOn);
    }
}
