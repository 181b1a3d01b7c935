/*
 * Short-interval partner to AlarmReceiver that reacts when the screen turns on. While the saver is
 * on and "MonitorEnabled" is set, it turns mobile data on and clears that flag, so later firings
 * do nothing until a screen-off phase sets it again. It then restarts the main cycle one minute
 * ahead. A firing that finds the screen off or the flag cleared schedules nothing itself, so
 * further checks depend on other schedulers, such as the repeating alarm NoDieReceiver sets.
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

public class QuickAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent arg1) {

		SharedPreferences prefs = context.getSharedPreferences("com.zenlelin.autobatterysaver", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Defaults to true, so with no stored value the first screen-on check acts.
		Boolean monitor = prefs.getBoolean("MonitorEnabled", true);
		Boolean onoff = prefs.getBoolean("onoff", false);

		if (onoff) {
			if (getSchermoAcceso(context) && monitor) 
			{

				// Checks first, so a network that is already connected is left alone.
				if (!getData(context)) {
					setData(context, true);
				}

				// Committed right away, so later firings skip this block until AlarmReceiver or
				// NoDieReceiver sets the flag to true again.
				editor.putBoolean("MonitorEnabled", false);
				editor.commit();

				// The toast is informational only; data was already turned on whatever the hour.
				if (!isInWorkingTime()) {
					Locale locale = Locale.getDefault();
					if (locale.getCountry().equals(Locale.ITALY.getCountry())) {
						showToastL(context,"Fuel Saver: solo dalle 8 alle 16.");
					} else {
						showToastL(context,
								"Fuel Saver: only from 8am to 4pm");
					}
				}
				// Moves the main alarm to one minute from now with the flag reset, so if the
				// screen is off by then, the cycle resumes with a data-off window.
				setMain(context);
				resetMonitor(context);
			} 
		}
	}

	/**
	 * Re-arms a one-shot waking check five seconds ahead under request code 233435, replacing any
	 * quick alarm set earlier under that code.
	 */
	private void resetMonitor(Context context) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent i = new Intent(context, QuickAlarmReceiver.class);
		calendar.add(Calendar.SECOND, 5);
		PendingIntent pi = PendingIntent.getBroadcast(context, 233435, i, PendingIntent.FLAG_CANCEL_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);

	}

	/**
	 * Returns true only when the mobile network is connected or connecting, and false on any
	 * exception.
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	private boolean getData(Context context) {

		boolean mobileDataEnabled = false;

		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (cm != null) {
				NetworkInfo ni = cm
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				mobileDataEnabled = ni.isConnectedOrConnecting();
			}
		} catch (Exception e) {

		}

		return mobileDataEnabled;
	}

	/**
	 * Toggles data through the connectivity manager's private "mService" object and its hidden
	 * setMobileDataEnabled(boolean) method. Unlike AlarmReceiver's copy, it catches only
	 * Exceptions, so an Error propagates out of onReceive.
	 */
	private void setData(Context context, boolean enabled) {

		try {

			ConnectivityManager conman = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			@SuppressWarnings("rawtypes")
			Class conmanClass = Class.forName(conman.getClass().getName());
			Field iConnectivityManagerField = conmanClass
					.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			Object iConnectivityManager = iConnectivityManagerField
					.get(conman);
			@SuppressWarnings("rawtypes")
			Class iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());
			Method setMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);

			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	private boolean getSchermoAcceso(Context context)
	{
		PowerManager powermanager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		return powermanager.isScreenOn();
	}

	private void showToastL(Context c, String string) {
		Toast.makeText(c, string, Toast.LENGTH_LONG).show();
	}

	@SuppressWarnings("unused")
	private void vibrate(Context c) {
		Vibrator v = (Vibrator) c
				.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(2000);
	}

	private void setMain(Context context) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		calendar.add(Calendar.MINUTE, 1);

		Intent i = new Intent(context, AlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 233434, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);

		SharedPreferences prefs = context.getSharedPreferences(
				"com.zenlelin.autobatterysaver", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("AccendeSpegne", false);
		editor.commit();
	}

	/**
	 * For example, 16:00 returns false, which makes onReceive show the working-hours toast.
	 */
	private boolean isInWorkingTime() {
		Calendar cal = Calendar.getInstance();

		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);

		// True for hours 8 to 15, which is 08:00 to 15:59.
		if (hour >= 8 && hour < 16) {
			return true;
		} else {
			return false;
		}
	}

}
