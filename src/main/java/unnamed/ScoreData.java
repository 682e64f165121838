/*
 * Static counters only, raised by the match scene after each free-mode hand and at a match's end.
 */
package unnamed;

/**
 * The free-mode records, saved in record offset 210; each medal counts the hands won with one
 * scoring pattern.
 */
public final class ScoreData {
	public static int totalScore;
	public static int scoreRank;
	public static int lastGain;
	public static int wins;
	/**
	 * A hand lost by the player's own discard; a self-drawn win by another seat does not count.
	 */
	public static int losses;
	public static int bonuses;
	/**
	 * Chips the player wins in a hand, divided by 100: 350 chips adds 3.
	 */
	public static int items;
	public static int enemies;
	public static int bestStreak;
	public static int maxCombo;
	public static int medal1;
	public static int medal2;
	public static int medal3;
	public static int medal6;
	public static int medal7;
	public static int medal8;
	public static int medal9;
	public static int medal11;
	public static int medal12;
	public static int medal13;
	public static int medal14;
	public static int medal15;
	public static int medal17;
	public static int medal18;
	public static int medal20;
	public static int medal21;
	public static int medal24;
	public static int medal31;
}
