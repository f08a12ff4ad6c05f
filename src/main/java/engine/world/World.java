package engine.world;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import engine.core.Screen;
import engine.gfx.BinFile;
import engine.util.FixedMath;

/**
 * The race world: the track, its objects, the camera and the drawing of road and sprites.
 *
 * <p>Axes: x to the right and z down a map of the track (as the minimap draws it), y up; all
 * 16.16. Driving along +z, the driver's right is -x. Headings are angles in FixedMath units
 * measured clockwise on that map (turning right raises them): direction (x, z) =
 * (-sin a, cos a).
 *
 * <p>Track format: record "x t ..." of scene.bin holds track t as numbers, lengths in 1/16 world
 * unit:
 * <pre>
 *   n startSegment                 n path points, the start segment (1: just past the line)
 *   x z halfWidth   (n times)      the centre line in driving order and the road's half width
 *   m                              m objects
 *   type spriteId point lateral (m times)
 * </pre>
 * Point 0 is the start/finish line; segment i is the road from point i to point i + 1 (the
 * last one closes the loop). An object stands at its path point, lateral percent of the half
 * width to the right (negative: left; beyond 100 off the road). Type 5 objects are traffic,
 * which the world drives along its lane (see setTrafficLevel).
 *
 * <p>Camera: updateView puts the camera viewDistance behind the player and 5/16 of that above
 * it, looking along a heading that eases towards the player's getHeading (the path's direction
 * at the player's segment unless the car overrides it with its steering heading). Pitch shears
 * the picture: the road's horizon row is horizonY + 600 * pitch / PI (the row the race screen
 * draws its far background down to), never below maxHorizon (where the race screen's ground
 * fill starts at the latest). configureView sets both rows, so at pitch 0 background, ground
 * and road meet there.
 */
public class World {
    /** Projection scale: the focal length is viewScale * (screen width / 2) >> 16 pixels. */
    public static long viewScale;
    /**
     * Distance bands in segments ahead of the player over which the road's colours blend, up to
     * a half, towards haze (fog), white (light) and black (shade). A band with far <= near is off.
     */
    public static int fogNear, fogFar, lightNear, lightFar, shadeNear, shadeFar;
    /** Objects are collected from these many segments ahead of and behind the player's. */
    public static int segmentsAhead, segmentsBehind;
    /**
     * Holds every track object, traffic included. dispose walks it to release their sprites.
     */
    public static Ring objects = new Ring();
    public static Path path = new Path();
    /** Scratch vectors the race screen borrows while building a race. */
    public static Vec3 segStart = new Vec3(), segEnd = new Vec3(), segDelta = new Vec3(), offset = new Vec3(),
            side = new Vec3(), nextPoint = new Vec3(), flatA = new Vec3(), flatB = new Vec3();
    public static SpriteObject player;
    public static WorldObject camera = new WorldObject();
    /**
     * The camera's heading counter-clockwise (turning left raises it), -PI..PI: the background
     * scrolls right as the view turns left.
     */
    public static long cameraYaw;
    /** The horizon's screen row at pitch 0. */
    public static int horizonY;
    public static int startSegment;
    /** Camera pitch in FixedMath units; negative looks down (raises the horizon). */
    public static long pitch;
    /** How far the camera sits behind the player (16.16); a sprite there is drawn full size. */
    public static long viewDistance;
    /** The lowest screen row the horizon may take. */
    public static int maxHorizon;
    /** The direction of travel at the start segment (y 0, the length of one segment). */
    public static Vec3 startDirection = new Vec3();

    /** Screen rows the horizon moves per PI of pitch; the race screen's background uses the same. */
    private static final long HORIZON_PER_PI = 600L;
    /** Road polygons are cut at this depth so nothing behind the camera is projected. */
    private static final long NEAR = 1L << 14;
    /** Kerb width outside each road edge. */
    private static final long KERB = 22938L;
    private static final int HAZE = 0xC8D0D8;

    /**
     * Kept from loadTrack for buildScene, which reads the objects after the path's numbers.
     */
    private static int[] trackRecord;
    /** Static objects by path point; traffic is kept apart because it changes segment. */
    private static Vector[] bySegment;
    /**
     * The type 5 objects in the order they were built; only the first trafficRunning of them are
     * enabled.
     */
    private static SpriteObject[] traffic = new SpriteObject[0];
    private static int trafficRunning;
    /**
     * Set on the player's first nonzero speed and cleared only by buildScene, so traffic keeps
     * moving if the player stops.
     */
    private static boolean trafficStarted;

