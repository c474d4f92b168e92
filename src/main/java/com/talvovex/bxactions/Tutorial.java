/*
 * A full-screen onboarding activity that plays an intro animation and then walks the user through
 * granting usage access and turning on a remap service before it saves preference flags and
 * finishes. onCreate hides the intro views and pushes the permission cards off screen with 5 ms
 * animations, then posts animateIntro, which reveals the views one after another and enables the
 * button at the end. Releases on the button drive the flow: request a pending permission, finish
 * once everything is granted, swap the welcome view for the cards on the first step, or shake
 * whichever card is still missing. The switches open system settings and start a 200 ms poll of up
 * to 60 s that brings this activity back to front; onActivityResult and onDestroy cancel those
 * polls, and onResume re-syncs the switches and button through updateState.
 */
package com.talvovex.bxactions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import eula.EulaDialog;
import app.remap.RemapUtils;

public class Tutorial extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set to this in onCreate and again in onResume, before any timer or listener that reads it
     * can run.
     */
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Replaced in onCreate by 250 dp in pixels before any animation reads it. At density 3.0 that
     * is 750 px, so the icon starts 750 px above its place and bounces to 750 / 6 = 125 px below
     * it.
     */
    int shiftDistance = 100;
    /**
     * Smaller of the display width and height in pixels; cards start this plus 50 px to the right,
     * which puts them off screen in either orientation.
     */
    int screenMinSize;
    RelativeLayout welcomeLayout;
    TextView titleView = null;
    TextView subtitleView = null;
    TextView eulaView = null;
    TextView hintView;
    ImageView iconView = null;
    CardView cardUsage;
    CardView cardAccessibility;
    CardView cardThird;
    CardView cardFourth;
    Button nextButton;
    Switch usageSwitch;
    Switch accessibilitySwitch;
    /**
     * Built on the thread that creates the activity, so the runnables posted through it run on the
     * UI thread and may touch views.
     */
    final Handler handler = new Handler();
    /**
     * Chooses the button label in updateState and whether a release runs the welcome-to-cards
     * transition; it becomes false after that transition and is not set back to true outside
     * onCreate.
     */
    boolean firstStep = true;
    /**
     * Captured right after accessibility settings open, so the poll can tell a volume service that
     * was started there from one that was already running.
     */
    boolean volumeBeforeSettings;

    // Polls until usage access is granted, then brings the tutorial back to front
    CountDownTimer usageTimer = new CountDownTimer(60000, 200) {
        // Runs every 200 ms, about 300 checks over the 60 s. Cancelling right after relaunch
        // matters: without it every later tick would bring the activity to front again.
        public void onTick(long millisUntilFinished) {
            if (RemapUtils.hasUsageAccess(context)) {
                relaunch();
                usageTimer.cancel();
            }
        }
        // Reached only if the poll was never cancelled, so after 60 s the user is brought back
        // whether or not access was granted.
        public void onFinish() {
            relaunch();
        }
    };
    // Polls until a remap service is available, then brings the tutorial back to front
    CountDownTimer accessibilityTimer = new CountDownTimer(60000, 200) {
        // Bixby remap capability ends the polling, and volume remapping only when it was not yet
        // running as settings opened, since the switch listener opens them also with it running.
        public void onTick(long millisUntilFinished) {
            if (RemapUtils.isHybridServiceEnabled(context) || (!volumeBeforeSettings && RemapUtils.isVolServiceRunning(context))) {
                relaunch();
                accessibilityTimer.cancel();
            }
        }
        // Same 60 s fallback as the usage poll: the tutorial comes back even if no service was
        // enabled.
        public void onFinish() {
            relaunch();
        }
    };

    /**
     * Returns null when the package lookup throws, after printing the stack trace; onCreate reads
     * versionCode from the result.
     */
    private PackageInfo getOwnPackageInfo() {
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Targets this same activity with flags meant to bring the existing instance forward rather
     * than stack a fresh one. The switches and label are refreshed by onResume when it resumes,
     * not here.
     */
    public void relaunch() {
        Intent intent = new Intent(context, Tutorial.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivity(intent);
    }

    /**
     * Builds a new dialog on each call, so each tap on the EULA text shows a fresh one.
     */
    public void showEula() {
        EulaDialog eula = new EulaDialog(this);
        eula.show();
    }

    /**
     * Converts 14 dp to pixels, e.g. 28 px at density 2.0, and repeats it eight times because the
     * array holds an x and y radius for each of the four corners. A new drawable is made per call,
     * so callers do not share one.
     */
    public GradientDrawable createRoundedBackground(int color) {
        int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius });
        shape.setColor(color);

        return shape;
    }

    /**
     * True only when the permission is both needed and not granted; when it is not needed the
     * result is false whatever the grant state.
     */
    public boolean isPermissionPending() {

        boolean pending = false;

        if (!RemapUtils.isPermissionGranted(context)
                && RemapUtils.isPermissionNeeded(context))
            pending = true;

        return pending;
    }

    /**
     * 0 is the pressed look, sent on ACTION_DOWN; any other value gives the normal colour. Writing
     * default first does not change matching, since case 0 is still tested.
     */
    public void setNextButtonColor(int i) {

        switch (i) {
            default:
                nextButton.setBackground(createRoundedBackground(getColor(R.color.colMain)));
                break;

            case 0:
                nextButton.setBackground(createRoundedBackground(getColor(R.color.colMain_1)));
                break;

        }
    }

    /**
     * This only ever unchecks switches and never checks them.
     */
    public void updateState() {

        // Label tracks the step: continue while on the welcome view, done once the cards show.
        if (firstStep) {
            nextButton.setText(R.string.tut_continue);
        } else
            nextButton.setText(R.string.pref_tut_done);

        // Unchecking fires the change listener with false, which opens nothing, so this sync never
        // starts a settings round trip.
        if (!RemapUtils.hasUsageAccess(context)) {
            usageSwitch.setChecked(false);
        }
        // Either remap service keeps this switch on, matching the test the button uses to finish.
        if (!RemapUtils.isHybridServiceEnabled(context) &&
                    !RemapUtils.isVolServiceRunning(context)) {
            accessibilitySwitch.setChecked(false);
        }
    }

    /**
     * Each stage starts from the previous stage's end action. Timeline: 250 fade, 2050 bounce,
     * 300+350 grow, 300+650 subtitle, 150+450 scale, then button and EULA fades run side by side;
     * the button is enabled when the EULA fade ends at 5750 ms, about 6.25 s after onCreate
     * counting the 500 ms post.
     */
    public void animateIntro() {
        if (iconView != null && subtitleView != null) {
            iconView
                    .animate()
                    .alpha(1f)
                    .setDuration(250)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // The icon started shiftDistance above its place, so this drops it
                            // through its layout position to shiftDistance / 6 below it.
                            iconView
                                    .animate()
                                    .translationY(shiftDistance / 6)
                                    .setDuration(2050)
                                    .setInterpolator(new BounceInterpolator())
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Returns the icon to its layout position and grows it
                                            // to 1.1 from the 0.7 set in onCreate.
                                            iconView
                                                    .animate()
                                                    .setStartDelay(300)
                                                    .translationY(0)
                                                    .translationY(0)
                                                    .scaleX(1.1f)
                                                    .scaleY(1.1f)
                                                    .setDuration(350)
                                                    .setInterpolator(new OvershootInterpolator())
                                                    .withEndAction(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Slides the subtitle from -shiftDistance / 2 back
                                                            // to zero while fading it in.
                                                            subtitleView
                                                                    .animate()
                                                                    .setStartDelay(300)
                                                                    .alpha(1f)
                                                                    .translationX(0)
                                                                    .setDuration(650)
                                                                    .setInterpolator(new OvershootInterpolator())
                                                                    .withEndAction(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // Brings the subtitle from the 0.75 scale set in
                                                                            // onCreate back to full size.
                                                                            subtitleView
                                                                                    .animate()
                                                                                    .setStartDelay(150)
                                                                                    .scaleX(1f)
                                                                                    .scaleY(1f)
                                                                                    .setDuration(450)
                                                                                    .setInterpolator(new OvershootInterpolator())
                                                                                    .withEndAction(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            // Made visible before its fade because onCreate left
                                                                                            // it both INVISIBLE and at alpha 0; either alone
                                                                                            // would keep it hidden.
                                                                                            eulaView.setVisibility(View.VISIBLE);
                                                                                            // Not chained to the EULA fade, so both run at once;
                                                                                            // the button only becomes usable in the EULA fade's
                                                                                            // end action, 1250 ms after this point.
                                                                                            nextButton.animate()
                                                                                                    .setStartDelay(600)
                                                                                                    .alpha(1f)
                                                                                                    .setDuration(450)
                                                                                                    .setInterpolator(new DecelerateInterpolator());
                                                                                            eulaView.animate()
                                                                                                    .setStartDelay(900)
                                                                                                    .alpha(1f)
                                                                                                    .setDuration(350)
                                                                                                    .setInterpolator(new DecelerateInterpolator())
                                                                                                    .withEndAction(new Runnable() {
                                                                                                        @Override
                                                                                                        public void run() {
                                                                                                            // A disabled view does not pass touches to its
                                                                                                            // OnTouchListener, so the whole flow stays blocked
                                                                                                            // until here.
                                                                                                            nextButton.setEnabled(true);
                                                                                                        }
                                                                                                    });
                                                                                        }
                                                                                    });
                                                                }
                                                            });
                                                        }
                                                    });
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * Request code 1400 ties the result back to the usage poll in onActivityResult. The fallback
     * and the toast start nothing for a result, so on those paths only the poll's own cancel or
     * timeout ends it.
     */
    void openUsageAccessSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            startActivityForResult(intent, 1400);
        } catch (ActivityNotFoundException e) {
            // Fall back to the usage access screen component directly
            Intent intent = new Intent();
            // Explicit component of the settings app's usage access screen; NEW_TASK launches it
            // in its own task.
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$UsageAccessSettingsActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException exr) {
                Toast.makeText(context, "Please give bxActions access to app data in system settings!", Toast.LENGTH_LONG).show();
                exr.printStackTrace();
            }
        }
    }

    /**
     * Returning from settings stops the matching poll, so it cannot bring the activity forward
     * again afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1400) {
            usageTimer.cancel();
        } else if (requestCode == 1500) {
            accessibilityTimer.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, since window features cannot be requested once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.tut_1);

        iconView = findViewById(R.id.imageView2);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        // Hides the status bar and lets the layout extend beneath it while keeping the layout
        // stable when the bars change.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        prefs.registerOnSharedPreferenceChangeListener(this);

        context = this;

        // Example: a 1080 x 2220 display gives 1080, so each card starts 1130 px to the right of
        // its place.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        screenMinSize = width;
        if(width > height){
            screenMinSize = height;
        }
        shiftDistance = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());

        LinearLayout permission = (LinearLayout) findViewById(R.id.permission);
        hintView = (TextView) findViewById(R.id.hint);
        // A 5 ms animation acts as an instant move to the starting offset; the welcome-to-cards
        // step later brings the hint to -5 dp.
        hintView.animate()
                .translationY(-shiftDistance / 2)
                .setDuration(5)
                .setInterpolator(new OvershootInterpolator(0.8f));

        usageSwitch = (Switch) findViewById(R.id.switch1);
        accessibilitySwitch = (Switch) findViewById(R.id.switch2);

        cardUsage = (CardView) findViewById(R.id.card1);
        cardAccessibility = (CardView) findViewById(R.id.card2);
        cardThird = (CardView) findViewById(R.id.card3);
        cardFourth = (CardView) findViewById(R.id.card4);

        // Tapping anywhere on the card toggles the switch, which then runs the switch listener
        // below.
        cardUsage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    usageSwitch.setChecked(!usageSwitch.isChecked());
                }
            });
        // Acts only when turning on without access: shows the toast, then after 450 ms opens
        // settings and starts the poll. Turning it off does nothing, and the switch state is
        // corrected only by updateState.
        usageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked && !RemapUtils.hasUsageAccess(context)) {
                        Toast.makeText(context, getString(R.string.app_select) + " " + getString(R.string.app_name), Toast.LENGTH_LONG).show();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openUsageAccessSettings();
                                usageTimer.start();
                            }
                        }, 450);
                    }
                }
            });


        // Same whole-card toggle for the accessibility switch.
        cardAccessibility.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    accessibilitySwitch.setChecked(!accessibilitySwitch.isChecked());
                }
            });
        // Tests only the hybrid service, so settings also open while the volume service runs;
        // volumeBeforeSettings records that case for the poll.
        accessibilitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked && !RemapUtils.isHybridServiceEnabled(context)) {
                        Toast.makeText(context, getString(R.string.app_select) + " " +
                                getString(R.string.pref_access_bix), Toast.LENGTH_LONG).show();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent;

                                // Tries the custom installed-service intent first; if no activity
                                // resolves it, falls back to the standard accessibility settings
                                // screen. Request code 1500 cancels the accessibility poll on
                                // return.
                                intent = new Intent("com.samsung.accessibility.installed_service");
                                PackageManager packageManager = getPackageManager();
                                if (intent.resolveActivity(packageManager) == null) {
                                    intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                }
                                startActivityForResult(intent, 1500);
                                // Read before the poll starts, so every tick compares against the
                                // state at the moment settings opened.
                                volumeBeforeSettings = RemapUtils.isVolServiceRunning(context);
                                accessibilityTimer.start();
                            }
                        }, 450);
                    }
                }
            });

        firstStep = true;
        // Each card starts off screen to the right; the welcome-to-cards step slides them to zero
        // with 300 ms stagger.
        cardUsage.animate()
                .translationX(screenMinSize + 50)
                .setDuration(5)
                .setInterpolator(new OvershootInterpolator(0.8f));
        cardAccessibility.animate()
                .translationX(screenMinSize + 50)
                .setDuration(5)
                .setInterpolator(new OvershootInterpolator(0.8f));
        cardThird.animate()
                .translationX(screenMinSize + 50)
                .setDuration(5)
                .setInterpolator(new OvershootInterpolator(0.8f));
        cardFourth.animate()
                .translationX(screenMinSize + 50)
                .setDuration(5)
                .setInterpolator(new OvershootInterpolator(0.8f));

        welcomeLayout = (RelativeLayout) findViewById(R.id.welcome);
        titleView = (TextView) findViewById(R.id.textView1);
        // Sizes are in dp rather than sp, so the user's font scale does not change them.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45);
        TextView titleTwoView = (TextView) findViewById(R.id.textView3);
        titleTwoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45);
        subtitleView = (TextView) findViewById(R.id.textView2);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        eulaView = (TextView) findViewById(R.id.eula);
        // Starts at alpha 0 and INVISIBLE; animateIntro must undo both to show it.
        eulaView.animate()
                .alpha(0f)
                .setDuration(5);
        eulaView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        eulaView.setVisibility(View.INVISIBLE);
        eulaView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEula();
                }
            });

        // Turns the string's markers into underline tags, e.g. "Read the +u EULA -u now" becomes
        // "Read the <u>EULA</u> now". The spaces inside the markers are consumed, the outer ones
        // stay.
        String eulaText = getString(R.string.eula_hint).replace("+u ", "<u>").replace(" -u", "</u>");
        eulaView.setText(Html.fromHtml(eulaText, Html.FROM_HTML_MODE_LEGACY));

        PackageInfo pi = getOwnPackageInfo();
        // Writes a flag keyed by version code, e.g. "log_42" for version 42; apply saves it in the
        // background.
        prefsEditor.putBoolean("log_" + pi.versionCode, true);
        prefsEditor.apply();

        // Starting state for the subtitle: hidden, at 0.75 scale, half of shiftDistance to the
        // left.
        subtitleView.animate()
                .alpha(0f)
                .scaleY(0.75f)
                .scaleX(0.75f)
                .translationX(-shiftDistance / 2)
                .setDuration(5);
        // Starting state for the icon: hidden, at 0.7 scale, shiftDistance above its place.
        iconView.animate()
                .alpha(0f)
                .scaleY(0.7f)
                .scaleX(0.7f)
                .translationY(-shiftDistance)
                .setDuration(5);
        // Hidden and disabled until animateIntro ends, so no release can run the flow during the
        // intro.
        nextButton = (Button) findViewById(R.id.next);
        nextButton.animate()
                .alpha(0f)
                .setDuration(5);
        nextButton.setEnabled(false);

            // A touch listener rather than a click listener: ACTION_DOWN sets the pressed colour
            // and ACTION_UP runs the flow. The branches are checked in order, so a pending
            // permission comes first, then finishing, then the first step.
            nextButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    if (isPermissionPending()) {
                        // Only the permission request runs here; the flow moves on at a later
                        // release, once isPermissionPending is false.
                        RemapUtils.requestPermission(Tutorial.this, context);

                    } else if (RemapUtils.hasUsageAccess(context)
                            && (RemapUtils.isHybridServiceEnabled(context) ||
                            RemapUtils.isVolServiceRunning(context))) {

                        // Disabled before finishing so a quick second release cannot repeat the
                        // writes.
                        nextButton.setEnabled(false);

                        // Each remap preference is turned on only for the service that is actually
                        // active.
                        if (RemapUtils.isHybridServiceEnabled(context))
                            prefsEditor.putBoolean("prefRemapBixby", true);

                        if (RemapUtils.isVolServiceRunning(context))
                            prefsEditor.putBoolean("prefRemapVolume", true);

                        prefsEditor.putBoolean("tut_4", true);
                        prefsEditor.putBoolean("prefCompatTest", true);
                        // commit writes synchronously, so the flags are stored before finish ends
                        // the activity.
                        prefsEditor.commit();

                        finish();

                    } else if (firstStep) {

                        // Disabled for the whole transition and enabled again only when the last
                        // card lands.
                        nextButton.setEnabled(false);
                        firstStep = false;

                        // Drops the button 75 dp to make room for the cards.
                        final int smallShift = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());

                        // Start delay, duration and interpolator persist on a view's animator
                        // between animate() calls, so the 900 ms and 600 ms delays from the intro
                        // are reset to 0 here.
                        eulaView
                                .animate()
                                .setStartDelay(0)
                                .alpha(0f)
                                .setDuration(250)
                                .setInterpolator(new DecelerateInterpolator());
                        nextButton
                                .animate()
                                .setStartDelay(0)
                                .translationY(smallShift)
                                .setDuration(450)
                                .setInterpolator(new OvershootInterpolator(0.85f))
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        eulaView.setVisibility(View.INVISIBLE);

                                        // The welcome view slides left by shiftDistance and fades
                                        // out before the hint and cards appear.
                                        welcomeLayout
                                                .animate()
                                                .translationX(-shiftDistance)
                                                .alpha(0f)
                                                .setDuration(350)
                                                .setInterpolator(new AccelerateInterpolator())
                                                .withEndAction(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Shadows the outer 75 dp value; the hint moves from
                                                        // -shiftDistance / 2 to -5 dp.
                                                        final int smallShift = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                                                        hintView
                                                                .animate()
                                                                .setStartDelay(150)
                                                                .translationY(-smallShift)
                                                                .alpha(1f)
                                                                .setDuration(550)
                                                                .setInterpolator(new OvershootInterpolator(0.8f))
                                                                .withEndAction(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Cards start at 0, 300, 600 and 900 ms, each
                                                                        // lasting 650 ms, so the button is enabled about
                                                                        // 1550 ms after the hint lands.
                                                                        cardUsage.animate()
                                                                                .setStartDelay(0)
                                                                                .translationX(0)
                                                                                .alpha(1f)
                                                                                .setDuration(650)
                                                                                .setInterpolator(new OvershootInterpolator(0.8f));
                                                                        cardAccessibility.animate()
                                                                                .setStartDelay(300)
                                                                                .translationX(0)
                                                                                .alpha(1f)
                                                                                .setDuration(650)
                                                                                .setInterpolator(new OvershootInterpolator(0.8f));
                                                                        cardThird.animate()
                                                                                .setStartDelay(600)
                                                                                .translationX(0)
                                                                                .alpha(1f)
                                                                                .setDuration(650)
                                                                                .setInterpolator(new OvershootInterpolator(0.8f));
                                                                        cardFourth.animate()
                                                                                .setStartDelay(900)
                                                                                .translationX(0)
                                                                                .alpha(1f)
                                                                                .setDuration(650)
                                                                                .setInterpolator(new OvershootInterpolator(0.8f))
                                                                                .withEndAction(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        nextButton.setEnabled(true);
                                                                                    }
                                                                                });
                                                                    }
                                                                });

                                                    }
                                                });
                                    }
                                });
                    } else {
                        // Reached after the first step while a grant is still missing and no
                        // permission is pending; disabled until the shake ends.
                        nextButton.setEnabled(false);

                        // 2 dp shake amplitude, e.g. 4 px at density 2.0.
                        final int smallShift = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

                        // Shake the cards whose permission is still missing
                        if (!RemapUtils.hasUsageAccess(context) && !RemapUtils.isHybridServiceEnabled(context) &&
                                !RemapUtils.isVolServiceRunning(context)) {
                            // xBy() moves the card relative to where it is, and CycleInterpolator
                            // ends at zero progress, so the card finishes where it started. With 2
                            // cycles it swings twice in 300 ms.
                            cardUsage.animate()
                                    .setStartDelay(0)
                                    .xBy(-smallShift)
                                    .setInterpolator(new CycleInterpolator(2))
                                    .setDuration(300);
                            // Both grants missing: the second card shakes 450 ms after the first,
                            // and the button returns when that second shake ends.
                            cardAccessibility.animate()
                                    .setStartDelay(450)
                                    .xBy(-smallShift)
                                    .setInterpolator(new CycleInterpolator(2))
                                    .setDuration(300)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            nextButton.setEnabled(true);
                                        }
                                    });

                        } else if (!RemapUtils.hasUsageAccess(context)) {
                            // Usage access missing while a service is on: only the usage card
                            // shakes.
                            cardUsage.animate()
                                    .setStartDelay(0)
                                    .xBy(-smallShift)
                                    .setInterpolator(new CycleInterpolator(2))
                                    .setDuration(300)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            nextButton.setEnabled(true);
                                        }
                                    });

                        } else if (!RemapUtils.isHybridServiceEnabled(context) &&
                                !RemapUtils.isVolServiceRunning(context)) {
                            // Service missing while usage access is granted; with the two branches
                            // above, this covers each combination that can reach this branch.
                            cardAccessibility.animate()
                                    .setStartDelay(0)
                                    .xBy(-smallShift)
                                    .setInterpolator(new CycleInterpolator(2))
                                    .setDuration(300)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            nextButton.setEnabled(true);
                                        }
                                    });
                        }
                    }

                    // Runs after every release, so the label switches to done right after the
                    // first step clears firstStep.
                    updateState();
                    // Restores the normal colour set pressed on ACTION_DOWN.
                    setNextButtonColor(1);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setNextButtonColor(0);
                }
                // Consuming every event keeps the view from also treating the touch as a click.
                return true;
            }
        });

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                animateIntro();
            }
        };
        // The intro starts 500 ms after onCreate rather than at once.
        handler.postDelayed(runnable, 500);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops both polls so no tick can relaunch the activity after it is destroyed.
        usageTimer.cancel();
        accessibilityTimer.cancel();
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();

        prefs.registerOnSharedPreferenceChangeListener(this);

        // Corrects the switches after a return from settings, since the switch listeners only open
        // settings and never read the result.
        updateState();
        setNextButtonColor(1);

        context = this;

        // Only when the button is usable and every grant is in place, it gets a short shake one
        // second later as a cue to press it.
        if (nextButton.isEnabled() &&
                RemapUtils.hasUsageAccess(context) &&
                (RemapUtils.isHybridServiceEnabled(context) ||
                        RemapUtils.isVolServiceRunning(context))) {

            // Same 2 dp amplitude as the card shakes.
            final int smallShift = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
            nextButton
                    .animate()
                    .setStartDelay(1000)
                    .xBy(-smallShift)
                    .setInterpolator(new CycleInterpolator(2))
                    .setDuration(300);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
