/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which the app
 * reads and recolours. It keeps a calendars table in an in-memory SQLite database. The device owns
 * it, so the app's manifest does not declare it: the start and the tests register it with
 * Robolectric (register()).
 */
package com.zentedor.setcalendarcolors.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

public class CalendarProviderStub extends ContentProvider {
	public static final String AUTHORITY = "com.android.calendar";
	public static final Uri CALENDARS = Uri.parse("content://" + AUTHORITY + "/calendars");

	private SQLiteDatabase mDb;

	public static CalendarProviderStub register() {
		return Robolectric.setupContentProvider(CalendarProviderStub.class, AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " calendar_displayName TEXT, calendar_color INTEGER, account_name TEXT,"
				+ " account_type TEXT, visible INTEGER NOT NULL DEFAULT 1)");
		return true;
	}

	/** adds a calendar and returns its id. */
	public long addCalendar(String name, int color, String account, String accountType, boolean visible) {
		ContentValues values = new ContentValues();
		values.put("calendar_displayName", name);
		values.put("calendar_color", color);
		values.put("account_name", account);
		values.put("account_type", accountType);
		values.put("visible", visible ? 1 : 0);
		return ContentUris.parseId(insert(CALENDARS, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = mDb.query("calendars", projection, where(uri, selection), args(uri, selectionArgs), null,
				null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri inserted = ContentUris.withAppendedId(CALENDARS, mDb.insert("calendars", null, values));
		getContext().getContentResolver().notifyChange(inserted, null);
		return inserted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mDb.update("calendars", values, where(uri, selection), args(uri, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app deletes no calendar");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** content://com.android.calendar/calendars/<id> narrows the selection to that row. */
	private static String where(Uri uri, String selection) {
		if (!isItem(uri)) {
			return selection;
		}
		return selection == null ? "_id=?" : "(" + selection + ") AND _id=?";
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		if (!isItem(uri)) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] all = new String[n + 1];
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, all, 0, n);
		}
		all[n] = uri.getLastPathSegment();
		return all;
	}

	private static boolean isItem(Uri uri) {
		return uri.getPathSegments().size() == 2;
	}
}
