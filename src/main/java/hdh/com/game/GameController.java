/*
 * Runs one round of a two-player number-finding game on a 5×5 board. update is called once per
 * frame: it reads touch state from AppState.board and changes the static fields, and draw renders
 * from those same fields. update, reset and initLayout are synchronized on the class, while draw
 * is not. The host side (createScreen set) fills the board with 25 consecutive two-digit numbers,
 * hides one as the target and sends the board to the peer, then checks each guess against that
 * target and sends the outcome as a text message. initLayout must run before anything is drawn,
 * and reset, requestInit and resetRound schedule it again by setting needsInit.
 */
package hdh.com.game;

import android.annotation.SuppressLint;
import android.graphics.Rect;

import app.dravelia.CardRenderer;
import app.dravelia.Point;
import com.game.session.AppState;
import com.game.session.DebugUtil;

import java.util.ArrayList;
import java.util.Random;

public final class GameController {
    /**
     * True until initLayout completes. update checks it first, so the first frame after class
     * load, reset, requestInit or resetRound only rebuilds the layout and handles no input.
     */
    private static boolean needsInit = true;

    /**
     * These field initializers read AppState.screenWidth and screenHeight once, when the class
     * loads. initLayout recomputes each position it uses, so a later screen size takes effect only
     * after the next layout.
     */
    private static int menuX = AppState.screenWidth - 50;
    private static int menuY = AppState.screenHeight - 50 - 100;

    private static int soundX = 0;
    private static int soundY = AppState.screenHeight - 50 - 100;

    private static boolean soundEnabled = true;
    /**
     * The two-digit number being typed, 0 to 99. The tens digit is the previous key and the units
     * digit the last key. initLayout sets it back to 0.
     */
    private static int guess = 0;
    /**
     * Every Rect starts as the -1 corner placeholder, and initLayout replaces it before update
     * tests touches against it.
     */
    private static Rect guessRect = new Rect(-1, -1, -1, -1);

    private static boolean quitHovered = false;
    private static boolean yesHovered = false;
    private static boolean noHovered = false;
    private static boolean soundHovered = false;
    private static boolean exitHovered = false;
    /**
     * While true, the YES/NO dialog is active: exit, sound and play stop reacting to touchStart
     * and lastTouch, and draw hides the board.
     */
    private static boolean confirmingQuit = false;
    private static boolean playHovered = false;
    /**
     * Round over for this player because the target was found; set by setResult. It is separate
     * from AppState.gameOver, which marks the disconnect screen.
     */
    public static boolean gameOver = false;

    /**
     * Read only when gameOver is true. It chooses between the win and lose screens and, on
     * CONTINUE, the hostWon/hostLost values.
     */
    public static boolean playerWon = false;
    /**
     * This class only clears tied. draw shows YOU TIE when it is set and playerWon is false.
     */
    public static boolean tied = false;

    private static Rect soundRect = new Rect(-1, -1, -1, -1);
    private static Rect exitRect = new Rect(-1, -1, -1, -1);
    private static Rect quitRect = new Rect(-1, -1, -1, -1);
    private static Rect yesRect = new Rect(-1, -1, -1, -1);
    private static Rect noRect = new Rect(-1, -1, -1, -1);
    private static Rect playRect = new Rect(-1, -1, -1, -1);

    private static int confirmY = AppState.screenHeight / 4;
    private static int confirmX = AppState.screenWidth / 2;
    private static int yesX = AppState.screenWidth / 4;
    private static int yesY = AppState.screenHeight * 3 / 4;
    private static int noY = AppState.screenHeight * 3 / 4;
    private static int noX = AppState.screenWidth * 3 / 4;
    private static int quitX = AppState.screenWidth / 2;
    private static int quitY = AppState.screenHeight / 2;
    private static int disconnectY = AppState.screenHeight / 4;
    private static int disconnectX = AppState.screenWidth / 2;
    /**
     * Side length of one board cell. initLayout shrinks it so five rows fit above the number pad.
     */
    private static int cellSize = AppState.screenWidth / 5;
    /**
     * Board cell boxes, indexed row * 5 + column, filled by initLayout.
     */
    private static Rect[] cellRects = new Rect[25];
    /**
     * Digit key boxes. The index is the digit, with 0 to 4 in the upper row and 5 to 9 in the
     * lower row.
     */
    private static Rect[] numberRects = new Rect[10];
    /**
     * Five keys per row, so each key starts as one fifth of the screen width.
     */
    private static int numberWidth = AppState.screenWidth / (numberRects.length / 2);
    private static boolean continueHighlight = false;
    /**
     * Set after 90 minutes of play. It replaces the CONTINUE button with a warning and blocks the
     * rematch branch in update.
     */
    private static boolean longTimeWarning = false;
    private static int continueX = AppState.screenWidth / 2;
    private static int continueY = AppState.screenHeight / 3 * 2;
    private static int resultX = AppState.screenWidth / 2;
    private static int resultY = AppState.screenHeight / 3;
    private static int targetX = AppState.screenWidth / 2;
    private static int targetY = AppState.screenHeight / 4 * 3;
    private static Rect continueRect = new Rect(-1, -1, -1, -1);

    /**
     * The hidden number. It stays -1 until the host's initLayout picks one or setTarget stores
     * one.
     */
    private static int target = -1;

    /**
     * Worked out from the -1 placeholder guessRect; initLayout replaces it.
     */
    private static int playXValue = (guessRect.right + menuX) / 2;
    private static int playYValue = guessRect.top;

