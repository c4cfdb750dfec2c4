/*
 * Holds the NPC table, read from a bundled binary resource into parallel static arrays indexed by
 * type. It also drives NPC instances that animate on the map and load their script when the player
 * overlaps them while facing direction 0. saveData keeps one byte per type in the record named
 * npc. loadTables must run before loadData, since loadData fills the array that loadTables sizes.
 */
package com.evvonix.rpg;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.evvonix.action.SpriteAnimation;

import unnamed.Collision;
import unnamed.MovingEntity;
import unnamed.RpgCanvas;

public final class Npc extends MovingEntity {
    public static byte[] saveData;
    public static String[] ids;
    public static String[] sprites;
    public static String[] portraits;
    public static String[] scripts;
    public int index;
    public SpriteAnimation sprite;
    public boolean scriptTriggered = false;

    private Npc() {
    }

    private static void initSaveData() {
        saveData = new byte[ids.length];
    }

    public static void saveData() {
        Collision.accessRecord(false, saveData, "npc");
    }

    /**
     * Copies only as many saved bytes as saveData holds and ignores any surplus. With no record, a
     * fresh zeroed array of one byte per id is made.
     */
    public static void loadData() {
        byte[] loaded;
        if ((loaded = Collision.accessRecord(true, saveData, "npc")) != null) {
            for (int _i = 0; _i < loaded.length; _i++) {
                if (_i >= saveData.length) {
                    break;
                }
                saveData[_i] = loaded[_i];
            }
        } else {
            initSaveData();
        }
    }

    public static void loadTables() {
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/npc/npc.bin"));
        try {
            byte count;
            saveData = new byte[count = in.readByte()];

            ids = new String[count];
            sprites = new String[count];
            portraits = new String[count];
            scripts = new String[count];

            for (int i = 0; i < count; i++) {
                ids[i] = Collision.readString(in);
                sprites[i] = Collision.readString(in);
                portraits[i] = Collision.readString(in);
                scripts[i] = Collision.readString(in);
            }

            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * The facing direction is also stored in state, which draw and update use as the animation
     * row. Positions are tile centres, so tile (2, 0) gives (40, 8).
     */
    private static Npc create(int type, int x, int y, int direction) {
        if (type > -1 && type < Npc.ids.length) {
            Npc _npc;
            (_npc = new Npc()).type = type;
            _npc.direction = direction;
            _npc.state = direction;
            _npc.x = (x << 4) + 8;
            _npc.y = (y << 4) + 8;

            _npc.sprite = new SpriteAnimation(new StringBuffer().append("/npc/").append(Npc.sprites[type]).toString());
            return _npc;
        } else {
            return null;
        }
    }

    public static Npc spawn(String t, int x, int y, int d) {
        return Npc.create(Npc.indexOf(t), x, y, d);
    }

    public static final int indexOf(String t) {
        for (int i = 0; i < Npc.ids.length; i++) {
            if (t.equals(Npc.ids[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An unknown id falls back to the hero portrait. This method keeps no cache of its own and
     * calls loadImage on every request.
     */
    public final static Image getPortrait(String t) {
        int _i;
        if ((_i = Npc.indexOf(t)) == -1) {
            return Collision.loadImage("/npc/hero.png");
        }

        return Collision.loadImage(new StringBuffer().append("/npc/").append(Npc.portraits[_i]).toString());
    }

    public final void draw(Graphics g) {
        int sx = this.x - RpgCanvas.map.offsetX;
        int sy = this.y - RpgCanvas.map.offsetY;
        this.sprite.paintFrame(this.state, g, sx, sy);
    }

    public final void update() {
        this.sprite.updateFrame(this.state, 1);
        // The hitbox always comes from frame row 0, whatever the facing.
        this.hitbox = this.sprite.getFrame(0);

        // scriptTriggered makes the script load only once per contact. Leaving the NPC or turning
        // away from direction 0 clears the flag, so the next contact runs the script again.
        if (RpgCanvas.player.direction == 0 && this.collidesWith(RpgCanvas.player)) {
            if (!this.scriptTriggered) {
                RpgCanvas.instance.scriptRunner.loadScript(new StringBuffer().append("/npc/").append(Npc.scripts[this.type]).toString());
                this.scriptTriggered = true;
            }
        } else {
            this.scriptTriggered = false;
        }
    }

    public final void remove() {
        RpgCanvas.sprites.removeElement(this);
        RpgCanvas.drawIndex--;
        // Also drops the sprite image from the shared cache and steps drawIndex back along with
        // the removal.
        SpriteAnimation.imageCache.remove(this.sprite.path);
    }
}
