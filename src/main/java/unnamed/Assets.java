package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The resource bank (sprites, portraits, character sheets, texts, music and sounds) and the
 * match scene.
 */
public final class Assets extends GameEngine {
	/**
	 * init sizes this to 31 entries, and the scenes index it by fixed numbers, so an index above
	 * 30 throws.
	 */
	public static SpriteSheet[] sprites;
	/**
	 * Eight portrait sheets, which loadFrames fills from files p0 to p7.
	 */
	public static SpriteSheet[] frames;
	/**
	 * Slots 0 to 7 hold the pictures c0 to c7 and slot 8 holds the label strip, which is why init
	 * makes 9.
	 */
	public static SpriteSheet[] sheets;
	public static String[] strings;
	public static MidiPlayer[] music;
	public static MidiPlayer[] sounds;

	// 1 while a match runs; the pause menu's quit sets 0
	public static int matchRunning;
	// hands played in the current match, 0 for a new match
	public static int handsPlayed;
	// the dealer seat
	public static int dealerSeat;

	// the character at each seat
	private static int[] seatCharacters = { 0, 0, 1, 2 };

	// 牌型: the names are Assets.strings[25 + pattern]
	public static final int[] patternTai = { 24, 16, 16, 16, 8, 8, 8, 8, 4, 4, 4, 5, 2, 2, 1, 1, 1, 1 };

	/**
	 * Each rect is width, height, x, y: six 48 by 48 cells side by side, at x 0, 48, 96, 144, 192
	 * and 240.
	 */
	private static final short[][] portraitRects = { { 48, 48, 0, 0 }, { 48, 48, 48, 0 },
			{ 48, 48, 96, 0 }, { 48, 48, 144, 0 }, { 48, 48, 192, 0 }, { 48, 48, 240, 0 } };
	/**
	 * One 144 by 120 picture fills each opponent sheet.
	 */
	private static final short[][] pictureRects = { { 144, 120, 0, 0 } };
	/**
	 * The static block below fills this, since the eleven rects differ only in x.
	 */
	private static final short[][] labelRects = new short[11][];

	static {
		// Label i is the 96 by 24 cell at x = 96 * i, so label 10 starts at x 960.
		for (int i = 0; i < labelRects.length; i++)
			labelRects[i] = new short[] { 96, 24, (short) (96 * i), 0 };
	}

	/**
	 * This only allocates the banks. An entry is null until its loader has run.
	 */
	public final void init() {
		sprites = new SpriteSheet[31];
		frames = new SpriteSheet[8];
		sheets = new SpriteSheet[9];
	}

	public final void loadAudio(LoadingScreen loader) throws Exception {
		music = RecordStorage.loadMidiPlayers("mus", loader);
		sounds = RecordStorage.loadMidiPlayers("snd", loader);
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
		// Rows 0 to count inclusive, so count + 1 rows are reset. Every column is zeroed before
		// the seat and chips are set.
		for (int seat = 0; seat <= count; seat++) {
			for (int col = 0; col < table[seat].length; col++)
				table[seat][col] = 0;
			table[seat][0] = seat;
			// Every seat starts with the same chips, from column 2 of the current stakes'
			// priceTable row.
			table[seat][1] = GameScreen.priceTable[GameScreen.currentStage][2];
		}
		// Sheets c0 to c7 fill slots 0 to 7, and the label strip goes last into slot 8.
		for (int i = 0; i < 8; i++)
			GameScreen.loadSprite(sheets, i, "c" + i, pictureRects, loader);
		GameScreen.loadSprite(sheets, 8, "lb", labelRects, loader);
	}

	/**
	 * Ends any match and starts the title music.
	 */
	public final void reset() {
		// Clearing handsPlayed makes the next free match start again with seat 0 dealing.
		matchRunning = 0;
		handsPlayed = 0;
		MidiPlayer.setPaused(!GameScreen.soundEnabled);
		music[0].play(0);
	}

	/**
	 * The help text of the scoring table: each pattern's name and its tai.
	 */
	public final String getText() {
		// With 18 patterns the names run from strings[25] to strings[42], just below strings[43],
		// which is appended to each entry. A 19th pattern would read strings[43] as its name.
		// Entries are separated by '*'.
		StringBuffer text = new StringBuffer(strings[53]);
		for (int i = 0; i < patternTai.length; i++)
			text.append(strings[25 + i]).append(' ').append(patternTai[i]).append(strings[43]).append('*');
		return text.toString();
	}

	// 對局 (the match)
	private static final int FRAME = 100;
	// Sixteen tiles stay in the wall; the hand is drawn when the others are used up.
	private static final int WALL_END = 136 - 16;
	// GameScreen.wordLayouts lines
	private static final int WORD_WIN = 0, WORD_CLAIM = 4, WORD_LOSE = 5;

