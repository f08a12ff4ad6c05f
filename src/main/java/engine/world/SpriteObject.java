package engine.world;

import engine.gfx.Sprite;

/** A world object drawn with a sprite; moving ones follow the path. PLACEHOLDER. */
public class SpriteObject extends WorldObject {
    public Sprite sprite;
    public int facing = 0;
    public short pathIndex = -1;
    public long speed = 0L, speedCap = 0L;
    public int segment = 0, lap = 0;

    public void update() {
    }

    public void release() {
        sprite = null;
    }
}
