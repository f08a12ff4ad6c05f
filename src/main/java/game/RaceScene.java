/*
 * Runs one kart race, from loading to the result screens, for five game modes: tutorial (0), story
 * (1), cup (2), time trial (3) and challenge (4). loadStep handles numbered load events whose
 * cases build on one another's results: scene files first, then the track picked for the mode,
 * world objects, cars, minimap, HUD and countdown. tick then advances the race each frame through
 * raceState, moving from racing (0) to a mode's result state (2 to 5) through setState and
 * onState. paint draws the background, world, HUD and result screens from the same fields. Many
 * fields are static, so cup standings, records and story progress outlive one scene; saveProgress
 * and loadProgress write and read them as one record in a fixed order.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.gfx.BinFile;
import engine.gfx.RepaintManager;
import engine.gfx.Sprite;
import engine.scene.Scene;
import engine.util.FixedMath;
import engine.core.Listener;
import engine.core.ResourceLoader;
import engine.core.Screen;
import engine.core.Sound;
import engine.world.Clock;
import engine.world.ListNode;
import engine.world.SpriteObject;
import engine.world.Vec3;
import engine.world.World;
import engine.world.WorldObject;

public final class RaceScene extends World implements Scene, Listener, GameData {
    /**
     * Cleared by exitRace. While false, tick and updateView do nothing, so the scene freezes on
     * its last frame until its owner reacts to exitCode.
     */
    public static boolean running = true;
    /**
     * Stays -1 while the race runs. exitRace stores the outcome code: 1 ends the tutorial, 9 to 13
     * end cup, time trial and story races, and 17 or 18 end a challenge.
     */
    public static byte exitCode = -1;
    public static boolean gameOver = false;
    public static BinFile sceneData = null;
    private static BinFile sharedData = null;
    /**
     * World objects of types 0 to 5, collected at load step 40. setTypeActive switches their
     * enabled flag by type, and tick counts down the delay of each one that is not available.
     */
    public static Vector activeSprites = new Vector();
    /**
     * Sprite objects that tick updates every racing frame with facing forced to 1. updateView adds
     * them to the visible list only within Car.SIGHT, and dispose releases them.
     */
    public static Vector dynamicSprites = new Vector();
    public static Car[] cars;
    public static Sprite[] cachedSprites;
    private static Vector tempSprites = new Vector();
    private static Sprite rankSprite, flagSprite;
    private static boolean flagVisible = false;
    public static Sprite finishSprite;
    /**
     * 0 while racing or counting down. The result states are 2 (story), 3 (cup), 4 (time trial)
     * and 5 (challenge). Change it only through setState, so the onState enter and leave work
     * runs.
     */
    public static int raceState = 0;
    public static int trackIndex = 0;
    public static int difficulty = 1;
    public static int classSpeed = 100;
    /**
     * Copied from the menu at load step 15. Every later decision about cars, HUD, ranking and
     * results branches on this value.
     */
    private static int gameMode = 0;
    private boolean overlayShown = false;
    private Sprite overlaySprite;
    public static int lapCount = 0, bonusCount = 0;
    private static boolean resultShown = false;
    /**
     * Cup outcome of the last finished cup: rankPlace is the overall place 0 to 2, or -1 for
     * fourth or worse. starLevel is the star animation shown on resultIcon, and is also reused by
     * time trial and challenge results.
     */
    private static short rankPlace = -1, starLevel = -1;
    /**
     * Item indices (0 to 7) the player carries into this race, with -1 for an empty slot. Rebuilt
     * in setupRace and also copied into saved records as the setup that set a time.
     */
    private static int[] equippedSlots = {-1, -1, -1, -1, -1};
    /**
     * Milliseconds taken by each of the three laps in a time trial, written as each lap ends.
     */
    private static int[] lapTimes = new int[3];
    private static int finalTime = 0;
    /**
     * Time trial records in blocks of 18 ints: difficulty * 216 + track * 18, so 3 classes * 12
     * tracks * 18 = 648. Offsets 0 to 2 hold the best time for each lap and 3 the best total.
     * Offsets 4 and 5 hold the driver and kart of the best-lap setup, and 6 to 10 its items.
     * Offsets 11 and 12 hold the driver and kart of the total-record setup, and 13 to 17 its
     * items. A 0 means no record yet.
     */
    private static int[] lapRecords = new int[648];
    private static int bestTime = 0, recordTime = 0, timeFlash = 0;
    private static boolean newBest = false, newRecord = false;
    /**
     * Tutorial state: stepIndex is the current lesson (-1 before the first). countdown counts
     * ticks until the next lesson's message appears, and stays negative while tick waits for the
     * lesson to be completed.
     */
    private static int stepIndex = -1, countdown = 100;
    public static boolean trafficEnabled = false;
    private Sprite starSprite, medalSprite;
    private static int[] pendingIcons = null;
    private static int tutorialTimer = 0;
    private static int spareCounter = 0;
    /**
     * currentMode is 0 for a score challenge and equals timedMode for a timed challenge. Both pick
     * rows from different GameData tables and different courseRecords pages.
     */
    private static int timedMode = 1;
    private static int currentMode = 1;
    private static int modeIndex = 0;
    /**
     * Challenge clock in milliseconds: timeLimit is the full allowance, timeLeft runs down each
     * frame, and shownTime is the best remaining time displayed on the result screen.
     */
    private static int timeLeft = 0, shownTime = 0, timeLimit = 0;
    private static int targetLaps = 36;
    private static boolean challengeMet = false;
    /**
     * Challenge records per page [currentMode][modeIndex]: entry 0 is the most time left (0 for
     * none), 1 and 2 are the driver and kart, and 3 to 7 are the items. There are 48
     * score-challenge rows (world * 8 + challenge) and 12 timed rows (world * 2 + race).
     */
    private static int[][][] courseRecords = {new int[48][8], new int[12][8]};
    /**
     * For each story driver, the index of the next story race to run. It returns to 0 once all of
     * that driver's races have been won.
     */
    public static int[] raceCounts = new int[8];
    private static int selectedTrack = 0, selectedRace = 0;
    private static int requiredRank = 0, finishRank = 0;
    private Sprite menuSprite;
    private Sprite[] badgeSprites;
    private static int dialogStart = 0, dialogEnd = 0;
    private static boolean trackDone = false;
    private static boolean hasDialog = false;
    /**
     * Coin awards from the last result: speedBonus from laps counted in lapCount, distanceBonus
     * from bonusCount items at 18 each, and baseBonus from the finishing rank. totalBonus is their
     * sum, added to the menu's coins.
     */
    private static int speedBonus = 0, distanceBonus = 0, baseBonus = 0, totalBonus = 0;
    private static Image[] dialogImages = new Image[2];
    private static Graphics[] dialogGraphics = new Graphics[2];
    /**
     * The story goal message shows for popupDuration ticks once the countdown ends. popupTimer
     * counts down to -1, and at 0 the message image is dropped.
     */
    private static int popupDuration = 80;
    private static int popupTimer = -1;
    /**
     * Cup line-up and points by car index: row 0 holds driver sprite ids, row 1 kart sprite ids,
     * row 2 a random 0 to 99 per opponent, and row 3 the points gathered over the cup. Column 0 is
     * the player.
     */
    private static int[][] resultTable = new int[4][6];
    /**
     * Points earned by each car in the last cup race. rewardPoints is first a copy of the running
     * totals and is then turned into an overall rank per car.
     */
    private static int[] rewardCounts = new int[6];
    private static int[] rewardPoints = new int[6];
    /**
     * Cup sums: 0 holds laps counted, 1 bonus items, and 2 to 5 the elapsed time of each of the
     * four races.
     */
    private static int[] resultTotals = new int[6];
    /**
     * -1 before a cup's first race. setupRace raises it, so it is 0 to 3 during races 1 to 4;
     * after the fourth race the next cup start resets it.
     */
    private static int cupRaceIndex = -1;
    /**
     * Position of the taunt banner. It is greater than 0 while the banner slides left 2 pixels per
     * painted frame, and showTaunt starts a new one only after it has run out.
     */
    private static int messageX = 0;
    private static int leftCarIndex = 0, rightCarIndex = 0;
    private static String leftCarName, rightCarName;
    private static int leftNameWidth, rightNameWidth;
    private Sprite hudSprite;
    private Image progressBar;
    private Image messageImage = null;
    /**
     * World coordinates are shifted right by this many bits to get minimap pixels; with 17, one
     * pixel covers 131072 world units.
     */
    private static int minimapShift = 17;
    private Image minimapImage = null;
    private int minimapDotSize = 8;
    private long minimapCenterX, minimapCenterY;
    private int minimapWidth, minimapHeight;
    /**
     * For each car index, [0] is its current rank and [1] the x offset of its icon in the top bar,
     * which moves 2 pixels per tick toward rank * 40.
     */
    private static int[][] carBarPositions;
    private static int[] carPositions;
    private static Sprite[] carIcons;
    private Sprite[] itemIcons;
    private Sprite resultIcon;
    private Sprite countdownSprite;
    private int lastFrame = -1;
    private boolean introDone = false, raceStarted = false, countdownDone = false, playerStarted = false;
    /**
     * Spark effect shown while boosted: 20 lines, each from a random inner radius 80 to 120 to an
     * outer radius 250 to 400, regenerated every trailInterval frames.
     */
    private int trailCount = 20, sparkMinRadius = 80, sparkMaxRadius = 120;
    private int sparkMinSpeed = 250, sparkMaxSpeed = 400;
    private int trailColor = 15658734;
    /**
     * Four ints per spark: inner x, inner y, outer x and outer y, relative to trailOrigin.
     */
    private int[] trailPoints;
    private int trailInterval = 4;
    public static int trailOriginX, trailOriginY;
    private static int lapIndex = 0;
    private boolean spare = false;
    /**
     * Race time in milliseconds, summed from frame times while racing. Time trials use it for lap
     * splits and the total, cup races store it per race.
     */
    static long elapsedTime = 0L;
    public static long frameCount = 0L;
    private static long lapStartTime = 0L;
    private static long tickTotal = 0L;
    private Sprite resultSprite;
    private Image bgImageC = null;
    private Image bgImageF = null;
    /**
     * Per-track sky and ground fill colours, replaced at load step 20. horizonOffset scales how
     * far the camera pitch moves the horizon.
     */
    private static int horizonOffset = 600, groundColor = 4639237, skyColor = 3275263;
    /**
     * -1 means paint sky, background layers and ground. Any other value fills the whole screen
     * with that colour instead.
     */
    public static int overlayColor = -1;
    private static int scrollPhase = 0, scrollLimit = 10;
    private ResourceLoader zoomEffect = new ResourceLoader("zoom", false);
    public static int auxValue = 0;
    public static boolean vibrateRequest = false;
    /**
     * Keyed by kart sprite id in column 0. Columns 1 and 2 are the sprite ids of the kart's two
     * extra parts, read by kartPart.
     */
    private static short[][] kartPartTable = {
        {0, 17, 29},
        {1, 18, 30},
        {2, 37, 38},
        {3, 39, 40},
        {4, 34, 35},
        {5, 28, 31},
        {6, 32, 33},
        {7, 41, 42}
    };
    private int rowCount = 12;
    private static Vec3 pointA = new Vec3();
    private static Vec3 pointB = new Vec3();
    private static Vec3 pointC = new Vec3();
    private static Vec3 pointD = new Vec3();
    /**
     * Maps a driver sprite id to that driver's small icon sprite id in the shared file, for the
     * rank bar and taunt banner.
     */
    private static short[][] driverIconTable = {
        {8, 42},
        {9, 43},
        {10, 41},
        {12, 47},
        {11, 46},
        {13, 45},
        {14, 44},
        {15, 40},
        {16, 48}
    };
    /**
     * Portrait sprites used by the dialog boxes, indexed by the speaker mode that advanceDialog
     * parses (0 to 9).
     */
    private static short[] badgeIds = {42, 43, 41, 47, 46, 45, 44, 40, 48, 50};
    /**
     * Driver code in column 0 to driver sprite id in column 1. driverSpriteFor reads it forward
     * and driverFor in reverse.
     */
    private static short[][] driverSpriteTable = {
        {0, 8},
        {1, 9},
        {2, 10},
        {3, 12},
        {4, 11},
        {5, 13},
        {6, 14},
        {7, 15},
        {8, 16}
    };
    /**
     * Kart index to kart sprite id. The two columns are equal here, yet kartSpriteFor and kartFor
     * still look the value up.
     */
    private static short[][] kartSpriteTable = {
        {0, 0},
        {1, 1},
        {2, 2},
        {3, 3},
        {4, 4},
        {5, 5},
        {6, 6},
        {7, 7}
    };
    /**
     * Driver code to the kart that driver prefers. A -1 kart makes callers roll a random kart 0 to
     * 7.
     */
    private static short[][] preferredKartTable = {
        {0, 0},
        {1, 6},
        {2, 2},
        {3, 1},
        {4, 7},
        {5, 3},
        {6, 5},
        {7, 4},
        {8, -1}
    };
    /**
     * Column 0 is an item id and column 1 its sprite id in the shared file. The same table
     * builds the item icons.
     */
    private static short[][] itemSpriteTable = {
        {0, 31},
        {1, 32},
        {2, 33},
        {3, 34},
        {4, 35},
        {5, 36},
        {6, 37},
        {7, 38}
    };
    /**
     * Reused clip rectangle (x, y, width, height) for the scrolling item-slot icons in paint.
     */
    private static short[] clipRect = new short[4];
    /**
     * Scene sprite slot 0 to 14 to sprite id in the scene file. Slots with -1 get no sprite, so
     * cachedSprites holds null there.
     */
    private static short[][] sceneIdTable = {
        {0, 25},
        {1, 20},
        {2, 22},
        {3, 19},
        {4, -1},
        {5, 26},
        {6, 24},
        {7, -1},
        {8, 82},
        {9, 21},
        {10, 23},
        {11, 36},
        {12, 27},
        {13, 76},
        {14, 83}
    };
    /**
     * Two dialog boxes, slot 0 and slot 1: the speaker mode (portrait index) and expression
     * animation of each, the two text lines each box shows, and the slot that got the last page.
     */
    private int[] dialogIds = new int[2];
    private int[] dialogSpeeds = new int[2];
    private String[][] dialogText = new String[2][2];
    private boolean useFirstSlot = true;
    /**
     * One past the second of the two script lines on screen. Lines lineIndex - 2 and lineIndex - 1
     * are shown.
     */
    private int lineIndex = 0;
    private String[] dialogScript = null;
    /**
     * Text x inside each 300-pixel dialog box: 58 for slot 0 and 8 for slot 1.
     */
    private static final int[] dialogX = {58, 8};
    /**
     * Order used by cycleIndex, which returns a value's position here, e.g. 6 gives 1.
     */
    private static short[] cycleOrder = {0, 6, 2, 3, 1, 7, 5, 4};
    
    /**
     * The static flags outlive any single scene, so each new race scene resets them and sets the
     * fixed camera scale, view distance, pitch and view width before loading.
     */
    public RaceScene() {
        running = true;
        exitCode = -1;
        gameOver = false;
        World.viewScale = 76458L;
        viewDistance = 300000L;
        pitch = Constants.defaultPitch;
        World.configureView(170);
    }
    
    /**
     * Leaves the race without an exit code: gameOver is set, and both the music and sound state
     * are stopped and reset.
     */
    public static void quitRace() {
        KartMenuScreen.menuOpen = false;
        gameOver = true;
        Sound.stop();
        Sound.reset();
    }
    
    /**
     * Load event handler. Each case relies on what earlier cases built: step 10 opens the scene
     * file, 15 sets trackIndex for 20, 30 builds the world whose objects 35 to 50 walk, 45 creates
     * the cars that 55 and 65 use, and 81 closes the files after every sprite is prepared.
     * Unlisted ids below 82 do nothing, while higher ids refresh the view.
     */
    public final void loadStep(int eventId) {
        switch (eventId) {
            case 1:
                return;
                
            case 10:
                // The scene file is opened only once and dispose clears it, so a new race reopens
                // it here.
                if (sceneData == null) {
                    sceneData = new BinFile("scene.bin", false);
                    sceneData.images.open();
                    sceneData.extras.open();
                }
                
                if (sharedData == null) {
                    // Shared HUD and text resources belong to the menu screen; this scene only
                    // borrows them.
                    sharedData = KartMenuScreen.sharedResources;
                    return;
                }
                return;
                
            case 15:
                gameMode = KartMenuScreen.raceMode;
                switch (gameMode) {
                    case 0:
                        trackIndex = 0;
                        return;
                        
                    case 1:
                        selectedTrack = KartMenuScreen.selectedDriver;
                        // Story rows are GameData.storyRaces[driver][race]. Columns 0 to 5 are the
                        // drivers of the six cars, 6 the track, 7 the rank needed (1-based), 8 and
                        // 9 the dialog before the race, 10 and 11 the dialog after a win, and 12
                        // the dialog after a loss.
                        selectedRace = raceCounts[selectedTrack];
                        trackIndex = GameData.storyRaces[selectedTrack][selectedRace][6];
                        return;
                        
                    case 2:
                        // cupRaceIndex reaches 3 after the fourth race, so the next cup race starts
                        // a fresh cup.
                        if (cupRaceIndex >= 3) {
                            resetCup();
                        }
                        
                        if (cupRaceIndex < 0) {
                            // Each cup has four consecutive tracks. cupRaceIndex is still -1 before
                            // the first race and setupRace increments it afterwards. So for cup 1
                            // the races load tracks 4, 5, 6 and 7.
                            trackIndex = (KartMenuScreen.cupIndex << 2);
                            return;
                        }
                        
                        // Later races of a cup: after race 1 cupRaceIndex is 0, so cup 2 loads
                        // track 8 + 1 = 9 for its second race.
                        trackIndex = (KartMenuScreen.cupIndex << 2) + (cupRaceIndex + 1);
                        return;
                        
                    case 3:
                        // Two tracks per world: world 3, race 1 loads track 7.
                        trackIndex = (KartMenuScreen.selectedWorld << 1) + KartMenuScreen.selectedRaceIndex;
                        return;
                        
                    case 4:
                        currentMode = KartMenuScreen.scoreChallenge ? 0 : timedMode;
                        if (currentMode == 0) {
                            // Score challenges: eight per world, so world 2, challenge 5 is row
                            // 21. Row columns are 0 kart, 1 driver, 2 track, 3 traffic level, 4
                            // seconds allowed and 5 target count.
                            modeIndex = (KartMenuScreen.selectedWorld << 3) + KartMenuScreen.selectedChallenge;
                            trackIndex = GameData.scoreChallenges[modeIndex][2];
                            return;
                        }
                        
                        if (currentMode == timedMode) {
                            // Timed challenges: two per world. Entry [0] holds kart, driver and
                            // track, and [1][0] the seconds allowed.
                            modeIndex = (KartMenuScreen.selectedWorld << 1) + KartMenuScreen.selectedRaceIndex;
                            trackIndex = GameData.timeChallenges[modeIndex][0][2];
                            return;
                        }
                        return;
                        
                    default:
                        return;
                }
                
            case 20:
                // Two tracks share one set of background images, fog, light, shade and colours, so
                // track 5 uses set 2.
                loadTrack(trackIndex);
                bgImageC = Screen.loadImage("bgC_" + (trackIndex / 2), GameCanvas.loader);
                bgImageF = Screen.loadImage("bgF_" + (trackIndex / 2), GameCanvas.loader);
                World.fogNear = GameData.fogSettings[trackIndex / 2][0];
                World.fogFar = GameData.fogSettings[trackIndex / 2][1];
                World.lightNear = GameData.lightSettings[trackIndex / 2][0];
                World.lightFar = GameData.lightSettings[trackIndex / 2][1];
                World.shadeNear = GameData.shadeSettings[trackIndex / 2][0];
                World.shadeFar = GameData.shadeSettings[trackIndex / 2][1];
                groundColor = GameData.groundColors[trackIndex / 2];
                skyColor = GameData.skyColors[trackIndex / 2];
                // Clearing overlayColor brings back the sky and ground background, and clearing
                // flagVisible drops any turn sign left from a previous race.
                overlayColor = -1;
                flagVisible = false;
                return;
                
            case 25:
                // World view and sprite scaling settings used by every later prepare call.
                // segmentsAhead and segmentsBehind set how much road around the camera is handled.
                WorldObject.viewRange = 200;
                WorldObject.scaleBase = 30;
                WorldObject.scaleShift = 7;
                WorldObject.nearRange = 10;
                World.segmentsAhead = 15;
                World.segmentsBehind = 16;
                Car.trapCount = 0;
                Car.tauntCooldown = 0;
                return;
                
            case 30:
                // Fixes the world tick at 35 before buildScene creates the objects.
                Clock.setTick(35L);
                buildScene();
                return;
                
            case 35:
                // World.objects is a circular list: the walk starts at head and stops when next()
                // comes back to it. In a do-while, continue jumps to that test, so the cursor
                // still advances past skipped objects.
                ListNode cursor = World.objects.head;
                Hashtable resourceMap = new Hashtable();
                
                // objects with the same sprite id share one sprite
                do {
                    WorldObject object = cursor.value;
                    if (object.spriteId < 0) {
                        continue;
                    }
                    
                    // Hashtable keys must be objects, so the id is boxed. Only the first object
                    // with a given id creates and prepares a sprite; later ones share it, so each
                    // image is scaled once.
                    Short resourceId = new Short(object.spriteId);
                    if (resourceMap.containsKey(resourceId)) {
                        Sprite existing = (Sprite) resourceMap.get(resourceId);
                        ((SpriteObject) object).sprite = existing;
                    } else {
                        Sprite newSprite = new Sprite(sceneData, object.spriteId);
                        ((SpriteObject) object).sprite = newSprite;
                        resourceMap.put(resourceId, newSprite);
                        sceneData.images.prepare(newSprite, WorldObject.scaleShift, WorldObject.scaleBase);
                    }
                } while (!(cursor = cursor.next()).equals(World.objects.head));
                
                resourceMap.clear();
                return;
                
            case 40:
                activeSprites.removeAllElements();
                ListNode spriteCursor = World.objects.head;
                
                do {
                    WorldObject spriteObj = spriteCursor.value;
                    // Only types 0 to 5 are collected; setTypeActive and tick never see other
                    // objects.
                    if (spriteObj.type < 0 || spriteObj.type >= 6) {
                        continue;
                    }
                    activeSprites.addElement(spriteObj);
                } while (!(spriteCursor = spriteCursor.next()).equals(World.objects.head));
                return;
                
            case 45:
                setupRace();
                return;
                
            case 50:
                // Decides which side of the road each animated type 6 sprite stands on, from the
                // segment it is tied to.
                ListNode linkCursor = World.objects.head;
                
                do {
                    WorldObject linkObj = linkCursor.value;
                    if (linkObj.type == 6 && linkObj instanceof SpriteObject) {
                        SpriteObject spriteObj = (SpriteObject) linkObj;
                        if (spriteObj.sprite == null || spriteObj.sprite.animationCount() <= 1) {
                            continue;
                        }
                        
                        short linkId = spriteObj.pathIndex;
                        if (linkId < 0) {
                            continue;
                        }
                        
                        // The segment direction and the object's offset from the segment start are
                        // projected onto the ground as (x, -z). The sign of their cross product
                        // says whether the object is on one side or the other, and picks facing 0
                        // or 1.
                        World.path.get(linkId, World.segStart);
                        World.path.get(linkId + 1, World.segEnd);
                        World.segDelta.set(World.segEnd.minus(World.segStart));
                        World.offset.set(linkObj.position.minus(World.segStart));
                        World.flatA.set(World.segDelta.x, -World.segDelta.z);
                        World.flatB.set(World.offset.x, -World.offset.z);
                        
                        if (World.flatA.cross(World.flatB) > 0L) {
                            spriteObj.facing = 0;
                        } else {
                            spriteObj.facing = 1;
                        }
                    }
                } while (!(linkCursor = linkCursor.next()).equals(World.objects.head));
                return;
                
            case 55:
                // Kart, driver and both part sprites of every car are prepared with the zoom
                // effect, so they can be drawn scaled during the race.
                for (int i = 0; i < cars.length; i++) {
                    sceneData.images.prepare(cars[i].kartSprite, WorldObject.scaleShift, WorldObject.scaleBase, zoomEffect);
                    sceneData.images.prepare(cars[i].driverSprite, WorldObject.scaleShift, WorldObject.scaleBase, zoomEffect);
                    sceneData.images.prepare(cars[i].detailSprite, WorldObject.scaleShift, WorldObject.scaleBase, zoomEffect);
                    sceneData.images.prepare(cars[i].effectSprite, WorldObject.scaleShift, WorldObject.scaleBase, zoomEffect);
                }
                return;
                
            case 60:
                buildMinimap();
                return;
                
            case 65:
                placeCars();
                return;
                
            case 70:
                // Indexed like sceneIdTable, 0 to 14. Slots whose id is -1 are left null.
                cachedSprites = new Sprite[sceneIdTable.length];
                for (int i = 0; i < cachedSprites.length; i++) {
                    short spriteId = sceneSpriteFor((short) i);
                    if (spriteId >= 0) {
                        cachedSprites[i] = new Sprite(sceneData, spriteId);
                        cachedSprites[i].setAnimation(0);
                        sceneData.images.prepare(cachedSprites[i], WorldObject.scaleShift, WorldObject.scaleBase, zoomEffect);
                    }
                }
                // Rank display, turn sign and finish sprites, taken from the scene file.
                rankSprite = new Sprite(sceneData, (short) 77);
                rankSprite.setAnimation(0);
                flagSprite = new Sprite(sceneData, (short) 79);
                flagSprite.setAnimation(0);
                finishSprite = new Sprite(sceneData, (short) 81);
                finishSprite.setAnimation(0);
                return;
                
            case 75:
                // The HUD frame depends on the mode: one for time trial, one for challenge, and
                // one for the others.
                if (gameMode == 3) {
                    hudSprite = new Sprite(sharedData, (short) 12);
                } else if (gameMode == 4) {
                    hudSprite = new Sprite(sharedData, (short) 13);
                } else {
                    hudSprite = new Sprite(sharedData, (short) 14);
                }
                
                hudSprite.setAnimation(0);
                // centre the HUD; sprite positions are kept in 1/256 pixel units
                Sprite hud = hudSprite;
                int posX = Screen.width << 7;
                int posY = Screen.height << 7;
                // The old and new HUD bounds are both invalidated, so the previous position is
                // cleared and the new one drawn. With a 640-pixel screen posX is 81920, which >> 8
                // is the centre x of 320.
                if (hud.x != posX || hud.y != posY) {
                    RepaintManager.invalidate((hud.x >> 8) + hud.left, (hud.y >> 8) + hud.top, (hud.x >> 8) + hud.right,
                            (hud.y >> 8) + hud.bottom);
                    hud.x = posX;
                    hud.y = posY;
                    RepaintManager.invalidate((hud.x >> 8) + hud.left, (hud.y >> 8) + hud.top, (hud.x >> 8) + hud.right,
                            (hud.y >> 8) + hud.bottom);
                }
                progressBar = Screen.loadImage("m_eneryline0", GameCanvas.loader);
                // Four ints per spark, so 20 sparks need 80 entries.
                trailPoints = new int[trailCount << 2];
                
                // Item icons are indexed by item id 0 to 7, matching the slot indices that
                // setupRace builds.
                itemIcons = new Sprite[8];
                for (int i = 0; i < 8; i++) {
                    itemIcons[i] = new Sprite(sharedData, itemSpriteTable[i][1]);
                    itemIcons[i].setAnimation(0);
                }
                
                // The tutorial needs the message marker and the key icons that show which keys a
                // lesson waits for.
                if (gameMode == 0) {
                    starSprite = new Sprite(sharedData, (short) 52);
                    starSprite.setAnimation(0);
                    starSprite.setAnimation(1);
                    medalSprite = new Sprite(sharedData, (short) 53);
                    medalSprite.setAnimation(0);
                    return;
                }
                return;
                
            case 80:
                countdownSprite = new Sprite(sharedData, (short) 27);
                countdownSprite.setAnimation(0);
                lastFrame = -1;
                // An intro dialog exists only in story mode, and only if setupRace (step 45)
                // started one, which leaves dialogScript set. Until it ends, the canvas shows the
                // overlay and uses the other control layout.
                introDone = (gameMode != 1) || (dialogScript == null);
                
                if (!introDone) {
                    GameCanvas.overlayShown = true;
                    GameCanvas.altControls = true;
                }
                
                countdownDone = false;
                raceStarted = false;
                playerStarted = false;
                // Places the rank bar icons straight at their slots, without the sliding tick
                // does.
                initPositions();
                return;
                
            case 81:
                // All sprites are prepared by now, so the file streams are closed. Music follows
                // trackIndex / 4, so track 9 plays bgm3.mid; the -1 argument is passed for
                // looping.
                sceneData.images.close();
                sceneData.extras.close();
                sharedData.images.close();
                sharedData.extras.close();
                Sound.play("bgm" + (1 + (trackIndex / 4)) + ".mid", -1);
                return;
                
            default:
                if (eventId > 81) {
                    updateView();
                }
        }
    }
    
    /**
     * Builds a translucent road map for the corner of the HUD. It finds the bounding box of all
     * road edge points, draws each segment as a white quad with black edge lines, marks the start
     * with a square, then converts the image to ARGB with the background made transparent.
     */
    private void buildMinimap() {
        minimapShift = GameData.minimapShifts[trackIndex];
        // The box starts at 0, so it includes the world origin even when the whole track lies on
        // one side of it.
        long minX = 0, maxX = 0, minY = 0, maxY = 0;
        
        for (int i = 0; i < World.path.count(); i++) {
            // Each path index gives two road edge points; both are included in the bounds.
            World.path.get(i, pointB, pointA);
            
            if (pointA.x < minX) {
                minX = pointA.x;
            }
            if (pointA.x > maxX) {
                maxX = pointA.x;
            }
            if (pointA.z < minY) {
                minY = pointA.z;
            }
            if (pointA.z > maxY) {
                maxY = pointA.z;
            }
            if (pointB.x < minX) {
                minX = pointB.x;
            }
            if (pointB.x > maxX) {
                maxX = pointB.x;
            }
            if (pointB.z < minY) {
                minY = pointB.z;
            }
            if (pointB.z > maxY) {
                maxY = pointB.z;
            }
        }
        
        minimapCenterX = (minX + maxX) / 2L;
        minimapCenterY = (minY + maxY) / 2L;
        // Two extra pixels keep edge pixels inside the image. A span of 2621440 units with shift
        // 17 gives 20, so the width is 22.
        minimapWidth = (int) (maxX - minX >> minimapShift) + 2;
        minimapHeight = (int) (maxY - minY >> minimapShift) + 2;
        
        minimapImage = Image.createImage(minimapWidth, minimapHeight);
        Graphics graphics = minimapImage.getGraphics();
        graphics.setClip(0, 0, minimapWidth, minimapHeight);
        // magenta marks the transparent background, white the road
        graphics.setColor(16711935);
        graphics.fillRect(0, 0, minimapWidth, minimapHeight);
        
        // Each segment is the quad A, B, D, C between edge pair i and edge pair i + 1. It is
        // filled as two triangles sharing the A to D diagonal, and only the two side edges get
        // black lines.
        World.path.get(0, pointA, pointB);
        for (int i = 0; i < World.path.count(); i++) {
            World.path.get(i + 1, pointC, pointD);
            graphics.setColor(16777215);
            graphics.fillTriangle(
                (int) ((pointA.x - minimapCenterX >> minimapShift) + minimapWidth / 2),
                (int) ((pointA.z - minimapCenterY >> minimapShift) + minimapHeight / 2),
                (int) ((pointB.x - minimapCenterX >> minimapShift) + minimapWidth / 2),
                (int) ((pointB.z - minimapCenterY >> minimapShift) + minimapHeight / 2),
                (int) ((pointD.x - minimapCenterX >> minimapShift) + minimapWidth / 2),
                (int) ((pointD.z - minimapCenterY >> minimapShift) + minimapHeight / 2)
            );
            
            graphics.fillTriangle(
                (int) ((pointA.x - minimapCenterX >> minimapShift) + minimapWidth / 2),
                (int) ((pointA.z - minimapCenterY >> minimapShift) + minimapHeight / 2),
                (int) ((pointD.x - minimapCenterX >> minimapShift) + minimapWidth / 2),
                (int) ((pointD.z - minimapCenterY >> minimapShift) + minimapHeight / 2),
                (int) ((pointC.x - minimapCenterX >> minimapShift) + minimapWidth / 2),
                (int) ((pointC.z - minimapCenterY >> minimapShift) + minimapHeight / 2)
            );
            
            graphics.setColor(0);
            graphics.drawLine(
                (int) ((pointA.x - minimapCenterX >> minimapShift) + minimapWidth / 2),
                (int) ((pointA.z - minimapCenterY >> minimapShift) + minimapHeight / 2),
                (int) ((pointC.x - minimapCenterX >> minimapShift) + minimapWidth / 2),
                (int) ((pointC.z - minimapCenterY >> minimapShift) + minimapHeight / 2)
            );
            
            graphics.drawLine(
                (int) ((pointB.x - minimapCenterX >> minimapShift) + minimapWidth / 2),
                (int) ((pointB.z - minimapCenterY >> minimapShift) + minimapHeight / 2),
                (int) ((pointD.x - minimapCenterX >> minimapShift) + minimapWidth / 2),
                (int) ((pointD.z - minimapCenterY >> minimapShift) + minimapHeight / 2)
            );
            
            // The far edge pair becomes the near pair of the next segment, so each index is
            // fetched once in the loop.
            pointA.set(pointC);
            pointB.set(pointD);
        }
        
        World.path.get(0, pointA);
        int mapX = (int) ((pointA.x - minimapCenterX >> minimapShift) + minimapWidth / 2);
        int mapY = (int) ((pointA.z - minimapCenterY >> minimapShift) + minimapHeight / 2);
        graphics.setColor(0);
        // Start marker: an 8 by 8 black square with a 6 by 6 white square inside, centred on path
        // point 0.
        graphics.fillRect(mapX - minimapDotSize / 2, mapY - minimapDotSize / 2, minimapDotSize, minimapDotSize);
        graphics.setColor(16777215);
        graphics.fillRect(mapX - (minimapDotSize - 2) / 2, mapY - (minimapDotSize - 2) / 2, minimapDotSize - 2, minimapDotSize - 2);
        
        int[] rgbData = new int[minimapWidth * minimapHeight];
        minimapImage.getRGB(rgbData, 0, minimapWidth, 0, 0, minimapWidth, minimapHeight);
        // Only the pixel array is kept. The drawn image is replaced by an ARGB copy built from it.
        minimapImage = null;
        
        for (int i = 0, len = rgbData.length; i < len; i++) {
            int pixel = rgbData[i];
            // getRGB returns alpha in the top byte, so it is masked off before comparing. Magenta
            // background becomes fully transparent, and white road keeps white with a partial
            // alpha, since createRGBImage is told to use alpha. Black lines stay as read.
            if ((pixel &= 0xFFFFFF) == 16711935) {
                rgbData[i] = 0;
            } else if (pixel == 16777215) {
                rgbData[i] = 1694498815;
            }
        }
        
        minimapImage = Image.createRGBImage(rgbData, minimapWidth, minimapHeight, true);
    }
    
    /**
     * Prepares every per-race value. It resets counters, fixes the speed class, converts the
     * menu's equipped items, builds the cars the mode needs, and sets the player car as car 0. It
     * runs at load step 45, after the world exists, because cars start at World.segStart and story
     * dialog needs sharedData.
     */
    private void setupRace() {
        int kartId = -1;
        int driverId = -1;
        // The player's own kart index (story, cup, time trial); the fixed karts leave -1.
        int playerKart = -1;
        
        raceState = 0;
        lapCount = 0;
        targetLaps = 0;
        bonusCount = 0;
        lapIndex = 0;
        timeFlash = 0;
        elapsedTime = 0L;
        frameCount = 0L;
        lapStartTime = 0L;
        // Only cup and time trial keep the menu's class; the branches below overwrite it for the
        // other modes.
        difficulty = KartMenuScreen.speedClass;
        messageX = 0;
        vibrateRequest = false;
        overlayShown = false;
        
        // Cup and time trial modes take the class chosen in the menu. The other modes fix the
        // class: tutorial 0 (60), story 1 (90), challenge 2 (120).
        if (gameMode == 3 || gameMode == 2) {
            if (difficulty == 0) {
                classSpeed = 60;
            } else if (difficulty == 1) {
                classSpeed = 90;
            } else {
                classSpeed = 120;
            }
        } else if (gameMode == 0) {
            difficulty = 0;
            classSpeed = 60;
        } else if (gameMode == 1) {
            difficulty = 1;
            classSpeed = 90;
        } else {
            difficulty = 2;
            classSpeed = 120;
        }
        
        // Menu item ids are turned into slot indices through itemSpriteTable. An id not found there,
        // or a negative one, leaves the slot at -1. The menu's list is cleared afterwards, so
        // equipped items last for one race only.
        for (int i = 0; i < KartMenuScreen.equippedItems.length; i++) {
            if (KartMenuScreen.equippedItems[i] >= 0) {
                equippedSlots[i] = -1;
                for (int j = 0; j < itemSpriteTable.length; j++) {
                    if (itemSpriteTable[j][1] == (short) KartMenuScreen.equippedItems[i]) {
                        equippedSlots[i] = itemSpriteTable[j][0];
                        break;
                    }
                }
            } else {
                equippedSlots[i] = -1;
            }
            // The slot list is rebuilt from the menu entries before they are cleared.
            KartMenuScreen.equippedItems[i] = -1;
        }
        
        switch (gameMode) {
            case 0:
                // Tutorial uses kart 0 and driver sprite 8. setTypeActive(-1, false) disables
                // every collected object, and each lesson turns its own type back on.
                kartId = 0;
                driverId = 8;
                stepIndex = -1;
                trafficEnabled = true;
                countdown = 100;
                tutorialTimer = 0;
                setTypeActive(-1, false);
                break;
                
            case 1:
                // Six story cars, car 0 being the player. Each car's driver comes from columns 0
                // to 5 of the story row.
                cars = new Car[6];
                
                for (int i = 0; i < cars.length; i++) {
                    int routeIndex = GameData.storyRaces[selectedTrack][selectedRace][i];
                    short driverSpriteId = driverSpriteFor(routeIndex);
                    short kartSlot = kartOfDriver(routeIndex);
                    
                    // A driver with no preferred kart (-1 in preferredKartTable) gets a random kart
                    // 0..7.
                    if (kartSlot < 0) {
                        kartSlot = (short) Screen.random(8);
                    }
                    
                    short kartSpriteId = kartSpriteFor(kartSlot);
                    if (i == 0) {
                        playerKart = kartSlot;
                    }
                    cars[i] = new Car(new Vec3(World.segStart.x, World.segStart.y, World.segStart.z), i);
                    cars[i].setSprites(
                        new Sprite(sceneData, kartSpriteId),
                        new Sprite(sceneData, driverSpriteId),
                        new Sprite(sceneData, kartPart(kartSpriteId, 1)),
                        new Sprite(sceneData, kartPart(kartSpriteId, 2))
                    );
                    // Every car starts at level 2. The player's level is overwritten after the
                    // switch.
                    cars[i].setLevel(2);
                    if (i != 0) {
                        // Opponents get AI skill 30, 40, 50, 60 and 70 for cars 1 to 5.
                        cars[i].setAiSkill((i * 10) + 20);
                    }
                }
                
                setTypeActive(5, false);
                createCarIcons(6);
                // Stored 0-based to compare with Car.rank: a column value of 3 gives 2, so
                // finishing 1st to 3rd (rank 0 to 2) passes.
                requiredRank = GameData.storyRaces[selectedTrack][selectedRace][7] - 1;
                messageImage = createMessage("\u901a\u8fc7\u672c\u5173\u9700\u83b7\u5f97\u540d\u6b21\u3010" + (requiredRank + 1) + "\u3011", Screen.width - 20, 200);
                // The goal message stays hidden until the countdown ends and tick sets popupTimer
                // to popupDuration.
                popupTimer = -1;
                menuSprite = new Sprite(sharedData, (short) 68);
                menuSprite.setAnimation(0);
                
                badgeSprites = new Sprite[badgeIds.length];
                for (int i = 0; i < badgeSprites.length; i++) {
                    badgeSprites[i] = new Sprite(sharedData, badgeIds[i]);
                }
                
                // The pre-race dialog runs entries from column 8 to column 9. Its first page is
                // built now, which is what step 80 checks to hold the countdown.
                startDialog(GameData.storyRaces[selectedTrack][selectedRace][8], GameData.storyRaces[selectedTrack][selectedRace][9]);
                break;
                
            case 2:
                driverId = driverSpriteFor(KartMenuScreen.selectedDriver);
                kartId = kartSpriteFor(KartMenuScreen.selectedKart);
                playerKart = KartMenuScreen.selectedKart;
                cars = new Car[6];
                
                // Column 0 of the line-up is the player's own driver and kart.
                resultTable[0][0] = driverId;
                resultTable[1][0] = kartId;
                
                // Opponents are drawn only at the first race of a cup, and the same line-up is
                // reused for the other three races.
                if (cupRaceIndex == -1) {
                    // Pools of driver codes 0 to 8 and kart indices 0 to 7, with the player's own
                    // choice removed so no opponent copies it.
                    Vector trackOptions = new Vector();
                    for (int i = 0; i < 9; i++) {
                        trackOptions.addElement(new Integer(i));
                    }
                    
                    for (int i = 0; i < trackOptions.size(); i++) {
                        Integer option = (Integer) trackOptions.elementAt(i);
                        if (option.intValue() == KartMenuScreen.selectedDriver) {
                            trackOptions.removeElement(option);
                            break;
                        }
                    }
                    
                    Vector carOptions = new Vector();
                    for (int i = 0; i < 8; i++) {
                        carOptions.addElement(new Integer(i));
                    }
                    
                    for (int i = 0; i < carOptions.size(); i++) {
                        Integer option = (Integer) carOptions.elementAt(i);
                        if (option.intValue() == KartMenuScreen.selectedKart) {
                            carOptions.removeElement(option);
                            break;
                        }
                    }
                    
                    // Five picks into each pool, one for each opponent column 1 to 5.
                    int[] randomTracks = Screen.randomPicks(0, trackOptions.size() - 1, 5);
                    int[] randomCars = Screen.randomPicks(0, carOptions.size() - 1, 5);
                    
                    for (int i = 1; i < resultTable[0].length; i++) {
                        int trackIdx = ((Integer) trackOptions.elementAt(randomTracks[i - 1])).intValue();
                        int carIdx = randomCars[i - 1];
                        
                        // With isSecondMode each opponent takes its driver's preferred kart, or a
                        // random one if that driver has none. Otherwise the kart comes from the
                        // pool pick.
                        if (!KartMenuScreen.isSecondMode) {
                            carIdx = ((Integer) carOptions.elementAt(carIdx)).intValue();
                        } else {
                            carIdx = kartOfDriver(trackIdx);
                            if (carIdx < 0) {
                                carIdx = Screen.random(8);
                            }
                        }
                        
                        resultTable[0][i] = driverSpriteFor(trackIdx);
                        resultTable[1][i] = kartSpriteFor(carIdx);
                        resultTable[2][i] = Screen.random(100);
                    }
                }
                
                // Increment after the line-up is built, so the first race of a cup runs with
                // cupRaceIndex 0.
                cupRaceIndex++;
                
                // Every cup car, player included, is built from its resultTable column.
                for (int i = 0; i < cars.length; i++) {
                    cars[i] = new Car(new Vec3(World.segStart.x, World.segStart.y, World.segStart.z), i);
                    cars[i].setSprites(
                        new Sprite(sceneData, (short) resultTable[1][i]),
                        new Sprite(sceneData, (short) resultTable[0][i]),
                        new Sprite(sceneData, kartPart(resultTable[1][i], 1)),
                        new Sprite(sceneData, kartPart(resultTable[1][i], 2))
                    );
                    cars[i].setLevel(2);
                    if (i != 0) {
                        cars[i].setAiSkill((i * 10) + 20);
                    }
                }
                
                setTypeActive(5, false);
                createCarIcons(6);
                break;
                
            case 3:
                // Time trial runs alone with object types 1 and 5 switched off.
                driverId = driverSpriteFor(KartMenuScreen.selectedDriver);
                kartId = kartSpriteFor(KartMenuScreen.selectedKart);
                playerKart = KartMenuScreen.selectedKart;
                setTypeActive(1, false);
                setTypeActive(5, false);
                break;
                
            case 4:
                // Score challenge: kart, driver, traffic level, time and target come from the
                // challenge row. Seconds become milliseconds, so 90 gives 90000.
                if (currentMode == 0) {
                    kartId = GameData.scoreChallenges[modeIndex][0];
                    driverId = GameData.scoreChallenges[modeIndex][1];
                    int difficultyLevel = GameData.scoreChallenges[modeIndex][3];
                    timeLimit = timeLeft = GameData.scoreChallenges[modeIndex][4] * 1000;
                    targetLaps = GameData.scoreChallenges[modeIndex][5];
                    setTrafficLevel(difficultyLevel);
                    setTypeActive(0, false);
                } else if (currentMode == timedMode) {
                    kartId = GameData.timeChallenges[modeIndex][0][0];
                    driverId = GameData.timeChallenges[modeIndex][0][1];
                    timeLimit = timeLeft = GameData.timeChallenges[modeIndex][1][0] * 1000;
                    setTrafficLevel(0);
                    setTypeActive(5, false);
                }
                
                // Both challenge kinds switch off type 1 objects.
                setTypeActive(1, false);
                break;
        }
        
        // cars is static and dispose sets it to null, so tutorial, time trial and challenge, which
        // build no grid above, reach this point with null and get a single player car.
        if (cars == null) {
            cars = new Car[1];
            cars[0] = new Car(new Vec3(World.segStart.x, World.segStart.y, World.segStart.z), 0);
            cars[0].setSprites(
                new Sprite(sceneData, (short) kartId),
                new Sprite(sceneData, (short) driverId),
                new Sprite(sceneData, kartPart(kartId, 1)),
                new Sprite(sceneData, kartPart(kartId, 2))
            );
            cars[0].setLevel(2);
        }
        
        World.setPlayer(cars[0]);
        ((Car) World.player).setLevel(KartMenuScreen.bagCapacity - 1);
        // Kart attributes apply only when the player picked the kart (story, cup, time trial);
        // tutorial and challenge karts keep their defaults.
        if (playerKart >= 0) {
            ((Car) World.player).setAttributes(KartMenuScreen.carAttributes(playerKart));
        }
        
        // The player receives each equipped item; empty slots (-1) are skipped.
        for (int i = 0; i < equippedSlots.length; i++) {
            if (equippedSlots[i] >= 0) {
                ((Car) World.player).addItem((short) equippedSlots[i], false);
            }
        }
    }
    
    /**
     * Gives each of the six cars an icon from its driver sprite and starts the rank bar in car
     * order, 40 pixels apart.
     */
    private void createCarIcons(int carCount) {
        carBarPositions = new int[6][2];
        carPositions = new int[6];
        
        for (int i = 0; i < 6; i++) {
            carBarPositions[i][0] = i;
            carBarPositions[i][1] = i * 40;
        }
        
        carIcons = new Sprite[6];
        for (int i = 0; i < 6; i++) {
            carIcons[i] = new Sprite(sharedData, iconFor(cars[i]));
            carIcons[i].setAnimation(0);
        }
    }
    
    /**
     * Puts the cars on the start line. A single car is moved a fixed step along the start
     * direction. Six cars are placed in three rows of two from World.startSegment, ordered by cup
     * points after the first cup race.
     */
    private void placeCars() {
        long totalVelocity = startDirection.length();
        
        if (cars.length == 1) {
            // Moves the car 4096 units along the unit start direction. For a direction of (3, 0,
            // 4) with length 5, it adds (2457, 0, 3276).
            cars[0].position.add((startDirection.x << 12) / totalVelocity, (startDirection.y << 12) / totalVelocity, (startDirection.z << 12) / totalVelocity);
            cars[0].setDirection(startDirection);
            cars[0].segment = World.startSegment;
            return;
        }
        
        setTrafficLevel(-1);
        // Each row pairs a car index with its cup points. Sorting on the points column puts the
        // leaders in the front rows from the second cup race on; otherwise cars stay in index
        // order.
        int[][] rankings = new int[6][2];
        for (int i = 0; i < 6; i++) {
            rankings[i][0] = i;
            rankings[i][1] = resultTable[3][i];
        }
        
        if (gameMode == 2 && cupRaceIndex > 0) {
            Screen.sortRows(rankings, 1);
        }
        
        // two cars per grid row, side by side
        for (int i = 0; i < 3; i++) {
            int pairIndex = World.startSegment + i;
            // segEnd is the centre point of this grid row. The two edge points give the cross-road
            // vector side, and the next point gives the forward vector offset.
            World.path.get(pairIndex, World.segEnd);
            World.path.get(pairIndex, World.segStart, World.segDelta);
            World.path.get(pairIndex + 1, World.nextPoint);
            World.side.set(World.segStart.minus(World.segDelta));
            World.offset.set(World.nextPoint.minus(World.segEnd));
            
            int carIndex1 = rankings[i << 1][0];
            int carIndex2 = rankings[(i << 1) + 1][0];
            cars[carIndex1].position.set(World.segEnd);
            cars[carIndex2].position.set(World.segEnd);
            
            long normalMag = World.offset.length();
            long halfMag = normalMag / 2L;
            // Both cars of a row move half a segment forward.
            cars[carIndex1].position.add((World.offset.x * halfMag) / normalMag, (World.offset.y * halfMag) / normalMag, (World.offset.z * halfMag) / normalMag);
            cars[carIndex2].position.add((World.offset.x * halfMag) / normalMag, (World.offset.y * halfMag) / normalMag, (World.offset.z * halfMag) / normalMag);
            
            long perpMag = World.side.length();
            long sixthMag = perpMag / 6L;
            // One car moves a sixth of the road width to one side and its partner the same to the
            // other side; on a 600-unit road that is 100 units each.
            cars[carIndex1].position.add((World.side.x * sixthMag) / perpMag, (World.side.y * sixthMag) / perpMag, (World.side.z * sixthMag) / perpMag);
            cars[carIndex2].position.add((-World.side.x * sixthMag) / perpMag, (-World.side.y * sixthMag) / perpMag, (-World.side.z * sixthMag) / perpMag);
            
            cars[carIndex1].segment = pairIndex;
            cars[carIndex2].segment = pairIndex;
            // Heading is the forward vector on the ground plane, written as (x, -z) like the other
            // 2D vectors.
            cars[carIndex1].heading.set(World.offset.x, -World.offset.z);
            cars[carIndex2].heading.set(World.offset.x, -World.offset.z);
        }
    }
    
    /**
     * Finds a part sprite id for a kart sprite id. Index 1 or 2 picks the column, so kartPart(2,
     * 1) gives 37. A negative id, a bad index or an unknown kart gives -1.
     */
    private static short kartPart(int carId, int imageIndex) {
        if (carId < 0 || imageIndex <= 0 || imageIndex >= kartPartTable[0].length) {
            return -1;
        }
        
        for (int i = 0; i < kartPartTable.length; i++) {
            if (kartPartTable[i][0] == carId) {
                return kartPartTable[i][imageIndex];
            }
        }
        
        return -1;
    }
    
    /**
     * Sets enabled on the collected objects of one type; a negative type matches all of them.
     */
    private static void setTypeActive(int targetType, boolean visible) {
        for (int i = 0; i < activeSprites.size(); i++) {
            WorldObject object = (WorldObject) activeSprites.elementAt(i);
            if (object.type != targetType && targetType >= 0) {
                continue;
            }
            object.enabled = visible;
        }
    }
    
    /**
     * Per-frame race update, run only while the race screen (id 4) is shown and running is set. It
     * handles the intro dialog, countdown and start keys, the pause menu, mode goals, car updates,
     * ranking and sparks, or the key handling of a result state. It finishes with updateView.
     */
    public final void tick(int eventId) {
        if (GameCanvas.screenId != 4 || !running) {
            return;
        }
        
        tickTotal++;
        
        switch (raceState) {
            case 0:
                // While the countdown animation plays, each tick sleeps 10 ms.
                if (introDone && !countdownDone) {
                    try {
                        Thread.sleep(10L);
                    } catch (Exception ex) {
                    }
                }
                
                // Story intro: action 4 shows the next dialog page, and action 5 runs through all
                // pages at once. Either way the overlay and alternate controls are switched off
                // when the dialog ends.
                if (gameMode == 1 && !introDone) {
                    if (GameCanvas.action == 4) {
                        GameCanvas.clearInput();
                        if (advanceDialog()) {
                            introDone = true;
                            GameCanvas.overlayShown = false;
                            GameCanvas.altControls = false;
                        }
                    }
                    
                    if (GameCanvas.action == 5) {
                        GameCanvas.clearInput();
                        // advanceDialog returns true only after the last entry's lines are used
                        // up, so this runs every remaining page.
                        while (!advanceDialog()) {
                        }
                        introDone = true;
                        GameCanvas.overlayShown = false;
                        GameCanvas.altControls = false;
                    }
                }
                
                if (introDone && !countdownDone && countdownSprite != null) {
                    // When the countdown animation reports its end, the sprite is freed and the
                    // story goal message starts its popup.
                    if (countdownSprite.advance(true)) {
                        countdownSprite.release();
                        countdownSprite = null;
                        countdownDone = true;
                        popupTimer = popupDuration;
                    } else if (!playerStarted && countdownSprite != null && countdownSprite.frameIndex >= 11) {
                        raceStarted = true;
                        if (countdownSprite.frameIndex == 11) {
                            for (int i = 0; i < cars.length; i++) {
                                if (cars[i] != null && !cars[i].equals(World.player)) {
                                    cars[i].start();
                                }
                            }
                        }
                        
                        // The player starts on the first go key (0 or 12) after the start frame.
                        // playerStarted is set at the same time, so start() runs only once.
                        if (eventId == 0 || eventId == 12) {
                            playerStarted = true;
                            ((Car) World.player).start();
                            GameCanvas.clearInput();
                        }
                    }
                }
                
                // A go key after the countdown has gone still starts the player.
                if (raceStarted && !playerStarted && countdownDone && (eventId == 0 || eventId == 12)) {
                    playerStarted = true;
                    ((Car) World.player).start();
                    GameCanvas.clearInput();
                }
                
                if (raceStarted) {
                    // While the pause menu is open, keys go to the menu and the race is frozen.
                    if (KartMenuScreen.menuOpen) {
                        GameCanvas.stage.handleKeyAction(eventId);
                        break;
                    }
                    
                    // Key 5 pauses. Tutorial and cup open menu state 15, the other modes state 14;
                    // the music is paused.
                    if (eventId == 5) {
                        GameCanvas.clearInput();
                        if (gameMode == 0 || gameMode == 2) {
                            GameCanvas.stage.setState((byte) 15);
                        } else {
                            GameCanvas.stage.setState((byte) 14);
                        }
                        
                        KartMenuScreen.menuOpen = true;
                        Sound.pause();
                        break;
                    }
                    
                    // Key 11 selects forward gear and key 13 the other gear.
                    if (eventId == 11 || eventId == 13) {
                        ((Car) World.player).setForwardGear(eventId == 11);
                        GameCanvas.clearInput();
                    }
                    
                    // Frames over one second, such as after a pause or stall, add nothing to the
                    // race time.
                    if (GameCanvas.frameTime < 1000L) {
                        elapsedTime += GameCanvas.frameTime;
                    }
                    
                    frameCount++;
                    boolean lapChanged = false;
                    
                    // lapChanged is true for exactly one tick per lap crossing, which the lap
                    // timer and timed challenge depend on.
                    if (World.player.lap != lapIndex) {
                        lapIndex = World.player.lap;
                        lapChanged = true;
                    }
                    
                    switch (gameMode) {
                        case 0:
                            // A lesson's message appears when countdown reaches 0. One tick later
                            // it drops to -1, and from then on the lesson's goal is checked.
                            if (countdown >= 0) {
                                countdown--;
                                if (countdown == 0) {
                                    stepIndex++;
                                    pendingIcons = null;
                                    messageImage = null;
                                    GameCanvas.clearInput();
                                    
                                    if (stepIndex >= 0 && stepIndex < GameData.tutorialTexts.length) {
                                        messageImage = createMessage(GameData.tutorialTexts[stepIndex], 300, 200);
                                    }
                                    
                                    // pendingIcons lists the key icons a lesson waits for. Other
                                    // lessons instead enable an object type: step 2 brings in type
                                    // 0 objects and ends traffic, step 4 type 2, step 5 types 3
                                    // and 4 with a 100-tick wait, step 6 type 1.
                                    switch (stepIndex) {
                                        case 0:
                                            pendingIcons = new int[]{3, 1};
                                            break;
                                        case 1:
                                            pendingIcons = new int[]{2};
                                            break;
                                        case 2:
                                            setTypeActive(0, true);
                                            trafficEnabled = false;
                                            break;
                                        case 3:
                                            pendingIcons = new int[]{0};
                                            break;
                                        case 4:
                                            setTypeActive(2, true);
                                            break;
                                        case 5:
                                            tutorialTimer = 100;
                                            setTypeActive(3, true);
                                            setTypeActive(4, true);
                                            break;
                                        case 6:
                                            setTypeActive(1, true);
                                            break;
                                        case 7:
                                        case 9:
                                            pendingIcons = new int[]{4};
                                            break;
                                    }
                                }
                            }
                            
                            if (countdown < 0) {
                                boolean completed = false;
                                
                                switch (stepIndex) {
                                    case 0:
                                    case 1:
                                    case 3:
                                    case 7:
                                    case 9:
                                        // Action codes 12, 16, 18, 14 and 15 become icon ids 0 to
                                        // 4, so they can be matched against pendingIcons.
                                        int keyId = GameCanvas.action;
                                        if (keyId == 12) {
                                            keyId = 0;
                                        } else if (keyId == 18) {
                                            keyId = 2;
                                        } else if (keyId == 14) {
                                            keyId = 3;
                                        } else if (keyId == 16) {
                                            keyId = 1;
                                        } else if (keyId == 15) {
                                            keyId = 4;
                                        }
                                        
                                        for (int i = 0; i < pendingIcons.length; i++) {
                                            if (keyId == pendingIcons[i]) {
                                                // Adding 5 marks an icon as pressed while keeping
                                                // its id recoverable. For {3, 1}, key 14 gives {8,
                                                // 1}, then key 16 gives {8, 6}, and the lesson
                                                // completes because no entry is below 5. paint shows
                                                // the raised values as the pressed animations.
                                                pendingIcons[i] += 5;
                                            }
                                        }
                                        
                                        completed = true;
                                        for (int i = 0; i < pendingIcons.length; i++) {
                                            if (pendingIcons[i] < 5) {
                                                completed = false;
                                            }
                                        }
                                        break;
                                        
                                    case 2:
                                        // Other lessons end on full energy (2), an active boost
                                        // (4), the 100-tick wait (5), holding an item (6) or
                                        // getting back to segment 0 (8).
                                        if (((Car) World.player).energy == Car.FULL_ENERGY) {
                                            completed = true;
                                        }
                                        break;
                                        
                                    case 4:
                                        if (((Car) World.player).boostTime > 0) {
                                            completed = true;
                                        }
                                        break;
                                        
                                    case 5:
                                        if (tutorialTimer > 0) {
                                            tutorialTimer--;
                                        } else {
                                            completed = true;
                                        }
                                        break;
                                        
                                    case 6:
                                        if (((Car) World.player).itemCount() > 0) {
                                            completed = true;
                                        }
                                        break;
                                        
                                    case 8:
                                        if (World.player.segment == 0) {
                                            completed = true;
                                        }
                                        break;
                                }
                                
                                if (completed) {
                                    GameCanvas.clearInput();
                                    // A completed lesson restarts the 100-tick gap before the next
                                    // message; finishing step 9 ends the tutorial with exit code
                                    // 1.
                                    countdown = 100;
                                    if (stepIndex == 9) {
                                        exitRace((byte) 1);
                                    }
                                }
                            }
                            break;
                            
                        case 1:
                            // Story: the goal popup counts down and its image is dropped at 0.
                            // Crossing into lap index 3 means three laps are done, so results
                            // open.
                            if (popupTimer >= 0) {
                                if (popupTimer == 0) {
                                    messageImage = null;
                                }
                                popupTimer--;
                            }
                            
                            if (lapIndex >= 3) {
                                setState(2);
                            }
                            break;
                            
                        case 2:
                            if (lapIndex >= 3) {
                                setState(3);
                            }
                            break;
                            
                        case 3:
                            if (lapChanged) {
                                // Lap k is timed when lapIndex becomes k and stored in lapTimes[k
                                // - 1]. timeFlash then makes paint show that lap time for 100
                                // frames.
                                if (lapIndex - 1 >= 0 && lapIndex - 1 < lapTimes.length) {
                                    lapTimes[lapIndex - 1] = (int) (elapsedTime - lapStartTime);
                                }
                                lapStartTime = elapsedTime;
                                timeFlash = 100;
                            }
                            
                            if (lapIndex >= 3) {
                                setState(4);
                            }
                            break;
                            
                        case 4:
                            // The challenge clock loses this frame's milliseconds and is clamped
                            // at 0.
                            if (timeLeft > 0) {
                                timeLeft = (int) (timeLeft - GameCanvas.frameTime);
                            }
                            
                            if (timeLeft <= 0) {
                                timeLeft = 0;
                            }
                            
                            if (currentMode == 0) {
                                // The lap goal is checked before the clock, so reaching the target
                                // on the tick the time runs out still counts.
                                if (lapCount >= targetLaps) {
                                    challengeMet = true;
                                    setState(5);
                                } else if (timeLeft <= 0) {
                                    challengeMet = false;
                                    setState(5);
                                }
                            } else if (currentMode == timedMode) {
                                // A timed challenge is won by any lap crossing while time remains.
                                if (lapChanged && timeLeft >= 0) {
                                    challengeMet = true;
                                    setState(5);
                                } else if (timeLeft <= 0) {
                                    challengeMet = false;
                                    setState(5);
                                }
                            }
                            break;
                    }
                    
                    for (int i = 0; i < cars.length; i++) {
                        // Every car, the player included, is updated with car 0 passed in.
                        cars[i].update(cars[0], eventId);
                    }
                    
                    for (int i = 0; i < activeSprites.size(); i++) {
                        WorldObject object = (WorldObject) activeSprites.elementAt(i);
                        // Objects used up (not available) wait delay ticks before they come back.
                        if (object.type >= 0 && !object.available) {
                            object.delay--;
                            if (object.delay <= 0) {
                                object.available = true;
                            }
                        }
                    }
                    
                    for (int i = 0; i < dynamicSprites.size(); i++) {
                        SpriteObject object = (SpriteObject) dynamicSprites.elementAt(i);
                        object.facing = 1;
                        object.update();
                    }
                    
                    // A pending request vibrates for one second, unless the device is already
                    // vibrating.
                    if (vibrateRequest) {
                        vibrateRequest = false;
                        if (!Screen.isVibrating()) {
                            Screen.vibrate(1000);
                        }
                    }
                }
                
                // Story and cup ranking: progress is lap * segment count + segment. With 200
                // segments, lap 1 at segment 50 gives 250. rankOrder replaces each value with that
                // car's rank, which becomes the car's rank and the target slot of its icon.
                if (gameMode == 2 || gameMode == 1) {
                    for (int i = 0; i < carPositions.length; i++) {
                        carPositions[i] = cars[i].lap * World.path.count() + cars[i].segment;
                    }
                    
                    Screen.rankOrder(carPositions);
                    
                    for (int i = 0; i < carBarPositions.length; i++) {
                        carBarPositions[i][0] = carPositions[i];
                        int targetX = carBarPositions[i][0] * 40;
                        if (carBarPositions[i][1] > targetX) {
                            carBarPositions[i][1] -= 2;
                        } else if (carBarPositions[i][1] < targetX) {
                            carBarPositions[i][1] += 2;
                        }
                        cars[i].rank = carPositions[i];
                    }
                }
                
                if (carIcons != null) {
                    for (int i = 0; i < carIcons.length; i++) {
                        // Icon animation 0 loops. Others, such as the taunt faces, play once and
                        // then go back to 0.
                        if (carIcons[i].animation == 0 || !carIcons[i].isFinished()) {
                            carIcons[i].advance(false);
                        } else {
                            carIcons[i].setAnimation(0);
                        }
                    }
                }
                
                // Sparks are rebuilt only while the player is boosted in any way, and only every
                // trailInterval frames, so the same lines show for four frames.
                if (World.player.speedCap != Car.BOOST_CAP && ((Car) World.player).boostTime <= 0 && ((Car) World.player).superBoostTime <= 0
                        && ((Car) World.player).itemBoostTime <= 0 || frameCount % trailInterval != 0L) {
                    break;
                }
                
                int pointIndex = 0;
                for (int i = 0; i < trailCount; i++) {
                    // A random whole-degree angle is turned into fixed-point radians. Sine and
                    // cosine come back scaled by 65536, so >> 16 turns the radius products back
                    // into pixels.
                    long angleRad = (Screen.random(360) * FixedMath.PI) / 180L;
                    long cosVal = FixedMath.cos(angleRad);
                    long sinVal = FixedMath.sin(angleRad);
                    int minRadius = Screen.random(sparkMinRadius, sparkMaxRadius);
                    int maxSpeed = Screen.random(sparkMinSpeed, sparkMaxSpeed);
                    
                    trailPoints[pointIndex++] = (int) ((minRadius * cosVal) >> 16);
                    trailPoints[pointIndex++] = (int) ((minRadius * sinVal) >> 16);
                    trailPoints[pointIndex++] = (int) ((maxSpeed * cosVal) >> 16);
                    trailPoints[pointIndex++] = (int) ((maxSpeed * sinVal) >> 16);
                }
                break;
                
            case 2:
                // Story results: the overlay animation comes first, then the bonus or loss screen,
                // then any post-race dialog.
                if (overlayShown) {
                    handleOverlayKey(eventId);
                } else if (resultShown) {
                    if (eventId == 4 || eventId == 5) {
                        resultShown = false;
                        GameCanvas.clearInput();
                        // With a post-race dialog, closing the result screen only hides it; the
                        // next branch then pages the dialog and exits at its end.
                        if (!hasDialog) {
                            saveProgress();
                            // Exit 13 when the driver's story is finished or the race was lost
                            // (rank worse than required), 12 after a win with races still to come.
                            exitRace(trackDone || (finishRank > requiredRank) ? (byte) 13 : (byte) 12);
                        }
                    }
                } else {
                    if (eventId == 4 || eventId == 5) {
                        GameCanvas.clearInput();
                        if (advanceDialog()) {
                            saveProgress();
                            exitRace(trackDone || (finishRank > requiredRank) ? (byte) 13 : (byte) 12);
                        }
                    }
                }
                break;
                
            case 3:
                if (overlayShown) {
                    handleOverlayKey(eventId);
                } else if (resultShown) {
                    // Cup results: animation 0 reveals the race placings. A key after it finishes
                    // switches to animation 1, the cumulative standings.
                    if (resultSprite.animation != 0) {
                        resultSprite.advance(false);
                        if ((eventId == 4 || eventId == 5) && resultSprite.isFinished()) {
                            GameCanvas.clearInput();
                            resultShown = false;
                            // Before the fourth race the cup goes on with exit 12. After it, the
                            // standings are replaced by the final bonus screen (sprite 30), which
                            // the last branch closes with exit 9.
                            if (cupRaceIndex < 3) {
                                exitRace((byte) 12);
                                saveProgress();
                            } else {
                                resultSprite.release();
                                resultSprite = new Sprite(sharedData, (short) 30);
                                resultSprite.setAnimation(0);
                            }
                        }
                    } else {
                        resultSprite.advance(false);
                        if ((eventId == 4 || eventId == 5) && resultSprite.isFinished()) {
                            resultSprite.setAnimation(1);
                            GameCanvas.clearInput();
                        }
                    }
                } else if ((eventId == 4 || eventId == 5) && resultSprite.isFinished()) {
                    GameCanvas.clearInput();
                    resultShown = false;
                    exitRace((byte) 9);
                    saveProgress();
                }
                break;
                
            case 4:
                if (overlayShown) {
                    handleOverlayKey(eventId);
                } else if (eventId == 4 || eventId == 5) {
                    GameCanvas.clearInput();
                    exitRace((byte) 10);
                }
                break;
                
            case 5:
                if (challengeMet) {
                    // A won challenge exits with 18 for a score challenge or 17 for a timed one.
                    // After a loss, key 6 exits with 18 and key 5 quits the race.
                    if (eventId == 4 || eventId == 5 || eventId == 6) {
                        GameCanvas.clearInput();
                        if (KartMenuScreen.scoreChallenge) {
                            exitRace((byte) 18);
                        } else {
                            exitRace((byte) 17);
                        }
                    }
                } else if (eventId == 6) {
                    GameCanvas.clearInput();
                    exitRace((byte) 18);
                } else if (eventId == 5) {
                    GameCanvas.clearInput();
                    quitRace();
                }
                break;
        }
        
        updateView();
    }
    
    /**
     * Drives the result overlay animations: animation 0 plays once, animation 1 loops until any
     * key arrives (-1 means none), and animation 2 plays out before overlayShown clears and the
     * result screen is shown.
     */
    private void handleOverlayKey(int eventId) {
        switch (overlaySprite.animation) {
            case 0:
                if (overlaySprite.advance(false)) {
                    overlaySprite.setAnimation(1);
                }
                break;
                
            case 1:
                overlaySprite.advance(true);
                if (eventId != -1) {
                    overlaySprite.setAnimation(2);
                    GameCanvas.clearInput();
                }
                break;
                
            case 2:
                if (overlaySprite.advance(false)) {
                    overlayShown = false;
                }
                break;
        }
    }
    
    /**
     * Static so other classes can end the race. The scene stops ticking, the pause menu closes and
     * sound stops; the caller reads exitCode.
     */
    public static void exitRace(byte exitCode) {
        running = false;
        RaceScene.exitCode = exitCode;
        KartMenuScreen.menuOpen = false;
        Sound.stop();
    }
    
    /**
     * Same ranking as tick, but the bar icons jump straight to their slots instead of sliding.
     */
    private static void initPositions() {
        if (gameMode == 2 || gameMode == 1) {
            for (int i = 0; i < carPositions.length; i++) {
                carPositions[i] = cars[i].lap * World.path.count() + cars[i].segment;
            }
            
            Screen.rankOrder(carPositions);
            
            for (int i = 0; i < carBarPositions.length; i++) {
                carBarPositions[i][0] = carPositions[i];
                int targetX = carBarPositions[i][0] * 40;
                carBarPositions[i][1] = targetX;
                cars[i].rank = carPositions[i];
            }
        }
    }
    
    /**
     * After the world's own view update, the cars and dynamic sprites within Car.SIGHT of the
     * camera are added to the draw list. Squared distances are compared, so no square root is
     * needed; cars also record whether they were visible.
     */
    public final void updateView() {
        if (GameCanvas.screenId == 4 && running) {
            super.updateView();
            collectVisible();
            
            for (int i = 0; i < cars.length; i++) {
                if (Vec3.distanceSquared(cars[i].position, World.camera.position) < Car.SIGHT * Car.SIGHT) {
                    cars[i].visible = true;
                    addVisible((SpriteObject) cars[i]);
                } else {
                    cars[i].visible = false;
                }
            }
            
            for (int i = 0; i < dynamicSprites.size(); i++) {
                SpriteObject object = (SpriteObject) dynamicSprites.elementAt(i);
                if (Vec3.distanceSquared(object.position, World.camera.position) < Car.SIGHT * Car.SIGHT) {
                    addVisible(object);
                }
            }
            
            World.finishFrame();
        }
    }
    
    /**
     * Draws a bordered message box maxWidth wide. The text is split on '|' and wrapped to maxWidth
     * - 8 pixels, the height fits the lines plus 8, and the block is centred on its widest line.
     * It returns a copy with alpha 200 applied, or null for null text or a width of 4 or less.
     */
    private static Image createMessage(String text, int maxWidth, int alpha) {
        if (text == null || maxWidth <= 4) {
            return null;
        }
        
        String[] lines = Screen.split(text, '|', maxWidth - 8);
        int lineHeight = Screen.lineHeight;
        int totalHeight = lineHeight * lines.length + 8;
        
        int totalWidth = 0;
        for (int i = 0; i < lines.length; i++) {
            int lineWidth = Screen.font.stringWidth(lines[i]);
            if (lineWidth > totalWidth) {
                totalWidth = lineWidth;
            }
        }
        
        // With maxWidth 300 and a widest line of 200, the text starts at 4 + (300 - 208) / 2 = 50.
        int startX = 4 + (maxWidth - (totalWidth + 8)) / 2;
        Image image = Image.createImage(maxWidth, totalHeight);
        Graphics graphics = image.getGraphics();
        
        graphics.setFont(Screen.font);
        graphics.setColor(0);
        graphics.drawRect(0, 0, maxWidth - 1, totalHeight - 1);
        graphics.setColor(9628523);
        graphics.drawLine(1, 1, maxWidth - 2, 1);
        graphics.drawLine(1, 1, 1, totalHeight - 2);
        graphics.drawLine(3, totalHeight - 4, maxWidth - 4, totalHeight - 4);
        graphics.drawLine(maxWidth - 4, 3, maxWidth - 4, totalHeight - 4);
        graphics.setColor(1540106);
        graphics.drawLine(1, totalHeight - 2, maxWidth - 2, totalHeight - 2);
        graphics.drawLine(maxWidth - 2, 1, maxWidth - 2, totalHeight - 2);
        graphics.drawLine(3, 3, maxWidth - 4, 3);
        graphics.drawLine(3, 3, 3, totalHeight - 4);
        graphics.setColor(5227037);
        graphics.drawRect(2, 2, maxWidth - 5, totalHeight - 5);
        
        // vertical colour gradient behind the text
        int innerHeight = totalHeight - 8;
        if (innerHeight > 0) {
            for (int i = 0; i < innerHeight; i++) {
                // The colour changes linearly down the inner area: red from 221 toward 175, green
                // from 239 toward 210, blue from 8 toward 38. With innerHeight 40, row 20 has red
                // 221 - 23 = 198.
                int red = 221 + (i * -46) / innerHeight;
                int green = 239 + (i * -29) / innerHeight;
                int blue = 8 + (i * 30) / innerHeight;
                int color = (red << 16) | (green << 8) | blue;
                graphics.setColor(color);
                graphics.drawLine(4, i + 4, maxWidth - 5, i + 4);
            }
        }
        
        graphics.setColor(0);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], startX, 4 + i * lineHeight, 0);
        }
        
        return Screen.withAlpha(image, 200);
    }
    
    /**
     * Called at a cup start once the previous cup's fourth race has run; it clears the line-up,
     * points and totals so setupRace draws new opponents.
     */
    public static void resetCup() {
        cupRaceIndex = -1;
        
        for (int r = 0; r < resultTable.length; r++) {
            for (int col = 0; col < resultTable[r].length; col++) {
                resultTable[r][col] = 0;
            }
        }
        
        for (int i = 0; i < rewardCounts.length; i++) {
            rewardCounts[i] = 0;
        }
        
        for (int i = 0; i < resultTotals.length; i++) {
            resultTotals[i] = 0;
        }
    }
    
    /**
     * Runs the leave work of the old state before the enter work of the new one. Setting the same
     * state again does nothing.
     */
    private void setState(int newState) {
        if (newState != raceState) {
            onState(raceState, false);
            onState(newState, true);
            raceState = newState;
        }
    }
    
    /**
     * Per-state enter and leave work. Entering a result state computes the outcome, updates coins,
     * records, stars and unlocks, and saves progress. Leaving releases the result sprites.
     */
    private void onState(int stateId, boolean entering) {
        if (stateId < 0) {
            return;
        }
        
        switch (stateId) {
            case 0:
                if (entering) {
                    return;
                }
                return;
                
            case 2:
                if (entering) {
                    resultShown = true;
                    finishRank = ((Car) World.player).rank;
                    trackDone = false;
                    
                    for (int i = 0; i < carIcons.length; i++) {
                        // Icon animation from rank: ranks 0 and 1 give 1, ranks 2 and 3 give 0
                        // after the swap, ranks 4 and 5 give 2.
                        int frame = cars[i].rank / 2;
                        if (frame == 0) {
                            frame = 1;
                        } else if (frame == 1) {
                            frame = 0;
                        }
                        carIcons[i].setAnimation(frame);
                    }
                    
                    // A story win plays the win overlay, starts any win dialog from columns 10 to
                    // 11, and pays coins.
                    if (finishRank <= requiredRank) {
                        overlayShown = true;
                        Sound.play("win.mid", 1);
                        overlaySprite = new Sprite(sceneData, (short) 84);
                        overlaySprite.setAnimation(0);
                        resultSprite = new Sprite(sharedData, (short) 30);
                        resultSprite.setAnimation(0);
                        
                        if (GameData.storyRaces[selectedTrack][selectedRace][10] >= 0 && GameData.storyRaces[selectedTrack][selectedRace][11] >= 0) {
                            startDialog(GameData.storyRaces[selectedTrack][selectedRace][10], GameData.storyRaces[selectedTrack][selectedRace][11]);
                            hasDialog = true;
                        } else {
                            hasDialog = false;
                        }
                        
                        // If lapCount were 5 with a class bonus of 10, bonusCount 3 and a rank
                        // bonus of 100, the award would be 50 + 54 + 100 = 204 coins.
                        speedBonus = lapCount * GameData.classBonus[difficulty];
                        distanceBonus = bonusCount * 18;
                        baseBonus = GameData.rankBonus[finishRank];
                        totalBonus = baseBonus + distanceBonus + speedBonus;
                        KartMenuScreen.coins += totalBonus;
                        
                        raceCounts[selectedTrack]++;
                        // Drivers 0 and 6 unlock a new character on every second win: after 4
                        // wins, entry 1 of their unlockOrder row. A character already unlocked
                        // gets no message.
                        if (selectedTrack == 0 || selectedTrack == 6) {
                            int bonusTrack = (selectedTrack == 0) ? 0 : 1;
                            if (raceCounts[selectedTrack] % 2 == 0) {
                                int carIdx = raceCounts[selectedTrack] / 2 - 1;
                                if (KartMenuScreen.unlockedFlags[GameData.unlockOrder[bonusTrack][carIdx]] == 0) {
                                    KartMenuScreen.dialogLines = Screen.split("新角色" + KartMenuScreen.carNames[GameData.unlockOrder[bonusTrack][carIdx]] + "可以选了！", '|', KartMenuScreen.dialogTextWidth);
                                    KartMenuScreen.confirmPending = true;
                                    KartMenuScreen.dialogOpen = true;
                                    KartMenuScreen.unlockedFlags[GameData.unlockOrder[bonusTrack][carIdx]] = 1;
                                }
                            }
                        }
                        
                        // When the count reaches the number of story races, the driver's story is
                        // done and restarts at race 0.
                        if (raceCounts[selectedTrack] >= GameData.storyRaces[selectedTrack].length) {
                            trackDone = true;
                            raceCounts[selectedTrack] = 0;
                        }
                        
                        saveProgress();
                        return;
                    }
                    
                    trackDone = false;
                    // A loss shows animation 2 of the challenge result sprite, and column 12 gives
                    // a single dialog entry as both start and end.
                    resultSprite = new Sprite(sharedData, (short) 49);
                    resultSprite.setAnimation(2);
                    
                    if (GameData.storyRaces[selectedTrack][selectedRace][12] >= 0) {
                        startDialog(GameData.storyRaces[selectedTrack][selectedRace][12], GameData.storyRaces[selectedTrack][selectedRace][12]);
                        hasDialog = true;
                    } else {
                        hasDialog = false;
                    }
                    return;
                }
                
                resultSprite.release();
                resultSprite = null;
                if (overlaySprite != null) {
                    overlaySprite.release();
                    overlaySprite = null;
                }
                if (resultIcon != null) {
                    resultIcon.release();
                    resultIcon = null;
                }
                return;
                
            case 3:
                if (entering) {
                    overlayShown = true;
                    Sound.play("win.mid", 1);
                    overlaySprite = new Sprite(sceneData, (short) 84);
                    overlaySprite.setAnimation(0);
                    resultSprite = new Sprite(sharedData, (short) 54);
                    resultSprite.setAnimation(0);
                    resultIcon = new Sprite(sharedData, (short) 59);
                    resultIcon.setAnimation(0);
                    
                    for (int i = 0; i < carIcons.length; i++) {
                        int frame = cars[i].rank / 2;
                        if (frame == 0) {
                            frame = 1;
                        } else if (frame == 1) {
                            frame = 0;
                        }
                        carIcons[i].setAnimation(frame);
                    }
                    
                    for (int i = 0; i < cars.length; i++) {
                        // Race points by finishing rank are added to each car's cup total. The
                        // totals are then ranked into rewardPoints, whose entry 0 is the player's
                        // overall place.
                        rewardCounts[i] = GameData.rankPoints[cars[i].rank];
                    }
                    
                    for (int i = 0; i < resultTable[3].length; i++) {
                        resultTable[3][i] += rewardCounts[i];
                        rewardPoints[i] = resultTable[3][i];
                    }
                    
                    resultTotals[0] += lapCount;
                    resultTotals[1] += bonusCount;
                    // Each race's time goes into its own slot, 2 to 5.
                    resultTotals[2 + cupRaceIndex] = (int) elapsedTime;
                    
                    Screen.rankOrder(rewardPoints);
                    
                    if (cupRaceIndex >= 3) {
                        speedBonus = resultTotals[0] * GameData.classBonus[difficulty];
                        distanceBonus = resultTotals[1] * 18;
                        baseBonus = GameData.rankBonus[rewardPoints[0]];
                        totalBonus = baseBonus + distanceBonus + speedBonus;
                        KartMenuScreen.coins += totalBonus;
                        
                        short existingRank = KartMenuScreen.cupResults[difficulty][KartMenuScreen.cupIndex][0];
                        short existingStars = KartMenuScreen.cupResults[difficulty][KartMenuScreen.cupIndex][1];
                        
                        // Only an overall 1st to 3rd counts as a cup place; 4th or worse stores
                        // -1.
                        if (rewardPoints[0] >= 3) {
                            rankPlace = -1;
                        } else {
                            rankPlace = (short) rewardPoints[0];
                        }
                        
                        // Stars from the player's cup points: below 35 gives 0, 35 or 36 gives 1,
                        // 37 to 39 gives 2. 40 or more gives 3 only if all four race times are
                        // within the cup's target times, else 2.
                        int score = resultTable[3][0];
                        if (score < 35) {
                            starLevel = 0;
                        } else if (score < 37) {
                            starLevel = 1;
                        } else if (score >= 40) {
                            boolean allTimesBeaten = true;
                            for (int i = 0; i < 4; i++) {
                                if (resultTotals[i + 2] > GameData.targetTimes[difficulty][(KartMenuScreen.cupIndex << 2) + i][1]) {
                                    allTimesBeaten = false;
                                    break;
                                }
                            }
                            if (allTimesBeaten) {
                                starLevel = 3;
                            } else {
                                starLevel = 2;
                            }
                        } else {
                            starLevel = 2;
                        }
                        
                        // Saved cup results keep the better place (lower number, -1 meaning none)
                        // and the higher star count.
                        if (existingRank < 0 || (rankPlace >= 0 && rankPlace < existingRank)) {
                            KartMenuScreen.cupResults[difficulty][KartMenuScreen.cupIndex][0] = rankPlace;
                        }
                        
                        if (starLevel > existingStars) {
                            KartMenuScreen.cupResults[difficulty][KartMenuScreen.cupIndex][1] = starLevel;
                        }
                        
                        resultIcon.setAnimation(starLevel);
                        
                        // Winning every cup (place 0) in class 1 opens the next class and the
                        // missions; in class 2 it unlocks the bonus driver (flag 8).
                        if (KartMenuScreen.speedClass == 1) {
                            boolean allCupsWon = true;
                            for (int i = 0; i < KartMenuScreen.cupResults[1].length; i++) {
                                if (KartMenuScreen.cupResults[1][i][0] != 0) {
                                    allCupsWon = false;
                                    break;
                                }
                            }
                            if (allCupsWon) {
                                KartMenuScreen.dialogLines = Screen.split("250CC模式和任务赛开启了！", '|', KartMenuScreen.dialogTextWidth);
                                KartMenuScreen.confirmPending = true;
                                KartMenuScreen.dialogOpen = true;
                                KartMenuScreen.isSecondMode = false;
                            }
                        } else if (KartMenuScreen.speedClass == 2) {
                            boolean allCupsWon = true;
                            for (int i = 0; i < KartMenuScreen.cupResults[2].length; i++) {
                                if (KartMenuScreen.cupResults[2][i][0] != 0) {
                                    allCupsWon = false;
                                    break;
                                }
                            }
                            if (allCupsWon) {
                                KartMenuScreen.bonusDriverUnlocked = true;
                                KartMenuScreen.dialogLines = Screen.split("新角色“潇洒哥”可以选择了！", '|', KartMenuScreen.dialogTextWidth);
                                KartMenuScreen.confirmPending = true;
                                KartMenuScreen.dialogOpen = true;
                                KartMenuScreen.unlockedFlags[8] = 1;
                            }
                        }
                        
                        saveProgress();
                        // cupInProgress is true between races and cleared once the fourth race is
                        // scored.
                        KartMenuScreen.cupInProgress = false;
                    } else {
                        KartMenuScreen.cupInProgress = true;
                    }
                    
                    resultShown = true;
                    return;
                }
                
                resultSprite.release();
                resultSprite = null;
                if (overlaySprite != null) {
                    overlaySprite.release();
                    overlaySprite = null;
                }
                if (resultIcon != null) {
                    resultIcon.release();
                    resultIcon = null;
                }
                return;
                
            case 4:
                if (entering) {
                    overlayShown = true;
                    Sound.play("win.mid", 1);
                    overlaySprite = new Sprite(sceneData, (short) 84);
                    overlaySprite.setAnimation(0);
                    resultIcon = new Sprite(sharedData, (short) 59);
                    resultIcon.setAnimation(0);
                    resultSprite = new Sprite(sharedData, (short) 29);
                    resultSprite.setAnimation(0);
                    
                    // 18 values per track: 3 lap bests, total best, then the setups used
                    int recordIndex = difficulty * 12 * 18 + trackIndex * 18;
                    // A stored value of 0 means no record, so the track's target lap time stands
                    // in for comparison.
                    int storedBest = Math.min(Math.min(lapRecords[recordIndex], lapRecords[recordIndex + 1]), lapRecords[recordIndex + 2]);
                    if (storedBest == 0) {
                        storedBest = GameData.targetTimes[difficulty][trackIndex][0];
                    }
                    
                    bestTime = Math.min(Math.min(lapTimes[0], lapTimes[1]), lapTimes[2]);
                    if (bestTime < storedBest) {
                        newBest = true;
                    } else {
                        newBest = false;
                        bestTime = storedBest;
                    }
                    
                    // The total record works the same way with the target total from column 1. The
                    // stored slot is written back either way, so an empty record becomes the
                    // target.
                    int storedRecord = lapRecords[recordIndex + 3];
                    if (storedRecord == 0) {
                        storedRecord = GameData.targetTimes[difficulty][trackIndex][1];
                    }
                    
                    finalTime = (int) elapsedTime;
                    if (finalTime < storedRecord) {
                        recordTime = finalTime;
                        lapRecords[recordIndex + 3] = recordTime;
                        newRecord = true;
                    } else {
                        recordTime = storedRecord;
                        lapRecords[recordIndex + 3] = storedRecord;
                        newRecord = false;
                    }
                    
                    // Each lap slot keeps the lower of its record (or target) and this race's time
                    // for that lap.
                    for (int i = 0; i < 3; i++) {
                        if (lapRecords[recordIndex + i] == 0) {
                            lapRecords[recordIndex + i] = GameData.targetTimes[difficulty][trackIndex][0];
                        }
                        if (lapRecords[recordIndex + i] > lapTimes[i]) {
                            lapRecords[recordIndex + i] = lapTimes[i];
                        }
                    }
                    
                    if (newBest) {
                        lapRecords[recordIndex + 4] = driverFor(((Car) World.player).driverSprite.getId());
                        lapRecords[recordIndex + 5] = kartFor(((Car) World.player).kartSprite.getId());
                        for (int i = 0; i < 5; i++) {
                            lapRecords[recordIndex + 6 + i] = equippedSlots[i];
                        }
                    }
                    
                    if (newRecord) {
                        lapRecords[recordIndex + 11] = driverFor(((Car) World.player).driverSprite.getId());
                        lapRecords[recordIndex + 12] = kartFor(((Car) World.player).kartSprite.getId());
                        for (int i = 0; i < 5; i++) {
                            lapRecords[recordIndex + 13 + i] = equippedSlots[i];
                        }
                    }
                    
                    short existingStars = KartMenuScreen.timeTrialStars[difficulty][trackIndex];
                    int starCount = 0;
                    
                    // Stars: all three laps under the lap target give 3. Otherwise a total under
                    // the total target gives 2, any single fast lap gives 1, else 0. Laps of 40 s,
                    // 38 s and 45 s against a 42 s target give 1 unless the total beats its
                    // target.
                    for (int i = 0; i < 3; i++) {
                        if (GameData.targetTimes[difficulty][trackIndex][0] > lapTimes[i]) {
                            starCount++;
                        }
                    }
                    
                    if (starCount == 3) {
                        starLevel = 3;
                    } else if (finalTime < GameData.targetTimes[difficulty][trackIndex][1]) {
                        starLevel = 2;
                    } else if (starCount > 0) {
                        starLevel = 1;
                    } else {
                        starLevel = 0;
                    }
                    
                    resultIcon.setAnimation(starLevel);
                    if (starLevel > existingStars) {
                        KartMenuScreen.timeTrialStars[difficulty][trackIndex] = starLevel;
                    }
                    
                    saveProgress();
                    return;
                }
                
                resultSprite.release();
                resultSprite = null;
                if (overlaySprite != null) {
                    overlaySprite.release();
                    overlaySprite = null;
                }
                if (resultIcon != null) {
                    resultIcon.release();
                    resultIcon = null;
                }
                return;
                
            case 5:
                if (entering) {
                    resultSprite = new Sprite(sharedData, (short) 49);
                    resultSprite.setAnimation(challengeMet ? 0 : 1);
                    resultIcon = new Sprite(sharedData, (short) 59);
                    resultIcon.setAnimation(0);
                    
                    if (challengeMet) {
                        // More time left is better, and 0 means no record. A new best stores the
                        // setup too; otherwise the stored best is shown.
                        int storedTime = courseRecords[currentMode][modeIndex][0];
                        if (storedTime == 0 || storedTime < timeLeft) {
                            courseRecords[currentMode][modeIndex][0] = timeLeft;
                            courseRecords[currentMode][modeIndex][1] = driverFor(((Car) World.player).driverSprite.getId());
                            courseRecords[currentMode][modeIndex][2] = kartFor(((Car) World.player).kartSprite.getId());
                            for (int i = 0; i < 5; i++) {
                                courseRecords[currentMode][modeIndex][i + 3] = equippedSlots[i];
                            }
                            shownTime = timeLeft;
                        } else {
                            shownTime = courseRecords[currentMode][modeIndex][0];
                        }
                        
                        // Share of the allowance used: 60000 ms with 24000 left gives 60, so 3
                        // stars. 70 to 84 gives 2, and 85 or more gives 1.
                        int percentage = (timeLimit - timeLeft) * 100 / timeLimit;
                        if (percentage < 70) {
                            starLevel = 3;
                        } else if (percentage < 85) {
                            starLevel = 2;
                        } else {
                            starLevel = 1;
                        }
                        
                        resultIcon.setAnimation(starLevel);
                        if (KartMenuScreen.challengeStars[currentMode][modeIndex] < starLevel) {
                            KartMenuScreen.challengeStars[currentMode][modeIndex] = starLevel;
                        }
                        
                        saveProgress();
                        return;
                    }
                    
                    messageImage = createMessage("一时失败，不要灰心，再尝试一次吧？", Screen.width * 3 / 4, 200);
                    return;
                }
                
                resultSprite.release();
                resultSprite = null;
                if (resultIcon != null) {
                    resultIcon.release();
                    resultIcon = null;
                }
                return;
        }
    }
    
    /**
     * Draws a frame and returns whether anything was drawn. Before the start it skips frames where
     * the countdown frame hasn't changed. Layers go background, world, turn sign, sparks, HUD,
     * rank bar, items, taunt banner, minimap, dialogs, tutorial and goal messages, pause menu,
     * then the result screen of the current state.
     */
    public final boolean paint(Graphics graphics) {
        if (countdownSprite != null && !raceStarted && introDone) {
            if (countdownSprite.frameIndex == lastFrame) {
                return false;
            }
            lastFrame = countdownSprite.frameIndex;
        }
        
        if (overlayColor >= 0) {
            Screen.fillRect(graphics, 0, 0, Screen.width, Screen.height, overlayColor, null);
        } else {
            int horizon = (int) (World.horizonY + horizonOffset * pitch / FixedMath.PI);
            
            if (bgImageF != null && bgImageC != null) {
                int bgWidth = bgImageF.getWidth();
                int bgHeight = horizon - bgImageF.getHeight();
                // Far layer scroll follows the camera yaw. The start x is moved into the range
                // -width to 0, so tiles cover the screen from the left: with width 200, -450
                // becomes -50 and 450 becomes -150.
                int startX = (int) (bgWidth * World.cameraYaw / FixedMath.PI);
                
                if (startX < 0) {
                    startX = startX + ((-startX) / bgWidth) * bgWidth;
                } else if (startX > 0) {
                    startX = startX - ((startX / bgWidth) + 1) * bgWidth;
                }
                
                if (bgHeight > 0) {
                    // skyColor fills the band above the far layer, and groundColor fills
                    // everything below the horizon.
                    Screen.fillRect(graphics, 0, 0, Screen.width, bgHeight, skyColor, null);
                }
                
                for (int x = startX; x < Screen.width; x += bgWidth) {
                    Screen.drawImage(graphics, bgImageF, x, bgHeight, 0);
                }
                
                // The cloud layer and its horizon move twice as fast as the far layer for the same
                // yaw and pitch.
                horizon = (int) (World.horizonY + (horizonOffset * pitch << 1) / FixedMath.PI);
                startX = (int) ((bgWidth * World.cameraYaw << 1) / FixedMath.PI);
                int cloudWidth = bgImageC.getWidth();
                
                if (startX < 0) {
                    startX = startX + ((-startX) / cloudWidth) * cloudWidth;
                } else if (startX > 0) {
                    startX = startX - ((startX / cloudWidth) + 1) * cloudWidth;
                }
                
                for (int x = startX; x < Screen.width; x += cloudWidth) {
                    Screen.drawImage(graphics, bgImageC, x, horizon - bgImageC.getHeight(), 0);
                }
            }
            
            // The ground fill never starts lower than maxHorizon, whatever the pitch.
            if (horizon > maxHorizon) {
                horizon = maxHorizon;
            }
            
            // Advances with player speed (speed >> 15 per frame) and wraps to 0 once past
            // scrollLimit.
            scrollPhase = (int) (scrollPhase + (World.player.speed >> 15));
            if (scrollPhase > scrollLimit) {
                scrollPhase = 0;
            }
            
            Screen.fillRect(graphics, 0, horizon, Screen.width, Screen.height - horizon, groundColor, null);
        }
        
        World.drawScene(graphics);
        
        // The turn sign plays through once and hides itself when its animation ends.
        if (flagVisible && flagSprite != null) {
            flagSprite.paint(graphics, Screen.width >> 1, 193, null);
            if (flagSprite.advance(true)) {
                flagVisible = false;
            }
        }
        
        if (World.player.speedCap == Car.BOOST_CAP || ((Car) World.player).boostTime > 0 || ((Car) World.player).superBoostTime > 0 || ((Car) World.player).itemBoostTime > 0) {
            int pointIndex = 0;
            graphics.setClip(0, 0, Screen.width, Screen.height);
            graphics.setColor(Screen.adjustColor(trailColor));
            
            for (int i = 0; i < trailCount; i++) {
                // Spark points use y up, so y is subtracted from the origin to get screen
                // coordinates.
                graphics.drawLine(
                    trailPoints[pointIndex] + trailOriginX,
                    trailOriginY - trailPoints[pointIndex + 1],
                    trailPoints[pointIndex + 2] + trailOriginX,
                    trailOriginY - trailPoints[pointIndex + 3]
                );
                pointIndex += 4;
            }
        }
        
        if (gameMode == 1 || gameMode == 2) {
            // Animation equals the player's rank. Each frame is held for two game frames:
            // frameCount % (2n) / 2 walks frames 0 to n - 1.
            rankSprite.setAnimation(((Car) World.player).rank);
            rankSprite.setFrame((int) (frameCount % (rankSprite.getFrameCount() << 1)) / 2);
            rankSprite.paint(graphics, (Screen.width >> 1) + 300, (Screen.height >> 1) - 110, null);
        }
        
        // HUD layers: animation 0 is left out in the tutorial, animation 1 is always drawn, then
        // the player's current hudFrame.
        if (gameMode != 0) {
            hudSprite.setAnimation(0);
            hudSprite.draw(graphics);
        }
        
        hudSprite.setAnimation(1);
        hudSprite.draw(graphics);
        hudSprite.setAnimation(((Car) World.player).hudFrame);
        hudSprite.draw(graphics);
        
        if (gameMode != 0) {
            // The current lap is shown clamped to 1 to 3, followed by the fixed total of 3.
            Screen.drawNumber(graphics, 587, 9, 0, 0, GameCanvas.numbersImage, 14, 23, 
                Screen.clamp(World.player.lap + 1, 1, 3), 1, 0, 0);
            Screen.drawNumber(graphics, 616, 9, 0, 0, GameCanvas.numbersImage, 14, 23, 3, 1, 0, 0);
        }
        
        if (gameMode == 3 || gameMode == 4) {
            long displayTime = elapsedTime;
            if (gameMode == 4) {
                displayTime = timeLeft;
            }
            
            // After a lap, the lap time replaces the clock for 100 frames and blinks three frames
            // off and three on.
            if (timeFlash > 0) {
                timeFlash--;
                displayTime = lapTimes[lapIndex - 1];
            }
            
            if (timeFlash == 0 || timeFlash % 6 >= 3) {
                drawTime(graphics, 265, 8, (int) displayTime, 0);
            }
        }
        
        if (gameMode == 4) {
            Screen.drawNumber(graphics, 483, 8, 0, 0, GameCanvas.numbersImage, 14, 23, lapCount, 1, 3, 8);
            Screen.drawNumber(graphics, 529, 8, 0, 0, GameCanvas.numbersImage, 14, 23, targetLaps, 1, 3, 8);
        }
        
        // The energy bar is cut to the player's share of 240 pixels: half energy shows 120.
        int progressWidth = ((Car) World.player).energy * 240 / Car.FULL_ENERGY;
        Screen.drawRegion(graphics, progressBar, 200, 343, 0, 0, progressWidth, progressBar.getHeight(), 0, null);
        
        if (gameMode == 2 || gameMode == 1) {
            for (int i = 0; i < carBarPositions.length; i++) {
                int iconX = 190 + carBarPositions[i][1];
                carIcons[i].paint(graphics, iconX, 20, null);
            }
        }
        
        // item slots; a positive progress value scrolls the slot icon into place
        for (int i = 0; i < ((Car) World.player).items.length; i++) {
            short itemId = ((Car) World.player).items[i][0];
            short progress = ((Car) World.player).items[i][1];
            int yPos = 277 - i * 49;
            
            if (itemId < 0) {
                break;
            }
            
            if (progress > 0) {
                clipRect[0] = 601;
                clipRect[1] = (short) (yPos - 13);
                clipRect[2] = 27;
                clipRect[3] = 27;
                
                int blockCount = progress / 27;
                int remainder = progress % 27;
                
                if (remainder != 0) {
                    int prevItemId = (itemId - blockCount - 1 + 8) % 8;
                    itemIcons[prevItemId].paint(graphics, 614, yPos + remainder - 27, clipRect);
                }
                
                int currentItemId = (itemId - blockCount + 8) % 8;
                itemIcons[currentItemId].paint(graphics, 614, yPos + remainder, clipRect);
                
                int decrement = progress / 10;
                if (decrement <= 0) {
                    decrement = 1;
                }
                progress -= decrement;
                
                if (progress <= 0) {
                    progress = 0;
                }
                
                ((Car) World.player).items[i][1] = progress;
            } else {
                itemIcons[itemId].paint(graphics, 614, yPos, null);
            }
        }
        
        // The banner's right end is at messageX, so the content starts at messageX minus each
        // shown part's icon width and name width plus a 20-pixel gap. It slides in from the right
        // edge 2 pixels per frame. Tracks 8 and up use white text.
        if (messageX > 0) {
            int adjustedX = messageX;
            if (leftCarIndex >= 0) {
                adjustedX -= 34 + leftNameWidth;
            }
            if (rightCarIndex >= 0) {
                adjustedX -= 34 + rightNameWidth;
            }
            if (leftCarIndex >= 0 && rightCarIndex >= 0) {
                adjustedX -= 20;
            }
            
            int textColor = (trackIndex >= 8) ? 16777215 : 0;
            
            if (leftCarIndex >= 0) {
                carIcons[leftCarIndex].paint(graphics, adjustedX + 17, 50, null);
                adjustedX += 34;
                Screen.drawText(graphics, leftCarName, adjustedX, 50, textColor, 0);
                adjustedX += leftNameWidth + 20;
            }
            
            if (rightCarIndex >= 0) {
                carIcons[rightCarIndex].paint(graphics, adjustedX + 17, 55, null);
                adjustedX += 34;
                Screen.drawText(graphics, rightCarName, adjustedX, 55, textColor, 0);
            }
            
            messageX -= 2;
        }
        
        // The minimap hangs left of x 587 at y 73. Opponents are drawn first and the player last
        // in its own colour, so the player's dot stays on top.
        if (minimapImage != null) {
            int mapX = 587 - minimapImage.getWidth();
            graphics.setClip(mapX, 73, minimapWidth, minimapHeight);
            graphics.drawImage(minimapImage, mapX, 73, 0);
            
            if (World.path != null) {
                for (int i = 0; i < cars.length; i++) {
                    if (i != 0) {
                        graphics.setColor(GameData.minimapColors[1]);
                        graphics.fillRect(
                            (int) ((cars[i].position.x - minimapCenterX >> minimapShift) + (minimapWidth >> 1)) - 2 + mapX,
                            (int) ((cars[i].position.z - minimapCenterY >> minimapShift) + (minimapHeight >> 1)) - 2 + 73,
                            4, 4
                        );
                    }
                }
                
                graphics.setColor(GameData.minimapColors[0]);
                graphics.fillRect(
                    (int) ((cars[0].position.x - minimapCenterX >> minimapShift) + (minimapWidth >> 1)) - 2 + mapX,
                    (int) ((cars[0].position.z - minimapCenterY >> minimapShift) + (minimapHeight >> 1)) - 2 + 73,
                    4, 4
                );
            }
        }
        
        // During the story intro the two dialog boxes sit above and below the screen centre.
        if (gameMode == 1 && !introDone) {
            if (dialogImages[0] != null && dialogText[0][0] != null) {
                Screen.drawImage(graphics, dialogImages[0], (Screen.width - 300) / 2, Screen.height / 2 + 10 - 25 - 80, 0);
            }
            
            if (dialogImages[1] != null && dialogText[1][0] != null) {
                Screen.drawImage(graphics, dialogImages[1], (Screen.width - 300) / 2, Screen.height / 2 + 10 + 25, 0);
            }
        }
        
        if (countdownSprite != null && !countdownDone && introDone) {
            countdownSprite.paint(graphics, Screen.width >> 1, Screen.height >> 1, null);
        }
        
        // Tutorial messages show only once countdown has gone negative, together with the key
        // icons still awaited.
        if (gameMode == 0 && messageImage != null && countdown < 0) {
            starSprite.paint(graphics, 100, 60, null);
            Screen.drawImage(graphics, messageImage, 140, 2, 0);
            
            if (pendingIcons != null) {
                int iconX = 500 - pendingIcons.length * 36;
                
                for (int i = 0; i < pendingIcons.length; i++) {
                    int iconId = pendingIcons[i];
                    medalSprite.setAnimation(iconId);
                    medalSprite.setFrame((int) frameCount % medalSprite.getFrameCount());
                    medalSprite.paint(graphics, iconX, 100, null);
                    iconX += 36;
                }
            }
        }
        
        // the goal message slides in, holds, then slides out again
        if (1 == gameMode && popupTimer > 0 && messageImage != null) {
            int startY = -messageImage.getHeight();
            int endY = Screen.height / 4 + messageImage.getHeight() / 2;
            int quarterDuration = popupDuration / 4;
            int yPos;
            
            if (popupTimer >= quarterDuration && popupTimer <= popupDuration - quarterDuration || quarterDuration <= 0) {
                yPos = startY + endY;
            } else {
                int timerDiff = popupDuration - popupTimer;
                if (popupTimer < quarterDuration) {
                    timerDiff = popupTimer;
                }
                yPos = startY + (timerDiff * timerDiff * endY / (quarterDuration * quarterDuration));
            }
            
            Screen.drawImage(graphics, messageImage, Screen.width - messageImage.getWidth() >> 1, yPos, 0);
        }
        
        if (KartMenuScreen.menuOpen) {
            GameCanvas.stage.paint(graphics);
        }
        
        switch (raceState) {
            case 2:
                if (overlayShown) {
                    overlaySprite.paint(graphics, Screen.width >> 1, Screen.height >> 1, null);
                } else if (resultShown) {
                    resultSprite.paint(graphics, Screen.width >> 1, Screen.height >> 1, null);
                    if (finishRank <= requiredRank) {
                        Screen.drawNumber(graphics, 325, 84, 0, 0, GameCanvas.numbersImage, 14, 23, finishRank + 1, 1, 2, 8);
                        Screen.drawNumber(graphics, 438, 153, 0, 0, GameCanvas.numbersImage, 14, 23, speedBonus, 1, 2, 8);
                        Screen.drawNumber(graphics, 438, 192, 0, 0, GameCanvas.numbersImage, 14, 23, baseBonus, 1, 2, 8);
                        Screen.drawNumber(graphics, 438, 232, 0, 0, GameCanvas.numbersImage, 14, 23, distanceBonus, 1, 2, 8);
                        Screen.drawNumber(graphics, 438, 272, 0, 0, GameCanvas.numbersImage, 14, 23, totalBonus, 1, 2, 8);
                    }
                } else if (hasDialog) {
                    if (dialogImages[0] != null && dialogText[0][0] != null) {
                        Screen.drawImage(graphics, dialogImages[0], (Screen.width - 300) / 2, Screen.height / 2 + 10 - 25 - 80, 0);
                    }
                    if (dialogImages[1] != null && dialogText[1][0] != null) {
                        Screen.drawImage(graphics, dialogImages[1], (Screen.width - 300) / 2, Screen.height / 2 + 10 + 25, 0);
                    }
                }
                break;
                
            case 3:
                if (overlayShown) {
                    overlaySprite.paint(graphics, Screen.width >> 1, Screen.height >> 1, null);
                } else {
                    resultSprite.paint(graphics, Screen.width >> 1, Screen.height >> 1, null);
                    if (resultShown) {
                        if (resultSprite.animation == 0) {
                            // Placings appear one by one as the result animation plays. A car with
                            // rank r shows once frameIndex reaches r, in the left column for even
                            // ranks and the right for odd ones, one row per pair 74 pixels apart.
                            for (int i = 0; i < carBarPositions.length; i++) {
                                int posCar = carBarPositions[i][0];
                                if (posCar <= resultSprite.frameIndex) {
                                    if (posCar % 2 == 0) {
                                        carIcons[i].paint(graphics, 238, 130 + 74 * (posCar / 2), null);
                                        Screen.drawNumber(graphics, 303, 119 + 74 * (posCar / 2), 0, 0, GameCanvas.numbersImage, 14, 23, GameData.rankPoints[posCar], 1, 2, 8);
                                    } else {
                                        carIcons[i].paint(graphics, 402, 130 + 74 * (posCar / 2), null);
                                        Screen.drawNumber(graphics, 468, 119 + 74 * (posCar / 2), 0, 0, GameCanvas.numbersImage, 14, 23, GameData.rankPoints[posCar], 1, 2, 8);
                                    }
                                }
                            }
                        } else {
                            // Cumulative view: position comes from the overall ranking and the
                            // number shown is the car's cup total.
                            for (int i = 0; i < carBarPositions.length; i++) {
                                int posCar = rewardPoints[i];
                                if (posCar <= resultSprite.frameIndex) {
                                    if (posCar % 2 == 0) {
                                        carIcons[i].paint(graphics, 238, 130 + 74 * (posCar / 2), null);
                                        Screen.drawNumber(graphics, 303, 119 + 74 * (posCar / 2), 0, 0, GameCanvas.numbersImage, 14, 23, resultTable[3][i], 1, 2, 8);
                                    } else {
                                        carIcons[i].paint(graphics, 402, 130 + 74 * (posCar / 2), null);
                                        Screen.drawNumber(graphics, 468, 119 + 74 * (posCar / 2), 0, 0, GameCanvas.numbersImage, 14, 23, resultTable[3][i], 1, 2, 8);
                                    }
                                }
                            }
                        }
                    } else {
                        Screen.drawNumber(graphics, 326, 85, 0, 0, GameCanvas.numbersImage, 14, 23, rewardPoints[0] + 1, 1, 2, 8);
                        Screen.drawNumber(graphics, 438, 153, 0, 0, GameCanvas.numbersImage, 14, 23, baseBonus, 1, 2, 8);
                        Screen.drawNumber(graphics, 438, 193, 0, 0, GameCanvas.numbersImage, 14, 23, speedBonus, 1, 2, 8);
                        Screen.drawNumber(graphics, 438, 233, 0, 0, GameCanvas.numbersImage, 14, 23, distanceBonus, 1, 2, 8);
                        Screen.drawNumber(graphics, 438, 273, 0, 0, GameCanvas.numbersImage, 14, 23, totalBonus, 1, 2, 8);
                        resultIcon.paint(graphics, 438, 34, null);
                    }
                }
                break;
                
            case 4:
                if (overlayShown) {
                    overlaySprite.paint(graphics, Screen.width >> 1, Screen.height >> 1, null);
                } else {
                    resultSprite.paint(graphics, Screen.width >> 1, Screen.height >> 1, null);
                    for (int i = 0; i < 3; i++) {
                        drawTime(graphics, 352, 88 + i * 38, lapTimes[i], 0);
                    }
                    drawTime(graphics, 352, 202, finalTime, 0);
                    // A new best or record blinks three frames off and three on.
                    if (!newBest || tickTotal % 6L >= 3L) {
                        drawTime(graphics, 352, 265, bestTime, 0);
                    }
                    if (!newRecord || tickTotal % 6L >= 3L) {
                        drawTime(graphics, 352, 303, recordTime, 0);
                    }
                    resultIcon.paint(graphics, 438, 34, null);
                }
                break;
                
            case 5:
                resultSprite.paint(graphics, Screen.width >> 1, Screen.height >> 1, null);
                if (challengeMet) {
                    drawTime(graphics, 352, 163, timeLeft, 0);
                    drawTime(graphics, 352, 217, shownTime, 0);
                    resultIcon.paint(graphics, 438, 90, null);
                } else {
                    Screen.drawImage(graphics, messageImage, Screen.width - messageImage.getWidth() >> 1, 143 - messageImage.getHeight(), 0);
                }
                break;
        }
        
        return true;
    }
    
    /**
     * Segments listed as blocked for the current track are passed over; all others get the world's
     * default handling.
     */
    protected final void handleSegment(int x) {
        boolean handled = false;
        
        for (int i = 0; i < GameData.blockedSegments[trackIndex].length; i++) {
            if (Screen.inRange(x, GameData.blockedSegments[trackIndex][i][0], GameData.blockedSegments[trackIndex][i][1])) {
                handled = true;
                break;
            }
        }
        
        if (!handled) {
            super.handleSegment(x);
        }
    }
    
    /**
     * Draws milliseconds as minutes, seconds and hundredths, 40 pixels apart: 83456 ms gives 1, 23
     * and 45.
     */
    private static void drawTime(Graphics graphics, int x, int y, int milliseconds, int unused) {
        int minutes = milliseconds / 60000;
        int seconds = (milliseconds - minutes * 60000) / 1000;
        int hundredths = (milliseconds - minutes * 60000 - seconds * 1000) / 10;
        
        Screen.drawNumber(graphics, x, y, 0, 0, GameCanvas.numbersImage, 14, 23, minutes, 2, 3, 0);
        Screen.drawNumber(graphics, x + 40, y, 0, 0, GameCanvas.numbersImage, 14, 23, seconds, 2, 3, 0);
        Screen.drawNumber(graphics, x + 80, y, 0, 0, GameCanvas.numbersImage, 14, 23, hundredths, 2, 3, 0);
    }
    
    /**
     * Finds a car's icon from its driver sprite id, or -1 if there is no car, no driver sprite or
     * no table entry.
     */
    private static short iconFor(Car car) {
        if (car == null || car.driverSprite == null) {
            return -1;
        }
        
        for (int i = 0; i < driverIconTable.length; i++) {
            if (driverIconTable[i][0] == car.driverSprite.getId()) {
                return driverIconTable[i][1];
            }
        }
        
        return -1;
    }
    
    private static short driverSpriteFor(int code) {
        if (code < 0) {
            return -1;
        }
        
        for (int i = 0; i < driverSpriteTable.length; i++) {
            if (driverSpriteTable[i][0] == code) {
                return driverSpriteTable[i][1];
            }
        }
        
        return -1;
    }
    
    /**
     * Reverse lookup, driver sprite id to driver code: 12 gives 3.
     */
    private static short driverFor(int code) {
        if (code < 0) {
            return -1;
        }
        
        for (int i = 0; i < driverSpriteTable.length; i++) {
            if (driverSpriteTable[i][1] == code) {
                return driverSpriteTable[i][0];
            }
        }
        
        return -1;
    }
    
    private static short kartSpriteFor(int code) {
        if (code < 0) {
            return -1;
        }
        
        for (int i = 0; i < kartSpriteTable.length; i++) {
            if (kartSpriteTable[i][0] == code) {
                return kartSpriteTable[i][1];
            }
        }
        
        return -1;
    }
    
    /**
     * Reverse lookup, kart sprite id to kart index, used when saving which kart set a record.
     */
    public static short kartFor(int code) {
        if (code < 0) {
            return -1;
        }
        
        for (int i = 0; i < kartSpriteTable.length; i++) {
            if (kartSpriteTable[i][1] == code) {
                return kartSpriteTable[i][0];
            }
        }
        
        return -1;
    }
    
    /**
     * Returns the preferred kart of a driver code. It gives -1 both for a driver without one (code
     * 8) and for an unknown or negative code.
     */
    private static short kartOfDriver(int code) {
        if (code < 0) {
            return -1;
        }
        
        for (int i = 0; i < preferredKartTable.length; i++) {
            if (preferredKartTable[i][0] == code) {
                return preferredKartTable[i][1];
            }
        }
        
        return -1;
    }
    
    public static short sceneSpriteFor(short resourceId) {
        for (int i = 0; i < sceneIdTable.length; i++) {
            if (sceneIdTable[i][0] == resourceId) {
                return sceneIdTable[i][1];
            }
        }
        
        return -1;
    }
    
    /**
     * Starts a dialog over text entries startId to endId of the shared file, creating two fresh
     * 300 by 80 box images. It shows the first page at once; a start of -1 leaves the current
     * state alone.
     */
    private void startDialog(int startId, int endId) {
        if (startId == -1) {
            return;
        }
        
        for (int i = 0; i < dialogText.length; i++) {
            dialogIds[i] = -1;
            dialogSpeeds[i] = 0;
            dialogText[i][0] = null;
            dialogText[i][1] = null;
            dialogImages[i] = Image.createImage(300, 80);
            dialogGraphics[i] = dialogImages[i].getGraphics();
        }
        
        dialogScript = null;
        useFirstSlot = true;
        lineIndex = 0;
        dialogStart = startId;
        dialogEnd = endId;
        advanceDialog();
    }
    
    /**
     * Shows the next dialog page and returns true when none is left, after dropping the box
     * images. Each text entry is split into speaker, expression and text, and the text is wrapped
     * to 236 pixels. The window moves one line per call. A new entry swaps to the other box, while
     * further lines of the same entry stay in the current one.
     */
    private boolean advanceDialog() {
        if (dialogStart >= dialogEnd && dialogScript != null && lineIndex >= dialogScript.length) {
            for (int i = 0; i < 2; i++) {
                dialogImages[i] = null;
                dialogGraphics[i] = null;
            }
            return true;
        }
        
        int scriptMode = 0;
        int emotion = 0;
        boolean isNewText = false;
        
        if (dialogScript != null) {
            // Once the window has passed the last line, the next entry is loaded and the window
            // starts again at its first two lines.
            if (lineIndex >= dialogScript.length) {
                dialogStart++;
                lineIndex = 2;
                dialogScript = null;
                isNewText = true;
            } else {
                lineIndex++;
            }
        } else {
            lineIndex = 2;
        }
        
        // each entry reads "speaker:expression:text"
        if (dialogScript == null) {
            String rawText = sharedData.texts.get(dialogStart, false);
            String[] parts = Screen.split(rawText, ':', 2000);
            
            String modeStr = parts[0];
            // Speaker codes become badge indices 0 to 9. "none" gives -1, so no portrait is drawn,
            // and an unknown code leaves 0.
            if (modeStr.equals("x")) {
                scriptMode = 0;
            } else if (modeStr.equals("m")) {
                scriptMode = 3;
            } else if (modeStr.equals("mm")) {
                scriptMode = 1;
            } else if (modeStr.equals("l")) {
                scriptMode = 2;
            } else if (modeStr.equals("f")) {
                scriptMode = 5;
            } else if (modeStr.equals("n")) {
                scriptMode = 4;
            } else if (modeStr.equals("h")) {
                scriptMode = 7;
            } else if (modeStr.equals("hh")) {
                scriptMode = 6;
            } else if (modeStr.equals("xx")) {
                scriptMode = 8;
            } else if (modeStr.equals("b")) {
                scriptMode = 9;
            } else if (modeStr.equals("none")) {
                scriptMode = -1;
            }
            
            emotion = Integer.parseInt(parts[1]);
            dialogScript = Screen.split(parts[2], '|', 236);
        }
        
        // True when a new entry arrives while slot 0 was in use, or when the same entry continues
        // in slot 1. So each new speaker swaps boxes and continuing lines stay put.
        if ((!useFirstSlot || isNewText) && (useFirstSlot || !isNewText)) {
            useFirstSlot = false;
            fillLines(dialogText[1]);
            if (isNewText) {
                dialogIds[1] = scriptMode;
                dialogSpeeds[1] = emotion;
            }
            drawDialog(1);
        } else {
            useFirstSlot = true;
            fillLines(dialogText[0]);
            // Slot 0 also takes the speaker of the very first page, which arrives without the
            // new-entry flag.
            if (isNewText || dialogIds[0] == -1) {
                dialogIds[0] = scriptMode;
                dialogSpeeds[0] = emotion;
            }
            drawDialog(0);
        }
        
        return false;
    }
    
    /**
     * Copies the two visible script lines into a box; a line past the end becomes null and is not
     * drawn.
     */
    private void fillLines(String[] textSlot) {
        if (lineIndex - 2 >= dialogScript.length) {
            textSlot[0] = null;
        } else {
            textSlot[0] = dialogScript[lineIndex - 2];
        }
        
        if (lineIndex - 1 >= dialogScript.length) {
            textSlot[1] = null;
        } else {
            textSlot[1] = dialogScript[lineIndex - 1];
        }
    }
    
    /**
     * Redraws one dialog box on its own image: a bevelled border, four coloured bands of 18 pixels
     * each ((80 - 6) / 4), the speaker portrait with its expression, then up to two outlined white
     * lines spaced lineHeight + 2 apart.
     */
    private void drawDialog(int index) {
        Graphics graphics = dialogGraphics[index];
        int width = 300;
        int height = 80;
        
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.drawRect(0, 0, width - 1, height - 1);
        graphics.setColor(9628523);
        graphics.drawLine(1, 1, width - 2, 1);
        graphics.drawLine(1, 1, 1, height - 2);
        graphics.setColor(1540106);
        graphics.drawLine(1, height - 2, width - 2, height - 2);
        graphics.drawLine(width - 2, 1, width - 2, height - 2);
        graphics.setColor(5227037);
        graphics.fillRect(2, 2, width - 4, height - 4);
        
        int dialogHeight = (height - 6) / 4;
        graphics.setClip(3, 3, width - 6, 74);
        graphics.setColor(1540106);
        graphics.drawLine(3, 3, 296, 3);
        graphics.drawLine(3, 3, 3, 76);
        graphics.setColor(9628523);
        graphics.drawLine(3, 76, 296, 76);
        graphics.drawLine(296, 3, 296, 76);
        graphics.setColor(14544648);
        graphics.fillRect(4, 4, 292, dialogHeight + 1);
        graphics.setColor(13035271);
        graphics.fillRect(4, 4 + dialogHeight, 292, dialogHeight + 1);
        graphics.setColor(11918356);
        graphics.fillRect(4, 4 + 2 * dialogHeight, 292, dialogHeight + 1);
        graphics.setColor(11522598);
        graphics.fillRect(4, 4 + 3 * dialogHeight, 292, dialogHeight);
        
        int badgeIndex = dialogIds[index];
        if (badgeIndex != -1 && badgeIndex >= 0 && badgeIndex < badgeSprites.length) {
            badgeSprites[badgeIndex].setAnimation(dialogSpeeds[index]);
            badgeSprites[badgeIndex].paint(graphics, Constants.portraitX[index], 26, null);
        }
        
        for (int i = 0; i < dialogText[index].length; i++) {
            if (dialogText[index][i] != null) {
                Screen.drawOutlinedText(dialogGraphics[index], dialogText[index][i], dialogX[index], 8 + (Screen.lineHeight + 2) * i, 0, 16777215);
            }
        }
    }
    
    /**
     * Writes all persistent progress and settings into one byte record. The write order has to
     * match loadProgress item by item, since the data carries no field names. If building the
     * bytes throws, nothing is saved.
     */
    public static void saveProgress() {
        byte[] data = null;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            
            Screen.write(raceCounts, out);
            Screen.write(lapRecords, out);
            Screen.write(KartMenuScreen.cupResults, out);
            Screen.write(courseRecords, out);
            Screen.write(KartMenuScreen.unlockedFlags, out);
            Screen.write(KartMenuScreen.isSecondMode, out);
            Screen.write(KartMenuScreen.bonusDriverUnlocked, out);
            Screen.write(KartMenuScreen.cupResults, out);
            Screen.write(KartMenuScreen.timeTrialStars, out);
            Screen.write(KartMenuScreen.challengeStars, out);
            Screen.write(KartMenuScreen.attributeValues, out);
            Screen.write(KartMenuScreen.offerTutorial, out);
            Screen.write(KartMenuScreen.coins, out);
            Screen.write(KartMenuScreen.bagCapacity, out);
            Screen.write(Screen.vibrationOn, out);
            Screen.write(KartMenuScreen.musicTrack, out);
            Screen.write(KartMenuScreen.bagSpaceForSale, out);
            
            data = byteStream.toByteArray();
            out.close();
            byteStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (data != null) {
            Screen.saveRecord("lrgCarMemory", data);
        }
    }
    
    public static void loadProgress() {
        // With no saved record, every field keeps its default value.
        byte[] data = Screen.loadRecord("lrgCarMemory");
        if (data == null) {
            return;
        }
        
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(byteStream);
            
            Screen.read(raceCounts, in);
            Screen.read(lapRecords, in);
            Screen.read(KartMenuScreen.cupResults, in);
            Screen.read(courseRecords, in);
            Screen.read(KartMenuScreen.unlockedFlags, in);
            KartMenuScreen.isSecondMode = Screen.readBoolean(in);
            KartMenuScreen.bonusDriverUnlocked = Screen.readBoolean(in);
            Screen.read(KartMenuScreen.cupResults, in);
            Screen.read(KartMenuScreen.timeTrialStars, in);
            Screen.read(KartMenuScreen.challengeStars, in);
            Screen.read(KartMenuScreen.attributeValues, in);
            KartMenuScreen.offerTutorial = Screen.readBoolean(in);
            KartMenuScreen.coins = Screen.readInt(in);
            KartMenuScreen.bagCapacity = Screen.readInt(in);
            Screen.vibrationOn = Screen.readBoolean(in);
            KartMenuScreen.musicTrack = Screen.readInt(in);
            KartMenuScreen.bagSpaceForSale = Screen.readBoolean(in);
            
            in.close();
            byteStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Before the volume page opens: with sound turned off the page shows music step 0, whatever
     * step was saved.
     */
    public static void loadSettings() {
        if (!Sound.enabled) {
            KartMenuScreen.musicTrack = 0;
        }
    }
    
    /**
     * The player chose no sound at the start: the prompt's sound is stopped as well.
     */
    public static void disableSound() {
        Sound.stop();
    }
    
    /**
     * Releases everything the race loaded and clears static lists. Nulling cars and sceneData lets
     * the next race start clean: setupRace expects cars to be null for single-car modes, and load
     * step 10 reopens the scene file. The shared file is left alone because the menu owns it.
     */
    public final void dispose() {
        super.dispose();
        activeSprites.removeAllElements();
        
        for (int i = 0; i < dynamicSprites.size(); i++) {
            SpriteObject object = (SpriteObject) dynamicSprites.elementAt(i);
            object.release();
        }
        dynamicSprites.removeAllElements();
        
        if (cars != null) {
            for (int i = 0; i < cars.length; i++) {
                cars[i].release();
                cars[i] = null;
            }
            cars = null;
        }
        
        if (cachedSprites != null) {
            for (int i = 0; i < cachedSprites.length; i++) {
                if (cachedSprites[i] != null) {
                    cachedSprites[i].release();
                    cachedSprites[i] = null;
                }
            }
            cachedSprites = null;
        }
        
        messageImage = null;
        if (starSprite != null) {
            starSprite.release();
            starSprite = null;
        }
        if (medalSprite != null) {
            medalSprite.release();
            medalSprite = null;
        }
        pendingIcons = null;
        if (menuSprite != null) {
            menuSprite.release();
            menuSprite = null;
        }
        
        if (badgeSprites != null) {
            for (int i = 0; i < badgeSprites.length; i++) {
                if (badgeSprites[i] != null) {
                    badgeSprites[i].release();
                    badgeSprites[i] = null;
                }
            }
            badgeSprites = null;
        }
        
        carBarPositions = null;
        carPositions = null;
        
        if (carIcons != null) {
            for (int i = 0; i < carIcons.length; i++) {
                if (carIcons[i] != null) {
                    carIcons[i].release();
                    carIcons[i] = null;
                }
            }
            carIcons = null;
        }
        
        if (itemIcons != null) {
            for (int i = 0; i < itemIcons.length; i++) {
                if (itemIcons[i] != null) {
                    itemIcons[i].release();
                    itemIcons[i] = null;
                }
            }
            itemIcons = null;
        }
        
        if (countdownSprite != null) {
            countdownSprite.release();
            countdownSprite = null;
        }
        if (hudSprite != null) {
            hudSprite.release();
            hudSprite = null;
        }
        if (rankSprite != null) {
            rankSprite.release();
            rankSprite = null;
        }
        if (flagSprite != null) {
            flagSprite.release();
            flagSprite = null;
        }
        if (finishSprite != null) {
            finishSprite.release();
            finishSprite = null;
        }
        
        trailPoints = null;
        bgImageC = null;
        bgImageF = null;
        
        if (resultSprite != null) {
            resultSprite.release();
            resultSprite = null;
        }
        if (resultIcon != null) {
            resultIcon.release();
            resultIcon = null;
        }
        
        if (tempSprites != null) {
            for (int i = 0; i < tempSprites.size(); i++) {
                Sprite sprite = (Sprite) tempSprites.elementAt(i);
                sprite.release();
            }
            tempSprites.removeAllElements();
        }
        
        if (sceneData != null) {
            BinFile file = sceneData;
            file.images.clear();
            file.texts.clear();
            file.frames.clear();
            file.animations.clear();
            sceneData = null;
        }
        
        leftCarName = null;
        rightCarName = null;
        minimapImage = null;
    }
    
    /**
     * Shows a taunt in story and cup races. The icons switch to a winner face (1) and a loser face
     * (2) at once, but a new banner starts only after the previous one has slid away. The winner's
     * line comes from taunts columns 0 to 2 and the loser's from 3 to 5, and messageX starts past
     * the right edge by the banner's width.
     */
    public static void showTaunt(Car winner, Car loser) {
        if (gameMode != 2 && gameMode != 1) {
            return;
        }
        
        if (carIcons != null) {
            if (winner != null) {
                carIcons[winner.index].setAnimation(1);
            }
            if (loser != null) {
                carIcons[loser.index].setAnimation(2);
            }
        }
        
        if (messageX > 0) {
            return;
        }
        
        messageX = Screen.width;
        
        if (winner != null) {
            leftCarIndex = winner.index;
            short carId = driverFor(winner.driverSprite.getId());
            int messageType = Screen.random(3);
            leftCarName = GameData.taunts[carId][messageType];
            leftNameWidth = Screen.font.stringWidth(leftCarName);
            messageX += leftNameWidth + 34;
        } else {
            leftCarIndex = -1;
            leftCarName = null;
            leftNameWidth = 0;
        }
        
        if (loser != null) {
            rightCarIndex = loser.index;
            short carId = driverFor(loser.driverSprite.getId());
            int messageType = Screen.random(3);
            rightCarName = GameData.taunts[carId][messageType + 3];
            rightNameWidth = Screen.font.stringWidth(rightCarName);
            messageX += rightNameWidth + 34;
            if (winner != null) {
                messageX += 20;
            }
        } else {
            rightCarIndex = -1;
            rightCarName = null;
            rightNameWidth = 1;
        }
    }
    
    public static int cycleIndex(int value) {
        for (int i = 0; i < cycleOrder.length; i++) {
            if (cycleOrder[i] == value) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Shows a turn sign when the road turns more than a quarter of PI over the next 10 segments.
     * Turns past half PI use animations 2 and 3, smaller ones 0 and 1, with the sign of the angle
     * choosing between them. No new sign starts while one is showing.
     */
    public static void showTurnSign(int segment) {
        if (flagVisible || flagSprite == null) {
            return;
        }
        
        long checkpoint = World.angleBetween(segment, segment + 10);
        
        if (checkpoint < -FixedMath.PI / 2L) {
            flagSprite.setAnimation(2);
            flagVisible = true;
        } else if (checkpoint < -FixedMath.PI / 4L) {
            flagSprite.setAnimation(0);
            flagVisible = true;
        }
        
        if (checkpoint > FixedMath.PI / 2L) {
            flagSprite.setAnimation(3);
            flagVisible = true;
        } else if (checkpoint > FixedMath.PI / 4L) {
            flagSprite.setAnimation(1);
            World.angleBetween(segment, segment + 10);
            flagVisible = true;
        }
    }
}
