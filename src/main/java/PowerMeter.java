/**
 * Drives a timing meter whose position bounces between 0 and 100. startMeter picks a random start
 * and enters mode 1; each later setZones call installs the clamped target zones and advances the
 * position by the time since the previous call, switching to mode 2 once the duration has passed.
 * stopIfRunning freezes a running meter in mode 0, where getResult checks the position against the
 * zones.
 */
public final class PowerMeter {
    public static int mode;
    public static int targetMin;
    public static int targetMax;
    private static long startTime;
    private static long elapsed;
    private static long delta;
    private static long duration;
    public static int[] zones;
    public static int zoneCount;
    public static int position;
    private static boolean movingUp;

    public static void startMeter(int zoneCount, int durationMs, int min, int max) {
        PowerMeter.zoneCount = zoneCount;
        duration = durationMs;
        targetMin = min;
        targetMax = max;
        position = MathUtil.abs(MathUtil.random() % 100);
        setMode(1);
        startTime = System.currentTimeMillis();
        elapsed = delta = 0L;
    }

    public static void setDuration(int ms) {
        if (DebugLog.enabled) {
            DebugLog.log("update max duration " + ms);
        }
        duration = ms;
        startTime = System.currentTimeMillis();
        delta = 0L;
        elapsed = 0L;
    }

    public static void setZones(int[] z) {
        // each zone is a [start, end] pair clamped to 0..100
        for (int i = 0; i < zoneCount * 2; ++i) {
            z[i] = MathUtil.max(z[i], 0);
            z[i] = MathUtil.min(z[i], 100);
        }
        zones = z;
        if (mode == 1) {
            // Each setZones call doubles as the meter's tick: the time since the previous call is
            // added to elapsed and used to move the position.
            delta = System.currentTimeMillis() - startTime;
            elapsed += delta;
            startTime = System.currentTimeMillis();
            if (elapsed >= duration) {
                setMode(2);
            } else {
                advance(delta);
            }
        }
    }

    /**
     * Moves one point per 12 ms of dt, e.g. 84 ms gives 7 points; reaching 0 or 100 clamps there
     * and reverses direction.
     */
    private static void advance(long dt) {
        long step = dt / 12L;
        if (movingUp) {
            position = (int) (position + step);
            if (position > 100) {
                position = 100;
                movingUp = !movingUp;
            }
        } else {
            position = (int) (position - step);
            if (position < 0) {
                position = 0;
                movingUp = !movingUp;
            }
        }
    }

    public static void stopIfRunning() {
        if (mode == 1) {
            setMode(0);
        }
    }

    public static void reset() {
        setMode(0);
    }

    private static void setMode(int m) {
        mode = m;
    }

    /**
     * Returns 0 while the meter runs (mode 1, or 3), 2 when stopped inside a zone, and 1 when
     * stopped outside or after timing out in mode 2.
     */
    public static int getResult() {
        if (mode == 0) {
            return inZone() ? 2 : 1;
        }
        if (mode == 1 || mode == 3) {
            return 0;
        }
        return 1;
    }

    private static boolean inZone() {
        for (int i = 0; i < zoneCount; ++i) {
            if (position >= zones[i * 2] && position <= zones[i * 2 + 1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Smallest gap from position to the near edge of any zone it lies outside, capped at 100; e.g.
     * position 40 and zone 50..60 give 10.
     */
    public static int distanceToZone() {
        int best = 100;
        for (int i = 0; i < zoneCount; ++i) {
            if (position < zones[i * 2] && zones[i * 2] - position < best) {
                best = zones[i * 2] - position;
            }
            if (position > zones[i * 2 + 1] && position - zones[i * 2 + 1] < best) {
                best = position - zones[i * 2 + 1];
            }
        }
        return best;
    }
}
