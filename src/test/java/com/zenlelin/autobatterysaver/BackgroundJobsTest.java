/*
 * Drives the app's background work without its screen: broadcasts and fired alarms reach the
 * receivers and the service, and the tests then read back the scheduled alarms, the shared
 * preferences, started components and toasts. Helpers shared with ScreenJobsTest find each
 * receiver's alarm by its intent's component, and fire() idles the main looper so the receiver has
 * run before any assertion. The cycle alarm, request code 233434, switches phase through the
 * AccendeSpegne flag, while the screen check, 233435, and ScreenMonitorService decide when to hand
 * control back to it.
 */
package com.zenlelin.autobatterysaver;

import static com.zenlelin.autobatterysaver.ScreenJobsTest.alarmFor;
import static com.zenlelin.autobatterysaver.ScreenJobsTest.alarms;
import static com.zenlelin.autobatterysaver.ScreenJobsTest.app;
import static com.zenlelin.autobatterysaver.ScreenJobsTest.assertAlarm;
import static com.zenlelin.autobatterysaver.ScreenJobsTest.prefs;
import static com.zenlelin.autobatterysaver.ScreenJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Boot, the data cycle and the screen monitor, through the manifest's receivers and fired alarms. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	/**
	 * Captured when the test instance is built, before atHour or Locale.setDefault changes these
	 * process-wide defaults, so the After method can put them back for later tests in the same
	 * JVM.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreClockAndLocale() {
		TimeZone.setDefault(zone);
		Locale.setDefault(locale);
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, broadcast delivery among them, so the
		// receiver's work is done before the assertions read state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void fire(Class<?> receiver) {
		// Fires the alarm now scheduled for that receiver; the receiver must have one, because
		// alarmFor gives null otherwise.
		alarms().fireAlarm(alarmFor(receiver));
		idle();
	}

	private static void screen(boolean on) {
		// Sets what PowerManager.isInteractive reports to the app.
		shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
	}

	/** Moves the local clock to the given hour by choosing the time zone. */
	private static void atHour(int hour) {
		// Whole hours since the epoch, taken mod 24, give the current UTC hour.
		int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
		// The offset is congruent to hour - utcHour mod 24 and falls in -11..+12 hours; the +59 is
		// 48 + 11, so the Java remainder stays non-negative. Example: hour 8 with utcHour 20 gives
		// (8 - 20 + 59) % 24 - 11 = 12, and UTC+12 turns 20 into 8; minutes stay as in UTC.
		TimeZone.setDefault(new SimpleTimeZone(((hour - utcHour + 59) % 24 - 11) * 3600000, "test"));
	}

	private static void assertStarted(Class<?> service) {
		// getNextStartedService takes the oldest start request not yet read, so each call checks
		// the next one in order.
		assertEquals(service.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void bootReschedulesTheCycleWithNoScreen() {
		prefs().edit().putBoolean("onoff", true).commit();
		// Boot broadcast with the saver stored as on; MainActivity is expected to be launched with
		// onboot true in the "extra" bundle.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent launch = shadowOf(app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(launch.getBundleExtra("extra").getBoolean("onboot"));

		// Built from the boot intent, the activity finishes without inflating its layout and only
		// schedules the first cycle step 5 s ahead.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertTrue(activity.isFinishing());
		assertNull(activity.findViewById(R.id.RelativeLayout1));
		assertAlarm(AlarmReceiver.class, 5, AlarmManager.RTC_WAKEUP, 233434);
	}

	@Test
	public void aCycleStepEndsTheCycleOnceTheSaverIsOff() {
		// Two taps turn the saver on and then off; turning it off leaves the alarm in place, and
		// the step that alarm fires clears the schedule.
		tap(R.id.buttonstart);
		tap(R.id.buttonstart);
		fire(AlarmReceiver.class);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void aCycleStepWithTheScreenOnOnlyWaits() {
		tap(R.id.buttonstart);
		// The screen is not set here, so it stays interactive; with the phase flag set, the step
		// waits 60 s, clears the flag and arms no screen check.
		prefs().edit().putBoolean("AccendeSpegne", true).commit();
		fire(AlarmReceiver.class);
		assertAlarm(AlarmReceiver.class, 60, AlarmManager.RTC_WAKEUP, 233434);
		assertFalse(prefs().getBoolean("AccendeSpegne", true));
		assertNull(alarmFor(QuickAlarmReceiver.class));
	}

	@Test
	public void cycleStepsWithTheScreenOffFlipThePhaseAndArmTheScreenCheck() {
		tap(R.id.buttonstart);
		screen(false);
		fire(AlarmReceiver.class);
		// Phase flag false with the screen off: the next step comes in 7 minutes, the flag is set,
		// a screen check is armed 3 s ahead on a non-waking RTC alarm, and the monitor service
		// starts.
		assertAlarm(AlarmReceiver.class, 7 * 60, AlarmManager.RTC_WAKEUP, 233434);
		assertTrue(prefs().getBoolean("AccendeSpegne", false));
		assertAlarm(QuickAlarmReceiver.class, 3, AlarmManager.RTC, 233435);
		assertTrue(prefs().getBoolean("MonitorEnabled", false));
		assertStarted(ScreenMonitorService.class);

		fire(AlarmReceiver.class);
		// Phase flag true: the next step comes in 90 s and the flag is cleared.
		assertAlarm(AlarmReceiver.class, 90, AlarmManager.RTC_WAKEUP, 233434);
		assertFalse(prefs().getBoolean("AccendeSpegne", true));

		// With moresaving set, the long phase grows from 7 to 9 minutes.
		prefs().edit().putBoolean("moresaving", true).commit();
		fire(AlarmReceiver.class);
		assertAlarm(AlarmReceiver.class, 9 * 60, AlarmManager.RTC_WAKEUP, 233434);
	}

	@Test
	public void theScreenCheckHandsBackToTheCycleAndTellsTheHoursOnlyOutsideThem() {
		tap(R.id.buttonstart);
		screen(false);
		fire(AlarmReceiver.class);
		// With the screen still off, the check keeps the monitor on and leaves the 7-minute step
		// untouched.
		fire(QuickAlarmReceiver.class);
		assertTrue(prefs().getBoolean("MonitorEnabled", false));
		assertAlarm(AlarmReceiver.class, 7 * 60, AlarmManager.RTC_WAKEUP, 233434);

		// This step flips the phase back; the screen then comes on at local 8 o'clock.
		fire(AlarmReceiver.class);
		screen(true);
		atHour(8);
		// Clears the toasts from earlier taps so that only this check's toast counts.
		ShadowToast.reset();
		fire(QuickAlarmReceiver.class);
		assertFalse(prefs().getBoolean("MonitorEnabled", true));
		assertFalse(prefs().getBoolean("AccendeSpegne", true));
		assertAlarm(AlarmReceiver.class, 60, AlarmManager.RTC_WAKEUP, 233434);
		// Screen on: the monitor and phase flags are cleared, the cycle resumes in 60 s and a
		// one-shot check follows in 5 s; 8 o'clock lies inside the hours, so no toast is shown.
		assertEquals(0, assertAlarm(QuickAlarmReceiver.class, 5, AlarmManager.RTC_WAKEUP, 233435).getIntervalMs());
		assertNull(ShadowToast.getTextOfLatestToast());

		atHour(16);
		// The previous check cleared MonitorEnabled, so it is set again before each run; at 16,
		// outside the hours, the toast appears.
		prefs().edit().putBoolean("MonitorEnabled", true).commit();
		fire(QuickAlarmReceiver.class);
		assertEquals("Fuel Saver: only from 8am to 4pm", ShadowToast.getTextOfLatestToast());

		// The toast text follows the default locale in force when the alarm fires.
		Locale.setDefault(Locale.ITALY);
		prefs().edit().putBoolean("MonitorEnabled", true).commit();
		fire(QuickAlarmReceiver.class);
		assertEquals("Fuel Saver: solo dalle 8 alle 16.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theScreenMonitorHearsTheScreenAndRestartsWhenDestroyed() {
		// The service is started directly with the saver on and the phase flag set, and it runs in
		// the foreground under notification id 42.
		prefs().edit().putBoolean("onoff", true).putBoolean("AccendeSpegne", true).commit();
		ServiceController<ScreenMonitorService> service =
				Robolectric.buildService(ScreenMonitorService.class).create().startCommand(0, 1);
		assertEquals(42, shadowOf(service.get()).getLastForegroundNotificationId());

		// A screen-on broadcast reaches the service's receiver and hands back to the cycle just as
		// the screen check does.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertFalse(prefs().getBoolean("MonitorEnabled", true));
		assertFalse(prefs().getBoolean("AccendeSpegne", true));
		assertAlarm(AlarmReceiver.class, 60, AlarmManager.RTC_WAKEUP, 233434);
		assertAlarm(QuickAlarmReceiver.class, 5, AlarmManager.RTC_WAKEUP, 233435);

		prefs().edit().putBoolean("AccendeSpegne", true).commit();
		// Destroying the service shows a toast, arms a check 3 s ahead that repeats every 5 s,
		// re-enables the monitor, clears the phase flag and starts the service again.
		service.destroy();
		idle();
		assertEquals("Restarting...", ShadowToast.getTextOfLatestToast());
		assertEquals(5000, assertAlarm(QuickAlarmReceiver.class, 3, AlarmManager.RTC_WAKEUP, 233435).getIntervalMs());
		assertTrue(prefs().getBoolean("MonitorEnabled", false));
		assertFalse(prefs().getBoolean("AccendeSpegne", true));
		assertAlarm(AlarmReceiver.class, 60, AlarmManager.RTC_WAKEUP, 233434);
		assertStarted(ScreenMonitorService.class);
	}
}
