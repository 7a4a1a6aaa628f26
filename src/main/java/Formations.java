/**
 * The formations a team can play: lineSizes[f] holds the number of outfield lines, then the
 * players in each line from defence to attack, ten in all. placePlayers gives every player of
 * both teams his home spot for the kick-off.
 */
public final class Formations {
    public static final int[][] lineSizes = {
        {3, 4, 4, 2},
        {3, 4, 3, 3},
        {3, 4, 5, 1},
        {3, 3, 5, 2},
        {3, 5, 3, 2},
        {3, 5, 4, 1},
        {3, 3, 4, 3},
        {4, 4, 2, 3, 1},
        {4, 4, 4, 1, 1},
        {4, 3, 4, 1, 2},
    };

    /** Puts both teams on their kick-off spots, once both sides are set up. */
    public static void placePlayers() {
        ResourceLoader2.reset();
        for (int team = 0; team < 2; ++team) {
            for (int i = 0; i < 11; ++i) {
                int[] player = ActorStateMachine.actorSlots[team][i];
                player[0] = player[18];
                player[1] = player[19];
                player[2] = 0;
            }
        }
    }
}
