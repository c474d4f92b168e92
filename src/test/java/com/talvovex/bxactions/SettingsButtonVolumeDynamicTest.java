/*
 * Follows a per-app setting from the list screen, through the per-app screen and the action
 * picker, to the accessibility service that acts on it. The helpers tap preference rows through
 * the list view and choose an entry in SettingsActions by its index in the action_values array.
 * Another helper simulates a short volume-up press with a given package in the foreground. Per-app
 * keys are the global key followed by _custom_ and the package name. Some row keys add a Select or
 * Enabled suffix after that.
 */
package com.talvovex.bxactions;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListAdapter;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The per-app button screens (volume: SettingsButtonVolumeDynamic, Bixby: SettingsButtonControlDynamic)
 * store an app's own actions through SettingsActions, and the volume service runs them for that app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsButtonVolumeDynamicTest {

    /**
     * Reuses the package name and install helpers from SettingsAppListTest, so both files set up
     * the same app.
     */
    static final String NOTES = SettingsAppListTest.NOTES;
    final Application context = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Advances the main looper's clock so that delayed callbacks, such as those timing a key
     * press, run.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps the screen's row with this key, as the list hands the tap to the preference. */
    static void clickRow(PreferenceActivity screen, String key) {
        ListAdapter rows = screen.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                // Passes the adapter index as both the position and the id. A key that is not in
                // the list falls through to fail.
                screen.getListView().performItemClick(null, i, i);
                return;
            }
        }
        fail("no row " + key);
    }

    static String summary(PreferenceActivity screen, String key) {
        return screen.findPreference(key).getSummary().toString();
    }

    /** The row just tapped opened the picker for key; chooses action there. */
    void choose(PreferenceActivity screen, String key, String action) {
        IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SettingsActions.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(key, picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        SettingsActions actions = Robolectric.buildActivity(SettingsActions.class, picker.intent).setup().get();
        // Uses the action's index in action_values as the picker's list position, so this helper
        // relies on the picker listing actions in that array's order.
        int index = Arrays.asList(context.getResources().getStringArray(R.array.action_values)).indexOf(action);
        actions.getListView().performItemClick(null, index, index);
        assertTrue(actions.isFinishing());
        // The picker writes the choice under the key it received as EXTRA_TITLE, which here is the
        // per-app key.
        assertEquals(action, prefs.getString(key, null));
    }

    /** A short volume-up press with the app in front, as Android hands it to the service. */
    static boolean pressVolumeUp(GestureServiceActionsVol service, String foreground) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        // The foreground app is set as the package of the active window's root node and announced
        // by a window-change event before the key goes down.
        root.setPackageName(foreground);
        shadowOf(service).setRootInActiveWindow(root);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED));
        long down = SystemClock.uptimeMillis();
        // Both key events share the same down time. Each is followed by a 100 ms idle, so the
        // release comes soon after the press. The result is true only if the service consumed both
        // events.
        boolean used = service.onKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
        idle(100);
        used &= service.onKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0));
        idle(100);
        return used;
    }

    @Test
    public void volumeActionsStoredForAnAppAreRunWhileThatAppIsInFront() {
        SettingsAppListTest.installLaunchable(NOTES, "Notes");
        SettingsAppListTest.installLaunchable(SettingsAppListTest.ALARM, "Alarm");
        // prefRemapVolume is turned on, and Notes is the only app in the list.
        prefs.edit().putString("prefCustomApps", NOTES).putBoolean("prefRemapVolume", true).commit();
        SettingsAppList list = Robolectric.buildActivity(SettingsAppList.class).setup().visible().get();
        View row = SettingsAppListTest.row(list, 0);
        // Switching svol on first is what lets the tap on vol open the per-app volume screen.
        row.findViewById(R.id.svol).performClick();
        row.findViewById(R.id.vol).performClick();

        Intent perApp = shadowOf(context).getNextStartedActivity();
        ActivityController<SettingsButtonVolumeDynamic> controller =
                Robolectric.buildActivity(SettingsButtonVolumeDynamic.class, perApp).setup();
        SettingsButtonVolumeDynamic screen = controller.get();
        // The title starts with the app's label, not its package.
        assertTrue(screen.getTitle().toString().startsWith("Notes - "));
        String single = "prefActSinglePressVolUp_custom_" + NOTES;
        // Rows with no per-app value show defaults: the single presses keep their volume roles,
        // and the double press is disabled.
        assertEquals(context.getString(R.string.pref_tool_volume_up), summary(screen, single + "Select"));
        assertEquals(context.getString(R.string.pref_tool_volume_down),
                summary(screen, "prefActSinglePressVolDown_custom_" + NOTES + "Select"));
        assertEquals(context.getString(R.string.pref_disabled),
                summary(screen, "prefActDoublePressVolUp_custom_" + NOTES + "Select"));

        // Tapping the Enabled row toggles its boolean on.
        clickRow(screen, "prefVolUpUnlock_custom_" + NOTES + "Enabled");
        assertTrue(prefs.getBoolean("prefVolUpUnlock_custom_" + NOTES + "Enabled", false));
        clickRow(screen, single + "Select");
        choose(screen, single, "prefActionHome");
        controller.pause().resume();
        assertEquals(context.getString(R.string.pref_buttons_home), summary(screen, single + "Select"));
        // The choice is written only under the per-app key. The global single-press key is never
        // created.
        assertFalse(prefs.contains("prefActSinglePressVolUp"));

        idle(5000);
        GestureServiceActionsVol service = Robolectric.buildService(GestureServiceActionsVol.class).create().get();
        service.onServiceConnected();
        // With Notes in front, the press is consumed and runs the chosen home action exactly once.
        assertTrue(pressVolumeUp(service, NOTES));
        assertEquals(List.of(GLOBAL_ACTION_HOME), shadowOf(service).getGlobalActionsPerformed());
        // Another app in front has no per-app set, and volume up is not remapped globally.
        assertFalse(pressVolumeUp(service, SettingsAppListTest.ALARM));
        assertEquals(1, shadowOf(service).getGlobalActionsPerformed().size());
    }

    @Test
    public void bixbyScreenForAnAppStoresItsOwnAction() {
        SettingsAppListTest.installLaunchable(NOTES, "Notes");
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)); // always there on a phone
        Intent perApp = new Intent(context, SettingsButtonControlDynamic.class).putExtra(Intent.EXTRA_TITLE, NOTES);
        ActivityController<SettingsButtonControlDynamic> controller =
                Robolectric.buildActivity(SettingsButtonControlDynamic.class, perApp).setup();
        SettingsButtonControlDynamic screen = controller.get();
        assertTrue(screen.getTitle().toString().startsWith("Notes - "));
        // Without remap permissions only the single press is offered; per app, not on the lock screen.
        String row = "prefSinglePressUnlocked_custom_" + NOTES;
        assertNull(screen.findPreference("prefSinglePressLockedNew_custom_" + NOTES));
        assertEquals(context.getString(R.string.pref_disabled), summary(screen, row));

        clickRow(screen, row);
        // On this screen the picker's key is prefAct_custom_ plus the package, which differs from
        // the row key prefSinglePressUnlocked_custom_.
        choose(screen, "prefAct_custom_" + NOTES, "prefActionHome");
        controller.pause().resume();
        assertEquals(context.getString(R.string.pref_buttons_home), summary(screen, row));

        // The global screen keeps its own action (default Google Assistant) and its lock-screen row.
        SettingsButtonControlDynamic global =
                Robolectric.buildActivity(SettingsButtonControlDynamic.class).setup().get();
        assertEquals(context.getString(R.string.pref_goo_assist_extra), summary(global, "prefSinglePressUnlocked"));
        assertNotNull(global.findPreference("prefSinglePressLockedNew"));
    }
}
