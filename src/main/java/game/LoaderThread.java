package game;

import engine.scene.Scene;

/**
 * Loads one scene on its own thread while the game loop animates the progress screen. Every
 * progress value from 1 to 99 is handed to the scene in order; loadTarget follows it, so the bar
 * the loop draws moves with the work done.
 */
public final class LoaderThread implements Runnable {
    private Scene scene;

    public LoaderThread(Scene scene) {
        this.scene = scene;
    }

    public void run() {
        try {
            for (int step = 1; step < 100; ++step) {
                scene.loadStep(step);
                GameCanvas.loadTarget = step;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        GameCanvas.loadTarget = 100;
        if (scene instanceof RaceScene) {
            // The loading screen's cars and countdown are only needed until the race is built.
            GameCanvas.stopSprites();
        } else if (scene instanceof GameCanvas && GameCanvas.screenId == 3) {
            // The intro's load is the first half of the first run; the loop sees dualProgress and
            // loads the menu as the second half before the intro plays.
            GameCanvas.dualProgress = true;
        }
        // Cleared last, so the loop sees stopSprites and dualProgress done before it leaves the
        // loading screen.
        GameCanvas.loading = false;
    }
}
