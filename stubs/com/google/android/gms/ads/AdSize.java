// Stand-in for the ad service's banner size (stubs/): ads are not rebuilt here.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize g = new AdSize();
}
