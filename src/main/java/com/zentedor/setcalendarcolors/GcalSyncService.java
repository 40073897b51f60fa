/*
 * Runs calendar color jobs one at a time on a background Handler thread: onStartCommand queues
 * each intent, and ServiceHandler reads its account name and lazily loads that account's context
 * from SharedPreferences. It then records an authentication result, or rejects the job, or reposts
 * it, or passes it to gotAccount. gotAccount gets an auth token from the wrapped account manager,
 * and if the user must grant access it broadcasts ACTION_AUTHENTICATE and requeues the job.
 * syncColor then looks up the calendar by title and patches its color, and each outcome goes back
 * as an ACTION_JOB_DONE broadcast limited to this package. Per-account state lives in mAccountCtx
 * and is saved to one preference file per account plus an account list file, which the static
 * reset methods rewrite.
 */
package com.zentedor.setcalendarcolors;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.google.api.client.extensions.android2.AndroidHttp;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.GoogleUrl;
import com.google.api.client.googleapis.MethodOverride;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.sample.calendar.android.model.CalendarClient;
import com.google.api.client.sample.calendar.android.model.CalendarEntry;
import com.google.api.client.sample.calendar.android.model.CalendarFeed;
import com.google.api.client.sample.calendar.android.model.CalendarUrl;
import com.google.api.client.sample.calendar.android.model.Color;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * A started-only service: each color job and each authentication result arrives as an intent
 * through startService.
 */
public class GcalSyncService extends Service {

    private static final String TAG = GcalSyncService.class.getSimpleName();

    /**
     * handleMessage treats ACTION_AUTHENTICATE_DONE specially and handles any other action as a
     * color job; ACTION_JOB_DONE and ACTION_AUTHENTICATE are only ever broadcast by this class.
     */
    public static final String ACTION_NEW_JOB = "com.zentedor.setcalendarcolors.GcalSyncService.action.NEW_JOB";
    public static final String ACTION_JOB_DONE = "com.zentedor.setcalendarcolors.GcalSyncService.action.JOB_DONE";
    public static final String ACTION_AUTHENTICATE = "com.zentedor.setcalendarcolors.GcalSyncService.action.AUTHENTICATE";
    public static final String ACTION_AUTHENTICATE_DONE = "com.zentedor.setcalendarcolors.GcalSyncService.action.AUTHENTICATE_DONE";

    /**
     * Extra keys shared with callers; KEY_AUTH_STATUS equal to 0 in an ACTION_AUTHENTICATE_DONE
     * intent marks the account poisonous.
     */
    public static final String KEY_SYNCSTATUS = "com.zentedor.setcalendarcolors.GcalSyncService.syncStatus";
    public static final String KEY_AUTH_STATUS = "com.zentedor.setcalendarcolors.GcalSyncService.authStatus";
    public static final String KEY_CALACCOUNT = "com.zentedor.setcalendarcolors.GcalSyncService.calAccount";
    public static final String KEY_CALID = "com.zentedor.setcalendarcolors.GcalSyncService.calId";
    public static final String KEY_CALDISPLAYNAME = "com.zentedor.setcalendarcolors.GcalSyncService.calDisplayName";
    public static final String KEY_CALCOLOR = "com.zentedor.setcalendarcolors.GcalSyncService.calColor";
    public static final String KEY_PENDING_SYNCDONE = "com.zentedor.setcalendarcolors.GcalSyncService.pendingSyncDone";
    public static final String KEY_AUTH_INTENT = "com.zentedor.setcalendarcolors.GcalSyncService.authIntent";

    /**
     * Values of the KEY_SYNCSTATUS extra in ACTION_JOB_DONE broadcasts.
     */
    public static final int SYNCSTATUS_KO = 0;
    public static final int SYNCSTATUS_OK = 1;

    /** Authenticate token type. */
    private static final String AUTH_TOKEN_TYPE = "cl";

    public static final String TYPE_GCAL = "com.google";

    /**
     * All three are in milliseconds or counts: a job waiting on authentication is reposted at most
     * 20 times, 4000 ms apart, so it gives up after about 20 × 4000 = 80000 ms plus queue time,
     * while a saved authenticating flag older than 60000 ms is dropped on load.
     */
    public static final int MAX_AUTH_DURATION = 60000;
    public static final int MAX_REPOST = 20;
    public static final int REPOSTJOB_WAITTIME = 4000;