	// Each seat's hand as TileGrouper reads it: a column per seat, rows below blockLowest exposed.
	public int[][] blockMatrix = new int[17][4];
	/**
	 * The first concealed row of each seat. Exposed triplets fill rows 0 to blockLowest - 1 in
	 * threes, so the value is a multiple of 3. Row 16 holds a 17th tile while the seat is to
	 * discard, and -1 otherwise.
	 */
	public int[] blockLowest = new int[4];
	/**
	 * Tile codes 0 to 36. playHand shows how the 136 tiles map onto them.
	 */
	public int[] wall = new int[136];
	/**
	 * The index of the next tile to draw. After the deal and the dealer's draw it is 65, and the
	 * hand is drawn at 120, so 55 more tiles can be drawn.
	 */
	public int wallPos;
	/**
	 * setSeats builds a new one for every hand, so recorded discards never carry over to the next
	 * hand.
	 */
	public TileGrouper grouper;
	public boolean story;
	// true until the seat has discarded, while no tile has been claimed
	public boolean[] firstTurn = new boolean[4];
	/**
	 * The seat to move, which drawSeat marks. It is -1 before the first hand.
	 */
	private int turn = -1;
	// the player's cursor row and the kind of claim offered (0 win, 1 self-draw, 2 pung), or -1
	public int cursor = -1;
	public int prompt = -1;
	/**
	 * The row the player is advised to discard, set only on the first run. -1 hides it.
	 */
	private int hint = -1;
	/**
	 * Animation steps, each -1 when idle. drawMatch draws the deal, the stage indicator or the
	 * tally while its step is 0 or more.
	 */
	private int dealStep = -1;
	private int clearStep = -1;
	private int tallyStep = -1;
	/**
	 * The seat whose discard was taken, or the last seat to discard. freeResult charges this seat
	 * alone when the win is not self-drawn.
	 */
	int lastDiscardSeat = -1;
	private int message = -1;
	private int messageFrames;
	private short[] speech;
	private int speechFrames;
	private int frameCount;
	/**
	 * Wins in a row. It is kept across hands and reset by any hand the player does not win, a
	 * drawn hand included.
	 */
	private int streak;
	private boolean revealed;
	// the last hand won: seat, tai and the patterns scored
	public int winner = -1;
	public int winTai;
	public int[] winPatterns;
	/**
	 * The best reading found so far while score searches. It is rebuilt on every call.
	 */
	private int[] bestPatterns;
	private int bestTai;

	/**
	 * Plays a story run or a free match, hand after hand, to its end or until the pause menu's
	 * quit.
	 */
	public final GameEngine nextScene() throws Exception {
		this.story = MenuScreen.getMode() == 1;
		this.setLabels(" ", " ");
		if (this.story) {
			// matchRunning 0 here means a new run. Otherwise a saved run is resumed.
			if (matchRunning == 0) {
				GameScreen.points = GameScreen.initialCount;
				GameScreen.threshold = GameScreen.initialLives;
				GameScreen.spentCoins = 0;
				Totals.stageIndex = Totals.stageStep = Totals.stageTimer = Totals.stageCounter = 0;
				Totals.bonuses = Totals.items = Totals.enemies = Totals.maxCombo = 0;
				ProgressData.attempts = ProgressData.maxChain = 0;
			} else {
				// A resumed run starts both points and threshold from the saved coins.
				GameScreen.points = GameScreen.threshold = GameScreen.coins;
			}
		} else if (handsPlayed == 0) {
			// A new free match starts with seat 0 dealing, while a running match keeps the
			// rotation.
			dealerSeat = 0;
		}
		matchRunning = 1;
		GameScreen.loadStage(3, null);
		this.playMusic();
		while (true) {
			this.setSeats();
			int result = this.playHand();
			// With state 0 the scene returns null at once, and nothing is saved.
			if (state == 0)
				return null;
			if (matchRunning == 0) {
				// a story run is saved, so that "continue" resumes it
				MidiPlayer.stopCurrent();
				if (this.story) {
					GameScreen.coins = GameScreen.points;
					RecordsScreen.copyFromGameState();
					ProgressData.hasSavedGame = true;
					RecordsScreen.persistState(true);
				}
				GameScreen.loadStage(1, null);
				return new MenuScreen(MenuScreen.getMode());
			}
			// An exhausted counter loses the run before the hand is counted.
			if (this.story && TileGrouper.isExhausted())
				return this.endRun(false);
			// The deal passes on after every hand, whoever won. handsPlayed counts the hand before
			// freeResult checks the limit.
			dealerSeat = (dealerSeat + 1) % 4;
			handsPlayed++;
			if (this.story) {
				GameEngine next = this.storyResult(result);
				if (next != null)
					return next;
			} else if (this.freeResult(result)) {
				return this.endMatch();
			}
		}
	}

	private void playMusic() {
		if (Totals.musicEnabled)
			music[1].play(0);
		else
			MidiPlayer.stopCurrent();
	}

	/**
	 * The characters at the seats and the opponents' traits from GameScreen.cellMap.
	 */
	private void setSeats() {
		int[][] traits = new int[4][];
		for (int seat = 0; seat < 4; seat++) {
			// Story runs seat the characters from slotStates, and free matches take them from
			// ShuffleMenu's slots. The player's traits always come from cellMap[0].
			seatCharacters[seat] = this.story ? GameScreen.slotStates[seat] : ShuffleMenu.getSlots()[seat][0];
			traits[seat] = GameScreen.cellMap[seat == 0 ? 0 : seatCharacters[seat]];
		}
		// A new grouper per hand clears every seat's discards.
		this.grouper = new TileGrouper();
		this.grouper.copyState(traits);
	}

