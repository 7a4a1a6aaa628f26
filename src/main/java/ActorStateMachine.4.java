public final class ActorStateMachine {
    public static int activeSlot;
    public static int frameCount;
    public static int ballOwner;
    public static int[] activeSpriteData;
    private static int pendingFlags;
    public static int[] activePlayer;
    public static short[][] playerFlags;
    public static int[] objectState;
    public static int[][][] actorSlots;
    public static short[] animFrames;
    public static int[] queuedMoves = new int[2];
    public static int[] slotIndices = {2, 3, 4};
    public static int[] carriedEntity;
    public static int[] activeBattler;
    public static int[] activeActor;
    private static boolean paused = false;
    public static int[][] actionCounts;
    public static int[][] attributeTable = new int[22][];
    public static int[][] battlerTimers;
    private static int chainCount;
    public static int aimY;

    // Steers around opposing players standing in the target's direction; returns the point to head for,
    // or null when no usable detour exists.
    private static int[] computeApproach(int[] actor, int[] target) {
        // The result is the shared queuedMoves array, so each call overwrites the point returned
        // by the previous one.
        int[] result = queuedMoves;
        if (actor == null || target == null) {
            return null;
        }
        int count = 0;
        // Angles run 0 to 255 with wraparound, so adding 128 reverses the target's bearing.
        int targetDir = target[26] + 128 & 0xFF;
        for (int team = 0; team < 2; team++) {
            if (team == (GameLogic.currentTeam ^ 1)) {
                for (int i = 0; i < 11; i++) {
                    int[] blocker;
                    // Only the team opposite currentTeam is scanned. A blocker must lie within 32
                    // units (an eighth of a turn) of that reversed bearing and have a [27] value
                    // below 1.25 times the target's; for target[27] = 40 that limit is 50.
                    if ((blocker = actorSlots[team][i]) != actor && blocker != target && blocker[27] < 30 && MathUtil.angleDistance(blocker[26] + 128 & 0xFF, targetDir) <= 32 &&
                            blocker[27] < target[27] * 320 >> 8) {
                        attributeTable[count++] = blocker;
                    }
                }
            }
        }
        int targetScore = 270 + (50 - target[27]);
        // The divisor becomes zero when [27] is 320, hence the guard. For [27] = 40 the result is
        // 10240 / 280 = 36.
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
            // Swapped so that leftDir to rightDir is the shorter arc around the blocker.
            if (MathUtil.abs(leftDelta) > MathUtil.abs(rightDelta)) {
                int temp = leftDir;
                leftDir = rightDir;
                rightDir = temp;
            }
            // Each edge only moves when the current heading falls inside this blocker's arc. The
            // two candidates therefore slide past blockers in opposite directions.
            if (MathUtil.isAngleBetween(relaxedDir, leftDir, rightDir)) {
                relaxedDir = leftDir;
            }
            if (MathUtil.isAngleBetween(strictDir, leftDir, rightDir)) {
                strictDir = rightDir;
            }
        }

        int postureObstructed = target[27];
        int chosenDir = MathUtil.angleDistance(relaxedDir, targetDir) < MathUtil.angleDistance(strictDir, targetDir) ? relaxedDir : strictDir;
        // Null is returned when nothing deflected the heading, or when the detour is 26 or more
        // units (about 37 degrees) off the direct bearing.
        if (chosenDir != targetDir && MathUtil.angleDistance(chosenDir, targetDir) < 26) {
            result[0] = actor[0] + (MathUtil.sinTable[chosenDir + 0 & 0xFF] * postureObstructed >> 8);
            result[1] = actor[1] + (MathUtil.sinTable[chosenDir + 64 & 0xFF] * postureObstructed >> 8);
            return result;
        }

        return null;
    }

    public static void applyAction(int[] actor, short[] flags, int team) {

        activeBattler = null;


        int containumOpponents = 0;
        if (GameLogic.currentTeam != team) {
            containumOpponents = 1;
        }

        playerFlags[0][1] = 0;
        playerFlags[1][1] = 0;
        GameLogic.headerRequested = false;
        GameLogic.tackleIntent = false;
        paused = false;
        GameLogic.kickBlocked = false;
        GameLogic.tackleRequested = false;
        GameLogic.pendingPass = false;
        GameLogic.passPending = false;
        GameLogic.shootRequested = false;
        GameLogic.pendingHeader = false;

        if (containumOpponents != 0) {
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
        // The previous owner is released if it is still in state 9, 37 or 38. This read must
        // precede the overwrite of objectState[14] below.
        if ((state = actorSlots[objectState[14] & 1][objectState[14] >> 1][22]) == 9 || state == 38 ||
                state == 37) {
            if (team == GameLogic.currentTeam) {
                applyMoveEffect(actorSlots[ownerSlot & 1][ownerSlot >> 1], -1, 0, 0, 0);
            } else {
                applyMoveEffect(actorSlots[ownerSlot & 1][ownerSlot >> 1], ownerSlot & 1, 0, 0, 14);
                if ((playerFlags[ownerSlot & 1][0] & 0x2) == 2 && actorSlots[ownerSlot & 1][ownerSlot >> 1] == activeActor) {
                    activeActor = null;
                }
            }
        }

        if (actor[22] != 85 && actor[22] != 98 && actor[22] != 104 && actor[22] != 49 && actor[22] != 50 && actor[22] != 52 &&
                actor[22] != 39 && actor[22] != 44 && actor[22] != 46 && actor[22] != 53 && actor[22] != 114 && actor[22] != 55 &&
                actor[22] != 56 && actor[22] != 57) {
            // Only indices 3 and 4 are copied. Index 5 keeps its old value and is still halved.
            System.arraycopy(actor, 3, objectState, 3, 2);
            objectState[3] >>= 1;
            objectState[4] >>= 1;
            objectState[5] >>= 1;
        }
        if (actor[22] != 9 && actor[13] != 0) {
            // The ball is placed just ahead of the actor along its facing [17]. This is skipped
            // for player index 0 and for state 9.
            objectState[0] = actor[0] + (MathUtil.sinTable[actor[17] & 0xFF] * 243 >> 16);
            objectState[1] = actor[1] + (MathUtil.sinTable[actor[17] + 64 & 0xFF] * 243 >> 16);
        }
        objectState[6] = 0;
        objectState[10] = 0;
        // objectState[10] ends up holding exactly 0x80.
        objectState[10] = objectState[10] | 0x80;
        GameLogic.currentTeam = team;
        // The new owner is packed in the same layout the previous owner was read from above.
        objectState[14] = actor[13] << 1 | team;

        if (actor[13] != 0) {
            // States 96, 77 and 65 deliberately leave the actor's state untouched.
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



        if (GameLogic.gameMode == 4 && containumOpponents != 0) {
            GameLogic.stoppageTimer = 20;
        } else if (GameLogic.gameMode == 3 || GameLogic.gameMode == 1 && GameLogic.periodIndex == 4) {
            GameLogic.recordPenalty(false);
        }
    }

    public static void setPhase(int team, int phase) {
        // Phase 2 changes nothing.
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
            // The loop starts at 1, so player 0 is never sent to state 74. Players with bit
            // 0x1000000 of [10] set are skipped.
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
                // Players line up 768 units apart: x = 0, -768, -1536 and so on.
                actorSlots[team][i][0] = -offset << 8;
                // Start y spreads up to 511 units from 16007, and the target y up to 2046. Bit 0
                // of the team flags picks the side.
                actorSlots[team][i][1] = 16007 + (MathUtil.random() & 0xFFFF) % 512 * ((playerFlags[team][0] & 1) == 1 ? 1 : -1);
                actorSlots[team][i][17] = 64;
                applyMoveEffect(actorSlots[team][i], team, 8471, 16007 + (MathUtil.random() & 0xFFFF) % 1024 *
                        ((playerFlags[team][0] & 1) == 1 ? 2 : -2), 3);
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
        // A value of 2 at [43] marks the player unavailable.
        if (target[43] != 2) {
            return target;
        }
        // The fallback scans 10 down to 1 and never returns player 0. Null means every one of them
        // is unavailable.
        for (int i = 10; i > 0; i--) {
            if ((target = actorSlots[team][i])[43] != 2) {
                return target;
            }
        }
        return null;
    }

    private static boolean advancePosition(int[] actor) {
        // [3] is progress toward 256 and [4] is the step. On completion the endpoint is evaluated
        // one step earlier and then at 256, and [3..5] are reused to hold that last-frame movement
        // as velocity.
        if (actor[3] + actor[4] >= 256) {
            actor[3] = 256 - actor[4];
            GameLogic.interpolatePosition(actor, 256 - actor[4], battlerTimers[1]);
            int x = actor[0];
            int y = actor[1];
            int z = actor[2];
            actor[3] = 256;
            GameLogic.interpolatePosition(actor, 256, battlerTimers[1]);
            actor[3] = actor[0] - x;
            actor[4] = actor[1] - y;
            actor[5] = actor[2] - z;
            // Clears bit 0x800000 once the move completes, and true is returned only then.
            actor[10] &= 0xFF7FFFFF;
            return true;
        }
        actor[3] += actor[4];
        GameLogic.interpolatePosition(actor, actor[3], battlerTimers[1]);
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

    private static void startSequence(int[] actor, int[] sprite, int flags, int state) {
        // Next state, sprite and flags are stored before applyMoveEffect enters state 37, which
        // may rely on them.
        GameLogic.nextState = state;
        activeSpriteData = sprite;
        pendingFlags = flags;
        if (hasFlag(flags, 32)) {
            objectState[10] = objectState[10] | 0x2000;
        }
        // 3270 is a multi-bit mask, so any one of its bits selects animation 18.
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
        if ((playerFlags[GameLogic.currentTeam][0] & 0x2) == 2) {
            activeActor = null;
        }
    }

    // Picks the team-mate best placed in the facing direction, and one further away along it.
    private static void selectNearestEntity(int[] actor, boolean opponent) {
        // A recent reselection is kept while the cooldown runs and the direction has moved less
        // than 32 units.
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
                GameLogic.substitutePlayer = null;
            } else {
                GameLogic.selectedPlayer = null;
            }
        }
        if (!GameLogic.pendingSetPiece) {
            if (opponent) {
                GameLogic.previousBall = null;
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
            // With the ball off screen, candidates are judged against the bearing to a fixed point
            // whose y depends on team side.
            if (GameLogic.ballOffScreen) {
                int dx = 8471 - actor[0];
                int dy;
                if ((playerFlags[team][0] & 1) == 1) {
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
                    // One unit of [27] weighs 640 and one unit of angle 426. Only candidates
                    // within a quarter turn qualify.
                    int dist = 640 * level + 426 * diff;
                    if (diff < 64 && dist < bestDist) {
                        bestDist = dist;
                        if (opponent) {
                            GameLogic.substitutePlayer = candidate;
                        } else {
                            GameLogic.selectedPlayer = candidate;
                        }
                    }
                }
            } else if (!GameLogic.pendingSetPiece && diff < 10 && level < lateGameDist &&
                    candidate[40] != 0) {
                if (opponent) {
                    GameLogic.previousBall = candidate;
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
            // For [29] = 50 this gives 20 + 1501 / 100 = 35, while the other branch gives 25 +
            // 2001 / 100 = 45.
            return 20 + (1 + actor[29] * 30) / 100;
        }
        return 25 + (1 + actor[29] * 40) / 100;
    }
}