    /**
     * Keys inside each account's preference file, which is named after the account;
     * KEY_PREFS_ACCOUNTLIST names a separate file whose keys list those accounts, and KEY_NBREPOST
     * is an intent extra rather than a preference.
     */
    private static final String KEY_ISAUTHENTICATING = "ISAUTHENTICATING";
    private static final String KEY_AUTHENTICATETIME = "AUTHENTICATETIME";
    private static final String KEY_GSESSIONID = "GSESSIONID";
    private static final String KEY_AUTHTOKEN = "AUTHTOKEN";
    private static final String KEY_PREFS_ACCOUNTLIST = "ACCOUNTLIST";
    private static final String KEY_NBREPOST = "NBREPOST";
    private static final String KEY_ISPOISONOUS = "ISPOISONOUS";

    /**
     * Set once by the static initializer below and never changed afterwards.
     */
    private static boolean mIsAccountManagerAvailable;

    static {
        // Any Throwable, including linkage errors from classes absent on the device, turns the
        // flag false instead of failing class loading; the flag becomes true only when all three
        // checks pass.
        try {
            WrapAccountManager.checkAvailable();
            WrapGoogleAccountManager.checkAvailable();
            WrapAccountManagerCallback.checkAvailable();
            mIsAccountManagerAvailable = true;
        } catch (Throwable t) {
            Log.w(TAG, "Account Manager not available. no sync can be done.");
            mIsAccountManagerAvailable = false;
        }
    }

    /**
     *
     * check that the AccountManager API are present on current device, that's allow a smooth
     * degradation when it is missing
     *
     * @return true if account manager is available
     */
    public static boolean isAccountManagerAvailable() {
        return mIsAccountManagerAvailable;
    }

    /**
     *
     * Store context for each account
     *
     */
    private class AccountCtx {
        /**
         * mClient is never persisted and is rebuilt once per process; mAuthenticateTime holds the
         * epoch milliseconds when authentication began, or -1 when none is running; a poisonous
         * account has its jobs failed without any network call.
         */
        private CalendarClient mClient;
        private String mGsessionid;
        private String mAuthToken;
        private boolean mIsAuthenticating;
        private long mAuthenticateTime;
        private boolean mIsPoisonous;

        public AccountCtx(CalendarClient client, String gsessionid, String authToken,
                boolean isAuthenticating, long authenticateTime, boolean isPoisonous) {
            this.mClient = client;
            this.mGsessionid = gsessionid;
            this.mAuthToken = authToken;
            this.mIsAuthenticating = isAuthenticating;
            this.mAuthenticateTime = authenticateTime;
            this.mIsPoisonous = isPoisonous;
        }

        public void setClient(CalendarClient client) {
            mClient = client;
        }

        public String getGsessionid() {
            return mGsessionid;
        }

        public void setGsessionid(String gsessionid) {
            this.mGsessionid = gsessionid;
        }

        public String getAuthToken() {
            return mAuthToken;
        }

        public void setAuthToken(String authToken) {
            this.mAuthToken = authToken;
        }

        public CalendarClient getClient() {
            return mClient;
        }

        public void setIsAuthenticating(boolean isAuthenticating) {
            this.mIsAuthenticating = isAuthenticating;
        }

        public boolean isAuthenticating() {
            return mIsAuthenticating;
        }

        public void setIsPoisonous(boolean isPoisonous) {
            this.mIsPoisonous = isPoisonous;
        }

        public boolean isPoisonous() {
            return mIsPoisonous;
        }

        public void setAuthenticateTime(long authenticateTime) {
            this.mAuthenticateTime = authenticateTime;
        }

        public long getAuthenticateTime() {
            return mAuthenticateTime;
        }
    }

    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;

    private final Map<String, AccountCtx> mAccountCtx = new HashMap<String, AccountCtx>();

    // shared transport, reused for multiple requests
    private HttpTransport mTransport;

    private WrapGoogleAccountManager mAccountManager;

    private boolean mIsInitDone = false;

    /*
     * these are only here to be easily called from inner class
     */
    void setAuthToken(final String accountName, final String authToken) {
        // These per-account accessors dereference the map entry directly, so they require
        // initAccountCtx to have run for the account, which handleMessage ensures before any other
        // use.
        mAccountCtx.get(accountName).setAuthToken(authToken);
    }

