/*
 * Runs the host side of a local multiplayer game room: it shows the chosen game, accepts clients
 * through a ConnectionManager whose events go to a CreateHandler, and keeps a player list that the
 * host can reorder or kick from a context menu. Per-client data lives in parallel lists: users
 * holds the room name at 0 and then one name per client, while keys, lengths and messages start at
 * 0 per client, so client i is users entry i+1. Every reorder is broadcast as a space, the version
 * code and the formatted list. ClickRun trims the room to the game's player limit and broadcasts
 * the start message. startGame sets up the chosen game, swaps in the board layout and starts a
 * polling thread once; onDestroy tears down connections, sound, the thread and the hotspot.
 */
package app.com.miniGames;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import app.atlas.ButtonAtlas;
import app.atlas.KeyAtlas;
import app.dravelia.CardRenderer;
import app.dravelia.SoundManager;
import app.dravelia.TextUtil;
import com.game.session.AppState;
import com.game.session.DebugUtil;
import hdh.com.game.CardGame;
import hdh.com.game.CardGameManager;
import hdh.com.game.CheckersGame;
import hdh.com.game.GameBoardView;
import hdh.com.game.GameController;
import hdh.com.game.GameState;
import hdh.com.game.MiniGame;
import hdh.com.game.MiniGame2;
import hdh.com.game.NumberGame;
import hdh.com.game.Reversi;
import hdh.com.game.TreasureGame;
import hdh.com.game.XiangqiGame;
import hdh.com.wifi.ConnectionManager;

import java.util.ArrayList;

public class Create extends Activity {

	/**
	 * Fetched in onCreate; onDestroy uses it to turn Wi-Fi back on after the hotspot is switched
	 * off.
	 */
	private WifiManager wifiManager;

	/**
	 * Used only by vibrateDevice, which vibrates for 1500 ms.
	 */
	private Vibrator vibrator;

	/**
	 * Enabled by refreshPlayerList only while at least one client is listed, that is while users
	 * holds more than the room name.
	 */
	private Button runButton;

	/**
	 * Shown in place of the player list while no client has joined.
	 */
	private TextView waitingText;

	/**
	 * Has the kick and move context menu registered in onCreate; refreshPlayerList gives it a new
	 * adapter each time the list is rebuilt.
	 */
	ListView userList;

	/**
	 * This view and the icon below are filled in onCreate from AppState.selectedGame.
	 */
	private TextView gameNameView;

	private ImageView gameIcon;

	/* Là adMob 1 loại quảng cáo khác là InterstitialAd là full màn hình */
	private InterstitialAd interstitialAd;

	/* Là adMob */
	private AdView adView;

	/**
	 * Makes warnOldVersion and requireUpdate show their toast only once per activity, while each
	 * call still finishes the activity.
	 */
	boolean oldVersionWarned = false;

	int nameSuffix = 0;

	/**
	 * Upper bound on users.size(), and the room name counts as one entry. onCreate and ClickRun
	 * set it to 2 or 4 by game; games in neither group keep the current value.
	 */
	private int maxPlayers = 2;

	/**
	 * Wraps listAdapter and is rebuilt by refreshPlayerList; setIndex and the menu handlers call
	 * notifyDataSetChanged on it, so they need refreshPlayerList to have built it first.
	 */
	private UserListAdapter userAdapter;

	// Buffer for outgoing messages
	private StringBuffer sendBuffer;

	/* create will listen connect from some client so it like a server. */
	hdh.com.wifi.ConnectionManager connection = null;

	StringBuffer senderName = new StringBuffer("");

	/**
	 * Built directly over the users list, so reorders and removals show up after
	 * notifyDataSetChanged. setRoomName replaces users with a new list, so the adapter follows it
	 * only once refreshPlayerList rebuilds it.
	 */
	private ArrayAdapter listAdapter;

	/**
	 * Becomes true when startGame launches the polling thread, which stops a second thread from
	 * starting. onPause and onResume also use it to gate sound, and the Domino and 13 Cards resend
	 * checks read it.
	 */
	boolean started = false;

	/**
	 * A JoinHandler bound to this activity; the lint suppression covers a non-static handler that
	 * keeps the activity.
	 */
	@SuppressLint("HandlerLeak")
	Handler redrawHandler = new JoinHandler(this);

	/**
	 * One key per client, in the same order as the connections; removePlayersByKey looks entries
	 * up here, and one key may appear more than once.
	 */
	ArrayList keys = new ArrayList<>();

