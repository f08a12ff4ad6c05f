package game;

import engine.core.Screen;
import engine.core.Sound;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It makes the one GameCanvas, shows it full screen and starts its
 * loop; pause and resume from the phone go to the canvas.
 */
public final class MainMidlet extends MIDlet {
    public static MainMidlet instance = null;
    public static GameCanvas canvas = null;

    public MainMidlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again on every resume. The null check makes the canvas only once.
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            // The canvas was measured in its constructor, before it was full screen and shown.
            Screen.canvasWidth = canvas.getWidth();
            Screen.canvasHeight = canvas.getHeight();
            canvas.start();
        } else {
            canvas.resume();
        }
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        Sound.stop();
    }

    /** Ends the MIDlet: used by the exit and connect dialogs of the menu. */
    public static void quit() {
        if (instance != null) {
            // notifyDestroyed does not call destroyApp, so the sound is stopped here first.
            instance.destroyApp(true);
            instance.notifyDestroyed();
        }
    }
}
