/*
 * Lets the user pick the action for the preference key it was started with, and writes that choice
 * into the default preferences. onCreate loads the parallel arrays action_values and
 * action_entries and checks the row of the stored value. A click stores most actions at once. App
 * and shortcut choices go through activity pickers answered in onActivityResult, Tasker through a
 * name dialog, and two actions through a permission request. Each completed path ends in store or
 * the permission answer, which set RESULT_OK and finish. actionLabel reads the same keys back for
 * the screens' summaries.
 */
package com.talvovex.bxactions;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

/**
 * The action picker the button screens start with EXTRA_TITLE = the preference key K. The choice
 * is stored here, in the default preferences the screens and the services read: K = the action
 * id; for an app also K+"ActionApp_pkg"; for a shortcut K+"ActionShortcut_name" and
 * K+"ActionShortcut_uri"; for Tasker K+"TaskerTask".
 */
public class SettingsActions extends ListActivity {

    /**
     * Request codes that onActivityResult tells apart. The shortcut takes two round trips: first
     * the picked creator activity, then the shortcut that activity creates.
     */
    static final int REQUEST_APP = 1;
    static final int REQUEST_SHORTCUT_PICK = 2;
    static final int REQUEST_SHORTCUT = 3;

    SharedPreferences prefs;
    String key;
    String[] actions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        key = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        actions = getResources().getStringArray(R.array.action_values);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.action_entries)));
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // indexOf gives -1 when nothing is stored yet (the empty default) or the stored id is not
        // in action_values, and then no row is checked. For example, if the stored id is the third
        // entry of action_values, row 2 is checked.
        int current = Arrays.asList(actions).indexOf(prefs.getString(key, ""));
        if (current >= 0) getListView().setItemChecked(current, true);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The row position indexes action_values while the rows show action_entries, so the two
        // arrays must keep the same length and order.
        String action = actions[position];
        if (action.equals("prefActionApp")) {
            // ACTION_PICK_ACTIVITY with a MAIN/LAUNCHER template lists the launchable activities;
            // the chosen one comes back as the result intent's component.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            startActivityForResult(new Intent(Intent.ACTION_PICK_ACTIVITY).putExtra(Intent.EXTRA_INTENT, launcher), REQUEST_APP);
        } else if (action.equals("prefActionShortcut")) {
            startActivityForResult(new Intent(Intent.ACTION_PICK_ACTIVITY)
                    .putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT)), REQUEST_SHORTCUT_PICK);
        } else if (action.equals("prefActionTasker")) {
            askTaskerTask();
        } else if (action.equals("prefActionFlashStrong")) {
            storeWithPermission(action, Manifest.permission.CAMERA);
        } else if (action.equals("prefActionScreen")) {
            storeWithPermission(action, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            store(action);
        }
    }

    /**
     * Writes the action id under key, then reports RESULT_OK and closes the picker. Callers write
     * any extra keys the action needs before they call it.
     */
    void store(String action) {
        prefs.edit().putString(key, action).apply();
        setResult(RESULT_OK);
        finish();
    }

    /** The services need the permission for this action, so it is asked for as it is chosen. */
    void storeWithPermission(String action, String permission) {
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            store(action);
        } else {
            // Without the grant the action id is still written now, because the permission answer
            // below finishes the picker without looking at grantResults.
            prefs.edit().putString(key, action).apply();
            requestPermissions(new String[]{permission}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        setResult(RESULT_OK);
        finish();
    }

    void askTaskerTask() {
        final EditText taskName = new EditText(this);
        // The field starts with the task name stored earlier for this key, if there is one. Cancel
        // leaves both keys unchanged.
        taskName.setText(prefs.getString(key + "TaskerTask", ""));
        new AlertDialog.Builder(this)
                .setTitle(R.string.pref_action_tasker_name)
                .setView(taskName)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putString(key + "TaskerTask", taskName.getText().toString()).apply();
                        store("prefActionTasker");
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The label of a stored action: the app's label, the shortcut's name or the task's name for
     * those actions, else the action's entry.
     */
    static String actionLabel(Context context, String action, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (action.equals("prefActionApp")) {
            try {
                PackageManager pm = context.getPackageManager();
                return pm.getApplicationLabel(pm.getApplicationInfo(prefs.getString(key + "ActionApp_pkg", ""), 0)).toString();
            } catch (PackageManager.NameNotFoundException e) {
                return "";
            }
        } else if (action.equals("prefActionShortcut")) {
            return prefs.getString(key + "ActionShortcut_name", "");
        } else if (action.equals("prefActionTasker")) {
            return prefs.getString(key + "TaskerTask", "");
        }
        // Other actions map through the same parallel arrays. An id that is not in action_values,
        // such as an empty stored value, gives an empty label.
        int index = Arrays.asList(context.getResources().getStringArray(R.array.action_values)).indexOf(action);
        return index < 0 ? "" : context.getResources().getStringArray(R.array.action_entries)[index];
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returns no intent, leaves the preferences as they are
        // and keeps this picker open.
        if (resultCode != RESULT_OK || data == null) return;
        // An app result without a component is ignored as well.
        if (requestCode == REQUEST_APP && data.getComponent() != null) {
            prefs.edit().putString(key + "ActionApp_pkg", data.getComponent().getPackageName()).apply();
            store("prefActionApp");
        } else if (requestCode == REQUEST_SHORTCUT_PICK) {
            // The picked activity makes the shortcut and answers with its intent and name.
            startActivityForResult(data, REQUEST_SHORTCUT);
        } else if (requestCode == REQUEST_SHORTCUT) {
            // Without EXTRA_SHORTCUT_INTENT nothing is stored. Otherwise the intent is kept as a
            // URI string from toUri(0), which the services can turn back into an intent.
            Intent shortcut = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            if (shortcut == null) return;
            prefs.edit().putString(key + "ActionShortcut_name", data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))
                    .putString(key + "ActionShortcut_uri", shortcut.toUri(0)).apply();
            store("prefActionShortcut");
        }
    }
}
