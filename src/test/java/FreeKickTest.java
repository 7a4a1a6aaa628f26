import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The computer's kick-off taker joins the play; a free kick to the human side in its own half is
 * aimed with the keys and taken with FIRE; the human keeper throws a ball he caught to a team-mate.
 */
public class FreeKickTest {
    @Test
    public void theHumanTakesAFreeKickInHisOwnHalf() {
        Phone.toMainMenu();
        Phone.startMatch();
        Phone.kickOff();
        // After a goal by the human side, the computer kicks off and its taker joins the play.
        Phone.scoreGoal();
        Phone.waitForState(131072);
        Phone.key(-6);
        Phone.waitForState(2);
        Phone.pause(1500);
        for (int team = 0; team < 2; ++team) {
            for (int slot = 1; slot < 11; ++slot) {
                assertTrue("nobody waits at the kick-off spot", ActorStateMachine.actorSlots[team][slot][22] != 12);
            }
        }
        for (int tries = 0; GameLogic.gameState != 8192 && tries < 5; ++tries) {
            Phone.waitForState(2);
            int human = GameLogic.getActiveTeam();
            boolean attacksHigh = (ActorStateMachine.teamFlags[human][0] & 1) == 0;
            GameLogic.refX = 5000;
            GameLogic.refY = attacksHigh ? 10000 : 22000;
            GameLogic.setPieceSide = human;
            GameLogic.setPieceType = 2;
            GameLogic.setPieceTimer = 1;
            Phone.pause(4000);
        }
        assertTrue("the free kick waits for the taker", GameLogic.gameState == 8192);
        int aimX = GameLogic.aimPoint[0];
        Phone.key(-4);
        assertTrue("the right key moves the aim", GameLogic.aimPoint[0] > aimX);
        final int[] ball = ActorStateMachine.objectState;
        int spotY = ball[1];
        Phone.key(-5);
        // The FIRE that started the kick is still asked for at its contact: the ball is struck (a
        // kick's speed, or far from the spot), though an opponent close by may stop it at once.
        Phone.waitFor("the kick", new Phone.Condition() {
            public boolean holds() {
                return Math.max(Math.abs(ball[3]), Math.abs(ball[4])) > 400 || Math.abs(ball[1] - spotY) > 1000;
            }
        }, 8000);
    }

    @Test
    public void theHumanKeeperThrowsTheBallHeCaughtToATeamMate() {
        Phone.toMainMenu();
        Phone.startMatch();
        Phone.kickOff();
        int human = GameLogic.getActiveTeam();
        boolean attacksHigh = (ActorStateMachine.teamFlags[human][0] & 1) == 0;
        int[] ball = ActorStateMachine.objectState;
        for (int tries = 0; GameLogic.gameState != 0x20000000 && tries < 8; ++tries) {
            if (GameLogic.gameState != 2) {
                // A restart on the way waits for the human's FIRE.
                Phone.key(-5);
            } else {
                // The ball rolls slowly towards the human side's goal, into its keeper's hands.
                ball[10] = 0;
                ball[0] = 8471;
                ball[1] = attacksHigh ? 2500 : 29515;
                ball[2] = ball[3] = ball[5] = 0;
                ball[4] = attacksHigh ? -120 : 120;
            }
            Phone.pause(3000);
        }
        assertTrue("the keeper holds the ball", GameLogic.gameState == 0x20000000);
        Phone.key(-5);
        Phone.waitForState(2);
        Phone.pause(1500);
        assertTrue("the keeper has let the ball go", (ball[10] & 0x80) == 0 || ball[14] != human);
        assertTrue("and has not caught it again", GameLogic.gameState != 0x20000000 && GameLogic.substate != 32);
    }
}
