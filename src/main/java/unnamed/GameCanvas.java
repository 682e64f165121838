package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas. It paints the current scene and hands every key and tap to it.
 */
public final class GameCanvas extends Canvas {

	public GameCanvas() {
		// Full screen, so the scenes get the whole display area.
		setFullScreenMode(true);
	}

	/**
	 * A canvas paints every pixel, but the scenes draw only their own parts: the screen is
	 * cleared to the black background first.
	 */
	protected final void paint(Graphics g) {
		GameEngine.setColor(g, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		GameEngine.currentScene.paint(g);
	}

	/**
	 * The soft keys -6 and -7 go to pointerX; every other key goes to pointerY as its game
	 * action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8).
	 */
	protected final void keyPressed(int keyCode) {
		// getGameAction gives 0 for a key with no game action. Such a key leaves pointerY at 0,
		// which waitKey treats as no press.
		if (keyCode == -6 || keyCode == -7)
			GameEngine.currentScene.setPointer(keyCode, 0);
		else
			GameEngine.currentScene.setPointer(0, getGameAction(keyCode));
	}

	protected final void pointerPressed(int x, int y) {
		GameEngine.currentScene.setHit(x, y);
	}

	protected final void sizeChanged(int w, int h) {
		GameEngine.requestResize(w, h);
	}
}
