package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * A story run played through the MIDlet: its start and counter, quitting and continuing after a
 * restart of the program, and its end.
 */
public class StoryTest extends MatchCase {

	@Test
	public void runIsSavedOnQuitAndContinuedAfterARestart() throws Exception {
		// A new story run starts with 3 lives, slot 1 at upgradeTable[0][1] and slot 2 in state 1.
		newMatch(true);
		assertEquals(GameScreen.upgradeTable[0][1], GameScreen.slotLevels[1]);
		assertEquals(3, GameScreen.lives);
		assertEquals(1, GameScreen.slotStates[2]);
		// the counter runs down while the player is to move
		int points = GameScreen.points;
		waitFor("the counter", () -> GameScreen.points < points);
		assertTrue(points <= GameScreen.initialCount);
		key(-6);
		menu(56);
		press(Canvas.UP);
		press(Canvas.FIRE);
		settle(MenuScreen.class);
		int saved = GameScreen.points;
		DataInputStream record = record(2);
		// The boolean at offset 40 of record 2 is the saved-run flag. It is true after quitting
		// and false after the run is lost.
		record.skipBytes(40);
		assertTrue(record.readBoolean());
		// leave the program, forget the run in memory, start again and continue it
		press(Canvas.UP);
		press(Canvas.FIRE);
		mainMenuRow(6);
		settle(TextScreen.class);
		key(-6);
		ended();
		// Clearing these in memory means the continued values can only come from the record.
		ProgressData.hasSavedGame = false;
		GameScreen.points = GameScreen.lives = 0;
		start();
		title();
		press(Canvas.FIRE);
		mainMenuRow(0);
		settle(MenuScreen.class);
		press(Canvas.FIRE);
		turn();
		assertEquals(3, GameScreen.lives);
		// The counter may tick a few times before turn() returns, so points may be up to 4 below
		// the saved value.
		assertTrue(GameScreen.points <= saved && GameScreen.points > saved - 5);
		assertEquals(GameScreen.upgradeTable[0][1], GameScreen.slotLevels[3]);
	}

	@Test
	public void runIsLostWhenTheCounterRunsOut() throws Exception {
		// If the scene is Assets, the test waits for the turn instead of starting a new match.
		if (GameEngine.currentScene instanceof Assets)
			turn();
		else
			newMatch(true);
		int losses = ProgressData.losses;
		// With one point left, the counter runs out on its next tick.
		GameScreen.points = 1;
		settle(RecordsScreen.class);
		assertEquals(0, ((RecordsScreen) GameEngine.currentScene).mode);
		assertEquals(losses + 1, ProgressData.losses);
		assertEquals(0, ProgressData.rank);
		DataInputStream record = record(2);
		// The flag at offset 150 is followed by a short that is skipped, and then by the loss
		// count.
		record.skipBytes(150);
		assertTrue(record.readBoolean());
		record.readShort();
		assertEquals(losses + 1, record.readShort());
		// leaving the result screen clears the saved run
		press(Canvas.FIRE);
		settle(MenuScreen.class);
		assertFalse(ProgressData.hasSavedGame);
		record = record(2);
		record.skipBytes(40);
		assertFalse(record.readBoolean());
		press(Canvas.UP);
		press(Canvas.FIRE);
	}
}
