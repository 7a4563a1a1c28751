/*
 * Runs a two-player game on a 5x5 grid of line crossings. It has 16 pieces, and a capture changes
 * a piece's owner instead of removing it. Owner 1 is this device and owner 0 is the remote side.
 * Each call to update() reads touches from AppState.board and takes one of five paths: setup, new
 * disconnect, disconnect screen, waiting for the other side, or play. draw() paints the current
 * state from the same static fields. Local moves go through commitMove and movePiece and are sent
 * with playMessage. Received moves come in through applyOpponentMove, which mirrors the indices
 * and also calls movePiece. Most methods are static synchronized on the class, so a received move
 * and an update() cannot overlap, but draw() and muteSound() take no lock.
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

/**
 * All state is static, so there is a single game per process, reached through the public static
 * methods and fields.
 */
public final class MiniGame2 {

    /**
     * Wall-clock milliseconds from System.currentTimeMillis(). It is written when a round ends,
     * either by the timeout in update() or by the blocked-side check at the end of movePiece.
     */
    public static long endTime;

    /**
     * True until initBoard finishes. While it is set, update() runs initBoard and draw() paints
     * nothing. requestReset, resetGame and resetMatch set it again to force a new setup.
     */
    private static boolean needsSetup = true;
    /**
     * Countdown length in seconds. initBoard resets it to 480 for each round, and commitMove
     * overwrites it with what was left on the countdown after every local move.
     */
    private static int timeLimitSeconds = 8 * 60; // 8 minutes
    private static int timerX = 0, timerY = 0;
    private static GameTimer timerSource = new GameTimer();
    /**
     * Its non-null value is what the turnTimer != null checks in update() test before the first
     * start. update() builds a fresh Countdown whenever it starts one.
     */
    private static Countdown turnTimer = new Countdown(Objects.requireNonNull(timerSource), timeLimitSeconds * 1000);
    /**
     * timerStarted is set once the countdown is started for the current setup. canStartTimer is a
     * further gate on that start, and initBoard, resetGame and resetMatch set it back to true.
     */
    public static boolean timerStarted = false;
    public static boolean canStartTimer = true;

    /**
     * These initial positions use the screen size read when the class is initialised. initBoard
     * recomputes panelX and panelY after measuring glyphs.
     */
    private static int panelX = AppState.screenWidth / 2, panelY = 0;
    private static boolean soundOn = true;
    private static int quitButtonX = AppState.screenWidth - 50;
    /**
     * Highlight flags are set while a press or drag is over a control, and draw() reads them to
     * pick the pressed font or the pressed button image.
     */
    private static boolean quitHighlighted = false;
    private static boolean yesHighlighted = false;
    private static boolean noHighlighted = false;
    /**
     * Copied on every play call from isLocked() of the active screen. When true, this device may
     * tap pieces, and its countdown can run and be drawn.
     */
    private static boolean myTurn = false;
    private static boolean soundHighlighted = false;
    private static boolean quitButtonHighlighted = false;
    /**
     * While true, draw() shows the YES/NO prompt in place of the board, and taps on the sound
     * switch and quit button are ignored.
     */
    private static boolean quitConfirming = false;

    /**
     * gameOver ends the current round on the board. It is separate from AppState.gameOver, which
     * update() sets when fewer than two players remain and which draw() shows as a disconnect.
     */
    public static boolean gameOver = false;
    public static boolean playerWon = false;
    public static boolean coinFlipped = false;

    /**
     * Hit rectangles hold (-1, -1, -1, -1) until initBoard builds them from measured glyph sizes.
     */
    private static Rect soundRect = new Rect(-1, -1, -1, -1);
    private static Rect quitButtonRect = new Rect(-1, -1, -1, -1);
    private static Rect quitRect = new Rect(-1, -1, -1, -1);
    private static Rect yesRect = new Rect(-1, -1, -1, -1);
    private static Rect noRect = new Rect(-1, -1, -1, -1);

    /**
     * Text anchors for the quit prompt, YES, NO, QUIT and the disconnect text. initBoard
     * recomputes all of them from the current screen size.
     */
    private static int promptY = AppState.screenHeight / 4;
    private static int promptX = AppState.screenWidth / 2;
    private static int yesX = AppState.screenWidth / 4;
    private static int yesY = AppState.screenHeight * 3 / 4;
    private static int noY = AppState.screenHeight * 3 / 4;
    private static int noX = AppState.screenWidth * 3 / 4;
    private static int quitX = AppState.screenWidth / 2;
    private static int quitY = AppState.screenHeight / 2;
    private static int disconnectY = AppState.screenHeight / 4;
    private static int disconnectX = AppState.screenWidth / 2;

    /**
     * Spacing between grid lines in pixels. initBoard sets it to the smaller of screenWidth / 6
     * and (screenHeight - boardTop) / 6, so the board, which spans six cell widths including
     * half-cell margins, fits both ways.
     */
    private static int cellSize = AppState.screenWidth / 6;
    /**
     * selectedCell is the cell of the chosen own piece. previousCell is the empty cell tapped
     * once, which a second tap on the same cell confirms. hoverCell is where the last received
     * move landed. Each of them is -1 when unset.
     */
    private static int selectedCell = -1; // Selected cell
    private static int hoverCell = -1;
    private static int previousCell = -1;
    private static boolean tied = false;
    /**
     * Pixel height reserved above the board. initBoard takes the max of this value and the
     * measured control heights, so it never shrinks between setups.
     */
    private static int boardTop = 50;

    /**
     * Owner per piece: 0 for the remote side and 1 for this device, and no other value is ever
     * written. Pieces are never removed, so all 16 stay on the board and a capture only rewrites
     * this entry.
     */
    private static int[] pieceOwner = new int[16];
    /**
     * Pixel centre of each piece. A piece belongs to the cell whose rectangle contains this point,
     * which is how findPieceAt and findCell locate it.
     */
    private static int[] pieceX = new int[16];
    private static int[] pieceY = new int[16];
    /**
     * Corners of the box that covers all 25 cells, used to tell board taps from other taps.
     * initBoard rebuilds both corners after it recomputes cellSize.
     */
    private static Point startCorner = new Point(cellSize / 2, boardTop + cellSize - cellSize / 2);
    private static Point endCorner = new Point(5 * cellSize + cellSize / 2,
            boardTop + 5 * cellSize + cellSize / 2);
    /**
     * Hit rectangles of the 25 grid crossings in row-major order, so index = row * 5 + column.
     * Each one is cellSize wide and centred on its crossing, and all stay null until initBoard
     * fills them.
     */
    private static Rect[] cells = new Rect[25];
    /**
     * Holds 1 once an own piece is selected, and -1 before that. The value comes from pieceOwner,
     * not from a piece index. The move table in update() runs only when it is 1.
     */
    private static int selectedSide = -1;
    /**
     * Counts play calls that find the countdown at 0:00. It starts at -1 after setup, and the
     * timeout loss is declared when it reads 1.
     */
    private static int turnCounter = -1;
    private static boolean continueHighlighted = false;
    /**
     * Set after a finished round once the session has run over 90 minutes. It hides CONTINUE and
     * shows the long-play text instead.
     */
    private static boolean longGame = false;
    private static int continueX = AppState.screenWidth / 2;
    private static int continueY = AppState.screenHeight / 3 * 2;
    private static int resultX = AppState.screenWidth / 2;
    private static int resultY = AppState.screenHeight / 3;
    private static Rect continueRect = new Rect(-1, -1, -1, -1);

    /**
     * Frame suffixes for the CRY and SMILE glyph names in draw(). update() advances them on a
     * one-second cycle measured from animStart, where -1 means the cycle has not started.
     */
    private static String cryFrame = "0";
    private static String smileFrame = "0";
    private static long animStart = -1;

    /**
     * User list of the active screen, rebuilt on every update(). Fewer than two entries puts the
     * game into the disconnect state.
     */
    private static ArrayList<String> players = new ArrayList<String>();

    /**
     * Returns the first cell, in row-major order, whose rectangle contains touch, or -1 when the
     * point is outside all 25. Neighbouring rectangles share edges, so a point exactly on a shared
     * edge may match the lower index. cells must already be built by initBoard.
     */
    private static int findCell(Point touch) {
        int index = 0;
        boolean found = false;
        Point rwStartPoint = new Point(-1, -1);
        Point rwEndPoint = new Point(-1, -1);

        while (!found && index < cells.length) {
            rwStartPoint.set(cells[index].left, cells[index].top);
            rwEndPoint.set(cells[index].right, cells[index].bottom);
            if (Point.isInsideRect(touch, rwStartPoint, rwEndPoint)) {
                found = true;
            } else {
                index++;
            }
        }

        return found ? index : -1;
    }

    /**
     * Scans pieces 0 to 15 and returns the first one whose centre lies in the box from
     * rwStartPoint to rwEndPoint, or -1 if none does. If two centres fall in one box, the lower
     * index wins.
     */
    private static int findPieceAt(Point rwStartPoint, Point rwEndPoint) {
        int selection = -1;
        boolean found = false;

        for (int i = 0; !found && i < pieceX.length; i++) {
            Point p = new Point(pieceX[i], pieceY[i]);
            if (Point.isInsideRect(p, rwStartPoint, rwEndPoint)) {
                found = true;
                selection = i;
            }
        }

        return selection;
    }

