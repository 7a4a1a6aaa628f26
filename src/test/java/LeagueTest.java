/*
 * Plays one league round from a fresh season on the emulated phone with both halves timed out,
 * then checks the ban and injury counters, the points and played counts in GameRenderer.gameState,
 * the table's order, and the round number read back after a restart. Each key press waits on the
 * scene or state that the previous one led to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A league round played from the season's menu: results, the table, and the season kept. */
public class LeagueTest {
    @Test
    public void aRoundCountsInTheTableAndTheSeasonSurvivesARestart() throws Exception {
        Phone.wipe();
        Phone.toMainMenu();
        Phone.toSeasonMenu();
        Phone.key(-5);
        Phone.waitForScene(1, 34);
        int home = GameRenderer.gameState[233];
        int away = GameRenderer.gameState[234];
        // A squad player on the bench is banned for a match and injured for two.
        int benched = GameRenderer.lineupOrder[15];
        // The ban count sits from bit 3 and the injury count from bit 6: 1 << 3 | 2 << 6 is 8 +
        // 128 = 136, and after one round only 1 << 6, that is 64, is expected.
        GameRenderer.squadState[benched] = 1 << 3 | 2 << 6;
        GameRenderer.runWithState(GameRenderer.squadState, 31, true);
        // FIRE is pressed until the menus on screen 4 give way.
        while (Device.screen == 4) {
            Phone.key(-5);
            Phone.pause(300);
        }

        // Both halves run out without a goal; a starter is booked in the match (GameLogic.foul).
        int starter = GameRenderer.lineupOrder[3];
        for (int half = 0; half < 2; ++half) {
            Phone.waitForState(0x400000);
            GameRenderer.squadState[starter] = 1;
            // Pushing the clock to 45 times periodLimitMs makes the half run out without play.
            GameLogic.elapsedMs = GameLogic.periodLimitMs * 45;
            Phone.key(-5);
            if (half == 0) {
                Phone.waitFor("the half-time menu", new Phone.Condition() {
                    public boolean holds() {
                        return Device.screen == 7;
                    }
                }, 20000);
                Phone.key(-5);
            }
        }
        Phone.waitForGameMenu("the man of the match", 12, 30000);
        int homeGoals = ActorStateMachine.teamFlags[0][6];
        int awayGoals = ActorStateMachine.teamFlags[1][6];
        Phone.key(-5);
        Phone.waitForScene(1, 36);
        assertEquals("he has served the ban and one match of the injury", 1 << 6, GameRenderer.squadState[benched]);
        assertEquals("the booking is kept", 1, GameRenderer.squadState[starter]);

        int[] state = GameRenderer.gameState;
        // Win 3, draw 1, loss 0; a 0-0 draw gives 1 to each side.
        int[] points = {homeGoals > awayGoals ? 3 : homeGoals == awayGoals ? 1 : 0, homeGoals < awayGoals ? 3 : homeGoals == awayGoals ? 1 : 0};
        // Each team has five slots from index 30, the first holding its points.
        assertEquals("the home side's points", points[0], state[30 + home * 5]);
        assertEquals("the away side's points", points[1], state[30 + away * 5]);
        int played = 0;
        int total = 0;
        for (int team = 0; team < state[193]; ++team) {
            played += state[162 + team];
            total += state[30 + team * 5];
        }
        assertEquals("every team played once", state[193], played);
        // Each match awards at least two points, and n teams each playing once means n/2 matches,
        // so the total is at least n.
        assertTrue("the other results count too", total >= state[193]);

        // The table lists the teams by points.
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        Phone.waitForScene(1, 25);
        Phone.key(-2);
        Phone.key(-5);
        Phone.waitForScene(1, 30);
        for (int row = 1; row < state[193]; ++row) {
            // Rows are six entries apart from index 11; 10 + row * 6 - 5 is the previous row's
            // entry.
            assertTrue("row " + row + " in order", GameRenderer.flags[10 + row * 6 - 5] >= GameRenderer.flags[11 + row * 6]);
        }

        // A restart from the main menu continues the season at its second round.
        Phone.key(-7);
        Phone.waitForScene(1, 25);
        Phone.key(-7);
        Phone.waitForScene(1, 2);
        // Zeroing the round in memory shows that the value checked after the restart comes from
        // the record stores.
        state[184] = state[185] = 0;
        Phone.toMainMenu();
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        Phone.waitForScene(1, 13);
        Phone.key(-5);
        Phone.waitForScene(1, 25);
        assertEquals("the second round", 1, GameRenderer.gameState[185]);
    }
}
