/*
 * Builds a per-app volume key screen on top of remap_default. For VolUp and VolDown it adds a
 * category holding an enable switch and one row per press kind, all keyed with the suffix
 * "_custom_" plus the package. A row click opens SettingsActions with the row's action key, and
 * the picker writes the choice. onResume runs again when the picker closes and relabels every row
 * from the stored values.
 */
package com.talvovex.bxactions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import com.talvovex.bxactions.customclass.CustomCategory;

/**
 * The volume keys' actions for one app, opened by SettingsAppList with EXTRA_TITLE = the package;
 * the volume service runs them while that app is in front and its volume_custom_ flag is on.
 */
public class SettingsButtonVolumeDynamic extends PreferenceActivity {

    /**
     * Parallel arrays indexed together in addKey: entry i of PRESSES takes title i and icon i, so
     * all three must keep the same length and order.
     */
    static final String[] PRESSES = {"SinglePress", "DoublePress", "LongPress", "DoubleLongPress"};
    static final int[] TITLES = {R.string.pref_single_tap, R.string.pref_double_tap, R.string.pref_long_press, R.string.pref_double_long_press};
    static final int[] ICONS = {R.drawable.a_tap, R.drawable.a_dbtap, R.drawable.a_long, R.drawable.a_dbtapl};

    SharedPreferences prefs;
    String keySuffix;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.remap_default);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String targetPackage = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        // Every key on this screen ends with this suffix, which keeps each app's settings apart
        // from the others and from the global ones.
        keySuffix = "_custom_" + targetPackage;
        try {
            PackageManager pm = getPackageManager();
            setTitle(pm.getApplicationLabel(pm.getApplicationInfo(targetPackage, 0)) + " - " + getTitle());
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package only leaves the title unchanged; the screen is still built.
            e.printStackTrace();
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
        addKey("VolUp", R.string.pref_remap_volup);
        addKey("VolDown", R.string.pref_remap_voldown);
    }

    /** The key's switch, prefVolUpUnlock_custom_<package>Enabled, then a row per press. */
    void addKey(String keyName, int titleRes) {
        CustomCategory category = new CustomCategory(this);
        category.setTitle(titleRes);
        getPreferenceScreen().addPreference(category);
        SwitchPreference enabled = new SwitchPreference(this);
        enabled.setKey("pref" + keyName + "Unlock" + keySuffix + "Enabled");
        enabled.setTitle(R.string.pref_vol_enabled);
        category.addPreference(enabled);
        for (int i = 0; i < PRESSES.length; i++) {
            // Example: for package a.b, the VolUp double press is stored under
            // prefActDoublePressVolUp_custom_a.b, and its row is keyed
            // prefActDoublePressVolUp_custom_a.bSelect.
            final String actionKey = "prefAct" + PRESSES[i] + keyName + keySuffix;
            Preference row = new Preference(this);
            row.setKey(actionKey + "Select");
            row.setTitle(TITLES[i]);
            row.setIcon(ICONS[i]);
            row.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(SettingsButtonVolumeDynamic.this, SettingsActions.class);
                    intent.putExtra(Intent.EXTRA_TITLE, actionKey);
                    // The result is not read here; the summary is refreshed by onResume when this
                    // screen comes back to the front.
                    startActivityForResult(intent, 77);
                    return true;
                }
            });
            category.addPreference(row);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (String keyName : new String[]{"VolUp", "VolDown"}) {
            for (String press : PRESSES) {
                // This must build the same action key as addKey, or findPreference returns null
                // for the row.
                String actionKey = "prefAct" + press + keyName + keySuffix;
                // As the volume service reads them: the single press keeps the key's own job.
                String fallback = !press.equals("SinglePress") ? "prefActionDisable"
                        : keyName.equals("VolUp") ? "prefActionVolumeUp" : "prefActionVolumeDown";
                // Example: with nothing stored for the VolDown single press the value is
                // prefActionVolumeDown, so the row shows that action's entry.
                findPreference(actionKey + "Select").setSummary(
                        SettingsActions.actionLabel(this, prefs.getString(actionKey, fallback), actionKey));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
