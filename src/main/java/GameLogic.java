/**
 * The match engine: the state of a match (game state and substate, clock, periods, restarts,
 * requests and selections) and the frame that runs it. ActorStateMachine moves the players and
 * the ball's holder; this class reads the keys, moves the free ball, applies the rules and tells
 * Platform and GameRenderer what to show. Game states and substates are single bits so masks can
 * group them; the values are listed where setState is called.
 */
public final class GameLogic {
    // State machine
    public static int gameState;
    public static int substate;
    /** The state that follows the current one, -1 for none. */
    public static int nextState = -1;
    public static int stateTimer;
    /** 0 none, 1 match, 2 shooting practice, 3 penalties, 4 possession drill, 5 training. */
    public static int gameMode;
    /** 0 and 1 the halves, 2 and 3 extra time, 4 the penalty shoot-out. */
    public static int periodIndex;
    public static int currentPeriod;
    /** The team shown in the line-up presentation, 2 when done. */
    public static int halfNumber;
    /** The formation line highlighted in the line-up panel; -1 and 7 hide it. */
    public static int eventStage;
    public static int viewMode;
    /** The keys held this frame, as SoundManager's bits. */
    public static int keyState;
    /** Set when the game goes to the background: the next frame opens the game menu. */
    public static boolean keyLatched;
    /** A targeted kick from a set piece is under way. */
    public static boolean paused;
    public static int frameCounter;

    // Clock
    public static int minutes;
    public static int seconds;
    public static int elapsedMs;
    public static int periodStartTime;
    /** Milliseconds of play per displayed minute. */
    public static int periodLimitMs;
    /** The minute each period starts at, added to the clock for display. */
    public static int[] periodStartMinutes = {0, 45, 90, 105, 120};

    // Teams, possession and counters
    /** The team on the ball or taking the restart. */
    public static int currentTeam;
    /** Per team, the y of its last defender: the offside line. */
    public static int[] offsideLines;
    public static int[] focusPlayer;
    public static int kickCount;
    public static int switchCount;
    public static int cancelCount;
    public static int[] savedPosition;
    public static int pendingAction;
    public static int startPosition;
    /** The team of the injured player. */
    public static int injuredTeam;

    // Selections and special players (actor arrays or null)
    public static int[] selectedPlayer;
    public static int[] targetPlayer;
    public static int[] nearestPlayer;
    public static int[] shotTarget;
    public static int[] passTarget;
    public static int[] queuedTarget;
    public static int[] lastTouched;
    /** The taker of a set piece. */
    public static int[] setPieceTaker;
    /** The offender of the last foul. */
    public static int[] foulOffender;
    /** The injured player. */
    public static int[] injuredPlayer;
    /** The last player to shoot. */
    public static int[] lastShooter;
    /** The penalty taker shown in the banner, and his team. */
    public static int[] bannerPlayer;
    public static int bannerTeam;
    public static int[] offsideCheckTarget;
    /** The team and slot of the scorer the camera follows. */
    public static int scorerTeam;
    public static int scorerIndex;
    public static int nearestDistance;
    /** The aim point of set pieces and shots, as long as an actor so it can stand for one. */
    public static int[] aimPoint;
    public static int selectionCooldown;
    /** The ball's heading when the pass candidates were last chosen. */
    public static int periodCount;

    // Requests and intents
    public static boolean shootRequested;
    public static boolean passRequested;
    public static boolean passPending;
    public static boolean tackleRequested;
    public static boolean shotRequested;
    public static boolean runPassRequested;
    public static boolean specialMoveRequested;
    public static boolean spinRequested;
    public static boolean markAsKeeper;
    public static boolean pendingShot;
    public static boolean pendingSetPiece;
    public static boolean pendingSwitch;
    public static boolean pendingPass;
    public static boolean pendingHeader;
    public static boolean switchRequested;
    public static boolean headerRequested;
    public static boolean tackleIntent;
    public static boolean kickBlocked;
    public static boolean dribbleFlag;
    public static boolean slidingFlag;
    public static boolean forcedSelection;
    public static boolean outOfPlay;
    public static boolean ballBouncing;
    /** The ball is wide near the goal line the team on the ball attacks. */
    public static boolean ballOffScreen;

    // Set pieces, fouls, offside and penalties
    /** 1 a clean tackle, 2 a foul, 3 a foul with a card, 4 a penalty. */
    public static int setPieceType;
    public static int setPieceTimer;
    public static int setPieceSide;
    public static int refX;
    public static int refY;
    public static int stoppageTimer;
    public static int offsideCheckDelay;
    public static int offsideCheckState;
    public static int offsideCheckTeam;
    public static int offsideCheckX;
    public static int offsideCheckY;
    /** The shoot-out kick; the team is kickRound & 1. */
    public static int kickRound;
    public static boolean[][] penaltyTaken;

    /** The team that kicked off the match; the other kicks off the second half. */
    private static int kickOffTeam;
    /** Set once the current shoot-out kick is recorded, so later touches do not count it again. */
    private static boolean penaltyResolved;
    /** The last key codes, one a byte. */
    private static int keyHistory;
    /** The keys held last frame, to tell new presses. */
    private static int lastKeys;
    /** The ball's movement over the last frame, for restoreBallVelocity. */
    private static final int[] lastMove = new int[3];

    // Ball physics
    public static int gravity;
    /** Ground speed kept per frame, out of 512. */
    public static int friction;

    /**
     * Clears the match state. Device calls it before ActorStateMachine.init and the menu before
     * every match, so it must not touch ActorStateMachine's arrays.
     */
    public static void init() {
        offsideLines = new int[2];
        aimPoint = new int[55];
        savedPosition = new int[2];
        penaltyTaken = new boolean[2][5];
        gameState = substate = 0;
        nextState = -1;
        stateTimer = setPieceTimer = stoppageTimer = selectionCooldown = 0;
        periodIndex = currentPeriod = minutes = seconds = elapsedMs = 0;
        kickRound = halfNumber = 0;
        eventStage = -1;
        viewMode = 0;
        frameCounter = 0;
        keyLatched = paused = false;
        clearRequests();
        selectedPlayer = targetPlayer = nearestPlayer = shotTarget = passTarget = queuedTarget = null;
        lastTouched = setPieceTaker = foulOffender = injuredPlayer = lastShooter = null;
        bannerPlayer = offsideCheckTarget = focusPlayer = null;
        setPieceType = offsideCheckState = 0;
        gravity = 109;
        friction = 490;
        // A skill drill session starts at the first drill of the chosen tier, whose hints the
        // loading tip shows.
        Progress.phase = Progress.keyFocus = Progress.stage = Progress.shownResult = 0;
        Progress.hintText = Progress.level;
    }

    /** The scoring shot that each skill drill's taker makes (Progress.level 0 to 14). */
    private static final int[] drillShots = {1, 3, 10, 3, 5, 1, 11, 3, 5, 1, 11, 3, 1, 10, 11};
    /** Where each drill's kick is taken: its distance from the goal line, 0 for a penalty. */
    private static final int[] drillDistances = {0, 0, 4500, 4500, 0, 5500, 5500, 5500, 6500, 6500, 0, 7000, 7000, 7500, 8000};
    /** And its offset across the pitch from the middle. */
    private static final int[] drillOffsets = {0, 0, 0, 2500, 0, -2500, 0, 3000, -3000, 0, 0, 2000, -2000, 0, 0};

