/*
 * Runs a networked two-player chess match on a drawn 8x8 board, with update called each frame to
 * read touches, apply move rules, track the turn lock and the clock, and draw painting the current
 * state. All state is static and is shared by those two entry points and by the methods other code
 * calls: applyOpponentMove, restart, requestSetup and clearSelection. Board geometry, piece arrays
 * and button rects only hold usable values after setup has run, which update triggers whenever
 * mustSetup is raised. A local move goes through isValidMove, makeMove and movePiece and is sent
 * as a pair of square indices. An incoming move arrives in the sender's orientation and is
 * row-mirrored before the same movePiece applies it. Pieces are found by hit-testing their centres
 * against the 64 square rects, not through a board array.
 */
package hdh.com.game;

import android.annotation.SuppressLint;
import android.graphics.Rect;

import app.atlas.ButtonAtlas;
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
 * State, touch handling, move rules and drawing for the two player chess game
 * that runs over the host/join connection.
 * <p>
 * Pieces with an odd type belong to the local player, pieces with an even type
 * belong to the opponent. Captured pieces are moved off screen.
 */
public final class CheckersGame {

    /**
     * Set to System.currentTimeMillis() when a game ends, either on the third timeout in update or
     * on a king capture in checkKingCaptured; nothing in this class reads it.
     */
    public static long endTime;

    /**
     * While true, draw paints nothing and the next update runs setup instead of game logic;
     * restart, requestSetup and resetState raise it again, and setup clears it as its last step.
     */
    private static boolean mustSetup = true;
    // Remaining turn time in seconds.
    private static int timeLimitSeconds = 1200;
    /**
     * Timer text position; setup sets timerY to undoTop minus the QUIT glyph height, so the text
     * sits in the bar above the board.
     */
    private static int timerX = 0;
    private static int timerY = 0;
    /**
     * Shared time source handed to every Countdown and TimeValue built in this class.
     */
    private static GameTimer timerSource = new GameTimer();
    /**
     * Replaced in update with a fresh Countdown when the local player's first turn of a game
     * begins; update and draw read ct.remaining.
     */
    private static Countdown ct = new Countdown(Objects.requireNonNull(timerSource), timeLimitSeconds * 1000);
    /**
     * Set once the countdown has been started for the current game; only setup and restart clear
     * it, so later turns do not build a new Countdown.
     */
    public static boolean bTimerStarted = false;
    public static boolean needToStartTimer = true;

    // Sound toggle button.
    private static int soundButtonX = AppState.screenWidth / 2;
    /**
     * Recomputed in setup from undoTop and the scaled height of the "on" toggle glyph.
     */
    private static int soundButtonY = 0;
    /**
     * Taken from AppState.sound.soundEnabled in setup, flipped by the sound button, cleared by
     * muteSound, and passed to AppState.playMusic every frame.
     */
    private static boolean soundOn = true;

    // Quit button in the top right corner.
    private static int quitButtonX = AppState.screenWidth - 50;

    /**
     * Hover flags only choose the pressed or normal font or button image in draw; update
     * recomputes them from touchStart and touchMove.
     */
    private static boolean quitHover = false;
    private static boolean yesHover = false;
    private static boolean noHover = false;
    /**
     * Copied every frame in update from the isLocked state of the host or join screen; a locked
     * screen means it is the local player's turn.
     */
    private static boolean myTurn = false;
    private static boolean soundButtonHover = false;
    private static boolean quitButtonHover = false;
    /**
     * True while the "QUIT - ARE YOU SURE???" dialog is open; board taps and most buttons are
     * ignored while it is set, and NO clears it again.
     */
    private static boolean retryConfirm = false;

    /**
     * Result of the local match (timeout or king capture). AppState.gameOver is a separate flag
     * for the disconnect screen.
     */
    public static boolean gameOver = false;
    public static boolean won = false;
    public static boolean freshGame = false;

    /**
     * Every hit rect starts at (-1, -1, -1, -1) and gets its real bounds in setup; update only
     * tests them after setup has run.
     */
    private static Rect soundButtonRect = new Rect(-1, -1, -1, -1);
    private static Rect quitButtonRect = new Rect(-1, -1, -1, -1);
    private static Rect quitRect = new Rect(-1, -1, -1, -1);
    private static Rect yesButtonRect = new Rect(-1, -1, -1, -1);
    private static Rect noButtonRect = new Rect(-1, -1, -1, -1);

    /**
     * These positions start from the screen size when the class loads and are recomputed in setup,
     * so a changed screen size takes effect on the next setup.
     */
    private static int confirmTextY = AppState.screenHeight / 4;
    private static int confirmTextX = AppState.screenWidth / 2;
    private static int yesButtonX = AppState.screenWidth / 4;
    private static int yesButtonY = AppState.screenHeight * 3 / 4;
    private static int noButtonY = AppState.screenHeight * 3 / 4;
    private static int noButtonX = AppState.screenWidth * 3 / 4;
    private static int quitTextX = AppState.screenWidth / 2;
    private static int quitTextY = AppState.screenHeight / 2;
    private static int offlineTextY = AppState.screenHeight / 4;
    private static int offlineTextX = AppState.screenWidth / 2;

    /**
     * Initial guess only; setup replaces it with the smaller of width/8 and (height - undoTop)/8
     * so the whole board fits.
     */
    private static int squareSize = AppState.screenWidth / 8;
    /**
     * -1 means no square. selectedSquare and targetSquare are the local player's choice;
     * lastMoveSquare is where the opponent's last move landed, drawn with a different marker.
     */
    private static int selectedSquare = -1;
    private static int lastMoveSquare = -1;
    private static int targetSquare = -1;
    private static boolean tieGame = false;
    /**
     * Height in pixels of the bar above the board and the board's top edge. setup raises it to fit
     * the toggle and the QUIT text, and never lowers it below 50.
     */
    private static int undoTop = 50;

    // Type, x and y of the centre of each of the 32 pieces.
    private static int[] pieceTypes = new int[32];
    /**
     * A piece keeps its array index for the whole game: 0-7 opponent pawns, 8-15 local pawns, then
     * pairs of types 2 to 7, 28 and 29 the two queens, 30 the opponent king and 31 the local king.
     * Captured pieces stay in the arrays at an off-screen position.
     */
    private static int[] pieceX = new int[32];
    private static int[] pieceY = new int[32];

    /**
     * Outer corners of the board, used to decide whether a tap lands on the board at all; setup
     * refreshes them after it computes squareSize.
     */
    private static Point topLeftBoard = new Point(0, CheckersGame.undoTop);
    private static Point bottomRightBoard = new Point(CheckersGame.squareSize * 8, CheckersGame.undoTop + CheckersGame.squareSize * 8);
    /**
     * Row-major square rects, index = row * 8 + col, with row 0 at the top (the opponent's side).
     * The local player's pieces start on rows 6 and 7, so index 60 is the local king's start
     * square.
     */
    private static Rect[] squares = new Rect[64];

    /**
     * Holds a piece type from myPieceAt, not an array index; isValidMove switches on this value.
     */
    private static int selectedPiece = -1;
    /**
     * Counts how many times the clock has read zero during the local turn; setup resets it to -1.
     */
    private static int timeoutCount = -1;
    // Left rook, right rook and king already moved (castling).
    private static boolean[] castlingMoved = new boolean[3];

    private static boolean retryHover = false;
    /**
     * Set after 90 minutes of play once a game has ended; it hides CONTINUE and blocks the rematch
     * tap until restart or setup clears it.
     */
    private static boolean longPlay = false;

    // Post-game variables.
    private static int retryTextxCoord = AppState.screenWidth / 2;
    private static int retryTextyCoord = AppState.screenHeight / 3 * 2;
    private static int resultCoordx = AppState.screenWidth / 2;
    private static int resultCoordy = AppState.screenHeight / 3;
    private static Rect retryRect = new Rect(-1, -1, -1, -1);

    /**
     * Frame suffixes appended to "CRY" and "SMILE" to pick the result emoji glyph; update advances
     * them on a one-second cycle.
     */
    private static String cryFrame = "0";
    private static String smileFrame = "0";
    private static long animationTimer = -1L;

    /**
     * Refreshed from the host or join screen on every update and in setup; fewer than two entries
     * triggers the disconnect screen.
     */
    private static ArrayList connectedPlayers = new ArrayList<>();