    /** The camera heading (clockwise, see the class comment), sin and cos, focal length. */
    private static long yaw;
    private static long sinYaw, cosYaw;
    /**
     * False until updateView has set the yaw and the camera; drawScene and finishFrame do nothing
     * before then. Clearing it makes the next heading snap instead of easing.
     */
    private static boolean viewReady;
    private static long focal;
    private static int horizonRow;
    private static final Vec3 heading = new Vec3(), turnScratch = new Vec3();

    /** This frame's objects as collected, then projected and sorted far to near. */
    private static SpriteObject[] collected = new SpriteObject[64];
    private static int collectedCount;
    /**
     * Parallel arrays, always written together at one index; finishFrame grows all of them at
     * once.
     */
    private static SpriteObject[] shown = new SpriteObject[64];
    private static int[] shownX = new int[64], shownY = new int[64], shownScale = new int[64];
    private static long[] shownDepth = new long[64];
    private static int shownCount;

    /** Camera space of a projected point: lateral (right +), depth, and its screen point. */
    private static long camX, camZ;
    private static int screenX, screenY;

    /** Polygon scratch for road drawing: up to 5 points after the near cut. */
    private static final long[] polyX = new long[8], polyZ = new long[8];
    private static final long[] clipX = new long[8], clipZ = new long[8];
    private static final int[] px = new int[8], py = new int[8];

    /** The circular list of the track's objects. */
    public static final class Ring {
        public ListNode head;

        /**
         * Walks to the last node on every add, so the ring keeps the order of adding.
         */
        void add(WorldObject object) {
            ListNode node = new ListNode(object);
            if (head == null) {
                head = node;
                return;
            }
            ListNode last = head;
            while (last.nextNode != head) {
                last = last.nextNode;
            }
            // The new node closes the ring back to head.
            node.nextNode = head;
            last.nextNode = node;
        }
    }

    /** The centre line of the track with the road's edges; indices wrap past the end and below 0. */
    public static final class Path {
        int count;
        long[] cx, cz, lx, lz, rx, rz, klx, klz, krx, krz, length;

        public int count() {
            return count;
        }

        int wrap(int i) {
            // % keeps the sign, so -1 becomes count - 1. count must not be 0, because int % 0
            // throws ArithmeticException.
            i %= count;
            return i < 0 ? i + count : i;
        }

        public void get(int i, Vec3 point) {
            i = wrap(i);
            point.x = cx[i];
            point.y = 0L;
            point.z = cz[i];
        }

        /** The road's left and right edge at point i, as the driver sees them. */
        public void get(int i, Vec3 left, Vec3 right) {
            i = wrap(i);
            left.x = lx[i];
            left.y = 0L;
            left.z = lz[i];
            right.x = rx[i];
            right.y = 0L;
            right.z = rz[i];
        }

        /** The flat direction of segment i (point i to point i + 1). */
        void direction(int i, Vec3 out) {
            // An empty path faces +z, one unit long, so headings stay defined.
            if (count == 0) {
                out.x = 0L;
                out.z = 1L << 16;
                return;
            }
            int a = wrap(i);
            int b = wrap(i + 1);
            out.x = cx[b] - cx[a];
            out.z = cz[b] - cz[a];
        }

        /** Point i moved lateral percent of the half width to the right, into out. */
        void place(int i, long along, int lateral, Vec3 out) {
            int a = wrap(i);
            int b = wrap(i + 1);
            // lateral 100 lands on the right edge and -100 on the left; / 100 truncates towards 0.
            // Example: with the edge 2 units right, lateral 50 gives 1 unit.
            long ax = cx[a] + ((rx[a] - cx[a]) * lateral / 100L);
            long az = cz[a] + ((rz[a] - cz[a]) * lateral / 100L);
            long bx = cx[b] + ((rx[b] - cx[b]) * lateral / 100L);
            long bz = cz[b] + ((rz[b] - cz[b]) * lateral / 100L);
            // along has 16 fraction bits: 32768 is half way to the next point.
            out.x = ax + ((bx - ax) * along >> 16);
            out.y = 0L;
            out.z = az + ((bz - az) * along >> 16);
        }

        void clear() {
            count = 0;
            cx = cz = lx = lz = rx = rz = klx = klz = krx = krz = length = null;
        }

