package engine.core;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and sound effects: MIDI files from the jar played through MMAPI, one at a time.
 * A phone without sound must never stop the game, so every media call is guarded.
 *
 * enabled is the player's music switch. The callers ask for a tune first and set enabled
 * afterwards (the volume page turns music on with play(...) then enabled = true), so play
 * always remembers the tune; it starts at once when enabled, and otherwise update starts it on
 * the first frame enabled is true. update also stops a tune that is playing while enabled is
 * false.
 */
public final class Sound {
    public static boolean enabled = true;

    private static Player player;
    /** The tune asked for and its loop count (-1 forever); null when none. */
    private static String current;
    private static int loops;
    /** The tune was asked for while sound was off and has not started yet. */
    private static boolean waiting;
    private static boolean paused;
    private static int volume = 100;
    /** The phone gave a player that could not open (no audio line): stop asking. */
    private static boolean noAudio;

    private Sound() {
    }

    /** Plays the MIDI resource "/" + name, loops times (-1 forever), instead of any other. */
    public static void play(String name, int loopCount) {
        // The old player is closed first, so only one tune ever holds a player.
        close();
        current = name;
        loops = loopCount;
        paused = false;
        // A tune asked for while sound is off waits for update to open it.
        waiting = !enabled;
        if (enabled) {
            open();
        }
    }

    public static void stop() {
        close();
        // Clearing current keeps update from opening the tune again.
        current = null;
        waiting = false;
    }

    /** Holds the tune where it is; resume carries on. */
    public static void pause() {
        // paused makes update return at once, so a paused tune is neither restarted nor closed by
        // the switch.
        paused = true;
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable ex) {
                // Already stopped.
            }
        }
    }

    public static void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        // While sound is off, resume only clears paused; the next update then closes the player
        // and leaves the tune waiting.
        if (player != null && enabled) {
            start();
        }
    }

    /** Stops and forgets the player, so nothing resumes it. */
    public static void reset() {
        stop();
        paused = false;
    }

    /** Called every frame: follows the switch, and restarts a looped tune a phone let end. */
    public static void update() {
        if (paused) {
            return;
        }
        if (!enabled) {
            if (player != null) {
                close();
                // The tune is remembered, so turning sound back on starts it again from the
                // beginning.
                waiting = current != null;
            }
            return;
        }
        if (waiting) {
            waiting = false;
            open();
        } else if (player != null && loops < 0) {
            int state = player.getState();
            // A closed player is one that failed or was let go; only a stopped one restarts.
            if (state == Player.PREFETCHED || state == Player.REALIZED) {
                start();
            }
        }
    }

    /** Volume in percent, kept for the next tunes too. */
    public static void setVolume(int percent) {
        // VolumeControl takes 0..100, so 150 becomes 100 and -5 becomes 0.
        volume = percent < 0 ? 0 : percent > 100 ? 100 : percent;
        applyVolume();
    }

    private static void open() {
        if (current == null || noAudio) {
            return;
        }
        try {
            InputStream in = Sound.class.getResourceAsStream("/" + current);
            if (in == null) {
                System.out.println("missing sound /" + current);
                return;
            }
            player = Manager.createPlayer(in, "audio/midi");
            if (player == null) {
                return;
            }
            if (player.getState() == Player.CLOSED) {
                // A fresh player is UNREALIZED; a closed one means the device has no MIDI output.
                System.out.println("no audio output: music stays off");
                noAudio = true;
                player = null;
                return;
            }
            // getControl needs a realized player, so the player is realized before applyVolume
            // runs.
            player.realize();
            player.prefetch();
            // MMAPI refuses a loop count of 0, so 0 plays the tune once.
            player.setLoopCount(loops == 0 ? 1 : loops);
            applyVolume();
            start();
        } catch (Throwable ex) {
            System.out.println("cannot play " + current + ": " + ex);
            // After a failure the player is dropped and nothing retries the tune until play is
            // called again.
            close();
        }
    }

    private static void start() {
        try {
            player.start();
        } catch (Throwable ex) {
            System.out.println("cannot start " + current + ": " + ex);
            close();
        }
    }

    private static void applyVolume() {
        if (player == null) {
            return;
        }
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        } catch (Throwable ex) {
            // No volume control: the tune plays at the phone's level.
        }
    }

    private static void close() {
        if (player != null) {
            // The field is cleared before stop and close, so a call that throws cannot leave a
            // half-closed player behind.
            Player p = player;
            player = null;
            try {
                p.stop();
            } catch (Throwable ex) {
                // Closing follows anyway.
            }
            try {
                p.close();
            } catch (Throwable ex) {
                // Nothing more to release.
            }
        }
    }
}
