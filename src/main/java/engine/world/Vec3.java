package engine.world;

/** A point or direction in world units (16.16 fixed point). PLACEHOLDER until the world issue. */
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

    public void set(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public void add(long dx, long dy, long dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    public Vec3 minus(Vec3 v) {
        return new Vec3(x - v.x, y - v.y, z - v.z);
    }

    public long cross(Vec3 v) {
        return 0L;
    }

    public long length() {
        return 1L;
    }

    public static long distanceSquared(Vec3 a, Vec3 b) {
        return 0L;
    }
}