    /**
     * A frame of the skill drills (game mode 5): each drill is a penalty or a free kick that the
     * human must score from. Its message shows, then it is played; a goal passes it, a miss, a
     * save or a stop fails it, and the result menu (scene 14) goes on to the next drill, takes it
     * again or ends, as GameRenderer's item 10 decides. Passing a tier's last drill opens the next
     * tier; after the last drill the tiers' menu returns.
     */
    private static void drill() {
        switch (Progress.phase) {
            case 0: {
                if (Progress.level > 14) {
                    Device.selected = 11;
                    Device.setScreen(3);
                    return;
                }
                int team = getActiveTeam();
                int distance = drillDistances[Progress.level];
                setPieceSide = team;
                setPieceType = distance == 0 ? 4 : 1;
                refX = 8471 + drillOffsets[Progress.level];
                refY = (ActorStateMachine.teamFlags[team][0] & 1) == 0 ? 32015 - distance : distance;
                // The clock stands still: a drill never reaches half time.
                elapsedMs = 0;
                Progress.shotType = drillShots[Progress.level];
                // Both sides start each drill from their places, away from the last one's ball.
                ActorStateMachine.setPhase(0, 5);
                ActorStateMachine.setPhase(1, 5);
                // A miss that went out may leave its restart's call pending (state 4), which
                // refereeDone would take in place of the drill.
                nextState = -1;
                refereeDone();
                Progress.messageText = Progress.level;
                // A retry after a miss keeps the hint that Device showed (507 + level) in place of
                // the drill's message.
                Progress.stage = Progress.stage == 7 ? 2 : 1;
                Progress.keyFocus = 2;
                // The coach explains the drill with a calm face.
                Progress.faceIndex = 3;
                Progress.delay = 45;
                Progress.tick = 0;
                Progress.phase = 1;
                return;
            }
            case 1:
                // Stage 1 has queued the drill's message once; it shows until the kick is taken or
                // a while has passed, then the task's call follows.
                Progress.stage = 2;
                if (--Progress.delay <= 0 || gameState == 2 || gameState == 4096) {
                    Progress.stage = 4;
                    Progress.keyFocus = 3;
                    Progress.phase = 2;
                }
                return;
            case 2: {
                // A goal leaves the conceding side to kick off: the drill's taker must have scored.
                boolean scored = gameState == 1 && substate == 512 && currentTeam != getActiveTeam();
                boolean stopped = gameState == 0x1000000 || gameState == 64 || gameState == 0x4000000 || gameState == 32
                        || gameState == 256 || gameState == 1 && substate == 32 || gameState == 65536 || gameState == 4
                        || gameState == 524288;
                if (scored || stopped || ++Progress.tick > 450) {
                    int next = Progress.level + 1;
                    Progress.phase = scored ? 6 : 5;
                    Progress.shownResult = !scored ? 0 : next == 2 || next == 4 || next == 8 || next == 10 || next == 15 ? 7 : 6;
                    // Its result, stage 6 passed or 7 failed, which Platform shows over the pitch
                    // (scene 14); Device hands it the keys on a pass's 4 rows or on a miss's 3 rows
                    // with stage 7. The coach is pleased, delighted at a tier's end, or unhappy.
                    Progress.stage = scored ? 6 : 7;
                    Progress.keyFocus = scored ? 4 : 3;
                    Progress.faceIndex = !scored ? 4 : Progress.shownResult == 7 ? 1 : 2;
                }
                return;
            }
            case 6:
                // A pass's result is entered once, as its entry counts the tier that message 560
                // names, and is then redrawn each frame; its keys go on through rows 4.
                Progress.stage = 5;
                GameRenderer.dirtyFlag = 1;
                return;
            case 4:
                // The tier's end is celebrated before the next drill.
                if (--Progress.delay <= 0) {
                    Progress.phase = 0;
                }
                return;
            default:
                return;
        }
    }

    private static void clearRequests() {
        shootRequested = passRequested = passPending = tackleRequested = shotRequested = false;
        runPassRequested = specialMoveRequested = spinRequested = markAsKeeper = false;
        pendingShot = pendingSetPiece = pendingSwitch = pendingPass = pendingHeader = false;
        switchRequested = headerRequested = tackleIntent = kickBlocked = false;
        dribbleFlag = slidingFlag = forcedSelection = outOfPlay = ballBouncing = ballOffScreen = false;
    }

    /**
     * Enters a state. sub -1 leaves the substate at 0, next -1 keeps the state that follows; the
     * fourth argument, when not -1, loads stateTimer.
     */
    public static void setState(int state, int sub, int next, int timer) {
        gameState = state;
        substate = sub == -1 ? 0 : sub;
        if (next != -1) {
            nextState = next;
        }
        if (timer != -1) {
            stateTimer = timer;
        }
        enterState(state);
    }

    /**
     * Entry work of a state: the requests of the last one are dropped, except on the keeper's
     * release (256) and a free kick's kick (4096), whose contact frame reads the request that
     * started it.
     */
    private static void enterState(int state) {
        if (state != 256 && state != 4096 && (state != 1 || (substate & 0x20) == 0)) {
            clearRequests();
        }
    }

    /**
     * Play restarts from the centre spot with team to kick off: the ball goes to the centre, the
     * players to their kick-off spots, and the kick-off banner shows before the kick-off.
     */
    static void kickOff(int team) {
        currentTeam = team;
        int[] ball = ActorStateMachine.objectState;
        ball[0] = 8471;
        ball[1] = 16007;
        ball[2] = ball[3] = ball[4] = ball[5] = 0;
        ball[10] = 0;
        ResourceLoader2.reset();
        ActorStateMachine.setPhase(0, 5);
        ActorStateMachine.setPhase(1, 5);
        setState(1, 8, 0x400000, 30);
    }

    /**
     * The pre-match and restart cut-scenes follow each other: the walk-on (1), the players taking
     * their places (4), the kick-off banner (8), then the kick-off itself; the score card (0x1000)
     * leads to the state that follows it.
     */
    private static void nextCutScene() {
        if ((substate & 1) != 0) {
            ResourceLoader2.reset();
            ActorStateMachine.setPhase(0, 1);
            ActorStateMachine.setPhase(1, 1);
            setState(1, 4, -1, 40);
        } else if ((substate & 4) != 0) {
            kickOff(currentTeam);
            if (periodIndex == 0) {
                // The commentator introduces the match.
                Platform.openMenu(true, 0);
            }
        } else if ((substate & 8) != 0) {
            setPieceTaker = findNearestPlayer(ActorStateMachine.objectState, currentTeam, 4);
            ActorStateMachine.applyMoveEffect(setPieceTaker, currentTeam, 8471, 16007 + ((ActorStateMachine.teamFlags[currentTeam][0] & 1) != 0 ? 300 : -300), 11);
            setState(0x400000, -1, 2, 60);
        } else if ((substate & 512) != 0 && gameMode != 5) {
            startReplay(131072);
        } else if ((substate & 512) != 0) {
            kickOff(currentTeam);
        } else if (nextState == 1024) {
            setupPenalty();
        } else {
            setState(nextState, -1, -1, -1);
        }
    }

    /** The keys held before this frame, for how long FIRE has been held. */
    private static int fireHeld;

