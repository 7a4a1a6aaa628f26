/**
 * The pitch markings in scene pixels, the space Platform.setTargetFromWorld projects world points
 * into (world y 0..32015 runs across the screen, world x 0..16942 down it). Polylines are x, y
 * pairs; arcs are centre, size and MIDP start and extent angles, the first seven outlined and the
 * last three (the spots) filled.
 */
public final class PitchData {
    /** Not drawn: the markings are the polylines and arcs below. */
    public static final int[] markings = {};
    /** The touchlines and goal lines. */
    public static final int[] outline = {505, 42, 1722, 42, 1992, 627, 237, 627, 505, 42, 505, 42, 505, 42};
    /** The halfway line. */
    public static final int[] halfwayLine = {1114, 42, 1114, 627, 1114, 627, 1114, 627, 1114, 627, 1114, 627, 1114, 627};
    /** The penalty area at y 0. */
    public static final int[] nearPenaltyArea = {468, 124, 637, 124, 516, 481, 303, 481};
    /** The goal area at y 0. */
    public static final int[] nearGoalArea = {429, 208, 489, 208, 423, 367, 355, 367};
    /** The penalty area at y 32015. */
    public static final int[] farPenaltyArea = {1759, 124, 1590, 124, 1711, 481, 1924, 481};
    /** The goal area at y 32015. */
    public static final int[] farGoalArea = {1798, 208, 1738, 208, 1806, 367, 1872, 367};
    /** Centre circle, the two penalty arcs, the four corner arcs, then the centre and penalty spots. */
    public static final int[] arcCenters = {1114, 285, 520, 285, 1707, 285, 505, 42, 1722, 42, 237, 627, 1992, 627, 1114, 285, 520, 285, 1707, 285};
    public static final int[] arcSizes = {211, 162, 211, 162, 211, 162, 20, 10, 20, 10, 28, 22, 28, 22, 6, 6, 6, 6, 6, 6};
    public static final int[] arcAngles = {0, 360, -53, 106, 127, 106, 270, 90, 180, 90, 0, 90, 90, 90, 0, 360, 0, 360, 0, 360};
}
