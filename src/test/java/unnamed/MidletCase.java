package unnamed;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator (no window, record store in memory) and plays it through
 * its canvas and dialogs. Each test class runs in a JVM of its own.
 */
abstract class MidletCase {
	/**
	 * A check for waitFor that may throw.
	 */
	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Starts the MIDlet; once it has ended, starts it again in the same host, as the host's
	 * launcher does, so the record store is kept.
	 */
	static void start() throws Exception {
		// After the first start a host exists; restarting the MIDlet in it keeps the in-memory
		// record store, which a new host would not have.
		if (MIDletBridge.getMicroEmulator() != null)
			((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		else {
			// A daemon thread, so the host does not keep the JVM alive after the tests.
			Thread host = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader",
					"--rms", "memory", "unnamed.Joymaster" }));
			host.setDaemon(true);
			host.start();
		}
		// The game's classes need the host's device: touch them once the MIDlet is made.
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Joymaster
				&& GameEngine.midlet == MIDletBridge.getCurrentMIDlet());
	}

	static void waitFor(String what, Condition condition) throws Exception {
		// Every wait fails after 20 seconds, checking every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + showing());
			Thread.sleep(20);
		}
	}

	/**
	 * What is on screen, added to a timeout message; empty until the MIDlet exists.
	 */
	private static String showing() {
		if (!(MIDletBridge.getCurrentMIDlet() instanceof Joymaster))
			return "";
		Displayable shown = GameEngine.display.getCurrent();
		return "; scene " + GameEngine.currentScene + ", screen " + shown + (shown instanceof Form
				? ": " + ((StringItem) ((Form) shown).get(0)).getText() : "");
	}

	/**
	 * Waits until a scene of this class is current and waits for keys: the game thread is in
	 * GameEngine.tick called from that scene's nextScene, past the pointer clearing of its start.
	 */
	static <T extends GameEngine> T settle(Class<T> scene) throws Exception {
		waitFor(scene.getSimpleName(), () -> settled(scene));
		return scene.cast(GameEngine.currentScene);
	}

	/** Read the scene before the stacks: a tick seen after the scene is set belongs to it. */
	static boolean settled(Class<?> scene) {
		if (!scene.isInstance(GameEngine.currentScene))
			return false;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (int i = 0; i + 1 < stack.length; i++)
				if (stack[i].getMethodName().equals("tick")
						&& stack[i].getClassName().equals(GameEngine.class.getName())
						&& stack[i + 1].getClassName().equals(scene.getName())
						&& stack[i + 1].getMethodName().equals("nextScene"))
					return true;
		return false;
	}

	/** Starts the program and opens its main menu. */
	static void mainMenu() throws Exception {
		start();
		title();
		press(Canvas.FIRE);
	}

	static void title() throws Exception {
		// The title is a StageScreen with a background; the menus are StageScreens without one.
		waitFor("the title", () -> GameScreen.background != null && settled(StageScreen.class));
	}

	/** Waits for StageScreen(id); the menus keep their id in currentStage. */
	static void menu(int id) throws Exception {
		waitFor("menu " + id, () -> StageScreen.currentStage == id
				&& GameScreen.background == null && settled(StageScreen.class));
	}

	/** Opens a row of the main menu: UP clamps at its first row. */
	static void mainMenuRow(int row) throws Exception {
		menu(0);
		// Six UPs reach the first of the seven rows from any row.
		for (int i = 0; i < 6; i++)
			press(Canvas.UP);
		for (int i = 0; i < row; i++)
			press(Canvas.DOWN);
		press(Canvas.FIRE);
	}

	static void press(int gameAction) throws Exception {
		// Turns a game action into this device's key code.
		key(GameEngine.canvas.getKeyCode(gameAction));
	}

	/** Presses a key on the canvas and waits until the scene has taken it. */
	static void key(int keyCode) throws Exception {
		((GameCanvas) GameEngine.canvas).keyPressed(keyCode);
		// Both pointers back at 0 means the scene has taken the key.
		waitFor("key " + keyCode + " to be taken", () -> GameEngine.pointerX == 0
				&& GameEngine.pointerY == 0);
	}

	/** The text of the dialog that GameEngine.showMessage shows. */
	static String dialog() throws Exception {
		waitFor("a dialog", () -> GameEngine.display.getCurrent() instanceof Form);
		return ((StringItem) ((Form) GameEngine.display.getCurrent()).get(0)).getText();
	}

	/** Presses the dialog's command until the dialog has gone, as it may still be opening. */
	static void dismiss() throws Exception {
		final Displayable form = GameEngine.display.getCurrent();
		// Built here with the dialog's label and type, and given straight to
		// mainScene.commandAction.
		final Command ok = new Command("確定", Command.OK, 1);
		waitFor("the dialog to close", () -> {
			// Pressed again every 100 ms while the form is still the one shown.
			GameEngine.mainScene.commandAction(ok, form);
			Thread.sleep(100);
			return GameEngine.display.getCurrent() != form;
		});
	}

	/**
	 * The MIDlet has called notifyDestroyed, the host has gone back to its launcher and the
	 * game's thread has finished.
	 */
	static void ended() throws Exception {
		// The game thread must also have left run, not just the state and the current MIDlet.
		waitFor("the program to end", () -> GameEngine.getState() == 0
				&& MIDletBridge.getCurrentMIDlet() != GameEngine.midlet && !running());
	}

	private static boolean running() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (int i = 0; i < stack.length; i++)
				if (stack[i].getClassName().equals(GameEngine.class.getName())
						&& stack[i].getMethodName().equals("run"))
					return true;
		return false;
	}

	static DataInputStream record(int id) throws Exception {
		// false: the store is opened, never created.
		RecordStore store = RecordStore.openRecordStore("jms", false);
		try {
			// The record's bytes are read before the store is closed, and the stream reads those
			// bytes afterwards.
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
		} finally {
			store.closeRecordStore();
		}
	}

	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		// Scenes' private fields are read by name.
		field.setAccessible(true);
		return field.get(owner);
	}
}
