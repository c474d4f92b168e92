/*
 * Robolectric tests for RemapUtils' dialogs and settings helpers. Each test works against a fresh
 * Activity, then checks the dialog's text views, the intent recorded as started, toasts, the
 * default preferences and Settings.Secure strings. The dialog tests follow one path: show the
 * dialog, read the latest dialog, press a button, then read the next started activity from the
 * application's shadow. The settings tests check that the helpers add a component with a colon
 * only when it is missing, and how empty and null starting values are handled.
 */
package app.remap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talvovex.bxactions.R;
import com.talvovex.bxactions.SettingsButtonUnlock;
import com.talvovex.bxactions.SettingsOptions;
import com.talvovex.bxactions.SettingsTips;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemapUtilsTest {

    /**
     * The prefix of the flattened component names the secure settings hold: package, slash, then
     * the class name without its simple name. So APP + "SettingsButtonEvent" names the app's input
     * method.
     */
    private static final String APP = "com.talvovex.bxactions/com.talvovex.bxactions.";

    private Activity main;
    private ShadowApplication app;
    private SharedPreferences prefs;

    /**
     * Runs before each test. A fully set-up Activity serves as both context and activity for the
     * helpers, and its application's shadow records every start.
     */
    @Before
    public void setUp() {
        main = Robolectric.buildActivity(Activity.class).setup().get();
        app = shadowOf(main.getApplication());
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Clicks the dialog's buy button and returns what it started; the dialog closes. */
    private Intent clickBuy(Dialog dialog) {
        dialog.findViewById(R.id.buy).performClick();
        assertTrue(shadowOf(dialog).hasBeenDismissed());
        // Returns null when the click started nothing, which the low-rating case relies on.
        return app.getNextStartedActivity();
    }

    @Test
    public void proDialogsShowTheirTextAndBuyOpensTheScreenTheySay() {
        String promo = main.getString(R.string.pref_promo_big);

        // With the last flag false the body is the given text, a blank line and the promo. With
        // true the given text is dropped and only the promo shows.
        RemapUtils.showCoffeeDialog(main, main, "Per-app", "Only one app is free.", false);
        Dialog coffee = ShadowDialog.getLatestDialog();
        assertTrue(coffee.isShowing());
        assertEquals("Per-app", text(coffee, R.id.title));
        assertEquals("Only one app is free.\n\n" + promo, text(coffee, R.id.text));
        Intent buy = clickBuy(coffee);
        assertEquals(SettingsOptions.class.getName(), buy.getComponent().getClassName());
        // The default here is true, so this passes only if the buy intent carries isDiscount set
        // to false.
        assertFalse(buy.getBooleanExtra("isDiscount", true));

        RemapUtils.showCoffeeDialog(main, main, "Per-app", "hidden body", true);
        assertEquals(promo, text(ShadowDialog.getLatestDialog(), R.id.text));

        RemapUtils.showProDialog(main, main, "Double press", false);
        Dialog pro = ShadowDialog.getLatestDialog();
        assertEquals("Double press", text(pro, R.id.title));
        // The pro dialog takes no body of its own: with false it shows R.string.pro, a blank line
        // and the promo.
        assertEquals(main.getString(R.string.pro) + "\n\n" + promo, text(pro, R.id.text));
        buy = clickBuy(pro);
        assertEquals(SettingsOptions.class.getName(), buy.getComponent().getClassName());
        assertFalse(buy.getBooleanExtra("isDiscount", true));
        RemapUtils.showProDialog(main, main, "Double press", true);
        assertEquals(promo, text(ShadowDialog.getLatestDialog(), R.id.text));

        RemapUtils.showUpgradeDialog(main, main, "Unlock");
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertEquals("Unlock", text(upgrade, R.id.title));
        assertEquals(main.getString(R.string.dlg_upgrade_text), text(upgrade, R.id.text));
        // The upgrade dialog's button leads to the unlock screen, not to the purchase screen.
        assertEquals(SettingsButtonUnlock.class.getName(),
                clickBuy(upgrade).getComponent().getClassName());
    }

    @Test
    public void storeDialogsOpenTheStorePageAndIgnoreTouchesOutside() {
        RemapUtils.showPromoDialog(main, main);
        Dialog promo = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dlg_promo_title), text(promo, R.id.title));
        // Both store dialogs stay open when the user touches outside their window.
        assertFalse(shadowOf(promo).isCancelableOnTouchOutside());
        assertEquals(Uri.parse("market://details?id=com.talvovex.alwaysondisplay"),
                clickBuy(promo).getData());

        RemapUtils.showRedirectDialog(main, main);
        Dialog redirect = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dlg_redirect_title), text(redirect, R.id.title));
        assertFalse(shadowOf(redirect).isCancelableOnTouchOutside());
        // The redirect dialog's window is placed at the bottom centre of the screen.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, redirect.getWindow().getAttributes().gravity);
        Intent store = clickBuy(redirect);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.talvovex.sidekeybuttonremap"), store.getData());
    }

    @Test
    public void ratingOfThreeOrLessThanksAndOffersSupportMoreOpensTheStore() {
        RemapUtils.showRatingDialog(main, main, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View sup = dialog.findViewById(R.id.sup);
        assertEquals(main.getString(R.string.pref_rating_sum), text(dialog, R.id.text));
        assertEquals(View.GONE, sup.getVisibility()); // not rated yet

        ((RatingBar) dialog.findViewById(R.id.rating)).setRating(3);
        assertEquals(3f, prefs.getFloat("prefRatingVal", 0), 0f);
        assertEquals(View.VISIBLE, sup.getVisibility());
        assertNull(clickBuy(dialog));
        assertEquals(main.getString(R.string.pref_thanks), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("mRate205", false));

        // Cleared so the second buy click can be seen to set it again; the stored 3 stars stay and
        // decide the support button's first state.
        prefs.edit().putBoolean("mRate205", false).commit();
        // The true flag swaps the body text for dlg_rating_text.
        RemapUtils.showRatingDialog(main, main, true);
        dialog = ShadowDialog.getLatestDialog();
        sup = dialog.findViewById(R.id.sup);
        assertEquals(main.getString(R.string.dlg_rating_text), text(dialog, R.id.text));
        assertEquals(View.VISIBLE, sup.getVisibility()); // the stored 3 stars
        ((RatingBar) dialog.findViewById(R.id.rating)).setRating(4);
        assertEquals(View.GONE, sup.getVisibility());
        assertEquals(Uri.parse("market://details?id=com.talvovex.bxactions"), clickBuy(dialog).getData());
        assertTrue(prefs.getBoolean("mRate205", false));
    }

    @Test
    public void supportButtonOfALowStoredRatingOpensTips() {
        // A stored rating of one makes the support button visible as soon as the dialog opens,
        // before any star is touched.
        prefs.edit().putFloat("prefRatingVal", 1).commit();
        RemapUtils.showRatingDialog(main, main, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View sup = dialog.findViewById(R.id.sup);
        assertEquals(View.VISIBLE, sup.getVisibility());
        sup.performClick();
        assertTrue(shadowOf(dialog).hasBeenDismissed());
        assertEquals(SettingsTips.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messageDialogShowsTitleAndMessageAndOkClosesIt() {
        RemapUtils.showMessageDialog(main, "Control mode", "Connect to a PC.");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Control mode", shadowOf(dialog).getTitle().toString());
        assertEquals("Connect to a PC.", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dismiss from the OK button goes through the main looper's queue, so the looper is
        // idled before the dialog is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void customAppsAreAddedOnceAfterTheNoneEntryAndSavedListsReadBack() {
        // With nothing saved, the list reads back as the single placeholder none. Adding the same
        // package twice keeps one entry, and entries are joined with |.
        assertEquals(Collections.singletonList("none"), RemapUtils.getCustomApps(main));
        RemapUtils.addCustomApp(main, "a.b");
        RemapUtils.addCustomApp(main, "a.b");
        RemapUtils.addCustomApp(main, "c.d");
        assertEquals("none|a.b|c.d", prefs.getString(RemapUtils.customAppsPrefKey, null));
        assertEquals(Arrays.asList("none", "a.b", "c.d"), RemapUtils.getCustomApps(main));

        // saveAppList replaces the whole list with the packages of the given AppInfo objects, in
        // order, so the none entry is gone.
        RemapUtils.saveAppList(main, Arrays.asList(new AppInfo("x.y", "X", null), new AppInfo("u.v", "U", null)));
        assertEquals("x.y|u.v", prefs.getString(RemapUtils.customAppsPrefKey, null));
        assertEquals(Arrays.asList("x.y", "u.v"), RemapUtils.getCustomApps(main));

        // An empty list is saved as the empty string, which reads back as one empty entry rather
        // than an empty list or none.
        RemapUtils.saveAppList(main, Collections.<AppInfo>emptyList());
        assertEquals("", prefs.getString(RemapUtils.customAppsPrefKey, null));
        assertEquals(Collections.singletonList(""), RemapUtils.getCustomApps(main));
    }

    @Test
    public void accessibilityServicesAreAppendedOnceAndOnlyWhenAsked() {
        ContentResolver cr = main.getContentResolver();
        String key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES;
        String hybrid = APP + "GestureServiceActionsHybrid";
        String vol = APP + "GestureServiceActionsVol";

        Settings.Secure.putString(cr, key, "other/other.Service");
        // The two flags pick the hybrid and the volume service; with both false the setting is
        // left as it was.
        RemapUtils.enableAccessibilityServices(main, false, false);
        assertEquals("other/other.Service", Settings.Secure.getString(cr, key));
        RemapUtils.enableAccessibilityServices(main, true, false);
        assertEquals("other/other.Service:" + hybrid, Settings.Secure.getString(cr, key));
        // Called twice, yet each component is added only when it is missing, so the string ends
        // with each one once.
        RemapUtils.enableAccessibilityServices(main, true, true);
        RemapUtils.enableAccessibilityServices(main, true, true);
        assertEquals("other/other.Service:" + hybrid + ":" + vol, Settings.Secure.getString(cr, key));

        // An empty setting gets the component alone, with no leading colon, and null is filled the
        // same way.
        Settings.Secure.putString(cr, key, "");
        RemapUtils.enableAccessibilityServices(main, false, true);
        assertEquals(vol, Settings.Secure.getString(cr, key));
        Settings.Secure.putString(cr, key, null); // a new phone's setting
        RemapUtils.enableAccessibilityServices(main, true, true);
        assertEquals(hybrid + ":" + vol, Settings.Secure.getString(cr, key));
    }

    @Test
    public void inputMethodIsAppendedOnce() {
        ContentResolver cr = main.getContentResolver();
        String key = Settings.Secure.ENABLED_INPUT_METHODS;
        String ime = APP + "SettingsButtonEvent";

        Settings.Secure.putString(cr, key, "com.android.latin/.LatinIME");
        // Two calls still leave one entry, joined with a colon as in the accessibility list.
        RemapUtils.enableInputMethod(main);
        RemapUtils.enableInputMethod(main);
        assertEquals("com.android.latin/.LatinIME:" + ime, Settings.Secure.getString(cr, key));

        Settings.Secure.putString(cr, key, "");
        RemapUtils.enableInputMethod(main);
        assertEquals(ime, Settings.Secure.getString(cr, key));

        // Unlike the accessibility list, a null setting is not filled: enableInputMethod leaves it
        // null.
        Settings.Secure.putString(cr, key, null);
        RemapUtils.enableInputMethod(main);
        assertNull(Settings.Secure.getString(cr, key));
    }
}