    /**
     * Builds the start-order message. For example, event 1 gives " 1 hdh_send_MiniGames_hdh".
     */
    private static synchronized String miniGameMessage(int event) {
        return " " + event + " " + "hdh_send_MiniGames_hdh";
    }

    /**
     * Exactly one branch runs per call, in this priority order: pending setup, a new disconnect,
     * the disconnect screen, waiting for the other side, then play. Inside the play branch the
     * order is: quit prompt, CONTINUE, turn and countdown, sound switch, quit button, board taps,
     * long-game check, and emoji frames.
     */
    public static synchronized void update() {
        // If neither screen exists, the list stays empty, which counts as fewer than two players
        // once setup is done.
        players = new ArrayList<String>();
        if (AppState.board.createScreen != null) {
            players = AppState.board.createScreen.getUsers();
        } else if (AppState.board.joinScreen != null) {
            players = AppState.board.joinScreen.getUsers();
        }
        /* check input */
        if (needsSetup) {
            initBoard();
        } else if (players.size() < 2 && !AppState.gameOver) {
            AppState.playMusic(soundOn);
            AppState.gameOver = true;
        } else if (AppState.gameOver && AppState.board != null) {
            AppState.playMusic(soundOn);
            Point rwStartPoint = new Point(quitRect.left, quitRect.top);
            Point rwEndPoint = new Point(quitRect.right, quitRect.bottom);
            if (Point.isInsideRect(AppState.board.touchStart, rwStartPoint, rwEndPoint)
                    || Point.isInsideRect(AppState.board.touchMove, rwStartPoint, rwEndPoint)) {
                quitHighlighted = true;
            } else {
                quitHighlighted = false;
            }
            if (Point.isInsideRect(AppState.board.lastTouch, rwStartPoint, rwEndPoint)) {
                DebugUtil.onFailure();
                AppState.board.resetTouch();
                exitGame();
            }
        } else if (!AppState.showTimer && AppState.board != null) {
            AppState.playMusic(soundOn);
            if (AppState.board.createScreen != null) {
                if (AppState.board.items.size() >= 2) {
                    AppState.board.createScreen.sendMessage(" " + "hdh_LOADING_IS_DONE_hdh");
                    AppState.showTimer = true;
                }
            }
            // The quit button and its YES/NO prompt work here as well, so a player can leave
            // before the other side is ready.
            Point rwStartPoint = new Point(quitButtonRect.left, quitButtonRect.top);
            Point rwEndPoint = new Point(quitButtonRect.right, quitButtonRect.bottom);
            // Pressing or dragging over a button only highlights it, and the tap held in lastTouch
            // is what acts. While the prompt is open, a press that starts inside the button no
            // longer clears the highlight, so it keeps its last value.
            if ((!quitConfirming && Point.isInsideRect(AppState.board.touchStart, rwStartPoint, rwEndPoint))
                    || Point.isInsideRect(AppState.board.touchMove, rwStartPoint, rwEndPoint)) {
                quitButtonHighlighted = true;
            } else if (!quitConfirming) {
                quitButtonHighlighted = false;
            }
            if (!quitConfirming && Point.isInsideRect(AppState.board.lastTouch, rwStartPoint, rwEndPoint)) {
                quitConfirming = true;
                AppState.board.resetTouch();
            }
            if (quitConfirming) {
                rwStartPoint.set(yesRect.left, yesRect.top);
                rwEndPoint.set(yesRect.right, yesRect.bottom);
                if (Point.isInsideRect(AppState.board.touchStart, rwStartPoint, rwEndPoint)
                        || Point.isInsideRect(AppState.board.touchMove, rwStartPoint, rwEndPoint)) {
                    yesHighlighted = true;
                } else {
                    yesHighlighted = false;
                }
                // YES leaves the match through exitGame. NO only closes the prompt and leaves the
                // round as it was.
                if (Point.isInsideRect(AppState.board.lastTouch, rwStartPoint, rwEndPoint)) {
                    DebugUtil.onFailure();
                    AppState.board.resetTouch();
                    exitGame();
                }
                rwStartPoint.set(noRect.left, noRect.top);
                rwEndPoint.set(noRect.right, noRect.bottom);
                if (Point.isInsideRect(AppState.board.touchStart, rwStartPoint, rwEndPoint)
                        || Point.isInsideRect(AppState.board.touchMove, rwStartPoint, rwEndPoint)) {
                    noHighlighted = true;
                } else {
                    noHighlighted = false;
                }
                if (Point.isInsideRect(AppState.board.lastTouch, rwStartPoint, rwEndPoint)) {
                    DebugUtil.onFailure();
                    quitConfirming = false;
                    AppState.board.resetTouch();
                }
            }
        } else if (AppState.board != null) {
            AppState.playMusic(soundOn);
            Point rwStartPoint = new Point(-1, -1);
            Point rwEndPoint = new Point(-1, -1);
            if (quitConfirming) {
                rwStartPoint.set(yesRect.left, yesRect.top);
                rwEndPoint.set(yesRect.right, yesRect.bottom);
                if (Point.isInsideRect(AppState.board.touchStart, rwStartPoint, rwEndPoint)
                        || Point.isInsideRect(AppState.board.touchMove, rwStartPoint, rwEndPoint)) {
                    yesHighlighted = true;
                } else {
                    yesHighlighted = false;
                }
                if (Point.isInsideRect(AppState.board.lastTouch, rwStartPoint, rwEndPoint)) {
                    DebugUtil.onFailure();
                    AppState.board.resetTouch();
                    exitGame();
                }
                rwStartPoint.set(noRect.left, noRect.top);
                rwEndPoint.set(noRect.right, noRect.bottom);
                if (Point.isInsideRect(AppState.board.touchStart, rwStartPoint, rwEndPoint)
                        || Point.isInsideRect(AppState.board.touchMove, rwStartPoint, rwEndPoint)) {
                    noHighlighted = true;
                } else {
                    noHighlighted = false;
                }
                if (Point.isInsideRect(AppState.board.lastTouch, rwStartPoint, rwEndPoint)) {
                    DebugUtil.onFailure();
                    quitConfirming = false;
                    AppState.board.resetTouch();
                }
            }

            if (AppState.board.createScreen != null && gameOver && !quitConfirming && !longGame) {
                rwStartPoint.x = continueRect.left;
                rwStartPoint.y = continueRect.top;
                rwEndPoint.x = continueRect.right;
                rwEndPoint.y = continueRect.bottom;
                if (Point.isInsideRect(AppState.board.touchStart, rwStartPoint, rwEndPoint)
                        || Point.isInsideRect(AppState.board.touchMove, rwStartPoint, rwEndPoint)) {
                    continueHighlighted = true;
                } else {
                    continueHighlighted = false;
                }
                // CONTINUE is offered only on the host, only after a finished game, and only when
                // the game has not run too long. The host tells the other side, waits 150 ms, and
                // then stores the result in AppState.rematch, hostLost and hostWon for initBoard to
                // read. resetGame leaves those flags untouched so they survive into the next
                // setup.
                if (Point.isInsideRect(AppState.board.lastTouch, rwStartPoint, rwEndPoint)) {
                    DebugUtil.onFailure();
                    AppState.board.resetTouch();
                    AppState.board.createScreen.sendMessage(" " + "CONTINUE" + " ");
                    try {
                        Thread.sleep(150);
                    } catch (Exception e) {
                    }
                    AppState.rematch = true;
                    // hostLost and hostWon are always set opposite here. For example, a host whose
                    // round ended with playerWon false gets hostLost true and hostWon false.
                    AppState.hostLost = (playerWon ? false : true);
                    AppState.hostWon = (playerWon ? true : false);
                    resetGame();
                }
            }

            // isLocked() of the active screen serves as the turn flag. commitMove clears it after
            // each local move, so true means this device may move now.
            myTurn = ((AppState.board.createScreen != null && AppState.board.createScreen.isLocked())
                    || (AppState.board.joinScreen != null && AppState.board.joinScreen.isLocked()));
            // The countdown is created and started only once per setup, as soon as it is this
            // player's turn. timerStarted blocks restarts until initBoard or resetGame clears it. The
            // length comes from timeLimitSeconds, which is 480 after setup, giving 480000 ms.
            if (!gameOver && turnTimer != null && !timerStarted && myTurn && canStartTimer) {
                turnTimer = new Countdown(Objects.requireNonNull(timerSource), timeLimitSeconds * 1000);
                turnTimer.start();
                timerStarted = true;
            } else if (!gameOver && turnTimer != null && !myTurn) {
                turnTimer.remaining = new TimeValue(Objects.requireNonNull(timerSource), -1, -1); // Reset remaining
            } else if (!gameOver && turnTimer != null && turnTimer.remaining != null
                    && turnTimer.remaining.getMinutes() == 0 && turnTimer.remaining.getSeconds() == 0
                    && timerStarted && myTurn) {
                if (turnCounter == 1) {
                    gameOver = true;
                    playerWon = false;
                    AppState.sound.playResult(playerWon);
                    endTime = System.currentTimeMillis();
                    if (AppState.board.createScreen != null) {
                        // The other side is told of the timeout loss with a plain text message
                        // through whichever screen is active.
                        AppState.board.createScreen.sendMessage(" " + "You_Lose!!!");
                    } else if (AppState.board.joinScreen != null) {
                        AppState.board.joinScreen.sendMessage(" " + "You_Lose!!!");
                    }
                } else {
                    AppState.sleepShort();
                }
                turnCounter = turnCounter + 1;
            }

            // soundRect is the switch box that initBoard places at half the screen width, just
            // above the board.
            rwStartPoint.set(soundRect.left, soundRect.top);
            rwEndPoint.set(soundRect.right, soundRect.bottom);
            if ((!quitConfirming && Point.isInsideRect(AppState.board.touchStart, rwStartPoint, rwEndPoint))
                    || Point.isInsideRect(AppState.board.touchMove, rwStartPoint, rwEndPoint)) {
                soundHighlighted = true;
            } else if (!quitConfirming) {
                soundHighlighted = false;
            }
            // The switch flips soundOn, and the value goes to AppState.sound.soundEnabled and to
            // AppState.playMusic. initBoard reads sound.soundEnabled back, so the setting carries
            // over into the next game.
            if (!quitConfirming && Point.isInsideRect(AppState.board.lastTouch, rwStartPoint, rwEndPoint)) {
                soundOn = !soundOn;
                AppState.board.resetTouch();
                AppState.sound.stopPlayers();
                AppState.sound.soundEnabled = soundOn;
                AppState.sound.playBackground();
            }
            // The quit button in play. A tap sets quitConfirming, and the YES/NO checks at the top
            // of this branch then handle the prompt from the next call on.
            rwStartPoint.set(quitButtonRect.left, quitButtonRect.top);
            rwEndPoint.set(quitButtonRect.right, quitButtonRect.bottom);
            if ((!quitConfirming && Point.isInsideRect(AppState.board.touchStart, rwStartPoint, rwEndPoint))
                    || Point.isInsideRect(AppState.board.touchMove, rwStartPoint, rwEndPoint)) {
                quitButtonHighlighted = true;
            } else if (!quitConfirming) {
                quitButtonHighlighted = false;
            }
            if (!quitConfirming && Point.isInsideRect(AppState.board.lastTouch, rwStartPoint, rwEndPoint)) {
                quitConfirming = true;
                AppState.board.resetTouch();
            }

            // Taps on the board are ignored outside this player's turn, and after gameOver.
            if (!myTurn && Point.isInsideRect(AppState.board.lastTouch, startCorner, endCorner)) {
                DebugUtil.onFailure();
                AppState.board.resetTouch();
            } else if (!gameOver && Point.isInsideRect(AppState.board.lastTouch, startCorner, endCorner)) {
                boolean found = false;
                for (int i = 0; !found && i < cells.length; i++) {
                    rwStartPoint.set(cells[i].left, cells[i].top);
                    rwEndPoint.set(cells[i].right, cells[i].bottom);
                    if (Point.isInsideRect(AppState.board.lastTouch, rwStartPoint, rwEndPoint)) {
                        int selection = findPieceAt(rwStartPoint, rwEndPoint);
                        // selection becomes 1, the owner value rather than a piece index, when an
                        // own piece sits in the tapped cell, and -1 otherwise. selectedSide keeps
                        // that 1.
                        selection = (selection != -1 && pieceOwner[selection] == 1
                                ? pieceOwner[selection]
                                : -1);
                        if (selection != -1) {
                            selectedSide = selection;
                            selectedCell = i;
                            // Choosing a piece drops any half-confirmed target, so the next target
                            // again needs two taps.
                            previousCell = -1;
                            AppState.sound.playSelect();
                            found = true;
                        } else {
                            selection = findPieceAt(rwStartPoint, rwEndPoint);
                            // Here selection becomes 0 when a remote piece sits in the cell, since
                            // Math.min(0, index) is 0, and -1 when the cell is empty.
                            selection = (selection != -1 && pieceOwner[selection] == 0
                                    ? Math.min(pieceOwner[selection], selection)
                                    : -1);
                            if (selection == -1) {
                                // An empty cell tapped with no piece selected is ignored, and the
                                // tap is cleared.
                                if (selectedCell == -1) {
                                    AppState.board.resetTouch();
                                    DebugUtil.onFailure();
                                    found = true;
                                } else {
                                    DebugUtil.onFailure();
                                    // Two taps on the same empty cell confirm a move. The first
                                    // only records the cell in previousCell, which draw() marks,
                                    // and a tap on a different empty cell moves that mark. For
                                    // example, with selectedCell 15, two taps on the empty cell 16
                                    // find 16 in the list for case 15, so the piece moves.
                                    if (previousCell != i) {
                                        previousCell = i;
                                        found = true;
                                    } else if (previousCell == i) {
                                        // For each origin cell, the switch lists the cells one
                                        // orthogonal or diagonal step away that a piece may move
                                        // to. A target not in the list, or a selectedSide other
                                        // than 1, leaves valid false. The same neighbour sets
                                        // appear in the enclosure and mobility checks in
                                        // movePiece.
                                        boolean valid = false;
                                        if (selectedSide == 1) {
                                            switch (selectedCell) {
                                                case 0:
                                                    valid = (i == 1 || i == 5 || i == 6);
                                                    break;
                                                case 1:
                                                    valid = (i == 0 || i == 2 || i == 6);
                                                    break;
                                                case 2:
                                                    valid = (i == 1 || i == 3 || i == 6 || i == 8 || i == 7);
                                                    break;
                                                case 3:
                                                    valid = (i == 2 || i == 4 || i == 8);
                                                    break;
                                                case 4:
                                                    valid = (i == 3 || i == 8 || i == 9);
                                                    break;
                                                case 5:
                                                    valid = (i == 0 || i == 6 || i == 10);
                                                    break;
                                                case 6:
                                                    valid = (i == 0 || i == 1 || i == 2 || i == 5 || i == 7 || i == 10
                                                            || i == 11 || i == 12);
                                                    break;
                                                case 7:
                                                    valid = (i == 2 || i == 6 || i == 8 || i == 12);
                                                    break;
                                                case 8:
                                                    valid = (i == 2 || i == 3 || i == 4 || i == 7 || i == 9 || i == 12
                                                            || i == 13 || i == 14);
                                                    break;
                                                case 9:
                                                    valid = (i == 4 || i == 8 || i == 14);
                                                    break;
                                                case 10:
                                                    valid = (i == 5 || i == 6 || i == 11 || i == 15 || i == 16);
                                                    break;
                                                case 11:
                                                    valid = (i == 6 || i == 10 || i == 12 || i == 16);
                                                    break;
                                                case 12:
                                                    valid = (i == 6 || i == 7 || i == 8 || i == 11 || i == 13 || i == 16
                                                            || i == 17 || i == 18);
                                                    break;
                                                case 13:
                                                    valid = (i == 8 || i == 12 || i == 14 || i == 18);
                                                    break;
                                                case 14:
                                                    valid = (i == 8 || i == 9 || i == 13 || i == 18 || i == 19);
                                                    break;
                                                case 15:
                                                    valid = (i == 10 || i == 16 || i == 20);
                                                    break;
                                                case 16:
                                                    valid = (i == 10 || i == 11 || i == 12 || i == 15 || i == 17 || i == 20
                                                            || i == 21 || i == 22);
                                                    break;
                                                case 17:
                                                    valid = (i == 12 || i == 16 || i == 18 || i == 22);
                                                    break;
                                                case 18:
                                                    valid = (i == 12 || i == 13 || i == 14 || i == 17 || i == 19 || i == 22
                                                            || i == 23 || i == 24);
                                                    break;
                                                case 19:
                                                    valid = (i == 14 || i == 18 || i == 24);
                                                    break;
                                                case 20:
                                                    valid = (i == 15 || i == 16 || i == 21);
                                                    break;
                                                case 21:
                                                    valid = (i == 16 || i == 20 || i == 22);
                                                    break;
                                                case 22:
                                                    valid = (i == 16 || i == 17 || i == 18 || i == 21 || i == 23);
                                                    break;
                                                case 23:
                                                    valid = (i == 18 || i == 22 || i == 24);
                                                    break;
                                                case 24:
                                                    valid = (i == 18 || i == 19 || i == 23);
                                                    break;
                                            }
                                        }
                                        // commitMove runs before the message is built, and
                                        // selectedCell is cleared only after sending, because
                                        // playMessage reads selectedCell. The message carries
                                        // indices as seen on this device. The receiving side
                                        // mirrors them the way applyOpponentMove does.
                                        if (valid) {
                                            AppState.sound.playPlay();
                                            commitMove(selectedCell, i);
                                            if (AppState.board.createScreen != null) {
                                                AppState.board.createScreen.sendMessage(playMessage(selectedCell, i));
                                            } else if (AppState.board.joinScreen != null) {
                                                AppState.board.joinScreen.sendMessage(playMessage(selectedCell, i));
                                            }
                                            selectedCell = -1;
                                            found = true;
                                        } else {
                                            AppState.sound.playNo();
                                            previousCell = -1;
                                        }
                                    }
                                }
                            } else {
                                // Tapping a cell that holds a remote piece is refused the same
                                // way, and the selection is kept.
                                AppState.sound.playNo();
                                previousCell = -1;
                            }
                            found = true;
                        }
                    }
                }
                // The tap is cleared after any board tap that reaches this branch, whether a move
                // happened or not.
                AppState.board.resetTouch();
            }

            // After a finished round, more than 90 minutes (5,400,000 ms) since AppState.startTime
            // sets longGame. CONTINUE is then no longer hit-tested, and draw() shows the long-play
            // text in its place.
            if (gameOver && !longGame
                    && System.currentTimeMillis() - AppState.startTime > 90 * 60 * 1000) {
                longGame = true;
            }

            // The cycle restarts whenever more than 1000 ms have passed since animStart. For
            // example, 700 ms into a cycle gives cryFrame "1" (past 500) and smileFrame "2" (past
            // 666).
            if (animStart == -1) {
                animStart = System.currentTimeMillis();
                cryFrame = "0";
                smileFrame = "0";
            } else {
                if (System.currentTimeMillis() - animStart > 1000) {
                    animStart = System.currentTimeMillis();
                    cryFrame = "0";
                    smileFrame = "0";
                } else {
                    if (System.currentTimeMillis() - animStart <= 500) {
                        cryFrame = "0";
                    } else if (System.currentTimeMillis() - animStart > 500 && System.currentTimeMillis() - animStart <= 1000) {
                        cryFrame = "1";
                    }
                    if (System.currentTimeMillis() - animStart <= 333) {
                        smileFrame = "0";
                    } else if (System.currentTimeMillis() - animStart > 333 && System.currentTimeMillis() - animStart <= 666) {
                        smileFrame = "1";
                    } else if (System.currentTimeMillis() - animStart > 666 && System.currentTimeMillis() - animStart <= 1000) {
                        smileFrame = "2";
                    }
                }
            }
        }
    }

