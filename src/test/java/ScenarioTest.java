import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A scenario chosen in its menu starts the match in its situation and goes on from its
 * kick-off; winning it opens the next and leaves a reward, which the codes screen uses.
 */
public class ScenarioTest {
    @Test
    public void theFirstScenarioStartsOneGoalDownAndWinningItOpensTheNext() throws Exception {
        Phone.wipe();
        Phone.toMainMenu();
        // The first visit explains the scenarios first.
        Phone.toScenarios();
        Phone.key(-5);
        Phone.waitForState(0x400000);
        assertEquals("the second half", 1, GameLogic.periodIndex);
        assertEquals(30, GameLogic.minutes);
        assertEquals("the score", 0, ActorStateMachine.teamFlags[0][6]);
        assertEquals(1, ActorStateMachine.teamFlags[1][6]);
        // The taker stands at the ball and FIRE kicks off.
        Phone.key(-5);
        Phone.waitForState(2);

        // Level at the final whistle, it goes on to extra time after the break.
        ActorStateMachine.teamFlags[GameLogic.getActiveTeam()][6] = 1;
        GameLogic.elapsedMs = GameLogic.periodLimitMs * 45;
        Phone.waitFor("the break", new Phone.Condition() {
            public boolean holds() {
                return Device.screen == 7;
            }
        }, 20000);
        Phone.key(-5);
        Phone.waitForState(0x400000);
        assertEquals("extra time", 2, GameLogic.periodIndex);
        Phone.key(-5);
        Phone.waitForState(2);

        // Two goals for the human side, then the whistle: the scenario is won.
        ActorStateMachine.teamFlags[GameLogic.getActiveTeam()][6] = 2;
        GameLogic.elapsedMs = GameLogic.periodLimitMs * 15;
        Phone.waitForGameMenu("the man of the match", 12, 30000);
        Phone.key(-5);
        Phone.waitForScene(1, 22);
        assertEquals("the next scenario is open", 1, GameRenderer.gameState[239]);
        assertEquals("the first scenario's reward waits", 1, GameRenderer.gameState[240]);
    }

    @Test
    public void aRewardIsUsedFromTheCodesOnAPlayerAndRefusedForOneItDoesNotServe() throws Exception {
        Phone.wipe();
        Phone.toMainMenu();
        // The reward a won scenario leaves: a player's ban is lifted.
        GameRenderer.gameState[240] = 2;
        // The codes are in the season's menu, whose squad the reward serves.
        Phone.toSeasonMenu();
        for (int i = 0; i < 3; ++i) {
            Phone.key(-2);
        }
        Phone.key(-5);
        Phone.waitForScene(1, 15);
        Phone.key(-6);
        Phone.waitForScene(1, 1);
        // The first player of the lineup is not banned: the reward is refused, the lineup returns.
        Phone.key(-5);
        Phone.waitForScene(1, 39);
        Phone.key(-5);
        Phone.waitForScene(1, 1);
        assertEquals("the reward still waits", 2, GameRenderer.gameState[240]);
        // Now he is banned, and the reward lifts his ban.
        GameRenderer.squadState[GameRenderer.lineupOrder[0]] |= 0x8;
        Phone.key(-5);
        Phone.waitForScene(1, 25);
        assertEquals("the player's ban is gone", 0, GameRenderer.squadState[GameRenderer.lineupOrder[0]] & 0x38);
        assertEquals("the reward is used", 0, GameRenderer.gameState[240]);
    }

    @Test
    public void aScenarioOpeningWithAThrowInStartsWithItsTakerAndPlaysOn() throws Exception {
        Phone.wipe();
        Phone.toMainMenu();
        Phone.toScenarios();
        // Scenario 8 starts at 87:00 with a throw-in.
        for (int i = 0; i < 7; ++i) {
            Phone.key(-4);
        }
        Phone.key(-5);
        Phone.waitForState(0x1000000);
        assertEquals("the taker goes to the ball", 11, GameLogic.setPieceTaker[22]);
        for (int presses = 0; GameLogic.gameState != 2 && presses < 20; ++presses) {
            Phone.key(-5);
        }
        assertEquals("the throw-in is taken and play goes on", 2, GameLogic.gameState);
    }

    @Test
    public void theFavouritesChoiceOpensAtTheKeptFavouriteAndCyclesOverTheLeaguesItKeeps() throws Exception {
        Phone.wipe();
        Phone.toMainMenu();
        for (int i = 0; i < 6; ++i) {
            Phone.key(-2);
        }
        Phone.key(-5);
        Phone.waitForScene(1, 12);
        Phone.key(-5);
        Phone.waitForScene(1, 20);
        // The second league's first team becomes the favourite.
        Phone.key(-4);
        Phone.key(-5);
        Phone.waitForScene(1, 12);
        Phone.key(-5);
        Phone.waitForScene(1, 20);
        assertEquals("the choice opens at the favourite's league", 1, GameRenderer.flags[0]);
        // Left goes round the five leagues whose records are kept, back to the same one.
        for (int i = 0; i < 5; ++i) {
            Phone.key(-3);
        }
        Phone.waitForScene(1, 20);
        assertEquals(1, GameRenderer.flags[0]);
    }
}
