/*
 * Drives the purchase flow: an event asks a yes/no question, confirming it runs the purchase, and
 * the textProvider's paid flag decides whether a reward is given. The game is shared by every test
 * in the class, so the flag is reset after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PurchaseTest extends GameHarness {

    @After
    public void unpaid() {
        // Left set, the paid flag would carry into the next test on the shared game.
        game.textProvider.setPaid(false);
    }

    /** Asks for event e as a script's ")" line does, and confirms it. */
    private void buy(int event) throws Exception {
        synchronized (game) {
            // The trigger code is the event number plus 5, so buy(8) sends 13; the lock keeps it
            // between frames.
            game.onTriggerEvent(event + 5);
        }
        assertTrue(game.choiceMode);
        press(FIRE);
        // Mode 19 lasts while the purchase runs; waiting for it to end lets the next buy start
        // from a settled game.
        waitFor(() -> game.mode != 19);
    }

    @Test
    public void unpaidPurchaseGivesNothingAndReturns() throws Exception {
        // The priest's script asks the question and waits (scriptRunner.waiting) for the answer.
        talkTo(17, "神父");
        press(FIRE);
        waitFor(() -> game.choiceMode);
        assertTrue(game.scriptRunner.waiting);
        press(FIRE);
        waitFor(() -> game.mode == 1);
        // Unpaid, the gold stays at the new game's 200 and saveBuf[8] stays 0.
        assertEquals(200, RpgCanvas.player.stats[17]);
        assertEquals(0, game.saveBuf[8]);
        // the purchase was tried and is over: the script no longer waits on it, the question stays
        assertFalse(game.scriptRunner.waiting);
        assertTrue(game.choiceMode);
        // Declining the question lets the script go on to its parting line.
        press(BACK);
        assertFalse(game.choiceMode);
        waitFor(() -> game.boxKind == 0);
        assertEquals("去吧，孩子。", game.boxLines[0]);
    }

    @Test
    public void paidPurchasesGiveTheirRewardsAndKeepProgress() throws Exception {
        game.textProvider.setPaid(true);
        // Each paid event gives its own reward: 8 adds 1000 gold, 14 one of item 8, 22 item 24 in
        // the first bag slot, 11 raises stats[3] to 200 and 7 a level.
        buy(8);
        assertEquals(1200, RpgCanvas.player.stats[17]);
        buy(14);
        assertEquals(1, RpgCanvas.player.itemCounts[8]);
        buy(22);
        assertEquals(1, RpgCanvas.player.itemCounts[24]);
        assertEquals(24, RpgCanvas.player.itemIds[0]);
        buy(11);
        assertEquals(200, RpgCanvas.player.stats[3]);
        buy(7);
        assertEquals(2, RpgCanvas.player.stats[0]);
        buy(1);
        assertEquals(2, game.flagA);
        assertFalse(game.scriptRunner.waiting);
        buy(10);
        assertEquals(1, game.flagB);
        assertEquals(1, game.saveBuf[10]);
        assertEquals(0, game.saveBuf[8]);
        // Zeroing saveBuf[10] and flagB and then calling loadSaveData brings both back to 1, so
        // event 10 was written to storage, not only to memory.
        game.saveBuf[10] = 0;
        game.flagB = 0;
        game.loadSaveData();
        assertEquals(1, game.saveBuf[10]);
        assertEquals(1, game.flagB);
        buy(6);
        // Event 6 moves the hero to tile (14, 18) on map 1; his arrival is awaited by his column.
        waitFor(() -> RpgCanvas.player.getTileX() == 14);
        assertEquals(18, RpgCanvas.player.getTileY());
        assertEquals(1, RpgCanvas.map.mapId);
    }

    @Test
    public void paidReviveBringsTheHeroBackIntoTheBattle() throws Exception {
        game.textProvider.setPaid(true);
        synchronized (game) {
            BattleScene.units.removeAllElements();
            game.spawnFight(0, 0);
            // State -1 and hp 0 make checkDefeat treat the hero as fallen in the enemies' part of
            // the turn; with no scroll, a paid revive is offered.
            BattleScene.state = -1;
            BattleScene.heroUnit.hp = 0;
            BattleScene.instance.checkDefeat();
        }
        assertTrue(game.choiceMode);
        press(FIRE);
        waitFor(() -> game.mode == 17);
        assertFalse(game.choiceMode);
        assertEquals(RpgCanvas.player.stats[3], BattleScene.heroUnit.hp);
    }

    @Test
    public void battleEquipmentShopAsksAndReturnsToTheBattle() throws Exception {
        // flagA 1 lets MENU open the paid equipment shop over the battle.
        game.flagA = 1;
        synchronized (game) {
            BattleScene.units.removeAllElements();
            game.spawnFight(0, 0);
        }
        waitFor(() -> BattleScene.state == 0 && BattleScene.activeUnit == BattleScene.heroUnit);
        press(MENU);
        assertEquals(RpgCanvas.PAY_SHOP, game.screen);
        assertTrue(game.screenOverBattle);
        assertEquals("木剑", game.screenItems[0]);
        press(FIRE);
        assertTrue(game.choiceMode);
        press(FIRE);
        // Unpaid, the confirmation returns to the shop (mode 3) with no sword given; two BACK
        // presses leave the shop and the battle resumes in mode 17.
        waitFor(() -> game.mode == 3);
        assertEquals(0, RpgCanvas.player.itemCounts[24]);
        press(BACK);
        press(BACK);
        assertEquals(17, game.mode);
        assertFalse(game.screenOverBattle);
        // flagA is put back to 0 for later tests on the shared game.
        game.flagA = 0;
    }
}
