/**
 * Per-formation data of the team sheet: formations[f + 1] counts the keeper, defenders,
 * midfielders, forwards and substitutes of formation f (row 0 is working space the sheet
 * overwrites), and palettes[f] gives each of the eleven slots its position label, text 46 + value
 * (0 keeper, 1 defender, 2 midfielder, 3 forward).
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
}