    /**
     * Synchronized on the class like update(), so a received move cannot be applied while update()
     * is running.
     */
    public static synchronized void applyOpponentMove(int from, int to) {
        // Applies a move received from the opponent. Indices are mirrored through the centre cell
        // 12: cell k becomes 24 - k, so row r, column c becomes row 4 - r, column 4 - c. For
        // example, 5 -> 10 arrives here as applyOpponentMove(5, 10) and is played locally as 19 -> 14 for
        // owner 0. hoverCell keeps the landing cell so draw() can mark it with the other player's
        // marker.
        hoverCell = 24 - to;
        movePiece(24 - from, hoverCell, 0);
        AppState.sound.playAnotherPlay();
    }

    /**
     * Moves the piece found in cell "from" to the middle of cell "to", then applies, in this
     * order: sandwich captures, custodial captures, enclosure captures, and finally the check
     * whether the opponent can still move. "sender" is the owner the moved piece plays for: 1 for
     * local moves, 0 for moves from applyOpponentMove. If "from" is empty, no piece moves but the capture
     * checks still run.
     */
    private static void movePiece(int from, int to, int sender) {
        // The moving piece is found by its current cell. The same points are then reused for the
        // target cell, and the piece centre is set to that cell's centre, its left and top plus
        // half a cell.
        Point rwStartPoint = new Point(cells[from].left, cells[from].top);
        Point rwEndPoint = new Point(cells[from].right, cells[from].bottom);
        int sx = findPieceAt(rwStartPoint, rwEndPoint);
        rwStartPoint.set(cells[to].left, cells[to].top);
        rwEndPoint.set(cells[to].right, cells[to].bottom);
        if (sx != -1) {
            pieceX[sx] = rwStartPoint.x + cellSize / 2;
            pieceY[sx] = rwStartPoint.y + cellSize / 2;
        }

        // Sandwich captures use offsets 1 for a row, 5 for a column, and 4 and 6 for the
        // diagonals. Each landing cell lists only directions where both neighbours exist, and the
        // corner cells list none. For example, an own piece landing on 12 with remote pieces on 11
        // and 13 turns both to owner 1.
        if (to == 1 || to == 2 || to == 3 || to == 21 || to == 22 || to == 23) {
            captureSandwich(to, 1, sender, rwStartPoint, rwEndPoint);
        } else if (to == 5 || to == 10 || to == 15 || to == 9 || to == 14 || to == 19) {
            captureSandwich(to, 5, sender, rwStartPoint, rwEndPoint);
        } else if (to == 7 || to == 11 || to == 13 || to == 17) {
            captureSandwich(to, 1, sender, rwStartPoint, rwEndPoint);
            captureSandwich(to, 5, sender, rwStartPoint, rwEndPoint);
        } else if (to == 6 || to == 8 || to == 16 || to == 18 || to == 12) {
            captureSandwich(to, 1, sender, rwStartPoint, rwEndPoint);
            captureSandwich(to, 5, sender, rwStartPoint, rwEndPoint);
            captureSandwich(to, 4, sender, rwStartPoint, rwEndPoint);
            captureSandwich(to, 6, sender, rwStartPoint, rwEndPoint);
        }

        // Custodial captures: a direction is listed for a landing cell only where both one and two
        // steps away stay on the board. Every one of the 25 cells has an entry, so any landing
        // runs at least two of these checks.
        if (to == 0) {
            flipPiece(to, 1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, 5, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, 6, sender, rwStartPoint, rwEndPoint);
        } else if (to == 1 || to == 5) {
            flipPiece(to, 1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, 5, sender, rwStartPoint, rwEndPoint);
        } else if (to == 2) {
            flipPiece(to, 1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, 4, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, 5, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, 6, sender, rwStartPoint, rwEndPoint);
        } else if (to == 3 || to == 9) {
            flipPiece(to, -1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, 5, sender, rwStartPoint, rwEndPoint);
        } else if (to == 4 || to == 8) {
            flipPiece(to, -1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, 4, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, 5, sender, rwStartPoint, rwEndPoint);
        } else if (to == 6) {
            flipPiece(to, 1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, 5, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, 6, sender, rwStartPoint, rwEndPoint);
        } else if (to == 7) {
            flipPiece(to, 1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, 5, sender, rwStartPoint, rwEndPoint);
        } else if (to == 10) {
            flipPiece(to, 5, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -5, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, 1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -4, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, 6, sender, rwStartPoint, rwEndPoint);
        } else if (to == 11) {
            flipPiece(to, 5, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -5, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, 1, sender, rwStartPoint, rwEndPoint);
        } else if (to == 12) {
            flipPiece(to, 1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, 5, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -5, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, 4, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -4, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, 6, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -6, sender, rwStartPoint, rwEndPoint);
        } else if (to == 13) {
            flipPiece(to, 5, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -5, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -1, sender, rwStartPoint, rwEndPoint);
        } else if (to == 14) {
            flipPiece(to, -1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, 5, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -5, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -6, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, 4, sender, rwStartPoint, rwEndPoint);
        } else if (to == 15 || to == 21) {
            flipPiece(to, 1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -5, sender, rwStartPoint, rwEndPoint);
        } else if (to == 16 || to == 20) {
            flipPiece(to, 1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -5, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -4, sender, rwStartPoint, rwEndPoint);
        } else if (to == 17) {
            flipPiece(to, 1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -5, sender, rwStartPoint, rwEndPoint);
        } else if (to == 18) {
            flipPiece(to, -1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -5, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -6, sender, rwStartPoint, rwEndPoint);
        } else if (to == 19 || to == 23) {
            flipPiece(to, -1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -5, sender, rwStartPoint, rwEndPoint);
        } else if (to == 22) {
            flipPiece(to, 1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -5, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -4, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -6, sender, rwStartPoint, rwEndPoint);
        } else if (to == 24) {
            flipPiece(to, -1, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -5, sender, rwStartPoint, rwEndPoint);
            flipPiece(to, -6, sender, rwStartPoint, rwEndPoint);
        }

        // Enclosure: each remote piece whose listed neighbour cells all hold the mover's pieces
        // turns to the mover. Flips take effect at once, so a piece flipped earlier in this pass
        // counts as the mover's for pieces checked later in index order. For example, a remote
        // piece on 0 with the mover's pieces on 1, 5 and 6 is taken.
        Point p = new Point(-1, -1);
        Point rwStartPoint2 = new Point(-1, -1);
        Point rwEndPoint2 = new Point(-1, -1);
        for (int i = 0; i < pieceOwner.length; i++) {
            if (pieceOwner[i] != sender) {
                p.set(pieceX[i], pieceY[i]);
                rwStartPoint2.set(-1, -1);
                rwEndPoint2.set(-1, -1);
                int index = findCell(p);
                if (index == 0) {
                    if (isOwnedBy(index + 1, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index + 5, sender, rwStartPoint2, rwEndPoint2)) {
                        // The last neighbour is reached by reassigning index, so from here on
                        // index no longer names the piece's own cell. The same pattern repeats in
                        // every branch below.
                        index = index + 6;
                        if (isOwnedBy(index, sender, rwStartPoint2, rwEndPoint2)) {
                            pieceOwner[i] = sender;
                        }
                    }
                } else if (index == 1 || index == 3) {
                    if (isOwnedBy(index + 1, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index - 1, sender, rwStartPoint2, rwEndPoint2)) {
                        index = index + 5;
                        if (isOwnedBy(index, sender, rwStartPoint2, rwEndPoint2)) {
                            pieceOwner[i] = sender;
                        }
                    }
                } else if (index == 2) {
                    if (isOwnedBy(index + 1, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index - 1, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index + 5, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index + 4, sender, rwStartPoint2, rwEndPoint2)) {
                        index = index + 6;
                        if (isOwnedBy(index, sender, rwStartPoint2, rwEndPoint2)) {
                            pieceOwner[i] = sender;
                        }
                    }
                } else if (index == 4) {
                    if (isOwnedBy(index - 1, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index + 5, sender, rwStartPoint2, rwEndPoint2)) {
                        index = index + 4;
                        if (isOwnedBy(index, sender, rwStartPoint2, rwEndPoint2)) {
                            pieceOwner[i] = sender;
                        }
                    }
                } else if (index == 5 || index == 15) {
                    if (isOwnedBy(index + 1, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index + 5, sender, rwStartPoint2, rwEndPoint2)) {
                        index = index - 5;
                        if (isOwnedBy(index, sender, rwStartPoint2, rwEndPoint2)) {
                            pieceOwner[i] = sender;
                        }
                    }
                } else if (index == 6 || index == 8 || index == 12 || index == 16 || index == 18) {
                    if (isOwnedBy(index + 1, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index - 1, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index + 5, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index - 5, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index + 4, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index - 4, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index + 6, sender, rwStartPoint2, rwEndPoint2)) {
                        index = index - 6;
                        if (isOwnedBy(index, sender, rwStartPoint2, rwEndPoint2)) {
                            pieceOwner[i] = sender;
                        }
                    }
                } else if (index == 7 || index == 11 || index == 13 || index == 17) {
                    if (isOwnedBy(index + 1, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index - 1, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index + 5, sender, rwStartPoint2, rwEndPoint2)) {
                        index = index - 5;
                        if (isOwnedBy(index, sender, rwStartPoint2, rwEndPoint2)) {
                            pieceOwner[i] = sender;
                        }
                    }
                } else if (index == 9 || index == 19) {
                    if (isOwnedBy(index - 1, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index + 5, sender, rwStartPoint2, rwEndPoint2)) {
                        index = index - 5;
                        if (isOwnedBy(index, sender, rwStartPoint2, rwEndPoint2)) {
                            pieceOwner[i] = sender;
                        }
                    }
                } else if (index == 10) {
                    if (isOwnedBy(index + 1, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index + 5, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index - 5, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index - 4, sender, rwStartPoint2, rwEndPoint2)) {
                        index = index + 6;
                        if (isOwnedBy(index, sender, rwStartPoint2, rwEndPoint2)) {
                            pieceOwner[i] = sender;
                        }
                    }
                } else if (index == 14) {
                    if (isOwnedBy(index - 1, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index + 5, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index - 5, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index - 6, sender, rwStartPoint2, rwEndPoint2)) {
                        index = index + 4;
                        if (isOwnedBy(index, sender, rwStartPoint2, rwEndPoint2)) {
                            pieceOwner[i] = sender;
                        }
                    }
                } else if (index == 20) {
                    if (isOwnedBy(index + 1, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index - 5, sender, rwStartPoint2, rwEndPoint2)) {
                        index = index - 4;
                        if (isOwnedBy(index, sender, rwStartPoint2, rwEndPoint2)) {
                            pieceOwner[i] = sender;
                        }
                    }
                } else if (index == 21 || index == 23) {
                    if (isOwnedBy(index + 1, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index - 1, sender, rwStartPoint2, rwEndPoint2)) {
                        index = index - 5;
                        if (isOwnedBy(index, sender, rwStartPoint2, rwEndPoint2)) {
                            pieceOwner[i] = sender;
                        }
                    }
                } else if (index == 22) {
                    if (isOwnedBy(index + 1, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index - 1, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index - 5, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index - 4, sender, rwStartPoint2, rwEndPoint2)) {
                        index = index - 6;
                        if (isOwnedBy(index, sender, rwStartPoint2, rwEndPoint2)) {
                            pieceOwner[i] = sender;
                        }
                    }
                } else if (index == 24) {
                    if (isOwnedBy(index - 1, sender, rwStartPoint2, rwEndPoint2)
                            && isOwnedBy(index - 5, sender, rwStartPoint2, rwEndPoint2)) {
                        index = index - 6;
                        if (isOwnedBy(index, sender, rwStartPoint2, rwEndPoint2)) {
                            pieceOwner[i] = sender;
                        }
                    }
                }
            }
        }

        // an opponent piece with a free neighbouring cell can still move
        Point p2 = new Point(-1, -1);
        Point rwStartPoint3 = new Point(-1, -1);
        Point rwEndPoint3 = new Point(-1, -1);
        boolean possible = false;
        // The loop stops at the first remote piece that has a free listed neighbour, and continue
        // skips a piece whose neighbours are all occupied. If no such piece is found, possible
        // stays false and the round ends. That includes the case where the mover now owns all 16
        // pieces.
        for (int i = 0; i < pieceOwner.length && possible == false; i++) {
            if (pieceOwner[i] != sender) {
                p2.set(pieceX[i], pieceY[i]);
                rwStartPoint3.set(-1, -1);
                rwEndPoint3.set(-1, -1);
                int index = findCell(p2);
                if (index == 0) {
                    if (isOccupied(index + 1, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index + 5, rwStartPoint3, rwEndPoint3)) {
                        index = index + 6;
                        if (isOccupied(index, rwStartPoint3, rwEndPoint3)) {
                            continue;
                        }
                    }
                    possible = true;
                } else if (index == 1 || index == 3) {
                    if (isOccupied(index + 1, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index - 1, rwStartPoint3, rwEndPoint3)) {
                        index = index + 5;
                        if (isOccupied(index, rwStartPoint3, rwEndPoint3)) {
                            continue;
                        }
                    }
                    possible = true;
                } else if (index == 2) {
                    if (isOccupied(index + 1, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index - 1, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index + 5, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index + 4, rwStartPoint3, rwEndPoint3)) {
                        index = index + 6;
                        if (isOccupied(index, rwStartPoint3, rwEndPoint3)) {
                            continue;
                        }
                    }
                    possible = true;
                } else if (index == 4) {
                    if (isOccupied(index - 1, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index + 5, rwStartPoint3, rwEndPoint3)) {
                        index = index + 4;
                        if (isOccupied(index, rwStartPoint3, rwEndPoint3)) {
                            continue;
                        }
                    }
                    possible = true;
                } else if (index == 5 || index == 15) {
                    if (isOccupied(index + 1, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index + 5, rwStartPoint3, rwEndPoint3)) {
                        index = index - 5;
                        if (isOccupied(index, rwStartPoint3, rwEndPoint3)) {
                            continue;
                        }
                    }
                    possible = true;
                } else if (index == 6 || index == 8 || index == 12 || index == 16 || index == 18) {
                    if (isOccupied(index + 1, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index - 1, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index + 5, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index - 5, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index + 4, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index - 4, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index + 6, rwStartPoint3, rwEndPoint3)) {
                        index = index - 6;
                        if (isOccupied(index, rwStartPoint3, rwEndPoint3)) {
                            continue;
                        }
                    }
                    possible = true;
                } else if (index == 7 || index == 11 || index == 13 || index == 17) {
                    if (isOccupied(index + 1, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index - 1, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index + 5, rwStartPoint3, rwEndPoint3)) {
                        index = index - 5;
                        if (isOccupied(index, rwStartPoint3, rwEndPoint3)) {
                            continue;
                        }
                    }
                    possible = true;
                } else if (index == 9 || index == 19) {
                    if (isOccupied(index - 1, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index + 5, rwStartPoint3, rwEndPoint3)) {
                        index = index - 5;
                        if (isOccupied(index, rwStartPoint3, rwEndPoint3)) {
                            continue;
                        }
                    }
                    possible = true;
                } else if (index == 10) {
                    if (isOccupied(index + 1, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index + 5, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index - 5, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index - 4, rwStartPoint3, rwEndPoint3)) {
                        index = index + 6;
                        if (isOccupied(index, rwStartPoint3, rwEndPoint3)) {
                            continue;
                        }
                    }
                    possible = true;
                } else if (index == 14) {
                    if (isOccupied(index - 1, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index + 5, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index - 5, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index - 6, rwStartPoint3, rwEndPoint3)) {
                        index = index + 4;
                        if (isOccupied(index, rwStartPoint3, rwEndPoint3)) {
                            continue;
                        }
                    }
                    possible = true;
                } else if (index == 20) {
                    if (isOccupied(index + 1, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index - 5, rwStartPoint3, rwEndPoint3)) {
                        index = index - 4;
                        if (isOccupied(index, rwStartPoint3, rwEndPoint3)) {
                            continue;
                        }
                    }
                    possible = true;
                } else if (index == 21 || index == 23) {
                    if (isOccupied(index + 1, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index - 1, rwStartPoint3, rwEndPoint3)) {
                        index = index - 5;
                        if (isOccupied(index, rwStartPoint3, rwEndPoint3)) {
                            continue;
                        }
                    }
                    possible = true;
                } else if (index == 22) {
                    if (isOccupied(index + 1, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index - 1, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index - 5, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index - 4, rwStartPoint3, rwEndPoint3)) {
                        index = index - 6;
                        if (isOccupied(index, rwStartPoint3, rwEndPoint3)) {
                            continue;
                        }
                    }
                    possible = true;
                } else if (index == 24) {
                    if (isOccupied(index - 1, rwStartPoint3, rwEndPoint3)
                            && isOccupied(index - 5, rwStartPoint3, rwEndPoint3)) {
                        index = index - 6;
                        if (isOccupied(index, rwStartPoint3, rwEndPoint3)) {
                            continue;
                        }
                    }
                    possible = true;
                }
            }
        }

        if (possible == false) {
            // A remote move (sender 0) that leaves this device with no move is a loss here, and a
            // local move that blocks the remote side is a win. No message is sent from this check.
            if (sender == 0) {
                endTime = System.currentTimeMillis();
                playerWon = false;
                gameOver = true;
                AppState.sound.playResult(playerWon);
            } else {
                endTime = System.currentTimeMillis();
                playerWon = true;
                gameOver = true;
                AppState.sound.playResult(true);
            }
        }
    }

