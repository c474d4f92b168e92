/*
 * Settings screen for the volume-up key that lets the user pick an action for each press type
 * (single, double, long, double-long), each in an unlocked and a locked variant. onCreate loads
 * the default shared preferences and styles the list. setupPreferences then inflates the XML,
 * makes each entry open SettingsActions, greys out the six non-single entries unless the boolean
 * under key "100" is set, and fills in the summaries. Summaries come from getActionLabel, which
 * turns a stored action id into display text, and they are refreshed on every resume and on
 * preference changes while the screen is visible. A touch listener on the list notices taps on
 * greyed entries, which get no click callback, and shows RemapUtils' pro dialog for them.
 */
package com.talvovex.bxactions;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import app.remap.RemapUtils;

public class SettingsButtonVolumeUp extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set to this activity in onCreate; the click listeners and dialogs use it as their Context.
     */
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    NotificationManager notificationManager;
    final Handler handler = new Handler();

    /**
     * SettingsButtonControl is referenced without an import, so it sits in this package and the
     * value is "com.talvovex.bxactions".
     */
    String ownPackage = SettingsButtonControl.class.getPackage().getName();
    public static final String basePackage = SettingsButtonControl.class.getPackage().getName();
    /**
     * Built from basePackage, giving "com.talvovex.bxactions.pro".
     */
    public static final String proPackage = basePackage + ".pro";

    /**
     * Read once when the class loads; onCreate compares it against LOLLIPOP to choose the action
     * bar styling.
     */
    private static final int sdkInt = Build.VERSION.SDK_INT;

    /**
     * Walks a preference tree depth first: categories are opened and each child is visited, so a
     * ListPreference nested two categories deep still gets its summary set.
     */
    private void updateSummaryRecursive(Preference pref) {
	if (pref instanceof PreferenceCategory) {
	    PreferenceCategory pCat = (PreferenceCategory) pref;
	    for (int j = 0; j < pCat.getPreferenceCount(); j++)
		updateSummaryRecursive(pCat.getPreference(j));
	} else {
	    updateListSummary(pref);
	}
    }

    /**
     * Anything that is not a ListPreference, including a null from a failed findPreference lookup,
     * is left alone, because instanceof is false for null.
     */
    private void updateListSummary(Preference pref) {
	if (pref instanceof ListPreference) {
	    ListPreference listPref = (ListPreference) pref;
	    // A list whose stored value is "h_11" shows the label of the app package saved under the
	    // same key plus "_pkg", not the entry text. With no stored value the default "1" applies,
	    // and the chosen entry's text is shown.
	    if (prefs.getString(pref.getKey(), "1").equals("h_11")) { // Launch App
		pref.setSummary(getAppLabel(prefs.getString(pref.getKey()+"_pkg", "")));
	    } else {
		pref.setSummary(listPref.getEntry());			
	    }
	}
    }

    /**
     * Returns the app's visible name, or "" when the package is not installed. An empty package
     * name also lands in the catch and yields "", so callers can test for "" to detect a missing
     * label.
     */
    public String getAppLabel(String pkgname) {
	String labelString = "";
	final PackageManager pm = getPackageManager();
	try {
	    final ApplicationInfo ai = pm.getApplicationInfo(pkgname, 0);
	    final CharSequence appLabel = pm.getApplicationLabel(ai);
	    labelString = appLabel.toString();
	} catch (PackageManager.NameNotFoundException e) {
	    e.printStackTrace();
	}
	return labelString;
    }

    /**
     * Maps a stored action id to its display text. For app, shortcut and Tasker actions the text
     * comes from extra preferences named by key plus a suffix, e.g.
     * "prefActDoublePressVolUp" + "ActionApp_pkg". Other ids get the picker's label.
     */
    public String getActionLabel(String action, String key) {
	// Stays "" for unknown ids and for app, shortcut or Tasker entries whose extra preference is
	// empty; the check after the chain handles that case.
	String labelprefAction = "";
	if (action.equals("prefActionDisable")) {
	    labelprefAction = getString(R.string.pref_disabled);
	} else if (action.equals("prefActionEnable")) {
	    labelprefAction = getString(R.string.pref_enabled);
	} else if (action.equals("prefActionHome")) {
	    labelprefAction = getString(R.string.pref_buttons_home);
	} else if (action.equals("prefActionBack")) {
	    labelprefAction = getString(R.string.pref_buttons_back);
	} else if (action.equals("prefActionCam")) {
	    labelprefAction = getString(R.string.pref_app_camera);
	} else if (action.equals("prefActionApp")) {
	    // Example: for key "prefActDoublePressVolUp" the package comes from
	    // "prefActDoublePressVolUpActionApp_pkg"; if that app was uninstalled getAppLabel gives ""
	    // and the fallback below is used.
	    labelprefAction = getAppLabel(prefs.getString(key+"ActionApp_pkg", ""));
	} else if (action.equals("prefActionShortcut")) {
	    labelprefAction = prefs.getString(key+"ActionShortcut_name", "");
	} else if (action.equals("prefActionAssist")) {
	    labelprefAction = getString(R.string.pref_goo_assist);
	} else if (action.equals("prefActionAssistExtra")) {
	    labelprefAction = getString(R.string.pref_goo_assist_extra);
	} else if (action.equals("prefActionAssistLock")) {
	    labelprefAction = getString(R.string.pref_goo_assist_lock);
	} else if (action.equals("prefActionNow")) {
	    labelprefAction = getString(R.string.pref_goo_now);
	} else if (action.equals("prefActionDialer")) {
	    labelprefAction = getString(R.string.pref_app_dialer);
	} else if (action.equals("prefActionTask")) {
	    labelprefAction = getString(R.string.pref_sys_recent);
	} else if (action.equals("prefActionPower")) {
	    labelprefAction = getString(R.string.pref_sys_power);
	} else if (action.equals("prefActionNotif")) {
	    labelprefAction = getString(R.string.pref_sys_notif);
	} else if (action.equals("prefActionSet")) {
	    labelprefAction = getString(R.string.pref_sys_set);
	} else if (action.equals("prefActionMark")) {
	    labelprefAction = getString(R.string.pref_notif_mark);
	} else if (action.equals("prefActionCancel")) {
	    labelprefAction = getString(R.string.pref_notif_cancel);
	} else if (action.equals("prefActionCancelMark")) {
	    labelprefAction = getString(R.string.pref_notif_cancelmark);
	} else if (action.equals("prefActionSplit")) {
	    labelprefAction = getString(R.string.pref_tool_split);
	} else if (action.equals("prefActionLast")) {
	    labelprefAction = getString(R.string.pref_tool_lastapp);
	} else if (action.equals("prefActionSilent")) {
	    labelprefAction = getString(R.string.pref_tool_silent);
	} else if (action.equals("prefActionRinger")) {
	    labelprefAction = getString(R.string.pref_tool_ringer);
	} else if (action.equals("prefActionFlash")) {
	    labelprefAction = getString(R.string.pref_tool_flash);
	} else if (action.equals("prefActionFullscreen")) {
	    labelprefAction = getString(R.string.pref_tool_full);
	} else if (action.equals("prefActionFullscreenCurrent")) {
	    labelprefAction = getString(R.string.pref_tool_full_current);
	} else if (action.equals("prefActionDrawer")) {
	    labelprefAction = getString(R.string.pref_tool_drawer);
	} else if (action.equals("prefActionRotate")) {
	    labelprefAction = getString(R.string.pref_tool_rotate);
	} else if (action.equals("prefActionHeadsup")) {
	    labelprefAction = getString(R.string.pref_tool_heads);
	} else if (action.equals("prefActionPlay")) {
	    labelprefAction = getString(R.string.pref_tool_music_play);
	} else if (action.equals("prefActionMusicNext")) {
	    labelprefAction = getString(R.string.pref_tool_music_next);
	} else if (action.equals("prefActionMusicPrev")) {
	    labelprefAction = getString(R.string.pref_tool_music_prev);
	} else if (action.equals("prefActionRingerIOS")) {
	    labelprefAction = getString(R.string.pref_tool_ringer_ios);
	} else if (action.equals("prefActionVolumeUp")) {
	    labelprefAction = getString(R.string.pref_tool_volume_up);
	} else if (action.equals("prefActionVolumeDown")) {
	    labelprefAction = getString(R.string.pref_tool_volume_down);
	} else if (action.equals("prefActionFlashStrong")) {
	    labelprefAction = getString(R.string.pref_tool_flash_strong);
	} else if (action.equals("prefActionScreen") || action.equals("prefActionScreenRoot")) {
	    labelprefAction = getString(R.string.pref_screen);
	} else if (action.equals("prefActionTasker")) {
	    // Shows the saved task name stored under key plus "TaskerTask", "" when none is saved.
	    labelprefAction = prefs.getString(key+"TaskerTask", "");
	}
	// Any id not matched above, or a matched one whose label came out empty, gets the text from
	// SettingsActions.actionLabel instead.
	if (labelprefAction.isEmpty())
	    labelprefAction = SettingsActions.actionLabel(this, action, key);
	return labelprefAction;
    }

    @SuppressWarnings("deprecation")
    public void setupPreferences() {

	// Must run before every findPreference call below, which return null until the XML is loaded.
	addPreferencesFromResource(R.xml.remap_volup);

	// Setup update for summaries
	for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++)
	    updateSummaryRecursive(getPreferenceScreen().getPreference(i));

	// Each entry is looked up and null-checked, so the XML can omit any press type without
	// crashing this setup.
	final Preference pref_singlePressUnlockedVolUp = getPreferenceManager().findPreference("prefSinglePressUnlockedVolUp");
	if (pref_singlePressUnlockedVolUp != null) {
	    pref_singlePressUnlockedVolUp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
		    // Opens the action picker and passes, in EXTRA_TITLE, the name of the preference that
		    // holds this press type's action. updateActionSummaries reads the same name, so the
		    // two must stay in step.
		    Intent actionselectvolup = new Intent(context, SettingsActions.class);
		    actionselectvolup.putExtra(android.content.Intent.EXTRA_TITLE, "prefActSinglePressVolUp");
		    // Every picker launch uses request code 77; the result is not read here, and the new
		    // choice shows up because onResume calls updateActionSummaries when the picker closes.
		    startActivityForResult(actionselectvolup, 77);
		    return true;
		}
	    });
	}

	final Preference pref_doublePressSelectVolUp = getPreferenceManager().findPreference("prefDoublePressSelectVolUp");
	if (pref_doublePressSelectVolUp != null) {
	    pref_doublePressSelectVolUp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
		    Intent actionselectvolup = new Intent(context, SettingsActions.class);
		    actionselectvolup.putExtra(android.content.Intent.EXTRA_TITLE, "prefActDoublePressVolUp");
		    startActivityForResult(actionselectvolup, 77);
		    return true;
		}
	    });
	}

	final Preference pref_longPressSelectVolUp = getPreferenceManager().findPreference("prefLongPressSelectVolUp");
	if (pref_longPressSelectVolUp != null) {
	    pref_longPressSelectVolUp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
		    Intent actionselectvolup = new Intent(context, SettingsActions.class);
		    actionselectvolup.putExtra(android.content.Intent.EXTRA_TITLE, "prefActLongPressVolUp");
		    startActivityForResult(actionselectvolup, 77);
		    return true;
		}
	    });
	}

	// The locked single press entry is named "...LockedNew..." but hands over
	// "prefActSinglePressLockVolUp", the name updateActionSummaries reads for it.
	final Preference pref_singlePressLockedNewVolUp = getPreferenceManager().findPreference("prefSinglePressLockedNewVolUp");
	if (pref_singlePressLockedNewVolUp != null) {
	    pref_singlePressLockedNewVolUp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
		    Intent actionselectvolup = new Intent(context, SettingsActions.class);
		    actionselectvolup.putExtra(android.content.Intent.EXTRA_TITLE, "prefActSinglePressLockVolUp");
		    startActivityForResult(actionselectvolup, 77);
		    return true;
		}
	    });
	}

	final Preference pref_doublePressSelectLockVolUp = getPreferenceManager().findPreference("prefDoublePressSelectLockVolUp");
	if (pref_doublePressSelectLockVolUp != null) {
	    pref_doublePressSelectLockVolUp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
		    Intent actionselectvolup = new Intent(context, SettingsActions.class);
		    actionselectvolup.putExtra(android.content.Intent.EXTRA_TITLE, "prefActDoublePressLockVolUp");
		    startActivityForResult(actionselectvolup, 77);
		    return true;
		}
	    });
	}

	final Preference pref_longPressSelectLockVolUp = getPreferenceManager().findPreference("prefLongPressSelectLockVolUp");
	if (pref_longPressSelectLockVolUp != null) {
	    pref_longPressSelectLockVolUp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
		    Intent actionselectvolup = new Intent(context, SettingsActions.class);
		    actionselectvolup.putExtra(android.content.Intent.EXTRA_TITLE, "prefActLongPressLockVolUp");
		    startActivityForResult(actionselectvolup, 77);
		    return true;
		}
	    });
	}

	final Preference pref_doubleLongPressSelectVolUp = getPreferenceManager().findPreference("prefDoubleLongPressSelectVolUp");
	if (pref_doubleLongPressSelectVolUp != null) {
	    pref_doubleLongPressSelectVolUp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
		    Intent actionselectvolup = new Intent(context, SettingsActions.class);
		    actionselectvolup.putExtra(android.content.Intent.EXTRA_TITLE, "prefActDoubleLongPressVolUp");
		    startActivityForResult(actionselectvolup, 77);
		    return true;
		}
	    });
	}

	final Preference pref_doubleLongPressSelectLockVolUp = getPreferenceManager().findPreference("prefDoubleLongPressSelectLockVolUp");
	if (pref_doubleLongPressSelectLockVolUp != null) {
	    pref_doubleLongPressSelectLockVolUp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
		    Intent actionselectvolup = new Intent(context, SettingsActions.class);
		    actionselectvolup.putExtra(android.content.Intent.EXTRA_TITLE, "prefActDoubleLongPressLockVolUp");
		    startActivityForResult(actionselectvolup, 77);
		    return true;
		}
	    });
	}

	// Disabling runs before summaries are filled, so greyed entries still show their current
	// action text.
	if (!isProUnlocked())
	    disableProItems();
	updateActionSummaries();
    }

    /**
     * For each press type, reads the stored action id and writes its label into the matching
     * entry's summary. Single presses default to "prefActionVolumeUp" and all others to
     * "prefActionDisable", so an untouched install shows volume up for single press and disabled
     * for the rest.
     */
    public void updateActionSummaries() {
	// Key halves are joined with "+", e.g. "prefActSinglePress" + "VolUp" is
	// "prefActSinglePressVolUp", the name the picker listener passes.
	final String acSinglePressVolUp = prefs.getString("prefActSinglePress"+"VolUp", "prefActionVolumeUp");
	if (findPreference("prefSinglePressUnlocked"+"VolUp") != null)
	    findPreference("prefSinglePressUnlocked"+"VolUp").setSummary(getActionLabel(acSinglePressVolUp, "prefActSinglePress"+"VolUp"));

	final String acSinglePressLockVolUp = prefs.getString("prefActSinglePressLock"+"VolUp", "prefActionVolumeUp");
	if (findPreference("prefSinglePressLockedNew"+"VolUp") != null)
	    findPreference("prefSinglePressLockedNew"+"VolUp").setSummary(getActionLabel(acSinglePressLockVolUp, "prefActSinglePressLock"+"VolUp"));

	final String acDoublePressVolUp = prefs.getString("prefActDoublePress"+"VolUp", "prefActionDisable");
	if (findPreference("prefDoublePressSelect"+"VolUp") != null)
	    findPreference("prefDoublePressSelect"+"VolUp").setSummary(getActionLabel(acDoublePressVolUp, "prefActDoublePress"+"VolUp"));

	final String acLongPressVolUp = prefs.getString("prefActLongPress"+"VolUp", "prefActionDisable");
	if (findPreference("prefLongPressSelect"+"VolUp") != null)
	    findPreference("prefLongPressSelect"+"VolUp").setSummary(getActionLabel(acLongPressVolUp, "prefActLongPress"+"VolUp"));

	final String acDoubleLongPressVolUp = prefs.getString("prefActDoubleLongPress"+"VolUp", "prefActionDisable");
	if (findPreference("prefDoubleLongPressSelect"+"VolUp") != null)
	    findPreference("prefDoubleLongPressSelect"+"VolUp").setSummary(getActionLabel(acDoubleLongPressVolUp, "prefActDoubleLongPress"+"VolUp"));

	final String acDoublePressLockVolUp = prefs.getString("prefActDoublePressLock"+"VolUp", "prefActionDisable");
	if (findPreference("prefDoublePressSelectLock"+"VolUp") != null)
	    findPreference("prefDoublePressSelectLock"+"VolUp").setSummary(getActionLabel(acDoublePressLockVolUp, "prefActDoublePressLock"+"VolUp"));

	final String acLongPressLockVolUp = prefs.getString("prefActLongPressLock"+"VolUp", "prefActionDisable");
	if (findPreference("prefLongPressSelectLock"+"VolUp") != null)
	    findPreference("prefLongPressSelectLock"+"VolUp").setSummary(getActionLabel(acLongPressLockVolUp, "prefActLongPressLock"+"VolUp"));

	final String acDoubleLongPressLockVolUp = prefs.getString("prefActDoubleLongPressLock"+"VolUp", "prefActionDisable");
	if (findPreference("prefDoubleLongPressSelectLock"+"VolUp") != null)
	    findPreference("prefDoubleLongPressSelectLock"+"VolUp").setSummary(getActionLabel(acDoubleLongPressLockVolUp, "prefActDoubleLongPressLock"+"VolUp"));
    }

    /* ADDITIONAL */

    public Boolean isProUnlocked() {
	return prefs.getBoolean("100", false);
    }

    @SuppressWarnings("deprecation")
    public void disableProItems() {
	if (findPreference("prefDoublePressSelect"+"VolUp") != null)
	    findPreference("prefDoublePressSelect"+"VolUp").setEnabled(false);
	if (findPreference("prefDoublePressSelect"+"VolUp") != null)
	    findPreference("prefDoublePressSelect"+"VolUp").setIcon(R.drawable.pro_item_bl);
	if (findPreference("prefLongPressSelect"+"VolUp") != null)
	    findPreference("prefLongPressSelect"+"VolUp").setEnabled(false);
	if (findPreference("prefLongPressSelect"+"VolUp") != null)
	    findPreference("prefLongPressSelect"+"VolUp").setIcon(R.drawable.pro_item_bl);
	if (findPreference("prefDoublePressSelectLock"+"VolUp") != null)
	    findPreference("prefDoublePressSelectLock"+"VolUp").setEnabled(false);
	if (findPreference("prefDoublePressSelectLock"+"VolUp") != null)
	    findPreference("prefDoublePressSelectLock"+"VolUp").setIcon(R.drawable.pro_item_bl);
	if (findPreference("prefLongPressSelectLock"+"VolUp") != null)
	    findPreference("prefLongPressSelectLock"+"VolUp").setEnabled(false);
	if (findPreference("prefLongPressSelectLock"+"VolUp") != null)
	    findPreference("prefLongPressSelectLock"+"VolUp").setIcon(R.drawable.pro_item_bl);
	if (findPreference("prefDoubleLongPressSelect"+"VolUp") != null)
	    findPreference("prefDoubleLongPressSelect"+"VolUp").setEnabled(false);
	if (findPreference("prefDoubleLongPressSelect"+"VolUp") != null)
	    findPreference("prefDoubleLongPressSelect"+"VolUp").setIcon(R.drawable.pro_item_bl);
	if (findPreference("prefDoubleLongPressSelectLock"+"VolUp") != null)
	    findPreference("prefDoubleLongPressSelectLock"+"VolUp").setEnabled(false);
	if (findPreference("prefDoubleLongPressSelectLock"+"VolUp") != null)
	    findPreference("prefDoubleLongPressSelectLock"+"VolUp").setIcon(R.drawable.pro_item_bl);
    }

    /* MAIN */

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
	// Actionbar setup
	super.onCreate(savedInstanceState);
	// prefs and prefsEditor must be set before setupPreferences, which reads prefs through
	// getActionLabel and isProUnlocked.
	prefs = PreferenceManager.getDefaultSharedPreferences(this);
	prefsEditor = prefs.edit();
	context = this;
	// "notification" is the string value of Context.NOTIFICATION_SERVICE.
	notificationManager = (NotificationManager) this.getSystemService("notification");

	// Below Lollipop the action bar gets the app colour and its icon is replaced with a
	// transparent colour.
	if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
	    getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
	    getActionBar().setIcon(android.R.color.transparent);
	}

	getActionBar().setDisplayHomeAsUpEnabled(true);

	TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());

	final ListView listView = getListView();
	if (listView != null) {
	    listView.setDivider(getResources().getDrawable(R.drawable.divider_pref));
	    // Ten dp in pixels, e.g. 30 on a screen with density 3.0; a finger moving further than
	    // this counts as a scroll, not a tap.
	    final int touchSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
	    // Disabled preferences do not fire click listeners, so taps on greyed pro entries are
	    // caught here from raw touch events.
	    listView.setOnTouchListener(new View.OnTouchListener() {
		float startX, startY;
		boolean touchValid = true;
		public boolean onTouch(View view, MotionEvent motionEvent) {
		    // A new touch resets the tap state and records where it started.
		    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			touchValid = true;
			startX = motionEvent.getX();
			startY = motionEvent.getY();
		    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP && touchValid) {
			int itemnumber = listView.pointToPosition((int) motionEvent.getX(), (int) motionEvent.getY());
			@SuppressWarnings("deprecation")
			Preference clickpref = listView.getAdapter().getItem(itemnumber) != null ? (Preference) listView.getAdapter().getItem(itemnumber) : null;
			// Only disabled entries are handled; enabled ones go through their normal click
			// listeners.
			if (clickpref != null && !clickpref.isEnabled()) {
			    if (!isProUnlocked()) {
				String actionname = "";
				// Only the six entries that disableProItems greys out open the dialog, titled with
				// the tapped entry's title.
				if (clickpref.getKey().equals("prefDoublePressSelectVolUp") || clickpref.getKey().equals("prefLongPressSelectVolUp") || clickpref.getKey().equals("prefDoublePressSelectLockVolUp") || clickpref.getKey().equals("prefLongPressSelectLockVolUp") || clickpref.getKey().equals("prefDoubleLongPressSelectVolUp") || clickpref.getKey().equals("prefDoubleLongPressSelectLockVolUp")) {
				    actionname = clickpref.getTitle().toString();
				    RemapUtils.showProDialog(SettingsButtonVolumeUp.this, context, actionname, false);
				}
			    }
			}
		    } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			// Moving beyond the slop on either axis cancels the tap for the rest of this gesture.
			if (Math.abs(motionEvent.getY() - startY) > touchSlop || Math.abs(motionEvent.getX() - startX) > touchSlop) {
			    touchValid = false;
			}
		    } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
			touchValid = false;
		    }
		    // Returning false lets the ListView keep its own scrolling and click handling.
		    return false;
		}
	    });
	}

	// Runs last, after the list view is configured.
	setupPreferences();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	// Respond to the action bar's Up/Home button
	case android.R.id.home:
	    // The Up button just closes this screen instead of navigating to a parent.
	    finish();
	    return true;
	}
	return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
	super.onPause();
	// Unregistering here and registering in onResume keeps change callbacks to the time the screen
	// is visible.
	getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
	super.onResume();
	// Registers for change callbacks again while the screen is visible.
	getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

	// Catches changes made while paused, such as an action chosen in SettingsActions, because no
	// callback was registered then.
	updateActionSummaries();
    }

    /* OPTIONS */

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	// The unlock switches are skipped. Switching a lock switch for either volume key on shows a
	// tips dialog, and switching it off shows nothing.
	if (!key.equals("prefVolDownUnlockEnabled") && !key.equals("prefVolUpUnlockEnabled")) {
	    if (key.equals("prefVolDownLockEnabled") || key.equals("prefVolUpLockEnabled")) {
		if (prefs.getBoolean(key, false))
		    RemapUtils.showMessageDialog(context, getResources().getString(R.string.pref_tips), getResources().getString(R.string.pref_lock_vol));
	    }
	}
	// findPreference returns null for keys not on this screen, such as the other key's switches;
	// updateListSummary ignores null.
	Preference pref = findPreference(key);
	updateListSummary(pref);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Only forwards to the superclass; the picker's result is not used here.
	super.onActivityResult(requestCode, resultCode, data);
    }
}
