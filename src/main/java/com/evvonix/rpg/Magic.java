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
            DataInputStream _addr = new DataInputStream("".getClass().getResourceAsStream("/magic/magic.bin"));
            byte _p;
            Magic.icons = new Image[_p = _addr.readByte()];

            Magic.names = new String[_p];
            Magic.iconIds = new byte[_p];
            Magic.categories = new byte[_p];
            Magic.levels = new byte[_p];
            Magic.attackModes = new byte[_p];
            Magic.costItems = new String[_p];
            Magic.costAmounts = new short[_p];
            Magic.altCostItems = new String[_p];
            Magic.altCostAmounts = new short[_p];
            Magic.attackPower = new short[_p];
            Magic.powerIsPercent = new byte[_p];

            for (int i = 0; i < _p; i++) {
                Magic.names[i] = Collision.readString(_addr);
                Magic.iconIds[i] = _addr.readByte();
                Magic.categories[i] = _addr.readByte();
                Magic.levels[i] = _addr.readByte();
                Magic.attackModes[i] = _addr.readByte();
                Magic.costItems[i] = Collision.readString(_addr);
                Magic.costAmounts[i] = _addr.readShort();
                Magic.altCostItems[i] = Collision.readString(_addr);
                Magic.altCostAmounts[i] = _addr.readShort();
                Magic.attackPower[i] = _addr.readShort();
                Magic.powerIsPercent[i] = _addr.readByte();
            }

            _addr.close();
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    public static final int indexOf(String t) {
        for (int i = 0; i < Magic.names.length; i++) {
            if (t.equals(Magic.names[i])) {
                return i;
            }
        }
        return -1;
    }

    public static String describe(int n) {
        StringBuffer _sb = new StringBuffer();

        _sb.append("攻击模式:");
        _sb.append(Magic.attackModes[n] == 0 ? "单体攻击" : "群体攻击");
        _sb.append("，攻击力:");
        _sb.append(Magic.attackPower[n]);
        _sb.append((Magic.powerIsPercent[n]) == 0 ? "%," : "点,");
        _sb.append("消耗:");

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
        if (Magic.icons[i] == null) {
            Magic.icons[i] = Collision.loadImage(new StringBuffer().append("/magic/").append(Magic.iconIds[i]).toString());
        }

        return Magic.icons[i];
    }
}
