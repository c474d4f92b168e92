/*
 * Checks the settings screen for the extra hardware key. It tests which gesture rows the screen
 * shows under each remap state, that each row opens SettingsActions for its own preference key,
 * and how a chosen action appears as the row's summary. Row lookups, picker launches and result
 * delivery go through the static ButtonScreenRows helpers. The test sets the remap state in two
 * ways: by granting READ_LOGS and WRITE_SECURE_SETTINGS or not, and by choosing which version of
 * the agent package is installed, if any.
 */
package com.talvovex.bxactions;

import static com.talvovex.bxactions.ButtonScreenRows.choose;
import static com.talvovex.bxactions.ButtonScreenRows.open;
import static com.talvovex.bxactions.ButtonScreenRows.picker;
import static com.talvovex.bxactions.ButtonScreenRows.returnTo;
import static com.talvovex.bxactions.ButtonScreenRows.rowKeys;
import static com.talvovex.bxactions.ButtonScreenRows.summary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The Bixby-key screen: its rows open the action picker, and the choice shows on the row. */
@RunWith(RobolectricTestRunner.class)
public class SettingsButtonControlTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void batteryState() {
        // Android always holds a sticky battery broadcast; the screen reads it as it opens.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * The screen checks for these two permissions, and granting them changes which rows appear.
     */
    private void grantRemapPermissions() {
        shadowOf(app).grantPermissions("android.permission.READ_LOGS", "android.permission.WRITE_SECURE_SETTINGS");
    }

    /**
     * Installs a package with a version code. Installing the same name again replaces the earlier
     * entry, which the remap-state test relies on to step through versions.
     */
    static void install(String pkg, String label, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void eachRowOpensThePickerForItsKeyAndTheChoiceShowsOnResume() {
        grantRemapPermissions(); // no Bixby agent installed: canRemap, so remap_bixby_full with all eight rows
        ActivityController<SettingsButtonControl> controller = Robolectric.buildActivity(SettingsButtonControl.class).setup();
        SettingsButtonControl screen = controller.get();
        // Before any choice is made, the unlocked single press shows the pref_goo_assist_extra
        // label and the locked double-long press shows pref_disabled.
        assertEquals(app.getString(R.string.pref_goo_assist_extra), summary(screen, "prefSinglePressUnlocked"));
        assertEquals(app.getString(R.string.pref_disabled), summary(screen, "prefDoubleLongPressSelectLock"));

        // Each pair maps a row key to the preference key that the picker receives as EXTRA_TITLE
        // and stores the choice under.
        String[][] rows = {
                {"prefSinglePressUnlocked", "prefAct"}, {"prefDoublePressSelect", "prefActDoublePress"},
                {"prefLongPressSelect", "prefActLongPress"}, {"prefDoubleLongPressSelect", "prefActDoubleLongPress"},
                {"prefSinglePressLockedNew", "prefActLock"}, {"prefDoublePressSelectLock", "prefActDoublePressLock"},
                {"prefLongPressSelectLock", "prefActLongPressLock"},
                {"prefDoubleLongPressSelectLock", "prefActDoubleLongPressLock"}};
        for (String[] row : rows) {
            IntentForResult opened = open(screen, row[0]);
            // Every row uses request code 77. The row key is passed as the assertion message so
            // that a failure names the row.
            assertEquals(row[0], 77, opened.requestCode);
            assertEquals(SettingsActions.class.getName(), opened.intent.getComponent().getClassName());
            assertEquals(row[1], opened.intent.getStringExtra(Intent.EXTRA_TITLE));
        }

        // A plain action: stored under K, its label (the picker's, for one the screen does not name) on the row.
        Intent started = open(screen, "prefLongPressSelectLock").intent;
        // The screen is paused while the picker runs, and returnTo brings it back. Per the test's
        // name, the summaries are refreshed on resume.
        controller.pause();
        SettingsActions picker = picker(started);
        choose(picker, "prefActionCameraShutter");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("prefActionCameraShutter", prefs.getString("prefActLongPressLock", null));
        returnTo(controller, started, picker);
        // The row now shows the camera-shutter label from resources rather than the raw action
        // value.
        assertEquals(app.getString(R.string.pref_app_camera_shutter), summary(screen, "prefLongPressSelectLock"));

        // An app: the launcher-activity pick stores the package, and the row shows the app's label.
        install("com.example.notes", "Notes", 1);
        started = open(screen, "prefSinglePressUnlocked").intent;
        controller.pause();
        picker = picker(started);
        // Choosing prefActionApp does not finish the picker at once. Instead it starts an
        // ACTION_PICK_ACTIVITY chooser over launcher activities.
        choose(picker, "prefActionApp");
        IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());
        Intent launcher = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(launcher.hasCategory(Intent.CATEGORY_LAUNCHER));
        // Only the chosen component's package is stored, under prefActActionApp_pkg, while prefAct
        // keeps the action value prefActionApp.
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setComponent(new ComponentName("com.example.notes", "com.example.notes.Main")));
        assertEquals("prefActionApp", prefs.getString("prefAct", null));
        assertEquals("com.example.notes", prefs.getString("prefActActionApp_pkg", null));
        returnTo(controller, started, picker);
        assertEquals("Notes", summary(screen, "prefSinglePressUnlocked"));

