package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import engine.gfx.BinFile;
import engine.gfx.Sprite;

/** The archives hold the sprites and texts with the frame counts the game's code steps through. */
public class ArchiveTest {
    private static int frames(BinFile file, int id, int animation) {
        Sprite sprite = new Sprite(file, id);
        sprite.setAnimation(animation);
        // When setAnimation leaves the animation unchanged, the sprite has no such animation. The
        // -1 then fails every count check.
        return sprite.animation == animation ? sprite.getFrameCount() : -1;
    }

    @Test
    public void archivesHoldWhatTheCodeSteps() {
        Game.start();
        BinFile menu = new BinFile("menu.bin", false);
        BinFile logo = new BinFile("logo.bin", false);
        BinFile scene = new BinFile("scene.bin", false);

        // Menu cursors wrap at getFrameCount() - 1; the rules pages index textRanges (9 pages).
        assertEquals(7, frames(menu, 64, 0));
        // Both counts are exact, because the cursors wrap one frame short of them.
        assertEquals(8, frames(menu, 65, 0));
        assertEquals(9, frames(menu, 20, 0));
        assertEquals(9, frames(menu, 70, 0));
        assertTrue(frames(menu, 7, 0) >= 15);
        assertTrue(frames(menu, 60, 0) >= 11);
        // Frame 11 starts the race and the countdown must end after it.
        assertTrue(frames(menu, 27, 0) > 12);
        for (int id = 31; id <= 39; id++) {
            assertTrue("item " + id, frames(menu, id, 0) >= 1);
        }
        for (int i = 481; i <= 488; i++) {
            assertTrue("story " + i, menu.texts.get(i, false).length() > 0);
        }
        for (int i = 497; i <= 511; i++) {
            assertTrue("tip " + i, menu.texts.get(i, false).length() > 0);
        }

        // The intro may be cut at frame 67; the logo and sound prompt must finish soon.
        assertTrue(frames(logo, 7, 0) >= 68);
        assertTrue(frames(logo, 4, 0) <= 60 && frames(logo, 2, 0) <= 60);

        // Cars: karts and drivers turn (3 animations), effect parts have 4 states.
        for (int id = 0; id <= 16; id++) {
            // Animation 2 must exist with exactly two frames for every car sprite from 0 to 16.
            assertEquals("car sprite " + id, 2, frames(scene, id, 2));
        }
        assertTrue(frames(scene, 29, 3) > 0);
        assertTrue(frames(scene, 77, 5) > 0);
        assertTrue(frames(scene, 79, 3) > 1);
        assertTrue(frames(scene, 84, 2) > 0);
        for (int id = 90; id <= 98; id++) {
            assertTrue("track object " + id, frames(scene, id, 0) >= 1);
        }
    }
}
