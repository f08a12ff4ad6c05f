package engine.world;

/** The world's time step. PLACEHOLDER. */
public final class Clock {
    public static long tick = 35L;

    private Clock() {
    }

    public static void setTick(long millis) {
        tick = millis;
    }
}
