/*
 * Draws the match overlays and keeps a short replay log, all through static state shared by its
 * methods. The overlays are the score and clock strip, the selected player's banner with an energy
 * gauge, centred status and score texts, a pool of fading particles and a team lineup panel. Each
 * paint method reads GameLogic and ActorStateMachine state on every frame and picks one of three
 * layouts from orientation, mirroring positions against a fixed 240x320 area when rotated.
 * Resources come in pairs that must be called in order: allocParticles before any particle call,
 * loadFormation before paintFormationPanel, and loadReplayResources before stepReplayFrame records
 * into eventLog. Each replay tick runs updateRecordingFlag, then stepReplayFrame, then
 * updateCursor, so the flag set on a frame decides whether that same frame is logged.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Match screen renderer: HUD strips, status messages, particle effects,
 * the formation panel and the replay recorder/playback.
 */
public final class Platform {

    public static boolean enabled;

    /** Camera origin, also written to and restored from the replay log. */
    public static int cameraX;

    /**
     * Pairs with cameraX: playback loads both from words 1 and 2 of a log record, and recording
     * stores them cut to 16 bits.
     */
    public static int cameraY;

    /**
     * Receives word 0 of a replayed record, which recording always sets to (short) 0x8000, that is
     * -32768.
     */
    private static int counter;

    private static int fontWidth;

    private static Image arrowImage;

    private static int fillColor;

    private static int frameCounter;

    private static int fadeStep;

    private static Image ballImage;

    private static int[] fieldRowData;

    private static int panelX;

    /** 0 = portrait; 1 and 2 = the two rotated layouts. */
    public static int orientation;

    public static int screenWidth;

    public static int screenHeight;

    private static int barOffset;

    private static int lastCameraX2;

    private static int lastCameraY2;

    private static int hazardX;

    private static int hazardY;

    /**
     * Holds the two-element result of setTargetFromWorld; stepReplayFrame centres the camera on it
     * when no log is in use.
     */
    public static int[] cameraTarget = new int[2];

    private static int barY2;

    private static int nameBaseY;

    /** Match clock text ("mmm:ss"). */
    private static TextBuffer hudText;

    /** Two-character score text. */
    private static TextBuffer nameText;

    /**
     * Background of the score strip, drawn along the top in portrait and along a side edge when
     * rotated.
     */
    private static Sprite dashSprite;

    private static Sprite playerNameImage;

    private static Sprite cardSprite;

    /**
     * Used as a running right-to-left offset for the banner's status icons; it is set back to 3 on
     * every frame before the first icon.
     */
    private static int barStartY;

    /**
     * Distance of the score strip from its screen edge; in orientation 1 it is measured inward
     * from x = 240.
     */
    private static int barY;

    /**
     * Distance of the player banner from its screen edge, measured the same way as barY.
     */
    private static int playerBarY;

    /**
     * Y position shared by the team flags, both scores and the clock text.
     */
    private static int panelY;

    /**
     * Y position of the banner's name, shirt number and status icons.
     */
    private static int bgY;

    /**
     * Position of the 3-pixel energy gauge, across the screen in portrait and down a side when
     * rotated.
     */
    private static int gaugeY;

    /** Particle data, four ints per particle: x, y (8.8 fixed point), dx, dy. */
    private static int[] cloudX;

    /** Particle age, -1 when the slot is free. */
    private static byte[] cloudBytes;

    /** Whether a particle is drawn 2x2 instead of 1x1. */
    private static boolean[] cloudVisible;

    /**
     * One sheet per team, each tinted with that team's colours by loadFormation; only index 0 is
     * used for cell sizes.
     */
    private static Sprite[] formationSprites;

    /**
     * Horizontal step between lineup slots, set by layoutSlots from the sprite width.
     */
    private static int frameTimer;

    /**
     * Vertical spacing between lineup lines, set by layoutSlots from the sprite height.
     */
    private static int propIdx;

    /**
     * Height of the lineup panel: 163 in portrait, and 163 * 86 / 100 = 140 when rotated.
     */
    private static int barLength;

    /** Formation layout: [team][slot][0 = x, 1 = y, 2 = player id]. */
    private static int[][][] cornerTable;

    /** Players per formation line: [team][line]. */
    private static int[][] slotCounts;

    /** Replay ring buffer, four shorts per frame. */
    private static short[] eventLog;

    /**
     * Next write index into eventLog; it moves by 4 modulo 2880, so it stays a multiple of 4 and
     * the ring keeps the last 720 frames.
     */
    private static int recordCursor;

    /**
     * Set and cleared only by updateRecordingFlag; while true, stepReplayFrame appends a record on
     * every non-playback frame.
     */
    private static boolean recording;

    private static Sprite headerSprite;

    private static Sprite iconSprite;

    public static boolean forward;

    /**
     * Points at eventLog while playback reads the log (cursor 0 or 2), otherwise null.
     */
    private static short[] activeRecords;

    /**
     * Read index into activeRecords; resetReplayBuffer sets it to 0.
     */
    private static int gearIdx;

    /**
     * High byte of a replayed record's time word, which recording fills with the minutes; -1 when
     * no log is used.
     */
    private static int dragStart = 0;

    /**
     * Low byte of a replayed record's time word, which recording fills with the seconds; -1 when
     * no log is used.
     */
    private static int lastTimeIdx = 0;

    private static Sprite ghostSprite;

    /**
     * The player banner and energy gauge are drawn only when this is 5.
     */
    public static int cameraMode2;

