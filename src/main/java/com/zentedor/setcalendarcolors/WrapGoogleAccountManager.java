/*
 * Wraps the google-api-client GoogleAccountManager built from a Context and forwards token
 * invalidation and account lookup by name to it. Loading the class checks that the
 * GoogleAccountManager class is present, and checkAvailable forces that check.
 */
package com.zentedor.setcalendarcolors;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;

public class WrapGoogleAccountManager {
    private GoogleAccountManager mInstance;

    static {
        try {
            Class.forName("com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void checkAvailable() {}

    public WrapGoogleAccountManager(final Context ctx) {
        mInstance = new GoogleAccountManager(ctx);
    }

    public void invalidateAuthToken(String authToken) {
        mInstance.invalidateAuthToken(authToken);
    }

    public Account getAccountByName(final String accountName) {
        return mInstance.getAccountByName(accountName);
    }

    public void getAuthToken(Account account, String authTokenType, boolean notifyAuthFailure, WrapAccountManagerCallback<Bundle> wrapAccountManagerCallback, GcalSyncService.ServiceHandler defaultHandler) {
        // Each call makes a fresh WrapAccountManager over the GoogleAccountManager's underlying
        // AccountManager. The wrapped callback is unwrapped through getInstance, so the platform
        // receives a plain AccountManagerCallback.
        WrapAccountManager am = new WrapAccountManager(mInstance);
        am.getAuthToken(account, authTokenType, notifyAuthFailure, wrapAccountManagerCallback.getInstance(), defaultHandler);
    }
}
