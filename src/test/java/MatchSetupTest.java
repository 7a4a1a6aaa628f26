/*
 * Drives the menus from the main menu into a friendly, training and a penalty shoot-out, and
 * checks that each reaches the match screen with GameLogic.gameMode set to 1, 2 or 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A match, training or penalties, chosen in the menus, loads every section and reaches the match screen. */
public class MatchSetupTest {
    @Test
    public void friendlyMatchLoadsAndReachesTheMatchScreen() {
        Phone.toMainMenu();
        Phone.startMatch();
        assertEquals("the in-game menus are loaded", 3, GameRenderer.currentTeam);
        assertEquals("a full match", 1, GameLogic.gameMode);
        assertNotNull("the players' sheets", Platform.animLengths);
        // The same bit picks which side defends the y = 0 end in Phone.scoreGoal.
        assertTrue("the teams face each other",
                (ActorStateMachine.teamFlags[0][0] & 1) != (ActorStateMachine.teamFlags[1][0] & 1));
        // The counter is copied into a final local for the anonymous Condition; more than ten
        // frames later shows the match loop is running.
        final int frame = GameLogic.frameCounter;
        Phone.waitFor("frames of the match", new Phone.Condition() {
            public boolean holds() {
                return GameLogic.frameCounter > frame + 10;
            }
        }, 10000);
    }

    @Test
    public void trainingStartsFromTheMainMenu() {
        Phone.toMainMenu();
        for (int i = 0; i < 4; ++i) {
            Phone.key(-2);
        }
        Phone.key(-5);
        Phone.playFromMatchStart();
        assertEquals("training", 2, GameLogic.gameMode);
    }

    @Test
    public void penaltiesFromTheMainMenuDecideEachKick() {
        Phone.toMainMenu();
        Phone.key(-2);
        Phone.key(-5);
        Phone.waitForScene(1, 23);
        for (int i = 0; i < 4; ++i) {
            Phone.key(-2);
        }
        Phone.key(-5);
        Phone.waitFor("the shoot-out", new Phone.Condition() {
            public boolean holds() {
                return Device.screen == 6 && GameLogic.gameMode == 3;
            }
        }, 30000);
        // The human's kick is taken with FIRE; the computer's kick follows it.
        for (int presses = 0; GameLogic.kickRound < 2 && presses < 40; ++presses) {
            Phone.key(-5);
            Phone.pause(1000);
        }
        assertTrue("two kicks decided, the game at kick " + GameLogic.kickRound, GameLogic.kickRound >= 2);
    }
}
