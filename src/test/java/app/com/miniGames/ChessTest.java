/*
 * Drives Chess by tapping squares on the hosting or joining phone and checks the square indexes
 * each side sends. A move takes three taps: select the piece, mark the target, and tap it again.
 * Bob's moves arrive with rows flipped and columns kept, so his line "4 24" moves the host's piece
 * from 60 to 32. Tests read CheckersGame's static gameOver and won after each line.
 */
package app.com.miniGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import com.game.session.AppState;

import hdh.com.game.CheckersGame;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Chess between this phone and the other phone's raw socket; the board has 40 px squares under a 50 px bar. */
@RunWith(RobolectricTestRunner.class)
public class ChessTest {

	/** The user taps square s, row * 8 + column, rows counted from the opponent's side. */
	static void tap(Room room, int s) {
		// Returns the centre of the square. For example, 52, which is row 6 and column 4, is
		// tapped at (180, 310).
		room.tap(s % 8 * 40 + 20, 50 + s / 8 * 40 + 20);
	}

	/** Selects the piece on from, marks to, and taps it again to play. */
	static void move(Room room, int from, int to) {
		tap(room, from);
		tap(room, to);
		tap(room, to);
	}

	@Test
	public void aMoveGoesOutAndTheOtherPhonesMoveComesBackMirrored() throws Exception {
		Room room = Room.hostFirst("Chess");
		move(room, 52, 36);
		assertEquals(" 52 36 hdh_send_play_hdh", room.expect("hdh_send_play_hdh"));
		// With rows flipped, Bob's pawn lands on 27, the square the host's pawn on 36 then takes.
		room.send(" 51 35 hdh_send_play_hdh");
		move(room, 36, 27);
		assertEquals(" 36 27 hdh_send_play_hdh", room.expect("hdh_send_play_hdh"));
		// This tap on the bar turns the sound off.
		room.tap(176, 36);
		assertFalse(AppState.sound.soundEnabled);
		room.close();
	}

	@Test
	public void theRulesRefuseMovesAndTakingTheKingEndsTheGame() throws Exception {
		Room room = Room.hostFirst("Chess");
		// A pawn cannot go three rows, so nothing is sent.
		move(room, 52, 28);
		assertNull(room.next());
		// The other phone's moves are applied as they come: they put this side's king on 32 and
		// the other king beside it across the edge, on 31; that is no check.
		room.send(" 4 24 hdh_send_play_hdh");
		room.send(" 60 39 hdh_send_play_hdh");
		// No vibration means this side is not in check.
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).getMilliseconds());
		// Both moves would wrap across the board's edge from column 0 to column 7, so both are
		// refused.
		move(room, 32, 31);
		move(room, 32, 39);
		// From column 7, on 23, a step down-right would land on column 0.
		room.send(" 24 47 hdh_send_play_hdh");
		move(room, 23, 32);
		assertNull(room.next());
		// With rows flipped, this moves the other king from 31 to 45, diagonal to the pawn on 52.
		room.send(" 39 21 hdh_send_play_hdh");
		move(room, 52, 45);
		assertEquals(" 52 45 hdh_send_play_hdh", room.expect("hdh_send_play_hdh"));
		assertTrue(CheckersGame.gameOver && CheckersGame.won);
		room.close();
	}

	@Test
	public void theOthersLossWinsAndCONTINUELetsTheLoserBeginThenQUIT() throws Exception {
		Room room = Room.hostFirst("Chess");
		room.send(" You_Lose!!!");
		assertTrue(CheckersGame.gameOver && CheckersGame.won);
		// CONTINUE starts a new round that the host announces with its start line.
		room.tap(160, 317);
		room.expect("CONTINUE");
		assertEquals(" 0 hdh_send_MiniGames_hdh", room.expect("hdh_send_MiniGames_hdh"));
		assertFalse(CheckersGame.gameOver);
		// These taps lead to QUIT, which finishes the host.
		room.tap(295, 25);
		room.tap(80, 357);
		assertTrue(room.host().isFinishing());
		room.close();
	}

	@Test
	public void theJoinerLosesOnTimeTellingTheHostThenTakesTheHostsKing() throws Exception {
		Room room = Room.join("Chess");
		room.run();
		room.send(" 0 hdh_send_MiniGames_hdh");
		// Twenty-one minutes run out the joiner's clock, and it tells the host that it lost.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(21));
		room.idle(500);
		assertEquals("You_Lose!!!`%~Bob", room.expect("You_Lose!!!"));
		assertTrue(CheckersGame.gameOver && !CheckersGame.won);
		room.send(" CONTINUE ");
		room.send(" 0 hdh_send_MiniGames_hdh");
		move(room, 52, 36);
		assertEquals("52 36 hdh_send_play_hdh`%~Bob", room.expect("hdh_send_play_hdh"));
		// With rows flipped, the host's king comes to 29, diagonal to the joiner's pawn on 36.
		room.send(" 60 37 hdh_send_play_hdh");
		move(room, 36, 29);
		assertEquals("36 29 hdh_send_play_hdh`%~Bob", room.expect("hdh_send_play_hdh"));
		assertTrue(CheckersGame.gameOver && CheckersGame.won);
		room.close();
	}
}