        /**
         * Builds the edges: each point's side direction is square to the sum of its two
         * neighbouring segment directions, so the edges turn half way at every point.
         */
        void build(int[] record) {
            // record[0] is n, record[1] the start segment, and point i's x, z and half width begin
            // at 2 + i * 3.
            int n = record[0];
            count = n;
            cx = new long[n];
            cz = new long[n];
            long[] half = new long[n];
            lx = new long[n];
            lz = new long[n];
            rx = new long[n];
            rz = new long[n];
            klx = new long[n];
            klz = new long[n];
            krx = new long[n];
            krz = new long[n];
            length = new long[n];
            for (int i = 0; i < n; i++) {
                // Record lengths are in 1/16 unit, and << 12 makes them 16.16: a record value of
                // 16 becomes 65536, one unit.
                cx[i] = (long) record[2 + i * 3] << 12;
                cz[i] = (long) record[3 + i * 3] << 12;
                half[i] = (long) record[4 + i * 3] << 12;
            }
            Vec3 d = new Vec3();
            for (int i = 0; i < n; i++) {
                int prev = wrap(i - 1);
                int next = wrap(i + 1);
                d.x = cx[next] - cx[i];
                d.z = cz[next] - cz[i];
                // Consecutive points must differ: a zero length would divide by zero here and
                // below.
                length[i] = d.length();
                // The unit outgoing direction plus the unit incoming one bisects the turn at this
                // point.
                long sx = d.x * 65536L / length[i];
                long sz = d.z * 65536L / length[i];
                d.x = cx[i] - cx[prev];
                d.z = cz[i] - cz[prev];
                long inLength = d.length();
                sx += d.x * 65536L / inLength;
                sz += d.z * 65536L / inLength;
                // Right of direction (x, z) is (-z, x) on this map (see the class comment).
                long sideLength = Vec3.sqrt(sx * sx + sz * sz);
                long ux = -sz * 65536L / sideLength;
                long uz = sx * 65536L / sideLength;
                rx[i] = cx[i] + (ux * half[i] >> 16);
                rz[i] = cz[i] + (uz * half[i] >> 16);
                lx[i] = cx[i] - (ux * half[i] >> 16);
                lz[i] = cz[i] - (uz * half[i] >> 16);
                // The kerb edges lie KERB beyond the road edges: 22938 / 65536 is about 0.35 unit.
                krx[i] = cx[i] + (ux * (half[i] + KERB) >> 16);
                krz[i] = cz[i] + (uz * (half[i] + KERB) >> 16);
                klx[i] = cx[i] - (ux * (half[i] + KERB) >> 16);
                klz[i] = cz[i] - (uz * (half[i] + KERB) >> 16);
            }
        }
    }

    /** height: the horizon's screen row at pitch 0; it is also the lowest row it may take. */
    public static void configureView(int height) {
        horizonY = height;
        maxHorizon = height;
    }

    public static void setPlayer(SpriteObject object) {
        player = object;
        viewReady = false;
    }

    /** The heading of a flat direction, clockwise on the map (see the class comment). */
    private static long headingOf(long x, long z) {
        // Direction (0, 1) gives 0 and (-1, 0) gives PI/2, matching (-sin a, cos a).
        return FixedMath.atan2(-x, z);
    }

    private static long wrapAngle(long a) {
        long twoPi = FixedMath.PI << 1;
        // % keeps the sign; one correction then brings the result into -PI..PI.
        a %= twoPi;
        if (a > FixedMath.PI) {
            a -= twoPi;
        } else if (a < -FixedMath.PI) {
            a += twoPi;
        }
        return a;
    }

    /**
     * The signed turn from the path direction at segment from to that at segment to, -PI..PI;
     * positive is a turn to the right.
     */
    public static long angleBetween(int from, int to) {
        if (path.count == 0) {
            return 0L;
        }
        path.direction(from, turnScratch);
        long a = headingOf(turnScratch.x, turnScratch.z);
        path.direction(to, turnScratch);
        return wrapAngle(headingOf(turnScratch.x, turnScratch.z) - a);
    }

    /** Projects a ground point into camX, camZ and, when it is in front, screenX, screenY. */
    private static void toCamera(long x, long z) {
        long dx = x - camera.position.x;
        long dz = z - camera.position.z;
        // Depth is the offset along the heading (-sin, cos). Lateral is the offset along (-cos,
        // -sin), which is the driver's right.
        camZ = (-dx * sinYaw + dz * cosYaw) >> 16;
        camX = (-dx * cosYaw - dz * sinYaw) >> 16;
    }

