/*
 * Popup menu handler that maps each known menu item id to one MiniGames action: create, join,
 * settings, sort or help.
 */
package app.com.miniGames;

import android.view.MenuItem;
import android.widget.PopupMenu;

final class MenuItemListener implements PopupMenu.OnMenuItemClickListener {
	
	final MiniGames games;
	
	MenuItemListener(MiniGames games) {
		this.games = games;
	}

	/* (non-Javadoc)
	 * @see android.widget.PopupMenu.OnMenuItemClickListener#onMenuItemClick(android.view.MenuItem)
	 */
	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		int id = item.getItemId();
		// Ids not listed fall through with no action.
		switch (id) {
			case R.id.create :
				games.openCreateGame();break;
			case R.id.join :
				games.joinGame();break;
			case R.id.setting :
				games.openSettings();break;
			case R.id.sort :
				games.openSort();break;
			case R.id.help :
				games.openHelp();break;
		}
		// True is returned for every item, matched or not, so any click counts as handled.
		return true;
	}
}