    /**
     * Tile used to fill the lineup panel's background.
     */
    private static Image dashImage;

    /**
     * Draws the score strip: team flags and both teams' scores.
     * @param graphics the screen's graphics context
     */
    private static void paintScores(Graphics graphics) {
        // In state 1 the whole strip is hidden while any of the substate bits 0x1003 are set; the
        // clock and banner use the same test.
        if (GameLogic.gameState == 1) { 
            if ((GameLogic.substate & 0x1003) != 0) {
                return;
            } 
        }

        // The clip is reset first so that a clip left by an earlier draw cannot cut the strip.
        graphics.setClip(0, 0, 240, 320); 
        
        if (orientation == 1 || orientation == 2) {
            // rotated strip along the screen edge
            if (orientation == 1) {
                // Orientation 1 measures barY in from the right edge and pulls the strip back by
                // its cell height; orientation 2 instead places it from the bottom, at 320 - 11 -
                // cell width.
                dashSprite.drawCell(graphics, (240 - barY) - dashSprite.getCellHeight(0), 11, 0, 0, 0, 5);
            } else {
                dashSprite.drawCell(graphics, barY, 320 - 11 - dashSprite.getCellWidth(0), 0, 0, 0, 6);
            }
        } else {
            // Portrait: top strip
            dashSprite.drawCell(graphics, 11, barY, 0, 0, 0, 0);
        }

        // team flags
        GameRenderer.drawFrame(graphics, 26, panelY, 1, 
                                    GameRenderer.iconSlots[0],
                                    0, 3, 
                                    5, 20);
        
        // The away flag uses iconSlots[1] at x = 141, while the home flag uses iconSlots[0] at x =
        // 26.
        GameRenderer.drawFrame(graphics, 141, panelY, 1, 
                                    GameRenderer.iconSlots[1],
                                    0, 3, 
                                    5, 20);
        
        // Home team score
        short t = ActorStateMachine.playerFlags[0][6];
        // Two-digit scores put the tens digit in cell 0, so a score of 12 becomes '1' and '2'.
        if (t >= 10) {
            nameText.setCharAt(0, (char) ((t / 10) + '0'));
            nameText.setCharAt(1, (char) ((t - 10) + '0'));
        } else {
            // One-digit scores are right-aligned with a leading space, so 7 becomes " 7" and keeps
            // the same two-cell width.
            nameText.setCharAt(0, ' ');
            nameText.setCharAt(1, (char) (t + '0'));
        }
       
        // The same nameText buffer is reused for both scores, so each score must be drawn right
        // after it is filled.
        GameRenderer.drawFrame(graphics, 51, panelY, 1, 
                               nameText,
                               0, 2,
                               5, 
                               20); 
        
        // Away team score
        t = ActorStateMachine.playerFlags[1][6];
        if (t >= 10) {
            nameText.setCharAt(0, (char) ((t / 10) + '0'));
            nameText.setCharAt(1, (char) ((t - 10) + '0'));
        } else {
            nameText.setCharAt(0, ' ');
            nameText.setCharAt(1, (char) (t + '0'));
        }
       
        GameRenderer.drawFrame(graphics, 166, panelY, 1, 
                               nameText,
                               0, 2,
                               5, 
                               20); 
    }

    /**
     * Draws the match clock (e.g. "45:30") on the score strip.
     * @param graphics the screen's graphics context
     */
    private static void paintPlayerStats(Graphics graphics) {
        // The clock is hidden under the same state 1 / 0x1003 rule as the score strip, and also in
        // game mode 3 or period 4.
        if ((GameLogic.gameState != 1) 
                || ((GameLogic.substate & 0x1003) == 0)) {
            if (((GameLogic.gameMode == 3)
                    || (GameLogic.periodIndex == 4)) == false) {
                // timer
                int m = GameLogic.angleTable[GameLogic.periodIndex] + GameLogic.minutes;
                // Minutes of 100 or more fill cells 0 and 1, so 105 gives '1', '0', '5'; below 100
                // only cell 1 is written, and cell 0 keeps whatever it held before.
                if (m >= 100) {
                    hudText.setCharAt(0, (char) ((m / 100) + '0'));
                    hudText.setCharAt(1, (char) (((m - 100) / 10) + '0'));
                } else {
                    hudText.setCharAt(1, (char) ((m / 10) + '0'));
                }

                hudText.setCharAt(2, (char) ((m % 10) + '0'));
               
                // Cell 3 is never written here, so the separator must already be in the buffer;
                // seconds of 37 fill cells 4 and 5 with '3' and '7'.
                hudText.setCharAt(4, (char) ((GameLogic.seconds / 10) + '0'));
              
                hudText.setCharAt(5, (char) ((GameLogic.seconds % 10) + '0'));
               
                GameRenderer.drawFrame(graphics, 83, panelY, 
                                            1, hudText,
                                            0, 6,
                                            5, 
                                            20); 
            }
        }
    }

