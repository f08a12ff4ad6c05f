/*
 * Drives a set of numbered menu pages, kept in screenState, that cover mode, speed, car, world,
 * track, shop, upgrade, help, volume, credits and in-race pause choices. Every page change goes
 * through setState, which runs transitionState's exit step (releaseCurrentSprites) for the old
 * page and then its enter step for the new one. Because of that, the shared static sprite fields
 * (selector, leftArrow, rightArrow, extraArrow and the rest) hold a different page's sprites after
 * each change. handleKeyAction folds raw keys into actions and handles them per page while
 * GameCanvas.screenId is 5; on other screens it passes them to handleMenuKey for the pause, help
 * and volume pages. paint draws the current page, plays the banner transition while needsRepaint
 * is set, and draws any open dialog last. Choices land in public static fields such as raceMode,
 * speedClass, selectedDriver, selectedKart, selectedWorld and cupIndex, next to the progress
 * tables, coins and savedCursors.
 */
package game;

import java.util.Vector;

import engine.gfx.BinFile;
import engine.gfx.Sprite;
import engine.core.Listener;
import engine.core.Screen;
import engine.core.Sound;
import engine.scene.Scene;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all menu state is static, so it outlives any one instance, and the same sprite fields
 * mean different things on different pages. On page 7, for example, leftArrow is the previous car
 * in the carousel. On page 8 it is the attribute-row cursor, and on pages 10, 17 and 18 it is the
 * badge sprite the draw helpers use.
 */
