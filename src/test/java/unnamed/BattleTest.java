/*
 * Drives battles through the running game: each test either touches a monster or calls spawnFight
 * directly, waits for the hero's turn, then steers the battle menu with key presses and checks
 * BattleScene's static state, the hero's stats and the script runner's registers. Game state is
 * changed while holding the game's lock, the same lock the harness reads under, so each change
 * lands between frames. BattleScene.units is static and outlives a test, which is why battles
 * clear it before starting. Register 13 carries the outcome back to scripts: -1 while a battle
 * runs, 1 after a win, 2 after an escape.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import com.evvonix.rpg.Monster;

public class BattleTest extends GameHarness {

    /** A battle against three of one kind, as touching a monster starts it, up to the hero's first turn. */
    private void fight(int monster) throws Exception {
        // Holding the lock keeps the game thread from running a frame between clearing the units
        // and spawning the fight.
        synchronized (game) {
            // an earlier test may have left its battle unfinished
            BattleScene.units.removeAllElements();
            game.spawnFight(monster, 0);
        }
        // Returns only once the hero may act, so the menu() call that follows reaches the hero's
        // battle menu.
        heroTurn();
    }

    private void heroTurn() throws Exception {
        // The hero's turn needs three conditions at once: state 0, the hero as the active unit,
        // and no box shown (boxKind -1).
        waitFor(() -> BattleScene.state == 0 && BattleScene.activeUnit == BattleScene.heroUnit && game.boxKind == -1);
    }

    /** Chooses an entry of the battle menu, counting from the system entry upward. */
    private void menu(int entry) throws Exception {
        // Each UP press steps the highlighted entry down by one, wrapping over six entries, and (i
        // + 5) % 6 mirrors that: from entry 2 to entry 0 takes two presses (2, 1, 0), from 0 to 5
        // just one. An entry outside 0 to 5 is never reached and the loop does not end.
        for (int i = BattleScene.instance.menuIndex; i != entry; i = (i + 5) % 6) {
            press(UP);
        }
        press(FIRE);
    }

    private BattleUnit enemy() {
        // Scans in list order and returns the first unit not on the hero's side, or null once none
        // is left.
        for (int i = 0; i < BattleScene.units.size(); i++) {
            BattleUnit unit = (BattleUnit) BattleScene.units.elementAt(i);
            if (!unit.isAlly) {
                return unit;
            }
        }
        return null;
    }

    @Test
    public void touchingAMonsterStartsABattle() throws Exception {
        synchronized (game) {
            // The monster is put at tile (12, 20), in the hero's row, and holding RIGHT walks the
            // hero into it.
            RpgCanvas.spawnMonster("史莱姆", 12, 20);
        }
        hold(RIGHT, 12);
        // Mode 17 is the battle, and touching one monster yields three enemies of its kind.
        assertEquals(17, game.mode);
        assertEquals(3, BattleScene.enemiesLeft);
        assertEquals("史莱姆", enemy().label);
    }

    @Test
    public void wonBattleAddsExperienceGoldLootAndKills() throws Exception {
        // Learning magic 2 and raising stats[15], the attack the status screen shows, to 9999 lets
        // the one cast below win the fight.
        RpgCanvas.player.learnedMagic[2] = 1;
        RpgCanvas.player.stats[15] = 9999;
        int gold = RpgCanvas.player.stats[17];
        int exp = RpgCanvas.player.stats[1];
        fight(3);
        // Entry 5 opens a list (mode 3); DOWN then FIRE casts the learned spell.
        menu(5);
        assertEquals(3, game.mode);
        press(DOWN);
        press(FIRE);
        waitFor(() -> BattleScene.state == 2);
        assertEquals("胜利!", BattleScene.instance.endLines[0]);
        assertTrue(RpgCanvas.player.stats[17] > gold);
        // Either the level (stats[0]) rose past 1 or the experience grew; both are accepted, as
        // the experience gained may carry the hero over a level.
        assertTrue(RpgCanvas.player.stats[0] > 1 || RpgCanvas.player.stats[1] > exp);
        assertTrue(RpgCanvas.player.itemCounts[14] > 0);
        // Monster.saveData keeps a kill count per monster kind, here for kind 3, the one fought.
        assertTrue(Monster.saveData[3] > 0);
        press(FIRE);
        assertEquals(1, game.mode);
        // Register 13 holds 1 once a won battle has been left and the map is back (mode 1).
        assertEquals(1, game.scriptRunner.registers[13]);
    }

    @Test
    public void levelUpLearnsMagic() throws Exception {
        fight(0);
        synchronized (game) {
            // gainExp returns true here because 1000 experience is enough for a level-up; it takes
            // the hero from level 1 to 3 and teaches magic 1.
            assertTrue(RpgCanvas.player.gainExp(1000));
        }
        assertEquals(3, RpgCanvas.player.stats[0]);
        assertEquals(3, RpgCanvas.player.derivedStats[0]);
        assertEquals(1, RpgCanvas.player.learnedMagic[1]);
    }

    @Test
    public void fallenHeroIsRevivedByAScrollElseDefeated() throws Exception {
        fight(0);
        // One revival scroll (item 9) is in the bag, enough for the first fall only.
        RpgCanvas.player.itemCounts[9] = 1;
        synchronized (game) {
            // the hero falls in the enemies' part of the turn
            BattleScene.state = -1;
            BattleScene.heroUnit.hp = 0;
            BattleScene.instance.checkDefeat();
        }
        // The scroll is spent and the hero is back at stats[3], the HP cap the status screen
        // shows.
        assertEquals(RpgCanvas.player.stats[3], BattleScene.heroUnit.hp);
        assertEquals(0, RpgCanvas.player.itemCounts[9]);
        assertEquals("使用复活卷轴", game.boxLines[0]);
        press(FIRE);
        synchronized (game) {
            // the hero falls in the enemies' part of the turn
            BattleScene.state = -1;
            BattleScene.heroUnit.hp = 0;
            BattleScene.instance.checkDefeat();
        }
        // With no scroll left the fall offers a choice instead; BACK declines it, the battle ends
        // in defeat (state 2), and FIRE then leaves to the title (mode 0).
        assertTrue(game.choiceMode);
        press(BACK);
        assertEquals(2, BattleScene.state);
        assertEquals("失败", BattleScene.instance.endLines[0]);
        press(FIRE);
        assertEquals(0, game.mode);
    }

    @Test
    public void escapeLeavesTheBattleWithTheHeroInView() throws Exception {
        // Placing the hero at tile (24, 35) before the battle makes the closing check test that
        // the map view follows him once the battle is left.
        RpgCanvas.setPlayerPos(24, 35, 1);
        fight(0);
        // Entry 0 is escape; it opens a confirmation in mode 3 that FIRE accepts.
        menu(0);
        assertEquals(3, game.mode);
        press(FIRE);
        assertEquals(2, BattleScene.state);
        assertEquals("脱离战斗!", BattleScene.instance.endLines[0]);
        press(FIRE);
        assertEquals(1, game.mode);
        assertEquals(2, game.scriptRunner.registers[13]);
        // Two frames let the map view settle before the hero's screen position is checked.
        frames(2);
        int x = RpgCanvas.player.x - RpgCanvas.map.offsetX, y = RpgCanvas.player.y - RpgCanvas.map.offsetY;
        assertTrue(x > 0 && x < game.screenWidth && y > 0 && y < game.screenHeight);
    }

    @Test
    public void bossBattleCannotBeEscaped() throws Exception {
        // Kind 7 is a boss: the same escape steps now end in a refusal box instead of a battle
        // end.
        fight(7);
        menu(0);
        press(FIRE);
        assertEquals("无法逃跑", game.boxLines[0]);
    }

    @Test
    public void moveBeyondTheBudgetAndAttackOutOfRangeAreRefused() throws Exception {
        fight(0);
        // another unit is on its way to the tile above the hero
        enemy().reservedX = BattleScene.heroUnit.posX >> 5;
        // Tiles are 32 pixels, so shifting a pixel coordinate right by 5 gives its tile.
        enemy().reservedY = (BattleScene.heroUnit.posY >> 5) - 1;
        // Entry 2 is the move command; one UP aims at the reserved tile, which is refused even
        // though no unit stands there yet.
        menu(2);
        press(UP);
        press(FIRE);
        assertEquals("该位置已被占据!", game.boxLines[0]);
        press(FIRE);
        // Three more UP presses push the cursor beyond the hero's move budget.
        for (int i = 0; i < 3; i++) {
            press(UP);
        }
        press(FIRE);
        assertEquals("超过移动力!", game.boxLines[0]);
        press(FIRE);
        press(BACK);
        // Entry 1 is attack; two tiles to the right lie outside the hero's reach.
        menu(1);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertEquals("超过攻击距离!", game.boxLines[0]);
    }

    private static void place(BattleUnit unit, int x, int y) {
        // Tile to pixel centre: tile 5 gives (5 << 5) + 16 = 176, the middle of its 32-pixel tile.
        unit.posX = (x << 5) + 16;
        unit.posY = (y << 5) + 16;
    }

    /** Puts the hero and a unit on their tiles and lets the unit take the turn that has come to it. */
    private static void act(BattleUnit unit, int x, int y, int heroX, int heroY) {
        place(BattleScene.heroUnit, heroX, heroY);
        place(unit, x, y);
        // resetState is called with the unit's own direction, and progress is set to the charge
        // time of its type, before the single update() call that acts.
        unit.resetState(unit.direction);
        unit.progress = BattleUnit.chargeTimes[unit.type];
        unit.update();
    }

    @Test
    public void rangedEnemyStrikesFromItsRangeElseWalksToAFreeTileElsePasses() throws Exception {
        fight(4);
        synchronized (game) {
            BattleUnit mage = null;
            for (int i = 0; i < BattleScene.units.size(); i++) {
                BattleUnit unit = (BattleUnit) BattleScene.units.elementAt(i);
                // The last enemy of type 4 is taken as the mage.
                if (!unit.isAlly && unit.type == 4) {
                    mage = unit;
                }
            }
            // Two spare units serve as obstacles later; the list is cut down to the hero and the
            // mage so no other enemy affects the mage's choices.
            BattleUnit[] blockers = {new BattleUnit(0), new BattleUnit(0)};
            BattleScene.units.removeAllElements();
            BattleScene.units.addElement(BattleScene.heroUnit);
            BattleScene.units.addElement(mage);
            // Mage at (5, 6), hero at (2, 6): same row, three tiles apart, so it strikes from
            // where it stands (state 3) with the hero as target.
            act(mage, 5, 6, 2, 6);
            assertEquals(3, mage.state);
            assertEquals(BattleScene.heroUnit, mage.target);
            // a mage worn down to a third passes its turn
            mage.hp = mage.maxHp / 3;
            act(mage, 5, 6, 2, 6);
            assertEquals(0, mage.state);
            assertTrue(mage.idle);
            // Full HP again, so the next cases test movement rather than the low-health pass.
            mage.hp = mage.maxHp;
            for (int i = 0; i < blockers.length; i++) {
                // The blockers get hit points and the mage's sprite, then join the unit list so
                // their tiles count as taken.
                blockers[i].hp = blockers[i].maxHp = 10;
                blockers[i].sprite = mage.sprite;
                BattleScene.units.addElement(blockers[i]);
            }
            // of the tiles three steps from the hero, the one above him is taken and the right one is nearest
            place(blockers[0], 5, 3);
            place(blockers[1], 0, 12);
            // With the hero at (5, 6), tile (5, 3) is held by blocker 0, while (8, 6), three right
            // of the hero, is one step from the mage at (9, 6), so the mage reserves it and starts
            // walking (state 1); blocker 1 at (0, 12) stays out of the way.
            act(mage, 9, 6, 5, 6);
            assertEquals(1, mage.state);
            assertEquals(8, mage.reservedX);
            assertEquals(6, mage.reservedY);
            // shut in a corner, with the hero in no line from it: the mage passes
            place(blockers[0], 1, 0);
            place(blockers[1], 0, 1);
            // Blockers at (1, 0) and (0, 1) wall in the mage at (0, 0); neither (2, 5) nor (6, 5)
            // shares its row or column, so it can neither strike nor move.
            act(mage, 0, 0, 2, 5);
            assertEquals(0, mage.state);
            assertTrue(mage.idle);
            act(mage, 0, 0, 6, 5);
            assertEquals(0, mage.state);
            assertTrue(mage.idle);
            // Clears the hand-built list so no later test inherits it.
            BattleScene.units.removeAllElements();
        }
    }

    @Test
    public void summonJoinsTheHerosSide() throws Exception {
        RpgCanvas.player.learnedMagic[4] = 1;
        fight(0);
        // With magic 4 learned, entry 5 and the second spell cast the summon, and the battle goes
        // on in mode 17 with an allied type-4 unit.
        menu(5);
        press(DOWN);
        press(FIRE);
        assertEquals(17, game.mode);
        boolean found = false;
        for (int i = 0; i < BattleScene.units.size(); i++) {
            BattleUnit unit = (BattleUnit) BattleScene.units.elementAt(i);
            found |= unit.isAlly && unit.type == 4;
        }
        assertTrue(found);
        assertEquals(50, RpgCanvas.player.stats[4]);
    }

    @Test
    public void enemyTurnMovesOrStrikes() throws Exception {
        fight(0);
        int[] x = new int[BattleScene.units.size()];
        for (int i = 0; i < x.length; i++) {
            x[i] = ((BattleUnit) BattleScene.units.elementAt(i)).posX;
        }
        // Moving the hero one tile up ends his turn, and 40 frames give the enemies time to act.
        menu(2);
        press(UP);
        press(FIRE);
        frames(40);
        boolean moved = false;
        for (int i = 0; i < BattleScene.units.size(); i++) {
            BattleUnit unit = (BattleUnit) BattleScene.units.elementAt(i);
            // An enemy counts as having acted if it stands left of x 112 or has left state 0.
            moved |= !unit.isAlly && (unit.posX < 112 || unit.state != 0);
        }
        assertTrue(moved);
    }

    @Test
    public void scriptStartsABattleAndReadsItsOutcome() throws Exception {
        talkTo(19, "守卫");
        press(FIRE);
        // Talking to the guard and confirming starts a scripted battle; register 13 reads -1 while
        // it runs.
        waitFor(() -> game.mode == 17);
        assertEquals(-1, game.scriptRunner.registers[13]);
        // showEscape ends the battle as an escape without the menu; the script reads that as 2 and
        // answers with its line.
        BattleScene.instance.showEscape();
        press(FIRE);
        waitFor(() -> game.boxKind == 0);
        assertEquals(2, game.scriptRunner.registers[13]);
        assertEquals("下次再来吧。", game.boxLines[0]);
    }

    @Test
    public void equipmentWearsAtTheHerosTurn() throws Exception {
        // Equipment 24 sits in slot 0 with wear 6 and tickCount 3; the hero's first turn lowers
        // the wear to 5 and shows a low-durability box (kind 1).
        RpgCanvas.player.equipIds[0] = 24;
        RpgCanvas.player.equipWear[0] = 6;
        RpgCanvas.player.equipped[0] = 24;
        RpgCanvas.player.tickCount = 3;
        synchronized (game) {
            BattleScene.units.removeAllElements();
            game.spawnFight(0, 0);
        }
        waitFor(() -> game.boxKind == 1);
        assertEquals("装备耐久过低", game.boxLines[0]);
        assertEquals(5, RpgCanvas.player.equipWear[0]);
    }

    @Test
    public void pathFinderTakesARequestWhileASearchRuns() throws Exception {
        // searching opens once the worker is inside the callback; release lets it leave.
        final CountDownLatch searching = new CountDownLatch(1), release = new CountDownLatch(1);
        final MovingEntity slow = new MovingEntity() {
            public void onPathFound() {
                searching.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            }

            public void update() {
            }

            public void draw(Graphics g) {
            }
        };
        // Start and goal are the same tile, so the search finishes at once and calls onPathFound.
        slow.startX = slow.goalX = 10;
        slow.startY = slow.goalY = 20;
        RpgCanvas.worker.enqueue(slow);
        searching.await();
        // A second enqueue from another thread must return within a second while the worker is
        // still held in the callback.
        Thread other = new Thread(() -> RpgCanvas.worker.enqueue(slow));
        other.start();
        other.join(1000);
        boolean taken = !other.isAlive();
        // The worker is released before the assertion so a failed check does not leave it blocked
        // for later tests.
        release.countDown();
        assertTrue(taken);
    }

    @Test
    public void chasingMonsterFindsItsWayToTheHero() throws Exception {
        synchronized (game) {
            // The monster starts at (13, 23), and the battle has to come from its own chase.
            RpgCanvas.spawnMonster("骷髅法师", 13, 23);
        }
        waitFor(() -> game.mode == 17);
        // The hero's tile is checked to show that he stood still and the monster came to him.
        assertEquals(20, RpgCanvas.player.getTileY());
        assertEquals(10, RpgCanvas.player.getTileX());
    }
}
