/*
 * Static fields only, shared between scenes without any instance; a new story run zeroes attempts
 * and maxChain, and a quit run sets hasSavedGame before it is stored.
 */
package unnamed;

/**
 * The story run (saved in record offset 40) and its lifetime records (record offset 150).
 */
public final class ProgressData {
	// 存檔中的故事模式進度
	public static boolean hasSavedGame;
	public static int lives = 3;
	public static int[] slotLevels = new int[4];
	public static int[] slotStates = new int[4];
	public static int stageIndex;
	public static int stageStep;
	public static int stageTimer;
	public static int stageCounter;
	public static int coins;
	public static int spentCoins;
	/**
	 * Counted once per story hand, won or not; maxChain is the longest unbroken run of won hands.
	 */
	public static int attempts;
	public static int bonuses;
	public static int items;
	public static int enemies;
	public static int maxCombo;
	public static int maxChain;
	public static int rank;
	public static int lastMenu;

	// 故事模式的歷來紀錄
	public static boolean hasStats;
	public static int wins;
	public static int losses;
	public static int bestCoins;
	public static int fewestAttempts;
	public static int totalBonuses;
	public static int totalItems;
	public static int totalEnemies;
	public static int recordCombo;
	public static int recordChain;
	public static int bestRank;
	public static int unlockedRank;
}
