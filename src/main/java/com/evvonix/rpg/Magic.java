/*
 * Loads the spell table from a bundled binary resource into parallel static arrays indexed by
 * spell id. It then offers name lookup, a one-line description and lazily loaded icons. load must
 * run before the other methods, because they all index these arrays.
 */
package com.evvonix.rpg;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import unnamed.Collision;

public final class Magic {
    public static String[] names;
    public static byte[] iconIds;
    public static byte[] categories;
    public static byte[] levels;
    public static byte[] attackModes;
    public static String[] costItems;
    public static short[] costAmounts;
    public static String[] altCostItems;
    public static short[] altCostAmounts;
    public static short[] attackPower;
    public static byte[] powerIsPercent;

    public static Image[] icons;

    public static void load() {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/magic/magic.bin"));
            // The count is a signed byte, so the format holds at most 127 spells. icons gets one
            // null slot per spell, and getIcon fills these slots later.
            byte count;
            Magic.icons = new Image[count = in.readByte()];

            Magic.names = new String[count];
            Magic.iconIds = new byte[count];
            Magic.categories = new byte[count];
            Magic.levels = new byte[count];
            Magic.attackModes = new byte[count];
            Magic.costItems = new String[count];
            Magic.costAmounts = new short[count];
            Magic.altCostItems = new String[count];
            Magic.altCostAmounts = new short[count];
            Magic.attackPower = new short[count];
            Magic.powerIsPercent = new byte[count];

            for (int i = 0; i < count; i++) {
                Magic.names[i] = Collision.readString(in);
                Magic.iconIds[i] = in.readByte();
                Magic.categories[i] = in.readByte();
                Magic.levels[i] = in.readByte();
                Magic.attackModes[i] = in.readByte();
                Magic.costItems[i] = Collision.readString(in);
                Magic.costAmounts[i] = in.readShort();
                Magic.altCostItems[i] = Collision.readString(in);
                Magic.altCostAmounts[i] = in.readShort();
                Magic.attackPower[i] = in.readShort();
                Magic.powerIsPercent[i] = in.readByte();
            }

            in.close();
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    public static final int indexOf(String t) {
        for (int i = 0; i < Magic.names.length; i++) {
            // Calls equals on t, so t must be non-null. Returns the first matching index or -1.
            if (t.equals(Magic.names[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Joins the attack mode, the attack power with its unit, and up to two costs into one string
     * for spell n.
     */
    public static String describe(int n) {
        StringBuffer _sb = new StringBuffer();

        _sb.append("攻击模式:");
        // Mode 0 selects the single-target label, and any other value selects the group label.
        _sb.append(Magic.attackModes[n] == 0 ? "单体攻击" : "群体攻击");
        _sb.append("，攻击力:");
        _sb.append(Magic.attackPower[n]);
        // A powerIsPercent of 0 appends the percent suffix, and any other value appends the point
        // suffix.
        _sb.append((Magic.powerIsPercent[n]) == 0 ? "%," : "点,");
        _sb.append("消耗:");

        // A cost whose item equals the none marker is left out. Both costs are appended back to
        // back with no separator, and if both are absent the text ends at the cost label.
        if (!Magic.costItems[n].equals("无")) {
            _sb.append(Magic.costItems[n]);
            _sb.append(' ');
            _sb.append(Magic.costAmounts[n]);
            _sb.append("点");
        }

        if (!Magic.altCostItems[n].equals("无")) {
            _sb.append(Magic.altCostItems[n]);
            _sb.append(' ');
            _sb.append(Magic.altCostAmounts[n]);
            _sb.append("点");
        }

        return _sb.toString();
    }

    public static Image getIcon(int i) {
        // Loads each icon on its first request from /magic/ plus its icon id, then keeps it in
        // icons for later calls.
        if (Magic.icons[i] == null) {
            Magic.icons[i] = Collision.loadImage(new StringBuffer().append("/magic/").append(Magic.iconIds[i]).toString());
        }

        return Magic.icons[i];
    }
}
