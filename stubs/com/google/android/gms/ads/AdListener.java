// Stand-in for the ad service's listener base (stubs/): ads are not rebuilt here, so no callback is ever made.
package com.google.android.gms.ads;

public class AdListener {
	public void a() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void c() {
	}
}
