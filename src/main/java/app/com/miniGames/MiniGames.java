/*
 * Runs the main screen. onCreate stores the app's data and cache directories in AppState and gets
 * the Wi-Fi service, and ClickMenu routes the menu through MenuItemListener to openCreateGame,
 * joinGame, openSettings, openSort and openHelp. joinGame starts a Wi-Fi scan through one
 * WifiScanReceiver, which builds a fresh adapter per scan and has updateScanList rewrap it with
 * new listeners. Those listeners feed selectGame and connectToHost, which hands the connection
 * work to JoinServerRunnable one second later. onDestroy unregisters the receiver that joinGame
 * registered.
 */
package app.com.miniGames;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.game.session.AppState;

import java.util.Collections;
import java.util.List;

/* Màn hình chính: menu Create, Join, Setting, Sort, Help; Join liệt kê các host tìm thấy qua Wi-Fi */
public class MiniGames extends Activity {

	WifiManager wifiManager;

	List<ScanResult> scanResults;

	ArrayAdapter<String> adapter;

	ListView listView;

	TextView hostLabel;

	ServerListAdapter serverAdapter;

	private WifiScanReceiver scanReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.mini_games );
		// SoundManager stays mute while dataDir is empty.
		AppState.dataDir = getFilesDir().getAbsolutePath();
		AppState.cacheDir = getCacheDir().getAbsolutePath();
		wifiManager = (WifiManager)getApplicationContext().getSystemService( WIFI_SERVICE );
		listView = (ListView)findViewById( R.id.listView );
		hostLabel = (TextView)findViewById( R.id.hostLabel );
	}

	public void ClickMenu(View view) {
		PopupMenu menu = new PopupMenu( this , view );
		menu.inflate( R.menu.menu_main );
		menu.setOnMenuItemClickListener( new MenuItemListener( this ) );
		menu.show();
	}

	/* The receiver makes a new adapter on every scan, so the list is wrapped again each time. */
	static void updateScanList(MiniGames games) {
		// Every listener is rebuilt around the new ServerListAdapter, so clicks always refer to
		// the list now on screen.
		games.serverAdapter = new ServerListAdapter( games , games.adapter );
		games.listView.setAdapter( games.serverAdapter );
		games.listView.setOnItemClickListener( new ListClickListener( games , games.serverAdapter ) );
		games.listView.setOnItemLongClickListener( new ListLongClickListener( games , games.serverAdapter ) );
		games.listView.setOnItemSelectedListener( new ItemSelectListener( games ) );
	}

	static void handleItemAction(int position, ServerListAdapter adapter) {
		// notifyDataSetChanged makes the list redraw with the new AppState.selectedIndex.
		AppState.selectedIndex = position;
		adapter.notifyDataSetChanged();
	}

	static void selectGame(MiniGames games, int position) {
		handleItemAction( position , games.serverAdapter );
	}

	/* The phone joins the host's network in Setting; the host is then the DHCP gateway. */
	void connectToHost(int position) {
		// The dialog shows at once and is handed to JoinServerRunnable, which runs on the main
		// thread one second later.
		AlertDialog dialog = new AlertDialog.Builder( this ).setMessage( "Connecting…" ).show();
		new Handler().postDelayed( new JoinServerRunnable( this , dialog ) , 1000 );
	}

	void openCreateGame() {
		startActivity( new Intent( this , CreateGame.class ) );
	}

	void joinGame() {
		// requestPermissions returns at once, so the scan below starts whether or not the user has
		// answered yet.
		if ( Build.VERSION.SDK_INT >= 23 && checkSelfPermission(
				Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
			requestPermissions( new String[] { Manifest.permission.ACCESS_FINE_LOCATION } , 0 );
		wifiManager.setWifiEnabled( true );
		// The receiver is registered only once, however often Join is chosen, and onDestroy
		// unregisters that one instance.
		if ( scanReceiver == null ) {
			scanReceiver = new WifiScanReceiver( this );
			registerReceiver( scanReceiver ,
					new IntentFilter( WifiManager.SCAN_RESULTS_AVAILABLE_ACTION ) );
		}
		// The old host list is hidden and the label shown until the receiver delivers new scan
		// results.
		listView.setVisibility( View.INVISIBLE );
		hostLabel.setVisibility( View.VISIBLE );
		wifiManager.startScan();
	}

	void openSettings() {
		startActivity( new Intent( Settings.ACTION_WIFI_SETTINGS ) );
	}

	void openSort() {
		// Sorting moves the names, so previousIndex is looked up again to follow the selected
		// game; it becomes -1 when selectedGame is not in the list.
		Collections.sort( AppState.gameNames );
		AppState.previousIndex = AppState.gameNames.indexOf( AppState.selectedGame );
	}

	void openHelp() {
		new AlertDialog.Builder( this ).setTitle( R.string.help ).setMessage(
				"Create: pick a game, wait for the players, then Run. Tap a player for up, down or kick.\n"
				+ "Join: turn on Wi-Fi to the host's hotspot in Setting, choose Join, then long press the host.\n"
				+ "Play: tap the board on your turn. Both phones need the same version." ).show();
	}

	@Override
	protected void onDestroy() {
		if ( scanReceiver != null )
			unregisterReceiver( scanReceiver );
		super.onDestroy();
	}
}
