/*
 * Binds each calendar row of a cursor to a list item showing its name, account, account-type icon,
 * color swatch and a sync indicator. Column indexes are looked up once in the constructor, so that
 * cursor must use the CalendarCompatHelper column names. Account-type icons come from
 * authenticator descriptions gathered there when an account manager is available. Sync status
 * lives in a map keyed by calendar id that callers change through setSyncStatus, which triggers a
 * redraw. newView and bindView both go through buildLayout, which reads that map only for rows of
 * the Google calendar account type.
 */
package com.zentedor.setcalendarcolors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.iosched.ui.widget.BezelImageView;

import java.util.HashMap;
import java.util.Map;

public class CalendarCursorAdapter extends CursorAdapter {
	private static String TAG = CalendarCursorAdapter.class.getSimpleName();
	public static int DEFAULT_CAL_COLOR = Color.WHITE;

	/**
	 * Filled only in the constructor, above Donut and with an account manager; otherwise it stays
	 * empty and no account-type icons appear.
	 */
	Map<String, WrapAuthenticatorDescription> mTypeToAuthDescription = new HashMap<String, WrapAuthenticatorDescription>();
	/**
	 * Maps a calendar id to one of the SYNC_ codes; ids missing here fall back to the defaults in
	 * getSyncStatus.
	 */
	Map<String, Integer> syncStatus = new HashMap<String, Integer>();

	Context mCtx = null;
	/**
	 * Stays -1 until the constructor looks the column up, and getColumnIndex also gives -1 when
	 * the cursor lacks the column.
	 */
	int mIdColumn = -1;
	int mDisplayNameColumn = -1;
	int mColorColumn = -1;
	int mAccountColumn = -1;
	int mAccountTypeColumn = -1;

	/**
	 * Sync codes for the indicator; setSyncStatus stores any other value as SYNC_UNAVAILABLE.
	 */
	public static final int SYNC_UNAVAILABLE = -1;
	public static final int SYNC_DEFAULT = 0;
	public static final int SYNC_ONGOING = 1;
	public static final int SYNC_OK = 2;
	public static final int SYNC_KO = 3;

