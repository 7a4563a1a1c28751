/*
 * Long-press callback for the server list that runs the same item action as a tap, then asks
 * MiniGames to connect to the host at that position.
 */
package app.com.miniGames;

import android.view.View;
import android.widget.AdapterView;

final class ListLongClickListener implements AdapterView.OnItemLongClickListener {
	
	final MiniGames games;
	private final ServerListAdapter adapter;
	
	ListLongClickListener(MiniGames games, ServerListAdapter adapter) {
		this.games = games;
		this.adapter = adapter;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		MiniGames.handleItemAction(position, adapter);
		games.connectToHost(position);
		// Returning false marks the long press as unconsumed, so the framework may still treat it
		// as a click.
		return false;
	}
}
