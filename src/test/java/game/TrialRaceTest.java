package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A 50cc time trial on the first track: three laps alone, three lap times that
 * add up to the race time, the result, the stars on the track grid and in the saved record, the
 * car page after the race; then a race where up is pressed only after the countdown, its car's
 * garage attributes at their maximum.
 */
public class TrialRaceTest {
    @Test
    public void threeLapsThreeTimesAndStars() {
        Driver.startTimeTrial();
        assertEquals(1, RaceScene.cars.length);
        assertEquals(0, RaceScene.trackIndex);
        Driver base = new Driver();
        base.race(4);
        assertEquals(3, RaceScene.cars[0].lap);
        int[] laps = (int[]) RaceRulesTest.get(null, "lapTimes");
        int target = GameData.targetTimes[0][0][0];
        int fast = 0;
        for (int i = 0; i < 3; i++) {
            assertTrue("lap " + i + ": " + laps[i], laps[i] > 0);
            if (laps[i] < target) {
                fast++;
            }
        }
        long total = RaceScene.elapsedTime;
        // The summed lap times may differ from the race time by less than 100.
        assertTrue(Math.abs(laps[0] + laps[1] + laps[2] - total) < 100);
        assertEquals(10, Driver.leave());
        // All three laps under target 0 give 3 stars. Otherwise a total under target 1 gives 2,
        // and any one fast lap gives 1. For example, laps 900, 1100, 1200 against a target of 1000
        // give 1, unless the total beats target 1.
        int stars = fast == 3 ? 3 : total < GameData.targetTimes[0][0][1] ? 2 : fast > 0 ? 1 : 0;
        assertEquals(stars, KartMenuScreen.timeTrialStars[0][0]);

        // -1 is no star count, so the next assert passes only if loadProgress restores the saved
        // stars.
        KartMenuScreen.timeTrialStars[0][0] = -1;
        RaceScene.loadProgress();
        assertEquals(stars, KartMenuScreen.timeTrialStars[0][0]);

        // Back to the car page of the menu rebuilt after the race: it draws the plate and bars.
        Driver.settled();
        Game.press(Game.SOFT_RIGHT);
        Driver.next(16);
        assertNotNull(Game.field(KartMenuScreen.class, GameCanvas.stage, "carSheetImage"));
        // Drawing to an off-screen 640x360 image runs the page's paint code without the display.
        GameCanvas.stage.paint(Image.createImage(640, 360).getGraphics());
        Driver.confirm(10);

        // Once more, the same car's garage attributes at their maximum, with up pressed only after
        // the countdown: the car still gets going, and holds a higher top speed over a lap.
        int[] row = KartMenuScreen.carAttributes(KartMenuScreen.selectedKart);
        for (int i = 0; i < KartMenuScreen.attributeValues.length; i++) {
            // Only the array object that belongs to the selected kart is matched. It is
            // overwritten in place, so the raised values reach that car.
            if (KartMenuScreen.attributeValues[i] == row) {
                System.arraycopy(KartMenuScreen.maxAttributeLevels[i], 0, row, 0, row.length);
            }
        }
        Driver.confirm(17);
        Driver.confirm(12);
        SettingsTest.page(12);
        Game.press(Game.FIRE);
        Game.waitScreen(4);
        Game.waitFor("the countdown", new Game.Check() {
            public boolean holds() {
                return Boolean.TRUE.equals(Driver.scene("countdownDone"));
            }
        }, 10000);
        Driver.startCar();
        Driver upgraded = new Driver();
        upgraded.until("a lap", new Game.Check() {
            public boolean holds() {
                return RaceScene.cars[0].lap >= 1;
            }
        }, 60000);
        // base.top comes from the first race, driven with the car's attributes before they were
        // raised.
        assertTrue("top speed " + base.top + " then " + upgraded.top, upgraded.top > base.top);
    }
}
