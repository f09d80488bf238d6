/** A fixed-point 3D vector: y is up, the road lies at y = 0. */
public final class Vec3 {

    public long x, y, z;

    public void set(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * The values are copied, so the other vector, often a shared one, can change afterwards.
     */
    public void copy(Vec3 other) {
        set(other.x, other.y, other.z);
    }
}
