package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A whole 50cc cup of four races against five opponents, its points after each
 * race, the final standing, stars and coins back in the menu and the saved record; then a
 * cup race left through its pause page (15), which voids the cup.
 */
public class CupRaceTest {
    @Test
    public void fourRacesMakeACupAndQuittingVoidsOne() {
        Driver.toModeList();
        Driver.mode(3, 5);
        Driver.confirm(7);
        Driver.confirm(16);
        Driver.confirm(9);
        Driver.confirm(12);
        assertEquals(0, KartMenuScreen.cupIndex);
        assertEquals(0, KartMenuScreen.speedClass);
        int coins = KartMenuScreen.coins;
        int[][] table = (int[][]) RaceRulesTest.get(null, "resultTable");
        int mine = 0;
        for (int r = 0; r < 4; r++) {
            // Row 3 holds the cup points, with the player in column 0.
            int before = table[3][0];
            Driver.startRace();
            assertEquals(r, ((Integer) RaceRulesTest.get(null, "cupRaceIndex")).intValue());
            new Driver().race(3);
            assertEquals(3, RaceScene.cars[0].lap);
            // Every race hands out 10, 8, 6, 4, 2 and 1 points by place.
            mine = table[3][0];
            // binarySearch needs a sorted array, and this one is ascending.
            assertTrue(java.util.Arrays.binarySearch(new int[]{1, 2, 4, 6, 8, 10}, mine - before) >= 0);
            int all = 0;
            for (int i = 0; i < 6; i++) {
                all += table[3][i];
            }
            // 10 + 8 + 6 + 4 + 2 + 1 = 31 points are handed out each race, so after race r the
            // total is 31 * (r + 1).
            assertEquals(31 * (r + 1), all);
            if (r < 3) {
                // Only the fourth race ends the cup, so the first three go back to the pre-race
                // page (12).
                assertEquals(12, Driver.leave());
                assertTrue(KartMenuScreen.cupInProgress);
            }
        }
        // After the fourth race the cup page (9) opens and the cup is over.
        assertEquals(9, Driver.leave());
        assertFalse(KartMenuScreen.cupInProgress);
        assertTrue(KartMenuScreen.coins > coins);
        // The standing (ties go to the player) is kept if in the first three; the stars follow
        // the points, as the loop's short race times beat every time target.
        int ahead = 0;
        for (int i = 1; i < 6; i++) {
            // Strictly greater: a car level on points does not count as ahead.
            if (table[3][i] > mine) {
                ahead++;
            }
        }
        short[] cup = KartMenuScreen.cupResults[0][0];
        assertEquals(ahead < 3 ? ahead : -1, cup[0]);
        // 40 is the most four races can give (4 * 10). The thresholds are 35, 37 and 40.
        assertEquals(mine < 35 ? 0 : mine < 37 ? 1 : mine < 40 ? 2 : 3, cup[1]);
        short stars = cup[1];
        // Cleared here, so the value must come back from the saved record.
        cup[1] = -1;
        RaceScene.loadProgress();
        assertEquals(stars, cup[1]);

        // A new cup's race, paused: continue, then quit with the confirmation.
        Driver.confirm(12);
        Driver.startRace();
        Game.press(Game.SOFT_LEFT);
        SettingsTest.page(15);
        assertTrue(KartMenuScreen.menuOpen);
        Game.press(Game.FIRE);
        assertFalse(KartMenuScreen.menuOpen);
        Game.press(Game.SOFT_LEFT);
        SettingsTest.page(15);
        Driver.menuCursor(3);
        Game.press(Game.FIRE);
        assertTrue(KartMenuScreen.dialogOpen);
        // The confirmation, pressed as long as any other key, leaves for the cup page.
        Game.press(Game.FIRE);
        // Screen 5 is the menu that leave() also waits for.
        Game.waitScreen(5);
        SettingsTest.page(9);
        assertFalse(KartMenuScreen.cupInProgress);
        // -1 means no cup race is under way.
        assertEquals(-1, ((Integer) RaceRulesTest.get(null, "cupRaceIndex")).intValue());
    }
}
