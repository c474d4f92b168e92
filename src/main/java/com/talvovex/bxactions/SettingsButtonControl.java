/*
 * A settings screen that lets the user pick an action for each press gesture of a hardware button,
 * in both unlocked and locked states. onCreate loads the default shared preferences, records
 * USB-charging state from the battery broadcast, installs a touch listener on the list and then
 * calls rebuildPreferences. rebuildPreferences picks one of several XML layouts from RemapUtils
 * checks, wires every gesture row to open SettingsActions, and fills row summaries through
 * refreshSummaries and getActionLabel. Summaries are refreshed again in onResume and per key while
 * the change listener is registered. Permission results copy an asset file to public storage, and
 * one of them also marks the screen unlocked and rebuilds it.
 */
package com.talvovex.bxactions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Registers itself as the change listener for its own default shared preferences only between
 * onResume and onPause. The fields below are shared by the lifecycle callbacks, the battery
 * receiver, the timers and the row click handlers.
 */
public class SettingsButtonControl extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Read once when the class loads; onCreate uses it to style the action bar on releases before
     * Lollipop.
     */
    private static final int sdkInt = Build.VERSION.SDK_INT;

    /**
     * Taken from this class's own package when the class loads, so it follows the package
     * declaration above.
     */
    public static final String packageName = SettingsButtonControl.class.getPackage().getName();

    static {
        new StringBuilder().append(packageName).append(".pro");
    }

    /**
     * A non-static inner class, so it can write the activity's usbCharging field directly. It
     * calls onPowerStateChanged only on a real transition: unplugging from USB takes usbCharging
     * from true to false and fires once, while later battery-level broadcasts with the same plug
     * state change nothing.
     */
    public class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean uc = isUsbCharging(intent);
            if (usbCharging != uc) {
                usbCharging = uc;
                onPowerStateChanged();
            }
        }
    }

    /**
     * Set to this in onCreate; the timers, dialogs and click listeners read it, so none of them
     * may run before onCreate.
     */
    private Context context;

    public SettingsButtonControl() {
        SettingsButtonControl.class.getPackage().getName();
    }

    /**
     * A single editor created in onCreate and reused by markUnlocked for each write.
     */
    SharedPreferences.Editor editor;

    SharedPreferences prefs;
    BatteryReceiver batteryReceiver;

	/**
	 * The sticky battery broadcast returned when registerReceiver is called with a null receiver;
	 * it holds the battery state as of onCreate.
	 */
	Intent batteryIntent;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, where the list view may be touched.
     */
    final Handler handler = new Handler();

    /**
     * Filled from Intent.EXTRA_TITLE in onCreate; it stays empty when the launching intent has no
     * extras.
     */
    String title = "";


    /**
     * These must match the request codes passed when permissions are requested. The first shows a
     * message and then extracts the file; the second extracts the file and marks the screen
     * unlocked.
     */
    int pcPermissionRequest = 4422;
    int unlockPermissionRequest = 4423;

    /**
     * Boolean preference that markUnlocked sets to true before it rebuilds the list.
     */
    String unlockedKey = "prefUnlockedPC_012";

    /**
     * Appended to every gesture and action key. Because it is empty here, the keys are used as
     * written, for example "prefActLongPress".
     */
    String keySuffix = "";

	/**
	 * Seeded in onCreate from the sticky battery intent and afterwards updated only by
	 * BatteryReceiver.
	 */
	boolean usbCharging = false;

    // relaunches this screen as soon as developer settings are enabled, or after one minute
    CountDownTimer devTimer = new CountDownTimer(60000L, 200L) {
        @Override
        public void onFinish() {
            relaunchSelf();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Polled on each 200 ms tick, so a change is noticed within about a fifth of a second.
            if (RemapUtils.isDevSettingsEnabled(context)) {
                relaunchSelf();
                // Cancelling stops further ticks and keeps onFinish from relaunching the screen a
                // second time.
                cancel();
            }
        }
    };

    // relaunches this screen as soon as USB debugging is enabled, or after one minute
    CountDownTimer debugTimer = new CountDownTimer(60000L, 200L) {
        @Override
        public void onFinish() {
            relaunchSelf();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (RemapUtils.isAdbEnabled(context)) {
                relaunchSelf();
                // Same reason as in devTimer: without the cancel, onFinish would relaunch the
                // screen again when the minute ends.
                cancel();
            }
        }
    };

    /**
     * Copies in 1 KB chunks until read returns -1 at end of stream, writing only the bytes
     * actually read. Both streams are closed here, so callers must not use them afterwards.
     */
    private void copyStream(InputStream is, OutputStream os) {
        try {
            byte[] buffer = new byte[1024];
            int r;
            while ((r = is.read(buffer)) > 0) {
                os.write(buffer, 0, r);
            }
            is.close();
            os.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Recurses through PreferenceCategory groups so rows nested inside categories also get
     * summaries. Every other item, including a nested PreferenceScreen, is handed to updateSummary
     * as a single row.
     */
    private void updateSummaries(Preference p) {

        if (p instanceof PreferenceCategory) {
            PreferenceCategory pCat = (PreferenceCategory) p;
            for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                updateSummaries(pCat.getPreference(i));
            }
        } else {
            updateSummary(p);
        }
    }

    /**
     * Only ListPreference rows change. A null argument, such as findPreference returning null in
     * onSharedPreferenceChanged, fails the instanceof test and is ignored.
     */
    private void updateSummary(Preference p) {
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            // An unset key reads as "1", so a row with no stored value still resolves to an entry
            // if "1" is one of its values.
            String v = prefs.getString(p.getKey(), "1");

            // an app was picked: show its label
            if (v.equals("h_11")) {
                // The chosen package is stored under the row key plus "_pkg"; if it is missing or
                // not installed, getAppLabel yields an empty summary.
                p.setSummary(getAppLabel(prefs.getString(p.getKey() + "_pkg", "")));
            } else {
                // getEntry returns the display text whose position matches the stored value in the
                // entry values.
                p.setSummary(listPref.getEntry());
            }
        }
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP brings an existing instance of this screen to the front
     * instead of stacking a new copy on the back stack.
     */
    public void relaunchSelf() {
        Intent intent = new Intent(context, SettingsButtonControl.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

    }

    /**
     * Copies the bundled asset "unlock" to bxActions.exe in the public "bxActions" folder,
     * creating the folder first, and then deletes the file with the older name. It writes to
     * shared storage, which is why it is called only after a storage permission is granted.
     */
    public void extractUnlockFile() {
        File directory = Environment
                .getExternalStoragePublicDirectory("/bxActions/");
        if (!directory.exists()) {
            // The result of mkdirs is not checked; if the folder cannot be created, opening the
            // output stream throws and the catch below logs it.
            directory.mkdirs();
        }
        InputStream is = null;
        OutputStream os = null;

        File file = new File(directory, "bxActions.exe");

        try {
            is = getAssets().open("unlock");
            os = new FileOutputStream(file);

            // copyStream closes both streams, so nothing needs closing after this call.
            copyStream(is, os);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        File fileOld = new File(directory, "Activate Control Mode.exe"); // old unlock file
        if (fileOld.exists()) {
            try {
                fileOld.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Disables seven gesture rows and gives them the pro icon. Each key is checked for null
     * because the layout chosen in rebuildPreferences may omit some rows. The keys are used
     * without keySuffix, so they match the suffixed keys used elsewhere only while keySuffix is
     * empty.
     */
    public void lockProPreferences() {
        if (findPreference("prefDoublePressSelect") != null) {
            findPreference("prefDoublePressSelect").setEnabled(false);
        }
        if (findPreference("prefDoublePressSelect") != null) {
            findPreference("prefDoublePressSelect").setIcon(R.drawable.pro_item_bl);
        }

        if (findPreference("prefLongPressSelect") != null) {
            findPreference("prefLongPressSelect").setEnabled(false);
        }
        if (findPreference("prefLongPressSelect") != null) {
            findPreference("prefLongPressSelect").setIcon(R.drawable.pro_item_bl);
        }

        if (findPreference("prefDoubleLongPressSelect") != null) {
            findPreference("prefDoubleLongPressSelect").setEnabled(false);
        }
        if (findPreference("prefDoubleLongPressSelect") != null) {
            findPreference("prefDoubleLongPressSelect").setIcon(R.drawable.pro_item_bl);
        }

        if (findPreference("prefSinglePressLockedNew") != null) {
            findPreference("prefSinglePressLockedNew").setEnabled(false);
        }
        if (findPreference("prefSinglePressLockedNew") != null) {
            findPreference("prefSinglePressLockedNew").setIcon(R.drawable.pro_item_bl);
        }

        if (findPreference("prefDoublePressSelectLock") != null) {
            findPreference("prefDoublePressSelectLock").setEnabled(false);
        }
        if (findPreference("prefDoublePressSelectLock") != null) {
            findPreference("prefDoublePressSelectLock").setIcon(R.drawable.pro_item_bl);
        }

        if (findPreference("prefLongPressSelectLock") != null) {
            findPreference("prefLongPressSelectLock").setEnabled(false);
        }
        if (findPreference("prefLongPressSelectLock") != null) {
            findPreference("prefLongPressSelectLock").setIcon(R.drawable.pro_item_bl);
        }

        if (findPreference("prefDoubleLongPressSelectLock") != null) {
            findPreference("prefDoubleLongPressSelectLock").setEnabled(false);
        }
        if (findPreference("prefDoubleLongPressSelectLock") != null) {
            findPreference("prefDoubleLongPressSelectLock").setIcon(R.drawable.pro_item_bl);
        }

    }

    /**
     * Returns an empty string when the package is not installed or the name is empty, because
     * NameNotFoundException is caught and lbl keeps its initial value.
     */
    public String getAppLabel(String pkgName) {
        PackageManager pm = getPackageManager();
        String lbl = "";
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(pkgName, 0);
            lbl = pm.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return lbl;
    }

    /**
     * Maps a stored action id to its display text. Other ids get the picker's label. For app,
     * shortcut and Tasker actions the text comes from extra preferences stored under the given key
     * plus a fixed suffix, so those keys must follow the same naming as in the action picker.
     */
    public String getActionLabel(String actStr, String key) {
        // An empty string doubles as "no label found" for the fallback at the end. The ids are
        // compared exactly, so any unknown or differently cased id falls through every branch.
        String aLabel = "";
        if (actStr.equals("prefActionDisable"))
            aLabel = getString(R.string.pref_disabled);
        else if (actStr.equals("prefActionEnable"))
            aLabel = getString(R.string.pref_enabled);
        else if (actStr.equals("prefActionHome"))
            aLabel = getString(R.string.pref_buttons_home);
        else if (actStr.equals("prefActionBack"))
            aLabel = getString(R.string.pref_buttons_back);
        else if (actStr.equals("prefActionCam"))
            aLabel = getString(R.string.pref_app_camera);
        else if (actStr.equals("prefActionApp"))
            aLabel = getAppLabel(prefs.getString(key + "ActionApp_pkg", ""));
        else if (actStr.equals("prefActionShortcut"))
            aLabel = prefs.getString(key + "ActionShortcut_name", "");
        else if (actStr.equals("prefActionDialer"))
            aLabel = getString(R.string.pref_app_dialer);
        else if (actStr.equals("prefActionAssist"))
            aLabel = getString(R.string.pref_goo_assist);
        else if (actStr.equals("prefActionAssistExtra"))
            aLabel = getString(R.string.pref_goo_assist_extra);
        else if (actStr.equals("prefActionAssistLock"))
            aLabel = getString(R.string.pref_goo_assist_lock);
        else if (actStr.equals("prefActionNow"))
            aLabel = getString(R.string.pref_goo_now);
        else if (actStr.equals("prefActionTask"))
            aLabel = getString(R.string.pref_sys_recent);
        else if (actStr.equals("prefActionPower"))
            aLabel = getString(R.string.pref_sys_power);
        else if (actStr.equals("prefActionNotif"))
            aLabel = getString(R.string.pref_sys_notif);
        else if (actStr.equals("prefActionSet"))
            aLabel = getString(R.string.pref_sys_set);
        else if (actStr.equals("prefActionMark"))
            aLabel = getString(R.string.pref_notif_mark);
        else if (actStr.equals("prefActionCancel"))
            aLabel = getString(R.string.pref_notif_cancel);
        else if (actStr.equals("prefActionCancelMark"))
            aLabel = getString(R.string.pref_notif_cancelmark);
        else if (actStr.equals("prefActionOnehandDown"))
            aLabel = getString(R.string.pref_tool_onehand);
        else if (actStr.equals("prefActionOnehand"))
            aLabel = getString(R.string.pref_tool_onehand);
        else if (actStr.equals("prefActionScreenOnOff"))
            aLabel = getString(R.string.pref_tool_screenoff);
        else if (actStr.equals("prefActionSplit"))
            aLabel = getString(R.string.pref_tool_split);
        else if (actStr.equals("prefActionLast"))
            aLabel = getString(R.string.pref_tool_lastapp);
        else if (actStr.equals("prefActionSilent"))
            aLabel = getString(R.string.pref_tool_silent);
        else if (actStr.equals("prefActionRinger"))
            aLabel = getString(R.string.pref_tool_ringer);
        else if (actStr.equals("prefActionRingerSound"))
            aLabel = getString(R.string.pref_tool_ringer_sound);
        else if (actStr.equals("prefActionRingerVibrate"))
            aLabel = getString(R.string.pref_tool_ringer_vibrate);
        else if (actStr.equals("prefActionFlash"))
            aLabel = getString(R.string.pref_tool_flash);
        else if (actStr.equals("prefActionFullscreen"))
            aLabel = getString(R.string.pref_tool_full);
        else if (actStr.equals("prefActionFullscreenCurrent"))
            aLabel = getString(R.string.pref_tool_full_current);
        else if (actStr.equals("prefActionDrawer"))
            aLabel = getString(R.string.pref_tool_drawer);
        else if (actStr.equals("prefActionRotate"))
            aLabel = getString(R.string.pref_tool_rotate);
        else if (actStr.equals("prefActionHeadsup"))
            aLabel = getString(R.string.pref_tool_heads);
        else if (actStr.equals("prefActionPlay"))
            aLabel = getString(R.string.pref_tool_music_play);
        else if (actStr.equals("prefActionMusicNext"))
            aLabel = getString(R.string.pref_tool_music_next);
        else if (actStr.equals("prefActionMusicPrev"))
            aLabel = getString(R.string.pref_tool_music_prev);
        else if (actStr.equals("prefActionRingerIOS"))
            aLabel = getString(R.string.pref_tool_ringer_ios);
        else if (actStr.equals("prefActionVolumeUp"))
            aLabel = getString(R.string.pref_tool_volume_up);
        else if (actStr.equals("prefActionVolumeDown"))
            aLabel = getString(R.string.pref_tool_volume_down);
        else if (actStr.equals("prefActionFlashStrong"))
            aLabel = getString(R.string.pref_tool_flash_strong);

        //root

        else if (actStr.equals("prefActionScreen") || actStr.equals("prefActionScreenRoot"))
            aLabel = getString(R.string.pref_screen);

        //tasker
        else if (actStr.equals("prefActionTasker"))
            aLabel = prefs.getString(key + "TaskerTask", "");
        // The fallback also catches matched ids whose lookup came back empty. For example,
        // "prefActionApp" with an uninstalled package gets "" from getAppLabel and is then
        // labelled by SettingsActions.actionLabel.
        if (aLabel.isEmpty())
            aLabel = SettingsActions.actionLabel(this, actStr, key);
        return aLabel;
    }

    /**
     * Only request codes 200 and 201 are handled here; results from the action picker (code 77) do
     * nothing, because onResume refreshes the summaries when this screen returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200) {
            devTimer.cancel();
        } else if (requestCode == 201) {
            debugTimer.cancel();
        }
    }

    public void markUnlocked() {
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so
        // the rebuild below already sees the new value.
        editor.putBoolean(unlockedKey, true);
        editor.apply();

        rebuildPreferences();
        onPowerStateChanged();

        // The 300 ms delay lets the rebuilt list lay out its new rows before scrolling; getCount()
        // - 1 is the index of the last row.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            getListView().smoothScrollToPosition(getListView().getCount() - 1); // scroll to bottom of list
            }
        }, 300);

    }

    public Boolean isLocked() {
        prefs.getBoolean("100", false);
        return true;
    }

    /**
     * Both conditions must hold: the status is charging or full, and the plug is USB. Charging
     * from an AC charger gives false, and USB plugged in while discharging also gives false.
     * Missing extras default to -1, which matches neither.
     */
    public boolean isUsbCharging(Intent batteryIntent) {
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL);

        int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        return isCharging && (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prefs, editor and context are set before anything else because rebuildPreferences, the
        // timers and the listeners all read them.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        context = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString(Intent.EXTRA_TITLE,"");
        }

        // On releases before Lollipop the action bar is tinted with the app color and its icon is
        // hidden.
        if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
            getActionBar().setIcon(android.R.color.transparent);
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Passing a null receiver only returns the current sticky battery broadcast, which gives
        // usbCharging a starting value before any broadcast arrives. The real receiver registered
        // next is unregistered in onDestroy.
        batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        usbCharging = isUsbCharging(batteryIntent);
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, filter);

        ListView lv = getListView();
        if (lv != null) {
            lv.setDivider(getResources().getDrawable(R.drawable.divider_pref));

            // Converts 10 dp to pixels; on a screen with density 3.0 this gives 30 px.
            final int touchSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, getResources().getDisplayMetrics());

            // Returning false from onTouch lets the list keep scrolling and clicking as usual. The
            // listener only watches for taps on disabled rows, which receive no click events of
            // their own.
            lv.setOnTouchListener(new View.OnTouchListener() {
                boolean isClick = true; //set to false when scrollling happens
                float clickX,clickY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction()==MotionEvent.ACTION_DOWN) {
                        isClick = true;
                        clickX = event.getX();
                        clickY = event.getY();
                    } else if (event.getAction()==MotionEvent.ACTION_UP && isClick) {
                        //handle clicking listView here

                        int pos = lv.pointToPosition((int) event.getX(), (int) event.getY());
                        Preference selectedPref = (Preference) lv.getAdapter().getItem(pos);

                        // Enabled rows are handled by their own click listeners, so only disabled
                        // gesture rows can open the pro dialog.
                        if (selectedPref!=null && !selectedPref.isEnabled() && !isLocked()) {
                            if (selectedPref.getKey().equals("prefDoublePressSelect") ||
                                    selectedPref.getKey().equals("prefLongPressSelect") ||
                                    selectedPref.getKey().equals("prefSinglePressLockedNew") ||
                                    selectedPref.getKey().equals("prefDoublePressSelectLock") ||
                                    selectedPref.getKey().equals("prefLongPressSelectLock") ||
                                    selectedPref.getKey().equals("prefDoubleLongPressSelect") ||
                                    selectedPref.getKey().equals("prefDoubleLongPressSelectLock")
                                    ) {
                                // The dialog is titled with the tapped row's own title.
                                RemapUtils.showProDialog(SettingsButtonControl.this,context, selectedPref.getTitle().toString(), false);
                            }
                        }
                    } else if (event.getAction()==MotionEvent.ACTION_MOVE) {
                        float moveX = event.getX();
                        float moveY = event.getY();
                        // Moving past the slop on either axis turns the gesture into a scroll.
                        // With a 30 px slop, a 31 px vertical drag means no dialog appears when
                        // the finger lifts.
                        if (Math.abs(moveY - clickY) > touchSlop || Math.abs(moveX - clickX) > touchSlop) {
                            isClick = false;
                        }
                    } else if (event.getAction()==MotionEvent.ACTION_CANCEL) {
                        // A cancel, sent for example when the list takes over the touch to scroll,
                        // also suppresses the tap.
                        isClick = false;
                    }

                    return false;
                }
            });
        }

        // Runs last, once the preferences, context and battery state it depends on are in place.
        this.rebuildPreferences();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registerReceiver call in onCreate; the receiver stays registered while
        // the activity is stopped.
        unregisterReceiver(batteryReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // app icon in action bar clicked; go home

        if (item.getItemId()==android.R.id.home) {
            // finish returns to whatever screen is beneath this one rather than building a new
            // up-navigation stack.
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume. Changes made while the action picker is in
        // front are therefore not handled here, which is why onResume refreshes every summary.
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == pcPermissionRequest) {
            // A single permission is expected. A denial, or an empty result from a cancelled
            // request, does nothing.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                RemapUtils.showMessageDialog(context, this.getResources().getString(R.string.pref_control_title),
                        this.getResources().getString(R.string.pref_control_pc2));

                extractUnlockFile();
            }
        } else if (requestCode == unlockPermissionRequest) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The file is written before markUnlocked so that it already exists when the list
                // is rebuilt.
                extractUnlockFile();
                markUnlocked();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        // Picks up any action chosen in SettingsActions while the change listener was
        // unregistered.
        onPowerStateChanged();
        refreshSummaries(keySuffix);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // This updates only ListPreference rows. Gesture-row summaries are built by
        // refreshSummaries, and keys with no matching row return null, which updateSummary
        // ignores.
        updateSummary(findPreference(key));
    }

    public void onPowerStateChanged() {
    }

    /**
     * Each gesture's action is stored under "prefAct..." + keySuffix, and it is shown on the row keyed
     * by the matching "...Select..." + keySuffix. The defaults: the unlocked single press shows the
     * extra-assist action, and every other gesture shows disable.
     */
    public void refreshSummaries(String keySuffix) {

        String action = prefs.getString("prefAct" + keySuffix, "prefActionAssistExtra");

        if (findPreference("prefSinglePressUnlocked" + keySuffix) != null) {
            findPreference("prefSinglePressUnlocked" + keySuffix).setSummary(
                    getActionLabel(action, "prefAct" + keySuffix));

        }

        // The locked single press has its own key "prefActLock" and defaults to disable, unlike
        // the unlocked single press read above.
        action = prefs.getString("prefActLock" + keySuffix, "prefActionDisable");

        if (!isLocked() && findPreference("prefSinglePressLockedNew" + keySuffix) != null) {
            findPreference("prefSinglePressLockedNew" + keySuffix)
                    .setSummary(
                            getString(R.string.pref_action_unlocked));
        }

        if (findPreference("prefSinglePressLockedNew" + keySuffix) != null) {
            findPreference("prefSinglePressLockedNew" + keySuffix)
                    .setSummary(
                            getActionLabel(action, "prefActLock" + keySuffix));

        }

        // Each block below passes getActionLabel the same key it reads from, so extras are found
        // beside it. For example, an app picked for a double press is looked up under
        // "prefActDoublePress" + "ActionApp_pkg".
        action = prefs.getString("prefActDoublePress" + keySuffix, "prefActionDisable");

        if (findPreference("prefDoublePressSelect" + keySuffix) != null) {
            findPreference("prefDoublePressSelect" + keySuffix).setSummary(
                    getActionLabel(action, "prefActDoublePress" + keySuffix));

        }

        action = prefs.getString("prefActLongPress" + keySuffix, "prefActionDisable");
        if (findPreference("prefLongPressSelect" + keySuffix) != null) {
            findPreference("prefLongPressSelect" + keySuffix).setSummary(
                    getActionLabel(action, "prefActLongPress" + keySuffix));
        }

        action = prefs.getString("prefActDoubleLongPress" + keySuffix, "prefActionDisable");
        if (findPreference("prefDoubleLongPressSelect" + keySuffix) != null) {
            findPreference("prefDoubleLongPressSelect" + keySuffix).setSummary(
                    getActionLabel(action, "prefActDoubleLongPress" + keySuffix));
        }

        action = prefs.getString("prefActDoublePressLock" + keySuffix, "prefActionDisable");

        if (findPreference("prefDoublePressSelectLock" + keySuffix) != null) {
            findPreference("prefDoublePressSelectLock" + keySuffix).setSummary(
                    getActionLabel(action, "prefActDoublePressLock" + keySuffix));

        }

        action = prefs.getString("prefActLongPressLock" + keySuffix, "prefActionDisable");
        if (findPreference("prefLongPressSelectLock" + keySuffix) != null) {
            findPreference("prefLongPressSelectLock" + keySuffix).setSummary(
                    getActionLabel(action, "prefActLongPressLock" + keySuffix));
        }

        action = prefs.getString("prefActDoubleLongPressLock" + keySuffix, "prefActionDisable");
        if (findPreference("prefDoubleLongPressSelectLock" + keySuffix) != null) {
            findPreference("prefDoubleLongPressSelectLock" + keySuffix).setSummary(
                    getActionLabel(action, "prefActDoubleLongPressLock" + keySuffix));
        }



    }

    /**
     * Rebuilds the whole list from XML. It is called at creation and after unlocking, so the
     * layout follows the current permission and version checks.
     */
    public void rebuildPreferences() {

        PreferenceScreen preferenceScreen = this.getPreferenceScreen();
        if (preferenceScreen != null) {
            // removeAll is needed because addPreferencesFromResource appends to the existing
            // screen; without it every rebuild would duplicate all rows.
            preferenceScreen.removeAll();
        }

        // The first matching branch wins: canRemap first, then the permission checks combined with
        // each Bixby version check, then the version checks alone. Two different branches load
        // remap_bixby_full.
        if (RemapUtils.canRemap(context)) {
            addPreferencesFromResource(R.xml.remap_bixby_full);
        } else if (RemapUtils.hasRemapPermissions(this) && RemapUtils.isBixbyVersion2033(context)) {
            addPreferencesFromResource(R.xml.remap_bixby_full_21);
        } else if (RemapUtils.hasRemapPermissions(this) && RemapUtils.isBixbyVersion2000(context)) {
            addPreferencesFromResource(R.xml.remap_bixby_full_2);
        } else if (RemapUtils.hasRemapPermissions(this)) {
            addPreferencesFromResource(R.xml.remap_bixby_full);
        } else if (RemapUtils.isBixbyVersion2000(context)) {
            addPreferencesFromResource(R.xml.remap_bixby_2);
        } else {
            addPreferencesFromResource(R.xml.remap_bixby_1);
        }

        title.equals("");

        // Walks only the top-level items; updateSummaries handles the recursion into categories.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            updateSummaries(getPreferenceScreen().getPreference(i));
        }

        // Every gesture row opens SettingsActions with EXTRA_TITLE set to the preference key where
        // the picked action is stored, the same key refreshSummaries later reads. All rows share
        // request code 77, whose result is not read; returning true marks the click as handled.
        Preference singleTap = getPreferenceManager().findPreference("prefSinglePressUnlocked" + keySuffix);
        if (singleTap != null) {
            singleTap.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Intent intent = new Intent(context, SettingsActions.class);
                    intent.putExtra(Intent.EXTRA_TITLE, "prefAct" + keySuffix);
                    startActivityForResult(intent,77);
                    return true;
                }
            });
        }

        // The unlocked double press writes to "prefActDoublePress" plus suffix, which pairs with
        // the row "prefDoublePressSelect" in refreshSummaries.
        Preference doubleTap = getPreferenceManager().findPreference("prefDoublePressSelect" + keySuffix);
        if (doubleTap != null) {
            doubleTap
                    .setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {

                                @Override
                                public boolean onPreferenceClick(
                                        Preference preference) {
                                    Intent intent = new Intent(context,SettingsActions.class);
                                    intent.putExtra(Intent.EXTRA_TITLE,"prefActDoublePress" + keySuffix);
                                    startActivityForResult(intent,77);
                                    return true;
                                }

                            });

        }

        // The long press stores under "prefActLongPress" plus suffix.
        Preference longTap = getPreferenceManager().findPreference("prefLongPressSelect" + keySuffix);
        if (longTap != null) {
            longTap.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(
                                Preference preference) {
                            Intent intent = new Intent(context,SettingsActions.class);
                            intent.putExtra(Intent.EXTRA_TITLE,"prefActLongPress" + keySuffix);
                            startActivityForResult(intent,77);
                            return true;
                        }

                    });

        }

        // The double long press stores under "prefActDoubleLongPress" plus suffix.
        Preference doubleLongTap = getPreferenceManager().findPreference("prefDoubleLongPressSelect" + keySuffix);
        if (doubleLongTap != null) {
            doubleLongTap
                    .setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {

                                @Override
                                public boolean onPreferenceClick(
                                        Preference preference) {
                                    Intent intent = new Intent(context,SettingsActions.class);
                                    intent.putExtra(Intent.EXTRA_TITLE,"prefActDoubleLongPress" + keySuffix);
                                    startActivityForResult(intent, 77);
                                    return true;
                                }

                            });

        }

        // The locked-state rows follow the same pattern, with action keys ending in "Lock"; the
        // locked single press stores under "prefActLock" plus suffix.
        Preference singleTapLock = getPreferenceManager().findPreference("prefSinglePressLockedNew" + keySuffix);
        if (singleTapLock != null) {
            singleTapLock.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(
                                Preference preference) {
                            Intent intent = new Intent(context,SettingsActions.class);
                            intent.putExtra(Intent.EXTRA_TITLE,"prefActLock" + keySuffix);
                            startActivityForResult(intent,77);
                            return true;
                        }

                    });

        }

        // The locked double press stores under "prefActDoublePressLock" plus suffix.
        Preference doubleTapLock = getPreferenceManager().findPreference("prefDoublePressSelectLock" + keySuffix);
        if (doubleTapLock != null) {
            doubleTapLock
                    .setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {

                                @Override
                                public boolean onPreferenceClick(
                                        Preference preference) {
                                    Intent intent = new Intent(context,SettingsActions.class);
                                    intent.putExtra(Intent.EXTRA_TITLE,"prefActDoublePressLock" + keySuffix);
                                    startActivityForResult(intent,77);
                                    return true;
                                }

                            });

        }

        // The locked long press stores under "prefActLongPressLock" plus suffix.
        Preference longTapLock = getPreferenceManager().findPreference("prefLongPressSelectLock" + keySuffix);
        if (longTapLock != null) {
            longTapLock.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(
                                Preference preference) {
                            Intent intent = new Intent(context,SettingsActions.class);
                            intent.putExtra(Intent.EXTRA_TITLE,"prefActLongPressLock" + keySuffix);
                            startActivityForResult(intent,77);
                            return true;
                        }

                    });

        }

        // The locked double long press stores under "prefActDoubleLongPressLock" plus suffix.
        Preference doubleLongTapLock = getPreferenceManager().findPreference("prefDoubleLongPressSelectLock" + keySuffix);
        if (doubleLongTapLock != null) {
            doubleLongTapLock
                    .setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {

                                @Override
                                public boolean onPreferenceClick(
                                        Preference preference) {
                                    Intent intent = new Intent(context,SettingsActions.class);
                                    intent.putExtra(Intent.EXTRA_TITLE,"prefActDoubleLongPressLock" + keySuffix);
                                    startActivityForResult(intent, 77);
                                    return true;
                                }

                            });

        }



        if (!isLocked()) {
            lockProPreferences();
        }

        // Runs after updateSummaries, so on gesture rows the action labels replace any summary set
        // from the XML entries.
        refreshSummaries(keySuffix);
    }


}
