/*
 * init must run first: it reads a one-byte task count, then a name and a description string per
 * task, and sizes all three arrays from that count. Tasks are addressed by name through
 * indexOfTask, so enable and disable do nothing for unknown names. load overlays stored bytes onto
 * the current flags. getActiveTasks turns each flag equal to 1 into wrapped display lines,
 * replacing a progress token with a live count.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import com.evvonix.rpg.Goods;
import com.evvonix.rpg.Monster;

// Tracks quest tasks loaded from task.bin.
// Owns the per-task active flags, persists them in the record store, and
// formats the currently-active tasks (with live progress text) for the
// task display dialog.
public final class TaskManager {
    private static String names[];//标识
    private static String descriptions[];//描述
    public static byte flags[];//0关闭，1打开

    public static void init() {	
        InputStream i = (new String()).getClass().
                    getResourceAsStream("/task.bin");
        DataInputStream dis = new DataInputStream(i);
        try {
            // The count is a single signed byte, so the table holds at most 127 tasks.
            flags = new byte[dis.readByte()];
            names = new String[flags.length];
            descriptions = new String[flags.length];
            for (int t = 0; t < flags.length; t++) {
                names[t] = Collision.readString(dis);         //标识
                descriptions[t] = Collision.readString(dis);     //任务描述
            }
            dis.close();        
        } catch (Exception _e) {
            return;
        }
    }

    /**
     * Exact, case-sensitive linear search; with duplicate names the first one wins, and -1 means
     * no match.
     */
    private static final int indexOfTask(String s) {
        for (int i = 0; i < names.length; i++) {
            if (!s.equals(names[i])) {
                continue;
            }
            return i;
        }
        return -1;
    }

    public static void save() {
        Collision.accessRecord(false, TaskManager.flags, "task");
    }

    public static void load() {
        byte b[] = Collision.accessRecord(true, null, "task");
        if (b != null) {
            // Copies only as many bytes as both arrays hold: a shorter record leaves the remaining
            // tasks unchanged, and a longer one is cut off.
            for (int i = 0; i < b.length && i < flags.length; i++) {
                TaskManager.flags[i] = b[i];
            }
        }
    }

    public static void enable(String s) {
        int i = indexOfTask(s);
        if (i != -1) {
            flags[i] = 1;
        }
    }

    public static void disable(String s) {
        int i = indexOfTask(s);
        if (i != -1) {
            flags[i] = 0;
        }
    }

    public static String[] getActiveTasks() {
        Vector v = new Vector();
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] != 1) {
                continue;
            }
            String s = descriptions[i];
            // Only the first $-delimited token is replaced, e.g. "Kill $Gwolf$ now" gives type
            // 'G', name "wolf", and becomes "Kill 3 now" when that monster's saveData entry is 3.
            int j = s.indexOf('$');
            if (j != -1) {
                int k = s.indexOf('$', j + 1);
                String s1 = s.substring(j, k + 1);
                char c = s1.charAt(1);
                s1 = s1.substring(2, s1.length() - 1);//提取出道具和魔物的名字
                // Stays 0 when the type letter is neither G nor W or the name is not found.
                int progress = 0;
                if (c == 'G') {
                    int l = Monster.indexOf(s1);
                    if (l != -1) {
                        progress = Monster.saveData[l];
                    }
                } else if (c == 'W') {
                    int i1 = Goods.indexOf(s1);
                    if (i1 != -1) {
                        progress = RpgCanvas.player.itemCounts[i1];
                    }
                }
                StringBuffer sbuffer = new StringBuffer();
                sbuffer.append(s.substring(0, j));
                sbuffer.append(progress);
                sbuffer.append(s.substring(k + 1));
                s = sbuffer.toString();
            }
            // Each description is wrapped to the screen width, and the lines from all active tasks
            // are flattened into one list.
            String as[] = Collision.wrapText(RpgCanvas.font, s, RpgCanvas.instance.screenWidth);
            for (int j1 = 0; j1 < as.length; j1++) {
                v.addElement(as[j1]);
            }

        }

        // With no active tasks, a single placeholder line is returned, so callers always get at
        // least one element.
        if (v.size() == 0) {
            return (new String[] {
                "\u6ca1\u6709\u4efb\u52a1"  //没有任务
            });
        } else {
            String as1[] = new String[v.size()];
            v.copyInto(as1);
            return as1;
        }
    }
}
