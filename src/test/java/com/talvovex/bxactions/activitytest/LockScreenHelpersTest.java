/*
 * Robolectric tests of two lock-screen helper activities. For each, setup must leave the activity
 * open with the expected window flags set, and a window-focus gain must then make it finish.
 */
package com.talvovex.bxactions.activitytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The helpers the services start on the lock screen stay until their window is shown. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenHelpersTest {

    private static void assertShownThenClosed(ActivityController<? extends Activity> helper, int flags) {
        helper.setup();
        assertFalse(helper.get().isFinishing());
        // Masking with the expected flags checks that all of them are set while ignoring any
        // others.
        assertEquals(flags, helper.get().getWindow().getAttributes().flags & flags);
        // Gaining window focus stands for the window having been shown.
        helper.windowFocusChanged(true);
        assertTrue(helper.get().isFinishing());
    }

    @Test
    public void appNewShowsOverTheKeyguardBeforeItCloses() {
        assertShownThenClosed(Robolectric.buildActivity(AppNew.class),
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Test
    public void appSecureBelowAndroid8DismissesTheKeyguardBeforeItCloses() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked to N_MR1 by reflection and restored in finally, so tests run later see
        // the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            assertShownThenClosed(Robolectric.buildActivity(AppSecure.class),
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
