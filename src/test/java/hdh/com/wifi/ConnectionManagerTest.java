/*
 * Runs real ConnectionManager objects over loopback, either a host with a joiner or a host with
 * raw sockets, and records what they post to a main-looper Handler, as the screens would receive
 * it. Each posted message is kept as its what code and its text, and await() runs the looper until
 * an expected entry appears. Every manager made through open() is shut after each test, so the
 * port is free again.
 */
package hdh.com.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A host and a joiner over loopback, as the screens' handlers see them. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

	/* "what text" of every message posted, in order */
	final ArrayList<String> posted = new ArrayList<>();

	/**
	 * Text comes from a byte[] payload, decoded with the platform charset, or else from the toast
	 * entry, then the device_name entry, of the message's data. A message with none of these is
	 * recorded as its code and an empty text.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			String text = msg.obj instanceof byte[] ? new String((byte[]) msg.obj) : msg.getData().getString("toast",
					msg.getData().getString("device_name", ""));
			posted.add(msg.what + " " + text);
		}
	};

	final ArrayList<ConnectionManager> opened = new ArrayList<>();

	@After
	public void close() {
		for (ConnectionManager connection : opened)
			connection.disconnectAll();
	}

	ConnectionManager open(Handler to) {
		ConnectionManager connection = new ConnectionManager(to);
		opened.add(connection);
		return connection;
	}

	/* Runs the main looper until a message with this text is posted, or 5 s pass. */
	boolean await(String text) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (posted.contains(text))
				return true;
			Thread.sleep(10);
		}
		return false;
	}

	ConnectionManager host() throws InterruptedException {
		Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "device_name", "Ann");
		ConnectionManager host = open(handler);
		// The test waits for code 7 with the host's name before any client connects.
		host.startServer(RuntimeEnvironment.getApplication());
		assertTrue(await("7 Ann"));
		return host;
	}

	@Test
	public void linesGoBothWaysTheHostKeysThemAndTheJoinerSignsThem() throws Exception {
		ConnectionManager host = host();
		Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "device_name", "Bob");
		ConnectionManager joiner = open(handler);
		joiner.connect(RuntimeEnvironment.getApplication(), "127.0.0.1");
		assertTrue(await("7 Bob"));
		joiner.broadcast(" 1 Bob hdh_send_list_user_hdh".getBytes());
		// The host posts each client line twice, first under 13 and at once after under 5, both
		// prefixed with the client's key c1. The line's own leading space is kept, hence two
		// spaces.
		assertTrue(await("13 c1  1 Bob hdh_send_list_user_hdh"));
		assertEquals("5 c1  1 Bob hdh_send_list_user_hdh", posted.get(posted.indexOf("13 c1  1 Bob hdh_send_list_user_hdh") + 1));
		assertEquals(3, host.getState());
		joiner.setOwnName("Bob B");
		// After setOwnName the joiner's lines reach the host with `%~ and its name appended, the
		// name's space written as ~`%. The joiner's own copy under 6 stays unsigned, as did the
		// line sent before setOwnName.
		joiner.broadcast(" 37 hdh_send_play_hdh ".getBytes());
		assertTrue(await("5 c1 37 hdh_send_play_hdh`%~Bob~`%B"));
		assertTrue(await("6  37 hdh_send_play_hdh "));
		// Lines from the host reach the joiner with no key and no signature.
		host.broadcast(" CONTINUE ".getBytes());
		assertTrue(await("5  CONTINUE "));
	}

	@Test
	public void clientsKeepTheOrderOfTheirFirstLineAndAKickClosesOnlyThatOne() throws Exception {
		ConnectionManager host = host();
		Socket[] clients = new Socket[3];
		BufferedReader[] reads = new BufferedReader[3];
		for (int i = 0; i < 3; i++) {
			clients[i] = new Socket("127.0.0.1", ConnectionManager.PORT);
			reads[i] = new BufferedReader(new InputStreamReader(clients[i].getInputStream()));
		}
		// Clients connect in order 0, 1, 2 and get keys c1, c2, c3 in that order, but send their
		// first lines in order 2, 0, 1. The host's connection index follows the first lines, so
		// index 0 is client 2.
		for (int i : new int[] { 2, 0, 1 }) {
			clients[i].getOutputStream().write((" " + i + " hdh_send_list_user_hdh\n").getBytes());
			assertTrue(await("5 c" + (i + 1) + "  " + i + " hdh_send_list_user_hdh"));
		}
		host.sendBytesTo(" first".getBytes(), 0);
		assertEquals(" first", reads[2].readLine());
		// After the swap, index 0 is client 0 and index 1 is client 2.
		host.swapConnections(0, 1);
		host.sendBytesTo(" now first".getBytes(), 0);
		assertEquals(" now first", reads[0].readLine());
		// Removing a connection closes that client's socket but posts no lost-connection message,
		// as asserted below.
		host.removeConnection(0);
		assertNull(reads[0].readLine());
		// Only clients 2 and 1 remain.
		host.broadcast(" all".getBytes());
		assertEquals(" all", reads[2].readLine());
		assertEquals(" all", reads[1].readLine());
		assertTrue(await("6  all"));
		assertTrue(!posted.contains("8 Connection Lost - Device connection was lost"));
		// A client that closes on its own does bring the lost-connection message.
		clients[1].close();
		assertTrue(await("8 Connection Lost - Device connection was lost"));
	}

	@Test
	public void theListMessageReadsBackAsTheJoinerReadsIt() {
		String list = ConnectionManager.formatListMessage(new ArrayList<>(Arrays.asList("Ann", "Bob Lee")), "13 Cards");
		// The game and each name get their spaces as ~`%, the names come in reverse, then the
		// count: Ann, Bob Lee gives Bob~`%Lee Ann 2.
		assertEquals(" 13~`%Cards Bob~`%Lee Ann 2 hdh_send_list_user_hdh", list);
	}

	@Test
	public void aJoinerThatFindsNoHostIsToldTheConnectionFailed() throws Exception {
		ConnectionManager joiner = open(handler);
		// Nothing listens on the port, since every earlier manager was disconnected, so the
		// connect fails and the state ends at 0.
		joiner.connect(RuntimeEnvironment.getApplication(), "127.0.0.1");
		assertTrue(await("8 Connection Failed - Unable to connect device. Please close this app and try again!!!"));
		assertEquals(0, joiner.getState());
	}
}
