/*
 * Wraps AuthenticatorDescription objects and exposes their type, package name and icon ids through
 * getters that read the wrapped object's fields. Loading the class checks that
 * android.accounts.AccountManager exists, and checkAvailable forces that check.
 */
package com.zentedor.setcalendarcolors;

import android.accounts.AuthenticatorDescription;

import java.util.HashSet;
import java.util.Set;

public class WrapAuthenticatorDescription {
    private AuthenticatorDescription mInstance;

    public String packageName;

    static {
        try {
            Class.forName("android.accounts.AccountManager");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void checkAvailable() {}

    public WrapAuthenticatorDescription(AuthenticatorDescription ad) {
        mInstance = ad;
    }

    /**
     * The set compares by identity because equals and hashCode are not overridden, so no entries
     * are merged. The array's order follows the HashSet and may differ from the input. A null
     * array throws NullPointerException.
     */
    public static WrapAuthenticatorDescription[] Wrap(AuthenticatorDescription[] authenticatorTypes) {
        Set<WrapAuthenticatorDescription> s = new HashSet<WrapAuthenticatorDescription>();
        for (AuthenticatorDescription x: authenticatorTypes) {
            s.add(new WrapAuthenticatorDescription(x));
        }
        return s.toArray(new WrapAuthenticatorDescription[]{});
    }

    public String getType() {
        return mInstance.type;
    }

    public String getPackageName() { return mInstance.packageName; }

    public int getIconId() { return mInstance.iconId; }

    public int getSmallIconId() { return mInstance.smallIconId; }
}
