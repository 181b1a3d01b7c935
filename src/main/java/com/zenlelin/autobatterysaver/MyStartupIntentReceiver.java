/*
 * Launches MainActivity with the "onboot" flag in a bundle under "extra", which makes it re-arm
 * the saver alarm and finish without showing UI.
 */
package com.zenlelin.autobatterysaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MyStartupIntentReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent newintent = new Intent(context, MainActivity.class);  
		Bundle bundle = new Bundle();
		bundle.putBoolean("onboot", true);
		newintent.putExtra("extra", bundle);
		// Required because a receiver's context has no task to start the activity in.
		newintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(newintent);		
	}

}
