package app.com.miniGames;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import com.game.session.AppState;

/**
 * Keeps a strong reference to its activity, which is why the lint warning is suppressed.
 */
@SuppressLint("HandlerLeak")
final class JoinHandler extends Handler {
    final Activity activity;

    JoinHandler(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Every message, whatever its code, redraws the board when one exists, before default
        // handling.
        if (AppState.board != null) {
            AppState.board.invalidate();
            AppState.board.prepare();
        }

        super.handleMessage(msg);
    }
}
