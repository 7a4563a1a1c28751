/*
 * Runs one round of a networked multi-seat card game on each device. tick() is polled repeatedly:
 * it reads touches, drives the buttons, the turn timer, card selection and the animation frames,
 * and render() draws the screen that matches the same static state. The host device (the one with
 * a createScreen) deals the deck, checks opponents' plays through handlePlay and passTurn, and
 * sends space-separated text messages built by the build*Message helpers. A joining device only
 * sends its own plays and passes. All state is static and shared between tick-driven input and
 * network-driven public methods, which synchronize on the class; needsInit must be cleared by
 * initRound before render draws anything.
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
import java.util.Collections;
import java.util.Objects;
import java.util.Random;

public final class CardGameManager {
    
    /**
     * Appends each hand card and a space, then the starting seat and the tag. For example, data
     * [3, 17] with indexOfWin 2 gives " 3 17 2 hdh_send_MiniGames_hdh".
     */
    private static synchronized String buildMiniGamesMessage(int indexOfWin, ArrayList data) {
        StringBuilder s = new StringBuilder();
        for(int i = 0; i < data.size(); i++) {
            s.append(data.get(i) + " ");
        }
        return " " + s + indexOfWin + " hdh_send_MiniGames_hdh";
    }

    /**
     * Encodes reset as 1 or 0, then the last-player index, then the name with every space replaced
     * by the "~`%" marker, so the name stays a single space-separated token. For example, ("Ann
     * B", 2, true) gives " 1 2 Ann~`%B hdh_send_turn_hdh".
     */
    private static synchronized String buildTurnMessage(String name, int lastIndex, boolean reset) {
        return " " + ((reset == true) ? 1:0) + " " + lastIndex + " " + name.replaceAll(" ", "~`%") + " hdh_send_turn_hdh";
    }

    /**
     * Same layout as the turn message, but both names are escaped the same way and no index is
     * sent. For example, ("A", "B", false) gives " 0 A B hdh_send_skip_hdh".
     */
    private static synchronized String buildSkipMessage(String currentName, String lastName, boolean reset) {
        return " " + ((reset == true) ? 1:0) + " " + currentName.replaceAll(" ", "~`%") + " " + lastName.replaceAll(" ", "~`%") + " hdh_send_skip_hdh";
    }

    /**
     * The cards come after both names, and the card count follows them just before the tag. For
     * example, ("A", "B", [5, 9]) gives " A B 5 9 2 hdh_send_play_hdh". A joining device passes
     * empty names, which leaves three leading spaces.
     */
    private static synchronized String buildPlayMessage(String currentName, String lastName, int[] cards) {
        StringBuilder dataArray = new StringBuilder();
        for(int i = 0; i < cards.length; i++) {
            dataArray.append(String.valueOf(cards[i]) + " ");
        }
        return " " + currentName.replaceAll(" ", "~`%") + " " + lastName.replaceAll(" ", "~`%") + " " + dataArray + cards.length + " hdh_send_play_hdh";
    }

    /**
     * Reads the shared handCounts list backwards, so recordHandCounts must fill it first. For
     * example, handCounts [0, 5, 7] gives "  7 5 0 3 You_Win!!!": the counts in reverse order,
     * then the number of entries.
     */
    private static synchronized String buildResultMessage(boolean isWin) {
        StringBuffer handCountsData = new StringBuffer();
        for(int i = handCounts.size() - 1; i >= 0; i--) {
            handCountsData.append(" " + handCounts.get(i));
        }
        if(isWin == true) {
            return " " + handCountsData + " " + handCounts.size() + " You_Win!!!";
        }
        else {
            return " " + handCountsData + " " + handCounts.size() + " You_Lose!!!";
        }
    }

    /**
     * While this is true, tick does nothing but call initRound, and render returns at once.
     * reset(), resetRound() and markNeedsInit() set it again to start a new round.
     */
    private static boolean needsInit = true;

    /**
     * These start-up positions use fixed 50-pixel sizes. initRound recomputes all of them from
     * glyph metrics before the first render.
     */
    private static int bottomButtonX = AppState.screenWidth - 50;
    private static int bottomButtonY = AppState.screenHeight - 50 - 100;
    private static int skipButtonX = bottomButtonX - 50 - 10;
    private static int skipButtonY = AppState.screenHeight - 50 - 100;
    private static int offButtonX = skipButtonX - 50 - 10;
    private static int offButtonY = AppState.screenHeight - 50 - 100;

    /**
     * Passed to playMusic on every tick and flipped by the sound switch. initRound reloads it from
     * AppState.sound.soundEnabled.
     */
    private static boolean soundOn = true;
    private static int timeButtonX = offButtonX - 50 - 10;
    private static int timeButtonY = AppState.screenHeight - 50 - 100;
    /**
     * The clock behind turnTimer and behind the TimeValue objects that clear the timer display.
     */
    private static GameTimer timeSource = new GameTimer();

    // Turn timer, 55 seconds.
    private static Countdown turnTimer = new Countdown(Objects.requireNonNull(timeSource), 55 * 1000L);
    /**
     * Set once this device starts its own turn timer. It is cleared by resetPassState, reset,
     * initRound, and after a joining device sends a play or a pass, so the next turn can start the
     * timer again.
     */
    public static boolean timerStarted = false;
    /**
     * Set by the host whenever the next turn belongs to the host itself. The turn timer starts
     * only while this is true, the screen is locked and no timeout is being handled.
     */
    public static boolean turnOpen = true;

    /**
     * Counts the ticks spent handling an expired timer. advanceStep passes the turn only when the
     * counter is exactly 1, so one expiry causes one pass. The counter returns to 0 once the turn
     * is no longer active.
     */
    private static int autoPassCounter = 0;
    private static int playButtonX = timeButtonX - 50 - 10;
    private static int playButtonY = AppState.screenHeight - 50 - 100;
    private static boolean skipHover;
    private static boolean playHover;
    private static boolean quitHover;
    private static boolean yesHover;
    private static boolean noHover;
    private static boolean isTurnActive;
    private static boolean offHover;
    private static boolean bottomHover;
    private static boolean quitConfirm;
    /**
     * All button rects start degenerate. tick tests none of them until initRound has built them,
     * because the needsInit branch comes first.
     */
    private static Rect offButtonRect = new Rect(-1, -1, -1, -1);
    private static Rect bottomButtonRect = new Rect(-1, -1, -1, -1);
    private static Rect quitButtonRect = new Rect(-1, -1, -1, -1);
    private static Rect yesButtonRect = new Rect(-1, -1, -1, -1);
    private static Rect noButtonRect = new Rect(-1, -1, -1, -1);
    private static Rect skipButtonRect = new Rect(-1, -1, -1, -1);
    private static Rect playButtonRect = new Rect(-1, -1, -1, -1);

    /**
     * Prompt and dialog positions are fractions of the screen. For example, a screen 1280 wide
     * puts the quit prompt at x 960 and the YES and NO buttons at x 320.
     */
    private static int quitPromptX = AppState.screenWidth * 3 / 4;
    private static int quitPromptY = AppState.screenHeight / 2;
    private static int yesX = AppState.screenWidth / 4;
    private static int yesY = AppState.screenHeight / 4;
    private static int noX = AppState.screenWidth / 4;
    private static int noY = AppState.screenHeight * 3 / 4;
    private static int quitX = AppState.screenWidth / 2;
    private static int quitY = AppState.screenHeight / 2;
    private static int disconnectX = AppState.screenWidth * 3 / 4;
    private static int disconnectY = AppState.screenHeight / 2;
    /**
     * Counts timeout-driven passes since initRound set it to -1. advanceStep raises it before
     * handleAutoPass, which returns to the lobby once it exceeds 7, so the ninth timeout pass in a
     * round ends the session. Manual SKIP taps leave it unchanged.
     */
    private static int passStep = -1;

    private static boolean continueHover = false;
    /**
     * Set after the round is over once 90 minutes have passed since AppState.startTime. It hides
     * CONTINUE in favour of a text notice.
     */
    private static boolean longTimeReached = false;
    private static int continueX = AppState.screenWidth / 3;
    private static int continueY = AppState.screenHeight / 2;
    private static int winTextX = AppState.screenWidth * 2 / 3;
    private static int winTextY = AppState.screenHeight / 2;
    private static int emoteX = AppState.screenHeight / 2;
    private static Rect continueButtonRect = new Rect(-1, -1, -1, -1);
    /**
     * roundOver freezes all turn input. playerWon selects the win or lose text and emote, and the
     * Continue handler copies it into AppState.hostWon and AppState.hostLost.
     */
    public static boolean roundOver;
    public static boolean playerWon;

    /**
     * This device's cards as Integer values, kept in sorted order by the host's deal. Removals use
     * the Integer overload of remove, so they remove values, not positions.
     */
    public static ArrayList hand = new ArrayList();
    /**
     * One entry per hand position: 0 when the card is not selected, otherwise a quarter card
     * width, which render passes to drawCard as a lift. Hand loops stop at 13 entries.
     */
    private static int[] selectedFlags = new int[13]; ///- Selection highlight flags.
    /**
     * Selected card values in the order they were tapped. validatePlay sorts a copy before
     * checking the play.
     */
    private static ArrayList selectedCards = new ArrayList(); ///- Selected cards.
    public static int[] previousCards = null;
    public static int[] previewCards = null;
    /**
     * Host only. Entry k is the hand of the player at playerNames index k + 1, because index 0 is
     * the host's own seat, whose cards live in hand.
     */
    private static ArrayList otherHands = new ArrayList(); ///- Opponents' hands.
    /**
     * The starting seat chosen in initRound, either by the lowest-card rule or by
     * AppState.currentLevel on a rematch.
     */
    private static int winnerIndex = -1; ///- First starter.
    /**
     * Reloaded from the active screen on every tick, in render and in advanceTurn. Index positions
     * are seats, with the host treated as seat 0, and network messages address seat i as
     * connection i - 1.
     */
    private static ArrayList playerNames = new ArrayList();
    private static String myName = "";
    /**
     * Y position of each of at most four player rows. render stops at four names, and the thinking
     * marker uses currentPlayerIndex as an index into this array.
     */
    private static int[] nameRowY = new int[4];
    private static int nameColumnX = AppState.screenWidth - 10;
    private static int thinkingX = nameColumnX - 10;
    /**
     * Both indices are -1 when no one is set. lastPlayerIndex is cleared whenever it equals
     * currentPlayerIndex, so the "*" marker never sits on the player who is thinking.
     */
    private static int currentPlayerIndex = -1;
    private static int lastPlayerIndex = -1;
    private static int[] layoutSlots = new int[8];
    private static String currentPlayerName = "";
    private static String lastPlayerName = "";
    /**
     * Frame suffixes appended to the glyph names "THINKING", "SMILE" and "CRY". tick advances them
     * on a one-second cycle.
     */
    private static String thinkingFrame = "0";
    private static String smileFrame = "0";
    private static long animationStartTime = -1L;
    /**
     * Passed to HandRules.isValid for opening plays. validatePlay also allows a single card when
     * only one card is left in hand.
     */
    public static boolean singleCardAllowed = false;
    /**
     * Null or empty means the table is open, so the next play is a lead and is checked with
     * isValid instead of beats.
     */
    public static int[] lastPlayedCards = null;
    /**
     * Host count of passes since the last accepted play. Once it reaches the player count minus
     * one, the table is cleared and a reset flag is sent.
     */
    private static int passCount = 0;
    /**
     * Filled by recordHandCounts when a round ends: the host's card count first, then each entry
     * of otherHands. render shows one count per name row.
     */
    public static ArrayList handCounts = new ArrayList();
    public static long lastActionTime;

    ///! Main tick update.
    public static synchronized void tick() {
        // The host's createScreen takes priority. If neither screen exists, the list stays empty.
        playerNames = new ArrayList();
        if(AppState.board.createScreen != null)
        {
            playerNames = AppState.board.createScreen.getUsers();
        }else if(AppState.board.joinScreen != null)
        {
            playerNames = AppState.board.joinScreen.getUsers();
        }
        // The branches are tested in order: first-time setup, detecting too few players, the
        // disconnect screen, the waiting screen, and the normal playing loop.
        if(needsInit)
        {
            initRound();
        }else if(playerNames.size() < 2 && !AppState.gameOver)
        {
            ///- Not enough players left: treat as disconnected.
            AppState.playMusic(soundOn);
            // Checked before the gameOver branch, so losing all opponents switches this device to
            // the disconnect screen. Later ticks take the gameOver branch and read its QUIT button.
            AppState.gameOver = true;
        }else if((AppState.gameOver == true)&&(AppState.board != null))
        {
            ///- Disconnected: only the quit button is active.
            AppState.playMusic(soundOn);
            // A button highlights while touchStart or touchMove falls inside its rect, and acts
            // only when lastTouch lands inside it.
            Point p1 = new Point(quitButtonRect.left, quitButtonRect.top);
            Point p2 = new Point(quitButtonRect.right, quitButtonRect.bottom);
            if(Point.isInsideRect(AppState.board.touchStart, p1, p2) || Point.isInsideRect(AppState.board.touchMove, p1, p2))
            {
                quitHover = true;
            }else
            {
                quitHover = false;
            }
            if(Point.isInsideRect(AppState.board.lastTouch, p1, p2))
            {
                // Leaves the session. resetTouch then clears the consumed tap so a later test
                // cannot act on it again.
                returnToLobby();
                AppState.board.resetTouch();
            }
        }else if((AppState.showTimer == false)&&(AppState.board != null))
        {
            AppState.playMusic(soundOn);
            ///- Waiting for Other player.
            if(AppState.board.createScreen != null)
            {
                // The host adds its own entry to items in initRound. Once items holds at least one
                // entry per player, the host announces that loading is done and sets showTimer,
                // which sends later ticks to the playing branch.
                if(AppState.board.items.size() >= playerNames.size()){
                    AppState.board.createScreen.sendMessage(" hdh_LOADING_IS_DONE_hdh");
                    AppState.showTimer = true;
                }
            }
            {
                Point p1 = new Point(bottomButtonRect.left, bottomButtonRect.top);
                Point p2 = new Point(bottomButtonRect.right, bottomButtonRect.bottom);
                // Only the touchStart half of the test is gated by quitConfirm, so dragging over
                // the exit button keeps it highlighted even while the prompt is showing.
                if(((quitConfirm == false)&&(Point.isInsideRect(AppState.board.touchStart, p1, p2)))||Point.isInsideRect(AppState.board.touchMove, p1, p2))
                {
                    bottomHover = true;
                }else if(quitConfirm == false)
                {
                    bottomHover = false;
                }
                // A tap on the exit button opens the YES/NO prompt. Later ticks then test only
                // those two buttons here.
                if((quitConfirm == false)&&(Point.isInsideRect(AppState.board.lastTouch, p1, p2)))
                {
                    quitConfirm = true;
                    AppState.board.resetTouch();
                }
                if(quitConfirm == true)
                {
                    p1.set(yesButtonRect.left, yesButtonRect.top);
                    p2.set(yesButtonRect.right, yesButtonRect.bottom);
                    if(Point.isInsideRect(AppState.board.touchStart, p1, p2)
                    || Point.isInsideRect(AppState.board.touchMove, p1, p2))
                    {
                        yesHover = true;
                    }else
                    {
                        yesHover = false;
                    }
                    // YES returns to the lobby straight from the waiting screen.
                    if(Point.isInsideRect(AppState.board.lastTouch, p1, p2))
                    {
                        DebugUtil.onFailure();
                        AppState.board.resetTouch();
                        returnToLobby();
                    }
                    p1.set(noButtonRect.left, noButtonRect.top);
                    p2.set(noButtonRect.right, noButtonRect.bottom);
                    if(Point.isInsideRect(AppState.board.touchStart, p1, p2)
                    || Point.isInsideRect(AppState.board.touchMove, p1, p2))
                    {
                        noHover = true;
                    }else
                    {
                        noHover = false;
                    }
                    // NO closes the prompt and keeps waiting.
                    if(Point.isInsideRect(AppState.board.lastTouch, p1, p2))
                    {
                        DebugUtil.onFailure();
                        quitConfirm = false;
                        AppState.board.resetTouch();
                    }
                }
            }
        }else if(AppState.board != null)
        {
            AppState.playMusic(soundOn);
            // p1 and p2 are reused for every button rect tested in this tick.
            Point p1 = new Point(-1, -1);
            Point p2 = new Point(-1, -1);
            // While the prompt is open, every other tap handler below is skipped by its
            // quitConfirm test, so only YES and NO respond.
            if(quitConfirm)
            {
                p1.set(yesButtonRect.left, yesButtonRect.top);
                p2.set(yesButtonRect.right, yesButtonRect.bottom);
                if(Point.isInsideRect(AppState.board.touchStart, p1, p2)
                || Point.isInsideRect(AppState.board.touchMove, p1, p2))
                {
                    yesHover = true;
                }else
                {
                    yesHover = false;
                }
                if(Point.isInsideRect(AppState.board.lastTouch, p1, p2))
                {
                    returnToLobby();
                    AppState.board.resetTouch();
                }
                p1.set(noButtonRect.left, noButtonRect.top);
                p2.set(noButtonRect.right, noButtonRect.bottom);
                if(Point.isInsideRect(AppState.board.touchStart, p1, p2)
                || Point.isInsideRect(AppState.board.touchMove, p1, p2))
                {
                    noHover = true;
                }else
                {
                    noHover = false;
                }
                if(Point.isInsideRect(AppState.board.lastTouch, p1, p2))
                {
                    quitConfirm = false;
                    AppState.board.resetTouch();
                }
            }

            ///- Continue button after the round is over (server only).
            if((AppState.board.createScreen != null)&&(roundOver))
            {
                // CONTINUE works only on the host, only after the round is over, and only before
                // the 90-minute limit is reached.
                if((!quitConfirm)&&(!longTimeReached))
                {
                    p1.x = continueButtonRect.left;
                    p1.y = continueButtonRect.top;
                    p2.x = continueButtonRect.right;
                    p2.y = continueButtonRect.bottom;
                    if(Point.isInsideRect(AppState.board.touchStart, p1, p2)
                    || Point.isInsideRect(AppState.board.touchMove, p1, p2))
                    {
                        continueHover = true;
                    }else
                    {
                        continueHover = false;
                    }
                    if(Point.isInsideRect(AppState.board.lastTouch, p1, p2))
                    {
                        DebugUtil.onFailure();
                        AppState.board.resetTouch();
                        // Setting AppState.rematch makes the next initRound take the starter from
                        // AppState.currentLevel. A win here sets it to 0, the host's own seat.
                        // reset() then sets needsInit, so the next tick deals a new round.
                        AppState.board.createScreen.sendMessage(" CONTINUE ");
                        AppState.sleep(150L); 
                        AppState.rematch = true;
                        // hostLost and hostWon are always opposite values copied from playerWon.
                        AppState.hostLost = (playerWon == true)?false:true;
                        AppState.hostWon = (playerWon == true)?true:false;
          
                        if(playerWon == true)
                            AppState.currentLevel = 0;
                        CardGameManager.reset();
                    }
                }
            }

            ///- check to Start turn.
            if((AppState.board.createScreen != null)&&(AppState.board.createScreen.isLocked()))
            {
                // A locked screen means it is this device's turn: the host locks itself when the
                // next player is myName, and both roles unlock after playing or passing.
                isTurnActive = true;
            }
            else if((AppState.board.joinScreen != null)&&(AppState.board.joinScreen.isLocked()))
            {
                isTurnActive = true;
            }
            else
            {
                isTurnActive = false;
            }
            // Starts the timer once per turn: the turn must be active, not yet timed, not in the
            // middle of a timeout, and opened by turnOpen.
            if((roundOver == false)&&(turnTimer != null)&&(timerStarted == false)&&(isTurnActive == true)&&(autoPassCounter == 0)&&(CardGameManager.turnOpen == true))
            {
                ///- Start the timer only when the turn belongs to this user.
                if(playerNames.indexOf(myName) == currentPlayerIndex)
                {
                    turnTimer.start();
                    timerStarted = true;
                    // The ding and the short pause mark the start of this device's turn.
                    AppState.sound.playDing();
                    AppState.sleepShort();
                }
            }else if((roundOver == false)&&(turnTimer != null)&&(isTurnActive == false)&&(autoPassCounter == 0))
            {
                ///- No active turn: clear the timer.
                turnTimer.remaining = new TimeValue(Objects.requireNonNull(timeSource), -1L, -1L);
            }else if((roundOver == false)&&(turnTimer != null)&&(turnTimer.remaining != null)&&(turnTimer.remaining.getMinutes() == 0)&&(turnTimer.remaining.getSeconds() == 0)&&(timerStarted == true)&&(isTurnActive == true))
            {
                ///- current hand Timeout and auto pass current hand.
                advanceStep();
                // On the first tick at 0:00 the counter is still 0, so advanceStep only pauses and
                // the counter becomes 1. On the next tick advanceStep passes the turn and the
                // counter becomes 2. When the turn goes inactive, the last branch puts the counter
                // back to 0.
                autoPassCounter++;
            }else if((roundOver == false)&&(isTurnActive == false))
            {
                // Clears the timeout counter once the turn has moved away, so the next active turn
                // can start the timer again.
                autoPassCounter = 0;
            }

            p1.set(offButtonRect.left, offButtonRect.top);
            p2.set(offButtonRect.right, offButtonRect.bottom);
            if(((quitConfirm == false)&&(Point.isInsideRect(AppState.board.touchStart, p1, p2)))
            ||Point.isInsideRect(AppState.board.touchMove, p1, p2))
            {
                offHover = true;
            }else if(quitConfirm == false)
            {
                offHover = false;
            }

            if((quitConfirm == false)&&(Point.isInsideRect(AppState.board.lastTouch, p1, p2)))
            {
                // Flips the setting, stops the current players, stores the new setting on the
                // sound object, then restarts background playback under that setting.
                soundOn = !soundOn;
                AppState.board.resetTouch();
                AppState.sound.stopPlayers();

                AppState.sound.soundEnabled = soundOn;
                AppState.sound.playBackground();
            }
            p1.set(bottomButtonRect.left, bottomButtonRect.top);
            p2.set(bottomButtonRect.right, bottomButtonRect.bottom);
            if(((quitConfirm == false)&&(Point.isInsideRect(AppState.board.touchStart, p1, p2)))
            ||Point.isInsideRect(AppState.board.touchMove, p1, p2))
            {
                bottomHover = true;
            }else if(quitConfirm == false)
            {
                bottomHover = false;
            }

            // A tap on the exit button during play opens the quit prompt handled at the top of
            // this branch.
            if((quitConfirm == false)&&(Point.isInsideRect(AppState.board.lastTouch, p1, p2)))
            {
                quitConfirm = true;
                AppState.board.resetTouch();
            }
            p1.set(skipButtonRect.left, skipButtonRect.top);
            p2.set(skipButtonRect.right, skipButtonRect.bottom);
            if(roundOver == false)
            {
                if((isTurnActive == true)&&(quitConfirm == false)&&(Point.isInsideRect(AppState.board.touchStart, p1, p2)
                ||Point.isInsideRect(AppState.board.touchMove, p1, p2)))
                {
                    skipHover = true;
                }else if((isTurnActive == true)&&(quitConfirm == false))
                {
                    skipHover = false;
                }
                // Taps on SKIP when it is not this device's turn are consumed and discarded, so
                // they cannot fire later.
                if((isTurnActive == false)&&(quitConfirm == false))
                {
                    if(Point.isInsideRect(AppState.board.lastTouch, p1, p2))
                    {
                        ///* Not this user's turn: ignore the touch.
                        AppState.board.resetTouch();
                    }
                }else if((isTurnActive == true)&&(quitConfirm == false))
                {
                    if(Point.isInsideRect(AppState.board.lastTouch, p1, p2))
                    {
                        // A manual skip uses the same pass path as a timeout, but it does not
                        // raise passStep.
                        handleAutoPass();
                 
                        AppState.board.resetTouch();
                    }
                }
            }

            p1.set(playButtonRect.left, playButtonRect.top);
            p2.set(playButtonRect.right, playButtonRect.bottom);

            if(roundOver == false)
            {
                if((isTurnActive == true)&&(quitConfirm == false)&&(Point.isInsideRect(AppState.board.touchStart, p1, p2)
                ||Point.isInsideRect(AppState.board.touchMove, p1, p2)))
                {
                    playHover = true;
                }else if((isTurnActive == true)&&(quitConfirm == false))
                {
                    playHover = false;
                }

                if((isTurnActive == false)&&(quitConfirm == false))
                {
                    if(Point.isInsideRect(AppState.board.lastTouch, p1, p2))
                    {
                        ///* Not this user's turn: ignore the touch.
                        AppState.board.resetTouch();
                    }
                }else if((isTurnActive == true)&&(quitConfirm == false))
                {
                    if(Point.isInsideRect(AppState.board.lastTouch, p1, p2))
                    {
                        // validatePlay checks the selection against the table and either finishes
                        // the play or plays the refusal sound.
                        validatePlay();
                        AppState.board.resetTouch();
                    }
                }
            }

            p1.set(0, 0);
            // The hand hit area is one card wide. Each card adds a strip 0.35 card widths tall.
            // For example, CARD_WIDTH 100 with 13 cards gives a height of 100 * 0.7 * 14 / 2 =
            // 490.
            p2.set((int)CardRenderer.CARD_WIDTH, (int)(CardRenderer.CARD_WIDTH * 0.7f * (hand.size() + 1)/2.0f));

            if((roundOver == false)&&(quitConfirm == false))
            {
                if(Point.isInsideRect(AppState.board.lastTouch, p1, p2))
                {
                    // Scanning starts at the last hand card, whose band is 70 px tall with
                    // CARD_WIDTH 100 (420 to 490), and moves up 35 px per card. Because the bands
                    // overlap, cards later in hand order win, and render draws those after the
                    // earlier ones.
                    Point p3 = new Point(p2.x, p2.y);
                    Point p4 = new Point(0, p3.y - (int)(CardRenderer.CARD_WIDTH * 0.7f));
                    boolean isBreak = false;
                    for(int i = hand.size() - 1; (i >= 0)&&(isBreak == false)&&(i < selectedFlags.length); i--)
                    {
                        if(Point.isInsideRect(AppState.board.lastTouch, p4, p3))
                        {
                            AppState.board.resetTouch();
                            AppState.sound.playSelect();
                            if(selectedFlags[i] == 0)
                            {
                                // For example, CARD_WIDTH 100 lifts a selected card by 25 px.
                                selectedFlags[i] = (int)(CardRenderer.CARD_WIDTH/4.0f);
                                selectedCards.add((Integer)hand.get(i));
                            } else
                            {
                                selectedFlags[i] = 0;
                                // The Integer cast makes this remove by value rather than by
                                // position, so the card removed is the tapped one.
                                selectedCards.remove((Integer)hand.get(i));
                            }
                            isBreak = true;
                        }
                        p3.y -= (int)(CardRenderer.CARD_WIDTH * 0.7f/2.0f);
                        p4.y -= (int)(CardRenderer.CARD_WIDTH * 0.7f/2.0f);
                    }
                }
            }

            if(roundOver == true)
            {
                // 90 * 60 * 1000 = 5,400,000 ms after AppState.startTime.
                if((longTimeReached == false)&&((System.currentTimeMillis() - AppState.startTime) > (90 * 60 * 1000L)))
                {
                    longTimeReached = true;
                }
            }

            // Keeps the "*" last-player marker off the player who is currently thinking.
            // setCurrentAndPrevious can leave the two indices equal.
            if((lastPlayerIndex != -1)&&(lastPlayerIndex == currentPlayerIndex))
                lastPlayerIndex = -1;
            /* Animation logic. */
            if(animationStartTime == -1)
            {
                // The cycle lasts one second. The thinking frame changes at 500 ms and the smile
                // frame at 333 and 666 ms. For example, at 700 ms the thinking frame is "1" and
                // the smile frame is "2".
                animationStartTime = System.currentTimeMillis();
                thinkingFrame = "0";
                smileFrame = "0";
            }else if((System.currentTimeMillis() - animationStartTime) > 1000)
            {
                animationStartTime = System.currentTimeMillis();
                thinkingFrame = "0";
                smileFrame = "0";
            }else  ///- Update animation state.
            {
                /// thinkingFrame.
                if((System.currentTimeMillis() - animationStartTime) <= 500)
                {
                    thinkingFrame = "0";
                }else if(((System.currentTimeMillis() - animationStartTime) > 500)&&((System.currentTimeMillis() - animationStartTime) <= 1000))
                {
                    thinkingFrame = "1";
                }
                /// smileFrame.
                if((System.currentTimeMillis() - animationStartTime) <= 333)
                {
                    smileFrame = "0";
                }else if(((System.currentTimeMillis() - animationStartTime) > 333)&&((System.currentTimeMillis() - animationStartTime) <= 666))
                {
                    smileFrame = "1";
                }else if(((System.currentTimeMillis() - animationStartTime) > 666)&&((System.currentTimeMillis() - animationStartTime) <= 1000))
                {
                    smileFrame = "2";
                }
            }
        }
    }

    ///! Mark the round as over (1 = won, 0 = lost).
    public static synchronized void setGameOver(int state) {
        // A state other than 0 or 1 still ends the round, but it leaves playerWon and the result
        // sound untouched.
        lastActionTime = System.currentTimeMillis();
        roundOver = true;
        if(state == 1)
        {
            playerWon = true;
            AppState.sound.playResult(true);
        }else if(state == 0)
        {
            playerWon = false;
            AppState.sound.playResult(false);
        }
        CardGameManager.turnOpen = false;

        // A host win makes seat 0 the starter of the next rematch deal.
        if((state == 1)&&(AppState.board.createScreen != null))
            AppState.currentLevel = 0;
    }
    ///! Select current player by name.
    public static synchronized void selectPlayer(String name) {
            // An unknown name gives -1. lastPlayerIndex is then cleared only if it was also -1.
            currentPlayerIndex = playerNames.indexOf(name);
            if(currentPlayerIndex == lastPlayerIndex)
                lastPlayerIndex = -1;
    }

    ///! Server: pass turn.
    public static synchronized void passTurn(String name, int listSize) {
        // Only the host processes passes. On other devices this call changes nothing.
        if(AppState.board.createScreen != null)
        {
            passCount++;
            String nextPlayer = "";
            // The seat after the last one wraps back to the host. An unknown name makes indexOf
            // return -1, so the next player becomes seat 0.
            if(playerNames.indexOf(name) == (playerNames.size() - 1))
            {
                nextPlayer = myName;
            }
            else
            {
                nextPlayer = (String)playerNames.get(playerNames.indexOf(name) + 1);
            }
            currentPlayerName = nextPlayer;
            lastPlayerName = name;
            // The table clears once enough consecutive passes have been made for both the current
            // player count and the caller's listSize. For example, with 4 players and listSize 4,
            // the third pass clears it and the next player leads freely.
            if((playerNames.size() >= 2)&&(passCount >= (playerNames.size() - 1))&&(passCount >= (listSize - 1)))
            {
                AppState.board.createScreen.sendMessage(CardGameManager.buildSkipMessage(nextPlayer, name, true));
                lastPlayedCards = null;
                passCount = 0;
            }
            else
            {
                AppState.board.createScreen.sendMessage(CardGameManager.buildSkipMessage(nextPlayer, name, false));
            }
            currentPlayerIndex = playerNames.indexOf(nextPlayer);
            lastPlayerIndex = playerNames.indexOf(name);
            AppState.sound.playSkip();
            // If the turn comes back to the host, its screen is locked so tick starts its timer.
            // Otherwise the host unlocks and waits.
            if(nextPlayer.equals(myName))
            {
                CardGameManager.turnOpen = true;
                AppState.board.createScreen.lock();
            }
            else
            {
                CardGameManager.turnOpen = false;
                AppState.board.createScreen.setLocked(false);
            }
        }
    }

    ///! Set current/last player names.
    public static synchronized void setTurnPlayers(String currentName, String lastName) {
        // Unknown names give -1. The two indices are kept apart as elsewhere.
        currentPlayerIndex = playerNames.indexOf(currentName);
        lastPlayerIndex = playerNames.indexOf(lastName);
        if(currentPlayerIndex == lastPlayerIndex)
            lastPlayerIndex = -1;
    }

    ///! Server: handle play actions.
    public static synchronized void handlePlay(String plrName, int[] cards) {
        
        // Only the host judges plays, and it ignores senders that are not in the player list.
        if((AppState.board.createScreen == null)||(playerNames.indexOf(plrName) == -1))
        {
            return;
        }
        // Seat 0 is the host, which plays locally, so only seats with a matching otherHands entry
        // and a non-empty card list are handled.
        if((playerNames.indexOf(plrName) < 1)||((playerNames.indexOf(plrName) - 1) >= otherHands.size())||(cards == null)||(cards.length == 0))
        {
            return;
        }
        // Ownership is checked against a copy of the sender's dealt hand. The result is used below
        // for both lead and follow plays.
        boolean ownsCards = holdsCards((ArrayList)otherHands.get(playerNames.indexOf(plrName) - 1), cards);
        String nextPlayer = "";
        // The next player is worked out before judging, because the turn moves on whether the play
        // is accepted or rejected.
        if(playerNames.indexOf(plrName) == (playerNames.size() - 1))
        {
            nextPlayer = myName;
        }
        else
        {
            nextPlayer = (String)playerNames.get(playerNames.indexOf(plrName) + 1);
        }
        currentPlayerName = nextPlayer;
        if(nextPlayer.equals(myName))
        {
            CardGameManager.turnOpen = true;
            AppState.board.createScreen.lock();
        }
        else
        {
            CardGameManager.turnOpen = false;
            AppState.board.createScreen.setLocked(false);
        }
        if(currentPlayerIndex == lastPlayerIndex)
            lastPlayerIndex = -1;

        ///1. Judge the cards are valid or not.
        ///1.1 Judge if there is no previous play.
        if((lastPlayedCards == null)||(lastPlayedCards.length <= 0))
        {
            ///1.2 Judge Valid play or not.
            if((ownsCards == true)&&(HandRules.isValid(cards, singleCardAllowed, ((ArrayList)otherHands.get(playerNames.indexOf(plrName) - 1)).size()) == true))
            {
                {
                    // Sorts the caller's array in place, so broadcastPlay and the stored
                    // lastPlayedCards receive the cards in ascending order.
                    Arrays.sort(cards);
                    ///- On the opening play of a round, the player's lowest card must lead.
                    if(allHandsFull() == true)
                    {
                        // The sender's lowest card, skipping a leading 0, taken from its sorted
                        // hand.
                        int baseValue = (((Integer)((ArrayList)otherHands.get(playerNames.indexOf(plrName) - 1)).get(0)).intValue() == 0)?((Integer)((ArrayList)otherHands.get(playerNames.indexOf(plrName) - 1)).get(1)).intValue():((Integer)((ArrayList)otherHands.get(playerNames.indexOf(plrName) - 1)).get(0)).intValue();
                        // The same skip is applied to the play. For example, hand [0, 4, 9, ...]
                        // with play [0, 4] compares 4 with 4 and is accepted, while play [9] is
                        // rejected.
                        boolean is3FirstTurn = ((((cards[0] == 0)&&(cards.length > 1))? cards[1]:cards[0]) == baseValue);
                        if(is3FirstTurn == true)
                        {
                            broadcastPlay(nextPlayer, plrName, cards);
                        }
                        else
                        {
                            ///* A rejected play counts as a pass.
                            advanceTurn(nextPlayer, plrName);
                        }
                    }
                    else
                    {
                        broadcastPlay(nextPlayer, plrName, cards);
                    }
                }
            }
            else
            {
                ///* A rejected play counts as a pass.
                advanceTurn(nextPlayer, plrName);
            }
        }
        else
        {
            {
                ///2. Judge if the client cards beat the previous play.
                if((lastPlayedCards != null)&&(lastPlayedCards.length > 0))
                {
                    // Following plays must be owned by the sender and must beat the cards on the
                    // table.
                    if((ownsCards == true)&&(HandRules.beats(lastPlayedCards, cards) == true))
                    {
                        broadcastPlay(nextPlayer, plrName, cards);
                    }
                    else
                    ///* A rejected play counts as a pass.
                        advanceTurn(nextPlayer, plrName);
                }
            }
        }
    }

    ///! Finish play and sync UI.
    private static synchronized void finishPlay(int[] cards) {
        // Clears every selection highlight and moves the turn to the next seat, wrapping around.
        // For example, with 3 players and myName at index 2, the next seat is 0.
        AppState.sound.playPlay();
        Arrays.fill(selectedFlags, 0);
        currentPlayerIndex = ((playerNames.indexOf(myName) >= playerNames.size() - 1)?0:(playerNames.indexOf(myName) + 1));
        for(int i = 0; i < cards.length; i++)
        {
            // Removes by value through the Integer cast.
            hand.remove((Integer)cards[i]);
        }
        // The table copy is built from selectedCards, in tap order, rather than from the sorted
        // cards array.
        lastPlayedCards = new int[selectedCards.size()];
        for(int i = 0; i < lastPlayedCards.length; i++)
        {
            lastPlayedCards[i] = ((Integer)selectedCards.get(i)).intValue();
        }
        selectedCards = new ArrayList();
        // Stops the turn timer and clears the timeout state now that this turn is over.
        resetPassState();

        // On the host, seat 1 always plays next. Every client receives the play, the host unlocks,
        // and checkWinCondition ends the round if the host's hand is empty.
        if(AppState.board.createScreen != null)
        {
            passCount = 0;
            currentPlayerName = (String)playerNames.get(1);
            AppState.board.createScreen.sendMessage(CardGameManager.buildPlayMessage((String)playerNames.get(1), myName, cards));
            CardGameManager.turnOpen = false;
            AppState.board.createScreen.setLocked(false);
            ///- Finish the game if this hand is empty.
            checkWinCondition();
        }else if(AppState.board.joinScreen != null)
        {
            ///- send cards infos to server.
            AppState.board.joinScreen.sendMessage(CardGameManager.buildPlayMessage("", "", cards));
            CardGameManager.timerStarted = false;

            AppState.board.joinScreen.setLocked(false);
        }
    }

    ///! Render cards and overlays.
    public static void render() {
        // Nothing is drawn until initRound has computed the layout.
        if(needsInit)
            return;

        // The table is drawn only while playing, with no quit prompt open and no disconnect.
        if((AppState.showTimer == true)&&(quitConfirm == false)&&(AppState.gameOver == false))
        {
            if((roundOver == false)&&(isTurnActive == true))
            {
                ///- Draw timer.
                if((turnTimer != null)&&(turnTimer.remaining != null)&&(timerStarted==true))
                    CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, turnTimer.remaining.format(), timeButtonX, timeButtonY);

                if(skipHover)
                    CardRenderer.drawTextRow(AppState.board.fontPressBitmap, AppState.board.glyphRects, "SKIP", skipButtonX, skipButtonY);
                else
                    CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, "SKIP", skipButtonX, skipButtonY);
                
                if(playHover)
                    CardRenderer.drawTextRow(AppState.board.fontPressBitmap, AppState.board.glyphRects, "PLAY", playButtonX, playButtonY);
                else
                    CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, "PLAY", playButtonX, playButtonY);
            }

            if(offHover)
            {
                if(soundOn)
                    CardRenderer.drawOnOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, offButtonX, offButtonY, true);
                else
                    CardRenderer.drawOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, offButtonX, offButtonY, true);
            }else
            {
                if(soundOn)
                    CardRenderer.drawOnOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, offButtonX, offButtonY, false);
                else
                    CardRenderer.drawOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, offButtonX, offButtonY, false);
            }

            if((bottomHover == true)&&(quitConfirm == false)&&(AppState.gameOver == false))
            {
                CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, bottomButtonX, bottomButtonY, true);
            }else if((bottomHover == false)&&(quitConfirm == false)&&(AppState.gameOver == false))
            {
                CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, bottomButtonX, bottomButtonY, false);
            }

            int dx = 0;
            for(int i = 0; (i < hand.size())&&(i < selectedFlags.length)&&(quitConfirm == false); i++)
            {
                // Each card is drawn at the running offset dx, which grows by the value drawCard
                // returns, and is lifted by its selection flag.
                dx += CardRenderer.drawCard(AppState.board.cardsBitmap, AppState.board.cardRects, ((Integer)hand.get(i)).intValue(), selectedFlags[i], dx);
            }
            /* Draw last played cards. */
            int cx = 0;
            for(int i = 0; (lastPlayedCards != null)&&(i < lastPlayedCards.length)&&(quitConfirm == false); i++)
            {
                // Cards on the table use the same placement at a fixed lift of 1.5 card widths.
                cx += CardRenderer.drawCard(AppState.board.cardsBitmap, AppState.board.cardRects, lastPlayedCards[i], (int)(CardRenderer.CARD_WIDTH * 3.0f/2.0f), cx);
            }
            /* Draw player names. */
            playerNames = new ArrayList();
            if(AppState.board.createScreen != null)
            {
                playerNames = AppState.board.createScreen.getUsers();
            }else if(AppState.board.joinScreen != null)
            {
                playerNames = AppState.board.joinScreen.getUsers();
            }
            for(int i = 0; (i < playerNames.size())&&(i < nameRowY.length); i++)
            {
                if(!((String)playerNames.get(i)).equals(myName))
                {
                    // Names wider than the gap between rows are cut to fit. For example, a widest
                    // glyph of 20 px and a row gap of 140 px allow 7 characters.
                    int glyphWidth = CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "@");
                    int nameWidth = nameRowY[1] - nameRowY[0];
                    if((glyphWidth * ((String)playerNames.get(i)).length()) > nameWidth)
                    {
                        String newName = ((String)playerNames.get(i)).substring(0, nameWidth/glyphWidth);
                        CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, newName, nameColumnX, nameRowY[i]);
                    }else
                    {
                        CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, (String)playerNames.get(i), nameColumnX, nameRowY[i]);
                    }
                }
                else
                {
                    // This device's own row shows "ME" instead of its name.
                    CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, "ME", nameColumnX, nameRowY[i]);
                }
            }

            /* Draw thinking animation. */
            if((currentPlayerIndex != -1)&&(roundOver == false))
            {
                // The animated thinking glyph marks the current player's row.
                CardRenderer.drawGlyphScaled(AppState.board.emoBitmap, AppState.board.emoRects, thinkingX, nameRowY[currentPlayerIndex], "THINKING" + thinkingFrame, CardRenderer.emojiScale);
            }
            if((lastPlayerIndex != -1)&&(lastPlayerIndex != currentPlayerIndex)&&(roundOver == false))
            {
                CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, "*", thinkingX, nameRowY[lastPlayerIndex]);
            }

            /* Round result: text, emote and card counts. */
            if((roundOver == true))
            {
                if(playerWon)
                {
                    CardRenderer.drawTextCenteredVertical(AppState.board.fontBitmap, AppState.board.glyphRects, "YOU WIN!!!", winTextX, winTextY);
                    CardRenderer.drawCenteredGlyph(AppState.board.emoBitmap, AppState.board.emoRects, emoteX, "SMILE" + smileFrame, CardRenderer.emojiScale * 3.0f);
                }
                else
                {
                    CardRenderer.drawTextCenteredVertical(AppState.board.fontBitmap, AppState.board.glyphRects, "YOU LOSE!!!", winTextX, winTextY);
                    CardRenderer.drawCenteredGlyph(AppState.board.emoBitmap, AppState.board.emoRects, emoteX, "CRY" + thinkingFrame, CardRenderer.emojiScale * 2.0f);
                }

                if(longTimeReached == true)
                {
                    CardRenderer.drawTextCenteredVertical(AppState.board.fontBitmap, AppState.board.glyphRects, "LONG TIME PLAY!!!", continueX, continueY);
                }else if(AppState.board.createScreen != null)
                {
                    if(continueHover)
                        CardRenderer.drawTextCenteredVertical(AppState.board.fontPressBitmap, AppState.board.glyphRects, "CONTINUE", continueX, continueY);
                    else
                        CardRenderer.drawTextCenteredVertical(AppState.board.fontBitmap, AppState.board.glyphRects, "CONTINUE", continueX, continueY);
                }
                // After the round, each row shows that seat's remaining card count from
                // handCounts.
                for(int i = 0; (i < handCounts.size())&&(i < nameRowY.length); i++)
                {
                    CardRenderer.drawTextRow(AppState.board.fontBitmap, AppState.board.glyphRects, String.valueOf(handCounts.get(i)), thinkingX, nameRowY[i]);
                }
            }
        }

        ///- Disconnect screen with quit button.
        if((AppState.gameOver == true))
        {
            CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "DISCONNECT!!!", disconnectX, disconnectY);

            if(quitHover == true)
            {
                CardRenderer.drawTextCentered(AppState.board.fontPressBitmap, AppState.board.glyphRects, "QUIT", quitX, quitY);
            }else
            {
                CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "QUIT", quitX, quitY);
            }
        }else if(quitConfirm == true)
        {
            ///- Draw quit prompt.
            CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "QUIT - ARE YOU SURE???", quitPromptX, quitPromptY);

            if(yesHover == true)
            {
                CardRenderer.drawTextCentered(AppState.board.fontPressBitmap, AppState.board.glyphRects, "YES", yesX, yesY);
            }else
            {
                CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "YES", yesX, yesY);
            }

            if(noHover == true)
            {
                CardRenderer.drawTextCentered(AppState.board.fontPressBitmap, AppState.board.glyphRects, "NO", noX, noY);
            }else
            {
                CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "NO", noX, noY);
            }
        }else if(AppState.showTimer == false)
        {
            ///- Draw Waiting for Other player.
            CardRenderer.drawTextCentered(AppState.board.fontBitmap, AppState.board.glyphRects, "WAITING FOR ANOTHER USER", AppState.screenWidth/3, AppState.screenHeight/2);

            if((bottomHover == true)&&(quitConfirm == false)&&(AppState.gameOver == false))
            {
                CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, bottomButtonX, bottomButtonY, true);
            }else if((bottomHover == false)&&(quitConfirm == false)&&(AppState.gameOver == false))
            {
                CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, bottomButtonX, bottomButtonY, false);
            }
        }
    }

    ///! Assign player turn to currentIndex.
    public static synchronized void setCurrentIndex(int currentIndex) {
        // Starting a round clears the last-player marker.
        currentPlayerIndex = currentIndex;
        lastPlayerIndex = -1;
    }

    ///! Reset current player (retain previous).
    public static synchronized void resetCurrentPlayer(String name) {
        // Changes only the current player and keeps the last player unless the two now coincide.
        currentPlayerIndex = playerNames.indexOf(name);
        if(currentPlayerIndex == lastPlayerIndex)
            lastPlayerIndex = -1;
    }

    ///! Set current player & last played index.
    public static synchronized void setCurrentAndPrevious(String name, int lastIndex) {
        // Unlike the other setters, this leaves equal indices in place; tick clears that case on
        // its next pass.
        currentPlayerIndex = playerNames.indexOf(name);
        lastPlayerIndex = lastIndex;
    }


    ///! Advance turn after a rejected play.
    private static synchronized void advanceTurn(String currentPlayer, String playerName) {
            // Any rejected play ends in kickPlayer for the sender, whose connection index is its
            // seat minus one, and the player list is then reloaded.
            boolean reset = false;
            String roundStarter = "";
            DebugUtil.onFailure();
    
            AppState.board.createScreen.kickPlayer(playerNames.indexOf(playerName) - 1);
            ///- Refresh the player list, it may have changed.
            playerNames = new ArrayList();

            if(AppState.board.createScreen != null)
            {
                playerNames = AppState.board.createScreen.getUsers();
            }else if(AppState.board.joinScreen != null)
            {
                playerNames = AppState.board.joinScreen.getUsers();
            }
            // The table clears on the same passCount test as passTurn, but this path does not
            // raise passCount.
            if((playerNames.size() >= 2)&&(passCount >= (playerNames.size() - 1)))
            {
                reset = true;
                lastPlayedCards = null;
                passCount = 0;
            }
            ///- set current player.
            roundStarter = currentPlayer;
            // If the expected next player has left, the turn stays at currentPlayerIndex, moved
            // back to 0 when it is past the end. For example, index 2 with only 2 players left
            // gives seat 0.
            if(playerNames.indexOf(currentPlayer) == -1)
            {
                if(currentPlayerIndex > (playerNames.size() - 1))
                    currentPlayerIndex = 0;
                roundStarter = (String)playerNames.get(currentPlayerIndex);
            }
            currentPlayerIndex = playerNames.indexOf(roundStarter);
            ///- set last player.
            currentPlayerName = roundStarter;
            lastPlayerIndex = playerNames.indexOf(lastPlayerName);
            if(currentPlayerIndex == lastPlayerIndex)
                    lastPlayerIndex = -1;
            // Broadcasts the resulting turn with the reset flag and the last-player index.
            AppState.board.createScreen.sendMessage(CardGameManager.buildTurnMessage(roundStarter, lastPlayerIndex, reset));
    }

    ///! Broadcast play to all clients.
    private static synchronized void broadcastPlay(String nextPlayer, String plrName, int[] cards) {
        ///- The player who played is told whose turn it is; the others get the cards.
        if(AppState.board.createScreen != null)
        {
            // An accepted play resets the pass count.
            passCount = 0;
            // Seat 0 is the host, so the loop starts at seat 1 and sends to connection i - 1. The
            // player who just played gets only the next player's name, and every other client gets
            // the cards.
            for(int i = 1; i < playerNames.size(); i++)
            {
                if(i == playerNames.indexOf(plrName))
                {
                    AppState.board.createScreen.sendMessageTo(CardGameManager.buildThinkingMessage(nextPlayer), i - 1);
                }
                else
                {
                    AppState.board.createScreen.sendMessageTo(CardGameManager.buildPlayMessage(nextPlayer, plrName, cards), i - 1);
                }
            }
        }
        lastPlayedCards = new int[cards.length];
        for(int i = 0; i < lastPlayedCards.length; i++)
        {
            lastPlayedCards[i] = cards[i];
        }
        DebugUtil.onFailure();
        // The turn moves to the next player on the host as well.
        currentPlayerIndex = playerNames.indexOf(nextPlayer);
        AppState.sound.playPlay();
        ///- remove card from hand.
        if((playerNames.indexOf(plrName) > 0)&&((playerNames.indexOf(plrName) - 1) < otherHands.size()))
        {
            // Removes the played values from the sender's host-side hand, then onHandEmpty checks
            // whether that hand is now empty.
            for(int i = 0; i < cards.length; i++)
            {
                ((ArrayList)otherHands.get(playerNames.indexOf(plrName) - 1)).remove((Integer)cards[i]);
            }
            DebugUtil.onFailure();
            ///- Check win condition.
            if(AppState.board.createScreen != null)
            {
                CardGameManager.onHandEmpty(playerNames.indexOf(plrName) - 1);
            }
        }
    }

    private static boolean holdsCards(ArrayList owner, int[] cards) {
        // Works on a copy so the real hand is untouched. Each card must find its own copy, so [4,
        // 4] against [4, 9] fails on the second 4.
        ArrayList remaining = new ArrayList(owner);
        for(int i = 0; i < cards.length; i++)
        {
            if(!remaining.remove((Integer)cards[i]))
                return false;
        }
        return true;
    }

    private static synchronized String buildThinkingMessage(String name) {
        // The name is escaped as in the other messages.
        return " " + name.replaceAll(" ", "~`%") + " hdh_send_thinking_hdh";
    }

    ///! Reset full session data.
    public static synchronized void reset() {
        // Unlike resetRound, this keeps AppState.rematch so the next deal honours the chosen
        // starter, and it also clears the long-time and CONTINUE state. Hands, passStep and the
        // layout are rebuilt by initRound on the next tick.
        needsInit = true;
        AppState.score = 0;
        if(AppState.board != null)
        {
            AppState.board.resetTouch();
            if(AppState.board.createScreen != null)
            {
                AppState.board.createScreen.setLocked(false);
            }
            if(AppState.board.joinScreen != null)
            {
                AppState.board.joinScreen.setLocked(false);
            }
        }
        timerStarted = false;
        autoPassCounter = 0;
        roundOver = false;
        quitConfirm = false;
        AppState.gameOver = false;
        CardGameManager.turnOpen = true;
        ///- Clear the long play time state.
        longTimeReached = false;
        continueHover = false;
    }

    ///! Remove opponent hand by index.
    public static synchronized void removeHand(int index) {
        // Indices out of range are ignored.
        if((index >= 0)&&(index < otherHands.size()))
            otherHands.remove(index);
    }

    ///! Turn sound off.
    public static synchronized void muteSound() {
        soundOn = false;
    }

    ///! Handle empty hand (win check).
    private static synchronized void onHandEmpty(int index) {
        // Only the host checks opponents' hands. An empty opponent hand means the host has lost.
        if(AppState.board.createScreen != null)
        {
            if(((ArrayList)otherHands.get(index)).size() == 0)
            {
                AppState.sleepShort();
                setGameOver(0);
                // Card counts are recorded before any result message is built, because
                // buildResultMessage reads handCounts.
                recordHandCounts();
                for(int i = 1; i < playerNames.size(); i++)
                {
                    // The seat that emptied its hand gets the win message and becomes
                    // AppState.currentLevel, the starter of a rematch. For example, otherHands
                    // index 1 is seat 2.
                    if((i - 1) == index)
                    {
                        AppState.board.createScreen.sendMessageTo(CardGameManager.buildResultMessage(true), i - 1);
                        AppState.currentLevel = i;
                    }else
                    {
                        AppState.board.createScreen.sendMessageTo(CardGameManager.buildResultMessage(false), i - 1);
                    }
                }
            }
        }
    }

    ///! Force reinitialize next round.
    public static synchronized void markNeedsInit() {
        needsInit = true;
    }

    ///! Resend turn state (server helper).
    public static synchronized void resendTurnState() {
        String roundStarter = "";
        boolean reset = false;
        // Only the host resends turn state.
        if(AppState.board.createScreen == null)
            return;
        lastPlayerIndex = playerNames.indexOf(lastPlayerName);
        // If the recorded current player is still present, its index is kept. Otherwise the index
        // is moved back to 0 when past the end and the table may clear, as in advanceTurn.
        if(playerNames.indexOf(currentPlayerName) != -1)
        {
            currentPlayerIndex = playerNames.indexOf(currentPlayerName);
            reset = false;
        }else
        {
            if(currentPlayerIndex > (playerNames.size() - 1))
                    currentPlayerIndex = 0;
            if((AppState.board.createScreen.getUsers().size() >= 2)&&(passCount >= (AppState.board.createScreen.getUsers().size() - 1)))
            {
                reset = true;
                lastPlayedCards = null;
                passCount = 0;
            }
        }
        // The seat at currentPlayerIndex becomes both the round starter and currentPlayerName.
        roundStarter = currentPlayerName = (String)playerNames.get(currentPlayerIndex);
        lastPlayerIndex = playerNames.indexOf(lastPlayerName);
        if(currentPlayerIndex == lastPlayerIndex)
        {
                lastPlayerIndex = -1;
        }
        // If the turn falls to the host, the host reopens and locks its own screen before
        // broadcasting.
        if(roundStarter.equals(myName))
        {
            CardGameManager.turnOpen = true;
            AppState.board.createScreen.lock();
        }
        AppState.board.createScreen.sendMessage(CardGameManager.buildTurnMessage(roundStarter, lastPlayerIndex, reset));
    }

    ///! Return whether init is pending.
    public static synchronized boolean isInitPending() {
        return needsInit;
    }


    ///! Lay out the screen and reset state for a new round; the server also shuffles and deals.
    @SuppressLint("NewApi")
	private static synchronized void initRound() {
        // The body runs only when a round is pending, and needsInit is cleared only at the very
        // end.
        if(needsInit == true)
        {
            DebugUtil.onFailure();
            ///bottom button data.
            
            bottomButtonX = AppState.screenWidth - 50;
            // Buttons are laid out right to left, each 30 px left of the previous one and 100 px
            // above the bottom edge. For example, a screen 1280 wide puts the exit button at x
            // 1230, and a SKIP text 80 px wide then starts at x 1120.
            bottomButtonY = AppState.screenHeight - 50 - 100;
            skipButtonX = bottomButtonX - CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "SKIP") - 30;
            skipButtonY = AppState.screenHeight - CardRenderer.stringHeight(AppState.board.glyphRects, "SKIP") - 100;
            offButtonX = skipButtonX - CardRenderer.scaledGlyphWidth(CardRenderer.toggleScale, AppState.board.buttonRects, "off") - 30;
            offButtonY = AppState.screenHeight - CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale, AppState.board.buttonRects, "off") - 100;
            // The time slot's width is measured from the sample text "75:05".
            timeButtonX = offButtonX - CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "75:05") - 30;
            timeButtonY = AppState.screenHeight - CardRenderer.stringHeight(AppState.board.glyphRects, "75:05") - 100;
            playButtonX = timeButtonX - CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "PLAY") - 30;
            playButtonY = AppState.screenHeight - CardRenderer.stringHeight(AppState.board.glyphRects, "PLAY") - 100;

            skipHover = false;
            playHover = false;
            CardGameManager.turnOpen = true;
            timerStarted = false;
            autoPassCounter = 0;
            if(AppState.sound != null)
            {
                // The sound setting and background music come from AppState.sound when it exists.
                soundOn = AppState.sound.soundEnabled;
                AppState.sound.playBackground();
            }
            if(AppState.board != null)
            {
                AppState.board.resetTouch();
            }
            quitHover = false;
            yesHover = false;
            noHover = false;
            isTurnActive = false;
            offHover = false;
            bottomHover = false;
            quitConfirm = false;
            playerWon = false;
            roundOver = false;
            quitPromptX = AppState.screenWidth * 3 / 4;
            quitPromptY = AppState.screenHeight / 2;
            yesX = AppState.screenWidth / 4;
            yesY = AppState.screenHeight / 4;
            noX = AppState.screenWidth / 4;
            noY = AppState.screenHeight * 3 / 4;
            quitX = AppState.screenWidth / 2;
            quitY = AppState.screenHeight / 2;
            disconnectX = AppState.screenWidth * 3 / 4;
            disconnectY = AppState.screenHeight / 2;
		    AppState.gameOver = false;
            ///- Create all button rects.
            offButtonRect = new Rect(offButtonX, offButtonY, offButtonX + CardRenderer.scaledGlyphWidth(CardRenderer.toggleScale, AppState.board.buttonRects, "off"), offButtonY + CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale, AppState.board.buttonRects, "off"));
            bottomButtonRect = new Rect(bottomButtonX, bottomButtonY, bottomButtonX + 50, bottomButtonY+50);
            skipButtonRect = new Rect(skipButtonX, skipButtonY, skipButtonX + CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "SKIP"), skipButtonY+CardRenderer.stringHeight(AppState.board.glyphRects, "SKIP"));
            playButtonRect = new Rect(playButtonX, playButtonY, playButtonX + CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "PLAY"), playButtonY + CardRenderer.stringHeight(AppState.board.glyphRects, "PLAY"));
            quitButtonRect = new Rect(quitX, quitY - CardRenderer.stringHeight(AppState.board.glyphRects, "QUIT")/2, quitX + CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "QUIT"), quitY + CardRenderer.stringHeight(AppState.board.glyphRects, "QUIT")/2);
            yesButtonRect = new Rect(yesX, yesY - CardRenderer.stringHeight(AppState.board.glyphRects, "YES")/2, yesX + CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "YES"), yesY + CardRenderer.stringHeight(AppState.board.glyphRects, "YES")/2);
            noButtonRect = new Rect(noX, noY - CardRenderer.stringHeight(AppState.board.glyphRects, "NO")/2, noX + CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "NO"), noY + CardRenderer.stringHeight(AppState.board.glyphRects, "NO")/2);


            passStep = -1;
		    AppState.score = 0;
		    // With cell size c the slots become 6c, 4c, 2c, 0, then c, 3c, 5c, 7c.
		    for(int i = 0; i < layoutSlots.length; i++)
            {
                if(i == 0)
                {
                    layoutSlots[i] = 6 * (int)CardRenderer.PIP_CELL_SIZE;
                }
                else if(i < 4)
                    layoutSlots[i] = layoutSlots[i - 1] - 2 * (int)CardRenderer.PIP_CELL_SIZE;
                else if(i == 4)
                    layoutSlots[i] = (int)CardRenderer.PIP_CELL_SIZE;
                else
                    layoutSlots[i] = layoutSlots[i - 1] + 2 * (int)CardRenderer.PIP_CELL_SIZE;
            }

            playerNames = new ArrayList();
            if(AppState.board.createScreen != null)
            {
                playerNames = AppState.board.createScreen.getUsers();
                // myName is the local name taken from the active screen, and it is compared
                // against playerNames everywhere.
                myName = AppState.board.createScreen.getRoomName();
            }else if(AppState.board.joinScreen != null)
            {
                playerNames = AppState.board.joinScreen.getUsers();
                myName = AppState.board.joinScreen.getRoomName();
            }
            nameColumnX = AppState.screenWidth - 10 - CardRenderer.stringHeight(AppState.board.glyphRects, "W");
            thinkingX = nameColumnX - 10 - CardRenderer.scaledGlyphWidth(CardRenderer.emojiScale, AppState.board.emoRects, "THINKING0");
            // Rows are as tall as the larger of the thinking emoji and 1.4 card widths. For
            // example, a 60 px emoji and CARD_WIDTH 100 give rows at 0, 140, 280 and 420.
            float rowHeight = ((CardRenderer.scaledGlyphHeight(CardRenderer.emojiScale, AppState.board.emoRects, "THINKING0") > (CardRenderer.CARD_WIDTH * 0.7f * 2.0f))?CardRenderer.scaledGlyphHeight(CardRenderer.emojiScale, AppState.board.emoRects, "THINKING0"):(CardRenderer.CARD_WIDTH * 0.7f * 2.0f));
            for(int i = 0; i < nameRowY.length; i++)
            {
                nameRowY[i] = (int)rowHeight * i;
            }
            
            ///- Init selection state.
		    Arrays.fill(selectedFlags, 0);
        
            ///- Init selected cards array.
            selectedCards = new ArrayList();

            ///- Shuffle/deal for server only.
            if(AppState.board.createScreen != null)
            {
                int seqx1, pix, pid;
                passCount = 0;
		        ///- Shuffle the deck.
                int[] seqx = new int[52];
                // The deck starts as 51 down to 0 and is then shuffled in place.
                for(int i = 0; i < seqx.length; i++)
                {
                    seqx[i] = 52 - i - 1;
                }
                Random rand = new Random();
                int temp = 0;
                // Fisher-Yates: each position, from the last down, swaps with a random position at
                // or before it, so every order of the deck is equally likely.
                for(int i = seqx.length - 1; i > 0; i--)
                {
                    int seqx2 = rand.nextInt(i + 1);
                    temp = seqx[seqx2];
                    seqx[seqx2] = seqx[i];
                    seqx[i] = temp;
                }

                otherHands = new ArrayList();

                ///- Deal every fourth card to each hand and track the lowest dealt card.
                hand = new ArrayList();
                // Shuffled position i goes to seat i % 4, so each seat gets 13 cards. With fewer
                // than four players the remaining quarters of the deck are not dealt.
                for(int i = 0; i < 13; i++)
                {
                    if((i* 4) < seqx.length)
                        hand.add(seqx[i*4]);
                }
                Collections.sort(hand);
                // The lowest card in the host's sorted hand, skipping 0. The full 13-card hand
                // guarantees a second element.
                pix = (((Integer)hand.get(0)).intValue() != 0)?((Integer)hand.get(0)).intValue():((Integer)hand.get(1)).intValue();

                ArrayList player = new ArrayList();
                for(int i = 0; i < 13; i++)
                {
                    if((1 + i *4) < seqx.length)
                        player.add(seqx[1+i*4]);
                }
                Collections.sort(player);
                pid = (((Integer)player.get(0)).intValue() != 0)?((Integer)player.get(0)).intValue():((Integer)player.get(1)).intValue();
                // seqx1 keeps the smallest such card across all dealt hands.
                seqx1 = (pix > pid)?pid:pix;

                otherHands.add(player);
                // A third and a fourth hand are dealt only when that many players are present.
                if(playerNames.size() > 2)
                {
                    player = new ArrayList();
                    for(int i = 0; i < 13; i++)
                    {
                        if((i * 4 + 2) < seqx.length)
                            player.add(seqx[i *4 +2]);
                    }
                    Collections.sort(player);
                    pid = (((Integer)player.get(0)).intValue() != 0)?((Integer)player.get(0)).intValue():((Integer)player.get(1)).intValue();
                    seqx1 = (seqx1 > pid)?pid:seqx1;
            
                    otherHands.add(player);
                }
                if(playerNames.size() > 3)
                {
                    player = new ArrayList();
                    for(int i = 0; i < 13; i++)
                    {
                        if((i * 4 + 3) < seqx.length)
                            player.add(seqx[i *4 + 3]);
                    }
                    Collections.sort(player);
                    pid = (((Integer)player.get(0)).intValue() != 0)?((Integer)player.get(0)).intValue():((Integer)player.get(1)).intValue();
                    seqx1 = (seqx1 > pid)?pid:seqx1;
            
                    otherHands.add(player);
                }
            
                // AppState.rematch picks who starts. When it is false, the holder of the lowest
                // dealt card (card 0 skipped) leads. When it is true, as the Continue button sets
                // it, AppState.currentLevel names the starting seat. The else branch clears it
                // again, and resetRound clears it too, so every deal after returnToLobby uses the
                // lowest-card rule.
                if(AppState.rematch == false)
                {
                    ///- The holder of the lowest dealt card starts.
                    for(int i = 0; i < seqx.length; i++)
                    {
                        // The lowest card's shuffled position mod 4 is the seat that received it,
                        // and only dealt seats can hold it.
                        if(seqx[i] == seqx1)
                            winnerIndex = i % 4;
                    }
                    setCurrentIndex(winnerIndex);
                    AppState.sleep(150L);
                    for(int i = 1; i < playerNames.size(); i++)
                    {
                        // Each client receives its own hand plus the starting seat.
                        AppState.board.createScreen.sendMessageTo(CardGameManager.buildMiniGamesMessage(winnerIndex, (ArrayList)otherHands.get(i - 1)), i - 1);
                    }
                    // The host locks its own screen only when it starts.
                    if(winnerIndex == 0)
                        AppState.board.createScreen.setLocked(true);
                    else
                        AppState.board.createScreen.setLocked(false);
                }else
                {
                    AppState.rematch = false;
                    DebugUtil.onFailure();
                    // Values from -1 up to the player count minus one are used as given. Anything
                    // else is replaced by a random seat.
                    if((AppState.currentLevel >= -1)&&(AppState.currentLevel < playerNames.size()))
                        winnerIndex = AppState.currentLevel;
                    else
                        winnerIndex = rand.nextInt(playerNames.size());
                    setCurrentIndex(winnerIndex);
                    AppState.sleep(150L);
                    for(int i = 1; i < playerNames.size(); i++)
                    {
                        AppState.board.createScreen.sendMessageTo(CardGameManager.buildMiniGamesMessage(winnerIndex, (ArrayList)otherHands.get(i - 1)), i - 1);
                    }
                    if(winnerIndex == 0)
                        AppState.board.createScreen.setLocked(true);
                    else
                        AppState.board.createScreen.setLocked(false);
                }
            }

            continueHover = false;
            longTimeReached = false;
            continueX = AppState.screenWidth / 3;
            continueY = AppState.screenHeight / 2;
            winTextX = AppState.screenWidth * 2 / 3;
            winTextY = AppState.screenHeight / 2;
            emoteX = AppState.screenHeight / 2;
            // The CONTINUE rect is centred vertically on its text position.
            continueButtonRect = new Rect(continueX, continueY - CardRenderer.stringHeight(AppState.board.glyphRects, "CONTINUE")/2, continueX + CardRenderer.maxGlyphWidth(AppState.board.glyphRects, "CONTINUE"), continueY + CardRenderer.stringHeight(AppState.board.glyphRects, "CONTINUE")/2);
		
            currentPlayerName = "";
            lastPlayerName = "";
            lastPlayedCards = null;
            thinkingFrame = "0";
            smileFrame = "0";
            animationStartTime = -1;
            handCounts = new ArrayList();
            // A joining device reports that loading is done. The host instead adds its own entry
            // to items, which tick counts against the number of players.
            if((AppState.showTimer == false)&&(AppState.board != null)&&(AppState.board.joinScreen != null))
            {
                ///- Game loading is done.
                AppState.board.joinScreen.sendMessage(" hdh_LOADING_IS_DONE_hdh");
            }else if((AppState.showTimer == false)&&(AppState.board != null)&&(AppState.board.createScreen != null))
            {
                AppState.board.items.add(true);
            }
            needsInit = false;
        }
    }

    ///! Full reset helpers.
    private static synchronized void resetRound() {
        // Returns everything to a clean start for leaving the session, including the rematch and
        // result flags.
        needsInit = true;
        AppState.score = 0;
        if(AppState.board != null)
        {
            AppState.board.resetTouch();
            if(AppState.board.createScreen != null)
            {
                AppState.board.createScreen.setLocked(false);
            }
            if(AppState.board.joinScreen != null)
            {
                AppState.board.joinScreen.setLocked(false);
            }
        }
        timerStarted = false;
        autoPassCounter = 0;
        roundOver = false;
        // Unlike reset(), this also clears AppState.rematch, hostLost and hostWon, so the next deal
        // starts from the lowest-card rule.
        AppState.rematch = false;
        AppState.hostLost = false;
        AppState.hostWon = false;
        DebugUtil.onFailure(); 
        quitConfirm = false;
        AppState.gameOver = false;
        CardGameManager.turnOpen = true;
    }

    private static synchronized void resetPassState() {
        // Ends this device's turn locally: the timer display is cleared and the timeout counter is
        // reset.
        isTurnActive = false;
        timerStarted = false;
        autoPassCounter = 0;
        if(turnTimer != null)
            turnTimer.remaining = new TimeValue(Objects.requireNonNull(timeSource), -1L, -1L);
    }

    private static synchronized void recordHandCounts() {
        // Index 0 is the host's hand size, followed by each opponent's size.
        handCounts = new ArrayList();
        handCounts.add(hand.size());
        for(int k = 0; k < otherHands.size(); k++)
        {
            handCounts.add(((ArrayList)otherHands.get(k)).size());
        }
    }

    private static synchronized void checkWinCondition() {
        // Only the host ends the round when its own hand empties. Every client then receives a
        // lose result.
        if((AppState.board.createScreen != null)&&(hand.size() == 0))
        {
            AppState.currentLevel = 0;
            AppState.sleepShort();
            setGameOver(1);
            recordHandCounts();
            AppState.board.createScreen.sendMessage(CardGameManager.buildResultMessage(false));
        }
    }

    private static synchronized boolean allHandsFull() {
        boolean isfull = false;
        // The hands count as full only when every hand still has 13 cards, which marks the opening
        // play. For example, one opponent at 12 cards makes this false.
        if(hand.size() < 13)
        {
            isfull = false;
        }
        else
        {
            isfull = true;
            for(int k = 0; (k < otherHands.size())&&(isfull == true); k++)
            {
                if(((ArrayList)otherHands.get(k)).size() < 13)
                {
                    isfull = false;
                }
            }
        }
        return isfull;
    }

    private static synchronized void advanceStep() {
        // The pass runs only on the counter's first completed tick. Otherwise the call just pauses
        // briefly.
        if(autoPassCounter == 1)
        {
            ++passStep;
            handleAutoPass();
        }else
            AppState.sleepShort();
    }

    private static synchronized void handleAutoPass() {
        AppState.sound.playSkip();
        // After more than eight timeout passes the round ends and the session is left.
        if(passStep > 7)
        {
            ///* End round
            returnToLobby();
        }
        else
        { 
            // Marks this device as the last player and hands the turn to the next seat, wrapping
            // to 0.
            lastPlayerIndex = playerNames.indexOf(myName);
            currentPlayerIndex = (playerNames.indexOf(myName) < (playerNames.size() - 1))?(playerNames.indexOf(myName) + 1):0;

            // The host path follows passTurn: seat 1 is next, and the table clears once enough
            // passes have been made.
            if(AppState.board.createScreen != null)
            {
                CardGameManager.turnOpen = false;
                AppState.board.createScreen.setLocked(false);
                lastPlayerName = myName;
                currentPlayerName = (String)playerNames.get(1);
                passCount++;
                if((playerNames.size() >= 2)&&(passCount >= (playerNames.size() - 1)))
                {
                    AppState.board.createScreen.sendMessage(CardGameManager.buildSkipMessage((String)playerNames.get(1), myName, true));
                    lastPlayedCards = null;
                    passCount = 0;
                }
                else
                    AppState.board.createScreen.sendMessage(CardGameManager.buildSkipMessage((String)playerNames.get(1), myName, false));
            }else if(AppState.board.joinScreen != null)
            {
                // A joining device sends a skip with empty names and unlocks its screen.
                AppState.board.joinScreen.sendMessage(CardGameManager.buildSkipMessage("", "", false));
                CardGameManager.timerStarted = false;
                AppState.board.joinScreen.setLocked(false);
            }
        } 
    }

    private static synchronized void returnToLobby() {
        // The session is reset before the connection is finished.
        GameBoardView.showLogo();
        DebugUtil.onFailure();
        ///* Reset the round and close the connection.
        resetRound();

        if(AppState.board.createScreen != null)
            AppState.board.createScreen.finish();
        else if(AppState.board.joinScreen != null)
            AppState.board.joinScreen.finish();
    }

    private static synchronized void validatePlay() {
        AppState.board.resetTouch();
        ///1.1 Check selected cards not zero.
        if(selectedCards.size() > 0)
        {
            int[] client = new int[selectedCards.size()];
            for(int i = 0; i < client.length; i++)
            {
                client[i] = ((Integer)selectedCards.get(i)).intValue();
            }
            
            // Sorting puts the lowest card first for the opening check and for the rules calls.
            Arrays.sort(client);
            ///1. Judge the cards are valid or not.
            ///1.1 Judge if there is no previous play.
            if((lastPlayedCards == null)||(lastPlayedCards.length <= 0))
            {
                ///1.2 Judge Valid play or not.
                if(HandRules.isValid(client, singleCardAllowed || hand.size() == 1, hand.size()))
                {
                    ///- With a full hand, the lowest card must lead.
                    if(hand.size() == 13)
                    {
                        int[] client1 = new int[hand.size()];
                        for(int i = 0; i < client1.length; i++)
                        {
                            client1[i] = ((Integer)hand.get(i)).intValue();
                        }
                        Arrays.sort(client1);
                        // For example, hand [0, 4, 9, ...] gives a base value of 4, so the play
                        // [0, 4] leads correctly while [9] is refused.
                        int baseValue = (client1[0] == 0)?client1[1]:client1[0];
                        boolean is3FirstTurn = ((((client[0] == 0)&&(client.length > 1))? client[1]:client[0]) == baseValue);
                        if(is3FirstTurn == true)
                        {
                            finishPlay(client);
                        }
                        else
                        {
                            AppState.sound.playNo();
                        }
                    }
                    else
                    {
                        finishPlay(client);
                    }
                }
                else
                {
                    AppState.sound.playNo();
                }
            }
            else
            {
                {
                    ///2. Judge if the client cards beat the previous play.
                    if((lastPlayedCards != null)&&(lastPlayedCards.length > 0))
                    {
                        if(lastPlayedCards != null)
                        {
                            // A following play must beat the cards on the table, otherwise the
                            // refusal sound plays.
                            if(HandRules.beats(lastPlayedCards, client) == true)
                            {
                                finishPlay(client);
                            }
                            else
                            {
                                DebugUtil.onFailure(); 
                                AppState.sound.playNo();
                            }
                        }else
                        {
                            DebugUtil.onFailure(); 
                        }
                    }
                }
            }
        }else
        {
            AppState.sound.playNo();
        }
    }
}