    private static void toScreen(long x, long y, long z) {
        // z must be positive: the near cut and finishFrame's depth tests keep it at NEAR or more.
        // Points below the camera land below the horizon row.
        screenX = (Screen.width >> 1) + (int) (x * focal / z);
        screenY = horizonRow + (int) ((camera.position.y - y) * focal / z);
    }

    /** One frame's picture: the road of the segments in view, then the sprites far to near. */
    public static void drawScene(Graphics g) {
        if (player == null || path.count == 0 || !viewReady) {
            return;
        }
        // Starts two segments behind the player's, so the road under the camera is drawn; the near
        // cut trims what lies behind.
        int first = player.segment - 2;
        int last = player.segment + segmentsAhead + 1;
        // At most one lap of segments, so no quad is drawn twice over itself.
        if (last - first >= path.count) {
            last = first + path.count - 1;
        }
        // Kerbs of every segment first, then the road over them: drawn in one pass, the edge a
        // kerb shares with the farther road would leave a seam of kerb colour across the road.
        for (int s = last; s >= first; s--) {
            int a = path.wrap(s);
            int b = path.wrap(s + 1);
            // Kerb colours alternate by point index, giving stripes.
            fillQuad(g, path.klx[a], path.klz[a], path.krx[a], path.krz[a], path.krx[b], path.krz[b],
                    path.klx[b], path.klz[b], tint((a & 1) == 0 ? 0xD03030 : 0xF0F0F0, s - player.segment));
        }
        for (int s = last; s >= first; s--) {
            int a = path.wrap(s);
            int b = path.wrap(s + 1);
            int ahead = s - player.segment;
            fillQuad(g, path.lx[a], path.lz[a], path.rx[a], path.rz[a], path.rx[b], path.rz[b], path.lx[b],
                    path.lz[b], tint((a & 1) == 0 ? 0x6C6C70 : 0x78787C, ahead));
            // Drawn right after segment 0's road, so the line lies on top of it.
            if (a == 0) {
                // The start/finish line: the first eighth of segment 0.
                fillQuad(g, path.lx[0], path.lz[0], path.rx[0], path.rz[0],
                        path.rx[0] + (path.rx[b] - path.rx[0] >> 3), path.rz[0] + (path.rz[b] - path.rz[0] >> 3),
                        path.lx[0] + (path.lx[b] - path.lx[0] >> 3), path.lz[0] + (path.lz[b] - path.lz[0] >> 3),
                        tint(0xF8F8F8, ahead));
            }
        }
        // The sprites come after all the road, already sorted far to near by finishFrame.
        for (int i = 0; i < shownCount; i++) {
            shown[i].draw(g, shownX[i], shownY[i], shownScale[i]);
        }
    }

    /** A colour moved towards the haze, white and black by the distance bands. */
    private static int tint(int color, int ahead) {
        color = blend(color, HAZE, band(ahead, fogNear, fogFar));
        color = blend(color, 0xFFFFFF, band(ahead, lightNear, lightFar));
        return blend(color, 0x000000, band(ahead, shadeNear, shadeFar));
    }

    /** 0 before near, rising to 128 (a half, in 1/256) at far and beyond; 0 for an unset band. */
    private static int band(int ahead, int near, int far) {
        if (far <= near || ahead <= near) {
            return 0;
        }
        // Example: near 4, far 12, ahead 8 gives 64, a quarter.
        return ahead >= far ? 128 : (ahead - near) * 128 / (far - near);
    }

    private static int blend(int color, int target, int amount) {
        if (amount == 0) {
            return color;
        }
        // amount is in 1/256: at 128 a channel of 100 blended towards 200 becomes 150.
        int r = (color >> 16 & 255) + (((target >> 16 & 255) - (color >> 16 & 255)) * amount >> 8);
        int gr = (color >> 8 & 255) + (((target >> 8 & 255) - (color >> 8 & 255)) * amount >> 8);
        int b = (color & 255) + (((target & 255) - (color & 255)) * amount >> 8);
        return r << 16 | gr << 8 | b;
    }

