/*
 * Drives one side of a two-phone room inside Robolectric. host() or join() starts the real Create
 * or Join screen and connects a plain loopback socket that plays the other phone. From then on,
 * send() writes that phone's lines, and expect() and next() read what this phone wrote back. Every
 * wait goes through idle(), which runs the main looper and sleeps so the screen's socket threads
 * can make progress. A room is built by host(), join(), started() or hostFirst(), driven with
 * send, tap and run, and ended with hangUp() or close(). The AppState statics it sets are shared
 * by all tests in the run.
 */
package app.com.miniGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.game.session.AppState;

import hdh.com.wifi.ConnectionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A room for tests: this phone's screen (Create when it hosts, Join when it joins) and, over
 * loopback, the raw socket of the other phone, which the test speaks for line by line.
 */
final class Room {

	/**
	 * The Create or Join screen under test; host() and joiner() cast its activity to the kind the
	 * room was built as, and throw ClassCastException for the other kind.
	 */
	final ActivityController<? extends Activity> screen;

	/**
	 * The other phone's end of the connection; closing it is how hangUp() and close() end the
	 * link.
	 */
	private final Socket peer;

	/**
	 * Reads this phone's lines from peer; because of the 20 ms timeout set in the constructor, a
	 * read with nothing pending throws instead of blocking.
	 */
	private final BufferedReader in;

	/**
	 * Set only by join(), where the test itself listens on ConnectionManager.PORT; close() shuts
	 * it so the port can be bound by the next test.
	 */
	private ServerSocket server = null;

	private Room(ActivityController<? extends Activity> screen, Socket peer) throws IOException {
		this.screen = screen;
		this.peer = peer;
		// Without this timeout readLine() would block the test thread and the main looper would
		// never run; next() turns each timeout into a short idle.
		peer.setSoTimeout(20);
		in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
	}

	/**
	 * Resets shared state before each room. Every media source gets a one-hour length and no
	 * preparation delay, so the players the screens create can prepare.
	 */
	static void sound() {
		AppState.board = null; // a board that a failed test left
		AppState.dataDir = "/data";
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
	}