    /**
     * The human team's player: the one nearest the ball is steered with the direction keys. With
     * the ball, a short press of FIRE passes to the marked team-mate and a long one shoots; 0
     * sprints. Without it, FIRE near the holder slides in.
     */
    private static void playerControl(int pressed) {
        int team = getActiveTeam();
        int[] ball = ActorStateMachine.objectState;
        int[] me = ActorStateMachine.activeActor;
        boolean holding = (ball[10] & 0x80) != 0 && (ball[14] & 1) == team;
        if (!holding && (me == null || forcedSelection || (pressed & SoundManager.KEY_FIRE) != 0 && me[27] > 6
                || frameCounter % 12 == 0 && me[22] != 91)) {
            int[] nearest = findNearestPlayer(ball, team, 4);
            if (nearest != me) {
                ++switchCount;
            }
            me = ActorStateMachine.activeActor = nearest;
            forcedSelection = false;
            // A pass or shot under way (actions 37 and 38) is played before he answers the keys.
            if (me[22] != 13 && me[22] != 37 && me[22] != 38) {
                ActorStateMachine.applyMoveEffect(me, team, 0, 0, 13);
            }
        }
        if (me == null) {
            return;
        }
        int keys = keyState;
        int angle = -1;
        int dx = ((keys & SoundManager.KEY_DOWN) != 0 ? 1 : 0) - ((keys & SoundManager.KEY_UP) != 0 ? 1 : 0);
        int dy = ((keys & SoundManager.KEY_RIGHT) != 0 ? 1 : 0) - ((keys & SoundManager.KEY_LEFT) != 0 ? 1 : 0);
        if (dx != 0 || dy != 0) {
            angle = MathUtil.atan2(dx, dy);
        }
        dribbleFlag = (keys & SoundManager.KEY_ZERO) != 0;
        if (holding) {
            if (angle >= 0) {
                ball[15] = angle;
            }
            if ((keys & SoundManager.KEY_FIRE) != 0) {
                ++fireHeld;
                if (fireHeld == 6) {
                    passPending = true;
                    ActorStateMachine.activeSlot = 2;
                }
            } else {
                if (fireHeld > 0 && fireHeld < 6 && selectedPlayer != null) {
                    me[25] = selectedPlayer[13] << 1 | team;
                    shootRequested = true;
                }
                fireHeld = 0;
            }
        } else {
            fireHeld = 0;
            if (angle >= 0) {
                me[16] = angle;
                me[6] = MathUtil.min(me[6] + 32, dribbleFlag ? 320 : 255);
            } else if (me[22] == 13) {
                me[6] = 0;
            }
            if ((pressed & SoundManager.KEY_FIRE) != 0 && (ball[10] & 0x80) != 0 && me[27] <= 6) {
                ActorStateMachine.applyMoveEffect(me, team, 0, 0, 91);
            }
        }
    }

    /**
     * The referee blows for the foul the tackle code recorded: the offender is booked when the
     * foul was bad (type 3), and the other side gets a free kick where it happened, or a penalty
     * when that was in the offender's own penalty area.
     */
    static void foul() {
        int offenders = setPieceSide ^ 1;
        boolean penalty = isNearGoal(new int[] {refX, refY, 0}, ActorStateMachine.teamFlags[offenders][0] & 1);
        ActorStateMachine.objectState[10] = 0x100;
        // A pass under way is not played on: its end would enter the state that follows it, which
        // now names the referee's decision; nor is it waited for, which would keep its receiver
        // choosing team-mates (and the camera's player) while the free kick is taken.
        stopPasses();
        ActorStateMachine.teamFlags[offenders][10]++;
        if (setPieceType == 3 && foulOffender != null) {
            boolean sentOff = ++foulOffender[43] == 2;
            if (sentOff) {
                // Sent off: the update moves a player with two bookings only in action 75, his
                // walk to the touchline and off the pitch.
                ActorStateMachine.applyMoveEffect(foulOffender, offenders, 0, 16007, 75);
            }
            if ((ActorStateMachine.teamFlags[offenders][0] & 2) != 0) {
                // The human's squad keeps its bookings, as it keeps its injuries (action 81): a
                // warning each (bits 0x7); a sending-off or a third warning bans the player
                // for a match (bits 0x38) and ends his warnings. The second byte of his stats
                // counts his bookings, as action 81 counts injuries in the top byte.
                GameRenderer.squadState[20 + foulOffender[45]] += 1 << 8;
                int kept = GameRenderer.squadState[foulOffender[45]];
                int warnings = (kept & 7) + 1;
                GameRenderer.squadState[foulOffender[45]] = sentOff || warnings == 3 ? kept & ~0x3f | 1 << 3 : kept & ~7 | warnings;
            }
            setState(65536, -1, 0x10000000, 40);
        } else {
            setState(4, -1, 0x10000000, 40);
        }
        if (penalty) {
            setPieceType = 4;
        }
    }

    /**
     * A penalty is on its way: it counts when it goes in, and is missed when it goes wide or over,
     * or stops short; a keeper's save is recorded where he takes the ball.
     */
    private static void penaltyTaken() {
        int[] ball = ActorStateMachine.objectState;
        boolean moving = ball[3] != 0 || ball[4] != 0 || (ball[10] & 0x60) != 0;
        int conceded = goalConceded(ball);
        int out = outOfPitch(ball);
        if (gameState == 2 && penaltyResolved) {
            // The kick is under way (the run-up's end enters state 2): where the ball goes, or who
            // takes it, decides it now; a ball lying still is judged once the strike has had its
            // time, however long the taker aimed (the aim's wait may be over).
            penaltyResolved = false;
            stateTimer = 30;
        }
        if (conceded >= 0) {
            int scorers = conceded ^ 1;
            if (periodIndex == 4 || gameMode == 3) {
                recordPenalty(true);
            } else {
                ActorStateMachine.teamFlags[scorers][6]++;
                currentTeam = scorers ^ 1;
                setState(1, 512, -1, 60);
                Platform.openMenu(true, 2);
            }
        } else if (out != 0 || gameState == 2 && !moving && (ball[10] & 0x80) == 0 && stateTimer == 0) {
            // A ball lying still is a miss once struck (state 2), not while the taker runs up.
            if (periodIndex == 4 || gameMode == 3) {
                recordPenalty(false);
            } else {
                restart(out == 0 ? 2 : out, currentTeam ^ 1);
            }
        }
    }

    /**
     * The pass reached a player who was offside when it was played: the call shows, and the
     * defending side gets a free kick where he stood.
     */
    static void offside() {
        offsideCheckState = 0;
        setPieceSide = offsideCheckTeam;
        setPieceType = 1;
        refX = offsideCheckX;
        refY = offsideCheckY;
        ActorStateMachine.objectState[10] = 0x100;
        startReplay(524288);
    }

    /**
     * A substitution confirmed in the lineup takes effect when play goes on: the substitute that
     * the menu loaded takes the place, the role and the name row of the player he replaces.
     */
    private static void substitute() {
        int[] on = ActorStateMachine.substitutes[GameRenderer.substitutionsOnPitch++ * 2 + 1];
        int[] off = ActorStateMachine.actorSlots[getActiveTeam()][on[13]];
        off[11] = on[11];
        off[12] = on[12];
        off[54] = on[54];
        for (int i = 28; i < 46; ++i) {
            if (i != 40 && i != 41) {
                off[i] = on[i];
            }
        }
    }

    /** The device's keys in the last replay frame. */
    private static int replayKeys;

    /**
     * The last seconds of play are shown again: 131072 after a goal, 524288 with the offside
     * line. It ends by itself after a while or when the player skips it.
     */
    static void startReplay(int state) {
        Platform.startPlayback(true);
        // Platform opens the replay held; it runs from the oldest frame until the player holds it.
        Platform.forward = false;
        setState(state, -1, -1, 600);
    }

