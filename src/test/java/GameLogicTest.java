/*
 * Tests the match engine's static helpers without a running phone. Each test writes the shared
 * static tables (ActorStateMachine.actorSlots, teamFlags, objectState and GameLogic's state
 * fields), calls one helper or runs a few GameLogic.tick frames, and reads the tables back. setUp
 * re-initialises the engine and spreads both teams in a grid before every test, so each test
 * starts from the same positions. Private members (penaltyTaken, steerToward, eventLog,
 * loadAnimations, penaltyResolved) are reached by reflection. Across these tests a player id is
 * passed as slot << 1 | team, the same encoding ball[14] holds for the last player to touch the
 * ball.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules of the match engine's helpers. */
public class GameLogicTest {
    @Before
    public void setUp() {
        // GameLogic is initialised first, then ActorStateMachine, then ResourceLoader2.
        // ResourceLoader2.init allocates the layout that shape fills; without it, any reset or
        // shaping of the teams would write into a null array.
        GameLogic.init();
        ActorStateMachine.init();
        ResourceLoader2.init();
        // The cells that the commentator's messages fill, which the menus make in the game.
        if (GameRenderer.cellGrid == null) {
            // Each row has 21 cells, one for each placeholder {0} to {20} that TextBuffer.format
            // fills. Because of the null check, these four tables are made only once per run and
            // keep their contents between tests, so a test that reads squadState zeroes the
            // entries it uses.
            GameRenderer.cellGrid = new TextBuffer[2][21];
            GameRenderer.gameState = new int[256];
            GameRenderer.barWidths = new int[256];
            GameRenderer.squadState = new int[256];
        }
        if (Platform.animLengths == null) {
            // A zeroed table of 130 rows of 7 entries, enough for code that reads animation
            // lengths when no animations are loaded.
            Platform.animLengths = new byte[130][7];
        }
        for (int team = 0; team < 2; ++team) {
            for (int i = 0; i < 11; ++i) {
                // Player i of team t stands at x = 1000 * i and y = 10000 + 5000 * t. For example,
                // team 0's slot 4 is at (4000, 10000) and team 1's slot 4 is at (4000, 15000). The
                // nearest-player checks depend on this 1000-unit spacing.
                int[] p = ActorStateMachine.actorSlots[team][i];
                p[0] = 1000 * i;
                p[1] = 10000 + 5000 * team;
            }
        }
    }

    @Test
    public void nearestPlayerSkipsItselfAndPlayersSentOff() {
        int[][] team = ActorStateMachine.actorSlots[0];
        // Moving slot 5 to x 5500 makes each nearest player unique. From (4100, 10000), slot 4 is
        // 100 away and slot 5 is 1400 away. From slot 4, slot 3 is 1000 away and slot 5 is 1500
        // away.
        team[5][0] = 5500;
        assertSame(team[4], GameLogic.findNearestPlayer(new int[] {4100, 10000, 0}, 0, 0));
        assertEquals(100, GameLogic.nearestDistance, 16);
        // Slot 4 sits at distance 0 from itself, so it would win if it were not skipped.
        assertSame("never the player asking", team[3], GameLogic.findNearestPlayer(team[4], 0, 0));
        // Entry 43 holds the bookings, and a value of 2 means sent off. From slot 3 at x 3000,
        // slot 2 at 1000 away now beats slot 5 at 2500 away.
        team[4][43] = 2;
        assertSame("sent off", team[2], GameLogic.findNearestPlayer(team[3], 0, 0));
        // From (0, 10000) the keeper is 0 away, so getting slot 1 back at 1000 away shows that
        // mode 4 passes over the keeper.
        assertSame("mode 4 skips the keeper", team[1], GameLogic.findNearestPlayer(new int[] {0, 10000, 0}, 0, 4));
        for (int i = 1; i < 11; ++i) {
            team[i][43] = 2;
        }
        assertSame("unless he is all that is left", team[0], GameLogic.findNearestPlayer(new int[] {0, 10000, 0}, 0, 4));
    }

    @Test
    public void setStateClearsTheSubstateAndKeepsTheNextStateUnlessGiven() {
        // The state is set with substate 32 and next state 0x20000000. The second call passes -1
        // for both: the substate drops to 0, while the next state stays as it was.
        GameLogic.setState(1, 32, 0x20000000, -1);
        GameLogic.shootRequested = true;
        GameLogic.setState(0x20000000, -1, -1, 50);
        assertEquals(0x20000000, GameLogic.gameState);
        assertEquals(0, GameLogic.substate);
        assertEquals(0x20000000, GameLogic.nextState);
        assertEquals(50, GameLogic.stateTimer);
        assertFalse("requests of the last state are dropped", GameLogic.shootRequested);
    }

