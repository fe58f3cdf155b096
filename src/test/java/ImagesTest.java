/*
 * Boots the game and checks, by reading the canvas's fields, that each image it draws has loaded.
 * The splash images are checked right after boot, the sheets and the seven explosion frames once
 * the language menu shows, then each course's background on the high-score screen, and finally bg1
 * once the first hole starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ImagesTest {
    @Test
    public void everyImageTheGameDrawsIsFound() throws Exception {
        Game game = Game.boot();
        for (String splash : new String[] {"bannerImage", "splash1Image", "splash2Image"}) {
            assertNotNull(splash, game.get(splash));
        }
        game.waitUntil("the language menu", () -> game.i("screenId") == 59, 20000);
        // bannerImage is checked again after the wait because by the language menu it is expected
        // to hold flags.png rather than a splash image.
        assertNotNull("flags.png", game.get("bannerImage"));
        for (String sheet : new String[] {"logoImage", "spriteImage", "wormImage"}) {
            assertNotNull(sheet, game.get(sheet));
        }
        Image[] explosion = (Image[]) game.get("explosionFrames");
        for (int i = 0; i < 7; i++) {
            assertNotNull("explosion frame " + (i + 1), explosion[i]);
        }

        // The high scores show each course's background; then the first hole loads bg1.png.
        game.presses(Game.LEFT_SOFT, Game.DOWN, Game.LEFT_SOFT);
        TileMap map = (TileMap) game.get("tileMap");
        Image shown = map.background;
        assertNotNull("bg1.png", shown);
        for (int course = 2; course <= 3; course++) {
            game.press(Game.RIGHT);
            assertNotNull("bg" + course + ".png", map.background);
            // Each RIGHT press must load an image object that differs from the one shown before,
            // so reusing a background fails here.
            assertNotSame(shown, map.background);
            shown = map.background;
        }
        game.presses(Game.RIGHT_SOFT, Game.LEFT_SOFT, Game.LEFT_SOFT, Game.LEFT_SOFT, Game.LEFT_SOFT, '2', Game.LEFT_SOFT);
        assertEquals("the first hole", 1, game.i("gameState"));
        assertNotNull(map.background);
        // 144 is nine tiles of 16 px, the row width the message expects of bg1.png.
        assertEquals("nine 16 px tiles a row", 144, map.background.getWidth());
    }
}
