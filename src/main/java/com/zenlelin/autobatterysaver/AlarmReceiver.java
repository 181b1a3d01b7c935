/*
 * Runs a repeating cycle that switches mobile data off and on while the screen is off. Each time
 * the alarm fires, it reads the shared "onoff" and "AccendeSpegne" preferences, picks the next
 * phase, toggles data through reflection, and re-arms a one-shot alarm for itself under request
 * code 233434. The chain therefore continues only while "onoff" stays true. Screen-off phases also
 * start QuickAlarmReceiver and ScreenMonitorService through setMonitor, and these watch for the
 * screen coming back on.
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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent arg1) {

		SharedPreferences prefs = context.getSharedPreferences(
				"com.zenlelin.autobatterysaver", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// True means the next phase is the short data-on window; false means the long data-off
		// window.
		Boolean AccendeSpegne = prefs.getBoolean("AccendeSpegne", false);

		Boolean onoff = prefs.getBoolean("onoff", false);

		// When the switch is off, no alarm is re-armed, so the chain stops until something
		// schedules request code 233434 again.
		if (onoff) 
			{   		
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			// With the screen on, the cycle pauses: it retries in one minute and resets the flag,
			// so the next screen-off phase starts with data off.
			if (isSchermoAcceso(context)) 
				{
				calendar.add(Calendar.MINUTE, 1);
				editor.putBoolean("AccendeSpegne", false);
				}
			else {
				// Data-on window of 1 min 30 s; for example, a firing at 10:07:00 sets the next
				// alarm for 10:08:30.
				if (AccendeSpegne) {					
					calendar.add(Calendar.MINUTE, 1);
					calendar.add(Calendar.SECOND, 30);
					
					if(isInWorkingTime() && !getData(context)) 
					{
						setData(context, true);
					}
				} else {
					// data stays off longer when the pro item was bought
					int min_delay = 7;
					if(prefs.getBoolean("moresaving", false)) {
						min_delay = 9;								
					}
					// Data-off window; for example, a firing at 10:00:00 gives 10:07:00, or
					// 10:09:00 when "moresaving" is set.
					calendar.add(Calendar.MINUTE, min_delay);
					
					if(isInWorkingTime() && getData(context)) 
					{
						setData(context, false);
					}
				}
				setMonitor(context);
				// Flips the phase so the next firing takes the other branch, and the two windows
				// alternate while the screen stays off.
				editor.putBoolean("AccendeSpegne", !AccendeSpegne);
			}

			Intent i = new Intent(context, AlarmReceiver.class);
			// Same component and request code as the other schedulers, so this PendingIntent
			// matches theirs and am.set replaces any pending main alarm instead of adding a second
			// one.
			PendingIntent pi = PendingIntent.getBroadcast(context, 233434, i, PendingIntent.FLAG_UPDATE_CURRENT);
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);

			// The flag written in either branch is persisted only here, after the next alarm is
			// set.
			editor.commit();
		}

	}

	private boolean isInWorkingTime() {
		return true;		
	}

	/**
	 * Reports whether the mobile network is connected or connecting; any exception, including one
	 * from a missing network entry, leaves the result false.
	 */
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
	 * Reads the connectivity manager's private "mService" object and calls its hidden
	 * setMobileDataEnabled(boolean) method by reflection; any Exception or Error is printed, and
	 * the data state is left unchanged.
	 */
	private void setData(Context context, boolean enabled) {
		try {

			ConnectivityManager conman = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			Class conmanClass = Class.forName(conman.getClass().getName());
			Field iConnectivityManagerField = conmanClass
					.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			Object iConnectivityManager = iConnectivityManagerField
					.get(conman);
			Class iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());
			Method setMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);

			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	private boolean isSchermoAcceso(Context context)
	{
		PowerManager powermanager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		return powermanager.isScreenOn();
	}
	
	/**
	 * Arms a one-shot, non-waking QuickAlarmReceiver alarm three seconds ahead under request code
	 * 233435. It sets "MonitorEnabled" so that receiver acts on the next screen-on, then starts
	 * the screen monitor service.
	 */
	private void setMonitor(Context context) {
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		calendar.add(Calendar.SECOND, 3);

		Intent i = new Intent(context, QuickAlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 233435, i, PendingIntent.FLAG_CANCEL_CURRENT);
		am.set(AlarmManager.RTC, calendar.getTimeInMillis(), pi);

		SharedPreferences prefs = context.getSharedPreferences("com.zenlelin.autobatterysaver", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("MonitorEnabled", true);
		editor.commit();

		Intent intent = new Intent(context, ScreenMonitorService.class);
		context.startService(intent);

	}
	
	private void vibrate(Context c) {
		Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(2000);
	}
}
