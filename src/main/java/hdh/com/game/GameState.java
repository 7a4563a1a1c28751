/*
 * Runs one device's side of a two-player board game whose twelve count slots and screen flow live
 * in static fields that its methods share. update() is called repeatedly and picks one branch per
 * call. The first call after needsInit lays out and deals the board through initLayout. Later
 * calls handle, in priority order, a lost second user, the disconnect QUIT screen, the waiting
 * screen and the in-game frame (quit prompt, CONTINUE, turn countdown, idle refill, sound and exit
 * buttons, pit taps). draw() paints the screen that matches the same flags. A chosen pit and
 * direction start locally through beginPlay and the delayed Handler tasks, and the same move is
 * sent through the create or join screen; reset() and resetState() force a fresh initLayout,
 * differing in whether the last result picks the first turn.
 */
package hdh.com.game;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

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
 * Every method except draw, disableSound and notifyListeners is static synchronized, so they
 * serialize on the class object; there is one board per process, shared by every caller.
 */
public final class GameState {

    /**
     * Wall-clock milliseconds at which checkGameEnd last ended a round.
     */
    public static long gameEndTime;

    /**
     * While true, update() takes only the initLayout branch and draw() paints nothing. reset(),
     * resetState() and requestInit() set it again, so the layout and the board are rebuilt on the
     * next update().
     */
    private static boolean needsInit = true;

    /**
     * These starting positions are recomputed from the bitmap sizes in initLayout, and draw()
     * paints nothing until that has happened.
     */
    private static int chickenX = AppState.screenWidth - 188;
    private static int chickenY = (AppState.screenHeight / 2) - 134;
    private static int brainY = (AppState.screenHeight / 2) - 125;

    /**
     * Screen rectangles of pits 0..4 only, one per row in the left board column. Slots 6..10 have
     * no rectangles of their own; draw() and updateMovingPosition place them by mirroring these
     * rows.
     */
    private static ArrayList<Rect> pipRects = new ArrayList<>();

    /**
     * Slots 0..4 are this side's pits, 5 the bottom store, 6..10 the opposite pits and 11 the top
     * store. initLayout deals 5 to each pit and 10 to each store, 10 × 5 + 2 × 10 = 70 in all.
     */
    static int[] pipCounts = new int[12];
    /**
     * Score drawn at the top left. checkGameEnd adds pits 0..4 to it when the round ends and
     * handleIdle subtracts 5 per refill; only initLayout sets it back to 0, so it accumulates
     * across those changes within one layout.
     */
    static int totalScore = 0;

    /**
     * initLayout moves this to the screen width minus the glyph width of "NO" minus 10.
     */
    private static int timeTextX = (AppState.screenWidth - 50) - 10;

    /**
     * One countdown of 55000 ms (55 s) built on this timer. update() starts it on this device's
     * turn and watches its remaining time reaching 0:00 to force a move.
     */
    static GameTimer gameTimer = new GameTimer();
    static Countdown countdown = new Countdown(Objects.requireNonNull(gameTimer), 55000L);

    /**
     * Cleared by stopTimer, reset, resetState and initLayout. draw() shows the remaining time only
     * while this is true and it is this device's turn.
     */
    public static boolean timerStarted = false;
    /**
     * Must be true for update() to start the countdown; reset, resetState and initLayout all set
     * it back to true.
     */
    public static boolean timerEnabled = true;

    /**
     * Counts update() calls that found the countdown at 0:00 on this device's turn. runPhase sees
     * 0 on the first such call and only sleeps, and sees 1 on the second and plays a random move.
     */
    static int phase = 0;

    /**
     * Sound toggle position. soundY is half of the chicken's top plus 50, so chickenY 400 gives
     * (400 + 50) / 2 = 225.
     */
    private static int soundX = (AppState.screenWidth - 50) - 10;
    private static int soundY = (chickenY + 50) / 2;

    /**
     * initLayout copies this from AppState.sound when that exists, and the sound toggle writes it
     * back. Every update() branch after setup passes it to playMusic.
     */
    private static boolean soundEnabled = true;

    /**
     * Top-left corner of the 50 × 50 exit button in the bottom-right corner; exitRect uses the
     * same 50 px size.
     */
    private static int exitButtonX = AppState.screenWidth - 50;
    private static int exitButtonY = AppState.screenHeight - 50;

    static boolean introPending = true;

    /**
     * Pressed looks of the QUIT, YES and NO labels. Each is true while the touch start or move
     * lies in the label's rectangle, so draw() switches to the pressed font.
     */
    private static boolean quitPressed = false;
    private static boolean yesPressed = false;
    private static boolean noPressed = false;

    /**
     * Recomputed on each in-game update() from the create or join screen's isLocked(); true means
     * this device may move. Pit taps, the countdown and the idle refill all depend on it.
     */
    static boolean myTurn = false;
    /**
     * Pressed looks of the sound toggle and exit button. While the quit prompt is open they are
     * not cleared, and only a touch move inside can set them.
     */
    private static boolean soundPressed = false;
    private static boolean exitHovered = false;

    /**
     * True while the "QUIT - ARE YOU SURE???" prompt is open. It blocks pit taps, the sound and
     * exit taps and CONTINUE, and draw() then paints the prompt instead of the board.
     */
    private static boolean confirmingQuit = false;

    /**
     * Round finished by checkGameEnd. This is separate from AppState.gameOver, which update() sets
     * when fewer than two users remain and which leads to the disconnect screen.
     */
    public static boolean gameOver = false;
    public static boolean playerWon = false;
    /**
     * True after initLayout flips a fresh coin on the create side and after resetState; false
     * after a rematch setup and after reset().
     */
    public static boolean coinFlipped = false;

    /**
     * Hit areas start as (-1, -1, -1, -1) and are replaced in initLayout. Hit tests against them
     * only happen after needsInit is cleared, because update() takes the initLayout branch first.
     */
    private static Rect soundRect = new Rect(-1, -1, -1, -1);
    private static Rect exitRect = new Rect(-1, -1, -1, -1);
    private static Rect quitRect = new Rect(-1, -1, -1, -1);
    private static Rect yesRect = new Rect(-1, -1, -1, -1);
    private static Rect noRect = new Rect(-1, -1, -1, -1);

    /**
     * Label anchors as fractions of the screen, recomputed in initLayout. On a 1080 × 1920 screen,
     * YES sits at (270, 480), NO at (270, 1440) and QUIT at (540, 960).
     */
    private static int quitPromptX = AppState.screenWidth * 3 / 4;
    private static int quitPromptY = AppState.screenHeight / 2;
    private static int yesX = AppState.screenWidth / 4;
    private static int yesY = AppState.screenHeight / 4;
    private static int noX = AppState.screenWidth / 4;
    private static int noY = AppState.screenHeight * 3 / 4;
    private static int quitTextX = AppState.screenWidth / 2;
    private static int quitTextY = AppState.screenHeight / 2;
    private static int disconnectX = AppState.screenWidth * 3 / 4;
    private static int disconnectY = AppState.screenHeight / 2;

    /**
     * Seven equal rows and a column offset of a third of the width. Both divisions are integer
     * divisions made before the float store, so a height of 1400 gives 200 and a height of 1000
     * gives 142, not 142.86.
     */
    private static float rowHeight = AppState.screenHeight / 7;
    private static float columnOffset = AppState.screenWidth / 3;

