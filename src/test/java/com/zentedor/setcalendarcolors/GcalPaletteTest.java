/*
 * Covers the palette picker for Google calendars and the sync confirmation that follows it. A
 * palette pick recolours Work in the provider and the list at once. No sync service starts until
 * the user answers Yes to the confirmation. The confirmation's checkbox, or the two switches on
 * the settings screen, turn sync and the confirmation off through the default shared preferences.
 */
package com.zentedor.setcalendarcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GcalPaletteTest extends AppTestBase {
	@Before
	public void start() {
		addCalendars();
		startMain();
	}

	private AlertDialog confirmation() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The save checkbox tells the sync confirmation apart from other shown dialogs.
		assertTrue(dialog.findViewById(R.id.gcalSyncConfDialog_cb_save) != null);
		return (AlertDialog) dialog;
	}

	private Intent nextService() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	@Test
	public void pickRecoloursThenConfirmedSyncStartsTheService() {
		pickFromPalette();
		assertEquals(PALETTE_5, providerColor(workId));
		waitUntil(() -> shownColor("Work") == PALETTE_5);
		// No job is started before the user answers the confirmation.
		assertNull(nextService());
		confirmation().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent job = nextService();
		assertEquals(GcalSyncService.ACTION_NEW_JOB, job.getAction());
		assertEquals(String.valueOf(workId), job.getStringExtra(GcalSyncService.KEY_CALID));
		// Only the low 24 bits are formatted: 0xFF853104 gives #853104.
		assertEquals(String.format("#%06X", PALETTE_5 & 0xFFFFFF), job.getStringExtra(GcalSyncService.KEY_CALCOLOR));
		assertEquals("me@gmail.com", job.getStringExtra(GcalSyncService.KEY_CALACCOUNT));
		assertEquals("Work", job.getStringExtra(GcalSyncService.KEY_CALDISPLAYNAME));
		// The Work row's sync icon shows the animation while the job is pending.
		assertEquals(R.drawable.sync_anim, syncIcon("Work"));
	}

	@Test
	public void noWithTheBoxTickedStopsAskingAndSyncing() {
		pickFromPalette();
		AlertDialog ask = confirmation();
		((CheckBox) ask.findViewById(R.id.gcalSyncConfDialog_cb_save)).setChecked(true);
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// No with the box ticked writes false for both the sync switch and the confirmation
		// switch.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(Preferences.GCAL_SYNC_ENABLE, true));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(Preferences.GCAL_SYNC_CONFIRM, true));
		assertNull(nextService());
		pickFromPalette();
		// After the second pick the earlier confirmation stays closed and no job is queued,
		// because both switches are now false.
		assertFalse(ask.isShowing());
		assertNull(nextService());
	}

	@Test
	public void yesWithTheBoxTickedSyncsWithoutAskingNextTime() {
		pickFromPalette();
		AlertDialog ask = confirmation();
		((CheckBox) ask.findViewById(R.id.gcalSyncConfDialog_cb_save)).setChecked(true);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(GcalSyncService.ACTION_NEW_JOB, nextService().getAction());
		pickFromPalette();
		// Yes with the box ticked lets the second pick queue a job without showing the
		// confirmation.
		assertFalse(ask.isShowing());
		assertEquals(GcalSyncService.ACTION_NEW_JOB, nextService().getAction());
	}

	@Test
	public void settingsScreenSwitchesChangeWhatMainDoes() {
		shadowOf(main).clickMenuItem(R.id.prefs);
		Intent settings = shadowOf(main).getNextStartedActivity();
		Preferences prefs = Robolectric.buildActivity(Preferences.class, settings).setup().get();
		ListView list = prefs.getListView();
		// 0 is the category, 1 the sync switch, 2 the confirmation switch
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(Preferences.GCAL_SYNC_CONFIRM, true));
		pickFromPalette();
		assertEquals(GcalSyncService.ACTION_NEW_JOB, nextService().getAction());

		// Turning the sync switch off stops the next pick from queuing a job.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		pickFromPalette();
		assertNull(nextService());
	}
}