    /**
     * Animation frame suffixes that draw appends to "CRY" and "SMILE" to pick an emoji glyph.
     */
    private static String cryFrame = "0";
    private static String smileFrame = "0";
    /**
     * Start of the current one-second animation cycle. -1 makes the next frame start a new cycle.
     */
    private static long lastTickTime = -1L;
    /**
     * Raw list of connected users, refreshed from the active screen on each update and in
     * initLayout. Only its size is used here.
     */
    private static ArrayList userList = new ArrayList<>();

    /**
     * Board values in cell order. -1 marks the hidden target cell, which draw shows as a question
     * mark.
     */
    public static int[] chessmen = new int[25];
    /**
     * Corners of the area covering both rows of digit keys. initLayout moves them to sit above the
     * guess box.
     */
    private static Point rowStartPoint = new Point(0, AppState.screenHeight - 100);
    private static Point rowEndPoint = new Point(AppState.screenWidth, AppState.screenHeight - 100);

    /**
     * Called once per frame. The branch order sets the priority: first layout, then disconnect
     * (under two users, once), then the quit-only screen, then the waiting screen, and only then
     * the live game. For each button, touchStart or touchMove inside its rect sets the hover flag,
     * and lastTouch inside fires the action. resetTouch is called after each action so it fires
     * only once.
     */
    public static synchronized void update() {
        int i, state;
        // Starting with an empty list means that with neither screen present the size is 0, which
        // counts as fewer than two users.
        userList = new ArrayList<>();
        if (AppState.board.createScreen != null) {
            userList = AppState.board.createScreen.getUsers();
        } else if (AppState.board.joinScreen != null) {
            userList = AppState.board.joinScreen.getUsers();
        }
        // Layout comes first, so the disconnect check below never runs on the same frame as a
        // relayout.
        if (needsInit) {
            initLayout();
        } else if (userList.size() < 2 && !AppState.gameOver) {
            // Each branch after layout passes soundEnabled to AppState.playMusic on every frame.
            AppState.playMusic(soundEnabled);
            AppState.gameOver = true;
        } else if (AppState.gameOver && AppState.board != null) {
            AppState.playMusic(soundEnabled);
            // On the disconnect screen, QUIT is the only button checked.
            Point p = new Point(quitRect.left, quitRect.top), q = new Point(quitRect.right, quitRect.bottom);
            if (!Point.isInsideRect(AppState.board.touchStart, p, q)) {
                if (!Point.isInsideRect(AppState.board.touchMove, p, q)) {
                    quitHovered = false;
                } else {
                    quitHovered = true;
                }
            } else {
                quitHovered = true;
            }
            // A completed touch on QUIT clears the touch first. endGame then resets the round
            // state and finishes the active screen.
            if (Point.isInsideRect(AppState.board.lastTouch, p, q)) {
                DebugUtil.onFailure();
                AppState.board.resetTouch();
                endGame();
            }
        } else if (!AppState.showTimer && AppState.board != null) {
            AppState.playMusic(soundEnabled);
            // On the host, the round starts once board.items holds at least two entries, and
            // initLayout adds one of them. The host then sends the loading message and sets
            // showTimer, which moves later frames out of this waiting branch.
            if (AppState.board.createScreen != null) {
                if (AppState.board.items.size() >= 2) {
                    AppState.board.createScreen.sendMessage(" hdh_LOADING_IS_DONE_hdh");
                    AppState.showTimer = true;
                }
            }
            // While waiting, only the exit button and, once it is tapped, the YES/NO dialog accept
            // input.
            Point p = new Point(exitRect.left, exitRect.top), q = new Point(exitRect.right, exitRect.bottom);
            if (!confirmingQuit && Point.isInsideRect(AppState.board.touchStart, p, q) || Point.isInsideRect(AppState.board.touchMove, p, q)) {
                exitHovered = true;
            } else if (!confirmingQuit) {
                exitHovered = false;
            }
            // The dialog opens only from the closed state, so tapping exit while it is open does
            // nothing.
            if (!confirmingQuit && Point.isInsideRect(AppState.board.lastTouch, p, q)) {
                confirmingQuit = true;
                AppState.board.resetTouch();
            }
            // YES ends the game the same way the QUIT button does; NO only closes the dialog.
            if (confirmingQuit) {
                p.set(yesRect.left, yesRect.top);
                q.set(yesRect.right, yesRect.bottom);
                if (!Point.isInsideRect(AppState.board.touchStart, p, q)) {
                    if (!Point.isInsideRect(AppState.board.touchMove, p, q)) {
                        yesHovered = false;
                    } else {
                        yesHovered = true;
                    }
                } else {
                    yesHovered = true;
                }
                if (Point.isInsideRect(AppState.board.lastTouch, p, q)) {
                    DebugUtil.onFailure();
                    AppState.board.resetTouch();
                    endGame();
                }
                p.set(noRect.left, noRect.top);
                q.set(noRect.right, noRect.bottom);
                if (!Point.isInsideRect(AppState.board.touchStart, p, q)) {
                    if (!Point.isInsideRect(AppState.board.touchMove, p, q)) {
                        noHovered = false;
                    } else {
                        noHovered = true;
                    }
                } else {
                    noHovered = true;
                }
                if (Point.isInsideRect(AppState.board.lastTouch, p, q)) {
                    DebugUtil.onFailure();
                    confirmingQuit = false;
                    AppState.board.resetTouch();
                }
            }
        } else if (AppState.board != null) {
            AppState.playMusic(soundEnabled);
            // p and q are reused as the corners of each button in turn.
            Point p = new Point(-1, -1), q = new Point(-1, -1);
            // The dialog is checked before the other buttons, because confirmingQuit locks those
            // buttons out while it is open.
            if (confirmingQuit) {
                p.set(yesRect.left, yesRect.top);
                q.set(yesRect.right, yesRect.bottom);
                if (!Point.isInsideRect(AppState.board.touchStart, p, q)) {
                    if (!Point.isInsideRect(AppState.board.touchMove, p, q)) {
                        yesHovered = false;
                    } else {
                        yesHovered = true;
                    }
                } else {
                    yesHovered = true;
                }
                if (Point.isInsideRect(AppState.board.lastTouch, p, q)) {
                    DebugUtil.onFailure();
                    AppState.board.resetTouch();
                    endGame();
                }
                p.set(noRect.left, noRect.top);
                q.set(noRect.right, noRect.bottom);
                if (!Point.isInsideRect(AppState.board.touchStart, p, q)) {
                    if (!Point.isInsideRect(AppState.board.touchMove, p, q)) {
                        noHovered = false;
                    } else {
                        noHovered = true;
                    }
                } else {
                    noHovered = true;
                }
                if (Point.isInsideRect(AppState.board.lastTouch, p, q)) {
                    DebugUtil.onFailure();
                    confirmingQuit = false;
                    AppState.board.resetTouch();
                }
            }
            // CONTINUE exists only on the host, after the round ends, with no dialog open and
            // before the 90-minute warning.
            if (AppState.board.createScreen != null && gameOver && !confirmingQuit && !longTimeWarning) {
                p.x = continueRect.left;
                p.y = continueRect.top;
                q.x = continueRect.right;
                q.y = continueRect.bottom;
                if (!Point.isInsideRect(AppState.board.touchStart, p, q)) {
                    if (!Point.isInsideRect(AppState.board.touchMove, p, q)) {
                        continueHighlight = false;
                    } else {
                        continueHighlight = true;
                    }
                } else {
                    continueHighlight = true;
                }
                if (Point.isInsideRect(AppState.board.lastTouch, p, q)) {
                    DebugUtil.onFailure();
                    AppState.board.resetTouch();
                    // The peer is told first, and the 150 ms pause comes before the local reset.
                    AppState.board.createScreen.sendMessage(" CONTINUE ");
                    try {
                        Thread.sleep(150);
                    } catch (Exception e) {
                    }
                    AppState.rematch = true;
                    // A winner comes back with hostLost false and hostWon true; a loser gets the
                    // opposite.
                    AppState.hostLost = playerWon ? false : true;
                    AppState.hostWon = playerWon ? true : false;
                    // reset sets needsInit, so the next update rebuilds the layout and, on the
                    // host, deals a new board.
                    reset();
                }
            }
            // soundRect is built at soundX/soundY around the on/off switch. exitRect is built at
            // menuX/menuY around the exit button. So this hit area toggles music, and the
            // exitRect one opens the quit confirmation.
            p.set(soundRect.left, soundRect.top);
            q.set(soundRect.right, soundRect.bottom);
            if (!confirmingQuit && Point.isInsideRect(AppState.board.touchStart, p, q) || Point.isInsideRect(AppState.board.touchMove, p, q)) {
                soundHovered = true;
            } else if (!confirmingQuit) {
                soundHovered = false;
            }
            if (!confirmingQuit && Point.isInsideRect(AppState.board.lastTouch, p, q)) {
                // soundEnabled is the music on/off flag. The switch drawn at
                // soundX/soundY shows it, and sound.soundEnabled is kept equal to it.
                soundEnabled = !soundEnabled;
                AppState.board.resetTouch();
                // The players are stopped first, then the new flag is copied to sound, then
                // playBackground is called with that flag already in place.
                AppState.sound.stopPlayers();
                AppState.sound.soundEnabled = soundEnabled;
                AppState.sound.playBackground();
            }
            p.set(exitRect.left, exitRect.top);
            q.set(exitRect.right, exitRect.bottom);
            if (!confirmingQuit && Point.isInsideRect(AppState.board.touchStart, p, q) || Point.isInsideRect(AppState.board.touchMove, p, q)) {
                exitHovered = true;
            } else if (!confirmingQuit) {
                exitHovered = false;
            }
            if (!confirmingQuit && Point.isInsideRect(AppState.board.lastTouch, p, q)) {
                confirmingQuit = true;
                AppState.board.resetTouch();
            }
            p.set(playRect.left, playRect.top);
            q.set(playRect.right, playRect.bottom);
            if (!confirmingQuit && Point.isInsideRect(AppState.board.touchStart, p, q) || Point.isInsideRect(AppState.board.touchMove, p, q)) {
                playHovered = true;
            } else if (!confirmingQuit) {
                playHovered = false;
            }
            // A play needs an open round and no dialog. The tap is consumed even when the guess is
            // rejected.
            if (!gameOver && !confirmingQuit && Point.isInsideRect(AppState.board.lastTouch, p, q)) {
                AppState.board.resetTouch();
                // Only two-digit numbers count as a play
                if (guess / 10 > 0) {
                    AppState.sound.playPlay();
                    // The host judges its own guess at once. The joining side does not judge: it
                    // sends the guess as a text message tagged with the play marker.
                    if (AppState.board.createScreen != null) {
                        // A match means the host found the target: setResult(1) marks a win here,
                        // and the peer receives the target with a losing message. A miss only
                        // plays thunder and vibrates, and guess is kept.
                        if (guess == target) {
                            setResult(1);
                            AppState.board.createScreen.sendMessage(" " + target + " You_Lose!!!");
                        } else {
                            AppState.sound.playThunder();
                            AppState.board.createScreen.vibrateDevice();
                        }
                    } else if (AppState.board.joinScreen != null) {
                        AppState.board.joinScreen.sendMessage(" " + guess + " hdh_send_play_hdh");
                    }
                } else {
                    // A one-digit guess, such as 7 typed as 0 then 7, is rejected with thunder and
                    // vibration on whichever screen is active.
                    AppState.sound.playThunder();
                    if (AppState.board.createScreen != null) {
                        AppState.board.createScreen.vibrateDevice();
                    } else if (AppState.board.joinScreen != null) {
                        AppState.board.joinScreen.vibrateDevice();
                    }
                }
            }
            // The row-area test filters first, and the loop then finds the key that was hit. The
            // touch is reset even when it lands in the 15-pixel gap between the two rows, so such
            // a tap does nothing.
            if (!gameOver && Point.isInsideRect(AppState.board.lastTouch, rowStartPoint, rowEndPoint)) {
                state = 0;
                // state stops the loop at the first key containing the touch. With guess 47,
                // pressing 2 gives 47 % 10 * 10 + 2 = 72, so only the last two keys count.
                for (i = 0; state == 0 && i < numberRects.length; ++i) {
                    p.set(numberRects[i].left, numberRects[i].top);
                    q.set(numberRects[i].right, numberRects[i].bottom);
                    if (Point.isInsideRect(AppState.board.lastTouch, p, q)) {
                        // Shift the last digit left and append the pressed one
                        guess = guess % 10 * 10 + i;
                        AppState.sound.playSelect();
                        state = 1;
                    }
                }
                AppState.board.resetTouch();
            }
            // 90 minutes of play
            if (gameOver && !longTimeWarning && System.currentTimeMillis() - AppState.startTime > 90 * 60 * 1000) {
                longTimeWarning = true;
            }
            // Frames cycle over one second: the cry face changes at 500 ms, and the smile face at
            // 333 and 666 ms. For example, 700 ms into a cycle gives cry frame 1 and smile frame
            // 2. Past 1000 ms the cycle restarts at frame 0.
            if (lastTickTime == -1L) {
                lastTickTime = System.currentTimeMillis();
                cryFrame = "0";
                smileFrame = "0";
            } else if (System.currentTimeMillis() - lastTickTime > 1000L) {
                lastTickTime = System.currentTimeMillis();
                cryFrame = "0";
                smileFrame = "0";
            } else {
                if (System.currentTimeMillis() - lastTickTime <= 500L) {
                    cryFrame = "0";
                } else if (System.currentTimeMillis() - lastTickTime > 500L && System.currentTimeMillis() - lastTickTime <= 1000L) {
                    cryFrame = "1";
                }
                if (System.currentTimeMillis() - lastTickTime <= 333L) {
                    smileFrame = "0";
                } else if (System.currentTimeMillis() - lastTickTime > 333L && System.currentTimeMillis() - lastTickTime <= 666L) {
                    smileFrame = "1";
                } else if (System.currentTimeMillis() - lastTickTime > 666L && System.currentTimeMillis() - lastTickTime <= 1000L) {
                    smileFrame = "2";
                }
            }
        }
    }

