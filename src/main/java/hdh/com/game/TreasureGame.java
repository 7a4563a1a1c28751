/*
 * Plays one treasure round at a time from static state: update acts on the last tap and draw
 * paints the same state. While needsSetup is set, update only runs setup, which deals this phone's
 * row and clears the round; the joiner then sends its row, while the host calls startPlay only if
 * orderReceived is already set and otherwise sets it, so play begins once both rows are known.
 * Picks go out as play messages, judge settles every pick on the host only, and setGameResult
 * records the outcome. CONTINUE, via reset, and quit both go through markNeedsSetup, so the next
 * update lays out a new round.
 */
package hdh.com.game;

import android.graphics.Rect;

import app.dravelia.CardRenderer;
import app.dravelia.Point;
import com.game.session.AppState;

import java.util.Random;

/**
 * Treasure for two phones, in Bingo's frame (GameController): the vertical asset set, no turn
 * timer, the host judging. Each phone hides the thirteen items of the treasure sheet, one of each
 * in a random order, in one row; so N is 26. An item's value is its index in ITEMS: 0..8 the nine
 * treasures (5 the chests), 9..12 the four hazards. cells[0] holds the values and cells[1] -1 for
 * a covered cell (drawn as the mark) or 0 for an opened one (drawn as its item); cells 0..12 are
 * this phone's row (drawn lower), 13..25 the opponent's (drawn above it). The players take turns to open one cell of the opponent's row:
 * the chests win, a hazard loses, any other treasure passes the turn. The host judges both
 * players' picks and tells the joiner the end. The loser of a round picks first in the rematch.
 */
public final class TreasureGame {
	private static final String[] ITEMS = { "ruby", "gold", "ducat", "bag", "cash", "chests", "box", "diamond",
			"gemstone", "skull", "cranium", "bomb", "gunpowder" };
	/**
	 * HALF is the row length, 13; with CHESTS at 5 and HAZARD at 9, a value v ends the round
	 * exactly when v is 5 or v is 9 or more.
	 */
	private static final int CHESTS = 5, HAZARD = 9, HALF = ITEMS.length;

	/**
	 * setup fills only this phone's half of cells[0]; the values of cells 13..25 are never written
	 * in this class.
	 */
	public static int[][] cells = new int[2][2 * HALF];
	/**
	 * On the host, setup sets this when its own row is ready before startPlay can run; startPlay
	 * and markNeedsSetup clear it.
	 */
	public static boolean orderReceived = false;
	/**
	 * Set by startPlay on the host and cleared by pick and setup; taps on the opponent's row count
	 * only while it is true.
	 */
	public static boolean myTurn = false;
	/**
	 * This round's end; AppState.gameOver instead marks a lost opponent and brings up
	 * DISCONNECT!!! and QUIT.
	 */
	public static boolean gameOver = false;
	public static boolean playerWon = false;

	/**
	 * True from class load, so the first update runs setup; draw paints nothing while it is set.
	 */
	private static boolean needsSetup = true;
	private static boolean musicOn = true;
	private static boolean confirmingQuit = false;
	/**
	 * Set once a round has ended 90 minutes after AppState.startTime; it hides CONTINUE and shows
	 * LONG TIME PLAY!!!.
	 */
	private static boolean longPlay = false;
	/**
	 * Hit and draw areas of the 26 cells, rebuilt by setup from the screen size.
	 */
	private static Rect[] cellRects = new Rect[2 * HALF];
	private static Rect musicRect, exitRect, quitRect, yesRect, noRect, continueRect;

	public static synchronized void markNeedsSetup() {
		needsSetup = true;
		orderReceived = false;
	}

	public static void disableMusic() {
		musicOn = false;
	}

	/** Host: both orders are known. Sends its own with the first-turn flag (1 = the host picks first). */
	public static void startPlay() {
		orderReceived = false;
		// In a rematch the host moves first after losing (hostLost gives 1); otherwise nextInt(2)
		// draws 0 or 1 evenly.
		int first = AppState.rematch ? (AppState.hostLost ? 1 : 0) : new Random().nextInt(2);
		AppState.rematch = false;
		myTurn = first == 1;
		// The flag leads the message: a host that moves first sends " 1" followed by the order
		// text of its row.
		AppState.board.createScreen.sendMessage(" " + first + order());
	}

