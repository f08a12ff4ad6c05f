package game;

/**
 * The race rules' numbers, read by RaceScene (which implements this interface). Times are in
 * milliseconds unless named seconds; tracks are scene.bin's 0-11; drivers are indices into
 * KartMenuScreen.carNames (0-8), driver sprites 8-16 and kart sprites 0-7 are scene.bin ids.
 * The timed values come from the tracks' lengths at Car's speeds (a kart at the normal cap
 * covers about 6.5 units a second in the middle class).
 */
public interface GameData {
    /**
     * Story races by driver (KartMenuScreen.selectedDriver 0-7), one row per race in order:
     * six drivers (column 0 the player's own), track, required rank (1-based), intro dialog
     * first and last text id, win dialog first and last, loss dialog (-1 none). Text ids are
     * menu.bin's story dialog section, 600-707.
     */
    int[][][] storyRaces = {
        // 喜羊羊
        {
            {0, 5, 1, 2, 4, 3, 0, 3, 600, 601, 602, 602, 603},
            {0, 6, 5, 1, 2, 4, 1, 3, 604, 605, 606, 606, 607},
            {0, 6, 7, 1, 4, 5, 2, 2, 608, 609, 610, 610, 611},
            {0, 5, 6, 2, 3, 8, 3, 2, 612, 613, 614, 614, 615},
            {0, 8, 6, 7, 1, 4, 4, 2, 616, 617, 618, 618, 619},
            {0, 6, 7, 3, 4, 8, 5, 1, 620, 621, 622, 622, 623}
        },
        // 美羊羊
        {
            {1, 0, 2, 5, 3, 4, 0, 3, 624, 625, 626, 626, 627},
            {1, 6, 7, 0, 5, 2, 2, 2, 628, 629, 630, 630, 631}
        },
        // 暖羊羊
        {
            {2, 1, 5, 3, 4, 0, 1, 3, 632, 633, 634, 634, 635},
            {2, 6, 0, 4, 7, 8, 3, 2, 636, 637, 638, 638, 639}
        },
        // 慢羊羊
        {
            {3, 0, 1, 2, 5, 4, 4, 3, 640, 641, 642, 642, 643},
            {3, 6, 7, 0, 4, 8, 5, 2, 644, 645, 646, 646, 647},
            {3, 0, 6, 7, 8, 4, 6, 1, 648, 649, 650, 650, 651}
        },
        // 沸羊羊
        {
            {4, 0, 2, 1, 5, 3, 7, 3, 652, 653, 654, 654, 655},
            {4, 6, 7, 0, 1, 8, 8, 2, 656, 657, 658, 658, 659},
            {4, 0, 6, 8, 7, 2, 9, 1, 660, 661, 662, 662, 663}
        },
        // 懒羊羊
        {
            {5, 0, 1, 2, 3, 4, 10, 3, 664, 665, 666, 666, 667},
            {5, 6, 7, 0, 8, 4, 11, 2, 668, 669, 670, 670, 671}
        },
        // 灰太狼
        {
            {6, 7, 0, 1, 5, 2, 6, 3, 672, 673, 674, 674, 675},
            {6, 0, 1, 3, 4, 5, 7, 3, 676, 677, 678, 678, 679},
            {6, 7, 0, 4, 2, 8, 8, 2, 680, 681, 682, 682, 683},
            {6, 0, 7, 1, 2, 5, 9, 2, 684, 685, 686, 686, 687},
            {6, 8, 0, 3, 4, 7, 10, 2, 688, 689, 690, 690, 691},
            {6, 0, 7, 8, 1, 4, 11, 1, 692, 693, 694, 694, 695}
        },
        // 红太狼
        {
            {7, 6, 0, 1, 2, 5, 2, 3, 696, 697, 698, 698, 699},
            {7, 0, 3, 4, 8, 6, 4, 2, 700, 701, 702, 702, 703},
            {7, 0, 6, 8, 1, 4, 10, 1, 704, 705, 706, 706, 707}
        }
    };

    /**
     * Drivers that winning story races unlocks, in order, one every second race: row 0 by
     * driver 0's story, row 1 by driver 6's. Each story has twice as many races as entries.
     */
    int[][] unlockOrder = {{1, 5, 2}, {7, 4, 3}};

