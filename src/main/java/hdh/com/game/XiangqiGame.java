/*
 * Runs one xiangqi match at a time from static state shared by the frame calls and the message
 * handlers. update reads the player list, taps, turn lock and countdown, and draw paints the same
 * state; while mustSetup is set, update only runs setup, which lays the board and buttons out from
 * the screen size, places the 32 pieces and, on the host, chooses and announces who moves first.
 * Local moves pass isValidMove, then makeMove and movePiece, and are sent with moveMessage, while
 * the opponent's arrive through applyOpponentMove. Whose turn it is comes from the screen's lock
 * flag, which makeMove clears; restart, resetState and endGameScreen prepare a rematch or leave
 * the game.
 */
package hdh.com.game;

import android.graphics.Rect;

import app.dravelia.CardRenderer;
import app.dravelia.Countdown;
import app.dravelia.GameTimer;
import app.dravelia.Point;
import app.dravelia.TimeValue;
import com.game.session.AppState;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

/**
 * State, touch handling, move rules and drawing for the two player Vietnamese chess (xiangqi)
 * game that runs over the host/join connection, built like CheckersGame.
 * <p>
 * The board has 9 x 10 points, index row * 9 + col, with the opponent on rows 0 to 3 and the
 * local player on rows 6 to 9; the river lies between rows 4 and 5. A piece's type is its index
 * into GameBoardView.pieceBitmaps: odd types belong to the local player, even types to the
 * opponent. Captured pieces are moved off screen.
 */
public final class XiangqiGame {

    /**
     * Set to the current time when a game ends by a general's capture or by the third timeout.
     */
    public static long endTime;

    /**
     * True until setup finishes; restart and requestSetup set it again, and draw paints nothing
     * while it is set.
     */
    private static boolean mustSetup = true;
    // Remaining turn time in seconds.
    private static int timeLimitSeconds = 1200;
    /**
     * timerX is never changed, so the countdown is drawn at the left edge; setup puts timerY one
     * QUIT text height above the board.
     */
    private static int timerX = 0;
    private static int timerY = 0;
    private static GameTimer timerSource = new GameTimer();
    /**
     * Built from the full 1200 seconds at class load; update replaces it with a fresh Countdown
     * when this side's first turn after setup or restart begins.
     */
    private static Countdown ct = new Countdown(Objects.requireNonNull(timerSource), timeLimitSeconds * 1000);
    /**
     * Keeps update from building a new Countdown every frame; setup and restart clear it, so each
     * game starts its clock once on this side's first turn.
     */
    public static boolean bTimerStarted = false;
    public static boolean needToStartTimer = true;

    // Sound toggle button.
    private static int soundButtonX = AppState.screenWidth / 2;
    /**
     * setup sets this so the toggle's bottom edge meets undoTop, the top of the board.
     */
    private static int soundButtonY = 0;
    /**
     * setup copies AppState.sound.soundEnabled into this; the toggle and muteSound change it, and
     * update passes it to AppState.playMusic on every frame after setup.
     */
    private static boolean soundOn = true;

    // Quit button in the top right corner.
    private static int quitButtonX = AppState.screenWidth - 50;

    /**
     * The hover flags are computed in update from touchStart and touchMove and only give draw the
     * pressed look; taps act through lastTouch.
     */
    private static boolean quitHover = false;
    private static boolean yesHover = false;
    private static boolean noHover = false;
    /**
     * Recomputed on every play frame from the active screen's lock flag.
     */
    private static boolean myTurn = false;
    private static boolean soundButtonHover = false;
    private static boolean quitButtonHover = false;
    /**
     * True while the quit confirmation is open; update then hands taps to handleQuitConfirm, and
     * draw hides the board and shows the prompt.
     */
    private static boolean retryConfirm = false;

    /**
     * This match's result; AppState.gameOver instead marks a lost opponent and switches update and
     * draw to the disconnect screen.
     */
    public static boolean gameOver = false;
    public static boolean won = false;

    /**
     * Placeholder rectangles until setup builds the real hit areas from the screen and glyph
     * sizes.
     */
    private static Rect soundButtonRect = new Rect(-1, -1, -1, -1);
    private static Rect quitButtonRect = new Rect(-1, -1, -1, -1);
    private static Rect quitRect = new Rect(-1, -1, -1, -1);
    private static Rect yesButtonRect = new Rect(-1, -1, -1, -1);
    private static Rect noButtonRect = new Rect(-1, -1, -1, -1);

