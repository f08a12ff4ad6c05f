package engine.util;

/**
 * Fixed-point trigonometry: angles and results carry 16 fraction bits.
 * PLACEHOLDER bodies until the world issue is done.
 */
public final class FixedMath {
    public static final long PI = 205887L;

    private FixedMath() {
    }

    public static long sin(long angle) {
        return 0L;
    }

    public static long cos(long angle) {
        return 65536L;
    }
}
