/*
 * Drives Caro through touch events dispatched to AppState.board and checks the board indexes sent
 * and received. cell maps a screen cell to an index, press plays a finger's down and up with idle
 * frames between them, and mark presses twice, once to pick the cell and once to place. Lines from
 * Bob are applied as they arrive, so a test can feed several of his marks in a row.
 */
package app.com.miniGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.game.session.AppState;

import hdh.com.game.MiniGame;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Caro between this phone and the other phone's raw socket. The grid has 29 px cells under a 53 px
 * bar; screen cell (x, y) is board index (y + 31) * 62 + x + 31 until the view scrolls.
 */
@RunWith(RobolectricTestRunner.class)
public class CaroTest {

	static int cell(int x, int y) {
		// The board is 62 cells wide with (0, 0) offset by 31 both ways. For example, (2, 2) gives
		// 33 * 62 + 33 = 2079.
		return (y + 31) * 62 + x + 31;
	}

	/** The user touches screen cell (x, y) as a finger does: down, some frames, up. */
	static void press(Room room, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Touches the cell's centre: x * 29 + 14 across, and the 53 px bar plus half a cell, 67,
		// plus y * 29 down.
		AppState.board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x * 29 + 14, 67 + y * 29, 0));
		room.idle(100);
		AppState.board.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x * 29 + 14, 67 + y * 29, 0));
		room.idle(100);
	}

	/** The first touch picks the cell, the second places the mark. */
	static void mark(Room room, int x, int y) {
		press(room, x, y);
		press(room, x, y);
	}

	@Test
	public void aMarkGoesOutTheOthersComeBackAndItsFiveInARowLoses() throws Exception {
		Room room = Room.hostFirst("Caro");
		mark(room, 2, 2);
		assertEquals(" " + cell(2, 2) + " hdh_send_play_hdh", room.expect("hdh_send_play_hdh"));
		room.send(" " + cell(3, 2) + " hdh_send_play_hdh");
		// Bob already holds (3, 2), so the host's mark there sends nothing.
		mark(room, 3, 2);
		assertNull(room.next());
		// With (3, 2), Bob's marks down to (3, 6) make five in a column, and the host loses.
		for (int y = 3; y < 7; y++)
			room.send(" " + cell(3, y) + " hdh_send_play_hdh");
		assertTrue(MiniGame.gameOver && !MiniGame.playerWon);
		room.close();
	}

	@Test
	public void theJoinersFiveInARowWinsAndCONTINUEStartsAgain() throws Exception {
		Room room = Room.join("Caro");
		room.run();
		room.send(" 0 hdh_send_MiniGames_hdh");
		for (int y = 2; y < 7; y++) {
			mark(room, 2, y);
			assertEquals(cell(2, y) + " hdh_send_play_hdh`%~Bob", room.expect("hdh_send_play_hdh"));
			// Bob's replies fall in column 5 on rows 4, 6, 8, 10 and 12, so they never line up.
			room.send(" " + cell(5, 2 * y) + " hdh_send_play_hdh");
		}
		assertTrue(MiniGame.gameOver && MiniGame.playerWon);
		room.send(" CONTINUE ");
		// The new round's start line unlocks the joiner again.
		room.send(" 1 hdh_send_MiniGames_hdh");
		assertFalse(MiniGame.gameOver || room.joiner().isLocked());
		room.close();
	}

	@Test
	public void whenTheTurnsTimeRunsOutAMarkIsPlacedForThePlayerThenSoundAndQUIT() throws Exception {
		Room room = Room.hostFirst("Caro");
		// Moves the clock past the turn's time, so a mark is placed and sent for the host.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(56));
		room.idle(500);
		room.expect("hdh_send_play_hdh");
		// This tap on the bar turns the sound off. The next two taps lead to QUIT.
		room.tap(167, 26);
		assertFalse(AppState.sound.soundEnabled);
		room.tap(35, 35);
		room.tap(85, 117);
		assertTrue(room.host().isFinishing());
		room.close();
	}
}