    /**
     * Draws the selected player's banner: name, number, card/status icons
     * and the remaining-energy gauge.
     * @param graphics the screen's graphics context
     */
    private static void paintProgressBar(Graphics graphics) {
        if (cameraMode2 == 5) {
            // Only the banner background depends on this test; the text and gauge below have their
            // own conditions.
            if (GameLogic.gameState != 8
                    && GameLogic.gameState != 1073741824
                    && ((GameLogic.gameState != 1) 
                            || ((GameLogic.substate & 0x1003) == 0))) {
                graphics.setClip(0, 0, 240, 320); 
                if (orientation == 1 || orientation == 2) {
                    if (orientation == 1) {
                        playerNameImage.drawCell(graphics, (240 - playerBarY) - playerNameImage.getCellHeight(0), 11, 
                                                 0, 0, 0, 5);
                    } else {
                        playerNameImage.drawCell(graphics, playerBarY, 320 - 11 - playerNameImage.getCellWidth(0), 0, 0, 0, 6);
                    }   
                } else {
                    playerNameImage.drawCell(graphics, 11, playerBarY, 0, 0, 0, 0); 
                }
            } 

            // The shown player is normally the active actor, with targetPlayer as a fallback; in
            // game mode 3 or state 1024 it is the substitute player and the substitute's team.
            int team = GameLogic.getActiveTeam();
            int[] o;
            if ((GameLogic.gameMode != 3)
                    && (GameLogic.gameState != 1024)) {
                if (ActorStateMachine.activeActor != null) {
                    o = ActorStateMachine.activeActor;
                } else {
                    o = GameLogic.targetPlayer;
                }
            } else {
                o = GameLogic.subPlayer;
                team = GameLogic.subTeam;
            } 
            // selectedPlayer takes over in three cases: state bit 0x20, state bit 0x40 with
            // substate bit 0x40000, or state bit 0x2000 outside the attacking half when
            // selectedPlayer is set.
            if (((GameLogic.gameState & 0x20) != 0) 
                    || ((GameLogic.gameState & 0x40) != 0
                            && ((GameLogic.substate & 0x40000) != 0))
                    || (((GameLogic.gameState & 0x2000) != 0)
                            && (GameLogic.isAttackingHalf() != true)
                            && (GameLogic.selectedPlayer != null))) {
                o = GameLogic.selectedPlayer;
            }
            
            boolean noPlayer = false;  
            // With no player, the banner falls back to slot 0 of the active team only when the
            // state matches and the team flag bit 2 is set; otherwise noPlayer hides the text and
            // the gauge is drawn full.
            if (o == null) {
                if (((GameLogic.gameState & 0x2400c300) == 0)
                        && ((GameLogic.gameState != 1)
                                || ((GameLogic.substate & 0x30) == 0))
                        || ((ActorStateMachine.playerFlags[GameLogic.currentTeam][0] & 2) != 2)) { 
                    noPlayer = true; 
                } else {
                    o = ActorStateMachine.actorSlots[GameLogic.getActiveTeam()][0];
                }
            } 
            
            if ((GameLogic.gameState != 8)
                    && (GameLogic.gameState != 1073741824)
                    && ((o != null)
                            || ((ActorStateMachine.playerFlags[GameLogic.currentTeam][0] & 2) == 2)
                                    && (GameLogic.substate == 262144)
                            || (GameLogic.gameMode == 3)
                            || (GameLogic.gameState == 1024))
                    && ((GameLogic.gameState != 1)
                            || ((GameLogic.substate & 0x1003) == 0))
                    && noPlayer == false) {
                int startPosX = 0;  
                int hflag = 0;
                // The active team's names come from text bank activeBank and the other team's from
                // altLangIndex.
                if (team == GameLogic.getActiveTeam()) {
                    hflag = GameRenderer.activeBank;
                } else {
                    hflag = GameRenderer.altLangIndex;
                } 
            
                // Each player has three text records starting at o[54] * 3; the first is the name,
                // and the third (+2) carries the flags tested for icon 6 below.
                TextBuffer playerName = GameRenderer.readCellValue(
                                            GameRenderer.textTable
                                                [hflag]
                                                [o[54] * 3 + 0], 
                                        0, -1);
                GameRenderer.drawFrame(graphics, 54, bgY, 1, 
                                            playerName,
                                            0, 
                                            playerName.length,
                                            5, 20);
                
                // shirt number in front of the name
                int pid = GameRenderer.loadString(playerName, 
                                                        46 + GameRenderer.paletteData[ActorStateMachine.playerFlags[0][4]][o[13]],
                                                        0);
                GameRenderer.drawFrame(graphics, 26, bgY, 1, 
                                            playerName,
                                            0, pid,
                                            5, 1);
                
                graphics.setClip(0, 0, 240, 320); 
            
                // status icons are placed right to left from the banner's end
                barStartY = 3;
                // Icons are drawn right to left from the banner's right end at 11 + start -
                // barStartY, and each drawn icon moves the offset left by its width plus a 2-pixel
                // gap.
                int start = playerNameImage.getCellWidth(0);

                if (o[43] == 1) {
                    cardSprite.drawCell(graphics, 11 + start - barStartY,
                                bgY + 3, 1, 0, 24, 
                                0);
                    barStartY += cardSprite.getCellWidth(1) + 2;
                }

                if ((o[10] & 0x1000000) != 0) { 
                    cardSprite.drawCell(graphics, 11 + start - barStartY, 
                            bgY + 3, 3, 0, 24, 0);
                    barStartY += cardSprite.getCellWidth(3) + 2;
                }
    
                // Icon 6 depends on bit 8 of the first char of the player's third text record, and
                // it is never shown in substates 4 and 8.
                if ((GameLogic.substate != 4)
                        && (GameLogic.substate != 8)
                        && ((GameRenderer.textTable
                                [0]
                                [o[54] * 3 + 2]
                                        [0] & 8) != 0)) { 
                    cardSprite.drawCell(graphics, 11 + start - barStartY, bgY + 3, 6, 0, 24, 0);
                } 
            }

            int f = 0;
            if (noPlayer == true) {
                f = 0;
            } else {
                // Gauge fill is barWidths[o[45]] scaled from 5000 down to a 90-pixel track, plus
                // 1. For example, 2500 gives f = 46, so the dark rectangle covers the last 44
                // pixels, from x = 58 to x = 102. With noPlayer, f = 0 and the whole track is
                // dark.
                f = ((GameRenderer.barWidths[o[45]] * 90) 
                        / 5000) + 1;
            }

            graphics.setColor(0x3F00);
            if (orientation == 1
                    || orientation == 2) {
                if (orientation == 1) {
                    // Orientation 1 runs the gauge down from y = 12 + f, 3 pixels in from x = 240
                    // - gaugeY; orientation 2 mirrors it from the bottom edge.
                    graphics.fillRect((240 - gaugeY) - 3, 
                                      12 + f, 3,  90 - f);
                } else {
                    graphics.fillRect(gaugeY,
                            ((320 - (12 + f)) - ((90 - f))),
                        3, 90 - f);
                } 
            } else {
                graphics.fillRect(12 + f, gaugeY, 90 - f, 3);
            }
        }
    }