        // The app uninstalled later: the row goes blank rather than failing.
        shadowOf(app.getPackageManager()).removePackage("com.example.notes");
        // Pausing and resuming makes the screen read the summary again. With the package gone, the
        // label lookup gives an empty summary.
        controller.pause().resume();
        assertEquals("", summary(screen, "prefSinglePressUnlocked"));
    }

    private List<String> rowsShown() {
        // Builds a fresh screen on each call so that the rows reflect the current permissions and
        // installed version.
        return rowKeys(Robolectric.buildActivity(SettingsButtonControl.class).setup().get());
    }

    @Test
    public void theRemapStateChoosesWhichGesturesTheScreenOffers() {
        String bixby = "com.samsung.android.bixby.agent";
        List<String> all = List.of("prefSinglePressUnlocked", "prefDoublePressSelect", "prefLongPressSelect",
                "prefDoubleLongPressSelect", "prefSinglePressLockedNew", "prefDoublePressSelectLock",
                "prefLongPressSelectLock", "prefDoubleLongPressSelectLock");

        // Neither permissions nor Bixby 2.0: remap_bixby_1.
        assertEquals(List.of("prefSinglePressUnlocked", "prefSinglePressLockedNew"), rowsShown());
        // Bixby 2.0 without permissions: remap_bixby_2.
        install(bixby, "Bixby", 200000000);
        assertEquals(List.of("prefSinglePressUnlocked", "prefLongPressSelect", "prefLongPressSelectLock"), rowsShown());
        // Permissions with the agent running: by its version, full_2, full_21 or (older) full.
        grantRemapPermissions();
        // With the permissions and version 200000000, four rows appear: single press and long
        // press, both unlocked and locked.
        assertEquals(List.of("prefSinglePressUnlocked", "prefLongPressSelect", "prefSinglePressLockedNew",
                "prefLongPressSelectLock"), rowsShown());
        // Reinstalling with 203300090 replaces the package and adds the locked double-press row.
        install(bixby, "Bixby", 203300090);
        assertEquals(List.of("prefSinglePressUnlocked", "prefLongPressSelect", "prefSinglePressLockedNew",
                "prefDoublePressSelectLock", "prefLongPressSelectLock"), rowsShown());
        // The lower version code 100000000 gives all eight rows.
        install(bixby, "Bixby", 100000000);
        assertEquals(all, rowsShown());
        // Permissions and no agent: canRemap, full.
        shadowOf(app.getPackageManager()).removePackage(bixby);
        assertEquals(all, rowsShown());
    }
}
