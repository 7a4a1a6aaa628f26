import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A match played through GameLogic.tick: the kick-off, a goal with the commentator's word on it,
 * half time and full time, after which My Team's record holds the match.
 */
public class MatchPlayTest {
    @Test
    public void aGoalCountsAndFullTimeReturnsToTheMenus() {
        Phone.toMainMenu();
        // The friendly's home side is the first team of the first league, My Team on a first start.
        int league = GameRenderer.gameState[242];
        int team = GameRenderer.gameState[241];
        int played = GameRenderer.levelData[league][team * 6];
        Phone.startMatch();
        Phone.kickOff();

        int scorers = Phone.scoreGoal();
        assertEquals("the goal counts", 1, ActorStateMachine.teamFlags[scorers][6]);
        assertEquals(0, ActorStateMachine.teamFlags[scorers ^ 1][6]);
        Phone.waitFor("the commentator's word on the goal", new Phone.Condition() {
            public boolean holds() {
                return GameRenderer.captainFlag == 7 && GameRenderer.flags[0] >= 402 && GameRenderer.flags[0] <= 430;
            }
        }, 5000);
        Phone.waitForState(131072);
        Phone.key(-6);
        Phone.waitForState(0x400000);

        GameLogic.elapsedMs = GameLogic.periodLimitMs * 45;
        Phone.key(-5);
        Phone.waitForGameMenu("the half-time menu", 0, 20000);
        Phone.key(-5);
        Phone.waitFor("the second half", new Phone.Condition() {
            public boolean holds() {
                return Device.screen == 6 && GameLogic.periodIndex == 1;
            }
        }, 10000);
        Phone.waitForState(0x400000);
        GameLogic.elapsedMs = GameLogic.periodLimitMs * 45;
        Phone.key(-5);
        Phone.waitForState(0x40000000);
        Phone.waitForGameMenu("the man of the match", 12, 20000);
        Phone.key(-5);
        Phone.waitForScene(1, 2);
        assertEquals("My Team's record counts the match", played + 1, GameRenderer.levelData[league][team * 6]);
        byte[] kept = ResourceLoader.loadRecord("myteamstats");
        int at = (league * 20 + team) * 12;
        assertEquals("and keeps it for the next start", played + 1, (kept[at] & 0xff) << 8 | kept[at + 1] & 0xff);
    }
}
