/*
 * Plays Mandarin Square Capturing through Room, as host or joiner, with the peer's moves sent in
 * as " pit direction hdh_send_play_hdh" lines. Sowing runs as delayed posts on the main looper, so
 * every move is followed by sow before the board is checked. Board state lives in GameState's
 * static fields: field reads them by reflection and overwrites them for set-ups, and pipCounts has
 * 12 entries. The tests cover turn order, refused taps, captures that end the game, rematches, the
 * turn timer, a tie and a kicked player.
 */
package app.com.miniGames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;

import com.game.session.AppState;

import hdh.com.game.GameState;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mandarin Square Capturing on the host, Bob's phone speaking through its raw socket. */
@RunWith(RobolectricTestRunner.class)
public class MandarinTest {

	/**
	 * Reads a static field of GameState, writing it first when value is non-null. A null value can
	 * therefore only read, never clear a field.
	 */
	static Object field(String name, Object value) throws Exception {
		Field field = GameState.class.getDeclaredField(name);
		field.setAccessible(true);
		if (value != null)
			field.set(null, value);
		return field.get(null);
	}

	/* The host's room with the board loaded; true when Bob was given the first turn. */
	static Room room(boolean[] bobFirst) throws Exception {
		Room room = Room.started("Mandarin Square Capturing", true);
		// A first-turn line starting with 0 means Bob moves first; trim drops the leading space
		// the host puts before it.
		bobFirst[0] = room.expect("hdh_send_MiniGames_hdh").trim().startsWith("0");
		room.expect("hdh_LOADING_IS_DONE_hdh");
		return room;
	}

	/* The sowing tasks are delayed posts on the main looper: run them to the end of the move. */
	static void sow(Room room) {
		// 25 seconds of looper time is enough for every delayed step of one sowing to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		room.idle(300);
	}

	/* Taps the own pit twice (select, then play) in its upper half (direction 0) or lower half (1). */
	static void play(Room room, int pit, int direction) {
		// The screen is split into seven rows, with pit p on row p + 1. On a 700 px screen, pit 1
		// is tapped at y 225 for direction 0 and at y 275 for direction 1.
		int row = AppState.screenHeight / 7;
		int y = (pit + 1) * row + (direction == 0 ? row / 4 : row * 3 / 4);
		room.tap(AppState.screenWidth / 3, y);
		room.tap(AppState.screenWidth / 3, y);
	}

	@Test
	public void theHostsSowingGoesOutAndBobsAnswerIsSownOnItsBoard() throws Exception {
		boolean[] bobFirst = new boolean[1];
		Room room = room(bobFirst);
		// When Bob starts, his opening is played and sown first, so the host's move below comes on
		// its own turn.
		if (bobFirst[0]) {
			room.send(" 4 0 hdh_send_play_hdh");
			sow(room);
		}
		// isLocked is true here, false once the host's sowing ends, and true again once Bob's
		// answer is sown.
		assertTrue(room.host().isLocked());
		play(room, 1, 0);
		assertEquals(" 1 0 hdh_send_play_hdh", room.expect("hdh_send_play_hdh"));
		sow(room);
		assertFalse(room.host().isLocked());
		// Bob's answer depends on who opened, so each order has its own fixed final board and
		// score below.
		room.send(bobFirst[0] ? " 2 1 hdh_send_play_hdh" : " 0 1 hdh_send_play_hdh");
		sow(room);
		assertTrue(room.host().isLocked());
		assertArrayEquals(bobFirst[0] ? new int[] { 9, 2, 8, 8, 0, 13, 0, 0, 0, 0, 2, 13 }
				: new int[] { 1, 0, 0, 6, 6, 11, 0, 1, 7, 7, 7, 12 }, (int[]) field("pipCounts", null));
		assertEquals(bobFirst[0] ? 0 : 6, field("totalScore", null));
		room.close();
	}

