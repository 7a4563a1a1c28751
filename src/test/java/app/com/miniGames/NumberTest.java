/*
 * Plays 99 Number through Room as host or joiner. NumberGame keeps the board in cells: row 0 holds
 * the number each cell shows, and row 1 holds its owner, with -1 while unflipped. The host sends
 * the shuffled board, judges every flip, answers a wrong one with a revert, and ends the game at
 * 99. lastNumber sets up a nearly finished board so the end comes in one flip.
 */
package app.com.miniGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import hdh.com.game.NumberGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 99 Number: this phone against the other phone's raw socket. */
@RunWith(RobolectricTestRunner.class)
public class NumberTest {

	static Object field(String name) throws Exception {
		return Room.field(NumberGame.class, name);
	}

	/* The cell that shows this number. */
	static int cell(int number) {
		// A linear search over the 99 cells. It returns -1 when no cell shows the number, and tap
		// would then fail on the array index.
		for (int i = 0; i < 99; i++)
			if (NumberGame.cells[0][i] == number)
				return i;
		return -1;
	}

	static void tap(Room room, int cell) throws Exception {
		// Taps the centre of the cell's rectangle as NumberGame laid it out.
		Rect rect = ((Rect[]) field("cellRects"))[cell];
		room.tap(rect.centerX(), rect.centerY());
	}

	/* The host's cells 0..48 but the one of 99 become its own, as if it had flipped 49, and 99 is next. */
	static void lastNumber() {
		// own counts the host cells set so far, while i steps past the cell of 99 without counting
		// it. Exactly 49 other cells become 0, and 99 stays free.
		for (int i = 0, own = 0; own < 49; i++)
			if (NumberGame.cells[0][i] != 99) {
				NumberGame.cells[1][i] = 0;
				own++;
			}
		NumberGame.setNextNumber(99);
	}

	@Test
	public void theShuffledBoardGoesOutBobsFlipIsJudgedAndTheHostsFlipGoesOut() throws Exception {
		Room room = Room.started("99 Number", true);
		StringBuilder board = new StringBuilder(" ");
		for (int i = 98; i >= 0; i--)
			board.append(" ").append(NumberGame.cells[0][i]);
		// The board goes out from cell 98 down to cell 0 after two spaces: the one the builder
		// starts with and the one added before each number.
		assertEquals(board + " hdh_send_chessman_hdh", room.expect("hdh_send_chessman_hdh"));
		room.send(" " + cell(1) + " hdh_send_play_hdh");
		// A right flip is answered with the next number due, 2 after 1.
		assertEquals(" 2 hdh_send_current_number_hdh", room.expect("hdh_send_current_number_hdh"));
		assertEquals(1, NumberGame.cells[1][cell(1)]);
		tap(room, cell(2));
		// The host's own flip carries the next number first, then the cell.
		assertEquals(" 3 " + cell(2) + " hdh_send_play_hdh", room.expect("hdh_send_play_hdh"));
		assertEquals(0, NumberGame.cells[1][cell(2)]);
		room.close();
	}

	@Test
	public void aWrongNumberIsRefusedAndTheLastNumberEndsTheGameForTheOneWithMoreCells() throws Exception {
		Room room = Room.started("99 Number", true);
		room.send(" " + cell(5) + " hdh_send_play_hdh");
		// 5 is not due yet, so the cell comes back with a revert and stays unflipped.
		assertEquals(" " + cell(5) + " hdh_send_revert_hdh", room.expect("hdh_send_revert_hdh"));
		tap(room, cell(5));
		assertNull(room.next());
		assertEquals(-1, NumberGame.cells[1][cell(5)]);

		lastNumber();
		tap(room, cell(99));
		assertEquals(" 100 " + cell(99) + " hdh_send_play_hdh", room.expect("hdh_send_play_hdh"));
		// The host owns the 49 cells from lastNumber plus the cell of 99, so the verdict carries
		// 50.
		assertEquals(" 50 You_Lose!!!", room.expect("You_Lose!!!"));
		assertTrue(NumberGame.gameOver);
		assertTrue(NumberGame.playerWon);

		Rect again = (Rect) field("continueRect");
		room.tap(again.centerX(), again.centerY());
		assertEquals(" CONTINUE ", room.expect("CONTINUE"));
		room.expect("hdh_send_chessman_hdh");
		assertFalse(NumberGame.gameOver);
		lastNumber();
		room.send(" " + cell(99) + " hdh_send_play_hdh");
		room.expect("hdh_send_current_number_hdh");
		// This time Bob takes the cell of 99 while the host stays at 49, so the host loses.
		assertEquals(" 49 You_Win!!!", room.expect("You_Win!!!"));
		assertFalse(NumberGame.playerWon);
		room.close();
	}

	@Test
	public void theJoinerSendsOnlyTheNumberDueAndShowsTheHostsVerdict() throws Exception {
		Room room = Room.started("99 Number", false);
		// Sent in the host's reversed order, this board makes the joiner's cell i show i + 1. Cell
		// 0 therefore holds the 1 that is due, and cell 5 is refused.
		StringBuilder board = new StringBuilder(" ");
		for (int i = 98; i >= 0; i--)
			board.append(" ").append(i + 1);
		room.send(board + " hdh_send_chessman_hdh");
		tap(room, 5);
		assertNull(room.next());
		tap(room, 0);
		assertEquals("0 hdh_send_play_hdh`%~Bob", room.expect("hdh_send_play_hdh"));
		room.send(" 0 hdh_send_revert_hdh");
		assertEquals(1, NumberGame.cells[1][0]);
		// The host's flip of cell 1 carries 3 as the next number.
		room.send(" 3 1 hdh_send_play_hdh");
		assertEquals(1, NumberGame.cells[1][1]);
		assertEquals(3, field("nextNumber"));
		room.send(" 60 You_Lose!!!");
		assertTrue(NumberGame.gameOver);
		assertFalse(NumberGame.playerWon);
		// The count in the verdict is kept as flippedCount.
		assertEquals(60, field("flippedCount"));
		room.close();
	}
}
