// Stand-in for the ad service's full-screen ad (stubs/): it never loads, so a_3.a() (loaded?) answers false.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

	public static final class State {
		public boolean a() {
			return false;
		}
	}

	public final State a_3 = new State();

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String id) {
	}

	public void loadAd(AdRequest request) {
	}

	public void show() {
	}
}
