import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A match played through GameLogic.tick: the kick-off, a goal, half time and full time. */
public class MatchPlayTest {
    @Test
    public void aGoalCountsAndFullTimeReturnsToTheMenus() {
        Phone.toMainMenu();
        Phone.startMatch();
        Phone.kickOff();

        int scorers = Phone.scoreGoal();
        assertEquals("the goal counts", 1, ActorStateMachine.playerFlags[scorers][6]);
        assertEquals(0, ActorStateMachine.playerFlags[scorers ^ 1][6]);
        Phone.waitForState(131072);
        Phone.key(-6);
        Phone.waitForState(0x400000);

        GameLogic.elapsedMs = GameLogic.periodLimitMs * 45;
        Phone.key(-5);
        Phone.waitForGameMenu("the half-time menu", 0, 20000);
        Phone.key(-5);
        Phone.waitFor("the second half", new Phone.Condition() {
            public boolean holds() {
                return Device.screen == 6 && GameLogic.periodIndex == 1;
            }
        }, 10000);
        Phone.waitForState(0x400000);
        GameLogic.elapsedMs = GameLogic.periodLimitMs * 45;
        Phone.key(-5);
        Phone.waitForState(0x40000000);
        Phone.waitForGameMenu("the man of the match", 12, 20000);
        Phone.key(-5);
        Phone.waitForScene(1, 2);
    }
}
