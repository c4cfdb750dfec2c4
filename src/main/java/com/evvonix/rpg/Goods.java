/*
 * Loads the item table from a bundled binary resource into Goods.items, then serves name lookup,
 * cached icons and effect text. load must run first, because indexOf, getImage and describeEffects
 * all index Goods.items. Each record holds a name, an icon id, a type, a value and 23 short
 * attributes.
 */
package com.evvonix.rpg;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.Collision;

public final class Goods {
    /**
     * Keyed by item index as an Integer, not by imageId, so two items that share an icon id each
     * load it separately.
     */
    public static Hashtable imageCache = new Hashtable();

    // first item index of each type; type 0 is a quest item
    public static int[] firstIndexByType = {-1, -1, -1};
    public String name;
    public int type;
    public int value;

    // item icon id
    public int imageId;

    // attributes
    public short[] attributes;

    // attribute names
    public static String[] attributeNames = {
            "生命", "生命上限", "魔法", "魔法上限",
            "力量", "体力", "体力上限", "敏捷",
            "幸运", "价格", "价格", "等级", "攻击力", "防御力"
    };
    public static Goods[] items;

    public Goods() {
        this.attributes = new short[23];
    }

    public static void load() {
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/goods/goods.bin"));
        try {
            short count;
            Goods.items = new Goods[count = in.readShort()];

            for (int i = 0; i < count; i++) {
                Goods _m;
                (_m = new Goods()).name = Collision.readString(in);
                _m.imageId = in.readShort();
                _m.type = in.readShort();
                _m.value = in.readShort();

                // The type must be 0, 1 or 2 to fit firstIndexByType. Only the first record of
                // each type is stored, so -1 after loading means no item has that type.
                if (Goods.firstIndexByType[_m.type] == -1) {
                    Goods.firstIndexByType[_m.type] = i;
                }

                // Every record has 23 shorts: value and unit pairs for effects 0-8 fill slots
                // 0-17, then effects 9-13 take one slot each in 18-22.
                for (int z = 0; z < 23; z++) {
                    _m.attributes[z] = in.readShort();
                }
                Goods.items[i] = _m;
            }

            in.close();
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    /**
     * Linear search that returns the first item whose name equals t, or -1. Every slot of items
     * must be non-null.
     */
    public static int indexOf(String t) {
        for (int i = 0; i < Goods.items.length; i++) {
            if (Goods.items[i].name.equals(t)) {
                return i;
            }
        }
        return -1;
    }

    public static Image getImage(int i) {
        Integer _i = new Integer(i);
        if (Goods.imageCache.containsKey(_i)) {
            return (Image) (Goods.imageCache.get(_i));
        } else {
            Image _img = Collision.loadImage(new StringBuffer().append("/goods/").append(Goods.items[i].imageId).toString());
            Goods.imageCache.put(_i, _img);
            return _img;
        }
    }

    /**
     * Builds one line for each effect id in effects whose value on item i is positive, kept in the
     * order given. Zero or negative values are skipped, so the array can be empty.
     */
    public static String[] describeEffects(int i, int[] effects) {
        Goods _g = Goods.items[i];
        Vector _v = new Vector();
        StringBuffer _sb = new StringBuffer();

        if (_g.type != 0) {
            int _t;

            for (int _i = 0; _i < effects.length; _i++) {
                if ((_t = effects[_i]) < 9) {
                    // attributes 0-8: a value followed by a unit flag
                    if (_g.attributes[effects[_i] << 1] > 0) {
                        _sb.append(Goods.attributeNames[effects[_i]]);
                        _sb.append(':');
                        _sb.append(_g.attributes[effects[_i] << 1]);

                        // unit: points or percent
                        if (_g.attributes[(effects[_i] << 1) + 1] == 0) {
                            _sb.append("点");
                        } else {
                            _sb.append("%");
                        }
                        _v.addElement(_sb.toString());
                        _sb.delete(0, _sb.length());
                    }
                } else {
                    // later attributes: a single value each
                    if (_g.attributes[9 + _t] > 0) {
                        _sb.append(Goods.attributeNames[effects[_i]]);
                        _sb.append(':');
                        _sb.append(_g.attributes[9 + effects[_i]]);

                        _v.addElement(_sb.toString());
                        _sb.delete(0, _sb.length());
                    }
                }
            }

        } else {
            // quest item
            _sb.append("任务物品");
            _v.addElement(_sb.toString());
        }

        String[] _s = new String[_v.size()];
        _v.copyInto(_s);
        return _s;
    }
}
