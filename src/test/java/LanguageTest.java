/*
 * Picks each of the five language rows in turn and checks that the main menu's strings and the
 * four text blocks of Golf are loaded and fit the screen. RIGHT_SOFT then returns to the language
 * menu. Clearing the string array and the static texts before each pick means every check sees
 * only what that row loaded. At the end the five titles must differ, and French must keep its
 * player tags when it is chosen again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class LanguageTest {
    /** What the main menu draws: its title (0), its items and its soft keys (13, 14). */
    private static final int[] MAIN_MENU = {0, 1, 2, 3, 4, 51, 55, 13, 14};

    @Test
    public void eachLanguageRowLoadsItsOwnFileWithAllItsTexts() throws Exception {
        Game game = Game.start();
        String[] strings = (String[]) game.get("strings");
        Font titleFont = (Font) game.get("titleFont");
        Font smallFont = (Font) game.get("smallFont");
        Set<String> titles = new HashSet<>();
        for (int row = 0; row < 5; row++) {
            // Cleared first, so nothing left over from the language before can pass for this one.
            Arrays.fill(strings, 0, 59, null);
            Golf.instructionsText = Golf.lockedModeText = Golf.lockedCourseText = Golf.helpText = null;
            // The DOWN presses are counted from the first row, so each pass depends on RIGHT_SOFT
            // leaving the cursor back at the top.
            for (int i = 0; i < row; i++) {
                game.press(Game.DOWN);
            }
            game.press(Game.LEFT_SOFT);
            game.waitUntil("the main menu", () -> game.i("screenId") == 0, 5000);
            for (int id : MAIN_MENU) {
                String s = strings[id];
                assertTrue("row " + row + ", string " + id, s != null && !s.isEmpty());
                Font font = id == 0 ? titleFont : smallFont;
                // The limit of 132 px is the screen width, the same width used for the TileMap
                // views in the other tests.
                assertTrue("row " + row + ", string " + id + " is wider than the screen: " + s, font.stringWidth(s) <= 132);
            }
            titles.add(strings[0]);
            for (String text : new String[] {Golf.instructionsText, Golf.lockedModeText, Golf.lockedCourseText, Golf.helpText}) {
                assertTrue("row " + row + ": a text block is missing", text != null && !text.isEmpty());
            }
            assertEquals("row " + row + ": French alone has its own player tags", row == 2, game.get("labelImage") != null);
            game.press(Game.RIGHT_SOFT);
            assertEquals(59, game.i("screenId"));
        }
        assertEquals("each language has its own main menu title", 5, titles.size());
        // After the loop, two rounds of DOWN, DOWN, select, back pick row 2 again. The second
        // round picks French while it is already loaded, and labelImage must survive that.
        for (int twice = 0; twice < 2; twice++) {
            game.presses(Game.DOWN, Game.DOWN, Game.LEFT_SOFT, Game.RIGHT_SOFT);
        }
        assertTrue("French chosen again keeps its player tags", game.get("labelImage") != null);
    }
}
