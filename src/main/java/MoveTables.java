/**
 * The move tables ActorStateMachine copies at start-up.
 *
 * effectTable: four ints per action code 0..129: the animation (-1 keeps it), the effect flags,
 * the timer for actor[24] (-1 keeps it) and the next action for actor[23] (-1 keeps it).
 * moveInfo: five ints per keeper move row 0..19; [2] the action at the end, [3] the action at
 * the contact frame (-1 none), [4] the move's flags. mapData: six ints per shot type 0..18; [1]
 * the keeper's save action, [2] the aim rule bits. animData: eight per shot type, each picking a
 * triple of animFrames, the (x, y, z) aim offsets from the keeper.
 */
public final class MoveTables {
    public static final int[] effectTable = new int[130 * 4];
    public static final int[] moveInfo = new int[20 * 5];
    public static final int[] mapData = new int[19 * 6];
    public static final byte[] animData = new byte[19 * 8];
    public static final short[] animFrames = new short[3];

    static {
        for (int i = 0; i < 130; ++i) {
            effectTable[i * 4] = -1;
            effectTable[i * 4 + 2] = -1;
            effectTable[i * 4 + 3] = -1;
        }
        for (int i = 0; i < 20; ++i) {
            moveInfo[i * 5 + 3] = -1;
        }
    }
}
