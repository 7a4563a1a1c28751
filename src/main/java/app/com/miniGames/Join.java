/*
 * Runs the joining side of a room. onCreate builds the room screen, reads the host address from
 * the launching Intent and makes one ConnectionManager that reports to netHandler, and onResume
 * connects while the game has not started. The handlers call back into refreshPlayerList,
 * sendJoinRequest, startGame and the version warnings, and outgoing text always leaves through
 * sendMessage, tagged with roomName. startGame swaps in the game layout and starts one ticker
 * thread, while the lock flag is the turn flag the games read through isLocked and setLocked.
 * onDestroy disconnects, stops the sound and interrupts that thread.
 */
package app.com.miniGames;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import app.dravelia.SoundManager;
import app.dravelia.TextUtil;
import com.game.session.AppState;
import com.game.session.DebugUtil;
import hdh.com.game.GameBoardView;
import hdh.com.wifi.ConnectionManager;

import java.util.ArrayList;

/* Join: phòng chơi phía client, nối tới host mà JoinServerRunnable đưa địa chỉ */
public class Join extends Activity {

	private Vibrator vibrator;

	private TextView waitingText;

	ListView userList;

	private TextView gameNameView;

	private InterstitialAd interstitialAd;

	private AdView adView;

	/**
	 * Limits the old-version toast to once per activity; warnOldVersion and requireUpdate still
	 * finish the activity every time they are called.
	 */
	boolean oldVersionWarned = false;

	/* join connects to the host, whose address JoinServerRunnable hands on */
	ConnectionManager connection = null;

	/**
	 * Null when the Intent carries no such extra; onResume passes it to connect.
	 */
	private String serverAddress;

	/**
	 * Set by startGame once the game layout is up; it stops onResume from reconnecting and
	 * ClickBack from sending quit, and switches onPause and onResume to handling game sound.
	 */
	boolean started = false;

	@SuppressLint("HandlerLeak")
	Handler redrawHandler = new JoinHandler( this );

	/* the host first, then the clients, as the host lists them */
	ArrayList users = new ArrayList<>();

	/* this device's own name, as the host assigned it */
	String roomName = "";

	boolean locked = false;

	/* length and text of the last accepted message; -1 and "" before the first */
	int lastLength = -1;

	String lastMessage = "";

	/**
	 * The ProgressTicker thread started by startGame; onDestroy interrupts it.
	 */
	private Thread updateThread = null;

	@SuppressLint("HandlerLeak")
	private final Handler netHandler = new JoinHandler2( this );

