package engine.world;

import javax.microedition.lcdui.Graphics;

/** The race world: track, objects, camera and drawing. PLACEHOLDER until the world issue. */
public class World {
    public static long viewScale;
    public static int fogNear, fogFar, lightNear, lightFar, shadeNear, shadeFar;
    public static int segmentsAhead, segmentsBehind;
    public static Ring objects = new Ring();
    public static Path path = new Path();
    public static Vec3 segStart = new Vec3(), segEnd = new Vec3(), segDelta = new Vec3(), offset = new Vec3(),
            side = new Vec3(), nextPoint = new Vec3(), flatA = new Vec3(), flatB = new Vec3();
    public static SpriteObject player;
    public static WorldObject camera = new WorldObject();
    public static long cameraYaw;
    public static int horizonY;
    public static int startSegment;
    public static long pitch;
    public static long viewDistance;
    public static int maxHorizon;
    public static Vec3 startDirection = new Vec3();

    /** The circular list of the track's objects. */
    public static final class Ring {
        public ListNode head;
    }

    /** The centre line of the track with the road's edges; indices wrap past the end. */
    public static final class Path {
        public int count() {
            return 0;
        }

        public void get(int i, Vec3 point) {
        }

        public void get(int i, Vec3 left, Vec3 right) {
        }
    }

    public static void configureView(int height) {
    }

    public static void setPlayer(SpriteObject object) {
        player = object;
    }

    public static long angleBetween(int from, int to) {
        return 0L;
    }

    public static void drawScene(Graphics g) {
    }

    public static void finishFrame() {
    }

    public void updateView() {
    }

    protected void handleSegment(int segment) {
    }

    public void dispose() {
    }

    public void collectVisible() {
    }

    public void addVisible(SpriteObject object) {
    }

    public void loadTrack(int index) {
    }

    public void buildScene() {
    }

    public void setTrafficLevel(int level) {
    }
}
