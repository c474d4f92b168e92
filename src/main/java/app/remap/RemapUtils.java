/*
 * Static helpers shared by the app's screens and services: shell scripts that grant the remap
 * permissions and enable or disable the agent package, dialogs that point to upgrades, ratings and
 * store listings, a custom app list kept in default shared preferences, and checks of packages,
 * running services, permissions and settings. The checks build on each other. hasRemapPermissions
 * and isBixbyAgentEnabled feed canRemap, and these, with the version and preference checks, decide
 * which kinds of action are offered. The secure-setting writers append this app's components to
 * colon-separated lists and need WRITE_SECURE_SETTINGS, which the scripts grant. The class holds
 * no state besides its static strings; preferences hold the rest.
 */
package app.remap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovex.bxactions.GestureServiceActionsHybrid;
import com.talvovex.bxactions.GestureServiceActionsVol;
import com.talvovex.bxactions.NotificationObserverBx;
import com.talvovex.bxactions.R;
import com.talvovex.bxactions.SettingsButtonEvent;
import com.talvovex.bxactions.SettingsButtonUnlock;
import com.talvovex.bxactions.SettingsOptions;
import com.talvovex.bxactions.SettingsTips;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RemapUtils {
    /**
     * Package of this class, here app.remap, read once when the class loads.
     */
    public static final String ownPackage = RemapUtils.class.getPackage().getName();

    static {
        new StringBuilder().append(ownPackage).append(".pro");
    }

    /**
     * Preference key under which saveAppList, addCustomApp and getCustomApps keep package names
     * joined with "|".
     */
    public static String customAppsPrefKey = "prefCustomApps";
    /**
     * Package whose enabled state and presence isSpageInstalled checks.
     */
    public static String spagePackage = "com.samsung.android.app.spage";
    /**
     * Must stay declared before the script strings: they are non-final static fields built by
     * concatenation in textual order, so a later declaration would put "null" into each script.
     */
    public static String bixbyPackage = "com.samsung.android.bixby.agent";
    /**
     * Shell script that stops any running copy of the loga binary, replaces the copy in the tmp
     * directory with the one from the app's files directory, makes it executable and runs it, and
     * exits with status 1 if it cannot be executed. It then disables the agent package, grants
     * READ_LOGS and WRITE_SECURE_SETTINGS, force-stops the app and starts SettingsHome again. The
     * pm and am commands need shell or root rights, so the app cannot run them under its own uid.
     */
    public static String rootRemapScript = "package=com.talvovex.bxactions\n" +
            "loga=/data/local/tmp/loga\n" +
            "path=/data/data/com.talvovex.bxactions/files/loga\n" +
            "\n" +
            "if [[ `pgrep -c loga` > 0 ]]; then\n" +
            "\tkillall loga\n" +
            "fi\n" +
            "\n" +
            "if [ -f $loga ]; then\n" +
            "\trm -rf $loga\n" +
            "fi\n" +
            "\n" +
            "cp $path $loga\n" +
            "\n" +
            "if [ -f $loga ]; then\n" +
            "\tchmod 0755 $loga\n" +
            "fi\n" +
            "\n" +
            "if [ -x $loga ]; then\n" +
            "\t$loga\n" +
            "else\n" +
            "\texit 1\n" +
            "fi\n" +
            "\n" +
            "pm disable-user "+bixbyPackage+"\n" +
            "\n" +
            "pm grant com.talvovex.bxactions android.permission.READ_LOGS \n" +
            "pm grant com.talvovex.bxactions android.permission.WRITE_SECURE_SETTINGS \n" +
            "\n" +
            "am force-stop com.talvovex.bxactions\n" +
            "am start -n com.talvovex.bxactions/com.talvovex.bxactions.SettingsHome\n" +
            "\n" +
            "echo \"All done!\"\n" +
            "\n" +
            "exit 0";

    /**
     * Same grants and restart as the script above, without the binary; it also disables the agent
     * package and clears the log buffer with logcat -c before the restart, so log reading starts
     * from an empty buffer.
     */
    public static String bixbyDisableScript = "pm disable-user "+bixbyPackage+"\n" +
            "\n" +
            "pm grant com.talvovex.bxactions android.permission.READ_LOGS \n" +
            "pm grant com.talvovex.bxactions android.permission.WRITE_SECURE_SETTINGS \n" +
            "\n" +
            "logcat -c\n" +
            "\n" +
            "am force-stop com.talvovex.bxactions\n" +
            "am start -n com.talvovex.bxactions/com.talvovex.bxactions.SettingsHome\n" +
            "\n" +
            "echo \"All done!\"\n" +
            "\n" +
            "exit 0";
    /**
     * Differs from bixbyDisableScript only in leaving the agent package enabled (pm enable) and in
     * its final message; the two grants are what hasRemapPermissions checks.
     */
    public static String remapEnableScript = "pm enable "+bixbyPackage+"\n" +
            "\n" +
            "pm grant com.talvovex.bxactions android.permission.READ_LOGS \n" +
            "pm grant com.talvovex.bxactions android.permission.WRITE_SECURE_SETTINGS \n" +
            "\n" +
            "logcat -c\n" +
            "\n" +
            "am force-stop com.talvovex.bxactions\n" +
            "am start -n com.talvovex.bxactions/com.talvovex.bxactions.SettingsHome\n" +
            "\n" +
            "echo \"Easy remapping enabled!\"\n" +
            "\n" +
            "exit 0";
    /**
     * Undoes the grants: after pm revoke both checks in hasRemapPermissions fail, so canRemap and
     * isUsagePollingDisabled return false on their next call; the log buffer is not cleared here.
     */
    public static String remapDisableScript = "pm enable "+bixbyPackage+"\n" +
            " \n" +
            "pm revoke com.talvovex.bxactions android.permission.READ_LOGS \n" +
            "pm revoke com.talvovex.bxactions android.permission.WRITE_SECURE_SETTINGS \n" +
            "\n" +
            "am force-stop com.talvovex.bxactions\n" +
            "am start -n com.talvovex.bxactions/com.talvovex.bxactions.SettingsHome\n" +
            "\n" +
            "echo \"Remapping stopped!\"\n" +
            "\n" +
            "exit 0";

    /**
     * Matches the running-service list by exact class name; from Android 8.0 on,
     * getRunningServices reports only the caller's own services.
     */
    public static boolean isVolServiceRunning(Context c) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GestureServiceActionsVol.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Builds a full-width dialog from the get_coffe layout, with the trans drawable as decor
     * background; the inflater comes from main, while context starts the options screen. With
     * hideBody set, only the promo text shows; otherwise the body, a blank line and then the promo
     * text, so "Long press" becomes "Long press\n\n" followed by the promo string.
     */
    public static void showCoffeeDialog(final Activity main, final Context context, String title, String body, boolean hideBody) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
        LayoutInflater inflater = main.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.get_coffe, null);
        final TextView tvTitle=dialogLayout.findViewById(R.id.title);
        tvTitle.setText(title);
        final TextView tvText=dialogLayout.findViewById(R.id.text);
        if(hideBody)
            tvText.setText(context.getString(R.string.pref_promo_big));
        else
            tvText.setText(body+"\n\n"+context.getString(R.string.pref_promo_big));
        final Button btn=dialogLayout.findViewById(R.id.buy);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SettingsOptions.class);
                // Opens the options screen without the discount flag, then dismisses the dialog.
                intent.putExtra("isDiscount", false);
                context.startActivity(intent);
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(dialogLayout);
        alertDialog.getWindow().getDecorView().setBackgroundResource(R.drawable.trans);
        // Called after setView and before show, this sizes the window to the screen width and the
        // content's height.
        alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        alertDialog.show();

    }
    /**
     * Same dialog as showCoffeeDialog, but the body text is the pro string rather than text from
     * the caller.
     */
    public static void showProDialog(final Activity main, final Context context, String title, boolean hideBody) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
        LayoutInflater inflater = main.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.get_coffe, null);
        final TextView tvTitle=dialogLayout.findViewById(R.id.title);
        tvTitle.setText(title);
        final TextView tvText=dialogLayout.findViewById(R.id.text);
        if(hideBody)
            tvText.setText(context.getString(R.string.pref_promo_big));
        else
            tvText.setText(context.getString(R.string.pro)+"\n\n"+context.getString(R.string.pref_promo_big));
        final Button btn=dialogLayout.findViewById(R.id.buy);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SettingsOptions.class);
                intent.putExtra("isDiscount", false);
                context.startActivity(intent);
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(dialogLayout);
        alertDialog.getWindow().getDecorView().setBackgroundResource(R.drawable.trans);
        alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        alertDialog.show();

    }
    /**
     * Store redirect dialog: the button opens the listing through the market URI and, when no app
     * handles that (ActivityNotFoundException), through the web address instead. Touching outside
     * does not close it, but back still does, since the dialog stays cancelable.
     */
    public static void showPromoDialog(final Activity main, final Context context) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
        LayoutInflater inflater = main.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.get_promo, null);
        final TextView tvTitle=dialogLayout.findViewById(R.id.title);
        final TextView tvText=dialogLayout.findViewById(R.id.text);
        final Button btn=dialogLayout.findViewById(R.id.buy);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talvovex.alwaysondisplay")));
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.talvovex.alwaysondisplay")));
                }
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(dialogLayout);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().getDecorView().setBackgroundResource(R.drawable.trans);
        alertDialog.show();
    }
    /**
     * Rating dialog backed by two preferences: prefRatingVal holds the last star value and is
     * written on every bar change, and mRate205 is set true whenever the rate button is pressed.
     * With popup false, the summary text replaces the layout's default text.
     */
    public static void showRatingDialog(final Activity main, final Context context, boolean popup) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Both listeners share one editor, and each put is followed by apply, which updates the
        // in-memory preferences at once, so the click handler reads the latest rating.
        final SharedPreferences.Editor editor=sharedPreferences.edit();
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
        LayoutInflater inflater = main.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.get_rating, null);
        TextView tvTitle=dialogLayout.findViewById(R.id.title);
        TextView tvText=dialogLayout.findViewById(R.id.text);
        if(!popup)
            tvText.setText(context.getString(R.string.pref_rating_sum));
        final Button btn=dialogLayout.findViewById(R.id.buy);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float stars =  sharedPreferences.getFloat("prefRatingVal", 0);
                // More than three stars opens the store listing; anything else, including an
                // unrated 0, only shows a thanks toast. For example, 3.5 opens the store and 3.0
                // shows the toast.
                if(stars>3) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talvovex.bxactions")));
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.talvovex.bxactions")));
                    }
                }else{
                    Toast.makeText(context.getApplicationContext(),context.getString(R.string.pref_thanks), Toast.LENGTH_SHORT).show();
                }
                editor.putBoolean("mRate205",true); editor.apply();
                alertDialog.dismiss();
            }
        });
        final Button sup=dialogLayout.findViewById(R.id.sup);
        // The support button starts hidden and is shown below only for a stored rating above 0 and
        // at most 3, so a dialog opened before any rating (0) does not offer it.
        sup.setVisibility(View.GONE);
        sup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SettingsTips.class);
                context.startActivity(intent);
                alertDialog.dismiss();
            }
        });
        final LinearLayout layout_hide=dialogLayout.findViewById(R.id.buttons);
        float stars=sharedPreferences.getFloat("prefRatingVal",0);
        RatingBar ratingBar =   dialogLayout.findViewById(R.id.rating);
        ratingBar.setRating(stars);
        if(stars<=3 && stars!=0){
            sup.setVisibility(View.VISIBLE);
        }
        // setRating above runs before this listener is attached, so opening the dialog does not
        // rewrite the stored value. Afterwards a value of 3 or less, including 0, animates the
        // support button in, and a value above 3 animates it out.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                editor.putFloat("prefRatingVal",rating); editor.apply();
                if(rating<=3){
                    TransitionManager.beginDelayedTransition(layout_hide);
                    sup.setVisibility(View.VISIBLE);
                }else{
                    TransitionManager.beginDelayedTransition(layout_hide);
                    sup.setVisibility(View.GONE);
                }

            }
        });
        alertDialog.setView(dialogLayout);
        alertDialog.getWindow().getDecorView().setBackgroundResource(R.drawable.trans);
        alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        alertDialog.show();
    }
    /**
     * Same store-redirect pattern as showPromoDialog for another listing, with the window gravity
     * set to bottom center.
     */
    public static void showRedirectDialog(final Activity main, final Context context) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
        LayoutInflater inflater = main.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.get_redirect, null);
        final TextView tvTitle=dialogLayout.findViewById(R.id.title);
        final TextView tvText=dialogLayout.findViewById(R.id.text);
        final Button btn=dialogLayout.findViewById(R.id.buy);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talvovex.sidekeybuttonremap")));
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.talvovex.sidekeybuttonremap")));
                }
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(dialogLayout);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().getDecorView().setBackgroundResource(R.drawable.trans);
        WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER;
        alertDialog.show();
    }
    /**
     * Replaces the stored list with the package names from list joined by "|", so [a.b, c.d] gives
     * "a.b|c.d". An empty list stores "", which getCustomApps reads back as one empty entry.
     * commit blocks until the write is done.
     */
    public static void saveAppList(Context context,List<AppInfo> list){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        StringBuilder sb = new StringBuilder("");

        for (AppInfo app : list) {

            if (sb.length() > 0) sb.append("|");

            sb.append(app.packageName);
        }
        editor.putString(customAppsPrefKey, sb.toString());
        editor.commit();
    }

    public static void showRemapFullToast(Context context){
        Toast.makeText(context.getApplicationContext(),context.getString(R.string.pref_remap_full), Toast.LENGTH_LONG).show();
    }
    /**
     * Plain message dialog with one OK button; back cancels it, but an outside touch does not.
     */
    public static void showMessageDialog(Context context, String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(false);
        alert.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
        alert.getWindow().getDecorView().setBackgroundResource(R.drawable.round_bg_white);
        alert.show();
    }
    /**
     * Like showCoffeeDialog, but uses the get_upgrade layout and a button that opens
     * SettingsButtonUnlock; the layout's own text is left as it is.
     */
    public static void showUpgradeDialog(final Activity main, final Context context, String title) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.getWindow().setWindowAnimations(R.style.PauseDialogAnimation);
        LayoutInflater inflater = main.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.get_upgrade, null);
        final TextView tvTitle=dialogLayout.findViewById(R.id.title);
        tvTitle.setText(title);
        final TextView tvText=dialogLayout.findViewById(R.id.text);
        final Button btn=dialogLayout.findViewById(R.id.buy);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SettingsButtonUnlock.class);
                context.startActivity(intent);
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(dialogLayout);
        alertDialog.getWindow().getDecorView().setBackgroundResource(R.drawable.trans);
        alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        alertDialog.show();

    }
    /**
     * Entries in the secure setting are colon-separated "package/class" strings. Each service is
     * appended only when its class name is not already present, so repeated calls add no
     * duplicates. An empty or null setting is replaced by the single entry.
     * Writing needs WRITE_SECURE_SETTINGS.
     */
    public static void enableAccessibilityServices(Context c, boolean hybrid, boolean onlyvol) {
        // Each unbraced if(hybrid) and if(onlyvol) governs the whole if / else-if chain below it.
        // With hybrid only, "x/y" gains ":" and the hybrid service's package/class entry, and ""
        // becomes just that entry. Nothing is written when both flags are false.
        String service = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (service == null) service = "";
        if(hybrid)
        if (!service.equals("") && !service.contains(GestureServiceActionsHybrid.class.getName())) {
            service += ":" + GestureServiceActionsHybrid.class.getPackage().getName() + "/" + GestureServiceActionsHybrid.class.getName();
        } else if (!service.contains(GestureServiceActionsHybrid.class.getName())) {
            service = GestureServiceActionsHybrid.class.getPackage().getName() + "/" + GestureServiceActionsHybrid.class.getName();
        }
        // Runs on the result of the hybrid step, so with both flags set the volume entry is
        // appended after the hybrid one.
        if(onlyvol)
        if (!service.equals("") && !service.contains(GestureServiceActionsVol.class.getName())) {
            service += ":" + GestureServiceActionsVol.class.getPackage().getName() + "/" + GestureServiceActionsVol.class.getName();
        } else if (!service.contains(GestureServiceActionsVol.class.getName())) {
            service = GestureServiceActionsVol.class.getPackage().getName() + "/" + GestureServiceActionsVol.class.getName();
        }

        if(hybrid || onlyvol)
        Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, service);

    }

    /**
     * Same append rule for the enabled input methods, with SettingsButtonEvent as the entry. A
     * null setting, or one that already names the class, returns without writing; an empty one is
     * replaced by the single entry. The write needs WRITE_SECURE_SETTINGS.
     */
    public static void enableInputMethod(Context c){
        String service = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS);
        if (service != null && !service.equals("") && !service.contains(SettingsButtonEvent.class.getName())) {
            service += ":" + SettingsButtonEvent.class.getPackage().getName() + "/" + SettingsButtonEvent.class.getName();
        } else if (service != null && !service.contains(SettingsButtonEvent.class.getName())) {
            service = SettingsButtonEvent.class.getPackage().getName() + "/" + SettingsButtonEvent.class.getName();
        } else {
            return;
        }
        Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, service);

    }

    /**
     * Read-modify-write of the stored list: a package already present is not added twice, and
     * earlier entries keep their order.
     */
    public static void addCustomApp(Context context, String appPackageName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        List<String> customApps=getCustomApps(context);
        if(!customApps.contains(appPackageName)) customApps.add(appPackageName);
        StringBuilder sb = new StringBuilder("");

        for (String app : customApps) {
            if (sb.length() > 0) sb.append("|");
            sb.append(app);
        }
        editor.putString(customAppsPrefKey, sb.toString());
        editor.commit();
    }

    /**
     * checkSelfPermission checks this app's own grant and needs API 23.
     */
    public static boolean hasPermission(Context c, String perm){
        return (c.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Splits the stored string on "|", escaped because split takes a regex. When the key is unset,
     * the default "none" yields the list ["none"], never an empty list. The returned ArrayList is
     * built here, so the caller may change it, as addCustomApp does.
     */
    public static List<String> getCustomApps(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        List<String> items = new ArrayList<>();
        String custom = sharedPreferences.getString(customAppsPrefKey, "none");
        String[] stringArray = custom.split("\\|");
        for (String string : stringArray) {
            items.add(string);
        }
        return items;
    }
    /**
     * Starts the search activity by explicit component. NEW_TASK lets a non-activity context start
     * it, and any failure, such as the app being absent, is only printed.
     */
    public static void openGoogleSearch(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.SearchActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * deviceHasKey asks whether any attached input device reports this key code.
     */
    public static boolean hasBixbyKey(Context mContext){
        // Bixby key code
        return KeyCharacterMap.deviceHasKey(1082);
    }

    /**
     * Both are the permissions the scripts grant with pm grant; checkCallingOrSelfPermission
     * reduces to this app's own grant when no IPC call is in progress.
     */
    public static boolean hasRemapPermissions(Context context) {
        return hasCallingPermission(context, "android.permission.READ_LOGS") && hasCallingPermission(context, "android.permission.WRITE_SECURE_SETTINGS");
    }
    /**
     * A missing setting reads as 0, so it counts as disabled.
     */
    public static boolean isAdbEnabled(Context context){
         return android.provider.Settings.Global.getInt(context.getContentResolver(),Settings.Global.ADB_ENABLED,0) != 0;
    }
    /**
     * Same default of 0, so an absent setting means the developer options are off.
     */
    public static boolean isDevSettingsEnabled(Context context){
        return android.provider.Settings.Global.getInt(context.getContentResolver(),Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,0) != 0;
    }
    /**
     * The default -1 separates an absent setting from one stored as 0: any device that has the
     * setting at all returns true, whatever its value.
     */
    public static boolean hasAnyScreenSetting(Context context){
        return android.provider.Settings.System.getInt(context.getContentResolver(),"any_screen_enabled",-1) != -1;
    }
    public static boolean hasCallingPermission(Context c,String permission){
       return c.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
    @SuppressLint("NewApi")
    public static boolean hasRecentUsage(Context c){
        Calendar calPre = Calendar.getInstance();
        calPre.add(Calendar.HOUR_OF_DAY, -1);
        Calendar calNow = Calendar.getInstance();
        UsageStatsManager mUsageStatsManager = (UsageStatsManager)c.getSystemService("usagestats");
        if (mUsageStatsManager != null) {
            List<UsageStats> usageStatsList = mUsageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_DAILY, calPre.getTimeInMillis(), calNow.getTimeInMillis());
            if (usageStatsList != null && usageStatsList.size() > 0) {
               return true;
            }
        }
        return false;
    }

    public static boolean isHybridServiceRunning(Context c) {
        ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GestureServiceActionsHybrid.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * checkSignatures compares this package with the one named by appending ".pro". It gives
     * SIGNATURE_MATCH only when both are installed and share a signature, so a missing pro package
     * yields false; the boxed result is never null.
     */
    public static Boolean isProSigned(Context context) {
        int originalSignature = context.getPackageManager().checkSignatures(context.getPackageName(),context.getPackageName()+".pro");
        boolean packageSignedWithPro =  (originalSignature == PackageManager.SIGNATURE_MATCH);
        return packageSignedWithPro;
    }
    /**
     * Reads only the stored preference flag, default false; isBixbyAgentEnabled reads the
     * package's real state.
     */
    public static boolean isBixbyDisabledPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefBixbyIsDisabled", false);
    }

    /**
     * getApplicationEnabledSetting throws IllegalArgumentException for an unknown package; that is
     * ignored and the lookup below decides. Any of the three disabled states gives false even
     * though the package exists, while default or enabled states fall through to
     * getApplicationInfo, which gives true when it finds the package.
     */
    public static boolean isSpageInstalled(Context context) {
        // Check if it's enabled first, if it's available to the user
        try {
            final int enabledState = context.getPackageManager().getApplicationEnabledSetting(spagePackage);
            final boolean disabled = enabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
                    enabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER ||
                    enabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;

            if (disabled) return false;
        } catch (IllegalArgumentException ignored) {}

        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(spagePackage, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            info = null;
        }
        return info != null;
    }
    /**
     * Unlike isBixbyAgentEnabled, this returns true whenever the enabled-state call succeeds,
     * whatever the state, so a disabled package still counts as installed; the info lookup decides
     * only when that call throws.
     */
    public static boolean isBixbyInstalled(Context context) {
        try {
            context.getPackageManager().getApplicationEnabledSetting(bixbyPackage);
            return true;
        } catch (IllegalArgumentException ignored) {
            ApplicationInfo info;
            try {
                info = context.getPackageManager().getApplicationInfo(bixbyPackage, 0);
            } catch (PackageManager.NameNotFoundException ignoredToo) {
                info = null;
            }
            return info != null;
        }
    }
    /**
     * versionCode stays -1 when the package is missing, which is below every threshold, so all
     * three version checks return false then. A versionCode of 205200000 passes all three checks;
     * 203300090 passes this one and isBixbyVersion2000, but not isBixbyVersion2052.
     */
    public static boolean isBixbyVersion2033(Context c){
        int bixbyVerCode=-1;
        try { bixbyVerCode=c.getPackageManager().getPackageInfo(bixbyPackage, 0).versionCode; } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
        return bixbyVerCode>=203300090;
    }
    public static boolean isBixbyVersion2052(Context c){
        int bixbyVerCode=-1;
        try { bixbyVerCode=c.getPackageManager().getPackageInfo(bixbyPackage, 0).versionCode; } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
        return bixbyVerCode>=205200000;
    }
    public static boolean isBixbyVersion2000(Context c){
        int bixbyVerCode=-1;
        try { bixbyVerCode=c.getPackageManager().getPackageInfo(bixbyPackage, 0).versionCode; } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
        return bixbyVerCode>=200000000;
    }
    /**
     * True only when the Bixby agent is disabled or not installed and both permissions are held.
     */
    public static boolean canRemap(Context context) { return !isBixbyAgentEnabled(context) && hasRemapPermissions(context); }
    /**
     * Reads the running-service list, as isHybridServiceRunning does, not the accessibility
     * setting written by enableAccessibilityServices.
     */
    public static boolean isHybridServiceEnabled(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GestureServiceActionsHybrid.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Same running-service scan, here for NotificationObserverBx.
     */
    public static boolean isNotificationObserverRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (NotificationObserverBx.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    public static boolean isAnyScreenEnabled(Context context) {
        return android.provider.Settings.System.getInt(context.getContentResolver(),"any_screen_enabled",0)==1;
    }
    /**
     * Same steps as isSpageInstalled for the agent package: false when it is disabled in any of
     * the three states or not installed, true otherwise. canRemap needs this to be false.
     */
    public static boolean isBixbyAgentEnabled(Context context) {
        try {
            final int enabledState = context.getPackageManager().getApplicationEnabledSetting(bixbyPackage);
            final boolean disabled = enabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
                    enabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER ||
                    enabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
            if (disabled) return false;
        } catch (IllegalArgumentException ignored) {}

        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(bixbyPackage, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            info = null;
        }
        return info != null;
    }

    /**
     * Usage access is the GET_USAGE_STATS app-op that the user grants in the usage access
     * settings; the PACKAGE_USAGE_STATS permission alone does not give it.
     */
    public static boolean hasUsageAccess(Context context) {
        // Compares with MODE_ALLOWED only, so MODE_DEFAULT, where the outcome rests on the
        // permission, counts as no access.
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * The usage-stats poller is not needed when the Bixby key can be read from the log, which
     * works only before Bixby 2.0.
     */
    public static boolean isUsagePollingDisabled(Context context) {
        // With both grants and a versionCode of 199000000 this is true; with 200000000 or more, or
        // without the grants, polling stays on.
        return hasRemapPermissions(context) && !isBixbyVersion2000(context);
    }

    /**
     * Run by the services when the screen comes on: with the remap permissions the app's input
     * method is listed again, as the other services do when they start.
     */
    public static void onScreenOn(Context context) {
        // The check also guards the write: enableInputMethod changes a secure setting, which needs
        // WRITE_SECURE_SETTINGS, one of the two permissions checked.
        if (hasRemapPermissions(context)) enableInputMethod(context);
    }

    /** Bixby modes need a Samsung device or a device with the Bixby key. */
    public static boolean isDeviceSupported() {
        // The manufacturer match ignores case; the key check uses the same static deviceHasKey
        // call and key code as hasBixbyKey.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) || KeyCharacterMap.deviceHasKey(1082);
    }

    /** Bixby mode needs the Bixby voice agent. */
    public static boolean hasVoiceSupport(Context context) {
        // isBixbyInstalled also counts a disabled package, so voice support is still reported
        // while the agent is disabled.
        return isBixbyInstalled(context);
    }

    /**
     * Double and long presses, and so their timings, need presses that can be timed: the volume
     * keys, or the Bixby key read from the log or from Bixby 2.0 on.
     */
    public static boolean supportsExtendedActions(Context context) {
        // Any one of the three is enough: with no grants and a versionCode below 200000000, this
        // still passes when prefRemapVolume is true.
        return hasRemapPermissions(context) || isBixbyVersion2000(context)
                || PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefRemapVolume", false);
    }

    /** Peek actions are undone on release, so they need the key's release: the volume keys or the log. */
    public static boolean supportsPeekActions(Context context) {
        // Unlike supportsExtendedActions, the version check does not count here.
        return hasRemapPermissions(context)
                || PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefRemapVolume", false);
    }

    /** The experimental options tune how the Bixby window is caught, which is needed without full remapping. */
    public static boolean supportsExperimentalActions(Context context) {
        // The exact inverse of canRemap: true when the agent package is enabled or either
        // permission is missing.
        return !canRemap(context);
    }

    /**
     * The runtime permission the services need: answering a ringing call (prefAcceptCall) takes
     * ANSWER_PHONE_CALLS, which exists from Android 8.0 on.
     */
    public static boolean isPermissionGranted(Context context) {
        // Goes through hasPermission, so it reports this app's own grant.
        return hasPermission(context, Manifest.permission.ANSWER_PHONE_CALLS);
    }

    public static boolean isPermissionNeeded(Context context) {
        // True from API 26 (O) on, the level where ANSWER_PHONE_CALLS exists; it does not look at
        // the current grant.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static void requestPermission(Activity activity, Context context) {
        // Asks the activity for the permission. The answer arrives in that activity's
        // onRequestPermissionsResult with request code 4424, which the handler must match.
        // requestPermissions needs API 23.
        activity.requestPermissions(new String[]{Manifest.permission.ANSWER_PHONE_CALLS}, 4424);
    }
}