	/* room name first, then the names of the connected clients */
	ArrayList users = new ArrayList<>();

	/**
	 * Read and written only through the synchronized setLocked, lock and isLocked.
	 */
	boolean locked = false;

	/**
	 * Per-client message recorded by addEntry; lengths below holds its length at the moment it was
	 * added.
	 */
	ArrayList<String> messages = new ArrayList<>();

	ArrayList<Integer> lengths = new ArrayList<>();

	/**
	 * Started once by startGame and interrupted in onDestroy.
	 */
	private Thread updateThread = null;

	/**
	 * The last key passed to removePlayersByKey.
	 */
	String lastKey = "";

	/**
	 * Swaps client index with client index+step across users (offset by one for the room name),
	 * keys, the connection order, lengths and messages, so every per-client list stays aligned.
	 * Only index is range-checked, so callers must make sure index+step is also a client. Example:
	 * the Up item on row 3 calls swapEntries(2, -1), which swaps users 3 and 2 and keys 2 and 1.
	 */
	private synchronized void swapEntries(int index,int step) {
		if (index + 1 >= 0 && index + 1 < users.size()) {
			String oldName = ( String ) users.get( index + 1 );
			users.set( index + 1 , ( String ) users.get( index + 1 + step ) );
			users.set( index + 1 + step , oldName );
		}
		if ( index >= 0 && index < keys.size() ) {
			String oldKey = ( String ) keys.get( index );
			keys.set( index , ( String ) keys.get( index + step ) );
			keys.set( index + step , oldKey );
		}
		connection.swapConnections( index , step );
		if ( index >= 0 && index < lengths.size() ) {
			int len = lengths.get( index );
			lengths.set( index , lengths.get( index + step ) );
			lengths.set( index + step , len );
		}
		if ( index >= 0 && index < messages.size() ) {
			String oldMessage = messages.get( index );
			messages.set( index , messages.get( index + step ) );
			messages.set( index + step , oldMessage );
		}

	}

	/* Kicks every player registered under the given key. */
	synchronized void removePlayersByKey(String key) {
		// Keeps the key so lastKey records the most recent removal request.
		lastKey = key;
		int index = keys.indexOf( key );
		DebugUtil.onFailure();
		// indexOf is called again after each kick because kickPlayer removes the entry and shifts
		// later clients down. The loop ends once no entry carries the key, and a key with no
		// entries kicks nobody.
		for ( ; index != -1 ; index = keys.indexOf( key ) ) {
			DebugUtil.onFailure();
			kickPlayer( index );
		}
		DebugUtil.onFailure();
		connection.refreshClients();
		// For Domino and 13 Cards, the current turn is resent to the remaining clients once the
		// game has started, a hint was shown, or its layout or init is no longer pending.
		if ( AppState.selectedGame.equals( "Domino" ) ) {
			if ( started || AppState.hintShown || !CardGame.isLayoutPending() )
				CardGame.resendTurn();
		}
		else if ( AppState.selectedGame.equals( "13 Cards" )
				&& ( started || AppState.hintShown || !CardGameManager.isInitPending() ) )
			CardGameManager.resendTurnState();
	}

	/**
	 * Appends to all four lists together, so keys, lengths and messages entry i stays paired with
	 * users entry i+1. This only holds if setRoomName has already put the room name at users 0.
	 */
	final synchronized void addEntry(String name , String key , String message) {
		users.add( name );
		keys.add( key );
		lengths.add( message.length() );
		messages.add( message );
	}

	/**
	 * Stores the index in the shared AppState.moveIndex and redraws the list. userAdapter must
	 * already exist.
	 */
	synchronized void setIndex(int index) {
		AppState.moveIndex = index;
		userAdapter.notifyDataSetChanged();
	}

	/**
	 * Same client refresh and card-game turn resend as the end of removePlayersByKey, optionally
	 * after a short sleep first.
	 */
	synchronized void updateClients(boolean sleepFirst) {
		if ( sleepFirst ) {
			AppState.sleepShort();
		}
		DebugUtil.onFailure();
		connection.refreshClients();
		if ( AppState.selectedGame.equals( "Domino" ) ) {
			if ( started || AppState.hintShown || !CardGame.isLayoutPending() )
				CardGame.resendTurn();
		}
		else if ( AppState.selectedGame.equals( "13 Cards" )
				&& ( started || AppState.hintShown || !CardGameManager.isInitPending() ) )
			CardGameManager.resendTurnState();
	}

	/**
	 * Always stored after TextUtil.collapseSpaces.
	 */
	private String roomName = "";