    /**
     * Score challenges, world * 8 + challenge: kart sprite, driver sprite, track, traffic level
     * (0-3), seconds, laps to drive in them. Clean driving without boosts uses 70-80 percent of
     * the time (two stars); three stars need pads and star energy, traffic costs the rest.
     */
    int[][] scoreChallenges = {
        {0, 8, 0, 0, 61, 2},
        {6, 9, 1, 0, 62, 2},
        {2, 10, 0, 1, 59, 2},
        {1, 12, 1, 1, 89, 3},
        {7, 11, 0, 2, 84, 3},
        {3, 13, 1, 2, 86, 3},
        {5, 14, 0, 3, 107, 4},
        {4, 15, 1, 3, 110, 4},
        {1, 16, 2, 0, 66, 2},
        {0, 8, 3, 0, 67, 2},
        {6, 9, 2, 1, 63, 2},
        {2, 10, 3, 1, 96, 3},
        {1, 12, 2, 2, 91, 3},
        {7, 11, 3, 2, 92, 3},
        {3, 13, 2, 3, 115, 4},
        {5, 14, 3, 3, 118, 4},
        {4, 15, 4, 0, 69, 2},
        {3, 16, 5, 0, 76, 2},
        {0, 8, 4, 1, 67, 2},
        {6, 9, 5, 1, 109, 3},
        {2, 10, 4, 2, 95, 3},
        {1, 12, 5, 2, 105, 3},
        {7, 11, 4, 3, 121, 4},
        {3, 13, 5, 3, 134, 4},
        {5, 14, 6, 0, 73, 2},
        {4, 15, 7, 0, 73, 2},
        {5, 16, 6, 1, 71, 2},
        {0, 8, 7, 1, 104, 3},
        {6, 9, 6, 2, 101, 3},
        {2, 10, 7, 2, 100, 3},
        {1, 12, 6, 3, 129, 4},
        {7, 11, 7, 3, 128, 4},
        {3, 13, 8, 0, 77, 2},
        {5, 14, 9, 0, 75, 2},
        {4, 15, 8, 1, 75, 2},
        {7, 16, 9, 1, 107, 3},
        {0, 8, 8, 2, 107, 3},
        {6, 9, 9, 2, 103, 3},
        {2, 10, 8, 3, 136, 4},
        {1, 12, 9, 3, 131, 4},
        {7, 11, 10, 0, 85, 2},
        {3, 13, 11, 0, 93, 2},
        {5, 14, 10, 1, 82, 2},
        {4, 15, 11, 1, 133, 3},
        {1, 16, 10, 2, 117, 3},
        {0, 8, 11, 2, 128, 3},
        {6, 9, 10, 3, 150, 4},
        {2, 10, 11, 3, 163, 4}
    };

    /**
     * Time challenges, world * 2 + course: {kart sprite, driver sprite, track}, {seconds for
     * the first lap}.
     */
    int[][][] timeChallenges = {
        {{2, 10, 0}, {29}},
        {{4, 15, 1}, {30}},
        {{1, 12, 2}, {31}},
        {{3, 16, 3}, {32}},
        {{7, 11, 4}, {32}},
        {{0, 8, 5}, {36}},
        {{3, 13, 6}, {34}},
        {{6, 9, 7}, {34}},
        {{5, 14, 8}, {36}},
        {{2, 10, 9}, {35}},
        {{4, 15, 10}, {39}},
        {{1, 12, 11}, {43}}
    };

    /**
     * Time-trial targets by class (50/150/250) and track: {lap, total of the three laps}. The
     * lap target is 3 percent under a clean lap at the normal cap, the total 2 percent under
     * three clean laps and the start, so stars need boosts.
     */
    int[][][] targetTimes = {
        {{24460, 75600}, {25470, 78660}, {26350, 81330}, {27370, 84430}, {27740, 85550}, {31260, 96220}, {29500, 90870}, {29790, 91750}, {31150, 95890}, {30590, 94170}, {34340, 105550}, {38260, 117430}},
        {{21740, 67360}, {22640, 70080}, {23420, 72460}, {24330, 75220}, {24660, 76210}, {27790, 85690}, {26220, 80940}, {26480, 81720}, {27690, 85400}, {27190, 83870}, {30520, 93990}, {34010, 104550}},
        {{19570, 60770}, {20370, 63220}, {21080, 65360}, {21900, 67840}, {22190, 68730}, {25010, 77270}, {23600, 72990}, {23830, 73700}, {24920, 77010}, {24470, 75630}, {27470, 84730}, {30610, 94240}}
    };

    /** Cup points by finishing place: four wins make 40, the three-star mark. */
    int[] rankPoints = {10, 8, 6, 4, 2, 1};
    /** Coins by finishing place (story race, or the cup's final standing). */
    int[] rankBonus = {100, 70, 50, 30, 20, 10};
    /** Coins per lap by class. */
    int[] classBonus = {5, 10, 15};

