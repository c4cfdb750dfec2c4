/*
 * Base for positioned objects in pixels; getTileX and getTileY shift right by 4 (x = 37 gives tile
 * 2), and advanceTick cycles tick through 0 to 20.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

    public int x;
    public int y;
    public int type;
    private int tick;  //精灵更新计时器

    public Sprite() {
    }

    public abstract void update();

    public abstract void draw(Graphics graphics);

    public final void advanceTick() {
        int t = tick++;
        if (t >= 20) {
            tick = 0;
        }
    }

    public final int getTileX() {
        return x >> 4;
    }

    public final int getTileY() {
        return y >> 4;
    }
}
