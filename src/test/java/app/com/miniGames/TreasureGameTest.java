/*
 * Plays Treasure rounds on the real game code while the other phone's lines are written by hand.
 * Each round starts with an exchange of rows, one item per cell, and then the players take turns
 * opening a cell of the other's row. The tests watch TreasureGame's static cells, turn and
 * game-over fields and the lines this phone sends. cells[0] holds items, this phone's row in 0..12
 * and the other's in 13..25, and cells[1] marks the same cells -1 until opened and 0 after.
 */
package app.com.miniGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.dravelia.CardRenderer;
import com.game.session.AppState;

import hdh.com.game.TreasureGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Treasure between this phone and the other phone's raw socket. */
@RunWith(RobolectricTestRunner.class)
public class TreasureGameTest {

	/** The other phone's row holds item i in cell i: 5 the chests, 9 a skull. */
	private static final String ORDER = " 12 11 10 9 8 7 6 5 4 3 2 1 0 13 hdh_send_order_hdh";

	/** The user taps cell c: 0..12 this phone's row, 13..25 the opponent's above it. */
	private static void tapCell(Room room, int c) {
		// Cells are size px square and a row of 13 is centred. With a 1300 px screen and size 80,
		// left = (1300 - 1040) / 2 = 130, and cell 14 is tapped at x = 130 + 80 + 40 = 250, its
		// centre. The opponent's row is drawn two cells higher.
		int size = (int) (160 * CardRenderer.treasureScale), left = (AppState.screenWidth - 13 * size) / 2;
		room.tap(left + c % 13 * size + size / 2, AppState.screenHeight / 2 - (c < 13 ? 0 : 2 * size) + size / 2);
	}

	/** This phone's own cell holding item v. */
	private static int cellOf(int v) {
		// Searches only this phone's own row, 0..12; an item that is not there fails the test.
		for (int i = 0; i < 13; i++)
			if (TreasureGame.cells[0][i] == v)
				return i;
		throw new AssertionError(v);
	}

	/** The joiner's order is in; the host answers with its row behind the first-turn flag. */
	private static void startRound(Room room, String first) throws Exception {
		// Sending the joiner's order first makes the host deal and reply.
		room.send(ORDER);
		String[] order = room.expect("hdh_send_order_hdh").trim().split(" ");
		// The first token is the first-turn flag; 1 means the host picks first, as the myTurn
		// check below shows.
		assertEquals(first, order[0]);
		for (int i = 0; i < 13; i++) {
			// The host's row comes reversed after the flag: own cell 0 is token 13 and cell 12 is
			// token 1. The other phone's row, sent as 12 down to 0, lands as item i in cell 13 +
			// i.
			assertEquals(TreasureGame.cells[0][i], Integer.parseInt(order[13 - i]));
			assertEquals(i, TreasureGame.cells[0][13 + i]);
			// No cell on either side is open at the start of a round.
			assertEquals(-1, TreasureGame.cells[1][i]);
			assertEquals(-1, TreasureGame.cells[1][13 + i]);
		}
		assertEquals(first.equals("1"), TreasureGame.myTurn);
	}

	@Test
	public void theHostDealsAndBothPicksOpenTheirCells() throws Exception {
		Room room = Room.host("Treasure");
		room.run();
		AppState.rematch = true; // as after CONTINUE that the host lost: the host picks first
		AppState.hostLost = true;
		startRound(room, "1");
		tapCell(room, 13);
		// Cell 13 is the other phone's first cell, holding item 0; after the pick the turn passes.
		assertEquals(" 13 hdh_send_play_hdh", room.expect("hdh_send_play_hdh"));
		assertEquals(0, TreasureGame.cells[1][13]);
		assertFalse(TreasureGame.myTurn);
		// A tap out of turn sends nothing and opens nothing.
		tapCell(room, 14);
		assertNull(room.next());
		assertEquals(-1, TreasureGame.cells[1][14]);
		int ruby = cellOf(0);
		// Each side names the other's row 13..25, so the other phone opens this phone's cell ruby
		// by sending 13 + ruby.
		room.send(" " + (13 + ruby) + " hdh_send_play_hdh");
		assertEquals(0, TreasureGame.cells[1][ruby]);
		assertTrue(TreasureGame.myTurn);
		assertFalse(TreasureGame.gameOver);
		room.close();
	}

