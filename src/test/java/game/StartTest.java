package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet starts on the phone and its loop shows the sound prompt. */
public class StartTest {
    @Test
    public void loopReachesTheSoundPrompt() {
        Game.start();
        Game.waitScreen(1);
        // The menu archive is opened as the prompt comes up.
        Game.waitFor("the menu archive", new Game.Check() {
            public boolean holds() {
                return KartMenuScreen.sharedResources != null;
            }
        }, 10000);
        // Screen 1 is still current once the archive is open, so the loop has stopped at the
        // prompt.
        assertEquals(1, GameCanvas.screenId);
    }
}
