/*
 * Cuts one image into numbered rectangular frames and draws them. load reads the image through
 * RecordStorage and fills four parallel arrays indexed by frame number, which drawFrame and
 * drawTiled read.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames are regions of one image, indexed by frame number.
 */
public final class SpriteSheet {
	public int[] widths;
	public int[] heights;
	public Image image;
	public int[] srcX;
	public int[] srcY;

	public final int getWidth(int frame) {
		return widths[frame];
	}

	/**
	 * Copies the frame's region without transform, with its top-left corner at (x, y).
	 */
	public final void drawFrame(Graphics g, int frame, int x, int y) {
		int srcX = this.srcX[frame];
		int srcY = this.srcY[frame];
		int width = this.widths[frame];
		int height = this.heights[frame];
		int anchor = Graphics.TOP | Graphics.LEFT;

		g.drawRegion(image, srcX, srcY, width, height, 0, x, y, anchor);
	}

	public static SpriteSheet load(String imageName, short[][] frameRects,
			final LoadingScreen loading) throws IOException {
		SpriteSheet sprite = new SpriteSheet();

		sprite.image = RecordStorage.loadImage(imageName);

		sprite.srcX = new int[frameRects.length];
		sprite.srcY = new int[frameRects.length];
		sprite.widths = new int[frameRects.length];
		sprite.heights = new int[frameRects.length];

		// Each frameRects row is {width, height, srcX, srcY}.
		for (int i = 0; i < frameRects.length; i++) {
			sprite.srcX[i] = frameRects[i][2];
			sprite.srcY[i] = frameRects[i][3];
			sprite.widths[i] = frameRects[i][0];
			sprite.heights[i] = frameRects[i][1];
		}

		// Loading advances once per sheet, not once per frame.
		if (loading != null)
			loading.update();

		return sprite;
	}
}
