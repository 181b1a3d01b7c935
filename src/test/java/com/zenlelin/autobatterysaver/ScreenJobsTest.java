/*
 * Exercises MainActivity as a user would: each helper builds a fresh activity through its full
 * lifecycle and clicks one view, and the tests then check the button drawables, the banner,
 * toasts, dialogs, stored preferences and alarms. BackgroundJobsTest imports the static helpers
 * too, so they reach the app's preference file and alarm manager through Robolectric shadows
 * rather than through any activity.
 */
package com.zenlelin.autobatterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The app's screen, as the launcher opens it and a finger taps it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

	static Application app() {
		// Robolectric makes a new application for each test, so preferences, alarms and toasts
		// start empty every time.
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		// Must name the same file, in the same mode, that the app writes, or the tests would read
		// values the app never stored.
		return app().getSharedPreferences("com.zenlelin.autobatterysaver", Context.MODE_PRIVATE);
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The pending alarm that a receiver gets, or null. */
	static ScheduledAlarm alarmFor(Class<?> receiver) {
		// Matches on the class named in the pending intent's saved intent and returns the first
		// such alarm.
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
				return alarm;
			}
		}
		return null;
	}

	/** Asserts that a receiver's alarm is due the given seconds from now, of the given type and request code. */
	static ScheduledAlarm assertAlarm(Class<?> receiver, double seconds, int type, int requestCode) {
		ScheduledAlarm alarm = alarmFor(receiver);
		// Seconds ahead: a trigger 5000 ms from now gives 5.0, and the 2 s tolerance absorbs the
		// time the code under test took.
		assertEquals(seconds, (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0, 2);
		assertEquals(type, alarm.getType());
		// The request code tells the cycle alarm (233434) from the screen check (233435).
		assertEquals(requestCode, shadowOf(alarm.operation).getRequestCode());
		return alarm;
	}

	static int backgroundOf(Activity activity, int id) {
		// The drawable resource the background was created from, which can be compared with
		// R.drawable ids.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	static MainActivity tap(int id) {
		// Builds a new activity on each call, so taps within one test share state only through
		// preferences and alarms.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(id).performClick();
		return activity;
	}

	@Test
	public void opensOnTheScreenOfTheStoredStateWithTheBanner() {
		// Stored state is off by default: the start button shows batteryoff, the pro button shows
		// more, and the layout's last child is an AdView banner 1100 px wide.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals(R.drawable.batteryoff, backgroundOf(activity, R.id.buttonstart));
		assertEquals(R.drawable.more, backgroundOf(activity, R.id.buttonpro));
		RelativeLayout layout = activity.findViewById(R.id.RelativeLayout1);
		View banner = layout.getChildAt(layout.getChildCount() - 1);
		assertTrue(banner instanceof AdView);
		assertEquals(1100, banner.getLayoutParams().width);

		prefs().edit().putBoolean("onoff", true).commit();
		// Once the saver is stored as on, a new activity shows batteryon.
		activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals(R.drawable.batteryon, backgroundOf(activity, R.id.buttonstart));
	}

	@Test
	public void theStartButtonTurnsTheSaverOnAndOff() {
		MainActivity activity = tap(R.id.buttonstart);
		assertEquals("Fuel Saver: ON", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getBoolean("onoff", false));
		// Turning on also stores moresaving false because Pro is not owned, schedules the first
		// step 5 s ahead and closes the activity.
		assertFalse(prefs().getBoolean("moresaving", false));
		assertAlarm(AlarmReceiver.class, 5, AlarmManager.RTC_WAKEUP, 233434);
		assertTrue(activity.isFinishing());

		activity = Robolectric.setupActivity(MainActivity.class);
		// Turning off leaves the scheduled alarms exactly as they were; the cycle ends when its
		// next step fires.
		List<ScheduledAlarm> before = alarms().getScheduledAlarms();
		activity.findViewById(R.id.buttonstart).performClick();
		assertEquals("Fuel Saver: OFF", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("onoff", true));
		assertEquals(before, alarms().getScheduledAlarms());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theProButtonOffersProAndBuyingEndsUnpaid() {
		MainActivity activity = tap(R.id.buttonpro);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Want 20% more saving and no ads?", shadowOf(dialog).getMessage());
		assertEquals("No, Thanks!", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertEquals("Buy Pro!", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());

		// Buy Pro goes to the billing stub, which reports a failed purchase, and the cancelled
		// result that follows leaves pro false.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		activity.onActivityResult(billing.RC_REQUEST, Activity.RESULT_CANCELED, null);
		assertFalse(prefs().getBoolean("pro", false));
		assertFalse(new billing().verifyItem(activity));
	}

	@Test
	public void ownedProOffersNothingAndSavesMore() {
		// With pro stored, the pro button opens no dialog, starting the saver stores moresaving
		// true and the button shows morepro.
		prefs().edit().putBoolean("pro", true).commit();
		tap(R.id.buttonpro);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		tap(R.id.buttonstart);
		assertTrue(prefs().getBoolean("moresaving", false));
		assertEquals(R.drawable.morepro, backgroundOf(Robolectric.setupActivity(MainActivity.class), R.id.buttonpro));
	}

	@Test
	public void theOptionsMenuHoldsSettings() {
		// RoboMenu gives onCreateOptionsMenu a menu to inflate into, so the item's title can be
		// read back.
		RoboMenu menu = new RoboMenu(app());
		Robolectric.setupActivity(MainActivity.class).onCreateOptionsMenu(menu);
		assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle().toString());
	}
}