    /**
     * -1 when nothing is selected, otherwise 0..4. A first tap on a non-empty pit sets it, and a
     * second tap on the same pit plays it in the direction chosen by which half was tapped.
     */
    private static int selectedPip = -1;
    /**
     * Which half of the selected pit is under the current touch. Left is the top half (direction
     * 0, step -1) and right the bottom half (direction 1, step +1); draw() picks the matching
     * bitmap.
     */
    private static boolean leftHighlighted = false;
    private static boolean rightHighlighted = false;
    /**
     * Set by clearSelection; beginPlay and initLayout clear it.
     */
    public static boolean pieceDeselected = false;

    /**
     * Set by checkGameEnd when the round ends exactly level; cleared by reset, resetState and
     * initLayout.
     */
    public static boolean tied = false;

    /**
     * idleCount counts consecutive in-game calls on this device's turn with pits 0..4 all empty
     * and nothing moving. randomMoves counts forced moves starting from -1 and is reset only by
     * initLayout.
     */
    private static int idleCount = 0;
    private static int randomMoves = -1;

    /**
     * Slot and screen position of the marker for a move in progress, set by updateMovingPosition;
     * movingIndex -1 means no marker. moving is set by startMove and cleared by checkGameEnd and
     * initLayout. While it is true, pit taps, the pit-half highlights and the countdown checks are
     * skipped.
     */
    static int movingIndex = -1;
    private static int movingX = -1;
    private static int movingY = -1;
    static boolean moving = false;
    static boolean active = false;

    /**
     * Second monitor guarding pipCounts writes, the moving position and the posting in
     * scheduleSowTask. Every use shown takes it while the class monitor is already held, so the
     * order is always class first, then lock.
     */
    private static final Object lock = new Object();

    /**
     * CONTINUE state. continueHighlighted is its pressed look, and longTimeReached, once set,
     * replaces the button with the long-play text.
     */
    private static boolean continueHighlighted = false;
    private static boolean longTimeReached = false;
    private static int continueX = AppState.screenWidth / 3;
    private static int continueY = AppState.screenHeight / 2;
    private static int resultX = AppState.screenWidth * 2 / 3;
    private static int resultY = AppState.screenHeight / 2;
    private static Rect continueRect = new Rect(-1, -1, -1, -1);

    /**
     * Frame suffixes that draw() appends to "CRY" and "SMILE". update() advances them within a
     * 1000 ms window that starts at frameStart; -1 means the window has not started.
     */
    private static String cryFrame = "0";
    private static String smileFrame = "0";
    private static long frameStart = -1;

    /**
     * Users of whichever screen exists, the create screen first, refreshed at the start of every
     * update(). After setup, fewer than two users switches to the disconnect screen.
     */
    private static ArrayList playerList = new ArrayList();

    private static final int ROUND_END_MS   = 5400000;  // 90分 = 5,400,000ms
    private static final int IDLE_RESET_COUNT = 1;      // idleCount == 1 でリセット
    private static final int LONG_FRAME_MS  = 1000;     // フレーム切替の窓サイズ
    private static final int CRY_SMILE_A    = 333;      // スマイル frame0 閾値
    private static final int CRY_SMILE_B    = 666;      // スマイル frame1 閾値
    private static final int CRY_MID        = 500;      // 泣き frame 切替
    private static final int MESSAGE_WAIT_MS= 150;      // 送信前の短い待機
    private static final int PIP_BOARD_SIDE = 5;        // 片側のpit数
    private static final int STORE_INDEX_BOTTOM = 5;    // 自分の大盤の添字
    private static final int STORE_INDEX_TOP    = 11;   // 相手の大盤の添字

