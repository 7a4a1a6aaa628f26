/*
 * Drives replay playback and drawing over a ring buffer of event records, and loads the player,
 * ball and animation resources that drawing uses. startPlayback finds the newest and oldest frame
 * starts around bestLapMs and parks the cursor on the oldest. updateCursor then moves bestLapMs
 * from frame to frame by the held keys. drawPlayers reads records from the shared gearIdx up to
 * the next frame marker, and drawScoreboard draws the controls and a progress bar from gearIdx;
 * while running it copies gearIdx back into bestLapMs. loadPlayerSprites and loadAnimations fill
 * the tables drawPlayers reads, so they must run before any record is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Replay cursor, scoreboard, ball and player sprites, and animation tables.
// Replay events are kept in a ring buffer of 2880 shorts, four shorts per record; a record whose
// first short is -32768 marks the start of a frame.
public final class Platform {
    /**
     * Holds two screen points as x0, y0, x1, y1; drawSelectionLine needs at least four entries
     * here.
     */
    private static int[] polyCoords;
    private static int displayWidth;
    private static int areaHeight;
    private static Image arrowImage;
    private static Image ballImage;
    private static Sprite ghostSprite;
    /**
     * Four ints that loadPlayerSprites puts into palette input slots 0–6; it sets them on each
     * call.
     */
    private static int[] ghostX;
    /**
     * Seven ints, one per palette block of the fourth sprite page, set into slot 9 of the palette
     * input.
     */
    private static int[] ghostY;
    /**
     * Rows 0 and 1 fill palette slots 0–4 for the first page, and their fourth entries fill slot 5
     * when colorScheme is above zero.
     */
    public static int[][] ghostPath = new int[3][5];
    /**
     * Ring of 2880 shorts; records start at multiples of 4, and every index step here moves by 4
     * and wraps at 2880.
     */
    private static short[] eventLog;
    /**
     * Oldest frame start, found by startPlayback; running replay wraps back to it.
     */
    private static int startIndex;
    /**
     * Newest frame start before the cursor when playback began; stepping never goes past it.
     */
    private static int endIndex;
    /**
     * Read position shared by startPlayback, drawPlayers and drawScoreboard.
     */
    private static int gearIdx;
    private static Graphics backGraphics;
    private static Sprite iconSprite;
    private static Sprite auxSprite;
    private static Sprite headerSprite;
    public static int centerX;
    public static boolean demoMode;
    public static int colorScheme;
    /**
     * Replay cursor: index in eventLog of the frame marker now shown.
     */
    private static int bestLapMs;
    /**
     * Same array as eventLog while replay runs; startPlayback scans it.
     */
    private static short[] activeRecords;
    private static int[] keyBuffer;
    private static int hudSlotD;
    private static TextBuffer hudText;
    /**
     * Set to glowLevel after a right step, to minus glowLevel after a left step, to 0 while
     * holding and to 1 while running.
     */
    private static int panelY;
    /**
     * Frames moved per step, from 1 to 3; set to 0 mid-step to stop the loop when endIndex is
     * reached.
     */
    private static int glowLevel;
    /**
     * Ticks a step key has been held; after more than 4 ticks glowLevel grows.
     */
    private static int pulseLevel;
    public static boolean musicOn;
    public static boolean pendingLeft;
    public static boolean pendingUp;
    private static boolean leftFlag;
    private static boolean rightFlag;
    /**
     * False means the replay runs by itself (drawScoreboard moves bestLapMs to gearIdx); true
     * means it holds and moves only by stepping.
     */
    public static boolean forward;
    private static int fieldRowData;
    private static int nameBaseY;
    private static int counter;
    private static int bufferSize;
    private static int hazardX;
    private static int hazardY;
    private static int bgY;
    public static byte[][] animLengths;
    private static short[][] levelRows;
    private static int[] scratchPoints;
    private static Sprite[][] playerSprites;
    private static Sprite[] ballSprites;
    private static Sprite[] legSprites;
    public static short[][][] animFrames;
    /**
     * Output of setTargetFromWorld; each call overwrites both entries.
     */
    public static int[] cameraTarget = new int[2];
    public static int screenWidth;
    public static int screenHeight;
    public static int marginX;
    public static int marginY;
    public static boolean replayMode;
    public static boolean enabled;
    public static int cameraX;
    public static int cameraY;
    /**
     * 1 and 2 pick the two rotated layouts in drawScoreboard; any other value gives the upright
     * one.
     */
    public static int orientation;
    private static int blinkCounter;
    private static int lapState;
    private static boolean[] flags;
    private static boolean[][] drawnFlags;
    private static Image dashImage;
    /**
     * Both stay -1 until drawPlayers reads a type-2 record; drawScoreboard draws its second text
     * line only when both are 0 or more.
     */
    private static int lastCarIdx = -1;
    private static int hoverIndex = -1;
    private static int dragStart = 0;
    private static int lastTimeIdx = 0;

    // Moves the replay cursor from frame to frame according to the pressed keys.
    private static void updateCursor(boolean forward) {
        // The parameter hides the field of the same name, so the field is reached as
        // Platform.forward; a false argument does nothing.
        if (forward) {
            int x = 0;
            leftFlag = false;
            rightFlag = false;
            // Stepping works only in these two game states; elsewhere the arrow highlights are
            // cleared and the cursor stays.
            if (GameLogic.gameState != 131072 && GameLogic.gameState != 524288) {
                return;
            }
            // Saved so a step that lands on endIndex can put the cursor back.
            int oldEndIdx = bestLapMs;
            // Key bit 64 moves the cursor to endIndex and switches to running; keys are cleared so
            // one press acts once.
            if ((SoundManager.heldKeys & 64) != 0) {
                bestLapMs = endIndex;
                SoundManager.heldKeys = 0;
                Platform.forward = false;
                panelY = 1;
                return;
            } else if (!pendingLeft && !pendingUp) {
                // Right step: for each of glowLevel frames, scan forward 4 shorts at a time to the
                // next marker. With glowLevel 2, cursor 100 and markers at 108 and 120, the cursor
                // ends at 120 and panelY is 2. The scans end only if the ring holds a marker.
                if (musicOn || demoMode) {
                    musicOn = false;
                    Platform.forward = true;
                    rightFlag = true;
                    for (int i = 0; i < glowLevel; i++) {
                        do {
                            bestLapMs = (bestLapMs + 4) % 2880;
                        } while (eventLog[bestLapMs] != Short.MIN_VALUE);
                        // Landing on endIndex undoes the whole step and zeroes glowLevel, which
                        // ends the loop and leaves panelY 0.
                        if (bestLapMs == endIndex) {
                            bestLapMs = oldEndIdx;
                            glowLevel = 0;
                        }
                    }
                    panelY = glowLevel;
                } else if ((SoundManager.heldKeys & 16) != 0) {
                    Platform.forward = !Platform.forward;
                    panelY = Platform.forward ? 0 : 1;
                    SoundManager.heldKeys = 0;
                    SoundManager.repeatCount = 0;
                } else if (SoundManager.heldKeys == 0) {
                    glowLevel = 1;
                    pulseLevel = 0;
                    if (Platform.forward) {
                        panelY = 0;
                    } else {
                        panelY = 1;
                    }
                }
            } else {
                // Left step mirrors the right one; adding 2880 before the modulo keeps the index
                // non-negative, so 0 goes to 2876.
                pendingLeft = false;
                Platform.forward = true;
                leftFlag = true;
                for (int i = 0; i < glowLevel; i++) {
                    while (true) {
                        bestLapMs = ((bestLapMs + 2880) - 4) % 2880;
                        if (eventLog[bestLapMs] == Short.MIN_VALUE) {
                            break;
                        }
                    }
                    if (bestLapMs == endIndex) {
                        bestLapMs = oldEndIdx;
                        glowLevel = 0;
                    }
                }
                panelY = -glowLevel;
            }
            // holding a key speeds up the stepping, up to three frames at a time
            if ((SoundManager.heldKeys & 2) != 0 || (SoundManager.heldKeys & 1) != 0) {
                pulseLevel++;
                // Each tick with bit 1 or 2 held adds 1 to pulseLevel; on the fifth tick glowLevel
                // goes from 1 to 2, and five more ticks give 3.
                if (pulseLevel > 4 && glowLevel < 3) {
                    glowLevel++;
                    pulseLevel = 0;
                }
            }
            // At the newest frame, running mode wraps to the oldest frame; either way play then
            // holds with keys cleared.
            if (bestLapMs == endIndex) {
                if (!Platform.forward) {
                    bestLapMs = startIndex;
                }
                Platform.forward = true;
                panelY = 0;
                SoundManager.heldKeys = 0;
            }
        }
    }

    /**
     * True enters replay and places the cursor; false leaves it, resets the buffer and sets panelY
     * to 1.
     */
    public static void startPlayback(boolean flag) {
        replayMode = flag;
        if (replayMode) {
            // Clearing these hides the second text line until a new type-2 record is read.
            lastCarIdx = -1;
            hoverIndex = -1;
            activeRecords = eventLog;
            // Starts one record before the cursor, wrapping below zero: cursor 0 gives 2876.
            gearIdx = bestLapMs - 4;
            gearIdx = gearIdx < 0 ? gearIdx + 2880 : gearIdx;
            // Backs up to the nearest marker before the cursor; that becomes endIndex, so the
            // frame at or after the cursor is not reached by stepping.
            while (activeRecords[gearIdx + 0] != Short.MIN_VALUE) {
                gearIdx -= 4;
                gearIdx = gearIdx < 0 ? gearIdx + 2880 : gearIdx;
            }
            endIndex = gearIdx;
            gearIdx -= 4;
            gearIdx = gearIdx < 0 ? gearIdx + 2880 : gearIdx;
            // walk back around the ring to find the oldest frame start
            while (gearIdx != endIndex) {
                // Walking backward, the last marker seen is the first one after endIndex in
                // forward order, the oldest frame; if endIndex is the only marker, startIndex
                // keeps its earlier value.
                if (activeRecords[gearIdx + 0] == Short.MIN_VALUE) {
                    startIndex = gearIdx;
                }
                gearIdx -= 4;
                gearIdx = gearIdx < 0 ? gearIdx + 2880 : gearIdx;
            }
            // Playback opens on the oldest frame at single-frame speed with no keys pending.
            bestLapMs = startIndex;
            SoundManager.heldKeys = 0;
            glowLevel = 1;
            pulseLevel = 0;
            GameRenderer.setPointer(339, 28);
            return;
        }
        resetReplayBuffer();
        panelY = 1;
        GameRenderer.setPointer(28, 28);
    }

    private static void drawSelectionLine(Graphics graphics, boolean flag) {
        // Drawn only in game state 524288.
        if (flag && GameLogic.gameState == 524288) {
            graphics.setColor(16711680);
            // Each world point is projected into cameraTarget, which the next call overwrites, so
            // each result is copied first.
            setTargetFromWorld(0, centerX, 0);
            polyCoords[0] = cameraTarget[0];
            polyCoords[1] = cameraTarget[1];
            setTargetFromWorld(16942, centerX, 0);
            polyCoords[2] = cameraTarget[0];
            polyCoords[3] = cameraTarget[1];
            drawLines(graphics, polyCoords, 0, 4);
        }
    }

    private static void drawPlayers(Graphics graphics, boolean flag, int index) {
        // Nothing is drawn in game mode 5 or before a log exists.
        if (flag && GameLogic.gameMode != 5 && eventLog != null) {
            // Consumes records until the next frame marker, leaving gearIdx on that marker; if
            // gearIdx already sits on one, nothing is drawn and it does not move.
            while (eventLog[gearIdx + 0] != Short.MIN_VALUE) {
                // Record type sits in bits 9–15 of the first short.
                lapState = eventLog[gearIdx + 0] >> 9 & 127;
                if (lapState == 1) {
                    short x = eventLog[gearIdx + 1];
                    short y = eventLog[gearIdx + 2];
                    bufferSize = eventLog[gearIdx + 3];
                    // Type 1 draws only the shadow cell given in the fourth short, centred on the
                    // point and shifted 4 left and 2 up.
                    ghostSprite.drawCell(graphics, (x - (ghostSprite.getCellWidth(bufferSize) >> 1)) - 4, (y - (ghostSprite.getCellHeight(bufferSize) >> 1)) - 2, bufferSize, 0, 20, 0);
                } else if (lapState != 0 && lapState != 11) {
                    if (lapState == 2) {
                        short x = eventLog[gearIdx + 1];
                        short y = eventLog[gearIdx + 2];
                        // The fourth short packs the text entry in its upper bits and a team bit
                        // in bit 0, read later by drawScoreboard.
                        hoverIndex = eventLog[gearIdx + 3] >> 1;
                        lastCarIdx = eventLog[gearIdx + 3] & 1;
                        ghostSprite.drawCell(graphics, (x - (ghostSprite.getCellWidth(64) >> 1)) - 2, (y - ghostSprite.getCellHeight(64)) + 1, 64, 0, 20, 0);
                        // A type-2 record owns the record after it, so the cursor moves on here
                        // and again at the loop end; indexes 0 and 2 wrap at 2880.
                        if (index == 0 || index == 2) {
                            gearIdx = (gearIdx + 4) % 2880;
                        } else {
                            gearIdx += 4;
                        }
                        x = eventLog[gearIdx + 1];
                        y = eventLog[gearIdx + 2];
                        bufferSize = eventLog[gearIdx + 3];
                        // The 7-by-7 region comes from v = fourth short times 7: above 80 it is
                        // column 7, row v minus 80, else column 0, row v. Value 13 gives 91, so
                        // column 7, row 11; value 5 gives column 0, row 35.
                        int x2 = bufferSize * 7 > 80 ? 7 : 0;
                        int y2 = bufferSize * 7 > 80 ? (bufferSize * 7) - 80 : bufferSize * 7;
                        drawImageRegion(graphics, ballImage, x, y, 7, 7, x2, y2, 0);
                    } else if (lapState >= 7 && lapState <= 10) {
                        drawNet(graphics, lapState - 7, true);
                    } else if (lapState >= 13 && lapState <= 16) {
                        drawCornerFlag(graphics, lapState - 13);
                    }
                } else {
                    try {
                        // Types 0 and 11: the low 9 bits pick the bank; in the fourth short bit 0
                        // hides the shadow, bit 1 is the z flag, and the rest is the frame.
                        int bank = eventLog[gearIdx + 0] & 511;
                        short x = eventLog[gearIdx + 1];
                        short y = eventLog[gearIdx + 2];
                        bufferSize = eventLog[gearIdx + 3] >> 2;
                        int noShadow = (eventLog[gearIdx + 3] & 1) == 1 ? 1 : 0;
                        boolean z = ((eventLog[gearIdx + 3] >> 1) & 1) == 1;
                        counter = 0;
                        // Frames inside the range of animation 16, part 7 pick a matching shadow
                        // cell; others use cell 0. With a range start of 200 and a length entry of
                        // 5, frames 200–239 qualify and frame 213 uses cell 13.
                        if (bufferSize >= animFrames[16][7][0] && bufferSize < animFrames[16][7][0] + (8 * animLengths[16][6])) {
                            counter = bufferSize - animFrames[16][7][0];
                        }
                        if (noShadow == 0) {
                            ghostSprite.drawCell(graphics, (x - (ghostSprite.getCellWidth(counter) >> 1)) - 4, (y - (ghostSprite.getCellHeight(counter) >> 1)) - 2, counter, 0, 20, 0);
                        }
                        // The car's top-left corner is 24 left of and 48 above the record point.
                        drawCar(graphics, x - 24, y - 48, bufferSize, bank, z);
                    } catch (Exception e) {
                        if (DebugLog.enabled) {
                            DebugLog.log("player or goalie" + e);
                        }
                    }
                }
                if (index == 0 || index == 2) {
                    gearIdx = (gearIdx + 4) % 2880;
                } else {
                    gearIdx += 4;
                }
            }
        }
    }

    private static void drawScoreboard(Graphics graphics, boolean flag, int index) {
        if (flag && GameLogic.gameMode != 5) {
            // The rotated layouts below also mirror against 240 and 320, the same bounds as this
            // clip.
            graphics.setClip(0, 0, 240, 320);
            int bgX;
            // bgX is the header's y position: 19 in layout 2, 3 otherwise.
            if (orientation == 2) {
                bgX = 19;
            } else {
                bgX = 3;
            }
            // The header shows for 5 out of every 10 counts of blinkCounter, which is not advanced
            // here.
            if (blinkCounter % 10 < 5) {
                headerSprite.drawCell(graphics, 3, bgX, 1, 0, 0, 0);
            }
            graphics.setColor(14150087);
            // Band above the controls: top, bottom and right edge, left edge fixed at 6. With a
            // 240 by 320 screen it runs from y 262 to 302 and x 6 to 234.
            int flagOffsetX = screenHeight - 17 - 2 - 39;
            int flagOffsetY = screenHeight - 17 - 1;
            int flagOffsetZ = screenWidth - 6;
            // The upright layout tiles dashImage across the band and outlines it; layouts 1 and 2
            // turn it into a vertical strip measured from the right or left. The clip trims the
            // last partial tile.
            if (orientation != 1 && orientation != 2) {
                graphics.setClip(6, flagOffsetX, flagOffsetZ - 6, flagOffsetY - flagOffsetX);
                for (int x = 6; x < flagOffsetZ; x += dashImage.getWidth()) {
                    for (int y = flagOffsetX; y < flagOffsetY; y += dashImage.getHeight()) {
                        graphics.drawImage(dashImage, x, y, 20);
                    }
                }
                graphics.drawRect(6, flagOffsetX, (flagOffsetZ - 6) - 1, (flagOffsetY - flagOffsetX) - 1);
            } else if (orientation == 1) {
                graphics.setClip(240 - flagOffsetY, 6, flagOffsetY - flagOffsetX, flagOffsetZ - 6);
                for (int x = 240 - flagOffsetY; x < (240 - flagOffsetX) + flagOffsetY; x += dashImage.getWidth()) {
                    for (int y = 6; y < flagOffsetZ; y += dashImage.getHeight()) {
                        graphics.drawImage(dashImage, x, y, 20);
                    }
                }
                graphics.drawRect(240 - flagOffsetY, 6, (flagOffsetY - flagOffsetX) - 1, (flagOffsetZ - 6) - 1);
            } else {
                graphics.setClip(flagOffsetX, 6, flagOffsetY - flagOffsetX, flagOffsetZ - 6);
                for (int x = flagOffsetX; x < flagOffsetY; x += dashImage.getWidth()) {
                    for (int y = 6; y < flagOffsetZ; y += dashImage.getHeight()) {
                        graphics.drawImage(dashImage, x, y, 20);
                    }
                }
                graphics.drawRect(flagOffsetX, 6, (flagOffsetY - flagOffsetX) - 1, (flagOffsetZ - 6) - 1);
            }
            TextBuffer counterText1;
            // The three labels depend on layout: 4, 5, 6 upright, 2, 5, 8 in layout 1 and 8, 5, 2
            // in layout 2; each is centred over its icon by adding half the icon cell width.
            if (orientation == 1 || orientation == 2) {
                if (orientation == 1) {
                    counterText1 = new TextBuffer("2");
                } else {
                    counterText1 = new TextBuffer("8");
                }
            } else {
                counterText1 = new TextBuffer("4");
            }
            GameRenderer.drawFrame(graphics, ((screenWidth - 5) - 1) - 9 - 48 + (iconSprite.getCellWidth(0) >> 1), (screenHeight - 17) - 1 - 39 - 3, 1, counterText1, 0, 1, 5, 17);
            TextBuffer counterText2 = new TextBuffer("5");
            GameRenderer.drawFrame(graphics, ((screenWidth - 5) - 1) - 6 - 32 + (iconSprite.getCellWidth(0) >> 1), (screenHeight - 17) - 1 - 39 - 3, 1, counterText2, 0, 1, 5, 17);
            TextBuffer counterText3;
            if (orientation == 1 || orientation == 2) {
                if (orientation == 1) {
                    counterText3 = new TextBuffer("8");
                } else {
                    counterText3 = new TextBuffer("2");
                }
            } else {
                counterText3 = new TextBuffer("6");
            }
            GameRenderer.drawFrame(graphics, ((screenWidth - 5) - 1) - 3 - 16 + (iconSprite.getCellWidth(0) >> 1), (screenHeight - 17) - 1 - 39 - 3, 1, counterText3, 0, 1, 5, 17);
            // counterText3 is reused as the buffer for entry 338, drawn at the left of the band.
            GameRenderer.readCellValue(counterText3, 338, 0);
            GameRenderer.drawFrame(graphics, 14, (screenHeight - 17) - 1 - 39 - 3, 1, counterText3, 0, counterText3.length, 5, 20);
            if (lastCarIdx >= 0 && hoverIndex >= 0) {
                // Uses activeBank when the team bit matches the active team, else altLangIndex;
                // entries are three apart, so entry hoverIndex times 3.
                TextBuffer seasonText = GameRenderer.processEvent(GameRenderer.textTable[lastCarIdx == GameLogic.getActiveTeam() ? GameRenderer.activeBank : GameRenderer.altLangIndex][(hoverIndex * 3) + 0], 0, -1);
                GameRenderer.drawFrame(graphics, 14, (screenHeight - 17) - 1 - 13 - 3, 1, seasonText, 0, seasonText.length, 5, 20);
            }
            // Value v is dragStart plus the current angleTable entry. If v is 100 or more, three
            // digits go in slots 0–2, so 125 gives 1, 2, 5; otherwise slot 0 is blank, so 47 gives
            // a space, 4, 7. Slot 3 is left as it was.
            hudText.setCharAt(0, ' ');
            if (dragStart + GameLogic.angleTable[GameLogic.periodIndex] >= 100) {
                hudText.setCharAt(0, (char) (((dragStart + GameLogic.angleTable[GameLogic.periodIndex]) / 100) + 48));
                hudText.setCharAt(1, (char) ((((dragStart + GameLogic.angleTable[GameLogic.periodIndex]) - 100) / 10) + 48));
            } else {
                hudText.setCharAt(1, (char) (((dragStart + GameLogic.angleTable[GameLogic.periodIndex]) / 10) + 48));
            }
            hudText.setCharAt(2, (char) (((dragStart + GameLogic.angleTable[GameLogic.periodIndex]) % 10) + 48));
            // Always two digits, so 7 shows as 0 and 7.
            hudText.setCharAt(4, (char) ((lastTimeIdx / 10) + 48));
            hudText.setCharAt(5, (char) ((lastTimeIdx % 10) + 48));
            GameRenderer.drawFrame(graphics, screenWidth - 14, (screenHeight - 17) - 1 - 13 - 3, 1, hudText, 0, hudText.length, 5, 24);
            int leftState;
            // Icon cells: left 0, or 3 while leftFlag is set; middle 1 when holding, 4 when
            // running; right 2, or 5 while rightFlag is set.
            if (!leftFlag) {
                leftState = 0;
            } else {
                leftState = 3;
            }
            iconSprite.drawCell(graphics, (screenWidth - 5) - 1 - 9 - 48, (screenHeight - 17) - 1 - 26, leftState, 0, 0, 0);
            if (Platform.forward) {
                leftState = 1;
            } else {
                leftState = 4;
            }
            iconSprite.drawCell(graphics, (screenWidth - 5) - 1 - 6 - 32, (screenHeight - 17) - 1 - 26, leftState, 0, 0, 0);
            if (!rightFlag) {
                leftState = 2;
            } else {
                leftState = 5;
            }
            iconSprite.drawCell(graphics, (screenWidth - 5) - 1 - 3 - 16, (screenHeight - 17) - 1 - 26, leftState, 0, 0, 0);
            // Progress track 8 pixels thick, one row under the icons, starting 10 in and
            // screenWidth minus 77 long.
            flagOffsetX = (screenHeight - 17) - 1 - 26;
            flagOffsetX++;
            flagOffsetY = screenWidth - 77;
            graphics.setColor(16777215);
            if (orientation == 1 || orientation == 2) {
                if (orientation == 1) {
                    graphics.drawRect((240 - flagOffsetX) - 8, 10, 8, flagOffsetY);
                } else {
                    graphics.drawRect(flagOffsetX, 310 - flagOffsetY, 8, flagOffsetY);
                }
            } else {
                graphics.drawRect(10, flagOffsetX, flagOffsetY, 8);
            }
            // position of the replay cursor within the recorded span
            flagOffsetZ = gearIdx - startIndex;
            if (flagOffsetZ < 0) {
                // Wrapped span: with startIndex 2000 and gearIdx 400, the offset is 880 plus 400,
                // so 1280.
                flagOffsetZ = ((2880 - startIndex) + gearIdx) - 0;
            }
            // Scales the offset to the track in fixed point times 10000 so integers keep
            // precision. Track 163, offset 1440: 1630000 / 2880 is 565, times 1440 / 10000 is 81,
            // so the mark sits at 91, halfway along.
            flagOffsetZ = 10 + (((flagOffsetY * 10000) / 2880) * flagOffsetZ) / 10000;
            if (orientation == 1 || orientation == 2) {
                if (orientation == 1) {
                    graphics.fillRect((240 - flagOffsetX) - 8, flagOffsetZ, 8, 1);
                } else {
                    graphics.fillRect(flagOffsetX, 320 - flagOffsetZ, 8, 1);
                }
            } else {
                graphics.fillRect(flagOffsetZ, flagOffsetX, 1, 8);
            }
            // While running, only for indexes 0 and 2, the cursor follows the frame drawPlayers
            // reached.
            if ((index == 0 || index == 2) && !forward) {
                bestLapMs = gearIdx;
            }
        }
    }

    private static void loadPlayerSprites() {
        ghostX = new int[]{16766881, 9002575, 12884600, 10859450};
        ghostY = new int[]{15061603, 7820353, 3158064, 12679976, 16766881, 9002575, 12884600};
        playerSprites = new Sprite[3][4];
        legSprites = new Sprite[2];
        // Ten-slot palette input for buildPaletteBytes: slots 7 and 8 fixed, 0–4 from a ghostPath
        // row or ghostX, 5, 6 and 9 changed per page. Each result block is copied at a stride of
        // 93 bytes; 651 holds seven blocks.
        int[] colorIndex2 = new int[10];
        colorIndex2[7] = 0;
        colorIndex2[8] = 3755075;
        colorIndex2[0] = ghostPath[1][0];
        colorIndex2[1] = ghostPath[1][1];
        colorIndex2[2] = ghostPath[1][2];
        colorIndex2[3] = ghostPath[1][3];
        colorIndex2[4] = ghostPath[1][4];
        String spriteBase = "/fifa09_xlarge_";
        byte[] yellow_r1_sVisorData = new byte[651];
        colorIndex2[0] = ghostPath[0][0];
        colorIndex2[1] = ghostPath[0][1];
        colorIndex2[2] = ghostPath[0][2];
        colorIndex2[3] = ghostPath[0][3];
        colorIndex2[4] = ghostPath[0][4];
        byte[] yellow_r2_sVisorBytes = buildPaletteBytes(colorIndex2);
        colorIndex2[0] = ghostPath[1][0];
        colorIndex2[1] = ghostPath[1][1];
        colorIndex2[2] = ghostPath[1][2];
        colorIndex2[3] = ghostPath[1][3];
        colorIndex2[4] = ghostPath[1][4];
        byte[] yellow_r3_sVisorBytes = buildPaletteBytes(colorIndex2);
        colorIndex2[0] = ghostX[3];
        colorIndex2[1] = ghostX[3];
        colorIndex2[2] = ghostX[3];
        colorIndex2[3] = ghostX[3];
        colorIndex2[4] = ghostX[3];
        byte[] yellow_r4_sVisorBytes = buildPaletteBytes(colorIndex2);
        // Page 0 blocks: ghostPath row 0, row 1, then all five slots set to ghostX[3].
        System.arraycopy(yellow_r2_sVisorBytes, 0, yellow_r1_sVisorData, 0, 93);
        System.arraycopy(yellow_r3_sVisorBytes, 0, yellow_r1_sVisorData, 93, 93);
        System.arraycopy(yellow_r4_sVisorBytes, 0, yellow_r1_sVisorData, 186, 93);
        playerSprites[2][0] = Sprite.loadSheet(spriteBase + "goalkeeper_pg00.spr", yellow_r4_sVisorBytes, 0, 31, 1, false);
        playerSprites[1][0] = Sprite.loadSheet(spriteBase + "outfield_pg00.spr", yellow_r1_sVisorData, 0, 31, 2, false);
        playerSprites[0][0] = Sprite.loadSheet(spriteBase + "default_group_pg00.spr", yellow_r1_sVisorData, 0, 31, 3, false);
        legSprites[0] = Sprite.loadSheet("/legs.spr", yellow_r1_sVisorData, 0, 31, 3, false);
        byte[] yellow_r2_legsBytes;
        byte[] yellow_r3_legsBytes;
        // Page 1 varies slot 5: from the ghostPath rows when colorScheme is above zero, else from
        // ghostX, which also rewrites the third block. The fourth block always uses ghostX[3].
        if (colorScheme > 0) {
            colorIndex2[5] = ghostPath[0][3];
            yellow_r2_legsBytes = buildPaletteBytes(colorIndex2);
            colorIndex2[5] = ghostPath[1][3];
            yellow_r3_legsBytes = buildPaletteBytes(colorIndex2);
        } else {
            colorIndex2[5] = ghostX[0];
            yellow_r2_legsBytes = buildPaletteBytes(colorIndex2);
            colorIndex2[5] = ghostX[1];
            yellow_r3_legsBytes = buildPaletteBytes(colorIndex2);
            colorIndex2[5] = ghostX[2];
            byte[] yellow_r4_sLegsBytes = buildPaletteBytes(colorIndex2);
            System.arraycopy(yellow_r4_sLegsBytes, 0, yellow_r1_sVisorData, 186, 93);
        }
        colorIndex2[5] = ghostX[3];
        byte[] blue_r4_sLegsBytes = buildPaletteBytes(colorIndex2);
        System.arraycopy(blue_r4_sLegsBytes, 0, yellow_r1_sVisorData, 279, 93);
        // The shared buffer is rewritten before each page, so each loadSheet call follows right
        // after its blocks are set.
        System.arraycopy(yellow_r2_legsBytes, 0, yellow_r1_sVisorData, 0, 93);
        System.arraycopy(yellow_r3_legsBytes, 0, yellow_r1_sVisorData, 93, 93);
        playerSprites[2][1] = Sprite.loadSheet(spriteBase + "goalkeeper_pg01.spr", blue_r4_sLegsBytes, 0, 31, 1, false);
        playerSprites[1][1] = Sprite.loadSheet(spriteBase + "outfield_pg01.spr", yellow_r1_sVisorData, 0, 31, 3, false);
        playerSprites[0][1] = Sprite.loadSheet(spriteBase + "default_group_pg01.spr", yellow_r1_sVisorData, 0, 31, 4, false);
        // Page 2 varies slot 6 over ghostX[0..2]; slot 5 keeps ghostX[3] from the step above.
        colorIndex2[6] = ghostX[0];
        byte[] yellow_r2_sSkinBytes = buildPaletteBytes(colorIndex2);
        colorIndex2[6] = ghostX[1];
        byte[] yellow_r3_sSkinBytes = buildPaletteBytes(colorIndex2);
        colorIndex2[6] = ghostX[2];
        byte[] yellow_r4_sSkinBytes = buildPaletteBytes(colorIndex2);
        System.arraycopy(yellow_r2_sSkinBytes, 0, yellow_r1_sVisorData, 0, 93);
        System.arraycopy(yellow_r3_sSkinBytes, 0, yellow_r1_sVisorData, 93, 93);
        System.arraycopy(yellow_r4_sSkinBytes, 0, yellow_r1_sVisorData, 186, 93);
        playerSprites[2][2] = Sprite.loadSheet(spriteBase + "goalkeeper_pg02.spr", yellow_r1_sVisorData, 0, 31, 3, false);
        playerSprites[1][2] = Sprite.loadSheet(spriteBase + "outfield_pg02.spr", yellow_r1_sVisorData, 0, 31, 3, false);
        playerSprites[0][2] = Sprite.loadSheet(spriteBase + "default_group_pg02.spr", yellow_r1_sVisorData, 0, 31, 3, false);
        legSprites[1] = Sprite.loadSheet("/legskin.spr", yellow_r1_sVisorData, 0, 31, 3, false);
        // Page 3 varies slot 9 over all seven ghostY values, filling all seven blocks.
        colorIndex2[9] = ghostY[0];
        byte[] green_r1_sWomenBytes = buildPaletteBytes(colorIndex2);
        colorIndex2[9] = ghostY[1];
        byte[] green_r2_sWomenBytes = buildPaletteBytes(colorIndex2);
        colorIndex2[9] = ghostY[2];
        byte[] green_r3_sWomenBytes = buildPaletteBytes(colorIndex2);
        colorIndex2[9] = ghostY[3];
        byte[] green_r4_sWomenBytes = buildPaletteBytes(colorIndex2);
        colorIndex2[9] = ghostY[4];
        byte[] preview1_sWomenBytes = buildPaletteBytes(colorIndex2);
        colorIndex2[9] = ghostY[5];
        byte[] preview2_sWomenBytes = buildPaletteBytes(colorIndex2);
        colorIndex2[9] = ghostY[6];
        byte[] preview3_sWomenBytes = buildPaletteBytes(colorIndex2);
        System.arraycopy(green_r1_sWomenBytes, 0, yellow_r1_sVisorData, 0, 93);
        System.arraycopy(green_r2_sWomenBytes, 0, yellow_r1_sVisorData, 93, 93);
        System.arraycopy(green_r3_sWomenBytes, 0, yellow_r1_sVisorData, 186, 93);
        System.arraycopy(green_r4_sWomenBytes, 0, yellow_r1_sVisorData, 279, 93);
        System.arraycopy(preview1_sWomenBytes, 0, yellow_r1_sVisorData, 372, 93);
        System.arraycopy(preview2_sWomenBytes, 0, yellow_r1_sVisorData, 465, 93);
        System.arraycopy(preview3_sWomenBytes, 0, yellow_r1_sVisorData, 558, 93);
        playerSprites[2][3] = Sprite.loadSheet(spriteBase + "goalkeeper_pg03.spr", yellow_r1_sVisorData, 0, 31, 7, false);
        playerSprites[1][3] = Sprite.loadSheet(spriteBase + "outfield_pg03.spr", yellow_r1_sVisorData, 0, 31, 7, false);
        playerSprites[0][3] = Sprite.loadSheet(spriteBase + "default_group_pg03.spr", yellow_r1_sVisorData, 0, 31, 7, false);
        // Indexed like the first index of playerSprites: 0 default group, 1 outfield, 2
        // goalkeeper.
        levelRows = new short[3][];
        levelRows[2] = ResourceLoader.loadShortTable(spriteBase + "goalkeeper_lookup");
        levelRows[1] = ResourceLoader.loadShortTable(spriteBase + "outfield_lookup");
        levelRows[0] = ResourceLoader.loadShortTable(spriteBase + "default_group_lookup");
        // Margins come from the first cell of goalkeeper page 0.
        marginX = playerSprites[2][0].getCellWidth(0);
        marginY = playerSprites[2][0].getCellHeight(0);
        ghostSprite = Sprite.load("/shadows.spr");
    }

    private static void unloadPlayerSprites() {
        // Drops the sheets; loadPlayerSprites must run again before players or shadows are drawn.
        playerSprites = (Sprite[][]) null;
        legSprites = null;
        ghostSprite = null;
    }

    private static void loadBallSprites() {
        // Same group order as playerSprites: 0 common, 1 outfield, 2 goalkeeper.
        ballSprites = new Sprite[3];
        ballSprites[2] = Sprite.load("/ball_goalkeeper.spr");
        ballSprites[0] = Sprite.load("/ball_common.spr");
        ballSprites[1] = Sprite.load("/ball_outfield.spr");
    }

    private static void unloadBallSprites() {
        ballSprites = null;
    }

    private static void loadAnimations() {
        String strName = "/fifa09_xlarge.anim";
        int numAnims = 0;
        int subCount = 0;
        int cursor = 0;
        // The whole file is read into memory and parsed with one running cursor.
        byte[] data = ResourceLoader.readResource(strName, ResourceLoader.getResourceSize(strName));
        cursor++;
        int versionMajor = 0;
        cursor++;
        int versionMinor = 0;
        cursor++;
        cursor++;
        // Bytes 0–2 are skipped and byte 3 is the format. From format 2 on, byte 4 holds flags:
        // bit 0 one-byte frames, bit 1 clear means no extra data, bit 2 one frame count per
        // animation. Older formats use two-byte frames, extra data and per-part counts.
        int formatVersion = data[3] & 255;
        boolean singleByteFrames = false;
        boolean hasExtraData = true;
        boolean sharedFrameCount = false;
        if (formatVersion >= 2) {
            cursor++;
            int formatFlags = data[4] & 255;
            if ((formatFlags & 1) != 0) {
                singleByteFrames = true;
            }
            if ((formatFlags & 2) == 0) {
                hasExtraData = false;
            }
            if ((formatFlags & 4) != 0) {
                sharedFrameCount = true;
            }
        }
        int countLo = data[cursor++] & 255;
        // Little-endian 16-bit count: bytes 0x2A then 0x01 give 298.
        int animCount = (data[cursor++] & 255) << 8 | countLo;
        Platform.animLengths = new byte[animCount][7];
        Platform.animFrames = new short[animCount][8][];
        // Two bytes after the count, two per animation and two more are skipped.
        cursor++;
        cursor++;
        // two bytes per animation are skipped
        for (int i = 0; i < animCount; i++) {
            cursor += 2;
        }
        cursor++;
        cursor++;
        for (int i = 0; i < animCount; i++) {
            // Six header bytes go to slots 0–5; slot 6 is kept for the frame count.
            for (int j = 0; j < 7; j++) {
                if (j != 6) {
                    Platform.animLengths[i][j] = data[cursor++];
                }
            }
            // A shared count is read once and reused for every part of this animation; the byte
            // slot keeps only its low 8 bits.
            if (sharedFrameCount) {
                int entryLo = data[cursor++] & 255;
                numAnims = (data[cursor++] & 255) << 8 | entryLo;
                Platform.animLengths[i][6] = (byte) numAnims;
            }
            // The number of parts is the number of bits set in header slot 0; each part's key byte
            // picks one of 8 part slots, so it must be 0–7.
            for (int j = 0; j < countBits(Platform.animLengths[i][0] & 255); j++) {
                int partKey = data[cursor++] & 255;
                if (!sharedFrameCount) {
                    // Per-part counts; only the first part's count goes into slot 6.
                    int partLo = data[cursor++] & 255;
                    numAnims = (data[cursor++] & 255) << 8 | partLo;
                    if (j == 0) {
                        Platform.animLengths[i][6] = (byte) numAnims;
                    }
                }
                // Length of extra data, skipped once the frames are read.
                if (hasExtraData) {
                    int extraLo = data[cursor++] & 255;
                    subCount = (data[cursor++] & 255) << 8 | extraLo;
                }
                Platform.animFrames[i][partKey] = new short[numAnims];
                for (int k = 0; k < numAnims; k++) {
                    // Frames are little-endian: 0x34 then 0x12 give 0x1234; one-byte frames get a
                    // zero high byte.
                    int frameLo = data[cursor++] & 255;
                    int frameHi;
                    if (singleByteFrames) {
                        frameHi = 0;
                    } else {
                        frameHi = data[cursor++] & 255;
                    }
                    Platform.animFrames[i][partKey][k] = (short) (frameHi << 8 | frameLo);
                }
                if (hasExtraData) {
                    for (int k = 0; k < subCount; k++) {
                        cursor++;
                    }
                }
            }
        }
        // Post-pass: a positive slot 3 becomes slot 4 minus slot 3, so 3 and 10 give 7; zero or
        // negative values stay as they are.
        for (int i = 0; i < animCount; i++) {
            if (Platform.animLengths[i][3] > 0) {
                Platform.animLengths[i][3] = (byte) (Platform.animLengths[i][4] - Platform.animLengths[i][3]);
            }
        }
    }
}
