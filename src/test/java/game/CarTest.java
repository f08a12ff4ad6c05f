package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

import engine.world.World;
import engine.world.WorldObject;

/** Driving: laps, star energy and the eight items, on a loaded track. */
public class CarTest {
    /**
     * key -1 is no key. 0 (up) boosts and 3 turns left, as the tests below use them.
     */
    private static void drive(Car car, int key, int ticks) {
        for (int i = 0; i < ticks; i++) {
            car.update(RaceScene.cars[0], key);
        }
    }

    @Test
    public void lapsCountOnlyAfterTheFarSideAndSegmentsFollowTheCar() {
        KartMenuScreen.selectedWorld = 0;
        KartMenuScreen.selectedRaceIndex = 0;
        RaceScene scene = RaceRulesTest.race(3);
        Car car = RaceScene.cars[0];
        int n = World.path.count();
        // Coming to the line without having been round the far side counts nothing.
        RaceRulesTest.place(car, n - 2, 0, Car.NORMAL_CAP);
        drive(car, -1, 25);
        assertTrue(car.segment < 5);
        assertEquals(0, car.lap);
        // After the far side, coming round to segment 0 is a lap, for the race and the player's counter.
        RaceRulesTest.place(car, n / 2, 0, Car.NORMAL_CAP);
        // Two ticks on the far side are enough to record it, and the car stays on segment n / 2.
        drive(car, -1, 2);
        assertEquals(n / 2, car.segment);
        RaceRulesTest.place(car, n - 2, 0, Car.NORMAL_CAP);
        int counted = RaceScene.lapCount;
        // Steps one tick at a time and stops on segment 0 (at most 40 ticks), so the lap is
        // checked as the line is crossed.
        for (int i = 0; i < 40 && car.segment != 0; i++) {
            drive(car, -1, 1);
        }
        assertEquals(0, car.segment);
        assertEquals(1, car.lap);
        assertEquals(counted + 1, RaceScene.lapCount);
        // The heading the camera follows is the car's steering: turning left turns it.
        engine.world.Vec3 before = new engine.world.Vec3();
        car.getHeading(before);
        drive(car, 3, 10);
        engine.world.Vec3 after = new engine.world.Vec3();
        car.getHeading(after);
        // Left of a direction (x, z) on the map is (z, -x): the cross product says which way it went.
        assertTrue(before.x * after.z - before.z * after.x < 0);
        scene.dispose();
    }

    @Test
    public void starsFillTheEnergyAndTheBoostSpendsIt() {
        KartMenuScreen.selectedWorld = 0;
        KartMenuScreen.selectedRaceIndex = 0;
        RaceScene scene = RaceRulesTest.race(3);
        Car car = RaceScene.cars[0];
        // 300 is below BOOST_CAP, so a boost can be seen raising the cap.
        RaceRulesTest.place(car, 10, 0, 300L);
        WorldObject star = null;
        for (int i = 0; i < RaceScene.activeSprites.size(); i++) {
            WorldObject o = (WorldObject) RaceScene.activeSprites.elementAt(i);
            if (o.type == 0 && star == null) {
                star = o;
            }
        }
        // Only the star is out, so no boost pad ends up under the car.
        for (int i = 0; i < RaceScene.activeSprites.size(); i++) {
            ((WorldObject) RaceScene.activeSprites.elementAt(i)).enabled = false;
        }
        star.enabled = true;
        car.energy = 100000;
        int stars = RaceScene.bonusCount;
        star.position.set(car.position);
        drive(car, -1, 1);
        // A star sets the energy to full, whatever it was before.
        assertEquals(Car.FULL_ENERGY, car.energy);
        assertFalse(star.available);
        assertTrue(star.delay > 0);
        assertEquals(stars + 1, RaceScene.bonusCount);
        // Up starts a boost: the cap is 800 (the speed lines) and energy runs down until empty.
        assertTrue(car.speedCap < Car.BOOST_CAP);
        // After two ticks of up the boost is on and exactly one BOOST_DRAIN has been taken.
        drive(car, 0, 2);
        assertEquals(Car.BOOST_CAP, car.speedCap);
        assertEquals(3, car.hudFrame);
        assertEquals(Car.FULL_ENERGY - Car.BOOST_DRAIN, car.energy);
        // 100 more ticks of up run the energy down, and the cap and HUD frame fall back.
        drive(car, 0, 100);
        assertTrue(car.energy < 2000);
        assertTrue(car.speedCap < Car.BOOST_CAP);
        assertEquals(2, car.hudFrame);
        scene.dispose();
    }

