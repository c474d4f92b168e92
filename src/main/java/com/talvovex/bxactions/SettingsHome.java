package com.talvovex.bxactions;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsHome extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_home);
    }
}