	/**
	 * Counts a story hand. Returns the next scene when the run ends.
	 */
	final GameEngine storyResult(int result) throws Exception {
		// Every hand counts as an attempt, a drawn one included. attempts and maxChain are kept in
		// ProgressData itself, unlike the Totals counters.
		ProgressData.attempts++;
		Totals.stageStep++;
		// result is the winning seat: 0 for the player, 1 to 3 for an opponent, or -1 for a drawn
		// or ended hand.
		if (result == 0) {
			Totals.stageCounter++;
			Totals.bonuses += this.winTai;
			// winPatterns[15] is 1 exactly when the win was self-drawn, as set in evaluate.
			if (this.winPatterns[15] > 0)
				Totals.items++;
			if (this.winTai > Totals.maxCombo)
				Totals.maxCombo = this.winTai;
			if (++this.streak > ProgressData.maxChain)
				ProgressData.maxChain = this.streak;
			this.grouper.addPoints(this.winTai, this.winPatterns[15]);
			Totals.enemies++;
			Totals.stageIndex++;
			Totals.stageStep = 0;
			// Eleven frames of the clearStep animation, steps 0 to 10.
			for (this.clearStep = 0; this.clearStep <= 10; this.clearStep++)
				this.frame(false);
			this.clearStep = -1;
			// Six won hands finish the run.
			if (Totals.stageIndex == 6)
				return this.endRun(true);
			// Opponents rotate through the eight characters. At stageIndex 2, seats 1 to 3 get 2,
			// 3 and 4, and at stageIndex 5 they get 5, 6 and 7.
			for (int seat = 1; seat < 4; seat++)
				GameScreen.slotStates[seat] = (Totals.stageIndex + seat - 1) % 8;
			return null;
		}
		// A drawn hand breaks the streak but costs no life. Only an opponent's win (result > 0)
		// takes one.
		this.streak = 0;
		if (result > 0 && --GameScreen.lives == 0)
			return this.endRun(false);
		return null;
	}

	private GameEngine endRun(boolean won) throws Exception {
		// The points stand as spentCoins before finishStage works out the coins left from them.
		MidiPlayer.stopCurrent();
		matchRunning = 0;
		GameScreen.spentCoins = GameScreen.points;
		RecordsScreen.finishStage(won);
		GameScreen.loadStage(5, null);
		runScene(new RecordsScreen(0));
		GameScreen.loadStage(1, null);
		return new MenuScreen(1);
	}

	/**
	 * Counts a free-mode hand and pays it. Returns true when the match is over.
	 */
	final boolean freeResult(int result) {
		if (result == 0) {
			ScoreData.wins++;
			ScoreData.bonuses += this.winTai;
			if (this.winTai > ScoreData.maxCombo)
				ScoreData.maxCombo = this.winTai;
			if (++this.streak > ScoreData.bestStreak)
				ScoreData.bestStreak = this.streak;
			addMedals(this.winPatterns);
		} else {
			this.streak = 0;
		}
		// Only a win is paid. The stake is column 0 plus tai times column 1 of the current
		// priceTable row. On a self-draw all three other seats pay, and otherwise only the
		// discarder does. With prices 100 and 20, a 5-tai discard win takes 200 from one seat, and
		// a self-draw takes 600 in all.
		if (result >= 0) {
			int amount = GameScreen.priceTable[GameScreen.currentStage][0] + this.winTai
					* GameScreen.priceTable[GameScreen.currentStage][1];
			int won = 0;
			for (int seat = 0; seat < 4; seat++) {
				if (seat != result && (this.winPatterns[15] > 0 || seat == this.lastDiscardSeat)) {
					MenuScreen.table[seat][1] -= amount;
					won += amount;
				}
			}
			MenuScreen.table[result][1] += won;
			// The player's gains count one item per 100 chips. A hand lost to the player's own
			// discard counts as a loss.
			if (result == 0)
				ScoreData.items += won / 100;
			else if (this.winPatterns[15] == 0 && this.lastDiscardSeat == 0)
				ScoreData.losses++;
		}
		// The match lasts slotCount rounds of four hands, or ends as soon as any seat, the player
		// included, is out of chips.
		boolean over = handsPlayed >= GameScreen.slotCount * 4;
		for (int seat = 0; seat < 4; seat++)
			over |= MenuScreen.table[seat][1] <= 0;
		return over;
	}

	/**
	 * Deals and plays one hand. Returns the winning seat, or -1 for a drawn hand, a quit or an
	 * exhausted counter.
	 */
	public final int playHand() throws Exception {
		// There are four copies of each code i / 4, shifted by one per suit through i / 36. i from
		// 0 to 35 gives 0 to 8, 36 to 71 gives 10 to 18, 72 to 107 gives 20 to 28, and 108 to 135
		// gives 30 to 36. For example, i = 40 gives 10 + 1 = 11. Codes 9, 19 and 29 never occur.
		for (int i = 0; i < 136; i++)
			this.wall[i] = i / 4 + i / 36;
		shuffle(this.wall);
		this.wallPos = 0;
		int dealer = dealerSeat;
		// Each seat takes 16 tiles in a row from the shuffled wall. Row 16 stays empty until a
		// draw.
		for (int seat = 0; seat < 4; seat++) {
			this.blockLowest[seat] = 0;
			this.firstTurn[seat] = true;
			for (int row = 0; row < 16; row++)
				this.blockMatrix[row][seat] = this.wall[this.wallPos++];
			this.blockMatrix[16][seat] = -1;
			this.sortHand(seat);
		}
		this.winner = this.lastDiscardSeat = -1;
		this.winTai = 0;
		// A fresh zero array, so a drawn hand pays nothing and scores nothing.
		this.winPatterns = new int[patternTai.length];
		this.revealed = false;
		for (this.dealStep = 0; this.dealStep <= 10; this.dealStep++)
			this.frame(false);
		this.dealStep = -1;
		// The dealer draws into row 16 and starts the hand with 17 tiles.
		this.blockMatrix[16][dealer] = this.wall[this.wallPos++];
		return this.play(dealer, true);
	}

