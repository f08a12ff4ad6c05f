package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

import engine.world.World;

/**
 * Race results with GameData's numbers, through the real RaceScene: races are loaded step
 * by step and ticked; the player's car is put just before the line so the race ends on its
 * own, with the race clock set to the time wanted.
 */
public class RaceRulesTest {
    /**
     * -1 until the first race, so restore() puts back the coins from before any of these tests.
     */
    private static int savedCoins = -1;

    /** Loads a race of mode as the loader thread would and lets it run (the countdown skipped). */
    static RaceScene race(int mode) {
        Game.start();
        Game.waitFor("menu data", new Game.Check() {
            public boolean holds() {
                // Races need the menu's shared resources, which the game's start loads.
                return KartMenuScreen.sharedResources != null;
            }
        }, 20000);
        if (savedCoins < 0) {
            savedCoins = KartMenuScreen.coins;
        }
        KartMenuScreen.raceMode = mode;
        KartMenuScreen.selectedDriver = 0;
        KartMenuScreen.selectedKart = 0;
        RaceScene scene = new RaceScene();
        // All 81 load steps, run in order on the test thread instead of the loader thread.
        for (int step = 1; step <= 81; step++) {
            scene.loadStep(step);
        }
        set(scene, "raceStarted", Boolean.TRUE);
        // With raceStarted set by hand, the countdown never runs.
        for (int i = 0; i < RaceScene.cars.length; i++) {
            RaceScene.cars[i].start();
        }
        return scene;
    }

    /** One race tick with no time passing, unless the test sets the clock itself. */
    static void tick(RaceScene scene, int key) {
        // The race ticks only as screen 4, so the id is swapped in and restored after; frameTime 0
        // keeps time still unless a test sets elapsedTime.
        int screen = GameCanvas.screenId;
        GameCanvas.screenId = 4;
        GameCanvas.frameTime = 0L;
        scene.tick(key);
        GameCanvas.screenId = screen;
    }

    /** Puts a car at path point seg (a little past it), lap laps done. */
    static void place(Car car, int seg, int lap, long speed) {
        // The car goes a quarter of the way from point seg toward the next one, e.g. x 100 toward
        // 140 lands at 110.
        World.path.get(seg, car.position);
        World.path.get(seg + 1, World.nextPoint);
        car.position.x += (World.nextPoint.x - car.position.x) / 4;
        car.position.z += (World.nextPoint.z - car.position.z) / 4;
        // Adding count before the modulo keeps segment in range for seg -1, which becomes count -
        // 1.
        car.segment = (seg + World.path.count()) % World.path.count();
        // Facing along the road there, as the grid does.
        car.setDirection(World.nextPoint.minus(car.position));
        car.lap = lap;
        car.speed = speed;
    }

    /** Drives the player over the line from just before it; returns when the lap counts. */
    static void crossLine(RaceScene scene, Car player) {
        int lap = player.lap;
        // From the last point at normal cap speed the car reaches the line within the 40 ticks
        // below.
        place(player, World.path.count() - 1, lap, Car.NORMAL_CAP);
        // Set by hand, since the placed car never drove the first half of the lap.
        player.halfway = true;
        // Stops as soon as the lap counts; 40 ticks bound the wait.
        for (int i = 0; i < 40 && player.lap == lap; i++) {
            tick(scene, -1);
        }
        assertEquals(lap + 1, player.lap);
    }

    static Object get(Object target, String name) {
        return Game.field(RaceScene.class, target, name);
    }

