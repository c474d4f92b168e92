/*
 * Shows the button-remapping settings screen and keeps it in step with the default shared
 * preferences. onCreate loads the preferences first, then builds the screen from the
 * settings_remap XML. It fills list summaries, wires three entries to open sub-screens and removes
 * categories that RemapUtils reports as unsupported. A touch listener on the list sends taps on
 * disabled entries either to a pro dialog or to the mode screen. onResume disables the button
 * entries whose remap flag is off, and a change listener, active only between onResume and
 * onPause, refreshes summaries as values change.
 */
package com.talvovex.bxactions;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import app.remap.RemapUtils;
import com.talvovex.bxactions.customclass.CustomCategory;

public class SettingsRemap extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    final Handler handler = new Handler();

    /**
     * Read once when the class loads; onCreate compares it with Lollipop to decide whether to
     * colour the action bar.
     */
    private final static int sdkVersion = Build.VERSION.SDK_INT;
    public final static String packageName = SettingsRemap.class.getPackage().getName();
    public final static String proPackageName = SettingsRemap.class.getPackage().getName() + ".pro";

    /**
     * Set in onCreate before setupPreferences runs, because updateSummary and isProEnabled both
     * read it.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Set to this activity in onCreate; the click listeners use it to build their intents.
     */
    private Context context;
    String appPackageName = SettingsRemap.class.getPackage().getName();
    NotificationManager notificationManager;

    /**
     * Walks into categories recursively, so nested categories are covered at any depth. Any other
     * preference, including a nested PreferenceScreen, goes to updateSummary, which changes only
     * list preferences.
     */
    private void refreshSummaries(Preference p) {
        if (p instanceof PreferenceCategory) {
            PreferenceCategory cat = (PreferenceCategory) p;
            for (int i = 0; i < cat.getPreferenceCount(); i++) {
                refreshSummaries(cat.getPreference(i));
            }
        } else {
            updateSummary(p);
        }
    }

    /**
     * Non-list preferences keep whatever summary they already have. A null preference is also
     * ignored, since null is not a ListPreference. An unset key reads as "1", so it shows the
     * entry matching the list's current value.
     */
    private void updateSummary(Preference p) {
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            // "h_11" means an app was picked; its package is stored under key + "_pkg"
            if (prefs.getString(p.getKey(), "1").equals("h_11")) {
                // For example, key "prefX" stored as "h_11" with "prefX_pkg" holding a package
                // name gives that app's label as the summary.
                p.setSummary(getAppLabel(prefs.getString(p.getKey() + "_pkg", "")));
            } else
                p.setSummary(listPref.getEntry());
        }
    }

    /**
     * Looks up the installed app's label. If the package is not found, it prints the stack trace
     * and returns an empty string, so the summary is blank rather than the call failing.
     */
    public String getAppLabel(String packageName) {
        final PackageManager pm = getPackageManager();
        String appName = "";
        try {
            appName = pm.getApplicationLabel(
                    pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    public void setupPreferences() {
        // The XML must be inflated first, because every lookup below finds preferences by key in
        // it.
        addPreferencesFromResource(R.xml.settings_remap);

        // Seeds the summaries of top-level items and, through recursion, the items inside
        // categories, before any change listener exists.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            refreshSummaries(getPreferenceScreen().getPreference(i));
        }


        Preference button = getPreferenceManager().findPreference("prefBixbyButton");
        if (button != null) {
            button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent launchNewIntent = new Intent(context, SettingsButtonControl.class);
                    // All three sub-screens use request code 77. onActivityResult only passes the
                    // result to the superclass, so the result is not acted on.
                    startActivityForResult(launchNewIntent, 77);
                    return true;
                }
            });
        }
        Preference buttonVolume = getPreferenceManager().findPreference("prefVolumeUp");
        if (buttonVolume != null) {
            buttonVolume.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent launchNewIntent = new Intent(context, SettingsButtonVolumeUp.class);
                    startActivityForResult(launchNewIntent, 77);
                    return true;
                }
            });
        }
        buttonVolume = getPreferenceManager().findPreference("prefVolumeDown");
        if (buttonVolume != null) {
            buttonVolume.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent launchNewIntent = new Intent(context, SettingsButtonVolumeDown.class);
                    startActivityForResult(launchNewIntent, 77);
                    return true;
                }
            });
        }

        final CustomCategory catMisc = (CustomCategory) findPreference("extras");
        final CustomCategory timeCat = (CustomCategory) findPreference("time");
        final CustomCategory experiment = (CustomCategory) findPreference("experiment");
        final PreferenceScreen screen = (PreferenceScreen) findPreference("preference_screen");

        // Disabling these items is also what lets the list's touch listener later treat a tap on
        // them as a request for the pro dialog.
        if (!isProEnabled()) {
            markUnavailableItems();
        }

        RemapUtils.supportsExtendedActions(this);
        // The peek item and the whole time category are removed only when both peek and extended
        // actions are unsupported.
        if (!RemapUtils.supportsPeekActions(this) && !RemapUtils.supportsExtendedActions(this)) {
            catMisc.removePreference(findPreference("prefPeekActions"));
            screen.removePreference(timeCat);
        }

        if (!RemapUtils.supportsExperimentalActions(this)) {
            screen.removePreference(experiment);
        }
    }

    /**
     * The pro flag is stored under key "100" and is false until set.
     */
    public Boolean isProEnabled() {
        return prefs.getBoolean("100", false);
    }

    /**
     * Each item is looked up again for each call, and an item missing from the XML is skipped
     * rather than failing.
     */
    public void markUnavailableItems() {
        if (findPreference("prefAcceptCall") != null)
            findPreference("prefAcceptCall").setEnabled(false);
        if (findPreference("prefAcceptCall") != null)
            findPreference("prefAcceptCall").setIcon(R.drawable.pro_item_bl);

        if (findPreference("prefPocketDisable") != null)
            findPreference("prefPocketDisable").setEnabled(false);
        if (findPreference("prefPocketDisable") != null)
            findPreference("prefPocketDisable").setIcon(R.drawable.pro_item_bl);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs and context must be assigned before setupPreferences, which reads both.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        context = this;
        setupPreferences();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Before Lollipop, the action bar gets the main colour and a transparent icon.
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
            getActionBar().setIcon(android.R.color.transparent);
        }
        // Shows the up arrow, which onOptionsItemSelected handles by finishing.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());

        final ListView listView = getListView();
        if (listView != null) {
            listView.setDivider(getResources().getDrawable(R.drawable.divider_pref));
            // The movement limit for a tap is 10dp in pixels; at a display density of 3.0 that is
            // 30px.
            final int touchSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            // Taps on disabled items open the pro dialog or the mode settings
            listView.setOnTouchListener(new View.OnTouchListener() {
                // These are reset on every ACTION_DOWN, so one gesture never affects the next.
                boolean tap = true;
                float startX;
                float startY;

                @Override
                public boolean onTouch(View view, MotionEvent e) {
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        tap = true;
                        startX = e.getX();
                        startY = e.getY();
                    } else if (e.getAction() == MotionEvent.ACTION_UP && tap) {
                        // The item is taken from where the finger is lifted, not where it first
                        // touched.
                        int position = listView.pointToPosition((int) e.getX(), (int) e.getY());
                        // A category header is never enabled, so it counts as no item here.
                        Preference preference = position != ListView.INVALID_POSITION
                                && !(listView.getAdapter().getItem(position) instanceof PreferenceCategory)
                                ? (Preference) listView.getAdapter().getItem(position)
                                : null;
                        // The pro dialog opens only for a disabled item when pro is off and the
                        // item's key is one of the seven listed.
                        if (preference != null && !preference.isEnabled() && !isProEnabled()
                                && (
                                preference.getKey().equals("prefPocketDisable") ||
                                        preference.getKey().equals("prefAcceptCall") ||
                                        preference.getKey().equals("prefDoublePressSelect") ||
                                        preference.getKey().equals("prefLongPressSelect") ||

                                        preference.getKey().equals("prefSinglePressLockedNew") ||
                                        preference.getKey().equals("prefDoublePressSelectLock") ||
                                        preference.getKey().equals("prefLongPressSelectLock")
                                )
                                )
                            RemapUtils.showProDialog(SettingsRemap.this, context, preference.getTitle().toString(), false);
                        else if (preference != null && !preference.isEnabled() &&
                                (!prefs.getBoolean("prefRemapBixby", false)||!prefs.getBoolean("prefRemapVolume", false))) {
                            // Any other disabled item, while either remap flag is off, opens the
                            // mode screen and closes this one. For example, with volume remapping
                            // off, tapping the disabled prefVolumeUp lands here.
                            Intent launchNewIntent = new Intent(context, SettingsMode.class);
                            startActivity(launchNewIntent);
                            finish();
                        }
                    } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                        // Moving beyond the limit on either axis alone is enough to stop the
                        // gesture counting as a tap.
                        boolean dy = Math.abs((e.getY() - startY)) > touchSlop;
                        boolean dx = Math.abs((e.getX() - startX)) > touchSlop;

                        if (dy || dx)
                            tap = false;
                    } else if (e.getAction() == MotionEvent.ACTION_CANCEL)
                        tap = false;
                    // Returning false leaves scrolling and normal item clicks to the list, so
                    // enabled entries still reach their own click listeners.
                    return false;
                }
            });
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume, so summaries update only while
        // the screen is in the foreground.
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        // This runs on every resume. These entries are plain preferences, so this summary is not
        // overwritten by updateSummary.
        if (!prefs.getBoolean("prefRemapBixby", false)){
            findPreference("prefBixbyButton").setEnabled(false);
            findPreference("prefBixbyButton").setSummary(R.string.pref_remap_disabled);
        }
        if (!prefs.getBoolean("prefRemapVolume", false)){
            findPreference("prefVolumeUp").setEnabled(false);
            findPreference("prefVolumeDown").setEnabled(false);
            findPreference("prefVolumeUp").setSummary(R.string.pref_remap_disabled);
            findPreference("prefVolumeDown").setSummary(R.string.pref_remap_disabled);
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs,
                                          String key) {
        // Fires for every changed key. Keys with no preference on this screen, such as the "_pkg"
        // companions, give null, which updateSummary ignores.
        updateSummary(findPreference(key));
    }
}
