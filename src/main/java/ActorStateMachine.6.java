/**
 * All state is static and shared, and methods pass results through these fields and GameLogic
 * flags rather than return values.
 */
public final class ActorStateMachine {

    public static int activeSlot;
    public static int actionParam;
    public static int actionStep;
    private static int cooldown;
    private static int aimDistance;
    public static int[][] actionCounts;
    public static int bestSlot;
    public static int roundIndex;
    public static int[][][] actorSlots;
    public static int[] objectState;
    public static short[][] playerFlags;
    public static int[][] moveBuffers;
    public static int phaseIndex;
    public static int phaseTimer;
    public static int[] activeBattler;
    public static int[] sourceBattler;
    private static int sourceCountdown;
    private static int sourceGroup;
    public static int[][] battlerTimers;
    private static boolean active = false;
    public static int aimX;
    public static int aimY;
    public static int aimZ;
    /**
     * Indexed by battler[17] >> 6, with one entry per quarter of the 0..255 heading.
     */
    public static int[] turnAnimsBallAhead = {30, 29, 30, 29};
    public static int[] turnAnimsBallBehind = {29, 30, 29, 30};

    private static void updateTarget(int[] battler) {
        int dx = MathUtil.abs(objectState[0] - 8471);
        int x = 0;

        // Bit 0 of the team flags decides which end counts, so x measures from the same end for
        // both sides. With the bit clear, y 30000 gives x 2015.
        if ((playerFlags[GameLogic.selectedTeam][0] & 1) == 1)
            x = objectState[1];
        else
            x = 32015 - objectState[1];

        int shouldMove = 0;
        int shouldTackle = 0;
        int shouldPass = 0;
        int shouldShoot = 0;

        int[] opponent = GameLogic.findNearestPlayer(battler, GameLogic.selectedTeam ^ 1, 0);

        int nearestBlue = 0;
        if (GameLogic.nearestDistance < 1792
                && opponent[22] != 14
                && opponent[22] != 72)
            nearestBlue = 1;

        // far from the target position and moving the wrong way (or long running)
        int mx = battler[0] - battler[18];
        int my = battler[1] - battler[19];
        // 6553600 is 2560 squared, so this needs the battler more than 2560 from (battler[18],
        // battler[19]), and battler[46] above 15 in every case.
        if (mx * mx + my * my > 6553600
                && (my < 0 && (playerFlags[GameLogic.selectedTeam][0] & 1) == 1
                    || my > 0 && (playerFlags[GameLogic.selectedTeam][0] & 1) == 0
                    || battler[46] > 100)
                && battler[46] > 15)
            shouldMove = 1;

        if (GameLogic.ballOffScreen && (nearestBlue != 0 || x < 2106))
            shouldTackle = 1;

        // A shot or pass is considered only within 6403 of that end and within 5120 of 8471
        // sideways.
        if (x < 6403 && dx < 5120) {
            if (x > 3701 && x < 4981) {
                int[] keeper = actorSlots[GameLogic.selectedTeam ^ 1][0];

                int slot5x0 = 0;

                if ((playerFlags[GameLogic.selectedTeam][0] & 1) == 1)
                    slot5x0 = keeper[1];
                else
                    slot5x0 = 32015 - keeper[1];

                // A shot needs slot 0 of the other team over 1300 from that end, and either that
                // actor in state 27 or 28 or a one-in-ten draw.
                if (slot5x0 > 1300)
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

        int dir = battler[17];

        int etx = battler[0] + (MathUtil.sinTable[dir] * 15 >> 8);
        int ety = battler[1] + (MathUtil.sinTable[(dir + 64) & 255] * 15 >> 8);
        boolean emergency = false;

        // The point 15 steps ahead along dir is tested. Leaving 0..16942 turns it 32 steps, with
        // the side chosen by battler[53] (0 or 128) and the edge crossed.
        if (etx < 0 || etx > 16942) {
            if (battler[53] == 0 && etx < 0 || battler[53] == 128 && etx > 16942)
                objectState[15] = (dir + 32) & 255;
            else
                objectState[15] = (dir - 32) & 255;
            emergency = true;
        } else if (ety < 0 || ety > 32015) {
            // This branch leaves emergency false, so when no opponent is near, the heading set
            // here is replaced by battler[53] below.
            if (battler[53] == 0 && etx < 8471 || battler[53] == 128 && etx > 8471)
                objectState[15] = (dir + 32) & 255;
            else
                objectState[15] = (dir - 32) & 255;
        } else {
            // turn away from opponents running towards this direction
            for (int i = 0; i < 11; ++i) {
                int[] opp = actorSlots[GameLogic.selectedTeam ^ 1][i];
                if (opp[27] < 15) {
                    // df is the opponent's heading turned half round. d is folded to an absolute
                    // difference of about 0..128, and dir_ is flipped when the raw difference
                    // wraps past a half turn. A turn of 32 steps away happens only when d is 16 or
                    // less.
                    int df = (opp[26] + 128) & 255;
                    int d = df - dir;

                    int dir_ = 1;
                    if (d > 0) dir_ = 1;
                    else dir_ = -1;

                    if (d < -128 || d > 128) dir_ = -dir_;

                    if (d < 0) d = -d;
                    if (d > 128) d = 255 - d;

                    // cooldown is static and drops once per opponent checked, not once per call.
                    // After a turn it takes 15 checks, possibly across calls, before another
                    // opponent-driven turn.
                    cooldown--;
                    if (cooldown <= 0)
                        if (d <= 16) {
                            objectState[15] = (dir + 32 * (-1 * dir_)) & 255;
                            emergency = true;
                            cooldown = 15;
                        }
                }
            }
        }

        if (!emergency && nearestBlue == 0) {
            objectState[15] = battler[53];

            // dx above 8471 means objectState[0] lies outside 0..16942. In that case the heading
            // points at the nearer of the four corner points.
            if (battler[40] == 3 && dx > 8471 && x < 16007) {
                int ex = 0;
                if (battler[0] > 8471) ex = 16942;
                ex = ex - battler[0];

                int ey = 0;
                if (battler[1] > 16007) ey = 32015;
                ey = ey - battler[1];

                objectState[15] = MathUtil.atan2(ex, ey);
            }
        }

        if (shouldPass == 0 && shouldShoot == 0) {
            if (shouldTackle != 0 || shouldMove != 0) {
                if (GameLogic.selectedPlayer != null && GameLogic.selectedPlayer[13] != 0) {
                    // The target field packs the player's [13] index above a team bit, so index 3
                    // on team 1 gives 7.
                    battler[25] = GameLogic.selectedPlayer[13] << 1 | GameLogic.selectedTeam;
                    GameLogic.shootRequested = true;
                } else if (GameLogic.targetPlayer != null && GameLogic.targetPlayer[13] != 0) {
                    battler[25] = GameLogic.targetPlayer[13] << 1 | GameLogic.selectedTeam;
                    GameLogic.passRequested = true;
                }

                // A tackle wins: it clears any pass or shot request set just above.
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

    private static void aimShot(int[] battler, int parameters) {
        if (DebugLog.enabled)
            DebugLog.log("shoot ball aim  x:" + aimX / 256 + "  y:" + aimY / 256 + " z:" + aimZ / 256);

        playerFlags[GameLogic.selectedTeam][8] += 1;

        int dx = aimX - objectState[0];
        int dy = aimY - objectState[1];

        // d is the distance divided by 256, because the squared sum is shifted right by 16 before
        // the root. For dx 2560 and dy 0 the sum is 6553600, which shifts to 100, so d is 10.
        int d = MathUtil.sqrt((dx * dx + dy * dy) >> 16);
        int angle = MathUtil.atan2(dx, dy);

        int sx = MathUtil.sinTable[angle] >> 8;
        int sy = MathUtil.sinTable[(angle + 64) & 255] >> 8;

        // Bit 0x10 gives a flat kick at fixed speed 4 along angle with [5] set to 400. Otherwise a
        // three-point trajectory is written to battlerTimers[0], each coordinate divided by 4.
        if ((parameters & 0x10) != 0) {
            objectState[10] = 0;
            objectState[3] = MathUtil.sinTable[angle & 255] * 4 >> 9;
            objectState[4] = (MathUtil.sinTable[(angle + 64) & 255] * 4) >> 9;
            objectState[5] = 400;
        } else {
            objectState[10] = 64;

            objectState[3] = 0;
            objectState[4] = 12;

            battlerTimers[0][0] = (objectState[0]) >> 2;
            battlerTimers[0][1] = (objectState[1]) >> 2;
            battlerTimers[0][2] = (objectState[2]) >> 2;

            // d is raised to 4 so the trajectory points stay apart from the start.
            if (d < 4) d = 4;

            int forces = 3523;
            if ((parameters & 0x10) != 0) forces = 1500;
            if ((parameters & 32) != 0) forces = 100;
            else if (activeSlot == 3 && GameLogic.controlledState != null
                    && (GameLogic.controlledState[28] > 30))
                if (angle < MathUtil.atan2(8471 - objectState[0], (battler[53] == 0 ? 32015 : 0) - objectState[1])) {
                    sx = MathUtil.sinTable[(angle - 10) & 255] >> 8;
                    sy = MathUtil.sinTable[(angle + 64 - 10) & 255] >> 8;
                } else {
                    sx = MathUtil.sinTable[(angle + 10) & 255] >> 8;
                    sy = MathUtil.sinTable[(angle + 64 + 10) & 255] >> 8;
                }

            battlerTimers[0][3] = ((objectState[0] + sx * d / 4) >> 2);
            battlerTimers[0][4] = ((objectState[1] + sy * d / 4) >> 2);
            // Height grows with distance as (aimZ * 256 + force * d) >> 10. With aimZ 0, force
            // 3523 and d 10 that is 34.
            battlerTimers[0][5] = ((aimZ << 8) + forces * d) >> 10;
            if (d > 10) {
                int vp = 3523;
                if ((parameters & 0x10) != 0) vp = 1500;

                if ((parameters & 32) != 0) vp = 200;
                else if (activeSlot == 3 && GameLogic.controlledState != null
                        && (GameLogic.controlledState[28] > 30))
                    if (angle < MathUtil.atan2(8471 - objectState[0], (battler[53] == 0 ? 32015 : 0) - objectState[1])) {
                        sx = MathUtil.sinTable[(angle - 5) & 255] >> 8;
                        sy = MathUtil.sinTable[(angle + 64 - 5) & 255] >> 8;
                    } else {
                        sx = MathUtil.sinTable[(angle + 5) & 255] >> 8;
                        sy = MathUtil.sinTable[(angle + 64 + 5) & 255] >> 8;
                    }

                battlerTimers[0][6] = ((objectState[0] + sx * d * 3 / 4) >> 2);
                battlerTimers[0][7] = ((objectState[1] + sy * d * 3 / 4) >> 2);
                battlerTimers[0][8] = ((aimZ << 8) + vp * d) >> 10;
            } else {
                // Up to distance 10 the two middle points coincide and both heights use the same
                // force.
                battlerTimers[0][6] = battlerTimers[0][3];
                battlerTimers[0][7] = battlerTimers[0][4];

                int vp = 3523;
                if ((parameters & 0x10) != 0)
                    vp = 1600;
                if ((parameters & 32) != 0)
                    vp = 200;
                battlerTimers[0][5] = ((aimZ << 8) + vp * d) >> 10;
                battlerTimers[0][8] = ((aimZ << 8) + vp * d) >> 10;
            }

            battlerTimers[0][9] = (aimX) >> 2;
            battlerTimers[0][10] = (aimY) >> 2;
            battlerTimers[0][11] = (aimZ) >> 2;

            // This is a base of 60 plus 8 per point of battler[29], 40 more past distance 30, then
            // held to 500..900. battler[29] of 10 gives 140, which is raised to 500.
            aimDistance = 60 + battler[29] * 8;
            if (d > 30) aimDistance += 40;
            aimDistance = MathUtil.max(aimDistance, 500);
            aimDistance = MathUtil.min(aimDistance, 900);

            // ss turns distance into a speed step: (d << 8) / aimDistance, then 256 divided by
            // that. For d 100 and aimDistance 500, 25600 / 500 is 51 and 256 / 51 is 5. A short
            // kick whose quotient is 0 gets 4 instead of dividing by zero.
            int ss = (d << 8) / aimDistance;

            if (ss != 0) ss = 256 / ss;
            else ss = 4;
            objectState[4] = ss;

            // Only a parameters value of exactly 4 clears [10] here.
            if (parameters == 4) objectState[10] = 0;
        }

        activeBattler = null;
        GameLogic.passPending = false;
        GameLogic.tackleIntent = false;
    }

    private static void randomKick(int[] pitch) {
        objectState[10] = 0;

        int angle, force;
        if (pitch[40] == 0) {
            // The spread is random() % 24 steps on top of the heading. Force 6 gives [5] of 480,
            // and force 5 gives 400.
            angle = pitch[53] + MathUtil.random() % 24;
            force = 6;
        } else {
            angle = pitch[17] + MathUtil.random() % 24;
            force = 5;
        }

        objectState[3] = (MathUtil.sinTable[angle & 255] * force >> 9);
        objectState[4] = (MathUtil.sinTable[(angle + 64) & 255] * force >> 9);
        objectState[5] = (80 * force);

        GameLogic.passPending = false;
        GameLogic.tackleIntent = false;

        GameLogic.pendingPass = false;
        activeBattler = null;
    }

    private static void setPassMotion(int[] battler) {
        objectState[10] = 0;

        objectState[3] = MathUtil.sinTable[battler[17] & 255] * 3 >> 9;
        objectState[4] = MathUtil.sinTable[(battler[17] + 64) & 255] * 3 >> 9;

        GameLogic.passPending = false;
        GameLogic.tackleIntent = false;

        GameLogic.pendingPass = false;
        GameLogic.pendingHeader = false;

        activeBattler = null;
    }

    private static int getDefaultRange() {
        return 10;
    }

    private static void stepPosition(int team, int[] battler, int[] ball) {
        int goalY = (playerFlags[team][0] & 1) == 0 ? 0 : 32015;
        int ax = ball[0] - 8471;
        int ay = ball[1] - goalY;

        int radius = battler[47];
        // d is battler[47] raised to at least 1 and capped by battler[27], so battler[27] must be
        // 1 or more to keep the divisor non-zero.
        int d = MathUtil.min(MathUtil.max(radius, 1), battler[27]);

        // The target sits 1/d of the way from (8471, goalY) to the ball: a ball 4000 right of 8471
        // with d 4 puts the target 1000 right.
        int ox = 8471 + ax / d;
        int oy = goalY + ay / d;

        battler[18] = ox;
        battler[19] = oy;
    }

    private static void steerToward(int team, int[] battler, int[] ball) {
        int ax = 8471 + (battler[0] - 8471 >> 1);
        int ay0 = 0;

        if ((playerFlags[team][0] & 1) == 0) {
            ay0 = 0;
        } else
            ay0 = 32015;

        int dy = battler[1] - ball[1];
        if ((playerFlags[team][0] & 1) == 0)
            dy = -dy;

        int dir = MathUtil.atan2(battler[3], battler[4]);
        int dd = MathUtil.angleDistance(dir, battler[17]);
        if (dd > 64) {
            if (ball[1] < battler[1]) {
                // Indexing by battler[17] >> 6 needs battler[17] in 0..255, giving one entry per
                // quarter turn. A turn animation is used when the move direction differs from
                // battler[17] by more than 64.
                setAnimation(battler, turnAnimsBallBehind[battler[17] >> 6]);
            } else
                setAnimation(battler, turnAnimsBallAhead[battler[17] >> 6]);
        } else {
            setAnimation(battler, 16);
        }

        int angle = 0;
        int spd = 0;

        if (dy >= 0) {
            battler[6] = 200;
            // aim at the position the ball will have a few steps ahead
            ax = ax - (ball[0] + ball[3] * 5);
            ay0 = ay0 - (ball[1] + ball[4] * 5);
            int range = MathUtil.sqrt(ax * ax + ay0 * ay0 >> 16);
            angle = MathUtil.atan2(ax, ay0);
            // battler[47] only shrinks here, toward the distance to the aim point in units of 256.
            battler[47] = MathUtil.min(battler[47], range);
            int radius = battler[47];
            spd = MathUtil.max(radius, 1);
        } else {
            battler[6] = 290;
            int radius = battler[47];
            battler[48] = 10;
            radius = MathUtil.max(radius, 1);
            spd = radius;
            if (ball[0] < 8471) {
                // The aim is shifted toward 8471 by radius times 128.
                ax = ax - (ball[0] + (radius << 7));
            } else
                ax = ax - (ball[0] - (radius << 7));
            angle = MathUtil.atan2(ax, ball[1]);
        }
        // battler[6] is halved unless battler[51] is 16, so 200 becomes 100 and 290 becomes 145.
        if (battler[51] != 16) battler[6] >>= 1;

        ax = ball[0] + (MathUtil.sinTable[angle & 0xff] * spd >> 8);
        int ay = ball[1] + (MathUtil.sinTable[(angle + 0x40) & 0xff] * spd >> 8);

        // The clamp keeps the target within 0..16942 by 0..32015 even when the offset would leave
        // that range.
        ax = MathUtil.min(MathUtil.max(ax, 0), 16942);
        ay = MathUtil.min(MathUtil.max(ay, 0), 32015);

        battler[18] = ax;
        battler[19] = ay;
    }

    /**
     * AI logic
     */
    public static void pickTarget() {
        // Only teams with bit 1 of the flags clear are driven here. The last two blocks test bits,
        // so one gameState can run both.
        boolean isAI = (playerFlags[GameLogic.selectedTeam][0] & 2) == 0;

        if (isAI) {
            if (GameLogic.gameState == 32) {
                if (GameLogic.controlledState != null
                        && GameLogic.controlledState[22] == 12) {
                    if (GameLogic.selectedPlayer != null) {
                        GameLogic.pendingShot = true;
                        GameLogic.shootRequested = true;
                        GameLogic.controlledState[25] = (GameLogic.selectedPlayer[13] << 1) | GameLogic.selectedTeam;
                    } else if (GameLogic.targetPlayer != null) {
                        GameLogic.pendingSetPiece = true;
                        GameLogic.passRequested = true;
                        GameLogic.controlledState[25] = (GameLogic.targetPlayer[13] << 1) | GameLogic.selectedTeam;
                    } else {
                        int oa = GameLogic.controlledState[16]
                                + MathUtil.random() % 64;

                        GameLogic.controlledState[16] &= 0xff;
                        if (GameLogic.controlledState[0] < 8471)
                            oa = MathUtil.min(MathUtil.max(oa, 128),
                                    0xff);
                        else
                            oa = MathUtil.min(MathUtil.max(oa, 0), 128);
                        GameLogic.controlledState[16] = oa;

                        GameLogic.selectedPlayer = GameLogic.findNearestPlayer(GameLogic.controlledState, GameLogic.selectedTeam, 0);
                    }
                }
            }

            if (GameLogic.gameState == 1024) {
                if ((GameLogic.keyTimers == 0x4000) &&
                        (GameLogic.controlledState != null) && (GameLogic.controlledState[22] == 12)) {
                    GameLogic.stateTimer--;
                    if (GameLogic.stateTimer <= 64) {
                        // random throw towards the own goal line
                        int r = MathUtil.random() % 2560;
                        // r ends with a magnitude of 1280..2559. A zero draw falls to the else
                        // branch and becomes -1280, so the ball never lands within 1280 of 8471.
                        if (r > 0)
                            r = MathUtil.max(r, 1280);
                        else
                            r = MathUtil.min(r, -1280);

                        MathUtil.random();
                        MathUtil.random();

                        GameLogic.paused = true;

                        GameLogic.ballPosition[0] = 8471 + r;

                        GameLogic.ballPosition[1] =
                                (playerFlags[GameLogic.selectedTeam][0] & 1) == 0 ? 0 : 32015;
                        GameLogic.ballPosition[2] = 343 + MathUtil.random() % 768;

                        GameLogic.passPending = true;
                        activeSlot = 3;
                    }
                }
            }

            if (GameLogic.gameState == 8192) {
                if (GameLogic.controlledState != null && GameLogic.controlledState[22] == 12) {
                    GameLogic.stateTimer--;
                    if (GameLogic.stateTimer <= 0) {
                        int yp = objectState[1];

                        if ((playerFlags[GameLogic.selectedTeam][0] & 1) == 0)
                            yp = 32015 - yp;

                        // About three draws in four pass, since 191 of the 256 values exceed 64,
                        // and only when yp lies between 1 and 10239 after the side flip.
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

                            GameLogic.ballPosition[0] = 8471 + r;

                            GameLogic.ballPosition[1] =
                                    (playerFlags[GameLogic.selectedTeam][0] & 1) == 0 ? 100 : 8195740;
                            GameLogic.ballPosition[2] = 343 + MathUtil.random() % 768;

                            GameLogic.passPending = true;
                            activeSlot = 3;
                        } else {
                            int[] bestPlayer = null;
                            int bestD = 0;

                            bestPlayer = GameLogic.findNearestPlayer(GameLogic.controlledState, 1, 0);

                            bestD = 0;
                            if (GameLogic.controlledState[53] == 128) bestD = 32015;
                            // pick the team mate furthest up the field
                            for (int slotIndex = 1; slotIndex < 11; slotIndex++) {
                                int[] candidate = actorSlots[GameLogic.getActiveTeam() ^ 1][slotIndex];

                                if (slotIndex != GameLogic.controlledState[13] && candidate[27] < 60) {
                                    if (GameLogic.controlledState[53] == 128) {
                                        if (candidate[1] >> 8 < bestD &&
                                                candidate[1] < GameLogic.controlledState[1]) {
                                            bestD = candidate[1] >> 8;
                                            bestPlayer = candidate;
                                        }
                                    } else {
                                        if (candidate[1] >> 8 > bestD &&
                                                candidate[1] > GameLogic.controlledState[1]) {
                                            bestD = candidate[1] >> 8;
                                            bestPlayer = candidate;
                                        }
                                    }
                                }
                            }
                            GameLogic.selectedPlayer = bestPlayer;

                            GameLogic.switchRequested = true;

                            GameLogic.shootRequested = true;
                            GameLogic.controlledState[25] = (GameLogic.selectedPlayer[13] << 1) | 1;
                        }
                    }
                }
            }

            if ((GameLogic.gameState & 0x24000000) != 0) {
                GameLogic.stateTimer--;
                if (GameLogic.stateTimer <= 0) {
                    if (GameLogic.gameMode == 1) {
                        // random() & 15 gives 0..15, so 13, 14 and 15 (three in sixteen) lead to a
                        // shot. The rest pass only when shotTarget is set.
                        int r = MathUtil.random() & 15;
                        if (r > 12) {
                            if (GameLogic.nearestPlayer != null) {
                                GameLogic.shotTarget = null;
                                GameLogic.secondaryTarget = null;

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
                if ((GameLogic.keyTimers & 0x60000) != 0) {
                    if (GameLogic.controlledState != null && GameLogic.controlledState[22] == 12) {
                        if (GameLogic.ballPosition != null) {
                            // x is 8471 plus a random multiple of 256 under 20 in size, then held
                            // to 3840..13102.
                            GameLogic.ballPosition[0] = (MathUtil.random() % 20 << 8) + 8471;
                            GameLogic.ballPosition[0] = MathUtil.max(GameLogic.ballPosition[0], 3840);
                            GameLogic.ballPosition[0] = MathUtil.min(GameLogic.ballPosition[0], 13102);

                            // The target y goes to the end nearer objectState[1], with 16007 as
                            // the midpoint of 0..32015, and is then held within a band at that
                            // end.
                            if (objectState[1] < 16007) {
                                GameLogic.ballPosition[1] = (MathUtil.random() % 10 << 8) + 2808;

                                GameLogic.ballPosition[1] = MathUtil.min(GameLogic.ballPosition[1], 6400);
                                GameLogic.ballPosition[1] = MathUtil.max(GameLogic.ballPosition[1], 512);
                            } else {
                                GameLogic.ballPosition[1] = (MathUtil.random() % 10 << 8) + 29207;

                                GameLogic.ballPosition[1] = MathUtil.min(GameLogic.ballPosition[1], 31503);
                                GameLogic.ballPosition[1] = MathUtil.max(GameLogic.ballPosition[1], 25615);
                            }

                            GameLogic.selectedPlayer = GameLogic.findNearestPlayer(GameLogic.ballPosition, 1, 0);

                            if (GameLogic.selectedPlayer != null) {
                                GameLogic.pendingShot = true;

                                GameLogic.shootRequested = true;
                                GameLogic.controlledState[25] = (GameLogic.selectedPlayer[13] << 1) | 1;
                            }
                        }
                    }
                }
            }
        }
    }

    private static void buildCameraView(int[] battler, int mode, int parameters, int quality) {
        int[] view = battlerTimers[1];

        int x2 = battler[0];
        int y2 = battler[1];
        int h = 85;
        int sd = 384;

        int frust = Platform.viewParams[quality][4] - Platform.viewParams[quality][3];

        if (mode == 1 || mode == 3) {
            if ((parameters & 0x400) != 0) {
                h = 343;
                sd = 512;
                frust = MathUtil.min(frust * 2, Platform.viewParams[quality][4]);
            }

            // 0x100 takes precedence over 0x200, and the look-at point sits halfway toward the
            // shifted x2.
            if ((parameters & 0x100) != 0) {
                x2 = x2 - sd;
            } else if ((parameters & 0x200) != 0) {
                x2 = x2 + sd;
            }
        } else if (mode == 2) {
            frust = MathUtil.min(frust * 2, Platform.viewParams[quality][4]);
        }

        view[0] = battler[0] >> 2; // eye x
        view[1] = battler[1] >> 2; // eye y
        view[2] = 0;

        view[3] = (battler[0] + ((x2 - battler[0]) >> 1)) >> 2; // look at x
        view[4] = (battler[1] + ((y2 - battler[1]) >> 1)) >> 2; // look at y
        view[5] = h >> 2;

        view[6] = battlerTimers[1][3];
        view[7] = battlerTimers[1][4];
        view[8] = battlerTimers[1][5];

        view[9] = x2 >> 2;
        view[10] = y2 >> 2;
        view[11] = 0;

        battler[3] = 0;
        // j is at least 1, so the division cannot fail. cm is 256 / j and battler[3] holds the
        // remainder. For j 100, cm is 2 and battler[3] is 56; for j above 256, cm is 0 and
        // battler[3] is 256.
        int j = MathUtil.max(frust, 1);

        int cm = 256 / j;
        if (cm * j < 256) {
            battler[3] = 256 - cm * j;
        }
        battler[4] = cm;
        battler[10] |= 0x800000;
    }

    public static int findBestSlot(int team) {
        int ax = 0, ss = 0;

        for (int battler = 1; battler < 11; battler++) {
            computeScore(actorSlots[team][battler]);
        }

        for (int slotIndex = 0; slotIndex < GameRenderer.moveCount; ++slotIndex) {
            int[] hbox = moveBuffers[slotIndex * 2 + 0];
            computeScore(hbox);
        }

        ax = 0;
        ss = 0;
        // Only rows 1..19 compete, and row 0 is never picked. A score must beat 0 to count and
        // ties keep the lower row, so 0 is returned when no row scores above 0.
        for (int slotIndex = 1; slotIndex < 20; ++slotIndex) {
            if (actionCounts[slotIndex][11] > ss) {
                ss = actionCounts[slotIndex][11];
                ax = slotIndex;
            }
        }

        return ax;
    }

    // weighted score of the battler's row in actionCounts, stored in column 11
    private static final void computeScore(int[] battler) {
        int ax = 0;

        final byte quality[] = new byte[]{1, 1, 2, 2, 1, 3, -1, -1, -2, 1, 2, 1, 3, 2, 2, 1, 3, -2, -1, -1, 1, 1, 1, 2, 2, 3, 1, 3, -2, -1, -1, 1, 2};

        int pa = 0;
        int s = battler[45];

        // battler[40] selects an 11-weight block of the 33-entry table: 1 uses entries 0..10, 2
        // uses 11..21, and any other value uses 22..32.
        if (battler[40] == 1)
            pa = 0;
        else if (battler[40] == 2)
            pa = 11;
        else
            pa = 22;

        for (int m = 0; m < 11; m++) {
            int r = actionCounts[s][m];
            ax += r * quality[pa + m];
        }

        actionCounts[s][11] = ax;
    }

    /**
     * Copies columns 0..6 of the bestSlot row into teamAttributes 10..16.
     */
    public static void copyRowToTeam() {
        for (int m = 0; m < 7; m++)
            GameRenderer.teamAttributes[10 + m] = actionCounts[bestSlot][m];
    }

    public static void setSource(int[] battler, int groupIndex) {
        sourceBattler = battler;
        sourceGroup = groupIndex;
        sourceCountdown = 24;
    }

    // nearest filled slot around the direction, searching both ways
    private static int findFreeSlot(int slotIndex, int angle) {
        int m = 0;
        // b is the eighth of the turn nearest angle; adding 16 centres each 32-step sector. Angle
        // 20 gives 36 >> 5 = 1, and angle 250 gives 10 >> 5 = 0.
        int b = ((angle + 16) & 255) >> 5;

        // At each distance m the b + m side is tried first, so ties go that way. The row must hold
        // at least one non-null entry, or the loop does not end.
        while (Platform.slotTable[slotIndex][(b + m) & 7] == null) {
            if (Platform.slotTable[slotIndex][(b - m) & 7] != null) {
                return (b - m) & 7;
            }

            m++;
        }
        return (b + m) & 7;
    }
}
