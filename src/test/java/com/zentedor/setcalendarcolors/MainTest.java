package com.zentedor.setcalendarcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.zentedor.setcalendarcolors.stubs.CalendarProviderStub;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTestBase {

	@Test
	public void listsTheVisibleCalendarsWithNameAccountAndColour() {
		addCalendars();
		startMain();
		assertEquals("me@gmail.com", text(row("Work"), R.id.cellCal_v_account));
		assertEquals(0xFF2952A3, shownColor("Work"));
		assertEquals("me@local", text(row("Home"), R.id.cellCal_v_account));
		assertEquals(0xFF00AA00, shownColor("Home"));
		assertEquals(R.drawable.sync, syncIcon("Work"));
	}

	@Test
	public void rotationDuringTheFirstLoadShowsTheListOnTheNewScreen() throws Exception {
		addCalendars();
		// the test thread's open transaction holds the first load back until the screen has turned
		Field db = CalendarProviderStub.class.getDeclaredField("mDb");
		db.setAccessible(true);
		SQLiteDatabase calendars = (SQLiteDatabase) db.get(provider);
		calendars.beginTransaction();
		controller = Robolectric.buildActivity(Main.class).setup();
		controller.recreate();
		calendars.endTransaction();
		main = controller.get();
		waitUntil(() -> list().getChildCount() == 2);
		assertEquals(0xFF2952A3, shownColor("Work"));
	}

	@Test
	public void withoutCalendarProviderSaysSoInTheListAndADialog() throws Exception {
		Field cached = CalendarCompatHelper.class.getDeclaredField("mCalendarUriBase");
		cached.setAccessible(true);
		cached.set(null, null);
		main = Robolectric.buildActivity(Main.class).setup().get();
		idle();
		assertEquals(main.getString(R.string.no_cals), text(main.findViewById(android.R.id.content), R.id.main_tv_loadingInfo));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shownText(dialog.getWindow().getDecorView()).contains(main.getString(R.string.contentprovider_notfound)));
	}

	@Test
	public void aboutShowsTheMessageWithTheAppName() {
		addCalendars();
		startMain();
		shadowOf(main).clickMenuItem(R.id.about);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String appName = main.getString(R.string.app_name);
		assertEquals(main.getString(R.string.about_msg, appName, appName, appName),
				text(dialog.getWindow().getDecorView(), R.id.aboutDialog_tv_aboutMsg));
	}

	static String shownText(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				all.append(shownText(group.getChildAt(i))).append('\n');
			}
		}
		return all.toString();
	}
}