    /**
     * Host-side check of a number picked by the peer; it does nothing on the joining side or after
     * the round ends. A match is a loss for the host, so setResult(0) runs and the peer receives
     * the target with a winning message. A miss sends the revert message.
     */
    public static synchronized void onOpponentPick(int pick) {
        if (AppState.board.createScreen != null && !gameOver) {
            if (pick == target) {
                setResult(0);
                AppState.board.createScreen.sendMessage(" " + target + " You_Win!!!");
            } else {
                AppState.board.createScreen.sendMessage(" hdh_send_revert_hdh");
            }
        }
    }

    /**
     * Renders from the state that update leaves, reading the same static fields without
     * synchronization, and draws nothing until initLayout has run. The board view is drawn only in
     * a running round. The disconnect screen, the quit dialog and the waiting screen follow as
     * alternatives to one another.
     */
    public static void draw() {
        int i;
        if (!needsInit) {
            if (AppState.showTimer && !confirmingQuit && !AppState.gameOver) {
                // The switch picture follows soundEnabled and is drawn pressed while soundHovered
                // is set.
                if (soundHovered) {
                    if (soundEnabled) {
                        CardRenderer.drawOnOffSwitch(
                            AppState.board.backgroundBitmap,
                            AppState.board.buttonRects,
                            soundX,
                            soundY,
                            true
                        );
                    } else {
                        CardRenderer.drawOffSwitch(
                            AppState.board.backgroundBitmap,
                            AppState.board.buttonRects,
                            soundX,
                            soundY,
                            true
                        );
                    }
                } else {
                    if (soundEnabled) {
                        CardRenderer.drawOnOffSwitch(
                            AppState.board.backgroundBitmap,
                            AppState.board.buttonRects,
                            soundX,
                            soundY,
                            false
                        );
                    } else {
                        CardRenderer.drawOffSwitch(
                            AppState.board.backgroundBitmap,
                            AppState.board.buttonRects,
                            soundX,
                            soundY,
                            false
                        );
                    }
                }
                // The inner test repeats the outer conditions, so inside this block exitHovered
                // alone chooses the pressed or plain button.
                if (exitHovered && !confirmingQuit && !AppState.gameOver) {
                    CardRenderer.drawExitButton(
                        AppState.board.backgroundBitmap,
                        AppState.board.buttonRects,
                        menuX,
                        menuY,
                        true
                    );
                } else if (!confirmingQuit && !AppState.gameOver) {
                    CardRenderer.drawExitButton(
                        AppState.board.backgroundBitmap,
                        AppState.board.buttonRects,
                        menuX,
                        menuY,
                        false
                    );
                }
                // Splits the two digits across the halves of guessRect, so 47 shows "4" and "7",
                // and 5 shows "0" and "5".
                Rect r = new Rect(guessRect.left, guessRect.top, (guessRect.right + guessRect.left) / 2, guessRect.bottom);
                CardRenderer.drawGlyphInRectRight(
                    AppState.board.fontBitmap,
                    AppState.board.glyphRects,
                    String.valueOf(guess / 10),
                    r
                );
                r.set((guessRect.right + guessRect.left) / 2, guessRect.top, guessRect.right, guessRect.bottom);
                CardRenderer.drawGlyphInRectRight(
                    AppState.board.fontBitmap,
                    AppState.board.glyphRects,
                    String.valueOf(guess % 10),
                    r
                );
                // Digit keys are drawn with their right edge pulled in 15 pixels, and they are
                // hidden once the round ends.
                for (i = 0; i < numberRects.length && !gameOver; ++i) {
                    r.set(numberRects[i].left, numberRects[i].top, numberRects[i].right - 15, numberRects[i].bottom);
                    CardRenderer.drawGlyphInRectRight(
                        AppState.board.fontBitmap,
                        AppState.board.glyphRects,
                        String.valueOf(i),
                        r
                    );
                }
                // PLAY is centred midway between the right edge of the guess box and the exit
                // button's x, at the top of the guess box.
                if (playHovered && !gameOver) {
                    CardRenderer.drawTextCenteredX(
                        AppState.board.fontPressBitmap,
                        AppState.board.glyphRects,
                        "PLAY",
                        playXValue,
                        playYValue
                    );
                } else if (!gameOver) {
                    CardRenderer.drawTextCenteredX(
                        AppState.board.fontBitmap,
                        AppState.board.glyphRects,
                        "PLAY",
                        playXValue,
                        playYValue
                    );
                }
                Point p = new Point(-1, -1), q = new Point(-1, -1);
                // Grid lines are drawn at 1 to 5 times cellSize and span 5 * cellSize. The first
                // loop draws the horizontal lines and the second the vertical ones.
                for (i = 0; i < 5; ++i) {
                    p.set(0, cellSize * (i + 1));
                    q.set(cellSize * 5, cellSize * (i + 1));
                    CardRenderer.drawSegment(p, q);
                }
                for (i = 0; i < 5; ++i) {
                    p.set(cellSize * (i + 1), 0);
                    q.set(cellSize * (i + 1), cellSize * 5);
                    CardRenderer.drawSegment(p, q);
                }
                // Each value is split like the guess: 56 shows 5 in the left half of its cell and
                // 6 in the right half.
                for (i = 0; chessmen != null && i < chessmen.length; ++i) {
                    if (chessmen[i] != -1) {
                        r.set(cellRects[i].left, cellRects[i].top, (cellRects[i].right + cellRects[i].left) / 2, cellRects[i].bottom);
                        CardRenderer.drawGlyphInRectInset(
                            AppState.board.fontBitmap,
                            AppState.board.glyphRects,
                            String.valueOf(chessmen[i] / 10),
                            r
                        );
                        r.set((cellRects[i].right + cellRects[i].left) / 2, cellRects[i].top, cellRects[i].right, cellRects[i].bottom);
                        CardRenderer.drawGlyphInRectShrink(
                            AppState.board.fontBitmap,
                            AppState.board.glyphRects,
                            String.valueOf(chessmen[i] % 10),
                            r
                        );
                    } else {
                        // The hidden target cell holds -1 and shows a centred question mark.
                        r.set(cellRects[i].left, cellRects[i].top, cellRects[i].right, cellRects[i].bottom);
                        CardRenderer.drawGlyphInRectCentered(
                            AppState.board.fontPressBitmap,
                            AppState.board.glyphRects,
                            "?",
                            r
                        );
                    }
                }
                // The result text and the emoji are drawn over the board, and the emoji uses the
                // frame chosen by update.
                if (gameOver) {
                    if (playerWon) {
                        CardRenderer.drawBoxedTextCenteredX(
                            AppState.board.fontBitmap,
                            AppState.board.glyphRects,
                            "YOU WIN!!!",
                            resultX,
                            resultY
                        );
                        CardRenderer.drawGlyphCentered(
                            AppState.board.emoBitmap,
                            AppState.board.emoRects,
                            AppState.screenWidth / 2,
                            "SMILE" + smileFrame,
                            CardRenderer.emojiScale * 3
                        );
                    } else if (tied) {
                        CardRenderer.drawBoxedTextCenteredX(
                            AppState.board.fontBitmap,
                            AppState.board.glyphRects,
                            "YOU TIE!!!",
                            resultX,
                            resultY
                        );
                        CardRenderer.drawGlyphCentered(
                            AppState.board.emoBitmap,
                            AppState.board.emoRects,
                            AppState.screenWidth / 2,
                            "SMILE" + smileFrame,
                            CardRenderer.emojiScale * 3
                        );
                    } else {
                        CardRenderer.drawBoxedTextCenteredX(
                            AppState.board.fontBitmap,
                            AppState.board.glyphRects,
                            "YOU LOSE!!!",
                            resultX,
                            resultY
                        );
                        CardRenderer.drawGlyphCentered(
                            AppState.board.emoBitmap,
                            AppState.board.emoRects,
                            AppState.screenWidth / 2,
                            "CRY" + cryFrame,
                            CardRenderer.emojiScale * 2
                        );
                    }
                    // The warning takes the CONTINUE slot. The joining side gets no button in that
                    // slot either way.
                    if (longTimeWarning) {
                        CardRenderer.drawBoxedTextCenteredX(
                            AppState.board.fontBitmap,
                            AppState.board.glyphRects,
                            "LONG TIME PLAY!!!",
                            continueX,
                            continueY
                        );
                    } else if (AppState.board.createScreen != null) {
                        if (continueHighlight) {
                            CardRenderer.drawBoxedTextCenteredX(
                                AppState.board.fontPressBitmap,
                                AppState.board.glyphRects,
                                "CONTINUE",
                                continueX,
                                continueY
                            );
                        } else {
                            CardRenderer.drawBoxedTextCenteredX(
                                AppState.board.fontBitmap,
                                AppState.board.glyphRects,
                                "CONTINUE",
                                continueX,
                                continueY
                            );
                        }
                    }
                    // The target is revealed once the round ends.
                    CardRenderer.drawBoxedTextCenteredX(
                        AppState.board.fontBitmap,
                        AppState.board.glyphRects,
                        String.valueOf(target),
                        targetX,
                        targetY
                    );
                }
            }
            // AppState.gameOver is tested before the dialog, so a disconnect replaces an open
            // YES/NO prompt with the QUIT screen.
            if (AppState.gameOver) {
                CardRenderer.drawTextCenteredX(
                    AppState.board.fontBitmap,
                    AppState.board.glyphRects,
                    "DISCONNECT!!!",
                    disconnectX,
                    disconnectY
                );
                if (quitHovered) {
                    CardRenderer.drawTextCenteredX(
                        AppState.board.fontPressBitmap,
                        AppState.board.glyphRects,
                        "QUIT",
                        quitX,
                        quitY
                    );
                } else {
                    CardRenderer.drawTextCenteredX(
                        AppState.board.fontBitmap,
                        AppState.board.glyphRects,
                        "QUIT",
                        quitX,
                        quitY
                    );
                }
            } else if (confirmingQuit) {
                // The title sits at a quarter of the screen height, and YES and NO sit at three
                // quarters, on the left and right quarter lines.
                CardRenderer.drawTextCenteredX(
                    AppState.board.fontBitmap,
                    AppState.board.glyphRects,
                    "QUIT - ARE YOU SURE???",
                    confirmX,
                    confirmY
                );
                if (yesHovered) {
                    CardRenderer.drawTextCenteredX(
                        AppState.board.fontPressBitmap,
                        AppState.board.glyphRects,
                        "YES",
                        yesX,
                        yesY
                    );
                } else {
                    CardRenderer.drawTextCenteredX(
                        AppState.board.fontBitmap,
                        AppState.board.glyphRects,
                        "YES",
                        yesX,
                        yesY
                    );
                }
                if (noHovered) {
                    CardRenderer.drawTextCenteredX(
                        AppState.board.fontPressBitmap,
                        AppState.board.glyphRects,
                        "NO",
                        noX,
                        noY
                    );
                } else {
                    CardRenderer.drawTextCenteredX(
                        AppState.board.fontBitmap,
                        AppState.board.glyphRects,
                        "NO",
                        noX,
                        noY
                    );
                }
            } else if (!AppState.showTimer) {
                // The waiting screen shows only this message and the exit button. The exit button
                // is drawn here because the round view above is skipped.
                CardRenderer.drawTextCenteredX(
                    AppState.board.fontBitmap,
                    AppState.board.glyphRects,
                    "WAITING FOR ANOTHER USER",
                    AppState.screenWidth / 2,
                    AppState.screenHeight / 3
                );
                if (exitHovered && !confirmingQuit && !AppState.gameOver) {
                    CardRenderer.drawExitButton(
                        AppState.board.backgroundBitmap,
                        AppState.board.buttonRects,
                        menuX,
                        menuY,
                        true
                    );
                } else if (!confirmingQuit && !AppState.gameOver) {
                    CardRenderer.drawExitButton(
                        AppState.board.backgroundBitmap,
                        AppState.board.buttonRects,
                        menuX,
                        menuY,
                        false
                    );
                }
            }
        }
    }

