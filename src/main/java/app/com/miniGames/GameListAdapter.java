/*
 * Presents the game names held in a wrapped ArrayAdapter as rows of the game_element layout, each
 * with a label and an icon chosen by exact name. The row at AppState.previousIndex is drawn
 * highlighted, and positions with no item become invisible rows. A null or empty wrapped adapter
 * gives a count of zero.
 */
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
import android.widget.ImageView;
import android.widget.TextView;
import com.game.session.AppState;

public final class GameListAdapter extends BaseAdapter {
    private Activity activity = null;
    /**
     * The wrapped source of game names. Each item is cast to String in getView, so any item that
     * is not a String throws there.
     */
    private ArrayAdapter items = null;

    public GameListAdapter(Activity activity, ArrayAdapter items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final int getCount() {
        // A null wrapped adapter counts as empty instead of throwing.
        return items != null && items.getCount() > 0 ? items.getCount() : 0;
    }

    @Override
    public final Object getItem(int position) {
        // A position at or past the wrapped count gives null, which getView draws as an invisible
        // row.
        return (items == null || items.getCount() <= position || items.getCount() <= 0 ? null : items.getItem(position));
    }

    @Override
    public final long getItemId(int position) {
        // Ids are just positions, so they shift whenever the wrapped list changes order.
        return position;
    }

    @Override
    @SuppressLint("InflateParams")
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row only when no view is recycled. With a null root, the root layout
        // parameters from the XML are not applied against parent.
        if (convertView == null)
            convertView = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.game_element, null);
        String item = (String) getItem(position);
        if (convertView != null && item == null) {
            // The row keeps its space but shows nothing when there is no
            // item.
            convertView.setVisibility(View.INVISIBLE);
        } else if (convertView != null && item != null) {
            // VISIBLE undoes the hiding on a recycled row.
            convertView.setVisibility(View.VISIBLE);
            TextView label = (TextView) convertView.findViewById(R.id.gameElement);
            // Both branches set the colour and the label selection, so a recycled row never keeps
            // an old highlight.
            if (AppState.previousIndex == position) {
                convertView.setBackgroundColor(Color.CYAN);
                label.setSelected(true);
            } else {
                convertView.setBackgroundColor(Color.WHITE);
                label.setSelected(false);
            }
            label.setText(item);
            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.icon);
            // Icons are matched by exact, case-sensitive name, and a name with no branch sets no
            // icon.
            if (item.equals("Vietnamese Chess"))
                ivIcon.setBackgroundResource(R.drawable.vn_chess);
            else if (item.equals("Chess"))
                ivIcon.setBackgroundResource(R.drawable.chess);
            else if (item.equals("Mandarin Square Capturing"))
                ivIcon.setBackgroundResource(R.drawable.mandarin_square);
            else if (item.equals("Caro"))
                ivIcon.setBackgroundResource(R.drawable.caro);
            else if (item.equals("Vietnamese Hexagon"))
                ivIcon.setBackgroundResource(R.drawable.hexagon);
            else if (item.equals("Domino"))
                ivIcon.setBackgroundResource(R.drawable.domino);
            else if (item.equals("99 Number"))
                ivIcon.setBackgroundResource(R.drawable.number);
            else if (item.equals("13 Cards"))
                ivIcon.setBackgroundResource(R.drawable.icon_cards);
            else if (item.equals("Reversi"))
                ivIcon.setBackgroundResource(R.drawable.reversi);
            else if (item.equals("Bingo"))
                ivIcon.setBackgroundResource(R.drawable.bingo);
            else if (item.equals("Treasure"))
                ivIcon.setBackgroundResource(R.drawable.treasure);
        }
        return convertView;
    }
}