    /** Overtake and hit lines by driver: 0-2 said as the winner, 3-5 as the loser. */
    String[][] taunts = {
        {"追得上我吗？", "羊羊冲啊！", "我先走一步啦！", "下次一定超过你！", "有点大意了。", "等着瞧吧！"},
        {"耶，超过啦！", "我也很快哦！", "谢谢让路～", "呜，好快……", "别撞我呀！", "我会追上的！"},
        {"大家跟上！", "班长带路！", "稳稳地超过！", "哎呀，被超了。", "不许欺负人！", "我要认真了！"},
        {"老当益壮！", "年轻人慢点～", "我的发明真棒！", "我的老腰啊……", "这车该修了。", "慢一点也没事。"},
        {"力量就是速度！", "让开让开！", "谁也挡不住我！", "可恶！", "再来比一场！", "我不服！"},
        {"咦，我领先了？", "跑完就能睡啦！", "呼……超过了。", "好困啊……", "等等我嘛～", "先睡一会儿。"},
        {"我一定会赢的！", "小羊快跑吧！", "嘿嘿，抓到你了！", "我还会回来的！", "可恶的小羊！", "老婆，我错了！"},
        {"平底锅在此！", "统统让开！", "哼，太慢了！", "老公，快帮我！", "气死我了！", "给我等着！"},
        {"潇洒超车！", "帅气第一！", "再见啦～", "不够潇洒……", "发型乱了！", "是我让你的！"}
    };

    /** The tutorial's ten steps, each saying what the step waits for. */
    String[] tutorialTexts = {
        "按左键或4、右键或6转弯，两边都试一试。",
        "按下键或8刹车减速。",
        "开过赛道上的星星收集星能，把星能槽加满！",
        "星能满了！按上键或2使用星能加速。",
        "开过赛道上的加速器，可以瞬间提速。",
        "草坪会让赛车变慢，水坑会让赛车打滑，小心驾驶！",
        "开过问号袋子，可以获得一个道具。",
        "按确定键或5，使用最下格中的道具。",
        "沿着赛道开回起点线吧。",
        "教学完成！按确定键或5结束。"
    };

    /**
     * Per pair of tracks (track / 2): distance bands {near, far} in segments ahead of the player
     * over which the road fades towards haze (fog), white (light) and black (shade); far <= near
     * is off. The world draws about 16 segments ahead.
     */
    int[][] fogSettings = {{10, 17}, {8, 17}, {6, 16}, {4, 14}, {0, 0}, {0, 0}};
    /**
     * Same shape as fogSettings, indexed by track / 2: track 7 reads row 3, fading to white from 6
     * to 16 segments ahead. Rows 1 and 3 also have fog bands. {0, 0} is off because far is not
     * above near. Like every field of an interface, these arrays are public static final, so
     * RaceScene reads them by bare name.
     */
    int[][] lightSettings = {{0, 0}, {12, 17}, {0, 0}, {6, 16}, {0, 0}, {0, 0}};
    /**
     * Shade darkens towards black on rows 2, 4 and 5, which are tracks 4-5, 8-9 and 10-11. Row 5
     * starts at 3 segments, so black comes closest there. Rows that shade never also fog or light.
     */
    int[][] shadeSettings = {{0, 0}, {0, 0}, {10, 17}, {0, 0}, {6, 16}, {3, 12}};
    /**
     * groundColors fill the screen below the horizon (grass, sand, forest, snow, dusk, night),
     * skyColors the band above the far background. Tracks 8-11 are the dark pair, where the
     * banner text is white.
     */
    int[] groundColors = {0x5CC83C, 0xE8D890, 0x2E8B3A, 0xF0F4F8, 0x6A4A30, 0x1C3A28};
    /**
     * Six entries, one per track pair like the band rows above. Read by track / 2, tracks 8 and 9
     * get dusk and tracks 10 and 11 get night. That matches the dark tracks named above. Keep all
     * six-row tables the same length.
     */
    int[] skyColors = {0x8ED8F8, 0x60C8F0, 0xA8E0C8, 0xB8D0E8, 0x503060, 0x101838};

    /** Minimap scale per track: one pixel per world unit makes every track 70-100 px wide. */
    int[] minimapShifts = {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
    /** Minimap dots: the player, the others. */
    int[] minimapColors = {0xFF2020, 0xFFE000};

    /**
     * Per track, inclusive segment ranges whose objects the race does not draw: empty segments
     * just before the line, so no star, bag, pad or patch is hidden.
     */
    int[][][] blockedSegments = {
        {{47, 47}},
        {{51, 51}},
        {{53, 54}},
        {{53, 53}},
        {{57, 57}},
        {{63, 63}},
        {{59, 59}},
        {{59, 59}},
        {{63, 63}},
        {{59, 59}},
        {{71, 72}},
        {{77, 78}}
    };
}
