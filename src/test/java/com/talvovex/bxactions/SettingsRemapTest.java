/*
 * Drives the remap hub through the ButtonScreenRows helpers, seeding the Bixby and volume mode
 * flags before each build. Enabled button rows start their screens for result with request code
 * 77. Rows whose mode is off show the disabled summary, start nothing through open, and on a tap
 * send the user to SettingsMode while the hub finishes. Disabled pro rows answer a tap with a
 * dialog holding a buy view. The press-time sliders store rounded ints.
 */
package com.talvovex.bxactions;

import static com.talvovex.bxactions.ButtonScreenRows.open;
import static com.talvovex.bxactions.ButtonScreenRows.rowView;
import static com.talvovex.bxactions.ButtonScreenRows.summary;
import static com.talvovex.bxactions.ButtonScreenRows.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The remap hub: its button rows open the button screens while their mode is on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SettingsRemapTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * commit writes synchronously, so both flags are in place before setup reads them; every call
     * builds a fresh hub over the same preferences.
     */
    private SettingsRemap start(boolean bixbyMode, boolean volumeMode) {
        prefs.edit().putBoolean("prefRemapBixby", bixbyMode).putBoolean("prefRemapVolume", volumeMode).commit();
        return Robolectric.buildActivity(SettingsRemap.class).setup().get();
    }

    @Test
    public void eachButtonRowOpensItsScreenWhileItsModeIsOn() {
        SettingsRemap hub = start(true, true);
        // Each pair is a preference key and the activity class a tap on that row must start.
        Object[][] rows = {{"prefBixbyButton", SettingsButtonControl.class},
                {"prefVolumeUp", SettingsButtonVolumeUp.class}, {"prefVolumeDown", SettingsButtonVolumeDown.class}};
        for (Object[] row : rows) {
            String key = (String) row[0];
            assertTrue(key, hub.findPreference(key).isEnabled());
            // open yields the intent the row started for result, or null when it started none.
            IntentForResult opened = open(hub, key);
            // The key as assertion message names the failing row.
            assertEquals(key, 77, opened.requestCode);
            assertEquals(((Class<?>) row[1]).getName(), opened.intent.getComponent().getClassName());
        }
    }

    @Test
    public void aModeTurnedOffDisablesItsRowsAndATapOnThemLeadsToTheModeScreen() {
        String off = app.getString(R.string.pref_remap_disabled);

        // Volume mode off: both volume rows, and the press-time sliders with them (no permissions).
        SettingsRemap hub = start(true, false);
        assertTrue(hub.findPreference("prefBixbyButton").isEnabled());
        // The Bixby row keeps its normal summary, so only the volume rows took the disabled text.
        assertNotEquals(off, summary(hub, "prefBixbyButton"));
        for (String key : new String[]{"prefVolumeUp", "prefVolumeDown"}) {
            assertFalse(key, hub.findPreference(key).isEnabled());
            assertEquals(key, off, summary(hub, key));
            assertNull(key, open(hub, key));
        }
        // The slider row is not in the hierarchy at all, not merely disabled.
        assertNull(hub.findPreference("seekLongPressTime"));
        // Tapping a disabled row starts the mode screen and finishes the hub, as the next two
        // asserts check.
        tap(hub, "prefVolumeDown");
        assertEquals(SettingsMode.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        assertTrue(hub.isFinishing());

        // Bixby mode off: its row only.
        hub = start(false, true);
        assertFalse(hub.findPreference("prefBixbyButton").isEnabled());
        assertEquals(off, summary(hub, "prefBixbyButton"));
        assertTrue(hub.findPreference("prefVolumeUp").isEnabled());
        assertNull(open(hub, "prefBixbyButton"));
        // A disabled pro row gets the pro dialog instead, even with a mode off.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(hub, "prefPocketDisable");
        assertNotEquals(before, ShadowDialog.getLatestDialog());
        // The buy view marks this as the pro dialog.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.buy));
        before = ShadowDialog.getLatestDialog();
        tap(hub, "prefAcceptCall");
        assertNotEquals(before, ShadowDialog.getLatestDialog());
        tap(hub, "buttons"); // a category header is no disabled row
        // Neither the pro rows nor the header started any activity or finished this fresh hub.
        assertNull(shadowOf(hub).getNextStartedActivity());
        assertFalse(hub.isFinishing());
        tap(hub, "prefBixbyButton");
        assertEquals(SettingsMode.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        assertTrue(hub.isFinishing());
    }

    @Test
    public void pressTimeSlidersStoreTheirValuesAsInts() {
        SettingsRemap hub = start(true, true); // volume mode keeps the "time" category
        // Setup writes the defaults 750 and 350 as ints before any slider moves.
        assertEquals(750, prefs.getInt("seekLongPressTime", -1));
        assertEquals(350, prefs.getInt("seekDoublePressTime", -1));

        SeekBar longPress = rowView(hub, "seekLongPressTime").findViewById(R.id.seekBarPrefSeekBar);
        assertEquals(650, longPress.getProgress()); // the slider starts at 100 ms
        longPress.setProgress(555); // 655 ms, kept to the 10 ms steps
        // 555 plus the 100 ms offset gives 655, which the 10 ms steps turn into the stored 660.
        assertEquals(660, prefs.getInt("seekLongPressTime", -1));
        // The value label shows the stored number, not the raw progress.
        assertEquals("660", ((TextView) rowView(hub, "seekLongPressTime").findViewById(R.id.seekBarPrefValue)).getText());

        SeekBar doublePress = rowView(hub, "seekDoublePressTime").findViewById(R.id.seekBarPrefSeekBar);
        // Progress 0 maps to the 100 ms floor.
        doublePress.setProgress(0);
        assertEquals(100, prefs.getInt("seekDoublePressTime", -1));
        // The long-press value is untouched, so each slider writes only its own key.
        assertEquals(660, prefs.getInt("seekLongPressTime", -1));
    }
}
