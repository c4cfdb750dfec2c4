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
        Integer _i = new Integer(cellIndex);
        Image _img;

        if (!Tile.imageCache.containsKey(_i)) {
            Tile.imageCache.put(_i, _img = Collision.loadImage(new StringBuffer().append("/map/cell/").append(cellIndex).toString()));
        } else {
            _img = (Image) Tile.imageCache.get(_i);
        }

        Tile _t;
        (_t = new Tile(_i, gridX, (gridY) + _img.getHeight(), transform)).width = _img.getWidth();
        _t.height = _img.getHeight();
        RpgCanvas.sprites.addElement(_t);
    }

    private Tile(Integer ik, int x, int y, int transform) {
        this.x = x;
        this.y = y;
        this.transform = transform;
        this.imageKey = ik;
    }

    public final void draw(Graphics g) {
        Image _img;

        if ((_img = (Image) Tile.imageCache.get(this.imageKey)) == null) {
            return;
        }
        this.screenX = this.x - RpgCanvas.map.offsetX;
        this.screenY = this.y - RpgCanvas.map.offsetY - this.height;

        if (this.screenX + this.width <= 0 || this.screenY + this.height <= 0
                || this.screenX >= RpgCanvas.instance.screenWidth || this.screenY >= RpgCanvas.instance.screenHeight) {
            return;
        }

        Collision.drawRegion(g, _img, this.screenX, this.screenY, 0, 0, this.width, this.height, this.transform);

    }

    public final void update() {
    }
}
