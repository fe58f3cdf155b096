/*
 * Holds a scrolling level of 16 px tiles. loadMap reads the tile grid, spawn, exit and hotspot
 * rectangles from a stream. loadBackground loads one image serving as both backdrop and tile
 * sheet. viewX and viewY are the fixed-point offset from map to screen, kept at 0 or below.
 * update, scrollHorizontal and clampView move the view, and each recomputes the first visible tile
 * that draw starts from. loadBackground must run before draw, which divides by its tiles per row.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   public int viewX;
   public int viewY;
   public int velocityX;
   public int velocityY;
   public byte tileRows;
   public byte tileCols;
   public int mapWidth;
   public int mapHeight;
   private final byte viewTilesY;
   private final byte viewTilesX;
   private byte firstTileY;
   private byte firstTileX;
   private int minViewX;
   private int minViewY;
   private final int leftLimit;
   private final int rightLimit;
   private final int topLimit;
   private final int bottomLimit;
   public byte[][] tileImages;
   public byte[][] tileFlags;
   public int exitY;
   public int exitX;
   public int spawnX;
   public int spawnY;
   private static byte tilesPerRow;
   public int hotspotCount;
   public int[][] hotspots;
   public Image background;

   public TileMap(int screenWidth, int screenHeight) {
      // The two extra tiles cover cells cut by both screen edges.
      this.viewTilesY = (byte)(screenHeight / 16 + 2);
      this.viewTilesX = (byte)(screenWidth / 16 + 2);
      // Screen-relative margins in fixed point, used by clampView: 20 px at the sides, 48 px at
      // top and bottom.
      this.leftLimit = Golf.intToFixed(20);
      this.rightLimit = Golf.intToFixed(screenWidth - 20);
      this.topLimit = Golf.intToFixed(48);
      this.bottomLimit = Golf.intToFixed(screenHeight - 48);
   }

   public final void loadBackground(int backgroundId) {
      this.background = null;
      System.gc();

      try {
         this.background = Image.createImage("/bg" + backgroundId + ".png");
      } catch (Exception ignored) {
      }

      // Shared by all maps; a 176 px wide image gives 11 tiles per row.
      tilesPerRow = (byte)(this.background.getWidth() / 16);
   }

   public final void loadMap(DataInputStream dataStream) throws Exception {
      this.tileImages = null;
      this.tileFlags = null;
      System.gc();
      // Stream layout: a skipped short, row and column counts, one byte per tile row by row, exit
      // column and row, hotspot count, then an int and a short per hotspot.
      dataStream.readShort();
      this.tileRows = dataStream.readByte();
      this.tileCols = dataStream.readByte();
      this.tileImages = new byte[this.tileRows][this.tileCols];
      this.tileFlags = new byte[this.tileRows][this.tileCols];

      int tileValue;
      // The first index runs down the map and the second across it.
      for(int row = 0; row < this.tileRows; ++row) {
         for(int col = 0; col < this.tileCols; ++col) {
            // Upper five bits select the tile image, lower three bits are flags
            tileValue = dataStream.readByte() & 255;
            this.tileImages[row][col] = (byte)Math.abs(tileValue >> 3);
            this.tileFlags[row][col] = (byte)(tileValue & 7);
            // Flag 7 marks the spawn; the last such tile read wins, and the spawn is that tile's
            // horizontal centre and top edge.
            if (this.tileFlags[row][col] == 7) {
               this.spawnX = Golf.intToFixed(col * 16 + 8);
               this.spawnY = Golf.intToFixed(row * 16);
            }
         }
      }

      // The exit x is 4 px left of its column's right edge and y the middle of its row: column 3,
      // row 2 gives 60 and 40 px.
      this.exitX = Golf.intToFixed((dataStream.readByte() + 1) * 16 - 4);
      this.exitY = Golf.intToFixed(dataStream.readByte() * 16 + 8);
      this.hotspotCount = dataStream.readByte();
      // With a count of 0 or less no array is built and hotspotAt matches nothing.
      if (this.hotspotCount > 0) {
         this.hotspots = new int[this.hotspotCount][6];

         for(int index = 0; index < this.hotspotCount; ++index) {
            tileValue = dataStream.readInt();
            // These are four 6-bit tile coordinates: first column, first row, last column and last
            // row, in the order hotspotAt compares them.
            this.hotspots[index][0] = tileValue >> 18 & 63;
            this.hotspots[index][1] = tileValue >> 12 & 63;
            this.hotspots[index][2] = tileValue >> 6 & 63;
            this.hotspots[index][3] = tileValue & 63;
            tileValue = dataStream.readShort();
            // The short holds two more 6-bit values, bits 6 to 11 and 0 to 5.
            this.hotspots[index][4] = tileValue >> 6 & 63;
            this.hotspots[index][5] = tileValue & 63;
         }
      }

      this.mapWidth = this.tileCols * 16;
      // Maps shorter than 260 px are treated as 260 px tall for scrolling.
      if (this.tileRows * 16 < 260) {
         this.mapHeight = 260;
      } else {
         this.mapHeight = this.tileRows * 16;
      }

      // At these lowest offsets the map's last 10 px stay off screen. They bound clampView and
      // scrollHorizontal, while update's bound of screen size minus map size shows the map to its
      // edge.
      this.minViewX = Golf.intToFixed(GolfCanvas.screenWidth - this.mapWidth + 10);
      this.minViewY = Golf.intToFixed(GolfCanvas.screenHeight - this.mapHeight + 10);
      this.velocityY = 0;
      this.velocityX = 0;
      this.viewX = 0;
      this.viewY = 0;
   }

   public final int hotspotAt(int row, int col) {
      for(int index = 0; index < this.hotspotCount; ++index) {
         // Bounds are inclusive, the first match wins and -1 means none.
         if (col >= this.hotspots[index][0] && col <= this.hotspots[index][2] && row >= this.hotspots[index][1] && row <= this.hotspots[index][3]) {
            return index;
         }
      }

      return -1;
   }

   private final void updateTileIndices() {
      // The methods here keep the view at or below 0, so dropping the sign gives the first visible
      // tile: -40 px gives tile 2, covering 32 to 47.
      this.firstTileX = (byte)Math.abs(Golf.fixedToInt(this.viewX) / 16);
      this.firstTileY = (byte)Math.abs(Golf.fixedToInt(this.viewY) / 16);
   }

   public final void update() {
      this.viewX += this.velocityX;
      if (this.viewX > 0) {
         this.viewX = 0;
      } else if (this.viewX < Golf.intToFixed(GolfCanvas.screenWidth - this.mapWidth)) {
         this.viewX = Golf.intToFixed(GolfCanvas.screenWidth - this.mapWidth);
      }

      this.viewY += this.velocityY;
      if (this.viewY > 0) {
         this.viewY = 0;
      } else if (this.viewY < Golf.intToFixed(GolfCanvas.screenHeight - this.mapHeight)) {
         this.viewY = Golf.intToFixed(GolfCanvas.screenHeight - this.mapHeight);
      }

      this.updateTileIndices();
   }

   public final boolean scrollHorizontal(int startViewX, int ballScreenX, boolean scrollingRight) {
      boolean triggered = false;
      int targetX;
      if (scrollingRight) {
         // (W - 40) - (W - 20 - ballScreenX) reduces to ballScreenX - 20, so the target puts the
         // ball 20 px from the left edge; the other branch puts it 20 px from the right. Targets
         // are clamped to the view bounds.
         if ((targetX = startViewX - (Golf.intToFixed(GolfCanvas.screenWidth - 40) - Golf.intToFixed(GolfCanvas.screenWidth - 20 - ballScreenX))) < this.minViewX) {
            targetX = this.minViewX;
         }

         // The view moves 10 px per call and true comes back on the call that reaches the target,
         // so callers repeat until then.
         this.viewX -= Golf.intToFixed(10);
         if (this.viewX <= targetX) {
            this.viewX = targetX;
            triggered = true;
         }
      } else {
         if ((targetX = startViewX + (Golf.intToFixed(GolfCanvas.screenWidth - 40) - Golf.intToFixed(ballScreenX - 20))) > 0) {
            targetX = 0;
         }

         this.viewX += Golf.intToFixed(10);
         if (this.viewX >= targetX) {
            this.viewX = targetX;
            triggered = true;
         }
      }

      this.updateTileIndices();
      return triggered;
   }

   public final void clampView(int pointX, int pointY, int aimAngle, boolean placeByAim) {
      int margin = 0;
      if (placeByAim) {
         // aimAngle is in fixed-point degrees. Up to 90 places the point 20 px from the left
         // edge; beyond that, 20 px from the right.
         margin = aimAngle <= Golf.intToFixed(90) ? Golf.intToFixed(20) : Golf.intToFixed(GolfCanvas.screenWidth - 20);
         // This sets viewX to margin - pointX, placing the point exactly at the margin.
         this.viewX -= this.viewX + pointX - margin;
         if (this.viewX < this.minViewX) {
            this.viewX = this.minViewX;
         } else if (this.viewX > 0) {
            this.viewX = 0;
         }
      } else if (this.viewX + pointX > this.rightLimit) {
         this.viewX -= this.viewX + pointX - this.rightLimit;
         if (this.viewX < this.minViewX) {
            this.viewX = this.minViewX;
         }
      } else if (this.viewX + pointX < this.leftLimit) {
         this.viewX += this.leftLimit - (pointX + this.viewX);
         if (this.viewX > 0) {
            this.viewX = 0;
         }
      }

      // Vertically the same rule keeps the point 48 px from top and bottom.
      if (this.viewY + pointY > this.bottomLimit) {
         this.viewY -= this.viewY + pointY - this.bottomLimit;
         if (this.viewY < this.minViewY) {
            this.viewY = this.minViewY;
         }
      } else if (this.viewY + pointY < this.topLimit) {
         this.viewY += this.topLimit - (pointY + this.viewY);
         if (this.viewY > 0) {
            this.viewY = 0;
         }
      }

      this.updateTileIndices();
   }

   public final void draw(Graphics graphics) {
      int pixelViewX = Golf.fixedToInt(this.viewX);
      int pixelViewY = Golf.fixedToInt(this.viewY);
      int tileEndRow = this.firstTileY + this.viewTilesY;
      int tileEndCol = this.firstTileX + this.viewTilesX;
      if (tileEndRow > this.tileRows) {
         tileEndRow = this.tileRows;
      }

      if (tileEndCol > this.tileCols) {
         tileEndCol = this.tileCols;
      }

      // Tiles are stored in the background image below the first screen-high part
      int tilesTop = GolfCanvas.screenHeight;

      // drawX starts at the screen x of the first visible column.
      int drawX = pixelViewX + (this.firstTileX << 4);
      // The whole image goes down first as the backdrop, of which only its top screen-high part
      // shows.
      graphics.drawImage(this.background, 0, 0, Graphics.LEFT | Graphics.TOP);

      for(int col = this.firstTileX; col < tileEndCol; ++col) {
         int drawY = pixelViewY + (this.firstTileY << 4);

         for(int row = this.firstTileY; row < tileEndRow; ++row) {
            int imageTile;
            // Tile image 0 is left empty.
            if ((imageTile = this.tileImages[row][col]) != 0) {
               // % binds before <<: with 11 tiles per row, tile 13 sits at 32, 16 in the sheet.
               // The clip limits drawing the whole image to the 16 by 16 cell and stays set after
               // the loop.
               int srcX = imageTile % tilesPerRow << 4;
               int srcY = imageTile / tilesPerRow << 4;
               graphics.setClip(drawX, drawY, 16, 16);
               graphics.drawImage(this.background, drawX - srcX, drawY - srcY - tilesTop, Graphics.LEFT | Graphics.TOP);
            }

            drawY += 16;
         }

         drawX += 16;
      }

   }
}
