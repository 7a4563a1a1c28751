/*
 * Checks the room screens end to end. A Room puts the real Create or Join screen on one side of a
 * loopback connection, and the test writes the other phone's lines by hand. It then asserts on the
 * screen's player list, its started flag, the lines it sent and what it does when the link drops.
 * Tests that start a game end with closeEndsTheTicker, which also shows that closing the screen
 * stops its update thread.
 */
package app.com.miniGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.TextView;

import com.game.session.AppState;

import hdh.com.game.GameBoardView;
import hdh.com.wifi.ConnectionManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Create's and Join's room jobs, each phone against the other's raw socket. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {

	/** The screen leaves, and the ticker that drove its board ends. */
	static void closeEndsTheTicker(Room room) throws Exception {
		// The thread is read before close() so it can be joined afterwards; getDeclaredField looks
		// only at the screen's own class, not its parents.
		Field field = room.screen.get().getClass().getDeclaredField("updateThread");
		field.setAccessible(true);
		Thread ticker = (Thread) field.get(room.screen.get());
		room.close();
		// Waits up to 1 s for the thread to end before asserting.
		ticker.join(1000);
		assertFalse(ticker.isAlive());
	}

	@Test
	public void aJoinerIsListedOnTheHostAndRunStartsTheGame() throws Exception {
		Room room = Room.host("Caro");
		// The host comes first, then joiners in the order they joined.
		assertEquals(Arrays.asList("Host", "Bob"), room.host().users);
		assertEquals(View.VISIBLE, room.host().userList.getVisibility());
		room.run();
		assertTrue(AppState.board instanceof GameBoardView);
		assertTrue(room.host().started);
		closeEndsTheTicker(room);
	}

	/**
	 * onContextItemSelected takes the row from the menu info; here both position and id carry the
	 * row, and the target view is null.
	 */
	MenuItem item(int id, int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	@Test
	public void theHostRenamesATwinMovesAPlayerUpAndKicksOne() throws Exception {
		Room room = Room.host("Domino");
		// A second client joins under Bob's name, so the host must rename it.
		Socket twin = new Socket("127.0.0.1", ConnectionManager.PORT);
		BufferedReader twinReads = new BufferedReader(new InputStreamReader(twin.getInputStream()));
		twin.getOutputStream().write((" " + AppState.versionCode + " Bob hdh_send_list_user_hdh\n").getBytes());
		// The list names players last-joined first, so "Bob0 Bob Host 3" is the users list Host,
		// Bob, Bob0, with the twin renamed to Bob0.
		assertEquals(" 1 Domino Bob0 Bob Host 3 hdh_send_list_user_hdh", room.expect("hdh_send_list_user_hdh"));
		// Position 2 is Bob0; moving it up swaps it with Bob, and the new list goes out again.
		room.host().onContextItemSelected(item(R.id.up, 2));
		assertEquals(Arrays.asList("Host", "Bob0", "Bob"), room.host().users);
		assertEquals(" 1 Domino Bob Bob0 Host 3 hdh_send_list_user_hdh", room.expect("hdh_send_list_user_hdh"));
		// Position 1 is now Bob0; Bob's socket still gets a line naming the kicked player.
		room.host().onContextItemSelected(item(R.id.kick, 1));
		assertEquals(Arrays.asList("Host", "Bob"), room.host().users);
		assertEquals(" Bob0 hdh_send_kick_hdh", room.expect("hdh_send_kick_hdh"));
		// Two lines reach the twin before its connection ends; the null read shows the host closed
		// it.
		twinReads.readLine();
		twinReads.readLine();
		assertNull(twinReads.readLine());
		room.close();
	}

	@Test
	public void aJoinReadRightAfterAnotherGetsAFirstListEndingWithItsOwnName() throws Exception {
		Room room = Room.host("Domino");
		Socket cat = new Socket("127.0.0.1", ConnectionManager.PORT);
		Socket dan = new Socket("127.0.0.1", ConnectionManager.PORT);
		// Cat's line is read, then Dan's, both before the host's handler runs
		cat.getOutputStream().write((" " + AppState.versionCode + " Cat hdh_send_list_user_hdh\n").getBytes());
		// Thread.sleep, unlike idle(), does not run the main looper, so the host's handler has not
		// run before Dan's line is read.
		Thread.sleep(300);
		dan.getOutputStream().write((" " + AppState.versionCode + " Dan hdh_send_list_user_hdh\n").getBytes());
		Thread.sleep(300);
		room.idle(500);
		// Dan's very first list already holds all four players, with him, the last to join, first
		// in the line.
		assertEquals(" 1 Domino Dan Cat Bob Host 4 hdh_send_list_user_hdh",
				new BufferedReader(new InputStreamReader(dan.getInputStream())).readLine());
		cat.close();
		dan.close();
		room.close();
	}

	@Test
	public void theJoinerShowsThePlayersAndTheGameAndStartsOnTheHostsWord() throws Exception {
		// A game name with a space checks that ~`% in the list line turns back into a space on the
		// screen.
		Room room = Room.join("Vietnamese Hexagon");
		Join join = room.joiner();
		assertEquals(Arrays.asList("Host", "Bob"), join.users);
		assertEquals("Bob", join.roomName);
		assertEquals("Vietnamese Hexagon", ((TextView) join.findViewById(R.id.gameName)).getText().toString());
		assertEquals(View.VISIBLE, join.userList.getVisibility());
		room.run();
		assertTrue(join.started);
		closeEndsTheTicker(room);
	}

	@Test
	public void aJoinerWhoseConnectionIsLostIsToldSoAndLeaves() throws Exception {
		Room room = Room.join("Caro");
		room.hangUp();
		// Join reports the loss with a toast and finishes itself.
		assertEquals("Connection Lost - Device connection was lost", ShadowToast.getTextOfLatestToast());
		assertTrue(room.joiner().isFinishing());
		room.close();
	}

	@Test
	public void aJoinerWhoseConnectionIsLostIsDroppedAndTheLastOneEndsTheRoom() throws Exception {
		Room room = Room.host("Caro");
		room.hangUp();
		// Bob is dropped from the list, and with no joiner left the host's screen finishes too.
		assertEquals(Arrays.asList("Host"), room.host().users);
		assertTrue(room.host().isFinishing());
		room.close();
	}
}
