/**
 * Fixed-point trigonometry with 20 fractional bits (0x100000 is 1.0), angles in fixed-point
 * radians (3294198 is pi). CORDIC keeps it to shifts and adds, as CLDC has no atan2.
 */
public final class MathUtil {

    public static final long PI = 3294198L;
    public static final long HALF_PI = PI / 2L;
    /** atan(2^-i) for each CORDIC step. */
    private static final long[] ATAN = {823550L, 486170L, 256879L, 130396L, 65451L, 32757L, 16383L, 8192L, 4096L,
            2048L, 1024L, 512L, 256L, 128L, 64L, 32L, 16L, 8L, 4L, 2L};
    /** The CORDIC gain that the rotations add, taken out in advance. */
    private static final long GAIN = 636751L;

    /** Turns (GAIN, 0) by the angle and returns its y, the sine, or its x, the cosine. */
    private static long rotate(long angle, boolean sine) {
        // % keeps the sign of the angle, so it leaves (-2pi, 2pi); the branches below bring that
        // into [-pi, pi].
        angle %= 2L * PI;
        if (angle > PI)
            angle -= 2L * PI;
        else if (angle < -PI)
            angle += 2L * PI;
        long sign = 1L;
        // The rotations sum to about 1.74 radians at most, so angles beyond a quarter turn are
        // moved by pi and the result negated: sin(a) = -sin(a - pi).
        if (angle > HALF_PI) {
            angle -= PI;
            sign = -1L;
        } else if (angle < -HALF_PI) {
            angle += PI;
            sign = -1L;
        }
        // Starting at GAIN instead of 1.0 makes the result come out at unit length, with no
        // multiply afterwards.
        long x = GAIN, y = 0L;
        for (int step = 0; step < ATAN.length; ++step) {
            long nextX;
            // Each step turns towards the remaining angle by atan(2^-step), using shifts only.
            if (angle >= 0L) {
                nextX = x - (y >> step);
                y += x >> step;
                angle -= ATAN[step];
            } else {
                nextX = x + (y >> step);
                y -= x >> step;
                angle += ATAN[step];
            }
            x = nextX;
        }
        return sign * (sine ? y : x);
    }

    public static long sin(long angle) {
        return rotate(angle, true);
    }

    public static long cos(long angle) {
        return rotate(angle, false);
    }

    public static long tan(long angle) {
        // Shifting before the divide keeps 20 fractional bits in the quotient. Near a quarter turn
        // cos nears zero and the result grows large.
        return (sin(angle) << 20) / cos(angle);
    }

    /** The angle of (x, y) from the x axis, in (-pi, pi]. */
    public static long atan2(long y, long x) {
        long angle = 0L;
        // A point left of the y axis is turned by pi, both coordinates negated, and the angle
        // starts at plus or minus pi.
        if (x < 0L) {
            angle = y >= 0L ? PI : -PI;
            x = -x;
            y = -y;
        }
        for (int step = 0; step < ATAN.length; ++step) {
            long nextX;
            // Each step turns (x, y) towards y = 0 and adds the angle turned; the length grows by
            // the gain, but only the angle is returned.
            if (y > 0L) {
                nextX = x + (y >> step);
                y -= x >> step;
                angle += ATAN[step];
            } else {
                nextX = x - (y >> step);
                y += x >> step;
                angle -= ATAN[step];
            }
            x = nextX;
        }
        return angle;
    }
}