    @Test
    public void pathRunsThroughItsEndsAtQuarterScale() {
        // Four (x, y, z) points at quarter scale, with both ends at height 0.
        int[] path = {100, 200, 0, 150, 300, 50, 250, 400, 50, 300, 500, 0};
        int[] obj = new int[3];
        GameLogic.interpolatePosition(obj, 0, path);
        // At t 0 the result is the first point times 4: 100 becomes 400 and 200 becomes 800.
        assertArrayEquals(new int[] {400, 800, 0}, obj);
        GameLogic.interpolatePosition(obj, 400, path);
        assertArrayEquals("t is held at 256", new int[] {1200, 2000, 0}, obj);
        // At t 128 the x weights of 100, 150, 250 and 300 give 200, which times 4 is 800. The two
        // raised middle points give a positive height.
        GameLogic.interpolatePosition(obj, 128, path);
        assertEquals(800, obj[0], 8);
        assertTrue("the middle points lift it", obj[2] > 0);
    }

    @Test
    public void shootOutCountsKicksAndEndsWhenDecided() {
        // gameMode 3 with startPeriod(4) is the shoot-out set-up used by these tests.
        GameLogic.gameMode = 3;
        boolean[] kicks = {true, false, true, false, true, false};
        // The first taker down the side was sent off: the next one takes the kick.
        ActorStateMachine.actorSlots[0][10][43] = 2;
        GameLogic.startPeriod(4);
        assertTrue("not the player sent off", GameLogic.bannerPlayer == ActorStateMachine.actorSlots[0][9]);
        ActorStateMachine.actorSlots[0][10][43] = 0;
        // Every kick goes at the goal by y 32015, where the defending side's keeper stands and
        // keeps to it; the taker's keeper stands at the other end.
        assertEquals(32015 - 2800, ActorStateMachine.objectState[1]);
        // 31415 is 32015 - 600, the keeper depth from loadTable, mirrored for the side whose
        // teamFlags bit 1 is set. Team 0's keeper keeps the unmirrored 600.
        assertEquals(31415, ActorStateMachine.actorSlots[1][0][1]);
        assertEquals(1, ActorStateMachine.teamFlags[1][0] & 1);
        assertEquals(600, ActorStateMachine.actorSlots[0][0][1]);
        for (int i = 0; i < kicks.length; ++i) {
            // The kick is on its way; the second record of the same kick is ignored.
            resetKick();
            GameLogic.recordPenalty(kicks[i]);
            GameLogic.recordPenalty(!kicks[i]);
            assertEquals(i + 1, GameLogic.kickRound);
            if (i < kicks.length - 1) {
                assertEquals(1024, GameLogic.nextState);
                // nextState is cleared so the next round's check sees a 1024 set afresh.
                GameLogic.nextState = -1;
            }
        }
        // Even kicks are team 0's and all score; odd kicks are team 1's and all miss. That gives 3
        // to 0, with only team 0's third kick flagged in penaltyTaken.
        assertEquals(3, ActorStateMachine.teamFlags[0][15]);
        assertEquals(0, ActorStateMachine.teamFlags[1][15]);
        assertEquals("penalty mode's score is the shoot-out's", 3, ActorStateMachine.teamFlags[0][6]);
        assertTrue(GameLogic.penaltyTaken[0][2]);
        assertFalse(GameLogic.penaltyTaken[1][2]);
        assertEquals("3-0 after three kicks each is decided", 0x40000000, GameLogic.nextState);
    }

    @Test
    public void goalsCountOnlyBetweenThePostsAndUnderTheBar() {
        // Bit 1 set puts team 0's own goal at y 32015, while team 1's own goal is at y 0.
        // goalConceded returns the side that defends the line crossed, or -1.
        ActorStateMachine.teamFlags[0][0] = 1;
        ActorStateMachine.teamFlags[1][0] = 0;
        assertEquals("team 1 attacks y 32015, so team 0 defends it", 0, GameLogic.goalConceded(new int[] {8471, 32100, 100}));
        // x 8000 still counts as between the posts and x 7000 does not, at the same depth and
        // height.
        assertEquals(1, GameLogic.goalConceded(new int[] {8000, -50, 0}));
        assertEquals("wide of the post", -1, GameLogic.goalConceded(new int[] {7000, -50, 0}));
        assertEquals("over the bar", -1, GameLogic.goalConceded(new int[] {8471, -50, 900}));
        assertEquals("still on the pitch", -1, GameLogic.goalConceded(new int[] {8471, 10, 0}));
        // outOfPitch returns 1 past either touchline, at x -1 or 17000, and 2 past a goal line. A
        // ball exactly on the lines, at (0, 32015), returns 0.
        assertEquals(1, GameLogic.outOfPitch(new int[] {-1, 5000, 0}));
        assertEquals(1, GameLogic.outOfPitch(new int[] {17000, 5000, 0}));
        assertEquals(2, GameLogic.outOfPitch(new int[] {3000, 32100, 0}));
        assertEquals(0, GameLogic.outOfPitch(new int[] {0, 32015, 0}));
    }

