package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The first story race of the first driver, from the mode list through the
 * character's story, its intro dialog and three laps against five opponents to the result; a
 * loss goes back to the character page to try again, the win pays coins, counts the race and
 * is saved.
 */
public class StoryRaceTest {
    @Test
    public void storyRaceUntilWonPaysCoinsAndCountsTheRace() {
        Driver.toModeList();
        Driver.mode(2, 13);
        for (int attempt = 0; ; attempt++) {
            int coins = KartMenuScreen.coins;
            // A loss never counts the race, so every attempt starts with a count of zero.
            assertEquals(0, RaceScene.raceCounts[0]);
            int rank = race();
            // The first race needs third place or better.
            if (rank <= 2) {
                assertEquals(12, Driver.leave());
                assertTrue(KartMenuScreen.coins > coins);
                assertEquals(1, RaceScene.raceCounts[0]);
                break;
            }
            // A loss goes back to screen 13 and pays nothing.
            assertEquals(13, Driver.leave());
            assertEquals(coins, KartMenuScreen.coins);
            // Attempts run from 0, so the fifth lost race fails the test.
            assertTrue("no win in five races", attempt < 4);
            Game.sleep(200);
        }
        // The next start reads the win back from lrgCarMemory.
        int won = KartMenuScreen.coins;
        // Clear both values first, so the asserts below pass only if loadProgress reads them from
        // the saved record.
        RaceScene.raceCounts[0] = 0;
        KartMenuScreen.coins = 0;
        RaceScene.loadProgress();
        assertEquals(1, RaceScene.raceCounts[0]);
        assertEquals(won, KartMenuScreen.coins);
    }

    /** From the character page to the result; returns the player's place. */
    private static int race() {
        // Until the character's first win its story is shown; fire skips it into the race.
        Driver.confirm(19);
        Game.press(Game.FIRE);
        Game.waitScreen(4);

        // The intro dialog: fire turns a page, the left soft key skips the rest.
        Game.waitFor("the dialog", new Game.Check() {
            public boolean holds() {
                return Driver.scene("dialogScript") != null;
            }
        }, 5000);
        int line = ((Integer) Driver.scene("lineIndex")).intValue();
        int entry = ((Integer) Driver.scene("dialogStart")).intValue();
        Game.press(Game.FIRE);
        // A page turn either moves to the next line or starts a new dialog entry, so either change
        // passes.
        assertTrue(((Integer) Driver.scene("lineIndex")).intValue() != line
                || ((Integer) Driver.scene("dialogStart")).intValue() != entry);
        assertEquals(Boolean.FALSE, Driver.scene("introDone"));
        // Up is held from the skip on, until the car drives.
        Driver.holdUntil(Game.SOFT_LEFT, new Game.Check() {
            public boolean holds() {
                return Boolean.TRUE.equals(Driver.scene("introDone"));
            }
        });
        assertEquals(Boolean.TRUE, Driver.scene("introDone"));
        assertEquals(6, RaceScene.cars.length);
        new Driver().race(2);
        assertEquals(3, RaceScene.cars[0].lap);
        // Ranks count from 0. Each of the six places 0 to 5 must be held, so a duplicate rank
        // leaves one place unset and fails.
        boolean[] places = new boolean[6];
        for (int i = 0; i < 6; i++) {
            places[RaceScene.cars[i].rank] = true;
        }
        for (int i = 0; i < 6; i++) {
            assertTrue("place " + i, places[i]);
        }
        return RaceScene.cars[0].rank;
    }
}
