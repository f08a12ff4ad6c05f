package game;

import engine.gfx.Sprite;
import engine.world.SpriteObject;
import engine.world.Vec3;

/** A kart in a race, the player's or an opponent's. PLACEHOLDER until the cars issue. */
public final class Car extends SpriteObject {
    public static int sharedCounter, sharedState;
    public int index;
    public int rank;
    public boolean visible;
    public int energy;
    public int boostTime, itemBoostTime, superBoostTime;
    public int hudFrame = 2;
    public Vec3 heading = new Vec3();
    public short[][] items = {{-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}};
    public Sprite kartSprite, driverSprite, detailSprite, effectSprite;

    public Car(Vec3 position, int index) {
        this.position = position;
        this.index = index;
    }

    public void setSprites(Sprite kart, Sprite driver, Sprite detail, Sprite effect) {
        kartSprite = kart;
        driverSprite = driver;
        detailSprite = detail;
        effectSprite = effect;
        sprite = kart;
    }

    public void setLevel(int level) {
    }

    public void setAiSkill(int skill) {
    }

    public void setDirection(Vec3 direction) {
    }

    public void start() {
    }

    public void steer(boolean forward) {
    }

    public void update(Car player, int key) {
    }

    public void addItem(short id, boolean scroll) {
    }

    public int itemCount() {
        return 0;
    }

    public void release() {
    }
}
