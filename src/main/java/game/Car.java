package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import engine.core.Screen;
import engine.gfx.Sprite;
import engine.util.FixedMath;
import engine.world.SpriteObject;
import engine.world.Vec3;
import engine.world.World;
import engine.world.WorldObject;

/**
 * A kart in a race, the player's or an opponent's. RaceScene calls update once a tick for every
 * car; the player's car follows the key, the others drive the path by themselves. Speeds are in
 * the units RaceScene compares with 800 (the boost cap); a car moves speed * MOVE world units
 * (16.16) a tick. Angles are FixedMath radians; the flat heading is (cos, sin) of the angle, the
 * same (dx, -dz) that RaceScene.placeCars gives.
 */
public final class Car extends SpriteObject {
    /** Dropped traps on the road now (a trap removes itself when it hits or expires). */
    public static int trapCount;
    /** Ticks until the next overtaking taunt may show: one banner for the whole field. */
    public static int tauntCooldown;

    /**
     * The bar's top; addEnergy clamps to it, so a star adds a seventh of a full bar.
     */
    public static final int FULL_ENERGY = 105000;
    /** Energy a star on the track gives, and what time adds each tick. */
    static final int STAR_ENERGY = 15000, ENERGY_PER_TICK = 40;
    /** Energy a star boost burns each tick: a full bar lasts 70 ticks, about 3 s. */
    static final int BOOST_DRAIN = 1500;
    /** The cap without boosts (the same in every class) and with one. */
    static final long NORMAL_CAP = 640L, BOOST_CAP = 800L, REVERSE_CAP = -160L;
    /**
     * World units (16.16) moved per tick per unit of speed in the middle class: at the normal
     * cap about 0.29 units a tick, some 6.5 units a second at the game's 45 ms frames, twice the
     * world's traffic. The class scales it by (classSpeed + 180) / 270.
     */
    static final long MOVE = 30L;
    /** Steering per tick at full turning speed (2 degrees). */
    static final long TURN = FixedMath.PI / 90L;
    /**
     * Reach for cars bumping (twice this), pickups and ground patches, 16.16; the road is about
     * 6 units wide.
     */
    static final long CAR_RADIUS = 26000L, PICKUP_RADIUS = 46000L, PATCH_RADIUS = 66000L;
    /** Distance within which a car counts as seen by another (RaceScene's draw limit). */
    static final long SIGHT = 35L << 16;
    /** Ticks a star or item bag stays away after a pickup. */
    static final int RESPAWN = 150;
    /** Item each driver index (KartMenuScreen.carNames order) is good at: the stronger version. */
    static final int[] PREFERRED_ITEM = {7, 3, 4, 0, 5, 2, 1, 6, 4};
    /** Driver sprite ids 8-16 in driver index order (RaceScene's driver table). */
    private static final int[] DRIVER_SPRITES = {8, 9, 10, 12, 11, 13, 14, 15, 16};
    /**
     * Past this many, drop removes the oldest trap, but only when it heads dynamicSprites.
     */
    private static final int MAX_TRAPS = 8;

    public int index;
    public int rank;
    public boolean visible;
    public int energy;
    public int boostTime, itemBoostTime, superBoostTime;
    public int hudFrame = 2;
    public Vec3 heading = new Vec3();
    /** Item slots from the bottom: {item id or -1, HUD scroll in px}. */
    public short[][] items = {{-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}};
    public Sprite kartSprite, driverSprite, detailSprite, effectSprite;

