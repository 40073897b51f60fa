/*
 * Runs the jobs that Main queues through GcalSyncService against a local server stub built with
 * the token it is expected to accept. The account manager shadow holds the Google account and
 * supplies or withholds its "cl" token. Each test reads the outcome from the Work row's sync icon
 * once the icon leaves the animation. The grant tests walk the full round trip: the service asks
 * Main to authenticate, Main starts the grant screen and reposts the job, and the result returns
 * to the service as an authenticate-done job.
 */
package com.zentedor.setcalendarcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zentedor.setcalendarcolors.stubs.GoogleCalendarServerStub;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Google calendar sync: Main's jobs run by GcalSyncService against the stand-in data server. */
@RunWith(RobolectricTestRunner.class)
public class GcalSyncTest extends AppTestBase {
	static final String PICKED = String.format("#%06X", PALETTE_5 & 0xFFFFFF);
	final Application app = RuntimeEnvironment.getApplication();
	final Account account = new Account("me@gmail.com", GOOGLE);
	final AccountManager accounts = AccountManager.get(app);
	GoogleCalendarServerStub server = new GoogleCalendarServerStub("good-token");
	ServiceController<GcalSyncService> service;
	/**
	 * Increases with each run, so every onStartCommand call gets a new start id.
	 */
	int startId;

	@Before
	public void start() throws Exception {
		server.start();
		shadowOf(accounts).addAccount(account);
		addCalendars();
		startMain();
	}

	@After
	public void stop() throws Exception {
		server.stop();
		stopService();
	}

	/** picks a palette colour for Work, confirms the sync, and returns the job Main starts. */
	private Intent pickAndConfirm() {
		pickFromPalette();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return shadowOf(app).getNextStartedService();
	}

	private void run(Intent job) {
		if (service == null) {
			// The service is created once and reused, so state it keeps between jobs carries over
			// until stopService.
			service = Robolectric.buildService(GcalSyncService.class).create();
		}
		service.get().onStartCommand(job, 0, ++startId);
	}

	private int syncResult(Intent job) {
		run(job);
		// Polls until the Work row's icon is no longer the animation, then returns whichever icon
		// replaced it.
		waitUntil(() -> syncIcon("Work") != R.drawable.sync_anim);
		return syncIcon("Work");
	}

	private void stopService() throws Exception {
		if (service != null) {
			// The looper field is private, so reflection reaches it to stop its loop after
			// destroy.
			Field looper = GcalSyncService.class.getDeclaredField("mServiceLooper");
			looper.setAccessible(true);
			service.destroy();
			((Looper) looper.get(service.get())).quitSafely();
			service = null;
		}
	}

	@Test
	public void pickedColourReachesTheServerCalendar() {
		server.addCalendar("Work", "#2952A3");
		accounts.setAuthToken(account, "cl", "good-token");
		assertEquals(R.drawable.sync_ok, syncResult(pickAndConfirm()));
		assertEquals(PICKED, server.colorOf("Work"));
	}

	@Test
	public void calendarUnknownToTheServerFails() {
		server.addCalendar("Other", "#2952A3");
		accounts.setAuthToken(account, "cl", "good-token");
		assertEquals(R.drawable.sync_ko, syncResult(pickAndConfirm()));
		assertEquals("#2952A3", server.colorOf("Other"));
	}

	@Test
	public void staleTokenIsInvalidatedAndTheNextJobGetsANewOne() {
		server.addCalendar("Work", "#2952A3");
		accounts.setAuthToken(account, "cl", "stale-token");
		assertEquals(R.drawable.sync_ko, syncResult(pickAndConfirm()));
		// The rejected token is expected to be invalidated, leaving no cached "cl" token for the
		// account.
		assertNull(accounts.peekAuthToken(account, "cl"));
		assertEquals("#2952A3", server.colorOf("Work"));

		accounts.setAuthToken(account, "cl", "good-token");
		assertEquals(R.drawable.sync_ok, syncResult(pickAndConfirm()));
		assertEquals(PICKED, server.colorOf("Work"));
	}

