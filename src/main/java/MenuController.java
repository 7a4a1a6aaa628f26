/*
 * Drives the menu screens through shared static arrays: gameState holds the persistent slots,
 * flags holds per-screen values, and counters holds the 20-entry lineup. onScreenEnter fills
 * flags, text cells and sprites for a screen/type pair, and may redirect through setPointer.
 * handleEvent copies the choices made on that screen/type back into gameState, usually followed by
 * saveState. applyOptions pushes the sound and vibration settings to SoundManager and releases
 * loaded tables and sprite arrays. Every path indexes these arrays directly, so gameState, flags,
 * counters and the text tables must be allocated before any screen code runs.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuController {
  private static Image bufferImage;
  private static Graphics bufferGraphics;
  private static Random random;
  /**
   * Stays -1 until handleEvent copies gameState[2] into it; onScreenEnter screen 2 type 1 writes
   * it back to gameState[2].
   */
  public static int selectedIndex = -1;
  public static int lastMenuIndex = -1;
  public static int loadMode = 0;
  public static int currentTeam;
  private static StringBuffer textBuffer;
  private static byte[] dataBytes;
  private static Sprite[] activeSprites;
  private static byte[] extraBytes;
  public static Text mainText;
  public static MenuListener listener;
  public static int cursorX;
  public static int scrollOffset;
  public static int goalMargin;
  /**
   * Persistent slots addressed by fixed indices; the code writes to them and then calls saveState.
   */
  public static int[] gameState;
  public static int[] counters;
  /**
   * Per-screen values that onScreenEnter fills before a screen is shown and handleEvent reads back
   * afterwards.
   */
  public static int[] flags;
  private static byte[] rClr;
  private static boolean dirty;
  private static int delayTicks;
  public static int captainFlag;
  /**
   * Fixed at ten entries; the shown code reads entry 2 and lowers entry 7.
   */
  private static int[] counters2 = new int[10];
  private static int[] indexTable;
  public static Text commentary = new Text(200, 0);
  public static Text[][] cellGrid;
  public static Text[] iconSlots = new Text[2];
  public static int[] flags2;
  public static boolean highlightFlag = false;
  public static Text currentCell = new Text();
  private static byte[] groupSizes;
  private static byte[][] matchPairs;
  private static int[][] tableRows;
  public static int[] colorValues;
  private static int[][] loadedTable;
  public static boolean busy;
  /**
   * Holds -1 until applyOptions copies a vibration slot from gameState into it.
   */
  private static byte vibrateMode = -1;
  /**
   * Joined as "a.b.c" on screen 1 type 7, so the initial value shows as "0.0.0".
   */
  private static int[] versionParts = {0, 0, 0};
  private static Sprite[] kitSprites;
  private static Sprite[] iconSprites;
  public static int flipFlag;
  public static int colLimit;
  private static boolean unlockedFlag = false;
  public static int nextAction;
  public static int homeIndex;
  private static int savedIndex;
  private static int columnCount;
  private static int cellWidth;
  private static int cellMaxHeight;
  private static int rangeLimit;
  private static int eventCounter;
  public static char[][][] textTable;
  public static int activeBank = 0;
  public static int altLangIndex = 1;
  public static int[] bestTimes;
  public static int[] barWidths;
  /**
   * When true, entering screen 1 type 0 jumps to setPointer(109, 27); handleEvent clears it for
   * any param other than 39.
   */
  private static boolean returnFlag = false;
  public static short[][] levelData;
  public static int currentIndex2;
  public static int originY;
  /**
   * Holds two entries per index: position i*2 and i*2+1 each select a text row, three rows per
   * entry in textTable.
   */
  public static int[] slotMap;

  /**
   * Stage 1 applies settings where 0 means enabled, saves, and drops the tables and sprites. Stage
   * 3 treats 1 as enabled and reads vibration from slot 16. Any other stage does nothing.
   */
  private static void applyOptions(int stage) {
    switch (stage) {
    case 1:
      if (gameState != null) {
        // Sound is enabled only when gameState[0] is 0, and loadMode keeps the same raw value.
        SoundManager.setEnabled(gameState[0] == 0);
        loadMode = gameState[0];
        vibrateMode = (byte) gameState[1];
        SoundManager.setVibrateEnabled(vibrateMode == 0);
      }
      indexTable = null;
      if (gameState != null) {
        saveState();
        if (selectedIndex >= 0) {
          saveState();
        }
      }
      groupSizes = null;
      matchPairs = (byte[][]) null;
      // The inner rows are cleared before the outer reference is dropped.
      if (tableRows != null) {
        tableRows[0] = null;
        tableRows[1] = null;
      }
      tableRows = (int[][]) null;
      loadedTable = (int[][]) null;
      if (kitSprites != null) {
        kitSprites[0] = null;
        kitSprites[1] = null;
        kitSprites[2] = null;
        kitSprites[3] = null;
        kitSprites[4] = null;
        kitSprites[5] = null;
      }
      kitSprites = null;
      if (iconSprites != null) {
        iconSprites[0] = null;
        iconSprites[1] = null;
        iconSprites[2] = null;
      }
      iconSprites = null;
      if (gameState != null) {
        // XOR with 1 flips the low bit, so a stored 0 gives 1 and a stored 1 gives 0.
        flipFlag = gameState[236] ^ 1;
        colLimit = gameState[237];
      }
      if (kitSprites != null) {
        for (int index = 0; index < 6; index++) {
          kitSprites[index] = null;
        }
        kitSprites = null;
        return;
      }
      break;
    case 3:
      if (gameState != null) {
        saveState();
        SoundManager.setEnabled(gameState[0] == 1);
        vibrateMode = (byte) gameState[16];
        SoundManager.setVibrateEnabled(vibrateMode == 1);
      }
      break;
    default:
      break;
    }
  }

  /**
   * prepareScreen runs before every screen. Screen 1 builds menu data keyed by type, screen 2
   * records the selection, and screen 3 handles in-match screens. Several cases hand off to
   * another screen through setPointer.
   */
  private static void onScreenEnter(int screen, int type) {
    prepareScreen();
    switch (screen) {
    case 1:
      switch (type) {
      case 0:
        // kitSprites must still be loaded here, because applyOptions stage 1 sets it to null.
        activeSprites[2] = kitSprites[gameState[230]];
        ResourceLoader2.loadTable(gameState[203], gameState[202], loadedTable);
        fillTeamSheet();
        updateLineup(false);
        packPlayerStats();
        if (returnFlag) {
          setPointer(109, 27);
          return;
        }
        break;
      case 1:
        activeSprites[2] = kitSprites[gameState[230]];
        // Flags 251 and 252 are both 1 only while counters2[2] is positive.
        if (counters2[2] > 0) {
          flags[251] = 1;
          flags[252] = 1;
        } else {
          flags[251] = 0;
          flags[252] = 0;
        }
        flags[253] = 0;
        flags[254] = 1;
        ResourceLoader2.loadTable(gameState[203], gameState[202], loadedTable);
        fillTeamSheet();
        updateLineup(false);
        return;
      case 7:
        commentary.setLength(0);
        commentary.append(versionParts[0] + "." + versionParts[1] + "." + versionParts[2]);
        cellGrid[0][0] = commentary.copy();
        return;
      case 8:
        flags[0] = savedIndex;
        flags[1] = columnCount;
        flags[2] = 0;
        // OR with 0x80 sets the top bit of the stored byte; for example, a height of 5 stores
        // 0x85, which reads back as -123 because the byte is signed.
        rClr[2] = (byte) (cellMaxHeight | 0x80);
        flags[3] = cellWidth;
        return;
      case 9:
        flags[0] = savedIndex;
        flags[3] = cellWidth;
        cellMaxHeight = 0;
        return;
      case 10:
        return;
      case 12:
        flags[1] = 0;
        return;
      case 14:
        if (flags[0] == 0) {
          setPointer(28, 27);
          return;
        }
        break;
      case 15:
        // The stored value is one-based, so 1 selects entry 0.
        flags[0] = gameState[240] - 1;
        return;
      case 16:
        if (unlockedFlag) {
          flags[0] = 1;
          return;
        }
        break;
      case 19:
        cellGrid[0][0] = decodeChars(textTable[activeBank][slotMap[originY * 2 + 1] * 3 + 0], 0, -1);
        cellGrid[0][1] = decodeChars(textTable[activeBank][slotMap[originY * 2 + 0] * 3 + 0], 0, -1);
        return;
      case 21:
      case 23: {
        // Advances the generator; the returned value is discarded.
        random.nextInt();
        int unusedOffset = 0;
        // Once gameState[205] is 1, the first pair comes from slots 242 and 241 and only the
        // second pair is drawn. Otherwise both pairs are drawn at random.
        if (gameState[205] == 1) {
          flags[0] = gameState[242];
          flags[1] = gameState[241];
          // A byte masked to 0..255 modulo 5 picks a group from 0 to 4, and a second byte modulo
          // that group's size picks a member. For example, 200 % 5 gives group 0, read through
          // groupOffset(1). Sizes must be positive, because % by zero throws ArithmeticException.
          flags[2] = MathUtil.abs(MathUtil.random() & 0xff) % 5;
          int offset = groupOffset(flags[2] * 2 + 1);
          byte size = groupSizes[offset];
          flags[3] = MathUtil.abs(MathUtil.random() & 0xff) % size;
        } else {
          flags[0] = MathUtil.abs(MathUtil.random() & 0xff) % 5;
          int offset = groupOffset(flags[0] * 2 + 1);
          byte size = groupSizes[offset];
          flags[1] = MathUtil.abs(MathUtil.random() & 0xff) % size;
          flags[2] = MathUtil.abs(MathUtil.random() & 0xff) % 5;
          int offset2 = groupOffset(flags[2] * 2 + 1);
          byte size2 = groupSizes[offset2];
          flags[3] = MathUtil.abs(MathUtil.random() & 0xff) % size2;
        }
        // All 256 entries are reset before the match is set up.
        for (int index = 0; index < 256; index++) {
          barWidths[index] = 5000;
        }
      }
      // falls through
      case 20:
        if (gameState[205] == 0 && captainFlag == 20) {
          setPointer(34, 28);
        }
        // Any exception from setupMatch is swallowed, and its stack trace is printed only when
        // DebugLog.enabled is set.
        try {
          setupMatch(type == 23);
        } catch (Exception exception) {
          if (DebugLog.enabled) {
            exception.printStackTrace();
          }
        }
        if (type == 20) {
          // Each entry spans six columns: with column = 6*flags[1]-2, the reads cover 6*flags[1]
          // to 6*flags[1]+5. For example, flags[1]=2 reads columns 12 to 17 of row flags[0].
          int row = flags[0];
          int column = 6 * flags[1] - 2;
          flags[2] = levelData[row][column + 2];
          flags[3] = levelData[row][column + 3];
          flags[4] = levelData[row][column + 4];
          flags[5] = levelData[row][column + 5];
          flags[6] = levelData[row][column + 6];
          flags[7] = levelData[row][column + 7];
          return;
        }
        break;
      case 22:
        // Slot 199 acts as a one-time marker: only the first entry pushes the dialog.
        if (gameState[199] == 0) {
          gameState[199] = 1;
          pushDialog(280, 0, 34, 28, 22, 0, -1, 0, 314);
        }
        if (highlightFlag) {
          recordMatchResult();
        }
        setLevelCell(0, 0, flags[0] + 1);
        // Slot 194 becomes 3 here, while case 25 sets it to 2; handleEvent copies values back only
        // while it is 2.
        gameState[194] = 3;
        GameLogic.gameMode = 1;
        refreshTable(false);
        updateStandings();
        return;
      case 25:
        // Copies the staged values (slots 185 to 193) into the live slots, reloads flags2 and
        // bestTimes, and rebuilds the lineup from gameState[10..29].
        gameState[194] = 2;
        gameState[230] = gameState[191];
        gameState[232] = gameState[191];
        gameState[200] = gameState[192];
        gameState[184] = 1;
        runWithState(flags2, 31, false);
        runWithState(bestTimes, 32, false);
        System.arraycopy(bestTimes, 0, barWidths, 0, 256);
        for (int slot = 0; slot < 20; slot++) {
          counters[slot] = gameState[10 + slot];
        }
        // swap flagged starters with the next free bench slot
        for (int slot = 0; slot < 20; slot++) {
          // Only the first 11 slots are checked; a player counts as flagged when any of bits 3 to
          // 8 (mask 0x1f8) is set in flags2. For example, a value of 8 is flagged and a value of 7
          // is not.
          if (slot < 11 && (flags2[counters[slot]] & 0x1f8) > 0) {
            int spare = 11;
            // After the first hit in a pass, spare goes up by one and a new pass starts. A pass
            // with no hit, or spare reaching 19, ends the search. The two entries are then
            // swapped, and both are written back to gameState[10 + index].
            while (true) {
              int found = 0;
              for (int starter = 0; starter < 11; starter++) {
                if (counters[starter] == spare || (flags2[counters[spare]] & 0x1f8) > 0) {
                  found = 1;
                  spare++;
                  break;
                }
              }
              if (found == 0 || spare >= 19) {
                int swap = counters[slot];
                counters[slot] = counters[spare];
                counters[spare] = swap;
                gameState[10 + slot] = counters[slot];
                gameState[10 + spare] = counters[spare];
                break;
              }
            }
          }
        }
        // Runs after every swap is done, so it sees the final order.
        applyLineup(true);
        gameState[202] = gameState[189];
        gameState[203] = gameState[190];
        gameState[5] = gameState[186];
        gameState[6] = gameState[187];
        gameState[7] = gameState[188];
        fillRoundRobin(gameState[185], gameState[193]);
        saveState();
        return;
      case 26:
        flags[5] = 0;
        flags[6] = 1;
        loadSlotData(0, gameState[230]);
        // Flags 0 to 11 take flags2[61..72] in order; flags 12 to 15 below are derived from those
        // values.
        flags[0] = flags2[61];
        flags[1] = flags2[62];
        flags[2] = flags2[63];
        flags[3] = flags2[64];
        flags[4] = flags2[65];
        flags[5] = flags2[66];
        flags[6] = flags2[67];
        flags[7] = flags2[68];
        flags[8] = flags2[69];
        flags[9] = flags2[70];
        flags[10] = flags2[71];
        flags[11] = flags2[72];
        // Flags 12 and 13 are 1 when flags[0] and flags[2] are positive. Flags 14 and 15 are 1
        // when flags[4] and flags[8] are at least -100.
        if (flags[2] <= 0)
          flags[13] = 0;
        else
          flags[13] = 1;
        if (flags[0] <= 0)
          flags[12] = 0;
        else
          flags[12] = 1;
        if (flags[4] < -100)
          flags[14] = 0;
        else
          flags[14] = 1;
        if (flags[8] < -100) {
          flags[15] = 0;
          return;
        }
        flags[15] = 1;
        return;
      case 27:
        loadSlotData(0, gameState[230]);
        ResourceLoader2.loadTable(flags[1], gameState[202], loadedTable);
        setFormationFlags();
        return;
      case 28:
        updateLineup(true);
        return;
      case 30:
        // Lowers counters2[7] by 22 minus slot 193; a value of 20 there subtracts 2.
        counters2[7] -= 22 - gameState[193];
        loadSlotData(0, gameState[230]);
        sortPlayersByRating();
        return;
      case 32:
        // slotIndices are one-based, so gameState[5..7] hold them minus one. handleEvent screen 1
        // type 28 with param 32 adds the one back.
        gameState[5] = ActorStateMachine.slotIndices[0] - 1;
        gameState[6] = ActorStateMachine.slotIndices[1] - 1;
        gameState[7] = ActorStateMachine.slotIndices[2] - 1;
        return;
      case 34:
      case 37:
        loadSlotData(0, gameState[230]);
        prepareFixture();
        flags[1] = gameState[233];
        flags[3] = gameState[234];
        // Exactly one of flags 25 and 26 is 1, depending on whether slot 233 equals slot 192.
        if (flags[1] == gameState[192]) {
          flags[25] = 0;
          flags[26] = 1;
        } else {
          flags[25] = 1;
          flags[26] = 0;
        }
        // flags[100] is the one-based form of slot 185, and flags[101] is slot 193 minus one.
        flags[100] = gameState[185] + 1;
        setLevelCell(0, 20, flags[100]);
        flags[101] = gameState[193] - 1;
        setupMatch(true);
        return;
      case 35: {
        gameState[184] = 0;
        gameState[185] = 0;
        saveState();
        sortPlayersByRating();
        homeIndex = findPlayerSlot(gameState[192]);
        // Position 0 reads entry 229. Any other position becomes the number rank followed by entry
        // 248, using index rank-1 for ranks 1 to 3 and index 3 above that. For example, homeIndex
        // 4 gives "5" plus index 3.
        if (homeIndex == 0) {
          readCellValue(cellGrid[0][20], 229, gameState[191]);
          flags[0] = 0;
          return;
        }
        commentary.setLength(0);
        commentary.append(homeIndex + 1);
        int rank;
        if ((rank = homeIndex + 1) < 4) {
          readCellValue(currentCell, 248, rank - 1);
          commentary.append(currentCell);
        } else {
          readCellValue(currentCell, 248, 3);
          commentary.append(currentCell);
        }
        cellGrid[0][20] = commentary.copy();
        flags[0] = 1;
        break;
      }
      case 36:
        if (highlightFlag) {
          recordMatchResult();
        }
        flags[5] = 0;
        flags[6] = 1;
        fillRoundRobin(gameState[185], gameState[193]);
        // Integer division: a value of 19 in slot 193 gives (22-19)/2 = 1.
        counters2[7] -= (22 - gameState[193]) / 2;
        loadSlotData(0, gameState[230]);
        // The << binds tighter than |, so the first value fills the low bits and the second is
        // shifted left by 16.
        applyPairResults(ActorStateMachine.playerFlags[0][6]
                         | ActorStateMachine.playerFlags[1][6] << 16);
        flags[0] = 0;
        // flags[0] becomes 1 when the next round reaches slot 193 minus one.
        if (gameState[185] + 1 >= gameState[193] - 1) {
          flags[0] = 1;
        }
        // Slot 185 is raised only for the save and then restored, so the saved copy is one round
        // ahead; handleEvent type 36 makes the in-memory increment. Setting Device.paused stops
        // this from repeating until the flag is cleared.
        if (!Device.paused) {
          gameState[185]++;
          saveState();
          gameState[185]--;
          Device.paused = true;
          return;
        }
        break;
      default:
        break;
      }
      return;
    case 2:
      switch (type) {
      case 1:
        gameState[2] = selectedIndex;
        break;
      default:
        break;
      }
      return;
    case 3:
      switch (type) {
      case 0:
      case 3:
        setPointer(26, 28);
        return;
      case 1:
        setPointer(36, 37);
        return;
      case 2:
        updateMatch();
        if (GameLogic.gameState == 128) {
          setPointer(34, 603);
          return;
        }
        break;
      case 4:
        if (GameLogic.gameMode != 5) {
          flags[0] = 372;
          // Masking to 0..65535 keeps the value non-negative, so % 10 gives 0 to 9. In mode 5 the
          // range is rangeLimit, which must be positive, added to Progress.state.
          flags[1] = (random.nextInt() & 0xffff) % 10;
        } else {
          flags[2] = rangeLimit;
          flags[0] = 507;
          flags[1] = Progress.state + (random.nextInt() & 0xffff) % flags[2];
        }
        setPointer(28, 28);
        return;
      case 5:
        if (Platform.cameraMode2 == 5) {
          Platform.react(6);
          Platform.setPhase(0, 42);
          return;
        }
        return;
      case 6:
        return;
      case 7:
        return;
      case 8:
        return;
      case 9: {
        flags[0] = 368;
        int team = GameLogic.getActiveTeam();
        cellGrid[0][0] = iconSlots[team];
        // The pair at currentIndex2 selects the two text rows, and the labels come from
        // ActorStateMachine.
        int first = slotMap[currentIndex2 * 2 + 0];
        setLevelCell(0, 1, getLabel(ActorStateMachine.menuIndex, true));
        cellGrid[0][2] = decodeChars(textTable[activeBank][first * 3 + 0], 0, -1);
        int second = slotMap[currentIndex2 * 2 + 1];
        setLevelCell(0, 3, getLabel(ActorStateMachine.controlledState, true));
        cellGrid[0][4] = decodeChars(textTable[activeBank][second * 3 + 0], 0, -1);
        return;
      }
      case 12: {
        // bestSlot is expected in counters[0..19]; if it is missing, slot stays -1, the text index
        // becomes negative and the lookup throws.
        int slot = -1;
        for (int index = 0; index < 20; index++) {
          if (counters[index] == ActorStateMachine.bestSlot) {
            slot = index;
            break;
          }
        }
        Object unusedLabel = null;
        commentary.setLength(0);
        commentary.append(getLabel(slot, true) + ". ");
        char[] name = textTable[activeBank][slot * 3 + 0];
        commentary.append(decodeChars(name, 0, -1));
        cellGrid[0][0] = commentary.copy();
        ActorStateMachine.copyRowToTeam();
        setPointer(34, 604);
        return;
      }
      case 13:
        flags[0] = countResults();
        break;
      case 14:
        setPointer(36, 37);
        // Selections 6 and 7 each pick a message id, and 7 also advances eventCounter before
        // showing it.
        if (Progress.selected == 6) {
          flags[0] = 548;
          flags[1] = 0;
          return;
        }
        if (Progress.selected == 7) {
          eventCounter++;
          readCellValue(cellGrid[0][0], 66, eventCounter);
          flags[0] = 560;
          flags[1] = 0;
          return;
        }
        return;
      default:
        return;
      }
      // Reached only by type 13 and by type 2 when GameLogic.gameState is not 128.
      setPointer(34, 28);
      break;
    default:
      break;
    }
  }

  /**
   * Each entry takes three rows; row index*3+1 holds the label, and its first char is returned as
   * an int. For example, index 4 reads row 13. useActive chooses activeBank, otherwise
   * altLangIndex is used.
   */
  public static int getLabel(int index, boolean useActive) {
    return textTable[useActive ? activeBank : altLangIndex][index * 3 + 1][0];
  }

  /**
   * Linear search of the 20 lineup entries; with duplicates the earliest position wins, and -1
   * means not found.
   */
  private static int indexOfSlot(int value) {
    for (int index = 0; index < 20; index++) {
      if (counters[index] == value) {
        return index;
      }
    }
    return -1;
  }

  /**
   * Resets cursorX and scrollOffset on every event, then copies the screen's choices back into
   * gameState. param 39 keeps returnFlag set, and param 32 on type 28 also refreshes slotIndices.
   */
  private static void handleEvent(int screen, int type, int param) {
    cursorX = 0;
    scrollOffset = 0;
    switch (screen) {
    case 1:
      switch (type) {
      case 0:
        if (param != 39) {
          returnFlag = false;
          return;
        }
        break;
      case 1:
        if (param != 39) {
          returnFlag = false;
        }
        // While slot 194 is 2 and busy is false, the lineup is copied back to gameState[10..29],
        // the reverse of the load in case 25.
        if (gameState[194] == 2 && !busy) {
          for (int index = 0; index < 20; index++) {
            gameState[10 + index] = counters[index];
          }
        }
        break;
      case 10:
        saveState();
        // Only a changed index reapplies Packer and saves a second time.
        if (selectedIndex != gameState[2]) {
          selectedIndex = gameState[2];
          Packer.apply(Packer.lookup(selectedIndex));
          saveState();
          return;
        }
        break;
      case 19:
        delayTicks = 32;
        return;
      case 23:
        gameState[230] = flags[0];
        gameState[232] = flags[2];
        gameState[200] = flags[1];
        gameState[201] = flags[3];
        // On the first choice whose flags[0] is not 5, the pair is kept in slots 242 and 241, and
        // slot 205 is set so later draws reuse it.
        if (gameState[205] == 0 && flags[0] != 5) {
          gameState[242] = flags[0];
          gameState[241] = flags[1];
          gameState[205] = 1;
        }
        if (GameLogic.gameMode == 3) {
          nextAction = 2;
          loadCounters(true);
          changeScene(currentTeam, 0);
        }
        refreshTable(false);
        updateStandings();
        return;
      case 27:
        // While slot 194 is 2, the live values are copied back into the staging slots that
        // onScreenEnter case 25 reads.
        if (gameState[194] == 2) {
          gameState[189] = gameState[202];
          gameState[190] = gameState[203];
          return;
        }
        break;
      case 28:
        if (gameState[194] == 2) {
          gameState[186] = gameState[5];
          gameState[187] = gameState[6];
          gameState[188] = gameState[7];
        }
        if (param == 32) {
          // Stored back in one-based form, the reverse of onScreenEnter screen 1 type 32.
          ActorStateMachine.slotIndices[0] = (byte) (gameState[5] + 1);
          ActorStateMachine.slotIndices[1] = (byte) (gameState[6] + 1);
          ActorStateMachine.slotIndices[2] = (byte) (gameState[7] + 1);
          return;
        }
        break;
      case 29:
        saveState();
        break;
      case 36:
        // Matches the round that onScreenEnter case 36 already saved one ahead.
        gameState[185]++;
        return;
      default:
        break;
      }
      return;
    case 2:
      switch (type) {
      case 1:
        // The index is kept in lastMenuIndex across loadMenu(2) and then restored to both
        // selectedIndex and gameState[2].
        lastMenuIndex = selectedIndex = gameState[2];
        saveState();
        loadMenu(2);
        selectedIndex = gameState[2] = lastMenuIndex;
        runWithState(flags2, 31, false);
        runWithState(bestTimes, 32, false);
        Device.selected = 2;
        Packer.apply(Packer.lookup(selectedIndex));
        return;
      default:
        return;
      }
    case 3:
      setPointer(28, 28);
      return;
    default:
      break;
    }
  }
}
