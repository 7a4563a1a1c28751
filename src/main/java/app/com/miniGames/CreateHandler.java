/*
 * Handles the host activity's connection messages, choosing the work by msg.what. Incoming peer
 * text is decoded and checked so that no key's messages shrink in length. Its last token then
 * picks a join, loading, quit or game command, and moves are pushed into the static state of
 * whichever game AppState.selectedGame names. Text this side wrote adjusts the lock and timer
 * flags instead, and a reset code clears a key's stored length and message so that its next
 * message passes the checks. Other codes set the room name, update the connection status and close
 * the activity.
 */
package app.com.miniGames;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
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
import com.game.session.AppState;
import com.game.session.DebugUtil;
import app.dravelia.TextUtil;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
final class CreateHandler extends Handler {
    /**
     * The host activity. Its users, keys, lengths and messages lists, lastKey, senderName,
     * nameSuffix and locked flag are read and changed here directly.
     */
    final Create create;

    CreateHandler(Create create) {
        super();
        this.create = create;
    }

    /**
     * Dispatches on msg.what. A code with no case does nothing.
     */
    @Override
    public final void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                // Code 4 reads arg1, but the inner switch has only a default branch, so this code
                // has no effect.
                case 4:
                    switch (msg.arg1) {
                        default:
                            break;
                    }
                    break;
                case 5:
                    try {
                        // arg1 is the number of valid bytes in the buffer held in obj. A message
                        // with no bytes, no buffer or a count larger than the buffer is dropped
                        // without any reply.
                        if (msg != null && msg.arg1 > 0 && msg.obj != null) {
                            byte[] readBuf2 = (byte[]) msg.obj;
                            if (readBuf2 != null && msg.arg1 <= readBuf2.length) {
                                // Only the first arg1 bytes are decoded, using the platform
                                // default charset.
                                String readMessage = TextUtil.collapseSpaces(new String(readBuf2, 0, msg.arg1));
                                // Text of 12 characters or fewer is not parsed as a command. It
                                // only refreshes the clients with updateClients(false), and it
                                // closes the game once fewer than two users remain.
                                if (readMessage.length() <= 12) {
                                    this.create.updateClients(false);
                                    if (this.create.users.size() < 2) {
                                        AppState.gameOver = true;
                                        this.create.finish();
                                    }
                                } else {
                                    // Tokens are split on single spaces. The first token is the
                                    // sender's key and the last is the command. Arguments sit just
                                    // before the command and are read from the end backwards.
                                    String[] readParams = readMessage.split(" ");
                                    String playerKey = TextUtil.collapseSpaces(readParams[0]);
                                    // A message carrying lastKey is not processed further. It can
                                    // only end the game, and only when fewer than two users
                                    // remain.
                                    if (this.create.lastKey.equals(playerKey)) {
                                        if (this.create.users.size() < 2) {
                                            AppState.gameOver = true;
                                            this.create.finish();
                                        }
                                    } else {
                                        // One key can own several entries, so every index whose
                                        // key matches is collected. An unknown key gives no
                                        // indices, and its message is accepted without checks.
                                        ArrayList<Integer> dataIdxArr = new ArrayList<Integer>();
                                        for (int dataIdx = 0; dataIdx < this.create.keys.size(); dataIdx++) {
                                            if (this.create.keys.get(dataIdx).equals(playerKey))
                                                dataIdxArr.add(dataIdx);
                                        }
                                        int dataIdx2 = 0;
                                        boolean accepted = true;
                                        // No matching entry may shrink: its stored length and its
                                        // stored message must each be at most the new message's
                                        // length. For example, a stored length of 40 followed by a
                                        // 35-character message removes every player with this key
                                        // and discards the message. A stored 40 followed by 45
                                        // characters stores 45 and the new message.
                                        while (dataIdx2 < dataIdxArr.size()) {
                                            if (this.create.lengths.get(dataIdxArr.get(dataIdx2)) > readMessage.length()) {
                                                DebugUtil.onFailure();
                                                this.create.removePlayersByKey(playerKey);
                                                AppState.sleepShort();
                                                accepted = false;
                                                break;
                                            } else {
                                                // The length is stored before the message test runs.
                                                // If that test then fails, the entry keeps the new
                                                // length anyway.
                                                this.create.lengths.set(dataIdxArr.get(dataIdx2), readMessage.length());
                                                if (this.create.messages.get(dataIdxArr.get(dataIdx2)).length() > readMessage.length()) {
                                                    DebugUtil.onFailure();
                                                    this.create.removePlayersByKey(playerKey);
                                                    AppState.sleepShort();
                                                    accepted = false;
                                                    break;
                                                } else {
                                                    this.create.messages.set(dataIdxArr.get(dataIdx2), readMessage);
                                                    ++dataIdx2;
                                                }
                                            }
                                        }
                                        // Only a message that passed every check is dispatched. A
                                        // rejected message has already removed its sender.
                                        if (accepted) {
                                            // The last parameter is the command, optionally followed by "`%~" and extra data
                                            String command = TextUtil.collapseSpaces(readParams[readParams.length - 1]);
                                            // Text after the marker replaces senderName, and "~`%"
                                            // inside it stands for a space, since spaces split the
                                            // tokens. For example "hdh_send_play_hdh`%~a~`%b"
                                            // gives command "hdh_send_play_hdh" and senderName "a
                                            // b". A marker with nothing after it leaves one part,
                                            // so the index error below only updates the status.
                                            if (command.indexOf("`%~") != -1) {
                                                String[] commandParts = command.split("`%~");
                                                // senderName is a shared buffer that is cleared and
                                                // refilled in place. Without a marker it keeps the
                                                // name it held before, and the Domino and 13 Cards
                                                // branches pass it on as the mover.
                                                this.create.senderName.delete(0, this.create.senderName.length());
                                                this.create.senderName.append(commandParts[1].replaceAll("~`%", " "));
                                                command = commandParts[0];
                                            }
                                            // Join request. The second-to-last token is the user
                                            // name, with each "~`%" turned back into a space.
                                            if (command.equals("hdh_send_list_user_hdh")) {
                                                String userName = TextUtil.collapseSpaces(readParams[readParams.length - 2].replaceAll("~`%", " "));
                                                int userIdx = 0;
                                                // On a name clash, the current nameSuffix is
                                                // appended and then advanced by one. The scan
                                                // restarts from the first user so the longer name is
                                                // checked against everyone again, and the loop ends
                                                // only when no user has the name.
                                                while (userIdx < this.create.users.size()) {
                                                    if (userName.equals(this.create.users.get(userIdx))) {
                                                        // Make the name unique and check all users again
                                                        userName = userName + this.create.nameSuffix;
                                                        this.create.nameSuffix = this.create.nameSuffix + 1;
                                                        userIdx = 0;
                                                    } else {
                                                        userIdx++;
                                                    }
                                                }
                                                this.create.addEntry(userName, playerKey, readMessage);
                                                this.create.refreshPlayerList(true);
                                                // The third-from-last token is the sender's version
                                                // code. A sender newer than the installed package
                                                // calls showOldestVersion; otherwise it is compared
                                                // with AppState.versionCode. A non-numeric code goes to
                                                // the NumberFormatException path.
                                                if (this.create.getPackageManager().getPackageInfo(this.create.getPackageName(), 0).versionCode < Integer.valueOf(readParams[readParams.length - 3]))
                                                    this.create.showOldestVersion();
                                                else if (AppState.versionCode != Integer.valueOf(readParams[readParams.length - 3]))
                                                    this.create.showDifferentVersion();
                                            } else if (command.equals("hdh_LOADING_IS_DONE_hdh")) {
                                                // Each loading report adds one true to the board's
                                                // item list. When there is no board, the report is
                                                // dropped.
                                                if (AppState.board != null)
                                                    AppState.board.items.add(Boolean.valueOf(true));
                                            } else if (command.equals("hdh_send_quit_hdh")) {
                                                String userName = TextUtil.collapseSpaces(readParams[readParams.length - 2].replaceAll("~`%", " "));
                                                // A quit is acted on only while more than two users
                                                // are listed. The index passed to kickPlayer is one
                                                // less than the user's position in users.
                                                if (this.create.users.size() > 2)
                                                    this.create.kickPlayer(this.create.users.indexOf(userName) - 1);
                                            } else if (AppState.selectedGame.equals("Caro")) {
                                                if (command.equals("hdh_send_play_hdh")) {
                                                    // A received move starts this side's timer, applies
                                                    // the cell given by the second-to-last token and
                                                    // sets locked.
                                                    MiniGame.timerEnabled = true;
                                                    MiniGame.placeMove(Integer.valueOf(readParams[readParams.length - 2]));
                                                    this.create.locked = true;
                                                } else this.create.warnOldVersion();
                                            } else if (AppState.selectedGame.equals("Mandarin Square Capturing")) {
                                                // Both branches end the game and clear the turn. The
                                                // win string sets playerWon to false, "You_Lose!!!"
                                                // sets it to true, and the tie string sets tied.
                                                if (command.equals(this.create.getResources().getString(R.string.win))) {
                                                    DebugUtil.onFailure();
                                                    GameState.gameEndTime = System.currentTimeMillis();
                                                    GameState.gameOver = true;
                                                    GameState.playerWon = false;
                                                    AppState.sound.playResult(false);
                                                    GameState.timerEnabled = false;
                                                } else if (command.equals(this.create.getResources().getString(R.string.tie)) || command.equals("You_Lose!!!")) {
                                                    DebugUtil.onFailure();
                                                    GameState.gameEndTime = System.currentTimeMillis();
                                                    GameState.gameOver = true;
                                                    GameState.tied = command.equals(this.create.getResources().getString(R.string.tie));
                                                    GameState.playerWon = !GameState.tied;
                                                    AppState.sound.playResult(true);
                                                    GameState.timerEnabled = false;
                                                } else if (command.equals("hdh_no_point_hdh")) {
                                                    GameState.fillOpponentPips();
                                                } else if (command.equals("hdh_send_play_hdh")) {
                                                    GameState.timerEnabled = true;
                                                    GameState.clearSelection();
                                                    // The start pit is the third-from-last token plus 6,
                                                    // and the direction is the second-to-last token. For
                                                    // example, a sender pit of 2 starts from index 8
                                                    // here.
                                                    int direction = Integer.valueOf(readParams[readParams.length - 2]);
                                                    GameState.startMove(Integer.valueOf(readParams[readParams.length - 3]) + 6, direction);
                                                    this.create.locked = true;
                                                } else this.create.warnOldVersion();
                                            } else if (AppState.selectedGame.equals("Chess") || AppState.selectedGame.equals("Vietnamese Chess")) {
                                                // When the sender reports You_Lose!!!, the local
                                                // side is marked as the winner of whichever chess
                                                // variant is selected. The win sound plays and
                                                // needToStartTimer is cleared.
                                                if (command.equals("You_Lose!!!")) {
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
                                                } else if (command.equals("hdh_send_play_hdh")) {
                                                    if (AppState.selectedGame.equals("Chess")) {
                                                        CheckersGame.needToStartTimer = true;
                                                        CheckersGame.clearSelection();
                                                        // The source square comes from the third-from-last
                                                        // token and the destination from the second-to-last.
                                                        // The destination is parsed first, so a bad
                                                        // destination throws after clearSelection but before
                                                        // any move is applied.
                                                        int to = Integer.valueOf(readParams[readParams.length - 2]);
                                                        CheckersGame.applyOpponentMove(Integer.valueOf(readParams[readParams.length - 3]), to);
                                                    } else if (AppState.selectedGame.equals("Vietnamese Chess")) {
                                                        XiangqiGame.needToStartTimer = true;
                                                        XiangqiGame.clearSelection();
                                                        int to = Integer.valueOf(readParams[readParams.length - 2]);
                                                        XiangqiGame.applyOpponentMove(Integer.valueOf(readParams[readParams.length - 3]), to);
                                                    }
                                                    this.create.locked = true;
                                                } else this.create.warnOldVersion();
                                            } else if (AppState.selectedGame.equals("Vietnamese Hexagon")) {
                                                // Hexagon follows the chess branch but uses
                                                // MiniGame2's own flags. A loss reported by the
                                                // sender is a win here, and a move goes from the
                                                // third-from-last token to the second-to-last.
                                                if (command.equals("You_Lose!!!")) {
                                                    DebugUtil.onFailure();
                                                    MiniGame2.endTime = System.currentTimeMillis();
                                                    MiniGame2.gameOver = true;
                                                    MiniGame2.playerWon = true;
                                                    AppState.sound.playResult(true);
                                                    MiniGame2.canStartTimer = false;
                                                } else if (command.equals("hdh_send_play_hdh")) {
                                                    MiniGame2.canStartTimer = true;
                                                    MiniGame2.clearSelection();
                                                    int to = Integer.valueOf(readParams[readParams.length - 2]);
                                                    MiniGame2.applyOpponentMove(Integer.valueOf(readParams[readParams.length - 3]), to);
                                                    this.create.locked = true;
                                                } else this.create.warnOldVersion();
                                            } else if (AppState.selectedGame.equals("99 Number")) {
                                                // 99 Number, Reversi and Bingo each take a single
                                                // integer, the second-to-last token, and leave
                                                // locked unchanged.
                                                if (command.equals("hdh_send_play_hdh"))
                                                    NumberGame.onCellClicked(Integer.valueOf(readParams[readParams.length - 2]));
                                                else this.create.warnOldVersion();
                                            } else if (AppState.selectedGame.equals("Domino")) {
                                                if (command.equals("hdh_send_play_hdh")) {
                                                    DebugUtil.onFailure();
                                                    // The three arguments are read backwards: lastFlag,
                                                    // value, then firstFlag. A flag is true only for the
                                                    // exact text "true"; any other text reads as false.
                                                    boolean lastFlag = readParams[readParams.length - 2].equals("true");
                                                    int value = Integer.valueOf(readParams[readParams.length - 3]);
                                                    boolean firstFlag = readParams[readParams.length - 4].equals("true");
                                                    CardGame.onTurnChanged(this.create.senderName.substring(0), firstFlag, value, lastFlag);
                                                } else this.create.warnOldVersion();
                                            } else if (AppState.selectedGame.equals("13 Cards")) {
                                                if (command.equals("hdh_send_play_hdh")) {
                                                    // The count comes from the second-to-last token, and
                                                    // the cards are read backwards from the tokens
                                                    // before it. For "k 12 40 2 hdh_send_play_hdh",
                                                    // count 2 gives cards {40, 12}. A negative count, or
                                                    // one above the token count minus two, is thrown as
                                                    // an index error, which refreshes the clients below.
                                                    int cardCount = Integer.valueOf(readParams[readParams.length - 2]);
                                                    if (cardCount < 0 || cardCount > readParams.length - 2)
                                                        throw new ArrayIndexOutOfBoundsException(cardCount);
                                                    int[] cards = new int[cardCount];
                                                    for (int cardIdx = 0; cardIdx < cards.length; cardIdx++)
                                                        cards[cardIdx] = Integer.valueOf(readParams[readParams.length - 3 - cardIdx]);
                                                    CardGameManager.handlePlay(this.create.senderName.substring(0), cards);
                                                } else if (command.equals("hdh_send_skip_hdh")) {
                                                    // A skip hands the sender's name and the current
                                                    // number of users to passTurn.
                                                    CardGameManager.passTurn(this.create.senderName.substring(0), this.create.users.size());
                                                } else this.create.warnOldVersion();
                                            } else if (AppState.selectedGame.equals("Reversi")) {
                                                if (command.equals("hdh_send_play_hdh"))
                                                    Reversi.playMove(Integer.valueOf(readParams[readParams.length - 2]));
                                                else this.create.warnOldVersion();
                                            } else if (AppState.selectedGame.equals("Bingo")) {
                                                if (command.equals("hdh_send_play_hdh"))
                                                    GameController.onOpponentPick(Integer.valueOf(readParams[readParams.length - 2]));
                                                else this.create.warnOldVersion();
                                            } else if (AppState.selectedGame.equals("Treasure")) {
                                                if (command.equals("hdh_send_order_hdh")) {
                                                    // The order count is the second-to-last token, and
                                                    // its values are read backwards from the
                                                    // third-from-last. They fill row 0 from the middle
                                                    // column rightwards: with a row of 8, values go to
                                                    // columns 4 to 7, and any further values are
                                                    // skipped.
                                                    int count = Integer.valueOf(readParams[readParams.length - 2]);
                                                    // A count of zero or less is treated like an unknown
                                                    // command.
                                                    if (count > 0) {
                                                        for (int orderIdx = 0; orderIdx < count; orderIdx++) {
                                                            int col = TreasureGame.cells[0].length / 2 + orderIdx;
                                                            if (col < TreasureGame.cells[0].length && col >= 0)
                                                                TreasureGame.cells[0][col] = Integer.valueOf(readParams[readParams.length - 3 - orderIdx]);
                                                        }
                                                        // startPlay runs only if orderReceived is already
                                                        // set. Otherwise this call only sets the flag and
                                                        // play does not start yet.
                                                        if (TreasureGame.orderReceived)
                                                            TreasureGame.startPlay();
                                                        else TreasureGame.orderReceived = true;
                                                    } else this.create.warnOldVersion();
                                                } else if (command.equals("hdh_send_play_hdh")) {
                                                    // The move column is shifted left by half the width
                                                    // of row 1. With a row of 8, token 6 gives column 2,
                                                    // and a result outside the row is ignored.
                                                    int col = Integer.valueOf(readParams[readParams.length - 2]) - TreasureGame.cells[1].length / 2;
                                                    if (col >= 0 && col < TreasureGame.cells[1].length)
                                                        TreasureGame.applyMove(col);
                                                } else this.create.warnOldVersion();
                                            } else this.create.requireUpdate();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (NumberFormatException e0) {
                        // Malformed text, such as a bad number, a missing token, a null part or an
                        // out-of-range count, refreshes the clients with updateClients(true)
                        // instead of ending the game.
                        this.create.updateClients(true);
                        DebugUtil.formatThrowable(e0);
                        DebugUtil.onFailure();
                    } catch (StringIndexOutOfBoundsException e1) {
                        this.create.updateClients(true);
                        DebugUtil.formatThrowable(e1);
                        DebugUtil.onFailure();
                    } catch (NullPointerException e2) {
                        this.create.updateClients(true);
                        DebugUtil.formatThrowable(e2);
                        DebugUtil.onFailure();
                    } catch (ArrayIndexOutOfBoundsException e3) {
                        this.create.updateClients(true);
                        DebugUtil.formatThrowable(e3);
                        DebugUtil.onFailure();
                    } catch (PackageManager.NameNotFoundException e4) {
                        // A failed lookup of this app's own package info shows two long toasts
                        // before the same client refresh.
                        DebugUtil.showLongToast("Some feature wrong!!!", this.create.getApplicationContext());
                        DebugUtil.showLongToast("pub:Jane Roe", this.create.getApplicationContext());
                        this.create.updateClients(true);
                        DebugUtil.formatThrowable(e4);
                        DebugUtil.onFailure();
                    } catch (Exception e5) {
                        // Any other exception on the read path is handled the same way, so no
                        // Exception from case 5 reaches the outer catch.
                        this.create.updateClients(true);
                        DebugUtil.formatThrowable(e5);
                        DebugUtil.onFailure();
                    }
                    break;
                case 6:
                    // Synchronizes on the buffer object for the whole block. A null obj throws
                    // here and reaches the outer catch.
                    synchronized (msg.obj) {
                        byte[] writeBuf1 = (byte[]) msg.obj;
                        // Unlike a read, the whole buffer is decoded and only trimmed; arg1 gives
                        // no byte count here.
                        String writeMessage = new String(writeBuf1).trim();
                        DebugUtil.onFailure();
                        String[] writeParams = writeMessage.split(" ");
                        // A last token equal to the startGame resource starts the game locally.
                        // Every other written message only adjusts turn flags.
                        if (TextUtil.collapseSpaces(writeParams[writeParams.length - 1]).equals(this.create.getResources().getString(R.string.startGame))) {
                            this.create.startGame();
                        } else {
                            // Loading reports, and anything sent while playing 99 Number or Bingo,
                            // change no local flags.
                            if (!writeMessage.equals("hdh_LOADING_IS_DONE_hdh") && !AppState.selectedGame.equals("99 Number") && !AppState.selectedGame.equals("Bingo")) {
                                // In Mandarin Square Capturing the no_point message locks at once.
                                // Other Mandarin messages fall through to the later Mandarin
                                // branch.
                                if (writeMessage.equals("hdh_no_point_hdh") && AppState.selectedGame.equals("Mandarin Square Capturing"))
                                    this.create.locked = true;
                                else if (AppState.selectedGame.equals("Reversi"))
                                    Reversi.localReady = true;
                                else if (AppState.selectedGame.equals("Vietnamese Chess") || AppState.selectedGame.equals("Chess") || AppState.selectedGame.equals("Caro") || AppState.selectedGame.equals("Vietnamese Hexagon")) {
                                    // After sending in a board game, that game's timer-started
                                    // flag is cleared. The sender stays locked only when the text
                                    // contains hdh_send_MiniGames_hdh and starts with "1"; any
                                    // other message unlocks.
                                    if (AppState.selectedGame.equals("Chess"))
                                        CheckersGame.bTimerStarted = false;
                                    else if (AppState.selectedGame.equals("Vietnamese Chess"))
                                        XiangqiGame.bTimerStarted = false;
                                    else if (AppState.selectedGame.equals("Caro"))
                                        MiniGame.timerRunning = false;
                                    else if (AppState.selectedGame.equals("Vietnamese Hexagon"))
                                        MiniGame2.timerStarted = false;
                                    if (writeMessage.contains("hdh_send_MiniGames_hdh") && writeMessage.substring(0, 1).equals("1")) {
                                        DebugUtil.onFailure();
                                        this.create.locked = true;
                                    } else this.create.locked = false;
                                } else if (AppState.selectedGame.equals("Mandarin Square Capturing")) {
                                    // A sent win string leaves locked unchanged. Otherwise the
                                    // same rule, "1" first plus hdh_send_MiniGames_hdh, decides
                                    // locked.
                                    GameState.timerStarted = false;
                                    if (writeMessage.equals(this.create.getResources().getString(R.string.win))) {
                                        DebugUtil.onFailure();
                                    } else if (writeMessage.contains("hdh_send_MiniGames_hdh") && writeMessage.substring(0, 1).equals("1")) {
                                        DebugUtil.onFailure();
                                        this.create.locked = true;
                                    } else this.create.locked = false;
                                } else if (AppState.selectedGame.equals("Domino"))
                                    CardGame.thinkingStarted = false;
                                else if (AppState.selectedGame.equals("13 Cards"))
                                    CardGameManager.timerStarted = false;
                            }
                        }
                    }
                    break;
                case 7:
                    // Code 7 names the room after the "device_name" string in the message bundle.
                    this.create.setRoomName(msg.getData().getString("device_name"));
                    break;
                case 8:
                    DebugUtil.onFailure();
                    // The game ends on connection loss only for this exact toast text, and only
                    // after the game has started, with fewer than two users and no tracked keys,
                    // lengths or messages left. A bundle with no "toast" string throws and reaches
                    // the outer catch.
                    if (msg.getData().getString("toast").equals("Connection Lost - Device connection was lost") && this.create.started && this.create.users.size() < 2 && this.create.keys.size() <= 0 && this.create.lengths.size() <= 0 && this.create.messages.size() <= 0)
                        AppState.gameOver = true;
                    // The status shows connected while any of the four lists still holds a peer,
                    // whatever the toast text was.
                    if (this.create.users.size() >= 2 || this.create.keys.size() > 0 || this.create.lengths.size() > 0 || this.create.messages.size() > 0)
                        this.create.connection.setStatus(true);
                    else this.create.connection.setStatus(false);
                    break;
                case 11:
                    // Code 11 finishes the activity and then clears the game-over flag.
                    this.create.finish();
                    AppState.gameOver = false;
                    break;
                case 13:
                    synchronized (msg.obj) {
                        byte[] readBuf1 = (byte[]) msg.obj;
                        String readMessage1 = TextUtil.collapseSpaces(new String(readBuf1));
                        String[] readParams1 = readMessage1.split(" ");
                        // The first token of the buffer is taken as the key to reset.
                        readMessage1 = TextUtil.collapseSpaces(readParams1[0]);
                        ArrayList<Integer> dataIdxArr1 = new ArrayList<Integer>();
                        for (int dataIdx = 0; dataIdx < this.create.keys.size(); dataIdx++) {
                            if (this.create.keys.get(dataIdx).equals(readMessage1))
                                dataIdxArr1.add(dataIdx);
                        }
                        int dataIdx1 = 0;
                        while (dataIdx1 < dataIdxArr1.size()) {
                            // Every entry with that key gets length -1 and an empty message. The
                            // next message from that key then passes both shrink checks in case 5,
                            // whatever its length.
                            this.create.lengths.set(dataIdxArr1.get(dataIdx1), -1);
                            this.create.messages.set(dataIdxArr1.get(dataIdx1), "");
                            ++dataIdx1;
                        }
                    }
                    break;
            }
        } catch (Exception e6) {
            // Any exception outside case 5's own handlers lands here. It is reported, a long toast
            // is shown and the activity is finished.
            DebugUtil.onFailure();
            DebugUtil.showLongToast("nguy hiem", this.create.getApplicationContext());
            this.create.finish();
        }
    }
}
