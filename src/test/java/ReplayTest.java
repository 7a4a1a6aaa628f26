import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The replay after a goal shows the recorded frames; FIRE holds it and the soft key ends it. */
public class ReplayTest {
    private static String view() {
        return Platform.cameraX + "," + Platform.cameraY;
    }

    /**
     * The view the replay shows. Within a frame the live camera moves first and the replay then
     * puts the recorded view back before drawing, so a sample between the two is read again.
     */
    private static String shown(Set<String> recorded) {
        for (int again = 0; again < 3 && !recorded.contains(view()); again++) {
            Phone.pause(30);
        }
        return view();
    }

    /** Samples the shown view a number of times; each must be one that was recorded. */
    private static void watch(Set<String> recorded, Set<String> shown, int times) {
        for (int i = 0; i < times; i++) {
            String view = shown(recorded);
            assertTrue("a recorded view: " + view, recorded.contains(view));
            shown.add(view);
            Phone.pause(50);
        }
    }

    @Test
    public void theGoalIsPlayedBackFromTheRecordedFrames() throws Exception {
        Phone.toMainMenu();
        Phone.startMatch();
        Phone.waitForState(0x400000);
        Phone.key(-5);
        Phone.pause(1500);
        Phone.scoreGoal();
        Phone.waitFor("the replay", new Phone.Condition() {
            public boolean holds() {
                return GameLogic.gameState == 131072 && Platform.replayMode;
            }
        }, 10000);

        // Each frame's record starts with a marker and holds the view at that frame.
        Field field = Platform.class.getDeclaredField("eventLog");
        field.setAccessible(true);
        short[] log = (short[]) field.get(null);
        final Set<String> recorded = new HashSet<String>();
        for (int i = 0; i < log.length; i += 4) {
            if (log[i] == Short.MIN_VALUE) {
                recorded.add(log[i + 1] + "," + log[i + 2]);
            }
        }
        // The replay shows its first recorded frame from a following frame on.
        Phone.waitFor("a recorded view", new Phone.Condition() {
            public boolean holds() {
                return recorded.contains(view());
            }
        }, 5000);
        Set<String> shown = new HashSet<String>();
        watch(recorded, shown, 6);
        Phone.key(-5);
        String held = shown(recorded);
        Phone.pause(500);
        assertEquals("FIRE holds the replay", held, shown(recorded));
        Phone.key(-5);
        watch(recorded, shown, 20);
        assertTrue("the replay moves", shown.size() > 3);

        Phone.key(-6);
        Phone.waitFor("the kick-off after the replay", new Phone.Condition() {
            public boolean holds() {
                return GameLogic.gameState == 1 && !Platform.replayMode;
            }
        }, 5000);
    }
}
