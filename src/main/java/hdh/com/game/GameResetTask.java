package hdh.com.game;

import app.dravelia.TimeValue;

import java.util.Objects;

final class GameResetTask implements Runnable {
    /**
     * Listeners hear only after the reset, and only while active. A timer holder with a null owner
     * throws here.
     */
    @Override
    public final void run() {
        GameState.resetBoard();
        GameState.running = false;
        GameState.resetPlayers();
        if (GameState.timerHolder != null) {
            GameState.timerHolder.timeValue = new TimeValue(Objects.requireNonNull(GameState.owner), -1L, -1L);
        }
        if (GameState.timerId != -1) {
            GameState.stopTimer();
        }
        GameState.endTurn();
        GameState.stopTimer();
        if (GameState.active) {
            GameState.notifyListeners();
        }
    }
}
