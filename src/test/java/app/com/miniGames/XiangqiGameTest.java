/*
 * Plays Vietnamese Chess through screen taps on the real game code while the other phone's moves
 * are written by hand. Points are numbered row * 9 + col, with row 0 at the top. The other phone
 * speaks in its own numbering, which this phone mirrors by rows: point p arrives as (9 - p / 9) *
 * 9 + p % 9, so 64 becomes 19 and 1 becomes 82. A refused move sends no line.
 */
package app.com.miniGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.game.session.AppState;

import hdh.com.game.XiangqiGame;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Vietnamese Chess: this phone plays by taps against the other phone's raw socket. */
@RunWith(RobolectricTestRunner.class)
public class XiangqiGameTest {

	/** Taps the board point row * 9 + col (the top bar is 50 px high on this screen). */
	private static void tap(Room room, int point) {
		// The board has 9 columns and 10 rows, and cell is chosen so that 10 cells fit across and
		// 11 fit below the bar. Point p is tapped at ((p % 9 + 1) * cell, 50 + (p / 9 + 1) *
		// cell); with cell 100, point 54 is (100, 750).
		int cell = Math.min(AppState.screenWidth / 10, (AppState.screenHeight - 50) / 11);
		room.tap((point % 9 + 1) * cell, 50 + (point / 9 + 1) * cell);
	}

	/** Selects the own piece on from, marks to and confirms it. */
	private static void move(Room room, int from, int to) {
		// The second tap marks the target and the third confirms it; only then is the line sent.
		tap(room, from);
		tap(room, to);
		tap(room, to);
	}

	private static void play(Room room, int from, int to) throws IOException {
		move(room, from, to);
		// The line is compared without anything after `%~, so a joiner's signed line still
		// matches.
		assertEquals(from + " " + to + " hdh_send_play_hdh", room.expect("hdh_send_play_hdh").trim().split("`%~")[0]);
		room.idle(200); // the echo of this phone's own write (it ends the turn) comes before the reply
	}

	@Test
	public void aMoveIsSentAndTheOthersMoveIsAppliedMirroredByRows() throws Exception {
		Room room = Room.hostFirst("Vietnamese Chess");
		// The soldier on 54 (row 6, col 0) steps forward to 45.
		play(room, 54, 45);
		// Bob's cannon goes from his (7,1) to his (0,1): here from (2,1) onto the horse at (9,1).
		room.send(" 64 1 hdh_send_play_hdh");
		// The chariot on 81 takes the cannon that just landed on 82.
		play(room, 81, 82);
		room.close();
	}

	@Test
	public void eachPieceRefusesAMoveAgainstItsRule() throws Exception {
		Room room = Room.hostFirst("Vietnamese Chess");
		move(room, 85, 75); // general: not diagonally
		move(room, 84, 74); // advisor: not out of the palace
		move(room, 82, 75); // horse: blocked at its leg by the elephant on 83
		move(room, 81, 45); // chariot: not over the soldier on 54
		move(room, 64, 19); // cannon: captures only over exactly one piece
		move(room, 64, 10); // cannon: moves over no piece
		move(room, 54, 55); // soldier: not sideways before the river
		move(room, 83, 65); // elephant: two points diagonally only
		// None of the refused moves was sent; otherwise this expect would read one of them first
		// and fail.
		play(room, 83, 67);
		// The other phone's 54 45 arrives mirrored as 27 to 36.
		room.send(" 54 45 hdh_send_play_hdh");
		play(room, 67, 47);
		// His 45 36 arrives as 36 to 45, just in front of this phone's soldier on 54.
		room.send(" 45 36 hdh_send_play_hdh");
		move(room, 47, 27); // elephant: not across the river
		move(room, 54, 63); // soldier: not backward
		// A forward step is allowed, and the soldier takes the other phone's soldier on 45.
		play(room, 54, 45);
		room.close();
	}

	@Test
	public void capturingTheGeneralWinsOnOneSideAndLosesOnTheOther() throws Exception {
		Room room = Room.join("Vietnamese Chess");
		room.run();
		// Flag 0: the host does not move first, so this joiner does.
		room.send(" 0 hdh_send_MiniGames_hdh");
		play(room, 64, 67);
		// The host's 58 49 arrives as 31 to 40; its next two moves bring that soldier to 49 and
		// then 58, taking this phone's centre soldier.
		room.send(" 58 49 hdh_send_play_hdh");
		play(room, 54, 45);
		room.send(" 49 40 hdh_send_play_hdh");
		play(room, 45, 36);
		room.send(" 40 31 hdh_send_play_hdh");
		assertFalse(XiangqiGame.gameOver);
		play(room, 67, 4); // the cannon, over the host's soldier, takes the host's general
		assertTrue(XiangqiGame.gameOver && XiangqiGame.won);
		// The rematch: the host, who lost, moves first and plays the same game back.
		room.send(" CONTINUE ");
		// Flag 1 now: the host moves first.
		room.send(" 1 hdh_send_MiniGames_hdh");
		assertFalse(XiangqiGame.gameOver);
		// The host's cannon 64 to 67 arrives as 19 to 22, and its last move, 67 to 4, arrives as
		// 22 to 85, this phone's general.
		room.send(" 64 67 hdh_send_play_hdh");
		play(room, 58, 49);
		room.send(" 54 45 hdh_send_play_hdh");
		play(room, 49, 40);
		room.send(" 45 36 hdh_send_play_hdh");
		play(room, 40, 31);
		room.send(" 67 4 hdh_send_play_hdh");
		assertTrue(XiangqiGame.gameOver && !XiangqiGame.won);
		room.close();
	}
}
