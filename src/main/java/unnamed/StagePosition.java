/*
 * Pairs a battle unit with an x, y position; holds values only.
 */
package unnamed;

public final class StagePosition {
    BattleUnit unit;
    int x;
    int y;

    public StagePosition(BattleUnit unit, int x, int y) {
        this.unit = unit;
        this.x = x;
        this.y = y;
    }
}
