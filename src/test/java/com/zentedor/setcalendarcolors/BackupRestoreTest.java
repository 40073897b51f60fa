/*
 * Covers the backup and restore menu items against the provider stub. Each test clicks a menu item
 * and waits for the toast that reports the outcome. It then checks the XML file on external
 * storage or the stored colours. Backups are read back with Simple XML's Persister. Restore is
 * expected to reset the provider colours, refresh the list and queue a sync job for the Google
 * account's calendar.
 */
package com.zentedor.setcalendarcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;

import com.zentedor.setcalendarcolors.backup.CalendarColor;
import com.zentedor.setcalendarcolors.backup.CalendarColors;
import com.zentedor.setcalendarcolors.stubs.CalendarProviderStub;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest extends AppTestBase {
	File backupFile;

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The path Main is expected to write to; each expected toast includes its absolute form.
		backupFile = new File(Environment.getExternalStorageDirectory(), ".com.zentedor.setcalendarcolors/backup.xml");
		addCalendars();
		startMain();
	}

	private void menu(int item, String toast) {
		shadowOf(main).clickMenuItem(item);
		// The toast is the only sign that the menu work has finished, so it is polled rather than
		// asserted once.
		waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private void recolour(long id, int color) {
		ContentValues values = new ContentValues();
		values.put("calendar_color", color);
		main.getContentResolver().update(ContentUris.withAppendedId(CalendarProviderStub.CALENDARS, id), values, null, null);
	}

	@Test
	public void backupHoldsEveryVisibleCalendar() throws Exception {
		menu(R.id.backup, main.getString(R.string.backup_done, backupFile.getAbsoluteFile()));
		List<CalendarColor> saved = new Persister().read(CalendarColors.class, backupFile).getColorCalendars();
		// There are two entries because Hidden is not visible. Each entry is matched by name
		// because the saved order is not asserted.
		assertEquals(2, saved.size());
		for (CalendarColor cal : saved) {
			if (cal.getName().equals("Work")) {
				assertEquals("me@gmail.com", cal.getAccount());
				assertEquals(GOOGLE, cal.getAccountType());
				assertEquals(0xFF2952A3, cal.getColor());
			} else {
				assertEquals("Home", cal.getName());
				assertEquals("com.local", cal.getAccountType());
				assertEquals(0xFF00AA00, cal.getColor());
			}
		}
	}

	@Test
	public void restorePutsTheColoursBackAndSyncsTheGoogleCalendar() {
		menu(R.id.backup, main.getString(R.string.backup_done, backupFile.getAbsoluteFile()));
		recolour(workId, 0xFF000001);
		recolour(homeId, 0xFF000002);
		// Quantity 2 selects the plural form and fills in the count, so the toast confirms that
		// both calendars were restored.
		menu(R.id.restore, main.getResources().getQuantityString(R.plurals.restore_done, 2, 2));
		assertEquals(0xFF2952A3, providerColor(workId));
		assertEquals(0xFF00AA00, providerColor(homeId));
		waitUntil(() -> shownColor("Home") == 0xFF00AA00);
		Intent job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcalSyncService.ACTION_NEW_JOB, job.getAction());
		assertEquals(String.valueOf(workId), job.getStringExtra(GcalSyncService.KEY_CALID));
		// The job carries the colour as # plus six upper-case hex digits with alpha dropped:
		// 0xFF2952A3 becomes #2952A3.
		assertEquals("#2952A3", job.getStringExtra(GcalSyncService.KEY_CALCOLOR));
	}

	@Test
	public void olderBackupFindsItsCalendarByTheLookedUpAccountType() throws Exception {
		backupFile.getParentFile().mkdirs();
		// This file has no accountType attributes. Its color -16777213 is 0xFF000003 read as a
		// signed int.
		Files.writeString(backupFile.toPath(), "<calendarColors><colorCalendars class=\"java.util.ArrayList\">"
				+ "<calendarColor name=\"Work\" account=\"me@gmail.com\" color=\"-16777213\"/>"
				+ "</colorCalendars></calendarColors>");
		menu(R.id.restore, main.getResources().getQuantityString(R.plurals.restore_done, 1, 1));
		assertEquals(0xFF000003, providerColor(workId));
		// only the looked-up type tells that the entry is a Google calendar to sync
		Intent job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("#000003", job.getStringExtra(GcalSyncService.KEY_CALCOLOR));
	}

	@Test
	public void restoreWithoutAValidFileSaysSoAndChangesNothing() throws Exception {
		menu(R.id.restore, main.getString(R.string.restore_nofile));
		backupFile.getParentFile().mkdirs();
		// Content that Persister cannot read as CalendarColors should give the not-valid toast and
		// leave both colours as they were added.
		Files.writeString(backupFile.toPath(), "not a backup");
		menu(R.id.restore, main.getString(R.string.restore_not_valid));
		assertEquals(0xFF2952A3, providerColor(workId));
		assertEquals(0xFF00AA00, providerColor(homeId));
	}

	@Test
	public void withoutStorageNeitherRuns() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		menu(R.id.backup, main.getString(R.string.no_sdcard));
		// Backup must not create the file while storage is unmounted.
		assertFalse(backupFile.exists());
		menu(R.id.restore, main.getString(R.string.no_sdcard_read));
	}
}
