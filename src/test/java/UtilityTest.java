/*
 * Calls static helpers directly, without a running match. PowerMeter is started, sampled and
 * judged through its shared static fields. MathUtil is checked through its sine table, angle
 * routines, square root and segment crossing, ResourceLoader through resource reads and record
 * saves. Platform's private rain routines are reached by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the power meter, the fixed-point math and the resource loader rest on. */
public class UtilityTest {
    @Test
    public void meterSweepsAndIsJudgedAgainstItsZones() throws Exception {
        PowerMeter.startMeter(1, 10000, 0, 100);
        PowerMeter.position = 50;
        int[] zones = {-20, 55};
        // setZones writes the clamped bounds back into the array it is given, so the same array is
        // checked afterwards.
        PowerMeter.setZones(zones);
        assertArrayEquals("zones are clamped to 0..100", new int[] {0, 55}, zones);
        assertEquals("running", 0, PowerMeter.getResult());
        Thread.sleep(130);
        // Calling setZones again also advances the running meter: 130 ms at one unit per 12 ms is
        // about 10 units, and 8..14 leaves room for timer jitter.
        PowerMeter.setZones(zones);
        int moved = Math.abs(PowerMeter.position - 50);
        assertTrue("one unit per 12 ms, moved " + moved, moved >= 8 && moved <= 14);
        PowerMeter.position = 30;
        PowerMeter.stopIfRunning();
        assertEquals("stopped inside a zone", 2, PowerMeter.getResult());
        PowerMeter.position = 70;
        assertEquals("stopped outside", 1, PowerMeter.getResult());
        // Position 70 against the zone 0..55 is 70 - 55 = 15 units away.
        assertEquals(15, PowerMeter.distanceToZone());

        PowerMeter.startMeter(1, 1, 0, 100);
        Thread.sleep(5);
        PowerMeter.setZones(new int[] {0, 100});
        // With a 1 ms run and 5 ms of sleep, the next update finds the time spent, and the result
        // is a miss even though the zone covers 0..100.
        assertEquals("timed out", 2, PowerMeter.mode);
        assertEquals(1, PowerMeter.getResult());
    }

    @Test
    public void sineAndAnglesHoldAtTheirEdges() {
        // The table holds 256 steps per turn in 16.16 fixed point: index 64 is a quarter turn and
        // 65536 is 1.0.
        assertEquals(0, MathUtil.sinTable[0]);
        assertEquals(65536, MathUtil.sinTable[64]);
        assertEquals(0, MathUtil.sinTable[128]);
        assertEquals(-65536, MathUtil.sinTable[192]);
        assertEquals(0, MathUtil.atan2(0, 0));
        assertEquals(0, MathUtil.atan2(0, 500));
        // The arguments are (y, x): straight up (3, 0) gives a quarter turn, 64.
        assertEquals(64, MathUtil.atan2(3, 0));
        assertEquals(128, MathUtil.atan2(0, -100000));
        assertEquals(192, MathUtil.atan2(-7, 0));
        assertEquals(32, MathUtil.atan2(1000, 1000));
        assertEquals(224, MathUtil.atan2(-1000, 1000));
        for (int a = 0; a < 256; a += 5) {
            // Masking a + 64 with 0xff keeps the cosine index in 0..255, and the factor 3 shows
            // the angle does not depend on length.
            int back = MathUtil.atan2(MathUtil.sinTable[a] * 3, MathUtil.sinTable[a + 64 & 0xff] * 3);
            assertTrue("angle " + a, MathUtil.angleDistance(back, a) <= 1);
        }
        // Distance wraps through zero: 255 to 1 is 2 steps.
        assertEquals(2, MathUtil.angleDistance(255, 1));
        assertEquals(128, MathUtil.angleDistance(0, 128));
        assertTrue(MathUtil.isAngleBetween(2, 250, 10));
        // Angle 2 lies on the short arc from 250 through 0 to 10.
        assertTrue("bounds in either order", MathUtil.isAngleBetween(2, 10, 250));
        assertFalse(MathUtil.isAngleBetween(128, 250, 10));
        // 3840 * 3840 >> 16 is 225, whose root is 15.
        assertEquals(15, MathUtil.sqrt(3840 * 3840 >> 16));
        // The sum is 1311991589, which still fits in an int; its root is about 36221.4, and the
        // result is rounded down.
        assertEquals(36221, MathUtil.sqrt(16942 * 16942 + 32015 * 32015));
        assertEquals(0, MathUtil.sqrt(-4));
    }

