package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteFrame {

    public com.evvonix.action.SpriteAnimation sheet;
    public int rectIndex;
    public int offsetX;
    public int offsetY;
    public int transform;

    public SpriteFrame() {
    }

// Blits this frame's cel onto the canvas, decoding the packed frame
// rectangle (x, y, width, height) from the animation's frame table.
    public final void draw(Graphics g, int x, int y) {
        // Each frameRects entry packs four 16-bit fields: x in the top bits, then y, width and
        // height. The short casts sign-extend, so fields above 0x7fff become negative. For
        // example, 0x0010002000080000C is read as x 16, y 32, width 8, height 12.
        short frameX = (short) ((sheet.frameRects[rectIndex] & ~0xffffffffffffL) >> 48);
        short frameY = (short) ((sheet.frameRects[rectIndex] & 0xffff00000000L) >> 32);
        short frameW = (short) ((sheet.frameRects[rectIndex] & 0xffff0000L) >> 16);
        short frameH = (short) ((sheet.frameRects[rectIndex] & 0xffffL) >> 0);
        Collision.drawRegion(g, sheet.image, x + offsetX, y + offsetY, frameX, frameY, frameW, frameH, transform);
    }
}