    /** Fills the ground quad a-b-c-d, cut at the near depth, as a fan of triangles. */
    private static void fillQuad(Graphics g, long ax, long az, long bx, long bz, long cx, long cz, long dx, long dz,
            int color) {
        toCamera(ax, az);
        polyX[0] = camX;
        polyZ[0] = camZ;
        toCamera(bx, bz);
        polyX[1] = camX;
        polyZ[1] = camZ;
        toCamera(cx, cz);
        polyX[2] = camX;
        polyZ[2] = camZ;
        toCamera(dx, dz);
        polyX[3] = camX;
        polyZ[3] = camZ;
        int n = 0;
        for (int i = 0; i < 4; i++) {
            // Keeps each corner in front of NEAR and adds the crossing point on every edge that
            // passes it; one cut of a quad gives at most 5 points.
            int j = (i + 1) & 3;
            boolean inI = polyZ[i] >= NEAR;
            boolean inJ = polyZ[j] >= NEAR;
            if (inI) {
                clipX[n] = polyX[i];
                clipZ[n++] = polyZ[i];
            }
            if (inI != inJ) {
                // t is the 16.16 share of the edge up to NEAR. inI != inJ makes the denominator
                // nonzero.
                long t = ((NEAR - polyZ[i]) << 16) / (polyZ[j] - polyZ[i]);
                clipX[n] = polyX[i] + ((polyX[j] - polyX[i]) * t >> 16);
                clipZ[n++] = NEAR;
            }
        }
        // Fewer than 3 points means the quad lies wholly behind the near depth.
        if (n < 3) {
            return;
        }
        for (int i = 0; i < n; i++) {
            toScreen(clipX[i], 0L, clipZ[i]);
            px[i] = screenX;
            py[i] = screenY;
        }
        g.setColor(color);
        // A fan from point 0 fills a convex polygon.
        for (int i = 1; i + 1 < n; i++) {
            g.fillTriangle(px[0], py[0], px[i], py[i], px[i + 1], py[i + 1]);
        }
    }

    /**
     * Projects this frame's collected objects and sorts them far to near for drawScene. Objects
     * past viewRange, nearer than nearRange or well off the screen's sides are left out.
     */
    public static void finishFrame() {
        if (!viewReady) {
            return;
        }
        // viewRange counts quarters of a unit and nearRange sixteenths: a viewRange of 40 reaches
        // 10 units.
        long far = (long) WorldObject.viewRange << 14;
        long near = (long) WorldObject.nearRange << 12;
        int full = 1 << WorldObject.scaleShift;
        // Grown to collected's length, which addVisible only ever doubles, so every collected
        // object fits.
        if (shown.length < collectedCount) {
            shown = new SpriteObject[collected.length];
            shownX = new int[collected.length];
            shownY = new int[collected.length];
            shownScale = new int[collected.length];
            shownDepth = new long[collected.length];
        }
        int n = 0;
        for (int i = 0; i < collectedCount; i++) {
            SpriteObject object = collected[i];
            // Cleared as it is read, so the list keeps no references to last frame's objects.
            collected[i] = null;
            toCamera(object.position.x, object.position.z);
            // The NEAR test also guards the divisions in toScreen and in the scale below.
            if (camZ < near || camZ > far || camZ < NEAR) {
                continue;
            }
            toScreen(camX, object.position.y, camZ);
            // A screen width of slack on each side lets wide sprites near the edges still show.
            if (screenX < -Screen.width || screenX > Screen.width << 1) {
                continue;
            }
            // An object at depth viewDistance is drawn full size and one twice as far at half;
            // nearer ones are capped at full below.
            long scale = full * viewDistance / camZ;
            // Insertion by depth, farthest first: a frame holds a few dozen objects at most.
            int at = n;
            // Shifts nearer entries up. Equal depths keep their collection order.
            while (at > 0 && shownDepth[at - 1] < camZ) {
                shown[at] = shown[at - 1];
                shownX[at] = shownX[at - 1];
                shownY[at] = shownY[at - 1];
                shownScale[at] = shownScale[at - 1];
                shownDepth[at] = shownDepth[at - 1];
                at--;
            }
            shown[at] = object;
            shownX[at] = screenX;
            shownY[at] = screenY;
            shownScale[at] = (int) (scale > full ? full : scale);
            shownDepth[at] = camZ;
            n++;
        }
        // Drops references past the new count that are left over from the last frame.
        for (int i = n; i < shownCount; i++) {
            shown[i] = null;
        }
        shownCount = n;
        collectedCount = 0;
    }