    /**
     * A replay frame: FIRE plays or holds, the step keys that the control bar shows for the
     * orientation move frame by frame, and the soft key shows the newest frame and ends it;
     * then the kick-off follows a goal, and the free kick an offside call.
     */
    private static void replay() {
        // Platform reads the device's keys after this frame and before the game's own copy of
        // them, so the replay goes by the device's keys too.
        int keys = SoundManager.heldKeys;
        int back = Platform.orientation == 1 ? SoundManager.KEY_UP : Platform.orientation == 2 ? SoundManager.KEY_DOWN : SoundManager.KEY_LEFT;
        int ahead = Platform.orientation == 1 ? SoundManager.KEY_DOWN : Platform.orientation == 2 ? SoundManager.KEY_UP : SoundManager.KEY_RIGHT;
        Platform.pendingLeft = (keys & back) != 0;
        Platform.musicOn = (keys & ahead) != 0;
        if ((replayKeys & SoundManager.KEY_FIRE) != 0) {
            // Platform toggles on FIRE in every frame it finds it, so only a new press reaches it.
            SoundManager.heldKeys &= ~SoundManager.KEY_FIRE;
        }
        replayKeys = keys;
        if ((keys & SoundManager.KEY_SOFT_LEFT) != 0) {
            stateTimer = 1;
        } else if (stateTimer == 0) {
            Platform.startPlayback(false);
            if (gameState == 524288) {
                // The free kick is set up at once, and its wait shows the call (substate 0x2000).
                refereeDone();
                substate = 0x2000;
            } else {
                kickOff(currentTeam);
            }
        }
    }

    /** After the booking the referee's decision shows; after that the free kick is set up. */
    static void refereeDone() {
        if (gameState == 65536) {
            setState(4, -1, 0x10000000, 40);
            return;
        }
        if (gameState == 4 && (nextState == 64 || nextState == 0x1000000 || nextState == 0x4000000)) {
            // A throw-in, corner or goal kick: its taker is on his way, and it is taken now.
            setState(nextState, nextState == 64 ? 0x20000 : -1, -1, 40);
            return;
        }
        int[] ball = ActorStateMachine.objectState;
        int team = setPieceSide;
        currentTeam = team;
        boolean attacksHigh = (ActorStateMachine.teamFlags[team][0] & 1) == 0;
        int x = refX;
        int y = refY;
        if (setPieceType == 4) {
            x = 8471;
            y = attacksHigh ? 32015 - 2800 : 2800;
        }
        ball[0] = MathUtil.max(0, MathUtil.min(x, 16942));
        ball[1] = MathUtil.max(0, MathUtil.min(y, 32015));
        ball[2] = ball[3] = ball[4] = ball[5] = 0;
        ball[10] = 0;
        // The fouled player no longer runs with the ball, nor takes the restart's FIRE as his own;
        // no pass begun before the free kick goes on or is waited for (see foul).
        stopPlayersIn(9);
        stopPasses();
        stopHolder();
        int[] taker = findNearestPlayer(ball, team, 4);
        setPieceTaker = taker;
        outOfPlay = true;
        ActorStateMachine.applyMoveEffect(taker, team, ball[0], ball[1] + (attacksHigh ? -300 : 300), 11);
        placeAim(attacksHigh);
        if (setPieceType == 4) {
            bannerPlayer = taker;
            bannerTeam = team;
            setState(1024, 0x4000, -1, 120);
        } else {
            setState(8192, -1, 4096, 60);
        }
    }

    /**
     * Restarts: once the taker stands at the spot the restart waits for him; the human's taker
     * plays on FIRE, the computer's when the wait is over or its own choice is made. When the
     * ball is in play again, open play resumes.
     */
    private static void setPiece(int pressed) {
        int[] taker = setPieceTaker;
        if (taker == null) {
            return;
        }
        if (gameState == 0x1000000 && taker[22] == 12) {
            setState(32, -1, -1, 60);
        }
        if (gameState == 1 && substate == 32 && taker[22] == 29) {
            // The keeper who has caught the ball walks with it to the edge of his area.
            taker[14] = 8471;
            taker[15] = (ActorStateMachine.teamFlags[teamOf(taker)][0] & 1) == 0 ? 3900 : 32015 - 3900;
        }
        if (gameState == 0x20000000 && taker[22] == 29) {
            // The keeper has the ball at the edge of his area and gets ready to release it.
            ActorStateMachine.applyMoveEffect(taker, teamOf(taker), 0, 0, 12);
            stateTimer = 60;
            // He throws to the team-mate nearest the aim point ahead of him, never to himself
            // (mode 4 leaves out the keeper): with no one to throw to, the ball would drop at his
            // feet and he would catch it again, and again.
            placeAim((ActorStateMachine.teamFlags[currentTeam][0] & 1) == 0);
            nearestPlayer = selectedPlayer = findNearestPlayer(aimPoint, currentTeam, 4);
            pendingShot = true;
        }
        if (gameState == 32 || gameState == 0x4000000 || gameState == 0x20000000 || gameState == 8192 || gameState == 2048
                || gameState == 64 && substate != 0x80000 || gameState == 1024 && (substate == 0x4000 || substate == 0x8000)) {
            boolean shot = gameState == 2048 || gameState == 1024;
            if ((ActorStateMachine.teamFlags[currentTeam][0] & 2) != 0) {
                if ((gameState == 8192 || gameState == 1024) && PowerMeter.mode != 1) {
                    moveAim();
                }
                if ((pressed & SoundManager.KEY_FIRE) != 0 && shot && PowerMeter.mode != 1) {
                    // A shot's first FIRE starts the power bar over the taker (substate 0x8000 at
                    // a penalty); the second stops it, and a stop in its zone is a good shot.
                    PowerMeter.startMeter(1, Integer.MAX_VALUE, 0, taker[29]);
                    shootMicroGame();
                    if (gameState == 1024) {
                        substate = 0x8000;
                    }
                } else if ((pressed & SoundManager.KEY_FIRE) != 0) {
                    PowerMeter.stopIfRunning();
                    shootRequested = !shot;
                    passPending = shot;
                    if (shot) {
                        // Aimed with the keys and the bar: a targeted shot.
                        ActorStateMachine.activeSlot = 3;
                    }
                    if (gameState == 32) {
                        // The throw goes to the team-mate it was aimed at (its action reads him
                        // from [25]), never back to the taker, whose throw would land on the line
                        // and go out again.
                        int[] to = selectedPlayer != null && selectedPlayer != taker ? selectedPlayer : findNearestPlayer(taker, currentTeam, 0);
                        taker[25] = to[13] << 1 | currentTeam;
                    }
                    if (gameState == 8192) {
                        // A free kick aimed into the goal mouth is a shot at goal (state 2048).
                        int toGoal = (ActorStateMachine.teamFlags[currentTeam][0] & 1) == 0 ? 32015 - aimPoint[1] : aimPoint[1];
                        if (toGoal < 1500 && MathUtil.abs(aimPoint[0] - 8471) < 1500) {
                            nextState = 2048;
                        }
                    }
                }
            } else {
                // The computer's pick starts its pass with no state of its own to follow, which
                // must not replace the state that follows this restart.
                int next = nextState;
                ActorStateMachine.pickTarget();
                nextState = next;
                // pickTarget counts down the wait of a keeper's release and a goal kick as well,
                // so there the timer can pass 0 between two of these checks.
                if (stateTimer == 0 || stateTimer < 0 && (gameState & 0x24000000) != 0) {
                    shootRequested = !shot;
                    passPending = shot;
                }
            }
        }
        if ((gameState == 16 || gameState == 256 || gameState == 4096 || gameState == 64 && substate == 0x80000)
                && taker[22] != 23 && taker[22] != 15 && taker[22] != 18 && taker[22] != 22 && taker[22] != 30) {
            setState(2, -1, -1, -1);
        }
    }

