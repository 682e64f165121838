/*
 * Scrolls one line of text leftward through a clipped strip and draws only the substring that
 * fits. All state is static: the constructor sets the per-frame step originX, init places the text
 * at the right edge, and each draw moves it left, adding characters on the right and dropping them
 * on the left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MarqueeText extends GameEngine {
	public static int originX;
	public static int startIndex;
	public static int endIndex;
	public static int clipLeft;
	public static int textX;
	public static int textY;
	public static int wrapWidth;
	public static int remainder;
	public static String text;

	public MarqueeText(int offset) {
		originX = offset;
	}

	public static void init(String message, int clipRight, int left, int top) {
		text = message;
		textX = clipRight + originX;
		textY = top;
		clipLeft = left;
		wrapWidth = clipRight - left;
		int textSpan = clipRight - left;
		int usedWidth = clipRight + originX - left;
		// textSpan works out to -originX. With originX 4 it is -4, so endIndex stays 0 and nothing
		// shows until the first draw.
		textSpan -= usedWidth;
		endIndex = 0;
		startIndex = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || GameEngine.font.stringWidth(text.substring(startIndex, i + 1)) > textSpan) {
				endIndex = i;
				break;
			}
		}

		// remainder holds the free pixels to the right of the shown text. Here it starts at
		// -originX.
		remainder = textSpan - GameEngine.font.stringWidth(text.substring(startIndex, endIndex));
	}

	public static void draw(Graphics graphics) {
		textX -= originX;
		remainder += originX;

		// A character is appended only once remainder covers its whole width, so text enters from
		// the right one glyph at a time.
		while (endIndex != text.length()
				&& remainder >= GameEngine.font.stringWidth(text.substring(endIndex, endIndex + 1))) {
			remainder -= GameEngine.font.stringWidth(text.substring(endIndex, endIndex + 1));
			endIndex++;
		}

		// Each leading character dropped moves textX right by its width, so the remaining text
		// keeps its screen position.
		while (textX < clipLeft) {
			if (startIndex + 1 != text.length()) {
				textX += GameEngine.font.stringWidth(text.substring(startIndex, startIndex + 1));
				startIndex++;
			} else {
				// scrolled past the end: restart from the right edge
				startIndex = 0;
				endIndex = startIndex + 1;
				remainder = 0;
				// After the wrap only the first character is shown, flush with the right edge.
				textX = clipLeft + wrapWidth - GameEngine.font.stringWidth(text.substring(startIndex, endIndex));
				break;
			}
		}

		if (text != null) {
			GameEngine.drawText(graphics, text.substring(startIndex, endIndex), GameScreen.originX + textX, GameScreen.originY + textY);
		}

	}
}
