/*
 * Tap callback for the server list that forwards the tapped position and the ServerListAdapter to
 * MiniGames.handleItemAction.
 */
package app.com.miniGames;

import android.view.View;
import android.widget.AdapterView;

final class ListClickListener implements AdapterView.OnItemClickListener {

	final MiniGames games;
	private final ServerListAdapter adapter;
	
	ListClickListener(MiniGames games, ServerListAdapter adapter) {
		this.games = games;
		this.adapter = adapter;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// Parent, view and id are not needed, since ServerListAdapter.getItemId returns the
		// position itself.
		MiniGames.handleItemAction(position, adapter);
	}
}
