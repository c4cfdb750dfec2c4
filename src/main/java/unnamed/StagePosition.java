package unnamed;

public final class StagePosition {
    BattleUnit stage;
    int x;
    int y;

    public StagePosition(BattleUnit stage, int x, int y) {
        this.stage = stage;
        this.x = x;
        this.y = y;
    }
}
