/*
 * Picks the calendar-provider column names and content URI base that fit the running Android
 * version. The static projection is built once from the CALENDAR names and adds the account-type
 * column only above Donut. getCalendarUriBase tries the legacy authority first, then the newer
 * one, and keeps the answer in a static field so later calls skip the queries. CALENDAR names are
 * fixed strings before Ice Cream Sandwich and come from WrapCalendarContract from then on.
 */
package com.zentedor.setcalendarcolors;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class CalendarCompatHelper {
	private static String TAG = CalendarCompatHelper.class.getSimpleName();
	static String[] PROJECTION = null;
	static {
		// On Donut and below the projection has only four columns, so callers must not expect an
		// account-type column there.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
			PROJECTION = new String[] { CALENDAR.ID, CALENDAR.DISPLAY_NAME,
					CALENDAR.COLOR, CALENDAR.ACCOUNT, CALENDAR.ACCOUNT_TYPE };
		} else {
			PROJECTION = new String[] { CALENDAR.ID, CALENDAR.DISPLAY_NAME,
					CALENDAR.COLOR, CALENDAR.ACCOUNT };
		}
	}
	private static String mCalendarUriBase = null;

	/*
	 * probes the known calendar providers and caches the first base uri that
	 * answers a query.
	 */
	static String getCalendarUriBase(Context ctx) {
		// Only a non-null result is kept, so if neither provider answered, every later call probes
		// both again.
		if (mCalendarUriBase == null) {
			Cursor managedCursor = null;
			String calendarUriBase = null;
			// An unknown authority may throw IllegalArgumentException or return a null cursor, and
			// both count as the provider being absent.
			Uri calendars = Uri.parse("content://calendar/calendars");
			try {
				managedCursor = ctx.getContentResolver().query(calendars, null,
						null, null, null);
			} catch (IllegalArgumentException e) {
				Log.i(TAG, "Failed to get provider at ["
						+ calendars.toString() + "]");
			}

			if (managedCursor != null) {
				calendarUriBase = "content://calendar/";
			} else {
				calendars = Uri
						.parse("content://com.android.calendar/calendars");
				try {
					managedCursor = ctx.getContentResolver().query(calendars,
							null, null, null, null);
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "Failed to get provider at ["
							+ calendars.toString() + "]");
				}
				if (managedCursor != null)
					calendarUriBase = "content://com.android.calendar/";
			}

			// The cursor serves only as a presence probe, so it is closed straight away whichever
			// authority produced it.
			if (managedCursor != null && !managedCursor.isClosed()) {
				managedCursor.close();
			}
			mCalendarUriBase = calendarUriBase;
		}

		return mCalendarUriBase;
	}

	/*
	 * column names of the calendars table, depending on the platform version.
	 */
	public static class CALENDAR {
		public static final String ID = "_id";
		/**
		 * Each name is resolved once, when the class loads, from the version it runs on.
		 */
		public static final String DISPLAY_NAME = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "displayName"
				: WrapCalendarContract.getCalendarDisplayName();
		public static final String COLOR = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "color"
				: WrapCalendarContract.getCalendarColor();
		public static final String ACCOUNT = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "_sync_account"
				: WrapCalendarContract.getSyncAccountName();
		public static final String ACCOUNT_TYPE = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "_sync_account_type"
				: WrapCalendarContract.getSyncAccountType();
		public static final String VISIBLE = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "selected"
				: WrapCalendarContract.getCalendarVisible();

	}
}
