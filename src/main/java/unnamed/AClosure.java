/*
 * Resumes an event from the count of already-shown lines that saveBuf holds for it, so an
 * interrupted event picks up after its last shown line instead of replaying. The constructor
 * reloads save data before reading that count, and run() then advances the count and the script
 * position together. Effects fire only after the whole script ran without a halt. Most cases then
 * zero their counter so the event can be shown again from its first line. A line that fails to
 * show skips both the effect and the final save.
 */
package unnamed;

// Thread that steps through an event's script lines, saving progress after
// each one, then applies the event's effect and returns to the given mode.
final class AClosure extends Thread {

    /**
     * eventNum indexes saveBuf directly while the script is looked up under eventNum + 100, e.g.
     * event 7 reads script 107 and its count from saveBuf[7].
     */
    public AClosure(RpgCanvas caller, int eventNum, int mode) {
        this.caller = caller;
        // Loaded before saveBuf is read below, so progress starts from what was last stored.
        caller.loadSaveData();
        this.mode = mode;
        eventId = eventNum + 100;
        total = caller.textProvider.lineCount(eventId);
        progress = caller.saveBuf[eventNum];
    }
   //事件线程的执行
    public final synchronized void run() {
        // Any exception inside the loop, including a line that fails to show, jumps to the catch,
        // which restores the mode and returns without applying the effect or storing save data
        // again.
        try {
          //逐个显示事件文本，直到最后一条或者被打断
            // Step through the event script line by line until it ends
            // or is halted.
            while (progress < total) {
                // A halt leaves progress below total, so the effect check after the loop fails and
                // a later run resumes at this same line.
                if (caller.gatedFlag) {
                    break;
                }
                boolean hasText = caller.textProvider.showLine(
                        eventId, progress + 1, true);

                if (!hasText) {
                    throw new Exception();
                }
                // progress and the saved counter move together and are stored at once, so a run
                // cut off mid-script resumes after the last line actually shown.
                progress++;
                caller.saveBuf[eventId - 100]++;
                caller.storeSaveData();
            }
        } catch (Exception _e) {
            RpgCanvas rpgcanvas = caller;
            rpgcanvas.setMode(mode);
            return;
        }
      //事件结束后，根据eventNum执行相应的脚本动作（Switch）
        if (!caller.gatedFlag && progress >= total) {
            switch (eventId - 100) {
                // Cases 0 to 3 set flagA and clear scriptRunner.waiting; they are the only cases
                // that touch waiting.
                case 0:
                    caller.flagA = 1;
                    caller.scriptRunner.waiting = false;
                    break;

                case 1:
                    caller.flagA = 2;
                    caller.scriptRunner.waiting = false;
                    break;

                case 2:
                    caller.flagA = 2;
                    RpgCanvas.player.stats[17] += 1000;
                    caller.scriptRunner.waiting = false;
                    break;

                case 3:
                    caller.flagA = 2;
                    // Grants five skills at once, the same ids that cases 27, 33, 38, 42 and 48
                    // grant one at a time.
                    RpgCanvas.player.learnSkill(29);
                    RpgCanvas.player.learnSkill(35);
                    RpgCanvas.player.learnSkill(40);
                    RpgCanvas.player.learnSkill(44);
                    RpgCanvas.player.learnSkill(50);
                    caller.scriptRunner.waiting = false;
                    break;

                case 4:
                    caller.startSaving();
                    // Zeroing after startSaving keeps this event repeatable; case 5 does not zero,
                    // so its counter stays at total.
                    caller.saveBuf[4] = 0;
                    break;

                case 5:
                    caller.flagA = 2;
                    caller.startSaving();
                    break;

                case 6:
                    // The map load depends on stats[18]: 29 and 55 each pick their own call, and
                    // any other value takes the last one.
                    if (RpgCanvas.player.stats[18] == 29) {
                        caller.loadMapState(1, 7, 30, 11, 38, 0);
                    } else if (RpgCanvas.player.stats[18] == 55) {
                        caller.loadMapState(19, 28, 0, 32, 7, 2);
                    } else {
                        caller.loadMapState(1, 6, 14, 14, 18, 0);
                    }
                    caller.saveBuf[6] = 0;
                    break;

                case 7:
                    // Passes gainExp the gap between maxForLevel of stats[0] + 1 and stats[1];
                    // e.g. a result of 500 with stats[1] at 320 gains 180.
                    int statePtr = caller.maxForLevel(RpgCanvas.player.stats[0] + 1);
                    RpgCanvas.player.gainExp(statePtr - RpgCanvas.player.stats[1]);
                    caller.saveBuf[7] = 0;
                    break;

                case 8:
                    RpgCanvas.player.stats[17] += 1000;
                    caller.saveBuf[8] = 0;
                    break;

                case 9:
                    RpgCanvas.player.stats[17] += 3000;
                    caller.saveBuf[9] = 0;
                    break;

                case 10:
                    caller.flagB = 1;
                    break;

                case 11:
                    // Doubles stats[3] (40 becomes 80), then copies it and stats[2] into
                    // derivedStats so both derived values equal the base ones.
                    RpgCanvas.player.stats[3] = RpgCanvas.player.stats[3] * 2;
                    RpgCanvas.player.derivedStats[3] = RpgCanvas.player.stats[3];
                    RpgCanvas.player.derivedStats[2] = RpgCanvas.player.stats[2];
                    caller.saveBuf[11] = 0;
                    break;

                case 12:
                    // Same pattern as case 11, applied to stats[5] and stats[4].
                    RpgCanvas.player.stats[5] = RpgCanvas.player.stats[5] * 2;
                    RpgCanvas.player.derivedStats[5] = RpgCanvas.player.stats[5];
                    RpgCanvas.player.derivedStats[4] = RpgCanvas.player.stats[4];
                    caller.saveBuf[12] = 0;
                    break;

                case 13:
                    // Cases 13 to 21 and 50 each add to one itemCounts slot; only case 15 adds
                    // three instead of one.
                    RpgCanvas.player.itemCounts[20]++;
                    caller.saveBuf[13] = 0;
                    break;

                case 14:
                    RpgCanvas.player.itemCounts[8]++;
                    caller.saveBuf[14] = 0;
                    break;

                case 15:
                    RpgCanvas.player.itemCounts[9] += 3;
                    caller.saveBuf[15] = 0;
                    break;

                case 16:
                    RpgCanvas.player.itemCounts[10]++;
                    caller.saveBuf[16] = 0;
                    break;

                case 17:
                    RpgCanvas.player.itemCounts[11]++;
                    caller.saveBuf[17] = 0;
                    break;

                case 18:
                    RpgCanvas.player.itemCounts[12]++;
                    caller.saveBuf[18] = 0;
                    break;

                case 19:
                    RpgCanvas.player.itemCounts[21]++;
                    caller.saveBuf[19] = 0;
                    break;

                case 20:
                    RpgCanvas.player.itemCounts[22]++;
                    caller.saveBuf[20] = 0;
                    break;

                case 21:
                    RpgCanvas.player.itemCounts[23]++;
                    caller.saveBuf[21] = 0;
                    break;

                case 22:
                    // Cases 22 to 48 each teach skill id case + 2, e.g. case 22 teaches 24 and
                    // case 48 teaches 50.
                    RpgCanvas.player.learnSkill(24);
                    caller.saveBuf[22] = 0;
                    break;

                case 23:
                    RpgCanvas.player.learnSkill(25);
                    caller.saveBuf[23] = 0;
                    break;

                case 24:
                    RpgCanvas.player.learnSkill(26);
                    caller.saveBuf[24] = 0;
                    break;

                case 25:
                    RpgCanvas.player.learnSkill(27);
                    caller.saveBuf[25] = 0;
                    break;

                case 26:
                    RpgCanvas.player.learnSkill(28);
                    caller.saveBuf[26] = 0;
                    break;

                case 27:
                    RpgCanvas.player.learnSkill(29);
                    caller.saveBuf[27] = 0;
                    break;

                case 28:
                    RpgCanvas.player.learnSkill(30);
                    caller.saveBuf[28] = 0;
                    break;

                case 29:
                    RpgCanvas.player.learnSkill(31);
                    caller.saveBuf[29] = 0;
                    break;

                case 30:
                    RpgCanvas.player.learnSkill(32);
                    caller.saveBuf[30] = 0;
                    break;

                case 31:
                    RpgCanvas.player.learnSkill(33);
                    caller.saveBuf[31] = 0;
                    break;

                case 32:
                    RpgCanvas.player.learnSkill(34);
                    caller.saveBuf[32] = 0;
                    break;

                case 33:
                    RpgCanvas.player.learnSkill(35);
                    caller.saveBuf[33] = 0;
                    break;

                case 34:
                    RpgCanvas.player.learnSkill(36);
                    caller.saveBuf[34] = 0;
                    break;

                case 35:
                    RpgCanvas.player.learnSkill(37);
                    caller.saveBuf[35] = 0;
                    break;

                case 36:
                    RpgCanvas.player.learnSkill(38);
                    caller.saveBuf[36] = 0;
                    break;

                case 37:
                    RpgCanvas.player.learnSkill(39);
                    caller.saveBuf[37] = 0;
                    break;

                case 38:
                    RpgCanvas.player.learnSkill(40);
                    caller.saveBuf[38] = 0;
                    break;

                case 39:
                    RpgCanvas.player.learnSkill(41);
                    caller.saveBuf[39] = 0;
                    break;

                case 40:
                    RpgCanvas.player.learnSkill(42);
                    caller.saveBuf[40] = 0;
                    break;

                case 41:
                    RpgCanvas.player.learnSkill(43);
                    caller.saveBuf[41] = 0;
                    break;

                case 42:
                    RpgCanvas.player.learnSkill(44);
                    caller.saveBuf[42] = 0;
                    break;

                case 43:
                    RpgCanvas.player.learnSkill(45);
                    caller.saveBuf[43] = 0;
                    break;

                case 44:
                    RpgCanvas.player.learnSkill(46);
                    caller.saveBuf[44] = 0;
                    break;

                case 45:
                    RpgCanvas.player.learnSkill(47);
                    caller.saveBuf[45] = 0;
                    break;

                case 46:
                    RpgCanvas.player.learnSkill(48);
                    caller.saveBuf[46] = 0;
                    break;

                case 47:
                    RpgCanvas.player.learnSkill(49);
                    caller.saveBuf[47] = 0;
                    break;

                case 48:
                    RpgCanvas.player.learnSkill(50);
                    caller.saveBuf[48] = 0;
                    break;

                case 49:
                    // Sets itemCount to 5 outright rather than adding to it.
                    RpgCanvas.player.itemCount = 5;
                    caller.saveBuf[49] = 0;
                    break;

                case 50:
                    RpgCanvas.player.itemCounts[7]++;
                    caller.saveBuf[50] = 0;
                    break;

                case 51:
                    // Cases 51 to 53 call BattleScene.restoreHero first; 52 then repeats case 7's
                    // gain and 53 adds 1200 to stats[17].
                    BattleScene.restoreHero();
                    caller.saveBuf[51] = 0;
                    break;

                case 52:
                    BattleScene.restoreHero();
                    int l = caller.maxForLevel(RpgCanvas.player.stats[0] + 1);
                    RpgCanvas.player.gainExp(l - RpgCanvas.player.stats[1]);
                    caller.saveBuf[52] = 0;
                    break;

                case 53:
                    BattleScene.restoreHero();
                    RpgCanvas.player.stats[17] += 1200;
                    caller.saveBuf[53] = 0;
                    break;
            }
           //后续重置
            caller.storeSaveData();
            // Choice state is cleared only after a completed, unhalted run; halted runs leave it
            // as it was.
            caller.choiceMode = false;
            caller.clearChoices();
        }
        // Both the halted and the completed path end here, returning caller to the mode captured
        // at construction.
        RpgCanvas rpgcanvas1 = caller;
        rpgcanvas1.setMode(mode);
    }

    private final RpgCanvas caller;
    /**
     * Mode that caller is put back into on every exit path.
     */
    int mode;
    /**
     * Script key, always the event number plus 100; the switch subtracts 100 to get back the
     * saveBuf index.
     */
    int eventId;
    /**
     * Number of script lines, fixed at construction.
     */
    int total;
    /**
     * Lines shown so far, incremented in step with the event's saveBuf counter.
     */
    int progress;
}
