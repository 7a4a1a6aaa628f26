/**
 * The move tables ActorStateMachine copies at start-up.
 *
 * effectTable: four ints per action code 0..129: the animation (-1 keeps it), the effect flags
 * (0x1 stop, 0x4 run to the given point, 0x8 run home, 0x10 the point becomes home, 0x40 the
 * timer is the animation's length, 0x1000 keep facing), the timer for actor[24] (-1 keeps it)
 * and the next action for actor[23] (-1 keeps it). moveInfo: five ints per keeper move row
 * 0..19; [2] the action at the end, [3] the action at the contact frame (-1 none), [4] the
 * move's flags. shotTable: six ints per shot type 0..18; [1] the keeper's save action, [2] the aim
 * rule bits. aimOffsetPicks: eight per shot type, each picking a triple of aimOffsets, the
 * (x, y, z) aim offsets from the keeper.
 *
 * Animations: 0 stand, 1 run, 2 kick, 5 keeper ready, 9 turn, 13 tackle, 16 run with the ball,
 * 17 to 19 passes and shots, 35 throw, 39 to 57 keeper moves; every animation is defined in the
 * animation file.
 */
public final class MoveTables {
    public static final int[] effectTable = new int[130 * 4];
    public static final int[] moveInfo = new int[20 * 5];
    public static final int[] shotTable = new int[19 * 6];
    public static final byte[] aimOffsetPicks = new byte[19 * 8];
    public static final short[] aimOffsets = {0, 0, 0, -256, 0, 0, 256, 0, 0, 0, 0, 300};

    /** Rows of {action, animation, flags, timer, next}; actions not listed stand still. */
    private static final int[][] effects = {
        {0, 0, 0x1, 0, -1},
        {1, 1, 0x4, -1, 0}, {3, 1, 0x4, -1, 0}, {4, 1, 0x4, -1, 0}, {5, 1, 0x4, -1, 0},
        {6, 1, 0x4, -1, 0}, {7, 1, 0x4, -1, 0}, {17, 1, 0x4, -1, 0}, {20, 1, 0x4, -1, 0},
        {117, 1, 0x4, -1, 0},
        {9, 16, 0, -1, -1}, {10, 0, 0x1, 10, -1}, {11, 1, 0x4, -1, 12}, {12, 0, 0x1, 3, 0},
        {13, 1, 0, -1, -1}, {14, 0, 0x1, 10, 0}, {15, 2, 0x40, -1, 0}, {16, 2, 0x40, -1, 0},
        {18, 2, 0x40, -1, 0}, {21, 2, 0x40, -1, 0}, {22, 2, 0x44, -1, 0}, {23, 35, 0x41, -1, 0},
        {24, 1, 0, -1, 0}, {25, 1, 0, -1, 0}, {26, 5, 0x1, 0, -1}, {27, 1, 0, -1, -1},
        {28, 1, 0, 8, 26}, {29, 5, 0x1, 50, -1}, {30, 2, 0x40, -1, 26}, {31, 5, 0x1, 8, 26},
        {32, 17, 0x40, -1, 9}, {34, 1, 0, -1, 0}, {36, 1, 0, -1, 0}, {37, -1, 0x40, -1, 0},
        {38, -1, 0x40, -1, 0}, {58, 5, 0x40, -1, 26}, {59, 0, 0x41, -1, 0}, {63, 2, 0x44, -1, 0},
        {65, 2, 0x40, -1, 0}, {66, 2, 0x40, -1, 0}, {67, 2, 0x40, -1, 0}, {68, 1, 0, -1, 0},
        {69, 1, 0, -1, 0}, {70, 2, 0x40, -1, 0}, {71, 1, 0x4, -1, 0}, {72, 1, 0, -1, 0},
        {73, 1, 0x4, -1, 0}, {74, 5, 0x41, -1, 0}, {75, 1, 0x4, -1, 0}, {76, 0, 0x1, 30, 0},
        {77, 2, 0x40, -1, 0}, {78, 1, 0, -1, 0}, {79, 5, 0x40, -1, 26}, {80, 1, 0, -1, 0},
        {81, 0, 0x41, 40, 0}, {82, 1, 0, -1, 0}, {85, 16, 0, -1, -1}, {86, 1, 0, -1, 0},
        {88, -1, 0x40, -1, 0}, {90, 13, 0x40, -1, 0}, {91, 13, 0x40, -1, 59}, {92, -1, 0x40, -1, 0},
        {93, 1, 0, -1, 0}, {94, 13, 0x40, -1, 0}, {96, 2, 0x40, -1, 0}, {98, 9, 0x40, -1, 0},
        {99, 5, 0x41, -1, 0}, {100, 5, 0x41, -1, 0}, {101, 5, 0x41, -1, 0}, {108, 9, 0x40, -1, 0},
        {111, -1, 0x40, -1, 0}, {115, -1, 0x40, -1, 0}, {116, 1, 0, -1, 0}, {118, 1, 0, -1, 0},
        {119, 1, 0, -1, 0}, {120, 1, 0, -1, 0}, {121, 1, 0x4, -1, 0}, {122, 0, 0x41, 20, 0},
        {123, 1, 0x4, -1, 0}, {124, 1, 0, -1, 0},
    };

