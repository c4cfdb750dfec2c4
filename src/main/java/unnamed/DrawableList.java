/*
 * Groups sprite frames that share one anchor point and draws them in array order, so later frames
 * paint over earlier ones.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DrawableList {

    public SpriteFrame items[];
    public long hitbox;
    public int duration;

    public DrawableList() {
    }

    public final void draw(Graphics g, int x, int y) {
        for (int i = 0; i < items.length; i++) {
            items[i].draw(g, x, y);
        }

    }
}
