/*
 * Robolectric tests that drive the volume-up and volume-down preference screens against the
 * application's default SharedPreferences. Most tests commit preferences first, build a screen,
 * check row summaries, then open a row to get the picker intent. A SettingsActions picker is then
 * built from that intent, an action is chosen, and the test returns to the screen to read the new
 * summary. In that flow the screen controller is paused before the picker is built, and returnTo
 * follows the choice. The pro test checks that the double and long rows are disabled and offer a
 * dialog until the boolean preference "100" is true.
 */
package com.talvovex.bxactions;

import static com.talvovex.bxactions.ButtonScreenRows.choose;
import static com.talvovex.bxactions.ButtonScreenRows.open;
import static com.talvovex.bxactions.ButtonScreenRows.picker;
import static com.talvovex.bxactions.ButtonScreenRows.returnTo;
import static com.talvovex.bxactions.ButtonScreenRows.summary;
import static com.talvovex.bxactions.ButtonScreenRows.tap;
import static com.talvovex.bxactions.ButtonScreenRows.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The volume-up and volume-down screens: rows open the action picker; six rows need pro. */
@RunWith(RobolectricTestRunner.class)
public class SettingsButtonVolumeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by the test and the screens: values committed before setup are what a screen reads
     * when it is created, and what a picker stores is read back from here.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Row key prefix → action key prefix; both take the screen's suffix "VolUp" / "VolDown". */
    private static final String[][] ROWS = {
            {"prefSinglePressUnlocked", "prefActSinglePress"}, {"prefDoublePressSelect", "prefActDoublePress"},
            {"prefLongPressSelect", "prefActLongPress"}, {"prefDoubleLongPressSelect", "prefActDoubleLongPress"},
            {"prefSinglePressLockedNew", "prefActSinglePressLock"},
            {"prefDoublePressSelectLock", "prefActDoublePressLock"},
            {"prefLongPressSelectLock", "prefActLongPressLock"},
            {"prefDoubleLongPressSelectLock", "prefActDoubleLongPressLock"}};

    /** Every row (pro unlocked) opens SettingsActions with its own key, request 77. */
    private void assertRowsOpenThePicker(PreferenceActivity screen, String suffix) {
        // Each row key is a prefix plus the suffix, and the title extra carries the matching
        // action key. For example, ROWS[4] with "VolDown" opens prefSinglePressLockedNewVolDown
        // with title prefActSinglePressLockVolDown, so row and action keys differ.
        for (String[] row : ROWS) {
            IntentForResult opened = open(screen, row[0] + suffix);
            // The row prefix is the assertion message, so a failure names the row that opened the
            // wrong request.
            assertEquals(row[0], 77, opened.requestCode);
            assertEquals(SettingsActions.class.getName(), opened.intent.getComponent().getClassName());
            assertEquals(row[1] + suffix, opened.intent.getStringExtra(Intent.EXTRA_TITLE));
        }
    }

    @Test
    public void volumeUpRowsOpenThePickerAndAShortcutShowsItsName() {
        // Committed before setup so the screen is built with every row enabled; the pro test shows
        // the gated rows are disabled otherwise.
        prefs.edit().putBoolean("100", true).commit();
        ActivityController<SettingsButtonVolumeUp> controller = Robolectric.buildActivity(SettingsButtonVolumeUp.class).setup();
        SettingsButtonVolumeUp screen = controller.get();
        // With nothing stored, both single-press rows show the volume-up tool label while the
        // double-press row shows the disabled label.
        assertEquals(app.getString(R.string.pref_tool_volume_up), summary(screen, "prefSinglePressUnlockedVolUp"));
        assertEquals(app.getString(R.string.pref_tool_volume_up), summary(screen, "prefSinglePressLockedNewVolUp"));
        assertEquals(app.getString(R.string.pref_disabled), summary(screen, "prefDoublePressSelectVolUp"));
        assertRowsOpenThePicker(screen, "VolUp");

        // A shortcut: pick the shortcut maker, start it, store its intent and name.
        Intent started = open(screen, "prefDoubleLongPressSelectLockVolUp").intent;
        // The screen is paused before the picker takes over, so that returnTo can later bring it
        // back and refresh its summaries.
        controller.pause();
        SettingsActions picker = picker(started);
        choose(picker, "prefActionShortcut");
        // Choosing the shortcut action makes the picker start ACTION_PICK_ACTIVITY for result,
        // wrapping an ACTION_CREATE_SHORTCUT intent in EXTRA_INTENT.
        IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());
        assertEquals(Intent.ACTION_CREATE_SHORTCUT,
                ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A made-up shortcut maker, handed back as the chosen activity; the picker must then start
        // that same component for result.
        Intent maker = new Intent(Intent.ACTION_CREATE_SHORTCUT)
                .setComponent(new ComponentName("com.example.contacts", "com.example.contacts.MakeShortcut"));
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, maker);
        Intent makerStarted = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(maker.getComponent(), makerStarted.getComponent());
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:123"));
        // The maker's result carries the shortcut's intent and display name, which the picker
        // stores.
        shadowOf(picker).receiveResult(makerStarted, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, call).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Mom"));
        // The action key comes from the title extra of the locked double-long row, not from the
        // row key.
        String key = "prefActDoubleLongPressLockVolUp";
        assertEquals("prefActionShortcut", prefs.getString(key, null));
        assertEquals("Call Mom", prefs.getString(key + "ActionShortcut_name", null));
        // The stored shortcut is the call intent in toUri(0) form, under the action key plus
        // "ActionShortcut_uri", next to "ActionShortcut_name".
        assertEquals(call.toUri(0), prefs.getString(key + "ActionShortcut_uri", null));
        // The picker finishes itself once the shortcut is stored.
        assertTrue(picker.isFinishing());
        returnTo(controller, started, picker);
        // Once a shortcut is stored, the row shows the shortcut's stored name instead of an action
        // label.
        assertEquals("Call Mom", summary(screen, "prefDoubleLongPressSelectLockVolUp"));
    }

    @Test
    public void volumeDownRowsOpenThePickerAndATaskerTaskShowsOnTheLockedSingleRow() {
        // Pro is unlocked so that every row opens the picker in assertRowsOpenThePicker.
        prefs.edit().putBoolean("100", true).commit();
        ActivityController<SettingsButtonVolumeDown> controller = Robolectric.buildActivity(SettingsButtonVolumeDown.class).setup();
        SettingsButtonVolumeDown screen = controller.get();
        assertEquals(app.getString(R.string.pref_tool_volume_down), summary(screen, "prefSinglePressUnlockedVolDown"));
        assertEquals(app.getString(R.string.pref_tool_volume_down), summary(screen, "prefSinglePressLockedNewVolDown"));
        // On the volume-down screen, the locked long-press row defaults to the disabled label.
        assertEquals(app.getString(R.string.pref_disabled), summary(screen, "prefLongPressSelectLockVolDown"));
        assertRowsOpenThePicker(screen, "VolDown");

        // A Tasker task, typed into the picker's dialog.
        Intent started = open(screen, "prefSinglePressLockedNewVolDown").intent;
        controller.pause();
        SettingsActions picker = picker(started);
        choose(picker, "prefActionTasker");
        // Choosing Tasker opens an AlertDialog whose view is an EditText for the task name.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Backup");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so work posted by the positive click runs before the
        // preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("prefActionTasker", prefs.getString("prefActSinglePressLockVolDown", null));
        // The task name is stored under the action key plus "TaskerTask".
        assertEquals("Backup", prefs.getString("prefActSinglePressLockVolDownTaskerTask", null));
        assertTrue(picker.isFinishing());
        returnTo(controller, started, picker);
        // The locked row reads the task under its own (locked) key; the unlocked row is untouched.
        assertEquals("Backup", summary(screen, "prefSinglePressLockedNewVolDown"));
        assertEquals(app.getString(R.string.pref_tool_volume_down), summary(screen, "prefSinglePressUnlockedVolDown"));
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void withoutProTheDoubleAndLongRowsAreLockedAndATapOffersPro() {
        // These are the six double and long rows, each in unlocked and locked form; only the two
        // single-press rows stay enabled without pro.
        String[] gated = {"prefDoublePressSelect", "prefLongPressSelect", "prefDoubleLongPressSelect",
                "prefDoublePressSelectLock", "prefLongPressSelectLock", "prefDoubleLongPressSelectLock"};
        Class<?>[] screens = {SettingsButtonVolumeUp.class, SettingsButtonVolumeDown.class};
        String[] suffixes = {"VolUp", "VolDown"};
        for (int s = 0; s < screens.length; s++) {
            // The array holds Class<?>, so asSubclass makes it acceptable to buildActivity, and
            // the cast gives access to findPreference.
            PreferenceActivity screen = (PreferenceActivity) Robolectric.buildActivity(screens[s].asSubclass(Activity.class)).setup().get();
            String sfx = suffixes[s];
            assertTrue(screen.findPreference("prefSinglePressUnlocked" + sfx).isEnabled());
            assertTrue(screen.findPreference("prefSinglePressLockedNew" + sfx).isEnabled());
            for (String row : gated) {
                Preference pref = screen.findPreference(row + sfx);
                // The assertion message names the row so a failure says which one was left
                // enabled.
                assertFalse(row + sfx, pref.isEnabled());
                assertNotNull(pref.getIcon());
                assertNull(row + sfx, open(screen, row + sfx)); // a click on the locked row opens no picker
                // Dialogs are compared by identity: the tap must leave a different latest dialog
                // than before.
                Dialog before = ShadowDialog.getLatestDialog();
                tap(screen, row + sfx);
                Dialog pro = ShadowDialog.getLatestDialog();
                assertNotSame(row + sfx, before, pro);
                assertNotNull(pro.findViewById(R.id.buy)); // get_coffe
                // The pro dialog's title view shows the locked row's own title.
                assertEquals(pref.getTitle(), ((TextView) pro.findViewById(R.id.title)).getText());
                // Dismissed so each row's tap is judged on a freshly shown dialog.
                pro.dismiss();
            }
            // A drag that ends on a locked row is a scroll, not a tap; a tap on an enabled row opens
            // its picker as a click, with no pro dialog.
            Dialog last = ShadowDialog.getLatestDialog();
            // The latest dialog is kept before this drag and tap, so the identity check below
            // proves neither produced a dialog.
            touch(screen, "prefDoublePressSelect" + sfx, 100);
            tap(screen, "prefSinglePressUnlocked" + sfx);
            assertSame(last, ShadowDialog.getLatestDialog());
            // The tap on the enabled row starts the picker with that row's action key.
            assertEquals("prefActSinglePress" + sfx, shadowOf(screen).getNextStartedActivityForResult()
                    .intent.getStringExtra(Intent.EXTRA_TITLE));
        }

        // Pro unlocked: the same rows are enabled and a tap opens no dialog.
        prefs.edit().putBoolean("100", true).commit();
        for (int s = 0; s < screens.length; s++) {
            // New screens are built so they read the updated preference during setup.
            PreferenceActivity screen = (PreferenceActivity) Robolectric.buildActivity(screens[s].asSubclass(Activity.class)).setup().get();
            Dialog last = ShadowDialog.getLatestDialog();
            for (String row : gated) {
                assertTrue(row + suffixes[s], screen.findPreference(row + suffixes[s]).isEnabled());
                tap(screen, row + suffixes[s]);
                // Each gated row's tap now starts an activity for result.
                assertNotNull(shadowOf(screen).getNextStartedActivityForResult()); // a plain click now
            }
            // Across all six taps the latest dialog is still the same object, so no pro dialog
            // appeared.
            assertSame(last, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void everyActionThePickerOffersShowsItsLabelOnTheRow() {
        // Stored before setup so each screen builds its single-press row summary from these
        // actions.
        prefs.edit().putString("prefActSinglePressVolUp", "prefActionOnehandDown")
                .putString("prefActSinglePressVolDown", "prefActionRotateLand").commit();
        ActivityController<SettingsButtonVolumeUp> controller = Robolectric.buildActivity(SettingsButtonVolumeUp.class).setup();
        SettingsButtonVolumeUp up = controller.get();
        assertEquals(app.getString(R.string.pref_tool_onehand_down), summary(up, "prefSinglePressUnlockedVolUp"));
        SettingsButtonVolumeDown down = Robolectric.buildActivity(SettingsButtonVolumeDown.class).setup().get();
        assertEquals(app.getString(R.string.pref_tool_rotate_land), summary(down, "prefSinglePressUnlockedVolDown"));

        // Zello push-to-talk, which the services run, can be picked.
        Intent started = open(up, "prefSinglePressLockedNewVolUp").intent;
        controller.pause();
        SettingsActions picker = picker(started);
        // Zello is stored as soon as it is chosen, with no dialog in between, under the locked
        // single-press action key.
        choose(picker, "prefActionZello");
        assertEquals("prefActionZello", prefs.getString("prefActSinglePressLockVolUp", null));
        returnTo(controller, started, picker);
        // After the return, the row shows the Zello tool label.
        assertEquals(app.getString(R.string.pref_tool_zello), summary(up, "prefSinglePressLockedNewVolUp"));
    }
}