    /**
     * Draws both team names with their scores in the middle of the screen.
     * @param graphics the screen's graphics context
     */
    private static void paintMessages(Graphics graphics) {
        // Shown only in state 1 while substate bit 0x1000 is set.
        if (GameLogic.gameState == 1) {
            if ((GameLogic.substate & 0x1000) == 0) {
                return;
            }

            int i = 0;

            // Show score
            
            GameRenderer.commentary.setLength(0);
            // Line one is the home name from rightTexts[0]; the score is added only after period
            // 0.
            GameRenderer.commentary.append(GameRenderer.rightTexts[i]);
            
            if (GameLogic.periodIndex != 0) {
                GameRenderer.commentary.append(" " + String.valueOf(ActorStateMachine.playerFlags[0][6]));
            } 
            
            // All lines are centred horizontally at sixteenths of the height: for a 320-pixel
            // height, y = 40, 60 and 80.
            GameRenderer.drawFrame(graphics, (screenWidth >> 1), 
                                        ((screenHeight >> 4) << 1), 
                                        2,
                                        GameRenderer.commentary, 
                                        0,
                                        GameRenderer.commentary.length, 
                                        0, 17);

            // During period 0 a middle line, entry 7 of string group 342, is placed between the
            // two team names.
            if (GameLogic.periodIndex == 0) {
                GameRenderer.loadString(
                        GameRenderer.currentCell, 
                        342, 7);
                GameRenderer.drawFrame(graphics, (screenWidth >> 1), 
                                            ((screenHeight >> 4) * 3), 
                                            2,
                                            GameRenderer.currentCell, 
                                            0,
                                            GameRenderer.currentCell.length, 0, 
                                            17); 
            }
            
            GameRenderer.commentary.setLength(0);
            // The away team uses rightTexts[1] and the away score from playerFlags[1][6].
            GameRenderer.commentary.append(GameRenderer.rightTexts[i + 1]);
            if (GameLogic.periodIndex != 0) {
                GameRenderer.commentary.append(" " + String.valueOf(ActorStateMachine.playerFlags[1][6]));
            } 
            GameRenderer.drawFrame(graphics, (screenWidth >> 1),
                                        ((screenHeight >> 4) << 2), 
                                        2,
                                        GameRenderer.commentary, 
                                        0,
                                        GameRenderer.commentary.length, 0, 
                                        17);
        }
    }

    /**
     * Draws the centred status message that fits the current match state.
     * @param graphics the screen's graphics context
     */
    private static void paintStatusIcon(Graphics graphics) {
        // -1 means no message; any other value is an entry in string group 342.
        int iconCellIndex = -1;
        if (GameLogic.gameState == 4) {
            switch (GameLogic.nextState) {
                case 64:
                    iconCellIndex = 1;
                    break;
                case 16777216:
                    iconCellIndex = 0;
                    break;
                case 67108864:
                    iconCellIndex = 2;
                    break;
                
                case 268435456:
                    if (GameLogic.setPieceType == 4) {
                        iconCellIndex = 19;
                    } else {
                        iconCellIndex = 3;
                    }

                    break;
                default:
                    break;
            }
        } else if (GameLogic.gameState == 1) {
            if (GameLogic.substate == 8) {
                switch (GameLogic.periodIndex) {
                    case 0:
                        // Kickoff messages (substate 8) appear only during the first minute, with
                        // 4, 5 or 6 chosen by period; periods 2 and 3 share 6.
                        if (GameLogic.minutes < 1) {
                            iconCellIndex = 4;
                        }
                        
                        break;
                    case 1:
                        if (GameLogic.minutes < 1) {
                            iconCellIndex = 5;
                        }
                        
                        break;
                    case 2: 
                    case 3:
                        if (GameLogic.minutes < 1) {
                            iconCellIndex = 6;
                        }
                    
                        break; 
                    default:
                        break;
                }
            } else if (GameLogic.substate == 512) {
                iconCellIndex = 16;
            } else if (GameLogic.substate == 1024) {
                iconCellIndex = 15;
            }
        } else if (GameLogic.gameState == 65536) { 
            if (GameLogic.setPieceType == 3) {
                // For set piece 3, the message depends on whether the taker's field 43 is 2.
                if (GameLogic.freeKickTaker[43] == 2) {
                    iconCellIndex = 13;
                } else {
                    iconCellIndex = 12;
                }
            }
        } else if (GameLogic.gameState == 8) {
            switch (GameLogic.periodIndex) {
                case 0:
                    iconCellIndex = 8;
                    break;
                case 1:
                case 3:
                    iconCellIndex = 20;
                    break;
                case 2: 
                    iconCellIndex = 18;
                    break;
                default:
                    break;
            }
        } else if (GameLogic.gameState == 1073741824) {
            // The result message is chosen from the active team's point of view: 9 for a win, 10
            // for a draw, 11 for a loss.
            short myTotalScore = ActorStateMachine.playerFlags[GameLogic.getActiveTeam()][6];
            short enemyTotalScore = ActorStateMachine.playerFlags[GameLogic.getActiveTeam() ^ 1][6];

            if (myTotalScore > enemyTotalScore) {
                iconCellIndex = 9;
            } else if (myTotalScore == enemyTotalScore) {
                iconCellIndex = 10;
            } else {
                iconCellIndex = 11;
            }
        } else if ((GameLogic.substate == 8192) 
                && (GameLogic.periodIndex != 4)) {
             
            iconCellIndex = 17;
        } 

        if (iconCellIndex >= 0) {
            int e = 0;
            
            graphics.setClip(0, 0, 240, 320); 
            e = GameRenderer.loadString(GameRenderer.currentCell,
                                                  342, 
                                                  iconCellIndex);                   

            // The returned length e limits the draw to the loaded text, centred on the screen
            // middle.
            GameRenderer.drawFrame(graphics, (screenWidth >> 1), (screenHeight >> 1), 2, GameRenderer.currentCell, 0, e, 0, 1);
        }
    }
    
