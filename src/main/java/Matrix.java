/** Three rows of four fixed-point values: a 3x3 rotation and, in column 3, a translation. */
public final class Matrix {

    public long m00, m01, m02, m03;
    public long m10, m11, m12, m13;
    public long m20, m21, m22, m23;

    /** Turns the vector by the 3x3 part and moves it by column 3, in place. */
    public void transform(Vec3 v) {
        // Each product has 40 fractional bits, and + binds tighter than >>, so each row's sum is
        // shifted back to 20 bits once, then the translation is added.
        v.set((m00 * v.x + m01 * v.y + m02 * v.z >> 20) + m03,
                (m10 * v.x + m11 * v.y + m12 * v.z >> 20) + m13,
                (m20 * v.x + m21 * v.y + m22 * v.z >> 20) + m23);
    }
}
