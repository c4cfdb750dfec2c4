/*
 * Runs the game's frame loop, input, and every screen. A background thread calls update and then
 * paint about every 50 ms. Key events set bitmasks that each frame reads once. The mode field
 * picks which updater and painter run: title and menu lists, the tile map with its script, battle,
 * scrolling text, or a pending purchase. An open text box or choice box takes input before the
 * mode does. When a script step starts a box, screen, map load, effect, scroll, battle or
 * purchase, waitingOn records it, and release lets the script continue once that action ends.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import billing.SmsBilling;

import com.evvonix.action.SpriteAnimation;
import com.evvonix.rpg.Goods;
import com.evvonix.rpg.Hero;
import com.evvonix.rpg.Magic;
import com.evvonix.rpg.Monster;
import com.evvonix.rpg.Npc;
import com.evvonix.rpg.TileMap;

/**
 * 游戏主循环、按键、场景模式和各个界面
 */
public abstract class RpgCanvas extends Canvas implements Runnable {
    /**
     * Set by startGame; static helpers such as centerCamera read the screen size through it, so
     * they need startGame to have run first.
     */
    public static RpgCanvas instance;
    public static Inventory player;
    public static TileMap map;
    /**
     * loadMapState puts the hero at index 0, and the spawn helpers append NPCs and monsters.
     * Sprites are updated in list order but drawn in y order.
     */
    public static Vector sprites = new Vector();
    /**
     * Shared loop index of the sprite update pass in updateMap; loadMapState sets it to the list
     * size right after inserting the hero.
     */
    public static int drawIndex;
    public static PathFinderThread worker;
    public static MIDlet midlet;
    public static Font font;
    public static int fontHeight;
    public static boolean debugMode = false;

    // 按下未处理的键、本帧按下的键、正按住的键
    private static int keysPressed, keysNow, keysDown;

    public int screenWidth;
    public int screenHeight;
    // 0 标题，1 地图，3 菜单界面，17 战斗，18 滚动文字，19 计费中
    public int mode;
    /**
     * Mode that mode 18 switches to once the scrolling text has left the screen; set by
     * showCredits.
     */
    public int nextMode;
    /**
     * Top y of the first scrolling line; showCredits starts it at screenHeight and update moves it
     * upward.
     */
    public int scrollY;
    /**
     * Set true to fade the map in; updateMap clears it after 10 ticks and drawMap shades the
     * screen while it is set.
     */
    public boolean transitioning;
    public ScriptRunner scriptRunner;
    public MusicPlayer music;
    public boolean musicOn = true;
    public int startGold;
    public int startExp;
    public int flagA;
    public int flagB;
    public boolean screenOverBattle;
    /**
     * While true, the choice box takes input in modes 0, 1 and 3 and is drawn over every mode
     * except 17.
     */
    public boolean choiceMode;
    /**
     * Cleared just before a purchase starts, and set when the -7 key's bit is pressed during mode
     * 19.
     */
    public boolean gatedFlag;
    // 各计费事件（0 到 53）的进度，最后两格存 flagA、flagB
    public byte[] saveBuf = new byte[56];
    public SmsBilling textProvider = new SmsBilling();
    /**
     * Maps an equipment slot index to an index in player.equipped; here the mapping is the
     * identity for slots 0 to 4.
     */
    public byte[] equipSlots = {0, 1, 2, 3, 4};
    /**
     * loadGame reads indexes 0 to 5 as map id, camera x and y in pixels, hero column, row and
     * direction.
     */
    public int[] playerData;

    // 文字框：0 对话，1 提示，2 文字页，3 居中文字，4 信息框
    int boxKind = -1;
    String[] boxLines;
    String boxTitle;
    Image boxPortrait;
    /**
     * Frames since the box opened; a kind 1 box closes itself after 30 frames, about 1.5 seconds
     * at 50 ms per frame.
     */
    int boxTimer;

    // 列表界面
    static final int TITLE = 0, MAIN_MENU = 1, STATUS = 2, ITEMS = 3, EQUIP = 4, SKILLS = 5, TASKS = 6, SHOP = 7, BATTLE_MENU = 8, PAY_SHOP = 9;
    /**
     * Which list screen is showing in modes 0 and 3; it picks both the input handling in choose
     * and the icons and info text in drawScreen.
     */
    int screen;
    String screenTitle;
    String[] screenItems;
    int[] screenIds;
    int selected;
    /**
     * Mode that leaveScreen returns to when the back key is pressed.
     */
    int screenReturn;
    int shopType;
    int shopAction;
    /**
     * True when this screen was opened from the main menu, so going back reopens the main menu
     * instead of leaving the menu mode.
     */
    boolean fromMenu;

    // 选择框（计费确认）
    String choiceText;
    String[] choiceOptions;
    int[] choiceEvents;
    int choiceIndex;
    boolean choiceDefeat;

    BattleScene battle;
    String[] scrollLines = new String[0];
    SpriteAnimation effect;
    int effectX, effectY, effectAnim;
    int transitionTick;
    // 脚本正在等待的动作：它结束时脚本继续
    static final int BOX = 1, SCROLL = 2, EFFECT = 3, MAP = 4, SCREEN = 5, BATTLE = 6, PURCHASE = 7;
    /**
     * 0 when nothing is awaited; otherwise one of the constants above, cleared only by release
     * with the same constant.
     */
    int waitingOn;
    /**
     * True only while scriptRunner.step runs inside updateMap, so only actions a script starts
     * make the script wait.
     */
    boolean inScript;

    /**
     * Called after each map load and again after a battle ends, with sprites already holding the
     * hero.
     */
    public abstract void initScene();

    public abstract int maxForLevel(int level);