    void setClient(final String accountName, final CalendarClient client) {
        mAccountCtx.get(accountName).setClient(client);
    }

    void setGsessionid(final String accountName, final String gsessionid) {
        mAccountCtx.get(accountName).setGsessionid(gsessionid);
    }

    /**
     * The timestamp is stored alongside the flag so initAccountCtx can detect an authentication
     * left hanging across a restart; clearing the flag resets the time to -1.
     */
    void setIsAuthenticating(final String accountName, final boolean isAuthenticating) {
        mAccountCtx.get(accountName).setIsAuthenticating(isAuthenticating);
        if (isAuthenticating) {
            mAccountCtx.get(accountName).setAuthenticateTime(new Date().getTime());
            Log.d(TAG, "Account " + accountName + " is now in isAuthenticating state.");
        } else {
            mAccountCtx.get(accountName).setAuthenticateTime(-1);
            Log.d(TAG, "Account " + accountName + " is not in isAuthenticating state anymore.");
        }
    }

    void setIsPoisonous(final String accountName, final boolean isPoisonous) {
        mAccountCtx.get(accountName).setIsPoisonous(isPoisonous);
        if (isPoisonous) {
            Log.d(TAG, "Account " + accountName + " is now in isPoisonous state.");
        } else {
            Log.d(TAG, "Account " + accountName + " is not in isPoisonous state anymore.");
        }
    }

    String getAuthToken(final String accountName) {
        return mAccountCtx.get(accountName).getAuthToken();
    }

    CalendarClient getClient(final String accountName) {
        return mAccountCtx.get(accountName).getClient();
    }

    String getGsessionid(final String accountName) {
        return mAccountCtx.get(accountName).getGsessionid();
    }

    boolean isAuthenticating(final String accountName) {
        return mAccountCtx.get(accountName).isAuthenticating();
    }

    boolean isPoisonous(final String accountName) {
        return mAccountCtx.get(accountName).isPoisonous();
    }

