/*
 * Restarts the saver's scheduling when a broadcast arrives. It arms a repeating QuickAlarmReceiver
 * check and starts the screen monitor service. It also schedules the main AlarmReceiver one minute
 * ahead with the phase flag reset, then shows a toast.
 */
package com.zenlelin.autobatterysaver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.Calendar;

public class NoDieReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		setMonitor(context);
		setMain(context);
		
		showToastL(context,"Restarting...");

	}
		
	/**
	 * Unlike AlarmReceiver's version, this alarm wakes the device and repeats every 5000 ms.
	 * Request code 233435 with FLAG_CANCEL_CURRENT replaces whatever quick alarm was pending, and
	 * "MonitorEnabled" set to true lets the next screen-on turn data back on.
	 */
	private void setMonitor(Context context) {
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		calendar.add(Calendar.SECOND, 3);

		
		Intent i = new Intent(context, QuickAlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 233435, i, PendingIntent.FLAG_CANCEL_CURRENT);
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 5000, pi);

		SharedPreferences prefs = context.getSharedPreferences("com.zenlelin.autobatterysaver", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("MonitorEnabled", true);
		editor.commit();

		Intent intent = new Intent(context , ScreenMonitorService.class);
		context.startService(intent);

	}
	
	private void showToastL(Context c, String string) {
		Toast.makeText(c, string, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Uses the same request code 233434 as the other schedulers, so it replaces any pending main
	 * alarm. Resetting "AccendeSpegne" to false makes the first firing start a data-off window.
	 */
	private void setMain(Context context) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		calendar.add(Calendar.MINUTE, 1);

		Intent i = new Intent(context, AlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 233434, i, PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
		
		SharedPreferences prefs = context.getSharedPreferences("com.zenlelin.autobatterysaver", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("AccendeSpegne", false);
		editor.commit();
	}
	
	/**
	 * Only the hour decides: 7:59 gives false, 8:00 true and 16:00 false; the minute is read but
	 * not tested.
	 */
	private boolean isInWorkingTime() {
		Calendar cal = Calendar.getInstance();
		
		int hour = cal.get(Calendar.HOUR_OF_DAY);
    	int minute = cal.get(Calendar.MINUTE);

    	// True for hours 8 to 15, which is 08:00 to 15:59.
    	if(hour >= 8 && hour < 16) 
    		{
    		return true;
    		}
    	else
    		{
    		return false;
    		}
	}
}