    @Test
    public void traceLineFindsWhereTwoSegmentsCross() {
        int[][] p = MathUtil.traceBuffer;
        // A vertical segment at x = 10 from y 0 to 40 crosses a horizontal one at y = 20, at (10,
        // 20), which comes back as 256 times larger: 2560, 5120.
        p[0][0] = 10; p[0][1] = 0; p[1][0] = 10; p[1][1] = 40;
        p[2][0] = 0; p[2][1] = 20; p[3][0] = 66; p[3][1] = 20;
        assertTrue(MathUtil.traceLine(true));
        assertEquals("scaled back to world units", 2560, MathUtil.traceResult[0]);
        assertEquals(5120, MathUtil.traceResult[1]);
        // Ending the first segment at y = 10 stops it short of y = 20, so there is no crossing.
        p[1][1] = 10;
        assertFalse("the path stops short", MathUtil.traceLine(false));
    }

    @Test
    public void resourcesAreReadWholeAndRecordsKept() {
        byte[] data = ResourceLoader.loadBytes("/probe.bin");
        assertEquals(ResourceLoader.getResourceSize("/probe.bin"), data.length);
        assertEquals(3000, data.length);
        assertEquals(7, data[2999]);
        assertNull(ResourceLoader.loadBytes("/missing.bin"));
        // Bytes pair low byte first: byte 2998 is 0 and byte 2999 is 7, giving 0x0700.
        short[] shorts = ResourceLoader.loadShortTable("/probe.bin");
        assertEquals(1500, shorts.length);
        assertEquals((short) 0x0700, shorts[1499]);

        Phone.start();
        assertNull(ResourceLoader.loadRecord("unittest"));
        byte[] record = {1, 2, 3, 4, 5};
        // The length argument limits the save to the first 4 bytes.
        assertTrue(ResourceLoader.saveRecord("unittest", record, 4));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, ResourceLoader.loadRecord("unittest"));
        record[0] = 9;
        // Saving under the same name replaces the stored bytes.
        assertTrue(ResourceLoader.saveRecord("unittest", record, 5));
        assertArrayEquals(record, ResourceLoader.loadRecord("unittest"));
    }

    @Test
    public void rainFallsFromAboveTheTopIntoView() throws Exception {
        Platform.colorScheme = 1;
        Platform.screenWidth = 240;
        Platform.screenHeight = 320;
        java.lang.reflect.Method init = Platform.class.getDeclaredMethod("initTrails");
        java.lang.reflect.Method update = Platform.class.getDeclaredMethod("updateTrails", int.class);
        init.setAccessible(true);
        update.setAccessible(true);
        init.invoke(null);
        // Every drop starts below the screen, so the first step puts each one back above the top.
        update.invoke(null, 1);
        int[] y = (int[]) field("lineY");
        int[] layer = (int[]) field("trailLayer");
        int[] fall = (int[]) field("layerLength");
        // y is the live array that the update writes, so the earlier positions are kept in a
        // clone.
        int[] before = y.clone();
        update.invoke(null, 1);
        for (int i = 0; i < y.length; i++) {
            assertTrue(before[i] < 0);
            // Each drop moves by twice its layer's length in one step.
            assertEquals("drop " + i + " falls on", before[i] + 2 * fall[layer[i]], y[i]);
        }
    }

    /**
     * Reads a private static Platform field by name.
     */
    private static Object field(String name) throws Exception {
        java.lang.reflect.Field f = Platform.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
