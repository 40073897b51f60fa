/*
 * Shared fixture for the app's Robolectric tests; tests call addCalendars and then startMain.
 * addCalendars registers a provider stub holding three calendars. startMain launches Main and
 * waits until its list shows two rows. The row helpers find a list child by its display-name text
 * and read its colour swatch or sync icon, while providerColor reads the stored colour back
 * through the content resolver. idle runs queued main-looper tasks. waitUntil polls for up to ten
 * seconds, idling between checks, for results that one idle pass does not deliver.
 */
package com.zentedor.setcalendarcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentedor.setcalendarcolors.stubs.CalendarProviderStub;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts Main as the launcher does, on the stand-in calendar provider, and reads its list. */
public abstract class AppTestBase {
	static final String GOOGLE = "com.google";
	static final int PALETTE_5 = 0xFF853104;
	CalendarProviderStub provider;
	ActivityController<Main> controller;
	Main main;
	long workId, homeId;

	void addCalendars() {
		provider = CalendarProviderStub.register();
		workId = provider.addCalendar("Work", 0xFF2952A3, "me@gmail.com", GOOGLE, true);
		homeId = provider.addCalendar("Home", 0xFF00AA00, "me@local", "com.local", true);
		// Not visible, which is why startMain waits for only two rows, Work and Home.
		provider.addCalendar("Hidden", 0xFFAA0000, "me@gmail.com", GOOGLE, false);
	}

	void startMain() {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		waitUntil(() -> list().getChildCount() == 2);
	}

	/** taps Work and picks the palette's sixth colour. */
	void pickFromPalette() {
		tap("Work");
		Dialog palette = ShadowDialog.getLatestDialog();
		assertTrue(palette.isShowing());
		assertEquals(main.getString(R.string.gcal_picker, "Work"), text(palette.getWindow().getDecorView(), R.id.gcalColorPickerDialog_tv_gcal));
		GridView grid = (GridView) palette.findViewById(R.id.gcalColorPickerDialog_gv_colors);
		// The adapter's view for position 5 is passed as the clicked view with id 5. The dialog is
		// expected to be closed once the queued work has run.
		grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
		idle();
		assertFalse(palette.isShowing());
	}

	ListView list() {
		return (ListView) main.findViewById(R.id.main_lv_cals);
	}

	View row(String name) {
		idle();
		ListView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(text(row, R.id.cellCal_v_displayName))) {
				return row;
			}
		}
		// fail throws, so the return after it is never reached.
		fail("no row " + name);
		return null;
	}

	void tap(String name) {
		ListView list = list();
		View row = row(name);
		// The clicked position is the row's child index, which equals the adapter position while
		// the list shows its first item at the top.
		list.performItemClick(row, list.indexOfChild(row), list.getItemIdAtPosition(list.indexOfChild(row)));
		idle();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	int shownColor(String name) {
		return ((ColorDrawable) ((ImageView) row(name).findViewById(R.id.cellCal_biv_color)).getDrawable()).getColor();
	}

	int syncIcon(String name) {
		return shadowOf(row(name).findViewById(R.id.cellCal_iv_sync).getBackground()).getCreatedFromResId();
	}

	int providerColor(long id) {
		android.database.Cursor c = main.getContentResolver().query(CalendarProviderStub.CALENDARS,
				new String[] { "calendar_color" }, "_id=?", new String[] { String.valueOf(id) }, null);
		c.moveToFirst();
		int color = c.getInt(0);
		c.close();
		return color;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitUntil(BooleanSupplier condition) {
		// The deadline is ten seconds; the 5 ms sleep lets other threads make progress between
		// idle passes.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
