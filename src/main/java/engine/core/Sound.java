package engine.core;

/**
 * Music and sound effects: MIDI files from the jar played through MMAPI.
 * PLACEHOLDER bodies until the engine-core issue is done.
 */
public final class Sound {
    public static boolean enabled = true;

    private Sound() {
    }

    public static void play(String name, int loops) {
    }

    public static void stop() {
    }

    public static void pause() {
    }

    public static void resume() {
    }

    public static void reset() {
    }

    public static void update() {
    }

    public static void setVolume(int percent) {
    }
}
