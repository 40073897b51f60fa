/*
 * Drives AmbilWarnaDialog through Main. Tapping Home opens the picker, and synthetic touch-downs
 * set the hue and then saturation and value. The dialog's buttons then decide whether the colour
 * reaches the provider and the list. Each touch is followed by idle, so the dialog's listeners
 * have run before the swatch colours are read.
 */
package com.zentedor.setcalendarcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import yuku.ambilwarna.AmbilWarnaDialog;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest extends AppTestBase {

	@Before
	public void start() {
		addCalendars();
		startMain();
	}

	/** opens the picker on Home and picks hue 180 at full saturation and value: cyan. */
	private AmbilWarnaDialog pickCyan() {
		tap("Home");
		AmbilWarnaDialog picker = (AmbilWarnaDialog) ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		// Both swatches start at Home's 0xFF00AA00, the colour the dialog is expected to be seeded
		// with.
		assertEquals(0xFF00AA00, color(picker, R.id.ambilwarna_warnaLama));
		assertEquals(0xFF00AA00, color(picker, R.id.ambilwarna_warnaBaru));
		View hue = picker.findViewById(R.id.ambilwarna_viewHue);
		// Mid-height on the hue bar gives 360 - 360*0.5 = 180.
		touch(hue, 0, hue.getHeight() / 2f);
		View square = picker.findViewById(R.id.ambilwarna_viewSatBri);
		// The right edge gives saturation 1 and the top edge gives value 1, so HSV (180, 1, 1) is
		// 0xFF00FFFF.
		touch(square, square.getWidth(), 0);
		assertEquals(0xFF00FFFF, color(picker, R.id.ambilwarna_warnaBaru));
		return picker;
	}

	@Test
	public void okWritesThePickedColourToTheProviderAndTheList() {
		AmbilWarnaDialog picker = pickCyan();
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(picker.isShowing());
		assertEquals(0xFF00FFFF, providerColor(homeId));
		waitUntil(() -> shownColor("Home") == 0xFF00FFFF);
	}

	@Test
	public void cancelChangesNothing() {
		AmbilWarnaDialog picker = pickCyan();
		picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(picker.isShowing());
		assertEquals(0xFF00AA00, providerColor(homeId));
		assertEquals(0xFF00AA00, shownColor("Home"));
	}

	private static int color(AlertDialog dialog, int id) {
		return ((ColorDrawable) dialog.findViewById(id).getBackground()).getColor();
	}

	private static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event is recycled after dispatch because obtain draws it from a shared pool.
		event.recycle();
		idle();
	}
}
