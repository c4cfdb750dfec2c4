package unnamed;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, in this JVM, once per test class,
 * and drives it through the canvas's own key handlers.
 */
public abstract class GameHarness {
    /**
     * These codes go straight to the canvas's key handlers, so they must match the codes RpgCanvas
     * maps to its actions.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7;
    static RpgCanvas game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The static instance outlives a test class, so the MIDlet starts once per JVM and later
        // classes reuse it.
        if (RpgCanvas.instance == null) {
            Thread host = new Thread(() -> Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "unnamed.FireMIDlet"}));
            // As a daemon, the host thread does not keep the JVM alive after the last test.
            host.setDaemon(true);
            host.start();
            // A non-null scriptRunner is taken as the sign that startup has finished.
            waitFor(() -> RpgCanvas.instance != null && RpgCanvas.instance.scriptRunner != null);
        }
        game = RpgCanvas.instance;
    }

    /** Each test begins in a new game on map 1, with the shipped monsters taken off it. */
    @Before
    public void freshGame() throws Exception {
        newGame();
        synchronized (game) {
            RpgCanvas.disableAllMonsters();
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            Thread.sleep(20);
        }
    }

    /** Reads the game between two of its frames, never halfway through one. */
    private static boolean holds(Callable<Boolean> condition) throws Exception {
        // During startup there is no game yet, and so no lock to take.
        if (game == null) {
            return condition.call();
        }
        synchronized (game) {
            return condition.call();
        }
    }

    static void frames(int n) throws InterruptedException {
        // One frame is counted as 55 ms of wall time, so frames(2) sleeps 110 ms.
        Thread.sleep(n * 55L);
    }

    static void press(int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        // The key stays down for two frames so the game's update sees it at least once.
        frames(2);
        game.keyReleased(keyCode);
        frames(1);
    }

    static void hold(int keyCode, int frameCount) throws InterruptedException {
        game.keyPressed(keyCode);
        frames(frameCount);
        game.keyReleased(keyCode);
        frames(2);
    }

    /** From wherever the game is, back to the title and through its first entry. */
    static void newGame() throws Exception {
        synchronized (game) {
            // Any open box or question is dropped so it cannot swallow the FIRE below.
            game.boxKind = -1;
            game.choiceMode = false;
            game.openTitle();
        }
        press(FIRE);
        // load.scr runs a line a frame; its last line puts the third monster on the map
        waitFor(() -> RpgCanvas.map.mapId == 1 && RpgCanvas.sprites.size() > 3 && RpgCanvas.sprites.lastElement() instanceof com.evvonix.rpg.Monster);
    }

    /** Walks the hero up into the NPC standing at (col, 16) and sees it speak. */
    static void talkTo(int col, String name) throws Exception {
        RpgCanvas.setPlayerPos(col, 18, 0);
        hold(UP, 8);
        waitFor(() -> game.boxKind != -1);
        org.junit.Assert.assertEquals(name, game.boxTitle);
    }

    /** Runs a script of src/test/resources/testscr and waits until it has run to its end or stops to wait. */
    static void runScript(String name) throws Exception {
        synchronized (game) {
            game.scriptRunner.loadScript("/testscr/" + name + ".scr");
        }
        frames(4);
    }
}
