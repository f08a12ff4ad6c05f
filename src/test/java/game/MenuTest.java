package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Logo, loading and intro lead to the main menu; each front-end page opens from its
 * entry, moves its cursor and goes back.
 */
public class MenuTest {
    /**
     * entry must be a frame the cursor reaches (1 to 6 here), or the loop never ends.
     */
    private static void select(int entry) {
        while (selectorFrame() != entry) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    private static int selectorFrame() {
        return ((engine.gfx.Sprite) field("selector")).frameIndex;
    }

    static Object field(String name) {
        // KartMenuScreen's fields read here are static, hence the null target.
        return Game.field(KartMenuScreen.class, null, name);
    }

    private static void expectPage(final int page) {
        Game.waitFor("page " + page, new Game.Check() {
            public boolean holds() {
                return KartMenuScreen.screenState == page;
            }
        }, 5000);
    }

    @Test
    public void frontEndPages() {
        Game.toMenu(true);
        // "Yes" at the sound prompt: music on at the default step.
        assertTrue(engine.core.Sound.enabled);
        assertEquals(2, KartMenuScreen.musicTrack);
        // The main menu's cursor wraps from the last entry back to the first.
        int entries = ((engine.gfx.Sprite) field("selector")).getFrameCount() - 1;
        // Frame 0 is no entry: 7 frames give 6 entries.
        assertEquals(6, entries);
        // UP from entry 1 wraps to 6, and DOWN from 6 wraps back to 1.
        Game.press(Game.UP);
        assertEquals(6, selectorFrame());
        Game.press(Game.DOWN);
        assertEquals(1, selectorFrame());

        select(3);
        expectPage(3);
        // The page's cursor moves right, then soft right goes back to the main menu.
        Game.press(Game.RIGHT);
        Game.press(Game.SOFT_RIGHT);
        expectPage(0);

        // Entry 5 opens page 6: page numbers need not match entry numbers.
        select(5);
        expectPage(6);
        Game.press(Game.SOFT_RIGHT);
        expectPage(0);

        // The mode list first offers the tutorial; declining turns the offer off for good.
        select(1);
        expectPage(1);
        Game.sleep(200);
        Game.press(Game.SOFT_RIGHT);
        assertFalse(KartMenuScreen.offerTutorial);
        assertEquals(1, KartMenuScreen.screenState);

        // Cup: speed page, car carousel, car page, cup page, pre-race menu, and back.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        expectPage(5);
        assertEquals(2, KartMenuScreen.raceMode);
        Game.press(Game.FIRE);
        expectPage(7);
        // FIRE is pressed only once the page's banner has been drawn, shown by needsRepaint
        // clearing.
        Game.waitFor("the banner", new Game.Check() {
            public boolean holds() {
                return !KartMenuScreen.needsRepaint;
            }
        }, 5000);
        Game.press(Game.FIRE);
        expectPage(16);
        Game.sleep(200);
        Game.press(Game.FIRE);
        expectPage(9);
        Game.sleep(200);
        Game.press(Game.FIRE);
        expectPage(12);
        assertEquals(0, KartMenuScreen.cupIndex);
        Game.sleep(200);
        // Soft right walks back one page at a time, in reverse: 12, 9, 16, 7, 5, 1.
        Game.press(Game.SOFT_RIGHT);
        expectPage(9);
        Game.press(Game.SOFT_RIGHT);
        expectPage(16);
        Game.press(Game.SOFT_RIGHT);
        expectPage(7);
        Game.press(Game.SOFT_RIGHT);
        expectPage(5);
        Game.press(Game.SOFT_RIGHT);
        expectPage(1);
    }
}
