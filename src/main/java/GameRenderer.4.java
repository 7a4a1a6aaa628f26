/*
 * Turns menu events into game-state changes, switches screens and places menu elements on screen.
 * processEvent dispatches on event type and item id. It fills the shared static arrays gameState
 * and flags from the packed dataBytes records and from levelData, then calls openMenu, changeScene
 * and the stats, save and setup helpers. changeScene switches the Device screen and, when a match
 * starts, runs the setup that reads the slots processEvent stored. layoutElement adjusts each
 * element's rectangle in place, draws progress bars itself and runs a slide offset that keeps
 * setting dirtyFlag until it completes. All state is static and shared with GameLogic,
 * SoundManager, Progress, Device and ActorStateMachine, so slot numbers must agree across every
 * reader and writer.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All members are static, so every caller shares one copy of this screen and menu state, and
 * nothing here creates instances.
 */
public final class GameRenderer {
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static Random random;
    public static int selectedIndex = -1;

    public static int loadMode = 0;
    public static int dirtyFlag;
    public static int currentTeam;
    private static byte[] packedData;
    private static int dataPos;
    public static Graphics activeGraphics;
    public static TextBuffer canvasState;
    public static int cursorX;
    public static int scrollOffset;
    public static int goalMargin;
    /**
     * Flat slot store read and written at fixed indices such as 194, 200, 205 and 230. A slot
     * number changed in one place must change in every reader.
     */
    public static int[] gameState;
    public static int[] counters;
    public static int[] flags;
    private static boolean slideEnabled;
    /**
     * barOffsets[5] is added to barIndex to choose which counters entry feeds each progress bar
     * drawn by layoutElement.
     */
    private static int[] barOffsets = new int[10];
    public static int inputMode;

    /**
     * Shared scratch buffer that setLevelCell clears and refills on every call, so its content
     * lasts only until the next call.
     */
    public static TextBuffer commentary = new TextBuffer(200, 0);
    public static TextBuffer[][] cellGrid;
    private static TextBuffer tempBuffer;
    public static int[] flags2;

    public static boolean highlightFlag = false;
    private static byte[] dataBytes;
    public static int[] slotValues;
    /**
     * layoutElement reads row itemId - 1 for items 2 to 11, using column 1 for x and column 0 for
     * y. Formation.load refills it in processEvent.
     */
    private static int[][] layoutTable;

    public static boolean busy;

    public static int flipFlag;

    /**
     * Set by startLevelTransition: false on the menu path, true on the direct path.
     */
    private static boolean deferredLoad = false;
    public static int nextAction;
    public static int selectedLevel;
    public static int awaySide;
    public static int bonusCount;
    private static int currentLayout;
    private static int colCount;
    private static int cellWidth;
    private static int cellHeight;
    private static int stepCount;
    private static int eventCounter;
    public static char[][][] textTable;

    public static int activeBank = 0;
    public static int altLangIndex = 1;
    /**
     * Indexed by gameState[3] when changeScene starts the clock, so gameState[3] must stay between
     * 0 and 2.
     */
    private static byte[] levelCodes = {2, 3, 5};

    public static int[] bestTimes;
    public static int[] barWidths;
    private static int barIndex;
    /**
     * Set when a code-entry choice opens another menu; while it is true, item 68 skips its
     * save-and-return step.
     */
    private static boolean busy2 = false;
    /**
     * Number of slide steps for layout elements. Item 35 raises it only when slideEnabled is set,
     * and item 36 clears it.
     */
    private static int fadeDelay;
    public static short[][] levelData;
    /**
     * Pixels already slid; layoutElement adds this to an element's x while fadeDelay is positive.
     */
    private static int cursorStep;
    public static int lastPeriod;
    public static int currentPeriod;
    public static String appUrl;

