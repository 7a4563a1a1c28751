/*
 * Selection callback that hands the chosen position, with the owning MiniGames instance, to the
 * static MiniGames.selectGame.
 */
package app.com.miniGames;

import android.view.View;
import android.widget.AdapterView;

final class ItemSelectListener implements AdapterView.OnItemSelectedListener {

	final MiniGames games;

	ItemSelectListener(MiniGames games) {
		this.games = games;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		MiniGames.selectGame(games, position);
	}

	/**
	 * Clearing the selection leaves existing game state untouched.
	 */
	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}
}
