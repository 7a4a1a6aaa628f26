/**
 * Team shape: where each player stands for the formation and tactic his team plays, at the
 * kick-off and around the ball in play. loadTable gives the formation screen its positions, and
 * the match keeps every player's home spot (actor[18], actor[19]) up to date through the other
 * calls, which ActorStateMachine and GameRenderer make when play restarts.
 */
public final class ResourceLoader2 {
    /** Rows 0 (keeper) to 10 of the last layout worked out, x then depth from the own goal line. */
    private static int[][] layout;

    public static void init() {
        layout = new int[11][2];
    }

    /**
     * Fills out[row] with the kick-off spot of slot row: x across the pitch and y as the depth
     * from the own goal line. Lines spread evenly over the own half; tactic 0 (defensive) to 4
     * (attacking) moves them back or up by 600 units a step.
     */
    public static void loadTable(int tactic, int formation, int[][] out) {
        int[] lines = Formations.lineSizes[formation];
        out[0][0] = 8471;
        out[0][1] = 600;
        int row = 1;
        for (int line = 1; line <= lines[0]; ++line) {
            int depth = 15000 * line / (lines[0] + 1) + (tactic - 2) * 600;
            for (int k = 0; k < lines[line]; ++k, ++row) {
                out[row][0] = 16942 * (k + 1) / (lines[line] + 1);
                out[row][1] = depth;
            }
        }
    }

    /** The tactic of a team: the player's choice for the human side, balanced for the computer. */
    private static int tactic(int team) {
        return (ActorStateMachine.teamFlags[team][0] & 2) != 0 ? GameRenderer.gameState[203] : 2;
    }

    /** Sends every player of both teams home to his kick-off spot in his own half. */
    public static void reset() {
        for (int team = 0; team < 2; ++team) {
            shape(team, -1, false);
        }
    }

    /**
     * Sets the home spots of a team. With a ball depth below 0 they are the kick-off spots;
     * otherwise the shape follows the ball, pushed up when the team has it.
     */
    private static void shape(int team, int ballDepth, boolean attacking) {
        loadTable(tactic(team), ActorStateMachine.teamFlags[team][4], layout);
        boolean ownGoalAtZero = (ActorStateMachine.teamFlags[team][0] & 1) == 0;
        int ballX = ActorStateMachine.objectState[0];
        for (int i = 0; i < 11; ++i) {
            int x = layout[i][0];
            int depth = layout[i][1];
            if (ballDepth >= 0 && i != 0) {
                depth = depth * 3 / 4 + ballDepth / 2 + (attacking ? 2500 : -2500);
                depth = MathUtil.max(1200, MathUtil.min(depth, 30800));
                x = (x * 3 + ballX) / 4;
            }
            int[] player = ActorStateMachine.actorSlots[team][i];
            player[18] = x;
            player[19] = ownGoalAtZero ? depth : 32015 - depth;
        }
    }

    /** Shapes a team around the ball where it is now. */
    private static void follow(int team, boolean attacking) {
        int y = ActorStateMachine.objectState[1];
        shape(team, (ActorStateMachine.teamFlags[team][0] & 1) == 0 ? y : 32015 - y, attacking);
    }

    /** A restart has been taken: both teams take up their shape around the ball. */
    public static void shapeAroundBall() {
        follow(GameLogic.currentTeam, true);
        follow(GameLogic.currentTeam ^ 1, false);
    }

    /** The keeper of team has the ball: his team moves up to receive it. */
    public static void moveUpForKeeper(int team, int[] keeper) {
        follow(team, true);
    }

    /** The keeper of team has the ball: the other team drops back. */
    public static void dropBackFromKeeper(int team, int[] keeper) {
        follow(team ^ 1, false);
    }

    /** A scenario starts from where its ball lies: both teams shape around it. */
    public static void prepare() {
        shapeAroundBall();
    }

    /**
     * A scenario that starts with a kick-off: both teams line up and the kick-off follows, with
     * its taker at the ball as after a goal.
     */
    public static void start() {
        GameLogic.kickOff(GameLogic.currentTeam);
    }
}