    @Test
    public void aRollingBallComesToRestWhicheverWayItRolls() {
        int[] ball = ActorStateMachine.objectState;
        ball[0] = ball[1] = 10000;
        ball[2] = ball[5] = ball[10] = 0;
        ball[3] = -100;
        ball[4] = 100;
        // Both velocity components, one negative and one positive, must reach exactly 0 within 300
        // frames.
        for (int i = 0; i < 300; ++i) {
            GameLogic.moveBall();
        }
        assertEquals(0, ball[3]);
        assertEquals(0, ball[4]);
    }

    @Test
    public void aShotCarriesOverTheLineItAimsAtAndCountsWhereItCrossed() {
        ActorStateMachine.teamFlags[0][0] = 1;
        ActorStateMachine.teamFlags[1][0] = 0;
        // A curling shot's path, at quarter scale, ends on the goal line inside the far post.
        int[] path = ActorStateMachine.flightPaths[0];
        // The path starts at (2117, 700) times 4 = (8468, 2800), which is where the ball is
        // placed. It ends on y 0 at x 2350 times 4 = 9400.
        System.arraycopy(new int[] {2117, 700, 0, 2117, 467, 100, 2200, 233, 140, 2350, 0, 139}, 0, path, 0, 12);
        int[] ball = ActorStateMachine.objectState;
        ball[0] = 8468;
        ball[1] = 2800;
        ball[2] = 0;
        ball[3] = 0;
        ball[4] = 85;
        // Flag 0x40 is what the loop below waits on. It clears once the ball reaches the path's
        // end on the line.
        ball[10] = 0x40;
        while ((ball[10] & 0x40) != 0) {
            GameLogic.moveBall();
        }
        assertEquals(0, ball[1]);
        GameLogic.moveBall();
        assertTrue("it carries on over the line", ball[1] < -500);
        assertTrue("and is wide of the post by now", ball[0] > GameLogic.POST_RIGHT);
        // After the next frame the ball has moved beyond the post, yet goalConceded still returns
        // 1. This shows that the point where the ball crossed the line is what counts, not where
        // the ball is now.
        assertEquals("but crossed the line between the posts", 1, GameLogic.goalConceded(ball));
    }

    @Test
    public void aKeeperWhoCaughtTheBallWalksToTheEdgeOfHisAreaAndReleasesIt() {
        GameLogic.gameMode = 3;
        // Bit 2 marks team 0 as the human side, and bit 1 puts its own goal at y 32015. Team 1,
        // the computer, defends y 0, and its keeper stands 500 from that line.
        ActorStateMachine.teamFlags[0][0] = 2 | 1;
        ActorStateMachine.teamFlags[1][0] = 0;
        int[] keeper = ActorStateMachine.actorSlots[1][0];
        keeper[0] = 8471;
        keeper[1] = 500;
        GameLogic.attachBall(keeper, ActorStateMachine.objectState);
        GameLogic.currentTeam = 1;
        GameLogic.setPieceTaker = keeper;
        ActorStateMachine.applyMoveEffect(keeper, 1, 0, 0, 29);
        GameLogic.setState(1, 32, -1, -1);
        // An opponent on top of him does not tackle him for it.
        int[] opponent = ActorStateMachine.actorSlots[0][9];
        opponent[0] = keeper[0];
        opponent[1] = keeper[1];
        opponent[10] = 0;
        opponent[11] = 243;
        // Id 9 << 1 is team 0's slot 9. Flag 0x4000000 stays clear, so no tackle is marked on the
        // keeper's ball.
        GameLogic.markGridCells(opponent, 9 << 1);
        assertEquals(0, opponent[10] & 0x4000000);
        // Nor does a team-mate beside him take it out of his hands as he walks.
        ActorStateMachine.objectState[4] = 80;
        int[] mate = ActorStateMachine.actorSlots[1][2];
        mate[0] = ActorStateMachine.objectState[0] = keeper[0];
        mate[1] = ActorStateMachine.objectState[1] = keeper[1];
        mate[10] = 0;
        mate[11] = 243;
        mate[12] = 486;
        // Id 2 << 1 | 1 is team 1's slot 2, standing on the ball. Flag 0x400 staying clear shows
        // that he does not take it.
        GameLogic.markGridCells(mate, 2 << 1 | 1);
        assertEquals(0, mate[10] & 0x400);
        GameLogic.tick(false);
        // After one frame, keeper[15] holds 3900, the depth the keeper walks to. The test then
        // places him there.
        assertEquals(3900, keeper[15]);
        keeper[1] = 3900;
        // His team-mates are all far up the pitch, none nearer the aim point than he is; he
        // throws to one of them all the same.
        for (int i = 1; i < 11; ++i) {
            ActorStateMachine.actorSlots[1][i][1] = 20000;
        }
        int[] target = null;
        // The computer's release waits, and the wait that pickTarget counts down as well ends it.
        for (int i = 0; i < 400 && GameLogic.gameState != 256 && GameLogic.gameState != 2; ++i) {
            GameLogic.tick(false);
            if (GameLogic.gameState == 0x20000000) {
                target = GameLogic.nearestPlayer;
            }
        }
        assertTrue("he throws to a team-mate", target != null && target != keeper);
        assertTrue("released, state " + GameLogic.gameState, GameLogic.gameState == 256 || GameLogic.gameState == 2);
    }