    /**
     * Order matters: screen size and font come before anything that lays out text; item, magic,
     * monster, NPC and task tables load before the hero and map are built; billing progress loads
     * before the title. openTitle sets mode 0, then the mode argument replaces it. The game thread
     * starts last, so its first update sees everything initialized.
     */
    public final void startGame(int mode, MIDlet midlet, int n) {
        instance = this;
        RpgCanvas.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        Goods.load();
        Magic.load();
        Monster.loadTables();
        Npc.loadTables();
        TaskManager.init();
        player = new Inventory();
        map = new TileMap();
        worker = new PathFinderThread();
        worker.start();
        scriptRunner = new ScriptRunner(this);
        loadSaveData();
        openTitle();
        this.mode = mode;
        new Thread(this).start();
    }

    /**
     * Each pass snapshots input, updates under the lock, then paints, aiming at one frame every 50
     * ms.
     */
    public final void run() {
        while (true) {
            long start = System.currentTimeMillis();
            try {
                // keyPressed and paint also lock on this object, so key bits and game state cannot
                // change halfway through an update.
                synchronized (this) {
                    keysNow = keysPressed;
                    keysPressed = 0;
                    update();
                }
                // Painting is outside the lock because paint takes the lock itself;
                // serviceRepaints blocks until that paint has finished.
                repaint();
                serviceRepaints();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sleeps out the rest of the 50 ms budget but never less than 10 ms: a 20 ms frame
            // sleeps 30 ms, and a 45 ms frame still sleeps 10 ms.
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait < 10 ? 10 : wait);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Sets the pending bit, which survives until the next frame takes its snapshot, and the held
     * bit, which keyReleased clears.
     */
    protected synchronized void keyPressed(int keyCode) {
        int mask = maskOf(keyCode);
        keysPressed |= mask;
        keysDown |= mask;
    }

    protected void keyReleased(int keyCode) {
        keysDown &= ~maskOf(keyCode);
    }

    /**
     * Digit keys map to bits 1 to 10, so KEY_NUM2 gives 8, KEY_NUM5 gives 64 and KEY_NUM8 gives
     * 512. Codes -6 and -7 give bits 18 and 19, and game actions give bits 11 to 15. Digits are
     * tested before getGameAction, so a digit key always yields its digit bit even if the phone
     * also maps it to a direction.
     */
    private int maskOf(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0 + 1);
        }
        if (keyCode == -6) {
            return 262144;
        }
        if (keyCode == -7) {
            return 524288;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 2048;
            case DOWN:
                return 4096;
            case LEFT:
                return 8192;
            case RIGHT:
                return 16384;
            case FIRE:
                return 32768;
        }
        return 0;
    }

    /**
     * 本帧按下过的键，问过一次即清除
     */
    public static boolean wasKeyPressed(int mask) {
        // The bit is cleared on a true answer, so a second check in the same frame returns false
        // and one press triggers one action.
        if ((keysNow & mask) != 0) {
            keysNow &= ~mask;
            return true;
        }
        return false;
    }

    /**
     * 正按住的键
     */
    public static boolean isKeyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    /**
     * The fire game action and digit 5 both count as confirm.
     */
    private static boolean fire() {
        return wasKeyPressed(32768) || wasKeyPressed(64);
    }

    /**
     * Leaving mode 19 ends a purchase wait; entering mode 18 makes a script wait for the scroll to
     * finish.
     */
    public void setMode(int mode) {
        if (this.mode == 19 && mode != 19) {
            release(PURCHASE);
        }
        if (mode == 18) {
            waitOn(SCROLL);
        }
        this.mode = mode;
    }

    /**
     * 在脚本的一步里开始的动作，脚本等它结束
     */
    private void waitOn(int action) {
        if (inScript) {
            waitingOn = action;
        }
    }

    /**
     * Only the awaited kind resumes the script; releasing any other kind leaves the wait in place.
     */
    private void release(int action) {
        if (waitingOn == action) {
            waitingOn = 0;
            scriptRunner.waiting = false;
        }
    }

    /**
     * Only scene 1, the main menu, is handled here.
     */
    public void setNextScene(int scene) {
        if (scene == 1) {
            openMainMenu(false);
        }
    }

    // ---------------------------------------------------------------- 更新

    private void update() {
        if (boxKind != -1) {
            updateBox();
            return;
        }
        switch (mode) {
            case 0:
            case 3:
                if (choiceMode) {
                    updateChoiceBox();
                } else {
                    updateScreen();
                }
                break;
            case 1:
                updateMap();
                break;
            case 17:
                battle.update();
                break;
            case 18:
                // Holding fire scrolls 8 pixels per frame, otherwise 2. With 10 lines of 16
                // pixels, the scroll ends once scrollY drops below -160, when the last line has
                // passed the top.
                scrollY -= isKeyDown(32768) || isKeyDown(64) ? 8 : 2;
                if (scrollY + scrollLines.length * fontHeight < 0) {
                    mode = nextMode;
                    release(SCROLL);
                }
                break;
            case 19:
                // Mode 19 only notes the -7 key here; leaving this mode is done elsewhere through
                // setMode.
                if (wasKeyPressed(524288)) {
                    gatedFlag = true;
                }
                break;
        }
    }

