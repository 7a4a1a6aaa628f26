import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the start through the boot menu to the main menu, and an option kept across a restart. */
public class StartToMenuTest {
    private static final int FIRE = -5;
    private static final int DOWN = -2;
    private static final int UP = -1;
    private static final int RIGHT = -4;
    private static final int BACK = -7;

    @Test
    public void mainMenuIsReachedAndAnOptionSurvivesARestart() throws Exception {
        Phone.wipe();
        Phone.launch();
        Phone.waitForScene(2, 1);
        Phone.key(RIGHT);
        Phone.key(FIRE);
        Phone.waitForScene(2, 2);
        assertEquals("the language is switched", 1, GameRenderer.selectedIndex);
        Phone.key(FIRE);
        Phone.waitForScene(1, 18);
        Phone.key(FIRE);
        Phone.waitForScene(1, 20);
        Phone.key(FIRE);
        Phone.waitForScene(1, 2);
        for (int i = 0; i < 7; ++i) {
            Phone.key(DOWN);
        }
        Phone.key(FIRE);
        Phone.waitForScene(1, 6);
        Phone.key(DOWN);
        Phone.key(RIGHT);
        // Language and back: Options' Back still leads to the main menu.
        Phone.key(DOWN);
        Phone.key(DOWN);
        Phone.key(FIRE);
        Phone.waitForScene(1, 10);
        Phone.key(BACK);
        Phone.waitForScene(1, 6);
        Phone.key(BACK);
        Phone.waitForScene(1, 2);
        assertEquals("vibration off", 1, GameRenderer.gameState[1]);

        Phone.key(UP);
        Phone.key(FIRE);
        Phone.waitForScene(1, 31);
        Phone.key(FIRE);
        Phone.waitFor("the MIDlet to end", new Phone.Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getMIDletContext(Device.midlet) == null;
            }
        }, 5000);
        Phone.pause(300);
        Phone.launch();
        Phone.waitForScene(2, 2);
        assertEquals("no language question, the language kept", 1, GameRenderer.selectedIndex);
        Phone.key(FIRE);
        Phone.waitForScene(1, 2);
        assertEquals("vibration still off", 1, GameRenderer.gameState[1]);
        assertTrue("My Team kept", GameRenderer.gameState[205] == 1);
    }

    /** The phone pauses the game (a call, a minimized window) and resumes it: the menu comes back and answers. */
    @Test
    public void aPauseByThePhoneSendsTheGameToTheBackgroundAndTheResumeBringsItBack() throws Exception {
        Phone.toMainMenu();
        org.microemu.MIDletAccess phone = org.microemu.MIDletBridge.getMIDletAccess(Device.midlet);
        phone.pauseApp();
        // In the background no key reaches the menu, so only the press after the resume moves to Penalties.
        Phone.key(DOWN);
        phone.startApp();
        // The first frame back takes the resume as its cancel, which drops a key pressed with it.
        Phone.pause(1000);
        Phone.key(DOWN);
        Phone.key(FIRE);
        Phone.waitForScene(1, 23);
    }
}
