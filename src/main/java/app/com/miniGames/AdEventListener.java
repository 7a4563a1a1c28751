/*
 * Ad listener whose three overridden callbacks each call DebugUtil.onFailure() first and then hand
 * control to the inherited AdListener handler.
 */
package app.com.miniGames;

import com.game.session.DebugUtil;
import com.google.android.gms.ads.AdListener;

final class AdEventListener extends AdListener {

	final MiniGames games;
	
	AdEventListener(MiniGames games) {
		this.games = games;
	}
	
	@Override
	public final void a() {
		DebugUtil.onFailure();
		super.a();
	}

	@Override
	public final void onAdFailedToLoad(int errorCode) {
		DebugUtil.onFailure();
		// The error code goes to the superclass unchanged.
		super.onAdFailedToLoad(errorCode);
	}

	@Override
	public final void c() {
		DebugUtil.onFailure();
		super.c();
	}

}