    static void set(Object target, String name, Object value) {
        try {
            java.lang.reflect.Field f = RaceScene.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Plays a 50cc cup 0 with the player's places and whether each race beats its time target. */
    private static int cup(int[] places, boolean[] fast) {
        RaceScene.resetCup();
        KartMenuScreen.speedClass = 0;
        KartMenuScreen.cupIndex = 0;
        // -1 clears stars from an earlier cup, so the value returned is this cup's.
        KartMenuScreen.cupResults[0][0][1] = -1;
        for (int r = 0; r < 4; r++) {
            RaceScene scene = race(2);
            int n = World.path.count();
            Car[] cars = RaceScene.cars;
            // The cars that beat the player have finished; the rest are half a lap behind.
            for (int i = 1; i < cars.length; i++) {
                // Car i beats the player when i <= places[r]: with places 1, car 1 is on lap 3
                // ahead, the rest on lap 2 half a lap back.
                if (i <= places[r]) {
                    place(cars[i], 5, 3, 0L);
                } else {
                    place(cars[i], n / 2, 2, 0L);
                }
            }
            // The player two points before the line on lap 2, so one tick sets its rank before the
            // line is crossed.
            place(cars[0], n - 2, 2, 0L);
            tick(scene, -1);
            assertEquals(places[r], cars[0].rank);
            int target = GameData.targetTimes[0][r][1];
            // 3000 under or over the race's target, e.g. a target of 90000 gives 87000 or 93000.
            RaceScene.elapsedTime = fast[r] ? target - 3000 : target + 3000;
            crossLine(scene, cars[0]);
            // One more tick after the lap counts ends the race, state 3.
            tick(scene, -1);
            assertEquals(3, RaceScene.raceState);
            scene.dispose();
        }
        return KartMenuScreen.cupResults[0][0][1];
    }

    @Test
    public void cupStarsNeed35And37And40PointsAndTheTimes() {
        boolean[] allFast = {true, true, true, true};
        // One second place in the last three races gives no star, two give one, one gives two; all
        // wins with one slow race stay at two.
        assertEquals(0, cup(new int[]{0, 1, 1, 1}, allFast));
        assertEquals(1, cup(new int[]{0, 0, 1, 1}, allFast));
        assertEquals(2, cup(new int[]{0, 0, 0, 1}, allFast));
        assertEquals(2, cup(new int[]{0, 0, 0, 0}, new boolean[]{true, false, true, true}));
        assertEquals(3, cup(new int[]{0, 0, 0, 0}, allFast));
    }

    /** A 150cc time trial on track 2 with the three lap times; returns the stars. */
    private static int timeTrial(int[] laps) {
        KartMenuScreen.speedClass = 1;
        KartMenuScreen.selectedWorld = 1;
        KartMenuScreen.selectedRaceIndex = 0;
        KartMenuScreen.timeTrialStars[1][2] = -1;
        RaceScene scene = race(3);
        Car player = RaceScene.cars[0];
        long clock = 0L;
        // The clock is cumulative, so each crossing reads the total so far; laps 50000, 50000,
        // 49000 give 50000, 100000, 149000.
        for (int i = 0; i < 3; i++) {
            clock += laps[i];
            RaceScene.elapsedTime = clock;
            crossLine(scene, player);
            tick(scene, -1);
        }
        // State 4 ends a time trial.
        assertEquals(4, RaceScene.raceState);
        scene.dispose();
        return KartMenuScreen.timeTrialStars[1][2];
    }

    @Test
    public void timeTrialStarsAndRecords() {
        int lap = GameData.targetTimes[1][2][0];
        int total = GameData.targetTimes[1][2][1];
        // The total target leaves room over three lap targets, so two stars is its own rule.
        assertTrue(3 * lap + 1500 < total);
        int[] records = (int[]) get(null, "lapRecords");
        // Speed class 1 x 12 x 18 + track 2 x 18 = 252; the track's 18 record slots are cleared.
        // The total is read at at + 3, lap times at at and at + 2.
        int at = 1 * 12 * 18 + 2 * 18;
        for (int i = 0; i < 18; i++) {
            records[at + i] = 0;
        }
        // Every lap 2000 over its target: no star.
        assertEquals(0, timeTrial(new int[]{lap + 2000, lap + 2000, lap + 2000}));
        // A first run is measured against the targets, which stay the records.
        assertEquals(total, records[at + 3]);
        // Only the last lap under its target: one star.
        assertEquals(1, timeTrial(new int[]{lap + 2000, lap + 2000, lap - 1000}));
        assertNear(lap - 1000, records[at + 2]);
        // Each lap 200 over gives 3 x lap + 600, still under the total target: two stars.
        assertEquals(2, timeTrial(new int[]{lap + 200, lap + 200, lap + 200}));
        assertEquals(3, timeTrial(new int[]{lap - 1000, lap - 1000, lap - 1000}));
        assertNear(3 * lap - 3000, records[at + 3]);
        assertNear(lap - 1000, records[at]);
        // A slower run keeps the records.
        timeTrial(new int[]{lap + 2000, lap + 2000, lap + 2000});
        assertNear(3 * lap - 3000, records[at + 3]);
        assertNear(lap - 1000, records[at]);
    }

    /** Race times may gain a frame or two of the canvas's own clock. */
    private static void assertNear(int expected, int actual) {
        // 300 is the slack for those extra frames.
        assertTrue(expected + " vs " + actual, Math.abs(expected - actual) < 300);
    }

    /**
     * A score challenge (world 1, challenge 3) met with the share left of its time still on the
     * clock; returns the stars.
     */
    private static int scoreChallenge(boolean met, double left) {
        KartMenuScreen.scoreChallenge = true;
        KartMenuScreen.selectedWorld = 1;
        KartMenuScreen.selectedChallenge = 3;
        KartMenuScreen.challengeStars[0][11] = -1;
        RaceScene scene = race(4);
        // Column 4 x 1000 is the limit in the units timeLeft counts.
        int limit = GameData.scoreChallenges[11][4] * 1000;
        set(null, "timeLeft", new Integer((int) (limit * left)));
        // column 5's lap count meets the challenge; 0 does not.
        RaceScene.lapCount = met ? GameData.scoreChallenges[11][5] : 0;
        // The race should end by itself within 10 ticks; state 5 ends a challenge.
        for (int i = 0; i < 10 && RaceScene.raceState == 0; i++) {
            tick(scene, -1);
        }
        assertEquals(5, RaceScene.raceState);
        assertEquals(met, ((Boolean) get(null, "challengeMet")).booleanValue());
        scene.dispose();
        return KartMenuScreen.challengeStars[0][11];
    }

    @Test
    public void challengeStarsByTheShareOfTimeUsed() {
        // Met with 35% of the time left: three stars, 20%: two, 10%: one; not met leaves -1.
        assertEquals(3, scoreChallenge(true, 0.35));
        assertEquals(2, scoreChallenge(true, 0.2));
        assertEquals(1, scoreChallenge(true, 0.1));
        assertEquals(-1, scoreChallenge(false, 0.0));
        // A time challenge is met by the first lap.
        KartMenuScreen.scoreChallenge = false;
        KartMenuScreen.selectedWorld = 2;
        KartMenuScreen.selectedRaceIndex = 1;
        KartMenuScreen.challengeStars[1][5] = -1;
        RaceScene scene = race(4);
        set(null, "timeLeft", new Integer(GameData.timeChallenges[5][1][0] * 200));
        crossLine(scene, RaceScene.cars[0]);
        tick(scene, -1);
        assertEquals(5, RaceScene.raceState);
        assertEquals(2, KartMenuScreen.challengeStars[1][5]);
        scene.dispose();
        // The lap seen on the tick the clock reaches zero still meets it.
        scene = race(4);
        crossLine(scene, RaceScene.cars[0]);
        set(null, "timeLeft", new Integer(0));
        tick(scene, -1);
        assertEquals(5, RaceScene.raceState);
        assertTrue(((Boolean) get(null, "challengeMet")).booleanValue());
        scene.dispose();
    }

    /** The menu's state as the game starts, so the other tests find it unplayed. */
    @AfterClass
    public static void restore() {
        RaceScene.resetCup();
        KartMenuScreen.speedClass = 0;
        KartMenuScreen.raceMode = -1;
        KartMenuScreen.selectedDriver = -1;
        KartMenuScreen.selectedKart = -1;
        KartMenuScreen.selectedWorld = 0;
        KartMenuScreen.selectedRaceIndex = 0;
        KartMenuScreen.selectedChallenge = 0;
        KartMenuScreen.scoreChallenge = true;
        KartMenuScreen.cupInProgress = false;
        KartMenuScreen.cupResults[0][0][0] = -1;
        KartMenuScreen.cupResults[0][0][1] = -1;
        KartMenuScreen.timeTrialStars[1][2] = -1;
        KartMenuScreen.challengeStars[0][11] = -1;
        KartMenuScreen.challengeStars[1][5] = -1;
        // The same 18 record slots timeTrialStarsAndRecords wrote.
        int[] records = (int[]) get(null, "lapRecords");
        for (int i = 0; i < 18; i++) {
            records[1 * 12 * 18 + 2 * 18 + i] = 0;
        }
        if (savedCoins >= 0) {
            KartMenuScreen.coins = savedCoins;
            // Saved so the stored record holds the old coin count too.
            RaceScene.saveProgress();
        }
    }
}
