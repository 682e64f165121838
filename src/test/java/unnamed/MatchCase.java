package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;

/**
 * Plays matches through the MIDlet: keys are pressed only while the match waits for the player.
 */
abstract class MatchCase extends MidletCase {

	@BeforeClass
	public static void toTheMainMenu() throws Exception {
		// Every test of a subclass starts from the main menu of one run.
		mainMenu();
	}

	/** Waits until the match waits for a key of the player's, past its pointer clearing. */
	static Assets turn() throws Exception {
		waitFor("the player's turn", () -> waiting());
		return (Assets) GameEngine.currentScene;
	}

	/**
	 * True when some thread is in tick called from frame called from waitKey.
	 */
	static boolean waiting() {
		if (!(GameEngine.currentScene instanceof Assets))
			return false;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (int i = 0; i + 2 < stack.length; i++)
				if (stack[i].getMethodName().equals("tick") && stack[i + 1].getMethodName().equals("frame")
						&& stack[i + 2].getMethodName().equals("waitKey"))
					return true;
		return false;
	}

	/** From the main menu: a story run's new game, or a free match of one round. */
	static Assets newMatch(boolean story) throws Exception {
		mainMenuRow(story ? 0 : 1);
		settle(MenuScreen.class);
		if (story) {
			press(Canvas.DOWN);
			press(Canvas.FIRE);
		} else {
			press(Canvas.DOWN);
			press(Canvas.DOWN);
			// FIRE on the rounds row cycles the count 1 to 4; stop at one round.
			while (GameScreen.slotCount != 1)
				press(Canvas.FIRE);
			// Back to the first row, which opens the opponent selection.
			press(Canvas.UP);
			press(Canvas.UP);
			press(Canvas.FIRE);
			settle(ShuffleMenu.class);
			// -6 starts the match with the opponents as they stand.
			key(-6);
		}
		return turn();
	}
}
