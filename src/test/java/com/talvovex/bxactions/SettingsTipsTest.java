/*
 * Robolectric tests of the tips screen. It picks its tip text from the installed Bixby agent, its
 * enabled state and two granted permissions. It opens a help dialog from the options menu. It
 * mails a recorded crash's stack trace and then deletes it. Its seeBix row opens the unlock
 * screen. Each helper builds or reads a fresh activity, so every check sees the current package
 * and permission state.
 */
package com.talvovex.bxactions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.Preference;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTipsTest {

    private static SettingsTips open() {
        return Robolectric.buildActivity(SettingsTips.class).setup().get();
    }

    /**
     * The click listener is called directly and must report the click as handled.
     */
    private static void click(SettingsTips tips, String key) {
        Preference row = tips.findPreference(key);
        assertTrue(row.getOnPreferenceClickListener().onPreferenceClick(row));
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static CharSequence tipText() {
        // A new screen per call, because the summary is computed when the screen is built.
        return open().findPreference("prefTest").getSummary();
    }

    @Test
    public void remapPermissionsPickTheControlTips() {
        Context c = RuntimeEnvironment.getApplication();
        PackageInfo agent = new PackageInfo();
        agent.packageName = "com.samsung.android.bixby.agent";
        agent.versionCode = 100000000; // Bixby 1.x, enabled
        agent.applicationInfo = new ApplicationInfo();
        agent.applicationInfo.packageName = agent.packageName;
        // Installing the agent through the shadow package manager is enough for the screen to find
        // it.
        shadowOf(c.getPackageManager()).installPackage(agent);
        assertEquals(c.getString(R.string.tips_text_base), tipText());

        // Both permissions together switch the tips from the base text to the control text.
        app().grantPermissions("android.permission.READ_LOGS", "android.permission.WRITE_SECURE_SETTINGS");
        assertEquals(c.getString(R.string.tips_text_control), tipText());

        // With the agent disabled, the permissions give full remapping.
        c.getPackageManager().setApplicationEnabledSetting(agent.packageName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        assertEquals(c.getString(R.string.tips_text_full), tipText());
    }

    @Test
    public void helpMenuItemOpensTheHelpDialog() {
        SettingsTips tips = open();
        // Fires the options item with id 0, the one this test expects to be help.
        shadowOf(tips).getOptionsMenu().performIdentifierAction(0, 0);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals(tips.getString(R.string.help_title), shadowOf(help).getTitle().toString());
        assertEquals(tips.getString(R.string.help_text), shadowOf(help).getMessage().toString());
    }

    @Test
    public void sendLogsMailsTheCrashsStackTraceAndDeletesItOrSaysThereIsNone() {
        SettingsTips tips = open();
        // Calling the default uncaught-exception handler by hand stands for a crash on this
        // thread, which prefSendLogs later mails.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new NullPointerException("crash"));
        click(tips, "prefSendLogs");

        // The mail goes out wrapped in a chooser, and the send intent sits in its EXTRA_INTENT.
        Intent chooser = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The exception was created in this test method, so its first stack frame names this class
        // and a method starting with that prefix.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.NullPointerException: crash\n\tat "
                + SettingsTipsTest.class.getName() + ".sendLogsMailsTheCrashsStackTrace"));
        // The trace file in the files directory is gone once it was sent.
        assertFalse(new File(tips.getFilesDir(), "stack.trace").exists());

        // With the file deleted, a second click starts nothing and shows the no-logs toast
        // instead.
        click(tips, "prefSendLogs");
        assertNull(app().getNextStartedActivity());
        assertEquals("No log files found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seeBixOpensTheUnlockScreen() {
        SettingsTips tips = open();
        // The summary joins the two strings with one space.
        assertEquals(tips.getString(R.string.pref_faq_see_sum) + " " + tips.getString(R.string.pref_unlock),
                tips.findPreference("prefSeeBix").getSummary());
        click(tips, "prefSeeBix");
        assertEquals(SettingsButtonUnlock.class.getName(),
                app().getNextStartedActivity().getComponent().getClassName());
    }
}
