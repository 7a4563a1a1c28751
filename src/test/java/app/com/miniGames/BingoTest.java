/*
 * Drives Bingo on a Robolectric phone that is host or joiner, with Bob as the other side, and
 * checks each protocol line against GameController's static state. The helpers look up
 * GameController's static fields by name through Room.field, such as numberRects, playRect and
 * target, and tap the centre of a Rect. Every test reads target and chessmen only after the round
 * starts, and it reads gameOver and playerWon only after each line has been sent or tapped.
 */
package app.com.miniGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.game.session.AppState;

import hdh.com.game.GameController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bingo: this phone against the other phone's raw socket. The host keeps the hidden number. */
@RunWith(RobolectricTestRunner.class)
public class BingoTest {

	/**
	 * Returns the static field's value, which the caller casts to Rect, Rect[] or Integer.
	 */
	static Object field(String name) throws Exception {
		return Room.field(GameController.class, name);
	}

	static void tap(Room room, Rect rect) {
		room.tap(rect.centerX(), rect.centerY());
	}

	/* Types the digits on the pad, then presses PLAY when asked. */
	static void guess(Room room, boolean play, int... digits) throws Exception {
		// Each digit indexes numberRects, so digit 4 taps key 4. With no digits and play set, only
		// PLAY is pressed.
		for (int digit : digits)
			tap(room, ((Rect[]) field("numberRects"))[digit]);
		if (play)
			tap(room, (Rect) field("playRect"));
	}

	@Test
	public void theBoardGoesOutWithTheTargetHiddenAndBobsPicksAreJudged() throws Exception {
		Room room = Room.started("Bingo", true);
		StringBuilder board = new StringBuilder();
		// Runs the index from 24 down to 0, so the expected line lists the 25 cells in reverse
		// order, each after a space.
		for (int i = 24; i >= 0; i--)
			board.append(" ").append(GameController.chessmen[i]);
		assertEquals(board + " hdh_send_chessman_hdh", room.expect("hdh_send_chessman_hdh"));
		assertTrue(board.toString().contains(" -1"));
		int target = (Integer) field("target");
		// Picks a wrong number that keeps two digits. For example, target 42 sends 43, and target
		// 99 sends 10 rather than 100.
		room.send(" " + (target == 99 ? 10 : target + 1) + " hdh_send_play_hdh");
		assertEquals(" hdh_send_revert_hdh", room.expect("hdh_send_revert_hdh"));
		assertFalse(GameController.gameOver);
		room.send(" " + target + " hdh_send_play_hdh");
		// Bob's right pick ends the game on the host with playerWon false, because the host lost.
		assertEquals(" " + target + " You_Win!!!", room.expect("You_Win!!!"));
		assertTrue(GameController.gameOver);
		assertFalse(GameController.playerWon);
		room.close();
	}

	@Test
	public void oneDigitIsRefusedPlayIsDeadOnceBobWonAndTheHostsRightGuessWins() throws Exception {
		Room room = Room.started("Bingo", true);
		room.expect("hdh_LOADING_IS_DONE_hdh");
		int target = (Integer) field("target");
		// A single digit is not a guess, so PLAY sends nothing.
		guess(room, true, 7);
		assertNull(room.next());
		assertFalse(GameController.gameOver);
		// the host has the number typed when Bob's right pick comes in first
		guess(room, false, target / 10, target % 10);
		room.send(" " + target + " hdh_send_play_hdh");
		room.expect("You_Win!!!");
		// After Bob has won, PLAY with a full number sends nothing and leaves playerWon false.
		guess(room, true);
		assertNull(room.next());
		assertFalse(GameController.playerWon);

		tap(room, (Rect) field("continueRect"));
		assertEquals(" CONTINUE ", room.expect("CONTINUE"));
		room.expect("hdh_send_chessman_hdh");
		assertFalse(GameController.gameOver);
		// Reads target again, because CONTINUE deals a new board with a new hidden number.
		target = (Integer) field("target");
		guess(room, true, target / 10, target % 10);
		assertEquals(" " + target + " You_Lose!!!", room.expect("You_Lose!!!"));
		assertTrue(GameController.gameOver);
		assertTrue(GameController.playerWon);
		room.close();
	}

	@Test
	public void theJoinersTwoDigitGuessGoesToTheHostAndItsVerdictComesBack() throws Exception {
		Room room = Room.started("Bingo", false);
		// The -1 is the 13th of 25 entries, so it lands at index 12 whichever way the list is
		// read.
		room.send(" 54 53 52 51 50 49 48 47 46 45 44 43 -1 41 40 39 38 37 36 35 34 33 32 31 30 hdh_send_chessman_hdh");
		assertEquals(-1, GameController.chessmen[12]);
		guess(room, true, 4);
		assertNull(room.next());
		// The refused 4 stays typed, so adding 2 makes 42.
		guess(room, true, 2);
		// The joiner's line has no leading space and carries Bob's name after the tag.
		assertEquals("42 hdh_send_play_hdh`%~Bob", room.expect("hdh_send_play_hdh"));
		room.send(" 42 You_Win!!!");
		assertTrue(GameController.gameOver);
		assertTrue(GameController.playerWon);
		room.send(" CONTINUE ");
		assertFalse(GameController.gameOver);
		room.close();
	}

	@Test
	public void theHostLeftAloneLeavesByTheQuitOfTheDisconnectScreen() throws Exception {
		Room room = Room.started("Bingo", true);
		// Bob is dropped, as the host drops a joiner whose connection is lost
		room.host().removePlayersByKey((String) room.host().keys.get(0));
		// Gives the disconnect screen time to appear.
		room.idle(100);
		assertTrue(AppState.gameOver);
		tap(room, (Rect) field("quitRect"));
		assertTrue(room.host().isFinishing());
		room.close();
	}
}
