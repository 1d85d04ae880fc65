/*
 * Tests play on the board: selecting and linking tiles, the rule of at most two bends, each
 * level's tile movement after a match, the clock running out, reshuffles when no move is left, and
 * moving up levels. JUnit makes a new instance per test, so each test gets its own Game. Boards
 * are laid as text rows with Game.lay.
 */
package com.talrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

	private final Game game = new Game();

	@Test
	public void touchesSelectDropMoveAndLinkEqualTiles() {
		// Pairs: a at row 1, columns 1 and 3; b at row 3, columns 1 and 5; c at (6,6) boxed in by
		// four z tiles, with its partner at (8,10).
		game.lay("", ".a.a", "", ".b...b", "", "......z", ".....zcz", "......z", "..........c");
		game.touch(1, 1);
		assertTrue(game.played(R.raw.touch));
		game.touch(1, 1);
		game.touch(1, 3);
		// A second touch on a selected tile drops it, so neither a is removed and all 10 tiles
		// remain.
		game.touch(1, 3);
		assertEquals(10, game.board.getRemainingPikachu());

		game.touch(1, 1);
		// Touching b while a is selected moves the selection to b; the next b links along row 3.
		game.touch(3, 1);
		game.touch(3, 5);
		assertEquals(8, game.board.getRemainingPikachu());
		assertEquals(0, game.tile(3, 1) + game.tile(3, 5));
		assertTrue(game.played(R.raw.success));
		assertFalse(game.board.lineHidden);
		// The link line stays drawn until 300 ms of clock pass.
		Game.run(300);
		assertTrue(game.board.lineHidden);

		game.touch(6, 6);
		// c at (6,6) has z on all four sides, so no path exists: the count stays 8 and the error
		// sound plays.
		game.touch(8, 10);
		assertEquals(8, game.board.getRemainingPikachu());
		assertTrue(game.played(R.raw.error));
	}

	@Test
	public void linksPathsOfAtMostTwoBends() {
		// a straight line, one bend, two bends inside the box (horizontal then vertical middle)
		assertTrue(links("", ".a..a"));
		assertTrue(links("", ".a", "", "...a"));
		assertTrue(links("", ".a.z", "", "...z.a"));
		assertTrue(links("", ".a..z", "", "", "..z..a"));
		// out of the box round the border row, and a pair that only three bends reach
		assertTrue(links("", "..az", "..z.za"));
		assertFalse(links("", ".az", ".z.z", "..za"));
	}

	private boolean links(String... rows) {
		game.lay(rows);
		int[] cells = new int[4];
		int n = 0;
		for (int y = 0; y < rows.length; y++) {
			// Collects the two a cells as row and column pairs in reading order. cells holds four
			// ints, so each layout must hold exactly two a tiles.
			for (int x = rows[y].indexOf('a'); x >= 0; x = rows[y].indexOf('a', x + 1)) {
				cells[n++] = y;
				cells[n++] = x;
			}
		}
		int before = game.board.getRemainingPikachu();
		game.touch(cells[0], cells[1]);
		game.touch(cells[2], cells[3]);
		// A link removes both tiles, so success means the count fell by exactly 2.
		boolean linked = game.board.getRemainingPikachu() == before - 2;
		// Lets the match finish before the next layout is laid.
		Game.run(300);
		return linked;
	}

	@Test
	public void eachLevelMovesTheTilesByItsRule() {
		// In both layouts the a pair sits on one line with b and c between them, so it links
		// around them. The zz pair stays on the board after the a pair goes.
		String[] columns = { "", "...a", "...b", "", "", "........zz", "", "", "...c", "...a" };
		String[] rows = { "", "", "", "", "", ".ab............ca", "", "", "", "........zz" };
		// level, row and column where b and then c end up
		int[][] rules = { { 2, 1, 3, 6, 3 }, { 3, 4, 3, 9, 3 }, { 4, 5, 1, 5, 13 }, { 5, 5, 4, 5, 16 },
				{ 6, 5, 1, 5, 16 }, { 7, 1, 3, 9, 3 }, { 8, 5, 3, 5, 14 } };
		for (int[] rule : rules) {
			game.board.setLevel(rule[0]);
			// Levels 2, 3 and 7 use the column layout and a column match; the rest use the row
			// layout.
			boolean byColumn = rule[0] == 2 || rule[0] == 3 || rule[0] == 7;
			game.lay(byColumn ? columns : rows);
			game.match(byColumn ? 1 : 5, byColumn ? 3 : 1, byColumn ? 9 : 5, byColumn ? 3 : 16);
			assertEquals("level " + rule[0], 2, game.tile(rule[1], rule[2]));
			assertEquals("level " + rule[0], 3, game.tile(rule[3], rule[4]));
		}
	}

	@Test
	public void clockTicksEverySecondAndLosesBelowZero() {
		game.board.setRemainingTime(2000);
		// After two seconds the clock reads 0 and play goes on. Only the next tick, below zero,
		// loses.
		Game.run(2000);
		assertEquals(0, game.board.getRemainingTime());
		assertTrue(game.board.isPlaying());
		assertFalse(game.shows(R.id.dialogLose));
		Game.run(1000);
		assertTrue(game.shows(R.id.dialogLose));
		assertFalse(game.board.isPlaying());
		assertTrue(game.played(R.raw.loser));
	}

	@Test
	public void aStuckBoardCostsOneSwapAndWithNoneLeftLoses() {
		// the b pair is walled in by single tiles: mostly it takes several reshuffles to link it
		String[] stuck = { "", ".cdefg", ".hbijk", ".lmnop", ".qrsbt", ".uvwxy", "", "", "", "...............aa" };
		for (int swaps = 10; swaps > 0; swaps--) {
			game.lay(stuck);
			// Linking aa leaves only the walled b pair, so each round costs one swap, and a move
			// exists afterwards: 10 swaps fall to 9, then 8, down to 0.
			game.match(9, 15, 9, 16);
			assertEquals(swaps - 1, game.board.getRemainingSwap());
			assertTrue(game.board.hasMoves());
		}
		assertTrue(game.played(R.raw.swap));

		game.lay(stuck);
		// With no swaps left, the same stuck board loses the game.
		game.match(9, 15, 9, 16);
		assertTrue(game.shows(R.id.dialogLose));
		assertFalse(game.board.isPlaying());
		int time = game.board.getRemainingTime();
		Game.run(2000);
		// Once lost, the clock no longer ticks.
		assertEquals(time, game.board.getRemainingTime());
	}

	@Test
	public void clearingABoardStartsTheNextLevelAndLevelEightWins() {
		game.lay("", ".aa");
		game.match(1, 1, 1, 2);
		// Clearing level 1 starts level 2 with 144 tiles, 11 swaps and 720000 ms. No tick has run
		// yet.
		assertEquals("level 2, tiles 144, swaps 11, time 720000, playing true", game.state());
		assertEquals(R.drawable.level2, game.background());
		Game.run(1000);
		assertEquals(719 * 1000, game.board.getRemainingTime());

		// Clearing level 8 shows the win dialog instead of starting another level.
		game.board.setLevel(8);
		game.lay("", ".aa");
		game.match(1, 1, 1, 2);
		assertTrue(game.shows(R.id.dialogWin));
		assertFalse(game.board.isPlaying());
		assertTrue(game.played(R.raw.winner));
	}
}
