/*
 * Loads a tile map from "/map/<id>.map", turns its objects into overlay sprites or tiles, and
 * draws the low tile layer through an off-screen buffer that wraps as the view scrolls. load fills
 * tiles, and initBuffer then sizes the buffer to the screen plus one tile and paints it fully.
 * After that, render repaints only the newly exposed columns and rows and copies the buffer to the
 * screen in up to four clipped pieces. drawTiles draws straight to the screen and can pick either
 * layer. followHero eases the scroll toward the player, and saveMap/restoreMap keep the map id,
 * scroll and player position in a record.
 */
package com.evvonix.rpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Collision;
import unnamed.RpgCanvas;
import unnamed.Sprite;

public final class TileMap {
   public Image tileset;
   /**
    * Indexed [row][col]. Each int packs a layer 0 tile in bits 0-7 with its transform in bits
    * 24-27, and a layer 1 tile in bits 8-15 with its transform in bits 28-30; tile numbers are
    * stored plus one, so 0 means empty.
    */
   public int[][] tiles;
   public int tileSize;
   public int pixelWidth;
   public int pixelHeight;
   public int firstCol;
   public int firstRow;
   public int rowCount;
   public int colCount;
   public int bufferWidth;
   public int bufferHeight;
   public int lastCol;
   public int lastRow;
   /**
    * Pixel distance used by followHero to decide when the scroll should move.
    */
   public int margin = 40;
   public Image buffer;
   public Graphics bufferGraphics;
   public int offsetX;
   public int offsetY;
   public int mapId;
   public String mapName = "NoName";