	@Test
	public void aBarePitOrBobsTurnRefusesTheTapTheLastCaptureEndsTheGameAndTheTimerPlaysForTheIdle() throws Exception {
		boolean[] bobFirst = new boolean[1];
		Room room = room(bobFirst);
		if (bobFirst[0]) {
			play(room, 1, 0);
			assertNull(room.next());
			room.send(" 4 0 hdh_send_play_hdh");
			sow(room);
		}
		field("pipCounts", new int[] { 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 4 });
		field("totalScore", 31);
		// Pit 0 holds no stones in this set-up, so the tap is refused and nothing goes out.
		play(room, 0, 0);
		assertNull(room.next());
		// one stone into pit 1, pit 0 is bare: the store behind it (4) is captured, and both stores are empty
		play(room, 2, 0);
		assertEquals(" 2 0 hdh_send_play_hdh", room.expect("hdh_send_play_hdh"));
		sow(room);
		assertArrayEquals(new int[] { 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0 }, (int[]) field("pipCounts", null));
		assertEquals(36, field("totalScore", null));
		assertTrue(GameState.gameOver);
		assertTrue(GameState.playerWon);

		// The tap lands just inside the left edge of the continue area, whose bounds are read from
		// GameState.
		Rect again = (Rect) field("continueRect", null);
		room.tap(again.left + 2, again.centerY());
		assertEquals(" CONTINUE ", room.expect("CONTINUE"));
		// the winner moves second in the rematch
		assertEquals(" 0 hdh_send_MiniGames_hdh", room.expect("hdh_send_MiniGames_hdh"));
		assertFalse(GameState.gameOver);
		// Bob opens the rematch, and after his sowing the host is left without a tap.
		room.send(" 0 1 hdh_send_play_hdh");
		sow(room);
		// 56 seconds with no tap lets the host's turn timer choose a move itself, so any pit 0 to
		// 4 in either direction is accepted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(56));
		room.idle(600);
		assertTrue(room.expect("hdh_send_play_hdh").matches(" [0-4] [01] hdh_send_play_hdh"));
		room.close();
	}

	@Test
	public void bobsLastCaptureLeavesTheHostsPitsBareAndItsContinueSendsOnlyTheFreshBoard() throws Exception {
		Room room = Room.hostFirst("Mandarin Square Capturing");
		play(room, 1, 0);
		room.expect("hdh_send_play_hdh");
		sow(room);
		// Bob's pit 2 (8) sows into 7, 6 is bare, the store behind it goes: the host is to move with bare pits
		field("pipCounts", new int[] { 0, 0, 0, 0, 0, 4, 0, 0, 1, 0, 0, 0 });
		room.send(" 2 0 hdh_send_play_hdh");
		sow(room);
		assertTrue(GameState.gameOver);
		assertTrue(room.host().isLocked());

		Rect again = (Rect) field("continueRect", null);
		room.tap(again.left + 2, again.centerY());
		assertEquals(" CONTINUE ", room.next());
		assertEquals(" 1 hdh_send_MiniGames_hdh", room.next());
		assertArrayEquals(new int[] { 5, 5, 5, 5, 5, 10, 5, 5, 5, 5, 5, 10 }, (int[]) field("pipCounts", null));
		room.close();
	}

	@Test
	public void theHostsLastCaptureEndsTheJoinersGameAndItsRematchWaitsForATap() throws Exception {
		// This phone is the joiner here; the host's " 0" line gives it the first turn.
		Room room = Room.started("Mandarin Square Capturing", false);
		room.send(" 0 hdh_send_MiniGames_hdh");
		play(room, 1, 0);
		// The joiner's own lines carry no leading space and end with "`%~Bob".
		assertEquals("1 0 hdh_send_play_hdh`%~Bob", room.expect("hdh_send_play_hdh"));
		sow(room);
		// the host's pits are this phone's 6..10: its pit 2 sows into 7, 6 is bare, the store behind it goes
		field("pipCounts", new int[] { 0, 0, 1, 0, 0, 4, 0, 0, 1, 0, 0, 0 });
		room.send(" 2 0 hdh_send_play_hdh");
		sow(room);
		assertTrue(GameState.gameOver);
		assertFalse(GameState.playerWon);
		assertTrue(room.joiner().isLocked());
		// this phone's turn clock runs out after the end
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// The host's CONTINUE arrives after the clock ran out. The joiner sends nothing back, yet
		// its game is no longer over, so its rematch waits for its own tap.
		room.send(" CONTINUE ");
		room.idle(1000);
		assertNull(room.next());
		assertFalse(GameState.gameOver);
		room.close();
	}

	@Test
	public void thePeersTieTextEndsTheGameInATieOnTheJoinerAndTheHost() throws Exception {
		for (boolean host : new boolean[] { false, true }) {
			Room room = Room.started("Mandarin Square Capturing", host);
			// The tie line is the resource string tie with the usual leading space, and it works
			// the same in either role.
			room.send(" " + room.screen.get().getString(R.string.tie));
			assertTrue(GameState.gameOver);
			assertTrue(GameState.tied);
			assertFalse(GameState.playerWon);
			room.close();
		}
	}

	@Test
	public void theDisconnectScreensQuitLeavesTheRoomWhenBobIsKicked() throws Exception {
		Room room = Room.hostFirst("Mandarin Square Capturing");
		// The kick sets AppState.gameOver; the quit area is then read from GameState and tapped,
		// which closes the host screen.
		room.host().kickPlayer(0);
		room.idle(300);
		assertTrue(AppState.gameOver);
		Rect quit = (Rect) field("quitRect", null);
		room.tap(quit.left + 2, quit.centerY());
		assertTrue(room.host().isFinishing());
		room.close();
	}
}