	/**
	 * Starts a fresh users list that holds only the room name. Client names already in users are
	 * dropped; keys, lengths and messages are left as they are.
	 */
	synchronized void setRoomName(String newName) {
		roomName = TextUtil.collapseSpaces( newName );
		users = new ArrayList();
		users.add( roomName );
	}

	/**
	 * With at least one client, rebuilds the adapter and click listener, shows the list and
	 * enables Run; otherwise shows the waiting text. Only when notifyClients is true are clients
	 * told about the list or the room trimmed.
	 */
	synchronized void refreshPlayerList(boolean notifyClients) {
		if ( users.size() > 1 ) {
			listAdapter = new ArrayAdapter( getApplicationContext() ,
					android.R.layout.simple_list_item_1 , users );
			userAdapter = new UserListAdapter( this, listAdapter );
			userList.setAdapter( userAdapter );
			userAdapter.notifyDataSetChanged();
			userList.setOnItemClickListener( new CreateItemClickListener(this) );
			userList.setVisibility( View.VISIBLE );
			waitingText.setVisibility( View.INVISIBLE );
			runButton.setEnabled( true );
			if ( notifyClients ) {
				DebugUtil.onFailure();
				// Over the limit, the last client is kicked repeatedly until users.size() equals
				// maxPlayers; no list message is broadcast on this path. Example: Domino (limit 4)
				// with the room and 5 clients kicks client 4, then client 3.
				if ( users.size() > maxPlayers ) {
					while ( users.size() > maxPlayers ) {
						AppState.sleepShort();
						// kickPlayer calls back here with notifyClients false, so this branch is not
						// entered again.
						kickPlayer( users.size() - 2 ); // users list giờ chỉ
						// còn tối đa maxPlayers
					}
				}
				else {
					// List message format: a space, the version code, then
					// ConnectionManager.formatListMessage of users and the game name.
					String message = " "
							+ AppState.versionCode
							+ ConnectionManager.formatListMessage( users ,
									AppState.selectedGame );
					sendMessage( message );
				}

			}
			else {
				DebugUtil.onFailure();
			}

		}
		else {
			userList.setVisibility( View.INVISIBLE );
			waitingText.setVisibility( View.VISIBLE );
			runButton.setEnabled( false );
		}
	}

	/**
	 * Removes client index from each list, using the +1 offset for users. Each removal is
	 * range-checked on its own, so a list that is too short is skipped instead of throwing. The
	 * connection is not touched here; kickPlayer removes it first.
	 */
	private synchronized void removeEntry(int index) {
		if ( index + 1 >= 0 && index + 1 < users.size() ) {
			users.remove( index + 1 );
		}
		if ( index >= 0 && index < keys.size() ) {
			keys.remove( index );
		}
		if ( index >= 0 && index < lengths.size() ) {
			lengths.remove( index );
		}
		if ( index >= 0 && index < messages.size() ) {
			messages.remove( index );
		}
	}

	/**
	 * Called from onCreate and onStart only while connection is null. netHandler is an instance
	 * field, so it already exists here even though it is declared below.
	 */
	private synchronized void initConnection() {
		/* Khởi tạo đối tượng connection = ConnectionManager */
		connection = new ConnectionManager( netHandler );
		sendBuffer = new StringBuffer( "" );
	}

	/**
	 * Receives the ConnectionManager's events for this activity.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler netHandler = new CreateHandler(this);

	/* Là phương thức bắt đầu game hiện lên để thi đấu */
	final synchronized void startGame() {
		// requestGame sets the chosen game's setup flag and AppState.turn. Then AppState.board is
		// replaced with a new board view, which gameLayout places in the new content view.
		requestGame();
		AppState.board = new GameBoardView( this, getApplicationContext() );
		// The old banner belongs to the layout being replaced, so it is destroyed and a new AdView
		// goes into the game layout.
		if ( adView != null )
			adView.destroy();
		adView = new AdView( this.getApplicationContext() );
		setContentView( gameLayout( this , adView ) );
		// Only the first call records the start time and launches the polling thread; later calls
		// rebuild only the board and the layout.
		if ( !started ) {
			AppState.startTime = System.currentTimeMillis();
			updateThread = new Thread( new PollingRunnable(this) );
			updateThread.start();
			started = true;
		}
	}

