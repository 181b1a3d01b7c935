/*
 * Main screen and home of the on/off switch. Turning the switch on stores "onoff", records
 * "moresaving" when the billing check passes, and schedules the first AlarmReceiver firing five
 * seconds out; AlarmReceiver then keeps itself going. On every creation, including a launch from
 * the boot receiver, it re-arms that alarm if the switch is on. Boot launches skip the UI and
 * finish at once. The layout, the ad banner and the purchase offer all read the same preference
 * file the receivers use.
 */
package com.zenlelin.autobatterysaver;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends Activity {
	
	private final Handler mHandler = new Handler();
	private int iLoopCount = 0;
	
	private AdView adMobView;
	private AdRequest adMobRequest;
	
	private billing bill = new billing();

	/**
	 * Re-runs onstart with no view, the same screen setup that onCreate performs.
	 */
	private final Runnable rStart = new Runnable() {
		@Override
		public void run() {
			onstart(null);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);	
		
	    // The boot receiver puts its flag in a nested bundle under "extra", so a normal launch
	    // finds no bundle and onboot stays false.
	    Bundle bundle = getIntent().getBundleExtra("extra");
	    boolean onboot = false;
        if(bundle != null){
            onboot = bundle.getBoolean("onboot", false);
        }
            
        SharedPreferences prefs = getSharedPreferences(
    			"com.zenlelin.autobatterysaver", Context.MODE_PRIVATE);
    	Boolean onoff = prefs.getBoolean("onoff", false);
    		
    	// Re-arms the alarm after boot or app launch; request code 233434 matches AlarmReceiver's
    	// own scheduling, so this replaces a pending alarm rather than adding a second one.
    	if(onoff) {
    		Calendar calendar = Calendar.getInstance();
    		calendar.setTimeInMillis(System.currentTimeMillis());
    		calendar.add(Calendar.SECOND, 5);
    		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    		Intent i = new Intent(this, AlarmReceiver.class);
    		PendingIntent pi = PendingIntent.getBroadcast(this, 233434, i, PendingIntent.FLAG_UPDATE_CURRENT);
    		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
    	}
        
		if(!onboot) {
			// Must run before setContentView, which onstart calls.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.start);
   		 	
			// A failure here is only logged, and adMobView stays null.
			try {					
				adMobView = new AdView(this, AdSize.BANNER, "ca-app-pub-0000000000000000/0000000000");
			} catch (Exception e) {
				Log.d("---ADMOB:",e.getMessage());
			}
				
			onstart(null);
		}
		
		// Boot launches close without showing anything.
		if (onboot) 
			{
			finish();	
			}
		//in app billing
		bill.billing(this);
		
		//shared pref
		prefs.edit();
	}

	

	/**
	 * Returns true, so onstart always picks the regular on/off layout.
	 */
	private boolean inworkingtime() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Button handler that flips "onoff". The first commit saves the new state before the alarm is
	 * armed, so an AlarmReceiver firing sees it.
	 */
	public void onoff(View v) {
		
		SharedPreferences prefs = getSharedPreferences(
				"com.zenlelin.autobatterysaver", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		Boolean onoff = prefs.getBoolean("onoff", false);
		onoff = !onoff;

		editor.putBoolean("onoff", onoff);

		editor.commit();
		
		// Only the switch-on path schedules anything; switching off relies on AlarmReceiver
		// reading "onoff" as false and not re-arming.
		if (onoff) 
			{   		
			//if user own the item
			if(bill.verifyItem(this)) {
				editor.putBoolean("moresaving", true);
			}
			editor.commit();
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.SECOND, 5);

			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(this, AlarmReceiver.class);
			PendingIntent pi = PendingIntent.getBroadcast(this, 233434, i, PendingIntent.FLAG_UPDATE_CURRENT);
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
			
			}

		if (onoff) {
			setContentView(R.layout.activity_mainon);
		} else {
			setContentView(R.layout.activity_main);
		}

		if (onoff) {
			showToastL(this, "Fuel Saver: ON");
		} else {
			showToastL(this, "Fuel Saver: OFF");
		}
		
		// The activity closes right after the toast, so the layout set above shows only briefly.
		finish();
	}

	private void showToastL(Context c, String string) {
		Toast.makeText(c, string, Toast.LENGTH_LONG).show();
	}

	/**
	 * Picks the layout from "onoff", or an Italian or English notice outside working time. It then
	 * adds the ad banner to the RelativeLayout1 container, so every layout used here needs that
	 * id.
	 */
	public void onstart(View view) {
		
		SharedPreferences prefs = getSharedPreferences(
				"com.zenlelin.autobatterysaver", Context.MODE_PRIVATE);
		
		if (!inworkingtime()) {
			Locale locale = Locale.getDefault();

			// Compares country codes only, so any locale whose country is IT gets the Italian
			// layout.
			if (locale.getCountry().equals(Locale.ITALY.getCountry())) {
				setContentView(R.layout.noworking_it);
			} else {
				setContentView(R.layout.noworking_en);
			}
		} else {

			Boolean onoff = prefs.getBoolean("onoff", false);
			if (onoff) {
				setContentView(R.layout.activity_mainon);
			} else {
				setContentView(R.layout.activity_main);
			}
		}
		
		//banner
		RelativeLayout bannerLayout = (RelativeLayout) this.findViewById(R.id.RelativeLayout1);
			bannerLayout.addView(adMobView);
			// Fixed width of 1100 pixels; the height follows the content.
			adMobView.setLayoutParams(new RelativeLayout.LayoutParams(1100, RelativeLayout.LayoutParams.WRAP_CONTENT));
			adMobRequest = new AdRequest();
			adMobView.loadAd(adMobRequest);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   // The billing helper gets the first chance at the result; super is called only when the
	   // helper exists and reports that it did not handle it.
	   if (billing.mHelper != null && !billing.mHelper.handleActivityResult(requestCode, 
	      resultCode, data)) {
	       super.onActivityResult(requestCode, resultCode, data);
	   }
	}
	
	/**
	 * Button handler: when verifyItem reports no purchase, it asks whether to buy and starts the
	 * purchase on Yes; owners get no dialog.
	 */
	public void checkPayment(View vss) {
	//offer the pro item if the user does not own it yet
		if(!bill.verifyItem(this)) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			            //Yes button clicked
			        	bill.buy(MainActivity.this);
			            break;

			        case DialogInterface.BUTTON_NEGATIVE:
			            //No button clicked
			            break;
			        }		        
			    }
			};
			
		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Want 20% more saving and no ads?").setPositiveButton("Buy Pro!", dialogClickListener)
			    .setNegativeButton("No, Thanks!", dialogClickListener).show();
			
			}
	}

	/**
	 * Runs after onCreate, so the pro button can be looked up; it is null when no layout with that
	 * id was set, such as on a boot launch.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		 
		SharedPreferences prefs = getSharedPreferences(
				"com.zenlelin.autobatterysaver", Context.MODE_PRIVATE);
		
		ImageButton button = (ImageButton) findViewById(R.id.buttonpro);
		if(button != null) {
			
			if(prefs.getBoolean("moresaving", false)) {
				button.setBackgroundResource(R.drawable.morepro);
			}

			}
		    
	}

	
		}
