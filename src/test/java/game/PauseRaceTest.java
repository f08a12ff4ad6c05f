package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import engine.core.Sound;

/**
 * The left soft key pauses a time trial on page 14: continue resumes (the music too),
 * restart builds the race anew, quit asks and returns to the track grid.
 */
public class PauseRaceTest {
    @Test
    public void continueRestartAndQuit() {
        Driver.startTimeTrial();

        pause();
        // Paused, the race stands still.
        long ticks = RaceScene.frameCount;
        // frameCount counts race ticks; the same count 300 ms later shows the loop is held.
        Game.sleep(300);
        assertEquals(ticks, RaceScene.frameCount);
        Game.press(Game.FIRE);
        assertFalse(KartMenuScreen.menuOpen);
        // Continue plays the race tune on from where the pause page held it.
        assertEquals(Boolean.FALSE, Game.field(Sound.class, null, "paused"));
        // Sound's private paused and current fields: false means the tune plays again, and it is
        // still the race's.
        assertEquals("bgm1.mid", Game.field(Sound.class, null, "current"));
        // Both the tick count and the car's progress past segment 5 must show the race moved on.
        new Driver().until("the race going on", new Game.Check() {
            public boolean holds() {
                return RaceScene.frameCount > ticks && RaceScene.cars[0].segment > 5;
            }
        }, 10000);

        // Restart: a new race on the same track, from the line.
        final Car before = RaceScene.cars[0];
        // The old car is kept to compare by identity: a restart builds new Car objects.
        pause();
        // In the pause menu, entry 3 restarts and entry 4 quits.
        Driver.menuCursor(3);
        Game.press(Game.FIRE);
        Game.waitFor("the new race", new Game.Check() {
            public boolean holds() {
                Car car = Driver.player();
                return car != null && car != before;
            }
        }, 20000);
        // A fresh race puts the player within the first three segments.
        assertTrue(RaceScene.cars[0].segment < 3);
        Driver.startCar();
        assertEquals(0, RaceScene.trackIndex);
        assertFalse(KartMenuScreen.menuOpen);

        // Quit asks first; the answer leaves for the track grid.
        pause();
        Driver.menuCursor(4);
        Game.press(Game.FIRE);
        assertTrue(KartMenuScreen.dialogOpen);
        // The answer, pressed as long as any other key, leaves for the track grid.
        Game.press(Game.FIRE);
        Game.waitScreen(5);
        SettingsTest.page(10);
    }

    private static void pause() {
        Game.press(Game.SOFT_LEFT);
        // Page 14 is the pause page.
        SettingsTest.page(14);
        assertTrue(KartMenuScreen.menuOpen);
    }
}