    /**
     * Fillable slots, 1-5 after setLevel; addItem and item bags stop at this many.
     */
    int slots = 3;
    /**
     * 0 for the player's car; normalCap trims the cap only when this is positive.
     */
    int aiSkill = 0;
    /**
     * The garage's four attributes of the player's own kart (KartMenuScreen.attributeValues,
     * 0-100): 0 top speed, 1 acceleration, 2 turning, 3 the star energy that time and stars give.
     * 0 drives by the constants above, as the races were tuned; opponents and the fixed karts
     * keep it, and each point the player's kart holds adds to it.
     */
    int[] attributes = {0, 0, 0, 0};
    boolean started = false;
    boolean forwardGear = true;
    boolean starBoost = false;
    /** Effects on this car, in ticks. */
    int stunTime, sleepTime, slowTime, swapTime, slideTime, shieldTime;
    /**
     * Hits the shield still absorbs; the last one ends the shield, and expiry clears the rest.
     */
    int shieldHits;
    /** Ticks until an opponent uses its bottom item. */
    int itemDelay;
    /** The heading angle and the angle the car actually moves along (they differ while sliding). */
    long angle, moveAngle;
    /** -1 right, 0 straight, 1 left: the last steering, also the sprite animation. */
    int turning;
    /** Set once the car has been round the far side of the track since its last lap. */
    boolean halfway;
    boolean onSlowGround;
    /**
     * Boost and item keys act only on a fresh press, so holding the key fires once.
     */
    int lastKey = -1;
    /**
     * -1 until start or the first taunt check, so no overtaking is seen before a real rank.
     */
    int lastRank = -1;
    int ticks;

    /**
     * Scratch points shared by every car; each holds values only within one method call.
     */
    private static final Vec3 p0 = new Vec3(), p1 = new Vec3(), p2 = new Vec3(), left = new Vec3(), right = new Vec3();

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

    /** The number of item slots the car may fill (RaceScene: 2 for opponents, bag size - 1 for the player). */
    public void setLevel(int level) {
        // Keeps slot loops inside the five item rows.
        slots = Screen.clamp(level, 1, items.length);
    }

    /** The player's kart's garage attributes (base plus bought steps), one row of attributeValues. */
    public void setAttributes(int[] values) {
        attributes = values;
    }

    /** An opponent's driving skill, 20-70: its share of the top speed and how often it boosts. */
    public void setAiSkill(int skill) {
        aiSkill = skill;
    }

    /** Points the car along a world direction (the start direction of a one-car race). */
    public void setDirection(Vec3 direction) {
        // A world direction (x, z) is the flat heading (x, -z).
        heading.set(direction.x, -direction.z);
        angle = moveAngle = FixedMath.atan2(heading.z, heading.x);
    }

    /** The countdown's go: from now on the car drives. */
    public void start() {
        // The heading may have been set since setDirection, so the angle is taken from it again.
        angle = moveAngle = FixedMath.atan2(heading.z, heading.x);
        started = true;
        // The grid order counts as the last rank, so going green taunts nobody.
        lastRank = rank;
        // An opponent's first item comes a random 40 to 160 ticks after the start.
        itemDelay = Screen.random(40, 160);
    }

    /** Keys 1 and 3: forward or reverse gear. */
    public void setForwardGear(boolean forward) {
        forwardGear = forward;
    }

    /** One tick: the player's car reads key, the others drive themselves. */
    public void update(Car player, int key) {
        ticks++;
        if (this == player) {
            // Traffic moves once a tick, from the player's update only, not once for every car.
            World.driveTraffic();
            if (tauntCooldown > 0) {
                tauntCooldown--;
            }
        }
        if (!started) {
            // Tracked during the countdown too, so a key held through it does not fire at the go.
            lastKey = key;
            updateLooks();
            return;
        }
        countDown();
        int steering;
        boolean brake = false;
        if (this == player) {
            // 1 steers left, -1 right, 0 straight, as turning and the sprite animation read it.
            steering = key == 3 || key == 14 ? 1 : (key == 1 || key == 16 ? -1 : 0);
            brake = key == 2 || key == 18;
            if ((key == 0 || key == 12) && lastKey != key && energy > 0) {
                starBoost = true;
            }
            if ((key == 4 || key == 15) && lastKey != key) {
                useItem();
            }
            lastKey = key;
        } else {
            steering = drive(player);
        }
        // Braking cancels a star boost; energy already burnt is not returned.
        if (brake) {
            starBoost = false;
        }
        // A mushroom trap swaps steering while swapTime lasts.
        if (swapTime > 0) {
            steering = -steering;
        }
        // Order matters: turn scales with the speed set here, followRoad puts the moved car back
        // on the road before bumping, and pickUp sets onSlowGround for the next tick's cap.
        accelerate(brake);
        turn(steering);
        move();
        followRoad(player);
        bump();
        pickUp(player);
        if (this == player) {
            tauntOvertakes();
        }
        updateLooks();
    }