    /**
     * Positions of the prompt texts; their initial values use the screen size AppState held at
     * class load, and setup computes them all again.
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

    // The distance between two points of the board.
    private static int squareSize = AppState.screenWidth / 10;
    /**
     * Point indices 0 to 89, with -1 for none.
     */
    private static int selectedSquare = -1;
    /**
     * The opponent's last destination in this side's coordinates, marked with otherMarkBitmap;
     * applyOpponentMove sets it and setup clears it.
     */
    private static int lastMoveSquare = -1;
    /**
     * A tapped point waiting for a second tap to confirm the move there.
     */
    private static int targetSquare = -1;
    /**
     * The y where the board starts; setup raises it to fit the top bar.
     */
    private static int undoTop = 50;

    // Type, x and y of the centre of each of the 32 pieces: 0 to 15 the opponent's, 16 to 31 the
    // local player's.
    private static int[] pieceTypes = new int[32];
    private static int[] pieceX = new int[32];
    private static int[] pieceY = new int[32];

    /**
     * The corners of the whole grid of hit cells; setup sets them from squares[0] and squares[89],
     * and update uses them to tell a board tap from a button tap.
     */
    private static Point topLeftBoard = new Point(0, XiangqiGame.undoTop);
    private static Point bottomRightBoard = new Point(0, XiangqiGame.undoTop);
    // The hit area of each point: one square cell centred on it.
    private static Rect[] squares = new Rect[90];

    /**
     * Holds the selected piece's type, an odd number, not its index, because isValidMove switches
     * on the type.
     */
    private static int selectedPiece = -1;
    /**
     * Starts at -1, so the third timeout of a game loses it.
     */
    private static int timeoutCount = -1;

    private static boolean retryHover = false;
    /**
     * Set 90 minutes after AppState.startTime once a game has ended; it hides CONTINUE and shows
     * LONG TIME PLAY!!! instead.
     */
    private static boolean longPlay = false;

    // Post-game variables.
    private static int retryTextxCoord = AppState.screenWidth / 2;
    /**
     * The CONTINUE text starts two thirds down the screen and the result text one third down, both
     * centred; setup recomputes them.
     */
    private static int retryTextyCoord = AppState.screenHeight / 3 * 2;
    private static int resultCoordx = AppState.screenWidth / 2;
    private static int resultCoordy = AppState.screenHeight / 3;
    /**
     * The CONTINUE hit area, built in setup from the text's glyph size.
     */
    private static Rect retryRect = new Rect(-1, -1, -1, -1);

    /**
     * Frame numbers appended to CRY and SMILE to name the emoji glyph; update advances them.
     */
    private static String cryFrame = "0";
    private static String smileFrame = "0";
    /**
     * -1 restarts the animation cycle on the next update.
     */
    private static long animationTimer = -1L;

    /**
     * Replaced on every update by the active screen's user list; fewer than two entries means the
     * opponent is gone.
     */
    private static ArrayList connectedPlayers = new ArrayList<>();

    /**
     * Tests a point against the corners of a Rect through Point.isInsideRect; both buttons and
     * board cells use it.
     */
    private static boolean touched(Point point, Rect rect) {
        return Point.isInsideRect(point, new Point(rect.left, rect.top), new Point(rect.right, rect.bottom));
    }

    /**
     * The centre of a point of the board: column c and row r lie at ((c + 1) * size, top + (r + 1) * size).
     */
    private static Point centre(int square) {
        // Example: with squareSize 100 and undoTop 60, point 40 (row 4, column 4) lies at (500,
        // 560).
        return new Point((square % 9 + 1) * squareSize, undoTop + (square / 9 + 1) * squareSize);
    }

    /**
     * Each side sees its own pieces at the bottom, so a point of the other side is mirrored by row
     * only: 64 (row 7, column 1) becomes 19 (row 2, column 1).
     */
    private static int mirror(int square) {
        // The column is kept and mirroring twice gives the point back: 0 (row 0, column 0) maps to
        // 81 and 81 to 0.
        return (9 - square / 9) * 9 + square % 9;
    }

