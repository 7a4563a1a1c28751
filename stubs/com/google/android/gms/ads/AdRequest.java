// Stand-in for the ad service's request (stubs/): ads are not rebuilt here; a request carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {

	public static final class Builder {
		/**
		 * The device is ignored, unlike the real builder, which records test devices.
		 */
		public Builder addTestDevice(String device) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
