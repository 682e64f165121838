package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 載入畫面: the logo, a line of text and a progress bar of a fixed number of steps.
 */
public final class LoadingScreen {
	// Set after a pause, and before the first render: the whole screen is then cleared.
	private static boolean restart = true;

	private GameEngine owner;
	private int steps;
	private int done;
	private Image logo;
	private String text;

	/**
	 * steps must be above 0, because render divides by it.
	 */
	public LoadingScreen(GameEngine owner, int steps) {
		this.owner = owner;
		this.steps = steps;
	}

	public static void setRestart(boolean value) {
		restart = value;
	}

	public final void startLoad(String image, String text) throws Exception {
		this.logo = RecordStorage.loadImage(image);
		this.text = text;
		this.done = 0;
		update();
	}

	/**
	 * One step more; the bar stops at its last step.
	 */
	public final void update() {
		// Updates past steps leave the bar full rather than overrunning it.
		if (this.done < this.steps)
			this.done++;
		// Repaints only while the owner is the current scene. Loading in the background draws
		// nothing.
		if (GameEngine.currentScene == this.owner)
			GameEngine.repaintNow();
	}

	public final void render(Graphics g) {
		int w = GameEngine.getWidth();
		int h = GameEngine.getHeight();

		GameEngine.clipToScreen(g);
		GameEngine.setColor(g, 0);
		if (restart) {
			// Cleared once. Later renders draw over the previous frame.
			restart = false;
			g.fillRect(0, 0, w, h);
		}
		if (this.logo != null)
			GameEngine.drawImage(g, this.logo, (w - this.logo.getWidth()) / 2,
					h / 2 - this.logo.getHeight() - 10);
		GameEngine.setColor(g, 0xFFFFFF);
		if (this.text != null)
			GameEngine.drawText(g, this.text, (w - GameEngine.stringWidth(GameEngine.getFont(), this.text)) / 2, h / 2);
		int barY = h / 2 + GameEngine.getLineHeight(false) + 6;
		g.drawRect(20, barY, w - 41, 8);
		// The fill width is (w - 42) * done / steps. On a 240-wide screen at 4 of 10 steps, that
		// is 198 * 4 / 10 = 79 pixels.
		g.fillRect(21, barY + 1, (w - 42) * this.done / this.steps, 7);
	}
}
