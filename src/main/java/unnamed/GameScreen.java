/*
 * Starts the game and holds the static state and drawing helpers that later scenes share.
 * nextScene computes the centering offsets, opens record storage and restores saved settings. If
 * isLevelAllowed() passes, it loads audio, frames, the stage-1 sprites, a background and two
 * string tables while a LoadingScreen reports progress, then hands over to a StageScreen. Until
 * then paint draws the title image when one is set, otherwise the loader. Every drawing helper
 * places pieces relative to originX and originY, the corner of a 240 by 240 area centered on the
 * screen, and draws from the Assets.sprites slots that loadStage fills after first emptying slots
 * 0 to 30 and all three spriteSets.
 */
package unnamed;

import au.Authorize;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * width, height, font and helpers such as drawImage, setColor and clipToScreen are used
 * unqualified, so they come from GameEngine or its ancestors.
 */
public final class GameScreen extends GameEngine {

	/**
	 * Left edge of the centered 240-pixel area; on a 320-wide screen it is (320 - 240) / 2 = 40.
	 * computeOffsets recomputes this and originY after a resize.
	 */
	public static int originX = (width - 240) / 2;
	public static int originY = (height - 240) / 2;
	/**
	 * Screen center shifted 7 pixels left and 10 up; unlike originX and originY, computeOffsets
	 * never refreshes these.
	 */
	public static int centerX = width / 2 - 7;
	public static int centerY = height / 2 - 10;
	/**
	 * Font height plus 2 pixels of spacing between text lines, fixed at class initialization.
	 */
	public static int lineHeight = font.getHeight() + 2;
	/**
	 * Set in nextScene to whether Authorize.getSessionState() returns 1.
	 */
	public static boolean authorized;
	// 故事模式的計數器 (TileGrouper) 與花費
	public static int points;
	public static int threshold;
	public static int coins;
	public static int spentCoins;
	public static int initialLives;
	public static int initialCount;
	/**
	 * Exists only while nextScene runs; cleared at its end so paint stops drawing it.
	 */
	private LoadingScreen loader;
	/**
	 * Filled from the "strh" record in nextScene; persistData shows strings[1] when reading or
	 * writing the save fails.
	 */
	public static String[] strings;
	/**
	 * Three slots, allocated in nextScene, filled by loadStage for stages 3 and 4 from imageNames
	 * and spriteRects, and emptied by releaseSprites.
	 */
	public static SpriteSheet[] spriteSets;
	public static Image background;
	public static Assets spriteBank;
	private Image titleImage;
	/**
	 * Advanced by one on each drawAnimatedTop call and used there to pick the animation frame.
	 */
	public static long animTick;
	/**
	 * Flipped on every toggleSound call, independently of soundEnabled.
	 */
	public static boolean pauseFlag;
	/**
	 * Saved and restored by persistData together with selectedLevel, menuIndex, currentStage and
	 * bestScore.
	 */
	public static boolean soundEnabled = true;
	public static int bestScore;
	public static int selectedLevel = 5;
	public static int maxLevel = 6;
	public static final int[][] upgradeTable = { { 25, 4, 3600, 5 },
			{ 25, 8, 3600, 10 }, { 25, 12, 3600, 20 } };
	/**
	 * Persisted by persistData; a stored 0 is read back as 1.
	 */
	public static int currentStage = 1;
	public static final int[][] priceTable = { { 0, 0, 0, 0 },
			{ 200, 100, 4800, 1 }, { 300, 100, 6400, 1 },
			{ 400, 100, 8000, 1 }, { 500, 100, 9600, 1 } };
	public static int slotCount = 4;
	/**
	 * Both arrays get slotCount entries at class initialization, so changing slotCount later does
	 * not resize them.
	 */
	public static int[] slotLevels = new int[slotCount];
	public static int[] slotStates = new int[slotCount];
	public static int lives = 3;
	public static int stageBonus;
	public static int stageCount;
	public static int lastMenu;
	public static int menuIndex = 1;
	public static boolean firstRun = true;
	public static int tickCounter;
	/**
	 * Indexes into Assets.sprites that loadStage(1) fills, each also selecting the name and frame
	 * data in GameData; the four lists below serve stages 2 to 5 the same way.
	 */
	public static final int[] stage1Sprites = { 2, 29, 30, 23, 12, 20, 21, 24, 10, 28,
			25, 22 };
	public static final int[] stage2Sprites = { 21, 23, 20, 12, 10, 24, 25, 9,
			22, 11 };
	public static final int[] stage3Sprites = { 2, 3, 1, 4, 5, 7, 8, 9, 10,
			12, 13, 14, 15, 16, 17, 19, 11 };
	public static final int[] stage4Sprites = { 5, 2, 15, 16, 17, 13, 18, 20,
			12 };
	public static final int[] stage5Sprites = { 2, 21, 23, 20, 10, 12, 24, 25,
			27, 26, 28, 6, 3, 22 };
	/**
	 * Indexes into spriteSets, imageNames and spriteRects loaded by loadStage(3); stage 4 loads
	 * only the first two.
	 */
	public static final int[] stage3Images = { 0, 1, 2 };
	public static final int[] stage4Images = { 0, 1 };
	public static final int[][] cellMap = {
			{ 0, 0, 0, 1, 1, 1 },
			{ 1, 0, 0, 1, 1, 0 },
			{ 2, 0, 0, 1, 0, 1 },
			{ 3, 0, 0, 1, 0, 0 },
			{ 4, 0, 0, 0, 1, 1 },
			{ 5, 0, 0, 0, 1, 0 },
			{ 6, 0, 0, 0, 0, 1 },
			{ 7, 0, 0, 0, 0, 0 },
			{ 8, 1, 1, 1, 1, 1 }
	};
	public static final int[][] upgradeCosts = { { 10000, 1000, 200 },
			{ 15000, 1000, 200 }, { 20000, 1500, 300 }, { 20000, 500, 100 } };
	public static final short[][] tileCoords = { { 84, 162 }, { 168, 102 },
			{ 84, 78 }, { 0, 102 } };
	public static final short[][] tileGlyphs = {
			{ 4, 15 }, { 5, 15 }, { 6, 15 }, { 7, 15 }, { 8, 15 },
			{ 9, 15 }, { 10, 15 }, { 11, 15 }, { 12, 15 }, { 35, 35 },
			{ 4, 13 }, { 5, 13 }, { 6, 13 }, { 7, 13 }, { 8, 13 },
			{ 9, 13 }, { 10, 13 }, { 11, 13 }, { 12, 13 }, { 35, 35 },
			{ 4, 14 }, { 5, 14 }, { 6, 14 }, { 7, 14 }, { 8, 14 },
			{ 9, 14 }, { 10, 14 }, { 11, 14 }, { 12, 14 }, { 35, 35 },
			{ 22, 23 }, { 24, 23 }, { 25, 23 }, { 26, 23 }, { 16, 17 },
			{ 20, 21 }, { 18, 19 }, { 0, 1 }, { 2, 3 }, { 35, 35 },
			{ 29, 35 }, { 30, 35 }, { 3, 35 }, { 32, 35 }, { 31, 35 },
			{ 27, 28 }, { 35, 35 }, { 35, 35 }, { 35, 35 }, { 35, 35 } };
	/**
	 * Eight layouts, each of eleven rows holding eleven values.
	 */
	public static final short[][][] wordLayouts = {
			{ { 1, 78, 79, 80, 81, 82, 137, 137, 137, 137, 137 },
					{ 1, 78, 79, 80, 81, 82, 137, 137, 137, 137, 137 },
					{ 1, 78, 79, 80, 81, 82, 137, 137, 137, 137, 137 },
					{ 1, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 },
					{ 1, 0, 1, 2, 3, 4, 5, 6, 137, 137, 137 },
					{ 3, 109, 64, 132, 130, 80, 110, 111, 9, 37, 38 },
					{ 3, 109, 64, 133, 130, 80, 110, 111, 9, 37, 38 },
					{ 3, 109, 64, 134, 130, 80, 110, 111, 9, 37, 38 },
					{ 3, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 },
					{ 3, 33, 130, 4, 35, 36, 36, 131, 9, 37, 38 },
					{ 2, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 } },
			{ { 1, 83, 84, 85, 86, 130, 137, 137, 137, 137, 137 },
					{ 1, 83, 84, 85, 86, 130, 137, 137, 137, 137, 137 },
					{ 1, 83, 84, 85, 86, 130, 137, 137, 137, 137, 137 },
					{ 1, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 },
					{ 1, 7, 8, 9, 10, 11, 137, 137, 137, 137, 137 },
					{ 3, 132, 4, 130, 112, 64, 113, 67, 114, 137, 137 },
					{ 3, 133, 4, 130, 112, 64, 113, 67, 114, 137, 137 },
					{ 3, 134, 4, 130, 112, 64, 113, 67, 114, 137, 137 },
					{ 3, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 },
					{ 3, 39, 130, 40, 41, 42, 43, 44, 137, 137, 137 },
					{ 2, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 } },
			{ { 1, 4, 87, 9, 88, 89, 90, 64, 63, 137, 137 },
					{ 1, 4, 87, 9, 88, 89, 90, 64, 63, 137, 137 },
					{ 1, 4, 87, 9, 88, 89, 90, 64, 63, 137, 137 },
					{ 1, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 },
					{ 1, 12, 13, 12, 14, 15, 137, 137, 137, 137, 137 },
					{ 3, 64, 115, 58, 116, 117, 132, 4, 130, 137, 137 },
					{ 3, 64, 115, 58, 116, 117, 133, 4, 130, 137, 137 },
					{ 3, 64, 115, 58, 116, 117, 134, 4, 130, 137, 137 },
					{ 3, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 },
					{ 3, 45, 46, 47, 48, 49, 50, 51, 28, 137, 137 },
					{ 2, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 } },
			{ { 1, 13, 91, 92, 93, 94, 25, 95, 130, 137, 137 },
					{ 1, 13, 91, 92, 93, 94, 25, 95, 130, 137, 137 },
					{ 1, 13, 91, 92, 93, 94, 25, 95, 130, 137, 137 },
					{ 1, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 },
					{ 1, 0, 23, 24, 18, 13, 19, 20, 21, 137, 137 },
					{ 3, 13, 91, 92, 93, 52, 64, 132, 28, 130, 137 },
					{ 3, 13, 91, 92, 93, 52, 64, 133, 28, 130, 137 },
					{ 3, 13, 91, 92, 93, 52, 64, 134, 28, 130, 137 },
					{ 3, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 },
					{ 3, 52, 53, 8, 0, 54, 130, 55, 56, 57, 58 },
					{ 2, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 } },
			{ { 1, 96, 97, 98, 99, 18, 13, 100, 101, 137, 137 },
					{ 1, 96, 97, 98, 99, 18, 13, 100, 101, 137, 137 },
					{ 1, 96, 97, 98, 99, 18, 13, 100, 101, 137, 137 },
					{ 1, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 },
					{ 1, 127, 127, 128, 137, 137, 137, 137, 137, 137, 137 },
					{ 3, 129, 118, 119, 18, 130, 64, 132, 9, 120, 130 },
					{ 3, 129, 118, 119, 18, 130, 64, 133, 9, 120, 130 },
					{ 3, 129, 118, 119, 18, 130, 64, 134, 9, 120, 130 },
					{ 3, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 },
					{ 3, 59, 60, 61, 62, 63, 130, 64, 19, 65, 6 },
					{ 2, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 } },
			{ { 1, 23, 24, 94, 25, 130, 1, 102, 28, 131, 137 },
					{ 1, 23, 24, 94, 25, 130, 1, 102, 28, 131, 137 },
					{ 1, 23, 24, 94, 25, 130, 1, 102, 28, 131, 137 },
					{ 1, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 },
					{ 1, 22, 22, 130, 23, 24, 6, 25, 137, 137, 137 },
					{ 3, 132, 57, 58, 132, 130, 121, 64, 131, 137, 137 },
					{ 3, 133, 57, 58, 133, 130, 121, 64, 131, 137, 137 },
					{ 3, 134, 57, 58, 134, 130, 121, 64, 131, 137, 137 },
					{ 3, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 },
					{ 3, 64, 66, 3, 67, 68, 69, 70, 137, 137, 137 },
					{ 2, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 } },
			{ { 1, 48, 74, 64, 1, 102, 103, 28, 104, 130, 137 },
					{ 1, 48, 74, 64, 1, 102, 103, 28, 104, 130, 137 },
					{ 1, 48, 74, 64, 1, 102, 103, 28, 104, 130, 137 },
					{ 1, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 },
					{ 1, 26, 27, 6, 28, 137, 137, 137, 137, 137, 137 },
					{ 3, 132, 4, 130, 26, 27, 9, 20, 52, 122, 75 },
					{ 3, 133, 4, 130, 26, 27, 9, 20, 52, 122, 75 },
					{ 3, 134, 4, 130, 26, 27, 9, 20, 52, 122, 75 },
					{ 3, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 },
					{ 3, 26, 27, 71, 25, 0, 37, 72, 73, 137, 137 },
					{ 2, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 } },
			{ { 1, 105, 106, 107, 108, 130, 9, 1, 102, 73, 131 },
					{ 1, 105, 106, 107, 108, 130, 9, 1, 102, 73, 131 },
					{ 1, 105, 106, 107, 108, 130, 9, 1, 102, 73, 131 },
					{ 1, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 },
					{ 1, 4, 0, 29, 30, 31, 32, 137, 137, 137, 137 },
					{ 3, 4, 123, 124, 125, 130, 9, 126, 132, 4, 28 },
					{ 3, 4, 123, 124, 125, 130, 9, 126, 133, 4, 28 },
					{ 3, 4, 123, 124, 125, 130, 9, 126, 134, 4, 28 },
					{ 3, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 },
					{ 3, 4, 74, 75, 76, 77, 64, 32, 130, 137, 137 },
					{ 2, 137, 137, 137, 137, 137, 137, 137, 137, 137, 137 } } };
	/**
	 * A first pair of 240, 240, then ten positions on a 24-pixel grid: x from 60 to 156 on rows y
	 * = 96 and y = 120.
	 */
	public static final short[][] cellPositions = { { 240, 240 }, { 60, 96 },
			{ 84, 96 }, { 108, 96 }, { 132, 96 }, { 156, 96 }, { 60, 120 },
			{ 84, 120 }, { 108, 120 }, { 132, 120 }, { 156, 120 } };
	// Wall scroll distance (in 6-pixel steps) per animation step, one column per direction
	public static final short[][] scrollOffsets = { { 0, 20 }, { 5, 15 },
			{ 10, 10 }, { 15, 5 }, { 20, 0 }, { 20, 0 }, { 20, 0 },
			{ 20, 0 }, { 20, 0 }, { 20, 0 } };
	/**
	 * Names of the three spriteSets images, paired by index with spriteRects in loadStage.
	 */
	public static String[] imageNames = { "info2", "worda", "word" };
	/**
	 * Frame data for SpriteSheet.load, four values per frame, one set per imageNames entry: 22
	 * frames of 12 by 12, 42 frames (40 of 30 by 30 plus two of 96 by 24), and 140 frames of 24 by
	 * 24. Within a grid the third value steps by the first and the fourth by the second, ten
	 * frames per row in the larger two sets.
	 */
	public static final short[][][] spriteRects = {
			{ { 12, 12, 0, 0 }, { 12, 12, 12, 0 }, { 12, 12, 24, 0 },
					{ 12, 12, 36, 0 }, { 12, 12, 48, 0 },
					{ 12, 12, 60, 0 }, { 12, 12, 72, 0 },
					{ 12, 12, 84, 0 }, { 12, 12, 96, 0 },
					{ 12, 12, 108, 0 }, { 12, 12, 0, 12 },
					{ 12, 12, 12, 12 }, { 12, 12, 24, 12 },
					{ 12, 12, 36, 12 }, { 12, 12, 48, 12 },
					{ 12, 12, 60, 12 }, { 12, 12, 72, 12 },
					{ 12, 12, 84, 12 }, { 12, 12, 96, 12 },
					{ 12, 12, 108, 12 }, { 12, 12, 120, 0 },
					{ 12, 12, 120, 12 } },
			{ { 30, 30, 0, 0 }, { 30, 30, 30, 0 }, { 30, 30, 60, 0 },
					{ 30, 30, 90, 0 }, { 30, 30, 120, 0 },
					{ 30, 30, 150, 0 }, { 30, 30, 180, 0 },
					{ 30, 30, 210, 0 }, { 30, 30, 240, 0 },
					{ 30, 30, 270, 0 }, { 30, 30, 0, 30 },
					{ 30, 30, 30, 30 }, { 30, 30, 60, 30 },
					{ 30, 30, 90, 30 }, { 30, 30, 120, 30 },
					{ 30, 30, 150, 30 }, { 30, 30, 180, 30 },
					{ 30, 30, 210, 30 }, { 30, 30, 240, 30 },
					{ 30, 30, 270, 30 }, { 30, 30, 0, 60 },
					{ 30, 30, 30, 60 }, { 30, 30, 60, 60 },
					{ 30, 30, 90, 60 }, { 30, 30, 120, 60 },
					{ 30, 30, 150, 60 }, { 30, 30, 180, 60 },
					{ 30, 30, 210, 60 }, { 30, 30, 240, 60 },
					{ 30, 30, 270, 60 }, { 30, 30, 0, 90 },
					{ 30, 30, 30, 90 }, { 30, 30, 60, 90 },
					{ 30, 30, 90, 90 }, { 30, 30, 120, 90 },
					{ 30, 30, 150, 90 }, { 30, 30, 180, 90 },
					{ 30, 30, 210, 90 }, { 30, 30, 240, 90 },
					{ 30, 30, 270, 90 }, { 96, 24, 60, 90 },
					{ 96, 24, 156, 90 } },
			{ { 24, 24, 0, 0 }, { 24, 24, 24, 0 },
					{ 24, 24, 48, 0 }, { 24, 24, 72, 0 },
					{ 24, 24, 96, 0 }, { 24, 24, 120, 0 },
					{ 24, 24, 144, 0 }, { 24, 24, 168, 0 },
					{ 24, 24, 192, 0 }, { 24, 24, 216, 0 },
					{ 24, 24, 0, 24 }, { 24, 24, 24, 24 },
					{ 24, 24, 48, 24 }, { 24, 24, 72, 24 },
					{ 24, 24, 96, 24 }, { 24, 24, 120, 24 },
					{ 24, 24, 144, 24 }, { 24, 24, 168, 24 },
					{ 24, 24, 192, 24 }, { 24, 24, 216, 24 },
					{ 24, 24, 0, 48 }, { 24, 24, 24, 48 },
					{ 24, 24, 48, 48 }, { 24, 24, 72, 48 },
					{ 24, 24, 96, 48 }, { 24, 24, 120, 48 },
					{ 24, 24, 144, 48 }, { 24, 24, 168, 48 },
					{ 24, 24, 192, 48 }, { 24, 24, 216, 48 },
					{ 24, 24, 0, 72 }, { 24, 24, 24, 72 },
					{ 24, 24, 48, 72 }, { 24, 24, 72, 72 },
					{ 24, 24, 96, 72 }, { 24, 24, 120, 72 },
					{ 24, 24, 144, 72 }, { 24, 24, 168, 72 },
					{ 24, 24, 192, 72 }, { 24, 24, 216, 72 },
					{ 24, 24, 0, 96 }, { 24, 24, 24, 96 },
					{ 24, 24, 48, 96 }, { 24, 24, 72, 96 },
					{ 24, 24, 96, 96 }, { 24, 24, 120, 96 },
					{ 24, 24, 144, 96 }, { 24, 24, 168, 96 },
					{ 24, 24, 192, 96 }, { 24, 24, 216, 96 },
					{ 24, 24, 0, 120 }, { 24, 24, 24, 120 },
					{ 24, 24, 48, 120 }, { 24, 24, 72, 120 },
					{ 24, 24, 96, 120 }, { 24, 24, 120, 120 },
					{ 24, 24, 144, 120 }, { 24, 24, 168, 120 },
					{ 24, 24, 192, 120 }, { 24, 24, 216, 120 },
					{ 24, 24, 0, 144 }, { 24, 24, 24, 144 },
					{ 24, 24, 48, 144 }, { 24, 24, 72, 144 },
					{ 24, 24, 96, 144 }, { 24, 24, 120, 144 },
					{ 24, 24, 144, 144 }, { 24, 24, 168, 144 },
					{ 24, 24, 192, 144 }, { 24, 24, 216, 144 },
					{ 24, 24, 0, 168 }, { 24, 24, 24, 168 },
					{ 24, 24, 48, 168 }, { 24, 24, 72, 168 },
					{ 24, 24, 96, 168 }, { 24, 24, 120, 168 },
					{ 24, 24, 144, 168 }, { 24, 24, 168, 168 },
					{ 24, 24, 192, 168 }, { 24, 24, 216, 168 },
					{ 24, 24, 0, 192 }, { 24, 24, 24, 192 },
					{ 24, 24, 48, 192 }, { 24, 24, 72, 192 },
					{ 24, 24, 96, 192 }, { 24, 24, 120, 192 },
					{ 24, 24, 144, 192 }, { 24, 24, 168, 192 },
					{ 24, 24, 192, 192 }, { 24, 24, 216, 192 },
					{ 24, 24, 0, 216 }, { 24, 24, 24, 216 },
					{ 24, 24, 48, 216 }, { 24, 24, 72, 216 },
					{ 24, 24, 96, 216 }, { 24, 24, 120, 216 },
					{ 24, 24, 144, 216 }, { 24, 24, 168, 216 },
					{ 24, 24, 192, 216 }, { 24, 24, 216, 216 },
					{ 24, 24, 0, 240 }, { 24, 24, 24, 240 },
					{ 24, 24, 48, 240 }, { 24, 24, 72, 240 },
					{ 24, 24, 96, 240 }, { 24, 24, 120, 240 },
					{ 24, 24, 144, 240 }, { 24, 24, 168, 240 },
					{ 24, 24, 192, 240 }, { 24, 24, 216, 240 },
					{ 24, 24, 0, 264 }, { 24, 24, 24, 264 },
					{ 24, 24, 48, 264 }, { 24, 24, 72, 264 },
					{ 24, 24, 96, 264 }, { 24, 24, 120, 264 },
					{ 24, 24, 144, 264 }, { 24, 24, 168, 264 },
					{ 24, 24, 192, 264 }, { 24, 24, 216, 264 },
					{ 24, 24, 0, 288 }, { 24, 24, 24, 288 },
					{ 24, 24, 48, 288 }, { 24, 24, 72, 288 },
					{ 24, 24, 96, 288 }, { 24, 24, 120, 288 },
					{ 24, 24, 144, 288 }, { 24, 24, 168, 288 },
					{ 24, 24, 192, 288 }, { 24, 24, 216, 288 },
					{ 24, 24, 0, 312 }, { 24, 24, 24, 312 },
					{ 24, 24, 48, 312 }, { 24, 24, 72, 312 },
					{ 24, 24, 96, 312 }, { 24, 24, 120, 312 },
					{ 24, 24, 144, 312 }, { 24, 24, 168, 312 },
					{ 24, 24, 192, 312 }, { 24, 24, 216, 312 } }

	};