	/**
	 * onCreate and onStart each call this only while connection is null, so one manager, bound to
	 * netHandler, serves the whole activity.
	 */
	private synchronized void initConnection() {
		connection = new ConnectionManager( netHandler );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN ,
				WindowManager.LayoutParams.FLAG_FULLSCREEN );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		setContentView( R.layout.create );
		// The create layout is shared with the host screen; its run view is hidden here, as only
		// the host runs the game.
		findViewById( R.id.run ).setVisibility( View.GONE );
		started = false;
		// A new SoundManager replaces whatever AppState held, so game sound belongs to this room.
		AppState.sound = new SoundManager( getApplicationContext() );
		adView = (AdView)findViewById( R.id.adView );
		adView.loadAd( new AdRequest.Builder().build() );
		interstitialAd = new InterstitialAd( this );
		interstitialAd.setAdUnitId( getResources().getString( R.string.banner_ad_unit_id ) );
		vibrator = (Vibrator)getSystemService( Context.VIBRATOR_SERVICE );
		serverAddress = getIntent().getStringExtra( "hdh MiniGames - indentify of server device" );
		if ( connection == null ) {
			initConnection();
		}
		userList = (ListView)findViewById( R.id.listUser );
		waitingText = (TextView)findViewById( R.id.waiting );
		gameNameView = (TextView)findViewById( R.id.gameName );
	}

	/* Là phương thức bắt đầu game, khi host gửi lệnh startGame */
	final synchronized void startGame() {
		Create.requestGame();
		AppState.board = new GameBoardView( this, getApplicationContext() );
		// The content view is about to be replaced by the game layout, so the old banner is
		// destroyed and a new AdView is handed to gameLayout.
		if ( adView != null )
			adView.destroy();
		adView = new AdView( this.getApplicationContext() );
		setContentView( Create.gameLayout( this , adView ) );
		// started keeps a second startGame from adding another ticker thread; AppState.startTime
		// marks the start that the games measure their 90-minute limit from.
		if ( !started ) {
			AppState.startTime = System.currentTimeMillis();
			updateThread = new Thread( new ProgressTicker( this ) );
			updateThread.start();
			started = true;
		}
	}

	/* The list message has just set AppState.selectedGame. */
	synchronized void refreshPlayerList() {
		// With only the host listed there is nothing to show, so the waiting text stays until a
		// second entry arrives.
		if ( users.size() > 1 ) {
			userList.setAdapter( new UserListAdapter( this , new ArrayAdapter(
					getApplicationContext() , android.R.layout.simple_list_item_1 , users ) ) );
			userList.setVisibility( View.VISIBLE );
			waitingText.setVisibility( View.INVISIBLE );
		}
		gameNameView.setText( AppState.selectedGame );
	}

	/* Connected: ask the host for a place, under this phone's name. */
	void sendJoinRequest(String name) {
		// Spaces in the name become ~`% so it stays one space-separated field: with a versionCode
		// of 5, "Red Phone" is sent as " 5 Red~`%Phone hdh_send_list_user_hdh".
		sendMessage( " " + AppState.versionCode + " "
				+ TextUtil.collapseSpaces( name ).replaceAll( " " , "~`%" ) + " hdh_send_list_user_hdh" );
	}

	/* A client has nothing to recover from a lost or bad message. */
	void missedPackets() {
		DebugUtil.onFailure();
	}

	void showOldestVersion() {
		DebugUtil.showLongToast( "Oldest version - Open Play Store app and search pub:Sample Studio" ,
				getApplicationContext() );
	}

	void showDifferentVersion() {
		DebugUtil.showLongToast( "Difference version - So some feature not good!!!" ,
				getApplicationContext() );
	}

	void warnOldVersion() {
		if ( !oldVersionWarned ) {
			oldVersionWarned = true;
			DebugUtil.showShortToast( "This is old version so some feature not good. Please update it!!!" ,
					getApplicationContext() );
		}
		finish();
	}

	void requireUpdate() {
		if ( !oldVersionWarned ) {
			oldVersionWarned = true;
			DebugUtil.showShortToast( "Please update it for play that game!!! This is old version." ,
					getApplicationContext() );
		}
		finish();
	}

	/* Leaving the room before the game starts tells the host. */
	public void ClickBack(View view) {
		// As in sendJoinRequest, spaces in roomName become ~`% so the quit message names this
		// device in one field.
		if ( !started )
			sendMessage( " " + roomName.replaceAll( " " , "~`%" ) + " hdh_send_quit_hdh" );
		finish();
	}

	public final synchronized void stopConnection() {
		connection.sendReadyMessage();
	}

	/**
	 * Sends a message to the host, under this device's name.
	 */
	public final synchronized void sendMessage(String message) {
		// Messages go out only in connection state 3 and when non-empty, and are otherwise dropped
		// without notice; setOwnName runs before every broadcast, so the current roomName goes
		// with each message.
		if ( connection.getState() == 3 && message.length() > 0 ) {
			connection.setOwnName( roomName );
			connection.broadcast( message.getBytes() );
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

	public final void vibrateDevice() {
		vibrator.vibrate( 1500 );
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public final synchronized ArrayList getUsers() {
		return users;
	}

	public final synchronized String getRoomName() {
		return roomName;
	}

	@Override
	public void finish() {
		// The interstitial shows only if it has finished loading; onResume starts that load.
		if ( interstitialAd != null && interstitialAd.isLoaded() ) {
			interstitialAd.show();
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		AppState.hintShown = false;
		// The connection is closed before the sound and the ticker thread are stopped, and started
		// is cleared before the banner is released.
		if ( connection != null )
			connection.disconnectAll();
		if ( AppState.sound != null )
			AppState.sound.stopPlayers();
		if ( updateThread != null )
			updateThread.interrupt();
		started = false;
		if ( adView != null ) {
			adView.removeAllViews();
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		// Returning false without calling super keeps Back from reaching the default handling, so
		// the room is left only through ClickBack or the game's own quit.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			return false;
		}
		return super.onKeyDown( keyCode , event );
	}

	@Override
	protected void onPause() {
		// Game sound is stopped and disabled only once the game has started; before that no game
		// sound plays.
		if ( started ) {
			AppState.sound.stopPlayers();
			AppState.sound.soundEnabled = false;
			Create.pauseGame();
		}
		if ( adView != null ) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// Connects only in state 0 and before the game starts, so coming back to a running game
		// never reconnects.
		if ( connection != null && connection.getState() == 0 && !started )
			connection.connect( getApplicationContext() , serverAddress );
		if ( started )
			AppState.sound.playBackground();
		if ( interstitialAd != null && !interstitialAd.isLoaded() )
			interstitialAd.loadAd( new AdRequest.Builder().build() );
		if ( adView != null ) {
			adView.resume();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Recreates the manager if it is missing when the activity becomes visible.
		if ( connection == null )
			initConnection();
	}
}
