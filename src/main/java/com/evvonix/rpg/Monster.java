/*
 * Holds the monster type tables, read from a bundled binary resource into parallel static arrays
 * indexed by type, along with each monster's behaviour on the map. A monster wanders in random
 * straight runs until the player enters its aggro box. It then either idles in state 4, or asks
 * RpgCanvas.worker for a path and follows it, asking again whenever the player changes tile.
 * Touching the player in any state starts a fight with its type.
 */
package com.evvonix.rpg;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import com.evvonix.action.SpriteAnimation;

import unnamed.Collision;
import unnamed.MovingEntity;
import unnamed.RpgCanvas;

public final class Monster extends MovingEntity {
    public static byte[] saveData;
    public static String[] names;
    public static String[] sprites;
    public static byte[] behaviors;
    public static byte[] groups;
    public static short[] attackPower;
    public static short[] defense;
    public static byte[] scaleShift;
    public static byte[] aggroRange;
    public static short[] hp;
    public static short[] moveRange;

    public SpriteAnimation sprite;

    private boolean pathRequestPending;

    private Monster() {
    }

    public static Monster create(int t, int x, int y) {
        if (t > -1 && t < names.length) {
            Monster _monster;
            (_monster = new Monster()).type = t;
            // Tile coordinates become the pixel centre of a 16-pixel tile, so tile (3, 5) gives
            // (56, 88).
            _monster.x = (x << 4) + 8;
            _monster.y = (y << 4) + 8;

            _monster.setState((byte) 0);
            // stepsPerTile times speed stays 16 for scaleShift 0 to 4, so crossing a tile takes a
            // whole number of moves. For example, shift 2 gives 4 moves of 4 pixels.
            _monster.stepsPerTile = 16 >> scaleShift[t];
            _monster.speed = powerOfTwo(scaleShift[t]);
            return _monster;
        } else {
            return null;
        }
    }

    public static void saveData() {
        Collision.accessRecord(false, Monster.saveData, "monster");
    }

    public static void loadData() {
        byte[] _data;
        // If a record exists, it replaces saveData outright whatever its length. Otherwise the
        // array sized by loadTables stays.
        if ((_data = Collision.accessRecord(true, null, "monster")) != null) {
            saveData = _data;
        }
    }

    /**
     * Expects p of 0 or more. For example, p = 3 recurses down to 1 << 3 = 8.
     */
    private static int powerOfTwo(int p) {
        if (p == 0) {
            return 1;
        }

        return powerOfTwo(p - 1) << 1;
    }

    public static Monster spawn(String t, int x, int y) {
        return create(indexOf(t), x, y);
    }

