/*
 * Drives one run of the MIDlet through loading, a host pause and resume, the main menu and its
 * leaving text. A second start then leaves through the "more games" row. The tests share the
 * running program and follow each other in name order, each picking up at the screen the one
 * before left. GameEngine.getState reads 2 while paused, 1 while running and 0 once ended, as
 * these asserts and ended() use it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import au.Authorize;

/**
 * One run of the program from its loading to its end, then a second run that leaves through
 * "more games". The tests follow each other in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest extends MidletCase {

	@Test
	public void a_loadingRunsAndTheTitleShows() throws Exception {
		start();
		title();
		assertNotNull(Assets.strings);
		assertNotNull(GameScreen.strings);
		assertNotNull(Assets.sprites[29]);
		assertNotNull(Assets.frames[7]);
		assertEquals(Assets.music[0], MidiPlayer.current);
	}

	@Test
	public void b_pauseStopsAndResumeGoesOn() throws Exception {
		title();
		// The pause goes through the emulator's MIDlet access, as the host would call it, not
		// through the canvas.
		MIDletBridge.getMIDletAccess(GameEngine.midlet).pauseApp();
		waitFor("the pause to stop the music", () -> MidiPlayer.current == null);
		assertEquals(2, GameEngine.getState());

		MIDletBridge.getMIDletAccess(GameEngine.midlet).startApp();
		waitFor("the title music again", () -> MidiPlayer.current == Assets.music[0]);
		assertEquals(1, GameEngine.getState());
		title();
	}

	@Test
	public void c_aKeyOpensTheMainMenu() throws Exception {
		title();
		press(Canvas.FIRE);
		menu(0);
		assertEquals(null, MidiPlayer.current);
	}

	@Test
	public void d_theLastRowShowsTheLeavingTextAndEnds() throws Exception {
		mainMenuRow(6);
		TextScreen text = settle(TextScreen.class);
		// The leaving text is GameScreen.strings[0] wrapped to a width of 138.
		assertArrayEquals(GameEngine.wrapText(GameScreen.strings[0], 138), (String[]) field(text, "lines"));
		key(-6);
		ended();
	}

	@Test
	public void e_moreGamesAsksForTheAddressAndExits() throws Exception {
		final String[] asked = new String[1];
		// The listener keeps the text of the host message that the platform request raises for the
		// address.
		Message.addListener((level, title, text, error) -> asked[0] = text);
		start();
		title();
		press(Canvas.FIRE);
		mainMenuRow(5);
		ended();
		waitFor("the platform request", () -> asked[0] != null);
		assertTrue(Authorize.getParam(4).startsWith("http://"));
		assertTrue(asked[0], asked[0].endsWith(": " + Authorize.getParam(4)));
	}
}