    /**
     * Jobs are processed serially on this single HandlerThread through mServiceHandler, which
     * keeps mAccountCtx updates from handleMessage in one order.
     */
    @Override
    public void onCreate() {
        // Start up the thread running the service
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                            Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        Log.d(TAG, "Service created.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without the account manager the job is dropped and nothing is broadcast, yet
        // START_STICKY is still returned. A sticky restart brings a null intent and no job.
        if (mIsAccountManagerAvailable && intent != null) {
            // for each start request, send a message to start a job and deliver the start ID so we
            // know which request we're stopping when we finish the job
            Message msg = mServiceHandler.obtainMessage();
            // The start id travels with the message so handleMessage can pass it to stopSelf when
            // the job ends.
            msg.arg1 = startId;
            msg.obj = intent;
            // let's process authenticateDone job in priority
            if (ACTION_AUTHENTICATE_DONE.equals(intent.getAction())) {
                // Putting the result first means jobs already waiting in the queue see the cleared
                // authenticating flag, or the poisonous flag, instead of being reposted once more.
                mServiceHandler.sendMessageAtFrontOfQueue(msg);
            } else {
                mServiceHandler.sendMessage(msg);
            }
            Log.d(TAG, "A new job is dispatched to job queue.");

        }
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * onDestroy is the point where in-memory account state is saved; gotAccount also saves after a
     * new token arrives.
     */
    @Override
    public void onDestroy() {
        // Force serialize context at exit
        Log.d(TAG, "Service is shuting down.");
        serializeContext();
    }

    /**
     * Writes every cached account to its own preference file and then records its name in the
     * account list; nothing is written when the map is empty, and the client object is not saved.
     * A null token or session id reads back as null through initAccountCtx's defaults.
     */
    private void serializeContext() {
        if (mAccountCtx.size() > 0) {
            SharedPreferences prefList = getSharedPreferences(KEY_PREFS_ACCOUNTLIST, MODE_PRIVATE);
            Editor editorList = prefList.edit();
            for (Entry<String, AccountCtx> accountCtxEntry : mAccountCtx.entrySet()) {
                SharedPreferences prefs = getSharedPreferences(
                                                    accountCtxEntry.getKey(), MODE_PRIVATE);
                Editor editor = prefs.edit();
                AccountCtx accountCtx = accountCtxEntry.getValue();
                editor.putString(KEY_GSESSIONID, accountCtx.getGsessionid());
                editor.putString(KEY_AUTHTOKEN, accountCtx.getAuthToken());
                editor.putBoolean(KEY_ISAUTHENTICATING, accountCtx.isAuthenticating());
                editor.putLong(KEY_AUTHENTICATETIME, accountCtx.getAuthenticateTime());
                editor.putBoolean(KEY_ISPOISONOUS, accountCtx.isPoisonous());
                editor.commit();
                // save plain text value
                editorList.putString(accountCtxEntry.getKey(), accountCtxEntry.getKey());
            }
            editorList.commit();
        }
    }

    /**
     * used to manage concurrent access fron multiple threads
     */
    final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
            Log.d(TAG, "ServiceHandler for the job queue has been created.");
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj is always the Intent queued by onStartCommand.
            Intent intent = (Intent) msg.obj;

            final String accountName = intent.getExtras()
                    .getString(GcalSyncService.KEY_CALACCOUNT);
            if (accountName == null) {
                Log.e(TAG, "missing account name parameter");
            } else {
                // init context for the account
                if (mAccountCtx.get(accountName) == null) {
                    // Loaded at most once per account per process; afterwards the in-memory
                    // context is the source of truth until the service is destroyed.
                    initAccountCtx(accountName);
                }
                // An authentication result always ends the authenticating state; a status of 0,
                // which is also what getInt returns when the extra is missing, marks the account
                // poisonous so its later jobs fail fast.
                if (GcalSyncService.ACTION_AUTHENTICATE_DONE.equals(intent.getAction())) {
                    setIsAuthenticating(accountName, false);
                    if (intent.getExtras().getInt(GcalSyncService.KEY_AUTH_STATUS) == 0) {
                        setIsPoisonous(accountName, true);
                    }
                } else {
                    String calId = intent.getExtras().getString(KEY_CALID);
                    String calColor = intent.getExtras().getString(KEY_CALCOLOR);
                    String calTitle = intent.getExtras().getString(KEY_CALDISPLAYNAME);
                    Log.d(TAG, "New job: set color " + calColor + " for calendar ["
                            + accountName + "," + calTitle + "," + calId + "]");

                    // initialise connection with google, done only during first connection
                    if (!mIsInitDone) {
                        // Creates the shared transport and account manager that InitGoogleClient
                        // and gotAccount use, so it must run before either of them.
                        InitGoogleConnection();
                        mIsInitDone = true;
                    }

                    // initialise client if it's first connection
                    if (getClient(accountName) == null) {
                        CalendarClient client = InitGoogleClient(accountName);
                        setClient(accountName, client);
                    }

                    // Poisonous is checked before authenticating, so a rejected account fails its
                    // jobs at once instead of waiting through reposts.
                    if (isPoisonous(accountName)) {
                        Log.d(TAG, "account " + accountName
                                + " is marked has poisonous, ignore job.");
                        sendSyncFailed(calId);
                    } else if (isAuthenticating(accountName)) {
                        // The repost count travels inside the intent: a fresh job carries 0 and is
                        // reposted with 1, and the one that arrives carrying 20 is failed.
                        int nbRepost = intent.getIntExtra(KEY_NBREPOST, 0);
                        if (nbRepost >= MAX_REPOST) {
                            Log.w(TAG, "Cancel the job, we already reposted it " + nbRepost
                                    + " times.");
                            sendSyncFailed(calId);
                        } else {
                            nbRepost += 1;
                            intent.putExtra(KEY_NBREPOST, nbRepost);
                            Log.d(TAG,
                                    "An authentication is already ongoing for the account "
                                            + accountName + ", wait for it.");
                            // The clone is taken after the counter is written so the reposted
                            // intent carries the new count; the thread sleeps on its own monitor,
                            // which is why run is synchronized, then requeues the job through
                            // startService and onStartCommand.
                            final Intent intentRepost = (Intent) intent.clone();
                            new Thread(new Runnable() {

                                public synchronized void run() {
                                    try {
                                        wait(REPOSTJOB_WAITTIME);
                                        startService(intentRepost);
                                    } catch (InterruptedException e) {
                                        handleException(calId, e);
                                    }
                                }
                            }).start();
                        }
                    } else {
                        // Neither poisonous nor authenticating: proceed with token lookup and the
                        // color sync.
                        gotAccount(accountName, calId, calColor, calTitle, intent);
                    }
                }
            }

            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another job
            stopSelf(msg.arg1);
        }
    }

