/*
 * Static helpers for a MIDP game that persist bytes in record stores, load and draw images and
 * text, wrap text to a pixel width, test rectangle overlap, pick random numbers and compare the
 * player's tile position. The methods share no state apart from one Random instance. The tile
 * check reads the player held by RpgCanvas.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 公共工具：数据读取、存档、图片、文字和碰撞
 */
public final class Collision {
    private static Random random = new Random();

    public static String readString(DataInputStream dis) throws IOException {
        return dis.readUTF();
    }

    /**
     * 读(read 为 true)或写记录仓库 name 的唯一一条记录
     */
    public static byte[] accessRecord(boolean read, byte[] data, String name) {
        RecordStore rs = null;
        try {
            // The store is created only when writing, so reading a store that does not exist
            // throws and yields null instead of creating an empty store.
            rs = RecordStore.openRecordStore(name, !read);
            if (read) {
                // Record IDs start at 1, so record 1 is the single saved record; an empty store
                // reads as null.
                return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            }
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            // Any failure on read or write returns null, while a successful write returns the same
            // data array.
            return null;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return data;
    }

    public static Image loadImage(String path) {
        if (path.indexOf('.') == -1) {
            path = path + ".png";
        }
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("no image " + path);
            // A failed load returns a blank 16x16 image, so callers never receive null.
            return Image.createImage(16, 16);
        }
    }

    public static void drawRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int transform) {
        if (img != null) {
            g.drawRegion(img, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(0xffffff);
        g.drawString(text, x, y, anchor);
    }

    /**
     * 把文字按宽度分行
     */
    public static String[] wrapText(Font font, String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (font.substringWidth(text, start, i + 1 - start) > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        // The remainder is always added, so empty text gives one empty line.
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Comparisons are strict, so rectangles that only touch do not intersect: a at x 0 with
        // width 10 and b at x 10 give false.
        return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
    }

    public static int randomInt(int min, int max) {
        // Math.abs folds a negative remainder back into 0..max-min, so min 3 and max 5 yield 3, 4
        // or 5.
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    /**
     * 主角是否站在格子 (x, y) 上
     */
    public static int check(int x, int y) {
        return RpgCanvas.player.getTileX() == x && RpgCanvas.player.getTileY() == y ? 1 : 0;
    }
}
