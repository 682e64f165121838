package unnamed;

/**
 * The counters of the story run being played, and two settings.
 */
public final class Totals {
	// 設定
	public static boolean hasSave;
	public static boolean autoSound;
	/**
	 * Music starts on; the settings menu and the pause menu's music row each flip it.
	 */
	public static boolean musicEnabled = true;

	// 進行中的關卡計數
	public static int stageIndex;
	public static int stageStep;
	public static int stageTimer;
	public static int stageCounter;
	/**
	 * These count only the run in play, apart from the ScoreData fields of the same names.
	 */
	public static int bonuses;
	public static int items;
	public static int enemies;
	public static int maxCombo;
}
