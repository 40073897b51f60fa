/*
 * Adapts an AccountManagerCallback to a subclass's run method. The constructor builds an anonymous
 * callback that forwards each delivered future to the abstract run, and getInstance hands that
 * callback to calls such as WrapGoogleAccountManager.getAuthToken.
 */
package com.zentedor.setcalendarcolors;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;

public abstract class WrapAccountManagerCallback<T> {
    private AccountManagerCallback<T> mInstance;

    static {
        try {
            Class.forName("android.accounts.AccountManagerCallback");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void checkAvailable() {}

    public WrapAccountManagerCallback() {
        mInstance = new AccountManagerCallback<T>() {
            @Override
            public void run(AccountManagerFuture<T> future) {
                WrapAccountManagerCallback.this.run(future);
            }
        };
    }

    public AccountManagerCallback<T> getInstance() {
        return mInstance;
    }

    protected abstract void run(AccountManagerFuture<T> future);
}