    /**
     * AndroidHttp picks an HTTP transport suited to the platform; one transport is reused by every
     * account's client.
     */
    private void InitGoogleConnection() {
        // Initialize transport
        mTransport = AndroidHttp.newCompatibleTransport();

        mAccountManager = new WrapGoogleAccountManager(this);
    }

    /**
     * Restores an account's saved token, session id and flags, defaulting to null, false and -1. A
     * saved authenticating flag is dropped when it is older than MAX_AUTH_DURATION: started 90000
     * ms ago gives 90000 > 60000, so it resets, while the stored time is kept as is. The client
     * starts null and is built on the first job.
     */
    public void initAccountCtx(final String accountName) {
        SharedPreferences prefs = getSharedPreferences(accountName, MODE_PRIVATE);
        String gSessionId = prefs.getString(KEY_GSESSIONID, null);
        String authToken = prefs.getString(KEY_AUTHTOKEN, null);
        boolean isAuthenticating = prefs.getBoolean(KEY_ISAUTHENTICATING, false);
        long authenticateTime = prefs.getLong(KEY_AUTHENTICATETIME, -1);
        if (isAuthenticating && (authenticateTime != -1)) {
            long duration = new Date().getTime() - authenticateTime;
            if (duration > MAX_AUTH_DURATION) {
                Log.d(TAG, "Account is still in authenticating state after " + duration
                        + "ms, reset authenticating state");
                isAuthenticating = false;
            }
        }
        boolean isPoisonous = prefs.getBoolean(KEY_ISPOISONOUS, false);
        mAccountCtx.put(accountName, new AccountCtx(
                null, gSessionId, authToken, isAuthenticating, authenticateTime, isPoisonous));
    }

    /**
     * Builds a client whose every request carries GData version 2 headers and an application name
     * of package/version. The interceptor reads the token and session id at execution time, so
     * changes made by the redirect or 401 handling, or by a new token, reach later requests
     * without rebuilding the client.
     */
    public CalendarClient InitGoogleClient(final String accountName) {
        final MethodOverride override = new MethodOverride();
        final CalendarClient client = new CalendarClient();

        // Set up the HTTP transport
        HttpRequestFactory requestFactory =
            mTransport.createRequestFactory(new HttpRequestInitializer() {

                public void initialize(HttpRequest request) {
                    GoogleHeaders headers = new GoogleHeaders();
                    headers.setApplicationName(getPackageName() + "/" +
                            UtilHelper.getVersionNumber(getApplicationContext()));
                    headers.gdataVersion = "2";
                    request.headers = headers;
                    client.initializeParser(request);
                    request.interceptor = new HttpExecuteInterceptor() {

                        // Before executing the request, modify the outgoing request
                        public void intercept(HttpRequest request) throws IOException {
                            // update the headers
                            GoogleHeaders headers = (GoogleHeaders) request.headers;
                            // Looked up at execution rather than at initialization, so the current
                            // value from the account context is used.
                            headers.setGoogleLogin(getAuthToken(accountName));
                            request.url.set("gsessionid", getGsessionid(accountName));
                            override.intercept(request);
                        }

                    };
                    request.unsuccessfulResponseHandler = new HttpUnsuccessfulResponseHandler() {

                        public boolean handleResponse(HttpRequest request, HttpResponse response,
                                boolean retrySupported) {
                            // A 302 copies gsessionid from the Location header into the account
                            // context and asks for a retry, which the interceptor then sends with
                            // the new id. A 401 invalidates the token in the account manager and
                            // clears it locally, without a retry, so the next job's gotAccount
                            // requests a fresh token.
                            boolean retry = false;
                            switch (response.statusCode) {
                                case HttpURLConnection.HTTP_MOVED_TEMP: {
                                    // handle redirect
                                    GoogleUrl url = new GoogleUrl(response.headers.location);
                                    setGsessionid(accountName, (String) url.getFirst("gsessionid"));
                                    retry = true;
                                    break;
                                }
                                case HttpURLConnection.HTTP_UNAUTHORIZED: {
                                    // handle invalid token
                                    mAccountManager.invalidateAuthToken(getAuthToken(accountName));
                                    setAuthToken(accountName, null);
                                }
                            }
                            return retry;
                        }

                    };
                }

            });

        client.setRequestFactory(requestFactory);
        return client;
    }

