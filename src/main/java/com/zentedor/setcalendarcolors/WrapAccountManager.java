/*
 * Wraps an AccountManager so that callers reach the account API only through this class, which
 * checks at load time that android.accounts.AccountManager exists. Instances come from
 * get(Context) or from a GoogleAccountManager's underlying manager. getAuthToken and
 * getAuthenticatorTypes pass straight through to that manager.
 */
package com.zentedor.setcalendarcolors;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.os.Bundle;

import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;

public class WrapAccountManager {
    private AccountManager mInstance;

    static {
        try {
            Class.forName("android.accounts.AccountManager");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calling this empty method forces class initialization, so a missing AccountManager class
     * fails here as an ExceptionInInitializerError instead of at first real use.
     */
    public static void checkAvailable() {}

    public WrapAccountManager(GoogleAccountManager gam) {
        mInstance = gam.manager;
    }

    public WrapAccountManager(final AccountManager am) {
        mInstance = am;
    }

    /**
     * The result callback is delivered on handler's thread.
     */
    public void getAuthToken(Account account, String authTokenType, boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, GcalSyncService.ServiceHandler handler) {
        mInstance.getAuthToken(account, authTokenType, notifyAuthFailure, callback, handler);
    }

    public static WrapAccountManager get(Context ctx) {
        return new WrapAccountManager(AccountManager.get(ctx));
    }

    public AuthenticatorDescription[] getAuthenticatorTypes() {
        return mInstance.getAuthenticatorTypes();
    }
}
