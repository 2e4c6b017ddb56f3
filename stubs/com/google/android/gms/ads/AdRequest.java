// Stand-in for the Google Mobile Ads SDK, which the package registries here do not serve.
package com.google.android.gms.ads;

public final class AdRequest {

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
