package engine.world;

/**
 * A point or direction in world units, 16.16 fixed point: x to the right and z down the page of
 * a map of the track (the minimap draws x across and z down), y up. A "flat" vector is a 2D
 * direction made with set(a, b), which fills x and z and leaves y alone.
 */
public final class Vec3 {
    public long x, y, z;

    public Vec3() {
    }

    public Vec3(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vec3 v) {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    /** Makes a flat vector: x = a, z = b (y is not part of it). */
    public void set(long a, long b) {
        x = a;
        // y keeps its old value, and length() still counts it.
        z = b;
    }

    public void add(long dx, long dy, long dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    /** A new vector this - v; callers copy it with set, so a fresh one is safe to keep. */
    public Vec3 minus(Vec3 v) {
        return new Vec3(x - v.x, y - v.y, z - v.z);
    }

    /**
     * The 2D cross product of two flat vectors, x * v.z - z * v.x (32.32). Its sign tells on
     * which side of this direction v lies.
     */
    public long cross(Vec3 v) {
        // 16.16 times 16.16 gives 32 fraction bits. Positive means v lies to the right of this
        // direction: for v = (-z, x) the result is x * x + z * z.
        return x * v.z - z * v.x;
    }

    /** The length in 16.16. Exact for track-sized vectors (below about 40000 units). */
    public long length() {
        // The squares carry 32 fraction bits, and the root brings the result back to 16.
        return sqrt(x * x + y * y + z * z);
    }

    /**
     * The squared distance in 32.32, the scale RaceScene compares with (35 << 16) squared. No
     * overflow while coordinates stay below about 20000 units.
     */
    public static long distanceSquared(Vec3 a, Vec3 b) {
        long dx = a.x - b.x;
        long dy = a.y - b.y;
        long dz = a.z - b.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Integer square root (floor) of a non-negative long. */
    public static long sqrt(long n) {
        if (n <= 0) {
            return 0L;
        }
        // Starts from the highest power of four not above n.
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        long root = 0L;
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                // Digit-by-digit root: each accepted bit is subtracted and joins the root.
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }
}