    @Test
    public void aKeeperTakingHisPlaceComesOutForABallAtHisFeet() {
        GameLogic.gameMode = 1;
        // gameMode 1 with startClock(3) is an ordinary match, used here instead of the shoot-out.
        GameLogic.startClock(3);
        ActorStateMachine.teamFlags[1][0] = 0;
        int[] keeper = ActorStateMachine.actorSlots[1][0];
        keeper[0] = 8471;
        keeper[1] = 2000;
        int[] ball = ActorStateMachine.objectState;
        ball[0] = 8471;
        // The ball is 50 units from the keeper. Two frames are enough for him to switch to action
        // 28.
        ball[1] = 2050;
        GameLogic.currentTeam = 0;
        GameLogic.setState(2, -1, -1, -1);
        ActorStateMachine.applyMoveEffect(keeper, 1, 0, 0, 27);
        GameLogic.tick(false);
        GameLogic.tick(false);
        assertEquals("he comes out for it", 28, keeper[22]);
        // He takes the ball off no team-mate's feet, nor out of his own throw on its way.
        GameLogic.setState(2, -1, -1, -1);
        keeper[10] = 0;
        keeper[11] = 243;
        keeper[12] = 486;
        int[] mate = ActorStateMachine.actorSlots[1][2];
        mate[13] = 2;
        GameLogic.attachBall(mate, ball);
        GameLogic.markGridCells(keeper, 1);
        ball[10] = 0x20;
        ball[14] = 1;
        // Id 1 is team 1's slot 0, the keeper. Both checks, once with the ball at a team-mate's
        // feet and once with ball[14] naming the keeper after his own throw, leave flag 0x400
        // clear.
        GameLogic.markGridCells(keeper, 1);
        assertEquals(0, keeper[10] & 0x400);
    }

    @Test
    public void aHumanPenaltyIsStruckWithThePowerBar() {
        playersAsInAMatch();
        GameLogic.gameMode = 3;
        // Team 0 is human and defends y 0.
        ActorStateMachine.teamFlags[0][0] = 2;
        GameLogic.startPeriod(4);
        // He takes his time: the aim's wait runs out before his first FIRE.
        for (int i = 0; i < 150; ++i) {
            GameLogic.tick(false);
        }
        assertEquals(0, GameLogic.stateTimer);
        GameLogic.keyState = SoundManager.KEY_FIRE;
        GameLogic.tick(false);
        assertEquals("the first FIRE starts the bar", 1, PowerMeter.mode);
        assertEquals(0x8000, GameLogic.substate);
        assertFalse(GameLogic.passPending);
        // The key is released for one frame before the second FIRE, so that FIRE counts as a new
        // press.
        GameLogic.keyState = 0;
        GameLogic.tick(false);
        GameLogic.keyState = SoundManager.KEY_FIRE;
        GameLogic.tick(false);
        assertEquals("the second stops it", 0, PowerMeter.mode);
        assertEquals("for a targeted shot", 3, ActorStateMachine.activeSlot);
        assertTrue(GameLogic.passPending || GameLogic.substate == 65536);
        GameLogic.keyState = 0;
        int[] ball = ActorStateMachine.objectState;
        int spot = ball[1];
        int furthest = 0;
        // The loop stops once the kick is recorded. It tracks the ball's furthest distance from
        // the spot, and that distance must pass 1000 to show the ball was really struck.
        for (int i = 0; i < 300 && GameLogic.kickRound == 0; ++i) {
            GameLogic.tick(false);
            furthest = MathUtil.max(furthest, MathUtil.abs(ball[1] - spot));
        }
        assertEquals("the kick is decided", 1, GameLogic.kickRound);
        assertTrue("once the ball is struck", furthest > 1000);
    }