    /**
     * Scans points 0 to 89 and returns the first whose hit cell holds the touch.
     */
    private static int squareAt(Point point) {
        for (int i = 0; i < squares.length; i++) {
            if (touched(point, squares[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index into the piece arrays, not the type, of the piece on a point, or -1.
     */
    private static int pieceAt(int square) {
        // A piece stands on a point when its centre lies inside that point's cell, so captured
        // pieces, parked beyond the screen's edge by movePiece, match no point.
        for (int i = 0; i < pieceX.length; i++) {
            if (touched(new Point(pieceX[i], pieceY[i]), squares[square])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the piece's centre on the point's centre, so pieceAt finds it there again.
     */
    private static void place(int piece, int square) {
        pieceX[piece] = centre(square).x;
        pieceY[piece] = centre(square).y;
    }

    /**
     * Sends through whichever screen is active, the host's first; nothing is sent when neither is
     * set.
     */
    private static void send(String message) {
        if (AppState.board.createScreen != null) {
            AppState.board.createScreen.sendMessage(message);
        } else if (AppState.board.joinScreen != null) {
            AppState.board.joinScreen.sendMessage(message);
        }
    }

    /**
     * The number is the first-move value chosen in setup: 1 when the host moves first, 0
     * otherwise.
     */
    private static synchronized String outMsg(int num) {
        return " " + num + " hdh_send_MiniGames_hdh";
    }

    /**
     * Points are sent in the sender's coordinates, and applyOpponentMove mirrors them on arrival.
     */
    private static synchronized String moveMessage(int from, int to) {
        // Example: a move from 64 to 55 goes out as " 64 55 hdh_send_play_hdh".
        return " " + from + " " + to + " hdh_send_play_hdh";
    }

    /**
     * Runs once per frame. The branches are exclusive and ordered: pending setup, then a lost
     * player, then the disconnect screen, then waiting for the opponent to load, then play.
     */
    public static synchronized void update() {
        // The list is fetched again every frame so a player leaving is seen at once; with neither
        // screen set it stays empty, which counts as a lost opponent.
        connectedPlayers = new ArrayList<>();
        if (AppState.board.createScreen != null) {
            connectedPlayers = AppState.board.createScreen.getUsers();
        } else if (AppState.board.joinScreen != null) {
            connectedPlayers = AppState.board.joinScreen.getUsers();
        }
        if (mustSetup) {
            // setup clears mustSetup at its end, so play handling starts on the following frame.
            setup();
        } else if (connectedPlayers.size() < 2 && !AppState.gameOver) {
            AppState.playMusic(soundOn);
            // Setting AppState.gameOver moves update to the disconnect branch and draw to
            // DISCONNECT!!! from the next frame on.
            AppState.gameOver = true;
        } else if (AppState.gameOver && AppState.board != null) {
            AppState.playMusic(soundOn);
            quitHover = touched(AppState.board.touchStart, quitRect) || touched(AppState.board.touchMove, quitRect);
            // On the disconnect screen QUIT leaves at once, with no confirmation.
            if (touched(AppState.board.lastTouch, quitRect)) {
                AppState.board.resetTouch();
                endGameScreen();
            }
        } else if (!AppState.showTimer && AppState.board != null) {
            AppState.playMusic(soundOn);
            if (AppState.board.createScreen != null && AppState.board.items.size() >= 2) {
                AppState.board.createScreen.sendMessage(" hdh_LOADING_IS_DONE_hdh");
                // Setting AppState.showTimer moves the host into the play branch on the next
                // frame.
                AppState.showTimer = true;
            }
            if (!retryConfirm && touched(AppState.board.touchStart, quitButtonRect) || touched(AppState.board.touchMove, quitButtonRect)) {
                quitButtonHover = true;
            } else if (!retryConfirm) {
                quitButtonHover = false;
            }
            if (!retryConfirm && touched(AppState.board.lastTouch, quitButtonRect)) {
                // The tap that opens the confirmation is consumed here, so YES and NO only react
                // to a later tap.
                retryConfirm = true;
                AppState.board.resetTouch();
            }
            // While waiting for the opponent, the quit prompt is the only thing that reacts to
            // taps.
            if (retryConfirm) {
                handleQuitConfirm();
            }
        } else if (AppState.board != null) {
            AppState.playMusic(soundOn);
            // handleQuitConfirm runs first, so a tap on YES or NO is consumed by resetTouch before
            // the board and buttons below look at it.
            if (retryConfirm) {
                handleQuitConfirm();
            }
            // Only the host offers CONTINUE, and not after the long-play limit.
            if (AppState.board.createScreen != null && gameOver && !retryConfirm && !longPlay) {
                retryHover = touched(AppState.board.touchStart, retryRect) || touched(AppState.board.touchMove, retryRect);
                if (touched(AppState.board.lastTouch, retryRect)) {
                    AppState.board.resetTouch();
                    // The opponent is told to continue before this side prepares the rematch.
                    AppState.board.createScreen.sendMessage(" CONTINUE ");
                    try {
                        Thread.sleep(150L);
                    } catch (Exception ignored) {
                    }
                    AppState.rematch = true;
                    // The side that did not win moves first in the rematch.
                    AppState.hostLost = !won;
                    // hostWon is stored as well, since setup's rematch branch reads both flags.
                    AppState.hostWon = won;
                    // restart only marks the game for setup; the new board is laid out on the next
                    // update.
                    restart();
                }
            }
            // The active screen's lock is true while this side is to move; setup sets it on the
            // host from the first-move draw and makeMove clears it after a local move.
            myTurn = AppState.board.createScreen != null && AppState.board.createScreen.isLocked()
                    || AppState.board.joinScreen != null && AppState.board.joinScreen.isLocked();
            // A Countdown over timeLimitSeconds starts on this side's first turn after setup or
            // restart; bTimerStarted and needToStartTimer keep it from being rebuilt every frame.
            if (!gameOver && ct != null && !bTimerStarted && myTurn && needToStartTimer) {
                // timeLimitSeconds holds seconds, so Countdown gets milliseconds.
                ct = new Countdown(Objects.requireNonNull(timerSource), timeLimitSeconds * 1000);
                ct.start();
                bTimerStarted = true;
            } else if (!gameOver && ct != null && !myTurn) {
                // While the opponent moves, the time becomes -1 minutes and -1 seconds, which
                // never matches the zero test below.
                ct.remaining = new TimeValue(Objects.requireNonNull(timerSource), -1L, -1L);
            } else if (!gameOver && ct != null && ct.remaining != null && ct.remaining.getMinutes() == 0L
                    && ct.remaining.getSeconds() == 0L && bTimerStarted && myTurn) {
                // The first two timeouts only warn, the third one loses the game.
                if (timeoutCount == 1) {
                    gameOver = true;
                    won = false;
                    AppState.sound.playResult(won);
                    endTime = System.currentTimeMillis();
                    send(" You_Lose!!!");
                } else {
                    AppState.sleepShort();
                }
                // timeoutCount goes -1, 0, 1 over the three timeouts and is tested before it
                // grows, so only the third finds 1 and loses.
                timeoutCount++;
            }
            if (!retryConfirm && touched(AppState.board.touchStart, soundButtonRect) || touched(AppState.board.touchMove, soundButtonRect)) {
                soundButtonHover = true;
            } else if (!retryConfirm) {
                soundButtonHover = false;
            }
            // The players are stopped before soundEnabled changes, then playBackground is called
            // again under the new setting.
            if (!retryConfirm && touched(AppState.board.lastTouch, soundButtonRect)) {
                soundOn = !soundOn;
                AppState.board.resetTouch();
                AppState.sound.stopPlayers();
                AppState.sound.soundEnabled = soundOn;
                AppState.sound.playBackground();
            }
            if (!retryConfirm && touched(AppState.board.touchStart, quitButtonRect) || touched(AppState.board.touchMove, quitButtonRect)) {
                quitButtonHover = true;
            } else if (!retryConfirm) {
                quitButtonHover = false;
            }
            if (!retryConfirm && touched(AppState.board.lastTouch, quitButtonRect)) {
                retryConfirm = true;
                AppState.board.resetTouch();
            }
            // Taps on the board during the opponent's turn are consumed and ignored.
            if (!myTurn && Point.isInsideRect(AppState.board.lastTouch, topLeftBoard, bottomRightBoard)) {
                AppState.board.resetTouch();
            } else if (!gameOver && Point.isInsideRect(AppState.board.lastTouch, topLeftBoard, bottomRightBoard)) {
                int i = squareAt(AppState.board.lastTouch);
                int piece = pieceAt(i);
                // An odd type is the local player's; a tap on the opponent's piece, an even type,
                // falls to the branches below and can make it the target of a capture.
                if (piece != -1 && pieceTypes[piece] % 2 == 1) {
                    // Tapping an own piece selects it.
                    selectedPiece = pieceTypes[piece];
                    selectedSquare = i;
                    targetSquare = -1;
                    AppState.sound.playSelect();
                } else if (selectedSquare != -1 && targetSquare != i) {
                    // The first tap marks the target, the second tap on it confirms the move.
                    targetSquare = i;
                } else if (selectedSquare != -1 && isValidMove(selectedPiece, selectedSquare, i)) {
                    AppState.sound.playPlay();
                    // The piece moves on this screen first; the message then carries the same two
                    // points in this side's coordinates.
                    makeMove(selectedSquare, i);
                    send(moveMessage(selectedSquare, i));
                    selectedSquare = -1;
                } else if (selectedSquare != -1) {
                    // An invalid move clears only the target; the selection stays.
                    AppState.sound.playNo();
                    targetSquare = -1;
                }
                // Every board tap is consumed, valid or not, so it cannot act on a later frame.
                AppState.board.resetTouch();
            }
            // After 90 minutes no further game may be started.
            if (gameOver && !longPlay && System.currentTimeMillis() - AppState.startTime > 5400000L) {
                longPlay = true;
            }
            // The animation runs in 1000 ms cycles: the crying face has two frames of 500 ms and
            // the smiling face three of about 333 ms.
            long elapsed = System.currentTimeMillis() - animationTimer;
            if (animationTimer == -1L || elapsed > 1000L) {
                animationTimer = System.currentTimeMillis();
                elapsed = 0L;
            }
            // Example: 700 ms into a cycle gives cryFrame "1" and smileFrame "2", so the glyphs
            // drawn are CRY1 and SMILE2.
            cryFrame = elapsed <= 500L ? "0" : "1";
            smileFrame = elapsed <= 333L ? "0" : elapsed <= 666L ? "1" : "2";
        }
    }

    /**
     * Handles the YES and NO buttons of the quit confirmation.
     */
    private static void handleQuitConfirm() {
        // YES leaves the game through endGameScreen; NO only closes the prompt and returns to the
        // board.
        yesHover = touched(AppState.board.touchStart, yesButtonRect) || touched(AppState.board.touchMove, yesButtonRect);
        if (touched(AppState.board.lastTouch, yesButtonRect)) {
            AppState.board.resetTouch();
            endGameScreen();
        }
        noHover = touched(AppState.board.touchStart, noButtonRect) || touched(AppState.board.touchMove, noButtonRect);
        if (touched(AppState.board.lastTouch, noButtonRect)) {
            retryConfirm = false;
            AppState.board.resetTouch();
        }
    }

    /**
     * Applies a move received from the opponent, whose board is mirrored vertically.
     */
    public static synchronized void applyOpponentMove(int from, int to) {
        // Points outside 0 to 89 are dropped and the board is left unchanged.
        if (from < 0 || from >= squares.length || to < 0 || to >= squares.length) {
            return;
        }
        // lastMoveSquare keeps the mirrored destination, so the marker sits where the piece lands
        // on this screen.
        lastMoveSquare = mirror(to);
        movePiece(mirror(from), lastMoveSquare);
        AppState.sound.playAnotherPlay();
    }

    /**
     * Decides whether a local piece of the given type may go between two points, in local
     * coordinates where the local side moves toward row 0. The target never holds an own piece:
     * a tap on one reselects instead.
     */
    private static boolean isValidMove(int piece, int from, int to) {
        // rows is negative toward the opponent: from 64 to 55 gives rows -1 and cols 0.
        int rows = to / 9 - from / 9;
        int cols = to % 9 - from % 9;
        // Only the local palace is tested, rows 7 to 9 and columns 3 to 5, because only local
        // pieces are checked here.
        boolean inPalace = to / 9 >= 7 && to % 9 >= 3 && to % 9 <= 5;
        switch (piece) {
            case 1:
                // Soldier: one step forward, or sideways once it has crossed the river.
                return rows == -1 && cols == 0 || from / 9 <= 4 && rows == 0 && Math.abs(cols) == 1;
            case 3:
                // Horse: one step straight then one diagonal, blocked by a piece on the straight
                // step.
                return (Math.abs(rows) == 2 && Math.abs(cols) == 1 || Math.abs(rows) == 1 && Math.abs(cols) == 2)
                        && pieceAt(from + (Math.abs(rows) == 2 ? rows / 2 * 9 : cols / 2)) == -1;
            case 5:
                // Cannon: moves over no piece and captures over exactly one.
                return (rows == 0 || cols == 0) && countBetween(from, to) == (pieceAt(to) == -1 ? 0 : 1);
            case 7:
                // Chariot
                return (rows == 0 || cols == 0) && countBetween(from, to) == 0;
            case 9:
                // Elephant: two points diagonally over an empty one, never across the river.
                return Math.abs(rows) == 2 && Math.abs(cols) == 2 && to / 9 >= 5 && pieceAt((from + to) / 2) == -1;
            case 11:
                // Advisor
                return Math.abs(rows) == 1 && Math.abs(cols) == 1 && inPalace;
            case 13:
                // General
                return Math.abs(rows) + Math.abs(cols) == 1 && inPalace;
            // Even types, the opponent's, and -1 are always rejected.
            default:
                return false;
        }
    }

    /**
     * Counts the pieces strictly between two different points of one row or column.
     */
    private static int countBetween(int from, int to) {
        // Example: from 81 to 45 the step is -9 and points 72, 63 and 54 are checked; neighbouring
        // points give 0 without any check.
        int step = from / 9 == to / 9 ? Integer.signum(to - from) : Integer.signum(to - from) * 9;
        int count = 0;
        for (int square = from + step; square != to; square += step) {
            if (pieceAt(square) != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Nothing is drawn until setup has run. Pieces are drawn before the markers so the selection,
     * last-move and target markers appear on top.
     */
    public static void draw() {
        if (!mustSetup) {
            if (AppState.showTimer && !retryConfirm && !AppState.gameOver) {
                // The countdown shows only while this side's clock runs on its own turn.
                if (!gameOver && ct != null && ct.remaining != null && bTimerStarted && myTurn) {
                    CardRenderer.drawTextLeftToRight(AppState.board.fontBitmap, AppState.board.glyphRects,
                            ct.remaining.format(), timerX, timerY);
                }
                if (soundOn) {
                    CardRenderer.drawOnOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, soundButtonX, soundButtonY, soundButtonHover);
                } else {
                    CardRenderer.drawOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, soundButtonX, soundButtonY, soundButtonHover);
                }
                CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, quitButtonX, 0, quitButtonHover);
                // Ten horizontal lines, each from column 0 to column 8 of its row.
                for (int row = 0; row < 10; row++) {
                    CardRenderer.drawSegment(centre(row * 9), centre(row * 9 + 8));
                }
                for (int col = 0; col < 9; col++) {
                    // The inner files are broken at the river.
                    CardRenderer.drawSegment(centre(col), centre(col == 0 || col == 8 ? 81 + col : 36 + col));
                    CardRenderer.drawSegment(centre(45 + col), centre(81 + col));
                }
                // The diagonals of the two palaces.
                CardRenderer.drawSegment(centre(3), centre(23));
                CardRenderer.drawSegment(centre(5), centre(21));
                CardRenderer.drawSegment(centre(66), centre(86));
                CardRenderer.drawSegment(centre(68), centre(84));
                // Captured pieces are still drawn, at their position beyond the screen's edge.
                for (int i = 0; i < 32; i++) {
                    CardRenderer.drawBitmapAtCenter(AppState.board.pieceBitmaps[pieceTypes[i]], pieceX[i], pieceY[i], CardRenderer.pieceScale);
                }
                if (selectedSquare != -1) {
                    // selectedSquare and targetSquare share ownMarkBitmap, while the opponent's
                    // last move uses otherMarkBitmap.
                    CardRenderer.drawBitmapAtCenter(AppState.board.ownMarkBitmap, centre(selectedSquare).x, centre(selectedSquare).y, CardRenderer.markerScale);
                }
                if (lastMoveSquare != -1) {
                    CardRenderer.drawBitmapAtCenter(AppState.board.otherMarkBitmap, centre(lastMoveSquare).x, centre(lastMoveSquare).y, CardRenderer.markerScale);
                }
                if (targetSquare != -1) {
                    CardRenderer.drawBitmapAtCenter(AppState.board.ownMarkBitmap, centre(targetSquare).x, centre(targetSquare).y, CardRenderer.markerScale);
                }
                if (gameOver) {
                    if (won) {
                        CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "YOU WIN!!!",
                                resultCoordx, resultCoordy);
                        CardRenderer.drawGlyphCentered(AppState.board.emoBitmap, AppState.board.emoRects,
                                AppState.screenWidth / 2, "SMILE" + smileFrame, CardRenderer.emojiScale * 3.0F);
                    } else {
                        CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "YOU LOSE!!!",
                                resultCoordx, resultCoordy);
                        CardRenderer.drawGlyphCentered(AppState.board.emoBitmap, AppState.board.emoRects,
                                AppState.screenWidth / 2, "CRY" + cryFrame, CardRenderer.emojiScale * 2.0F);
                    }
                    if (longPlay) {
                        CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects,
                                "LONG TIME PLAY!!!", retryTextxCoord, retryTextyCoord);
                    } else if (AppState.board.createScreen != null) {
                        CardRenderer.drawBoxedTextCenteredX(retryHover ? AppState.board.fontPressBitmap : AppState.board.fontBitmap,
                                AppState.board.glyphRects, "CONTINUE", retryTextxCoord, retryTextyCoord);
                    }
                }
            }
            // These prompts are drawn after the board, so they sit on top; they also appear while
            // the board is hidden.
            if (AppState.gameOver) {
                CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "DISCONNECT!!!",
                        offlineTextX, offlineTextY);
                CardRenderer.drawTextCenteredX(quitHover ? AppState.board.fontPressBitmap : AppState.board.fontBitmap,
                        AppState.board.glyphRects, "QUIT", quitTextX, quitTextY);
            } else if (retryConfirm) {
                CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects,
                        "QUIT - ARE YOU SURE???", confirmTextX, confirmTextY);
                CardRenderer.drawTextCenteredX(yesHover ? AppState.board.fontPressBitmap : AppState.board.fontBitmap,
                        AppState.board.glyphRects, "YES", yesButtonX, yesButtonY);
                CardRenderer.drawTextCenteredX(noHover ? AppState.board.fontPressBitmap : AppState.board.fontBitmap,
                        AppState.board.glyphRects, "NO", noButtonX, noButtonY);
            } else if (!AppState.showTimer) {
                CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects,
                        "WAITING FOR ANOTHER USER", AppState.screenWidth / 2, AppState.screenHeight / 3);
                CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, quitButtonX, 0, quitButtonHover);
            }
        }
    }

    /**
     * Prepares a rematch. setup runs on the next update and still sees the rematch flags.
     * resetState, by contrast, clears them.
     */
    public static synchronized void restart() {
        mustSetup = true;
        if (AppState.board != null) {
            AppState.board.resetTouch();
        }
        // Clearing bTimerStarted and setting needToStartTimer lets update start a fresh countdown
        // in the new game.
        bTimerStarted = false;
        gameOver = false;
        retryConfirm = false;
        AppState.gameOver = false;
        needToStartTimer = true;
        longPlay = false;
        retryHover = false;
    }

    private static synchronized void makeMove(int from, int to) {
        // The remaining time is kept in seconds: 19 minutes 30 seconds gives 1170.
        if (ct != null && ct.remaining != null) {
            timeLimitSeconds = (int) (ct.remaining.getMinutes() * 60L + ct.remaining.getSeconds());
        }
        // Unlocking hands the turn over: update reads the lock into myTurn on the next frame.
        if (AppState.board.createScreen != null) {
            AppState.board.createScreen.setLocked(false);
        } else if (AppState.board.joinScreen != null) {
            AppState.board.joinScreen.setLocked(false);
        }
        movePiece(from, to);
    }

    /**
     * Unlike restart, only marks the game for setup; setup itself resets the rest.
     */
    public static synchronized void requestSetup() {
        mustSetup = true;
    }

    /**
     * Moves the piece on a point to another, sending a piece there off screen. Capturing a
     * general ends the game: the opponent's one (type 12) is a win, the own one (13) a loss.
     */
    private static void movePiece(int from, int to) {
        int movingPiece = pieceAt(from);
        // The occupant of the destination must be read before the mover is placed there.
        int capturedPiece = pieceAt(to);
        if (capturedPiece != -1) {
            pieceX[capturedPiece] = AppState.screenWidth + squareSize;
            pieceY[capturedPiece] = AppState.screenHeight + squareSize;
            if (pieceTypes[capturedPiece] >= 12) {
                endTime = System.currentTimeMillis();
                won = pieceTypes[capturedPiece] == 12;
                gameOver = true;
                AppState.sound.playResult(won);
            }
        }
        // With no piece on from, only the capture at to takes place.
        if (movingPiece != -1) {
            place(movingPiece, to);
        }
    }

    /**
     * Drops the selection and target, so no markers are drawn and the next tap starts a new
     * selection.
     */
    public static synchronized void clearSelection() {
        selectedSquare = -1;
        targetSquare = -1;
        selectedPiece = -1;
    }

    public static void muteSound() {
        soundOn = false;
    }

    /**
     * Reads glyph sizes from AppState.board, so the board and its glyph rects must exist before
     * the first update.
     */
    private static synchronized void setup() {
        if (mustSetup) {
            soundButtonX = AppState.screenWidth / 2;
            quitButtonX = AppState.screenWidth - 50;
            // The quit button is a 50 x 50 square in the top right corner.
            quitButtonRect = new Rect(quitButtonX, 0, quitButtonX + 50, 50);
            int quitWidth = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "QUIT");
            int quitHeight = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "QUIT");
            // The board starts below the top bar. The bar is at least 50 pixels and as tall as
            // both the sound toggle and the QUIT text.
            undoTop = Math.max(undoTop, CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale, AppState.board.buttonRects, "on"));
            undoTop = Math.max(undoTop, quitHeight);
            // The timer text sits directly above the board, one QUIT text height tall.
            timerY = undoTop - quitHeight;
            soundButtonY = undoTop - CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale, AppState.board.buttonRects, "on");
            soundButtonRect = new Rect(soundButtonX, soundButtonY,
                    soundButtonX + CardRenderer.scaledGlyphWidth(CardRenderer.toggleScale, AppState.board.buttonRects, "on"),
                    soundButtonY + CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale, AppState.board.buttonRects, "on"));
            // Ten cells across and eleven down must fit, as Create.gameLayout assumes: 9 columns
            // and 10 rows of points, with half a cell of margin around them.
            squareSize = Math.min(AppState.screenWidth / 10, (AppState.screenHeight - undoTop) / 11);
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
            // A new game gets the full 1200 seconds and all three timeouts again.
            timeLimitSeconds = 1200;
            timeoutCount = -1;

            for (int i = 0; i < squares.length; i++) {
                Point point = centre(i);
                // Each cell reaches half a square on each side of its point, so neighbouring cells
                // meet without gaps.
                squares[i] = new Rect(point.x - squareSize / 2, point.y - squareSize / 2,
                        point.x - squareSize / 2 + squareSize, point.y - squareSize / 2 + squareSize);
            }
            topLeftBoard = new Point(squares[0].left, squares[0].top);
            bottomRightBoard = new Point(squares[89].right, squares[89].bottom);
            // The opponent's pieces 0 to 15: chariot, horse, elephant, advisor, general, advisor,
            // elephant, horse and chariot on row 0, the cannons on row 2 and the soldiers on row 3.
            // The local pieces 16 to 31 are the same, one type higher, on the mirrored points.
            int[] types = {6, 2, 8, 10, 12, 10, 8, 2, 6, 4, 4, 0, 0, 0, 0, 0};
            int[] points = {0, 1, 2, 3, 4, 5, 6, 7, 8, 19, 25, 27, 29, 31, 33, 35};
            for (int i = 0; i < 16; i++) {
                pieceTypes[i] = types[i];
                place(i, points[i]);
                pieceTypes[16 + i] = types[i] + 1;
                // Mirroring puts the local cannons on 64 and 70, from 19 and 25, and the soldiers
                // on 54 to 62, from 27 to 35.
                place(16 + i, mirror(points[i]));
            }
            selectedPiece = -1;
            // The host decides who moves first.
            if (AppState.board.createScreen != null) {
                if (!AppState.rematch) {
                    // 1 means the host moves first and 0 that it moves second.
                    int first = new Random().nextInt(2);
                    AppState.sleep(150L);
                    AppState.board.createScreen.sendMessage(outMsg(first));
                    // setLocked(first == 1) makes update's myTurn true on the host exactly when it
                    // moves first.
                    AppState.board.createScreen.setLocked(first == 1);
                } else {
                    AppState.rematch = false;
                    AppState.sleep(150L);
                    // The rematch flags come from CONTINUE: the host that did not win moves
                    // first. With neither flag set, the host moves first.
                    AppState.board.createScreen.sendMessage(outMsg(AppState.hostLost || !AppState.hostWon ? 1 : 0));
                    // Example: hostLost true gives 1 and the host moves; a host win, with hostLost
                    // false and hostWon true, gives 0.
                    AppState.board.createScreen.setLocked(AppState.hostLost || !AppState.hostWon);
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
            retryRect = new Rect(retryTextxCoord - continueWidth / 2, retryTextyCoord,
                    continueWidth / 2 + retryTextxCoord, continueHeight + retryTextyCoord);
            cryFrame = "0";
            smileFrame = "0";
            animationTimer = -1L;
            // Loading handshake: the joining side sends that it is ready, and the host adds its
            // own entry to items. update sends LOADING_IS_DONE once the list holds two entries.
            if (!AppState.showTimer && AppState.board != null && AppState.board.joinScreen != null) {
                AppState.board.joinScreen.sendMessage(" hdh_LOADING_IS_DONE_hdh");
            } else if (!AppState.showTimer && AppState.board != null && AppState.board.createScreen != null) {
                AppState.board.items.add(true);
            }
            // Cleared last, so if setup stops part way it runs again on the next update.
            mustSetup = false;
        }
    }

    /**
     * Used when the game screen is left: clears the rematch flags so the next game picks a random
     * first player.
     */
    private static synchronized void resetState() {
        restart();
        AppState.rematch = false;
        AppState.hostLost = false;
        AppState.hostWon = false;
    }

    /**
     * Called when the game is left.
     */
    private static synchronized void endGameScreen() {
        // The view is switched and the state reset before the connection is finished.
        GameBoardView.showLogo();
        resetState();
        // The host finishes its createScreen and the joiner its joinScreen, after the logo is
        // shown and the state reset.
        if (AppState.board.createScreen != null) {
            AppState.board.createScreen.finish();
        } else if (AppState.board.joinScreen != null) {
            AppState.board.joinScreen.finish();
        }
    }
}
