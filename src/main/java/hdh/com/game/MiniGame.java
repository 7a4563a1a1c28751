/*
 * Runs a networked five-in-a-row game for two players, one hosting through createScreen and one
 * joining through joinScreen, on a 62-by-62 cell array that is scrolled on screen. All state is
 * static: update polls connection and touch state on each call and changes the fields, and draw
 * renders from the same fields, drawing nothing until update has run initGame and cleared
 * needsInit. A local tap goes through placeCell, which writes 1 and sends the cell index to the
 * other player, while the public placeMove writes 0 for the other player's move. Both then run
 * checkWin and stopTimer, and whose turn it is gets read back from the screen's lock flag on each
 * update. A per-turn countdown plays a random move when it runs out, and reset, abort and endGame
 * restart or leave the game.
 */
package hdh.com.game;

import android.annotation.SuppressLint;
import android.graphics.Rect;

import app.dravelia.CardRenderer;
import app.dravelia.Countdown;
import app.dravelia.GameTimer;
import app.dravelia.Point;
import app.dravelia.TimeValue;
import com.game.session.AppState;
import com.game.session.DebugUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

public final class MiniGame {
	/**
	 * While true, update calls initGame instead of handling input, and draw draws nothing; reset,
	 * requestReset and abort set it again.
	 */
	private static boolean needsInit = true;

	// Maps a visible column/row to an index in the 62x62 board.
	private static int indexAt(int x, int y) {
		// The +6 skips the margin around the 50x50 playable area. With both offsets at 25,
		// indexAt(0, 0) = 31 * 62 + 31 = 1953.
		return (y + 6 + offsetY) * 62 + x + 6 + offsetX;
	}

	/**
	 * Set when a win, loss or tie is recorded.
	 */
	public static long endTime = 0;
	/**
	 * Placeholder position; initGame recomputes it from the glyph width of "NO".
	 */
	private static int timerX = AppState.screenWidth - 10 - 10;
	private static GameTimer timerSource = new GameTimer();
	/**
	 * Each turn's countdown runs for 55000 ms, which is 55 seconds.
	 */
	private static Countdown timer = new Countdown(Objects.requireNonNull(timerSource), 55000L);
	public static boolean timerRunning = false;
	public static boolean timerEnabled = true;
	/**
	 * Counts update calls that saw the countdown at 0:00 during this turn; tick uses it to delay
	 * the automatic move by one call.
	 */
	private static int timerTicks = 0;
	private static int soundX = (timerX + 10) / 2;
	private static int soundY = 10;
	private static boolean soundOn = true;
	private static boolean quitHovered = false;
	private static boolean yesHovered = false;
	private static boolean noHovered = false;
	private static boolean myTurn = false;
	private static boolean soundPressed = false;
	private static boolean menuHovered = false;
	private static boolean quitAsked = false;
	/**
	 * This is the result of the board; AppState.gameOver is the separate disconnect state set when
	 * fewer than two users remain.
	 */
	public static boolean gameOver = false;
	public static boolean playerWon = false;
	public static boolean sentStart = false;
	/**
	 * These rectangles are placeholders until initGame builds them from the screen size and glyph
	 * metrics.
	 */
	private static Rect soundRect = new Rect(-1, -1, -1, -1);
	private static Rect menuRect = new Rect(-1, -1, -1, -1);
	private static Rect quitRect = new Rect(-1, -1, -1, -1);
	private static Rect yesRect = new Rect(-1, -1, -1, -1);
	private static Rect noRect = new Rect(-1, -1, -1, -1);
	private static int quitPromptX = AppState.screenWidth * 3 / 4;
	private static int quitPromptY = AppState.screenHeight / 2;
	private static int yesX = AppState.screenWidth / 4;
	private static int yesY = AppState.screenHeight / 4;
	private static int noX = AppState.screenWidth / 4;
	private static int noY = AppState.screenHeight * 3 / 4;
	private static int quitBtnX = AppState.screenWidth / 2;
	private static int quitBtnY = AppState.screenHeight / 2;
	private static int disconnectX = AppState.screenWidth * 3 / 4;
	private static int disconnectY = AppState.screenHeight / 2;
	/**
	 * Cell picked by the first tap, or -1. placeMove and placeCell also set it to the cell just
	 * played, because checkWin reads the mark there.
	 */
	private static int hoverCell = -1;
	/**
	 * Other player's latest cell, highlighted by draw, or -1.
	 */
	private static int lastMoveCell = -1;
	/**
	 * Starts at -1 so that computerMove allows eight automatic moves before it ends the session.
	 */
	private static int computerMoves = -1;
	/**
	 * initGame replaces this with the height of the cross bitmap at its scale.
	 */
	private static int cellSize = 50;
	/**
	 * Pixel row where the board starts, below the timer text.
	 */
	private static int gridTop;
	/**
	 * 62 * 62 = 3844 cells. 75 marks an empty cell, 1 this player's mark and 0 the other player's
	 * mark.
	 */
	private static int[] cells = new int[3844];
	/**
	 * First playable column shown at the left edge, kept within 0 to 49 - screenWidth / cellSize.
	 */
	private static int offsetX = 25;

	// Records the end of the game: 1 means this player won, 0 means the opponent won.
	private static void declareResult(int player) {
		endTime = System.currentTimeMillis();
		gameOver = true;
		if (player == 1) {
			playerWon = true;
			AppState.sound.playResult(true);
		} else if (player == 0) {
			playerWon = false;
			AppState.sound.playResult(false);
		}
	}

