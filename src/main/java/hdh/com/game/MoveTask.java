/*
 * Runnable that advances to the next pit on a ring of twelve and, if that pit holds pieces, takes
 * them and then either chains a further move or ends the turn. While the game is active, pits 5
 * and 11 stop the chain.
 */
package hdh.com.game;

final class MoveTask implements Runnable {
    /**
     * pit is where the move starts and step is added on each advance; any result below 0 becomes
     * 11 and any result of 12 or more becomes 0, so pit 11 with step 1 moves to 0.
     */
    private final int pit;
    private final int step;

    MoveTask(int pit, int step) {
        this.pit = pit;
        this.step = step;
    }

    @Override
    public final void run() {
        int pit = this.pit + this.step;
        if (pit < 0) {
            pit = 11;
        }
        if (pit >= 12) {
            pit = 0;
        }
        GameState.updateMovingPosition(pit);
        if (GameState.active) {
            // Landing on pit 5 or 11 stops the timer instead of taking anything.
            if (pit == 5 || pit == 11) {
                GameState.stopTimer();
                GameState.checkGameEnd();
            } else if (GameState.pipCounts[pit] > 0) {
                // totalScore grows by the pit's count as read before clearPip.
                if (!GameState.pieceDeselected) {
                    GameState.totalScore = GameState.totalScore + GameState.pipCounts[pit];
                }
                GameState.clearPip(pit);
                int pit2 = pit + this.step;
                if (pit2 < 0) {
                    pit2 = 11;
                }
                if (pit2 >= 12) {
                    pit2 = 0;
                }
                GameState.updateMovingPosition(pit2);
                // An empty pit after the taken one gets a MoveTask, and a filled one passes the
                // turn.
                if (GameState.pipCounts[pit2] == 0) {
                    GameState.scheduleMoveTask(pit2, this.step, 0);
                } else {
                    GameState.checkGameEnd();
                }
            }
            GameState.notifyListeners();
        } else if (GameState.pipCounts[pit] > 0) {
            // With active false, the same taking happens, but pits 5 and 11 are treated like any
            // other pit and listeners are not notified.
            if (!GameState.pieceDeselected) {
                GameState.totalScore = GameState.totalScore + GameState.pipCounts[pit];
            }
            GameState.clearPip(pit);
            int pit3 = pit + this.step;
            if (pit3 < 0) {
                pit3 = 11;
            }
            if (pit3 >= 12) {
                pit3 = 0;
            }
            GameState.updateMovingPosition(pit3);
            if (GameState.pipCounts[pit3] == 0) {
                GameState.scheduleMoveTask(pit3, this.step, 0);
            } else {
                GameState.checkGameEnd();
            }
        } else {
            GameState.checkGameEnd();
            // active is read again after checkGameEnd, so listeners hear only if it is now true.
            if (GameState.active) {
                GameState.notifyListeners();
            }
        }
    }
}
