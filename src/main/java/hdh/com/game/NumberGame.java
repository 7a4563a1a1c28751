/*
 * Runs one round of a two-player race to tap the numbers 1 to 99 in order on a 9-by-11 grid, and
 * keeps all board, layout and dialog state in static fields that the frame loop and the network
 * handlers share. update is the per-frame input step. It lays the board out while initPending is
 * set; otherwise it checks whether the peer list has shrunk, whether the game is waiting for the
 * peer or whether play is on, and turns touchStart, touchMove and lastTouch into highlights,
 * dialog changes, moves and messages. draw paints the same state and does nothing while
 * initPending is set, so setupBoard must run through update first. The room creator (createScreen)
 * shuffles and sends the numbers, checks the joiner's moves in onCellClicked and decides the
 * result in checkEndGame, while the joiner applies the creator's decisions through setNextNumber,
 * playMove, markCell and finishGame.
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

/**
 * cells[0][i] holds the number shown in cell i and cells[1][i] its state: -1 covered, 0 taken by
 * this device's player, 1 taken by the other player. Cell i sits at row i / 9 and column i % 9, so
 * index 30 is row 3, column 3. Two flags are easy to confuse: gameOver marks a finished round with
 * a result, while AppState.gameOver marks the disconnect screen that only offers QUIT.
 */
public final class NumberGame {

	/** 记录游戏界面是否需要重置 */
	private static boolean initPending = true;
	/** 声音切换按钮X坐标 */
	private static int panelX = 0;
	/** 游戏界面退出按钮X坐标 */
	private static int buttonX = AppState.screenWidth - 50;
	/** 声音切换按钮Y坐标 */
    private static int panelY = AppState.screenHeight - 50 - 100;
    /** 游戏界面退出按钮Y坐标 */
    private static int buttonY = AppState.screenHeight - 50 - 100;
    /** 用于记录是否显示当前背景音乐，否则显示静音图标 */
    private static boolean soundEnabled = true;
    /** 游戏界面显示当前数字 */
    private static int nextNumber = 1;
    
    /** 数字区域的大小 */
    private static Rect numberArea = new Rect(-1,-1,-1,-1);

    /** 退出按钮是否高亮 */    
    private static boolean quitHighlighted = false;
    /** Yes按钮是否高亮 */  
    private static boolean yesHighlighted = false;
    /** No按钮是否高亮 */  
    private static boolean noHighlighted = false;
    /** 静音按钮是否高亮 */  
    private static boolean toggleHighlighted = false;
    /** 退出按钮是否高亮 */  
    private static boolean buttonHighlighted = false;
    
    /** 记录退出对话框是否打开 */
    private static boolean quitDialogOpen = false;

    /** 记录游戏是否结束 */
    public static boolean gameOver = false;

    /** 记录游戏结果为玩家赢 */
    public static boolean playerWon = false;

    /** 记录游戏结果为平局 */
    public static boolean tied = false;

    /** 静音按钮区域 */  
    private static Rect toggleRect = new Rect(-1,-1,-1,-1);

    /** 游戏界面退出按钮区域 */ 
    private static Rect buttonRect = new Rect(-1,-1,-1,-1);
    
    /** 退出按钮区域 */
    private static Rect quitRect = new Rect(-1,-1,-1,-1);  
    
    /** Yes按钮区域 */
    private static Rect yesRect = new Rect(-1,-1,-1,-1);  

    /** No按钮区域 */
    private static Rect noRect = new Rect(-1,-1,-1,-1);  

    /** 退出问题所在的Y坐标 */
    private static int questionY = AppState.screenHeight / 4;

    /** 退出问题所在的X坐标 */
    private static int questionX = AppState.screenWidth / 2;

    /** Yes按钮所在的X坐标 */
    private static int yesX = AppState.screenWidth / 4;

    /** Yes按钮所在的Y坐标 */
    private static int yesY = AppState.screenHeight * 3 / 4;

    /** No按钮所在的Y坐标 */
    private static int noY = AppState.screenHeight * 3 / 4;

    /** No按钮所在的X坐标 */
    private static int noX = AppState.screenWidth * 3 / 4;

    /** Quit按钮所在的X坐标 */
    private static int quitX = AppState.screenWidth / 2;

    /** Quit按钮所在的Y坐标 */
    private static int quitY = AppState.screenHeight / 2;

    /** 游戏中断对话框所在的Y坐标 */
    private static int disconnectY = AppState.screenHeight / 4;

    /** 游戏中断对话框所在的X坐标 */
    private static int disconnectX = AppState.screenWidth / 2;

    /** 游戏画面每个块所占用的屏幕宽度，由于分9列分11行，所以需要取屏幕宽度的九分之一作为每块的边宽 */
    private static int cellSize = AppState.screenWidth / 9;

    /** 1-99的数字与棋子掀开状态，2(0-1)x99，一个99长度的int型用于保存数字，一个99长度的int型表示掀开或者未掀开 */
    public static int[][] cells = new int[2][99];

    /** 在考虑是否可能有触点之前确定游戏空间边界的左上角。 */
    private static final Point topLeft = new Point(0,0);

    /** 记录游戏空间的右下角的点。 */
    private static  Point bottomRight = new Point(cellSize * 9,cellSize * 11);

    /** 边界框，用于确定每个批次的正确点击。 */
    private static Rect[] cellRects = new Rect[99];
    
    /** 已经掀开的棋子个数 */
    private static int flippedCount = 0;

    /** 继续按钮是否高亮 */
    private static boolean continueHighlighted = false;

    /** 标记游戏是否超时 */
    private static boolean timedOut = false;
    
    /** 标记游戏是否超时文字显示的X坐标 */
    private static int messageX = AppState.screenWidth / 2;

    /** 标记游戏是否超时文字显示的Y坐标 */
    private static int messageY = AppState.screenHeight / 3 * 2;

    /** 游戏结果文字显示的X坐标 */
    private static int resultX = AppState.screenWidth / 2;