    /**
     * Handles one menu event: type picks the screen group, param the item id, and code carries
     * input bits tested with fixed masks (0x50, 0x20, 3, 0x40). The code value is returned
     * unchanged, so the caller gets back exactly the bits it passed.
     */
    private static int processEvent(int type, int code, int param) {
        switch (type) {
            case 1:
                switch (param) {
                    case 2:
                        if ((code & 0x50) != 0) {
                            gameState[194] = 1;
                            GameLogic.gameMode = 1;
                            nextAction = 2;
                            // readShort on table slot gameState[230]*2+1 yields the team record
                            // offset. Slot 1 + gameState[200]*2 inside that record yields the
                            // entry offset, whose bytes 27 and 28 hold packed nibbles.
                            int teamPtr = readShort(gameState[230] * 2 + 1);
                            int slot = 0;
                            int entryPtr = readShort(teamPtr + 1 + gameState[200] * 2);
                            // The high nibble of byte 27, wrapped by MathUtil.wrapIndex with 9,
                            // goes to slot 202. The low nibble of byte 27 and both nibbles of byte
                            // 28 fill slots 5 to 7. Masking with 0xF after the shift drops the
                            // sign bits of negative bytes, so each value is 0 to 15.
                            gameState[202] = dataBytes[entryPtr + 27] >> 4 & 0xF;
                            gameState[202] = MathUtil.wrapIndex(gameState[202], 9);
                            gameState[203] = 3;
                            gameState[5] = dataBytes[entryPtr + 28] & 0xF;
                            gameState[6] = dataBytes[entryPtr + 28] >> 4 & 0xF;
                            gameState[7] = dataBytes[entryPtr + 27] & 0xF;
                        }
                        break;
                    case 27:
                        if ((code & 0x50) != 0) {
                            gameState[194] = 0;
                            GameLogic.gameMode = 3;
                            resetPlayerOrder();
                        }
                        break;
                    case 28:
                        // Change bits (mask 3) refresh preview 1 even when confirm bits arrive in
                        // the same code value.
                        if ((code & 3) != 0) {
                            updatePreview(1);
                        }
                        if ((code & 0x50) != 0) {
                            // Only the first confirm stores the choice in 242/241 and sets the 205
                            // latch; a flags[0] value of 5 is never recorded there.
                            if (gameState[205] == 0 && flags[0] != 5) {
                                gameState[242] = flags[0];
                                gameState[241] = flags[1];
                                gameState[205] = 1;
                            }
                            gameState[191] = flags[0];
                            gameState[192] = flags[1];
                            gameState[194] = 2;
                            // Same record layout as item 2, but indexed by the current flags
                            // selection and written to slots 186 to 190 instead.
                            int teamPtr = readShort(gameState[191] * 2 + 1);
                            gameState[193] = dataBytes[teamPtr];
                            // Odd values load as they are and even values load one lower, so
                            // loadTeamData always receives an odd number: 4 loads 3, and 5 loads
                            // 5.
                            if ((gameState[193] & 1) != 0) {
                                loadTeamData(gameState[193]);
                            } else {
                                loadTeamData(gameState[193] - 1);
                            }
                            // Clears slot 185 and the blocks 30 to 139 and 162 to 183 before the
                            // new setup is filled in.
                            gameState[185] = 0;
                            for (int i = 0; i < 110; i++) {
                                gameState[30 + i] = 0;
                            }
                            for (int i = 0; i < 22; i++) {
                                gameState[162 + i] = 0;
                            }
                            int entryPtr = readShort(teamPtr + 1 + gameState[192] * 2);
                            gameState[189] = dataBytes[entryPtr + 27] >> 4 & 0xF;
                            gameState[190] = 3;
                            gameState[186] = dataBytes[entryPtr + 28] & 0xF;
                            gameState[187] = dataBytes[entryPtr + 28] >> 4 & 0xF;
                            gameState[188] = dataBytes[entryPtr + 27] & 0xF;
                            // Slots 10 to 29 start as the identity order 0 to 19.
                            for (int i = 0; i < 20; i++) {
                                gameState[10 + i] = i;
                            }
                            openMenu(25);
                        }
                        break;
                    case 29:
                        if ((code & 3) != 0) {
                            updatePreview(2);
                        }
                        if ((code & 0x20) != 0) {
                            GameLogic.gameMode = 0;
                        }
                        break;
                    case 31:
                    case 32:
                        if ((code & 3) != 0) {
                            // On a change, layoutTable is refilled from flags[1] and flags[2].
                            // refreshFormation runs on every event for items 31 and 32, not only
                            // on changes.
                            Formation.load(flags[1], flags[2], layoutTable);
                        }
                        refreshFormation();
                        break;
                    case 33:
                        if ((code & 3) != 0) {
                            boolean soundOn;
                            // A flags[0] value of 0 turns sound on, and the test sound plays only
                            // after it has been enabled.
                            SoundManager.setEnabled(soundOn = flags[0] == 0);
                            if (soundOn) {
                                GameLogic.playEventSound(0);
                            }
                        }
                        break;
                    case 35:
                        if ((code & 3) != 0) {
                            selectedLevel = flags[1];
                            SoundManager.setVibrateEnabled((selectedLevel == 0));
                            if (selectedLevel == 0)
                                SoundManager.vibrate2(200);
                        }
                        break;
                    case 78:
                        if ((code & 0x50) != 0) {
                            gameState[242] = flags[0];
                            gameState[241] = flags[1];
                            applyTeamChoice();
                            if (gameState[205] != 0) {
                                openMenu(12);
                            } else {
                                gameState[205] = 1;
                                openMenu(2);
                            }
                            saveMenu();
                        }
                        if ((code & 0x20) != 0 && gameState[205] != 0) {
                            openMenu(12);
                        }
                        // falls through
                    case 38:
                        // Item 78 arrives here without a break, so its change bits also refresh
                        // preview 1.
                        if ((code & 3) != 0) {
                            updatePreview(1);
                            // Only item 78 copies a level row. With base = 6*flags[1]-2, entries
                            // base+2 to base+7 are 6*flags[1] to 6*flags[1]+5, so flags[1]=1
                            // copies levelData[team][6..11] into flags[2..7].
                            if (param == 78) {
                                int team = flags[0];
                                int base = 6 * flags[1] - 2;
                                flags[2] = levelData[team][base + 2];
                                flags[3] = levelData[team][base + 3];
                                flags[4] = levelData[team][base + 4];
                                flags[5] = levelData[team][base + 5];
                                flags[6] = levelData[team][base + 6];
                                flags[7] = levelData[team][base + 7];
                            }
                        }
                        break;
                    case 61:
                        if ((code & 0x50) != 0)
                            startLevelTransition(true);
                        break;
                    case 64:
                        if ((code & 0x50) != 0)
                            openMenu(25);
                        break;
                    case 67:
                        if ((code & 0x50) != 0) {
                            gameState[184] = 1;
                            resetStats(true);
                        }
                        break;
                    case 68:
                        // Reads SoundManager.heldKeys directly instead of the code argument.
                        if ((SoundManager.heldKeys & 0x40) != 0 && flags[0] != 0) {
                            if (flags[0] == 0) {
                                openMenu(25);
                            } else {
                                switch (flags[0]) {
                                    case 1:
                                        busy2 = true;
                                        openMenu(0);
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                        busy2 = true;
                                        gameState[255] = 100;
                                        openMenu(1);
                                        break;
                                    case 5:
                                        applyBonusCode();
                                        break;
                                    case 6:
                                        applyTeamsCode();
                                        break;
                                    case 7:
                                        for (int i = 0; i < 20; i++) {
                                            // Choice 7 sets bit 8 in the first char of entries 2,
                                            // 5, ... 59 of the active text bank and sets
                                            // flags2[40] to flags2[59] to 1.
                                            textTable[activeBank][i * 3 + 2][0] |= 8;
                                            flags2[40 + i] = 1;
                                        }
                                        break;
                                    case 8:
                                        applyMasterCode();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Choices that leave busy2 false persist flags2 and bestTimes through
                            // runWithState with true, clear slot 240 and return to menu 25.
                            if (!busy2) {
                                runWithState(flags2, 31, true);
                                runWithState(bestTimes, 32, true);
                                gameState[240] = 0;
                                openMenu(25);
                            }
                        }
                        break;
                    case 70:
                        if ((code & 0x50) != 0) {
                            // The first confirm sets slot 8 and shows menu 38. The break leaves
                            // the switch, so only later confirms reach changeScene.
                            if (gameState[8] == 0) {
                                gameState[8] = 1;
                                openMenu(38);
                                break;
                            }
                            changeScene(currentTeam, 0);
                        }
                        break;
                    case 73:
                    case 74:
                    case 75:
                    case 76:
                    case 77:
                        if ((code & 0x50) != 0) {
                            // When slot 205 equals 1, the stored choice in 241/242 becomes the
                            // entry and team; otherwise both start at 0.
                            if (gameState[205] == 1) {
                                gameState[200] = gameState[241];
                                gameState[230] = gameState[242];
                            } else {
                                gameState[200] = 0;
                                gameState[230] = 0;
                            }
                            gameState[232] = 0;
                            gameState[201] = 1;
                            GameLogic.gameMode = 5;
                            gameState[194] = 0;
                            ActorStateMachine.playerFlags[0][0] |= 2;
                            // The item id picks the tier: items 73 to 77 set Progress.level to 0,
                            // 2, 4, 8 or 10. These are the boundaries tested when type 3 item 10
                            // advances a level.
                            switch (param) {
                                case 73:
                                    eventCounter = 1;
                                    stepCount = 2;
                                    Progress.level = 0;
                                    break;
                                case 74:
                                    eventCounter = 2;
                                    stepCount = 2;
                                    Progress.level = 2;
                                    break;
                                case 75:
                                    eventCounter = 3;
                                    stepCount = 4;
                                    Progress.level = 4;
                                    break;
                                case 76:
                                    eventCounter = 4;
                                    stepCount = 2;
                                    Progress.level = 8;
                                    break;
                                case 77:
                                    eventCounter = 5;
                                    stepCount = 5;
                                    Progress.level = 10;
                                    break;
                                default:
                                    break;
                            }
                            resetStats(false);
                            resetPlayerOrder();
                        }
                        break;
                    case 79:
                        if ((code & 0x50) != 0) {
                            confirmSetup();
                        }
                        break;
                    case 80:
                        if ((code & 3) != 0) {
                            // The cell shows the choice as a one-based number, so flags[0]=0
                            // displays 1.
                            setLevelCell(0, 0, flags[0] + 1);
                            scrollOffset = 0;
                        }
                        // Slot 240 decides whether confirming calls setupMatch or a plain
                        // changeScene.
                        if ((SoundManager.heldKeys & 0x50) != 0) {
                            gameState[239] = flags[0];
                            if (gameState[240] != 0)
                                setupMatch(228, 0, 36, 37, 0, 1, 22, 0, 315);
                            else
                                changeScene(currentTeam, 0);
                        }
                        break;
                    case 81:
                        currentLayout = 81;
                        colCount = 272;
                        cellWidth = 277;
                        // cellHeight is the inclusive span from colCount to 276: 276 - 272 + 1 =
                        // 5.
                        cellHeight = 276 - colCount + 1;
                        break;
                    case 82:
                        currentLayout = 82;
                        colCount = 282;
                        cellWidth = 298;
                        cellHeight = 16;
                        break;
                    case 83:
                        // Items 83 and 84 change only currentLayout and cellWidth; colCount and
                        // cellHeight keep the values set by the last item 81 or 82.
                        currentLayout = 80;
                        cellWidth = 165;
                        break;
                    case 84:
                        currentLayout = 32;
                        cellWidth = 166;
                        break;
                    case 85:
                        if (gameState[205] == 1) {
                            gameState[200] = gameState[241];
                            gameState[230] = gameState[242];
                        } else {
                            gameState[200] = 0;
                            gameState[230] = 0;
                        }
                        gameState[232] = 0;
                        gameState[201] = 1;
                        GameLogic.gameMode = 2;
                        nextAction = 2;
                        gameState[194] = 0;
                        resetStats(false);
                        resetPlayerOrder();
                        break;
                    case 86:
                        // Until item 81 or 82 has run, cellHeight keeps its default of 0, so the
                        // reset is skipped.
                        if ((code & 3) != 0 && cellHeight != 0) {
                            scrollOffset = 0;
                        }
                        break;
                    case 87:
                        // high byte set: the low 24 bits name a scene, else a menu
                        if ((code & 0x50) != 0 && flags[2] != -1) {
                            if (flags[2] >> 24 != 0) {
                                changeScene(currentTeam, flags[2] & 0xFFFFFF);
                            } else {
                                // A menu value in flags[2] opens the menu stored in
                                // gameState[253], while the flags[3] branch below opens flags[3]
                                // itself. A value of -1 in either disables that branch.
                                openMenu(gameState[253]);
                            }
                        }
                        if ((code & 0x20) != 0 && flags[3] != -1) {
                            if (flags[3] >> 24 != 0) {
                                changeScene(currentTeam, flags[3] & 0xFFFFFF);
                                break;
                            }
                            openMenu(flags[3]);
                        }
                        break;
                    case 138:
                    case 139:
                        if ((code & 0x50) != 0) {
                            int slot;
                            if (param == 138)
                                slot = 208;
                            else
                                slot = 209;
                            // Item 138 checks slot 208 and item 139 checks slot 209; only the
                            // value 171 switches to screen 8.
                            if (gameState[slot] == 171)
                                Device.setScreen(8);
                        }
                        break;
                    default:
                        break;
                }
                // After the item switch, ids 5 to 24 map to selections 0 to 19 in the active bank;
                // for example, param 7 gives index 2.
                if (param >= 5 && param <= 24) {
                    if ((code & 0x50) != 0) {
                        int index = (param - 5);
                        handleSelection(index, activeBank);
                    }
                }
                break;
            case 2:
                switch (param) {
                    case 7:
                        if ((code & 0x40) != 0) {
                            loadCounters(true);
                            // Passes type 2 into changeScene, which then uses gameState[0] as the
                            // load mode.
                            changeScene(type, gameState[0]);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (param) {
                    case 1:
                        if ((code & 0x40) != 0) {
                            SoundManager.setEnabled((flags[0] == 1));
                            GameLogic.playEventSound(15);
                        }
                        break;
                    case 4:
                        if ((code & 0x40) != 0) {
                            selectedLevel = flags[2];
                            SoundManager.setVibrateEnabled((selectedLevel == 1));
                            if (selectedLevel == 1)
                                SoundManager.vibrate2(200);
                        }
                        break;
                    case 10:
                        if ((code & 0x40) != 0) {
                            // Phase 6 advances Progress.level; any other phase just restarts at
                            // phase 0 with no delay.
                            if (Progress.phase == 6) {
                                int i = Progress.level;
                                Progress.tick = 0;
                                Progress.level += 1;
                                // An animation plays when the step crosses a tier start (2, 4, 8,
                                // 10) or passes 14. Going from level 3 to 4 meets i<4 && level>3,
                                // which gives animation 7, phase 4 and delay 30. Going from 4 to 5
                                // meets no test and restarts at phase 0.
                                if ((i < 2 && Progress.level > 1) || (i < 4 && Progress.level > 3) || (i < 8 && Progress.level > 7) || (i < 10 && Progress.level > 9) || Progress.level > 14) {
                                    Platform.react(7);
                                    Progress.phase = 4;
                                    Progress.delay = 30;
                                } else {
                                    Progress.phase = 0;
                                    Progress.delay = 0;
                                }
                            } else {
                                Progress.phase = 0;
                                Progress.delay = 0;
                            }
                            Device.setScreen(6);
                        } else if ((code & 0x20) != 0)
                            if (Progress.phase == 6) {
                                Progress.phase = 0;
                                Progress.delay = 0;
                                Device.setScreen(6);
                            } else {
                                Device.selected = 11;
                                Device.setScreen(3);
                            }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return code;
    }

    /**
     * Moves to another screen. Type 3 handles returns from play, type 2 the loading screen, and
     * type 1 menu exits and match start. Type 1 params 0 and 2 share the tail that sets
     * orientation, the key latch and actor slots; other params return early.
     */
    private static void changeScene(int type, int param) {
        // Only the match start (type 1, param 0) clears this, so GameLogic.keyLatched ends false
        // on a fresh match and true after param 2.
        boolean latchKeys = true;
        switch (type) {
            case 3:
                // setPointer's arguments depend first on replay mode, then on game state 1 with
                // any of the substate bits 4097. The replay path also clears the pending input,
                // music and demo flags.
                if (Platform.replayMode) {
                    setPointer(339, 28);
                    Platform.pendingLeft = false;
                    Platform.musicOn = false;
                    Platform.pendingUp = false;
                    Platform.demoMode = false;
                } else if (GameLogic.gameState == 1 && (GameLogic.substate & 4097) != 0) setPointer(28, 340);
                else setPointer(28, 28);
                switch (param) {
                    case 2:
                        Device.selected = 32;
                    // Param 2 falls into param 3 after selecting 32, and param 3 overrides that
                    // with 5. Both then open screen 3 with busy set.
                    case 3:
                        if (param == 3) Device.selected = 5;
                        inputMode = 0;
                        busy = true;
                        Device.setScreen(3);
                        return;
                    case 0:
                        GameLogic.keyLatched = false;
                        // With a positive slot 1, the next period starts. Otherwise the round
                        // resets only when lastPeriod differs from currentPeriod, and the clock is
                        // updated.
                        if (gameState[1] > 0) {
                            GameLogic.startPeriod(++GameLogic.currentPeriod);
                        } else {
                            if (lastPeriod != currentPeriod)
                                GameLogic.resetRound();
                            GameLogic.updateClock();
                        }
                        Device.setScreen(6);
                        dirtyFlag = 0;
                        return;
                    case 1:
                        inputMode = 0;
                        busy = false;
                        // Param 1 stores flags2 and bestTimes with false before returning to
                        // screen 3, clearing the selection and the highlight.
                        runWithState(flags2, 31, false);
                        runWithState(bestTimes, 32, false);
                        Device.selected = -1;
                        Device.setScreen(3);
                        highlightFlag = false;
                        return;
                    default:
                        return;
                }
            case 2:
                Device.selected = -1;
                // Sound is on only for load mode 0, and loadMode is set before createLoadingImage
                // runs.
                SoundManager.setEnabled((param == 0));
                loadMode = param;
                createLoadingImage();
                Device.setScreen(2);
                return;
            case 1:
                switch (param) {
                    case 3:
                        busy = false;
                        Device.selected = 2;
                        runWithState(flags2, 31, false);
                        runWithState(bestTimes, 32, false);
                        Device.setScreen(3);
                        openMenu(2);
                        highlightFlag = false;
                        return;
                    case 4:
                        // When busy, param 4 acts as param 2 through a recursive call, which
                        // reaches the shared tail without match setup.
                        if (busy) {
                            changeScene(type, 2);
                        } else
                            openMenu(2);
                        return;
                    case 5:
                        // Slot data is saved only when gameState exists. The URL is then opened,
                        // any exception is ignored, and the MIDlet ends either way.
                        if (gameState != null) {
                            saveMenu();
                            saveMenu();
                        }
                        try {
                            Device.midlet.openUrl(appUrl);
                        } catch (Exception exception) {
                        }
                        ((MIDlet) Device.midlet).notifyDestroyed();
                        return;
                    case 1:
                        if (gameState != null) {
                            saveMenu();
                            saveMenu();
                        }
                        Device.setState(4);
                        return;
                    // Order matters here: prepareMatch and GameLogic.init run before setupTeams
                    // reads slots 200, 230, 201 and 232, and the clock length comes from
                    // levelCodes.
                    case 0:
                        ActorStateMachine.resetBuffers();
                        busy = false;
                        GameLogic.pendingAction = gameState[9];
                        latchKeys = false;
                        prepareMatch();
                        GameLogic.init();
                        setupTeams(gameState[200], gameState[230], gameState[201], gameState[232], 2, 0);
                        GameLogic.startClock(levelCodes[gameState[3]]);
                        // Slot 194 picks the colour scheme: 0 uses a random scheme only in game
                        // mode 3, 1 takes slot 195, and other values are random. nextInt() & 1
                        // keeps just the low bit, giving 0 or 1.
                        switch (gameState[194]) {
                            case 0:
                                if (GameLogic.gameMode == 3)
                                    Platform.colorScheme = random.nextInt() & 1;
                                else
                                    Platform.colorScheme = 0;
                                break;
                            case 1:
                                Platform.colorScheme = gameState[195];
                                break;
                            default:
                                Platform.colorScheme = random.nextInt() & 1;
                                break;
                        }
                        // Scheme 0 starts at position 222; any other scheme starts at 244.
                        if (Platform.colorScheme == 0)
                            GameLogic.startPosition = 222;
                        else
                            GameLogic.startPosition = 244;
                        break;
                    case 2:
                        break;
                    default:
                        return;
                }
                // The param 0 path has just cleared busy, so refreshPositions runs only on the
                // param 2 path while busy.
                if (busy) refreshPositions();
                // Slot 235 values 0 and 1 map directly; any other value gives orientation 2.
                if (gameState[235] == 0)
                    Platform.orientation = 0;
                else if (gameState[235] == 1)
                    Platform.orientation = 1;
                else Platform.orientation = 2;
                selectedLevel = gameState[1];
                Device.setScreen(5);
                GameLogic.keyLatched = latchKeys;
                // Slots 5 to 7 hold nibbles of 0 to 15 (item 2 of processEvent fills them) and are
                // stored one higher, so 0 becomes 1.
                ActorStateMachine.slotIndices[0] = (byte) (gameState[5] + 1);
                ActorStateMachine.slotIndices[1] = (byte) (gameState[6] + 1);
                ActorStateMachine.slotIndices[2] = (byte) (gameState[7] + 1);
                return;
            default:
                break;
        }
    }

    /**
     * Adjusts one element rectangle before drawing and returns whether the caller should still
     * draw it. The arithmetic uses rect[0..3] as the element's x, y, width and height and
     * rect[4..7] as the area it sits in, and writes results back into rect.
     */
    private static boolean layoutElement(int type, short[] rect, int itemId) {
        boolean drawDefault = true;
        switch (type) {
            case 1:
                if (itemId == 33) {
                    // progress bar: red background, green fill scaled out of 5000
                    short x = rect[0];
                    short y = rect[1];
                    short width = rect[2];
                    short height = rect[3];
                    // barIndex grows by one per bar, so successive bars read consecutive counters
                    // entries starting at offset barOffsets[5]. The counter value then indexes
                    // barWidths.
                    int valueIndex = counters[barIndex + barOffsets[5]];
                    // Fill is a share of 5000: width 100 with a value of 2500 fills 100*2500/5000
                    // = 50 pixels. Multiplying before dividing keeps the integer result precise.
                    int fillWidth = barWidths[valueIndex] * width / 5000;
                    // The clip resets to the full 240 by 320 area so a clip left by earlier
                    // drawing cannot cut the bar.
                    activeGraphics.setClip(0, 0, 240, 320);
                    activeGraphics.setColor(13631488);
                    activeGraphics.fillRect(x, y, width, height);
                    activeGraphics.setColor(53248);
                    activeGraphics.fillRect(x, y, fillWidth, height);
                    activeGraphics.setColor(0);
                    activeGraphics.drawRect(x, y, width, height);
                    barIndex++;
                    // The bar has already been drawn here, so the default draw is skipped.
                    drawDefault = false;
                }
                if (itemId == 35 && slideEnabled) {
                    fadeDelay = 15;
                }
                if (itemId == 36) {
                    fadeDelay = 0;
                }
                if (itemId == 1) {
                    rect[0] = rect[4];
                    // Item 1 sits at the area's left edge, centred vertically: area y 100, area
                    // height 40 and element height 10 give 100 + 20 - 5 = 115.
                    rect[1] = (short) (rect[5] + rect[7] / 2 - rect[3] / 2);
                }
                if (itemId >= 2 && itemId <= 11) {
                    // Items 2 to 11 take positions from layoutTable row itemId - 1, scaled by the
                    // area size and divided by fixed constants, then moved up by half their height
                    // minus one.
                    rect[0] = (short) (rect[4] + layoutTable[itemId - 1][1] * rect[6] / 32015);
                    rect[1] = (short) (rect[5] + layoutTable[itemId - 1][0] * rect[7] / 16942);
                    rect[1] -= rect[3] / 2 - 1;
                }
                if (itemId == 30) {
                    // Item 30 is centred horizontally and placed a quarter of the free height
                    // down. Area height 200 and element height 40 give 160/4 = 40; with flags[1]=4
                    // it moves up a further 160/6 = 26, ending at 14.
                    rect[0] = (short) (rect[4] + (rect[6] - rect[2]) / 2);
                    rect[1] = (short) (rect[5] + (rect[7] - rect[3]) / 4);
                    if (flags[1] == 4) {
                        rect[1] -= (short) ((rect[7] - rect[3]) / 6);
                    }
                    if (flags[1] == 3) {
                        rect[1] -= (short) ((rect[7] - rect[3]) / 8);
                    }
                } else if (itemId == 31) {
                    rect[0] = (short) (rect[4] + (rect[6] - rect[2]) / 2);
                    // Item 31 sits three quarters down; flags[1] values of 4 and 3 push it lower
                    // by a quarter or an eighth of the free height.
                    rect[1] = (short) (rect[5] + (rect[7] - rect[3]) * 3 / 4);
                    if (flags[1] == 4) {
                        rect[1] += (short) ((rect[7] - rect[3]) / 4);
                    }
                    if (flags[1] == 3) {
                        rect[1] += (short) ((rect[7] - rect[3]) / 8);
                    }
                } else if (itemId == 32) {
                    // Item 32 is three quarters across and vertically centred; flags[1]=3 moves it
                    // left by an eighth of the free width.
                    rect[0] = (short) (rect[4] + (rect[6] - rect[2]) * 3 / 4);
                    rect[1] = (short) (rect[5] + (rect[7] - rect[3]) / 2);
                    if (flags[1] == 3) {
                        rect[0] -= (short) ((rect[6] - rect[2]) / 8);
                    }
                }
                // After the per-item placement, flags[1]=1 moves all of items 30 to 32 left by an
                // eighth of the free width.
                if (flags[1] == 1 && itemId >= 30 && itemId <= 32) {
                    rect[0] -= (short) ((rect[6] - rect[2]) / 8);
                }
                break;
            case 3:
                if (itemId == 35 && slideEnabled) {
                    fadeDelay = 10;
                }
                if (itemId == 36) {
                    fadeDelay = 0;
                }
                break;
            default:
                break;
        }
        // While a slide is active, every element in both cases is shifted right by cursorStep
        // pixels.
        if (fadeDelay > 0) {
            rect[0] += cursorStep;
        }
        // Each call below fadeDelay adds one pixel and sets dirtyFlag so another frame is drawn;
        // with fadeDelay 15 the offset grows to 15 over 15 calls. Item 36 sets fadeDelay to 0,
        // which stops the shift at once.
        if (cursorStep < fadeDelay) {
            cursorStep++;
            dirtyFlag = 1;
        }
        return drawDefault;
    }

    /**
     * Both paths set game mode 1 and slot 194 to 2, then open a menu. The menu path clears
     * deferredLoad and branches on slot 184: 0 resets stats and opens menu 21, otherwise menu 13
     * opens.
     */
    private static void startLevelTransition(boolean fromMenu) {
        if (fromMenu) {
            GameLogic.gameMode = 1;
            gameState[194] = 2;
            deferredLoad = false;
            if (gameState[184] == 0) {
                resetStats(true);
                openMenu(21);
                return;
            }
            openMenu(13);
            return;
        }
        // The direct path sets deferredLoad and always opens menu 21 without resetting stats.
        GameLogic.gameMode = 1;
        gameState[194] = 2;
        deferredLoad = true;
        openMenu(21);
    }

    /**
     * Writes a number into one grid cell through the shared commentary buffer. The grid receives
     * copy() rather than the buffer itself, which the next call clears.
     */
    public static void setLevelCell(int row, int col, int value) {
        commentary.setLength(0);
        commentary.append(value);
        cellGrid[row][col] = commentary.copy();
    }
}
