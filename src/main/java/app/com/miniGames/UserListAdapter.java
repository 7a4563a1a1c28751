package app.com.miniGames;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;
import com.game.session.AppState;

/**
 * List adapter that overrides getView(<b>int index</b>,<b>View view</b>, <b>ViewGroup viewGroup</b>).
 * <p>
 * The selected row is shown with a cyan background, the others with white. Rows are inflated from a layout of this app.
 * 
 */
public final class UserListAdapter extends BaseAdapter {

	private Activity activity = null;
	private ArrayAdapter adapter = null;
	
	/**
	 * Users list adapter Constructor
	 */
	public UserListAdapter(Activity activity, ArrayAdapter adapter) {
		this.activity = activity;
		this.adapter = adapter;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public final int getCount() {
		// A missing backing adapter reports zero rows, the same as an empty one.
		return (adapter != null && adapter.getCount() > 0) ? adapter.getCount() : 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public final Object getItem(int index) {
		Object object = null;
		// Indexes at or past the backing count give null instead of an exception; getView hides
		// such rows.
		if (adapter != null && adapter.getCount() > index && adapter.getCount() > 0) {
			object = adapter.getItem(index);
		}
		return object;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public final long getItemId(int index) {
		// The position doubles as the id, so ids shift when rows are added or removed.
		return index;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@SuppressLint("InflateParams")
	@Override
	public final View getView(int index, View view, ViewGroup vGroup) {
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.user_element, null);
		}
		// Backing items must be Strings; any other type fails this cast.
		String item = (String) getItem(index);
		
		if (view != null && item == null) {
			view.setVisibility(View.INVISIBLE);
		} else if (view != null && item != null) {
			view.setVisibility(View.VISIBLE);
			TextView nick = (TextView) view.findViewById(R.id.userElement);
			// Only the row at AppState.moveIndex is cyan; every other row is reset to white, which
			// recycled views need.
			if (AppState.moveIndex == index) {
				view.setBackgroundColor(Color.CYAN);
				nick.setSelected(true);
			} else {
				view.setBackgroundColor(Color.WHITE);
				nick.setSelected(false);
			}
			nick.setText(item);
		}
		return view;
	}
}
