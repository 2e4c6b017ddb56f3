package com.jb.flashalertoncallandtextv.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.jb.flashalertoncallandtextv.activities.MainActivity;

/** Blinks the camera flash for each incoming call and text while it runs. **/
public class MyService extends Service {

	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	private final BroadcastReceiver alertReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A phone state change only flashes while the phone rings; every SMS flashes.
			if (SMS_RECEIVED.equals(intent.getAction())
					|| TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
				MainActivity.startFlashLight();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.addAction(SMS_RECEIVED);
		registerReceiver(alertReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(alertReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
