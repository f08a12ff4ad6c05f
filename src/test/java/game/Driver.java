package game;

import engine.world.Vec3;
import engine.world.World;
import engine.world.WorldObject;

/**
 * Test autopilot: plays a running race with the arrow keys as a player would. It holds up until
 * the car starts, then holds left or right while the car's heading points away from the road a
 * few path points ahead (or from a wanted pickup in front), boosts once the star energy bar is
 * three-fifths full and fires the bottom item now and then.
 */
final class Driver {
    /** Object types to drive through when one lies ahead on the road (0 star, 1 bag, 2 pad, 3/4 ground). */
    int[] seek = {0, 1, 2};
    /**
     * Tests turn these off to keep the boost or items out of what they check.
     */
    boolean boost = true, fire = true;
    /** The highest speed the player's car has held unboosted, within its cap, while driven. */
    long top = 0L;
    private int held = 0;

    /** Drives until done holds, failing after millis. */
    void until(String what, Game.Check done, long millis) {
        // Every way out of the loop releases the held key, so no key stays down for the next test.
        long end = System.currentTimeMillis() + millis;
        while (!done.holds()) {
            if (System.currentTimeMillis() > end) {
                hold(0);
                throw new AssertionError("timed out driving until " + what + ": " + report());
            }
            step();
            Game.sleep(4);
        }
        hold(0);
    }

    /** One look at the race: which key to hold now. */
    void step() {
        Car me = player();
        // raceState 0 is the race running. While paused or on a result screen, nothing is held.
        if (me == null || KartMenuScreen.menuOpen || RaceScene.raceState != 0) {
            hold(0);
            return;
        }
        if (!me.started) {
            hold(Game.UP);
            return;
        }
        // Boosts and speeds above the cap are left out of top.
        if (!me.boosting() && me.speed <= me.speedCap) {
            top = Math.max(top, me.speed);
        }
        // FULL_ENERGY * 3 / 5 is integer math and rounds down.
        if (boost && me.energy >= Car.FULL_ENERGY * 3 / 5 && !me.boosting()) {
            tap(Game.UP);
        } else if (fire && me.itemCount() > 0 && me.ticks % 40 == 0) {
            tap(Game.FIRE);
        }
        double diff = turnTo(me);
        // A mushroom swaps left and right for a while; the player steers the other way.
        if (me.swapTime > 0) {
            diff = -diff;
        }
        // The 0.03 rad dead band keeps the car from swinging left and right on a straight.
        hold(diff > 0.03 ? Game.LEFT : (diff < -0.03 ? Game.RIGHT : 0));
    }

    /** Presses key for two race ticks and lets it go, so the car sees one new key. */
    void tap(int key) {
        // The held key is let go first, so the tapped key arrives as a new one.
        hold(0);
        long at = ticks();
        MainMidlet.canvas.keyPressed(key);
        // One second caps both waits, so a race that stops ticking cannot hang a tap.
        long end = System.currentTimeMillis() + 1000;
        while (ticks() < at + 2 && System.currentTimeMillis() < end) {
            Game.sleep(2);
        }
        MainMidlet.canvas.keyReleased(key);
        at = ticks();
        while (ticks() < at + 1 && System.currentTimeMillis() < end) {
            Game.sleep(2);
        }
    }

    /** Holds key (0: none); pressing again each look brings back a key the game cleared. */
    void hold(int key) {
        // Key 0 only releases the key held before. Any other key is pressed again on every call.
        if (key == 0) {
            if (held != 0) {
                MainMidlet.canvas.keyReleased(held);
            }
        } else {
            MainMidlet.canvas.keyPressed(key);
        }
        held = key;
    }

    // ---- playing through the menus ----

    /** From the start to the mode list, the tutorial offer declined, the loop sped up. */
    static void toModeList() {
        Game.toMenu(false);
        fast();
        SettingsTest.select(1);
        SettingsTest.page(1);
        Game.sleep(200);
        if (KartMenuScreen.offerTutorial) {
            Game.press(Game.SOFT_RIGHT);
        }
    }

    /**
     * Race ticks follow the loop, not the clock: 2 ms frames play a race some 20 times faster
     * than the game's 45 ms. Race times are measured in real milliseconds, so they come out
     * that much shorter and the time targets are met with room to spare.
     */
    static void fast() {
        GameCanvas.frameDelay = 2;
    }

    /** Opens entry of the mode list (the cursor is the left arrow). */
    static void mode(int entry, int page) {
        // entry must be a frame the arrow reaches, or this never returns.
        while (((engine.gfx.Sprite) MenuTest.field("leftArrow")).frameIndex != entry) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        next(page);
    }

    /** Confirms the page's choice and waits for the next page. */
    static void confirm(int page) {
        // A press during the banner would be lost.
        settled();
        Game.press(Game.FIRE);
        next(page);
    }

    static void next(int page) {
        SettingsTest.page(page);
        settled();
        Game.sleep(200);
    }

    /** The loop reads no key while the menu's banner plays, so a test waits for it first. */
    static void settled() {
        Game.waitFor("the page drawn", new Game.Check() {
            public boolean holds() {
                return !KartMenuScreen.needsRepaint;
            }
        }, 5000);
    }