    /** 游戏结果文字显示的Y坐标 */
    private static int resultY = AppState.screenHeight / 3;

    /** 棋子计数文字显示的X坐标 */
    private static int countX = AppState.screenWidth / 2;

    /** 棋子计数文字显示的Y坐标 */
    private static int countY = AppState.screenHeight / 4 * 3;

    /** 继续按钮区域 */
    private static Rect continueRect = new Rect(-1,-1,-1,-1);

    /**  
     * "0"-"CRY0"头像
     * "1" -"CRY1"头像
     */
    private static String loseFrame = "0";

    /** 
     * "0"-"SMILE0"头像
     * "1" -"SMILE1"头像
     * "2"-"SMILE2"头像
     */
    private static String winFrame = "0";

    /** 记录头像切换帧开始的时间 */
    private static long frameStartMs = -1;

    /** 记录房间中的玩家 */
    private static ArrayList players = new ArrayList ();
    
    /**
     * 更新游戏界面
     */
    public static synchronized void update () {
        // The peer list is rebuilt on every call from whichever screen exists, the creator's
        // first; with neither screen it stays empty, which the size check below treats as fewer
        // than two players.
        players = new ArrayList();

        if(AppState.board.createScreen != null) {
            players = AppState.board.createScreen.getUsers();
        } else if(AppState.board.joinScreen != null) {
            players = AppState.board.joinScreen.getUsers();
        }

        // The branches exclude each other and are tried in this order: layout, disconnect check,
        // disconnect screen, waiting for the peer, play. So the waiting and play branches only run
        // when the list holds at least two players and AppState.gameOver is clear.
        if (initPending) {
            setupBoard ();
        } else if(players.size() < 2 && !AppState.gameOver) {
            // Losing the peer switches to the disconnect screen by setting AppState.gameOver; QUIT
            // handling starts on the next call, in the branch below.
            AppState.playMusic(soundEnabled);

            AppState.gameOver = true;
        } else if(AppState.gameOver && AppState.board != null) {
            AppState.playMusic(soundEnabled);

            // On the disconnect screen only the QUIT text responds: touchStart or touchMove over
            // it highlights it, and a lastTouch inside it leaves the game.
            Point min = new Point(quitRect.left,quitRect.top);
            Point max = new Point(quitRect.right,quitRect.bottom);
            if(Point.isInsideRect(AppState.board.touchStart,min,max) || 
            		Point.isInsideRect(AppState.board.touchMove,min,max)) {
                quitHighlighted = true;
            } else {
                quitHighlighted = false;
            }
            
            if(Point.isInsideRect(AppState.board.lastTouch,min,max)) {
                DebugUtil.onFailure();

                AppState.board.resetTouch();

                // leaveGame goes through clearRound, which clears AppState.gameOver, and then
                // finishes the creator or joiner screen.
                leaveGame();
            } 
        } else if(!AppState.showTimer && AppState.board != null) {
            AppState.playMusic(soundEnabled);

            // Loading handshake on the creator: setupBoard puts one entry into board.items, so
            // reaching two needs at least one more entry. Once there are two, the creator tells
            // the joiner that loading is done and sets showTimer, which moves update to the play
            // branch and makes draw show the board.
            if(AppState.board.createScreen != null && AppState.board.items.size() >= 2) {
                AppState.board.createScreen.sendMessage(" hdh_LOADING_IS_DONE_hdh");

                AppState.showTimer = true;
            }

            // While waiting, the only controls are the exit button and the quit dialog it opens.
            // With the dialog open, a touchStart over the button no longer highlights it and the
            // else-if leaves the last highlight in place, so only a drag over the button changes
            // its look behind the dialog.
            Point min = new Point(buttonRect.left,buttonRect.top);
            Point max = new Point(buttonRect.right,buttonRect.bottom);
            if((!quitDialogOpen && Point.isInsideRect(AppState.board.touchStart,min,max)) || 
            		Point.isInsideRect(AppState.board.touchMove,min,max)) {
            	buttonHighlighted = true;
            } else if (!quitDialogOpen) {
            	buttonHighlighted = false;
            }
            
            // A tap on the exit button only opens the dialog; leaving needs YES.
            if(!quitDialogOpen && Point.isInsideRect(AppState.board.lastTouch,min,max)) {
            	quitDialogOpen = true;
                AppState.board.resetTouch();
            }

            // YES leaves the game at once; NO only closes the dialog and leaves every other field
            // as it was.
            if(quitDialogOpen) {
                min.set(yesRect.left,yesRect.top);
                max.set(yesRect.right,yesRect.bottom);
                if(Point.isInsideRect(AppState.board.touchStart,min,max) || 
                		Point.isInsideRect(AppState.board.touchMove,min,max)) {
                	yesHighlighted = true;
                } else {
                	yesHighlighted = false;
                }
                if(Point.isInsideRect(AppState.board.lastTouch,min,max)) {
                    DebugUtil.onFailure();

                    AppState.board.resetTouch();

                    leaveGame();
                }

                min.set(noRect.left,noRect.top);
                max.set(noRect.right,noRect.bottom);
                if(Point.isInsideRect(AppState.board.touchStart,min,max) || 
                		Point.isInsideRect(AppState.board.touchMove,min,max)) {
                	noHighlighted = true;
                }  else {
                	noHighlighted = false;
                }
                if(Point.isInsideRect(AppState.board.lastTouch,min,max)) {
                    DebugUtil.onFailure();

                	quitDialogOpen = false;

                    AppState.board.resetTouch();
                }
            }
        } else if(AppState.board != null) {
            AppState.playMusic(soundEnabled);

            // min and max are reused for every hit test in this branch and are overwritten with
            // the bounds of each rectangle before it is tested.
            Point min = new Point(-1, -1);
            Point max = new Point(-1, -1);

            // During play the quit dialog is handled the same way as while waiting: YES leaves, NO
            // closes it.
            if(quitDialogOpen) {
                min.set(yesRect.left,yesRect.top);
                max.set(yesRect.right,yesRect.bottom);
                if(Point.isInsideRect(AppState.board.touchStart,min,max) || 
                		Point.isInsideRect(AppState.board.touchMove,min,max)) {
                	yesHighlighted = true;
                } else {
                	yesHighlighted = false;
                }
                if(Point.isInsideRect(AppState.board.lastTouch,min,max)) {
                    DebugUtil.onFailure();

                    AppState.board.resetTouch();

                    leaveGame();
                }

                min.set(noRect.left,noRect.top);
                max.set(noRect.right,noRect.bottom);
                if(Point.isInsideRect(AppState.board.touchStart,min,max) || 
                		Point.isInsideRect(AppState.board.touchMove,min,max)) {
                	noHighlighted = true;
                }  else {
                	noHighlighted = false;
                }
                if(Point.isInsideRect(AppState.board.lastTouch,min,max)) {
                    DebugUtil.onFailure();

                    quitDialogOpen = false;

                    AppState.board.resetTouch();
                }
            }

            // CONTINUE is offered only on the creator, after a round result, with the dialog
            // closed and before the timeout. After the timeout draw shows LONG TIME PLAY in its
            // place and tapping that spot does nothing.
            if(AppState.board.createScreen != null && gameOver && !quitDialogOpen && !timedOut) {
                min.x = continueRect.left;
                min.y = continueRect.top;
                max.x = continueRect.right;
                max.y = continueRect.bottom;
                if(Point.isInsideRect(AppState.board.touchStart,min,max) || 
                		Point.isInsideRect(AppState.board.touchMove,min,max)) {
                    continueHighlighted = true;
                } else {
                    continueHighlighted = false;
                }
                if(Point.isInsideRect(AppState.board.lastTouch,min,max)) {
                    DebugUtil.onFailure();

                    AppState.board.resetTouch();

                    // The creator tells the joiner to continue and pauses 150 ms after sending,
                    // ignoring any exception from the sleep. It then records the outcome in
                    // AppState (hostWon from playerWon, hostLost as its opposite) and calls reset,
                    // whose initPending makes the next update reshuffle through setupBoard.
                    AppState.board.createScreen.sendMessage(" CONTINUE ");

                    try {
                        Thread.sleep(150);
                    } catch (Exception e) {}

                    AppState.rematch = true;

                    AppState.hostLost = !playerWon;

                    AppState.hostWon = playerWon;

                    reset();
                }
            } 

            // The sound toggle uses the same highlight rules as the exit button. A tap flips
            // soundEnabled and hands it to AppState.sound: its players are stopped first, then the
            // flag is set and playBackground is called.
            min.set(toggleRect.left,toggleRect.top);
            max.set(toggleRect.right,toggleRect.bottom);
            if((!quitDialogOpen && Point.isInsideRect(AppState.board.touchStart,min,max)) || 
            		Point.isInsideRect(AppState.board.touchMove,min,max)) {
            	toggleHighlighted = true;
            } else if (!quitDialogOpen) {
            	toggleHighlighted = false;
            }
            
            if(!quitDialogOpen && Point.isInsideRect(AppState.board.lastTouch,min,max)) {
                soundEnabled = !soundEnabled;

                AppState.board.resetTouch();

                AppState.sound.stopPlayers();
                AppState.sound.soundEnabled = soundEnabled;
                AppState.sound.playBackground();
            } 
            
            // In play, as while waiting, the exit button only opens the quit dialog.
            min.set(buttonRect.left,buttonRect.top);
            max.set(buttonRect.right,buttonRect.bottom);
            if((!quitDialogOpen && Point.isInsideRect(AppState.board.touchStart,min,max)) || 
            		Point.isInsideRect(AppState.board.touchMove,min,max)) {
            	buttonHighlighted = true;
            } else if (!quitDialogOpen) {
            	buttonHighlighted = false;
            }
            if(!quitDialogOpen && Point.isInsideRect(AppState.board.lastTouch,min,max)) {
            	quitDialogOpen = true;
                AppState.board.resetTouch();
            }

            /* 只有在游戏尚未开始并且触摸位于游戏空间内才能有效 */
            if (!quitDialogOpen && !gameOver && Point.isInsideRect (AppState.board.lastTouch, topLeft, bottomRight)) {
                // Every touch inside the board bounds is passed to resetTouch below, but it counts
                // as a move only when the dialog is closed and the round has no result yet.
                boolean found = false;

                // Linear search over all 99 cell rectangles; found stops the search once a
                // rectangle containing the touch has been handled.
                for (int i = 0; !found && i < cellRects.length; i++) {
                    min.set(cellRects[i].left, cellRects[i].top);
                    max.set(cellRects[i].right, cellRects[i].bottom);
                    if (Point.isInsideRect (AppState.board.lastTouch, min, max)) {
                        // A move counts only on a covered cell that holds nextNumber. A tap on any
                        // other cell, including one already taken, plays the refusal sound and
                        // changes nothing.
                        if(cells[0][i] == nextNumber && cells[1][i] == -1) {
                            AppState.sound.playPlay();
                            // Both sides mark the cell as this player's straight away. On the
                            // joiner the mark is provisional: the creator checks the move in
                            // onCellClicked and may answer with a revert message instead.
                            cells[1][i] = 0;
                            if (AppState.board.createScreen != null) {
                                // The creator is the authority for nextNumber, so it advances the
                                // number itself and sends the new value with the cell index. With
                                // nextNumber 7 and index 30, nextNumber becomes 8 and the message
                                // is " 8 30 hdh_send_play_hdh".
                                nextNumber++;
                                AppState.board.createScreen.sendMessage(" " + nextNumber + " " + i 
                                		+ " hdh_send_play_hdh");

                                /* 如果已经没有可以掀开的数字那么直接跳出循环  */
                                if(nextNumber > 99) {
                                    // After 99 is taken nextNumber is 100, so the creator counts
                                    // the board and settles the result.
                                    checkEndGame();

                                    found = true;
                                }
                            } else if (AppState.board.joinScreen != null) {
                                // The joiner sends only the index and leaves nextNumber as it is;
                                // its value changes only through setNextNumber or playMove.
                                AppState.board.joinScreen.sendMessage(" " + i + " hdh_send_play_hdh");

                                found = true;
                            }
                        } else {
                            AppState.sound.playNo();
                        }
                        /** 只跳出这一层循环，不需要中断整个方法 */
                        found = true;
                    }
                }
                AppState.board.resetTouch();
            } else if (Point.isInsideRect (AppState.board.lastTouch, topLeft, bottomRight)) {
                AppState.board.resetTouch();
            }

            // The timeout is checked only after a result. More than 5,400,000 ms (90 minutes)
            // since AppState.startTime sets timedOut, which replaces CONTINUE and disables its
            // tap.
            if(gameOver && !timedOut && System.currentTimeMillis() - AppState.startTime > 5400000L) {
                timedOut = true;
            }
            /* 初始化头像刷新的第一个时间点 */
            if(frameStartMs == -1) {
                // frameStartMs is -1 when no animation cycle has started yet (setupBoard sets it
                // so), so the first call starts a cycle with both faces on frame 0.
                frameStartMs = System.currentTimeMillis();

                loseFrame = "0";

                winFrame = "0";
            } else if(System.currentTimeMillis() - frameStartMs > 1000) {
                /* 重置时间到下一个周期的起点 */
                frameStartMs = System.currentTimeMillis();

                // Each cycle lasts about one second and restarts here on frame 0.
                loseFrame = "0";

                winFrame = "0";
            } else {
                /* 设置游戏结果为玩家失败的头像 */
                if(System.currentTimeMillis() - frameStartMs <= 500) {
                    // Within a cycle the losing face shows frame 0 for the first 500 ms and frame
                    // 1 for the rest, while the winning face steps through 0, 1 and 2 at roughly
                    // 333 ms each. At 700 ms elapsed that gives CRY1 and SMILE2.
                    loseFrame = "0";
                } else if(System.currentTimeMillis() - frameStartMs > 500 && 
                		System.currentTimeMillis() - frameStartMs <= 1000) {
                    loseFrame = "1";
                }

                /* 设置游戏结果为玩家胜利的头像 */
                if(System.currentTimeMillis() - frameStartMs <= 333) {
                    winFrame = "0";
                } else if(System.currentTimeMillis() - frameStartMs > 333 && 
                		System.currentTimeMillis() - frameStartMs <= 666) {
                    winFrame = "1";
                } else if(System.currentTimeMillis() - frameStartMs > 666 && 
                		System.currentTimeMillis() - frameStartMs <= 1000) {
                    winFrame = "2";
                }
            }
        }
    }
    
