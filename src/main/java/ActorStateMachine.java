/**
 * The players and the ball of a match, and the actions that move them. All state is static and
 * shared by every caller: an actor is an int array read through fixed indices, methods pass
 * results through these fields and GameLogic flags rather than return values, sine tables hold 16
 * fractional bits over a 256-step turn, and nothing here is synchronized.
 */
public final class ActorStateMachine {
    /**
     * Selects the kind of kick that chooseShotOutcome and computeDelay work with. Cases 65, 77 and
     * 96 set 4, 5 and 2, updateTarget sets 1 or 6, pickTarget sets 3, and applyShotType resets it
     * to 0 in game mode 5. A value of 2 also adds power bit 32 in applyShotType and gives
     * computeDelay its shorter range formula.
     */
    public static int activeSlot = 0;
    public static int frameCount = 0;
    /**
     * Read only at the end of updateActor. A value of 2 skips the depth check against the offside
     * line there, and 0 lets that check call GameLogic.tryTackle before marking the selected
     * player as lastTouched.
     */
    public static int ballOwner = 0;
    /**
     * Scales the frame gaps that action 93 and case 93 store in player[48]. The gap is speedFactor
     * * (256 - player[36]) >> 8 plus 1 or 5, so speedFactor 64 with player[36] at 128 adds 32
     * frames.
     */
    public static int speedFactor = 0;
    /**
     * Receiver or point of the kick begun by startSequence. At the release frame case 37 passes it
     * to setPassTarget and, unless it is GameLogic.aimPoint, switches it into action 10 to
     * receive.
     */
    public static int[] kickTarget = null;
    /**
     * Kick flags saved by startSequence next to kickTarget. Case 37 hands them to setPassTarget,
     * where bit 0x40 also stops the receiver being put into action 10. Case 10 reads bits 0x200,
     * 0x800 and 0xe00 to choose a first-time kick.
     */
    private static int pendingFlags = 0;
    /**
     * Frames that must pass before updateTarget may swerve the carrier away from another oncoming
     * opponent. A swerve sets it to 15. It falls by one for every opponent within distance 15 that
     * the loop checks, so it can go below zero.
     */
    private static int cooldown = 0;
    /**
     * level and side hold the x and y of the point a run pass is played into. updatePlayerAction
     * sets them and setKickTarget reads them, so they must be set before any setKickTarget call. A
     * local named level in selectNearestEntity hides this field there.
     */
    private static int level = 0;
    private static int side = 0;
    /**
     * Frames the run-pass ball is given to reach (level, side). updatePlayerAction sets it to dist
     * / passForce and setKickTarget divides the ball speed by it. -1 means no run pass;
     * resetKickoff and an aborted run pass put that value back.
     */
    public static int lastMoveSlot = -1;
    /**
     * Receiver of the current run pass, taken from the passer's packed player[25].
     * computeHalfOffset reads its x, so this must be set before that call.
     */
    public static int[] activePlayer = null;
    /**
     * Divisor that aimShot uses to turn a kick's distance into a path step. aimShot holds it
     * between 500 and 900.
     */
    private static int aimDistance = 0;
    /**
     * Per-player tallies: 20 rows indexed by player[45], each with 12 columns. Columns 0 and 1
     * count the two kick branches of updatePlayerAction. Columns 3 and 4 count on-target and other
     * outcomes from chooseShotOutcome. Columns 6, 7 and 8 count tackle results from cases 13 and
     * 91, and column 11 holds computeScore's weighted total. Most counts are taken only for a side
     * whose teamFlags entry 0 has bit 0x2.
     */
    public static int[][] actionCounts = null;
    /**
     * Row of actionCounts that copyRowToTeam publishes. findBestSlot returns a row number but does
     * not store it here.
     */
    public static int bestSlot = 0;
    public static int ballHeld = 0;
    /**
     * Both teams' eleven actors, each a 55-int array. Entry 13 is the slot and 22 the current
     * action, 23 the action to take next and 24 a frame timer. 10 is a flag word, 0..2 the
     * position and 3..5 the velocity. 16 and 17 are the target and current headings, 26 and 27 the
     * direction and distance to the ball, and 50 and 51 the animation frame and number. 14/15 and
     * 18/19 are two target points. Headings run 0..255 for a full turn.
     */
    public static int[][][] actorSlots = null;
    /**
     * The ball: 0..2 position, 3..5 velocity, 10 a flag word, 14 the holder packed as slot << 1 |
     * team, and 15 its heading, which also steers a carried ball. After aimShot or setPassTarget,
     * entries 3 and 4 start as 0 and a step; case 31 reads them as progress out of 256 and the
     * step.
     */
    public static int[] objectState = null;
    /**
     * Per team, 16 shorts. In entry 0, bit 0x1 flips the attacking direction. Bit 0x2 marks the
     * side whose actions are tallied and whose carrier becomes activeActor instead of running
     * updateTarget. update rebuilds entry 3 as the offside line every frame. Entries 8 and 9 count
     * shots in aimShot and applyShotType.
     */
    public static short[][] teamFlags = null;
    /**
     * Preferred slot for each index passed to findAvailableEntity; if that slot is marked
     * unavailable, the method scans slots 10 down to 1.
     */
    public static int[] slotIndices = {2, 3, 4};
    /** The players brought on, one per substitution at the odd entries 1, 3 and 5. */
    public static int[][] substitutes = null;
    /**
     * Index into substitutes that case 122 waits on. The setPhase parameter of the same name hides
     * this field inside that method.
     */
    public static int phase = 0;
    public static int stateId = 0;
    public static int menuIndex = 0;
    public static int controlledState = 0;
    /**
     * Bound to MoveTables by init. moveInfo has a five-int row per move action: 39..57, with 112
     * and 113 at rows 18 and 19. Entry 2 of a row is the action after landing, 3 the action at the
     * release frame, and 4 a flag word.
     */
    public static int[] moveInfo = null;
    /**
     * aimOffsetPicks has eight bytes per shot outcome, one per direction slot from findFreeSlot.
     * Each byte selects an x, y, z triple in aimOffsets, which applyShotType adds to the keeper's
     * predicted position.
     */
    public static short[] aimOffsets = null;
    public static byte[] aimOffsetPicks = null;
    private static boolean paused = false;
    /**
     * Scratch actor. applyShotType fills it with the first 13 entries of the opposing slot 0,
     * moves it along that actor's save path, and reads the aim point from where it ends up.
     */
    public static int[] shotVector = null;
    public static int[] effectTable = null;
    /**
     * Actor whose move currently owns the ball. Actions 9 and 70 and case 9 set it; applyAction,
     * aimShot, randomKick and setPassMotion clear it.
     */
    public static int[] ballCarrier = null;
    /**
     * The player steered on the side with teamFlags bit 0x2. Kicks hand it to the receiver, and
     * several actions clear it to null.
     */
    public static int[] activeActor = null;
    /**
     * Player whose queued kick fires as soon as it gains the ball, while chainCount is positive
     * and actionType names the kind. Starting any kick or a change of team clears it.
     */
    public static int[] carriedEntity = null;
    /**
     * Frames a queued kick stays live. update lowers it by one each frame, and updatePlayerAction
     * sets it to -1 when a run pass is deferred.
     */
    private static int chainCount = 0;
    private static int complexity = 0;
    /**
     * Two paths of 12 ints each: start (0..2), two control points (3..5 and 6..8) and end (9..11),
     * every coordinate divided by 4. Row 0 is the ball's flight, written by setPassTarget and
     * aimShot. Row 1 is a move path, written by buildMovePath and followed by advancePosition.
     */
    public static int[][] flightPaths = null;
    /**
     * Scratch list of blockers for computeApproach. Only the first count entries of the current
     * call are meaningful.
     */
    public static int[][] attributeTable = new int[22][];
    /**
     * Result buffer that computeApproach returns. Each call overwrites it, so a caller must read
     * it before the next call.
     */
    public static int[] queuedMoves = new int[2];
    /**
     * Distance to the ball, in the units of player[27], inside which update clamps actors to the
     * pitch range and marks the grid. Actors at twice this distance or more take the plain
     * integration step instead of movePlayer.
     */
    public static int nearRange = 15;
    /**
     * Where applyShotType aims the ball; aimShot reads these three values.
     */
    public static int aimX = 0;
    public static int aimY = 0;
    public static int aimZ = 0;
    /**
     * Six ints per shot outcome. Entry +1 is the keeper's response action (0 for none), and entry
     * +2 is the flag word applyShotType tests.
     */
    public static int[] shotTable = null;
    /**
     * The triple picked from aimOffsets by the last applyShotType call that used one.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int offsetZ = 0;

    /**
     * Allocates every shared buffer and binds the MoveTables arrays. It must run before any other
     * method here, since all of them index these arrays.
     */
    public static void init() {
        actorSlots = new int[2][11][55];
        teamFlags = new short[2][16];
        objectState = new int[18];
        flightPaths = new int[2][12];
        actionCounts = new int[20][12];
        shotVector = new int[55];
        // Runs after the arrays above exist, because it also rebuilds substitutes, which clearAll
        // later zeroes in place.
        resetBuffers();
        moveInfo = MoveTables.moveInfo;
        aimOffsets = MoveTables.aimOffsets;
        aimOffsetPicks = MoveTables.aimOffsetPicks;
        effectTable = MoveTables.effectTable;
        shotTable = MoveTables.shotTable;
    }

    /**
     * Resets the substitution bookkeeping. The queue gets six entries of -1, and substitutes 1, 3
     * and 5 get fresh 55-int arrays while the even entries stay null. phase returns to 0 and
     * stateId to 1.
     */
    public static void resetBuffers() {
        GameRenderer.substitutionsOnPitch = 0;
        GameRenderer.substitutionCount = 0;
        phase = 0;
        stateId = 1;
        GameRenderer.substitutionQueue = new int[6];
        for (int i = 0; i < 6; i++) {
            GameRenderer.substitutionQueue[i] = -1;
        }
        substitutes = new int[6][];
        for (int i = 0; i < 3; i++) {
            substitutes[(i * 2) + 1] = new int[55];
        }
    }

    /**
     * Prepares a kickoff. The shared kick counters go to zero, the ball is placed at (8471,
     * 16007), halfway across the 0..16942 by 0..32015 range that update clamps players to, and no
     * ball carrier or run pass remains.
     */
    public static void resetKickoff() {
        GameLogic.switchCount = 0;
        GameLogic.kickCount = 0;
        GameLogic.cancelCount = 0;
        objectState[0] = 8471;
        objectState[1] = 16007;
        objectState[11] = 115;
        objectState[12] = 115;
        ballCarrier = null;
        lastMoveSlot = -1;
    }

