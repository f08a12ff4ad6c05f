package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The challenges, open once the 150cc cups are won: a score challenge (laps against its
 * clock) and a time challenge (a lap in time), each to its result and back to its list.
 */
public class ChallengeRaceTest {
    @Test
    public void scoreAndTimeChallenges() {
        // What winning every 150cc cup does.
        KartMenuScreen.isSecondMode = false;
        Driver.toModeList();
        Driver.mode(5, 10);
        assertEquals(4, KartMenuScreen.raceMode);
        Driver.confirm(18);
        Driver.confirm(12);
        Driver.startRace();
        // Read before the race, from the first score challenge's row.
        int laps = GameData.scoreChallenges[0][5];
        new Driver().race(5);
        // Met: the laps were driven before the clock ran out.
        assertTrue(Boolean.TRUE.equals(RaceRulesTest.get(null, "challengeMet")));
        assertTrue(RaceScene.lapCount >= laps);
        // Stars are recomputed from the race's own limit and time left.
        assertEquals(stars(), KartMenuScreen.challengeStars[0][0]);
        assertEquals(18, Driver.leave());

        // The time challenges' list (17) is the one the grid opens without score challenges.
        KartMenuScreen.scoreChallenge = false;
        // Back out of the score challenges' list to the grid.
        Game.press(Game.SOFT_RIGHT);
        Driver.next(10);
        Driver.confirm(17);
        Driver.confirm(12);
        Driver.startRace();
        new Driver().race(5);
        assertTrue(Boolean.TRUE.equals(RaceRulesTest.get(null, "challengeMet")));
        assertEquals(1, RaceScene.cars[0].lap);
        assertEquals(stars(), KartMenuScreen.challengeStars[1][0]);
        assertEquals(17, Driver.leave());
    }

    /** Stars by the share of the time limit used: under 70 % three, under 85 % two, else one. */
    private static int stars() {
        int limit = ((Integer) RaceRulesTest.get(null, "timeLimit")).intValue();
        int left = ((Integer) RaceRulesTest.get(null, "timeLeft")).intValue();
        // Integer percent, e.g. limit 60000 and 20000 left: 40000 * 100 / 60000 = 66, three stars.
        // A limit of 0 would throw.
        int used = (limit - left) * 100 / limit;
        return used < 70 ? 3 : used < 85 ? 2 : 1;
    }
}
