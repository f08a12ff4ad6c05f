package engine.world;

/** Something placed on the track. PLACEHOLDER until the world issue. */
public class WorldObject {
    public static int viewRange, scaleBase, scaleShift, fadeRange;
    public int type = 6;
    public short spriteId = -1;
    public Vec3 position = new Vec3();
    public boolean enabled = true;
    public int delay = 0;
    public boolean triggered = true;
}
