package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.core.Screen;
import engine.gfx.Sprite;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * Touch zones act as keys; a portrait screen raises the rotate banner and pauses, and
 * landscape plus a touch resumes; hiding the canvas pauses it. The connect dialog quits.
 */
public class InputTest {
    @Test
    public void touchRotateAndHide() {
        Game.toMenu(true);
        GameCanvas canvas = MainMidlet.canvas;
        Sprite selector = (Sprite) MenuTest.field("selector");
        int before = selector.frameIndex;
        // The D-pad's lower zone gives "down".
        canvas.pointerPressed(105, 246);
        Game.sleep(150);
        canvas.pointerReleased(105, 246);
        Game.sleep(150);
        // The menu starts on entry 1, so one step down gives frame 2 without wrapping.
        assertEquals(before + 1, selector.frameIndex);

        // Portrait, taller than wide, raises the rotate banner and pauses.
        turn(360, 640);
        Game.waitFor("the rotate banner", new Game.Check() {
            public boolean holds() {
                return Screen.paused;
            }
        }, 5000);
        turn(640, 360);
        // Turning back alone leaves the game paused; only the touch below resumes it.
        Game.sleep(300);
        assertTrue(Screen.paused);
        canvas.pointerPressed(320, 180);
        Game.sleep(200);
        canvas.pointerReleased(320, 180);
        Game.sleep(200);
        assertFalse(Screen.paused);

        // hideNotify pauses at once; the assert follows with no wait.
        canvas.hideNotify();
        assertTrue(Screen.paused);
        canvas.showNotify();
        // A key after showNotify resumes the game.
        Game.press(Game.FIRE);
        Game.sleep(200);
        assertFalse(Screen.paused);

        // The connect dialog opens the game channel and ends the MIDlet.
        SettingsTest.select(2);
        assertTrue(KartMenuScreen.dialogOpen);
        Game.press(Game.FIRE);
        Game.waitFor("the MIDlet to end", new Game.Check() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != MainMidlet.instance;
            }
        }, 5000);
    }

    private static void turn(int w, int h) {
        // Sets the emulated screen to w x h; the canvas only learns of it through sizeChanged
        // below.
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, w, h));
        display.setDisplayPaintable(new Rectangle(0, 0, w, h));
        // As the phone does when it turns: the canvas forgets its size and is told of the change.
        try {
            // sizeChanged is not public on Displayable, so it is reached by reflection.
            java.lang.reflect.Method changed = javax.microedition.lcdui.Displayable.class
                    .getDeclaredMethod("sizeChanged", javax.microedition.lcdui.Display.class);
            changed.setAccessible(true);
            changed.invoke(MainMidlet.canvas, javax.microedition.lcdui.Display.getDisplay(MainMidlet.instance));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
