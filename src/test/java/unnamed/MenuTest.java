/*
 * Drives the hero's menu screens and the shop with key presses and checks the screen id, the
 * strings in screenItems and the hero's stats. Each test starts from the harness's new game, where
 * the hero has 200 gold, level 1 and 100 maximum HP, and the expected numbers below build on
 * those. Saving writes to the "hero" record store, and the continue tests go back through the
 * title screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.evvonix.rpg.Goods;
import com.evvonix.rpg.Monster;

public class MenuTest extends GameHarness {

    /** Opens the hero's menu with its key and chooses an entry. */
    private void menu(int entry) throws Exception {
        // MENU opens the main menu from the map; each DOWN moves one entry, so entry 4 takes four
        // presses.
        press(MENU);
        assertEquals(RpgCanvas.MAIN_MENU, game.screen);
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    private boolean shows(String text) {
        // Matches whole strings only, so a label must be given exactly as drawn.
        return Arrays.asList(game.screenItems).contains(text);
    }

    @Test
    public void statusScreenShowsTheHerosValues() throws Exception {
        RpgCanvas.player.stats[17] = 345;
        menu(0);
        assertEquals(RpgCanvas.STATUS, game.screen);
        // Each label is built from the hero's stats; the 345 set above appears as the money line.
        assertTrue(shows("等级:1"));
        assertTrue(shows("生命上限:100"));
        assertTrue(shows("攻击:16"));
        assertTrue(shows("金钱:345"));
        press(BACK);
        assertEquals(RpgCanvas.MAIN_MENU, game.screen);
        // The first BACK returns to the main menu, the second to the map (mode 1).
        press(BACK);
        assertEquals(1, game.mode);
    }

    @Test
    public void usingAnItemChangesTheStatItNames() throws Exception {
        RpgCanvas.player.itemCounts[0] = 2;
        // Two potions (item 0) and 30 HP: one use gives 30 + 50 = 80; the second would give 130
        // but stops at the 100 cap.
        RpgCanvas.player.stats[2] = 30;
        menu(1);
        assertTrue(shows("红药水X2"));
        press(FIRE);
        assertEquals(80, RpgCanvas.player.stats[2]);
        assertEquals(1, RpgCanvas.player.itemCounts[0]);
        press(FIRE);
        press(FIRE);
        assertEquals(100, RpgCanvas.player.stats[2]);
    }

    @Test
    public void equippingChangesAttackAndUnequippingTakesItBack() throws Exception {
        // Items 24 and 33 are put in the bag; 24 is the wooden sword with wear 20.
        RpgCanvas.player.learnSkill(24);
        RpgCanvas.player.learnSkill(33);
        int attack = RpgCanvas.player.stats[15];
        int defence = RpgCanvas.player.stats[10];
        menu(2);
        assertTrue(shows("木剑 耐久20"));
        // Five DOWN presses reach the sword; equipping it adds 5 attack and fills slot 0, and the
        // next FIRE equips 33, adding 3 defence in slot 1.
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(attack + 5, RpgCanvas.player.stats[15]);
        assertEquals(24, RpgCanvas.player.equipped[0]);
        assertTrue(shows("装备1:木剑 耐久20"));
        press(FIRE);
        assertEquals(defence + 3, RpgCanvas.player.stats[10]);
        assertEquals(33, RpgCanvas.player.equipped[1]);
        // Five UP presses return to slot 0, and FIRE takes the sword off, giving back the 5 attack
        // and leaving -1 in the slot.
        press(UP);
        press(UP);
        press(UP);
        press(UP);
        press(UP);
        press(FIRE);
        assertEquals(attack, RpgCanvas.player.stats[15]);
        assertEquals(-1, RpgCanvas.player.equipped[0]);
        assertTrue(shows("装备1:无"));
    }

    @Test
    public void shopBuysAndSellsAndRefusesWithoutGoldOrRoom() throws Exception {
        // The merchant stands at column 11; after his line the shop opens.
        talkTo(11, "商人");
        press(FIRE);
        waitFor(() -> game.screen == RpgCanvas.SHOP);
        assertTrue(shows("复活卷轴 300金"));
        press(FIRE);
        // A potion costs 20 to buy: 200 falls to 180.
        assertEquals(180, RpgCanvas.player.stats[17]);
        assertEquals(1, RpgCanvas.player.itemCounts[0]);
        press(FIRE);
        // With 10 gold the next purchase is refused and the count stays at 1.
        RpgCanvas.player.stats[17] = 10;
        press(FIRE);
        assertEquals("金钱不足", game.boxLines[0]);
        assertEquals(1, RpgCanvas.player.itemCounts[0]);
        press(FIRE);
        press(BACK);
        // BACK turns the shop to selling (shopAction 1), where the potion sells for 10, taking
        // gold from 10 to 20.
        waitFor(() -> game.shopAction == 1);
        assertEquals("红药水 10金 X1", game.screenItems[0]);
        press(FIRE);
        assertEquals(20, RpgCanvas.player.stats[17]);
        assertEquals(0, RpgCanvas.player.itemCounts[0]);
        press(FIRE);

        RpgCanvas.player.stats[17] = 1000;
        RpgCanvas.player.itemCounts[25] = 60;
        synchronized (game) {
            // initShopScreen(2, 0) opens a shop directly; with 60 of item 25 the bag is full and
            // the refused purchase costs nothing.
            game.initShopScreen(2, 0);
        }
        press(FIRE);
        assertEquals("背包已满", game.boxLines[0]);
        assertEquals(1000, RpgCanvas.player.stats[17]);
    }

    @Test
    public void taskTextShowsTheLiveCount() throws Exception {
        // The task text shows live counts: two kills of monster 0 and one feather in the bag.
        TaskManager.enable("寻找精灵之羽");
        RpgCanvas.player.itemCounts[Goods.indexOf("精灵之羽")] = 1;
        Monster.saveData[0] = 2;
        menu(4);
        assertTrue(shows("消灭村外的史莱姆，已消灭2只"));
        assertTrue(shows("村长想要一根精灵之羽，已有1根"));
    }

    @Test
    public void saveThenContinueBringsTheGameBack() throws Exception {
        synchronized (game) {
            // loadMapState puts the hero on map 5 at tile (7, 8); the values set after it are what
            // the save must bring back.
            game.loadMapState(5, 2, 2, 7, 8, 2);
        }
        RpgCanvas.player.stats[17] = 777;
        RpgCanvas.player.stats[18] = 12;
        RpgCanvas.player.itemCounts[0] = 3;
        RpgCanvas.player.learnSkill(24);
        RpgCanvas.player.swapWithEquip(0, 0);
        RpgCanvas.player.equipped[0] = 24;
        TaskManager.enable("寻找精灵之羽");
        menu(5);
        assertEquals("存档成功", game.boxLines[0]);
        // A new game resets the gold to 200, so the later 777 can only come from the save.
        newGame();
        assertEquals(200, RpgCanvas.player.stats[17]);
        synchronized (game) {
            game.openTitle();
        }
        // The title's second entry is continue.
        press(DOWN);
        press(FIRE);
        waitFor(() -> RpgCanvas.map.mapId == 5 && game.mode == 1);
        frames(3);
        assertEquals(7, RpgCanvas.player.getTileX());
        assertEquals(8, RpgCanvas.player.getTileY());
        assertEquals(777, RpgCanvas.player.stats[17]);
        assertEquals(12, RpgCanvas.player.stats[18]);
        assertEquals(3, RpgCanvas.player.itemCounts[0]);
        assertEquals(24, RpgCanvas.player.equipIds[0]);
        assertEquals(24, RpgCanvas.player.equipped[0]);
        assertEquals(1, TaskManager.flags[0]);
        assertEquals(1, game.scriptRunner.registers[10]);
    }

    @Test
    public void continueWithoutASaveIsRefused() throws Exception {
        try {
            // Deleting the "hero" store removes any save; the exception thrown when none exists
            // yet is ignored.
            RecordStore.deleteRecordStore("hero");
        } catch (Exception noSaveYet) {
        }
        synchronized (game) {
            game.openTitle();
        }
        press(DOWN);
        press(FIRE);
        waitFor(() -> game.boxKind == 1);
        assertEquals("没有存档", game.boxLines[0]);
        // The refusal leaves the game on the title (mode 0).
        assertEquals(0, game.mode);
    }
}
