import java.util.Random;

/**
 * Fixed-point math for the match: a sine table over a 256-step turn with 1.0 = 65536, the
 * matching angle of a vector, integer square roots, shared random numbers and the segment test
 * that the actors use to meet the ball's path.
 */
public final class MathUtil {
    /**
     * sinTable[a] is the x part and sinTable[(a + 64) & 0xff] the y part of angle a, so 0 points
     * toward +y and 64 toward +x. Entries 64 and 192 are exactly 65536 and -65536.
     */
    public static final int[] sinTable = new int[256];
    /** Tangents of the first eighth of a turn, 0 to 32 steps, in 16.16. */
    private static final int[] tanTable = new int[33];
    private static final Random random = new Random();

    /** The two segments traceLine tests: points 0-1 are the first, 2-3 the second. */
    public static int[][] traceBuffer;
    /** Where traceLine(true) puts the crossing of the two lines, in world units. */
    public static int[] traceResult;

    static {
        init();
    }

    /**
     * Builds the tables and the trace buffers. CLDC 1.1 has sin and tan but no atan, so the angle
     * of a vector is looked up in tanTable.
     */
    public static void init() {
        for (int i = 0; i < 256; ++i) {
            sinTable[i] = (int) Math.floor(65536.0 * Math.sin(i * Math.PI / 128.0) + 0.5);
        }
        for (int i = 0; i <= 32; ++i) {
            tanTable[i] = (int) Math.floor(65536.0 * Math.tan(i * Math.PI / 128.0) + 0.5);
        }
        traceBuffer = new int[4][2];
        traceResult = new int[2];
    }

    /**
     * The angle 0..255 of the vector (dx, dy), measured from +y toward +x, to the nearest step.
     * (0, 0) gives 0.
     */
    public static int atan2(int dx, int dy) {
        long ax = Math.abs((long) dx);
        long ay = Math.abs((long) dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int a = ax <= ay ? octantAngle((ax << 16) / ay) : 64 - octantAngle((ay << 16) / ax);
        if (dy < 0) {
            a = 128 - a;
        }
        if (dx < 0) {
            a = 256 - a;
        }
        return a & 0xff;
    }

    /** The step 0..32 whose tangent lies nearest the 16.16 ratio. */
    private static int octantAngle(long ratio) {
        int i = 0;
        while (i < 32 && ratio > (tanTable[i] + tanTable[i + 1]) >> 1) {
            ++i;
        }
        return i;
    }

    /** The shortest distance 0..128 between two angles of a 256-step turn. */
    public static int angleDistance(int a, int b) {
        int d = a - b & 0xff;
        return d > 128 ? 256 - d : d;
    }

    /** Whether angle a lies on the shorter arc between the two bounds, in either order. */
    public static boolean isAngleBetween(int a, int from, int to) {
        if ((to - from & 0xff) > 128) {
            int t = from;
            from = to;
            to = t;
        }
        return (a - from & 0xff) <= (to - from & 0xff);
    }

    /** How many times b goes into a; a b of 0 counts as 1, as the callers guard their own divisors. */
    public static int scaledRatio(int a, int b) {
        return a / (b != 0 ? b : 1);
    }

    /** Keeps an index inside 0..n-1 by wrapping it round. */
    public static int wrapIndex(int v, int n) {
        return v % n;
    }

    /** A full-range signed random int; callers mask it or rely on negative remainders. */
    public static int random() {
        return random.nextInt();
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    /** The integer square root, rounded down; 0 for values below 1. */
    public static int sqrt(int v) {
        if (v < 1) {
            return 0;
        }
        int r = (int) Math.sqrt(v);
        while ((long) r * r > v) {
            --r;
        }
        while ((long) (r + 1) * (r + 1) <= v) {
            ++r;
        }
        return r;
    }

    /**
     * Tests whether segment 0-1 of traceBuffer crosses segment 2-3. With wantPoint the crossing of
     * the two lines, scaled back up by 256 into world units, goes to traceResult, also when the
     * segments themselves miss; parallel lines leave traceResult as it was.
     */
    public static boolean traceLine(boolean wantPoint) {
        int[][] p = traceBuffer;
        long rx = p[1][0] - p[0][0];
        long ry = p[1][1] - p[0][1];
        long sx = p[3][0] - p[2][0];
        long sy = p[3][1] - p[2][1];
        long qx = p[2][0] - p[0][0];
        long qy = p[2][1] - p[0][1];
        long denom = rx * sy - ry * sx;
        if (denom == 0) {
            return false;
        }
        long t = qx * sy - qy * sx;
        long u = qx * ry - qy * rx;
        if (wantPoint) {
            traceResult[0] = (int) ((p[0][0] * 256L * denom + rx * t * 256L) / denom);
            traceResult[1] = (int) ((p[0][1] * 256L * denom + ry * t * 256L) / denom);
        }
        if (denom < 0) {
            denom = -denom;
            t = -t;
            u = -u;
        }
        return t >= 0 && t <= denom && u >= 0 && u <= denom;
    }
}
