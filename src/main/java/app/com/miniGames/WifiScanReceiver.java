/*
 * Handles the Wi-Fi scan broadcast by copying WifiManager's latest results into MiniGames. With
 * results present it builds a new adapter holding one text row per result, then calls
 * MiniGames.updateScanList; in all three branches the list view is shown and the host label
 * hidden.
 */
package app.com.miniGames;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import com.game.session.DebugUtil;

final class WifiScanReceiver extends BroadcastReceiver {

	final MiniGames games;
	
	WifiScanReceiver(MiniGames games) {
		this.games = games;
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@SuppressLint("UseValueOf")
	@Override
	public final void onReceive(Context context, Intent intent) {
		games.scanResults = games.wifiManager.getScanResults();
		if (games.scanResults != null) {
			if (games.scanResults.size() > 0) {
				// A fresh adapter replaces the old one, so rows from an earlier scan are dropped,
				// not duplicated.
				games.adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
				games.listView.setVisibility(View.VISIBLE);
				games.hostLabel.setVisibility(View.INVISIBLE);
				for (int i = 0; i < games.scanResults.size(); i++) {
					DebugUtil.onFailure();
					// Each row is the ScanResult's full toString text, not only the network name.
					games.adapter.add(games.scanResults.get(i).toString());
				}
				games.adapter.notifyDataSetChanged();
				// Runs after the adapter is filled and notified.
				MiniGames.updateScanList(games);
			} else {
				DebugUtil.onFailure();
				// An empty scan keeps the previous adapter and rows.
				games.listView.setVisibility(View.VISIBLE);
				games.hostLabel.setVisibility(View.INVISIBLE);
			}
		} else {
			DebugUtil.onFailure();
			games.listView.setVisibility(View.VISIBLE);
			games.hostLabel.setVisibility(View.INVISIBLE);
		}
	}
}
