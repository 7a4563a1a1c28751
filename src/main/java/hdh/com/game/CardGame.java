/*
 * Runs one networked game with a double-six set for two to four seats, with all of its state in
 * static fields that every method shares. Seat 0 is the host: in layoutBoard it shuffles and
 * deals, and it keeps every opponent hand in opponentHands. updateGame does one step per frame: it
 * lays the board out while needsLayout is set, then turns touches into plays, passes and menu
 * actions and runs the turn countdown; draw renders that same state and draws nothing until layout
 * is done. On the host, a client's play arrives in onTurnChanged, which checks it against the open
 * end, relays it through broadcastPlay, and decides the round end through finishIfEmpty,
 * finishIfHandEmpty and checkBlockedChain. Every play, pass, turn and deal travels as
 * space-separated text that ends in a fixed tag.
 */
package hdh.com.game;

import android.annotation.SuppressLint;
import android.graphics.Rect;

import com.game.session.AppState;
import com.game.session.DebugUtil;
import app.dravelia.CardRenderer;
import app.dravelia.Countdown;
import app.dravelia.GameTimer;
import app.dravelia.Point;
import app.dravelia.TimeValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

/**
 * Every member is static, so a process holds one game at a time. The synchronized methods lock on
 * the class, but draw takes no lock and reads the same fields.
 */
public final class CardGame {

    /**
     * Set once the countdown has been started for the local turn, so updateGame starts it only
     * once. stopThinking, layoutBoard, reset and resetRound clear it.
     */
    public static boolean thinkingStarted;
    /**
     * On the host it is true only when the local player is to move next. The countdown starts only
     * while it is true, and onGameEnd clears it.
     */
    public static boolean canPlay;
    /**
     * Wall-clock time of the last onGameEnd call.
     */
    public static long lastActionTime;
    /**
     * While true, updateGame only runs layoutBoard and draw renders nothing. It starts true, and
     * reset, resetRound and markNeedsLayout set it again.
     */
    private static boolean needsLayout;
    /**
     * The exit arrow, SKIP text, sound switch and countdown text sit right to left along the
     * bottom edge. The static block gives rough positions, and layoutBoard replaces them using
     * glyph sizes.
     */
    private static int arrowX;
    private static int arrowY;
    private static int skipX;
    private static int skipY;
    private static int soundX;
    private static int soundY;
    private static boolean soundEnabled;
    private static int timeX;
    private static int timeY;
    private static GameTimer clock;
    /**
     * Countdown for the local turn, built over clock. When its remaining value reads 0 minutes and
     * 0 seconds, a timeout pass follows.
     */
    private static Countdown thinkThread;
    /**
     * Counts the frames handled after the countdown reached zero. handleThinkTimeout passes only
     * when it is 1, so each timeout gives at most one pass.
     */
    private static int thinkTicks;
    /**
     * Pressed flags are true while the current touch start or move lies inside the control, and
     * draw then uses the pressed font for it.
     */
    private static boolean frontPressed;
    private static boolean backPressed;
    private static boolean skipPressed;
    private static boolean quitHovered;
    private static boolean yesHovered;
    private static boolean noHovered;
    /**
     * Copied each frame from the lock state of the create or join screen; a locked screen means
     * the local player is to move.
     */
    private static boolean myTurn;
    private static boolean soundHovered;
    private static boolean exitHovered;
    /**
     * While the quit confirmation is open, the pile, hand, SKIP, sound and exit ignore taps, and
     * only YES and NO are tested.
     */
    private static boolean quitDialogOpen;
    /**
     * Marks the end of a local round. AppState.gameOver is separate: updateGame sets it when fewer
     * than two users remain, and draw shows it as DISCONNECT with a QUIT button.
     */
    public static boolean gameOver;
    public static boolean playerWon;
    /**
     * True when the last deal was a fresh match rather than a continued one. layoutBoard and
     * resetRound set it, and reset clears it.
     */
    public static boolean newRound;

    /**
     * Touch areas. A -1 rect from the static block only stands until layoutBoard sizes it from
     * glyph metrics.
     */
    private static Rect soundRect;
    private static Rect exitRect;
    private static Rect quitRect;
    private static Rect yesRect;
    private static Rect noRect;
    private static Rect skipRect;

    private static int quitTextX;

    private static int quitTextY;

    private static int yesX;

    private static int yesY;

    private static int noX;

    private static int noY;

    private static int quitButtonX;

    private static int quitButtonY;

    private static int disconnectX;

    private static int disconnectY;

    /**
     * Passes made this round. It starts at -1 after each layout, and passTurn raises it by one per
     * pass.
     */
    private static int passCount;

    private static boolean continueHovered;

    /**
     * Set after a round ends once more than 90 minutes have passed since AppState.startTime. It
     * replaces the CONTINUE button with a notice.
     */
    private static boolean longPlay;

    private static int continueX;

    private static int continueY;

    private static int winTextX;

    private static int winTextY;

    private static int resultIconX;

    private static Rect continueRect;
    /**
     * The local hand: seven slots, each encoded as top * 10 + bottom, with -1 once played. On the
     * host, layoutBoard fills it sorted ascending.
     */
    public static int[] cardValues;
    /**
     * cardYs and cardXs are indexed by visible position, not by cardValues index. cardXs is 0 for
     * a resting card and a quarter cell for a raised one.
     */
    public static int[] cardYs;
    public static int[] cardXs;
    /**
     * Host only: the hands of seats 1 to 3 at index seat - 1. A played card stays in its list as
     * -1.
     */
    private static ArrayList opponentHands;
    /**
     * The chain from its front end, index 0, to its back end. placedFlags runs parallel and
     * records whether each card was laid flipped.
     */
    private static ArrayList placedCards;
    private static ArrayList placedFlags;
    /**
     * Drop targets for playing the raised card at the front or the back of the chain; draw marks
     * both with "?".
     */
    private static Rect frontRect;
    private static Rect backRect;
    /**
     * Seat chosen to move first in the last deal, either at random or from AppState.currentLevel.
     */
    private static int winnerIndex;
    /**
     * Seat order of the users: index 0 is the host, and each client's send index is its seat minus
     * 1.
     */
    private static ArrayList playerNames;
    private static String myName;
    /**
     * Vertical offset of each of up to four seat rows; each row is at least two cells high.
     */
    private static int[] scoreOffsets;
    /**
     * scoreBaseX is where names are drawn; scoreX lies further left and holds the thinking icon,
     * the pass marker and the scores.
     */
    private static int scoreBaseX;
    private static int scoreX;

    /**
     * Seat whose turn it is, or -1. draw puts the thinking icon on this row.
     */
    private static int currentIndex;

    /**
     * Seat that passed last, marked "*" in draw. It is cleared once that seat is to move again.
     */
    private static int selectedIndex;

    /**
     * pileX is the front column of the pile and pileStartX the back column; layoutBoard resets
     * both.
     */
    private static int pileX;

    private static int pileStartX;

    /**
     * On the host, currentName is the seat to move and lastName the seat that last passed;
     * resendTurn and the kick path rebuild the turn from them.
     */
    private static String currentName;

    private static String lastName;

    /**
     * Animation frame suffixes for the emoji glyph names, recomputed each frame from
     * frameStartTime.
     */
    private static String thinkFrame;

    private static String smileFrame;

    private static long frameStartTime;
    /**
     * Scores of the last finished round, one entry per seat; see computeScores for the encoding.
     */
    public static ArrayList scoreList;

    static {

        lastActionTime = 0L;

        needsLayout = true;

        // Rough positions assume a 50 px button and a 100 px bottom margin, with 10 px between
        // controls; layoutBoard recomputes all of them.
        arrowX = AppState.screenWidth - 50;

        arrowY = AppState.screenHeight - 50 - 100;

        skipX = arrowX - 50 - 10;

        skipY = AppState.screenHeight - 50 - 100;

        soundX = skipX - 50 - 10;

        soundY = AppState.screenHeight - 50 - 100;

        soundEnabled = true;

        timeX = soundX - 50 - 10;

        timeY = AppState.screenHeight - 50 - 100;

        clock = new GameTimer();

        // The countdown shares clock with the TimeValue resets in updateGame and stopThinking.
        thinkThread = new Countdown(
                Objects.requireNonNull(clock), 40000L);

        thinkingStarted = false;

        canPlay = true;

        thinkTicks = 0;

        frontPressed = false;

        backPressed = false;

        skipPressed = false;

        quitHovered = false;

        yesHovered = false;

        noHovered = false;

        myTurn = false;

        soundHovered = false;

        exitHovered = false;

        quitDialogOpen = false;

        gameOver = false;

        playerWon = false;

        newRound = false;

        // A -1 rect holds until layout, and no control is reachable before then, since updateGame
        // only lays out while needsLayout is set.
        soundRect = new Rect(-1, -1, -1, -1);

        exitRect = new Rect(-1, -1, -1, -1);

        quitRect = new Rect(-1, -1, -1, -1);

        yesRect = new Rect(-1, -1, -1, -1);

        noRect = new Rect(-1, -1, -1, -1);

        skipRect = new Rect(-1, -1, -1, -1);

        quitTextX = AppState.screenWidth * 3 / 4;

        quitTextY = AppState.screenHeight / 2;

        yesX = AppState.screenWidth / 4;

        yesY = AppState.screenHeight / 4;

        noX = AppState.screenWidth / 4;

        noY = AppState.screenHeight * 3 / 4;

        quitButtonX = AppState.screenWidth / 2;

        quitButtonY = AppState.screenHeight / 2;

        disconnectX = AppState.screenWidth * 3 /4;

        disconnectY = AppState.screenHeight / 2;

        passCount = -1;

        continueHovered = false;

        longPlay = false;

        continueX = AppState.screenWidth / 3;

        continueY = AppState.screenHeight / 2;

        winTextX = AppState.screenWidth * 2 / 3;

        winTextY = AppState.screenHeight / 2;

        resultIconX = AppState.screenHeight / 2;

        continueRect = new Rect(-1, -1, -1, -1);

        // Seven slots per hand, the same count the host deals to each seat.
        cardValues = new int[7];

        cardYs = new int[7];

        cardXs = new int[7];

        opponentHands = new ArrayList();

        placedCards = new ArrayList();

        placedFlags = new ArrayList();

        frontRect = new Rect(-1, -1, -1, -1);

        backRect = new Rect(-1, -1, -1, -1);

        winnerIndex = -1;

        playerNames = new ArrayList();

        myName = "";

        // One offset per seat, so at most four rows are drawn.
        scoreOffsets = new int[4];

        // scoreBaseX is set first, and scoreX is taken 10 px to its left.
        scoreX = (scoreBaseX = AppState.screenWidth - 10) - 10;

        currentIndex = -1;

        selectedIndex = -1;

        pileX = (int)(CardRenderer.PIP_CELL_SIZE * 4.5);

        pileStartX = (int) CardRenderer.PIP_CELL_SIZE * 3;

        currentName = "";

        lastName = "";

        thinkFrame = "0";

        smileFrame = "0";

        frameStartTime = -1L;

        scoreList = new ArrayList();
    }

