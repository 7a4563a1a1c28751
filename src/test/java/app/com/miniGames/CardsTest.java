/*
 * Plays Domino and 13 Cards on a hosting phone with Bob and extra raw-socket joiners, and calls
 * HandRules directly by reflection. The start method opens the room and joins each Peer. It sets
 * rematch and currentLevel so the deal names a chosen first seat, runs the game, and then reports
 * loading done from each peer. Other helpers read the host's own per-seat hands and format the
 * deal line the host should send, so each assert compares a line on the wire with the host's
 * state. All the tests share static state on CardGame and CardGameManager, and start fills the
 * instance's peers list.
 */
package app.com.miniGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static app.com.miniGames.Room.field;

import android.graphics.Rect;

import app.dravelia.CardRenderer;

import com.game.session.AppState;

import hdh.com.game.CardGame;
import hdh.com.game.CardGameManager;
import hdh.com.game.HandRules;
import hdh.com.wifi.ConnectionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Domino (CardGame) and 13 Cards (CardGameManager, HandRules) on the host with two or three
 * joiners: Bob is Room's peer, the others are raw sockets that join the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

	/** One more joiner: a raw socket that sends as its name after "`%~", as Join's connection does. */
	static final class Peer {
		final Room room;
		final String name;
		/**
		 * Connects to the host's listening port on loopback.
		 */
		final Socket socket;
		final BufferedReader in;

		Peer(Room room, String name) throws IOException {
			this.room = room;
			this.name = name;
			socket = new Socket("127.0.0.1", ConnectionManager.PORT);
			// With a 20 ms timeout an empty read throws quickly, so expect can idle the room
			// between reads and not block.
			socket.setSoTimeout(20);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// Sends the join line: version code, name and the user-list command, ended by a
			// newline.
			socket.getOutputStream().write((" " + AppState.versionCode + " " + name + " hdh_send_list_user_hdh\n").getBytes());
			// Waits for the user list to come back, so the peer has joined before the constructor
			// returns.
			expect("hdh_send_list_user_hdh");
		}

		void send(String line) throws IOException {
			// Appends the sender tag and this peer's name, as every joiner line carries them. The
			// idle lets the host handle the line before the test reads any reply.
			socket.getOutputStream().write((line + "`%~" + name + "\n").getBytes(StandardCharsets.UTF_8));
			room.idle(150);
		}

		/** The next line the host sent this peer that ends with command, skipping others. */
		String expect(String command) throws IOException {
			// Uses a five-second wall-clock deadline. Lines that end with other commands are
			// dropped, and so is a null from a closed stream, so unrelated traffic in between does
			// no harm.
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
				try {
					String line = in.readLine();
					if (line != null && line.endsWith(command))
						return line;
				} catch (SocketTimeoutException e) {
					room.idle(10);
				}
			}
			fail(name + " got no line ending with " + command);
			// Never reached, because fail throws.
			return null;
		}
	}

	/**
	 * JUnit builds a new test instance per method, so each test starts with an empty list.
	 */
	final List<Peer> peers = new ArrayList<>();

	/** The host opens game for Bob and the others and presses Run; seat starter begins. */
	Room start(String game, int starter, String... others) throws IOException {
		Room room = Room.host(game);
		for (String name : others)
			peers.add(new Peer(room, name));
		// As after CONTINUE: the deal names currentLevel's seat as the first.
		AppState.rematch = true;
		// Seat numbers run Host 0, Bob 1, then the peers in the order given. So starter 3 with
		// Carl and Dave lets Dave begin.
		AppState.currentLevel = starter;
		room.run();
		for (Peer peer : peers)
			peer.send(" hdh_LOADING_IS_DONE_hdh");
		// Lets the deal reach every side before the test reads it.
		room.idle(300);
		return room;
	}

	static void tap(Room room, Class<?> game, String rect) throws ReflectiveOperationException {
		Rect r = (Rect) field(game, rect);
		room.tap(r.centerX(), r.centerY());
	}

	/** Host seat k's hand as the host keeps it (k from 1). */
	static ArrayList hand(Class<?> game, int seat) throws ReflectiveOperationException {
		// CardGame keeps the hands in opponentHands and CardGameManager keeps them in otherHands.
		// Seat 1, Bob, is list index 0.
		return (ArrayList) ((ArrayList) field(game, game == CardGame.class ? "opponentHands" : "otherHands")).get(seat - 1);
	}

	static String deal(ArrayList hand, int starter) {
		// Strips the brackets and commas from the list's text. For example, [3, 14, 25] with
		// starter 0 becomes " 3 14 25 0 hdh_send_MiniGames_hdh".
		return " " + hand.toString().replaceAll("[\\[\\],]", "") + " " + starter + " hdh_send_MiniGames_hdh";
	}

	static boolean rule(String name, Object... args) throws ReflectiveOperationException {
		// Matches by name only, lifts access, and invokes the method with a null receiver, so only
		// static methods can be called this way.
		for (Method method : HandRules.class.getDeclaredMethods())
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return (Boolean) method.invoke(null, args);
			}
		throw new NoSuchMethodException(name);
	}

	static boolean valid(int... cards) throws ReflectiveOperationException {
		// Passes 13 as the last argument. The asserts below show that card 0 alone is refused with
		// 13 but accepted with 1.
		return rule("isValid", cards, false, 13);
	}

	static boolean beats(int[] last, int... cards) throws ReflectiveOperationException {
		return rule("beats", last, cards);
	}

	@Test
	public void handRulesKnowTheSetsAndWhichBeatsWhich() throws Exception {
		// rank = id / 4 (0 is a three, 12 a two), suit = id % 4
		assertTrue(valid(5));
		assertFalse(valid(0));
		assertTrue(rule("isValid", new int[] { 0 }, false, 1));
		// 8 and 11 are both rank 2, which makes a pair, whereas 8 and 12 are ranks 2 and 3.
		assertTrue(valid(8, 11));
		assertFalse(valid(8, 12));
		assertTrue(valid(20, 21, 22));
		// 4, 8 and 12 are ranks 1, 2 and 3, a run of three. 40, 44 and 48 run up to rank 12, the
		// two, and are refused.
		assertTrue(valid(4, 8, 12));
		assertFalse(valid(40, 44, 48));
		assertTrue(valid(28, 29, 30, 31));
		// These are pairs of ranks 3, 4 and 5, three consecutive pairs.
		assertTrue(valid(12, 13, 16, 17, 20, 21));
		// 0, 4, 9, 14 and 19 are ranks 0 to 4 in mixed suits. Swapping 19 for 23, rank 5, leaves a
		// gap at rank 4.
		assertTrue(valid(0, 4, 9, 14, 19));
		assertFalse(valid(0, 4, 9, 14, 23));

		// Within one rank the higher suit wins: 6 is suit 2 and 5 is suit 1.
		assertTrue(beats(new int[] { 5 }, 6));
		assertFalse(beats(new int[] { 6 }, 5));
		assertFalse(beats(new int[] { 6 }, 8, 9));
		// 49 is a two. Four of a kind and three consecutive pairs beat it, but a plain pair does
		// not.
		assertTrue(beats(new int[] { 49 }, 28, 29, 30, 31));
		assertTrue(beats(new int[] { 49 }, 12, 13, 16, 17, 20, 21));
		assertFalse(beats(new int[] { 49 }, 8, 9));
		assertFalse(beats(new int[] { 50 }, 49));
		// Pairs of the same rank are decided by the top card, so 11 beats 9.
		assertTrue(beats(new int[] { 8, 9 }, 12, 13));
		assertTrue(beats(new int[] { 8, 9 }, 10, 11));
		// The pair 9 and 10 tops out at suit 2 against 11's suit 3, so it loses.
		assertFalse(beats(new int[] { 8, 11 }, 9, 10));
		// A pair of twos falls to four consecutive pairs, ranks 3 to 6.
		assertTrue(beats(new int[] { 48, 49 }, 12, 13, 16, 17, 20, 21, 24, 25));
		assertTrue(beats(new int[] { 4, 5, 6 }, 8, 9, 10));
		// A run with the same ranks wins by its top card: 13, suit 1, beats 12, suit 0.
		assertTrue(beats(new int[] { 4, 8, 12 }, 5, 9, 13));
		assertFalse(beats(new int[] { 4, 8, 12 }, 8, 9, 10));
		assertTrue(beats(new int[] { 0, 4, 8, 12, 16 }, 1, 5, 9, 13, 17));
		// Six cards, ranks 1 to 6, do not beat a five-card run.
		assertFalse(beats(new int[] { 0, 4, 8, 12, 16 }, 4, 9, 14, 19, 23, 27));
		assertTrue(beats(new int[] { 28, 29, 30, 31 }, 32, 33, 34, 35));
	}

	@Test
	public void dominoIsDealtPlayedPassedAndAWrongTileKicksItsPlayer() throws Exception {
		Room room = start("Domino", 0, "Carl");
		Peer carl = peers.get(0);
		assertEquals(deal(hand(CardGame.class, 1), 0), room.expect("hdh_send_MiniGames_hdh"));
		assertEquals(deal(hand(CardGame.class, 2), 0), carl.expect("hdh_send_MiniGames_hdh"));

		// The host raises its first tile and drops it on the front target.
		int tile = CardGame.cardValues[0];
		// Taps just inside the card's top-left corner to raise it.
		room.tap(CardGame.cardXs[0] + 5, CardGame.cardYs[0] + 5);
		tap(room, CardGame.class, "frontRect");
		// The first name is whose turn comes next and the second is who played. The tile is -1 on
		// a pass.
		String play = " Bob Host true " + tile + " false hdh_send_play_hdh";
		assertEquals(play, room.expect("hdh_send_play_hdh"));
		assertEquals(play, carl.expect("hdh_send_play_hdh"));

		// Bob leaves the names blank, and the host fills them in when it relays the line to Carl.
		room.send("   false -1 false hdh_send_play_hdh`%~Bob");
		assertEquals(" Carl hdh_send_thinking_hdh", room.expect("hdh_send_thinking_hdh"));
		assertEquals(" Carl Bob false -1 false hdh_send_play_hdh", carl.expect("hdh_send_play_hdh"));

		// A double that matches neither end: Carl is kicked and the host, next after him, plays.
		int free = 0;
		while (free == tile / 10 || free == tile % 10)
			free++;
		carl.send("   true " + free * 11 + " false hdh_send_play_hdh");
		assertEquals(" Carl hdh_send_kick_hdh", room.expect("hdh_send_kick_hdh"));
		assertEquals(" 1 Host hdh_send_turn_hdh", room.expect("hdh_send_turn_hdh"));
		assertEquals(Arrays.asList("Host", "Bob"), room.host().users);
		assertEquals(1, ((ArrayList) field(CardGame.class, "opponentHands")).size());
		// isLocked holds while the host has the turn, as the asserts before and after the pass
		// show.
		assertTrue(room.host().isLocked());

		tap(room, CardGame.class, "skipRect");
		assertEquals(" Bob Host false -1 false hdh_send_play_hdh", room.expect("hdh_send_play_hdh"));
		assertFalse(room.host().isLocked());
		room.close();
	}

	@Test
	public void dominoPassesTheTurnOnWhenPlayersLeaveAndEndsWithAnEmptyHand() throws Exception {
		// Dave, seat 3, begins, and after his pass the turn wraps to the host, seat 0.
		Room room = start("Domino", 3, "Carl", "Dave");
		peers.get(1).send("   false -1 false hdh_send_play_hdh");
		tap(room, CardGame.class, "skipRect");
		room.expect("Bob Host false -1 false hdh_send_play_hdh");

		// Carl's phone leaves while Bob, after the host's pass, has the turn.
		peers.get(0).socket.close();
		room.idle(300);
		assertEquals(" Carl hdh_send_kick_hdh", room.expect("hdh_send_kick_hdh"));
		assertEquals(" 0 Bob hdh_send_turn_hdh", room.expect("hdh_send_turn_hdh"));
		assertFalse(room.host().isLocked());

		// Dave, the last seat, leaves on his turn: it comes round to the host.
		room.send("   false -1 false hdh_send_play_hdh`%~Bob");
		room.host().removePlayersByKey((String) room.host().keys.get(1));
		assertEquals(" 1 Host hdh_send_turn_hdh", room.expect("hdh_send_turn_hdh"));
		// Only Bob's hand is left.
		assertEquals(1, ((ArrayList) field(CardGame.class, "opponentHands")).size());
		assertTrue(room.host().isLocked());

		int tile = CardGame.cardValues[0];
		room.tap(CardGame.cardXs[0] + 5, CardGame.cardYs[0] + 5);
		tap(room, CardGame.class, "frontRect");
		room.expect("Bob Host true " + tile + " false hdh_send_play_hdh");

		// Bob's last tile, a double of the tile's back half, empties his hand.
		ArrayList bob = hand(CardGame.class, 1);
		// Rewrites Bob's hand in place to a single tile among -1 entries. The tile is the double
		// of the played tile's units half, so for tile 23 it is 33.
		bob.replaceAll(card -> -1);
		bob.set(0, tile % 10 * 11);
		room.send("   false " + tile % 10 * 11 + " false hdh_send_play_hdh`%~Bob");
		assertEquals("  0 " + CardGame.scoreList.get(0) + " 2 You_Win!!!", room.expect("You_Win!!!"));
		assertTrue(CardGame.gameOver);
		assertFalse(CardGame.playerWon);

		tap(room, CardGame.class, "continueRect");
		room.expect("CONTINUE");
		// The new deal names seat 1, Bob, the winner, as first.
		assertTrue(room.expect("hdh_send_MiniGames_hdh").endsWith(" 1 hdh_send_MiniGames_hdh"));
		room.close();
	}

	/** Taps card i of this phone's full 13 Cards hand. */
	static void tapCard(Room room, int i) {
		// Taps column x 10 in the middle of strip i, with strips spaced 0.35 card widths apart
		// down the screen.
		room.tap(10, (int) (CardRenderer.CARD_WIDTH * 0.35f * (i + 0.5f)));
	}

	@Test
	public void thirteenCardsIsDealtPlayedPassedAndAWrongSetKicksItsPlayer() throws Exception {
		Room room = start("13 Cards", 0, "Carl");
		Peer carl = peers.get(0);
		ArrayList bob = hand(CardGameManager.class, 1);
		assertEquals(deal(bob, 0), room.expect("hdh_send_MiniGames_hdh"));
		assertEquals(deal(hand(CardGameManager.class, 2), 0), carl.expect("hdh_send_MiniGames_hdh"));

		// A full hand must lead its lowest card (a lone 0 aside): the third is refused.
		tapCard(room, 2);
		tap(room, CardGameManager.class, "playButtonRect");
		assertEquals(13, CardGameManager.hand.size());
		// A second tap on card 2 lowers it again before the allowed card is chosen.
		tapCard(room, 2);
		// When the hand starts with card 0, the next card is led.
		int lowest = (Integer) CardGameManager.hand.get(0) == 0 ? 1 : 0;
		int card = (Integer) CardGameManager.hand.get(lowest);
		tapCard(room, lowest);
		tap(room, CardGameManager.class, "playButtonRect");
		assertEquals(" Bob Host " + card + " 1 hdh_send_play_hdh", room.expect("hdh_send_play_hdh"));
		assertEquals(" Bob Host " + card + " 1 hdh_send_play_hdh", carl.expect("hdh_send_play_hdh"));

		// Takes Bob's last hand entry as the card he plays.
		Object high = bob.get(12);
		room.send("   " + high + " 1 hdh_send_play_hdh`%~Bob");
		assertEquals(" Carl hdh_send_thinking_hdh", room.expect("hdh_send_thinking_hdh"));
		assertEquals(" Carl Bob " + high + " 1 hdh_send_play_hdh", carl.expect("hdh_send_play_hdh"));
		carl.send(" 0   hdh_send_skip_hdh");
		assertEquals(" 0 Host Carl hdh_send_skip_hdh", room.expect("hdh_send_skip_hdh"));
		assertTrue(room.host().isLocked());
		// Everyone else passed, so the table is cleared for Bob.
		tap(room, CardGameManager.class, "skipButtonRect");
		// The leading 1, against the 0 on Carl's pass, marks that the table is cleared.
		assertEquals(" 1 Bob Host hdh_send_skip_hdh", room.expect("hdh_send_skip_hdh"));

		// Two cards of different ranks are no set: Bob is kicked and Carl, next, plays.
		room.send("   " + bob.get(0) + " " + bob.get(11) + " 2 hdh_send_play_hdh`%~Bob");
		assertEquals(" Bob hdh_send_kick_hdh", carl.expect("hdh_send_kick_hdh"));
		assertEquals(" 0 0 Carl hdh_send_turn_hdh", carl.expect("hdh_send_turn_hdh"));
		assertEquals(Arrays.asList("Host", "Carl"), room.host().users);
		assertEquals(1, ((ArrayList) field(CardGameManager.class, "otherHands")).size());
		room.close();
	}

	@Test
	public void thirteenCardsPassesTheTurnOnWhenPlayersLeaveAndEndsWithAnEmptyHand() throws Exception {
		Room room = start("13 Cards", 3, "Carl", "Dave");
		peers.get(1).send(" 0   hdh_send_skip_hdh");
		tap(room, CardGameManager.class, "skipButtonRect");
		room.expect("0 Bob Host hdh_send_skip_hdh");

		peers.get(0).socket.close();
		room.idle(300);
		assertEquals(" Carl hdh_send_kick_hdh", room.expect("hdh_send_kick_hdh"));
		assertEquals(" 0 0 Bob hdh_send_turn_hdh", room.expect("hdh_send_turn_hdh"));
		assertFalse(room.host().isLocked());

		room.send(" 0   hdh_send_skip_hdh`%~Bob");
		room.host().removePlayersByKey((String) room.host().keys.get(1));
		assertEquals(" 0 1 Host hdh_send_turn_hdh", room.expect("hdh_send_turn_hdh"));
		assertEquals(1, ((ArrayList) field(CardGameManager.class, "otherHands")).size());
		assertTrue(room.host().isLocked());

		int lowest = (Integer) CardGameManager.hand.get(0) == 0 ? 1 : 0;
		int card = (Integer) CardGameManager.hand.get(lowest);
		tapCard(room, lowest);
		tap(room, CardGameManager.class, "playButtonRect");
		room.expect("Bob Host " + card + " 1 hdh_send_play_hdh");

		// Bob's last card, the highest two, empties his hand.
		ArrayList bob = hand(CardGameManager.class, 1);
		// Leaves Bob only card 51, rank 12 and suit 3, which beats any single.
		bob.clear();
		bob.add(51);
		room.send("   51 1 hdh_send_play_hdh`%~Bob");
		assertEquals("  0 12 2 You_Win!!!", room.expect("You_Win!!!"));
		assertTrue(CardGameManager.roundOver);
		assertFalse(CardGameManager.playerWon);

		// Continue sends CONTINUE and then a new deal that names seat 1 as first.
		tap(room, CardGameManager.class, "continueButtonRect");
		room.expect("CONTINUE");
		assertTrue(room.expect("hdh_send_MiniGames_hdh").endsWith(" 1 hdh_send_MiniGames_hdh"));
		room.close();
	}

	/** Bob, the only joiner, is kicked for a wrong play: the host's QUIT on DISCONNECT!!! leaves. */
	@Test
	public void aHostLeftAloneQuitsFromTheDisconnectScreen() throws Exception {
		// Domino has no extra peers, so Bob is the only joiner.
		Room room = start("Domino", 0);
		int tile = CardGame.cardValues[0];
		room.tap(CardGame.cardXs[0] + 5, CardGame.cardYs[0] + 5);
		tap(room, CardGame.class, "frontRect");
		int free = 0;
		while (free == tile / 10 || free == tile % 10)
			free++;
		// Bob plays a double that matches neither end and is kicked, which leaves the host alone.
		room.send("   true " + free * 11 + " false hdh_send_play_hdh`%~Bob");
		room.idle(300);
		tap(room, CardGame.class, "quitRect");
		assertTrue(room.host().isFinishing());
		room.close();

		room = start("13 Cards", 1);
		// Bob leads a card from the host's own hand, which he cannot hold, and is kicked.
		room.send("   " + CardGameManager.hand.get(0) + " 1 hdh_send_play_hdh`%~Bob");
		room.idle(300);
		tap(room, CardGameManager.class, "quitButtonRect");
		assertTrue(room.host().isFinishing());
		room.close();
	}
}
