/**
 * Every field is static and shared, and nothing here is synchronized.
 */
public final class ActorStateMachine {

    public static int activeSlot;
    public static int frameCount;
    public static int ballOwner;
    public static int[][] actionCounts;
    public static int ballHeld;
    public static int[][][] actorSlots; // actor state slots [team][actor]
    public static int[] objectState;
    public static short[][] playerFlags;
    public static short[] animFrames;
    public static byte[] animData;
    public static int[] shotVector;
    public static int[] effectTable;
    private static int actionType;
    public static int[][] battlerTimers;
    public static int aimX;
    public static int aimY;
    public static int aimZ;
    public static int[] mapData;
    public static int lastTarget;
    public static int offsetY;
    public static int offsetZ;
    public static int[] facingDirs = {30, 29, 30, 29};

    // Returns the chosen shot outcome packed with the aim direction (0 left, 1 centre, 2 right).
    private static int chooseShotOutcome(int[] ap, int teamIndex, int shotType) {
        int action = 0;
        int direction = 0;
        boolean isATarget = false;
        Object spareRef = null;
        int dx = ap[0] - 8471;
        int goalX2 = 0;
        int gy = 0;
        if ((playerFlags[teamIndex][0] & 1) == 0 || GameLogic.gameMode == 3 || GameLogic.gameMode == 1 && GameLogic.periodIndex == 4) {
            goalX2 = 32015;
            gy = 32015;
        }
        int dy = gy - ap[1];
        // The shift applies to the whole sum, because + binds tighter than >>, so ds is the
        // distance divided by 256. For example, dx 0 and dy 25600 give 655360000 >> 16 = 10000,
        // and the root is 100. The summed squares must stay below 2^31 before the shift.
        int ds = MathUtil.sqrt(dx * dx + dy * dy >> 16);
        direction = 0;
        int[] keeper = actorSlots[GameLogic.currentTeam ^ 1][0];
        // The keeper x ± 768 gives an angular span. Each of isLeft, isCentre and isRight below is
        // true only when that aim angle falls outside the span.
        int k1 = MathUtil.atan2(keeper[0] - 768 - ap[0], keeper[1] - ap[1]);
        int k2 = MathUtil.atan2(keeper[0] + 768 - ap[0], keeper[1] - ap[1]);
        int s1;
        int s2;
        int s3;
        // The outer x points swap when the other goal line is used, so s1 and s3 keep the left and
        // right roles the debug log gives them. 8471 is the point the log calls the centre of
        // goal, and the other two sit 960 either side of it.
        if ((playerFlags[GameLogic.currentTeam][0] & 1) != 0 && GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4)) {
            s3 = MathUtil.atan2(7511 - ap[0], goalX2 - ap[1]);
            s2 = MathUtil.atan2(8471 - ap[0], goalX2 - ap[1]);
            s1 = MathUtil.atan2(9431 - ap[0], goalX2 - ap[1]);
        } else {
            s1 = MathUtil.atan2(7511 - ap[0], goalX2 - ap[1]);
            s2 = MathUtil.atan2(8471 - ap[0], goalX2 - ap[1]);
            s3 = MathUtil.atan2(9431 - ap[0], goalX2 - ap[1]);
        }
        int spareA = 0;
        int spareB = 0;
        int spareC = 0;
        boolean isLeft = !MathUtil.isAngleBetween(s1, k1, k2);
        boolean isRight = !MathUtil.isAngleBetween(s3, k1, k2);
        boolean isCentre = !MathUtil.isAngleBetween(s2, k1, k2);
        // Only a shooter within computeDelay range gets a shot choice. Any other position falls to
        // action 14, which applyShotType turns into a plain move toward the aim point.
        if (ds < computeDelay(ap)) {
            if (DebugLog.enabled) {
                DebugLog.log("it's a shot");
            }
            if (shotType == 3) {
                if (DebugLog.enabled) {
                    DebugLog.log("it's a targeted shot.");
                }
                // Abs is taken after the truncating division, so a ball on either side of 7447
                // counts the same. For example, 8471 gives 1024 / 682 = 1, 6700 gives -1 and so
                // also 1, and anything from 8811 up is capped at 2.
                direction = MathUtil.min(MathUtil.abs((GameLogic.ballPosition[0] - 7447) / 682), 2);
                int target = PowerMeter.getResult();
                // Without bit 1 of the flags, both the result and the side come from random.
                // Masking with 31 gives 0..31 whatever the sign, so target is 2 in 27 of 32 cases,
                // and direction is uniform over 0..2.
                if ((playerFlags[teamIndex][0] & 2) == 0) {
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
                        if (GameLogic.ballPosition[2] > 343) {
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
                    } else if (GameLogic.ballPosition[2] > 343) {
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
                }
            } else if (shotType == 0) {
                if (DebugLog.enabled) {
                    DebugLog.log("it's a microbar shot.");
                }
                // The microbar only picks a side, so direction is never 1 here. It splits at
                // position 50.
                direction = PowerMeter.position < 50 ? 0 : 2;
                if (PowerMeter.getResult() == 2) {
                    isATarget = true;
                    if (DebugLog.enabled) {
                        DebugLog.log(new StringBuffer().append("it's a good shot ac ").append(PowerMeter.position).append("  ranges, ").append(PowerMeter.zones[0]).append(",").append(PowerMeter.zones[1]).append(",").append(PowerMeter.zones[2]).append(",").append(PowerMeter.zones[3]).toString());
                    }
                    // A good shot whose chosen side falls inside the keeper span goes to
                    // blocking-style actions instead of the on-target set.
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
                            // Action 9 appears twice in this switch, so it is drawn with weight 2
                            // of 6.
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
                        // Actions 8 and 9 each have two cases, so each is drawn with weight 2 of
                        // 11.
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
                    DebugLog.log(new StringBuffer().append("check centre of goal , ").append(s2).append("  in ").append(k1).append(" and  ").append(k2).toString());
                    DebugLog.log(new StringBuffer().append("check left of goal , ").append(s1).append("  in ").append(k1).append(" and  ").append(k2).toString());
                    DebugLog.log(new StringBuffer().append("check right of goal , ").append(s3).append("  in ").append(k1).append(" and  ").append(k2).toString());
                }
                // The side-footed shot tries centre first, then left, then right. If all three are
                // covered, direction stays at its initial 0. Only the centre branch can mark the
                // shot on target.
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
                // A lob is always counted as on target. Only the action depends on keeper[27].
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
                // Masked values 129..255 give side 0, which is 127 of 256. Everything else gives
                // side 2.
                direction = (MathUtil.random() & 255) > 128 ? 0 : 2;
                int a = 0;
                // The range grows by one for every 32 of flag 14. For example, 64 gives 13 and
                // adds cases 11 and 12. From 160 up, the remainder can pass 14, and the action
                // then stays 0.
                int range = 11 + (playerFlags[teamIndex][14] >> 5);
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
        // Tallies are kept only when bit 1 of the flags is set. Column 3 counts on-target outcomes
        // and column 4 the rest, including out-of-range action 14.
        if ((playerFlags[teamIndex][0] & 2) == 2) {
            if (isATarget) {
                actionCounts[ap[45]][3]++;
            } else {
                actionCounts[ap[45]][4]++;
            }
        }
        // Direction takes the low two bits and action the rest, so callers must split with >> 2
        // and & 3. For example, action 13 with direction 2 packs to 54.
        return action << 2 | direction;
    }

    /**
     * Sets aimX, aimY and aimZ, plus lastTarget and the offsets, for the chosen action. Returns
     * power bits: 32 when activeSlot is 2 or for the bit-32 row, and 16 for the bit-64 row.
     */
    private static int applyShotType(int[] ap, int teamIndex, int action, int keeperParry) {
        int shoot_power = 0;
        if (DebugLog.enabled) {
            DebugLog.log(new StringBuffer().append("shot type  ").append(action).toString());
        }
        // Mode 5 replaces the action and zeroes activeSlot before the check below, so activeSlot
        // never adds bit 32 in that mode.
        if (GameLogic.gameMode == 5) {
            action = Progress.shotType;
            activeSlot = 0;
        }

        // Action codes 0, 7 and 12–17 are not counted in playerFlags[teamIndex][9].
        if (action == 11 || action == 9 || action == 10 || action == 8 || action == 18 || action == 5 || action == 2 || action == 4 || action == 6 || action == 1 || action == 3) {
            playerFlags[teamIndex][9]++;
        }

        GameLogic.carriedPlayer = ap;
        if (activeSlot == 2) {
            shoot_power |= 32;
        }
        int[] ak = actorSlots[GameLogic.currentTeam ^ 1][0];
        // Each action owns six ints of mapData. Entry +1 is an effect index and +2 is a set of
        // flag bits, tested in the order below with the first match winning. For example, action
        // 13 starts at offset 78.
        int offset = action * 6;
        if (DebugLog.enabled) {
            DebugLog.log(new StringBuffer().append("shot table offset ").append(offset).toString());
        }
        int[] shot = shotVector;
        copyRange(ak, shot, 0, 13);
        if ((mapData[offset + 2] & 1) != 0) {
            int arg3 = mapData[offset + 1];

            // effectTable rows are four ints wide, and the first one is the plan index.
            int plan_index = effectTable[arg3 * 4 + 0];

            // ak[53] is used unless the mode is 3, or mode 1 in period 4, which use 128. Parry 0
            // then maps 128 to 160 and any other value to 224. Parry 2 maps 128 to 96 and others
            // to 32. Parry 1 leaves the value unchanged.
            int ao = GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? ak[53] : 128;
            if (keeperParry == 0) {
                ao = ao == 128 ? 160 : 224;
            } else if (keeperParry == 2) {
                ao = ao == 128 ? 96 : 32;
            }
            int sn = findFreeSlot(plan_index, ao);
            // The frame span of the plan is scaled by shot[4] to give the interpolation time.
            int se = Platform.frameRanges[plan_index][4] - Platform.frameRanges[plan_index][3];
            int as = 1024;
            // The flag word can only end as 1280 or 1536, or as 256 or 512 when arg3 is 46.
            if (arg3 == 46) {
                as = 0;
            }
            if (keeperParry == 0) {
                as |= 256;
            } else {
                as |= 512;
            }

            prepareMove(shot, 1, as, plan_index);
            GameLogic.interpolatePosition(shot, se * shot[4], battlerTimers[1]);
            as = action * 8 + sn;
            // as is reused. animData holds eight entries per action, indexed by the slot, and each
            // value selects an x, y, z triple in animFrames. For example, action 2 with slot 3
            // reads animData[19]. If that holds 5, it reads animFrames[15..17].
            lastTarget = animFrames[(as = animData[as] * 3) + 0];
            offsetY = animFrames[as + 1];
            offsetZ = animFrames[as + 2];
            aimX = shot[0] + lastTarget;
            aimY = shot[1] + offsetY;
            aimZ = shot[2] + offsetZ;
        } else if ((mapData[offset + 2] & 2) != 0) {
            int ao = GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? ak[53] : 128;
            int arg0 = mapData[offset + 1];
            int pl_1 = effectTable[arg0 * 4 + 0];
            int sn = findFreeSlot(pl_1, ao);
            int se = Platform.frameRanges[pl_1][4] - Platform.frameRanges[pl_1][3];

            prepareMove(shot, 2, 0, 14);
            GameLogic.interpolatePosition(shot, se * shot[4], battlerTimers[1]);
            int as = action * 8 + sn;
            lastTarget = animFrames[(as = animData[as] * 3) + 0];
            offsetY = animFrames[as + 1];
            offsetZ = animFrames[as + 2];
            aimX = shot[0] + lastTarget;
            aimY = shot[1] + offsetY;
            aimZ = shot[2] + offsetZ;
        } else if ((mapData[offset + 2] & 8) != 0) {
            int ao = GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? ak[53] : 128;
            int arg0 = mapData[offset + 1];
            int pl_1 = effectTable[arg0 * 4 + 0];
            int sn = findFreeSlot(pl_1, ao);

            int as = action * 8 + sn;
            lastTarget = animFrames[(as = animData[as] * 3) + 0];
            offsetY = animFrames[as + 1];
            offsetZ = animFrames[as + 2];
            aimX = shot[0] + lastTarget;
            aimY = shot[1] + offsetY;
            aimZ = shot[2] + offsetZ;
        } else if ((mapData[offset + 2] & 16) != 0) {
            if (keeperParry == 0) {
                aimX = 7575;
            } else {
                aimX = 9367;
            }
            // These aim lines use y 1 or 32014, one unit inside the 0 and 32015 used by later
            // branches. The side follows the same flag and mode test as the goal choice in
            // chooseShotOutcome.
            aimY = (playerFlags[teamIndex][0] & 1) != 0 && GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? 1 : 32014;
            aimZ = 559;

        } else if ((mapData[offset + 2] & 2048) != 0) {
            aimX = 8471;
            aimY = (playerFlags[teamIndex][0] & 1) != 0 && GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? 1 : 32014;
            aimZ = 559;
        } else if ((mapData[offset + 2] & 32) != 0) {

            if (keeperParry == 0) {
                aimX = 7651;
            } else if (keeperParry == 1) {
                // There is no abs here, so if random() is negative the remainder is too. aimX then
                // lands within 255 either side of 7447.
                aimX = 7447 + MathUtil.random() % 256;
            } else {
                aimX = 9291;
            }

            aimY = (playerFlags[teamIndex][0] & 1) != 0 && GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? 1 : 32014;
            aimZ = 0;
            shoot_power |= 32;
        } else if ((mapData[offset + 2] & 64) != 0) {
            aimX = 8471;
            aimY = (playerFlags[teamIndex][0] & 1) != 0 && GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? 1 : 32014;
            aimZ = 515;
            // Plain assignment here drops the 32 bit that activeSlot 2 may have set.
            shoot_power = 16;
        } else if ((mapData[offset + 2] & 128) != 0) {

            if (keeperParry == 0) {
                // The offset from 8471 is 1024..3071, for example 8471 - 2047 = 6424.
                aimX = 8471 - (1024 + MathUtil.abs(MathUtil.random() % 2048));
            } else {
                aimX = 8471 + (1024 + MathUtil.abs(MathUtil.random() % 2048));
            }

            aimY = (playerFlags[teamIndex][0] & 1) != 0 && GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? 0 : 32015;
            // In mode 3, or mode 1 in period 4, the aim height follows the ball instead of the
            // fixed 343.
            if (GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4)) {
                aimZ = 343;
            } else {
                aimZ = GameLogic.ballPosition[2];
            }

        } else if ((mapData[offset + 2] & 256) != 0) {

            if (keeperParry == 0) {
                // The offset from 8471 is 1075..1586 on the chosen side.
                aimX = 8471 - (1075 + MathUtil.abs(MathUtil.random() % 512));
            } else {
                aimX = 8471 + (1075 + MathUtil.abs(MathUtil.random() % 512));
            }

            aimY = (playerFlags[teamIndex][0] & 1) != 0 && GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? 0 : 32015;
            if (GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4)) {
                aimZ = 343;
            } else {
                aimZ = GameLogic.ballPosition[2];
            }

        } else if ((mapData[offset + 2] & 512) != 0) {

            if (keeperParry == 0) {
                aimX = 7446;
            } else {
                aimX = 9496;
            }

            aimY = (playerFlags[teamIndex][0] & 1) != 0 && GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? 0 : 32015;
            aimZ = 0;

        } else if ((mapData[offset + 2] & 1024) != 0) {

            aimX = 8471 + MathUtil.abs(MathUtil.random() % 1024);
            aimY = (playerFlags[teamIndex][0] & 1) != 0 && GameLogic.gameMode != 3 && (GameLogic.gameMode != 1 || GameLogic.periodIndex != 4) ? 0 : 32015;
            aimZ = 891;

        }
        if (action == 14) {
            int distAim = MathUtil.atan2(aimX - ap[0], aimY - ap[1]);
            int delay = computeDelay(ap);
            // Index 256 wraps with & 255, and adding 64 is a quarter turn, so the second lookup
            // gives the cosine. The aim point is moved to computeDelay steps along the original
            // bearing.
            aimX = ap[0] + (MathUtil.sinTable[distAim & 255] >> 8) * delay;
            aimY = ap[1] + (MathUtil.sinTable[(distAim + 64) & 255] >> 8) * delay;
        }
        // An effect index of 0 means no effect. Any other value is applied to the keeper and
        // stored in ak[23].
        if (mapData[offset + 1] != 0) {

            applyMoveEffect(ak, GameLogic.currentTeam ^ 1, 0, 0, 31);
            ak[23] = mapData[offset + 1];
        }
        return shoot_power;
    }

}
