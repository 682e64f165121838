package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * A free match played through the MIDlet: its hands, its end and records, and the pause menu.
 */
public class FreeMatchTest extends MatchCase {

	@Test
	public void matchIsPlayedToItsEndAndRecorded() throws Exception {
		Assets match = newMatch(false);
		// Chips only move between the four seats, so at the end they must still sum to four times
		// the stake's price.
		int chips = 4 * GameScreen.priceTable[GameScreen.currentStage][2];
		boolean results = false;
		// the player takes every win and pung and discards the tile under the cursor
		while (!settled(MenuScreen.class)) {
			// FIRE on every wait takes each win and pung and discards the tile under the cursor; a
			// free match's result screen is RecordsScreen mode 1.
			if (waiting())
				press(Canvas.FIRE);
			else if (settled(RecordsScreen.class)) {
				results = ((RecordsScreen) GameEngine.currentScene).mode == 1;
				press(Canvas.FIRE);
			}
			Thread.sleep(20);
		}
		assertTrue(results);
		assertEquals(0, MenuScreen.getMode());
		assertEquals(0, Assets.matchRunning);
		int total = 0;
		boolean broke = false;
		for (int seat = 0; seat < 4; seat++) {
			total += MenuScreen.table[seat][1];
			broke |= MenuScreen.table[seat][1] <= 0;
		}
		assertEquals(chips, total);
		// A round is four hands unless a seat runs out of chips before the fourth.
		assertTrue(Assets.handsPlayed == 4 || broke && Assets.handsPlayed < 4);
		// the records are in the store: read back over values changed in memory
		int wins = ScoreData.wins, score = ScoreData.totalScore, streak = ScoreData.bestStreak;
		// Set to -1 so the checks pass only if the values come back from the store.
		ScoreData.wins = ScoreData.totalScore = ScoreData.bestStreak = -1;
		RecordsScreen.persistScores(false);
		assertEquals(wins, ScoreData.wins);
		assertEquals(score, ScoreData.totalScore);
		assertEquals(streak, ScoreData.bestStreak);
		assertFalse(match == GameEngine.currentScene);
		// UP from the first row wraps to "back", and FIRE leaves the free-mode menu.
		press(Canvas.UP);
		press(Canvas.FIRE);
	}

	@Test
	public void pauseMenuResumesChangesSettingsAndQuits() throws Exception {
		Assets match = newMatch(false);
		key(-6);
		menu(66);
		press(Canvas.FIRE);
		assertTrue(turn() == match);
		// -7 opens the pause menu; a -6 press above only returned to the same match.
		key(-7);
		menu(66);
		final StageScreen pause = settle(StageScreen.class);
		// settings: the music row, then back; StageScreen(82) keeps currentStage at 2
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		menu(2);
		boolean music = Totals.musicEnabled;
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		assertEquals(!music, Totals.musicEnabled);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		// help: the free-mode rules, then back
		waitFor("the pause menu", () -> settled(StageScreen.class) && GameEngine.currentScene == pause);
		press(Canvas.UP);
		press(Canvas.FIRE);
		menu(81);
		press(Canvas.FIRE);
		settle(TextScreen.class);
		press(Canvas.FIRE);
		menu(81);
		press(Canvas.UP);
		press(Canvas.FIRE);
		// quit
		waitFor("the pause menu", () -> settled(StageScreen.class) && GameEngine.currentScene == pause);
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		settle(MenuScreen.class);
		assertEquals(0, Assets.matchRunning);
		// Put music back as it was, since later tests share this run.
		Totals.musicEnabled = music;
		press(Canvas.UP);
		press(Canvas.FIRE);
	}
}
