/*
 * Sets up one concrete game on top of the shared canvas. It sets the starting experience and gold,
 * then starts the game. It picks background music from the current map id and defines the
 * experience cap for each level.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class MainGame extends RpgCanvas {
    public MainGame(MIDlet midlet) {
        startExp = 100;
        startGold = 200;
        this.startGame(0, midlet, 2);
    }

    /**
     * Map ids not listed here leave music unchanged. Each listed id builds a new MusicPlayer
     * without stopping or closing the previous one.
     */
    public final void initScene() {
        switch(map.mapId) {
            case 1:
                music = new MusicPlayer("city");
                return;
            case 2:
            case 4:
            case 10:
            case 18:
            case 87:
            case 88:
                music = new MusicPlayer("heaven");
                return;
            case 3:
            case 11:
            case 14:
            case 15:
            case 16:
            case 17:
            case 86:
                music = new MusicPlayer("hole");
                return;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
            case 13:
            case 19:
            case 20:
                music = new MusicPlayer("forest");
                return;
            case 81:
            case 82:
            case 83:
            case 85:
            case 89:
                music = new MusicPlayer("house");
                return;
            case 84:
                music = new MusicPlayer("magic");
                return;
            default:
        }
    }

    /**
     * Gives odd hundreds up to level 20: level 1 gives 100, level 5 gives 900, level 20 gives
     * 3900. Any higher level gets Integer.MAX_VALUE, so it is never capped.
     */
    public final int maxForLevel(int level) {
        int max = 0;
        if (level <= 20) {
            max = (level * 2 - 1) * 100;
            return max;
        } else {
            return Integer.MAX_VALUE;
        }
    }
}
