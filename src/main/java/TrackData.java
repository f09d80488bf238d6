import java.io.IOException;
import java.util.Vector;

/**
 * One closed loop of track points, evenly spaced. Distances along the loop and world
 * coordinates are fixed point with 20 fractional bits.
 */
public final class TrackData {

    public long length;
    public long spacing;
    /** The distance of each point along the loop; the last entry, length, is the first point again. */
    public long[] positions;
    /** The track position that wrapDist found last. */
    public Vec3 camOffset = new Vec3();
    private Vec3[] points;
    private Vec3 point = new Vec3();
    private Vec3 direction = new Vec3();

    /**
     * Reads the track resource: a line "spacing S", then one line "x z" a point round the loop, in
     * whole units, each S from the one before. The road is flat, at y = 0.
     */
    public TrackData(String name) throws IOException {
        Vector lines = Assets.readLines(name);
        // The spacing line is the first line, its value the second word, turned into fixed point.
        spacing = Long.parseLong(((String[])lines.elementAt(0))[1]) << 20;
        // Every line after the spacing line is one point.
        int count = lines.size() - 1;
        points = new Vec3[count];
        positions = new long[count + 1];
        for (int index = 0; index < count; ++index) {
            String[] line = (String[])lines.elementAt(index + 1);
            points[index] = new Vec3();
            points[index].set(Long.parseLong(line[0]) << 20, 0L, Long.parseLong(line[1]) << 20);
            // With a spacing of 100 units, point 3 lies 300 units along the loop.
            positions[index] = index * spacing;
        }
        // The extra entry closes the loop, so positions[index + 1] exists for the last segment
        // too.
        length = positions[count] = count * spacing;
    }

    /** True when b lies behind a on the loop, by less than half a lap. */
    public boolean isBefore(long a, long b) {
        // The double modulo keeps the result in [0, length) for negative differences: with length
        // 1000, a = 100 and b = 900, behind is 200.
        long behind = ((a - b) % length + length) % length;
        // Equal positions and a gap of exactly half a lap both give false.
        return behind > 0L && behind < length / 2L;
    }

    /** The segment i with positions[i] <= distance < positions[i + 1], searched forward from from. */
    public int findSegment(long distance, int from) {
        int index = from;
        // distance must lie in [0, length); outside it no segment matches and the search never
        // ends.
        while (distance < positions[index] || distance >= positions[index + 1])
            index = (index + 1) % (positions.length - 1);
        return index;
    }

    public Vec3 segmentPos(int index) {
        return points[index];
    }

    /** The position at the distance, within the segment that holds it. */
    public Vec3 pointAt(long distance, int segment) {
        Vec3 start = points[segment];
        // The last segment runs from the last point back to point 0.
        Vec3 end = points[(segment + 1) % points.length];
        long along = distance - positions[segment];
        // Multiplying before dividing keeps precision; along of half a spacing gives the midpoint.
        point.set(start.x + (end.x - start.x) * along / spacing, 0L, start.z + (end.z - start.z) * along / spacing);
        // The shared point field comes back each time, so the next call overwrites it; callers
        // copy it to keep it.
        return point;
    }

    public Vec3 pointFrom(long distance, int from) {
        return pointAt(distance, findSegment(distance, from));
    }

    /**
     * Wraps the distance onto the loop, sets camOffset to the track position there and returns the
     * track's direction there, len long.
     */
    public Vec3 wrapDist(long distance, long len) {
        // A negative distance wraps: minus one unit becomes length minus one unit.
        distance = (distance % length + length) % length;
        int segment = findSegment(distance, 0);
        camOffset.copy(pointAt(distance, segment));
        Vec3 start = points[segment];
        Vec3 end = points[(segment + 1) % points.length];
        // Neighbouring points lie one spacing apart, so len 1.0 gives a direction of length 1.0.
        direction.set((end.x - start.x) * len / spacing, 0L, (end.z - start.z) * len / spacing);
        // The same direction object comes back each call.
        return direction;
    }
}
