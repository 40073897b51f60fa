package com.zentedor.setcalendarcolors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class UtilHelper {
	private static String TAG = UtilHelper.class.getSimpleName();

	/** upper-case hexadecimal form of value, left-padded with zeros to digits characters. */
	public static String toHexString(int value, int digits) {
		StringBuilder hex = new StringBuilder(Integer.toHexString(value).toUpperCase());
		while (hex.length() < digits) {
			hex.insert(0, '0');
		}
		return hex.toString();
	}

	/** the versionName of this package, or "unknown" if it cannot be read. */
	public static String getVersionNumber(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "Unable to read the version of " + ctx.getPackageName(), e);
			return "unknown";
		}
	}
}
