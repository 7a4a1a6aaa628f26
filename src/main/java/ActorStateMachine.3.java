/**
 * All state is static and shared by every caller. An actor is an int array read through fixed
 * indices, and sine tables hold 16 fractional bits over a 256-step turn.
 */
public final class ActorStateMachine {

    public static int activeSlot;
    public static int frameCount;
    public static int ballOwner;
    public static int[] activeSpriteData;
    private static int level;
    private static int side;
    public static int lastMoveSlot;
    public static int[] activePlayer;
    public static int[][] actionCounts;
    public static int matchPhase;
    public static int[][][] actorSlots;
    public static int[] objectState;
    public static short[][] playerFlags;
    public static int[] carriedEntity;
    private static int chainCount;
    private static int actionType;
    public static int[][] battlerTimers;
    private static boolean paused = false;
    public static int eventCounter;

    // Starts the action requested for a player and returns which kind of action was started (0 for none)
    private static int updatePlayerAction(
            int[] unit, int direction, int playerSide, boolean flipAllowed,
            int maxRun, int maxPass
    ) {
        int returnVal = 0;

        // Pass is tested first, then shot, clearance, pass motion, run pass and turn. A chained
        // action (chainCount > 0 on the carried unit) forces its branch: actionType 3 or 4 is a
        // pass, 2 a shot, 1 a clearance, 0 a turn.
        if (GameLogic.passRequested || GameLogic.altPassRequested || (actionType == 4 && chainCount > 0 && unit == carriedEntity) || (actionType == 3 && chainCount > 0 && unit == carriedEntity)) {
            int timer = 0;

            if (GameLogic.altPassRequested) {
                timer = 4;
            } else {
                timer = 257;
            }

            // Bit 1 of the side's flags enables per-player action counting, keyed by unit[45].
            if ((playerFlags[playerSide][0] & 2) == 2) {
                actionCounts[unit[45]][0]++;
            }

            // unit[25] packs the team in bit 0 and the slot above it, so 7 gives team 1, slot 3.
            int[] receiver = actorSlots[unit[25] & 0x1][unit[25] >> 1];

            // Subtraction binds before the shift, so this holds when the roll exceeds unit[35] by
            // at least 8; with unit[35] = 200 it needs a roll of 208 or more.
            if (flipAllowed || (MathUtil.random() & 0xff) - unit[35] >> 3 > 0) {
                if (GameLogic.distanceBetween(objectState, receiver) > 3) {
                    timer |= 8;
                }
            }

            // A receiver in state 119 gets the ball played into space on the next update instead
            if (receiver[22] == 119) {
                // Setting paused and chainCount = -1 makes the next run-pass update aim at the
                // receiver's own position, and it is exempt from the short-pass abort.
                GameLogic.passRequested = GameLogic.altPassRequested = false;
                carriedEntity = null;
                paused = true;
                GameLogic.runPassRequested = true;
                chainCount = -1;
            } else {
                startSequence(unit, receiver, timer, -1);
                GameLogic.passRequested = GameLogic.altPassRequested = false;
                carriedEntity = null;
                returnVal = 1;
            }

            // 0x77 is 119, the receiver state handled above.
            if (GameLogic.markAsKeeper) {
                unit[23] = 0x77;
            }
        } else if (!GameLogic.shotRequested && (actionType != 2 || chainCount <= 0 || unit != carriedEntity)) {
            if (!GameLogic.clearanceRequested && (actionType != 1 || chainCount <= 0 || unit != carriedEntity)) {
                if (GameLogic.passMotionRequested) {
                    returnVal = 3;
                    setPassMotion(unit);
                } else if (!GameLogic.turnRequested && (actionType != 0 || chainCount <= 0 || unit != carriedEntity)) {
                    if (GameLogic.runPassRequested) {
                        if (GameLogic.passTarget != null) {
                            activePlayer = actorSlots[unit[25] & 0x1][unit[25] >> 1];
                            // The shift keeps only the integer part of the table value, so side
                            // moves in whole steps of 1280.
                            int diff = MathUtil.sinTable[activePlayer[53] + 64 & 0xff] >> 16;
                            level = computeHalfOffset(unit);
                            if (paused) {
                                side = activePlayer[1] + 1280 * diff;
                                level = activePlayer[0];
                            } else {
                                side = (GameLogic.offsideLines[GameLogic.controllingTeam ^ 0x1]) + 1280 * diff;
                            }
                            // The clamp keeps the run target inside the 0..32015 pitch length on
                            // the attacking side.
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
                            int cosSplus64 = MathUtil.sinTable[angle + 64 & 0xff];
                            int passForce = (activePlayer[39] * 300) >> 8;
                            // Frames for the run, e.g. activePlayer[39] = 256 gives passForce 300,
                            // and dist 3000 gives 10 frames.
                            lastMoveSlot = dist / passForce;

                            // Runs under 4 frames are dropped unless forced by the paused path.
                            if (lastMoveSlot < 4 && !paused) {
                                lastMoveSlot = -1;
                                GameLogic.abortAction(1);
                            } else {
                                paused = false;
                                setAnimation(unit, 17);
                                applyMoveEffect(unit, -1, 0, 0, 115);
                                setKickTarget(objectState);
                                applyMoveEffect(activePlayer, direction, level, side, 116);
                                activePlayer[16] = activePlayer[17] = angle;
                                // Bit 0x8000000 makes movePlayer use the velocity as set, and
                                // makes isWithinRange stop re-steering, so the runner keeps this
                                // heading.
                                activePlayer[10] |= 0x8000001;
                                activePlayer[3] = (passForce * sin) >> 16;
                                activePlayer[4] = (passForce * cosSplus64) >> 16;
                            }
                        }

                        // Cleared even when no pass target exists, so the request never repeats.
                        GameLogic.runPassRequested = false;
                        returnVal = 1;
                    } else if (GameLogic.specialMoveRequested) {
                        applyMoveEffect(unit, -1, 0, 0, 32);
                        GameLogic.specialMoveRequested = false;
                        returnVal = 1;
                    } else {
                        int dist = (maxPass * 100) >> 8;
                        // Adding 16 and masking with 0xe0 snaps the ball facing to the nearest
                        // eighth of a turn: 47 gives 32, 48 gives 64.
                        int angle = ((objectState[15] + 16 & 0xe0) >> 5) << 5;
                        copyRange(unit, objectState, 0, 2);
                        objectState[3] = ((MathUtil.sinTable[angle] * dist) >> 17);
                        objectState[4] = ((MathUtil.sinTable[angle + 64 & 0xff] * dist) >> 17);
                        // The ball is pushed half a step ahead before attaching and a quarter step
                        // after, so it sits just in front of the dribbler.
                        objectState[0] += objectState[3] >> 1;
                        objectState[1] += objectState[4] >> 1;
                        GameLogic.attachBall(unit, objectState);
                        objectState[0] += objectState[3] >> 2;
                        objectState[1] += objectState[4] >> 2;
                    }
                } else {
                    int unitFace = unit[17];
                    boolean inGoalDirection = false;
                    // Flag bit 0 picks the attacking direction. Facings 0..63 and 192..255 form
                    // the half turn around 0. Otherwise the ball facing is forced toward goal and
                    // the turn waits.
                    if ((playerFlags[playerSide][0] & 1) == 0) {
                        if ((unitFace >= 0 && unitFace < 64) || (unitFace >= 192 && unitFace < 256)) {
                            inGoalDirection = true;
                        } else {
                            objectState[15] = 0;
                        }
                    } else if (unitFace >= 64 && unitFace < 192) {
                        inGoalDirection = true;
                    } else {
                        objectState[15] = 128;
                    }

                    if (inGoalDirection) {
                        startMovement(unit);
                        GameLogic.turnRequested = false;
                        returnVal = 1;
                        carriedEntity = null;
                    }
                }
            } else {
                returnVal = 2;
                unit[16] = unit[17] = unit[53];
                objectState[15] = unit[17];
                setAnimation(unit, 18);
                randomKick(unit);
                applyMoveEffect(unit, playerSide, 0, 0, 67);
                carriedEntity = null;
            }
        } else {
            int[] target = null;
            boolean preferDash = false;
            if ((playerFlags[playerSide][0] & 2) == 2) {
                actionCounts[unit[45]][1]++;
            }

            if (GameLogic.shotTarget != null) {
                target = GameLogic.shotTarget;
                // With unit[35] at 15 or below a dash is always chosen; at 114 or above never.
                preferDash = MathUtil.abs(MathUtil.random() % 100) + 15 > unit[35];
            } else if (GameLogic.passTarget != null) {
                target = GameLogic.passTarget;
            } else {
                preferDash = true;
            }

            int checkType = 0;
            if (!preferDash) {
                int teammateX = target[0] - unit[0];
                int teammateY = target[1] - unit[1];

                // 6553600 is 2560 squared, so close targets take the 257 kick.
                if (teammateX * teammateX + teammateY * teammateY < 6553600) {
                    checkType = 257;
                } else {
                    checkType = 0x20 | getRunSpeed(target);
                }
            } else {
                checkType = chooseTarget(playerSide ^ 0x1, false);
                target = GameLogic.targetPoint;
            }

            startSequence(unit, target, checkType, -1);
            GameLogic.shotRequested = false;
            returnVal = 1;
            carriedEntity = null;
            // The source mark is set only for a player target kicked with flag 0x20, and only when
            // counting is off.
            if ((playerFlags[playerSide][0] & 2) == 0) {
                if (target != GameLogic.targetPoint) {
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

        // With gameMode 5 the result is always 2048. Otherwise 42 of 64 rolls give 1024.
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
        // random() % 32 can be negative, so the spread is -31..31 around the facing, wrapped by
        // the mask.
        int unitAngle = player[53] + MathUtil.random() % 32;
        unitAngle &= 0xff;
        int force = 702 + MathUtil.abs(MathUtil.random() % 1404);

        int x = ((MathUtil.sinTable[unitAngle & 0xff] * force) >> 16) + player[0];
        int y = 0;

        // x and y are clamped into the penalty area the team faces.
        if (x < 3322) {
            x = 3322;
        } else if (x > 13620) {
            x = 13620;
        }

        y = ((MathUtil.sinTable[(unitAngle + 0x40) & 0xff] * force) >> 16) + player[1];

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

            // Slot 0 of the other team is skipped. 1974025 is 1405 squared, the clearance radius.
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

        GameLogic.targetPoint[0] = x;
        GameLogic.targetPoint[1] = y;
        // 224 is 0x20 | 0x40 | 0x80.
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

        // The frame index restarts only when the animation changes; re-requesting the current one
        // keeps its progress.
        if (animationNum != actor[51]) {
            actor[50] = -1;
        }

        actor[51] = animationNum;
    }

    /*
        Sets the unit's running target
    */
    private static void setRunTarget(int[] unit, int x, int y) {
        // Off-pitch targets are accepted only in the listed match states; otherwise the old target
        // stays.
        if (x < 0 || x > 16942 || y < 0 || y > 32015) {
            if (!((GameLogic.matchState & 0x1000050) != 0 || (GameLogic.matchState == 1 && (GameLogic.matchSubState & 0x7800000) != 0))) {
                if (DebugLog.enabled) {
                    DebugLog.log("You tried to set a player to run to an off pitch position.");
                }
            } else {
                unit[14] = x;
                unit[15] = y;
            }
        } else {
            unit[14] = x;
            unit[15] = y;
        }
    }

    /*
        Checks whether the unit has reached the point chosen by the flags; if not, turns it towards that point
        and sets its velocity
        @param    flag    The flag containing the info
    */
    private static boolean isWithinRange(int flag, int[] unit) {
        boolean inRange = false;
        int dX = 0;
        int dY = 0;
        int angle = 0;
        int dist = unit[39];

        // 0x200 sets speed 280, but 0x20 and 0x800 override it. With unit[27] = 35, 0x20 gives 256
        // + 265 = 521.
        if ((flag & 0x200) != 0) {
            dist = 280;
        }

        // Only the first set of 0x1, 0x2, 0x4 picks the point. With none set, dX and dY stay 0 and
        // the unit counts as arrived unless 0x40 is set.
        if ((flag & 0x1) != 0) {
            dX = unit[18] - unit[0];
            dY = unit[19] - unit[1];
        } else if ((flag & 0x2) != 0) {
            dX = unit[14] - unit[0];
            dY = unit[15] - unit[1];
        } else if ((flag & 0x4) != 0) {
            dX = objectState[0] - unit[0];
            dY = objectState[1] - unit[1];
        }

        if ((flag & 0x20) != 0) {
            dist = (unit[27] << 8) / 35 + 265;
        } else if ((flag & 0x800) != 0) {
            dist = (unit[39] * 300) >> 8;
        }

        // Arrival radius is 256, or 128 with 0x400. 0x40 always steers.
        if ((flag & 0x40) == 0 && dX * dX + dY * dY <= (((flag & 0x400) != 0) ? 16384 : 65536)) {
            inRange = true;
        } else if ((unit[10] & 0x8000000) == 0 || (flag & 0x200) != 0) {
            angle = MathUtil.atan2(dX, dY);

            // 0x18 turns instantly. 0x100 keeps the current target facing. Otherwise only the
            // target facing changes and movement follows unit[17], which adjustFacing turns
            // gradually.
            if ((flag & 0x18) != 0) {
                unit[16] = unit[17] = angle & 0xff;
            } else if ((flag & 0x100) != 0) {
                angle = unit[16] & 0xff;
            } else {
                unit[16] = angle & 0xff;
                angle = unit[17] & 0xff;
            }

            unit[3] = (dist * MathUtil.sinTable[angle]) >> 16;
            unit[4] = (dist * MathUtil.sinTable[(angle + 0x40) & 0xff]) >> 16;
        }

        return inRange;
    }

    /*
        Handles adjusting the direction to make an actor move in
        @param    actor    The actor to adjust
    */
    public static void adjustFacing(int[] actor) {
        // The listed states keep their facing fixed.
        if ((actor[16] & 0xff) != (actor[17] & 0xff) && actor[22] != 9 && actor[22] != 10 && actor[22] != 85 && actor[22] != 96 && actor[22] != 65 && actor[22] != 86 && actor[22] != 90) {
            int turnVal = actor[16] - actor[17];
            int turnDir = (turnVal <= 0) ? -1 : 1;

            // A difference over half a turn is shorter the other way round.
            if (turnVal < -128 || turnVal > 128) {
                turnDir *= -1;
            }

            int step = actor[42];

            // Slow actors (actor[6] below 128) turn 32 steps faster.
            if (actor[6] < 128) {
                step = step + 32;
            }

            if (turnVal < 0) {
                turnVal = -turnVal;
            }

            if (turnVal > 128) {
                turnVal = 255 - turnVal;
            }

            if (turnVal < step) {
                step = turnVal;
            } else if (turnVal > 50) {
                // A sharp turn sets actor[6] to the larger of actor[6] - 12 and 64.
                actor[6] = MathUtil.max(actor[6] - 12, 64);
            }

            actor[17] += turnDir * step;
            actor[17] &= 0xff;
        }
    }

    /*
        Handles moving a player based on the current controller
        @param    unit    The unit to move
        @param    count    The number it's being given by the controller
    */
    public static void movePlayer(int[] unit, int count) {
        boolean jumping = unit[13] != 0 ? true : false;
        int playbackSpeed = 0;
        int speedY = 0;

        // Only the controlled player loses stamina, and only in state 2.
        if (GameLogic.activeIndex() == count && GameLogic.matchState == 2) {
            GameRenderer.stamina[unit[45]]--;
        }

        if ((unit[10] & 0x8000000) == 0) {
            if ((GameLogic.matchState & 0x2) != 0) {
                int speed = 0;
                if (unit[6] <= 255) {
                    unit[6] += unit[34];
                }

                if (GameLogic.gameMode == 5) {
                    unit[6] = 255;
                    speed = unit[39];
                } else {
                    // Stamina removes up to a quarter of the speed: speed 400 at stamina 2500
                    // gives 350.
                    int tmp = unit[39] >> 2;
                    speed = unit[39] - (tmp - (GameRenderer.stamina[unit[45]] * tmp) / 5000);
                }

                playbackSpeed = ((unit[3] * ((unit[6] * speed) >> 8)) >> 8);
                speedY = ((unit[4] * ((unit[6] * speed) >> 8)) >> 8);

                if (unit[22] == 9) {
                    playbackSpeed = (playbackSpeed * 200) >> 8;
                    speedY = (speedY * 200) >> 8;
                } else {
                    // The factor is (192 - a)^2 / 128 with a = min(unit[27] * 11 / 16, 128). It
                    // runs from 288 (a 12.5% boost) down to 32.
                    int angle = ((unit[27] * 11) >> 4);
                    angle = MathUtil.min(angle, 128);
                    angle += 128;
                    angle = 320 - angle;
                    angle = (angle * angle) >> 7;
                    playbackSpeed = (playbackSpeed * angle) >> 8;
                    speedY = (speedY * angle) >> 8;
                }
            } else if (GameLogic.matchState != 1 || (GameLogic.matchSubState != 16777216 && GameLogic.matchSubState != 33554432)) {
                playbackSpeed = unit[3] >> 1;
                speedY = unit[4] >> 1;
            } else {
                playbackSpeed = unit[3];
                speedY = unit[4];
            }
        } else {
            playbackSpeed = unit[3];
            speedY = unit[4];
        }

        if (!jumping) {
            // A grounded unit moves only in state 58 or with flag 0x800000.
            if (!(unit[22] != 58 && (unit[10] & 0x800000) == 0)) {
                return;
            }

            unit[0] += playbackSpeed;
            unit[1] += speedY;
            unit[2] += unit[5];

            // Gravity takes 109 per frame. A grounded unit landing loses all velocity; a jumper
            // loses only the vertical part.
            if (unit[2] > 0) {
                unit[5] -= 109;
            } else if (unit[2] < 0) {
                clearVelocity(unit);
                unit[2] = 0;
            }
        } else {
            unit[0] += playbackSpeed;
            unit[1] += speedY;
            unit[2] += unit[5];

            if (unit[2] > 0) {
                unit[5] -= 109;
            } else if (unit[2] < 0) {
                unit[5] = 0;
                unit[2] = 0;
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
        // Clears bits 0x20000 and 0x80.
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
                applyMoveEffect(target, GameLogic.controllingTeam, targetX, targetY, 116);
            }
        }

        int dX = targetX - source[0];
        int dY = targetY - source[1];
        // dist is in units of 256. The squared sum still fits an int for any two pitch points.
        int dist = MathUtil.sqrt((dX * dX + dY * dY) >> 16);

        int angle = MathUtil.atan2(dX, dY);
        int sin = MathUtil.sinTable[angle];
        int cos = MathUtil.sinTable[(angle + 0x40) & 0xff];

        if ((flags & 0x1) != 0) {
            objectState[10] |= 0x400;
            int tmp = dist * 96;
            tmp = (tmp * tmp) >> 8;
            tmp = (dist << 16) + ((tmp * GameLogic.gravity) >> 1);
            tmp = tmp / (dist * 96 << 8);
            int dPosX = targetX - source[0];
            int dPosY = targetY - source[1];

            if (dist < 8) {
                dPosX <<= 1;
                dPosY <<= 1;
            }

            // Lofted speed scales by (310 - dist) / 256; very short lobs double the offset.
            objectState[3] = (dPosX / (tmp + 5) * (270 + (40 - dist))) >> 8;
            objectState[4] = (dPosY / (tmp + 5) * (270 + (40 - dist))) >> 8;
            objectState[5] = (dist * 1280) >> 7;
        } else {
            objectState[10] &= -1025;
            // Path points are stored at quarter scale. The two control points sit at 1/4 and 3/4
            // of the way, and passes of 10 or less share one midpoint.
            battlerTimers[0][0] = source[0] >> 2;
            battlerTimers[0][1] = source[1] >> 2;
            battlerTimers[0][2] = source[2] >> 2;

            if (dist > 10) {
                battlerTimers[0][3] = (source[0] << 8) + sin * dist / 4 >> 10;
                battlerTimers[0][4] = (source[1] << 8) + cos * dist / 4 >> 10;
                battlerTimers[0][6] = (source[0] << 8) + sin * dist * 3 / 4 >> 10;
                battlerTimers[0][7] = (source[1] << 8) + cos * dist * 3 / 4 >> 10;
            } else {
                battlerTimers[0][3] = (source[0] << 8) + sin * dist / 2 >> 10;
                battlerTimers[0][4] = (source[1] << 8) + cos * dist / 2 >> 10;
                battlerTimers[0][6] = battlerTimers[0][3];
                battlerTimers[0][7] = battlerTimers[0][4];
            }

            // + binds before >>, so the height is (forceOffset + dist * heightOffset) / 4.
            battlerTimers[0][5] = forceOffset + dist * heightOffset >> 2;
            battlerTimers[0][8] = forceOffset + dist * heightOffset >> 2;
            battlerTimers[0][9] = target[0] >> 2;
            battlerTimers[0][10] = target[1] >> 2;
            battlerTimers[0][11] = forceOffset >> 2;
            // Ball speed step, e.g. dist 20 gives 5120 / 600 = 8, then 32. Below dist 3 the
            // quotient is 0, so 4 is used.
            int tmp2 = (dist << 8) / 600;

            if (tmp2 != 0) {
                tmp2 = 256 / tmp2;
            } else {
                tmp2 = 4;
            }

            objectState[4] = tmp2;
        }

        // Every pending request is cleared so the same kick is not replayed next frame.
        GameLogic.passRequested = GameLogic.altPassRequested = false;
        GameLogic.passTarget = GameLogic.shotTarget = null;
        GameLogic.shotRequested = false;
        GameLogic.passMotionRequested = false;
        GameLogic.queuedTarget = null;

        // A spin kick returns before the offside check.
        if (GameLogic.spinRequested) {
            objectState[10] |= 0x2000;
            GameLogic.spinRequested = false;
            return;
        }

        int srcTeam = 0;
        srcTeam = objectState[14] & 0x1;

        if (GameLogic.matchState == 2 && target != objectState && target != GameLogic.targetPoint && target[40] != 0 && GameLogic.gameMode != 2 && GameRenderer.offsideRule == 1 && ((objectState[14] >> 1) != 0)) {
            // The receiver must be within 3 of the opposing offside line, or past it, and ahead of
            // the passer in the attacking direction.
            if ((((playerFlags[srcTeam][0] & 0x1) == 1 && target[1] < GameLogic.offsideLines[srcTeam ^ 0x1] + 3) && target[1] < source[1]) || ((playerFlags[srcTeam][0] & 0x1) == 0 && target[1] > GameLogic.offsideLines[srcTeam ^ 0x1] - 3 && target[1] > source[1])) {
                Platform.offsideLine = GameLogic.offsideLines[srcTeam ^ 0x1];
                // The 1 + keeps the divisor above zero.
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
        // level, side and lastMoveSlot must already be set by the run-pass code.
        int dX = level - source[0];
        int dY = side - source[1];
        int dist = MathUtil.sqrt((dX * dX + dY * dY));
        int angle = MathUtil.atan2(dX, dY);
        int sin = MathUtil.sinTable[angle];
        int cosPlus64 = MathUtil.sinTable[(angle + 0x40) & 0xff];

        // All other ball flags are cleared here.
        objectState[10] = 0;
        objectState[10] |= 0x8400 | 0x20;
        objectState[15] = -1;
        int speed = lastMoveSlot < 1 ? dist : dist / lastMoveSlot;
        objectState[3] = (speed * sin) >> 16;
        objectState[4] = (speed * cosPlus64) >> 16;
        objectState[5] = 0;

        // Each frame up to 24 scales speed by 280/256, then the whole is scaled by 132/256. Ten
        // frames give about 2.45 times the base, then about 1.26 times.
        int n = MathUtil.min(lastMoveSlot, 24);

        for (int i = 0; i < n; i++) {
            objectState[3] = (objectState[3] * 280) >> 8;
            objectState[4] = (objectState[4] * 280) >> 8;
        }

        objectState[3] = (objectState[3] * 132) >> 8;
        objectState[4] = (objectState[4] * 132) >> 8;
        objectState[5] = 0;
    }

}