	/* The selected game's start request and first turn, the same on the host and the joiners. */
	static void requestGame() {
		// Sets up only the game whose name matches exactly; an unknown name requests nothing.
		if ( AppState.selectedGame.equals( "Chess" ) )
			CheckersGame.requestSetup();
		else if ( AppState.selectedGame.equals( "Vietnamese Chess" ) )
			XiangqiGame.requestSetup();
		else if ( AppState.selectedGame.equals( "Mandarin Square Capturing" ) )
			GameState.requestInit();
		else if ( AppState.selectedGame.equals( "Caro" ) )
			MiniGame.requestReset();
		else if ( AppState.selectedGame.equals( "Vietnamese Hexagon" ) )
			MiniGame2.requestReset();
		else if ( AppState.selectedGame.equals( "Domino" ) )
			CardGame.markNeedsLayout();
		else if ( AppState.selectedGame.equals( "99 Number" ) )
			NumberGame.requestReset();
		else if ( AppState.selectedGame.equals( "13 Cards" ) )
			CardGameManager.markNeedsInit();
		else if ( AppState.selectedGame.equals( "Reversi" ) )
			Reversi.requestInit();
		else if ( AppState.selectedGame.equals( "Bingo" ) )
			GameController.requestInit();
		else if ( AppState.selectedGame.equals( "Treasure" ) )
			TreasureGame.markNeedsSetup();
		// Sets the starting turn to 1 or 0 by game group; a name in neither group leaves
		// AppState.turn unchanged.
		if ( AppState.selectedGame.equals( "Chess" )
				|| AppState.selectedGame.equals( "Vietnamese Chess" )
				|| AppState.selectedGame.equals( "Vietnamese Hexagon" )
				|| AppState.selectedGame.equals( "99 Number" )
				|| AppState.selectedGame.equals( "Reversi" )
				|| AppState.selectedGame.equals( "Bingo" )
				|| AppState.selectedGame.equals( "Treasure" ) )
			AppState.turn = 1;
		else if ( AppState.selectedGame.equals( "Mandarin Square Capturing" )
				|| AppState.selectedGame.equals( "Caro" )
				|| AppState.selectedGame.equals( "Domino" )
				|| AppState.selectedGame.equals( "13 Cards" ) )
			AppState.turn = 0;
	}

	/* The board, with the banner under it where the game leaves room, the same on the host and the joiners. */
	static RelativeLayout gameLayout(Activity activity, AdView adView) {
		// The banner gets its size and the banner unit id from resources, and is pinned to the
		// bottom of the RelativeLayout.
		adView.setAdSize( AdSize.g );
		adView.setAdUnitId( activity.getResources()
				.getString( R.string.banner_ad_unit_id ) );
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT ,
				RelativeLayout.LayoutParams.WRAP_CONTENT );
		params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
		adView.setLayoutParams( params );