    /**
     * Fails the job when the account manager does not know the account. With no cached token it
     * sets the authenticating flag before requesting one, so jobs arriving meanwhile are reposted
     * instead of starting a second request; otherwise it syncs straight away.
     */
    private void gotAccount(final String accountName, final String calId,
            final String calColor, final String calTitle, final Intent intentJob) {

        Account account = mAccountManager.getAccountByName(accountName);
        if (account == null) {
            Log.e(TAG, "Account " + accountName + " not found by AccountManager.");
            sendSyncFailed(calId);
        } else {
            // check if the token is already available and still valid
            if (getAuthToken(accountName) == null) {
                Log.d(TAG, "Connection: invalid Token, reauthenticate.");
                // invalid or inexisting token, let request it
                setIsAuthenticating(accountName, true);
                // The callback is handed mServiceHandler together with the account, token type and
                // callback object.
                mAccountManager.getAuthToken(account, AUTH_TOKEN_TYPE, false, new
                        WrapAccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                try {
                                    Bundle bundle = future.getResult();
                                    // A KEY_INTENT result means the user must grant access: the
                                    // auth intent is broadcast for an activity to show, and the
                                    // job is requeued while the authenticating flag stays set, so
                                    // the job keeps being reposted until ACTION_AUTHENTICATE_DONE
                                    // arrives or the repost limit is reached.
                                    if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                                        Log.d(TAG, "invalidToken, need auth right"
                                                + " manually granted, ask activity to do it.");
                                        Intent intentAuth = (Intent)
                                                bundle.getParcelable(AccountManager.KEY_INTENT);
                                        Intent intentRes = new Intent(ACTION_AUTHENTICATE);
                                        intentRes.setPackage(getPackageName());
                                        intentRes.putExtra(
                                                GcalSyncService.KEY_AUTH_INTENT, intentAuth);
                                        intentRes.putExtra(GcalSyncService.KEY_CALACCOUNT, accountName);
                                        sendBroadcast(intentRes);
                                        // repost the job itself
                                        Log.d(TAG, "repost the current job to later.");
                                        Intent restartIntent = (Intent) intentJob.clone();
                                        startService(restartIntent);
                                    } else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                        // The flag is cleared and the token stored before syncing,
                                        // so the sync's interceptor sends this token; saving
                                        // afterwards keeps it across a restart.
                                        setIsAuthenticating(accountName, false);
                                        Log.d(TAG, "gotAccount: token is now valid.");
                                        setAuthToken(accountName, bundle.getString(AccountManager
                                                .KEY_AUTHTOKEN));
                                        syncColor(accountName, calId, calColor, calTitle);
                                        serializeContext();
                                    }
                                } catch (Exception e) {
                                    // Any failure, including a cancelled or failed token request,
                                    // clears the flag so later jobs are not stuck waiting, and
                                    // fails this job.
                                    setIsAuthenticating(accountName, false);
                                    handleException(calId, e);
                                }
                            }
                        }, mServiceHandler);
            } else {
                Log.d(TAG, "gotAccount: token is valid.");
                // we already have a valid token
                syncColor(accountName, calId, calColor, calTitle);
            }
        }
    }

    /**
     * Uses the first calendar returned for the title; a null title, an empty feed or a failed
     * fetch all leave calendar null and end with a single KO broadcast.
     */
    private void syncColor(final String accountName, final String calId,
            final String calColor, final String calTitle) {

        Log.d(TAG, "syncColor: begining sync [" + calId + ", " + calColor + ", "
                + calTitle + "]");

        CalendarEntry calendar = null;

        if (calTitle != null) {
            try {
                // Fetch calendar info
                CalendarUrl url =
                        CalendarUrl.forAllCalendarsFeed();
                CalendarFeed feed = getClient(accountName).executeGetTitledCalendarFeed(
                        url, calTitle);
                if ((feed.calendars != null) && (feed.calendars.size() > 0)) {
                    calendar = feed.calendars.get(0);
                }
            } catch (IOException e) {
                // Passing a null calId only logs here, because the null-calendar branch below
                // already sends the KO, so the caller gets one failure broadcast and not two.
                handleException(null, e);
            }
        }
        if (calendar != null) {
            // Create patch calendar object
            CalendarEntry patchedCalendar = calendar.clone();
            // A calendar entry may come back without a color element, so one is created before
            // setting the value.
            if (patchedCalendar.color == null) {
                patchedCalendar.color = new Color();
            }
            patchedCalendar.color.value = calColor;

            try {
                // Patch calendar
                getClient(accountName).executePatchCalendarRelativeToOriginal(
                        patchedCalendar, calendar);
                Log.d(TAG, "syncColor: sync done.");
                sendSyncDone(calId);
            } catch (IOException e) {
                handleException(calId, e);
            }

        } else {
            // Reached when no calendar matched the title or the fetch failed.
            sendSyncFailed(calId);
        }
    }

    private void sendSyncFailed(final String calId) {
        Intent intentRes = new Intent(ACTION_JOB_DONE);
        intentRes.putExtra(GcalSyncService.KEY_CALID, calId);
        intentRes.putExtra(GcalSyncService.KEY_SYNCSTATUS, SYNCSTATUS_KO);
        intentRes.setPackage(getPackageName());
        sendBroadcast(intentRes);
        Log.d(TAG, "sent sync KO back to app");
    }

    private void sendSyncDone(final String calId) {
        Intent intentRes = new Intent(ACTION_JOB_DONE);
        intentRes.putExtra(GcalSyncService.KEY_CALID, calId);
        intentRes.putExtra(GcalSyncService.KEY_SYNCSTATUS, SYNCSTATUS_OK);
        intentRes.setPackage(getPackageName());
        sendBroadcast(intentRes);
        Log.d(TAG, "sent sync OK back to app");
    }

    /**
     * For HTTP errors the response is passed to ignore before logging, with any IOException from
     * that swallowed; a failure broadcast goes out only when a calendar id is given.
     */
    void handleException(final String calId, final Exception e) {
        if (e instanceof HttpResponseException) {
            HttpResponse response = ((HttpResponseException) e).response;
            try {
                response.ignore();
            } catch (IOException ignored) {}
        }
        Log.e(TAG, e.getMessage(), e);
        if (calId != null) {
            sendSyncFailed(calId);
        }
    }

    /**
     * reset any poisonous status on all accounts that have been cached, so that app can retry to
     * resync them even if they previously failed to authenticate.
     *
     * @param ctx
     *            : Context
     */
    public static void resetPoisonousStateContextData(final Context ctx) {
        // Clears the poisonous flag only in the saved preference files of listed accounts. A
        // running service's in-memory context is untouched, so that service's next
        // serializeContext writes its own flags back.
        SharedPreferences prefList = ctx.getSharedPreferences(KEY_PREFS_ACCOUNTLIST, MODE_PRIVATE);
        Map<String, ?> accountList = prefList.getAll();
        if (accountList != null) {
            for (Entry<String, ?> entry : accountList.entrySet()) {
                String accountName = String.valueOf(entry.getKey());
                SharedPreferences prefs = ctx.getSharedPreferences(
                                                accountName, MODE_PRIVATE);
                if (prefs.getBoolean(KEY_ISPOISONOUS, false)) {
                    Log.d(TAG, "Reset poisonous status of account " + accountName);
                    Editor editor = prefs.edit();
                    editor.putBoolean(KEY_ISPOISONOUS, false);
                    editor.commit();
                }
            }
        }
    }

    /**
     * reset all cached status of all accounts so that they can be redone
     *
     * @param ctx
     *            : Context
     */
    public static void resetContextData(final Context ctx) {
        // Empties each listed account's preference file and then the account list itself, so the
        // next initAccountCtx for any account starts from defaults.
        SharedPreferences prefList = ctx.getSharedPreferences(KEY_PREFS_ACCOUNTLIST, MODE_PRIVATE);
        Map<String, ?> accountList = prefList.getAll();
        if (accountList != null) {
            for (Entry<String, ?> entry : accountList.entrySet()) {
                String accountName = String.valueOf(entry.getKey());
                SharedPreferences prefs = ctx.getSharedPreferences(
                                                accountName, MODE_PRIVATE);
                Editor editor = prefs.edit();
                editor.clear();
                editor.commit();
            }
            Log.d(TAG, "Reset cached status of all accounts");
            Editor editor = prefList.edit();
            editor.clear();
            editor.commit();
        }
    }

}