    /**
     * Allocates the particle pool (300 particles), all slots free.
     */
    private static void allocParticles() {
        // Four ints per particle, so 300 particles take 1200 ints.
        cloudX = new int[1200];
        cloudBytes = new byte[300];
        cloudVisible = new boolean[300];

        for (int i = 0; i < 300; i++) {
            cloudBytes[i] = -1; // inactive
        }
    }

    /**
     * Frees the particle pool.
     */
    private static void freeParticles() {
        // After this, the particle methods would throw NullPointerException until allocParticles
        // runs again.
        cloudX = null;
        cloudBytes = null;
        cloudVisible = null;
    }

    /**
     * Spawns new particles at a given location with random velocity.
     * @param x world X coordinate of particle spawn
     * @param y world Y coordinate of particle spawn
     * @param count number of particles to create
     */
    private static void spawnParticles(int x, int y, int count) {
        for (int j = 0; j < count; j++) {
            // Each new particle takes the first free slot among indices 0 to 298; when none is
            // free, that particle is simply not created.
            for (int i = -1; ++i < 299;) {
                if (cloudBytes[i] != -1) {
                    continue;
                }
                // Positions are stored as 8.8 fixed point, so x = 100 becomes 25600. Velocities of
                // up to 1023 in magnitude move at most about 4 pixels per frame.
                cloudX[i * 4 + 0] = (x << 8);
                cloudX[i * 4 + 1] = (y << 8);
                cloudX[i * 4 + 2] = (MathUtil.random() % 1024);
                cloudX[i * 4 + 3] = (MathUtil.random() % 1024);

                if ((MathUtil.random() % 3) < 0) {
                    cloudVisible[i] = true;
                } else {
                    cloudVisible[i] = false;
                }
                // The starting age comes from MathUtil.randomBelow; updateParticles frees the slot
                // only when the age reaches exactly 20.
                cloudBytes[i] = (byte) MathUtil.abs(MathUtil.random() % 10);
                break;
            }
        }
    }
    
    /**
     * Updates all active particle positions.
     * Removes completed particles.
     */
    private static void updateParticles() {
        // On screen 7 nothing moves or ages, so particles stay frozen until that screen is left.
        if (Device.screen != 7) {
            for (int i = 0; i < 300; i++) {
                if (cloudBytes[i] != -1) {
                    // Adds the velocity to the 8.8 position.
                    cloudX[i * 4 + 0] += cloudX[i * 4 + 2];
                    cloudX[i * 4 + 1] += cloudX[i * 4 + 3];
                    cloudBytes[i]++;

                    if (cloudBytes[i] == 20) {
                        // Setting the age to -1 frees the slot for spawnParticles.
                        cloudBytes[i] = -1;
                    }
                }
            }
        }
    }
    
    
    /**
     * Renders all active particles, darkening them as they age.
     */
    private static void paintParticles(Graphics graphics) {
        if (Device.screen != 7) {
            for (int i = 0; i < 300; i++) {
                if (cloudBytes[i] != -1) {
                    int sz;
                    
                    if (cloudVisible[i]) {
                        sz = 2;
                    } else {
                        sz = 1;
                    } 

                    // The colour steps down from white once every four frames of age: ages 0 to 3
                    // are 0xFFFFFF, and age 19 gives 4 steps, 0xFFFFFF - 0x440088 = 0xBBFF77.
                    graphics.setColor(0xFFFFFF - 0x110022 * (cloudBytes[i] >> 2));
                    
                    // Shifting right by 8 turns the 8.8 value into whole pixels, which are drawn
                    // as screen coordinates with no camera offset.
                    graphics.fillRect(cloudX[i * 4 + 0] >> 8, 
                                        cloudX[i * 4 + 1] >> 8, sz, sz);
                }
            }
        }
    }

