/*
 * Stores the tapped row's position with setIndex, then opens the context menu for that row's view,
 * so the index is already set when the menu appears.
 */
package app.com.miniGames;

import android.view.View;
import android.widget.AdapterView;

final class CreateItemClickListener implements AdapterView.OnItemClickListener {
    final Create create;

    CreateItemClickListener(Create create) {
        this.create = create;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapter, View view, int index, long resId) {
        this.create.setIndex(index);
        this.create.userList.showContextMenuForChild(view);
    }
}