    /**
     * One tick of the running traffic. The race's own update calls it (through the player's
     * car), so traffic stands still whenever the race update is skipped, as on the pause page.
     */
    public static void driveTraffic() {
        if (player == null || path.count == 0) {
            return;
        }
        // Traffic waits for the player's start, so the grid and the countdown see it parked.
        if (player.speed != 0L) {
            trafficStarted = true;
        }
        if (trafficStarted) {
            for (int i = 0; i < trafficRunning; i++) {
                drive(traffic[i]);
            }
        }
    }

    /** Moves the camera: behind and above the player, its heading easing towards the player's. */
    public void updateView() {
        if (player == null || path.count == 0) {
            return;
        }
        player.getHeading(heading);
        // A zero heading keeps the current yaw, since atan2 would give 0.
        long target = heading.x == 0L && heading.z == 0L ? yaw : headingOf(heading.x, heading.z);
        if (!viewReady) {
            yaw = target;
            viewReady = true;
        } else {
            // Moves a third of the remaining turn, the short way round: 90 degrees to go becomes
            // 60, then 40. Division truncates, so the last 2 units never close.
            yaw = wrapAngle(yaw + wrapAngle(target - yaw) / 3L);
        }
        // yaw is clockwise and cameraYaw counter-clockwise.
        cameraYaw = -yaw;
        sinYaw = FixedMath.sin(yaw);
        cosYaw = FixedMath.cos(yaw);
        // Behind the player: the forward direction (-sin, cos) times viewDistance is subtracted.
        camera.position.x = player.position.x + (sinYaw * viewDistance >> 16);
        camera.position.z = player.position.z - (cosYaw * viewDistance >> 16);
        camera.position.y = player.position.y + viewDistance * 5L / 16L;
        focal = viewScale * (Screen.width >> 1) >> 16;
        // Example: a pitch of -PI/6 raises the horizon 100 rows above horizonY. Only the downward
        // side is capped.
        long row = horizonY + HORIZON_PER_PI * pitch / FixedMath.PI;
        horizonRow = (int) (row > maxHorizon ? maxHorizon : row);
    }

    /** One tick of a traffic object along its lane; it counts laps like a car. */
    private static void drive(SpriteObject object) {
        // Disabled traffic neither moves nor changes segment.
        if (!object.enabled) {
            return;
        }
        int s = path.wrap(object.segment);
        // speed * tick / 1000 is this tick's distance in 16.16, and dividing it by the segment
        // length gives the segment share. Example: 3 units a second for 35 ms on a 10-unit segment
        // gives 688 of 65536.
        object.along += (object.speed * Clock.tick / 1000L << 16) / path.length[s];
        while (object.along >= 65536L) {
            object.along -= 65536L;
            s = path.wrap(s + 1);
            // A lap is counted on entering segment 0.
            if (s == 0) {
                object.lap++;
            }
            // The overshoot keeps its distance: it is rescaled from the left segment's length to
            // the new one's.
            object.along = object.along * path.length[path.wrap(s - 1)] / path.length[s];
        }
        object.segment = s;
        path.place(s, object.along, object.lane, object.position);
    }

    /**
     * Adds the enabled, not taken objects of one segment to this frame. The race screen
     * overrides it to hide the objects of its blocked segments.
     */
    protected void handleSegment(int segment) {
        // Nothing is built before buildScene.
        if (bySegment == null) {
            return;
        }
        Vector list = bySegment[path.wrap(segment)];
        for (int i = 0; i < list.size(); i++) {
            SpriteObject object = (SpriteObject) list.elementAt(i);
            if (object.enabled && object.available) {
                addVisible(object);
            }
        }
        for (int i = 0; i < trafficRunning; i++) {
            SpriteObject object = traffic[i];
            // collectVisible passes wrapped segments and drive stores wrapped ones, so plain
            // equality matches.
            if (object.segment == segment && object.enabled && object.available) {
                addVisible(object);
            }
        }
    }

    /** Forgets the track, its objects and the frame, so the next race loads fresh. */
    public void dispose() {
        if (objects.head != null) {
            ListNode node = objects.head;
            // A do-while, so a one-node ring is still visited.
            do {
                if (node.value instanceof SpriteObject) {
                    ((SpriteObject) node.value).release();
                }
                node = node.nextNode;
            } while (node != objects.head);
        }
        objects.head = null;
        bySegment = null;
        // The track's state is static, so dispose clears it for every World.
        traffic = new SpriteObject[0];
        trafficRunning = 0;
        trackRecord = null;
        path.clear();
        for (int i = 0; i < collected.length; i++) {
            collected[i] = null;
        }
        for (int i = 0; i < shown.length; i++) {
            shown[i] = null;
        }
        collectedCount = 0;
        shownCount = 0;
        viewReady = false;
    }