    /**
     * Builds the host's deal text for one client: each card of the hand followed by a space, then
     * the starting seat, then the tag. For example, hand [10, 32] with seat 2 gives " 10 32 2 "
     * followed by the tag.
     */
    private static synchronized String dealMessage(int index, ArrayList hand) {
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < hand.size(); ++i) {
            builder.append(hand.get(i) + " ");
        }

        return " " + builder + index + " hdh_send_MiniGames_hdh";
    }

    /**
     * Builds the round-end text: scores in reverse seat order, then the seat count, then the
     * result word. For example, scoreList [0, 153] with a win gives "  153 0 2 You_Win!!!", with
     * two leading spaces.
     */
    private static synchronized String endMessage(boolean win) {
        StringBuffer buffer = new StringBuffer();

        for(int i = scoreList.size() - 1; i >= 0; --i) {
            buffer.append(" " + scoreList.get(i));
        }

        return win ? " " + buffer + " " + scoreList.size() + " You_Win!!!" : " " + buffer + " " + scoreList.size() + " You_Lose!!!";
    }

    /**
     * Handles one frame of input in the first of five branches that applies: layout, fewer than
     * two users, the disconnect screen, the wait for every user to load, and play. A control is
     * shown pressed while touchStart or touchMove lies inside it, acts when lastTouch lies inside
     * it, and resetTouch is called once the action is handled.
     */
    public static synchronized void updateGame() {
        // The list is read again every frame, so seat numbers follow the screen's current users.
        playerNames = new ArrayList();
        if (AppState.board.createScreen != null) {
            playerNames = AppState.board.createScreen.getUsers();
        } else if (AppState.board.joinScreen != null) {
            playerNames = AppState.board.joinScreen.getUsers();
        }

        // A layout frame handles no input; taps count from the next frame on.
        if (needsLayout) {
            layoutBoard();
        } else if (playerNames.size() < 2 && !AppState.gameOver) {
            AppState.playMusic(soundEnabled);
            AppState.gameOver = true;
        } else {
            Point topLeft;
            Point bottomRight;
            // On the disconnect screen QUIT is the only control, and a tap on it returns to the
            // lobby.
            if (AppState.gameOver && AppState.board != null) {
                AppState.playMusic(soundEnabled);
                DebugUtil.onFailure();
                topLeft = new Point(quitRect.left, quitRect.top);
                bottomRight = new Point(quitRect.right, quitRect.bottom);
                if (!Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight) && !Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                    quitHovered = false;
                } else {
                    quitHovered = true;
                }

                if (Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                    returnToLobby();
                    AppState.board.resetTouch();
                }
            } else if (!AppState.showTimer && AppState.board != null) {
                AppState.playMusic(soundEnabled);
                if (AppState.board.createScreen != null) {
                    if (AppState.board.items.size() >= playerNames.size()) {
                        AppState.board.createScreen.sendMessage(" hdh_LOADING_IS_DONE_hdh");
                        AppState.showTimer = true;
                    }
                }

                topLeft = new Point(exitRect.left, exitRect.top);
                bottomRight = new Point(exitRect.right, exitRect.bottom);
                // Exit hover is updated only while the quit dialog is closed; with the dialog
                // open, the flag keeps its last value.
                if ((quitDialogOpen || !Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight)) && !Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                    if (!quitDialogOpen) {
                        exitHovered = false;
                    }
                } else {
                    exitHovered = true;
                }

                // Opening the dialog calls resetTouch, so the YES and NO tests just below don't
                // act on the same tap.
                if (!quitDialogOpen && Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                    quitDialogOpen = true;
                    AppState.board.resetTouch();
                }

                if (quitDialogOpen) {
                    topLeft.set(yesRect.left, yesRect.top);
                    bottomRight.set(yesRect.right, yesRect.bottom);
                    if (!Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight) && !Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                        yesHovered = false;
                    } else {
                        yesHovered = true;
                    }

                    if (Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                        DebugUtil.onFailure();
                        AppState.board.resetTouch();
                        returnToLobby();
                    }

                    topLeft.set(noRect.left, noRect.top);
                    bottomRight.set(noRect.right, noRect.bottom);
                    if (!Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight) && !Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                        noHovered = false;
                    } else {
                        noHovered = true;
                    }

                    if (Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                        DebugUtil.onFailure();
                        quitDialogOpen = false;
                        AppState.board.resetTouch();
                    }
                }
            } else if (AppState.board != null) {
                AppState.playMusic(soundEnabled);
                topLeft = new Point(-1, -1);
                bottomRight = new Point(-1, -1);
                // With the dialog open, YES leaves the match through returnToLobby and NO only
                // closes the dialog.
                if (quitDialogOpen) {
                    topLeft.set(yesRect.left, yesRect.top);
                    bottomRight.set(yesRect.right, yesRect.bottom);
                    if (!Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight) && !Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                        yesHovered = false;
                    } else {
                        yesHovered = true;
                    }

                    if (Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                        returnToLobby();
                        AppState.board.resetTouch();
                    }

                    topLeft.set(noRect.left, noRect.top);
                    bottomRight.set(noRect.right, noRect.bottom);
                    if (!Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight) && !Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                        noHovered = false;
                    } else {
                        noHovered = true;
                    }

                    if (Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                        quitDialogOpen = false;
                        AppState.board.resetTouch();
                    }
                }

                // Only the host sees CONTINUE: after a round ends, with the dialog closed and
                // before the 90-minute limit.
                if (AppState.board.createScreen != null && gameOver && !quitDialogOpen && !longPlay) {
                    topLeft.x = continueRect.left;
                    topLeft.y = continueRect.top;
                    bottomRight.x = continueRect.right;
                    bottomRight.y = continueRect.bottom;
                    if (Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight) || Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                        continueHovered = true;
                    } else {
                        continueHovered = false;
                    }

                    if (Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                        DebugUtil.onFailure();
                        AppState.board.resetTouch();
                        // CONTINUE is sent before reset() so the next layout redeals. rematch
                        // marks the match as continued, and a host win makes seat 0 start.
                        AppState.board.createScreen.sendMessage(" CONTINUE ");
                        AppState.sleep(150L);
                        AppState.rematch = true;
                        if (playerWon) {
                            AppState.currentLevel = 0;
                        }

                        reset();
                    }
                }

                // && binds tighter than ||, so either screen being locked counts as the local
                // turn.
                if (AppState.board.createScreen != null && AppState.board.createScreen.isLocked() || AppState.board.joinScreen != null && AppState.board.joinScreen.isLocked()) {
                    myTurn = true;
                } else {
                    myTurn = false;
                }

                // The countdown starts once per local turn, and only when the local seat matches
                // currentIndex, which keeps a stale lock from starting it.
                if (!gameOver && thinkThread != null && !thinkingStarted && myTurn && thinkTicks == 0 && canPlay && playerNames.indexOf(myName) == currentIndex) {
                    thinkThread.start();
                    thinkingStarted = true;
                    AppState.sound.playDing();
                    AppState.sleepShort();
                } else if (!gameOver && thinkThread != null && !myTurn && thinkTicks == 0) {
                    thinkThread.remaining = new TimeValue(Objects.requireNonNull(clock), -1L, -1L);
                } else if (!gameOver && thinkThread != null && thinkThread.remaining != null && thinkThread.remaining.getMinutes() == 0L && thinkThread.remaining.getSeconds() == 0L && thinkingStarted && myTurn) {
                    handleThinkTimeout();
                    ++thinkTicks;
                } else if (!gameOver && !myTurn) {
                    thinkTicks = 0;
                }

                // The sound switch follows the same hover rule as exit, and a tap flips
                // soundEnabled, stops the players and starts the background sound with the new
                // setting.
                topLeft.set(soundRect.left, soundRect.top);
                bottomRight.set(soundRect.right, soundRect.bottom);
                if ((quitDialogOpen || !Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight)) && !Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                    if (!quitDialogOpen) {
                        soundHovered = false;
                    }
                } else {
                    soundHovered = true;
                }

                if (!quitDialogOpen && Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                    soundEnabled = !soundEnabled;
                    AppState.board.resetTouch();
                    AppState.sound.stopPlayers();
                    AppState.sound.soundEnabled = soundEnabled;
                    AppState.sound.playBackground();
                }

                topLeft.set(exitRect.left, exitRect.top);
                bottomRight.set(exitRect.right, exitRect.bottom);
                if ((quitDialogOpen || !Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight)) && !Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                    if (!quitDialogOpen) {
                        exitHovered = false;
                    }
                } else {
                    exitHovered = true;
                }

                if (!quitDialogOpen && Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                    quitDialogOpen = true;
                    AppState.board.resetTouch();
                }

                // SKIP only shows pressed on the local turn. Outside it, and with the dialog open,
                // the flag keeps its last value.
                topLeft.set(skipRect.left, skipRect.top);
                bottomRight.set(skipRect.right, skipRect.bottom);
                if (gameOver || !myTurn || quitDialogOpen || !Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight) && !Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                    if (!gameOver && myTurn && !quitDialogOpen) {
                        skipPressed = false;
                    }
                } else {
                    skipPressed = true;
                }

                // A tap on SKIP or a drop target outside the local turn is reset, so it does not
                // reach the hand search below.
                if (!gameOver && !myTurn && !quitDialogOpen && Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                    AppState.board.resetTouch();
                } else if (!gameOver && myTurn && !quitDialogOpen && Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                    passTurn();
                    AppState.board.resetTouch();
                }

                // Played cards are the -1 slots. Because draw packs the rest of the hand into the
                // first slots, slots 0 to 6 - playedCount are the visible ones.
                int playedCount = 0;
                for(int slot = 0; !gameOver && slot < cardValues.length; ++slot) {
                    if (cardValues[slot] == -1) {
                        ++playedCount;
                    }
                }

                topLeft.set(frontRect.left, frontRect.top);
                bottomRight.set(frontRect.right, frontRect.bottom);
                if (gameOver || !myTurn || quitDialogOpen || !Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight) && !Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                    if (!gameOver && myTurn && !quitDialogOpen) {
                        frontPressed = false;
                    }
                } else {
                    frontPressed = true;
                }

                if (!gameOver && !myTurn && !quitDialogOpen && Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                    AppState.board.resetTouch();
                } else if (!gameOver && myTurn && !quitDialogOpen && Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                    // Play the single raised card at the front of the chain; resolveSelection
                    // checks it against the front open end.
                    resolveSelection(true, playedCount);
                }

                topLeft.set(backRect.left, backRect.top);
                bottomRight.set(backRect.right, backRect.bottom);
                if (gameOver || !myTurn || quitDialogOpen || !Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight) && !Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                    if (!gameOver && myTurn && !quitDialogOpen) {
                        backPressed = false;
                    }
                } else {
                    backPressed = true;
                }

                if (!gameOver && !myTurn && !quitDialogOpen && Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                    AppState.board.resetTouch();
                } else if (!gameOver && myTurn && !quitDialogOpen && Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                    // Same as the front target, but against the back open end.
                    resolveSelection(false, playedCount);
                }

                // The search runs from the highest visible slot downwards. Each hit box is two
                // cells wide and one cell tall, starting at the slot's position.
                int cardSlot = cardXs.length - 1 - playedCount;
                boolean searching = true;

                // A tapped card in the hand toggles between raised and resting.
                while(!gameOver && !quitDialogOpen && AppState.board.lastTouch.x != -1 && AppState.board.lastTouch.y != -1 && cardSlot >= 0 && searching) {
                    topLeft.set(cardXs[cardSlot], cardYs[cardSlot]);
                    bottomRight.set(cardXs[cardSlot] + (int) CardRenderer.PIP_CELL_SIZE * 2, cardYs[cardSlot] + (int) CardRenderer.PIP_CELL_SIZE);
                    if (Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                        AppState.board.resetTouch();
                        searching = false;
                        AppState.sound.playSelect();
                        // Toggles the raise, so tapping a card twice lowers it again. With a 40 px
                        // cell a raised card sits 10 px to the right.
                        if (cardXs[cardSlot] == 0) {
                            cardXs[cardSlot] = (int)(CardRenderer.PIP_CELL_SIZE / 4.0F);
                        } else {
                            cardXs[cardSlot] = 0;
                        }
                    } else {
                        --cardSlot;
                    }
                }

                // 1000 * 60 * 90 ms is 90 minutes. It is checked only after a round has ended, so
                // the notice replaces CONTINUE on the result screen.
                if (gameOver && !longPlay && System.currentTimeMillis() - AppState.startTime > 1000L * 60L * 90L) {
                    longPlay = true;
                }

                if (selectedIndex != -1 && selectedIndex == currentIndex) {
                    selectedIndex = -1;
                }

                // Frames cycle each second. thinkFrame is "0" for the first 500 ms and "1" after
                // that; smileFrame steps through "0", "1" and "2" in thirds. At 700 ms, for
                // example, they are "1" and "2".
                if (frameStartTime == -1L) {
                    frameStartTime = System.currentTimeMillis();
                    thinkFrame = "0";
                    smileFrame = "0";
                } else if (System.currentTimeMillis() - frameStartTime > 1000L) {
                    frameStartTime = System.currentTimeMillis();
                    thinkFrame = "0";
                    smileFrame = "0";
                } else {
                    if (System.currentTimeMillis() - frameStartTime <= 500L) {
                        thinkFrame = "0";
                    } else if (System.currentTimeMillis() - frameStartTime > 500L && System.currentTimeMillis() - frameStartTime <= 1000L) {
                        thinkFrame = "1";
                    }

                    if (System.currentTimeMillis() - frameStartTime <= 333L) {
                        smileFrame = "0";
                    } else if (System.currentTimeMillis() - frameStartTime > 333L && System.currentTimeMillis() - frameStartTime <= 666L) {
                        smileFrame = "1";
                    } else if (System.currentTimeMillis() - frameStartTime > 666L && System.currentTimeMillis() - frameStartTime <= 1000L) {
                        smileFrame = "2";
                    }
                }
            }

        }
    }

    /**
     * Ends the local round: 1 marks a win and 0 a loss. Any other value still ends the round but
     * leaves playerWon and the sound alone. A host win stores seat 0 in currentLevel, and the next
     * continued deal starts from that seat.
     */
    public static synchronized void onGameEnd(int result) {
        lastActionTime = System.currentTimeMillis();
        gameOver = true;
        if (result == 1) {
            playerWon = true;
            AppState.sound.playResult(true);
        } else if (result == 0) {
            playerWon = false;
            AppState.sound.playResult(false);
        }

        canPlay = false;
        if (result == 1 && AppState.board.createScreen != null) {
            AppState.currentLevel = 0;
        }

    }

    /**
     * Moves the turn to the named seat. A name not in playerNames gives -1, and draw then shows no
     * thinking icon.
     */
    public static synchronized void setCurrentPlayer(String name) {
        currentIndex = playerNames.indexOf(name);
        if (currentIndex == selectedIndex) {
            selectedIndex = -1;
        }

    }

    /**
     * Sets the turn seat and the "*" seat together, with no check that they differ.
     */
    public static synchronized void selectPlayer(String name, int selected) {
        currentIndex = playerNames.indexOf(name);
        selectedIndex = selected;
    }

    /**
     * Applies a play sent by the host. nextName becomes the seat to move. A card of -1 is a pass
     * that marks playerName with "*". Any other card is added at the chosen end of the chain with
     * its flip flag, and no match check is made here.
     */
    public static synchronized void onCardPlayed(String nextName, String playerName, boolean toFront, int card, boolean flipped) {
        DebugUtil.onFailure();
        currentIndex = playerNames.indexOf(nextName);
        if (card == -1) {
            selectedIndex = playerNames.indexOf(playerName);
            AppState.sound.playSkip();
        } else {
            if (currentIndex == selectedIndex) {
                selectedIndex = -1;
            }

            if (toFront) {
                placedCards.add(0, card);
                placedFlags.add(0, flipped);
            } else {
                placedCards.add(card);
                placedFlags.add(flipped);
            }

            // The front target is moved only while it is still in the back column. Once
            // updateFrontRect has put it at pileX, it stays there for the round.
            if (frontRect.left != pileX) {
                updateFrontRect();
            }

            AppState.sound.playPlay();
        }

    }

    /**
     * Host handler for a play sent by a client. It finds the next seat, moves the turn lock, and
     * then relays a pass, or checks a card against the open end, accepting it or kicking the
     * sender. A card -1 means a pass.
     */
    public static synchronized void onTurnChanged(String playerName, boolean toFront, int card, boolean flipped) {
        DebugUtil.onFailure();
        String nextName;
        // The host checks nothing for an unknown sender, and clients skip this method entirely.
        if (AppState.board.createScreen != null && playerNames.indexOf(playerName) != -1) {
            // The seat after the last one wraps to the host, seat 0. With three users, for
            // example, a play by seat 2 hands the turn to the host.
            if (playerNames.indexOf(playerName) == playerNames.size() - 1) {
                nextName = myName;
            } else {
                nextName = (String) playerNames.get(playerNames.indexOf(playerName) + 1);
            }

            DebugUtil.onFailure();
            currentName = nextName;
            // Locking the host screen is what makes myTurn true on its next frame.
            if (nextName.equals(myName)) {
                canPlay = true;
                AppState.board.createScreen.lock();
            } else {
                canPlay = false;
                AppState.board.createScreen.setLocked(false);
            }

            // A pass is relayed, marks the sender with "*", and may end the round if nobody can
            // play.
            if (card == -1) {
                DebugUtil.onFailure();
                lastName = playerName;
                broadcastPlay(nextName, playerName, toFront, card, flipped);
                currentIndex = playerNames.indexOf(nextName);
                selectedIndex = playerNames.indexOf(playerName);
                AppState.sound.playSkip();
                checkBlockedChain();
            } else {
                if (currentIndex == selectedIndex) {
                    selectedIndex = -1;
                }

                // The open end uses the same rule as resolveSelection: the front card shows its
                // bottom if flipped and its top if not, and the back card the reverse.
                if (placedCards.size() > 0) {
                    int openEnd;
                    if (toFront) {
                        if ((Boolean) placedFlags.get(0)) {
                            openEnd = (Integer) placedCards.get(0) % 10;
                        } else {
                            openEnd = (Integer) placedCards.get(0) / 10;
                        }
                    } else if ((Boolean) placedFlags.get(placedCards.size() - 1)) {
                        openEnd = (Integer) placedCards.get(placedCards.size() - 1) / 10;
                    } else {
                        openEnd = (Integer) placedCards.get(placedCards.size() - 1) % 10;
                    }

                    // The play is accepted when either half of the card equals the open end on the
                    // chosen side. Otherwise that player (client index seat - 1) is kicked and the current
                    // turn is broadcast again.
                    if (!(openEnd == card % 10 && toFront) && !(openEnd == card / 10 && !toFront) && !(openEnd == card % 10 && !toFront) && !(openEnd == card / 10 && toFront)) {
                        DebugUtil.onFailure();
                        AppState.board.createScreen.kickPlayer(playerNames.indexOf(playerName) - 1);
                        // An out-of-range current seat falls back to seat 0 before its name is
                        // read.
                        if (currentIndex > playerNames.size() - 1) {
                            currentIndex = 0;
                        }

                        currentName = (String) playerNames.get(currentIndex);
                        selectedIndex = playerNames.indexOf(lastName);
                        if (currentIndex == selectedIndex) {
                            selectedIndex = -1;
                        }

                        // The turn is sent again, so play resumes from the recorded seat with the
                        // "*" marker as it was.
                        AppState.board.createScreen.sendMessage(turnMessage(currentName, selectedIndex));
                    } else {
                        // A valid play is relayed first and then recorded locally, which can end
                        // the round.
                        broadcastPlay(nextName, playerName, toFront, card, flipped);
                        recordPlacement(nextName, playerName, toFront, card, flipped);
                    }
                } else {
                    broadcastPlay(nextName, playerName, toFront, card, flipped);
                    recordPlacement(nextName, playerName, toFront, card, flipped);
                }
            }
        }

    }

    /**
     * Plays the local player's single raised card at one end. It maps the raised visible slot back
     * to its cardValues index, works out the open end, and places the card plainly, flipped, or
     * not at all with a refusal sound.
     */
    private static synchronized void resolveSelection(boolean toFront, int playedCount) {
        AppState.board.resetTouch();
        byte raisedCount = 0;
        byte raisedSlot = -1;

        int slot;
        for(slot = 0; slot < cardXs.length - playedCount; ++slot) {
            if (cardXs[slot] != 0) {
                ++raisedCount;
                raisedSlot = (byte)slot;
            }
        }

        // Exactly one card must be raised; with none or several, only the refusal sound plays.
        if (raisedCount == 1) {
            int visibleIndex = -1;
            int cardIndex = 0;

            // Mapping trace: for cardValues [10, -1, 32, ...] with raisedSlot 1, visibleIndex
            // reaches 1 after card 32 with cardIndex at 3, and the decrement gives index 2, which
            // is card 32.
            while(true) {
                if (cardIndex >= cardValues.length || visibleIndex == raisedSlot) {
                    --cardIndex;
                    // The first card of a round has no end to match and is placed unflipped.
                    if (placedCards.size() <= 0) {
                        cardXs[raisedSlot] = 0;
                        placeCard(toFront, cardIndex, false);
                    } else {
                        int openEnd;
                        if (toFront) {
                            if ((Boolean) placedFlags.get(0)) {
                                openEnd = (Integer) placedCards.get(0) % 10;
                            } else {
                                openEnd = (Integer) placedCards.get(0) / 10;
                            }
                        } else if ((Boolean) placedFlags.get(placedCards.size() - 1)) {
                            openEnd = (Integer) placedCards.get(placedCards.size() - 1) / 10;
                        } else {
                            openEnd = (Integer) placedCards.get(placedCards.size() - 1) % 10;
                        }

                        // Front end open at 3: card 53 matches with its bottom and is placed
                        // unflipped, now showing 5. Back end open at 4: card 64 matches only with
                        // its bottom, so it is placed flipped and shows 6.
                        if ((openEnd != cardValues[cardIndex] % 10 || !toFront) && (openEnd != cardValues[cardIndex] / 10 || toFront)) {
                            if ((openEnd == cardValues[cardIndex] % 10 && !toFront || openEnd == cardValues[cardIndex] / 10 && toFront)) {
                                cardXs[raisedSlot] = 0;
                                placeCard(toFront, cardIndex, true);
                            } else {
                                AppState.sound.playNo();
                            }
                        } else {
                            cardXs[raisedSlot] = 0;
                            placeCard(toFront, cardIndex, false);
                        }
                    }
                    break;
                }

                if (cardValues[cardIndex] != -1) {
                    ++visibleIndex;
                }

                ++cardIndex;
            }
        } else {
            AppState.sound.playNo();
        }

    }

    /**
     * Commits a local play: it adds the card to the chain, sends the play, marks the slot played,
     * stops the countdown, and on the host checks for the round end.
     */
    private static synchronized void placeCard(boolean toFront, int cardIndex, boolean flipped) {
        AppState.sound.playPlay();
        String message;
        if (toFront) {
            placedCards.add(0, cardValues[cardIndex]);
            placedFlags.add(0, flipped);
        } else {
            placedCards.add(cardValues[cardIndex]);
            placedFlags.add(flipped);
        }

        if (frontRect.left != pileX) {
            updateFrontRect();
        }

        // Next seat is the local seat plus one, wrapping to 0 after the last seat.
        byte nextIndex = 0;
        if (playerNames.indexOf(myName) < playerNames.size() - 1) {
            nextIndex = (byte)(playerNames.indexOf(myName) + 1);
        }

        currentIndex = nextIndex;
        if (AppState.board.createScreen != null) {
            // The host is seat 0, so seat 1 is always next after it. The host then unlocks its
            // screen to end its turn.
            currentName = (String) playerNames.get(1);
            message = playMessage((String) playerNames.get(1), myName, toFront, cardValues[cardIndex], flipped);
            AppState.board.createScreen.sendMessage(message);
            canPlay = false;
            AppState.board.createScreen.setLocked(false);
        } else if (AppState.board.joinScreen != null) {
            // A client sends the play with empty name fields.
            message = playMessage("", "", toFront, cardValues[cardIndex], flipped);
            AppState.board.joinScreen.sendMessage(message);
        }

        // The slot is set to -1 only after the message has read its value. draw then closes the
        // gap in the hand.
        cardValues[cardIndex] = -1;
        stopThinking();
        if (AppState.board.createScreen != null) {
            finishIfEmpty();
        }

    }

    /**
     * Spaces in the name become "~`%", so the name stays one space-separated field; "red fox" is
     * sent as "red~`%fox".
     */
    private static synchronized String thinkingMessage(String name) {
        name = name.replaceAll(" ", "~`%");
        return " " + name + " hdh_send_thinking_hdh";
    }

    /**
     * Turn text: the "*" seat, the escaped name of the seat to move, then the tag. For example,
     * seat 2 and "A" give " 2 A" followed by the tag.
     */
    private static synchronized String turnMessage(String name, int selected) {
        name = name.replaceAll(" ", "~`%");
        return " " + selected + " " + name + " hdh_send_turn_hdh";
    }

    /**
     * Play text: next name, player name, end flag, card and flip flag, separated by spaces. For
     * example, "A", "B", false, 53 and true give " A B false 53 true" followed by the tag; a pass
     * sends card -1.
     */
    private static synchronized String playMessage(String nextName, String playerName, boolean toFront, int card, boolean flipped) {
        nextName = nextName.replaceAll(" ", "~`%");
        playerName = playerName.replaceAll(" ", "~`%");
        return " " + nextName + " " + playerName + " " + toFront + " " + card + " " + flipped + " hdh_send_play_hdh";
    }

    /**
     * Renders from the state updateGame keeps, without the class lock. The board is drawn only
     * while showTimer is set, the dialog is closed and the connection is up; the disconnect
     * screen, the quit dialog or the waiting text are drawn afterwards.
     */
    public static void draw() {
        if (!needsLayout) {
            if (AppState.showTimer && !quitDialogOpen && !AppState.gameOver) {
                if (!gameOver && !AppState.gameOver && thinkThread != null && thinkThread.remaining != null && thinkingStarted && myTurn) {
                    CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, thinkThread.remaining.format(), timeX, timeY);
                }

                if (soundHovered) {
                    if (soundEnabled) {
                        CardRenderer.drawOnOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, soundX, soundY, true);
                    } else {
                        CardRenderer.drawOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, soundX, soundY, true);
                    }
                } else if (soundEnabled) {
                    CardRenderer.drawOnOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, soundX, soundY, false);
                } else {
                    CardRenderer.drawOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, soundX, soundY, false);
                }

                if (exitHovered && !quitDialogOpen && !AppState.gameOver) {
                    CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, arrowX, arrowY, true);
                } else if (!quitDialogOpen && !AppState.gameOver) {
                    CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, arrowX, arrowY, false);
                }

                if (!gameOver && skipPressed && myTurn) {
                    CardRenderer.drawTextRow(AppState.board.fontPressBitmap, AppState.board.glyphRects, "SKIP", skipX, skipY);
                } else if (!gameOver && myTurn) {
                    CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, "SKIP", skipX, skipY);
                }

                // Remaining cards are packed into the first slots, so positions follow visible
                // order. This is the layout the hand search in updateGame relies on.
                int handSlot = 0;

                for(int cardIndex = 0; cardIndex < cardValues.length; ++cardIndex) {
                    if (cardValues[cardIndex] != -1) {
                        int top = cardValues[cardIndex] / 10;
                        int bottom = cardValues[cardIndex] % 10;
                        CardRenderer.drawPipFrame(cardXs[handSlot], cardYs[handSlot], top, bottom);
                        ++handSlot;
                    }
                }

                // The users are read again here, because draw does not go through updateGame.
                playerNames = new ArrayList();
                if (AppState.board.createScreen != null) {
                    playerNames = AppState.board.createScreen.getUsers();
                } else if (AppState.board.joinScreen != null) {
                    playerNames = AppState.board.joinScreen.getUsers();
                }

                for(int seat = 0; seat < playerNames.size() && seat < scoreOffsets.length; ++seat) {
                    if (!((String)playerNames.get(seat)).equals(myName)) {
                        // A name wider than one row spacing is cut to fit, measured with the width
                        // of "@". With a 20 px glyph and 80 px rows, names keep their first 4
                        // characters.
                        int charWidth = CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "@");
                        int maxWidth = scoreOffsets[1] - scoreOffsets[0];
                        if (charWidth * ((String)playerNames.get(seat)).length() > maxWidth) {
                            String shortName = ((String)playerNames.get(seat)).substring(0, maxWidth / charWidth);
                            CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, shortName, scoreBaseX, scoreOffsets[seat]);
                        } else {
                            CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, (String)playerNames.get(seat), scoreBaseX, scoreOffsets[seat]);
                        }
                    } else {
                        CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, "ME", scoreBaseX, scoreOffsets[seat]);
                    }
                }

                // The THINKING icon marks the seat to move and "*" the seat that passed last. Both
                // are hidden after the round ends.
                if (currentIndex != -1 && !gameOver) {
                    CardRenderer.drawGlyphScaled(AppState.board.emoBitmap, AppState.board.emoRects, scoreX, scoreOffsets[currentIndex], "THINKING" + thinkFrame, CardRenderer.emojiScale);
                }

                if (selectedIndex != -1 && selectedIndex != currentIndex && !gameOver) {
                    CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, "*", scoreX, scoreOffsets[selectedIndex]);
                }

                // Back part of the pile, drawn upwards from the newest card.
                int pileIndex = placedCards.size() - 1;
                int pileY = (int)CardRenderer.PIP_CELL_SIZE * 6;
                boolean drawing = true;

                // A card that is not a double takes two cells. A double takes one cell, drawn a
                // cell lower and half a cell further left. When a card that is not a double would
                // start above the screen, the loop stops and leaves that card and older ones to
                // the front column.
                while(pileIndex >= 0 && pileY + CardRenderer.PIP_CELL_SIZE >= 0.0F && drawing) {
                    int top = (Integer)placedCards.get(pileIndex) / 10;
                    int bottom = (Integer)placedCards.get(pileIndex) % 10;
                    if (top != bottom) {
                        if (pileY < 0) {
                            drawing = false;
                        } else {
                            CardRenderer.drawPlacedCard(pileStartX, pileY, top, bottom, (Boolean)placedFlags.get(pileIndex));
                        }
                    } else {
                        pileY = (int)CardRenderer.PIP_CELL_SIZE + pileY;
                        CardRenderer.drawPipFrame(pileStartX - (int)(CardRenderer.PIP_CELL_SIZE / 2.0F), pileY, top, bottom);
                    }

                    if (drawing) {
                        pileY -= (int)CardRenderer.PIP_CELL_SIZE * 2;
                        --pileIndex;
                    }
                }

                // Front part of the pile, drawn downwards from the oldest card.
                int frontY = (int)CardRenderer.PIP_CELL_SIZE;
                boolean drawingFront = true;

                // The front column starts with the oldest card and stops before the cards the back
                // column drew. It also stops past seven cells for a card that is not a double and
                // past eight for a double.
                for(int front = 0; pileIndex >= front && drawingFront && placedCards.size() > front; ++front) {
                    int top = (Integer)placedCards.get(front) / 10;
                    int bottom = (Integer)placedCards.get(front) % 10;
                    if (top != bottom) {
                        if (frontY > (int)CardRenderer.PIP_CELL_SIZE * 7) {
                            drawingFront = false;
                        } else {
                            CardRenderer.drawPlacedCard(pileX, frontY, top, bottom, (Boolean)placedFlags.get(front));
                            frontY = (int)CardRenderer.PIP_CELL_SIZE * 2 + frontY;
                        }
                    } else if (frontY > (int)CardRenderer.PIP_CELL_SIZE * 8) {
                        drawingFront = false;
                    } else {
                        CardRenderer.drawPipFrame(pileX - (int)(CardRenderer.PIP_CELL_SIZE / 2.0F), frontY, top, bottom);
                        frontY = (int)CardRenderer.PIP_CELL_SIZE + frontY;
                    }
                }

                // Drop targets: "?" is drawn in each, pressed only on the local turn.
                CardRenderer.renderOutline(frontRect);
                CardRenderer.renderOutline(backRect);
                if (backPressed && myTurn) {
                    CardRenderer.drawTextInRect(AppState.board.fontPressBitmap, AppState.board.glyphRects, "?", backRect);
                } else {
                    CardRenderer.drawTextInRect(AppState.board.fontBitmap, AppState.board.glyphRects, "?", backRect);
                }

                if (frontPressed && myTurn) {
                    CardRenderer.drawTextInRect(AppState.board.fontPressBitmap, AppState.board.glyphRects, "?", frontRect);
                } else {
                    CardRenderer.drawTextInRect(AppState.board.fontBitmap, AppState.board.glyphRects, "?", frontRect);
                }

                // Result screen: the outcome text, an emoji, CONTINUE or the long-play notice for
                // the host, and each seat's score as points/cards; the entry 102, for example,
                // reads "10/2".
                if (gameOver) {
                    if (playerWon) {
                        CardRenderer.drawTextCenteredVertical(AppState.board.fontBitmap, AppState.board.glyphRects, "YOU WIN!!!", winTextX, winTextY);
                        CardRenderer.drawCenteredGlyph(AppState.board.emoBitmap, AppState.board.emoRects, resultIconX, "SMILE" + smileFrame, CardRenderer.emojiScale * 3.0F);
                    } else {
                        CardRenderer.drawTextCenteredVertical(AppState.board.fontBitmap, AppState.board.glyphRects, "YOU LOSE!!!", winTextX, winTextY);
                        CardRenderer.drawCenteredGlyph(AppState.board.emoBitmap, AppState.board.emoRects, resultIconX, "CRY" + thinkFrame, CardRenderer.emojiScale * 2.0F);
                    }

                    if (longPlay) {
                        CardRenderer.drawTextCenteredVertical(AppState.board.fontBitmap, AppState.board.glyphRects, "LONG TIME PLAY!!!", continueX, continueY);
                    } else if (AppState.board.createScreen != null) {
                        if (continueHovered) {
                            CardRenderer.drawTextCenteredVertical(AppState.board.fontPressBitmap, AppState.board.glyphRects, "CONTINUE", continueX, continueY);
                        } else {
                            CardRenderer.drawTextCenteredVertical(AppState.board.fontBitmap, AppState.board.glyphRects, "CONTINUE", continueX, continueY);
                        }
                    }

                    for(int seat = 0; seat < scoreList.size() && seat < scoreOffsets.length; ++seat) {
                        String score = (Integer)scoreList.get(seat) / 10 + "/" + (Integer)scoreList.get(seat) % 10;
                        CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, score, scoreX, scoreOffsets[seat]);
                    }
                }
            }

            // After a disconnect, only DISCONNECT and QUIT are drawn.
            if (AppState.gameOver) {
                if (AppState.board == null) {
                    DebugUtil.onFailure();
                }

                CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "DISCONNECT!!!", disconnectX, disconnectY);
                if (quitHovered) {
                    CardRenderer.drawTextCentered(AppState.board.fontPressBitmap, AppState.board.glyphRects, "QUIT", quitButtonX, quitButtonY);
                } else {
                    CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "QUIT", quitButtonX, quitButtonY);
                }
            } else if (quitDialogOpen) {
                CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "QUIT - ARE YOU SURE???", quitTextX, quitTextY);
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
                if (exitHovered && !quitDialogOpen && !AppState.gameOver) {
                    CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, arrowX, arrowY, true);
                } else if (!quitDialogOpen && !AppState.gameOver) {
                    CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, arrowX, arrowY, false);
                }
            }
        }

    }

    /**
     * Sets the seat to move and clears the "*" marker. layoutBoard uses it for the starting seat.
     */
    public static synchronized void setCurrentIndex(int index) {
        currentIndex = index;
        selectedIndex = -1;
    }

    /**
     * Asks for a new layout and clears the round flags, but keeps AppState.rematch. After
     * CONTINUE, the next layout therefore deals a continued match.
     */
    public static synchronized void reset() {
        needsLayout = true;
        AppState.score = 0;
        if (AppState.board != null) {
            AppState.board.resetTouch();
            if (AppState.board.createScreen != null) {
                AppState.board.createScreen.setLocked(false);
            }

            if (AppState.board.joinScreen != null) {
                AppState.board.joinScreen.setLocked(false);
            }
        }

        thinkingStarted = false;
        thinkTicks = 0;
        gameOver = false;
        newRound = false;
        quitDialogOpen = false;
        AppState.gameOver = false;
        canPlay = true;
        longPlay = false;
        continueHovered = false;
    }

    /**
     * An out-of-range index is ignored. Removal shifts later hands down one index.
     */
    public static synchronized void removeOpponentHand(int index) {
        if (index >= 0 && index < opponentHands.size()) {
            opponentHands.remove(index);
        }

    }

    /**
     * Records a play the host has accepted: it adds the card to the chain, sets that card to -1 in
     * the sender's tracked hand, and checks whether the sender's hand is now empty.
     */
    private static synchronized void recordPlacement(String nextName, String playerName, boolean toFront, int card, boolean flipped) {
        currentIndex = playerNames.indexOf(nextName);
        if (toFront) {
            placedCards.add(0, card);
            placedFlags.add(0, flipped);
        } else {
            placedCards.add(card);
            placedFlags.add(flipped);
        }

        if (frontRect.left != pileX) {
            updateFrontRect();
        }

        AppState.sound.playPlay();
        DebugUtil.onFailure();
        // Only seats 1 and up with a tracked hand are updated. The first entry equal to the card
        // is the one set to -1.
        if (playerNames.indexOf(playerName) > 0 && playerNames.indexOf(playerName) - 1 < opponentHands.size()) {
            int cardPosition = ((ArrayList)opponentHands.get(playerNames.indexOf(playerName) - 1)).indexOf(card);
            ((ArrayList)opponentHands.get(playerNames.indexOf(playerName) - 1)).set(cardPosition, -1);
            DebugUtil.onFailure();
            if (AppState.board.createScreen != null) {
                finishIfHandEmpty(playerNames.indexOf(playerName) - 1);
            }
        }

    }

    /**
     * Only the local flag changes. layoutBoard overwrites it from AppState.sound on the next
     * layout.
     */
    public static synchronized void muteSound() {
        soundEnabled = false;
    }

    // Each entry is points * 10 + remaining cards; the winner's entry stays 0.
    private static synchronized void computeScores(int winner) {
        // Index 0 is the host and index h + 1 is opponent hand h, so indices match seats. For
        // example, a host holding 32 and 41 has 3+2+4+1 = 10 points over 2 cards, stored as 102.
        scoreList = new ArrayList();
        int points;
        int count;
        if (winner != 0) {
            points = 0;
            count = 0;

            for(int slot = 0; slot < cardValues.length; ++slot) {
                if (cardValues[slot] != -1) {
                    points += cardValues[slot] / 10 + cardValues[slot] % 10;
                    ++count;
                }
            }
        } else {
            points = 0;
            count = 0;
        }

        scoreList.add(points * 10 + count);

        for(int hand = 0; hand < opponentHands.size(); ++hand) {
            if (winner != hand + 1) {
                points = 0;
                count = 0;

                for(int slot = 0; slot < ((ArrayList)opponentHands.get(hand)).size(); ++slot) {
                    if ((Integer)((ArrayList)opponentHands.get(hand)).get(slot) != -1) {
                        points = points + (Integer)((ArrayList)opponentHands.get(hand)).get(slot) / 10 + (Integer)((ArrayList)opponentHands.get(hand)).get(slot) % 10;
                        ++count;
                    }
                }
            } else {
                points = 0;
                count = 0;
            }

            scoreList.add(points * 10 + count);
        }

    }

    /**
     * Host relay to every client seat. Each seat gets the play text, except the sender, which gets
     * the thinking text naming the next seat. The host's own seat 0 is skipped.
     */
    private static synchronized void broadcastPlay(String nextName, String playerName, boolean toFront, int card, boolean flipped) {
        if (AppState.board.createScreen != null) {
            for(int seat = 1; seat < playerNames.size(); ++seat) {
                if (seat != playerNames.indexOf(playerName)) {
                    String playText = playMessage(nextName, playerName, toFront, card, flipped);
                    AppState.board.createScreen.sendMessageTo(playText, seat - 1);
                } else {
                    String thinkingText = thinkingMessage(nextName);
                    AppState.board.createScreen.sendMessageTo(thinkingText, seat - 1);
                }
            }

        }
    }

    /**
     * The next updateGame frame runs layoutBoard. On the host this deals again.
     */
    public static synchronized void markNeedsLayout() {
        needsLayout = true;
    }

    /**
     * When a client's tracked hand becomes empty, that client wins. The host loses, each client
     * gets its own win or loss text, and currentLevel stores the winner's seat for a continued
     * match. Otherwise the host checks for a blocked chain.
     */
    private static synchronized void finishIfHandEmpty(int handIndex) {
        if (AppState.board.createScreen != null) {
            int remaining = 0;

            for(int slot = 0; slot < ((ArrayList)opponentHands.get(handIndex)).size(); ++slot) {
                if ((Integer)((ArrayList)opponentHands.get(handIndex)).get(slot) != -1) {
                    ++remaining;
                }
            }

            if (remaining == 0) {
                AppState.sleepShort();
                onGameEnd(0);
                computeScores(handIndex + 1);

                for(int seat = 1; seat < playerNames.size(); ++seat) {
                    if (seat - 1 == handIndex) {
                        String winText = endMessage(true);
                        AppState.board.createScreen.sendMessageTo(winText, seat - 1);
                        AppState.currentLevel = seat;
                    } else {
                        String loseText = endMessage(false);
                        AppState.board.createScreen.sendMessageTo(loseText, seat - 1);
                    }
                }
            } else {
                checkBlockedChain();
            }

        }
    }

    /**
     * Host only: rebuilds the turn from currentName, or keeps currentIndex and falls back to seat
     * 0 if it is out of range. It then restores the "*" marker from lastName, locks the host
     * screen if the host is to move, and sends the turn again.
     */
    public static synchronized void resendTurn() {
        if (AppState.board.createScreen != null) {
            selectedIndex = playerNames.indexOf(lastName);
            if (playerNames.indexOf(currentName) != -1) {
                currentIndex = playerNames.indexOf(currentName);
            } else if (currentIndex > playerNames.size() - 1) {
                currentIndex = 0;
            }

            currentName = (String) playerNames.get(currentIndex);
            selectedIndex = playerNames.indexOf(lastName);
            if (currentIndex == selectedIndex) {
                selectedIndex = -1;
            }

            if (currentName.equals(myName)) {
                canPlay = true;
                AppState.board.createScreen.lock();
            }

            AppState.board.createScreen.sendMessage(turnMessage(currentName, selectedIndex));
        }

    }

    /**
     * Tells callers whether the next updateGame frame will lay out, and if so, deal again.
     */
    public static synchronized boolean isLayoutPending() {
        return needsLayout;
    }

    /**
     * Lays out the controls from glyph sizes, clears the round's input and turn state, and empties
     * the pile. On the host it also shuffles, deals and picks the starting seat. At the end it
     * reports loading as done and clears needsLayout.
     */
    @SuppressLint("NewApi")
    private static synchronized void layoutBoard() {
        if (needsLayout) {
            DebugUtil.onFailure();
            arrowX = AppState.screenWidth - 50;
            arrowY = AppState.screenHeight - 50 - 100;
            // Each control sits 30 px left of the one to its right and 100 px above the bottom.
            // The timer is sized from the sample text "75:05".
            skipX = arrowX - CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "SKIP") - 30;
            skipY = AppState.screenHeight - CardRenderer.stringHeight(AppState.board.glyphRects, "SKIP") - 100;
            soundX = skipX - CardRenderer.scaledGlyphWidth(CardRenderer.toggleScale, AppState.board.buttonRects, "off") - 30;
            soundY = AppState.screenHeight - CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale, AppState.board.buttonRects, "off") - 100;
            timeX = soundX - CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "75:05") - 30;
            timeY = AppState.screenHeight - CardRenderer.stringHeight(AppState.board.glyphRects, "75:05") - 100;
            backPressed = false;
            frontPressed = false;
            skipPressed = false;
            canPlay = true;
            thinkingStarted = false;
            thinkTicks = 0;
            if (AppState.sound != null) {
                soundEnabled = AppState.sound.soundEnabled;
                AppState.sound.playBackground();
            }

            if (AppState.board != null) {
                AppState.board.resetTouch();
            }

            quitHovered = false;
            yesHovered = false;
            noHovered = false;
            myTurn = false;
            soundHovered = false;
            exitHovered = false;
            quitDialogOpen = false;
            playerWon = false;
            gameOver = false;
            quitTextX = AppState.screenWidth * 3 / 4;
            quitTextY = AppState.screenHeight / 2;
            yesX = AppState.screenWidth / 4;
            yesY = AppState.screenHeight / 4;
            noX = AppState.screenWidth / 4;
            noY = AppState.screenHeight * 3 / 4;
            quitButtonX = AppState.screenWidth / 2;
            quitButtonY = AppState.screenHeight / 2;
            disconnectX = AppState.screenWidth * 3 / 4;
            disconnectY = AppState.screenHeight / 2;
            AppState.gameOver = false;
            int soundLeft = soundX;
            int soundTop = soundY;
            int soundRight = soundX + CardRenderer.scaledGlyphWidth(CardRenderer.toggleScale, AppState.board.buttonRects, "off");
            int soundBottom = soundY + CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale, AppState.board.buttonRects, "off");
            soundRect = new Rect(soundLeft, soundTop, soundRight, soundBottom);
            int arrowLeft = arrowX;
            int arrowTop = arrowY;
            int arrowRight = arrowX + 50;
            int arrowBottom = arrowY + 50;
            exitRect = new Rect(arrowLeft, arrowTop, arrowRight, arrowBottom);
            int skipWidth = CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "SKIP");
            int skipHeight = CardRenderer.stringHeight(AppState.board.glyphRects, "SKIP");
            int skipLeft = skipX;
            int skipTop = skipY;
            int skipRight = skipWidth + skipX;
            int skipBottom = skipHeight + skipY;
            skipRect = new Rect(skipLeft, skipTop, skipRight, skipBottom);
            int quitWidth = CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "QUIT");
            int quitHeight = CardRenderer.stringHeight(AppState.board.glyphRects, "QUIT");
            int quitLeft = quitButtonX;
            int quitTop = quitButtonY - quitHeight / 2;
            int quitRight = quitWidth + quitButtonX;
            int quitBottom = quitButtonY + quitHeight / 2;
            quitRect = new Rect(quitLeft, quitTop, quitRight, quitBottom);
            int yesWidth = CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "YES");
            int yesHeight = CardRenderer.stringHeight(AppState.board.glyphRects, "YES");
            int yesLeft = yesX;
            int yesTop = yesY - yesHeight / 2;
            int yesRight = yesWidth + yesX;
            int yesBottom = yesY + yesHeight / 2;
            yesRect = new Rect(yesLeft, yesTop, yesRight, yesBottom);
            int noWidth = CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "NO");
            int noHeight = CardRenderer.stringHeight(AppState.board.glyphRects, "NO");
            int noLeft = noX;
            int noTop = noY - noHeight / 2;
            int noRight = noWidth + noX;
            int noBottom = noY + noHeight / 2;
            noRect = new Rect(noLeft, noTop, noRight, noBottom);
            passCount = -1;
            AppState.score = 0;

            // Hand rows are one cell plus 10 px apart; with a 40 px cell they sit at 0, 50, 100
            // and so on.
            for(int row = 0; row < cardYs.length; ++row) {
                if (row == 0) {
                    cardYs[row] = 0;
                } else {
                    cardYs[row] = (int)CardRenderer.PIP_CELL_SIZE + cardYs[row - 1] + 10;
                }
            }

            Arrays.fill(cardXs, 0);
            placedFlags = new ArrayList();
            placedCards = new ArrayList();
            pileX = (int)(CardRenderer.PIP_CELL_SIZE * 5.0F);
            pileStartX = (int)(CardRenderer.PIP_CELL_SIZE * 2.8);
            // The front target starts one cell above the back target in the back column, which
            // matches updateFrontRect with nothing played.
            frontRect.set(pileStartX, (int)CardRenderer.PIP_CELL_SIZE * 8 - (int)CardRenderer.PIP_CELL_SIZE, pileStartX + (int)CardRenderer.PIP_CELL_SIZE, (int)CardRenderer.PIP_CELL_SIZE * 8);
            backRect.set(pileStartX, (int)CardRenderer.PIP_CELL_SIZE * 8, pileStartX + (int)CardRenderer.PIP_CELL_SIZE, (int)CardRenderer.PIP_CELL_SIZE * 8 + (int)CardRenderer.PIP_CELL_SIZE);
            playerNames = new ArrayList();
            if (AppState.board.createScreen != null) {
                playerNames = AppState.board.createScreen.getUsers();
                myName = AppState.board.createScreen.getRoomName();
            } else if (AppState.board.joinScreen != null) {
                playerNames = AppState.board.joinScreen.getUsers();
                myName = AppState.board.joinScreen.getRoomName();
            }

            // Names sit at scoreBaseX, 10 px plus one glyph height from the right edge. The icon
            // column is one icon width further left.
            scoreX = (scoreBaseX = AppState.screenWidth - 10 - CardRenderer.stringHeight(AppState.board.glyphRects, "W")) - 10 - CardRenderer.scaledGlyphWidth(CardRenderer.emojiScale, AppState.board.emoRects, "THINKING0");
            float rowHeight = CardRenderer.scaledGlyphHeight(CardRenderer.emojiScale, AppState.board.emoRects, "THINKING0");
            // Rows are at least two cells high, so scoreOffsets grow by at least that much per
            // seat.
            if (!(rowHeight > CardRenderer.PIP_CELL_SIZE * 2.0F)) {
                rowHeight = CardRenderer.PIP_CELL_SIZE * 2.0F;
            }

            for(int seat = 0; seat < scoreOffsets.length; ++seat) {
                scoreOffsets[seat] = (int)rowHeight * seat;
            }

            if (AppState.board.createScreen != null) {
                // Full double-six set, each card encoded as top * 10 + bottom.
                int[] deck = new int[28];

                // Cards 0 to 6 give 00 to 60, cards 7 to 11 use card % 6 to give 11 to 51, card 12
                // is 61, and so on up to card 27, which is 66. Each pair occurs once with top ≥
                // bottom. Card 15, for example, gives 15 % 11 = 4, so 42.
                for(int card = 0; card < deck.length; ++card) {
                    if (card < 7) {
                        deck[card] = card * 10;
                    } else if (card < 12) {
                        deck[card] = card % 6 * 10 + 1;
                    } else if (card == 12) {
                        deck[card] = 61;
                    } else if (card < 18) {
                        deck[card] = card % 11 * 10 + 2;
                    } else if (card < 22) {
                        deck[card] = card % 15 * 10 + 3;
                    } else if (card < 25) {
                        deck[card] = card % 18 * 10 + 4;
                    } else if (card < 27) {
                        deck[card] = card % 20 * 10 + 5;
                    } else if (card == 27) {
                        deck[card] = 66;
                    }
                }

                Random random = new Random();

                // Fisher-Yates: each position, from the last down, swaps with a random position at
                // or before it, so every order of the deck is equally likely.
                for(int second = deck.length - 1; second > 0; --second) {
                    int first = random.nextInt(second + 1);
                    int held = deck[first];
                    deck[first] = deck[second];
                    deck[second] = held;
                }

                opponentHands = new ArrayList();

                // Hands are dealt interleaved: the host takes positions 0, 4, ..., 24, and
                // opponent hand k takes 4 * slot + k + 1. Cards left over with fewer users stay
                // undealt.
                for(int slot = 0; slot < cardValues.length; ++slot) {
                    if (slot * 4 < deck.length) {
                        cardValues[slot] = deck[slot * 4];
                    }
                }

                // Sorting the host hand ascending puts played -1 slots first only if some exist;
                // at deal time none do.
                Arrays.sort(cardValues);
                ArrayList firstHand = new ArrayList();

                for(int slot = 0; slot < 7; ++slot) {
                    if (slot * 4 + 1 < deck.length) {
                        firstHand.add(deck[slot * 4 + 1]);
                    }
                }

                opponentHands.add(firstHand);
                // A second and third opponent hand are built only when a third and a fourth user
                // are present.
                if (playerNames.size() > 2) {
                    ArrayList secondHand = new ArrayList();

                    for(int slot = 0; slot < 7; ++slot) {
                        if (slot * 4 + 2 < deck.length) {
                            secondHand.add(deck[slot * 4 + 2]);
                        }
                    }

                    opponentHands.add(secondHand);
                }

                if (playerNames.size() > 3) {
                    ArrayList thirdHand = new ArrayList();

                    for(int slot = 0; slot < 7; ++slot) {
                        if (slot * 4 + 3 < deck.length) {
                            thirdHand.add(deck[slot * 4 + 3]);
                        }
                    }

                    opponentHands.add(thirdHand);
                }

                // Only CONTINUE sets rematch. False means a fresh match, so the starting seat is
                // drawn at random. A continued match starts from the seat stored in currentLevel
                // by the previous result.
                if (!AppState.rematch) {
                    newRound = true;
                    winnerIndex = random.nextInt(playerNames.size());
                    DebugUtil.onFailure();
                    setCurrentIndex(winnerIndex);
                    AppState.sleep(150L);

                    // Each client gets its own hand and the starting seat.
                    for(int seat = 1; seat < playerNames.size(); ++seat) {
                        String dealText = dealMessage(winnerIndex, (ArrayList)opponentHands.get(seat - 1));
                        AppState.board.createScreen.sendMessageTo(dealText, seat - 1);
                    }

                    // Locking the host screen starts the host's turn when it moves first.
                    if (winnerIndex == 0) {
                        AppState.board.createScreen.setLocked(true);
                    } else {
                        AppState.board.createScreen.setLocked(false);
                    }
                } else {
                    newRound = false;
                    AppState.rematch = false;
                    DebugUtil.onFailure();
                    // A stored seat within the accepted range is used as the starting seat; any
                    // other value falls back to a random seat.
                    if (AppState.currentLevel >= -1 && AppState.currentLevel < playerNames.size()) {
                        winnerIndex = AppState.currentLevel;
                    } else {
                        winnerIndex = random.nextInt(playerNames.size());
                    }

                    setCurrentIndex(winnerIndex);
                    AppState.sleep(150L);

                    for(int seat = 1; seat < playerNames.size(); ++seat) {
                        String dealText = dealMessage(winnerIndex, (ArrayList)opponentHands.get(seat - 1));
                        AppState.board.createScreen.sendMessageTo(dealText, seat - 1);
                    }

                    if (winnerIndex == 0) {
                        AppState.board.createScreen.setLocked(true);
                    } else {
                        AppState.board.createScreen.setLocked(false);
                    }
                }
            }

            continueHovered = false;
            longPlay = false;
            continueX = AppState.screenWidth / 3;
            continueY = AppState.screenHeight / 2;
            winTextX = AppState.screenWidth * 2 / 3;
            winTextY = AppState.screenHeight / 2;
            resultIconX = AppState.screenHeight / 2;
            int continueWidth = CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "CONTINUE");
            int continueHeight = CardRenderer.stringHeight(AppState.board.glyphRects, "CONTINUE");
            int continueLeft = continueX;
            int continueTop = continueY - continueHeight / 2;
            int continueRight = continueWidth + continueX;
            int continueBottom = continueY + continueHeight / 2;
            continueRect = new Rect(continueLeft, continueTop, continueRight, continueBottom);
            currentName = "";
            lastName = "";
            thinkFrame = "0";
            smileFrame = "0";
            frameStartTime = -1L;
            scoreList = new ArrayList();
            // A client announces that it has loaded, while the host records itself in items.
            // updateGame compares that count with the number of users.
            if (!AppState.showTimer && AppState.board != null && AppState.board.joinScreen != null) {
                AppState.board.joinScreen.sendMessage(" hdh_LOADING_IS_DONE_hdh");
            } else if (!AppState.showTimer && AppState.board != null && AppState.board.createScreen != null) {
                AppState.board.items.add(true);
            }

            needsLayout = false;
        }

    }

    /**
     * Unlike reset(), this marks a new round and clears rematch, so the next layout deals as a
     * fresh match with a random starting seat.
     */
    private static synchronized void resetRound() {
        needsLayout = true;
        AppState.score = 0;
        if (AppState.board != null) {
            AppState.board.resetTouch();
            if (AppState.board.createScreen != null) {
                AppState.board.createScreen.setLocked(false);
            }
            if (AppState.board.joinScreen != null) {
                AppState.board.joinScreen.setLocked(false);
            }
        }
        thinkingStarted = false;
        thinkTicks = 0;
        gameOver = false;
        newRound = true;
        AppState.rematch = false;
        // Also clears hostLost and hostWon, which reset leaves alone.
        AppState.hostLost = false;
        AppState.hostWon = false;
        DebugUtil.onFailure();
        quitDialogOpen = false;
        AppState.gameOver = false;
        canPlay = true;
    }

    /**
     * Ends the local turn's countdown state. The next frame's lock check decides myTurn again.
     */
    private static synchronized void stopThinking() {
        myTurn = false;
        thinkingStarted = false;
        thinkTicks = 0;
        if (thinkThread != null) {
            thinkThread.remaining = new TimeValue(Objects.requireNonNull(clock), -1L, -1L);
        }

    }

    /**
     * Host only: an empty host hand wins the round for the host. The host stores seat 0 in
     * currentLevel, computes scores with winner 0 and sends one loss text through sendMessage.
     * Otherwise it checks for a blocked chain.
     */
    private static synchronized void finishIfEmpty() {
        int remaining = 0;
        if (AppState.board.createScreen != null) {
            for(int slot = 0; slot < cardValues.length; ++slot) {
                if (cardValues[slot] != -1) {
                    ++remaining;
                }
            }

            if (remaining == 0) {
                AppState.currentLevel = 0;
                AppState.sleepShort();
                onGameEnd(1);
                computeScores(0);
                String loseText = endMessage(false);
                AppState.board.createScreen.sendMessage(loseText);
            } else {
                checkBlockedChain();
            }

        }
    }

    // Ends the round when nobody holds a card matching either open end; the lowest hand wins.
    private static synchronized void checkBlockedChain() {
        // A single card shows both of its halves as ends. For longer chains the ends follow the
        // flip rule at each end, and an empty chain has no ends and ends nothing.
        int first;
        int end;
        if (placedCards.size() == 1) {
            first = (Integer)placedCards.get(0) / 10;
            end = (Integer)placedCards.get(0) % 10;
        } else if (placedCards.size() > 1) {
            if ((Boolean)placedFlags.get(placedCards.size() - 1)) {
                end = (Integer)placedCards.get(placedCards.size() - 1) / 10;
            } else {
                end = (Integer)placedCards.get(placedCards.size() - 1) % 10;
            }

            if ((Boolean)placedFlags.get(0)) {
                first = (Integer)placedCards.get(0) % 10;
            } else {
                first = (Integer)placedCards.get(0) / 10;
            }
        } else {
            first = -1;
            end = -1;
        }

        DebugUtil.onFailure();
        if (first != -1 && end != -1) {
            int[] points = new int[4];
            Arrays.fill(points, -1);
            boolean canContinue = false;
            int myPoints = 0;

            // The scan of the host hand stops at the first card that matches; the partial sum is
            // only used when none match.
            for(int slot = 0; slot < cardValues.length && !canContinue; ++slot) {
                if (cardValues[slot] != -1) {
                    int top = cardValues[slot] / 10;
                    int bottom = cardValues[slot] % 10;
                    myPoints = myPoints + top + bottom;
                    if (top == first || top == end || bottom == first || bottom == end) {
                        canContinue = true;
                    }
                }
            }

            if (!canContinue) {
                points[0] = myPoints;

                // Opponent hands are scanned the same way. Each sum is stored at seat index hand +
                // 1, and seats with no hand keep -1.
                for(int hand = 0; hand < opponentHands.size() && !canContinue; ++hand) {
                    int handPoints = 0;

                    for(int slot = 0; slot < ((ArrayList)opponentHands.get(hand)).size() && !canContinue; ++slot) {
                        if ((Integer)((ArrayList)opponentHands.get(hand)).get(slot) != -1) {
                            int top = (Integer)((ArrayList)opponentHands.get(hand)).get(slot) / 10;
                            int bottom = (Integer)((ArrayList)opponentHands.get(hand)).get(slot) % 10;
                            handPoints = top + bottom + handPoints;
                            if (top == first || top == end || bottom == first || bottom == end) {
                                canContinue = true;
                            }
                        }
                    }

                    if (!canContinue) {
                        points[hand + 1] = handPoints;
                    }
                }

                for(int seat = 0; !canContinue && seat < points.length; ++seat) {
                    DebugUtil.onFailure();
                }

                if (!canContinue) {
                    // Lowest sum wins, and ties go to the lower seat because the test is strict.
                    // For example, [12, 9, -1, -1] makes seat 1 the winner.
                    int lowest = points[0];
                    int winner = 0;

                    for(int seat = 1; seat < points.length; ++seat) {
                        if (points[seat] != -1 && points[seat] < lowest) {
                            lowest = points[seat];
                            winner = seat;
                        }
                    }

                    AppState.sleepShort();
                    if (winner == 0) {
                        AppState.currentLevel = 0;
                        onGameEnd(1);
                    } else {
                        onGameEnd(0);
                    }

                    computeScores(winner);

                    for(int seat = 1; seat < playerNames.size(); ++seat) {
                        if (winner == seat) {
                            String winText = endMessage(true);
                            AppState.board.createScreen.sendMessageTo(winText, seat - 1);
                            AppState.currentLevel = seat;
                        } else {
                            String loseText = endMessage(false);
                            AppState.board.createScreen.sendMessageTo(loseText, seat - 1);
                        }
                    }

                }
            }
        }
    }

    /**
     * Passes only on the second zero frame of a timeout. On the first it only sleeps, so a turn
     * ending in that gap is not passed.
     */
    private static synchronized void handleThinkTimeout() {
        if (thinkTicks == 1) {
            passTurn();
        } else {
            AppState.sleepShort();
        }

    }

    /**
     * Passes the local turn. It marks the local seat with "*", hands the turn to the next seat,
     * and sends a pass with card -1. The host also unlocks its screen and checks for a blocked
     * chain, while a client leaves the rest to the host.
     */
    private static synchronized void passTurn() {
        AppState.sound.playSkip();
        ++passCount;
        // passCount starts at -1 after layout and only rises within a round. The ninth pass,
        // manual or by timeout, ends the match through returnToLobby.
        if (passCount > 7) {
            returnToLobby();
        } else {
            selectedIndex = playerNames.indexOf(myName);
            currentIndex = 0;
            if (playerNames.indexOf(myName) < playerNames.size() - 1) {
                currentIndex = playerNames.indexOf(myName) + 1;
            }

            String message;
            if (AppState.board.createScreen != null) {
                AppState.board.createScreen.setLocked(false);
                lastName = myName;
                currentName = (String) playerNames.get(1);
                message = playMessage((String) playerNames.get(1), myName, false, -1, false);
                AppState.board.createScreen.sendMessage(message);
                checkBlockedChain();
            } else if (AppState.board.joinScreen != null) {
                message = playMessage("", "", false, -1, false);
                AppState.board.joinScreen.sendMessage(message);
            }
        }
    }

    /**
     * Shows the logo, clears the round through resetRound so the next layout deals a fresh match,
     * and closes whichever room screen is open.
     */
    private static synchronized void returnToLobby() {
        GameBoardView.showLogo();
        DebugUtil.onFailure();
        resetRound();
        if (AppState.board.createScreen != null) {
            AppState.board.createScreen.finish();
        } else if (AppState.board.joinScreen != null) {
            AppState.board.joinScreen.finish();
        }

    }

    // Places the front drop target next to the newest cards, or beside the pile once it is full.
    private static synchronized void updateFrontRect() {
        // Counts the cells used by the newest cards, two for a card that is not a double and one
        // for a double, up to 8. Below 8 the target sits just above them in the back column; with
        // a 40 px cell and two such cards (used 4) it spans 120 to 160. At 8 or more it moves to
        // the top of the front column and stays there.
        int used = 0;

        int index;
        for(index = placedCards.size() - 1; index >= 0 && used < 8; --index) {
            if ((Integer)placedCards.get(index) / 10 != (Integer)placedCards.get(index) % 10) {
                used += 2;
            } else {
                ++used;
            }
        }

        if (used < 8) {
            frontRect.set(pileStartX, (int)CardRenderer.PIP_CELL_SIZE * 8 - (int)CardRenderer.PIP_CELL_SIZE * (used + 1), pileStartX + (int)CardRenderer.PIP_CELL_SIZE, (int)CardRenderer.PIP_CELL_SIZE * 8 - used * (int)CardRenderer.PIP_CELL_SIZE);
        } else {
            frontRect.set(pileX, 0, pileX + (int)CardRenderer.PIP_CELL_SIZE, (int)CardRenderer.PIP_CELL_SIZE);
        }

    }
}
