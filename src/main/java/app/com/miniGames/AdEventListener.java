package app.com.miniGames;

import com.game.session.DebugUtil;
import com.google.android.gms.ads.a_2;

/**
 * Each callback calls DebugUtil.onFailure first, then the superclass version, so default handling
 * is kept.
 */
final class AdEventListener extends a_2 {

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
	public final void a(int errorCode) {
		DebugUtil.onFailure();
		super.a(errorCode);
	}

	@Override
	public final void c() {
		DebugUtil.onFailure();
		super.c();
	}

}
