/*
 * Static fields hold the shared game session: screen, turn, score, history and sound state, plus
 * the selected game name that sound code uses to pick asset folders. Nothing guards these fields
 * except playMusic, which is synchronized on the class and starts background music through the
 * shared SoundManager only when it isn't already playing.
 */
package com.game.session;

import android.annotation.SuppressLint;

import app.dravelia.SoundManager;

import hdh.com.game.GameBoardView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

public final class AppState {

	public static int versionCode = 1;

	/**
	 * SimpleDateFormat keeps internal state while formatting, so these shared instances need
	 * outside locking if several threads use them.
	 */
	@SuppressLint("SimpleDateFormat")
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	@SuppressLint("SimpleDateFormat")
	public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

	public static String title = "";
	public static String dataDir = "";
	public static String cacheDir = "";

	public static String resultText = "";
	public static String statusText = "";

	public static int selectedIndex = -1;
	public static int previousIndex = -1;

	public static int moveIndex = -1;

	public static boolean rematch = false;
	public static boolean hostWon = false;
	public static boolean hostLost = false;

	public static boolean gameOver = false;
	public static boolean hintShown = false;

	public static GameBoardView board;

	public static int currentLevel = -1;

	public static SoundManager sound;

	public static long startTime = -1L;
	public static int score = 0;

	public static final ArrayList gameNames = new ArrayList(Arrays.asList(new String[] {
			"Chess", "Vietnamese Chess", "Caro", "Mandarin Square Capturing", "Vietnamese Hexagon", "Domino",
			"99 Number", "13 Cards", "Reversi", "Bingo", "Treasure" }));

	/**
	 * SoundManager compares this by exact string to pick sound folders, so it must stay non-null,
	 * and only exact matches get their own sounds.
	 */
	public static String selectedGame = "Chess";

	public static String vendor = "acme";

	public static int turn = 0;
	public static int screenWidth = 480, screenHeight = 800;

	public static boolean showTimer = false;

	public static int moveCount = 0;
	public static ArrayList history = new ArrayList();
	public static final String[] ringtoneDirs = { "/system/media/audio/ringtones",
			"/system/media/audio/alarms", "/system/media/audio/notifications" };
	public static final String[] audioExtensions = { ".mp3", ".m4a", ".wma", ".wav", ".ogg" };
	public static boolean musicOn = false;

	public static int retryCount = 0;
	public static ArrayList pieces = new ArrayList();
	public static ArrayList pendingActions = new ArrayList();
	public static int dragIndex = 0;
	public static int lastTouchId = -1;
	public static long lastTime = -1L;

	public static void sleepShort() {
		sleep(50L);
	}

	/**
	 * An interrupt ends the sleep early and is swallowed; Thread.sleep clears the interrupted
	 * status before throwing, so callers can't see it.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			e.getMessage();
			DebugUtil.onFailure();
		}
	}

	// Starts the background music unless it is already playing.
	public static synchronized void playMusic(boolean start) {
		if (start && sound != null) {
			boolean alreadyPlaying = false;
			// A muted manager never counts as playing, so playBackground is still called and then
			// returns after clearing playing.
			if (!sound.isMuted() && sound.playing) {
				alreadyPlaying = true;
			}
			if (!alreadyPlaying)
				sound.playBackground();
		}
	}
}
