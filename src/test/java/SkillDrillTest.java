import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A skill drill from the main menu: its message, its task, a goal that passes it, the next drill,
 * a kick that the power bar judges a miss, and its hint.
 */
public class SkillDrillTest {
    @Test
    public void aScoredFreeKickPassesTheDrillAndTheNextOneFollows() throws Exception {
        Phone.wipe();
        Phone.toMainMenu();
        Phone.toDrillTiers();
        // The second tier: free kicks from the edge of the box.
        Phone.key(-2);
        Phone.key(-5);
        Phone.playFromMatchStart();
        Phone.waitFor("the drill's free kick", new Phone.Condition() {
            public boolean holds() {
                return Device.screen == 6 && GameLogic.gameMode == 5 && GameLogic.gameState == 8192;
            }
        }, 30000);
        assertEquals("the tier's first drill", 2, Progress.level);
        Phone.waitFor("the task", new Phone.Condition() {
            public boolean holds() {
                return Progress.phase == 2;
            }
        }, 10000);
        Phone.key(-5);
        Phone.waitForState(2);
        // The kick flies into the goal that the human attacks.
        boolean attacksHigh = (ActorStateMachine.teamFlags[GameLogic.getActiveTeam()][0] & 1) == 0;
        int[] ball = ActorStateMachine.objectState;
        ball[10] = 0;
        ball[0] = 8471;
        ball[2] = 100;
        ball[3] = ball[5] = 0;
        ball[4] = attacksHigh ? 900 : -900;
        ball[1] = attacksHigh ? 31015 : 1000;
        waitForResult(10000);
        assertEquals("passed", 6, Progress.phase);
        Phone.key(-6);
        waitForDrill("the next drill", 3);
    }

    /** The drill of the given level has begun on the pitch (its message shows). */
    private static void waitForDrill(String what, final int level) {
        Phone.waitFor(what, new Phone.Condition() {
            public boolean holds() {
                return Device.screen == 6 && Progress.level == level && Progress.phase == 1;
            }
        }, 10000);
    }

    /** The drill's result (scene 14) is shown over the pitch. */
    private static void waitForResult(long ms) {
        Phone.waitFor("the drill's result", new Phone.Condition() {
            public boolean holds() {
                return Device.screen == 6 && GameRenderer.captainFlag == 14;
            }
        }, ms);
    }

    @Test
    public void aPenaltyDrillIsPassedOrMissedAsThePowerBarStops() throws Exception {
        Phone.wipe();
        Phone.toMainMenu();
        Phone.toDrillTiers();
        // The first tier: penalties.
        Phone.key(-5);
        Phone.playFromMatchStart();
        Phone.waitFor("the task", new Phone.Condition() {
            public boolean holds() {
                return Device.screen == 6 && GameLogic.gameState == 1024 && Progress.phase == 2;
            }
        }, 30000);
        // FIRE starts the power bar, FIRE again takes the kick: stopped in the bar's zone, the
        // drill's shot beats the keeper.
        kick(true);
        waitForResult(20000);
        assertEquals("passed", 6, Progress.phase);
        // The next kick is shown on the pitch, not on the stands' sweep of the in-game menu.
        Phone.key(-6);
        Phone.waitFor("the next penalty", new Phone.Condition() {
            public boolean holds() {
                return Device.screen == 6 && GameLogic.gameState == 1024;
            }
        }, 10000);
        Phone.pause(500);
        assertTrue("not the stands' sweep (mode 7)", Platform.cameraMode != 7);
        // Stopped outside the zone, the kick misses; taking it again shows the drill's hint.
        Phone.waitFor("the task", new Phone.Condition() {
            public boolean holds() {
                return Progress.phase == 2;
            }
        }, 10000);
        kick(false);
        waitForResult(20000);
        assertEquals("missed", 5, Progress.phase);
        Phone.key(-6);
        waitForDrill("the drill again", 1);
        // Its kick, not the restart that the miss's call named.
        Phone.waitForState(1024);
        assertEquals("the drill's hint", 507, GameRenderer.gameState[2]);
        assertEquals("for this drill", 1, GameRenderer.gameState[3]);
    }

    /**
     * The kick of a penalty drill: FIRE starts the power bar and FIRE stops it, before the taker
     * strikes the ball. The bar's zone is then placed on the stop, or away from it.
     */
    private static void kick(boolean inZone) {
        Phone.key(-5);
        Device device = (Device) javax.microedition.lcdui.Display.getDisplay(Device.midlet).getCurrent();
        device.keyPressed(-5);
        Phone.waitFor("the bar's stop", new Phone.Condition() {
            public boolean holds() {
                return PowerMeter.mode == 0;
            }
        }, 2000);
        int stop = PowerMeter.position;
        PowerMeter.zones = inZone ? new int[] {stop, stop} : stop < 50 ? new int[] {90, 100} : new int[] {0, 10};
        Phone.pause(200);
        device.keyReleased(-5);
    }
}
