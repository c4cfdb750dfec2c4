/*
 * Checks the title screen, the hero's starting state on map 1, walking with held keys, stops at
 * blocked tiles and the map edge, an exit to map 5 and back, and an exit that refuses to let the
 * hero through. Calls made straight into game are wrapped in synchronized(game), and each result
 * is then read outside that lock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest extends GameHarness {

    @Test
    public void gameStartsAtItsTitle() throws Exception {
        // The lock is taken only around openTitle, and mode and the menu entry are read after it
        // is released.
        synchronized (game) {
            game.openTitle();
        }
        assertEquals(0, game.mode);
        assertEquals("新游戏", game.screenItems[0]);
    }

    @Test
    public void newGamePutsTheHeroOnMapOne() {
        assertEquals(1, RpgCanvas.map.mapId);
        assertEquals(10, RpgCanvas.player.getTileX());
        assertEquals(20, RpgCanvas.player.getTileY());
        assertEquals(100, RpgCanvas.player.stats[2]);
        assertEquals(200, RpgCanvas.player.stats[17]);
        assertTrue(RpgCanvas.player.itemCounts.length > 50);
    }

    @Test
    public void heldDirectionMovesTheHeroAndBlockedTileStopsHim() throws Exception {
        // Holding the key code of the character '2' must lower the tile row below the starting 20.
        hold('2', 8);
        assertTrue(RpgCanvas.player.getTileY() < 20);
        RpgCanvas.setPlayerPos(12, 21, 3);
        hold(RIGHT, 40);
        // the pond starts at column 18
        assertEquals(17, RpgCanvas.player.getTileX());
        assertEquals(21, RpgCanvas.player.getTileY());
    }

    @Test
    public void mapEdgeStopsTheHero() throws Exception {
        RpgCanvas.setPlayerPos(31, 37, 3);
        // Starting from column 31, twenty ticks of RIGHT stop at 32, and the map id must still be
        // 1 afterwards.
        hold(RIGHT, 20);
        assertEquals(32, RpgCanvas.player.getTileX());
        assertEquals(1, RpgCanvas.map.mapId);
    }

    @Test
    public void exitLoadsTheNextMapAtThePlaceItsLineGivesAndTheWayBackFindsTheVillageAgain() throws Exception {
        // A value written before leaving must still be there after the round trip, as the last
        // check tests.
        RpgCanvas.player.stats[2] = 37;
        // The sprite count taken here must match the count after returning once monsters are
        // disabled.
        int people = RpgCanvas.sprites.size();
        RpgCanvas.setPlayerPos(11, 36, 1);
        walkUntilMap(DOWN, 5);
        assertEquals(11, RpgCanvas.player.getTileX());
        assertEquals(2, RpgCanvas.player.getTileY());
        walkUntilMap(UP, 1);
        assertEquals(11, RpgCanvas.player.getTileX());
        assertEquals(38, RpgCanvas.player.getTileY());
        // The lock is taken only after a Monster has become the last sprite.
        waitFor(() -> RpgCanvas.sprites.lastElement() instanceof com.evvonix.rpg.Monster);
        synchronized (game) {
            RpgCanvas.disableAllMonsters();
        }
        assertEquals(people, RpgCanvas.sprites.size());
        talkTo(9, "村长");
        assertEquals(37, RpgCanvas.player.stats[2]);
    }

    /**
     * The key stays held across tiles until the map id matches, so one press can walk several
     * steps.
     */
    private void walkUntilMap(int key, int mapId) throws Exception {
        game.keyPressed(key);
        waitFor(() -> RpgCanvas.map.mapId == mapId);
        game.keyReleased(key);
    }

    @Test
    public void guardedExitRefusesWithItsMessage() throws Exception {
        synchronized (game) {
            game.loadMapState(5, 10, 30, 14, 36, 1);
        }
        hold(DOWN, 20);
        assertEquals(5, RpgCanvas.map.mapId);
        assertEquals("前面好像很危险", game.boxLines[0]);
        // A refused exit also leaves direction at 0.
        assertEquals(0, RpgCanvas.player.direction);
    }
}
