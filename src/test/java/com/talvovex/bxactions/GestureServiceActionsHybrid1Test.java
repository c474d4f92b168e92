/*
 * Tests GestureServiceActionsHybrid1 through two inputs: volume KeyEvents passed to onKeyEvent,
 * and TYPE_WINDOWS_CHANGED events whose package the service reads from the root of the active
 * window. modeOn() turns both remap switches on before each test. Each test stores its actions and
 * then calls connect(), and destroy() tears down every service the test created, the notification
 * observer included. Results are read from the shadow's global actions, the started-activity
 * queue, the list of sent broadcasts and the latest toast, with the looper advanced 400 ms after
 * each input so throttled and delayed steps have run.
 */
package com.talvovex.bxactions;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.remap.RemapUtils;
import com.talvovex.bxactions.activitytest.AppNew;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The Hybrid1 accessibility service as Android runs it: created, connected, then handed the
 * assistant's window change (TYPE_WINDOWS_CHANGED, package read from the active window) and
 * volume KeyEvents through onKeyEvent.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureServiceActionsHybrid1Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Holds every ServiceController built in a test, so destroy() can end each service and not
     * only the one held in service.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private GestureServiceActionsHybrid1 service;

    private void installApp(String pkg, ComponentName activity, String category) {
        // Unlike the comfort test's helper, this also installs a PackageInfo so the package
        // manager knows the package itself; the MAIN filter carries only the given category.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    @Before
    public void modeOn() {
        // Every device has a home app; the service resolves it when created.
        installApp("com.example.launcher", new ComponentName("com.example.launcher", "com.example.launcher.Home"),
                Intent.CATEGORY_HOME);
        // Both remap switches and the volume-up switch are on for every test; a test that needs
        // one off overwrites it.
        prefs.edit().putBoolean("prefRemapBixby", true).putBoolean("prefRemapVolume", true)
                .putBoolean("prefVolUpUnlockEnabled", true).commit();
    }

    @After
    public void destroy() {
        // Destroys the services in creation order, the observer and the accessibility services
        // alike.
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
    }

    private void connect() {
        ServiceController<GestureServiceActionsHybrid1> controller =
                Robolectric.buildService(GestureServiceActionsHybrid1.class).create();
        controllers.add(controller);
        service = controller.get();
        // onServiceConnected is called by hand after create(), as the system does on binding.
        service.onServiceConnected();
    }

    /** The assistant window shows; after the 330 ms event throttle and the action delays. */
    private void assistantAppears() {
        // A TYPE_WINDOWS_CHANGED event carries no package, so the assistant's package is put on
        // the active window's root, where the service looks it up.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(RemapUtils.spagePackage);
        shadowOf(service).setRootInActiveWindow(root);
        service.onAccessibilityEvent(new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOWS_CHANGED));
        // 400 ms is past the 330 ms throttle, so each call of this helper is handled as a new
        // appearance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private boolean pressVolumeUp() {
        long now = SystemClock.uptimeMillis();
        // The release comes 50 ms after the press in event time, which makes a short single press.
        boolean down = service.onKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
        boolean up = service.onKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // True only when both events were consumed; returning true from onKeyEvent keeps the key
        // from the rest of the system.
        return down && up;
    }

    /** The activity started with this component, or this action; null when none was. */
    private Intent started(ComponentName component, String action) {
        Intent found = null;
        // Drains the whole queue; Robolectric pops the newest start first, so the match kept is
        // the earliest one. When a component is given it matches by component, otherwise by
        // action, and the action must then be non-null.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (component != null ? component.equals(i.getComponent()) : action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // getBroadcastIntents holds every broadcast sent so far in the test, so counts from this
        // helper grow across calls instead of resetting.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void volumeKeyRunsItsStoredHomeAction() {
        prefs.edit().putString("prefActSinglePressVolUp", "prefActionHome").commit();
        connect();
        // Both key events must be consumed when an action is mapped.
        assertTrue(pressVolumeUp());
        assertEquals(List.of(GLOBAL_ACTION_HOME), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void modeSwitchesOffRunNothing() {
        prefs.edit().putBoolean("prefRemapBixby", false).putBoolean("prefRemapVolume", false)
                .putString("prefAct", "prefActionHome")
                .putString("prefActSinglePressVolUp", "prefActionHome").commit();
        connect();
        // With both remap switches off the key is not consumed, and the assistant event below runs
        // no home action either.
        assertFalse(pressVolumeUp());
        assistantAppears();
        // The volume mode on, but this key's own switch off: the key is left to the system.
        prefs.edit().putBoolean("prefRemapVolume", true).putBoolean("prefVolUpUnlockEnabled", false).commit();
        assertFalse(pressVolumeUp());
        // Neither the key nor the window produced a global action.
        assertEquals(List.of(), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void assistantWindowWithHomeGoesHomeAndClosesIt() {
        prefs.edit().putString("prefAct", "prefActionHome").commit();
        connect();
        assistantAppears();
        // Home and then two BACKs, the same sequence the comfort path gives for this action.
        assertEquals(List.of(GLOBAL_ACTION_HOME, GLOBAL_ACTION_BACK, GLOBAL_ACTION_BACK),
                shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void assistantWindowLaunchesTheStoredApp() {
        String pkg = "com.example.notes";
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        installApp(pkg, main, Intent.CATEGORY_LAUNCHER);
        prefs.edit().putString("prefAct", "prefActionApp").commit();
        connect();
        // Connecting stores hybrid as the block mode; getBoolean's default of false means the key
        // must have been written as true.
        assertTrue(prefs.getBoolean("prefBlockModeHybrid", false));

        assistantAppears();
        // No package is stored yet, so the action only shows a toast.
        assertEquals("Please select app in settings!", ShadowToast.getTextOfLatestToast());

        prefs.edit().putString("prefActActionApp_pkg", pkg).commit();
        assistantAppears();
        Intent launched = started(main, null);
        // As the hybrid service: brought to front without FLAG_ACTIVITY_TASK_ON_HOME.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                launched.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME));
    }

    @Test
    public void assistantWindowRunsTheStoredTaskerTask() {
        PackageInfo tasker = new PackageInfo();
        // Installed as a package only, with no receiver yet.
        tasker.packageName = "net.dinglisch.android.taskerm";
        shadowOf(app.getPackageManager()).installPackage(tasker);
        prefs.edit().putString("prefAct", "prefActionTasker").putString("prefActTaskerTask", "Night").commit();
        connect();

        // Tasker takes no task broadcast yet: its access page opens, no task is sent.
        assistantAppears();
        assertEquals(app.getString(R.string.pref_tasker_access), ShadowToast.getTextOfLatestToast());
        // The access page is started with its package set to TaskerIntent.TASKER_PACKAGE.
        assertEquals(TaskerIntent.TASKER_PACKAGE,
                started(null, TaskerIntent.getExternalAccessPrefsIntent().getAction()).getPackage());
        assertEquals(List.of(), broadcasts("net.dinglisch.android.tasker.ACTION_TASK"));

        // A receiver filtering on the task action lets the package take the task broadcast.
        ComponentName receiver = new ComponentName(tasker.packageName, tasker.packageName + ".TaskReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver,
                new IntentFilter("net.dinglisch.android.tasker.ACTION_TASK"));
        assistantAppears();
        List<Intent> tasks = broadcasts("net.dinglisch.android.tasker.ACTION_TASK");
        // Exactly one, because broadcasts() counts the whole test and the first appearance sent
        // none.
        assertEquals(1, tasks.size());
        assertEquals("Night", tasks.get(0).getStringExtra("task_name"));
    }

    @Test
    public void peekedVolumeLongPressSendsNoBackOnRelease() {
        // The long press is mapped to volume up with peek actions on, and the key is then pressed
        // directly through handleBixbyKeyPress.
        prefs.edit().putString("prefActLongPress", "prefActionVolumeUp").putBoolean("prefPeekActions", true).commit();
        connect();
        service.handleBixbyKeyPress(KeyEvent.ACTION_DOWN);
        // The key stays down for 2000 ms of looper time, so any step posted for a long press has
        // run before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        service.handleBixbyKeyPress(KeyEvent.ACTION_UP);
        // The release performs no global action, BACK included.
        assertEquals(List.of(), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void doNotDisturbWithoutAccessOpensItsPageInANewTask() {
        prefs.edit().putString("prefActSinglePressVolUp", "prefActionSilent").commit();
        connect();
        pressVolumeUp();
        // The notification-policy access page was started; the result of the press itself is not
        // asserted here.
        Intent page = started(null, Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private Notification conversation() {
        // Marking the conversation read sends this PendingIntent, so a "read.one" broadcast shows
        // that the mark action reached the notification.
        PendingIntent read = PendingIntent.getBroadcast(app, 0, new Intent("read.one"), 0);
        // The unread conversation is attached through CarExtender, and its read intent is what the
        // mark action fires.
        return new NotificationCompat.Builder(app).setSmallIcon(R.drawable.notify)
                .extend(new NotificationCompat.CarExtender().setUnreadConversation(
                        new NotificationCompat.CarExtender.UnreadConversation.Builder("chat")
                                .setReadPendingIntent(read).build())).build();
    }

    @Test
    public void notificationActionsReachTheObserver() {
        ServiceController<NotificationObserverBx> observerController =
                Robolectric.buildService(NotificationObserverBx.class).create();
        controllers.add(observerController);
        NotificationObserverBx observer = observerController.get();
        // onListenerConnected is called by hand, and the notification is added to the shadow as
        // the only active one.
        observer.onListenerConnected();
        shadowOf(observer).addActiveNotification("chat", 1, conversation());
        connect();

        // The observer not among the running services: a hint, no broadcast.
        prefs.edit().putString("prefActSinglePressVolUp", "prefActionMark").commit();
        pressVolumeUp();
        // While the observer is not running, the hint names the notification access setting.
        assertEquals(app.getString(R.string.pref_notif_access), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), broadcasts("com.talvovex.bxactions"));

        // Lists the observer among the running services, so the service now sends its actions.
        SettingsModeTest.running(app, NotificationObserverBx.class);
        pressVolumeUp();
        // The read intent fired once, yet the notification stays active: marking does not cancel
        // it.
        assertEquals(1, broadcasts("read.one").size());
        assertEquals(1, observer.getActiveNotifications().length);
        prefs.edit().putString("prefActSinglePressVolUp", "prefActionCancel").commit();
        pressVolumeUp();
        // Cancel removes the only notification.
        assertEquals(0, observer.getActiveNotifications().length);
        prefs.edit().putString("prefActSinglePressVolUp", "prefActionCancelMark").commit();
        pressVolumeUp();

        List<String> sent = new ArrayList<>();
        for (Intent intent : broadcasts("com.talvovex.bxactions")) {
            sent.add(intent.getStringExtra("Action"));
        }
        // Each action broadcast carries its command in the "Action" extra; the first press sent
        // none, so three arrive, in press order.
        assertEquals(List.of("markLastRead", "clearAll", "cancelAllMark"), sent);
    }

    @Test
    public void lockedAssistantRunsTheLockActionOnlyWithPro() {
        prefs.edit().putString("prefAct", "prefActionNotif").putString("prefActLock", "prefActionSet").commit();
        // Only restricted input mode is set on the keyguard shadow, and that is enough for the
        // service to start its keyguard helper below.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        connect();

        // Pro flag "100" unset: handleForegroundApp keeps the unlocked action while locked.
        assistantAppears();
        assertEquals(List.of(GLOBAL_ACTION_NOTIFICATIONS), shadowOf(service).getGlobalActionsPerformed());
        // The keyguard helper AppNew still starts, even though the unlocked action is the one that
        // runs.
        assertNotNull(started(new ComponentName(app, AppNew.class), null));

        // With pref "100" set to true, the lock action runs.
        prefs.edit().putBoolean("100", true).commit();
        assistantAppears();
        // The list accumulates across both appearances: notifications from the first, quick
        // settings from the second.
        assertEquals(List.of(GLOBAL_ACTION_NOTIFICATIONS, GLOBAL_ACTION_QUICK_SETTINGS),
                shadowOf(service).getGlobalActionsPerformed());
    }
}
