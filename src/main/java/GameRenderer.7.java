/*
 * Sets up a match from a table of setup values, runs a lineup screen where the player swaps cells
 * or queues substitutions, and picks random team codes and advice. It also tints a palette image
 * with a team's colour and saves per-team stats as a 1200-byte record. Most state is shared
 * through static arrays. indexCurr maps cell positions to player indexes, texts holds three char
 * rows per cell with flag bits in the third row, and dataC queues substitution pairs that
 * commitSwap applies and refreshPositions reloads. applySetup expects setupValues to be filled
 * first and ends by starting the chosen scene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameRenderer {
    private static Image backImg;
    private static Graphics screenGraphics;
    public static int textColor;
    private static byte[] constantData;
    private static int constantDataOffset;
    private static int currentChunkDataIndex;
    private static int currentChunkEndOffset;
    private static byte[] stringData;
    private static int[] point = new int[2];
    private static Sprite[] images;
    public static TextBuffer mainText;
    public static Callback midlet;
    public static int offsetYLeds;
    public static int[] dataH;
    /**
     * Maps a cell position (0..19) to the player index that dataD entries are keyed by; swapSlots
     * and commitSwap exchange entries so the data follows the player.
     */
    public static int[] indexCurr;
    public static int[] dataF;
    public static int pauseMode;
    public static short[] bricks = new short[8];
    public static int alertCode;
    public static int indexOld;
    private static TextBuffer textGameOver;
    public static int[] dataD;
    public static boolean isToolsOnScreen = false;
    /**
     * applySetup reads indexes 0 to 4 and 6 to 9 of these 13 entries.
     */
    public static int[] setupValues = new int[13];
    public static boolean resultPending = false;
    public static TextBuffer tempText = new TextBuffer();
    private static byte[] dataB;
    public static boolean inMatch;
    public static int startedX;
    public static int bonusCount;
    /**
     * Two buffers, one chosen by activeIndex; each cell owns three consecutive rows from cell*3,
     * and char 0 of its third row holds flag bits such as 0x2/0x4 (set in applySetup), 0x8 (item
     * 4), 0x10 and 0x20 (substituted out and in).
     */
    public static char[][][] texts;
    public static int activeIndex = 0;
    public static int otherIndex = 1;
    public static int[] dataE;
    public static int[] dataG;
    /**
     * While true, a selection spends the item kind held in dataH[240] instead of editing the
     * lineup.
     */
    private static boolean usingItem = false;
    /**
     * Per group, 20 teams times 6 shorts each, the layout loadTeamStats and saveTeamStats
     * serialise.
     */
    public static short[][] level;
    /**
     * First dataC entry that refreshPositions reloads.
     */
    public static int indexCurr2;
    /**
     * Count of substitutions applied so far, which is also the index of the next dataC pair to
     * fill.
     */
    public static int originY;
    /**
     * Substitution queue: entry k keeps its two cells at 2k and 2k+1.
     */
    public static int[] dataC;

    /**
     * Copies setupValues into match state: indexes 2 and 3 go to playerFlags column 6 of each
     * team, 1 and 0 to the period and minutes, 6 to the current team, 8 and 9 to objectState, 4
     * picks a slot-marking mode and 7 the way the match starts.
     */
    public static final void applySetup() {
        isToolsOnScreen = false;
        ActorStateMachine.playerFlags[0][6] = (short) setupValues[2];
        ActorStateMachine.playerFlags[1][6] = (short) setupValues[3];
        // When either team's column-6 value is nonzero, column 9 gets that value plus 0..2 and
        // column 8 gets column 9 plus 0..2, because abs of nextRandom() % 3 is at most 2. For
        // example 2 may become 3 and then 4, so column 8 >= column 9 >= column 6. The team with
        // the higher value gets 60 in column 7; on a tie team 1 gets 60.
        if (ActorStateMachine.playerFlags[0][6] != 0 || ActorStateMachine.playerFlags[1][6] != 0) {
            for (int i = 0; i < 2; i++) {
                ActorStateMachine.playerFlags[i][9] = (short) (ActorStateMachine.playerFlags[i][6] + MathUtil.abs(MathUtil.random() % 3));
                ActorStateMachine.playerFlags[i][8] = (short) (ActorStateMachine.playerFlags[i][9] + MathUtil.abs(MathUtil.random() % 3));
            }
            if (ActorStateMachine.playerFlags[0][6] > ActorStateMachine.playerFlags[1][6]) {
                ActorStateMachine.playerFlags[0][7] = 60;
                ActorStateMachine.playerFlags[1][7] = 40;
            } else {
                ActorStateMachine.playerFlags[0][7] = 40;
                ActorStateMachine.playerFlags[1][7] = 60;
            }
        }
        GameLogic.periodIndex = setupValues[1];
        GameLogic.minutes = setupValues[0];
        // Worked example: minutes 2 and a limit of 1000 give 2*1000 + 999 = 2999, one below the
        // start of the next minute.
        GameLogic.periodStartTime = (GameLogic.minutes * GameLogic.periodLimitMs) + (GameLogic.periodLimitMs - 1);
        GameLogic.elapsedMs = GameLogic.periodStartTime;
        GameLogic.currentTeam = setupValues[6];
        ActorStateMachine.objectState[0] = setupValues[8];
        ActorStateMachine.objectState[1] = setupValues[9];
        // Mode 1 marks one slot whose field 40 is 1 with bit 2, mode 2 marks two slots among 1..10
        // with bit 2, and mode 3 marks one slot whose field 40 is 3 with bit 4. Any other value
        // leaves teamLength 0, so nothing is marked.
        if (setupValues[4] != 0) {
            int teamNo = -1;
            int reserved = 0;
            int amount = 0;
            int flagBits = 0;
            int toX = -1;
            int teamLength = 0;
            switch (setupValues[4]) {
                case 1:
                    toX = 1;
                    flagBits = 2;
                    teamLength = 1;
                    break;
                case 2:
                    toX = 0;
                    flagBits = 2;
                    teamLength = 2;
                    break;
                case 3:
                    toX = 3;
                    flagBits = 4;
                    teamLength = 1;
                    break;
            }
            // teamNo ends as the first matching slot and amount as the number of matches; for toX
            // 0 the range is forced to slots 1..10 whatever the scan found.
            for (int i = 0; i < teamLength; i++) {
                for (int slot = 0; slot < 11; slot++) {
                    if (ActorStateMachine.actorSlots[0][slot][40] == toX) {
                        if (teamNo < 0) {
                            teamNo = slot;
                        }
                        amount++;
                    }
                }
                if (toX == 0) {
                    teamNo = 1;
                    amount = 10;
                }
                // pick a random slot whose cell has none of the low flag bits set
                int pick;
                // The pick lies in teamNo .. teamNo+amount-1 and is redrawn while its cell already
                // carries a mark, so mode 2 never marks the same cell twice.
                do {
                    pick = MathUtil.random() & 0xff;
                    pick = teamNo + (pick % amount);
                } while ((texts[activeIndex][(ActorStateMachine.actorSlots[0][pick][54] * 3) + 2][0] & 0x7) != 0);
                // Bit-4 picks are moved to a different fixed position and go through
                // applyMoveEffect; bit-2 picks also get field 43 set to 2.
                if (flagBits != 4) {
                    ActorStateMachine.actorSlots[0][pick][0] = -65536 * 100;
                    ActorStateMachine.actorSlots[0][pick][1] = -65536 * 100;
                    if (flagBits == 2) {
                        ActorStateMachine.actorSlots[0][pick][43] = 2;
                    }
                } else {
                    ActorStateMachine.actorSlots[0][pick][0] = -65536 * 4;
                    ActorStateMachine.actorSlots[0][pick][1] = 1049395200;
                    ActorStateMachine.applyMoveEffect(ActorStateMachine.actorSlots[0][pick], 0, 0, 0, 81);
                }
                int cellIndex = ActorStateMachine.actorSlots[0][pick][54];
                // The mark makes later draws skip this cell, and classifyCell reads bits 0x2 and
                // 0x4.
                texts[activeIndex][(cellIndex * 3) + 2][0] |= (char) flagBits;
            }
        }
        // Values 0 to 2 start play through finishSetup with different state arguments, 3 returns
        // without starting, and 4 hands over to ResourceLoader2.start; any other value does
        // nothing.
        switch (setupValues[7]) {
            case 0:
                finishSetup(64, 131072);
                return;
            case 1:
                finishSetup(67108864, -1);
                return;
            case 2:
                finishSetup(16777216, -1);
                return;
            case 3:
                return;
            case 4:
                ResourceLoader2.start();
                break;
        }
    }

    /**
     * Snapshots objectState into savedPosition and ORs bit 4 into flag 0 of the current team only,
     * keeping the other team's existing bits. It then prepares resources, puts both teams in phase
     * 5 and only after that passes mode and param to GameLogic.setState.
     */
    private static final void finishSetup(int mode, int param) {
        GameLogic.savedPosition[0] = ActorStateMachine.objectState[0];
        GameLogic.savedPosition[1] = ActorStateMachine.objectState[1];
        for (int team = 0; team < 2; team++) {
            ActorStateMachine.playerFlags[team][0] |= GameLogic.currentTeam == team ? 4 : 0;
        }
        ResourceLoader2.prepare();
        ActorStateMachine.setPhase(0, 5);
        ActorStateMachine.setPhase(1, 5);
        GameLogic.setState(mode, param, -1, -1);
    }

    /**
     * nextRandom() & 0xff gives 0..255, % 19 gives 0..18 and the +1 shifts it to 1..19.
     * handleSelection refuses item 4 for the player index equal to dataD[73].
     */
    private static final void pickRandomSlot() {
        // random value from 1 to 19
        int slot = MathUtil.random() & 0xff;
        slot %= 19;
        slot++;
        dataD[73] = slot;
    }

    /**
     * Returns a cell type, and only type 6 lets handleSelection swap. Type 4 means three or more
     * substitutions are done and a pending selection in dataF[9] lies on the other half (below 11
     * versus 11 and up). In a match, flags 0x10/0x20 give 3 and 0x40 gives 2. Field cells (below
     * 11) give 1 when marked 0x2, otherwise 6. Other cells give 5 for dataD bits 0x38, 0 for bits
     * 0x1c0 or flag 0x4, otherwise 6.
     */
    private static final int classifyCell(int cell) {
        int result;
        if ((originY >= 3) && (dataF[9] != 255) && ((dataF[9] >= 11 && cell < 11) || (dataF[9] < 11 && cell >= 11))) {
            result = 4;
        } else {
            // Both masks read the player's dataD entry through indexCurr; 448 is 0x1c0, the mask
            // item 3 and clearCellSelections clear.
            char lowFlags = (char) (dataD[0 + indexCurr[cell]] & 0x38);
            char highFlags = (char) (dataD[0 + indexCurr[cell]] & 448);
            if (inMatch) {
                char cellFlags = texts[activeIndex][cell * 3 + 2][0];
                if ((cellFlags & 0x30) != 0) {
                    result = 3;
                } else if ((cellFlags & 0x40) != 0) {
                    result = 2;
                } else if (cell < 11) {
                    if ((cellFlags & 0x2) != 0) {
                        result = 1;
                    } else {
                        result = 6;
                    }
                } else if (cell >= 11) {
                    if (lowFlags != 0) {
                        result = 5;
                    } else if (highFlags != 0 || (cellFlags & 0x4) != 0) {
                        result = 0;
                    } else {
                        result = 6;
                    }
                } else if (cell == 0) {
                    result = 6;
                } else {
                    result = 6;
                }
            } else {
                // Outside a match only the dataD bits count, and 0x1c0 takes precedence over 0x38.
                if (highFlags != 0) {
                    result = 0;
                } else {
                    if (lowFlags != 0) {
                        result = 5;
                    } else {
                        result = 6;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Swaps the three row references rather than their contents, so each cell's flag row moves
     * with it.
     */
    private static final void swapCellRows(int i, int j) {
        for (int row = 0; row < 3; row++) {
            char[] cs = texts[activeIndex][i * 3 + row];
            texts[activeIndex][i * 3 + row] = texts[activeIndex][j * 3 + row];
            texts[activeIndex][j * 3 + row] = cs;
        }
    }

    /**
     * Orders the two cells and swaps their player mapping and rows. During a match, when both are
     * field cells and teamNo is valid, it also exchanges the listed per-actor fields of the two
     * slots. Fields not listed, and the rest of field 10, stay with the slot.
     */
    private static final void swapSlots(int fromX, int toX, int teamNo) {
        if (fromX > toX) {
            int tmp = fromX;
            fromX = toX;
            toX = tmp;
        }
        int index = indexCurr[fromX];
        indexCurr[fromX] = indexCurr[toX];
        indexCurr[toX] = index;
        swapCellRows(fromX, toX);
        if (inMatch && fromX < 11 && toX < 11 && teamNo >= 0) {
            int[] first = ActorStateMachine.actorSlots[teamNo][fromX];
            int[] second = ActorStateMachine.actorSlots[teamNo][toX];
            swapStatFields(first, second, 45);
            swapStatFields(first, second, 42);
            swapStatFields(first, second, 33);
            swapStatFields(first, second, 43);
            swapStatFields(first, second, 44);
            swapStatFields(first, second, 32);
            swapStatFields(first, second, 30);
            swapStatFields(first, second, 31);
            swapStatFields(first, second, 34);
            swapStatFields(first, second, 35);
            swapStatFields(first, second, 28);
            swapStatFields(first, second, 29);
            swapStatFields(first, second, 39);
            swapStatFields(first, second, 37);
            swapStatFields(first, second, 36);
            swapStatFields(first, second, 38);
            // exchange only the 0x11000000 bits of field 10
            int firstBits = first[10] & 0x11000000;
            int secondBits = second[10] & 0x11000000;
            // XOR with all ones inverts the mask, so only the 0x11000000 bits are cleared.
            first[10] &= (0x11000000 ^ 0xffffffff);
            second[10] &= (0x11000000 ^ 0xffffffff);
            first[10] |= secondBits;
            second[10] |= firstBits;
        }
    }

    private static final void swapStatFields(int[] first, int[] second, int field) {
        int tmp = first[field];
        first[field] = second[field];
        second[field] = tmp;
    }

    /**
     * Applies the pair queued at originY, where handleSelection stored the field cell first and
     * the bench cell second. Both cells get their substitution flags, which makes classifyCell
     * return 3, and the rows and mapping are swapped. The pair is reversed so its second entry
     * names the field cell that now holds the incoming player, and originY advances.
     */
    private static final void commitSwap() {
        int outCell = dataC[originY * 2 + 0];
        int inCell = dataC[originY * 2 + 1];
        int team = GameLogic.getActiveTeam();
        texts[activeIndex][outCell * 3 + 2][0] |= 0x10;
        texts[activeIndex][inCell * 3 + 2][0] |= 0x20;
        swapCellRows(outCell, inCell);
        // Field 54 of the outgoing field slot records the bench cell it came from.
        ActorStateMachine.actorSlots[team][outCell][54] = inCell;
        int x = indexCurr[outCell];
        indexCurr[outCell] = indexCurr[inCell];
        indexCurr[inCell] = x;
        int y = dataC[originY * 2 + 0];
        dataC[originY * 2 + 0] = dataC[originY * 2 + 1];
        dataC[originY * 2 + 1] = y;
        originY++;
    }

    /**
     * Reloads every committed substitution from indexCurr2 up to originY; for example indexCurr2 1
     * and originY 3 handle entries 1 and 2. Each time, the player index in the field cell named by
     * the pair's second entry is read with the home team base, which comes from dataH[200] and
     * dataH[230], plus 30. That player is loaded into moveBuffers[x*2+1].
     */
    private static final void refreshPositions() {
        int side = GameLogic.getActiveTeam();
        int playerBase = lookupPlayerIndex(dataH[200], dataH[230]);
        int attributeBase = playerBase + 30;
        for (int x = indexCurr2; x < originY; x++) {
            int cell = dataC[x * 2 + 1];
            int index = indexCurr[cell];
            int[] is = readPlayerAttributes(index, attributeBase);
            loadPlayerStats(ActorStateMachine.moveBuffers[x * 2 + 1], is);
            initPlayerSlot(ActorStateMachine.moveBuffers[x * 2 + 1], cell,
                    cell, index, side);
        }
    }

    /**
     * With an item pending it applies the item to the selected cell. In pause mode 1 a first tap
     * stores a selection and a second tap swaps or queues a substitution. Refusals show a message
     * through setupMatch with a code between 316 and 321.
     */
    private static final void handleSelection(int selected, int offsetX) {
        int cellType = classifyCell(selected);
        if (usingItem) {
            boolean state = false;
            switch (dataH[240]) {
                case 1:
                    // Item 1 needs bits 0x7 of dataD[selected] and bits 0xff00 of
                    // dataD[20+player]; -8 clears 0x7 and -65281 clears 0xff00.
                    if ((dataD[selected] & 0x7) != 0 && (dataD[(int) (20 + indexCurr[selected])] & 0xff00) != 0) {
                        dataD[selected] &= -8;
                        dataD[(int) (20 + indexCurr[selected])] &= -65281;
                        state = true;
                        break;
                    }
                    setupMatch(318, 0, 34, 28, 0, 0, -1, 0, 320);
                    break;
                case 2:
                    if ((dataD[indexCurr[selected]] & 0x38) == 0) {
                        setupMatch(316, 0, 34, 28, 1, 0, -1, 0, 320);
                        break;
                    }
                    // -57 clears bits 0x38 and -449 clears bits 0x1c0, the same masks classifyCell
                    // tests.
                    dataD[indexCurr[selected]] &= -57;
                    state = true;
                    break;
                case 3:
                    if ((dataD[indexCurr[selected]] & 0x1c0) == 0) {
                        setupMatch(317, 0, 34, 28, 1, 0, -1, 0, 320);
                        break;
                    }
                    dataD[indexCurr[selected]] &= -449;
                    state = true;
                    break;
                case 4:
                    // Item 4 works once per player: the cell must lack flag 0x8, dataD[40+player]
                    // must not already be 1, and the player must not be the one pickRandomSlot
                    // chose.
                    if ((texts[activeIndex][selected * 3 + 2][0] & 0x8) == 0 && dataD[(int) (40 + indexCurr[selected])] != 1 && dataD[73] != indexCurr[selected]) {
                        texts[activeIndex][selected * 3 + 2][0] |= 0x8;
                        dataD[(int) (40 + indexCurr[selected])] = 1;
                        state = true;
                        break;
                    }
                    setupMatch(319, 0, 34, 28, 1, 0, -1, 0, 320);
                    break;
                default:
                    break;
            }
            // On success dataD is persisted with code 31, the screen moves to scene 25 and the
            // item kind is cleared. On refusal usingItem stays set, so the next tap tries again.
            if (state) {
                usingItem = false;

                runWithState(dataD, 31, true);

                changeScene(25);
                dataH[240] = 0;
            }
        } else if (pauseMode == 1) {
            if (cellType == 6) {
                int previous;
                // 255 means nothing is selected. Tapping the same cell twice just deselects and
                // reloads records.
                if ((previous = dataF[9]) == 255) {
                    dataF[9] = selected;
                } else {
                    dataF[9] = 255;
                    boolean refresh = true;
                    if (selected != previous) {
                        // The bitwise & of 0/1 values acts as a logical and. The swap is immediate
                        // when both cells are on the same side of 11, or at any time outside a
                        // match.
                        if (((selected < 11 ? 1 : 0) & (previous < 11 ? 1 : 0)) != 0
                                || (((selected >= 11 ? 1 : 0) & (previous >= 11 ? 1
                                : 0)) != 0)
                                || !inMatch) {
                            swapSlots(selected, previous, offsetX);
                        } else {
                            // a swap between the two halves is queued as a substitution
                            if (selected > previous) {
                                int tmp = selected;
                                selected = previous;
                                previous = tmp;
                            }
                            dataC[originY * 2 + 0] = selected;
                            dataC[originY * 2 + 1] = previous;
                            changeScene(19);
                            refresh = false;
                        }
                    }
                    if (refresh) {
                        loadPlayerRecords(false);
                    }
                }
            } else {
                // The refused cell's type goes along as the message's second value.
                setupMatch(321, cellType, 34, 28, 1, 0, -1, 0, 320);
            }
        }
    }

    /**
     * Draws a random group 0..4, reads that group's offset from the short table at roll*2+1 and
     * its size from dataB, then draws an index below the size. This repeats until
     * computeLineupValue equals data[10] for the home side, then again with data[11] for the away
     * side. Results go to dataH 200/230 (home) and 201/232 (away).
     */
    private static final void pickTeamCodes(int[] data) {
        int homeIndex = 0;
        int awayIndex = 0;
        int homeGroup;
        do {
            int roll = MathUtil.random() & 0xff;
            roll = roll % 5;
            homeGroup = roll;
            int offset = readShort(roll * 2 + 1);
            byte groupSize = dataB[offset];
            roll = MathUtil.random() & 0xff;
            roll = roll % groupSize;
            homeIndex = roll;
        } while (computeLineupValue(homeGroup, homeIndex) != data[10]);
        int awayGroup;
        do {
            int roll = MathUtil.random() & 0xff;
            roll = roll % 5;
            awayGroup = roll;
            int offset = readShort(roll * 2 + 1);
            byte groupSize = dataB[offset];
            roll = MathUtil.random() & 0xff;
            roll = roll % groupSize;
            awayIndex = roll;
        } while (computeLineupValue(awayGroup, awayIndex) != data[11]);
        dataH[200] = homeIndex;
        dataH[230] = homeGroup;
        dataH[201] = awayIndex;
        dataH[232] = awayGroup;
    }

    /**
     * Clears bits 0x38 from the dataD entry of every player in the 20 cells.
     */
    private static final void clearSlotSelections() {
        for (int i = 0; i < 20; i++) {
            if ((dataD[indexCurr[i]] & 0x38) != 0) {
                dataD[indexCurr[i]] &= -57;
            }
        }
    }

    /**
     * Sets all 256 entries to 5000, then persists the table with code 32.
     */
    private static final void resetValueTable() {
        for (int i = 0; i < 256; i++) {
            dataE[i] = 5000;
        }

        runWithState(dataE, 32, true);
    }

    /**
     * Clears bits 0x1c0 from the dataD entry of every player in the 20 cells.
     */
    private static final void clearCellSelections() {
        for (int i = 0; i < 20; i++) {
            if ((dataD[indexCurr[i]] & 0x1c0) != 0) {
                dataD[indexCurr[i]] &= -449;
            }
        }
    }

    /**
     * base is teamIdx*6-2, so base+2..base+7 reach the team's fields 0..5; teamIdx 3 gives base 16
     * and touches 18..23. Field 0 counts every result, and fields 1, 3 and 2 count a higher, equal
     * or lower column-6 value for the side. Fields 4 and 5 add the side's own and the opponent's
     * values, and the stats are then saved.
     */
    private static final void recordMatchResult() {
        int teamIdx = dataH[241];
        int groupIdx = dataH[242];
        int base = teamIdx * 6 - 2;
        // The side is team 0 when its flag 0 has bit 2 set, otherwise team 1.
        int side = (ActorStateMachine.playerFlags[0][0] & 2) == 2 ? 0 : 1;
        level[groupIdx][base + 2]++;
        level[groupIdx][base + 7] = (short) (level[groupIdx][base + 7] + ActorStateMachine.playerFlags[side ^ 1][6]);
        level[groupIdx][base + 6] = (short) (level[groupIdx][base + 6] + ActorStateMachine.playerFlags[side][6]);
        if (ActorStateMachine.playerFlags[side][6] > ActorStateMachine.playerFlags[side ^ 1][6]) {
            level[groupIdx][base + 3]++;
        } else if (ActorStateMachine.playerFlags[side][6]
                < ActorStateMachine.playerFlags[side ^ 1][6]) {
            level[groupIdx][base + 5]++;
        } else {
            level[groupIdx][base + 4]++;
        }
        resultPending = false;
        saveTeamStats();
    }

    /**
     * Entry 0 is always 0, and entry i (1..4) is 1 when value < 50+10i. For example 65 gives
     * 0,0,1,1,1 against the thresholds 60, 70, 80 and 90.
     */
    private static final void setSlotFlags(int value, int targetBase) {
        for (int i = 0; i < 5; i++) {
            if (i != 0 && value < 50 + i * 10) {
                dataF[targetBase + i] = 1;
            } else {
                dataF[targetBase + i] = 0;
            }
        }
    }

    /**
     * Zeroes the flag char of all 20 cells in both text buffers, removing every mark and
     * substitution flag.
     */
    private static final void clearCellFlags() {
        for (int i = 0; i < 2; i++) {
            for (int cell = 0; cell < 20; cell++) {
                texts[i][cell * 3 + 2][0] = '\0';
            }
        }
    }

    /**
     * Each advice condition flags one of nine candidates. The score-gap cases (0 and 1) store the
     * absolute gap with setLevelCell and set alertCode 10, and any later condition overwrites
     * alertCode with 11. Example: goalDiff -3 with bonusCount 1 flags candidate 0. The result is a
     * random flagged candidate, or 0 when none is flagged.
     */
    private static final int chooseAdviceCode() {
        int goalDiff = ActorStateMachine.playerFlags[GameLogic.getActiveTeam()][6] - ActorStateMachine.playerFlags[GameLogic.getActiveTeam() ^ 1][6];
        int column1Total = 0;
        int column2Total = 0;
        int column7Total = 0;
        int column6Total = 0;
        boolean hasAdvice = false;
        int[] candidates = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
        for (int i = 0; i < 20; i++) {
            column1Total += ActorStateMachine.actionCounts[i][1];
            column2Total += ActorStateMachine.actionCounts[i][2];
            column7Total += ActorStateMachine.actionCounts[i][7];
            column6Total += ActorStateMachine.actionCounts[i][6];
        }
        if (goalDiff < -2 && bonusCount < 3) {
            setLevelCell(0, 0, goalDiff * -1);
            alertCode = 10;
            candidates[0] = 1;
            hasAdvice = true;
        }
        if (goalDiff > 2 && bonusCount > 1) {
            setLevelCell(0, 0, goalDiff);
            alertCode = 10;
            candidates[1] = 1;
            hasAdvice = true;
        }
        if (column1Total < 2) {
            alertCode = 11;
            candidates[2] = 1;
            hasAdvice = true;
        }
        if (column2Total < 2) {
            alertCode = 11;
            candidates[3] = 1;
            hasAdvice = true;
        }
        if (GameLogic.cancelCount < 3) {
            alertCode = 11;
            candidates[4] = 1;
            hasAdvice = true;
        }
        if (GameLogic.switchCount < 3) {
            alertCode = 11;
            candidates[5] = 1;
            hasAdvice = true;
        }
        if (GameLogic.kickCount < 3) {
            alertCode = 11;
            candidates[6] = 1;
            hasAdvice = true;
        }
        if (column6Total < 8) {
            alertCode = 11;
            candidates[7] = 1;
            hasAdvice = true;
        }
        if (column7Total > 8) {
            alertCode = 11;
            candidates[8] = 1;
            hasAdvice = true;
        }
        int choice = 0;
        if (hasAdvice) {
            // pick one of the flagged candidates at random
            do {
                int roll = MathUtil.random() & 0xff;
                roll = roll % 9;
                choice = roll;
            } while (candidates[choice] < 0);
        }
        return choice;
    }

    /**
     * Finds the team record by group dataH[242] and team dataH[241] through two short offset
     * tables. In record bytes 20 and 21 the top two bits are a kit mode and the low six bits index
     * 4-byte colour entries after the header at dataB[0]*2+1. The entry's first three bytes form
     * the colour and its fourth the style.
     */
    private static final void loadTeamImage() {
        int pos = 0;
        int colorField = 20;
        int resourceSize = ResourceLoader.getResourceSize("/mbg.png");
        byte[] dstClr = new byte[3];
        images[4] = null;
        byte[] pngData = ResourceLoader.loadBytes("/mbg.png");
        int teamOffset = readShort(readShort(dataH[242] * 2 + 1)
                + (dataH[241] * 2) + 1);
        int kitMode = (dataB[teamOffset + 20] >> 6) & 0x3;
        int primaryStyle = dataB[dataB[0] * 2 + 1 + 3
                + ((dataB[teamOffset + 20] & 0x3f) * 4)];
        int secondaryStyle = dataB[dataB[0] * 2 + 1 + 3
                + ((dataB[teamOffset + 21] & 0x3f) * 4)];
        // In kit mode 1 the second colour is used when the first has style 1, or style 0 while the
        // second's style is not 1; the style then follows the chosen colour.
        if (kitMode == 1) {
            if (primaryStyle == 0) {
                if (secondaryStyle != 1) {
                    colorField = 21;
                    primaryStyle = secondaryStyle;
                }
            } else if (primaryStyle == 1) {
                colorField = 21;
                primaryStyle = secondaryStyle;
            }
        }
        int dst = readInt(dataB[0] * 2 + 1
                + ((dataB[teamOffset + colorField] & 0x3f) * 4)) & 0xffffff;
        for (int c = 0; c < 3; c++) {
            // The shift is (2-c)*8, so the highest byte goes first: 0x336699 becomes 0x33, 0x66,
            // 0x99. Style 8 adds 40 to each byte, wrapping past 255.
            dstClr[c] = (byte) ((dst >> (c - 2) * -1 * 8) & 0xff);
            if (primaryStyle == 8) {
                dstClr[c] += 40;
            }
        }
        // tint the palette entries of the image towards the team colour
        pos = Sprite.findPaletteChunk(pngData, resourceSize);
        // In PNG the chunk length sits just before the chunk type, and pos-5 is its lowest byte,
        // so only lengths up to 255 are read; dividing by 3 gives the entry count.
        int paletteSize = (pngData[pos - 5] & 0xff) / 3;
        for (int entry = 0; entry < paletteSize; entry++) {
            // The branch uses the entry's first byte for all three channels. Darker entries scale
            // by colour/128, so 128 maps exactly onto the colour: colour 64 and byte 64 give
            // 64*64/128 = 32. Brighter entries scale their excess over 128 by (255-colour)/128 in
            // 8.8 fixed point and add the colour. With colour 64, byte 200 gives scale 382, then
            // 72*382>>8 = 107, plus 64 = 171.
            if ((pngData[pos] & 0xff) <= 128) {
                for (int channel = 0; channel < 3; channel++) {
                    pngData[pos + channel] = (byte) ((((dstClr[channel] & 0xff)
                            * (pngData[pos + channel] & 0xff)) / 128) & 0xff);
                }
            } else {
                for (int channel = 0; channel < 3; channel++) {
                    int scale = (255 - (dstClr[channel] & 0xff) << 8) / 128;
                    pngData[pos + channel] = (byte) ((pngData[pos + channel] & 0xff) - 128);
                    pngData[pos + channel] = (byte) (((pngData[pos + channel]) * scale) >> 8);
                    pngData[pos + channel] += dstClr[channel];
                }
            }
            pos += 3;
        }
        // store the new checksum after the palette
        int crc = Sprite.writeCrc(pngData, 41);
        pngData[41 + paletteSize * 3 + 0] = (byte) ((crc >> 24) & 0xff);
        pngData[41 + paletteSize * 3 + 1] = (byte) ((crc >> 16) & 0xff);
        pngData[41 + paletteSize * 3 + 2] = (byte) ((crc >> 8) & 0xff);
        pngData[41 + paletteSize * 3 + 3] = (byte) ((crc >> 0) & 0xff);
        images[4] = Sprite.loadIndexed("/mbg.png", pngData, null, 1,
                paletteSize, 1, false);
    }

    /**
     * Also sets the shared currentChunkEndOffset from the little-endian 16-bit value in
     * constantData bytes 8 and 9. The image indexes stored at that offset and six bytes later
     * choose which sprites supply the five cells.
     */
    private static final Object[] buildMenuItems() {
        currentChunkEndOffset = (constantData[8] & 0xff)
                | ((constantData[9] & 0xff) << 8);
        Object[] objects = new Object[5];
        objects[0] = images[constantData[currentChunkEndOffset + 0 + 0]
                & 0xff].packCell(2);
        objects[1] = images[constantData[currentChunkEndOffset + 6 + 0]
                & 0xff].packCell(6);
        objects[2] = images[constantData[currentChunkEndOffset + 6 + 0]
                & 0xff].packCell(3);
        objects[3] = images[constantData[currentChunkEndOffset + 0 + 0]
                & 0xff].packCell(2);
        objects[4] = images[constantData[currentChunkEndOffset + 0 + 0]
                & 0xff].packCell(3);
        return objects;
    }

    private static final void loadMoreGames() {
        byte[] midiData = ResourceLoader.loadBytes("/moregames");
        // The items are set before open is called with the loaded bytes.
        midlet.items = buildMenuItems();
        midlet.open(midiData);
    }

    /**
     * Stores the message ids in dataH 206/207 and the mode in dataH 253. dataF[3] and dataF[4]
     * take the back position and visible count, with bit 0x1000000 set on the mode when extra is 1
     * and on dataF[3] when pushedButtonBackY is 1. The screen switches to scene 39 before the
     * pointer is placed.
     */
    private static final void setupMatch(int setA, int setB, int startX,
                                         int startY, int mode, int extra, int pushedButtonBackX,
                                         int pushedButtonBackY, int maxItemsVisible) {
        dataH[206] = setA;
        dataH[207] = setB;
        dataH[253] = mode;

        if (extra == 1) {
            dataH[253] |= 0x1000000;
        }
        changeScene(39);
        dataF[4] = maxItemsVisible;
        dataF[3] = pushedButtonBackX;
        if (pushedButtonBackY == 1) {
            dataF[3] |= 0x1000000;
        }
        setPointer(startX, startY);
    }

    /**
     * Returns 0 on success and 1 when the record is absent or reading throws, for example on a
     * record shorter than 1200 bytes. Shorts are read big-endian in group, team, field order,
     * matching saveTeamStats; a failed read may leave level partly overwritten.
     */
    private static final int loadTeamStats() {
        int result = 0;
        try {
            byte[] data = ResourceLoader.loadRecord("myteamstats");
            if (data != null) {
                int pos = 0;
                for (int group = 0; group < 5; group++) {
                    for (int team = 0; team < 20; team++) {
                        for (int field = 0; field < 6; field++) {
                            level[group][team * 6 + field] = (short) (((((data[pos]) & 0xff) << 8)) | ((((data[pos + 1]) & 0xff) << 0)));
                            pos += 2;
                        }
                    }
                }
            } else {
                result = 1;
            }
        } catch (Exception exception) {
            result = 1;
        }
        return result;
    }

    /**
     * Writes 5 groups times 20 teams times 6 shorts, high byte first (300 becomes 0x01, 0x2C), for
     * 1200 bytes. It returns 1 when saveRecord reports failure.
     */
    private static final int saveTeamStats() {
        int result = 0;
        byte[] data = new byte[1200];
        int pos = 0;
        for (int group = 0; group < 5; group++) {
            for (int team = 0; team < 20; team++) {
                for (int field = 0; field < 6; field++) {
                    data[pos] = (byte) ((level[group][team * 6 + field] >> 8) & 0xff);
                    data[pos + 1] = (byte) ((level[group][team * 6 + field] >> 0) & 0xff);
                    pos += 2;
                }
            }
        }
        if (!ResourceLoader.saveRecord("myteamstats", data, 1200)) {
            result = 1;
        }
        return result;
    }

}