public final class KartMenuScreen implements Scene, Listener, Paintable {
   /**
    * While true, leaving the pre-race menu (page 12) or the cup pause page asks for confirmation
    * first, and accepting clears it and resets the cup through RaceScene.resetCup.
    */
   public static boolean cupInProgress = false;
   private GameCanvas gameHost;
   /**
    * The single resource source for every Sprite built here and for the text table read by the
    * help overlay; loadStep 10 clears its cache and loadStep 99 releases it.
    */
   public static BinFile sharedResources = null;
   /**
    * Off-screen image for page 3, created when that page is entered and dropped by
    * releaseCurrentSprites, so the help text is drawn into it only when the page changes and then
    * copied to the screen every frame.
    */
   private Image bufferImage = null;
   private Graphics bufferGraphics = null;
   private static Sprite topBanner = null;
   private static Sprite backdrop = null;
   /**
    * selector, leftArrow, rightArrow and extraArrow are rebuilt from different sprite ids on each
    * page's enter step. Code that touches one of them must match the page that is current, because
    * a page that never built one leaves it null.
    */
   private static Sprite selector = null;
   private static Sprite leftArrow = null;
   private static Sprite rightArrow = null;
   private static Sprite extraArrow = null;
   private static Sprite iconSprite = null;
   private static Sprite extraSprite = null;
   private static Sprite headerSprite = null;
   private static Sprite dialogSprite = null;
   /**
    * Nine slots: page 7 fills each with the item sprite for one carousel position. The shop page
    * borrows entries 0 and 1 as scratch references to catalogue and bag sprites while painting and
    * selling.
    */
   private static Sprite[] itemSprites = null;
   private static Sprite optionSprite = null;
   private static Sprite auxSprite1 = null;
   private static Sprite auxSprite2 = null;
   private static Sprite auxSprite3 = null;
   private static Sprite auxSprite4 = null;
   private static Sprite auxSprite5 = null;
   private static Sprite auxSprite6 = null;
   private static Sprite auxSprite7 = null;
   private static Sprite auxSprite8 = null;
   private static Sprite auxSprite9 = null;
   private static Sprite auxSprite10 = null;
   private static Sprite auxSprite11 = null;
   private static Sprite auxSprite12 = null;
   private static Sprite auxSprite13 = null;
   private static Sprite auxSprite14 = null;
   private static Sprite auxSprite15 = null;
   private static Sprite auxSprite16 = null;
   private static Sprite auxSprite17 = null;
   private static Sprite auxSprite18 = null;
   /**
    * Current page number, -1 before the first setState. Change it only through setState, otherwise
    * the old page's sprites are not released and the new page's are never built.
    */
   public static byte screenState = -1;
   /**
    * Decides where page 8 goes when its back key is handled. It is true when page 8 was opened
    * from mode-list entry 1, so paint returns to page 1 and clears the flag. It is false when page
    * 8 was opened from the pre-race menu, so paint returns to page 12.
    */
   private static boolean returnToModeList = true;
   /**
    * The page that was current before the last setState. It is written before the new page's enter
    * step runs, so enter steps and paint can see where the player came from. Pages 10, 17 and 18
    * use it to decide whether to restore a saved cursor.
    */
   private static byte previousState = -1;
   /**
    * One-shot request for paint on pages 8 and 16 to re-sync the car picture from selectedKart,
    * selectedDriver or savedCursors[6]; paint clears it after doing so.
    */
   private static boolean needsRefresh = true;
   /**
    * Wrap width handed to Screen.split for every dialog and intro prompt, so text lines stay
    * inside the dialog box.
    */
   public static int dialogTextWidth = 195;
   public static int screenWidth = 320;
   public static int screenHeight = 180;
   /**
    * Per-car upper limit for each of the four attributes, indexed through mapAttributeIndex like
    * attributeValues. Upgrades on page 8 stop at it; car row 0, attribute 0, for example, starts
    * at 50 and can climb to 100.
    */
   public static int[][] maxAttributeLevels = new int[][]{{100, 55, 50, 65}, {55, 60, 85, 65}, {30, 65, 100, 35}, {90, 70, 20, 40}, {20, 45, 80, 85}, {50, 80, 70, 30}, {85, 15, 75, 100}, {75, 100, 45, 20}};
   /**
    * Cursor positions on the shop page. Entries 0 to 3 are the four visible catalogue rows at x
    * 227. Entries 4 to 8 are bag slots 0 to 4 at x 440, counting upward from y 305 in steps of 50,
    * the same spacing the bag items are painted with.
    */
   private static int[][] menuItemPositions = new int[][]{{227, 106}, {227, 154}, {227, 204}, {227, 253}, {440, 305}, {440, 255}, {440, 205}, {440, 155}, {440, 105}};
   /**
    * Maps page 16's car frame (extraArrow) to iconSprite's frame, which drawCarPortrait then uses
    * as the car-sheet row; car frame 1, for example, shows icon and sheet row 2.
    */
   private static int[] frameIndexMap = new int[]{0, 2, 3, 5, 4, 6, 1, 7};
   private static int[] slotEnabled = new int[]{1, 1, 0, 0, 0, 0, 0, 0};  //判断车车是否解锁
   public static String[] carNames = new String[]{"喜羊羊", "美羊羊", "暖羊羊", "慢羊羊", "沸羊羊", "懒羊羊", "灰太狼", "红太狼", "潇洒哥"};
   /**
    * Maps a carousel or car-sheet position (0 to 8) to the index checked in unlockedFlags;
    * position 1, for example, is unlocked when unlockedFlags[6] is 1.
    */
   private static int[] carSlotOrder = new int[]{0, 6, 1, 5, 4, 3, 2, 7, 8};
   /**
    * Set on page 10 as the selector frame minus 3, giving worlds 0 to 5. selectedRaceIndex (page
    * 17) and selectedChallenge (page 18) are derived from their cursor frames the same way.
    */
   public static int selectedWorld = 0;
   public static int selectedRaceIndex = 0;
   public static int selectedChallenge = 0;
   private byte selectedSlot = 0;
   private boolean pendingLeave = false;
   private boolean pendingEnterAction = false;
   private boolean altListActive = false;
   private int listCursor = 0;
   private byte listScroll = 0;
   private Image horizontalBar = null;
   private Image lastIcon = null;
   private Image carSheetImage = null;
   private Image lockImage = null;
   private String[] helpLines = null;
   private int helpScroll = 0;
   private short[] helpTextBounds;
   {
      helpTextBounds = new short[]{200, 110, 240, 250};
   }
   private int[] helpPageOrder;
   {
      helpPageOrder = new int[]{0, 1, 5, 6, 3, 2, 0, 4};
   }
   private String[] tutorialLines;
   {
      tutorialLines = new String[]{"游戏基本操作:", "赛车加速是自动的，无需操作", "方向键上/数字键2:", "使用星能加速", "方向键下/数字键8:刹车减速", "方向键左/数字键4:赛车左转", "方向键右/数字键6:赛车右转", "确定键/数字键5:使用最下格", "中的道具", "数字键1/数字键3:正反向切换\t", "星能系统:", "游戏中所有的车辆都可以利用", "星星的能量（简称“星能”）", "加速。", "游戏下方的星能槽会显示当前", "储存的星能，赛车加速的时候，", "星能槽内的星能也会快速减少，", "当星能槽为空的时候，会结束", "赛车加速状态。", "星能的累积有以下几个途径", "1.随着时间，星能槽", "会缓慢的汇聚星能。", "2.获取赛道上的星星会", "增加星能。", "3.使用道具星瓶可以", "瞬间大幅增加星能。", "地面设施与障碍:", "加速器:赛车经过的时候可以", "瞬间提速，并保持一段时间的", "冲刺。", "草坪、散沙、石子:赛车经过", "的时候会一直减速，直到离开", "为止。", "水坑、雪泥:赛车经过的时候", "会打滑，方向改变并不易控制。", "道具的获得与使用:", "途径路上的问号袋子可以随机", "获得道具。", "蜗牛迟缓液:可以让前方所有", "的赛车都减速。", "跟踪导弹:直接炸飞第一名。", "昏睡果:让前方可见的赛车手", "立刻睡着。", "防护套装:保护自己不受任何", "不利因素的影响。", "星瓶:立刻让星能槽内的星能", "翻倍。", "铁钉:丢在路面上，碰到的赛", "车会爆胎。", "疯羊菇:丢在路面上，碰到的", "赛车手会眩晕的左右颠倒。", "极速发条:让赛车瞬间加速，", "并维持一段时间。", "除此之外，每个角色会擅长", "不同的道具，当他们使用", "自己擅长的道具时，效果", "还会提升哦！", "积分的范围：", "杯赛和时间赛结束后都会", "计算积分。", "积分的算法：", "积分的主要依据是评价等", "级，在同样评价等级的基", "础上，完成时间越短，", "积分越高。", "总积分：", "所有速度模式下的杯赛积", "分和每个赛道的时间赛积", "分总和就是总积分。", "积分的上传：", "当总积分被更新为更高的", "分数的时候，会提示是否", "上传。", "积分的查看：", "在每个已经获得积分的赛", "道或者杯赛评价旁会显示", "该项目的积分，在积分榜", "单里面可以看到自己的", "总积分。"};
   }
   private static String[] itemDescriptions = new String[]{"可以让前面所有车辆减速，越靠前的车减速时间越长。", "直接轰炸第一名！", "让前方可见的车手美美的睡一觉。", "在一段时间内为自己抵挡几次伤害。", "瞬间提升星能！", "可以放在路上的轮胎杀手。", "丢在路上，可以让撞上的车手晕头转向的超级蘑菇。", "风驰电掣的加速器！", "可以增加一格携带道具的位置。"};
   private static String creditsText = "喜羊羊卡丁车|||版本1.0|©示例公司||示例娱乐科技|有限公司授权|示例信息科技|公司在中国|大陆从事本游戏的|商业运营。||示例信息科技|有限公司同时负|责处理本游戏运营|的相关客户服务及|技术支持。|| 开发商：|示例开发公司||客服电话:|000-00000000|000||客服邮箱:|service@support.example||非常感谢您的使用！||本软件使用 DynaFont。|DynaFont是 DynaComwar|e|Taiwan Inc.的注册商标。||";
   /**
    * Speed class 0 to 3 chosen on page 5; it selects the row read from cupResults and
    * timeTrialStars when the result badges are drawn.
    */
   public static int speedClass = 0;
   /**
    * One remembered cursor per page or page group, restored by enter steps. Entries: 0 main menu,
    * 1 mode list, 2 and 3 the speed list for each value of isSecondMode, 5 car carousel, 6 page
    * 16's car, 7 cup list, 8 world grid, 9 track list, 10 challenge grid, 11 pause menus, 12
    * pre-race grid.
    */
   private static int[] savedCursors = new int[]{1, 1, 13, 8, 2, 0, 0, 3, 3, 2, 0, 0, 3};
   /**
    * Despite the name, this is the volume level 0 to 5 shown by page 4's selector frame. It
    * indexes volumeSteps, and level 0 stops sound entirely.
    */
   public static int musicTrack = 2;
   /**
    * 1 marks an unlocked character or car. Pages 7 and 13 index it through carSlotOrder or
    * slotEnabled, while pages 8 and 16 index it directly with the car frame 0 to 7.
    */
   public static int[] unlockedFlags = new int[]{1, 0, 0, 0, 0, 0, 1, 0, 0};
   /**
    * When true, the speed list cycles frames 13 and 14 instead of 8 to 10. Mode-list entry 5 is
    * skipped and cannot be confirmed, and page 1 draws the lock image over it.
    */
   public static boolean isSecondMode = true;
   /**
    * Gate for page 16: left and right change the car only while this is true.
    */
   public static boolean carSwitchEnabled = false;
   /**
    * Indexed [speedClass][cup 0-2][column]. Column 0 is drawn by drawTierSprite and column 1 by
    * drawLayoutSprite; -1 in a cell means no result, so nothing is drawn.
    */
   public static final short[][][] cupResults = new short[][][]{{{-1, -1}, {-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}, {-1, -1}}};
   /**
    * Four speed-class rows of twelve entries, two per world. Page 17 shows a world's two entries
    * directly, and page 10 shows the lower of the pair as that world's badge.
    */
   public static final short[][] timeTrialStars = new short[][]{
           {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
           {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
           {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
           {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
   /**
    * Row 0 holds 48 entries, eight per world, which page 18 shows one by one and page 10 folds
    * into one badge per world. Page 17 reads this row too; drawSlotSprite uses row 0 for every
    * race mode except 3.
    */
   public static final short[][] challengeStars = new short[][]{
           {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
           {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
   /**
    * Base attributes, four per car row, reached through mapAttributeIndex. drawUpgradeBars uses
    * them directly as bar widths in pixels, and confirming on page 8 adds the bought upgrades into
    * them for good.
    */
   public static int[][] attributeValues = new int[][]{{50, 20, 15, 20}, {20, 20, 40, 25}, {10, 20, 50, 15}, {45, 25, 5, 15}, {5, 15, 25, 40}, {15, 40, 25, 10}, {35, 5, 30, 55}, {20, 50, 15, 5}};
   /**
    * While true, every paint of page 1 raises showIntroText, which offers a first tutorial race.
    * Accepting or declining the offer clears this flag and saves progress, so the offer does not
    * come back.
    */
   public static boolean offerTutorial = true;
   /**
    * Money spent on page 8 upgrades and in the shop; selling a bag item returns half its price.
    */
   public static int coins = 0;
   /**
    * Bag size, 3 to 6. The bag holds at most bagCapacity - 1 items, the shop's leftArrow frame
    * shows the value, and the price of the bag-space item depends on it.
    */
   public static int bagCapacity = 3;
   private static boolean showIntroText = false;
   /**
    * Cup 0 to 2 chosen on page 9, together with speedChoice.
    */
   public static int cupIndex = 0;
   private Vector spriteList = new Vector();
   /**
    * Volume percentage for each musicTrack level, rising in steps of 20 from 0 at level 0 to 100
    * at level 5.
    */
   public static int[] volumeSteps = new int[]{0, 20, 40, 60, 80, 100};
   public static boolean bonusDriverUnlocked = false;
   private long lastFrameTime = 0L;
   private long lastInputTime = 0L;
   /**
    * One row per help page, holding an x,y pair for each text line in order. Line k of page p sits
    * at [2k] and [2k+1], and paint adds 150 to x and 10 + 6k to y.
    */
   private int[][] textPositions = new int[][]{
           {28, 87, 28, 110, 28, 128, 28, 146, 28, 164, 28, 182, 28, 200, 28, 218, 28, 236},
           {28, 77, 28, 208, 28, 229, 28, 248, 28, 269},
           {28, 75, 28, 95, 28, 115, 28, 135, 28, 155},
           {28, 76, 28, 97, 28, 118, 28, 138, 28, 156, 28, 176, 28, 195},
           {28, 76, 28, 96, 28, 116, 28, 136, 28, 156, 28, 176, 28, 196, 28, 216, 28, 236},
           {28, 76, 28, 96, 28, 116, 28, 136, 28, 156, 28, 211},
           {28, 80, 28, 100, 28, 148, 28, 168, 28, 213, 28, 233},
           {28, 80, 28, 100, 28, 136, 28, 156, 28, 213, 28, 233},
           {28, 81, 28, 101, 28, 121, 28, 141}};
   private int[][] textRanges = new int[][]{{0, 8}, {9, 13}, {14, 18}, {19, 25}, {26, 34}, {35, 40}, {41, 46}, {47, 52}, {53, 56}};
   private int currentPage;
   private int textColor;
   /**
    * False forces page 3 to redraw its buffer on the next paint; the help key handler clears it on
    * every page change.
    */
   private boolean pageRendered = false;
   private String[] creditLines;
   /**
    * x, y, width and height of the credits clip area. Lines start at y 95, and the height of 210
    * also limits how far the credits can scroll.
    */
   private short[] creditBounds = new short[]{0, 95, 640, 210};
   /**
    * Pixel offset of the credits, changed 2 at a time. Its top limit is the line count times 25
    * minus 210; for 40 lines that is 790.
    */
   private int creditScroll = 0;
   /**
    * x position of the marquee text. Handlers set it back to Screen.width whenever the highlighted
    * entry changes, so the new text enters again from the right edge.
    */
   private int textScrollX = Screen.width;
   /**
    * Maps page 13's slot (0 to 7) to the selector frame: slots 0 to 3 in the left column use
    * frames 0, 2, 4 and 6, and slots 4 to 7 use the odd frames.
    */
   private int[] cursorOrder = new int[]{0, 2, 4, 6, 1, 3, 5, 7};
   private String[] carNameList = new String[9];
   /**
    * Sprite ids of the nine item icons page 7 shows, one per carousel position, in carousel order.
    */
   private int[] itemIds = new int[]{35, 38, 31, 33, 36, 37, 34, 32, 55};
   /**
    * Second column is the car frame to show for a given selectedKart value.
    */
   private static int[][] speedSlotTable = new int[][]{{0, 0}, {1, 3}, {2, 2}, {3, 4}, {4, 7}, {5, 6}, {6, 1}, {7, 5}};
   /**
    * Second column is the car frame to show for a given selectedDriver value. It swaps 4 and 5
    * and leaves every other slot as it is.
    */
   private int[][] tierSlotTable = new int[][]{{0, 0}, {1, 1}, {2, 2}, {3, 3}, {4, 5}, {5, 4}, {6, 6}, {7, 7}, {8, 8}};
   private int attributeRow = 0;
   private boolean upgradeMode = false;
   /**
    * Points bought but not yet applied for each of the four attributes, always a multiple of 5 or
    * the exact gap up to the cap. They are added into attributeValues only when page 8's upgrade
    * is confirmed.
    */
   private int[] upgradeLevels;
   {
      upgradeLevels = new int[]{0, 0, 0, 0};
   }
   /**
    * Total price of the pending upgrade points in upgradeLevels, shown on page 8 and taken from
    * coins on confirm.
    */
   private int upgradeCost = 0;
   /**
    * Car frame read from extraArrow at the start of every key on pages 8 and 16; all attribute
    * lookups pass it through mapAttributeIndex.
    */
   private int selectedCarType = 0;
   /**
    * While true, the next confirm or back key on the front-end screen only closes the dialog and
    * clears this flag, before any page-specific handling.
    */
   public static boolean confirmPending = false;
   /**
    * Wrapped lines of the open dialog, drawn over whichever page is current by the end of paint.
    */
   public static String[] dialogLines = null;
   /**
    * While true, most navigation keys are ignored, and confirm or back either answer the dialog or
    * close it, depending on the page.
    */
   public static boolean dialogOpen = false;
   /** The main menu's open dialog is entry 2's connect question, not the exit question. */
   private static boolean connectAsked = false;
   /**
    * Both are written on page 9: up and down set trackChoice back to 0, while left and right move
    * it within 0 to 3 when raceMode is 3.
    */
   private static int speedChoice = 0;
   private static int trackChoice = 0;
   /**
    * Shop catalogue of nine sprites built when page 11 is entered. The last entry is extra bag
    * space, and it is removed once bagCapacity reaches 6.
    */
   private Vector shopItems = new Vector();
   public static boolean menuOpen = false;
   /**
    * Becomes false when the bag-space entry is removed, which lowers the catalogue's largest
    * scroll offset from 5 to 4.
    */
   static boolean bagSpaceForSale = true;
   /**
    * Bag contents while the shop is open: seeded from equippedItems when page 11 is entered and
    * written back to equippedItems on the back key.
    */
   private Vector selectedItems = new Vector();
   /**
    * Up to five equipped item sprite ids; -1 marks an empty slot, and empty slots always follow
    * the filled ones.
    */
   public static int[] equippedItems = new int[]{-1, -1, -1, -1, -1};
   /**
    * Both start at -1 until a page assigns them. selectedDriver is set from the carousel or garage
    * slot, and selectedKart from page 16's car frame.
    */
   public static int selectedDriver = -1;
   public static int selectedKart = -1;
   /**
    * Bar strip with three 10-pixel-high rows: y 0 the base bar, y 10 the maximum bar and y 20 the
    * upgraded bar. Each row has a 4-pixel end cap at x 0 and an 11-pixel repeatable segment at x
    * 4.
    */
   private static Image energyLineImage = null;
   /**
    * Page 12 cursor on a 2 by 2 grid. Frames 3 and 2 form the top row, left to right, and frames 1
    * and 0 the bottom row. Confirm on 0 goes back, on 1 opens the shop, on 2 the upgrade page and
    * on 3 starts the race.
    */
   private int preRaceChoice = 0;
   /**
    * While true, paint shows only the backdrop and the animated top banner. It clears the flag
    * once the banner reports it has finished, so each page change that sets it gets a full
    * transition.
    */
   public static boolean needsRepaint = false;
   private int[][] colorSwapTable;
   {
      colorSwapTable = new int[][]{{0, 4, 2, 3}, {2, 1, 3, 0}, {1, 5, 2, 4}};
   }
   /**
    * When true, star challenges (raceMode 4) go to page 18's per-track grid instead of page 17.
    */
   public static boolean scoreChallenge = true;
   /**
    * Race mode chosen on page 1, -1 before any choice. 0 starts the tutorial race directly, 1
    * leads to page 13's garage, 2 to page 9's cup list, and 3 and 4 to page 10's world grid with
    * different badge tables.
    */
   public static int raceMode = -1;
   /**
    * Focused row on page 4: 0 for the volume level, 1 for vibration; paint shows it as
    * rightArrow's frame.
    */
   private static byte volumeIndexByte = 0;

   static {
      int[][] slotAnchors = {{65, 230}, {100, 230}, {135, 230}, {170, 230}, {65, 260}, {100, 260}, {135, 260}, {170, 260}, {120, 299}};
      int[][] textBreaks = {{0, 20, 31, 48, 58, 82, 95, 107, 123, 169}, {254, 271, 283, 302, 314, 327, 337, 350, 364, 390}};
      int[][] textSpans = {{170, 181, 193}, {194, 203, 217}, {218, 233, 253}, {391, 410, 429}, {420, 431, 445}, {446, 461, 489}};
      int[][] slotOrders = {{0, 2, 3, 5, 4, 1}, {1, 4, 2, 3, 5, 0}};
      int[] stateSlots = {-1, -1, -1, -1, 0, 1, 4, 5, 2, -1, 3};
      int[][] slotPairs = {{0, 2}, {3, 5}, {4, 1}, {1, 4}, {2, 3}, {5, 0}};
      int[] carOrder = {0, 1, 5, 3, 4, 2, 6, 7};
      int[] nameOrder = {0, 2, 6, 5, 4, 3, 1, 7, 8};
      int[] itemOrder = {4, 7, 0, 2, 5, 6, 3, 1};
      boolean[] toggles = {false, false};
      int[] timeLimits = {600, 300, 150, 120, 60, 0};
      int[] rankColors = {16172088, 12815400, 9727001, 8214545, 6242312};
   }

   public KartMenuScreen(GameCanvas host) {
      int[] origin = {114, 203};
      int[] stateOrder = {-1, -1, -1, 0, 1, 4, 5, 3, 2, 6, 7};
      int[][] spanTable = {{13, 96, 15, 97, 17, 98, 12, 99, 14, 100, 16, 101}, {4, 109, 6, 110, 8, 111, 3, 112, 5, 113, 7, 114}, {106, 183, 107, 181, 109, 183, 110, 181, 112, 183, 113, 181}, {156, 247, 157, 245, 159, 247, 160, 245, 162, 247, 163, 245}, {5, 77, 7, 76, 9, 75, 5, 74, 7, 73, 9, 72}, {167, 182, 168, 184, 169, 186, 165, 184, 166, 186, 167, 188}};
      this.gameHost = host;
      // itemSprites is static, so building another menu instance replaces the array filled by an
      // earlier one.
      itemSprites = new Sprite[9];
   }

   /**
    * Runs one step of a staged load or unload, chosen by command. 10 empties the resource cache,
    * and 20 builds the banner, backdrop and dialog sprites. 95 opens the first page, and 99
    * releases the cache and, when coming from screen 0, starts the title music and saves.
    */
   public final void loadStep(int command) {
      switch(command) {
      case 10:
         sharedResources.cache.clear();
         return;
      case 20:
         Screen.loadImage("m_karting_30");
         // Any earlier banner is released before being replaced, so running this step twice does
         // not leave a sprite behind; the backdrop and dialog sprite follow the same pattern.
         if (topBanner != null) {
            topBanner.release();
            topBanner = null;
         }

         topBanner = new Sprite(sharedResources, (short)56);
         topBanner.setFrame(0);
         if (backdrop != null) {
            backdrop.release();
            backdrop = null;
         }

         backdrop = new Sprite(sharedResources, (short)8);
         backdrop.setFrame(0);
         if (dialogSprite != null) {
            dialogSprite.release();
            dialogSprite = null;
         }

         dialogSprite = new Sprite(sharedResources, (short)52);
         dialogSprite.setFrame(0);
         return;
      case 95:
         // After the race screen (previous screen 4), the page reopened is RaceScene.exitCode.
         // Otherwise the main menu opens, except while screenId is 0, when no page is set yet.
         if (GameCanvas.prevScreenId == 4) {
            this.setState(RaceScene.exitCode);
         } else {
            if (GameCanvas.screenId == 0) {
               return;
            }

            this.setState((byte)0);
         }
         break;
      case 99:
         sharedResources.cache.release();
         // Music starts here only when arriving from screen 0, looping (-1) at the saved volume
         // level, and progress is saved right after.
         if (GameCanvas.prevScreenId == 0) {
            Sound.play("op.mid", -1);
            Sound.enabled = true;
            Sound.setVolume(volumeSteps[musicTrack]);
            RaceScene.saveProgress();
         }
      }

   }

   /**
    * Releases the shared sprites that loadStep 20 built, plus spriteList. Per-page sprites are
    * released separately by releaseCurrentSprites when a page is left.
    */
   public final void releaseSprites() {
      for(int i = 0; i < this.spriteList.size(); ++i) {
         Sprite sprite = (Sprite)this.spriteList.elementAt(i);
         sprite.release();
      }

      if (dialogSprite != null) {
         dialogSprite.release();
         dialogSprite = null;
      }

      if (topBanner != null) {
         topBanner.release();
         topBanner = null;
      }

      if (backdrop != null) {
         backdrop.release();
         backdrop = null;
      }

      this.spriteList.removeAllElements();
      this.listScroll = 0;
   }

   /**
    * The order matters. The old page's exit step runs first, so its sprites are freed before the
    * new page's enter step reuses the same static fields. previousState is written before the
    * enter step, so enter steps can see where the player came from.
    */
   public final void setState(byte newState) {
      this.transitionState(screenState, false);
      previousState = screenState;
      screenState = newState;
      this.transitionState(screenState, true);
   }

   /**
    * With enter true, builds the sprites and images the page needs. With enter false, every page
    * does the same thing and calls releaseCurrentSprites. State -1, which is passed on the very
    * first setState, matches no case and does nothing.
    */
   private void transitionState(int state, boolean enter) {
      switch(state) {
      case 0:
         if (enter) {
            // Main menu: rightArrow is the menu background and selector the highlighted entry,
            // restored from savedCursors[0]. Keys move it only between frame 1 and the last frame.
            rightArrow = new Sprite(sharedResources, (short)63);
            rightArrow.setFrame(0);
            selector = new Sprite(sharedResources, (short)64);
            selector.setFrame(savedCursors[0]);
         } else {
            this.releaseCurrentSprites();
         }
         break;
      case 1:
         if (enter) {
            // Mode list: leftArrow is the entry cursor restored from savedCursors[1], and
            // rightArrow is the same sprite at frame 0 as the background. selector is the dialog
            // box used by the tutorial prompt, and lockImage covers entry 5 when isSecondMode is
            // true.
            rightArrow = new Sprite(sharedResources, (short)65);
            rightArrow.setFrame(0);
            leftArrow = new Sprite(sharedResources, (short)65);
            leftArrow.setFrame(savedCursors[1]);
            selector = new Sprite(sharedResources, (short)52);
            selector.setFrame(0);
            this.lockImage = Screen.loadImage("lock", GameCanvas.loader);
         } else {
            this.releaseCurrentSprites();
         }
         break;
      case 2:
         if (enter) {
            this.lastIcon = Screen.loadImage("last");
         } else {
            this.releaseCurrentSprites();
         }
         break;
      case 3:
         if (enter) {
            // Help and volume pages rebuild their own banner and backdrop, because they can also
            // be opened from the in-race pause pages 14 and 15, which build neither.
            if (topBanner != null) {
               topBanner.release();
               topBanner = null;
            }

            headerSprite = new Sprite(sharedResources, (short)57);
            headerSprite.setFrame(7);
            topBanner = new Sprite(sharedResources, (short)56);
            topBanner.setFrame(0);
            if (backdrop != null) {
               backdrop.release();
               backdrop = null;
            }

            backdrop = new Sprite(sharedResources, (short)8);
            backdrop.setFrame(0);
            selector = new Sprite(sharedResources, (short)70);
            selector.setFrame(0);
            leftArrow = new Sprite(sharedResources, (short)58);
            leftArrow.setFrame(2);
            rightArrow = new Sprite(sharedResources, (short)58);
            rightArrow.setFrame(3);
            // Buffer the size of Screen's back buffer; page 3's paint draws the whole page into it
            // once per page change.
            this.bufferImage = Image.createImage(Screen.bufferWidth, Screen.bufferHeight);
            this.bufferGraphics = this.bufferImage.getGraphics();
         } else {
            this.releaseCurrentSprites();
         }
         break;
      case 4:
         if (enter) {
            // Settings are loaded first, because the selector frame shows musicTrack and
            // leftArrow's frame shows the vibration setting.
            RaceScene.loadSettings();
            if (topBanner != null) {
               topBanner.release();
               topBanner = null;
            }

            headerSprite = new Sprite(sharedResources, (short)57);
            headerSprite.setFrame(8);
            topBanner = new Sprite(sharedResources, (short)56);
            topBanner.setFrame(0);
            if (backdrop != null) {
               backdrop.release();
               backdrop = null;
            }

            backdrop = new Sprite(sharedResources, (short)8);
            backdrop.setFrame(0);
            selector = new Sprite(sharedResources, (short)25);
            selector.setFrame(musicTrack);
            leftArrow = new Sprite(sharedResources, (short)26);
            if (Screen.vibrationOn) {
               leftArrow.setFrame(1);
            } else {
               leftArrow.setFrame(0);
            }

            rightArrow = new Sprite(sharedResources, (short)62);
            rightArrow.setFrame(0);
         } else {
            this.releaseCurrentSprites();
         }
         break;
      case 5:
         if (enter) {
            headerSprite = new Sprite(sharedResources, (short)57);
            headerSprite.setFrame(3);
            selector = new Sprite(sharedResources, (short)7);
            // The two speed lists use different frame ranges, so each keeps its own saved cursor,
            // savedCursors[2] or savedCursors[3].
            if (isSecondMode) {
               selector.setFrame(savedCursors[2]);
            } else if (!isSecondMode) {
               selector.setFrame(savedCursors[3]);
            }
         } else {
            this.releaseCurrentSprites();
         }
         break;
      case 6:
         if (enter) {
            headerSprite = new Sprite(sharedResources, (short)57);
            headerSprite.setFrame(9);
            leftArrow = new Sprite(sharedResources, (short)58);
            leftArrow.setFrame(0);
            rightArrow = new Sprite(sharedResources, (short)58);
            rightArrow.setFrame(1);
         } else {
            this.releaseCurrentSprites();
         }
         break;
      case 7:
         if (enter) {
            selector = new Sprite(sharedResources, (short)4);
            selector.setFrame(2);
            headerSprite = new Sprite(sharedResources, (short)57);
            headerSprite.setFrame(0);
            this.carSheetImage = Screen.loadImage("m_karting_27", GameCanvas.loader);
            selector = new Sprite(sharedResources, (short)4);
            selector.setFrame(2);
            leftArrow = new Sprite(sharedResources, (short)20);
            // The carousel shows three cars: leftArrow the previous one, rightArrow the current
            // one and extraArrow the next, with positions wrapping between 8 and 0. For
            // savedCursors[5] of 0, the frames are 8, 0 and 1.
            if (savedCursors[5] == 0) {
               leftArrow.setFrame(8);
            } else {
               leftArrow.setFrame(savedCursors[5] - 1);
            }

            rightArrow = new Sprite(sharedResources, (short)20);
            rightArrow.setFrame(savedCursors[5]);
            extraArrow = new Sprite(sharedResources, (short)20);
            if (savedCursors[5] == 8) {
               extraArrow.setFrame(0);
            } else {
               extraArrow.setFrame(savedCursors[5] + 1);
            }

            optionSprite = new Sprite(sharedResources, (short)67);
            optionSprite.setFrame(0);
            // Placeholder driver until the first key on this page; the page 7 key handler
            // recomputes selectedDriver from the centre frame before acting on any key.
            selectedDriver = 3;

            // One icon per carousel position, taken from itemIds; paint shows only the centre
            // car's icon, and only when that car is unlocked.
            for(int i = 0; i < 9; ++i) {
               itemSprites[i] = new Sprite(sharedResources, (short)this.itemIds[i]);
               itemSprites[i].setFrame(0);
            }

            this.carNameList[0] = "喜羊羊";
            this.carNameList[2] = "美羊羊";
            this.carNameList[3] = "懒羊羊";
            this.carNameList[4] = "沸羊羊";
            this.carNameList[5] = "慢羊羊";
            this.carNameList[7] = "红太狼";
            this.carNameList[1] = "灰太狼";
            this.carNameList[6] = "暖羊羊";
            this.carNameList[8] = "潇洒哥";
         } else {
            this.releaseCurrentSprites();
         }
         break;
      case 8:
         if (enter) {
            // The upgrade page keeps a backdrop that already exists and builds one only when none
            // is loaded.
            if (backdrop == null) {
               backdrop = new Sprite(sharedResources, (short)8);
               backdrop.setFrame(0);
            }

            // leftArrow starts at frame 3, the first of the four row frames (3 to 6) used in
            // upgrade mode. extraArrow is the car picture whose frame selects the car.
            selector = new Sprite(sharedResources, (short)11);
            selector.setFrame(0);
            headerSprite = new Sprite(sharedResources, (short)57);
            headerSprite.setFrame(1);
            leftArrow = new Sprite(sharedResources, (short)11);
            leftArrow.setFrame(3);
            extraArrow = new Sprite(sharedResources, (short)51);
            extraArrow.setFrame(0);
            // The key handler and the paint code both move and draw rightArrow, the car's plate.
            rightArrow = new Sprite(sharedResources, (short)9);
            rightArrow.setFrame(0);
            Screen.loadImage("m_eneryline0", GameCanvas.loader);
            energyLineImage = Screen.loadImage("m_eneryline1", GameCanvas.loader);
         } else {
            this.releaseCurrentSprites();
         }
         break;
      case 9:
         if (enter) {
            // Cup list: the selector starts on the saved cup frame, 3 to 5. The three sprites
            // built from ids 0, 1 and 2 are the ones drawTierSprite chooses between, and
            // iconSprite supplies drawLayoutSprite's frames 0 to 3.
            selector = new Sprite(sharedResources, (short)6);
            selector.setFrame(savedCursors[7]);
            leftArrow = new Sprite(sharedResources, 0);
            leftArrow.setFrame(0);
            rightArrow = new Sprite(sharedResources, 1);
            rightArrow.setFrame(0);
            extraArrow = new Sprite(sharedResources, 2);
            extraArrow.setFrame(0);
            iconSprite = new Sprite(sharedResources, (short)59);
            iconSprite.setFrame(0);
         } else {
            this.releaseCurrentSprites();
         }
         break;
      case 10:
         if (enter) {
            // The world cursor is restored only when coming back from pages 17 or 18; otherwise it
            // starts on frame 3, world 0. leftArrow is the badge sprite the draw helpers paint
            // with.
            selector = new Sprite(sharedResources, (short)74);
            if (previousState == 17 || previousState == 18) {
               selector.setFrame(savedCursors[8]);
            } else {
               selector.setFrame(3);
            }

            leftArrow = new Sprite(sharedResources, (short)59);
            leftArrow.setFrame(0);
         } else {
            this.releaseCurrentSprites();
         }
         break;
      case 11:
         if (enter) {
            Sprite sprite;
            // Each equipped id is turned back into a sprite, so the bag shows what was equipped
            // when the shop opens.
            for(int i = 0; i < 5; ++i) {
               if (equippedItems[i] != -1) {
                  sprite = new Sprite(sharedResources, (short)equippedItems[i]);
                  sprite.setFrame(0);
                  this.selectedItems.addElement(sprite);
               }
            }

            // leftArrow shows the bag size through its frame, and iconSprite is the cursor.
            // rightArrow and extraArrow are the up and down scroll arrows, and extraSprite is
            // drawn over the page at frame 7.
            selector = new Sprite(sharedResources, (short)15);
            selector.setFrame(0);
            leftArrow = new Sprite(sharedResources, (short)15);
            leftArrow.setFrame(3);
            rightArrow = new Sprite(sharedResources, (short)58);
            rightArrow.setFrame(0);
            extraArrow = new Sprite(sharedResources, (short)58);
            extraArrow.setFrame(1);
            iconSprite = new Sprite(sharedResources, (short)16);
            iconSprite.setFrame(0);
            extraSprite = new Sprite(sharedResources, (short)15);
            extraSprite.setFrame(7);

            // Catalogue ids run from 31 to 39. getItemPrice knows each of them, and id 39, the
            // last entry, is the bag-space item.
            for(int i = 0; i < 9; ++i) {
               sprite = new Sprite(sharedResources, (short)(i + 31));
               sprite.setFrame(0);
               this.shopItems.addElement(sprite);
            }
         } else {
            this.releaseCurrentSprites();
         }
         break;
      case 12:
         if (enter) {
            rightArrow = new Sprite(sharedResources, (short)23);
            rightArrow.setFrame(savedCursors[12]);
         } else {
            this.releaseCurrentSprites();
         }
         break;
      case 13:
         if (enter) {
            selector = new Sprite(sharedResources, (short)28);
            selector.setFrame(0);
            headerSprite = new Sprite(sharedResources, (short)57);
            headerSprite.setFrame(2);
            this.carSheetImage = Screen.loadImage("m_karting_27", GameCanvas.loader);
         } else {
            this.releaseCurrentSprites();
         }
         break;
      case 14:
         if (enter) {
            selector = new Sprite(sharedResources, (short)10);
            selector.setFrame(savedCursors[11]);
            if (dialogSprite != null) {
               dialogSprite.release();
               dialogSprite = null;
            }

            dialogSprite = new Sprite(sharedResources, (short)52);
            dialogSprite.setFrame(0);
         } else {
            this.releaseCurrentSprites();
         }
         break;
      case 15:
         if (enter) {
            selector = new Sprite(sharedResources, (short)17);
            selector.setFrame(savedCursors[11]);
            if (dialogSprite != null) {
               dialogSprite.release();
               dialogSprite = null;
            }

            dialogSprite = new Sprite(sharedResources, (short)52);
            dialogSprite.setFrame(0);
         } else {
            this.releaseCurrentSprites();
         }
         break;
      case 16:
         if (enter) {
            leftArrow = new Sprite(sharedResources, (short)5);
            leftArrow.setFrame(6);
            extraArrow = new Sprite(sharedResources, (short)51);
            extraArrow.setFrame(0);
            iconSprite = new Sprite(sharedResources, (short)20);
            iconSprite.setFrame(0);
            rightArrow = new Sprite(sharedResources, (short)9);
            rightArrow.setFrame(0);
            Screen.loadImage("m_eneryline0", GameCanvas.loader);
            energyLineImage = Screen.loadImage("m_eneryline1", GameCanvas.loader);
            // A menu rebuilt after a race reaches this page without passing page 7.
            this.carSheetImage = Screen.loadImage("m_karting_27", GameCanvas.loader);
         } else {
            this.releaseCurrentSprites();
         }
         break;
      case 17:
         if (enter) {
            // The track cursor is restored only when returning from the pre-race menu (page 12);
            // otherwise it starts on frame 2, the first track. Page 18 below follows the same rule
            // with frame 3.
            selector = new Sprite(sharedResources, (short)61);
            if (previousState == 12) {
               selector.setFrame(savedCursors[9]);
            } else {
               selector.setFrame(2);
            }

            leftArrow = new Sprite(sharedResources, (short)59);
            leftArrow.setFrame(0);
         } else {
            this.releaseCurrentSprites();
         }
         break;
      case 18:
         if (enter) {
            selector = new Sprite(sharedResources, (short)60);
            if (previousState == 12) {
               selector.setFrame(savedCursors[10]);
            } else {
               selector.setFrame(3);
            }

            leftArrow = new Sprite(sharedResources, (short)59);
            leftArrow.setFrame(0);
         } else {
            this.releaseCurrentSprites();
         }
         break;
      case 19:
         if (enter) {
            // The overlay starts unscrolled, with its first line at y 340, and paint moves it up
            // one pixel per frame.
            this.helpScroll = 0;
            // Help text is picked by the chosen character: string 481 plus a per-character offset
            // from helpPageOrder. selectedDriver must already be 0-7 here.
            this.helpLines = Screen.split(sharedResources.texts.get(481 + this.helpPageOrder[selectedDriver], false), '|', 240);
            this.horizontalBar = Screen.loadImage("heng");
         } else {
            this.releaseCurrentSprites();
         }
      }

   }

   /**
    * Runs on every page exit. It first copies unlock flags into slotEnabled, using the same order
    * as carSlotOrder's first eight entries, so page 13 reflects new unlocks. It then releases and
    * clears every per-page sprite, image and list, so the next enter step starts from empty
    * fields.
    */
   public final void releaseCurrentSprites() {
      // refresh the garage slot table from the unlock table
      slotEnabled[0] = unlockedFlags[0];
      slotEnabled[1] = unlockedFlags[6];
      slotEnabled[2] = unlockedFlags[1];
      slotEnabled[3] = unlockedFlags[5];
      slotEnabled[4] = unlockedFlags[4];
      slotEnabled[5] = unlockedFlags[3];
      slotEnabled[6] = unlockedFlags[2];
      slotEnabled[7] = unlockedFlags[7];
      if (headerSprite != null) {
         headerSprite.release();
         headerSprite = null;
      }

      if (selector != null) {
         selector.release();
         selector = null;
      }

      if (leftArrow != null) {
         leftArrow.release();
         leftArrow = null;
      }

      if (rightArrow != null) {
         rightArrow.release();
         rightArrow = null;
      }

      if (extraArrow != null) {
         extraArrow.release();
         extraArrow = null;
      }

      if (iconSprite != null) {
         iconSprite.release();
         iconSprite = null;
      }

      if (extraSprite != null) {
         extraSprite.release();
         extraSprite = null;
      }

      // All nine item slots are cleared even if empty, because the shop page leaves references to
      // its own sprites in entries 0 and 1.
      for(int i = 0; i < 9; ++i) {
         if (itemSprites[i] != null) {
            itemSprites[i].release();
         }

         itemSprites[i] = null;
      }

      if (optionSprite != null) {
         optionSprite.release();
         optionSprite = null;
      }

      // Images are only dropped, not released; setting the buffer to null also ends page 3's
      // off-screen drawing.
      energyLineImage = null;
      this.horizontalBar = null;

      for(int i = 0; i < this.shopItems.size(); ++i) {
         Sprite sprite = (Sprite)this.shopItems.elementAt(i);
         sprite.release();
      }

      this.shopItems.removeAllElements();
      this.bufferImage = null;
      this.bufferGraphics = null;
      this.lastIcon = null;
      this.lockImage = null;
   }

   /**
    * Marquee: draws the text at textScrollX and then moves it 2 pixels left for the next paint.
    * Once the text's right end has passed the left edge (x below minus the text width), it jumps
    * back to Screen.width. The speed therefore follows the paint rate.
    */
   private void drawScrollingText(Graphics graphics, String text, int y) {
      Screen.drawText(graphics, text, this.textScrollX, y, 16777215, 0);
      if (this.textScrollX < -Screen.font.stringWidth(text)) {
         this.textScrollX = Screen.width;
      } else {
         this.textScrollX -= 2;
      }

   }

   /**
    * Returns the car-sheet column for a garage slot: 2 for the highlighted slot, which takes
    * precedence, 1 for an unlocked slot and 0 for a locked one.
    */
   private int getSlotStatus(int index) {
      if (this.selectedSlot == index) {
         return 2;
      } else {
         return slotEnabled[index] == 1 ? 1 : 0;
      }
   }

   private void drawCarSlots(Graphics graphics, short[][] slots) {
      // Two tracks per world sit at entries world*2 and world*2 + 1; world 2, for example, shows
      // entries 4 and 5 at y 140 and 220.
      drawSlotSprite(graphics, slots, selectedWorld << 1, 438, 140);
      drawSlotSprite(graphics, slots, (selectedWorld << 1) + 1, 438, 220);
   }

   private static void drawSlotSprite(Graphics graphics, short[][] slots, int index, int x, int y) {
      // The speed-class row is used only for raceMode 3; every other mode reads row 0. A value of
      // -1 draws nothing and 0 to 3 pick leftArrow's frame, so the current page must have built
      // leftArrow as the badge sprite.
      short slot = slots[raceMode == 3 ? speedClass : 0][index];

      switch(slot) {
      case -1:
         return;
      case 0:
         leftArrow.setFrame(0);
         leftArrow.paint(graphics, x, y, null);
         return;
      case 1:
         leftArrow.setFrame(1);
         leftArrow.paint(graphics, x, y, null);
         return;
      case 2:
         leftArrow.setFrame(2);
         leftArrow.paint(graphics, x, y, null);
         return;
      case 3:
         leftArrow.setFrame(3);
         leftArrow.paint(graphics, x, y, null);
      default:
      }
   }

   /**
    * Eight badges per track, at selectedWorld * 8 + 0..7, laid out in two columns of four rows.
    */
   private void drawRowSlots(Graphics graphics, short[][] slots) {
      // For world 1, the badges are entries 8 to 15: even entries in the x 285 column and odd ones
      // in the x 439 column, on rows at y 125, 179, 232 and 287.
      drawSlotSprite(graphics, slots, selectedWorld << 3, 285, 125);
      drawSlotSprite(graphics, slots, (selectedWorld << 3) + 1, 439, 125);
      drawSlotSprite(graphics, slots, (selectedWorld << 3) + 2, 285, 179);
      drawSlotSprite(graphics, slots, (selectedWorld << 3) + 3, 439, 179);
      drawSlotSprite(graphics, slots, (selectedWorld << 3) + 4, 285, 232);
      drawSlotSprite(graphics, slots, (selectedWorld << 3) + 5, 439, 232);
      drawSlotSprite(graphics, slots, (selectedWorld << 3) + 6, 285, 287);
      drawSlotSprite(graphics, slots, (selectedWorld << 3) + 7, 439, 287);
   }

   private void drawCarPortrait(Graphics graphics, int index, int x, int y) {
      // The car sheet is a grid of 3 columns by 9 rows, and each cell is one third of the sheet's
      // width and one ninth of its height.
      int frameWidth = this.carSheetImage.getWidth() / 3;
      int frameHeight = this.carSheetImage.getHeight() / 9;
      // Row index shows that car; column 1 is the normal picture for an unlocked car, column 0 the
      // locked one. The cell is drawn 50 pixels left of x.
      if (unlockedFlags[carSlotOrder[index]] == 1) {
         Screen.drawRegion(graphics, this.carSheetImage, x - 50, y, frameWidth, index * frameHeight, frameWidth, frameHeight, 0);
      } else {
         Screen.drawRegion(graphics, this.carSheetImage, x - 50, y, 0, index * frameHeight, frameWidth, frameHeight, 0);
      }

   }

   /**
    * Clears only the pending points. Callers reset upgradeCost and attributeRow themselves where
    * needed, so cost and levels stay in step.
    */
   private void resetUpgradeBonuses() {
      for(int i = 0; i < this.upgradeLevels.length; ++i) {
         this.upgradeLevels[i] = 0;
      }

   }

   /**
    * Maps a car frame to its attribute row by swapping 3 and 4 and keeping 0 to 2 and 5 to 7. Any
    * other value falls to row 0.
    */
   private static int mapAttributeIndex(int carType) {
      int mapped = 0;
      switch(carType) {
      case 0:
         mapped = 0;
         break;
      case 1:
         mapped = 1;
         break;
      case 2:
         mapped = 2;
         break;
      case 3:
         mapped = 4;
         break;
      case 4:
         mapped = 3;
         break;
      case 5:
         mapped = 5;
         break;
      case 6:
         mapped = 6;
         break;
      case 7:
         mapped = 7;
      }

      return mapped;
   }

   /**
    * The garage attributes (base plus bought steps) of kart index engine, as selectedKart holds
    * it: the row that pages 8 and 16 show for that car.
    */
   static int[] carAttributes(int engine) {
      // Trace for kart 3: speedSlotTable[3][1] is 4, and mapAttributeIndex(4) gives row 3 of
      // attributeValues.
      return attributeValues[mapAttributeIndex(speedSlotTable[engine][1])];
   }

   // each attribute row draws the maximum bar, then the upgraded bar, then the base bar on top
   private void drawUpgradeBars(Graphics graphics) {
      for(int i = 0; i < attributeValues[mapAttributeIndex(this.selectedCarType)].length; ++i) {
         int baseWidth = attributeValues[mapAttributeIndex(this.selectedCarType)][i];
         int maxWidth = maxAttributeLevels[mapAttributeIndex(this.selectedCarType)][i];
         int upgradeLevel = this.upgradeLevels[i];
         // Attribute rows are 26 pixels apart starting at y 232; all three bars of a row begin at
         // x 303, so later bars cover earlier ones.
         int barY = 232 + i * 26;
         int barX = 303;
         Graphics g = graphics;

         // A bar of width w is a 4-pixel cap, (w - 8) / 11 whole segments, a partial segment for
         // the remainder, and a closing cap drawn with transform 2. For w = 50: 42 inner pixels, 3
         // segments (33), 9 remainder and the end cap at x + 46, so the bar spans exactly 50
         // pixels.
         int totalWidth = maxWidth - 8;
         int segmentCount = totalWidth / 11;
         Screen.drawRegion(g, energyLineImage, barX, barY, 0, 10, 4, 10, 0);

         for(int j = 0; j < segmentCount; ++j) {
            Screen.drawRegion(g, energyLineImage, barX + 4 + j * 11, barY, 4, 10, 11, 10, 0);
         }

         Screen.drawRegion(g, energyLineImage, barX + segmentCount * 11 + 4, barY, 4, 10, totalWidth - segmentCount * 11, 10, 0);
         Screen.drawRegion(g, energyLineImage, barX + totalWidth + 4, barY, 0, 10, 4, 10, 2);
         if (upgradeLevel > 0) {
            // The upgraded bar is base plus pending points wide, so it shows only past the end of
            // the base bar drawn over it next.
            int bonusWidth = baseWidth + upgradeLevel - 8;
            segmentCount = bonusWidth / 11;
            Screen.drawRegion(g, energyLineImage, barX, barY, 0, 20, 4, 10, 0);

            for(int j = 0; j < segmentCount; ++j) {
               Screen.drawRegion(g, energyLineImage, barX + 4 + j * 11, barY, 4, 20, 11, 10, 0);
            }

            Screen.drawRegion(g, energyLineImage, barX + segmentCount * 11 + 4, barY, 4, 20, bonusWidth - segmentCount * 11, 10, 0);
            Screen.drawRegion(g, energyLineImage, barX + bonusWidth + 4, barY, 0, 20, 4, 10, 2);
         }

         // The base bar is drawn last, on top, leaving only the upgraded and maximum parts visible
         // to its right.
         int baseBarWidth = baseWidth - 8;
         segmentCount = baseBarWidth / 11;
         Screen.drawRegion(g, energyLineImage, barX, barY, 0, 0, 4, 10, 0);

         for(int j = 0; j < segmentCount; ++j) {
            Screen.drawRegion(g, energyLineImage, barX + 4 + j * 11, barY, 4, 0, 11, 10, 0);
         }

         Screen.drawRegion(g, energyLineImage, barX + segmentCount * 11 + 4, barY, 4, 0, baseBarWidth - segmentCount * 11, 10, 0);
         Screen.drawRegion(g, energyLineImage, barX + baseBarWidth + 4, barY, 0, 0, 4, 10, 2);
      }

   }

   /**
    * The cup index also serves as the frame, so each of the three sprites needs one frame per cup.
    * Every result is painted at x 211, at the y the caller passes.
    */
   private static void drawTierSprite(Graphics graphics, int index, int x, int y) {
      // Paints the cup result for one cup row using column 0 of cupResults. Values 0-2 pick which
      // of three sprites draws it, and -1 draws nothing.
      short slot = cupResults[speedClass][index][0];

      switch(slot) {
      case -1:
         return;
      case 0:
         leftArrow.setFrame(index);
         leftArrow.paint(graphics, 211, y, null);
         return;
      case 1:
         rightArrow.setFrame(index);
         rightArrow.paint(graphics, 211, y, null);
         return;
      case 2:
         extraArrow.setFrame(index);
         extraArrow.paint(graphics, 211, y, null);
      default:
      }
   }

   private static void drawLayoutSprite(Graphics graphics, short[][][] layouts, int index, int x, int y) {
      // Reads column 1 of the cup result and paints iconSprite at that frame at x 439; -1 or any
      // value outside 0 to 3 draws nothing.
      short slot = layouts[speedClass][index][1];
      switch(slot) {
      case -1:
         return;
      case 0:
         iconSprite.setFrame(0);
         iconSprite.paint(graphics, 439, y, null);
         return;
      case 1:
         iconSprite.setFrame(1);
         iconSprite.paint(graphics, 439, y, null);
         return;
      case 2:
         iconSprite.setFrame(2);
         iconSprite.paint(graphics, 439, y, null);
         return;
      case 3:
         iconSprite.setFrame(3);
         iconSprite.paint(graphics, 439, y, null);
      default:
      }
   }

   private static void drawMinSlot(Graphics graphics, short[][] slots, int index, int x, int y) {
      // Shows the lower of two neighbouring entries. Values 2 and 1 draw frame 1, and a -1 in
      // either entry wins, so a world gets a badge only once both its tracks have a result.
      short slot = slots[speedClass][index] > slots[speedClass][index + 1] ? slots[speedClass][index + 1] : slots[speedClass][index];
      switch(slot) {
      case -1:
         return;
      case 0:
         leftArrow.setFrame(0);
         leftArrow.paint(graphics, x, y, null);
         return;
      case 1:
         leftArrow.setFrame(1);
         leftArrow.paint(graphics, x, y, null);
         return;
      case 2:
         leftArrow.setFrame(2);
         leftArrow.paint(graphics, x, y, null);
         return;
      case 3:
         leftArrow.setFrame(3);
         leftArrow.paint(graphics, x, y, null);
      default:
      }
   }

   private static void drawMinAcrossRow(Graphics graphics, short[][] slots, int index, int x, int y) {
      short minSlot = slots[0][index];
      // With selectedRaceIndex 0, the minimum covers all eight entries from index on, one world's
      // whole block. Otherwise only the first pair is compared. As in drawMinSlot, any -1 hides
      // the badge.
      if (selectedRaceIndex == 0) {
         for(short i = 1; i < 8; ++i) {
            if (minSlot > slots[0][index + i]) {
               minSlot = slots[0][index + i];
            }
         }
      } else {
         minSlot = slots[0][index] > slots[0][index + 1] ? slots[0][index + 1] : slots[0][index];
      }

      switch(minSlot) {
      case -1:
         return;
      case 0:
         leftArrow.setFrame(0);
         leftArrow.paint(graphics, x, y, null);
         return;
      case 1:
         leftArrow.setFrame(1);
         leftArrow.paint(graphics, x, y, null);
         return;
      case 2:
         leftArrow.setFrame(2);
         leftArrow.paint(graphics, x, y, null);
         return;
      case 3:
         leftArrow.setFrame(3);
         leftArrow.paint(graphics, x, y, null);
      default:
      }
   }

   /**
    * Entry point for key presses. Raw codes are first folded into actions; codes left unmapped
    * pass through, and 6 is also used as an action. The action is then dispatched by page.
    */
   public final void handleKeyAction(int code) {
      // map raw key codes onto menu actions: 0 up, 1 right, 2 down, 3 left, 4 confirm
      int action;
      if (code == 12 || code == 0) {
         action = 0;
      } else if (code == 14 || code == 3) {
         action = 3;
      } else if (code == 16 || code == 1) {
         action = 1;
      } else if (code == 18 || code == 2) {
         action = 2;
      } else if (code == 15 || code == 4 || code == 5) {
         action = 4;
      } else {
         // Other raw codes pass through unchanged; 6 acts as back on every page.
         action = code;
      }

      // Screen 5 is the front-end, where every page is handled below; on any other screen, keys go
      // to handleMenuKey for the in-race pages.
      if(GameCanvas.screenId == 5) {
         // A pending confirmation takes the key before page handling: confirm or back just close
         // the dialog and clear the flag.
         if(confirmPending && (action == 4 || action == 6)) {
            dialogOpen = false;
            confirmPending = false;
            GameCanvas.clearInput();
            return;
         }

         switch(screenState) {
         case 0://主画面选择
            this.lastInputTime = System.currentTimeMillis();
            switch(action) {
            case 0:
               if(!dialogOpen) {
                  // Up and down wrap between frame 1 and the last frame, so frame 0 is never
                  // highlighted; the dialog freezes the cursor.
                  if(selector.frameIndex == 1) {
                     selector.setFrame(selector.getFrameCount() - 1);
                  } else {
                     selector.setFrame(selector.frameIndex - 1);
                  }
               }
               break;
            case 2:
               if(!dialogOpen) {
                  if(selector.frameIndex == selector.getFrameCount() - 1) {
                     selector.setFrame(1);
                  } else {
                     selector.setFrame(selector.frameIndex + 1);
                  }
               }
               break;
            case 4:
               // With a dialog open, confirm acts on the dialog: the exit question (the back key's,
               // from any entry) saves, stops music and goes to the end page (2). Entry 2's connect
               // question opens the link and quits.
               if(dialogOpen && !connectAsked) {
                  dialogOpen = false;
                  RaceScene.saveProgress();
                  Sound.stop();
                  this.setState((byte)2);
                  break;
               }

               if(dialogOpen) {
                  Screen.openUrl("http://wap.games.example");
                  MainMidlet.quit();
               }

               switch(selector.frameIndex) {
               case 1:
                  this.setState((byte)1);
                  savedCursors[0] = 1;
                  break;
               case 2:
                  // Setting connectAsked sends the next confirm to the connect branch instead of
                  // the exit branch; the back key clears it again.
                  dialogLines = Screen.split("是否退出游戏并连接网络？", '|', dialogTextWidth);
                  dialogOpen = true;
                  connectAsked = true;
                  savedCursors[0] = 2;
                  break;
               case 3:
                  this.setState((byte)3);//游戏规则
                  savedCursors[0] = 3;
                  break;
               case 4:
                  this.setState((byte)4);//音量控制
                  savedCursors[0] = 4;
                  break;
               case 5:
                  this.setState((byte)6);//制作人员
                  savedCursors[0] = 5;
                  break;
               case 6:
                  dialogLines = Screen.split("确定离开游戏？", '|', dialogTextWidth);
                  dialogOpen = true;
                  break;
               default:
                  break;
               }
               break;
            // Back toggles the exit question: it opens it when no dialog is shown, and closes any
            // dialog otherwise.
            case 6:
               if(dialogOpen) {
                  dialogOpen = false;
                  connectAsked = false;
               } else {
                  dialogLines = Screen.split("确定离开游戏？", '|', dialogTextWidth);
                  dialogOpen = true;
               }
               break;
            default:
               break;
            }

            GameCanvas.clearInput();
            return;
         case 1:
            switch(action) {
            case 0:
               // Cursor keys are ignored while the tutorial prompt or a dialog is showing, so the
               // prompt must be answered first.
               if(!showIntroText && !dialogOpen) {
                  if(leftArrow.frameIndex == 1) {
                     leftArrow.setFrame(leftArrow.getFrameCount() - 1);
                  } else {
                     leftArrow.setFrame(leftArrow.frameIndex - 1);
                  }

                  // With isSecondMode, frame 5 is locked and skipped: moving up from 6 lands on 4,
                  // and moving down from 4 lands on 6.
                  if(isSecondMode && leftArrow.frameIndex == 5) {
                     leftArrow.setFrame(4);
                  }
               }
               break;
            case 2:
               if(!showIntroText && !dialogOpen) {
                  if(leftArrow.frameIndex == leftArrow.getFrameCount() - 1) {
                     leftArrow.setFrame(1);
                  } else {
                     leftArrow.setFrame(leftArrow.frameIndex + 1);
                  }

                  if(isSecondMode && leftArrow.frameIndex == 5) {
                     leftArrow.setFrame(6);
                  }

                  this.textScrollX = Screen.width;
               }
               break;
            case 4:
               // Entry 6 starts the tutorial race directly on screen 4 and saves, so the
               // first-visit offer is not made again.
               if(leftArrow.frameIndex == 6) {
                  offerTutorial = false;
                  raceMode = 0;
                  this.gameHost.setScreen(4);
                  showIntroText = false;
                  RaceScene.saveProgress();
               } else if(showIntroText) {
                  raceMode = 0;
                  this.gameHost.setScreen(4);
                  showIntroText = false;
                  offerTutorial = false;
                  RaceScene.saveProgress();
               } else if(leftArrow != null) {
                  switch(leftArrow.frameIndex) {
                  case 1:
                     // Entering the upgrade page from here sets returnToModeList, so leaving page
                     // 8 comes back to this list.
                     returnToModeList = true;
                     this.setState((byte)8);
                     this.textScrollX = Screen.width;
                     savedCursors[1] = 1;
                     break;
                  case 2:
                     raceMode = 1;
                     this.setState((byte)13);
                     this.textScrollX = Screen.width;
                     savedCursors[1] = 2;
                     break;
                  case 3:
                     raceMode = 2;//时间赛
                     this.setState((byte)5);
                     this.textScrollX = Screen.width;
                     savedCursors[1] = 3;
                     break;
                  case 4:
                     raceMode = 3;
                     this.setState((byte)5);
                     this.textScrollX = Screen.width;
                     savedCursors[1] = 4;
                     break;
                  case 5:
                     if(!isSecondMode) {
                        raceMode = 4;
                        this.setState((byte)10);
                        this.textScrollX = Screen.width;
                        savedCursors[1] = 5;
                     }
                     break;
                  case 7:
                     this.setState((byte)11);
                     this.textScrollX = Screen.width;
                     savedCursors[1] = 7;
                     break;
                  default:
                     break;
                  }
               }
               break;
            case 5:
               if(dialogOpen) {
                  dialogOpen = false;
               } else if(showIntroText) {
                  offerTutorial = false;
                  showIntroText = false;
                  raceMode = 0;
                  this.gameHost.setScreen(4);
                  RaceScene.saveProgress();
               }
               break;
            case 6:
               // Back on the prompt declines the tutorial and saves. Since paint raises
               // showIntroText only from offerTutorial, the prompt does not come back. Without a
               // prompt, back returns to the main menu.
               if(showIntroText) {
                  showIntroText = false;
                  offerTutorial = false;
                  RaceScene.saveProgress();
               } else {
                  savedCursors[1] = 1;
                  this.setState((byte)0);
               }

               this.textScrollX = Screen.width;
               break;
            default:
               break;
            }

            GameCanvas.clearInput();
            return;
         case 2:
            switch(action) {
            // The end page keeps only two actions: confirm opens the link and back quits; nothing
            // else leaves this page.
            case 4:
               Screen.openUrl("http://wap.games.example");
               return;
            case 6:
               MainMidlet.quit();
               return;
            default:
               return;
            }
         case 3://游戏规则界面
            this.handleHelpKey(action);
            GameCanvas.clearInput();
            return;
         case 4:
            this.handleVolumeKey(action);
            GameCanvas.clearInput();
            return;
         case 5:
            switch(action) {
            case 0:
               if(!dialogOpen) {
                  // Up and down wrap inside the active range: 13 and 14 with isSecondMode,
                  // otherwise 8 to 10.
                  if(isSecondMode) {
                     if(selector.frameIndex == 13) {
                        selector.setFrame(14);
                     } else {
                        selector.setFrame(selector.frameIndex - 1);
                     }
                  } else if(selector.frameIndex == 8) {
                     selector.setFrame(10);
                  } else {
                     selector.setFrame(selector.frameIndex - 1);
                  }
               }
               break;
            case 2:
               if(!dialogOpen) {
                  if(isSecondMode) {
                     if(selector.frameIndex == 14) {
                        selector.setFrame(13);
                     } else {
                        selector.setFrame(selector.frameIndex + 1);
                     }
                  } else if(selector.frameIndex == 10) {
                     selector.setFrame(8);
                  } else {
                     selector.setFrame(selector.frameIndex + 1);
                  }
               }
               break;
            case 4:
               // Frames are grouped by speed: 2, 8 and 13 set class 0; 3, 9 and 14 class 1; 4 and
               // 10 class 2; 5 class 3. Only the first three groups move on to the car carousel.
               switch(selector.frameIndex) {
               case 2:
               case 8:
               case 13:
                  if(isSecondMode) {
                     savedCursors[2] = selector.frameIndex;
                  } else if(!isSecondMode) {
                     savedCursors[3] = selector.frameIndex;
                  }

                  this.setState((byte)7);//选赛车
                  // Forward moves show banner frame 1 with a repaint transition; going back from
                  // the carousel uses frame 2.
                  topBanner.setFrame(1);
                  needsRepaint = true;
                  speedClass = 0;
                  System.out.println("选择了速度50cc");
                  break;
               case 3:
               case 9:
               case 14:
                  if(isSecondMode) {
                     savedCursors[2] = selector.frameIndex;
                  } else if(!isSecondMode) {
                     savedCursors[3] = selector.frameIndex;
                  }

                  this.setState((byte)7);//选赛车
                  topBanner.setFrame(1);
                  needsRepaint = true;
                  speedClass = 1;
                  System.out.println("选择了速度150cc");
                  break;
               case 4:
               case 10:
                  if(isSecondMode) {
                     savedCursors[2] = selector.frameIndex;
                  } else if(!isSecondMode) {
                     savedCursors[3] = selector.frameIndex;
                  }

                  this.setState((byte)7);//选赛车
                  topBanner.setFrame(1);
                  needsRepaint = true;
                  speedClass = 2;
                  System.out.println("选择了速度250cc");
                  break;
               case 5:
                  if(isSecondMode) {
                     savedCursors[2] = selector.frameIndex;
                  } else if(!isSecondMode) {
                     savedCursors[3] = selector.frameIndex;
                  }

                  // Frame 5 stays on this page and only raises pendingEnterAction. Page 8's paint
                  // later turns that flag into a move to page 9 or 10.
                  this.pendingEnterAction = true;
                  topBanner.setFrame(1);
                  needsRepaint = true;
                  speedClass = 3;
                  System.out.println("选择了速度250cc mirror");
                  break;
               default:
                  break;
               }
               break;
            case 6:
               if(dialogOpen) {
                  dialogOpen = false;
               } else if(isSecondMode) {
                  this.setState((byte)1);
                  savedCursors[2] = 13;
               } else if(!isSecondMode) {
                  this.setState((byte)1);
                  savedCursors[2] = 13;
               }
               break;
            default:
               break;
            }

            GameCanvas.clearInput();
            return;
         case 6://制作人员表
            switch(action) {
            case 0:
               // Credits scroll 2 pixels per key, from 0 up to the line count times 25 minus the
               // clip height.
               if(this.creditScroll > 0) {
                  this.creditScroll -= 2;
               }
               return;
            case 2:
               if(this.creditScroll < this.creditLines.length * 25 - this.creditBounds[3]) {
                  this.creditScroll += 2;
               }
               return;
            case 4:
            case 6:
               // Leaving resets the scroll, so the credits start from the top on the next visit.
               this.creditScroll = 0;
               this.setState((byte)0);
               GameCanvas.clearInput();
               return;
            default:
               return;
            }
         case 7:
            // Converts the carousel frame into the garage slot used for the help text and the tier
            // table, the same mapping as page 13's slots.
            switch(rightArrow.getFrame()) {
            case 0:
               selectedDriver = 0;
               break;
            case 1:
               selectedDriver = 6;
               break;
            case 2:
               selectedDriver = 1;
               break;
            case 3:
               selectedDriver = 2;
               break;
            case 4:
               selectedDriver = 5;
               break;
            case 5:
               selectedDriver = 3;
               break;
            case 6:
               selectedDriver = 4;
               break;
            case 7:
               selectedDriver = 7;
               break;
            case 8:
               selectedDriver = 8;
            }

            switch(action) {
            case 1: {
               // Right searches forward from the next position for an unlocked car; setting i to
               // -1 at position 8 wraps the loop to 0. The loop ends only when it finds an
               // unlocked car, so it relies on at least one being unlocked.
               int startIndex = rightArrow.getFrame() == 8 ? 0 : rightArrow.getFrame() + 1;

               for(int i = startIndex; i < 9; ++i) {
                  if(unlockedFlags[carSlotOrder[i]] == 1) {
                     rightArrow.setFrame(i);
                     if(rightArrow.getFrame() == 0) {
                        leftArrow.setFrame(8);
                     } else {
                        leftArrow.setFrame(rightArrow.getFrame() - 1);
                     }

                     if(rightArrow.getFrame() == 8) {
                        extraArrow.setFrame(0);
                     } else {
                        extraArrow.setFrame(rightArrow.getFrame() + 1);
                     }
                     break;
                  }

                  // The wrap check runs after the unlock test, so position 8 itself is still tried
                  // before the loop goes back to 0.
                  if(i == 8) {
                     i = -1;
                  }
               }
               break;
            }
            case 3: {
               // Left mirrors the right search: it starts one position back, and setting i to 9 at
               // position 0 wraps the loop to 8.
               int startIndex = rightArrow.getFrame() == 0 ? 8 : rightArrow.getFrame() - 1;

               for(int i = startIndex; i >= 0; --i) {
                  if(unlockedFlags[carSlotOrder[i]] == 1) {
                     rightArrow.setFrame(i);
                     if(rightArrow.getFrame() == 0) {
                        leftArrow.setFrame(8);
                     } else {
                        leftArrow.setFrame(rightArrow.getFrame() - 1);
                     }

                     if(rightArrow.getFrame() == 8) {
                        extraArrow.setFrame(0);
                     } else {
                        extraArrow.setFrame(rightArrow.getFrame() + 1);
                     }
                     break;
                  }

                  if(i == 0) {
                     i = 9;
                  }
               }
               break;
            }
            case 4:
               // Only an unlocked centre car can be confirmed; its position is remembered for the
               // next visit to the carousel.
               if(unlockedFlags[carSlotOrder[rightArrow.getFrame()]] == 1) {
                  savedCursors[5] = rightArrow.getFrame();
                  this.setState((byte)16);
                  topBanner.setFrame(1);
                  needsRepaint = true;
               }
               break;
            // Back forgets the carousel position, so the next visit starts from car 0.
            case 6:
               needsRepaint = true;
               this.setState((byte)5);
               savedCursors[5] = 0;
               topBanner.setFrame(2);
               break;
            default:
               break;
            }

            GameCanvas.clearInput();
            return;
         case 8:
            // Page 8 reads the car to upgrade from extraArrow's frame (the car picture) on every key.
            this.selectedCarType = extraArrow.getFrame();
            switch(action) {
            case 0:
               if(dialogOpen) {
                  GameCanvas.clearInput();
                  return;
               }

               // In upgrade mode leftArrow frames 3 to 6 mark the four attribute rows, and
               // attributeRow tracks the same row, clamped to 0-3.
               if(this.upgradeMode && leftArrow.getFrame() > 3) {
                  --this.attributeRow;
                  this.attributeRow = this.attributeRow < 0 ? 0 : this.attributeRow;
                  leftArrow.setFrame(leftArrow.getFrame() - 1);
               }

               GameCanvas.clearInput();
               return;
            case 1:
               if(dialogOpen) {
                  GameCanvas.clearInput();
                  return;
               }

               if(!this.upgradeMode) {
                  this.attributeRow = 0;
                  this.resetUpgradeBonuses();
                  // Outside upgrade mode, right moves to the next unlocked car up to 7. Each
                  // locked candidate sets the picture to 0 in passing, so when none is found the
                  // picture falls back to car 0. From car 7 the search starts at car 1.
                  int startIndex = (extraArrow.getFrame() == 7 ? 0 : extraArrow.getFrame()) + 1;

                  for(int i = startIndex; i < 8; ++i) {
                     if(unlockedFlags[i] == 1) {
                        extraArrow.setFrame(i);
                        GameCanvas.clearInput();
                        break;
                     }

                     extraArrow.setFrame(0);
                  }
               } else {
                  // A step costs 10 times the attribute's value including pending points, and
                  // coins must cover that on top of the pending total. Base 20 with 5 pending
                  // costs 250, so with upgradeCost 200 at least 450 coins are needed.
                  if(coins < this.upgradeCost + 10 * (attributeValues[mapAttributeIndex(this.selectedCarType)][this.attributeRow] + this.upgradeLevels[this.attributeRow])) {
                     dialogOpen = true;
                     dialogLines = Screen.split("对不起！您的钱不够啦！", '|', dialogTextWidth);
                     GameCanvas.clearInput();
                     return;
                  }

                  if(coins >= 10 * attributeValues[mapAttributeIndex(this.selectedCarType)][this.attributeRow]) {
                     // Below the cap, the step is charged and adds 5 points. Otherwise the pending
                     // level is clamped to exactly cap minus base. For base 50 and cap 100, the
                     // tenth step reaches 50 pending, and the next press is charged nothing.
                     if(attributeValues[mapAttributeIndex(this.selectedCarType)][this.attributeRow] + this.upgradeLevels[this.attributeRow] < maxAttributeLevels[mapAttributeIndex(this.selectedCarType)][this.attributeRow]) {
                        this.upgradeCost += 10 * (attributeValues[mapAttributeIndex(this.selectedCarType)][this.attributeRow] + this.upgradeLevels[this.attributeRow]);
                        this.upgradeLevels[this.attributeRow] += 5;
                     } else {
                        // The charge applies only when clamping actually changes the level, so
                        // pressing right at the cap costs nothing.
                        if(this.upgradeLevels[this.attributeRow] != maxAttributeLevels[mapAttributeIndex(this.selectedCarType)][this.attributeRow] - attributeValues[mapAttributeIndex(this.selectedCarType)][this.attributeRow]) {
                           this.upgradeCost += 10 * (attributeValues[mapAttributeIndex(this.selectedCarType)][this.attributeRow] + this.upgradeLevels[this.attributeRow]);
                        }

                        this.upgradeLevels[this.attributeRow] = maxAttributeLevels[mapAttributeIndex(this.selectedCarType)][this.attributeRow] - attributeValues[mapAttributeIndex(this.selectedCarType)][this.attributeRow];
                     }
                  }
               }

               // The number plate always follows the car picture after right is handled.
               rightArrow.setFrame(extraArrow.getFrame());
               if(!this.upgradeMode) {
                  GameCanvas.clearInput();
                  return;
               }

               return;
            case 2:
               if(dialogOpen) {
                  GameCanvas.clearInput();
                  return;
               }

               if(this.upgradeMode && leftArrow.getFrame() < 6) {
                  ++this.attributeRow;
                  this.attributeRow = this.attributeRow > 3 ? 3 : this.attributeRow;
                  leftArrow.setFrame(leftArrow.getFrame() + 1);
               }

               GameCanvas.clearInput();
               return;
            case 3:
               if(dialogOpen) {
                  GameCanvas.clearInput();
                  return;
               }

               if(!this.upgradeMode) {
                  this.attributeRow = 0;
                  this.resetUpgradeBonuses();
                  // Left mirrors right: it searches downward from the previous car, each miss sets
                  // the picture to 7, and from car 0 the search starts at 6.
                  int startIndex = (extraArrow.getFrame() == 0 ? 8 : extraArrow.getFrame()) - 1;

                  for(int i = startIndex; i >= 0; --i) {
                     if(unlockedFlags[i] == 1) {
                        extraArrow.setFrame(i);
                        GameCanvas.clearInput();
                        break;
                     }

                     extraArrow.setFrame(7);
                  }
               } else if(this.upgradeLevels[this.attributeRow] > 0) {
                  // Refunds a step at the price it was bought for: lowering from 10 to 5 pending
                  // points returns 10 times (base + 5), the same amount charged when going from 5
                  // to 10.
                  this.upgradeLevels[this.attributeRow] -= 5;
                  this.upgradeCost -= 10 * (attributeValues[mapAttributeIndex(this.selectedCarType)][this.attributeRow] + this.upgradeLevels[this.attributeRow]);
               }

               if(!this.upgradeMode) {
                  GameCanvas.clearInput();
               }

               rightArrow.setFrame(extraArrow.getFrame());
               return;
            case 4:
               if(dialogOpen) {
                  dialogOpen = false;
                  GameCanvas.clearInput();
                  return;
               }

               // The first confirm only switches into upgrade mode; the next one commits the
               // pending points.
               if(!this.upgradeMode) {
                  this.upgradeMode = true;
                  return;
               }

               // Pending points become permanent base values, the cost is taken from coins and
               // progress is saved. Upgrade mode stays on for further purchases.
               for(int attributeIndex = 0; attributeIndex < attributeValues[mapAttributeIndex(this.selectedCarType)].length; ++attributeIndex) {
                  attributeValues[mapAttributeIndex(this.selectedCarType)][attributeIndex] += this.upgradeLevels[attributeIndex];
               }

               coins -= this.upgradeCost;
               System.out.println("变化属性");
               this.upgradeCost = 0;
               this.resetUpgradeBonuses();
               RaceScene.saveProgress();
               return;
            case 6:
               if(dialogOpen) {
                  dialogOpen = false;
                  GameCanvas.clearInput();
                  return;
               }

               // Back first leaves upgrade mode with the cursor back on frame 3. A second back
               // only sets pendingLeave, and paint performs the actual page change. Pending
               // purchases are discarded either way.
               if(this.upgradeMode) {
                  leftArrow.setFrame(3);
                  this.upgradeMode = false;
               } else {
                  this.pendingLeave = true;
               }

               this.resetUpgradeBonuses();
               this.upgradeCost = 0;
               this.attributeRow = 0;
               GameCanvas.clearInput();
               return;
            default:
               return;
            }
         case 9:
            // Frames 0 and 1 ignore every key, including back. From the saved cursor, up and down
            // keep the selector on the cup frames 3 to 5.
            if(selector.getFrame() != 1 && selector.getFrame() != 0) {
               switch(action) {
               case 0:
                  if(!dialogOpen && selector.getFrame() > 3) {
                     trackChoice = 0;
                     selector.setFrame(selector.getFrame() - 1);
                  }
                  break;
               case 1:
                  if(!dialogOpen && raceMode == 3) {
                     trackChoice = trackChoice + 1 > 3 ? 3 : trackChoice + 1;
                  }
                  break;
               case 2:
                  if(!dialogOpen && selector.getFrame() >= 3 && selector.getFrame() < 5) {
                     trackChoice = 0;
                     selector.setFrame(selector.getFrame() + 1);
                  }
                  break;
               case 3:
                  if(!dialogOpen && raceMode == 3) {
                     trackChoice = trackChoice - 1 < 0 ? 0 : trackChoice - 1;
                  }
                  break;
               case 4:
                  // Cup frames 3 to 5 set speedChoice and cupIndex to 0 to 2 and open the pre-race
                  // menu.
                  switch(selector.getFrame()) {
                  case 3:
                     speedChoice = 0;
                     savedCursors[7] = selector.getFrame();
                     needsRepaint = true;
                     this.setState((byte)12);
                     cupIndex = 0;
                     break;
                  case 4:
                     speedChoice = 1;
                     savedCursors[7] = selector.getFrame();
                     needsRepaint = true;
                     this.setState((byte)12);
                     cupIndex = 1;
                     break;
                  case 5:
                     speedChoice = 2;
                     savedCursors[7] = selector.getFrame();
                     needsRepaint = true;
                     this.setState((byte)12);
                     cupIndex = 2;
                     break;
                  default:
                     break;
                  }
                  break;
               // Back returns to the car page and resets the cup cursor to frame 3 for the next
               // visit.
               case 6:
                  this.setState((byte)16);
                  savedCursors[7] = 3;
                  needsRepaint = true;
                  break;
               default:
                  break;
               }
            }

            GameCanvas.clearInput();
            return;
         case 10:
            switch(action) {
            case 0:
               // Worlds form a grid of 2 columns by 3 rows on frames 3 to 8: the left column is 3,
               // 5, 7 and the right column 4, 6, 8. Up and down move by 2, and left and right by
               // 1, except at the grid edges.
               if(!dialogOpen && selector.getFrame() != 3 && selector.getFrame() != 4) {
                  selector.setFrame(selector.getFrame() - 2);
               }
               break;
            case 1:
               if(!dialogOpen && selector.getFrame() != 4 && selector.getFrame() != 6 && selector.getFrame() != 8) {
                  selector.setFrame(selector.getFrame() + 1);
               }
               break;
            case 2:
               if(!dialogOpen && selector.getFrame() != 7 && selector.getFrame() != 8) {
                  selector.setFrame(selector.getFrame() + 2);
               }
               break;
            case 3:
               if(!dialogOpen && selector.getFrame() != 3 && selector.getFrame() != 5 && selector.getFrame() != 7) {
                  selector.setFrame(selector.getFrame() - 1);
               }
               break;
            case 4:
               // Frame minus 3 gives worlds 0 to 5.
               selectedWorld = selector.getFrame() - 3;
               savedCursors[8] = selector.getFrame();
               // Star challenges with scoreChallenge set go to the per-track grid on page 18;
               // every other mode picks a track on page 17.
               if(scoreChallenge && raceMode == 4) {
                  this.setState((byte)18);
               } else {
                  this.setState((byte)17);
               }

               needsRepaint = true;
               break;
            case 6:
               if(dialogOpen) {
                  dialogOpen = false;
               } else {
                  // Back from the star challenge mode returns to the mode list; other modes return
                  // to the car page 16.
                  if(raceMode == 4) {
                     this.setState((byte)1);
                  } else {
                     this.setState((byte)16);
                  }

                  needsRepaint = true;
               }
               break;
            default:
               break;
            }

            GameCanvas.clearInput();
            return;
         case 11:
            this.handleListKey(action);
            GameCanvas.clearInput();
            return;
         case 12:
            this.preRaceChoice = rightArrow.getFrame();
            switch(action) {
            case 0:
               if(!dialogOpen) {
                  // Up and down swap rows (2↔0, 3↔1), and left and right swap columns (2↔3, 0↔1).
                  // Each handler writes the result back to rightArrow's frame, which is read again
                  // on the next key.
                  if(this.preRaceChoice == 0) {
                     this.preRaceChoice = 2;
                  }

                  if(this.preRaceChoice == 1) {
                     this.preRaceChoice = 3;
                  }

                  rightArrow.setFrame(this.preRaceChoice);
               }
               break;
            case 1:
               if(!dialogOpen) {
                  if(this.preRaceChoice == 3) {
                     this.preRaceChoice = 2;
                  }

                  if(this.preRaceChoice == 1) {
                     this.preRaceChoice = 0;
                  }

                  rightArrow.setFrame(this.preRaceChoice);
               }
               break;
            case 2:
               if(!dialogOpen) {
                  if(this.preRaceChoice == 2) {
                     this.preRaceChoice = 0;
                  }

                  if(this.preRaceChoice == 3) {
                     this.preRaceChoice = 1;
                  }

                  rightArrow.setFrame(this.preRaceChoice);
               }
               break;
            case 3:
               if(!dialogOpen) {
                  if(this.preRaceChoice == 2) {
                     this.preRaceChoice = 3;
                  }

                  if(this.preRaceChoice == 0) {
                     this.preRaceChoice = 1;
                  }

                  rightArrow.setFrame(this.preRaceChoice);
               }
               break;
            case 4:
               // With the cup-quit question open, confirm means yes: the cup is cleared, reset and
               // the cup list reopens.
               if(dialogOpen) {
                  dialogOpen = false;
                  cupInProgress = false;
                  RaceScene.resetCup();
                  this.setState((byte)9);
                  break;
               }

               // Choice 0 goes back to the list page for the current mode. During a cup it only
               // opens the quit question.
               switch(this.preRaceChoice) {
               case 0:
                  if(!cupInProgress) {
                     switch(raceMode) {
                     case 1:
                        this.setState((byte)13);
                        break;
                     case 2:
                        savedCursors[7] = 3;
                        this.setState((byte)9);
                        break;
                     case 3:
                        this.setState((byte)10);
                        break;
                     case 4:
                        this.setState((byte)18);
                        break;
                     default:
                        break;
                     }

                     // Going back leaves the cursor on the start-race choice, frame 3, for the
                     // next visit.
                     savedCursors[12] = 3;
                     this.gameHost.setScreen(5);
                     break;
                  }

                  dialogLines = Screen.split("退出杯赛成绩将无效，确定退出？", '|', dialogTextWidth);
                  dialogOpen = true;
                  break;
               case 1:
                  savedCursors[12] = 1;
                  this.setState((byte)11);
                  this.pendingEnterAction = false;
                  break;
               // Clearing returnToModeList makes page 8 return here instead of the mode list.
               case 2:
                  savedCursors[12] = 2;
                  returnToModeList = false;
                  this.setState((byte)8);
                  this.pendingEnterAction = false;
                  break;
               // Starts the race screen; the cursor is remembered on this choice.
               case 3:
                  savedCursors[12] = 3;
                  this.gameHost.setScreen(4);
                  break;
               default:
                  break;
               }
               break;
            case 6:
               // Back follows the same routes as choice 0 without changing the screen. During a
               // cup it toggles the quit question instead.
               if(!cupInProgress) {
                  switch(raceMode) {
                  case 1:
                     needsRepaint = true;
                     savedCursors[12] = 3;
                     this.setState((byte)13);
                     break;
                  case 2:
                     needsRepaint = true;
                     savedCursors[12] = 3;
                     this.setState((byte)9);
                     break;
                  case 3:
                     needsRepaint = true;
                     savedCursors[12] = 3;
                     this.setState((byte)10);
                     break;
                  case 4:
                     needsRepaint = true;
                     savedCursors[12] = 3;
                     if(scoreChallenge) {
                        this.setState((byte)18);
                     } else {
                        this.setState((byte)17);
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               }

               if(dialogOpen) {
                  dialogOpen = false;
                  break;
               }

               dialogLines = Screen.split("退出杯赛成绩将无效，确定退出吗？", '|', dialogTextWidth);
               dialogOpen = true;
               break;
            default:
               break;
            }

            GameCanvas.clearInput();
            return;
         case 13:
            switch(action) {
            case 0: {
               // Up searches downward for the previous enabled slot, starting at 7 from slot 0. If
               // no enabled slot lies below the start, the selection stays where it is.
               int startSlot = this.selectedSlot - 1 < 0 ? 7 : this.selectedSlot - 1;

               for(int slot = startSlot; slot >= 0; --slot) {
                  if(slotEnabled[slot] == 1) {
                     this.selectedSlot = (byte)slot;
                     break;
                  }
               }
               break;
            }
            case 1:
               // Right moves from the left column to the right one, starting at the same row.
               // Setting slot to 3 at slot 7 wraps the search to 4, and it stops when it would
               // return to the starting row: from slot 1 it tries 5, 6, 7 and then 4.
               if(this.selectedSlot < 4) {
                  for(int slot = this.selectedSlot + 4; slot < 8; ++slot) {
                     if(slotEnabled[slot] == 1) {
                        this.selectedSlot = (byte)slot;
                        break;
                     }

                     if(slot == 7) {
                        slot = 3;
                     }

                     if(slot + 1 == this.selectedSlot + 4) {
                        break;
                     }
                  }
               }
               break;
            case 2: {
               // Down searches forward, and every miss resets the selection to 0, so when no
               // enabled slot follows, the cursor lands on slot 0.
               int startSlot = this.selectedSlot + 1 > 7 ? 0 : this.selectedSlot + 1;

               for(int slot = startSlot; slot < 8; ++slot) {
                  if(slotEnabled[slot] == 1) {
                     this.selectedSlot = (byte)slot;
                     break;
                  }

                  this.selectedSlot = 0;
               }
               break;
            }
            case 3:
               // Left mirrors right for the left column: from slot 5 it tries 1, 2, 3 and then 0,
               // stopping before it returns to the starting row.
               if(this.selectedSlot >= 4) {
                  for(int slot = this.selectedSlot - 4; slot < 4; ++slot) {
                     if(slotEnabled[slot] == 1) {
                        this.selectedSlot = (byte)slot;
                        break;
                     }

                     if(slot == 3) {
                        slot = -1;
                     }

                     if(slot + 1 == this.selectedSlot - 4) {
                        break;
                     }
                  }
               }
               break;
            case 4:
               // Slot to driver uses the same mapping as page 7's carousel frames: slot 1 is
               // driver 6, slot 4 is driver 5, and so on.
               switch(this.selectedSlot) {
               case 0:
                  selectedDriver = 0;
                  break;
               case 1:
                  selectedDriver = 6;
                  break;
               case 2:
                  selectedDriver = 1;
                  break;
               case 3:
                  selectedDriver = 2;
                  break;
               case 4:
                  selectedDriver = 5;
                  break;
               case 5:
                  selectedDriver = 3;
                  break;
               case 6:
                  selectedDriver = 4;
                  break;
               case 7:
                  selectedDriver = 7;
               }

               // A driver whose RaceScene.raceCounts entry is 0 first sees the scrolling help
               // overlay (page 19), which then starts the race itself.
               if(RaceScene.raceCounts[selectedDriver] == 0) {
                  GameCanvas.overlayShown = true;
                  this.setState((byte)19);
               } else {
                  this.setState((byte)12);
               }
               break;
            case 6:
               this.selectedSlot = 0;
               this.setState((byte)1);
               break;
            default:
               break;
            }

            GameCanvas.clearInput();
            return;
         case 16:
            this.selectedCarType = extraArrow.getFrame();
            switch(action) {
            case 1:
               // Switching cars here uses the same search as page 8 and then re-syncs the icon
               // through frameIndexMap, so the icon and portrait follow the car.
               if(carSwitchEnabled) {
                  this.attributeRow = 0;
                  this.resetUpgradeBonuses();
                  int characterId = (extraArrow.getFrame() == 7 ? 0 : extraArrow.getFrame()) + 1;

                  for(int characterId1 = characterId; characterId1 < 8; ++characterId1) {
                     if(unlockedFlags[characterId1] == 1) {
                        extraArrow.setFrame(characterId1);
                        GameCanvas.clearInput();
                        break;
                     }

                     extraArrow.setFrame(0);
                  }

                  iconSprite.setFrame(frameIndexMap[extraArrow.getFrame()]);
               }
               break;
            case 3:
               if(carSwitchEnabled) {
                  this.attributeRow = 0;
                  this.resetUpgradeBonuses();
                  int characterId = (extraArrow.getFrame() == 0 ? 8 : extraArrow.getFrame()) - 1;

                  for(int characterId1 = characterId; characterId1 >= 0; --characterId1) {
                     if(unlockedFlags[characterId1] == 1) {
                        extraArrow.setFrame(characterId1);
                        GameCanvas.clearInput();
                        break;
                     }

                     extraArrow.setFrame(7);
                  }

                  iconSprite.setFrame(frameIndexMap[extraArrow.getFrame()]);
               }
               break;
            case 4:
               // This mapping is the inverse of speedSlotTable. Car frame 1 gives kart 6, and
               // speedSlotTable[6][1] maps back to frame 1, so page 8 shows the same car again.
               switch(extraArrow.getFrame()) {
               case 0:
                  selectedKart = 0;
                  break;
               case 1:
                  selectedKart = 6;
                  break;
               case 2:
                  selectedKart = 2;
                  break;
               case 3:
                  selectedKart = 1;
                  break;
               case 4:
                  selectedKart = 3;
                  break;
               case 5:
                  selectedKart = 7;
                  break;
               case 6:
                  selectedKart = 5;
                  break;
               case 7:
                  selectedKart = 4;
               }

               // Remembered so paint can restore this car when coming back from page 9 or 10.
               savedCursors[6] = extraArrow.getFrame();
               if(raceMode == 2) {
                  this.setState((byte)9);
               } else {
                  this.setState((byte)10);
               }

               needsRefresh = true;
               needsRepaint = true;
               break;
            case 6:
               if(this.upgradeMode) {
                  this.upgradeMode = false;
                  break;
               }

               // Back returns to the main menu when the page was opened from there, and to the
               // carousel otherwise.
               if(previousState == 0) {
                  this.setState((byte)0);
                  savedCursors[6] = 0;
               } else {
                  this.setState((byte)7);
               }

               needsRefresh = true;
               needsRepaint = true;
               break;
            default:
               break;
            }

            GameCanvas.clearInput();
            return;
         case 17:
            switch(action) {
            case 0:
               // Tracks use frames 2 and 3, and up and down swap between them.
               if(selector.frameIndex == 2) {
                  selector.setFrame(3);
               } else {
                  selector.setFrame(selector.frameIndex - 1);
               }
               break;
            case 2:
               if(selector.frameIndex == 3) {
                  selector.setFrame(2);
               } else {
                  selector.setFrame(selector.frameIndex + 1);
               }
               break;
            case 4:
               // Frames 2 and 3 give track indexes 0 and 1.
               selectedRaceIndex = selector.frameIndex - 2;
               savedCursors[9] = selector.frameIndex;
               this.setState((byte)12);
               needsRepaint = true;
               break;
            case 6:
               this.setState((byte)10);
               needsRepaint = true;
               break;
            default:
               break;
            }

            GameCanvas.clearInput();
            return;
         case 18:
            // Frames 0 and 1 ignore keys. Challenges form 4 rows of 2 on frames 3 to 10: odd
            // frames are the left column, up and down move by 2, and rows 3-4 and 9-10 are the
            // edges.
            if(selector.frameIndex != 1 && selector.frameIndex != 0) {
               switch(action) {
               case 0:
                  if(selector.frameIndex != 3 && selector.frameIndex != 4) {
                     selector.setFrame(selector.getFrame() - 2);
                  }
                  break;
               case 1:
                  if(selector.getFrame() % 2 != 0) {
                     selector.setFrame(selector.getFrame() + 1);
                  }
                  break;
               case 2:
                  if(selector.frameIndex != 10 && selector.frameIndex != 9) {
                     selector.setFrame(selector.frameIndex + 2);
                  }
                  break;
               case 3:
                  if(selector.getFrame() % 2 != 1) {
                     selector.setFrame(selector.getFrame() - 1);
                  }
                  break;
               case 4:
                  // Frame minus 3 gives challenges 0 to 7, matching the eight badges drawRowSlots
                  // draws per world.
                  selectedChallenge = selector.getFrame() - 3;
                  savedCursors[10] = selector.getFrame();
                  this.setState((byte)12);
                  break;
               case 6:
                  this.setState((byte)10);
                  needsRepaint = true;
                  break;
               default:
                  break;
               }
            }

            GameCanvas.clearInput();
            return;
         case 19:
            switch(action) {
            // Confirm skips the rest of the help overlay and starts the race at once.
            case 4:
            case 5:
               this.helpScroll = 0;
               GameCanvas.overlayShown = false;
               this.gameHost.setScreen(4);
               break;
            default:
               break;
            }

            GameCanvas.clearInput();
            return;
         default:
            return;
         }
      } else {
         // A key handled outside the front-end also turns off the first-visit tutorial offer.
         offerTutorial = false;
         this.handleMenuKey(action);
      }
   }

   /**
    * Keys for pages opened during a race: help (3), volume (4) and the two pause menus (14 and
    * 15). Any other page ignores them.
    */
   private void handleMenuKey(int action) {
      switch (screenState) {
      case 3:
         this.handleHelpKey(action);
         break;
      case 4:
         this.handleVolumeKey(action);
         break;
      case 14:
         switch(action) {
         case 0:
            if (dialogOpen) {
               return;
            }

            // Pause page 14 has five entries on frames 0 to 4 with wrap-around. While a dialog is
            // open, up and down return without clearing input.
            if (selector.frameIndex == 0) {
               selector.setFrame(4);
            } else {
               selector.setFrame(selector.frameIndex - 1);
            }

            GameCanvas.clearInput();
            return;
         case 2:
            if (dialogOpen) {
               return;
            }

            if (selector.frameIndex == 4) {
               selector.setFrame(0);
            } else {
               selector.setFrame(selector.frameIndex + 1);
            }

            GameCanvas.clearInput();
            return;
         case 4:
            if (dialogOpen) {
               dialogOpen = false;
               // The exit code is the front-end page to reopen for the current race mode.
               int exitPage = -1;
               // Title music restarts at the saved level before the race is left through
               // RaceScene.exitRace.
               Sound.pause();
               Sound.play("op.mid", -1);
               Sound.enabled = true;
               Sound.setVolume(volumeSteps[musicTrack]);
               switch(raceMode) {
               case 0:
                  exitPage = 1;
                  break;
               case 1:
                  exitPage = 13;
                  break;
               case 2:
                  exitPage = 9;
                  break;
               case 3:
               case 4:
                  exitPage = 10;
               }

               RaceScene.exitRace((byte)exitPage);
               GameCanvas.clearInput();
               return;
            }

            // Entries: 0 resumes the race, 1 opens volume, 2 opens help, 3 calls
            // RaceScene.quitRace and 4 asks whether to leave. Each entry except 1 and 2 sets the
            // shared cursor back to 0.
            switch (selector.frameIndex) {
            case 0:
               menuOpen = false;
               savedCursors[11] = 0;
               Sound.resume();
               break;
            case 1:
               this.setState((byte) 4);//音量
               savedCursors[11] = 1;
               break;
            case 2:
               this.setState((byte) 3);//游戏规则
               savedCursors[11] = 2;
               break;
            case 3:
               // Quitting the race here goes through RaceScene and resets the remembered pause
               // cursor.
               RaceScene.quitRace();
               savedCursors[11] = 0;
               break;
            case 4:
               dialogLines = Screen.split("真的要离开么？", '|', dialogTextWidth);
               dialogOpen = true;
               savedCursors[11] = 0;
            }
            break;
         case 6:
            if (dialogOpen) {
               dialogOpen = false;
               break;
            }

            savedCursors[11] = 0;
            menuOpen = false;
            Sound.resume();
            break;
         default:
            return;
         }

         GameCanvas.clearInput();
         return;
      // Pause page 15 has four entries on frames 0 to 3; handleHelpKey and handleVolumeKey return
      // here for raceMode 0 and 2.
      case 15:
         switch(action) {
         case 0:
            if (selector.frameIndex == 0) {
               selector.setFrame(3);
            } else {
               selector.setFrame(selector.frameIndex - 1);
            }

            GameCanvas.clearInput();
            return;
         case 2:
            if (selector.frameIndex == 3) {
               selector.setFrame(0);
            } else {
               selector.setFrame(selector.frameIndex + 1);
            }

            GameCanvas.clearInput();
            return;
         case 4:
            if (dialogOpen) {
               dialogOpen = false;
               // In the cup mode, leaving cancels the cup and reopens the cup list. Other modes
               // map to their list page as on page 14.
               if (raceMode == 2) {
                  cupInProgress = false;
                  RaceScene.resetCup();
                  RaceScene.exitRace((byte)9);
               } else {
                  int exitPage = -1;
                  switch (raceMode) {
                  case 0:
                     exitPage = 1;
                     break;
                  case 1:
                     exitPage = 13;
                     break;
                  case 3:
                  case 4:
                     exitPage = 10;
                  }

                  RaceScene.exitRace((byte) exitPage);
               }

               Sound.pause();
               Sound.play("op.mid", -1);
               Sound.enabled = true;
               Sound.setVolume(volumeSteps[musicTrack]);
               GameCanvas.clearInput();
               return;
            }

            // Entry 3 asks before leaving; the cup mode warns that cup results will be lost.
            switch (selector.frameIndex) {
            case 0:
               menuOpen = false;
               savedCursors[11] = 0;
               Sound.resume();
               break;
            case 1:
               savedCursors[11] = 1;
               this.setState((byte) 4);//音量
               break;
            case 2:
               savedCursors[11] = 2;
               this.setState((byte) 3);//游戏规则
               break;
            // The question differs only in wording; confirming it takes the dialog branch above.
            case 3:
               if (raceMode == 2) {
                  dialogLines = Screen.split("退出杯赛成绩将无效，确定退出吗？", '|', dialogTextWidth);
                  dialogOpen = true;
               } else {
                  dialogLines = Screen.split("真的要离开么？", '|', dialogTextWidth);
                  dialogOpen = true;
               }

               savedCursors[11] = 0;
            }
            break;
         case 6:
            if (dialogOpen) {
               dialogOpen = false;
               break;
            }

            savedCursors[11] = 0;
            menuOpen = false;
            Sound.resume();
            break;
         default:
            return;
         }
         break;
      default:
         return;
      }

      GameCanvas.clearInput();
   }

   /**
    * Shop keys. When altListActive is false, the cursor is in the catalogue: listCursor is the
    * visible row 0 to 3 and listScroll the offset into shopItems. When it is true, the cursor is
    * in the bag, and listCursor counts slots from the bottom.
    */
   private void handleListKey(int action) {
      switch(action) {
      case 0:
         if (!dialogOpen) {
            // The bag is drawn from the bottom up, so up raises the slot number, capped at
            // bagCapacity - 2, the highest slot the bag can hold.
            if (this.altListActive) {
               if (this.listCursor < bagCapacity - 2) {
                  ++this.listCursor;
               } else {
                  this.listCursor = bagCapacity - 2;
               }
            } else if (this.listCursor == 0) {
               this.listCursor = 0;
               --this.listScroll;
               if (this.listScroll <= 0) {
                  this.listScroll = 0;
               }
            } else {
               --this.listCursor;
            }

            this.textScrollX = Screen.width;
            return;
         }
         break;
      case 1:
         if (!dialogOpen) {
            // Right jumps to the bag's top slot.
            this.listCursor = bagCapacity - 2;
            this.altListActive = true;
            return;
         }
         break;
      case 2:
         if (!dialogOpen) {
            if (this.altListActive) {
               if (this.listCursor == 0) {
                  this.listCursor = 0;
               } else {
                  --this.listCursor;
               }
            } else if (this.listCursor == 3) {
               this.listCursor = 3;
               ++this.listScroll;
               // The scroll limit checks bagSpaceForSale because removing the bag-space item
               // shortens the catalogue by one.
               if (bagSpaceForSale) {
                  if (this.listScroll > 4) {
                     this.listScroll = 5;
                  }
               } else if (this.listScroll > 3) {
                  this.listScroll = 4;
               }
            } else {
               ++this.listCursor;
            }

            this.textScrollX = Screen.width;
            return;
         }
         break;
      case 3:
         if (!dialogOpen) {
            // Left returns to the catalogue's top visible row.
            this.listCursor = 0;
            this.altListActive = false;
            return;
         }
         break;
      case 4:
         if (this.altListActive) {
            // Selling works only on a filled bag slot. The first confirm asks, and the second
            // refunds half the price (250 for a 500 item) and removes the item.
            if (this.selectedItems.size() != 0 && this.listCursor < this.selectedItems.size()) {
               if (dialogOpen) {
                  itemSprites[1] = (Sprite)this.selectedItems.elementAt(this.listCursor);
                  coins += getItemPrice(itemSprites[1]) / 2;
                  this.selectedItems.removeElementAt(this.listCursor);
                  dialogOpen = false;
               } else {
                  dialogLines = Screen.split("是否以一半的价格卖出？", '|', dialogTextWidth);
                  dialogOpen = true;
               }
            }
         } else {
            if (dialogOpen) {
               dialogOpen = false;
               return;
            }

            // The catalogue index is the visible row plus the scroll offset; its price is looked
            // up before the item is known to be affordable.
            int index = this.listCursor + this.listScroll;
            int price = getItemPrice((Sprite) this.shopItems.elementAt(index));
            switch(index) {
            case 8:
               // The bag-space item raises bagCapacity by one, at most to 6, and updates the
               // capacity sprite. At 6 it is removed from the catalogue, and the view jumps to
               // offset 2.
               if (bagCapacity <= 5) {
                  if (coins >= price) {
                     coins -= price;
                     bagCapacity = ++bagCapacity > 6 ? 6 : bagCapacity;
                     leftArrow.setFrame(bagCapacity);
                     if (bagCapacity == 6) {
                        this.shopItems.removeElement(this.shopItems.elementAt(index));
                        bagSpaceForSale = false;
                        this.listScroll = 2;
                     }
                     break;
                  }

                  dialogLines = Screen.split("对不起！您的钱不够啦！", '|', dialogTextWidth);
                  dialogOpen = true;
               }
               break;
            default:
               // Buying adds the catalogue sprite itself to the bag while the bag holds fewer than
               // bagCapacity - 1 items: 2 items at capacity 3, 5 at capacity 6.
               if (this.selectedItems.size() < bagCapacity - 1) {
                  if (coins >= price) {
                     coins -= price;
                     this.selectedItems.addElement((Sprite)this.shopItems.elementAt(index));
                     break;
                  }

                  dialogLines = Screen.split("对不起！您的钱不够啦！", '|', dialogTextWidth);
                  dialogOpen = true;
               }
               break;
            }
         }

         this.textScrollX = Screen.width;
         break;
      case 6:
         if (dialogOpen) {
            dialogOpen = false;
         } else {
            if (this.selectedItems != null) {
               if (this.selectedItems.size() < 6) {
                  // Slots past the bag's size are set to -1 first, then the bag's sprite ids fill
                  // slots from 0, so filled slots always come first.
                  for(int slot = this.selectedItems.size(); slot < equippedItems.length; ++slot) {
                     equippedItems[slot] = -1;
                  }

                  for(int slot = 0; slot < this.selectedItems.size(); ++slot) {
                     Sprite item = (Sprite)this.selectedItems.elementAt(slot);
                     equippedItems[slot] = item.getId();
                  }
               } else {
                  System.out.println("--------------------数值大于5个------------------");
               }

               this.selectedItems.removeAllElements();
            }

            this.altListActive = false;
            // The shop opens from the mode list (entry 7) or from the pre-race menu.
            this.setState(previousState == 1 ? (byte)1 : (byte)12);
            needsRepaint = true;
         }

         this.textScrollX = Screen.width;
         return;
      default:
         break;
      }

   }

   /**
    * Left and right move between help pages, and each change forces page 3 to redraw its buffer.
    */
   private void handleHelpKey(int action) {
      switch (action) {
      case 1:
         if (selector.frameIndex != selector.getFrameCount()) {
            selector.setFrame(selector.frameIndex + 1);
         }

         this.pageRendered = false;
         return;
      case 3:
         if (selector.frameIndex != 0) {
            selector.setFrame(selector.frameIndex - 1);
         }

         this.pageRendered = false;
         return;
      case 4:
      case 6:
         // From a race, confirm or back return to the pause page for the mode (15 for raceMode 0
         // or 2, otherwise 14); from the front-end they return to the main menu.
         if (GameCanvas.screenId == 4) {
            if (raceMode != 0 && raceMode != 2) {
               this.setState((byte) 14);
            } else {
               this.setState((byte) 15);//退出界面
            }
         } else {
            this.setState((byte) 0);
         }

         this.pageRendered = false;
         break;
      default:
         break;
      }

   }

   /**
    * Page 4 has two rows. Up and down both switch between the volume row (0) and the vibration row
    * (1). Left and right change the focused row's value.
    */
   private void handleVolumeKey(int action) {
      switch (action) {
      case 0:
         // With only two rows, up and down have the same effect.
         if (volumeIndexByte == 0) {
            volumeIndexByte = 1;
         } else {
            --volumeIndexByte;
         }
         break;
      case 1:
         // Right raises the level by one, up to 5, and applies it at once. Reaching level 1 can
         // only come from 0, where sound was stopped, so the music is started again.
         if (volumeIndexByte == 0) {
            if (selector.frameIndex == 5) {
               selector.setFrame(5);
            } else {
               selector.setFrame(selector.frameIndex + 1);
            }

            musicTrack = selector.frameIndex;
            // In a race, the track's music is chosen per group of four tracks: trackIndex 5 plays
            // bgm2.mid.
            if (musicTrack == 1 && GameCanvas.screenId == 5) {
               Sound.play("op.mid", -1);
            } else if (musicTrack == 1 && GameCanvas.screenId == 4) {
               Sound.play("bgm" + (RaceScene.trackIndex / 4 + 1) + ".mid", -1);
            }

            Sound.enabled = true;
            Sound.setVolume(volumeSteps[musicTrack]);
         } else {
            // Turning vibration on gives a one-second buzz as feedback.
            if (leftArrow.frameIndex == 0) {
               Screen.vibrationOn = true;
               Screen.vibrate(1000);
            }

            leftArrow.setFrame(leftArrow.frameIndex + 1);
            if (leftArrow.frameIndex == 1) {
               leftArrow.setFrame(1);
            }
         }
         break;
      case 2:
         if (volumeIndexByte == 1) {
            volumeIndexByte = 0;
         } else {
            ++volumeIndexByte;
         }
         break;
      case 3:
         if (volumeIndexByte == 0) {
            if (selector.frameIndex == 0) {
               selector.setFrame(0);
            } else {
               selector.setFrame(selector.frameIndex - 1);
            }

            musicTrack = selector.frameIndex;
            // Level 0 stops the music and disables sound; any higher level only changes the
            // volume.
            if (musicTrack == 0) {
               Sound.stop();
               Sound.enabled = false;
            } else {
               Sound.setVolume(volumeSteps[musicTrack]);
            }
         } else {
            if (leftArrow.frameIndex == 1) {
               Screen.vibrationOn = false;
            }

            leftArrow.setFrame(leftArrow.frameIndex - 1);
            if (leftArrow.frameIndex == 0) {
               leftArrow.setFrame(0);
            }
         }
         break;
      case 4:
      case 6:
         volumeIndexByte = 0;
         // The vibration setting is stored from leftArrow's frame on leaving, and progress is
         // saved so the volume and vibration choices persist.
         if (leftArrow.frameIndex == 0) {
            Screen.vibrationOn = false;
         } else {
            Screen.vibrationOn = true;
         }

         if (GameCanvas.screenId == 4) {
            if (raceMode != 0 && raceMode != 2) {
               this.setState((byte) 14);
            } else {
               this.setState((byte) 15);
            }
         } else {
            this.setState((byte) 0);
         }

         // Saved for both confirm and back, so there is no way to leave without keeping the
         // changes.
         RaceScene.saveProgress();
         break;
      default:
         break;
      }

      GameCanvas.clearInput();
   }

   /**
    * Paints one frame. During a transition it shows only the backdrop and animated banner, with no
    * page content and no dialog; otherwise it draws the current page and then any open dialog on
    * top.
    */
   public final void paint(Graphics graphics) {
      // isFinished is checked before the banner is painted, so the frame that sees the animation
      // finished still paints the banner once more.
      if (needsRepaint) {
         backdrop.paint(graphics, screenWidth, screenHeight, null);
         if (topBanner.isFinished()) {
            needsRepaint = false;
         }

         topBanner.setAnimated(true);
         topBanner.paint(graphics, screenWidth, screenHeight, null);
      } else {
         Graphics g;
         switch (screenState) {
         case 0://主界面
            if (!GameCanvas.loading) {
               g = graphics;
               rightArrow.paint(g, screenWidth, screenHeight, null);
               selector.paint(g, screenWidth, screenHeight, null);
            }
            break;
         case 1:
            if (!GameCanvas.loading) {
               g = graphics;
               if (rightArrow != null) {
                  rightArrow.paint(g, screenWidth, screenHeight, null);
               }

               if (leftArrow != null) {
                  leftArrow.paint(g, screenWidth, screenHeight, null);
               }

               // Re-raising showIntroText on every frame keeps the tutorial prompt up until a key
               // handler clears offerTutorial.
               if (offerTutorial) {
                  showIntroText = true;
               }

               if (showIntroText) {
                  String[] introLines = Screen.split("第一次来青青草原赛车？试驾一次如何？", '|', dialogTextWidth);
                  if (selector != null) {
                     selector.paint(g, screenWidth, screenHeight, null);
                  }

                  for(int lineIndex = 0; lineIndex < introLines.length; ++lineIndex) {
                     Screen.drawOutlinedText(g, introLines[lineIndex], 245, 105 + lineIndex * 25, 0, 16777215);
                  }
               }

               // The marquee at y 292 describes the highlighted mode entry; frames outside 1 to 7
               // show no text.
               switch (leftArrow.frameIndex) {
               case 1:
                  this.drawScrollingText(g, "改造升级赛车", 292);
                  break;
               case 2:
                  this.drawScrollingText(g, "讲述青青草原的车赛故事", 292);
                  break;
               case 3:
                  this.drawScrollingText(g, "连续竞赛四场按总分排名", 292);
                  break;
               case 4:
                  this.drawScrollingText(g, "一个人的计时赛", 292);
                  break;
               case 5:
                  this.drawScrollingText(g, "规定时间内收集所有的星星", 292);
                  break;
               case 6:
                  this.drawScrollingText(g, "学习游戏的基本操作", 292);
                  break;
               case 7:
                  this.drawScrollingText(g, "购买神奇物品", 292);
                  break;
               default:
                  break;
               }

               if (isSecondMode) {
                  Screen.drawImage(g, this.lockImage, 458, 324, 0);
               }
            }
            break;
         case 2:
            g = graphics;
            Screen.fillRect(g, 0, 0, screenWidth, screenHeight, 0);
            Screen.drawImage(g, this.lastIcon, Screen.width / 2 - this.lastIcon.getWidth() / 2, Screen.height / 2 - this.lastIcon.getHeight() / 2, 0);
            Screen.drawText(g, "更多精彩游戏", screenWidth, 140, 16777215, 17);
            Screen.drawText(g, "尽在游戏频道", screenWidth, 165, 16777215, 17);
            Screen.drawText(g, "wap.games.example", screenWidth, 190, 16777215, 17);
            break;
         case 3:
            g = graphics;
            // The page is drawn into the off-screen buffer only after a page change; on other
            // frames the buffer is simply copied to the screen.
            if (!this.pageRendered) {
               backdrop.paint(this.bufferGraphics, screenWidth, screenHeight, null);
               topBanner.paint(this.bufferGraphics, screenWidth, screenHeight, null);
               headerSprite.paint(this.bufferGraphics, screenWidth, screenHeight, null);
               this.currentPage = selector.frameIndex;
               selector.paint(this.bufferGraphics, screenWidth, screenHeight, null);

               for (int i = this.textRanges[this.currentPage][0]; i <= this.textRanges[this.currentPage][1]; ++i) {
                  if (i != 0 && i != 10 && i != 26 && i != 35) {
                     this.textColor = 0;
                  } else {
                     this.textColor = 16777215;
                  }

                  Screen.drawText(this.bufferGraphics, this.tutorialLines[i], this.textPositions[this.currentPage][i - this.textRanges[this.currentPage][0] << 1] + 150, this.textPositions[this.currentPage][(i - this.textRanges[this.currentPage][0] << 1) + 1] + 10 + (i - this.textRanges[this.currentPage][0]) * 6, this.textColor, 20);
               }

               leftArrow.setAnimated(true);
               rightArrow.setAnimated(true);
               if (selector.frameIndex > 0) {
                  leftArrow.paint(this.bufferGraphics, 131, 198, null);
               }

               if (selector.frameIndex < selector.getFrameCount() - 1) {
                  rightArrow.paint(this.bufferGraphics, 510, 198, null);
               }

               this.pageRendered = true;
            }

            Screen.drawImage(g, this.bufferImage, 0, 0, 0);
            break;
         case 4:
            g = graphics;
            backdrop.paint(g, screenWidth, screenHeight, null);
            topBanner.paint(g, screenWidth, screenHeight, null);
            headerSprite.paint(g, screenWidth, screenHeight, null);
            rightArrow.setFrame(volumeIndexByte);
            rightArrow.paint(g, screenWidth, screenHeight, null);
            selector.paint(g, screenWidth, screenHeight, null);
            leftArrow.paint(g, screenWidth, screenHeight, null);
            break;
         case 5:
            if (!GameCanvas.loading) {
               g = graphics;
               backdrop.paint(g, screenWidth, screenHeight, null);
               headerSprite.paint(g, screenWidth, screenHeight, null);
               topBanner.paint(g, screenWidth, screenHeight, null);
               selector.paint(g, screenWidth, screenHeight, null);
            }
            break;
         case 6:
            g = graphics;
            backdrop.paint(g, screenWidth, screenHeight, null);
            topBanner.paint(g, screenWidth, screenHeight, null);
            headerSprite.paint(g, screenWidth, screenHeight, null);
            // Credits are split on '|' every frame and spaced 25 pixels apart. They start at the
            // clip's y of 95, shifted up by creditScroll, and are clipped to creditBounds.
            this.creditLines = Screen.split(creditsText, '|');

            for (int i = 0; i < this.creditLines.length; ++i) {
               Screen.drawTextBounded(g, this.creditLines[i], Screen.width / 2, this.creditBounds[1] + i * 25 - this.creditScroll, 0, 17, this.creditBounds);
            }

            leftArrow.setAnimated(true);
            rightArrow.setAnimated(true);
            // The arrows show only when there is more to scroll in that direction, matching the
            // limits the key handler uses.
            if (this.creditScroll > 0) {
               leftArrow.paint(g, Screen.width / 2, 85, null);
            }

            if (this.creditScroll < this.creditLines.length * 25 - this.creditBounds[3]) {
               rightArrow.paint(g, Screen.width / 2, 315, null);
            }
            break;
         case 7:
            if (!GameCanvas.loading) {
               g = graphics;
               backdrop.paint(g, screenWidth, screenHeight, null);
               topBanner.paint(g, screenWidth, screenHeight, null);
               headerSprite.paint(g, screenWidth, screenHeight, null);
               selector.paint(g, screenWidth, screenHeight, null);
               optionSprite.setAnimated(true);
               optionSprite.paint(g, screenWidth, screenHeight, null);
               // Side and centre slots are painted only for unlocked cars. The portrait is always
               // drawn, in its locked column when needed, and the item icon only for an unlocked
               // centre car.
               if (unlockedFlags[carSlotOrder[leftArrow.frameIndex]] == 1) {
                  leftArrow.paint(g, 217, 240, null);
               }

               if (unlockedFlags[carSlotOrder[rightArrow.frameIndex]] == 1) {
                  rightArrow.paint(g, 320, 240, null);
               }

               if (unlockedFlags[carSlotOrder[extraArrow.frameIndex]] == 1) {
                  extraArrow.paint(g, 421, 240, null);
               }

               // The centre car's portrait is drawn at x 270, since drawCarPortrait shifts it 50
               // pixels left of the given x.
               this.drawCarPortrait(g, rightArrow.frameIndex, 320, 274);
               if (unlockedFlags[carSlotOrder[rightArrow.frameIndex]] == 1) {
                  itemSprites[rightArrow.frameIndex].paint(g, 320, 103, null);
               }
            }
            break;
         case 8://升级
            if (!GameCanvas.loading) {
               g = graphics;
               backdrop.paint(g, screenWidth, screenHeight, null);
               topBanner.paint(g, screenWidth, screenHeight, null);
               headerSprite.paint(g, screenWidth, screenHeight, null);
               // Coming from the pre-race menu, the car picture and plate follow selectedKart
               // through speedSlotTable, or selectedDriver through tierSlotTable in raceMode 1.
               // This runs every frame while previousState is 12.
               if (previousState == 12) {
                  if (raceMode != 4 && raceMode != 1) {
                     extraArrow.setFrame(this.speedSlotTable[selectedKart][1]);
                     rightArrow.setFrame(this.speedSlotTable[selectedKart][1]);
                  } else if (raceMode == 1) {
                     extraArrow.setFrame(this.tierSlotTable[selectedDriver][1]);
                     rightArrow.setFrame(this.tierSlotTable[selectedDriver][1]);
                  }
               }

               // After a page change from the carousel or the cup list, the picture is re-synced
               // once from selectedKart.
               if (needsRefresh) {
                  if (previousState == 7 || previousState == 9) {
                     extraArrow.setFrame(this.speedSlotTable[selectedKart][1]);
                     rightArrow.setFrame(this.speedSlotTable[selectedKart][1]);
                  }

                  needsRefresh = false;
               }

               if (!this.upgradeMode) {
                  selector.paint(g, screenWidth, screenHeight, null);
                  extraArrow.paint(g, 263, 210, null);
                  rightArrow.paint(g, screenWidth, screenHeight, null);
                  // Leaving requested by the back key happens here, after the sprites are drawn:
                  // back to the mode list or the pre-race menu, or on to page 9 or 10 when page 5
                  // asked through pendingEnterAction.
                  if (this.pendingLeave) {
                     if (returnToModeList) {
                        this.setState((byte) 1);
                        returnToModeList = false;
                     } else {
                        this.setState((byte) 12);
                     }

                     this.pendingLeave = false;
                     needsRefresh = true;
                  } else if (this.pendingEnterAction) {
                     if (raceMode == 2) {
                        this.setState((byte) 9);
                     } else {
                        this.setState((byte) 10);
                     }

                     this.pendingEnterAction = false;
                     needsRefresh = true;
                  }

                  this.drawUpgradeBars(g);
               } else {
                  leftArrow.paint(g, screenWidth, screenHeight, null);
                  extraArrow.paint(g, 263, 210, null);
                  rightArrow.paint(g, screenWidth, screenHeight, null);
                  // Upgrade mode shows coins and the pending cost with the shared digit image.
                  Screen.drawNumber(g, 465, 116, 0, 0, GameCanvas.numbersImage, 14, 23, coins, 3, 2, 24);
                  Screen.drawNumber(g, 465, 161, 0, 0, GameCanvas.numbersImage, 14, 23, this.upgradeCost, 3, 2, 24);
                  this.drawUpgradeBars(g);
               }
            }
            break;
         case 9:
            if (!GameCanvas.loading) {
               g = graphics;
               backdrop.paint(g, screenWidth, screenHeight, null);
               topBanner.paint(g, screenWidth, screenHeight, null);
               selector.paint(g, screenWidth, screenHeight, null);
               // The three cups are drawn on rows at y 120, 200 and 279, each with its result
               // sprite and its badge.
               drawTierSprite(g, 0, 211, 120);
               drawTierSprite(g, 1, 211, 200);
               drawTierSprite(g, 2, 211, 279);
               // The x and y passed here only select the row; drawLayoutSprite paints at x 439
               // with the given y.
               drawLayoutSprite(g, cupResults, 0, 439, 121);
               drawLayoutSprite(g, cupResults, 1, 439, 199);
               drawLayoutSprite(g, cupResults, 2, 439, 277);
            }
            break;
         case 10:
            if (!GameCanvas.loading) {
               g = graphics;
               backdrop.paint(g, screenWidth, screenHeight, null);
               topBanner.paint(g, screenWidth, screenHeight, null);
               selector.paint(g, screenWidth, screenHeight, null);
               // Each world shows one badge: for raceMode 3, the lower of its two time-trial
               // entries; for raceMode 4, the lowest of its eight challenge entries or of its
               // first pair, depending on selectedRaceIndex.
               if (raceMode == 3) {
                  drawMinSlot(g, timeTrialStars, 0, 190, 125);
                  drawMinSlot(g, timeTrialStars, 2, 356, 125);
                  drawMinSlot(g, timeTrialStars, 4, 190, 202);
                  drawMinSlot(g, timeTrialStars, 6, 356, 202);
                  drawMinSlot(g, timeTrialStars, 8, 190, 280);
                  drawMinSlot(g, timeTrialStars, 10, 356, 280);
               } else if (raceMode == 4) {
                  drawMinAcrossRow(g, challengeStars, 0, 190, 125);
                  drawMinAcrossRow(g, challengeStars, 8, 356, 125);
                  drawMinAcrossRow(g, challengeStars, 16, 190, 202);
                  drawMinAcrossRow(g, challengeStars, 24, 356, 202);
                  drawMinAcrossRow(g, challengeStars, 32, 190, 280);
                  drawMinAcrossRow(g, challengeStars, 40, 356, 280);
               }
            }
            break;
         case 11:
            if (!GameCanvas.loading) {
               g = graphics;
               backdrop.paint(g, screenWidth, screenHeight, null);
               topBanner.paint(g, screenWidth, screenHeight, null);
               selector.paint(g, screenWidth, screenHeight, null);
               // The capacity sprite's frame is set from bagCapacity on every frame, so it follows
               // purchases immediately.
               leftArrow.setFrame(bagCapacity);
               leftArrow.paint(g, screenWidth, screenHeight, null);
               for(int i = 0; i < this.shopItems.size(); ++i) {
                  itemSprites[0] = (Sprite)this.shopItems.elementAt(i);
                  // Only the catalogue items in listScroll to listScroll + 3 are drawn, 50 pixels
                  // apart, each with its price to the right.
                  if (i >= this.listScroll && i <= 3 + this.listScroll) {
                     itemSprites[0].paint(g, 227, 105 + (i - this.listScroll) * 50, null);
                     Screen.drawNumber(g, 357, 94 + 49 * (i - this.listScroll), 0, 0, GameCanvas.numbersImage, 14, 23, getItemPrice(itemSprites[0]), 3, 2, 24);
                  }
               }

               // Bag items are drawn upward from y 305, matching the bag cursor positions in
               // menuItemPositions.
               for(int i = 0; i < this.selectedItems.size(); ++i) {
                  itemSprites[1] = (Sprite) this.selectedItems.elementAt(i);
                  itemSprites[1].paint(g, 440, 305 - i * 50, null);
               }

               Screen.drawNumber(g, 357, 292, 0, 0, GameCanvas.numbersImage, 14, 23, coins, 3, 2, 24);
               iconSprite.setAnimated(true);
               rightArrow.setAnimated(true);
               extraArrow.setAnimated(true);
               // The down arrow shows while more items lie below: below offset 5 with the
               // bag-space item, below 4 without it.
               if (this.listScroll < 5) {
                  if (bagSpaceForSale) {
                     extraArrow.paint(g, 228, 283, null);
                  } else if (this.listScroll < 4) {
                     extraArrow.paint(g, 228, 283, null);
                  }
               }

               if (this.listScroll > 0) {
                  rightArrow.paint(g, 228, 75, null);
               }

               if (!this.altListActive) {
                  // Bag cursor positions follow the four catalogue rows in menuItemPositions, so
                  // slot k uses entry k + 4.
                  iconSprite.paint(g, menuItemPositions[this.listCursor][0], menuItemPositions[this.listCursor][1], null);
               } else {
                  iconSprite.paint(g, menuItemPositions[this.listCursor + 4][0], menuItemPositions[this.listCursor + 4][1], null);
               }

               extraSprite.paint(g, screenWidth, screenHeight, null);
               if (!this.altListActive) {
                  // The description follows the catalogue index, so itemDescriptions must stay in
                  // catalogue order.
                  this.drawScrollingText(g, itemDescriptions[this.listCursor + this.listScroll], 338);
               }
            }
            break;
         case 12:
            if (!GameCanvas.loading) {
               g = graphics;
               backdrop.paint(g, screenWidth, screenHeight, null);
               topBanner.paint(g, screenWidth, screenHeight, null);
               rightArrow.paint(g, screenWidth, screenHeight, null);
            }
            break;
         case 13: {
            g = graphics;
            backdrop.paint(g, screenWidth, screenHeight, null);
            topBanner.paint(g, screenWidth, screenHeight, null);
            headerSprite.paint(g, screenWidth, screenHeight, null);
            // The selector frame is recomputed from the slot each frame, so key handlers only need
            // to change selectedSlot.
            selector.setFrame(this.cursorOrder[this.selectedSlot]);
            selector.paint(g, screenWidth, screenHeight, null);
            int frameWidth = this.carSheetImage.getWidth() / 3;
            int frameHeight = this.carSheetImage.getHeight() / 9;
            // Slot k uses row k of the car sheet, and its column comes from getSlotStatus (locked,
            // unlocked or highlighted); slots 0 to 3 are drawn at x 193 and 4 to 7 at x 348.
            Screen.drawRegion(g, this.carSheetImage, 193, 100, 0 + this.getSlotStatus(0) * frameWidth, 0, frameWidth, frameHeight, 0);
            Screen.drawRegion(g, this.carSheetImage, 193, 155, 0 + this.getSlotStatus(1) * frameWidth, frameHeight, frameWidth, frameHeight, 0);
            Screen.drawRegion(g, this.carSheetImage, 193, 208, 0 + this.getSlotStatus(2) * frameWidth, frameHeight * 2, frameWidth, frameHeight, 0);
            Screen.drawRegion(g, this.carSheetImage, 193, 262, 0 + this.getSlotStatus(3) * frameWidth, frameHeight * 3, frameWidth, frameHeight, 0);
            Screen.drawRegion(g, this.carSheetImage, 348, 100, 0 + this.getSlotStatus(4) * frameWidth, frameHeight * 4, frameWidth, frameHeight, 0);
            Screen.drawRegion(g, this.carSheetImage, 348, 155, 0 + this.getSlotStatus(5) * frameWidth, frameHeight * 5, frameWidth, frameHeight, 0);
            Screen.drawRegion(g, this.carSheetImage, 348, 208, 0 + this.getSlotStatus(6) * frameWidth, frameHeight * 6, frameWidth, frameHeight, 0);
            Screen.drawRegion(g, this.carSheetImage, 348, 262, 0 + this.getSlotStatus(7) * frameWidth, frameHeight * 7, frameWidth, frameHeight, 0);
            break;
         }
         case 14:
            if (!GameCanvas.loading) {
               g = graphics;
               selector.paint(g, screenWidth, screenHeight, null);
            }
            break;
         case 15:
            if (!GameCanvas.loading) {
               g = graphics;
               selector.paint(g, screenWidth, screenHeight, null);
            }
            break;
         case 16://升级车
            if (!GameCanvas.loading) {
               g = graphics;
               // As on page 8, the car is pinned to the pre-race selection while previousState is
               // 12, and re-synced once after other page changes. Returning from pages 9 or 10
               // uses the remembered savedCursors[6].
               if (previousState == 12) {
                  extraArrow.setFrame(this.tierSlotTable[selectedDriver][1]);
                  iconSprite.setFrame(frameIndexMap[extraArrow.frameIndex]);
               }

               if (needsRefresh) {
                  if (previousState == 7) {
                     extraArrow.setFrame(this.tierSlotTable[selectedDriver][1]);
                     iconSprite.setFrame(frameIndexMap[extraArrow.frameIndex]);
                  } else if (previousState == 9 || previousState == 10) {
                     extraArrow.setFrame(savedCursors[6]);
                     iconSprite.setFrame(frameIndexMap[extraArrow.frameIndex]);
                  }

                  needsRefresh = false;
               }

               backdrop.paint(g, screenWidth, screenHeight, null);
               topBanner.paint(g, screenWidth, screenHeight, null);
               leftArrow.paint(g, screenWidth, screenHeight, null);
               iconSprite.paint(g, 413, 195, null);
               extraArrow.paint(g, 263, 210, null);
               rightArrow.paint(g, screenWidth, screenHeight, null);
               // The portrait uses the icon's frame as its sheet row. Car frame 1, for example,
               // gives icon 2, and unlock is checked at unlockedFlags[carSlotOrder[2]], which is
               // unlockedFlags[1].
               this.drawCarPortrait(g, iconSprite.frameIndex, 470, 170);
               this.drawUpgradeBars(g);
            }
            break;
         case 17:
            if (!GameCanvas.loading) {
               g = graphics;
               backdrop.paint(g, screenWidth, screenHeight, null);
               topBanner.paint(g, screenWidth, screenHeight, null);
               selector.paint(g, screenWidth, screenHeight, null);
               if (raceMode == 3) {
                  this.drawCarSlots(g, timeTrialStars);
               } else if (raceMode == 4) {
                  this.drawCarSlots(g, challengeStars);
               }
            }
            break;
         case 18:
            if (!GameCanvas.loading) {
               g = graphics;
               backdrop.paint(g, screenWidth, screenHeight, null);
               topBanner.paint(g, screenWidth, screenHeight, null);
               selector.paint(g, screenWidth, screenHeight, null);
               if (raceMode == 3) {
                  this.drawRowSlots(g, timeTrialStars);
               } else if (raceMode == 4) {
                  this.drawRowSlots(g, challengeStars);
               }
            }
            break;
         case 19:
            if (!GameCanvas.loading) {
               g = graphics;

               // Help lines scroll up one pixel per frame from y 340 and are clipped to
               // helpTextBounds.
               for(int y = 0; y < this.helpLines.length; ++y) {
                  Screen.drawTextBounded(g, this.helpLines[y], 200, 340 + y * 25 - this.helpScroll, 16777215, 0, this.helpTextBounds);
               }

               Screen.drawImage(g, this.horizontalBar, (Screen.width - this.horizontalBar.getWidth()) / 2, 0, 0);
               ++this.helpScroll;
               // The overlay ends by itself once the scroll passes the line count times 25 plus
               // 230. Ten lines end after 480 frames, and the race starts then, the same as
               // pressing confirm.
               if (this.helpScroll >= this.helpLines.length * 25 + this.helpTextBounds[3] - 20) {
                  this.helpScroll = 0;
                  GameCanvas.overlayShown = false;
                  this.gameHost.setScreen(4);
               }
            }
            break;
         default:
            break;
         }

         // Any open dialog is drawn last, over whatever page was painted.
         if (dialogOpen) {
            dialogSprite.paint(graphics, screenWidth, screenHeight, null);

            for(int i = 0; i < dialogLines.length; ++i) {
               Screen.drawOutlinedText(graphics, dialogLines[i], 245, 105 + i * 25, 0, 16777215);
            }
         }

      }
   }

   /**
    * Fixed prices for catalogue ids 31 to 38. The bag-space item (39) costs 5000, 8000 or 10000 at
    * bag sizes 3, 4 or 5; any other id, or size 6, gives 0.
    */
   private static int getItemPrice(Sprite item) {
      int price = 0;
      switch(item.getId()) {
      case 31:
         price = 500;
         break;
      case 32:
         price = 300;
         break;
      case 33:
         price = 250;
         break;
      case 34:
         price = 300;
         break;
      case 35:
         price = 400;
         break;
      case 36:
         price = 200;
         break;
      case 37:
         price = 250;
         break;
      case 38:
         price = 400;
         break;
      // The price of the bag-space item rises with each purchase, because it is read from the
      // current bagCapacity.
      case 39:
         switch(bagCapacity) {
         case 3:
            price = 5000;
            break;
         case 4:
            price = 8000;
            break;
         case 5:
            price = 10000;
         }
      }

      return price;
   }
}