	/**
	 * First playable row shown at the top of the board, kept within 0 to 49 - (screenHeight -
	 * gridTop) / cellSize.
	 */
	private static int offsetY = 25;
	/**
	 * gridTop is still 0 when this runs, so initGame rebuilds both corners of the touch area.
	 */
	private static Point gridMin = new Point(0, gridTop);
	private static Point gridMax = new Point(AppState.screenWidth, AppState.screenHeight);
	private static int startX = -1;
	private static int startY = -1;
	private static int dragX = -1;
	private static int dragY = -1;
	private static boolean tie = false;
	private static boolean dragging = false;
	private static boolean firstMove = true;
	private static boolean continueHovered = false;
	private static boolean longPlay = false;
	private static int continueX = AppState.screenWidth / 3;
	private static int continueY = AppState.screenHeight / 2;
	private static int resultX = AppState.screenWidth * 2 / 3;
	private static int resultY = AppState.screenHeight / 2;
	private static Rect continueRect = new Rect(-1, -1, -1, -1);
	/**
	 * Suffixes added to the "CRY" and "SMILE" glyph names to animate the result face.
	 */
	private static String cryFrame = "0";
	private static String smileFrame = "0";
	private static long lastFrameTime = -1;
	private static ArrayList players = new ArrayList();

