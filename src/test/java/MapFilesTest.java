/*
 * Reads each course's three map files, three holes to a file, into a fresh TileMap per hole, then
 * checks each map. The record length must match exactly what loadMap reads, and each file must end
 * after its third hole. check tests the shape of the map, the drawing of each tile, that there is
 * one cup with green to its left, the tee's tile and the ground under it, and where each hotspot
 * puts a ball back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * Loads the 27 holes as loadHole does (three to a file, each a short length and that many bytes,
 * read by TileMap.loadMap) and checks what startShot and the physics rely on.
 */
public class MapFilesTest {
    @Test
    public void everyHoleLoadsWithItsTeeOnGroundAndOneCupInsideTheMap() throws Exception {
        for (int course = 1; course <= 3; course++) {
            for (int group = 1; group <= 3; group++) {
                InputStream stream = MapFilesTest.class.getResourceAsStream("/map" + course + group + ".dat");
                assertNotNull("map" + course + group + ".dat", stream);
                DataInputStream in = new DataInputStream(stream);
                for (int i = 1; i <= 3; i++) {
                    // Bytes 0 and 1 are left unfilled and the body is read into the rest. For
                    // example, a stored length of 300 gives a 302-byte array with the body at 2 to
                    // 301.
                    byte[] hole = new byte[2 + in.readShort()];
                    in.readFully(hole, 2, hole.length - 2);
                    DataInputStream body = new DataInputStream(new ByteArrayInputStream(hole));
                    TileMap map = new TileMap(132, 176);
                    map.loadMap(body);
                    // If loadMap read fewer bytes than the record holds, the leftovers show up
                    // here.
                    assertEquals("the length is exact", 0, body.available());
                    check("course " + course + " hole " + ((group - 1) * 3 + i), map);
                }
                assertEquals("map" + course + group + ".dat holds three holes", -1, in.read());
            }
        }
    }

    private static void check(String hole, TileMap map) {
        int rows = map.tileRows;
        int cols = map.tileCols;
        // rows > 1 is needed so that the tee and hotspot checks can look one row lower.
        assertTrue(hole + " is wider than tall", rows > 1 && cols > rows && cols < 64);
        int cups = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int flag = map.tileFlags[r][c];
                cups += flag == 7 ? 1 : 0;
                // Any tile with a nonzero flag must have an image index above 0, so no solid or
                // special tile is invisible.
                assertTrue(hole + " tile " + r + "," + c + " is drawn", flag == 0 || map.tileImages[r][c] > 0);
                if (flag == 5) {
                    assertTrue(hole + " water at " + r + "," + c + " has a hotspot", map.hotspotAt(r, c) >= 0);
                }
            }
        }
        assertEquals(hole + " cups", 1, cups);
        // spawnX and spawnY are fixed point with 12 fraction bits: >> 12 gives pixels and / 16
        // gives the tile. For example, a pixel x of 200 is column 12. Reading cupCol - 1 means a
        // cup in column 0 would fail with an index error.
        int cupRow = (map.spawnY >> 12) / 16;
        int cupCol = (map.spawnX >> 12) / 16;
        int green = map.tileImages[cupRow][cupCol - 1];
        assertTrue(hole + " a green beside the cup", green >= 8 && green <= 11);
        // The tee column comes from the pixel x plus 4, divided by 16, minus 1. For example, exitX
        // at pixel 40 gives 44 / 16 = 2, so column 1.
        int teeCol = ((map.exitX >> 12) + 4) / 16 - 1;
        int teeRow = (map.exitY >> 12) / 16;
        assertTrue(hole + " tee inside, above the bottom row", teeCol >= 0 && teeCol < cols && teeRow >= 0 && teeRow < rows - 1);
        assertEquals(hole + " tee tile is empty", 0, map.tileFlags[teeRow][teeCol]);
        assertTrue(hole + " ground under the tee", isGround(map.tileFlags[teeRow + 1][teeCol]));
        for (int h = 0; h < map.hotspotCount; h++) {
            int col = map.hotspots[h][4];
            int row = map.hotspots[h][5];
            // Index 4 of a hotspot is its column and index 5 its row. The respawn tile must be
            // empty with ground (flag 1 or 6) below it.
            assertTrue(hole + " hotspot " + h + " respawns on dry ground",
                    col < cols && row + 1 < rows && map.tileFlags[row][col] == 0 && isGround(map.tileFlags[row + 1][col]));
        }
    }

    private static boolean isGround(int flag) {
        return flag == 1 || flag == 6;
    }
}
