/**
 * Per-formation data of the team sheet: formations[f + 1] counts the keeper, defenders,
 * midfielders, forwards and substitutes of formation f (row 0 is working space the sheet
 * overwrites), and palettes[f] gives each of the eleven slots its position label, text 46 + value
 * (0 keeper, 1 defender, 2 midfielder, 3 forward). It also holds the scenarios that the menu starts.
 */
public final class GameData {
    /** Not used by the team sheet. */
    public static final int[] colorTable = {};
    public static final int[][] formations = {
        {0, 0, 0, 0, 0},
        {1, 4, 4, 2, 9},
        {1, 4, 3, 3, 9},
        {1, 4, 5, 1, 9},
        {1, 3, 5, 2, 9},
        {1, 5, 3, 2, 9},
        {1, 5, 4, 1, 9},
        {1, 3, 4, 3, 9},
        {1, 4, 5, 1, 9},
        {1, 4, 5, 1, 9},
        {1, 3, 5, 2, 9},
    };
    public static final byte[][] palettes = {
        {0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3},
        {0, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3},
        {0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3},
        {0, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3},
        {0, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3},
        {0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3},
        {0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3},
        {0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3},
        {0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3},
        {0, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3},
    };
    /**
     * The scenarios, 13 ints each: minute and period, home and away score, the home side's
     * missing players (1 one sent off, 2 two, 3 one injured), the team to play, the start (0
     * corner, 1 goal kick, 2 throw-in, 4 kick-off), the ball's x and y, the home and away teams'
     * strength, and the reward that winning it grants.
     */
    public static final int[] scenarios = {
        30, 1, 0, 1, 0, 0, 0, 4, 8471, 16007, 70, 70, 1,
        40, 1, 1, 1, 0, 0, 0, 2, 0, 16007, 70, 80, 2,
        35, 1, 0, 0, 1, 0, 1, 4, 8471, 16007, 80, 80, 3,
        20, 1, 1, 2, 0, 0, 0, 4, 8471, 16007, 60, 90, 4,
        40, 1, 2, 2, 2, 0, 1, 2, 16942, 16007, 80, 80, 5,
        10, 2, 0, 0, 0, 0, 0, 4, 8471, 16007, 90, 90, 6,
        25, 1, 0, 2, 3, 0, 0, 4, 8471, 16007, 70, 100, 7,
        42, 1, 2, 3, 0, 0, 0, 2, 0, 20000, 100, 110, 8,
    };
}
