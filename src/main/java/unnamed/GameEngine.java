/*
 * Runs a MIDlet's scene loop and holds the static state shared by scenes, the canvas and dialogs.
 * init creates the display, canvas and root scene. runScene either starts a thread on the root
 * scene, whose run follows the chain returned by nextScene, or runs a nested chain on the calling
 * thread. Each frame a scene calls tick, which waits while paused, turns a pending tap into
 * pointer values, applies a pending resize, repaints and sleeps out the frame time. Modal dialogs
 * swap the current Displayable and poll until a command arrives.
 */
package unnamed;

import au.Authorize;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameEngine implements Runnable, CommandListener {

	/**
	 * Set by setHit and cleared by resetHitTest; tick only consults hitAreas while this is true.
	 */
	private boolean hitPending;
	/**
	 * Each row is {x, y, w, h, a, b}: findHit tests the first four as a rectangle and returns the
	 * last two; null turns hit testing off in tick.
	 */
	public int[][] hitAreas;
	private int hitX, hitY;

	/**
	 * Once true, exitApp skips its closing message; run sets it after the failure message and
	 * openLinkAndExit sets it before exiting.
	 */
	public static boolean errorShown;

	// 字型
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM);

	// 最後更新的時間
	private static volatile long lastFrameTime;

	// 系統物件
	public static Display display;
	public static MIDlet midlet;
	public static Canvas canvas;

	// 螢幕範圍

	public static int width, height;
	/**
	 * Written by requestResize and copied into width and height by the next tick on the loop
	 * thread.
	 */
	public static int pendingWidth, pendingHeight;
	public static boolean resizePending;

	// 指標
	public static volatile int pointerX = 0, pointerY = 0;
	private static volatile boolean pointerPending;

	// 畫面

	public static GameEngine currentScene;
	public static GameEngine mainScene;
	public GameEngine parentScene;
	public int value;

	// 系統
	private static Random random = new Random(System.currentTimeMillis());

	// UI
	private static volatile boolean dialogDismissed;
	/**
	 * 0 means stopped, so tick returns false and scene chains end; run sets 1; 2 means paused, and
	 * tick blocks until another thread changes it.
	 */
	public static volatile int state = 0;
	/**
	 * Matched by identity in commandAction, where OK is reported as pointer value -6 and back as
	 * -7.
	 */
	public static Command okCommand, backCommand;
	public String okLabel;
	public String backLabel;


	/**
	 * Writes the pointer fields directly; commandAction uses this to report soft commands as
	 * negative x values.
	 */
	public final void setPointer(int x, int y) {
		pointerPending = false;
		pointerX = x;
		pointerY = y;
	}

	public final void clearPendingPointer() {
		if (pointerPending)
			clearPointer();
	}

	public static void clearPointer() {
		pointerX = 0;
		pointerY = 0;
	}

	/**
	 * A tap: the next frame looks it up in hitAreas.
	 */
	public final void setHit(int x, int y) {
		hitX = x;
		hitY = y;
		hitPending = true;
	}

	/**
	 * Called by tick after a tap has been looked up, so each tap is tested against hitAreas once.
	 */
	public final void resetHitTest() {
		hitPending = false;
		hitX = Integer.MIN_VALUE;
		hitY = Integer.MIN_VALUE;
	}

	public static boolean containsPoint(int px, int py, int x, int y, int w,
			int h) {
		// The test is half-open: with x=0 and w=10, px=9 is inside but px=10 is not.
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/**
	 * Returns the payload of the first matching row, so earlier rows win where rectangles overlap;
	 * returns null when no row matches or the list is empty.
	 */
	public final int[] findHit(int x, int y, int[][] list) {
		for (int i = 0; i < list.length; i++) {
			if (containsPoint(x, y, list[i][0], list[i][1], list[i][2],
					list[i][3]))
				return new int[] { list[i][4], list[i][5] };
		}
		return null;
	}

	public void onSwitch() {
	}

	/**
	 * Only records the size; the scene's onResized runs later inside tick.
	 */
	public static void requestResize(int w, int h) {
		pendingWidth = w;
		pendingHeight = h;
		resizePending = true;
	}

	public void onResized() {
	}

	public void paint(Graphics g) {
	}

	public GameEngine nextScene() throws Exception {
		return null;
	}

	/**
	 * 取得Canvas寬度
	 */
	public static int getWidth() {
		return width;
	}

	/**
	 * 取得Canvas高度
	 */
	public static int getHeight() {
		return height;
	}

	/**
	 * 顯示指定畫面, 並等待對話框顯示完成
	 */
	public static void showScreen(Displayable nextScreen) {
		display.setCurrent(nextScreen);

		// setCurrent may take effect later, so the caller polls every 100 ms until the new screen
		// is actually current.
		while (display.getCurrent() != nextScreen)
			sleep(100);
	}

	/**
	 * 顯示訊息
	 */
	public static void showMessage(String message) {
		showDialog("訊息", message, "確定", null);
	}

	/**
	 * 顯示對話框
	 */
	public static void showDialog(String title, String content,
			String yesString, Runnable onOpened) {
		// Remembered so the screen that was showing comes back when the dialog ends.
		final Displayable previousScreen = display.getCurrent();

		sleep(200);

		Form newScreen = new Form(title);
		newScreen.append(content);

		// With no callback the dialog is modal and waits for commandAction on mainScene; with a
		// callback the form stays up only while onOpened runs.
		if (onOpened == null) {
			newScreen.addCommand(new Command(yesString, Command.OK, 1));
			newScreen.setCommandListener(mainScene);

			// Reset before the form shows, so an OK that comes at once is not lost.
			dialogDismissed = false;
			showScreen(newScreen);

			while (!dialogDismissed)
				sleep(200);
		} else {
			showScreen(newScreen);

			onOpened.run();
		}

		showScreen(previousScreen);
	}

	/**
	 * 初始化
	 */
	public static void init(MIDlet app) {
		display = Display.getDisplay(app);
		midlet = app;

		canvas = new GameCanvas();
		width = canvas.getWidth();
		height = canvas.getHeight();

		// The root scene is a plain GameEngine; runScene compares currentScene against it to tell
		// whether the loop is already running.
		currentScene = mainScene = new GameEngine();
	}

	public static int getState() {
		return state;
	}

	/**
	 * Notifies the current scene on each change, so init must have run first; moving to 2 also
	 * flags LoadingScreen to restart.
	 */
	public static void setState(int state) {
		GameEngine.state = state;
		currentScene.onSwitch();

		if (state == 2)
			LoadingScreen.setRestart(true);
	}

	/**
	 * 暫停程式
	 */
	public static void sleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * 等待下一個Frame
	 */
	public static boolean tick(long time) {
		// Returning false lets a scene's frame loop see that the app is stopping.
		if (state == 0)
			return false;

		// Paused: pointer input is dropped and the current MIDI player is stopped, then the thread
		// polls every 150 ms until state changes.
		if (state == 2) {
			currentScene.clearPendingPointer();
			clearPointer();

			MidiPlayer player = MidiPlayer.current;
			// A missing player counts as loops 1, so only a player whose loops was 0 is restarted
			// with play(0) after the pause.
			int playerLoops = player != null ? player.loops : 1;

			MidiPlayer.stopCurrent();

			while (state == 2)
				sleep(150);

			if (player != null && playerLoops == 0) {
				try {
					player.play(0);
				} catch (Exception ex) {
				}
			}
		}

		// The matched row's fifth value goes to pointerY and its sixth to pointerX; a tap that
		// misses leaves the pointer unchanged but is still discarded.
		if (currentScene.hitAreas != null && currentScene.hitPending) {
			int[] hit = currentScene.findHit(currentScene.hitX,
					currentScene.hitY, currentScene.hitAreas);

			if (hit != null) {
				pointerY = hit[0];
				pointerX = hit[1];
			}

			currentScene.resetHitTest();
		}

		if (resizePending) {
			width = pendingWidth;
			height = pendingHeight;
			resizePending = false;

			currentScene.onResized();
		}

		repaintNow();

		Thread.yield();
		// time is the frame budget measured from the previous tick's end: with time 50 and 30 ms
		// elapsed it sleeps 20 ms; with 60 ms elapsed it does not sleep.
		time -= (System.currentTimeMillis() - lastFrameTime);
		if (time > 0)
			sleep(time);
		// Stamped after the sleep so the next frame's budget starts from here.
		lastFrameTime = System.currentTimeMillis();

		return true;
	}

	/**
	 * 重置影像顯示範圍
	 */
	public static void clipToScreen(Graphics g) {
		// Negating the translation puts the clip's origin at the screen's top-left corner whatever
		// translation is in effect.
		g.setClip(-g.getTranslateX(), -g.getTranslateY(), width, canvas
				.getHeight());
	}

	/**
	 * 重繪Canvas
	 */
	public static void repaintNow() {
		canvas.repaint();
		// serviceRepaints waits for the pending paint to finish, so the frame is drawn before tick
		// goes on to its timing.
		canvas.serviceRepaints();
	}

	/**
	 * 取得Canvas 物件
	 */
	public static Displayable getCanvas() {
		return canvas;
	}

	/**
	 * A null argument leaves that label unchanged and an empty string clears it to null; commands
	 * refresh only while this scene is current.
	 */
	public final void setLabels(String leftLabel, String rightLabel) {
		if (leftLabel != null)
			okLabel = leftLabel.length() == 0 ? null : leftLabel;

		if (rightLabel != null)
			backLabel = rightLabel.length() == 0 ? null : rightLabel;

		if (currentScene == this)
			updateCommands();
	}

	public final void updateCommands() {
		// Drops any pointer value left over from the previous scene.
		clearPointer();

		// 只比對標籤, 不新增或移除指令
		if (okCommand != null ? okCommand.getLabel().equals(okLabel)
				: okLabel == null) {
			if (backCommand != null)
				backCommand.getLabel().equals(backLabel);
		}

		// Brings the canvas back if a dialog or other screen is showing.
		if (display.getCurrent() != canvas)
			showScreen(canvas);
	}

	/**
	 * 執行畫面
	 */
	public static void runScene(GameEngine nextScene) throws Exception {
		// Called while currentScene is still the root, it hands nextScene to a new thread; called
		// from a running scene, it runs the nested chain on this thread and then restores the
		// calling scene.
		if (GameEngine.currentScene != GameEngine.mainScene) {
			GameEngine lastScene = GameEngine.currentScene;
			GameEngine scene = nextScene;

			do {
				scene.updateCommands();
				currentScene = scene;

				scene = scene.nextScene();
			} while (state != 0 && scene != null);

			lastScene.updateCommands();
			currentScene = lastScene;
		} else {
			GameEngine.currentScene = nextScene;
			new Thread(mainScene).start();
		}
	}

	/**
	 * Each scene's nextScene runs that scene and returns its successor; the chain ends on null or
	 * when state becomes 0, and the app then exits.
	 */
	public void run() {
		state = 1;

		try {
			GameEngine nextScene = currentScene;

			do {
				nextScene.updateCommands();
				currentScene = nextScene;

				nextScene = nextScene.nextScene();
			} while (state != 0 && nextScene != null);

			currentScene = mainScene;
		} catch (Throwable e) {
			showMessage("記憶體不足, 無法繼續執行程式");

			errorShown = true;

			showMessage("示範軟體公司\n客服電話：\n00-00000000\n服務時間：\n上班日AM10:00-PM7:00");
		}

		exitApp();
	}

	public static boolean isLevelAllowed() throws Exception {
		// Exceptions from Authorize.authorize pass to the caller; a result above 9 means false.
		if (Authorize.authorize() > 9)
			return false;

		return true;
	}

	/**
	 * showDialog installs this as the form's listener; any command ends its wait, and only OK or
	 * back also set the pointer.
	 */
	public void commandAction(Command cmd, Displayable d) {
		if (cmd == okCommand)
			setPointer(-6, 0);
		else if (cmd == backCommand)
			setPointer(-7, 0);

		dialogDismissed = true;
	}

	public static void setRgb(Graphics g, int red, int green, int blue) {
		// Each channel is masked to 8 bits, so red=0x1FF contributes 0xFF0000.
		int rgb = (red << 16 & 0xFF0000);
		rgb |= (green << 8 & 0xFF00);
		rgb |= (blue & 0xFF);
		g.setColor(rgb);
	}

	public static void setColor(Graphics g, int rgb) {
		g.setColor(rgb);
	}

	public static Font getFont() {
		return font;
	}

	public static void openPurchase(int brand, String message) {
		String url = "";

		// Brand 0 and brand 1 take their URL from different Authorize parameters; any other brand
		// keeps the initial url, and every brand ends in openLinkAndExit.
		switch (brand) {
		case 0:
			url = Authorize.getParam(4);
			break;

		case 1:
			// A default message is supplied only for brand 1 when the caller gives none.
			if (message == null)
				message = "打的不過癮嗎? 快到\"範例娛樂站\", 快去下載最超值好玩的遊戲.";
			url = Authorize.getParam(2);
			break;

		default:
			break;
		}

		openLinkAndExit(url, message);
	}

	/**
	 * The message is shown before the platform request; failures of the request are ignored, and
	 * the app always exits without exitApp's closing message.
	 */
	public static void openLinkAndExit(String url, String message) {
		if (message != null)
			showMessage(message);

		try {
			midlet.platformRequest(url);
		} catch (Throwable ex) {
		}

		errorShown = true;

		exitApp();
	}

	public static void exitApp() {
		// Setting state to 0 first makes any running tick return false and ends scene chains.
		state = 0;
		MidiPlayer.stopCurrent();

		if (!errorShown) {
			if (Authorize.getSessionState() == 1) {
				showMessage("打的不過癮嗎? 快到\"範例娛樂站\", 快去下載最超值好玩的遊戲.");
			}
		}

		midlet.notifyDestroyed();
	}

	public static void drawImage(Graphics g, Image img, int x, int y) {
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawText(Graphics g, String text, int x, int y) {
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawTiled(Graphics g, SpriteSheet spriteSheet,
			int frame, int x, int y, int width, int height) {
		// Draws a 3x3 frame set starting at frame. Column offset is 0, 1 or 2 (first, middle,
		// last) and row offset is 0, 3 or 6. Space left over after whole tiles is not drawn. A
		// single row or column uses the first-edge frames.
		int partWidth = spriteSheet.widths[frame];
		int partHeight = spriteSheet.heights[frame];
		// Counts use whole tiles of the first frame's size: width 50 with 16-pixel frames gives 3
		// columns with offsets 0, 1, 2, covering 48 pixels.
		int partCntX = width / partWidth;
		int partCntY = height / partHeight;

		for (int py = 0; py < partCntY; py++) {
			int partStartYType = py == 0 ? 0 : py == partCntY - 1 ? 6 : 3;

			for (int px = 0; px < partCntX; px++) {
				int partStartXType = px == 0 ? 0 : px == partCntX - 1 ? 2 : 1;

				spriteSheet.drawFrame(g, frame + partStartXType
						+ partStartYType, x + px * partWidth, y + py
						* partHeight);
			}
		}
	}

	/**
	 * Folds the random value to non-negative and takes a remainder: lower 3, upper 7 and next -10
	 * give 3 + 10 % 4 = 5. upper must exceed lower.
	 */
	public static int randomInt(int lowerInclusiveLimit, int upperExclusiveLimit) {
		int next = random.nextInt();
		if (next < 0)
			next = -next;

		return lowerInclusiveLimit
				+ next % (upperExclusiveLimit - lowerInclusiveLimit);
	}

	public static void shuffle(int[] array) {
		// Repeatedly swaps element 0 with a random element from 1 up. An array of fewer than two
		// elements has nothing to swap, and randomInt would divide by zero for it.
		for (int shuffleTimes = array.length < 2 ? 0 : randomInt(0, array.length * 7);
				shuffleTimes-- > 0;) {
			// Index 0 is never picked as the target, so each step moves the current first element
			// somewhere else.
			int swapPosition = randomInt(1, array.length);
			int swapValue = array[swapPosition];

			array[swapPosition] = array[0];
			array[0] = swapValue;
		}
	}

	public static int getLineHeight(boolean bigLineHeight) {
		return font.getHeight();
	}

	/**
	 * A null font, or a null or empty string, counts as zero width.
	 */
	public static int stringWidth(Font font, String str) {
		if (font == null)
			return 0;
		if (str == null || str.length() == 0)
			return 0;
		return font.stringWidth(str);
	}

	/**
	 * Empty pieces are kept: "a,,b" split on ',' gives {"a", "", "b"}, and a trailing delimiter
	 * yields a final empty string; null input returns null.
	 */
	public static final String[] split(String str, char delimiter) {
		if (str == null)
			return null;

		Vector strings = new Vector();
		int current = 0;

		while (current != -1) {
			int next = str.indexOf(delimiter, current);

			if (next == -1) {
				strings.addElement(str.substring(current));
				current = -1;
			} else {
				strings.addElement(str.substring(current, next));
				current = next + 1;
			}
		}

		String[] array = new String[strings.size()];
		for (int i = 0; i < strings.size(); i++)
			array[i] = (String) strings.elementAt(i);

		return array;
	}

	/**
	 * Breaks after any char of 256 or above, the last char, or one of * > < space - , . ? ! : ;
	 * and measures each part with the shared font; '*' forces a line break.
	 */
	public static String[] wrapText(String text, int maxWidth) {
		String[] lines = null;

		if (text != null) {
			StringBuffer line = new StringBuffer();
			Vector lineList = new Vector();
			int lineWidth = 0;
			int textLastCharIndex = text.length() - 1;
			int currPart = 0;

			for (int textCharIndex = 0; textCharIndex <= textLastCharIndex; textCharIndex++) {
				char textChar = text.charAt(textCharIndex);

				if ((textCharIndex == textLastCharIndex) || (textChar >= 256)
						|| (textChar == '*') || (textChar == '>')
						|| (textChar == '<') || (textChar == ' ')
						|| (textChar == '-') || (textChar == ',')
						|| (textChar == '.') || (textChar == '?')
						|| (textChar == '!') || (textChar == ':')
						|| (textChar == ';')) {
					// The break char stays in the part unless it is '*' or a space; "ab,cd" gives
					// the parts "ab," and "cd", and the last char always closes a part.
					String part = text.substring(
							currPart,
							textCharIndex
									+ ((textChar != '*') && (textChar != ' ') ? 1
											: 0));
					int partWidth = stringWidth(getFont(), part);

					lineWidth += partWidth;

					// A part moves to a new line only if the current line already has text, so a
					// part wider than maxWidth still gets a line of its own.
					if (lineWidth > maxWidth && line.length() > 0) {
						lineWidth = partWidth;
						lineList.addElement(line.toString());
						line.setLength(0);
					}

					line.append(part);

					// The space cut from the part is added back with its width, so it stays at the
					// end of the line.
					if (textChar == ' ') {
						lineWidth += getFont().charWidth(' ');
						line.append(' ');
					}

					if (textChar == '*') {
						lineWidth = 0;
						lineList.addElement(line.toString());
						line.setLength(0);
					}

					currPart = (textCharIndex + 1);
				}
			}

			// The final line is always added, so empty text gives one empty line and text ending
			// in '*' ends with an empty line.
			lineList.addElement(line.toString());
			line.setLength(0);
			lines = new String[lineList.size()];

			for (int i = 0; i < lines.length; i++)
				lines[i] = ((String) lineList.elementAt(i));
		}

		return lines;
	}
}