    @Test
    public void aShootOutKeeperWhoCatchesTheKickLetsTheNextOneFollow() {
        playersAsInAMatch();
        GameLogic.gameMode = 3;
        ActorStateMachine.teamFlags[0][0] = 2;
        GameLogic.startPeriod(4);
        // The kick is on its way and reaches the keeper where he stands.
        GameLogic.setState(2, -1, -1, -1);
        int[] keeper = ActorStateMachine.actorSlots[1][0];
        int[] ball = ActorStateMachine.objectState;
        // The ball starts 200 short of the keeper, 100 high, and moves toward him at 60 a frame,
        // so it reaches him within the 30 frames allowed.
        ball[0] = keeper[0];
        ball[1] = keeper[1] - 200;
        ball[2] = 100;
        ball[3] = ball[5] = ball[10] = 0;
        ball[4] = 60;
        for (int i = 0; i < 30 && GameLogic.kickRound == 0; ++i) {
            GameLogic.tick(false);
        }
        assertEquals("the kick is saved", 1, GameLogic.kickRound);
        assertEquals("the score card, then the next kick", 0x1000, GameLogic.substate);
    }

    @Test
    public void clockRunsThroughAPeriodOfTheChosenLength() {
        GameLogic.startClock(3);
        // Time limit 3 gives 4000 ms per game minute. 4000 * 44 + 2000 ms is 44 whole minutes plus
        // half a minute, which reads as 44:30.
        assertEquals(4000, GameLogic.periodLimitMs);
        GameLogic.elapsedMs = 4000 * 44 + 2000;
        GameLogic.updateClock();
        assertEquals(44, GameLogic.minutes);
        assertEquals(30, GameLogic.seconds);
        int before = ActorStateMachine.teamFlags[0][0] & 1;
        // The second period resets the clock and swaps ends by flipping bit 1 of teamFlags. It
        // also opens the kick-off banner as state 1, substate 8, and records 45 as the period's
        // start minute.
        GameLogic.startPeriod(1);
        assertEquals(1, GameLogic.periodIndex);
        assertEquals(0, GameLogic.minutes);
        assertEquals("ends changed", before ^ 1, ActorStateMachine.teamFlags[0][0] & 1);
        assertEquals("kick-off banner", 1, GameLogic.gameState);
        assertEquals(8, GameLogic.substate);
        assertEquals(45, GameLogic.periodStartMinutes[GameLogic.periodIndex]);
    }

