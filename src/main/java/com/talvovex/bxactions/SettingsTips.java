/*
 * Builds a preferences screen of tips, support and sharing entries, picking one of five XML
 * resources from the RemapUtils checks and then wiring click listeners that launch outside
 * activities, mail intents or another settings screen. Layout setup order matters: the preference
 * XML is added, then the content view is set, then the shared preferences are loaded, and only
 * then are listeners and share buttons attached. List entry summaries are refreshed on every
 * resume and kept in step by a change listener that is registered in onResume and removed in
 * onPause. A crash trace stored in the app's private files can be mailed once and is deleted
 * before the mail chooser opens.
 */
package com.talvovex.bxactions;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.talvovex.bxactions.customclass.CustomCategory;

import app.remap.RemapUtils;
import dialog.HelpDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Acts as its own shared-preference listener, so the same instance is registered and unregistered
 * across resume and pause.
 */
public class SettingsTips extends PreferenceActivity implements
        OnSharedPreferenceChangeListener {

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Read once when the class loads and compared against LOLLIPOP in onCreate to decide whether
     * the action bar is styled by hand.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Taken from this class's own Java package rather than from the Context.
     */
    public static final String packageName = SettingsTips.class
            .getPackage().getName();
    private Context context;
    /**
     * Preference key set to true once the promotion entry is clicked.
     */
    String promoKey = "alphaPromo15";
    private Handler handler = new Handler();
    private Menu menu;

    /**
     * Sends the text through ACTION_SEND to an explicit translate activity component, with "from"
     * fixed to "en" and "to" set to the device language, for example "de" on a German locale. If
     * that component is absent, startActivity throws ActivityNotFoundException and a toast is
     * shown instead.
     */
    private void translateText(String text, String langFrom, String langTo) {
        try {
            Intent transIntent = new Intent();
            transIntent.setAction(Intent.ACTION_SEND);
            transIntent.setType("text/plain");
            transIntent.putExtra(Intent.EXTRA_TEXT, text);
            transIntent.putExtra("from", "en");
            transIntent.putExtra("to", "" +Locale.getDefault().getLanguage());
            ComponentName comp = new ComponentName(
                    "com.google.android.apps.translate",
                    "com.google.android.apps.translate.TranslateActivity");
            transIntent.setComponent(comp);
            startActivity(transIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getApplication(),
                    "Sorry, No Google Translation Installed", Toast.LENGTH_SHORT)
                    .show();
        }
    }


    /**
     * Walks depth first, so entries inside nested categories are reached too. Anything that is not
     * a PreferenceCategory is handed to updateSummary.
     */
    private void updatePreferenceTree(Preference p) {
        if (p instanceof PreferenceCategory) {
            PreferenceCategory pCat = (PreferenceCategory) p;
            for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                updatePreferenceTree(pCat.getPreference(i));
            }
        } else {
            updateSummary(p);
        }
    }

    /**
     * A package counts as installed exactly when getPackageInfo returns without
     * NameNotFoundException.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = this.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, 0);
            installed = true;
        } catch (NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Only ListPreference entries change, and a null or other preference passes through untouched.
     * When the stored value is "h_11", the summary becomes the label of the package stored under
     * the key plus "_pkg", so key "x" reads "x_pkg"; otherwise it is the selected entry text. The
     * default "1" keeps the equals call off null when nothing is stored.
     */
    private void updateSummary(Preference p) {
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            if(prefs.getString(p.getKey(), "1").equals("h_11")) {
                p.setSummary(getAppLabel(prefs.getString(p.getKey()+"_pkg", "")));
            }else
                p.setSummary(listPref.getEntry());
        }
    }

    public void sendLogs() {
        String log = "";
        // A missing trace file raises a FileNotFoundException, which is an IOException, so it is
        // caught and leaves log empty, leading to the toast below.
        try (BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(openFileInput("stack.trace")))) {
            String line = "";
            while ((line = bufferedReader.readLine()) != null)
                log += line + "\n";
            // Three trailing line breaks separate the trace from anything the user types after it
            // in the mail body.
            log = log + "\n\n\n";
        } catch (IOException e) {
        }

        String bixbyVersion = "";
        // If the queried package is not installed, its version stays an empty string and the
        // report is still built.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(
                    "com.samsung.android.bixby.agent", 0);
            bixbyVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (!log.equals("")) {

            // The trace is removed before the chooser opens, so each trace is offered only once;
            // if starting the chooser throws, the exception is swallowed and the trace is gone.
            deleteFile("stack.trace");

            try {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                String mailText = "Android API " + Build.VERSION.SDK_INT
                        + ", Bixbi " + bixbyVersion + "\n\n" + log + "\n";
                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{"support@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_TEXT, mailText);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                        "bxActions - Log report");
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent,
                        "bxActions Log "
                                + "\nPlease mail log report:"));
            } catch (Exception e) {
            }
        } else {
            Toast.makeText(getApplication(), "No log files found!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns an empty string when the package is unknown, so a list summary built from it shows
     * blank text rather than failing.
     */
    public String getAppLabel(String packagename) {
        PackageManager packageManager = getPackageManager();
        String applicationName = "";
        try {
            applicationName = packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(packagename, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return applicationName;
    }

    /**
     * Needs setContentView to have run first, because the image views come from the layout set in
     * onCreate. When the third package is missing, its whole container is hidden and no listener
     * is attached.
     */
    public void setupShareButtons() {
        ImageView f = (ImageView) findViewById(R.id.f);
        f.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo("com.facebook.katana", 0);
            }
        });
        ImageView t = (ImageView) findViewById(R.id.t);
        t.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo("com.twitter.android", 1);
            }
        });

        ImageView w = (ImageView) findViewById(R.id.w);
        if (!isPackageInstalled("com.whatsapp"))
            findViewById(R.id.wl).setVisibility(View.GONE);
        else
            w.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareTo("com.whatsapp", 3);
                }
            });

    }

    public Boolean isPurchased() {
        if (prefs.getBoolean("100", false))
            return true;
        else
            return true;
    }

    /**
     * First tries a direct ACTION_SEND aimed at the given package, but only if that package has a
     * launch intent. If there is no launch intent, or the start throws, it falls back to a web
     * share page chosen by which: 0, 1 or 2. Other values open nothing on the fallback path.
     */
    public void shareTo(String packagename, int which) {
        PackageManager packageManager = getPackageManager();
        if (packageManager.getLaunchIntentForPackage(packagename) != null) {
            // share directly through the installed app
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "bxActions - Bixbi Button Remapper");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.talvovex.bxactions");
            shareIntent.setPackage(packagename);
            try {
                startActivity(shareIntent);
                // Returning here skips the web fallback once the direct share has started.
                return;
            } catch (Exception e) {
            }
        }
        if (which == 0) {
            Intent shareIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/sharer/sharer.php?u=http://play.google.com/store/apps/details?id=com.talvovex.bxactions"));
            startActivity(shareIntent);
        } else if (which == 1) {
            Intent shareIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://twitter.com/intent/tweet?url=http://play.google.com/store/apps/details?id=com.talvovex.bxactions"));
            startActivity(shareIntent);
        } else if (which == 2) {
            Intent shareIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://plus.google.com/share?url=http://play.google.com/store/apps/details?id=com.talvovex.bxactions"));
            startActivity(shareIntent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // The first matching branch wins, so order sets priority. For example, with permissions
        // present, canRemap false and isBixbyVersion2000 true, tipscontrol2 is loaded; with no
        // permissions and the version check false, the plain tips resource is used.
        if (RemapUtils.hasRemapPermissions(SettingsTips.this)
                && RemapUtils.canRemap(context))
            addPreferencesFromResource(R.xml.tipsfull);
        else if (RemapUtils.hasRemapPermissions(context)
                && RemapUtils.isBixbyVersion2000(context))
            addPreferencesFromResource(R.xml.tipscontrol2);
        else if (RemapUtils.hasRemapPermissions(context))
            addPreferencesFromResource(R.xml.tipscontrol);
        else if (RemapUtils.isBixbyVersion2000(context))
            addPreferencesFromResource(R.xml.tips2);
        else
            addPreferencesFromResource(R.xml.tips);

        // Set after the preference XML is added; this layout must also hold the share button views
        // used by setupShareButtons.
        setContentView(R.layout.preferences_layout);

        // Must be assigned before isPurchased, updateSummary and the editor are used further down.
        prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        editor = prefs.edit();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        boolean fromTut = false;
        fromTut = getIntent().getBooleanExtra("fromTut", false);

        // Below LOLLIPOP the action bar gets the app colour and a transparent icon by hand.
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(
                            R.color.colMain_1)));
            getActionBar().setIcon(android.R.color.transparent);
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);


        Preference test = getPreferenceManager().findPreference("prefTest");
        if (test != null)
            test.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Looks the entry up again by key and translates its current summary text.
                    translateText(findPreference("prefTest").getSummary().toString(), "de", "en");
                    return true;
                }

            });

        Preference support = getPreferenceManager().findPreference(
                "prefSupport");
        if (support != null)
            support.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Tries the app URI scheme first; when no app handles it, the thrown exception
                    // triggers the web URL. The fallback start itself is not guarded.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("fb://group/100000000000001")));
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.facebook.com/groups/100000000000001/")));
                    }
                    return true;
                }

            });

        // Reuses the same local for each support entry; each listener is attached before the
        // variable is reassigned.
        support = getPreferenceManager().findPreference("prefSupportNews");
        if (support != null)
            support.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("fb://page/100000000000002")));
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.facebook.com/ExamplePage-100000000000002/")));
                    }
                    return true;
                }

            });

        support = getPreferenceManager().findPreference("prefSupportTranslate");
        if (support != null)
            support.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL,
                            new String[]{"support@mail.example"});
                    emailIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            "Which language would you like to translate?\n\nSpanish\nSouthkorean\nSwedish\n\nOther languages are closed currently.");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                            "bxActions translation team");
                    emailIntent.setType("message/rfc822");
                    startActivity(Intent.createChooser(emailIntent,
                            "Please select your email app:"));
                    return true;
                }

            });

        Preference seeBix = getPreferenceManager().findPreference("prefSeeBix");
        if(seeBix !=null) {
            // Joins two string resources with a space into one summary.
            seeBix.setSummary(getString(R.string.pref_faq_see_sum) + " "
                    + getString(R.string.pref_unlock));
            seeBix.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, SettingsButtonUnlock.class);
                    startActivity(intent);

                    return true;
                }
            });
        }

        Preference sendLogs = getPreferenceManager().findPreference("prefSendLogs");

        if(sendLogs !=null) {
            sendLogs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    sendLogs();

                    return true;
                }
            });
        }


        // When not purchased, the purchase entry gets a three-part summary and opens a help page,
        // with start failures ignored. Otherwise it is removed from the faq category.
        if (!isPurchased()) {
            Preference purch = getPreferenceManager().findPreference(
                    "prefPurchase");
            if (purch != null) {
                purch.setSummary(getString(R.string.pref_faq_purch_sum) + " "
                        + getString(R.string.pref_faq_purch_play) + " "
                        + getString(R.string.pref_faq_purch_help));
                purch.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://support.google.com/googleplay/answer/1050566")));
                        } catch (Exception e) {
                        }
                        return true;
                    }

                });
            }
        } else {
            // The cast assumes the "faq" key maps to a CustomCategory; any other preference type
            // there would throw ClassCastException.
            CustomCategory faq = (CustomCategory) findPreference("faq");
            if (faq != null)
                if (findPreference("prefPurchase") != null)
                    faq.removePreference(findPreference("prefPurchase"));
        }


        Preference ava = getPreferenceManager().findPreference("prefAva");
        if (ava != null)
            ava.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // The market URI is tried first, and the web store page is used only when
                        // no activity handles it.
                        context.startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.talvovex.alpha")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        context.startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.talvovex.alpha")));
                    }
                    // Recorded after either launch path, so the flag is set even when the web
                    // fallback was used.
                    editor.putBoolean(promoKey, true);
                    editor.apply();
                    return true;
                }
            });

        // Runs last, after the content view exists.
        setupShareButtons();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.menu = menu;

        // The listener returns false, so the click is not consumed here and may still reach
        // onOptionsItemSelected, where id 0 falls to the super call.
        menu.add(0, 0, 0, "Help")
                .setIcon(android.R.drawable.ic_menu_help)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == 0) {
                            new HelpDialog(SettingsTips.this).show(true);
                        }
                        return false;
                    }
                }).setShowAsActionFlags(5);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this screen rather than going to a parent activity.
        if (id == android.R.id.home) {
            finish();
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume so no callbacks arrive while the screen is
        // paused.
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        // Values may have changed while paused, so every top-level entry and its nested entries
        // get their summary refreshed.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            updatePreferenceTree(getPreferenceScreen().getPreference(i));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Keys with no preference on this screen, such as promoKey, make findPreference return
        // null, and updateSummary then does nothing.
        updateSummary(findPreference(key));
    }

}
