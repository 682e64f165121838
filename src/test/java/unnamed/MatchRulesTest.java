package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of a hand, on matches set up by hand while the program waits at its title.
 */
public class MatchRulesTest extends MidletCase {
	private Assets match;

	@BeforeClass
	public static void toTheTitle() throws Exception {
		start();
		title();
	}

	@Before
	public void newMatch() {
		// A match built here and driven only by the calls below, not by the MIDlet's thread.
		this.match = new Assets();
		this.match.grouper = new TileGrouper();
		// One cellMap row per seat becomes that seat's groupFlags; tests then set single columns.
		this.match.grouper.copyState(new int[][] { GameScreen.cellMap[0], GameScreen.cellMap[7],
				GameScreen.cellMap[7], GameScreen.cellMap[7] });
		Assets.dealerSeat = 0;
		for (int seat = 0; seat < 4; seat++) {
			// Level 0 everywhere, so only traits set in a test change how an opponent plays.
			GameScreen.slotLevels[seat] = 0;
			// scattered tiles that make no set and that no discard below completes
			this.hand(seat, new int[0], new int[] { 0, 3, 6, 10, 13, 16, 20, 23, 26, 30, 31, 32, 33, 34, 35, 36 });
		}
	}

	/** Sets a seat's exposed pungs and its concealed tiles. */
	private void hand(int seat, int[] pungs, int[] tiles) {
		// Rows of blockMatrix[row][seat]: three per exposed pung, then concealed tiles from
		// blockLowest, then -1 up to row 16, the drawn tile. Two pungs and ten tiles: rows 0-5,
		// blockLowest 6, rows 6-15, row 16 = -1.
		int row = 0;
		for (int i = 0; i < pungs.length; i++)
			for (int k = 0; k < 3; k++)
				this.match.blockMatrix[row++][seat] = pungs[i];
		this.match.blockLowest[seat] = row;
		for (int i = 0; i < tiles.length; i++)
			this.match.blockMatrix[row++][seat] = tiles[i];
		while (row <= 16)
			this.match.blockMatrix[row++][seat] = -1;
	}

	/**
	 * Each pattern's count times its value in Assets.patternTai.
	 */
	private int tai(int[] patterns) {
		int tai = 0;
		for (int i = 0; i < patterns.length; i++)
			tai += patterns[i] * Assets.patternTai[i];
		return tai;
	}

	@Test
	public void handWinsWithFiveSetsAndAPairExposedSetsIncluded() {
		// Two exposed pungs and three concealed sets; 36 makes the pair.
		this.hand(1, new int[] { 30, 5 }, new int[] { 0, 1, 2, 10, 11, 12, 20, 20, 20, 36 });
		assertTrue(this.match.canWin(1, 36));
		assertFalse(this.match.canWin(1, 35));
		// the same tiles, drawn: seventeen
		this.match.blockMatrix[16][1] = 36;
		assertTrue(this.match.canWin(1, -1));
		// a pair too many and a set too few
		this.hand(2, new int[0], new int[] { 0, 0, 1, 1, 2, 2, 10, 10, 11, 11, 12, 12, 20, 20, 21, 21 });
		assertFalse(this.match.canWin(2, 22));
		// a run does not go from one suit into the next
		this.hand(3, new int[0], new int[] { 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 20, 21, 22, 25, 25 });
		assertFalse(this.match.canWin(3, 9));
		assertTrue(this.match.canWin(3, 6));
	}

