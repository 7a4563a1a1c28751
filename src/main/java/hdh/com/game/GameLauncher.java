package hdh.com.game;

import app.dravelia.CardRenderer;
import com.game.session.AppState;

public final class GameLauncher {
    /**
     * Reads AppState.board.value at call time, so the board must be set first.
     */
    public static void launch() {
        CardRenderer.drawBlackPair(AppState.board.value, CardRenderer.dotScale);
    }
}
