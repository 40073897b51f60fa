/*
 * Turns the sync service's authentication-needed broadcast into a launch of Main with the same
 * action, handing on the authorization intent and calendar account so the user can grant access.
 * Any other action is ignored.
 */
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
		if (GcalSyncService.ACTION_AUTHENTICATE.equals(intent.getAction())) {
			Log.d(TAG, "Authentication is needed. start activity or bring to top.");
			// bring activity up to accept user-rights ok.
			Intent i = new Intent(context, Main.class);
			i.setAction(GcalSyncService.ACTION_AUTHENTICATE);
			// required when starting an activity from a receiver
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Both extras are copied unchanged, and one that is absent is passed on as null.
			i.putExtra(GcalSyncService.KEY_AUTH_INTENT, (Parcelable) intent
					.getParcelableExtra(GcalSyncService.KEY_AUTH_INTENT));
			i.putExtra(GcalSyncService.KEY_CALACCOUNT,
					intent.getStringExtra(GcalSyncService.KEY_CALACCOUNT));
			context.startActivity(i);
		}
	}

}