    /**
     * The last player on the ball stops what he was doing with it (a header, a chest-down), which
     * would end with him running off with the restart's ball.
     */
    private static void stopHolder() {
        int holder = ActorStateMachine.objectState[14];
        ActorStateMachine.applyMoveEffect(ActorStateMachine.actorSlots[holder & 1][holder >> 1], holder & 1, 0, 0, 0);
    }

    /**
     * No pass or shot under way goes on (37, 38), nor is a pass waited for (10): their ends would
     * enter the state that follows them while play has stopped.
     */
    private static void stopPasses() {
        stopPlayersIn(37);
        stopPlayersIn(38);
        stopPlayersIn(10);
    }

    /** Every player of both sides in the given action stands still (action 0). */
    private static void stopPlayersIn(int action) {
        for (int side = 0; side < 2; ++side) {
            for (int slot = 0; slot < 11; ++slot) {
                if (ActorStateMachine.actorSlots[side][slot][22] == action) {
                    ActorStateMachine.applyMoveEffect(ActorStateMachine.actorSlots[side][slot], side, 0, 0, 0);
                }
            }
        }
    }

    /**
     * The aim point of a restart starts 3000 ahead of the ball, towards the goal the team
     * attacks; the team-mate nearest it is the one the camera shows in the own half.
     */
    private static void placeAim(boolean attacksHigh) {
        int[] ball = ActorStateMachine.objectState;
        aimPoint[0] = ball[0];
        aimPoint[1] = MathUtil.max(0, MathUtil.min(ball[1] + (attacksHigh ? 3000 : -3000), 32015));
        aimPoint[2] = 0;
        selectedPlayer = findNearestPlayer(aimPoint, currentTeam, 0);
    }

    /**
     * The human's free kick or penalty: the direction keys move the aim point, and the kick goes
     * to the team-mate nearest it.
     */
    private static void moveAim() {
        int dx = (keyState & SoundManager.KEY_RIGHT) != 0 ? 128 : (keyState & SoundManager.KEY_LEFT) != 0 ? -128 : 0;
        int dy = (keyState & SoundManager.KEY_DOWN) != 0 ? 128 : (keyState & SoundManager.KEY_UP) != 0 ? -128 : 0;
        aimPoint[0] = MathUtil.max(0, MathUtil.min(aimPoint[0] + dx, 16942));
        aimPoint[1] = MathUtil.max(0, MathUtil.min(aimPoint[1] + dy, 32015));
        selectedPlayer = findNearestPlayer(aimPoint, currentTeam, 0);
    }

    /**
     * The computer's side of open play: in each team the player nearest a free ball goes for it,
     * the nearest defender presses the holder, and everyone else keeps his place in the team's
     * shape around the ball.
     */
    private static void tactics() {
        int[] ball = ActorStateMachine.objectState;
        if (frameCounter % 6 == 0) {
            ResourceLoader2.shapeAroundBall();
        }
        for (int team = 0; team < 2; ++team) {
            int[] nearest = findNearestPlayer(ball, team, 4);
            boolean human = (ActorStateMachine.teamFlags[team][0] & 2) != 0;
            if (nearest == null || human && nearest == ActorStateMachine.activeActor) {
                continue;
            }
            boolean held = (ball[10] & 0x80) != 0;
            int action = nearest[22];
            if (action == 0 || action == 71 || action == 1) {
                if (!held) {
                    ActorStateMachine.applyMoveEffect(nearest, team, 0, 0, 34);
                } else if ((ball[14] & 1) != team) {
                    nearest[25] = ball[14];
                    ActorStateMachine.applyMoveEffect(nearest, team, 0, 0, 93);
                }
            }
            int[] keeper = ActorStateMachine.actorSlots[team][0];
            // He takes his place only with the ball away from him: stepPosition divides by his
            // distance to it, which the ball cannot close in one frame from 8.
            if (keeper[22] == 26 && keeper[27] > 8 && frameCounter % 4 == 0) {
                ActorStateMachine.applyMoveEffect(keeper, team, 0, 0, 27);
            }
        }
        ActorStateMachine.pickTarget();
    }

    /**
     * One frame of the ball's own movement, unless a player holds or carries it: along a kick's
     * path, or in flight under gravity, bouncing when it lands, and rolling with friction.
     */
    static void moveBall() {
        int[] ball = ActorStateMachine.objectState;
        if ((ball[10] & 0x20080) != 0) {
            return;
        }
        int x = ball[0];
        int y = ball[1];
        int z = ball[2];
        if ((ball[10] & 0x60) != 0 && (ball[10] & 0x400) == 0) {
            int t = ball[3] + ball[4];
            ball[3] = t;
            interpolatePosition(ball, t, ActorStateMachine.flightPaths[0]);
            if (t >= 256) {
                // The ball leaves the path at the pace of its last whole step, whatever part of
                // a step took it to the end (a shot carries on over the goal line it aims at).
                interpolatePosition(lastMove, 256 - ball[4], ActorStateMachine.flightPaths[0]);
                ball[3] = ball[0] - lastMove[0];
                ball[4] = ball[1] - lastMove[1];
                ball[5] = ball[2] - lastMove[2];
                ball[10] &= ~0x60;
            }
        } else {
            ball[0] += ball[3];
            ball[1] += ball[4];
            ball[2] += ball[5];
            if (ball[2] > 0 || ball[5] > 0) {
                ball[5] -= gravity;
            }
            if (ball[2] <= 0) {
                ball[2] = 0;
                if (ball[5] < -2 * gravity) {
                    ball[5] = -ball[5] >> 1;
                    ballBouncing = true;
                } else {
                    ball[5] = 0;
                    // Divided, not shifted: a shift rounds a negative pace down, so a slow roll
                    // towards 0 on either axis kept its pace and never came to rest.
                    ball[3] = ball[3] * friction / 512;
                    ball[4] = ball[4] * friction / 512;
                }
            }
        }
        lastMove[0] = ball[0] - x;
        lastMove[1] = ball[1] - y;
        lastMove[2] = ball[2] - z;
    }

    /** The goal's posts across the pitch and its crossbar's height. */
    static final int POST_LEFT = 7447;
    static final int POST_RIGHT = 9495;
    static final int CROSSBAR = 600;

    /** The team whose goal the ball has just entered between the posts and under the bar, or -1. */
    static int goalConceded(int[] ball) {
        if (ball[1] >= 0 && ball[1] <= 32015) {
            return -1;
        }
        // Judged where the ball crossed the goal line, when it did so in this frame's move.
        int over = ball[1] < 0 ? -ball[1] : ball[1] - 32015;
        int dy = MathUtil.abs(lastMove[1]);
        int x = ball[0];
        int z = ball[2];
        if (over <= dy) {
            x -= lastMove[0] * over / dy;
            z -= lastMove[2] * over / dy;
        }
        if (x <= POST_LEFT || x >= POST_RIGHT || z >= CROSSBAR) {
            return -1;
        }
        // The team that defends the y = 0 end is the one attacking y = 32015, direction bit 0.
        boolean atZero = ball[1] < 0;
        return ((ActorStateMachine.teamFlags[0][0] & 1) == 0) == atZero ? 0 : 1;
    }

    /** Where the ball left the pitch: 0 still in play, 1 over a touchline, 2 over a goal line. */
    static int outOfPitch(int[] ball) {
        if (ball[0] < 0 || ball[0] > 16942) {
            return 1;
        }
        return ball[1] < 0 || ball[1] > 32015 ? 2 : 0;
    }

