package com.talvovex.bxactions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.ListAdapter;
import android.widget.ListView;

import app.remap.RemapUtils;

import com.talvovex.bxactions.customclass.CustomCategory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SettingsButtonControlDynamic extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final int sdkVersion = android.os.Build.VERSION.SDK_INT;
	public final static String packageName = SettingsButtonControlDynamic.class.getPackage().getName();
	SharedPreferences.Editor editor;
	SharedPreferences preferences;
	private Context context;
	final Handler handler = new Handler();
	Intent batteryIntent;
    String targetPackage = "";
    int permissionRequestCode = 4422;
    int exportRequestCode = 4423;
    String unlockedKey = "prefUnlockedPC_012";
    String keySuffix = "";

	public Boolean isLicensed() {
	    preferences.getBoolean("100", false);
	    return true;
    }

	ChargeStateReceiver powerReceiver;
    boolean charging = false;

    // Poll every 200 ms for up to a minute and reopen this screen once the setup is done
    CountDownTimer devTimer = new CountDownTimer(60000L, 200L) {
        @Override
        public void onFinish() {
            restartActivity();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (RemapUtils.isDevSettingsEnabled(context)) {
                restartActivity();
                cancel();
            }
        }
    };

    CountDownTimer debugTimer = new CountDownTimer(60000L, 200L) {
        @Override
        public void onFinish() {
            restartActivity();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (RemapUtils.isAdbEnabled(context)) {
                restartActivity();
                cancel();
            }
        }
    };

    public void restartActivity() {
        Intent intent = new Intent(context, SettingsButtonControlDynamic.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    // Copy the bundled unlock asset into the shared bxActions folder and
    // remove the old executable if present.
    public void extractUnlockFile() {
        File bxPath = Environment.getExternalStoragePublicDirectory("/bxActions/");
        if (!bxPath.exists()) {
            bxPath.mkdirs();
        }
        File unlockExe = new File(bxPath, "bxActions.exe");
        OutputStream os;
        try (InputStream is = getAssets().open("unlock")) {
            os = new FileOutputStream(unlockExe);
            copyStream(is, os);
        }catch (IOException e) {
            e.printStackTrace();
        }
        File oldExe = new File(bxPath, "Activate Control Mode.exe");
        if(oldExe.exists())try {
            oldExe.delete();
        }catch (Exception e){e.printStackTrace();}
    }

	private void copyStream(InputStream input, OutputStream output) throws IOException { // Copy stream function for unlock exe
		try {
			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = input.read(buffer)) > 0) {
				output.write(buffer, 0, bytesRead);
			}
		} finally {
			input.close();
			output.close();
		}
	}

	public CustomCategory createCategory(String catName, int titleRes) {

		CustomCategory catPreference = new CustomCategory(this);
		catPreference.setTitle(titleRes);
		catPreference.setKey(catName);
		return catPreference;
	}

	public Preference createPreference(String prefName, int titleRes, int iconRes) {
		Preference pref = new Preference(this);
		pref.setTitle(titleRes);
		pref.setKey(prefName);
		if (iconRes != -1)
			pref.setIcon(iconRes);
		return pref;
	}

	public Preference createSummaryPreference(String prefName, int summaryRes) {
        Preference pref = new Preference(this);
        pref.setSummary(summaryRes);
        pref.setKey(prefName);
        return pref;
    }

    // Store the unlocked state, rebuild the list and scroll to its end
    public void applyUnlock() {
        editor.putBoolean(unlockedKey, true);
        editor.apply();
        buildPreferences();
        onChargeStateChanged();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getListView().smoothScrollToPosition(getListView().getCount() - 1);
            }
        }, 300L);
    }

    public void buildPreferences() {

        PreferenceScreen rootScreen = this.getPreferenceScreen();
        if (rootScreen != null) {
            rootScreen.removeAll();
        }

        // prefs categories:
        PreferenceCategory categoryUnlocked = createCategory("unlock", R.string.pref_action_unlocked);
        PreferenceCategory categoryLocked = createCategory("lock", R.string.pref_action_locked);

        Preference prefOnetap = createPreference("prefSinglePressUnlocked" + keySuffix, R.string.pref_single_tap, R.drawable.a_tap);
        Preference prefOnetapLock = createPreference("prefSinglePressLockedNew" + keySuffix, R.string.pref_single_tap, R.drawable.a_tap);
        Preference prefDblPress = createPreference("prefDoublePressSelect" + keySuffix, R.string.pref_double_tap, R.drawable.a_dbtap);
        Preference prefDblPressLock = createPreference("prefDoublePressSelectLock" + keySuffix, R.string.pref_double_tap, R.drawable.a_dbtap);
        Preference prefLongPressSelect = createPreference("prefLongPressSelect" + keySuffix, R.string.pref_long_press, R.drawable.a_long);
        Preference prefLongPressSelectLock = createPreference("prefLongPressSelectLock" + keySuffix, R.string.pref_long_press, R.drawable.a_long);
        Preference prefDoubleLongPressSelect = createPreference("prefDoubleLongPressSelect" + keySuffix, R.string.pref_double_long_press, R.drawable.a_dbtapl);
        Preference prefDoubleLongPressSelectLock = createPreference("prefDoubleLongPressSelectLock" + keySuffix, R.string.pref_double_long_press, R.drawable.a_dbtapl);

        // Where pref layout depends on remap availability:
        if (RemapUtils.canRemap(context)) {

            // Prefs list
            rootScreen.addPreference(categoryUnlocked);
            categoryUnlocked.addPreference(prefOnetap);
            categoryUnlocked.addPreference(prefDblPress);
            categoryUnlocked.addPreference(prefLongPressSelect);
            categoryUnlocked.addPreference(prefDoubleLongPressSelect);
            if(targetPackage.equals("")) {
                rootScreen.addPreference(categoryLocked);
                categoryLocked.addPreference(prefOnetapLock);
                categoryLocked.addPreference(prefDblPressLock);
                categoryLocked.addPreference(prefLongPressSelectLock);
                categoryLocked.addPreference(prefDoubleLongPressSelectLock);
            }

        } else if (RemapUtils.hasRemapPermissions(this) && RemapUtils.isBixbyVersion2033(context)) {
            // Prefs list
            rootScreen.addPreference(categoryUnlocked);
            categoryUnlocked.addPreference(prefOnetap);
            categoryUnlocked.addPreference(prefLongPressSelect);
            if(targetPackage.equals("")) {
                rootScreen.addPreference(categoryLocked);
                categoryLocked.addPreference(prefOnetapLock);
                categoryLocked.addPreference(prefDblPressLock);
                categoryLocked.addPreference(prefLongPressSelectLock);
            }

        } else if (RemapUtils.hasRemapPermissions(this) && RemapUtils.isBixbyVersion2000(context)) {

            // Prefs list
            rootScreen.addPreference(categoryUnlocked);
            categoryUnlocked.addPreference(prefOnetap);
            categoryUnlocked.addPreference(prefLongPressSelect);
            if(targetPackage.equals("")) {
                rootScreen.addPreference(categoryLocked);
                categoryLocked.addPreference(prefOnetapLock);
                categoryLocked.addPreference(prefLongPressSelectLock);
            }

        } else if (RemapUtils.hasRemapPermissions(this)) {
            // Prefs list
            rootScreen.addPreference(categoryUnlocked);
            categoryUnlocked.addPreference(prefOnetap);
            categoryUnlocked.addPreference(prefDblPress);
            categoryUnlocked.addPreference(prefLongPressSelect);
            categoryUnlocked.addPreference(prefDoubleLongPressSelect);
            if(targetPackage.equals("")) {
                rootScreen.addPreference(categoryLocked);
                categoryLocked.addPreference(prefOnetapLock);
                categoryLocked.addPreference(prefDblPressLock);
                categoryLocked.addPreference(prefLongPressSelectLock);
                categoryLocked.addPreference(prefDoubleLongPressSelectLock);
            }
        } else if (RemapUtils.isBixbyVersion2000(context)) {

            // Prefs list
            rootScreen.addPreference(categoryUnlocked);
            categoryUnlocked.addPreference(prefOnetap);
            categoryUnlocked.addPreference(prefLongPressSelect);
            if(targetPackage.equals("")) {
                rootScreen.addPreference(categoryLocked);
                categoryLocked.addPreference(prefLongPressSelectLock);
            }

        } else {
                Preference prefOnetapRemap = createPreference("prefSinglePressUnlocked" + keySuffix, R.string.pref_action_unlocked, -1);
                Preference prefOnetapLockRemap = createPreference("prefSinglePressLockedNew" + keySuffix, R.string.pref_action_locked, -1);
                PreferenceCategory categoryremap = createCategory("unlock", R.string.pref_remap);

                // Prefs list
                rootScreen.addPreference(categoryremap);
                categoryremap.addPreference(prefOnetapRemap);
			    if(targetPackage.equals("")) {
                    categoryremap.addPreference(prefOnetapLockRemap);
                }

        }

        // Prefs categories mode:
        PreferenceCategory categoryMode = createCategory("upgrade", R.string.pref_control_title);

        Preference prefPlus = createSummaryPreference("hint", R.string.pref_control_mode_sum);
        Preference unlock = createSummaryPreference("continue", R.string.pref_unlock);

        if (!RemapUtils.hasRemapPermissions(this)) {
            rootScreen.addPreference(categoryMode);
            categoryMode.addPreference(prefPlus);
            categoryMode.addPreference(unlock);
            prefPlus.setLayoutResource(R.layout.preference_mat_faq_big);
            unlock.setLayoutResource(R.layout.preference_mat_button);
            unlock.setIcon(R.drawable.trans);
        } else {
            rootScreen.addPreference(categoryMode);
            categoryMode.addPreference(unlock);
            if (RemapUtils.canRemap(context)) {
                unlock.setSummary(R.string.pref_remap_mode_full);
                unlock.setIcon(R.drawable.check);
                unlock.setLayoutResource(R.layout.preference_mat_permission_ok);
            } else {
                unlock.setSummary(R.string.pref_remap_mode_easy);
                unlock.setIcon(R.drawable.check);
                unlock.setLayoutResource(R.layout.preference_mat_permission_ok);
            }
        }

        // Set summary for all preferences
        for (int i = 0; i < this.getPreferenceScreen().getPreferenceCount(); i++) {
            updateSummaryTree(this.getPreferenceScreen().getPreference(i));
        }

        // Unlock screen:
        Preference buttonPref = getPreferenceManager().findPreference("continue");
        if (buttonPref != null) {
            buttonPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(context, SettingsButtonUnlock.class);
                    startActivity(i);
                    return true;
                }
            });
        }

        Preference singleTap = getPreferenceManager().findPreference("prefSinglePressUnlocked" + keySuffix);
        if (singleTap != null) {
            singleTap.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(context, SettingsActions.class);
                    i.putExtra(Intent.EXTRA_TITLE, "prefAct" + keySuffix);
                    startActivityForResult(i, 77);
                    return true;
                }
            });
        }

        Preference doubleTap = getPreferenceManager().findPreference("prefDoublePressSelect" + keySuffix);
        if (doubleTap != null) {
            doubleTap.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(context, SettingsActions.class);
                    i.putExtra(Intent.EXTRA_TITLE, "prefActDoublePress" + keySuffix);
                    startActivityForResult(i, 77);
                    return true;
                }
            });
        }

        Preference longTap = getPreferenceManager().findPreference("prefLongPressSelect" + keySuffix);
        if (longTap != null) {
            longTap.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(context, SettingsActions.class);
                    i.putExtra(Intent.EXTRA_TITLE, "prefActLongPress" + keySuffix);
                    startActivityForResult(i, 77);
                    return true;
                }
            });
        }

        Preference doubleLongTap = getPreferenceManager().findPreference("prefDoubleLongPressSelect" + keySuffix);
        if (doubleLongTap != null) {
            doubleLongTap.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(context, SettingsActions.class);
                    i.putExtra(Intent.EXTRA_TITLE, "prefActDoubleLongPress" + keySuffix);
                    startActivityForResult(i, 77);
                    return true;
                }
            });
        }

        Preference singleTapLock = getPreferenceManager().findPreference("prefSinglePressLockedNew" + keySuffix);
        if (singleTapLock != null) {
            singleTapLock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(context, SettingsActions.class);
                    i.putExtra(Intent.EXTRA_TITLE, "prefActLock" + keySuffix);
                    startActivityForResult(i, 77);
                    return true;
                }
            });
        }

        Preference doubleTapLock = getPreferenceManager().findPreference("prefDoublePressSelectLock" + keySuffix);
        if (doubleTapLock != null) {
            doubleTapLock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(context, SettingsActions.class);
                    i.putExtra(Intent.EXTRA_TITLE, "prefActDoublePressLock" + keySuffix);
                    startActivityForResult(i, 77);
                    return true;
                }

            });
        }

        Preference longTapLock = getPreferenceManager().findPreference("prefLongPressSelectLock" + keySuffix);
        if (longTapLock != null) {
            longTapLock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(context, SettingsActions.class);
                    i.putExtra(Intent.EXTRA_TITLE, "prefActLongPressLock" + keySuffix);
                    startActivityForResult(i, 77);
                    return true;
                }
            });
        }

        Preference doubleLongTapLock = getPreferenceManager().findPreference("prefDoubleLongPressSelectLock" + keySuffix);
        if (doubleLongTapLock != null) {
            doubleLongTapLock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(context, SettingsActions.class);
                    i.putExtra(Intent.EXTRA_TITLE, "prefActDoubleLongPressLock" + keySuffix);
                    startActivityForResult(i, 77);
                    return true;
                }
            });
        }

        if(!isLicensed())
            disableProPreferences();

        /// Update summaries
        refreshSummaries(keySuffix);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200) {
            devTimer.cancel();
        } else if (requestCode == 201) {
            debugTimer.cancel();
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.remap_default); // Устанавливаем файл xml с настройками
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		context = this;

        // Set custom suffix for custom btn config
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            targetPackage = extras.getString(Intent.EXTRA_TITLE, "");

        if(targetPackage.equals(""))
            keySuffix = "";
        else
            keySuffix = "_custom_"+targetPackage;

		CharSequence origTitle = getTitle();
        if(!targetPackage.equals("")) {
            ApplicationInfo ai;
            try {
                ai = getPackageManager().getApplicationInfo(targetPackage, 0);
                CharSequence replacementTitle = ai.loadLabel(getPackageManager()).toString();
                setTitle(replacementTitle + " - " + origTitle);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

		if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
			getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1))); // ACTION BAR COLOR
			getActionBar().setIcon(android.R.color.transparent); // HIDE ACTION BAR ICON
		}

		// Enable back button in actionbar
		getActionBar().setDisplayHomeAsUpEnabled(true);

        batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        charging = isPluggedInCharging(batteryIntent);
        // Filter and register for battery changes
        IntentFilter powerFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        powerReceiver = new ChargeStateReceiver();
        registerReceiver(powerReceiver, powerFilter);

        final ListView listView = getListView();
        if (listView != null) {

            // Set custom preference divider
            Drawable divider = getResources().getDrawable(R.drawable.divider_pref);
            listView.setDivider(divider);

            final int slop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics());
            final View.OnTouchListener listListener = new View.OnTouchListener(){
                float lastX;
                float lastY;
                boolean listClick = true;
                @Override
                public boolean onTouch(View v, MotionEvent m) {
                    switch(m.getAction()){
                        case (MotionEvent.ACTION_DOWN):
                            listClick = true;
                            lastX = m.getX();
                            lastY = m.getY();
                            break;

                        case (MotionEvent.ACTION_MOVE):
                            float curX = m.getX();
                            float curY = m.getY();
                            boolean notSlop = (Math.abs(curY - lastY) > slop)||(Math.abs(curX - lastX) > slop);
                            listClick = listClick && !notSlop;
                            break;

                        case (MotionEvent.ACTION_UP):
                            //Only actually perform the click if we haven't moved! The ACTION_UP is
                            // always triggered, even if the underlying ViewGroup is scrolled
                            if (listClick) {
                                int pos = listView.pointToPosition((int) m.getX(), (int) m.getY());
                                ListAdapter li = listView.getAdapter();
                                Preference pref = (Preference) li.getItem(pos);
                                if ((pref != null)&&(!pref.isEnabled())) {
                                    // Disabled pro items show the pro dialog when tapped
                                    if(!isLicensed()) {
                                        boolean test = ((pref.getKey().equals("prefDoublePressSelect" + keySuffix)) || (pref.getKey().equals("prefLongPressSelect" + keySuffix)));
                                        test = test || (pref.getKey().equals("prefSinglePressLockedNew" + keySuffix));
                                        test = test || (pref.getKey().equals("prefDoublePressSelectLock" + keySuffix));
                                        test = test || (pref.getKey().equals("prefLongPressSelectLock" + keySuffix));
                                        test = test || (pref.getKey().equals("prefDoubleLongPressSelect" + keySuffix));
                                        test = test || (pref.getKey().equals("prefDoubleLongPressSelectLock" + keySuffix));
                                        if (test)
                                            RemapUtils.showProDialog(SettingsButtonControlDynamic.this, context, pref.getTitle().toString(), false);
                                    }
                                }
                            }
                            break;

                        case (MotionEvent.ACTION_CANCEL):
                            listClick = false;
                            break;
                    }
                    return false;
                }
            };
            //Set out listener
            listView.setOnTouchListener(listListener);
		}

        buildPreferences();

	}

    public void refreshSummaries(String keySuffix) {
        /// Update summaries
        String action = preferences.getString("prefAct" + keySuffix, "prefActionDisable");
        if(targetPackage.equals("")) // If default remap keys
            action = preferences.getString("prefAct" + keySuffix, "prefActionAssistExtra");
        if (findPreference("prefSinglePressUnlocked" + keySuffix) != null) {
            findPreference("prefSinglePressUnlocked" + keySuffix).setSummary(getActionSummary(action, "prefAct" + keySuffix));
        }

        String actionLock = preferences.getString("prefActLock" + keySuffix, "prefActionDisable");
        if(!isLicensed()&&(findPreference("prefSinglePressLockedNew" + keySuffix) != null)) {
            findPreference("prefSinglePressLockedNew" + keySuffix).setSummary(getString(R.string.pref_action_unlocked));
        }else if (findPreference("prefSinglePressLockedNew" + keySuffix) != null) {
            findPreference("prefSinglePressLockedNew" + keySuffix).setSummary(getActionSummary(actionLock, "prefActLock" + keySuffix));
        }

        String actionDouble = preferences.getString("prefActDoublePress" + keySuffix, "prefActionDisable");
        if (findPreference("prefDoublePressSelect" + keySuffix) != null) {
            findPreference("prefDoublePressSelect" + keySuffix).setSummary(getActionSummary(actionDouble, "prefActDoublePress" + keySuffix));
        }

        String actionLong = preferences.getString("prefActLongPress" + keySuffix, "prefActionDisable");
        if (findPreference("prefLongPressSelect" + keySuffix) != null) {
            findPreference("prefLongPressSelect" + keySuffix).setSummary(getActionSummary(actionLong, "prefActLongPress" + keySuffix));
        }

        String actionDoubleLong = preferences.getString("prefActDoubleLongPress" + keySuffix, "prefActionDisable");
        if (findPreference("prefDoubleLongPressSelect" + keySuffix) != null) {
            findPreference("prefDoubleLongPressSelect" + keySuffix).setSummary(getActionSummary(actionDoubleLong, "prefActDoubleLongPress" + keySuffix));
        }

        String actionDoubleLock = preferences.getString("prefActDoublePressLock" + keySuffix, "prefActionDisable");
        if (findPreference("prefDoublePressSelectLock" + keySuffix) != null) {
            findPreference("prefDoublePressSelectLock" + keySuffix).setSummary(getActionSummary(actionDoubleLock, "prefActDoublePressLock" + keySuffix));
        }

        String actionLongLock = preferences.getString("prefActLongPressLock" + keySuffix, "prefActionDisable");
        if (findPreference("prefLongPressSelectLock" + keySuffix) != null) {
            findPreference("prefLongPressSelectLock" + keySuffix).setSummary(getActionSummary(actionLongLock, "prefActLongPressLock" + keySuffix));
        }

        String actionDoubleLongLock = preferences.getString("prefActDoubleLongPressLock" + keySuffix, "prefActionDisable");
        if (findPreference("prefDoubleLongPressSelectLock" + keySuffix) != null) {
            findPreference("prefDoubleLongPressSelectLock" + keySuffix).setSummary(getActionSummary(actionDoubleLongLock, "prefActDoubleLongPressLock" + keySuffix));
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) { // Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    public String getActionSummary(String action, String key) {

        String summary = "";
        if (action.equals("prefActionDisable")) {
            summary = getString(R.string.pref_disabled);
        } else if (action.equals("prefActionEnable")) {
            summary = getString(R.string.pref_enabled);
        } else if (action.equals("prefActionHome")) {
            summary = getString(R.string.pref_buttons_home);
        } else if (action.equals("prefActionBack")) {
            summary = getString(R.string.pref_buttons_back);
        } else if (action.equals("prefActionCam")) {
            summary = getString(R.string.pref_app_camera);
        } else if (action.equals("prefActionApp")) {
            summary = getAppLabel(preferences.getString(key + "ActionApp_pkg", ""));
        } else if (action.equals("prefActionShortcut")) {
            summary = preferences.getString(key + "ActionShortcut_name", "");
        } else if (action.equals("prefActionDialer")) {
            summary = getString(R.string.pref_app_dialer);
        } else if (action.equals("prefActionAssist")) {
            summary = getString(R.string.pref_goo_assist);
        } else if (action.equals("prefActionAssistExtra")) {
            summary = getString(R.string.pref_goo_assist_extra);
        } else if (action.equals("prefActionAssistLock")) {
            summary = getString(R.string.pref_goo_assist_lock);
        } else if (action.equals("prefActionNow")) {
            summary = getString(R.string.pref_goo_now);
        } else if (action.equals("prefActionTask")) {
            summary = getString(R.string.pref_sys_recent);
        } else if (action.equals("prefActionPower")) {
            summary = getString(R.string.pref_sys_power);
        } else if (action.equals("prefActionNotif")) {
            summary = getString(R.string.pref_sys_notif);
        } else if (action.equals("prefActionSet")) {
            summary = getString(R.string.pref_sys_set);
        } else if (action.equals("prefActionMark")) {
            summary = getString(R.string.pref_notif_mark);
        } else if (action.equals("prefActionCancel")) {
            summary = getString(R.string.pref_notif_cancel);
        } else if (action.equals("prefActionCancelMark")) {
            summary = getString(R.string.pref_notif_cancelmark);
        } else if (action.equals("prefActionRotateLand")) {
            summary = getString(R.string.pref_tool_rotate_land);
        } else if (action.equals("prefActionRotatePort")) {
            summary = getString(R.string.pref_tool_rotate_port);
        } else if (action.equals("prefActionCameraShutter")) {
            summary = getString(R.string.pref_app_camera_shutter);
        } else if (action.equals("prefActionOnehandDown")) {
            summary = getString(R.string.pref_tool_onehand);
        } else if (action.equals("prefActionOnehand")) {
            summary = getString(R.string.pref_tool_onehand);
        } else if (action.equals("prefActionScreenOnOff")) {
            summary = getString(R.string.pref_tool_screenoff);
        } else if (action.equals("prefActionSplit")) {
            summary = getString(R.string.pref_tool_split);
        } else if (action.equals("prefActionLast")) {
            summary = getString(R.string.pref_tool_lastapp);
        } else if (action.equals("prefActionSilent")) {
            summary = getString(R.string.pref_tool_silent);
        } else if (action.equals("prefActionRinger")) {
            summary = getString(R.string.pref_tool_ringer);
        } else if (action.equals("prefActionRingerSound")) {
            summary = getString(R.string.pref_tool_ringer_sound);
        } else if (action.equals("prefActionRingerVibrate")) {
            summary = getString(R.string.pref_tool_ringer_vibrate);
        } else if (action.equals("prefActionFlash")) {
            summary = getString(R.string.pref_tool_flash);
        } else if (action.equals("prefActionFullscreen")) {
            summary = getString(R.string.pref_tool_full);
        } else if (action.equals("prefActionFullscreenCurrent")) {
            summary = getString(R.string.pref_tool_full_current);
        } else if (action.equals("prefActionDrawer")) {
            summary = getString(R.string.pref_tool_drawer);
        } else if (action.equals("prefActionRotate")) {
            summary = getString(R.string.pref_tool_rotate);
        } else if (action.equals("prefActionHeadsup")) {
            summary = getString(R.string.pref_tool_heads);
        } else if (action.equals("prefActionPlay")) {
            summary = getString(R.string.pref_tool_music_play);
        } else if (action.equals("prefActionMusicNext")) {
            summary = getString(R.string.pref_tool_music_next);
        } else if (action.equals("prefActionMusicPrev")) {
            summary = getString(R.string.pref_tool_music_prev);
        } else if (action.equals("prefActionRingerIOS")) {
            summary = getString(R.string.pref_tool_ringer_ios);
        } else if (action.equals("prefActionVolumeUp")) {
            summary = getString(R.string.pref_tool_volume_up);
        } else if (action.equals("prefActionVolumeDown")) {
            summary = getString(R.string.pref_tool_volume_down);
        } else if (action.equals("prefActionFlashStrong")) {
            summary = getString(R.string.pref_tool_flash_strong);
        } else if (action.equals("prefActionScreen") || action.equals("prefActionScreenRoot")) {
            summary = getString(R.string.pref_screen);
        } else if (action.equals("prefActionTasker")) {
            summary = preferences.getString(key + "TaskerTask", "");
        }

        return summary;
    }

    public String getAppLabel(String txtPack) {

        PackageManager pm = getPackageManager();
        ApplicationInfo ai;
        String appName = "";
        try {
            ai = pm.getApplicationInfo(txtPack, 0);
            appName = pm.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appName;
    }

    private void updateSummaryTree(Preference pref) {

        if (pref instanceof PreferenceCategory) // Update list of categories
        {
            PreferenceCategory prefCat = (PreferenceCategory) pref;
            for (int j = 0; j < prefCat.getPreferenceCount(); j++) {
                Preference prefChild = prefCat.getPreference(j);
                updateSummaryTree(prefChild);
            }
        } else   // Update list of preferences
        {
            updateSummary(pref);
        }
    }

    private void updateSummary (Preference pref) {

        if (pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) pref;

            // "h_11" means an app is selected: show its label
            if (preferences.getString(pref.getKey(), "1").equals("h_11"))
                pref.setSummary(getAppLabel(preferences.getString(pref.getKey()+"_pkg", "")));
            else
                pref.setSummary(listPref.getEntry());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                RemapUtils.showMessageDialog(context, getResources().getString(R.string.pref_control_title),
                        getResources().getString(R.string.pref_control_pc2));
                extractUnlockFile();
            }
        } else if (requestCode == exportRequestCode && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            extractUnlockFile();
            applyUnlock();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        onChargeStateChanged();

        // Set summary for all preferences
        refreshSummaries(keySuffix);

    }


    public class ChargeStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
             // Are we charging / charged?
            boolean newState = isPluggedInCharging(intent);
            if(charging != newState) {
                charging = newState;
                onChargeStateChanged();
            }
        }
    }

    public boolean isPluggedInCharging(Intent intent) {

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        // How are we charging?
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;

        return isCharging && usbCharge;
    }

    // Called when the USB charging state changes
    public void onChargeStateChanged() {

    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister the listener whenever a key changes
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        Preference pref = findPreference(key);    // Find preference for update
        updateSummary(pref);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(powerReceiver);
    }

    public void disableProPreferences() {
        String availableKeys[] = { "prefDoublePressSelect", "prefLongPressSelect", "prefSinglePressLockedNew",
                "prefDoublePressSelectLock", "prefLongPressSelectLock", "prefDoubleLongPressSelect", "prefDoubleLongPressSelectLock"};
        for (String availableKey : availableKeys) {
            if (findPreference(availableKey + keySuffix) != null)
                findPreference(availableKey + keySuffix).setEnabled(false);
            if (findPreference(availableKey + keySuffix) != null)
                findPreference(availableKey + keySuffix).setIcon(R.drawable.pro_item_bl);
        }
    }

}
