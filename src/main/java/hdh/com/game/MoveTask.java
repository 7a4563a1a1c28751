package hdh.com.game;

final class MoveTask implements Runnable {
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
        GameState.selectPit(pit);
        if (GameState.active) {
            // Pits 5 and 11 end the turn only while active. Otherwise they are handled like any
            // other pit.
            if (pit == 5 || pit == 11) {
                GameState.stopTimer();
                GameState.endTurn();
            } else if (GameState.seeds[pit] > 0) {
                // collected grows by the pit's count as read before takeSeeds.
                if (!GameState.skipCollect) {
                    GameState.collected = GameState.collected + GameState.seeds[pit];
                }
                GameState.takeSeeds(pit);
                int pit2 = pit + this.step;
                if (pit2 < 0) {
                    pit2 = 11;
                }
                if (pit2 >= 12) {
                    pit2 = 0;
                }
                GameState.selectPit(pit2);
                // An empty pit after the taken one goes to landOn, and a filled one passes the
                // turn.
                if (GameState.seeds[pit2] == 0) {
                    GameState.landOn(pit2, this.step, 0);
                } else {
                    GameState.nextTurn();
                }
            }
            // While active, an empty ordinary pit only notifies listeners.
            GameState.notifyListeners();
        } else if (GameState.seeds[pit] > 0) {
            if (!GameState.skipCollect) {
                GameState.collected = GameState.collected + GameState.seeds[pit];
            }
            GameState.takeSeeds(pit);
            int pit3 = pit + this.step;
            if (pit3 < 0) {
                pit3 = 11;
            }
            if (pit3 >= 12) {
                pit3 = 0;
            }
            GameState.selectPit(pit3);
            if (GameState.seeds[pit3] == 0) {
                GameState.landOn(pit3, this.step, 0);
            } else {
                GameState.nextTurn();
            }
        } else {
            GameState.nextTurn();
            // active is read again after nextTurn, so listeners hear only if it is now true.
            if (GameState.active) {
                GameState.notifyListeners();
            }
        }
    }
}
