package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The resource bank (sprites, portraits, character sheets, texts, music and sounds) and the
 * match scene.
 */
public final class Assets extends GameEngine {
	public static SpriteSheet[] sprites;
	public static SpriteSheet[] frames;
	public static SpriteSheet[] sheets;
	public static String[] strings;
	public static MidiPlayer[] music;
	public static MidiPlayer[] sounds;

	// 1 while a match runs; the pause menu's quit sets 0
	public static int selectedSlot;
	// hands played in the current match, 0 for a new match
	public static int sceneIndex;
	// the dealer seat
	public static int tileCoords;

	// the character at each seat
	private static int[] seatValues = { 0, 0, 1, 2 };

	// 牌型: the names are Assets.strings[25 + pattern]
	public static final int[] patternTai = { 24, 16, 16, 16, 8, 8, 8, 8, 4, 4, 4, 5, 2, 2, 1, 1, 1, 1 };

	private static final short[][] portraitRects = { { 48, 48, 0, 0 }, { 48, 48, 48, 0 },
			{ 48, 48, 96, 0 }, { 48, 48, 144, 0 }, { 48, 48, 192, 0 }, { 48, 48, 240, 0 } };
	private static final short[][] pictureRects = { { 144, 120, 0, 0 } };
	private static final short[][] labelRects = new short[11][];

	static {
		for (int i = 0; i < labelRects.length; i++)
			labelRects[i] = new short[] { 96, 24, (short) (96 * i), 0 };
	}

	public final void init() {
		sprites = new SpriteSheet[31];
		frames = new SpriteSheet[8];
		sheets = new SpriteSheet[9];
	}

	public final void loadSprites(LoadingScreen loader) throws Exception {
		music = RecordStorage.loadRecords("mus", loader);
		sounds = RecordStorage.loadRecords("snd", loader);
	}

	public final void loadFrames(LoadingScreen loader) throws Exception {
		for (int i = 0; i < frames.length; i++)
			GameScreen.loadSprite(frames, i, "p" + i, portraitRects, loader);
	}

	/**
	 * Prepares a free match: rows 0 to count of table get their seat and the starting chips of
	 * the chosen stakes. Then the opponent selection's sheets are loaded.
	 */
	public static void loadTable(int[][] table, int count, LoadingScreen loader) throws Exception {
		for (int seat = 0; seat <= count; seat++) {
			for (int col = 0; col < table[seat].length; col++)
				table[seat][col] = 0;
			table[seat][0] = seat;
			table[seat][1] = GameScreen.priceTable[GameScreen.currentStage][2];
		}
		for (int i = 0; i < 8; i++)
			GameScreen.loadSprite(sheets, i, "c" + i, pictureRects, loader);
		GameScreen.loadSprite(sheets, 8, "lb", labelRects, loader);
	}

	/**
	 * Ends any match and starts the title music.
	 */
	public final void reset() {
		selectedSlot = 0;
		sceneIndex = 0;
		MidiPlayer.setPaused(!GameScreen.soundEnabled);
		music[0].play(0);
	}

	/**
	 * The help text of the scoring table: each pattern's name and its tai.
	 */
	public final String getText() {
		StringBuffer text = new StringBuffer(strings[53]);
		for (int i = 0; i < patternTai.length; i++)
			text.append(strings[25 + i]).append(' ').append(patternTai[i]).append(strings[43]).append('*');
		return text.toString();
	}

	public static int[] getValues() {
		return seatValues;
	}

	/**
	 * Draws value's digits from frames 0 to 9 of sprite 2, one every step pixels, starting at
	 * (originX + x, originY + y).
	 */
	public static void drawNumber(Graphics g, int value, int x, int y, int step) {
		String digits = String.valueOf(value < 0 ? 0 : value);
		for (int i = 0; i < digits.length(); i++)
			sprites[2].drawFrame(g, digits.charAt(i) - '0', GameScreen.originX + x + step * i, GameScreen.originY + y);
	}

	/**
	 * The same as drawNumber, right-aligned: the last digit ends at x.
	 */
	public static void drawSlot(Graphics g, int value, int x, int y, int step) {
		int length = String.valueOf(value < 0 ? 0 : value).length();
		drawNumber(g, value, x - step * (length - 1) - sprites[2].getWidth(0), y, step);
	}
}
