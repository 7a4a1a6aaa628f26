/*
 * Builds the menu and team-sheet data for a match by reading one packed little-endian byte block,
 * dataBytes, and writing into shared static arrays that drawing code reads elsewhere. dataBytes[0]
 * gives the number of 16-bit offsets stored from index 1, and each offset leads to a team entry: a
 * count byte followed by 16-bit offsets to kit records. A colour table of 4-byte entries follows
 * the offsets. Kit choices go through computeShirtColors, which fills colorTable, colorValues and
 * sectionBytes, and only then are shirt sprites cut with Sprite.loadSheet. Player records are
 * unpacked into flags, cellGrid and textTable. Every method relies on these static arrays being
 * allocated and filled beforehand.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameRenderer {
   private static Image backImage;
   private static Graphics screenGraphics;
   public static int selectedIndex = -1;
   public static int currentTeam;
   private static byte[] byteBuffer;
   private static short[][] keyStates = new short[8][4];
   private static int[] pairBuffer = new int[2];
   private static Sprite[] buttons;
   public static e$1 callback;
   public static int goalMargin;
   public static int[] gameState;
   public static int[] counters;
   public static int[] flags;
   private static byte[] counterFlags;
   private static int currentIndex;
   public static int captainFlag;
   /**
    * Scratch buffer that byteToString rewrites on every call, so each returned value is built from
    * the same storage.
    */
   public static TextBuffer commentary = new TextBuffer(200, 0);
   public static TextBuffer[][] cellGrid;
   public static int[] flags2;
   private static byte[] dataBytes;
   private static byte[][] matchPairs;
   /**
    * Five RGB colours per side, indexed [side][0..4], written by computeShirtColors.
    */
   private static int[][] colorTable;
   public static int[] colorValues;
   /**
    * Per-side shade bytes passed to Sprite.loadSheet: three leading zeros, then four colours times
    * three shades times three channels, 39 bytes in all.
    */
   private static byte[][] sectionBytes;
   private static Sprite[] buttonSprites;
   public static int homeIndex;
   /**
    * Indexed [bank][slot * 3 + k]: k = 0 holds up to 17 name chars, k = 1 holds one packed
    * attribute char, k = 2 holds flag bits in element 0.
    */
   public static char[][][] textTable;
   public static int activeBank = 0;
   public static int altLangIndex = 1;
   private static int[][] formationTable;
   public static byte[][] paletteData;
   public static int[] bestTimes;
   public static int originY;

   // Copies a zero-terminated single-byte string into the shared commentary buffer.
   private static TextBuffer byteToString(byte[] bytes, int offset, int length) {
      // The scan shortens length to the first zero byte, so a string shorter than its field ends
      // early.
      for(int i = 0; i < length; ++i) {
         if(bytes[i + offset] == 0) {
            length = i;
            break;
         }
      }

      commentary.setLength(length);

      for(int i = 0; i < length; ++i) {
         // Masking with 255 maps signed bytes to chars 0 to 255 rather than negative values.
         commentary.setCharAt(i, (char)(bytes[i + offset] & 255));
      }

      return commentary.copy();
   }

   // Decodes multi-byte sequences; a length of -1 means "up to the terminating zero".
   public static TextBuffer decodeUtf8(char[] chars, int offset, int length) {
      if(length == -1) {
         // Counts chars up to the first zero, so length ends as the number of chars before the
         // terminator.
         for(int i = 0; chars[i + offset] != 0; ++i) {
            length = i + 1;
         }
      }

      char[] decoded = new char[length];

      for(int i = 0; i < length; ++i) {
         if((chars[i + offset] & 128) != 0) {
            int byteCount = 1;

            // Counts the leading one bits of a lead char. For 0xC3 (11000011), bit 6 is set and
            // bit 5 is clear, so byteCount becomes 2. The loop is capped at 7.
            while((chars[i + offset] & 1 << 7 - byteCount) != 0 && byteCount < 7) {
               ++byteCount;
            }

            // Keeps only the payload bits below the marker bits. For 0xC3 with byteCount 2, the
            // mask is (1 << 5) - 1 = 31, giving 3.
            int code = chars[i + offset] & (1 << 7 - byteCount) - 1;

            while(byteCount > 1) {
               // Each continuation char adds its low 6 bits. Advancing offset makes later reads of
               // i + offset skip the consumed chars, and decrementing length keeps the output
               // count aligned. For 0xC3 0xA9 this gives 3 << 6 | 0x29 = 0xE9.
               code = code << 6 | chars[i + offset + 1] & 63;
               --length;
               --byteCount;
               ++offset;
            }

            decoded[i] = (char)code;
         } else {
            decoded[i] = chars[i + offset];
         }

         // A zero ends decoding and becomes the final length. After a multi-byte sequence, offset
         // has moved, so this tests the last consumed continuation char.
         if(chars[i + offset] == 0) {
            length = i;
            break;
         }
      }

      // The decoded array can be longer than length when sequences were merged. Only the first
      // length chars form the result.
      return new TextBuffer(decoded, 0, length);
   }

   /**
    * Same scheme as the char[] overload, but the caller supplies an exact length. The & 128 test
    * works on signed bytes because the sign bit is bit 7.
    */
   private static TextBuffer decodeUtf8(byte[] bytes, int offset, int length) {
      char[] decoded = new char[length];

      for(int i = 0; i < length; ++i) {
         if((bytes[i + offset] & 128) != 0) {
            int byteCount = 1;

            while((bytes[i + offset] & 1 << 7 - byteCount) != 0 && byteCount < 7) {
               ++byteCount;
            }

            int code = bytes[i + offset] & (1 << 7 - byteCount) - 1;

            while(byteCount > 1) {
               code = code << 6 | bytes[i + offset + 1] & 63;
               --length;
               --byteCount;
               ++offset;
            }

            decoded[i] = (char)code;
         } else {
            // Only reached when the top bit is clear, so the byte is non-negative and the cast
            // keeps its value.
            decoded[i] = (char)bytes[i + offset];
         }

         if(bytes[i + offset] == 0) {
            length = i;
            break;
         }
      }

      return new TextBuffer(decoded, 0, length);
   }

   /**
    * Side one uses flags[0] as team and flags[1] as kit, and side two uses flags[2] and flags[3].
    * Names are loaded before colours, and colours before sprites.
    */
   private static void buildShirtMenu(boolean hasSecond) {
      loadSlotData(0, flags[0]);
      int team1 = flags[0];
      int kit1 = flags[1];
      int team2 = 0;
      int kit2 = 0;
      setSlotFlags(computeLineupValue(team1, kit1), 20);
      // The count byte at the team entry is the number of kit records. It is stored with bit 7
      // set.
      counterFlags[1] = (byte)(dataBytes[readShort(flags[0] * 2 + 1)] | 128);
      if(hasSecond) {
         loadSlotData(1, flags[2]);
         team2 = flags[2];
         kit2 = flags[3];
         setSlotFlags(computeLineupValue(team2, kit2), 30);
         counterFlags[3] = (byte)(dataBytes[readShort(flags[2] * 2 + 1)] | 128);
      }

      computeShirtColors(team1, kit1, team2, kit2, hasSecond);
      buttons[2] = buttonSprites[flags[0]];
      if(hasSecond) {
         buttons[3] = buttonSprites[flags[2]];
      }

      // Must run after computeShirtColors, since the sheet is cut using the freshly written
      // sectionBytes[0].
      buttons[0] = Sprite.loadSheet("/mshirt.png", sectionBytes[0], 0, 13, 1, false);
      if(hasSecond) {
         buttons[1] = Sprite.loadSheet("/mshirt.png", sectionBytes[1], 0, 13, 1, false);
      }

   }

   private static void fillTeamSheet() {
      int[] lineColors = new int[]{12355349, 1094478, 2663930, 15478582, 0};
      // Row 0 of formationTable is read per line, and rows 1 and up hold how many slots each of
      // the five lines gets. The formation chosen in gameState[202] selects row gameState[202] +
      // 1.
      int formationRow = gameState[202] + 1;
      int slot = 0;

      for(int line = 0; line < 5; ++line) {
         for(int count = formationTable[formationRow][line]; count > 0; --count) {
            flags[10 + slot] = formationTable[0][line];
            // Slots alternate between two colour and code pairs by parity, so slot 0 gets code 2,
            // slot 1 gets code 1, and so on.
            if((slot & 1) == 0) {
               flags[10 + slot] = 3026477;
               flags[220 + slot] = 2;
            } else {
               flags[10 + slot] = 5395024;
               flags[220 + slot] = 1;
            }

            flags[61 + slot] = lineColors[line];
            if(line < 4) {
               // Only the first four lines get a flags[240 + slot] value, running 4 to 7.
               flags[240 + slot] = 4 + line;
            }

            // Either a flags2 bit in mask 504 for the player in counters[slot], or bit 64 of the
            // player's textTable flags, overrides the slot colour.
            if((flags2[counters[slot]] & 504) != 0) {
               flags[10 + slot] = 12040119;
            }

            if((textTable[activeBank][2 + 3 * slot][0] & 64) != 0) {
               flags[10 + slot] = 12040119;
            }

            ++slot;
         }
      }

      // flags[9] holds the captain slot, and 255 means none. If the captain is the current slot,
      // that slot alone is marked with code 4. Otherwise the current slot is marked with code 0
      // and any captain keeps code 4.
      if(captainFlag != 0) {
         int captain;
         if((captain = flags[10 - 1]) == currentIndex) {
            flags[10 + currentIndex] = 16070205;
            flags[220 + currentIndex] = 4;
         } else {
            flags[10 + currentIndex] = 16777215;
            flags[220 + currentIndex] = 0;
            if(captain != 255) {
               flags[10 + captain] = 14688552;
               flags[220 + captain] = 4;
            }
         }
      }

      int target = 30;
      // Copies the 11 entries of the selected palette row into flags[30] to flags[40].
      int palette = gameState[10 + 192];

      for(int i = 0; i < 11; ++i) {
         flags[target] = paletteData[palette][i];
         ++target;
      }

   }

    private static void cycleSelection(int v) {
        // Maps the cursor to the kit slot of its pair. currentIndex 2 or 3 gives slot 3, whose
        // team sits in flags[2].
        int slot = currentIndex / 2 * 2 + 1;
        byte totalOptions = dataBytes[readShort(flags[slot - 1] * 2 + 1)];
        // An even cursor means the team changed, so the kit resets to 0 and the name list for that
        // row is reloaded.
        if ((currentIndex & 1) == 0) {
            flags[slot] = 0;
            counterFlags[slot] = (byte) (totalOptions | 128);
            loadSlotData(currentIndex / 2, flags[slot - 1]);
        }
        // Wraps the kit index: -1 becomes totalOptions - 1, and totalOptions becomes 0.
        if (flags[slot] < 0) {
            flags[slot] = totalOptions - 1;
        }
        if (flags[slot] >= totalOptions) {
            flags[slot] = 0;
        }
        computeShirtColors(flags[0], flags[1], flags[2], flags[3], (v == 2));
        buttons[0] = Sprite.loadSheet("/mshirt.png", sectionBytes[0], 0, 13, 1, false);
        buttons[2] = buttonSprites[flags[0]];
        if (v == 2) {
            buttons[3] = buttonSprites[flags[2]];
        }
        setSlotFlags(computeLineupValue(flags[0], flags[1]), 20);
        if (v == 2) {
            buttons[1] = Sprite.loadSheet("/mshirt.png", sectionBytes[1], 0, 13, 1, false);
            setSlotFlags(computeLineupValue(flags[2], flags[3]), 30);
        }
    }

    private static void computeShirtColors(int team1, int shirt1, int team2, int shirt2, boolean hasSecond) {
        int[] offset = new int[]{0, 0};
        int[] variant = new int[]{0, 0};
        int[] resolved = new int[2];
        // Resolves the kit record offset in two steps: the team's entry offset, then the kit's
        // 16-bit offset inside that entry.
        offset[0] = readShort(shirt1 * 2 + readShort(team1 * 2 + 1) + 1);
        if (hasSecond) {
            offset[1] = readShort(shirt2 * 2 + readShort(team2 * 2 + 1) + 1);
        }
        // Try other kit variants while both teams would wear clashing colours.
        if (hasSecond && sameShirtColor(offset[0], offset[1], variant[0], variant[1])) {
            // A variant of 4 reads the colour bytes four positions later in the kit record. The
            // second side's alternate is tried first, then the first side's alternate.
            variant[1] = 4;
            if (sameShirtColor(offset[0], offset[1], variant[0], variant[1])) {
                variant[0] = 4;
                variant[1] = 0;
                if (sameShirtColor(offset[0], offset[1], variant[0], variant[1])) {
                    variant[1] = 4;
                    variant[0] = 0;
                }
            }
        }
        // Start of the colour table, placed right after dataBytes[0] 16-bit offsets. Each entry is
        // 4 bytes, and its low 24 bits are RGB.
        int tbl = dataBytes[0] * 2 + 1;
        for (int i = 0; i < 2; i++) {
            int flag = offset[i] + 20 + variant[i];
            // The top two bits of the kit colour byte select a mode, and its low six bits index
            // the colour table.
            resolved[i] = dataBytes[flag] >> 6 & 3;
            int lo = dataBytes[flag] & 0x3F;
            colorTable[i][0] = readInt(tbl + lo * 4) & 0xFFFFFF;
            colorTable[i][3] = readInt(tbl + (dataBytes[flag] & 0x3F) * 4) & 0xFFFFFF;
            colorTable[i][1] = readInt(tbl + (dataBytes[flag] & 0x3F) * 4) & 0xFFFFFF;
            colorTable[i][4] = readInt(tbl + (dataBytes[(flag + 2)] & 0x3F) * 4) & 0xFFFFFF;
            colorTable[i][2] = readInt(tbl + (dataBytes[(flag - 1)] & 0x3F) * 4) & 0xFFFFFF;
            colorValues[i * 2] = colorTable[i][0];
            colorValues[i * 2 + 1] = readInt(tbl + (dataBytes[(flag + 1)] & 0x3F) * 4) & 0xFFFFFF;
            // Mode 2 replaces colour 3 with the secondary colour. Mode 1 also replaces colour 1,
            // so both shaded parts take the secondary colour.
            if (resolved[i] == 2) {
                colorTable[i][3] = colorValues[i * 2 + 1];
            } else {
                if (resolved[i] == 1) {
                    colorTable[i][3] = colorValues[i * 2 + 1];
                    colorTable[i][1] = colorValues[i * 2 + 1];
                }
            }
        }
        for (int c = 0; c < 2; c++) {
            int index = 0;
            for (int b = 0; b < 3; b++) {
                sectionBytes[c][index++] = 0;
            }
            for (int g = 0; g < 4; g++) {
                for (int r = 0; r < 3; r++) {
                    for (int b = 0; b < 3; b++) {
                        // (b - 2) * -1 * 8 gives shifts 16, 8 and 0, so the bytes come out in red,
                        // green, blue order.
                        sectionBytes[c][index] = (byte) (colorTable[c][g] >> (b - 2) * -1 * 8 & 0xFF);
                        // Darkens shade r by (50 - 10r) * r, which is 0, 40 and 60 for r = 0, 1,
                        // 2, clamped at zero. A channel of 80 at r = 2 becomes 20.
                        if ((sectionBytes[c][index] & 0xFF) - (50 - 10 * r) * r < 0) {
                            sectionBytes[c][index] = 0;
                        } else {
                            sectionBytes[c][index] -= (50 - 10 * r) * r;
                        }
                        index++;
                    }
                }
            }
        }
    }

    private static void sortPlayersByRating() {
        int j;
        int i;
        byte[] container = new byte[22];
        int tmp = 0;
        // gameState[193] is the number of entries. The container holds 22, so larger counts would
        // overflow it.
        int swap = gameState[10 + 183];
        for (i = 0; i < swap; i++) {
            container[i] = (byte) i;
        }
        boolean flag = true;
        while (flag) {
            flag = false;
            for (i = 0; i < swap - 1; i++) {
                j = i + 1;
                byte a = container[i];
                byte b = container[j];
                // Bubble sort, descending, on the first of each 5-int record at gameState[30 + i *
                // 5], with ties broken by the fifth field. It repeats until a pass makes no swap.
                if ((gameState[20 + 10 + a * 5] < gameState[20 + 10 + b * 5]) || (gameState[20 + 10 + a * 5] == gameState[20 + 10 + b * 5] && gameState[24 + 10 + a * 5] < gameState[24 + 10 + b * 5])) {
                    tmp = container[i];
                    container[i] = container[j];
                    container[j] = (byte) tmp;
                    flag = true;
                }
            }
        }
        for (i = 0; i < swap; i++) {
            int tmp1 = container[i] & 0xFF;
            // Each sorted row takes 6 ints in flags: the original index, then its five fields.
            flags[10 + 0 + i * 6] = tmp1;
            flags[10 + 1 + i * 6] = gameState[20 + 10 + tmp1 * 5];
            flags[10 + 2 + i * 6] = gameState[20 + 1 + 10 + tmp1 * 5];
            flags[10 + 3 + i * 6] = gameState[20 + 2 + 10 + tmp1 * 5];
            flags[10 + 4 + i * 6] = gameState[20 + 3 + 10 + tmp1 * 5];
            flags[10 + 5 + i * 6] = gameState[20 + 4 + 10 + tmp1 * 5];
        }
    }

   private static int findPlayerSlot(int player) {
      for(int i = 0; i < gameState[10 + 183]; ++i) {
         if(flags[10 + 0 + i * 6] == player) {
            return i;
         }
      }

      // An unmatched player returns 0, which cannot be told apart from the first row.
      return 0;
   }

    private static int getPlayerStat(int i) {
        return gameState[20 + 10 + i * 5];
    }

    // Little-endian 16-bit value from the data bytes.
    private static int readShort(int off) {
        return (dataBytes[off + 0 + 0] & 0xFF) |
                (dataBytes[off + 0 + 1] & 0xFF) << 8;
    }

    // Little-endian 32-bit value from the data bytes.
    private static int readInt(int off) {
        return (dataBytes[off + 0 + 0] & 0xFF) |
                (dataBytes[off + 0 + 1] & 0xFF) << 8 |
                (dataBytes[off + 0 + 2] & 0xFF) << 16 |
                (dataBytes[off + 0 + 3] & 0xFF) << 24;
    }

   private static int computeLineupValue(int team, int kit) {
      // Reads byte 29 of the kit record, subtracts 47, multiplies by 85 and shifts right by 8
      // (about one third), then scales by 10. A byte of 56 gives 9 * 85 = 765, then 765 >> 8 = 2,
      // so the result is 20.
      return ((dataBytes[readShort(readShort(team * 2 + 1) + kit * 2 + 1) + 29] - 47) * 85 >> 8) * 10;
   }

    private static void loadSlotData(int row, int team) {
        int entry = readShort(team * 2 + 1);
        byte count = dataBytes[entry];
        int filled = 0;
        for (int i = 0; i < count; ++i) {
            // Team 5 fills cells through resolveCell with 252. Other teams read one string per kit
            // record.
            if (team == 5) {
                resolveCell(cellGrid[row][i], 252, i);
            } else {
                filled = readNameSlot(row, readShort(i * 2 + readShort(team * 2 + 1) + 1), filled);
            }
        }
    }

    private static int readNameSlot(int row, int offset, int slot) {
        int slen = 0;
        // Names are capped at 16 bytes even when no terminator is found.
        while (slen < 16 && dataBytes[offset + slen] != 0) {
            slen++;
        }
        cellGrid[row][slot] = byteToString(dataBytes, offset, slen);
        return slot + 1;
    }

    private static int findPlayerRecordOffset() {
        int teamEntry = readShort(gameState[230] * 2 + 1);
        // Player records start 30 bytes into the kit record chosen by gameState[230] and
        // gameState[200].
        return readShort(gameState[200] * 2 + teamEntry + 1) + 30;
    }

    private static void loadPlayerRecords(boolean includeAll) {
        int[] values = new int[10];
        int targ = findPlayerRecordOffset();
        int reps = 0;
        int indOffset = 1;
        // With includeAll, 19 records come from counters[1..19]. Otherwise 20 come from
        // counters[0..19].
        if (includeAll) {
            reps = 19;
        } else {
            indOffset = 0;
            reps = 20;
        }
        for (int seq = 0; seq < reps; seq++) {
            int recordOffset = targ;
            for (int work = 0; work < counters[indOffset + seq]; work++) {
                // Records are variable-length. The low nibble is the name length, with 0 meaning
                // 16, and 10 packed bytes follow the name, so each skip is length + 1 + 10.
                int skipLength = dataBytes[recordOffset] & 0xF;
                if (skipLength == 0) {
                    skipLength = 16;
                }
                recordOffset += (skipLength + 1) + 10;
            }
            int nameSize = 0;
            if (!includeAll) {
                // The header's high nibble goes to flags[41 + seq], and only when includeAll is
                // false.
                flags[10 + 31 + seq] = (byte) ((dataBytes[recordOffset] >> 4) & 0xF);
            }
            if ((nameSize = dataBytes[recordOffset++] & 0xF) == 0) {
                nameSize = 16;
            }
            cellGrid[0][seq] = decodeUtf8(dataBytes, recordOffset, nameSize);
            int pos = recordOffset + nameSize;
            int bits = 0;
            int ss = 0;
            // Ten 6-bit attributes packed into two 32-bit words.
            while (ss < 10) {
                if (ss == 0 || ss == 5) {
                    bits = readInt(pos);
                    pos += 4;
                    nameSize = 0;
                }
                values[ss] = (bits >> nameSize) & 63;
                // Rescales 0..63 to 10..100. 0 gives 10, and 63 gives (5670 + 32) / 63 + 10 = 100.
                values[ss] = ((values[ss] * 90 + 32) / 63) + 10;
                nameSize += 6;
                ss++;
            }
            int starMarker = 0;
            int pid = counters[seq];
            if (flags2[73] == pid) {
                starMarker = 2;
                if (DebugLog.enabled) {
                    DebugLog.log(new StringBuffer().append("Player ").append(seq).append(" is a star player!").toString());
                }
            }
            char playerFlags = textTable[activeBank][seq * 3 + 2][0];
            // Later tests override earlier ones, so bit 4 wins over bit 2, which wins over bits
            // 32, 16 and 1. The default is 5, raised to 6 for bit 8 or the star player.
            flags[200 + seq] = 5;
            if ((playerFlags & 8) != 0 || starMarker == 2) {
                flags[200 + seq] = 6;
            }
            if ((playerFlags & 1) != 0) {
                flags[200 + seq] = 1;
            }
            if ((playerFlags & 16) != 0) {
                flags[200 + seq] = 8;
            }
            if ((playerFlags & 32) != 0) {
                flags[200 + seq] = 7;
            }
            if ((playerFlags & 2) != 0) {
                flags[200 + seq] = 2;
            }
            if ((playerFlags & 4) != 0) {
                flags[200 + seq] = 3;
            }
            flags[81 + seq] = values[5];
            flags[101 + seq] = values[0];
            flags[121 + seq] = values[7];
            flags[141 + seq] = values[8];
            // The 7-bit value after the two attribute words, which readPlayerAttributes returns as
            // stats[11].
            flags[180 + seq] = (byte) (dataBytes[pos] & 127);
        }
    }

   private static void setupTeamMenu(int team, int offset, int[] values, boolean human) {
      int bank = human?activeBank:altLangIndex;
      if(DebugLog.enabled) {
         DebugLog.log((new StringBuffer()).append("Setting up player menu data for team: ").append(team).append(", human? ").append(human).toString());
      }

      int start = offset;

      for(int i = 0; i < 20; ++i) {
         // -113 clears bits 16, 32 and 64 in every flag entry before names are reloaded.
         textTable[bank][i * 3 + 2][0] &= -113;
      }

      for(int player = 0; player < 20; ++player) {
         // Human teams map each record to its menu slot. Others use the record order.
         int slot = human?indexOfSlot(player):player;
         int nameLength;
         if((nameLength = dataBytes[offset++] & 15) == 0) {
            nameLength = 16;
         }

         int c;
         for(c = 0; c < nameLength; ++c) {
            textTable[bank][slot * 3 + 0][c] = (char)(dataBytes[offset++] & 255);
         }

         if(human && flags2[73] == player) {
            textTable[bank][slot * 3 + 2][0] |= 8;
         }

         // Pads the name with zeros to 17 chars, so a 16-char name is still terminated.
         while(c < 16 + 1) {
            textTable[bank][slot * 3 + 0][c] = 0;
            ++c;
         }

         offset += 10;
         // Rescans from the team's first record to reach this player, so offset and this call must
         // point to the same data.
         int[] attributes = readPlayerAttributes(player, start);
         textTable[bank][slot * 3 + 1][0] = (char)attributes[10 + 1];
         // Only slots 0 to 10 get their stats applied to actors.
         if(slot < 11) {
            if(DebugLog.enabled) {
               DebugLog.log((new StringBuffer()).append("Team: ").append(team).append(", Player = ").append(player).append(":").toString());
            }

            applyPlayerStats(ActorStateMachine.actorSlots[team][slot], attributes);
         }
      }

   }

   private static void updateStarFlags(boolean human) {
      clearCellFlags();
      if(human) {
         for(int i = 0; i < 20; ++i) {
            // Mask 56 sets flag 2, and mask 448 sets flag 4. These bits decide codes 2 and 3 in
            // loadPlayerRecords.
            if((flags2[counters[i]] & 56) != 0) {
               textTable[activeBank][i * 3 + 2][0] |= 2;
            }

            if((flags2[counters[i]] & 448) != 0) {
               textTable[activeBank][i * 3 + 2][0] |= 4;
            }

            if(flags2[40 + counters[i]] != 0) {
                textTable[activeBank][i * 3 + 2][0] |= 8;
            }
        }
      }

   }

    private static int[] readPlayerAttributes(int ind, int off) {
        int nameLength = 0;
        int lowBits = 0;
        int number = 0;
        int[] stats = new int[12];
        // Walks past ind earlier records, using the same length + 1 + 10 rule as
        // loadPlayerRecords.
        for (int seq = 0; seq < ind; seq++) {
            nameLength = dataBytes[off] & 15;
            if (nameLength == 0) {
                nameLength = 16;
            }
            off += nameLength + 1 + 10;
        }
        if ((nameLength = dataBytes[off] & 15) == 0) {
            nameLength = 16;
        }
        int pos = off + (nameLength + 1);
        int attrs = 0;
        int shift = 0;
        for (int a = 0; a < 10; a++) {
            if (a == 0 || a == 5) {
                attrs = readInt(pos + 0);
                pos += 4;
                shift = 0;
            }
            stats[a] = (attrs >> shift) & 63;
            stats[a] = ((stats[a] * 90 + 32) / 63) + 10;
            // Attribute 5 is scaled by 2.1 and attribute 6 by 0.4, so 100 becomes 210 and 40
            // respectively.
            if (a == 5) {
                stats[a] = (stats[a] * 210) / 100;
            } else {
                if (a == 6) {
                    stats[a] = (stats[a] * 40) / 100;
                }
            }
            shift += 6;
        }
        // After the fifth attribute of the second word, shift is 30, so this keeps the word's top
        // two bits.
        lowBits = (byte) ((attrs >> shift) & 3);
        number = (byte) (dataBytes[pos++] & 127);
        // Packs a 5-bit value: the low two bits of the byte after the number go to bits 3 to 4,
        // lowBits to bits 1 to 2, and bit 4 of that byte to bit 0.
        stats[10] = (((byte) (dataBytes[pos] & 7) & 3) << 3) | ((lowBits & 3) << 1) | ((byte) ((dataBytes[pos] >> 4) & 1) & 1);
        stats[11] = number;
        return stats;
    }

   private static boolean sameShirtColor(int first, int second, int firstVariant, int secondVariant) {
      byte firstRow = 0;
      byte[] kinds = new byte[2];
      // The + 3 points at the top byte of each 4-byte colour entry, which readInt masks off. That
      // byte is compared here as a kind code.
      int base = dataBytes[0] * 2 + 1 + 3;
      int firstMode = dataBytes[0 + first + 20 + firstVariant] >> 6 & 3;
      int secondMode = dataBytes[0 + second + 20 + secondVariant] >> 6 & 3;
      if(firstMode == 1) {
         firstRow = 21;
      } else {
         firstRow = 20;
      }

      byte secondRow = 20;
      if(secondMode == 1) {
         secondRow = 21;
      }

      // The row (20 or 21) follows the mode just as computeShirtColors picks its primary or
      // secondary colour.
      kinds[0] = dataBytes[base + (dataBytes[0 + first + firstRow + firstVariant] & 63) * 4];
      kinds[1] = dataBytes[base + (dataBytes[0 + second + secondRow + secondVariant] & 63) * 4];

      for(int i = 0; i < 2; ++i) {
         // Kind 8 is compared as if it were kind 1.
         if(kinds[i] == 8) {
            kinds[i] = 1;
         }
      }

      if(kinds[0] == kinds[1]) {
         return true;
      } else {
         for(int i = 0; i < 2; ++i) {
            // Besides equal kinds, kind 9 also clashes with kind 2.
            if(kinds[i] == 9 && (kinds[i ^ 1] == 2 || kinds[i ^ 1] == 9)) {
               return true;
            }
         }

         return false;
      }
   }

   private static void loadCurrentTeam() {
      // Fills matchPairs from gameState[185] and gameState[193], then looks for the pair
      // containing gameState[192]. If several pairs match, the last one wins.
      fillRoundRobin(gameState[10 + 175], gameState[10 + 183]);

      for(int i = 0; i < gameState[10 + 183] / 2; ++i) {
         if(matchPairs[i][0] == gameState[10 + 182] || matchPairs[i][1] == gameState[10 + 182]) {
            gameState[10 + 190] = gameState[10 + 223] = matchPairs[i][0];
            gameState[10 + 191] = gameState[10 + 224] = matchPairs[i][1];
         }
      }

   }
}
