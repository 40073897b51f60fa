/*
 * The app's start on this machine: Robolectric hosts Main, the launcher activity, on the stand-in
 * calendar provider holding a few calendars, and this prints the rows its list shows. Run it with
 * the README's start command.
 */
package com.zentedor.setcalendarcolors.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentedor.setcalendarcolors.Main;
import com.zentedor.setcalendarcolors.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws InterruptedException {
		CalendarProviderStub provider = CalendarProviderStub.register();
		provider.addCalendar("Work", 0xFF2952A3, "me@gmail.com", "com.google", true);
		provider.addCalendar("Family", 0xFFD06B64, "me@gmail.com", "com.google", true);
		provider.addCalendar("Holidays", 0xFF00AA00, "me@local", "com.local", true);
		provider.addCalendar("Old project", 0xFFAA0000, "me@gmail.com", "com.google", false);

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.main_lv_cals);
		for (int i = 0; i < 2000 && list.getChildCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		System.out.println(main.getTitle() + ": " + list.getChildCount() + " calendars");
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			int color = ((ColorDrawable) ((ImageView) row.findViewById(R.id.cellCal_biv_color)).getDrawable()).getColor();
			System.out.println(String.format("  %-12s %-14s #%06X",
					((TextView) row.findViewById(R.id.cellCal_v_displayName)).getText(),
					((TextView) row.findViewById(R.id.cellCal_v_account)).getText(), color & 0xFFFFFF));
		}
	}
}