    /**
     * 1 marks a win and 0 a loss for this player. Any other value only ends the round and leaves
     * playerWon as it was. A host win also sets AppState.currentLevel to 0.
     */
    public static void setResult(int result) {
        gameOver = true;
        if (result == 1) {
            playerWon = true;
            AppState.sound.playResult(true);
        } else if (result == 0) {
            playerWon = false;
            AppState.sound.playResult(false);
        }
        if (result == 1 && AppState.board.createScreen != null) {
            AppState.currentLevel = 0;
        }
    }

    /**
     * Clears the round state and schedules a new layout for the next update. AppState.rematch,
     * hostLost and hostWon are left as they are; update's CONTINUE branch sets them just before
     * calling this.
     */
    public static synchronized void reset() {
        needsInit = true;
        if (AppState.board != null) {
            AppState.board.resetTouch();
        }
        gameOver = false;
        confirmingQuit = false;
        AppState.gameOver = false;
        tied = false;
        longTimeWarning = false;
        continueHighlight = false;
    }

    /**
     * Stores the hidden number without checking it. The host's initLayout overwrites it when it
     * deals a board.
     */
    public static void setTarget(int value) {
        target = value;
    }

    /**
     * Only sets the flag; the layout is rebuilt inside the next update call.
     */
    public static synchronized void requestInit() {
        needsInit = true;
    }

