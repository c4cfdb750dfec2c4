package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;

import com.evvonix.rpg.Goods;
import com.evvonix.rpg.Hero;
import com.evvonix.rpg.Magic;
import com.evvonix.rpg.Monster;
import com.evvonix.rpg.Npc;

public final class ScriptRunner {
    private int pc = 0;
    private int jumpTarget;
    private String[] lines = null;
    public boolean waiting;
    public int[] registers = new int[20];
    public int[] variables = new int[10];
    private int compareResult;
    public RpgCanvas game;

    public ScriptRunner(RpgCanvas game) {
        this.game = game;
    }

    public final synchronized void loadScript(String scriptName) {
        if (scriptName.indexOf(".scr") == -1) {
            scriptName = scriptName + ".scr";
        }
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(scriptName));

        try {
            short lineCount = stream.readShort();
            this.lines = new String[lineCount];

            for (int i = 0; i < lineCount; i++) {
                this.lines[i] = Collision.readString(stream);
            }

            this.pc = 0;
            this.waiting = false;
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The first character selects the source of the value, the rest names or indexes it.
    private int evalOperand(String operand) {
        char opType = operand.charAt(0);
        int value = 0;
        String identifier = operand.substring(1);
        int index = 0;

        switch (opType) {
            case 'V':
                index = Integer.parseInt(identifier);
                if (opType >= 0 && index < 10) {
                    value = this.variables[index];
                }
                break;
            case 'R':
                index = Integer.parseInt(identifier);
                if (opType >= 0 && index < this.registers.length) {
                    value = this.registers[index];
                }
                break;
            case 'H':
                int statIdx = Hero.findStatIndex(identifier);
                if (statIdx != -1) {
                    value = RpgCanvas.player.stats[statIdx];
                }
                break;
            case 'L':
                value = (short) Integer.parseInt(identifier);
                break;
            case 'M':
                value = RpgCanvas.map.mapId;
                break;
            case 'B':
                index = Goods.indexOf(identifier);
                if (index != -1) {
                    value = RpgCanvas.player.itemCounts[index];
                }
                break;
            case 'N':
                index = Npc.indexOf(identifier);
                if (index != -1) {
                    value = Npc.saveData[index];
                }
                break;
            case 'G':
                index = Monster.indexOf(identifier);
                if (index != -1) {
                    value = Monster.saveData[index];
                }
                break;
            case 'F':
                index = Magic.indexOf(identifier);
                if (index != -1) {
                    value = RpgCanvas.player.learnedMagic[index];
                }
        }

        return value;
    }

    private void assignValue(String identifier, char operator, int value) {
        char opType = identifier.charAt(0);
        String key = identifier.substring(1);
        int index = 0;

        switch (opType) {
            case 'V':
                index = Integer.parseInt(key);
                if (opType >= 0 && index < 10) {
                    switch (operator) {
                        case '\t':
                            this.variables[index] = value;
                            break;
                        case '\f':
                            this.variables[index]++;
                            break;
                        case '\r':
                            this.variables[index]--;
                    }
                }
                break;
            case 'R':
                index = Integer.parseInt(key);
                if (opType >= 0 && index < this.registers.length) {
                    switch (operator) {
                        case '\t':
                            this.registers[index] = value;
                            break;
                        case '\f':
                            this.registers[index]++;
                            break;
                        case '\r':
                            this.registers[index]--;
                    }
                }
                break;
            case 'H':
                int statIdx = Hero.findStatIndex(key);
                if (statIdx != -1) {
                    switch (operator) {
                        case '\t':
                            RpgCanvas.player.stats[statIdx] = value;
                            break;
                        case '\f':
                            RpgCanvas.player.stats[statIdx]++;
                            break;
                        case '\r':
                            RpgCanvas.player.stats[statIdx]--;
                    }
                }
                break;
            case 'B':
                index = Goods.indexOf(key);
                if (index != -1) {
                    switch (operator) {
                        case '\t':
                            RpgCanvas.player.itemCounts[index] = (byte) value;
                            break;
                        case '\f':
                            RpgCanvas.player.itemCounts[index]++;
                            break;
                        case '\r':
                            RpgCanvas.player.itemCounts[index]--;
                    }
                }
                break;
            case 'D':
                RpgCanvas.player.direction = value;
                break;
            case 'N':
                index = Npc.indexOf(key);
                if (index != -1) {
                    switch (operator) {
                        case '\t':
                            Npc.saveData[index] = (byte) value;
                            break;
                        case '\f':
                            Npc.saveData[index]++;
                            break;
                        case '\r':
                            Npc.saveData[index]--;
                    }
                }
                break;
            case 'G':
                index = Monster.indexOf(key);
                if (index != -1) {
                    switch (operator) {
                        case '\t':
                            Monster.saveData[index] = (byte) value;
                            break;
                        case '\f':
                            Monster.saveData[index]++;
                            break;
                        case '\r':
                            Monster.saveData[index]--;
                    }
                }
                break;
            case 'F':
                index = Magic.indexOf(key);
                if (index != -1) {
                    switch (operator) {
                        case '\t':
                            RpgCanvas.player.learnedMagic[index] = (byte) value;
                            break;
                        case '\f':
                            RpgCanvas.player.learnedMagic[index]++;
                            break;
                        case '\r':
                            RpgCanvas.player.learnedMagic[index]--;
                    }
                }
        }

    }

    private void calcArithmetic(String instruction, char op) {
        int commaIdx = instruction.indexOf(',');
        String leftOp = instruction.substring(1, commaIdx);
        String rightOp = instruction.substring(1 + commaIdx);
        int leftVal = evalOperand(leftOp);
        int rightVal = evalOperand(rightOp);

        switch (op) {
            case '\b':
                this.compareResult = leftVal - rightVal;
                break;
            case '\n':
                this.registers[0] = leftVal + rightVal;
                break;
            case '\u000b':
                this.registers[1] = leftVal - rightVal;
                break;
            case '\u000e':
                this.registers[2] = leftVal * rightVal;
                break;
            case '\u000f':
                this.registers[3] = leftVal / rightVal;
        }

    }

    public final synchronized void step() {
        if (!this.waiting && this.lines != null && this.pc < this.lines.length) {
            String currentLine = this.lines[this.pc];
            char opType = currentLine.charAt(0);

            String key;
            switch (opType) {
                case '\u0000':
                    ++this.pc;
                    break;
                case '\u0001':
                    this.pc = currentLine.charAt(1);
                    break;
                case '\u0002':
                    this.jumpTarget = currentLine.charAt(1);
                    if (this.compareResult == 0) {
                        this.pc = this.jumpTarget;
                        break;
                    }

                    ++this.pc;
                    break;
                case '\u0003':
                    this.jumpTarget = currentLine.charAt(1);
                    if (this.compareResult != 0) {
                        this.pc = this.jumpTarget;
                        break;
                    }

                    ++this.pc;
                    break;
                case '\u0004':
                    this.jumpTarget = currentLine.charAt(1);
                    if (this.compareResult > 0) {
                        this.pc = this.jumpTarget;
                        break;
                    }

                    ++this.pc;
                    break;
                case '\u0005':
                    this.jumpTarget = currentLine.charAt(1);
                    if (this.compareResult < 0) {
                        this.pc = this.jumpTarget;
                        break;
                    }

                    ++this.pc;
                    break;
                case '\u0006':
                    this.jumpTarget = currentLine.charAt(1);
                    if (this.compareResult <= 0) {
                        this.pc = this.jumpTarget;
                        break;
                    }

                    ++this.pc;
                    break;
                case '\u0007':
                    this.jumpTarget = currentLine.charAt(1);
                    if (this.compareResult >= 0) {
                        this.pc = this.jumpTarget;
                        break;
                    }

                    ++this.pc;
                    break;
                case '\b':
                    this.calcArithmetic(currentLine, opType);
                    ++this.pc;
                    break;
                case '\t': {
                    // Target before the comma, value expression after it.
                    int commaIdx = currentLine.indexOf(',');
                    int value = this.evalOperand(currentLine.substring(1 + commaIdx));
                    this.assignValue(currentLine.substring(1, commaIdx), opType, value);
                    ++this.pc;
                    break;
                }
                case '\f':
                case '\r':
                    assignValue(currentLine.substring(1), opType, 0);
                    ++this.pc;
                    break;
                case '\n':
                    this.calcArithmetic(currentLine, opType);
                    ++this.pc;
                    break;
                case '\u000b':
                    this.calcArithmetic(currentLine, opType);
                    ++this.pc;
                    break;
                case '\u000e':
                    this.calcArithmetic(currentLine, opType);
                    ++this.pc;
                    break;
                case '\u000f':
                    this.calcArithmetic(currentLine, opType);
                    ++this.pc;
                    break;
                case '\u0010':
                    this.registers[4] = Collision.check(currentLine.charAt(1), currentLine.charAt(2));
                    ++this.pc;
                    break;
                case '\u0011':
                    key = currentLine.substring(1);
                    if (key.charAt(0) != 'M' || key.charAt(1) == 'M') {
                        this.game.showDialog(key, false);
                    } else {
                        this.game.showMessage(key.substring(1), 1);
                    }

                    ++this.pc;
                    this.waiting = true;
                    break;
                case '\u0012':
                    char nameLen = currentLine.charAt(1);
                    key = currentLine.substring(2, 2 + nameLen);
                    char targetX = currentLine.charAt(2 + nameLen);
                    char targetY = currentLine.charAt(3 + nameLen);
                    RpgCanvas.moveSpriteTo(key, targetX, targetY);
                    ++this.pc;
                    break;
                case '\u0013':
                    RpgCanvas.setPlayerPos(currentLine.charAt(1), currentLine.charAt(2), currentLine.charAt(3));
                    ++this.pc;
                    break;
                case '\u0014':
                    this.game.showTextPage(currentLine.substring(1), this.game.mode, "");
                    this.waiting = true;
                    ++this.pc;
                    break;
                case '\u0015':
                    if (currentLine.charAt(1) == 'M') {
                        this.game.nextMode = this.game.mode;
                        this.game.setMode(18);
                        this.game.scrollY = RpgCanvas.instance.screenHeight - RpgCanvas.fontHeight;
                    } else {
                        this.game.showCredits(currentLine.substring(1), this.game.mode, true);
                    }

                    this.waiting = true;
                    ++this.pc;
                    break;
                case '\u0016':
                    this.game.showCenteredText(currentLine.substring(1), this.game.mode);
                    this.waiting = true;
                    ++this.pc;
                    break;
                case '\u0017':
                    this.game.loadMapState(currentLine.charAt(1), currentLine.charAt(2), currentLine.charAt(3), currentLine.charAt(4), currentLine.charAt(5), currentLine.charAt(6));
                    this.waiting = true;
                    ++this.pc;
                    break;
                case '\u0018':
                    TaskManager.enable(currentLine.substring(1));
                    ++this.pc;
                    break;
                case '\u0019':
                    TaskManager.disable(currentLine.substring(1));
                    ++this.pc;
                    break;
                case '\u001a':
                    RpgCanvas.hideSprite(currentLine.substring(1));
                    ++this.pc;
                    break;
                case '\u001b':
                    RpgCanvas.setSpriteState(currentLine.substring(2), currentLine.charAt(1));
                    ++this.pc;
                    break;
                case '\u001c':
                    RpgCanvas.spawnMonster(currentLine.substring(3), (short) currentLine.charAt(1), (short) currentLine.charAt(2));
                    ++this.pc;
                    break;
                case '\u001d':
                    if (currentLine.substring(1).equals("ALL")) {
                        RpgCanvas.disableAllMonsters();
                    } else {
                        RpgCanvas.disableMonsters(currentLine.substring(1));
                    }

                    ++this.pc;
                    break;
                case '\u001e':
                    RpgCanvas.player.startMove(currentLine.charAt(1), currentLine.charAt(2));
                    this.waiting = true;
                    ++this.pc;
                    break;
                case '\u001f':
                    this.game.showInfoBox(currentLine.substring(1));
                    this.waiting = true;
                    ++this.pc;
                    break;
                case ' ':
                    this.game.setMode(currentLine.charAt(1));
                    ++this.pc;
                    break;
                case '!':
                    this.game.transitioning = true;
                    ++this.pc;
                    break;
                case '"':
                    RpgCanvas.spawnSprite(currentLine.substring(4), currentLine.charAt(1), currentLine.charAt(2), currentLine.charAt(3));
                    ++this.pc;
                    break;
                case '#':
                    short shopId = (short) currentLine.charAt(1);
                    short shopAction = (short) currentLine.charAt(2);
                    this.game.initShopScreen(shopId, shopAction);
                    ++this.pc;
                    this.waiting = true;
                    break;
                case '$':
                    this.game.initStatusScreen();
                    ++this.pc;
                    this.waiting = true;
                    break;
                case '%':
                    this.registers[13] = -1;
                    ++this.pc;
                    int monsterId = Monster.indexOf(currentLine.substring(2));
                    if (monsterId != -1) {
                        this.game.spawnFight(monsterId, currentLine.charAt(1));
                        this.waiting = true;
                    }
                    break;
                case '&':
                    this.game.playEffect((short) currentLine.charAt(1), (short) currentLine.charAt(2), (short) currentLine.charAt(3), currentLine.substring(4));
                    ++this.pc;
                    this.waiting = true;
                    break;
                case '\'':
                    this.game.openMainMenu(false);
                    ++this.pc;
                    break;
                case '(':
                    int comma = currentLine.lastIndexOf(',');
                    String npcName = currentLine.substring(1, comma);
                    String portrait = currentLine.substring(comma + 1);
                    int npcIdx = Npc.indexOf(npcName);
                    if (npcIdx != -1) {
                        Npc.portraits[npcIdx] = portrait;
                    }

                    ++this.pc;
                    break;
                case ')':
                    if (currentLine.charAt(1) < 5) {
                        this.game.closeDialog();
                    } else {
                        this.game.onTriggerEvent(currentLine.charAt(1));
                    }

                    ++this.pc;
                    break;
                case '*':
                    this.game.showMessage(currentLine.substring(1), 1);
                    ++this.pc;
                    break;
                case '+':
                    try {
                        RpgCanvas.midlet.platformRequest("http://" + currentLine.substring(1));
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }

                    ++this.pc;
            }

        }
    }
}
