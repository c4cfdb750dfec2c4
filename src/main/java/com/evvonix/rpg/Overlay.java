/*
 * Draws an animated sprite at a map position, shifted by the map offset and raised by yOffset
 * pixels. Each update advances frame row 0.
 */
package com.evvonix.rpg;

import javax.microedition.lcdui.Graphics;

import com.evvonix.action.SpriteAnimation;

import unnamed.RpgCanvas;
import unnamed.Sprite;

public final class Overlay extends Sprite {
    public SpriteAnimation sprite;

    public int yOffset;

    public Overlay(String path, int offset) {
        this.sprite = new SpriteAnimation(path);
        this.yOffset = offset;
    }

    public final void draw(Graphics g) {
        int screenX = this.x - RpgCanvas.map.offsetX;
        // A positive yOffset moves the image up the screen.
        int screenY = this.y - RpgCanvas.map.offsetY - this.yOffset;
        this.sprite.paintFrame(0, g, screenX, screenY);
    }

    public final void update() {
        this.sprite.updateFrame(0, -1);
    }
}
