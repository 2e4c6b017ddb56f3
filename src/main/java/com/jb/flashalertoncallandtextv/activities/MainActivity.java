/*
 * Runs the main screen of a flashlight alert app. Two image buttons that swap places start and
 * stop MyService, and the start is refused, or a running service is halted in onResume, when the
 * battery percentage is at or below a threshold read from the default preferences. On a first run
 * a blinking test button briefly lights the torch through startFlashLight, and choosing Proceed
 * records in the PREF_NAME file that the test is done. Two menu images are added once their
 * containers are measured; one opens AppPreferences and one opens the store listing. The banner is
 * reloaded on each resume, and an interstitial is shown on a start or stop tap once one has
 * loaded.
 */
package com.jb.flashalertoncallandtextv.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jb.flashalertoncallandtextv.R;
import com.jb.flashalertoncallandtextv.services.MyService;

public class MainActivity extends Activity {

	/**
	 * Name of the private preferences file that holds first_time_key, kept apart from the default
	 * preferences that hold settings such as turn_off_percentage.
	 */
	public static final String PREF_NAME = "FLASH_LIGHT_PREF";

	private RelativeLayout										layout3;
	/**
	 * Width-to-height ratio of the menu images: a 498-pixel-wide image gets height 498 / 4.5 = 110
	 * after the int cast.
	 */
	private static final float		MODE_PERCENTAGE_OF_WITH_FUNC_HEIGHT	= 4.5f;
	/**
	 * Percent of the container's measured width given to each menu image; a 600-pixel container
	 * gives 600 * 83 / 100 = 498.
	 */
	private static final int		MODE_PERCENTAGE_OF_WIDTH			= 83;
	private boolean													callItOneTimeObserverOne	= false;

	/** Rate Menu **/
	private RelativeLayout										layout5;
	private static final float		BATTERY_PERCENTAGE_OF_WITH_FUNC_HEIGHT	= 2.34f;
	private static final int		BATTERY_PERCENTAGE_OF_WIDTH			= 30;
	private boolean													callItOneTimeObserverFive	= false;

	/**
	 * Set after the first layout pass adds the mode image, so later layout passes of layout3 add
	 * nothing more.
	 */
	private boolean													callItOneTimeObserverTwo	= false;

	/** Widgets and general variables **/
	private ImageView												startButton;
	private ImageView												stopButton;
	private ImageView												testOneImageView;
	private ImageView												testTwoImageView;
	/**
	 * Set by the first tap on the test button; onAnimationEnd checks it to stop restarting the
	 * blink.
	 */
	private boolean													testIsClicked						= false;

	private TextView												cautionTextView;
	private int														myWidth;
	private int														myHeight;
	private static final int										TEXT_PERCENTAGE_WIDTH				= 9;
	/**
	 * Last battery percentage from readBatteryLevel; 0 means not read or unknown, and both
	 * threshold checks skip that case.
	 */
	private int														batteryLevel						= 0;

	private ImageView												batteryImageView;

	/** Ads **/
	private boolean													adLoaded							= false;
	/**
	 * Replaced by setupAds after each show, because a shown interstitial is not shown again and a
	 * new one must be loaded.
	 */
	private InterstitialAd											interstitialAd;
	private AdView													bannerAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		setupAds();

