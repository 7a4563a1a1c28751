/*
 * Forwards a tap on the game list to the static CreateGame.onGameClicked. It passes the CreateGame
 * instance, the tapped position and the GameListAdapter given at construction, not the AdapterView
 * from the callback.
 */
package app.com.miniGames;

import android.view.View;
import android.widget.AdapterView;

final class GameItemClickListener implements AdapterView.OnItemClickListener {
    final CreateGame game;
    private final GameListAdapter adapter;

    GameItemClickListener(CreateGame game, GameListAdapter adapter) {
        this.game = game;
        this.adapter = adapter;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapter, View view, int index, long resId) {
        CreateGame.onGameClicked(this.game, index, this.adapter);
    }
}
