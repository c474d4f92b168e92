package com.talvovex.bxactions;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS;
import static android.view.KeyEvent.KEYCODE_VOLUME_DOWN;
import static android.view.KeyEvent.KEYCODE_VOLUME_UP;
import static com.talvovex.bxactions.GestureServiceActionsComfTest.nextStartedInNewTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.talvovex.bxactions.activitytest.AppSecure;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The volume service as Android runs it: created, connected, told the foreground window through
 * accessibility events and handed volume-key downs and ups with the clock moving between them.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureServiceActionsVolTest {

    private static final String APP = "com.example.app";
    private static final String MAIL = "com.example.mail";

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final ShadowPackageManager packages = shadowOf(context.getPackageManager());
    private GestureServiceActionsVol service;

    @Before
    public void remapVolumeUp() {
        // The mode switch and the unlocked volume-up key, as the volume screens leave them.
        prefs.edit().putBoolean("prefRemapVolume", true).putBoolean("prefVolUpUnlockEnabled", true)
                .putString("prefActSinglePressVolUp", "prefActionHome").commit();
        idle(5000); // the phone has been up a while, so no press counts as a second one of boot
    }

    private void connect() {
        service = Robolectric.buildService(GestureServiceActionsVol.class).create().get();
        service.onServiceConnected();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Holds the key for holdMs with the clock running; answers whether down and up were consumed. */
    private List<Boolean> press(int keyCode, long holdMs) {
        long down = SystemClock.uptimeMillis();
        boolean downUsed = service.onKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0));
        idle(holdMs);
        long up = SystemClock.uptimeMillis();
        boolean upUsed = service.onKeyEvent(new KeyEvent(down, up, KeyEvent.ACTION_UP, keyCode, 0));
        idle(0);
        return List.of(downUsed, upUsed);
    }

    private void foreground(String packageName) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(packageName);
        shadowOf(service).setRootInActiveWindow(root);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED));
    }

    private void installLaunchable(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    private String nextStartedPackage() {
        Intent started = shadowOf(context).getNextStartedActivity();
        return started == null ? null : started.getComponent().getPackageName();
    }

    private List<Integer> globalActions() {
        return shadowOf(service).getGlobalActionsPerformed();
    }

    private void lock(boolean locked) {
        ShadowKeyguardManager keyguard = shadowOf(context.getSystemService(KeyguardManager.class));
        keyguard.setKeyguardLocked(locked);
        keyguard.setInRestrictedInputMode(locked);
    }

    @Test
    public void singleDoubleAndLongPressRunTheirStoredActions() {
        prefs.edit().putString("prefActDoublePressVolUp", "prefActionTasker")
                .putString("prefActDoublePressVolUpTaskerTask", "Torch")
                .putString("prefActLongPressVolUp", "prefActionApp")
                .putString("prefActLongPressVolUpActionApp_pkg", APP).commit();
        installLaunchable(APP);
        ComponentName taskReceiver =
                new ComponentName("net.dinglisch.android.taskerm", "net.dinglisch.android.tasker.TaskReceiver");
        packages.addReceiverIfNotPresent(taskReceiver);
        packages.addIntentFilterForReceiver(taskReceiver,
                new IntentFilter("net.dinglisch.android.tasker.ACTION_TASK"));
        connect();

        // Single: with a double action set, it waits doublePressTime - 40 = 310 ms for a second press.
        assertEquals(List.of(true, true), press(KEYCODE_VOLUME_UP, 60));
        idle(290);
        assertEquals(List.of(), globalActions());
        idle(100);
        assertEquals(List.of(GLOBAL_ACTION_HOME), globalActions());

        // Double: the second up within 350 ms runs Tasker's task, and the single never runs.
        press(KEYCODE_VOLUME_UP, 60);
        idle(120);
        assertEquals(List.of(true, true), press(KEYCODE_VOLUME_UP, 60));
        idle(1000);
        assertEquals(List.of(GLOBAL_ACTION_HOME), globalActions());
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        Intent task = sent.get(sent.size() - 1);
        assertEquals("net.dinglisch.android.tasker.ACTION_TASK", task.getAction());
        assertEquals("Torch", task.getStringExtra("task_name"));

        // Long: the app starts at 750 ms while the key is held; the late up goes to the system.
        assertEquals(List.of(true, false), press(KEYCODE_VOLUME_UP, 800));
        assertEquals(APP, nextStartedPackage());
        assertEquals(List.of(GLOBAL_ACTION_HOME), globalActions());
    }

    @Test
    public void doubleLongPressAndPeekRelease() {
        prefs.edit().putString("prefActLongPressVolUp", "prefActionNotif")
                .putString("prefActDoubleLongPressVolUp", "prefActionBack")
                .putBoolean("prefPeekActions", true).commit();
        connect();

        // A down within 350 ms of the previous down, then held: the double-long action.
        press(KEYCODE_VOLUME_UP, 60);
        idle(100);
        assertEquals(List.of(true, false), press(KEYCODE_VOLUME_UP, 800));
        assertEquals(List.of(GLOBAL_ACTION_BACK), globalActions());

        // A long press held past longPressTime + 1000 ms: the peeked shade is closed again with back,
        // and the release is consumed.
        idle(1000);
        assertEquals(List.of(true, true), press(KEYCODE_VOLUME_UP, 1800));
        assertEquals(List.of(GLOBAL_ACTION_BACK, GLOBAL_ACTION_NOTIFICATIONS, GLOBAL_ACTION_BACK),
                globalActions());
    }

    @Test
    public void notificationActionReachesTheObserver() {
        prefs.edit().putBoolean("prefVolDownUnlockEnabled", true)
                .putString("prefActSinglePressVolDown", "prefActionCancel").commit();
        NotificationObserverBx observer =
                Robolectric.buildService(NotificationObserverBx.class).create().get();
        observer.onListenerConnected();
        shadowOf(observer).addActiveNotification("chat", 1, new Notification());
        connect();

        // The observer not running (no notification access): a toast, nothing cleared.
        assertEquals(List.of(true, true), press(KEYCODE_VOLUME_DOWN, 60));
        assertEquals(context.getString(R.string.pref_notif_access), ShadowToast.getTextOfLatestToast());
        assertEquals(1, observer.getActiveNotifications().length);

        SettingsModeTest.running(context, NotificationObserverBx.class);
        idle(1000);
        press(KEYCODE_VOLUME_DOWN, 60);
        assertEquals(0, observer.getActiveNotifications().length);
    }

    @Test
    public void lockScreenRunsTheLockedKeys() {
        prefs.edit().putBoolean("prefVolUpLockEnabled", true)
                .putString("prefActSinglePressLockVolUp", "prefActionApp")
                .putString("prefActSinglePressLockVolUpActionApp_pkg", APP).commit();
        installLaunchable(APP);
        connect();
        lock(true);

        // The locked key's app starts, and AppSecure follows 500 ms later to ask for unlock.
        assertEquals(List.of(true, true), press(KEYCODE_VOLUME_UP, 60));
        assertEquals(APP, nextStartedPackage());
        idle(500);
        assertEquals(AppSecure.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        assertEquals(List.of(), globalActions());

        // Without the locked key enabled the key goes to the system on the lock screen.
        prefs.edit().putBoolean("prefVolUpLockEnabled", false).commit();
        idle(1000);
        assertEquals(List.of(false, false), press(KEYCODE_VOLUME_UP, 60));
        assertNull(shadowOf(context).getNextStartedActivity());

        lock(false);
        idle(1000);
        press(KEYCODE_VOLUME_UP, 60);
        assertEquals(List.of(GLOBAL_ACTION_HOME), globalActions());
    }

    @Test
    public void perAppKeysFollowTheForegroundApp() {
        String key = "prefActSinglePressVolUp_custom_" + APP;
        prefs.edit().putBoolean("volume_custom_" + APP, true)
                .putBoolean("prefVolUpUnlock_custom_" + APP + "Enabled", true)
                .putBoolean("prefVolDownUnlockEnabled", true)
                .putString(key, "prefActionApp").putString(key + "ActionApp_pkg", MAIL).commit();
        installLaunchable(MAIL);
        connect();

        // In the app, its own volume-up action runs, with the app it stored under its own key.
        foreground(APP);
        assertEquals(List.of(true, true), press(KEYCODE_VOLUME_UP, 60));
        assertEquals(MAIL, nextStartedPackage());
        assertEquals(List.of(), globalActions());
        // Its volume-down is not enabled for the app: the global flag does not count there.
        idle(1000);
        assertEquals(List.of(false, false), press(KEYCODE_VOLUME_DOWN, 60));

        // In another app the global key runs again.
        foreground("com.example.other");
        idle(1000);
        press(KEYCODE_VOLUME_UP, 60);
        assertEquals(List.of(GLOBAL_ACTION_HOME), globalActions());
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void keysPassThroughWhenRemapIsOffOrTheCameraIsInFront() {
        prefs.edit().putBoolean("prefRemapVolume", false).commit();
        connect();
        assertEquals(List.of(false, false), press(KEYCODE_VOLUME_UP, 60));

        prefs.edit().putBoolean("prefRemapVolume", true).commit();
        foreground("com.sec.android.app.camera");
        idle(1000);
        assertEquals(List.of(false, false), press(KEYCODE_VOLUME_UP, 60));
        assertEquals(List.of(), globalActions());

        foreground(APP);
        idle(1000);
        assertEquals(List.of(true, true), press(KEYCODE_VOLUME_UP, 60));
        assertEquals(List.of(GLOBAL_ACTION_HOME), globalActions());
    }

    @Test
    public void strongFlashReleasesACameraThatHasNoTorchOnOrAutoMode() {
        Camera.Parameters parameters = Camera.open().getParameters(); // shared by every open of camera 0
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
        connect();
        service.setTorchLegacy(false); // the strong flash before Android 12
        assertNull(ReflectionHelpers.getField(service, "flashCamera"));
    }

    @Test
    public void doNotDisturbWithoutAccessOpensItsPageInANewTask() {
        prefs.edit().putString("prefActSinglePressVolUp", "prefActionSilent").commit();
        connect();
        press(KEYCODE_VOLUME_UP, 60);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextStartedInNewTask(context).getAction());
    }
}
