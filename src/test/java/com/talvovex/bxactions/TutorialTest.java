/*
 * Robolectric tests of the Tutorial activity and the app's launcher entry. Per test they set usage
 * access, which accessibility services count as running (via SettingsModeTest.running) and the
 * phone-call permission. Static helpers start the tutorial and advance the main looper's clock so
 * its delayed steps, polling and animations run. Tests trace which settings screen each card opens
 * after its delay, how polling brings the tutorial back once a grant appears, what Next asks for
 * or shakes when something is missing, and which preferences a finished setup leaves.
 */
package com.talvovex.bxactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    final Application app = RuntimeEnvironment.getApplication();

    /** Starts the launcher found from the manifest's MAIN/LAUNCHER and returns what it started, if anything. */
    @SuppressWarnings("unchecked")
    Intent startLauncher() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity answering MAIN/LAUNCHER in this package is the launcher under test.
        String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        // The cast is unchecked because the class comes from a name at run time; the main intent
        // is passed so the launcher sees a real launch.
        Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), main).setup();
        // Null when the launcher started nothing, which is what a completed setup must give.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Sets the usage-stats app-op for this app's own uid: MODE_ALLOWED grants usage access, and
     * MODE_DEFAULT leaves it ungranted.
     */
    static void setUsageAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    /** As on a new device (Robolectric would otherwise answer MODE_ALLOWED for every app-op). */
    @Before
    public void noUsageAccess() {
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
    }

    /**
     * Moves the main looper's clock forward by ms, running every delayed message that falls due
     * within it.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Tutorial with its intro played, so that the Next button is enabled. */
    static Tutorial startTutorial(Intent intent) {
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class, intent).setup().get();
        // Ten seconds of looper time lets the intro play out, so Next is enabled when the helper
        // returns.
        idle(10000);
        return tutorial;
    }

    static void tapNext(Activity activity) {
        Button next = activity.findViewById(R.id.next);
        // Fails at once if the button is still disabled, for example during the intro or a shake.
        assertTrue(next.isEnabled());
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at (10, 10) go through the button's touch handling, not
        // just performClick.
        next.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        next.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void launcherOpensTutorialUntilSetupIsDone() throws Exception {
        // On a first launch nothing is granted, so the launcher opens the tutorial.
        Intent started = startLauncher();
        assertEquals(Tutorial.class.getName(), started.getComponent().getClassName());

        // Usage access, the hybrid service and the phone permission together make every grant
        // present.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        SettingsModeTest.running(app, GestureServiceActionsHybrid.class);
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        // The intent the launcher started is reused, so the tutorial runs as it would after that
        // launch.
        Tutorial tutorial = startTutorial(started);
        tapNext(tutorial);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(tutorial.isFinishing());
        // tut_4 marks the tutorial as done; completion also turns on the compat test and Bixby
        // remapping.
        assertTrue(prefs.getBoolean("tut_4", false));
        assertTrue(prefs.getBoolean("prefCompatTest", false));
        assertTrue(prefs.getBoolean("prefRemapBixby", false));
        assertFalse(prefs.contains("prefRemapVolume"));   // the volume service is not running
        // With setup done, the launcher now starts nothing.
        assertNull(startLauncher());
    }

    @Test
    public void cardsOpenTheSettingsThatGrantAccess() {
        Tutorial tutorial = startTutorial(new Intent(app, Tutorial.class));
        tutorial.findViewById(R.id.card1).performClick();
        // Nothing at 400 ms but an intent at 450 ms puts the card's delay between those two times.
        idle(400);
        assertNull(shadowOf(tutorial).getNextStartedActivityForResult());
        idle(50);
        IntentForResult usage = shadowOf(tutorial).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usage.intent.getAction());
        // Usage-access settings use request code 1400, accessibility settings 1500.
        assertEquals(1400, usage.requestCode);

        tutorial.findViewById(R.id.card2).performClick();
        // The toast naming the entry to select comes at once, before the delayed start.
        assertEquals(app.getString(R.string.app_select) + " " + app.getString(R.string.pref_access_bix),
                ShadowToast.getTextOfLatestToast());
        idle(450);
        IntentForResult access = shadowOf(tutorial).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, access.intent.getAction());
        assertEquals(1500, access.requestCode);

        // Cleared so that the next started activity can only be the return to the tutorial.
        shadowOf(tutorial).clearNextStartedActivities();
        // Once usage access is granted, the polling brings the tutorial back within 200 ms ...
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        idle(200);
        Intent back = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(Tutorial.class.getName(), back.getComponent().getClassName());
        // SINGLE_TOP makes the return reuse the running tutorial instead of stacking a new one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // ... and checking the card again opens nothing.
        tutorial.findViewById(R.id.card1).performClick();   // unchecks
        tutorial.findViewById(R.id.card1).performClick();   // checks
        // Even a full second after re-checking the granted card, nothing is started.
        idle(1000);
        assertNull(shadowOf(tutorial).getNextStartedActivity());
    }

    @Test
    public void withVolumeRemappingOnTheAccessibilityCardWaitsInSettingsForTheBixbyService() {
        // Only the volume service runs, so the Bixby service is still missing.
        SettingsModeTest.running(app, GestureServiceActionsVol.class);
        Tutorial tutorial = startTutorial(new Intent(app, Tutorial.class));
        tutorial.findViewById(R.id.card2).performClick();
        // 1450 ms covers the card's 450 ms delay plus a further second in which the tutorial must
        // not return.
        idle(1450);
        // The settings are the last start: the tutorial was not brought back over them.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(tutorial).getNextStartedActivity().getAction());
        // Once the hybrid service also runs, polling brings the tutorial back within 200 ms.
        SettingsModeTest.running(app, GestureServiceActionsVol.class, GestureServiceActionsHybrid.class);
        idle(200);
        assertEquals(Tutorial.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nextAsksForThePhonePermissionFirst() {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        SettingsModeTest.running(app, GestureServiceActionsVol.class);
        Tutorial tutorial = startTutorial(new Intent(app, Tutorial.class));
        tapNext(tutorial);

        // Usage access and accessibility are granted here, so Next requests only the phone
        // permission and stops there.
        assertEquals(Manifest.permission.ANSWER_PHONE_CALLS, shadowOf(tutorial).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(tutorial.isFinishing());
        // Without that permission, setup is not marked done.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("tut_4"));
    }

    @Test
    public void nextShakesTheCardWhoseGrantIsMissing() {
        SettingsModeTest.running(app, GestureServiceActionsVol.class);   // accessibility done, usage access missing
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        Tutorial tutorial = startTutorial(new Intent(app, Tutorial.class));
        tapNext(tutorial);   // first step: the cards slide in
        // Lets the card slide-in finish before positions are read.
        idle(10000);
        View usage = tutorial.findViewById(R.id.card1);
        View access = tutorial.findViewById(R.id.card2);
        // Resting x positions, the reference for measuring each card's shake.
        float usageX = usage.getX(), accessX = access.getX();

        // Robolectric plays a whole animation in one idle unless frames are paused: then a frame per idle.
        ShadowChoreographer.setPaused(true);
        tapNext(tutorial);
        View next = tutorial.findViewById(R.id.next);
        float usageMoved = 0, accessMoved = 0;
        // At most 100 frames of 10 ms (one second), keeping each card's largest distance from
        // rest.
        for (int i = 0; i < 100 && !next.isEnabled(); i++) {   // the button comes back when the shake ends
            idle(10);
            usageMoved = Math.max(usageMoved, Math.abs(usage.getX() - usageX));
            accessMoved = Math.max(accessMoved, Math.abs(access.getX() - accessX));
        }
        ShadowChoreographer.setPaused(false);
        assertTrue(next.isEnabled());
        // A shake of 2 dp around where the card stands, not a swing across its margin.
        assertTrue(usageMoved > 0 && usageMoved <= 2 * app.getResources().getDisplayMetrics().density + 0.01f);
        // The card whose grant is present does not move at all.
        assertEquals(0, accessMoved, 0.01f);
        // After the shake, the missing card is back at its resting x.
        assertEquals(usageX, usage.getX(), 0.01f);
        assertFalse(tutorial.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("tut_4"));
    }
}
