/*
 * Closes the given dialog, then opens the Join activity and passes it the Wi-Fi DHCP gateway
 * address as text.
 */
package app.com.miniGames;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.format.Formatter;

final class JoinServerRunnable implements Runnable {
	
	final MiniGames games;
	private final AlertDialog dialog;

	JoinServerRunnable(MiniGames games, AlertDialog dialog) {
		this.games = games;
		this.dialog = dialog;
	}

	/**
	 * getDhcpInfo and formatIpAddress are deprecated platform APIs.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		dialog.dismiss();
		// DhcpInfo.gateway is an int; formatIpAddress renders it as dotted-quad IPv4 text.
		String actualConnectedToNetworkIPAddress = Formatter.formatIpAddress(games.wifiManager.getDhcpInfo().gateway);
		Intent intent = new Intent(games.getApplicationContext(), Join.class);
		// The receiving activity has to use this exact key string to read the address.
		intent.putExtra("hdh MiniGames - indentify of server device", actualConnectedToNetworkIPAddress);
		games.startActivity(intent);
	}
}
