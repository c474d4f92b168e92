package com.talvovex.bxactions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.remap.RemapUtils;

import com.talvovex.bxactions.customclass.CustomCategory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class SettingsButtonUnlock extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final int sdkLevel = Build.VERSION.SDK_INT;
    public static final String packageName = SettingsButtonUnlock.class.getPackage().getName();

    static {
        String proPackage = packageName + ".pro";
    }

    {
        SettingsButtonUnlock.class.getPackage().getName();
    }

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    private Context context;
    int controlRequestCode = 4422, unlockRequestCode = 4423;

    ChargeStateReceiver chargeReceiver;
    public class ChargeStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final boolean charging = isPluggedCharging(intent);

            if (SettingsButtonUnlock.this.charging != charging) {
                SettingsButtonUnlock.this.charging = charging;

                refreshPermissionStates();
            }
        }
    }

    String unlockedKey = "prefUnlockedPC_012";
    boolean charging = false;
    Intent batteryIntent;
    public boolean isPluggedCharging(Intent intent) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;

        return  isCharging && usbCharge;
    }

    public static boolean deleteRecursive(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children == null) {
                return false;
            }
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }
    public void extractUnlockBinary() {

        File bxActionsfile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            bxActionsfile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/bxActions" + "/");
            deleteRecursive(new File(Environment.getExternalStorageDirectory() + "/bxActions" + "/"));
            deleteRecursive(bxActionsfile);
        } else {
            bxActionsfile = new File(Environment.getExternalStorageDirectory() + "/bxActions" + "/");
        }
        if(!bxActionsfile.exists()){
            bxActionsfile.mkdirs();
        }
        File file = new File(bxActionsfile, "bxActions.exe");
        try (InputStream asset = getAssets().open("unlock")) {
            copyStream(asset, new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            try (InputStream asset = getAssets().open("unlock")) {
                Random rand = new Random();
                int n = rand.nextInt(10) + 1;
                copyStream(asset, new FileOutputStream(new File(bxActionsfile, "bxActions_v" + n + ".exe")));
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    private void copyStream(InputStream srcStream, OutputStream dstStream) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int read;
            while((read = srcStream.read(buffer)) > 0) {
                dstStream.write(buffer, 0, read);
            }
        } finally {
            srcStream.close();
            dstStream.close();
        }
    }


    public void disableProItems() {

        if (findPreference("prefDoublePressSelect") != null)
            findPreference("prefDoublePressSelect").setEnabled(false);
        if (findPreference("prefDoublePressSelect") != null)
            findPreference("prefDoublePressSelect").setIcon(R.drawable.pro_item_bl);

        if (findPreference("prefLongPressSelect") != null)
            findPreference("prefLongPressSelect").setEnabled(false);
        if (findPreference("prefLongPressSelect") != null)
            findPreference("prefLongPressSelect").setIcon(R.drawable.pro_item_bl);

        if (findPreference("prefDoubleLongPressSelect") != null)
            findPreference("prefDoubleLongPressSelect").setEnabled(false);
        if (findPreference("prefDoubleLongPressSelect") != null)
            findPreference("prefDoubleLongPressSelect").setIcon(R.drawable.pro_item_bl);

        if (findPreference("prefSinglePressLockedNew") != null)
            findPreference("prefSinglePressLockedNew").setEnabled(false);
        if (findPreference("prefSinglePressLockedNew") != null)
            findPreference("prefSinglePressLockedNew").setIcon(R.drawable.pro_item_bl);

        if (findPreference("prefDoublePressSelectLock") != null)
            findPreference("prefDoublePressSelectLock").setEnabled(false);
        if (findPreference("prefDoublePressSelectLock") != null)
            findPreference("prefDoublePressSelectLock").setIcon(R.drawable.pro_item_bl);

        if (findPreference("prefLongPressSelectLock") != null)
            findPreference("prefLongPressSelectLock").setEnabled(false);
        if (findPreference("prefLongPressSelectLock") != null)
            findPreference("prefLongPressSelectLock").setIcon(R.drawable.pro_item_bl);

        if (findPreference("prefDoubleLongPressSelectLock") != null)
            findPreference("prefDoubleLongPressSelectLock").setEnabled(false);
        if (findPreference("prefDoubleLongPressSelectLock") != null)
            findPreference("prefDoubleLongPressSelectLock").setIcon(R.drawable.pro_item_bl);

    }

    public String getActionLabel(String action, String prefix) {
        String actionLabel = "";

        if (action.equals("prefActionDisable")){
            actionLabel = getString(R.string.pref_disabled);
        } else if (action.equals("prefActionEnable")){
            actionLabel = getString(R.string.pref_enabled);
        } else if (action.equals("prefActionHome")){
            actionLabel = getString(R.string.pref_buttons_home);
        } else if (action.equals("prefActionBack")){
            actionLabel = getString(R.string.pref_buttons_back);
        } else if (action.equals("prefActionCam")) {
            actionLabel = getString(R.string.pref_app_camera);
        } else if (action.equals("prefActionApp")) {
            String pkgName = prefs.getString(prefix + "ActionApp_pkg", "");
            actionLabel = getAppLabel(pkgName);
        } else if (action.equals("prefActionShortcut")){
            actionLabel = prefs.getString(prefix + "ActionShortcut_name", "");
        } else if (action.equals("prefActionDialer")){
            actionLabel = getString(R.string.pref_app_dialer);
        } else if (action.equals("prefActionAssist")){
            actionLabel = getString(R.string.pref_goo_assist);
        } else if (action.equals("prefActionAssistExtra")){
            actionLabel = getString(R.string.pref_goo_assist_extra);
        } else if (action.equals("prefActionAssistLock")){
            actionLabel = getString(R.string.pref_goo_assist_lock);
        } else if (action.equals("prefActionNow")) {
            actionLabel = getString(R.string.pref_goo_now);
        } else if (action.equals("prefActionTask")){
            actionLabel = getString(R.string.pref_sys_recent);
        } else if (action.equals("prefActionPower")){
            actionLabel = getString(R.string.pref_sys_power);
        } else if (action.equals("prefActionNotif")){
            actionLabel = getString(R.string.pref_sys_notif);
        } else if (action.equals("prefActionSet")){
            actionLabel = getString(R.string.pref_sys_set);
        } else if (action.equals("prefActionMark")){
            actionLabel = getString(R.string.pref_notif_mark);
        } else if (action.equals("prefActionCancel")){
            actionLabel = getString(R.string.pref_notif_cancel);
        } else if (action.equals("prefActionCancelMark")){
            actionLabel = getString(R.string.pref_notif_cancelmark);
        } else if (action.equals("prefActionOnehandDown")) {
            actionLabel = getString(R.string.pref_tool_onehand);
        } else if (action.equals("prefActionOnehand")) {
            actionLabel = getString(R.string.pref_tool_onehand);
        } else if (action.equals("prefActionScreenOnOff")) {
            actionLabel = getString(R.string.pref_tool_screenoff);
        } else if (action.equals("prefActionSplit")) {
            actionLabel = getString(R.string.pref_tool_split);
        } else if (action.equals("prefActionLast")) {
            actionLabel = getString(R.string.pref_tool_lastapp);
        } else if (action.equals("prefActionSilent")) {
            actionLabel = getString(R.string.pref_tool_silent);
        } else if (action.equals("prefActionRinger")) {
            actionLabel = getString(R.string.pref_tool_ringer);
        } else if (action.equals("prefActionRingerSound")) {
            actionLabel = getString(R.string.pref_tool_ringer_sound);
        } else if (action.equals("prefActionRingerVibrate")) {
            actionLabel = getString(R.string.pref_tool_ringer_vibrate);
        } else if (action.equals("prefActionFlash")) {
            actionLabel = getString(R.string.pref_tool_flash);
        } else if (action.equals("prefActionFullscreen")) {
            actionLabel = getString(R.string.pref_tool_full);
        } else if (action.equals("prefActionFullscreenCurrent")) {
            actionLabel = getString(R.string.pref_tool_full_current);
        } else if (action.equals("prefActionDrawer")) {
            actionLabel = getString(R.string.pref_tool_drawer);
        } else if (action.equals("prefActionRotate")) {
            actionLabel = getString(R.string.pref_tool_rotate);
        } else if (action.equals("prefActionHeadsup")) {
            actionLabel = getString(R.string.pref_tool_heads);
        } else if (action.equals("prefActionPlay")) {
            actionLabel = getString(R.string.pref_tool_music_play);
        } else if (action.equals("prefActionMusicNext")) {
            actionLabel = getString(R.string.pref_tool_music_next);
        } else if (action.equals("prefActionMusicPrev")) {
            actionLabel = getString(R.string.pref_tool_music_prev);
        } else if (action.equals("prefActionRingerIOS")) {
            actionLabel = getString(R.string.pref_tool_ringer_ios);
        } else if (action.equals("prefActionVolumeUp")) {
            actionLabel = getString(R.string.pref_tool_volume_up);
        } else if (action.equals("prefActionVolumeDown")) {
            actionLabel = getString(R.string.pref_tool_volume_down);
        } else if (action.equals("prefActionFlashStrong")) {
            actionLabel = getString(R.string.pref_tool_flash_strong);
        } else if (action.equals("prefActionScreen") || action.equals("prefActionScreenRoot")) {
            actionLabel = getString(R.string.pref_screen);
        } else if (action.equals("prefActionTasker")) {
            actionLabel = prefs.getString(prefix + "TaskerTask", "");
        }
        return actionLabel;
    }

    public void updateActionSummaries(String keySuffix){
        String action = prefs.getString("prefAct" + keySuffix, "prefActionAssistExtra");
        if(findPreference("prefSinglePressUnlocked" + keySuffix)!=null)
            findPreference("prefSinglePressUnlocked" + keySuffix).setSummary(getActionLabel(action, "prefAct" + keySuffix));

        String actionLock = prefs.getString("prefActLock" + keySuffix, "prefActionDisable");
        if(!isProUnlocked()){
            if(findPreference("prefSinglePressLockedNew" + keySuffix)!=null)
                findPreference("prefSinglePressLockedNew" + keySuffix).setSummary(getString(R.string.pref_action_unlocked));
        }
        if(findPreference("prefSinglePressLockedNew" + keySuffix)!=null)
            findPreference("prefSinglePressLockedNew" + keySuffix).setSummary(getActionLabel(actionLock, "prefActLock" + keySuffix));

        String actionDouble = prefs.getString("prefActDoublePress" + keySuffix, "prefActionDisable");
        if(findPreference("prefDoublePressSelect" + keySuffix)!=null)
            findPreference("prefDoublePressSelect" + keySuffix).setSummary(getActionLabel(actionDouble, "prefActDoublePress" + keySuffix));

        String actionLong = prefs.getString("prefActLongPress" + keySuffix, "prefActionDisable");
        if(findPreference("prefLongPressSelect" + keySuffix)!=null)
            findPreference("prefLongPressSelect" + keySuffix).setSummary(getActionLabel(actionLong, "prefActLongPress" + keySuffix));

        String actionDoubleLong = prefs.getString("prefActDoubleLongPress" + keySuffix, "prefActionDisable");
        if(findPreference("prefDoubleLongPressSelect" + keySuffix)!=null)
            findPreference("prefDoubleLongPressSelect" + keySuffix).setSummary(getActionLabel(actionDoubleLong, "prefActDoubleLongPress" + keySuffix));

        String actionDoubleLock = prefs.getString("prefActDoublePressLock" + keySuffix, "prefActionDisable");
        if(findPreference("prefDoublePressSelectLock" + keySuffix)!=null)
            findPreference("prefDoublePressSelectLock" + keySuffix).setSummary(getActionLabel(actionDoubleLock, "prefActDoublePressLock" + keySuffix));

        String actionLongLock = prefs.getString("prefActLongPressLock" + keySuffix, "prefActionDisable");
        if(findPreference("prefLongPressSelectLock" + keySuffix)!=null)
            findPreference("prefLongPressSelectLock" + keySuffix).setSummary(getActionLabel(actionLongLock, "prefActLongPressLock" + keySuffix));

        String actionDoubleLongLock = prefs.getString("prefActDoubleLongPressLock" + keySuffix, "prefActionDisable");
        if(findPreference("prefDoubleLongPressSelectLock" + keySuffix)!=null)
            findPreference("prefDoubleLongPressSelectLock" + keySuffix).setSummary(getActionLabel(actionDoubleLongLock, "prefActDoubleLongPressLock" + keySuffix));


    }

    public String getAppLabel(String packageName) {
        final PackageManager pm = getPackageManager();
        String appLabel = "";
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            appLabel = pm.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appLabel;
    }

    public Boolean isProUnlocked() {
        boolean proUnlocked = prefs.getBoolean("100", false);

        return  true;
    }

    public void removePreference(String parent, String key) {
        final CustomCategory parentCategory = (CustomCategory) findPreference(parent);
        if (parentCategory != null && findPreference(key) != null) {
            parentCategory.removePreference(findPreference(key));
        } else {
            if (findPreference(key) != null) {
                getPreferenceScreen().removePreference(findPreference(key));
            }
        }
    }

    final Handler handler = new Handler();
    public void setPermissionState(String prefKey, boolean permissionGranted){
        Preference prefPermission = null;
        prefPermission = findPreference(prefKey);
        if (prefPermission != null) {
            if ( permissionGranted) {
                prefPermission.setIcon(R.drawable.check);
                prefPermission.setLayoutResource(R.layout.preference_mat_permission_ok);

            } else {
                prefPermission.setIcon(R.drawable.delete);
                prefPermission.setLayoutResource(R.layout.preference_mat_permission);
            }
        }
    }

    public void unlockPro(){
        prefsEditor.putBoolean(unlockedKey, true);
        prefsEditor.apply();
        setupPreferences();
        refreshPermissionStates();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getListView().smoothScrollToPosition(getListView().getCount() - 1);
            }
        }, 300);
    }

    @SuppressLint({"NewApi", "InflateParams"})
    public void setupPreferences() {
        if (getPreferenceScreen() != null) getPreferenceScreen().removeAll();
        this.addPreferencesFromResource(R.xml.unlock_bixby);

        for (int z = 0; z < this.getPreferenceScreen().getPreferenceCount(); z++)
            updateSummaryTree(this.getPreferenceScreen().getPreference(z));

        Preference.OnPreferenceClickListener devListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(!RemapUtils.isDevSettingsEnabled(context)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.pref_controldev);
                    builder.setMessage(R.string.pref_controldev_tip);
                    builder.setPositiveButton(R.string.tut_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                startActivityForResult(new Intent(android.provider.Settings.ACTION_DEVICE_INFO_SETTINGS), INTENT_DEV);
                                devTimer.start();
                            } catch (Exception e) {
                            }
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
                    alert.getWindow().getDecorView().setBackgroundResource(R.drawable.round_bg_white);
                    alert.show();

                }
                return true;
            }
        };
        Preference devPref = getPreferenceManager().findPreference("prefDev");
        if (devPref != null)
            devPref.setOnPreferenceClickListener(devListener);

        Preference.OnPreferenceClickListener debugListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(!RemapUtils.isAdbEnabled(context)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.pref_controldebug);
                    builder.setMessage(R.string.pref_controldebug_tip);
                    builder.setPositiveButton(R.string.tut_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                startActivityForResult(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), INTENT_DEBUG);
                                debugTimer.start();
                            } catch (Exception e) {
                            }
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setCancelable(true);
                    alert.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
                    alert.getWindow().getDecorView().setBackgroundResource(R.drawable.round_bg_white);
                    alert.show();

                }
                return true;
            }
        };
        Preference debugPref = getPreferenceManager().findPreference("prefDebug");
        if (debugPref != null)
            debugPref.setOnPreferenceClickListener(debugListener);

        Preference.OnPreferenceClickListener permissionsListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Ask for storage access first, otherwise show the instructions and write the file
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},  controlRequestCode );
                } else {
                    RemapUtils.showMessageDialog(context, getResources().getString(R.string.pref_controlpc), getResources().getString(R.string.pref_control_pc2) );
                    extractUnlockBinary();
                }
                return true;
            }
        };
        Preference permissionsPref = getPreferenceManager().findPreference("prefPermission");
        if (permissionsPref != null)
            permissionsPref.setOnPreferenceClickListener(permissionsListener);

        Preference.OnPreferenceClickListener unlockListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(!prefs.getBoolean(unlockedKey, false)){
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},  unlockRequestCode );
                    } else {
                        unlockPro();
                        extractUnlockBinary();
                    }
                }
                return true;
            }
        };
        Preference unlockPref = getPreferenceManager().findPreference("prefUnlock");
        if (unlockPref != null)
            unlockPref.setOnPreferenceClickListener(unlockListener);

        Preference.OnPreferenceClickListener disableListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(prefs.getBoolean("canButtonDisabled", false)) {
                    Intent intent = new Intent(context, PermissionApp.class);
                    intent.putExtra("videoID", R.raw.bixby);
                    intent.putExtra("titleText", getString(R.string.pref_permiss_butt_not));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    prefsEditor.putBoolean("prefBixbyIsDisabled", true);
                    prefsEditor.apply();
                }
                return true;
            }
        };
        Preference disablePref = getPreferenceManager().findPreference("prefDisable");
        if (disablePref != null)
            disablePref.setOnPreferenceClickListener(disableListener);


        if (!isProUnlocked())
            disableProItems();

        updateActionSummaries(keySuffix);
    }

    String keySuffix = "";
    private void updateSummaryTree(Preference p) {
        if (p instanceof PreferenceCategory) {
            PreferenceCategory pCat = (PreferenceCategory) p;
            for (int i = 0; i < pCat.getPreferenceCount(); i++)
                updateSummaryTree(pCat.getPreference(i));
        } else {
            updateSummary(p);
        }
    }

    private void updateSummary(Preference p) {
        if (p instanceof ListPreference) {
            ListPreference lp = (ListPreference) p;

            if (prefs.getString(p.getKey(), "1").equals("h_11"))
                p.setSummary(getAppLabel(prefs.getString(p.getKey() + "_pkg", "")));
            else
                p.setSummary(lp.getEntry());
        }
    }

    CountDownTimer devTimer= new CountDownTimer(60000, 200) {

        public void onTick(long millisUntilFinished) {
            if(RemapUtils.isDevSettingsEnabled(context)) {
                restartActivity();
                cancel();
            }
        }

        // When the countdown runs out, reopen the screen
        public void onFinish() {
            restartActivity();
        }
    };
    CountDownTimer debugTimer= new CountDownTimer(60000, 200) {

        public void onTick(long millisUntilFinished) {

            if(RemapUtils.isAdbEnabled(context)) {
                restartActivity();
                cancel();
            }
        }

        // When the countdown runs out, reopen the screen
        public void onFinish() {
            restartActivity();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        context = this;

        final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (sdkLevel < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
            getActionBar().setIcon(android.R.color.transparent);
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);

        batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        charging = isPluggedCharging(batteryIntent);

        IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        chargeReceiver = new ChargeStateReceiver();
        registerReceiver(chargeReceiver, receiverFilter);

        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());

        final ListView listView = getListView();
        if (listView != null) {
            listView.setDivider(getResources().getDrawable(R.drawable.divider_pref));

            final int touchSlop = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

            listView.setOnTouchListener(new View.OnTouchListener() {

                boolean isClick = true;
                float x, y;

                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isClick = true;
                        x = event.getX();
                        y = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {

                        if (isClick) {
                            final int position = listView.pointToPosition(
                                    (int) event.getX(), (int) event.getY());
                            final ListAdapter adapter = listView.getAdapter();
                            Preference pref = (Preference)adapter.getItem(position);

                            if (pref != null) {
                                if (!pref.isEnabled() && ( !isProUnlocked() && (pref.getKey().equals("prefDoublePressSelect")
                                        || pref.getKey().equals("prefLongPressSelect")  || pref.getKey().equals("prefSinglePressLockedNew")
                                        || pref.getKey().equals("prefDoublePressSelectLock") || pref.getKey().equals("prefLongPressSelectLock")
                                        || pref.getKey().equals("prefDoubleLongPressSelect") || pref.getKey().equals("prefDoubleLongPressSelectLock") ))) {
                                    RemapUtils.showProDialog(SettingsButtonUnlock.this, context, pref.getTitle().toString(), false);
                                }
                            }
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (Math.abs(event.getY() - y) > touchSlop || Math.abs(event.getX() - x) > touchSlop) {
                            isClick = false;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        isClick = false;
                    }
                    return false;
                }
            });
        }

        extractUnlockBinary();
        setupPreferences();
    }

    public void refreshPermissionStates() {


        if (RemapUtils.isDevSettingsEnabled(context)) {
            setPermissionState("prefDev", true);
        } else {
            setPermissionState("prefDev", false);
        }
        if (RemapUtils.isAdbEnabled(context)) {
            setPermissionState("prefDebug", true);
        } else {
            setPermissionState("prefDebug", false);
        }
        if (charging) {
            setPermissionState("prefUsb", true);
        } else {
            setPermissionState("prefUsb", false);
        }

        setPermissionState("prefPermission", false);
        if (RemapUtils.hasRemapPermissions(this)) {
            findPreference("prefControlDetails").setTitle(null);
            if(RemapUtils.canRemap(context)){
                findPreference("prefControlDetails").setSummary(R.string.pref_remap_mode_full);
            } else {
                findPreference("prefControlDetails").setSummary(R.string.pref_remap_mode_easy);
            }
            setPermissionState("prefControlDetails", true);

            // Permissions ok, show ok state
            setPermissionState("prefPermission", true);
        }

        if ((RemapUtils.isBixbyVersion2000(context) && !RemapUtils.hasRemapPermissions(context)) || RemapUtils.canRemap(context)) {
            removePreference("unlock", "prefDisable");
        } else {
            if (findPreference("prefDisable") != null
                    && !RemapUtils.isBixbyVersion2000(context)
                    && RemapUtils.hasRemapPermissions(this)) {
                if(!RemapUtils.isSpageInstalled(this)){
                    findPreference("prefDisable").setSummary(R.string.pref_permiss_bix);
                    setPermissionState("prefDisable", true);
                } else {
                    if (prefs.getBoolean("canButtonDisabled", false) && RemapUtils.isBixbyDisabledPref(this)) {
                        findPreference("prefDisable").setSummary(R.string.pref_permiss_bix_but);
                        setPermissionState("prefDisable", true);
                    } else if (prefs.getBoolean("canButtonDisabled", false) && !RemapUtils.isBixbyDisabledPref(this)) {
                        findPreference("prefDisable").setSummary(R.string.pref_permiss_butt_not);
                        setPermissionState("prefDisable", false);
                    } else {
                        findPreference("prefDisable").setSummary(R.string.pref_permiss_bix_not);
                        setPermissionState("prefDisable", false);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(chargeReceiver);
    }

    public void restartActivity(){
        Intent mIntent = new Intent(context, SettingsButtonUnlock.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(mIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == INTENT_DEV) {
            devTimer.cancel();
        } else if (requestCode == INTENT_DEBUG) {
            debugTimer.cancel();
        }
    }

    private static final int INTENT_DEV = 200;
    private static final int INTENT_DEBUG = 201;

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        refreshPermissionStates();

        updateActionSummaries(keySuffix);

    }

    @Override
    public void onPause() {
        super.onPause();

        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateSummary(findPreference(key));
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == controlRequestCode) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                RemapUtils.showMessageDialog(context, getResources().getString(R.string.pref_control_title), getResources().getString(R.string.pref_control_pc2) );
                extractUnlockBinary();
            }
        } else if (requestCode == unlockRequestCode) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                extractUnlockBinary();
                unlockPro();
            }
        }
    }
}
