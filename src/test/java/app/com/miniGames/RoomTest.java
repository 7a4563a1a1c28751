package app.com.miniGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.game.session.AppState;

import hdh.com.game.GameBoardView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Create's and Join's room jobs, each phone against the other's raw socket. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {

	@Test
	public void aJoinerIsListedOnTheHostAndRunStartsTheGame() throws Exception {
		Room room = Room.host("Caro");
		assertEquals(Arrays.asList("Host", "Bob"), room.host().users);
		assertEquals(View.VISIBLE, room.host().userList.getVisibility());
		room.run();
		assertTrue(AppState.board instanceof GameBoardView);
		assertTrue(room.host().started);
		room.close();
	}

	@Test
	public void theJoinerShowsThePlayersAndTheGameAndStartsOnTheHostsWord() throws Exception {
		Room room = Room.join("Vietnamese Hexagon");
		Join join = room.joiner();
		assertEquals(Arrays.asList("Host", "Bob"), join.users);
		assertEquals("Bob", join.roomName);
		assertEquals("Vietnamese Hexagon", ((TextView) join.findViewById(R.id.gameName)).getText().toString());
		assertEquals(View.VISIBLE, join.userList.getVisibility());
		room.run();
		assertTrue(join.started);
		room.close();
	}

	@Test
	public void aJoinerWhoseConnectionIsLostIsToldSoAndLeaves() throws Exception {
		Room room = Room.join("Caro");
		room.hangUp();
		assertEquals("Connection Lost - Device connection was lost", ShadowToast.getTextOfLatestToast());
		assertTrue(room.joiner().isFinishing());
		room.close();
	}
}