    /**
     * Custodial capture in one direction. Cell to + offset must hold a piece not owned by sender,
     * and cell to + 2 * offset a piece of sender. For example, sender 1 landing on 0 with offset
     * 1, a remote piece on 1 and an own piece on 2 turns the piece on 1 to owner 1. Both indices
     * are used without a bound check, so every offset that movePiece passes must keep them inside
     * 0..24.
     */
    private static void flipPiece(int to, int offset, int sender, Point rwStartPoint, Point rwEndPoint) {
        rwStartPoint.set(cells[to + offset].left, cells[to + offset].top);
        rwEndPoint.set(cells[to + offset].right, cells[to + offset].bottom);
        int rx = findPieceAt(rwStartPoint, rwEndPoint);
        if (rx != -1 && pieceOwner[rx] != sender) {
            rwStartPoint.set(cells[2 * offset + to].left, cells[2 * offset + to].top);
            rwEndPoint.set(cells[2 * offset + to].right, cells[2 * offset + to].bottom);
            int rx2 = findPieceAt(rwStartPoint, rwEndPoint);
            if (rx2 != -1 && pieceOwner[rx2] == sender && pieceOwner[rx] != pieceOwner[rx2]) {
                pieceOwner[rx] = sender;
            }
        }
    }

    /**
     * True when cell index holds a piece of player. The two points are scratch boxes owned by the
     * caller and are overwritten.
     */
    private static boolean isOwnedBy(int index, int player, Point rwStartPoint, Point rwEndPoint) {
        rwStartPoint.set(cells[index].left, cells[index].top);
        rwEndPoint.set(cells[index].right, cells[index].bottom);
        int rx = findPieceAt(rwStartPoint, rwEndPoint);
        return (rx != -1 && pieceOwner[rx] == player);
    }

