/*
 * Runs the app from the outside: it resolves whichever activity the manifest exposes to the
 * launcher, starts it with that same intent and prints its view tree, then clicks, on that one
 * activity, each view named in the tap system property. After each click it reports only what the
 * click added, a new toast or a new dialog with its visible buttons, and then every alarm
 * scheduled so far. All output goes to standard out.
 */
package com.zenlelin.autobatterysaver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: runs the app in Robolectric, its stand-in host. It launches the launcher activity as the
 * launcher does, prints the screen, then taps each view named in -Dtap=id[,id...] and prints what that showed
 * and scheduled. The README's test command leaves it out: mvn -q -B test -Dtest=StartApp [-Dtap=buttonstart]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The same action, category and package a launcher uses, so the manifest decides which
		// activity starts.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo;
		// An explicit component makes the activity receive exactly the intent that was resolved.
		launch.setClassName(info.packageName, info.name);
		Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Screen of " + info.name + ":");
		print(activity, activity.findViewById(android.R.id.content), "  ");

		// With no property or an empty one, nothing is tapped; -Dtap=buttonstart,buttonpro clicks
		// both in order, each id trimmed and looked up by resource name.
		String taps = System.getProperty("tap", "");
		for (String id : taps.isEmpty() ? new String[0] : taps.split(",")) {
			// The toast count and the latest dialog are taken before the click, so a toast or
			// dialog shown earlier is not printed again.
			int toasts = ShadowToast.shownToastCount();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			activity.findViewById(activity.getResources().getIdentifier(id.trim(), "id", info.packageName)).performClick();
			System.out.println("Tapped " + id.trim() + ":");
			if (ShadowToast.shownToastCount() > toasts) {
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			}
			// Compared by identity: a different latest dialog means this click opened one.
			if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
				dialog = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println("  dialog: " + shadowOf(dialog).getMessage());
				for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
					Button button = dialog.getButton(which);
					// Buttons that the dialog lacks or hides are skipped, so only the choices on
					// screen are printed.
					if (button != null && button.getVisibility() == View.VISIBLE) {
						System.out.println("    button: " + button.getText());
					}
				}
			}
			AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
			// Lists every scheduled alarm, not only those this tap added; seconds ahead are
			// rounded, so 4.6 s prints 5, and the repeat interval is shown only when it is above
			// zero.
			for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
				long ahead = Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0);
				String receiver = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
				System.out.println("  alarm: " + receiver.substring(receiver.lastIndexOf('.') + 1)
						+ " in " + ahead + " s" + (alarm.getIntervalMs() > 0 ? ", every " + alarm.getIntervalMs() + " ms" : ""));
			}
		}
	}

	private static void print(Activity activity, View view, String indent) {
		// A view with no id prints "(no id)"; a background not created from a resource gives 0 and
		// prints none.
		String id = view.getId() == View.NO_ID ? "(no id)" : activity.getResources().getResourceEntryName(view.getId());
		Drawable background = view.getBackground();
		int backgroundId = background == null ? 0 : shadowOf(background).getCreatedFromResId();
		System.out.println(indent + id + " " + view.getClass().getSimpleName() + " background="
				+ (backgroundId == 0 ? "none" : activity.getResources().getResourceEntryName(backgroundId)));
		// Depth-first, indented two more spaces for each level.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(activity, ((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