    @Test
    public void theEightItems() {
        KartMenuScreen.speedClass = 1;
        RaceScene.resetCup();
        RaceScene scene = RaceRulesTest.race(2);
        Car[] cars = RaceScene.cars;
        Car me = cars[0];
        int n = World.path.count();
        // Places: car 1 leads, 2 and 3 follow, then the player (3), then cars 4 and 5.
        int[] ranks = {3, 0, 1, 2, 4, 5};
        int[] segments = {20, 0, 24, 22, 18, 16};
        // The leader is where the track is farthest from the player, out of sight.
        long far = 0L;
        engine.world.Vec3 at = new engine.world.Vec3();
        engine.world.Vec3 mine = new engine.world.Vec3();
        World.path.get(20, mine);
        for (int k = 0; k < n; k++) {
            World.path.get(k, at);
            long d = engine.world.Vec3.distanceSquared(at, mine);
            if (d > far) {
                far = d;
                segments[1] = k;
            }
        }
        assertTrue(far > (40L << 16) * (40L << 16));
        for (int i = 0; i < cars.length; i++) {
            cars[i].rank = ranks[i];
            // Every car is placed at speed 0, so the ranks and segments hold while the items act.
            RaceRulesTest.place(cars[i], segments[i], 0, 0L);
        }
        me.setLevel(2);
        me.addItem((short) 0, true);
        me.addItem((short) 1, false);
        me.addItem((short) 2, false);
        assertEquals(2, me.itemCount());
        assertEquals(81, me.items[0][1]);

        // 0: every car ahead slows, the leader longest.
        me.useItem();
        // Using item 0 moves item 1 down to the bottom slot.
        assertEquals(1, me.items[0][0]);
        // Slowdown grows with the lead: the leader longest, then rank 1, then rank 2.
        assertTrue(cars[1].slowTime > cars[2].slowTime && cars[2].slowTime > cars[3].slowTime && cars[3].slowTime > 0);
        assertEquals(0, cars[4].slowTime);
        // 1: the leader is hit.
        me.useItem();
        assertTrue(cars[1].stunTime > 0);
        assertEquals(0, cars[2].stunTime + cars[3].stunTime);
        // 2: the drivers ahead in sight fall asleep; the leader is half a lap away.
        me.apply(2, false);
        assertTrue(cars[2].sleepTime > 0 && cars[3].sleepTime > 0);
        assertEquals(0, cars[1].sleepTime);
        // 3: the shield takes the next hits instead of the car.
        me.apply(3, false);
        // Car 4 slows the player. The shield takes the hit instead and counts it.
        cars[4].apply(0, false);
        assertEquals(0, me.slowTime);
        assertEquals(1, me.shieldHits);
        assertEquals(4, effectAfterTick(me));
        // 4: the star bottle doubles the energy, up to full.
        me.energy = 30000;
        me.apply(4, false);
        assertEquals(60000, me.energy);
        // 90000 doubled passes FULL_ENERGY and is held there.
        me.energy = 90000;
        me.apply(4, false);
        assertEquals(Car.FULL_ENERGY, me.energy);
        // 5 and 6: nails and a mushroom left on the road catch the car that runs over them.
        RaceScene.dynamicSprites.removeAllElements();
        me.apply(5, false);
        me.apply(6, false);
        assertEquals(2, RaceScene.dynamicSprites.size());
        Car.Trap nails = (Car.Trap) RaceScene.dynamicSprites.elementAt(0);
        Car.Trap mushroom = (Car.Trap) RaceScene.dynamicSprites.elementAt(1);
        cars[4].position.set(nails.position);
        for (int i = 0; i < 12; i++) {
            nails.update();
        }
        assertTrue(cars[4].stunTime > 0);
        // Three segments past the leader, away from where the other cars were placed.
        World.path.get(segments[1] + 3, mushroom.position);
        cars[5].position.set(mushroom.position);
        for (int i = 0; i < 12; i++) {
            mushroom.update();
        }
        assertTrue(cars[5].swapTime > 0);
        // Each trap leaves the list once it has caught a car.
        assertEquals(0, RaceScene.dynamicSprites.size());
        // 7: a burst of speed; the player's driver (0) is good at it and gets the strong one.
        cars[4].apply(7, false);
        assertTrue(cars[4].itemBoostTime > 0);
        me.addItem((short) 7, false);
        // Fires items until item 7 is at the bottom.
        while (me.items[0][0] != 7) {
            me.useItem();
        }
        me.useItem();
        assertTrue(me.superBoostTime > 0);
        assertEquals(0, me.itemBoostTime);
        scene.dispose();
        // speedClass is static, so it is set back for the tests that follow.
        KartMenuScreen.speedClass = 0;
    }

    @AfterClass
    public static void restore() {
        RaceRulesTest.restore();
    }

    private static int effectAfterTick(Car car) {
        car.update(RaceScene.cars[0], -1);
        return car.hudFrame;
    }
}
