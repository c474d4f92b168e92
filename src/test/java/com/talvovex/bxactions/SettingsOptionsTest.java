/*
 * Robolectric tests of the settings screen's buy-pro row. Each test builds the screen and fires
 * the row's click listener, with Billing's test switch choosing the purchase outcome. It then
 * checks three things: the latest toast, the pro flag stored under key "100" in default shared
 * preferences, and whether the screen finishes.
 */
package com.talvovex.bxactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsOptionsTest {

    /**
     * Turns the billing test switch back off after every test, so a paid outcome cannot carry into
     * the next test.
     */
    @After
    public void unpaid() {
        Billing.setPaidForTest(false);
    }

    private static SettingsOptions clickBuyPro() {
        SettingsOptions screen = Robolectric.buildActivity(SettingsOptions.class).setup().get();
        Preference buy = screen.findPreference("prefBuyPro");
        // Invokes the listener directly rather than a view click, and requires it to report the
        // click as handled.
        assertTrue(buy.getOnPreferenceClickListener().onPreferenceClick(buy));
        return screen;
    }

    @Test
    public void unpaidPurchaseSaysSoAndLeavesProLocked() {
        SettingsOptions screen = clickBuyPro();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        assertEquals(screen.getString(R.string.pref_purchase_unpaid), ShadowToast.getTextOfLatestToast());
        // contains rather than getBoolean: an unpaid purchase must not write the key at all, not
        // even as false.
        assertFalse(prefs.contains("100"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void paidPurchaseSetsTheProFlag() {
        Billing.setPaidForTest(true);
        SettingsOptions screen = clickBuyPro();
        // The false default makes this fail when the key is absent as well as when it was stored
        // false.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("100", false));
        assertEquals(screen.getString(R.string.pref_purchase_thanks), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