    /**
     * The rules of open play each frame: goals, the ball leaving the pitch, possession and the
     * clock with the end of each period.
     */
    private static void playRules() {
        int[] ball = ActorStateMachine.objectState;
        int conceded = goalConceded(ball);
        if (conceded >= 0) {
            int scorers = conceded ^ 1;
            ActorStateMachine.teamFlags[scorers][6]++;
            ball[10] |= 0x100;
            ball[3] = ball[4] = ball[5] = 0;
            scorerTeam = scorers;
            scorerIndex = 10;
            Platform.frameGroup = 2;
            Platform.pauseFlag = true;
            ActorStateMachine.setPhase(scorers, 7);
            playEventSound(3);
            currentTeam = conceded;
            setState(1, 512, -1, 60);
            // The commentator sums up the score after the goal.
            Platform.openMenu(true, 2);
            return;
        }
        int out = outOfPitch(ball);
        if (out != 0) {
            restart(out, (ball[14] & 1) ^ 1);
            return;
        }
        ActorStateMachine.teamFlags[currentTeam][7]++;
        elapsedMs += 84;
        updateClock();
        if (minutes >= (periodIndex < 2 ? 45 : 15)) {
            playEventSound(15);
            boolean level = ActorStateMachine.teamFlags[0][6] == ActorStateMachine.teamFlags[1][6];
            // A level match goes on to extra time and then to the shoot-out, except in the league,
            // which counts draws; otherwise the second half or extra time ends it.
            if (periodIndex >= 1 && (!level || gameMode != 1 || GameRenderer.nextAction == 1)) {
                ActorStateMachine.bestSlot = ActorStateMachine.findBestSlot(getActiveTeam());
                setState(0x40000000, -1, -1, 100);
                Platform.openMenu(true, 3);
            } else {
                setState(8, -1, -1, 60);
                // The score at the break.
                Platform.openMenu(true, 1);
            }
        }
    }

    /**
     * The ball has left the pitch (1 over a touchline, 2 over a goal line) and team restarts:
     * a throw-in where it went out, a corner when the defenders put it over their own line, else
     * a goal kick. The taker goes to the spot.
     */
    static void restart(int out, int team) {
        int[] ball = ActorStateMachine.objectState;
        currentTeam = team;
        outOfPlay = true;
        // Nobody waits any more for a pass that went out, and no pass or shot begun before it
        // went out goes on: its end would enter the restart's state and skip the call.
        stopPasses();
        stopHolder();
        ball[10] = 0;
        ball[3] = ball[4] = ball[5] = ball[2] = 0;
        int x = MathUtil.max(0, MathUtil.min(ball[0], 16942));
        int y = MathUtil.max(0, MathUtil.min(ball[1], 32015));
        int state;
        int[] taker;
        boolean attacksHigh = (ActorStateMachine.teamFlags[team][0] & 1) == 0;
        if (out == 1) {
            state = 0x1000000;
            taker = findNearestPlayer(new int[] {x, y, 0}, team, 4);
        } else if ((y > 16007) == attacksHigh) {
            state = 64;
            x = x < 8471 ? 0 : 16942;
            taker = findNearestPlayer(new int[] {x, y, 0}, team, 4);
        } else {
            state = 0x4000000;
            x = 8471;
            y = y < 16007 ? 1405 : 32015 - 1405;
            taker = ActorStateMachine.actorSlots[team][0];
        }
        ball[0] = x;
        ball[1] = y;
        placeTaker(taker);
        ResourceLoader2.shapeAroundBall();
        // The referee's call (state 4) shows the restart's label before it is taken.
        setState(4, -1, state, 40);
    }

    /** The restart's taker goes to the ball, and the aim point is placed ahead of it. */
    static void placeTaker(int[] taker) {
        int[] ball = ActorStateMachine.objectState;
        setPieceTaker = taker;
        ActorStateMachine.applyMoveEffect(taker, currentTeam, ball[0], ball[1], 11);
        placeAim((ActorStateMachine.teamFlags[currentTeam][0] & 1) == 0);
    }

    /** Sets up the next shoot-out kick: its taker, and the aim state with the AI's wait. */
    private static void setupPenalty() {
        // Nothing is decided while the taker walks up to the ball and touches it.
        penaltyResolved = true;
        bannerTeam = currentTeam = kickRound & 1;
        // A player sent off takes no kick: the next one down the side does.
        int slot = 10 - (kickRound >> 1) % 10;
        while (ActorStateMachine.actorSlots[bannerTeam][slot][43] == 2 && slot > 1) {
            --slot;
        }
        bannerPlayer = ActorStateMachine.actorSlots[bannerTeam][slot];
        int[] ball = ActorStateMachine.objectState;
        ball[0] = 8471;
        ball[1] = 32015 - 2800;
        ball[2] = ball[3] = ball[4] = ball[5] = 0;
        ball[10] = 0;
        ActorStateMachine.applyMoveEffect(bannerPlayer, bannerTeam, ball[0], ball[1] - 600, 11);
        // Every kick goes at the goal by y = 32015, as ActorStateMachine aims a shoot-out's shots:
        // the defending keeper stands in it and keeps to it (his side's direction bit set), the
        // taker's keeper stands at the other end. The last kick's keeper lets go of the ball.
        for (int side = 0; side < 2; ++side) {
            int[] keeper = ActorStateMachine.actorSlots[side][0];
            ActorStateMachine.teamFlags[side][0] = (short) (ActorStateMachine.teamFlags[side][0] & ~1 | (side == bannerTeam ? 0 : 1));
            keeper[0] = 8471;
            keeper[1] = side == bannerTeam ? 600 : 31415;
            ActorStateMachine.applyMoveEffect(keeper, side, 0, 0, 26);
        }
        setPieceTaker = bannerPlayer;
        placeAim(true);
        setState(1024, 0x4000, -1, 120);
    }

    /** The human team: the side whose flags carry bit 2. */
    public static int getActiveTeam() {
        return (ActorStateMachine.teamFlags[0][0] & 2) != 0 ? 0 : 1;
    }

    /**
     * The player of team nearest pos, never pos itself, skipping players sent off or parked off
     * the pitch; mode 4 also skips the keeper, unless he is all his side has left (its restarts
     * would wait for good for a taker). Sets nearestDistance in world units.
     */
    public static int[] findNearestPlayer(int[] pos, int team, int mode) {
        int[] best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = mode == 4 ? 1 : 0; i < 11; ++i) {
            int[] p = ActorStateMachine.actorSlots[team][i];
            if (p == pos || p[43] == 2 || p[0] < -2000 || p[1] < -2000) {
                continue;
            }
            int d = distance(p[0] - pos[0], p[1] - pos[1]);
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        if (best == null && mode == 4) {
            return findNearestPlayer(pos, team, 0);
        }
        nearestDistance = bestDistance;
        return best;
    }

    /** The length of (dx, dy) in world units, without overflow for any two points on the pitch. */
    static int distance(int dx, int dy) {
        return MathUtil.sqrt((dx >> 4) * (dx >> 4) + (dy >> 4) * (dy >> 4)) << 4;
    }

    /** The distance between two actors in units of 256, the unit of actor[27]. */
    public static int distanceBetween(int[] a, int[] b) {
        return distance(a[0] - b[0], a[1] - b[1]) >> 8;
    }

