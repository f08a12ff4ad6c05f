package engine.gfx;

import engine.core.Screen;

/**
 * Asks the game canvas to draw an area of the screen again, for a sprite that moved outside the
 * loop's own repaints.
 */
public final class RepaintManager {
    private RepaintManager() {
    }

    public static void invalidate(int left, int top, int right, int bottom) {
        // Empty or inverted areas and a missing canvas are skipped; repaint takes a width and a
        // height, not corners.
        if (Screen.canvas != null && right > left && bottom > top) {
            Screen.canvas.repaint(left, top, right - left, bottom - top);
        }
    }
}
