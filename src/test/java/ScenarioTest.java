import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A scenario chosen in its menu starts the match in its situation. */
public class ScenarioTest {
    @Test
    public void theFirstScenarioStartsOneGoalDownLateInTheSecondHalf() throws Exception {
        Phone.wipe();
        Phone.toMainMenu();
        for (int i = 0; i < 3; ++i) {
            Phone.key(-2);
        }
        Phone.key(-5);
        // The first visit explains the scenarios first.
        Phone.waitForScene(1, 39);
        Phone.key(-5);
        Phone.waitForScene(1, 22);
        Phone.key(-5);
        Phone.waitFor("the scenario's kick-off", new Phone.Condition() {
            public boolean holds() {
                return Device.screen == 6 && GameLogic.gameState == 0x400000;
            }
        }, 30000);
        assertEquals("the second half", 1, GameLogic.periodIndex);
        assertEquals(30, GameLogic.minutes);
        assertEquals("the score", 0, ActorStateMachine.playerFlags[0][6]);
        assertEquals(1, ActorStateMachine.playerFlags[1][6]);
    }
}
