package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The mode list's first-visit offer starts the tutorial; its ten steps are played in
 * order (keys shown, star energy, boost, pad, rough ground, item bag, item, back to the line)
 * and the last one returns to the mode list.
 */
public class TutorialRaceTest {
    /** The key each step shows (0: a step done by driving). */
    private static final int[] KEYS = {Game.LEFT, Game.DOWN, 0, Game.UP, 0, 0, 0, Game.FIRE, 0, Game.FIRE};
    /** What each driving step drives through: stars, boost pads, rough ground, item bags. */
    private static final int[][] SEEK = {{}, {}, {0}, {}, {2}, {3, 4}, {1}, {}, {}, {}};

    @Test
    public void tenStepsPlayedEndOnTheModeList() {
        Game.toMenu(false);
        Driver.fast();
        SettingsTest.select(1);
        SettingsTest.page(1);
        Game.sleep(200);
        assertTrue(KartMenuScreen.offerTutorial);
        Game.press(Game.FIRE);
        Game.waitScreen(4);
        assertFalse(KartMenuScreen.offerTutorial);

        Driver driver = new Driver();
        driver.boost = false;
        driver.fire = false;
        int last = -1, items = 0;
        // Two minutes for all ten steps before the test fails.
        long end = System.currentTimeMillis() + 120000;
        while (GameCanvas.screenId == 4) {
            int step = ((Integer) RaceRulesTest.get(null, "stepIndex")).intValue();
            if (step != last) {
                // Steps must rise by exactly one; a skipped or repeated step fails.
                assertEquals("steps in order", last + 1, step);
                last = step;
            }
            Car me = Driver.player();
            if (step == 7 && me != null) {
                // The largest item count seen on step 7 is kept, since the count can drop again
                // once an item is used.
                items = Math.max(items, me.itemCount());
            }
            // Keys are tapped only once the countdown is below zero; until then, and on driving
            // steps, the car is driven.
            if (step >= 0 && KEYS[step] != 0 && ((Integer) RaceRulesTest.get(null, "countdown")).intValue() < 0) {
                driver.tap(KEYS[step]);
                if (step == 0) {
                    // The first step also needs the right key besides left.
                    driver.tap(Game.RIGHT);
                }
            } else {
                // Before the first step (index -1), the car drives with step 0's empty target
                // list.
                driver.seek = step >= 0 ? SEEK[step] : SEEK[0];
                driver.step();
            }
            Game.sleep(4);
            if (System.currentTimeMillis() > end) {
                fail("tutorial at step " + step + ": " + Driver.report());
            }
        }
        assertEquals(9, last);
        assertTrue(RaceScene.bonusCount > 0);
        assertTrue(items > 0);
        Game.waitScreen(5);
        assertEquals(1, RaceScene.exitCode);
        SettingsTest.page(1);
    }
}
