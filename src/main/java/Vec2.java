/** A fixed-point 2D vector; a heading holds (sin, cos). */
public final class Vec2 {

    public long x, y;

    public void set(long x, long y) {
        this.x = x;
        this.y = y;
    }

    /** Turns (x, y) counter-clockwise by the fixed-point angle. */
    public void rotate(long angle) {
        long sin = MathUtil.sin(angle);
        long cos = MathUtil.cos(angle);
        set(x * cos - y * sin >> 20, x * sin + y * cos >> 20);
    }
}
