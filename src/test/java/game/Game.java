package game;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet once in this JVM on MicroEmulator's headless device
 * (640x360, records in memory) and drives it with key presses, as a player would.
 */
public final class Game {
    /**
     * Negative codes stand for the D-pad, FIRE and the soft keys as the game reads them; digits
     * use Canvas's KEY_NUM codes instead.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Check {
        boolean holds();
    }

    /**
     * Only the first call starts the emulator; later calls just wait for the canvas that start
     * made, so all tests share one game.
     */
    private static boolean started = false;

    private Game() {
    }

    /** Starts the game (once) and waits for its canvas. */
    public static GameCanvas start() {
        if (!started) {
            started = true;
            // Must be set before the emulator starts AWT, or it tries to open a window.
            System.setProperty("java.awt.headless", "true");
            // The system class loader keeps the game's statics the same ones the tests read.
            Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory",
                    "--resizableDevice", "640", "360", "game.MainMidlet"});
        }
        waitFor("the canvas", new Check() {
            public boolean holds() {
                return MainMidlet.canvas != null;
            }
        }, 10000);
        return MainMidlet.canvas;
    }

    /** From the start to the main menu: answers the sound prompt, skips the intro. */
    public static void toMenu(boolean sound) {
        start();
        waitScreen(1);
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitFor("the intro", new Check() {
            public boolean holds() {
                return GameCanvas.screenId >= 3 && !GameCanvas.loading;
            }
        }, 30000);
        // Each FIRE skips one part of the intro; the loop ends once the screen id moves past 3.
        while (GameCanvas.screenId == 3) {
            press(FIRE);
        }
        waitFor("the main menu", new Check() {
            public boolean holds() {
                return GameCanvas.screenId == 5 && KartMenuScreen.screenState == 0;
            }
        }, 30000);
    }

    /** Presses and releases one key, holding it long enough for the loop to read it. */
    public static void press(int key) {
        MainMidlet.canvas.keyPressed(key);
        // 160 ms down spans several loop ticks so the held key is seen; the 80 ms after lets the
        // release land before the next press.
        sleep(160);
        MainMidlet.canvas.keyReleased(key);
        sleep(80);
    }

    public static void pressNum(int digit) {
        // KEY_NUM0 to KEY_NUM9 are consecutive codes, so digit 3 gives KEY_NUM3.
        press(Canvas.KEY_NUM0 + digit);
    }

    public static void waitFor(String what, Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The check runs before the deadline, so a condition already true returns at once, even
        // with millis 0; otherwise it polls every 20 ms.
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void waitScreen(final int id) {
        waitFor("screen " + id, new Check() {
            public boolean holds() {
                return GameCanvas.screenId == id && !GameCanvas.loading;
            }
        }, 30000);
    }

    /** A private field of the game (target null for a static one), as a debugger shows it. */
    static Object field(Class owner, Object target, String name) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(name);
            // Rethrown unchecked, so a renamed or missing field fails the test at once.
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // An interrupt ends the test instead of cutting the wait short.
            throw new RuntimeException(ex);
        }
    }
}