    /**
     * Puts obj[0..2] at t/256 along the cubic path whose four control points c holds at a quarter
     * of their size.
     */
    public static void interpolatePosition(int[] obj, int t, int[] c) {
        t = MathUtil.max(0, MathUtil.min(t, 256));
        for (int k = 0; k < 3; ++k) {
            int a = lerp(c[k], c[3 + k], t);
            int b = lerp(c[3 + k], c[6 + k], t);
            int d = lerp(c[6 + k], c[9 + k], t);
            obj[k] = lerp(lerp(a, b, t), lerp(b, d, t), t) << 2;
        }
    }

    private static int lerp(int a, int b, int t) {
        return a + ((b - a) * t >> 8);
    }

    /** Whether pos lies in the penalty area of the goal a team with this direction bit defends. */
    public static boolean isNearGoal(int[] pos, int directionBit) {
        return MathUtil.abs(pos[0] - 8471) < 5149 && (directionBit == 0 ? pos[1] < 4213 : pos[1] > 27802);
    }

    /** Whether the ball lies in the half the team on the ball attacks. */
    public static boolean isAttackingHalf() {
        int y = ActorStateMachine.objectState[1];
        return (ActorStateMachine.teamFlags[currentTeam][0] & 1) == 0 ? y > 16007 : y < 16007;
    }

    /** Makes player the holder of the ball. */
    public static void attachBall(int[] player, int[] ball) {
        ball[14] = player[13] << 1 | teamOf(player);
        ball[10] |= 0x80;
        ball[2] = 0;
        ball[5] = 0;
    }

    /** The team an actor plays for. */
    static int teamOf(int[] actor) {
        for (int i = 0; i < 11; ++i) {
            if (ActorStateMachine.actorSlots[1][i] == actor) {
                return 1;
            }
        }
        return 0;
    }

    /** Drops a request the dribbler cannot carry out; kind 1 is a through ball. */
    public static void abortAction(int kind) {
        if (kind == 1) {
            runPassRequested = false;
        }
        ++cancelCount;
    }

    /**
     * Takes a team's set-up from the menu: [0] 1 for the home side (its attacking direction),
     * [1] the formation, [2] the tactic, [5..9] the kit colours. The caller reuses buf, so the
     * values are copied.
     */
    public static void copyPlayerState(int team, int[] buf) {
        ActorStateMachine.teamFlags[team][0] = (short) buf[0];
        ActorStateMachine.teamFlags[team][4] = (short) buf[1];
        ActorStateMachine.teamFlags[team][5] = (short) buf[2];
        for (int i = 0; i < 5; ++i) {
            Platform.ghostPath[team][i] = buf[5 + i];
        }
    }

    /**
     * Ball contact for a player near the ball: 0x400 when the ball is within his reach, and when
     * an opponent holds it in open play, 0x4000000 on body contact (0x2000000 too for a sliding
     * tackle); out of play, a keeper with the ball in his hands is not tackled.
     */
    public static void markGridCells(int[] player, int packedSlot) {
        int[] ball = ActorStateMachine.objectState;
        int reach = player[11] + ball[11];
        int dx = ball[0] - player[0];
        int dy = ball[1] - player[1];
        // While the ball lies still out of open play, only the restart's taker may play it. No
        // one plays it out of a keeper's hands (0x20000), nor touches his own pass on its path
        // (0x20), and a keeper takes it off no team-mate's feet: a team-mate beside the keeper
        // took it from his hands, or the keeper caught his own throw, or took it back from the
        // team-mate he threw it to, and caught and threw it again for good.
        boolean waiting = (ball[10] & 0x20000) != 0 || (ball[10] & 0x20) != 0 && ball[14] == packedSlot
                || player[13] == 0 && (ball[10] & 0x80) != 0 && (ball[14] & 1) == (packedSlot & 1)
                || gameState != 2 && ball[3] == 0 && ball[4] == 0 && ball[5] == 0 && player != setPieceTaker;
        if (!waiting && MathUtil.abs(dx) < reach && MathUtil.abs(dy) < reach && dx * dx + dy * dy < reach * reach
                && ball[2] <= player[12] + (player[13] == 0 ? player[12] : 0)) {
            player[10] |= 0x400;
        }
        if (gameState == 2 && (ball[10] & 0x80) != 0 && (ball[14] & 1) != (packedSlot & 1)) {
            int[] holder = ActorStateMachine.actorSlots[ball[14] & 1][ball[14] >> 1];
            int hx = holder[0] - player[0];
            int hy = holder[1] - player[1];
            int contact = player[11] + holder[11];
            if (hx * hx + hy * hy < contact * contact) {
                player[10] |= 0x4000000;
                if (player[22] == 91) {
                    player[10] |= 0x2000000;
                }
            }
        }
    }

    /** Sound ids and the track (snd0 to snd8) each plays; the title music loops. */
    private static final int[] soundTracks = {0, 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4, 5, 6, 7};

    /** The one way to sound: id 0 the title music, 15 the whistle, 14 a foul, 11 a clearance. */
    public static void playEventSound(int id) {
        SoundManager.playTrack(soundTracks[id & 15], id == 0 ? 2 : 0);
    }

    /** Starts the clock for halves of realMinutes minutes of play. */
    public static void startClock(int realMinutes) {
        periodLimitMs = realMinutes * 60000 / 45;
        periodIndex = 0;
        minutes = seconds = elapsedMs = 0;
    }

    /** Sets the displayed minutes and seconds from the time played in the period. */
    public static void updateClock() {
        minutes = elapsedMs / periodLimitMs;
        seconds = (elapsedMs % periodLimitMs) * 60 / periodLimitMs;
    }

    /** Starts a period: the teams change ends for periods 1 and 3, and play starts from the centre. */
    public static void startPeriod(int period) {
        periodIndex = period;
        minutes = seconds = elapsedMs = 0;
        for (int team = 0; team < 2; ++team) {
            if (period == 1 || period == 3) {
                ActorStateMachine.teamFlags[team][0] ^= 1;
            }
            for (int i = 0; i < 11; ++i) {
                ActorStateMachine.actorSlots[team][i][53] = (ActorStateMachine.teamFlags[team][0] & 1) != 0 ? 128 : 0;
            }
        }
        if (period == 4) {
            kickRound = 0;
            penaltyTaken = new boolean[2][5];
            ActorStateMachine.teamFlags[0][15] = ActorStateMachine.teamFlags[1][15] = 0;
            setupPenalty();
            return;
        }
        // The other team kicks off the second half and the second half of extra time.
        currentTeam = (period & 1) == 0 ? kickOffTeam : kickOffTeam ^ 1;
        kickOff(currentTeam);
    }

    /** Restarts the current round without touching the clock. */
    public static void resetRound() {
        kickOff(currentTeam);
    }

    /** Records a shoot-out kick as scored or missed and sets up the next one or the result. */
    public static void recordPenalty(boolean scored) {
        if (penaltyResolved) {
            return;
        }
        penaltyResolved = true;
        int team = kickRound & 1;
        penaltyTaken[team][(kickRound % 10) >> 1] = scored;
        if (scored) {
            ActorStateMachine.teamFlags[team][15]++;
            if (gameMode == 3) {
                // Penalty mode's score is the shoot-out's: the scoreboard, the score card and the
                // result read the goals.
                ActorStateMachine.teamFlags[team][6]++;
            }
        }
        ++kickRound;
        setState(1, 0x1000, -1, 40);
        nextState = shootOutOver() ? 0x40000000 : 1024;
        if (nextState == 0x40000000) {
            // The commentator names the shoot-out's winner.
            Platform.openMenu(true, 8);
        }
    }

