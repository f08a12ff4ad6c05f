package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import engine.core.Screen;
import engine.core.Sound;
import engine.gfx.Sprite;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * "no" at the sound prompt keeps music off; the volume page's level and
 * switch are saved to lrgCarMemory and come back when the record is loaded at the next start;
 * the back key's exit question leads to the end page from any entry.
 */
public class SettingsTest {
    @Test
    public void soundOffVolumePageAndExit() {
        Game.toMenu(false);
        // "No" leaves the music at step 0, off.
        assertEquals(0, KartMenuScreen.musicTrack);

        select(4);
        page(4);
        // Two steps right from 0 give step 2 and switch sound on.
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        assertEquals(2, KartMenuScreen.musicTrack);
        assertTrue(Sound.enabled);
        // Down to the vibration switch, right turns it on, FIRE saves and returns to page 0.
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        page(0);
        assertTrue(Screen.vibrationOn);

        // What the next start reads back from the record.
        KartMenuScreen.musicTrack = 5;
        Screen.vibrationOn = false;
        // loadProgress overwrites both from the record, so the changed values show what was saved.
        RaceScene.loadProgress();
        assertEquals(2, KartMenuScreen.musicTrack);
        assertTrue(Screen.vibrationOn);

        // The back key asks the exit question from any entry, the connect entry too once its own
        // question is declined; yes saves and shows the end page, the MIDlet still running.
        select(2);
        assertTrue(KartMenuScreen.dialogOpen);
        // Soft right first declines the connect question, then asks the exit question.
        Game.press(Game.SOFT_RIGHT);
        assertFalse(KartMenuScreen.dialogOpen);
        Game.press(Game.SOFT_RIGHT);
        assertTrue(KartMenuScreen.dialogOpen);
        Game.press(Game.FIRE);
        page(2);
        assertFalse(KartMenuScreen.dialogOpen);
        // Unlike the connect dialog's yes, the end page leaves the MIDlet running.
        assertSame(MainMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }

    /**
     * entry must be a frame the cursor reaches, or the loop never ends.
     */
    static void select(int entry) {
        Sprite selector = (Sprite) MenuTest.field("selector");
        while (selector.frameIndex != entry) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    static void page(final int page) {
        Game.waitFor("page " + page, new Game.Check() {
            public boolean holds() {
                return KartMenuScreen.screenState == page;
            }
        }, 5000);
    }
}