    /**
     * Zeroes every per-match buffer in place without reallocating, so init must have run first.
     * Only the odd substitutes entries are cleared, because the even ones are null.
     */
    public static void clearAll() {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 11; j++) {
                for (int k = 0; k < 55; k++) {
                    actorSlots[i][j][k] = 0;
                }
            }
            for (int j = 0; j < 16; j++) {
                teamFlags[i][j] = 0;
            }
        }
        for (int i = 0; i < 18; i++) {
            objectState[i] = 0;
        }
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 12; j++) {
                flightPaths[i][j] = 0;
            }
        }
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 12; j++) {
                actionCounts[i][j] = 0;
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 55; j++) {
                substitutes[(i * 2) + 1][j] = 0;
            }
        }
    }

    /**
     * Switches a player to a new action code. effectTable gives four ints per action: an
     * animation, a flag word, a timer for player[24] and the next action for player[23], where a
     * negative entry means keep the current value. The branch for the action then adds its own
     * setup. targetX and targetY are read only by the flags and actions that need a point.
     */
    public static void applyMoveEffect(int[] player, int team, int targetX, int targetY, int action) {
        // each action owns four entries in the effect table
        int effectIndex = action * 4;
        if (player == null) {
            return;
        }
        // previousAction and previousFlags are kept because several exits below depend on the
        // action being left, and table flag 0x20000000 restores the old flag word.
        int previousAction = player[22];
        player[22] = action;
        int previousFlags = player[10];
        // Clears every flag bit except 0x1000000 and 0x10000000. 0x1000000 survives because
        // setAnimation swaps animations 16 and 0 for 52 and 42 while it is set, and action 81 sets
        // it.
        player[10] &= 285212672;
        // Actions 108 and 98 set ball bit 0x200 on every frame of their guiding move, so leaving
        // either one must clear it again.
        if (previousAction == 108 || previousAction == 98) {
            objectState[10] &= 0xFFFFFDFF;
        }
        // A player with player[40] of 0 who holds the ball (ball bit 0x80, holder matching team
        // and slot) and starts one of these five actions gets the paired hold bits. Those are
        // 0x20000 on the ball and 0x2000 on the player, which cases 12, 23, 29 and 30 also set
        // while they keep the ball at a fixed point by the player.
        if (player[40] == 0) {
            int ballHolder = objectState[14];
            if ((objectState[10] & 0x80) != 0x0 && (ballHolder & 0x1) == team && (ballHolder >> 1) == player[13]
                    && (action == 90 || action == 30 || action == 29 || action == 12 || action == 32)) {
                objectState[10] |= 0x20000;
                player[10] |= 0x2000;
            }
        }
        // Action 32 sets these four bits for its turning move, so they are dropped whatever action
        // follows it.
        if (previousAction == 32) {
            objectState[10] &= 0xFFFFFDFF;
            player[10] &= 0xFFFFFBFF;
            objectState[10] &= 0xFFFDFFFF;
            player[10] &= 0xFFFFDFFF;
        }
        // When the old and new animations are both 33 or 16, only the number is stored. That skips
        // setAnimation's frame reset to -1 and its 0x1000000 swap, so the running cycle carries on
        // without a restart.
        if (effectTable[effectIndex + 0] >= 0) {
            int animation = effectTable[effectIndex + 0];
            int currentAnimation = player[51];
            if ((animation != 33 && animation != 16) || (currentAnimation != 33 && currentAnimation != 16)) {
                setAnimation(player, animation);
                // Table flag 256 starts the new animation at a random frame below
                // animLengths[animation][6].
                if ((effectTable[effectIndex + 1] & 256) != 0x0) {
                    player[50] = (MathUtil.random() & 0xFFFF) % Platform.animLengths[player[51]][6];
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
        // Table bit 0x20000000 undoes the flag clearing done on entry.
        if ((flags & 0x20000000) != 0x0) {
            player[10] = previousFlags;
        }
        // The remaining table flags act in bit order. 0x1 stops the player and 0x2 sets power
        // player[6] to 32. 0x4 and 0x8 aim the run at the given point or at player[18]/[19], and
        // 0x10 stores the given point as player[18]/[19]. 0x20 makes the player
        // GameLogic.focusPlayer, and 0x40 sets the timer to animation length [4].
        if ((flags & 0x1) != 0x0) {
            player[3] = (player[4] = (player[5] = 0));
        }
        if ((flags & 0x2) != 0x0) {
            player[6] = 32;
        }
        if ((flags & 0x4) != 0x0) {
            setRunTarget(player, targetX, targetY);
        }
        if ((flags & 0x8) != 0x0) {
            setRunTarget(player, player[18], player[19]);
        }
        if ((flags & 0x10) != 0x0) {
            player[18] = targetX;
            player[19] = targetY;
        }
        if ((flags & 0x20) != 0x0) {
            GameLogic.focusPlayer = player;
        }
        if ((flags & 0x40) != 0x0) {
            player[24] = Platform.animLengths[player[51]][4];
        }
        // Action 9 makes the player the ball carrier. Unless it comes from 32, it restarts the
        // carry counter player[46]. Outside mode 5 and unless it comes from 85, it also points
        // both headings and the ball's heading along the facing player[53].
        if (action == 9) {
            if (PowerMeter.mode == 1) {
                PowerMeter.reset();
            }
            player[10] |= 0x1;
            if (previousAction != 32) {
                player[46] = 0;
                if (GameLogic.gameMode != 5 && previousAction != 85) {
                    int facing = player[53];
                    player[17] = facing;
                    player[16] = facing;
                    objectState[15] = facing;
                }
            }
            else {
                objectState[10] &= 0xFFFFFDFF;
            }
            ballCarrier = player;
            if ((teamFlags[team][0] & 0x2) == 0x2) {
            }
        }
        else if (action == 77 || action == 78) {
            // Faces the point with x 8471 on the end line chosen by player[53]: a facing of 128
            // aims at y 0, and any other value aims at y 32015.
            final int angle = MathUtil.atan2(8471 - player[0], ((player[53] == 128) ? 0 : 32015) - player[1]);
            player[16] = angle;
            player[17] = angle;
        }
        else if (action == 96) {
            // Turns the heading to the opposite of the facing player[53].
            player[17] = (player[53] + 128 & 0xFF);
        }
        else if (action == 122 || action == 121 || action == 123) {
            // these actions only take the table effects
        }
        else if (action == 12) {
            if ((teamFlags[team][0] & 0x2) != 0x2) {
                player[24] = 12;
            }
        }
        else if (action == 119) {
            player[24] = 50;
        }
        else if (action == 118) {
            // Pairs the player with the nearest opponent. Both get the same random timer 0..63,
            // and the opponent is switched to action 120, so cases 118 and 120 then run side by
            // side on the same count.
            final int[] opponent = GameLogic.findNearestPlayer(player, team ^ 0x1, 0);
            opponent[24] = player[24] = (MathUtil.random() & 0xFF) % 64;
            applyMoveEffect(opponent, team ^ 0x1, 0, 0, 120);
        }
        else if (action == 91) {
            Platform.addSkidmark(player);
            player[49] += 0;
            if (player[27] < 10) {
                // Within distance 10 of the ball, the player aims at where the ball will be
                // player[27] frames on, at speed sinTable >> 8 (a table value of 1.0 gives 256).
                // Farther away it keeps its direction and raises its speed by half, so a velocity
                // of 100 becomes 150.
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
            // player[47] starts as the ball distance clamped to 0..2 * (gameState[4] + 1), so
            // distance 9 with gameState[4] at 2 gives 6; case 93 lowers it every player[48]
            // frames. player[25] records the ball holder at the start, so case 93 can tell when
            // possession has moved.
            player[47] = player[27];
            player[47] = MathUtil.min(player[47], 2 * (GameRenderer.gameState[4] + 1));
            player[47] = MathUtil.max(player[47], 0 * (GameRenderer.gameState[4] + 1));
            player[48] = 1 + (speedFactor * (256 - player[36]) >> 8);
            player[25] = objectState[14];
        }
        else if (action == 70) {
            // A ball at height 384 or more picks animation 1, a lower one animation 2.
            if (objectState[2] >= 384) {
                setAnimation(player, 1);
            }
            else {
                setAnimation(player, 2);
            }
            ballCarrier = player;
        }
        else if (action == 90) {
            if (previousAction == 86) {
                player[17] = player[17] + 128 & 0xFF;
            }
        }
        else if (action == 74) {
            // Picks one of eight animations 36..43 by the eighth of a turn the heading is in:
            // heading 100 gives 36 + (100 >> 5) = 39.
            setAnimation(player, 36 + (player[17] >> 5));
        }
        else if (action == 76) {
            // Even slots face heading 0 and odd slots heading 192: (slot & 1) * 6 * 32.
            player[17] = (player[13] & 0x1) * 6 * 32;
            player[16] = player[17];
        }
        else if (action == 75) {
            // Runs to x 0 at the given y. The isWithinRange(2) call sets the velocity immediately,
            // so the move starts this frame.
            player[14] = 0;
            player[15] = targetY;
            isWithinRange(2, player);
        }
        else if (action == 72 || action == 14) {
            // Halves the velocity and sets bit 0x800, which stops update from marking grid cells
            // for this player.
            player[3] >>= 1;
            player[4] >>= 1;
            player[49] += 0;
            player[10] |= 0x800;
            player[6] = 32;
        }
        else if (action == 81) {
            // On a side with teamFlags bit 0x2, the player is marked with 0x1000000 for 80 frames
            // and slowed to 70% of player[39] (200 becomes 140). Its text row is flagged and its
            // squadState entry gets a random value 1..4 in bits 6..8. Other sides just wait 5
            // frames. Either way action 90 follows.
            if ((teamFlags[team][0] & 2) == 2) {
                player[10] |= 0x1000000;
                player[24] = 80;
                player[39] = player[39] * 70 / 100;
                final int recordSlot = player[54];
                GameRenderer.textTable[GameRenderer.activeBank][recordSlot * 3 + 2][0] |= 4;
                final int statIndex = player[45];
                // 0xFFFFFE3F clears bits 6..8 (0x1C0) before the new value is ORed in, so no
                // earlier value mixes with it.
                GameRenderer.squadState[0 + statIndex] &= 0xFFFFFE3F;
                GameRenderer.squadState[0 + statIndex] |= Math.abs(MathUtil.random() % 4) + 1 << 6;
                // the top byte counts how often this happened
                int count = (GameRenderer.squadState[20 + statIndex] & 0xFF000000) >> 24;
                ++count;
                GameRenderer.squadState[20 + statIndex] &= 0xFFFFFF;
                GameRenderer.squadState[20 + statIndex] |= count << 24;
            }
            else {
                player[24] = 5;
            }
            player[23] = 90;
        }
        else if (action == 10) {
            // The timer grows with the distance to the ball: 10 + 42 * player[27] >> 8, so
            // distance 64 gives 20 frames. Resetting selectionCooldown lets selectNearestEntity
            // re-pick at once, and periodCount stores the heading it measures later turns from.
            player[24] = 10 + (42 * player[27] >> 8);
            objectState[15] = player[16] = player[53];
            player[17] = player[26];
            GameLogic.selectionCooldown = 0;
            GameLogic.periodCount = player[17];
        }
        else if (action == 13) {
            // Aims at the ball's position five frames ahead.
            player[17] = (player[16] = MathUtil.atan2(objectState[0] + objectState[3] * 5 - player[0], objectState[1] + objectState[4] * 5 - player[1]));
        }
        else if (action == 26) {
            player[10] = 0;
        }
        else if (action == 27) {
            // Sets the divisor that stepPosition uses for the ball offset; case 27 halves it once
            // player[48] runs out.
            player[47] = player[27] >> 1;
            player[48] = 1;
        }
        else if (action == 30) {
            // Without a shoot request the ball stays held, with the paired hold bits and animation
            // 9, until case 30 releases it.
            if (GameLogic.shootRequested) {
                setAnimation(player, 13);
            }
            else {
                player[10] |= 0x2000;
                objectState[10] |= 131072;
                setAnimation(player, 9);
            }
        } else if (action == 32) {
            // Stops the ball and records the heading in player[48]; case 32 later releases the
            // ball backwards along it.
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
            // Uses the same row layout as updateActor: 112 and 113 use rows 18 and 19, so action
            // 113 reads moveInfo from index 95.
            int moveIndex = (action - 39) * 5;
            if (action >= 112 && action <= 113) {
                moveIndex = (18 + (action - 112)) * 5;
            }
            // Unless table flag 0x1000 is set, the heading comes from where aimX lies relative to
            // the player: left gives 224, level 0 and right 32. Mirrored sides (bit 0x1, or mode
            // 3, or mode 1 in period 4) use 160, 128 and 96.
            if ((flags & 0x1000) == 0x0) {
                int mirrored = teamFlags[team][0] & 0x1;
                if (GameLogic.gameMode == 3 || (GameLogic.gameMode == 1 && GameLogic.periodIndex == 4)) {
                    mirrored = 1;
                }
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
            // moveInfo flag 0x2 points both headings at the ball instead.
            if ((moveInfo[moveIndex + 4] & 0x2) != 0x0) {
                player[16] = (player[17] = player[26]);
            }
            // No new path is built while one is running (bit 0x800000). Actions 39, 50, 44 and 55
            // take a high path (0x400, height 343, bend 512). 46 and 56 take the low one (height
            // 85, bend 384). The bend goes toward lower x (0x100) when the player is right of aimX
            // and toward higher x (0x200) otherwise. 47 builds nothing, and the rest take a
            // straight mode-2 path.
            if ((player[10] & 0x800000) == 0x0) {
                if (action == 39 || action == 50 || action == 44 || action == 55) {
                    if (action == 55) {
                        action = 55;
                    }
                    buildMovePath(player, 1, ((player[0] - aimX) > 0 ? 256 : 512) | 0x400, player[51]);
                }
                else if (action == 46 || action == 56) {
                    buildMovePath(player, 1, (player[0] - aimX) > 0 ? 256 : 512, player[51]);
                }
                else if (action != 47) {
                    buildMovePath(player, 2, 0, player[51]);
                }
            }
            // Action 112 clears the ball's flags, stops it and parks it on the player's position.
            if (action == 112) {
                objectState[10] = 0;
                clearVelocity(objectState);
                copyRange(player, objectState, 0, 3);
            }
        } else if (action == 125 || action == 126 || action == 65) {
            // A vertical speed of 163 lifts the player; update or movePlayer then takes 109 a
            // frame until it is back on the ground.
            player[5] = 163;
            // For 65 the heading toward the ball is kept near the facing. With facing 0, heading
            // 100 becomes 47, and 220 stays 220 because the limit on that side is 193. Any other
            // facing holds the heading to 65..191.
            if (action == 65) {
                if (player[53] == 0) {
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
            // Runs along the heading at speed 300 (a table value of 1.0 gives 300). Animation 44
            // is set directly, and case 100 waits for its last frame.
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
            // Aims at the ball's position player[27] frames ahead, at half the unit speed (>> 9).
            final int angle = MathUtil.atan2(objectState[0] + objectState[3] * player[27] - player[0], objectState[1] + objectState[4] * player[27] - player[1]);
            player[3] = MathUtil.sinTable[angle & 0xFF] >> 9;
            player[4] = MathUtil.sinTable[angle + 64 & 0xFF] >> 9;
            player[17] = angle;
        } else if (action == 85 || action == 104) {
            player[49] += 2200;
            // Coming from 108 adds bit 0x4000, which stops case 85 from dropping back to action 9
            // on its own.
            if (previousAction == 108) {
                player[10] |= 0x4000;
            }
            player[10] |= 0x1;
            int angle = player[16];
            player[17] = angle;
            player[48] = 5;
            final int ballHolder = objectState[14];
            // This player holds the ball and is within 10 of it. The run follows the heading at
            // speed player[39], and the ball is pushed one step ahead at 300/256 of the player's
            // velocity, so 100 becomes 117.
            if ((objectState[10] & 0x80) != 0x0 && actorSlots[ballHolder & 0x1][ballHolder >> 1] == player && player[27] <= 10) {
                // the player carries the ball along
                player[3] = MathUtil.sinTable[angle & 0xFF] * player[39] >> 16;
                player[4] = MathUtil.sinTable[angle + 64 & 0xFF] * player[39] >> 16;
                objectState[3] = player[3] * 300 >> 8;
                objectState[4] = player[4] * 300 >> 8;
                objectState[0] = player[0];
                objectState[1] = player[1];
                objectState[0] += objectState[3];
                objectState[1] += objectState[4];
            }
            else {
                // A target point counts only when both of its coordinates are non-zero; otherwise
                // the stored heading is kept.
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
            // Turns away from the nearest opponent. The target heading is that opponent's
            // direction to the ball turned half round, or the current heading when none is found.
            // player[47] stores the turn side, -1 or 1, which cases 98 and 108 multiply by 16 to
            // offset the ball's path.
            final int[] opponent = GameLogic.findNearestPlayer(player, GameLogic.currentTeam ^ 0x1, 4);
            if (opponent != null) {
                targetAngle = opponent[26] + 128 & 0xFF;
            }
            else {
                targetAngle = player[17];
            }
            final int turn = targetAngle - player[17];
            int steps = 0;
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
        // These run last, so an animation-length timer replaces any timer set by the branch above,
        // and 0x80 adds one more animation length.
        if ((flags & 0x40) != 0x0) {
            player[24] = Platform.animLengths[player[51]][4];
        }
        if ((flags & 0x80) != 0x0) {
            player[24] += Platform.animLengths[player[51]][4];
        }
    }

    /**
     * Runs one frame for both teams. It rebuilds each side's offside line and refreshes every
     * active actor's direction and distance to the ball. It then moves the actor and runs its
     * current action in updateActor. An actor touching the ball whose action did not handle that
     * touch takes the ball through applyAction.
     */
    public static void update() {
        // A queued kick stays live only while chainCount is positive, so it expires after the
        // frames it was given.
        chainCount--;
        if (GameLogic.gameMode == 2) {
            GameLogic.offsideLines[0] = 0;
            GameLogic.offsideLines[1] = 32015;
        }
        else {
            // These are last frame's lines, because the loop below recomputes teamFlags[team][3]
            // afterwards.
            GameLogic.offsideLines[0] = teamFlags[0][3];
            GameLogic.offsideLines[1] = teamFlags[1][3];
        }
        for (int team = 0; team < 2; ++team) {
            final int attackingUp = teamFlags[team][0] & 0x1;
            // The line starts at the end the side defends, and each outfield player beyond it
            // pushes it to 512 past that player. With bit 0x1 and players at y 5000, 9000 and 9200
            // in slot order, it becomes 5512, then 9512, and 9200 is no longer beyond it.
            teamFlags[team][3] = (short)((attackingUp == 1) ? 0 : 32015);
            for (int slot = 0; slot < 11; ++slot) {
                final int[] player = actorSlots[team][slot];
                if (slot != 0) {
                    if (attackingUp == 1 && player[1] > teamFlags[team][3]) {
                        teamFlags[team][3] = (short)(player[1] + 512);
                    }
                    else if (attackingUp == 0 && player[1] < teamFlags[team][3]) {
                        teamFlags[team][3] = (short)(player[1] - 512);
                    }
                }

                // Skips team 1's outfield in mode 2, and any actor with player[43] of 2 unless it
                // is in action 75.
                if ((GameLogic.gameMode != 2 || team != 1 || slot <= 0) && (player[43] != 2 || player[22] == 75)) {
                    int unused = 0;
                    final int dx = objectState[0] - player[0];
                    final int dy = objectState[1] - player[1];
                    // direction and distance to the ball are refreshed on alternate frames
                    if ((GameLogic.frameCounter & 0x1) == 0x0) {
                        player[26] = (MathUtil.atan2(dx, dy) & 0xFF);
                    }
                    else {
                        // Distance is kept in units of 256: dx 2560 and dy 0 give 6553600 >> 16 =
                        // 100, whose square root is 10.
                        player[27] = MathUtil.sqrt(dx * dx + dy * dy >> 16);
                    }
                    // Actors 2 * nearRange or more from the ball take a plain integration step
                    // with gravity 109 and face along their target heading. Nearer actors get
                    // gradual turning and movePlayer, and so does everyone in state 1 with
                    // substate bits 0x600.
                    if (player[27] >= nearRange << 1 && (GameLogic.gameState != 1 || (GameLogic.substate & 0x600) == 0x0)) {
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
                    // Near the ball and outside the listed hold and set-piece actions, actors are
                    // clamped to x 0..16942 and y 0..32015, except in the two game states and
                    // three actions tested next. Unless bit 0x800 is set, they also mark the grid
                    // with the id slot << 1 | team.
                    if (player[27] < nearRange && player[22] != 3 && player[22] != 11 && player[22] != 12 && player[22] != 81 && player[22] != 23 && player[22] != 29 && player[22] != 30 && player[22] != 121 && player[22] != 123) {
                        if (GameLogic.gameState != 0x40000000 && GameLogic.gameState != 128 && player[22] != 23 && player[22] != 18 && player[22] != 75) {
                            player[0] = MathUtil.max(player[0], 0);
                            player[0] = MathUtil.min(player[0], 16942);
                            player[1] = MathUtil.max(player[1], 0);
                            player[1] = MathUtil.min(player[1], 32015);
                        }
                        if ((player[10] & 0x800) == 0x0) {
                            GameLogic.markGridCells(player, slot << 1 | team);
                        }
                    }
                    // An outfield actor touching the ball (bit 0x400) whose action did not report
                    // handling the touch takes possession here. The touch bit is then cleared, so
                    // it counts only in the frame it was set.
                    final boolean handled = updateActor(player, teamFlags[team], team);
                    if ((player[10] & 0x400) != 0x0 && !handled && slot != 0) {
                        applyAction(player, teamFlags[team], team);
                    }
                    player[10] &= 0xFFFFFBFF;
                }
            }
        }
    }

    /**
     * Halfway x between the given actor and activePlayer. Each x is halved before adding, so odd
     * values lose their low bit: 101 and 201 give 50 + 100 = 150.
     */
    private static int computeHalfOffset(final int[] array) {
        return (array[0] >> 1) + (activePlayer[0] >> 1);
    }
    public static int auxState;
    /**
     * Read by case 116: the run-pass receiver switches to action 10 on arrival only while this is
     * below zero.
     */
    public static int reboundTimer;
    /**
     * Slot of the team-mate that case 99 runs to while that team-mate is in action 100.
     */
    public static int holdBallIndex;
    public static short[] actionParams;
    public static byte[] actionBytes;
    /**
     * Case 10 allows a first-time kick from a ball that is not bouncing only when holdMode is 5,
     * holdCount is above 0 and the actor is carriedEntity.
     */
    private static int holdCount;
    private static int holdMode;
    private static boolean resetPending = false;
    public static int stepCount;

    /**
     * Advances one actor by a frame according to its current action code (slot 22).
     *
     * @param actor  the actor's state array
     * @param flags  the owning team's flag row
     * @param teamId team index of the actor
     * @return true if the actor acted this frame
     */
    public static boolean updateActor(int[] actor, short[] flags, int teamId) {
        // dx and dy stay 0 unless case 30 or 85 sets them; case 85 passes them on as the target
        // point of action 9.
        int dx = 0;
        int dy = 0;
        int actionCode = actor[22];
        boolean handled = false;
        int team = teamId;
        int actorType = actor[13];
        // Action codes 39-57 and 112-113 each own a five-entry row in moveInfo
        if (actionCode >= 39 && actionCode <= 57 || actionCode >= 112 && actionCode <= 113) {
            int moveRow = (actor[22] - 39) * 5;
            if (actionCode >= 112 && actionCode <= 113) {
                moveRow = (18 + actionCode - 112) * 5;
            }
            // Move actions always report the actor as handled and set bit 0x1.
            handled = true;
            actor[10] |= 1;
            // While buildMovePath's bit 0x800000 is set, the actor follows flightPaths[1]. When
            // advancePosition reaches the end, the bit is cleared and the actor stops.
            if (hasFlag(actor[10], 8388608)) {
                actor[10] |= 1;
                if (advancePosition(actor)) {
                    actor[10] &= ~0x800000;
                    clearVelocity(actor);
                }
            }
            // The move ends when the timer reaches 0 with the actor on the ground. In mode 4 a row
            // with flag 0x40 only starts a 20-frame stoppage. A row with neither 0x80 nor 0x4 goes
            // to its landing action in entry 2. Any other row stops modes 1 and 2 in state 1/32,
            // then goes to 90 with 29 queued when flag 0x800 is set, or straight to 29.
            actor[24]--;
            if (actor[24] == 0 && actor[2] <= 0) {
                if (GameLogic.gameMode == 4 && (moveInfo[moveRow + 4] & 0x40) != 0) {
                    if (GameLogic.stoppageTimer <= 0) {
                        GameLogic.stoppageTimer = 20;
                    }
                } else {
                    if ((moveInfo[moveRow + 4] & 0x84) == 0) {
                        applyMoveEffect(actor, team, 0, 0, moveInfo[moveRow + 2]);
                        return true;
                    }
                    if (GameLogic.gameMode == 1 || GameLogic.gameMode == 2) {
                        GameLogic.setState(1, 32, -1, -1);
                    }
                    if ((moveInfo[moveRow + 4] & 0x800) != 0) {
                        applyMoveEffect(actor, team, 0, 0, 90);
                        actor[23] = 29;
                        return true;
                    }
                    applyMoveEffect(actor, team, 0, 0, 29);
                }
            } else if (actor[24] == Platform.animLengths[actor[51]][3] && GameLogic.gameState == 2 && (objectState[10] & 0x100) == 0) {
                if ((moveInfo[moveRow + 4] & 0x1000) != 0) {
                    if ((objectState[10] & 0x40) != 0) {
                        GameLogic.restoreBallVelocity();
                    }
                    objectState[10] &= 0x100;
                }
                if ((moveInfo[moveRow + 4] & 0x1000) != 0) {
                    objectState[5] += 512;
                }
                if ((moveInfo[moveRow + 4] & 0x4000) != 0) {
                    objectState[4] = MathUtil.sinTable[actor[17] + 64 & 0xff] >> 8;
                    // The sideways velocity is ±256, and the sign follows flightPaths[1][9] -
                    // flightPaths[1][0]. The 0x8000 variant uses ±384.
                    objectState[3] = (flightPaths[1][9] - flightPaths[1][0] > 0 ? 1 : -1) * 256;
                }
                if ((moveInfo[moveRow + 4] & 0x8000) != 0) {
                    objectState[4] = MathUtil.sinTable[actor[17] + 64 + 128 & 0xff] >> 9;
                    objectState[3] = (flightPaths[1][9] - flightPaths[1][0] > 0 ? 1 : -1) * 384;
                }
                // Flag 0x2000 gives this actor the ball before the release-frame follow-up action.
                if ((moveInfo[moveRow + 4] & 0x2000) != 0) {
                    applyAction(actor, teamFlags[team], team);
                }
                if ((moveInfo[moveRow + 4] & 0x9000) != 0) {
                    objectState[10] &= 0x100;
                }
                // A non-negative entry 3 switches to that action immediately and skips the
                // per-action switch below.
                if (moveInfo[moveRow + 3] >= 0) {
                    applyMoveEffect(actor, team, 0, 0, moveInfo[moveRow + 3]);
                    return true;
                }
            }
            // Flag 0x80 pins the stopped ball to the actor on every frame of the move and keeps
            // the paired hold bits set.
            if ((moveInfo[moveRow + 4] & 0x80) != 0) {
                clearVelocity(objectState);
                copyRange(actor, objectState, 0, 3);
                applyAction(actor, teamFlags[team], team);
                objectState[10] |= 0x20000;
                actor[10] |= 0x2000;
            }
        }
        // Dispatches on the action now in actor[22]. This can differ from actionCode when the
        // block above switched the actor to 29 without returning.
        switch (actor[22]) {
            // Slot 0 never idles here and is moved to action 26 instead. Other actors face the
            // ball and let the timer in actor[24] run down first.
            case 0:
                if (actorType == 0) {
                    applyMoveEffect(actor, team, 0, 0, 26);
                    return true;
                }
                actor[17] = actor[26];
                // Once the timer has run out, player[21] counts frames up to player[38] plus
                // (player[27] + 1) / 256; states 0x20000100 hold it at 0. Each time it passes that
                // limit, an actor more than 729 from player[18]/[19] heads back with action 71
                // (531441 is 729 squared). A nearer one turns its target heading toward the ball.
                if (actor[24] <= 0 && GameLogic.gameMode != 5) {
                    if ((GameLogic.gameState & 0x20000100) != 0) {
                        actor[21] = 0;
                    }
                    if (++actor[21] > actor[38] + (actor[27] + 1) / 256) {
                        actor[21] = 0;
                        int offX = actor[0] - actor[18];
                        int offY = actor[1] - actor[19];
                        if (offX * offX + offY * offY > 531441) {
                            applyMoveEffect(actor, team, actor[18], actor[19], 71);
                            break;
                        }
                        actor[16] = actor[26];
                    }
                    break;
                }
                actor[24]--;
                break;
            // Walk actions move the actor to player[14]/[15] and take the queued action on
            // arrival. Action 117 also sets bit 0x800, so update skips grid marking for it.
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 17:
            case 20:
            case 117:
                if (actionCode == 117) {
                    actor[10] |= 0x800;
                }
                if (isWithinRange(2, actor)) {
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                }
                break;
            // Ball carrier. Besides keeping ballCarrier set, it refreshes the two sets of picks,
            // lets the AI or the controlled side decide, and on a ball touch hands over to
            // updatePlayerAction.
            case 9:
                {
                    ballCarrier = actor;
                    if (actor == activePlayer) {
                        actor = activePlayer;
                    }
                    // Power rises by 32 a frame and tops out at 382, the last rise starting from
                    // 350.
                    if (actor[6] <= 350) {
                        actor[6] += 32;
                    }
                    if ((actor[10] & 0x200) != 0) {
                        actor[10] &= ~0x200;
                    }
                    int shotTaken = 0;
                    actor[46]++;
                    // Even frames refresh the current team's selectedPlayer and targetPlayer,
                    // except in mode 5. Odd frames refresh the other team's nearestPlayer and
                    // shotTarget.
                    if (GameLogic.gameMode != 5 && (GameLogic.frameCounter & 1) == 0) {
                        selectNearestEntity(actor, false);
                    }
                    if ((GameLogic.frameCounter & 1) == 1) {
                        selectNearestEntity(actor, true);
                    }
                    if ((actor[10] & 0x100) != 0) {
                        if (actor[51] != 49) {
                            setAnimation(actor, 49);
                        }
                    } else if ((actor[10] & 0x80) != 0 && actor[51] != 50) {
                        setAnimation(actor, 50);
                    }
                    // A side without teamFlags bit 0x2 decides through updateTarget. On the other
                    // side the carrier becomes activeActor.
                    if ((teamFlags[team][0] & 2) == 0) {
                        if (GameLogic.gameMode != 5) {
                            updateTarget(actor);
                        }
                    } else {
                        activeActor = actor;
                    }
                    // On a ball touch (bit 0x400), a pending dribble restarts action 85 and costs
                    // 16 from barWidths. Otherwise the controlled carrier pays 10.
                    if ((actor[10] & 0x400) != 0) {
                        if (GameLogic.dribbleFlag && activeActor == actor) {
                            applyMoveEffect(actor, teamId, 0, 0, 85);
                            GameRenderer.barWidths[actor[45]] -= 16;
                            break;
                        }
                        if (actor == activeActor) {
                            GameRenderer.barWidths[actor[45]] -= 10;
                        }
                        // power starts as player[6]. It is cut to 220/256 (256 becomes 220) when
                        // the ball's heading differs from the target heading by at least
                        // player[33]. The carrier then takes the ball's heading unless sliding,
                        // and player[6] is halved.
                        int power = actor[6];
                        int ballHeading;
                        if ((ballHeading = objectState[15] & 0xff) != (actor[16] & 0xff)) {
                            int turn = ballHeading - actor[16];
                            int turnLimit = actor[33];
                            // This folds the heading difference toward 0..128. For example, ball
                            // 200 and actor 20 give 180, which becomes 256 - 180 = 76, and so do
                            // ball 20 and actor 200.
                            if (turn < 0) {
                                turn = -turn;
                            }
                            if (turn > 128) {
                                turn = 256 - turn;
                            }
                            if (turn < turnLimit) {
                                if (objectState[5] == 0) {
                                    objectState[5] = 0;
                                }
                            } else {
                                power = power * 220 >> 8;
                            }
                            if (!GameLogic.slidingFlag) {
                                actor[16] = objectState[15];
                                actor[17] = objectState[15];
                            }
                            actor[6] >>= 1;
                        }
                        // updatePlayerAction receives the ball heading as maxRun and the adjusted
                        // power as maxPass. An odd result (1 or 3) counts as a kick having
                        // started.
                        int result = updatePlayerAction(actor, teamId, team, false, ballHeading, power);
                        shotTaken = (result & 1) != 0 ? 1 : 0;
                        handled = true;
                    }
                    // Without a kick, the carrier chases the ball. Flag 84 (0x40 | 0x10 | 0x4)
                    // aims at the ball, turns at once and never reports arrival.
                    if (shotTaken == 0) {
                        isWithinRange(84, actor);
                    }
                    // When the ball's holder is someone else, the carrier goes idle.
                    int holder = objectState[14];
                    if (actor != actorSlots[holder & 1][holder >> 1]) {
                        applyMoveEffect(actor, team, 0, 0, 0);
                    }
                    // On a controlled side, a carrier that has left actions 9 and 37 makes
                    // GameLogic pick a new player.
                    if ((teamFlags[team][0] & 2) == 2 && actor[22] != 9 && actor[22] != 37) {
                        GameLogic.forcedSelection = true;
                    }
                    break;
                }
            // Receiving: the actor waits for a ball that setPassTarget has set moving (bit 0x20).
            // handled stays false here, so on a touch update gives this receiver the ball through
            // applyAction, unless it is slot 0.
            case 10:
                if ((teamFlags[team][0] & 2) == 2) {
                    activeActor = actor;
                }
                if ((actor[10] & 0x400) == 0) {
                    if ((GameLogic.frameCounter & 1) == 0) {
                        selectNearestEntity(actor, false);
                    } else {
                        selectNearestEntity(actor, true);
                    }
                    // With the ball in flight: after the timer, a lob (ball bit 0x400) sends a
                    // controlled outfield receiver chasing in action 13. Before the timer runs
                    // out, the receiver stands still.
                    if ((objectState[10] & 0x20) != 0) {
                        if (actor[24] <= 0 && (objectState[10] & 0x400) != 0) {
                            if ((teamFlags[team][0] & 2) == 2 && actorType != 0) {
                                applyMoveEffect(actor, team, 0, 0, 13);
                                activeActor = actor;
                            }
                            break;
                        }
                        actor[24]--;
                        clearVelocity(actor);
                        actor[10] |= 1;
                        // A first-time kick fires when the kick carried 0x20 (ball bit 0x2000),
                        // one of 0x200, 0x400 or 0x800 was given, the ball is within 5, and it is
                        // bouncing or held in hold mode 5. 0x200 picks 77, 0x800 picks 96, and
                        // anything else picks 65.
                        if ((objectState[10] & 0x2000) != 0 && (pendingFlags & 0xe00) != 0 && actor[27] <= 5
                                && (GameLogic.ballBouncing || holdMode == 5 && holdCount > 0 && actor == carriedEntity)) {
                            GameLogic.kickCount++;
                            int nextAction = 65;
                            if ((pendingFlags & 0x200) != 0) {
                                nextAction = 77;
                            } else if ((pendingFlags & 0x800) != 0) {
                                nextAction = 96;
                            }
                            applyMoveEffect(actor, team, 0, 0, nextAction);
                            GameLogic.ballBouncing = false;
                            carriedEntity = null;
                            break;
                        }
                        // Within 5 of a high ball (384 or more), the controlled side checks for a
                        // near opponent. One within 64 is sent into action 66, and the flight's
                        // end is moved to him. A low ball gives animation 18 for player[40] of 0,
                        // and 2 otherwise.
                        if (actor[27] < 5) {
                            if (objectState[2] >= 384) {
                                if ((teamFlags[team][0] & 2) == 2 && (objectState[10] & 0x2000) != 0) {
                                    int[] opponent = GameLogic.findNearestPlayer(actor, team ^ 1, 0);
                                    if (MathUtil.sqrt(GameLogic.nearestDistance) <= 64) {
                                        flightPaths[0][9] = opponent[0] >> 2;
                                        flightPaths[0][10] = opponent[1] >> 2;
                                        applyMoveEffect(opponent, team ^ 1, 0, 0, 66);
                                    }
                                    break;
                                }
                                setAnimation(actor, 1);
                                break;
                            }
                            if (actor[40] == 0) {
                                setAnimation(actor, 18);
                                break;
                            }
                            setAnimation(actor, 2);
                        }
                        break;
                    }
                    // Once the ball is no longer in flight, the receiver goes idle and both
                    // GameLogic targets are cleared.
                    applyMoveEffect(actor, team, 0, 0, 0);
                    GameLogic.shotTarget = null;
                    GameLogic.passTarget = null;
                    break;
                }
                // On a touch, the targets are cleared and a receiver with player[40] of 0 knocks
                // the ball away at random.
                GameLogic.shotTarget = null;
                GameLogic.passTarget = null;
                if (actor[40] == 0) {
                    randomKick(actor);
                }
                break;
            // Set-piece taker walking to the spot with flag 42: speed from distance, instant turn,
            // target player[14]/[15]. On arrival in states 0x1000010 the taker faces heading 64
            // from the lower-x half or 192 from the other, then takes the queued action.
            case 11:
                GameLogic.setPieceTaker = actor;
                handled = true;
                if (isWithinRange(42, actor)) {
                    if ((GameLogic.gameState & 0x1000010) != 0) {
                        if (actor[0] < 8471) {
                            actor[17] = 64;
                            actor[16] = 64;
                        } else {
                            actor[17] = 192;
                            actor[16] = 192;
                        }
                    }
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                }
                if (GameLogic.outOfPlay) {
                    ResourceLoader2.shapeAroundBall();
                    GameLogic.outOfPlay = false;
                }
                break;
            // Set-piece taker with the ball. Each game-state group below places the ball and waits
            // for a shoot or pass request, then starts the kick action and the next state.
            case 12:
                GameLogic.setPieceTaker = actor;
                handled = true;
                if (GameLogic.outOfPlay) {
                    ResourceLoader2.shapeAroundBall();
                    GameLogic.outOfPlay = false;
                }
                if ((GameLogic.gameState & 0x30) != 0) {
                    if ((teamFlags[GameLogic.currentTeam][0] & 2) == 0) {
                        if (actor[0] < 8471) {
                            actor[17] = 64;
                            actor[16] = 64;
                        } else {
                            actor[17] = 192;
                            actor[16] = 192;
                        }
                    }
                    actor[50] = 0;
                    // The ball sits 358 behind the heading (note the minus sign), at height 486
                    // with no vertical speed. The hold bits keep it there until the kick.
                    objectState[0] = actor[0] + -1 * (MathUtil.sinTable[actor[17]] * 358 >> 16);
                    objectState[1] = actor[1] + -1 * (MathUtil.sinTable[actor[17] + 64 & 0xff] * 358 >> 16);
                    objectState[2] = 486;
                    objectState[15] = actor[17];
                    objectState[5] = 0;
                    setAnimation(actor, 35);
                    actor[10] |= 0x2000;
                    objectState[10] |= 0x20000;
                    selectNearestEntity(actor, true);
                    if (!GameLogic.shootRequested && !GameLogic.passRequested) {
                        break;
                    }
                    applyMoveEffect(actor, team, objectState[0], objectState[1], 23);
                    GameLogic.setState(16, -1, -1, -1);
                    break;
                }
                if ((GameLogic.gameState & 0x4000100) != 0) {
                    setAnimation(actor, 47);
                    actor[17] = actor[26];
                    if (!GameLogic.shootRequested && !GameLogic.passRequested) {
                        break;
                    }
                    applyMoveEffect(actor, team, objectState[0], objectState[1], 15);
                    GameLogic.setState(256, -1, -1, -1);
                    break;
                }
                // Holding in state 1 with substate 0x20, or in state 0x20000000: the ball sits in
                // front at half of player[11] plus the ball's entry 11, at height 358. When teamId
                // equals getActiveTeam, 50 frames counted in player[21] force a shoot request if
                // nearestPlayer exists, or a pass request if passTarget does.
                if (GameLogic.gameState == 1 && (GameLogic.substate & 0x20) != 0 || GameLogic.gameState == 536870912) {
                    if (actor[51] != 11) {
                        actor[10] |= 0x2000;
                        objectState[10] |= 0x20000;
                        setAnimation(actor, 11);
                    }
                    actor[50] = 1;
                    actor[17] = actor[53];
                    objectState[5] = 0;
                    objectState[0] = actor[0] + (MathUtil.sinTable[actor[17]] * (actor[11] + objectState[11]) >> 16) / 2;
                    objectState[1] = actor[1] + (MathUtil.sinTable[actor[17] + 64 & 0xff] * (actor[11] + objectState[11]) >> 16) / 2;
                    objectState[2] = 358;
                    if (teamId == GameLogic.getActiveTeam() && actor[21]++ >= 50) {
                        if (GameLogic.nearestPlayer != null) {
                            GameLogic.shootRequested = true;
                        } else if (GameLogic.passTarget != null) {
                            GameLogic.passRequested = true;
                        }
                    }
                    if (!GameLogic.shootRequested && !GameLogic.passRequested) {
                        break;
                    }
                    applyMoveEffect(actor, team, objectState[0], objectState[1], 30);
                    GameLogic.setState(256, -1, -1, -1);
                    break;
                }
                if ((GameLogic.gameState & 0x40) != 0) {
                    actor[17] = actor[26];
                    if (!GameLogic.shootRequested && !GameLogic.passRequested) {
                        break;
                    }
                    applyMoveEffect(actor, team, objectState[0], objectState[1], 18);
                    GameLogic.setState(64, 524288, -1, -1);
                    break;
                }
                if ((GameLogic.gameState & 0x3000) != 0) {
                    actor[17] = actor[26];
                    if (!GameLogic.shootRequested && !GameLogic.passRequested && !GameLogic.passPending) {
                        break;
                    }
                    if (GameLogic.nextState != 2048) {
                        applyMoveEffect(actor, team, objectState[0], objectState[1], 22);
                    }
                    GameLogic.setState(GameLogic.nextState, -1, -1, -1);
                    break;
                }
                if (GameLogic.gameState == 2048) {
                    if (GameLogic.passPending) {
                        applyMoveEffect(actor, team, objectState[0], objectState[1], 22);
                        GameLogic.setState(4096, -1, -1, -1);
                    }
                    break;
                }
                // A side without bit 0x2 first waits out player[24]. Then a pending pass plays
                // sound 15 and starts action 63.
                if ((GameLogic.gameState & 0x400) != 0) {
                    if ((teamFlags[team][0] & 2) != 2 && actor[24]-- > 0) {
                        break;
                    }
                    actor[17] = actor[26];
                    if (GameLogic.passPending) {
                        GameLogic.playEventSound(15);
                        applyMoveEffect(actor, team, objectState[0], objectState[1], 63);
                        GameLogic.setState(1024, 65536, -1, -1);
                    }
                    break;
                }
                if (GameLogic.gameState == 4194304) {
                    actor[17] = actor[26];
                    if (GameLogic.passPending) {
                        applyMoveEffect(actor, team, objectState[0], objectState[1], actor[23]);
                        GameLogic.setState(GameLogic.nextState, -1, -1, -1);
                    }
                    break;
                }
                actor[17] = actor[26];
                break;
            // Closing down for a controlled side. Outside mode 3 and mode 1 period 4, only the
            // active actor of a bit-0x2 side in state 2 runs the main block. Other actors of that
            // side go idle, and outside state 2 the active one keeps waiting. On other sides only
            // the active actor is released, with activeActor cleared.
            case 13:
                {
                    int faceBall = 0;
                    GameRenderer.barWidths[actor[45]] -= 4;
                    if (GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4)) {
                        if (actor == activeActor && (teamFlags[team][0] & 2) == 2 && GameLogic.gameState == 2) {
                            int headingGap = MathUtil.angleDistance(actor[26], actor[17]);
                            if (GameLogic.dribbleFlag) {
                                faceBall = 1;
                                applyMoveEffect(actor, team, 0, 0, 85);
                            }
                            if ((actor[10] & 0x100) != 0) {
                                if (actor[51] != 49) {
                                    setAnimation(actor, 49);
                                }
                            } else if ((actor[10] & 0x80) != 0 && actor[51] != 50) {
                                setAnimation(actor, 50);
                            }
                            // faceBall turns the target heading toward the ball ten frames ahead
                            // in three cases. The actor is more than 10 away, or it is within 6 of
                            // a free ball and aligned within 16, or it is within 10 and aligned.
                            if (actor[27] > getDefaultRange()) {
                                faceBall = 1;
                            }
                            // Flag 320 (0x100 | 0x40) has no target point, so it never arrives and
                            // runs along the current target heading at player[39]. The faceBall
                            // heading set just after takes effect next frame.
                            isWithinRange(320, actor);
                            if ((objectState[10] & 0x80) == 0 && actor[27] < 6 && headingGap < 16) {
                                faceBall = 1;
                            }
                            if (headingGap < 16 && actor[27] < 10) {
                                faceBall = 1;
                            }
                            if (faceBall != 0) {
                                actor[16] = MathUtil.atan2(objectState[0] + objectState[3] * 10 - actor[0], objectState[1] + objectState[4] * 10 - actor[1]);
                            }
                            int holder = objectState[14];
                            // Bit 0x200 shadows the holder. The actor copies the holder's
                            // velocity, targets a point two frames ahead of him, takes his ball
                            // heading, and moves with flag 68 (toward the ball, gradual turn). It
                            // also drives the PowerMeter duel, and meter mode 2 ends it with the
                            // holder taking 108, 98 or 85 at random.
                            if ((actor[10] & 0x200) != 0) {
                                actor[3] = actorSlots[holder & 1][holder >> 1][3];
                                actor[4] = actorSlots[holder & 1][holder >> 1][4];
                                actor[18] = actor[14] = actorSlots[holder & 1][holder >> 1][0] + (actorSlots[holder & 1][holder >> 1][3] << 1);
                                actor[19] = actor[15] = actorSlots[holder & 1][holder >> 1][1] + (actorSlots[holder & 1][holder >> 1][4] << 1);
                                actor[16] = actorSlots[holder & 1][holder >> 1][26];
                                isWithinRange(68, actor);
                                if (PowerMeter.mode == 0 && activeActor != null) {
                                    PowerMeter.startMeter(1, GameLogic.matchLength(0, actorSlots[holder & 1][holder >> 1][32]), 0, activeActor[36]);
                                    GameLogic.shootMicroGame();
                                }
                                // While the meter runs and the ball is more than 6 away, power
                                // rises by 32 up to at most 332. Otherwise power is capped at 255.
                                if (PowerMeter.mode == 1 && actor[27] > 6) {
                                    PowerMeter.setDuration(GameLogic.matchLength(0, actorSlots[holder & 1][holder >> 1][32]));
                                    if (actor[6] <= 300) {
                                        actor[6] += 32;
                                    }
                                } else {
                                    actor[6] = MathUtil.min(actor[6], 255);
                                }
                                if (PowerMeter.mode == 2) {
                                    actor[6] = 180;
                                    int pick = MathUtil.random() % 3;
                                    objectState[15] = actorSlots[holder & 1][holder >> 1][16] = actorSlots[holder & 1][holder >> 1][53];
                                    if (pick == 0) {
                                        applyMoveEffect(actorSlots[holder & 1][holder >> 1], holder & 1, 0, 0, 108);
                                    } else if (pick == 1) {
                                        applyMoveEffect(actorSlots[holder & 1][holder >> 1], holder & 1, 0, 0, 98);
                                    } else {
                                        applyMoveEffect(actorSlots[holder & 1][holder >> 1], holder & 1, 0, 0, 85);
                                    }
                                    PowerMeter.mode = 0;
                                    actor[10] &= ~0x200;
                                }
                            }
                            // A tackle attempt (bit 0x4000000) on an opposing holder while the
                            // meter is not running. From behind his heading (gap 81..175) with a
                            // 5-in-64 roll it is a foul of type 2, and otherwise type 1. Either
                            // way the actor goes into action 59.
                            if ((actor[10] & 0x4000000) != 0 && (holder & 1) != team && PowerMeter.mode != 1) {
                                GameLogic.setPieceTimer = 10;
                                int angle = MathUtil.atan2(actor[0] - actorSlots[holder & 1][holder >> 1][0], actor[1] - actorSlots[holder & 1][holder >> 1][1]);
                                int gap;
                                if ((gap = MathUtil.angleDistance(actorSlots[holder & 1][holder >> 1][17], angle)) > 80 && gap < 176 && (MathUtil.random() & 0x3f) < 5) {
                                    GameLogic.setPieceType = 2;
                                    if ((teamFlags[team][0] & 2) == 2) {
                                        actionCounts[actor[45]][7]++;
                                    }
                                    GameLogic.refX = actor[0];
                                    GameLogic.refY = actor[1];
                                    GameLogic.setPieceSide = team ^ 1;
                                    GameLogic.foulOffender = actor;
                                    GameLogic.playEventSound(14);
                                } else {
                                    GameLogic.setPieceType = 1;
                                }
                                applyMoveEffect(actor, team, 0, 0, 59);
                            }
                            break;
                        }
                        if (actor != activeActor && (teamFlags[team][0] & 2) == 2) {
                            applyMoveEffect(actor, team, 0, 0, 0);
                        }
                        if ((teamFlags[team][0] & 2) == 2 || actor != activeActor) {
                            break;
                        }
                        activeActor = null;
                        applyMoveEffect(actor, team, 0, 0, 0);
                        break;
                    }
                    applyMoveEffect(actor, team, 0, 0, 0);
                    return true;
                }
            // Counts down, then takes the queued action.
            case 14:
                if (--actor[24] <= 0) {
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                }
                break;
            // On a touch with flag 12 (toward the ball, instant turn), the actor becomes the
            // holder. A shoot request goes to nearestPlayer with flags 1 and a pass request to
            // shotTarget with flags 4, each with next state 2. With neither request, the ball is
            // knocked away at random and play resumes in state 2.
            case 15:
                {
                    handled = true;
                    isWithinRange(12, actor);
                    if ((actor[10] & 0x400) != 0) {
                        objectState[14] = actor[13] << 1 | teamId;
                        if (GameLogic.shootRequested) {
                            if (GameLogic.nearestPlayer != null) {
                                startSequence(actor, GameLogic.nearestPlayer, 1, 2);
                            }
                            GameLogic.shootRequested = false;
                        } else if (GameLogic.passRequested) {
                            if (GameLogic.shotTarget != null) {
                                startSequence(actor, GameLogic.shotTarget, 4, 2);
                            }
                            GameLogic.passRequested = false;
                        } else {
                            randomKick(actor);
                            applyMoveEffect(actor, team, 0, 0, 26);
                            GameLogic.setState(2, -1, -1, -1);
                        }
                        GameLogic.nearestPlayer = null;
                    }
                    break;
                }
            // Waits until play leaves states 0x24000000 and the ball is in flight (0x20), then
            // idles.
            case 16:
                if ((GameLogic.gameState & 0x24000000) == 0 && (objectState[10] & 0x20) != 0) {
                    applyMoveEffect(actor, team, 0, 0, 0);
                }
                break;
            // Runs at the ball with flag 76 and keeps stateTimer at 10. On a touch the actor
            // becomes the holder and picks the kick described below.
            case 18:
                {
                    GameLogic.stateTimer = 10;
                    handled = true;
                    isWithinRange(76, actor);
                    if ((actor[10] & 0x400) != 0) {
                        objectState[14] = actor[13] << 1 | teamId;
                        GameLogic.selectedPlayer = GameLogic.findNearestPlayer(GameLogic.aimPoint, GameLogic.currentTeam, 0);
                        // chance is 1 when a 0..99 roll beats 2 * player[35], so player[35] of 40
                        // needs 81 or more. The target is selectedPlayer when nearestDistance is
                        // under 512, and otherwise the aim point with flag 8 or 32.
                        int chance = MathUtil.abs(MathUtil.random() % 100) > actor[35] << 1 ? 1 : 0;
                        int close = 0;
                        int[] target;
                        int mode;
                        if (GameLogic.nearestDistance < 512) {
                            target = GameLogic.selectedPlayer;
                            mode = 32;
                        } else if (GameLogic.selectedPlayer != actor && GameLogic.nearestDistance < 35878920) {
                            mode = 8;
                            target = GameLogic.aimPoint;
                        } else {
                            mode = 32;
                            target = GameLogic.aimPoint;
                        }
                        int offX = actor[0] - target[0];
                        int offY = actor[1] - target[1];
                        // A target within about 5647 (31892373 is just above 5647 squared) gets
                        // flags 1. Otherwise chance is dropped when the opposing slot 0 is also
                        // that far from the target. The kick then uses getRunSpeed's area flag, or
                        // chooseTarget's point when chance stays 1.
                        if (offX * offX + offY * offY < 31892373) {
                            close = 1;
                        } else {
                            int keeperX = actorSlots[team ^ 1][0][0] - target[0];
                            int keeperY = actorSlots[team ^ 1][0][1] - target[1];
                            if (keeperX * keeperX + keeperY * keeperY > 31892373) {
                                chance = 0;
                            }
                        }
                        int sequence;
                        if (close != 0) {
                            sequence = 1;
                        } else if (chance == 0) {
                            sequence = mode | getRunSpeed(target);
                        } else {
                            sequence = chooseTarget(team ^ 1, false);
                            target = GameLogic.aimPoint;
                        }
                        startSequence(actor, target, sequence, -1);
                    }
                    break;
                }
            // Outside play, walks to player[14]/[15] and then stands facing the ball. Once play is
            // in state 2 it idles.
            case 21:
                if (GameLogic.gameState == 2) {
                    applyMoveEffect(actor, team, 0, 0, 0);
                    break;
                }
                if (isWithinRange(2, actor)) {
                    actor[17] = actor[26];
                    clearVelocity(actor);
                }
                break;
            // Restart taker. On a touch, a pending pass becomes a shot motion (action 38). A
            // switch request passes to the team-mate named by the taker's player[25]. A shoot or
            // pass request goes to whoever stands nearest the aim point, or to the point itself.
            // Play then resumes in state 2.
            case 22:
                {
                    handled = true;
                    isWithinRange(2, actor);
                    if ((actor[10] & 0x400) != 0) {
                        objectState[14] = actor[13] << 1 | teamId;
                        if (GameLogic.passPending) {
                            startMovement(actor);
                            GameLogic.passPending = false;
                            GameLogic.paused = true;
                        } else if (GameLogic.switchRequested) {
                            // setPieceTaker[25] >> 1 is the slot index of the switch target
                            // within the current team.
                            GameLogic.selectedPlayer = actorSlots[GameLogic.currentTeam][GameLogic.setPieceTaker[25] >> 1];
                            startSequence(actor, GameLogic.selectedPlayer, 2, 2);
                            GameLogic.switchRequested = false;
                        } else if (GameLogic.shootRequested || GameLogic.passRequested) {
                            GameLogic.selectedPlayer = GameLogic.findNearestPlayer(GameLogic.aimPoint, GameLogic.currentTeam, 0);
                            if (GameLogic.nearestDistance < 512) {
                                startSequence(actor, GameLogic.selectedPlayer, GameLogic.nearestDistance > 1536 ? 4 : 1, 2);
                            } else if (GameLogic.selectedPlayer != actor && GameLogic.nearestDistance < -1140572160) {
                                startSequence(actor, GameLogic.aimPoint, 12, -1);
                            } else {
                                startMovement(actor);
                                GameLogic.passPending = false;
                                GameLogic.paused = true;
                                GameLogic.shootRequested = false;
                                GameLogic.passRequested = false;
                            }
                        }
                        GameLogic.setState(2, -1, -1, -1);
                    }
                    break;
                }
            // The timer falls each frame and the actor faces toward x 8471. Before the release
            // frame, the ball is held at the actor at height 486. At that frame it is played with
            // flags 4 to the team-mate packed in player[25], who starts receiving in action 10. At
            // 0 the queued action follows.
            case 23:
                actor[24]--;
                if (actor[0] < 8471) {
                    actor[17] = 64;
                    actor[16] = 64;
                } else {
                    actor[17] = 192;
                    actor[16] = 192;
                }
                if (actor[24] == Platform.animLengths[actor[51]][3]) {
                    actor[10] &= ~0x2000;
                    objectState[10] &= ~0x20000;
                    int[] shooter = actorSlots[actor[25] & 1][actor[25] >> 1];
                    setPassTarget(objectState, shooter, 4);
                    applyMoveEffect(shooter, actor[25] & 1, 0, 0, 10);
                    GameLogic.shootRequested = false;
                    GameLogic.passRequested = false;
                }
                if (actor[24] > Platform.animLengths[actor[51]][3]) {
                    actor[10] |= 0x2000;
                    objectState[10] |= 0x20000;
                    objectState[0] = actor[0];
                    objectState[1] = actor[1];
                    objectState[2] = 486;
                    objectState[5] = 0;
                }
                if (actor[24] == 0) {
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                }
                break;
            case 24:
            case 25:
                actor[17] = actor[26];
                break;
            // Standing action for slot 0. Outside modes 3 and 1/period 4 it moves to
            // player[18]/[19] with flag 9, or with 1033 in state 1024, whose 0x400 cuts the
            // arrival radius from 256 to 128. It runs with animation 16 while far away, the ball
            // is not flagged 0x100 and play is in states 0x402; otherwise it stands with animation
            // 5.
            case 26:
                if (GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4)) {
                    int range = 9;
                    if (GameLogic.gameState == 1024) {
                        range = 1033;
                    }
                    if (!isWithinRange(range, actor) && (objectState[10] & 0x100) == 0 && (GameLogic.gameState & 0x402) != 0) {
                        setAnimation(actor, 16);
                    } else {
                        clearVelocity(actor);
                        setAnimation(actor, 5);
                    }
                } else {
                    clearVelocity(actor);
                    setAnimation(actor, 5);
                }
                actor[16] = actor[17] = actor[26];
                ResourceLoader2.moveUpForKeeper(team, actor);
                ResourceLoader2.dropBackFromKeeper(team, actor);
                if ((actor[10] & 0x400) != 0) {
                    // On a touch the ball is taken. Inside x 8471 ± 5149 and within 4213 of either
                    // end it is held (action 29); anywhere else it is knocked away at random.
                    int inGoalArea = 0;
                    int ballX = objectState[0] - 8471;
                    int ballY = objectState[1];
                    if (ballX > -5149 && ballX < 5149 && (ballY > 0 && ballY < 4213 || ballY > 27802 && ballY < 32015)) {
                        inGoalArea = 1;
                    }
                    applyAction(actor, teamFlags[team], team);
                    if (inGoalArea != 0) {
                        ballCarrier = actor;
                        applyMoveEffect(actor, team, 0, 0, 29);
                        // As his other catches: a shoot-out's kick ends there (applyAction has
                        // recorded it), and the next kick follows, not the walk to his area's edge.
                        if (GameLogic.gameMode != 3 && GameLogic.gameMode != 4 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4)) {
                            GameLogic.setState(1, 32, -1, -1);
                        }
                        break;
                    }
                    randomKick(actor);
                }
                break;
            // Positioning for slot 0. Against an opposing attack in play with the ball in either
            // end zone, it goes to 28 once the ball is within 3; otherwise it returns to 26.
            // stepPosition then places player[18]/[19] on the line from its goal to the ball.
            case 27:
                {
                    int inGoalArea = 0;
                    int ballX = objectState[0] - 8471;
                    int ballY = objectState[1];
                    if (ballX > -5149 && ballX < 5149 && (ballY > 0 && ballY < 4213 || ballY > 27802 && ballY < 32015)) {
                        inGoalArea = 1;
                    }
                    if (GameLogic.currentTeam != team && (GameLogic.gameState & 2) != 0 && inGoalArea != 0) {
                        if (actor[27] < 3) {
                            applyMoveEffect(actor, team, 0, 0, 28);
                        }
                    } else {
                        applyMoveEffect(actor, team, 0, 0, 26);
                    }
                    stepPosition(team, actor, objectState);
                    // Once player[48] reaches 0 it is held at 1, so player[47] halves on every
                    // later frame: 8, 4, 2, 1, 0.
                    if (actor[48] > 0 && --actor[48] == 0) {
                        actor[47] >>= 1;
                        actor[48] = 1;
                    }
                    if (isWithinRange(9, actor)) {
                        clearVelocity(actor);
                    }
                    actor[16] = actor[17] = actor[26];
                    break;
                }
            // Stands still. When the timer ends it holds the ball (29) if it owns it, and goes
            // back to 26 otherwise. A ball within 2 in play is taken and stopped, and outside
            // modes 3, 4 and 1/period 4 play stops in state 1/32.
            case 28:
                clearVelocity(actor);
                if (--actor[24] <= 0) {
                    int holder = objectState[14];
                    if ((objectState[10] & 0x80) != 0 && (holder & 1) == team && holder >> 1 == actor[13]) {
                        applyMoveEffect(actor, team, 0, 0, 29);
                    } else {
                        applyMoveEffect(actor, team, 0, 0, 26);
                    }
                }
                if (actor[27] <= 2 && GameLogic.gameState == 2) {
                    applyAction(actor, teamFlags[team], team);
                    clearVelocity(objectState);
                    if (GameLogic.gameMode != 3 && GameLogic.gameMode != 4 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4)) {
                        GameLogic.setState(1, 32, 536870912, -1);
                    }
                }
                handled = true;
                break;
            // Slot 0 holding the ball: animation 11 and the hold bits keep the ball placed in
            // front of it each frame.
            case 29:
                {
                    GameLogic.setPieceTaker = actor;
                    if (actor[51] != 11) {
                        setAnimation(actor, 11);
                    }
                    actor[10] |= 0x2000;
                    objectState[10] |= 0x20000;
                    objectState[5] = 0;
                    // Snap the heading to one of eight directions
                    int snapped = (actor[17] + 16 & 0xe0) >> 5 << 5;
                    // The ball is placed player[11] along the snapped direction. Heading 20 snaps
                    // to (36 & 0xe0) = 32 and heading 15 to 0.
                    objectState[0] = actor[0] + (MathUtil.sinTable[snapped] * actor[11] >> 16);
                    objectState[1] = actor[1] + (MathUtil.sinTable[snapped + 64 & 0xff] * actor[11] >> 16);
                    objectState[2] = 358;
                    objectState[5] = 0;
                    // After the timer, in state 1/32 or 0x20000000 and once at player[14]/[15],
                    // the game moves to state 0x20000000 with third argument 2.
                    if (--actor[24] <= 0 && (GameLogic.gameState == 1 && GameLogic.substate == 32 || GameLogic.gameState == 536870912) && isWithinRange(10, actor)) {
                        GameLogic.setState(536870912, -1, 2, -1);
                    }
                    if (GameLogic.outOfPlay) {
                        ResourceLoader2.shapeAroundBall();
                        GameLogic.outOfPlay = false;
                    }
                    break;
                }
            // Thrower turning toward the requested receiver each frame. With no receiver, dx and
            // dy stay 0 for the atan2 call.
            case 30:
                if (GameLogic.shootRequested) {
                    if (GameLogic.nearestPlayer != null) {
                        dx = GameLogic.nearestPlayer[0] - actor[0];
                        dy = GameLogic.nearestPlayer[1] - actor[1];
                    }
                } else if (GameLogic.passRequested && GameLogic.shotTarget != null) {
                    dx = GameLogic.shotTarget[0] - actor[0];
                    dy = GameLogic.shotTarget[1] - actor[1];
                }
                actor[17] = MathUtil.atan2(dx, dy) & 0xff;
                actor[24]--;
                // At the release frame the ball leaves. A shoot request lets nearestPlayer receive
                // with flags 1, and a pass request lets shotTarget receive with flags 4. Play
                // resumes in state 2 and the thrower takes its queued action.
                if (actor[24] == Platform.animLengths[actor[51]][3]) {
                    objectState[14] = actor[13] << 1 | teamId;
                    actor[10] &= ~0x2000;
                    objectState[10] &= ~0x20000;
                    if (GameLogic.shootRequested) {
                        if (GameLogic.nearestPlayer != null) {
                            applyMoveEffect(GameLogic.nearestPlayer, team, 0, 0, 10);
                            setPassTarget(objectState, GameLogic.nearestPlayer, 1);
                        }
                        GameLogic.shootRequested = false;
                    } else if (GameLogic.passRequested) {
                        if (GameLogic.shotTarget != null) {
                            setPassTarget(objectState, GameLogic.shotTarget, 4);
                            applyMoveEffect(GameLogic.shotTarget, -1, 0, 0, 10);
                        }
                        GameLogic.passRequested = false;
                    }
                    GameLogic.setState(2, -1, -1, -1);
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                    GameLogic.shootRequested = false;
                    GameLogic.passRequested = false;
                    GameLogic.nearestPlayer = null;
                    break;
                }
                if (actor[24] > Platform.animLengths[actor[51]][3]) {
                    actor[10] |= 0x2000;
                    objectState[10] |= 0x20000;
                }
                break;
            // Slot 0 waiting to dive. framesLeft is the number of frames the queued action's
            // animation needs from its release frame to its end, less one, with 5 as the default.
            case 31:
                {
                    int framesLeft = 5;
                    if (actor[23] != 0 && actor[23] != 26) {
                        int effectRow = actor[23] * 4;
                        int animation;
                        if ((animation = effectTable[effectRow + 0]) > 0 && Platform.animLengths[animation][3] > 0) {
                            framesLeft = Platform.animLengths[animation][4] - Platform.animLengths[animation][3];
                            framesLeft--;
                        }
                    }
                    // flightFrames is the ball's path frames left: progress 100 with step 5 gives
                    // (256 - 100) / 6 = 26. A ball off its path (bit 0x40 clear) sends the actor
                    // back to 26. For move rows with 0x10000 the dive starts one frame later.
                    int flightFrames = (256 - objectState[3]) / (objectState[4] + 1);
                    if ((objectState[10] & 0x40) == 0) {
                        applyMoveEffect(actor, team, 0, 0, 26);
                        break;
                    }
                    int extraFrame = 0;
                    if (actor[23] >= 39 && actor[23] <= 58) {
                        int moveRow = (actor[23] - 39) * 5;
                        if ((moveInfo[moveRow + 4] & 0x10000) != 0) {
                            extraFrame = 1;
                        }
                    }
                    if (flightFrames + extraFrame <= framesLeft) {
                        applyMoveEffect(actor, team, 0, 0, actor[23]);
                    }
                    break;
                }
            // Turning move from action 32. The ball is guided (bit 0x200) and held while the timer
            // is above the release frame plus one. At that frame it is pushed backwards along the
            // stored heading player[48] at half the unit speed, one step from the actor. At 0 the
            // actor turns round and carries on as action 9.
            case 32:
                handled = true;
                objectState[10] |= 0x200;
                actor[10] |= 0x2800;
                actor[17] = actor[48];
                if (actor[24] == Platform.animLengths[actor[51]][3] + 1) {
                    objectState[3] = MathUtil.sinTable[actor[48] + 128 & 0xff] >> 9;
                    objectState[4] = MathUtil.sinTable[actor[48] + 128 + 64 & 0xff] >> 9;
                    objectState[0] = actor[0] + objectState[3];
                    objectState[1] = actor[1] + objectState[4];
                    objectState[10] &= ~0x20000;
                    actor[10] &= ~0x2000;
                } else if (actor[24] >= Platform.animLengths[actor[51]][3] + 1) {
                    objectState[10] |= 0x20000;
                    actor[10] |= 0x2000;
                }
                if (--actor[24] <= 0) {
                    actor[17] = actor[16] = actor[48] + 128 & 0xff;
                    applyMoveEffect(actor, team, 0, 0, 9);
                }
                break;
            // Runs at the ball with flag 12 until the ball is held or play is no longer in state
            // 2, then takes the queued action; in mode 5 it never leaves this way.
            case 34:
                {
                    isWithinRange(12, actor);
                    if ((objectState[10] & 0x80) == 0 && GameLogic.gameState == 2 || GameLogic.gameMode == 5) {
                        break;
                    }
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                    break;
                }
            // Actors other than the selected and target players walk home with action 1. Those two
            // keep a gap to the ball: farther than 13 they run toward it, nearer than 9 they back
            // off, and at player[14]/[15] they stand.
            case 36:
                if (actor != GameLogic.selectedPlayer && actor != GameLogic.targetPlayer) {
                    applyMoveEffect(actor, team, actor[18], actor[19], 1);
                }
                if (actor == GameLogic.selectedPlayer || actor == GameLogic.targetPlayer) {
                    int pace = actor[27];
                    int heading = actor[26];
                    if (pace > 13) {
                        setRunTarget(actor, actor[0] + MathUtil.sinTable[heading & 0xff] * 5, actor[1] + MathUtil.sinTable[heading + 64 & 0xff] * 5);
                        setAnimation(actor, 16);
                    }
                    if (pace < 9) {
                        setRunTarget(actor, actor[0] - MathUtil.sinTable[heading & 0xff] * 5, actor[1] - MathUtil.sinTable[heading + 64 & 0xff] * 5);
                        setAnimation(actor, 27);
                    }
                    actor[48] = 20;
                }
                if (isWithinRange(10, actor)) {
                    clearVelocity(actor);
                    setAnimation(actor, 0);
                }
                break;
            // Kick in progress. At the release frame the receiver starts receiving and, on a
            // bit-0x2 side, takes over control, unless the target is the aim point or flag 0x40
            // was given. The ball leaves only if the kicker still holds it. At 0 the queued action
            // and any stored next state follow.
            case 37:
                handled = true;
                actor[24]--;
                if (actor[24] == Platform.animLengths[actor[51]][3]) {
                    if ((pendingFlags & 0x40) == 0) {
                        if (kickTarget != GameLogic.aimPoint) {
                            applyMoveEffect(kickTarget, -1, 0, 0, 10);
                        }
                        if ((teamFlags[GameLogic.currentTeam][0] & 2) == 2 && actor == activeActor && kickTarget != GameLogic.aimPoint) {
                            activeActor = kickTarget;
                        }
                    } else {
                        activeActor = null;
                    }
                    actor[49] -= 0;
                    int holder;
                    if (((holder = objectState[14]) & 1) == team && holder >> 1 == actorType) {
                        setPassTarget(objectState, kickTarget, pendingFlags);
                    }
                }
                if (actor[24] == 0) {
                    applyMoveEffect(actor, -1, 0, 0, actor[23]);
                    if ((teamFlags[GameLogic.currentTeam][0] & 2) == 2 && actor == activeActor && kickTarget != GameLogic.aimPoint) {
                        activeActor = kickTarget;
                    }
                    if (GameLogic.nextState != -1) {
                        GameLogic.setState(GameLogic.nextState, -1, -1, -1);
                    }
                }
                break;
            // Shot in progress. At the release frame, a kicker that still holds the ball picks an
            // outcome for activeSlot and aims it, and the paused flag is cleared. Without the
            // ball, the queued action becomes 14.
            case 38:
                handled = true;
                actor[24]--;
                if (actor[24] == Platform.animLengths[actor[51]][3]) {
                    if ((objectState[14] & 1) == team && objectState[14] >> 1 == actor[13]) {
                        actor[49] -= 0;
                        if (GameLogic.paused) {
                            int outcome = chooseShotOutcome(actor, team, activeSlot);
                            aimShot(actor, applyShotType(actor, team, outcome >> 2, outcome & 3));
                            GameLogic.paused = false;
                        } else {
                            int outcome = chooseShotOutcome(actor, team, activeSlot);
                            aimShot(actor, applyShotType(actor, team, outcome >> 2, outcome & 3));
                        }
                    } else {
                        actor[23] = 14;
                    }
                }
                if (actor[24] == 0) {
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                    if ((teamFlags[GameLogic.currentTeam][0] & 2) == 2) {
                        activeActor = null;
                    }
                }
                break;
            // The timer drops by two each frame, and at 0 the actor returns to 26. It stands still
            // at player[18]/[19], when the ball is flagged 0x100, or out of play. It always faces
            // the ball's position clamped to the pitch range.
            case 58:
                {
                    actor[24]--;
                    if (--actor[24] <= 0) {
                        applyMoveEffect(actor, team, 0, 0, 26);
                    }
                    ResourceLoader2.moveUpForKeeper(team, actor);
                    if (isWithinRange(9, actor) || (objectState[10] & 0x100) != 0 || GameLogic.gameState != 2) {
                        clearVelocity(actor);
                        setAnimation(actor, 55);
                    }
                    int targetX = MathUtil.max(MathUtil.min(objectState[0], 16942), 0);
                    int limitedY = MathUtil.min(objectState[1], 32015);
                    int spare = 0;
                    int targetY = MathUtil.max(limitedY, 0);
                    int heading = MathUtil.atan2(targetX - actor[0], targetY - actor[1]);
                    actor[17] = heading;
                    actor[16] = heading;
                    break;
                }
            // End of a challenge. At timer 0, within 3 of the ball and touching it (0x400 or
            // 0x4000000), an opposing holder in action 9 is dispossessed with action 14 and the
            // actor takes over with the ball. Otherwise the holder is put back into 9. A farther
            // actor goes idle.
            case 59:
                {
                    int holder = objectState[14];
                    actor[24]--;
                    if (actor[24] == 0) {
                        if (actor[27] < 3 && ((actor[10] & 0x400) != 0 || (actor[10] & 0x4000000) != 0)) {
                            if ((holder & 1) != team && actorSlots[holder & 1][holder >> 1][22] == 9) {
                                applyMoveEffect(actorSlots[holder & 1][holder >> 1], team ^ 1, 0, 0, 14);
                                applyAction(actor, teamFlags[team], team);
                                applyMoveEffect(actor, team, 0, 0, 9);
                                objectState[15] = actor[53];
                                break;
                            }
                            applyMoveEffect(actorSlots[holder & 1][holder >> 1], team ^ 1, 0, 0, 9);
                            break;
                        }
                        applyMoveEffect(actor, team, 0, 0, 0);
                    }
                    break;
                }
            // On a touch the actor becomes the holder and plays the pending pass as action 38, and
            // play resumes.
            case 63:
                {
                    handled = true;
                    isWithinRange(10, actor);
                    if ((actor[10] & 0x400) != 0) {
                        objectState[14] = actor[13] << 1 | teamId;
                        startMovement(actor);
                        GameLogic.passPending = false;
                        GameLogic.paused = true;
                        GameLogic.setState(2, -1, -1, -1);
                    }
                    break;
                }
            // First-time kick with shot kind 4. On a touch it takes the ball, shoots and goes to
            // 67. Without a touch it keeps waiting while its own team's ball carries bit 0x20 or
            // 0x2000, and gives up otherwise.
            case 65:
                handled = true;
                clearVelocity(actor);
                actor[10] |= 1;
                if ((teamFlags[team][0] & 2) == 2) {
                    activeActor = null;
                }
                if ((actor[10] & 0x400) != 0) {
                    applyAction(actor, teamFlags[team], team);
                    activeSlot = 4;
                    int outcome = chooseShotOutcome(actor, team, activeSlot);
                    aimShot(actor, applyShotType(actor, team, outcome >> 2, outcome & 3));
                    applyMoveEffect(actor, team, 0, 0, 67);
                    break;
                }
                if (GameLogic.currentTeam == team && (objectState[10] & 0x2020) != 0) {
                    break;
                }
                applyMoveEffect(actor, team, 0, 0, 0);
                break;
            // Like 65, but the ball is knocked away at random instead of aimed.
            case 66:
                handled = true;
                clearVelocity(actor);
                actor[10] |= 1;
                if ((teamFlags[team][0] & 2) == 2) {
                    activeActor = null;
                }
                if ((actor[10] & 0x400) != 0) {
                    applyAction(actor, teamFlags[team], team);
                    randomKick(actor);
                    applyMoveEffect(actor, team, 0, 0, 67);
                }
                break;
            // 67, 72 and 86 report handled and then share 78's countdown; 78 itself does not
            // report handled.
            case 67:
            case 72:
            case 86:
                handled = true;
            case 78:
                if (--actor[24] <= 0) {
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                }
                break;
            // Returns to player[14]/[15], copied into the home point. In play the timer ends it.
            case 68:
                actor[18] = actor[14];
                actor[19] = actor[15];
                if (isWithinRange(1, actor)) {
                    clearVelocity(actor);
                    setAnimation(actor, 0);
                    actor[16] = actor[26];
                } else {
                    setAnimation(actor, 16);
                }
                if (GameLogic.gameState == 2 && --actor[24] <= 0) {
                    applyMoveEffect(actor, team, 0, 0, 0);
                }
                break;
            // Runs to player[14]/[15], but outside mode 2 never beyond 512 short of the opposing
            // side's offside line. Flag 2049 uses speed player[39] * 300 >> 8 and arrives within
            // 256 of player[18]/[19]. The action ends when play leaves states 0x400002, or in
            // state 2 when the timer runs out or possession changes.
            case 69:
                actor[18] = actor[14];
                actor[19] = actor[15];
                if (GameLogic.gameMode != 2) {
                    if ((teamFlags[team][0] & 1) == 0) {
                        actor[19] = MathUtil.min(actor[19], GameLogic.offsideLines[team ^ 1] - 512);
                    } else {
                        actor[19] = MathUtil.max(actor[19], GameLogic.offsideLines[team ^ 1] + 512);
                    }
                }
                if (isWithinRange(2049, actor)) {
                    clearVelocity(actor);
                    setAnimation(actor, 0);
                } else if (actor[51] != 16 && actor[51] != 51) {
                    setAnimation(actor, 16);
                }
                if ((GameLogic.gameState & 0x400002) != 0) {
                    if (GameLogic.gameState == 2 && (--actor[24] <= 0 || GameLogic.currentTeam != team)) {
                        applyMoveEffect(actor, team, 0, 0, 0);
                    }
                    break;
                }
                applyMoveEffect(actor, team, 0, 0, 0);
                break;
            // Faces the ball. At timer 0 it carries on with the ball (9) if it still holds it, and
            // idles otherwise.
            case 70:
                handled = true;
                actor[17] = actor[26];
                if (--actor[24] == 0) {
                    int holder;
                    if (((holder = objectState[14]) & 1) == team && holder >> 1 == actor[13]) {
                        applyMoveEffect(actor, team, 0, 0, 9);
                        break;
                    }
                    applyMoveEffect(actor, team, 0, 0, 0);
                }
                break;
            // Heads for player[14]/[15]. When that point drifts more than 256 from player[18]/[19]
            // (65536 is 256 squared), it is reset to player[18]/[19].
            case 71:
                {
                    if (isWithinRange(2, actor)) {
                        applyMoveEffect(actor, team, 0, 0, actor[23]);
                        break;
                    }
                    int driftX = actor[18] - actor[14];
                    int driftY = actor[19] - actor[15];
                    if (driftX * driftX + driftY * driftY > 65536) {
                        actor[14] = actor[18];
                        actor[15] = actor[19];
                    }
                    break;
                }
            // The first arrival with player[14] at 0 moves the run target to x -5120. The next
            // arrival places the actor at (0, -32015) and starts action 84.
            case 73:
                if (isWithinRange(2, actor)) {
                    if (actor[14] == 0) {
                        actor[14] = -5120;
                        break;
                    }
                    actor[0] = 0;
                    actor[1] = -32015;
                    applyMoveEffect(actor, team, 0, 0, 84);
                }
                break;
            // As in 73, the first arrival sends the run target to x -5120. The next arrival clears
            // stateTimer and takes the queued action.
            case 75:
                if (isWithinRange(2, actor)) {
                    if (actor[14] == 0) {
                        actor[14] = -5120;
                        break;
                    }
                    GameLogic.stateTimer = 0;
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                }
                break;
            // Waits until the game leaves state 65536.
            case 76:
                if (GameLogic.gameState != 65536) {
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                }
                break;
            // Like 65, with shot kind 5 for 77 and kind 2 for 96, followed by the queued action.
            case 77:
            case 96:
                handled = true;
                clearVelocity(actor);
                actor[10] |= 1;
                if ((teamFlags[team][0] & 2) == 2) {
                    activeActor = null;
                }
                if ((actor[10] & 0x400) != 0) {
                    if (actionCode == 77) {
                        activeSlot = 5;
                    } else {
                        activeSlot = 2;
                    }
                    applyAction(actor, teamFlags[team], team);
                    int outcome = chooseShotOutcome(actor, team, activeSlot);
                    aimShot(actor, applyShotType(actor, team, outcome >> 2, outcome & 3));
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                    break;
                }
                if (GameLogic.currentTeam == team && (objectState[10] & 0x2020) != 0) {
                    break;
                }
                applyMoveEffect(actor, team, 0, 0, actor[23]);
                break;
            // Intercept. Farther than 2 from the ball, it gives up (26) if an opponent is nearer,
            // the ball is held, the ball is more than 5149 to the side of x 8471, or play has
            // stopped. Within 2 it passes to the nearest team-mate with flags 1 when away from
            // goal, or stops the ball and takes its queued action near goal.
            case 79:
                {
                    int done = 0;
                    int ballOffset = objectState[0] - 8471;
                    int spare = 0;
                    int ballDistance = MathUtil.abs(ballOffset);
                    GameLogic.findNearestPlayer(objectState, team ^ 1, 0);
                    if (actor[27] < 2) {
                        if (!GameLogic.isNearGoal(objectState, teamFlags[team][0] & 1)) {
                            if ((actor[10] & 0x400) != 0) {
                                applyAction(actor, teamFlags[team], team);
                                startSequence(actor, GameLogic.findNearestPlayer(actor, team, 0), 1, -1);
                                done = 1;
                            } else {
                                isWithinRange(76, actor);
                            }
                        } else {
                            if ((actor[10] & 0x400) != 0) {
                                clearVelocity(objectState);
                            }
                            applyMoveEffect(actor, team, 0, 0, actor[23]);
                            done = 1;
                        }
                    } else if (GameLogic.nearestDistance < actor[27] - 2 << 8 || (objectState[10] & 0x80) != 0 || ballDistance > 5149 || GameLogic.gameState != 2) {
                        applyMoveEffect(actor, team, 0, 0, 26);
                        done = 1;
                    }
                    if (done == 0) {
                        // Intersect the ball's path with the actor's line to find where to stand
                        int aimX = objectState[0] + objectState[3] * 10;
                        int aimY = objectState[1] + objectState[4] * 10;
                        MathUtil.traceBuffer[0][0] = objectState[0] >> 8;
                        MathUtil.traceBuffer[0][1] = objectState[1] >> 8;
                        MathUtil.traceBuffer[1][0] = aimX >> 8;
                        MathUtil.traceBuffer[1][1] = aimY >> 8;
                        MathUtil.traceBuffer[2][0] = 0;
                        MathUtil.traceBuffer[2][1] = actor[1] >> 8;
                        MathUtil.traceBuffer[3][0] = 16942;
                        MathUtil.traceBuffer[3][1] = actor[1] >> 8;
                        MathUtil.traceLine(true);
                        actor[14] = MathUtil.traceResult[0];
                        actor[15] = actor[1] + objectState[4] >> 1;
                        actor[6] = 300;
                        isWithinRange(76, actor);
                    }
                    break;
                }
            // Sliding save. In play the velocity decays to 220/256 each frame. On a touch the ball
            // is taken and stopped, and outside modes 3, 4 and 1/period 4 play stops in state 1/32
            // with 29 queued. When the timer ends, a queued 29 goes through 90 first, with the
            // hold bits set.
            case 80:
                if (--actor[24] <= 0) {
                    if (actor[23] == 29) {
                        applyMoveEffect(actor, team, 0, 0, 90);
                        actor[23] = 29;
                        objectState[10] |= 0x20000;
                        actor[10] |= 0x2000;
                    } else {
                        applyMoveEffect(actor, team, 0, 0, actor[23]);
                    }
                }
                if (GameLogic.gameState == 2) {
                    actor[3] = actor[3] * 220 >> 8;
                    actor[4] = actor[4] * 220 >> 8;
                    if ((actor[10] & 0x400) != 0) {
                        applyAction(actor, teamFlags[team], team);
                        clearVelocity(objectState);
                        clearVelocity(actor);
                        if (GameLogic.gameMode != 3 && GameLogic.gameMode != 4 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4)) {
                            GameLogic.setState(1, 32, -1, -1);
                            actor[23] = 29;
                        }
                    }
                }
                handled = true;
                break;
            // Counts down, then takes the queued action.
            case 81:
                handled = true;
                actor[24]--;
                if (actor[24] <= 0) {
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                }
                break;
            // Walks at speed 280 (flag 514) to player[14]/[15] and idles there.
            case 82:
                handled = true;
                if (isWithinRange(514, actor)) {
                    applyMoveEffect(actor, team, 0, 0, 0);
                }
                break;
            // Dribbling run. Power rises by 32 a frame up to 332, and a bit-0x2 side pays 16 from
            // barWidths. While the actor holds the ball, a touch either restarts the dribble or
            // retakes the ball. Without the dribble flag it drops back to 9 unless bit 0x4000 is
            // set or a kick (37, 38) is under way.
            case 85:
                if (actor[6] <= 300) {
                    actor[6] += 32;
                }
                if ((teamFlags[teamId][0] & 2) == 2) {
                    GameRenderer.barWidths[actor[45]] -= 16;
                }
                if ((objectState[10] & 0x80) != 0 && objectState[14] >> 1 == actorType && (objectState[14] & 1) == team) {
                    if ((actor[10] & 0x400) != 0) {
                        if (GameLogic.dribbleFlag && actor == activeActor) {
                            applyMoveEffect(actor, team, 0, 0, 85);
                        } else {
                            applyAction(actor, teamFlags[team], team);
                        }
                    }
                    if (!GameLogic.dribbleFlag && (actor[10] & 0x4000) == 0 && actor[22] != 37 && actor[22] != 38) {
                        applyMoveEffect(actor, team, 0, 0, 9);
                    }
                    actor[48]--;
                } else {
                    // Without the ball, a bit-0x2 side keeps dribbling, chases with 13 as the
                    // active actor, or idles; other sides idle. The target heading aims at the
                    // ball ten frames ahead, and those offsets stay in dx and dy.
                    if ((teamFlags[team][0] & 2) == 2) {
                        if (GameLogic.dribbleFlag) {
                            applyMoveEffect(actor, team, 0, 0, 85);
                        } else if (actor == activeActor) {
                            applyMoveEffect(actor, team, 0, 0, 13);
                        } else {
                            applyMoveEffect(actor, team, 0, 0, 0);
                        }
                    } else {
                        applyMoveEffect(actor, team, 0, 0, 0);
                    }
                    dx = objectState[0] + objectState[3] * 10 - actor[0];
                    dy = objectState[1] + objectState[4] * 10 - actor[1];
                    actor[16] = MathUtil.atan2(dx, dy);
                }
                // The team test guards only the shoot request. Sliding, a pending pass or a pass
                // request also end the dribble in action 9.
                if (GameLogic.currentTeam == teamId && GameLogic.shootRequested || GameLogic.slidingFlag || GameLogic.passPending || GameLogic.passRequested) {
                    GameLogic.dribbleFlag = false;
                    applyMoveEffect(actor, teamId, dx, dy, 9);
                }
                break;
            // Shot actions that use the current activeSlot. On a touch the ball is taken and
            // aimed, and the timer then ends the action.
            case 88:
            case 92:
            case 111:
                handled = true;
                if ((teamFlags[team][0] & 2) == 2) {
                    activeActor = null;
                }
                if ((actor[10] & 0x400) != 0) {
                    actor[49] -= 0;
                    applyAction(actor, teamFlags[team], team);
                    int outcome = chooseShotOutcome(actor, team, activeSlot);
                    aimShot(actor, applyShotType(actor, team, outcome >> 2, outcome & 3));
                }
                if (--actor[24] <= 0) {
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                }
                break;
            // Slide tackle. A set-piece check of type 1 is started for 10 frames when none is
            // running.
            case 91:
                {
                    int holder = objectState[14];
                    if (GameLogic.setPieceTimer <= 0) {
                        GameLogic.setPieceType = 1;
                        GameLogic.setPieceTimer = 10;
                    }
                    // Against an opposing holder (bit 0x2000000), unless a bit-0x2 side has won
                    // the meter duel, a slide from off his heading (gap over 50) with a 61-in-64
                    // roll is a foul. With aiLevel 0 and a second roll under 55 - 5 * skillLevel
                    // (45 at skill 2) the foul is type 3, and otherwise type 2. Other outcomes by
                    // the active team are tallied in column 6.
                    if ((actor[10] & 0x2000000) != 0 && (holder & 1) != team) {
                        int angle = MathUtil.atan2(actor[0] - actorSlots[holder & 1][holder >> 1][0], actor[1] - actorSlots[holder & 1][holder >> 1][1]);
                        int gap = MathUtil.angleDistance(actorSlots[holder & 1][holder >> 1][17], angle);
                        int roll = MathUtil.random() & 0x3f;
                        if (PowerMeter.getResult() != 2 || (teamFlags[team][0] & 2) == 0) {
                            if (gap > 50 && roll < 61) {
                                int foulRoll = MathUtil.random() & 0x3f;
                                if (GameRenderer.aiLevel == 0 && foulRoll < 55 - GameRenderer.skillLevel * 5) {
                                    GameLogic.setPieceType = 3;
                                    if ((teamFlags[team][0] & 2) == 2) {
                                        actionCounts[actor[45]][8]++;
                                    }
                                } else {
                                    GameLogic.setPieceType = 2;
                                }
                                if ((teamFlags[team][0] & 2) == 2) {
                                    actionCounts[actor[45]][7]++;
                                }
                                GameLogic.refX = actor[0];
                                GameLogic.refY = actor[1];
                                GameLogic.setPieceSide = team ^ 1;
                                GameLogic.foulOffender = actor;
                                GameLogic.playEventSound(14);
                            } else if (team == GameLogic.getActiveTeam()) {
                                actionCounts[actor[45]][6]++;
                            }
                        }
                    }
                    // On contact, an opposing holder in 9 who is 4 or more from the ball loses it
                    // outright. A nearer one is either injured by the roll below (action 81 and
                    // the menu) or goes down with 72. Either way the tackler takes the ball and
                    // faces forward. A holder not in action 9 is put back into it.
                    if ((actor[10] & 0x400) != 0 || (actor[10] & 0x2000000) != 0) {
                        if ((holder & 1) != team && actorSlots[holder & 1][holder >> 1][22] == 9) {
                            if (actorSlots[holder & 1][holder >> 1][27] >= 4) {
                                applyMoveEffect(actorSlots[holder & 1][holder >> 1], team ^ 1, 0, 0, 0);
                                applyAction(actor, teamFlags[team], team);
                                break;
                            }
                            // The 0..65535 roll mod 100 must exceed 70, about 29 in 100. It
                            // applies only to a flag-bit-2 holder when no injuredPlayer is set
                            // yet.
                            if ((MathUtil.random() & 0xffff) % 100 > 70 && (teamFlags[holder & 1][0] & 2) == 2 && GameLogic.setPieceType == 3
                                    && GameLogic.injuredPlayer == null && actorSlots[holder & 1][holder >> 1][43] == 0
                                    && (actorSlots[holder & 1][holder >> 1][10] & 0x1000000) == 0) {
                                GameLogic.injuredPlayer = actorSlots[holder & 1][holder >> 1];
                                // The commentator names him from his own team's bank.
                                GameLogic.injuredTeam = holder & 1;
                                applyMoveEffect(actorSlots[holder & 1][holder >> 1], team ^ 1, 0, 0, 81);
                                Platform.openMenu(true, 5);
                            } else {
                                applyMoveEffect(actorSlots[holder & 1][holder >> 1], team ^ 1, 0, 0, 72);
                            }
                            applyAction(actor, teamFlags[team], team);
                            objectState[15] = actor[53];
                        } else if (actorSlots[holder & 1][holder >> 1][22] != 9) {
                            applyMoveEffect(actorSlots[holder & 1][holder >> 1], holder & 1, 0, 0, 9);
                        }
                    }
                    // The slide slows to 230/256 each frame, and the heading follows the velocity.
                    // Execution then falls through into case 90's countdown.
                    actor[3] = actor[3] * 230 >> 8;
                    actor[4] = actor[4] * 230 >> 8;
                    actor[17] = MathUtil.atan2(actor[3], actor[4]);
                }
            // Only a plain 90 stops at once. Both 90 and a sliding 91 stop once the timer is below
            // the release frame.
            case 90:
                handled = true;
                if (actionCode == 90) {
                    clearVelocity(actor);
                }
                actor[24]--;
                if (actor[24] == 0) {
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                    break;
                }
                if (actor[24] < Platform.animLengths[actor[51]][3]) {
                    clearVelocity(actor);
                }
                break;
            // Closing in while player[25] still names the opposing holder. Within 2 with
            // player[48] above 30 it starts 94, and when the ball loses bits 0x20e0 it switches to
            // 34. Otherwise it idles. steerToward then sets player[18]/[19].
            case 93:
                {
                    int committed = 0;
                    if (GameLogic.currentTeam != team && (GameLogic.gameState & 2) != 0 && actor[25] == objectState[14]) {
                        if (actor[27] < 2 && actor[48] > 30) {
                            applyMoveEffect(actor, team, 0, 0, 94);
                            committed = 1;
                        } else if ((objectState[10] & 0x20e0) == 0) {
                            applyMoveEffect(actor, team, 0, 0, 34);
                        }
                    } else {
                        applyMoveEffect(actor, team, 0, 0, 0);
                    }
                    int holder = objectState[14];
                    steerToward(team, actor, objectState);
                    // Far out (player[47] above 5 and not near goal), the value shrinks by 4, down
                    // to 0, each time player[48] runs out, and the gap is rebuilt from
                    // speedFactor. Near goal the actor runs at the ball with flag 12. With both it
                    // and the holder within 3 of the ball, it slides in with 91.
                    if (actor[47] > 5 && !GameLogic.isNearGoal(actor, teamFlags[team][0] & 1)) {
                        if (actor[48] > 0 && --actor[48] == 0) {
                            actor[47] -= 4;
                            actor[47] = MathUtil.max(actor[47], 0);
                            actor[48] = 5 + (speedFactor * (256 - actor[36]) >> 8);
                            setAnimation(actor, 16);
                        }
                    } else {
                        int[] holderActor = actorSlots[holder & 1][holder >> 1];
                        if (GameLogic.isNearGoal(actor, teamFlags[team][0] & 1)) {
                            committed = 1;
                            isWithinRange(12, actor);
                        }
                        if (holderActor != null && holderActor[27] < 3 && actor[27] < 3) {
                            applyMoveEffect(actor, team, 0, 0, 91);
                            committed = 1;
                        }
                    }
                    if (committed == 0 && isWithinRange(9, actor)) {
                        clearVelocity(actor);
                        actor[16] = actor[17] = actor[26];
                    }
                    break;
                }
            // Shadows the holder from the side he turns toward. The point is two table steps from
            // him at his heading ± 16, chosen by the sign of the heading difference, which is
            // flipped past half a turn. The actor runs along its target heading with flag 320, and
            // it idles once possession changes or the ball is more than 10 away.
            case 94:
                if (GameLogic.currentTeam != team && actor[27] <= 10) {
                    actor[24]--;
                    if (actor[24] != 0) {
                        int[] holderActor = actorSlots[objectState[14] & 1][objectState[14] >> 1];
                        int headingGap;
                        int turnSide = (headingGap = actor[26] - holderActor[17]) > 0 ? 1 : -1;
                        if (headingGap < -128 || headingGap > 128) {
                            turnSide *= -1;
                        }
                        int heading;
                        if (turnSide == -1) {
                            heading = MathUtil.atan2(holderActor[0] + (MathUtil.sinTable[holderActor[17] + 16 & 0xff] * 2 >> 8) - actor[0] >> 8,
                                    holderActor[1] + (MathUtil.sinTable[holderActor[17] + 16 + 64 & 0xff] * 2 >> 8) - actor[1] >> 8);
                        } else {
                            heading = MathUtil.atan2(holderActor[0] + (MathUtil.sinTable[holderActor[17] - 16 & 0xff] * 2 >> 8) - actor[0],
                                    holderActor[1] + (MathUtil.sinTable[holderActor[17] - 16 + 64 & 0xff] * 2 >> 8) - actor[1]);
                        }
                        actor[16] = heading;
                        isWithinRange(320, actor);
                    }
                    break;
                }
                applyMoveEffect(actor, team, 0, 0, 0);
                break;
            // Guiding turn. In the first half of the animation, the velocity follows the heading
            // offset by 16 * player[47], scaled by player[39] and then 200/256. The ball is kept a
            // quarter of the velocity ahead, with bit 0x200. At 0 the bit is cleared and the
            // queued action follows.
            case 98:
                handled = true;
                if (actor[50] <= Platform.animLengths[actor[51]][4] >> 1) {
                    actor[3] = ((MathUtil.sinTable[actor[17] + 16 * actor[47] & 0xff] >> 8) * actor[39] >> 8) * 200 >> 8;
                    actor[4] = ((MathUtil.sinTable[actor[17] + 16 * actor[47] + 64 & 0xff] >> 8) * actor[39] >> 8) * 200 >> 8;
                }
                objectState[0] = actor[0] + (actor[3] >> 2);
                objectState[1] = actor[1] + (actor[4] >> 2);
                objectState[10] |= 0x200;
                if (--actor[24] == 0) {
                    objectState[10] &= ~0x200;
                    applyMoveEffect(actor, -1, 0, 0, actor[23]);
                }
                break;
            // While the team-mate at holdBallIndex is in action 100, this actor runs to him and
            // starts 107 on arrival. Otherwise it stands once it reaches its target.
            case 99:
                handled = true;
                if (actorSlots[team][holdBallIndex][22] == 100) {
                    actor[14] = actorSlots[team][holdBallIndex][0];
                    actor[15] = actorSlots[team][holdBallIndex][1];
                    if (isWithinRange(2, actor)) {
                        applyMoveEffect(actor, team, 0, 0, 107);
                    }
                    break;
                }
                if (isWithinRange(2, actor)) {
                    clearVelocity(actor);
                    setAnimation(actor, 0);
                }
                break;
            case 100:
                handled = true;
                if (actor[50] == Platform.animLengths[44][6] - 1) {
                    clearVelocity(actor);
                }
                break;
            case 101:
                {
                    handled = true;
                    if (isWithinRange(514, actor)) {
                        applyMoveEffect(actor, team, 0, 0, 100);
                        break;
                    }
                    int[] nearest;
                    if ((nearest = GameLogic.findNearestPlayer(actor, team, 0))[22] != 99 && nearest[13] != 0) {
                        applyMoveEffect(nearest, team, actor[14], actor[15], 99);
                    }
                    GameLogic.stateTimer = 25;
                    break;
                }
            case 108:
                handled = true;
                if (actor[50] >= Platform.animLengths[actor[51]][4] >> 1) {
                    actor[3] = ((MathUtil.sinTable[actor[17] + 16 * actor[47] & 0xff] >> 8) * actor[39] >> 8) * 200 >> 8;
                    actor[4] = ((MathUtil.sinTable[actor[17] + 16 * actor[47] + 64 & 0xff] >> 8) * actor[39] >> 8) * 200 >> 8;
                } else {
                    actor[3] = ((MathUtil.sinTable[actor[17] - 16 * actor[47] & 0xff] >> 8) * actor[39] >> 8) * 200 >> 8;
                    actor[4] = ((MathUtil.sinTable[actor[17] - 16 * actor[47] + 64 & 0xff] >> 8) * actor[39] >> 8) * 200 >> 8;
                }
                objectState[0] = actor[0] + (actor[3] >> 2);
                objectState[1] = actor[1] + (actor[4] >> 2);
                objectState[10] |= 0x200;
                if (--actor[24] == 0) {
                    objectState[10] &= ~0x200;
                    applyMoveEffect(actor, -1, 0, 0, actor[23]);
                }
                break;
            case 115:
                handled = true;
                actor[24]--;
                if (actor[24] == Platform.animLengths[actor[51]][3]) {
                    setKickTarget(objectState);
                }
                if (actor[24] == 0) {
                    applyMoveEffect(actor, -1, 0, 0, actor[23]);
                }
                break;
            case 116:
                if ((actor[10] & 0x400) != 0) {
                    applyAction(actor, teamFlags[team], team);
                    break;
                }
                MathUtil.traceBuffer[0][0] = objectState[0] >> 8;
                MathUtil.traceBuffer[0][1] = objectState[1] >> 8;
                MathUtil.traceBuffer[1][0] = objectState[0] + objectState[3] * 40 >> 8;
                MathUtil.traceBuffer[1][1] = objectState[1] + objectState[4] * 40 >> 8;
                MathUtil.traceBuffer[2][0] = actor[14] + (MathUtil.sinTable[actor[26] - 64 + 0 & 0xff] * 2 >> 8) >> 8;
                MathUtil.traceBuffer[2][1] = actor[15] + (MathUtil.sinTable[actor[26] - 64 + 64 & 0xff] * 2 >> 8) >> 8;
                MathUtil.traceBuffer[3][0] = actor[14] + (MathUtil.sinTable[actor[26] + 64 + 0 & 0xff] * 2 >> 8) >> 8;
                MathUtil.traceBuffer[3][1] = actor[15] + (MathUtil.sinTable[actor[26] + 64 + 64 & 0xff] * 2 >> 8) >> 8;
                if (!MathUtil.traceLine(false)) {
                    applyMoveEffect(actor, team, 0, 0, 34);
                } else if (isWithinRange(2, actor) && reboundTimer < 0) {
                    applyMoveEffect(actor, team, 0, 0, 10);
                }
                if (GameLogic.currentTeam != team) {
                    applyMoveEffect(actor, team, 0, 0, 0);
                }
                break;
            case 118:
            case 120:
                actor[10] |= 0x800;
                actor[17] = actor[26];
                if (--actor[24] <= 0) {
                    if (actionCode == 118) {
                        setAnimation(actor, 27);
                    } else {
                        setAnimation(actor, 28);
                    }
                    actor[24] = 64;
                } else if (actor[24] < 56) {
                    setAnimation(actor, 0);
                }
                if (GameLogic.gameState == 2 && (objectState[10] & 0x2020) == 0) {
                    applyMoveEffect(actor, 0, 0, 0, actor[23]);
                }
                break;
            case 119:
                {
                    actor[24]--;
                    int holder = objectState[14];
                    int[] marked;
                    if ((marked = actorSlots[holder & 1][holder >> 1]) == actor && (objectState[10] & 0x20) != 0) {
                        marked = actorSlots[actor[25] & 1][actor[25] >> 1];
                    }
                    setAnimation(actor, (MathUtil.random() & 0xff) < 192 ? 16 : 51);
                    actor[14] = actor[0];
                    actor[15] = marked[1] + (MathUtil.sinTable[actor[53] + 64 & 0xff] * 10 >> 8);
                    actor[14] = MathUtil.min(actor[14], 16544);
                    actor[14] = MathUtil.max(actor[14], 330);
                    actor[15] = MathUtil.min(actor[15], 31264);
                    actor[15] = MathUtil.max(actor[15], 625);
                    if (isWithinRange(10, actor)) {
                        setAnimation(actor, 0);
                        clearVelocity(actor);
                    }
                    if (actor[24] == 0) {
                        applyMoveEffect(actor, team, 0, 0, actor[23]);
                        break;
                    }
                    GameLogic.selectedPlayer = actor;
                    break;
                }
            case 121:
                if (isWithinRange(2, actor)) {
                    setAnimation(actor, 0);
                    actor[3] = 0;
                    actor[4] = 0;
                }
                break;
            case 122:
                if (substitutes[phase][0] <= 0) {
                    applyMoveEffect(actor, teamId, 0, 0, 123);
                    GameLogic.playEventSound(11);
                }
                if (GameLogic.outOfPlay) {
                    ResourceLoader2.shapeAroundBall();
                    GameLogic.outOfPlay = false;
                }
                break;
            case 123:
                if (isWithinRange(2, actor)) {
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                    actor[18] = actor[0];
                    actor[19] = actor[1];
                }
                break;
            case 124:
                actor[10] |= 1;
                if (isWithinRange(42, actor) && isWithinRange(1034, actor)) {
                    actor[3] = 0;
                    actor[4] = 0;
                    actor[17] = actor[16] = actor[26];
                }
                if (actor[24]-- <= 0) {
                    int flightFrames = (256 - objectState[3]) / (objectState[4] + 1);
                    if ((objectState[10] & 0x2000) == 0) {
                        applyMoveEffect(actor, team, 0, 0, 26);
                        break;
                    }
                    if (flightFrames <= 2) {
                        applyMoveEffect(actor, team, 0, 0, actor[23]);
                    }
                }
                break;
            case 125:
                {
                    actor[10] |= 0x8000001;
                    isWithinRange(522, actor);
                    if (actor[23] != 29 && (actor[10] & 0x400) != 0) {
                        applyAction(actor, flags, teamId);
                        actor[23] = 29;
                        objectState[10] |= 0x20000;
                        actor[10] |= 0x2000;
                    }
                    if (actor[2] == 0) {
                        setAnimation(actor, 11);
                    } else {
                        actor[17] = actor[16] = actor[26];
                    }
                    if (--actor[24] <= 0) {
                        applyMoveEffect(actor, team, 0, 0, actor[23]);
                        if (actor[23] == 29) {
                            GameLogic.setState(1, 32, -1, -1);
                        }
                    }
                    break;
                }
            case 126:
                {
                    handled = true;
                    if ((actor[10] & 0x400) != 0 && (objectState[10] & 0x10000) != 0) {
                        // Deflect the ball in a random direction around the actor's facing
                        int heading = actor[53] + MathUtil.random() % 32 & 0xff;
                        int speed = 350 + MathUtil.abs(MathUtil.random() % 200);
                        int velocityX = MathUtil.sinTable[heading & 0xff] * speed >> 16;
                        int velocityY = MathUtil.sinTable[heading + 64 & 0xff] * speed >> 16;
                        int lift = speed + MathUtil.random() % (speed >> 3);
                        GameLogic.restoreBallVelocity();
                        objectState[3] = velocityX;
                        objectState[4] = velocityY;
                        objectState[5] = lift;
                        objectState[10] &= 0x100;
                    }
                    actor[10] |= 0x8000001;
                    isWithinRange(522, actor);
                    actor[17] = actor[16] = actor[26];
                    if (--actor[24] <= 0) {
                        applyMoveEffect(actor, team, 0, 0, actor[23]);
                    }
                    break;
                }
            case 127:
                handled = true;
                if (isWithinRange(514, actor)) {
                    applyMoveEffect(actor, team, 0, 0, 0);
                }
                break;
            case 128:
                handled = true;
                if (actor[50] == Platform.animLengths[actor[51]][6] + 2) {
                    actor[3] = actor[3] * GameLogic.friction >> 9;
                    actor[4] = actor[4] * GameLogic.friction >> 9;
                }
                break;
            case 129:
                {
                    handled = true;
                    if (isWithinRange(514, actor)) {
                        applyMoveEffect(actor, team, 0, 0, 128);
                        break;
                    }
                    int[] nearest;
                    if ((nearest = GameLogic.findNearestPlayer(actor, team, 0))[22] != 99 && nearest[13] != 0) {
                        applyMoveEffect(nearest, team, actor[14], actor[15], 99);
                    }
                    GameLogic.stateTimer = 25;
                    break;
                }
            default:
                break;
        }
        if (GameLogic.selectedPlayer != null && (objectState[10] & 0x80) != 0 && actor == GameLogic.selectedPlayer && ballOwner != 2) {
            int heading = actor[53];
            int direction = MathUtil.sinTable[heading + 64 & 0xff] >> 16;
            int depth;
            if ((depth = (GameLogic.offsideLines[GameLogic.currentTeam ^ 1] - actor[1]) * direction) > 0 && depth < 3840) {
                if (ballOwner == 0) {
                    GameLogic.tryTackle();
                }
                if (ballOwner != 2) {
                    GameLogic.lastTouched = actor;
                    if ((actor[3] != 0 || actor[4] != 0) && (actor[22] == 1 || actor[22] == 106 || actor[22] == 71)
                            && actor[51] != 51 && (teamFlags[team][1] & 0x40) < 32) {
                        setAnimation(actor, 51);
                    }
                }
            }
        }
        GameRenderer.barWidths[actor[45]] = MathUtil.max(GameRenderer.barWidths[actor[45]], 0);
        if (GameRenderer.barWidths[actor[45]] == 0) {
            actor[39] = MathUtil.min(actor[39], 180);
        }
        return handled;
    }
    public static int matchPhase;
    private static int actionType;
    public static int eventCounter;

    // Starts the action requested for a player and returns which kind of action was started (0 for none)
    private static int updatePlayerAction(
            int[] player, int direction, int playerSide, boolean flipAllowed,
            int maxRun, int maxPass
    ) {
        int returnVal = 0;

        // Pass is tested first, then shot, clearance, pass motion, run pass and turn. A chained
        // action (chainCount > 0 on the carried player) forces its branch: actionType 3 or 4 is a
        // pass, 2 a shot, 1 a clearance, 0 a turn.
        if (GameLogic.shootRequested || GameLogic.passRequested || (actionType == 4 && chainCount > 0 && player == carriedEntity) || (actionType == 3 && chainCount > 0 && player == carriedEntity)) {
            int timer = 0;

            if (GameLogic.passRequested) {
                timer = 4;
            } else {
                timer = 257;
            }

            // Bit 1 of the side's flags enables per-player action counting, keyed by player[45].
            if ((teamFlags[playerSide][0] & 2) == 2) {
                actionCounts[player[45]][0]++;
            }

            // player[25] packs the team in bit 0 and the slot above it, so 7 gives team 1, slot 3.
            int[] receiver = actorSlots[player[25] & 0x1][player[25] >> 1];

            // Subtraction binds before the shift, so this holds when the roll exceeds player[35] by
            // at least 8; with player[35] = 200 it needs a roll of 208 or more.
            if (flipAllowed || (MathUtil.random() & 0xff) - player[35] >> 3 > 0) {
                if (GameLogic.distanceBetween(objectState, receiver) > 3) {
                    timer |= 8;
                }
            }

            // A receiver in state 119 gets the ball played into space on the next update instead
            if (receiver[22] == 119) {
                GameLogic.shootRequested = GameLogic.passRequested = false;
                carriedEntity = null;
                paused = true;
                GameLogic.runPassRequested = true;
                chainCount = -1;
            } else {
                startSequence(player, receiver, timer, -1);
                GameLogic.shootRequested = GameLogic.passRequested = false;
                carriedEntity = null;
                returnVal = 1;
            }

            if (GameLogic.markAsKeeper) {
                player[23] = 0x77;
            }
        } else if (!GameLogic.shotRequested && (actionType != 2 || chainCount <= 0 || player != carriedEntity)) {
            if (!GameLogic.tackleRequested && (actionType != 1 || chainCount <= 0 || player != carriedEntity)) {
                if (GameLogic.pendingHeader) {
                    returnVal = 3;
                    setPassMotion(player);
                } else if (!GameLogic.passPending && (actionType != 0 || chainCount <= 0 || player != carriedEntity)) {
                    if (GameLogic.runPassRequested) {
                        if (GameLogic.passTarget != null) {
                            activePlayer = actorSlots[player[25] & 0x1][player[25] >> 1];
                            int diff = MathUtil.sinTable[activePlayer[53] + 64 & 0xff] >> 16;
                            level = computeHalfOffset(player);
                            if (paused) {
                                side = activePlayer[1] + 1280 * diff;
                                level = activePlayer[0];
                            } else {
                                side = (GameLogic.offsideLines[GameLogic.currentTeam ^ 0x1]) + 1280 * diff;
                            }
                            if (activePlayer[53] == 0) {
                                side = MathUtil.min(side, 30735);
                            } else {
                                side = MathUtil.max(side, 1280);
                            }
                            int dX = level - activePlayer[0];
                            int dY = side - activePlayer[1];
                            int dist = MathUtil.sqrt(dX * dX + dY * dY);
                            int angle = MathUtil.atan2(dX, dY);
                            int sin = MathUtil.sinTable[angle];
                            int cos = MathUtil.sinTable[angle + 64 & 0xff];
                            int passForce = (activePlayer[39] * 300) >> 8;
                            lastMoveSlot = dist / passForce;

                            if (lastMoveSlot < 4 && !paused) {
                                lastMoveSlot = -1;
                                GameLogic.abortAction(1);
                            } else {
                                paused = false;
                                setAnimation(player, 17);
                                applyMoveEffect(player, -1, 0, 0, 115);
                                setKickTarget(objectState);
                                applyMoveEffect(activePlayer, direction, level, side, 116);
                                activePlayer[16] = activePlayer[17] = angle;
                                activePlayer[10] |= 0x8000001;
                                activePlayer[3] = (passForce * sin) >> 16;
                                activePlayer[4] = (passForce * cos) >> 16;
                            }
                        }

                        GameLogic.runPassRequested = false;
                        returnVal = 1;
                    } else if (GameLogic.specialMoveRequested) {
                        applyMoveEffect(player, -1, 0, 0, 32);
                        GameLogic.specialMoveRequested = false;
                        returnVal = 1;
                    } else {
                        int dist = (maxPass * 100) >> 8;
                        int angle = ((objectState[15] + 16 & 0xe0) >> 5) << 5;
                        copyRange(player, objectState, 0, 2);
                        objectState[3] = ((MathUtil.sinTable[angle] * dist) >> 17);
                        objectState[4] = ((MathUtil.sinTable[angle + 64 & 0xff] * dist) >> 17);
                        objectState[0] += objectState[3] >> 1;
                        objectState[1] += objectState[4] >> 1;
                        GameLogic.attachBall(player, objectState);
                        objectState[0] += objectState[3] >> 2;
                        objectState[1] += objectState[4] >> 2;
                    }
                } else {
                    int facing = player[17];
                    boolean inGoalDirection = false;
                    if ((teamFlags[playerSide][0] & 1) == 0) {
                        if ((facing >= 0 && facing < 64) || (facing >= 192 && facing < 256)) {
                            inGoalDirection = true;
                        } else {
                            objectState[15] = 0;
                        }
                    } else if (facing >= 64 && facing < 192) {
                        inGoalDirection = true;
                    } else {
                        objectState[15] = 128;
                    }

                    if (inGoalDirection) {
                        startMovement(player);
                        GameLogic.passPending = false;
                        returnVal = 1;
                        carriedEntity = null;
                    }
                }
            } else {
                returnVal = 2;
                player[16] = player[17] = player[53];
                objectState[15] = player[17];
                setAnimation(player, 18);
                randomKick(player);
                applyMoveEffect(player, playerSide, 0, 0, 67);
                carriedEntity = null;
            }
        } else {
            int[] target = null;
            boolean preferDash = false;
            if ((teamFlags[playerSide][0] & 2) == 2) {
                actionCounts[player[45]][1]++;
            }

            if (GameLogic.shotTarget != null) {
                target = GameLogic.shotTarget;
                // With player[35] at 15 or below a dash is always chosen; at 114 or above never.
                preferDash = MathUtil.abs(MathUtil.random() % 100) + 15 > player[35];
            } else if (GameLogic.passTarget != null) {
                target = GameLogic.passTarget;
            } else {
                preferDash = true;
            }

            int checkType = 0;
            if (!preferDash) {
                int teammateX = target[0] - player[0];
                int teammateY = target[1] - player[1];

                if (teammateX * teammateX + teammateY * teammateY < 6553600) {
                    checkType = 257;
                } else {
                    checkType = 0x20 | getRunSpeed(target);
                }
            } else {
                checkType = chooseTarget(playerSide ^ 0x1, false);
                target = GameLogic.aimPoint;
            }

            startSequence(player, target, checkType, -1);
            GameLogic.shotRequested = false;
            returnVal = 1;
            carriedEntity = null;
            if ((teamFlags[playerSide][0] & 2) == 0) {
                if (target != GameLogic.aimPoint) {
                    if ((checkType & 0x20) != 0) {
                        setSource(target, 5);
                    }
                }
            }
        }

        return returnVal;
    }

    /*
        Chooses a kick flag depending on whether the target stands inside either penalty area

        @param    player    The player the ball is played to
    */
    private static int getRunSpeed(int[] player) {
        int runSpeed = 0;

        if (player[0] > 3322 && player[0] < 13620 && (player[1] < 4213 || player[1] > 27802)) {
            if (GameLogic.gameMode == 5) {
                runSpeed = 2048;
            } else if ((MathUtil.abs(MathUtil.random())) % 64 > 21) {
                runSpeed = 1024;
            } else {
                runSpeed = 2048;
            }
        } else {
            runSpeed = 512;
        }

        return runSpeed;
    }

    /*
        Picks a random point in front of a team's first player, stores it in the target point
        and returns the kick flags to use for it

        @param    team            The team whose first player the point is picked around
        @param    removeClearing  When set, the opponents near the point are not checked
    */
    private static int chooseTarget(int team, boolean removeClearing) {
        objectState[10] = 0;
        objectState[10] |= 0x10000;
        int[] player = actorSlots[team][0];
        int angle = player[53] + MathUtil.random() % 32;
        angle &= 0xff;
        int force = 702 + MathUtil.abs(MathUtil.random() % 1404);

        int x = ((MathUtil.sinTable[angle & 0xff] * force) >> 16) + player[0];
        int y = 0;

        if (x < 3322) {
            x = 3322;
        } else if (x > 13620) {
            x = 13620;
        }

        y = ((MathUtil.sinTable[(angle + 0x40) & 0xff] * force) >> 16) + player[1];

        if (player[53] == 0) {
            if (y < 0) {
                y = 0;
            } else if (y > 4213) {
                y = 4213;
            }
        } else {
            if (y > 32015) {
                y = 32015;
            } else if (y < 27802) {
                y = 27802;
            }
        }

        applyMoveEffect(player, team, x, y, 124);

        // Check whether any opponent stands close to the chosen point
        if (!removeClearing) {
            boolean flag = true;

            for (int i = 10; i > 0; i--) {
                int dX = actorSlots[team ^ 0x1][i][0] - x;
                int dY = actorSlots[team ^ 0x1][i][1] - y;
                if (dX * dX + dY * dY < 1974025) {
                    flag = false;
                    break;
                }
            }

            player[23] = flag ? 125 : 126;
        } else {
            player[23] = 125;
        }

        GameLogic.aimPoint[0] = x;
        GameLogic.aimPoint[1] = y;
        return 224;
    }

    /*
        Update an actor's animation
        @param    actor           The actor to update
        @param    animationNum    The animation to use
    */
    private static void setAnimation(int[] actor, int animationNum) {
        if (actor[22] == 69 && animationNum == 51) {
            animationNum = 51;
        }

        if ((actor[10] & 0x1000000) != 0) {
            if (animationNum == 16) {
                animationNum = 52;
            } else if (animationNum == 0) {
                animationNum = 42;
            }
        }

        if (animationNum != actor[51]) {
            actor[50] = -1;
        }

        actor[51] = animationNum;
    }

    /*
        Sets the player's running target
    */
    private static void setRunTarget(int[] player, int x, int y) {
        if (x < 0 || x > 16942 || y < 0 || y > 32015) {
            if (!((GameLogic.gameState & 0x1000050) != 0 || (GameLogic.gameState == 1 && (GameLogic.substate & 0x7800000) != 0))) {
                if (DebugLog.enabled) {
                    DebugLog.log("You tried to set a player to run to an off pitch position.");
                }
            } else {
                player[14] = x;
                player[15] = y;
            }
        } else {
            player[14] = x;
            player[15] = y;
        }
    }

    /*
        Checks whether the player has reached the point chosen by the flags; if not, turns it towards that point
        and sets its velocity
        @param    flag    The flag containing the info
    */
    private static boolean isWithinRange(int flag, int[] player) {
        boolean inRange = false;
        int dX = 0;
        int dY = 0;
        int angle = 0;
        int dist = player[39];

        // 0x200 sets speed 280, but 0x20 and 0x800 override it. With player[27] = 35, 0x20 gives 256
        // + 265 = 521.
        if ((flag & 0x200) != 0) {
            dist = 280;
        }

        // Only the first set of 0x1, 0x2, 0x4 picks the point. With none set, dX and dY stay 0 and
        // the player counts as arrived unless 0x40 is set.
        if ((flag & 0x1) != 0) {
            dX = player[18] - player[0];
            dY = player[19] - player[1];
        } else if ((flag & 0x2) != 0) {
            dX = player[14] - player[0];
            dY = player[15] - player[1];
        } else if ((flag & 0x4) != 0) {
            dX = objectState[0] - player[0];
            dY = objectState[1] - player[1];
        }

        if ((flag & 0x20) != 0) {
            dist = (player[27] << 8) / 35 + 265;
        } else if ((flag & 0x800) != 0) {
            dist = (player[39] * 300) >> 8;
        }

        if ((flag & 0x40) == 0 && dX * dX + dY * dY <= (((flag & 0x400) != 0) ? 16384 : 65536)) {
            inRange = true;
        } else if ((player[10] & 0x8000000) == 0 || (flag & 0x200) != 0) {
            angle = MathUtil.atan2(dX, dY);

            // 0x18 turns instantly. 0x100 keeps the current target facing. Otherwise only the
            // target facing changes and movement follows player[17], which adjustFacing turns
            // gradually.
            if ((flag & 0x18) != 0) {
                player[16] = player[17] = angle & 0xff;
            } else if ((flag & 0x100) != 0) {
                angle = player[16] & 0xff;
            } else {
                player[16] = angle & 0xff;
                angle = player[17] & 0xff;
            }

            player[3] = (dist * MathUtil.sinTable[angle]) >> 16;
            player[4] = (dist * MathUtil.sinTable[(angle + 0x40) & 0xff]) >> 16;
        }

        return inRange;
    }

    /*
        Handles adjusting the direction to make an actor move in
        @param    actor    The actor to adjust
    */
    public static void adjustFacing(int[] actor) {
        if ((actor[16] & 0xff) != (actor[17] & 0xff) && actor[22] != 9 && actor[22] != 10 && actor[22] != 85 && actor[22] != 96 && actor[22] != 65 && actor[22] != 86 && actor[22] != 90) {
            int turnVal = actor[16] - actor[17];
            int turnDir = (turnVal <= 0) ? -1 : 1;

            if (turnVal < -128 || turnVal > 128) {
                turnDir *= -1;
            }

            int step = actor[42];

            if (actor[6] < 128) {
                step = step + 32;
            }

            if (turnVal < 0) {
                turnVal = -turnVal;
            }

            if (turnVal > 128) {
                turnVal = 256 - turnVal;
            }

            if (turnVal < step) {
                step = turnVal;
            } else if (turnVal > 50) {
                actor[6] = MathUtil.max(actor[6] - 12, 64);
            }

            actor[17] += turnDir * step;
            actor[17] &= 0xff;
        }
    }

    /*
        Handles moving a player based on the current controller
        @param    player    The player to move
        @param    count    The number it's being given by the controller
    */
    public static void movePlayer(int[] player, int count) {
        boolean jumping = player[13] != 0 ? true : false;
        int playbackSpeed = 0;
        int speedY = 0;

        if (GameLogic.getActiveTeam() == count && GameLogic.gameState == 2) {
            GameRenderer.barWidths[player[45]]--;
        }

        if ((player[10] & 0x8000000) == 0) {
            if ((GameLogic.gameState & 0x2) != 0) {
                int speed = 0;
                if (player[6] <= 255) {
                    player[6] += player[34];
                }

                if (GameLogic.gameMode == 5) {
                    player[6] = 255;
                    speed = player[39];
                } else {
                    int tmp = player[39] >> 2;
                    speed = player[39] - (tmp - (GameRenderer.barWidths[player[45]] * tmp) / 5000);
                }

                playbackSpeed = ((player[3] * ((player[6] * speed) >> 8)) >> 8);
                speedY = ((player[4] * ((player[6] * speed) >> 8)) >> 8);

                if (player[22] == 9) {
                    playbackSpeed = (playbackSpeed * 200) >> 8;
                    speedY = (speedY * 200) >> 8;
                } else {
                    // The factor is (192 - a)^2 / 128 with a = min(player[27] * 11 / 16, 128). It
                    // runs from 288 (a 12.5% boost) down to 32.
                    int angle = ((player[27] * 11) >> 4);
                    angle = MathUtil.min(angle, 128);
                    angle += 128;
                    angle = 320 - angle;
                    angle = (angle * angle) >> 7;
                    playbackSpeed = (playbackSpeed * angle) >> 8;
                    speedY = (speedY * angle) >> 8;
                }
            } else if (GameLogic.gameState != 1 || (GameLogic.substate != 16777216 && GameLogic.substate != 33554432)) {
                playbackSpeed = player[3] >> 1;
                speedY = player[4] >> 1;
            } else {
                playbackSpeed = player[3];
                speedY = player[4];
            }
        } else {
            playbackSpeed = player[3];
            speedY = player[4];
        }

        if (!jumping) {
            // A grounded player moves only in state 58 or with flag 0x800000.
            if (!(player[22] != 58 && (player[10] & 0x800000) == 0)) {
                return;
            }

            player[0] += playbackSpeed;
            player[1] += speedY;
            player[2] += player[5];

            // Gravity takes 109 per frame. A grounded player landing loses all velocity; a jumper
            // loses only the vertical part.
            if (player[2] > 0) {
                player[5] -= 109;
            } else if (player[2] < 0) {
                clearVelocity(player);
                player[2] = 0;
            }
        } else {
            player[0] += playbackSpeed;
            player[1] += speedY;
            player[2] += player[5];

            if (player[2] > 0) {
                player[5] -= 109;
            } else if (player[2] < 0) {
                player[5] = 0;
                player[2] = 0;
            }
        }
    }

    /*
        Sets up where the ball should be passed towards

        @param    source    The player playing the ball
        @param    target    The player or point the ball is played to
        @param    flags     The kick flags
    */
    public static void setPassTarget(int[] source, int[] target, int flags) {
        int forceOffset = 0;
        int heightOffset = 0;

        if ((flags & 0x2) != 0) {
            forceOffset = 384;
            heightOffset = 15;
        } else if ((flags & 0x804) != 0) {
            forceOffset = 364;
            heightOffset = 25;
        } else if ((flags & 0x480) != 0) {
            forceOffset = 567;
            heightOffset = 15;
        } else if ((flags & 0x200) != 0) {
            forceOffset = 243;
            heightOffset = 10;
        } else {
            forceOffset = 0;
            heightOffset = 5;
        }

        objectState[3] = 0;
        objectState[4] = 12;
        objectState[10] &= -131201;
        objectState[10] |= 0x20;

        int targetX = target[0];
        int targetY = target[1];
        int[] pos = null;

        // Optionally let the receiver run onto a better point
        if ((flags & 0x100) != 0) {
            pos = computeApproach(source, target);

            if (pos != null) {
                targetX = pos[0];
                targetY = pos[1];
                applyMoveEffect(target, GameLogic.currentTeam, targetX, targetY, 116);
            }
        }

        int dX = targetX - source[0];
        int dY = targetY - source[1];
        int dist = MathUtil.sqrt((dX * dX + dY * dY) >> 16);

        int angle = MathUtil.atan2(dX, dY);
        int sin = MathUtil.sinTable[angle];
        int cos = MathUtil.sinTable[(angle + 0x40) & 0xff];

        if ((flags & 0x1) != 0) {
            objectState[10] |= 0x400;
            int tmp = dist * 96;
            tmp = (tmp * tmp) >> 8;
            tmp = (dist << 16) + ((tmp * GameLogic.gravity) >> 1);
            // A receiver less than 256 units away has dist 0; one unit keeps the divisor above zero.
            tmp = tmp / (MathUtil.max(dist, 1) * 96 << 8);
            int dPosX = targetX - source[0];
            int dPosY = targetY - source[1];

            if (dist < 8) {
                dPosX <<= 1;
                dPosY <<= 1;
            }

            objectState[3] = (dPosX / (tmp + 5) * (270 + (40 - dist))) >> 8;
            objectState[4] = (dPosY / (tmp + 5) * (270 + (40 - dist))) >> 8;
            objectState[5] = (dist * 1280) >> 7;
        } else {
            objectState[10] &= -1025;
            flightPaths[0][0] = source[0] >> 2;
            flightPaths[0][1] = source[1] >> 2;
            flightPaths[0][2] = source[2] >> 2;

            if (dist > 10) {
                flightPaths[0][3] = (source[0] << 8) + sin * dist / 4 >> 10;
                flightPaths[0][4] = (source[1] << 8) + cos * dist / 4 >> 10;
                flightPaths[0][6] = (source[0] << 8) + sin * dist * 3 / 4 >> 10;
                flightPaths[0][7] = (source[1] << 8) + cos * dist * 3 / 4 >> 10;
            } else {
                flightPaths[0][3] = (source[0] << 8) + sin * dist / 2 >> 10;
                flightPaths[0][4] = (source[1] << 8) + cos * dist / 2 >> 10;
                flightPaths[0][6] = flightPaths[0][3];
                flightPaths[0][7] = flightPaths[0][4];
            }

            flightPaths[0][5] = forceOffset + dist * heightOffset >> 2;
            flightPaths[0][8] = forceOffset + dist * heightOffset >> 2;
            flightPaths[0][9] = target[0] >> 2;
            flightPaths[0][10] = target[1] >> 2;
            flightPaths[0][11] = forceOffset >> 2;
            int pathStep = (dist << 8) / 600;

            if (pathStep != 0) {
                pathStep = 256 / pathStep;
            } else {
                pathStep = 4;
            }

            objectState[4] = pathStep;
        }

        GameLogic.shootRequested = GameLogic.passRequested = false;
        GameLogic.passTarget = GameLogic.shotTarget = null;
        GameLogic.shotRequested = false;
        GameLogic.pendingHeader = false;
        GameLogic.queuedTarget = null;

        if (GameLogic.spinRequested) {
            objectState[10] |= 0x2000;
            GameLogic.spinRequested = false;
            return;
        }

        int srcTeam = 0;
        srcTeam = objectState[14] & 0x1;

        if (GameLogic.gameState == 2 && target != objectState && target != GameLogic.aimPoint && target[40] != 0 && GameLogic.gameMode != 2 && GameRenderer.flipFlag == 1 && ((objectState[14] >> 1) != 0)) {
            if ((((teamFlags[srcTeam][0] & 0x1) == 1 && target[1] < GameLogic.offsideLines[srcTeam ^ 0x1] + 3) && target[1] < source[1]) || ((teamFlags[srcTeam][0] & 0x1) == 0 && target[1] > GameLogic.offsideLines[srcTeam ^ 0x1] - 3 && target[1] > source[1])) {
                Platform.offsideLine = GameLogic.offsideLines[srcTeam ^ 0x1];
                GameLogic.offsideCheckDelay = (256 - objectState[3]) / (1 + objectState[4]) + 5;
                GameLogic.offsideCheckState = 4;
                GameLogic.offsideCheckX = target[0];
                GameLogic.offsideCheckY = target[1];
                GameLogic.offsideCheckTeam = srcTeam ^ 0x1;
                GameLogic.offsideCheckTarget = target;
            }
        }
    }

    /*
        Sends the ball towards the stored target point, slowing it down over the stored number of frames
    */
    private static void setKickTarget(int[] source) {
        int dX = level - source[0];
        int dY = side - source[1];
        int dist = MathUtil.sqrt((dX * dX + dY * dY));
        int angle = MathUtil.atan2(dX, dY);
        int sin = MathUtil.sinTable[angle];
        int cosPlus64 = MathUtil.sinTable[(angle + 0x40) & 0xff];

        objectState[10] = 0;
        objectState[10] |= 0x8400 | 0x20;
        objectState[15] = -1;
        int speed = lastMoveSlot < 1 ? dist : dist / lastMoveSlot;
        objectState[3] = (speed * sin) >> 16;
        objectState[4] = (speed * cosPlus64) >> 16;
        objectState[5] = 0;

        int n = MathUtil.min(lastMoveSlot, 24);

        for (int i = 0; i < n; i++) {
            objectState[3] = (objectState[3] * 280) >> 8;
            objectState[4] = (objectState[4] * 280) >> 8;
        }

        objectState[3] = (objectState[3] * 132) >> 8;
        objectState[4] = (objectState[4] * 132) >> 8;
        objectState[5] = 0;
    }

    // Steers around opposing players standing in the target's direction; returns the point to head for,
    // or null when no usable detour exists.
    private static int[] computeApproach(int[] actor, int[] target) {
        int[] result = queuedMoves;
        if (actor == null || target == null) {
            return null;
        }
        int count = 0;
        int targetDir = target[26] + 128 & 0xFF;
        for (int team = 0; team < 2; team++) {
            if (team == (GameLogic.currentTeam ^ 1)) {
                for (int i = 0; i < 11; i++) {
                    int[] blocker;
                    if ((blocker = actorSlots[team][i]) != actor && blocker != target && blocker[27] < 30 && MathUtil.angleDistance(blocker[26] + 128 & 0xFF, targetDir) <= 32 &&
                            blocker[27] < target[27] * 320 >> 8) {
                        attributeTable[count++] = blocker;
                    }
                }
            }
        }
        int targetScore = 270 + (50 - target[27]);
        targetScore = (target[27] << 8) / (targetScore != 0 ? targetScore : 1);
        int relaxedDir = targetDir;
        int strictDir = targetDir;
        for (int i = 0; i < count; i++) {
            int score = 270 + (50 - attributeTable[i][27]);
            score = (attributeTable[i][27] << 8) / (score != 0 ? score : 1);
            score += 2;
            int distanceNumerator = MathUtil.scaledRatio(score, targetScore);
            int blockerAngle = attributeTable[i][26] + 64;
            int offsetRadius = attributeTable[i][39];
            int leftX = attributeTable[i][0] +
                    ((MathUtil.sinTable[blockerAngle + 0 + 128 & 0xFF] * distanceNumerator >> 8) * offsetRadius >> 8);
            int leftY = attributeTable[i][1] +
                    ((MathUtil.sinTable[blockerAngle + 0 + 128 + 64 & 0xFF] * distanceNumerator >> 8) * offsetRadius >> 8);
            int leftDir = MathUtil.atan2(leftX - actor[0], leftY - actor[1]);
            int rightX = attributeTable[i][0] +
                    ((MathUtil.sinTable[blockerAngle + 0 & 0xFF] * distanceNumerator >> 8) * offsetRadius >> 8);
            int rightY = attributeTable[i][1] +
                    ((MathUtil.sinTable[blockerAngle + 64 & 0xFF] * distanceNumerator >> 8) * offsetRadius >> 8);
            int rightDir = MathUtil.atan2(rightX - actor[0], rightY - actor[1]);
            int leftDelta = rightDir - leftDir & 0xFF;
            int rightDelta = leftDir - rightDir & 0xFF;
            if (MathUtil.abs(leftDelta) > MathUtil.abs(rightDelta)) {
                int temp = leftDir;
                leftDir = rightDir;
                rightDir = temp;
            }
            if (MathUtil.isAngleBetween(relaxedDir, leftDir, rightDir)) {
                relaxedDir = leftDir;
            }
            if (MathUtil.isAngleBetween(strictDir, leftDir, rightDir)) {
                strictDir = rightDir;
            }
        }

        int postureObstructed = target[27];
        int chosenDir = MathUtil.angleDistance(relaxedDir, targetDir) < MathUtil.angleDistance(strictDir, targetDir) ? relaxedDir : strictDir;
        if (chosenDir != targetDir && MathUtil.angleDistance(chosenDir, targetDir) < 26) {
            result[0] = actor[0] + (MathUtil.sinTable[chosenDir + 0 & 0xFF] * postureObstructed >> 8);
            result[1] = actor[1] + (MathUtil.sinTable[chosenDir + 64 & 0xFF] * postureObstructed >> 8);
            return result;
        }

        return null;
    }

    public static void applyAction(int[] actor, short[] flags, int team) {

        ballCarrier = null;


        int possessionChanges = 0;
        if (GameLogic.currentTeam != team) {
            possessionChanges = 1;
        }

        teamFlags[0][1] = 0;
        teamFlags[1][1] = 0;
        GameLogic.headerRequested = false;
        GameLogic.tackleIntent = false;
        paused = false;
        GameLogic.kickBlocked = false;
        GameLogic.tackleRequested = false;
        GameLogic.pendingPass = false;
        GameLogic.passPending = false;
        GameLogic.shootRequested = false;
        GameLogic.pendingHeader = false;

        if (possessionChanges != 0) {
            GameLogic.selectedPlayer = null;
            GameLogic.dribbleFlag = false;
            GameLogic.targetPlayer = null;
            GameLogic.lastTouched = null;
            carriedEntity = null;
            GameLogic.slidingFlag = false;
            GameLogic.pendingSwitch = false;
        }

        // Previous owner slot: team in the low bit, player index above it
        int ownerSlot = objectState[14];
        int state;
        if ((state = actorSlots[objectState[14] & 1][objectState[14] >> 1][22]) == 9 || state == 38 ||
                state == 37) {
            if (team == GameLogic.currentTeam) {
                applyMoveEffect(actorSlots[ownerSlot & 1][ownerSlot >> 1], -1, 0, 0, 0);
            } else {
                applyMoveEffect(actorSlots[ownerSlot & 1][ownerSlot >> 1], ownerSlot & 1, 0, 0, 14);
                if ((teamFlags[ownerSlot & 1][0] & 0x2) == 2 && actorSlots[ownerSlot & 1][ownerSlot >> 1] == activeActor) {
                    activeActor = null;
                }
            }
        }

        if (actor[22] != 85 && actor[22] != 98 && actor[22] != 104 && actor[22] != 49 && actor[22] != 50 && actor[22] != 52 &&
                actor[22] != 39 && actor[22] != 44 && actor[22] != 46 && actor[22] != 53 && actor[22] != 114 && actor[22] != 55 &&
                actor[22] != 56 && actor[22] != 57) {
            System.arraycopy(actor, 3, objectState, 3, 2);
            objectState[3] >>= 1;
            objectState[4] >>= 1;
            objectState[5] >>= 1;
        }
        if (actor[22] != 9 && actor[13] != 0) {
            objectState[0] = actor[0] + (MathUtil.sinTable[actor[17] & 0xFF] * 243 >> 16);
            objectState[1] = actor[1] + (MathUtil.sinTable[actor[17] + 64 & 0xFF] * 243 >> 16);
        }
        objectState[6] = 0;
        objectState[10] = 0;
        objectState[10] = objectState[10] | 0x80;
        GameLogic.currentTeam = team;
        objectState[14] = actor[13] << 1 | team;

        if (actor[13] != 0) {
            if (actor[22] == 96 || actor[22] == 77 || actor[22] == 65) ;
            else if (objectState[2] >= 384) {
                applyMoveEffect(actor, team, 0, 0, 70);
            } else {
                if (GameLogic.pendingSwitch && GameLogic.selectedPlayer != null) {
                    actor[25] = GameLogic.selectedPlayer[13] << 1 | team;
                    GameLogic.shootRequested = true;
                    GameLogic.pendingSwitch = false;
                }

                applyMoveEffect(actor, team, 0, 0, 9);

                if (actor == carriedEntity && chainCount > 0) {
                    updatePlayerAction(actor, team, team, false, actor[17], actor[6]);
                }
            }


            if ((flags[0] & 0x2) == 2) {
                activeActor = actor;
            }
        }



        if (GameLogic.gameMode == 4 && possessionChanges != 0) {
            GameLogic.stoppageTimer = 20;
        } else if (GameLogic.gameMode == 3 || GameLogic.gameMode == 1 && GameLogic.periodIndex == 4) {
            GameLogic.recordPenalty(false);
        }
    }

    public static void setPhase(int team, int phase) {
        if (phase == 2) {
            return;
        }
        if (phase == 7) {
            int playerCount;
            if (GameLogic.gameState == 8) {
                playerCount = 11;
            } else {
                playerCount = 4;
            }
            for (int i = 1; i < playerCount; i++) {
                if ((actorSlots[team][i][10] & 0x1000000) == 0)
                    applyMoveEffect(actorSlots[team][i], team, 0, 0, 74);
            }
        } else if (phase == 1) {
            objectState[3] = 0;
            objectState[4] = 0;
            objectState[5] = 0;
            ResourceLoader2.reset();
            for (int i = 0; i < 11; i++) {
                applyMoveEffect(actorSlots[team][i], team, actorSlots[team][i][18], actorSlots[team][i][19], 4);
            }
        } else if (phase == 4) {
            int offset = 0;
            for (int i = 0; i < 11; i++, offset += 3) {
                actorSlots[team][i][0] = -offset << 8;
                actorSlots[team][i][1] = 16007 + (MathUtil.random() & 0xFFFF) % 512 * ((teamFlags[team][0] & 1) == 1 ? 1 : -1);
                actorSlots[team][i][17] = 64;
                applyMoveEffect(actorSlots[team][i], team, 8471, 16007 + (MathUtil.random() & 0xFFFF) % 1024 *
                        ((teamFlags[team][0] & 1) == 1 ? 2 : -2), 3);
            }
        } else if (phase == 6) {
            for (int i = 0; i < 11; i++) {
                applyMoveEffect(actorSlots[team][i], team, 0, 16007, 73);
            }
        } else if (phase == 5) {
            for (int i = 0; i < 11; i++) {
                actorSlots[team][i][0] = actorSlots[team][i][18];
                actorSlots[team][i][1] = actorSlots[team][i][19];
                applyMoveEffect(actorSlots[team][i], team, 0, 0, 0);
            }
        }
    }

    public static int[] findAvailableEntity(int index, int team) {
        int[] target = actorSlots[team][slotIndices[index]];
        if (target[43] != 2) {
            return target;
        }
        for (int i = 10; i > 0; i--) {
            if ((target = actorSlots[team][i])[43] != 2) {
                return target;
            }
        }
        return null;
    }

    private static boolean advancePosition(int[] actor) {
        if (actor[3] + actor[4] >= 256) {
            actor[3] = 256 - actor[4];
            GameLogic.interpolatePosition(actor, 256 - actor[4], flightPaths[1]);
            int x = actor[0];
            int y = actor[1];
            int z = actor[2];
            actor[3] = 256;
            GameLogic.interpolatePosition(actor, 256, flightPaths[1]);
            actor[3] = actor[0] - x;
            actor[4] = actor[1] - y;
            actor[5] = actor[2] - z;
            actor[10] &= 0xFF7FFFFF;
            return true;
        }
        actor[3] += actor[4];
        GameLogic.interpolatePosition(actor, actor[3], flightPaths[1]);
        return false;
    }

    public static void clearVelocity(int[] actor) {
        actor[3] = 0;
        actor[4] = 0;
        actor[5] = 0;
    }

    private static void copyRange(int[] source, int[] dest, int offset, int length) {
        for (int i = 0; i < length; i++) {
            dest[offset + i] = source[offset + i];
        }
    }

    private static boolean hasFlag(int flags, int mask) {
        if ((flags & mask) != 0) {
            return true;
        }
        return false;
    }

    private static void startSequence(int[] actor, int[] target, int flags, int state) {
        // Next state, target and flags are stored before applyMoveEffect enters state 37, which
        // may rely on them.
        GameLogic.nextState = state;
        kickTarget = target;
        pendingFlags = flags;
        if (hasFlag(flags, 32)) {
            objectState[10] = objectState[10] | 0x2000;
        }
        if (hasFlag(flags, 3270)) {
            setAnimation(actor, 18);
        } else {
            setAnimation(actor, 17);
        }
        applyMoveEffect(actor, -1, 0, 0, 37);
    }

    private static void startMovement(int[] actor) {
        if (activeSlot == 1) {
            setAnimation(actor, 18);
        } else {
            setAnimation(actor, 19);
        }
        applyMoveEffect(actor, -1, 0, 0, 38);
        if ((teamFlags[GameLogic.currentTeam][0] & 0x2) == 2) {
            activeActor = null;
        }
    }

    // Picks the team-mate best placed in the facing direction, and one further away along it.
    private static void selectNearestEntity(int[] actor, boolean opponent) {
        if (!opponent && GameLogic.selectionCooldown > 0 && MathUtil.angleDistance(GameLogic.periodCount, objectState[15]) < 32) {
            return;
        }
        int team = opponent ? GameLogic.currentTeam ^ 1 : GameLogic.currentTeam;
        int[] oldSelected = GameLogic.selectedPlayer;
        int[] oldTarget = GameLogic.targetPlayer;
        int bestDist = 1073741824;
        int earlyGameDist = 25;
        int lateGameDist = 55;
        if ((GameLogic.gameState & 0x20) != 0) {
            earlyGameDist = 55;
            lateGameDist = 65;
        }
        if (!GameLogic.pendingShot) {
            if (opponent) {
                GameLogic.nearestPlayer = null;
            } else {
                GameLogic.selectedPlayer = null;
            }
        }
        if (!GameLogic.pendingSetPiece) {
            if (opponent) {
                GameLogic.shotTarget = null;
            } else {
                GameLogic.targetPlayer = null;
            }
        }
        for (int i = 0; i < 11; i++) {
            int[] candidate = actorSlots[team][i];
            if (actor[13] == i || candidate[43] == 2) {
                continue;
            }
            int angle = objectState[15];
            if (GameLogic.ballOffScreen) {
                int dx = 8471 - actor[0];
                int dy;
                if ((teamFlags[team][0] & 1) == 1) {
                    dy = 1405 - actor[1];
                } else {
                    dy = 30610 - actor[1];
                }
                angle = MathUtil.atan2(dx, dy);
            }
            int diff = MathUtil.angleDistance(candidate[26] + 128 & 0xFF, angle);
            int level;
            if ((level = candidate[27]) < earlyGameDist) {
                if (!GameLogic.pendingShot) {
                    int dist = 640 * level + 426 * diff;
                    if (diff < 64 && dist < bestDist) {
                        bestDist = dist;
                        if (opponent) {
                            GameLogic.nearestPlayer = candidate;
                        } else {
                            GameLogic.selectedPlayer = candidate;
                        }
                    }
                }
            } else if (!GameLogic.pendingSetPiece && diff < 10 && level < lateGameDist &&
                    candidate[40] != 0) {
                if (opponent) {
                    GameLogic.shotTarget = candidate;
                } else {
                    GameLogic.targetPlayer = candidate;
                }
            }
        }
        if (!opponent && (oldSelected != GameLogic.selectedPlayer || oldTarget != GameLogic.targetPlayer)) {
            GameLogic.selectionCooldown = 5;
            GameLogic.periodCount = objectState[15];
        }
    }

    private static int computeDelay(int[] actor) {
        if (activeSlot == 2) {
            return 20 + (1 + actor[29] * 30) / 100;
        }
        return 25 + (1 + actor[29] * 40) / 100;
    }

    // Returns the chosen shot outcome packed with the aim direction (0 left, 1 centre, 2 right).
    private static int chooseShotOutcome(int[] shooter, int teamIndex, int shotType) {
        int action = 0;
        int direction = 0;
        boolean isATarget = false;
        int dx = shooter[0] - 8471;
        int goalLineY = 0;
        int gy = 0;
        if ((teamFlags[teamIndex][0] & 1) == 0 || GameLogic.gameMode == 3 || GameLogic.gameMode == 1 && GameLogic.periodIndex == 4) {
            goalLineY = 32015;
            gy = 32015;
        }
        int dy = gy - shooter[1];
        int ds = MathUtil.sqrt(dx * dx + dy * dy >> 16);
        direction = 0;
        int[] keeper = actorSlots[GameLogic.currentTeam ^ 1][0];
        int keeperLeftAngle = MathUtil.atan2(keeper[0] - 768 - shooter[0], keeper[1] - shooter[1]);
        int keeperRightAngle = MathUtil.atan2(keeper[0] + 768 - shooter[0], keeper[1] - shooter[1]);
        int leftAngle;
        int centreAngle;
        int rightAngle;
        // The outer x points swap when the other goal line is used, so leftAngle and rightAngle
        // keep the left and right roles the debug log gives them. 8471 is the point the log calls
        // the centre of goal, and the other two sit 960 either side of it.
        if ((teamFlags[GameLogic.currentTeam][0] & 1) != 0 && GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4)) {
            rightAngle = MathUtil.atan2(7511 - shooter[0], goalLineY - shooter[1]);
            centreAngle = MathUtil.atan2(8471 - shooter[0], goalLineY - shooter[1]);
            leftAngle = MathUtil.atan2(9431 - shooter[0], goalLineY - shooter[1]);
        } else {
            leftAngle = MathUtil.atan2(7511 - shooter[0], goalLineY - shooter[1]);
            centreAngle = MathUtil.atan2(8471 - shooter[0], goalLineY - shooter[1]);
            rightAngle = MathUtil.atan2(9431 - shooter[0], goalLineY - shooter[1]);
        }
        boolean isLeft = !MathUtil.isAngleBetween(leftAngle, keeperLeftAngle, keeperRightAngle);
        boolean isRight = !MathUtil.isAngleBetween(rightAngle, keeperLeftAngle, keeperRightAngle);
        boolean isCentre = !MathUtil.isAngleBetween(centreAngle, keeperLeftAngle, keeperRightAngle);
        if (ds < computeDelay(shooter)) {
            if (DebugLog.enabled) {
                DebugLog.log("it's a shot");
            }
            if (shotType == 3) {
                if (DebugLog.enabled) {
                    DebugLog.log("it's a targeted shot.");
                }
                direction = MathUtil.min(MathUtil.abs((GameLogic.aimPoint[0] - 7447) / 682), 2);
                int target = PowerMeter.getResult();
                if ((teamFlags[teamIndex][0] & 2) == 0) {
                    target = 1;
                    if (MathUtil.abs(MathUtil.random() & 31) > 4) {
                        target = 2;
                    }
                    direction = MathUtil.abs(MathUtil.random()) % 3;
                }
                if (target == 2) {
                    isATarget = true;
                    if (DebugLog.enabled) {
                        DebugLog.log("it's a good shot ac he should score from this.");
                    }
                    if (direction == 1) {
                        if (GameLogic.aimPoint[2] > 343) {
                            switch (MathUtil.abs(MathUtil.random()) % 4) {
                                case 0:
                                    action = 11;
                                    break;
                                case 1:
                                    action = 4;
                                    break;
                                case 2:
                                    action = 5;
                                    break;
                                case 3:
                                    action = 2;
                                    break;
                            }
                        } else {
                            switch (MathUtil.abs(MathUtil.random()) % 2) {
                                case 0:
                                    action = 11;
                                    break;
                                case 1:
                                    action = 4;
                                    break;
                            }
                        }
                    } else if (GameLogic.aimPoint[2] > 343) {
                        switch (MathUtil.abs(MathUtil.random()) % 3) {
                            case 0:
                                action = 9;
                                break;
                            case 1:
                                action = 1;
                                break;
                            case 2:
                                action = 3;
                                break;
                        }
                    } else {
                        switch (MathUtil.abs(MathUtil.random()) % 3) {
                            case 0:
                                action = 8;
                                break;
                            case 1:
                                action = 7;
                                break;
                            case 2:
                                action = 6;
                                break;
                        }
                    }
                } else {
                    isATarget = false;
                    int f = PowerMeter.distanceToZone();
                    if (DebugLog.enabled) {
                        DebugLog.log(new StringBuffer().append("widenesss ").append(f).toString());
                        DebugLog.log("it's a badly aimed shot, it should go wide");
                    }
                    if (direction == 1) {
                        if (f < 10) {
                            action = 17;
                        } else {
                            action = 17;
                        }
                    } else if (f < 10) {
                        action = 16;
                    } else if (f < 25) {
                        action = 13;
                    } else {
                        action = 12;
                    }
                    // A drill's kick stopped outside the zone is this shot, not the drill's
                    // scoring one.
                    if (GameLogic.gameMode == 5) {
                        Progress.shotType = action;
                    }
                }
            } else if (shotType == 0) {
                if (DebugLog.enabled) {
                    DebugLog.log("it's a microbar shot.");
                }
                direction = PowerMeter.position < 50 ? 0 : 2;
                if (PowerMeter.getResult() == 2) {
                    isATarget = true;
                    if (DebugLog.enabled) {
                        DebugLog.log(new StringBuffer().append("it's a good shot ac ").append(PowerMeter.position).append("  ranges, ").append(PowerMeter.zones[0]).append(",").append(PowerMeter.zones[1]).append(",").append(PowerMeter.zones[2]).append(",").append(PowerMeter.zones[3]).toString());
                    }
                    if (direction == 0 && !isLeft || direction == 2 && !isRight) {
                        if (DebugLog.enabled) {
                            DebugLog.log(new StringBuffer().append("can't see int direction ! ").append(direction).toString());
                        }
                        if (keeper[27] < 8) {
                            if (DebugLog.enabled) {
                                DebugLog.log("keeper dist <8 so instant parry");
                            }
                            action = 4;
                        } else {
                            int a = MathUtil.abs(MathUtil.random()) % 6;
                            if (DebugLog.enabled) {
                                DebugLog.log(new StringBuffer().append("choose blocking style shot ").append(a).toString());
                            }
                            switch (a) {
                                case 0:
                                    action = 9;
                                    break;
                                case 1:
                                    action = 1;
                                    break;
                                case 2:
                                    action = 2;
                                    break;
                                case 3:
                                    action = 9;
                                    break;
                                case 4:
                                    action = 3;
                                    break;
                                case 5:
                                    action = 6;
                                    break;
                            }
                        }
                    } else {
                        if (DebugLog.enabled) {
                            DebugLog.log("this is should be an on target shot..");
                        }
                        int a = MathUtil.abs(MathUtil.random()) % 11;
                        if (DebugLog.enabled) {
                            DebugLog.log(new StringBuffer().append("random ").append(a).toString());
                        }
                        switch (a) {
                            case 0:
                                action = 8;
                                break;
                            case 1:
                                action = 9;
                                break;
                            case 2:
                                action = 11;
                                break;
                            case 3:
                                action = 3;
                                break;
                            case 4:
                                action = 1;
                                break;
                            case 5:
                                action = 6;
                                break;
                            case 6:
                                action = 7;
                                break;
                            case 7:
                                action = 2;
                                break;
                            case 8:
                                action = 8;
                                break;
                            case 9:
                                action = 9;
                                break;
                            case 10:
                                action = 5;
                                break;
                        }
                    }
                } else {
                    isATarget = false;
                    int f = PowerMeter.distanceToZone();
                    if (DebugLog.enabled) {
                        DebugLog.log(new StringBuffer().append("it's this wide ").append(f).toString());
                    }
                    if (f < 10) {
                        action = 16;
                    } else if (f < 25) {
                        action = 13;
                    } else {
                        action = 12;
                    }
                }
            } else if (shotType == 2) {
                if (DebugLog.enabled) {
                    DebugLog.log("it's a side footed shot");
                }
                if (DebugLog.enabled) {
                    DebugLog.log("\n\ndo a sidefooted shot calculation");
                    DebugLog.log(new StringBuffer().append("check centre of goal , ").append(centreAngle).append("  in ").append(keeperLeftAngle).append(" and  ").append(keeperRightAngle).toString());
                    DebugLog.log(new StringBuffer().append("check left of goal , ").append(leftAngle).append("  in ").append(keeperLeftAngle).append(" and  ").append(keeperRightAngle).toString());
                    DebugLog.log(new StringBuffer().append("check right of goal , ").append(rightAngle).append("  in ").append(keeperLeftAngle).append(" and  ").append(keeperRightAngle).toString());
                }
                if (!isCentre) {
                    if (isLeft) {
                        if (keeper[27] < 10) {
                            action = 18;
                        } else if ((MathUtil.abs(MathUtil.random()) & 1) == 0) {
                            action = 8;
                        } else {
                            action = 13;
                        }
                        direction = 0;
                    } else if (isRight) {
                        if (keeper[27] < 10) {
                            action = 18;
                        } else if ((MathUtil.abs(MathUtil.random()) & 1) == 0) {
                            action = 8;
                        } else {
                            action = 13;
                        }
                        direction = 2;
                    } else if (GameLogic.gameMode == 5) {
                        action = 18;
                    } else if ((MathUtil.abs(MathUtil.random()) & 1) == 0) {
                        action = 4;
                    } else {
                        action = 13;
                    }
                } else {
                    if (keeper[27] < 4) {
                        action = 18;
                        isATarget = true;
                    } else if ((MathUtil.abs(MathUtil.random()) & 1) == 0) {
                        action = 8;
                        isATarget = true;
                    } else {
                        action = 13;
                    }
                    direction = 1;
                }
            } else if (shotType == 1) {
                if (DebugLog.enabled) {
                    DebugLog.log("it's a lob shot");
                }
                if (keeper[27] > 5) {
                    action = 10;
                    isATarget = true;
                } else {
                    action = 18;
                    isATarget = true;
                }
                if (DebugLog.enabled) {
                    DebugLog.log("it's a lob shot.");
                }
            } else if (shotType == 5) {
                switch (MathUtil.abs(MathUtil.random()) % 5) {
                    case 0:
                        action = 9;
                        break;
                    case 1:
                        action = 11;
                        break;
                    case 2:
                        action = 3;
                        break;
                    case 3:
                        action = 1;
                        break;
                    case 4:
                        action = 2;
                        break;
                }
                isATarget = true;
            } else if (shotType == 4) {
                switch (MathUtil.abs(MathUtil.random()) % 5) {
                    case 0:
                        action = 8;
                        break;
                    case 1:
                        action = 7;
                        break;
                    case 2:
                        action = 6;
                        break;
                    case 3:
                        action = 4;
                        break;
                    case 4:
                        action = 2;
                        break;
                }
                isATarget = true;
            } else if (shotType == 6) {
                direction = (MathUtil.random() & 255) > 128 ? 0 : 2;
                int a = 0;
                int range = 11 + (teamFlags[teamIndex][14] >> 5);
                switch (MathUtil.abs(MathUtil.random()) % range) {
                    case 0:
                        action = 8;
                        break;
                    case 1:
                        action = 9;
                        break;
                    case 2:
                        action = 11;
                        break;
                    case 3:
                        action = 3;
                        break;
                    case 4:
                        action = 1;
                        break;
                    case 5:
                        action = 6;
                        break;
                    case 6:
                        action = 7;
                        break;
                    case 7:
                        action = 2;
                        break;
                    case 8:
                        action = 8;
                        break;
                    case 9:
                        action = 9;
                        break;
                    case 10:
                        action = 5;
                        break;
                    case 11:
                        action = 13;
                        break;
                    case 12:
                        action = 9;
                        break;
                    case 13:
                        action = 8;
                        break;
                    case 14:
                        action = 9;
                        break;
                }
            }
        } else {
            action = 14;
        }
        if ((teamFlags[teamIndex][0] & 2) == 2) {
            if (isATarget) {
                actionCounts[shooter[45]][3]++;
            } else {
                actionCounts[shooter[45]][4]++;
            }
        }
        return action << 2 | direction;
    }

    /**
     * Sets aimX, aimY and aimZ, plus the offsets offsetX, offsetY and offsetZ, for the chosen
     * action. Returns power bits: 32 when activeSlot is 2 or for the bit-32 row, and 16 for the
     * bit-64 row.
     */
    private static int applyShotType(int[] shooter, int teamIndex, int action, int keeperParry) {
        int shotFlags = 0;
        if (DebugLog.enabled) {
            DebugLog.log(new StringBuffer().append("shot type  ").append(action).toString());
        }
        if (GameLogic.gameMode == 5) {
            action = Progress.shotType;
            activeSlot = 0;
        }

        // Action codes 0, 7 and 12–17 are not counted in teamFlags[teamIndex][9].
        if (action == 11 || action == 9 || action == 10 || action == 8 || action == 18 || action == 5 || action == 2 || action == 4 || action == 6 || action == 1 || action == 3) {
            teamFlags[teamIndex][9]++;
        }

        GameLogic.lastShooter = shooter;
        if (activeSlot == 2) {
            shotFlags |= 32;
        }
        int[] keeper = actorSlots[GameLogic.currentTeam ^ 1][0];
        // Each action owns six ints of shotTable. Entry +1 is an effect index and +2 is a set of
        // flag bits, tested in the order below with the first match winning. For example, action
        // 13 starts at offset 78.
        int offset = action * 6;
        if (DebugLog.enabled) {
            DebugLog.log(new StringBuffer().append("shot table offset ").append(offset).toString());
        }
        int[] shot = shotVector;
        copyRange(keeper, shot, 0, 13);
        if ((shotTable[offset + 2] & 1) != 0) {
            int saveAction = shotTable[offset + 1];

            // effectTable rows are four ints wide, and the first one is the animation.
            int saveAnimation = effectTable[saveAction * 4 + 0];

            // keeper[53] is used unless the mode is 3, or mode 1 in period 4, which use 128. Parry 0
            // then maps 128 to 160 and any other value to 224. Parry 2 maps 128 to 96 and others
            // to 32. Parry 1 leaves the value unchanged.
            int keeperFacing = GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? keeper[53] : 128;
            if (keeperParry == 0) {
                keeperFacing = keeperFacing == 128 ? 160 : 224;
            } else if (keeperParry == 2) {
                keeperFacing = keeperFacing == 128 ? 96 : 32;
            }
            int direction = findFreeSlot(saveAnimation, keeperFacing);
            // The frame span of the save animation is scaled by shot[4] to give the interpolation time.
            int saveFrames = Platform.animLengths[saveAnimation][4] - Platform.animLengths[saveAnimation][3];
            int as = 1024;
            // The flag word can only end as 1280 or 1536, or as 256 or 512 when saveAction is 46.
            if (saveAction == 46) {
                as = 0;
            }
            if (keeperParry == 0) {
                as |= 256;
            } else {
                as |= 512;
            }

            buildMovePath(shot, 1, as, saveAnimation);
            GameLogic.interpolatePosition(shot, saveFrames * shot[4], flightPaths[1]);
            as = action * 8 + direction;
            // as is reused. aimOffsetPicks holds eight entries per action, indexed by the slot,
            // and each value selects an x, y, z triple in aimOffsets. For example, action 2 with
            // slot 3 reads aimOffsetPicks[19]. If that holds 5, it reads aimOffsets[15..17].
            offsetX = aimOffsets[(as = aimOffsetPicks[as] * 3) + 0];
            offsetY = aimOffsets[as + 1];
            offsetZ = aimOffsets[as + 2];
            aimX = shot[0] + offsetX;
            aimY = shot[1] + offsetY;
            aimZ = shot[2] + offsetZ;
        } else if ((shotTable[offset + 2] & 2) != 0) {
            int keeperFacing = GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? keeper[53] : 128;
            int saveAction = shotTable[offset + 1];
            int saveAnimation = effectTable[saveAction * 4 + 0];
            int direction = findFreeSlot(saveAnimation, keeperFacing);
            int saveFrames = Platform.animLengths[saveAnimation][4] - Platform.animLengths[saveAnimation][3];

            buildMovePath(shot, 2, 0, 14);
            GameLogic.interpolatePosition(shot, saveFrames * shot[4], flightPaths[1]);
            int as = action * 8 + direction;
            offsetX = aimOffsets[(as = aimOffsetPicks[as] * 3) + 0];
            offsetY = aimOffsets[as + 1];
            offsetZ = aimOffsets[as + 2];
            aimX = shot[0] + offsetX;
            aimY = shot[1] + offsetY;
            aimZ = shot[2] + offsetZ;
        } else if ((shotTable[offset + 2] & 8) != 0) {
            int keeperFacing = GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? keeper[53] : 128;
            int saveAction = shotTable[offset + 1];
            int saveAnimation = effectTable[saveAction * 4 + 0];
            int direction = findFreeSlot(saveAnimation, keeperFacing);

            int as = action * 8 + direction;
            offsetX = aimOffsets[(as = aimOffsetPicks[as] * 3) + 0];
            offsetY = aimOffsets[as + 1];
            offsetZ = aimOffsets[as + 2];
            aimX = shot[0] + offsetX;
            aimY = shot[1] + offsetY;
            aimZ = shot[2] + offsetZ;
        } else if ((shotTable[offset + 2] & 16) != 0) {
            if (keeperParry == 0) {
                aimX = 7575;
            } else {
                aimX = 9367;
            }
            aimY = (teamFlags[teamIndex][0] & 1) != 0 && GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? 1 : 32014;
            aimZ = 559;

        } else if ((shotTable[offset + 2] & 2048) != 0) {
            aimX = 8471;
            aimY = (teamFlags[teamIndex][0] & 1) != 0 && GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? 1 : 32014;
            aimZ = 559;
        } else if ((shotTable[offset + 2] & 32) != 0) {

            if (keeperParry == 0) {
                aimX = 7651;
            } else if (keeperParry == 1) {
                aimX = 7447 + MathUtil.random() % 256;
            } else {
                aimX = 9291;
            }

            aimY = (teamFlags[teamIndex][0] & 1) != 0 && GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? 1 : 32014;
            aimZ = 0;
            shotFlags |= 32;
        } else if ((shotTable[offset + 2] & 64) != 0) {
            aimX = 8471;
            aimY = (teamFlags[teamIndex][0] & 1) != 0 && GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? 1 : 32014;
            aimZ = 515;
            shotFlags = 16;
        } else if ((shotTable[offset + 2] & 128) != 0) {

            if (keeperParry == 0) {
                aimX = 8471 - (1024 + MathUtil.abs(MathUtil.random() % 2048));
            } else {
                aimX = 8471 + (1024 + MathUtil.abs(MathUtil.random() % 2048));
            }

            aimY = (teamFlags[teamIndex][0] & 1) != 0 && GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? 0 : 32015;
            if (GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4)) {
                aimZ = 343;
            } else {
                aimZ = GameLogic.aimPoint[2];
            }

        } else if ((shotTable[offset + 2] & 256) != 0) {

            if (keeperParry == 0) {
                aimX = 8471 - (1075 + MathUtil.abs(MathUtil.random() % 512));
            } else {
                aimX = 8471 + (1075 + MathUtil.abs(MathUtil.random() % 512));
            }

            aimY = (teamFlags[teamIndex][0] & 1) != 0 && GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? 0 : 32015;
            if (GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4)) {
                aimZ = 343;
            } else {
                aimZ = GameLogic.aimPoint[2];
            }

        } else if ((shotTable[offset + 2] & 512) != 0) {

            if (keeperParry == 0) {
                aimX = 7446;
            } else {
                aimX = 9496;
            }

            aimY = (teamFlags[teamIndex][0] & 1) != 0 && GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? 0 : 32015;
            aimZ = 0;

        } else if ((shotTable[offset + 2] & 1024) != 0) {

            aimX = 8471 + MathUtil.abs(MathUtil.random() % 1024);
            aimY = (teamFlags[teamIndex][0] & 1) != 0 && GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? 0 : 32015;
            aimZ = 891;

        }
        if (action == 14) {
            int distAim = MathUtil.atan2(aimX - shooter[0], aimY - shooter[1]);
            int delay = computeDelay(shooter);
            aimX = shooter[0] + (MathUtil.sinTable[distAim & 255] >> 8) * delay;
            aimY = shooter[1] + (MathUtil.sinTable[(distAim + 64) & 255] >> 8) * delay;
        }
        // An effect index of 0 means no effect. Any other value is applied to the keeper and
        // stored in keeper[23].
        if (shotTable[offset + 1] != 0) {

            applyMoveEffect(keeper, GameLogic.currentTeam ^ 1, 0, 0, 31);
            keeper[23] = shotTable[offset + 1];
        }
        return shotFlags;
    }
    public static int actionParam;
    public static int actionStep;
    public static int roundIndex;
    public static int phaseIndex;
    public static int phaseTimer;
    public static int[] sourcePlayer;
    private static int sourceCountdown;
    private static int sourceGroup;
    private static boolean active = false;
    /**
     * Indexed by player[17] >> 6, with one entry per quarter of the 0..255 heading.
     */
    public static int[] turnAnimsBallAhead = {30, 29, 30, 29};
    public static int[] turnAnimsBallBehind = {29, 30, 29, 30};

    private static void updateTarget(int[] player) {
        int dx = MathUtil.abs(objectState[0] - 8471);
        int x = 0;

        if ((teamFlags[GameLogic.currentTeam][0] & 1) == 1)
            x = objectState[1];
        else
            x = 32015 - objectState[1];

        int shouldMove = 0;
        int shouldTackle = 0;
        int shouldPass = 0;
        int shouldShoot = 0;

        int[] opponent = GameLogic.findNearestPlayer(player, GameLogic.currentTeam ^ 1, 0);

        int nearestBlue = 0;
        if (GameLogic.nearestDistance < 1792
                && opponent[22] != 14
                && opponent[22] != 72)
            nearestBlue = 1;

        // far from the target position and moving the wrong way (or long running)
        int mx = player[0] - player[18];
        int my = player[1] - player[19];
        // 6553600 is 2560 squared, so this needs the player more than 2560 from (player[18],
        // player[19]), and player[46] above 15 in every case.
        if (mx * mx + my * my > 6553600
                && (my < 0 && (teamFlags[GameLogic.currentTeam][0] & 1) == 1
                    || my > 0 && (teamFlags[GameLogic.currentTeam][0] & 1) == 0
                    || player[46] > 100)
                && player[46] > 15)
            shouldMove = 1;

        if (GameLogic.ballOffScreen && (nearestBlue != 0 || x < 2106))
            shouldTackle = 1;

        if (x < 6403 && dx < 5120) {
            if (x > 3701 && x < 4981) {
                int[] keeper = actorSlots[GameLogic.currentTeam ^ 1][0];

                int keeperDepth = 0;

                if ((teamFlags[GameLogic.currentTeam][0] & 1) == 1)
                    keeperDepth = keeper[1];
                else
                    keeperDepth = 32015 - keeper[1];

                // A shot needs the other keeper over 1300 from that end, and either him
                // in state 27 or 28 or a one-in-ten draw.
                if (keeperDepth > 1300)
                    if ((keeper[22] == 27)
                            || (keeper[22] == 28)
                            || MathUtil.abs(MathUtil.random() % 100) < 10) {
                        shouldShoot = 1;
                    }
            }

            if (shouldShoot == 0) {
                boolean rareChance = MathUtil.abs(MathUtil.random() % 100) < 1;
                if (nearestBlue != 0 || x <= 3701 || rareChance) {
                    shouldPass = 1;
                }
            }
        }

        int dir = player[17];

        int probeX = player[0] + (MathUtil.sinTable[dir] * 15 >> 8);
        int probeY = player[1] + (MathUtil.sinTable[(dir + 64) & 255] * 15 >> 8);
        boolean emergency = false;

        // The point 15 steps ahead along dir is tested. Leaving 0..16942 turns it 32 steps, with
        // the side chosen by player[53] (0 or 128) and the edge crossed.
        if (probeX < 0 || probeX > 16942) {
            if (player[53] == 0 && probeX < 0 || player[53] == 128 && probeX > 16942)
                objectState[15] = (dir + 32) & 255;
            else
                objectState[15] = (dir - 32) & 255;
            emergency = true;
        } else if (probeY < 0 || probeY > 32015) {
            // This branch leaves emergency false, so when no opponent is near, the heading set
            // here is replaced by player[53] below.
            if (player[53] == 0 && probeX < 8471 || player[53] == 128 && probeX > 8471)
                objectState[15] = (dir + 32) & 255;
            else
                objectState[15] = (dir - 32) & 255;
        } else {
            // turn away from opponents running towards this direction
            for (int i = 0; i < 11; ++i) {
                int[] opp = actorSlots[GameLogic.currentTeam ^ 1][i];
                if (opp[27] < 15) {
                    // df is the opponent's heading turned half round. d is folded to an absolute
                    // difference of about 0..128, and turnSign is flipped when the raw difference
                    // wraps past a half turn. A turn of 32 steps away happens only when d is 16 or
                    // less.
                    int df = (opp[26] + 128) & 255;
                    int d = df - dir;

                    int turnSign = 1;
                    if (d > 0) turnSign = 1;
                    else turnSign = -1;

                    if (d < -128 || d > 128) turnSign = -turnSign;

                    if (d < 0) d = -d;
                    if (d > 128) d = 255 - d;

                    cooldown--;
                    if (cooldown <= 0)
                        if (d <= 16) {
                            objectState[15] = (dir + 32 * (-1 * turnSign)) & 255;
                            emergency = true;
                            cooldown = 15;
                        }
                }
            }
        }

        if (!emergency && nearestBlue == 0) {
            objectState[15] = player[53];

            if (player[40] == 3 && dx > 8471 && x < 16007) {
                int ex = 0;
                if (player[0] > 8471) ex = 16942;
                ex = ex - player[0];

                int ey = 0;
                if (player[1] > 16007) ey = 32015;
                ey = ey - player[1];

                objectState[15] = MathUtil.atan2(ex, ey);
            }
        }

        if (shouldPass == 0 && shouldShoot == 0) {
            if (shouldTackle != 0 || shouldMove != 0) {
                if (GameLogic.selectedPlayer != null && GameLogic.selectedPlayer[13] != 0) {
                    player[25] = GameLogic.selectedPlayer[13] << 1 | GameLogic.currentTeam;
                    GameLogic.shootRequested = true;
                } else if (GameLogic.targetPlayer != null && GameLogic.targetPlayer[13] != 0) {
                    player[25] = GameLogic.targetPlayer[13] << 1 | GameLogic.currentTeam;
                    GameLogic.passRequested = true;
                }

                if (shouldTackle != 0) {
                    GameLogic.tackleRequested = true;
                    GameLogic.passRequested = false;
                    GameLogic.shootRequested = false;
                }
            }

            return;
        }

        GameLogic.passPending = true;
        if (shouldShoot != 0) activeSlot = 1;
        else activeSlot = 6;
    }

    private static void aimShot(int[] player, int parameters) {
        if (DebugLog.enabled)
            DebugLog.log("shoot ball aim  x:" + aimX / 256 + "  y:" + aimY / 256 + " z:" + aimZ / 256);

        teamFlags[GameLogic.currentTeam][8] += 1;

        int dx = aimX - objectState[0];
        int dy = aimY - objectState[1];

        int d = MathUtil.sqrt((dx * dx + dy * dy) >> 16);
        int angle = MathUtil.atan2(dx, dy);

        int sx = MathUtil.sinTable[angle] >> 8;
        int sy = MathUtil.sinTable[(angle + 64) & 255] >> 8;

        // Bit 0x10 gives a flat kick at fixed speed 4 along angle with [5] set to 400. Otherwise a
        // three-point trajectory is written to flightPaths[0], each coordinate divided by 4.
        if ((parameters & 0x10) != 0) {
            objectState[10] = 0;
            objectState[3] = MathUtil.sinTable[angle & 255] * 4 >> 9;
            objectState[4] = (MathUtil.sinTable[(angle + 64) & 255] * 4) >> 9;
            objectState[5] = 400;
        } else {
            objectState[10] = 64;

            objectState[3] = 0;
            objectState[4] = 12;

            flightPaths[0][0] = (objectState[0]) >> 2;
            flightPaths[0][1] = (objectState[1]) >> 2;
            flightPaths[0][2] = (objectState[2]) >> 2;

            if (d < 4) d = 4;

            int forces = 3523;
            if ((parameters & 0x10) != 0) forces = 1500;
            if ((parameters & 32) != 0) forces = 100;
            else if (activeSlot == 3 && GameLogic.setPieceTaker != null
                    && (GameLogic.setPieceTaker[28] > 30))
                if (angle < MathUtil.atan2(8471 - objectState[0], (player[53] == 0 ? 32015 : 0) - objectState[1])) {
                    sx = MathUtil.sinTable[(angle - 10) & 255] >> 8;
                    sy = MathUtil.sinTable[(angle + 64 - 10) & 255] >> 8;
                } else {
                    sx = MathUtil.sinTable[(angle + 10) & 255] >> 8;
                    sy = MathUtil.sinTable[(angle + 64 + 10) & 255] >> 8;
                }

            flightPaths[0][3] = ((objectState[0] + sx * d / 4) >> 2);
            flightPaths[0][4] = ((objectState[1] + sy * d / 4) >> 2);
            flightPaths[0][5] = ((aimZ << 8) + forces * d) >> 10;
            if (d > 10) {
                int lift = 3523;
                if ((parameters & 0x10) != 0) lift = 1500;

                if ((parameters & 32) != 0) lift = 200;
                else if (activeSlot == 3 && GameLogic.setPieceTaker != null
                        && (GameLogic.setPieceTaker[28] > 30))
                    if (angle < MathUtil.atan2(8471 - objectState[0], (player[53] == 0 ? 32015 : 0) - objectState[1])) {
                        sx = MathUtil.sinTable[(angle - 5) & 255] >> 8;
                        sy = MathUtil.sinTable[(angle + 64 - 5) & 255] >> 8;
                    } else {
                        sx = MathUtil.sinTable[(angle + 5) & 255] >> 8;
                        sy = MathUtil.sinTable[(angle + 64 + 5) & 255] >> 8;
                    }

                flightPaths[0][6] = ((objectState[0] + sx * d * 3 / 4) >> 2);
                flightPaths[0][7] = ((objectState[1] + sy * d * 3 / 4) >> 2);
                flightPaths[0][8] = ((aimZ << 8) + lift * d) >> 10;
            } else {
                flightPaths[0][6] = flightPaths[0][3];
                flightPaths[0][7] = flightPaths[0][4];

                int lift = 3523;
                if ((parameters & 0x10) != 0)
                    lift = 1600;
                if ((parameters & 32) != 0)
                    lift = 200;
                flightPaths[0][5] = ((aimZ << 8) + lift * d) >> 10;
                flightPaths[0][8] = ((aimZ << 8) + lift * d) >> 10;
            }

            flightPaths[0][9] = (aimX) >> 2;
            flightPaths[0][10] = (aimY) >> 2;
            flightPaths[0][11] = (aimZ) >> 2;

            // This is a base of 60 plus 8 per point of player[29], 40 more past distance 30, then
            // held to 500..900. player[29] of 10 gives 140, which is raised to 500.
            aimDistance = 60 + player[29] * 8;
            if (d > 30) aimDistance += 40;
            aimDistance = MathUtil.max(aimDistance, 500);
            aimDistance = MathUtil.min(aimDistance, 900);

            // pathStep turns distance into a speed step: (d << 8) / aimDistance, then 256 divided
            // by that. For d 100 and aimDistance 500, 25600 / 500 is 51 and 256 / 51 is 5. A short
            // kick whose quotient is 0 gets 4 instead of dividing by zero.
            int pathStep = (d << 8) / aimDistance;

            if (pathStep != 0) pathStep = 256 / pathStep;
            else pathStep = 4;
            objectState[4] = pathStep;

            if (parameters == 4) objectState[10] = 0;
        }

        ballCarrier = null;
        GameLogic.passPending = false;
        GameLogic.tackleIntent = false;
    }

    private static void randomKick(int[] player) {
        objectState[10] = 0;

        int angle, force;
        if (player[40] == 0) {
            angle = player[53] + MathUtil.random() % 24;
            force = 6;
        } else {
            angle = player[17] + MathUtil.random() % 24;
            force = 5;
        }

        objectState[3] = (MathUtil.sinTable[angle & 255] * force >> 9);
        objectState[4] = (MathUtil.sinTable[(angle + 64) & 255] * force >> 9);
        objectState[5] = (80 * force);

        GameLogic.passPending = false;
        GameLogic.tackleIntent = false;

        GameLogic.pendingPass = false;
        ballCarrier = null;
    }

    private static void setPassMotion(int[] player) {
        objectState[10] = 0;

        objectState[3] = MathUtil.sinTable[player[17] & 255] * 3 >> 9;
        objectState[4] = MathUtil.sinTable[(player[17] + 64) & 255] * 3 >> 9;

        GameLogic.passPending = false;
        GameLogic.tackleIntent = false;

        GameLogic.pendingPass = false;
        GameLogic.pendingHeader = false;

        ballCarrier = null;
    }

    private static int getDefaultRange() {
        return 10;
    }

    private static void stepPosition(int team, int[] player, int[] ball) {
        int goalY = (teamFlags[team][0] & 1) == 0 ? 0 : 32015;
        int ax = ball[0] - 8471;
        int ay = ball[1] - goalY;

        int radius = player[47];
        // d is player[47] capped by player[27], the distance to the ball, and raised to at
        // least 1, so a ball at the keeper's feet does not divide by zero.
        int d = MathUtil.max(MathUtil.min(radius, player[27]), 1);

        int ox = 8471 + ax / d;
        int oy = goalY + ay / d;

        player[18] = ox;
        player[19] = oy;
    }

    private static void steerToward(int team, int[] player, int[] ball) {
        int ax = 8471 + (player[0] - 8471 >> 1);
        int ay0 = 0;

        if ((teamFlags[team][0] & 1) == 0) {
            ay0 = 0;
        } else
            ay0 = 32015;

        int dy = player[1] - ball[1];
        if ((teamFlags[team][0] & 1) == 0)
            dy = -dy;

        int dir = MathUtil.atan2(player[3], player[4]);
        int dd = MathUtil.angleDistance(dir, player[17]);
        if (dd > 64) {
            if (ball[1] < player[1]) {
                // Indexing by player[17] >> 6 needs player[17] in 0..255, giving one entry per
                // quarter turn. A turn animation is used when the move direction differs from
                // player[17] by more than 64.
                setAnimation(player, turnAnimsBallBehind[player[17] >> 6]);
            } else
                setAnimation(player, turnAnimsBallAhead[player[17] >> 6]);
        } else {
            setAnimation(player, 16);
        }

        int angle = 0;
        int spd = 0;

        if (dy >= 0) {
            player[6] = 200;
            // aim at the position the ball will have a few steps ahead
            ax = ax - (ball[0] + ball[3] * 5);
            ay0 = ay0 - (ball[1] + ball[4] * 5);
            int range = MathUtil.sqrt(ax * ax + ay0 * ay0 >> 16);
            angle = MathUtil.atan2(ax, ay0);
            // player[47] only shrinks here, toward the distance to the aim point in units of 256.
            player[47] = MathUtil.min(player[47], range);
            int radius = player[47];
            spd = MathUtil.max(radius, 1);
        } else {
            player[6] = 290;
            int radius = player[47];
            player[48] = 10;
            radius = MathUtil.max(radius, 1);
            spd = radius;
            if (ball[0] < 8471) {
                ax = ax - (ball[0] + (radius << 7));
            } else
                ax = ax - (ball[0] - (radius << 7));
            angle = MathUtil.atan2(ax, ay0 - ball[1]);
        }
        // player[6] is halved unless player[51] is 16, so 200 becomes 100 and 290 becomes 145.
        if (player[51] != 16) player[6] >>= 1;

        ax = ball[0] + (MathUtil.sinTable[angle & 0xff] * spd >> 8);
        int ay = ball[1] + (MathUtil.sinTable[(angle + 0x40) & 0xff] * spd >> 8);

        ax = MathUtil.min(MathUtil.max(ax, 0), 16942);
        ay = MathUtil.min(MathUtil.max(ay, 0), 32015);

        player[18] = ax;
        player[19] = ay;
    }

    /**
     * AI logic
     */
    public static void pickTarget() {
        boolean isAI = (teamFlags[GameLogic.currentTeam][0] & 2) == 0;

        if (isAI) {
            if (GameLogic.gameState == 32) {
                if (GameLogic.setPieceTaker != null
                        && GameLogic.setPieceTaker[22] == 12) {
                    // Never back to the taker: his throw would land on the line, in his own hands.
                    if (GameLogic.selectedPlayer != null && GameLogic.selectedPlayer != GameLogic.setPieceTaker) {
                        GameLogic.pendingShot = true;
                        GameLogic.shootRequested = true;
                        GameLogic.setPieceTaker[25] = (GameLogic.selectedPlayer[13] << 1) | GameLogic.currentTeam;
                    } else if (GameLogic.targetPlayer != null) {
                        GameLogic.pendingSetPiece = true;
                        GameLogic.passRequested = true;
                        GameLogic.setPieceTaker[25] = (GameLogic.targetPlayer[13] << 1) | GameLogic.currentTeam;
                    } else {
                        int oa = GameLogic.setPieceTaker[16]
                                + MathUtil.random() % 64;

                        GameLogic.setPieceTaker[16] &= 0xff;
                        if (GameLogic.setPieceTaker[0] < 8471)
                            oa = MathUtil.min(MathUtil.max(oa, 128),
                                    0xff);
                        else
                            oa = MathUtil.min(MathUtil.max(oa, 0), 128);
                        GameLogic.setPieceTaker[16] = oa;

                        GameLogic.selectedPlayer = GameLogic.findNearestPlayer(GameLogic.setPieceTaker, GameLogic.currentTeam, 0);
                    }
                }
            }

            if (GameLogic.gameState == 1024) {
                if ((GameLogic.substate == 0x4000) &&
                        (GameLogic.setPieceTaker != null) && (GameLogic.setPieceTaker[22] == 12)) {
                    GameLogic.stateTimer--;
                    if (GameLogic.stateTimer <= 64) {
                        // random throw towards the own goal line
                        int r = MathUtil.random() % 2560;
                        if (r > 0)
                            r = MathUtil.max(r, 1280);
                        else
                            r = MathUtil.min(r, -1280);

                        MathUtil.random();
                        MathUtil.random();

                        GameLogic.paused = true;

                        GameLogic.aimPoint[0] = 8471 + r;

                        GameLogic.aimPoint[1] =
                                (teamFlags[GameLogic.currentTeam][0] & 1) == 0 ? 0 : 32015;
                        GameLogic.aimPoint[2] = 343 + MathUtil.random() % 768;

                        GameLogic.passPending = true;
                        activeSlot = 3;
                    }
                }
            }

            if (GameLogic.gameState == 8192) {
                if (GameLogic.setPieceTaker != null && GameLogic.setPieceTaker[22] == 12) {
                    GameLogic.stateTimer--;
                    if (GameLogic.stateTimer <= 0) {
                        int yp = objectState[1];

                        if ((teamFlags[GameLogic.currentTeam][0] & 1) == 0)
                            yp = 32015 - yp;

                        if ((MathUtil.random() & 255) > 64 && yp < 10240 && yp > 0) {
                            // make a random large throw
                            int r = MathUtil.random() % 2560;
                            if (r > 0)
                                r = MathUtil.max(r, 1280);
                            else
                                r = MathUtil.min(r, -1280);

                            MathUtil.random();
                            MathUtil.random();

                            GameLogic.paused = true;

                            GameLogic.aimPoint[0] = 8471 + r;

                            GameLogic.aimPoint[1] =
                                    (teamFlags[GameLogic.currentTeam][0] & 1) == 0 ? 100 : 31915;
                            GameLogic.aimPoint[2] = 343 + MathUtil.random() % 768;

                            GameLogic.passPending = true;
                            activeSlot = 3;
                        } else {
                            int[] bestPlayer = null;
                            int bestD = 0;

                            bestPlayer = GameLogic.findNearestPlayer(GameLogic.setPieceTaker, 1, 0);

                            bestD = 0;
                            if (GameLogic.setPieceTaker[53] == 128) bestD = 32015;
                            // pick the team mate furthest up the field
                            for (int slotIndex = 1; slotIndex < 11; slotIndex++) {
                                int[] candidate = actorSlots[GameLogic.getActiveTeam() ^ 1][slotIndex];

                                if (slotIndex != GameLogic.setPieceTaker[13] && candidate[27] < 60) {
                                    if (GameLogic.setPieceTaker[53] == 128) {
                                        if (candidate[1] >> 8 < bestD &&
                                                candidate[1] < GameLogic.setPieceTaker[1]) {
                                            bestD = candidate[1] >> 8;
                                            bestPlayer = candidate;
                                        }
                                    } else {
                                        if (candidate[1] >> 8 > bestD &&
                                                candidate[1] > GameLogic.setPieceTaker[1]) {
                                            bestD = candidate[1] >> 8;
                                            bestPlayer = candidate;
                                        }
                                    }
                                }
                            }
                            GameLogic.selectedPlayer = bestPlayer;

                            GameLogic.switchRequested = true;

                            GameLogic.shootRequested = true;
                            GameLogic.setPieceTaker[25] = (GameLogic.selectedPlayer[13] << 1) | 1;
                        }
                    }
                }
            }

            if ((GameLogic.gameState & 0x24000000) != 0) {
                GameLogic.stateTimer--;
                if (GameLogic.stateTimer <= 0) {
                    if (GameLogic.gameMode == 1) {
                        int r = MathUtil.random() & 15;
                        if (r > 12) {
                            if (GameLogic.nearestPlayer != null) {
                                GameLogic.shotTarget = null;
                                GameLogic.passTarget = null;

                                GameLogic.shootRequested = true;
                            }
                        } else {
                            if (GameLogic.shotTarget != null) {
                                GameLogic.passRequested = true;
                            }
                        }
                    } else if (GameLogic.gameMode == 2) {
                        if (GameLogic.shotTarget != null) {
                            GameLogic.passRequested = true;
                        }
                    }
                }
            }

            if ((GameLogic.gameState & 0x40) != 0) {
                if ((GameLogic.substate & 0x60000) != 0) {
                    if (GameLogic.setPieceTaker != null && GameLogic.setPieceTaker[22] == 12) {
                        if (GameLogic.aimPoint != null) {
                            GameLogic.aimPoint[0] = (MathUtil.random() % 20 << 8) + 8471;
                            GameLogic.aimPoint[0] = MathUtil.max(GameLogic.aimPoint[0], 3840);
                            GameLogic.aimPoint[0] = MathUtil.min(GameLogic.aimPoint[0], 13102);

                            if (objectState[1] < 16007) {
                                GameLogic.aimPoint[1] = (MathUtil.random() % 10 << 8) + 2808;

                                GameLogic.aimPoint[1] = MathUtil.min(GameLogic.aimPoint[1], 6400);
                                GameLogic.aimPoint[1] = MathUtil.max(GameLogic.aimPoint[1], 512);
                            } else {
                                GameLogic.aimPoint[1] = (MathUtil.random() % 10 << 8) + 29207;

                                GameLogic.aimPoint[1] = MathUtil.min(GameLogic.aimPoint[1], 31503);
                                GameLogic.aimPoint[1] = MathUtil.max(GameLogic.aimPoint[1], 25615);
                            }

                            GameLogic.selectedPlayer = GameLogic.findNearestPlayer(GameLogic.aimPoint, 1, 0);

                            if (GameLogic.selectedPlayer != null) {
                                GameLogic.pendingShot = true;

                                GameLogic.shootRequested = true;
                                GameLogic.setPieceTaker[25] = (GameLogic.selectedPlayer[13] << 1) | 1;
                            }
                        }
                    }
                }
            }
        }
    }

    private static void buildMovePath(int[] player, int mode, int parameters, int quality) {
        int[] path = flightPaths[1];

        int x2 = player[0];
        int y2 = player[1];
        int h = 85;
        int sd = 384;

        int pathFrames = Platform.animLengths[quality][4] - Platform.animLengths[quality][3];

        if (mode == 1 || mode == 3) {
            if ((parameters & 0x400) != 0) {
                h = 343;
                sd = 512;
                pathFrames = MathUtil.min(pathFrames * 2, Platform.animLengths[quality][4]);
            }

            // 0x100 takes precedence over 0x200, and the midpoint sits halfway toward the
            // shifted x2.
            if ((parameters & 0x100) != 0) {
                x2 = x2 - sd;
            } else if ((parameters & 0x200) != 0) {
                x2 = x2 + sd;
            }
        } else if (mode == 2) {
            pathFrames = MathUtil.min(pathFrames * 2, Platform.animLengths[quality][4]);
        }

        path[0] = player[0] >> 2; // start x
        path[1] = player[1] >> 2; // start y
        path[2] = 0;

        path[3] = (player[0] + ((x2 - player[0]) >> 1)) >> 2; // midpoint x
        path[4] = (player[1] + ((y2 - player[1]) >> 1)) >> 2; // midpoint y
        path[5] = h >> 2;

        path[6] = flightPaths[1][3];
        path[7] = flightPaths[1][4];
        path[8] = flightPaths[1][5];

        path[9] = x2 >> 2;
        path[10] = y2 >> 2;
        path[11] = 0;

        player[3] = 0;
        // j is at least 1, so the division cannot fail. pathStep is 256 / j and player[3] holds
        // the remainder. For j 100, pathStep is 2 and player[3] is 56; for j above 256, pathStep
        // is 0 and player[3] is 256.
        int j = MathUtil.max(pathFrames, 1);

        int pathStep = 256 / j;
        if (pathStep * j < 256) {
            player[3] = 256 - pathStep * j;
        }
        player[4] = pathStep;
        player[10] |= 0x800000;
    }

    public static int findBestSlot(int team) {
        int best = 0, bestScore = 0;

        for (int player = 1; player < 11; player++) {
            computeScore(actorSlots[team][player]);
        }

        for (int slotIndex = 0; slotIndex < GameRenderer.substitutionCount; ++slotIndex) {
            int[] substitute = substitutes[slotIndex * 2 + 1];
            computeScore(substitute);
        }

        best = 0;
        bestScore = 0;
        for (int slotIndex = 1; slotIndex < 20; ++slotIndex) {
            if (actionCounts[slotIndex][11] > bestScore) {
                bestScore = actionCounts[slotIndex][11];
                best = slotIndex;
            }
        }

        return best;
    }

    // weighted score of the player's row in actionCounts, stored in column 11
    private static final void computeScore(int[] player) {
        int ax = 0;

        final byte quality[] = new byte[]{1, 1, 2, 2, 1, 3, -1, -1, -2, 1, 2, 1, 3, 2, 2, 1, 3, -2, -1, -1, 1, 1, 1, 2, 2, 3, 1, 3, -2, -1, -1, 1, 2};

        int pa = 0;
        int s = player[45];

        // player[40] selects an 11-weight block of the 33-entry table: 1 uses entries 0..10, 2
        // uses 11..21, and any other value uses 22..32.
        if (player[40] == 1)
            pa = 0;
        else if (player[40] == 2)
            pa = 11;
        else
            pa = 22;

        for (int m = 0; m < 11; m++) {
            int r = actionCounts[s][m];
            ax += r * quality[pa + m];
        }

        actionCounts[s][11] = ax;
    }

    public static void copyRowToTeam() {
        for (int m = 0; m < 7; m++)
            GameRenderer.flags[10 + m] = actionCounts[bestSlot][m];
    }

    public static void setSource(int[] player, int groupIndex) {
        sourcePlayer = player;
        sourceGroup = groupIndex;
        sourceCountdown = 24;
    }

    // nearest filled slot around the direction, searching both ways
    private static int findFreeSlot(int slotIndex, int angle) {
        int m = 0;
        int b = ((angle + 16) & 255) >> 5;

        while (Platform.animFrames[slotIndex][(b + m) & 7] == null) {
            if (Platform.animFrames[slotIndex][(b - m) & 7] != null) {
                return (b - m) & 7;
            }

            m++;
        }
        return (b + m) & 7;
    }
}