	@Test
	public void eachPatternIsScored() {
		// {pattern, dealer, first turn, self-drawn, win tile}, exposed pungs, concealed tiles
		int[][][] cases = {
				{ { 0, 0, 1, 1, 6 }, {}, { 0, 1, 2, 10, 11, 12, 20, 21, 22, 3, 4, 5, 13, 14, 15, 6 } },
				{ { 1, 1, 1, 0, 6 }, {}, { 0, 1, 2, 10, 11, 12, 20, 21, 22, 3, 4, 5, 13, 14, 15, 6 } },
				{ { 2, 0, 0, 0, 5 }, { 30, 31, 32 }, { 33, 33, 33, 0, 1, 2, 5 } },
				{ { 3, 0, 0, 0, 36 }, { 30, 31 }, { 32, 32, 32, 34, 34, 34, 35, 35, 35, 36 } },
				{ { 4, 0, 0, 0, 5 }, {}, { 34, 34, 34, 35, 35, 35, 36, 36, 36, 0, 1, 2, 10, 11, 12, 5 } },
				{ { 5, 0, 0, 0, 8 }, {}, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 1, 2, 3, 4, 5, 8 } },
				{ { 6, 0, 0, 1, 5 }, {}, { 0, 0, 0, 10, 10, 10, 20, 20, 20, 30, 30, 30, 34, 34, 34, 5 } },
				{ { 7, 0, 0, 0, 12 }, {}, { 30, 30, 30, 31, 31, 31, 32, 32, 32, 33, 33, 0, 1, 2, 10, 11 } },
				{ { 8, 0, 0, 0, 8 }, {}, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 30, 30, 30, 34, 34, 34, 8 } },
				{ { 9, 0, 0, 0, 8 }, { 0, 10 }, { 23, 23, 23, 26, 26, 26, 5, 5, 5, 8 } },
				{ { 10, 0, 0, 0, 22 }, {}, { 34, 34, 34, 35, 35, 35, 36, 36, 0, 1, 2, 10, 11, 12, 20, 21 } },
				{ { 11, 0, 0, 1, 17 }, {}, { 0, 0, 0, 10, 10, 10, 20, 20, 20, 5, 5, 5, 13, 14, 15, 17 } },
				{ { 12, 0, 0, 1, 17 }, {}, { 0, 0, 0, 10, 10, 10, 20, 20, 20, 3, 4, 5, 13, 14, 15, 17 } },
				{ { 13, 0, 0, 0, 22 }, {}, { 0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 15, 20, 21, 25, 25 } },
				{ { 14, 0, 0, 0, 6 }, {}, { 0, 1, 2, 10, 11, 12, 20, 21, 22, 3, 4, 5, 13, 14, 15, 6 } },
				{ { 15, 0, 0, 1, 6 }, { 30 }, { 0, 1, 2, 10, 11, 12, 20, 21, 22, 13, 14, 15, 6 } },
				{ { 16, 0, 0, 1, 6 }, { 30 }, { 0, 1, 2, 10, 11, 12, 20, 21, 22, 13, 14, 15, 6 } },
				{ { 17, 0, 0, 0, 6 }, { 34 }, { 0, 1, 2, 10, 11, 12, 20, 21, 22, 13, 14, 15, 6 } } };
		for (int c = 0; c < cases.length; c++) {
			int[] how = cases[c][0];
			this.newMatch();
			this.hand(0, cases[c][1], cases[c][2]);
			Assets.dealerSeat = how[1];
			this.match.firstTurn[0] = how[2] == 1;
			// Pattern 16 is scored only with the wall at 120, where it runs out; every other case
			// plays at 100.
			this.match.wallPos = how[0] == 16 ? 120 : 100;
			// A self-drawn win puts the win tile in row 16, the drawn-tile row.
			if (how[3] == 1)
				this.match.blockMatrix[16][0] = how[4];
			int[] patterns = this.match.score(0, how[4], how[3] == 1);
			// Each case must score its own pattern once; other patterns may score with it.
			assertEquals("pattern " + how[0], 1, patterns[how[0]]);
		}
		// heavenly hand: 24 + concealed 1 + self-drawn 1; the flush of pattern 5 is 8 + 1
		this.hand(0, new int[0], cases[0][2]);
		this.match.blockMatrix[16][0] = 6;
		this.match.firstTurn[0] = true;
		Assets.dealerSeat = 0;
		assertEquals(26, this.tai(this.match.score(0, 6, true)));
		// four concealed triplets, won on another's discard of the fourth: three concealed
		this.hand(0, new int[0], new int[] { 0, 0, 0, 10, 10, 10, 20, 20, 20, 5, 5, 13, 14, 15, 17, 17 });
		int[] patterns = this.match.score(0, 5, false);
		assertEquals(0, patterns[11]);
		assertEquals(1, patterns[12]);
		// score returns null when the tile does not complete the hand.
		assertNull(this.match.score(0, 6, false));
	}

	@Test
	public void winsArePaidByTheStakes() {
		GameScreen.currentStage = 1;
		GameScreen.slotCount = 4;
		Assets.handsPlayed = 1;
		// Every seat starts at 2000, so each payment reads straight off the table.
		for (int seat = 0; seat < 4; seat++)
			MenuScreen.table[seat][1] = 2000;
		int losses = ScoreData.losses, wins = ScoreData.wins, items = ScoreData.items;
		// self-drawn, 3 tai: each other seat pays 200 + 3 x 100
		this.match.winTai = 3;
		this.match.winPatterns = new int[18];
		this.match.winPatterns[15] = 1;
		// 200 + 3 x 100 = 500 from each of three seats: the winner 2000 + 1500 = 3500, the player
		// 2000 - 500 = 1500. False: the match goes on.
		assertFalse(this.match.freeResult(2));
		assertEquals(3500, MenuScreen.table[2][1]);
		assertEquals(1500, MenuScreen.table[0][1]);
		// on the player's discard, only the player pays, and it is a loss
		this.match.winPatterns[15] = 0;
		this.match.lastDiscardSeat = 0;
		// The player pays the 500 alone: 1500 - 500 = 1000, and seat 3 keeps 1500.
		assertFalse(this.match.freeResult(1));
		assertEquals(1000, MenuScreen.table[0][1]);
		assertEquals(1500, MenuScreen.table[3][1]);
		assertEquals(losses + 1, ScoreData.losses);
		// the player's win on seat 3's discard, 18 tai: seat 3 is out of chips and the match ends
		this.match.lastDiscardSeat = 3;
		this.match.winTai = 18;
		// 200 + 18 x 100 = 2000: the player 1000 + 2000 = 3000, seat 3 1500 - 2000 = -500, and
		// true ends the match.
		assertTrue(this.match.freeResult(0));
		assertEquals(3000, MenuScreen.table[0][1]);
		assertEquals(-500, MenuScreen.table[3][1]);
		assertEquals(wins + 1, ScoreData.wins);
		assertEquals(items + 20, ScoreData.items);
	}

	@Test
	public void opponentsClaimPungsByTheirTraitAndTheHandChangesShape() throws Exception {
		// seat 2 holds two of the discard but cannot claim; seat 3 (a claiming trait) can
		this.hand(2, new int[0], new int[] { 4, 4, 6, 10, 13, 16, 20, 23, 26, 30, 31, 32, 33, 34, 35, 36 });
		this.hand(3, new int[0], new int[] { 4, 4, 6, 10, 13, 16, 20, 23, 26, 30, 31, 32, 33, 34, 35, 36 });
		// Column 4 lets seat 3 claim a pung; the claim clears column 1.
		this.match.grouper.groupFlags[3][4] = 1;
		this.match.grouper.groupFlags[3][1] = 1;
		// claim returns the taking seat: its pung goes to rows 0-2, blockLowest to 3, and the 6
		// left follows in row 3.
		assertEquals(3, this.match.claim(1, 4));
		assertEquals(3, this.match.blockLowest[3]);
		for (int row = 0; row < 3; row++)
			assertEquals(4, this.match.blockMatrix[row][3]);
		assertEquals(6, this.match.blockMatrix[3][3]);
		assertEquals(0, this.match.grouper.groupFlags[3][1]);
		assertEquals(0, this.match.blockLowest[2]);
		// after a claim there is no drawn tile: the discard is chosen by findBestSlot
		TileGrouper copy = new TileGrouper();
		copy.copyState(this.match.grouper.groupFlags);
		assertEquals(copy.findBestSlot(3, this.match.blockMatrix, this.match.blockLowest),
				this.match.opponentDiscard(3, false));
		// a discard no seat wants
		assertEquals(-1, this.match.claim(1, 8));
		// a win goes before a pung, even a nearer one
		this.hand(2, new int[0], new int[] { 16, 16, 6, 10, 13, 20, 23, 26, 30, 31, 32, 33, 34, 35, 36, 36 });
		this.match.grouper.groupFlags[2][4] = 1;
		this.hand(3, new int[0], new int[] { 0, 1, 2, 10, 11, 12, 20, 21, 22, 3, 4, 5, 13, 14, 15, 16 });
		assertEquals(3, this.match.claim(1, 16));
		assertEquals(3, this.match.winner);
		assertEquals(1, this.match.lastDiscardSeat);
		// Pattern 15 is the self-drawn one, so a win on a discard leaves it 0.
		assertEquals(0, this.match.winPatterns[15]);
		assertEquals(0, this.match.blockLowest[2]);
	}

	@Test
	public void opponentsDiscardThroughFindBestSlotByTraitOrLevel() throws Exception {
		// A pair of 0 and five runs less one tile; a drawn 36 fits nothing, so findBestSlot picks
		// row 16.
		this.hand(1, new int[0], new int[] { 0, 0, 1, 2, 10, 11, 12, 20, 21, 22, 3, 4, 5, 13, 14, 15 });
		this.match.blockMatrix[16][1] = 36;
		// findBestSlot is asked on a grouper with the same flags as the match's.
		TileGrouper copy = new TileGrouper();
		copy.copyState(this.match.grouper.groupFlags);
		int best = copy.findBestSlot(1, this.match.blockMatrix, this.match.blockLowest);
		assertEquals(16, best);
		this.match.blockMatrix[16][1] = 1;
		best = copy.findBestSlot(1, this.match.blockMatrix, this.match.blockLowest);
		// level 0, no trait: the tile drawn goes
		assertEquals(16, this.match.opponentDiscard(1, true));
		// level 16: always by findBestSlot
		GameScreen.slotLevels[1] = 16;
		assertEquals(best, this.match.opponentDiscard(1, true));
		// the trait of column 5
		GameScreen.slotLevels[1] = 0;
		this.match.grouper.groupFlags[1][5] = 1;
		assertEquals(best, this.match.opponentDiscard(1, true));
	}

	@Test
	public void wallRunningOutIsADrawnHand() throws Exception {
		// seat 1 has drawn; seat 2 draws the last tile, and nobody can take either discard
		this.match.wallPos = 119;
		this.match.wall[119] = 8;
		this.match.blockMatrix[16][1] = 7;
		// play is called on a match marked running; finally resets the mark whatever play does.
		Assets.matchRunning = 1;
		try {
			assertEquals(-1, this.match.play(1, true));
		} finally {
			Assets.matchRunning = 0;
		}
		assertEquals(120, this.match.wallPos);
		assertEquals(-1, this.match.winner);
		// Each seat's discards are kept: seat 1 has one, and seat 2's first is the 8 it drew.
		assertEquals(1, this.match.grouper.groupSizes[1]);
		assertEquals(8, this.match.grouper.groupTiles[2][0]);
	}

	@Test
	public void storyHandsClearStagesAndCostLives() throws Exception {
		this.match.story = true;
		Totals.stageIndex = 0;
		GameScreen.lives = 3;
		GameScreen.points = GameScreen.threshold = 100;
		ProgressData.maxChain = 0;
		// a self-drawn win of 2 tai: 2 x 11 points, the next stage and its opponents
		this.match.winTai = 2;
		this.match.winPatterns = new int[18];
		this.match.winPatterns[15] = 1;
		assertNull(this.match.storyResult(0));
		// 2 tai x 11 = 22 points: 100 + 22 = 122.
		assertEquals(122, GameScreen.points);
		assertEquals(1, Totals.stageIndex);
		assertEquals(1, GameScreen.slotStates[1]);
		assertEquals(3, GameScreen.slotStates[3]);
		assertEquals(1, ProgressData.maxChain);
		// a drawn hand costs nothing, another seat's win a life
		assertNull(this.match.storyResult(-1));
		assertEquals(3, GameScreen.lives);
		assertNull(this.match.storyResult(2));
		assertEquals(2, GameScreen.lives);
		assertEquals(1, Totals.stageIndex);
		// the counter falls to 0 and is exhausted
		GameScreen.points = 1;
		TileGrouper.decrementCounter();
		assertTrue(TileGrouper.isExhausted());
	}
}
