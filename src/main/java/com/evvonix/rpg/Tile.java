/*
 * Places static map cell images as sprites in RpgCanvas.sprites, loading each cell image once into
 * a shared cache keyed by cell index. Tiles are drawn with a transform, and any that lie fully
 * off-screen are skipped.
 */
package com.evvonix.rpg;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Collision;
import unnamed.RpgCanvas;
import unnamed.Sprite;

public final class Tile extends Sprite {
    public static Hashtable imageCache = new Hashtable();

    public int width;
    public int height;

    public int screenX, screenY;

    public int transform;

    public Integer imageKey;

    public static void add(int cellIndex, int gridX, int gridY, int transform) {
        Integer key = new Integer(cellIndex);
        Image img;

        if (!Tile.imageCache.containsKey(key)) {
            Tile.imageCache.put(key, img = Collision.loadImage(new StringBuffer().append("/map/cell/").append(cellIndex).toString()));
        } else {
            img = (Image) Tile.imageCache.get(key);
        }

        Tile tile;
        (tile = new Tile(key, gridX, gridY + img.getHeight(), transform)).width = img.getWidth();
        tile.height = img.getHeight();
        RpgCanvas.sprites.addElement(tile);
    }

    private Tile(Integer key, int x, int y, int transform) {
        this.x = x;
        this.y = y;
        this.transform = transform;
        this.imageKey = key;
    }

    public final void draw(Graphics g) {
        Image img;

        if ((img = (Image) Tile.imageCache.get(this.imageKey)) == null) {
            return;
        }
        this.screenX = this.x - RpgCanvas.map.offsetX;
        // Subtracting the height again puts the top at gridY minus offsetY, for example 80 - 48 =
        // 32 before the offset.
        this.screenY = this.y - RpgCanvas.map.offsetY - this.height;

        // Only tiles wholly outside the screen are culled, so partly visible tiles are still
        // drawn.
        if (this.screenX + this.width <= 0 || this.screenY + this.height <= 0
                || this.screenX >= RpgCanvas.instance.screenWidth || this.screenY >= RpgCanvas.instance.screenHeight) {
            return;
        }

        Collision.drawRegion(g, img, this.screenX, this.screenY, 0, 0, this.width, this.height, this.transform);

    }

    public final void update() {
    }
}
