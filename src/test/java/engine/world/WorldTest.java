/*
 * Checks World's track data and FixedMath: path indices wrap past both ends, bend angles follow
 * each track's direction, each track's scene builds a ring of objects holding all seven types,
 * traffic cars keep to their lane once the player moves, and sine and cosine are exact at quarter
 * turns. Path, objects and the start fields are static, so every test loads its own track first
 * and calls dispose at the end.
 */
package engine.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import engine.util.FixedMath;

/** The race world's track data, as scene.bin holds it, and the numbers it stands on. */
public class WorldTest {
    /**
     * JUnit builds a new instance for each test, but the data it reads is static and persists from
     * one load to the next.
     */
    private final World world = new World();

    @Test
    public void pathIndicesWrapBothWays() {
        world.loadTrack(3);
        int n = World.path.count();
        assertTrue(n >= 40 && n <= 80);
        Vec3 a = new Vec3(), b = new Vec3(), c = new Vec3(), d = new Vec3();
        for (int i = 0; i < n; i++) {
            World.path.get(i, a);
            // Adding n must give the same point. With n = 50, indices 53 and -47 both read point
            // 3.
            World.path.get(i + n, b);
            assertEquals(a.x, b.x);
            assertEquals(a.z, b.z);
            World.path.get(i - n, b);
            assertEquals(a.z, b.z);
        }
        // The two-vector form fills the left and right edge points. Index -1 must match segment n
        // - 1.
        World.path.get(-1, a, b);
        World.path.get(n - 1, c, d);
        assertEquals(c.x, a.x);
        assertEquals(d.z, b.z);
        world.dispose();
    }

    @Test
    public void bendsTurnTheWayTheTracksRun() {
        // Track 0 is an oval driven clockwise on the map (right bends only), track 1 runs the
        // other way round.
        world.loadTrack(0);
        long[] range = turns();
        // A positive turn is a right bend here: track 0's largest ten-segment turn exceeds a
        // quarter turn, and its left turns stay within PI/50.
        assertTrue(range[1] > FixedMath.PI / 2);
        assertTrue(range[0] > -FixedMath.PI / 50);
        world.loadTrack(1);
        range = turns();
        assertTrue(range[0] < -FixedMath.PI / 3);
        assertTrue(range[1] < FixedMath.PI / 50);
        world.dispose();
    }

    /** The least and the most turn over ten segments along the loaded track. */
    private static long[] turns() {
        // Both ends start at zero, so the minimum is at most 0 and the maximum at least 0.
        long[] range = {0L, 0L};
        for (int s = 0; s < World.path.count(); s++) {
            // Near the end, s + 10 passes n and relies on the index wrapping.
            long turn = World.angleBetween(s, s + 10);
            range[0] = Math.min(range[0], turn);
            range[1] = Math.max(range[1], turn);
        }
        return range;
    }

    @Test
    public void everyTrackHasARingOfAllObjectTypes() {
        for (int t = 0; t < 12; t++) {
            world.loadTrack(t);
            world.buildScene();
            // The array is indexed by type, so a type of 7 or more throws here.
            boolean[] types = new boolean[7];
            int count = 0;
            ListNode node = World.objects.head;
            do {
                WorldObject object = node.value;
                types[object.type] = true;
                assertTrue(object.spriteId < 0 || object instanceof SpriteObject);
                // The bound stops a list that never returns to its head from looping forever.
                assertTrue(++count < 1000);
            } while ((node = node.next()) != World.objects.head);
            for (int k = 0; k < 7; k++) {
                assertTrue("track " + t + " type " + k, types[k]);
            }
            // The grid starts just past the line, driving the way segment 1 runs.
            assertEquals(1, World.startSegment);
            Vec3 p = new Vec3();
            World.path.get(1, p);
            assertEquals(p.x, World.segStart.x);
            assertTrue(World.startDirection.length() > 0);
            world.dispose();
            // Dispose must leave the object list empty.
            assertEquals(null, World.objects.head);
        }
    }

    @Test
    public void trafficRunsItsLaneOnceThePlayerMoves() {
        world.loadTrack(4);
        world.buildScene();
        SpriteObject player = new SpriteObject();
        World.setPlayer(player);
        world.setTrafficLevel(1);
        SpriteObject car = null;
        int running = 0;
        ListNode node = World.objects.head;
        do {
            if (node.value.type == 5 && node.value.enabled) {
                car = (SpriteObject) node.value;
                running++;
            }
        } while ((node = node.next()) != World.objects.head);
        // Traffic level 1 runs exactly two cars of type 5.
        assertEquals(2, running);
        int start = car.segment;
        World.driveTraffic();
        // While the player's speed is zero, traffic stays on its segment.
        assertEquals(start, car.segment);
        player.speed = 1;
        for (int i = 0; i < 200; i++) {
            World.driveTraffic();
        }
        // 7 seconds at 3 to 4 units a second: several 3-unit segments on.
        int moved = (car.segment - start + World.path.count()) % World.path.count();
        assertTrue(moved >= 5 && moved <= 12);
        // Still on its lane: 45% of the half width off the centre line.
        Vec3 left = new Vec3(), right = new Vec3(), centre = new Vec3(), next = new Vec3();
        World.path.get(car.segment, left, right);
        World.path.get(car.segment, centre);
        World.path.get(car.segment + 1, next);
        Vec3 along = next.minus(centre);
        // The cross product's size divided by the direction's length is the car's perpendicular
        // distance from the centre line.
        long lateral = Math.abs(along.cross(car.position.minus(centre))) / along.length();
        long half = right.minus(centre).length();
        assertTrue(lateral > half * 40 / 100 && lateral < half * 50 / 100);
        world.setTrafficLevel(-1);
        assertTrue(!car.enabled);
        world.dispose();
    }

    @Test
    public void sineAndCosineAtQuarterTurns() {
        assertEquals(0, FixedMath.sin(0));
        // One is 65536, so a tolerance of 2 allows rounding in the last bits.
        assertEquals(65536, FixedMath.cos(0));
        assertEquals(65536, FixedMath.sin(FixedMath.PI / 2), 2);
        assertEquals(0, FixedMath.cos(FixedMath.PI / 2), 2);
        assertEquals(0, FixedMath.sin(FixedMath.PI), 2);
        assertEquals(-65536, FixedMath.cos(FixedMath.PI), 2);
        assertEquals(-65536, FixedMath.sin(-FixedMath.PI / 2), 2);
    }
}
