import java.util.Vector;

/**
 * The level's segment rows, int[] {position, side offset, texture id, side} in whole track units,
 * sorted by position.
 */
public final class SegmentStore {

    /**
     * Each Level replaces this Vector with its own rows.
     */
    public static Vector rows = new Vector();
}
