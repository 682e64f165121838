package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames are regions of one image, indexed by model.
 */
public final class SpriteSheet {
	public int[] widths;
	public int[] heights;
	public Image image;
	public int[] srcX;
	public int[] srcY;

	public final int getWidth(int model) {
		return widths[model];
	}

	public final void drawFrame(Graphics g, int model, int x, int y) {
		int srcX = this.srcX[model];
		int srcY = this.srcY[model];
		int width = this.widths[model];
		int height = this.heights[model];
		int anchor = Graphics.TOP | Graphics.LEFT;

		// Transform 0 draws the region unrotated and unmirrored.
		g.drawRegion(image, srcX, srcY, width, height, 0, x, y, anchor);
	}

	public static SpriteSheet load(String sffFile, short[][] _offsets,
			final LoadingScreen loading) throws IOException {
		SpriteSheet sprite = new SpriteSheet();

		sprite.image = RecordStorage.loadImage(sffFile);

		sprite.srcX = new int[_offsets.length];
		sprite.srcY = new int[_offsets.length];
		sprite.widths = new int[_offsets.length];
		sprite.heights = new int[_offsets.length];

		// Each offsets row is {width, height, srcX, srcY}.
		for (int i = 0; i < _offsets.length; i++) {
			sprite.srcX[i] = _offsets[i][2];
			sprite.srcY[i] = _offsets[i][3];
			sprite.widths[i] = _offsets[i][0];
			sprite.heights[i] = _offsets[i][1];
		}

		if (loading != null)
			loading.update();

		return sprite;
	}
}
