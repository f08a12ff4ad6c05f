package game;

/** Fixed numbers of the race screen. PLACEHOLDER values until the tables issue. */
public final class Constants {
    public static final long defaultPitch = 0L;
    public static final int[] portraitX = {0, 0};

    private Constants() {
    }
}