	/**
	 * Centers the title image, so a 200-wide image on a 240-wide screen goes at x = 20; without
	 * one, the loader draws itself, and once nextScene clears it nothing is drawn.
	 */
	public final void paint(Graphics g) {
		if (this.titleImage != null) {
			drawImage(g, this.titleImage, (width - this.titleImage.getWidth()) / 2,
					(height - this.titleImage.getHeight()) / 2);
		} else {
			if (this.loader != null) {
				this.loader.render(g);
			}
		}
	}

	/**
	 * Offsets are computed first so the loader lays out for the current size, and storage is
	 * opened before persistData reads save record 0. The loader is created before startLoad and
	 * before the asset loads that report progress to it.
	 */
	public final GameEngine nextScene() throws Exception {
		computeOffsets();
		authorized = Authorize.getSessionState() == 1;
		spriteBank = new Assets();
		this.loader = new LoadingScreen(this, 55);
		RecordStorage.open(450);
		this.loader.startLoad("lg", "遊戲初始化...");
		// Reads the saved settings into the static fields before any assets load.
		persistData(false);
		MidiPlayer.setVolume(100);
		// When isLevelAllowed() is false the scene ends here and returns null, before any sprites,
		// background or strings are loaded. Code after this point relies on that loading having
		// happened.
		if (!isLevelAllowed()) {
			return null;
		}
		spriteSets = new SpriteSheet[3];
		spriteBank.init();
		spriteBank.loadAudio(this.loader);
		spriteBank.loadFrames(this.loader);
		// Clears every sprite slot, then fills the Assets.sprites slots named in stage1Sprites.
		loadStage(1, this.loader);
		background = RecordStorage.loadImage("bg");
		strings = RecordStorage.readStrings("strh", this.loader);
		// The "strc" strings are the match and menu texts; strings keeps the "strh" set.
		Assets.strings = RecordStorage.readStrings("strc", this.loader);
		// Dropping the loader lets paint stop drawing it and makes it collectable; the call then
		// waits one second before returning the next scene.
		this.loader = null;
		sleep(1000L);
		return new StageScreen(-1);
	}

