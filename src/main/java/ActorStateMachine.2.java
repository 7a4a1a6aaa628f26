public final class ActorStateMachine {
    public static int activeSlot;
    public static int auxState;
    public static int ballOwner;
    public static int speedFactor;
    public static int[] activeSpriteData;
    private static int pendingFlags;
    public static int reboundTimer;
    public static int[] activePlayer;
    public static int[][] actionCounts;
    public static int holdBallIndex;
    /**
     * Indexed as [team][slot index]. The team is always masked to 0 or 1 before lookup.
     */
    public static int[][][] actorSlots;
    /**
     * Slot 14 packs the holding actor as slot index << 1 | team. For example, index 3 of team 1 is
     * 7. Every reader splits it again as actorSlots[holder & 1][holder >> 1].
     */
    public static int[] objectState;
    public static short[][] playerFlags;
    public static int[][] moveBuffers;
    public static int phase;
    public static int[] moveInfo;
    public static short[] actionParams;
    public static byte[] actionBytes;
    public static int[] effectTable;
    public static int[] activeBattler;
    public static int[] activeActor;
    public static int[] carriedEntity;
    private static int holdCount;
    private static int holdMode;
    public static int[][] battlerTimers;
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
        // dx and dy are set only in actions 30 and 85. In 85 they are also passed on to
        // applyMoveEffect.
        int dx = 0;
        int dy = 0;
        int actionCode = actor[22];
        boolean handled = false;
        int team = teamId;
        int actorType = actor[13];
        // Action codes 39-57 and 112-113 each own a five-entry row in moveInfo
        if (actionCode >= 39 && actionCode <= 57 || actionCode >= 112 && actionCode <= 113) {
            // Each listed action owns five moveInfo entries, and column 4 holds the flag bits.
            // Worked rows: 39 gives 0, 57 gives 90, 112 gives 90 and 113 gives 95.
            int moveRow = (actor[22] - 39) * 5;
            if (actionCode >= 112 && actionCode <= 113) {
                moveRow = (18 + actionCode - 112) * 5;
            }
            handled = true;
            actor[10] |= 1;
            // 8388608 is 0x800000, the same bit cleared below. While it is set, the actor is moved
            // by advancePosition. When that reports true, the bit and the velocity are cleared
            // together so the move stops dead.
            if (hasFlag(actor[10], 8388608)) {
                actor[10] |= 1;
                if (advancePosition(actor)) {
                    actor[10] &= ~0x800000;
                    clearVelocity(actor);
                }
            }
            actor[24]--;
            // The end-of-move branch runs only on the frame the timer reaches exactly 0 with
            // actor[2] <= 0. A timer that skips past 0 never ends the move here.
            if (actor[24] == 0 && actor[2] <= 0) {
                // In mode 4 with flag 0x40 nothing is chained. The stoppage countdown is started
                // at 20 only when it is not already running, so a running countdown is never
                // restarted.
                if (MatchEngine.gameMode == 4 && (moveInfo[moveRow + 4] & 0x40) != 0) {
                    if (MatchEngine.stoppageTimer <= 0) {
                        MatchEngine.stoppageTimer = 20;
                    }
                } else {
                    // When neither 0x80 nor 0x04 is set, the follow-up action comes from column 2
                    // and the frame ends immediately.
                    if ((moveInfo[moveRow + 4] & 0x84) == 0) {
                        applyMoveEffect(actor, team, 0, 0, moveInfo[moveRow + 2]);
                        return true;
                    }
                    if (MatchEngine.gameMode == 1 || MatchEngine.gameMode == 2) {
                        MatchEngine.setState(1, 32, -1, -1);
                    }
                    if ((moveInfo[moveRow + 4] & 0x800) != 0) {
                        // actor[23] is written after applyMoveEffect, so 29 is the value left in
                        // slot 23 whatever the call stored there.
                        applyMoveEffect(actor, team, 0, 0, 90);
                        actor[23] = 29;
                        return true;
                    }
                    applyMoveEffect(actor, team, 0, 0, 29);
                }
            } else if (actor[24] == Platform.actionTable[actor[51]][3] && MatchEngine.gameState == 2 && (objectState[10] & 0x100) == 0) {
                if ((moveInfo[moveRow + 4] & 0x1000) != 0) {
                    if ((objectState[10] & 0x40) != 0) {
                        MatchEngine.restoreBallVelocity();
                    }
                    objectState[10] &= 0x100;
                }
                if ((moveInfo[moveRow + 4] & 0x1000) != 0) {
                    objectState[5] += 512;
                }
                if ((moveInfo[moveRow + 4] & 0x4000) != 0) {
                    // Adding 64 to a 0-255 angle reads the quarter-turn-shifted value. The 0x8000
                    // variant below adds another 128, a half turn, and shifts by 9 instead of 8,
                    // giving half the magnitude.
                    objectState[4] = MathUtil.sinTable[actor[17] + 64 & 0xff] >> 8;
                    // The sideways velocity is ±256, and the sign follows battlerTimers[1][9] -
                    // battlerTimers[1][0]. The 0x8000 variant uses ±384.
                    objectState[3] = (battlerTimers[1][9] - battlerTimers[1][0] > 0 ? 1 : -1) * 256;
                }
                if ((moveInfo[moveRow + 4] & 0x8000) != 0) {
                    objectState[4] = MathUtil.sinTable[actor[17] + 64 + 128 & 0xff] >> 9;
                    objectState[3] = (battlerTimers[1][9] - battlerTimers[1][0] > 0 ? 1 : -1) * 384;
                }
                if ((moveInfo[moveRow + 4] & 0x2000) != 0) {
                    applyAction(actor, playerFlags[team], team);
                }
                if ((moveInfo[moveRow + 4] & 0x9000) != 0) {
                    objectState[10] &= 0x100;
                }
                // A negative column 3 means there is no follow-up action on the contact frame.
                if (moveInfo[moveRow + 3] >= 0) {
                    applyMoveEffect(actor, team, 0, 0, moveInfo[moveRow + 3]);
                    return true;
                }
            }
            // With flag 0x80 the object is re-attached to the actor every frame. Its velocity is
            // cleared first so it does not drift away from the attach point.
            if ((moveInfo[moveRow + 4] & 0x80) != 0) {
                clearVelocity(objectState);
                attachBall(actor, objectState, 0, 3);
                applyAction(actor, playerFlags[team], team);
                objectState[10] |= 0x20000;
                actor[10] |= 0x2000;
            }
        }
        switch (actor[22]) {
            case 0:
                if (actorType == 0) {
                    applyMoveEffect(actor, team, 0, 0, 26);
                    return true;
                }
                actor[17] = actor[26];
                if (actor[24] <= 0 && MatchEngine.gameMode != 5) {
                    // While game state bits 0x20000100 are set, the counter is reset every frame,
                    // so it never reaches its limit.
                    if ((MatchEngine.gameState & 0x20000100) != 0) {
                        actor[21] = 0;
                    }
                    // The counter must exceed actor[38] + (actor[27] + 1) / 256 before the actor
                    // re-faces or returns home. For example, actor[38] = 10 and actor[27] = 511
                    // give a limit of 12.
                    if (++actor[21] > actor[38] + (actor[27] + 1) / 256) {
                        actor[21] = 0;
                        int offX = actor[0] - actor[18];
                        int offY = actor[1] - actor[19];
                        // 531441 is 729 squared, so the actor walks back to (actor[18], actor[19])
                        // with action 71 when it is more than 729 units away.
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
            case 9:
                {
                    activeBattler = actor;
                    if (actor == activePlayer) {
                        actor = activePlayer;
                    }
                    // Power climbs 32 per frame while at most 350, so it peaks at 382.
                    if (actor[6] <= 350) {
                        actor[6] += 32;
                    }
                    if ((actor[10] & 0x200) != 0) {
                        actor[10] &= ~0x200;
                    }
                    int spareIndex = 0;
                    int shotTaken = 0;
                    actor[46]++;
                    // Nearest-entity selection alternates: even frames pass false and odd frames
                    // pass true. In mode 5 only the odd-frame call runs.
                    if (MatchEngine.gameMode != 5 && (MatchEngine.frameCounter & 1) == 0) {
                        selectNearestEntity(actor, false);
                    }
                    if ((MatchEngine.frameCounter & 1) == 1) {
                        selectNearestEntity(actor, true);
                    }
                    if ((actor[10] & 0x100) != 0) {
                        if (actor[51] != 49) {
                            setAnimation(actor, 49);
                        }
                    } else if ((actor[10] & 0x80) != 0 && actor[51] != 50) {
                        setAnimation(actor, 50);
                    }
                    if ((playerFlags[team][0] & 2) == 0) {
                        if (MatchEngine.gameMode != 5) {
                            updateTarget(actor);
                        }
                    } else {
                        activeActor = actor;
                    }
                    if ((actor[10] & 0x400) != 0) {
                        if (MatchEngine.dribbleFlag && activeActor == actor) {
                            applyMoveEffect(actor, teamId, 0, 0, 85);
                            // Action 85 costs 16 stamina at once. Otherwise the active actor loses
                            // 10 per frame while bit 0x400 is set.
                            GameRenderer.staminaLevels[actor[45]] -= 16;
                            break;
                        }
                        if (actor == activeActor) {
                            GameRenderer.staminaLevels[actor[45]] -= 10;
                        }
                        int power = actor[6];
                        int ballHeading;
                        if ((ballHeading = objectState[15] & 0xff) != (actor[16] & 0xff)) {
                            int turn = ballHeading - actor[16];
                            int spareTurn = 0;
                            int turnLimit = actor[33];
                            // This folds the heading difference toward 0..128. For example, ball
                            // 200 and actor 20 give 180, which becomes 255 - 180 = 75.
                            if (turn < 0) {
                                turn = -turn;
                            } else if (turn > 128) {
                                turn = 255 - turn;
                            }
                            if (turn < turnLimit) {
                                if (objectState[5] == 0) {
                                    objectState[5] = 0;
                                }
                            } else {
                                // A turn at or beyond actor[33] cuts power to 220/256, so 256
                                // becomes 220.
                                power = power * 220 >> 8;
                            }
                            if (!MatchEngine.slidingFlag) {
                                actor[16] = objectState[15];
                                actor[17] = objectState[15];
                            }
                            // Stored power is halved on every frame the headings differ, so a long
                            // turn drains the build-up.
                            actor[6] >>= 1;
                        }
                        int result = updatePlayerAction(actor, teamId, team, false, ballHeading, power);
                        int spareResult = 0;
                        shotTaken = (result & 1) != 0 ? 1 : 0;
                        handled = true;
                    }
                    if (shotTaken == 0) {
                        isWithinRange(84, actor);
                    }
                    int holder = objectState[14];
                    // When this actor is no longer the packed holder in slot 14, it drops back to
                    // action 0.
                    if (actor != actorSlots[holder & 1][holder >> 1]) {
                        applyMoveEffect(actor, team, 0, 0, 0);
                    }
                    // Raises forcedSelection when an actor on a team with flag bit 2 has left
                    // actions 9 and 37 this frame.
                    if ((playerFlags[team][0] & 2) == 2 && actor[22] != 9 && actor[22] != 37) {
                        MatchEngine.forcedSelection = true;
                    }
                    break;
                }
            case 10:
                if ((playerFlags[team][0] & 2) == 2) {
                    activeActor = actor;
                }
                if ((actor[10] & 0x400) == 0) {
                    if ((MatchEngine.frameCounter & 1) == 0) {
                        selectNearestEntity(actor, false);
                    } else {
                        selectNearestEntity(actor, true);
                    }
                    if ((objectState[10] & 0x20) != 0) {
                        if (actor[24] <= 0 && (objectState[10] & 0x400) != 0) {
                            if ((playerFlags[team][0] & 2) == 2 && actorType != 0) {
                                applyMoveEffect(actor, team, 0, 0, 13);
                                activeActor = actor;
                            }
                            break;
                        }
                        actor[24]--;
                        clearVelocity(actor);
                        actor[10] |= 1;
                        // A first-touch strike needs object flag 0x2000, one of pending bits
                        // 0xe00, actor[27] <= 5, and either a bounce or a carried hold in mode 5
                        // with a positive count.
                        if ((objectState[10] & 0x2000) != 0 && (pendingFlags & 0xe00) != 0 && actor[27] <= 5
                                && (MatchEngine.ballBouncing || holdMode == 5 && holdCount > 0 && actor == carriedEntity)) {
                            MatchEngine.kickCount++;
                            // Priority is 0x200 giving 77, then 0x800 giving 96, and otherwise 65.
                            int nextAction = 65;
                            if ((pendingFlags & 0x200) != 0) {
                                nextAction = 77;
                            } else if ((pendingFlags & 0x800) != 0) {
                                nextAction = 96;
                            }
                            applyMoveEffect(actor, team, 0, 0, nextAction);
                            // Both markers are cleared so the same strike cannot fire again next
                            // frame.
                            MatchEngine.ballBouncing = false;
                            carriedEntity = null;
                            break;
                        }
                        if (actor[27] < 5) {
                            if (objectState[2] >= 384) {
                                if ((playerFlags[team][0] & 2) == 2 && (objectState[10] & 0x2000) != 0) {
                                    int[] opponent = MatchEngine.findNearestPlayer(actor, team ^ 1, 0);
                                    // nearestDistance is a squared value, hence the sqrtInt before
                                    // comparing with 64 units.
                                    if (MathUtil.sqrt(MatchEngine.nearestDistance) <= 64) {
                                        // The opponent's position is stored shifted right by 2.
                                        battlerTimers[0][9] = opponent[0] >> 2;
                                        battlerTimers[0][10] = opponent[1] >> 2;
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
                    applyMoveEffect(actor, team, 0, 0, 0);
                    MatchEngine.shotTarget = null;
                    MatchEngine.passTarget = null;
                    break;
                }
                MatchEngine.shotTarget = null;
                MatchEngine.passTarget = null;
                if (actor[40] == 0) {
                    randomKick(actor);
                }
                break;
            case 11:
                MatchEngine.possessionPlayer = actor;
                handled = true;
                if (isWithinRange(42, actor)) {
                    if ((MatchEngine.gameState & 0x1000010) != 0) {
                        // x = 8471 is the midline used throughout this file. Actors left of it
                        // face 64, the rest face 192, a half turn apart on the 0-255 scale.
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
                // The pending flush runs once and the flag is cleared, so later frames do not
                // flush again.
                if (MatchEngine.outOfPlay) {
                    ResourceLoader2.flushPending();
                    MatchEngine.outOfPlay = false;
                }
                break;
            case 12:
                MatchEngine.possessionPlayer = actor;
                handled = true;
                if (MatchEngine.outOfPlay) {
                    ResourceLoader2.flushPending();
                    MatchEngine.outOfPlay = false;
                }
                // These game-state tests are tried in order and the first match ends the frame.
                // The mask tests overlap, so reordering them changes which branch a state reaches.
                if ((MatchEngine.gameState & 0x30) != 0) {
                    if ((playerFlags[MatchEngine.currentTeam][0] & 2) == 0) {
                        if (actor[0] < 8471) {
                            actor[17] = 64;
                            actor[16] = 64;
                        } else {
                            actor[17] = 192;
                            actor[16] = 192;
                        }
                    }
                    actor[50] = 0;
                    // The object is placed opposite the actor's facing, scaled by 358, at height
                    // 486, with no vertical speed.
                    objectState[0] = actor[0] + -1 * (MathUtil.sinTable[actor[17]] * 358 >> 16);
                    objectState[1] = actor[1] + -1 * (MathUtil.sinTable[actor[17] + 64 & 0xff] * 358 >> 16);
                    objectState[2] = 486;
                    objectState[15] = actor[17];
                    objectState[5] = 0;
                    setAnimation(actor, 35);
                    actor[10] |= 0x2000;
                    objectState[10] |= 0x20000;
                    selectNearestEntity(actor, true);
                    if (!MatchEngine.shootRequested && !MatchEngine.passRequested) {
                        break;
                    }
                    applyMoveEffect(actor, team, objectState[0], objectState[1], 23);
                    MatchEngine.setState(16, -1, -1, -1);
                    break;
                }
                if ((MatchEngine.gameState & 0x4000100) != 0) {
                    setAnimation(actor, 47);
                    actor[17] = actor[26];
                    if (!MatchEngine.shootRequested && !MatchEngine.passRequested) {
                        break;
                    }
                    applyMoveEffect(actor, team, objectState[0], objectState[1], 15);
                    MatchEngine.setState(256, -1, -1, -1);
                    break;
                }
                if (MatchEngine.gameState == 1 && (MatchEngine.substate & 0x20) != 0 || MatchEngine.gameState == 536870912) {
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
                    // Only for the active team: after about 50 frames in this pose a request is
                    // raised automatically. It is a shoot request when nearestPlayer exists,
                    // otherwise a pass request when passTarget exists.
                    if (teamId == MatchEngine.getActiveTeam() && actor[21]++ >= 50) {
                        if (MatchEngine.nearestPlayer != null) {
                            MatchEngine.shootRequested = true;
                        } else if (MatchEngine.passTarget != null) {
                            MatchEngine.passRequested = true;
                        }
                    }
                    if (!MatchEngine.shootRequested && !MatchEngine.passRequested) {
                        break;
                    }
                    applyMoveEffect(actor, team, objectState[0], objectState[1], 30);
                    MatchEngine.setState(256, -1, -1, -1);
                    break;
                }
                if ((MatchEngine.gameState & 0x40) != 0) {
                    actor[17] = actor[26];
                    if (!MatchEngine.shootRequested && !MatchEngine.shootRequested) {
                        break;
                    }
                    applyMoveEffect(actor, team, objectState[0], objectState[1], 18);
                    MatchEngine.setState(64, 524288, -1, -1);
                    break;
                }
                if ((MatchEngine.gameState & 0x3000) != 0) {
                    actor[17] = actor[26];
                    if (!MatchEngine.shootRequested && !MatchEngine.passRequested && !MatchEngine.passPending) {
                        break;
                    }
                    // When nextState is 2048 only the state changes. The 2048 branch below then
                    // applies action 22 once passPending is set.
                    if (MatchEngine.nextState != 2048) {
                        applyMoveEffect(actor, team, objectState[0], objectState[1], 22);
                    }
                    MatchEngine.setState(MatchEngine.nextState, -1, -1, -1);
                    break;
                }
                if (MatchEngine.gameState == 2048) {
                    if (MatchEngine.passPending) {
                        applyMoveEffect(actor, team, objectState[0], objectState[1], 22);
                        MatchEngine.setState(4096, -1, -1, -1);
                    }
                    break;
                }
                if ((MatchEngine.gameState & 0x400) != 0) {
                    // For teams without flag bit 2 this is a start delay. With actor[24] = 3 the
                    // actor waits three frames and acts on the fourth; the counter keeps going
                    // below zero after that.
                    if ((playerFlags[team][0] & 2) != 2 && actor[24]-- > 0) {
                        break;
                    }
                    actor[17] = actor[26];
                    if (MatchEngine.passPending) {
                        MatchEngine.playEventSound(15);
                        applyMoveEffect(actor, team, objectState[0], objectState[1], 63);
                        MatchEngine.setState(1024, 65536, -1, -1);
                    }
                    break;
                }
                if (MatchEngine.gameState == 4194304) {
                    actor[17] = actor[26];
                    if (MatchEngine.passPending) {
                        applyMoveEffect(actor, team, objectState[0], objectState[1], actor[23]);
                        MatchEngine.setState(MatchEngine.nextState, -1, -1, -1);
                    }
                    break;
                }
                actor[17] = actor[26];
                break;
            case 13:
                {
                    int faceBall = 0;
                    GameRenderer.staminaLevels[actor[45]] -= 4;
                    // In mode 3, or mode 1 during period 4, action 13 ends at once back to action
                    // 0, and the method returns true.
                    if (MatchEngine.gameMode != 3 && (MatchEngine.gameMode != 1 || MatchEngine.periodIndex != 4)) {
                        if (actor == activeActor && (playerFlags[team][0] & 2) == 2 && MatchEngine.gameState == 2) {
                            int headingGap = MathUtil.angleDistance(actor[26], actor[17]);
                            if (MatchEngine.dribbleFlag) {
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
                            // Any of these three tests makes the actor turn toward the object.
                            // They are: pace above the default range, slow and nearly aligned
                            // while object bit 0x80 is clear, or nearly aligned below pace 10.
                            if (actor[27] > getDefaultRange()) {
                                faceBall = 1;
                            }
                            isWithinRange(320, actor);
                            if ((objectState[10] & 0x80) == 0 && actor[27] < 6 && headingGap < 16) {
                                faceBall = 1;
                            }
                            if (headingGap < 16 && actor[27] < 10) {
                                faceBall = 1;
                            }
                            if (faceBall != 0) {
                                // Aims at where the object will be 10 frames ahead: position plus
                                // velocity times 10.
                                actor[16] = MathUtil.atan2(objectState[0] + objectState[3] * 10 - actor[0], objectState[1] + objectState[4] * 10 - actor[1]);
                            }
                            int holder = objectState[14];
                            // With bit 0x200 the actor shadows the holder. It copies the holder's
                            // velocity and targets the holder's position plus twice that velocity.
                            if ((actor[10] & 0x200) != 0) {
                                actor[3] = actorSlots[holder & 1][holder >> 1][3];
                                actor[4] = actorSlots[holder & 1][holder >> 1][4];
                                actor[18] = actor[14] = actorSlots[holder & 1][holder >> 1][0] + (actorSlots[holder & 1][holder >> 1][3] << 1);
                                actor[19] = actor[15] = actorSlots[holder & 1][holder >> 1][1] + (actorSlots[holder & 1][holder >> 1][4] << 1);
                                actor[16] = actorSlots[holder & 1][holder >> 1][26];
                                isWithinRange(68, actor);
                                // PowerMeter mode 0 starts the meter. Mode 1 keeps extending it
                                // while power climbs, to at most 332. Mode 2 resolves it and
                                // resets it to 0.
                                if (PowerMeter.mode == 0 && activeActor != null) {
                                    PowerMeter.startMeter(1, MatchEngine.matchLength(0, actorSlots[holder & 1][holder >> 1][32]), 0, activeActor[36]);
                                    MatchEngine.shootMicroGame();
                                }
                                if (PowerMeter.mode == 1 && actor[27] > 6) {
                                    PowerMeter.setDuration(MatchEngine.matchLength(0, actorSlots[holder & 1][holder >> 1][32]));
                                    if (actor[6] <= 300) {
                                        actor[6] += 32;
                                    }
                                } else {
                                    actor[6] = MathUtil.min(actor[6], 255);
                                }
                                if (PowerMeter.mode == 2) {
                                    actor[6] = 180;
                                    // Any pick other than 0 or 1 ends in the final branch with
                                    // action 85.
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
                            // Contact bit 0x4000000 with an opposing holder, while the meter is
                            // not running, always starts a 10-frame set-piece timer.
                            if ((actor[10] & 0x4000000) != 0 && (holder & 1) != team && PowerMeter.mode != 1) {
                                MatchEngine.setPieceTimer = 10;
                                int angle = MathUtil.atan2(actor[0] - actorSlots[holder & 1][holder >> 1][0], actor[1] - actorSlots[holder & 1][holder >> 1][1]);
                                int gap;
                                // A foul needs the holder's facing to differ from the line to the
                                // actor by more than 80 and less than 176. It also needs a 0-63
                                // roll below 5, a chance of 5 in 64.
                                if ((gap = MathUtil.angleDistance(actorSlots[holder & 1][holder >> 1][17], angle)) > 80 && gap < 176 && (MathUtil.random() & 0x3f) < 5) {
                                    MatchEngine.setPieceType = 2;
                                    if ((playerFlags[team][0] & 2) == 2) {
                                        actionCounts[actor[45]][7]++;
                                    }
                                    MatchEngine.refX = actor[0];
                                    MatchEngine.refY = actor[1];
                                    MatchEngine.setPieceSide = team ^ 1;
                                    MatchEngine.freeKickTaker = actor;
                                    MatchEngine.playEventSound(14);
                                } else {
                                    MatchEngine.setPieceType = 1;
                                }
                                applyMoveEffect(actor, team, 0, 0, 59);
                            }
                            break;
                        }
                        // Outside the active branch: on a flag-bit-2 team a non-active actor
                        // reverts to 0. On other teams the active actor is released first and then
                        // reverts.
                        if (actor != activeActor && (playerFlags[team][0] & 2) == 2) {
                            applyMoveEffect(actor, team, 0, 0, 0);
                        }
                        if ((playerFlags[team][0] & 2) == 2 || actor != activeActor) {
                            break;
                        }
                        activeActor = null;
                        applyMoveEffect(actor, team, 0, 0, 0);
                        break;
                    }
                    applyMoveEffect(actor, team, 0, 0, 0);
                    return true;
                }
            case 14:
                if (--actor[24] <= 0) {
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                }
                break;
            case 15:
                {
                    handled = true;
                    isWithinRange(12, actor);
                    if ((actor[10] & 0x400) != 0) {
                        // Writing slot 14 makes this actor the holder before any kick is started.
                        objectState[14] = actor[13] << 1 | teamId;
                        if (MatchEngine.shootRequested) {
                            if (MatchEngine.nearestPlayer != null) {
                                startSequence(actor, MatchEngine.nearestPlayer, 1, 2);
                            }
                            // Request flags are cleared even when there was no target to kick to,
                            // so a stale request cannot fire later.
                            MatchEngine.shootRequested = false;
                        } else if (MatchEngine.passRequested) {
                            if (MatchEngine.shotTarget != null) {
                                startSequence(actor, MatchEngine.shotTarget, 4, 2);
                            }
                            MatchEngine.passRequested = false;
                        } else {
                            randomKick(actor);
                            applyMoveEffect(actor, team, 0, 0, 26);
                            MatchEngine.setState(2, -1, -1, -1);
                        }
                        MatchEngine.nearestPlayer = null;
                    }
                    break;
                }
            case 16:
                if ((MatchEngine.gameState & 0x24000000) == 0 && (objectState[10] & 0x20) != 0) {
                    applyMoveEffect(actor, team, 0, 0, 0);
                }
                break;
            case 18:
                {
                    MatchEngine.stateTimer = 10;
                    handled = true;
                    isWithinRange(76, actor);
                    if ((actor[10] & 0x400) != 0) {
                        objectState[14] = actor[13] << 1 | teamId;
                        MatchEngine.selectedPlayer = MatchEngine.findNearestPlayer(MatchEngine.ballPosition, MatchEngine.currentTeam, 0);
                        // chance is 1 when a roll of 0..99 beats twice actor[35]. For example,
                        // actor[35] = 30 needs a roll above 60.
                        int chance = MathUtil.abs(MathUtil.random() % 100) > actor[35] << 1 ? 1 : 0;
                        int close = 0;
                        int[] target;
                        int mode;
                        if (MatchEngine.nearestDistance < 512) {
                            target = MatchEngine.selectedPlayer;
                            mode = 32;
                        } else if (MatchEngine.selectedPlayer != actor && MatchEngine.nearestDistance < 35878920) {
                            mode = 8;
                            target = MatchEngine.ballPosition;
                        } else {
                            mode = 32;
                            target = MatchEngine.ballPosition;
                        }
                        int offX = actor[0] - target[0];
                        int offY = actor[1] - target[1];
                        // The constant is compared with a squared distance, about 5647 units.
                        if (offX * offX + offY * offY < 31892373) {
                            close = 1;
                        } else {
                            // Uses the first actor of the other team. A far-off target with that
                            // actor also far away forces chance to 0.
                            int keeperX = actorSlots[team ^ 1][0][0] - target[0];
                            int keeperY = actorSlots[team ^ 1][0][1] - target[1];
                            if (keeperX * keeperX + keeperY * keeperY > 31892373) {
                                chance = 0;
                            }
                        }
                        int sequence;
                        // Priority: a close target gives sequence 1. Otherwise, chance 0 combines
                        // the mode with the target's run speed. Otherwise a target is chosen for
                        // the other team and the kick goes to the object's position.
                        if (close != 0) {
                            sequence = 1;
                        } else if (chance == 0) {
                            sequence = mode | getRunSpeed(target);
                        } else {
                            sequence = chooseTarget(team ^ 1, false);
                            target = MatchEngine.ballPosition;
                        }
                        startSequence(actor, target, sequence, -1);
                    }
                    break;
                }
            case 21:
                if (MatchEngine.gameState == 2) {
                    applyMoveEffect(actor, team, 0, 0, 0);
                    break;
                }
                if (isWithinRange(2, actor)) {
                    actor[17] = actor[26];
                    clearVelocity(actor);
                }
                break;
            case 22:
                {
                    handled = true;
                    isWithinRange(2, actor);
                    if ((actor[10] & 0x400) != 0) {
                        objectState[14] = actor[13] << 1 | teamId;
                        if (MatchEngine.passPending) {
                            startMovement(actor);
                            MatchEngine.passPending = false;
                            MatchEngine.paused = true;
                        } else if (MatchEngine.switchRequested) {
                            // possessionPlayer[25] >> 1 is the slot index of the switch target
                            // within the current team.
                            MatchEngine.selectedPlayer = actorSlots[MatchEngine.currentTeam][MatchEngine.possessionPlayer[25] >> 1];
                            startSequence(actor, MatchEngine.selectedPlayer, 2, 2);
                            MatchEngine.switchRequested = false;
                        } else if (MatchEngine.shootRequested || MatchEngine.passRequested) {
                            MatchEngine.selectedPlayer = MatchEngine.findNearestPlayer(MatchEngine.ballPosition, MatchEngine.currentTeam, 0);
                            if (MatchEngine.nearestDistance < 512) {
                                startSequence(actor, MatchEngine.selectedPlayer, MatchEngine.nearestDistance > 1536 ? 4 : 1, 2);
                            } else if (MatchEngine.selectedPlayer != actor && MatchEngine.nearestDistance < -1140572160) {
                                startSequence(actor, MatchEngine.ballPosition, 12, -1);
                            } else {
                                startMovement(actor);
                                MatchEngine.passPending = false;
                                MatchEngine.paused = true;
                                MatchEngine.shootRequested = false;
                                MatchEngine.passRequested = false;
                            }
                        }
                        // Game state 2 is set on every contact, whichever request branch ran.
                        MatchEngine.setState(2, -1, -1, -1);
                    }
                    break;
                }
            case 23:
                actor[24]--;
                if (actor[0] < 8471) {
                    actor[17] = 64;
                    actor[16] = 64;
                } else {
                    actor[17] = 192;
                    actor[16] = 192;
                }
                // On the contact frame the carry bits are cleared, the object is passed to the
                // actor encoded in actor[25] with mode 4, and that actor moves to action 10.
                if (actor[24] == Platform.actionTable[actor[51]][3]) {
                    actor[10] &= ~0x2000;
                    objectState[10] &= ~0x20000;
                    int[] shooter = actorSlots[actor[25] & 1][actor[25] >> 1];
                    setPassTarget(objectState, shooter, 4);
                    applyMoveEffect(shooter, actor[25] & 1, 0, 0, 10);
                    MatchEngine.shootRequested = false;
                    MatchEngine.passRequested = false;
                }
                // Until the contact frame, the object is pinned to the actor at height 486 with no
                // vertical speed.
                if (actor[24] > Platform.actionTable[actor[51]][3]) {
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
            case 26:
                if (MatchEngine.gameMode != 3 && (MatchEngine.gameMode != 1 || MatchEngine.periodIndex != 4)) {
                    // The range argument is 9, or 1033 while the game state is 1024.
                    int range = 9;
                    if (MatchEngine.gameState == 1024) {
                        range = 1033;
                    }
                    if (!isWithinRange(range, actor) && (objectState[10] & 0x100) == 0 && (MatchEngine.gameState & 0x402) != 0) {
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
                ResourceLoader2.recordStart(team, actor);
                ResourceLoader2.recordEnd(team, actor);
                if ((actor[10] & 0x400) != 0) {
                    int inGoalArea = 0;
                    // The box spans x within ±5149 of the 8471 midline and y in (0, 4213) or
                    // (27802, 32015). Both y bands are 4213 wide.
                    int ballX = objectState[0] - 8471;
                    int ballY = objectState[1];
                    if (ballX > -5149 && ballX < 5149 && (ballY > 0 && ballY < 4213 || ballY > 27802 && ballY < 32015)) {
                        inGoalArea = 1;
                    }
                    // applyAction runs before the box test, so it happens whether or not action 29
                    // follows.
                    applyAction(actor, playerFlags[team], team);
                    if (inGoalArea != 0) {
                        activeBattler = actor;
                        applyMoveEffect(actor, team, 0, 0, 29);
                        MatchEngine.setState(1, 32, -1, -1);
                        break;
                    }
                    randomKick(actor);
                }
                break;
            case 27:
                {
                    int inGoalArea = 0;
                    int ballX = objectState[0] - 8471;
                    int ballY = objectState[1];
                    if (ballX > -5149 && ballX < 5149 && (ballY > 0 && ballY < 4213 || ballY > 27802 && ballY < 32015)) {
                        inGoalArea = 1;
                    }
                    if (MatchEngine.currentTeam != team && (MatchEngine.gameState & 2) != 0 && inGoalArea != 0) {
                        if (actor[27] < 3) {
                            applyMoveEffect(actor, team, 0, 0, 28);
                        }
                    } else {
                        applyMoveEffect(actor, team, 0, 0, 26);
                    }
                    followBall(team, actor, objectState);
                    // actor[48] counts down to the first halving of actor[47]. It is then reset to
                    // 1, so actor[47] halves every frame after that: 40, 20, 10, 5, 2, 1, 0.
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
            case 28:
                clearVelocity(actor);
                if (--actor[24] <= 0) {
                    int holder = objectState[14];
                    // Action 29 follows only when object bit 0x80 is set and slot 14 names this
                    // very actor; otherwise action 26.
                    if ((objectState[10] & 0x80) != 0 && (holder & 1) == team && holder >> 1 == actor[13]) {
                        applyMoveEffect(actor, team, 0, 0, 29);
                    } else {
                        applyMoveEffect(actor, team, 0, 0, 26);
                    }
                }
                if (actor[27] <= 2 && MatchEngine.gameState == 2) {
                    applyAction(actor, playerFlags[team], team);
                    clearVelocity(objectState);
                    if (MatchEngine.gameMode != 3 && MatchEngine.gameMode != 4 && (MatchEngine.gameMode != 1 || MatchEngine.periodIndex != 4)) {
                        MatchEngine.setState(1, 32, 536870912, -1);
                    }
                }
                handled = true;
                break;
            case 29:
                {
                    MatchEngine.possessionPlayer = actor;
                    if (actor[51] != 11) {
                        setAnimation(actor, 11);
                    }
                    actor[10] |= 0x2000;
                    objectState[10] |= 0x20000;
                    objectState[5] = 0;
                    // Snap the heading to one of eight directions
                    int snapped = (actor[17] + 16 & 0xe0) >> 5 << 5;
                    // Adding 16 before masking rounds to the nearest multiple of 32. For example,
                    // 50 becomes 64, and 250 becomes 0 because the mask drops bit 8. The object
                    // sits actor[11] units out along that heading.
                    objectState[0] = actor[0] + (MathUtil.sinTable[snapped] * actor[11] >> 16);
                    objectState[1] = actor[1] + (MathUtil.sinTable[snapped + 64 & 0xff] * actor[11] >> 16);
                    objectState[2] = 358;
                    objectState[5] = 0;
                    // The state switches only after the timer expires, in state 1 with substate 32
                    // or state 536870912, and once the actor is in range.
                    if (--actor[24] <= 0 && (MatchEngine.gameState == 1 && MatchEngine.substate == 32 || MatchEngine.gameState == 536870912) && isWithinRange(10, actor)) {
                        MatchEngine.setState(536870912, -1, 2, -1);
                    }
                    if (MatchEngine.outOfPlay) {
                        ResourceLoader2.flushPending();
                        MatchEngine.outOfPlay = false;
                    }
                    break;
                }
            case 30:
                if (MatchEngine.shootRequested) {
                    if (MatchEngine.nearestPlayer != null) {
                        dx = MatchEngine.nearestPlayer[0] - actor[0];
                        dy = MatchEngine.nearestPlayer[1] - actor[1];
                    }
                } else if (MatchEngine.passRequested && MatchEngine.shotTarget != null) {
                    dx = MatchEngine.shotTarget[0] - actor[0];
                    dy = MatchEngine.shotTarget[1] - actor[1];
                }
                // With no target, dx and dy stay 0 for this angle.
                actor[17] = MathUtil.atan2(dx, dy) & 0xff;
                actor[24]--;
                // Contact frame. The receiver is sent to action 10 before or after setPassTarget
                // depending on the request, then the state returns to 2 and every request is
                // cleared.
                if (actor[24] == Platform.actionTable[actor[51]][3]) {
                    objectState[14] = actor[13] << 1 | teamId;
                    actor[10] &= ~0x2000;
                    objectState[10] &= ~0x20000;
                    if (MatchEngine.shootRequested) {
                        if (MatchEngine.nearestPlayer != null) {
                            applyMoveEffect(MatchEngine.nearestPlayer, team, 0, 0, 10);
                            setPassTarget(objectState, MatchEngine.nearestPlayer, 1);
                        }
                        MatchEngine.shootRequested = false;
                    } else if (MatchEngine.passRequested) {
                        if (MatchEngine.shotTarget != null) {
                            setPassTarget(objectState, MatchEngine.shotTarget, 4);
                            // Team -1 is passed for the pass receiver.
                            applyMoveEffect(MatchEngine.shotTarget, -1, 0, 0, 10);
                        }
                        MatchEngine.passRequested = false;
                    }
                    MatchEngine.setState(2, -1, -1, -1);
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                    MatchEngine.shootRequested = false;
                    MatchEngine.passRequested = false;
                    MatchEngine.nearestPlayer = null;
                    break;
                }
                if (actor[24] > Platform.actionTable[actor[51]][3]) {
                    actor[10] |= 0x2000;
                    objectState[10] |= 0x20000;
                }
                break;
            case 31:
                {
                    int framesLeft = 5;
                    if (actor[23] != 0 && actor[23] != 26) {
                        // effectTable holds four entries per action, and entry 0 is the animation.
                        // framesLeft is column 4 minus column 3 minus 1, or 5 when no animation is
                        // found.
                        int effectRow = actor[23] * 4;
                        int animation;
                        if ((animation = effectTable[effectRow + 0]) > 0 && Platform.actionTable[animation][3] > 0) {
                            framesLeft = Platform.actionTable[animation][4] - Platform.actionTable[animation][3];
                            framesLeft--;
                        }
                    }
                    // The +1 keeps a zero objectState[4] from dividing by zero. For example, 56
                    // and 9 give (256 - 56) / 10 = 20 frames.
                    int flightFrames = (256 - objectState[3]) / (objectState[4] + 1);
                    if ((objectState[10] & 0x40) == 0) {
                        applyMoveEffect(actor, team, 0, 0, 26);
                        break;
                    }
                    int extraFrame = 0;
                    // This range runs to 58, whose row is 95. That row also belongs to code 113
                    // above.
                    if (actor[23] >= 39 && actor[23] <= 58) {
                        int moveRow = (actor[23] - 39) * 5;
                        if ((moveInfo[moveRow + 4] & 0x10000) != 0) {
                            extraFrame = 1;
                        }
                    }
                    // The follow-up action starts once the object will arrive within the frames
                    // left before contact.
                    if (flightFrames + extraFrame <= framesLeft) {
                        applyMoveEffect(actor, team, 0, 0, actor[23]);
                    }
                    break;
                }
            case 32:
                handled = true;
                objectState[10] |= 0x200;
                actor[10] |= 0x2800;
                actor[17] = actor[48];
                // One frame before the contact frame, the object is placed beside the actor, half
                // a turn from actor[48], and the carry bits are released.
                if (actor[24] == Platform.actionTable[actor[51]][3] + 1) {
                    objectState[3] = MathUtil.sinTable[actor[48] + 128 & 0xff] >> 9;
                    objectState[4] = MathUtil.sinTable[actor[48] + 128 + 64 & 0xff] >> 9;
                    objectState[0] = actor[0] + objectState[3];
                    objectState[1] = actor[1] + objectState[4];
                    objectState[10] &= ~0x20000;
                    actor[10] &= ~0x2000;
                } else if (actor[24] >= Platform.actionTable[actor[51]][3] + 1) {
                    objectState[10] |= 0x20000;
                    actor[10] |= 0x2000;
                }
                if (--actor[24] <= 0) {
                    // The actor ends facing half a turn from actor[48].
                    actor[17] = actor[16] = actor[48] + 128 & 0xff;
                    applyMoveEffect(actor, team, 0, 0, 9);
                }
                break;
            case 34:
                {
                    isWithinRange(12, actor);
                    if ((objectState[10] & 0x80) == 0 && MatchEngine.gameState == 2 || MatchEngine.gameMode == 5) {
                        break;
                    }
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                    break;
                }
            case 36:
                if (actor != MatchEngine.selectedPlayer && actor != MatchEngine.targetPlayer) {
                    applyMoveEffect(actor, team, actor[18], actor[19], 1);
                }
                if (actor == MatchEngine.selectedPlayer || actor == MatchEngine.targetPlayer) {
                    int pace = actor[27];
                    int heading = actor[26];
                    // Pace above 13 steps forward five sine units, and pace below 9 steps back.
                    // Anything between keeps the current target.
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
            case 37:
                handled = true;
                actor[24]--;
                if (actor[24] == Platform.actionTable[actor[51]][3]) {
                    // Pending bit 0x40 clears the active actor. Otherwise the receiver goes to
                    // action 10, unless the target is the fixed object position.
                    if ((pendingFlags & 0x40) == 0) {
                        if (activeSpriteData != MatchEngine.ballPosition) {
                            applyMoveEffect(activeSpriteData, -1, 0, 0, 10);
                        }
                        if ((playerFlags[MatchEngine.currentTeam][0] & 2) == 2 && actor == activeActor && activeSpriteData != MatchEngine.ballPosition) {
                            activeActor = activeSpriteData;
                        }
                    } else {
                        activeActor = null;
                    }
                    actor[49] -= 0;
                    int holder;
                    // The pass is released only if this actor is still the packed holder.
                    if (((holder = objectState[14]) & 1) == team && holder >> 1 == actorType) {
                        setPassTarget(objectState, activeSpriteData, pendingFlags);
                    }
                }
                if (actor[24] == 0) {
                    applyMoveEffect(actor, -1, 0, 0, actor[23]);
                    if ((playerFlags[MatchEngine.currentTeam][0] & 2) == 2 && actor == activeActor && activeSpriteData != MatchEngine.ballPosition) {
                        activeActor = activeSpriteData;
                    }
                    // A nextState of -1 means no state change.
                    if (MatchEngine.nextState != -1) {
                        MatchEngine.setState(MatchEngine.nextState, -1, -1, -1);
                    }
                }
                break;
            case 38:
                handled = true;
                actor[24]--;
                if (actor[24] == Platform.actionTable[actor[51]][3]) {
                    // If this actor lost the object before contact, the follow-up becomes 14.
                    if ((objectState[14] & 1) == team && objectState[14] >> 1 == actor[13]) {
                        actor[49] -= 0;
                        if (MatchEngine.paused) {
                            int outcome = chooseShotOutcome(actor, team, activeSlot);
                            startShot(actor, applyShotType(actor, team, outcome >> 2, outcome & 3));
                            MatchEngine.paused = false;
                        } else {
                            int outcome = chooseShotOutcome(actor, team, activeSlot);
                            startShot(actor, applyShotType(actor, team, outcome >> 2, outcome & 3));
                        }
                    } else {
                        actor[23] = 14;
                    }
                }
                if (actor[24] == 0) {
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                    if ((playerFlags[MatchEngine.currentTeam][0] & 2) == 2) {
                        activeActor = null;
                    }
                }
                break;
            case 58:
                {
                    // The timer drops by two per frame here, so 10 ends after five frames.
                    actor[24]--;
                    if (--actor[24] <= 0) {
                        applyMoveEffect(actor, team, 0, 0, 26);
                    }
                    ResourceLoader2.recordStart(team, actor);
                    if (isWithinRange(9, actor) || (objectState[10] & 0x100) != 0 || MatchEngine.gameState != 2) {
                        clearVelocity(actor);
                        setAnimation(actor, 55);
                    }
                    int targetX = MathUtil.min(MathUtil.min(objectState[0], 16942), 0);
                    int limitedY = MathUtil.min(objectState[1], 32015);
                    int spare = 0;
                    int targetY = MathUtil.min(limitedY, 0);
                    int heading = MathUtil.atan2(targetX - actor[0], targetY - actor[1]);
                    actor[17] = heading;
                    actor[16] = heading;
                    break;
                }
            case 59:
                {
                    int holder = objectState[14];
                    actor[24]--;
                    if (actor[24] == 0) {
                        // Only when very close (pace under 3) with contact bit 0x400 or 0x4000000.
                        // An opponent in action 9 is pushed to 14, and the object's heading takes
                        // actor[53].
                        if (actor[27] < 3 && ((actor[10] & 0x400) != 0 || (actor[10] & 0x4000000) != 0)) {
                            if ((holder & 1) != team && actorSlots[holder & 1][holder >> 1][22] == 9) {
                                applyMoveEffect(actorSlots[holder & 1][holder >> 1], team ^ 1, 0, 0, 14);
                                applyAction(actor, playerFlags[team], team);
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
            case 63:
                {
                    handled = true;
                    isWithinRange(10, actor);
                    if ((actor[10] & 0x400) != 0) {
                        objectState[14] = actor[13] << 1 | teamId;
                        startMovement(actor);
                        MatchEngine.passPending = false;
                        MatchEngine.paused = true;
                        MatchEngine.setState(2, -1, -1, -1);
                    }
                    break;
                }
            case 65:
                handled = true;
                clearVelocity(actor);
                actor[10] |= 1;
                if ((playerFlags[team][0] & 2) == 2) {
                    activeActor = null;
                }
                if ((actor[10] & 0x400) != 0) {
                    applyAction(actor, playerFlags[team], team);
                    // Codes 65, 77 and 96 fix activeSlot as 4, 5 and 2 before the outcome is
                    // chosen.
                    activeSlot = 4;
                    int outcome = chooseShotOutcome(actor, team, activeSlot);
                    startShot(actor, applyShotType(actor, team, outcome >> 2, outcome & 3));
                    applyMoveEffect(actor, team, 0, 0, 67);
                    break;
                }
                // While the current team keeps object bits 0x2020, the actor stays in this action
                // waiting for contact.
                if (MatchEngine.currentTeam == team && (objectState[10] & 0x2020) != 0) {
                    break;
                }
                applyMoveEffect(actor, team, 0, 0, 0);
                break;
            case 66:
                handled = true;
                clearVelocity(actor);
                actor[10] |= 1;
                if ((playerFlags[team][0] & 2) == 2) {
                    activeActor = null;
                }
                if ((actor[10] & 0x400) != 0) {
                    applyAction(actor, playerFlags[team], team);
                    randomKick(actor);
                    applyMoveEffect(actor, team, 0, 0, 67);
                }
                break;
            case 67:
            case 72:
            case 86:
                handled = true;
            // Cases 67, 72 and 86 set handled and then fall through into 78, so all four share one
            // countdown. Only 78 returns false.
            case 78:
                if (--actor[24] <= 0) {
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                }
                break;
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
                if (MatchEngine.gameState == 2 && --actor[24] <= 0) {
                    applyMoveEffect(actor, team, 0, 0, 0);
                }
                break;
            case 69:
                actor[18] = actor[14];
                actor[19] = actor[15];
                if (MatchEngine.gameMode != 2) {
                    // Flag bit 1 picks the side. The target y is kept at least 512 units short of
                    // the opposing team's y offset, on the matching side.
                    if ((playerFlags[team][0] & 1) == 0) {
                        actor[19] = MathUtil.min(actor[19], MatchEngine.teamYOffset[team ^ 1] - 512);
                    } else {
                        actor[19] = MathUtil.max(actor[19], MatchEngine.teamYOffset[team ^ 1] + 512);
                    }
                }
                if (isWithinRange(2049, actor)) {
                    clearVelocity(actor);
                    setAnimation(actor, 0);
                } else if (actor[51] != 16 && actor[51] != 51) {
                    setAnimation(actor, 16);
                }
                if ((MatchEngine.gameState & 0x400002) != 0) {
                    // The countdown runs only in state 2. When it has not expired, losing the
                    // current team still ends the action.
                    if (MatchEngine.gameState == 2 && (--actor[24] <= 0 || MatchEngine.currentTeam != team)) {
                        applyMoveEffect(actor, team, 0, 0, 0);
                    }
                    break;
                }
                applyMoveEffect(actor, team, 0, 0, 0);
                break;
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
            case 71:
                {
                    if (isWithinRange(2, actor)) {
                        applyMoveEffect(actor, team, 0, 0, actor[23]);
                        break;
                    }
                    int driftX = actor[18] - actor[14];
                    int driftY = actor[19] - actor[15];
                    // 65536 is 256 squared. A target more than 256 units from slots 14/15 resyncs
                    // them.
                    if (driftX * driftX + driftY * driftY > 65536) {
                        actor[14] = actor[18];
                        actor[15] = actor[19];
                    }
                    break;
                }
            case 73:
                if (isWithinRange(2, actor)) {
                    // A zero actor[14] is replaced by -5120 and the actor waits another frame
                    // before finishing.
                    if (actor[14] == 0) {
                        actor[14] = -5120;
                        break;
                    }
                    actor[0] = 0;
                    actor[1] = -32015;
                    applyMoveEffect(actor, team, 0, 0, 84);
                }
                break;
            case 75:
                if (isWithinRange(2, actor)) {
                    if (actor[14] == 0) {
                        actor[14] = -5120;
                        break;
                    }
                    MatchEngine.stateTimer = 0;
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                }
                break;
            case 76:
                if (MatchEngine.gameState != 65536) {
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                }
                break;
            case 77:
            case 96:
                handled = true;
                clearVelocity(actor);
                actor[10] |= 1;
                if ((playerFlags[team][0] & 2) == 2) {
                    activeActor = null;
                }
                if ((actor[10] & 0x400) != 0) {
                    if (actionCode == 77) {
                        activeSlot = 5;
                    } else {
                        activeSlot = 2;
                    }
                    applyAction(actor, playerFlags[team], team);
                    int outcome = chooseShotOutcome(actor, team, activeSlot);
                    startShot(actor, applyShotType(actor, team, outcome >> 2, outcome & 3));
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                    break;
                }
                if (MatchEngine.currentTeam == team && (objectState[10] & 0x2020) != 0) {
                    break;
                }
                applyMoveEffect(actor, team, 0, 0, actor[23]);
                break;
            case 79:
                {
                    int done = 0;
                    int ballOffset = objectState[0] - 8471;
                    int spare = 0;
                    int ballDistance = MathUtil.abs(ballOffset);
                    MatchEngine.findNearestPlayer(objectState, team ^ 1, 0);
                    if (actor[27] < 2) {
                        if (!MatchEngine.isNearGoal(objectState, playerFlags[team][0] & 1)) {
                            if ((actor[10] & 0x400) != 0) {
                                applyAction(actor, playerFlags[team], team);
                                startSequence(actor, MatchEngine.findNearestPlayer(actor, team, 0), 1, -1);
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
                    } else if (MatchEngine.nearestDistance < actor[27] - 2 << 8 || (objectState[10] & 0x80) != 0 || ballDistance > 5149 || MatchEngine.gameState != 2) {
                        applyMoveEffect(actor, team, 0, 0, 26);
                        done = 1;
                    }
                    if (done == 0) {
                        // Intersect the ball's path with the actor's line to find where to stand
                        int aimX = objectState[0] + objectState[3] * 10;
                        int aimY = objectState[1] + objectState[4] * 10;
                        // Segment 0-1 is the object's path over 10 frames. Segment 2-3 is a
                        // horizontal line at the actor's y. Coordinates are shifted right by 8 for
                        // tracing.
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
                if (MatchEngine.gameState == 2) {
                    // Velocity is damped to 220/256 each frame in state 2.
                    actor[3] = actor[3] * 220 >> 8;
                    actor[4] = actor[4] * 220 >> 8;
                    if ((actor[10] & 0x400) != 0) {
                        applyAction(actor, playerFlags[team], team);
                        clearVelocity(objectState);
                        clearVelocity(actor);
                        if (MatchEngine.gameMode != 3 && MatchEngine.gameMode != 4 && (MatchEngine.gameMode != 1 || MatchEngine.periodIndex != 4)) {
                            MatchEngine.setState(1, 32, -1, -1);
                            // Written after applyMoveEffect, so 29 is what slot 23 holds for the
                            // next action.
                            actor[23] = 29;
                        }
                    }
                }
                handled = true;
                break;
            case 81:
                handled = true;
                actor[24]--;
                if (actor[24] <= 0) {
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                }
                break;
            case 82:
                handled = true;
                if (isWithinRange(514, actor)) {
                    applyMoveEffect(actor, team, 0, 0, 0);
                }
                break;
            case 85:
                if (actor[6] <= 300) {
                    actor[6] += 32;
                }
                if ((playerFlags[teamId][0] & 2) == 2) {
                    GameRenderer.staminaLevels[actor[45]] -= 16;
                }
                // This branch runs only while object bit 0x80 is set and slot 14 names this actor.
                if ((objectState[10] & 0x80) != 0 && objectState[14] >> 1 == actorType && (objectState[14] & 1) == team) {
                    if ((actor[10] & 0x400) != 0) {
                        if (MatchEngine.dribbleFlag && actor == activeActor) {
                            applyMoveEffect(actor, team, 0, 0, 85);
                        } else {
                            applyAction(actor, playerFlags[team], team);
                        }
                    }
                    if (!MatchEngine.dribbleFlag && (actor[10] & 0x4000) == 0 && actor[22] != 37 && actor[22] != 38) {
                        applyMoveEffect(actor, team, 0, 0, 9);
                    }
                    actor[48]--;
                } else {
                    if ((playerFlags[team][0] & 2) == 2) {
                        if (MatchEngine.dribbleFlag) {
                            applyMoveEffect(actor, team, 0, 0, 85);
                        } else if (actor == activeActor) {
                            applyMoveEffect(actor, team, 0, 0, 13);
                        } else {
                            applyMoveEffect(actor, team, 0, 0, 0);
                        }
                    } else {
                        applyMoveEffect(actor, team, 0, 0, 0);
                    }
                    // Only this branch sets dx and dy. The holder branch passes 0, 0 into action 9
                    // below.
                    dx = objectState[0] + objectState[3] * 10 - actor[0];
                    dy = objectState[1] + objectState[4] * 10 - actor[1];
                    actor[16] = MathUtil.atan2(dx, dy);
                }
                if (MatchEngine.currentTeam == teamId && MatchEngine.shootRequested || MatchEngine.slidingFlag || MatchEngine.passPending || MatchEngine.passRequested) {
                    MatchEngine.dribbleFlag = false;
                    applyMoveEffect(actor, teamId, dx, dy, 9);
                }
                break;
            case 88:
            case 92:
            case 111:
                handled = true;
                if ((playerFlags[team][0] & 2) == 2) {
                    activeActor = null;
                }
                if ((actor[10] & 0x400) != 0) {
                    actor[49] -= 0;
                    applyAction(actor, playerFlags[team], team);
                    // chooseShotOutcome packs two values: outcome >> 2 and outcome & 3 are passed
                    // separately.
                    int outcome = chooseShotOutcome(actor, team, activeSlot);
                    startShot(actor, applyShotType(actor, team, outcome >> 2, outcome & 3));
                }
                if (--actor[24] <= 0) {
                    applyMoveEffect(actor, team, 0, 0, actor[23]);
                }
                break;
            case 91:
                {
                    int holder = objectState[14];
                    if (MatchEngine.setPieceTimer <= 0) {
                        MatchEngine.setPieceType = 1;
                        MatchEngine.setPieceTimer = 10;
                    }
                    if ((actor[10] & 0x2000000) != 0 && (holder & 1) != team) {
                        int angle = MathUtil.atan2(actor[0] - actorSlots[holder & 1][holder >> 1][0], actor[1] - actorSlots[holder & 1][holder >> 1][1]);
                        int gap = MathUtil.angleDistance(actorSlots[holder & 1][holder >> 1][17], angle);
                        int roll = MathUtil.random() & 0x3f;
                        if (PowerMeter.getResult() != 2 || (playerFlags[team][0] & 2) == 0) {
                            // A foul needs the angle gap above 50 and a 0-63 roll below 61, a
                            // chance of 61 in 64.
                            if (gap > 50 && roll < 61) {
                                int foulRoll = MathUtil.random() & 0x3f;
                                // Type 3 only at aiLevel 0, with a roll below 55 - skillLevel * 5.
                                // For example, skill 3 needs below 40.
                                if (GameRenderer.aiLevel == 0 && foulRoll < 55 - GameRenderer.skillLevel * 5) {
                                    MatchEngine.setPieceType = 3;
                                    if ((playerFlags[team][0] & 2) == 2) {
                                        actionCounts[actor[45]][8]++;
                                    }
                                } else {
                                    MatchEngine.setPieceType = 2;
                                }
                                if ((playerFlags[team][0] & 2) == 2) {
                                    actionCounts[actor[45]][7]++;
                                }
                                MatchEngine.refX = actor[0];
                                MatchEngine.refY = actor[1];
                                MatchEngine.setPieceSide = team ^ 1;
                                MatchEngine.freeKickTaker = actor;
                                MatchEngine.playEventSound(14);
                            } else if (team == MatchEngine.getActiveTeam()) {
                                actionCounts[actor[45]][6]++;
                            }
                        }
                    }
                    if ((actor[10] & 0x400) != 0 || (actor[10] & 0x2000000) != 0) {
                        if ((holder & 1) != team && actorSlots[holder & 1][holder >> 1][22] == 9) {
                            // A holder in action 9 moving at pace 4 or more just drops to action
                            // 0.
                            if (actorSlots[holder & 1][holder >> 1][27] >= 4) {
                                applyMoveEffect(actorSlots[holder & 1][holder >> 1], team ^ 1, 0, 0, 0);
                                applyAction(actor, playerFlags[team], team);
                                break;
                            }
                            // The 0..65535 roll mod 100 must exceed 70, about 29 in 100. It
                            // applies only to a flag-bit-2 holder when no nearestOpponent is set
                            // yet.
                            if ((MathUtil.random() & 0xffff) % 100 > 70 && (playerFlags[holder & 1][0] & 2) == 2 && MatchEngine.setPieceType == 3
                                    && MatchEngine.nearestOpponent == null && actorSlots[holder & 1][holder >> 1][43] == 0
                                    && (actorSlots[holder & 1][holder >> 1][10] & 0x1000000) == 0) {
                                MatchEngine.nearestOpponent = actorSlots[holder & 1][holder >> 1];
                                applyMoveEffect(actorSlots[holder & 1][holder >> 1], team ^ 1, 0, 0, 81);
                            } else {
                                applyMoveEffect(actorSlots[holder & 1][holder >> 1], team ^ 1, 0, 0, 72);
                            }
                            applyAction(actor, playerFlags[team], team);
                            objectState[15] = actor[53];
                        } else if (actorSlots[holder & 1][holder >> 1][22] != 9) {
                            applyMoveEffect(actorSlots[holder & 1][holder >> 1], holder & 1, 0, 0, 9);
                        }
                    }
                    // Damps velocity to 230/256 and faces along it.
                    actor[3] = actor[3] * 230 >> 8;
                    actor[4] = actor[4] * 230 >> 8;
                    actor[17] = MathUtil.atan2(actor[3], actor[4]);
                }
            // No break ends case 91, so it always falls through into case 90 and shares its
            // countdown. For 91 the velocity is not cleared at once: the actor keeps sliding,
            // damped, until the timer passes the contact frame.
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
                // After the contact frame the actor is held still until the countdown ends.
                if (actor[24] < Platform.actionTable[actor[51]][3]) {
                    clearVelocity(actor);
                }
                break;
            case 93:
                {
                    int committed = 0;
                    // Only pursues while the opposing team has state bit 2 and actor[25] still
                    // matches the packed holder.
                    if (MatchEngine.currentTeam != team && (MatchEngine.gameState & 2) != 0 && actor[25] == objectState[14]) {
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
                    if (actor[47] > 5 && !MatchEngine.isNearGoal(actor, playerFlags[team][0] & 1)) {
                        if (actor[48] > 0 && --actor[48] == 0) {
                            // actor[47] drops by 4 and never goes below 0.
                            actor[47] -= 4;
                            actor[47] = MathUtil.max(actor[47], 0);
                            // actor[48] resets to 5 + speedFactor * (256 - actor[36]) >> 8. For
                            // example, speedFactor 20 and actor[36] 128 give 15 frames.
                            actor[48] = 5 + (speedFactor * (256 - actor[36]) >> 8);
                            setAnimation(actor, 16);
                        }
                    } else {
                        int[] holderActor = actorSlots[holder & 1][holder >> 1];
                        if (MatchEngine.isNearGoal(actor, playerFlags[team][0] & 1)) {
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
            case 94:
                if (MatchEngine.currentTeam != team && actor[27] <= 10) {
                    actor[24]--;
                    if (actor[24] != 0) {
                        int[] holderActor = actorSlots[objectState[14] & 1][objectState[14] >> 1];
                        int headingGap;
                        // The side to cut across follows the sign of the heading gap. It is
                        // flipped when the gap wraps past ±128.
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
            case 98:
                handled = true;
                if (actor[50] <= Platform.actionTable[actor[51]][4] >> 1) {
                    // Velocity comes from the heading offset by 16 * actor[47], scaled by
                    // actor[39] and then by 200/256. It is only set in the first half of the
                    // animation.
                    actor[3] = ((MathUtil.sinTable[actor[17] + 16 * actor[47] & 0xff] >> 8) * actor[39] >> 8) * 200 >> 8;
                    actor[4] = ((MathUtil.sinTable[actor[17] + 16 * actor[47] + 64 & 0xff] >> 8) * actor[39] >> 8) * 200 >> 8;
                }
                // The object is kept a quarter of the velocity ahead of the actor, with bit 0x200
                // held until the countdown ends.
                objectState[0] = actor[0] + (actor[3] >> 2);
                objectState[1] = actor[1] + (actor[4] >> 2);
                objectState[10] |= 0x200;
                if (--actor[24] == 0) {
                    objectState[10] &= ~0x200;
                    applyMoveEffect(actor, -1, 0, 0, actor[23]);
                }
                break;
            case 99:
                handled = true;
                // While the holdBallIndex teammate is in action 100, chase its position and switch
                // to 107 on arrival.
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
                // The frame limit comes from row 44 of the animation table, not the actor's own
                // animation.
                if (actor[50] == Platform.actionTable[44][6] - 1) {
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
                    // Recruits the nearest teammate, unless it is already in action 99 or is type
                    // 0. stateTimer is held at 25 while waiting.
                    if ((nearest = MatchEngine.findNearestPlayer(actor, team, 0))[22] != 99 && nearest[13] != 0) {
                        applyMoveEffect(nearest, team, actor[14], actor[15], 99);
                    }
                    MatchEngine.stateTimer = 25;
                    break;
                }
            case 108:
                handled = true;
                // The swing changes side at the animation's midpoint.
                if (actor[50] >= Platform.actionTable[actor[51]][4] >> 1) {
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
                if (actor[24] == Platform.actionTable[actor[51]][3]) {
                    releaseBall(objectState);
                }
                if (actor[24] == 0) {
                    applyMoveEffect(actor, -1, 0, 0, actor[23]);
                }
                break;
            case 116:
                if ((actor[10] & 0x400) != 0) {
                    applyAction(actor, playerFlags[team], team);
                    break;
                }
                MathUtil.traceBuffer[0][0] = objectState[0] >> 8;
                MathUtil.traceBuffer[0][1] = objectState[1] >> 8;
                // Tests the object's path 40 frames ahead against a short segment through the
                // target, across the actor's heading. With no crossing the actor goes to action
                // 34.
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
                if (MatchEngine.currentTeam != team) {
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
                    // The cycle is 64 frames. The animation is set on reset and replaced by idle
                    // once the timer drops below 56.
                    actor[24] = 64;
                } else if (actor[24] < 56) {
                    setAnimation(actor, 0);
                }
                if (MatchEngine.gameState == 2 && (objectState[10] & 0x2020) == 0) {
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
                    // The target is clamped to x 330..16544 and y 625..31264.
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
                    MatchEngine.selectedPlayer = actor;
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
                if (moveBuffers[phase][0] <= 0) {
                    applyMoveEffect(actor, teamId, 0, 0, 123);
                    MatchEngine.playEventSound(11);
                }
                if (MatchEngine.outOfPlay) {
                    ResourceLoader2.flushPending();
                    MatchEngine.outOfPlay = false;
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
                    // Setting actor[23] to 29 makes this block run only once per action.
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
                            MatchEngine.setState(1, 32, -1, -1);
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
                        // Speed is 350..549. Lift is speed plus a remainder of speed >> 3; for
                        // example, speed 400 adds -49..49.
                        int speed = 350 + MathUtil.abs(MathUtil.random() % 200);
                        int velocityX = MathUtil.sinTable[heading & 0xff] * speed >> 16;
                        int velocityY = MathUtil.sinTable[heading + 64 & 0xff] * speed >> 16;
                        int lift = speed + MathUtil.random() % (speed >> 3);
                        MatchEngine.restoreBallVelocity();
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
                if (actor[50] == Platform.actionTable[actor[51]][6] + 2) {
                    actor[3] = actor[3] * MatchEngine.friction >> 9;
                    actor[4] = actor[4] * MatchEngine.friction >> 9;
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
                    if ((nearest = MatchEngine.findNearestPlayer(actor, team, 0))[22] != 99 && nearest[13] != 0) {
                        applyMoveEffect(nearest, team, actor[14], actor[15], 99);
                    }
                    MatchEngine.stateTimer = 25;
                    break;
                }
            default:
                break;
        }
        if (MatchEngine.selectedPlayer != null && (objectState[10] & 0x80) != 0 && actor == MatchEngine.selectedPlayer && ballOwner != 2) {
            int heading = actor[53];
            int direction = MathUtil.sinTable[heading + 64 & 0xff] >> 16;
            int depth;
            // Acts only when the actor is within 3840 units short of the opposing team's y offset,
            // measured along the facing sign.
            if ((depth = (MatchEngine.teamYOffset[MatchEngine.currentTeam ^ 1] - actor[1]) * direction) > 0 && depth < 3840) {
                if (ballOwner == 0) {
                    MatchEngine.tryTackle();
                }
                // ballOwner is read again after tryTackle, so a value the call stores there is
                // honoured.
                if (ballOwner != 2) {
                    MatchEngine.lastTouched = actor;
                    if ((actor[3] != 0 || actor[4] != 0) && (actor[22] == 1 || actor[22] == 106 || actor[22] == 71)
                            && actor[51] != 51 && (playerFlags[team][1] & 0x40) < 32) {
                        setAnimation(actor, 51);
                    }
                }
            }
        }
        // Stamina never stays negative. At 0, actor[39] is capped at 180.
        GameRenderer.staminaLevels[actor[45]] = MathUtil.max(GameRenderer.staminaLevels[actor[45]], 0);
        if (GameRenderer.staminaLevels[actor[45]] == 0) {
            actor[39] = MathUtil.min(actor[39], 180);
        }
        // handled is true only for actions that set it. Several early returns give true instead.
        return handled;
    }
}