    /**
     * Counts only this side's pits 0..4 and ignores both stores and the opposite pits, so the
     * result is 0 to 5. update() treats 0 on this device's turn as the idle case.
     */
    private static synchronized int countNonEmptyPips() {
        int count = 0;
        for (int i = 0; i < PIP_BOARD_SIDE; i++) {
            if (pipCounts[i] > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Leaves the round: stops the board and resets the game state, then closes only one screen, the
     * create screen if present, otherwise the join screen.
     */
    private static synchronized void stopRound() {
        GameBoardView.showLogo();
        DebugUtil.onFailure();
        // The state is reset and needsInit set before the screen is finished.
        resetState();
        if (AppState.board.createScreen != null) {
            AppState.board.createScreen.finish();
        } else {
            if (AppState.board.joinScreen != null) {
                AppState.board.joinScreen.finish();
            }
        }
    }

    /**
     * Handles one step of the screen flow per call. Taps act through lastTouch and are followed by
     * resetTouch, so the same tap is not handled again on the next call; touchStart and touchMove
     * only drive pressed looks.
     */
    public static synchronized void update() {
        // Rebuilt on every call, so a user leaving is noticed on the next one. With neither screen
        // present it stays empty, which after setup counts as a disconnect.
        playerList = new ArrayList();
        if (AppState.board.createScreen != null) {
            playerList = AppState.board.createScreen.getUsers();
        } else if (AppState.board.joinScreen != null) {
            playerList = AppState.board.joinScreen.getUsers();
        }
        // initLayout runs alone in its call; touch and play handling begin on the following
        // update().
        if (needsInit) {
            initLayout();
        } else if (playerList.size() < 2 && !AppState.gameOver) {
            AppState.playMusic(soundEnabled);
            AppState.gameOver = true;
        } else if (AppState.gameOver && AppState.board != null) {
            AppState.playMusic(soundEnabled);
            Point tmp = new Point(quitRect.left, quitRect.top);
            Point tmp2 = new Point(quitRect.right, quitRect.bottom);
            if (Point.isInsideRect(AppState.board.touchStart, tmp, tmp2)
                    || Point.isInsideRect(AppState.board.touchMove, tmp, tmp2)) {
                quitPressed = true;
            } else {
                quitPressed = false;
            }
            // A release inside QUIT leaves the round. The touch is cleared first so the same tap
            // is not seen again.
            if (Point.isInsideRect(AppState.board.lastTouch, tmp, tmp2)) {
                DebugUtil.onFailure();
                AppState.board.resetTouch();
                stopRound();
            }
        }

            else if (!AppState.showTimer) {
                if (AppState.board != null) {
                    AppState.playMusic(soundEnabled);
                    // Only the create side announces that loading is done, and only once items
                    // holds at least two entries; initLayout on the create side adds one of them.
                    // Setting showTimer moves later calls into the in-game branch.
                    if (AppState.board.createScreen != null && AppState.board.items.size() >= 2) {
                        AppState.board.createScreen.sendMessage(" hdh_LOADING_IS_DONE_hdh");
                        AppState.showTimer = true;
                    }
                    Point tmp = new Point(exitRect.left, exitRect.top);
                    Point tmp2 = new Point(exitRect.right, exitRect.bottom);
                    // The exit button on the waiting screen. Touch start counts only while no
                    // prompt is open, and touch move always counts.
                    if ((!confirmingQuit && Point.isInsideRect(AppState.board.touchStart, tmp, tmp2))
                            || Point.isInsideRect(AppState.board.touchMove, tmp, tmp2)) {
                        exitHovered = true;
                    } else if (!confirmingQuit) {
                        exitHovered = false;
                    }
                    // A release on the exit button opens the quit prompt instead of leaving at
                    // once.
                    if (!confirmingQuit && Point.isInsideRect(AppState.board.lastTouch, tmp, tmp2)) {
                        confirmingQuit = true;
                        AppState.board.resetTouch();
                    }
                    if (confirmingQuit) {
                        tmp.set(yesRect.left, yesRect.top);
                        tmp2.set(yesRect.right, yesRect.bottom);
                        if (Point.isInsideRect(AppState.board.touchStart, tmp, tmp2)
                                || Point.isInsideRect(AppState.board.touchMove, tmp, tmp2)) {
                            yesPressed = true;
                        } else {
                            yesPressed = false;
                        }
                        // YES leaves the round, the same way QUIT does on the disconnect screen.
                        if (Point.isInsideRect(AppState.board.lastTouch, tmp, tmp2)) {
                            DebugUtil.onFailure();
                            AppState.board.resetTouch();
                            stopRound();
                        }
                        tmp.set(noRect.left, noRect.top);
                        tmp2.set(noRect.right, noRect.bottom);
                        if (Point.isInsideRect(AppState.board.touchStart, tmp, tmp2)
                                || Point.isInsideRect(AppState.board.touchMove, tmp, tmp2)) {
                            noPressed = true;
                        } else {
                            noPressed = false;
                        }
                        // NO only closes the prompt, and the waiting or playing continues.
                        if (Point.isInsideRect(AppState.board.lastTouch, tmp, tmp2)) {
                            DebugUtil.onFailure();
                            confirmingQuit = false;
                            AppState.board.resetTouch();
                        }
                    }
                }
            }

            else {
                // The in-game frame, in order: quit prompt, CONTINUE, turn and countdown,
                // empty-side refill, sound and exit buttons, the selected pit's halves, pit taps,
                // then the end-screen animation.
                if (AppState.board != null) {
                    AppState.playMusic(soundEnabled);
                    Point tmp = new Point(-1, -1);
                    Point tmp2 = new Point(-1, -1);
                    if (confirmingQuit) {
                        tmp.set(yesRect.left, yesRect.top);
                        tmp2.set(yesRect.right, yesRect.bottom);
                        if (Point.isInsideRect(AppState.board.touchStart, tmp, tmp2)
                                || Point.isInsideRect(AppState.board.touchMove, tmp, tmp2)) {
                            yesPressed = true;
                        } else {
                            yesPressed = false;
                        }
                        if (Point.isInsideRect(AppState.board.lastTouch, tmp, tmp2)) {
                            DebugUtil.onFailure();
                            AppState.board.resetTouch();
                            stopRound();
                        }
                        tmp.set(noRect.left, noRect.top);
                        tmp2.set(noRect.right, noRect.bottom);
                        if (Point.isInsideRect(AppState.board.touchStart, tmp, tmp2)
                                || Point.isInsideRect(AppState.board.touchMove, tmp, tmp2)) {
                            noPressed = true;
                        } else {
                            noPressed = false;
                        }
                        if (Point.isInsideRect(AppState.board.lastTouch, tmp, tmp2)) {
                            DebugUtil.onFailure();
                            confirmingQuit = false;
                            AppState.board.resetTouch();
                        }
                    }
                    if (AppState.board.createScreen != null) {
                        // Only the create side can start a rematch, and only after the round ends
                        // and before the long-play limit.
                        if (gameOver && !confirmingQuit && !longTimeReached) {
                            tmp.x = continueRect.left;
                            tmp.y = continueRect.top;
                            tmp2.x = continueRect.right;
                            tmp2.y = continueRect.bottom;
                            if (Point.isInsideRect(AppState.board.touchStart, tmp, tmp2)
                                    || Point.isInsideRect(AppState.board.touchMove, tmp, tmp2)) {
                                continueHighlighted = true;
                            } else {
                                continueHighlighted = false;
                            }
                            if (Point.isInsideRect(AppState.board.lastTouch, tmp, tmp2)) {
                                DebugUtil.onFailure();
                                AppState.board.resetTouch();
                                AppState.board.createScreen.sendMessage(" CONTINUE ");
                                try {
                                    Thread.sleep(MESSAGE_WAIT_MS);
                                } catch (Exception ignored) {
                                }
                                AppState.rematch = true;
                                // The round result is carried into the next initLayout through
                                // these flags. rematch makes it skip the coin flip. hostLost (the
                                // creator did not win, ties included) gives the creator the first
                                // turn, and hostWon (the creator won) gives it to the other side.
                                AppState.hostLost = (!playerWon);
                                AppState.hostWon = playerWon;
                                reset();
                                // Returns at once so the rest of this call does not act on the
                                // state reset() just cleared; the next update() takes the
                                // initLayout branch.
                                return;
                            }
                        }
                    }
                    // A locked screen means it is this device's turn. The value is re-read on
                    // every call, so it follows beginPlay unlocking the screen and the first turn
                    // set in initLayout.
                    myTurn = ((AppState.board.createScreen != null && AppState.board.createScreen.isLocked())
                        || (AppState.board.joinScreen != null && AppState.board.joinScreen.isLocked()));
                    // The countdown is started only on this device's turn, when nothing is
                    // moving, phase is 0 and timerStarted is false. timerStarted blocks another
                    // start until reset() or initLayout clears it.
                    if (!gameOver && !moving && countdown != null && !timerStarted
                            && myTurn && phase == 0 && timerEnabled) {
                        countdown.start();
                        timerStarted = true;
                        AppState.sound.playDing();
                        AppState.sleepShort();
                    } else if (!gameOver && countdown != null && !myTurn && phase == 0) {
                        // While phase is 0 and it is not this device's turn, the remaining time is
                        // replaced by the −1/−1 value.
                        countdown.remaining = new TimeValue(Objects.requireNonNull(gameTimer), -1L, -1L);
                    } else if (!gameOver && !moving && countdown != null && countdown.remaining != null
                            && countdown.remaining.getMinutes() == 0 && countdown.remaining.getSeconds() == 0
                            && timerStarted && myTurn) {
                        // At 0:00 on this device's turn, runPhase and the increment run once per
                        // call. Phase 0 only waits, phase 1 plays a random move, and later values
                        // only wait until the turn passes and the last branch sets phase back to
                        // 0.
                        runPhase();
                        phase += 1;
                    } else if (!gameOver && !myTurn) {
                        // Phase returns to 0 while it is the opponent's turn.
                        phase = 0;
                    }
                    // With pits 0..4 all empty on this device's turn and nothing moving, idleCount
                    // rises by one per call and handleIdle refills on the first. Any other in-game
                    // call resets the count, so the next empty stretch refills again.
                    if (!gameOver && myTurn && countNonEmptyPips() <= 0 && (!moving) && movingIndex == -1) {
                        idleCount++;
                        handleIdle();
                    } else if (!gameOver) {
                        idleCount = 0;
                    }
                    // The sound toggle's pressed look follows the same rule as the exit button:
                    // touch start counts only without a prompt.
                    tmp.set(soundRect.left, soundRect.top);
                    tmp2.set(soundRect.right, soundRect.bottom);
                    if ((!confirmingQuit && Point.isInsideRect(AppState.board.touchStart, tmp, tmp2))
                            || Point.isInsideRect(AppState.board.touchMove, tmp, tmp2)) {
                        soundPressed = true;
                    } else if (!confirmingQuit) {
                        soundPressed = false;
                    }
                    if (!confirmingQuit && Point.isInsideRect(AppState.board.lastTouch, tmp, tmp2)) {
                        // The toggle is written to AppState.sound.soundEnabled, which initLayout reads
                        // back, so the choice outlasts a reset.
                        soundEnabled = !soundEnabled;
                        AppState.board.resetTouch();

                        // サウンド設定の同期
                        AppState.sound.stopPlayers();
                        // The flag changes between stopping and restarting playback, so the
                        // background starts again under the new setting.
                        AppState.sound.soundEnabled = soundEnabled;
                        AppState.sound.playBackground();
                    }
                    tmp.set(exitRect.left, exitRect.top);
                    tmp2.set(exitRect.right, exitRect.bottom);
                    if ((!confirmingQuit && Point.isInsideRect(AppState.board.touchStart, tmp, tmp2))
                            || Point.isInsideRect(AppState.board.touchMove, tmp, tmp2)) {
                        exitHovered = true;
                    } else if (!confirmingQuit) {
                        exitHovered = false;
                    }
                    // The in-game exit tap opens the same quit prompt as on the waiting screen.
                    if (!confirmingQuit && Point.isInsideRect(AppState.board.lastTouch, tmp, tmp2)) {
                        confirmingQuit = true;
                        AppState.board.resetTouch();
                    }

                    // Splits the selected pit at half a row. With rowHeight 200 and pit 0 at
                    // 200..400, the top part 200..300 lights left and the bottom part 300..400
                    // lights right.
                    if (!gameOver && !moving && selectedPip != -1 && !confirmingQuit) {
                        tmp.set(pipRects.get(selectedPip).left, pipRects.get(selectedPip).top);
                        tmp2.set(pipRects.get(selectedPip).right,
                                (int) (pipRects.get(selectedPip).bottom - rowHeight / 2));
                        if (Point.isInsideRect(AppState.board.touchStart, tmp, tmp2)
                                || Point.isInsideRect(AppState.board.touchMove, tmp, tmp2)) {
                            leftHighlighted = true;
                        } else {
                            leftHighlighted = false;
                        }
                        tmp.set(pipRects.get(selectedPip).left,
                                (int) (pipRects.get(selectedPip).top + rowHeight / 2));
                        tmp2.set(pipRects.get(selectedPip).right,
                                pipRects.get(selectedPip).bottom);
                        if (Point.isInsideRect(AppState.board.touchStart, tmp, tmp2)
                                || Point.isInsideRect(AppState.board.touchMove, tmp, tmp2)) {
                            rightHighlighted = true;
                        } else {
                            rightHighlighted = false;
                        }
                    }
                    // The loop stops after the first pit that takes a tap, and does not run at all
                    // once the round is over or while the prompt is open.
                    boolean foundPress = false;
                    for (int i = 0; !gameOver && !confirmingQuit && i < PIP_BOARD_SIDE && (!foundPress); i++) {
                        tmp.set(pipRects.get(i).left, pipRects.get(i).top);
                        tmp2.set(pipRects.get(i).right, pipRects.get(i).bottom);
                        // While it is not this device's turn, a tap on a pit is consumed without
                        // selecting anything.
                        if (!myTurn && Point.isInsideRect(AppState.board.lastTouch, tmp, tmp2)) {
                            DebugUtil.onFailure();
                            AppState.board.resetTouch();
                        } else if ((!moving) && myTurn) {
                            // Taps on empty pits are ignored and the touch is left in place.
                            if ((pipCounts[i] > 0) && Point.isInsideRect(AppState.board.lastTouch, tmp, tmp2)) {
                                movingIndex = -1;
                                // A second tap on the selected pit plays it: the top half gives
                                // direction 0 and anything else inside the pit gives direction 1.
                                // The move starts locally, and the same pit and direction are
                                // sent; pit 2 with direction 1 gives " 2 1 hdh_send_play_hdh".
                                if (selectedPip == i) {
                                    tmp.set(pipRects.get(selectedPip).left, pipRects.get(selectedPip).top);
                                    tmp2.set(pipRects.get(selectedPip).right,
                                            (int) (pipRects.get(selectedPip).bottom - rowHeight / 2));
                                    if (myTurn && Point.isInsideRect(AppState.board.lastTouch, tmp, tmp2)) {
                                        beginPlay(i, 0);
                                        if (AppState.board.createScreen != null) {
                                            AppState.board.createScreen.sendMessage(buildPlayMessage(i, 0));
                                        } else if (AppState.board.joinScreen != null) {
                                            AppState.board.joinScreen.sendMessage(buildPlayMessage(i, 0));
                                        }
                                    } else {
                                        beginPlay(i, 1);
                                        if (AppState.board.createScreen != null) {
                                            AppState.board.createScreen.sendMessage(buildPlayMessage(i, 1));
                                        } else if (AppState.board.joinScreen != null) {
                                            AppState.board.joinScreen.sendMessage(buildPlayMessage(i, 1));
                                        }
                                    }
                                } else {
                                    // A tap on a different non-empty pit only moves the selection.
                                    selectedPip = i;
                                }
                                DebugUtil.onFailure();
                                AppState.board.resetTouch();
                                AppState.sound.playSelect();
                                foundPress = true;
                            }
                        }
                    }
                    // Once the round is over and more than ROUND_END_MS have passed since
                    // AppState.startTime, the flag stays set until reset or initLayout and hides
                    // CONTINUE.
                    if (gameOver && (!longTimeReached)
                            && (System.currentTimeMillis() - AppState.startTime) > ROUND_END_MS) {
                        longTimeReached = true;
                    }

                    // Frame timing within the 1000 ms window. At 600 ms, cry shows frame 1 (past
                    // 500) and smile frame 1 (between 333 and 666); at 800 ms, smile shows frame
                    // 2. Past 1000 ms the window restarts at frame 0.
                    if (frameStart == -1) {
                        frameStart = System.currentTimeMillis();
                        cryFrame = "0";
                        smileFrame = "0";
                    } else if ((System.currentTimeMillis() - frameStart) > LONG_FRAME_MS) {
                        frameStart = System.currentTimeMillis();
                        cryFrame = "0";
                        smileFrame = "0";
                    } else {
                        if ((System.currentTimeMillis() - frameStart) <= CRY_MID) {
                            cryFrame = "0";
                        } else if ((System.currentTimeMillis() - frameStart) > CRY_MID
                                && (System.currentTimeMillis() - frameStart) <= LONG_FRAME_MS) {
                            cryFrame = "1";
                        }
                        if ((System.currentTimeMillis() - frameStart) <= CRY_SMILE_A) {
                            smileFrame = "0";
                        } else if ((System.currentTimeMillis() - frameStart) > CRY_SMILE_A
                                && (System.currentTimeMillis() - frameStart) <= CRY_SMILE_B) {
                            smileFrame = "1";
                        } else if ((System.currentTimeMillis() - frameStart) > CRY_SMILE_B
                                && (System.currentTimeMillis() - frameStart) <= LONG_FRAME_MS) {
                            smileFrame = "2";
                        }
                    }
                }
            }
    }

    /**
     * Marks a move in progress, then maps direction 0 to step -1 and any other value to +1 before
     * scheduling. moving stays true until checkGameEnd or initLayout clears it.
     */
    public static synchronized void startMove(int index, int direction) {
        moving = true;
        if (direction == 0) {
            scheduleMove(index, -1);
        } else {
            scheduleMove(index, 1);
        }
    }
    /**
     * The text sent for a move; index 3 with direction 0 gives " 3 0 hdh_send_play_hdh".
     */
    private static synchronized String buildPlayMessage(int index, int direction) {
        return " "
                + index
                + " "
                + direction
                + " hdh_send_play_hdh";
    }

    /**
     * Paints the screen from the state update() leaves, and nothing at all until initLayout has
     * run. It is not synchronized, so it reads the static fields without the class lock. The board
     * appears only in-game with no prompt and no disconnect, then the disconnect, quit prompt or
     * waiting overlay follows in that priority.
     */
    public static void draw() {
        if (!needsInit) {
            if (AppState.showTimer && (!confirmingQuit) && (!AppState.gameOver)) {
                if (!gameOver && !AppState.gameOver && countdown != null && countdown.remaining != null
                        && timerStarted && myTurn) {
                    CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, countdown.remaining.format(),
                            timeTextX, 50);
                }
                // Four looks: drawOnOffSwitch when sound is on and drawOffSwitch when it is off,
                // each pressed or not.
                if (soundPressed) {
                    if (soundEnabled) {
                        CardRenderer.drawOnOffSwitch(AppState.board.backgroundBitmap,
                                AppState.board.buttonRects, soundX, soundY, true);
                    } else {
                        CardRenderer.drawOffSwitch(AppState.board.backgroundBitmap,
                                AppState.board.buttonRects, soundX, soundY, true);
                    }
                } else {
                    if (soundEnabled) {
                        CardRenderer.drawOnOffSwitch(AppState.board.backgroundBitmap,
                                AppState.board.buttonRects, soundX, soundY, false);
                    } else {
                        CardRenderer.drawOffSwitch(AppState.board.backgroundBitmap,
                                AppState.board.buttonRects, soundX, soundY, false);
                    }
                }
                CardRenderer.drawBitmapAt(AppState.board.chickenBitmap, chickenX, chickenY);
                // The exit button is hidden while the quit prompt is open or after a disconnect.
                if (exitHovered && (!confirmingQuit && (!AppState.gameOver))) {
                    CardRenderer.drawExitButton(AppState.board.backgroundBitmap,
                            AppState.board.buttonRects, exitButtonX, exitButtonY, true);
                } else if (!confirmingQuit && (!AppState.gameOver)) {
                    CardRenderer.drawExitButton(AppState.board.backgroundBitmap,
                            AppState.board.buttonRects, exitButtonX, exitButtonY, false);
                }

                CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, String.valueOf(totalScore), 15, 50);
                CardRenderer.drawBitmapAtY(AppState.board.brainBitmap, brainY);

                // Three vertical lines at W/2 - columnOffset, W/2 and W/2 + columnOffset, from y =
                // rowHeight down to H - rowHeight; with W 1080 they fall at x 180, 540 and 900.
                CardRenderer.drawSegment(
                        new Point((int) (AppState.screenWidth / 2 - columnOffset), (int) rowHeight),
                        new Point((int) (AppState.screenWidth / 2 - columnOffset), (int) (AppState.screenHeight - rowHeight)));
                CardRenderer.drawSegment(
                        new Point(AppState.screenWidth / 2, (int) rowHeight),
                        new Point(AppState.screenWidth / 2, (int) (AppState.screenHeight - rowHeight)));
                CardRenderer.drawSegment(
                        new Point((int) (AppState.screenWidth / 2 + columnOffset), (int) rowHeight),
                        new Point((int) (AppState.screenWidth / 2 + columnOffset), (int) (AppState.screenHeight - rowHeight)));
                // Row lines at rowHeight × 1 to 5, for example 200 to 1000 for rowHeight 200; the
                // line at H - rowHeight then closes the last row.
                for (int i = 0; i < PIP_BOARD_SIDE; i++) {
                    CardRenderer.drawSegment(
                            new Point((int) (AppState.screenWidth / 2 - columnOffset),
                                    (int) (rowHeight * (i + 1))),
                            new Point((int) (AppState.screenWidth / 2 + columnOffset),
                                    (int) (rowHeight * (i + 1))));
                }
                CardRenderer.drawSegment(
                        new Point((int) (AppState.screenWidth / 2 - columnOffset), (int) (AppState.screenHeight - rowHeight)),
                        new Point((int) (AppState.screenWidth / 2 + columnOffset), (int) (AppState.screenHeight - rowHeight)));
                // The stroke style is set before the arcs. The rectangle first spans the top two
                // rows for the top arc, then is moved over the bottom two rows for the bottom arc.
                AppState.board.paint.setStyle(Paint.Style.STROKE);
                RectF arcRect = new RectF(
                        AppState.screenWidth / 2 - columnOffset, 0.0f,
                        AppState.screenWidth / 2 + columnOffset, rowHeight * 2.0f);
                CardRenderer.drawTopArc(arcRect);
                arcRect.top = AppState.screenHeight - rowHeight * 2.0f;
                arcRect.bottom = AppState.screenHeight;
                CardRenderer.drawBottomArc(arcRect);
                // Each count is drawn twice at the same spot, as digits and through drawRankDigit.
                // Slots 6..10 go in the right column at H - rowHeight × (i - 4) + 10, so with H
                // 1400 and rowHeight 200, slot 6 lands at 1010 (pit 4's row) and slot 10 at 210
                // (pit 0's row).
                for (int i = 0; i < pipCounts.length; i++) {
                    if (i < PIP_BOARD_SIDE) {
                        CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, String.valueOf(pipCounts[i]),
                                pipRects.get(i).left + 10, pipRects.get(i).top + 10);
                        CardRenderer.drawRankDigit(AppState.board.rockBitmap,
                                AppState.board.numberRects, pipCounts[i], pipRects.get(i).left + 10, pipRects.get(i).top + 10);
                    } else if (i == STORE_INDEX_BOTTOM) {
                        CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, String.valueOf(pipCounts[i]),
                                AppState.screenWidth / 2, (int) (AppState.screenHeight - rowHeight + 10));
                        CardRenderer.drawRankDigit(AppState.board.rockBitmap,
                                AppState.board.numberRects, pipCounts[i], AppState.screenWidth / 2, (int) (AppState.screenHeight - rowHeight + 10));
                    } else {
                        if (i == STORE_INDEX_TOP) {
                            CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, String.valueOf(pipCounts[i]),
                                    AppState.screenWidth / 2, 10);
                            CardRenderer.drawRankDigit(AppState.board.rockBitmap,
                                    AppState.board.numberRects, pipCounts[i], AppState.screenWidth / 2, 10);
                        } else {
                            CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, String.valueOf(pipCounts[i]),
                                    AppState.screenWidth / 2 + 10,
                                    (int) (AppState.screenHeight - rowHeight * (i + 1 - 5) + 10));
                            CardRenderer.drawRankDigit(AppState.board.rockBitmap,
                                    AppState.board.numberRects, pipCounts[i], AppState.screenWidth / 2 + 10,
                                    (int) (AppState.screenHeight - rowHeight * (i + 1 - 5) + 10));
                        }
                    }
                }
                // The highlight follows the touch half set in update(): right first, then left,
                // else the plain selection.
                if (selectedPip != -1 && myTurn) {
                    if (rightHighlighted) {
                        CardRenderer.drawBitmapScaled(AppState.board.rightSelectedBitmap,
                                pipRects.get(selectedPip).left, pipRects.get(selectedPip).top, CardRenderer.boxScale);
                    } else if (leftHighlighted) {
                        CardRenderer.drawBitmapScaled(AppState.board.leftSelectedBitmap,
                                pipRects.get(selectedPip).left, pipRects.get(selectedPip).top, CardRenderer.boxScale);
                    } else {
                        CardRenderer.drawBitmapScaled(AppState.board.selectedBitmap,
                                pipRects.get(selectedPip).left, pipRects.get(selectedPip).top, CardRenderer.boxScale);
                    }
                }
                // The move marker is drawn only while a move is running and updateMovingPosition
                // has set a slot.
                if (movingIndex != -1) {
                    if (moving) {
                        CardRenderer.drawBitmapScaled(AppState.board.moveBitmap, movingX, movingY, CardRenderer.moveScale);
                    }
                }
                // The result text goes at two thirds of the width. A win and a tie share the smile
                // animation at three times emojiScale, and a loss uses the cry animation at twice
                // emojiScale.
                if (gameOver) {
                    if (playerWon) {
                        CardRenderer.drawTextCenteredVertical(AppState.board.fontBitmap, AppState.board.glyphRects,
                                "YOU WIN!!!", resultX, resultY);
                        CardRenderer.drawCenteredGlyph(AppState.board.emoBitmap, AppState.board.emoRects,
                                (AppState.screenHeight / 2), "SMILE" + smileFrame, CardRenderer.emojiScale * 3.0f);
                    } else if (tied) {
                        CardRenderer.drawTextCenteredVertical(AppState.board.fontBitmap, AppState.board.glyphRects,
                                "YOU TIE!!!", resultX, resultY);
                        CardRenderer.drawCenteredGlyph(AppState.board.emoBitmap, AppState.board.emoRects,
                                (AppState.screenHeight / 2), "SMILE" + smileFrame, CardRenderer.emojiScale * 3.0f);
                    } else {
                        CardRenderer.drawTextCenteredVertical(AppState.board.fontBitmap, AppState.board.glyphRects,
                                "YOU LOSE!!!", resultX, resultY);
                        CardRenderer.drawCenteredGlyph(AppState.board.emoBitmap, AppState.board.emoRects,
                                (AppState.screenHeight / 2), "CRY" + cryFrame, CardRenderer.emojiScale * 2.0f);
                    }
                    // After the long-play limit no CONTINUE is offered; otherwise only the create
                    // side sees it, matching update().
                    if (longTimeReached) {
                        CardRenderer.drawTextCenteredVertical(AppState.board.fontBitmap, AppState.board.glyphRects,
                                "LONG TIME PLAY!!!", continueX, continueY);
                    } else if (AppState.board.createScreen != null) {
                        if (continueHighlighted) {
                            CardRenderer.drawTextCenteredVertical(AppState.board.fontPressBitmap, AppState.board.glyphRects,
                                    "CONTINUE", continueX, continueY);
                        } else {
                            CardRenderer.drawTextCenteredVertical(AppState.board.fontBitmap, AppState.board.glyphRects,
                                    "CONTINUE", continueX, continueY);
                        }
                    }
                }
            }
            // The disconnect overlay takes priority over the quit prompt and the waiting text.
            if (AppState.gameOver) {
                CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "DISCONNECT!!!",
                        disconnectX, disconnectY);
                if (quitPressed) {
                    CardRenderer.drawTextCentered(AppState.board.fontPressBitmap, AppState.board.glyphRects, "QUIT",
                            quitTextX, quitTextY);
                } else {
                    CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "QUIT",
                            quitTextX, quitTextY);
                }
            } else if (confirmingQuit) {
                CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "QUIT - ARE YOU SURE???",
                        quitPromptX, quitPromptY);
                if (yesPressed) {
                    CardRenderer.drawTextCentered(AppState.board.fontPressBitmap, AppState.board.glyphRects, "YES", yesX, yesY);
                } else {
                    CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "YES", yesX, yesY);
                }
                if (noPressed) {
                    CardRenderer.drawTextCentered(AppState.board.fontPressBitmap, AppState.board.glyphRects, "NO", noX, noY);
                } else {
                    CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "NO", noX, noY);
                }
            } else if (!AppState.showTimer) {
                // The waiting text goes at a third of the width, with the exit button drawn as
                // exitHovered leaves it in the waiting branch of update().
                CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "WAITING FOR ANOTHER USER",
                        AppState.screenWidth / 3, AppState.screenHeight / 2);
                if (exitHovered && (!confirmingQuit && (!AppState.gameOver))) {
                    CardRenderer.drawExitButton(AppState.board.backgroundBitmap,
                            AppState.board.buttonRects, exitButtonX, exitButtonY, true);
                } else if (!confirmingQuit && (!AppState.gameOver)) {
                    CardRenderer.drawExitButton(AppState.board.backgroundBitmap,
                            AppState.board.buttonRects, exitButtonX, exitButtonY, false);
                }
            }
        }
    }

    /**
     * Posts one SowStepTask 750 ms later. The no-argument Handler binds to the calling thread's
     * Looper, so the caller needs a thread that has one.
     */
    static synchronized void scheduleSow(int amount, int index, int direction, int turn) {
        new Handler().postDelayed(new SowStepTask(index, turn, direction, amount), 750L);
    }

    /**
     * Used by CONTINUE. Layout is rebuilt on the next update(), but AppState.rematch, hostLost and
     * hostWon are kept for initLayout to pick the first turn.
     */
    public static synchronized void reset() {
        needsInit = true;
        AppState.score = 0;
        if (AppState.board != null) {
            AppState.board.resetTouch();
        }
        // The turn timer state is cleared so the first turn of the next round can start the
        // countdown again.
        timerStarted = false;
        phase = 0;
        gameOver = false;
        coinFlipped = false;
        confirmingQuit = false;
        AppState.gameOver = false;
        timerEnabled = true;
        tied = false;
        longTimeReached = false;
        continueHighlighted = false;
    }

    /**
     * The first SowTask is posted at step 0, which fires after 75 ms.
     */
    private static synchronized void scheduleMove(int index, int direction) {
        scheduleSowTask(index, direction, 0);
    }

    /**
     * The delay grows by 750 ms per step plus 75 ms: step 0 fires after 75 ms and step 3 after
     * 2325 ms. Posting happens while holding lock.
     */
    static synchronized void scheduleSowTask(int index, int direction, int step) {
        synchronized (lock) {
            new Handler().postDelayed(new SowTask(index, direction),
                    750L * step + 75L);
        }
    }

    /**
     * Only sets needsInit; the rebuild itself happens in the next update().
     */
    public static synchronized void requestInit() {
        needsInit = true;
    }

    private static synchronized void beginPlay(int index, int direction) {
        // The create side marks this as no longer its first turn, and the join side does the same
        // on its screen. pieceDeselected is cleared before the move starts.
        if (AppState.board.createScreen != null) {
            AppState.board.createScreen.setLocked(false);
        } else {
            if (AppState.board.joinScreen != null) {
                AppState.board.joinScreen.setLocked(false);
            }
        }
        pieceDeselected = false;
        startMove(index, direction);
    }

    /**
     * Same timing as scheduleSowTask: 750 ms per step plus 75 ms, but without taking lock.
     */
    static synchronized void scheduleMoveTask(int index, int length, int step) {
        new Handler().postDelayed(new MoveTask(index, length),
                750L * step + 75L);
    }

    /**
     * Drops the selection, so the next tap on a pit only selects it again.
     */
    public static synchronized void clearSelection() {
        selectedPip = -1;
        pieceDeselected = true;
    }
    /**
     * value 1 gives " 1 hdh_send_MiniGames_hdh". initLayout sends 1 exactly when it locks the
     * create screen (the create side moves first) and 0 when it unlocks it.
     */
    private static synchronized String buildMiniGamesMessage(int value) {
        return " "
                + value
                + " hdh_send_MiniGames_hdh";
    }

    /**
     * Puts 1 in each opposite pit 6..10, the same refill handleIdle gives pits 0..4; i + 1 + 5
     * maps i 0..4 to 6..10, and stores 5 and 11 are untouched.
     */
    public static synchronized void fillOpponentPips() {
        for (int i = 0; i < PIP_BOARD_SIDE; i++) {
            pipCounts[i + 1 + PIP_BOARD_SIDE] = 1;
        }
    }
    /**
     * Changes only the local flag. initLayout copies AppState.sound.soundEnabled over it on the
     * next rebuild.
     */
    public static void disableSound() {
        soundEnabled = false;
    }

    /**
     * Posts a GameResetTask after 750 × duration + 75 ms; 2 gives 1575 ms.
     */
    static synchronized void scheduleReset(int duration) {
        new Handler().postDelayed(new GameResetTask(),
                750L * duration + 75L);
    }

    /**
     * Clearing timerStarted lets update() start the countdown again on a later turn that meets its
     * other conditions.
     */
    static synchronized void stopTimer() {
        countdown.cancel();
        timerStarted = false;
    }

    static void notifyListeners() {
    }

    // 移動中の石の描画位置を pit の添字から決める
    static synchronized void updateMovingPosition(int index) {
        synchronized (lock) {
            movingIndex = index;
            // index is taken as 0..11. Pits 0..4 use their own rectangle. Stores put a
            // rowHeight-wide marker centered on the middle line at the bottom or top edge. Slots
            // 6..10 use the row of pit 10 - index in the right column, so 6 pairs with pit 4 and
            // 10 with pit 0.
            if (index < PIP_BOARD_SIDE) {
                movingX = pipRects.get(index).left;
                movingY = pipRects.get(index).top;
            } else if (index == STORE_INDEX_BOTTOM) {
                movingX = (int) (AppState.screenWidth / 2 - rowHeight / 2.0f);
                movingY = (int) (AppState.screenHeight - rowHeight);
            } else if (index == STORE_INDEX_TOP) {
                movingX = (int) (AppState.screenWidth / 2 - rowHeight / 2.0f);
                movingY = 0;
            } else {
                movingX = AppState.screenWidth / 2;
                movingY = pipRects.get(10 - index).top;
            }
        }
    }

    /**
     * Adds one to a slot; indices outside 0..11 are ignored without error.
     */
    static synchronized void incrementPip(int index) {
        if (index >= 0 && index < pipCounts.length) {
            synchronized (lock) {
                pipCounts[index]++;
            }
        }
    }

    /**
     * Empties a slot; indices outside 0..11 are ignored without error.
     */
    static synchronized void clearPip(int index) {
        if (index >= 0 && index < pipCounts.length) {
            synchronized (lock) {
                pipCounts[index] = 0;
            }
        }
    }

    /**
     * Builds the layout from the current screen and bitmap sizes, deals a new board, clears turn
     * and selection state, rebuilds the hit areas, settles the first turn on the create side and
     * signals loading. Everything is guarded by needsInit, which is cleared as the last step, so a
     * second call does nothing.
     */
    @SuppressLint("NewApi")
    private static synchronized void initLayout() {
        DebugUtil.onFailure();

        if (needsInit) {
            // The chicken is right-aligned and vertically centered; brainY centers the brain the
            // same way, but with its unscaled height.
            chickenX = AppState.screenWidth - CardRenderer.getScaledBitmapWidth(AppState.board.chickenBitmap);
            chickenY = (AppState.screenHeight / 2) - CardRenderer.getScaledBitmapHeight(AppState.board.chickenBitmap) / 2;
            brainY = (AppState.screenHeight / 2) - CardRenderer.getBitmapHeight(AppState.board.brainBitmap) / 2;
            pipRects = new ArrayList<>();
            // columnOffset and rowHeight are recomputed before the pit rectangles use them.
            columnOffset = AppState.screenWidth / 3;
            int left = (int) (AppState.screenWidth / 2 - columnOffset);
            int right = AppState.screenWidth / 2;
            rowHeight = AppState.screenHeight / 7;
            int offset = 0;
            // Rows stack from one rowHeight down. With H 1400 and W 1080, pit 0 is (180, 200, 540,
            // 400) and pit 4 is (180, 1000, 540, 1200).
            for (int i = 0; i < PIP_BOARD_SIDE; i++) {
                offset = (int) (offset + rowHeight);
                int bottom = (int) (offset + rowHeight);
                pipRects.add(new Rect(left, offset, right, bottom));
            }
            // A new array is dealt: PIP_BOARD_SIDE, 5, in every slot, then 10 in each store, 70 in
            // all.
            pipCounts = new int[12];
            Arrays.fill(pipCounts, PIP_BOARD_SIDE);
            pipCounts[STORE_INDEX_BOTTOM] = 10;
            pipCounts[STORE_INDEX_TOP] = 10;
            totalScore = 0;

            timeTextX = (AppState.screenWidth
                    - CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "NO")) - 10;

            timerEnabled = true;
            timerStarted = false;
            // The remaining time is cleared so no stale time from the last round is shown or
            // tested.
            countdown.remaining = new TimeValue(Objects.requireNonNull(gameTimer), -1L, -1L);
            phase = 0;

            soundX = (AppState.screenWidth
                    - CardRenderer.scaledGlyphWidth(CardRenderer.toggleScale, AppState.board.buttonRects, "off")) - 10;
            soundY = (chickenY + 50) / 2;

            exitButtonX = AppState.screenWidth - 50;
            exitButtonY = AppState.screenHeight - 50;

            introPending = true;
            confirmingQuit = false;
            gameOver = false;
            quitPressed = false;
            yesPressed = false;
            noPressed = false;
            myTurn = false;

            soundPressed = false;
            exitHovered = false;

            confirmingQuit = false;
            playerWon = false;

            // The sound setting is taken from AppState.sound, so the toggle's last choice survives
            // the rebuild.
            if (AppState.sound != null) {
                soundEnabled = AppState.sound.soundEnabled;
                AppState.sound.playBackground();
            }
            if (AppState.board != null) {
                AppState.board.resetTouch();
            }

            quitPromptX = AppState.screenWidth * 3 / 4;
            quitPromptY = AppState.screenHeight / 2;
            yesX = AppState.screenWidth / 4;
            yesY = AppState.screenHeight / 4;
            noX = AppState.screenWidth / 4;
            noY = AppState.screenHeight * 3 / 4;
            quitTextX = AppState.screenWidth / 2;
            quitTextY = AppState.screenHeight / 2;
            disconnectX = AppState.screenWidth * 3 / 4;
            disconnectY = AppState.screenHeight / 2;

            AppState.gameOver = false;

            // left and right are reused here as the left and top edges; each Rect is (left, top,
            // right, bottom), sized to the scaled "off" glyph.
            left = soundX;
            right = soundY;
            int l = soundX
                    + CardRenderer.scaledGlyphWidth(CardRenderer.toggleScale, AppState.board.buttonRects, "off");
            int t = soundY
                    + CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale, AppState.board.buttonRects, "off");
            soundRect = new Rect(left, right, l, t);
            left = exitButtonX;
            right = exitButtonY;
            l = exitButtonX + 50;
            t = exitButtonY + 50;
            exitRect = new Rect(left, right, l, t);
            // Text hit areas start at the label's x and are centered on its y. QUIT at y 960 with
            // height 40 spans 940..980, and is as wide as maxGlyphWidth gives for the word.
            int w = CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "QUIT");
            int h = CardRenderer.stringHeight(AppState.board.glyphRects, "QUIT");
            left = quitTextX;
            right = quitTextY - h / 2;
            l = w + quitTextX;
            t = quitTextY + h / 2;
            quitRect = new Rect(left, right, l, t);
            w = CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "YES");
            h = CardRenderer.stringHeight(AppState.board.glyphRects, "YES");
            left = yesX;
            right = yesY - h / 2;
            l = w + yesX;
            t = yesY + h / 2;
            yesRect = new Rect(left, right, l, t);
            w = CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "NO");
            h = CardRenderer.stringHeight(AppState.board.glyphRects, "NO");
            left = noX;
            right = noY - h / 2;
            l = w + noX;
            t = noY + h / 2;
            noRect = new Rect(left, right, l, t);

            // Selection, idle, forced-move and move-marker state start empty for the new round.
            selectedPip = -1;
            pieceDeselected = false;
            tied = false;
            idleCount = 0;
            randomMoves = -1;
            movingIndex = -1;
            movingX = -1;
            movingY = -1;
            moving = false;
            AppState.score = 0;

            // ゲーム開始時のミニゲーム通知と手番設定
            if (AppState.board.createScreen != null) {
                if (!AppState.rematch) {
                    coinFlipped = true;
                    // A fresh game flips a coin. 1 locks the create screen, which update() reads
                    // as the create side's turn, and 0 leaves it unlocked; the same value is sent
                    // through the create screen.
                    int coin = new Random().nextInt(2);
                    AppState.sleep(MESSAGE_WAIT_MS);
                    AppState.board.createScreen.sendMessage(buildMiniGamesMessage(coin));
                    if (coin == 0) {
                        DebugUtil.onFailure();
                        AppState.board.createScreen.setLocked(false);
                    } else {
                        DebugUtil.onFailure();
                        AppState.board.createScreen.setLocked(true);
                    }
                } else {
                    coinFlipped = false;
                    AppState.rematch = false;
                    AppState.sleep(MESSAGE_WAIT_MS);
                    // Reached only after CONTINUE. hostLost means the creator moves first and sends
                    // 1. hostWon means it moves second and sends 0. The final else also gives the
                    // creator the first turn.
                    if (AppState.hostLost) {
                        AppState.board.createScreen.sendMessage(buildMiniGamesMessage(1));
                        AppState.board.createScreen.setLocked(true);
                    } else if (AppState.hostWon) {
                        AppState.board.createScreen.sendMessage(buildMiniGamesMessage(0));
                        AppState.board.createScreen.setLocked(false);
                    } else {
                        AppState.board.createScreen.sendMessage(buildMiniGamesMessage(1));
                        DebugUtil.onFailure();
                        AppState.board.createScreen.setLocked(true);
                    }
                }
            }
            continueHighlighted = false;
            longTimeReached = false;
            continueX = AppState.screenWidth / 3;
            continueY = AppState.screenHeight / 2;
            resultX = AppState.screenWidth * 2 / 3;
            resultY = AppState.screenHeight / 2;
            // CONTINUE's hit area is built the same way, anchored at a third of the width and
            // centered on half the height.
            w = CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "CONTINUE");
            h = CardRenderer.stringHeight(AppState.board.glyphRects, "CONTINUE");
            left = continueX;
            right = continueY - h / 2;
            l = w + continueX;
            t = continueY + h / 2;
            continueRect = new Rect(left, right, l, t);

            playerList = new ArrayList();
            if (AppState.board.createScreen != null) {
                playerList = AppState.board.createScreen.getUsers();
            } else {
                if (AppState.board.joinScreen != null) {
                    playerList = AppState.board.joinScreen.getUsers();
                }
            }

            // The end-screen animation restarts its window on the next in-game update().
            cryFrame = "0";
            smileFrame = "0";
            frameStart = -1;

            // The join side sends the loading-done text, while the create side adds its own entry
            // to items, which update() counts toward the two it waits for. Nothing happens once
            // showTimer is set, because neither reset() nor initLayout clears it.
            if (!AppState.showTimer && AppState.board != null && AppState.board.joinScreen != null) {
                AppState.board.joinScreen.sendMessage(" hdh_LOADING_IS_DONE_hdh");
            } else {
                if (!AppState.showTimer && AppState.board != null && AppState.board.createScreen != null) {
                    AppState.board.items.add(true);
                }
            }
            // Cleared last; from the next update() on, the flow branches run.
            needsInit = false;
        }
    }

    /**
     * Clears the timer, phase and round-result flags and sets needsInit, so a later update()
     * rebuilds the whole layout.
     */
    private static synchronized void resetState() {
        needsInit = true;
        AppState.score = 0;
        if (AppState.board != null) {
            AppState.board.resetTouch();
        }
        timerStarted = false;
        phase = 0;
        gameOver = false;
        // Unlike reset(), this clears rematch, hostLost and hostWon, so the next initLayout flips a
        // fresh coin instead of carrying over the last result.
        coinFlipped = true;
        AppState.rematch = false;
        AppState.hostLost = false;
        AppState.hostWon = false;
        DebugUtil.onFailure();
        confirmingQuit = false;
        AppState.gameOver = false;
        timerEnabled = true;
        tied = false;
    }

    /**
     * Ends any move in progress, then ends the round only when both stores hold 0. In that case
     * pits 0..4 are added to totalScore. Totals of 36 and above win, exactly 35 ties and 34 or
     * below lose, and each case plays its result sound.
     */
    static synchronized void checkGameEnd() {
        movingIndex = -1;
        moving = false;

        boolean empty = true;
        // empty stays true only when store 5 equals store 11 and store 11 is 0, that is, when both
        // are 0.
        if (pipCounts[STORE_INDEX_BOTTOM] != pipCounts[STORE_INDEX_TOP]
                || pipCounts[STORE_INDEX_TOP] != 0) {
            empty = false;
        }
        if (empty) {
            for (int i = 0; i < PIP_BOARD_SIDE; i++) {
                totalScore += pipCounts[i];
            }
            gameEndTime = System.currentTimeMillis();
            gameOver = true;
            // 石の総数 70 の半分より多ければ勝ち
            if (70 < (totalScore * 2)) {
                playerWon = true;
                AppState.sound.playResult(true);
            } else {
                if (70 == totalScore * 2) {
                    tied = true;
                    AppState.sound.playResult(true);
                } else {
                    playerWon = false;
                    AppState.sound.playResult(false);
                }
            }
            return;
        } else {
            return;
        }
    }

    /**
     * On the first idle call (idleCount 1) it takes 5 points, puts 1 in each pit 0..4 and sends "
     * hdh_no_point_hdh " through whichever screen exists; later calls only sleep briefly. The
     * refill makes the side non-empty, so update() resets idleCount on the next call.
     */
    private static synchronized void handleIdle() {
        if (idleCount == IDLE_RESET_COUNT) {
            totalScore -= 5;
            for (int i = 0; i < PIP_BOARD_SIDE; i++) {
                pipCounts[i] = 1;
            }
            if (AppState.board.createScreen != null) {
                AppState.board.createScreen.sendMessage(" hdh_no_point_hdh ");
            } else {
                if (AppState.board.joinScreen != null) {
                    AppState.board.joinScreen.sendMessage(" hdh_no_point_hdh ");
                }
            }
        } else {
            AppState.sleepShort();
        }
    }

    /**
     * Only phase 1 acts, so exactly one forced move is made per countdown expiry while phase keeps
     * rising.
     */
    private static synchronized void runPhase() {
        if (phase == 1) {
            randomMove();
        } else {
            AppState.sleepShort();
        }
    }

    /**
     * Plays a forced move after the countdown runs out: a random non-empty pit from 0..4 and a
     * random direction 0 or 1, started and sent like a tapped move. randomMoves starts at -1, so
     * calls one to eight play, and the ninth since the last initLayout leaves the round through
     * stopRound. Random.nextInt needs a positive bound, so at least one of pits 0..4 must hold a
     * count.
     */
    private static synchronized void randomMove() {
        randomMoves++;
        if (randomMoves > 7) {
            stopRound();
        } else {
            Random random = new Random();
            ArrayList<Integer> pips = nonZeroPips();
            int pip = pips.get(random.nextInt(pips.size()));
            int direction = random.nextInt(2);
            beginPlay(pip, direction);
            if (AppState.board.createScreen != null) {
                AppState.board.createScreen.sendMessage(buildPlayMessage(pip, direction));
            } else {
                if (AppState.board.joinScreen != null) {
                    AppState.board.joinScreen.sendMessage(buildPlayMessage(pip, direction));
                }
            }
        }
    }

    /**
     * Indices of pits 0..4 whose count is above 0, in ascending order; empty when the whole side
     * is empty.
     */
    private static synchronized ArrayList<Integer> nonZeroPips() {
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < PIP_BOARD_SIDE; i++) {
            if (pipCounts[i] > 0) {
                result.add(i);
            }
        }
        return result;
    }
}
