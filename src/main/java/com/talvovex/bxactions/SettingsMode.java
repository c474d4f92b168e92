/*
 * Runs the app's main preference screen. onCreate loads the preference XML, fills list summaries
 * and adds a touch listener. onResume rechecks permission and service state, rewriting status
 * rows, click handlers and switch states through refreshPreferences and enableModeIfGranted.
 * Turning a remap switch on reaches onSharedPreferenceChanged, which either enables the
 * accessibility services at once or opens system settings with a request code and starts a polling
 * timer; onActivityResult stops that timer and handles the return. All state lives in the default
 * SharedPreferences, read through prefs and written through the one shared editor, and the change
 * listener is registered only between onResume and onPause.
 */
package com.talvovex.bxactions;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import app.remap.RemapUtils;
import com.talvovex.bxactions.customclass.CustomCategory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class SettingsMode extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String packageName = SettingsMode.class.getPackage().getName();
    /**
     * Built by appending ".pro" to this class's package name, so it follows any rename of the
     * package.
     */
    public static final String proPackage = packageName + ".pro";

    boolean pendingFlag = false;
    boolean fromTutorial = false;
    private Context context;

    /**
     * Created when the activity instance is constructed, so it posts to that thread's looper;
     * onCreate uses it for the delayed row shake.
     */
    final Handler handler = new Handler();
    private Menu menu;

    String appPackage = SettingsMode.class.getPackage().getName();

    NotificationManager notificationManager;
    /**
     * One editor is shared by every method; some write with commit (synchronous) and others with
     * apply (asynchronous), and all of them write through this same object.
     */
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    private static final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Walks the tree depth first, recursing only into PreferenceCategory groups; any other
     * preference, including a nested PreferenceScreen, is handed to updateSummary, which ignores
     * everything but list preferences.
     */
    private void applySummaryTree(Preference p) {
        if (p instanceof PreferenceCategory) { // nested groups.
            PreferenceCategory cat = (PreferenceCategory) p;
            for(int i = 0; i < cat.getPreferenceCount(); i++){
                Preference nestedPref = cat.getPreference(i);
                applySummaryTree(nestedPref);
            }
        } else {
            updateSummary(p);
        }
    }

    /**
     * Turns each "\n" or "\r\n" into "<br>", so "a\r\nb" becomes "a<br>b"; a lone "\r" is left as
     * is and null gives "".
     */
    public static String toHtmlLines(String html){
        if(html != null){            return html.replaceAll("(?:\n|\r\n)", "<br>");
        } else return "";
    }

    /**
     * Reads the stored value directly from prefs, so prefs must be set before the first call;
     * onCreate assigns it before walking the tree.
     */
    private void updateSummary(Preference p) {
        if (p instanceof ListPreference) { // leave any others untouched.
            ListPreference listPref = (ListPreference) p;
            // The default "1" never equals "h_11", so an unset list falls through to the entry
            // label. When the value is "h_11", the summary shows the label of the package saved
            // under the key plus "_pkg", e.g. "prefAct" reads "prefAct_pkg".
            if(prefs.getString(p.getKey(), "1").equals("h_11")){
                p.setSummary(getAppLabel(prefs.getString(p.getKey() + "_pkg", "")));
            } else {
                p.setSummary(listPref.getEntry());
            }
        }
    }

    /**
     * Looks up the installed application's label; if the package is not installed the exception is
     * logged and an empty string is returned.
     */
    public String getAppLabel(String packageName){
        PackageManager packageManager = getPackageManager();
        String appName ="";
        try {
            appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * Called from onResume and after the remap switch changes, so it rebuilds status rows and
     * click handlers on every call; setting a listener again simply replaces the old one.
     */
    public void refreshPreferences() {
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen");
        // The status rows are only updated while the "extra" category is still on screen, since a
        // later step or onResume may remove it or its rows.
        if (findPreference("extra") != null) {
            if (RemapUtils.hasRemapPermissions(this)) {
                findPreference("prefPermission").setSummary(R.string.pref_permiss_granted);
                findPreference("prefPermission").setIcon(R.drawable.check);
                findPreference("prefPermission").setLayoutResource(R.layout.preference_mat_button_ok);
            } else {
                findPreference("prefPermission").setSummary(R.string.pref_permiss_not);
                findPreference("prefPermission").setIcon(R.drawable.delete);
                findPreference("prefPermission").setLayoutResource(R.layout.preference_mat_button);
            }
            // Four outcomes, checked in this order: the target package is absent (shown as done),
            // the button can be disabled and is (done), the button can be disabled but is not (not
            // done), and otherwise the package is installed and nothing applies (not done).
            if (findPreference("prefDisable") != null) {
                if (!RemapUtils.isSpageInstalled(this)) {
                    findPreference("prefDisable").setSummary(R.string.pref_permiss_bix);
                    findPreference("prefDisable").setIcon(R.drawable.check);
                    findPreference("prefDisable").setLayoutResource(R.layout.preference_mat_button_ok);
                } else if (prefs.getBoolean("canButtonDisabled", false) && RemapUtils.isBixbyDisabledPref(this)) {
                    findPreference("prefDisable").setSummary(R.string.pref_permiss_bix_but);
                    findPreference("prefDisable").setIcon(R.drawable.check);
                    findPreference("prefDisable").setLayoutResource(R.layout.preference_mat_button_ok);
                } else if (prefs.getBoolean("canButtonDisabled", false) && !RemapUtils.isBixbyDisabledPref(this)) {
                    findPreference("prefDisable").setSummary(R.string.pref_permiss_butt_not);
                    findPreference("prefDisable").setIcon(R.drawable.delete);
                    findPreference("prefDisable").setLayoutResource(R.layout.preference_mat_button);
                }else {
                    findPreference("prefDisable").setSummary(R.string.pref_permiss_bix_not);
                    findPreference("prefDisable").setIcon(R.drawable.delete);
                    findPreference("prefDisable").setLayoutResource(R.layout.preference_mat_button);
                }
            }
        }
        Preference permissionPref = getPreferenceManager().findPreference("prefPermission");
        if (permissionPref != null) {
            permissionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showInfoDialog(getResources().getString(R.string.pref_extra_control), getResources().getString(R.string.pref_control_pc));
                    return true;
                }
            });
        }

        Preference controlDetailsPref = getPreferenceManager().findPreference("prefControlDetails");
        if (controlDetailsPref != null) {
            controlDetailsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Flips the stored short/long flag, commits it synchronously, then redraws the
                    // summary with the new value, so each click alternates between the truncated
                    // and full text.
                    boolean isShort =  prefs.getBoolean("prefIsShort", false);
                    editor.putBoolean("prefIsShort", !isShort);
                    editor.commit();
                    updateControlSummary(!isShort);
                    return true;
                }
            });
        }
        Preference hintPref = getPreferenceManager().findPreference("prefHint");
        if (hintPref != null) {
            hintPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Only toggles the stored flag; no summary or view is updated here.
                    boolean isLong = prefs.getBoolean("prefHintLong", true);
                    editor.putBoolean("prefHintLong",!isLong);
                    editor.commit();
                    return true;
                }
            });
        }

        Preference disablePref = getPreferenceManager().findPreference("prefDisable");
        if (disablePref!= null) {
            disablePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Picks the first route that applies. If the button can be disabled and the
                    // package is installed, it launches PermissionApp with a video and title in a
                    // fresh task and records that the disable step was done. On a rooted device it
                    // opens the package's system details page. Otherwise it launches the first
                    // installed disabler app of three, checked in a fixed order, and falls back to
                    // a dialog of download links.
                    if(prefs.getBoolean("canButtonDisabled", false) && RemapUtils.isSpageInstalled(context)){
                        Intent intent = new Intent(context, PermissionApp.class);
                        intent.putExtra("videoID", R.raw.bixby);
                        intent.putExtra("titleText", getString(R.string.pref_permiss_butt_not));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                        startActivity(intent);
                        editor.putBoolean("prefBixbyIsDisabled", true);
                        editor.apply();
                    } else if(isRooted()) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("package:com.samsung.android.app.spage"));
                        // Request code 1234 has no branch of its own in onActivityResult, but the
                        // return still runs the usage-access checks there.
                        startActivityForResult(intent, 1234);
                    } else {
                        Intent adhellAppIntent = getPackageManager().getLaunchIntentForPackage("com.getadhell.androidapp");
                        Intent pkgdisablerIntent = getPackageManager().getLaunchIntentForPackage("com.ospolice.packagedisablerpro");
                        Intent kunkunIntent = getPackageManager().getLaunchIntentForPackage("com.kunkunsoft.packagedisabler");
                        if (adhellAppIntent != null) {
                            // Only the first disabler app gets this extra; the other two are
                            // launched with their plain launch intents.
                            adhellAppIntent.putExtra("bxIntegration", true);
                            startActivity(adhellAppIntent);
                        } else if (pkgdisablerIntent != null) {
                            startActivity(pkgdisablerIntent);
                        } else if (kunkunIntent != null) {
                            startActivity(kunkunIntent);
                        } else {
                            showDisablerAppsDialog();
                        }
                    }
                    return true;
                }
            });
        }

        if(!isSetupComplete()) {
            onSetupComplete();

        }

        // On unsupported devices the remap switch is disabled and the whole "extra" category is
        // dropped from the root screen, so later lookups of its rows return null.
        if (!RemapUtils.isDeviceSupported()) {
            findPreference("prefRemapBixby").setEnabled(false);
            CustomCategory accessCategoryPlaceHolder = (CustomCategory) findPreference("extra");
            if (accessCategoryPlaceHolder != null) {
                preferenceScreen.removePreference(accessCategoryPlaceHolder);
            }
        }
    }

    /**
     * The request code decides which polling timer onActivityResult cancels: 101 for the remap
     * timer and 102 for the volume timer. The toast is shown over the settings screen while it
     * opens.
     */
    public void showAccessibilityHint(int stringId, int requestCode) {
        startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), requestCode);
        Toast.makeText(context, getString(R.string.app_select) + "\n\n" + getString(stringId), Toast.LENGTH_LONG).show();
    }

    /**
     * The dialog closes via OK or the back key but not by tapping outside it.
     */
    public void showInfoDialog(String title, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();
                return;
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
        dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.round_bg_white);
        dialog.show();
    }

    /**
     * The cut is capped at 93 characters or the text length, whichever is smaller. A 120-character
     * text in short mode becomes its first 93 characters plus ".."; a 40-character text stays
     * whole but still gets ".." appended. Long mode shows the text unchanged.
     */
    public void updateControlSummary(boolean isShort) {
        String content = getString(R.string.pref_extra_control_sum);
        if(content == null){
              return;
        }

        int contRestrict = 93;
        if(content.length() < 93){
            contRestrict = content.length();
        }

        if(isShort) {
            content = content.substring(0, contRestrict) + "..";
        }
        findPreference("prefControlDetails").setSummary(content);
        return;

    }

    /**
     * Clears the three block-mode flags synchronously; prefBlockModeVolume is not touched here.
     */
    public void resetBlockModes() {
        editor.putBoolean("prefBlockModePerformance", false);
        editor.putBoolean("prefBlockModeComfort", false);
        editor.putBoolean("prefBlockModeHybrid", false);
        editor.commit();

    }


    /**
     * The standard settings action is started with request code 1500 so onActivityResult can check
     * usage access on return. If no activity handles it, an explicit settings component is tried
     * without a result; if that fails too, only a toast is shown.
     */
    void openUsageAccessSettings() {
        try {
            startActivityForResult(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 1500);
            Toast toast = Toast.makeText(context, getString(R.string.pref_readapps), Toast.LENGTH_LONG);
            toast.show();
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$UsageAccessSettingsActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                Toast toast = Toast.makeText(context, "Please give bxActions access to app data in system settings!", Toast.LENGTH_LONG);
                toast.show();
                e2.printStackTrace();
            }
        }
    }

    public Boolean isSetupComplete() {
        return prefs.getBoolean("100", false);
    }

    public void onSetupComplete() {

    }



    /**
     * Three checks run in order, and the first hit returns true: build tags containing
     * "test-keys", any of the listed su binaries existing on disk, then any output line from
     * running "which su". Any error while running that command returns false, and the process is
     * always destroyed in finally.
     */
    public boolean isRooted(){
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {return true;}
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) if (new File(path).exists()) return true;
        Process process = null;
        try { process = Runtime.getRuntime().exec(new String[] {"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) return true;  else return false;
        } catch (Throwable t) { return false; }
        finally { if (process != null) process.destroy(); }
    }


    /**
     * With CLEAR_TOP and SINGLE_TOP, an instance already in the task is brought back and given the
     * intent instead of a new copy being stacked. Its onResume then re-evaluates the switches
     * against the service state.
     */
    public void restartActivity() {
        Intent intent = new Intent(context, SettingsMode.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }


    public void showDisablerAppsDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        boolean cancelable = true;
        builder.setCancelable(cancelable);
        builder.setTitle(getString(R.string.pref_disable_bixby));
        // Declared final before creation so the button listeners below can dismiss the same dialog
        // after opening their link.
        final android.app.AlertDialog dialog;
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
        dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.round_bg_white);
        LayoutInflater inflater = getLayoutInflater();
        final View customLayout = inflater.inflate(R.layout.disable_bix , null);
        Button button = (Button) customLayout.findViewById(R.id.adhell);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                try {
                    // A missing browser is swallowed silently and the dialog still closes.
                    startActivity( new Intent("android.intent.action.VIEW", Uri.parse("https://drive.google.com/open?id=EXAMPLE_FILE_ID")) );
                } catch (ActivityNotFoundException anfe) {

                }
                dialog.dismiss();
            }
        });
        button = (Button) customLayout.findViewById(R.id.pkg);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store app URI is tried first; if nothing handles it, the same page opens as
                // a web URL. That second start is not wrapped in a catch.
                try {
                    startActivity( new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.ospolice.packagedisablerpro")) );
                } catch (ActivityNotFoundException anfe) {
                    startActivity( new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=com.ospolice.packagedisablerpro")) );
                }
                dialog.dismiss();
            }
        });
        button = (Button) customLayout.findViewById(R.id.bk);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity( new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.kunkunsoft.packagedisabler")) );
                } catch (ActivityNotFoundException anfe) {
                    startActivity( new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=com.kunkunsoft.packagedisabler")) );
                }
                dialog.dismiss();
            }
        });
        dialog.setView(customLayout);
        dialog.show();
    }

    /**
     * Only acts when remap permission is held: clears the performance and comfort block flags,
     * leaving hybrid set, and enables just those services whose switch is on and whose service is
     * not yet running. Returns false without changing anything otherwise, which callers treat as
     * "send the user to accessibility settings".
     */
    public boolean enableModeIfGranted() {
        if(RemapUtils.hasRemapPermissions(this)){
            editor.putBoolean("prefBlockModePerformance", false);
            editor.putBoolean("prefBlockModeComfort", false);
            editor.commit();
            RemapUtils.enableAccessibilityServices(context, prefs.getBoolean("prefRemapBixby", false) && !RemapUtils.isHybridServiceEnabled(context), prefs.getBoolean("prefRemapVolume", false) && !RemapUtils.isVolServiceRunning(context));
            return true;
        }
        return false;
    }

    /**
     * The performance check comes first, so if both flags are set only its wider rule applies. In
     * performance mode four actions are reset to home; in hybrid mode only the drawer action is.
     * An unset action reads as the assist default and is never rewritten.
     */
    public void resetIncompatibleAction(){
        if(prefs.getBoolean("prefBlockModePerformance", false)){
            String prefStoredAction =  prefs.getString("prefAct", "prefActionAssist");
            if(prefStoredAction.equals("prefActionScreen") || prefStoredAction.equals("prefActionDrawer")
                    || prefStoredAction.equals("prefActionBack") || prefStoredAction.equals("prefActionFullscreenCurrent")){
                editor.putString("prefAct",  "prefActionHome");
                editor.apply();
            }
        } else if(prefs.getBoolean("prefBlockModeHybrid", false)){
            String prefStoredAction =  prefs.getString("prefAct", "prefActionAssist");
            if(prefStoredAction.equals("prefActionDrawer")){
                editor.putString("prefAct",  "prefActionHome");
                editor.apply();
            }
        }
    }

    /**
     * Polls every 200 ms for up to 60 s (at most 300 ticks). It reopens this screen as soon as the
     * volume service runs and then stops itself; if the service never starts, the screen is
     * reopened anyway when time runs out.
     */
    CountDownTimer volumeTimer = new CountDownTimer(60000, 200) {
        public void onTick(long millisUntilFinished) {
            if(RemapUtils.isVolServiceRunning(context)){
                restartActivity();
                this.cancel();
            }
        }
        public void onFinish() {
            restartActivity();
        }
    };
    /**
     * Same polling as volumeTimer, but it waits for the hybrid accessibility service to be
     * enabled.
     */
    CountDownTimer bixbyTimer = new CountDownTimer(60000, 200) {
        public void onTick(long millisUntilFinished) {
            if(RemapUtils.isHybridServiceEnabled(context)){
                restartActivity();
                this.cancel();
            }
        }
        public void onFinish() {
            restartActivity();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from accessibility settings stops the matching timer, so the timer does not
        // also restart the activity later.
        if (requestCode == 102) {
            volumeTimer.cancel();
        } else if (requestCode == 101) {
            bixbyTimer.cancel();
        }
        // Branch order matters: the 1500 result is checked first, so the switch is turned off once
        // the user returns from usage-access settings still without access. Any other return in a
        // hybrid block mode without permission or usage access opens that screen.
        if(requestCode == 1500 && !RemapUtils.hasUsageAccess(context)){
            SwitchPreference accessPreference = (SwitchPreference) findPreference("prefRemapBixby");
            if(accessPreference != null){
                accessPreference.setChecked(false);
            }
            editor.putBoolean("prefBlockModeHybrid", false);
            editor.commit();
        } else if(!RemapUtils.hasRemapPermissions(this) && prefs.getBoolean("prefBlockModeHybrid", false) && !RemapUtils.hasUsageAccess(context)){
            openUsageAccessSettings();
        } else if(RemapUtils.isHybridServiceEnabled(this) && fromTutorial) {
            finish();

        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be loaded before any findPreference call or summary walk, and prefs and
        // editor must exist before applySummaryTree because updateSummary reads them.
        addPreferencesFromResource(R.xml.settings_main);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        context = this;
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            applySummaryTree(getPreferenceScreen().getPreference(i));
        }
        fromTutorial = getIntent().getBooleanExtra("fromTut", false);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
            getActionBar().setIcon(android.R.color.transparent);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
        boolean isShort = prefs.getBoolean("prefIsShort", false);
        // When the target package is absent or already disabled and permission is held, the
        // control summary is forced into short mode and that choice is stored.
        if((!RemapUtils.isSpageInstalled(this) || RemapUtils.isBixbyDisabledPref(this)) && RemapUtils.hasRemapPermissions(this)){
            editor.putBoolean("prefIsShort", true);
            editor.apply();
            isShort = true;
        }
        updateControlSummary(isShort);
        final int shadowCutDpRad = 25;
        final float shadowCutDpRadF = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) shadowCutDpRad, getResources().getDisplayMetrics());
        final ListView listView = getListView();
        if (listView != null) {
            listView.setDivider(getResources().getDrawable(R.drawable.divider_pref));
            // 10 dp is converted to pixels; a finger that moves further than this on either axis
            // no longer counts as a tap.
            final int maxClickMovement = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

            listView.setOnTouchListener
                    (new View.OnTouchListener() {
                        float startY = 0;
                        float startX = 0;
                        boolean isClick = true;
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                isClick = true;
                                startX = event.getX();
                                startY = event.getY();
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                if(!isClick){
                                    return false;
                                }
                                final int clickedPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
                                Preference p = (Preference) listView.getAdapter().getItem(clickedPosition);
                                if (p != null && !p.isEnabled() && !isSetupComplete()) {
                                    if("prefBlockModeHybrid".equals(p.getKey())){
                                        RemapUtils.showProDialog(SettingsMode.this, context, p.getTitle().toString(), false);
                                    }
                                }
                            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                boolean moved =  (Math.abs(event.getY() - startY) > maxClickMovement) || (Math.abs(event.getX() - startX) > maxClickMovement);
                                if(moved){
                                    isClick = false;
                                }
                            } else if (event.getAction() == MotionEvent.ACTION_CANCEL){
                                // A cancelled gesture, for example one taken over by scrolling, is
                                // never treated as a tap.
                                isClick = false;
                            }
                            return false;
                    }
            });
        }
        if (getIntent().getBooleanExtra("fromUnlock", false)) {
            // The 450 ms delay lets the list lay out its rows first; before layout getChildCount
            // is zero and nothing would animate.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int shakeDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                    ListView listViewOne = getListView();
                    for (int i = 0; i<listViewOne.getChildCount(); i++) {
                        Preference pref = (Preference) listViewOne.getAdapter().getItem(i);
                        if (pref != null && "prefPermission".equals(pref.getKey())) {
                            // CycleInterpolator(2) runs the 2 dp offset through two full
                            // oscillations in 300 ms and ends back at the start. The permission
                            // row shakes first and the disable row 450 ms later.
                            listViewOne.getChildAt(i).animate().setStartDelay(0).x(-shakeDistance).setInterpolator(new CycleInterpolator(2)).setDuration(300);
                        } else if (pref != null && "prefDisable".equals(pref.getKey())){
                            listViewOne.getChildAt(i).animate().setStartDelay(450).x(-shakeDistance).setInterpolator(new CycleInterpolator(2)).setDuration(300);
                        }
                    }
                }
            }, 450);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Only keeps the menu; no items are added, so the up arrow is the only action handled
        // below.
        this.menu = menu;
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here means preference writes made while another screen is in front do not
        // run onSharedPreferenceChanged.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Order matters: invalid actions are reset and the rows refreshed before services are
        // enabled and switches corrected. Switches are checked after the listener is registered,
        // so unchecking one below writes the preference and runs onSharedPreferenceChanged for it.
        resetIncompatibleAction();
        refreshPreferences();
        boolean switchedOn = enableModeIfGranted();
        if(prefs.getBoolean("prefRemapVolume", false) && !RemapUtils.isVolServiceRunning(context)){
            SwitchPreference volumeAccessPreference = (SwitchPreference) findPreference("prefRemapVolume");
            // The volume switch is only unchecked when enableModeIfGranted did nothing, since a
            // granted call may just have started that service.
            if(!switchedOn && volumeAccessPreference != null){
                volumeAccessPreference.setChecked(false);
            }
        }
        if(prefs.getBoolean("prefRemapBixby", false) && !RemapUtils.isHybridServiceEnabled(context)){
            SwitchPreference bixAccessPreference = (SwitchPreference) findPreference("prefRemapBixby");
            if(bixAccessPreference != null){
                bixAccessPreference.setChecked(false);
            }
        }
        // Without remap permission the disable row is removed from the category, so
        // refreshPreferences skips its status update.
        if(!RemapUtils.hasRemapPermissions(context)) {
            CustomCategory accessCategoryPlaceHolder = (CustomCategory) findPreference("extra");
            if (accessCategoryPlaceHolder != null && findPreference("prefDisable") != null) {
                accessCategoryPlaceHolder.removePreference(findPreference("prefDisable"));
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {

        // Any change to the remap switch first clears all block modes and refreshes the rows.
        // Turning it on is then refused with a dialog and unchecked when voice support is missing,
        // or when permission is absent and the target package is not installed. Otherwise, if
        // enableModeIfGranted fails, accessibility settings open with code 101 and polling starts.
        // Unchecking writes false and runs this method again, where none of the branches fire.
        if(key.equals("prefRemapBixby")) {
             resetBlockModes();
             refreshPreferences();
            if (prefs.getBoolean(key, false) && !RemapUtils.hasVoiceSupport(context)) {
                RemapUtils.showMessageDialog(context, getResources().getString(R.string.d_info), getResources().getString(R.string.pref_voice));
                ((SwitchPreference) findPreference("prefRemapBixby")).setChecked(false);
            } else if (prefs.getBoolean(key, false) && (!RemapUtils.hasRemapPermissions(this) && !RemapUtils.isSpageInstalled(this))) {
                showInfoDialog("Info", getResources().getString(R.string.pref_activate_home));
                ((SwitchPreference) findPreference("prefRemapBixby")).setChecked(false);
            } else if (prefs.getBoolean(key,false) && !enableModeIfGranted()){
                showAccessibilityHint(R.string.pref_access_bix, 101);
                bixbyTimer.start();
            }
        }
        if(key.equals("prefRemapVolume")){
            // Turning the volume switch on without permission opens accessibility settings with
            // code 102 and starts polling. Turning it off, or turning it on with permission
            // granted, clears the volume block flag.
            if (prefs.getBoolean(key, false) && !enableModeIfGranted()){
                showAccessibilityHint(R.string.pref_access_vol, 102);
                volumeTimer.start();
            } else {
                editor.putBoolean("prefBlockModeVolume", false);
                editor.commit();
            }
        }
        // Runs for every changed key; a key with no preference gives null, which updateSummary's
        // instanceof check leaves untouched.
        updateSummary(findPreference(key));
    }
}
