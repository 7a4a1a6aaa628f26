import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A match played through GameLogic.tick: the kick-off, a goal, half time and full time. */
public class MatchPlayTest {
    private static void waitForState(final int state) {
        Phone.waitFor("game state " + state, new Phone.Condition() {
            public boolean holds() {
                return GameLogic.gameState == state;
            }
        }, 30000);
    }

    @Test
    public void aGoalCountsAndFullTimeReturnsToTheMenus() {
        Phone.toMainMenu();
        Phone.startMatch();
        waitForState(0x400000);
        Phone.key(-5);
        waitForState(2);

        // A shot flies into the goal at the y = 0 end.
        int[] ball = ActorStateMachine.objectState;
        int defenders = (ActorStateMachine.playerFlags[0][0] & 1) == 0 ? 0 : 1;
        ball[10] = 0;
        ball[0] = 8471;
        ball[2] = 100;
        ball[3] = 0;
        ball[5] = 0;
        ball[4] = -900;
        ball[1] = 1000;
        Phone.waitFor("the goal", new Phone.Condition() {
            public boolean holds() {
                return GameLogic.gameState == 1 && GameLogic.substate == 512;
            }
        }, 5000);
        assertEquals("the other team scored", 1, ActorStateMachine.playerFlags[defenders ^ 1][6]);
        assertEquals(0, ActorStateMachine.playerFlags[defenders][6]);
        waitForState(0x400000);

        GameLogic.elapsedMs = GameLogic.periodLimitMs * 45;
        Phone.key(-5);
        Phone.waitFor("the half-time menu", new Phone.Condition() {
            public boolean holds() {
                return Device.screen == 7 && GameRenderer.captainFlag == 0;
            }
        }, 20000);
        Phone.key(-5);
        Phone.waitFor("the second half", new Phone.Condition() {
            public boolean holds() {
                return Device.screen == 6 && GameLogic.periodIndex == 1;
            }
        }, 10000);
        waitForState(0x400000);
        GameLogic.elapsedMs = GameLogic.periodLimitMs * 45;
        Phone.key(-5);
        waitForState(0x40000000);
        Phone.waitFor("the man of the match", new Phone.Condition() {
            public boolean holds() {
                return Device.screen == 7 && GameRenderer.captainFlag == 12;
            }
        }, 20000);
        Phone.key(-5);
        Phone.waitForScene(1, 2);
    }
}
