package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.gfx.Sprite;
import org.junit.Test;

/**
 * The garage sells attribute steps and the shop items and bag space, paid in
 * coins, and the shop goes back to the page that opened it; the time-trial path runs through the
 * track grid and race list to the pre-race menu, and the story path through the garage to the
 * character's story.
 */
public class ShopTest {
    @Test
    public void upgradeShopAndRaceChoice() {
        Game.toMenu(true);
        // 20000 covers every purchase below; the expected balances count down from it.
        KartMenuScreen.coins = 20000;
        SettingsTest.select(1);
        SettingsTest.page(1);
        Game.sleep(200);
        // Soft right on the mode list declines the tutorial offer.
        Game.press(Game.SOFT_RIGHT);

        // Garage: each +5 step while right is held costs 10 x the value before it.
        Game.press(Game.FIRE);
        SettingsTest.page(8);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        // Values start at 50 and rise 5 per step; 60 means two steps costing 10 x 50 + 10 x 55 =
        // 1050.
        int steps = (KartMenuScreen.attributeValues[0][0] - 50) / 5;
        assertTrue(steps > 0);
        int cost = 0;
        for (int i = 0; i < steps; ++i) {
            cost += 10 * (50 + 5 * i);
        }
        assertEquals(20000 - cost, KartMenuScreen.coins);
        // A round balance so each later price reads straight off it.
        KartMenuScreen.coins = 19500;
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.SOFT_RIGHT);
        SettingsTest.page(1);

        // The shop opened from the mode list (entry 7) goes back there, the item bought kept.
        Sprite cursor = (Sprite) MenuTest.field("leftArrow");
        // The mode list's cursor is the leftArrow sprite; its frame is the entry.
        while (cursor.frameIndex != 7) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        SettingsTest.page(11);
        Game.press(Game.FIRE);
        // An item costs 500: 19500 to 19000.
        assertEquals(19000, KartMenuScreen.coins);
        Game.press(Game.SOFT_RIGHT);
        SettingsTest.page(1);
        cursor = (Sprite) MenuTest.field("leftArrow");
        assertEquals(7, cursor.frameIndex);
        // Item 31 fills the first equipped slot.
        assertEquals(31, KartMenuScreen.equippedItems[0]);

        // Time trial: speed page, carousel, car page, track grid, race list, pre-race menu.
        while (cursor.frameIndex != 4) {
            Game.press(Game.UP);
        }
        Game.press(Game.FIRE);
        SettingsTest.page(5);
        Game.press(Game.FIRE);
        SettingsTest.page(7);
        waitBanner();
        Game.press(Game.FIRE);
        SettingsTest.page(16);
        waitBanner();
        Game.press(Game.FIRE);
        SettingsTest.page(10);
        waitBanner();
        // Right, then down on the grid, picks world 3.
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        SettingsTest.page(17);
        assertEquals(3, KartMenuScreen.selectedWorld);
        waitBanner();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        SettingsTest.page(12);
        assertEquals(1, KartMenuScreen.selectedRaceIndex);

        // Shop: an item for 500, then one more bag slot for 5000.
        waitBanner();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        SettingsTest.page(11);
        Game.press(Game.FIRE);
        // 19000 minus the 500 item.
        assertEquals(18500, KartMenuScreen.coins);
        // Eight steps down reach the bag entry; one more slot costs 5000, raising capacity to 4.
        for (int i = 0; i < 8; ++i) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        assertEquals(4, KartMenuScreen.bagCapacity);
        assertEquals(13500, KartMenuScreen.coins);
        Game.press(Game.SOFT_RIGHT);
        SettingsTest.page(12);
        // The second item bought fills slot 1.
        assertEquals(31, KartMenuScreen.equippedItems[1]);

        // Back out to the mode list and into the story garage.
        waitBanner();
        Game.press(Game.SOFT_RIGHT);
        SettingsTest.page(10);
        waitBanner();
        Game.press(Game.SOFT_RIGHT);
        SettingsTest.page(16);
        Game.press(Game.SOFT_RIGHT);
        SettingsTest.page(7);
        Game.press(Game.SOFT_RIGHT);
        SettingsTest.page(5);
        Game.press(Game.SOFT_RIGHT);
        SettingsTest.page(1);
        while (((Sprite) MenuTest.field("leftArrow")).frameIndex != 2) {
            Game.press(Game.UP);
        }
        Game.press(Game.FIRE);
        SettingsTest.page(13);
        Game.press(Game.DOWN);
        // Right from slot 1 finds no unlocked slot on the right and stays.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        SettingsTest.page(19);
        assertEquals(6, KartMenuScreen.selectedDriver);
    }

    /**
     * Waits until the page's banner is drawn, shown by needsRepaint clearing, before the next key.
     */
    private static void waitBanner() {
        Game.waitFor("the banner", new Game.Check() {
            public boolean holds() {
                return !KartMenuScreen.needsRepaint;
            }
        }, 5000);
    }
}