	public CalendarCursorAdapter(Context context, Cursor c) {
		// Registering the content observer makes onContentChanged run when the provider's data
		// changes.
		super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
		mCtx = context;
		mIdColumn = c.getColumnIndex(CalendarCompatHelper.CALENDAR.ID);
		mDisplayNameColumn = c.getColumnIndex(CalendarCompatHelper.CALENDAR.DISPLAY_NAME);
		mColorColumn = c.getColumnIndex(CalendarCompatHelper.CALENDAR.COLOR);
		mAccountColumn = c.getColumnIndex(CalendarCompatHelper.CALENDAR.ACCOUNT);
		// Below this level the account-type column stays -1, and buildLayout then uses an empty
		// account type.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
			mAccountTypeColumn = c.getColumnIndex(CalendarCompatHelper.CALENDAR.ACCOUNT_TYPE);
			if (GcalSyncService.isAccountManagerAvailable()) {
				WrapAuthenticatorDescription[] authDescs = WrapAuthenticatorDescription
						.Wrap(WrapAccountManager.get(mCtx).getAuthenticatorTypes());
				for (int i = 0; i < authDescs.length; i++) {
					mTypeToAuthDescription.put(authDescs[i].getType(), authDescs[i]);
				}
			}
		}
	}

	public int getIdColumn() {
		return mIdColumn;
	}

	public int getDisplayNameColumn() {
		return mDisplayNameColumn;
	}

	public int getColorColumn() {
		return mColorColumn;
	}

	public int getAccountColumn() {
		return mAccountColumn;
	}

	public int getAccountTypeColumn() {
		return mAccountTypeColumn;
	}

	@Override
	public View newView(Context ctx, Cursor c, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View v = inflater.inflate(R.layout.calendar_item, parent, false);
		return buildLayout(v, c);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		buildLayout(view, cursor);

	}

	/**
	 * Reads the current row and updates only the child views the layout actually contains; a null
	 * cursor leaves the view untouched.
	 */
	private View buildLayout(View v, Cursor c) {
		int syncStatusVal;
		if (c != null) {
			String idVal = c.getString(getIdColumn());
			String displayNameVal = c.getString(getDisplayNameColumn());
			String colorVal = c.getString(getColorColumn());
			String accountVal = c.getString(getAccountColumn());
			String accountTypeVal = "";
			if (getAccountTypeColumn() != -1) {
				accountTypeVal = c.getString(getAccountTypeColumn());
			}
			// Rows of other account types always show as unavailable, while a Google row with no
			// recorded status gets SYNC_DEFAULT.
			syncStatusVal = SYNC_UNAVAILABLE;
			if (GcalSyncService.TYPE_GCAL.equals(accountTypeVal)) {
				syncStatusVal = getSyncStatus(idVal, accountTypeVal);
			}

			BezelImageView color = (BezelImageView) v
					.findViewById(R.id.cellCal_biv_color);
			TextView displayName = (TextView) v
					.findViewById(R.id.cellCal_v_displayName);
			TextView account = (TextView) v.findViewById(R.id.cellCal_v_account);
			ImageView accountType = (ImageView) v
					.findViewById(R.id.cellCal_iv_accountType);
			ImageView sync = (ImageView) v.findViewById(R.id.cellCal_iv_sync);
			if (displayName != null) {
				displayName.setText(displayNameVal);
			}
			if (account != null) {
				account.setText(accountVal);
			}
			if (accountType != null) {
				Drawable d = getDrawableForType(accountTypeVal, true);
				if (d != null)
					accountType.setImageDrawable(d);
			}

			// The stored color must be a decimal integer: "-16777216" parses to opaque black,
			// while "#000000" throws and the swatch stays white.
			int colorValInt = DEFAULT_CAL_COLOR; // white
			if (color != null && colorVal != null) {
				try {
					colorValInt = Integer.parseInt(colorVal);
				} catch (NumberFormatException nfe) {
					Log.w(TAG, "Color for Calendar " + displayNameVal + "("
							+ idVal + ") is not a valid value. value="
							+ colorVal, nfe);
				}

				color.setImageDrawable(new ColorDrawable(colorValInt));
			}

			if (sync != null) {

				switch (syncStatusVal) {
				case SYNC_UNAVAILABLE:
					sync.setBackgroundColor(android.R.color.transparent);
					break;
				case SYNC_ONGOING:
					// The animation is read from the background just set, and it is started by a
					// post to the view's queue; the isRunning check keeps a rebind from restarting
					// it.
					sync.setBackgroundResource(R.drawable.sync_anim);
					final AnimationDrawable syncAnimation = (AnimationDrawable) sync
							.getBackground();
					// start the animation from the ui thread
					sync.post(new Runnable() {
						@Override
						public void run() {
							if (!syncAnimation.isRunning())
								syncAnimation.start();
						}
					});
					break;
				case SYNC_OK:
					sync.setBackgroundResource(R.drawable.sync_ok);
					break;
				case SYNC_KO:
					sync.setBackgroundResource(R.drawable.sync_ko);
					break;
				case SYNC_DEFAULT:
				default:
					sync.setBackgroundResource(R.drawable.sync);
				}
			}
		}
		return v;
	}

	/**
	 * Gives the recorded status for the id if there is one; otherwise SYNC_DEFAULT for the Google
	 * type and SYNC_UNAVAILABLE for any other.
	 */
	private int getSyncStatus(String id, String accountType) {
		int res;
		Integer status = syncStatus.get(id);
		if (status != null) {
			res = status.intValue();
		} else if (GcalSyncService.TYPE_GCAL.equals(accountType)) {
			res = SYNC_DEFAULT;
		} else {
			res = SYNC_UNAVAILABLE;
		}

		return res;
	}

	/*
	 * update view if sync status has changed.
	 */
	public void setSyncStatus(String idVal, int status) {
		// Unknown codes are normalized first, so 7 becomes SYNC_UNAVAILABLE before the comparison
		// and the store.
		switch (status) {
		case SYNC_ONGOING:
		case SYNC_OK:
		case SYNC_DEFAULT:
		case SYNC_KO:
			break;
		default:
			status = SYNC_UNAVAILABLE;
		}
		// The lookup treats the id as a Google row, so for an id never seen, setting SYNC_DEFAULT
		// stores nothing and skips the redraw.
		int actualStatus = getSyncStatus(idVal, GcalSyncService.TYPE_GCAL);
		if (status != actualStatus) {
			Log.d(TAG, "Change Status for cal id " + idVal + ": "
					+ actualStatus + "->" + status);
			syncStatus.put(idVal, status);
			notifyDataSetChanged();
		}
	}

	/**
	 * Loads the icon from the authenticator's own package resources, trying the small icon first
	 * when isSmall is set and falling back to the full icon. Returns null for types without a
	 * description or when the package or icon cannot be loaded.
	 */
	protected Drawable getDrawableForType(String accountType, boolean isSmall) {
		Drawable icon = null;
		if (mTypeToAuthDescription.containsKey(accountType)) {
			try {
				WrapAuthenticatorDescription desc = mTypeToAuthDescription.get(accountType);
				if (desc != null) {
					Context authContext = mCtx.createPackageContext(
							desc.getPackageName(), 0);
					if (isSmall) {
						try {
							icon = authContext.getResources().getDrawable(
									desc.getSmallIconId());
						} catch (Resources.NotFoundException e) {
							Log.w(TAG, "No small icon for account type "
									+ accountType);
						}
					}
					if (icon == null) {
						icon = authContext.getResources().getDrawable(
								desc.getIconId());
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(TAG, "failed createPackageContext for account type "
						+ accountType);
			} catch (Resources.NotFoundException e) {
				Log.w(TAG, "No icon for account type " + accountType);
			}
		}
		return icon;
	}

	@Override
	protected void onContentChanged() {
		Log.d(TAG, "detecting content changed.");
		super.onContentChanged();
	}
}
