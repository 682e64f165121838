package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rows of the main menu, each test going from the main menu back to it, in one run of the
 * program.
 */
public class MenusTest extends MidletCase {

	@BeforeClass
	public static void toTheMainMenu() throws Exception {
		mainMenu();
	}

	@Test
	public void storyMenuRowsCycleAndGoBack() throws Exception {
		mainMenuRow(0);
		settle(MenuScreen.class);
		// Story-mode menu is mode 1; free-mode menu is mode 0.
		assertEquals(1, MenuScreen.getMode());
		// "continue" without a saved run stays; UP from the first row wraps to "back"
		press(Canvas.FIRE);
		press(Canvas.UP);
		press(Canvas.FIRE);
		menu(0);
		assertFalse(ProgressData.hasSavedGame);
	}

	@Test
	public void freeModeMenuCyclesStakesAndRoundsAndGoesBack() throws Exception {
		int stakes = GameScreen.currentStage, rounds = GameScreen.slotCount;
		mainMenuRow(1);
		settle(MenuScreen.class);
		assertEquals(0, MenuScreen.getMode());
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		// FIRE on the stakes row cycles 1 to 4, so 4 goes back to 1.
		assertEquals(stakes % 4 + 1, GameScreen.currentStage);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		assertEquals(rounds % 4 + 1, GameScreen.slotCount);
		// DOWN from the last row wraps to the first, UP from the first to "back"
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		press(Canvas.UP);
		press(Canvas.FIRE);
		menu(0);
	}

	@Test
	public void opponentSelectionPicksUpToThree() throws Exception {
		mainMenuRow(1);
		settle(MenuScreen.class);
		press(Canvas.FIRE);
		settle(ShuffleMenu.class);
		assertEquals(Assets.strings[14], MarqueeText.text);
		// a key pressed while the wheel turns is taken once it stops
		press(Canvas.FIRE);
		press(Canvas.RIGHT);
		press(Canvas.FIRE);
		press(Canvas.RIGHT);
		press(Canvas.FIRE);
		assertEquals(Assets.strings[16], MarqueeText.text);
		press(Canvas.RIGHT);
		press(Canvas.FIRE);
		assertEquals(Assets.strings[24], MarqueeText.text);
		// taking the first pick back leaves the other two in their order
		for (int i = 0; i < 3; i++)
			press(Canvas.LEFT);
		press(Canvas.FIRE);
		// Picks are kept in order, with -1 for a place not taken.
		assertArrayEquals(new int[] { 0, 1, 2, -1 }, (int[]) field(GameEngine.currentScene, "selectionOrder"));
		// -7 leaves the selection for the free-mode menu.
		key(-7);
		settle(MenuScreen.class);
		press(Canvas.UP);
		press(Canvas.FIRE);
		menu(0);
	}

	@Test
	public void aTapInAHitAreaIsTakenAsItsKeys() throws Exception {
		menu(0);
		for (int i = 0; i < 6; i++)
			press(Canvas.UP);
		// a row {x, y, w, h, a, b} makes a tap inside it pointerY = a and pointerX = b: here FIRE
		GameEngine.currentScene.hitAreas = new int[][] { { 0, 0, 10, 10, 8, 0 } };
		((GameCanvas) GameEngine.canvas).pointerPressed(5, 5);
		settle(MenuScreen.class);
		assertEquals(1, MenuScreen.getMode());
		press(Canvas.UP);
		press(Canvas.FIRE);
		menu(0);
	}

	@Test
	public void helpOpensItsThreeTextsAndPagesThem() throws Exception {
		mainMenuRow(2);
		for (int row = 0; row < 3; row++) {
			menu(1);
			press(Canvas.FIRE);
			TextScreen text = settle(TextScreen.class);
			// The three help texts are TextScreen modes 6, 7 and 8, in row order.
			assertEquals(6 + row, field(text, "mode"));
			press(Canvas.DOWN);
			// DOWN turns one page: the index moves by rowsPerPage.
			assertEquals(text.rowsPerPage, text.scrollIndex);
			// a painted frame covers the whole canvas, here filled first with a colour no picture has
			int w = GameEngine.canvas.getWidth(), h = GameEngine.canvas.getHeight();
			Image frame = Image.createImage(w, h);
			Graphics g = frame.getGraphics();
			g.setColor(0xFF00FF);
			g.fillRect(0, 0, w, h);
			((GameCanvas) GameEngine.canvas).paint(g);
			int[] pixels = new int[w * h];
			frame.getRGB(pixels, 0, w, 0, 0, w, h);
			for (int pixel : pixels)
				assertNotEquals("a pixel the frame left unpainted", 0xFF00FF, pixel & 0xFFFFFF);
			press(Canvas.UP);
			assertEquals(0, text.scrollIndex);
			key(-6);
			menu(1);
			press(Canvas.DOWN);
		}
		press(Canvas.FIRE);
		menu(0);
	}

	@Test
	public void settingsToggleAndSaveSoundAndToggleMusicAndHints() throws Exception {
		boolean music = Totals.musicEnabled, hints = GameScreen.firstRun;
		mainMenuRow(3);
		menu(2);
		press(Canvas.FIRE);
		// Sound starts on; FIRE turns it off and writes the settings record at once.
		assertFalse(GameScreen.soundEnabled);
		// the settings record in the store: the written flag, then sound
		DataInputStream saved = record(2);
		assertTrue(saved.readBoolean());
		assertFalse(saved.readBoolean());
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		assertEquals(!music, Totals.musicEnabled);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		assertEquals(!hints, GameScreen.firstRun);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		menu(0);
	}

	@Test
	public void recordsOpenBothRecordScreens() throws Exception {
		mainMenuRow(4);
		// The two records rows open RecordsScreen modes 2 and 3; mode 1 is a free match's result.
		for (int mode = 2; mode <= 3; mode++) {
			menu(7);
			press(Canvas.FIRE);
			assertEquals(mode, settle(RecordsScreen.class).mode);
			press(Canvas.FIRE);
			menu(7);
			press(Canvas.DOWN);
		}
		press(Canvas.FIRE);
		menu(0);
	}
}
