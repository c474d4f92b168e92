package com.talvovex.bxactions;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS;
import static com.talvovex.bxactions.GestureServiceActionsComfTest.BIXBY_HOME;
import static com.talvovex.bxactions.GestureServiceActionsComfTest.idle;
import static com.talvovex.bxactions.GestureServiceActionsComfTest.installApp;
import static com.talvovex.bxactions.GestureServiceActionsComfTest.lock;
import static com.talvovex.bxactions.GestureServiceActionsComfTest.nextStartedInNewTask;
import static com.talvovex.bxactions.GestureServiceActionsComfTest.windowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The performance service. Its window path is the comfort one's, except that Bixby is left by
 * going home; its key path runs when the remap permissions are held (window events are then muted
 * and the key filter of accessibility_service.xml stays on).
 */
@RunWith(RobolectricTestRunner.class)
public class GestureServiceActionsPerformTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private GestureServiceActionsPerform service;

    @Before
    public void device() {
        installApp(app, "com.example.launcher", Intent.CATEGORY_HOME);
    }

    private void connect(boolean remapPermissions) {
        service = Robolectric.buildService(GestureServiceActionsPerform.class).create().get();
        // With the permissions onCreate would also start the logcat reader, which needs a logcat
        // binary the test host lacks; they only matter from connect on (updateServiceInfo).
        if (remapPermissions) {
            shadowOf(app).grantPermissions("android.permission.READ_LOGS",
                    "android.permission.WRITE_SECURE_SETTINGS");
        }
        service.onServiceConnected();
        idle(1000); // a device has been up for a while: no press counts as the second of a pair
    }

    /** Presses and releases a key, held for holdMs; returns what the service answered to each. */
    private List<Boolean> press(int keyCode, long holdMs) {
        long down = SystemClock.uptimeMillis();
        List<Boolean> consumed = new ArrayList<>();
        consumed.add(service.onKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0)));
        idle(holdMs);
        consumed.add(service.onKeyEvent(new KeyEvent(down, down + holdMs, KeyEvent.ACTION_UP, keyCode, 0)));
        return consumed;
    }

    @Test
    public void bixbyWindowGoesHomeAndSendsTheNotificationActionToTheObserver() {
        NotificationObserverBx observer = Robolectric.buildService(NotificationObserverBx.class).create().get();
        observer.onListenerConnected();
        shadowOf(observer).addActiveNotification("chat", 1, new Notification());
        prefs.edit().putString("prefAct", "prefActionCancel").commit();
        connect(false);
        assertTrue(prefs.getBoolean("prefBlockModePerformance", false));
        assertFalse(prefs.getBoolean("prefBlockModeComfort", true));

        // The observer is not seen running yet: the user is told to give notification access.
        service.onAccessibilityEvent(windowOf(BIXBY_HOME));
        assertEquals(Intent.CATEGORY_HOME,
                shadowOf(app).getNextStartedActivity().getCategories().iterator().next());
        assertEquals(List.of(GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
        idle(150);
        assertEquals(app.getString(R.string.pref_notif_access), ShadowToast.getTextOfLatestToast());
        assertEquals(1, observer.getActiveNotifications().length);

        SettingsModeTest.running(app, NotificationObserverBx.class);
        idle(50);
        service.onAccessibilityEvent(windowOf(BIXBY_HOME));
        idle(150);
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.talvovex.bxactions", sent.getAction());
        assertEquals("clearAll", sent.getStringExtra("Action"));
        assertEquals(0, observer.getActiveNotifications().length);
    }

    @Test
    public void doNotDisturbWithoutAccessOpensItsSettingsInANewTask() {
        prefs.edit().putString("prefAct", "prefActionSilent").commit();
        connect(false);
        service.onAccessibilityEvent(windowOf(BIXBY_HOME));
        assertEquals(Intent.CATEGORY_HOME, nextStartedInNewTask(app).getCategories().iterator().next());
        idle(150);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextStartedInNewTask(app).getAction());
        assertEquals(app.getString(R.string.pref_accnoti), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void volumeKeyRunsItsTaskerTaskOrOpensTaskerAccess() {
        ComponentName taskerReceiver = new ComponentName(TaskerIntent.TASKER_PACKAGE, "Receiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(taskerReceiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(taskerReceiver,
                new IntentFilter(TaskerIntent.ACTION_TASK));
        prefs.edit().putBoolean("prefVolDownUnlockEnabled", true)
                .putString("prefActSinglePressVolDown", "prefActionTasker")
                .putString("prefActSinglePressVolDownTaskerTask", "Night").commit();
        connect(true);

        assertEquals(List.of(true, true), press(KeyEvent.KEYCODE_VOLUME_DOWN, 50));
        idle(0);
        Intent task = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(TaskerIntent.ACTION_TASK, task.getAction());
        assertEquals("Night", task.getStringExtra(TaskerIntent.EXTRA_TASK_NAME));
        // Volume up has no switch on: it passes through to the system.
        assertEquals(List.of(false, false), press(KeyEvent.KEYCODE_VOLUME_UP, 50));

        // Tasker refuses tasks from other apps: its access settings are opened instead.
        shadowOf(app.getPackageManager()).clearIntentFilterForReceiver(taskerReceiver);
        idle(500);
        press(KeyEvent.KEYCODE_VOLUME_DOWN, 50);
        idle(0);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_APPLICATION_PREFERENCES, settings.getAction());
        assertEquals(TaskerIntent.TASKER_PACKAGE, settings.getPackage());
        assertEquals(app.getString(R.string.pref_tasker_access), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void lockedVolumeKeyTellsSingleDoubleAndLongPresses() {
        lock(app);
        prefs.edit().putBoolean("prefVolUpLockEnabled", true)
                .putString("prefActSinglePressVolUp", "prefActionBack")
                .putString("prefActSinglePressLockVolUp", "prefActionHome")
                .putString("prefActDoublePressLockVolUp", "prefActionBack")
                .putString("prefActLongPressLockVolUp", "prefActionTask").commit();
        connect(true);
        List<Integer> actions = shadowOf(service).getGlobalActionsPerformed();

        // A single press waits out the double-press window (350 - 40 ms) before it runs.
        assertEquals(List.of(true, true), press(KeyEvent.KEYCODE_VOLUME_UP, 50));
        idle(309);
        assertEquals(List.of(), actions);
        idle(1);
        assertEquals(List.of(GLOBAL_ACTION_HOME), actions);

        idle(500);
        press(KeyEvent.KEYCODE_VOLUME_UP, 50);
        idle(100);
        press(KeyEvent.KEYCODE_VOLUME_UP, 50);
        idle(500);
        assertEquals(List.of(GLOBAL_ACTION_HOME, GLOBAL_ACTION_BACK), actions);

        // Held past 750 ms: the long action runs while held, and the release goes to the system.
        assertEquals(List.of(true, false), press(KeyEvent.KEYCODE_VOLUME_UP, 800));
        idle(500);
        assertEquals(List.of(GLOBAL_ACTION_HOME, GLOBAL_ACTION_BACK, GLOBAL_ACTION_RECENTS), actions);

        // Volume down's lock switch is off.
        assertEquals(List.of(false, false), press(KeyEvent.KEYCODE_VOLUME_DOWN, 50));
        idle(500);
        assertEquals(3, actions.size());
    }
}