    public static void loadTables() {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/monster/monster.bin"));
            byte count;
            Monster.saveData = new byte[count = in.readByte()];

            Monster.names = new String[count];
            Monster.sprites = new String[count];
            Monster.behaviors = new byte[count];
            Monster.groups = new byte[count];
            Monster.attackPower = new short[count];
            Monster.defense = new short[count];
            Monster.scaleShift = new byte[count];
            Monster.aggroRange = new byte[count];
            Monster.hp = new short[count];
            Monster.moveRange = new short[count];

            for (int i = 0; i < count; i++) {
                Monster.names[i] = Collision.readString(in);
                Monster.sprites[i] = Collision.readString(in);
                Monster.behaviors[i] = in.readByte();
                Monster.groups[i] = in.readByte();
                Monster.hp[i] = in.readShort();
                Monster.attackPower[i] = in.readShort();
                Monster.defense[i] = in.readShort();
                Monster.scaleShift[i] = in.readByte();
                Monster.aggroRange[i] = in.readByte();
                Monster.moveRange[i] = in.readShort();
            }

            in.close();
        } catch (Exception _ex) {
        }
    }

    public final void draw(Graphics g) {
        if (this.sprite != null) {
            this.sprite.paintFrame(this.direction, g, this.x - RpgCanvas.map.offsetX, this.y - RpgCanvas.map.offsetY);
        }
    }

    public final void update() {
        // State 0 wanders, state 1 follows a found path and state 2 issues one path request. Any
        // other value, such as 4, does nothing here.
        switch (state) {
            // wandering
            case 0:
                this.hitbox = this.sprite.getFrame(this.direction);

                if (this.moveQueue != null && this.moveProgress < this.moveQueue.length) {
                    this.direction = this.moveQueue[this.moveProgress++];
                    this.sprite.updateFrame(this.direction, -1);

                    if (!this.step(true)) {
                        this.planWander();
                    }
                } else {
                    this.planWander();
                }

                // Behaviour 1 never reacts to the player, and behaviour 0 goes to idle state 4.
                // Any other behaviour clears the queue and enters state 1, whose null moveQueue
                // then leads straight to a path request.
                if (Monster.behaviors[this.type] != 1 && this.inRange()) {
                    if (Monster.behaviors[this.type] == 0) {
                        this.setState((byte) 4);
                    } else {
                        this.setState((byte) 1);
                        this.moveQueue = null;
                    }
                }

                break;
            case 1:
                // if player is out of aggro range
                if (!this.inRange()) {
                    this.setState((byte) 0);
                    return;
                }

                // The current path stays in use only while the player is still on the goal tile
                // recorded by setState(2). Otherwise a new request is made.
                if (this.moveQueue != null && this.goalX == RpgCanvas.player.getTileX() && this.goalY == RpgCanvas.player.getTileY()) {
                    if (this.moveProgress >= this.moveQueue.length) {
                        this.planMoves();
                    } else {
                        this.direction = this.moveQueue[this.moveProgress++];
                        this.sprite.updateFrame(this.direction, -1);
                        this.step(true);
                    }
                } else {
                    this.setState((byte) 2);
                }
                break;
            case 2:
                // The flag sends the request to the worker once. The monster then waits in state 2
                // until onPathFound returns it to state 1.
                if (this.pathRequestPending) {
                    RpgCanvas.worker.enqueue(this);
                }
                this.pathRequestPending = false;
                break;
            default:
                break;
        }

        // Checked after the state step in every state, so a colliding monster leaves the sprite
        // list and starts its fight in the same frame.
        if (this.collidesWith(RpgCanvas.player)) {
            RpgCanvas.sprites.removeElement(this);
            RpgCanvas.instance.spawnFight(this.type, 0);
        }
    }

    private final void setState(byte st) {
        switch (st) {
            case 0:
                if (this.sprite == null) {
                    this.sprite = new SpriteAnimation(new StringBuffer().append("/monster/").append(Monster.sprites[this.type]).toString());
                }
                this.waypoints = null;
                this.moveQueue = null;
                this.moveProgress = 0;
                break;
            case 2:
                // Records the player's tile as the goal and the monster's own tile as the start
                // for the path request.
                this.pathRequestPending = true;
                this.goalX = RpgCanvas.player.getTileX();
                this.goalY = RpgCanvas.player.getTileY();
                this.startX = this.getTileX();
                this.startY = this.getTileY();
                break;
            default:
                break;
        }

        this.state = st;
    }

    /**
     * Restarts the walk from waypoint 1, builds the move queue and resumes chasing in state 1.
     */
    public final void onPathFound() {
        this.waypointIndex = 1;
        this.planMoves();
        this.setState((byte) 1);
    }

    public static final int indexOf(String name) {
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) {
                return i;
            }
        }
        return -1;
    }

    private final void planWander() {
        // On a miss nothing changes, so with an empty or used-up queue the roll repeats on the
        // next update.
        if (Collision.randomInt(1, 100) < 30) {
            // create path
            int start = Collision.randomInt(2, 4);
            int dir = Collision.randomInt(0, 3);
            // Uses randomInt(2, 4) for the run length and randomInt(0, 3) for one direction. Every
            // waypoint gets that direction, so the walk is a straight line.
            this.waypoints = new int[start];
            for (int i = 0; i < start; i++) {
                this.waypoints[i] = dir;
            }
            this.expandPath();
            return;
        }
    }

    private final void expandPath() {
        // Repeats each waypoint stepsPerTile times, and one entry is used per update. For example,
        // 3 waypoints at 4 steps per tile give 12 entries.
        this.moveQueue = new int[this.waypoints.length * this.stepsPerTile];
        int _mp = 0;

        for (int i = 0; i < this.waypoints.length; i++) {
            for (int z = 0; z < this.stepsPerTile; z++) {
                this.moveQueue[_mp++] = this.waypoints[i];
            }
        }

        this.moveProgress = 0;
    }

    private final boolean inRange() {
        // if player is out of aggro range
        int _dx = Math.abs(this.x - RpgCanvas.player.x);
        int _dy = Math.abs(this.y - RpgCanvas.player.y);

        // The aggro area is a square, not a circle: each axis distance must be within aggroRange
        // tiles of 16 pixels. For example, range 5 allows up to 80 pixels on each axis.
        if (_dx > (Monster.aggroRange[this.type] << 4) || _dy > (Monster.aggroRange[this.type] << 4)) {
            return false;
        }
        return true;
    }

    public final void remove() {
        RpgCanvas.sprites.removeElement(this);
        RpgCanvas.drawIndex--;
    }

    public final void dispose() {
        this.remove();
        // Also drops the sprite's image from the shared cache by its path. The sprite exists once
        // the monster has passed through state 0.
        SpriteAnimation.imageCache.remove(this.sprite.path);
    }
}