    /** Starts a frame: collects the objects of the segments around the player's. */
    public void collectVisible() {
        collectedCount = 0;
        if (player == null || path.count == 0) {
            return;
        }
        int n = segmentsBehind + segmentsAhead + 1;
        // Capped at one lap, so no segment is collected twice.
        if (n > path.count) {
            n = path.count;
        }
        int first = player.segment - segmentsBehind;
        for (int i = 0; i < n; i++) {
            handleSegment(path.wrap(first + i));
        }
    }

    /** Puts one object into this frame's list. */
    public void addVisible(SpriteObject object) {
        if (object == null) {
            return;
        }
        if (collectedCount == collected.length) {
            // collected starts with 64 places and only grows, so doubling always adds room.
            SpriteObject[] larger = new SpriteObject[collectedCount << 1];
            System.arraycopy(collected, 0, larger, 0, collectedCount);
            collected = larger;
        }
        collected[collectedCount++] = object;
    }

    /** Reads track index from scene.bin: its path now, its objects for buildScene. */
    public void loadTrack(int index) {
        int[] record = (int[]) new BinFile("scene.bin", false).extras.get(index);
        if (record == null) {
            // A missing record stops loading with an exception naming the index.
            throw new RuntimeException("scene.bin holds no track " + index);
        }
        trackRecord = record;
        path.build(record);
        startSegment = record[1];
        setStart();
    }

    /** segStart: the start segment's point; startDirection: the way the road runs from it. */
    private static void setStart() {
        path.get(startSegment, segStart);
        path.get(startSegment + 1, segEnd);
        startDirection.set(segEnd.minus(segStart));
        startDirection.y = 0L;
    }

    /** Builds the loaded track's objects: the ring, the objects by segment and the traffic. */
    public void buildScene() {
        int[] record = trackRecord;
        objects.head = null;
        bySegment = new Vector[path.count];
        for (int i = 0; i < bySegment.length; i++) {
            bySegment[i] = new Vector();
        }
        Vector cars = new Vector();
        // The objects start after n, the start segment and three numbers per point.
        int at = 2 + path.count * 3;
        int m = record[at++];
        for (int i = 0; i < m; i++, at += 4) {
            SpriteObject object = new SpriteObject();
            object.type = record[at];
            object.spriteId = (short) record[at + 1];
            // Any index in the record is wrapped onto the path.
            object.pathIndex = (short) path.wrap(record[at + 2]);
            // segment starts at the placing point, so getHeading reads the path there.
            object.segment = object.pathIndex;
            object.lane = record[at + 3];
            path.place(object.pathIndex, 0L, object.lane, object.position);
            objects.add(object);
            if (object.type == 5) {
                // Traffic runs at 3 to 4 units a second, slower than any racing kart.
                object.speed = (3L << 16) + (cars.size() % 3) * (1L << 15);
                object.speedCap = object.speed;
                cars.addElement(object);
            } else {
                // Traffic stays out of bySegment; handleSegment finds it by its current segment.
                bySegment[object.pathIndex].addElement(object);
            }
        }
        traffic = new SpriteObject[cars.size()];
        cars.copyInto(traffic);
        // No traffic runs until a level is chosen.
        setTrafficLevel(0);
        trafficStarted = false;
        viewReady = false;
        // segStart and segEnd are borrowed scratch, so they are set again after loadTrack.
        setStart();
    }

    /**
     * How many of the track's traffic cars run: -1 or 0 none, 1 to 3 a third, two thirds or all
     * of them. The others are disabled, so they are neither drawn, moved nor run into.
     */
    public void setTrafficLevel(int level) {
        if (level < 0) {
            level = 0;
        } else if (level > 3) {
            level = 3;
        }
        // Rounds up: with 7 cars, levels 1, 2 and 3 run 3, 5 and 7 of them.
        trafficRunning = (traffic.length * level + 2) / 3;
        for (int i = 0; i < traffic.length; i++) {
            traffic[i].enabled = i < trafficRunning;
        }
    }
}