    /**
     * Clears the local flag only and leaves AppState.sound unchanged. The next initLayout copies
     * soundEnabled back from AppState.sound when that object is set.
     */
    public static void muteSound() {
        soundEnabled = false;
    }

    /**
     * Must run with AppState.board set, because board fields are read before any null check. The
     * steps depend on each other: guessRect before playXValue/playYValue, those before playRect,
     * and the pad height before cellSize.
     */
    @SuppressLint("NewApi")
    private static synchronized void initLayout() {
        int i, width, height;
        DebugUtil.onFailure();
        // The check is repeated inside this synchronized method, so a second caller that arrives
        // after a completed layout finds needsInit false and returns.
        if (needsInit) {
            menuX = AppState.screenWidth - 50;
            menuY = AppState.screenHeight - 50 - 100;
            // The exit button is a 50 by 50 box, 50 pixels in from the right edge, with its bottom
            // 100 pixels above the screen bottom.
            exitRect = new Rect(menuX, menuY, menuX + 50, menuY + 50);
            // The switch glyph height places the sound switch at the left edge, with its bottom
            // 100 pixels above the screen bottom.
            height = CardRenderer.scaledGlyphHeight(
                CardRenderer.toggleScale,
                AppState.board.buttonRects,
                "on"
            );
            soundY = AppState.screenHeight - height - 100;
            soundRect = new Rect(
                soundX,
                soundY,
                soundX + CardRenderer.scaledGlyphWidth(CardRenderer.toggleScale, AppState.board.buttonRects, "on"),
                soundY + CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale, AppState.board.buttonRects, "on")
            );
            // The guess box is square: at least 50 pixels, and at least as tall as the font's "@"
            // glyph. With a switch of 40 and an "@" of 100, the side is 100.
            if (height < 50) {
                height = 50;
            }
            if (height < CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "@")) {
                height = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "@");
            }
            // The box is centred horizontally with its bottom 100 pixels above the screen bottom.
            // On a 1000 by 2000 screen with side 100, it spans x 450 to 550 and y 1800 to 1900.
            guessRect = new Rect(
                AppState.screenWidth / 2 - height / 2,
                AppState.screenHeight - height - 100,
                AppState.screenWidth / 2 + height / 2,
                AppState.screenHeight - 100
            );
            guess = 0;
            playXValue = (guessRect.right + menuX) / 2;
            playYValue = guessRect.top;
            // Key width is a fifth of the screen, capped at 1.5 times the "@" height. Width 1000
            // and "@" 100 give min(200, 150) = 150.
            width = AppState.screenWidth / (numberRects.length / 2);
            width = Math.min(width, (int)(1.5 * CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "@")));
            numberWidth = width;
            // Height of the number pad plus the score row
            height += numberWidth * 2 + 15;
            // The pad sits directly on top of the guess box. In the example, height becomes 100 +
            // 300 + 15 = 415, so the pad spans y 1485 to 1800 and x 0 to 750.
            rowStartPoint = new Point(0, AppState.screenHeight - height - 100);
            rowEndPoint = new Point(
                rowStartPoint.x + width * (numberRects.length / 2),
                rowStartPoint.y + width * 2 + 15
            );
            // Upper-row keys hang from rowStartPoint.y and lower-row keys sit on rowEndPoint.y,
            // leaving a 15-pixel gap between them: y 1485 to 1635 and 1650 to 1800 in the example.
            for (i = 0; i < numberRects.length; ++i) {
                if (i < numberRects.length / 2) {
                    numberRects[i] = new Rect(
                        width * i,
                        rowStartPoint.y,
                        width * (i + 1),
                        width + rowStartPoint.y
                    );
                } else {
                    numberRects[i] = new Rect(
                        width * (i - numberRects.length / 2),
                        rowEndPoint.y - width,
                        width * (i - numberRects.length / 2 + 1),
                        rowEndPoint.y
                    );
                }
            }
            // Five cell rows must fit above the pad: min(1000 / 5, (2000 - 415 - 100) / 5) =
            // min(200, 297) = 200 in the example.
            cellSize = AppState.screenWidth / 5;
            cellSize = Math.min(cellSize, (AppState.screenHeight - height - 100) / 5);

            // The hover and result flags are cleared so a new round starts with nothing pressed.
            confirmingQuit = false;
            gameOver = false;
            quitHovered = false;
            yesHovered = false;
            noHovered = false;
            soundHovered = false;
            exitHovered = false;
            confirmingQuit = false;
            playHovered = false;
            playerWon = false;
            tied = false;
            // The sound object's flag replaces the local one, which undoes a muteSound call.
            if (AppState.sound != null) {
                soundEnabled = AppState.sound.soundEnabled;
                AppState.sound.playBackground();
            }
            if (AppState.board != null) {
                AppState.board.resetTouch();
            }
            confirmY = AppState.screenHeight / 4;
            confirmX = AppState.screenWidth / 2;
            yesX = AppState.screenWidth / 4;
            yesY = AppState.screenHeight * 3 / 4;
            noY = AppState.screenHeight * 3 / 4;
            noX = AppState.screenWidth * 3 / 4;
            quitX = AppState.screenWidth / 2;
            quitY = AppState.screenHeight / 2;
            disconnectY = AppState.screenHeight / 4;
            disconnectX = AppState.screenWidth / 2;
            // Hit boxes for the text buttons are as wide as the drawn text and centred on its x
            // position. They extend down from the text y by the tallest glyph height.
            int w = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "QUIT");
            height = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "QUIT");
            quitRect = new Rect(
                quitX - w / 2,
                quitY,
                quitX + w / 2,
                quitY + height
            );
            int yesHeight = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "YES");
            int yesWidth = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "YES");
            yesRect = new Rect(yesX - yesWidth / 2, yesY, yesX + yesWidth / 2, yesY + yesHeight);
            int noHeight = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "NO");
            int noWidth = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "NO");
            noRect = new Rect(noX - noWidth / 2, noY, noX + noWidth / 2, noY + noHeight);
            int playHeight = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "PLAY");
            int playWidth = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "PLAY");
            // playRect depends on playXValue and playYValue, which were computed above from
            // guessRect and menuX.
            playRect = new Rect(
                playXValue - playWidth / 2,
                playYValue,
                playXValue + playWidth / 2,
                playYValue + playHeight
            );
            AppState.gameOver = false;
            // Cells are laid out row by row from the top-left corner, on the same cellSize spacing
            // as the grid lines in draw.
            for (i = 0; i < 5; ++i) {
                for (int j = 0; j < 5; ++j) {
                    cellRects[i * 5 + j] = new Rect(
                        cellSize * j,
                        cellSize * i,
                        cellSize * (j + 1),
                        cellSize * (i + 1)
                    );
                }
            }
            // Only the host deals; on the joining side chessmen is left as it is.
            if (AppState.board.createScreen != null) {
                // Fill the board with 25 consecutive two-digit numbers, shuffle them and hide one as the target
                Random r = new Random();
                // begin ends up in 10..99, because draws below 10 are moved up by 10: 3 becomes
                // 13.
                int begin = r.nextInt(100);
                if (begin < 10) {
                    begin += 10;
                }
                boolean ascending = true;
                // Starting points from 75 upward count down so all 25 values stay two-digit: begin
                // 80 gives 80 down to 56, while begin 13 gives 13 up to 37.
                if (begin + 25 >= 100 && begin - 25 > 9) {
                    ascending = false;
                } else if (begin + 25 >= 100) {
                    begin = 50;
                }
                for (i = 0; i < 25; ++i) {
                    if (ascending) {
                        chessmen[i] = begin + i;
                    } else {
                        chessmen[i] = begin - i;
                    }
                }
                // The shuffle is 25 random pair swaps. A draw where both positions are equal swaps
                // nothing, and a value may move more than once.
                for (i = 0; i < chessmen.length; ++i) {
                    int pos1 = r.nextInt(chessmen.length);
                    int pos2 = r.nextInt(chessmen.length);
                    if (pos1 != pos2) {
                        int tmp = chessmen[pos1];
                        chessmen[pos1] = chessmen[pos2];
                        chessmen[pos2] = tmp;
                    }
                }
                // The cell chosen as the target keeps -1, so both the drawing and the sent board
                // hide its value.
                int randomIdx = r.nextInt(chessmen.length);
                target = chessmen[randomIdx];
                chessmen[randomIdx] = -1;
                AppState.sleep(150);
                // The board goes to the peer after a 150 ms pause, with the hidden cell sent as
                // -1.
                AppState.board.createScreen.sendMessage(buildChessmanMessage());
            }
            continueHighlight = false;
            longTimeWarning = false;
            continueX = AppState.screenWidth / 2;
            continueY = AppState.screenHeight / 3 * 2;
            resultX = AppState.screenWidth / 2;
            resultY = AppState.screenHeight / 3;
            targetX = AppState.screenWidth / 2;
            targetY = AppState.screenHeight / 4 * 3;
            int w0 = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "CONTINUE");
            int h0 = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "CONTINUE");
            continueRect = new Rect(
                continueX - w0 / 2,
                continueY,
                continueX + w0 / 2,
                continueY + h0
            );
            // userList is refreshed the same way as at the start of update.
            userList = new ArrayList<>();
            if (AppState.board.createScreen != null) {
                userList = AppState.board.createScreen.getUsers();
            } else if (AppState.board.joinScreen != null) {
                userList = AppState.board.joinScreen.getUsers();
            }
            cryFrame = "0";
            smileFrame = "0";
            lastTickTime = -1L;
            // Before the round starts, the joining side reports loading done to the host, and the
            // host records its own readiness as an entry in board.items, which update counts.
            if (!AppState.showTimer && AppState.board != null && AppState.board.joinScreen != null) {
                AppState.board.joinScreen.sendMessage(" hdh_LOADING_IS_DONE_hdh");
            } else if (!AppState.showTimer && AppState.board != null && AppState.board.createScreen != null) {
                AppState.board.items.add(true);
            }
            // Cleared last, so an exception above leaves needsInit set and the next update runs
            // the layout again.
            needsInit = false;
        }
    }

    /**
     * Like reset, but it also turns rematch, hostLost and hostWon off. It is used when leaving the
     * game.
     */
    private static synchronized void resetRound() {
        needsInit = true;
        if (AppState.board != null) {
            AppState.board.resetTouch();
        }
        gameOver = false;
        AppState.rematch = false;
        AppState.hostLost = false;
        AppState.hostWon = false;
        DebugUtil.onFailure();
        confirmingQuit = false;
        AppState.gameOver = false;
        tied = false;
    }

    /**
     * Writes the cells from last to first, each value after a space, then the tag. For a board of
     * 12, -1, 30, the text would read " 30 -1 12 hdh_send_chessman_hdh".
     */
    private static synchronized String buildChessmanMessage() {
        StringBuilder sb = new StringBuilder();
        for (int i = chessmen.length - 1; i >= 0; --i) {
            sb.append(" " + chessmen[i]);
        }
        return sb + " hdh_send_chessman_hdh";
    }

    /**
     * Shows the logo, clears the round and rematch state, then finishes whichever screen is
     * active. It reads AppState.board without a null check.
     */
    private static synchronized void endGame() {
        GameBoardView.showLogo();
        DebugUtil.onFailure();
        resetRound();
        if (AppState.board.createScreen != null) {
            AppState.board.createScreen.finish();
        } else if (AppState.board.joinScreen != null) {
            AppState.board.joinScreen.finish();
        }
    }

}