    /**
     * Whether the shoot-out is decided: after five kicks each the better side wins, sooner when
     * the other cannot catch up, and after that the first round one side wins.
     */
    static boolean shootOutOver() {
        int a = ActorStateMachine.teamFlags[0][15];
        int b = ActorStateMachine.teamFlags[1][15];
        int takenA = (kickRound + 1) >> 1;
        int takenB = kickRound >> 1;
        if (kickRound < 10) {
            return a + 5 - takenA < b || b + 5 - takenB < a;
        }
        return (kickRound & 1) == 0 && a != b;
    }

    /** Keeps the last key codes; no sequence switches anything on. */
    public static void matchKeySequence(int keyCode) {
        keyHistory = keyHistory << 8 | keyCode & 0xff;
    }

    /**
     * Loading sections 0 to 2 of a match: the ball and the replay, the teams' places, the first
     * state. A failure asks Device to run the section again.
     */
    public static void loadSection(int section) {
        try {
            switch (section) {
                case 0:
                    ActorStateMachine.resetKickoff();
                    Platform.resetReplayBuffer();
                    break;
                case 1:
                    kickOffTeam = currentTeam;
                    break;
                default:
                    if (!GameRenderer.changed && gameState == 0) {
                        if (gameMode == 3) {
                            startPeriod(4);
                        } else {
                            ActorStateMachine.setPhase(0, 4);
                            ActorStateMachine.setPhase(1, 4);
                            setState(1, 1, -1, 60);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            if (DebugLog.enabled) {
                DebugLog.log("GameLogic.loadSection " + section + ": " + e);
            }
            Device.skipRequested = 1;
        }
    }

    /** One frame of the match; cancel is a back or pause request from Device. */
    public static void tick(boolean cancel) {
        int pressed = keyState & ~lastKeys;
        lastKeys = keyState;
        boolean cutScene = gameState == 1 && (substate & 0x1001) != 0;
        boolean replaying = gameState == 131072 || gameState == 524288;
        if (cancel || (pressed & (SoundManager.KEY_SOFT_LEFT | SoundManager.KEY_SOFT_RIGHT)) != 0 && !cutScene && !replaying) {
            GameRenderer.gameState[1] = 0;
            Device.setScreen(7);
            return;
        }
        ++frameCounter;
        if (stateTimer > 0) {
            --stateTimer;
        }
        if (replaying) {
            replay();
            return;
        }
        if (gameMode == 5) {
            drill();
            if (Device.screen != 6) {
                return;
            }
        }
        if (GameRenderer.substitutionsOnPitch < GameRenderer.substitutionCount) {
            substitute();
        }
        if (gameState == 1 && (substate & 0x120f) != 0 && (stateTimer == 0 || cutScene && (pressed & SoundManager.KEY_FIRE) != 0)) {
            nextCutScene();
        }
        if (gameState == 0x400000 && (stateTimer == 0 && (ActorStateMachine.teamFlags[currentTeam][0] & 2) == 0
                || (pressed & SoundManager.KEY_FIRE) != 0 && (ActorStateMachine.teamFlags[currentTeam][0] & 2) != 0)) {
            // The kick-off: the taker plays the ball to his side and open play begins.
            passPending = true;
            int[] ball = ActorStateMachine.objectState;
            ball[4] = (ActorStateMachine.teamFlags[currentTeam][0] & 1) == 0 ? -300 : 300;
            ball[3] = (frameCounter & 1) == 0 ? 200 : -200;
        }
        if (offsideCheckState == 4 && gameState == 2 && --offsideCheckDelay <= 0) {
            offside();
        } else if (setPieceTimer > 0 && --setPieceTimer == 0 && setPieceType >= 2 && gameState == 2) {
            foul();
        } else if ((gameState == 65536 || gameState == 4) && stateTimer == 0 || gameState == 0x10000000) {
            // A pass that ends during the decision enters the state that follows it, the free
            // kick's (0x10000000), which is set up as the decision's end sets it up.
            refereeDone();
        }
        // A shoot-out kick is judged until it is decided, also once its contact has put the game
        // in state 2; open play's rules do not apply to it.
        boolean shootOut = periodIndex == 4 || gameMode == 3;
        if (gameState == 1024 && substate == 65536 || gameState == 2 && shootOut) {
            penaltyTaken();
        }
        if (gameState == 2) {
            playerControl(pressed);
            tactics();
        } else {
            setPiece(pressed);
        }
        if (PowerMeter.mode == 1) {
            PowerMeter.setZones(PowerMeter.zones);
        }
        // A player sent off walks off the pitch (action 75), whatever action play gave him since.
        for (int side = 0; side < 2; ++side) {
            for (int slot = 0; slot < 11; ++slot) {
                int[] p = ActorStateMachine.actorSlots[side][slot];
                if (p[43] == 2 && p[0] > -2000 && p[22] != 75) {
                    ActorStateMachine.applyMoveEffect(p, side, 0, 16007, 75);
                }
            }
        }
        ActorStateMachine.update();
        moveBall();
        if (gameState == 2 && !shootOut) {
            playRules();
        } else if (gameState == 8 && stateTimer == 0) {
            // The period is over: the menu opens, and closing it starts the next period, the one
            // after this (a scenario's set-up sets only periodIndex).
            currentPeriod = periodIndex;
            GameRenderer.gameState[1] = 1;
            setState(128, -1, -1, -1);
            Device.setScreen(7);
        } else if (gameState == 0x40000000 && stateTimer == 0) {
            // The result has been shown: the man of the match, then back to the menus, where a
            // league match goes on to the round's results, a scenario to the scenarios and any
            // other match to the main menu; the favourite team's result is recorded there. The
            // kind of match is the one its set-up chose (nextAction 1 league, 3 scenario): in a
            // match gameState holds the in-game menus' record, whose slot 194 is an old copy.
            int human = getActiveTeam();
            if (GameRenderer.nextAction == 3 && ActorStateMachine.teamFlags[human][6] > ActorStateMachine.teamFlags[human ^ 1][6]) {
                // A scenario won: the menus unlock the next one and grant its reward.
                GameRenderer.active = true;
            }
            GameRenderer.pendingScene = gameMode != 1 ? -1 : GameRenderer.nextAction == 1 ? 36 : GameRenderer.nextAction == 3 ? 22 : 2;
            if (GameRenderer.favoriteTeamPlaying) {
                // The squad's bookings and injuries of this match are kept: the way back to the
                // menus reloads the squad's record, as quitting a match does.
                GameRenderer.runWithState(GameRenderer.squadState, 31, true);
            }
            setState(128, -1, -1, -1);
            Device.setScreen(7);
            GameRenderer.changeScene(12);
        }
    }

    /** The time of the tackle duel meter, shorter for a better dribbler. */
    public static int matchLength(int base, int stat) {
        return MathUtil.max(600, MathUtil.min(1600 - stat * 4, 1600)) + base;
    }

    /** Gives the meter of a duel or a shot its zone, wider for a better player. */
    public static void shootMicroGame() {
        int width = 10 + PowerMeter.targetMax / 8;
        PowerMeter.setZones(new int[] {50 - width / 2, 50 + width / 2});
    }

    /** Turns a ball on a scripted path back into a freely moving one. */
    public static void restoreBallVelocity() {
        int[] ball = ActorStateMachine.objectState;
        ball[3] = lastMove[0];
        ball[4] = lastMove[1];
        ball[5] = lastMove[2];
        ball[10] &= ~0x60;
    }

    /** Decides whether the chosen receiver calls for the ball: 1 he does, 2 he keeps quiet. */
    public static void tryTackle() {
        ActorStateMachine.ballOwner = (MathUtil.random() & 3) == 0 ? 1 : 2;
    }
}
