/*
 * Plays Reversi through Room as host or joiner. The host judges every move: it answers Bob's cell
 * with the flipped cells and sends its own cell with its flips. It also sends Bob's playable
 * cells, and the joiner may play only cells from that list. Board state is read and set through
 * Reversi's static cells, candidates and score fields, and the set-ups use -1 for an empty cell.
 */
package app.com.miniGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.media.MediaPlayer;

import com.game.session.AppState;

import hdh.com.game.Reversi;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Reversi: this phone against the other phone's raw socket. The host plays colour 0, Bob colour 1. */
@RunWith(RobolectricTestRunner.class)
public class ReversiTest {

	static Object field(String name) throws Exception {
		return Room.field(Reversi.class, name);
	}

	static int[] cells() throws Exception {
		return (int[]) field("cells");
	}

	/* Taps the cell twice: the first tap selects it, the second plays it. */
	static void play(Room room, int cell) throws Exception {
		Rect rect = ((Rect[]) field("cellRects"))[cell];
		room.tap(rect.centerX(), rect.centerY());
		room.tap(rect.centerX(), rect.centerY());
	}

	/* The host's room; true when Bob was given the first turn (his openings come with the word). */
	static boolean bobFirst(Room room) throws Exception {
		boolean bobFirst = room.expect("hdh_send_MiniGames_hdh").endsWith(" 0 hdh_send_MiniGames_hdh");
		room.expect("hdh_LOADING_IS_DONE_hdh");
		return bobFirst;
	}

	@Test
	public void aMoveWithItsFlipsGoesOutAndBobsMoveIsFlippedAndAnswered() throws Exception {
		Room room = Room.started("Reversi", true);
		if (bobFirst(room)) {
			room.send(" 46 hdh_send_play_hdh");
			// After the cell, the line lists the flipped cells and then their count: 45 was
			// flipped, so the count is 1.
			assertEquals(" 46 45 1 hdh_send_result_for_play_hdh", room.expect("hdh_send_result_for_play_hdh"));
			assertEquals(1, cells()[45]);
			assertTrue(room.host().isLocked());
			// Any cell in the host's candidate list is legal, so the first one is taken.
			play(room, (Integer) Reversi.candidates.get(0));
			room.expect("hdh_send_play_hdh");
			assertFalse(room.host().isLocked());
		} else {
			play(room, 43);
			assertEquals(" 43 44 1 hdh_send_play_hdh", room.expect("hdh_send_play_hdh"));
			assertEquals(0, cells()[44]);
			// Bob's playable cells follow the host's move.
			room.expect("hdh_send_index_can_play_hdh");
			room.send(" 35 hdh_send_play_hdh");
			assertEquals(" 35 45 1 hdh_send_result_for_play_hdh", room.expect("hdh_send_result_for_play_hdh"));
			assertEquals(1, cells()[45]);
			assertTrue(room.host().isLocked());
		}
		room.close();
	}

	@Test
	public void aCellOutsideTheCandidatesIsRefusedAndAMoveThatLeavesBobNoMoveEndsTheGame() throws Exception {
		Room room = Room.started("Reversi", true);
		if (bobFirst(room)) {
			play(room, 43);
			assertNull(room.next());
			room.send(" 46 hdh_send_play_hdh");
			room.expect("hdh_send_result_for_play_hdh");
		}
		// Cell 11 is not among the host's candidates, so nothing is sent.
		play(room, 11);
		assertNull(room.next());
		// Kept so the check below can see that this player has been released (END) by the time the
		// next move is played.
		MediaPlayer refused = AppState.sound.effectPlayer;

		// An empty board with one host piece on 44 and Bob's on 45. Playing 46 flips 45 and leaves
		// Bob with no piece.
		Arrays.fill(cells(), -1);
		cells()[44] = 0;
		cells()[45] = 1;
		Reversi.candidates = new ArrayList<>(Arrays.asList(46));
		play(room, 46);
		assertEquals(" 46 45 1 hdh_send_play_hdh", room.expect("hdh_send_play_hdh"));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(refused).getState());
		// The verdict gives the receiver's score first: Bob has 0, and the host has 3 for 44, 45
		// and 46.
		assertEquals(" 0 3 You_Lose!!!", room.expect("You_Lose!!!"));
		assertTrue(Reversi.gameOver);
		assertTrue(Reversi.playerWon);

		Rect again = (Rect) field("continueRect");
		room.tap(again.centerX(), again.centerY());
		assertEquals(" CONTINUE ", room.expect("CONTINUE"));
		room.expect("hdh_send_MiniGames_hdh");
		assertFalse(Reversi.gameOver);
		room.close();
	}

	@Test
	public void theJoinerPlaysOnlyItsCandidatesAndTakesTheHostsFlipsAndVerdict() throws Exception {
		Room room = Room.started("Reversi", false);
		// " 1" gives the host the first turn here.
		room.send(" 1 hdh_send_MiniGames_hdh");
		play(room, 35);
		// No candidate list has arrived yet, so the tap is refused.
		assertNull(room.next());
		room.send(" 43 44 1 hdh_send_play_hdh");
		assertEquals(0, cells()[43]);
		assertEquals(0, cells()[44]);
		// Three candidate cells followed by their count, 3.
		room.send("  33 35 53 3 hdh_send_index_can_play_hdh");
		play(room, 34);
		assertNull(room.next());
		play(room, 35);
		assertEquals("35 hdh_send_play_hdh`%~Bob", room.expect("hdh_send_play_hdh"));
		assertFalse(room.joiner().isLocked());
		room.send(" 35 45 1 hdh_send_result_for_play_hdh");
		assertEquals(1, cells()[35]);
		assertEquals(1, cells()[45]);
		// Scores come receiver first, so this phone's 5 becomes myScore.
		room.send(" 5 2 You_Win!!!");
		assertTrue(Reversi.gameOver);
		assertTrue(Reversi.playerWon);
		assertEquals(5, field("myScore"));
		room.close();
	}
}
