package engine.gfx;

/**
 * Collects the screen area that must be drawn again: every invalidated rectangle is joined into
 * one dirty rectangle until it is taken.
 */
public final class RepaintManager {
    private static int dirtyLeft = Integer.MAX_VALUE, dirtyTop = Integer.MAX_VALUE;
    private static int dirtyRight = Integer.MIN_VALUE, dirtyBottom = Integer.MIN_VALUE;

    private RepaintManager() {
    }

    public static void invalidate(int left, int top, int right, int bottom) {
        dirtyLeft = Math.min(dirtyLeft, left);
        dirtyTop = Math.min(dirtyTop, top);
        dirtyRight = Math.max(dirtyRight, right);
        dirtyBottom = Math.max(dirtyBottom, bottom);
    }
}
