/*
 * Builds the settings screen. From Honeycomb on it shows the headers from prefs_header, and
 * PrayTimeSettings fills its page from prefs_pray; older versions load prefs_pray straight into
 * the activity. isValidFragment accepts only PrayTimeSettings.
 */
package com.solnotra.masjid;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import java.util.List;

public class SettingsPreferences extends PreferenceActivity {
    @Override
    public void onBuildHeaders(List<Header> target) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadHeadersFromResource(R.xml.prefs_header, target);
        }
        else {
            addPreferencesFromResource(R.xml.prefs_pray);
        }
    }
    /**
     * PreferenceActivity calls this before it creates a fragment named by a header or intent; any
     * other class name is refused.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        if (PrayTimeSettings.class.getName().equals(fragmentName)) {
            return true;
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PrayTimeSettings extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            addPreferencesFromResource( R.xml.prefs_pray);


        }
    }

}