	/**
	 * Picks exactly one branch per call, in this order: first initialisation, detecting a
	 * disconnect, the disconnect screen, the waiting room, then normal play. Buttons highlight
	 * while touchStart or touchMove is inside them and act only on lastTouch, the release.
	 */
	public synchronized static void update() {
		players = new ArrayList();
		if (AppState.board.createScreen != null) {
			players = AppState.board.createScreen.getUsers();
		} else if (AppState.board.joinScreen != null) {
			players = AppState.board.joinScreen.getUsers();
		}
		if (needsInit) {
			initGame();
		} else if (players.size() < 2 && !AppState.gameOver) {
			AppState.playMusic(soundOn);
			AppState.gameOver = true;
		} else if (AppState.gameOver && AppState.board != null) {
			AppState.playMusic(soundOn);
			Point a = new Point(quitRect.left, quitRect.top);
			Point b = new Point(quitRect.right, quitRect.bottom);
			if (Point.isInsideRect(AppState.board.touchStart, a, b) || Point.isInsideRect(AppState.board.touchMove, a, b)) {
				quitHovered = true;
			} else {
				quitHovered = false;
			}
			// Releasing on QUIT leaves the session through endGame.
			if (Point.isInsideRect(AppState.board.lastTouch, a, b)) {
				DebugUtil.onFailure();
				endGame();
				AppState.board.resetTouch();
			}
		} else if (!AppState.showTimer && AppState.board != null) {
			AppState.playMusic(soundOn);
			// The host leaves the waiting room once items holds at least two entries (initGame
			// adds the host's own). Setting showTimer sends later calls to the play branch.
			if (AppState.board.createScreen != null && AppState.board.items.size() >= 2) {
				AppState.board.createScreen.sendMessage(" hdh_LOADING_IS_DONE_hdh");
				AppState.showTimer = true;
			}
			Point a = new Point(menuRect.left, menuRect.top);
			Point b = new Point(menuRect.right, menuRect.bottom);
			if (!quitAsked && Point.isInsideRect(AppState.board.touchStart, a, b) || Point.isInsideRect(AppState.board.touchMove, a, b)) {
				menuHovered = true;
			} else if (!quitAsked) {
				menuHovered = false;
			}
			// Opening the quit prompt stops sound, menu and board input until YES or NO is
			// released.
			if (!quitAsked && Point.isInsideRect(AppState.board.lastTouch, a, b)) {
				quitAsked = true;
				AppState.board.resetTouch();
			}
			if (quitAsked) {
				a.set(yesRect.left, yesRect.top);
				b.set(yesRect.right, yesRect.bottom);
				if (Point.isInsideRect(AppState.board.touchStart, a, b) || Point.isInsideRect(AppState.board.touchMove, a, b)) {
					yesHovered = true;
				} else {
					yesHovered = false;
				}
				// YES leaves the session, NO closes the prompt and returns to the waiting room.
				if (Point.isInsideRect(AppState.board.lastTouch, a, b)) {
					DebugUtil.onFailure();
					AppState.board.resetTouch();
					endGame();
				}
				a.set(noRect.left, noRect.top);
				b.set(noRect.right, noRect.bottom);
				if (Point.isInsideRect(AppState.board.touchStart, a, b) || Point.isInsideRect(AppState.board.touchMove, a, b)) {
					noHovered = true;
				} else {
					noHovered = false;
				}
				if (Point.isInsideRect(AppState.board.lastTouch, a, b)) {
					DebugUtil.onFailure();
					quitAsked = false;
					AppState.board.resetTouch();
				}
			}
		} else if (AppState.board != null) {
			AppState.playMusic(soundOn);
			Point a = new Point(-1, -1);
			Point b = new Point(-1, -1);
			if (quitAsked) {
				a.set(yesRect.left, yesRect.top);
				b.set(yesRect.right, yesRect.bottom);
				if (Point.isInsideRect(AppState.board.touchStart, a, b) || Point.isInsideRect(AppState.board.touchMove, a, b)) {
					yesHovered = true;
				} else {
					yesHovered = false;
				}
				if (Point.isInsideRect(AppState.board.lastTouch, a, b)) {
					DebugUtil.onFailure();
					endGame();
					AppState.board.resetTouch();
				}
				a.set(noRect.left, noRect.top);
				b.set(noRect.right, noRect.bottom);
				if (Point.isInsideRect(AppState.board.touchStart, a, b) || Point.isInsideRect(AppState.board.touchMove, a, b)) {
					noHovered = true;
				} else {
					noHovered = false;
				}
				if (Point.isInsideRect(AppState.board.lastTouch, a, b)) {
					DebugUtil.onFailure();
					quitAsked = false;
					AppState.board.resetTouch();
				}
			}
			// Only the host gets CONTINUE, only after a result, not while the quit prompt is open
			// and not after longPlay.
			if (AppState.board.createScreen != null && gameOver && !quitAsked && !longPlay) {
				a.x = continueRect.left;
				a.y = continueRect.top;
				b.x = continueRect.right;
				b.y = continueRect.bottom;
				if (Point.isInsideRect(AppState.board.touchStart, a, b) || Point.isInsideRect(AppState.board.touchMove, a, b)) {
					continueHovered = true;
				} else {
					continueHovered = false;
				}
				if (Point.isInsideRect(AppState.board.lastTouch, a, b)) {
					DebugUtil.onFailure();
					AppState.board.resetTouch();
					AppState.board.createScreen.sendMessage(" CONTINUE ");
					try {
						Thread.sleep(150L);
					} catch (Exception ex) {
					}
					// These flags steer the next initGame: after a loss hostLost is set, so the host
					// starts the next game; after a win hostWon is set, so the peer starts.
					AppState.rematch = true;
					AppState.hostLost = !playerWon;
					AppState.hostWon = playerWon;
					// reset only sets needsInit, so the next update runs initGame, which reads the
					// three flags set above.
					reset();
				}
			}
			// myTurn is true only while it is this player's turn. The timer, hover highlight and
			// tap handling all depend on it.
			myTurn = (AppState.board.createScreen != null && AppState.board.createScreen.isLocked()) || (AppState.board.joinScreen != null && AppState.board.joinScreen.isLocked());
			// Turn start with timerTicks 0 starts the countdown. On the other player's turn the
			// remaining time becomes -1:-1. At 0:00 the first call through tick only pauses and
			// raises timerTicks to 1, and the second plays a random move. stopTimer then zeroes
			// timerTicks before the increment leaves it at 1, and the last branch returns it to 0
			// once it is no longer this player's turn.
			if (!gameOver && timer != null && timerRunning == false && myTurn && timerTicks == 0 && timerEnabled) {
				timer.start();
				timerRunning = true;
			} else if (!gameOver && timer != null && myTurn == false && timerTicks == 0) {
				timer.remaining = new TimeValue(Objects.requireNonNull(timerSource), -1L, -1L);
			} else if (!gameOver && timer != null && timer.remaining != null && timer.remaining.getMinutes() == 0 && timer.remaining.getSeconds() == 0 && timerRunning && myTurn) {
				tick();
				timerTicks++;
			} else if (!gameOver && !myTurn) {
				timerTicks = 0;
			}
			a.set(soundRect.left, soundRect.top);
			b.set(soundRect.right, soundRect.bottom);
			if (!quitAsked && Point.isInsideRect(AppState.board.touchStart, a, b) || Point.isInsideRect(AppState.board.touchMove, a, b)) {
				soundPressed = true;
			} else if (!quitAsked) {
				soundPressed = false;
			}
			if (!quitAsked && Point.isInsideRect(AppState.board.lastTouch, a, b)) {
				// Toggling stops the current players and stores the new setting in the sound
				// object before the background is restarted.
				soundOn = !soundOn;
				AppState.board.resetTouch();
				AppState.sound.stopPlayers();
				AppState.sound.soundEnabled = soundOn;
				AppState.sound.playBackground();
			}
			a.set(menuRect.left, menuRect.top);
			b.set(menuRect.right, menuRect.bottom);
			if (!quitAsked && Point.isInsideRect(AppState.board.touchStart, a, b) || Point.isInsideRect(AppState.board.touchMove, a, b)) {
				menuHovered = true;
			} else if (!quitAsked) {
				menuHovered = false;
			}
			if (!quitAsked && Point.isInsideRect(AppState.board.lastTouch, a, b)) {
				quitAsked = true;
				AppState.board.resetTouch();
			}
			if (!quitAsked) {
				// Any press that starts inside the board area below gridTop begins a drag from
				// that point.
				if (Point.isInsideRect(AppState.board.touchStart, gridMin, gridMax)) {
					dragging = true;
					startX = AppState.board.touchStart.x;
					startY = AppState.board.touchStart.y;
					dragX = startX;
					dragY = startY;
				}
				if (dragging && Point.isInsideRect(AppState.board.touchMove, gridMin, gridMax)) {
					int moveX = AppState.board.touchMove.x - dragX;
					int moveY = AppState.board.touchMove.y - dragY;
					// The view scrolls in whole cells. With cellSize 50, a move of -130 px gives
					// -130 / 50 = -2 (Java truncates toward zero), so offsetX grows by 2. The
					// upper clamp keeps the last drawn column, offsetX + screenWidth / cellSize,
					// at most 49, the last playable column.
					if (dragX != -1 && Math.abs(moveX) > cellSize) {
						offsetX -= (moveX / cellSize);
						if (offsetX > 49 - (AppState.screenWidth / cellSize)) {
							offsetX = 49 - (AppState.screenWidth / cellSize);
						}
						offsetX = offsetX < 0 ? 0 : offsetX;
						dragX = AppState.board.touchMove.x;
					}
					if (dragY != -1 && Math.abs(moveY) > cellSize) {
						offsetY -= (moveY / cellSize);
						if (offsetY > 49 - ((AppState.screenHeight - gridTop) / cellSize)) {
							offsetY = 49 - ((AppState.screenHeight - gridTop) / cellSize);
						}
						offsetY = offsetY < 0 ? 0 : offsetY;
						dragY = AppState.board.touchMove.y;
					}
				}
				// A release counts as a tap only on this player's turn and only when it lies
				// within one cell of where the press began, so drags do not place marks.
				if (!gameOver && Point.isInsideRect(AppState.board.lastTouch, gridMin, gridMax) && myTurn) {
					int touchX = AppState.board.lastTouch.x;
					int touchY = AppState.board.lastTouch.y;
					int moveX = touchX - startX;
					int moveY = touchY - startY;
					if (Math.abs(moveX) < cellSize && Math.abs(moveY) < cellSize) {
						// Pixel to cell: with cellSize 50, gridTop 40 and both offsets at 25, a
						// tap at (120, 190) gives column 2 and row 3, so the index is 34 * 62 + 33
						// = 2141.
						int idx = indexAt(touchX / cellSize, (touchY - gridTop) / cellSize);
						// Only empty cells (75) accept a tap. The first tap on a cell selects it,
						// and a second tap on the same cell places the mark.
						if (idx < cells.length && cells[idx] == 75) {
							if (hoverCell != idx) {
								hoverCell = idx;
								AppState.sound.playSelect();
							} else {
								placeCell(hoverCell);
							}
						} else {
							AppState.sound.playNo();
						}
					}
					dragging = false;
					AppState.board.resetTouch();
				}
				// A release not used above is discarded, so it cannot act on the next call.
				if (AppState.board.lastTouch.x != -1 && AppState.board.lastTouch.y != -1) {
					dragging = false;
					AppState.board.resetTouch();
				}
			}
			// 90 * 60 * 1000 = 5,400,000 ms, or 90 minutes, since AppState.startTime. This is
			// checked only once a result is shown, and it replaces CONTINUE with a message.
			if (gameOver && !longPlay && System.currentTimeMillis() - AppState.startTime > 90 * 60 * 1000) {
				longPlay = true;
			}
			// Animates over a 1000 ms cycle: cryFrame has two frames of 500 ms, smileFrame three
			// of about 333 ms. At 700 ms into the cycle cryFrame is "1" and smileFrame is "2".
			if (lastFrameTime == -1) {
				lastFrameTime = System.currentTimeMillis();
				cryFrame = "0";
				smileFrame = "0";
			} else if (System.currentTimeMillis() - lastFrameTime > 1000) {
				lastFrameTime = System.currentTimeMillis();
				cryFrame = "0";
				smileFrame = "0";
			} else {
				if (System.currentTimeMillis() - lastFrameTime <= 500) {
					cryFrame = "0";
				} else if (System.currentTimeMillis() - lastFrameTime > 500 && System.currentTimeMillis() - lastFrameTime <= 1000) {
					cryFrame = "1";
				}
				if (System.currentTimeMillis() - lastFrameTime <= 333) {
					smileFrame = "0";
				} else if (System.currentTimeMillis() - lastFrameTime > 333 && System.currentTimeMillis() - lastFrameTime <= 666) {
					smileFrame = "1";
				} else if (System.currentTimeMillis() - lastFrameTime > 666 && System.currentTimeMillis() - lastFrameTime <= 1000) {
					smileFrame = "2";
				}
			}
		}
	}