	@Test
	public void failedTokenRequestLetsTheNextJobAskAgain() {
		server.addCalendar("Work", "#2952A3");
		// no token and no authenticator: the account manager's request ends in an exception
		assertEquals(R.drawable.sync_ko, syncResult(pickAndConfirm()));
		accounts.setAuthToken(account, "cl", "good-token");
		assertEquals(R.drawable.sync_ok, syncResult(pickAndConfirm()));
		assertEquals(PICKED, server.colorOf("Work"));
	}

	@Test
	public void stickyRestartWithoutAnIntentLeavesTheServiceWorking() {
		server.addCalendar("Work", "#2952A3");
		accounts.setAuthToken(account, "cl", "good-token");
		// A null intent is what a sticky service receives on restart. The service must accept it
		// and still run the next real job.
		run(null);
		assertEquals(R.drawable.sync_ok, syncResult(pickAndConfirm()));
	}

	/** runs a job that needs the user's grant, answers the grant screen, and returns the reposted job. */
	private Intent askGrant(int result) {
		// Registering an authenticator for the account type makes the token request end in a grant
		// intent instead of an exception.
		shadowOf(accounts).addAuthenticator(new AuthenticatorDescription(GOOGLE, "com.google.android.gsf", 0, 0, 0, 0));
		run(pickAndConfirm());
		Intent[] toMain = new Intent[1];
		// The array lets the lambda hand back the intent it polled for.
		waitUntil(() -> (toMain[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(GcalSyncService.ACTION_AUTHENTICATE, toMain[0].getAction());
		// a device's authenticator names its grant screen; Robolectric's answer names none
		Intent grant = toMain[0].getParcelableExtra(GcalSyncService.KEY_AUTH_INTENT);
		grant.setClassName("com.google.android.gsf", "com.google.android.gsf.GrantScreen");
		// Delivers the authenticate intent to the running Main, which is expected to start the
		// grant screen for a result and repost the job.
		controller.newIntent(toMain[0]);
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.google.android.gsf.GrantScreen", asked.intent.getComponent().getClassName());
		Intent reposted = shadowOf(app).getNextStartedService();
		assertEquals(GcalSyncService.ACTION_NEW_JOB, reposted.getAction());
		// The grant screen's result, OK or cancelled, comes back to Main, which passes it to the
		// service as an authenticate-done job.
		shadowOf(main).receiveResult(asked.intent, result, null);
		Intent done = shadowOf(app).getNextStartedService();
		assertEquals(GcalSyncService.ACTION_AUTHENTICATE_DONE, done.getAction());
		run(done);
		return reposted;
	}

	@Test
	public void grantedAccessLetsTheRepostedJobSync() {
		server.addCalendar("Work", "#2952A3");
		Intent reposted = askGrant(Activity.RESULT_OK);
		accounts.setAuthToken(account, "cl", "good-token");
		assertEquals(R.drawable.sync_ok, syncResult(reposted));
		assertEquals(PICKED, server.colorOf("Work"));
	}

	@Test
	public void cancelledGrantFailsTheAccountUntilServiceAndMainRestart() throws Exception {
		server.addCalendar("Work", "#2952A3");
		Intent reposted = askGrant(Activity.RESULT_CANCELED);
		accounts.setAuthToken(account, "cl", "good-token");
		// A cancelled grant fails both the reposted job and a new one, even after a good token is
		// set.
		assertEquals(R.drawable.sync_ko, syncResult(reposted));
		assertEquals(R.drawable.sync_ko, syncResult(pickAndConfirm()));
		assertEquals("#2952A3", server.colorOf("Work"));

		stopService();
		startMain();
		// Main's restart is expected to clear the account's ISPOISONOUS flag in a preferences file
		// named after the account. The default true keeps the wait going until the key exists and
		// is false.
		waitUntil(() -> !app.getSharedPreferences(account.name, 0).getBoolean("ISPOISONOUS", true));
		assertEquals(R.drawable.sync_ok, syncResult(pickAndConfirm()));
		assertEquals(PICKED, server.colorOf("Work"));
	}
}