    /**
     * Loads the formation sprites in both teams' colours and lays out both teams' formations.
     */
    private static void loadFormation() {
        barLength = 163;
        if (orientation == 1 || orientation == 2) {
            barLength = barLength * 86 / 100;
        }

        formationSprites = new Sprite[2];

        // Only the first three entries are set: team i uses colorValues[2i] twice, then
        // colorValues[2i + 1].
        int[] c = new int[10];

        for (int i = 0; i < 2; i++) {
            c[0] = GameRenderer.colorValues[i << 1]; 
            c[1] = GameRenderer.colorValues[i << 1]; 
            c[2] = GameRenderer.colorValues[(i << 1) + 1]; 
            byte[] ct = (buildPaletteBytes(c));
            formationSprites[i] = Sprite.loadSheet(
                                        "/formation.spr",
                                        ct, 0, 10, 1, false);
        }

        // Eleven slots per team, and six line counters per team that layoutSlots adds to.
        cornerTable = new int[2][11][3]; 

        slotCounts = new int[2][6]; 

        // layoutSlots reads formationSprites and adds into the new slotCounts, so it must run
        // after both are created above and only once per allocation.
        layoutSlots(0);
        layoutSlots(1);
    }

    /*
     * Layout players
     */
    private static void layoutSlots(int teamIndex) {
        // Fill layer
        int startX, startY;
        int i = 0;
        int layers = 0;
        boolean fullLine = false; 
        int layer = 0;
        // Actors are read in slot order, and their line value in field 40 is compared with the
        // running line index. The index moves up by one when the value changes, so lines are
        // expected in ascending, consecutive order.
        for (int j = 0; j < 11; j++) {
            if (ActorStateMachine.actorSlots[teamIndex][j][40] != layers) {layers++;}
            cornerTable[teamIndex][i++][2] = ActorStateMachine.actorSlots[teamIndex][j][54];
            slotCounts[teamIndex][layers]++;
            // A line with five players narrows the horizontal step below.
            if (slotCounts[teamIndex][layers] == 5) {fullLine = true;} 
        }

        layers++;

        // line spacing
        if (layers == 5) { 
            // Five-line lineups are spaced by exactly the cell height and others by 105% of it;
            // rotated layouts then take 90% of that.
            propIdx = formationSprites[0].getCellHeight(0); 
        } else {
            propIdx = (formationSprites[0].getCellHeight(0) * 105) / 100;
        }
        
        if (orientation == 1 || orientation == 2) {
            propIdx = (propIdx * 90) / 100; 
        } 

        if (fullLine) {
            // Slot step is the cell width when any line has five players, otherwise 120% of it.
            frameTimer = formationSprites[0].getCellWidth(0); 
        } else {
            frameTimer = (formationSprites[0].getCellWidth(0) * 120) / 100; 
        }

        i = 0;
        if ((orientation == 1 || orientation == 2)) { 
            startY = 29;
        } else {
            // Portrait centres the block vertically: with height 320, barLength 163 and propIdx
            // 20, startY = 160 - 81 - 10 = 69.
            startY = (screenHeight >> 1) - (barLength >> 1) - (propIdx >> 1);
        }
        
        for (layer = 0; layer < layers; layer++) {
            if (((layers == 5) && (layer == 3)
                    && (slotCounts[teamIndex][layer] 
                            > slotCounts[teamIndex][4])) 
                    || (layer == 4)
                    && (slotCounts[teamIndex][layer] 
                            > slotCounts[teamIndex][3])
                    || ((layers == 5) && (layer == 2)
                            && (slotCounts[teamIndex][3] == 3))) {
               
                // Centres a wide line: with width 240, four players and frameTimer 20, startX =
                // 120 - 2 * 40 - 0 + 10 = 50.
                startX = (screenWidth >> 1) - 
                (slotCounts[teamIndex][layer] >> 1) * (frameTimer << 1)
                    - (((slotCounts[teamIndex][layer] & 1) * frameTimer) >> 1) 
                        + ((((1) - 
                            (slotCounts[teamIndex][layer] & 1)) * frameTimer) >> 1);

            } else {

                // Centres a narrow line: with width 240, three players and frameTimer 20, startX =
                // 120 - 1 * 25 - 10 + 0 = 85.
                startX = (screenWidth >> 1) - 
                        (slotCounts[teamIndex][layer] >> 1) 
                            * (frameTimer + ((frameTimer >> ((2))))) 
                                - (((slotCounts[teamIndex][layer] & 1) * frameTimer) >> 1) 
                                    + ((((1) - 
                                        (slotCounts[teamIndex][layer] & 1)) * frameTimer) >> 3);
            }
            
            for (int v4 = 0; v4 < slotCounts[teamIndex][layer]; v4++) {
                if ((layers == 5) && (slotCounts[teamIndex][layer] == 3)
                        && ((layer == 3 && v4 == 1) || (layer == 4))) {
                    if (layer == 4) {
                        startY += (propIdx >> (2)); 
                    } else {
                        startY -= (propIdx >> (1)); 
                    }
                }

                // Column 2 was filled with the player id in the first pass, so only the x and y
                // columns are set here.
                cornerTable[teamIndex][i][0] = startX;
                cornerTable[teamIndex][i][1] = startY;
                i++;

                if ((layers == 5) && (layer == 3)
                        && (slotCounts[teamIndex][layer] == 3) 
                        && (v4 == 1)) {
                    startY += (propIdx >> (1)); 
                }
               
                if (((layers == 5) && (layer == 3)
                        && (slotCounts[teamIndex][layer] 
                        > slotCounts[teamIndex][4])) 
                        || (layer == 4)
                        && (slotCounts[teamIndex][layer] 
                                > slotCounts[teamIndex][3])
                        || ((layers == 5)
                                && (layer == 2)
                                && (slotCounts[teamIndex][3] == 3))) {
                    startX += frameTimer << 1;
                } else {
                    startX += frameTimer + (frameTimer >> ((2)));
                }
            }
            if (layer != 3) {
                if ((orientation == 1 || orientation == 2)) { 
                    startY += propIdx + 5;
                } else {
                    startY += propIdx + (propIdx >> ((3))); 
                }
            } else {
                startY += propIdx >> (1); 
            }
        }
    }
    
