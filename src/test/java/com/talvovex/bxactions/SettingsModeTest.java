/*
 * Robolectric tests for the SettingsMode screen on a simulated Samsung device with the Bixby voice
 * package installed and one foreign accessibility service enabled, as set up before each test. The
 * helpers fake installed packages and running services, and click rows through the list the way a
 * tap does. The tests check that ENABLED_ACCESSIBILITY_SERVICES gains the hybrid and volume
 * services in a colon-joined list. They also cover the fallback to system accessibility settings
 * with polling, the usage-access fallback, refusal when packages or permissions are absent, the
 * permission-state rows, and the replacement of actions a block mode cannot run.
 */
package com.talvovex.bxactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The mode screen: its two switches, the control-mode rows and the block-mode rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingsModeTest {

    /**
     * Flattened package/class names, as they appear in the colon-joined accessibility setting.
     */
    private static final String HYBRID =
            "com.talvovex.bxactions/com.talvovex.bxactions.GestureServiceActionsHybrid";
    private static final String VOL =
            "com.talvovex.bxactions/com.talvovex.bxactions.GestureServiceActionsVol";
    /**
     * A foreign service already enabled before each test; it must stay at the front of the list
     * when services are appended.
     */
    private static final String OTHER = "com.example.reader/com.example.reader.ReaderService";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Registers a minimal PackageInfo with the shadow package manager so that lookups of pkg find
     * it installed.
     */
    static void install(Context context, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Replaces the shadow ActivityManager's running-service list with exactly the given services;
     * with no arguments the list becomes empty.
     */
    static void running(Context context, Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(context, service);
            list.add(info);
        }
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    /** Clicks a row as a tap on the list does: PreferenceScreen's item click, then the row's onClick. */
    private static void click(SettingsMode activity, String key) {
        // Finds the row's position in the adapter, so the item click goes through the list the way
        // a real tap does.
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                // Idles the main looper so work the click posts has run before the test checks
                // anything.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A key with no row, for example one the screen removed, fails the test.
        fail("no row " + key);
    }

    /** The service's name in Android's accessibility list, with the quotes a hint puts around it. */
    private String label(Class<?> service) throws Exception {
        // Reads the label from the service's package info, so it throws if the service is not
        // declared.
        PackageManager pm = app.getPackageManager();
        return "“" + pm.getServiceInfo(new ComponentName(app, service), 0).loadLabel(pm) + "”";
    }

    private String accessibilityServices() {
        return Settings.Secure.getString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    }

    @Before
    public void samsungWithBixby() {
        // Every test starts on a Samsung-made device with the Bixby agent package installed and
        // only OTHER enabled.
        ShadowBuild.setManufacturer("samsung");
        install(app, "com.samsung.android.bixby.agent");
        Settings.Secure.putString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, OTHER);
    }

    @Test
    public void switchesWithPermissionsEnableTheirServices() {
        // With both permissions granted, the screen writes the accessibility setting itself and
        // starts no activity.
        shadowOf(app).grantPermissions("android.permission.READ_LOGS",
                "android.permission.WRITE_SECURE_SETTINGS");
        // Both block modes start on, so the test can see each switch turn its own mode off.
        prefs.edit().putBoolean("prefBlockModeComfort", true).putBoolean("prefBlockModeVolume", true).commit();
        SettingsMode activity = Robolectric.buildActivity(SettingsMode.class).setup().get();

        click(activity, "prefRemapBixby");
        assertTrue(prefs.getBoolean("prefRemapBixby", false));
        // The hybrid service is appended after the existing entry with a ":" separator.
        assertEquals(OTHER + ":" + HYBRID, accessibilityServices());
        assertFalse(prefs.getBoolean("prefBlockModeComfort", true));

        click(activity, "prefRemapVolume");
        assertTrue(prefs.getBoolean("prefRemapVolume", false));
        // The volume service is appended after hybrid, giving three entries.
        assertEquals(OTHER + ":" + HYBRID + ":" + VOL, accessibilityServices());
        assertFalse(prefs.getBoolean("prefBlockModeVolume", true));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aNewPhoneWithNoAccessibilityServicesGetsTheModesService() {
        // Starts from a null setting, which must yield the bare HYBRID entry with no leading
        // separator.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, null);
        shadowOf(app).grantPermissions("android.permission.READ_LOGS",
                "android.permission.WRITE_SECURE_SETTINGS");
        ActivityController<SettingsMode> controller = Robolectric.buildActivity(SettingsMode.class).setup();
        click(controller.get(), "prefRemapBixby");
        assertEquals(HYBRID, accessibilityServices());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void switchWithoutPermissionsOpensAccessibilitySettingsAndWaitsForTheService() throws Exception {
        // With the spage package installed and no permissions granted, the switch sends the user
        // to the system accessibility settings.
        install(app, "com.samsung.android.app.spage");
        SettingsMode activity = Robolectric.buildActivity(SettingsMode.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        click(activity, "prefRemapBixby");
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.intent.getAction());
        // Request 101 belongs to the Bixby switch; the volume switch below uses 102.
        assertEquals(101, settings.requestCode);
        assertEquals(app.getString(R.string.app_select) + "\n\n" + app.getString(R.string.pref_access_bix),
                ShadowToast.getTextOfLatestToast());
        // The toast names the service in quotes, so the user can find it in the system list.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(label(GestureServiceActionsHybrid.class)));
        // Without permissions the setting is left as it was.
        assertEquals(OTHER, accessibilityServices());
        shadow.clearNextStartedActivities();

        // The timer polls every 200 ms; nothing happens until the service is seen running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadow.getNextStartedActivity());
        running(app, GestureServiceActionsHybrid.class);
        // One 200 ms step after the service is seen running, the screen brings itself back to the
        // front.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent restart = shadow.getNextStartedActivity();
        assertEquals(SettingsMode.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, restart.getFlags());
        // A further two seconds start no second restart, so polling stopped after the first
        // restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadow.getNextStartedActivity());

        click(activity, "prefRemapVolume");
        settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.intent.getAction());
        assertEquals(102, settings.requestCode);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(label(GestureServiceActionsVol.class)));
        // Android's accessibility list tells the five services apart by their labels.
        assertEquals(5, new HashSet<>(List.of(label(GestureServiceActionsHybrid.class), label(GestureServiceActionsVol.class),
                label(GestureServiceActionsComf.class), label(GestureServiceActionsPerform.class),
                label(GestureServiceActionsHybrid1.class))).size());
        shadow.clearNextStartedActivities();
        running(app, GestureServiceActionsHybrid.class, GestureServiceActionsVol.class);
        // With the volume service running too, 400 ms is enough for the restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(SettingsMode.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void comingBackFromUsageAccessWithoutItTurnsHybridModeOff() {
        install(app, "com.samsung.android.app.spage");
        // Usage access is left at MODE_DEFAULT, which this test treats as not granted.
        TutorialTest.setUsageAccess(AppOpsManager.MODE_DEFAULT);
        SettingsMode activity = Robolectric.buildActivity(SettingsMode.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        click(activity, "prefRemapBixby");
        click(activity, "prefBlockModeHybrid");
        assertTrue(prefs.getBoolean("prefBlockModeHybrid", false));
        // Coming back cancelled from accessibility settings while hybrid mode is on leads on to
        // usage-access settings, request 1500.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.IntentForResult usage = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usage.intent.getAction());
        assertEquals(1500, usage.requestCode);

        // Coming back cancelled from usage access too starts nothing further. It unchecks the
        // Bixby switch and clears hybrid mode.
        shadow.receiveResult(usage.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivityForResult());
        assertFalse(((SwitchPreference) activity.findPreference("prefRemapBixby")).isChecked());
        assertFalse(prefs.getBoolean("prefBlockModeHybrid", true));
    }

    @Test
    public void bixbySwitchFallsBackOffWithoutVoiceOrWithoutBixbyHome() {
        // Without the Bixby agent package, switching on is refused even with both permissions
        // granted.
        shadowOf(app.getPackageManager()).deletePackage("com.samsung.android.bixby.agent");
        shadowOf(app).grantPermissions("android.permission.READ_LOGS",
                "android.permission.WRITE_SECURE_SETTINGS");
        ActivityController<SettingsMode> controller = Robolectric.buildActivity(SettingsMode.class).setup();
        click(controller.get(), "prefRemapBixby");
        assertFalse(prefs.getBoolean("prefRemapBixby", true));
        assertFalse(((SwitchPreference) controller.get().findPreference("prefRemapBixby")).isChecked());
        // The refusal is explained in an AlertDialog with the pref_voice message.
        assertEquals(app.getString(R.string.pref_voice),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(OTHER, accessibilityServices());

        // Voice present, but neither the permissions nor Bixby Home: turning it on is refused too.
        install(app, "com.samsung.android.bixby.agent");
        shadowOf(app).denyPermissions("android.permission.READ_LOGS",
                "android.permission.WRITE_SECURE_SETTINGS");
        SettingsMode activity = Robolectric.buildActivity(SettingsMode.class).setup().get();
        click(activity, "prefRemapBixby");
        assertFalse(prefs.getBoolean("prefRemapBixby", true));
        assertEquals(app.getString(R.string.pref_activate_home),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Checks the row's summary text, the resource id its icon was created from, and its layout.
     */
    private void assertRow(SettingsMode activity, String key, int summary, int icon, int layout) {
        Preference row = activity.findPreference(key);
        assertEquals(activity.getString(summary), row.getSummary().toString());
        // Icons are compared through the drawable's source resource id.
        assertEquals(icon, shadowOf(row.getIcon()).getCreatedFromResId());
        assertEquals(layout, row.getLayoutResource());
    }

    @Test
    public void controlRowsShowThePermissionState() {
        SettingsMode without = Robolectric.buildActivity(SettingsMode.class).setup().get();
        assertRow(without, "prefPermission", R.string.pref_permiss_not, R.drawable.delete,
                R.layout.preference_mat_button);
        // Without permissions the prefDisable row is not on the screen at all.
        assertNull(without.findPreference("prefDisable"));
        click(without, "prefPermission");
        assertEquals(app.getString(R.string.pref_control_pc),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(app).grantPermissions("android.permission.READ_LOGS",
                "android.permission.WRITE_SECURE_SETTINGS");
        // With permissions granted but no spage package, both rows show the granted state.
        SettingsMode homeGone = Robolectric.buildActivity(SettingsMode.class).setup().get();
        assertRow(homeGone, "prefPermission", R.string.pref_permiss_granted, R.drawable.check,
                R.layout.preference_mat_button_ok);
        assertRow(homeGone, "prefDisable", R.string.pref_permiss_bix, R.drawable.check,
                R.layout.preference_mat_button_ok);

        install(app, "com.samsung.android.app.spage");
        // Once spage is installed, the prefDisable row turns back to the not-done state.
        ActivityController<SettingsMode> homeThere = Robolectric.buildActivity(SettingsMode.class).setup();
        assertRow(homeThere.get(), "prefDisable", R.string.pref_permiss_bix_not, R.drawable.delete,
                R.layout.preference_mat_button);
        homeThere.pause();
        // Both flags are committed while the screen is paused, so the resume below must re-read
        // them to show the done state.
        prefs.edit().putBoolean("canButtonDisabled", true).putBoolean("prefBixbyIsDisabled", true).commit();
        homeThere.resume();
        assertRow(homeThere.get(), "prefDisable", R.string.pref_permiss_bix_but, R.drawable.check,
                R.layout.preference_mat_button_ok);
    }

    @Test
    public void resumeReplacesActionsTheBlockModeCannotRun() {
        prefs.edit().putBoolean("prefBlockModePerformance", true).putString("prefAct", "prefActionBack").commit();
        ActivityController<SettingsMode> controller = Robolectric.buildActivity(SettingsMode.class).setup();
        // Setup alone already replaced Back with Home under performance mode.
        assertEquals("prefActionHome", prefs.getString("prefAct", null));

        String[][] cases = {
                // performance mode: Screen, Drawer, Back and FullscreenCurrent become Home
                {"prefBlockModePerformance", "prefActionFullscreenCurrent", "prefActionHome"},
                {"prefBlockModePerformance", "prefActionTask", "prefActionTask"},
                // hybrid mode: only Drawer becomes Home
                {"prefBlockModeHybrid", "prefActionDrawer", "prefActionHome"},
                {"prefBlockModeHybrid", "prefActionBack", "prefActionBack"},
        };
        for (String[] c : cases) {
            controller.pause();
            // Exactly one block mode is on in each case, so a result cannot come from the other
            // mode's rule.
            prefs.edit().putBoolean("prefBlockModePerformance", c[0].equals("prefBlockModePerformance"))
                    .putBoolean("prefBlockModeHybrid", c[0].equals("prefBlockModeHybrid"))
                    .putString("prefAct", c[1]).commit();
            controller.resume();
            // The message names the mode and the stored action. For example, Task stays under
            // performance mode and Back stays under hybrid mode.
            assertEquals(c[0] + " " + c[1], c[2], prefs.getString("prefAct", null));
        }
    }
}
