/*
 * Shows the app's settings screen, built from the preferences XML resource; the two constants name
 * preference keys read elsewhere.
 */
package com.zentedor.setcalendarcolors;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity {
	public static final String GCAL_SYNC_CONFIRM = "GCAL_SYNC_CONFIRM";
	public static final String GCAL_SYNC_ENABLE = "GCAL_SYNC_ENABLE";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
