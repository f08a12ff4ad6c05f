package engine.util;

/**
 * Fixed-point trigonometry: angles and results carry 16 fraction bits, so PI is pi * 65536 and
 * sin(PI / 2) is 65536. Values come from a quarter-wave table with linear interpolation between
 * its entries, so the world never needs floating point per frame.
 */
public final class FixedMath {
    /**
     * pi * 65536 = 205887.4, truncated.
     */
    public static final long PI = 205887L;
    private static final long TWO_PI = PI << 1;
    /** sin over [0, PI/2] in 256 steps (257 entries), 16 fraction bits. */
    private static final int[] QUARTER = new int[257];

    static {
        // Filled once from the platform's double sine (CLDC 1.1 has it); every later call is
        // table lookups and integer arithmetic.
        for (int i = 0; i <= 256; i++) {
            // Entry i is i / 256 of a quarter turn, i * pi / 512 radians. The + 0.5 rounds, so
            // entry 256 is exactly 65536.
            QUARTER[i] = (int) (Math.sin(i * Math.PI / 512.0) * 65536.0 + 0.5);
        }
    }

    private FixedMath() {
    }

    /** The sine at one of the 1024 steps of a full circle. */
    private static long step(int step) {
        // Masks to 0..1023, so the step after 1023 wraps to 0 for interpolation.
        step &= 1023;
        int i = step & 255;
        // Quarter 1 reads the table backwards; quarters 2 and 3 are quarters 0 and 1 negated.
        switch (step >> 8) {
            case 0:
                return QUARTER[i];
            case 1:
                return QUARTER[256 - i];
            case 2:
                return -QUARTER[i];
            default:
                return -QUARTER[256 - i];
        }
    }

    public static long sin(long angle) {
        // % keeps the sign of a negative angle, so the next test lifts it into 0..TWO_PI.
        angle %= TWO_PI;
        if (angle < 0) {
            angle += TWO_PI;
        }
        // 1024 steps per circle with a 16-bit fraction; rounded so that PI / 2 (which is
        // 102943.5 truncated) lands on the table's exact 1.0.
        long phase = ((angle << 26) + (TWO_PI >> 1)) / TWO_PI;
        // Bits above 16 are the table step; the low 16 bits are the fraction between it and the
        // next step.
        int index = (int) (phase >> 16);
        long fraction = phase & 0xFFFF;
        long a = step(index);
        long b = step(index + 1);
        // + 32768 rounds the interpolated share to the nearest value.
        return a + ((b - a) * fraction + 32768L >> 16);
    }

    public static long cos(long angle) {
        // A quarter turn ahead of sin.
        return sin(angle + (PI >> 1));
    }

    /**
     * The angle of the vector (x, y) from the positive x axis towards the positive y axis,
     * -PI..PI; 0 for the zero vector. Accurate to about 0.002 radians, which is plenty for a
     * camera heading.
     */
    public static long atan2(long y, long x) {
        if (x == 0 && y == 0) {
            return 0L;
        }
        long ax = x < 0 ? -x : x;
        long ay = y < 0 ? -y : y;
        boolean steep = ay > ax;
        // r = min / max in 16.16, 0..1; the inputs are scaled down first so the shift cannot
        // overflow for any world distance.
        long num = steep ? ax : ay;
        long den = steep ? ay : ax;
        while (den > (1L << 40)) {
            num >>= 1;
            den >>= 1;
        }
        long r = (num << 16) / den;
        // atan(r) ~ r * PI/4 + r * (1 - r) * (0.2447 + 0.0663 r), error below 0.0015 rad on [0, 1]
        long poly = 16037L + (4345L * r >> 16);
        long a = (r * (PI >> 2) >> 16) + ((r * (65536L - r) >> 16) * poly >> 16);
        // Folds back from the first octant. Steep takes PI/2 - a, negative x takes PI - a, and
        // negative y flips the sign.
        if (steep) {
            a = (PI >> 1) - a;
        }
        if (x < 0) {
            a = PI - a;
        }
        return y < 0 ? -a : a;
    }
}
