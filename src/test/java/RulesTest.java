/*
 * Exercises four pieces of the race code against a track loaded from the test resource /track.txt
 * and fixed-point values: wrap-around ordering of track positions, segment lookup that wraps past
 * the last point, inclusive range removal in ObjectList, and the MathUtil trigonometry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of the track, the list and the fixed-point angles that the race view rests on. */
public class RulesTest {

    /**
     * Fixed-point one, as the tan check at the end expects tan of half a quarter turn to come back
     * as this value.
     */
    private static final long UNIT = 0x100000L;

    @Test
    public void isBeforeLooksBackLessThanHalfALapAcrossTheEndOfTheLap() throws Exception {
        TrackData track = new TrackData("/track.txt");
        long lap = track.length;
        // 10 units is 20 units ahead of lap minus 10 units once the distance is counted forward
        // across the end of the lap, so this is true; swapped, the gap is nearly a whole lap, so
        // it is false.
        assertTrue(track.isBefore(10L * UNIT, lap - 10L * UNIT));
        assertFalse(track.isBefore(lap - 10L * UNIT, 10L * UNIT));
        assertFalse(track.isBefore(10L * UNIT, 10L * UNIT));
        // Half a lap is the cut-off: one step short of it counts, and exactly half a lap does not.
        assertTrue(track.isBefore(lap / 2L - 1L, 0L));
        assertFalse(track.isBefore(lap / 2L, 0L));
    }

    @Test
    public void findSegmentWrapsPastTheLastPoint() throws Exception {
        TrackData track = new TrackData("/track.txt");
        int last = track.positions.length - 2;
        // Starting the search from the last segment, the lookup must wrap round to reach segment
        // 2.
        assertEquals(2, track.findSegment(track.positions[2] + 1L, last));
        assertEquals(last, track.findSegment(track.length - 1L, 0));
    }

    @Test
    public void removeRangeTakesItsLastIndex() {
        ObjectList list = new ObjectList();
        for (int index = 0; index < 5; ++index)
            list.add(new Integer(index));
        // Both ends are inclusive: indices 1 to 3 go, leaving 0 and 4.
        list.removeRange(1, 3);
        assertEquals(2, list.size);
        assertEquals(new Integer(4), list.get(1));
    }

    @Test
    public void atan2GivesBackTheAngleOfSineAndCosineInEveryQuadrant() {
        // Treated as a quarter turn; each test angle sits mid-way in a different quadrant.
        long quarter = 1647099L;
        long[] angles = {quarter / 2L, quarter + quarter / 2L, -quarter / 2L, -quarter - quarter / 2L};
        for (int index = 0; index < angles.length; ++index)
            assertEquals(angles[index], MathUtil.atan2(MathUtil.sin(angles[index]), MathUtil.cos(angles[index])), 20L);
        assertEquals(UNIT, MathUtil.tan(quarter / 2L), 20L);
    }
}
