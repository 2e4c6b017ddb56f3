package com.jb.flashalertoncallandtextv.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.jb.flashalertoncallandtextv.R;

/** Settings screen: its values go to the default shared preferences that MainActivity reads. **/
public class AppPreferences extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
