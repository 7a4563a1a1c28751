package hdh.com.game;

import app.dravelia.CardRenderer;
import com.game.session.AppState;

public final class GameLauncher {
    /**
     * Reads AppState.board.logoBitmap at call time, so the board must be set first.
     */
    public static void drawLogo() {
        CardRenderer.drawBitmapCentered(AppState.board.logoBitmap, CardRenderer.logoScale);
    }
}