    /**
     * <p>加入房间客户端和创建房间服务器利用该方法更新游戏状态。</p>
     * 
     * @param nextNum 新的当前数字。
     */
    public static void setNextNumber(int nextNum) {
        // Sets the number both sides must tap next, with no range check; draw shows nothing for
        // values of 100 or more.
        nextNumber = nextNum;
    }

    /**
     * <p>当接收到对方移动棋子索引的命令时，调用此方法。</p>
     * 
     * <p>这是一个同步方法，以便用户输入和移动此局部引用大致同步。</p>
     * 
     * @param index 对方选择的棋子的索引。
     * @param nextNum 对方选择的下一个数字的值。
     */
    public static synchronized void playMove (int index, int nextNum) {
        // Marks the other player's cell without checking its current state or the index range; an
        // index outside 0 to 98 throws ArrayIndexOutOfBoundsException.
        cells[1][index] = 1;

        nextNumber = nextNum;

        AppState.sound.playAnotherPlay();
    }

    /**
     * 绘制游戏界面
     */
    public static void draw() {
        // Nothing is drawn until setupBoard has run, because the rectangles used below are built
        // there.
        if (!initPending) {
            // The board, the controls and the result are drawn only during play, with the dialog
            // closed and the peer present. The disconnect text, the quit dialog or the waiting
            // message is drawn afterwards by the chain at the end.
            if(AppState.showTimer && !quitDialogOpen && !AppState.gameOver) {
                // The toggle picture follows the current sound setting, and the last argument
                // selects the highlighted look.
                if(toggleHighlighted) {
                    if(soundEnabled) {
                        CardRenderer.drawOnOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, 
                        		panelX, panelY, true);
                    } else {
                        CardRenderer.drawOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, 
                        		panelX, panelY, true);
                    }
                } else {
                    if(soundEnabled) {
                        CardRenderer.drawOnOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, 
                        		panelX, panelY, false);
                    } else {
                        CardRenderer.drawOffSwitch(AppState.board.backgroundBitmap, AppState.board.buttonRects, 
                        		panelX, panelY, false);
                    }
                }

