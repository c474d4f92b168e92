/*
 * Finds the activity that answers MAIN with LAUNCHER in the app's own package, starts it through
 * Robolectric with that intent and reads the titles of its preference rows from the list adapter.
 * It prints the screen title and rows, then checks that the launcher class is SettingsHome and
 * that the rows match, in order.
 */
package com.talvovex.bxactions;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does, from the manifest's MAIN/LAUNCHER activity, and prints its rows. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Walks the adapter in order and keeps only Preference rows that have a title; any other item
     * is skipped.
     */
    static List<String> rowTitles(PreferenceActivity activity) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            if (row instanceof Preference && ((Preference) row).getTitle() != null) {
                titles.add(((Preference) row).getTitle().toString());
            }
        }
        return titles;
    }

    /**
     * Class.forName yields a raw Class, so the cast to an Activity subclass is unchecked.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void launcherStartsAndListsItsRows() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // If zero or two activities match, the test fails here, before the name is used.
        assertEquals(1, found.size());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        // setup() runs create, start and resume, so the list is filled before its rows are read.
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();

        List<String> titles = rowTitles((PreferenceActivity) activity);
        System.out.println(activity.getTitle());
        for (String title : titles) {
            System.out.println("  " + title);
        }
        assertEquals(SettingsHome.class, launcher);
        assertEquals(List.of("Mode", "Remap buttons", "Per-app settings", "Tips and support"), titles);
    }
}
