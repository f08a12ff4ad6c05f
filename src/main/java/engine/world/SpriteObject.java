package engine.world;

import javax.microedition.lcdui.Graphics;

import engine.gfx.Sprite;

/**
 * A world object drawn with a sprite. Things that move along the path (traffic, and the cars
 * through game.Car) keep their speed, the segment they are in (the path step from point segment
 * to segment + 1) and their lap here.
 */
public class SpriteObject extends WorldObject {
    public Sprite sprite;
    /** The animation the sprite shows: for two-sided scenery 0 stands left of the road, 1 right. */
    public int facing = 0;
    /** The path point the object was placed at, -1 for none. */
    public short pathIndex = -1;
    /** Speed in world units (16.16) per second for the world's traffic; speedCap its limit. */
    public long speed = 0L, speedCap = 0L;
    public int segment = 0, lap = 0;
    /** Traffic lane: lateral offset in percent of the road's half width, positive to the right. */
    int lane;
    /** Traffic progress through its segment, 0..65535 (16 fraction bits). */
    long along;

    /**
     * Writes the flat direction the object faces into out (x and z, world axes, any length).
     * The camera follows the player's. The base reads the path at the object's segment; a car
     * that steers overrides it with its own heading.
     */
    public void getHeading(Vec3 out) {
        // A segment whose two points coincide gives (0, 0), and updateView then keeps its current
        // heading.
        World.path.direction(segment, out);
    }

    /** One tick of an object of its own: its sprite shows animation facing and steps a frame. */
    public void update() {
        if (sprite == null) {
            return;
        }
        // Switching animation restarts it at frame 0 and uses up this tick's step. Otherwise the
        // animation loops.
        if (sprite.animation != facing) {
            sprite.setAnimation(facing);
        } else {
            sprite.advance(true);
        }
    }

    /**
     * Draws the object with (x, y) the screen point of its ground position (bottom centre) and
     * scale in 1 << scaleShift units. Sprites of the same id are shared, so the animation is
     * chosen here for each object.
     */
    public void draw(Graphics g, int x, int y, int scale) {
        if (sprite == null) {
            return;
        }
        // The shared sprite keeps the animation of whichever object drew last. drawScaled never
        // steps frames.
        if (sprite.animation != facing) {
            sprite.setAnimation(facing);
        }
        sprite.drawScaled(g, x, y, scale);
    }

    /**
     * The Sprite is released itself, so other objects sharing it draw nothing either.
     */
    public void release() {
        if (sprite != null) {
            sprite.release();
        }
        sprite = null;
    }
}