	/**
	 * Loads a single sheet by name and frame data into arr[index], reporting progress to screen.
	 * loadStage uses it for both Assets.sprites and spriteSets.
	 */
	public static void loadSprite(SpriteSheet[] arr, int index, String name, short[][] frames, LoadingScreen screen) throws Exception {
		// Up to three attempts; returns as soon as the slot is filled, so a slot that is already
		// loaded is never reloaded. Each attempt first asks for a collection to make room for the
		// new image. The third failure is thrown, so no slot is left empty.
		for (int attempt = 0; attempt < 3; attempt++) {
			if (arr[index] != null) {
				return;
			}
			System.gc();
			try {
				arr[index] = SpriteSheet.load(name, frames, screen);
			} catch (Throwable t) {
				System.gc();
				if (attempt == 2) {
					throw t;
				}
			}
		}
	}

	/**
	 * An index of -1 clears all three spriteSets slots; any other value clears only that one.
	 * Either way a collection follows so the freed memory is ready for the next load.
	 */
	public static void releaseSprites(int idx) {
		if (idx == -1) {
			for (int i = 0; i < 3; i++) {
				spriteSets[i] = null;
			}
			System.gc();
			return;
		}
		spriteSets[idx] = null;
		System.gc();
	}

	/**
	 * Same scheme as releaseSprites but for Assets.sprites, where -1 clears slots 0 to 30.
	 */
	public static void releaseBankSprites(int idx) {
		if (idx == -1) {
			for (int i = 0; i < 31; i++) {
				Assets.sprites[i] = null;
			}
			System.gc();
			return;
		}
		Assets.sprites[idx] = null;
		System.gc();
	}

