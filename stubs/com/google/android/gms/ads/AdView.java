// Stand-in for the Google Mobile Ads SDK, which the package registries here do not serve:
// the banner asks no ad server and stays empty; each request is logged under the tag "Ads".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "banner request");
	}
}