	@Test
	public void theHostJudgesTheWinningAndTheLosingPickAndCONTINUEStartsARematch() throws Exception {
		Room room = Room.host("Treasure");
		room.run();
		AppState.rematch = true;
		AppState.hostLost = true;
		startRound(room, "1");
		tapCell(room, 18);
		// Cell 18 holds item 5, since cell 13 + i holds i. Picking it ends the round: the host
		// sends You_Lose!!! and sets playerWon here.
		assertEquals(" 18 You_Lose!!!", room.expect("You_Lose!!!"));
		assertTrue(TreasureGame.gameOver);
		assertTrue(TreasureGame.playerWon);
		// A centred tap just below two thirds of the screen height is taken as CONTINUE.
		room.tap(AppState.screenWidth / 2, AppState.screenHeight * 2 / 3 + 1);
		room.expect("CONTINUE");
		assertFalse(TreasureGame.gameOver);
		// The host won, so the next round's flag is 0 and the other phone picks first.
		startRound(room, "0");
		int skull = cellOf(9);
		// The other phone picks the cell holding item 9. The host judges it a loss for that phone
		// and reports the cell by its own index, skull, not 13 + skull.
		room.send(" " + (13 + skull) + " hdh_send_play_hdh");
		assertEquals(" " + skull + " You_Lose!!!", room.expect("You_Lose!!!"));
		assertTrue(TreasureGame.playerWon);
		assertTrue(TreasureGame.gameOver);
		room.close();
	}

	@Test
	public void theJoinerPicksInTurnLearnsTheEndAndRestartsOnCONTINUE() throws Exception {
		Room room = Room.join("Treasure");
		room.run();
		// As joiner, this phone sends its row reversed with no flag, so token 12 - i is cell i.
		String[] order = room.expect("hdh_send_order_hdh").trim().split(" ");
		for (int i = 0; i < 13; i++)
			assertEquals(TreasureGame.cells[0][i], Integer.parseInt(order[12 - i]));
		// The host's reply, with flag 0, gives the joiner the first pick.
		room.send(" 0" + ORDER);
		for (int i = 0; i < 13; i++)
			assertEquals(i, TreasureGame.cells[0][13 + i]);
		assertTrue(TreasureGame.myTurn);
		tapCell(room, 13);
		// The joiner's play line starts with the cell, with no leading space.
		assertTrue(room.expect("hdh_send_play_hdh").startsWith("13 "));
		assertEquals(0, TreasureGame.cells[1][13]);
		tapCell(room, 14);
		assertNull(room.next());
		// The host's pick of 20 is this phone's cell 20 - 13 = 7.
		room.send(" 20 hdh_send_play_hdh");
		assertEquals(0, TreasureGame.cells[1][7]);
		assertTrue(TreasureGame.myTurn);
		// A winning pick arrives as You_Win!!!; it opens cell 8 and ends the round as won here.
		room.send(" 21 You_Win!!!");
		assertEquals(0, TreasureGame.cells[1][8]);
		assertTrue(TreasureGame.gameOver);
		assertTrue(TreasureGame.playerWon);
		// After CONTINUE the joiner sends a fresh order and clears every mark, and the turn is not
		// its own until the host replies.
		room.send(" CONTINUE ");
		room.expect("hdh_send_order_hdh");
		assertFalse(TreasureGame.gameOver);
		assertFalse(TreasureGame.myTurn);
		assertEquals(-1, TreasureGame.cells[1][7]);
		room.close();
	}
}