	/**
	 * Plays the hand on from the seat's turn, after it drew or claimed a tile.
	 */
	final int play(int seat, boolean drew) throws Exception {
		this.turn = seat;
		while (true) {
			seat = this.turn;
			// 自摸
			if (drew && this.canWin(seat, -1) && this.ask(seat, 1) == 1)
				return this.win(seat, this.blockMatrix[16][seat], true);
			// A quit at the self-draw prompt makes ask return -1 rather than 1, so it is caught
			// here.
			if (matchRunning == 0 || state == 0)
				return -1;
			// The chosen row, or -1 when the match ended while the player was choosing.
			int row = seat == 0 ? this.playerDiscard() : this.opponentDiscard(seat, drew);
			if (row < 0)
				return -1;
			int tile = this.discard(seat, row);
			int next = this.claim(seat, tile);
			// -2 means the player quit at a claim prompt.
			if (next < -1)
				return -1;
			if (next >= 0 && this.winner >= 0)
				return this.winner;
			// After a pung the claimer moves next without drawing. Otherwise the next seat draws.
			drew = next < 0;
			if (next >= 0) {
				this.turn = next;
				continue;
			}
			// Once 120 tiles are out the hand is drawn. The last discard has already been offered
			// for a win above.
			if (this.wallPos >= WALL_END) {
				this.say(47);
				this.hold(20);
				return -1;
			}
			this.turn = (seat + 1) % 4;
			// The next seat's draw goes into its row 16.
			this.blockMatrix[16][this.turn] = this.wall[this.wallPos++];
		}
	}

	/**
	 * Offers the discard to the other seats, nearest first: a win, then a pung. Returns the seat
	 * that takes it, -1 when none does, or -2 on a quit.
	 */
	final int claim(int from, int tile) throws Exception {
		// Every seat is offered the win before any seat is offered a pung, so a win further round
		// the table beats a nearer pung.
		for (int k = 1; k < 4; k++) {
			int seat = (from + k) % 4;
			if (this.canWin(seat, tile)) {
				int answer = this.ask(seat, 0);
				if (answer < 0)
					return -2;
				if (answer == 1) {
					this.lastDiscardSeat = from;
					this.win(seat, tile, false);
					return seat;
				}
			}
		}
		for (int k = 1; k < 4; k++) {
			int seat = (from + k) % 4;
			// Two matching concealed tiles and the discard make a pung. An opponent takes one only
			// when groupFlags[seat][4] is 1.
			if (this.countTile(seat, tile) >= 2 && (seat == 0 || this.grouper.groupFlags[seat][4] == 1)) {
				int answer = this.ask(seat, 2);
				if (answer < 0)
					return -2;
				if (answer == 1) {
					this.pung(seat, tile);
					return seat;
				}
			}
		}
		return -1;
	}

	/**
	 * The player is asked (1 taken, 0 passed, -1 quit); an opponent always takes.
	 */
	private int ask(int seat, int kind) throws Exception {
		// Opponents never decline, so only whether the offer is made decides their claims.
		if (seat != 0)
			return 1;
		this.prompt = kind;
		int key = this.waitKey();
		this.prompt = -1;
		// Any key other than FIRE passes.
		return key < 0 ? -1 : key == Canvas.FIRE ? 1 : 0;
	}

	private void pung(int seat, int tile) {
		// The hand is copied before its rows are overwritten.
		int[] hand = this.concealed(seat, -1);
		int low = this.blockLowest[seat];
		int taken = 0;
		// The rest of the concealed tiles move down three rows. The 16 - low tiles, less the two
		// taken, fill rows low + 3 to 16 exactly, so row 16 holds a tile to discard. With low 0,
		// 14 tiles fill rows 3 to 16.
		int row = low + 3;
		for (int i = 0; i < hand.length; i++) {
			if (hand[i] == tile && taken < 2)
				taken++;
			else
				this.blockMatrix[row++][seat] = hand[i];
		}
		// The triplet takes rows low to low + 2, and evaluate reads it back as one set from row
		// low.
		for (int i = 0; i < 3; i++)
			this.blockMatrix[low + i][seat] = tile;
		this.blockLowest[seat] = low + 3;
		// A claim ends every seat's first turn, not only the claimer's.
		for (int i = 0; i < 4; i++)
			this.firstTurn[i] = false;
		this.grouper.clearFlag(seat);
		this.speak(seat, WORD_CLAIM);
		this.say(46);
		this.hold(8);
	}

	/**
	 * Takes the tile at row out of the seat's hand and onto its discards.
	 */
	private int discard(int seat, int row) throws Exception {
		// When row is 16 the drawn tile itself is discarded: it is copied onto itself and then
		// cleared.
		int tile = this.blockMatrix[row][seat];
		this.blockMatrix[row][seat] = this.blockMatrix[16][seat];
		this.blockMatrix[16][seat] = -1;
		// Sorting moves the -1 back to row 16.
		this.sortHand(seat);
		this.grouper.addTile(seat, tile);
		this.firstTurn[seat] = false;
		// This is set on every discard, so claim and freeResult know who threw the last tile.
		this.lastDiscardSeat = seat;
		this.frame(false);
		return tile;
	}

