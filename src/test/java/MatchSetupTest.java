import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A match chosen in the menus loads every section and reaches the match screen. */
public class MatchSetupTest {
    @Test
    public void friendlyMatchLoadsAndReachesTheMatchScreen() {
        Phone.toMainMenu();
        Phone.startMatch();
        assertEquals("the in-game menus are loaded", 3, GameRenderer.currentTeam);
        assertEquals("a full match", 1, GameLogic.gameMode);
        assertNotNull("the players' sheets", Platform.animLengths);
        assertTrue("the teams face each other",
                (ActorStateMachine.playerFlags[0][0] & 1) != (ActorStateMachine.playerFlags[1][0] & 1));
        final int frame = GameLogic.frameCounter;
        Phone.waitFor("frames of the match", new Phone.Condition() {
            public boolean holds() {
                return GameLogic.frameCounter > frame + 10;
            }
        }, 10000);
    }
}