    /** Puts an item in the lowest free slot; scroll makes the HUD roll the icon into place. */
    public void addItem(short id, boolean scroll) {
        // Only the first slots rows are filled; with all of them taken the item is lost.
        for (int i = 0; i < slots; i++) {
            if (items[i][0] < 0) {
                items[i][0] = id;
                // Starts the icon 81 px off so the HUD can scroll it in.
                items[i][1] = (short) (scroll ? 27 * 3 : 0);
                return;
            }
        }
    }

    public int itemCount() {
        int n = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i][0] >= 0) {
                n++;
            }
        }
        return n;
    }

    public void release() {
        releaseSprite(kartSprite);
        releaseSprite(driverSprite);
        releaseSprite(detailSprite);
        releaseSprite(effectSprite);
        sprite = null;
    }

    private static void releaseSprite(Sprite s) {
        if (s != null) {
            s.release();
        }
    }

    /** The camera follows this: the steering heading as a world direction. */
    public void getHeading(Vec3 out) {
        out.x = heading.x;
        out.z = -heading.z;
    }

    /** The world's hook: kart, driver, detail and effect at the car's screen point. */
    public void draw(Graphics g, int x, int y, int scale) {
        // 0 straight, 1 turning left, 2 turning right.
        int anim = turning == 0 ? 0 : (turning > 0 ? 1 : 2);
        // The wheels turn over every other tick while the car moves.
        int frame = speed != 0 ? (ticks >> 1) & 1 : 0;
        drawPart(g, kartSprite, anim, frame, x, y, scale);
        drawPart(g, driverSprite, anim, frame, x, y, scale);
        drawPart(g, detailSprite, 0, frame, x, y, scale);
        // The effect sprite animates every other tick even when the car stands still.
        drawPart(g, effectSprite, effectAnimation(), ticks >> 1 & 1, x, y, scale);
    }

    private static void drawPart(Graphics g, Sprite s, int anim, int frame, int x, int y, int scale) {
        if (s == null) {
            return;
        }
        if (s.animation != anim) {
            s.setAnimation(anim);
        }
        if (s.frameIndex != frame) {
            s.setFrame(frame);
        }
        s.drawScaled(g, x, y, scale);
    }

    // ---- driving ----

    private void countDown() {
        if (stunTime > 0) {
            stunTime--;
        }
        if (sleepTime > 0) {
            sleepTime--;
        }
        if (slowTime > 0) {
            slowTime--;
        }
        if (swapTime > 0) {
            swapTime--;
        }
        if (slideTime > 0) {
            slideTime--;
        }
        // An expired shield keeps no spare hits for a later one.
        if (shieldTime > 0 && --shieldTime == 0) {
            shieldHits = 0;
        }
        if (boostTime > 0) {
            boostTime--;
        }
        if (itemBoostTime > 0) {
            itemBoostTime--;
        }
        if (superBoostTime > 0) {
            superBoostTime--;
        }
        // Energy only regrows while no star boost burns it; at 0 the boost ends.
        if (starBoost) {
            energy -= BOOST_DRAIN;
            if (energy <= 0) {
                energy = 0;
                starBoost = false;
            }
        } else {
            // 40 a tick at attribute 0, 50 at 100.
            addEnergy((int) byAttribute(ENERGY_PER_TICK, 3, 25));
        }
        if (itemDelay > 0) {
            itemDelay--;
        }
    }

    void addEnergy(int amount) {
        energy += amount;
        if (energy > FULL_ENERGY) {
            energy = FULL_ENERGY;
        }
    }

    boolean boosting() {
        return starBoost || boostTime > 0 || itemBoostTime > 0 || superBoostTime > 0;
    }

    /**
     * figure as attribute i makes it: as it is at 0, spread percent more at 100.
     * Top speed spreads 10 percent, so a full attribute stays below the boost cap.
     */
    private long byAttribute(long figure, int i, int spread) {
        // Example: NORMAL_CAP 640 with top speed 100 and spread 10 gives 640 * 11000 / 10000 =
        // 704.
        return figure * (10000L + attributes[i] * spread) / 10000L;
    }

    /** The cap without boosts, below 800 (RaceScene draws speed lines at 800); skill trims an opponent's. */
    long normalCap() {
        long cap = byAttribute(NORMAL_CAP, 0, 10);
        if (aiSkill > 0) {
            // Skill 20-70 keeps 88 to 98 percent: with a 640 cap, 563 to 627.
            cap = cap * (84 + aiSkill / 5) / 100;
        }
        return cap;
    }

    private void accelerate(boolean brake) {
        long cap;
        // Stunned or asleep, the cap is 0 and the car coasts to a stop.
        if (stunTime > 0 || sleepTime > 0) {
            cap = 0L;
        } else if (!forwardGear) {
            cap = REVERSE_CAP;
        } else if (boosting()) {
            cap = BOOST_CAP;
        } else {
            cap = normalCap();
        }
        // A shield or a super boost ignores slime and slowing ground; both together cut 640 to 384
        // and then 192.
        if (cap > 0L && shieldTime <= 0 && superBoostTime <= 0) {
            if (slowTime > 0) {
                cap = cap * 3 / 5;
            }
            if (onSlowGround && cap > 0L) {
                cap = cap / 2;
            }
        }
        speedCap = cap;
        if (brake) {
            // Braking moves speed 40 a tick toward 0, in either gear.
            speed = speed > 40L ? speed - 40L : (speed < -40L ? speed + 40L : 0L);
            return;
        }
        // A super boost jumps straight to the boost cap instead of accelerating.
        if (superBoostTime > 0 && speed < BOOST_CAP) {
            speed = BOOST_CAP;
        }
        // Boosts add 24 a tick; otherwise 14 below 300 and 8 above, up to a quarter more by
        // acceleration.
        long accel = boosting() ? 24L : byAttribute(speed < 300L ? 14L : 8L, 1, 25);
        if (speed < cap) {
            speed = Math.min(cap, speed + accel);
        } else if (speed > cap) {
            // Above the cap (after a boost, on slowing ground) the car slows down gradually.
            speed = Math.max(cap, speed - (cap == 0L ? 30L : 12L));
        }
    }

    private void turn(int steering) {
        turning = steering;
        if (steering != 0 && stunTime <= 0 && sleepTime <= 0) {
            long s = speed < 0 ? -speed : speed;
            // Turning grows with speed up to 300: a standing car cannot turn, and at 150 it turns
            // half of TURN.
            long rate = byAttribute(TURN, 2, 25) * Math.min(s, 300L) / 300L;
            if (slideTime > 0) {
                rate = rate * 3 / 2;
            }
            angle = wrap(angle + steering * rate);
        }
        if (slideTime > 0 && shieldTime <= 0) {
            // On slippery ground the car keeps sliding the old way and wobbles.
            moveAngle = wrap(moveAngle + wrap(angle - moveAngle) / 10L + (Screen.random(3) - 1) * (FixedMath.PI / 90L));
        } else {
            moveAngle = angle;
        }
        heading.set(FixedMath.cos(angle), FixedMath.sin(angle));
    }

    /**
     * Brings any angle into -PI..PI; large values loop once per turn they are off.
     */
    static long wrap(long a) {
        long twoPi = FixedMath.PI << 1;
        while (a > FixedMath.PI) {
            a -= twoPi;
        }
        while (a < -FixedMath.PI) {
            a += twoPi;
        }
        return a;
    }

    private void move() {
        // Example: speed 640 in the middle class (classSpeed 90) moves 19200, about 0.29 units;
        // multiplying before dividing keeps the class factor exact.
        long dist = speed * MOVE * (RaceScene.classSpeed + 180) / 270L;
        position.x += FixedMath.cos(moveAngle) * dist >> 16;
        // Subtracted because the flat heading's second part is -z.
        position.z -= FixedMath.sin(moveAngle) * dist >> 16;
    }

    /**
     * Keeps segment (the path point behind the car, the next one ahead), the lap, the ground
     * height and the car on the road. A lap counts when the car comes round to segment 0 having
     * been on the far half of the track, so reversing over the line and back counts nothing.
     */
    private void followRoad(Car player) {
        int count = World.path.count();
        if (count < 3) {
            return;
        }
        // At most four points a tick, which a car can never outrun at the boost cap.
        for (int n = 0; n < 4; n++) {
            World.path.get(segment, p0);
            World.path.get(segment + 1, p1);
            World.path.get(segment + 2, p2);
            // Past the line through p1 square to p0-p2: the car has moved on a point.
            if (dot(position.x - p1.x, position.z - p1.z, p2.x - p0.x, p2.z - p0.z) >= 0L) {
                segment = (segment + 1) % count;
                // Reaching segment 0 counts a lap only after the far half was visited.
                if (segment == 0 && halfway) {
                    halfway = false;
                    lap++;
                    if (this == player) {
                        RaceScene.lapCount++;
                    }
                }
                if (this == player) {
                    RaceScene.showTurnSign(segment);
                }
                continue;
            }
            // Wrapped by adding count so the previous index never goes below 0; p2 is reused for
            // it.
            World.path.get(segment - 1 + count, p2);
            if (dot(position.x - p0.x, position.z - p0.z, p1.x - p2.x, p1.z - p2.z) < 0L) {
                segment = (segment - 1 + count) % count;
                continue;
            }
            break;
        }
        // The middle third of the points: with 30 points, segments 11-19.
        if (segment > count / 3 && segment < count * 2 / 3) {
            halfway = true;
        }
        World.path.get(segment, p0);
        World.path.get(segment + 1, p1);
        long ex = p1.x - p0.x, ez = p1.z - p0.z;
        long len2 = dot(ex, ez, ex, ez);
        // The car's share of the segment, 16.16, kept to 0..1; repeated path points give 0.
        long t = len2 == 0L ? 0L : (dot(position.x - p0.x, position.z - p0.z, ex, ez) << 16) / len2;
        t = Math.max(0L, Math.min(65536L, t));
        long cx = p0.x + (ex * t >> 16), cz = p0.z + (ez * t >> 16);
        position.y = p0.y + ((p1.y - p0.y) * t >> 16);
        long half = halfWidth(segment, t);
        long ox = position.x - cx, oz = position.z - cz;
        // Distance from the road's centre line, 16.16: the 1/256 square's root shifted back up by
        // 8.
        long off = Vec3.sqrt(dot(ox, oz, ox, oz)) << 8;
        // off > 0 keeps the division below from dividing by zero.
        if (off > half && off > 0L) {
            // Off the edge: back onto the road, losing speed against the verge.
            position.x = cx + ox * half / off;
            position.z = cz + oz * half / off;
            // Each tick at the verge costs a sixteenth of the speed.
            speed = speed * 15L / 16L;
        }
    }

    /** Half the road's width at fraction t (16.16) of segment i. */
    static long halfWidth(int i, long t) {
        World.path.get(i, left, right);
        long w0 = dist(left, right);
        World.path.get(i + 1, left, right);
        long w1 = dist(left, right);
        // Width at the two ends, blended by t and halved.
        return (w0 + ((w1 - w0) * t >> 16)) >> 1;
    }

    /** Dot product of flat vectors, computed at 1/256 unit so track-sized values cannot overflow. */
    static long dot(long ax, long az, long bx, long bz) {
        // Precision below 1/256 unit is lost; 1000 units squared is only about 6.6e10.
        return (ax >> 8) * (bx >> 8) + (az >> 8) * (bz >> 8);
    }

    /** Flat distance in 16.16. */
    static long dist(Vec3 a, Vec3 b) {
        long dx = a.x - b.x, dz = a.z - b.z;
        return Vec3.sqrt(dot(dx, dz, dx, dz)) << 8;
    }

    /** Flat squared distance at 1/256 unit, for comparisons with r * r in the same scale. */
    static long near(Vec3 a, Vec3 b, long r) {
        long dx = a.x - b.x, dz = a.z - b.z;
        long rr = r >> 8;
        // Negative when a and b are closer than r.
        return dot(dx, dz, dx, dz) - rr * rr;
    }

    /** Cars push each other apart instead of driving through. */
    private void bump() {
        Car[] cars = RaceScene.cars;
        if (cars == null) {
            return;
        }
        for (int i = 0; i < cars.length; i++) {
            Car other = cars[i];
            if (other == null || other == this) {
                continue;
            }
            long dx = position.x - other.position.x, dz = position.z - other.position.z;
            // d is in 16.16, like CAR_RADIUS.
            long d = Vec3.sqrt(dot(dx, dz, dx, dz)) << 8;
            long reach = CAR_RADIUS * 2L;
            if (d >= reach) {
                continue;
            }
            if (d == 0L) {
                // Cars on the same point part along x, the lower index one way, so both do not go
                // the same way.
                dx = index < other.index ? 1L : -1L;
                dz = 0L;
                d = 1L;
            }
            // Each car moves half the overlap in its own update, so both share the push.
            long push = (reach - d) / 2L;
            position.x += dx * push / d;
            position.z += dz * push / d;
            // The car behind runs into the one ahead and loses a little speed.
            if (dot(-dx, -dz, FixedMath.cos(moveAngle), -FixedMath.sin(moveAngle)) > 0L) {
                speed = speed * 7L / 8L;
            }
        }
    }

    // ---- track objects ----

    private void pickUp(Car player) {
        // Cleared every tick; set again only while a slowing patch is in reach.
        onSlowGround = false;
        Vector objects = RaceScene.activeSprites;
        for (int i = 0; i < objects.size(); i++) {
            WorldObject o = (WorldObject) objects.elementAt(i);
            if (!o.enabled || !o.available) {
                continue;
            }
            // Ground patches (2-4) reach farther than pickups: 66000 against 46000.
            long reach = o.type >= 2 && o.type <= 4 ? PATCH_RADIUS : PICKUP_RADIUS;
            if (near(position, o.position, reach) >= 0L) {
                continue;
            }
            switch (o.type) {
                case 0:
                    addEnergy((int) byAttribute(STAR_ENERGY, 3, 25));
                    o.available = false;
                    o.delay = RESPAWN;
                    if (this == player) {
                        RaceScene.bonusCount++;
                    }
                    break;
                case 1:
                    // With no free slot the bag stays on the track for another car.
                    if (itemCount() < slots) {
                        // Any of the eight items; only the player's HUD scrolls the icon in.
                        addItem((short) Screen.random(8), this == player);
                        o.available = false;
                        o.delay = RESPAWN;
                    }
                    break;
                case 2:
                    // Driving over more pads refreshes the 45 ticks; it never stacks them.
                    boostTime = Math.max(boostTime, 45);
                    break;
                case 3:
                    onSlowGround = true;
                    break;
                case 4:
                    slideTime = Math.max(slideTime, 25);
                    break;
                case 5:
                    // While stunned, traffic does not hit again, so the stun cannot restart every
                    // tick.
                    if (stunTime <= 0) {
                        hit(null, 40);
                    }
                    break;
            }
        }
    }

    // ---- items ----

    /** Whether this car's driver is good at the item (the stronger version). */
    boolean prefers(int item) {
        // The driver is known by its sprite id; a car without one has no favourite.
        int id = driverSprite == null ? -1 : driverSprite.getId();
        for (int i = 0; i < DRIVER_SPRITES.length; i++) {
            if (DRIVER_SPRITES[i] == id) {
                return PREFERRED_ITEM[i] == item;
            }
        }
        return false;
    }

    /** Uses the bottom item and moves the others down. */
    void useItem() {
        int item = items[0][0];
        if (item < 0) {
            return;
        }
        // The emptied bottom row goes to the top, so items always holds the same five rows.
        short[] first = items[0];
        for (int i = 0; i < items.length - 1; i++) {
            items[i] = items[i + 1];
        }
        first[0] = -1;
        first[1] = 0;
        items[items.length - 1] = first;
        apply(item, prefers(item));
    }

    /** The eight items, as the help pages describe them; strong is the driver's favourite. */
    void apply(int item, boolean strong) {
        Car[] cars = RaceScene.cars;
        switch (item) {
            case 0:
                // Snail slime: every car ahead slows, the further ahead the longer.
                for (int i = 0; cars != null && i < cars.length; i++) {
                    Car c = cars[i];
                    if (c != this && c != null && c.rank < rank) {
                        // Lower rank is further ahead: a car two places ahead slows for 120 ticks,
                        // 180 when strong.
                        int time = 60 + (rank - c.rank) * 30;
                        if (c.harm(this)) {
                            c.slowTime = strong ? time * 3 / 2 : time;
                        }
                    }
                }
                break;
            case 1:
                // Missile: the leader.
                for (int i = 0; cars != null && i < cars.length; i++) {
                    // The leader using it hits nobody.
                    if (cars[i] != this && cars[i] != null && cars[i].rank == 0) {
                        cars[i].hit(this, strong ? 80 : 50);
                    }
                }
                break;
            case 2:
                // Sleeping fruit: the drivers ahead that this one can see fall asleep.
                for (int i = 0; cars != null && i < cars.length; i++) {
                    Car c = cars[i];
                    if (c != this && c != null && c.rank < rank && near(position, c.position, SIGHT) < 0L) {
                        if (c.harm(this)) {
                            c.sleepTime = strong ? 90 : 60;
                            c.starBoost = false;
                        }
                    }
                }
                break;
            case 3:
                // Strong: 3 hits for 450 ticks; otherwise 2 hits for 300.
                shieldHits = strong ? 3 : 2;
                shieldTime = strong ? 450 : 300;
                break;
            case 4:
                // Star bottle: doubles the energy, and never gives less than a fifth of the bar.
                addEnergy(Math.max(energy, FULL_ENERGY / 5) * (strong ? 3 : 2) / 2);
                break;
            case 5:
            case 6:
                drop(item, strong);
                break;
            case 7:
                if (strong) {
                    // A super boost also ignores slime and slowing ground, as accelerate shows.
                    superBoostTime = 70;
                } else {
                    itemBoostTime = 50;
                }
                break;
        }
    }

    /**
     * Something bad reaches this car: the shield takes it (one hit used) or it lands. Returns
     * true when it lands; the attacker, if any, taunts.
     */
    boolean harm(Car attacker) {
        if (shieldTime > 0 && shieldHits > 0) {
            if (--shieldHits == 0) {
                shieldTime = 0;
            }
            return false;
        }
        if (this == World.player) {
            RaceScene.vibrateRequest = true;
        }
        // Taunts show when the attacker is known or the player was hit.
        if (attacker != null || this == World.player) {
            RaceScene.showTaunt(attacker, this);
        }
        return true;
    }

    /** A hit: the car spins and stops for ticks. */
    void hit(Car attacker, int time) {
        if (harm(attacker)) {
            stunTime = time;
            starBoost = false;
            // A hit keeps a quarter of the speed.
            speed = speed / 4L;
        }
    }

    /** Nails (5) or a mushroom (6) left on the road behind the car. */
    private void drop(int item, boolean strong) {
        // When the list does not start with a trap nothing is removed, and the count can pass
        // eight.
        if (trapCount >= MAX_TRAPS && RaceScene.dynamicSprites.size() > 0
                && RaceScene.dynamicSprites.elementAt(0) instanceof Trap) {
            ((Trap) RaceScene.dynamicSprites.elementAt(0)).remove();
        }
        Trap trap = new Trap(item, strong ? 3 : 2);
        // Three car radii behind, along the direction the car moves.
        long back = CAR_RADIUS * 3L;
        trap.position.set(position);
        trap.position.x -= FixedMath.cos(moveAngle) * back >> 16;
        trap.position.z += FixedMath.sin(moveAngle) * back >> 16;
        trap.segment = segment;
        Sprite[] cached = RaceScene.cachedSprites;
        // cachedSprites is looked up by item id; a short array leaves the trap without a sprite.
        trap.sprite = cached != null && item < cached.length ? cached[item] : null;
        RaceScene.dynamicSprites.addElement(trap);
        trapCount++;
    }

    /** Something left on the road: the first car over it after it settles is hit. */
    static final class Trap extends SpriteObject {
        final int item;
        final int strength;
        int age;

        Trap(int item, int strength) {
            this.item = item;
            this.strength = strength;
        }

        public void update() {
            age++;
            Car[] cars = RaceScene.cars;
            // A fresh trap is still falling, so the car that dropped it gets clear; after 1700
            // ticks it is gone.
            if (age > 1700) {
                remove();
                return;
            }
            if (age < 10 || cars == null) {
                return;
            }
            for (int i = 0; i < cars.length; i++) {
                Car c = cars[i];
                // Any car in reach, the dropper included once 10 ticks have passed; the first in
                // array order takes it.
                if (c != null && near(c.position, position, PICKUP_RADIUS) < 0L) {
                    if (item == 5) {
                        // Nails stun for 50 or 75 ticks; a mushroom swaps steering for 100 or 150.
                        c.hit(null, 25 * strength);
                    } else if (c.harm(null)) {
                        c.swapTime = 50 * strength;
                    }
                    remove();
                    return;
                }
            }
        }

        void remove() {
            // The count drops only when the trap was still listed, so removing it twice is
            // harmless.
            if (RaceScene.dynamicSprites.removeElement(this)) {
                trapCount--;
            }
        }

        /** The sprite belongs to RaceScene.cachedSprites, which releases it. */
        public void release() {
            sprite = null;
        }
    }

    // ---- opponents ----

    /** Steers toward the path a few points ahead, in a lane of its own; returns the steering. */
    private int drive(Car player) {
        int count = World.path.count();
        if (count < 3) {
            return 0;
        }
        // Three points ahead, left unwrapped as in followRoad.
        int ahead = segment + 3;
        World.path.get(ahead, p0);
        World.path.get(ahead, left, right);
        // Lanes at -2/5 .. 2/5 of the half width, by car index, so the field spreads out.
        int lane = (index % 5) - 2;
        // (left - right) is the full width, so lane / 10 of it is up to 2/5 of the half width.
        long tx = p0.x + (left.x - right.x) * lane / 10L;
        long tz = p0.z + (left.z - right.z) * lane / 10L;
        // -dz gives the same angle convention as the heading.
        long want = FixedMath.atan2(-(tz - position.z), tx - position.x);
        long diff = wrap(want - angle);
        // A dead zone of half a turn step keeps the car from steering back and forth.
        int steering = diff > TURN / 2L ? 1 : (diff < -TURN / 2L ? -1 : 0);
        if (stunTime <= 0 && sleepTime <= 0) {
            // Stars for a boost on a straight, now and then; better drivers do it more.
            if (!starBoost && energy > 60000 && steering == 0 && Screen.random(400) < aiSkill) {
                starBoost = true;
            }
            if (items[0][0] >= 0 && itemDelay <= 0) {
                // The leader keeps a missile it would waste, but its delay still resets.
                if (items[0][0] != 1 || rank != 0) {
                    useItem();
                }
                itemDelay = Screen.random(60, 200);
            }
        }
        // Keep the field in touch with the player: a car far ahead eases off.
        long gap = (long) (lap - player.lap) * count + segment - player.segment;
        // More than a quarter lap ahead and not boosting, the car is held to 90 percent of its
        // cap.
        if (player != this && player.started && gap > count / 4 && !boosting()) {
            speed = Math.min(speed, normalCap() * 9L / 10L);
        }
        return steering;
    }

    // ---- looks and taunts ----

    private void tauntOvertakes() {
        if (lastRank < 0) {
            lastRank = rank;
        }
        if (rank != lastRank && tauntCooldown <= 0) {
            // The car now in our old place is the one passed or passing.
            Car other = carAt(lastRank);
            if (other != null) {
                if (rank < lastRank) {
                    RaceScene.showTaunt(this, other);
                } else {
                    RaceScene.showTaunt(other, this);
                }
                tauntCooldown = 90;
            }
        }
        lastRank = rank;
    }

    private static Car carAt(int r) {
        Car[] cars = RaceScene.cars;
        for (int i = 0; cars != null && i < cars.length; i++) {
            if (cars[i] != null && cars[i].rank == r) {
                return cars[i];
            }
        }
        return null;
    }

    private int effectAnimation() {
        if (stunTime > 0 || sleepTime > 0) {
            return 3;
        }
        if (shieldTime > 0) {
            return 2;
        }
        return boosting() ? 1 : 0;
    }

    private void updateLooks() {
        int effect = effectAnimation();
        // HUD frames 2-5 follow effects 0-3.
        hudFrame = effect == 3 ? 5 : (effect == 2 ? 4 : (effect == 1 ? 3 : 2));
    }
}