	/**
	 * By TileGrouper.findBestSlot when the seat always plays so, or when randomInt(0, 16) is
	 * below its level; otherwise the tile it drew. After a claim there is none.
	 */
	final int opponentDiscard(int seat, boolean drew) throws Exception {
		this.frame(false);
		if (!drew || this.grouper.groupFlags[seat][5] == 1 || randomInt(0, 16) < GameScreen.slotLevels[seat])
			return this.grouper.findBestSlot(seat, this.blockMatrix, this.blockLowest);
		// Row 16 is the tile just drawn, thrown straight back.
		return 16;
	}

	/**
	 * LEFT and RIGHT move the cursor over the concealed tiles, FIRE discards the one under it.
	 */
	private int playerDiscard() throws Exception {
		// This is computed every turn, but it is shown only on the first run.
		int best = this.grouper.findBestSlot(0, this.blockMatrix, this.blockLowest);
		this.hint = GameScreen.firstRun ? best : -1;
		// The cursor starts on the drawn tile in row 16. LEFT stops at the first concealed row, so
		// exposed tiles cannot be chosen.
		this.cursor = 16;
		try {
			while (true) {
				int key = this.waitKey();
				if (key < 0)
					return -1;
				if (key == Canvas.LEFT && this.cursor > this.blockLowest[0])
					this.cursor--;
				else if (key == Canvas.RIGHT && this.cursor < 16)
					this.cursor++;
				else if (key == Canvas.FIRE)
					return this.cursor;
			}
		} finally {
			// Clears the cursor and hint on every exit, a quit included.
			this.cursor = this.hint = -1;
		}
	}

	private int win(int seat, int tile, boolean selfDrawn) throws Exception {
		// winner is set here, so play can return it after the claim.
		this.winner = seat;
		this.winPatterns = this.score(seat, tile, selfDrawn);
		this.winTai = 0;
		// winTai is the same sum of count times tai that evaluate maximised.
		for (int i = 0; i < patternTai.length; i++)
			this.winTai += this.winPatterns[i] * patternTai[i];
		this.revealed = true;
		// An opponent's win makes it speak its win line. A player's win makes the discarder speak
		// its lose line, or a random opponent when the win was self-drawn.
		if (seat != 0)
			this.speak(seat, WORD_WIN);
		else
			this.speak(selfDrawn ? randomInt(1, 4) : this.lastDiscardSeat, WORD_LOSE);
		this.say(selfDrawn ? 45 : 44);
		this.hold(25);
		return seat;
	}

	private void sortHand(int seat) {
		// Insertion sort on the concealed tiles only. They are then written back from blockLowest
		// with -1 padding, so empty rows collect at the end.
		int[] hand = this.concealed(seat, -1);
		for (int i = 1; i < hand.length; i++) {
			for (int j = i; j > 0 && hand[j - 1] > hand[j]; j--) {
				int t = hand[j];
				hand[j] = hand[j - 1];
				hand[j - 1] = t;
			}
		}
		int low = this.blockLowest[seat];
		for (int row = low; row <= 16; row++)
			this.blockMatrix[row][seat] = row - low < hand.length ? hand[row - low] : -1;
	}

	/**
	 * The seat's concealed tiles, and extra when it is a tile.
	 */
	private int[] concealed(int seat, int extra) {
		// Empty rows (-1) are skipped, so the length is the true tile count.
		int n = extra >= 0 ? 1 : 0;
		for (int row = this.blockLowest[seat]; row <= 16; row++)
			n += this.blockMatrix[row][seat] >= 0 ? 1 : 0;
		int[] hand = new int[n];
		n = 0;
		for (int row = this.blockLowest[seat]; row <= 16; row++) {
			if (this.blockMatrix[row][seat] >= 0)
				hand[n++] = this.blockMatrix[row][seat];
		}
		if (extra >= 0)
			hand[n] = extra;
		return hand;
	}

	private int countTile(int seat, int tile) {
		int[] hand = this.concealed(seat, -1);
		int n = 0;
		for (int i = 0; i < hand.length; i++)
			n += hand[i] == tile ? 1 : 0;
		return n;
	}

	/**
	 * Whether the seat's hand, with tile when it is one, is five sets and a pair with its
	 * exposed sets.
	 */
	public final boolean canWin(int seat, int tile) {
		return this.score(seat, tile, tile < 0) != null;
	}

	/**
	 * The patterns of the seat's winning hand (a count per pattern of patternTai), from the way of
	 * reading it into sets that scores the most tai; null when it does not win.
	 */
	public final int[] score(int seat, int tile, boolean selfDrawn) {
		// A self-drawn tile is already in row 16, so no extra tile is added. A claimed discard is
		// added.
		int[] hand = this.concealed(seat, selfDrawn ? -1 : tile);
		// Five sets and a pair make 5 * 3 + 2 = 17 tiles, exposed ones included. With one pung
		// (low 3), 14 concealed tiles are needed.
		if (hand.length + this.blockLowest[seat] != 17)
			return null;
		// 37 counts cover tile codes 0 to 36.
		int[] counts = new int[37];
		for (int i = 0; i < hand.length; i++)
			counts[hand[i]]++;
		this.bestPatterns = null;
		// -1 lets the first complete reading be kept even when it scores 0 tai.
		this.bestTai = -1;
		this.search(counts, new int[5], 0, -1, seat, tile, selfDrawn);
		return this.bestPatterns;
	}

