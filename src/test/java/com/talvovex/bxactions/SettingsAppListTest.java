/*
 * Exercises the per-app list screen against Robolectric's package manager and the default shared
 * preferences. The helpers install fake packages, some with a launcher activity, lay the
 * RecyclerView out at a fixed size so that rows are bound, and read row titles. Each test seeds
 * prefCustomApps as a list of packages separated by |. It then opens SettingsAppList and checks
 * the rows, the SettingsAppSelect picker, the two switches on each row and removal.
 */
package com.talvovex.bxactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import app.remap.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The per-app list: adding an app through the picker, its two switches and rows, removing it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAppListTest {

    /**
     * These package names are shared with SettingsButtonVolumeDynamicTest, which installs the same
     * apps through the helpers here.
     */
    static final String NOTES = "com.example.notes";
    static final String ALARM = "com.example.alarm";
    final Application context = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Registers a package that has only a label and no activities. It returns the shadow so that
     * installLaunchable can add a launcher activity to the same manager.
     */
    static ShadowPackageManager install(String packageName, String label) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
        return packages;
    }

    /** An installed app with a MAIN/LAUNCHER activity, as the launcher sees it. */
    static void installLaunchable(String packageName, String label) {
        ShadowPackageManager packages = install(packageName, label);
        // The activity name is just the package plus .Main. The MAIN/LAUNCHER intent filter is
        // what lets a query for launchable apps find it.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    /** Lays the list out on a 1080x1920 screen and returns the row at position, or null. */
    static View row(Activity list, int position) {
        RecyclerView recycler = list.findViewById(R.id.widgets_current);
        // Without an explicit measure and layout, the RecyclerView binds no view holders under
        // Robolectric, and findViewHolderForAdapterPosition would return null for every position.
        recycler.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        // Returns null for a position past the end of the list or one whose holder was scrolled
        // off. Tests use that null to assert a row is absent.
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    static void idle() {
        // Advances the main looper clock by one second so that posted and delayed list updates run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pickedAppIsAddedAndShownAsARow() {
        installLaunchable(NOTES, "Notes");
        installLaunchable(ALARM, "Alarm");
        installLaunchable("com.example.maps", "Maps");
        install("com.android.systemui", "System UI"); // no launcher activity, listed all the same
        install("com.android.launcher", "Launcher"); // the home app when none resolves for HOME
        // Maps is already in the list, so the picker must leave it out. A list of one app is
        // stored with no separator.
        prefs.edit().putString("prefCustomApps", "com.example.maps").commit();
        SettingsAppList list = Robolectric.buildActivity(SettingsAppList.class).setup().visible().get();
        assertEquals("Maps", title(row(list, 0)));

        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.findItem(0)).click();
        IntentForResult picker = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(SettingsAppSelect.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(45, picker.requestCode);

        // The picker lists System UI and the home app first, then the launcher apps by label,
        // without those already in the list.
        SettingsAppSelect select = Robolectric.buildActivity(SettingsAppSelect.class, picker.intent).setup().get();
        ListAdapter shown = select.getListAdapter();
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < shown.getCount(); i++) {
            packages.add(((AppInfo) shown.getItem(i)).packageName);
        }
        assertEquals(List.of("com.android.systemui", "com.android.launcher"), packages.subList(0, 2));
        assertFalse(packages.contains("com.example.maps"));
        assertTrue(packages.indexOf(ALARM) >= 0 && packages.indexOf(ALARM) < packages.indexOf(NOTES));

        // Clicking the Notes row in the picker appends its package to prefCustomApps after a |
        // separator and finishes the picker.
        shown.getView(packages.indexOf(NOTES), null, select.getListView()).performClick();
        assertTrue(select.isFinishing());
        assertEquals("com.example.maps|" + NOTES, prefs.getString("prefCustomApps", null));

        // The result delivered here is RESULT_CANCELED, yet the list afterwards shows Notes at
        // position 1, so the reload does not wait for RESULT_OK.
        shadowOf(list).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Notes", title(row(list, 1)));
    }

    @Test
    public void rowSwitchesStoreTheFlagsAndOpenThePerAppScreensOnlyWhenOn() throws Exception {
        installLaunchable(NOTES, "Notes");
        prefs.edit().putString("prefCustomApps", NOTES).commit();
        // A Samsung phone: the keyboard has the Bixby key (1082), so the Bixby row is shown.
        InputDevice device = new InputDevice.Builder().setId(-1).build();
        // addInputDeviceKeys uses the same id, -1, so key 1082 is reported for the device added
        // just above.
        shadowOf(context.getSystemService(InputManager.class)).addInputDevice(device);
        shadowOf(context.getSystemService(InputManager.class)).addInputDeviceKeys(-1, new int[]{1082});
        SettingsAppList list = Robolectric.buildActivity(SettingsAppList.class).setup().visible().get();
        View row = row(list, 0);
        View volume = row.findViewById(R.id.vol);
        View bixby = row.findViewById(R.id.bix);
        assertEquals(View.VISIBLE, bixby.getVisibility());

        // With the svol switch still off, tapping the vol row only shows the pref_toggle_switch
        // toast and starts no activity.
        volume.performClick();
        assertEquals(context.getString(R.string.pref_toggle_switch), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(context).getNextStartedActivity());

        // Turning the switch on stores volume_custom_ plus the package as true. After that, the
        // same tap opens SettingsButtonVolumeDynamic with the package as EXTRA_TITLE.
        row.findViewById(R.id.svol).performClick();
        assertTrue(prefs.getBoolean("volume_custom_" + NOTES, false));
        volume.performClick();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(SettingsButtonVolumeDynamic.class.getName(), started.getComponent().getClassName());
        assertEquals(NOTES, started.getStringExtra(Intent.EXTRA_TITLE));

        // The bix row follows the same rule, using its own bixbi_custom_ key and opening
        // SettingsButtonControlDynamic.
        bixby.performClick();
        assertNull(shadowOf(context).getNextStartedActivity());
        row.findViewById(R.id.sbix).performClick();
        assertTrue(prefs.getBoolean("bixbi_custom_" + NOTES, false));
        bixby.performClick();
        started = shadowOf(context).getNextStartedActivity();
        assertEquals(SettingsButtonControlDynamic.class.getName(), started.getComponent().getClassName());
        assertEquals(NOTES, started.getStringExtra(Intent.EXTRA_TITLE));

        // A second click toggles the flag off. Reading it with a default of true and getting false
        // shows the value was written as false, not removed.
        row.findViewById(R.id.sbix).performClick();
        assertFalse(prefs.getBoolean("bixbi_custom_" + NOTES, true));
    }

    @Test
    public void removingAnAppDeletesItsKeysAndItsRow() {
        installLaunchable(NOTES, "Notes");
        installLaunchable(ALARM, "Alarm");
        // Seeds three entries, one of them a package that is not installed. It also seeds several
        // per-app keys for Notes, one for Alarm and the global prefAct, so the test can check that
        // removal deletes only the keys of the app removed.
        prefs.edit().putString("prefCustomApps", NOTES + "|" + ALARM + "|com.example.gone")
                .putBoolean("bixbi_custom_" + NOTES, true).putBoolean("volume_custom_" + NOTES, true)
                .putString("prefActSinglePressVolUp_custom_" + NOTES, "prefActionHome")
                .putBoolean("prefVolUpUnlock_custom_" + NOTES + "Enabled", true)
                .putBoolean("volume_custom_" + ALARM, true).putString("prefAct", "prefActionBack").commit();
        SettingsAppList list = Robolectric.buildActivity(SettingsAppList.class).setup().visible().get();
        // Idles so that any list work the screen posted has run before the hint and the rows are
        // checked.
        idle();
        View hint = list.findViewById(R.id.hint);
        assertEquals(View.GONE, hint.getVisibility());
        // An app no longer installed gets no row; without a Bixby key there is no Bixby row.
        assertEquals("Notes", title(row(list, 0)));
        assertEquals("Alarm", title(row(list, 1)));
        assertNull(row(list, 2));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.bix).getVisibility());

        // The setup view on a row removes that app. The package that is not installed is also
        // dropped from the stored list, which ends up as just Alarm.
        row(list, 0).findViewById(R.id.setup).performClick();
        idle();
        assertEquals("Alarm", title(row(list, 0)));
        // The sorted key set shows that every Notes key was deleted, including the one with
        // Enabled after the package. Alarm's key and the global prefAct stay.
        assertEquals(List.of("prefAct", "prefCustomApps", "volume_custom_" + ALARM),
                new ArrayList<>(new TreeSet<>(prefs.getAll().keySet())));
        assertEquals(ALARM, prefs.getString("prefCustomApps", null));

        row(list, 0).findViewById(R.id.setup).performClick();
        idle();
        assertNull(row(list, 0));
        assertFalse(prefs.contains("volume_custom_" + ALARM));
        // Removing the last app stores an empty string rather than deleting prefCustomApps, and
        // the empty-list hint becomes visible.
        assertEquals("", prefs.getString("prefCustomApps", null));
        assertEquals(View.VISIBLE, hint.getVisibility());
    }

    @Test
    public void scrollingALongListKeepsEachAppsSwitch() {
        StringBuilder apps = new StringBuilder(NOTES);
        installLaunchable(NOTES, "Notes");
        // Forty more apps make the list far taller than the 1920-pixel viewport, so scrolling must
        // recycle the first row's view holder.
        for (int i = 0; i < 40; i++) {
            installLaunchable("com.example.app" + i, "App " + i);
            apps.append("|com.example.app").append(i);
        }
        prefs.edit().putString("prefCustomApps", apps.toString()).putBoolean("volume_custom_" + NOTES, true).commit();
        SettingsAppList list = Robolectric.buildActivity(SettingsAppList.class).setup().visible().get();
        // Lays the list out once so the recycler has bound rows before scrolling starts.
        row(list, 0);
        RecyclerView recycler = list.findViewById(R.id.widgets_current);
        for (int i = 0; i < 20; i++) {
            // Twenty scrolls of 500 pixels move the list 10000 pixels down, which pushes row 0 off
            // the screen.
            recycler.scrollBy(0, 500);
        }
        assertNull(row(list, 0)); // the first row was recycled for another app
        // The flag is still true after recycling, so binding a recycled holder to another app did
        // not write over Notes's stored switch.
        assertTrue(prefs.getBoolean("volume_custom_" + NOTES, false));
    }
}