    /**
     * True when any piece sits in cell index, since owners are only ever 0 or 1. The two points
     * are overwritten as scratch.
     */
    private static boolean isOccupied(int index, Point rwStartPoint, Point rwEndPoint) {
        rwStartPoint.set(cells[index].left, cells[index].top);
        rwEndPoint.set(cells[index].right, cells[index].bottom);
        int rx = findPieceAt(rwStartPoint, rwEndPoint);
        return (rx != -1 && (pieceOwner[rx] == 0 || pieceOwner[rx] == 1));
    }

    /**
     * Move message in this device's indices. For example, pos 15 and play 16 give " 15 16
     * hdh_send_play_hdh".
     */
    private static synchronized String playMessage(int pos, int play) {
        return " " + pos + " " + play + " " + "hdh_send_play_hdh";
    }

    /**
     * Paints the current state from the fields that update() maintains, and does no hit testing.
     * It takes no lock of its own and paints nothing until setup is done.
     */
    public static void draw() {
        if (!needsSetup) {
            // The board view appears only when the other side is ready, no quit prompt is open and
            // no disconnect is shown.
            if (AppState.showTimer && !quitConfirming && !AppState.gameOver) {
                // The countdown text appears only on this device's turn, and only once it has been
                // started for this setup.
                if (!gameOver && turnTimer != null && turnTimer.remaining != null && timerStarted && myTurn) {
                    CardRenderer.drawTextLeftToRight(AppState.board.fontBitmap, AppState.board.glyphRects,
                            turnTimer.remaining.format(), timerX, timerY);
                }
                if (soundHighlighted) {
                    if (soundOn) {
                        CardRenderer.drawOnOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, panelX, panelY,
                                true);
                    } else {
                        CardRenderer.drawOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects,
                                panelX, panelY, true);
                    }
                } else {
                    if (soundOn) {
                        CardRenderer.drawOnOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, panelX, panelY,
                                false);
                    } else {
                        CardRenderer.drawOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects,
                                panelX, panelY, false);
                    }
                }
                if (quitButtonHighlighted && !quitConfirming && !AppState.gameOver) {
                    CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects,
                            quitButtonX, 0, true);
                } else if (!quitConfirming && !AppState.gameOver) {
                    CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects,
                            quitButtonX, 0, false);
                }

                // Grid: five horizontal and five vertical lines from cellSize to 5 * cellSize, so
                // their crossings are the centres of the 25 cells.
                Point p = new Point(-1, -1);
                Point p2 = new Point(-1, -1);
                for (int i = 0; i < 5; i++) {
                    p.set(cellSize, boardTop + cellSize * (i + 1));
                    p2.set(cellSize * 5, boardTop + cellSize * (i + 1));
                    CardRenderer.drawSegment(p, p2);
                }
                for (int i = 0; i < 5; i++) {
                    p.set(cellSize * (i + 1), boardTop + cellSize);
                    p2.set(cellSize * (i + 1), boardTop + cellSize * 5);
                    CardRenderer.drawSegment(p, p2);
                }
                // The two corner-to-corner diagonals, through cells 0, 6, 12, 18, 24 and 4, 8, 12,
                // 16, 20.
                p.set(cellSize, boardTop + cellSize);
                p2.set(cellSize * 5, boardTop + cellSize * 5);
                CardRenderer.drawSegment(p, p2);
                p.set(cellSize * 5, boardTop + cellSize);
                p2.set(cellSize, boardTop + cellSize * 5);
                CardRenderer.drawSegment(p, p2);

                // Four lines join the edge midpoints into a diamond through cells 2, 14, 22 and
                // 10.
                p.set(cellSize * 3, boardTop + cellSize);
                p2.set(cellSize * 5, boardTop + cellSize * 3);
                CardRenderer.drawSegment(p, p2);
                p.set(cellSize * 3, boardTop + cellSize);
                p2.set(cellSize, boardTop + cellSize * 3);
                CardRenderer.drawSegment(p, p2);
                p.set(cellSize * 3, boardTop + cellSize * 5);
                p2.set(cellSize * 5, boardTop + cellSize * 3);
                CardRenderer.drawSegment(p, p2);
                p.set(cellSize * 3, boardTop + cellSize * 5);
                p2.set(cellSize, boardTop + cellSize * 3);
                CardRenderer.drawSegment(p, p2);

                // All 16 pieces are drawn on every call. Owner 0 uses the black bitmap and owner 1
                // the red one, so a capture shows as a change of colour.
                for (int i = 0; i < 16; i++) {
                    if (pieceOwner[i] == 0) {
                        CardRenderer.drawBitmapAtCenter(AppState.board.blackBitmap, pieceX[i], pieceY[i],
                                CardRenderer.blackPieceScale);
                    } else if (pieceOwner[i] == 1) {
                        CardRenderer.drawBitmapAtCenter(AppState.board.redBitmap, pieceX[i], pieceY[i],
                                CardRenderer.redPieceScale);
                    }
                }

                // The selected piece and a half-confirmed target share the own marker. hoverCell
                // uses the other marker for the remote side's last landing cell. Each marker is
                // centred on its cell rectangle, which is the grid crossing.
                if (selectedCell != -1) {
                    int sx = (cells[selectedCell].left + cells[selectedCell].right) / 2;
                    int sy = (cells[selectedCell].bottom + cells[selectedCell].top) / 2;
                    CardRenderer.drawBitmapAtCenter(AppState.board.ownMarkBitmap, sx, sy,
                            CardRenderer.markerScale);
                }

                if (hoverCell != -1) {
                    int sx = (cells[hoverCell].left + cells[hoverCell].right) / 2;
                    int sy = (cells[hoverCell].bottom + cells[hoverCell].top) / 2;
                    CardRenderer.drawBitmapAtCenter(AppState.board.otherMarkBitmap, sx, sy,
                            CardRenderer.markerScale);
                }

                if (previousCell != -1) {
                    int sx = (cells[previousCell].left + cells[previousCell].right) / 2;
                    int sy = (cells[previousCell].bottom + cells[previousCell].top) / 2;
                    CardRenderer.drawBitmapAtCenter(AppState.board.ownMarkBitmap, sx, sy,
                            CardRenderer.markerScale);
                }

                // playerWon picks the win text with the animated SMILE glyph at triple scale, and
                // a loss shows CRY at double scale. Below the result, only the host gets CONTINUE,
                // unless longGame has replaced it.
                if (gameOver) {
                    if (playerWon) {
                        CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "YOU WIN!!!", resultX,
                                resultY);
                        // The glyph name is built from the frame field, such as SMILE2 or CRY1, so
                        // its frame changes as update() advances the cycle.
                        CardRenderer.drawGlyphCentered(AppState.board.emoBitmap, AppState.board.emoRects, AppState.screenWidth / 2,
                                "SMILE" + smileFrame, CardRenderer.emojiScale * 3.0F);
                    } else if (tied) {
                        CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "YOU TIE!!!", resultX,
                                resultY);
                        CardRenderer.drawGlyphCentered(AppState.board.emoBitmap, AppState.board.emoRects, AppState.screenWidth / 2,
                                "SMILE" + smileFrame, CardRenderer.emojiScale * 3.0F);
                    } else {
                        CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "YOU LOSE!!!", resultX,
                                resultY);
                        CardRenderer.drawGlyphCentered(AppState.board.emoBitmap, AppState.board.emoRects, AppState.screenWidth / 2,
                                "CRY" + cryFrame, CardRenderer.emojiScale * 2.0F);
                    }
                    if (longGame) {
                        CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "LONG TIME PLAY!!!",
                                continueX, continueY);
                    } else if (AppState.board.createScreen != null) {
                        if (continueHighlighted) {
                            CardRenderer.drawBoxedTextCenteredX(AppState.board.fontPressBitmap, AppState.board.glyphRects, "CONTINUE",
                                    continueX, continueY);
                        } else {
                            CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "CONTINUE",
                                    continueX, continueY);
                        }
                    }
                }
            }

            // Overlays in priority order: the disconnect screen, then the quit prompt, then the
            // waiting screen.
            if (AppState.gameOver) {
                CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "DISCONNECT!!!",
                        disconnectX, disconnectY);
                if (quitHighlighted) {
                    CardRenderer.drawTextCenteredX(AppState.board.fontPressBitmap, AppState.board.glyphRects, "QUIT", quitX,
                            quitY);
                } else {
                    CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "QUIT", quitX,
                            quitY);
                }
            } else if (quitConfirming) {
                // While the prompt is open the board is hidden, since the block above requires
                // quitConfirming to be false.
                CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "QUIT - ARE YOU SURE???",
                        promptX, promptY);
                if (yesHighlighted) {
                    CardRenderer.drawTextCenteredX(AppState.board.fontPressBitmap, AppState.board.glyphRects, "YES", yesX, yesY);
                } else {
                    CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "YES", yesX, yesY);
                }
                if (noHighlighted) {
                    CardRenderer.drawTextCenteredX(AppState.board.fontPressBitmap, AppState.board.glyphRects, "NO", noX, noY);
                } else {
                    CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "NO", noX, noY);
                }
            } else if (!AppState.showTimer) {
                // Waiting-screen text, with the quit button as the only control.
                CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "WAITING FOR ANOTHER USER",
                        AppState.screenWidth / 2, AppState.screenHeight / 3);
                if (quitButtonHighlighted && !quitConfirming && !AppState.gameOver) {
                    CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects,
                            quitButtonX, 0, true);
                } else if (!quitConfirming && !AppState.gameOver) {
                    CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects,
                            quitButtonX, 0, false);
                }
            }
        }
    }

    /**
     * Sandwich capture along one line. Cells to - offset and to + offset must hold pieces of the
     * same owner other than sender, and then both turn to sender. For example, sender 1 landing on
     * 7 with offset 5 and remote pieces on 2 and 12 takes both.
     */
    private static void captureSandwich(int to, int offset, int sender, Point rwStartPoint, Point rwEndPoint) {
        rwStartPoint.set(cells[to - offset].left, cells[to - offset].top);
        rwEndPoint.set(cells[to - offset].right, cells[to - offset].bottom);
        int rx = findPieceAt(rwStartPoint, rwEndPoint);
        if (rx != -1 && pieceOwner[rx] != sender) {
            rwStartPoint.set(cells[to + offset].left, cells[to + offset].top);
            rwEndPoint.set(cells[to + offset].right, cells[to + offset].bottom);
            int rx2 = findPieceAt(rwStartPoint, rwEndPoint);
            if (rx2 != -1 && pieceOwner[rx2] != sender && pieceOwner[rx] == pieceOwner[rx2]) {
                pieceOwner[rx] = sender;
                pieceOwner[rx2] = sender;
            }
        }
    }

    /**
     * Starts a rematch. It keeps AppState.rematch, hostLost and hostWon, which CONTINUE has just
     * set, so initBoard can pick the first player from the last result.
     */
    public static synchronized void resetGame() {
        // Setting needsSetup makes the next update() run initBoard, which rebuilds the board and
        // pieces. This method only clears round flags.
        needsSetup = true;
        if (AppState.board != null) {
            AppState.board.resetTouch();
        }
        timerStarted = false;
        gameOver = false;
        coinFlipped = false;
        quitConfirming = false;
        AppState.gameOver = false;
        canStartTimer = true;
        tied = false;
        longGame = false;
        continueHighlighted = false;
    }

    /**
     * Stores the remaining countdown in seconds before handing the turn over. For example, 7 min
     * 45 s becomes 7 * 60 + 45 = 465. The host and the joiner both end their turn with
     * setLocked(false). The piece then moves as owner 1.
     */
    private static synchronized void commitMove(int from, int to) {
        if (turnTimer != null && turnTimer.remaining != null) {
            timeLimitSeconds = (int) (turnTimer.remaining.getMinutes() * 60L + turnTimer.remaining.getSeconds());
        }
        // The turn is handed over before the piece moves, so myTurn reads false on the next
        // update().
        if (AppState.board.createScreen != null) {
            AppState.board.createScreen.setLocked(false);
        } else if (AppState.board.joinScreen != null) {
            AppState.board.joinScreen.setLocked(false);
        }
        movePiece(from, to, 1);
    }

    /**
     * Only sets needsSetup. The rebuild happens in the next update() through initBoard.
     */
    public static synchronized void requestReset() {
        needsSetup = true;
    }

    /**
     * Drops the selection and the half-confirmed target. hoverCell is left unchanged.
     */
    public static synchronized void clearSelection() {
        selectedCell = -1;
        previousCell = -1;
        selectedSide = -1;
    }

    /**
     * Not synchronized. initBoard reloads soundOn from AppState.sound.soundEnabled when
     * AppState.sound is set, so this mute lasts only until the next setup unless soundEnabled is
     * also cleared.
     */
    public static void muteSound() {
        soundOn = false;
    }

    /**
     * Builds everything that depends on screen and glyph sizes, resets round state, and lays out
     * the 16 pieces and 25 cells. It then lets the host pick the first mover and reports
     * readiness. needsSetup is cleared only at the very end.
     */
    @SuppressLint("NewApi")
    private static synchronized void initBoard() {
        DebugUtil.onFailure();

        if (needsSetup) {
            panelX = AppState.screenWidth / 2;
            quitButtonX = AppState.screenWidth - 50;
            // The exit button is a 50 x 50 box at the top right of the screen.
            quitButtonRect = new Rect(quitButtonX, 0, quitButtonX + 50, 50);
            int quitW = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "QUIT");
            int quitH = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "QUIT");
            // boardTop grows to fit the sound switch and the QUIT text above the board. For
            // example, with a switch 64 px high and QUIT 40 px high, boardTop becomes 64, timerY
            // 24 and panelY 0.
            boardTop = Math.max(boardTop, CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale,
                    AppState.board.buttonRects, "on"));
            boardTop = Math.max(boardTop, quitH);
            timerY = boardTop - quitH;
            panelY = boardTop - CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale, AppState.board.buttonRects, "on");
            soundRect = new Rect(panelX, panelY, panelX + CardRenderer.scaledGlyphWidth(CardRenderer.toggleScale,
                            AppState.board.buttonRects, "on"),
                    panelY + CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale, AppState.board.buttonRects, "on"));
            // For example, a 1080 x 1920 screen with boardTop 64 gives min(180, 309) = 180, so the
            // cells span x from 90 to 990.
            cellSize = AppState.screenWidth / 6;
            cellSize = Math.min(cellSize, (AppState.screenHeight - boardTop) / 6);
            canStartTimer = true;
            timerStarted = false;
            quitConfirming = false;
            gameOver = false;
            quitHighlighted = false;
            yesHighlighted = false;
            noHighlighted = false;
            myTurn = false;
            soundHighlighted = false;
            quitButtonHighlighted = false;
            quitConfirming = false;
            playerWon = false;

            if (AppState.sound != null) {
                soundOn = AppState.sound.soundEnabled;
                AppState.sound.playBackground();
            }
            if (AppState.board != null) {
                AppState.board.resetTouch();
            }

            promptY = AppState.screenHeight / 4;
            promptX = AppState.screenWidth / 2;
            yesX = AppState.screenWidth / 4;
            yesY = AppState.screenHeight * 3 / 4;
            noY = AppState.screenHeight * 3 / 4;
            noX = AppState.screenWidth * 3 / 4;
            quitX = AppState.screenWidth / 2;
            quitY = AppState.screenHeight / 2;
            disconnectY = AppState.screenHeight / 4;
            disconnectX = AppState.screenWidth / 2;
            // The QUIT, YES and NO boxes are centred on the anchor x, as wide as the text, and
            // reach down from the anchor y by the text's glyph height.
            quitRect = new Rect(quitX - quitW / 2, quitY, quitX + quitW / 2, quitY + quitH);
            int yW = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "YES");
            int yH = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "YES");
            yesRect = new Rect(yesX - yW / 2, yesY, yesX + yW / 2, yesY + yH);
            int nW = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "NO");
            int nH = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "NO");
            noRect = new Rect(noX - nW / 2, noY, noX + nW / 2, noY + nH);

            AppState.gameOver = false;
            selectedCell = -1;
            hoverCell = -1;
            previousCell = -1;
            // Every new round starts with a full 480 s countdown, turnCounter at -1, and no
            // markers.
            timeLimitSeconds = 8 * 60;
            turnCounter = -1;
            tied = false;

            //// init board
            int rx = 0, i = 0, j = 0;
            /* clear array */
            Arrays.fill(pieceOwner, 0);
            // Pieces 0 to 7 start as owner 0, and pieces 8 to 15 as owner 1.
            for (i = 8; i < 16; i++) {
                pieceOwner[i] = 1;
            }

            // Starting layout: owner 0 sits on cells 0 to 5, 9 and 14, and owner 1 on 10, 15 and
            // 19 to 24, which is the first set mirrored by 24 - k. For example, piece 0 at
            // (cellSize, boardTop + 2 * cellSize) is column 0, row 1, which is cell 5.
            pieceX[13] = pieceX[14] = pieceX[15] = pieceX[1] = pieceX[0] = cellSize;
            pieceX[2] = pieceX[12] = 2 * cellSize;
            pieceX[3] = pieceX[11] = 3 * cellSize;
            pieceX[4] = pieceX[10] = 4 * cellSize;
            pieceX[9] = pieceX[8] = pieceX[7] = pieceX[6] = pieceX[5] = 5 * cellSize;

            pieceY[4] = pieceY[3] = pieceY[2] = pieceY[1] = pieceY[5] = boardTop + cellSize;
            pieceY[0] = pieceY[6] = boardTop + 2 * cellSize;
            pieceY[15] = pieceY[7] = boardTop + 3 * cellSize;
            pieceY[14] = pieceY[8] = boardTop + 4 * cellSize;
            pieceY[9] = pieceY[10] = pieceY[11] = pieceY[12] = pieceY[13] = boardTop + 5 * cellSize;

            // Board box from the top-left of cell 0 to the bottom-right of cell 24.
            startCorner = new Point(cellSize / 2, boardTop + cellSize / 2);
            endCorner = new Point(5 * cellSize + cellSize / 2, boardTop + 5 * cellSize + cellSize / 2);

            // Row j, column rx goes to cells[j * 5 + rx]. Each cell after the first in a row
            // copies its left neighbour shifted right by cellSize. For example, cells[7] is
            // centred at (3 * cellSize, boardTop + 2 * cellSize).
            for (j = 0; j < 5; j++) {
                for (rx = 0; rx < 5; rx++) {
                    if (j == 0 && rx == 0) {
                        cells[0] = new Rect(cellSize / 2, boardTop + cellSize / 2,
                                cellSize / 2 + cellSize, boardTop + cellSize / 2 + cellSize);
                    } else {
                        if (rx == 0) {
                            cells[j * 5] = new Rect(cellSize / 2, boardTop + cellSize / 2 + j * cellSize,
                                    cellSize / 2 + cellSize,
                                    boardTop + cellSize / 2 + j * cellSize + cellSize);
                        } else {
                            cells[j * 5 + rx] = new Rect(cells[j * 5 + rx - 1].left + cellSize,
                                    cells[j * 5 + rx - 1].top, cells[j * 5 + rx - 1].right + cellSize,
                                    cells[j * 5 + rx - 1].bottom);
                        }
                    }
                }
            }

            selectedSide = -1;
            // Only the hosting side (createScreen) decides who moves first, and it tells the other
            // side with miniGameMessage. Event 1 always goes with setLocked(true) for the host and
            // event 0 with setLocked(false).
            if (AppState.board.createScreen != null) {
                // On a fresh match AppState.rematch is false, so the first mover is a coin flip:
                // nextInt(2) gives 0 or 1.
                if (!AppState.rematch) {
                    coinFlipped = true;
                    Random r = new Random();
                    int i1 = r.nextInt(2);
                    AppState.sleep(150);
                    AppState.board.createScreen.sendMessage(miniGameMessage(i1));
                    if (i1 == 0) {
                        DebugUtil.onFailure();
                        AppState.board.createScreen.setLocked(false);
                    } else {
                        DebugUtil.onFailure();
                        AppState.board.createScreen.setLocked(true);
                    }
                } else {
                    // After CONTINUE, update() set AppState.rematch, and AppState.hostLost or
                    // AppState.hostWon from the last result. This branch reads those flags and
                    // clears rematch, so the next setup flips a coin again unless CONTINUE sets it
                    // first. If the host lost (hostLost), the host starts. If the host won
                    // (hostWon), the other side starts.
                    coinFlipped = false;
                    AppState.rematch = false;
                    AppState.sleep(150);
                    if (AppState.hostLost) {
                        AppState.board.createScreen.sendMessage(miniGameMessage(1));
                        AppState.board.createScreen.setLocked(true);
                    } else if (AppState.hostWon) {
                        AppState.board.createScreen.sendMessage(miniGameMessage(0));
                        AppState.board.createScreen.setLocked(false);
                    } else {
                        // With neither flag set, the host takes the first move.
                        AppState.board.createScreen.sendMessage(miniGameMessage(1));
                        DebugUtil.onFailure();
                        AppState.board.createScreen.setLocked(true);
                    }
                }
            }

            continueHighlighted = false;
            longGame = false;
            continueX = AppState.screenWidth / 2;
            continueY = AppState.screenHeight / 3 * 2;
            resultX = AppState.screenWidth / 2;
            resultY = AppState.screenHeight / 3;
            int cW = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "CONTINUE");
            int cH = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "CONTINUE");
            // The CONTINUE box is centred at half the width and hangs down from the two-thirds
            // line by the text height.
            continueRect = new Rect(continueX - cW / 2, continueY, continueX + cW / 2, continueY + cH);
            players = new ArrayList<String>();
            if (AppState.board.createScreen != null) {
                players = AppState.board.createScreen.getUsers();
            } else if (AppState.board.joinScreen != null) {
                players = AppState.board.joinScreen.getUsers();
            }
            cryFrame = "0";
            smileFrame = "0";
            animStart = -1;

            // The joiner tells the host it has finished loading, while the host records its own
            // readiness in board.items, which the waiting branch of update() counts. Once
            // showTimer is set, later setups skip this step.
            if (!AppState.showTimer && AppState.board != null && AppState.board.joinScreen != null) {
                AppState.board.joinScreen.sendMessage(" " + "hdh_LOADING_IS_DONE_hdh");
            } else if (!AppState.showTimer && AppState.board != null && AppState.board.createScreen != null) {
                AppState.board.items.add(true);
            }

            // Cleared last, so update() keeps routing to initBoard until every step above has run.
            needsSetup = false;
        }
    }

    /**
     * Full reset before leaving. Unlike resetGame, it also clears AppState.rematch, hostLost and
     * hostWon, so the host's next setup flips a coin.
     */
    private static synchronized void resetMatch() {
        needsSetup = true;
        if (AppState.board != null) {
            AppState.board.resetTouch();
        }
        timerStarted = false;
        gameOver = false;
        coinFlipped = true;
        AppState.rematch = false;
        AppState.hostLost = false;
        AppState.hostWon = false;
        DebugUtil.onFailure();
        quitConfirming = false;
        AppState.gameOver = false;
        canStartTimer = true;
        tied = false;
    }

    /**
     * Leaves the game: shows the logo, resets match state, then closes whichever session screen is
     * active. update() calls it on QUIT and on YES.
     */
    private static synchronized void exitGame() {
        GameBoardView.showLogo();
        DebugUtil.onFailure();
        resetMatch();
        if (AppState.board.createScreen != null) {
            AppState.board.createScreen.finish();
        } else if (AppState.board.joinScreen != null) {
            AppState.board.joinScreen.finish();
        }
    }
}
