/*
 * Launches the game and, once it reaches the five-entry language menu, checks that DOWN moves the
 * selection and that UP from the first entry wraps to the last.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashScreensLeadToTheLanguageMenuWhereDownMovesTheSelection() throws Exception {
        Game game = Game.start();
        assertEquals(0, game.i("menuSel"));
        assertEquals(5, game.i("menuCount"));
        game.press(Game.DOWN);
        assertEquals(1, game.i("menuSel"));
        game.press(Game.UP);
        game.press(Game.UP);
        assertEquals("up from the first row wraps to the last", 4, game.i("menuSel"));
    }
}