	// sets hold a triplet's tile, or 100 plus the first tile of a run
	private void search(int[] counts, int[] sets, int n, int pair, int seat, int tile, boolean selfDrawn) {
		// The lowest tile left must belong to a set or to the pair, so only readings that use it
		// are tried. A tile that fits none of them ends the branch.
		int i = 0;
		while (i < 37 && counts[i] == 0)
			i++;
		if (i == 37) {
			if (pair >= 0)
				this.evaluate(sets, n, pair, seat, tile, selfDrawn);
			return;
		}
		// Each branch restores counts after it returns, so the next branch sees the same hand.
		if (counts[i] >= 3) {
			counts[i] -= 3;
			sets[n] = i;
			this.search(counts, sets, n + 1, pair, seat, tile, selfDrawn);
			counts[i] += 3;
		}
		// A run starts only at digit 0 to 6 of a suit, so i + 2 stays in that suit. Codes 30 and
		// up form no runs.
		if (i < 30 && i % 10 <= 6 && counts[i + 1] > 0 && counts[i + 2] > 0) {
			counts[i]--;
			counts[i + 1]--;
			counts[i + 2]--;
			// A run is stored as 100 plus its first tile, so evaluate can tell it from a triplet.
			sets[n] = 100 + i;
			this.search(counts, sets, n + 1, pair, seat, tile, selfDrawn);
			counts[i]++;
			counts[i + 1]++;
			counts[i + 2]++;
		}
		// There is at most one pair, and it does not take a set slot.
		if (pair < 0 && counts[i] >= 2) {
			counts[i] -= 2;
			this.search(counts, sets, n, i, seat, tile, selfDrawn);
			counts[i] += 2;
		}
	}

	private void evaluate(int[] sets, int n, int pair, int seat, int tile, boolean selfDrawn) {
		int[] p = new int[patternTai.length];
		int low = this.blockLowest[seat];
		int runs = 0, hidden = 0, winds = 0, dragons = 0, suits = 0;
		boolean honours = pair >= 30;
		// suits has one bit per suit: codes 0 to 8 set 1, 10 to 18 set 2 and 20 to 28 set 4. A
		// pair of codes 30 and up sets none.
		if (pair < 30)
			suits |= 1 << pair / 10;
		// The exposed triplets come after the n concealed sets. There are low / 3 of them, and
		// triplet j is read from row 3 * j.
		for (int k = 0; k < n + low / 3; k++) {
			int set = k < n ? sets[k] : this.blockMatrix[3 * (k - n)][seat];
			if (set >= 100) {
				runs++;
				suits |= 1 << (set - 100) / 10;
				continue;
			}
			// a triplet completed by another seat's discard is not concealed
			if (k < n && (selfDrawn || set != tile))
				hidden++;
			if (set >= 30) {
				honours = true;
				winds += set <= 33 ? 1 : 0;
				dragons += set >= 34 ? 1 : 0;
			} else {
				suits |= 1 << set / 10;
			}
		}
		// Exactly one bit set: every numbered tile is in one suit.
		boolean oneSuit = suits == 1 || suits == 2 || suits == 4;
		p[0] = selfDrawn && seat == dealerSeat && this.firstTurn[seat] ? 1 : 0;
		p[1] = seat != dealerSeat && this.firstTurn[seat] ? 1 : 0;
		p[2] = winds == 4 ? 1 : 0;
		p[3] = suits == 0 ? 1 : 0;
		p[4] = dragons == 3 ? 1 : 0;
		p[5] = oneSuit && !honours ? 1 : 0;
		p[6] = hidden == 5 ? 1 : 0;
		p[7] = winds == 3 && pair >= 30 && pair <= 33 ? 1 : 0;
		p[8] = oneSuit && honours ? 1 : 0;
		p[9] = runs == 0 ? 1 : 0;
		p[10] = dragons == 2 && pair >= 34 ? 1 : 0;
		p[11] = hidden == 4 ? 1 : 0;
		p[12] = hidden == 3 ? 1 : 0;
		p[13] = runs == 5 && !honours && !selfDrawn ? 1 : 0;
		p[14] = low == 0 ? 1 : 0;
		p[15] = selfDrawn ? 1 : 0;
		p[16] = selfDrawn && this.wallPos >= WALL_END ? 1 : 0;
		// Counts one or two dragon triplets. Three of them score through p[4] instead.
		p[17] = dragons < 3 ? dragons : 0;
		int tai = 0;
		for (int i = 0; i < p.length; i++)
			tai += p[i] * patternTai[i];
		// Strictly greater, so of equally scoring readings the first one found is kept. p is a new
		// array on each call, so keeping the reference is enough.
		if (tai > this.bestTai) {
			this.bestTai = tai;
			this.bestPatterns = p;
		}
	}

	/**
	 * One frame of the match. In a story run every tenth counts a second, and while the player is
	 * to move the counter falls by one.
	 */
	private void frame(boolean moving) {
		tick(FRAME);
		if (this.messageFrames > 0 && --this.messageFrames == 0)
			this.message = -1;
		if (this.speechFrames > 0 && --this.speechFrames == 0)
			this.speech = null;
		// frameCount runs on across hands, so each count of ten continues where the last hand
		// stopped.
		if (this.story && ++this.frameCount % 10 == 0) {
			Totals.stageTimer++;
			if (moving)
				TileGrouper.decrementCounter();
		}
	}