    /**
     * paintFormationPanel must not run after this until loadFormation runs again.
     */
    private static void freeFormation() {
        formationSprites = null;
        cornerTable = null;
        slotCounts = null;
    }
    
   
    /**
     * Draws the team lineup panel, highlighting the players of the current line.
     */
    private static void paintFormationPanel(Graphics graphics) {
        // Shown only in state 1, substate 2, first period, for halfNumber 0 or 1, which is used as
        // the team index; eventStage 7 and -1 hide it.
        if (((GameLogic.gameState == 1) && (GameLogic.substate == 2)
                && (GameLogic.halfNumber < 2) && (GameLogic.eventStage != 7)
                && GameLogic.eventStage != -1) && (GameLogic.periodIndex == 0)) {
            int ym;
            int ym2;
            
            // In portrait, ym2 is the horizontal inset and ym the vertical one; the rotated
            // branches swap their roles.
            if ((orientation == 1 || orientation == 2)) {
                ym2 = 62;
                ym = 25;
            } else {
                ym2 = 22;
                ym = 53;
            }

            if ((orientation == 1 || orientation == 2)) {
                if (orientation == 1) {
                    graphics.setClip((240 - ym) - barLength, ym2,
                                    barLength, 196); 
                } else {
                    graphics.setClip(ym, 320 - ym2 - 196,
                        barLength, 196); 
                }
            } else {
                graphics.setClip(ym2, ym, 196, barLength); 
            }

            // tile the panel background
            for (int x = 0; x <= 196 + dashImage.getWidth(); x += dashImage.getWidth()) {
                for (int y = 0; y <= barLength; y += dashImage.getHeight()) {
                    if ((orientation == 1 || orientation == 2)) {
                        if (orientation == 1) {
                            graphics.drawImage(dashImage, (240 - (ym + y)) - 24, ym2 + x, 20);
                        } else {
                            graphics.drawImage(dashImage, ym + y, 320 - (ym2 + x), 20);
                        }
                    } else {
                        graphics.drawImage(dashImage, ym2 + x, ym + y, 20);
                    }
                } 
            }

            graphics.setClip(0, 0, 240, 320); 

            // Moves up to the 24-pixel header band that sits above the tiled area.
            ym -= 24;

            graphics.setColor(0x3F00);
            if ((orientation == 1 || orientation == 2)) {
                if (orientation == 1) {
                    graphics.fillRect((240 - ym) - 24, ym2, 24, 195);
                } else {
                    graphics.fillRect(ym, 320 - ym2 - 196, 24, 195);
                }
            } else {
                graphics.fillRect(ym2, ym, 195, 24);
            }
           
            // The outline covers both the header and the panel, barLength + 24 pixels tall.
            graphics.setColor(0x130E18);
            if ((orientation == 1 || orientation == 2)) {
                if (orientation == 1) {
                    graphics.drawRect((240 - ym) - (barLength + 24), 
                                        ym2, barLength + 24 - 1, 195);
                } else {
                    graphics.drawRect(ym, 320 - ym2 - 196, 
                                        barLength + 24 - 1, 195);
                }
            } else {
                graphics.drawRect(ym2, ym, 195, barLength + 24 - 1);
            }

            GameRenderer.drawFrame(graphics, ((screenWidth) >> 1), ym + 3, 1, 
                                        GameRenderer.rightTexts[GameLogic.halfNumber],
                                        0, 
                                        GameRenderer.rightTexts[GameLogic.halfNumber].length,
                                        5, 3); 

            int x = 0;
            int X = 0;
            for (int i = 0; i < 11; i++) {
                // Slot positions come from layoutSlots; only the y position is nudged, 4 up when
                // rotated or 1 down in portrait.
                x = cornerTable[GameLogic.halfNumber][i][0];
                X = cornerTable[GameLogic.halfNumber][i][1];

                if ((orientation == 1 || orientation == 2)) {
                    X -= 4;
                } else {
                    X++;
                }
                graphics.setClip(0, 0, 240, 320); 

                // A player shows highlighted cell 1 when their line (field 40) equals eventStage.
                // When eventStage is 3, all lines above 3 are highlighted too.
                if ((ActorStateMachine.actorSlots[GameLogic.halfNumber][i][40] != GameLogic.eventStage)
                        && ((GameLogic.eventStage != 3) 
                                || (ActorStateMachine.actorSlots[GameLogic.halfNumber][i][40] < GameLogic.eventStage))) { 
                    formationSprites[GameLogic.halfNumber].drawCell(
                                                            graphics,
                                                            x, X,
                                                            0, 0, 
                                                            0x14, 0);
                } else {
                    formationSprites[GameLogic.halfNumber].drawCell(
                                    graphics,
                                    x, X,
                                    1, 0, 
                                    0x14, 0);
                }
                
                // A new label buffer is built for every player on every frame; getLabel is told
                // whether this team is the active one.
                TextBuffer playerName = 
                        new TextBuffer("" + GameRenderer.getLabel(
                                ActorStateMachine.actorSlots[GameLogic.halfNumber][i][54],                        
                                GameLogic.halfNumber == GameLogic.getActiveTeam()));
                
                // The label is centred on the sprite horizontally and placed a quarter of its
                // height down, minus 2.
                GameRenderer.drawFrame(graphics,
                                            x + (formationSprites[0].getCellWidth(0) >> 1),
                                            X + (((formationSprites[0].getCellHeight(0) >> ((2))))) - 2, 
                                            1, 
                                            playerName,
                                            0,
                                            playerName.length, 
                                            5, 3); 
            }
        }
    }