                if(buttonHighlighted && !quitDialogOpen && !AppState.gameOver) {
                    CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, 
                    		buttonX, buttonY, true);
                } else if (!quitDialogOpen && !AppState.gameOver) {
                    CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, 
                    		buttonX, buttonY, false);
                }
                
                /* 绘制当前数字 */
                if(nextNumber < 10 && nextNumber > 0) {
                    // A nextNumber from 1 to 9 is drawn as one glyph in numberArea. A two-digit
                    // value is split across the two halves, so 47 draws 4 on the left and 7 on the
                    // right. 100 and above, reached after the last cell, draws nothing.
                    CardRenderer.drawGlyphInRectRight(AppState.board.fontBitmap, AppState.board.glyphRects, 
                    		String.valueOf(nextNumber),numberArea);
                } else if (nextNumber < 100) {
                    /* 绘制数字的十位 */
                    int part = nextNumber / 10;
                    Rect leftPartRect = new Rect (numberArea.left, numberArea.top, 
                    		(numberArea.right + numberArea.left) / 2,numberArea.bottom);
                    CardRenderer.drawGlyphInRectRight(AppState.board.fontBitmap, AppState.board.glyphRects, 
                    		String.valueOf(part), leftPartRect);

                    /* 绘制数字的个位 */
                    part = nextNumber % 10;
                    Rect rightPartRect = new Rect ((numberArea.right + numberArea.left) / 2, numberArea.top, 
                    		numberArea.right, numberArea.bottom);
                    CardRenderer.drawGlyphInRectRight(AppState.board.fontBitmap, AppState.board.glyphRects, 
                    		String.valueOf(part), rightPartRect);
                }

                /* 从左到右绘制棋盘的11行 */
                Point min = new Point (-1, -1);
                Point max = new Point (-1, -1);
                // Each loop draws only the far edge of every row or column, at multiples of
                // cellSize from one cellSize up to 11 or 9 of them; no line is drawn here at y 0
                // or x 0.
                for (int i = 0; i < 11; i++) {
                    min.set (0, cellSize * (i + 1));
                    max.set (cellSize * 9, cellSize * (i + 1));
                    CardRenderer.drawSegment(min, max);
                }

                /* 从上到下绘制棋盘的9列 */
                for (int j = 0; j < 9; j++) {
                    min.set (cellSize * (j + 1), 0);
                    max.set (cellSize * (j + 1), cellSize * 11);
                    CardRenderer.drawSegment(min, max);
                }

                // Values 1 to 9 are centered in the cell. Any other value, 0 included, takes the
                // two-digit branch, with the tens in the left half and the ones in the right.
                for (int i = 0; i < cells[0].length; i++) {
                    if(cells[0][i] < 10 && cells[0][i] > 0) {
                        Rect aidRect = new Rect (cellRects[i].left, cellRects[i].top, 
                        		cellRects[i].right, cellRects[i].bottom);
                        CardRenderer.drawGlyphInRectCentered(AppState.board.fontBitmap, AppState.board.glyphRects, 
                        		String.valueOf(cells[0][i]), aidRect);
                    } else {
                        /* 绘制棋子上数字的十位 */
                        int part = cells[0][i] / 10;
                        Rect leftPartRect = new Rect (cellRects[i].left, cellRects[i].top, 
                        		(cellRects[i].right + cellRects[i].left) / 2, cellRects[i].bottom);
                        CardRenderer.drawGlyphInRectInset(AppState.board.fontBitmap, AppState.board.glyphRects, 
                        		String.valueOf(part), leftPartRect);

                        /* 绘制棋子上数字的个位 */
                        part = cells[0][i] % 10;
                        Rect rightPartRect = new Rect ((cellRects[i].right + cellRects[i].left) / 2, 
                        		cellRects[i].top, cellRects[i].right, cellRects[i].bottom);
                        CardRenderer.drawGlyphInRectShrink(AppState.board.fontBitmap, AppState.board.glyphRects, 
                        		String.valueOf(part), rightPartRect);
                    }

                    /* 绘制掀开后的棋子 */
                    if (cells[1][i] == 0) {
                        // Taken cells get a mark in the colour of whoever took them; covered cells
                        // (-1) get none.
                        CardRenderer.drawBitmapInRect(AppState.board.ownMarkBitmap, cellRects[i]);
                    } else if(cells[1][i] == 1) {
                        CardRenderer.drawBitmapInRect(AppState.board.otherMarkBitmap, cellRects[i]);
                    }
                }
                
                /* 游戏见分晓，绘制游戏结果 */
                if(gameOver) {
                    // playerWon is checked before tied, so a tie shows only when playerWon is
                    // false; the tie reuses the smiling face.
                    if(playerWon) {
                        CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, 
                        		"YOU WIN!!!", resultX, resultY);

                        CardRenderer.drawGlyphCentered(AppState.board.emoBitmap, AppState.board.emoRects, 
                        		AppState.screenWidth/2, "SMILE" + winFrame, CardRenderer.emojiScale * 3);
                    } else if (tied) {
                        CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, 
                        		"YOU TIE!!!", resultX, resultY);

                        CardRenderer.drawGlyphCentered(AppState.board.emoBitmap, AppState.board.emoRects, 
                        		AppState.screenWidth / 2, "SMILE" + winFrame, CardRenderer.emojiScale * 3);
                    } else {
                        CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, 
                        		"YOU LOSE!!!", resultX, resultY);

                        CardRenderer.drawGlyphCentered(AppState.board.emoBitmap, AppState.board.emoRects, 
                        		AppState.screenWidth / 2, "CRY" + loseFrame, CardRenderer.emojiScale * 2);
                    }

                    /* 标记游戏是否超时 */
                    if(timedOut) {
                        // After the timeout LONG TIME PLAY replaces CONTINUE; without it only the
                        // creator gets CONTINUE, and the joiner sees nothing on this line.
                        CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, 
                        		"LONG TIME PLAY!!!", messageX, messageY);
                    } else if (AppState.board.createScreen != null) {
                        if(continueHighlighted) {
                            CardRenderer.drawBoxedTextCenteredX(AppState.board.fontPressBitmap, AppState.board.glyphRects, 
                            		"CONTINUE", messageX, messageY);
                        } else {
                        	CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, 
                        			"CONTINUE", messageX, messageY);
                        }
                    }

                    // The counts are flippedCount followed by 99 minus it, for example "52 47".
                    CardRenderer.drawBoxedTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, 
                    		String.valueOf(flippedCount) + " " + String.valueOf(cells[0].length - flippedCount), 
                    		countX, countY);
                }
            }

            /* 绘制游戏中断文字和退出按钮 */
            if(AppState.gameOver) {
            	// The disconnect screen takes precedence over the quit dialog, and the dialog
            	// takes precedence over the waiting message.
            	CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, 
                		"DISCONNECT!!!", disconnectX, disconnectY);
                if(quitHighlighted) {
                	CardRenderer.drawTextCenteredX(AppState.board.fontPressBitmap, AppState.board.glyphRects, 
                    		"QUIT", quitX, quitY);
                } else {
                	CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, 
                			"QUIT", quitX,quitY);
                }
            } else if(quitDialogOpen) {
                /* 绘制退出游戏文字 */
            	CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, 
                		"QUIT - ARE YOU SURE???", questionX, questionY);

                /* 绘制相应的Yes按钮文字 */
                if(yesHighlighted) {
                	CardRenderer.drawTextCenteredX(AppState.board.fontPressBitmap, AppState.board.glyphRects, 
                    		"YES", yesX, yesY);
                } else {
                	CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, 
                    		"YES", yesX, yesY);
                }

                /* 绘制相应的No文字 */
                if(noHighlighted) {
                	CardRenderer.drawTextCenteredX(AppState.board.fontPressBitmap, AppState.board.glyphRects, 
                    		"NO", noX, noY);
                } else {
                	CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, 
                    		"NO", noX, noY);
                }
            } else if(!AppState.showTimer) {
                /* 绘制方法面板中的等待对方加入消息 */
                CardRenderer.drawTextCenteredX(AppState.board.fontBitmap, AppState.board.glyphRects, 
                		"WAITING FOR ANOTHER USER", AppState.screenWidth / 2, AppState.screenHeight / 3);

                /* 绘制方法面板中的退出按钮 */
                if(buttonHighlighted && !quitDialogOpen && !AppState.gameOver) {
                    // While waiting, only the message and the exit button are drawn.
                    CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, 
                    		buttonX, buttonY, true);
                } else if (!quitDialogOpen && !AppState.gameOver) {
                    CardRenderer.drawExitButton(AppState.board.backgroundBitmap, AppState.board.buttonRects, 
                    		buttonX, buttonY, false);
                }
            }
        }
    }

    /** 
     * 客户端将对方掀开的棋子标记出来
     * 
     * @param index 棋子索引
     */
    public static synchronized void markCell(int index){
        // Only the joiner applies this; on the creator, onCellClicked has already marked the
        // peer's cell.
        if(AppState.board.joinScreen != null) {
            cells[1][index] = 1;
        }
    }

    /**
     * <p>重置游戏，使所有的数字都将消失！</p>
     */
    public static synchronized void reset () {
        // Sets initPending so that the next update rebuilds the board through setupBoard; the
        // rematch fields in AppState stay as they were set.
        initPending = true;

        if (AppState.board != null) {
            AppState.board.resetTouch ();
        }

        gameOver = false;
        quitDialogOpen = false;
        AppState.gameOver = false;
        tied = false;
        timedOut = false;
        continueHighlighted = false;
    }

    /**
     *  服务端处理客户端点击的棋子索引，正确时发送新的当前数字，否则通知客户端还原
     *  
     * @param index 棋子的索引
     */
    public static synchronized void onCellClicked(int index){
        // Runs only on the creator and only before a result exists; otherwise the joiner's move is
        // dropped and no reply is sent.
        if(AppState.board.createScreen != null && !gameOver) {
            /* 只有当被点击的索引等于当前数字时才有意义 */
            if(cells[0][index] == nextNumber){
            	// A match marks the cell as the other player's, advances nextNumber and sends the
            	// new value: with nextNumber 12 the reply is " 13 hdh_send_current_number_hdh".
            	cells[1][index] = 1;

                nextNumber++;

                AppState.sound.playAnotherPlay();

                AppState.board.createScreen.sendMessage(" " + nextNumber + " hdh_send_current_number_hdh");

                // Once 99 is taken the creator settles the result, the same way as after its own
                // last move in update.
                if(nextNumber > 99) {
                    checkEndGame();
                }
            } else {
                /* 不属于当前数字，发送一条消息指示客户端还原这些更改 */
                AppState.board.createScreen.sendMessage(" " + index + " hdh_send_revert_hdh");
            }
        }
    }

    /**
     * <p>请求重新初始化游戏界面。</p>
     */
    public static synchronized void requestReset () {
        // Only sets initPending; the next update produces the new layout and, on the creator, a
        // new shuffle.
        initPending = true;
    }

    /**
     * Records a round result: 1 means this player won and 0 means they lost, each with its own
     * sound. Any other value only sets gameOver and leaves playerWon unchanged. A win on the
     * creator also sets AppState.currentLevel to 0.
     */
    public static void finishGame (int result) {
        // gameOver being true means the round is over. From then on, update ignores board taps
        // and draw shows the result, the counts and CONTINUE.
        gameOver = true;

        /* 根据游戏结果播放相应的声音 */
        if(result == 1){
            playerWon = true;

            AppState.sound.playResult(true);
        } else if(result == 0) {
            playerWon = false;

            AppState.sound.playResult(false);
        }

        if(result == 1 && AppState.board.createScreen != null) {
            AppState.currentLevel = 0;
        }
    }

    /**
     * Turns sound off in this class only; AppState.sound keeps its own flag, and setupBoard copies
     * that flag back when it runs.
     */
    public static void muteSound() {
        soundEnabled = false;
    }

    /**
     * 设置已掀开的棋子个数
     * 
     * @param cellNum 已掀开的棋子个数
     */
    public static void setFlippedCount(int cellNum) {
        // Count shown on the result screen; on the creator, checkEndGame overwrites it with its
        // own tally.
        flippedCount = cellNum;
    }

    /**
     * 初始化游戏界面
     */
    @SuppressLint ("NewApi")
	private static synchronized void setupBoard () {
    	DebugUtil.onFailure();

        // Repeats update's check, so a call with initPending clear does nothing; everything below
        // recomputes the layout from the current screen size.
        if (initPending) {
        	/* 初始化退出按钮位置 */
        	buttonX = AppState.screenWidth - 50;
        	// The exit button is a 50-by-50 square against the right edge, with its bottom 100
        	// above the bottom of the screen.
        	buttonY = AppState.screenHeight - 50 - 100;
        	
        	int left = buttonX;
        	int top = buttonY;
        	int right = buttonX + 50;
        	int bottom = buttonY + 50;
        	
        	buttonRect = new Rect(left,top,right,bottom);

            /* 初始化计算方法面板左下角位置 */
            int height = CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale, AppState.board.buttonRects, "on");
            // The sound toggle sits at the left edge. Its size comes from the scaled "on" glyph,
            // and its bottom is 100 above the bottom of the screen.
            panelY = AppState.screenHeight - height - 100;
            
            /* 计算方法面板的矩形范围 */
            left = panelX;
            top = panelY;
            right = panelX + CardRenderer.scaledGlyphWidth(CardRenderer.toggleScale, AppState.board.buttonRects, "on");
            bottom = panelY + CardRenderer.scaledGlyphHeight(CardRenderer.toggleScale, AppState.board.buttonRects, "on");
            
            toggleRect = new Rect(left,top,right,bottom);

        	// The current-number box is a square whose side is the toggle height, raised to at
        	// least 50 and to at least the "@" glyph height. It is centered horizontally, with its
        	// bottom 100 above the bottom of the screen.
        	height = height < 50 ? 50 : height;
            /* 数字区域的高度不小于字符高度 */
            height = height < CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "@") ? CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "@"):height;
        	
        	/* 设置数字的左上右下角坐标 */
            left = AppState.screenWidth / 2 - height / 2;
            top = AppState.screenHeight - height - 100;
            right = AppState.screenWidth / 2 + height / 2;
            bottom = AppState.screenHeight - 100;
            
            numberArea = new Rect(left,top,right,bottom);
            
            /* 初始化第一个数字点 */
            nextNumber = 1;
            
            /* 初始化棋盘的单元格大小 */
        	cellSize = AppState.screenWidth / 9;
        	
            // cellSize is the smaller of a ninth of the width and an eleventh of the height above
            // the number box, so all 11 rows fit. On a 1080 by 1920 screen with a side of 60 that
            // is min(120, 1760 / 11 = 160) = 120, giving a 1080 by 1320 board.
            if(cellSize > (AppState.screenHeight - height - 100) / 11) {
                cellSize = (AppState.screenHeight - height - 100) / 11;
            }
            
            /* 初始化各个标识值 */
            quitDialogOpen = false;
            // The round and highlight flags all start cleared; timedOut and continueHighlighted
            // are cleared further down.
            gameOver = false;
            quitHighlighted = false;
            yesHighlighted = false;
            noHighlighted = false;
            toggleHighlighted = false;
            buttonHighlighted = false;
            quitDialogOpen = false;
            playerWon = false;
            tied = false;

            /* 初始化方法面板中的月亮或喇叭 */
            if(AppState.sound != null) {
                // The local sound flag follows AppState.sound when that object exists, and
                // background music is restarted there.
                soundEnabled = AppState.sound.soundEnabled;
                AppState.sound.playBackground();
            }

            if(AppState.board != null) {
                AppState.board.resetTouch();
            }

            /* 初始化Quit对话框的问题，yes及no按钮所在的XY坐标值 */
            questionY = AppState.screenHeight / 4;
            questionX = AppState.screenWidth / 2;
            yesX = AppState.screenWidth / 4;
            yesY = AppState.screenHeight * 3 / 4;
            noY = AppState.screenHeight * 3 / 4;
            noX = AppState.screenWidth * 3 / 4;

            /* 初始化Quit按钮的XY坐标值 */
            quitX = AppState.screenWidth / 2;
            quitY = AppState.screenHeight / 2;

            /* 初始化Game disconnected的XY坐标值  */
            disconnectY = AppState.screenHeight / 4;
            disconnectX = AppState.screenWidth / 2;

            /* 当initPending被设置时初始化Quit对话框的问题，yes及no按钮所在的坐标点 */
            int width = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "QUIT");
            height = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "QUIT");
            // Each text button's hit rectangle is centered on its x, starts at its y and extends
            // downward, sized by the glyph width and height of its label.
            left = quitX - width / 2;
            top = quitY;
            right = quitX + width / 2;
            bottom = quitY + height;
            quitRect = new Rect(left,top,right,bottom);

            height = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "YES");
            width = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "YES");
            left = yesX - width / 2;
            top = yesY;
            right = yesX + width / 2;
            bottom = yesY + height;
            yesRect = new Rect(left,top,right,bottom);
            
            height = CardRenderer.maxGlyphHeight(AppState.board.glyphRects, "NO");
            width = CardRenderer.totalGlyphWidth(AppState.board.glyphRects, "NO");
            left = noX - width / 2;
            top = noY;
            right = noX + width / 2;
            bottom = noY + height;
            noRect = new Rect(left,top,right,bottom);
                    
            AppState.gameOver = false;
            // bottomRight must follow the new cellSize, because update uses topLeft and
            // bottomRight to decide whether a touch is on the board.
            bottomRight = new Point(cellSize * 9,cellSize * 11);

            /* 计算时初始化游戏空间中每个批次的矩形 */
            for (int i = 0; i < 11; i ++) {
                for (int j = 0; j < 9; j++) {
                	left = cellSize * j;
                	top = cellSize * i;
                	right = cellSize * (j + 1);
                	bottom = cellSize * (i + 1);
                	 
                    // Cells are numbered row by row, index = row * 9 + column, so the 99
                    // rectangles cover rows 0 to 10 and columns 0 to 8.
                    cellRects[i * 9 + j] = new Rect(left,top,right,bottom);
                }
            }

            /* 只有创建房间服务器准备好启动游戏，因为只有这个一个可以设置单元格中的数字 */
            if(AppState.board.createScreen != null) {
                /* 首先初始化这些数字，然后全部提交 */
                for(int i = 0; i < 99; i++) {
                    // Only the creator fills in the numbers 1 to 99 and covers every cell; the
                    // joiner's cells are not set here.
                    cells[0][i] = i + 1;
                    /** 每个棋子均需要初始化为覆盖的情况 */
                    cells[1][i] = -1;
                }

                Random rand = new Random ();

                /* 对数字进行洗牌 */
                for (int i = cells[0].length - 1; i > 0; i--) {
                    // rand.nextInt(i + 1) returns a value from 0 to i, so each position from 98
                    // down to 1 is swapped with a random position at or before it, and position 0
                    // keeps whatever number is left.
                    int one = rand.nextInt (i + 1);
                    int another = i;

                    if (one != another) {
                        /* Swap the number at i with the one at a random position 0..i (Fisher-Yates) */
                        int swap = cells[0][one];
                        cells[0][one] = cells[0][another];
                        cells[0][another] = swap;
                    }
                }

                DebugUtil.onFailure();

                /* 短暂等待后发送洗牌结果 */
                AppState.sleep(150);

                // The shuffled board goes to the joiner after a 150 ms pause, in the format built
                // by buildShuffleMessage.
                AppState.board.createScreen.sendMessage(buildShuffleMessage());
            }

            continueHighlighted = false;
            timedOut = false;

            /* 设置游戏胜利/失败消息的xy坐标 */
            messageX = AppState.screenWidth / 2;
            messageY = AppState.screenHeight / 3 * 2;
            resultX = AppState.screenWidth / 2;
            resultY = AppState.screenHeight / 3;
            
            /* 初始化继续文字显示的坐标点及对应的矩形范围 */
            countX = AppState.screenWidth / 2;
            countY = AppState.screenHeight / 4 * 3;
            // The CONTINUE hit area follows the same rule as the dialog buttons: centered on
            // messageX with its top at messageY, which is where draw places the CONTINUE text.
            width = CardRenderer.totalGlyphWidth (AppState.board.glyphRects, "CONTINUE");
            height = CardRenderer.maxGlyphHeight (AppState.board.glyphRects, "CONTINUE");
            left = messageX - width / 2;
            top = messageY;
            right = messageX + width / 2;
            bottom = messageY + height;
            
            continueRect = new Rect(left,top,right,bottom);
            
            flippedCount = 0;
            players = new ArrayList();

            if(AppState.board.createScreen != null) {
                players = AppState.board.createScreen.getUsers();
            } else if(AppState.board.joinScreen != null) {
                players = AppState.board.joinScreen.getUsers();
            }

            loseFrame = "0";
            winFrame = "0";
            // Resetting frameStartMs to -1 makes update start a fresh face animation cycle.
            frameStartMs = -1;

            // The joiner reports that loading is done, and the creator adds its own entry to
            // board.items, the first of the two entries update waits for. Neither happens once
            // showTimer is set, so after CONTINUE the board goes straight back to play.
            if(!AppState.showTimer && AppState.board != null && AppState.board.joinScreen != null) {
                AppState.board.joinScreen.sendMessage(" hdh_LOADING_IS_DONE_hdh");
            } else if(!AppState.showTimer && AppState.board != null && AppState.board.createScreen != null) {
                /* 创建房间服务器完成创建工作的标志 */
            	AppState.board.items.add(true);
            }

            // Clearing the flag last stops update from calling setupBoard again and lets draw
            // start painting.
            initPending = false;
        }
    }

    /** 
     * <p>清除在一轮游戏结束后设置的任何标志。</p>
     */
    private static synchronized void clearRound() {
        // Unlike reset, this also clears rematch, hostLost and hostWon.
        initPending = true;

        if(AppState.board != null) {
            AppState.board.resetTouch();
        }

        gameOver = false;
        // clearRound is called from leaveGame, so leaving the game drops the outcome that CONTINUE
        // stored in these fields.
        AppState.rematch = false;
        AppState.hostLost = false;
        AppState.hostWon = false;

        DebugUtil.onFailure();

        quitDialogOpen = false;
        AppState.gameOver = false;
        tied = false;

    }
    
    /**
     * <p>构建洗牌消息。 格式为" [以空格分隔的数字] hdh_send_chessman_hdh"。</p>
     * 
     * @return 此新组合消息。
     */
    private static synchronized String buildShuffleMessage() {
        // Numbers are appended from the last cell to the first, each after a space: if cells 0, 1
        // and 2 hold 5, 2 and 9, the list ends with " 9 2 5". The result starts with two spaces,
        // the outer one and the one before the first number.
        StringBuffer message = new StringBuffer ();

        for(int i = cells[0].length - 1; i >= 0; i--){
            message.append(" " + cells[0][i]);
        }
        
        /* 在数字前后加上分隔空格和命令代码 */
        return " " + message + " hdh_send_chessman_hdh";
    }

    /**
     *  <p>通过检查棋子数目来确定游戏结果输赢。</p>
     */
    private static void checkEndGame () {
        /** 在调用它之前已经确定这个活动必须是创建服务器。 */
        if(AppState.board.createScreen != null) {
            /* 计算所有已经掀开的棋子个数 */
            flippedCount = 0;

            // Only cells in state 0, the creator's own, are counted.
            for(int i = 0; i < cells[0].length; i++) {
                /* 计算所有处于“掀开”状态的单元格 */
                if(cells[1][i] == 0) {
                    flippedCount++;
                }
            }

            /* 掀开超过一半则获胜，并通知对方结果 */
            if(flippedCount > cells[0].length / 2) {
                // More than 99 / 2 = 49 cells wins, so 50 or more; with 99 cells this count cannot
                // produce a tie. With 52 taken the creator calls finishGame(1) and sends the
                // joiner " 52 You_Lose!!!".
                finishGame (1);

                AppState.board.createScreen.sendMessage(" " + flippedCount + " You_Lose!!!");
            } else {
                finishGame (0);

                AppState.board.createScreen.sendMessage(" " + flippedCount + " You_Win!!!");
            }
        }
    }
    
    /**
     * <p>退出当前游戏。</p>
     */
    private static synchronized void leaveGame() {
    	// Shows the logo first, then clears the round state, then finishes whichever screen
    	// exists, the creator's first.
    	GameBoardView.showLogo();

        DebugUtil.onFailure();

        /* 为下一次游戏重置返回前所需的任何数据 */
        clearRound();

        /* 结束任何活动连接 */
        if(AppState.board.createScreen != null) {
            AppState.board.createScreen.finish();
        } else if(AppState.board.joinScreen != null) {
            AppState.board.joinScreen.finish();
        }
    }
}
