/*
 * Runs the match view: it picks a camera focus from the ball, a player or a preset according to
 * cameraMode, projects it through setTargetFromWorld into screen pixels, and leads ahead of the
 * controlled player's facing. It then clamps the result and eases the real camera toward it.
 * setTargetFromWorld writes into the shared cameraTarget array, which the skill bar and pointer
 * code also use as scratch, so its contents only hold until the next such call. The class also
 * moves and draws 100 parallax line trails, a power bar, three player pointers, penalty markers
 * and the scoreboard overlays; each sprite group has a load method that sets its fields and an
 * unload method that nulls them. Orientations 1 and 2 draw with rotated coordinates inside a 240
 * by 320 clip; any other orientation clips to 240 by clipHeight.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Platform {

    /**
     * Vertical extent used to centre and bound cameraY, and used as the clip height when
     * orientation is neither 1 nor 2.
     */
    private static int clipHeight;
    /**
     * Only its low bit is read: drawPointer advances a pointer's blink phase on frames where it is
     * odd.
     */
    private static int blinkCounter;

    /**
     * Set true by camera mode 5 once the camera has settled within 5 pixels of its fixed target.
     */
    public static boolean enabled;

    /**
     * Top-left corner of the view in projected pixels; drawing code subtracts it from projected
     * positions.
     */
    public static int cameraX;
    public static int cameraY;
    private static int counter;
    private static int bufferSize;

    private static Image ballImage;

    private static int carWorldX;

    private static int carWorldY;

    private static int frameCounter;

    private static int[] fieldRowData;

    private static Sprite mudLeftSprite;
    private static int hudSlotD;
    private static int hudState;


    /**
     * Values 1 and 2 select the two rotated drawing paths; every other value draws unrotated.
     */
    public static int orientation;
    public static int screenWidth;
    public static int screenHeight;
    private static int lastCameraY;
    private static int grassFrameA;
    private static int grassFrameB;
    private static int holdTimer;

    /**
     * Multiplied by 16 to give the lowest row the view may reach, before clipHeight is subtracted.
     */
    private static int mapHeightTiles;


    private static int gaugeX;
    private static int gaugeY;
    private static int frameIndex;
    /**
     * Horizontal leads added to the projected focus: the large and small leads serve teams with
     * flag bit 2, cameraLead serves the other teams.
     */
    private static int cameraLeadLarge;
    private static int cameraLeadSmall;
    private static int cameraLead;

    /**
     * When false, smoothCamera multiplies cameraSpeed by 16 before using it as the step cap.
     */
    private static boolean forceTracking;
    /**
     * Cap on the camera's movement per frame, in pixels, on each axis.
     */
    private static int cameraSpeed;
    private static int cameraMode;
    /**
     * World position focused by camera modes 2 and 8.
     */
    private static int[] targetPos;
    /**
     * First world coordinate of the focus, passed as the x argument of setTargetFromWorld;
     * lineXOffset is the second, passed as y.
     */
    private static int targetY;
    private static int lineXOffset;
    /**
     * Camera mode 7 stores the end it is sweeping toward here: 1 heads for 32015, 0 heads for 0,
     * and a negative value forces 32015.
     */
    private static int aimStep;
    private static boolean clampTarget;
    /**
     * When true, cameraY is centred on targetY directly instead of on the projected row.
     */
    private static boolean crashed;
    /**
     * When true, cameraX is centred on lineXOffset directly instead of on the projected column.
     */
    private static boolean curveFlag;

    /**
     * When true, smoothCamera keeps the computed position for one frame and then clears the flag;
     * camera mode 5 leaves its target alone while it is set.
     */
    private static boolean snapCamera;

    /**
     * Camera position at the end of the previous frame, which is the starting point for easing.
     */
    private static int lastCameraX2;
    private static int panelY;
    /**
     * Output of setTargetFromWorld; drawSkillBar and drawPointers overwrite it with their own
     * values.
     */
    public static int[] cameraTarget = new int[2];
    /**
     * The trails are allocated, moved and drawn only while this is positive.
     */
    public static int colorScheme;

    /**
     * Screen position of the head of each of the 100 trails.
     */
    private static int[] lineX;
    private static int[] lineY;

    /**
     * shadowX gives each trail a layer, 0 to 2; shadowY gives the horizontal slant for each layer
     * and tireX the vertical length.
     */
    private static int[] shadowX;
    private static int[] shadowY;

    private static int[] tireX;

    /**
     * Trail colours: the row is a height band chosen in drawTrails, and the column is the segment
     * index 0 to 3.
     */
    private static int[][] tireTable;

    /**
     * cameraX at the last draw, so that updateTrails can shift the trails by how far the camera
     * has moved since.
     */
    private static int trailCameraX;
    private static int lineXStep;

    private static Sprite skillBarSprite;

    private static Sprite brakeSprite;

    // Pointers
    private static Sprite pointerSprite;
    /**
     * Three x,y pairs, one each for the aim (0), selected (1) and target (2) pointers; the pair
     * -999,-999 hides that pointer.
     */
    private static short[] cursorPositions;
    /**
     * Blink phase for each pointer, flipped every time the pointer blinks.
     */
    private static boolean[] flags;

    private static Sprite gearSprite;

    // Scores
    private static TextBuffer hudText;
    private static TextBuffer nameText;

    private static Sprite dashSprite;
    private static Sprite playerNameImage;

    // Cards
    private static Sprite cardSprite;


    private static int bgY;
    /**
     * Top of the row above the player-name strip; nameBaseY and barY are measured from it.
     */
    private static int hazardX;


    private static int hazardY;
    private static int nameBaseY;
    private static int barY;

    public static int cameraMode2;





    /// <summary>
    /// Updates the target camera position based on the current camera mode and game state.
    /// </summary>
    private static void updateCameraTarget() {
        // Each mode writes the focus (targetY, lineXOffset). Mode 3 and any unlisted mode keep the
        // previous focus, so the camera holds its last aim.
        switch (cameraMode) {
            case 0:
                // When ball[1] lies outside -768..32783, the previous focus is kept and the camera
                // does not follow the ball there.
                if (ActorStateMachine.objectState[1] > -768 && ActorStateMachine.objectState[1] < 32783) {
                    targetY = ActorStateMachine.objectState[0];
                    lineXOffset = ActorStateMachine.objectState[1];
                }
                return;

            case 1:
                // Bit 0x80 of ball[10] allows the camera to follow players. When the controlled
                // player is also the ball carrier, the carrier is the focus.
                if ((ActorStateMachine.objectState[10] & 0x80) != 0 && ActorStateMachine.activeActor != null && ActorStateMachine.activeBattler != null && ActorStateMachine.activeActor == ActorStateMachine.activeBattler) {
                    targetY = ActorStateMachine.activeBattler[0];
                    lineXOffset = ActorStateMachine.activeBattler[1];
                    return;
                }

                // Otherwise the controlled player is the focus; without one, the ball is, under
                // the same range check as mode 0.
                if (ActorStateMachine.activeActor != null && (ActorStateMachine.objectState[10] & 0x80) != 0) {
                    targetY = ActorStateMachine.activeActor[0];
                    lineXOffset = ActorStateMachine.activeActor[1];
                }else
                if (ActorStateMachine.objectState[1] > -768 && ActorStateMachine.objectState[1] < 32783) {
                    targetY = ActorStateMachine.objectState[0];
                    lineXOffset = ActorStateMachine.objectState[1];
                }
                return;

            case 2:
                targetY = targetPos[0];
                lineXOffset = targetPos[1];
                crashed = false;
                curveFlag = false;
                return;

            case 3:
                return;

            // Pans to a fixed point. Because crashed is true, the vertical centre comes straight
            // from targetY, while the horizontal centre is projected from y = 16007, the y at
            // which setTargetFromWorld's span is zero.
            case 5:
                if (!snapCamera) {
                    targetY = -256 + (screenHeight >> 1);
                    lineXOffset = 16007;
                    crashed = true;
                    curveFlag = false;
                    cameraSpeed = 4;
                    forceTracking = true;

                    // isAtTarget recomputes cameraTarget; enabled is set only after the camera has
                    // settled.
                    if (isAtTarget()) {
                        enabled = true;
                    }
                }
                return;

            case 6:
                targetY = GameLogic.ballPosition[0];
                lineXOffset = GameLogic.ballPosition[1];
                return;

            // Sweeps back and forth across the second axis. Each time the camera settles, it picks
            // the far end from where cameraX lies against 1112 and drops its speed to 3. Because
            // aimStep changes only on a switch, the focus is not rewritten while the camera is
            // already heading that way.
            case 7:
                targetY = -256 + (screenHeight >> 1);
                crashed = true;
                forceTracking = true;

                if (aimStep >= 0) {
                    cameraSpeed = 4;
                } else {
                    lineXOffset = 32015;
                }

                if (isAtTarget()) {
                    if (cameraX < 1112 && aimStep != 1) {
                        aimStep = 1;
                        lineXOffset = 32015;
                    }

                    if (cameraX > 1112 && aimStep != 0) {
                        aimStep = 0;
                        lineXOffset = 0;
                    }

                    targetY = -256;
                    crashed = true;
                    cameraSpeed = 3;
                }
                return;

            case 8:
                // Like mode 2, but the first coordinate is moved 768 units back.
                targetY = targetPos[0] - 768;
                lineXOffset = targetPos[1];
                crashed = false;
                curveFlag = false;
                return;

            default:
                return;
        }
    }

    /// <summary>
    /// Clamps camera target position to valid field bounds if clamping is enabled.
    /// </summary>
    private static void clampTargetRange() {
        // Keeps the first coordinate within 2560..15662 and the second within 0..32015; with
        // clampTarget false, any value passes through.
        if (clampTarget) {
            if (targetY < 2560) targetY = 2560;
            if (targetY > 15662) targetY = 15662;
            if (lineXOffset < 0) lineXOffset = 0;
            if (lineXOffset > 32015) lineXOffset = 32015;
        }
    }

    /// <summary>
    /// Computes the final screen camera position from target coordinates,
    /// applies player-specific offsets, centers on screen, and enforces viewport limits.
    /// </summary>
    private static void computeCameraPosition() {

        // Projects the focus; height 0 puts it at ground level.
        setTargetFromWorld(targetY, lineXOffset, 0);


        // Lead for teams whose flag bit 2 is set. A facing of more than 192 or less than 64 counts
        // as right, 65..191 counts as left, and exactly 64 or 192 adds no lead. Flag bit 1 mirrors
        // which side gets the large lead. The small lead is skipped when controlledPlayer[22] is
        // 85. For example, with bit 1 set and a facing of 100, cameraTarget[0] drops by
        // cameraLeadLarge.
        if (cameraMode == 1 &&
            (ActorStateMachine.objectState[10] & 0x80) != 0 &&
            ActorStateMachine.activeActor != null &&
            (ActorStateMachine.playerFlags[GameLogic.currentTeam][0] & 2) == 2) {

            boolean rightSide = false;
            boolean leftSide = false;
            int direction = ActorStateMachine.activeActor[17];

            if (direction > 192 || direction < 64) {
                rightSide = true;
            } else if (direction < 192 && direction > 64) {
                leftSide = true;
            }

            if ((ActorStateMachine.playerFlags[GameLogic.currentTeam][0] & 1) == 1) {
                if (leftSide) {
                    cameraTarget[0] -= cameraLeadLarge;
                } else if (rightSide && ActorStateMachine.activeActor[22] != 85) {
                    cameraTarget[0] -= cameraLeadSmall;
                }
            } else {
                if (leftSide && ActorStateMachine.activeActor[22] != 85) {
                    cameraTarget[0] += cameraLeadSmall;
                } else if (rightSide) {
                    cameraTarget[0] += cameraLeadLarge;
                }
            }

        } else if ((ActorStateMachine.objectState[10] & 0x80) != 0 && (ActorStateMachine.playerFlags[GameLogic.currentTeam][0] & 2) == 0 && ActorStateMachine.activeActor != null) {
            boolean rightSide = false;
            boolean leftSide = false;
            int direction = ActorStateMachine.activeActor[17];

            if (direction > 192 || direction < 64) {
                rightSide = true;
            } else if (direction < 192 && direction > 64) {
                leftSide = true;
            }

            if (leftSide) {
                cameraTarget[0] -= cameraLead;
            } else if (rightSide) {
                cameraTarget[0] += cameraLead;
            }
        }

        if (!curveFlag) {
            cameraX = cameraTarget[0] - (screenWidth >> 1);
        } else {
            cameraX = lineXOffset - (screenWidth >> 1);
        }

        if (!crashed) {
            cameraY = cameraTarget[1] - (clipHeight >> 1);
        } else {
            cameraY = targetY - (clipHeight >> 1);
        }

        // Keeps the view inside the field image: with screenWidth 240, cameraX stays within
        // 0..1984, and cameraY may rise to -256 above the top.
        if (cameraX < 0) cameraX = 0;
        if (cameraX > 2224 - screenWidth) cameraX = 2224 - screenWidth;

        if (cameraY < -256) cameraY = -256;
        if (cameraY > mapHeightTiles * 16 - clipHeight) {
            cameraY = mapHeightTiles * 16 - clipHeight;
        }
    }


    /// <summary>
    /// Moves the camera smoothly from its previous position towards the computed one,
    /// faster while the ball is in certain states, or snaps to it once when requested.
    /// </summary>
    private static void smoothCamera() {
        // The deltas are scaled by 256, so the division by 4 or 6 keeps fractions until the final
        // shift. For example, a 60 pixel gap gives 15360 / 6 = 2560, which is 10 pixels unless the
        // cap is lower.
        int deltaX = (cameraX - lastCameraX2) << 8;
        int deltaY = (cameraY - panelY) << 8;

        if (!snapCamera) {
            int stepX;
            int stepY;

            // Ball state bits choose the faster divisor 4: bit 0x20 set with 0x400 clear, or
            // either 0x40 or 0x2000 set.
            boolean shouldBoostSpeed =
                ((ActorStateMachine.objectState[10] & 0x20) != 0 && (ActorStateMachine.objectState[10] & 0x400) == 0) ||
                    ((ActorStateMachine.objectState[10] & 0x40) != 0 | (ActorStateMachine.objectState[10] & 0x2000) != 0);

            if (shouldBoostSpeed) {
                stepX = deltaX / 4;
                stepY = deltaY / 4;
            } else {
                stepX = deltaX / 6;
                stepY = deltaY / 6;
            }

            if (!forceTracking)
                cameraSpeed *= 16;

            // The step is capped at cameraSpeed pixels each way; for example, cameraSpeed 4 allows
            // at most 4 pixels per frame.
            if (stepX > (cameraSpeed << 8)) {
                stepX = cameraSpeed << 8;
            }
            if (stepY > (cameraSpeed << 8)) {
                stepY = cameraSpeed << 8;
            }

            if (stepX < -(cameraSpeed << 8)) {
                stepX = -(cameraSpeed << 8);
            }
            if (stepY < -(cameraSpeed << 8)) {
                stepY = -(cameraSpeed << 8);
            }

            // An arithmetic right shift floors, so a negative step of -10.5 pixels moves -11.
            cameraX = lastCameraX2 + (stepX >> 8);
            cameraY = panelY + (stepY >> 8);
        } else {
            // cameraX and cameraY keep the clamped values from computeCameraPosition, so the view
            // jumps straight there.
            snapCamera = false;
            // no movement, just reset
        }

        // Recorded as the starting point for the next frame's easing.
        lastCameraX2 = cameraX;
        panelY = cameraY;
    }

    /// <summary>
    /// Checks if current camera position is within ±5 pixels of the position it is heading to.
    /// </summary>
    private static boolean isAtTarget() {
        // Overwrites cameraTarget. The expected position centres vertically on screenHeight and
        // applies no lead or bounds, so it matches computeCameraPosition only where those add
        // nothing.
        setTargetFromWorld(targetY, lineXOffset, 0);

        int expectedY = !crashed
            ? cameraTarget[1] - (screenHeight >> 1)
            : targetY - (screenHeight >> 1);

        int expectedX = !curveFlag
            ? cameraTarget[0] - (screenWidth >> 1)
            : lineXOffset - (screenWidth >> 1);

        if (!(cameraX >= expectedX - 5 && cameraX <= expectedX + 5 &&
            cameraY >= expectedY - 5 && cameraY <= expectedY + 5)) {
            return false;
        }


        return true;
    }

    /// <summary>
    /// Projects a field position (x, y, height) into screen coordinates
    /// and stores the result in cameraTarget[].
    /// </summary>
    public static void setTargetFromWorld(int x, int y, int height) {
        // Mirroring makes span zero at y = 16007 and opposite in sign at the two ends. Worked
        // example with x 0, y 16007 and height 0: scaledX 0, falloff 346, screenDepth 0, width
        // term 6483, span -6483/16007 = 0, screenX 149760. That gives (585+158)*150/100 = 1114 and
        // 28*150/100 = 42.
        int mirroredY = 32015 - y;

        // perspective along the field depth
        int scaledX = (x * 1509) >> 8;
        // The falloff is smaller for larger scaledX, so the depth grows slightly more than
        // linearly with x.
        int falloff = ((99840 - scaledX) << 10) / 294982;
        int screenDepth = (((1024 - falloff)) * scaledX) >> 10;

        // width of the field row at this depth
        int span = (16007 - mirroredY) *
            ((149760 - (((99840 - screenDepth) * 118) >> 8)) >> 4) /
            16007;
        int screenX = (span << 4) + 149760;

        // offset and scale
        cameraTarget[0] = (screenX >> 8) + 158;
        cameraTarget[1] = (screenDepth >> 8) + 28;
        cameraTarget[0] = cameraTarget[0] * 150 / 100;
        cameraTarget[1] = cameraTarget[1] * 150 / 100;
        // Height lifts the point on screen: height 1000 gives -4769000 >> 16 = -73 pixels.
        cameraTarget[1] += (height * -4769) >> 16;
    }

    private static void initTrails() {
        // There are three layers. In layer 0 a trail steps 2 across and 4 down; in layer 2 it
        // steps 8 across and 16 down.
        shadowY = new int[]{2, 4, 8};
        tireX = new int[]{4, 8, 16};

        tireTable = new int[][] {
                new int[] {6710886, 8947848, 11184810, 13421772},
                new int[] {5804056, 7905352, 10006648, 12107944},
                new int[] {7913512, 10014808, 12116104, 14217400}
        };

        // updateTrails and drawTrails read these arrays whenever colorScheme is positive, so
        // colorScheme must already be positive when this runs.
        if (colorScheme > 0) {
            lineXStep = 1;
            lineX = new int[100];
            lineY = new int[100];
            shadowX = new int[100];

            // The first 10 trails take layer 2, the next 40 take layer 1 and the last 50 take
            // layer 0. lineX starts at zero.
            for (int i = 0; i < 100; i++) {
                if (i < 10) {
                    shadowX[i] = 2;
                } else if (i < 50) {
                    shadowX[i] = 1;
                } else {
                    shadowX[i] = 0;
                }

                // Starting below the screen makes the first downward pass respawn every trail
                // above the top at a random position.
                lineY[i] = screenHeight << 1;
            }

            trailCameraX = 0;
        }
    }


    private static void updateTrails(int steps) {
        int dir = 1;
        if (steps < 0) {
            dir = -1;
        }

        if (colorScheme > 0) {
            // The sign of steps sets the direction, and MathUtil.abs(steps) sets the number of
            // passes.
            for (int t = 0; t < MathUtil.abs(steps); t++) {
                for (int i = 0; i < 100; i++) {
                    // Each pass moves a trail along its slant by twice its layer's step.
                    lineX[i] -= (dir * (shadowY[shadowX[i]] * 2));
                    // Parallax: camera movement since the last draw is multiplied by layer+1 and
                    // divided by 4. A move of 8 pixels shifts layer 0 by 2 and layer 2 by 6. The
                    // shift is applied on every pass until drawTrails records the new cameraX.
                    lineX[i] += (((trailCameraX - cameraX) * (shadowX[i] + 1))) >> 2;
                    lineY[i] += (dir * tireX[shadowX[i]] * 2);

                    // A trail moving down past the bottom is placed a random distance above the
                    // top, less twice its length, at a random x.
                    if (dir == 1 && lineY[i] > screenHeight) {
                        lineY[i] = -MathUtil.abs(MathUtil.random() % screenHeight) - (tireX[shadowX[i]] << 1);
                        lineX[i] = MathUtil.abs(MathUtil.random() % (screenWidth + screenHeight + (shadowY[shadowX[i]] * 2)));
                    } else if (lineY[i] < 0) {
                        lineY[i] = MathUtil.abs(MathUtil.random() % screenHeight) - (tireX[shadowX[i]] << 1);
                        lineX[i] = MathUtil.abs(MathUtil.random() % (screenWidth + screenHeight + (shadowY[shadowX[i]] * 2)));
                    }
                }
            }
        }
    }

    private static void drawTrails(Graphics graphics) {
        if (GameLogic.gameMode == 5) {
            return;
        }

        if (colorScheme > 0) {
            if (orientation == 1 || orientation == 2) {
                //240, 320 coordinates rotated
                graphics.setClip(0, 0, 240, 320);
            } else {
                graphics.setClip(0, 0, 240, clipHeight);
            }

            for (int i = 0; i < 100; i++) {
                int band;
                // The colour band depends on the trail's absolute height: above 0 is band 0, 0..95
                // is band 1, and the rest is band 2.
                if (cameraY + lineY[i] < 0) {
                    band = 0; //frontBand
                } else if (cameraY + lineY[i] < 96) {
                    band = 1; //midBand
                } else {
                    band = 2; //backBand
                }

                // Each trail is drawn as four short segments, each a quarter of the layer's step,
                // coloured from columns 0 to 3. In layer 2, segment j starts 2j left and 4j down
                // and spans 2 by 3 pixels.
                for (int j = 0; j < 4; j++) {
                    int startX = lineX[i] - ((shadowY[shadowX[i]] * j) >> 2);
                    int endX = startX - (shadowY[shadowX[i]] >> 2);
                    int startY = lineY[i] + ((tireX[shadowX[i]] * j) >> 2);
                    int endY = startY + (tireX[shadowX[i]] >> 2) - 1;
                    graphics.setColor(tireTable[band][j]);

                    if (orientation == 1 || orientation == 2) {
                        if (orientation == 1) {
                            // Orientation 1 maps (x, y) to (240 - y, x); orientation 2 maps it to
                            // (y, 320 - x).
                            graphics.drawLine(240 - startY, startX, 240 - endY, endX);
                        } else {
                            graphics.drawLine(startY, 320 - startX, endY, 320 - endX);
                        }
                    } else {
                        graphics.drawLine(startX, startY, endX, endY);
                    }
                }
            }

            // Records the camera position that the next updateTrails measures its parallax
            // against.
            trailCameraX = cameraX;
        }
    }

    private static void renderOverlay(Graphics graphics, boolean hideHud) {
        if (!hideHud) {
            // The arguments (-1, -1) ask drawSkillBar to anchor itself over the ball carrier.
            drawSkillBar(graphics, -1, -1);
            drawPointers(graphics);
            if (GameLogic.gameMode != 5) {
                drawOverlays(graphics);
            }

            // Overlay modes 5 to 10 paint the panel instead of the renderer's frame, unless
            // cameraMode2 is 5.
            if (cameraMode2 != 5 && (GameRenderer.overlayMode == 6 || GameRenderer.overlayMode == 7 || GameRenderer.overlayMode == 8
                || GameRenderer.overlayMode == 9 || GameRenderer.overlayMode == 5 || GameRenderer.overlayMode == 10)) {
                paintPanel(graphics);
            } else {
                GameRenderer.render(graphics);
            }
            if (GameLogic.gameMode != 5 && Device.screen != 7 && GameLogic.gameState != 128) {
                paintFormationPanel(graphics);
                drawPenalties(graphics);
                paintParticles(graphics);
            }
        } else {
            GameRenderer.render(graphics);
        }
    }

    private static void loadSkillBar() {
        skillBarSprite = Sprite.load("/skill_bar.spr");
        brakeSprite = Sprite.load("/microgamegreen.png");
    }

    private static void unloadSkillBar() {
        skillBarSprite = null;
        brakeSprite = null;
    }

    private static void drawSkillBar(Graphics g, int x, int y) {
        int px;

        // The position (0, 0) means draw nothing. The bar appears only while PowerMeter.mode is 1.
        if (x == 0 && y == 0) {
            return;
        }

        if (PowerMeter.mode == 1) {
            // (-1, -1) with a carrier places the bar over the projected carrier, in view
            // coordinates, 30 pixels left. Otherwise, substate 32768 or game state 2048 place it
            // over possessionPlayer at ground level.
            if (x == -1 && y == -1 && ActorStateMachine.activeBattler != null) {
                setTargetFromWorld(ActorStateMachine.activeBattler[0], ActorStateMachine.activeBattler[1], ActorStateMachine.activeBattler[2]);
                cameraTarget[0] -= (cameraX + 30);
                cameraTarget[1] -= cameraY;
                x = cameraTarget[0];
                y = cameraTarget[1];
            } else if (GameLogic.substate == 32768 || GameLogic.gameState == 2048) {
                setTargetFromWorld(GameLogic.possessionPlayer[0], GameLogic.possessionPlayer[1], 0);
                cameraTarget[0] -= (cameraX + 30);
                cameraTarget[1] -= cameraY;
                x = cameraTarget[0];
                y = cameraTarget[1];
            }

            // The bar is 60 pixels wide, drawn 67 pixels above the anchor: caps at x and x+56,
            // with middle cells every 4 pixels from x+4 to x+52.
            int startX = x + 4;
            int endX = x + 60 - 4;

            if (orientation == 1 || orientation == 2) {
                //240, 320 coordinates rotated
                g.setClip(0, 0, 240, 320);
            } else {
                g.setClip(0, 0, 240, clipHeight);
            }

            skillBarSprite.drawCell(g, x, y - 67, 0, 0, 0, 0); //left
            skillBarSprite.drawCell(g, x + 60 - 4, y - 67, 3, 0, 0, 0);//right

            for (px = startX; px <= endX - 4; px += 4) {
                skillBarSprite.drawCell(g, px, y - 67, 1, 0, 0, 0); //middle
            }

            // Each zone is a start and end pair in PowerMeter.zones, scaled by 520/1000; a value
            // of 50 sits 26 pixels right of startX. The clip trims the 4-pixel fill cells to the
            // zone.
            for (int i = 0; i < PowerMeter.zoneCount; i++) {
                int start = startX + PowerMeter.zones[i << 1] * 520 / 1000;
                int end = startX + PowerMeter.zones[(i << 1) + 1] * 520 / 1000;

                // clip to the zone
                if (orientation == 1 || orientation == 2) {
                    //240, 320 coordinates rotated
                    if (orientation == 1) {
                        g.setClip(240 - (y - 67) - 12, start, 12, end - start);
                    } else {
                        g.setClip(y - 67, 320 - start - 12 - 4, 12, end - start);
                    }
                } else {
                    g.setClip(start, y - 67, end - start, 12);
                }

                for (px = start; px <= end + 4; px += 4) {
                    if (orientation == 1 || orientation == 2) {
                        if (orientation == 1) {
                            brakeSprite.drawCell(g, 240 - (y - 67) - 12, px + 1, 2, 0, 0, 5);
                        } else {
                            brakeSprite.drawCell(g, y - 67, 320 - (px + 1) - 4, 2, 0, 0, 6);
                        }
                    } else {
                        brakeSprite.drawCell(g, px + 1, y - 67, 2, 0, 0, 0); //zone indicator
                    }
                }
            }

            // clip back to default
            if (orientation == 1 || orientation == 2) {
                //240, 320 coordinates rotated
                g.setClip(0, 0, 240, 320);
            } else {
                g.setClip(0, 0, 240, clipHeight);
            }

            // The marker's offset is position scaled by 490/1000; a position of 100 is drawn 49
            // pixels in.
            int targetX = PowerMeter.position * 490 / 1000;
            skillBarSprite.drawCell(g, x + targetX + 4, y - 67, 4, 0, 0, 0); //indicator
        }
    }


    private static void loadPointers() {
        byte[] buf = ResourceLoader.loadBytes("/pointers_newpal.bin");

        // Header bytes 4 and 5 hold the row stride, low byte first. Rows follow the 8-byte header,
        // and the sheet gets a width of stride/3. For example, stride 720 gives a width of 240,
        // and a file of 8+720*20 bytes gives height 20.
        int stride = (buf[4] & 0xFF) | ((buf[5] & 0xFF) << 8);
        int height = (buf.length - 8) / stride;

        pointerSprite = Sprite.loadSheet("/pointers_new.spr", buf, 8, stride / 3, height, true);
        cursorPositions = new short[6];
        flags = new boolean[3];
    }

    private static void unloadPointers() {
        pointerSprite = null;
        cursorPositions = null;
    }

    private static void drawPointers(Graphics g) {
        int[] position;

        // No pointers are drawn during game state 1 when the substate has any bit of 0x100f set.
        if (GameLogic.gameState == 1 && (GameLogic.substate & 0x100f) != 0) {
            return;
        }

        if (orientation == 1 || orientation == 2) {
            //240, 320 coordinates rotated
            g.setClip(0, 0, 240, 320);
        } else {
            g.setClip(0, 0, 240, clipHeight);
        }

        // draw ALL pointers: aim(0) / selected(1) / target(2)
        for (int i = 0; i < 3; i++) {
            // cameraTarget is reused as scratch. drawPointer clamps it in place, so it afterwards
            // holds the last pointer's position rather than a projection.
            position = cameraTarget;
            position[0] = cursorPositions[i << 1];
            position[1] = cursorPositions[(i << 1) + 1];

            if (position[0] == -999 && position[1] == -999) {
                continue;
            }

            if (Device.screen == 7) {
                continue;
            }

            drawPointer(g, i, position);
        }
    }

    private static void drawPointer(Graphics g, int index, int[] position) {
        final int HIGHLIGHT = 5;
        int frame;

        frame = 0;
        switch (index) {
            case 0:
                // The aim pointer is hidden while the power bar is active or in game state
                // 67108864.
                if (PowerMeter.mode == 1 || GameLogic.gameState == 67108864) {
                    return;
                }
                break;

            case 1:
                if (GameLogic.selectedPlayer == null && GameLogic.nearestPlayer == null) {
                    return;
                }
                if ((ActorStateMachine.playerFlags[GameLogic.currentTeam][0] & 2) == 0) {
                    return;
                }
                frame = 4;
                break;

            case 2:
                // Since && binds before ||, the target pointer is hidden when all three targets
                // are null, or in game state 8192 regardless of targets.
                if (GameLogic.targetPlayer == null &&
                    GameLogic.passTarget == null &&
                    GameLogic.shotTarget == null || GameLogic.gameState == 8192) {
                    return;
                }
                if ((ActorStateMachine.playerFlags[GameLogic.currentTeam][0] & 2) == 0) {
                    return;
                }

                // In the two shot states, an off-screen x is replaced by shotTarget's first two
                // values.
                if (position[0] < 0 &&
                    (GameLogic.gameState == 67108864 || GameLogic.gameState == 536870912)) {
                    if (GameLogic.shotTarget != null) {
                        position[0] = GameLogic.shotTarget[0];
                        position[1] = GameLogic.shotTarget[1];
                    }

                }
                frame = 2;
                break;
        }

        int alphaType = 0; // set when the pointer should blink

        // Hidden in game mode 3, or in game mode 1 during period index 4.
        if (GameLogic.gameMode == 3 || GameLogic.gameMode == 1 && GameLogic.periodIndex == 4) {
            return;
        }

        if (GameLogic.gameState == 1 && (GameLogic.substate & 0x1ea00) != 0) {
            return;
        }

        // Blinking applies only to teams with flag bit 2, and ball bit 0x20 hides every pointer.
        if ((ActorStateMachine.playerFlags[GameLogic.currentTeam][0] & 2) == 2) {
            if ((ActorStateMachine.objectState[10] & 0x20) != 0) {
                return;
            }

            // blink pointers while the ball is in the crossing area
            if (GameLogic.ballInCrossingArea && (index == 1 || index == 2)) {
                if (DebugLog.enabled)
                    DebugLog.log("do flash GameLogic.ballInCrossingArea " + GameLogic.ballInCrossingArea);

                if (GameLogic.targetPlayer != null && index == 1 && GameLogic.gameState != 64) {
                    return;
                }

                alphaType = HIGHLIGHT;
            }

            if (GameLogic.gameState != 67108864 && GameLogic.lastTouched != null) { // highlight only non-shot pointers
                if (GameLogic.lastTouched == GameLogic.selectedPlayer && index == 1) {
                    alphaType = HIGHLIGHT;
                }
                if (GameLogic.lastTouched == GameLogic.targetPlayer && index == 2) {
                    alphaType = HIGHLIGHT;
                }
            }
        }

        if (alphaType != 0) {
            // On frames where blinkCounter is odd, a blinking pointer alternates between frame 1
            // and frame 5. On even frames it shows its base frame.
            if ((blinkCounter & 1) != 0) {
                if (flags[index]) {
                    frame = 1;
                    flags[index] = false;
                } else {
                    frame = HIGHLIGHT;
                    flags[index] = true;
                }
            }
        }

        int[] target = null;

        if (index == 1 || index == 2) {
            switch (index) {
                case 1:
                    target = GameLogic.selectedPlayer;
                    break;

                case 2:
                    target = GameLogic.targetPlayer;
                    break;
            }

            if (target == null) {
                return;
            }

            // Frame 3 marks a target past the opposing team's offset line. Teams with side bit 1
            // need flipFlag 1 and a target below that line; teams with side bit 0 need a target
            // above it.
            if ((GameRenderer.flipFlag == 1 && (ActorStateMachine.playerFlags[GameLogic.getActiveTeam()][0] & 1) == 1
                && target[1] < GameLogic.teamYOffset[GameLogic.getActiveTeam() ^ 1])
                || ((ActorStateMachine.playerFlags[GameLogic.getActiveTeam()][0] & 1) == 0 && target[1] > GameLogic.teamYOffset[GameLogic.getActiveTeam() ^ 1])) {
                frame = 3;
            }
        }

        // Moves the anchor so the pointer is drawn up and to the left of the point.
        position[0] -= 12;
        position[1] -= 54;

        int screenH = screenHeight;
        int flip = 0;
        int width = pointerSprite.getCellWidth(0);
        int height = pointerSprite.getCellHeight(0);

        if (position[0] < 0 && position[1] < 0) {
            return;
        }

        // Off-screen pointers are pinned to an edge, and flip records which one: left adds 1,
        // right adds 3, top adds 2, bottom adds nothing. A pointer off the right edge and off the
        // top gives 5. Pointers off both left and top were already dropped.
        if (position[0] < 0) {
            flip++;
            position[0] = 0;

            if (position[1] < 0) {
                position[1] = 0;
            } else if (position[1] > screenH - width) {
                position[1] = screenH - width;
            }
        } else if (position[0] > screenWidth - height) {
            flip += 1 + 2;
            position[0] = screenWidth - height - height;

            if (position[1] < 0) {
                position[1] = 0;
            } else if (position[1] > screenH - width) {
                position[1] = screenH - width;
            }
        }

        if (position[1] < 0) {
            flip += 2;
            position[1] = 0;
        } else if (position[1] > screenH - height) {
            flip += 0;
            position[1] = screenH - height - height;
        } // else, no change

        // The aim pointer needs a ball carrier; each pointer is skipped without its player.
        switch (index) {
            case 0:
                target = ActorStateMachine.activeBattler;
                break;

            case 1:
                target = GameLogic.selectedPlayer;
                break;

            case 2:
                target = GameLogic.targetPlayer;
                break;
        }

        if (target == null) {
            return;
        }

        // Bit 8 in the text table row target[54]*3+2 forces flip to 4, replacing the edge value.
        if ((GameRenderer.textTable[GameRenderer.activeBank][target[54] * 3 + 2][0] & 8) != 0) {
            flip = 4;
        }

        pointerSprite.drawCell(g, position[0], position[1], flip, frame, 0, 0);
    }


    private static void loadPenalties() {
        gearSprite = Sprite.load("/penalties.spr");
    }

    private static void unloadPenalties() {
        gearSprite = null;
    }

    private static void drawPenalties(Graphics g) {

        // The markers appear only in game mode 3 or at period index 4.
        if (GameLogic.gameMode != 3 && GameLogic.periodIndex != 4) {
            return;
        }

        if (orientation == 1 || orientation == 2) {
            //240, 320 coordinates rotated
            g.setClip(0, 0, 240, 320);
        } else {
            g.setClip(0, 0, 240, clipHeight);
        }

        int xx;
        for (int j = 0; j < 2; j++) {
            xx = (j == 0 ? 14 : 126);

            for (int i = 0; i < 5; i++) {
                // Filled markers for side j are ((kickRound % 10) + 1 - j) >> 1. At kickRound 3,
                // side 0 shows 2 and side 1 shows 1. Cell 2 or cell 1 marks the value in
                // penaltyTaken, and unfilled slots use cell 0.
                if (i < ((GameLogic.kickRound % 10) + (1 - j)) >> 1) {
                    if (GameLogic.penaltyTaken[j][i])
                        gearSprite.drawCell(g, xx + (gearSprite.getCellWidth(0) * i), 26, 2, 0, 20, 0);
                    else
                        gearSprite.drawCell(g, xx + (gearSprite.getCellWidth(0) * i), 26, 1, 0, 20, 0);
                } else
                    gearSprite.drawCell(g, xx + (gearSprite.getCellWidth(0) * i), 26, 0, 0, 20, 0);
            }
        }

        // The score line is drawn only when the markers appear through period index 4, and it
        // needs hudText from loadScoreboard.
        if (GameLogic.gameMode != 3) {
            hudText.setMode(0);
            hudText.append(ActorStateMachine.playerFlags[0][15]);
            hudText.append(" : ");
            hudText.append(ActorStateMachine.playerFlags[1][15]);
            GameRenderer.drawFrame(g, 87, hazardY, 1, hudText, 0, hudText.length, 5, 20); // scores
        }
    }

    private static void loadScoreboard() {
        bgY = 9;
        hazardY = bgY;

        hudText = new TextBuffer(6, 1);
        hudText.append(" 00:00");
        nameText = new TextBuffer(2, 1);

        cardSprite = Sprite.load("/mcards.spr");
        dashSprite = Sprite.load("/score.png");
        playerNameImage = Sprite.load("/plrname.png");

        // With screenHeight 320 and a name image 20 tall, hazardX is 291, nameBaseY 292 and barY
        // 306.
        hazardX = ((screenHeight - playerNameImage.getCellHeight(0) - 9) + 0);
        nameBaseY = hazardX + 1;
        barY = hazardX + 15;
    }

    private static void unloadScoreboard() {
        hudText = null;
        nameText = null;
        dashSprite = null;
        playerNameImage = null;
        cardSprite = null;
    }

    private static void drawOverlays(Graphics g) {
        // Scores and stats are skipped when gameState has any bit of 0x40000088 set or when
        // Device.screen is 7. They are also skipped in game mode 2, and in game state 1 with
        // substate 512 when the active team equals ball[14]'s low bit.
        if (Device.screen != 7 && (GameLogic.gameState & 0x40000088) == 0) {
            if (GameLogic.gameMode != 2 && !(GameLogic.gameState == 1 && GameLogic.substate == 512
                && GameLogic.getActiveTeam() == (ActorStateMachine.objectState[14] & 1))) {
                paintScores(g);
                paintPlayerStats(g);
            }
            paintProgressBar(g);
            paintMessages(g);
        }

        // The status icon is drawn unless Device.screen is 7.
        if (Device.screen != 7) {
            paintStatusIcon(g);
        }
    }
}
