package game;

/** Fixed numbers of the race screen. */
public final class Constants {
    /**
     * The camera's rest pitch: level, so the background layers, the ground fill and the road's
     * vanishing line all meet at the row World.configureView gets.
     */
    public static final long defaultPitch = 0L;
    /** x of the speaker portrait in the left and right 300x80 dialog boxes. */
    public static final int[] portraitX = {28, 272};

    /**
     * Only static numbers live here, so no instance is ever made.
     */
    private Constants() {
    }
}
