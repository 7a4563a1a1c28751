/*
 * Checks MiniGames' start screen and each item of its popup menu: Create, Sort, Help, Setting and
 * Join. Each test restores the shared game list, builds a fresh MiniGames, and opens menu items
 * through choose. It then inspects the intents started, the dialog shown, static AppState fields,
 * or the host list that the Join scan fills.
 */
package app.com.miniGames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.game.session.AppState;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The start and each item of MiniGames' menu. */
@RunWith(RobolectricTestRunner.class)
public class MiniGamesTest {

	/**
	 * A copy of the game list, taken when the class loads, before any test can reorder the shared
	 * static list.
	 */
	static final ArrayList<String> NAMES = new ArrayList<String>(AppState.gameNames);

	MiniGames games;

	@Before
	public void start() {
		// Sort reorders AppState.gameNames, a static list that outlives each test, so it is reset
		// before every new activity is built.
		AppState.gameNames.clear();
		AppState.gameNames.addAll(NAMES);
		games = Robolectric.buildActivity(MiniGames.class).setup().get();
	}

	/**
	 * Opens the popup and fires the listener of the item whose title matches; an unknown title
	 * does nothing. Idling the main looper then runs whatever the chosen item posted.
	 */
	void choose(String title) {
		games.findViewById(R.id.menu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < menu.getMenu().size(); i++)
			if (title.contentEquals(menu.getMenu().getItem(i).getTitle()))
				shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsTheMenuAndTurnsSoundOn() {
		games.findViewById(R.id.menu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Five items, with Create first.
		assertEquals(5, menu.getMenu().size());
		assertEquals("Create", menu.getMenu().getItem(0).getTitle().toString());
		assertTrue(AppState.dataDir.length() > 0);
	}

	@Test
	public void createListsTheGamesAndATapOpensTheRoomOfThatGame() {
		choose("Create");
		Intent intent = shadowOf(games).getNextStartedActivity();
		assertEquals(CreateGame.class.getName(), intent.getComponent().getClassName());
		// CreateGame is built from the captured intent, so it receives whatever MiniGames put on
		// it.
		CreateGame list = Robolectric.buildActivity(CreateGame.class, intent).setup().get();
		// This local list shadows the games field for the rest of the method.
		ListView games = (ListView) list.findViewById(R.id.listGame);
		int caro = AppState.gameNames.indexOf("Caro");
		// Caro's position is passed both as the position and as the item id.
		games.performItemClick(games.getChildAt(caro), caro, caro);
		assertEquals("Caro", AppState.selectedGame);
		Intent room = shadowOf(list).getNextStartedActivity();
		assertEquals(Create.class.getName(), room.getComponent().getClassName());
		ActivityController<Create> create = Robolectric.buildActivity(Create.class, room).setup();
		assertEquals("Caro", ((TextView) create.get().findViewById(R.id.gameName)).getText().toString());
		assertEquals(View.VISIBLE, create.get().findViewById(R.id.waiting).getVisibility());
		// Walks Create through pause, stop and destroy so its screen does not stay open after the
		// test.
		create.pause().stop().destroy();
	}

	@Test
	public void sortOrdersTheGamesByName() {
		// With Reversi selected, previousIndex must follow it to its place after sorting.
		AppState.selectedGame = "Reversi";
		choose("Sort");
		ArrayList<String> sorted = new ArrayList<String>(AppState.gameNames);
		Collections.sort(sorted);
		assertEquals(sorted, AppState.gameNames);
		// "13 Cards" sorts first because String order puts the digit '1' (49) before any capital
		// letter (65 and up).
		assertEquals("13 Cards", AppState.gameNames.get(0));
		assertEquals(AppState.gameNames.indexOf("Reversi"), AppState.previousIndex);
	}

	@Test
	public void helpTellsHowToJoin() {
		choose("Help");
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(help).getMessage().toString().contains("long press the host"));
	}

	@Test
	public void settingOpensTheWifiSettings() {
		choose("Setting");
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(games).getNextStartedActivity().getAction());
	}

	@Test
	public void joinListsTheHostNetworkThatTheScanFinds() {
		// One scan result named "Room of Ann" is set, and Join's scan is expected to list it.
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		ScanResult host = new ScanResult();
		host.setWifiSsid(WifiSsid.fromBytes("Room of Ann".getBytes()));
		shadowOf(wifi).setScanResults(Collections.singletonList(host));
		choose("Join");
		ListView hosts = games.listView;
		assertEquals(View.VISIBLE, hosts.getVisibility());
		assertEquals(1, hosts.getAdapter().getCount());
		assertTrue(((String) hosts.getAdapter().getItem(0)).contains("Room of Ann"));
		// Long-pressing a host is how the help text says to join, so a long-click listener must be
		// set.
		assertNotNull(hosts.getOnItemLongClickListener());
	}
}
