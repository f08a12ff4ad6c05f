package engine.world;

/**
 * Something placed on the track. type: 0 star, 1 item bag, 2 boost pad, 3 slowing ground,
 * 4 slippery ground, 5 traffic, 6 scenery. A disabled object is neither drawn nor moved; one
 * that is not available has been taken (a picked-up star) and is not drawn until the race
 * makes it available again after its delay.
 */
public class WorldObject {
    /** The farthest depth at which sprites are drawn, in 1/4 world units (200: 50 units). */
    public static int viewRange;
    /** How many scaled copies of each sprite image are prepared (see BinFile.Images.prepare). */
    public static int scaleBase;
    /** Sprite scales are in 1 << scaleShift units; full size is 1 << scaleShift. */
    public static int scaleShift;
    /**
     * The nearest depth at which sprites are drawn, in 1/16 world units (10: 0.625 units): a
     * sprite the camera is passing is left out there instead of covering the screen.
     */
    public static int nearRange;
    /**
     * Defaults to scenery, which no car reacts to: Car.pickUp has no case for type 6.
     */
    public int type = 6;
    public short spriteId = -1;
    /** The object's ground point, 16.16. */
    public Vec3 position = new Vec3();
    public boolean enabled = true;
    /**
     * Ticks until a taken object comes back; a car's pickup sets it to 150.
     */
    public int delay = 0;
    /**
     * Cars skip unavailable objects, so a taken star or bag cannot be picked up twice.
     */
    public boolean available = true;
}