    /**
     * The pre-race menu's start entry (3 of its 2x2 grid). Up is held from then on, through the
     * loading and the countdown, until the car drives.
     */
    static void startRace() {
        SettingsTest.page(12);
        Game.sleep(200);
        // Down and right each round walk the 2x2 grid until the cursor is on entry 3.
        while (((engine.gfx.Sprite) MenuTest.field("rightArrow")).frameIndex != 3) {
            Game.press(Game.DOWN);
            Game.press(Game.RIGHT);
        }
        holdUntil(Game.FIRE, new Game.Check() {
            public boolean holds() {
                // Screen 4 is the race.
                return GameCanvas.screenId == 4;
            }
        });
        startCar();
    }

    /** The default time trial (first track) from the main menu to a running race. */
    static void startTimeTrial() {
        toModeList();
        mode(4, 5);
        confirm(7);
        confirm(16);
        confirm(10);
        confirm(17);
        confirm(12);
        startRace();
    }

    /** Holds key until check holds (at most 5 s), then holds up. */
    static void holdUntil(int key, Game.Check check) {
        // Busy-waits with yield for up to 5 s. Up is left pressed for startCar() to take over.
        MainMidlet.canvas.keyPressed(key);
        long end = System.currentTimeMillis() + 5000;
        while (!check.holds() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        MainMidlet.canvas.keyReleased(key);
        MainMidlet.canvas.keyPressed(Game.UP);
    }

    /** Holds up from the countdown on until the player's car drives. */
    static void startCar() {
        new Driver().until("the start", new Game.Check() {
            public boolean holds() {
                // frameCount > 0 makes sure the race has drawn, not just set started.
                return player() != null && player().started && RaceScene.frameCount > 0;
            }
        }, 20000);
    }

    /** Moves a pause page's cursor to entry. */
    static void menuCursor(int entry) {
        while (((engine.gfx.Sprite) MenuTest.field("selector")).frameIndex != entry) {
            Game.press(Game.DOWN);
        }
    }

    /** Plays the race to its result screen (raceState state). */
    void race(final int state) {
        until("result " + state, new Game.Check() {
            public boolean holds() {
                return RaceScene.raceState == state;
            }
        }, 60000);
    }

    /** Fire through the result screens back to the menu; returns the page it opens. */
    static int leave() {
        // At most 40 presses, to stop a result screen that never closes from looping forever.
        for (int i = 0; i < 40 && GameCanvas.screenId == 4; i++) {
            Game.press(Game.FIRE);
        }
        Game.waitScreen(5);
        settled();
        Game.sleep(300);
        return KartMenuScreen.screenState;
    }

    /** A field of the race now running (its instance or a static one). */
    static Object scene(String name) {
        return RaceRulesTest.get(Game.field(GameCanvas.class, MainMidlet.canvas, "activeScene"), name);
    }

    /** Where the race stands, for a failure message. */
    static String report() {
        Car me = player();
        return "screen " + GameCanvas.screenId + " state " + RaceScene.raceState + " paused " + KartMenuScreen.menuOpen
                + (me == null ? "" : " lap " + me.lap + " segment " + me.segment + "/" + World.path.count()
                + " speed " + me.speed + " started " + me.started + " ticks " + ticks()
                + " countdown done " + scene("countdownDone"));
    }

    static Car player() {
        // Null outside a running race, so callers must check before use.
        return GameCanvas.screenId == 4 && !GameCanvas.loading && RaceScene.running && RaceScene.cars != null
                ? (Car) World.player : null;
    }

    static long ticks() {
        return ((Long) RaceRulesTest.get(null, "tickTotal")).longValue();
    }

    /** The angle (radians, left positive) from the car's heading to where it should go. */
    private double turnTo(Car me) {
        Vec3 target = new Vec3();
        // Three path points ahead. The index wraps past the last segment.
        World.path.get(me.segment + 3, target);
        double heading = Math.atan2(me.heading.z, me.heading.x);
        double dx = Math.cos(heading), dz = -Math.sin(heading);
        // Pickups farther than 12 units ahead are left for the path to reach.
        double best = 12.0;
        for (int i = 0; i < RaceScene.activeSprites.size(); i++) {
            WorldObject o = (WorldObject) RaceScene.activeSprites.elementAt(i);
            if (!o.enabled || !o.available || !wanted(o.type)) {
                continue;
            }
            // Positions are 16.16 fixed point. Dividing by 65536.0 gives units.
            double ox = (o.position.x - me.position.x) / 65536.0, oz = (o.position.z - me.position.z) / 65536.0;
            double ahead = ox * dx + oz * dz, side = Math.abs(ox * dz - oz * dx);
            // A pickup is taken only if it is between 0.8 units and best ahead and within a cone
            // of 0.4 times that distance to the side.
            if (ahead > 0.8 && ahead < best && side < ahead * 0.4) {
                best = ahead;
                target.set(o.position);
            }
        }
        double want = Math.atan2(-(target.z - me.position.z), target.x - me.position.x);
        double diff = want - heading;
        // Brings the difference into -PI to PI, so the car turns the short way round.
        while (diff > Math.PI) {
            diff -= 2 * Math.PI;
        }
        while (diff < -Math.PI) {
            diff += 2 * Math.PI;
        }
        return diff;
    }

    private boolean wanted(int type) {
        for (int i = 0; i < seek.length; i++) {
            if (seek[i] == type) {
                return true;
            }
        }
        return false;
    }
}
