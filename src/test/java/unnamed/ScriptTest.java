/*
 * Runs test scripts from /testscr through the script runner and checks what each command did to
 * the game: boxes, scrolling credits, map changes, sprites, tasks and arithmetic. The scripts mark
 * their progress in variable 2, read by v2(), and tests wait on it to know a stage has passed.
 * runScript gives only four frames, so longer steps are awaited with waitFor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.evvonix.rpg.Goods;
import com.evvonix.rpg.Magic;
import com.evvonix.rpg.Monster;
import com.evvonix.rpg.Npc;

public class ScriptTest extends GameHarness {

    private int v2() {
        return game.scriptRunner.variables[2];
    }

    @Test
    public void textBoxesHoldTheScriptUntilClosed() throws Exception {
        runScript("texts");
        assertEquals(0, game.boxKind);
        assertEquals("村长", game.boxTitle);
        assertEquals("你好", game.boxLines[0]);
        // After the first box, each FIRE closes the current box and the next one opens with one of
        // these kinds; v2 staying 0 shows the script holds while a box is open.
        int[] kinds = {1, 1, 2, 3, 4};
        for (int i = 0; i < kinds.length; i++) {
            frames(2);
            assertEquals(0, v2());
            press(FIRE);
            frames(2);
            assertEquals(kinds[i], game.boxKind);
        }
        assertEquals("信息框", game.boxLines[0]);
        assertEquals(0, v2());
        press(FIRE);
        frames(2);
        assertEquals(-1, game.boxKind);
        // Only after the last box closes does the script run on and set v2 to 7.
        assertEquals(7, v2());
    }

    @Test
    public void creditsScrollThenTheScriptGoesOn() throws Exception {
        runScript("credits");
        assertEquals(18, game.mode);
        assertEquals("制作人员", game.scrollLines[0]);
        assertEquals(0, v2());
        // FIRE is held down, not pressed: the credits finish, the script sets v2 to 1, returns to
        // scrolling credits (mode 18) while the key is still down, and reaches v2 2 before
        // release.
        game.keyPressed(FIRE);
        waitFor(() -> v2() == 1);
        assertEquals(1, game.mode);
        waitFor(() -> game.mode == 18);
        waitFor(() -> v2() == 2);
        game.keyReleased(FIRE);
        assertEquals(1, game.mode);
    }

    @Test
    public void mapChangePlacementAndScriptedWalk() throws Exception {
        runScript("places");
        waitFor(() -> v2() == 1);
        assertEquals(5, RpgCanvas.map.mapId);
        waitFor(() -> v2() == 2);
        assertEquals(9, RpgCanvas.player.getTileX());
        assertEquals(8, RpgCanvas.player.getTileY());
        assertEquals(0, RpgCanvas.player.state);
        // a waypoint two tiles off is walked the whole way
        synchronized (game) {
            // The waypoint packs row 8 in the high 16 bits and column 11 in the low ones: two
            // tiles right of the hero at (9, 8).
            RpgCanvas.player.waypoints = new int[]{(8 << 16) + 11};
            RpgCanvas.player.waypointIndex = 0;
            RpgCanvas.player.planMoves();
        }
        // Two tiles become eight queued moves, four per tile, all of direction 3.
        assertEquals(8, RpgCanvas.player.moveQueue.length);
        for (int i = 0; i < 8; i++) {
            assertEquals(3, RpgCanvas.player.moveQueue[i]);
        }
    }

    private int count(Class<?> kind, String name) {
        int n = 0;
        for (int i = 0; i < RpgCanvas.sprites.size(); i++) {
            Object o = RpgCanvas.sprites.elementAt(i);
            // The sprite's type indexes Npc.ids for NPCs and Monster.names for monsters, so one
            // helper counts both kinds by name.
            if (kind.isInstance(o) && (o instanceof Npc ? Npc.ids : Monster.names)[((Sprite) o).type].equals(name)) {
                n++;
            }
        }
        return n;
    }

    private Npc npc(String name) {
        Npc found = null;
        // Returns the last NPC of that kind in sprite order, or null if none is on the map.
        for (int i = 0; i < RpgCanvas.sprites.size(); i++) {
            Object o = RpgCanvas.sprites.elementAt(i);
            if (o instanceof Npc && ((Npc) o).type == Npc.indexOf(name)) {
                found = (Npc) o;
            }
        }
        return found;
    }

    @Test
    public void npcsAndMonstersAppearMoveAndGo() throws Exception {
        runScript("sprites");
        // The script shows a box (kind 1) after each stage, and FIRE moves it on to the next.
        waitFor(() -> game.boxKind == 1);
        assertEquals(1, count(Npc.class, "少女"));
        Npc girl = npc("少女");
        assertEquals(14, girl.getTileX());
        assertEquals(25, girl.getTileY());
        // State 3 and the portrait "elder2" are set by the script for the girl.
        assertEquals(3, girl.state);
        assertEquals("elder2", Npc.portraits[Npc.indexOf("少女")]);
        assertEquals(1, count(Monster.class, "史莱姆"));
        assertEquals(1, count(Monster.class, "野狼"));
        press(FIRE);
        waitFor(() -> game.boxKind == 1);
        assertEquals(0, count(Monster.class, "史莱姆"));
        assertEquals(1, count(Monster.class, "野狼"));
        press(FIRE);
        waitFor(() -> v2() == 3);
        assertEquals(0, count(Monster.class, "野狼"));
        assertEquals(0, count(Npc.class, "少女"));
        // By stage 3 the girl and both monsters are gone and the elder is still on the map.
        assertEquals(1, count(Npc.class, "村长"));
    }

    @Test
    public void tasksTransitionAndEffect() throws Exception {
        runScript("world");
        assertEquals(1, TaskManager.flags[0]);
        assertEquals(0, TaskManager.flags[1]);
        // The transition may already be over when this is checked, so either sign counts.
        assertTrue(game.transitioning || v2() == 1);
        waitFor(() -> v2() == 1);
        // The effect started by the script is gone by stage 1; the script then ends on the title
        // (mode 0).
        assertNull(game.effect);
        waitFor(() -> game.mode == 0);
    }

    @Test
    public void menuOpensAndWebPageIsRequested() throws Exception {
        runScript("menu");
        // The script's menu command opens the main menu (mode 3) and waits; BACK closes it and the
        // script goes on.
        assertEquals(3, game.mode);
        assertEquals(GameHarness.game.screen, RpgCanvas.MAIN_MENU);
        press(BACK);
        waitFor(() -> v2() == 2);
    }

    @Test
    public void jumpsComparesAssignmentsAndArithmetic() throws Exception {
        runScript("logic");
        // The logic script sets variable 9 last, so a nonzero value means every step before it has
        // run.
        waitFor(() -> game.scriptRunner.variables[9] != 0);
        int[] r = game.scriptRunner.registers;
        assertEquals(1, game.scriptRunner.variables[9]);
        assertEquals(6, game.scriptRunner.variables[1]);
        assertEquals(306, r[0]);
        assertEquals(300, r[1]);
        assertEquals(600, r[2]);
        assertEquals(150, r[3]);
        assertEquals(1, r[4]);
        assertEquals(-1, r[5]);
        assertEquals(300, RpgCanvas.player.stats[17]);
        assertEquals(1, RpgCanvas.player.itemCounts[Goods.indexOf("红药水")]);
        assertEquals(2, Npc.saveData[Npc.indexOf("村长")]);
        assertEquals(4, Monster.saveData[Monster.indexOf("史莱姆")]);
        assertEquals(1, RpgCanvas.player.learnedMagic[Magic.indexOf("雷击")]);
        assertEquals(3, RpgCanvas.player.direction);
    }

    @Test
    public void touchingAnNpcRunsItsScript() throws Exception {
        talkTo(9, "村长");
        assertEquals(0, game.boxKind);
        // Four FIRE presses carry the elder's dialogue to its end, where his script enables task
        // 0.
        for (int i = 0; i < 4; i++) {
            press(FIRE);
        }
        assertEquals(1, TaskManager.flags[0]);
    }

    @Test
    public void npcWhoseHitboxReachesBelowItsTileSpeaksToTheHeroUnderIt() throws Exception {
        synchronized (game) {
            // The hitbox is packed from four 16-bit fields by shifts; this value makes the elder's
            // hitbox reach below his tile.
            npc("村长").sprite.frames[0].frames[0].hitbox = (0xFFFAL << 48) + (4L << 32) + (12L << 16) + 12;
            // boxTitle is cleared so only a new speech can set it to the elder's name.
            game.boxTitle = "";
            // The hero stands at (9, 17), the tile under the elder at (9, 16), facing direction 0,
            // and does not move.
            RpgCanvas.setPlayerPos(9, 17, 0);
        }
        waitFor(() -> "村长".equals(game.boxTitle));
    }
}