	/** Host: the joiner opened the host's own cell col. */
	public static void applyMove(int col) {
		if (gameOver)
			return;
		// The joiner's pick is opened before judging, so draw shows the item even when it ends the
		// round.
		cells[1][col] = 0;
		// judge returns true when the round ended, leaving myTurn false; otherwise the turn comes
		// back to the host.
		myTurn = !judge(col);
	}

	/** 1 is a win and 0 is a loss. A host win also resets currentLevel to 0. */
	public static void setGameResult(int result) {
		gameOver = true;
		playerWon = result == 1;
		AppState.sound.playResult(playerWon);
		// createScreen is null on the joiner, so only a winning host resets currentLevel.
		if (playerWon && AppState.board.createScreen != null)
			AppState.currentLevel = 0;
	}

	/** Rematch: the next update lays out a new round; AppState.rematch and hostLost are kept. */
	public static void reset() {
		markNeedsSetup();
	}

	public static synchronized void update() {
		// The player count comes from whichever screen this side runs: createScreen on the host,
		// joinScreen on the joiner.
		int users = AppState.board.createScreen != null ? AppState.board.createScreen.getUsers().size()
				: AppState.board.joinScreen.getUsers().size();
		if (needsSetup) {
			setup();
			// setup has already reset the touch, so returning here drops that frame's input.
			return;
		}
		AppState.playMusic(musicOn);
		// Fewer than two players marks a disconnect; from then on only QUIT reacts, leaving
		// without a prompt.
		if (users < 2 || AppState.gameOver) {
			AppState.gameOver = true;
			if (tapped(quitRect))
				quit();
		} else {
			// The host starts once both phones have loaded (one entry each in items).
			if (!AppState.showTimer && AppState.board.createScreen != null && AppState.board.items.size() >= 2) {
				AppState.board.createScreen.sendMessage(" hdh_LOADING_IS_DONE_hdh");
				AppState.showTimer = true;
			}
			if (confirmingQuit) {
				if (tapped(yesRect))
					quit();
				else if (tapped(noRect))
					confirmingQuit = false;
			} else if (tapped(exitRect)) {
				confirmingQuit = true;
			} else if (AppState.showTimer) {
				// Only the host offers CONTINUE, only after the round has ended and not past the
				// 90-minute limit.
				if (AppState.board.createScreen != null && gameOver && !longPlay && tapped(continueRect)) {
					AppState.board.createScreen.sendMessage(" CONTINUE ");
					AppState.sleep(150);
					AppState.rematch = true;
					// hostLost is what startPlay reads to let a losing host move first in the
					// rematch.
					AppState.hostLost = !playerWon;
					reset();
				} else if (tapped(musicRect)) {
					musicOn = !musicOn;
					AppState.sound.stopPlayers();
					AppState.sound.soundEnabled = musicOn;
					AppState.sound.playBackground();
				}
				// pick clears myTurn, so at most one cell opens per frame even though the loop
				// goes on.
				for (int i = HALF; i < 2 * HALF; ++i)
					if (myTurn && !gameOver && cells[1][i] != 0 && tapped(cellRects[i]))
						pick(i);
			}
			// 90 minutes of play: no more rematches
			if (gameOver && System.currentTimeMillis() - AppState.startTime > 90 * 60 * 1000)
				longPlay = true;
		}
		// Every tap is handled or eaten in the frame it comes in.
		AppState.board.resetTouch();
	}

