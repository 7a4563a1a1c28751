/*
 * Turns messages from a connection layer into updates of a multiplayer mini-game session, held
 * partly by a Join object and partly by static fields of AppState and the game classes. Received
 * text (case 5) is checked against the previous message's length, split on spaces, and routed by
 * its last token and by AppState.selectedGame, with arguments read backwards from tokens[len-2].
 * The user-list command fills join.users, may set join.roomName and sets AppState.selectedGame,
 * which decides how every other game command is routed. Local writes (case 6) clear per-game timer
 * flags and usually unlock join.locked. The other cases pass on the device name, react to
 * connection toasts, finish the session or reset the length baseline. As an android.os.Handler, it
 * processes messages one at a time on the thread of its Looper.
 */
package app.com.miniGames;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import app.dravelia.TextUtil;
import com.game.session.AppState;
import com.game.session.DebugUtil;
import hdh.com.game.CardGame;
import hdh.com.game.CardGameManager;
import hdh.com.game.CheckersGame;
import hdh.com.game.GameController;
import hdh.com.game.GameState;
import hdh.com.game.MiniGame;
import hdh.com.game.MiniGame2;
import hdh.com.game.NumberGame;
import hdh.com.game.Reversi;
import hdh.com.game.TreasureGame;
import hdh.com.game.XiangqiGame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Handler subclass that keeps no state besides join; all session state lives in Join and in static
 * fields of AppState and the game classes.
 */
final class JoinHandler2 extends Handler {
    /**
     * The Join whose fields, such as users, roomName, locked, started, lastLength and lastMessage,
     * and whose methods are used by every case below.
     */
    final Join join;

