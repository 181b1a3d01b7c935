/*
 * Foreground service that keeps a ScreenReceiver registered for screen-on broadcasts. It asks the
 * system for a sticky restart, and when destroyed it unregisters the receiver and broadcasts a
 * custom action.
 */
package com.zenlelin.autobatterysaver;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class ScreenMonitorService extends Service {

	private BroadcastReceiver mReceiver;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);

		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("oh.no.i.dont.want.to.die");
		sendBroadcast(broadcastIntent);

		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Screen-on broadcasts reach only receivers registered at runtime, so the service must
		// stay alive to hold this one.
		final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, filter);

		// Foreground state with id 42 makes the system less likely to kill the service;
		// FLAG_NO_CLEAR keeps the notification from being swiped away.
		Notification note = new Notification(0, null,  System.currentTimeMillis());

		note.flags = note.flags | Notification.FLAG_NO_CLEAR;

		startForeground(42, note);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

}