	public static void draw() {
		if (needsSetup)
			return;
		// The board shows only during play, with no quit prompt and no disconnect.
		if (AppState.showTimer && !confirmingQuit && !AppState.gameOver) {
			if (musicOn)
				CardRenderer.drawOnOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, musicRect.left, musicRect.top, pressed(musicRect));
			else
				CardRenderer.drawOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, musicRect.left, musicRect.top, pressed(musicRect));
			CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, exitRect.left, exitRect.top, pressed(exitRect));
			for (int i = 0; i < 2 * HALF; ++i) {
				// Opened cells show their item from ITEMS; a covered cell of the opponent's row
				// shows markPress while held on this side's turn, every other covered cell shows
				// mark.
				String key = cells[1][i] == 0 ? ITEMS[cells[0][i]]
						: i >= HALF && myTurn && !gameOver && pressed(cellRects[i]) ? "markPress" : "mark";
				CardRenderer.drawGlyphScaled(AppState.board.treasureBitmap, AppState.board.treasureRects, cellRects[i].left, cellRects[i].top, key, CardRenderer.treasureScale);
			}
			if (gameOver) {
				// CRY has two frames of 500 ms, SMILE three of about 333 ms.
				long t = System.currentTimeMillis() % 1000;
				CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, playerWon ? "YOU WIN!!!" : "YOU LOSE!!!", AppState.screenWidth / 2, AppState.screenHeight / 3);
				// At t = 700 the glyph is SMILE2 (700 / 334 = 2) or CRY1 (700 / 500 = 1).
				CardRenderer.drawGlyphCentered(AppState.board.emoBitmap, AppState.board.emoRects, AppState.screenWidth / 2, playerWon ? "SMILE" + t / 334 : "CRY" + t / 500, CardRenderer.emojiScale * (playerWon ? 3 : 2));
				if (longPlay)
					CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "LONG TIME PLAY!!!", AppState.screenWidth / 2, continueRect.top);
				else if (AppState.board.createScreen != null)
					CardRenderer.drawBoxedTextCenteredX(pressed(continueRect) ? AppState.board.fontPressBitmap : AppState.board.fontBitmap, AppState.board.glyphRects, "CONTINUE", AppState.screenWidth / 2, continueRect.top);
			}
		}
		// These texts come last, over the board, and also appear while the board is hidden.
		if (AppState.gameOver) {
			text("DISCONNECT!!!", AppState.screenWidth / 2, AppState.screenHeight / 4, false);
			text("QUIT", AppState.screenWidth / 2, quitRect.top, pressed(quitRect));
		} else if (confirmingQuit) {
			text("QUIT - ARE YOU SURE???", AppState.screenWidth / 2, AppState.screenHeight / 4, false);
			text("YES", AppState.screenWidth / 4, yesRect.top, pressed(yesRect));
			text("NO", AppState.screenWidth * 3 / 4, noRect.top, pressed(noRect));
		} else if (!AppState.showTimer) {
			text("WAITING FOR ANOTHER USER", AppState.screenWidth / 2, AppState.screenHeight / 3, false);
			CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, exitRect.left, exitRect.top, pressed(exitRect));
		}
	}

	/**
	 * Lays out the rows and buttons, deals this phone's row and clears the round. The joiner sends
	 * its order at once; the host sends its own when both are known.
	 */
	private static synchronized void setup() {
		// Cells are squares of 160 scaled pixels and the row is centred: 1080 pixels wide with a
		// size of 80 gives 13 * 80 = 1040 and a left edge of 20.
		int size = (int) (160 * CardRenderer.treasureScale), left = (AppState.screenWidth - HALF * size) / 2;
		Random r = new Random();
		for (int i = 0; i < 2 * HALF; ++i) {
			// This phone's row starts at mid-height and the opponent's two cell heights above it,
			// leaving one empty row between them.
			int top = i < HALF ? AppState.screenHeight / 2 : AppState.screenHeight / 2 - 2 * size;
			cellRects[i] = new Rect(left + i % HALF * size, top, left + (i % HALF + 1) * size, top + size);
			cells[1][i] = -1;
			if (i < HALF) {
				// An inside-out shuffle: value i goes to a random slot j in 0..i and the old value
				// of slot j moves to slot i, giving a random order of 0..12; for example, i = 1
				// with j = 0 turns [0] into [1, 0].
				int j = r.nextInt(i + 1);
				cells[0][i] = cells[0][j];
				cells[0][j] = i;
			}
		}
		int w = CardRenderer.scaledGlyphWidth(CardRenderer.toggleScale, AppState.board.buttonRects, "on");
		int h = CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale, AppState.board.buttonRects, "on");
		// The music toggle sits at the left edge and the 50 x 50 exit square at the right, both
		// with their bottom 100 pixels above the screen's bottom.
		musicRect = new Rect(0, AppState.screenHeight - h - 100, w, AppState.screenHeight - 100);
		exitRect = new Rect(AppState.screenWidth - 50, AppState.screenHeight - 150, AppState.screenWidth, AppState.screenHeight - 100);
		quitRect = textRect("QUIT", AppState.screenWidth / 2, AppState.screenHeight / 2);
		yesRect = textRect("YES", AppState.screenWidth / 4, AppState.screenHeight * 3 / 4);
		noRect = textRect("NO", AppState.screenWidth * 3 / 4, AppState.screenHeight * 3 / 4);
		continueRect = textRect("CONTINUE", AppState.screenWidth / 2, AppState.screenHeight * 2 / 3);
		gameOver = false;
		playerWon = false;
		// myTurn stays false here; on the host only startPlay sets it.
		myTurn = false;
		confirmingQuit = false;
		longPlay = false;
		AppState.gameOver = false;
		if (AppState.sound != null) {
			// musicOn follows the sound manager's current setting at each round's start.
			musicOn = AppState.sound.soundEnabled;
			AppState.sound.playBackground();
		}
		AppState.board.resetTouch();
		needsSetup = false;
		// The joiner reports that it has loaded only while AppState.showTimer is unset, then sends
		// its row every round.
		if (AppState.board.joinScreen != null) {
			if (!AppState.showTimer)
				AppState.board.joinScreen.sendMessage(" hdh_LOADING_IS_DONE_hdh");
			AppState.board.joinScreen.sendMessage(order());
		} else {
			// The host adds its own entry to items only before play starts; update waits for two
			// entries before sending LOADING_IS_DONE.
			if (!AppState.showTimer)
				AppState.board.items.add(true);
			if (orderReceived)
				startPlay();
			else
				orderReceived = true;
		}
	}

	/** " v12 ... v0 13 hdh_send_order_hdh": this phone's row from last to first, then the count. */
	private static String order() {
		StringBuilder sb = new StringBuilder();
		// Each value gets a leading space, so the row reads as space-separated fields from cell 12
		// down to cell 0.
		for (int i = HALF - 1; i >= 0; --i)
			sb.append(" " + cells[0][i]);
		return sb + " " + HALF + " hdh_send_order_hdh";
	}

	/** This phone opens cell c of the opponent's row; the host judges its own pick at once. */
	private static void pick(int c) {
		// The cell opens and the turn is given up before any message, so a second tap in the same
		// frame cannot pick again.
		cells[1][c] = 0;
		myTurn = false;
		AppState.sound.playSelect();
		// The joiner always reports its pick and waits for the host's verdict; the host reports
		// only picks that do not end the round, because judge's result message already names the
		// cell.
		if (AppState.board.joinScreen != null)
			AppState.board.joinScreen.sendMessage(" " + c + " hdh_send_play_hdh");
		else if (!judge(c))
			AppState.board.createScreen.sendMessage(" " + c + " hdh_send_play_hdh");
	}

	/**
	 * Host: cell c was just opened, by the host when c is in the joiner's row (13..25), else by the
	 * joiner. The chests win for the picker and a hazard loses; the joiner gets " c You_Win!!!" or
	 * " c You_Lose!!!" (a c of 0..12 opens nothing there).
	 */
	private static boolean judge(int c) {
		int v = cells[0][c];
		if (v != CHESTS && v < HAZARD)
			return false;
		// Example: the host opens cell 20 holding the chests, (true) == (true), a host win; the
		// joiner opens host cell 4 holding value 11, (false) == (false), again a host win.
		boolean hostWon = (v == CHESTS) == (c >= HALF);
		setGameResult(hostWon ? 1 : 0);
		// The text is from the joiner's side: a host win is sent as You_Lose!!!.
		AppState.board.createScreen.sendMessage(" " + c + (hostWon ? " You_Lose!!!" : " You_Win!!!"));
		return true;
	}

	/** Leaves the game: the view first, then the round, then this side's screen. */
	private static void quit() {
		GameBoardView.showLogo();
		markNeedsSetup();
		confirmingQuit = false;
		AppState.rematch = false;
		AppState.hostLost = false;
		AppState.gameOver = false;
		if (AppState.board.createScreen != null)
			AppState.board.createScreen.finish();
		else
			AppState.board.joinScreen.finish();
	}

	/**
	 * Centred on x with its top at y, sized from the text's glyph widths and tallest glyph.
	 */
	private static Rect textRect(String text, int x, int y) {
		int w = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, text);
		return new Rect(x - w / 2, y, x + w / 2, y + CardRenderer.maxGlyphHeight(AppState.board.glyphRects, text));
	}

	private static void text(String text, int x, int y, boolean press) {
		CardRenderer.drawTextCenteredX(press ? AppState.board.fontPressBitmap : AppState.board.fontBitmap, AppState.board.glyphRects, text, x, y);
	}

	private static boolean in(Point touch, Rect r) {
		return Point.isInsideRect(touch, new Point(r.left, r.top), new Point(r.right, r.bottom));
	}

	/**
	 * tapped tests lastTouch and makes update act; pressed tests touchStart or touchMove and only
	 * gives draw the held look.
	 */
	private static boolean tapped(Rect r) {
		return in(AppState.board.lastTouch, r);
	}

	private static boolean pressed(Rect r) {
		return in(AppState.board.touchStart, r) || in(AppState.board.touchMove, r);
	}
}
