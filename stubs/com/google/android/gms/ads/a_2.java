// Stand-in for the ad service's listener base (stubs/): ads are not rebuilt here, so no callback is ever made.
package com.google.android.gms.ads;

public class a_2 {
	public void a() {
	}

	public void a(int errorCode) {
	}

	public void c() {
	}
}
