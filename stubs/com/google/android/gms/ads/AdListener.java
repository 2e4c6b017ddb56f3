// Stand-in for the Google Mobile Ads SDK, which the package registries here do not serve.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
