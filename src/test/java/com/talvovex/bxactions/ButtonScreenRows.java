package com.talvovex.bxactions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Drives the rows of a preference screen as a user does: list clicks, touches, the action picker. */
final class ButtonScreenRows {

    private ButtonScreenRows() {
    }

    static int position(PreferenceActivity screen, String key) {
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) return i;
        }
        throw new AssertionError("no row " + key);
    }

    /** The keys of the rows that are not category headers, in list order. */
    static List<String> rowKeys(PreferenceActivity screen) {
        List<String> keys = new ArrayList<>();
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            if (row instanceof Preference && !(row instanceof PreferenceCategory)) {
                keys.add(((Preference) row).getKey());
            }
        }
        return keys;
    }

    static String summary(PreferenceActivity screen, String key) {
        CharSequence summary = screen.findPreference(key).getSummary();
        return summary == null ? null : summary.toString();
    }

    /** A list click, which the PreferenceScreen hands to the row's own click listener. */
    static void click(PreferenceActivity screen, String key) {
        int position = position(screen, key);
        screen.getListView().performItemClick(null, position, position);
    }

    /** Clicks the row and returns what it started for a result (null when nothing). */
    static IntentForResult open(PreferenceActivity screen, String key) {
        shadowOf(screen).clearNextStartedActivities();
        while (shadowOf(screen).getNextStartedActivityForResult() != null) {
            // drop starts recorded before this click
        }
        click(screen, key);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /** The list row on screen, after layout. */
    static View rowView(PreferenceActivity screen, String key) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.getListView();
        View row = list.getChildAt(position(screen, key) - list.getFirstVisiblePosition());
        if (row == null) throw new AssertionError("row not on screen " + key);
        return row;
    }

    /** A finger put down on the row and lifted, moving {@code dragY} pixels in between. */
    static void touch(PreferenceActivity screen, String key, float dragY) {
        View row = rowView(screen, key);
        ListView list = screen.getListView();
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dragY != 0) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + dragY, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        // The list performs the click on an enabled row a moment after the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void tap(PreferenceActivity screen, String key) {
        touch(screen, key, 0);
    }

    /** The picker started with the very intent the screen sent. */
    static SettingsActions picker(Intent started) {
        return Robolectric.buildActivity(SettingsActions.class, started).setup().get();
    }

    /** Clicks the picker's row for the action id. */
    static void choose(SettingsActions picker, String actionId) {
        int position = Arrays.asList(picker.getResources().getStringArray(R.array.action_values)).indexOf(actionId);
        picker.getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picker's result goes back to the screen, which then resumes as Android does it. */
    static void returnTo(ActivityController<? extends Activity> screen, Intent started, Activity picker) {
        shadowOf(screen.get()).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        screen.resume();
    }
}
