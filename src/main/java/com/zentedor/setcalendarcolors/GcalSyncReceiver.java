package com.zentedor.setcalendarcolors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

public class GcalSyncReceiver extends BroadcastReceiver {
	private static final String TAG = GcalSyncReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the AUTHENTICATE action is handled; any other broadcast is ignored.
		if ("com.zentedor.setcalendarcolors.GcalSyncService.action.AUTHENTICATE".equals(intent.getAction())) {
			Log.d(TAG, "Authentication is needed. start activity or bring to top.");
			// bring activity up to accept user-rights ok.
			Intent i = new Intent(context, Main.class);
			i.setAction("com.zentedor.setcalendarcolors.GcalSyncService.action.AUTHENTICATE");
			// required when starting an activity from a receiver
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The auth intent and the calendar account are forwarded unchanged so that Main can
			// ask the user to grant access for that account.
			i.putExtra("com.zentedor.setcalendarcolors.GcalSyncService.authIntent", (Parcelable) intent
					.getParcelableExtra("com.zentedor.setcalendarcolors.GcalSyncService.authIntent"));
			i.putExtra("com.zentedor.setcalendarcolors.GcalSyncService.calAccount",
					intent.getStringExtra("com.zentedor.setcalendarcolors.GcalSyncService.calAccount"));
			context.startActivity(i);
		}
	}

}