	// Waits the frames, or less when a key is pressed.
	private void hold(int frames) {
		// Cleared on both sides, so the key that cuts the wait short is not read again as a move.
		clearPointer();
		for (int i = 0; i < frames && pointerX == 0 && pointerY == 0 && state != 0; i++)
			this.frame(false);
		clearPointer();
	}

	/**
	 * The player's next key; a soft key opens the pause menu. -1 when the match ends meanwhile.
	 */
	private int waitKey() throws Exception {
		clearPointer();
		// frame(true) runs only here, so the story counter falls only while the player is to move.
		while (state != 0) {
			this.frame(true);
			if (this.story && TileGrouper.isExhausted())
				return -1;
			// Soft keys arrive in pointerX, and any other key's game action arrives in pointerY,
			// as GameCanvas sets them.
			if (pointerX == -6 || pointerX == -7) {
				clearPointer();
				this.pause();
				if (matchRunning == 0)
					return -1;
			} else if (pointerY != 0) {
				int key = pointerY;
				clearPointer();
				return key;
			}
		}
		return -1;
	}

	/**
	 * The pause menu: StageScreen(56) in a story run, StageScreen(66) in free mode.
	 */
	private void pause() throws Exception {
		MidiPlayer.stopCurrent();
		// Stage 1 is loaded for the menu. Stage 3 and the music come back only when the match goes
		// on.
		GameScreen.loadStage(1, null);
		runScene(new StageScreen(this.story ? 56 : 66));
		if (matchRunning != 0) {
			GameScreen.loadStage(3, null);
			this.playMusic();
		}
	}

	private void say(int text) {
		this.message = text;
		// Shown for 20 frames, which frame counts down.
		this.messageFrames = 20;
	}

	// An opponent's line from GameScreen.wordLayouts; the win and lose lines have three forms.
	private void speak(int seat, int line) {
		// Seat 0 never speaks.
		if (seat > 0) {
			this.speech = GameScreen.wordLayouts[seatCharacters[seat]][line + (line == WORD_CLAIM ? 0 : randomInt(0, 3))];
			this.speechFrames = 25;
		}
	}

	public final void paint(Graphics g) {
		// Sprites are released and loaded again between stages; a frame drawn meanwhile is dropped.
		try {
			this.drawMatch(g);
		} catch (Exception e) {
		}
	}

	private void drawMatch(Graphics g) {
		int ox = GameScreen.originX;
		int oy = GameScreen.originY;
		clipToScreen(g);
		GameScreen.drawHud(g);
		if (this.tallyStep >= 0) {
			// The step is held at 10 while tallyStep runs on to 39.
			GameScreen.drawStageIndicator(g, 1, this.tallyStep < 10 ? this.tallyStep : 10);
			GameScreen.drawTickEffects(g, ScoreData.lastGain);
			return;
		}
		if (this.dealStep >= 0)
			GameScreen.drawScrollingWalls(g, this.dealStep, 0);
		for (int seat = 0; seat < 4; seat++)
			this.drawSeat(g, seat, ox, oy);
		// Tiles left before the hand is drawn. drawNumber shows a negative value as 0.
		drawNumber(g, WALL_END - this.wallPos, 112, 138, 6);
		if (this.story) {
			drawNumber(g, GameScreen.lives, 2, 2, 6);
			drawNumber(g, Totals.stageIndex + 1, 2, 16, 6);
			drawSlot(g, GameScreen.points, 232, 2, 6);
		}
		if (this.prompt >= 0) {
			sprites[7].drawFrame(g, this.prompt, ox + 102, oy + 150);
			this.drawCaption(g, strings[this.prompt == 2 ? 50 : 49], oy + 172);
		}
		if (this.message >= 0)
			this.drawCaption(g, strings[this.message] + (this.revealed ? " " + this.winTai + strings[43] : ""), oy + 110);
		if (this.speech != null) {
			for (int i = 1; i < this.speech.length; i++) {
				if (this.speech[i] != 137)
					GameScreen.spriteSets[2].drawFrame(g, this.speech[i], ox + 24 * (i - 1), oy + 24 * this.speech[0]);
			}
		}
		if (this.clearStep >= 0)
			GameScreen.drawStageIndicator(g, 0, this.clearStep);
	}