    /**
     * Runs one script step, then the sprites and the effect. A choice box stops all of it, and a
     * step that changes mode or opens a box stops the sprite and effect updates for this frame.
     */
    private void updateMap() {
        if (choiceMode) {
            updateChoiceBox();
            return;
        }
        // The fade lasts 10 ticks; the tick count also drives the shading height in drawMap.
        if (transitioning && ++transitionTick > 10) {
            transitioning = false;
            transitionTick = 0;
        }
        // inScript is true only during the step, so actions started there register a wait through
        // waitOn.
        inScript = true;
        scriptRunner.step();
        inScript = false;
        // A map load started by this step is released right after it, so the script goes on from
        // the next frame.
        release(MAP);
        if (mode != 1 || boxKind != -1) {
            return;
        }
        for (drawIndex = 0; drawIndex < sprites.size(); drawIndex++) {
            ((Sprite) sprites.elementAt(drawIndex)).update();
        }
        // The effect plays once; when its animation is done it is dropped and a script waiting on
        // it continues.
        if (effect != null) {
            effect.updateFrame(effectAnim, 1);
            if (effect.isFrameDone(effectAnim)) {
                effect = null;
                release(EFFECT);
            }
        }
    }

    // ---------------------------------------------------------------- 绘制

    protected void paint(Graphics g) {
        // Locks like update does, so a frame is never drawn from half-updated state; the whole
        // screen is cleared to black first.
        synchronized (this) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setFont(font);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            switch (mode) {
                case 0:
                case 3:
                    drawScreen(g);
                    break;
                case 1:
                    drawMap(g);
                    break;
                case 17:
                    battle.render(g);
                    break;
                case 18:
                    for (int i = 0; i < scrollLines.length; i++) {
                        // Anchor 17 is Graphics.HCENTER | TOP, and 20, used elsewhere, is LEFT |
                        // TOP.
                        Collision.drawText(g, scrollLines[i], screenWidth >> 1, scrollY + i * fontHeight, 17);
                    }
                    break;
                case 19:
                    drawPanel(g, 10, (screenHeight >> 1) - fontHeight, screenWidth - 20, fontHeight * 2);
                    Collision.drawText(g, "正在发送短信...", screenWidth >> 1, (screenHeight >> 1) - (fontHeight >> 1), 17);
                    break;
            }
            // The clip is reset because the mode painters change it. The choice box comes next and
            // the text box last, so a text box shows above everything.
            g.setClip(0, 0, screenWidth, screenHeight);
            if (choiceMode && mode != 17) {
                drawChoiceBox(g);
            }
            drawBox(g);
        }
    }

    /**
     * Does nothing until the map has built its buffer. It draws the ground, the sprites sorted by
     * y, tile layer 1 over them, the effect and the fade.
     */
    private void drawMap(Graphics g) {
        if (map.buffer == null) {
            return;
        }
        map.render(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Sorts a copy so the shared list keeps its order. The insertion sort is stable, so
        // sprites with equal y keep list order and the hero, at index 0, is drawn first among
        // them.
        Sprite[] sorted = new Sprite[sprites.size()];
        sprites.copyInto(sorted);
        for (int i = 1; i < sorted.length; i++) {
            Sprite s = sorted[i];
            int j = i - 1;
            for (; j >= 0 && sorted[j].y > s.y; j--) {
                sorted[j + 1] = sorted[j];
            }
            sorted[j + 1] = s;
        }
        for (int i = 0; i < sorted.length; i++) {
            sorted[i].draw(g);
        }
        map.drawTiles(g, 1);
        if (effect != null) {
            // The effect position is in map pixels, so the camera offset turns it into screen
            // coordinates.
            effect.paintFrame(effectAnim, g, effectX - map.offsetX, effectY - map.offsetY);
        }
        if (transitioning) {
            g.setColor(0);
            // The black cover shrinks from the bottom: at tick 0 it fills the screen, at tick 5
            // the top half.
            g.fillRect(0, 0, screenWidth, screenHeight * (10 - transitionTick) / 10);
        }
    }

    /**
     * Resets the clip first, so callers can use it after any drawing; the border is drawn inside
     * the rectangle's width and height.
     */
    public void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x202060);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // ---------------------------------------------------------------- 文字框

    private void openBox(int kind, String title, String text, int width) {
        boxKind = kind;
        boxTitle = title;
        boxLines = Collision.wrapText(font, text, width);
        boxTimer = 0;
        waitOn(BOX);
    }

    public void showDialog(String text, boolean b) {
        // Splits on the full-width colon: "A：hi" gives speaker "A" and text "hi". With no colon,
        // colon + 1 is 0, so the speaker is empty and the whole text is shown.
        int colon = text.indexOf('：');
        String speaker = colon == -1 ? "" : text.substring(0, colon);
        // The 52 pixels taken from the width leave room for the portrait, since lines are drawn
        // from x 48.
        openBox(0, speaker, text.substring(colon + 1), screenWidth - 52);
        boxPortrait = Npc.getPortrait(speaker);
    }

    public void showMessage(String text, int n) {
        openBox(1, null, text, screenWidth - 30);
    }

    public void showTextPage(String text, int mode, String title) {
        openBox(2, title, text, screenWidth - 10);
    }

    public void showCenteredText(String text, int mode) {
        openBox(3, null, text, screenWidth - 10);
    }

    public void showInfoBox(String text) {
        openBox(4, null, text, screenWidth - 30);
    }

    public void closeDialog() {
        // Releases only when a box was really open, so a second call does nothing.
        if (boxKind != -1) {
            boxKind = -1;
            release(BOX);
        }
    }

    private void updateBox() {
        boxTimer++;
        // Fire or the -7 key's bit closes any box; a kind 1 message also closes by itself after 30
        // frames.
        if (fire() || wasKeyPressed(524288) || boxKind == 1 && boxTimer > 30) {
            closeDialog();
        }
    }

    /**
     * Kind 0 sits at the bottom with the title above the lines and the portrait on the left. Kinds
     * 2 and 3 blank the screen: 2 draws a title and left-aligned lines from the top, 3 centers the
     * lines. Kinds 1 and 4 use a centered panel. For example, 3 lines of 14 pixels on a 208 pixel
     * screen give h 42 and y 83.
     */
    private void drawBox(Graphics g) {
        if (boxKind == -1) {
            return;
        }
        int h = boxLines.length * fontHeight;
        int y = (screenHeight - h) >> 1;
        if (boxKind == 0) {
            y = screenHeight - h - 10;
            drawPanel(g, 0, y - fontHeight - 4, screenWidth, h + fontHeight + 10);
            if (boxPortrait != null) {
                g.drawImage(boxPortrait, 4, y, 0);
            }
            Collision.drawText(g, boxTitle, 6, y - fontHeight - 2, 20);
            for (int i = 0; i < boxLines.length; i++) {
                Collision.drawText(g, boxLines[i], 48, y + i * fontHeight, 20);
            }
            return;
        }
        if (boxKind == 2 || boxKind == 3) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (boxKind == 2) {
                y = 4;
                Collision.drawText(g, boxTitle, screenWidth >> 1, y, 17);
                y += fontHeight + 4;
            }
        } else {
            drawPanel(g, 10, y - 5, screenWidth - 20, h + 10);
        }
        for (int i = 0; i < boxLines.length; i++) {
            Collision.drawText(g, boxLines[i], boxKind == 2 ? 5 : screenWidth >> 1, y + i * fontHeight, boxKind == 2 ? 20 : 17);
        }
    }

    public void showCredits(String text, int mode, boolean b) {
        // Starts just below the screen; setMode(18) makes a running script wait for the scroll to
        // end.
        scrollLines = Collision.wrapText(font, text, screenWidth - 10);
        nextMode = mode;
        scrollY = screenHeight;
        setMode(18);
    }

    public void playEffect(int x, int y, int anim, String name) {
        effect = new SpriteAnimation("/effect/" + name);
        // Tile coordinates become the pixel center of a 16 pixel tile: tile 3 becomes 3 * 16 + 8 =
        // 56.
        effectX = (x << 4) + 8;
        effectY = (y << 4) + 8;
        effectAnim = anim;
        waitOn(EFFECT);
    }

    // ---------------------------------------------------------------- 地图与精灵

    public synchronized void loadMapState(int mapId, int cameraCol, int cameraRow, int col, int row, int direction) {
        sprites.removeAllElements();
        if (music != null) {
            music.stop();
            music.close();
            music = null;
        }
        map.load(mapId);
        map.offsetX = cameraCol << 4;
        map.offsetY = cameraRow << 4;
        map.firstCol = map.lastCol = map.firstRow = map.lastRow = -1;
        player.setTilePosition(col, row, direction);
        sprites.insertElementAt(player, 0);
        drawIndex = sprites.size();
        initScene();
        if (music != null) {
            music.start();
        }
        waitOn(MAP);
    }

    public static void setPlayerPos(int col, int row, int direction) {
        player.setTilePosition(col, row, direction);
        centerCamera();
    }

    /** Puts the map's camera over the hero and has the whole view redrawn. */
    private static void centerCamera() {
        // Places the hero at the screen center: player.x 200 on a 176 pixel screen gives offsetX
        // 112. The offset is not clamped here.
        map.offsetX = player.x - (instance.screenWidth >> 1);
        map.offsetY = player.y - (instance.screenHeight >> 1);
        map.firstCol = map.lastCol = map.firstRow = map.lastRow = -1;
    }

    /**
     * Returns the first NPC whose type name matches, or null; every caller simply does nothing
     * when the name is not found.
     */
    private static Npc findNpc(String name) {
        for (int i = 0; i < sprites.size(); i++) {
            Object o = sprites.elementAt(i);
            if (o instanceof Npc && Npc.ids[((Npc) o).type].equals(name)) {
                return (Npc) o;
            }
        }
        return null;
    }

    public static void spawnSprite(String name, int col, int row, int direction) {
        Npc npc = Npc.spawn(name, col, row, direction);
        if (npc != null) {
            sprites.addElement(npc);
        }
    }

    public static void moveSpriteTo(String name, int col, int row) {
        Npc npc = findNpc(name);
        if (npc != null) {
            npc.setTilePosition(col, row, npc.direction);
        }
    }

    public static void hideSprite(String name) {
        Npc npc = findNpc(name);
        if (npc != null) {
            npc.remove();
        }
    }

    public static void setSpriteState(String name, int state) {
        Npc npc = findNpc(name);
        if (npc != null) {
            npc.state = state;
        }
    }

    public static void spawnMonster(String name, int col, int row) {
        Monster monster = Monster.spawn(name, col, row);
        if (monster != null) {
            sprites.addElement(monster);
        }
    }

    public static void disableMonsters(String name) {
        // Walks the list backwards, which keeps the loop valid if dispose takes the monster out of
        // sprites. A null name matches every monster.
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Object o = sprites.elementAt(i);
            if (o instanceof Monster && (name == null || Monster.names[((Monster) o).type].equals(name))) {
                ((Monster) o).dispose();
            }
        }
    }

    public static void disableAllMonsters() {
        disableMonsters(null);
    }

    public static void boostStats() {
        player.syncLevel();
    }

    // ---------------------------------------------------------------- 新游戏、读档、存档

    private void newGame() {
        SpriteAnimation.imageCache.clear();
        sprites.removeAllElements();
        Monster.loadTables();
        Npc.loadTables();
        TaskManager.init();
        player.newGame();
        player.reset();
        scriptRunner.registers = new int[20];
        scriptRunner.variables = new int[10];
        scriptRunner.registers[12] = 1;
        waitingOn = 0;
        scriptRunner.loadScript("/script/load.scr");
        setMode(1);
    }

    public void loadGame() throws Exception {
        // On failure the message is shown and the exception is rethrown, so nothing after this
        // point runs for a missing save.
        try {
            player.load();
        } catch (Exception e) {
            showMessage("没有存档", 1);
            throw e;
        }
        player.reset();
        player.loadBag();
        Npc.loadData();
        TaskManager.init();
        TaskManager.load();
        loadSaveData();
        TileMap.restoreMap();
        waitingOn = 0;
        // The camera is stored in pixels and loadMapState wants tiles: a stored 320 becomes column
        // 20.
        loadMapState(playerData[0], playerData[1] >> 4, playerData[2] >> 4, playerData[3], playerData[4], playerData[5]);
        setMode(1);
    }

    public void startSaving() {
        // Any exception stops the chain and shows the failure message; the parts already written
        // stay written.
        try {
            player.save();
            player.saveBag();
            Npc.saveData();
            TaskManager.save();
            map.saveMap();
            storeSaveData();
            showMessage("存档成功", 1);
        } catch (Exception e) {
            showMessage("存档失败", 1);
        }
    }

    public void loadSaveData() {
        // Reads the "sms" record; if it is shorter than 56 bytes, only its bytes are copied and
        // the rest keep their current values.
        byte[] data = Collision.accessRecord(true, null, "sms");
        if (data != null) {
            System.arraycopy(data, 0, saveBuf, 0, Math.min(data.length, saveBuf.length));
            // The flags come back as signed bytes, so only values from -128 to 127 survive a save
            // and load.
            flagA = saveBuf[saveBuf.length - 2];
            flagB = saveBuf[saveBuf.length - 1];
        }
    }

    public void storeSaveData() {
        // The flags are cut to one byte: 300 is stored as 44.
        saveBuf[saveBuf.length - 2] = (byte) flagA;
        saveBuf[saveBuf.length - 1] = (byte) flagB;
        Collision.accessRecord(false, saveBuf, "sms");
    }

    // ---------------------------------------------------------------- 列表界面

    private void openScreen(int kind, String title, String[] items, int[] ids, int returnMode) {
        if (kind != screen) {
            fromMenu = mode == 3 && screen == MAIN_MENU;
        }
        screen = kind;
        screenTitle = title;
        screenItems = items;
        screenIds = ids;
        selected = 0;
        screenReturn = returnMode;
        if (mode != 3 && mode != 0) {
            waitOn(SCREEN);
        }
        mode = kind == TITLE ? 0 : 3;
    }

    void openTitle() {
        openScreen(TITLE, "Fire", new String[]{"新游戏", "继续游戏", musicOn ? "音乐:开" : "音乐:关", "退出"}, null, 0);
    }

    public void openMainMenu(boolean inBattle) {
        if (inBattle) {
            openScreen(BATTLE_MENU, "系统", new String[]{"逃跑", musicOn ? "音乐:开" : "音乐:关", "返回战斗"}, null, 17);
        } else {
            openScreen(MAIN_MENU, "菜单", new String[]{"状态", "物品", "装备", "魔法", "任务", "存档", musicOn ? "音乐:开" : "音乐:关", "返回标题"}, null, 1);
        }
    }

    public void initStatusScreen() {
        String[] items = new String[Hero.statNames.length];
        for (int i = 0; i < items.length; i++) {
            // Entry 14 also shows the carried weight against the capacity.
            items[i] = Hero.statNames[i] + ":" + player.stats[i] + (i == 14 ? "(" + player.getItemWeight() + "/" + Inventory.maxCapacity() + ")" : "");
        }
        // When already in the menu, the screen returns where the previous screen would have
        // returned; otherwise it returns to the current mode.
        openScreen(STATUS, "状态", items, null, mode == 3 ? screenReturn : mode);
    }

    public void initItemScreen(int returnMode) {
        Vector ids = new Vector();
        for (int i = 0; i < Goods.items.length; i++) {
            // Goods of type 2 are left out; those are handled on the equipment screen and in the
            // shops.
            if (player.itemCounts[i] > 0 && Goods.items[i].type != 2) {
                ids.addElement(new Integer(i));
            }
        }
        int[] idArray = toIds(ids);
        String[] items = new String[idArray.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = Goods.items[idArray[i]].name + "X" + player.itemCounts[idArray[i]];
        }
        openScreen(ITEMS, "物品", items, idArray, returnMode);
    }

    /**
     * Lists the worn slots first, with ids -1 - i (slot 0 is -1, slot 4 is -5), then each filled
     * bag entry by its bag index. 99 marks an empty slot. When refreshing the equipment screen,
     * the selection stays where it was if that row still exists.
     */
    public void initEquipScreen() {
        int returnMode = mode == 17 ? 17 : screenReturn;
        int keep = screen == EQUIP ? selected : 0;
        Vector rows = new Vector();
        Vector ids = new Vector();
        for (int i = 0; i < player.equipIds.length; i++) {
            rows.addElement("装备" + (i + 1) + ":" + (player.equipIds[i] == 99 ? "无" : Goods.items[player.equipIds[i]].name + " 耐久" + player.equipWear[i]));
            ids.addElement(new Integer(-1 - i));
        }
        for (int i = 0; i < player.itemIds.length; i++) {
            if (player.itemIds[i] != 99) {
                rows.addElement(Goods.items[player.itemIds[i]].name + " 耐久" + player.itemValues[i]);
                ids.addElement(new Integer(i));
            }
        }
        String[] items = new String[rows.size()];
        rows.copyInto(items);
        openScreen(EQUIP, "装备", items, toIds(ids), returnMode);
        selected = keep < items.length ? keep : 0;
    }

    public void initSkillScreen(int returnMode) {
        Vector ids = new Vector();
        for (int i = 0; i < player.learnedMagic.length; i++) {
            if (player.learnedMagic[i] == 1) {
                ids.addElement(new Integer(i));
            }
        }
        int[] idArray = toIds(ids);
        String[] items = new String[idArray.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = Magic.names[idArray[i]];
        }
        openScreen(SKILLS, "魔法", items, idArray, returnMode);
    }

    /**
     * 商店：shopId 为商品类型，action 0 买，1 卖，2 修理；shopId 为 -1 时是计费装备
     */
    public void initShopScreen(int shopId, int action) {
        Vector ids = new Vector();
        if (shopId == -1) {
            for (int i = 24; i <= 50; i++) {
                ids.addElement(new Integer(i));
            }
        } else if (action == 2) {
            player.refreshAllEquipWear();
            for (int i = 0; i < player.itemIds.length; i++) {
                player.refreshItemValue(i);
            }
            showMessage("装备已修理", 1);
            return;
        } else {
            for (int i = Goods.firstIndexByType[shopId]; i >= 0 && i < Goods.items.length; i++) {
                if (Goods.items[i].type == shopId && (action == 0 || player.itemCounts[i] > 0)) {
                    ids.addElement(new Integer(i));
                }
            }
        }
        int[] idArray = toIds(ids);
        String[] items = new String[idArray.length];
        for (int i = 0; i < items.length; i++) {
            Goods goods = Goods.items[idArray[i]];
            // Attribute 18 is the buy price and 19 the sell price; sale rows also show the count
            // held.
            items[i] = goods.name + (shopId == -1 ? "" : " " + goods.attributes[action == 0 ? 18 : 19] + "金" + (action == 0 ? "" : " X" + player.itemCounts[idArray[i]]));
        }
        shopType = shopId;
        shopAction = action;
        openScreen(shopId == -1 ? PAY_SHOP : SHOP, action == 0 ? "购买" : "出售", items, idArray, mode == 3 ? screenReturn : mode);
    }

    private static int[] toIds(Vector ids) {
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) ids.elementAt(i)).intValue();
        }
        return result;
    }

    private void leaveScreen() {
        if (fromMenu) {
            openMainMenu(false);
            return;
        }
        screenOverBattle = false;
        setMode(screenReturn);
        release(SCREEN);
    }

    /**
     * Only one action runs per frame because of the else chain. Moving wraps: with 5 items, up
     * from 0 gives (0 + 5 - 1) % 5 = 4. The back key does nothing on the title. On the equipment
     * screen, key 1 sorts the bag and key 3 throws away the selected bag entry; worn slots have
     * negative ids and cannot be thrown away.
     */
    private void updateScreen() {
        int count = screenItems.length;
        if (count > 0 && (wasKeyPressed(2048) || wasKeyPressed(8))) {
            selected = (selected + count - 1) % count;
        } else if (count > 0 && (wasKeyPressed(4096) || wasKeyPressed(512))) {
            selected = (selected + 1) % count;
        } else if (wasKeyPressed(524288) && screen != TITLE) {
            leaveScreen();
        } else if (screen == EQUIP && wasKeyPressed(4)) {
            player.sortInventory();
            initEquipScreen();
        } else if (screen == EQUIP && wasKeyPressed(16) && count > 0 && screenIds[selected] >= 0) {
            player.itemCounts[player.itemIds[screenIds[selected]]]--;
            player.removeItem(screenIds[selected]);
            initEquipScreen();
        } else if (fire() && count > 0) {
            choose(selected);
        }
    }

    private void choose(int index) {
        // Lists built without an id array use the row index as the id.
        int id = screenIds == null ? index : screenIds[index];
        switch (screen) {
            case TITLE:
                if (index == 0) {
                    newGame();
                } else if (index == 1) {
                    new GameLoader(this).start();
                } else if (index == 2) {
                    musicOn = !musicOn;
                    openTitle();
                } else {
                    midlet.notifyDestroyed();
                }
                break;
            case MAIN_MENU:
                switch (index) {
                    case 0:
                        initStatusScreen();
                        break;
                    case 1:
                        initItemScreen(1);
                        break;
                    case 2:
                        initEquipScreen();
                        break;
                    case 3:
                        initSkillScreen(1);
                        break;
                    case 4:
                        openScreen(TASKS, "任务", TaskManager.getActiveTasks(), null, 1);
                        break;
                    case 5:
                        startSaving();
                        break;
                    case 6:
                        toggleMusic();
                        openMainMenu(false);
                        // The menu is rebuilt to show the new music label, and the cursor is put
                        // back on that row.
                        selected = 6;
                        break;
                    default:
                        if (music != null) {
                            music.stop();
                        }
                        openTitle();
                }
                break;
            case BATTLE_MENU:
                if (index == 0) {
                    // Escape works only when the battle allows moving; otherwise the menu stays
                    // open under the message.
                    if (BattleScene.instance.movable) {
                        setMode(17);
                        BattleScene.instance.showEscape();
                    } else {
                        showMessage("无法逃跑", 1);
                    }
                } else if (index == 1) {
                    toggleMusic();
                    openMainMenu(true);
                    selected = 1;
                } else {
                    setMode(17);
                }
                break;
            case ITEMS:
                // Type 0 goods only show their first effect; the others are applied, and one is
                // used up if applying succeeds.
                if (Goods.items[id].type == 0) {
                    showMessage(Goods.items[id].name + ":" + Goods.describeEffects(id, new int[]{0})[0], 1);
                } else if (player.applyItem(id, true)) {
                    player.itemCounts[id]--;
                    refreshPlayerStats();
                    showMessage("使用" + Goods.items[id].name, 1);
                    int keep = selected;
                    initItemScreen(screenReturn);
                    selected = keep < screenItems.length ? keep : 0;
                }
                break;
            case EQUIP:
                // A negative id is a worn slot: it goes into the first empty bag slot, but only if
                // the bag has room.
                if (id < 0) {
                    if (player.equipIds[-1 - id] != 99 && player.firstEmptySlot() < Inventory.maxCapacity()) {
                        equip(player.firstEmptySlot(), -1 - id);
                    }
                } else {
                    int slot = 0;
                    // A bag item goes into the first empty worn slot; if none is empty it replaces
                    // the last slot.
                    while (slot < player.equipIds.length - 1 && player.equipIds[slot] != 99) {
                        slot++;
                    }
                    equip(id, slot);
                }
                initEquipScreen();
                break;
            case SKILLS:
                if (screenReturn == 17) {
                    screenOverBattle = false;
                    setMode(17);
                    BattleScene.instance.performAction(id);
                } else {
                    showMessage(Magic.describe(id), 1);
                }
                break;
            case SHOP:
                trade(id);
                break;
            case PAY_SHOP:
                // The billing event is the item id minus 2, so items 24 to 50 use events 22 to 48,
                // and "no" maps to -1.
                openChoice(Goods.items[id].name + "，是否发送短信购买？", new String[]{"是", "否"}, new int[]{id - 2, -1}, false);
                break;
        }
    }

    private void toggleMusic() {
        musicOn = !musicOn;
        if (music != null) {
            if (musicOn) {
                music.start();
            } else {
                music.stop();
            }
        }
    }

    /**
     * 背包第 bag 格与身上第 slot 件装备互换，两者都可为空
     */
    private void equip(int bag, int slot) {
        int newId = player.itemIds[bag];
        if (newId != 99 && Goods.items[newId].attributes[20] > player.stats[0]) {
            showMessage("等级不够", 1);
            return;
        }
        int oldId = player.equipIds[slot];
        player.swapWithEquip(bag, slot);
        player.equipped[equipSlots[slot]] = -1;
        if (oldId != 99) {
            player.applyItem(oldId, false);
        }
        if (newId != 99) {
            player.equipped[equipSlots[slot]] = (byte) newId;
            player.applyItem(newId, true);
        }
        refreshPlayerStats();
    }

    private void trade(int id) {
        Goods goods = Goods.items[id];
        if (shopAction == 0) {
            // Stat 17 is the gold. Buying needs enough gold and carrying room, and a type 2 item
            // also needs a free bag slot. It is then learned through learnSkill rather than
            // counted.
            if (player.stats[17] < goods.attributes[18]) {
                showMessage("金钱不足", 1);
            } else if (!player.canCarry(id, 1) || goods.type == 2 && player.firstEmptySlot() >= Inventory.maxCapacity()) {
                showMessage("背包已满", 1);
            } else {
                player.stats[17] -= goods.attributes[18];
                if (goods.type == 2) {
                    player.learnSkill(id);
                } else {
                    player.itemCounts[id]++;
                }
                showMessage("购买" + goods.name, 1);
            }
        } else {
            // A type 2 item can only be sold from the bag; if the only copy is worn, the sale is
            // refused.
            if (goods.type == 2) {
                int bag = 0;
                while (bag < player.itemIds.length && player.itemIds[bag] != id) {
                    bag++;
                }
                if (bag == player.itemIds.length) {
                    showMessage("装备中的物品不能出售", 1);
                    return;
                }
                player.removeItem(bag);
            }
            player.itemCounts[id]--;
            player.stats[17] += goods.attributes[19];
            showMessage("出售" + goods.name, 1);
        }
        // The list is rebuilt so the counts and gold are current, and the cursor is kept if the
        // row still exists.
        int keep = selected;
        initShopScreen(shopType, shopAction);
        selected = keep < screenItems.length ? keep : 0;
    }

    private void drawScreen(Graphics g) {
        drawPanel(g, 0, 0, screenWidth, screenHeight);
        Collision.drawText(g, screenTitle + (screen == SHOP || screen == STATUS ? "  金钱:" + player.stats[17] : ""), screenWidth >> 1, 4, 17);
        // Visible rows are the screen height in lines minus 4, and the list scrolls so the
        // selection is the last visible row. With 208 pixels and 16 pixel lines, rows is 9, and
        // selecting 12 shows rows 4 to 12.
        int rows = (screenHeight - fontHeight * 4) / fontHeight;
        int first = selected >= rows ? selected - rows + 1 : 0;
        for (int i = first; i < screenItems.length && i < first + rows; i++) {
            int y = 8 + fontHeight * (i - first + 1);
            if (i == selected) {
                g.setColor(0x4040c0);
                g.fillRect(2, y, screenWidth - 4, fontHeight);
            }
            Image icon = null;
            if (screen == ITEMS || screen == SHOP || screen == PAY_SHOP) {
                icon = Goods.getImage(screenIds[i]);
            } else if (screen == SKILLS) {
                icon = Magic.getIcon(screenIds[i]);
            }
            if (icon != null) {
                g.drawRegion(icon, 0, 0, Math.min(icon.getWidth(), fontHeight), Math.min(icon.getHeight(), fontHeight), 0, 6, y, 20);
            }
            Collision.drawText(g, screenItems[i], icon == null ? 8 : 10 + fontHeight, y, 20);
        }
        String info = null;
        // On the equipment screen only bag rows have item details, and their bag index is turned
        // into an item id first.
        if (screenItems.length > 0 && (screen == ITEMS || screen == SHOP || screen == PAY_SHOP || screen == EQUIP && screenIds[selected] >= 0)) {
            int id = screen == EQUIP ? player.itemIds[screenIds[selected]] : screenIds[selected];
            String[] effects = Goods.describeEffects(id, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13});
            info = "";
            for (int i = 0; i < effects.length; i++) {
                info += effects[i] + " ";
            }
        } else if (screenItems.length > 0 && screen == SKILLS) {
            info = Magic.describe(screenIds[selected]);
        }
        if (info != null) {
            String[] lines = Collision.wrapText(font, info, screenWidth - 8);
            // Only the first 3 wrapped lines of the details fit in the bottom area.
            for (int i = 0; i < lines.length && i < 3; i++) {
                Collision.drawText(g, lines[i], 4, screenHeight - fontHeight * (3 - i) - 2, 20);
            }
        }
    }

    // ---------------------------------------------------------------- 战斗

    public void spawnFight(int monsterId, int n) {
        if (music != null) {
            music.stop();
            music.close();
        }
        music = new MusicPlayer("fight");
        waitOn(BATTLE);
        battle = new BattleScene(monsterId);
        setMode(17);
    }

    public void resumeScene(boolean musicActive) {
        // Outcome 0 when false is passed, 1 when no enemies are left, 2 otherwise; scripts read it
        // from register 13. Outcome 0 goes back to the title.
        int outcome = !musicActive ? 0 : BattleScene.enemiesLeft <= 0 ? 1 : 2;
        scriptRunner.registers[13] = outcome;
        battle = null;
        BattleScene.instance = null;
        if (outcome == 0) {
            openTitle();
            return;
        }
        // the battle moved the map's camera: bring it back over the hero
        centerCamera();
        setMode(1);
        initScene();
        if (music != null) {
            music.start();
        }
        release(BATTLE);
    }

    public void refreshPlayerStats() {
        // Only a running battle keeps its own hero stats, so outside battle nothing needs
        // refreshing.
        if (battle != null) {
            BattleScene.resetHeroStats();
        }
    }

    // ---------------------------------------------------------------- 计费

    public void onTriggerEvent(int c) {
        // The event index is the argument minus 5. The script is paused directly, since this may
        // run outside a script step.
        openChoice("需要发送短信开通，是否继续？", new String[]{"是", "否"}, new int[]{c - 5, -1}, false);
        scriptRunner.waiting = true;
    }

    public void openShopMenu(int kind) {
        // Defeat prompt: three paid options with events 51 to 53; declining it ends the battle as
        // a defeat.
        openChoice("主角倒下了，是否发送短信复活？", new String[]{"复活", "复活并升级", "复活并得金钱", "放弃"}, new int[]{51, 52, 53, -1}, true);
    }

    /**
     * Makes a script wait until the choice is resolved; choiceMode then routes input and drawing
     * to the box.
     */
    private void openChoice(String text, String[] options, int[] events, boolean defeat) {
        choiceText = text;
        choiceOptions = options;
        choiceEvents = events;
        choiceIndex = 0;
        choiceDefeat = defeat;
        waitOn(PURCHASE);
        choiceMode = true;
    }

    /**
     * Does not clear choiceMode; declineChoice does that before calling here.
     */
    public void clearChoices() {
        choiceOptions = null;
        choiceEvents = null;
        release(PURCHASE);
    }

    public void updateChoiceBox() {
        // Up, left, digit 2 and digit 4 move back, down, right, digit 8 and digit 6 move forward,
        // wrapping around the options.
        if (wasKeyPressed(2048) || wasKeyPressed(8) || wasKeyPressed(8192) || wasKeyPressed(32)) {
            choiceIndex = (choiceIndex + choiceOptions.length - 1) % choiceOptions.length;
        } else if (wasKeyPressed(4096) || wasKeyPressed(512) || wasKeyPressed(16384) || wasKeyPressed(128)) {
            choiceIndex = (choiceIndex + 1) % choiceOptions.length;
        } else if (wasKeyPressed(524288)) {
            declineChoice();
        } else if (fire()) {
            // An option with event -1 counts as declining, the same as the back key.
            if (choiceEvents[choiceIndex] == -1) {
                declineChoice();
                return;
            }
            gatedFlag = false;
            // The purchase object is given the event and the mode current before the switch to 19.
            AClosure purchase = new AClosure(this, choiceEvents[choiceIndex], mode);
            setMode(19);
            purchase.start();
        }
    }

    private void declineChoice() {
        choiceMode = false;
        // The defeat flag is read before clearing, and only a declined defeat prompt shows the
        // battle's defeat.
        boolean defeat = choiceDefeat;
        clearChoices();
        if (defeat) {
            BattleScene.instance.showDefeat();
        }
    }

    public void drawChoiceBox(Graphics g) {
        // The box is sized from the wrapped text plus one line per option and centered; the
        // selected option is marked with "> ".
        String[] lines = Collision.wrapText(font, choiceText, screenWidth - 30);
        int h = (lines.length + choiceOptions.length) * fontHeight + 10;
        int y = (screenHeight - h) >> 1;
        drawPanel(g, 10, y, screenWidth - 20, h);
        for (int i = 0; i < lines.length; i++) {
            Collision.drawText(g, lines[i], screenWidth >> 1, y + 5 + i * fontHeight, 17);
        }
        for (int i = 0; i < choiceOptions.length; i++) {
            Collision.drawText(g, (i == choiceIndex ? "> " : "") + choiceOptions[i], screenWidth >> 1, y + 5 + (lines.length + i) * fontHeight, 17);
        }
    }
}
