/*
 * Runs both ends of a two-player networked Reversi game on one shared board array. The hosting
 * side (AppState.board.createScreen) places pieces, turns them over, lists the playable cells and
 * decides the result, while the joining side only sends the cell it picked. update is called each
 * frame to read touches and move between a waiting phase, a playing phase (AppState.showTimer), a
 * result screen and a disconnect screen, and draw paints whatever that state calls for. All state
 * is static and shared by these methods; initialize must run, through initPending, before the
 * layout rectangles and cells are used, and reset or requestInit make the next update run it
 * again. Moves travel as space-separated numbers followed by a marker token, built in playMove,
 * sendPlayMove, buildCandidateMessage, formatSendCode and finishGame.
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
import app.com.miniGames.Create;
import com.game.session.AppState;
import com.game.session.DebugUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

public final class Reversi {
   /**
    * Set again by reset, resetState and requestInit; while true, update only calls initialize and
    * draw paints nothing.
    */
   private static boolean initPending = true;
   private static GameTimer timerSource = new GameTimer();
   /**
    * Built in the static block from timerSource; update replaces its remaining value while the
    * other side is to move.
    */
   private static Countdown timer;
   public static boolean peerWaiting;
   public static boolean localReady;
   private static int soundButtonX;
   private static boolean soundEnabled;
   private static int quitButtonX;
   private static boolean quitHighlight;
   private static boolean yesHighlight;
   private static boolean noHighlight;
   /**
    * Recomputed each playing frame from isLocked of whichever screen exists, so a locked screen
    * means this side may move; draw shows candidate markers only while it is true.
    */
   private static boolean myTurn;
   private static boolean soundButtonHighlight;
   private static boolean quitIconHighlight;
   /**
    * While true the YES/NO dialog is open: taps on the sound switch and quit icon are ignored, and
    * draw shows the question instead of the board.
    */
   private static boolean quitConfirm;
   /**
    * Result of this round, separate from AppState.gameOver, which marks a lost connection; set
    * through setResult and cleared by reset, resetState and initialize.
    */
   public static boolean gameOver;
   public static boolean playerWon;
   private static Rect soundButtonRect;
   private static Rect iconRect;
   private static Rect quitRect;
   private static Rect yesRect;
   private static Rect noRect;
   private static int questionY;
   private static int questionX;
   private static int yesX;
   private static int yesY;
   private static int noY;
   private static int noX;
   private static int quitX;
   private static int quitY;
   private static int disconnectY;
   private static int disconnectX;
   /**
    * Side of one square in pixels; initialize takes the smaller of screenWidth/8 and (screenHeight
    * - boardTop)/8 so eight squares fit both ways.
    */
   private static int cellSize;
   /**
    * Cell index into cells, or -1 when nothing is picked; the first tap on a candidate stores it
    * here.
    */
   private static int selectedCell;
   private static boolean tie;
   /**
    * Top pixel row of the grid; it starts at 50, and initialize raises it to at least the height
    * of the sound toggle and of the QUIT text.
    */
   private static int boardTop;
   private static int myScore;
   private static int opponentScore;
   /**
    * Integer cell indices the side to move may play, with border cells removed and repeats merged
    * by computeValidMoves; on the host, initialize seeds it with four opening moves.
    */
   public static ArrayList candidates;
   /**
    * Indices turned over by the last move; flipLine fills it, and setSelectedCell and the outgoing
    * move messages read it.
    */
   public static ArrayList flipped;
   // 10x10 board: the outer ring is a border, -1 means empty, 0 and 1 are the two colours
   private static int[] cells;
   /**
    * Corners of the 8x8 grid used to test whether a tap lands on the board; initialize updates
    * these same objects in place.
    */
   private static Point boardMin;
   private static Point boardMax;
   /**
    * Screen rectangle for each of the 100 cells, border included, laid out by initialize so that
    * index row*10+column maps to a square.
    */
   private static Rect[] cellRects;
   private static boolean continueHighlight;
   /**
    * Set once a finished game is seen more than 5400000 ms (90 minutes) after AppState.startTime;
    * it hides CONTINUE and shows the long-play text instead.
    */
   private static boolean longPlay;
   private static int continueX;
   private static int continueY;
   private static int resultX;
   private static int resultY;
   private static int scoreX;
   private static int scoreY;
   private static Rect continueRect;
   /**
    * Frame suffixes appended to "CRY" and "SMILE" by draw; update cycles them within each
    * one-second window that starts at frameStartTime, which holds -1 until the first window
    * starts.
    */
   private static String loseFrame;
   private static String winFrame;
   private static long frameStartTime;
   private static ArrayList players;

   /**
    * Re-reads the player list each frame, then handles one state: initialization, a missing
    * player, the disconnect screen, the waiting phase or the playing phase. Each button uses
    * touchStart and touchMove only for its pressed look and lastTouch for its action. Every
    * handled tap calls resetTouch, so the same tap is not acted on again in a later frame.
    */
   public static synchronized void update() {
      players = new ArrayList();
      if (AppState.board.createScreen != null) {
         players = AppState.board.createScreen.getUsers();
      } else if (AppState.board.joinScreen != null) {
         players = AppState.board.joinScreen.getUsers();
      }

      // Initialization takes the whole frame; touch handling waits for the next call.
      if (initPending) {
         initialize();
      } else {
         // With fewer than two users and no disconnect yet, it switches to the disconnect screen;
         // for example, a list of one user sets AppState.gameOver, and the next frame takes the
         // QUIT branch below.
         if (players.size() < 2 && !AppState.gameOver) {
            AppState.playMusic(soundEnabled);
            AppState.gameOver = true;
         } else if (AppState.gameOver) {
            if (AppState.board != null) {
               AppState.playMusic(soundEnabled);
               Point topLeft = new Point(quitRect.left, quitRect.top);
               Point bottomRight = new Point(quitRect.right, quitRect.bottom);
               if (!Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight) && !Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                  quitHighlight = false;
               } else {
                  quitHighlight = true;
               }

               if (Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                  DebugUtil.onFailure();
                  AppState.board.resetTouch();
                  exitGame();
               }
            }
         } else {
            Point topLeft;
            Point bottomRight;
            // Waiting phase before play starts: only the quit icon and its confirm dialog respond.
            if (!AppState.showTimer) {
               if (AppState.board != null) {
                  AppState.playMusic(soundEnabled);
                  // The host starts play once AppState.board.items holds at least two entries, and
                  // initialize adds one of them on the host. Setting showTimer sends every later
                  // frame to the playing branch.
                  if (AppState.board.createScreen != null && AppState.board.items.size() >= 2) {
                     AppState.board.createScreen.sendMessage(" hdh_LOADING_IS_DONE_hdh");
                     AppState.showTimer = true;
                  }

                  topLeft = new Point(iconRect.left, iconRect.top);
                  bottomRight = new Point(iconRect.right, iconRect.bottom);
                  // && binds tighter than ||, so a drag inside the icon sets the highlight even
                  // while the dialog is open; quitConfirm only holds back the reset to false.
                  if (!quitConfirm && Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight) || Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                     quitIconHighlight = true;
                  } else if (!quitConfirm) {
                     quitIconHighlight = false;
                  }

                  // A finished tap on the icon opens the dialog, and the touch is cleared so that
                  // tap is not handled again next frame.
                  if (!quitConfirm && Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                     quitConfirm = true;
                     AppState.board.resetTouch();
                  }

                  if (quitConfirm) {
                     topLeft.set(yesRect.left, yesRect.top);
                     bottomRight.set(yesRect.right, yesRect.bottom);
                     if (!Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight) && !Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                        yesHighlight = false;
                     } else {
                        yesHighlight = true;
                     }

                     // YES leaves at once through exitGame, which also stops the connection.
                     if (Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                        DebugUtil.onFailure();
                        AppState.board.resetTouch();
                        exitGame();
                     }

                     topLeft.set(noRect.left, noRect.top);
                     bottomRight.set(noRect.right, noRect.bottom);
                     if (!Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight) && !Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                        noHighlight = false;
                     } else {
                        noHighlight = true;
                     }

                     // NO only closes the dialog and leaves the game state alone.
                     if (Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                        DebugUtil.onFailure();
                        quitConfirm = false;
                        AppState.board.resetTouch();
                     }
                  }
               }
            } else if (AppState.board != null) {
               AppState.playMusic(soundEnabled);
               // These two points are reused for every rectangle in this branch by overwriting
               // their fields.
               topLeft = new Point(-1, -1);
               bottomRight = new Point(-1, -1);
               if (quitConfirm) {
                  topLeft.x = yesRect.left;
                  topLeft.y = yesRect.top;
                  bottomRight.x = yesRect.right;
                  bottomRight.y = yesRect.bottom;
                  if (!Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight) && !Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                     yesHighlight = false;
                  } else {
                     yesHighlight = true;
                  }

                  if (Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                     DebugUtil.onFailure();
                     AppState.board.resetTouch();
                     exitGame();
                  }

                  topLeft.x = noRect.left;
                  topLeft.y = noRect.top;
                  bottomRight.x = noRect.right;
                  bottomRight.y = noRect.bottom;
                  if (!Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight) && !Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                     noHighlight = false;
                  } else {
                     noHighlight = true;
                  }

                  if (Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                     DebugUtil.onFailure();
                     quitConfirm = false;
                     AppState.board.resetTouch();
                  }
               }

               // CONTINUE is offered only on the host, after a result, with no dialog open and
               // before the long-play limit.
               if (AppState.board.createScreen != null && gameOver && !quitConfirm && !longPlay) {
                  topLeft.x = continueRect.left;
                  topLeft.y = continueRect.top;
                  bottomRight.x = continueRect.right;
                  bottomRight.y = continueRect.bottom;
                  if (!Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight) && !Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                     continueHighlight = false;
                  } else {
                     continueHighlight = true;
                  }

                  if (Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                     DebugUtil.onFailure();
                     AppState.board.resetTouch();
                     // The joining side is told first. This side then sets the rematch flags from
                     // its own result and calls reset, so the next update runs initialize and
                     // deals a new board.
                     AppState.board.createScreen.sendMessage(" CONTINUE ");

                     // Waits 150 ms after sending; an interruption is ignored and the reset still
                     // runs.
                     try {
                        Thread.sleep(150L);
                     } catch (Exception ignored) {
                     }

                     AppState.rematch = true;
                     AppState.hostLost = !playerWon;
                     AppState.hostWon = playerWon;
                     reset();
                  }
               }

               // On the host, playMove locks the screen after the other side moves and
               // sendPlayMove unlocks it after the host moves, so locked means this side is to
               // move.
               myTurn = AppState.board.createScreen != null && AppState.board.createScreen.isLocked() || AppState.board.joinScreen != null && AppState.board.joinScreen.isLocked();
               // The right-hand part needs !myTurn, which already makes the left part true, so the
               // whole test reduces to !gameOver && timer != null && !myTurn. While the other side
               // is to move, the countdown's remaining value is replaced by one built with -1, -1.
               if ((gameOver || timer == null || peerWaiting || !myTurn || !localReady) && !gameOver && timer != null && !myTurn) {
                  timer.remaining = new TimeValue(Objects.requireNonNull(timerSource), -1L, -1L);
               }

               topLeft.x = soundButtonRect.left;
               topLeft.y = soundButtonRect.top;
               bottomRight.x = soundButtonRect.right;
               bottomRight.y = soundButtonRect.bottom;
               // Same precedence as the quit icon: a drag inside still highlights while the dialog
               // is open.
               if (!quitConfirm && Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight) || Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                  soundButtonHighlight = true;
               } else if (!quitConfirm) {
                  soundButtonHighlight = false;
               }

               // A toggle stops every player, stores the new flag on AppState.sound and starts the
               // background track again.
               if (!quitConfirm && Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                  soundEnabled = !soundEnabled;
                  AppState.board.resetTouch();
                  AppState.sound.stopPlayers();
                  AppState.sound.soundEnabled = soundEnabled;
                  AppState.sound.playBackground();
               }

               topLeft.x = iconRect.left;
               topLeft.y = iconRect.top;
               bottomRight.x = iconRect.right;
               bottomRight.y = iconRect.bottom;
               if (!quitConfirm && Point.isInsideRect(AppState.board.touchStart, topLeft, bottomRight) || Point.isInsideRect(AppState.board.touchMove, topLeft, bottomRight)) {
                  quitIconHighlight = true;
               } else if (!quitConfirm) {
                  quitIconHighlight = false;
               }

               if (!quitConfirm && Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                  quitConfirm = true;
                  AppState.board.resetTouch();
               }

               // A tap on the board during the other side's turn is cleared with no other effect.
               if (!myTurn && Point.isInsideRect(AppState.board.lastTouch, boardMin, boardMax)) {
                  DebugUtil.onFailure();
                  AppState.board.resetTouch();
               } else if (!gameOver && Point.isInsideRect(AppState.board.lastTouch, boardMin, boardMax)) {
                  int handled = 0;

                  // first tap selects a playable cell, a second tap on the same cell plays it
                  for (int index = 0; handled == 0 && index < candidates.size(); ++index) {
                     topLeft.x = cellRects[(Integer) candidates.get(index)].left;
                     topLeft.y = cellRects[(Integer) candidates.get(index)].top;
                     bottomRight.x = cellRects[(Integer) candidates.get(index)].right;
                     bottomRight.y = cellRects[(Integer) candidates.get(index)].bottom;
                     if (Point.isInsideRect(AppState.board.lastTouch, topLeft, bottomRight)) {
                        if (selectedCell != (Integer) candidates.get(index)) {
                           selectedCell = (Integer) candidates.get(index);
                           handled = 1;
                        } else {
                           AppState.sound.playPlay();
                           sendPlayMove();
                           handled = 1;
                        }
                     }
                  }

                  // No candidate was hit, so any other square plays the playNo sound and drops the
                  // selection.
                  if (handled == 0) {
                     AppState.sound.playNo();
                     selectedCell = -1;
                  }

                  AppState.board.resetTouch();
               }

               // The limit is measured from AppState.startTime and checked only once the game has
               // a result.
               if (gameOver && !longPlay && System.currentTimeMillis() - AppState.startTime > 5400000L) {
                  longPlay = true;
               }

               // The first frame starts the one-second animation window, and any frame more than
               // 1000 ms into a window starts a fresh one.
               if (frameStartTime == -1L) {
                  frameStartTime = System.currentTimeMillis();
                  loseFrame = "0";
                  winFrame = "0";
               } else if (System.currentTimeMillis() - frameStartTime > 1000L) {
                  frameStartTime = System.currentTimeMillis();
                  loseFrame = "0";
                  winFrame = "0";
               } else {
                  // Within a window the lose face has two halves and the win face has three
                  // thirds. For example, 400 ms in gives loseFrame "0" and winFrame "1", and 700
                  // ms gives "1" and "2".
                  if (System.currentTimeMillis() - frameStartTime <= 500L) {
                     loseFrame = "0";
                  } else if (System.currentTimeMillis() - frameStartTime > 500L && System.currentTimeMillis() - frameStartTime <= 1000L) {
                     loseFrame = "1";
                  }

                  if (System.currentTimeMillis() - frameStartTime <= 333L) {
                     winFrame = "0";
                  } else if (System.currentTimeMillis() - frameStartTime > 333L && System.currentTimeMillis() - frameStartTime <= 666L) {
                     winFrame = "1";
                  } else if (System.currentTimeMillis() - frameStartTime > 666L && System.currentTimeMillis() - frameStartTime <= 1000L) {
                     winFrame = "2";
                  }
               }
            }
         }

      }
   }

   /**
    * Maps 1 to a win, 0 to a loss and 2 to a tie; any other value only sets gameOver and leaves
    * playerWon and tie unchanged. A win on the host also sets AppState.currentLevel to 0.
    */
   public static void setResult(int result) {
      gameOver = true;
      if (result == 1) {
         playerWon = true;
         AppState.sound.playResult(true);
      } else if (result == 0) {
         playerWon = false;
         AppState.sound.playResult(false);
      } else if (result == 2) {
         tie = true;
         AppState.sound.playResult(true);
      }

      if (result == 1 && AppState.board.createScreen != null) {
         AppState.currentLevel = 0;
      }

   }

   /**
    * Writes the colour opposite to the one passed: color 0 stores 1, and any other value stores 0.
    * flipLine relies on this to turn a run of its colour over. Indices outside 0..99 are ignored.
    */
   public static synchronized void setCell(int index, int color) {
      if (index >= 0 && index < cells.length) {
         cells[index] = color == 0 ? 1 : 0;
      }

   }

   /**
    * Walks from index along direction while cells hold color, then adds the first square past the
    * run if it holds -1. Border squares also hold -1, so a walk that reaches the edge can add a
    * border index, which computeValidMoves removes afterwards. On the opening board with color 1,
    * the walk from 45 with direction -1 passes 44 and adds 43.
    */
   private static synchronized void addCandidate(int index, int direction, int color) {
      while (cells[index + direction] == color) {
         index += direction;
      }

      if (cells[index + direction] == -1) {
         candidates.add(index + direction);
      }

   }

   /**
    * Paints nothing until initialize has run. The board, buttons and result are drawn only while
    * playing, with no dialog open and no disconnect; the second half draws the dialog, the
    * disconnect screen or the waiting text.
    */
   public static void draw() {
      if (!initPending) {
         if (AppState.showTimer && !quitConfirm && !AppState.gameOver) {
            if (soundButtonHighlight) {
               if (soundEnabled) {
                  CardRenderer.drawOnOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, soundButtonX, 0, true);
               } else {
                  CardRenderer.drawOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, soundButtonX, 0, true);
               }
            } else if (soundEnabled) {
               CardRenderer.drawOnOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, soundButtonX, 0, false);
            } else {
               CardRenderer.drawOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, soundButtonX, 0, false);
            }

            if (quitIconHighlight && !quitConfirm && !AppState.gameOver) {
               CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, quitButtonX, 0, true);
            } else if (!quitConfirm && !AppState.gameOver) {
               CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, quitButtonX, 0, false);
            }

            // Nine lines on each axis bound the eight squares, starting at x 0 and y boardTop and
            // spanning cellSize*8.
            for (int row = 0; row < 9; ++row) {
               CardRenderer.drawSegment(new Point(0, boardTop + cellSize * row), new Point(cellSize * 8, boardTop + cellSize * row));
            }

            for (int column = 0; column < 9; ++column) {
               CardRenderer.drawSegment(new Point(cellSize * column, boardTop), new Point(cellSize * column, boardTop + cellSize * 8));
            }

            int index;
            // Only interior squares (rows and columns 1 to 8) are painted: 0 uses redBitmap, 1
            // uses blackBitmap, and -1 leaves the square blank.
            for (index = 0; index < cells.length; ++index) {
               if (index >= 10 && index % 10 != 0 && index % 10 != 9 && index < 90) {
                  if (cells[index] == 0) {
                     CardRenderer.drawBitmapInRect(AppState.board.redBitmap, cellRects[index]);
                  } else if (cells[index] == 1) {
                     CardRenderer.drawBitmapInRect(AppState.board.blackBitmap, cellRects[index]);
                  }
               }
            }

            // The range checks skip border indices and anything outside cellRects before indexing.
            for (index = 0; myTurn && index < candidates.size(); ++index) {
               if ((Integer) candidates.get(index) >= 10 && (Integer) candidates.get(index) % 10 != 0 && (Integer) candidates.get(index) % 10 != 9 && (Integer) candidates.get(index) < 90 && (Integer) candidates.get(index) < cellRects.length && (Integer) candidates.get(index) >= 0) {
                  CardRenderer.drawBitmapInRect(AppState.board.ownMarkBitmap, cellRects[(Integer) candidates.get(index)]);
               }
            }

            if (selectedCell != -1) {
               CardRenderer.drawBitmapInRect(AppState.board.otherMarkBitmap, cellRects[selectedCell]);
            }

            // playerWon is tested before tie when choosing the text and face. The score line shows
            // myScore then opponentScore, for example "40 24".
            if (gameOver) {
               if (playerWon) {
                  CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "YOU WIN!!!", resultX, resultY);
                  CardRenderer.drawGlyphCentered(AppState.board.emoBitmap, AppState.board.emoRects, AppState.screenWidth / 2, "SMILE" + winFrame, CardRenderer.emojiScale * 3.0F);
               } else if (tie) {
                  CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "YOU TIE!!!", resultX, resultY);
                  CardRenderer.drawGlyphCentered(AppState.board.emoBitmap, AppState.board.emoRects, AppState.screenWidth / 2, "SMILE" + winFrame, CardRenderer.emojiScale * 3.0F);
               } else {
                  CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "YOU LOSE!!!", resultX, resultY);
                  CardRenderer.drawGlyphCentered(AppState.board.emoBitmap, AppState.board.emoRects, AppState.screenWidth / 2, "CRY" + loseFrame, CardRenderer.emojiScale * 2.0F);
               }

               // Past the long-play limit the CONTINUE button is replaced by text; otherwise only
               // the host sees CONTINUE.
               if (longPlay) {
                  CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "LONG TIME PLAY!!!", continueX, continueY);
               } else if (AppState.board.createScreen != null) {
                  if (continueHighlight) {
                     CardRenderer.drawBoxedTextCenteredX(AppState.board.fontPressBitmap, AppState.board.glyphRects, "CONTINUE", continueX, continueY);
                  } else {
                     CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "CONTINUE", continueX, continueY);
                  }
               }

               CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, (new StringBuilder(String.valueOf(myScore))).append(" ").append(opponentScore).toString(), scoreX, scoreY);
            }
         }

         // A lost connection shows only the disconnect text and QUIT, because the board half above
         // is skipped while AppState.gameOver is set.
         if (AppState.gameOver) {
            CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "DISCONNECT!!!", disconnectX, disconnectY);
            if (quitHighlight) {
               CardRenderer.drawTextCenteredX(AppState.board.fontPressBitmap, AppState.board.glyphRects, "QUIT", quitX, quitY);
            } else {
               CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "QUIT", quitX, quitY);
            }
         } else {
            if (quitConfirm) {
               CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "QUIT - ARE YOU SURE???", questionX, questionY);
               if (yesHighlight) {
                  CardRenderer.drawTextCenteredX(AppState.board.fontPressBitmap, AppState.board.glyphRects, "YES", yesX, yesY);
               } else {
                  CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "YES", yesX, yesY);
               }

               if (noHighlight) {
                  CardRenderer.drawTextCenteredX(AppState.board.fontPressBitmap, AppState.board.glyphRects, "NO", noX, noY);
               } else {
                  CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "NO", noX, noY);
               }
            } else if (!AppState.showTimer) {
               CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, "WAITING FOR ANOTHER USER", AppState.screenWidth / 2, AppState.screenHeight / 3);
               if (quitIconHighlight && !quitConfirm && !AppState.gameOver) {
                  CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, quitButtonX, 0, true);
               } else if (!quitConfirm && !AppState.gameOver) {
                  CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, quitButtonX, 0, false);
               }
            }
         }

      }
   }

   /**
    * Stores cell as selected and writes colour 0 into it and into every index already in flipped,
    * so flipped must hold the move's turned pieces before the call. An out-of-range cell still
    * becomes selectedCell and skips only its own write; the flipped loop runs either way.
    */
   public static synchronized void setSelectedCell(int cell) {
      selectedCell = cell;
      if (cell >= 0 && cell < cells.length) {
         cells[cell] = 0;
      } else {
         DebugUtil.onFailure();
      }

      for (int i = 0; i < flipped.size(); ++i) {
         cells[(Integer) flipped.get(i)] = 0;
      }

      AppState.sound.playAnotherPlay();
   }

   /**
    * Like setSelectedCell but for one cell of any colour, without touching flipped or playing a
    * sound.
    */
   public static synchronized void setCellAt(int cell, int color) {
      selectedCell = cell;
      if (cell >= 0 && cell < cells.length) {
         cells[cell] = color;
      } else {
         DebugUtil.onFailure();
      }

   }

   /**
    * Collects the run of color that begins next to start in direction step. For example, when the
    * host plays 43 as colour 0 on the opening board, scanDirections(1) calls flipLine(43, 1, 1).
    * The run is [44] and cells[45] is 0, so 44 is added to flipped and setCell turns it to 0. A
    * run that ends on an empty or border square changes nothing.
    */
   private static synchronized void flipLine(int start, int step, int color) {
      int opposite = 1;
      if (color == 1) {
         opposite = 0;
      }

      ArrayList line = new ArrayList();
      int position = start;

      while (cells[position + step] == color) {
         line.add(position + step);
         position += step;
      }

      // the line is only flipped when it is closed by a piece of the other colour
      if (cells[position + step] == opposite) {
         for (int i = 0; i < line.size(); ++i) {
            flipped.add((Integer) line.get(i));
            setCell((Integer) line.get(i), color);
         }
      }
   }

   /**
    * Starts a new round after CONTINUE. initPending makes the next update run initialize.
    * AppState.rematch, hostLost and hostWon keep the values the caller set.
    */
   public static synchronized void reset() {
      // Only flags change here; the board, candidates, scores and layout are rebuilt by initialize
      // on the next update.
      initPending = true;
      if (AppState.board != null) {
         AppState.board.resetTouch();
      }

      peerWaiting = false;
      gameOver = false;
      quitConfirm = false;
      AppState.gameOver = false;
      localReady = true;
      tie = false;
      longPlay = false;
      continueHighlight = false;
   }

   /**
    * Applies the other side's move on the host as colour 1: it places the piece, turns over
    * bracketed colour-0 runs and sends " cell flipped... count hdh_send_result_for_play_hdh". On
    * the opening board, 46 turns 45 and sends " 46 45 1 hdh_send_result_for_play_hdh". It then
    * locks the host screen, making it the host's turn, and lists colour-0 candidates. It needs
    * AppState.board.createScreen to be non-null.
    */
   public static synchronized void playMove(int index) {
      flipped = new ArrayList();
      selectedCell = index;
      cells[selectedCell] = 1;
      scanDirections(0);
      StringBuilder moveStr = new StringBuilder();

      for (int i = 0; i < flipped.size(); ++i) {
         moveStr.append(" " + flipped.get(i));
      }

      AppState.board.createScreen.sendMessage(" " + selectedCell + moveStr + " " + flipped.size() + " hdh_send_result_for_play_hdh");
      AppState.board.createScreen.setLocked(true);
      AppState.sound.playAnotherPlay();
      updateValidMoves();
   }

   /**
    * Takes the opponent's count first; finishGame sends its counts in the order opponentScore,
    * myScore.
    */
   public static void setScore(int opponent, int mine) {
      opponentScore = opponent;
      myScore = mine;
   }

   /**
    * For example, 0 gives " 0 hdh_send_MiniGames_hdh"; initialize sends it with the random
    * firstPlayer value.
    */
   private static synchronized String formatSendCode(int userId) {
      return " " + userId + " hdh_send_MiniGames_hdh";
   }

   public static synchronized void requestInit() {
      initPending = true;
   }

   public static void muteSound() {
      soundEnabled = false;
   }

   /**
    * Rebuilds candidates for color. For each square of that colour, any of the eight neighbours
    * (offsets ±1, ±9, ±10 and ±11 on the 10-wide array) holding the opponent starts an
    * addCandidate walk. Border hits are then dropped and repeats merged, and on the host with an
    * unlocked screen the list is sent to the other side. An empty list, or 64 pieces on the board,
    * ends the game through finishGame.
    */
   private static synchronized void computeValidMoves(int color) {
      candidates = new ArrayList();
      int opponent;
      if (color == 1) {
         opponent = 0;
      } else {
         opponent = 1;
      }

      for (int index = 0; index < cells.length; ++index) {
         if (cells[index] == color) {
            DebugUtil.onFailure();
            if (cells[index - 8 - 2 - 1] == opponent) {
               addCandidate(index, -11, opponent);
            }

            if (cells[index - 8 - 2] == opponent) {
               addCandidate(index, -10, opponent);
            }

            if (cells[index - 8 - 2 + 1] == opponent) {
               addCandidate(index, -9, opponent);
            }

            if (cells[index - 1] == opponent) {
               addCandidate(index, -1, opponent);
            }

            if (cells[index + 1] == opponent) {
               addCandidate(index, 1, opponent);
            }

            if (cells[index + 8 + 2 - 1] == opponent) {
               addCandidate(index, 9, opponent);
            }

            if (cells[index + 8 + 2] == opponent) {
               addCandidate(index, 10, opponent);
            }

            if (cells[index + 8 + 2 + 1] == opponent) {
               addCandidate(index, 11, opponent);
            }
         }
      }

      // drop candidates that lie on the border ring
      int position = 0;
      // Each removal restarts the scan from 0, so the loop ends only when every remaining index
      // passes; for example, [43, 0, 34] drops 0 and keeps [43, 34].
      while (position < candidates.size()) {
         if ((Integer) candidates.get(position) >= 10 && (Integer) candidates.get(position) % 10 != 0 && (Integer) candidates.get(position) % 10 != 9 && (Integer) candidates.get(position) < 90) {
            position++;
            continue;
         }

         candidates.remove(position);
         position = 0;
      }

      // The HashSet merges repeats found by different walks but does not keep the list's order.
      Set unique = new HashSet();
      unique.addAll(candidates);
      candidates.clear();
      candidates.addAll(unique);
      // An unlocked host screen means the other side moves next, so it is sent the colour-1 list
      // it may play.
      if (AppState.board.createScreen != null && !AppState.board.createScreen.isLocked()) {
         AppState.board.createScreen.sendMessage(buildCandidateMessage());
      }

      // Any square holding 0 or 1 counts, so 64 means all interior squares are filled.
      if (candidates.size() > 0) {
         int pieceCount = 0;

         for (int i = 0; i < cells.length; ++i) {
            if (cells[i] == 0 || cells[i] == 1) {
               ++pieceCount;
            }
         }

         if (pieceCount >= 64) {
            finishGame();
         }
      } else {
         finishGame();
      }

   }

   /**
    * Lays out the buttons, text boxes, grid and 100 cell rectangles from the screen size and glyph
    * metrics, clears the round flags, and places the four starting pieces at 44, 45, 54 and 55. On
    * the host it also picks at random who moves first and sends the opening state. Because of the
    * initPending check, a repeat call does nothing until reset or requestInit set the flag again.
    */
   @SuppressLint({"NewApi"})
   private static synchronized void initialize() {
      DebugUtil.onFailure();
      if (initPending) {
         soundButtonX = AppState.screenWidth / 2;
         quitButtonX = AppState.screenWidth - 50;
         int iconLeft = quitButtonX;
         int iconRight = iconLeft + 50;
         iconRect = new Rect(iconLeft, 0, iconRight, 50);
         // The QUIT text metrics size its hit box below and also raise boardTop.
         int width = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "QUIT");
         int height = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "QUIT");
         boardTop = Math.max(boardTop, CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale, AppState.board.buttonRects, "on"));
         boardTop = Math.max(boardTop, height);
         int left = soundButtonX;
         int right = soundButtonX + CardRenderer.scaledGlyphWidth(CardRenderer.toggleScale, AppState.board.buttonRects, "on");
         int toggleHeight = CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale, ButtonAtlas.createButtonRects(), "on");
         soundButtonRect = new Rect(left, 0, right, 0 + toggleHeight);
         // For example, a 480x800 screen with boardTop 50 gives min(60, 93) = 60.
         cellSize = AppState.screenWidth / 8;
         cellSize = Math.min(cellSize, (AppState.screenHeight - boardTop) / 8);
         localReady = true;
         peerWaiting = false;
         quitConfirm = false;
         gameOver = false;
         quitHighlight = false;
         yesHighlight = false;
         noHighlight = false;
         myTurn = false;
         soundButtonHighlight = false;
         quitIconHighlight = false;
         quitConfirm = false;
         playerWon = false;
         if (AppState.sound != null) {
            soundEnabled = AppState.sound.soundEnabled;
            AppState.sound.playBackground();
         }

         if (AppState.board != null) {
            AppState.board.resetTouch();
         }

         questionY = AppState.screenHeight / 4;
         questionX = AppState.screenWidth / 2;
         yesX = AppState.screenWidth / 4;
         yesY = AppState.screenHeight * 3 / 4;
         noY = AppState.screenHeight * 3 / 4;
         noX = AppState.screenWidth * 3 / 4;
         quitX = AppState.screenWidth / 2;
         quitY = AppState.screenHeight / 2;
         disconnectY = AppState.screenHeight / 4;
         disconnectX = AppState.screenWidth / 2;
         // Text hit boxes are centred horizontally on their anchor and extend down from it by the
         // text height.
         left = quitX - width / 2;
         right = quitX + width / 2;
         int top = quitY;
         int bottom = top + height;
         quitRect = new Rect(left, top, right, bottom);
         height = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "YES");
         width = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "YES");
         left = yesX - width / 2;
         right = yesX + width / 2;
         top = yesY;
         bottom = top + height;
         yesRect = new Rect(left, top, right, bottom);
         height = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "NO");
         width = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "NO");
         left = noX - width / 2;
         right = noX + width / 2;
         top = noY;
         bottom = top + height;
         noRect = new Rect(left, top, right, bottom);
         AppState.gameOver = false;
         selectedCell = -1;
         tie = false;
         // Every square, border included, starts at -1, and then the centre four form the diagonal
         // start pattern.
         Arrays.fill(cells, -1);
         cells[44] = 1;
         cells[45] = 0;
         cells[54] = 0;
         cells[55] = 1;
         boardMin.x = 0;
         boardMin.y = boardTop;
         boardMax.x = cellSize * 8;
         boardMax.y = boardTop + cellSize * 8;

         // the first column of each row lies left of the board, the rest follow one cell to the right
         for (int row = 0; row < 10; ++row) {
            for (int column = 0; column < 10; ++column) {
               if (row == 0 && column == 0) {
                  cellRects[0] = new Rect(0 - cellSize, boardTop - cellSize, 0, boardTop);
               } else if (column == 0) {
                  cellRects[row * 10] = new Rect(0 - cellSize, boardTop + cellSize * (row - 1), 0, boardTop + cellSize * row);
               } else {
                  // With cellSize 60 and boardTop 50, index 23 (row 2, column 3) gets left -60 +
                  // 3*60 = 120 and top 50 + 60 = 110, and index 11 is the grid's first square at
                  // 0, 50.
                  cellRects[row * 10 + column] = new Rect(cellRects[row * 10 + column - 1].left + cellSize, cellRects[row * 10 + column - 1].top, cellRects[row * 10 + column - 1].right + cellSize, cellRects[row * 10 + column - 1].bottom);
               }
            }
         }

         // Host only. firstPlayer 0 unlocks the host screen, so the other side starts with the
         // colour-1 moves 35, 46, 53 and 64 and receives them along with the start code.
         // firstPlayer 1 locks the screen and seeds the host's own colour-0 moves 43, 34, 56 and
         // 65, sending only the start code.
         if (AppState.board.createScreen != null) {
            Random random = new Random();
            int firstPlayer = random.nextInt(2);
            AppState.sleep(150L);
            if (firstPlayer == 0) {
               AppState.board.createScreen.setLocked(false);
               Integer[] openingMoves = new Integer[]{35, 46, 53, 64};
               List moveList = Arrays.asList(openingMoves);
               candidates = new ArrayList(moveList);
               Create host = AppState.board.createScreen;
               String candidateMessage = String.valueOf(buildCandidateMessage());
               host.sendMessage((new StringBuilder(candidateMessage)).append(formatSendCode(firstPlayer)).toString());
            } else {
               Integer[] openingMoves = new Integer[]{43, 34, 56, 65};
               List moveList = Arrays.asList(openingMoves);
               candidates = new ArrayList(moveList);
               AppState.board.createScreen.setLocked(true);
               AppState.board.createScreen.sendMessage(formatSendCode(firstPlayer));
            }
         }

         continueHighlight = false;
         longPlay = false;
         continueX = AppState.screenWidth / 2;
         continueY = AppState.screenHeight / 3 * 2;
         resultX = AppState.screenWidth / 2;
         resultY = AppState.screenHeight / 3;
         scoreX = AppState.screenWidth / 2;
         scoreY = AppState.screenHeight / 4 * 3;
         width = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "CONTINUE");
         height = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "CONTINUE");
         left = continueX - width / 2;
         right = continueX + width / 2;
         top = continueY;
         bottom = continueY + height;
         continueRect = new Rect(left, top, right, bottom);
         myScore = 0;
         opponentScore = 0;
         players = new ArrayList();
         if (AppState.board.createScreen != null) {
            players = AppState.board.createScreen.getUsers();
         } else if (AppState.board.joinScreen != null) {
            players = AppState.board.joinScreen.getUsers();
         }

         loseFrame = "0";
         winFrame = "0";
         frameStartTime = -1L;
         // Before play starts, the joining side reports that it has loaded; the host instead adds
         // an entry to AppState.board.items, which update counts before it starts play.
         if (!AppState.showTimer && AppState.board != null && AppState.board.joinScreen != null) {
            AppState.board.joinScreen.sendMessage(" hdh_LOADING_IS_DONE_hdh");
         } else if (!AppState.showTimer && AppState.board != null && AppState.board.createScreen != null) {
            AppState.board.items.add(true);
         }

         // Cleared last, so update and draw see the complete layout.
         initPending = false;
      }
   }

   /**
    * Runs flipLine in each of the eight directions whose neighbour of selectedCell holds color, so
    * every run of that colour closed by the other colour is turned over and recorded in flipped.
    * Callers clear flipped and place the moved piece before calling.
    */
   private static synchronized void scanDirections(int color) {
      if (cells[selectedCell - 8 - 2 - 1] == color) {
         flipLine(selectedCell, -11, color);
      }

      if (cells[selectedCell - 8 - 2] == color) {
         flipLine(selectedCell, -10, color);
      }

      if (cells[selectedCell - 8 - 2 + 1] == color) {
         flipLine(selectedCell, -9, color);
      }

      if (cells[selectedCell - 1] == color) {
         flipLine(selectedCell, -1, color);
      }

      if (cells[selectedCell + 1] == color) {
         flipLine(selectedCell, 1, color);
      }

      if (cells[selectedCell + 8 + 2 - 1] == color) {
         flipLine(selectedCell, 9, color);
      }

      if (cells[selectedCell + 8 + 2] == color) {
         flipLine(selectedCell, 10, color);
      }

      if (cells[selectedCell + 8 + 2 + 1] == color) {
         flipLine(selectedCell, 11, color);
      }

   }

   /**
    * Like reset, but also clears AppState.rematch, hostLost and hostWon; used when leaving the game.
    */
   private static synchronized void resetState() {
      initPending = true;
      if (AppState.board != null) {
         AppState.board.resetTouch();
      }

      peerWaiting = false;
      gameOver = false;
      AppState.rematch = false;
      AppState.hostLost = false;
      AppState.hostWon = false;
      DebugUtil.onFailure();
      quitConfirm = false;
      AppState.gameOver = false;
      localReady = true;
      tie = false;
   }

   /**
    * For example, candidates [35, 46] give "  35 46 2 hdh_send_index_can_play_hdh", with two
    * spaces before the first index because both the loop and the return add one.
    */
   private static synchronized String buildCandidateMessage() {
      StringBuilder result = new StringBuilder();

      for (int i = 0; i < candidates.size(); ++i) {
         result.append(" " + candidates.get(i));
      }

      return " " + result + " " + candidates.size() + " hdh_send_index_can_play_hdh";
   }

   /**
    * The joining side sends only " cell hdh_send_play_hdh" and leaves the board to the host. The
    * host plays selectedCell as colour 0, turns over bracketed colour-1 runs, sends the cell, the
    * flipped list and the count, and pauses briefly. It then unlocks so the other side moves and
    * lists colour-1 candidates for it.
    */
   private static synchronized void sendPlayMove() {
      if (AppState.board.joinScreen != null) {
         AppState.board.joinScreen.sendMessage(" " + selectedCell + " hdh_send_play_hdh");
      } else if (AppState.board.createScreen != null) {
         flipped = new ArrayList();
         cells[selectedCell] = 0;
         scanDirections(1);
         StringBuilder moveStr = new StringBuilder();

         for (int i = 0; i < flipped.size(); ++i) {
            moveStr.append(" " + flipped.get(i));
         }

         AppState.board.createScreen.sendMessage(" " + selectedCell + moveStr + " " + flipped.size() + " hdh_send_play_hdh");
         AppState.sleepShort();
         AppState.board.createScreen.setLocked(false);
         updateValidMoves();
      }

   }

   /**
    * Host only: a locked screen means it is the host's turn, so colour 0 is listed; an unlocked
    * screen lists colour 1 for the other side.
    */
   private static synchronized void updateValidMoves() {
      if (AppState.board.createScreen != null) {
         if (AppState.board.createScreen.isLocked()) {
            computeValidMoves(0);
         } else {
            computeValidMoves(1);
         }
      }

   }

   /**
    * Host only: counts colour 0 as myScore and colour 1 as opponentScore, then sends them in the
    * order opponent, mine, with text worded for the receiver. For example, 40 to 24 calls
    * setResult(1) and sends " 24 40 You_Lose!!!".
    */
   private static void finishGame() {
      if (AppState.board.createScreen != null) {
         myScore = 0;
         opponentScore = 0;

         for (int i = 0; i < cells.length; ++i) {
            if (cells[i] == 0) {
               ++myScore;
            } else if (cells[i] == 1) {
               ++opponentScore;
            }
         }

         if (myScore > opponentScore) {
            setResult(1);
            AppState.board.createScreen.sendMessage(" " + opponentScore + " " + myScore + " You_Lose!!!");
         } else if (myScore == opponentScore) {
            setResult(2);
            AppState.board.createScreen.sendMessage(" " + opponentScore + " " + myScore + " Same!!!");
         } else {
            setResult(0);
            AppState.board.createScreen.sendMessage(" " + opponentScore + " " + myScore + " You_Win!!!");
         }
      }

   }

   /**
    * Shows the logo, clears all flags through resetState, then stops whichever connection exists.
    */
   private static synchronized void exitGame() {
      GameBoardView.showLogo();
      DebugUtil.onFailure();
      resetState();
      if (AppState.board.createScreen != null) {
         AppState.board.createScreen.stopConnection();
      } else if (AppState.board.joinScreen != null) {
         AppState.board.joinScreen.stopConnection();
      }

   }

   static {
      // Defaults used before initialize runs; initialize replaces the -1 rectangles, positions and
      // the board contents.
      timer = new Countdown(Objects.requireNonNull(timerSource), 45000L);
      peerWaiting = false;
      localReady = true;
      soundButtonX = AppState.screenWidth / 2;
      soundEnabled = true;
      quitButtonX = AppState.screenWidth - 50;
      quitHighlight = false;
      yesHighlight = false;
      noHighlight = false;
      myTurn = false;
      soundButtonHighlight = false;
      quitIconHighlight = false;
      quitConfirm = false;
      gameOver = false;
      playerWon = false;
      soundButtonRect = new Rect(-1, -1, -1, -1);
      iconRect = new Rect(-1, -1, -1, -1);
      quitRect = new Rect(-1, -1, -1, -1);
      yesRect = new Rect(-1, -1, -1, -1);
      noRect = new Rect(-1, -1, -1, -1);
      questionY = AppState.screenHeight / 4;
      questionX = AppState.screenWidth / 2;
      yesX = AppState.screenWidth / 4;
      yesY = AppState.screenHeight * 3 / 4;
      noY = AppState.screenHeight * 3 / 4;
      noX = AppState.screenWidth * 3 / 4;
      quitX = AppState.screenWidth / 2;
      quitY = AppState.screenHeight / 2;
      disconnectY = AppState.screenHeight / 4;
      disconnectX = AppState.screenWidth / 2;
      cellSize = AppState.screenWidth / 8;
      selectedCell = -1;
      tie = false;
      boardTop = 50;
      myScore = 0;
      opponentScore = 0;
      candidates = new ArrayList();
      flipped = new ArrayList();
      // One slot per cell of the 10x10 layout; initialize fills them with -1 and the starting
      // pieces.
      cells = new int[100];
      // These two Point objects are kept for the life of the class, and initialize updates their
      // fields in place.
      boardMin = new Point(0, boardTop);
      boardMax = new Point(cellSize * 8, boardTop + cellSize * 8);
      cellRects = new Rect[100];
      continueHighlight = false;
      longPlay = false;
      continueX = AppState.screenWidth / 2;
      continueY = AppState.screenHeight / 3 * 2;
      resultX = AppState.screenWidth / 2;
      resultY = AppState.screenHeight / 3;
      scoreX = AppState.screenWidth / 2;
      scoreY = AppState.screenHeight / 4 * 3;
      continueRect = new Rect(-1, -1, -1, -1);
      loseFrame = "0";
      winFrame = "0";
      frameStartTime = -1L;
      players = new ArrayList();
   }
}