	/**
	 * Records the other player's move as 0. Indexes inside the 6-cell margin or outside the array
	 * are ignored. On the game's first move the view scrolls so that the cell is visible.
	 */
	public synchronized static void placeMove(int cell) {
		if (!isOnBoard(cell)) {
			return;
		}
		lastMoveCell = cell;
		hoverCell = cell;
		cells[hoverCell] = 0;
		if (firstMove) {
			firstMove = false;
			int[] xy = indexToXY(hoverCell);
			// Converts to playable coordinates 0 to 49.
			xy[0] -= 6;
			xy[1] -= 6;
			// With screenWidth 1080 and cellSize 50, 1080 / 50 = 21. A cell at playable column 40
			// gives offsetX 19; 40 - 19 = 21 > 10, so offsetX becomes 29 and is clamped to 49 - 21
			// = 28. The cell is then shown at column 12.
			if (xy[0] > AppState.screenWidth / cellSize) {
				offsetX = xy[0] - (AppState.screenWidth / cellSize);
				if (xy[0] - offsetX > (AppState.screenWidth / 2) / cellSize) {
					offsetX += (AppState.screenWidth / 2) / cellSize;
					if (offsetX > 49 - (AppState.screenWidth / cellSize)) {
						offsetX = 49 - (AppState.screenWidth / cellSize);
					}
					offsetX = offsetX < 0 ? 0 : offsetX;
				}
			} else {
				offsetX = 0;
			}
			if (xy[1] > (AppState.screenHeight - gridTop) / cellSize) {
				offsetY = xy[1] - ((AppState.screenHeight - gridTop) / cellSize);
				if (xy[1] - offsetY > ((AppState.screenHeight - gridTop) / 2) / cellSize) {
					offsetY += ((AppState.screenHeight - gridTop) / 2) / cellSize;
					if (offsetY > 49 - ((AppState.screenHeight - gridTop) / cellSize)) {
						offsetY = 49 - ((AppState.screenHeight - gridTop) / cellSize);
					}
					offsetY = offsetY < 0 ? 0 : offsetY;
				}
			} else {
				offsetY = 0;
			}
		}
		AppState.sound.playAnotherPlay();
		// checkWin reads hoverCell, which now holds this cell. stopTimer ends any local turn.
		checkWin();
		stopTimer();
	}