    /**
     * Stores the Join; the no-argument Handler superclass constructor binds this handler to the
     * Looper of the thread that creates it.
     */
    JoinHandler2(Join join) {
        this.join = join;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 4:
                switch (msg.arg1) {
                }
                break;

            // Everything in this case runs inside one try, so any parse error ends in
            // missedPackets instead of escaping the handler.
            case 5: // Message_READ
                try {
                    // A read whose arg1 is zero or less, or that has no buffer, is dropped without
                    // touching the length baseline; arg1 is the count of valid bytes at the start
                    // of obj.
                    if (msg != null && msg.arg1 > 0 && msg.obj != null) {
                        // If obj is not a byte array, this cast throws ClassCastException, which
                        // the general Exception handler below counts as missed packets.
                        byte[] readBuf = (byte[]) msg.obj;

                        // A count larger than the buffer is dropped the same way, so the String
                        // constructor never reads past the array.
                        if (readBuf != null && msg.arg1 <= readBuf.length) {
                            // This constructor decodes with the platform default charset, so
                            // readMessage.length() counts characters, which can be fewer than arg1
                            // bytes for multi-byte text.
                            String readMessage = new String(readBuf, 0, msg.arg1);
                            // Text of one character or less ends the session: the matching else
                            // branch sets AppState.gameOver and finishes join.
                            if (readMessage.length() > 1) {
                                DebugUtil.onFailure();
                                // A message shorter than the previous one means packets were lost
                                if (join.lastLength == -1) {
                                    // lastLength is -1 only before the first accepted message and
                                    // after message 13. The first message of any length is
                                    // therefore accepted, and its length becomes the baseline.
                                    join.lastLength = readMessage.length();
                                } else if (join.lastLength <= readMessage.length()) {
                                    // Equal length passes: after a 40-character message, another
                                    // of 40 is accepted and one of 39 is rejected.
                                    join.lastLength = readMessage.length();
                                } else {
                                    // On rejection nothing else happens: lastMessage is not
                                    // compared and no command is parsed, because break leaves the
                                    // outer switch.
                                    join.missedPackets();
                                    DebugUtil.onFailure();
                                    break;
                                }
                                // lastMessage is compared the same way, by its length; when this
                                // check fails, lastLength has already been raised to the new
                                // length.
                                if (join.lastMessage.length() <= readMessage.length()) {
                                    join.lastMessage = readMessage;
                                } else {
                                    join.missedPackets();
                                    DebugUtil.onFailure();
                                    break;
                                }

                                // Tokens are split on single spaces, and String.split drops
                                // trailing empty strings, so a message made only of spaces gives
                                // an empty array and the next line throws
                                // ArrayIndexOutOfBoundsException, handled below as missed packets.
                                // Arguments sit before the command and are read from tokens[len-2]
                                // backwards.
                                String[] tokens = readMessage.split(" ");
                                // Every branch below compares lastText with exact equals, so case
                                // and spelling must match.
                                String lastText = TextUtil.collapseSpaces(tokens[tokens.length - 1]);
                                DebugUtil.onFailure();
                                // The user-list command is the negated test here and is handled in
                                // the final else branch; every other command goes through the
                                // chain below.
                                if (!lastText.equals("hdh_send_list_user_hdh")) {
                                    if (lastText.equals("hdh_send_kick_hdh")) {
                                        // Kick carries the removed name. If it is this device's
                                        // own name, finish runs instead of editing the list.
                                        String kickedPlayer = TextUtil.collapseSpaces(tokens[tokens.length - 2].replaceAll("~`%", " "));
                                        if (kickedPlayer.equals(join.roomName)) {
                                            join.finish();
                                        } else {
                                            // List.remove(Object) drops only the first equal entry
                                            // and does nothing if the name is absent.
                                            join.users.remove(kickedPlayer);
                                            // The reduced list is refreshed on screen only for Domino and
                                            // 13 Cards, and only while that game is waiting or the
                                            // thread has not started.
                                            if (AppState.selectedGame.equals("Domino") && (CardGame.isLayoutPending() || !join.started)) {
                                                join.refreshPlayerList();
                                            } else {
                                                if (AppState.selectedGame.equals("13 Cards") && (CardGameManager.isInitPending() || !join.started)) {
                                                    join.refreshPlayerList();
                                                }
                                            }
                                        }
                                    } else if (lastText.equals(join.getResources().getString(R.string.startGame))) {
                                        // The start command is compared with this device's own
                                        // R.string.startGame text, so it matches only when the
                                        // sender used the same text.
                                        join.startGame();
                                    } else if (lastText.equals("hdh_LOADING_IS_DONE_hdh")) {
                                        // Loading-done only raises AppState.showTimer; locked and
                                        // game state stay as they are.
                                        AppState.showTimer = true;
                                    } else if (AppState.selectedGame.equals("Caro")) {
                                        // Every Caro message first sets timerEnabled; only
                                        // CONTINUE clears it again before resetting the board.
                                        MiniGame.timerEnabled = true;
                                        if (lastText.equals("CONTINUE")) {
                                            MiniGame.timerEnabled = false;
                                            MiniGame.reset();
                                        } else if (!lastText.equals("hdh_send_MiniGames_hdh")) {
                                            if (lastText.equals("hdh_send_play_hdh")) {
                                                // The cell comes from tokens[len-2]. After the
                                                // peer's move, locked becomes true, and case 6 sets
                                                // it back to false after a local write in Caro.
                                                MiniGame.placeMove(Integer.valueOf(tokens[tokens.length - 2]));
                                                join.locked = true;
                                            } else {
                                                // Any other Caro command is unknown here and
                                                // triggers warnOldVersion.
                                                join.warnOldVersion();
                                            }
                                        } else {
                                            // Turn 1 is the only value that clears locked; 0 and
                                            // every other number set it, so a turn value of 2
                                            // locks just as 0 does.
                                            int turn = Integer.valueOf(tokens[tokens.length - 2]);
                                            DebugUtil.onFailure();
                                            if (turn == 0) {
                                                join.locked = true;
                                            } else if (turn == 1) {
                                                join.locked = false;
                                            } else {
                                                join.locked = true;
                                            }
                                        }
                                    } else if (!AppState.selectedGame.equals("Vietnamese Chess") && !AppState.selectedGame.equals("Chess")) {
                                        // Chess and Vietnamese Chess share the last else branch.
                                        // Every other game is dispatched here by name, and an
                                        // unlisted name reaches requireUpdate.
                                        if (AppState.selectedGame.equals("Mandarin Square Capturing")) {
                                            // Each Mandarin Square Capturing message enables the
                                            // timer and clears the selection before the command is
                                            // examined; the result texts and CONTINUE disable the
                                            // timer again.
                                            GameState.timerEnabled = true;
                                            GameState.clearSelection();
                                            // Result texts are seen from the peer's side. The win
                                            // text records playerWon = false here, "You_Lose!!!"
                                            // records playerWon = true, and the tie text tied = true.
                                            if (lastText.equals(join.getResources().getString(R.string.win))) {
                                                // gameEndTime is stamped from the wall clock at the
                                                // moment the result arrives.
                                                GameState.gameEndTime = System.currentTimeMillis();
                                                GameState.gameOver = true;
                                                GameState.playerWon = false;
                                                // playResult(false) here pairs with playerWon =
                                                // false, while the tie and lose branch below always
                                                // passes true.
                                                AppState.sound.playResult(false);
                                                GameState.timerEnabled = false;
                                            } else if (!lastText.equals(join.getResources().getString(R.string.tie))
                                                    && !lastText.equals("You_Lose!!!")) {
                                                if (!lastText.equals("hdh_no_point_hdh")) {
                                                    if (lastText.equals("CONTINUE")) {
                                                        GameState.timerEnabled = false;
                                                        // The timer is disabled before reset, so the
                                                        // restarted board begins with timerEnabled false
                                                        // until the next message.
                                                        GameState.reset();
                                                    } else if (!lastText.equals("hdh_send_MiniGames_hdh")) {
                                                        if (lastText.equals("hdh_send_play_hdh")) {
                                                            int direction = Integer.valueOf(tokens[tokens.length - 2]);
                                                            int index = Integer.valueOf(tokens[tokens.length - 3]);
                                                            // The arguments are direction at tokens[len-2], then
                                                            // index at tokens[len-3], and the index applied is index
                                                            // plus 6. "3 1 hdh_send_play_hdh" applies index 9 in
                                                            // direction 1.
                                                            GameState.startMove(index + 6, direction);
                                                            join.locked = true;
                                                        } else {
                                                            join.warnOldVersion();
                                                        }
                                                    } else {
                                                        // Same turn rule as Caro: only 1 unlocks, and 0 or
                                                        // any other value locks.
                                                        int turn = Integer.valueOf(tokens[tokens.length - 2]);
                                                        DebugUtil.onFailure();
                                                        if (turn == 0) {
                                                            join.locked = true;
                                                        } else if (turn == 1) {
                                                            join.locked = false;
                                                        } else {
                                                            join.locked = true;
                                                        }
                                                    }
                                                } else {
                                                    // Receiving the no-point text awards it here.
                                                    // Sending the same text (case 6) pauses instead of
                                                    // clearing timerStarted.
                                                    GameState.fillOpponentPips();
                                                }
                                            } else {
                                                DebugUtil.onFailure();
                                                GameState.gameEndTime = System.currentTimeMillis();
                                                GameState.gameOver = true;
                                                GameState.tied = lastText.equals(join.getResources().getString(R.string.tie));
                                                // playerWon is the negation of tied. The tie text
                                                // therefore ends with tied true and playerWon false,
                                                // and You_Lose!!! ends with tied false and playerWon
                                                // true.
                                                GameState.playerWon = !GameState.tied;
                                                AppState.sound.playResult(true);
                                                GameState.timerEnabled = false;
                                            }
                                        } else if (AppState.selectedGame.equals("Vietnamese Hexagon")) {
                                            // The Vietnamese Hexagon branch enables canStartTimer
                                            // and clears the selection for every command.
                                            // You_Lose!!! is the only result text handled, and any
                                            // other result text falls through to warnOldVersion.
                                            MiniGame2.canStartTimer = true;
                                            MiniGame2.clearSelection();
                                            if (lastText.equals("You_Lose!!!")) {
                                                DebugUtil.onFailure();
                                                MiniGame2.endTime = System.currentTimeMillis();
                                                MiniGame2.gameOver = true;
                                                MiniGame2.playerWon = true;
                                                AppState.sound.playResult(true);
                                                MiniGame2.canStartTimer = false;
                                            } else if (lastText.equals("CONTINUE")) {
                                                MiniGame2.canStartTimer = false;
                                                MiniGame2.resetGame();
                                            } else if (!lastText.equals("hdh_send_MiniGames_hdh")) {
                                                if (lastText.equals("hdh_send_play_hdh")) {
                                                    int to = Integer.valueOf(tokens[tokens.length - 2]);
                                                    int from = Integer.valueOf(tokens[tokens.length - 3]);
                                                    // from is tokens[len-3] and to is tokens[len-2]: "12
                                                    // 17 hdh_send_play_hdh" moves from 12 to 17.
                                                    MiniGame2.applyOpponentMove(from, to);
                                                    join.locked = true;
                                                } else {
                                                    join.warnOldVersion();
                                                }
                                            } else {
                                                int turn = Integer.valueOf(tokens[tokens.length - 2]);
                                                DebugUtil.onFailure();
                                                // Only turn 1 unlocks; every other value locks, as
                                                // in Caro.
                                                if (turn == 1) {
                                                    join.locked = false;
                                                } else {
                                                    join.locked = true;
                                                }
                                            }
                                        } else if (AppState.selectedGame.equals("99 Number")) {
                                            // No 99 Number command changes join.locked, and case 6
                                            // skips this game, so this handler leaves locked alone
                                            // for it.
                                            if (lastText.equals("hdh_send_play_hdh")) {
                                                // index comes from tokens[len-2] and nextNumber from
                                                // tokens[len-3], passed in that order.
                                                int index = Integer.valueOf(tokens[tokens.length - 2]);
                                                int nextNumber = Integer.valueOf(tokens[tokens.length - 3]);
                                                // For "5 3 hdh_send_play_hdh", index is 3 and
                                                // nextNumber is 5.
                                                NumberGame.playMove(index, nextNumber);
                                            } else if (lastText.equals("CONTINUE")) {
                                                NumberGame.reset();
                                            } else if (!lastText.equals("hdh_send_chessman_hdh")) {
                                                if (!lastText.equals("hdh_send_current_number_hdh")) {
                                                    if (lastText.equals("You_Win!!!")) {
                                                        // The value before the result text is the flipped
                                                        // count, set before finishGame; the win text passes
                                                        // 1 and the lose text 0.
                                                        int flippedCount = Integer.valueOf(tokens[tokens.length - 2]);
                                                        NumberGame.setFlippedCount(flippedCount);
                                                        NumberGame.finishGame(1);
                                                    } else if (lastText.equals("You_Lose!!!")) {
                                                        int flippedCount = Integer.valueOf(tokens[tokens.length - 2]);
                                                        NumberGame.setFlippedCount(flippedCount);
                                                        NumberGame.finishGame(0);
                                                    } else if (lastText.equals("hdh_send_revert_hdh")) {
                                                        int index = Integer.valueOf(tokens[tokens.length - 2]);
                                                        // Revert carries one cell index at tokens[len-2],
                                                        // passed to markCell.
                                                        NumberGame.markCell(index);
                                                    } else {
                                                        join.warnOldVersion();
                                                    }
                                                } else {
                                                    // The current-number command carries one value at
                                                    // tokens[len-2].
                                                    int nextNumber = Integer.valueOf(tokens[tokens.length - 2]);
                                                    NumberGame.setNextNumber(nextNumber);
                                                }
                                            } else {
                                                // The chessman command fills row 0 with one value
                                                // per column, read backwards from tokens[len-2], and
                                                // sets every cell of row 1 to -1. With three
                                                // columns, "7 8 9 hdh_send_chessman_hdh" gives row 0
                                                // = 9, 8, 7. With too few tokens, the columns
                                                // already written stay written when the lookup
                                                // throws.
                                                for (int i = 0; i < NumberGame.cells[0].length; ++i) {
                                                    NumberGame.cells[0][i] = Integer.valueOf(tokens[tokens.length - 2 - i]);
                                                    NumberGame.cells[1][i] = -1;
                                                }
                                            }
                                        } else if (AppState.selectedGame.equals("Domino")) {
                                            // The Domino deal command carries, from the end, the
                                            // starting player index and then seven card values.
                                            if (lastText.equals("hdh_send_MiniGames_hdh")) {
                                                int player = Integer.valueOf(tokens[tokens.length - 2]);
                                                DebugUtil.onFailure();
                                                // indexOf returns -1 when roomName is not in users,
                                                // so an unlisted own name never gets the turn here.
                                                if (player == join.users.indexOf(join.roomName)) {
                                                    // The own-turn case sets canPlay and locked true;
                                                    // the other case only sets locked false and leaves
                                                    // canPlay as it was.
                                                    CardGame.canPlay = true;
                                                    join.locked = true;
                                                } else {
                                                    join.locked = false;
                                                }
                                                // A fresh seven-element array replaces the hand,
                                                // filled from tokens[len-3] down to tokens[len-9],
                                                // then sorted ascending so the order in the message
                                                // does not matter.
                                                CardGame.cardValues = new int[7];
                                                for (int i = 0; i < CardGame.cardValues.length; ++i) {
                                                    CardGame.cardValues[i] = Integer.valueOf(tokens[tokens.length - 3 - i]);
                                                }

                                                Arrays.sort(CardGame.cardValues);
                                                // setCurrentIndex receives the same index used for
                                                // the turn test above.
                                                CardGame.setCurrentIndex(player);
                                            } else if (lastText.equals("hdh_send_play_hdh")) {
                                                // Play arguments from the end are flipped, cardInHand,
                                                // toFront, player and currentPlayer. A flag is
                                                // true only for the exact text "true".
                                                boolean flipped = tokens[tokens.length - 2].equals("true");
                                                int cardInHand = Integer.valueOf(tokens[tokens.length - 3]);
                                                boolean toFront = tokens[tokens.length - 4].equals("true");
                                                String player = tokens[tokens.length - 5].replaceAll("~`%", " ");
                                                String currentPlayer = tokens[tokens.length - 6].replaceAll("~`%", " ");
                                                // The call takes the values in reverse of their
                                                // reading order: "A B true 4 false
                                                // hdh_send_play_hdh" gives currentPlayer A, player
                                                // B, toFront true, cardInHand 4 and flipped false.
                                                CardGame.onCardPlayed(currentPlayer, player, toFront, cardInHand, flipped);
                                                // canPlay and locked are set only when currentPlayer
                                                // is this device's name; otherwise both keep their
                                                // values.
                                                if (currentPlayer.equals(join.roomName)) {
                                                    CardGame.canPlay = true;
                                                    join.locked = true;
                                                }
                                            } else if (lastText.equals("hdh_send_thinking_hdh")) {
                                                String pl = tokens[tokens.length - 2].replaceAll("~`%", " ");
                                                // Thinking carries one name, with spaces restored,
                                                // passed to setCurrentPlayer.
                                                CardGame.setCurrentPlayer(pl);
                                            } else if (lastText.equals("hdh_send_turn_hdh")) {
                                                String pl = tokens[tokens.length - 2].replaceAll("~`%", " ");
                                                // The turn command carries the name at tokens[len-2]
                                                // and a number at tokens[len-3], and hands canPlay
                                                // to this device when the name is its own.
                                                CardGame.selectPlayer(pl, Integer.valueOf(tokens[tokens.length - 3]));
                                                if (pl.equals(join.roomName)) {
                                                    CardGame.canPlay = true;
                                                    join.locked = true;
                                                }
                                            } else if (lastText.equals("You_Win!!!")) {
                                                // Results carry the player count at tokens[len-2]
                                                // and that many scores before it, stored in reverse:
                                                // "10 25 2 You_Win!!!" gives scoreList 25, 10.
                                                // onGameEnd gets 1 for the win text and 0 for the
                                                // lose text.
                                                CardGame.scoreList = new ArrayList();
                                                int numPlayer = Integer.valueOf(tokens[tokens.length - 2]);
                                                for (int i = 0; i < numPlayer; ++i) {
                                                    CardGame.scoreList.add(Integer.valueOf(tokens[tokens.length - 3 - i]));
                                                }
                                                CardGame.onGameEnd(1);
                                            } else if (lastText.equals("You_Lose!!!")) {
                                                CardGame.scoreList = new ArrayList();
                                                int numPlayer = Integer.valueOf(tokens[tokens.length - 2]);
                                                for (int i = 0; i < numPlayer; ++i) {
                                                    CardGame.scoreList.add(Integer.valueOf(tokens[tokens.length - 3 - i]));
                                                }
                                                CardGame.onGameEnd(0);
                                            } else if (lastText.equals("CONTINUE")) {
                                                // CONTINUE clears canPlay before reset, so canPlay
                                                // stays false until a deal, play or turn message
                                                // sets it again.
                                                CardGame.canPlay = false;
                                                CardGame.reset();
                                            } else {
                                                join.warnOldVersion();
                                            }
                                        } else if (AppState.selectedGame.equals("13 Cards")) {
                                            // The 13 Cards deal carries the starting player index
                                            // at tokens[len-2] and exactly 13 card values, from
                                            // tokens[len-3] down to tokens[len-15].
                                            if (lastText.equals("hdh_send_MiniGames_hdh")) {
                                                int currentPlayer = Integer.valueOf(tokens[tokens.length - 2]);
                                                DebugUtil.onFailure();
                                                if (currentPlayer == join.users.indexOf(join.roomName)) {
                                                    CardGameManager.turnOpen = true;
                                                    join.locked = true;
                                                } else {
                                                    join.locked = false;
                                                }
                                                // The hand is rebuilt and sorted with
                                                // Collections.sort, so the cards end in ascending
                                                // order whatever their order in the message.
                                                CardGameManager.hand = new ArrayList();
                                                for (int i = 0; i < 13; ++i) {
                                                    CardGameManager.hand.add(Integer.valueOf(tokens[tokens.length - 3 - i]));
                                                }
                                                Collections.sort(CardGameManager.hand);
                                                // setCurrentIndex receives the same index used for
                                                // the turn test above.
                                                CardGameManager.setCurrentIndex(currentPlayer);
                                            } else if (lastText.equals("hdh_send_skip_hdh")) {
                                                // Skip carries pl1 at tokens[len-2], pl2 at
                                                // tokens[len-3] and a flag at tokens[len-4];
                                                // setTurnPlayers takes them as (pl2, pl1). For "1 B
                                                // A hdh_send_skip_hdh", pl1 is A, pl2 is B, and the
                                                // flag 1 clears lastPlayedCards.
                                                String pl1 = tokens[tokens.length - 2].replaceAll("~`%", " ");
                                                String pl2 = tokens[tokens.length - 3].replaceAll("~`%", " ");
                                                CardGameManager.setTurnPlayers(pl2, pl1);
                                                if (pl2.equals(join.roomName)) {
                                                    CardGameManager.turnOpen = true;
                                                    join.locked = true;
                                                }
                                                // Only the value 1 clears lastPlayedCards; any other
                                                // number keeps them.
                                                int n = Integer.valueOf(tokens[tokens.length - 4]);
                                                if (n == 1) {
                                                    CardGameManager.lastPlayedCards = null;
                                                }
                                                // The skip sound plays only when pl1 is another
                                                // player, not this device.
                                                if (!pl1.equals(join.roomName)) {
                                                    AppState.sound.playSkip();
                                                }
                                            } else if (lastText.equals("hdh_send_play_hdh")) {
                                                int cardCount = Integer.valueOf(tokens[tokens.length - 2]);
                                                // The count must leave room for both names after the
                                                // cards. The cards sit at tokens[len-3] down to
                                                // tokens[len-2-cardCount], player1 at len-3-cardCount and
                                                // player2 at len-4-cardCount, so cardCount can be at most
                                                // len-4. With 8 tokens, cardCount 4 puts the cards at
                                                // indices 5 to 2 and the names at 1 and 0. A
                                                // negative count is rejected here too. The throw
                                                // reaches the ArrayIndexOutOfBoundsException handler
                                                // before lastPlayedCards is replaced.
                                                if (cardCount < 0 || cardCount > tokens.length - 4) {
                                                    throw new ArrayIndexOutOfBoundsException(cardCount);
                                                }
                                                // The array is sized to the count, so a count of 0
                                                // gives an empty array rather than null.
                                                CardGameManager.lastPlayedCards = new int[cardCount];
                                                for (int i = 0; i < cardCount; ++i) {
                                                    CardGameManager.lastPlayedCards[i] = Integer.valueOf(tokens[tokens.length - 3 - i]);
                                                }
                                                String player1 = tokens[tokens.length - 3 - cardCount].replaceAll("~`%", " ");
                                                String player2 = tokens[tokens.length - 4 - cardCount].replaceAll("~`%", " ");
                                                // Only player2 is passed on; player1 only decides
                                                // whether the play sound runs.
                                                CardGameManager.selectPlayer(player2);
                                                if (player2.equals(join.roomName)) {
                                                    CardGameManager.turnOpen = true;
                                                    join.locked = true;
                                                }
                                                if (!player1.equals(join.roomName)) {
                                                    AppState.sound.playPlay();
                                                }
                                            } else if (lastText.equals("hdh_send_thinking_hdh")) {
                                                String pl = tokens[tokens.length - 2].replaceAll("~`%", " ");
                                                // Thinking carries one name, with spaces restored,
                                                // passed to resetCurrentPlayer.
                                                CardGameManager.resetCurrentPlayer(pl);
                                            } else if (lastText.equals("hdh_send_turn_hdh")) {
                                                String pl = tokens[tokens.length - 2].replaceAll("~`%", " ");
                                                // Turn carries the name at tokens[len-2], lastIndex
                                                // at tokens[len-3], and the same clear flag as skip
                                                // at tokens[len-4].
                                                int lastIndex = Integer.valueOf(tokens[tokens.length - 3]);
                                                CardGameManager.setCurrentAndPrevious(pl, lastIndex);
                                                if (pl.equals(join.roomName)) {
                                                    CardGameManager.turnOpen = true;
                                                    join.locked = true;
                                                }
                                                int n = Integer.valueOf(tokens[tokens.length - 4]);
                                                if (n == 1) {
                                                    CardGameManager.lastPlayedCards = null;
                                                }
                                            } else if (lastText.equals("You_Win!!!")) {
                                                // handCounts is built like Domino's scoreList, with
                                                // the count at tokens[len-2] and the values stored
                                                // in reverse order; setGameOver gets 1 for the win
                                                // text and 0 for the lose text.
                                                CardGameManager.handCounts = new ArrayList();
                                                final int numPlayer = Integer.valueOf(tokens[tokens.length - 2]);
                                                for (int i = 0; i < numPlayer; ++i) {
                                                    CardGameManager.handCounts.add(Integer.valueOf(tokens[tokens.length - 3 - i]));
                                                }
                                                CardGameManager.setGameOver(1);
                                            } else if (lastText.equals("You_Lose!!!")) {
                                                CardGameManager.handCounts = new ArrayList();
                                                final int numPlayer = Integer.valueOf(tokens[tokens.length - 2]);
                                                for (int i = 0; i < numPlayer; ++i) {
                                                    CardGameManager.handCounts.add(Integer.valueOf(tokens[tokens.length - 3 - i]));
                                                }
                                                CardGameManager.setGameOver(0);
                                            } else if (lastText.equals("CONTINUE")) {
                                                // turnOpen is cleared before reset, so it stays
                                                // false until a deal, skip, play or turn message
                                                // reopens it.
                                                CardGameManager.turnOpen = false;
                                                CardGameManager.reset();
                                            } else {
                                                join.warnOldVersion();
                                            }
                                        } else if (AppState.selectedGame.equals("Reversi")) {
                                            // Play and result-for-play share one parse in the else
                                            // branch below; every other Reversi command is handled
                                            // here.
                                            if (!lastText.equals("hdh_send_play_hdh") && !lastText.equals("hdh_send_result_for_play_hdh")) {
                                                if (lastText.equals("hdh_send_MiniGames_hdh")) {
                                                    int turn = Integer.valueOf(tokens[tokens.length - 2]);
                                                    // Turn 1 unlocks and reads nothing more. Any other
                                                    // value locks and rebuilds candidates from a count
                                                    // at tokens[len-4] and values from tokens[len-5]
                                                    // backwards; tokens[len-3] is not read.
                                                    if (turn == 1) {
                                                        join.locked = false;
                                                    } else {
                                                        join.locked = true;
                                                        Reversi.candidates = new ArrayList();
                                                        int len = Integer.valueOf(tokens[tokens.length - 4]);
                                                        for (int i = 0; i < len; ++i) {
                                                            Reversi.candidates.add(Integer.valueOf(tokens[tokens.length - 5 - i]));
                                                        }
                                                    }
                                                } else if (lastText.equals("hdh_send_index_can_play_hdh")) {
                                                    // This command reads the candidate count from
                                                    // tokens[len-2] and the cells before it, and always
                                                    // locks.
                                                    Reversi.candidates = new ArrayList();
                                                    final int n = Integer.valueOf(tokens[tokens.length - 2]);
                                                    for (int i = 0; i < n; ++i) {
                                                        Reversi.candidates.add(Integer.valueOf(tokens[tokens.length - 3 - i]));
                                                    }
                                                    join.locked = true;
                                                } else if (lastText.equals("CONTINUE")) {
                                                    Reversi.reset();
                                                } else if (lastText.equals("You_Win!!!")) {
                                                    // setScore takes tokens[len-2] then tokens[len-3];
                                                    // the result code is 1 for You_Win!!!, 0 for
                                                    // You_Lose!!! and 2 for Same!!!.
                                                    Reversi.setScore(Integer.valueOf(tokens[tokens.length - 2]), Integer.valueOf(tokens[tokens.length - 3]));
                                                    Reversi.setResult(1);
                                                } else if (lastText.equals("You_Lose!!!")) {
                                                    Reversi.setScore(Integer.valueOf(tokens[tokens.length - 2]), Integer.valueOf(tokens[tokens.length - 3]));
                                                    Reversi.setResult(0);
                                                } else if (lastText.equals("Same!!!")) {
                                                    Reversi.setScore(Integer.valueOf(tokens[tokens.length - 2]), Integer.valueOf(tokens[tokens.length - 3]));
                                                    Reversi.setResult(2);
                                                } else {
                                                    join.warnOldVersion();
                                                }
                                            } else {
                                                // The flipped count is at tokens[len-2], the flipped
                                                // cells come before it, and the placed cell comes
                                                // before them: "20 5 6 2 hdh_send_play_hdh" gives
                                                // flipped 6, 5 and index 20.
                                                Reversi.flipped = new ArrayList();
                                                int count = Integer.valueOf(tokens[tokens.length - 2]);
                                                for (int i = 0; i < count; ++i) {
                                                    Reversi.flipped.add(Integer.valueOf(tokens[tokens.length - 3 - i]));
                                                }
                                                int index = Integer.valueOf(tokens[tokens.length - 3 - count]);
                                                // For a play, only the placed cell is written, with
                                                // 0, and locked becomes true; the flipped list stays
                                                // in Reversi.flipped without being applied here.
                                                if (lastText.equals("hdh_send_play_hdh")) {
                                                    Reversi.setCellAt(index, 0);
                                                    Reversi.setSelectedCell(index);
                                                    join.locked = true;
                                                } else if (lastText.equals("hdh_send_result_for_play_hdh")) {
                                                    // For a result, locked becomes false, each flipped
                                                    // cell is set to 0, and the placed cell is set to 1.
                                                    join.locked = false;
                                                    for (int j = 0; j < Reversi.flipped.size(); ++j) {
                                                        Reversi.setCell((Integer) Reversi.flipped.get(j), 0);
                                                    }
                                                    Reversi.setCellAt(index, 1);
                                                }
                                            }
                                        } else if (AppState.selectedGame.equals("Bingo")) {
                                            // Bingo commands never change join.locked here, and
                                            // case 6 skips Bingo as well.
                                            if (lastText.equals("CONTINUE")) {
                                                GameController.reset();
                                            } else if (lastText.equals("hdh_send_chessman_hdh")) {
                                                // The existing length of chessmen decides how many
                                                // values are read, one per element, from
                                                // tokens[len-2] backwards.
                                                for (int a = 0; a < GameController.chessmen.length; a++) {
                                                    GameController.chessmen[a] = Integer.valueOf(tokens[tokens.length - 2 - a]);
                                                }
                                            } else if (lastText.equals("You_Win!!!")) {
                                                // Results carry the target at tokens[len-2], which
                                                // is set before setResult receives 1 for win or 0
                                                // for lose.
                                                final int target = Integer.valueOf(tokens[tokens.length - 2]);
                                                GameController.setTarget(target);
                                                GameController.setResult(1);
                                            } else if (lastText.equals("You_Lose!!!")) {
                                                final int target = Integer.valueOf(tokens[tokens.length - 2]);
                                                GameController.setTarget(target);
                                                GameController.setResult(0);
                                            } else if (lastText.equals("hdh_send_revert_hdh")) {
                                                // Revert gives only sound and vibration; no game
                                                // state changes.
                                                AppState.sound.playThunder();
                                                join.vibrateDevice();
                                            } else {
                                                join.warnOldVersion();
                                            }
                                        } else if (AppState.selectedGame.equals("Treasure")) {
                                            if (lastText.equals("hdh_send_order_hdh")) {
                                                // The order command needs a positive count; a count
                                                // of 0 or less reaches warnOldVersion without
                                                // writing any cells.
                                                int count = Integer.valueOf(tokens[tokens.length - 2]);
                                                if (count > 0) {
                                                    for (int i = 0; i < count; ++i) {
                                                        // Values go into row 0 starting at the middle
                                                        // column. A target past the end is skipped, but its
                                                        // token is still consumed. With six columns and
                                                        // count 4, values go to columns 3, 4 and 5, and the
                                                        // fourth value is dropped.
                                                        int index = TreasureGame.cells[0].length / 2 + i;
                                                        if (index < TreasureGame.cells[0].length && index >= 0) {
                                                            TreasureGame.cells[0][index] = Integer.valueOf(tokens[tokens.length - 3 - i]);
                                                        }
                                                    }
                                                    // The token after the values decides the turn: 0
                                                    // sets myTurn and locks through join.lock(), and any
                                                    // other value unlocks through setLocked(false).
                                                    if (Integer.valueOf(tokens[tokens.length - 3 - count]) == 0) {
                                                        TreasureGame.myTurn = true;
                                                        join.lock();
                                                    } else {
                                                        join.setLocked(false);
                                                    }
                                                } else {
                                                    join.warnOldVersion();
                                                }
                                            } else if (lastText.equals("CONTINUE")) {
                                                TreasureGame.reset();
                                            } else if (lastText.equals("You_Win!!!")) {
                                                int cel = Integer.valueOf(tokens[tokens.length - 2]);
                                                // The received cell is shifted by half the width of
                                                // row 1. With six columns, cel 4 clears column 1,
                                                // while cel 2 gives -1 and is ignored.
                                                int index = cel - TreasureGame.cells[1].length / 2;
                                                if (index >= 0 && index < TreasureGame.cells[1].length) {
                                                    TreasureGame.cells[1][index] = 0;
                                                }
                                                // setGameResult receives 1 for You_Win!!! and 0 for
                                                // You_Lose!!!, after the cell is cleared.
                                                TreasureGame.setGameResult(1);
                                            } else if (lastText.equals("You_Lose!!!")) {
                                                int cel = Integer.valueOf(tokens[tokens.length - 2]);
                                                int index = cel - TreasureGame.cells[1].length / 2;
                                                if (index >= 0 && index < TreasureGame.cells[1].length) {
                                                    TreasureGame.cells[1][index] = 0;
                                                }
                                                TreasureGame.setGameResult(0);
                                            } else if (lastText.equals("hdh_send_play_hdh")) {
                                                int cel = Integer.valueOf(tokens[tokens.length - 2]);
                                                int index = cel - TreasureGame.cells[1].length / 2;
                                                if (index >= 0 && index < TreasureGame.cells[1].length) {
                                                    TreasureGame.cells[1][index] = 0;
                                                }
                                                // A peer's play clears its cell, then sets myTurn
                                                // and locks.
                                                TreasureGame.myTurn = true;
                                                join.lock();
                                            } else {
                                                join.warnOldVersion();
                                            }
                                        } else {
                                            // Any game name not handled by the branches above asks
                                            // for an update.
                                            join.requireUpdate();
                                        }
                                    } else {
                                        // Chess is handled by CheckersGame and Vietnamese Chess by
                                        // XiangqiGame; each command first requests the timer and
                                        // clears the selection for the matching game.
                                        if (AppState.selectedGame.equals("Chess")) {
                                            CheckersGame.needToStartTimer = true;
                                            CheckersGame.clearSelection();
                                        } else if (AppState.selectedGame.equals("Vietnamese Chess")) {
                                            XiangqiGame.needToStartTimer = true;
                                            XiangqiGame.clearSelection();
                                        }
                                        // You_Lose!!! is the only result text here; it ends the
                                        // game with won = true, and any other result text reaches
                                        // warnOldVersion.
                                        if (lastText.equals("You_Lose!!!")) {
                                            DebugUtil.onFailure();
                                            if (AppState.selectedGame.equals("Chess")) {
                                                CheckersGame.endTime = System.currentTimeMillis();
                                                CheckersGame.gameOver = true;
                                                CheckersGame.won = true;
                                                AppState.sound.playResult(true);
                                                CheckersGame.needToStartTimer = false;
                                            } else if (AppState.selectedGame.equals("Vietnamese Chess")) {
                                                XiangqiGame.endTime = System.currentTimeMillis();
                                                XiangqiGame.gameOver = true;
                                                XiangqiGame.won = true;
                                                AppState.sound.playResult(true);
                                                XiangqiGame.needToStartTimer = false;
                                            }
                                        } else if (lastText.equals("CONTINUE")) {
                                            if (AppState.selectedGame.equals("Chess")) {
                                                CheckersGame.needToStartTimer = false;
                                                CheckersGame.restart();
                                            } else {
                                                if (AppState.selectedGame.equals("Vietnamese Chess")) {
                                                    XiangqiGame.needToStartTimer = false;
                                                    XiangqiGame.restart();
                                                }
                                            }
                                        } else if (!lastText.equals("hdh_send_MiniGames_hdh")) {
                                            if (lastText.equals("hdh_send_play_hdh")) {
                                                if (AppState.selectedGame.equals("Chess")) {
                                                    // beginCell is tokens[len-3] and endCell is
                                                    // tokens[len-2]: "10 26 hdh_send_play_hdh" moves
                                                    // from 10 to 26.
                                                    int endCell = Integer.valueOf(tokens[tokens.length - 2]);
                                                    int beginCell = Integer.valueOf(tokens[tokens.length - 3]);
                                                    CheckersGame.applyOpponentMove(beginCell, endCell);
                                                } else if (AppState.selectedGame.equals("Vietnamese Chess")) {
                                                    int endCell = Integer.valueOf(tokens[tokens.length - 2]);
                                                    int beginCell = Integer.valueOf(tokens[tokens.length - 3]);
                                                    XiangqiGame.applyOpponentMove(beginCell, endCell);
                                                }
                                                join.locked = true;
                                            } else {
                                                join.warnOldVersion();
                                            }
                                        } else {
                                            // Only 1 unlocks; any other value locks.
                                            int n = Integer.valueOf(tokens[tokens.length - 2]);
                                            DebugUtil.onFailure();
                                            if (n == 1) {
                                                join.locked = false;
                                            } else {
                                                join.locked = true;
                                            }
                                        }
                                    }
                                } else {
                                    // The user list replaces join.users entirely. For "v Game B A
                                    // 2 hdh_send_list_user_hdh", count is 2, users become A, B,
                                    // the game name is Game, and the version token is v.
                                    join.users = new ArrayList();
                                    int count = Integer.valueOf(tokens[tokens.length - 2]);
                                    int playerIndex = 0;
                                    while (playerIndex < count) {
                                        // A name whose index would fall below 0 is skipped rather
                                        // than read, but the game name read after the loop still
                                        // needs tokens[len-3-count] to exist.
                                        if (tokens.length - 3 - playerIndex >= 0) {
                                            String player = TextUtil.collapseSpaces(tokens[tokens.length - 3 - playerIndex].replaceAll("~`%", " "));
                                            join.users.add(player);
                                        }
                                        playerIndex++;
                                    }
                                    // An empty roomName takes the last name added,
                                    // tokens[len-2-count]. With count 0 the list is empty and
                                    // get(-1) throws, which a handler below turns into missed
                                    // packets.
                                    if (join.roomName.equals("")) {
                                        join.roomName = (String) join.users.get(join.users.size() - 1);
                                        DebugUtil.onFailure();
                                    }
                                    // selectedGame is set before the version check, so later
                                    // commands are routed by this name even when requireUpdate
                                    // runs.
                                    AppState.selectedGame = TextUtil.collapseSpaces(tokens[tokens.length - 3 - count].replaceAll("~`%", " "));
                                    DebugUtil.onFailure();
                                    // Games not in AppState.gameNames go to requireUpdate. For
                                    // known games the same number is compared first with the
                                    // installed versionCode and then with AppState.versionCode. The list
                                    // is refreshed whether or not either warning ran.
                                    if (AppState.gameNames.indexOf(AppState.selectedGame) != -1) {
                                        // getPackageInfo can throw NameNotFoundException, which
                                        // has its own catch below.
                                        int version = join.getPackageManager().getPackageInfo(join.getPackageName(), 0).versionCode;
                                        if (version < Integer.valueOf(tokens[tokens.length - 4 - count])) {
                                            join.showOldestVersion();
                                        } else if (AppState.versionCode != Integer.valueOf(tokens[tokens.length - 4 - count])) {
                                            join.showDifferentVersion();
                                        }
                                        join.refreshPlayerList();
                                    } else {
                                        join.requireUpdate();
                                    }
                                }

                            } else {
                                AppState.gameOver = true;
                                join.finish();
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    // Every parse failure counts as missed packets. lastLength and lastMessage were
                    // already updated before parsing began.
                    join.missedPackets();
                    DebugUtil.formatThrowable(e);
                    DebugUtil.onFailure();
                } catch (ArrayIndexOutOfBoundsException e) {
                    join.missedPackets();
                    DebugUtil.formatThrowable(e);
                    DebugUtil.onFailure();
                } catch (PackageManager.NameNotFoundException e) {
                    DebugUtil.showLongToast("Some feature wrong!!!", join.getApplicationContext());
                    DebugUtil.showLongToast("pub:Example Studio", join.getApplicationContext());
                    join.missedPackets();
                    DebugUtil.formatThrowable(e);
                    DebugUtil.onFailure();
                } catch (Exception e) {
                    join.missedPackets();
                    DebugUtil.formatThrowable(e);
                    DebugUtil.onFailure();
                }
                // The breaks inside the branches above leave the switch directly and never reach
                // this line.
                break;

            case 6: // Message_WRITE
                // The buffer is read under its own monitor and trimmed so the command text matches
                // exactly. Loading-done writes, and every write in 99 Number or Bingo, leave
                // locked untouched.
                synchronized (msg.obj) {
                    byte[] writeBuf = (byte[]) msg.obj;
                    // trim removes every leading and trailing character up to the space character,
                    // including zero bytes left at the end of an oversized buffer.
                    String writeMessage = new String(writeBuf).trim();
                    DebugUtil.onFailure();
                    if (!writeMessage.equals("hdh_LOADING_IS_DONE_hdh")
                            && !AppState.selectedGame.equals("99 Number")
                            && !AppState.selectedGame.equals("Bingo")) {
                        if (AppState.selectedGame.equals("Mandarin Square Capturing")) {
                            // The no-point write locks and leaves at once, skipping both the
                            // timerStarted reset and the unlock at the end.
                            if (writeMessage.equals("hdh_no_point_hdh")) {
                                join.locked = true;
                                break;
                            }
                            // Every other Mandarin write clears timerStarted and then unlocks.
                            GameState.timerStarted = false;
                        } else if (AppState.selectedGame.equals("Chess")
                                || AppState.selectedGame.equals("Vietnamese Chess")
                                || AppState.selectedGame.equals("Caro")
                                || AppState.selectedGame.equals("Domino")
                                || AppState.selectedGame.equals("Reversi")
                                || AppState.selectedGame.equals("13 Cards")
                                || AppState.selectedGame.equals("Vietnamese Hexagon")) {
                            // Each listed game clears its own timer flag; Reversi is listed but
                            // has no flag here, so it only unlocks.
                            if (AppState.selectedGame.equals("Chess")) {
                                CheckersGame.bTimerStarted = false;
                            } else if (AppState.selectedGame.equals("Vietnamese Chess")) {
                                XiangqiGame.bTimerStarted = false;
                            } else if (AppState.selectedGame.equals("Caro")) {
                                MiniGame.timerRunning = false;
                            } else if (AppState.selectedGame.equals("Vietnamese Hexagon")) {
                                MiniGame2.timerStarted = false;
                            } else if (AppState.selectedGame.equals("Domino")) {
                                CardGame.thinkingStarted = false;
                            } else if (AppState.selectedGame.equals("13 Cards")) {
                                CardGameManager.timerStarted = false;
                            }
                        } else {
                            // Games outside the list keep locked as it is.
                            break;
                        }
                        // Reached only for Mandarin writes other than no-point and for the seven
                        // listed games.
                        join.locked = false;
                    }
                }
                break;

            case 7: // Message_DEVICE_NAME
                // The device name is read from the Bundle under the key "device_name" and passed
                // to sendJoinRequest.
                join.sendJoinRequest(msg.getData().getString("device_name"));
                break;

            case 8: // Message_TOAST
                // Toast texts are matched exactly; any other text is ignored.
                if (msg.getData().getString("toast").equals("Connection Lost - Device connection was lost")) {
                    DebugUtil.onFailure();
                    // A lost connection always marks AppState.gameOver, but it shows the toast and
                    // finishes only while join.started is false.
                    AppState.gameOver = true;
                    if (!join.started) {
                        DebugUtil.showLongToast(msg.getData().getString("toast"), join.getApplicationContext());
                        join.finish();
                    }
                } else if (msg.getData().getString("toast").equals("Connection Failed - Unable to connect device. Please close this app and try again!!!")) {
                    DebugUtil.onFailure();
                    // A failed connection always shows the toast and finishes, whether or not the
                    // game started.
                    DebugUtil.showLongToast(msg.getData().getString("toast"), join.getApplicationContext());
                    join.finish();
                }
                break;

            case 11: // Message_FINISH
                // finish runs before AppState.gameOver is cleared, so the flag is false once this
                // case returns.
                DebugUtil.onFailure();
                join.finish();
                AppState.gameOver = false;
                break;

            case 13:
                // Resetting both baselines lets the next received message of any length pass both
                // length checks.
                join.lastLength = -1;
                join.lastMessage = "";
                break;
        }
    }
}