	/** This phone creates a room for the game, and "Bob" joins it. */
	static Room host(String game) throws IOException {
		sound();
		AppState.selectedGame = game;
		// The host's own name comes from this setting; the tests then expect it first in the
		// player list.
		Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "device_name", "Host");
		// The screen must be set up first: the socket on the next line connects to the port at
		// once and fails if nothing is bound to it.
		ActivityController<Create> create = Robolectric.buildActivity(Create.class).setup();
		Socket bob = new Socket("127.0.0.1", ConnectionManager.PORT);
		Room room = new Room(create, bob);
		// Bob's join line is the version code and then his name. The host answers with the player
		// list, which expect() reads and drops so that later expects start after it.
		room.send(" " + AppState.versionCode + " Bob hdh_send_list_user_hdh");
		room.expect("hdh_send_list_user_hdh");
		return room;
	}

	/** This phone ("Bob") joins the room of game that "Host" created. */
	static Room join(String game) throws IOException {
		sound();
		// The test plays the host here, so it binds the port before Join starts and connects to
		// the address given in the intent.
		ServerSocket server = new ServerSocket();
		// Lets the port be bound again while an earlier test's socket on it still lingers in
		// TIME_WAIT.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(ConnectionManager.PORT));
		Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "device_name", "Bob");
		Intent intent = new Intent().putExtra("hdh MiniGames - indentify of server device", "127.0.0.1");
		ActivityController<Join> join = Robolectric.buildActivity(Join.class, intent).setup();
		// accept() then fails after 5 s instead of hanging if Join never connects.
		server.setSoTimeout(5000);
		Room room = new Room(join, server.accept());
		room.server = server;
		// Join's first line carries only its name. The reply gives the game with its spaces turned
		// to ~`% and the players in reverse, so "Bob Host 2" gives Join the list Host, Bob.
		room.expect("Bob hdh_send_list_user_hdh");
		room.send(" " + AppState.versionCode + " " + game.replaceAll(" ", "~`%") + " Bob Host 2 hdh_send_list_user_hdh");
		// Gives Join time to handle the list before the test asserts on it.
		room.idle(100);
		return room;
	}

	/** The room of game with Run pressed, this phone hosting or joining. */
	static Room started(String game, boolean host) throws IOException {
		Room room = host ? host(game) : join(game);
		room.run();
		return room;
	}

	/** The host's room after Run; the rematch flags, set once the room is up, make the host move first. */
	static Room hostFirst(String game) throws IOException {
		Room room = host(game);
		// Must come before run(), which starts the game that reads them; the host's first game
		// line then carries 1, as asserted below.
		AppState.rematch = AppState.hostLost = true;
		room.run();
		assertEquals(" 1 hdh_send_MiniGames_hdh", room.expect("hdh_send_MiniGames_hdh"));
		// Drains the host's own loading line, so a game test's first expect sees only moves.
		room.expect("hdh_LOADING_IS_DONE_hdh");
		return room;
	}

	/** A game's static field, private or not. */
	static Object field(Class<?> game, String name) throws ReflectiveOperationException {
		// getDeclaredField finds only fields declared on that exact class, not inherited ones.
		Field field = game.getDeclaredField(name);
		field.setAccessible(true);
		// The null target works only for static fields; an instance field would throw
		// NullPointerException.
		return field.get(null);
	}

	Create host() {
		return (Create) screen.get();
	}

	Join joiner() {
		return (Join) screen.get();
	}

	/** The other phone sends this line. */
	void send(String line) throws IOException {
		OutputStream out = peer.getOutputStream();
		// The newline ends the line for readLine() on this phone's side; idle(100) gives the
		// screen time to handle it before the next assertion.
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		idle(100);
	}

	/** Lets this phone run for ms milliseconds: its main looper, its clock and its threads. */
	void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			// Each pass moves the looper's clock 10 ms and runs what is due, and the 5 ms sleep
			// hands real time to the socket threads. Because this is a do-while, even idle(0)
			// makes one pass.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * The next line this phone sent whose command ends so (a joiner's name after "`%~" left
	 * aside), skipping the others; fails after 5 s.
	 */
	String expect(String command) throws IOException {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			String line = next();
			// A joiner's name is cut off first, so "37 hdh_send_play_hdh`%~Bob~`%B" is checked as
			// "37 hdh_send_play_hdh". Lines that don't match are dropped for good, so a later
			// expect never sees them.
			if (line != null && line.trim().split("`%~")[0].endsWith(command))
				return line;
		}
		// fail() throws, so the return below is never reached.
		fail("no line ending with " + command);
		return null;
	}

	/** The next line this phone sent, or null if none came in a short while. */
	String next() throws IOException {
		// Up to 20 tries, each a 20 ms read timeout plus an idle of at least 10 ms, so null comes
		// only after 0.6 s or more of silence.
		for (int i = 0; i < 20; i++) {
			try {
				String line = in.readLine();
				// readLine() gives null only once this phone has closed its end.
				assertNotNull("connection closed", line);
				return line;
			} catch (SocketTimeoutException e) {
				idle(10);
			}
		}
		return null;
	}

	/** The host presses Run; both games start, and the joiner reports its board loaded. */
	void run() throws IOException {
		// As host, the test presses Run and waits for the host's start line. As joiner, the test
		// sends the host's start word after the number 2, and Join answers that its board is
		// loaded.
		if (screen.get() instanceof Create) {
			host().ClickRun(null);
			expect(host().getString(R.string.startGame));
		} else {
			send(" 2 " + joiner().getString(R.string.startGame));
			expect("hdh_LOADING_IS_DONE_hdh");
		}
		idle(300);
		// Then the other phone reports its own board loaded; the idles around it let both games
		// come up.
		send(" hdh_LOADING_IS_DONE_hdh");
		idle(300);
	}

	/** The user taps the board at x, y. */
	void tap(int x, int y) {
		// Both events share the down time now, and the up event is stamped 50 ms later to match
		// the idle between them. AppState.board must be set, so a game must already have started.
		long now = SystemClock.uptimeMillis();
		AppState.board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(50);
		AppState.board.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(200);
	}

	/** The other phone's connection ends. */
	void hangUp() throws IOException {
		// This phone's reader then sees end of stream; idle(300) lets the screen react before the
		// test checks it.
		peer.close();
		idle(300);
	}

	/* The screen leaves, and its ticker ends; its board goes too. */
	void close() throws IOException {
		// Pausing, stopping and destroying in lifecycle order lets the screen end its ticker;
		// clearing board keeps later tests from touching this one's view.
		screen.pause().stop().destroy();
		AppState.board = null;
		peer.close();
		// Only rooms made by join() own a server socket.
		if (server != null)
			server.close();
	}
}
