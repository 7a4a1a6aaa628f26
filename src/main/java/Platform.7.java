/*
 * Draws a match view and drives the commentator's face and speech. buildDrawList projects the
 * players, their ground points, the ball, the goal posts, the official and the corner flags into
 * screen space through project, which leaves its result in projected. It then buckets the visible
 * entries by screen row into depthSlots. drawObjects walks those slots three times: first shadows
 * for airborne players, then shadows for grounded ones, then sprites back to front, optionally
 * appending each draw to a ring replay buffer. allocSorting must run before both, and
 * buildDrawList must run before drawObjects in the same frame. react, updateSpeech and queueEvent
 * pick face animations and speech clip ids and hand them to Commentary.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Platform {
    /**
     * Lower bound of the drawable area and of the visibility test in the unrotated orientations;
     * rotated orientations clip to 240 by 320 instead.
     */
    private static int viewHeight;
    public static boolean active;
    /**
     * Subtracted from every projected position in buildDrawList, and again from the ball's
     * re-projected position in drawObjects, to turn world-screen coordinates into view
     * coordinates.
     */
    public static int cameraX;
    public static int cameraY;
    private static int ballFrame;
    private static Image ballImage;
    private static int timer;
    private static int ballSpin;
    private static int[] workBuffer;
    private static int[] tempBuffer;
    private static int[] cacheBuffer;
    public static int orientation;
    public static int screenWidth;
    public static int sortHeight;
    private static int flagMarginX;
    private static int flagMarginY;
    private static int[][] flagPositions;
    private static Graphics bufferGraphics;
    /**
     * Two ground coordinates per post, passed as the first two arguments of project with zero
     * height. Posts 0 and 2 share the first coordinate and get their depth nudged by the ball flag
     * in buildDrawList.
     */
    private static int[][] goalPosts = {{7447, 0}, {9495, 0}, {7447, 32015}, {9495, 32015}};
    private static int goalMarginX;
    private static int goalMarginY;
    private static Sprite netSprite;
    private static int goalFrame;
    private static int[][] goalFrames;
    public static int goalAnim;
    public static boolean goalAnimating;
    /**
     * Scratch output of project: index 0 is screen x, index 1 is screen y. Every caller reads it
     * right after the call, before the next projection overwrites it.
     */
    public static int[] projected = new int[2];
    /**
     * Three x,y pairs, one for each highlight entry type 4, 5 and 6, stored by drawObjects instead
     * of drawing anything.
     */
    private static short[] markerPositions;
    /**
     * Ring buffer of four-short records. Word 0 holds the entry type shifted left by 9, ORed with
     * a 9-bit style for players; words 1 to 3 hold position and frame data.
     */
    private static short[] replayBuffer;
    /**
     * Always a multiple of 4 below 2880, so one record never straddles the wrap. 2880 shorts hold
     * 720 records.
     */
    private static int replayPos;
    private static boolean recording;
    private static int replayLength;
    private static int pendingEvent = -1;
    private static int pendingParam = -1;
    private static int eventTimer = 0;
    private static int eventCount = 0;
    public static int playerMarginX;
    public static int playerMarginY;
    public static byte[][] animTable;
    private static Sprite shadowSprite;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    public static int panelTop;
    public static int panelHeight;
    private static int speechState;
    private static Sprite faceSprite;
    private static int faceAnim;
    /**
     * Indexed as faceAnim * 2 + frame, with frame 0 or 1, so the twelve entries cover faceAnim 0
     * to 5.
     */
    private static final int[] faceFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private static int faceTick;
    /**
     * Ticks per face frame for each faceAnim. tickFace and drawFace both divide faceTick by it, so
     * an entry must never be zero.
     */
    private static int[] faceDelays;
    public static int speechClip;
    private static int speechBank;
    private static int speechIndex;
    /**
     * One screen position per draw slot, using the 58-slot layout described above buildDrawList.
     * Unused highlight and ground-point slots hold -999 before the camera offset.
     */
    private static int[][] screenPos;
    /**
     * Per visible entry: [0] entry type, [1] team, [2] player index, [3] index into screenPos.
     * drawCount entries are valid.
     */
    private static int[][] drawList;
    private static int drawCount;
    /**
     * One byte per two screen rows, holding a drawList index or -1 for an empty slot. Byte storage
     * is enough because at most 58 entries exist.
     */
    private static byte[] depthSlots;
    private static int slotCount;
    /**
     * Per-slot depth values from buildDrawList, where height above ground lowers the key; the slot
     * placement itself uses screen y.
     */
    private static int[] depthKeys;
    /**
     * Set in the first shadow pass for players whose ground-point shadow was drawn. The second
     * pass skips them, so no player gets two shadows.
     */
    private static boolean[][] drawnPlayers;

    /**
     * Chooses a face animation and, for most kinds, a speech clip for an event kind 0 to 9, then
     * queues the clip with Commentary. Kinds 0 and 1 pick clip ranges by the user team's margin
     * over the opponent, taken from teamStats column 6. Kinds 2 to 4 use fixed ranges, and kinds 8
     * and 9 use speechClip directly. Kinds 5 to 7 only change the face, except that kind 5 also
     * calls setPhase.
     */
    public static void react(int kind) {
        int clipBase = -1;
        int clipRange = 0;
        // Positive when the user team leads. For example 3 against 1 gives 2, which selects the
        // two largest-margin branches below.
        int scoreDiff = ActorStateMachine.playerFlags[Game.userTeam()][6] - ActorStateMachine.playerFlags[(Game.userTeam() + 1) % 2][6];
        Commentary.args[0][0] = Commentary.teamArgs[Game.userTeam()];
        // The low bit of the ball's carrier field selects the team and the remaining bits the
        // player index, the same packing used for ActorStateMachine.actorSlots below.
        int carrier = ActorStateMachine.objectState[14];
        int shirt = ActorStateMachine.actorSlots[carrier & 1][carrier >> 1][13];
        // Kind 5 leaves the second argument unchanged, so it keeps whatever name was set before.
        if (kind != 5) {
            Commentary.args[0][1] = Commentary.resolveName(Commentary.playerNames[Commentary.nameSet][shirt * 3 + 0], 0, -1);
        }
        switch (kind) {
            case 0:
                // The five margin branches cover every integer, so kind 0 and kind 1 always set a
                // nonzero clipRange before the modulo below.
                if (scoreDiff <= -2) {
                    faceAnim = 5;
                    clipBase = 3;
                    clipRange = 3;
                    break;
                }
                if (scoreDiff == -1) {
                    faceAnim = 4;
                    clipBase = 0;
                    clipRange = 3;
                    break;
                }
                if (scoreDiff == 0) {
                    faceAnim = 3;
                    clipBase = 6;
                    clipRange = 4;
                    break;
                }
                if (scoreDiff == 1) {
                    faceAnim = 2;
                    clipBase = 10;
                    clipRange = 3;
                    break;
                }
                if (scoreDiff >= 2) {
                    clipRange = 2;
                    faceAnim = 2;
                    clipBase = 13;
                }
                break;
            case 1:
                if (scoreDiff <= -2) {
                    faceAnim = 2;
                    clipBase = 19;
                    clipRange = 3;
                    break;
                }
                if (scoreDiff == -1) {
                    faceAnim = 2;
                    clipBase = 15;
                    clipRange = 4;
                    break;
                }
                if (scoreDiff == 0) {
                    faceAnim = 2;
                    clipBase = 22;
                    clipRange = 4;
                    break;
                }
                if (scoreDiff == 1) {
                    faceAnim = 1;
                    clipBase = 26;
                    clipRange = 5;
                    break;
                }
                if (scoreDiff >= 2) {
                    faceAnim = 1;
                    clipBase = 31;
                    clipRange = 2;
                }
                break;
            case 2:
                clipBase = 33;
                clipRange = 4;
                faceAnim = 4;
                break;
            case 3:
                clipBase = 37;
                clipRange = 2;
                faceAnim = 5;
                break;
            case 4:
                clipBase = 39;
                clipRange = 3;
                faceAnim = 4;
                break;
            case 5:
                faceAnim = 2;
                setPhase(0, 42);
                break;
            case 6:
                faceAnim = 0;
                break;
            case 7:
                faceAnim = 1;
                break;
            case 8:
                faceAnim = 0;
                clipBase = speechClip;
                break;
            case 9:
                faceAnim = 2;
                clipBase = speechClip;
                break;
            default:
                break;
        }
        // A negative clipBase means nothing is queued. This happens for kinds 6 and 7, and for
        // kinds 8 and 9 when speechClip is negative.
        if (clipBase >= 0) {
            Commentary.setType(8);
            if (kind != 8 && kind != 9) {
                speechBank = 464;
                // Masking to 0..255 keeps the operand non-negative, so the modulo stays in range.
                // For example kind 0 with a margin of -1 picks one of clips 0, 1 or 2 of bank 464.
                speechIndex = clipBase + (MathUtil.random() & 0xff) % clipRange;
            } else {
                if (kind == 8) {
                    speechBank = 507;
                } else {
                    speechBank = 549;
                }
                speechIndex = clipBase;
            }
            // The clip id is the bank base plus the index, for example 464 + 7 = 471 for kind 0 at
            // a level score.
            Commentary.params[0] = speechBank + speechIndex;
            Commentary.pending = 1;
            speechState = -1;
            setPhase(0, 42);
        }
    }

    /**
     * Advances the face animation by one tick. Resetting when faceTick / delay reaches 2 makes
     * frame = faceTick / delay alternate 0 and 1. With a delay of 5, ticks 0 to 4 show frame 0,
     * ticks 5 to 9 show frame 1, and tick 10 wraps to 0.
     */
    private static void tickFace() {
        if (++faceTick / faceDelays[faceAnim] >= 2) {
            faceTick = 0;
        }
    }

    /**
     * Draws the commentator face in one of three places: inside the panel when inPanel is set, at
     * a fixed pitch position relative to the camera during play state 1 with any of the 0x7800000
     * flags, or in the panel in mode 5 while Commentary.state is 5. In any other case it returns
     * without drawing.
     */
    private static void drawFace(Graphics graphics, boolean inPanel) {
        int x;
        int y;
        if (inPanel) {
            x = panelX + 40;
            y = panelY + 54;
            if (Game.gameMode == 5) {
                faceAnim = Session.faceIndex;
            }
            // In orientations 1 and 2 the panel becomes a full-height vertical strip. Orientation
            // 1 mirrors it from the 240-wide edge, for example panelTop 0 and panelHeight 40 clip
            // x 200 to 240. The face then moves 40 further right.
            if (orientation != 1 && orientation != 2) {
                graphics.setClip(panelX, panelTop, panelWidth, panelHeight);
            } else {
                if (orientation == 1) {
                    graphics.setClip(240 - panelTop - panelHeight, 0, panelHeight, 320);
                } else {
                    graphics.setClip(panelTop, 0, panelHeight, 320);
                }
                x += 40;
            }
        } else if (Game.playState == 1 && (Game.stateFlags & 0x7800000) != 0) {
            int offsetX = 0;
            int offsetY = 0;
            // World-screen position offset by the camera, so the face scrolls with the pitch. The
            // clip is left as the caller set it.
            x = 1080 - cameraX;
            y = -18 - cameraY;
        } else {
            if (Game.gameMode != 5 || Commentary.state != 5) {
                return;
            }
            if (orientation != 1 && orientation != 2) {
                graphics.setClip(panelX, panelTop, panelWidth, panelHeight);
            } else if (orientation == 1) {
                graphics.setClip(240 - panelTop - panelHeight, 0, panelHeight, 320);
            } else {
                graphics.setClip(panelTop, 0, panelHeight, 320);
            }
            x = panelX + 40;
            if (orientation == 1 || orientation == 2) {
                x += 40;
            }
            y = panelY + 54;
            faceAnim = Session.faceIndex;
        }
        // Each animation has two frames picked by the tick counter that tickFace keeps below 2 *
        // delay.
        int frame = faceTick / faceDelays[faceAnim];
        faceSprite.draw(graphics, x, y, faceFrames[faceAnim * 2 + frame], 0, 20, 0);
    }

    /**
     * Allocates the sorting buffers for 58 draw slots and sizes depthSlots from sortHeight. It
     * must run before buildDrawList or drawObjects.
     */
    private static void allocSorting() {
        screenPos = new int[58][2];
        drawList = new int[58][4];
        // Rounds sortHeight up to even, adds 40 and halves. For sortHeight 200 that is (200 + 40)
        // / 2 = 120 slots, and the highest depth used, sortHeight + 39 = 239, maps to slot 119.
        slotCount = (sortHeight + 1 & ~1) + 40 >> 1;
        depthSlots = new byte[slotCount];
        depthKeys = new int[58];
        drawnPlayers = new boolean[2][11];
    }

    /**
     * Drops the sorting buffers. buildDrawList and drawObjects must not run again until
     * allocSorting is called.
     */
    private static void freeSorting() {
        screenPos = null;
        drawList = null;
        depthSlots = null;
        depthKeys = null;
        drawnPlayers = null;
    }

    // Slots: 0-21 players, 22-43 their ground points, 44/45 ball on the ground and in the air,
    // 46-48 highlighted players, 49-52 goal posts, 53 official, 54-57 flag points.
    private static void buildDrawList() {
        // Highlight and ground-point slots start far off screen every frame, so a slot not
        // refilled below keeps no stale position.
        screenPos[46][0] = -999;
        screenPos[46][1] = -999;
        screenPos[47][0] = -999;
        screenPos[47][1] = -999;
        screenPos[48][0] = -999;
        screenPos[48][1] = -999;
        for (int k = 0; k < 22; k++) {
            screenPos[22 + k][0] = -999;
            screenPos[22 + k][1] = -999;
        }
        for (int team = 0; team < 2; team++) {
            for (int index = 0; index < 11; index++) {
                int[] player = ActorStateMachine.actorSlots[team][index];
                // In game mode 2 only the first player of team 1 is projected. Players with field
                // 43 equal to 2 are skipped unless field 22 is 75.
                if ((Game.gameMode != 2 || team != 1 || index <= 0) && (player[43] != 2 || player[22] == 75)) {
                    project(player[0], player[1], player[2]);
                    screenPos[team * 11 + index][0] = projected[0];
                    screenPos[team * 11 + index][1] = projected[1];
                    // Height lowers the key by about 7 percent: a height of 1000 gives 1000 *
                    // -4769 >> 16 = -73.
                    depthKeys[team * 11 + index] = screenPos[team * 11 + index][1] + (player[2] * -4769 >> 16);
                    // Only airborne players get a ground point, which becomes their shadow entry
                    // in drawObjects.
                    if (player[2] > 0) {
                        project(player[0], player[1], 0);
                        screenPos[22 + team * 11 + index][0] = projected[0];
                        screenPos[22 + team * 11 + index][1] = projected[1];
                        depthKeys[22 + team * 11 + index] = projected[1];
                    }
                    // Highlights apply only to teams with bit 2 of stats column 0. The focus
                    // player, the keeper in play states 256 or 16384, or the kick taker under flag
                    // 0x2000 go to slot 46. Otherwise the marked players go to 47 and the targets
                    // to 48, and a later player overwrites an earlier one in the same slot.
                    if ((ActorStateMachine.playerFlags[team][0] & 2) == 2) {
                        if (player != GameLogic.focusPlayer && (Game.playState != 256 && Game.playState != 16384 || index != 0)
                                && (player != Game.kickTaker || (Game.playState & 0x2000) == 0)) {
                            if (player != Game.markedA && player != Game.markedB) {
                                if (player == Game.targetA || player == Game.targetB || player == Game.targetC) {
                                    project(player[0], player[1], player[2]);
                                    screenPos[48][0] = projected[0];
                                    screenPos[48][1] = projected[1];
                                    depthKeys[48] = screenPos[48][1];
                                }
                            } else {
                                project(player[0], player[1], player[2]);
                                screenPos[47][0] = projected[0];
                                screenPos[47][1] = projected[1];
                                depthKeys[47] = screenPos[47][1];
                            }
                        } else {
                            project(player[0], player[1], player[2]);
                            screenPos[46][0] = projected[0];
                            screenPos[46][1] = projected[1];
                            depthKeys[46] = screenPos[46][1];
                        }
                    }
                }
            }
        }
        // Slot 44 is the ball's ground point, where its shadow is drawn, and slot 45 is the ball
        // at its real height.
        project(ActorStateMachine.objectState[0], ActorStateMachine.objectState[1], 0);
        screenPos[44][0] = projected[0];
        screenPos[44][1] = projected[1];
        depthKeys[44] = screenPos[22][1];
        project(ActorStateMachine.objectState[0], ActorStateMachine.objectState[1], ActorStateMachine.objectState[2]);
        screenPos[45][0] = projected[0];
        screenPos[45][1] = projected[1];
        depthKeys[45] = depthKeys[44];
        if (Game.playState == 4 && (ActorStateMachine.objectState[10] & 0x100) == 0) {
            depthKeys[45] -= 10;
        }
        for (int k = 0; k < 4; k++) {
            project(goalPosts[k][0], goalPosts[k][1], 0);
            screenPos[49 + k][0] = projected[0];
            screenPos[49 + k][1] = projected[1];
            depthKeys[49 + k] = screenPos[49 + k][1];
            if (k == 0 || k == 2) {
                // Only posts 0 and 2 move in depth, ahead of or behind entries on the same row
                // depending on ball flag 0x100.
                if ((ActorStateMachine.objectState[10] & 0x100) == 0) {
                    depthKeys[49 + k] += 10;
                } else if ((ActorStateMachine.objectState[10] & 0x100) != 0) {
                    depthKeys[49 + k] -= 10;
                }
            }
        }
        // The official slot is filled only when one exists and its field 22 is nonzero. Otherwise
        // slot 53 keeps its previous position.
        if (ActorStateMachine.moveBuffers[ActorStateMachine.phase] != null && ActorStateMachine.moveBuffers[ActorStateMachine.phase][22] != 0) {
            project(ActorStateMachine.moveBuffers[ActorStateMachine.phase][0], ActorStateMachine.moveBuffers[ActorStateMachine.phase][1], ActorStateMachine.moveBuffers[ActorStateMachine.phase][2]);
            screenPos[53][0] = projected[0];
            screenPos[53][1] = projected[1];
            depthKeys[53] = screenPos[53][1] + (ActorStateMachine.moveBuffers[ActorStateMachine.phase][2] * -4769 >> 16);
        }
        for (int k = 0; k < 4; k++) {
            // Flag positions are already in projected space, so they only take the camera offset
            // below.
            screenPos[54 + k][0] = flagPositions[k][0];
            screenPos[54 + k][1] = flagPositions[k][1];
            depthKeys[54 + k] = screenPos[54 + k][1];
        }
        for (int k = 0; k < 58; k++) {
            screenPos[k][0] -= cameraX;
            screenPos[k][1] -= cameraY;
        }
        // Each visibility test widens the view by that kind's margin. Ground points need only
        // exceed twice the negative player margin on both axes, so the -999 sentinels usually fail
        // the test. Ball and highlight entries are always kept.
        drawCount = 0;
        for (int k = 0; k < 58; k++) {
            if ((k < 22 || k == 53) && screenPos[k][0] > -playerMarginX && screenPos[k][0] < screenWidth + playerMarginX && screenPos[k][1] > -playerMarginY
                    && screenPos[k][1] < viewHeight + playerMarginY || k >= 22 && k < 44 && screenPos[k][0] > -playerMarginX << 1 && screenPos[k][1] > -playerMarginX << 1
                    || k >= 49 && k < 53 && screenPos[k][0] > -goalMarginX && screenPos[k][0] < screenWidth + goalMarginX && screenPos[k][1] > -goalMarginY
                    && screenPos[k][1] < viewHeight + goalMarginY || k >= 54 && k < 58 && screenPos[k][0] > -flagMarginX && screenPos[k][0] < screenWidth + flagMarginX
                    && screenPos[k][1] > -flagMarginY && screenPos[k][1] < viewHeight + flagMarginY || k >= 44 && k < 46 || k >= 46 && k < 49) {
                if (k < 22) {
                    drawList[drawCount][0] = 0;
                    drawList[drawCount][1] = k / 11;
                    // The expression equals k % 11, the player index within the team.
                    drawList[drawCount][2] = (k - k / 11 * 11) % 11;
                    prepareFrame(ActorStateMachine.actorSlots[drawList[drawCount][1]][drawList[drawCount][2]]);
                } else if (k < 44) {
                    int shadow = k - 22;
                    drawList[drawCount][0] = 1;
                    drawList[drawCount][1] = shadow / 11;
                    drawList[drawCount][2] = (shadow - shadow / 11 * 11) % 11;
                } else if (k == 44) {
                    drawList[drawCount][0] = 2;
                } else if (k == 45) {
                    drawList[drawCount][0] = 3;
                } else if (k == 46) {
                    drawList[drawCount][0] = 4;
                } else if (k == 47) {
                    drawList[drawCount][0] = 5;
                } else if (k == 48) {
                    drawList[drawCount][0] = 6;
                } else if (k < 53) {
                    // Goal posts become types 7 to 10 and flags become types 13 to 16. Type 11 is
                    // never produced here.
                    drawList[drawCount][0] = k - 49 + 7;
                } else if (k == 53) {
                    drawList[drawCount][0] = 12;
                    drawList[drawCount][1] = Game.userTeam();
                    // The official is stored with the user team and its own field 13 in the team
                    // and index columns.
                    drawList[drawCount][2] = ActorStateMachine.moveBuffers[ActorStateMachine.phase][13];
                } else if (k < 58) {
                    drawList[drawCount][0] = k - 54 + 13;
                }
                drawList[drawCount][3] = k;
                drawCount++;
            }
        }
        // All slots are cleared every frame, since the placement loop treats any non-negative byte
        // as occupied.
        for (int k = 0; k < slotCount; k++) {
            depthSlots[k] = -1;
        }
        int cursor = 0;
        // Place each entry into a free depth slot, searching up or down from its row.
        for (byte entry = 0; entry < drawCount; entry++) {
            int depth;
            // Entries below the sort area all share the bottom row. The three highlight types are
            // then forced into the extra 40 rows past sortHeight so they come last.
            if ((depth = screenPos[drawList[entry][3]][1]) > sortHeight) {
                depth = sortHeight;
            }
            if (drawList[entry][0] == 4) {
                depth = sortHeight + 39;
            } else if (drawList[entry][0] == 5) {
                depth = sortHeight + 38;
            } else if (drawList[entry][0] == 6) {
                depth = sortHeight + 37;
            }
            int slot;
            // Each slot covers two rows. For example screen y 150 gives slot 75, and a negative y
            // clamps to slot 0.
            if ((slot = depth >> 1) < 0) {
                slot = 0;
            }
            if (slot < slotCount) {
                // On a collision, entries in the lower three quarters of the area (depth at least
                // sortHeight / 4) probe toward smaller slots and are drawn earlier, while entries
                // near the top probe toward larger ones. With sortHeight 200, a second entry at y
                // 150 lands in slot 74.
                while (depthSlots[slot] >= 0) {
                    if (depth >= sortHeight >> 2) {
                        slot--;
                        continue;
                    }
                    slot++;
                }
                depthSlots[slot] = entry;
            }
        }
    }

    /**
     * Draws every sorted entry unless hidden is set, in three passes over depthSlots in ascending
     * order. Because all shadows come from the first two passes, no shadow is ever drawn over a
     * sprite. While recording, and when MainCanvas.screen is not 7, each draw appends one record
     * to replayBuffer.
     */
    private static void drawObjects(Graphics graphics, boolean hidden) {
        if (!hidden) {
            int count = 0;
            for (int team = 0; team < 2; team++) {
                for (int index = 0; index < 11; index++) {
                    drawnPlayers[team][index] = false;
                }
            }
            for (int slot = 0; slot < slotCount; slot++) {
                byte entry;
                // Type 1 entries are ground points of airborne players. Their shadow is drawn at
                // the ground point, not under the raised sprite.
                if ((entry = depthSlots[slot]) >= 0 && drawList[entry][0] == 1) {
                    int[] player;
                    playerFrame(player = ActorStateMachine.actorSlots[drawList[entry][1]][drawList[entry][2]]);
                    int frame = 0;
                    // Shadow frame 0 is used except in animation states 16 and 27, which take a
                    // frame derived from fields 17 and 50.
                    if (player[51] == 16 || player[51] == 27) {
                        frame = 1 + (7 + (player[17] + 16 >> 5) & 7) * 8 + player[50] & 7;
                    }
                    if (orientation != 1 && orientation != 2) {
                        graphics.setClip(0, 0, 240, viewHeight);
                    } else {
                        graphics.setClip(0, 0, 240, 320);
                    }
                    shadowSprite.draw(graphics, screenPos[drawList[entry][3]][0] - shadowSprite.pivotX(frame) + 4, screenPos[drawList[entry][3]][1] - shadowSprite.pivotY(frame) + 2, frame, 0, 20,
                            0);
                    drawnPlayers[drawList[entry][1]][drawList[entry][2]] = true;
                    if (recording && MainCanvas.screen != 7) {
                        // 512 is type 1 shifted left by 9, the same header layout used by the
                        // other records.
                        replayBuffer[replayPos + 0] = 512;
                        replayBuffer[replayPos + 1] = (short) screenPos[drawList[entry][3]][0];
                        replayBuffer[replayPos + 2] = (short) screenPos[drawList[entry][3]][1];
                        replayBuffer[replayPos + 3] = (short) frame;
                        replayPos = (replayPos + 4) % 2880;
                    }
                }
            }
            for (int slot = 0; slot < slotCount; slot++) {
                byte entry;
                // Covers grounded players and the official. Players flagged in the first pass
                // already have their shadow.
                if ((entry = depthSlots[slot]) >= 0 && (drawList[entry][0] == 0 || drawList[entry][0] == 12) && !drawnPlayers[drawList[entry][1]][drawList[entry][2]]) {
                    int[] player;
                    playerFrame(player = ActorStateMachine.actorSlots[drawList[entry][1]][drawList[entry][2]]);
                    int frame = 0;
                    if (player[51] == 16 || player[51] == 27) {
                        frame = 1 + (7 + (player[17] + 16 >> 5) & 7) * 8 + player[50] & 7;
                    }
                    if (orientation != 1 && orientation != 2) {
                        graphics.setClip(0, 0, 240, viewHeight);
                    } else {
                        graphics.setClip(0, 0, 240, 320);
                    }
                    shadowSprite.draw(graphics, screenPos[drawList[entry][3]][0] - shadowSprite.pivotX(frame) + 4, screenPos[drawList[entry][3]][1] - shadowSprite.pivotY(frame) + 2, frame, 0, 20,
                            0);
                }
            }
            for (int slot = 0; slot < slotCount; slot++) {
                byte entry;
                if ((entry = depthSlots[slot]) >= 0) {
                    if (drawList[entry][0] != 0 && drawList[entry][0] != 12) {
                        if (drawList[entry][0] == 2) {
                            if (orientation != 1 && orientation != 2) {
                                graphics.setClip(0, 0, 240, viewHeight);
                            } else {
                                graphics.setClip(0, 0, 240, 320);
                            }
                            // Ball flag 0x20000 hides both the ball and its shadow. Type 3 entries
                            // match no branch in this pass, so the ball is drawn at the depth of
                            // its ground entry.
                            if ((ActorStateMachine.objectState[10] & 0x20000) == 0) {
                                if (recording && MainCanvas.screen != 7) {
                                    replayBuffer[replayPos + 0] = (short) (drawList[entry][0] << 9 | 0);
                                    replayBuffer[replayPos + 1] = (short) screenPos[drawList[entry][3]][0];
                                    replayBuffer[replayPos + 2] = (short) screenPos[drawList[entry][3]][1];
                                    // Packs the carrier's field 54 with the carrier's team bit,
                                    // for example field 54 = 3 on team 1 gives 7.
                                    int carrierLook = ActorStateMachine.actorSlots[ActorStateMachine.objectState[14] & 1][ActorStateMachine.objectState[14] >> 1][54] << 1 | ActorStateMachine.objectState[14] & 1;
                                    replayBuffer[replayPos + 3] = (short) carrierLook;
                                    replayPos = (replayPos + 4) % 2880;
                                }
                                // Shadow frame 64 is centred on the ground point by halving its
                                // pivot.
                                shadowSprite.draw(graphics, screenPos[drawList[entry][3]][0] - (shadowSprite.pivotX(64) >> 1) - 2,
                                        screenPos[drawList[entry][3]][1] - shadowSprite.pivotY(64) + 1, 64, 0, 20, 0);
                                // The ball is re-projected at its real height, and the shift of 3
                                // and 5 moves the point to the corner of the 7 by 7 image.
                                project(ActorStateMachine.objectState[0], ActorStateMachine.objectState[1], ActorStateMachine.objectState[2]);
                                projected[0] -= cameraX;
                                projected[1] -= cameraY;
                                projected[0] -= 3;
                                projected[1] -= 5;
                                // Bits 2 and 3 of ball field 13 give four frames per spin value,
                                // so ballSpin 1 selects frames 4 to 7.
                                ballFrame = (ActorStateMachine.objectState[13] >> 2 & 3) + 4 * ballSpin;
                                if (recording && MainCanvas.screen != 7) {
                                    replayBuffer[replayPos + 0] = (short) (drawList[entry][0] << 9 | 0);
                                    replayBuffer[replayPos + 1] = (short) projected[0];
                                    replayBuffer[replayPos + 2] = (short) projected[1];
                                    replayBuffer[replayPos + 3] = (short) ballFrame;
                                    replayPos = (replayPos + 4) % 2880;
                                }
                                // Frames are stacked 7 pixels apart down the image, and overflow
                                // continues in a second column 7 pixels right. For example a
                                // 28-pixel-high image with frame 5 gives 35 > 28, so the source is
                                // (7, 7).
                                int srcX = ballFrame * 7 > ballImage.getHeight() ? 7 : 0;
                                int srcY = ballFrame * 7 > ballImage.getHeight() ? ballFrame * 7 - ballImage.getHeight() : ballFrame * 7;
                                drawRegion(graphics, ballImage, projected[0], projected[1], 7, 7, srcX, srcY, 0);
                            }
                        } else if (drawList[entry][0] != 4 && drawList[entry][0] != 5 && drawList[entry][0] != 6) {
                            if (drawList[entry][0] >= 7 && drawList[entry][0] <= 10) {
                                drawGoal(graphics, drawList[entry][0] - 7, false);
                                if (recording && MainCanvas.screen != 7) {
                                    replayBuffer[replayPos + 0] = (short) (drawList[entry][0] << 9 | 0);
                                    if (goalAnimating) {
                                        // A still goal is recorded as -1, otherwise as the current
                                        // frame of the goal animation.
                                        replayBuffer[replayPos + 1] = (short) goalFrames[goalAnim][goalFrame];
                                    } else {
                                        replayBuffer[replayPos + 1] = -1;
                                    }
                                    replayBuffer[replayPos + 2] = 0;
                                    replayBuffer[replayPos + 3] = 0;
                                    replayPos = (replayPos + 4) % 2880;
                                }
                            } else if (drawList[entry][0] >= 13 && drawList[entry][0] <= 16) {
                                drawFlag(graphics, drawList[entry][0] - 13);
                                if (recording && MainCanvas.screen != 7) {
                                    replayBuffer[replayPos + 0] = (short) (drawList[entry][0] << 9 | 0);
                                    replayBuffer[replayPos + 1] = 0;
                                    replayBuffer[replayPos + 2] = 0;
                                    replayBuffer[replayPos + 3] = 0;
                                    replayPos = (replayPos + 4) % 2880;
                                }
                            }
                        } else {
                            // Highlight types 4 to 6 draw nothing here; only their view position
                            // is kept.
                            markerPositions[(drawList[entry][0] - 4) * 2 + 0] = (short) screenPos[drawList[entry][3]][0];
                            markerPositions[(drawList[entry][0] - 4) * 2 + 1] = (short) screenPos[drawList[entry][3]][1];
                        }
                    } else {
                        int[] player;
                        if (drawList[entry][0] == 0) {
                            player = ActorStateMachine.actorSlots[drawList[entry][1]][drawList[entry][2]];
                        } else {
                            player = ActorStateMachine.moveBuffers[ActorStateMachine.phase];
                        }
                        int frame = playerFrame(player);
                        int keeper = 0;
                        // Index 0 in a team marks the keeper, which sets bit 5 of the style.
                        if (drawList[entry][2] == 0) {
                            keeper = 1;
                        }
                        // Style bits: 8 team parity, 6-7 the low bits of animTable column 1 for
                        // the animation state, 5 keeper, 1-4 and 0 fields of player word 44.
                        int style = (drawList[entry][1] & 1) << 8 | (animTable[player[51]][1] & 3) << 6 | (keeper & 1) << 5
                                | (player[44] >> 3 & 3) << 3 | (player[44] >> 1 & 3) << 1 | player[44] & 1;
                        if (orientation != 1 && orientation != 2) {
                            graphics.setClip(0, 0, 240, viewHeight);
                        } else {
                            graphics.setClip(0, 0, 240, 320);
                        }
                        boolean marked = (player[10] & 0x2000) != 0;
                        // The screen point becomes the bottom-centre of the sprite by shifting 24
                        // left and 48 up.
                        drawPlayer(graphics, screenPos[drawList[entry][3]][0] - 24, screenPos[drawList[entry][3]][1] - 48, frame, style, marked);
                        if (recording && MainCanvas.screen != 7) {
                            if (drawList[entry][2] == 0) {
                                // 0x1600 is 11 shifted left by 9, so keepers are recorded as type
                                // 11 with the 9-bit style below it.
                                replayBuffer[replayPos + 0] = (short) (0x1600 | style & 0x1ff);
                            } else {
                                replayBuffer[replayPos + 0] = (short) (0 | style & 0x1ff);
                            }
                            replayBuffer[replayPos + 1] = (short) screenPos[drawList[entry][3]][0];
                            replayBuffer[replayPos + 2] = (short) screenPos[drawList[entry][3]][1];
                            // Frame in the upper bits, the 0x2000 mark flag in bit 1, and in bit 0
                            // whether this player's shadow came from the airborne pass.
                            replayBuffer[replayPos + 3] = (short) (frame << 2 | ((player[10] & 0x2000) != 0 ? 1 : 0) << 1
                                    | (drawnPlayers[drawList[entry][1]][drawList[entry][2]] ? 1 : 0));
                            replayPos = (replayPos + 4) % 2880;
                        }
                    }
                }
            }
        }
    }

    /**
     * In game mode 5, outside screen 7, queues a Commentary request that depends on Session.stage.
     */
    private static void updateSpeech() {
        if (MainCanvas.screen != 7 && Game.gameMode == 5) {
            // Stage 1 requeues message 576 with the stage parameter on every call.
            if (Session.stage == 1) {
                Commentary.values[2] = 576;
                Commentary.values[3] = Session.stageParam;
                Commentary.setType(5);
                Commentary.pending = 1;
                return;
            }
            // Stage 4 queues message 506 once; storing 506 in values[2] stops the repeat on later
            // calls.
            if (Session.stage == 4 && Commentary.values[2] != 506) {
                Commentary.values[2] = 506;
                Commentary.values[3] = 0;
                Commentary.setType(5);
                Commentary.pending = 1;
                return;
            }
            // Stages 6 and 7 queue type 14 on every call without setting any values.
            if (Session.stage == 6 || Session.stage == 7) {
                Commentary.setType(14);
                Commentary.pending = 1;
            }
        }
    }

    /**
     * Queues a type 7 Commentary request for the clip id eventType + eventId, the same
     * base-plus-offset form react uses, and sets phase 84 rather than react's 42.
     */
    public static void queueEvent(int eventType, int eventId) {
        Commentary.setType(7);
        Commentary.params[0] = eventType + eventId;
        Commentary.pending = 1;
        setPhase(0, 84);
    }
}