    @Test
    public void aFoulGivesAFreeKickThereOrAPenaltyInTheBox() {
        ActorStateMachine.teamFlags[0][0] = 0;
        ActorStateMachine.teamFlags[1][0] = 1;
        GameLogic.setPieceSide = 0;
        GameLogic.setPieceType = 2;
        GameLogic.refX = 5000;
        // With setPieceSide 0, team 0 gets the free kick and team 1 is the offender. The foul spot
        // refX, refY becomes the ball's position.
        GameLogic.refY = 20000;
        int[] passer = ActorStateMachine.actorSlots[0][6];
        passer[22] = 37;
        int[] receiver = ActorStateMachine.actorSlots[0][7];
        receiver[22] = 10;
        GameLogic.foul();
        assertEquals("the referee's decision", 4, GameLogic.gameState);
        assertEquals("the offenders' foul counts", 1, ActorStateMachine.teamFlags[1][10]);
        assertTrue("a pass under way is not played on", passer[22] != 37);
        assertTrue("nor waited for", receiver[22] != 10);
        // A pass begun since then enters, at its end, the state that follows the decision.
        GameLogic.setState(GameLogic.nextState, -1, -1, -1);
        GameLogic.tick(false);
        assertEquals("free-kick set-up", 8192, GameLogic.gameState);
        assertEquals("a pass follows", 4096, GameLogic.nextState);
        assertEquals(5000, ActorStateMachine.objectState[0]);
        assertEquals(20000, ActorStateMachine.objectState[1]);
        assertEquals(0, GameLogic.currentTeam);

        // Team 1 defends y 32015; a bad foul in its box books the offender and gives a penalty.
        int[] offender = ActorStateMachine.actorSlots[1][4];
        GameLogic.foulOffender = offender;
        GameLogic.setPieceType = 3;
        GameLogic.refX = 9000;
        GameLogic.refY = 30000;
        GameLogic.foul();
        assertEquals("the booking", 65536, GameLogic.gameState);
        assertEquals(1, offender[43]);
        GameLogic.refereeDone();
        assertEquals(4, GameLogic.gameState);
        assertEquals(4, GameLogic.setPieceType);
        // Team 1 is the computer side, and offender[45] was never set. The squad entry it names
        // stays 0.
        assertEquals("only the human's squad keeps its bookings", 0, GameRenderer.squadState[offender[45]]);
        GameLogic.refereeDone();
        assertEquals("the penalty's aim", 1024, GameLogic.gameState);
        assertEquals(8471, ActorStateMachine.objectState[0]);
        // The penalty spot is at 32015 - 2800 = 29215, with x 8471 at the middle of the 16942-wide
        // pitch.
        assertEquals(32015 - 2800, ActorStateMachine.objectState[1]);
        // The taker runs up after aiming longer than the aim's time: the ball at the spot is no miss.
        GameLogic.setState(1024, 65536, -1, 0);
        try {
            java.lang.reflect.Method taken = GameLogic.class.getDeclaredMethod("penaltyTaken");
            taken.setAccessible(true);
            taken.invoke(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertEquals("the run-up is not judged", 1024, GameLogic.gameState);

        // His second booking sends him off: he walks off the pitch (action 75), the one action in
        // which the update still moves a player with two bookings.
        GameLogic.setPieceType = 3;
        GameLogic.foul();
        assertEquals(2, offender[43]);
        assertEquals(75, offender[22]);
        // Whatever else play gives him on his way, he walks on off the pitch.
        offender[22] = 14;
        GameLogic.tick(false);
        assertEquals(75, offender[22]);
    }

    @Test
    public void theHumansSquadKeepsItsBookingsAndASendingOffBansForAMatch() {
        ActorStateMachine.teamFlags[0][0] = 2;
        ActorStateMachine.teamFlags[1][0] = 1;
        int[] offender = ActorStateMachine.actorSlots[0][7];
        // The offender's squad index is 7, so squadState[7] holds his bookings and ban. The test
        // zeroes it and cell 27 because those tables outlive each test.
        offender[45] = 7;
        GameRenderer.squadState[7] = 0;
        GameRenderer.squadState[27] = 0;
        for (int booking = 1; booking <= 2; ++booking) {
            GameLogic.setPieceSide = 1;
            GameLogic.setPieceType = 3;
            GameLogic.foulOffender = offender;
            GameLogic.foul();
            if (booking == 1) {
                assertEquals("a warning", 1, GameRenderer.squadState[7]);
            }
        }
        // After the second booking, bit 3 holds the ban and the warning count is gone.
        assertEquals("sent off: a match's ban, the warnings gone", 1 << 3, GameRenderer.squadState[7]);
        assertEquals("his stats count both bookings", 2 << 8, GameRenderer.squadState[27]);
    }

    @Test
    public void aRestartShowsTheCallBeforeItIsTaken() {
        ActorStateMachine.teamFlags[0][0] = 0;
        ActorStateMachine.teamFlags[1][0] = 1;
        // The ball is out over the touchline, at x -50, y 12000.
        ActorStateMachine.objectState[0] = -50;
        ActorStateMachine.objectState[1] = 12000;
        int[] receiver = ActorStateMachine.actorSlots[1][7];
        receiver[22] = 10;
        int[] header = ActorStateMachine.actorSlots[1][8];
        header[22] = 70;
        int[] passer = ActorStateMachine.actorSlots[1][6];
        passer[22] = 37;
        // Team 1's slot 8, the header, touched it last, so team 0 takes the throw.
        ActorStateMachine.objectState[14] = 8 << 1 | 1;
        GameLogic.restart(1, 0);
        assertEquals("the referee's call", 4, GameLogic.gameState);
        assertTrue("a pass that went out is not waited for", receiver[22] != 10);
        assertTrue("nor one begun before it went out played on", passer[22] != 37);
        assertTrue("nor is a header that sent it out played on", header[22] != 70);
        assertEquals("whose label is the throw-in's", 0x1000000, GameLogic.nextState);
        GameLogic.refereeDone();
        assertEquals("then the throw-in", 0x1000000, GameLogic.gameState);
        // The human's throw, with the taker himself nearest the aim point, goes to a team-mate.
        ActorStateMachine.teamFlags[0][0] = 2;
        for (int i = 0; i < 11; ++i) {
            ActorStateMachine.actorSlots[0][i][13] = i;
        }
        int[] taker = GameLogic.setPieceTaker;
        // The throw's target is set to the taker himself, with the same encoding. FIRE must change
        // it to someone else.
        taker[25] = taker[13] << 1;
        GameLogic.selectedPlayer = taker;
        GameLogic.setState(32, -1, -1, 60);
        GameLogic.keyState = 0;
        GameLogic.tick(false);
        GameLogic.keyState = SoundManager.KEY_FIRE;
        GameLogic.tick(false);
        GameLogic.keyState = 0;
        assertTrue("thrown to a team-mate", taker[25] != taker[13] << 1);
        ActorStateMachine.teamFlags[0][0] = 0;
        // Team 0 attacks y 32015: the ball over that goal line is its corner.
        ActorStateMachine.objectState[0] = 3000;
        ActorStateMachine.objectState[1] = 32100;
        // Kind 2 matches outOfPitch's goal-line result. With team 1 last touching a ball over the
        // line it defends, the restart is team 0's corner.
        GameLogic.restart(2, 0);
        assertEquals(64, GameLogic.nextState);
        GameLogic.refereeDone();
        assertEquals("the corner", 64, GameLogic.gameState);
        assertEquals(0x20000, GameLogic.substate);
    }

    @Test
    public void theComputersThrowInAndCornerArePlayed() {
        playersAsInAMatch();
        GameLogic.gameMode = 1;
        GameLogic.startClock(3);
        ActorStateMachine.teamFlags[0][0] = 2;
        ActorStateMachine.teamFlags[1][0] = 1;
        int[] keeper = ActorStateMachine.actorSlots[1][0];
        keeper[0] = 8471;
        keeper[1] = 31415;
        int[] ball = ActorStateMachine.objectState;
        // The human side puts the ball over the touchline, then over its own goal line. At the
        // throw-in the taker himself is the computer's player nearest the aim point.
        int[][] outs = {{-50, 12000}, {3000, -100}};
        for (int k = 0; k < 2; ++k) {
            GameLogic.setState(2, -1, -1, -1);
            ball[0] = outs[k][0];
            ball[1] = outs[k][1];
            ball[10] = 0;
            ball[14] = 5 << 1;
            GameLogic.tick(false);
            assertEquals(1, GameLogic.currentTeam);
            // The restart spot is clamped onto the pitch.
            int x = MathUtil.max(0, ball[0]);
            int y = MathUtil.max(0, ball[1]);
            int frames = 0;
            // The loop keeps ticking until open play, state 2, resumes with the ball at least 1000
            // units, measured as the sum of the x and y gaps, from that spot. 600 frames is the
            // limit.
            while (frames++ < 600 && (GameLogic.gameState != 2 || MathUtil.abs(ball[0] - x) + MathUtil.abs(ball[1] - y) < 1000)) {
                GameLogic.tick(false);
            }
            assertTrue(k == 0 ? "the throw-in is played" : "the corner is played", frames < 600);
        }
        // A free kick near the goal it attacks is often a long ball back, which lands on the pitch.
        int[] taker = ActorStateMachine.actorSlots[1][5];
        ball[1] = 5000;
        // Team 1 attacks y 0, so a free kick at y 5000 is near that goal. The target choice
        // varies, so it is tried 40 times. aimPoint[1] starts at -1 each time, and any pass chosen
        // must aim no further than y 32015.
        for (int k = 0; k < 40; ++k) {
            GameLogic.setState(8192, -1, -1, 0);
            GameLogic.setPieceTaker = taker;
            taker[22] = 12;
            GameLogic.passPending = false;
            GameLogic.aimPoint[1] = -1;
            ActorStateMachine.pickTarget();
            assertTrue("the long ball's aim is on the pitch", !GameLogic.passPending || GameLogic.aimPoint[1] <= 32015);
        }
    }

    @Test
    public void aPlayerWithTheBallBehindHimGetsGoalSideOfIt() {
        int[] p = ActorStateMachine.actorSlots[0][4];
        // Team 0 defends y 0; with the ball behind him he runs to a point between it and his goal.
        ActorStateMachine.teamFlags[0][0] = 0;
        int[] ball = ActorStateMachine.objectState;
        ball[0] = 6000;
        ball[1] = 12000;
        p[0] = 7000;
        p[1] = 15000;
        p[3] = 0;
        p[4] = 100;
        p[47] = 8;
        try {
            java.lang.reflect.Method steer = ActorStateMachine.class.getDeclaredMethod("steerToward", int.class, int[].class, int[].class);
            steer.setAccessible(true);
            steer.invoke(null, 0, p, ball);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // p[19] is the home depth, the one ResourceLoader2 sets. Below the ball's 12000 means
        // between the ball and the goal at y 0.
        assertTrue("goal-side of the ball", p[19] < ball[1]);
    }

    @Test
    public void offsideIsCalledOnlyWithTheOptionOn() {
        ActorStateMachine.teamFlags[0][0] = 0;
        ActorStateMachine.teamFlags[1][0] = 1;
        int[] passer = ActorStateMachine.actorSlots[0][5];
        int[] receiver = ActorStateMachine.actorSlots[0][9];
        passer[1] = 10000;
        // Team 0 attacks y 32015. The receiver at 25000 is beyond the defenders' line, set at
        // 20000 by offsideLines[1].
        receiver[1] = 25000;
        receiver[40] = 3;
        GameLogic.gameMode = 1;
        GameLogic.offsideLines[1] = 20000;
        for (int option = 0; option < 2; ++option) {
            GameLogic.setState(2, -1, -1, -1);
            // offsideCheckState is cleared before each pass, so only the flipFlag option of that
            // round decides whether it becomes 4.
            GameLogic.offsideCheckState = 0;
            GameRenderer.flipFlag = option;
            ActorStateMachine.objectState[14] = 5 << 1;
            ActorStateMachine.setPassTarget(passer, receiver, 0);
            assertEquals(option == 1 ? 4 : 0, GameLogic.offsideCheckState);
        }
        // The replay with the offside line comes first; it needs a recorded frame.
        short[] log = new short[2880];
        log[0] = Short.MIN_VALUE;
        try {
            java.lang.reflect.Field f = Platform.class.getDeclaredField("eventLog");
            f.setAccessible(true);
            // The private event log is replaced so the offside replay has a recorded frame to
            // play.
            f.set(null, log);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        passer[22] = 37;
        receiver[22] = 10;
        int[] header = ActorStateMachine.actorSlots[1][8];
        header[22] = 70;
        ActorStateMachine.objectState[14] = 8 << 1 | 1;
        GameLogic.offside();
        assertEquals("the replay with the line", 524288, GameLogic.gameState);
        // Holding the left soft key for one frame, then releasing it, ends the replay.
        SoundManager.heldKeys = SoundManager.KEY_SOFT_LEFT;
        GameLogic.tick(false);
        SoundManager.heldKeys = 0;
        GameLogic.tick(false);
        assertEquals("the free kick", 8192, GameLogic.gameState);
        assertEquals("whose wait shows the call", 0x2000, GameLogic.substate);
        assertTrue("no pass goes on or is waited for", passer[22] != 37 && receiver[22] != 10);
        assertTrue("nor a header", header[22] != 70);
        assertEquals("the defenders' free kick", 1, GameLogic.setPieceSide);
        // The defenders' free kick is taken at the receiver's depth, 25000.
        assertEquals(25000, GameLogic.refY);
    }

    /** The players' animations, sizes, ids and pace and the ball's size, which a match loads. */
    private static void playersAsInAMatch() {
        try {
            // loadAnimations is private, so it is called by reflection. Any failure is raised as a
            // test error.
            java.lang.reflect.Method load = Platform.class.getDeclaredMethod("loadAnimations");
            load.setAccessible(true);
            load.invoke(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ActorStateMachine.resetKickoff();
        for (int team = 0; team < 2; ++team) {
            for (int i = 0; i < 11; ++i) {
                int[] p = ActorStateMachine.actorSlots[team][i];
                // Every player is given the same values at entries 11, 12 and 39, and his slot
                // number as id at entry 13. The tests above use these to check touches and
                // targets.
                p[11] = 243;
                p[12] = 486;
                p[13] = i;
                p[39] = 180;
            }
        }
    }

    private static void resetKick() {
        try {
            // penaltyResolved is private. It is reset by reflection so the next recordPenalty
            // counts as a fresh kick.
            java.lang.reflect.Field f = GameLogic.class.getDeclaredField("penaltyResolved");
            f.setAccessible(true);
            f.setBoolean(null, false);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