    private static void loadReplayResources() {
        headerSprite = Sprite.load("/replay_icons.spr");
        iconSprite = Sprite.load("/replay_buttons.spr");
        forward = true;
        // The log is made only once, 2880 shorts for 720 four-word frames, and it survives later
        // loads unless released with deleteLog.
        if (eventLog == null) {
            eventLog = new short[2880];
        }
    }

    /**
     * Clears the replay recording buffer.
     */
    public static void resetReplayBuffer() {
        // Does nothing before the log exists; recordCursor is left unchanged, so recording resumes
        // where it stopped.
        if (eventLog != null) {
            gearIdx = 0;
            for (int i = 0; i < 2880; i++) {
                eventLog[i] = 0;
            }
        }
    }

    /**
     * Frees the replay sprites and optionally the replay log buffer.
     * @param deleteLog if true, also release the replay log buffer
     */
    private static void releaseReplayResources(boolean deleteLog) {
        headerSprite = null;
        iconSprite = null;
        // Keeping the log lets a later loadReplayResources reuse the recorded frames.
        if (deleteLog == true) {
            eventLog = null;
        }
    }

    private static void updateReplay(boolean useLog, int cursor) {
        // The recording flag is updated before the step, so a frame that starts recording is
        // logged in the same tick.
        updateRecordingFlag();
        stepReplayFrame(useLog, cursor);
        updateCursor(useLog);
    }

    /**
     * Renders one frame of the replay screen.
     * @param playback true while the replay is being played back
     * @param cursor  replay mode passed on to the drawing helpers
     */
    private static void paintReplay(Graphics graphics, boolean playback, int cursor) {

        drawSelectionLine(graphics, playback);
        drawPlayers(graphics, playback, cursor);

        // On screen 7 the scoreboard is skipped, and the selection line and players are still
        // drawn.
        if (Device.screen != 7) {
            drawScoreboard(graphics, playback, cursor);
        }
    }

    /**
     * Detects start/end of a replay recording session and toggles the recording flag.
     */
    private static void updateRecordingFlag() {
        // Recording starts in state 2, or in state 1 with substate 1048576. It stops in state 1
        // with substate 512 or 1024 while stateTimer is below 50, and otherwise keeps its value.
        if ((GameLogic.gameState == 2) 
                || ((GameLogic.gameState == 1) 
                        && (GameLogic.substate == 1048576))) {
            recording = true;
        } else {
            if (GameLogic.gameState == 1 
                    && (GameLogic.substate == 512
                            || GameLogic.substate == 1024)
                    && (GameLogic.stateTimer < 50)) {
                recording = false;
            } 
        }
    }
     
    /**
     * In playback, restores the camera and clock of the next logged frame;
     * otherwise appends the current frame to the log while recording.
     */
    private static void stepReplayFrame(boolean useLog, int cursor) {
        if (useLog == true) {
            // Modes 0 and 2 read the record at recordCursor, which, once the ring has wrapped, is
            // the oldest frame kept.
            if ((cursor == 0) || (cursor == 2)) {
                gearIdx = recordCursor;
                activeRecords = eventLog;
            } else {
                gearIdx = -1;
                activeRecords = null;
            } 

            if (activeRecords != null) {
                // The time word splits back into seconds (low byte) and minutes (high byte); a
                // logged 45:30 is 0x2D1E, which reads back as 30 and 45.
                counter = activeRecords[gearIdx + 0];
                cameraX = activeRecords[gearIdx + 1]; 
                cameraY = activeRecords[gearIdx + 2];
                lastTimeIdx = (activeRecords[gearIdx + 3] & 0xFF);                
                dragStart = (activeRecords[gearIdx + 3] >> 8);
            } else {
                // Without the log, the camera is centred on a fixed world point and both time
                // fields are set to -1.
                setTargetFromWorld(16007, 8471, 0);
                cameraX = cameraTarget[0] - (screenWidth >> 1);
                cameraY = cameraTarget[1] - (screenHeight >> 1);
                lastTimeIdx = -1; 
                dragStart = -1;
            } 
            
            // Only the log-reading modes wrap the index at 2880.
            if ((cursor == 0) || (cursor == 2)) {
                gearIdx = (gearIdx + 4) % 2880;
            } else {
                gearIdx += 4;
            }
        } else if (recording && (Device.screen != 7)) {
            eventLog[recordCursor + 0] = (short) 0x8000; 
            eventLog[recordCursor + 1] = (short        ) cameraX;
            eventLog[recordCursor + 2] = (short        ) cameraY;
            // Packs minutes into the high byte and seconds into the low byte, the layout that
            // playback splits apart.
            eventLog[recordCursor + 3] = (short        ) 
                    ((GameLogic.minutes << 8) | 
                            (GameLogic.seconds & 0xFF));
            // Wraps after 720 frames, overwriting the oldest record.
            recordCursor = (recordCursor + 4) % 2880;
        }       
    }
}
