package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the MIDlet starts on the phone and its loop shows the sound prompt. */
public class StartTest {
    @Test
    public void loopReachesTheSoundPrompt() {
        Game.start();
        Game.waitScreen(1);
        assertEquals(1, GameCanvas.screenId);
        assertTrue(KartMenuScreen.resourceLoader != null);
    }
}