    /**
     * Counts the pieces on the diagonal path from a square, plus one.
     */
    private static int countOnDiagonal(int from, int to, int steps, boolean leftward, boolean rightward) {
        // The start square is never examined. Each of the steps squares after it, the destination
        // included, adds one when pieceAt finds a piece, so a result of 1 means a clear path to an
        // empty target, and 2 with an occupied target means the destination holds the only piece
        // on the path.
        int step = 0;
        Point topLeft = new Point(squares[from].left, squares[from].top);
        Point bottomRight = new Point(squares[from].right, squares[from].bottom);
        int count = 1;
        // from > to means moving toward row 0 (up the screen), and leftward decreases x. Example:
        // from 58 to 40 with steps 2 and leftward visits squares 49 and then 40.
        if (from > to && leftward) {
            for (; step < steps; step++) {
                topLeft.x -= squareSize;
                topLeft.y -= squareSize;
                bottomRight.x -= squareSize;
                bottomRight.y -= squareSize;
                if (pieceAt(topLeft, bottomRight) != -1) {
                    String logMessage = "" + step;
                    DebugUtil.onFailure();
                    count++;
                }
            }
        } else if (from > to && rightward) {
            for (; step < steps; step++) {
                topLeft.x += squareSize;
                topLeft.y -= squareSize;
                bottomRight.x += squareSize;
                bottomRight.y -= squareSize;
                if (pieceAt(topLeft, bottomRight) != -1) {
                    String logMessage = "" + step;
                    DebugUtil.onFailure();
                    count++;
                }
            }
        } else if (to > from && leftward) {
            for (; step < steps; step++) {
                topLeft.x -= squareSize;
                topLeft.y += squareSize;
                bottomRight.x -= squareSize;
                bottomRight.y += squareSize;
                if (pieceAt(topLeft, bottomRight) != -1) {
                    String logMessage = "" + step;
                    DebugUtil.onFailure();
                    count++;
                }
            }
        } else if (to > from && rightward) {
            for (; step < steps; step++) {
                topLeft.x += squareSize;
                topLeft.y += squareSize;
                bottomRight.x += squareSize;
                bottomRight.y += squareSize;
                if (pieceAt(topLeft, bottomRight) != -1) {
                    String logMessage = "" + step;
                    DebugUtil.onFailure();
                    count++;
                }
            }
        }
        String logMessage = count + "," + from + "," + to + "," + steps + "," + leftward + "," + rightward;
        DebugUtil.onFailure();
        // When no direction flag is set, or from equals to, no branch runs and the result is 1.
        return count;
    }

    /**
     * Scans from square 63 down to 0 and returns the index of the first rect that contains the
     * point, or -1 for a point off the board, such as a captured piece's off-screen centre.
     */
    private static int squareAt(Point point) {
        boolean found = false;
        int index = squares.length - 1;
        while (!found && index >= 0) {
            if (Point.isInsideRect(point, new Point(squares[index].left, squares[index].top),
                    new Point(squares[index].right, squares[index].bottom))) {
                found = true;
                // continue skips the decrement, so index still names the matching square when the
                // loop ends.
                continue;
            }
            index--;
        }
        return found ? index : -1;
    }

    /**
     * Returns the lowest piece index whose centre lies inside the rect, or -1. Captured pieces sit
     * off screen and so are never found; callers rely on at most one live piece centre per square.
     */
    private static int pieceAt(Point topLeft, Point bottomRight) {
        int piece = -1;
        boolean found = false;
        for (int i = 0; !found && i < pieceX.length; i++) {
            if (Point.isInsideRect(new Point(pieceX[i], pieceY[i]), topLeft, bottomRight)) {
                found = true;
                piece = i;
            }
        }
        return piece;
    }

    /**
     * Turn-assignment message the host sends from setup; the number is the host's coin flip, and 1
     * goes with the host moving first.
     */
    private static synchronized String outMsg(int num) {
        return " " + num + " hdh_send_MiniGames_hdh";
    }