		Log.v("devlog", "Application started");
		// The dialog does not block, so the rest of onCreate runs while it is open; only Quit ends
		// the activity, and Proceed Anyway just closes the dialog.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Sorry You Phone Has No Flashlight!")
					.setCancelable(false)
					.setPositiveButton("Quit The App", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							MainActivity.this.finish();
						}
					})
					.setNegativeButton("Proceed Anyway", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).setTitle("Alert!");
			AlertDialog alert = builder.create();
			alert.show();
		}

		testOneImageView = (ImageView) findViewById(R.id.testone_imageview);
		testTwoImageView = (ImageView) findViewById(R.id.testtwo_imageview);
		// A missing key reads as "1", so the test runs on every launch until Proceed writes "0".
		if (ReadFromPreferences(this, "first_time_key", "1").equals("1")) {

			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setInterpolator(new DecelerateInterpolator());
			fadeIn.setDuration(1000);

			Animation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setInterpolator(new AccelerateInterpolator());
			// The fade-out starts when the 1000 ms fade-in ends, so one blink lasts 2000 ms before
			// onAnimationEnd restarts it.
			fadeOut.setStartOffset(1000);
			fadeOut.setDuration(1000);

			// false lets each child keep its own interpolator instead of sharing the set's.
			final AnimationSet animation = new AnimationSet(false);
			animation.addAnimation(fadeIn);
			animation.addAnimation(fadeOut);
			testOneImageView.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Keep blinking the test button until it is clicked
					if (!MainActivity.this.testIsClicked)
						MainActivity.this.testOneImageView.startAnimation(animation);
				}

			});
			testOneImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Marking the click first ends the blink loop before both test views are
					// hidden and the torch is pulsed.
					MainActivity.this.testIsClicked = true;
					MainActivity.this.testTwoImageView.setVisibility(View.GONE);
					MainActivity.this.testOneImageView.setVisibility(View.GONE);
					startFlashLight();
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage("If Your Flashlight Is Working, This App Will Works For You. If Not, We Are Really Sorry, This App Doesn't Support Your Device Yet!")
							.setCancelable(false)
							.setPositiveButton("Quit The App", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									MainActivity.this.finish();
								}
							})
							.setNegativeButton("Proceed", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									// Quit leaves the key at "1", so the test shows again on the
									// next launch.
									WriteToPrefernces(MainActivity.this.getApplicationContext(), "first_time_key", "0");
								}
							}).setTitle("Alert!");
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		} else {
			testOneImageView.setVisibility(View.GONE);
			testTwoImageView.setVisibility(View.GONE);
		}

		cautionTextView = (TextView) findViewById(R.id.caution_textview);

		/** Implementing the third menu **/
		layout3 = (RelativeLayout) findViewById(R.id.layout_3);
		ViewTreeObserver vto3 = layout3.getViewTreeObserver();
		vto3.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Global layout callbacks fire on every layout pass and the listener is never
				// removed, so this flag keeps the image from being added more than once; the
				// callback also waits for layout3 to have a measured width to size from.
				if (!callItOneTimeObserverTwo) {
					ImageView modeImageView = new ImageView(getApplicationContext());
					modeImageView.setBackground(getResources().getDrawable(R.drawable.mode1));
					int width = (layout3.getMeasuredWidth() * MODE_PERCENTAGE_OF_WIDTH) / 100;
					int height = (int) (width / MODE_PERCENTAGE_OF_WITH_FUNC_HEIGHT);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
					modeImageView.setLayoutParams(layoutParams);
					layout3.addView(modeImageView);
					callItOneTimeObserverOne = true;
					callItOneTimeObserverTwo = true;
					modeImageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MainActivity.this, AppPreferences.class);
							startActivity(intent);
						}
					});
				}
			}
		});

		/** Implementing the fifth menu **/
		layout5 = (RelativeLayout) findViewById(R.id.layout_5);
		ViewTreeObserver vto5 = layout5.getViewTreeObserver();
		vto5.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Same one-time guard as layout3, sized from layout5's width with the same
				// constants.
				if (!callItOneTimeObserverFive) {
					ImageView rateImageView = new ImageView(getApplicationContext());
					rateImageView.setBackground(getResources().getDrawable(R.drawable.rate));
					int width = (layout5.getMeasuredWidth() * MODE_PERCENTAGE_OF_WIDTH) / 100;
					int height = (int) (width / MODE_PERCENTAGE_OF_WITH_FUNC_HEIGHT);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
					rateImageView.setLayoutParams(layoutParams);
					layout5.addView(rateImageView);
					callItOneTimeObserverOne = true;
					callItOneTimeObserverFive = true;
					rateImageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							launchMarket();
						}
					});
				}
			}

		});

		startButton = (ImageView) findViewById(R.id.start_imageview);
		stopButton = (ImageView) findViewById(R.id.stop_imageview);

		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showInterstitial();
				readBatteryLevel();
				// The stored threshold must be a decimal integer string, since Integer.valueOf
				// throws on anything else; "10" is used when the key is absent.
				int value = Integer.valueOf(ReadFromSharedPreferencesString(getApplicationContext(), "turn_off_percentage", "10"));
				// With a threshold of 10, a battery at 10 or 8 is refused and one at 11 starts the
				// service; an unknown level of 0 is always allowed.
				if (value >= batteryLevel && batteryLevel != 0) {
					cautionTextView.setVisibility(View.INVISIBLE);
					stopButton.setVisibility(View.GONE);
					startButton.setVisibility(View.VISIBLE);
					Toast.makeText(getApplicationContext(),
							"The Battery Level is less than " + value + ", If You want to continue please change this value from the settings.", Toast.LENGTH_LONG)
							.show();
				} else {
					cautionTextView.setVisibility(View.VISIBLE);
					stopButton.setVisibility(View.VISIBLE);
					startButton.setVisibility(View.GONE);
					Intent intent = new Intent(MainActivity.this, MyService.class);
					startService(intent);
				}
			}
		});

		stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showInterstitial();
				cautionTextView.setVisibility(View.INVISIBLE);
				stopButton.setVisibility(View.GONE);
				startButton.setVisibility(View.VISIBLE);
				Intent intent = new Intent(MainActivity.this, MyService.class);
				stopService(intent);
			}
		});
		// Restores the stop button when the activity is recreated while the service is still
		// running from an earlier start.
		if (isMyServiceRunning(MyService.class)) {
			stopButton.setVisibility(View.VISIBLE);
			startButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showAds();
		readBatteryLevel();
		int value = Integer.valueOf(ReadFromSharedPreferencesString(this, "turn_off_percentage", "10"));
		// Same test as the start button, but it also requires the service to be running, so
		// returning to the screen at a low battery stops the alerts instead of only warning.
		if (value >= batteryLevel && batteryLevel != 0 && isMyServiceRunning(MyService.class)) {
			cautionTextView.setVisibility(View.INVISIBLE);
			stopButton.setVisibility(View.GONE);
			startButton.setVisibility(View.VISIBLE);
			Intent intent = new Intent(MainActivity.this, MyService.class);
			stopService(intent);
			Toast.makeText(
					this.getApplicationContext(),
					"The Battery Level is less than " + value
							+ ", The application has been stoped, If You want to continue please change this value from the settings.", Toast.LENGTH_LONG)
					.show();
		}
	}

	private void readBatteryLevel() {
		// The sticky battery broadcast gives the level in percent; without one it stays 0 (unknown).
		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery != null) {
			// Multiplying before dividing keeps precision in integer math: level 90 with scale 200
			// gives 9000 / 200 = 45, while 90 / 200 * 100 would give 0.
			batteryLevel = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		}
	}

	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Matches on the fully qualified class name of each running service, so any running
		// instance of the given class counts.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	public static void startFlashLight() {
		// Torch mode is applied and the preview started so the flash lights; release frees the
		// camera for later use by other code, also when a device without a flash refuses torch mode.
		Camera cam = Camera.open();
		try {
			Camera.Parameters parameters;

			parameters = cam.getParameters();
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			cam.setParameters(parameters);
			cam.startPreview();

			try {
				// The torch stays on for 500 ms as a visible test pulse before the camera is
				// released.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			cam.release();
		}
	}

	public static void WriteToPrefernces(Context context, String preferenceName, String prefernceValue) {
		// Private file mode keeps the data readable only by this app; apply writes in the
		// background without blocking the caller.
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(preferenceName, prefernceValue);
		editor.apply();
	}

	public static String ReadFromPreferences(Context context, String preferenceName, String defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		return sp.getString(preferenceName, defaultValue);
	}

	public static String ReadFromSharedPreferencesString(Context context, String preferenceName, String defaultValue) {
		// Reads the default preferences file, unlike ReadFromPreferences, which reads the
		// PREF_NAME file.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(preferenceName, defaultValue);
	}

	public static boolean ReadFromSharedPreferencesBoolean(Context context, String preferenceName, boolean defaultValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(preferenceName, defaultValue);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Also called after each interstitial is shown, which rebinds bannerAd and starts loading a
	 * fresh interstitial.
	 */
	private void setupAds() {
		bannerAd = (AdView) findViewById(R.id.adView);
		// Cleared so showInterstitial does nothing until the new interstitial reports that it has
		// loaded.
		adLoaded = false;
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getResources().getString(R.string.admob_inst_id));
		AdRequest.Builder builder = new AdRequest.Builder();

		// Build the final AdRequest
		AdRequest ad = builder.build();

		// Load the ad for the next interstitial
		interstitialAd.loadAd(ad);

		// The listener is attached after loadAd and only flips adLoaded; it handles no failure, so
		// a failed load leaves adLoaded false and no interstitial is shown.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adLoaded = true;
			}
		});
	}

	private void showAds() {
		// Create the adRequest
		AdRequest.Builder builder1 = new AdRequest.Builder();

		// Build the final AdRequest
		AdRequest ad1 = builder1.build();

		// Load the AdRequest
		bannerAd.loadAd(ad1);

	}

	private void showInterstitial() {
		// Skips showing when no interstitial is ready, so the start or stop action goes ahead with
		// no ad.
		if (adLoaded) {
			interstitialAd.show();
			setupAds();
		}
	}

	private void launchMarket() {
		// The market scheme asks an installed store app to open this package's own listing.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		// With no app that handles the market URI, the exception is caught and the tap does
		// nothing.
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
		}
	}

}
