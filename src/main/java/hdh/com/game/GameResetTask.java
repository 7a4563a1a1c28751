/*
 * Runnable that ends a move: it clears the moving flag, resets any countdown, stops the timer,
 * checks for game end and notifies listeners while the game is active.
 */
package hdh.com.game;

import app.dravelia.TimeValue;

import java.util.Objects;

final class GameResetTask implements Runnable {
    @Override
    public final void run() {
        GameState.moving = false;
        if (GameState.countdown != null) {
            // Throws NullPointerException if a countdown exists while gameTimer is null.
            GameState.countdown.remaining = new TimeValue(Objects.requireNonNull(GameState.gameTimer), -1L, -1L);
        }
        if (GameState.movingIndex != -1) {
            GameState.stopTimer();
        }
        GameState.checkGameEnd();
        GameState.stopTimer();
        if (GameState.active) {
            GameState.notifyListeners();
        }
    }
}
