/*
 * Tests GestureServiceActionsComf by feeding it window-state events from the assistant's package,
 * each one counting as one key press, while the main looper's clock is advanced by hand so delayed
 * steps run at known times. Each test stores its actions in default shared preferences, then
 * connects the service, feeds it events and checks what reached the Robolectric shadows:
 * dispatched gestures, global actions and the queue of started activities. The static helpers are
 * also called from GestureServiceActionsHybridTest, so changing them changes both files.
 */
package com.talvovex.bxactions;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.talvovex.bxactions.activitytest.AppNew;
import com.talvovex.bxactions.activitytest.AppSecure;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The comfort service on its window path: without the remap permissions it watches Bixby Home's
 * window (the Bixby key opens it), dismisses it and runs the stored action.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureServiceActionsComfTest {

    /**
     * Package of the assistant window; an event from it counts as one press of the key.
     */
    static final String BIXBY_HOME = "com.samsung.android.app.spage";
    static final String NOTES = "com.example.notes";

    /**
     * The service reads these same default preferences, so values must be committed before
     * connect() for onServiceConnected to see them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ShadowAccessibilityService shadow;
    private GestureServiceActionsComf service;

    /** An installed app whose main activity carries the given category (launcher or home). */
    static void installApp(Context context, String pkg, String category) {
        // Registers a MAIN activity that carries the given category plus CATEGORY_DEFAULT, so an
        // intent resolved by that category, such as the home lookup, finds this component.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(main, filter);
    }

    static AccessibilityEvent windowOf(String pkg) {
        // Only the type and package are set, and that is all the service gets to tell which window
        // came up.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        return event;
    }

    static void lock(Context context) {
        // Both the locked flag and the restricted-input flag are set on the shadow, so either
        // check the service makes reports the screen as locked.
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        shadowOf(keyguard).setInRestrictedInputMode(true);
    }

    static void idle(long ms) {
        // Posted runnables run only as the fake clock passes their due time, so every delayed step
        // in the service waits for this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void device() {
        installApp(app, "com.example.launcher", Intent.CATEGORY_HOME);
        installApp(app, NOTES, Intent.CATEGORY_LAUNCHER);
    }

    private void connect() {
        // create() runs only onCreate; onServiceConnected is called by hand, as the system does
        // once the accessibility service is bound.
        service = Robolectric.buildService(GestureServiceActionsComf.class).create().get();
        service.onServiceConnected();
        shadow = shadowOf(service);
    }

    private String nextStartedPackage() {
        // Pops one entry from the started-activity queue, so each call uses up what it returns;
        // null means nothing is pending.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getPackageName();
    }

    @Test
    public void bixbyWindowIsSwipedAwayAndTheStoredAppLaunchedThenToggledHome() {
        // prefToggleApps makes a press while the stored app is already in front go home instead of
        // relaunching it.
        prefs.edit().putString("prefAct", "prefActionApp").putString("prefActActionApp_pkg", NOTES)
                .putBoolean("prefToggleApps", true).commit();
        connect();
        // Each default passed is the opposite of the expected value, so an assertion passes only
        // if connecting actually stored that key: comfort on, performance and hybrid off.
        assertTrue(prefs.getBoolean("prefBlockModeComfort", false));
        assertFalse(prefs.getBoolean("prefBlockModePerformance", true));
        assertFalse(prefs.getBoolean("prefBlockModeHybrid", true));

        service.onAccessibilityEvent(windowOf(BIXBY_HOME));
        // The swipe that dismisses the window is dispatched at once, but the app launch waits: at
        // 0 ms the queue is still empty.
        assertEquals(1, shadow.getGesturesDispatched().size());
        assertNull(nextStartedPackage());
        idle(150);
        // After 150 ms the delayed launch has run.
        assertEquals(NOTES, nextStartedPackage());

        // The app comes to the front; the next Bixby press goes home instead of relaunching it.
        idle(200);
        // This window event tells the service that the stored app is now in front, which is what
        // the toggle compares against.
        service.onAccessibilityEvent(windowOf(NOTES));
        idle(200);
        service.onAccessibilityEvent(windowOf(BIXBY_HOME));
        idle(1000);
        // HOME is the only global action in the whole test and the queue is empty, so the second
        // press neither relaunched nor started anything.
        assertEquals(List.of(GLOBAL_ACTION_HOME), shadow.getGlobalActionsPerformed());
        assertNull(nextStartedPackage());
    }

    @Test
    public void lockedBixbyWindowRunsTheLockActionBehindTheSecureScreens() {
        lock(app);
        // The unlocked action is home and the lock action is the app; only the lock action should
        // run.
        prefs.edit().putString("prefAct", "prefActionHome").putString("prefActLock", "prefActionApp")
                .putString("prefActLockActionApp_pkg", NOTES).commit();
        connect();

        service.onAccessibilityEvent(windowOf(BIXBY_HOME));
        Set<String> started = new HashSet<>();
        // Drains every start the event made; a set is used because the two keyguard helper
        // activities are checked without regard to order.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(next.getComponent().getClassName());
        }
        assertEquals(Set.of(AppNew.class.getName(), AppSecure.class.getName()), started);
        // Idling 999 ms and then 1 ms pins the app launch to exactly 1000 ms after the event.
        idle(999);
        assertNull(nextStartedPackage());
        idle(1);
        assertEquals(NOTES, nextStartedPackage());
        // Neither the unlocked home action nor a dismissing swipe ran while locked.
        assertEquals(List.of(), shadow.getGlobalActionsPerformed());
        assertEquals(0, shadow.getGesturesDispatched().size());
    }

    /** The next activity the service started, checked to carry the new-task flag. */
    static Intent nextStartedInNewTask(Application app) {
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK, so every start
        // this helper pops is checked for it.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue(next + " lacks FLAG_ACTIVITY_NEW_TASK", (next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return next;
    }

    @Test
    public void lastAppAndPermissionPagesStartInANewTask() {
        prefs.edit().putString("prefAct", "prefActionSilent").commit();
        connect();
        // In hybrid mode Bixby is left by reopening the app that was in front.
        prefs.edit().putBoolean("prefBlockModeHybrid", true).commit();
        // Marks the notes app as the one in front, so leaving the assistant has an app to reopen.
        service.onAccessibilityEvent(windowOf(NOTES));
        idle(200);
        service.onAccessibilityEvent(windowOf(BIXBY_HOME));
        // The notes app is reopened at once on the event.
        assertEquals(NOTES, nextStartedInNewTask(app).getComponent().getPackageName());
        // Without do-not-disturb access the silent action opens its settings page.
        idle(150);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextStartedInNewTask(app).getAction());

        // Without overlay permission the fullscreen action opens its settings page.
        prefs.edit().putString("prefAct", "prefActionFullscreen").commit();
        // 150 + 50 = 200 ms since the previous press, past the 180 ms window in which events are
        // dropped, so this press is accepted.
        idle(50);
        service.onAccessibilityEvent(windowOf(BIXBY_HOME));
        // The first start is again the reopened last app; only its new-task flag is checked.
        nextStartedInNewTask(app);
        idle(150);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStartedInNewTask(app).getAction());
    }

    @Test
    public void homeDisableAndEnableAndTheDebounce() {
        prefs.edit().putString("prefAct", "prefActionHome").commit();
        connect();
        // One accepted event gives HOME followed by two BACKs.
        service.onAccessibilityEvent(windowOf(BIXBY_HOME));
        // One key press raises several window events; those within 180 ms are dropped.
        service.onAccessibilityEvent(windowOf(BIXBY_HOME));
        // The third event comes at 179 ms, still inside the window, so it is dropped too.
        idle(179);
        service.onAccessibilityEvent(windowOf(BIXBY_HOME));
        assertEquals(List.of(GLOBAL_ACTION_HOME, GLOBAL_ACTION_BACK, GLOBAL_ACTION_BACK),
                shadow.getGlobalActionsPerformed());
        assertEquals(0, shadow.getGesturesDispatched().size());

        // This is 180 ms after the first event, and the next event is accepted, so the window
        // counts from the accepted event and not from the dropped ones.
        idle(1);
        prefs.edit().putString("prefAct", "prefActionDisable").commit();
        service.onAccessibilityEvent(windowOf(BIXBY_HOME));
        idle(1000);
        // Disable dispatches one gesture and no global action, so the count stays at the first
        // press's three.
        assertEquals(1, shadow.getGesturesDispatched().size());
        assertEquals(3, shadow.getGlobalActionsPerformed().size());

        prefs.edit().putString("prefAct", "prefActionEnable").commit();
        service.onAccessibilityEvent(windowOf(BIXBY_HOME));
        idle(1000);
        // Enable adds neither a gesture nor a global action, and it starts nothing.
        assertEquals(1, shadow.getGesturesDispatched().size());
        assertEquals(3, shadow.getGlobalActionsPerformed().size());
        assertNull(nextStartedPackage());
    }
}