    /**
     * Rows of {shot type, keeper's move (0 none), aim rule}. Scoring shots (1, 3, 5, 6, 8, 10,
     * 11) go to a corner or high in the middle while he dives away, or over him when he is off
     * his line (10); 2, 9 and 18 are aimed at his hands and held, 4 is tipped away; 7 hits the
     * post; the misses 0, 12, 13, 15, 16, 17 go wide or over; 14, out of range, is driven at a
     * point short of the goal.
     */
    private static final int[][] shots = {
        {0, 0, 128}, {1, 39, 16}, {2, 48, 2}, {3, 39, 16}, {4, 46, 1}, {5, 44, 2048},
        {6, 56, 32}, {7, 56, 512}, {8, 56, 32}, {9, 55, 1}, {10, 0, 2048}, {11, 39, 2048},
        {12, 0, 1024}, {13, 0, 128}, {14, 0, 64}, {15, 0, 128}, {16, 0, 256}, {17, 0, 1024},
        {18, 47, 8},
    };

    static {
        for (int i = 0; i < 130; ++i) {
            effectTable[i * 4] = 0;
            effectTable[i * 4 + 1] = 0x1;
            effectTable[i * 4 + 2] = 0;
            effectTable[i * 4 + 3] = 0;
        }
        for (int i = 0; i < effects.length; ++i) {
            int[] e = effects[i];
            System.arraycopy(e, 1, effectTable, e[0] * 4, 4);
        }
        // Keeper moves 39..57: each plays its own animation and keeps facing the ball.
        for (int a = 39; a <= 57; ++a) {
            effectTable[a * 4] = a;
            effectTable[a * 4 + 1] = 0x1040;
            effectTable[a * 4 + 2] = -1;
            effectTable[a * 4 + 3] = -1;
        }
        // Keeper moves: a dive with no contact effect misses the ball; 46 tips it up and away,
        // 47 and 48 (standing, stepping out), 55 (a high dive), 112 and 113 hold it.
        for (int row = 0; row < 20; ++row) {
            moveInfo[row * 5 + 2] = 26;
            moveInfo[row * 5 + 3] = -1;
        }
        moveInfo[(46 - 39) * 5 + 4] = 0x5000;
        moveInfo[(47 - 39) * 5 + 4] = 0x2000;
        moveInfo[(48 - 39) * 5 + 4] = 0x2000;
        moveInfo[(55 - 39) * 5 + 4] = 0x2000;
        moveInfo[18 * 5 + 4] = 0x2000;
        moveInfo[19 * 5 + 4] = 0x2000;
        // Shot types, as ActorStateMachine.chooseShotOutcome picks them: the keeper's answer and
        // the aim rule.
        for (int i = 0; i < shots.length; ++i) {
            int t = shots[i][0];
            shotTable[t * 6 + 1] = shots[i][1];
            shotTable[t * 6 + 2] = shots[i][2];
            for (int s = 0; s < 8; ++s) {
                aimOffsetPicks[t * 8 + s] = (byte) (s & 3);
            }
        }
    }
}