	/**
	 * Reads (write false) or writes save record 0 in one fixed order: a has-save flag, then sound,
	 * selected level, auto sound, menu index, current stage and best score. Both paths must keep
	 * that order, since DataInputStream reads purely by position. A false flag skips the rest and
	 * leaves the defaults, and a failure shows strings[1], keeping whatever fields were read
	 * before it.
	 */
	public static void persistData(boolean write) {
		if (!write) {
			DataInputStream in = null;
			try {
				in = RecordStorage.openReadStream(0);
				Totals.hasSave = in.readBoolean();
				if (Totals.hasSave) {
					soundEnabled = in.readBoolean();
					selectedLevel = in.readInt();
					Totals.autoSound = in.readBoolean();
					menuIndex = in.readInt();
					currentStage = in.readInt();
					bestScore = in.readInt();
					// Keeps the restored stage from being 0, so a stage-1 default survives a save
					// that stored 0.
					if (currentStage == 0) {
						currentStage = 1;
					}
				}
			} catch (Exception e) {
				showMessage(strings[1]);
			} finally {
				// Exceptions from closing are swallowed, so the read or write ends normally once
				// its own outcome is settled.
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			return;
		}
		DataOutputStream out = null;
		try {
			out = RecordStorage.openWriteStream(0);
			// Writes true first, so the next read finds a save and goes on to read the remaining
			// fields.
			out.writeBoolean(true);
			out.writeBoolean(soundEnabled);
			out.writeInt(selectedLevel);
			out.writeBoolean(Totals.autoSound);
			out.writeInt(menuIndex);
			out.writeInt(currentStage);
			out.writeInt(bestScore);
		} catch (Exception e) {
			showMessage(strings[1]);
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Pauses the MIDI player when sound turns off and resumes it when sound turns on; two calls
	 * restore all three fields.
	 */
	public static final void toggleSound() {
		soundEnabled = !soundEnabled;
		MidiPlayer.setPaused(!soundEnabled);
		pauseFlag = !pauseFlag;
	}

	/**
	 * Draws six info rows, the first four with kind 9 and the last two with kind 10, then the side
	 * bars on top.
	 */
	public static void drawHud(Graphics g) {
		int[] characters = Assets.getSeatCharacters();
		// Entries of -1 draw no digit. The value 10 selects the special marker drawn in
		// drawInfoBox. Slots 1 to 3 take the characters from Assets.getSeatCharacters(), and only
		// 0 to 7 draw a digit frame.
		int[] info = { -1, characters[1], characters[2], characters[3], 10, -1 };
		for (int i = 0; i < 6; i++) {
			// Row i sits at originY - 60 + 60 * i, so the rows span originY - 60 to originY + 240;
			// row 4, for example, is at originY + 180.
			drawInfoBox(g, originX, originY - 60 + 60 * i, i < 4 ? 9 : 10, info[i]);
		}
		drawSideBars(g);
	}

	/**
	 * Kinds 9 and 10 lay 20 frames of sprite 15 side by side, 12 pixels apart, covering 240 pixels
	 * from originX; any other kind only shows an error message. The horizontal position always
	 * comes from originX, and the x argument reaches only the final drawTiled call.
	 */
	private static void drawInfoBox(Graphics g, int x, int y, int kind, int digit) {
		if (kind == 9 || kind == 10) {
			for (int i = 0; i < 20; i++) {
				Assets.sprites[15].drawFrame(g, kind, originX + 12 * i, y);
			}
		} else {
			showMessage("draw_info_circumscribe set error");
		}
		// Digits 0 to 7 pick a frames entry and draw its frame 5 six pixels inside the row.
		if (digit >= 0 && digit <= 7) {
			Assets.frames[digit].drawFrame(g, 5, originX + 6, y + 6);
		} else if (digit == 10) {
			// The marker for 10 goes at a fixed height, originY + 195, whatever the row's y.
			Assets.sprites[17].drawFrame(g, 0, originX + 12, originY + 192 + 3);
		}
		// Called last with sprite 15 frame 0 over a 240 by 72 area at x, y.
		drawTiled(g, Assets.sprites[15], 0, x, y, 240, 72);
	}

	/**
	 * Four rows 66 pixels apart starting at originY - 12. On the left, frame 0 sits at originX -
	 * 48 and frame 1 42 pixels further right; on the right, frames 0 and 2 are both at originX +
	 * 240.
	 */
	public static void drawSideBars(Graphics g) {
		for (int i = 0; i < 4; i++) {
			Assets.sprites[16].drawFrame(g, 0, originX - 48, originY - 12 + 66 * i);
			Assets.sprites[16].drawFrame(g, 1, originX - 48 + 42, originY - 12 + 66 * i);
		}
		for (int i = 0; i < 4; i++) {
			Assets.sprites[16].drawFrame(g, 0, originX + 240, originY - 12 + 66 * i);
			Assets.sprites[16].drawFrame(g, 2, originX + 240, originY - 12 + 66 * i);
		}
	}

	/**
	 * The stage picks a scrollOffsets row, clamped so stages 9 and above share the last row, and
	 * the direction picks its column. Any direction other than 0 or 1 leaves both shifts at 0.
	 * Direction 0 moves the left pieces right and the right pieces left by 6 times the entry, and
	 * direction 1 does the reverse. For stage 1 with direction 1 the entry is 15, giving left =
	 * -90 and right = 90.
	 */
	public static void drawScrollingWalls(Graphics g, int stage, int direction) {
		int left = 0;
		int right = 0;
		int i = stage < 10 ? stage : 9;
		if (direction == 0) {
			left = 6 * scrollOffsets[i][direction];
			right = -6 * scrollOffsets[i][direction];
		} else if (direction == 1) {
			left = -6 * scrollOffsets[i][direction];
			right = 6 * scrollOffsets[i][direction];
		}
		// Besides the pieces drawSideBars draws on the same rows, each side adds two frame-0
		// pieces 48 pixels further out: originX - 144 and - 96 on the left, + 288 and + 336 on the
		// right.
		for (int row = 0; row < 4; row++) {
			Assets.sprites[16].drawFrame(g, 0, originX - 144 + left, originY - 12 + 66 * row);
			Assets.sprites[16].drawFrame(g, 0, originX - 96 + left, originY - 12 + 66 * row);
			Assets.sprites[16].drawFrame(g, 0, originX - 48 + left, originY - 12 + 66 * row);
			Assets.sprites[16].drawFrame(g, 1, originX - 48 + left + 42, originY - 12 + 66 * row);
		}
		for (int row = 0; row < 4; row++) {
			Assets.sprites[16].drawFrame(g, 0, originX + 240 + right, originY - 12 + 66 * row);
			Assets.sprites[16].drawFrame(g, 2, originX + 240 + right, originY - 12 + 66 * row);
			Assets.sprites[16].drawFrame(g, 0, originX + 288 + right, originY - 12 + 66 * row);
			Assets.sprites[16].drawFrame(g, 0, originX + 336 + right, originY - 12 + 66 * row);
		}
	}

	/**
	 * Clips to the screen and draws horizontal lines in color 0 every 2 pixels from originX - 12
	 * to originX + 252. Stage 0 gives 12 lines from originY + 108, ending at + 130; stage 1 gives
	 * 18 from + 102, ending at + 136; higher stages give 30 from + 90, ending at + 148. Negative
	 * stages draw no lines.
	 */
	public static void drawStageIndicator(Graphics g, int align, int stage) {
		int count = 0;
		int spacing = 0;
		int yOffset = 0;
		clipToScreen(g);
		setColor(g, 0);
		if (stage == 0) {
			count = 12;
			yOffset = 108;
		} else if (stage == 1) {
			count = 18;
			yOffset = 102;
		} else if (stage > 1) {
			count = 30;
			yOffset = 90;
		}
		for (int j = 0; j < count; j++) {
			g.drawLine(originX - 12, originY + yOffset + spacing, originX + 252, originY + yOffset + spacing);
			spacing += 2;
		}
		// Align 0 places sprite 19 and align 1 places sprite 18 at a per-stage x for stages 3 to
		// 9, with 10 and above sharing one position; lower stages place nothing. Every path,
		// including the early return, leaves the color set to 16711680.
		if (align == 0) {
			if (stage == 3) {
				Assets.sprites[19].drawFrame(g, 0, originX - 192, originY + 102);
			} else if (stage == 4) {
				Assets.sprites[19].drawFrame(g, 0, originX - 138, originY + 102);
			} else if (stage == 5) {
				Assets.sprites[19].drawFrame(g, 0, originX - 84, originY + 102);
			} else if (stage == 6) {
				Assets.sprites[19].drawFrame(g, 0, originX - 30, originY + 102);
			} else if (stage == 7) {
				Assets.sprites[19].drawFrame(g, 0, originX + 24, originY + 102);
			} else if (stage == 8) {
				Assets.sprites[19].drawFrame(g, 0, originX + 36, originY + 102);
			} else if (stage == 9) {
				Assets.sprites[19].drawFrame(g, 0, originX + 12, originY + 102);
			} else if (stage >= 10) {
				Assets.sprites[19].drawFrame(g, 0, originX + 24, originY + 102);
			}
		} else if (align == 1) {
			if (stage == 3) {
				Assets.sprites[18].drawFrame(g, 0, originX - 144, originY + 96);
			} else if (stage == 4) {
				Assets.sprites[18].drawFrame(g, 0, originX - 96, originY + 96);
			} else if (stage == 5) {
				Assets.sprites[18].drawFrame(g, 0, originX - 48, originY + 96);
			} else if (stage == 6) {
				Assets.sprites[18].drawFrame(g, 0, originX - 0, originY + 96);
			} else if (stage == 7) {
				Assets.sprites[18].drawFrame(g, 0, originX + 48, originY + 96);
			} else if (stage == 8) {
				Assets.sprites[18].drawFrame(g, 0, originX + 72, originY + 96);
			} else if (stage == 9) {
				Assets.sprites[18].drawFrame(g, 0, originX + 36, originY + 96);
			} else if (stage >= 10) {
				Assets.sprites[18].drawFrame(g, 0, originX + 48, originY + 96);
			} else {
				setColor(g, 16711680);
				return;
			}
		}
		setColor(g, 16711680);
	}

	/**
	 * All 22 pieces, 12 pixels apart from originX - 12, share one frame, (animTick % 50) / 5; an
	 * animTick of 37 gives frame 7. Because each call advances animTick, the frame changes every
	 * fifth call and the cycle repeats every 50.
	 */
	public static void drawAnimatedTop(Graphics g) {
		for (int i = 0; i < 22; i++) {
			Assets.sprites[23].drawFrame(g, (int) (animTick % 50L) / 5, originX - 12 + 12 * i, originY);
		}
		animTick += 1L;
	}

	/**
	 * Draws the side and top walls, then a bottom row of eleven sprite-12 pieces 24 pixels apart
	 * at originY + 216, then fixed pieces. Across originY + 30, sprite 21 draws frame 0, then four
	 * frame-1 pieces 36 pixels apart, then frame 2.
	 */
	public static void drawFrameBorders(Graphics g) {
		drawLeftWall(g);
		drawTopWall(g);
		for (int i = 0; i < 11; i++) {
			Assets.sprites[12].drawFrame(g, 0, originX - 12 + 24 * i, originY + 216);
		}
		Assets.sprites[20].drawFrame(g, 0, originX + 12, originY + 216);
		Assets.sprites[22].drawFrame(g, 0, originX - 12, originY - 12);
		Assets.sprites[22].drawFrame(g, 1, originX + 192, originY - 12);
		Assets.sprites[21].drawFrame(g, 0, originX + 36, originY + 30);
		for (int i = 0; i <= 3; i++) {
			Assets.sprites[21].drawFrame(g, 1, originX + 54 + 36 * i, originY + 30);
		}
		Assets.sprites[21].drawFrame(g, 2, originX + 186, originY + 30);
		Assets.sprites[24].drawFrame(g, 0, originX + 48, originY - 6);
	}

	/**
	 * Draws both columns, not only the left: frame 0 at originX - 12 and frame 1 at originX + 216,
	 * six pieces each, 48 pixels apart from originY - 12.
	 */
	public static void drawLeftWall(Graphics g) {
		for (int i = 0; i <= 5; i++) {
			Assets.sprites[10].drawFrame(g, 0, originX - 12, originY - 12 + 48 * i);
			Assets.sprites[10].drawFrame(g, 1, originX + 216, originY - 12 + 48 * i);
		}
	}

	/**
	 * Six frame-2 pieces of sprite 10, 48 pixels apart along originY - 12.
	 */
	public static void drawTopWall(Graphics g) {
		for (int i = 0; i <= 5; i++) {
			Assets.sprites[10].drawFrame(g, 2, originX - 12 + 48 * i, originY - 12);
		}
	}

	/**
	 * Fills four bands in color 0 around the play area: 60 pixels tall above and below, and 60
	 * pixels wide to the left and right.
	 */
	public static void drawBorderRects(Graphics g) {
		clipToScreen(g);
		setColor(g, 0);
		g.fillRect(originX - 72, originY - 72, 360, 60);
		g.fillRect(originX - 60, originY + 252, 360, 60);
		g.fillRect(originX - 72, originY - 24, 60, 288);
		g.fillRect(originX + 252, originY - 24, 60, 288);
	}

	/**
	 * The animated top and borders are always drawn, and stage 8 stops there. Stages 3, 4 and 15
	 * add sprite 28 frames 0 and 1 at originY + 210, and stage 20 adds frames 0 and 2. Stages 3
	 * and 4 also draw sprite 25 with the stage number as the frame.
	 */
	public static void drawStage(Graphics g, int stage) {
		drawAnimatedTop(g);
		drawFrameBorders(g);
		if (stage == 8) {
			return;
		}
		if (stage == 15 || stage == 4 || stage == 3) {
			Assets.sprites[28].drawFrame(g, 0, originX + 48, originY + 210);
			Assets.sprites[28].drawFrame(g, 1, originX + 120, originY + 210);
		} else if (stage != 9 && stage != 13 && stage != 14) {
			if (stage == 20) {
				Assets.sprites[28].drawFrame(g, 0, originX + 48, originY + 210);
				Assets.sprites[28].drawFrame(g, 2, originX + 120, originY + 210);
			}
		}
		if (stage == 4 || stage == 3) {
			Assets.sprites[25].drawFrame(g, stage, originX + 72, originY);
		}
	}

	/**
	 * Clears both sprite stores, then loads by stage number. Stages 1, 2 and 5 fill Assets.sprites
	 * from their lists; stages 3 and 4 first fill spriteSets, then Assets.sprites. Any other
	 * number leaves everything cleared. Each listed index also picks the name and frame data from
	 * GameData, so it must be valid there.
	 */
	public static void loadStage(int idx, LoadingScreen screen) throws Exception {
		releaseSprites(-1);
		releaseBankSprites(-1);
		switch (idx) {
		default:
			return;
		case 1:
			for (int i = 0; i < stage1Sprites.length; i++) {
				loadSprite(Assets.sprites, stage1Sprites[i],
						GameData.imageNames[stage1Sprites[i]],
						GameData.frameRects[stage1Sprites[i]], screen);
			}
			return;
		case 2:
			for (int i = 0; i < stage2Sprites.length; i++) {
				loadSprite(Assets.sprites, stage2Sprites[i],
						GameData.imageNames[stage2Sprites[i]],
						GameData.frameRects[stage2Sprites[i]], screen);
			}
			return;
		case 3:
			for (int i = 0; i < stage3Images.length; i++) {
				loadSprite(spriteSets, stage3Images[i], imageNames[stage3Images[i]],
						spriteRects[stage3Images[i]], screen);
			}
			for (int i = 0; i < stage3Sprites.length; i++) {
				loadSprite(Assets.sprites, stage3Sprites[i],
						GameData.imageNames[stage3Sprites[i]],
						GameData.frameRects[stage3Sprites[i]], screen);
			}
			return;
		case 4:
			for (int i = 0; i < stage4Images.length; i++) {
				loadSprite(spriteSets, stage4Images[i], imageNames[stage4Images[i]],
						spriteRects[stage4Images[i]], screen);
			}
			for (int i = 0; i < stage4Sprites.length; i++) {
				loadSprite(Assets.sprites, stage4Sprites[i],
						GameData.imageNames[stage4Sprites[i]],
						GameData.frameRects[stage4Sprites[i]], screen);
			}
			return;
		// Stage 5 breaks out of the switch to the loop after it; every other case returns inside
		// the switch.
		case 5:
			break;
		}
		for (int i = 0; i < stage5Sprites.length; i++) {
			loadSprite(Assets.sprites, stage5Sprites[i],
					GameData.imageNames[stage5Sprites[i]],
					GameData.frameRects[stage5Sprites[i]], screen);
		}
	}

	/**
	 * The two sprite-18 frames and the slot are drawn only on calls where the counter, before its
	 * increment, is 5 to 7, 11 to 13 or above 16. That gives two three-call bursts and then a draw
	 * on every call. tickCounter is never reset here.
	 */
	public static void drawTickEffects(Graphics g, int base) {
		if (tickCounter == 5 || tickCounter == 6 || tickCounter == 7
				|| tickCounter == 11 || tickCounter == 12 || tickCounter == 13
				|| tickCounter > 16) {
			Assets.sprites[18].drawFrame(g, 2, originX + 144, originY + 186);
			Assets.sprites[18].drawFrame(g, 4, originX + 186, originY + 222);
			Assets.drawSlot(g, base, 204, 216, 11);
		}
		tickCounter++;
	}

	/**
	 * Only originX and originY follow the new size; centerX, centerY and lineHeight keep their
	 * startup values.
	 */
	public final void onResized() {
		computeOffsets();
	}

	/**
	 * Centers the 240 by 240 area using integer division; on a 176 by 208 screen this gives
	 * originX = -32 and originY = -16, so the area starts off screen.
	 */
	public static void computeOffsets() {
		originX = (width - 240) / 2;
		originY = (height - 240) / 2;
	}
}
