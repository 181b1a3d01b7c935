/*
 * Reacts to a broadcast while the screen is on and the "onoff" preference is set. It switches
 * mobile data on if it is off, pauses monitoring by clearing "MonitorEnabled", and schedules two
 * wake-up alarms: AlarmReceiver one minute later and QuickAlarmReceiver five seconds later. All
 * state is shared through the "com.zenlelin.autobatterysaver" preferences file, where setMain also
 * clears "AccendeSpegne".
 */
package com.zenlelin.autobatterysaver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Locale;

public class ScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = context.getSharedPreferences(
				"com.zenlelin.autobatterysaver", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		Boolean monitor = prefs.getBoolean("MonitorEnabled", true);
		Boolean onoff = prefs.getBoolean("onoff", false);

		// Both conditions must hold, and a missing "onoff" defaults to false, so nothing happens
		// until it is set. The intent's action is never checked, so any delivered broadcast
		// triggers the work while the screen is on.
		if (onoff && getSchermoAcceso(context)) {

			if (!getData(context)) {
				setData(context, true);
			}

			// commit() writes synchronously, so the paused flag is stored before the alarms that
			// restart monitoring are scheduled.
			editor.putBoolean("MonitorEnabled", false);
			editor.commit();

			if (!isInWorkingTime()) {
				Locale current = Locale.getDefault();
			}

			setMain(context);
			resetMonitor(context);
		}
	}

	private void resetMonitor(Context context) {
		// fra 5 sec riparte il monitoraggio con il controllo della connessione
		// dati
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent1 = new Intent(context, QuickAlarmReceiver.class);

		cal.add(Calendar.SECOND, 5);

		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 233435, so
		// repeated events leave only the latest 5-second alarm. The code differs from setMain's
		// 233434, so the two alarms never replace each other.
		PendingIntent pi = PendingIntent.getBroadcast(context, 233435, intent1,
				PendingIntent.FLAG_CANCEL_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);

	}

	/**
	 * Reports whether the mobile network is connected or connecting. A null ConnectivityManager,
	 * or any exception such as one from a null NetworkInfo, yields false, and onReceive then tries
	 * to enable data.
	 */
	private boolean getData(Context context) {
		boolean mobileDataEnabled = false; // Assume disabled
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				mobileDataEnabled = ni.isConnectedOrConnecting();
			}
		} catch (Exception e) {

		}
		return mobileDataEnabled;
	}

	/**
	 * Uses reflection to reach setMobileDataEnabled(boolean) on the object held in
	 * ConnectivityManager's private mService field. If the field or method is absent or access is
	 * refused, the exception is printed and swallowed, and the call has no effect.
	 */
	private void setData(Context context, boolean enabled) {

		try {
			final ConnectivityManager conman = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			final Class conmanClass = Class.forName(conman.getClass().getName());

			final Field iConnectivityManagerField = conmanClass
					.getDeclaredField("mService");

			iConnectivityManagerField.setAccessible(true);

			final Object iConnectivityManager = iConnectivityManagerField
					.get(conman);

			final Class iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());

			final Method setMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);

			setMobileDataEnabledMethod.setAccessible(true);

			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	private boolean getSchermoAcceso(Context context) {

		PowerManager powermanager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		return powermanager.isScreenOn();
	}

	private void showToastL(Context c, String string) {
		Toast.makeText(c, string, Toast.LENGTH_LONG).show();
	}

	private void vibrate(Context c) {
		Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for 2 seconds
		v.vibrate(2000);
	}

	/**
	 * Schedules AlarmReceiver one minute from now. FLAG_UPDATE_CURRENT reuses the same
	 * PendingIntent, and AlarmManager.set replaces that PendingIntent's earlier alarm, so each
	 * call pushes the firing back to one minute after the latest event.
	 */
	private void setMain(Context context) {

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		cal.add(Calendar.MINUTE, 1);

		Intent intent1 = new Intent(context, AlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 233434, intent1,
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);

		SharedPreferences prefs = context.getSharedPreferences(
				"com.zenlelin.autobatterysaver", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("AccendeSpegne", false);
		editor.commit();

	}

	private boolean isInWorkingTime() {
		// funziona sempre
		return true;
	}

}
