/*
 * Lets views reach two View methods by reflection that exist only from Honeycomb onward. The
 * static initializer looks each method up once and leaves its field null if it is missing or the
 * API level is lower. The public methods check those fields, then either call through the private
 * wrappers or fall back to doing nothing or reporting false.
 */
package yuku.ambilwarna;

import android.graphics.Paint;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helper class for compatibility (old APIs) across different Android API versions.
 */
public class CompatHelper {
	private static final String TAG = CompatHelper.class.getSimpleName();

	private static Method mView_setLayerType = null;
	private static Method mView_isHardwareAccelerated = null;

	static {
		initCompatibility();
	}

	private static void initCompatibility() {
		// On older API levels both Method fields stay null, so both public methods take their
		// fallback paths.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				mView_setLayerType = View.class.getMethod("setLayerType", new Class[] {int.class, Paint.class});
			} catch (NoSuchMethodException e) {
				/* pass */
			}

			try {
				mView_isHardwareAccelerated = View.class.getMethod("isHardwareAccelerated");
			} catch (NoSuchMethodException e) {
				/* pass */
			}
		}
	}

	private static void viewSetLayerType(View view, Paint paint) {
		try {
			// Always asks for a software layer; the paint is passed through to setLayerType
			// unchanged.
			mView_setLayerType.invoke(view, View.LAYER_TYPE_SOFTWARE, paint);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Unable to call setLayerType", e);
		} catch (IllegalAccessException e) {
			Log.w(TAG, "Unable to call setLayerType", e);
		} catch (InvocationTargetException e) {
			// Unwraps the reflective wrapper so the called method's own runtime exception or error
			// reaches the caller unchanged. Only checked causes are wrapped in a new
			// RuntimeException.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			} else {
				throw new RuntimeException(e);
			}
		}
	}

	private static boolean viewIsHardwareAccelerated(View view) {
		// Starts as false, so an access or argument failure is logged and reports no acceleration.
		Boolean res = false;

		try {
			res = (Boolean) mView_isHardwareAccelerated.invoke(view);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Unable to call isHardwareAccelerated", e);
		} catch (IllegalAccessException e) {
			Log.w(TAG, "Unable to call isHardwareAccelerated", e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			} else if (cause instanceof Error) {
				throw (Error) cause;
			} else {
				throw new RuntimeException(e);
			}
		}

		return res;
	}

	public void disableHardwareAccel(View view, Paint paint) {
		if (mView_setLayerType != null) {
			viewSetLayerType(view, paint);
		}
	}

	public boolean isHardwareAccelerated(View view) {
		if (mView_isHardwareAccelerated != null) {
			return viewIsHardwareAccelerated(view);
		} else {
			//older android doesn't have hardware accel
			return false;
		}
	}

}