	/**
	 * A seat's hand (open for the player and for a winner), its last discards, its chips in free
	 * mode and the dealer and turn marks.
	 */
	private void drawSeat(Graphics g, int seat, int ox, int oy) {
		int x = ox + GameScreen.tileCoords[seat][0];
		int y = oy + GameScreen.tileCoords[seat][1];
		// An opponent's hand is face down unless it won the hand.
		boolean open = seat == 0 || (this.revealed && seat == this.winner);
		for (int row = 0; row <= 16; row++) {
			int tile = this.blockMatrix[row][seat];
			if (tile < 0)
				continue;
			boolean face = open || row < this.blockLowest[seat];
			// Seats 0 and 2, and any open hand, are laid out in a row. Seats 1 and 3 are laid out
			// in columns.
			if (seat == 0 || seat == 2 || open) {
				// Row 16 gets an extra 2-pixel gap: x = 1 + 14 * 16 + 2 = 227.
				int tx = ox + 1 + 14 * row + (row == 16 ? 2 : 0);
				int ty = seat == 0 ? oy + 200 - (row == this.cursor ? 6 : 0) : seat == 2 ? oy + 2 : oy + 120;
				this.drawTile(g, tile, tx, ty, face);
				if (row == this.cursor)
					sprites[14].drawFrame(g, 0, tx + 3, ty - 10);
				if (row == this.hint)
					sprites[8].drawFrame(g, 0, tx + 3, ty + 22);
			} else {
				int tx = seat == 1 ? ox + 226 : ox;
				int ty = oy + 26 + 9 * row;
				if (face)
					this.drawTile(g, tile, tx, ty, true);
				else
					sprites[13].drawFrame(g, 0, tx + 2, ty);
			}
		}
		int discards = this.grouper == null ? 0 : this.grouper.groupSizes[seat];
		// Only the last five discards show. With 8 discards, these are 3 to 7.
		for (int i = discards > 5 ? discards - 5 : 0, k = 0; i < discards; i++, k++)
			this.drawTile(g, this.grouper.groupTiles[seat][i], x + 14 * k, y, true);
		if (!this.story)
			drawNumber(g, MenuScreen.table[seat][1], x - ox, y - oy - 14, 6);
		if (seat == dealerSeat)
			GameScreen.spriteSets[0].drawFrame(g, 20, x - 12, y);
		if (seat == this.turn)
			GameScreen.spriteSets[0].drawFrame(g, 21, x - 12, y + 12);
	}

	// A tile: its body and the two glyphs of GameScreen.tileGlyphs, or its back.
	private void drawTile(Graphics g, int tile, int x, int y, boolean face) {
		sprites[4].drawFrame(g, face ? 0 : 1, x, y);
		if (face) {
			sprites[1].drawFrame(g, GameScreen.tileGlyphs[tile][0], x + 1, y + 1);
			sprites[1].drawFrame(g, GameScreen.tileGlyphs[tile][1], x + 1, y + 10);
		}
	}

	private void drawCaption(Graphics g, String text, int y) {
		int w = stringWidth(getFont(), text);
		setColor(g, 0);
		// A black box, 2 pixels wider than the text on each side and centred on the screen.
		g.fillRect((width - w) / 2 - 2, y - 2, w + 4, getLineHeight(false) + 4);
		setColor(g, 0xFFFFFF);
		drawText(g, text, (width - w) / 2, y);
	}

	private static void addMedals(int[] p) {
		// Maps pattern index to ScoreData medal field. The pairing must match the icons and
		// weights RecordsScreen uses for these medals.
		ScoreData.medal1 += p[0];
		ScoreData.medal31 += p[1];
		ScoreData.medal3 += p[2];
		ScoreData.medal6 += p[3];
		ScoreData.medal2 += p[4];
		ScoreData.medal8 += p[5];
		ScoreData.medal9 += p[6];
		ScoreData.medal11 += p[7];
		ScoreData.medal7 += p[8];
		ScoreData.medal12 += p[9];
		ScoreData.medal13 += p[10];
		ScoreData.medal14 += p[11];
		ScoreData.medal15 += p[12];
		ScoreData.medal17 += p[13];
		ScoreData.medal18 += p[14];
		ScoreData.medal20 += p[15];
		ScoreData.medal21 += p[16];
		ScoreData.medal24 += p[17];
	}

	/**
	 * The free match's records and tally, then its result screen.
	 */
	private GameEngine endMatch() throws Exception {
		MidiPlayer.stopCurrent();
		matchRunning = 0;
		// Opponents out of chips count as beaten. The player's own chips are not counted here.
		for (int seat = 1; seat < 4; seat++) {
			if (MenuScreen.table[seat][1] <= 0)
				ScoreData.enemies++;
		}
		RecordsScreen.computeScore();
		GameScreen.loadStage(4, null);
		clearPointer();
		// Up to 40 tally frames, cut short by any key.
		for (this.tallyStep = 0; this.tallyStep < 40 && pointerY == 0 && pointerX == 0; this.tallyStep++)
			this.frame(false);
		this.tallyStep = -1;
		GameScreen.loadStage(5, null);
		runScene(new RecordsScreen(1));
		GameScreen.loadStage(1, null);
		return new MenuScreen(0);
	}

	public static int[] getSeatCharacters() {
		// Returns the array itself, so changes made through it reach the seats.
		return seatCharacters;
	}

	/**
	 * Draws value's digits from frames 0 to 9 of sprite 2, one every step pixels, starting at
	 * (originX + x, originY + y).
	 */
	public static void drawNumber(Graphics g, int value, int x, int y, int step) {
		// A negative value draws as 0. Each digit character maps to frame 0 to 9.
		String digits = String.valueOf(value < 0 ? 0 : value);
		for (int i = 0; i < digits.length(); i++)
			sprites[2].drawFrame(g, digits.charAt(i) - '0', GameScreen.originX + x + step * i, GameScreen.originY + y);
	}

	/**
	 * The same as drawNumber, right-aligned: the last digit ends at x.
	 */
	public static void drawSlot(Graphics g, int value, int x, int y, int step) {
		// For example, value 123 with step 6 starts at x - 12 - the width of frame 0.
		int length = String.valueOf(value < 0 ? 0 : value).length();
		drawNumber(g, value, x - step * (length - 1) - sprites[2].getWidth(0), y, step);
	}
}
