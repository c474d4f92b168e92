/*
 * Walks through the setup screen that guides the user through several steps: developer options,
 * USB debugging, a USB connection to a PC, storage permission and the unlock flag. Each test opens
 * SettingsButtonUnlock with a sticky battery broadcast in place and drives a row through its click
 * listener. It then answers the dialog that appears and checks the settings page or permission
 * request that follows, along with its request code and the layout that marks a step as done. The
 * polling that starts after a settings page opens is tested by idling the main looper for set
 * times.
 */
package com.talvovex.bxactions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsButtonUnlockTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Android always holds a sticky battery state; the screen reads it when it starts.
        app.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
    }

    /**
     * Builds a battery-changed intent with status and plugged extras. Discharging with plugged set
     * to 0 means no power source, which is the starting state in setUp.
     */
    private static Intent battery(int status, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    /**
     * Calls the row's click listener directly rather than tapping the list, and asserts that the
     * listener reports the click as handled.
     */
    private static void click(Activity screen, String key) {
        Preference row = ((SettingsButtonUnlock) screen).findPreference(key);
        assertTrue(row.getOnPreferenceClickListener().onPreferenceClick(row));
    }

    /**
     * A step counts as done when its row uses preference_mat_permission_ok. Any layout other than
     * the two permission layouts fails the test.
     */
    private static boolean ok(SettingsButtonUnlock screen, String key) {
        int layout = screen.findPreference(key).getLayoutResource();
        assertTrue(layout == R.layout.preference_mat_permission_ok || layout == R.layout.preference_mat_permission);
        return layout == R.layout.preference_mat_permission_ok;
    }

    /** Answers the step's dialog with its button; returns the settings page it opened. */
    private static ShadowActivity.IntentForResult continueDialog(SettingsButtonUnlock screen, int title, int tip) {
        // Takes the newest dialog Robolectric has recorded, so this must be called right after the
        // click that shows the dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(title), shadowOf(dialog).getTitle().toString());
        assertEquals(screen.getString(tip), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's work finish, so the dialog is dismissed and the
        // settings page has started before it is read.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    @Test
    public void devAndDebugStepsOpenTheirSettingsAndComeBackWhenDone() {
        SettingsButtonUnlock screen = Robolectric.buildActivity(SettingsButtonUnlock.class).setup().get();

        click(screen, "prefDev");
        ShadowActivity.IntentForResult dev = continueDialog(screen, R.string.pref_controldev, R.string.pref_controldev_tip);
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, dev.intent.getAction());
        // Request code 200 is used for device info, and 201 below for development settings.
        assertEquals(200, dev.requestCode);
        // Clears the started activities so that the next one read is the restart from polling, not
        // the settings page.
        shadowOf(app).clearNextStartedActivities();
        // The user turns the developer options on: the polling timer reopens the screen.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        // Within 200 ms the polling timer sees the setting and restarts this screen with flags
        // that bring the existing instance to the front.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsButtonUnlock.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, restart.getFlags());

        click(screen, "prefDebug");
        ShadowActivity.IntentForResult debug = continueDialog(screen, R.string.pref_controldebug, R.string.pref_controldebug_tip);
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, debug.intent.getAction());
        assertEquals(201, debug.requestCode);
        // Coming back from that page stops the polling.
        shadowOf(screen).receiveResult(debug.intent, Activity.RESULT_CANCELED, null);
        shadowOf(app).clearNextStartedActivities();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        // A full minute passes with ADB enabled and nothing restarts, which shows the result
        // stopped the polling rather than delaying it.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Both steps done: the rows open nothing more.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        click(screen, "prefDev");
        click(screen, "prefDebug");
        assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unlockAsksForStorageThenWritesTheUnlockFlag() {
        SettingsButtonUnlock screen = Robolectric.buildActivity(SettingsButtonUnlock.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);

        click(screen, "prefUnlock");
        // Without storage permission, the unlock row requests WRITE_EXTERNAL_STORAGE with code
        // 4423 and writes nothing yet.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(4423, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(prefs.getBoolean("prefUnlockedPC_012", false));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Counts the rows before the granted click so that the rebuilt screen can be compared
        // against it.
        int rows = screen.getListView().getAdapter().getCount();
        click(screen, "prefUnlock");
        assertTrue(prefs.getBoolean("prefUnlockedPC_012", false));
        // The screen is set up again, not doubled.
        ShadowLooper.idleMainLooper();
        assertEquals(rows, screen.getListView().getAdapter().getCount());
    }

    @Test
    public void unlockGrantedFromThePermissionRequestWritesTheUnlockFlag() {
        SettingsButtonUnlock screen = Robolectric.buildActivity(SettingsButtonUnlock.class).setup().get();
        // A granted answer for code 4423 writes the same flag that the click writes once the
        // permission is held.
        screen.onRequestPermissionsResult(4423, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("prefUnlockedPC_012", false));
    }

    @Test
    public void permissionRowExplainsThePcStepOnceStorageIsGranted() {
        SettingsButtonUnlock screen = Robolectric.buildActivity(SettingsButtonUnlock.class).setup().get();
        // The permission row requests with code 4422 and shows no dialog until the answer arrives.
        click(screen, "prefPermission");
        assertEquals(4422, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A granted answer to 4422 shows the pc2 explanation under pref_control_title.
        screen.onRequestPermissionsResult(4422, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.pref_control_title), shadowOf(dialog).getTitle().toString());
        assertEquals(screen.getString(R.string.pref_control_pc2), shadowOf(dialog).getMessage().toString());

        // With the permission already held, the same row skips the request and shows the same
        // message under a different title, pref_controlpc.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(screen, "prefPermission");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.pref_controlpc), shadowOf(dialog).getTitle().toString());
        assertEquals(screen.getString(R.string.pref_control_pc2), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void rowsShowTheStateOfEachStep() {
        ActivityController<SettingsButtonUnlock> controller =
                Robolectric.buildActivity(SettingsButtonUnlock.class).setup();
        SettingsButtonUnlock screen = controller.get();
        // In the starting state there is no setting, permission or USB charge, so each of these
        // rows shows the not-done layout.
        for (String key : new String[]{"prefDev", "prefDebug", "prefUsb", "prefPermission"}) {
            assertFalse(key, ok(screen, key));
        }

        // Plugged into a PC: the charge receiver marks the USB step.
        app.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB));
        // The sticky broadcast reaches the screen's charge receiver on the main looper, and idling
        // delivers the USB-charging state.
        ShadowLooper.idleMainLooper();
        assertTrue(ok(screen, "prefUsb"));

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        shadowOf(app).grantPermissions("android.permission.READ_LOGS", "android.permission.WRITE_SECURE_SETTINGS");
        // Pausing and resuming makes the screen check the two global settings and the granted
        // permissions again.
        controller.pause().resume();
        for (String key : new String[]{"prefDev", "prefDebug", "prefPermission", "prefControlDetails"}) {
            assertTrue(key, ok(screen, key));
        }
        // No Bixby agent running: the permissions give full remapping.
        assertEquals(screen.getString(R.string.pref_remap_mode_full),
                screen.findPreference("prefControlDetails").getSummary());
    }

    @Test
    public void aFolderThatCannotBeListedIsLeftNotACrash() {
        // Without storage access on a newer system the old folder exists but gives no listing.
        File folder = new File(app.getFilesDir(), "bxActions") {
            // File.list returns null when a directory cannot be read. deleteRecursive must then
            // report failure and leave the folder in place.
            @Override
            public String[] list() {
                return null;
            }
        };
        assertTrue(folder.mkdirs());
        assertFalse(SettingsButtonUnlock.deleteRecursive(folder));
        assertTrue(folder.isDirectory());
    }
}
