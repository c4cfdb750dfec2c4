package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteFrame {

    public com.evvonix.action.SpriteAnimation sheet;
    public int frameIndex;
    public int offsetX;
    public int offsetY;
    public int alpha;

    public SpriteFrame() {
    }

// Blits this frame's cel onto the canvas, decoding the packed frame
// rectangle (x, y, width, height) from the animation's frame table.
    public final void draw(Graphics g, int x, int y) {
        short frameX = (short) (int) ((sheet.frameKeys[frameIndex] & ~0xffffffffffffL) >> 48);
        short frameY = (short) (int) ((sheet.frameKeys[frameIndex] & 0xffff00000000L) >> 32);
        short frameW = (short) (int) ((sheet.frameKeys[frameIndex] & 0xffff0000L) >> 16);
        short frameH = (short) (int) ((sheet.frameKeys[frameIndex] & 0xffffL) >> 0);
        Collision.drawRegion(g, sheet.image, x + offsetX, y + offsetY, frameX, frameY, frameW, frameH, alpha);
    }
}
