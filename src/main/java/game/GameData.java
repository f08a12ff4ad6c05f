package game;

/** The race rules' numbers. PLACEHOLDER values until the tables issue. */
public interface GameData {
    int[][][] storyRaces = {{{0, 1, 2, 3, 4, 5, 0, 3, -1, -1, -1, -1, -1}}};
    int[][] scoreChallenges = new int[48][6];
    int[][][] timeChallenges = new int[12][2][3];
    int[][][] targetTimes = new int[3][12][2];
    int[] rankPoints = new int[6];
    int[] rankBonus = new int[6];
    int[] classBonus = new int[3];
    int[][] unlockOrder = new int[2][2];
    String[][] taunts = new String[9][6];
    String[] tutorialTexts = new String[10];
    int[][] fogSettings = new int[6][2];
    int[][] lightSettings = new int[6][2];
    int[][] shadeSettings = new int[6][2];
    int[] skyColors = new int[6];
    int[] groundColors = new int[6];
    int[] minimapShifts = new int[12];
    int[] minimapColors = new int[2];
    int[][][] blockedSegments = new int[12][0][2];
}
