/*
 * Reloads a game on its own thread: it clears register 12, empties the shared sprite image cache,
 * calls loadGame, then runs the load script; any failure is only printed.
 */
package unnamed;

import com.evvonix.action.SpriteAnimation;

public final class GameLoader extends Thread {
    public RpgCanvas game;

    public GameLoader(RpgCanvas game) {
        this.game = game;
    }

    public final void run() {
        try {
            this.game.scriptRunner.registers[12] = 0;
            SpriteAnimation.imageCache.clear();
            this.game.loadGame();
            this.game.scriptRunner.loadScript("/script/load.scr");
            System.out.println("load.scr");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
