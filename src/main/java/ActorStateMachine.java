public final class ActorStateMachine {
    public static int activeSlot = 0;
    public static int frameCount = 0;
    public static int ballOwner = 0;
    public static int speedFactor = 0;
    public static int[] activeSpriteData = null;
    private static int pendingFlags = 0;
    private static int cooldown = 0;
    private static int level = 0;
    private static int side = 0;
    public static int lastMoveSlot = -1;
    public static int[] activePlayer = null;
    private static int aimDistance = 0;
    public static int[][] actionCounts = null;
    public static int bestSlot = 0;
    public static int ballHeld = 0;
    public static int[][][] actorSlots = null;
    public static int[] objectState = null;
    public static short[][] playerFlags = null;
    public static int[] slotIndices = {2, 3, 4};
    public static int[][] moveBuffers = null;
    public static int phase = 0;
    public static int stateId = 0;
    public static int menuIndex = 0;
    public static int controlledState = 0;
    public static int[] moveInfo = null;
    public static short[] animFrames = null;
    public static byte[] animData = null;
    private static boolean paused = false;
    public static int[] shotVector = null;
    public static int[] effectTable = null;
    public static int[] activeBattler = null;
    public static int[] activeActor = null;
    public static int[] carriedEntity = null;
    private static int chainCount = 0;
    private static int complexity = 0;
    public static int[][] battlerTimers = null;
    public static int[][] attributeTable = new int[22][];
    public static int[] queuedMoves = new int[2];
    public static int nearRange = 15;
    public static int aimX = 0;
    public static int aimY = 0;
    public static int aimZ = 0;
    public static int[] mapData = null;
    public static int lastTarget = 0;
    public static int offsetY = 0;
    public static int offsetZ = 0;
    public static int[] facingDirs = {30, 29, 30, 29};
    public static int[] altFacingDirs = {29, 30, 29, 30};

    /**
     * This must run before clearAll and resetKickoff, which write into these arrays.
     */
    public static void init() {
        actorSlots = new int[2][11][55];
        playerFlags = new short[2][16];
        objectState = new int[18];
        battlerTimers = new int[2][12];
        actionCounts = new int[20][12];
        shotVector = new int[55];
        resetBuffers();
        moveInfo = MoveTables.moveInfo;
        animFrames = MoveTables.animFrames;
        animData = MoveTables.animData;
        effectTable = MoveTables.effectTable;
        mapData = MoveTables.mapData;
    }

    public static void resetBuffers() {
        TeamData.x = 0;
        TeamData.y = 0;
        phase = 0;
        stateId = 1;
        TeamData.slotOwners = new int[6];
        for (int i = 0; i < 6; i++) {
            TeamData.slotOwners[i] = -1;
        }
        // Facing becomes 0 or 192 depending on bit 0 of player[13].
        moveBuffers = new int[6][];
        // Only the odd entries 1, 3 and 5 get arrays; the even ones stay null. clearAll walks the
        // same odd indices.
        for (int i = 0; i < 3; i++) {
            moveBuffers[(i * 2) + 1] = new int[55];
        }
    }

    public static void resetKickoff() {
        MatchState.switchCount = 0;
        MatchState.kickCount = 0;
        MatchState.cancelCount = 0;
        // This is the centre point: 16942 / 2 = 8471 and 32015 >> 1 = 16007.
        objectState[0] = 8471;
        objectState[1] = 16007;
        objectState[11] = 115;
        objectState[12] = 115;
        activeBattler = null;
        lastMoveSlot = -1;
    }

    public static void clearAll() {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 11; j++) {
                for (int k = 0; k < 55; k++) {
                    actorSlots[i][j][k] = 0;
                }
            }
            for (int j = 0; j < 16; j++) {
                playerFlags[i][j] = 0;
            }
        }
        for (int i = 0; i < 18; i++) {
            objectState[i] = 0;
        }
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 12; j++) {
                battlerTimers[i][j] = 0;
            }
        }
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 12; j++) {
                actionCounts[i][j] = 0;
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 55; j++) {
                moveBuffers[(i * 2) + 1][j] = 0;
            }
        }
    }

    public static void applyMoveEffect(int[] player, int team, int targetX, int targetY, int action) {
        // each action owns four entries in the effect table
        int effectIndex = action * 4;
        if (player == null) {
            return;
        }
        int previousAction = player[22];
        player[22] = action;
        int previousFlags = player[10];
        // Only bits 0x10000000 and 0x01000000 survive here. Entry flag 0x20000000 later puts the
        // whole previous word back.
        player[10] &= 285212672;
        if (previousAction == 108 || previousAction == 98) {
            objectState[10] &= 0xFFFFFDFF;
        }
        if (player[40] == 0) {
            int ballHolder = objectState[14];
            // objectState[14] packs the holder as slot << 1 | team, so bit 0 is the team and the
            // rest is the slot. markGridCells in update uses the same packing.
            if ((objectState[10] & 0x80) != 0x0 && (ballHolder & 0x1) == team && (ballHolder >> 1) == player[13]
                    && (action == 90 || action == 30 || action == 29 || action == 12 || action == 32)) {
                objectState[10] |= 0x20000;
                player[10] |= 0x2000;
            }
        }
        if (previousAction == 32) {
            objectState[10] &= 0xFFFFFDFF;
            player[10] &= 0xFFFFFBFF;
            objectState[10] &= 0xFFFDFFFF;
            player[10] &= 0xFFFFDFFF;
        }
        if (effectTable[effectIndex + 0] >= 0) {
            int animation = effectTable[effectIndex + 0];
            int currentAnimation = player[51];
            // Switching between animations 33 and 16 keeps the running frame and only swaps the
            // id.
            if ((animation != 33 && animation != 16) || (currentAnimation != 33 && currentAnimation != 16)) {
                setAnimation(player, animation);
                if ((effectTable[effectIndex + 1] & 256) != 0x0) {
                    // The mask keeps the value non-negative. Animations whose entry sets flag 256
                    // need a nonzero length in animInfo column 6.
                    player[50] = (MathUtil.random() & 0xFFFF) % AnimationTable.animInfo[player[51]][6];
                }
            }
            else {
                player[51] = animation;
            }
        }
        if (effectTable[effectIndex + 2] >= 0) {
            player[24] = effectTable[effectIndex + 2];
        }
        if (effectTable[effectIndex + 3] >= 0) {
            player[23] = effectTable[effectIndex + 3];
        }
        int flags = effectTable[effectIndex + 1];
        if ((flags & 0x20000000) != 0x0) {
            player[10] = previousFlags;
        }
        if ((flags & 0x1) != 0x0) {
            // Flag 0x1 zeroes all three velocity components.
            player[3] = (player[4] = (player[5] = 0));
        }
        if ((flags & 0x2) != 0x0) {
            player[6] = 32;
        }
        if ((flags & 0x4) != 0x0) {
            setRunTarget(player, targetX, targetY);
        }
        // Flag 0x8 runs to the stored target before 0x10 overwrites it, so both together use the
        // old target.
        if ((flags & 0x8) != 0x0) {
            setRunTarget(player, player[18], player[19]);
        }
        if ((flags & 0x10) != 0x0) {
            player[18] = targetX;
            player[19] = targetY;
        }
        if ((flags & 0x20) != 0x0) {
            MatchState.focusPlayer = player;
        }
        if ((flags & 0x40) != 0x0) {
            player[24] = AnimationTable.animInfo[player[51]][4];
        }
        if (action == 9) {
            if (ControlMode.mode == 1) {
                ControlMode.reset();
            }
            player[10] |= 0x1;
            if (previousAction != 32) {
                player[46] = 0;
                if (MatchState.gameMode != 5 && previousAction != 85) {
                    int facing = player[53];
                    player[17] = facing;
                    player[16] = facing;
                    objectState[15] = facing;
                }
            }
            else {
                objectState[10] &= 0xFFFFFDFF;
            }
            activeBattler = player;
            if ((playerFlags[team][0] & 0x2) == 0x2) {
            }
        }
        else if (action == 77 || action == 78) {
            // The player turns toward x 8471 at the end chosen by player[53]: y 0 when it is 128,
            // otherwise 32015.
            final int angle = MathUtil.atan2(8471 - player[0], ((player[53] == 128) ? 0 : 32015) - player[1]);
            player[16] = angle;
            player[17] = angle;
        }
        else if (action == 96) {
            // Angles use 256 steps, so adding 128 turns the player around.
            player[17] = (player[53] + 128 & 0xFF);
        }
        else if (action == 122 || action == 121 || action == 123) {
            // these actions only take the table effects
        }
        else if (action == 12) {
            if ((playerFlags[team][0] & 0x2) != 0x2) {
                player[24] = 12;
            }
        }
        else if (action == 119) {
            player[24] = 50;
        }
        else if (action == 118) {
            final int[] opponent = MatchState.findNearestPlayer(player, team ^ 0x1, 0);
            // Both players get the same random delay in 0..63. The opponent then runs this method
            // with action 120.
            opponent[24] = player[24] = (MathUtil.random() & 0xFF) % 64;
            applyMoveEffect(opponent, team ^ 0x1, 0, 0, 120);
        }
        else if (action == 91) {
            AnimationTable.prepareShot(player);
            player[49] += 0;
            if (player[27] < 10) {
                // It aims where the ball will be after player[27] steps of its current velocity.
                // Adding 64 to the angle reads the cosine from the same table.
                final int angle = MathUtil.atan2(objectState[0] + objectState[3] * player[27] - player[0], objectState[1] + objectState[4] * player[27] - player[1]);
                player[3] = MathUtil.sinTable[angle & 0xFF] >> 8;
                player[4] = MathUtil.sinTable[angle + 64 & 0xFF] >> 8;
                player[17] = angle;
            }
            else {
                player[3] = player[3] * 3 >> 1;
                player[4] = player[4] * 3 >> 1;
            }
        }
        else if (action == 93) {
            player[47] = player[27];
            // player[47] is clamped to 0..2 * (difficulty + 1); difficulty 2 allows up to 6.
            player[47] = MathUtil.min(player[47], 2 * (TeamData.difficulty + 1));
            player[47] = MathUtil.max(player[47], 0 * (TeamData.difficulty + 1));
            // For example, speedFactor 100 with player[36] 128 gives 1 + 50 = 51.
            player[48] = 1 + (speedFactor * (256 - player[36]) >> 8);
            player[25] = objectState[14];
        }
        else if (action == 70) {
            if (objectState[2] >= 384) {
                setAnimation(player, 1);
            }
            else {
                setAnimation(player, 2);
            }
            activeBattler = player;
        }
        else if (action == 90) {
            if (previousAction == 86) {
                player[17] = player[17] + 128 & 0xFF;
            }
        }
        else if (action == 74) {
            // Facing divided by 32 selects one of eight direction animations, 36 to 43.
            setAnimation(player, 36 + (player[17] >> 5));
        }
        else if (action == 76) {
            player[17] = (player[13] & 0x1) * 6 * 32;
            player[16] = player[17];
        }
        else if (action == 75) {
            player[14] = 0;
            player[15] = targetY;
            startMarking(2, player);
        }
        else if (action == 72 || action == 14) {
            player[3] >>= 1;
            player[4] >>= 1;
            player[49] += 0;
            player[10] |= 0x800;
            player[6] = 32;
        }
        else if (action == 81) {
            if ((playerFlags[team][0] & 2) == 2) {
                player[10] |= 0x1000000;
                player[24] = 80;
                // With 70 percent of player[39], a value of 200 becomes 140.
                player[39] = player[39] * 70 / 100;
                final int recordSlot = player[54];
                TeamData.matchRecords[TeamData.recordIndex][recordSlot * 3 + 2][0] |= 4;
                final int statIndex = player[45];
                TeamData.playerStats[0 + statIndex] &= 0xFFFFFE3F;
                // Bits 6 to 8 are replaced with a random value from 1 to 4.
                TeamData.playerStats[0 + statIndex] |= Math.abs(MathUtil.random() % 4) + 1 << 6;
                // the top byte counts how often this happened
                int count = (TeamData.playerStats[20 + statIndex] & 0xFF000000) >> 24;
                ++count;
                TeamData.playerStats[20 + statIndex] &= 0xFFFFFF;
                TeamData.playerStats[20 + statIndex] |= count << 24;
            }
            else {
                player[24] = 5;
            }
            player[23] = 90;
        }
        else if (action == 10) {
            // For example, player[27] of 128 gives 10 + 21 = 31.
            player[24] = 10 + (42 * player[27] >> 8);
            objectState[15] = player[16] = player[53];
            player[17] = player[26];
            MatchState.actionCooldown = 0;
            MatchState.periodCount = player[17];
        }
        else if (action == 13) {
            player[17] = (player[16] = MathUtil.atan2(objectState[0] + objectState[3] * 5 - player[0], objectState[1] + objectState[4] * 5 - player[1]));
        }
        else if (action == 26) {
            player[10] = 0;
        }
        else if (action == 27) {
            player[47] = player[27] >> 1;
            player[48] = 1;
        }
        else if (action == 30) {
            if (MatchState.shootRequested) {
                setAnimation(player, 13);
            }
            else {
                player[10] |= 0x2000;
                objectState[10] |= 131072;
                setAnimation(player, 9);
            }
        } else if (action == 32) {
            clearVelocity(objectState);
            objectState[10] |= 0x200;
            player[10] |= 0x400;
            objectState[10] |= 131072;
            player[10] |= 0x2000;
            player[48] = player[17];
        } else if (action == 36) {
            player[48] = 0;
        } else if (action == 37 || action == 38) {
            player[3] >>= 1;
            player[4] >>= 1;
        } else if ((action >= 39 && action <= 57) || (action >= 112 && action <= 113)) {
            // Each move owns five entries in moveInfo. Actions 112 and 113 read rows 18 and 19.
            int moveIndex = (action - 39) * 5;
            if (action >= 112 && action <= 113) {
                moveIndex = (18 + (action - 112)) * 5;
            }
            if ((flags & 0x1000) == 0x0) {
                int mirrored = playerFlags[team][0] & 0x1;
                if (MatchState.gameMode == 3 || (MatchState.gameMode == 1 && MatchState.periodIndex == 4)) {
                    mirrored = 1;
                }
                // The facing depends on which side of the player aimX lies, and it is mirrored
                // when the team plays the other way.
                if (aimX < player[0]) {
                    player[17] = ((mirrored == 0) ? 224 : 160);
                }
                else if (aimX == player[0]) {
                    player[17] = ((mirrored == 0) ? 0 : 128);
                }
                else if (aimX > player[0]) {
                    player[17] = ((mirrored == 0) ? 32 : 96);
                }
                player[16] = player[17];
            }
            if ((moveInfo[moveIndex + 4] & 0x2) != 0x0) {
                player[16] = (player[17] = player[26]);
            }
            if ((player[10] & 0x800000) == 0x0) {
                if (action == 39 || action == 50 || action == 44 || action == 55) {
                    if (action == 55) {
                        action = 55;
                    }
                    buildCameraView(player, 1, ((player[0] - aimX) > 0 ? 256 : 512) | 0x400, player[51]);
                }
                else if (action == 46 || action == 56) {
                    buildCameraView(player, 1, (player[0] - aimX) > 0 ? 256 : 512, player[51]);
                }
                else if (action != 47) {
                    buildCameraView(player, 2, 0, player[51]);
                }
            }
            if (action == 112) {
                objectState[10] = 0;
                clearVelocity(objectState);
                copyRange(player, objectState, 0, 3);
            }
        } else if (action == 125 || action == 126 || action == 65) {
            player[5] = 163;
            if (action == 65) {
                if (player[53] == 0) {
                    // With player[53] at 0, the facing is held at 47 or below, or at 193 and
                    // above. Otherwise it is kept within 65..191.
                    if (player[26] <= 128) {
                        player[17] = player[16] = MathUtil.min(player[26], 47);
                    }
                    else {
                        player[17] = player[16] = MathUtil.max(player[26], 193);
                    }
                }
                else {
                    player[17] = player[16] = MathUtil.max(MathUtil.min(player[26], 191), 65);
                }
            }
            else {
                player[17] = player[16] = player[26];
            }
        } else if (action == 82) {
            player[24] = 15;
            player[6] = 255;
        } else if (action == 99) {
            player[24] = 15;
            player[6] = 255;
        } else if (action == 100) {
            final int angle = player[17];
            // The speed is 300/65536 of the sine value in each axis.
            player[3] = MathUtil.sinTable[angle & 0xFF] * 300 >> 16;
            player[4] = MathUtil.sinTable[angle + 64 & 0xFF] * 300 >> 16;
            player[24] = 40;
            player[6] = 255;
            player[51] = 44;
        } else if (action == 129 || action == 101) {
            player[24] = 15;
            player[6] = 255;
            setAnimation(player, 16);
        } else if (action == 127) {
            player[24] = 15;
            player[6] = 255;
        } else if (action == 80) {
            final int angle = MathUtil.atan2(objectState[0] + objectState[3] * player[27] - player[0], objectState[1] + objectState[4] * player[27] - player[1]);
            player[3] = MathUtil.sinTable[angle & 0xFF] >> 9;
            player[4] = MathUtil.sinTable[angle + 64 & 0xFF] >> 9;
            player[17] = angle;
        } else if (action == 85 || action == 104) {
            player[49] += 2200;
            if (previousAction == 108) {
                player[10] |= 0x4000;
            }
            player[10] |= 0x1;
            int angle = player[16];
            player[17] = angle;
            player[48] = 5;
            final int ballHolder = objectState[14];
            // The ball follows only when this player holds it and is within 10 of it.
            if ((objectState[10] & 0x80) != 0x0 && actorSlots[ballHolder & 0x1][ballHolder >> 1] == player && player[27] <= 10) {
                // the player carries the ball along
                player[3] = MathUtil.sinTable[angle & 0xFF] * player[39] >> 16;
                player[4] = MathUtil.sinTable[angle + 64 & 0xFF] * player[39] >> 16;
                // The ball moves at 300/256 of the player's speed and starts one of its own steps
                // ahead of him.
                objectState[3] = player[3] * 300 >> 8;
                objectState[4] = player[4] * 300 >> 8;
                objectState[0] = player[0];
                objectState[1] = player[1];
                objectState[0] += objectState[3];
                objectState[1] += objectState[4];
            }
            else {
                // A target is used only when both coordinates are nonzero; otherwise the current
                // facing is kept.
                if (targetX != 0 && targetY != 0) {
                    angle = MathUtil.atan2(targetX - player[0], targetY - player[1]);
                }
                player[3] = MathUtil.sinTable[angle & 0xFF] * player[39] >> 16;
                player[4] = MathUtil.sinTable[angle + 64 & 0xFF] * player[39] >> 16;
            }
            player[16] = angle;
            player[17] = angle;
        } else if (action == 23) {
            player[10] |= 0x2000;
            objectState[10] |= 0x20000;
        } else if (action == 108 || action == 98) {
            int targetAngle;
            final int[] opponent = MatchState.findNearestPlayer(player, MatchState.currentTeam ^ 0x1, 4);
            if (opponent != null) {
                targetAngle = opponent[26] + 128 & 0xFF;
            }
            else {
                targetAngle = player[17];
            }
            final int turn = targetAngle - player[17];
            int steps = 0;
            // The sign of the raw, unwrapped difference picks the turn direction in player[47].
            if (turn < 0) {
                player[47] = -1;
                if (action == 108) {
                    setAnimation(player, 26);
                }
            }
            else {
                player[47] = 1;
                if (action == 108) {
                    setAnimation(player, 57);
                }
            }
        }
        // This is applied again after the per-action branches, so the animation length overrides
        // any player[24] a branch wrote. Flag 0x80 adds the length on top instead.
        if ((flags & 0x40) != 0x0) {
            player[24] = AnimationTable.animInfo[player[51]][4];
        }
        if ((flags & 0x80) != 0x0) {
            player[24] += AnimationTable.animInfo[player[51]][4];
        }
    }

    public static void update() {
        chainCount--;
        if (MatchState.gameMode == 2) {
            MatchState.teamYOffset[0] = 0;
            MatchState.teamYOffset[1] = 32015;
        }
        else {
            // These are last frame's lines, because the loop below recomputes playerFlags[team][3]
            // afterwards.
            MatchState.teamYOffset[0] = playerFlags[0][3];
            MatchState.teamYOffset[1] = playerFlags[1][3];
        }
        for (int team = 0; team < 2; ++team) {
            final int attackingUp = playerFlags[team][0] & 0x1;
            // The line starts at the team's own end and is pushed past the furthest outfield
            // player by 512. The result stays within short range, since 32015 + 512 = 32527.
            playerFlags[team][3] = (short)((attackingUp == 1) ? 0 : 32015);
            for (int slot = 0; slot < 11; ++slot) {
                final int[] player = actorSlots[team][slot];
                // Slot 0 never moves the line.
                if (slot != 0) {
                    if (attackingUp == 1 && player[1] > playerFlags[team][3]) {
                        playerFlags[team][3] = (short)(player[1] + 512);
                    }
                    else if (attackingUp == 0 && player[1] < playerFlags[team][3]) {
                        playerFlags[team][3] = (short)(player[1] - 512);
                    }
                }

                // In game mode 2 only slot 0 of team 1 is updated. Players with player[43] == 2
                // are skipped unless their action is 75.
                if ((MatchState.gameMode != 2 || team != 1 || slot <= 0) && (player[43] != 2 || player[22] == 75)) {
                    int unused = 0;
                    final int dx = objectState[0] - player[0];
                    final int dy = objectState[1] - player[1];
                    // direction and distance to the ball are refreshed on alternate frames
                    if ((MatchState.frameCounter & 0x1) == 0x0) {
                        player[26] = (MathUtil.atan2(dx, dy) & 0xFF);
                    }
                    else {
                        // Distance is kept in units of 256 so the squares fit in an int: at most
                        // 16942² + 32015² ≈ 1.31e9, below 2^31. For example, a gap of 3840 gives
                        // 15, which equals nearRange.
                        player[27] = MathUtil.sqrt(dx * dx + dy * dy >> 16);
                    }
                    // Players at least twice nearRange away, 30 by default, only integrate
                    // velocity. While airborne, 109 is taken from vertical speed each frame until
                    // they land at height 0.
                    if (player[27] >= nearRange << 1 && (MatchState.gameState != 1 || (MatchState.substate & 0x600) == 0x0)) {
                        player[17] = player[16];
                        player[0] += player[3];
                        player[1] += player[4];
                        player[2] += player[5];
                        if (player[2] > 0) {
                            player[5] -= 109;
                        }
                        else if (player[2] < 0) {
                            player[5] = 0;
                            player[2] = 0;
                        }
                    }
                    else {
                        adjustFacing(player);
                        movePlayer(player, team);
                    }
                    if (player[27] < nearRange && player[22] != 3 && player[22] != 11 && player[22] != 12 && player[22] != 81 && player[22] != 23 && player[22] != 29 && player[22] != 30 && player[22] != 121 && player[22] != 123) {
                        if (MatchState.gameState != 0x40000000 && MatchState.gameState != 128 && player[22] != 23 && player[22] != 18 && player[22] != 75) {
                            // Players near the ball are kept inside 0..16942 by 0..32015.
                            player[0] = MathUtil.max(player[0], 0);
                            player[0] = MathUtil.min(player[0], 16942);
                            player[1] = MathUtil.max(player[1], 0);
                            player[1] = MathUtil.min(player[1], 32015);
                        }
                        if ((player[10] & 0x800) == 0x0) {
                            MatchState.markGridCells(player, slot << 1 | team);
                        }
                    }
                    final boolean handled = updateActor(player, playerFlags[team], team);
                    // Flag 0x400 triggers applyAction at most once, because it is cleared right
                    // after.
                    if ((player[10] & 0x400) != 0x0 && !handled && slot != 0) {
                        applyAction(player, playerFlags[team], team);
                    }
                    player[10] &= 0xFFFFFBFF;
                }
            }
        }
    }

    private static int computeHalfOffset(final int[] array) {
        // Halving before adding avoids overflow but drops both low bits. For example, 3 and 5 give
        // 1 + 2 = 3 rather than 4.
        return (array[0] >> 1) + (activePlayer[0] >> 1);
    }
}
