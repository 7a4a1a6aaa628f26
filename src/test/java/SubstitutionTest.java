/*
 * Drives a whole match through the Phone helper: it starts a match, waits for the kick-off state,
 * then pauses with the soft key and walks the menus by key presses to make one substitution. It
 * then resumes and checks that the replacement now fills the active team's actor slot. The key
 * counts and scene numbers must match the menu layout in the order they are pressed.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A substitution made in the paused match's lineup puts the substitute on the pitch. */
public class SubstitutionTest {
    private static void keys(int code, int times) {
        for (int i = 0; i < times; ++i) {
            Phone.key(code);
        }
    }

    @Test
    public void theSubstituteTakesThePlaceOfThePlayerHeReplaces() {
        Phone.toMainMenu();
        Phone.startMatch();
        Phone.waitForState(0x400000);
        // Read once at kick-off and used only for the final slot lookup.
        final int team = GameLogic.getActiveTeam();
        // Taken before any menu change, so the final check compares against the player who sat at
        // entry 15 of the lineup at kick-off.
        int substitute = GameRenderer.lineupOrder[15];

        Phone.key(-6);
        Phone.waitFor("the pause menu", new Phone.Condition() {
            public boolean holds() {
                return Device.screen == 7;
            }
        }, 5000);
        keys(-2, 2);
        Phone.key(-5);
        Phone.waitForScene(1, 32);
        Phone.key(-5);
        Phone.waitForScene(1, 1);
        // Each press count moves the highlight a fixed number of rows, so a change in the lineup
        // screen's row order changes which players are swapped.
        keys(-2, 5);
        Phone.key(-5);
        keys(-2, 10);
        Phone.key(-5);
        Phone.waitForScene(1, 19);
        Phone.key(-5);
        Phone.waitForScene(1, 32);
        // The count rises only once the swap is confirmed, before the match is resumed.
        assertEquals("one substitution made", 1, GameRenderer.substitutionCount);

        // Back to the match: the paused match's menu comes first, and Resume goes on.
        Phone.key(-2);
        Phone.key(-5);
        Phone.waitFor("the pause menu again", new Phone.Condition() {
            public boolean holds() {
                // The pause screen alone is not enough; currentTeam must also read 3 before FIRE
                // is pressed for Resume.
                return Device.screen == 7 && GameRenderer.currentTeam == 3;
            }
        }, 30000);
        Phone.key(-5);
        Phone.waitFor("the substitute on the pitch", new Phone.Condition() {
            public boolean holds() {
                return Device.screen == 6 && GameRenderer.substitutionsOnPitch == 1;
            }
        }, 30000);
        // The substitution shows on the pitch only after play resumes, so this slot is read after
        // substitutionsOnPitch turns 1.
        assertEquals(substitute, ActorStateMachine.actorSlots[team][5][45]);
    }
}