	/**
	 * Message text is a space, the value, then a fixed marker token.
	 */
	private synchronized static String buildMiniGameMsg(int value) {
		return " " + value + " hdh_send_MiniGames_hdh";
	}

	/**
	 * Drawn in layers: the board view only once the game is shown and neither the quit prompt nor
	 * the disconnect screen is up, then whichever overlay applies.
	 */
	public static void draw() {
		if (!needsInit) {
			if (AppState.showTimer && !quitAsked && !AppState.gameOver) {
				// The countdown text appears only during this player's running turn.
				if (!gameOver && !AppState.gameOver && timer != null && timer.remaining != null && timerRunning && myTurn) {
					CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, timer.remaining.format(), timerX, 10);
				}
				if (soundPressed) {
					if (soundOn) {
						CardRenderer.drawOnOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, soundX, soundY, true);
					} else {
						CardRenderer.drawOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, soundX, soundY, true);
					}
				} else {
					if (soundOn) {
						CardRenderer.drawOnOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, soundX, soundY, false);
					} else {
						CardRenderer.drawOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, soundX, soundY, false);
					}
				}
				if (menuHovered && !quitAsked && !AppState.gameOver) {
					CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, 10, 10, true);
				} else if (!quitAsked && !AppState.gameOver) {
					CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, 10, 10, false);
				}
				for (int x = 0; x < AppState.screenWidth; x += cellSize) {
					CardRenderer.drawSegment(new Point(x, gridTop), new Point(x, AppState.screenHeight));
				}
				for (int y = gridTop; y < AppState.screenHeight; y += cellSize) {
					CardRenderer.drawSegment(new Point(0, y), new Point(AppState.screenWidth, y));
				}
				// The loops are inclusive, so a partly visible last column and row are drawn too.
				// The index check guards the read.
				for (int x = 0; x <= AppState.screenWidth / cellSize; x++) {
					for (int y = 0; y <= ((AppState.screenHeight - gridTop) / cellSize); y++) {
						int idx = indexAt(x, y);
						if (idx < cells.length) {
							// 0 draws a circle (other player) and 1 a cross (this player); 75
							// draws nothing.
							if (cells[idx] == 0) {
								CardRenderer.drawBitmapScaled(AppState.board.circleBitmap, (x * cellSize), (gridTop + y * cellSize), CardRenderer.circleScale);
							} else if (cells[idx] == 1) {
								CardRenderer.drawBitmapScaled(AppState.board.crossBitmap, (x * cellSize), (gridTop + y * cellSize), CardRenderer.crossScale);
							}
						}
					}
				}
				// gridPos returns negative or large positions for cells scrolled out of view, and
				// the inside test skips drawing those.
				if (hoverCell != -1 && myTurn) {
					int[] drawPos = gridPos(hoverCell);
					if (Point.isInsideRect(new Point(drawPos[0] * cellSize, drawPos[1] * cellSize + gridTop), gridMin, gridMax)) {
						CardRenderer.drawBitmapScaled(AppState.board.ownMarkBitmap, (drawPos[0] * cellSize), (drawPos[1] * cellSize + gridTop), CardRenderer.markerScale);
					}
				}
				if (lastMoveCell != -1) {
					int[] drawPos = gridPos(lastMoveCell);
					if (Point.isInsideRect(new Point(drawPos[0] * cellSize, drawPos[1] * cellSize + gridTop), gridMin, gridMax)) {
						CardRenderer.drawBitmapScaled(AppState.board.otherMarkBitmap, (drawPos[0] * cellSize), (drawPos[1] * cellSize + gridTop), CardRenderer.markerScale);
					}
				}
				// A win is tested before a tie, and a tie before a loss.
				if (gameOver) {
					if (playerWon) {
						CardRenderer.drawTextCenteredVertical(AppState.board.fontBitmap, AppState.board.glyphRects, "YOU WIN!!!", resultX, resultY);
						CardRenderer.drawCenteredGlyph(AppState.board.emoBitmap, AppState.board.emoRects, AppState.screenHeight / 2, "SMILE" + smileFrame, CardRenderer.emojiScale * 3.0F);
					} else if (tie) {
						CardRenderer.drawTextCenteredVertical(AppState.board.fontBitmap, AppState.board.glyphRects, "YOU TIE!!!", resultX, resultY);
						CardRenderer.drawCenteredGlyph(AppState.board.emoBitmap, AppState.board.emoRects, AppState.screenHeight / 2, "SMILE" + smileFrame, CardRenderer.emojiScale * 3.0F);
					} else {
						CardRenderer.drawTextCenteredVertical(AppState.board.fontBitmap, AppState.board.glyphRects, "YOU LOSE!!!", resultX, resultY);
						CardRenderer.drawCenteredGlyph(AppState.board.emoBitmap, AppState.board.emoRects, AppState.screenHeight / 2, "CRY" + cryFrame, CardRenderer.emojiScale * 2.0F);
					}
					// After longPlay no CONTINUE is offered. Otherwise only the host sees it,
					// matching the host-only touch check in update.
					if (longPlay) {
						CardRenderer.drawTextCenteredVertical(AppState.board.fontBitmap, AppState.board.glyphRects, "LONG TIME PLAY!!!", continueX, continueY);
					} else if (AppState.board.createScreen != null) {
						if (continueHovered) {
							CardRenderer.drawTextCenteredVertical(AppState.board.fontPressBitmap, AppState.board.glyphRects, "CONTINUE", continueX, continueY);
						} else {
							CardRenderer.drawTextCenteredVertical(AppState.board.fontBitmap, AppState.board.glyphRects, "CONTINUE", continueX, continueY);
						}
					}
				}
			}
			// The disconnect screen takes priority over the quit prompt and the waiting message.
			if (AppState.gameOver) {
				CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "DISCONNECT!!!", disconnectX, disconnectY);
				if (quitHovered) {
					CardRenderer.drawTextCentered(AppState.board.fontPressBitmap, AppState.board.glyphRects, "QUIT", quitBtnX, quitBtnY);
				} else {
					CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "QUIT", quitBtnX, quitBtnY);
				}
			} else if (quitAsked) {
				CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "QUIT - ARE YOU SURE???", quitPromptX, quitPromptY);
				if (yesHovered) {
					CardRenderer.drawTextCentered(AppState.board.fontPressBitmap, AppState.board.glyphRects, "YES", yesX, yesY);
				} else {
					CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "YES", yesX, yesY);
				}
				if (noHovered) {
					CardRenderer.drawTextCentered(AppState.board.fontPressBitmap, AppState.board.glyphRects, "NO", noX, noY);
				} else {
					CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "NO", noX, noY);
				}
			} else if (!AppState.showTimer) {
				CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "WAITING FOR ANOTHER USER", AppState.screenWidth / 3, AppState.screenHeight / 2);
				if (menuHovered && !quitAsked && !AppState.gameOver) {
					CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, 10, 10, true);
				} else if (!quitAsked && !AppState.gameOver) {
					CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, 10, 10, false);
				}
			}
		}
	}

	/**
	 * Sent to the other player for every mark this player places, with the cell index as the
	 * value.
	 */
	private synchronized static String buildPlayMsg(int value) {
		return " " + value + " hdh_send_play_hdh";
	}

	/**
	 * Starts a new game while keeping the continue flags (AppState.rematch, hostLost, hostWon), so
	 * initGame picks the starter from the last result.
	 */
	public synchronized static void reset() {
		// Board cells, offsets and layout are left alone here, because setting needsInit makes the
		// next update rebuild them in initGame.
		needsInit = true;
		AppState.score = 0;
		if (AppState.board != null) {
			AppState.board.resetTouch();
		}
		timerRunning = false;
		timerTicks = 0;
		gameOver = false;
		sentStart = false;
		quitAsked = false;
		AppState.gameOver = false;
		timerEnabled = true;
		tie = false;
		longPlay = false;
		continueHovered = false;
	}

	/**
	 * initGame overwrites soundOn from AppState.sound.soundEnabled whenever the sound object
	 * exists.
	 */
	public static void disableSound() {
		soundOn = false;
	}

	/**
	 * Only sets the flag, so all other state stays until the next update runs initGame.
	 */
	public synchronized static void requestReset() {
		needsInit = true;
	}

	/**
	 * Places this player's mark (1) and sends its index through whichever screen is open. Both the
	 * tap path and computerMove call it.
	 */
	private synchronized static void placeCell(int cell) {
		hoverCell = cell;
		cells[hoverCell] = 1;
		if (firstMove) {
			firstMove = false;
		}
		if (AppState.board.createScreen != null) {
			AppState.board.createScreen.sendMessage(buildPlayMsg(hoverCell));
		} else if (AppState.board.joinScreen != null) {
			AppState.board.joinScreen.sendMessage(buildPlayMsg(hoverCell));
		}
		AppState.sound.playPlay();
		checkWin();
		stopTimer();
	}

	@SuppressLint("NewApi")
	private synchronized static void initGame() {
		if (needsInit) {
			timerX = AppState.screenWidth - CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "NO") - 10;
			timerEnabled = true;
			timerRunning = false;
			timerTicks = 0;
			soundX = (timerX + 10) / 2;
			if (AppState.sound != null) {
				soundOn = AppState.sound.soundEnabled;
				AppState.sound.playBackground();
			}
			if (AppState.board != null) {
				AppState.board.resetTouch();
			}
			quitHovered = false;
			yesHovered = false;
			noHovered = false;
			myTurn = false;
			soundPressed = false;
			menuHovered = false;
			quitAsked = false;
			playerWon = false;
			gameOver = false;
			quitPromptX = AppState.screenWidth * 3 / 4;
			quitPromptY = AppState.screenHeight / 2;
			yesX = AppState.screenWidth / 4;
			yesY = AppState.screenHeight / 4;
			noX = AppState.screenWidth / 4;
			noY = AppState.screenHeight * 3 / 4;
			quitBtnX = AppState.screenWidth / 2;
			quitBtnY = AppState.screenHeight / 2;
			disconnectX = AppState.screenWidth * 3 / 4;
			disconnectY = AppState.screenHeight / 2;
			AppState.gameOver = false;
			soundRect = new Rect(soundX, soundY, soundX + CardRenderer.scaledGlyphWidth(CardRenderer.toggleScale, AppState.board.buttonRects, "off"),
					soundY + CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale, AppState.board.buttonRects, "off"));
			menuRect = new Rect(10, 10, 60, 60);
			quitRect = new Rect(quitBtnX, quitBtnY - CardRenderer.stringHeight(AppState.board.glyphRects, "QUIT") / 2, quitBtnX + CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "QUIT"),
					quitBtnY + CardRenderer.stringHeight(AppState.board.glyphRects, "QUIT") / 2);
			yesRect = new Rect(yesX, yesY - CardRenderer.stringHeight(AppState.board.glyphRects, "YES") / 2, yesX + CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "YES"),
					yesY + CardRenderer.stringHeight(AppState.board.glyphRects, "YES") / 2);
			noRect = new Rect(noX, noY - CardRenderer.stringHeight(AppState.board.glyphRects, "NO") / 2, noX + CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "NO"),
					noY + CardRenderer.stringHeight(AppState.board.glyphRects, "NO") / 2);
			hoverCell = -1;
			lastMoveCell = -1;
			computerMoves = -1;
			AppState.score = 0;
			// gridTop is the height of a sample timer string plus a 20 px gap.
			gridTop = CardRenderer.stringHeight(AppState.board.glyphRects, "75:05") + 20;
			cellSize = CardRenderer.getBitmapHeightAtScale(AppState.board.crossBitmap, CardRenderer.crossScale);
			Arrays.fill(cells, 75);
			offsetX = 25;
			// The view normally starts at offset 25. If half the screen holds more than 25 cells
			// (for example screenWidth 3000, cellSize 50 gives 30), offsetX becomes 49 - 30 = 19.
			if ((AppState.screenWidth / 2) / cellSize > (offsetX)) {
				offsetX = 49 - (AppState.screenWidth / 2) / cellSize;
				offsetX = offsetX > 0 ? offsetX : 0;
			}
			offsetY = 25;
			if (((AppState.screenHeight - gridTop) / 2) / cellSize > (offsetY)) {
				offsetY = 49 - ((AppState.screenHeight - gridTop) / 2) / cellSize;
				offsetY = offsetY > 0 ? offsetY : 0;
			}
			gridMin = new Point(0, gridTop);
			gridMax = new Point(AppState.screenWidth, AppState.screenHeight);
			startX = -1;
			startY = -1;
			dragX = -1;
			dragY = -1;
			tie = false;
			dragging = false;
			firstMove = true;
			// Only the host decides who starts. When AppState.rematch is false this is a fresh
			// match and the starter is random; otherwise it follows the previous result.
			if (AppState.board.createScreen != null) {
				if (!AppState.rematch) {
					sentStart = true;
					// myTurn follows isLocked, so starter 1 locks the host and gives it the first
					// move, while 0 unlocks it and the peer moves first.
					int starter = new Random().nextInt(2);
					AppState.sleep(150L);
					AppState.board.createScreen.sendMessage(buildMiniGameMsg(starter));
					if (starter == 0) {
						DebugUtil.onFailure();
						AppState.board.createScreen.setLocked(false);
					} else {
						DebugUtil.onFailure();
						AppState.board.createScreen.setLocked(true);
					}
				} else {
					sentStart = false;
					AppState.rematch = false;
					AppState.sleep(150L);
					// After a host loss the value 1 is sent and the host starts. After a host win
					// 0 is sent and the peer starts. When neither flag is set, as after a tie, 1
					// is sent and the host starts.
					if (AppState.hostLost) {
						AppState.board.createScreen.sendMessage(buildMiniGameMsg(1));
						AppState.board.createScreen.setLocked(true);
					} else if (AppState.hostWon) {
						AppState.board.createScreen.sendMessage(buildMiniGameMsg(0));
						AppState.board.createScreen.setLocked(false);
					} else {
						AppState.board.createScreen.sendMessage(buildMiniGameMsg(1));
						DebugUtil.onFailure();
						AppState.board.createScreen.setLocked(true);
					}
				}
			}
			continueHovered = false;
			longPlay = false;
			continueX = AppState.screenWidth / 3;
			continueY = AppState.screenHeight / 2;
			resultX = AppState.screenWidth * 2 / 3;
			resultY = AppState.screenHeight / 2;
			continueRect = new Rect(continueX, continueY - CardRenderer.stringHeight(AppState.board.glyphRects, "CONTINUE") / 2, continueX + CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "CONTINUE"),
					continueY + CardRenderer.stringHeight(AppState.board.glyphRects, "CONTINUE") / 2);
			players = new ArrayList();
			if (AppState.board.createScreen != null) {
				players = AppState.board.createScreen.getUsers();
			} else if (AppState.board.joinScreen != null) {
				players = AppState.board.joinScreen.getUsers();
			}
			cryFrame = "0";
			smileFrame = "0";
			lastFrameTime = -1;
			// The joiner reports loading done straight away, while the host adds one entry to
			// items, which update counts before starting.
			if (!AppState.showTimer && AppState.board != null && AppState.board.joinScreen != null) {
				AppState.board.joinScreen.sendMessage(" hdh_LOADING_IS_DONE_hdh");
			} else if (!AppState.showTimer && AppState.board != null && AppState.board.createScreen != null) {
				AppState.board.items.add(true);
			}
			// Cleared last, so the next update moves past the initialisation branch and draw
			// starts drawing.
			needsInit = false;
		}
	}

	// A playable cell keeps a margin of 6 cells on every side, as checkWin reads 6 cells each way.
	private static boolean isOnBoard(int idx) {
		// Example: index 377 is row 6, column 5 (377 - 6 * 62), so it lies in the margin and is
		// rejected.
		if (idx < 0 || idx >= cells.length) {
			return false;
		}
		int[] xy = indexToXY(idx);
		return xy[0] >= 6 && xy[0] < 56 && xy[1] >= 6 && xy[1] < 56;
	}

	/**
	 * Returns {column, row}: 1953 gives 1953 / 62 = 31 and 1953 - 31 * 62 = 31.
	 */
	private static int[] indexToXY(int idx) {
		int[] res = new int[2];
		res[1] = idx / 62;
		res[0] = idx - res[1] * 62;
		return res;
	}

	/**
	 * Unlike reset, this clears the rematch, hostLost and hostWon flags so the next game is a
	 * fresh match, and it sets sentStart to true.
	 */
	private synchronized static void abort() {
		needsInit = true;
		AppState.score = 0;
		if (AppState.board != null) {
			AppState.board.resetTouch();
		}
		timerRunning = false;
		timerTicks = 0;
		gameOver = false;
		sentStart = true;
		AppState.rematch = false;
		AppState.hostLost = false;
		AppState.hostWon = false;
		DebugUtil.onFailure();
		quitAsked = false;
		AppState.gameOver = false;
		timerEnabled = true;
		tie = false;
	}

	/**
	 * Inverse of indexAt: cell 1953 with both offsets at 25 maps to visible (0, 0). Results can
	 * fall outside the screen.
	 */
	private static int[] gridPos(int idx) {
		int[] res = indexToXY(idx);
		res[0] -= 6;
		res[0] -= offsetX;
		res[1] -= 6;
		res[1] -= offsetY;
		return res;
	}

	/**
	 * Ends the local turn. myTurn stays false until update reads the screen lock again.
	 */
	private synchronized static void stopTimer() {
		myTurn = false;
		timerRunning = false;
		timerTicks = 0;
		if (timer != null) {
			timer.remaining = new TimeValue(Objects.requireNonNull(timerSource), -1L, -1L);
		}
	}

	// Looks for five in a row through the last placed cell, bounded by empty cells on one side.
	private synchronized static void checkWin() {
		// The four scans read 13 cells centred on hoverCell: steps of 62 (same column), 1 (same
		// row), 63 (down-right) and 61 (down-left). The 6-cell margin keeps every index inside the
		// array.
		int h = -6;
		int v = -6;
		int diag = -6;
		int ad = -6;
		int player = cells[hoverCell];
		// For player 1 the patterns are "757511111" and "111117575". Digits 7 and 5 appear only in
		// 75, so "7575" can only come from two empty cells: a match is five marks with two empties
		// directly before or after them.
		String checkStr1 = "7575" + player + player + player + player + player;
		String checkStr2 = player + "" + player + player + player + player + "7575";
		String compare = "";
		for (int i = h, cnt = 7; i < cnt; i++) {
			compare += cells[hoverCell + i * 62];
		}
		if (compare.indexOf(checkStr1) != -1 || compare.indexOf(checkStr2) != -1) {
			declareResult(player);
			return;
		}
		compare = "";
		for (int i = v, cnt = 7; i < cnt; i++) {
			compare += cells[hoverCell + i];
		}
		if (compare.indexOf(checkStr1) != -1 || compare.indexOf(checkStr2) != -1) {
			declareResult(player);
			return;
		}
		compare = "";
		for (int i = diag, cnt = 7; i < cnt; i++) {
			compare += cells[hoverCell + i * 62 + i];
		}
		if (compare.indexOf(checkStr1) != -1 || compare.indexOf(checkStr2) != -1) {
			declareResult(player);
			return;
		}
		compare = "";
		for (int i = ad, cnt = 7; i < cnt; i++) {
			compare += cells[hoverCell + i * 62 - i];
		}
		if (compare.indexOf(checkStr1) != -1 || compare.indexOf(checkStr2) != -1) {
			declareResult(player);
			return;
		}
		// With no empty playable cell left, the game ends as a tie.
		if (emptyCells().size() <= 0) {
			tie = true;
			// A tie plays the same result sound as a win.
			AppState.sound.playResult(true);
			endTime = System.currentTimeMillis();
			gameOver = true;
		}
	}

	/**
	 * The first call at 0:00 only pauses; the next one, with timerTicks at 1, plays the automatic
	 * move.
	 */
	private synchronized static void tick() {
		if (timerTicks == 1) {
			computerMove();
		} else {
			AppState.sleepShort();
		}
	}

	/**
	 * computerMoves goes from -1 up through 0 to 7 for eight random moves, and the ninth timeout
	 * ends the session.
	 */
	private synchronized static void computerMove() {
		computerMoves++;
		if (computerMoves > 7) {
			endGame();
			return;
		} else {
			Random r = new Random();
			ArrayList empty = emptyCells();
			placeCell(((Integer) empty.get(r.nextInt(empty.size()))).intValue());
		}
	}

	/**
	 * The scan covers 378 = 6 * 62 + 6, the first playable cell, up to 3466 = 55 * 62 + 56, one
	 * past the last. isOnBoard drops the margin columns inside that range.
	 */
	private synchronized static ArrayList emptyCells() {
		ArrayList result = new ArrayList();
		for (int i = 378, cnt = 3466; i < cnt; i++) {
			if (cells[i] == 75 && isOnBoard(i)) {
				result.add(i);
			}
		}
		return result;
	}

	/**
	 * Shows the logo, clears state through abort, then finishes whichever screen is open.
	 */
	private synchronized static void endGame() {
		GameBoardView.showLogo();
		DebugUtil.onFailure();
		abort();
		if (AppState.board.createScreen != null) {
			AppState.board.createScreen.finish();
		} else if (AppState.board.joinScreen != null) {
			AppState.board.joinScreen.finish();
		}
	}

}