		RelativeLayout main = new RelativeLayout( activity );
		// The board is added first, so a banner added later is drawn over the board's bottom edge.
		main.addView( AppState.board );
		if ( AppState.selectedGame.equals( "Caro" )
				|| AppState.selectedGame.equals( "Domino" )
				|| AppState.selectedGame.equals( "99 Number" )
				|| AppState.selectedGame.equals( "13 Cards" )
				|| AppState.selectedGame.equals( "Reversi" )
				|| AppState.selectedGame.equals( "Bingo" )
				|| AppState.selectedGame.equals( "Treasure" ) )
			main.addView( adView );
		else if ( AppState.selectedGame.equals( "Chess" )
				|| AppState.selectedGame.equals( "Vietnamese Chess" )
				|| AppState.selectedGame.equals( "Vietnamese Hexagon" ) ) {
			// For the chess-style boards, the board height is estimated from the screen size and
			// the glyph heights, and the banner is added only if more than 100 px would remain
			// below it.
			AppState.screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
			AppState.screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
			GameBoardView.setPieceSizes();
			GameBoardView.setBaseScale();
			int keyHeight = CardRenderer.maxGlyphHeight( KeyAtlas.createKeyRects() ,
					"Q" );
			int buttonHeight = CardRenderer.scaledGlyphHeight( CardRenderer.toggleScale ,
					ButtonAtlas.createButtonRects() , "on" );
			// boardLen is the largest of 50, the "on" button height and the "Q" key height.
			// Example with boardLen 120 on a 1080x1920 screen, Chess: square = min(135, 225) =
			// 135, height = 120 + 1080 = 1200, leaving 720 px, so the banner is added.
			int margin = Math.max( 50, buttonHeight );
			int boardLen = Math.max( margin, keyHeight );
			int boardHeight = AppState.screenHeight;
			if ( AppState.selectedGame.equals( "Vietnamese Hexagon" ) ) {
				int pad = Math.min( AppState.screenWidth / 6 ,
						( AppState.screenHeight - boardLen ) / 6 );
				int fullHeight = boardLen + pad * 5;
				boardHeight = fullHeight + pad / 2;
			}
			else if ( AppState.selectedGame.equals( "Chess" ) ) {
				int boardSerSize = Math.min( AppState.screenWidth / 8 ,
						( AppState.screenHeight - boardLen ) / 8 );
				boardHeight = boardLen + boardSerSize * 8;
			}
			else if ( AppState.selectedGame.equals( "Vietnamese Chess" ) ) {
				// Vietnamese Chess, same example: square = min(108, 163) = 108, full = 1200, plus
				// half a square gives 1254, leaving 666 px.
				int boardSerSize = Math.min( AppState.screenWidth / 10 ,
						( AppState.screenHeight - boardLen ) / 11 );
				int fullHeight = boardLen + boardSerSize * 10;
				boardHeight = fullHeight + boardSerSize / 2;
			}
			int bottomSpace = AppState.screenHeight - boardHeight;
			if ( bottomSpace > 100 ) {
				main.addView( adView );
			}
		}
		// The banner is loaded even when it was not added to the layout.
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(
				"DCD67FB60627498A2EFFAA6B12993E79" ).build();
		adView.loadAd(adRequest );
		return main;
	}

	/**
	 * Shows the same long toast twice, then the search term on its own.
	 */
	void showOldestVersion() {
		DebugUtil.showLongToast( "Oldest version - Open Play Store app and search pub:Sample Studio" ,
				getApplicationContext() );
		DebugUtil.showLongToast( "Oldest version - Open Play Store app and search pub:Sample Studio" ,
				getApplicationContext() );
		DebugUtil.showLongToast( "pub:Sample Studio" , getApplicationContext() );
	}

	void showDifferentVersion() {
		DebugUtil.showLongToast( "Difference version - So some feature not good!!!" ,
				getApplicationContext() );
		DebugUtil.showLongToast( "Difference version - So some feature not good!!!" ,
				getApplicationContext() );
	}

	/**
	 * Finishes the activity on every call; only the toast is limited to one showing.
	 */
	void warnOldVersion() {
		if ( !oldVersionWarned ) {
			oldVersionWarned = true;
			DebugUtil.showShortToast( "This is old version so some feature not good. Please update it!!!" ,
					getApplicationContext() );
		}
		finish();
	}

	/**
	 * Same shape as warnOldVersion, with a different message.
	 */
	void requireUpdate() {
		if ( !oldVersionWarned ) {
			oldVersionWarned = true;
			DebugUtil.showShortToast( "Please update it for play that game!!! This is old version." ,
					getApplicationContext() );
		}
		finish();
	}

	/* Là phương thức const khởi tạo */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView, so the window flags are set
		// before the layout is inflated.
		super.onCreate( savedInstanceState );
		/* full man hinh */
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN ,
				WindowManager.LayoutParams.FLAG_FULLSCREEN );
		/* Full ứng dụng ko có title */
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		/* giữ màn hình k tắt */
		setContentView( R.layout.create );
		/* Tạo giao diện màn hình */
		started = false;
		// A new SoundManager is stored in shared AppState each time the activity is created.
		AppState.sound = new SoundManager( getApplicationContext() );
		adView = (AdView)findViewById( R.id.adView );
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(
				"DCD67FB60627498A2EFFAA6B12993E79" ).build();
		adView.loadAd( adRequest );
		interstitialAd = new InterstitialAd( this );
		// A failure to set the unit id is logged and onCreate carries on; onResume sets the id
		// again if loading then throws.
		try {
			interstitialAd.setAdUnitId( getResources().getString( R.string.banner_ad_unit_id ) );
		}
		catch (IllegalStateException e) {
			DebugUtil.formatThrowable( e );
			DebugUtil.onFailure();
		}
		vibrator = (Vibrator)getSystemService( Context.VIBRATOR_SERVICE );
		// The connection is created here only if onStart or an earlier call has not already done
		// so.
		if ( connection == null ) {
			initConnection();
		}
		userList = (ListView)findViewById( R.id.listUser );
		// Long-pressing a row opens the Up, Down and Kick menu handled in onContextItemSelected.
		registerForContextMenu( userList );
		waitingText = (TextView)findViewById( R.id.waiting );
		runButton = (Button)findViewById( R.id.run );
		gameNameView = (TextView)findViewById( R.id.gameName );
		gameIcon = (ImageView)findViewById( R.id.iconGame );
		// The title shows the game name as stored, and the icon is picked by exact name; an
		// unknown name leaves the icon's background unchanged.
		gameNameView.setText( AppState.selectedGame );
		if ( AppState.selectedGame.equals( "Vietnamese Chess" ) )
			gameIcon.setBackgroundResource( R.drawable.vn_chess );
		else if ( AppState.selectedGame.equals( "Chess" ) )
			gameIcon.setBackgroundResource( R.drawable.chess );
		else if ( AppState.selectedGame.equals( "Mandarin Square Capturing" ) )
			gameIcon.setBackgroundResource( R.drawable.mandarin_square );
		else if ( AppState.selectedGame.equals( "Caro" ) )
			gameIcon.setBackgroundResource( R.drawable.caro );
		else if ( AppState.selectedGame.equals( "Vietnamese Hexagon" ) )
			gameIcon.setBackgroundResource( R.drawable.hexagon );
		else if ( AppState.selectedGame.equals( "Domino" ) )
			gameIcon.setBackgroundResource( R.drawable.domino );
		else if ( AppState.selectedGame.equals( "99 Number" ) )
			gameIcon.setBackgroundResource( R.drawable.number );
		else if ( AppState.selectedGame.equals( "13 Cards" ) )
			gameIcon.setBackgroundResource( R.drawable.icon_cards );
		else if ( AppState.selectedGame.equals( "Reversi" ) )
			gameIcon.setBackgroundResource( R.drawable.reversi );
		else if ( AppState.selectedGame.equals( "Bingo" ) )
			gameIcon.setBackgroundResource( R.drawable.bingo );
		else if ( AppState.selectedGame.equals( "Treasure" ) )
			gameIcon.setBackgroundResource( R.drawable.treasure );
		wifiManager = (WifiManager)getBaseContext().getSystemService(
				Context.WIFI_SERVICE );
		// Two-player games and the four-player card games set the limit; games in neither group
		// keep the default of 2.
		if ( AppState.selectedGame.equals( "Chess" )
				|| AppState.selectedGame.equals( "Vietnamese Chess" )
				|| AppState.selectedGame.equals( "Vietnamese Hexagon" )
				|| AppState.selectedGame.equals( "Mandarin Square Capturing" )
				|| AppState.selectedGame.equals( "Caro" )
				|| AppState.selectedGame.equals( "99 Number" )
				|| AppState.selectedGame.equals( "Treasure" ) )
			maxPlayers = 2;
		else if ( AppState.selectedGame.equals( "Domino" )
				|| AppState.selectedGame.equals( "13 Cards" ) ) {
			maxPlayers = 4;
		}


	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu( menu , v , menuInfo );
		// Only the player list gets the menu.
		if ( v.getId() == R.id.listUser ) {
			getMenuInflater().inflate( R.menu.menu_list , menu );
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Row 0 is the room itself, so row pos is client pos-1 in the connection and key order.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)item
				.getMenuInfo();
		int pos = info.position;
		switch ( item.getItemId() ) {
			case R.id.up:
				// Row 1 is the first client, which cannot move above the host, so Up needs pos >
				// 1. Example: pos 3 swaps clients 2 and 1, then broadcasts the new list and
				// redraws.
				if ( pos > 1 ) {
					swapEntries( pos - 1 , -1 );
					String message = " "
							+ AppState.versionCode
							+ ConnectionManager.formatListMessage( users ,
							AppState.selectedGame );
					sendMessage( message );
					userAdapter.notifyDataSetChanged();
				}
				else {
					DebugUtil.showShortToast( "Host alway top!" ,
							getApplicationContext() );
				}
				DebugUtil.onFailure();
				return true;
			case R.id.down:
				// The host row and the last row cannot move down, so index+1 is always a client
				// when swapEntries runs.
				if ( pos == 0 ) {
					DebugUtil.showShortToast( "Host alway top!" ,
							getApplicationContext() );
				}
				else if ( pos == users.size() - 1 ) {
					DebugUtil.showShortToast( "It's the end of list!" ,
							getApplicationContext() );
				}
				else {
					/* host move this guy down */
					swapEntries( pos - 1 , 1 );
					String message = " "
							+ AppState.versionCode
							+ ConnectionManager.formatListMessage( users ,
							AppState.selectedGame );
					sendMessage( message );
					userAdapter.notifyDataSetChanged();
				}
				DebugUtil.onFailure();
				return true;
			case R.id.kick:
				// Row 0 is refused; any other row kicks client pos-1.
				if ( pos == 0 ) {
					DebugUtil.showShortToast( "Can not kick my self!" ,
							getApplicationContext() );
				}
				else {
					kickPlayer( pos - 1 );
				}
				DebugUtil.onFailure();
				return true;
			default:
				return super.onContextItemSelected( item );
		}
	}

	/* chọn back trước khi run xong */
	public void ClickBack(View view) {
		// Ends the room; finish may show the interstitial first.
		finish();
	}

	public void ClickRun(View view) {
		// Only runs when the connection reports state 3. The server stops accepting, the limit is
		// recomputed, extra clients are trimmed from the end, and " N <startGame text>" is
		// broadcast, where N counts the room entry. Example: Domino with the room and 3 clients
		// sends " 4 " and then the text.
		if ( ConnectionManager.state == 3 ) {
			connection.stopServer();
			if ( AppState.selectedGame.equals( "Chess" )
					|| AppState.selectedGame.equals( "Vietnamese Chess" )
					|| AppState.selectedGame.equals( "Vietnamese Hexagon" )
					|| AppState.selectedGame.equals( "Mandarin Square Capturing" )
					|| AppState.selectedGame.equals( "Caro" )
					|| AppState.selectedGame.equals( "99 Number" )
					|| AppState.selectedGame.equals( "Treasure" ) ) {
				maxPlayers = 2;
			}
			else if ( AppState.selectedGame.equals( "Domino" )
					|| AppState.selectedGame.equals( "13 Cards" ) ) {
				maxPlayers = 4;
			}
			while ( users.size() > maxPlayers ) {
				AppState.sleepShort();
				kickPlayer( users.size() - 2 ); // users list giờ chỉ còn
				// tối đa maxPlayers
			}
			sendMessage( " " + users.size() + " "
					+ getResources().getString( R.string.startGame ) );

		}
		else {
			DebugUtil.showLongToast( "Can not Run!!!" ,
					getApplicationContext() );
		}
	}

	/**
	 * Only asks the connection to send its ready message.
	 */
	public final synchronized void stopConnection() {
		connection.sendReadyMessage();
	}

	/**
	 * index is a client index, valid from 0 to users.size()-2; anything else does nothing.
	 */
	public final synchronized void kickPlayer(int index) {
		DebugUtil.onFailure();
		if ( index >= 0 && index < users.size() - 1 ) {
			// The connection is removed before the kick notice is broadcast and before the
			// per-client lists shrink, so all stay aligned.
			connection.removeConnection( index );
			// Spaces in the name become "~`%", so the message stays split on spaces. Example: "An
			// Binh" is sent as " An~`%Binh hdh_send_kick_hdh".
			String message = " " + ( (String)users.get( index + 1 ) ).replaceAll( " " ,
					"~`%" ) + " hdh_send_kick_hdh";
			sendMessage( message );
			removeEntry( index );
			// Calls back with notifyClients false, so the trimming loop in refreshPlayerList
			// cannot run again from here.
			refreshPlayerList( false );
			// Once a card game is underway or its layout or init is done, the kicked player's hand
			// is dropped by the same index.
			if ( AppState.selectedGame.equals( "Domino" ) ) {
				if ( !CardGame.isLayoutPending() || started
						|| AppState.hintShown )
					CardGame.removeOpponentHand( index );
			}

			else if ( AppState.selectedGame.equals( "13 Cards" ) ) {
				if ( !CardGameManager.isInitPending() || started
						|| AppState.hintShown )
					CardGameManager.removeHand( index );
			}
		}

	}

	/**
	 * Sends a message to all connected clients.
	 *
	 * @param message A string of text to send.
	 */
	public final synchronized void sendMessage(String message) {
		// Check that we're actually connected before trying anything
		if ( connection.getState() == 3 ) {
			// Check that there's actually something to send
			if ( message.length() > 0 ) {
				// Get the message bytes and tell the connection to write
				byte[] send = message.getBytes();
				// getBytes uses the platform default charset.
				connection.broadcast( send );
				// Reset out string buffer to zero
				sendBuffer.setLength( 0 );
			}
		}
	}

	/**
	 * Like sendMessage but to one connection index; the message is dropped silently unless the
	 * state is 3 and the message is non-empty.
	 */
	public final synchronized void sendMessageTo(String message,
	                                             int index) {
		if ( connection.getState() == 3 ) {
			if ( message.length() > 0 ) {
				byte[] send = message.getBytes();
				connection.sendBytesTo( send , index );
				sendBuffer.setLength( 0 );
			}

		}
	}

	public final synchronized void setLocked(boolean lock) {
		this.locked = lock;
	}

	public final synchronized void lock() {
		locked = true;
	}

	public final synchronized boolean isLocked() {
		return locked;
	}

	/**
	 * Vibrates for 1500 ms.
	 */
	public final void vibrateDevice() {
		vibrator.vibrate( 1500 );
	}

	/**
	 * Returns the list itself, so callers read it outside this lock.
	 */
	public final synchronized ArrayList getUsers() {
		return users;
	}

	public final synchronized String getRoomName() {
		return roomName;
	}

	@Override
	public void finish() {
		// Every finish path, including the version warnings and Back, shows the interstitial if
		// one has loaded.
		if ( interstitialAd != null && interstitialAd.isLoaded() ) {
			interstitialAd.show();
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Clears the shared hint flag, closes every client, stops sound, interrupts the polling
		// thread, then switches the hotspot off and Wi-Fi back on before freeing the banner.
		DebugUtil.onFailure();
		AppState.hintShown = false;
		// Close all client connections
		if ( connection != null )
			connection.disconnectAll();
		if ( AppState.sound != null )
			AppState.sound.stopPlayers();
		if ( updateThread != null )
			updateThread.interrupt();
		started = false;
		ConnectionManager.setHotspotEnabled(getApplicationContext(),false);
		wifiManager.setWifiEnabled(true );
		if(adView != null) {
			adView.removeAllViews();
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		// The hardware Back key is not passed to super, so the default back handling is skipped;
		// the layout's back button calls finish instead.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			return false;
		}
		else {
			return super.onKeyDown( keyCode , event );
		}
	}

	/* The selected game's pause hook, the same on the host and the joiners. */
	static void pauseGame() {
		// Mutes only the game whose name matches exactly.
		if ( AppState.selectedGame.equals( "Chess" ) )
			CheckersGame.muteSound();
		else if ( AppState.selectedGame.equals( "Vietnamese Chess" ) )
			XiangqiGame.muteSound();
		else if ( AppState.selectedGame.equals( "Mandarin Square Capturing" ) )
			GameState.disableSound();
		else if ( AppState.selectedGame.equals( "Caro" ) )
			MiniGame.disableSound();
		else if ( AppState.selectedGame.equals( "Vietnamese Hexagon" ) )
			MiniGame2.muteSound();
		else if ( AppState.selectedGame.equals( "Domino" ) )
			CardGame.muteSound();
		else if ( AppState.selectedGame.equals( "99 Number" ) )
			NumberGame.muteSound();
		else if ( AppState.selectedGame.equals( "13 Cards" ) )
			CardGameManager.muteSound();
		else if ( AppState.selectedGame.equals( "Reversi" ) )
			Reversi.muteSound();
		else if ( AppState.selectedGame.equals( "Bingo" ) )
			GameController.muteSound();
		else if ( AppState.selectedGame.equals( "Treasure" ) )
			TreasureGame.disableMusic();
	}

	@Override
	protected void onPause() {
		// Sound is stopped and muted only after the game has started; the room screen has nothing
		// to pause.
		if ( started ) {
			AppState.sound.stopPlayers();
			AppState.sound.soundEnabled = false;
			pauseGame();
		}
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public synchronized void onResume() {
		// The server is started only while the connection reports state 0.
		super.onResume();
		if ( connection != null
				&& connection.getState() == 0 ) {
			connection.startServer(getApplicationContext());
			DebugUtil.onFailure();
		}
		// Background music comes back only once a game has started.
		if ( started )
			AppState.sound.playBackground();
		// An interstitial is requested whenever none has loaded. If loading throws, the unit id is
		// set and the error logged, and the next onResume tries again.
		if (interstitialAd != null && !interstitialAd.isLoaded()) {
			AdRequest adRequest = new AdRequest.Builder().addTestDevice(
					"DCD67FB60627498A2EFFAA6B12993E79" ).build();
			try {
				interstitialAd.loadAd( adRequest );
			}
			catch (IllegalStateException e) {
				interstitialAd.setAdUnitId( getResources().getString( R.string.banner_ad_unit_id ) );
				DebugUtil.formatThrowable(e);
				DebugUtil.onFailure();
			}
		}
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Covers the case where onCreate has not built the connection; both paths create it only
		// when it is null.
		if ( connection == null )
			initConnection();
	}

}
