/*
 * Shares one game, started in English, across all cases, and @After requires the main menu
 * (screenId 0) after each case. So every case must back out with RIGHT_SOFT presses to where it
 * began. The case order is not fixed here, so each case navigates from the top of the main menu.
 * The lock case expects the locks a first run has, so it depends on no earlier run in this
 * emulator having unlocked anything.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu jobs that need no hole: each case starts and ends on the main menu. */
public class MenusTest {
    private static Game game;

    @BeforeClass
    public static void startInEnglish() throws Exception {
        game = Game.start(0);
    }

    @After
    public void backOnTheMainMenu() throws Exception {
        // A case that fails partway usually leaves another screen showing, so this assertion fails
        // as well.
        assertEquals(0, game.i("screenId"));
    }

    @Test
    public void instructionsAndHelpTurnPagesOfFiveLinesBetweenTheEnds() throws Exception {
        // Three DOWN presses from the first item reach the instructions, screen 4.
        game.presses(Game.DOWN, Game.DOWN, Game.DOWN, Game.LEFT_SOFT);
        assertEquals(4, game.i("screenId"));
        assertSame(Golf.instructionsText, game.get("pageText"));
        // instructionsLines is the highest scroll value: each DOWN adds 5, and the scroll stops at
        // this value.
        int lastPage = game.i("instructionsLines");
        assertTrue("the instructions fill more than one page", lastPage >= 5);
        game.press(Game.DOWN);
        assertEquals(5, game.i("pageScroll"));
        // lastPage / 5 + 2 presses are more than enough. For example, with lastPage 23 there are 6
        // presses, which would reach 35 without the stop.
        for (int i = 0; i < lastPage / 5 + 2; i++) {
            game.press(Game.DOWN);
        }
        assertEquals("down stops at the last page", lastPage, game.i("pageScroll"));
        game.press(Game.UP);
        // One UP from the end subtracts 5, so the first page up from the end need not start on a
        // multiple of 5.
        assertEquals(lastPage - 5, game.i("pageScroll"));
        for (int i = 0; i < lastPage / 5 + 2; i++) {
            game.press(Game.UP);
        }
        assertEquals("up stops at the first page", 0, game.i("pageScroll"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(0, game.i("screenId"));

        game.presses(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.LEFT_SOFT);
        assertEquals(51, game.i("screenId"));
        assertSame(Golf.helpText, game.get("pageText"));
        game.press(Game.DOWN);
        // The help text may be shorter than one page, so one DOWN is expected to scroll by at most
        // helpLines.
        assertEquals(Math.min(5, game.i("helpLines")), game.i("pageScroll"));
        game.press(Game.RIGHT_SOFT);
    }

    @Test
    public void highScoresShowTheDefaultTableAndSwitchCoursesUpToTheEnds() throws Exception {
        game.presses(Game.DOWN, Game.LEFT_SOFT);
        assertEquals(2, game.i("screenId"));
        assertEquals(0, game.i("courseId"));
        // The default table repeats the same five scores for each course: 15 entries for three
        // courses.
        int[] five = {-2, 0, 1, 5, 7};
        int[] all = new int[15];
        for (int i = 0; i < 15; i++) {
            all[i] = five[i % 5];
            assertNotNull(game.canvas.scoreNames[i]);
        }
        assertArrayEquals(all, game.canvas.scores);
        // courseId runs 0 to 2, and RIGHT and LEFT stop at the ends rather than wrapping.
        game.presses(Game.RIGHT, Game.RIGHT);
        assertEquals(2, game.i("courseId"));
        game.press(Game.RIGHT);
        assertEquals("stops at the third course", 2, game.i("courseId"));
        game.presses(Game.LEFT, Game.LEFT, Game.LEFT);
        assertEquals("stops at the first course", 0, game.i("courseId"));
        game.press(Game.RIGHT_SOFT);
    }

    @Test
    public void aFirstRunLocksTheWindModeAndTwoCoursesAndShowsTheirPages() throws Exception {
        game.press(Game.LEFT_SOFT);
        assertEquals("the game mode menu", 22, game.i("screenId"));
        game.presses(Game.DOWN, Game.LEFT_SOFT);
        assertEquals("the locked mode page", 24, game.i("screenId"));
        assertSame(Golf.lockedModeText, game.get("pageText"));
        game.press(Game.RIGHT_SOFT);
        assertEquals(22, game.i("screenId"));
        game.press(Game.LEFT_SOFT);
        assertEquals("the course menu", 28, game.i("screenId"));
        // Course 1 takes one DOWN and course 2 takes two, each counted from the top. This relies
        // on RIGHT_SOFT from the locked page putting the cursor back on the first row.
        for (int course = 1; course < 3; course++) {
            for (int i = 0; i < course; i++) {
                game.press(Game.DOWN);
            }
            game.press(Game.LEFT_SOFT);
            assertEquals("course " + (course + 1) + " is locked", 38, game.i("screenId"));
            assertSame(Golf.lockedCourseText, game.get("pageText"));
            game.press(Game.RIGHT_SOFT);
            assertEquals(28, game.i("screenId"));
        }
        // Two backs lead from the course menu to the mode menu and then to the main menu.
        game.presses(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
    }

    @Test
    public void namesAreTypedByMultiTap() throws Exception {
        game.presses(Game.LEFT_SOFT, Game.LEFT_SOFT, Game.LEFT_SOFT);
        assertEquals("the players menu", 1, game.i("screenId"));
        game.presses(Game.DOWN, Game.DOWN, Game.DOWN, Game.LEFT_SOFT);
        // Three DOWN presses pick four players. The players array has five slots, and Game.player
        // indexes it directly from 1.
        assertEquals(4, game.i("playerCount"));
        assertEquals(5, ((Tracker[]) game.get("players")).length);
        assertEquals("the first name", 105, game.i("screenId"));
        game.press(Game.LEFT_SOFT);
        assertEquals("select on an empty name does nothing", 105, game.i("screenId"));
        assertEquals("", name());

        // '2' twice cycles a to b while the letter is still pending. A different digit commits b
        // and starts d.
        game.presses('2', '2');
        assertEquals("the same digit again cycles the letter", "b", name());
        game.press('3');
        assertEquals("another digit commits it", "bd", name());
        // The pending letter stays uncommitted until multiTap clears about a second later; only
        // then does the cursor reach 2.
        game.waitUntil("a second's wait to commit", () -> !game.z("multiTap"), 3000);
        assertEquals(2, game.i("cursorPos"));
        // LEFT moves the cursor back to 1, so the g from '4' is inserted between b and d.
        game.press(Game.LEFT);
        game.press('4');
        assertEquals("left moves the cursor", "bgd", name());
        game.press(Game.RIGHT);
        game.press(Game.RIGHT);
        assertEquals("right stops at the end", 3, game.i("cursorPos"));
        // Seven alternating presses would add jmjmjmj, but only five letters fit after bgd, giving
        // eight in total.
        game.presses('5', '6', '5', '6', '5', '6', '5');
        assertEquals("at most eight letters", "bgdjmjmj", name());

        // Eight presses delete the eight letters. Another press on the empty name leaves the name
        // screen.
        for (int i = 0; i < 8; i++) {
            game.press(Game.RIGHT_SOFT);
        }
        assertEquals("right soft key deletes", "", name());
        assertEquals(105, game.i("screenId"));
        game.press(Game.RIGHT_SOFT);
        assertEquals("on an empty name it goes back", 1, game.i("screenId"));
        // Three more backs retrace the three LEFT_SOFT presses that led to the players menu.
        game.presses(Game.RIGHT_SOFT, Game.RIGHT_SOFT, Game.RIGHT_SOFT);
    }

    private static String name() throws Exception {
        return game.get("nameBuffer").toString();
    }
}
