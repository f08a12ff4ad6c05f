package engine.world;

/** The world's time step: the milliseconds one tick of the race stands for. */
public final class Clock {
    /**
     * drive turns speeds per second into one tick's distance with it: at 35 ms, 3 units a second
     * moves 0.105 units.
     */
    public static long tick = 35L;

    private Clock() {
    }

    public static void setTick(long millis) {
        tick = millis;
    }
}
