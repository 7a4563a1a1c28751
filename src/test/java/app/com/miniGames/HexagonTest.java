/*
 * Drives Vietnamese Hexagon on one phone through Room, which carries lines between the game and
 * the other side. Taps become outgoing " from to hdh_send_play_hdh" lines, and lines sent in are
 * played as the peer's moves. To reach end positions quickly, the tests write into MiniGame2's
 * pieceOwner array. They then read its static gameOver and playerWon flags.
 */
package app.com.miniGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.game.session.AppState;

import hdh.com.game.MiniGame2;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Vietnamese Hexagon between this phone and the other phone's raw socket. The 5x5 points are 53 px
 * apart under a 50 px bar; this side starts on 10, 15, 19 and 20-24, the other on 0-5, 9 and 14.
 */
@RunWith(RobolectricTestRunner.class)
public class HexagonTest {

	/** The user taps point p, row * 5 + column. */
	static void tap(Room room, int p) {
		// Columns and rows are offset by one step. So point 0 lands at (53, 103), and point 16
		// (row 3, column 1) lands at (106, 262).
		room.tap(53 * (p % 5 + 1), 50 + 53 * (p / 5 + 1));
	}

	/** Selects the own piece on from, marks to, and taps it again to play. */
	static void move(Room room, int from, int to) {
		tap(room, from);
		tap(room, to);
		tap(room, to);
	}

	/** Whose each piece is: 1 this side, 0 the other. */
	static int[] owners() throws Exception {
		// Read by reflection; the tests write into the returned array to set up positions the game
		// then plays on.
		return (int[]) Room.field(MiniGame2.class, "pieceOwner");
	}

	@Test
	public void movesGoBothWaysMirroredAndStepsBetweenTwoTakeThem() throws Exception {
		Room room = Room.hostFirst("Vietnamese Hexagon");
		move(room, 15, 16);
		assertEquals(" 15 16 hdh_send_play_hdh", room.expect("hdh_send_play_hdh"));
		room.send(" 19 18 hdh_send_play_hdh");
		move(room, 16, 12);
		room.expect("hdh_send_play_hdh");
		room.send(" 15 16 hdh_send_play_hdh");
		move(room, 12, 7);
		assertEquals(" 12 7 hdh_send_play_hdh", room.expect("hdh_send_play_hdh"));
		room.send(" 20 15 hdh_send_play_hdh");
		// Point 6 is not among this side's starting points, so this move relies on the position
		// the earlier exchanges left.
		move(room, 6, 11);
		assertEquals(" 6 11 hdh_send_play_hdh", room.expect("hdh_send_play_hdh"));
		// A tap at (176, 36) lies inside the 50 px bar, and the assertion shows it turns sound
		// off.
		room.tap(176, 36);
		assertFalse(AppState.sound.soundEnabled);
		room.close();
	}

	@Test
	public void theRulesRefuseMovesAndAPieceShutInEndsTheGame() throws Exception {
		Room room = Room.hostFirst("Vietnamese Hexagon");
		// One move goes two steps away and the other onto a point the other side holds. Both are
		// refused, so the next check finds nothing sent.
		move(room, 15, 17);
		move(room, 15, 9);
		assertNull(room.next());
		// Every point becomes this side's except 1, so moving 2 to 6 leaves that lone piece no
		// move and the game is won.
		Arrays.fill(owners(), 1);
		owners()[1] = 0;
		move(room, 2, 6);
		assertTrue(MiniGame2.gameOver && MiniGame2.playerWon);
		// Continue sends CONTINUE and then " 0", which hands the peer the first turn of the
		// rematch.
		room.tap(160, 317);
		room.expect("CONTINUE");
		assertEquals(" 0 hdh_send_MiniGames_hdh", room.expect("hdh_send_MiniGames_hdh"));
		// The reverse set-up: everything is the other side's but 9, and the peer's move from 2 to
		// 6 ends the game as a loss here.
		Arrays.fill(owners(), 0);
		owners()[9] = 1;
		room.send(" 2 6 hdh_send_play_hdh");
		assertTrue(MiniGame2.gameOver && !MiniGame2.playerWon);
		room.close();
	}

	@Test
	public void theJoinerLosesOnTimeTellingTheHostThenWinsByTheHostsLoss() throws Exception {
		Room room = Room.join("Vietnamese Hexagon");
		room.run();
		// " 0" gives this phone, the joiner, the first turn; nine minutes on the clock then let
		// its time run out.
		room.send(" 0 hdh_send_MiniGames_hdh");
		ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
		room.idle(500);
		assertEquals("You_Lose!!!`%~Bob", room.expect("You_Lose!!!"));
		assertTrue(MiniGame2.gameOver && !MiniGame2.playerWon);
		room.send(" CONTINUE ");
		room.send(" 1 hdh_send_MiniGames_hdh");
		room.send(" 15 16 hdh_send_play_hdh");
		move(room, 15, 16);
		// The joiner's lines carry no leading space and end with "`%~Bob".
		assertEquals("15 16 hdh_send_play_hdh`%~Bob", room.expect("hdh_send_play_hdh"));
		room.send(" You_Lose!!!");
		assertTrue(MiniGame2.gameOver && MiniGame2.playerWon);
		// These two taps leave the game, and the joiner's screen is then finishing.
		room.tap(295, 25);
		room.tap(80, 357);
		assertTrue(room.joiner().isFinishing());
		room.close();
	}
}