   /**
    * Six ints in a fixed order, which restoreMap reads back the same way.
    */
   public final void saveMap() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(this.mapId);
      out.writeInt(this.offsetX);
      out.writeInt(this.offsetY);
      out.writeInt(RpgCanvas.player.getTileX());
      out.writeInt(RpgCanvas.player.getTileY());
      out.writeInt(RpgCanvas.player.direction);
      Collision.accessRecord(false, bytes.toByteArray(), "map");
   }

   public static void restoreMap() throws Exception {
      byte[] data;
      if ((data = Collision.accessRecord(true, null, "map")) == null) {
         throw new Exception();
      } else {
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);
         int savedMapId = in.readInt();
         int savedOffsetX = in.readInt();
         int savedOffsetY = in.readInt();
         // Java evaluates array initializers left to right, so the last three reads land as tile
         // x, tile y and direction. The values are only stored in playerData, not applied.
         RpgCanvas.instance.playerData = new int[]{savedMapId, savedOffsetX, savedOffsetY, in.readInt(), in.readInt(), in.readInt()};
      }
   }

   private void initBuffer() {
      this.offsetX = 0;
      this.offsetY = 0;
      // Tiles are 16 px, so shifting by 4 multiplies by 16; for example, 40 columns give 640 px.
      this.pixelWidth = this.colCount << 4;
      this.pixelHeight = this.rowCount << 4;
      this.tileSize = 16;
      this.bufferWidth = RpgCanvas.instance.screenWidth;
      // Rounds the screen height up to a multiple of 16: 210 becomes 225>>4<<4 = 224, and 208
      // stays 208.
      this.bufferHeight = RpgCanvas.instance.screenHeight + 15 >> 4 << 4;
      // The buffer is created once and reused on later loads; the extra tile in each direction
      // holds the partial tiles at both edges when the offset is not tile-aligned.
      if (this.buffer == null) {
         this.buffer = Image.createImage(this.bufferWidth + this.tileSize, this.bufferHeight + this.tileSize);
         this.bufferGraphics = this.buffer.getGraphics();
      }

      this.refreshBuffer();
   }

   public final void load(int mapId) {
      this.mapId = mapId;

      try {
         DataInputStream stream;
         // a negative header means the file carries its own name and tileset
         if ((stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer("/map/").append(mapId).append(".map").toString()))).readShort() < 0) {
            this.mapName = Collision.readString(stream);
            String tilesetName = Collision.readString(stream);
            this.tileset = Collision.loadImage(new StringBuffer("/map/").append(tilesetName).toString());
         }

         this.colCount = stream.readShort();
         this.rowCount = stream.readShort();
         this.tileSize = stream.readByte();
         this.tileSize = stream.readByte();
         this.tiles = new int[this.rowCount][this.colCount];

         for(int row = 0; row < this.rowCount; ++row) {
            for(int col = 0; col < this.colCount; ++col) {
               this.tiles[row][col] = stream.readInt();
            }
         }

         // Each object is read as type, param, x, y. Five types become Overlay sprites, and their
         // y is moved down by the same number passed to Overlay, so type 43 at y=100 ends at 186;
         // every other type goes to Tile.add.
         short objectCount = stream.readShort();

         for(int i = 0; i < objectCount; ++i) {
            byte type = stream.readByte();
            byte param = stream.readByte();
            short objectX = stream.readShort();
            short objectY = stream.readShort();
            if (type == 43) {
               Sprite overlay;
               (overlay = new Overlay("/map/43.bin", 86)).x = objectX;
               overlay.y = objectY + 86;
               RpgCanvas.sprites.addElement(overlay);
            } else if (type == 55) {
               Sprite overlay;
               (overlay = new Overlay("/map/55.bin", 16)).x = objectX;
               overlay.y = objectY + 16;
               RpgCanvas.sprites.addElement(overlay);
            } else if (type == 47) {
               Sprite overlay;
               (overlay = new Overlay("/map/47.bin", 32)).x = objectX;
               overlay.y = objectY + 32;
               RpgCanvas.sprites.addElement(overlay);
            } else if (type == 56) {
               Sprite overlay;
               (overlay = new Overlay("/map/56.bin", 26)).x = objectX;
               overlay.y = objectY + 26;
               RpgCanvas.sprites.addElement(overlay);
            } else if (type == 33) {
               Sprite overlay;
               (overlay = new Overlay("/map/33.bin", 49)).x = objectX;
               overlay.y = objectY + 49;
               RpgCanvas.sprites.addElement(overlay);
            } else {
               Tile.add(type, objectX, objectY, param);
            }
         }

         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.initBuffer();
   }

   /**
    * The offset is clamped to the map's bounds. If the map is smaller than the screen, the upper
    * clamp makes the offset negative, which is why startCol and startRow are clamped again. One
    * extra column and row cover partial tiles.
    */
   public final void drawTiles(Graphics g, int layer) {
      if (this.offsetX < 0) {
         this.offsetX = 0;
      }

      if (this.offsetY < 0) {
         this.offsetY = 0;
      }

      if (this.offsetX > this.pixelWidth - RpgCanvas.instance.screenWidth) {
         this.offsetX = this.pixelWidth - RpgCanvas.instance.screenWidth;
      }

      if (this.offsetY > this.pixelHeight - RpgCanvas.instance.screenHeight) {
         this.offsetY = this.pixelHeight - RpgCanvas.instance.screenHeight;
      }

      int startCol = this.offsetX >> 4;
      int startRow = this.offsetY >> 4;
      if (startCol < 0) {
         startCol = 0;
      }

      if (startRow < 0) {
         startRow = 0;
      }

      int endCol = startCol + (RpgCanvas.instance.screenWidth >> 4) + 1;
      int endRow = startRow + (RpgCanvas.instance.screenHeight >> 4) + 1;

      for(int row = startRow; row < endRow && row < this.rowCount; ++row) {
         for(int col = startCol; col < endCol && col < this.colCount; ++col) {
            int tile;
            if ((tile = this.tiles[row][col]) != 0) {
               int screenX = (col << 4) - this.offsetX;
               int screenY = (row << 4) - this.offsetY;
               int tileIndex;
               int transform;
               // layer 1 takes its tile from the second byte, the others from the low byte
               if (layer == 1) {
                  // Example: tile 0x01000305 gives layer 0 index 4 with transform 1, and layer 1
                  // index 2 with transform 0.
                  tileIndex = ((tile & 0xff00) >> 8) - 1;
                  transform = (tile & 0x70000000) >> 28;
               } else {
                  transform = (tile & 0xf000000) >> 24;
                  tileIndex = (tile & 0xff) - 1;
               }

               if (tileIndex > -1) {
                  // The tileset is read as a single row of 16 px tiles, so the source x is the
                  // index times 16.
                  Collision.drawRegion(g, this.tileset, screenX, screenY, tileIndex << 4, 0, 16, 16, transform);
               }
            }
         }
      }

   }

   /**
    * firstCol/lastCol and firstRow/lastRow remember what the buffer held after the previous call,
    * so only newly exposed strips are repainted. Example: with bufferWidth 176, scrolling from
    * offsetX 0 to 20 moves endCol from 11 to 12, so only column 12 is drawn.
    */
   public final synchronized void render(Graphics g) {
      if (this.offsetX < 0) {
         this.offsetX = 0;
      }

      if (this.offsetY < 0) {
         this.offsetY = 0;
      }

      if (this.offsetX > this.pixelWidth - this.bufferWidth) {
         this.offsetX = this.pixelWidth - this.bufferWidth;
      }

      if (this.offsetY > this.pixelHeight - this.bufferHeight) {
         this.offsetY = this.pixelHeight - this.bufferHeight;
      }

      int startCol = this.offsetX >> 4;
      int startRow = this.offsetY >> 4;
      int endCol = this.offsetX + this.bufferWidth >> 4;
      int endRow = this.offsetY + this.bufferHeight >> 4;
      if (startCol != this.firstCol || endCol != this.lastCol) {
         if (endCol > this.lastCol) {
            this.redrawRegion(this.lastCol + 1, startRow, endCol, endRow);
         } else if (startCol < this.firstCol) {
            this.redrawRegion(startCol, startRow, this.firstCol - 1, endRow);
         }

         this.firstCol = startCol;
         this.lastCol = endCol;
      }

      if (startRow != this.firstRow || endRow != this.lastRow) {
         if (endRow > this.lastRow) {
            this.redrawRegion(startCol, this.lastRow + 1, endCol, endRow);
         } else if (startRow < this.firstRow) {
            this.redrawRegion(startCol, startRow, endCol, this.firstRow - 1);
         }

         this.firstRow = startRow;
         this.lastRow = endRow;
      }

      int width = this.buffer.getWidth();
      int height = this.buffer.getHeight();
      // Buffer positions are map positions modulo the buffer size, matching redrawRegion. Example:
      // width 192, offsetX 100, bufferWidth 176 gives srcX 100 and endX 84, so 92 px are copied
      // from x 100 and 84 px from x 0, placed at screen x 92.
      int srcX = this.offsetX % width;
      int srcY = this.offsetY % height;
      int endX = (this.offsetX + this.bufferWidth) % width;
      int endY = (this.offsetY + this.bufferHeight) % height;
      boolean colsFit = srcX <= endX;
      boolean rowsFit = srcY <= endY;
      // the buffer wraps around, so the view is drawn in up to four pieces
      if (colsFit && rowsFit) {
         this.blitBufferRegion(g, srcX, srcY, this.bufferWidth, this.bufferHeight, 0, 0);
      } else if (rowsFit) {
         int firstWidth = width - srcX;
         this.blitBufferRegion(g, srcX, srcY, firstWidth, this.bufferHeight, 0, 0);
         this.blitBufferRegion(g, 0, srcY, endX, this.bufferHeight, firstWidth, 0);
      } else if (colsFit) {
         int firstHeight = height - srcY;
         this.blitBufferRegion(g, srcX, srcY, this.bufferWidth, firstHeight, 0, 0);
         this.blitBufferRegion(g, srcX, 0, this.bufferWidth, endY, 0, firstHeight);
      } else {
         int firstWidth = width - srcX;
         int firstHeight = height - srcY;
         this.blitBufferRegion(g, srcX, srcY, firstWidth, firstHeight, 0, 0);
         this.blitBufferRegion(g, 0, srcY, endX, firstHeight, firstWidth, 0);
         this.blitBufferRegion(g, srcX, 0, firstWidth, endY, 0, firstHeight);
         this.blitBufferRegion(g, 0, 0, endX, endY, firstWidth, firstHeight);
      }

   }

   /**
    * Clipping to the destination rectangle and offsetting the whole buffer by the source position
    * copies just that region.
    */
   private void blitBufferRegion(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
      g.setClip(destX, destY, width, height);
      g.drawImage(this.buffer, destX - srcX, destY - srcY, 0);
   }

   /**
    * Nothing moves in mode 17. For the current direction's axis, once the player passes the
    * margin, the offset moves a quarter of the gap per call. Example: margin 40, player y 200,
    * offsetY 100 in direction 1 gives offsetY += 60>>2 = 15.
    */
   public final void followHero() {
      if (RpgCanvas.instance.mode != 17) {
         switch(RpgCanvas.player.direction) {
         case 0:
            if (this.offsetY > RpgCanvas.player.y - (RpgCanvas.instance.screenHeight - this.margin)) {
               this.offsetY -= this.offsetY - (RpgCanvas.player.y - (RpgCanvas.instance.screenHeight - this.margin)) >> 2;
            }
         default:
            break;
         case 1:
            if (this.offsetY < RpgCanvas.player.y - this.margin) {
               this.offsetY += RpgCanvas.player.y - this.margin - this.offsetY >> 2;
            }
            break;
         case 2:
            if (this.offsetX > RpgCanvas.player.x - (RpgCanvas.instance.screenWidth - this.margin)) {
               this.offsetX -= this.offsetX - (RpgCanvas.player.x - (RpgCanvas.instance.screenWidth - this.margin)) >> 2;
            }
            break;
         case 3:
            if (this.offsetX < RpgCanvas.player.x - this.margin) {
               this.offsetX += RpgCanvas.player.x - this.margin - this.offsetX >> 2;
            }
         }

      }
   }

   /**
    * Sets the tracked bounds that render compares against, then repaints the whole visible area.
    */
   private void refreshBuffer() {
      if (this.offsetX < 0) {
         this.offsetX = 0;
      }

      if (this.offsetY < 0) {
         this.offsetY = 0;
      }

      if (this.offsetX > this.pixelWidth - this.bufferWidth) {
         this.offsetX = this.pixelWidth - this.bufferWidth;
      }

      if (this.offsetY > this.pixelHeight - this.bufferHeight) {
         this.offsetY = this.pixelHeight - this.bufferHeight;
      }

      this.firstCol = this.offsetX >> 4;
      this.firstRow = this.offsetY >> 4;
      this.lastCol = this.offsetX + this.bufferWidth >> 4;
      this.lastRow = this.offsetY + this.bufferHeight >> 4;
      this.redrawRegion(this.firstCol, this.firstRow, this.lastCol, this.lastRow);
   }

   /**
    * Each tile lands at (col mod bufferCols, row mod bufferRows) in the buffer. Only the low-byte
    * layer is painted here; layer 1 is drawn by drawTiles.
    */
   private void redrawRegion(int startCol, int startRow, int endCol, int endRow) {
      if (startCol < 0) {
         startCol = 0;
      }

      if (startRow < 0) {
         startRow = 0;
      }

      int bufferCols = this.buffer.getWidth() >> 4;
      int bufferRows = this.buffer.getHeight() >> 4;

      for(int row = startRow; row <= endRow && row < this.rowCount; ++row) {
         for(int col = startCol; col <= endCol && col < this.colCount; ++col) {
            int tile;
            if ((tile = this.tiles[row][col]) != 0) {
               int transform = (tile & 0xf000000) >> 24;
               int tileIndex;
               if ((tileIndex = (tile & 0xff) - 1) > -1) {
                  int bufferX = col % bufferCols << 4;
                  int bufferY = row % bufferRows << 4;
                  Collision.drawRegion(this.bufferGraphics, this.tileset, bufferX, bufferY, tileIndex << 4, 0, this.tileSize, this.tileSize, transform);
               }
            }
         }
      }

   }
}
