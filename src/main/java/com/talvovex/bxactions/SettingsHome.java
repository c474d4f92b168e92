/*
 * Shows the home preference screen from settings_home, and on each creation starts the Tutorial on
 * top of it until tut_4 is set in the default preferences.
 */
package com.talvovex.bxactions;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsHome extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_home);
        // Tutorial writes tut_4 when its setup is done.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tut_4", false)) {
            startActivity(new Intent(this, Tutorial.class));
        }
    }
}
