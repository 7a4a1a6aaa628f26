/*
 * Opens the more-games screen from a main menu that offers it (scene 3), moves once with key -2,
 * and checks that the chosen link is left in Device.pendingUrl.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The more-games screen lists /moregames and hands the chosen link to Device. */
public class MoreGamesTest {
    @Test
    public void choosingAnEntryLeavesItsLinkPending() {
        Phone.toMainMenu();
        assertEquals("the main menu offers more games", 3, GameRenderer.captainFlag);
        Phone.key(-1);
        Phone.key(-1);
        Phone.key(-5);
        Phone.waitFor("the more-games screen", new Phone.Condition() {
            public boolean holds() {
                return Device.screen == 8 && GameRenderer.callback.active;
            }
        }, 5000);
        // The callback's request is still pending when the screen first shows.
        assertTrue(GameRenderer.callback.isPending());
        Phone.key(-2);
        Phone.key(-5);
        assertEquals("http://localhost/games/penalties", Device.pendingUrl);
    }
}
