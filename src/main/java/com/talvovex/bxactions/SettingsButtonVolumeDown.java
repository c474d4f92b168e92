/*
 * Shows the settings screen that assigns actions to volume-down presses: single, double, long and
 * double-long, each for the unlocked and the locked screen. Setup loads the XML preference tree,
 * writes list summaries, hooks each press row to open SettingsActions, locks six rows unless a
 * stored flag is set, then fills the row summaries from the chosen action names. The picker stores
 * its choice under the key passed in the intent's TITLE extra, and refreshSummaries reads those
 * same keys. Summaries are redrawn on every resume, and while resumed, changes to shared
 * preferences re-summarise the changed row.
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
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import app.remap.RemapUtils;

public class SettingsButtonVolumeDown extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Read once at class load and compared with LOLLIPOP in onCreate to pick the pre-Lollipop
     * action bar styling.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Taken from SettingsButtonControl's package rather than this class's own. proPackage below is
     * that name with ".pro" appended.
     */
    public static final String basePackage = SettingsButtonControl.class.getPackage().getName();

    public static final String proPackage = basePackage + ".pro";
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    private Context context;
    final Handler handler = new Handler();

    //Used for notification manager
    NotificationManager notificationManager;

    //Package name of app / service.
    String packageName = SettingsButtonControl.class.getPackage().getName();


    /**
     * Walks the tree depth first. Each PreferenceCategory is opened and its children are visited
     * in order. Anything else, including a nested PreferenceScreen (a PreferenceGroup but not a
     * PreferenceCategory), counts as a leaf and goes to updateSummary.
     */
    private void updatePreferenceTree(Preference preference) {

        if (preference instanceof PreferenceCategory) {
            PreferenceCategory prefCategory = (PreferenceCategory) preference;
            for (int i = 0; i < prefCategory.getPreferenceCount(); i++) {
                updatePreferenceTree(prefCategory.getPreference(i));
            }
        } else {
            updateSummary(preference);
        }
    }

    /**
     * Only ListPreference rows change; other types, and null (for which instanceof is false), are
     * left alone. The default "1" means a missing key never matches "h_11". For a matching value,
     * the package is read from the key plus "_pkg", for example "someKey_pkg". Otherwise the
     * summary is the entry label for the current value, which is null when the value matches no
     * entry.
     */
    private void updateSummary(Preference preference) {

        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;

            //special check for values set to h_11 (app selection): show the app's label
            if (prefs.getString(preference.getKey(), "1").equals("h_11")) {
                preference.setSummary(getAppLabel(prefs.getString(preference.getKey() + "_pkg", "")));
            } else
                preference.setSummary(listPref.getEntry());
        }
    }



    /**
     * Resolves a package name to its visible label through PackageManager. An unknown package
     * returns "" instead of throwing, so callers can test for an empty label.
     */
    public String getAppLabel(String packageName) {
        final PackageManager pm = getPackageManager();

        String appName;

        try {
            appName = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appName = "";
        }
        return appName;
    }


    /**
     * This maps a stored action identifier to display text. App, shortcut and Tasker actions read
     * extra values stored under key with a suffix, for example "prefActDoublePressVolDown" +
     * "ActionApp_pkg". An identifier not listed here gets the picker's label.
     */
    public String getActionSummary(String actionName, String key) {

        // Starts empty so that any identifier not matched below, and any App, Shortcut or Tasker
        // lookup that yields "", reaches the fallback at the end.
        String actionSummary = "";
        if (actionName.equals("prefActionDisable"))
            actionSummary = getString(R.string.pref_disabled);
        else if (actionName.equals("prefActionEnable"))
            actionSummary = getString(R.string.pref_enabled);
        else if (actionName.equals("prefActionHome"))
            actionSummary = getString(R.string.pref_buttons_home);
        else if (actionName.equals("prefActionBack"))
            actionSummary = getString(R.string.pref_buttons_back);
        else if (actionName.equals("prefActionCam"))
            actionSummary = getString(R.string.pref_app_camera);
        else if (actionName.equals("prefActionApp"))
            actionSummary = getAppLabel(prefs.getString(key + "ActionApp_pkg", ""));
        else if (actionName.equals("prefActionShortcut"))
            actionSummary = prefs.getString(key + "ActionShortcut_name", "");
        else if (actionName.equals("prefActionMark"))
            actionSummary = getString(R.string.pref_notif_mark);
        else if (actionName.equals("prefActionCancel"))
            actionSummary = getString(R.string.pref_notif_cancel);
        else if (actionName.equals("prefActionCancelMark"))
            actionSummary = getString(R.string.pref_notif_cancelmark);
        else if (actionName.equals("prefActionDialer"))
            actionSummary = getString(R.string.pref_app_dialer);
        else if (actionName.equals("prefActionAssist"))
            actionSummary = getString(R.string.pref_goo_assist);
        else if (actionName.equals("prefActionAssistExtra"))
            actionSummary = getString(R.string.pref_goo_assist_extra);
        else if (actionName.equals("prefActionAssistLock"))
            actionSummary = getString(R.string.pref_goo_assist_lock);
        else if (actionName.equals("prefActionNow"))
            actionSummary = getString(R.string.pref_goo_now);
        else if (actionName.equals("prefActionTask"))
            actionSummary = getString(R.string.pref_sys_recent);
        else if (actionName.equals("prefActionPower"))
            actionSummary = getString(R.string.pref_sys_power);
        else if (actionName.equals("prefActionNotif"))
            actionSummary = getString(R.string.pref_sys_notif);
        else if (actionName.equals("prefActionSet"))
            actionSummary = getString(R.string.pref_sys_set);
        else if (actionName.equals("prefActionSplit"))
            actionSummary = getString(R.string.pref_tool_split);
        else if (actionName.equals("prefActionLast"))
            actionSummary = getString(R.string.pref_tool_lastapp);
        else if (actionName.equals("prefActionSilent"))
            actionSummary = getString(R.string.pref_tool_silent);
        else if (actionName.equals("prefActionRinger"))
            actionSummary = getString(R.string.pref_tool_ringer);
        else if (actionName.equals("prefActionFlash"))
            actionSummary = getString(R.string.pref_tool_flash);
        else if (actionName.equals("prefActionFullscreen"))
            actionSummary = getString(R.string.pref_tool_full);
        else if (actionName.equals("prefActionFullscreenCurrent"))
            actionSummary = getString(R.string.pref_tool_full_current);
        else if (actionName.equals("prefActionDrawer"))
            actionSummary = getString(R.string.pref_tool_drawer);
        else if (actionName.equals("prefActionRotate"))
            actionSummary = getString(R.string.pref_tool_rotate);
        else if (actionName.equals("prefActionHeadsup"))
            actionSummary = getString(R.string.pref_tool_heads);
        else if (actionName.equals("prefActionPlay"))
            actionSummary = getString(R.string.pref_tool_music_play);
        else if (actionName.equals("prefActionMusicNext"))
            actionSummary = getString(R.string.pref_tool_music_next);
        else if (actionName.equals("prefActionMusicPrev"))
            actionSummary = getString(R.string.pref_tool_music_prev);
        else if (actionName.equals("prefActionRingerIOS"))
            actionSummary = getString(R.string.pref_tool_ringer_ios);
        else if (actionName.equals("prefActionVolumeUp"))
            actionSummary = getString(R.string.pref_tool_volume_up);
        else if (actionName.equals("prefActionVolumeDown"))
            actionSummary = getString(R.string.pref_tool_volume_down);
        else if (actionName.equals("prefActionFlashStrong"))
            actionSummary = getString(R.string.pref_tool_flash_strong);
        else if (actionName.equals("prefActionScreen") || actionName.equals("prefActionScreenRoot"))
            actionSummary = getString(R.string.pref_screen);
        else if (actionName.equals("prefActionTasker"))
            actionSummary = prefs.getString(key + "TaskerTask", "");

        // Example: "prefActionApp" whose stored package is no longer installed gets "" from
        // getAppLabel, so the label comes from SettingsActions.actionLabel instead.
        if (actionSummary.isEmpty())
            actionSummary = SettingsActions.actionLabel(this, actionName, key);
        return actionSummary;
    }


    /**
     * Order matters here. The XML must be loaded before any findPreference call. The lock pass
     * needs prefs to be set already, which onCreate does first. refreshSummaries runs last so the
     * press rows show action summaries after the generic list pass.
     */
    public void setupPreferences() {
        addPreferencesFromResource(R.xml.remap_voldown);

        // Only top-level items are iterated here; updatePreferenceTree descends into categories
        // itself.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
            Preference preference = getPreferenceScreen().getPreference(i);
            updatePreferenceTree(preference);
        }

        //Handler for unlocked single_select press
        Preference singlePressPref = getPreferenceManager().findPreference("prefSinglePressUnlockedVolDown");
        // Each row is checked for null because the XML may not contain every key. A missing row
        // simply gets no handler.
        if (singlePressPref != null)
            singlePressPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // The TITLE extra names the preference key under which SettingsActions stores
                    // the chosen action. Here "prefActSinglePressVolDown" is the same key
                    // refreshSummaries reads for this row. Request code 77 is shared by all six
                    // pickers. onActivityResult only defers to super, and the new summary appears
                    // through onResume when this screen returns.
                    Intent actionWindow = new Intent(context, SettingsActions.class);
                    actionWindow.putExtra("android.intent.extra.TITLE", "prefActSinglePressVolDown");
                    startActivityForResult(actionWindow, 77);
                    return true;
                }
            });

        //Handler for unlocked double_select press
        Preference doublePressPref = getPreferenceManager().findPreference("prefDoublePressSelectVolDown");
        if (doublePressPref != null)
            doublePressPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent actionWindow = new Intent(context, SettingsActions.class);
                    actionWindow.putExtra("android.intent.extra.TITLE", "prefActDoublePressVolDown");
                    startActivityForResult(actionWindow, 77);
                    return true;
                }
            });
        //Handler for unlocked long_select press
        Preference longPressPref = getPreferenceManager().findPreference("prefLongPressSelectVolDown");
        if (longPressPref != null)
            longPressPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent actionWindow = new Intent(context, SettingsActions.class);
                    actionWindow.putExtra("android.intent.extra.TITLE", "prefActLongPressVolDown");
                    startActivityForResult(actionWindow, 77);
                    return true;
                }
            });

        //HANDLE LOCKED ACTIONS BELOW \/ \/ \/

        //Handler for locked single_select press
        Preference singlePressLockPref = getPreferenceManager().findPreference("prefSinglePressLockedNewVolDown");
        if (singlePressLockPref != null)
            singlePressLockPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent actionWindow = new Intent(context, SettingsActions.class);
                    actionWindow.putExtra("android.intent.extra.TITLE", "prefActSinglePressLockVolDown");
                    startActivityForResult(actionWindow, 77);
                    return true;
                }
            });

        //Handler for locked double_select press
        Preference doublePressLockPref = getPreferenceManager().findPreference("prefDoublePressSelectLockVolDown");
        if (doublePressLockPref != null)
            doublePressLockPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent actionWindow = new Intent(context, SettingsActions.class);
                    actionWindow.putExtra("android.intent.extra.TITLE", "prefActDoublePressLockVolDown");
                    startActivityForResult(actionWindow, 77);
                    return true;
                }
            });
        //Handler for locked long_select press
        Preference longPressLockPref = getPreferenceManager().findPreference("prefLongPressSelectLockVolDown");
        if (longPressLockPref != null)
            longPressLockPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent actionWindow = new Intent(context, SettingsActions.class);
                    actionWindow.putExtra("android.intent.extra.TITLE", "prefActLongPressLockVolDown");
                    startActivityForResult(actionWindow, 77);
                    return true;
                }
            });


        //Handler for unlocked double_long_select press
        Preference doubleLongPressPref = getPreferenceManager().findPreference("prefDoubleLongPressSelectVolDown");
        if (doubleLongPressPref != null)
            doubleLongPressPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent actionWindow = new Intent(context, SettingsActions.class);
                    actionWindow.putExtra("android.intent.extra.TITLE", "prefActDoubleLongPressVolDown");
                    startActivityForResult(actionWindow, 77);
                    return true;
                }
            });

        //Handler for locked double_long_select press
        Preference doubleLongPressLockPref = getPreferenceManager().findPreference("prefDoubleLongPressSelectLockVolDown");
        if (doubleLongPressLockPref != null)
            doubleLongPressLockPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent actionWindow = new Intent(context, SettingsActions.class);
                    actionWindow.putExtra("android.intent.extra.TITLE", "prefActDoubleLongPressLockVolDown");
                    startActivityForResult(actionWindow, 77);
                    return true;
                }
            });

        // The single-press rows are never locked. Only the six double, long and double-long rows
        // are passed to markProItemsLocked.
        if (!isProUnlocked()) {
            markProItemsLocked();
        }


        refreshSummaries();

    }

    /**
     * Each row reads its action name with a default, then sets the row summary through
     * getActionSummary. The second argument is the same stored key, so App, Shortcut and Tasker
     * extras are found under it. Both single-press rows default to "prefActionVolumeDown"; the
     * other six default to "prefActionDisable". A key that was never written therefore shows the
     * enabled volume-down label for single press and the disabled label elsewhere.
     */
    public void refreshSummaries() {

        //Refresh summary for single_press action
        String actionValue = prefs.getString("prefActSinglePress" + "VolDown", "prefActionVolumeDown");

        if (findPreference("prefSinglePressUnlocked" + "VolDown") != null)
            findPreference("prefSinglePressUnlocked" + "VolDown").setSummary(getActionSummary(actionValue, "prefActSinglePress" + "VolDown"));

        //Refresh summary for single_press action LOCKED
        actionValue = prefs.getString("prefActSinglePressLock" + "VolDown", "prefActionVolumeDown");
        if (findPreference("prefSinglePressLockedNew" + "VolDown") != null)
            findPreference("prefSinglePressLockedNew" + "VolDown").setSummary(getActionSummary(actionValue, "prefActSinglePressLock" + "VolDown"));

        //Refresh summary for double_press action
        actionValue = prefs.getString("prefActDoublePress" + "VolDown", "prefActionDisable");
        if (findPreference("prefDoublePressSelect" + "VolDown") != null)
            findPreference("prefDoublePressSelect" + "VolDown").setSummary(getActionSummary(actionValue, "prefActDoublePress" + "VolDown"));

        //Refresh summary for long_press action
        actionValue = prefs.getString("prefActLongPress" + "VolDown", "prefActionDisable");
        if (findPreference("prefLongPressSelect" + "VolDown") != null)
            findPreference("prefLongPressSelect" + "VolDown").setSummary(getActionSummary(actionValue, "prefActLongPress" + "VolDown"));

        //Refresh summary for double_long_press action
        actionValue = prefs.getString("prefActDoubleLongPress" + "VolDown", "prefActionDisable");
        if (findPreference("prefDoubleLongPressSelect" + "VolDown") != null)
            findPreference("prefDoubleLongPressSelect" + "VolDown").setSummary(getActionSummary(actionValue, "prefActDoubleLongPress" + "VolDown"));

        //Refresh summary for double_press action LOCKED
        actionValue = prefs.getString("prefActDoublePressLock" + "VolDown", "prefActionDisable");
        if (findPreference("prefDoublePressSelectLock" + "VolDown") != null)
            findPreference("prefDoublePressSelectLock" + "VolDown").setSummary(getActionSummary(actionValue, "prefActDoublePressLock" + "VolDown"));

        //Refresh summary for long_press action LOCKED
        actionValue = prefs.getString("prefActLongPressLock" + "VolDown", "prefActionDisable");
        if (findPreference("prefLongPressSelectLock" + "VolDown") != null)
            findPreference("prefLongPressSelectLock" + "VolDown").setSummary(getActionSummary(actionValue, "prefActLongPressLock" + "VolDown"));

        //Refresh summary for double_long_press action LOCKED
        actionValue = prefs.getString("prefActDoubleLongPressLock" + "VolDown", "prefActionDisable");
        if (findPreference("prefDoubleLongPressSelectLock" + "VolDown") != null)
            findPreference("prefDoubleLongPressSelectLock" + "VolDown").setSummary(getActionSummary(actionValue, "prefActDoubleLongPressLock" + "VolDown"));

    }


    /**
     * Returns true only when the boolean stored under the key "100" is true. A missing key counts
     * as false.
     */
    public Boolean isProUnlocked() {
        //Check if pro is unlocked
        Boolean isUnlocked = false;
        if (prefs.getBoolean("100", false))
            isUnlocked = true;

        return isUnlocked;
    }

    /**
     * Disabling a row stops Preference from firing its click listener, so the picker cannot open.
     * The list touch listener in onCreate is the only response to a tap on these rows. The icon
     * marks each locked row visually.
     */
    public void markProItemsLocked() {
        //Mark pro settings as such
        if (findPreference("prefDoublePressSelect" + "VolDown") != null)
            findPreference("prefDoublePressSelect" + "VolDown").setEnabled(false);
        if (findPreference("prefDoublePressSelect" + "VolDown") != null)
            findPreference("prefDoublePressSelect" + "VolDown").setIcon(R.drawable.pro_item_bl);

        if (findPreference("prefLongPressSelect" + "VolDown") != null)
            findPreference("prefLongPressSelect" + "VolDown").setEnabled(false);
        if (findPreference("prefLongPressSelect" + "VolDown") != null)
            findPreference("prefLongPressSelect" + "VolDown").setIcon(R.drawable.pro_item_bl);

        if (findPreference("prefDoublePressSelectLock" + "VolDown") != null)
            findPreference("prefDoublePressSelectLock" + "VolDown").setEnabled(false);
        if (findPreference("prefDoublePressSelectLock" + "VolDown") != null)
            findPreference("prefDoublePressSelectLock" + "VolDown").setIcon(R.drawable.pro_item_bl);

        if (findPreference("prefLongPressSelectLock" + "VolDown") != null)
            findPreference("prefLongPressSelectLock" + "VolDown").setEnabled(false);
        if (findPreference("prefLongPressSelectLock" + "VolDown") != null)
            findPreference("prefLongPressSelectLock" + "VolDown").setIcon(R.drawable.pro_item_bl);

        if (findPreference("prefDoubleLongPressSelect" + "VolDown") != null)
            findPreference("prefDoubleLongPressSelect" + "VolDown").setEnabled(false);
        if (findPreference("prefDoubleLongPressSelect" + "VolDown") != null)
            findPreference("prefDoubleLongPressSelect" + "VolDown").setIcon(R.drawable.pro_item_bl);

        if (findPreference("prefDoubleLongPressSelectLock" + "VolDown") != null)
            findPreference("prefDoubleLongPressSelectLock" + "VolDown").setEnabled(false);
        if (findPreference("prefDoubleLongPressSelectLock" + "VolDown") != null)
            findPreference("prefDoubleLongPressSelectLock" + "VolDown").setIcon(R.drawable.pro_item_bl);

    }


    /**
     * No result data is read. The picker's choice reaches this screen through shared preferences,
     * and refreshSummaries in onResume displays it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prefs must be assigned before setupPreferences, because updateSummary, refreshSummaries
        // and isProUnlocked all read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        // The click handlers and dialogs use this stored reference as their Context.
        context = this;

        notificationManager = (NotificationManager ) getSystemService(Context.NOTIFICATION_SERVICE);

        // Below API 21 the action bar gets the app colour and a transparent icon. Newer versions
        // keep their themed bar.
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
            getActionBar().setIcon(android.R.color.transparent);
        }

        //Enable back button in actionbar
        getActionBar().setDisplayHomeAsUpEnabled(true);




        // This code is for inset divider in PreferenceActivity
        final ListView lv = this.getListView();
        // getListView can return null here, so the divider and touch handling are applied only
        // when a list exists.
        if(lv!=null) {
            lv.setDivider(getResources().getDrawable(R.drawable.divider_pref));

            // A 10 dp threshold converted to pixels. On a display with density 3.0 it becomes 30
            // px, so a finger drifting more than 30 px on either axis is treated as a scroll, not
            // a tap.
            final int CANCEL_CLICK_MARGIN = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            lv.setOnTouchListener(new View.OnTouchListener() {
                // Reset on each ACTION_DOWN and cleared by too much movement or a cancel. A tap
                // counts only if the gesture ends with this still true.
                public boolean allowClick = true;
                float startY, startX;

                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        allowClick = true;
                        startX = event.getX();
                        startY = event.getY();

                    } else if(event.getAction() == MotionEvent.ACTION_UP && allowClick) {
                        //Check if locked func was pressed and show dialog with link
                        int position = lv.pointToPosition((int)event.getX(), (int)event.getY());
                        // The row under the lift point is taken from the adapter. In a
                        // PreferenceActivity list, the adapter items are the Preference objects.
                        Preference selectedPref = (Preference)lv.getAdapter().getItem(position);

                        // The dialog appears only for a disabled row while the flag is unset, and
                        // only for the same six keys that markProItemsLocked disables. An enabled
                        // row gets its normal click handling instead.
                        if(selectedPref!=null && !selectedPref.isEnabled() && !isProUnlocked() &&
                                (selectedPref.getKey().equals("prefDoublePressSelectVolDown")
                                        || selectedPref.getKey().equals("prefLongPressSelectVolDown")
                                        || selectedPref.getKey().equals("prefDoublePressSelectLockVolDown")
                                        || selectedPref.getKey().equals("prefLongPressSelectLockVolDown")
                                        || selectedPref.getKey().equals("prefDoubleLongPressSelectVolDown")
                                        || selectedPref.getKey().equals("prefDoubleLongPressSelectLockVolDown")
                                )) {
                            RemapUtils.showProDialog(SettingsButtonVolumeDown.this, context, selectedPref.getTitle().toString(), false);
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (Math.abs(event.getY() - startY) > CANCEL_CLICK_MARGIN ||
                                Math.abs(event.getX() - startX) > CANCEL_CLICK_MARGIN) {
                            allowClick = false;
                        }
                    } else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
                        allowClick = false;
                    }

                    // Returning false leaves the event unconsumed, so the ListView still scrolls
                    // and dispatches clicks as usual.
                    return false;
                }
            });
        }

        setupPreferences();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //respond actionbar back button tap (preferences)
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Treats the action bar Up arrow like Back by closing this activity. Any other
                // item is handled by the superclass.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so onSharedPreferenceChanged runs only while
        // this screen is in the foreground.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens before refreshSummaries, so changes made later while visible are
        // caught by the listener. Changes made while paused are picked up by the full refresh.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        refreshSummaries();
    }

    /**
     * The tips dialog appears only when the changed key is prefVolDownLockEnabled or
     * prefVolUpLockEnabled and its new stored value is true. Turning either off shows nothing.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        //Update pref summary

        if (!key.equals("prefVolDownUnlockEnabled") && !key.equals("prefVolUpUnlockEnabled"))
            if ((key.equals("prefVolDownLockEnabled")  || key.equals("prefVolUpLockEnabled")) && prefs.getBoolean(key, false))
                RemapUtils.showMessageDialog(context, getResources().getString(R.string.pref_tips), getResources().getString(R.string.pref_lock_vol));


        // findPreference returns null for keys not on this screen, such as the action keys the
        // picker writes. updateSummary then does nothing, and those rows are refreshed by
        // refreshSummaries on resume.
        updateSummary(findPreference(key));
    }
}
