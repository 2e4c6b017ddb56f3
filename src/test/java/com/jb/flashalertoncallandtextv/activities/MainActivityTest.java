/*
 * Drives MainActivity and MyService under Robolectric and checks what a user would see through
 * shadows: view visibility, dialogs, toasts, started and stopped services, logged ad events and
 * the torch flash mode. Each test launches through launch(), which also lets 100 ms pass so posted
 * work and frames run. Helpers post sticky battery broadcasts, list MyService as running in the
 * ActivityManager, and send phone-state and SMS broadcasts. Flash checks run an action while a
 * background thread polls the flash mode. Ad behavior is counted from log lines tagged "Ads".
 */
package com.jb.flashalertoncallandtextv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.jb.flashalertoncallandtextv.R;
import com.jb.flashalertoncallandtextv.services.MyService;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Robolectric application, fetched fresh in setUp before each test and used for broadcasts,
	 * preferences and service shadows.
	 */
	private Application app;

	@Before
	public void setUp() {
		// The first-run test button blinks for ever: frames run only when a test lets time pass.
		ShadowChoreographer.setPaused(true);
		app = RuntimeEnvironment.getApplication();
		// Flash is reported present by default so the no-flash alert stays away;
		// withoutFlashTheAlertOffersQuitOrProceed turns it off before launching.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
	}

	private MainActivity launch() {
		// setup() carries the activity through create, start, postCreate, resume and visible
		// before settle runs the work it posted.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	/** Lets 100 ms pass on the main thread, so that frames, layout and posted work run. */
	private static void settle() {
		// The choreographer is paused, so frames and posted runnables run only as this advance
		// moves the main looper's clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void pressDialogButton(int which) {
		// Acts on the most recently created dialog, so a test must relaunch to get a fresh one
		// before pressing again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		settle();
	}

	private static View view(MainActivity activity, int id) {
		return activity.findViewById(id);
	}

	private static void assertButtons(MainActivity activity, int start, int stop) {
		assertEquals(start, view(activity, R.id.start_imageview).getVisibility());
		assertEquals(stop, view(activity, R.id.stop_imageview).getVisibility());
	}

	private static void assertMyService(Intent intent) {
		// Only the component class name is compared, not extras or action.
		assertEquals(MyService.class.getName(), intent.getComponent().getClassName());
	}

	private void setBattery(int level) {
		// Sticky, so the intent stays available to code that reads the battery state after this
		// call; scale 100 makes the level a percentage, e.g. setBattery(8) is 8 of 100.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	private void setServiceRunning() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, MyService.class);
		// Replaces the running-service list with this one entry, so anything checking whether
		// MyService runs finds it.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
	}

	private static long adLogs(String message) {
		// ShadowLog keeps every entry within a test, so counts are cumulative, not per step.
		return ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.equals(message)).count();
	}

	/** True when the torch is seen on while the action runs and is off once it ends. */
	private static boolean flashBlinks(Runnable action) throws InterruptedException {
		Camera probe = Camera.open();
		Camera.Parameters parameters = probe.getParameters();
		// Parameters are captured once and the camera released; the watcher reads the flash mode
		// from this object.
		probe.release();
		AtomicBoolean lit = new AtomicBoolean();
		Thread watcher = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				// Latches: once true it stays true, since compareAndSet from false fails after
				// that.
				lit.compareAndSet(false, Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode()));
			}
		});
		watcher.start();
		action.run();
		watcher.interrupt();
		// Join after interrupt ensures the watcher's last read is finished before the result is
		// read.
		watcher.join();
		// Both parts are needed: a torch that never lit, or one still lit after the action, gives
		// false.
		return lit.get() && Camera.Parameters.FLASH_MODE_OFF.equals(parameters.getFlashMode());
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// The receiver runs only once the main looper is idled.
		settle();
	}

	private void ringing(String state) {
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
	}

	private void sms() {
		broadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
	}

	@Test
	public void mainScreenShowsStartModeRateAndBanner() {
		MainActivity activity = launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertButtons(activity, View.VISIBLE, View.GONE);
		assertEquals(1, ((ViewGroup) view(activity, R.id.layout_3)).getChildCount());
		assertEquals(1, ((ViewGroup) view(activity, R.id.layout_5)).getChildCount());
		// One banner request from the single resume at launch.
		assertEquals(1, adLogs("banner request"));
	}

	@Test
	public void withoutFlashTheAlertOffersQuitOrProceed() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
		MainActivity activity = launch();
		assertEquals("Alert!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(activity.isFinishing());

		// A second launch gives a fresh alert, so the positive button can be pressed on a new
		// dialog.
		activity = launch();
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstRunTestFlashesAndProceedHidesItLater() throws InterruptedException {
		MainActivity activity = launch();
		View test = view(activity, R.id.testone_imageview);
		// The animation exists but does not advance while the choreographer is paused.
		assertNotNull(test.getAnimation());
		assertTrue(flashBlinks(test::performClick));
		assertEquals(View.GONE, test.getVisibility());
		assertEquals(View.GONE, view(activity, R.id.testtwo_imageview).getVisibility());
		pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
		// Proceed stores "0"; the default "1" would come back if the key were absent.
		assertEquals("0", MainActivity.ReadFromPreferences(app, "first_time_key", "1"));
		// A new launch reads the stored flag and keeps the test button hidden.
		assertEquals(View.GONE, view(launch(), R.id.testone_imageview).getVisibility());
	}

	@Test
	public void quittingTheFirstRunTestShowsItAgain() throws InterruptedException {
		MainActivity activity = launch();
		flashBlinks(view(activity, R.id.testone_imageview)::performClick);
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// Quitting leaves the first-run flag unset, so the button shows again on the next launch.
		assertEquals(View.VISIBLE, view(launch(), R.id.testone_imageview).getVisibility());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void modeImageOpensSettingsWhoseValueStartChecks() {
		MainActivity activity = launch();
		((ViewGroup) view(activity, R.id.layout_3)).getChildAt(0).performClick();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		AppPreferences preferences = Robolectric.buildActivity(AppPreferences.class, settings).setup().get();
		EditTextPreference percentage = (EditTextPreference) preferences.findPreference("turn_off_percentage");
		// Default threshold before any edit.
		assertEquals("10", percentage.getText());
		// setText persists the value, which the start check then compares against: 40 is below 50,
		// so a toast and no service.
		percentage.setText("50");

		setBattery(40);
		view(activity, R.id.start_imageview).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The Battery Level is less than 50,"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void startRunsTheServiceUnlessTheBatteryIsLow() {
		setBattery(8);
		MainActivity activity = launch();
		view(activity, R.id.start_imageview).performClick();
		// 8 is below the default 10, so the start is refused.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The Battery Level is less than 10,"));
		assertNull(shadowOf(app).getNextStartedService());

		setBattery(50);
		view(activity, R.id.start_imageview).performClick();
		// 50 is not below 10, so the service starts.
		assertEquals(View.VISIBLE, view(activity, R.id.caution_textview).getVisibility());
		assertButtons(activity, View.GONE, View.VISIBLE);
		assertMyService(shadowOf(app).getNextStartedService());
	}

	@Test
	public void callsAndTextsFlashUntilStop() throws InterruptedException {
		MainActivity activity = launch();
		view(activity, R.id.start_imageview).performClick();
		// A real MyService built from the started intent; create registers its receiver so later
		// broadcasts reach it.
		ServiceController<MyService> service = Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create();
		assertTrue(flashBlinks(() -> ringing(TelephonyManager.EXTRA_STATE_RINGING)));
		// Only the ringing state flashes; offhook and idle do not.
		assertFalse(flashBlinks(() -> ringing(TelephonyManager.EXTRA_STATE_OFFHOOK)));
		assertFalse(flashBlinks(() -> ringing(TelephonyManager.EXTRA_STATE_IDLE)));
		assertTrue(flashBlinks(this::sms));

		view(activity, R.id.stop_imageview).performClick();
		assertEquals(View.INVISIBLE, view(activity, R.id.caution_textview).getVisibility());
		assertButtons(activity, View.VISIBLE, View.GONE);
		assertMyService(shadowOf(app).getNextStoppedService());
		service.destroy();
		// destroy unregistered the receiver, so neither calls nor texts flash any more.
		assertFalse(flashBlinks(() -> ringing(TelephonyManager.EXTRA_STATE_RINGING)));
		assertFalse(flashBlinks(this::sms));
	}

	@Test
	public void resumingWithLowBatteryStopsTheRunningService() {
		setServiceRunning();
		setBattery(8);
		MainActivity activity = launch();
		// The service appears running and the battery, 8, is below the default 10, so resuming
		// stops it.
		assertMyService(shadowOf(app).getNextStoppedService());
		assertButtons(activity, View.VISIBLE, View.GONE);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("The application has been stoped"));
	}

	@Test
	public void startingWhileTheServiceRunsShowsStop() {
		setServiceRunning();
		setBattery(50);
		assertButtons(launch(), View.GONE, View.VISIBLE);
		assertNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void rateOpensTheStoreAndIsIgnoredWithoutOne() {
		MainActivity activity = launch();
		View rate = ((ViewGroup) view(activity, R.id.layout_5)).getChildAt(0);
		rate.performClick();
		assertEquals("market://details?id=com.jb.flashalertoncallandtextv", shadowOf(activity).getNextStartedActivity().getDataString());

		// Makes startActivity throw when nothing resolves the intent; the click must still leave
		// the activity running.
		shadowOf(app).checkActivities(true);
		rate.performClick();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void bannerIsRequestedOnEveryResumeAndLoadedInterstitialsShowOnStartAndStop() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		controller.pause().resume();
		// pause and resume request the banner again, giving two in total.
		assertEquals(2, adLogs("banner request"));

		view(controller.get(), R.id.start_imageview).performClick();
		assertEquals(1, adLogs("interstitial shown"));
		view(controller.get(), R.id.stop_imageview).performClick();
		// The stop click comes before the main thread runs on, so no interstitial is loaded yet
		// and none shows.
		assertEquals(1, adLogs("interstitial shown"));
		settle();
		// settle let the posted onAdLoaded run, so this start shows a second interstitial.
		view(controller.get(), R.id.start_imageview).performClick();
		assertEquals(2, adLogs("interstitial shown"));
	}

	@Test
	public void preferenceHelpersKeepTheFirstRunFlagApartFromTheSettings() {
		MainActivity.WriteToPrefernces(app, "first_time_key", "0");
		assertEquals("0", MainActivity.ReadFromPreferences(app, "first_time_key", "1"));
		// ReadFromSharedPreferencesString reads a different store than WriteToPrefernces wrote, so
		// the default "1" comes back.
		assertEquals("1", MainActivity.ReadFromSharedPreferencesString(app, "first_time_key", "1"));

		// Settings values live in the default shared preferences, which
		// ReadFromSharedPreferencesBoolean reads.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("on", true).apply();
		assertTrue(MainActivity.ReadFromSharedPreferencesBoolean(app, "on", false));
	}
}
