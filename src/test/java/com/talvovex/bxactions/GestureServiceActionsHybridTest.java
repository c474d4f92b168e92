/*
 * Tests GestureServiceActionsHybrid mainly on the window-state path, where each
 * TYPE_WINDOW_STATE_CHANGED event from the assistant's package is one key press; further tests
 * cover the window-list path, the volume key, the camera flash release and the peek release.
 * settings() turns the mode switch on and selects the window-state path; each test then adds its
 * actions and commits before connecting, because the service reads the preferences when it
 * connects. After each input the main looper is advanced 1500 ms so delayed steps have run.
 * Results come from the shadow's global actions, broadcasts, toasts and started(), which lists
 * starts oldest first.
 */
package com.talvovex.bxactions;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS;
import static com.talvovex.bxactions.GestureServiceActionsComfTest.nextStartedInNewTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.remap.RemapUtils;
import com.talvovex.bxactions.activitytest.AppNew;
import com.talvovex.bxactions.activitytest.AppSecure;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GestureServiceActionsHybridTest {

    private static final String APP = "com.example.notes";
    /**
     * Label that started() uses for a start whose component has an empty class name: the return to
     * a last app that was never tracked.
     */
    private static final String LAST_APP = "last app";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** The mode switch on, and the window-state path (prefCompatTest off) unless a test says otherwise. */
    private SharedPreferences.Editor settings() {
        // Returns the uncommitted editor, so each test adds its own keys before committing.
        return prefs.edit().putBoolean("prefRemapBixby", true).putBoolean("prefCompatTest", false);
    }

    /** Created and connected the way the system binds an enabled accessibility service. */
    private GestureServiceActionsHybrid connect() {
        GestureServiceActionsHybrid service =
                Robolectric.buildService(GestureServiceActionsHybrid.class).create().get();
        // onServiceConnected is called by hand after create(), as the system does on binding.
        service.onServiceConnected();
        return service;
    }

    /** The window-state event of the assistant's window, which a press of its key opens. */
    private static AccessibilityEvent assistantWindow() {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        // Only the type and package are set; the package alone marks the window as the
        // assistant's.
        event.setPackageName(RemapUtils.spagePackage);
        return event;
    }

    private void assistantOpens(GestureServiceActionsHybrid service) {
        service.onAccessibilityEvent(assistantWindow());
        // 1500 ms covers the delayed steps of one press and moves past any throttle, so the next
        // call counts as a new press.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    }

    /**
     * Activities started so far, oldest first: the class started, or package and action. The
     * return to the last app (launchLastApp, prefBlockModeHybrid set on connecting) names no app
     * here, as none was tracked: it shows as LAST_APP.
     */
    private List<String> started() {
        List<String> list = new ArrayList<>();
        Intent intent;
        // Robolectric pops the most recent start first, so inserting each one at index 0 gives
        // oldest-first order; a start with no component is listed by its package and action.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            list.add(0, intent.getComponent() == null ? intent.getPackage() + " " + intent.getAction()
                    : intent.getComponent().getClassName().isEmpty() ? LAST_APP
                    : intent.getComponent().getClassName());
        }
        return list;
    }

    private void installLauncherApp(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // Adds only a launcher activity, with no PackageInfo.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void homeActionGoesHomeOncePerAssistantWindow() {
        settings().putString("prefAct", "prefActionHome").commit();
        GestureServiceActionsHybrid service = connect();
        service.onAccessibilityEvent(assistantWindow());
        assistantOpens(service); // a second event of the same launch is ignored
        // All three actions come from the first event: HOME, then two BACKs.
        assertEquals(List.of(GLOBAL_ACTION_HOME, GLOBAL_ACTION_BACK, GLOBAL_ACTION_BACK),
                shadowOf(service).getGlobalActionsPerformed());
        assistantOpens(service); // the next press, later on
        // 1500 ms later the press is accepted and adds three more, six in all.
        assertEquals(6, shadowOf(service).getGlobalActionsPerformed().size());
        assertEquals(List.of(), started());
    }

    @Test
    public void defaultActionIsTheVoiceAssistant() {
        // No prefAct is stored, so the default action runs.
        settings().commit();
        GestureServiceActionsHybrid service = connect();
        assistantOpens(service);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is ACTION_ASSIST, and the only start is the return to the last
        // app.
        assertEquals(Intent.ACTION_ASSIST, sent.get(sent.size() - 1).getAction());
        assertEquals(List.of(LAST_APP), started());
    }

    @Test
    public void appActionReturnsToTheLastAppThenLaunchesTheStoredPackage() {
        installLauncherApp(APP);
        settings().putString("prefAct", "prefActionApp").putString("prefActActionApp_pkg", APP).commit();
        GestureServiceActionsHybrid service = connect();
        assistantOpens(service);
        // The return to the last app starts before the stored app's main activity.
        assertEquals(List.of(LAST_APP, APP + ".Main"), started());
    }

    @Test
    public void taskerActionRunsTheTaskOrAsksForExternalAccess() {
        PackageManager pm = app.getPackageManager();
        PackageInfo tasker = new PackageInfo();
        tasker.packageName = TaskerIntent.TASKER_PACKAGE;
        shadowOf(pm).installPackage(tasker);
        settings().putString("prefAct", "prefActionTasker").putString("prefActTaskerTask", "Torch").commit();
        GestureServiceActionsHybrid service = connect();

        assistantOpens(service); // Tasker takes no task broadcasts yet: its access settings open
        // Package and action of the expected access page, compared as the string that started()
        // builds for a start with no component.
        Intent access = TaskerIntent.getExternalAccessPrefsIntent();
        assertEquals(List.of(LAST_APP, access.getPackage() + " " + access.getAction()), started());
        assertEquals(app.getString(R.string.pref_tasker_access), ShadowToast.getTextOfLatestToast());

        // Registering a receiver for ACTION_TASK lets the task broadcast be sent on the next
        // press.
        ComponentName receiver = new ComponentName(TaskerIntent.TASKER_PACKAGE, "Receiver");
        shadowOf(pm).addReceiverIfNotPresent(receiver);
        shadowOf(pm).addIntentFilterForReceiver(receiver, new IntentFilter(TaskerIntent.ACTION_TASK));
        assistantOpens(service);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is the task, identified by its task-name extra.
        Intent task = sent.get(sent.size() - 1);
        assertEquals(TaskerIntent.ACTION_TASK, task.getAction());
        assertEquals("Torch", task.getStringExtra(TaskerIntent.EXTRA_TASK_NAME));
    }

    @Test
    public void notificationActionReachesTheNotificationObserver() {
        NotificationObserverBx observer = Robolectric.buildService(NotificationObserverBx.class).create().get();
        observer.onListenerConnected();
        // The only active notification; after the cancel action none remain.
        shadowOf(observer).addActiveNotification("chat", 1,
                new Notification.Builder(app).setSmallIcon(R.drawable.notify).build());
        // Lists the observer as running before the preferences are written and the service
        // connects.
        SettingsModeTest.running(app, NotificationObserverBx.class);
        settings().putString("prefAct", "prefActionCancel").commit();
        assistantOpens(connect());
        assertEquals(0, observer.getActiveNotifications().length);
    }

    @Test
    public void lockedKeyRunsOnTheLockScreenBehindTheKeyguardHelpers() {
        installLauncherApp(APP);
        settings().putString("prefAct", "prefActionHome").putString("prefActLock", "prefActionApp")
                .putString("prefActLockActionApp_pkg", APP).commit();
        // Restricted input mode alone marks the device as locked.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        GestureServiceActionsHybrid service = connect();
        assistantOpens(service);
        // The two keyguard helper activities start before the stored app, and neither the unlocked
        // home action nor its BACKs run.
        assertEquals(List.of(AppNew.class.getName(), AppSecure.class.getName(), APP + ".Main"), started());
        assertEquals(List.of(), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void perAppKeyRunsWhenItsProfileIsOnAndTheAppIsInFront() {
        // The window-list path (prefCompatTest on, the default): the service reads the foreground
        // app from the active window's root, then sees the assistant's window come up.
        settings().remove("prefCompatTest").putString("prefAct", "prefActionHome")
                .putBoolean("bixbi_custom_" + APP, true)
                .putString("prefAct_custom_" + APP, "prefActionNotif").commit();
        GestureServiceActionsHybrid service = connect();
        // First the app is in front, then the assistant's window comes up.
        windowsChange(service, APP);
        windowsChange(service, RemapUtils.spagePackage);
        // Only the profile's notifications action runs; the global home action and its BACKs do
        // not.
        assertEquals(List.of(GLOBAL_ACTION_NOTIFICATIONS), shadowOf(service).getGlobalActionsPerformed());
    }

    private void windowsChange(GestureServiceActionsHybrid service, String activePackage) {
        // The root of the active window carries the package, because TYPE_WINDOWS_CHANGED events
        // carry none.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(activePackage);
        shadowOf(service).setRootInActiveWindow(root);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED));
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void nothingRunsWhileTheModeSwitchIsOff() {
        // prefRemapBixby is never set, so the mode switch stays off.
        prefs.edit().putString("prefAct", "prefActionHome").putBoolean("prefCompatTest", false).commit();
        GestureServiceActionsHybrid service = connect();
        assistantOpens(service);
        assertEquals(List.of(), shadowOf(service).getGlobalActionsPerformed());
        assertEquals(List.of(), started());
    }

    @Test
    public void enableActionLeavesTheAssistantAlone() {
        settings().putString("prefAct", "prefActionEnable").commit();
        GestureServiceActionsHybrid service = connect();
        assistantOpens(service);
        // Enable neither dismisses the assistant nor starts anything.
        assertEquals(List.of(), shadowOf(service).getGlobalActionsPerformed());
        assertEquals(List.of(), started());
    }

    @Test
    public void nothingRunsDuringACallWhenCallsAreExcluded() {
        settings().putString("prefAct", "prefActionHome").putBoolean("prefCallDisable", true).commit();
        GestureServiceActionsHybrid service = connect();
        // The phone-state broadcast reports a call in progress, and idling delivers it to the
        // service before the press.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        ShadowLooper.idleMainLooper();
        assistantOpens(service);
        // During the call the press runs nothing.
        assertEquals(List.of(), shadowOf(service).getGlobalActionsPerformed());
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        ShadowLooper.idleMainLooper();
        assistantOpens(service);
        // Once the phone is idle again, the same press gives the three actions of home.
        assertEquals(3, shadowOf(service).getGlobalActionsPerformed().size());
    }

    @Test
    public void volumeSinglePressRunsItsStoredAction() {
        // The volume path runs here with prefRemapBixby unset, since settings() is not used.
        prefs.edit().putBoolean("prefRemapVolume", true).putBoolean("prefVolUpUnlockEnabled", true)
                .putString("prefActSinglePressVolUp", "prefActionHome").commit();
        GestureServiceActionsHybrid service = connect();
        long now = SystemClock.uptimeMillis();
        assertTrue(service.onKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0)));
        // The release comes 80 ms after the press, and both events are consumed.
        assertTrue(service.onKeyEvent(new KeyEvent(now, now + 80, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0)));
        // Idling 100 ms lets the single-press action run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(List.of(GLOBAL_ACTION_HOME), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void strongFlashReleasesACameraThatHasNoTorchOnOrAutoMode() {
        Camera.Parameters parameters = Camera.open().getParameters(); // shared by every open of camera 0
        // Flash is off and off is the only supported mode, so neither torch nor auto is offered.
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
        GestureServiceActionsHybrid service = connect();
        service.setCameraFlash(false); // the legacy path of the strong flash, taken before Android 12
        // After the call the cameraDevice field is null, meaning the camera was released.
        assertNull(ReflectionHelpers.getField(service, "cameraDevice"));
    }

    @Test
    public void peekReleaseOfTheKeyWithNoLongActionSendsNoBack() {
        // Peek is on, with no long-press action stored.
        settings().putBoolean("prefPeekActions", true).commit();
        GestureServiceActionsHybrid service = connect();
        service.handleBixbyKey(KeyEvent.ACTION_DOWN); // as the log reader hands on the key's lines
        // The key is held for 1800 ms of looper time before the release.
        ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS);
        service.handleBixbyKey(KeyEvent.ACTION_UP);
        // No global action, BACK included, follows the release.
        assertEquals(List.of(), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void fullscreenWithoutOverlayPermissionOpensItsPageInANewTask() {
        settings().putString("prefAct", "prefActionFullscreen").commit();
        assistantOpens(connect());
        // The latest start, after the return to the last app.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStartedInNewTask(app).getAction());
    }
}