    /**
     * Frame step that acts as a state machine. The first branch that matches runs: setup if
     * pending, then disconnect detection, then the disconnect screen, then the waiting room before
     * both sides are loaded, then the game itself.
     */
    public static synchronized void update() {
        connectedPlayers = new ArrayList<>();
        if (AppState.board.createScreen != null) {
            connectedPlayers = AppState.board.createScreen.getUsers();
        } else if (AppState.board.joinScreen != null) {
            connectedPlayers = AppState.board.joinScreen.getUsers();
        }
        if (mustSetup) {
            setup();
        } else if (connectedPlayers.size() < 2 && !AppState.gameOver) {
            AppState.playMusic(soundOn);
            AppState.gameOver = true;
        } else if (AppState.gameOver && AppState.board != null) {
            AppState.playMusic(soundOn);
            Point topLeft = new Point(quitRect.left, quitRect.top);
            Point bottomRight = new Point(quitRect.right, quitRect.bottom);
            quitHover = Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight)
                    || Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight);
            if (Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                DebugUtil.onFailure();
                AppState.board.resetTouch();
                endGameScreen();
            }
        } else if (!AppState.showTimer && AppState.board != null) {
            AppState.playMusic(soundOn);
            // Only the host announces completion. It needs two entries in items, one of which
            // setup adds for the host itself.
            if (AppState.board.createScreen != null && AppState.board.items.size() >= 2) {
                AppState.board.createScreen.sendMessage(" hdh_LOADING_IS_DONE_hdh");
                AppState.showTimer = true;
            }
            Point topLeft = new Point(quitButtonRect.left, quitButtonRect.top);
            Point bottomRight = new Point(quitButtonRect.right, quitButtonRect.bottom);
            // A tap on the quit button opens the confirmation dialog instead of leaving directly.
            if (!retryConfirm && Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight)
                    || Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                quitButtonHover = true;
            } else if (!retryConfirm) {
                quitButtonHover = false;
            }
            if (!retryConfirm && Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                retryConfirm = true;
                AppState.board.resetTouch();
            }
            if (retryConfirm) {
                handleQuitConfirm(topLeft, bottomRight);
            }
        } else if (AppState.board != null) {
            AppState.playMusic(soundOn);
            // Scratch corners reused for each hit test below. handleQuitConfirm also overwrites
            // them, which is why they are reloaded before every use.
            Point topLeft = new Point(-1, -1);
            Point bottomRight = new Point(-1, -1);
            if (retryConfirm) {
                handleQuitConfirm(topLeft, bottomRight);
            }
            // Only the host (createScreen) can start a rematch, and only after a finished game
            // with no dialog open and before the long-play limit.
            if (AppState.board.createScreen != null && gameOver && !retryConfirm && !longPlay) {
                topLeft.x = retryRect.left;
                topLeft.y = retryRect.top;
                bottomRight.x = retryRect.right;
                bottomRight.y = retryRect.bottom;
                retryHover = Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight)
                        || Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight);
                if (Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                    DebugUtil.onFailure();
                    AppState.board.resetTouch();
                    // The host tells the other side to continue, pauses 150 ms, records who won
                    // for setup's first-mover choice, and calls restart so the next frame runs
                    // setup through its rematch branch.
                    AppState.board.createScreen.sendMessage(" CONTINUE ");
                    try {
                        Thread.sleep(150L);
                    } catch (Exception ignored) {
                    }
                    AppState.rematch = true;
                    AppState.hostLost = !won;
                    AppState.hostWon = won;
                    restart();
                }
            }
            // setup locks the host's screen when the host moves first, and makeMove unlocks it
            // after a local move, so isLocked reads as "local player to move".
            myTurn = AppState.board.createScreen != null && AppState.board.createScreen.isLocked()
                    || AppState.board.joinScreen != null && AppState.board.joinScreen.isLocked();
            // Starts the clock only on the first local turn of a game, because bTimerStarted is
            // not cleared until setup or restart.
            if (!gameOver && ct != null && !bTimerStarted && myTurn && needToStartTimer) {
                // timeLimitSeconds holds seconds, so Countdown gets milliseconds: the initial 1200
                // becomes 1,200,000 ms, twenty minutes. bTimerStarted stays true until setup or
                // restart clears it.
                ct = new Countdown(Objects.requireNonNull(timerSource), timeLimitSeconds * 1000);
                ct.start();
                bTimerStarted = true;
            } else if (!gameOver && ct != null && !myTurn) {
                ct.remaining = new TimeValue(Objects.requireNonNull(timerSource), -1L, -1L);
            } else if (!gameOver && ct != null && ct.remaining != null && ct.remaining.getMinutes() == 0L
                    && ct.remaining.getSeconds() == 0L && bTimerStarted && myTurn) {
                // The first two timeouts only warn, the third one loses the game.
                if (timeoutCount == 1) {
                    gameOver = true;
                    won = false;
                    AppState.sound.playResult(won);
                    endTime = System.currentTimeMillis();
                    if (AppState.board.createScreen != null) {
                        AppState.board.createScreen.sendMessage(" You_Lose!!!");
                    } else if (AppState.board.joinScreen != null) {
                        AppState.board.joinScreen.sendMessage(" You_Lose!!!");
                    }
                } else {
                    AppState.sleepShort();
                }
                // With timeoutCount starting at -1, the first two zero readings move it to 0 and
                // then 1, and the reading that finds 1 ends the game as a loss.
                timeoutCount++;
            }
            // Sound toggle button. The hover test reuses the scratch corners loaded from
            // soundButtonRect.
            topLeft.x = soundButtonRect.left;
            topLeft.y = soundButtonRect.top;
            bottomRight.x = soundButtonRect.right;
            bottomRight.y = soundButtonRect.bottom;
            if (!retryConfirm && Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight)
                    || Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                soundButtonHover = true;
            } else if (!retryConfirm) {
                soundButtonHover = false;
            }
            // A toggle stops the current players, stores the new flag in AppState.sound, and calls
            // playBackground again so the new setting applies at once.
            if (!retryConfirm && Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                soundOn = !soundOn;
                AppState.board.resetTouch();
                AppState.sound.stopPlayers();
                AppState.sound.soundEnabled = soundOn;
                AppState.sound.playBackground();
            }
            // Quit button during play. It behaves the same as in the waiting room and only opens
            // the confirmation dialog.
            topLeft.x = quitButtonRect.left;
            topLeft.y = quitButtonRect.top;
            bottomRight.x = quitButtonRect.right;
            bottomRight.y = quitButtonRect.bottom;
            if (!retryConfirm && Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight)
                    || Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                quitButtonHover = true;
            } else if (!retryConfirm) {
                quitButtonHover = false;
            }
            if (!retryConfirm && Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                retryConfirm = true;
                AppState.board.resetTouch();
            }
            // Board taps during the opponent's turn are dropped before any square lookup.
            if (!myTurn && Point.isInsideRect(AppState.board.lastTouch, topLeftBoard, bottomRightBoard)) {
                DebugUtil.onFailure();
                AppState.board.resetTouch();
            } else if (!gameOver && Point.isInsideRect(AppState.board.lastTouch, topLeftBoard, bottomRightBoard)) {
                boolean found = false;
                for (int i = 0; !found && i < squares.length; i++) {
                    topLeft.x = squares[i].left;
                    topLeft.y = squares[i].top;
                    bottomRight.x = squares[i].right;
                    bottomRight.y = squares[i].bottom;
                    if (Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                        found = true;
                        int myPiece = myPieceAt(topLeft, bottomRight);
                        // Tapping an own piece always selects it, even when another piece is
                        // already selected, and clears any pending target.
                        if (myPiece != -1) {
                            // Tapping an own piece selects it.
                            selectedPiece = myPiece;
                            selectedSquare = i;
                            targetSquare = -1;
                            AppState.sound.playSelect();
                        } else if (selectedSquare == -1) {
                            AppState.board.resetTouch();
                            DebugUtil.onFailure();
                        } else {
                            String logMessage = selectedPiece + " i == " + i;
                            DebugUtil.onFailure();
                            // The first tap marks the target, the second tap on it confirms the move.
                            if (targetSquare != i) {
                                targetSquare = i;
                            } else if (targetSquare == i) {
                                if (isValidMove(selectedPiece, selectedSquare, i)) {
                                    AppState.sound.playPlay();
                                    // makeMove ends the local turn before the message goes out.
                                    // The indices are sent in local orientation, and the receiver
                                    // mirrors them in applyOpponentMove.
                                    makeMove(selectedSquare, i);
                                    if (AppState.board.createScreen != null) {
                                        AppState.board.createScreen.sendMessage(moveMessage(selectedSquare, i));
                                    } else if (AppState.board.joinScreen != null) {
                                        AppState.board.joinScreen.sendMessage(moveMessage(selectedSquare, i));
                                    }
                                    // targetSquare is left as it is, so its marker stays drawn
                                    // until the next selection.
                                    selectedSquare = -1;
                                } else {
                                    AppState.sound.playNo();
                                    // A rejected move clears only the target, so the piece stays
                                    // selected for another try.
                                    targetSquare = -1;
                                }
                            }
                        }
                    }
                }
                // The board tap is reset whether or not it produced a move.
                AppState.board.resetTouch();
            }
            // After 90 minutes no further game may be started.
            if (gameOver && !longPlay && System.currentTimeMillis() - AppState.startTime > 5400000L) {
                longPlay = true;
            }
            // One-second animation cycle. Example: 700 ms after the cycle starts, cryFrame is "1"
            // (past 500 ms) and smileFrame is "2" (past 666 ms); after 1000 ms both restart at
            // "0".
            if (animationTimer == -1L) {
                animationTimer = System.currentTimeMillis();
                cryFrame = "0";
                smileFrame = "0";
            } else if (System.currentTimeMillis() - animationTimer > 1000L) {
                animationTimer = System.currentTimeMillis();
                cryFrame = "0";
                smileFrame = "0";
            } else {
                if (System.currentTimeMillis() - animationTimer <= 500L) {
                    cryFrame = "0";
                } else if (System.currentTimeMillis() - animationTimer > 500L
                        && System.currentTimeMillis() - animationTimer <= 1000L) {
                    cryFrame = "1";
                }
                if (System.currentTimeMillis() - animationTimer <= 333L) {
                    smileFrame = "0";
                } else if (System.currentTimeMillis() - animationTimer > 333L
                        && System.currentTimeMillis() - animationTimer <= 666L) {
                    smileFrame = "1";
                } else if (System.currentTimeMillis() - animationTimer > 666L
                        && System.currentTimeMillis() - animationTimer <= 1000L) {
                    smileFrame = "2";
                }
            }
        }
    }

    /**
     * Handles the YES and NO buttons of the quit confirmation.
     */
    private static void handleQuitConfirm(Point topLeft, Point bottomRight) {
        // Both arguments serve only as scratch corners and are overwritten. YES leaves the game
        // through endGameScreen, and NO closes the dialog by clearing retryConfirm.
        topLeft.x = yesButtonRect.left;
        topLeft.y = yesButtonRect.top;
        bottomRight.x = yesButtonRect.right;
        bottomRight.y = yesButtonRect.bottom;
        yesHover = Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight)
                || Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight);
        if (Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
            DebugUtil.onFailure();
            AppState.board.resetTouch();
            endGameScreen();
        }
        topLeft.x = noButtonRect.left;
        topLeft.y = noButtonRect.top;
        bottomRight.x = noButtonRect.right;
        bottomRight.y = noButtonRect.bottom;
        noHover = Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight)
                || Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight);
        if (Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
            DebugUtil.onFailure();
            retryConfirm = false;
            AppState.board.resetTouch();
        }
    }

    /**
     * Applies a move received from the opponent, whose board is mirrored vertically.
     */
    public static synchronized void applyOpponentMove(int from, int to) {
        // Indices outside 0 to 63 are dropped, so a malformed message cannot reach the squares
        // array.
        if (from < 0 || from >= squares.length || to < 0 || to >= squares.length) {
            DebugUtil.onFailure();
            return;
        }
        // Rows are flipped but columns are kept, because each side sees its own pieces at the
        // bottom. Example: the opponent's 52 to 36 (row 6 to row 4, column 4) becomes 12 to 28
        // here. The move is applied without isValidMove, and the turn lock is not touched in this
        // method.
        int mirroredFrom = (7 - from / 8) * 8 + from % 8;
        lastMoveSquare = (7 - to / 8) * 8 + to % 8;
        movePiece(mirroredFrom, lastMoveSquare);
        AppState.sound.playAnotherPlay();
    }

    /**
     * piece is a type from myPieceAt, so only odd (local) types have rules and anything else
     * returns false. Rook and king cases also set castling flags as a side effect, so the result
     * must only be asked for a move that is then made.
     */
    private static boolean isValidMove(int piece, int from, int to) {
        boolean valid = true;
        Point topLeft = new Point(squares[from].left, squares[from].top);
        Point bottomRight = new Point(squares[from].right, squares[from].bottom);
        switch (piece) {
            // Local pawns move toward row 0, so forward means a lower index.
            case 1:
                // Pawn
                topLeft.x = squares[to].left;
                topLeft.y = squares[to].top;
                bottomRight.x = squares[to].right;
                bottomRight.y = squares[to].bottom;
                // Tests in order: one step forward onto an empty square; two steps from row 6 (48
                // to 55) with both squares empty; a capture up-left (from - to == 9) or up-right
                // (== 7), each with a column guard so the diagonal cannot wrap to the other edge
                // and an opponent piece required on the target.
                if (from - to == 8 ? pieceAt(topLeft, bottomRight) == -1
                        : from - to == 16 && from >= 48 && from <= 55 ? countOnLine(from, to) == 1
                        : from - to == 9 && from % 8 != 0 ? opponentPieceAt(topLeft, bottomRight) != -1
                        : from - to == 7 && from % 8 != 7 && opponentPieceAt(topLeft, bottomRight) != -1) {
                    return valid;
                }
                break;
            // Knight: each of the eight offsets has its own column guard against wrapping. ±15 and
            // ±17 are two-row jumps needing one free column on that side; ±6 and ±10 are one-row
            // jumps needing two. Example: from 57 (column 1), 57 - 17 = 40 passes because the
            // column is not 0.
            case 3:
                // Knight
                if (from - to == 15 ? from % 8 != 7
                        : from - to == 17 ? from % 8 != 0
                        : from + 16 + 1 == to ? from % 8 != 7
                        : from + 16 - 1 == to ? from % 8 != 0
                        : to - from != 10 && from - to != 6 ? (to - from == 6 || from - to == 10) && from % 8 > 1
                        : from % 8 < 6) {
                    return valid;
                }
                break;
            // Rook: the move must stay on one row or one column. A count of 1 allows a move to an
            // empty square; a count of 2 with a piece on the target allows a capture.
            case 5: {
                // Rook
                if (from / 8 != to / 8 && from % 8 != to % 8) {
                    break;
                }
                int count = countOnLine(from, to);
                if (count == 1) {
                    // Moving a rook off 56 or 63 blocks castling on that side for the rest of the
                    // game.
                    markCastlingPieceMoved(from);
                    return valid;
                }
                if (count == 2) {
                    topLeft.x = squares[to].left;
                    topLeft.y = squares[to].top;
                    bottomRight.x = squares[to].right;
                    bottomRight.y = squares[to].bottom;
                    if (pieceAt(topLeft, bottomRight) != -1) {
                        markCastlingPieceMoved(from);
                        return valid;
                    }
                }
                break;
            }
            case 7: {
                // Bishop
                boolean rightward = false;
                boolean leftward = false;
                int steps = 1;
                // Finds the distance in diagonal steps. from - to == 9k or to - from == 7k sets
                // leftward (up-left or down-left); from - to == 7k or to - from == 9k sets
                // rightward. If nothing matches up to 7 steps, both flags stay false and the move
                // fails the check below.
                while (steps < 8 && !leftward && !rightward) {
                    if (from - to != steps * 8 + steps && to - from != steps * 8 - steps) {
                        if (from - to != steps * 8 - steps && to - from != steps * 8 + steps) {
                            steps++;
                            continue;
                        }
                        rightward = true;
                        continue;
                    }
                    leftward = true;
                }
                String logMessage = piece + "," + from + "," + to + "," + steps + "," + leftward + "," + rightward;
                DebugUtil.onFailure();
                // Column guard against row wrapping. Example: 63 to 56 gives from - to == 7, so
                // rightward with 1 step, but column 7 is above 8 - 1 - 1 = 6, so the same-row
                // "diagonal" is rejected.
                if (leftward && from % 8 >= steps || rightward && from % 8 <= 8 - steps - 1) {
                    if (countOnDiagonal(from, to, steps, leftward, rightward) == 1) {
                        return valid;
                    }
                    // The second countOnDiagonal call repeats the walk, and a count of 2 is only a
                    // capture when the target itself is occupied.
                    if (countOnDiagonal(from, to, steps, leftward, rightward) == 2) {
                        topLeft.x = squares[to].left;
                        topLeft.y = squares[to].top;
                        bottomRight.x = squares[to].right;
                        bottomRight.y = squares[to].bottom;
                        if (pieceAt(topLeft, bottomRight) != -1) {
                            return valid;
                        }
                    }
                }
                break;
            }
            case 9: {
                // Queen
                String logMessage = from + " " + to;
                DebugUtil.onFailure();
                // Queen: the straight-line rook test comes first; if it does not return, the same
                // diagonal test as the bishop follows.
                if (from / 8 == to / 8 || from % 8 == to % 8) {
                    int count = countOnLine(from, to);
                    if (count == 1) {
                        return valid;
                    }
                    if (count == 2) {
                        topLeft.x = squares[to].left;
                        topLeft.y = squares[to].top;
                        bottomRight.x = squares[to].right;
                        bottomRight.y = squares[to].bottom;
                        if (pieceAt(topLeft, bottomRight) != -1) {
                            return valid;
                        }
                    }
                }
                boolean rightward = false;
                boolean leftward = false;
                int steps = 1;
                while (steps < 8 && !leftward && !rightward) {
                    if (from - to != steps * 8 + steps && to - from != steps * 8 - steps) {
                        if (from - to != steps * 8 - steps && to - from != steps * 8 + steps) {
                            steps++;
                            continue;
                        }
                        rightward = true;
                        continue;
                    }
                    leftward = true;
                }
                if (leftward && from % 8 >= steps || rightward && from % 8 <= 8 - steps - 1) {
                    if (countOnDiagonal(from, to, steps, leftward, rightward) == 1) {
                        return valid;
                    }
                    if (countOnDiagonal(from, to, steps, leftward, rightward) == 2) {
                        topLeft.x = squares[to].left;
                        topLeft.y = squares[to].top;
                        bottomRight.x = squares[to].right;
                        bottomRight.y = squares[to].bottom;
                        if (pieceAt(topLeft, bottomRight) != -1) {
                            return valid;
                        }
                    }
                }
                break;
            }
            case 11:
                // King, including castling
                if (Math.abs(from - to) == 8) {
                    markCastlingPieceMoved(from);
                    return valid;
                }
                if (Math.abs(from - to) == 1 && from / 8 == to / 8) {
                    markCastlingPieceMoved(from);
                    return valid;
                }
                if (Math.abs(from - to) == 9 && Math.abs(from % 8 - to % 8) == 1) {
                    markCastlingPieceMoved(from);
                    return valid;
                }
                if (Math.abs(from - to) == 7 && Math.abs(from % 8 - to % 8) == 1) {
                    markCastlingPieceMoved(from);
                    return valid;
                }
                // Castling needs an unmoved king on 60 moving two squares. countOnLine == 2 toward
                // the corner, with a local rook (type 5) found on that corner, means every square
                // between king and rook is empty. The castling flags for the matching rook and the
                // king must still be false.
                if (!castlingMoved[2] && Math.abs(from - to) == 2) {
                    if (!castlingMoved[0] && from > to && from == 60 && countOnLine(60, 56) == 2) {
                        topLeft.x = squares[56].left;
                        topLeft.y = squares[56].top;
                        bottomRight.x = squares[56].right;
                        bottomRight.y = squares[56].bottom;
                        if (myPieceAt(topLeft, bottomRight) == 5) {
                            markCastlingPieceMoved(from);
                            return valid;
                        }
                        break;
                    }
                    if (!castlingMoved[1] && to > from && from == 60 && countOnLine(60, 63) == 2) {
                        topLeft.x = squares[63].left;
                        topLeft.y = squares[63].top;
                        bottomRight.x = squares[63].right;
                        bottomRight.y = squares[63].bottom;
                        if (myPieceAt(topLeft, bottomRight) == 5) {
                            markCastlingPieceMoved(from);
                            return valid;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Returns the piece's type when it is even (0 to 10), otherwise -1; type 0 is a real result,
     * so callers compare with -1 and not with 0.
     */
    private static int opponentPieceAt(Point topLeft, Point bottomRight) {
        int piece = pieceAt(topLeft, bottomRight);
        return piece != -1 && (pieceTypes[piece] == 0 || pieceTypes[piece] == 2 || pieceTypes[piece] == 4
                || pieceTypes[piece] == 6 || pieceTypes[piece] == 8 || pieceTypes[piece] == 10) ? pieceTypes[piece]
                : -1;
    }

    /**
     * Move message carrying the sender's own square indices; applyOpponentMove on the other side
     * mirrors them.
     */
    private static synchronized String moveMessage(int from, int to) {
        return " " + from + " " + to + " hdh_send_play_hdh";
    }

    /**
     * Nothing is painted until setup has run. The board and HUD come first, and the disconnect,
     * confirmation or waiting overlays are painted last so they sit on top.
     */
    public static void draw() {
        if (!mustSetup) {
            // The timer, sound switch, quit button, board and result only appear during play, with
            // no dialog open and no disconnect.
            if (AppState.showTimer && !retryConfirm && !AppState.gameOver) {
                if (!gameOver && ct != null && ct.remaining != null && bTimerStarted && myTurn) {
                    CardRenderer.drawTextLeftToRight(AppState.board.fontBitmap, AppState.board.glyphRects,
                            ct.remaining.format(), timerX, timerY);
                }
                if (soundButtonHover) {
                    if (soundOn) {
                        CardRenderer.drawOnOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, soundButtonX, soundButtonY, true);
                    } else {
                        CardRenderer.drawOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, soundButtonX, soundButtonY, true);
                    }
                } else if (soundOn) {
                    CardRenderer.drawOnOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, soundButtonX, soundButtonY, false);
                } else {
                    CardRenderer.drawOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, soundButtonX, soundButtonY, false);
                }
                if (quitButtonHover && !retryConfirm && !AppState.gameOver) {
                    CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, quitButtonX, 0, true);
                } else if (!retryConfirm && !AppState.gameOver) {
                    CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, quitButtonX, 0, false);
                }
                // Nine horizontal and nine vertical lines outline the 8x8 grid, starting at
                // undoTop.
                for (int i = 0; i < 9; i++) {
                    CardRenderer.drawSegment(new Point(0, undoTop + squareSize * i),
                            new Point(squareSize * 8, undoTop + squareSize * i));
                }
                for (int i = 0; i < 9; i++) {
                    CardRenderer.drawSegment(new Point(squareSize * i, undoTop),
                            new Point(squareSize * i, undoTop + squareSize * 8));
                }
                // Squares whose row and column have the same parity are filled, so square 0 at the
                // top left is dark.
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        if (row % 2 == 0 && col % 2 == 0 || row % 2 == 1 && col % 2 == 1) {
                            CardRenderer.fillBlackRect(squares[row * 8 + col]);
                        }
                    }
                }
                // The bitmap index equals the piece's type in every case. Pawns 0 to 15 check for
                // the promoted types 8 and 9 because only pawns change type. Captured pieces are
                // still drawn, but at their off-screen position.
                for (int i = 0; i < 32; i++) {
                    if (i < 8) {
                        // Promoted pawns are drawn as queens.
                        if (pieceTypes[i] == 8) {
                            CardRenderer.drawBitmapAtCenter(AppState.board.pieceBitmaps[8], pieceX[i], pieceY[i], CardRenderer.pieceScale);
                        } else {
                            CardRenderer.drawBitmapAtCenter(AppState.board.pieceBitmaps[0], pieceX[i], pieceY[i], CardRenderer.pieceScale);
                        }
                    } else if (i < 16) {
                        if (pieceTypes[i] == 9) {
                            CardRenderer.drawBitmapAtCenter(AppState.board.pieceBitmaps[9], pieceX[i], pieceY[i], CardRenderer.pieceScale);
                        } else {
                            CardRenderer.drawBitmapAtCenter(AppState.board.pieceBitmaps[1], pieceX[i], pieceY[i], CardRenderer.pieceScale);
                        }
                    } else if (i < 18) {
                        CardRenderer.drawBitmapAtCenter(AppState.board.pieceBitmaps[2], pieceX[i], pieceY[i], CardRenderer.pieceScale);
                    } else if (i < 20) {
                        CardRenderer.drawBitmapAtCenter(AppState.board.pieceBitmaps[3], pieceX[i], pieceY[i], CardRenderer.pieceScale);
                    } else if (i < 22) {
                        CardRenderer.drawBitmapAtCenter(AppState.board.pieceBitmaps[4], pieceX[i], pieceY[i], CardRenderer.pieceScale);
                    } else if (i < 24) {
                        CardRenderer.drawBitmapAtCenter(AppState.board.pieceBitmaps[5], pieceX[i], pieceY[i], CardRenderer.pieceScale);
                    } else if (i < 26) {
                        CardRenderer.drawBitmapAtCenter(AppState.board.pieceBitmaps[6], pieceX[i], pieceY[i], CardRenderer.pieceScale);
                    } else if (i < 28) {
                        CardRenderer.drawBitmapAtCenter(AppState.board.pieceBitmaps[7], pieceX[i], pieceY[i], CardRenderer.pieceScale);
                    } else if (i == 28) {
                        CardRenderer.drawBitmapAtCenter(AppState.board.pieceBitmaps[8], pieceX[i], pieceY[i], CardRenderer.pieceScale);
                    } else if (i == 29) {
                        CardRenderer.drawBitmapAtCenter(AppState.board.pieceBitmaps[9], pieceX[i], pieceY[i], CardRenderer.pieceScale);
                    } else if (i == 30) {
                        CardRenderer.drawBitmapAtCenter(AppState.board.pieceBitmaps[10], pieceX[i], pieceY[i], CardRenderer.pieceScale);
                    } else if (i == 31) {
                        CardRenderer.drawBitmapAtCenter(AppState.board.pieceBitmaps[11], pieceX[i], pieceY[i], CardRenderer.pieceScale);
                    }
                }
                // Selection and pending target use the local marker; the opponent's last
                // destination uses the other marker.
                if (selectedSquare != -1) {
                    int centerX = (squares[selectedSquare].left + squares[selectedSquare].right) / 2;
                    int centerY = (squares[selectedSquare].bottom + squares[selectedSquare].top) / 2;
                    CardRenderer.drawBitmapAtCenter(AppState.board.ownMarkBitmap, centerX, centerY, CardRenderer.markerScale);
                }
                if (lastMoveSquare != -1) {
                    int centerX = (squares[lastMoveSquare].left + squares[lastMoveSquare].right) / 2;
                    int centerY = (squares[lastMoveSquare].bottom + squares[lastMoveSquare].top) / 2;
                    CardRenderer.drawBitmapAtCenter(AppState.board.otherMarkBitmap, centerX, centerY, CardRenderer.markerScale);
                }
                if (targetSquare != -1) {
                    int centerX = (squares[targetSquare].left + squares[targetSquare].right) / 2;
                    int centerY = (squares[targetSquare].bottom + squares[targetSquare].top) / 2;
                    CardRenderer.drawBitmapAtCenter(AppState.board.ownMarkBitmap, centerX, centerY, CardRenderer.markerScale);
                }
                // won is tested before tieGame, and any other finished game is shown as a loss
                // with the crying emoji.
                if (gameOver) {
                    if (won) {
                        CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "YOU WIN!!!",
                                resultCoordx, resultCoordy);
                        CardRenderer.drawGlyphCentered(AppState.board.emoBitmap, AppState.board.emoRects,
                                AppState.screenWidth / 2, "SMILE" + smileFrame, CardRenderer.emojiScale * 3.0F);
                    } else if (tieGame) {
                        CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "YOU TIE!!!",
                                resultCoordx, resultCoordy);
                        CardRenderer.drawGlyphCentered(AppState.board.emoBitmap, AppState.board.emoRects,
                                AppState.screenWidth / 2, "SMILE" + smileFrame, CardRenderer.emojiScale * 3.0F);
                    } else {
                        CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "YOU LOSE!!!",
                                resultCoordx, resultCoordy);
                        CardRenderer.drawGlyphCentered(AppState.board.emoBitmap, AppState.board.emoRects,
                                AppState.screenWidth / 2, "CRY" + cryFrame, CardRenderer.emojiScale * 2.0F);
                    }
                    // After the long-play limit the CONTINUE offer is replaced by a notice, and
                    // only the host ever sees CONTINUE.
                    if (longPlay) {
                        CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects,
                                "LONG TIME PLAY!!!", retryTextxCoord, retryTextyCoord);
                    } else if (AppState.board.createScreen != null) {
                        if (retryHover) {
                            CardRenderer.drawBoxedTextCenteredX(AppState.board.fontPressBitmap, AppState.board.glyphRects,
                                    "CONTINUE", retryTextxCoord, retryTextyCoord);
                        } else {
                            CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects,
                                    "CONTINUE", retryTextxCoord, retryTextyCoord);
                        }
                    }
                }
            }
            // The disconnect screen takes priority over the quit dialog, which takes priority over
            // the waiting text.
            if (AppState.gameOver) {
                CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "DISCONNECT!!!",
                        offlineTextX, offlineTextY);
                if (quitHover) {
                    CardRenderer.drawTextCenteredX(AppState.board.fontPressBitmap, AppState.board.glyphRects, "QUIT",
                            quitTextX, quitTextY);
                } else {
                    CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "QUIT",
                            quitTextX, quitTextY);
                }
            } else if (retryConfirm) {
                CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects,
                        "QUIT - ARE YOU SURE???", confirmTextX, confirmTextY);
                if (yesHover) {
                    CardRenderer.drawTextCenteredX(AppState.board.fontPressBitmap, AppState.board.glyphRects, "YES",
                            yesButtonX, yesButtonY);
                } else {
                    CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "YES",
                            yesButtonX, yesButtonY);
                }
                if (noHover) {
                    CardRenderer.drawTextCenteredX(AppState.board.fontPressBitmap, AppState.board.glyphRects, "NO",
                            noButtonX, noButtonY);
                } else {
                    CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "NO",
                            noButtonX, noButtonY);
                }
            } else if (!AppState.showTimer) {
                CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects,
                        "WAITING FOR ANOTHER USER", AppState.screenWidth / 2, AppState.screenHeight / 3);
                if (quitButtonHover && !retryConfirm && !AppState.gameOver) {
                    CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, quitButtonX, 0, true);
                } else if (!retryConfirm && !AppState.gameOver) {
                    CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, quitButtonX, 0, false);
                }
            }
        }
    }

    /**
     * The flags are indexed left rook, right rook, king, matching the local start squares 56, 63
     * and 60. Moves from any other square change nothing.
     */
    private static void markCastlingPieceMoved(int square) {
        if (square == 56) {
            castlingMoved[0] = true;
        } else if (square == 63) {
            castlingMoved[1] = true;
        } else if (square == 60) {
            castlingMoved[2] = true;
        }
    }

    /**
     * Returns the piece's type when it is odd (1 to 11), otherwise -1; isValidMove and the
     * castling checks compare this type directly.
     */
    private static int myPieceAt(Point topLeft, Point bottomRight) {
        int piece = pieceAt(topLeft, bottomRight);
        return piece != -1 && (pieceTypes[piece] == 1 || pieceTypes[piece] == 3 || pieceTypes[piece] == 5
                || pieceTypes[piece] == 7 || pieceTypes[piece] == 9 || pieceTypes[piece] == 11) ? pieceTypes[piece]
                : -1;
    }

    /**
     * Restarts through setup on the next update but leaves AppState.rematch, hostLost and hostWon
     * alone, so setup takes its rematch branch. resetState clears those instead.
     */
    public static synchronized void restart() {
        mustSetup = true;
        if (AppState.board != null) {
            AppState.board.resetTouch();
        }
        bTimerStarted = false;
        gameOver = false;
        freshGame = false;
        retryConfirm = false;
        AppState.gameOver = false;
        needToStartTimer = true;
        tieGame = false;
        longPlay = false;
        retryHover = false;
    }

    private static synchronized void makeMove(int from, int to) {
        if (ct != null && ct.remaining != null) {
            // Stores the remaining clock in seconds. Example: 12 minutes 30 seconds becomes 750;
            // setup puts it back to 1200 for a new game.
            timeLimitSeconds = (int) (ct.remaining.getMinutes() * 60L + ct.remaining.getSeconds());
        }
        // Unlocking the screen ends the local turn; update reads the lock back as myTurn.
        if (AppState.board.createScreen != null) {
            AppState.board.createScreen.setLocked(false);
        } else if (AppState.board.joinScreen != null) {
            AppState.board.joinScreen.setLocked(false);
        }
        movePiece(from, to);
    }

    /**
     * Only raises the flag; the layout and pieces are rebuilt on the next update.
     */
    public static synchronized void requestSetup() {
        mustSetup = true;
    }

    private static void movePiece(int from, int to) {
        // Shared by local moves (makeMove) and remote ones (applyOpponentMove). The piece on from
        // and any piece on to are found by hit testing before anything moves.
        Point topLeft = new Point(squares[from].left, squares[from].top);
        Point bottomRight = new Point(squares[from].right, squares[from].bottom);
        int movingPiece = pieceAt(topLeft, bottomRight);
        topLeft.x = squares[to].left;
        topLeft.y = squares[to].top;
        bottomRight.x = squares[to].right;
        bottomRight.y = squares[to].bottom;
        int capturedPiece = pieceAt(topLeft, bottomRight);
        if (capturedPiece != -1) {
            String logMessage = "" + pieceTypes[capturedPiece];
            DebugUtil.onFailure();
            // Captured pieces are moved off screen.
            pieceX[capturedPiece] = AppState.screenWidth + squareSize;
            pieceY[capturedPiece] = AppState.screenHeight + squareSize;
            checkKingCaptured();
        }
        String moveLog = from + "," + to + "," + movingPiece + "," + capturedPiece;
        DebugUtil.onFailure();
        if (movingPiece != -1) {
            String pieceLog = pieceTypes[movingPiece] + "," + from + "," + to + "," + movingPiece + "," + capturedPiece;
            DebugUtil.onFailure();
            // A local king moving two squares without capturing is castling: the king lands on 58
            // or 62 and the rook from 56 or 63 lands beside it on 59 or 61. If no local rook is
            // found on the corner, nothing moves.
            if (Math.abs(from - to) == 2 && pieceTypes[movingPiece] == 11 && capturedPiece == -1) {
                String castlingLog = countOnLine(60, 56) + "," + countOnLine(60, 63);
                DebugUtil.onFailure();
                if (from > to && from == 60 && countOnLine(60, 56) == 2) {
                    topLeft.x = squares[56].left;
                    topLeft.y = squares[56].top;
                    bottomRight.x = squares[56].right;
                    bottomRight.y = squares[56].bottom;
                    int rook = pieceAt(topLeft, bottomRight);
                    if (myPieceAt(topLeft, bottomRight) == 5) {
                        pieceX[movingPiece] = squares[58].left + squareSize / 2;
                        pieceY[movingPiece] = squares[58].top + squareSize / 2;
                        pieceX[rook] = squares[59].left + squareSize / 2;
                        pieceY[rook] = squares[59].top + squareSize / 2;
                    }
                } else if (to > from && from == 60 && countOnLine(60, 63) == 2) {
                    topLeft.x = squares[63].left;
                    topLeft.y = squares[63].top;
                    bottomRight.x = squares[63].right;
                    bottomRight.y = squares[63].bottom;
                    int rook = pieceAt(topLeft, bottomRight);
                    if (myPieceAt(topLeft, bottomRight) == 5) {
                        pieceX[movingPiece] = squares[62].left + squareSize / 2;
                        pieceY[movingPiece] = squares[62].top + squareSize / 2;
                        pieceX[rook] = squares[61].left + squareSize / 2;
                        pieceY[rook] = squares[61].top + squareSize / 2;
                    }
                }
            } else if (Math.abs(from - to) == 2 && pieceTypes[movingPiece] == 10 && capturedPiece == -1) {
                String castlingLog = countOnLine(4, 0) + "," + countOnLine(4, 7);
                DebugUtil.onFailure();
                if (from > to && from == 4 && countOnLine(4, 0) == 2) {
                    topLeft.x = squares[0].left;
                    topLeft.y = squares[0].top;
                    bottomRight.x = squares[0].right;
                    bottomRight.y = squares[0].bottom;
                    int rook = pieceAt(topLeft, bottomRight);
                    if (opponentPieceAt(topLeft, bottomRight) == 4) {
                        pieceX[movingPiece] = squares[2].left + squareSize / 2;
                        pieceY[movingPiece] = squares[2].top + squareSize / 2;
                        pieceX[rook] = squares[3].left + squareSize / 2;
                        pieceY[rook] = squares[3].top + squareSize / 2;
                    }
                } else if (to > from && from == 4 && countOnLine(4, 7) == 2) {
                    topLeft.x = squares[7].left;
                    topLeft.y = squares[7].top;
                    bottomRight.x = squares[7].right;
                    bottomRight.y = squares[7].bottom;
                    int rook = pieceAt(topLeft, bottomRight);
                    if (opponentPieceAt(topLeft, bottomRight) == 4) {
                        pieceX[movingPiece] = squares[6].left + squareSize / 2;
                        pieceY[movingPiece] = squares[6].top + squareSize / 2;
                        pieceX[rook] = squares[5].left + squareSize / 2;
                        pieceY[rook] = squares[5].top + squareSize / 2;
                    }
                }
            } else {
                // topLeft now holds the destination's corner, so adding half a square gives its
                // centre. Example: with squareSize 135 and undoTop 50, square 44 (row 5, column 4)
                // gives x 607 and y 792.
                pieceX[movingPiece] = topLeft.x + squareSize / 2;
                pieceY[movingPiece] = topLeft.y + squareSize / 2;
                // Pawns reaching the last row become queens.
                if (pieceTypes[movingPiece] == 1 && to < 8) {
                    pieceTypes[movingPiece] = 9;
                } else if (pieceTypes[movingPiece] == 0 && to >= 56) {
                    pieceTypes[movingPiece] = 8;
                }
            }
        }
        // After an opponent move, test whether the local king is attacked.
        if (opponentPieceAt(topLeft, bottomRight) != -1) {
            // topLeft and bottomRight still describe the last square examined: the destination
            // after an ordinary move, the rook's corner after castling. The scan therefore runs
            // when an opponent piece now stands there.
            int kingSquare = findMyKing();
            DebugUtil.flushLog();
            boolean inCheck = false;
            // Stops at the first attacker found and skips the scan entirely when findMyKing
            // returns -1.
            for (int i = 0; !inCheck && i < pieceTypes.length && kingSquare >= 0 && kingSquare < squares.length; i++) {
                switch (pieceTypes[i]) {
                    // Opponent pawns move toward higher indices, so they attack square + 9
                    // (down-right, not from column 7) and square + 7 (down-left, not from column
                    // 0).
                    case 0: {
                        if (pieceX[i] == AppState.screenWidth + squareSize && pieceY[i] == AppState.screenHeight + squareSize) {
                            break;
                        }
                        int square = squareAt(new Point(pieceX[i], pieceY[i]));
                        if (square != -1) {
                            if (kingSquare - square == 9 && square % 8 != 7) {
                                inCheck = true;
                                break;
                            }
                            if (kingSquare - square == 7 && square % 8 != 0) {
                                inCheck = true;
                            }
                        }
                        break;
                    }
                    // Same eight offsets and column guards as the local knight rule in
                    // isValidMove, with the attacker's square as the start.
                    case 2: {
                        if (pieceX[i] == AppState.screenWidth + squareSize && pieceY[i] == AppState.screenHeight + squareSize) {
                            break;
                        }
                        int square = squareAt(new Point(pieceX[i], pieceY[i]));
                        if (square != -1) {
                            if (square - kingSquare == 15) {
                                if (square % 8 != 7) {
                                    inCheck = true;
                                }
                                break;
                            }
                            if (square - kingSquare == 17) {
                                if (square % 8 != 0) {
                                    inCheck = true;
                                }
                                break;
                            }
                            if (square + 16 + 1 == kingSquare) {
                                if (square % 8 != 7) {
                                    inCheck = true;
                                }
                                break;
                            }
                            if (square + 16 - 1 == kingSquare) {
                                if (square % 8 != 0) {
                                    inCheck = true;
                                }
                                break;
                            }
                            if (kingSquare - square != 10 && square - kingSquare != 6) {
                                if (kingSquare - square != 6 && square - kingSquare != 10 || square % 8 <= 1) {
                                    break;
                                }
                                inCheck = true;
                                break;
                            }
                            if (square % 8 < 6) {
                                inCheck = true;
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (pieceX[i] == AppState.screenWidth + squareSize && pieceY[i] == AppState.screenHeight + squareSize) {
                            break;
                        }
                        int square = squareAt(new Point(pieceX[i], pieceY[i]));
                        // countOnLine includes the destination, so 2 here means the king is the
                        // only piece between the rook and itself.
                        if (square != -1 && (square / 8 == kingSquare / 8 || square % 8 == kingSquare % 8)
                                && countOnLine(square, kingSquare) == 2) {
                            inCheck = true;
                        }
                        break;
                    }
                    case 6: {
                        if (pieceX[i] == AppState.screenWidth + squareSize && pieceY[i] == AppState.screenHeight + squareSize) {
                            break;
                        }
                        int square = squareAt(new Point(pieceX[i], pieceY[i]));
                        if (square != -1) {
                            boolean rightward = false;
                            boolean leftward = false;
                            int steps = 1;
                            // Same step search and column guard as the bishop rule, aimed from the
                            // attacker at the king; 2 means nothing stands in between.
                            while (steps < 8 && !leftward && !rightward) {
                                if (square - kingSquare != steps * 8 + steps && kingSquare - square != steps * 8 - steps) {
                                    if (square - kingSquare != steps * 8 - steps && kingSquare - square != steps * 8 + steps) {
                                        steps++;
                                        continue;
                                    }
                                    rightward = true;
                                    continue;
                                }
                                leftward = true;
                            }
                            if ((leftward && square % 8 >= steps || rightward && square % 8 <= 8 - steps - 1)
                                    && countOnDiagonal(square, kingSquare, steps, leftward, rightward) == 2) {
                                inCheck = true;
                            }
                        }
                        break;
                    }
                    case 8: {
                        if (pieceX[i] == AppState.screenWidth + squareSize && pieceY[i] == AppState.screenHeight + squareSize) {
                            break;
                        }
                        int square = squareAt(new Point(pieceX[i], pieceY[i]));
                        if (square != -1) {
                            // Queen: the diagonal test runs only when not on a shared row or
                            // column; otherwise the straight-line count decides.
                            if (square / 8 != kingSquare / 8 && square % 8 != kingSquare % 8) {
                                boolean rightward = false;
                                boolean leftward = false;
                                int steps = 1;
                                while (steps < 8 && !leftward && !rightward) {
                                    if (square - kingSquare != steps * 8 + steps && kingSquare - square != steps * 8 - steps) {
                                        if (square - kingSquare != steps * 8 - steps && kingSquare - square != steps * 8 + steps) {
                                            steps++;
                                            continue;
                                        }
                                        rightward = true;
                                        continue;
                                    }
                                    leftward = true;
                                }
                                if ((leftward && square % 8 >= steps || rightward && square % 8 <= 8 - steps - 1)
                                        && countOnDiagonal(square, kingSquare, steps, leftward, rightward) == 2) {
                                    inCheck = true;
                                }
                                break;
                            }
                            if (countOnLine(square, kingSquare) == 2) {
                                inCheck = true;
                            }
                        }
                        break;
                    }
                    case 10: {
                        if (pieceX[i] == AppState.screenWidth + squareSize && pieceY[i] == AppState.screenHeight + squareSize) {
                            break;
                        }
                        int square = squareAt(new Point(pieceX[i], pieceY[i]));
                        if (square != -1) {
                            // The opponent king counts as attacking when it is on any of the eight
                            // neighbouring squares.
                            if (Math.abs(square - kingSquare) == 8) {
                                inCheck = true;
                                break;
                            }
                            if (Math.abs(square - kingSquare) == 1 && square / 8 == kingSquare / 8) {
                                inCheck = true;
                                break;
                            }
                            if (Math.abs(square - kingSquare) == 9 && Math.abs(square % 8 - kingSquare % 8) == 1) {
                                inCheck = true;
                                break;
                            }
                            if (Math.abs(square - kingSquare) == 7 && Math.abs(square % 8 - kingSquare % 8) == 1) {
                                inCheck = true;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // Check is only signalled with a sound and a vibration. No move is blocked.
            if (inCheck) {
                AppState.sound.playThunder();
                if (AppState.board.createScreen != null) {
                    AppState.board.createScreen.vibrateDevice();
                } else if (AppState.board.joinScreen != null) {
                    AppState.board.joinScreen.vibrateDevice();
                }
            }
        }
    }

    /**
     * Counts the pieces on the straight path from a square, plus one.
     */
    private static int countOnLine(int from, int to) {
        // The start square is skipped and each square up to and including to is tested, so
        // countOnLine(60, 56) checks 59, 58, 57 and 56 and returns 2 when only the rook on 56 is
        // present. Squares that are not on one row or column return 1, so callers test alignment
        // first.
        int step = 0;
        Point topLeft = new Point(squares[from].left, squares[from].top);
        Point bottomRight = new Point(squares[from].right, squares[from].bottom);
        int count = 1;
        if (from / 8 == to / 8) {
            for (; step < Math.abs(to - from); step++) {
                if (from < to) {
                    topLeft.x += squareSize;
                    bottomRight.x += squareSize;
                } else if (from > to) {
                    topLeft.x -= squareSize;
                    bottomRight.x -= squareSize;
                }
                if (pieceAt(topLeft, bottomRight) != -1) {
                    String logMessage = "" + step;
                    DebugUtil.onFailure();
                    count++;
                }
            }
        } else if (from % 8 == to % 8) {
            DebugUtil.onFailure();
            // Vertical distance in squares is the index difference divided by 8, for example 52 to
            // 36 gives 2 steps.
            for (; step < Math.abs(from - to) / 8; step++) {
                if (from < to) {
                    topLeft.y += squareSize;
                    bottomRight.y += squareSize;
                } else if (from > to) {
                    topLeft.y -= squareSize;
                    bottomRight.y -= squareSize;
                }
                if (pieceAt(topLeft, bottomRight) != -1) {
                    String logMessage = "" + step;
                    DebugUtil.onFailure();
                    count++;
                }
            }
        }
        String logMessage = count + " src " + from + " des " + to;
        DebugUtil.onFailure();
        return count;
    }

    public static synchronized void clearSelection() {
        // Drops the selection and pending target without touching the opponent's last-move marker.
        selectedSquare = -1;
        targetSquare = -1;
        selectedPiece = -1;
    }

    public static void muteSound() {
        // Changes only this class's flag; AppState.sound keeps its own setting until setup or the
        // toggle copies it.
        soundOn = false;
    }

    /**
     * Rebuilds layout, pieces, turn order and flags for a new game. It runs only while mustSetup
     * is set and clears it at the end, so touch handling and drawing never see a half-built board.
     */
    @SuppressLint("NewApi")
    private static synchronized void setup() {
        DebugUtil.onFailure();
        if (mustSetup) {
            soundButtonX = AppState.screenWidth / 2;
            quitButtonX = AppState.screenWidth - 50;
            quitButtonRect = new Rect(quitButtonX, 0, quitButtonX + 50, 50);
            int quitWidth = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "QUIT");
            int quitHeight = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "QUIT");
            // The bar above the board is the largest of 50 px, the scaled "on" toggle height and
            // the QUIT text height, and the timer and sound switch are placed to end at its
            // bottom.
            undoTop = Math.max(undoTop, CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale, AppState.board.buttonRects, "on"));
            undoTop = Math.max(undoTop, quitHeight);
            timerY = undoTop - quitHeight;
            soundButtonY = undoTop - CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale, AppState.board.buttonRects, "on");
            soundButtonRect = new Rect(soundButtonX, soundButtonY,
                    soundButtonX + CardRenderer.scaledGlyphWidth(CardRenderer.toggleScale, AppState.board.buttonRects, "on"),
                    soundButtonY + CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale, ButtonAtlas.createButtonRects(), "on"));
            // Example: on a 1080x1920 screen with undoTop 50 this is min(135, 233) = 135, so the
            // board fills the width and spans y 50 to 1130.
            squareSize = Math.min(AppState.screenWidth / 8, (AppState.screenHeight - undoTop) / 8);
            needToStartTimer = true;
            bTimerStarted = false;
            retryConfirm = false;
            gameOver = false;
            quitHover = false;
            yesHover = false;
            noHover = false;
            myTurn = false;
            soundButtonHover = false;
            quitButtonHover = false;
            won = false;
            if (AppState.sound != null) {
                soundOn = AppState.sound.soundEnabled;
                AppState.sound.playBackground();
            }
            if (AppState.board != null) {
                AppState.board.resetTouch();
            }
            confirmTextY = AppState.screenHeight / 4;
            confirmTextX = AppState.screenWidth / 2;
            yesButtonX = AppState.screenWidth / 4;
            yesButtonY = AppState.screenHeight * 3 / 4;
            noButtonY = AppState.screenHeight * 3 / 4;
            noButtonX = AppState.screenWidth * 3 / 4;
            quitTextX = AppState.screenWidth / 2;
            quitTextY = AppState.screenHeight / 2;
            offlineTextY = AppState.screenHeight / 4;
            offlineTextX = AppState.screenWidth / 2;
            quitRect = new Rect(quitTextX - quitWidth / 2, quitTextY, quitWidth / 2 + quitTextX,
                    quitHeight + quitTextY);
            int yesHeight = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "YES");
            int yesWidth = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "YES");
            yesButtonRect = new Rect(yesButtonX - yesWidth / 2, yesButtonY, yesWidth / 2 + yesButtonX,
                    yesHeight + yesButtonY);
            int noHeight = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "NO");
            int noWidth = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "NO");
            noButtonRect = new Rect(noButtonX - noWidth / 2, noButtonY, noWidth / 2 + noButtonX,
                    noHeight + noButtonY);
            AppState.gameOver = false;
            selectedSquare = -1;
            lastMoveSquare = -1;
            targetSquare = -1;
            // Every new game starts with 1200 seconds, and timeoutCount goes back to -1 so three
            // zero readings are needed again.
            timeLimitSeconds = 1200;
            timeoutCount = -1;
            tieGame = false;

            // Piece types: even = opponent, odd = local player.
            Arrays.fill(pieceTypes, 0);
            // Pawns 8 to 15 are the local player's; the later pairs set the piece kinds named by
            // the isValidMove cases, and the final four are the queens and kings.
            pieceTypes[8] = pieceTypes[9] = pieceTypes[10] = pieceTypes[11] = 1;
            pieceTypes[12] = pieceTypes[13] = pieceTypes[14] = pieceTypes[15] = 1;
            pieceTypes[16] = pieceTypes[17] = 2;
            pieceTypes[18] = pieceTypes[19] = 3;
            pieceTypes[20] = pieceTypes[21] = 4;
            pieceTypes[22] = pieceTypes[23] = 5;
            pieceTypes[24] = pieceTypes[25] = 6;
            pieceTypes[26] = pieceTypes[27] = 7;
            pieceTypes[28] = 8;
            pieceTypes[29] = 9;
            pieceTypes[30] = 10;
            pieceTypes[31] = 11;

            // Column c's centre is squareSize/2 + c * squareSize; with squareSize 135, column 4
            // (both kings) is at x 607.
            int column0 = squareSize / 2;
            pieceX[0] = pieceX[8] = pieceX[20] = pieceX[22] = column0;
            int column1 = squareSize / 2 + squareSize;
            pieceX[1] = pieceX[9] = pieceX[16] = pieceX[18] = column1;
            int column2 = squareSize / 2 + squareSize * 2;
            pieceX[2] = pieceX[10] = pieceX[24] = pieceX[26] = column2;
            int column3 = squareSize / 2 + squareSize * 3;
            pieceX[3] = pieceX[11] = pieceX[28] = pieceX[29] = column3;
            int column4 = squareSize / 2 + squareSize * 4;
            pieceX[4] = pieceX[12] = pieceX[30] = pieceX[31] = column4;
            int column5 = squareSize / 2 + squareSize * 5;
            pieceX[5] = pieceX[13] = pieceX[25] = pieceX[27] = column5;
            int column6 = squareSize / 2 + squareSize * 6;
            pieceX[6] = pieceX[14] = pieceX[17] = pieceX[19] = column6;
            int column7 = squareSize / 2 + squareSize * 7;
            pieceX[7] = pieceX[15] = pieceX[21] = pieceX[23] = column7;

            // Filling with row 1's centre places the opponent pawns 0 to 7; every other piece is
            // moved to rows 0, 6 or 7 just below.
            Arrays.fill(pieceY, undoTop + squareSize / 2 + squareSize);
            int row6 = undoTop + squareSize / 2 + squareSize * 6;
            pieceY[8] = pieceY[9] = pieceY[10] = pieceY[11] = row6;
            pieceY[12] = pieceY[13] = pieceY[14] = pieceY[15] = row6;
            int row0 = undoTop + squareSize / 2;
            pieceY[16] = pieceY[17] = pieceY[20] = pieceY[21] = row0;
            pieceY[24] = pieceY[25] = pieceY[28] = pieceY[30] = row0;
            int row7 = undoTop + squareSize / 2 + squareSize * 7;
            pieceY[18] = pieceY[19] = pieceY[22] = pieceY[23] = row7;
            pieceY[26] = pieceY[27] = pieceY[29] = pieceY[31] = row7;

            topLeftBoard.x = 0;
            topLeftBoard.y = undoTop;
            bottomRightBoard.x = squareSize * 8;
            bottomRightBoard.y = undoTop + squareSize * 8;
            // The first square of each row is built from undoTop, and the rest by shifting the
            // previous rect right by one square, giving the row-major layout used everywhere.
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    if (row == 0 && col == 0) {
                        squares[0] = new Rect(0, undoTop, squareSize, undoTop + squareSize);
                    } else if (col == 0) {
                        squares[row * 8] = new Rect(0, undoTop + squareSize * row, squareSize,
                                undoTop + squareSize * row + squareSize);
                    } else {
                        Rect previous = squares[row * 8 + col - 1];
                        squares[row * 8 + col] = new Rect(previous.left + squareSize, previous.top,
                                previous.right + squareSize, previous.bottom);
                    }
                }
            }
            Arrays.fill(castlingMoved, false);
            selectedPiece = -1;
            // The host decides who moves first.
            if (AppState.board.createScreen != null) {
                if (!AppState.rematch) {
                    freshGame = true;
                    // Coin flip: 1 locks the host's screen so the host moves first, and 0 leaves
                    // it unlocked. The value is sent so the other side can follow the same order.
                    int first = new Random().nextInt(2);
                    AppState.sleep(150L);
                    AppState.board.createScreen.sendMessage(outMsg(first));
                    if (first == 0) {
                        DebugUtil.onFailure();
                        AppState.board.createScreen.setLocked(false);
                    } else {
                        DebugUtil.onFailure();
                        AppState.board.createScreen.setLocked(true);
                    }
                } else {
                    // Rematch branch, reached after the host taps CONTINUE. It consumes
                    // AppState.rematch so a later setup without a rematch flips the coin again.
                    freshGame = false;
                    AppState.rematch = false;
                    AppState.sleep(150L);
                    // AppState.hostLost comes from !won when CONTINUE is tapped, so the host that did
                    // not win moves first. With neither flag set, the host moves first.
                    if (AppState.hostLost) {
                        AppState.board.createScreen.sendMessage(outMsg(1));
                        AppState.board.createScreen.setLocked(true);
                    } else if (AppState.hostWon) {
                        AppState.board.createScreen.sendMessage(outMsg(0));
                        AppState.board.createScreen.setLocked(false);
                    } else {
                        AppState.board.createScreen.sendMessage(outMsg(1));
                        DebugUtil.onFailure();
                        AppState.board.createScreen.setLocked(true);
                    }
                }
            }
            retryHover = false;
            longPlay = false;
            retryTextxCoord = AppState.screenWidth / 2;
            retryTextyCoord = AppState.screenHeight / 3 * 2;
            resultCoordx = AppState.screenWidth / 2;
            resultCoordy = AppState.screenHeight / 3;
            int continueWidth = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "CONTINUE");
            int continueHeight = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "CONTINUE");
            // CONTINUE hit rect: centred horizontally on the text position and as tall as its
            // tallest glyph.
            retryRect = new Rect(retryTextxCoord - continueWidth / 2, retryTextyCoord,
                    continueWidth / 2 + retryTextxCoord, continueHeight + retryTextyCoord);
            connectedPlayers = new ArrayList<>();
            if (AppState.board.createScreen != null) {
                connectedPlayers = AppState.board.createScreen.getUsers();
            } else if (AppState.board.joinScreen != null) {
                connectedPlayers = AppState.board.joinScreen.getUsers();
            }
            cryFrame = "0";
            smileFrame = "0";
            animationTimer = -1L;
            // Loading handshake: the joining side sends that it is ready, and the host adds its
            // own entry to items. update sends LOADING_IS_DONE once the list holds two
            // entries.
            if (!AppState.showTimer && AppState.board != null && AppState.board.joinScreen != null) {
                AppState.board.joinScreen.sendMessage(" hdh_LOADING_IS_DONE_hdh");
            } else if (!AppState.showTimer && AppState.board != null && AppState.board.createScreen != null) {
                AppState.board.items.add(true);
            }
            // Cleared last, so update and draw only see the rebuilt state once all of it is in
            // place.
            mustSetup = false;
        }
    }

    /**
     * Full reset used when leaving the game: unlike restart it clears the rematch and winner
     * flags, so the next game chooses its first player afresh.
     */
    private static synchronized void resetState() {
        mustSetup = true;
        if (AppState.board != null) {
            AppState.board.resetTouch();
        }
        bTimerStarted = false;
        gameOver = false;
        freshGame = true;
        AppState.rematch = false;
        AppState.hostLost = false;
        AppState.hostWon = false;
        DebugUtil.onFailure();
        retryConfirm = false;
        AppState.gameOver = false;
        needToStartTimer = true;
        tieGame = false;
    }

    /**
     * Ends the game once one of the kings has been captured.
     */
    private static synchronized void checkKingCaptured() {
        // Piece 30 is the opponent king and piece 31 the local king. The opponent king is tested
        // first, and the check only matches the exact off-screen pair that movePiece gives to
        // captured pieces.
        if (pieceX[30] == AppState.screenWidth + squareSize && pieceY[30] == AppState.screenHeight + squareSize) {
            endTime = System.currentTimeMillis();
            won = true;
            gameOver = true;
            AppState.sound.playResult(won);
        } else if (pieceX[31] == AppState.screenWidth + squareSize && pieceY[31] == AppState.screenHeight + squareSize) {
            endTime = System.currentTimeMillis();
            won = false;
            gameOver = true;
            AppState.sound.playResult(won);
        }
    }

    /**
     * Called when the game is left.
     */
    private static synchronized void endGameScreen() {
        // Shows the logo, resets state, then finishes whichever host or join screen is active.
        GameBoardView.showLogo();
        DebugUtil.onFailure();
        resetState();
        if (AppState.board.createScreen != null) {
            AppState.board.createScreen.finish();
        } else if (AppState.board.joinScreen != null) {
            AppState.board.joinScreen.finish();
        }
    }

    /**
     * Scans from square 63 downward and returns the square holding the local king (type 11), or -1
     * when none is on the board; the check scan in movePiece guards against -1.
     */
    private static int findMyKing() {
        boolean found = false;
        int index = squares.length - 1;
        Point topLeft = new Point(squares[index].left, squares[index].top);
        Point bottomRight = new Point(squares[index].right, squares[index].bottom);
        while (!found && index >= 0) {
            if (myPieceAt(topLeft, bottomRight) == 11) {
                found = true;
                continue;
            }
            if (--index >= 0) {
                topLeft.x = squares[index].left;
                topLeft.y = squares[index].top;
                bottomRight.x = squares[index].right;
                bottomRight.y = squares[index].bottom;
            }
        }
        return index;
    }
}
