/*
 * Sets up matches and league rounds from shared static state: integer arrays such as gameState,
 * flags and flags2 hold match, league and menu data, and dataBytes holds team records reached
 * through tables of little-endian 16-bit offsets. setupTeams is the entry for a match: it calls
 * initMatchState, which decodes both teams' records into per-side buffers for MatchEngine and
 * setupTeamMenu, and then it prepares each side's actors in ActorStateMachine. For league play,
 * shufflePermutation fills gameState[140..] with a rotation order, fillRoundRobin turns one entry
 * into matchPairs, and applyPairResults scores those pairs and updates the table. dataBytes,
 * random, gameState, flags and flags2 must be assigned before any of these run.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameRenderer {

    private static Image backgroundImage;
    private static Graphics screenGraphics;
    private static Random random;
    public static int currentTeam;
    private static byte[] byteBuffer;
    private static int[] pairBuffer = new int[2];
    public static TextBuffer headerText;
    public static int cursorX;
    public static int scrollOffset;
    public static int goalMargin;
    /**
     * Shared slot array: 192 is the team whose result is supplied by the caller, 193 the team
     * count, 194 the mode, 200/201 and 230/232 the home/away teams and leagues, and 140 onward the
     * round rotation values.
     */
    public static int[] gameState;
    public static int[] counters;
    public static int[] flags;
    private static int itemCount;
    private static boolean dirty;
    private static int[] counters2 = new int[10];
    private static Image backImage;
    public static TextBuffer commentary = new TextBuffer(200, 0);
    /**
     * Text cells by row and column; buildScoreboard fills row 0.
     */
    public static TextBuffer[][] cellGrid;
    public static TextBuffer[] iconSlots = new TextBuffer[2];
    public static TextBuffer[] rightTexts = new TextBuffer[2];
    private static TextBuffer spareText;
    public static int[] flags2;
    public static boolean changed = false;
    /**
     * The 13 values last handed to storeSnapshot.
     */
    public static int[] keyHistory = new int[13];
    public static boolean favoriteTeamPlaying = false;
    /**
     * Consecutive 13-value blocks; initMatchState reads block gameState[239].
     */
    public static int[] snapshot;
    public static TextBuffer currentCell = new TextBuffer();
    private static byte[] dataBytes;
    /**
     * One row per pairing holding two team indices, with -1 for a bye; fillRoundRobin writes it
     * and applyPairResults reads it.
     */
    private static byte[][] matchPairs;
    private static int[][] colorTable;
    public static int[] savedValues;
    public static boolean hasPlayed;
    public static int nextAction;
    public static int ownSlot;
    public static int rivalSlot;
    public static int ownStat;
    public static int rivalStat;
    public static int bonusCount;
    public static char[][][] textTable;
    public static int activeBank = 0;
    public static int[] bestTimes;
    public static int counter;


    private static void initMatchState() {
        boolean homeFirst = true;
        int homeLeague = gameState[230];
        int awayLeague = gameState[232];
        int homeTeam = gameState[200];
        int awayTeam = gameState[201];

        for(int i = 0; i < 2; ++i) {
            iconSlots[i] = new TextBuffer();
            rightTexts[i] = new TextBuffer();
        }

        // In mode 2, gameState[192] decides which of the two teams is the own side, and the other
        // team is packed into flags2[60] with its league in bits 8 and up.
        if (gameState[194] == 2) {
            loadCurrentTeam();

            homeTeam = gameState[233];
            awayTeam = gameState[234];
            nextAction = 1;
            sortPlayersByRating();
            if (gameState[192] == homeTeam) {
                ownSlot = findPlayerSlot(homeTeam);
                rivalSlot = findPlayerSlot(awayTeam);
                ownStat = getPlayerStat(homeTeam);
                rivalStat = getPlayerStat(awayTeam);
                flags2[60] = awayTeam | awayLeague << 8;
            } else {
                // homeFirst goes to setupTeamMenu for side 0 and its negation for side 1, so
                // exactly one side gets true.
                homeFirst = false;
                ownSlot = findPlayerSlot(awayTeam);
                rivalSlot = findPlayerSlot(homeTeam);
                ownStat = getPlayerStat(awayTeam);
                rivalStat = getPlayerStat(homeTeam);
                flags2[60] = homeTeam | homeLeague << 8;
            }
        } else if (gameState[194] == 3) {
            // The teams are read again after the snapshot is applied, so the setup below uses the
            // values present after that call.
            if (!hasPlayed) {
                int base = gameState[239] * 13;
                int[] buf = new int[13];

                for (int i = 0; i < 13; i++) {
                    buf[i] = snapshot[base + i];
                }
                clearCellFlags();
                storeSnapshot(buf);
                applySnapshot(buf);

                homeLeague = gameState[230];
                awayLeague = gameState[232];
                homeTeam = gameState[200];
                awayTeam = gameState[201];
            }
            nextAction = 3;
            MatchEngine.gameMode = 1;
        }

        // Reused for both sides, so every entry used is written again before the second
        // copyPlayerState; index 11 is never written here.
        int[] buffer = new int[12];
        computeShirtColors(homeLeague, homeTeam, awayLeague, awayTeam, true);
        // Two-level lookup: the league's table offset sits at 1 + 2*league, and the team's record
        // offset sits at that table + 1 + 2*team.
        int offset = readShort(readShort(homeLeague * 2 + 1) + 1 + 2 * homeTeam);
        int league = homeLeague;
        int team = homeTeam;
        int len;
        // Teams of league 5 get their texts from readCellValue ids 252 and 262 rather than from
        // the record bytes.
        if (homeLeague != 5) {
            iconSlots[0] = decodeToBuffer(dataBytes, offset + 16, 3);
            // Scans at most 16 bytes for a zero terminator; for name bytes "ABC" followed by 0,
            // len becomes 3.
            for(len = 0; len < 16 && dataBytes[offset + 0 + len] != 0; ++len) {
            }
            rightTexts[0] = decodeToBuffer(dataBytes, offset + 0, len);
        } else {
            readCellValue(rightTexts[0], 252, homeTeam);
            readCellValue(iconSlots[0], 262, homeTeam);
        }

        buffer[0] = 1;
        // In mode 2 the team that is not gameState[192] takes the high nibble of record byte 27;
        // for example 0x5A gives 5. The masking with 15 also drops any sign extension.
        if (gameState[194] == 2 && homeTeam != gameState[192]) {
            buffer[1] = (dataBytes[offset + 27] >> 4) & 15;
            buffer[2] = 1;
        } else {
            buffer[1] = (byte)gameState[202];
            buffer[2] = (byte)gameState[203];
        }

        buffer[3] = 0;
        buffer[4] = 0;

        for(byte b = 0; b < 5; ++b) {
            buffer[5 + b] = colorTable[0][b];
        }

        buffer[10] = computeLineupValue(league, team);
        MatchEngine.copyPlayerState(0, buffer);
        // Skips the 30-byte header so that setupTeamMenu starts at the bytes that follow it.
        offset += 30;
        setupTeamMenu(0, offset, buffer, homeFirst);


        offset = readShort(awayTeam * 2 + readShort(awayLeague * 2 + 1) + 1);
        league = awayLeague;
        team = awayTeam;
        if (awayLeague != 5) {
            for(len = 0; len < 16 && dataBytes[offset + 0 + len] != 0; ++len) {
            }

            rightTexts[1] = decodeToBuffer(dataBytes, offset + 0, len);
            iconSlots[1] = decodeToBuffer(dataBytes, offset + 16, 3);
        } else {
            readCellValue(rightTexts[1], 252, awayTeam);
            readCellValue(iconSlots[1], 262, awayTeam);
        }

        buffer[0] = 0;
        if (gameState[194] == 2 && awayTeam != gameState[192]) {
            buffer[1] = (dataBytes[offset + 27] >> 4) & 15;
            buffer[2] = 1;
        } else {
            buffer[1] = (byte)gameState[202];
            buffer[2] = (byte)gameState[203];
        }

        buffer[3] = 1;
        buffer[4] = 0;

        for(int i = 0; i < 5; ++i) {
            buffer[5 + i] = colorTable[1][i];
        }

        buffer[10] = computeLineupValue(league, team);
        MatchEngine.copyPlayerState(1, buffer);
        offset += 30;
        setupTeamMenu(1, offset, buffer, !homeFirst);
    }

    // Builds the pairings of one round of a round-robin schedule; -1 marks a bye.
    private static void fillRoundRobin(int round, int teams) {
        // With an odd count, one phantom team is added, and any index at or above realTeams
        // becomes a bye (-1).
        int realTeams = teams;
        if ((teams & 1) != 0) {
            teams = teams + 1;
        }
        int raw;
        int rot;
        int first;
        // A negative entry encodes rotation -raw-1 with the two positions swapped when stored;
        // shufflePermutation only produces non-negative entries.
        if ((raw = gameState[140 + round]) < 0) {
            rot = -raw - 1;
        } else {
            rot = raw;
        }
        int count = 0;
        if ((rot & 1) == 0) {
            first = rot / 2;
        } else {
            // Circle method: team teams-1 stays fixed and the others rotate modulo teams-1. For
            // teams=4 and rot=0 the pairs are [0,3] and [1,2]; for rot=1, first=2 and the pairs
            // are [3,2] and [0,1].
            first = (teams - 1) / 2 + rot / 2 + 1;
        }
        for (int i = 0; i < teams / 2; i++) {
            int match2 = (first + i) % (teams - 1);
            int match1;
            // Pair 0 always includes the fixed team. An odd rotation puts it in match2, which
            // swaps its position for that round.
            if (i == 0) {
                if ((rot & 1) != 0) {
                    match1 = match2;
                    match2 = teams - 1;
                } else {
                    match1 = teams - 1;
                }
            } else {
                match1 = (teams - 1 - i + first) % (teams - 1);
            }
            if (match1 >= realTeams) {
                match1 = -1;
            }
            if (match2 >= realTeams) {
                match2 = -1;
            }
            if (raw < 0) {
                matchPairs[count][0] = (byte) match1;
                matchPairs[count][1] = (byte) match2;
            } else {
                matchPairs[count][0] = (byte) match2;
                matchPairs[count][1] = (byte) match1;
            }
            count++;
        }
    }

    private static void applyPairResults(int score1) {
        boolean skipBye = false;
        // Once a bye row has been seen, this pair and every later pair read the next row. Results
        // still go to compact slot i, so flags[10..] holds no bye entries.
        for (int i = 0; i < gameState[193] / 2; i++) {
            int k = i;
            if (matchPairs[i][0] == -1 || matchPairs[i][1] == -1) {
                skipBye = true;
            }
            if (skipBye) {
                k++;
            }
            int score;
            // The pair that contains gameState[192] takes the caller's score; every other pair is
            // simulated.
            if (matchPairs[k][0] == gameState[192] || matchPairs[k][1] == gameState[192]) {
                score = score1;
            } else {
                score = simulateScore(matchPairs[k][0], matchPairs[k][1]);
            }
            byte team1 = matchPairs[k][0];
            byte team2 = matchPairs[k][1];
            // Only the low byte of the home score is kept, and the away score comes from bits 16
            // and up, matching simulateScore's packing.
            int home = score & 0xFF;
            int away = score >> 16;
            k = i;
            flags[10 + k * 4] = team1;
            flags[11 + k * 4] = team2;
            flags[12 + k * 4] = home;
            flags[13 + k * 4] = away;
            // Each team has a 5-int table block at 30 + team*5 holding points, wins, draws, losses
            // and goal difference; 162+team counts matches played.
            gameState[162 + team1]++;
            gameState[162 + team2]++;
            int team1b = team1 * 5;
            int team2b = team2 * 5;
            if (home == away) {
                gameState[30 + team1b]++;
                gameState[30 + team2b]++;
                gameState[32 + team1b]++;
                gameState[32 + team2b]++;
            } else {
                // For example, 2-1 gives team1 3 points and a win, gives team2 a loss, and sets
                // the goal differences to +1 and -1.
                if (home > away) {
                    gameState[30 + team1b] += 3;
                    gameState[31 + team1b]++;
                    gameState[33 + team2b]++;
                } else {
                    gameState[30 + team2b] += 3;
                    gameState[33 + team1b]++;
                    gameState[31 + team2b]++;
                }
            }
            gameState[34 + team1b] += home - away;
            gameState[34 + team2b] += away - home;
        }
    }

    // Simulates a match; the second team's goals are in the high 16 bits, the first team's in the low bits.
    private static int simulateScore(int team1, int team2) {
        int[] scores = new int[2];
        int[][] goal_XPs = new int[2][5];
        int i;
        int j;
        for (i = 0; i < 2; i++) {
            scores[i] = 0;
        }
        // Both teams' records are looked up in league gameState[230], regardless of their own
        // leagues.
        i = readShort(gameState[230] * 2 + 1);
        int offset1 = readShort(team1 * 2 + i + 1);
        int offset2 = readShort(team2 * 2 + i + 1);
        for (int k = 0; k < 5; k++) {
            // Five strength values per team: record byte 29 plus 0..15, minus 6 for the first team
            // and 7 for the second.
            goal_XPs[0][k] = (dataBytes[offset1 + 29] + (random.nextInt() & 0xF)) - 6;
            goal_XPs[1][k] = (dataBytes[offset2 + 29] + (random.nextInt() & 0xF)) - 7;
        }
        // Each team gets 7 to 14 attacking steps.
        int tests = 7 + (random.nextInt() & 0x7);

        for (int team = 0; team < 2; team++) {
            int player = 2;
            j = team;
            for (i = 0; i < tests; i++) {

                // The side in possession (j) compares its value at position player, plus 2..9,
                // against the other side's value at the mirrored position 4-player, plus 0..7.
                if (goal_XPs[j][player] + ((random.nextInt() >> 7) & 0x7) + 2 >= goal_XPs[j ^ 1][4 - player] + (random.nextInt() & 0x7)) {
                    player++;
                    if (player == 5) {
                        j ^= 1;
                        // A finished move scores when a random byte exceeds 64, which happens for
                        // 191 of the 256 values; the goal always counts for the outer loop's team,
                        // not for j.
                        if ((((random.nextInt() >> 9) ) & 255) > 64) {
                            scores[team]++;
                            player = 2;
                        } else {
                            player = 1;
                        }
                    }
                } else {
                    // On a lost duel, possession flips and the position mirrors; for example,
                    // position 3 becomes 1 for the other side, and 4 would become 0 and is raised
                    // to 1.
                    j ^= 1;
                    player = 4 - player;
                    if (player <= 0) {
                        player = 1;
                    }
                }
            }
        }
        return (scores[1] << 16) | scores[0];
    }

    private static void setFormationFlags() {
        // Maps flags[1] values 0 to 4 to three values in flags[30..32]; any other value leaves
        // them unchanged.
        switch (flags[1]) {
            case 0:
                flags[30] = 3;
                flags[31] = 3;
                flags[32] = 1;
                break;
            case 1:
                flags[30] = 0;
                flags[31] = 0;
                flags[32] = 0;
                break;
            case 2:
                flags[30] = 1;
                flags[31] = 1;
                flags[32] = 1;
                break;
            case 3:
                flags[30] = 3;
                flags[31] = 3;
                flags[32] = 3;
                break;
            case 4:
                flags[30] = 2;
                flags[31] = 2;
                flags[32] = 1;
                break;
        }
    }


    /**
     * Temporarily swaps gameState and currentTeam so that saveMenu or loadMenu work on the given
     * array under the given id, then puts the previous values back.
     */
    public static void runWithState(int[] state, int team, boolean wasChanged) {
        int[] oldState = gameState;
        int oldTeam = currentTeam;

        gameState = state;
        currentTeam = team;
        if (wasChanged) {
            saveMenu();
        } else {
            loadMenu(currentTeam);
        }
        gameState = oldState;
        currentTeam = oldTeam;
    }



    private static void resetStats(boolean save) {
        clearCellFlags();
        for (int i = 0; i < 256; i++) {
            flags2[i] = 0;
        }

        for (int i = 0; i < 20; i++) {
            // Every best time starts at 5000.
            bestTimes[i] = 5000;
        }

        flags2[61] = 0;
        flags2[63] = 0;
        flags2[65] = -101;
        flags2[69] = -101;

        pickRandomSlot();

        // Saving comes after pickRandomSlot, so the stored arrays are those left after that call;
        // flags2 is stored under id 31 and bestTimes under id 32.
        if (save) {
            runWithState(flags2, 31, true);
            runWithState(bestTimes, 32, true);
        }

        updateStarFlags(false);
    }


    /**
     * Restores the identity order that packPlayerStats and setupTeams read through counters.
     */
    private static void resetPlayerOrder() {
        for (int i = 0; i < 20; i++) {
            counters[i] = i;
        }
    }

    private static void packPlayerStats() {
        // Each flags2[20+p] packs three byte stats; for example, 0x0A1432 unpacks to 50, 20 and
        // 10. buildScoreboard also writes flags[100..109], so whichever runs later decides those
        // slots.
        for (int i = 0; i < 20; i++) {
            // Stats
            flags[81 + i] = (flags2[20 + counters[i]] & 255) >> 0;
            flags[101 + i] = (flags2[20 + counters[i]] & 65280) >> 8;
            flags[121 + i] = (flags2[20 + counters[i]] & 16711680) >> 16;
        }
    }

    private static void setResultFlags() {

        // Sets flag pairs 253/254 and 251/252 to 0 or 1. For itemCount 1 they depend on the scroll
        // position; for example, scrollOffset 0, goalMargin 5 and cursorX 8 give 0 then 1.
        if (itemCount == 0) {
            if (counters2[7] < 0) {
                flags[253] = 0;
                flags[254] = 0;
            } else if (counters2[6] == 0) {
                flags[253] = 0;
                flags[254] = 1;
            } else if (counters2[5] >= counters2[7]) {
                flags[253] = 1;
                flags[254] = 0;
            } else {
                flags[253] = 1;
                flags[254] = 1;
            }
        } else if (itemCount == 1) {
            if (scrollOffset <= 0) {
                flags[253] = 0;
            } else {
                flags[253] = 1;
            }

            if (scrollOffset + goalMargin >= cursorX) {
                flags[254] = 0;
            } else {
                flags[254] = 1;
            }
        } else {
            flags[253] = 1;
            flags[254] = 1;
        }

        // A negative counters2[2] clears both flags. Otherwise the first flag is 0 only when
        // counters2[1] is 0, and the second is 0 when counters2[1] has reached counters2[2]; for
        // example, 2 and 2 give 1 then 0.
        if (counters2[2] < 0) {
            flags[251] = 0;
            flags[252] = 0;
        } else if (counters2[1] == 0) {
            flags[251] = 0;
            flags[252] = 1;
        } else if (counters2[1] >= counters2[2]) {
            flags[251] = 1;
            flags[252] = 0;
        } else {
            flags[251] = 1;
            flags[252] = 1;
        }
    }


    private static void clearTeamFlags() {
        // Clears field 43 of all 11 actors on both sides.
        for (byte b = 0; b < 2; b = (byte) (b + 1)) {
            for (byte b1 = 0; b1 < 11; b1 = (byte) (b1 + 1)) {
                ActorStateMachine.actorSlots[b][b1][43] = 0;
            }
        }
        MatchEngine.nearestOpponent = null;
    }

    private static void loadPlayerStats(int[] stats, int[] stats2) {
        stats[28] = stats2[0];
        stats[29] = stats2[1];
        stats[30] = stats2[2];
        stats[32] = stats2[3];
        stats[33] = stats2[4];
        // Field 39 is 130 plus the source value scaled by 100/256; for example, 128 gives 180 and
        // 255 gives 229.
        stats[39] = 130 + ((stats2[5] * 100) >> 8);
        stats[34] = stats2[6];
        stats[35] = stats2[7];
        stats[36] = 100 + stats2[8];
        stats[37] = stats2[9];
        stats[44] = stats2[10];
        if (DebugLog.enabled) {
            String[] stringsToSend = { "Shooting Accuracy", "Shot Power", "Heading Accuracy", "Dribbling", "Ball Control", "StatSpeed", "Pace", "Passing", "Tackling", "Strength", "Description"};
            for (int i = 0; i < 11; i++) {
                DebugLog.log(stringsToSend[i] + " = " + stats2[i]);
            }
        }

        // bonusCount is 3 - gameState[4] as set in setupTeams, so this +55 applies only when
        // gameState[4] is 2; the cap below keeps the result within 255.
        if (bonusCount == 1) {
            stats[36] += 55;
        }

        stats[36] = MathUtil.min(stats[36], 255);
        // Uses field 39 before the 280 cap; for example, 229 gives (255-229)>>3 = 3.
        stats[38] = (255 - stats[39]) >> 3;
        if (DebugLog.enabled) {
            DebugLog.log("player speed " + stats[39]);
        }
        stats[39] = MathUtil.min(stats[39], 280);
        stats[42] = stats[32];
        stats[31] = stats[30];
    }

    private static void shufflePermutation(int size) {
        int i = 0;
        // Rejection sampling: each slot draws until its value differs from all earlier slots, so
        // gameState[140..140+size-1] ends up holding a permutation of 0..size-1. A size of 0 draws
        // nothing.
        while (i < size) {
            do {
                gameState[140 + i] = (random.nextInt() & 65535) % size;
                boolean duplicate = false;
                for (int k = 0; k < i; k++) {
                    if (gameState[140 + k] == gameState[140 + i]) {
                        duplicate = true;
                        break;
                    }
                }

                if (!duplicate) {
                    i++;
                    break;
                }
            } while (true);
        }
    }

    private static void setupTeams(int t1, int t1Home, int t2, int t2Home, int side1, int side2) {
        // Entries 0/1 and 2/3 pair each team with the table index passed to lookupPlayerIndex.
        int[] teamIds = new int[4]; teamIds[0] = t1; teamIds[1] = t1Home; teamIds[2] = t2; teamIds[3] = t2Home;
        favoriteTeamPlaying = false;
        // A lower gameState[4] gives a larger bonusCount and a larger speedFactor; for example, 0
        // gives 3 and 60.
        bonusCount = 3 - gameState[4];
        ActorStateMachine.speedFactor = 20 * bonusCount;
        ActorStateMachine.clearAll();
        ActorStateMachine.resetKickoff();
        // initMatchState runs before the per-side loop, so copyPlayerState and setupTeamMenu have
        // already run for both sides.
        initMatchState();
        for (int side = 0; side < 2; ++side) {
            short[] actorRefArray = ActorStateMachine.playerFlags[side];
            int teamPtr = lookupPlayerIndex(teamIds[side * 2], teamIds[side * 2 + 1]);
            // The record's byte 29 is read as unsigned here, unlike its signed use in
            // simulateScore.
            actorRefArray[14] = (short) (dataBytes[teamPtr + 29] & 255);
            actorRefArray[2] = 3;
            actorRefArray[1] = 0;
            actorRefArray[10] = 0;
            actorRefArray[7] = 0;
            actorRefArray[11] = 0;
            actorRefArray[9] = 0;
            actorRefArray[8] = 0;
            actorRefArray[12] = 0;
            actorRefArray[6] = 0;
            // Mode 5 chooses the flags by side position and also ORs in the side index. Mode 2
            // chooses them by whether this side is gameState[192].
            if (MatchEngine.gameMode == 5) {
                actorRefArray[0] |= (short) (side == 0 ? side1 : side2);
                actorRefArray[0] |= (short) side;
            } else if (gameState[194] == 2) {
                if (teamIds[side * 2] == gameState[192]) {
                    actorRefArray[0] |= side1;
                } else {
                    actorRefArray[0] |= side2;
                }
            } else {
                actorRefArray[0] |= (short) (side == 0 ? side1 : side2);
            }

            // The side whose flags include bit 2 provides activeActor, taken from its slot 1;
            // favoriteTeamPlaying is set when that team and table match gameState[241] and [242].
            if ((actorRefArray[0] & 2) == 2) {

                ActorStateMachine.activeActor = ActorStateMachine.actorSlots[side][1];
                if (teamIds[side * 2] == gameState[241] && teamIds[side * 2 + 1] == gameState[242]) {
                    favoriteTeamPlaying = true;
                }
            }
            ActorStateMachine.actorSlots[side][0][40] = 0;
            int slot = 1;
            for (int line = 1; line < Formations.lineSizes[actorRefArray[4]][0] + 1; ++line) {
                for (int k = 0; k < Formations.lineSizes[actorRefArray[4]][line]; ++k) {
                    ActorStateMachine.actorSlots[side][slot++][40] = line;
                }
            }
            if (DebugLog.enabled) {
                for (int i = 0; i < 16; ++i) {
                    DebugLog.log("" + (char) (dataBytes[teamPtr + i] & 255));
                }
                DebugLog.log("");
            }
            for (int n2 = 0; n2 < 11; ++n2) {
                initPlayerSlot(ActorStateMachine.actorSlots[side][n2], n2, n2, counters[n2], side);
            }
        }
        // Runs after initMatchState, so this change to gameState[200], [202] and [203] affects
        // only later reads, not the buffers built for this match.
        if (MatchEngine.gameMode != 5 && gameState[194] == 2 && t2 == gameState[192]) {
            gameState[200] = t2;
            gameState[202] = gameState[189];
            gameState[203] = gameState[190];
        }
        Formations.placePlayers();
    }

    // Reads the data offset of entry "entry" in the table selected by "table".
    private static int lookupPlayerIndex(int entry, int table) {
        // Reads 16-bit little-endian offsets: bytes 0x34 then 0x12 give 0x1234.
        int tableOffset = dataBytes[1 + (table << 1)] & 255 | (dataBytes[1 + (table << 1) + 1] & 255) << 8;
        return dataBytes[tableOffset + 1 + (entry << 1)] & 255 | (dataBytes[tableOffset + 1 + (entry << 1) + 1] & 255) << 8;
    }

    private static void initPlayerSlot(int[] actor, int slot, int role, int teamIndex, int side) {
        actor[13] = slot;
        actor[54] = role;
        actor[45] = teamIndex;
        actor[10] = 0;
        actor[43] = 0;
        // Bit 0 of the side's flag word sets field 53 to 128.
        actor[53] = (ActorStateMachine.playerFlags[side][0] & 1) == 1 ? 128 : 0;
        actor[11] = 243;
        actor[12] = 486;
        // Bit 8 of the first char of the role's third text entry in the active bank raises four
        // fields by 10. These add to the current values, so the fields must already hold their
        // base values.
        if ((textTable[activeBank][role * 3 + 2][0] & 8) != 0) {
            actor[36] += 10;
            actor[28] += 10;
            actor[35] += 10;
            actor[29] += 10;
        }

    }

    private static void buildScoreboard() {
        cellGrid[0][0] = iconSlots[0];
        cellGrid[0][1] = iconSlots[1];

        int unused = 0;
        if (ActorStateMachine.playerFlags[0][7] > 0) {
            // Side 0's percentage of the two field-7 totals; for example, 30 and 10 give 75, and
            // side 1 gets the remaining 25. Side 0 gets 0 when its own total is not positive,
            // which also avoids dividing by zero.
            flags[100] = (ActorStateMachine.playerFlags[0][7] * 100) / (ActorStateMachine.playerFlags[0][7] + ActorStateMachine.playerFlags[1][7]);

        } else {
            flags[100] = 0;
        }
        flags[101] = 100 - flags[100];
        flags[102] = ActorStateMachine.playerFlags[0][6];
        flags[103] = ActorStateMachine.playerFlags[1][6];
        flags[104] = ActorStateMachine.playerFlags[0][8];
        flags[105] = ActorStateMachine.playerFlags[1][8];
        flags[106] = ActorStateMachine.playerFlags[0][9];
        flags[107] = ActorStateMachine.playerFlags[1][9];
        flags[108] = ActorStateMachine.playerFlags[0][10];
        flags[109] = ActorStateMachine.playerFlags[1][10];

        int index = 100;

        // Copies flags[100..109] into row 0, columns 2 to 11.
        for (int i = 0; i < 10; ++i) {
            setLevelCell(0, 2 + i, flags[index++]);
        }

        commentary.setLength(0);
        commentary.append(iconSlots[0]);
        commentary.append(" ");
        readCellValue(currentCell, 65, 0);
        commentary.append(currentCell);
        commentary.append(" ");
        commentary.append(iconSlots[1]);
        // commentary is reused as a scratch buffer, so its copy is stored; this replaces the
        // iconSlots[1] reference set at the start.
        cellGrid[0][1] = commentary.copy();
    }

    private static void storeSnapshot(int[] arr) {
        int unused = 0;

        for (int i = 0; i < 13; i++) {
            keyHistory[i] = arr[i];
        }

        // Marks the new values as pending for code that checks changed.
        changed = true;
    }

}
