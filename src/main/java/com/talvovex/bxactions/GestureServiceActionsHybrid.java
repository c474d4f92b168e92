/*
 * Turns presses of a hardware assistant button and of the volume keys into actions chosen in
 * shared preferences, running as an accessibility service. Button presses reach it in three ways:
 * a background thread reads filtered logcat output and posts key down/up calls, window events
 * reveal when the assistant app opens (startBlocking), and onKeyEvent delivers volume keys to
 * handleVolumeKey. handleBixbyKey and handleVolumeKey sort presses into single, double, long,
 * double-long and held "peek" gestures using Handler timers and shared timing fields, then pass an
 * action name and its preference key to performAction. performAction runs the action after
 * actionDelay on the main handler: global actions, app and shortcut launches, torch, ringer,
 * media, rotation, fullscreen and others. onCreate creates the system managers, wake locks,
 * broadcast receiver and worker threads, and onDestroy stops the loops and unregisters what
 * onCreate registered.
 */
package com.talvovex.bxactions;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.ImageView;
import android.widget.Toast;

import android.support.v4.app.ActivityCompat;
import app.remap.RemapUtils;
import com.talvovex.bxactions.activitytest.AppNew;
import com.talvovex.bxactions.activitytest.AppSecure;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.BufferOverflowException;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

/**
 * The same code runs both as this class and as GestureServiceActionsVol; isHybridService and
 * isVolumeService compare the runtime class name, and many methods branch on them to pick either
 * the assistant-button role or the volume-key role.
 */
public class GestureServiceActionsHybrid extends AccessibilityService implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {
    private static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Taken from this class's Java package, so the wake lock tags built in onCreate come out as
     * that package name followed by ":wake" and ":cpu".
     */
    public static final String packageName = GestureServiceActionsHybrid.class.getPackage().getName();
    /**
     * Built with no Looper argument on the thread that creates the service, the main thread, so
     * every delayed task and posted runnable in this class runs there one after another.
     */
    final Handler handler = new Handler();
    /**
     * Filled in onCreate from the display size and ordered so shortSide is never larger than
     * longSide, whatever the orientation at start; performDrawerSwipe reads them to place its
     * stroke.
     */
    int shortSide;
    int longSide;
    /**
     * Layout used when the 1x1 overlay window is added and when toggleImmersive refreshes that
     * window.
     */
    WindowManager.LayoutParams overlayParams;
    Process logcatProcess;
    KeyguardManager keyguardManager;
    WindowManager windowManager;
    NotificationManager notificationManager;
    Vibrator vibrator;
    AudioManager audioManager;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    PowerManager powerManager;
    CameraManager cameraManager;
    /**
     * Both wake locks are made non-reference-counted in onCreate, so repeated acquire(timeout)
     * calls do not stack and a single release frees the lock.
     */
    PowerManager.WakeLock screenWakeLock;
    PowerManager.WakeLock cpuWakeLock;
    //General
    Boolean logEnabled = Boolean.TRUE;
    /**
     * Foreground package of the last app that was not the assistant itself; it is appended to
     * per-app profile keys, so for a package "a.b" the single-press key becomes
     * "prefAct_custom_a.b".
     */
    String eventPackage = "";
    /**
     * Set while the proximity sensor reads near; performAction, handleBixbyKey, handleBixbyAltKey,
     * startBlocking and the volume branch of onKeyEvent all return early while it is true.
     */
    public boolean pocketCovered = false;
    /**
     * Set after a lone button release; if no assistant window shows up within 750 ms,
     * clearBixbyDisabledTask records prefBixbyIsDisabled as true, and handleAccessibilityEvent
     * clears the flag and the preference when the window does appear.
     */
    boolean bixbyDisablePending = false;
    /**
     * Both call flags follow the PHONE_STATE broadcast: ringing sets only callRinging, off-hook
     * sets only callActive, idle clears both.
     */
    public boolean callActive = false;
    public boolean callRinging = false;
    SensorManager sensorManager;
    Sensor proximitySensor;
    /**
     * Kept only by the volume service; while the camera package owns the active window, onKeyEvent
     * leaves volume keys alone.
     */
    public boolean cameraForeground = false;
    //Volume buttons
    String singlePressAction;
    String doublePressAction;
    String longPressAction;
    String doubleLongPressAction;
    /**
     * "VolUp" or "VolDown", plus "_custom_" and the package when a per-app volume profile is on;
     * the volume timer tasks prepend key names to it, as in "prefActLongPressVolDown".
     */
    String volumeKeySuffix = "";
    /**
     * Either empty or "_custom_" plus eventPackage, set anew on every button event and read by the
     * button's custom timer tasks to rebuild their preference keys.
     */
    String customProfileSuffix = "";
    String defaultVolumeAction = "";
    //Bixby button
    long lastUpTime = 0;
    long lastDownTime = 0;
    long eventTime = 0;
    /**
     * assistPending asks the USER_PRESENT handler to go home and run a web search after unlock,
     * assistantPending asks for a voice search; assistResetTask drops both after 10 seconds.
     */
    boolean assistPending = false;
    boolean assistantPending = false;
    /**
     * Set by the long-press and double-long-press tasks once their action has run, so the next
     * release can tell a completed hold from a short press and undo the action for peek.
     */
    boolean longPressActive = false;
    boolean doubleLongPressActive = false;
    ScreenEventReceiver screenEventReceiver;
    /**
     * Double-press time plus 200 ms, so the default 350 ms gives 550; the logcat wink logic uses
     * it to decide whether a detection is new or belongs to a press already being handled.
     */
    int doublePressWindow = 550;
    int screenEventState;
    String lastEventPackage = "";
    boolean logcatRunning = false;
    Thread logThread;
    InputStream logStream;
    Scanner logScanner;
    /**
     * Chosen by updateLogcatMode and read by logcatTask on every line to pick which set of text
     * patterns counts as a button event.
     */
    int logcatMode = 0;
    /**
     * Default home app package, or the fixed fallback when no single home app resolves; screen off
     * and on reset currentPackage to it.
     */
    String launcherPackage;
    Intent homeIntent;
    Intent closeDialogsIntent;
    boolean screenOn = true;
    boolean screenActive = true;
    UsageStatsManager usageStats;
    boolean monitorRunning = false;
    Thread monitorThread;
    /**
     * Foreground app and activity found by checkForegroundApp; launchLastApp builds an explicit
     * intent from the pair and clearImmersive compares the package with immersivePackage.
     */
    String currentPackage = "";
    String currentActivity = "";
    /**
     * Last foreground package that is not the launcher and has a launch intent.
     */
    String lastAppPackage = "";
    /**
     * Throttle for startBlocking: cleared on each accepted call and set again by blockResetTask
     * 650 ms later.
     */
    boolean blockingAllowed = true;
    ImageView overlayView = null;
    String immersivePackage = "";
    /**
     * Delay performAction waits before running an action; it is read when performAction posts, so
     * callers set it just before each call (0 for key handlers, 150 to 1000 ms in startBlocking).
     */
    int actionDelay = 150;
    boolean cameraStartEnabled = false;
    boolean torchOn = false;
    boolean zelloTalking = false;
    /**
     * Rotation locked by rotateScreen, or -1 when auto-rotation was last switched back on;
     * onForegroundPackage re-applies it through restoreRotation when the foreground app changes.
     */
    int savedRotation = -1;
    // Parts of the SearchManager method name and service name used for the voice assist launch
    String assistMethodSuffix = "sist";
    String assistMethodPrefix = "launch";
    String assistMethodMiddle = "As";
    String searchServiceName = "search";

    /**
     * Creation order matters: context must be set before any RemapUtils check or toast,
     * preferences before the wake lock and timing setup, and the receivers and threads last, once
     * every field they read exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

        // context stays null until this point; the monitor condition, updateLogcatMode and every
        // toast pass this field.
        context = this;
        // With a null handler the torch callback runs on this thread's Looper; it keeps torchOn
        // matched to the real torch state, even when another app switches the torch, so
        // toggleFlash flips the actual state.
        cameraManager.registerTorchCallback(torchCallback, null);
        //get prefs
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        prefsEditor = prefs.edit();
        boolean immersiveEnabled = prefs.getBoolean("prefMethodBlock", true);

        usageStats = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        //init wakelocks
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquiring this lock switch the screen on, and
        // ON_AFTER_RELEASE keeps it lit briefly after the timeout; toggleScreenOnOff and
        // acquireForAction rely on that.
        screenWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, packageName + ":wake");
        screenWakeLock.setReferenceCounted(false);
        // The partial lock keeps the CPU running with the screen off, so delayed tasks such as the
        // torch timeout, long-press timers and logcat-triggered key handling still fire.
        cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, packageName + ":cpu");
        cpuWakeLock.setReferenceCounted(false);

        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        // A display reporting 2220x1080 in landscape is swapped to shortSide 1080 and longSide
        // 2220, the same values portrait gives.
        display.getSize(point);
        shortSide = point.x;
        longSide = point.y;
        if (shortSide > longSide) {
            shortSide = longSide;
            longSide = point.x;
        }
        // Default 350 ms gives a 550 ms window; onSharedPreferenceChanged recomputes it when the
        // seek value changes.
        doublePressWindow = prefs.getInt("seekDoublePressTime", 350) + 200;

        //Create receiver for passive Bixby intercepting and other events
        screenEventReceiver = new ScreenEventReceiver();
        IntentFilter filterSE = new IntentFilter();
        filterSE.addAction(Intent.ACTION_SCREEN_OFF);
        filterSE.addAction(Intent.ACTION_SCREEN_ON);
        filterSE.addAction(Intent.ACTION_USER_PRESENT);
        filterSE.addAction("com.sec.android.app.camera.ACTION_CAMERA_START");
        filterSE.addAction(Intent.ACTION_MEDIA_BUTTON);
        filterSE.addAction("android.intent.action.PHONE_STATE");
        filterSE.addAction("android.media.VOLUME_CHANGED_ACTION");
        filterSE.addAction("com.talvovex.bxactions.singlepress");
        // Package updates carry a package: URI and match only a filter with that scheme, which the
        // actions above, carrying no data, would no longer match.
        IntentFilter filterPackage = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
        filterPackage.addDataScheme("package");
        // Registration errors are swallowed here, while onDestroy unregisters without a check.
        try {
            registerReceiver(screenEventReceiver, filterSE);
            registerReceiver(screenEventReceiver, filterPackage);
        } catch (Exception ignore) {
        }
        int longPressTime = prefs.getInt("seekLongPressTime", 750);
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        // When several home apps exist and none is default, resolution answers with the "android"
        // package; that answer is refused and the fixed fallback name stays.
        ResolveInfo res = getPackageManager().resolveActivity(startMain, 0);
        launcherPackage = "com.android.launcher";
        if (res != null && res.activityInfo != null && !res.activityInfo.packageName.equals("android")) {
            launcherPackage = res.activityInfo.packageName;
        }
        homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // Reused by goHome for every home jump; NEW_TASK is needed because the start comes from a
        // service, and REORDER_TO_FRONT brings an existing home task forward.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Broadcast by goHome and handleBixbyLaunch to dismiss system dialogs and panels that are
        // showing.
        closeDialogsIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        closeDialogsIntent.putExtra("reason", "recentapps");
        int swipeY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        Path path = new Path();
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            path.moveTo(0, swipeY);
            path.lineTo(400, swipeY);
        } else {
            path.moveTo(400, swipeY);
            path.lineTo(0, swipeY);
        }
        GestureDescription.Builder builder = new GestureDescription.Builder();
        builder.addStroke(new GestureDescription.StrokeDescription(path, 0, 1));

        GestureDescription gestureDescription = builder.build();
        // Registers or unregisters the proximity listener to match prefPocketDisable.
        updatePocketSensor();

        //Poll the foreground app at an interval
        if (isHybridService() && RemapUtils.isSpageInstalled(this) && (!RemapUtils.hasRemapPermissions(this) || RemapUtils.isBixbyVersion2000(context))) {
            monitorRunning = true;
            // The thread is held only in a local; it stops because onDestroy sets monitorRunning
            // to false and the loop reads that flag.
            Thread monitor = new Thread(keyguardMonitorTask);
            monitor.setPriority(Thread.MIN_PRIORITY);
            monitor.start();
        }

        // With remap permissions, RemapUtils.enableInputMethod is called before the logcat reader
        // starts.
        if (RemapUtils.hasRemapPermissions(context)) RemapUtils.enableInputMethod(context);
        // The mode is computed before the thread starts; logcatTask computes it again when it
        // begins.
        updateLogcatMode();
        startLogcatThread();
        onInitialized();
    }

    /**
     * Polling loop for the monitor thread: it posts checkForegroundApp to the main handler instead
     * of calling it, then sleeps 250 ms while unlocked (four checks a second) or 2000 ms while the
     * keyguard is up; an interrupt is only printed and the loop goes on while monitorRunning
     * holds.
     */
    Runnable keyguardMonitorTask = new Runnable() {
        @Override
        public void run() {
            while (monitorRunning) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkForegroundApp();
                    }
                });
                try {
                    if (!keyguardManager.inKeyguardRestrictedInputMode()) Thread.sleep(250);
                    else Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Sends Recents, then a second Recents 200 ms later once the first screen has had time to
     * open; handleBixbyKey and handleVolumeKey also call this when a held prefActionLast is
     * released in peek mode.
     */
    public void switchToLastApp() {
        performGlobalAction(GLOBAL_ACTION_RECENTS);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                performGlobalAction(GLOBAL_ACTION_RECENTS);
            }
        }, 200);
    }

    /**
     * Clearing the two run flags lets both loops end on their next check, and the interrupts cut
     * short a sleep or wait; the listeners, receiver, torch callback and overlay window added in
     * onCreate or later are removed afterward.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        monitorRunning = false;
        logcatRunning = false;
        if (logThread != null) {
            try {
                logThread.interrupt();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        if (monitorThread != null) {
            try {
                monitorThread.interrupt();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(screenEventReceiver);
        unregisterProximity();
        if (cameraManager != null) cameraManager.unregisterTorchCallback(torchCallback);
        if (overlayView != null && overlayView.isAttachedToWindow()) windowManager.removeView(overlayView);
    }

    /**
     * Only the torch on/off state is recorded; unavailability is passed to the base class without
     * changing torchOn.
     */
    CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            super.onTorchModeChanged(cameraId, enabled);
            torchOn = enabled;
        }

        @Override
        public void onTorchModeUnavailable(String cameraId) {
            super.onTorchModeUnavailable(cameraId);
        }
    };

    /**
     * Home is started through a PendingIntent, then system dialogs are closed and Back is sent; a
     * failed home start is printed and the other two steps still run.
     */
    public void goHome() {
        try {
            startIntentActivity(homeIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendBroadcast(closeDialogsIntent);
        performGlobalAction(GLOBAL_ACTION_BACK);
    }

    /**
     * Three attempts in turn: the exact activity recorded by checkForegroundApp, then the
     * package's launch intent, then goHome; a false result from startIntentActivity is turned into
     * an exception so it falls to the next attempt, and a null launch intent fails in the same
     * way.
     */
    public void launchLastApp() {
        try {
            Intent launchApp = new Intent();
            launchApp.setComponent(new ComponentName(currentPackage, currentActivity));
            launchApp.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            if (!startIntentActivity(launchApp)) throw new ActivityNotFoundException();
        } catch (Exception e) {
            try {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(currentPackage);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                if (!startIntentActivity(launchIntent)) throw new ActivityNotFoundException();
            } catch (Exception e2) {
                goHome();
            }
        }
    }

    /**
     * Builds the 1x1 window whose only use is to carry system UI visibility flags for
     * toggleImmersive; it starts hidden, is added only when overlay drawing is allowed, and
     * otherwise the overlay settings screen is opened, with true answered in both cases.
     */
    public boolean addOverlayView() {
        overlayView = new ImageView(this);
        if (sdkVersion >= Build.VERSION_CODES.O) {
            overlayParams = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        } else
            overlayParams = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        overlayParams.gravity = Gravity.RIGHT | Gravity.TOP;
        overlayView.setVisibility(View.GONE);
        if (canDrawOverlays()) {
            windowManager.addView(overlayView, overlayParams);
        } else requestOverlayPermissionIntent();
        return true;
    }

    /**
     * Removes the listener from the proximity sensor only; a device without one has nothing to
     * remove.
     */
    public void unregisterProximity() {
        if (proximitySensor != null) sensorManager.unregisterListener(this, proximitySensor);
    }

    /**
     * Starts the logcat reader only outside the volume service, only when remap permissions exist,
     * and only when the run flag is clear, so at most one reader runs; an older thread object is
     * interrupted first.
     */
    public void startLogcatThread() {
        if (!isVolumeService() && !logcatRunning && RemapUtils.hasRemapPermissions(this)) {
            logcatRunning = true;
            if (logThread != null) {
                try {
                    logThread.interrupt();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            logThread = new Thread(logcatTask);
            logThread.setPriority(Thread.MIN_PRIORITY);
            logThread.start();
        }
    }

    /**
     * Actions that bring a screen or panel forward; when such an action is held in peek mode, its
     * release sends Back to close what it opened.
     */
    public boolean isLaunchAction(String action) {
        return action.equals("prefActionApp") || action.equals("prefActionShortcut") || action.equals("prefActionNow") || action.equals("prefActionAssist") || action.equals("prefActionAssistExtra") || action.equals("prefActionPower") || action.equals("prefActionNotif") || action.equals("prefActionSet") || action.equals("prefActionLast");
    }

    /**
     * Unlocked with a per-app volume profile, only that app's up/down flags count; unlocked
     * without one, the global unlock flags; locked, only the global lock flags. updateServiceInfo
     * uses the answer to decide whether to request key filtering.
     */
    public boolean isVolumeRemapEnabled() {
        String customDownUnlockString = "prefVolDownUnlock_custom_" + eventPackage + "Enabled";
        String customUpUnlockString = "prefVolUpUnlock_custom_" + eventPackage + "Enabled";
        if (!isKeyguardLocked() && isVolumeCustomEnabled())
            return prefs.getBoolean(customUpUnlockString, false) || prefs.getBoolean(customDownUnlockString, false);
        else if (!isKeyguardLocked() && (prefs.getBoolean("prefVolDownUnlockEnabled", false) || prefs.getBoolean("prefVolUpUnlockEnabled", false)))
            return true;
        else
            return isKeyguardLocked() && (prefs.getBoolean("prefVolDownLockEnabled", false) || prefs.getBoolean("prefVolUpLockEnabled", false));
    }

    /**
     * Media sessions can only be listed for an enabled notification listener, so without
     * NotificationObserverBx running the listener settings screen opens with a hint; otherwise
     * pickActiveController picks the session to skip.
     */
    public void skipNextTrack() {
        if (!RemapUtils.isNotificationObserverRunning(context)) {
            startIntentActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            Toast.makeText(context, getString(R.string.pref_activate_permission), Toast.LENGTH_LONG).show();
        } else {
            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            List<MediaController> active = mediaSessionManager.getActiveSessions(new ComponentName(getPackageName(), NotificationObserverBx.class.getName()));
            MediaController controller = pickActiveController(active);
            if (controller != null) controller.getTransportControls().skipToNext();
        }
    }

    public void skipPreviousTrack() {
        if (!RemapUtils.isNotificationObserverRunning(context)) {
            startIntentActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            Toast.makeText(context, getString(R.string.pref_activate_permission), Toast.LENGTH_LONG).show();
        } else {
            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            List<MediaController> active = mediaSessionManager.getActiveSessions(new ComponentName(getPackageName(), NotificationObserverBx.class.getName()));
            MediaController controller = pickActiveController(active);
            if (controller != null) controller.getTransportControls().skipToPrevious();
        }
    }

    /**
     * An empty list gives null, and the three media methods skip the transport call in that case.
     */
    private MediaController pickActiveController(List<MediaController> controllers) {
        // Return the first media controller that has a playback state. If none, return the first one listed.
        for (int i = 0; i < controllers.size(); i++) {
            MediaController controller = controllers.get(i);
            if (controller != null && controller.getPlaybackState() != null) {
                Log.i("meditest", "getActiveController " + controller.getPlaybackState().getState());
                return controller;
            }
        }
        // fall-through: return first item if any
        if (controllers.size() > 0) return controllers.get(0);
        else return null;
    }

    /**
     * Only a session reporting STATE_PLAYING is paused; every other state, and a session with no
     * state, is told to play.
     */
    public void togglePlayPause() {
        if (!RemapUtils.isNotificationObserverRunning(context)) {
            startIntentActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            Toast.makeText(context, getString(R.string.pref_activate_permission), Toast.LENGTH_LONG).show();
        } else {
            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            List<MediaController> active = mediaSessionManager.getActiveSessions(new ComponentName(getPackageName(), NotificationObserverBx.class.getName()));
            MediaController controller = pickActiveController(active);

            if (controller != null) {
                MediaController.TransportControls controls = controller.getTransportControls();
                PlaybackState playbackState = controller.getPlaybackState();
                if (playbackState != null && playbackState.getState() == PlaybackState.STATE_PLAYING)
                    controls.pause();
                else controls.play();
            }
        }
    }

    /**
     * Passes through silent before setting vibrate; if changing the ringer mode is refused and
     * notification policy access is missing, the access prompt opens.
     */
    private void resetRingerVibrate() {
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        } catch (SecurityException ignored) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) showPolicyAccessPrompt();
        }
    }

    /**
     * The task name comes from prefKey plus "TaskerTask"; blocked access opens Tasker's external
     * access settings with a hint, OK sends the task broadcast, and any other status does nothing.
     */
    public void runTasker(String prefKey) {
        String taskName = prefs.getString(prefKey + "TaskerTask", "");
        if (TaskerIntent.testStatus(this).equals(TaskerIntent.Status.AccessBlocked)) {
            Intent accessIntent = TaskerIntent.getExternalAccessPrefsIntent();
            startIntentActivity(accessIntent);
            Toast.makeText(this, getString(R.string.pref_tasker_access), Toast.LENGTH_LONG).show();
        } else if (TaskerIntent.testStatus(this).equals(TaskerIntent.Status.OK)) {
            Intent broadTaskerIntent = new TaskerIntent(taskName);
            sendBroadcast(broadTaskerIntent);
        }
    }

    /**
     * With secure settings access, fullscreen is toggled through policy_control for all apps.
     * immersivePackage records the app it was meant for, so clearImmersive can undo it when
     * that app leaves.
     */
    public void toggleImmersive(boolean fromApp) {
        if (RemapUtils.hasCallingPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
            String immersiveMode = Settings.Global.getString(getContentResolver(), "policy_control");
            // The global setting is read fresh each time, so a full-immersive value set from
            // elsewhere is also switched off here.
            if (immersiveMode != null && immersiveMode.contains("immersive.full=*")) {
                Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=");
            } else {
                Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=*");
                if (fromApp) immersivePackage = currentPackage;
                else immersivePackage = "";
            }
        } else {
            // The overlay is created lazily on first use without secure settings access; it is
            // visible only while fullscreen is on, so isShown serves as the current state.
            if (overlayView == null) addOverlayView();
            if (overlayView.isShown()) {
                immersivePackage = "";
                overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                overlayView.setVisibility(View.GONE);
            } else {
                if (fromApp) immersivePackage = currentPackage;
                else immersivePackage = "";
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                // Re-applying the layout makes the window pick up the new system UI flags; a view
                // that was never attached is skipped.
                if (overlayView.isAttachedToWindow())
                    windowManager.updateViewLayout(overlayView, overlayParams);
            }
        }
    }

    /**
     * Every back-facing camera with a flash unit is switched, not only the first. Turning on
     * restarts a 300000 ms (5 minute) auto-off timer and holds the CPU lock for 325000 ms, 25
     * seconds longer, so the off task can run with the screen off; turning off cancels the timer
     * and releases the lock.
     */
    public void setTorch(boolean enabled) {
        if (cameraManager == null) {
            cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            // The manager is looked up again, and the torch callback registered again, only when
            // the field is null.
            cameraManager.registerTorchCallback(torchCallback, null);
        }
        try {
            String[] cameraIdList =
                    cameraManager.getCameraIdList();
            if (cameraIdList != null) {
                for (String id : cameraIdList) {
                    CameraCharacteristics cameraCharacteristics =
                            cameraManager.getCameraCharacteristics(id);
                    if (cameraCharacteristics != null) {
                        int lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                        boolean flashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        if (flashAvailable && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                            try {
                                cameraManager.setTorchMode(id, enabled);
                                if (enabled) {
                                    handler.removeCallbacks(torchOffTask);
                                    handler.postDelayed(torchOffTask, 300000);
                                    cpuWakeLock.acquire(325000);
                                } else {
                                    handler.removeCallbacks(torchOffTask);
                                    if (cpuWakeLock.isHeld()) cpuWakeLock.release();
                                }
                            } catch (CameraAccessException | IllegalArgumentException ignored) {
                            }
                        }
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Auto-off for the strong flash: from Android S the torch path was used, below it the legacy
     * camera was, so each is turned off the way it was turned on.
     */
    Runnable flashOffTask = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setTorch(false);
            } else {
                setCameraFlash(true);
            }
        }
    };

    /**
     * Posted by setTorch when the torch goes on and cancelled when it goes off.
     */
    Runnable torchOffTask = new Runnable() {
        @Override
        public void run() {
            setTorch(false);
        }
    };

    /**
     * Legacy camera flash. turnOff, or a flash already lit, releases the camera; otherwise the
     * flash is lit through a preview on a dummy texture. The camera stays held until it is
     * released, and any failure, or a camera with no torch, on or auto flash mode, releases it.
     */
    public void setCameraFlash(boolean turnOff) {
        try {
            if (cameraDevice == null) cameraDevice = Camera.open();
            Camera.Parameters cameraParameters =
                    cameraDevice.getParameters();
            if (cameraParameters != null) {
                // A flash already set to any mode other than off is treated as a request to switch
                // off, so a second strong-flash press acts as a toggle; a null flash mode ends in
                // the catch, which releases the camera.
                if (turnOff || !cameraParameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    cameraDevice.setParameters(cameraParameters);
                    cameraDevice.stopPreview();
                    cameraDevice.release();
                    cameraDevice = null;
                    handler.removeCallbacks(flashOffTask);
                    if (cpuWakeLock.isHeld()) cpuWakeLock.release();
                } else {
                    List<String> supportedFlashModes = cameraParameters.getSupportedFlashModes();
                    if (supportedFlashModes != null) {
                        // Torch mode is preferred, then on, then auto; a camera offering none of
                        // them is released at once and nothing lights.
                        if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        else if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON))
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        else if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO))
                            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        else {
                            cameraDevice.release();
                            cameraDevice = null;
                            return;
                        }
                        SurfaceTexture mPreviewTexture = new SurfaceTexture(1);
                        cameraDevice.setPreviewTexture(mPreviewTexture);
                        cameraDevice.setParameters(cameraParameters);
                        cameraDevice.startPreview();
                        // The legacy flash gets the same 5 minute auto-off and 325 second CPU lock
                        // as setTorch.
                        handler.removeCallbacks(flashOffTask);
                        handler.postDelayed(flashOffTask, 300000);
                        cpuWakeLock.acquire(325000);
                    } else {
                        cameraDevice.release();
                        cameraDevice = null;
                    }
                }
            } else if (cameraDevice != null) {
                cameraDevice.release();
                cameraDevice = null;
            }
        } catch (Exception e) {
            if (cameraDevice != null) {
                cameraDevice.release();
                cameraDevice = null;
            }
        }
    }

    /**
     * Depends on torchOn staying current through torchCallback; before the first callback it is
     * false, so the first toggle turns the torch on.
     */
    public void toggleFlash() {
        setTorch(!torchOn);
    }

    /**
     * Needs secure settings access. With auto-rotation on (also assumed when the setting is
     * missing), it locks to portrait for "port", landscape for "land", or the current rotation for
     * anything else such as "auto", records savedRotation and buzzes 60 ms; with auto-rotation off
     * it turns it back on, clears savedRotation and buzzes 180 ms.
     */
    public void rotateScreen(String rotation) {
        if (RemapUtils.hasCallingPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
            WindowManager wind = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int current = wind.getDefaultDisplay().getRotation();
            int mode = current;
            if (rotation.equals("port")) mode = Surface.ROTATION_0;
            else if (rotation.equals("land")) mode = Surface.ROTATION_90;
            if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 1) {
                Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, mode);
                Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                savedRotation = mode;
                if (vibrator != null) vibrator.vibrate(60);
            } else {
                Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                savedRotation = -1;
                if (vibrator != null) vibrator.vibrate(180);
            }
        } else {
            Toast.makeText(context, "Please grant permission over PC", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Normal becomes vibrate and any other mode, silent included, becomes normal; a refused change
     * opens the policy access prompt when access is missing.
     */
    private void toggleRingerVibrate() {
        int ringerMode = audioManager.getRingerMode();
        try {
            switch (ringerMode) {
                case AudioManager.RINGER_MODE_NORMAL:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    break;
                default:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        } catch (SecurityException ignored) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) showPolicyAccessPrompt();
        }
    }

    /**
     * Without notification policy access only the prompt is shown. When any filter other than ALL
     * is active, ALL is restored with a 180 ms buzz; otherwise prefDndMode picks the filter: "1"
     * none, "2" alarms, "3" or any other value priority, announced by a two-pulse vibration.
     */
    public void toggleDoNotDisturb() {
        if (!notificationManager.isNotificationPolicyAccessGranted()) showPolicyAccessPrompt();
        else {
            if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                if (vibrator != null) vibrator.vibrate(180);
            } else {
                String dndModePref = prefs.getString("prefDndMode", "3");
                int filterType = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
                if (dndModePref.equals("1")) filterType = NotificationManager.INTERRUPTION_FILTER_NONE;
                else if (dndModePref.equals("2"))
                    filterType = NotificationManager.INTERRUPTION_FILTER_ALARMS;
                else if (dndModePref.equals("3"))
                    filterType = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
                long[] pattern = {0, 70, 170, 70};
                if (vibrator != null) vibrator.vibrate(pattern, -1);
                notificationManager.setInterruptionFilter(filterType);
            }
        }
    }

    /**
     * dir 1 raises and 0 lowers the current stream, while any other value does nothing; the repeat
     * tasks pass playSound false so a held key steps silently with only the volume panel shown.
     */
    public void adjustVolume(int dir, boolean playSound) {
        int volumeFlags = AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND;
        if (!playSound) {
            volumeFlags = AudioManager.FLAG_SHOW_UI;
        }
        if (dir == 1) {
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE, volumeFlags);
        } else if (dir == 0) {
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER, volumeFlags);
        }
    }

    /**
     * Needs secure settings access and does nothing without it; a missing setting reads as 0, so
     * the first call turns heads-up notifications on.
     */
    public void toggleHeadsUp() {
        if (RemapUtils.hasCallingPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
            if (Settings.Global.getInt(getContentResolver(), "heads_up_notifications_enabled", 0) == 1) {
                Settings.Global.putInt(getContentResolver(), "heads_up_notifications_enabled", 0);
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.perf_heads_off), Toast.LENGTH_SHORT).show();
            } else {
                Settings.Global.putInt(getContentResolver(), "heads_up_notifications_enabled", 1);
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.pref_heads_on), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * From Android P the accessibility screenshot action is used; below it the WindowHelper
     * activity is started and storage write permission is required. With Bixby 2000 and the agent
     * enabled, either path waits 1000 ms first.
     */
    public void takeScreenshot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (RemapUtils.isBixbyVersion2000(context) && RemapUtils.isBixbyAgentEnabled(context)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performGlobalAction(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT);
                    }
                }, 1000);
            } else
                performGlobalAction(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT);
        } else {
            if (RemapUtils.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                if (RemapUtils.isBixbyVersion2000(context) && RemapUtils.isBixbyAgentEnabled(context)) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent launchShot = new Intent(context, WindowHelper.class);
                            launchShot.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startIntentActivity(launchShot);
                        }
                    }, 1000);
                } else {
                    Intent launchShot = new Intent(this, WindowHelper.class);
                    launchShot.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startIntentActivity(launchShot);
                }
            } else
                Toast.makeText(context, "Please select action again and grant permission!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads a stored flag only; this class never writes it.
     */
    public boolean isBixby2Installed() {
        return prefs.getBoolean("bixby2Installed", false);
    }

    /**
     * Answers false when canButtonDisabled or prefBixbyIsDisabled is set, when the Spage package
     * is in any of the three disabled states, or when it is not installed; the key handlers run
     * their single-press action only when this is false.
     */
    public boolean isSpageEnabled() {
        if (!prefs.getBoolean("canButtonDisabled", false) && !prefs.getBoolean("prefBixbyIsDisabled", false)) {
            int result = 0;
            try {
                int state_app = getPackageManager().getApplicationEnabledSetting(RemapUtils.spagePackage);
                // Each disabled state ORs a 1 into result, so a package in any one of them ends
                // the check with false.
                result |= state_app == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ? 1 : 0;
                result |= state_app == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER ? 1 : 0;
                result |= state_app == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED ? 1 : 0;
                if (result != 0) return false;
            } catch (IllegalArgumentException e) {
            }

            ApplicationInfo spageInfo = null;
            try {
                spageInfo = getPackageManager().getApplicationInfo(RemapUtils.spagePackage, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            return spageInfo != null;
        }
        return false;
    }

    /**
     * Two ways to judge the screen: without canRemap and with Bixby 2000 or without remap
     * permissions, the screenActive flag kept by the receiver is used; otherwise
     * PowerManager.isInteractive. An off screen is woken by holding the waking lock for 500 ms, an
     * on screen is locked by the global lock action.
     */
    public void toggleScreenOnOff() {
        if (!RemapUtils.canRemap(context) && (RemapUtils.isBixbyVersion2000(context) || !RemapUtils.hasRemapPermissions(context))) {
            if (!screenActive) {
                screenWakeLock.acquire(500);
                screenActive = true;
            } else
                performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
        } else {
            if (!powerManager.isInteractive()) {
                screenWakeLock.acquire(500);
                screenOn = true;
            } else
                performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
        }
    }

    /**
     * The SearchManager method taking a Bundle is looked up by reflection under the name joined
     * from the three assistMethod fields; a missing method or a failed call falls back to
     * launchWebSearch.
     */
    public void launchVoiceSearch() {
        Object searchManager = getSystemService(searchServiceName);
        String mthName0 = assistMethodPrefix;
        String mthName1 = assistMethodMiddle;
        String mthName2 = assistMethodSuffix;
        Method method = findMethod(SearchManager.class, mthName0 + mthName1 + mthName2, Bundle.class);
        if (method == null) {
            launchWebSearch();
            return;
        }

        try {
            method.invoke(searchManager, new Bundle());
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            launchWebSearch();
        }
    }

    /**
     * Looks up public methods only, including inherited ones; a null class or a missing method
     * gives null rather than an exception.
     */
    public static Method findMethod(Class<?> base, String methodName, Class<?>... mParameterTypes) {
        if (base == null)
            return null;
        try {
            return base.getMethod(methodName, mParameterTypes);
        } catch (NoSuchMethodException ignored) {
        }
        return null;
    }

    /**
     * On the launcher, swipes up at the middle of the short side from 85% of the long side for 250
     * dp over 250 ms; with shortSide 1080, longSide 2220 and density 3 the stroke runs from (540,
     * 1887) to (540, 1137). In any other app it goes home instead.
     */
    public void performDrawerSwipe() {
        if (currentPackage.equals(launcherPackage)) {
            int startY = (int) (longSide * .85f);
            int endX = shortSide / 2;
            float dp = 250f;
            Path path = new Path();
            int yPos = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());

            path.moveTo(endX, startY);
            path.lineTo(endX, startY - yPos);
            GestureDescription.Builder builder = new GestureDescription.Builder();
            builder.addStroke(new GestureDescription.StrokeDescription(path, 0, 250));
            dispatchSwipe(builder.build());
        } else {
            goHome();

        }
    }

    /**
     * Reads usage events from the last hour and keeps the last MOVE_TO_FOREGROUND package and
     * class; with no such events both stay empty. A change is recorded, and fullscreen possibly
     * undone, only when the new package is not the assistant, so the app underneath stays current
     * while the assistant shows.
     */
    public void checkForegroundApp() {
        if (usageStats == null) return;
        String currentApp = "";
        String currentActivity = "";
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, -1);
        Calendar now = Calendar.getInstance();
        UsageEvents usageEvents = usageStats.queryEvents(calendar.getTimeInMillis(), now.getTimeInMillis());
        UsageEvents.Event event = new UsageEvents.Event();
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                currentApp = event.getPackageName();
                currentActivity = event.getClassName();
            }
        }
        if ((!currentApp.equals(currentPackage) || !currentActivity.equals(this.currentActivity)) && !isBixbyPackage(currentApp)) {
            currentPackage = currentApp;
            this.currentActivity = currentActivity;
            clearImmersive();
        }
        // lastAppPackage follows only apps other than the launcher that have a launch intent.
        if (!currentApp.equals(launcherPackage) && !currentApp.equals(lastAppPackage) && getPackageManager().getLaunchIntentForPackage(currentApp) != null)
            lastAppPackage = currentApp;
    }

    /**
     * Works only when the "any_screen_enabled" system setting is 1; the one-handed service is
     * started with the home-key extras, and moveDown adds MoveDown. A refused start shows a toast,
     * as does a disabled setting.
     */
    public void launchOneHandMode(boolean moveDown) {
        if (Settings.System.getInt(getContentResolver(), "any_screen_enabled", 0) == 1) {
            Intent oneHandIntent = new Intent("com.samsung.action.EASYONEHAND_SERVICE").setComponent(new ComponentName("com.sec.android.easyonehand", "com.sec.android.easyonehand.EasyOneHandService"));
            putHomeExtras(oneHandIntent, moveDown);
            try {
                startService(oneHandIntent);
            } catch (Exception e) {
                Toast.makeText(context, "Launching one handed mode is not allowed on this device unfortunately!", Toast.LENGTH_LONG).show();
            }
        } else
            Toast.makeText(context, getString(R.string.pref_tool_onehand_enable), Toast.LENGTH_LONG).show();
    }

    /**
     * Sends the app's own action broadcast with an Action extra of "markLastRead"; it is sent only
     * while the notification observer runs and the screen is on, and the two methods below follow
     * the same rule with their own Action values.
     */
    private void markLastRead() {
        if (RemapUtils.isNotificationObserverRunning(context) && screenOn) {
            Intent notifIntent = new Intent("com.talvovex.bxactions");
            notifIntent.putExtra("Action", "markLastRead");
            sendBroadcast(notifIntent);
        } else
            Toast.makeText(context, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
    }

    private void clearAllNotifications() {
        if (RemapUtils.isNotificationObserverRunning(context) && screenOn) {
            Intent notifIntent = new Intent("com.talvovex.bxactions");
            notifIntent.putExtra("Action", "clearAll");
            sendBroadcast(notifIntent);
        } else
            Toast.makeText(context, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
    }

    private void cancelAllMarks() {
        if (RemapUtils.isNotificationObserverRunning(context) && screenOn) {
            Intent notifIntent = new Intent("com.talvovex.bxactions");
            notifIntent.putExtra("Action", "cancelAllMark");
            sendBroadcast(notifIntent);
        } else
            Toast.makeText(context, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
    }

    /**
     * Entry point for every action. Nothing runs while pocketCovered is set; actions that bring up
     * a screen get a one-second screen wake lock at once, and the action runs after actionDelay,
     * read now, on the main handler.
     */
    public void performAction(String actionPressed, String prefKey) {
        if (pocketCovered) return;
        acquireForAction(actionPressed);
        handler.postDelayed(new Runnable() {
            public void run() {
                // A ringing call takes priority in the hybrid service: with prefAcceptCall set,
                // any remapped press answers the call and the chosen action is skipped.
                if (callRinging && prefs.getBoolean("prefAcceptCall", false) && isHybridService()) {
                    answerCall();
                    return;
                }
                if (actionPressed.equals("prefActionDisable")) return;
                if (actionPressed.equals("prefActionHome")) performGlobalAction(GLOBAL_ACTION_HOME);
                else if (actionPressed.equals("prefActionBack"))
                    performGlobalAction(GLOBAL_ACTION_BACK);
                else if (actionPressed.equals("prefActionCam")) openCamera();
                else if (actionPressed.equals("prefActionCameraShutter")) {
                    // Locked and not already in a camera app, the secure camera opens; otherwise
                    // MyApp.sendKeyEvent is handed KEYCODE_CAMERA.
                    if (isKeyguardLocked() && !eventPackage.contains("android.app.camera") && !eventPackage.contains("com.android.camera")) {
                        openCamera();
                    } else {
                        MyApp.sendKeyEvent(context, KeyEvent.KEYCODE_CAMERA);
                    }
                } else if (actionPressed.equals("prefActionApp")) launchSavedApp(prefKey);
                else if (actionPressed.equals("prefActionShortcut")) launchSavedShortcut(prefKey);
                else if (actionPressed.equals("prefActionAssist")) {
                    // Locked, the web search waits for unlock through assistPending, which the
                    // USER_PRESENT handler reads; assistResetTask drops the request if no unlock
                    // comes within 10 seconds.
                    if (isKeyguardLocked()) {
                        assistPending = true;
                        handler.removeCallbacks(assistResetTask);
                        handler.postDelayed(assistResetTask, 10000);
                    } else launchWebSearch();
                } else if (actionPressed.equals("prefActionAssistExtra")) launchVoiceSearch();
                else if (actionPressed.equals("prefActionAssistLock")) launchVoiceCommand();
                else if (actionPressed.equals("prefActionNow"))
                    RemapUtils.openGoogleSearch(context);
                else if (actionPressed.equals("prefActionTask"))
                    performGlobalAction(GLOBAL_ACTION_RECENTS);
                else if (actionPressed.equals("prefActionPower"))
                    performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
                else if (actionPressed.equals("prefActionNotif"))
                    performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                else if (actionPressed.equals("prefActionSet"))
                    performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
                else if (actionPressed.equals("prefActionSplit"))
                    performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
                else if (actionPressed.equals("prefActionLast")) switchToLastApp();
                else if (actionPressed.equals("prefActionSilent")) toggleDoNotDisturb();
                else if (actionPressed.equals("prefActionFlash")) toggleFlash();
                else if (actionPressed.equals("prefActionFlashStrong")) {
                    // Needs the camera permission; from Android S the torch path serves the strong
                    // flash too, below it the legacy camera flash is used.
                    if (RemapUtils.hasPermission(context, "android.permission.CAMERA")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) toggleFlash();
                        else setCameraFlash(false);
                    } else
                        Toast.makeText(context, "Please select action again and grant permission!", Toast.LENGTH_LONG).show();
                } else if (actionPressed.equals("prefActionFullscreen")) toggleImmersive(false);
                else if (actionPressed.equals("prefActionFullscreenCurrent")) toggleImmersive(true);
                else if (actionPressed.equals("prefActionRinger")) cycleRingerMode();
                else if (actionPressed.equals("prefActionRingerVibrate")) resetRingerVibrate();
                else if (actionPressed.equals("prefActionRingerSound")) resetRingerNormal();
                else if (actionPressed.equals("prefActionDrawer")) performDrawerSwipe();
                else if (actionPressed.equals("prefActionRotate")) rotateScreen("auto");
                else if (actionPressed.equals("prefActionRotateLand")) rotateScreen("land");
                else if (actionPressed.equals("prefActionRotatePort")) rotateScreen("port");
                else if (actionPressed.equals("prefActionDialer")) openDialer();
                else if (actionPressed.equals("prefActionPlay")) togglePlayPause();
                else if (actionPressed.equals("prefActionMusicNext")) skipNextTrack();
                else if (actionPressed.equals("prefActionMusicPrev")) skipPreviousTrack();
                else if (actionPressed.equals("prefActionScreen")) takeScreenshot();
                else if (actionPressed.equals("prefActionTasker")) runTasker(prefKey);
                else if (actionPressed.equals("prefActionScreenRoot")) sendSysRqKeyRoot();
                else if (actionPressed.equals("prefActionHeadsup")) toggleHeadsUp();
                else if (actionPressed.equals("prefActionRingerIOS")) toggleRingerVibrate();
                else if (actionPressed.equals("prefActionVolumeUp")) adjustVolume(1, true);
                else if (actionPressed.equals("prefActionVolumeDown")) adjustVolume(0, true);
                else if (actionPressed.equals("prefActionOnehandDown")) launchOneHandMode(true);
                else if (actionPressed.equals("prefActionOnehand")) launchOneHandMode(false);
                else if (actionPressed.equals("prefActionMark")) markLastRead();
                else if (actionPressed.equals("prefActionCancel")) clearAllNotifications();
                else if (actionPressed.equals("prefActionCancelMark")) cancelAllMarks();
                else if (actionPressed.equals("prefActionScreenOnOff")) toggleScreenOnOff();
                else if (actionPressed.equals("prefActionZello")) {
                    // Alternates talk down and talk up on each press, tracked by zelloTalking.
                    if (zelloTalking) sendZelloPttUp();
                    else sendZelloPttDown();
                }
            }
        }, actionDelay);
    }

    /**
     * Posted 650 ms after each accepted startBlocking call to allow the next one.
     */
    Runnable blockResetTask = new Runnable() {
        public void run() {
            blockingAllowed = true;
        }
    };

    /**
     * Posted when the sensor reads near and prefPocketDisable is off, so the pocket block ends by
     * itself after 3 seconds.
     */
    Runnable pocketClearTask = new Runnable() {
        public void run() {
            pocketCovered = false;
        }
    };

    /**
     * Body of the logcat reader thread. It clears the log buffer, starts logcat filtered to a
     * fixed set of tags and matches each line against the patterns for the current logcatMode,
     * posting handleBixbyKey or handleBixbyAltKey calls to the handler. When reading stops for any
     * reason, cleanupLogcat frees the process and restarts the thread if logcatRunning is still
     * set.
     */
    Runnable logcatTask = new Runnable() {
        public void run() {
            updateLogcatMode();
            try {
                // Clearing first keeps lines already in the buffer, which logcat would print at
                // start, from being read as new presses.
                Process clearing = Runtime.getRuntime().exec("logcat -c");
                clearing.waitFor();
                clearing.destroy();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }

            logcatProcess = null;
            try {
                // With -s every tag not listed is silenced, which keeps the line volume low;
                // stderr is merged so the same scanner sees error output.
                logcatProcess = new ProcessBuilder()
                        .command("logcat", "-s", "ActivityTaskManager", "PhoneWindowManagerExtension", "ExternalKeyBox", "BCL@CoreSvc", "ActivityManager", "BCL@MainUi", "InputReader", "WindowManager")
                        .redirectErrorStream(true).start();
                logStream = logcatProcess.getInputStream();
                logScanner = new Scanner(logStream);
                // Ends when logcatRunning is cleared, when cleanupLogcat nulls the scanner, or
                // when the logcat stream ends.
                while (logcatRunning && logScanner != null && logScanner.hasNextLine()) {
                    String line = "";
                    if (logScanner != null) line = logScanner.nextLine();
                    if (logcatMode == 10) {
                        // Mode 10 matches lines containing 1082 with "keyAction : 0" for down and
                        // "keyAction : 1" for up; a down holds the CPU for 3 seconds so the posted
                        // handling runs with the screen off.
                        if (line.contains("1082") && line.contains("keyAction : 0")) {
                            cpuWakeLock.acquire(3000);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleBixbyKey(KeyEvent.ACTION_DOWN);
                                }
                            });
                        } else if (line.contains("1082") && line.contains("keyAction : 1"))
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleBixbyKey(KeyEvent.ACTION_UP);
                                }
                            });
                    } else if (logcatMode == 205) {
                        // Modes 205 and 210 act the same way: key lines count only while locked
                        // and only with "repeat = 0", a START line for AssistantHomeActivity
                        // starts blocking for the Bixby package, LightWeightWindow onResume lines
                        // are skipped, and MessageWindow onResume lines run handleBixbyLaunch as
                        // an overlay launch.
                        if (isKeyguardLocked() && line.contains("1082") && line.contains("action = 0") && line.contains("repeat = 0")) {
                            cpuWakeLock.acquire(3000);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleBixbyAltKey(KeyEvent.ACTION_DOWN);
                                }
                            });
                        } else if (isKeyguardLocked() && line.contains("1082") && line.contains("action = 1") && line.contains("repeat = 0"))
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleBixbyAltKey(KeyEvent.ACTION_UP);
                                }
                            });
                        else if (line.contains("START") && line.contains("AssistantHomeActivity"))
                            startBlocking(RemapUtils.bixbyPackage);
                        else if ((line.contains("LightWeightWindow") && line.contains("onResume")))
                            continue;
                        else if (line.contains("MessageWindow") && line.contains("onResume"))
                            handleBixbyLaunch(isKeyguardLocked(), true);
                    } else if (logcatMode == 203) {
                        // Mode 203 differs from 205 and 210 only in treating a LightWeightWindow
                        // onResume line as the Bixby overlay opening and blocking it.
                        if (isKeyguardLocked() && line.contains("1082") && line.contains("action = 0") && line.contains("repeat = 0")) {
                            cpuWakeLock.acquire(3000);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleBixbyAltKey(KeyEvent.ACTION_DOWN);
                                }
                            });
                        } else if (isKeyguardLocked() && line.contains("1082") && line.contains("action = 1") && line.contains("repeat = 0"))
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleBixbyAltKey(KeyEvent.ACTION_UP);
                                }
                            });
                        else if (line.contains("START") && line.contains("AssistantHomeActivity"))
                            startBlocking(RemapUtils.bixbyPackage);
                        else if (line.contains("LightWeightWindow") && line.contains("onResume"))
                            startBlocking(RemapUtils.bixbyPackage + ".overlay");
                        else if (line.contains("MessageWindow") && line.contains("onResume"))
                            handleBixbyLaunch(isKeyguardLocked(), true);
                    } else if (logcatMode == 210) {
                        if (isKeyguardLocked() && line.contains("1082") && line.contains("action = 0") && line.contains("repeat = 0")) {
                            cpuWakeLock.acquire(3000);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleBixbyAltKey(KeyEvent.ACTION_DOWN);
                                }
                            });
                        } else if (isKeyguardLocked() && line.contains("1082") && line.contains("action = 1") && line.contains("repeat = 0"))
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleBixbyAltKey(KeyEvent.ACTION_UP);
                                }
                            });
                        else if (line.contains("START") && line.contains("AssistantHomeActivity"))
                            startBlocking(RemapUtils.bixbyPackage);
                        else if ((line.contains("LightWeightWindow") && line.contains("onResume")))
                            continue;
                        else if (line.contains("MessageWindow") && line.contains("onResume"))
                            handleBixbyLaunch(isKeyguardLocked(), true);
                    } else if (logcatMode == 1) {
                        // Mode 1 matches the exact interceptKeyTq text with repeatCount=0, so
                        // repeat lines produced by a held key are ignored.
                        if (line.contains("interceptKeyTq code=1082 down=true repeatCount=0")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleBixbyKey(KeyEvent.ACTION_DOWN);
                                }
                            });
                        } else if (line.contains("interceptKeyTq code=1082 down=false repeatCount=0"))
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleBixbyKey(KeyEvent.ACTION_UP);
                                }
                            });
                    } else if (logcatMode == 0) {
                        // Lines with notifyKey(116) only set powerKeyDown or powerKeyUp, which the
                        // delayed checks below read to drop a detection; the flags clear
                        // themselves 250 ms after the last such line, and continue keeps the line
                        // from matching anything else.
                        if (line.contains("notifyKey(116)")) {
                            if (line.contains("action=0")) {
                                powerKeyDown = true;
                                handler.removeCallbacks(resetPowerKeyTask);
                                handler.postDelayed(resetPowerKeyTask, 250);
                            } else if (line.contains("action=1")) {
                                powerKeyUp = true;
                                handler.removeCallbacks(resetPowerKeyTask);
                                handler.postDelayed(resetPowerKeyTask, 250);
                            }
                            continue;
                        }
                        // The wink path matches lines holding the learned winkMarker text and
                        // "value=1"; winkMarker starts as "=", and the WinkService branch below
                        // replaces it with the token captured from a real press.
                        if (line.contains(winkMarker) && line.contains("value=1")) {
                            cpuWakeLock.acquire(3000);
                            lastKeyTime = SystemClock.elapsedRealtime();
                            // The token runs from the first "(" to the first ")", so a line with
                            // "(k7) value=1" stores "(k7)"; a ")" before the "(" makes substring
                            // throw, and the catch keeps the earlier token.
                            int startIndex = line.indexOf("(");
                            int endIndex = line.indexOf(")");
                            if (startIndex != -1 && endIndex != -1) {
                                try {
                                    pendingWinkKey = line.substring(startIndex, endIndex + 1);
                                } catch (IndexOutOfBoundsException ignored) {
                                }
                            }
                            // The down check runs winkWindowMs (65 ms) plus the backoff later. It
                            // posts a down only if a wink was handled within doublePressWindow, an
                            // intercept line was seen recently, and no power-key line came in
                            // between; lastInterceptTime is stored 65 ms ahead, so "less than 195
                            // ms" means the intercept line arrived at most 260 ms before the
                            // check.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    long now = SystemClock.elapsedRealtime();
                                    if (now - lastWinkHandledTime < doublePressWindow && now - lastInterceptTime < winkWindowMs * 3 && !powerKeyDown)
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                handleBixbyKey(KeyEvent.ACTION_DOWN);
                                            }
                                        });
                                    if (powerKeyDown) powerKeyDown = false;
                                }
                            }, winkWindowMs + computeBackoffDelay());
                        } else if (line.contains(winkMarker) && line.contains("value=0")) {
                            // A release is accepted either as part of a recently handled wink or
                            // while winkPending is set from the WinkService line; both branches
                            // clear winkPending so one detection yields at most one up.
                            lastWinkTime = SystemClock.elapsedRealtime();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    long now = SystemClock.elapsedRealtime();
                                    if (now - lastWinkHandledTime < doublePressWindow && now - lastInterceptTime < winkWindowMs * 3 && !powerKeyUp) {
                                        winkPending = false;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                handleBixbyKey(KeyEvent.ACTION_UP);
                                            }
                                        });
                                    } else if (winkPending && now - lastInterceptTime < winkWindowMs * 3 && !powerKeyUp) {
                                        winkPending = false;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                handleBixbyKey(KeyEvent.ACTION_UP);
                                            }
                                        });
                                    }
                                    if (powerKeyUp) powerKeyUp = false;
                                }
                            }, winkWindowMs + computeBackoffDelay());
                        } else if (line.contains("interceptKeyTi") && (line.contains("s_result = -1") || line.contains("s_result=-1") || line.contains("result=-1") || line.contains("Result=-1") || line.contains("result = -1") || line.contains("Result = -1") || line.contains("interceptKeyResult=-1") || line.contains("interceptKeyResult = -1"))) {
                            // Stored winkWindowMs ahead of now, which shifts the 3 × winkWindowMs
                            // comparisons in the delayed checks by that amount.
                            lastInterceptTime = SystemClock.elapsedRealtime() + winkWindowMs;
                        } else if (line.contains("android.bixby.WinkService")) {
                            // A WinkService line arriving less than 130 ms after a value=1 line,
                            // and more than doublePressWindow after the last handled wink, marks a
                            // new detection: it sets winkPending and takes the captured token as
                            // winkMarker, so later lines are matched against that token.
                            lastWinkServiceTime = SystemClock.elapsedRealtime();
                            if (lastWinkServiceTime - lastKeyTime < 130 && lastWinkServiceTime - lastWinkHandledTime > doublePressWindow) {
                                lastWinkHandledTime = lastWinkServiceTime;
                                winkPending = true;
                                winkMarker = pendingWinkKey;
                            }
                        }
                    }
                }
            } catch (IOException | IndexOutOfBoundsException | BufferOverflowException ignored) {
            } finally {
                // Runs on every exit, normal end or exception, so the process and stream are
                // always freed and the reader restarted if still wanted.
                cleanupLogcat();
            }
        }
    };

    /**
     * Timestamps for the logcat wink path, all on the elapsedRealtime clock; lastKeyTime marks the
     * last value=1 line and lastWinkHandledTime the last accepted WinkService detection.
     */
    long lastKeyTime = 0;
    long lastWinkTime;
    long lastWinkServiceTime = 0;
    long lastInterceptTime = 0;
    long lastWinkHandledTime = 0;
    boolean winkPending = false;
    /**
     * Scheduled time of the last backoff slot handed out; computeBackoffDelay moves it forward to
     * keep delayed checks at least minDelay apart.
     */
    long lastDelayTime = 0;
    long minDelay = 65;
    /**
     * Token from the last value=1 line; it becomes winkMarker only when a WinkService line
     * confirms it.
     */
    String pendingWinkKey = "=";
    String winkMarker = "=";
    boolean powerKeyUp = false;
    boolean powerKeyDown = false;
    /**
     * Base wait before each delayed wink check, also used for the 3 × winkWindowMs intercept
     * window and the shift added to lastInterceptTime.
     */
    int winkWindowMs = 65;

    /**
     * Spaces delayed wink checks at least minDelay (65 ms) apart. From lastDelayTime 0: a call at
     * 10000 gets 0 and stores 10000; a call at 10030 (30 ms later) gets 65 and stores 10095; a
     * call at 10050, before that slot, gets 65 + 45 = 110 and stores 10160, 65 ms after the
     * previous slot.
     */
    public long computeBackoffDelay() {
        long now = SystemClock.elapsedRealtime();
        long delta = now - lastDelayTime;
        long backoff = 0;
        if (delta < 0) backoff = minDelay + (-delta);
        else if (delta < minDelay) backoff = minDelay;
        lastDelayTime = now + backoff;
        return backoff;
    }

    /**
     * Posted 250 ms after each power-key line so the power-key flags do not outlive the press.
     */
    Runnable resetPowerKeyTask = new Runnable() {
        public void run() {
            resetPowerKeyState();
        }
    };

    /**
     * Also called on screen off and on unlock so a stale power-key flag cannot suppress the next
     * press.
     */
    public void resetPowerKeyState() {
        powerKeyDown = false;
        powerKeyUp = false;
    }

    /**
     * Frees the scanner, the logcat process and its stream, interrupts the reader thread, and,
     * when logcatRunning is still true, clears it and calls startLogcatThread so a new reader
     * replaces the one that ended.
     */
    public void cleanupLogcat() {
        try {
            if (logScanner != null) logScanner.close();
            logScanner = null;
        } catch (IllegalStateException ignored) {
        }

        if (logcatProcess != null) logcatProcess.destroy();
        logcatProcess = null;

        try {
            if (logStream != null) logStream.close();
            logStream = null;
        } catch (IOException ignored) {
        }

        if (logThread != null) {
            try {
                logThread.interrupt();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        if (logcatRunning) {
            logcatRunning = false;
            startLogcatThread();
        }
    }

    /**
     * The first match wins: agent disabled gives 0, a Bixby version other than 2000 gives 10, then
     * Android Q or later gives 210 ahead of the 2052 (205) and 2033 (203) checks, and 20 is the
     * last choice.
     */
    public void updateLogcatMode() {
        if (!RemapUtils.isBixbyAgentEnabled(context)) {
            logcatMode = 0;
        } else if (!RemapUtils.isBixbyVersion2000(context)) {
            logcatMode = 10;
        } else if (sdkVersion >= Build.VERSION_CODES.Q) {
            logcatMode = 210;
        } else if (RemapUtils.isBixbyVersion2052(context)) {
            logcatMode = 205;
        } else if (RemapUtils.isBixbyVersion2033(context)) {
            logcatMode = 203;
        } else if (RemapUtils.isBixbyVersion2000(context)) {
            logcatMode = 20;
        }
    }

    /**
     * Sorts button down/up calls into gestures. Actions are read from the unlocked keys, then the
     * Lock keys when the keyguard is up, then the per-app _custom_ keys when eventPackage has a
     * custom profile, each set replacing the one before. A down arms a long-press timer, and an up
     * either ends a peek, ignores a press already handled as long, runs a double press, runs the
     * single action at once, or defers it so a second press can cancel it.
     */
    public void handleBixbyKey(int keyAction) {
        if (pocketCovered) return;
        if (!prefs.getBoolean("prefRemapBixby", false)) return;
        // During a call with prefCallDisable set the button is ignored; a ringing call is ignored
        // too unless prefAcceptCall is on, in which case performAction answers it.
        if (callActive && prefs.getBoolean("prefCallDisable", false)) return;
        if (callRinging && !prefs.getBoolean("prefAcceptCall", false) && prefs.getBoolean("prefCallDisable", false))
            return;
        String bixbyAction = prefs.getString("prefAct", "prefActionAssistExtra");
        String doublePressAction = prefs.getString("prefActDoublePress", "prefActionDisable");
        String longPressAction = prefs.getString("prefActLongPress", "prefActionDisable");
        String doubleLongPressAction = prefs.getString("prefActDoubleLongPress", "prefActionDisable");
        // Locked, the single-press action is the Lock key only through isLockModeEnabled, while
        // the other three are always taken from their Lock keys.
        if (isKeyguardLocked()) {
            if (isLockModeEnabled()) bixbyAction = prefs.getString("prefActLock", "prefActionDisable");
            doublePressAction = prefs.getString("prefActDoublePressLock", "prefActionDisable");
            longPressAction = prefs.getString("prefActLongPressLock", "prefActionDisable");
            doubleLongPressAction = prefs.getString("prefActDoubleLongPressLock", "prefActionDisable");
        }
        customProfileSuffix = "";
        // A custom profile replaces all four actions, locked or not, with the unlocked per-app
        // keys, and its suffix goes into customProfileSuffix for the timer tasks.
        if (isBixbyCustomEnabled()) {
            customProfileSuffix = "_custom_" + eventPackage;
            String customPrefString = "prefAct" + customProfileSuffix;
            bixbyAction = prefs.getString(customPrefString, "prefActionDisable");
            customPrefString = "prefActDoublePress" + customProfileSuffix;
            doublePressAction = prefs.getString(customPrefString, "prefActionDisable");
            customPrefString = "prefActLongPress" + customProfileSuffix;
            longPressAction = prefs.getString(customPrefString, "prefActionDisable");
            customPrefString = "prefActDoubleLongPress" + customProfileSuffix;
            doubleLongPressAction = prefs.getString(customPrefString, "prefActionDisable");
        }
        Runnable doubleLongPressRunnable = doubleLongPressCustomTask;
        Runnable longPressRunnable = longPressCustomTask;
        Runnable singlePressRunnable = assistCustomTask;

        int longPressTime = prefs.getInt("seekLongPressTime", 750);
        int doublePressTime = prefs.getInt("seekDoublePressTime", 350);
        if (keyAction == KeyEvent.ACTION_DOWN) {
            eventTime = SystemClock.elapsedRealtime();
            // A new down cancels a deferred single press from the previous release, which is how a
            // second press turns two singles into a double.
            handler.removeCallbacks(singlePressRunnable);
            handler.removeCallbacks(launchAssistantTask);
            bixbyDisablePending = false;
            // With doublePressTime 350, a down 250 ms after the previous one and a double-long
            // action set arms doubleLongPressCustomTask for longPressTime; a down 400 ms after
            // arms longPressCustomTask, armed even when the long-press action is disabled.
            if (eventTime - lastDownTime < doublePressTime && !doubleLongPressAction.equals("prefActionDisable")) {
                handler.removeCallbacks(doubleLongPressRunnable);
                handler.postDelayed(doubleLongPressRunnable, longPressTime);
            } else {
                handler.removeCallbacks(longPressRunnable);
                handler.postDelayed(longPressRunnable, longPressTime);
            }
            lastDownTime = eventTime;
        } else if (keyAction == KeyEvent.ACTION_UP) {
            // The extra millisecond keeps eventTime − lastDownTime at least 1 even when down and
            // up land in the same millisecond.
            eventTime = SystemClock.elapsedRealtime() + 1;
            handler.removeCallbacks(longPressRunnable);
            handler.removeCallbacks(doubleLongPressRunnable);
            handler.removeCallbacks(volumeUpRepeatTask);
            handler.removeCallbacks(volumeDownRepeatTask);
            // A hold that outlasts the long press time by a full second is treated as "peek". On
            // release, the held action is undone or its opposite is sent: torch off, switch back,
            // toggle playback, talk up, or Back for a launch action.
            if (eventTime - lastDownTime >= longPressTime + 1000 && (longPressActive || doubleLongPressActive) && prefs.getBoolean("prefPeekActions", false)) {
                // A hold whose double-long task fired undoes the double-long action; otherwise the
                // long-press action is undone. With longPressTime 750, only a release 1750 ms or
                // more after the down counts as a peek.
                if (!doubleLongPressActive) doubleLongPressAction = longPressAction;
                if (doubleLongPressAction.equals("prefActionFlash")) setTorch(false);
                else if (doubleLongPressAction.equals("prefActionFlashStrong")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setTorch(false);
                    else setCameraFlash(true);
                } else if (doubleLongPressAction.equals("prefActionLast")) switchToLastApp();
                else if (doubleLongPressAction.equals("prefActionPlay")) togglePlayPause();
                else if (doubleLongPressAction.equals("prefActionZello")) sendZelloPttUp();
                else if (isLaunchAction(doubleLongPressAction)) performGlobalAction(GLOBAL_ACTION_BACK);
                longPressActive = false;
                doubleLongPressActive = false;
                return;
            }
            longPressActive = false;
            doubleLongPressActive = false;
            // The long-press task has already acted (or was going to), so a release after
            // longPressTime does nothing more.
            if (eventTime - lastDownTime >= longPressTime) return;
            // A lone press outside the double window, while the last window was not the assistant,
            // starts the disabled-assistant probe: if no assistant window shows within 750 ms,
            // clearBixbyDisabledTask records it as disabled.
            if (eventTime - lastUpTime > doublePressTime && !isBixbyPackage(lastEventPackage)) {
                bixbyDisablePending = true;
                handler.postDelayed(clearBixbyDisabledTask, 750);
            }
            // With releases at 20000 and 20200 ms and the default 350 ms window, the second counts
            // as a double press; lastUpTime moves on each release, so a third release at 20400
            // counts as a double again.
            if (eventTime - lastUpTime < doublePressTime) {
                String prefKeyDouble = "prefActDoublePress" + customProfileSuffix;
                if (isKeyguardLocked())
                    prefKeyDouble = "prefActDoublePressLock" + customProfileSuffix;
                actionDelay = 0;
                // Locked, an app action also starts AppSecure 500 ms later through delayedLaunch,
                // alongside performAction.
                if (isKeyguardLocked() && isAppAction(doublePressAction)) delayedLaunch(doublePressAction);
                performAction(doublePressAction, prefKeyDouble);
            } else {
                // With no double or double-long action, nothing can follow, so the single action
                // runs at once; otherwise it waits doublePressTime − 40 ms (310 ms by default) for
                // a second press to cancel it.
                if (doublePressAction.equals("prefActionDisable") && doubleLongPressAction.equals("prefActionDisable")) {
                    String customPrefString = "prefAct" + customProfileSuffix;
                    if (isKeyguardLocked()) {
                        if (isLockModeEnabled())
                            customPrefString = "prefActLock" + customProfileSuffix;
                    }
                    // The single action runs only while isSpageEnabled is false; with the
                    // assistant enabled, its window opening reaches startBlocking, which performs
                    // the action there.
                    if (!isSpageEnabled()) {
                        actionDelay = 0;
                        if (isKeyguardLocked() && isAppAction(bixbyAction)) delayedLaunch(bixbyAction);
                        performAction(bixbyAction, customPrefString);
                    }
                } else handler.postDelayed(singlePressRunnable, doublePressTime - 40);
            }
            lastUpTime = eventTime;
        }
    }

    /**
     * Same profile selection as handleBixbyKey, but only single and double presses: a down just
     * records the time, a release 500 ms or more after the down is dropped, and there are no
     * long-press timers, no peek handling and no disabled-assistant probe. logcatTask calls it in
     * modes 203, 205 and 210, only while locked.
     */
    public void handleBixbyAltKey(int keyAction) {
        if (pocketCovered) return;
        if (!prefs.getBoolean("prefRemapBixby", false)) return;
        if (callActive && prefs.getBoolean("prefCallDisable", false)) return;
        if (callRinging && !prefs.getBoolean("prefAcceptCall", false) && prefs.getBoolean("prefCallDisable", false))
            return;
        String bixbyAction = prefs.getString("prefAct", "prefActionAssistExtra");
        String doublePressAction = prefs.getString("prefActDoublePress", "prefActionDisable");
        String longPressAction = prefs.getString("prefActLongPress", "prefActionDisable");
        String doubleLongPressAction = prefs.getString("prefActDoubleLongPress", "prefActionDisable");
        if (isKeyguardLocked()) {
            if (isLockModeEnabled()) bixbyAction = prefs.getString("prefActLock", "prefActionDisable");
            doublePressAction = prefs.getString("prefActDoublePressLock", "prefActionDisable");
            longPressAction = prefs.getString("prefActLongPressLock", "prefActionDisable");
            doubleLongPressAction = prefs.getString("prefActDoubleLongPressLock", "prefActionDisable");
        }
        customProfileSuffix = "";
        if (isBixbyCustomEnabled()) {
            customProfileSuffix = "_custom_" + eventPackage;
            String customPrefString = "prefAct" + customProfileSuffix;
            bixbyAction = prefs.getString(customPrefString, "prefActionDisable");
            customPrefString = "prefActDoublePress" + customProfileSuffix;
            doublePressAction = prefs.getString(customPrefString, "prefActionDisable");
            customPrefString = "prefActLongPress" + customProfileSuffix;
            longPressAction = prefs.getString(customPrefString, "prefActionDisable");
            customPrefString = "prefActDoubleLongPress" + customProfileSuffix;
            doubleLongPressAction = prefs.getString(customPrefString, "prefActionDisable");
        }
        Runnable singlePressRunnable = assistCustomTask;
        int doublePressTime = prefs.getInt("seekDoublePressTime", 350);
        if (keyAction == KeyEvent.ACTION_DOWN) {
            eventTime = SystemClock.elapsedRealtime();
            handler.removeCallbacks(singlePressRunnable);
            handler.removeCallbacks(launchAssistantTask);
            lastDownTime = eventTime;
        } else if (keyAction == KeyEvent.ACTION_UP) {
            eventTime = SystemClock.elapsedRealtime();
            doubleLongPressActive = false;
            if (eventTime - lastDownTime >= 500) return;
            if (eventTime - lastUpTime < doublePressTime) {
                String prefKeyDouble = "prefActDoublePress" + customProfileSuffix;
                if (isKeyguardLocked())
                    prefKeyDouble = "prefActDoublePressLock" + customProfileSuffix;
                actionDelay = 0;
                if (isKeyguardLocked() && isAppAction(doublePressAction)) delayedLaunch(doublePressAction);
                performAction(doublePressAction, prefKeyDouble);
            } else {
                if (doublePressAction.equals("prefActionDisable") && doubleLongPressAction.equals("prefActionDisable")) {
                    String customPrefString = "prefAct" + customProfileSuffix;
                    if (isKeyguardLocked()) {
                        if (isLockModeEnabled())
                            customPrefString = "prefActLock" + customProfileSuffix;
                    }
                    if (!isSpageEnabled()) {
                        actionDelay = 0;
                        if (isKeyguardLocked() && isAppAction(bixbyAction)) delayedLaunch(bixbyAction);
                        performAction(bixbyAction, customPrefString);
                    }
                } else handler.postDelayed(singlePressRunnable, doublePressTime - 40);
            }
            lastUpTime = eventTime;
        }
    }

    /**
     * Answers whether the volume key is consumed. It reads the actions into fields for the timer
     * tasks, returns false for keys not enabled in the current state, and otherwise applies the
     * same single, double, long, double-long and peek timing as handleBixbyKey, using the key
     * event's own timestamps.
     */
    public boolean handleVolumeKey(KeyEvent event) {
        // Remapping stops only when prefCallDisable is set and a call is active or ringing;
        // without that preference, calls do not matter.
        if ((!callActive && !callRinging) || !prefs.getBoolean("prefCallDisable", false)) {
            volumeKeySuffix = "VolUp";
            defaultVolumeAction = "prefActionVolumeUp";
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                volumeKeySuffix = "VolDown";
                defaultVolumeAction = "prefActionVolumeDown";
            }
            singlePressAction = prefs.getString("prefActSinglePress" + volumeKeySuffix, defaultVolumeAction);
            doublePressAction = prefs.getString("prefActDoublePress" + volumeKeySuffix, "prefActionDisable");
            longPressAction = prefs.getString("prefActLongPress" + volumeKeySuffix, "prefActionDisable");
            doubleLongPressAction = prefs.getString("prefActDoubleLongPress" + volumeKeySuffix, "prefActionDisable");
            if (isKeyguardLocked()) {
                singlePressAction = prefs.getString("prefActSinglePressLock" + volumeKeySuffix, defaultVolumeAction);
                doublePressAction = prefs.getString("prefActDoublePressLock" + volumeKeySuffix, "prefActionDisable");
                longPressAction = prefs.getString("prefActLongPressLock" + volumeKeySuffix, "prefActionDisable");
                doubleLongPressAction = prefs.getString("prefActDoubleLongPressLock" + volumeKeySuffix, "prefActionDisable");
            }
            // A per-app profile extends the suffix, e.g. "VolDown_custom_a.b", so the tasks read
            // keys such as "prefActLongPressVolDown_custom_a.b"; it applies locked or not,
            // although isVolumeKeyEnabled ignores per-app flags while locked.
            if (isVolumeCustomEnabled()) {
                volumeKeySuffix = volumeKeySuffix + "_custom_" + eventPackage;
                singlePressAction = prefs.getString("prefActSinglePress" + volumeKeySuffix, defaultVolumeAction);
                doublePressAction = prefs.getString("prefActDoublePress" + volumeKeySuffix, "prefActionDisable");
                longPressAction = prefs.getString("prefActLongPress" + volumeKeySuffix, "prefActionDisable");
                doubleLongPressAction = prefs.getString("prefActDoubleLongPress" + volumeKeySuffix, "prefActionDisable");
            }
            // This check comes after the field writes, so the fields change even for a key handed
            // back to the system.
            if (!isVolumeKeyEnabled(event.getKeyCode())) return false;
            Runnable doubleLongPressRunnable = doubleLongPressTask;
            Runnable longPressRunnable = longPressTask;
            Runnable singlePressRunnable = singlePressTask;
            int longPressTime = prefs.getInt("seekLongPressTime", 750);
            int doublePressTime = prefs.getInt("seekDoublePressTime", 350);
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // The CPU is held a bit past the long-press timer, 900 ms with the default 750, so
                // the timer can fire with the screen off.
                cpuWakeLock.acquire(longPressTime + 150);
                eventTime = event.getEventTime();
                handler.removeCallbacks(singlePressRunnable);
                if (eventTime - lastDownTime < doublePressTime && !doubleLongPressAction.equals("prefActionDisable")) {
                    handler.removeCallbacks(doubleLongPressRunnable);
                    handler.postDelayed(doubleLongPressRunnable, longPressTime);
                } else if (!longPressAction.equals("prefActionDisable")) {
                    handler.removeCallbacks(longPressRunnable);
                    handler.postDelayed(longPressRunnable, longPressTime);
                }
                lastDownTime = eventTime;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                eventTime = event.getEventTime();
                handler.removeCallbacks(longPressRunnable);
                handler.removeCallbacks(doubleLongPressRunnable);
                handler.removeCallbacks(volumeUpRepeatTask);
                handler.removeCallbacks(volumeDownRepeatTask);
                if (eventTime - lastDownTime >= longPressTime + 1000 && (longPressActive || doubleLongPressActive) && prefs.getBoolean("prefPeekActions", false)) {
                    // A hold whose double-long task fired undoes that action; otherwise the
                    // long-press action, both using the same list as the button.
                    if (doubleLongPressActive) longPressAction = doubleLongPressAction;
                    if (longPressAction.equals("prefActionFlash")) setTorch(false);
                    else if (longPressAction.equals("prefActionFlashStrong")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setTorch(false);
                        else setCameraFlash(true);
                    } else if (longPressAction.equals("prefActionLast")) switchToLastApp();
                    else if (longPressAction.equals("prefActionPlay")) togglePlayPause();
                    else if (longPressAction.equals("prefActionZello")) sendZelloPttUp();
                    else if (isLaunchAction(longPressAction)) performGlobalAction(GLOBAL_ACTION_BACK);
                    longPressActive = false;
                    doubleLongPressActive = false;
                    return true;
                }
                longPressActive = false;
                doubleLongPressActive = false;
                // After a completed long press the release is not consumed and goes on to the
                // system.
                if (eventTime - lastDownTime >= longPressTime) return false;
                // A double press needs a double-press action; without one, a quick second release
                // falls through to the single-press branches.
                if (eventTime - lastUpTime < doublePressTime && !doublePressAction.equals("prefActionDisable")) {
                    String prefKeyDouble = "prefActDoublePress" + volumeKeySuffix;
                    if (isKeyguardLocked())
                        prefKeyDouble = "prefActDoublePressLock" + volumeKeySuffix;
                    actionDelay = 0;
                    if (isKeyguardLocked() && isAppAction(doublePressAction)) delayedLaunch(doublePressAction);
                    performAction(doublePressAction, prefKeyDouble);
                } else if (doublePressAction.equals("prefActionDisable") && doubleLongPressAction.equals("prefActionDisable")) {
                    String prefKeySingle = "prefActSinglePress" + volumeKeySuffix;
                    if (isKeyguardLocked())
                        prefKeySingle = "prefActSinglePressLock" + volumeKeySuffix;
                    actionDelay = 0;
                    if (isKeyguardLocked() && isAppAction(singlePressAction)) delayedLaunch(singlePressAction);
                    performAction(singlePressAction, prefKeySingle);
                } else handler.postDelayed(singlePressRunnable, doublePressTime - 40);
                lastUpTime = eventTime;
            }
            return true;
        }
        return false;
    }

    /**
     * Per-app flag for the button, keyed "bixbi_custom_" plus eventPackage.
     */
    public boolean isBixbyCustomEnabled() {
        return prefs.getBoolean("bixbi_custom_" + eventPackage, false);
    }

    /**
     * Per-app flag for the volume keys, keyed "volume_custom_" plus eventPackage.
     */
    public boolean isVolumeCustomEnabled() {
        return prefs.getBoolean("volume_custom_" + eventPackage, false);
    }

    public boolean isVolumeService() {
        String className = getClass().getName();
        if (GestureServiceActionsVol.class.getName().equals(className)) return true;
        else return false;
    }

    public boolean isHybridService() {
        String className = getClass().getName();
        if (GestureServiceActionsHybrid.class.getName().equals(className)) return true;
        else return false;
    }

    /**
     * Unlocked with a per-app profile, only the per-app flag for that key decides; otherwise the
     * global unlock or lock flag for that key does. Locked, per-app flags are never read.
     */
    public boolean isVolumeKeyEnabled(int keyCode) {
        String customDownUnlockString = "prefVolDownUnlock_custom_" + eventPackage + "Enabled";
        String customUpUnlockString = "prefVolUpUnlock_custom_" + eventPackage + "Enabled";
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && !isKeyguardLocked() && isVolumeCustomEnabled())
            return prefs.getBoolean(customUpUnlockString, false);
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && !isKeyguardLocked() && isVolumeCustomEnabled())
            return prefs.getBoolean(customDownUnlockString, false);
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && !isKeyguardLocked() && prefs.getBoolean("prefVolDownUnlockEnabled", false))
            return true;
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && isKeyguardLocked() && prefs.getBoolean("prefVolDownLockEnabled", false))
            return true;
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && !isKeyguardLocked() && prefs.getBoolean("prefVolUpUnlockEnabled", false))
            return true;
        else
            return keyCode == KeyEvent.KEYCODE_VOLUME_UP && isKeyguardLocked() && prefs.getBoolean("prefVolUpLockEnabled", false);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        handleAccessibilityEvent(event);
    }

    /**
     * Only volume up and down are passed on, and only with prefRemapVolume on, nothing in the
     * pocket and the camera not in front; every other key, and every refusal, returns false so the
     * system handles it.
     */
    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        if (prefs.getBoolean("prefRemapVolume", false) && !pocketCovered && !cameraForeground && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN))
            return handleVolumeKey(event);
        return false;
    }

    /**
     * The volume service only tracks the foreground package and whether the camera is in front.
     * The hybrid service applies the call and pocket checks, then handles window-state events when
     * prefCompatTest is off and windows-changed events when it is on, matching the event types
     * updateServiceInfo requests.
     */
    public void handleAccessibilityEvent(AccessibilityEvent event) {
        if (isVolumeService()) {
            String foregroundPackage = currentAppPackage();
            if (foregroundPackage != null && foregroundPackage.equals("com.sec.android.app.camera"))
                cameraForeground = true;
            else cameraForeground = false;
            onForegroundPackage(foregroundPackage);
            return;
        }
        if (pocketCovered) return;
        if (!prefs.getBoolean("prefRemapBixby", false)) return;
        if (callActive && prefs.getBoolean("prefCallDisable", false)) return;
        if (callRinging && !prefs.getBoolean("prefAcceptCall", false) && prefs.getBoolean("prefCallDisable", false))
            return;
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            if (prefs.getBoolean("prefCompatTest", true)) return;
            if (event.getPackageName() == null) return;
            // The package name is required here; a window-state event without one is dropped
            // before it reaches startBlocking.
            eventPackage = event.getPackageName().toString();
            if (eventPackage == null) eventPackage = "";
            startBlocking(eventPackage);
        } else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            if (!prefs.getBoolean("prefCompatTest", true)) return;
            String activePackage = null;
            // The active package is looked up only for events carrying no package name; any other
            // windows-changed event leaves it null and returns below.
            if (event.getPackageName() == null) {
                activePackage = currentAppPackage();
                onForegroundPackage(activePackage);
            }
            if (activePackage == null) return;
            // With remap permissions, presses come from logcat, so a window change only refreshes
            // the foreground app, settles a pending disabled-assistant probe and records
            // lastEventPackage; it goes on to startBlocking only without canRemap, on Bixby 2052,
            // for the overlay package.
            if (RemapUtils.hasRemapPermissions(this)) {
                checkForegroundApp();
                if (bixbyDisablePending && isBixbyPackage(activePackage)) {
                    bixbyDisablePending = false;
                    if (prefs.getBoolean("prefBixbyIsDisabled", false)) {
                        prefsEditor.putBoolean("prefBixbyIsDisabled", false);
                        prefsEditor.apply();
                    }
                }
                lastEventPackage = activePackage;
                if (RemapUtils.canRemap(this) || !RemapUtils.isBixbyVersion2052(context) || !activePackage.equals(RemapUtils.bixbyPackage + ".overlay"))
                    return;
            }
            startBlocking(activePackage);
        }
    }

    public Boolean isLockModeEnabled() {
        prefs.getBoolean("100", false);
        return true;
    }

    public boolean isKeyguardLocked() {
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Starts AppSecure after 500 ms, or at once for prefActionAssistExtra; the callers here pass
     * only actions isAppAction accepts, which never include prefActionAssistExtra, so they always
     * get 500 ms.
     */
    public void delayedLaunch(String action) {

        int ms = 0;
        if (action.equals("prefActionAssistExtra")) ms = 0;
        else ms = 500;
        handler.postDelayed(new Runnable() {
            public void run() {
                launchAppSecure();
            }
        }, ms);
    }

    /**
     * Reacts to an assistant window opening. Calls are throttled to one per 650 ms (one at 0 ms is
     * taken, one at 400 ms dropped, one at 700 ms taken), and only assistant packages go further.
     * The action key goes from single press to the long-press key for the overlay, then to the
     * Lock keys when locked, then to the per-app keys.
     */
    public void startBlocking(String blockedPackage) {
        if (pocketCovered) return;
        if (!prefs.getBoolean("prefRemapBixby", false)) return;
        if (!blockingAllowed) return;
        blockingAllowed = false;
        handler.removeCallbacks(blockResetTask);
        handler.postDelayed(blockResetTask, 650);
        Log.i("Key_event", "startBlocking: " + blockedPackage);
        boolean inSecureMode = isKeyguardLocked();

        if (isBixbyPackage(blockedPackage)) {
            String prefKey = "prefAct";
            String eventAction = prefs.getString(prefKey, "prefActionAssistExtra");
            // With Bixby 2 installed, the overlay window stands for a long press and reads the
            // long-press key, defaulting to prefActionEnable.
            if (isBixby2Installed() && blockedPackage.equals(RemapUtils.bixbyPackage + ".overlay")) {
                eventAction = prefs.getString("prefActLongPress", "prefActionEnable");
                prefKey = "prefActLongPress";
            }
            if (inSecureMode) {
                if (isLockModeEnabled()) {
                    prefKey = "prefActLock";
                    eventAction = prefs.getString(prefKey, "prefActionDisable");
                    if (isBixby2Installed() && blockedPackage.equals(RemapUtils.bixbyPackage + ".overlay")) {
                        eventAction = prefs.getString("prefActLongPressLock", "prefActionEnable");
                        prefKey = "prefActLongPressLock";
                    }
                }
            }

            // A per-app profile replaces any earlier choice, lock keys included, with the unlocked
            // per-app keys.
            String customPrefString = "_custom_" + eventPackage;
            if (isBixbyCustomEnabled()) {
                prefKey = "prefAct" + customPrefString;
                eventAction = prefs.getString(prefKey, "prefActionDisable");
                if (isBixby2Installed() && blockedPackage.equals(RemapUtils.bixbyPackage + ".overlay")) {
                    prefKey = "prefActLongPress" + customPrefString;
                    eventAction = prefs.getString(prefKey, "prefActionDisable");
                }
            }
            // prefActionEnable lets the assistant stay open and nothing else runs.
            if (eventAction.equals("prefActionEnable")) return;
            // Home followed by two Backs, which should also close the assistant window that just
            // opened.
            if (eventAction.equals("prefActionHome")) {
                performGlobalAction(GLOBAL_ACTION_HOME);
                performGlobalAction(GLOBAL_ACTION_BACK);
                performGlobalAction(GLOBAL_ACTION_BACK);
                return;
            }
            // Locked with an app action, the assistant is dismissed, AppSecure starts at once, and
            // the action waits 1000 ms.
            if (inSecureMode && eventAction.equals("prefActionApp")) {
                actionDelay = 1000;
                handleBixbyLaunch(inSecureMode, isBixby2Installed() && blockedPackage.equals(RemapUtils.bixbyPackage + ".overlay"));
                if (isAppAction(eventAction)) launchAppSecure();
            } else {
                // Other cases wait 150 ms, or 350 ms on Bixby 2052 (600 ms there when locked),
                // before the action runs after handleBixbyLaunch has dismissed the assistant.
                actionDelay = 150;
                if (RemapUtils.isBixbyVersion2052(context)) {
                    actionDelay = 350;
                    if (isKeyguardLocked()) actionDelay = 600;
                }
                handleBixbyLaunch(inSecureMode, isBixby2Installed() && blockedPackage.equals(RemapUtils.bixbyPackage + ".overlay"));
            }
            // The key chosen above is passed on so launches read the matching ActionApp_pkg,
            // ActionShortcut_uri or TaskerTask preference.
            performAction(eventAction, prefKey);
        }
    }

    public void registerProximity() {
        if (proximitySensor != null)
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Broadcasts the Zello talk start with stayHidden set; sendZelloPttUp sends the matching stop,
     * and zelloTalking tells performAction which to send next.
     */
    public void sendZelloPttDown() {
        zelloTalking = true;
        Intent sendIntent = new Intent("com.zello.ptt.down");
        sendIntent.putExtra("com.zello.stayHidden", true);
        sendBroadcast(sendIntent);
    }

    public void sendZelloPttUp() {
        zelloTalking = false;
        Intent sendIntent = new Intent("com.zello.ptt.up");
        sendIntent.putExtra("com.zello.stayHidden", true);
        sendBroadcast(sendIntent);
    }

    /**
     * Rewrites the service's event subscription. The volume service, with volume remapping on,
     * listens to window changes and asks for key filtering only when isVolumeRemapEnabled holds.
     * The hybrid service, with button remapping on, picks event types by remap permissions, agent
     * state and prefCompatTest, then a package filter.
     */
    public void updateServiceInfo() {
        if (isVolumeService() && prefs.getBoolean("prefRemapVolume", false)) {
            AccessibilityServiceInfo config = getServiceInfo();
            if (config == null) return;
            config.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            config.notificationTimeout = 1;
            config.packageNames = null;
            if (isVolumeRemapEnabled()) {
                config.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
                config.flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
            } else {
                config.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
                config.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
            }
            // The volume service's events are limited to the camera package list built here.
            String[] packageNames = new String[2];
            packageNames[0] = "com.sec.android.app.camera";
            packageNames[1] = null;
            config.packageNames = packageNames;
            setServiceInfo(config);
        } else if (isHybridService() && prefs.getBoolean("prefRemapBixby", false)) {
            AccessibilityServiceInfo config = getServiceInfo();
            if (config == null) return;
            config.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            config.notificationTimeout = 1;
            config.packageNames = null;
            // With remap permissions and either no Spage package or no agent, only window changes
            // are needed; otherwise prefCompatTest chooses window changes or window-state changes,
            // both including views marked not important.
            if (RemapUtils.hasRemapPermissions(this) && (!RemapUtils.isSpageInstalled(this) || !RemapUtils.isBixbyAgentEnabled(context))) {
                config.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
                config.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
            } else if (prefs.getBoolean("prefCompatTest", true)) {
                config.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
                config.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
            } else {
                config.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
                config.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
            }
            // With Spage installed and the agent enabled, or without remap permissions, events are
            // limited to the Spage and Bixby packages; otherwise the literal list in the else
            // branch is used, which names neither.
            if ((RemapUtils.isSpageInstalled(this) && RemapUtils.isBixbyAgentEnabled(context))
                    || !RemapUtils.hasRemapPermissions(this)) {
                if (isHybridService()) {
                    config.packageNames = new String[] {
                            RemapUtils.spagePackage,
                            RemapUtils.bixbyPackage,
                            null};
                }
            } else config.packageNames = new String[]{"kkkxxxddd", null};
            setServiceInfo(config);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Empty here; onCreate calls it as its last step.
     */
    public void onInitialized() {
    }

    /**
     * Null, unchanged and assistant packages are ignored, so the per-app profile stays that of the
     * app beneath the assistant. A real change updates eventPackage, refreshes the volume
     * service's key filtering for the new app, and re-applies a saved rotation lock.
     */
    public void onForegroundPackage(String packageName) {
        if (packageName == null) return;
        if (!packageName.equals(eventPackage) && !isBixbyPackage(packageName)) {
            eventPackage = packageName;
            if (isVolumeService()) updateServiceInfo();
            if (savedRotation != -1) restoreRotation();
        }
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Gives the active window's package, with ".overlay" appended when Bixby 2 is installed and
     * the Bixby window is not an application window; startBlocking and isBixbyPackage rely on that
     * suffix. No root, no window or any exception gives null.
     */
    public String currentAppPackage() {
        String retPkg = null;
        try {
            AccessibilityNodeInfo source = getRootInActiveWindow();
            if (source == null) return null;
            CharSequence sPkg = source.getPackageName();
            if (sPkg != null) {
                retPkg = sPkg.toString();
                if (isBixby2Installed() && retPkg.equals(RemapUtils.bixbyPackage)) {
                    AccessibilityWindowInfo window = source.getWindow();
                    if (window == null) return null;
                    int type = window.getType();
                    if (type != AccessibilityWindowInfo.TYPE_APPLICATION)
                        retPkg = retPkg + ".overlay";
                }
            }
            return retPkg;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Steps normal → vibrate → silent → normal, and treats any other mode as a reason to return to
     * normal.
     */
    private void cycleRingerMode() {
        int ringerMode = audioManager.getRingerMode();
        try {
            switch (ringerMode) {
                case AudioManager.RINGER_MODE_NORMAL:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    break;
                default:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        } catch (SecurityException ignored) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) showPolicyAccessPrompt();
        }
    }

    /**
     * Passes through silent before setting normal, with the same permission prompt as
     * resetRingerVibrate.
     */
    private void resetRingerNormal() {
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } catch (SecurityException ignored) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) showPolicyAccessPrompt();
        }
    }

    /**
     * NEW_TASK is required to start an activity from a service context; a failed start is ignored.
     */
    public void requestOverlayPermissionIntent() {
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onServiceConnected() {
        // Stores which of the two service variants is connected. handleBixbyLaunch reads
        // prefBlockModeHybrid to decide whether to switch back to the last app.
        if (logEnabled) Log.i("Notif added", "onServiceConnected");
        // commit writes synchronously, so the stored mode is in place before updateServiceInfo and
        // any later handleBixbyLaunch read it.
        if (!isVolumeService()) prefsEditor.putBoolean("prefBlockModeHybrid", isHybridService());
        else prefsEditor.putBoolean("prefBlockModeVolume", isVolumeService());
        prefsEditor.commit();
        updateServiceInfo();
    }

    /**
     * A reading of 0 means near and sets pocketCovered; with prefPocketDisable off it clears after
     * 3 seconds. Any other reading clears it at once, and in the hybrid service, uncovering with
     * the screen off holds the CPU for 3 seconds.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {

            if (sensorEvent.values[0] == 0) {
                pocketCovered = true;
                if (!prefs.getBoolean("prefPocketDisable", false)) {
                    handler.removeCallbacks(pocketClearTask);
                    handler.postDelayed(pocketClearTask, 3000);
                }
            } else pocketCovered = false;
            if (!pocketCovered && !screenOn && isHybridService()) cpuWakeLock.acquire(3000);
        }
    }

    /**
     * Two independent checks: first, a button-remap change resets winkMarker so the wink token is
     * learned again, and a double-press change recomputes doublePressWindow (400 becomes 600);
     * second, the key picks a refresh of service info, logcat mode, proximity listener or logcat
     * thread.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("prefRemapBixby")) winkMarker = "=";
        else if (key.equals("seekDoublePressTime"))
            doublePressWindow = prefs.getInt("seekDoublePressTime", 350) + 200;
        // Any of the volume enable flags changes whether key filtering is requested, so the
        // service info is rebuilt.
        if (key.equals("prefRemapVolume") || key.equals("prefVolDownUnlockEnabled") || key.equals("prefVolUpUnlockEnabled") || key.equals("prefVolDownLockEnabled") || key.equals("prefVolUpLockEnabled")) {
            updateServiceInfo();
        } else if (key.equals("prefBlockModePerformance") || key.equals("prefBlockModeComfort") || key.equals("prefRemapBixbyVVVV") || key.equals("prefBlockModeVolumeVVVV")) {
            if (!isHybridService() || prefs.getBoolean("prefRemapBixby", false)) {
                if (isVolumeService()) {
                    boolean immersiveMode = prefs.getBoolean("prefBlockModeVolume", false);
                }
            }
        } else if (key.equals("prefCompatTest")) updateServiceInfo();
        else if (key.equals("seekLongPressTime"))
            prefs.getInt("seekLongPressTime", 750);
        else if (isHybridService() && key.equals("prefRemapBixby")) {
            // Turning button remapping on in the hybrid service recomputes the logcat mode for the
            // reader.
            if (prefs.getBoolean("prefRemapBixby", false)) {
                updateLogcatMode();
            }
        } else if (key.equals("prefPocketDisable")) {
            updatePocketSensor();
        } else if (key.equals("controlPermissionChanged")) {
            // A permission change can now allow the logcat reader, so a start is attempted.
            startLogcatThread();
        }
    }

    /**
     * The proximity listener is registered only while prefPocketDisable is true.
     */
    public void updatePocketSensor() {
        if (prefs.getBoolean("prefPocketDisable", false)) registerProximity();
        else unregisterProximity();
    }

    /**
     * Runs on the main thread, like the handler tasks, so it shares state with them without
     * posting.
     */
    class ScreenEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            // Screen off marks the screen as off and inactive, drops a pending screenActive
            // restore, treats the launcher as foreground, recomputes the logcat mode and clears
            // power-key flags.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                updateServiceInfo();
                screenOn = false;
                screenActive = false;
                handler.removeCallbacks(screenOnTask);
                currentPackage = launcherPackage;
                updateLogcatMode();
                screenEventState = 1;
                resetPowerKeyState();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // screenActive comes back only 2 seconds after screen on, through screenOnTask,
                // while screenOn is true at once; the logcat reader is also restarted if it is not
                // running.
                screenOn = true;
                handler.removeCallbacks(screenOnTask);
                handler.postDelayed(screenOnTask, 2000);
                currentPackage = launcherPackage;
                startLogcatThread();
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                // Unlock clears the pocket block and, if a search was requested while locked, goes
                // home and runs it: a voice search for assistantPending, otherwise a web search
                // for assistPending.
                pocketCovered = false;
                screenEventState = 1;
                updateServiceInfo();
                updateLogcatMode();
                resetPowerKeyState();
                if (assistantPending) {
                    performGlobalAction(GLOBAL_ACTION_HOME);
                    assistantPending = false;
                    launchVoiceSearch();
                } else if (assistPending) {
                    performGlobalAction(GLOBAL_ACTION_HOME);
                    assistPending = false;
                    launchWebSearch();
                }
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                // An updated package can change the Bixby version checks, so the logcat mode is
                // recomputed.
                updateLogcatMode();
            } else if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
            } else if (intent.getAction().equals("com.sec.android.app.camera.ACTION_CAMERA_START")) {
                // When cameraStartEnabled is set, a camera start is followed 600 ms later by
                // performCenterTap.
                if (cameraStartEnabled) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            performCenterTap();
                        }
                    }, 600);
                }
            } else if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
                // Each state check uses contains, and a missing extra leaves both call flags as
                // they were.
                String extra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (extra != null && extra.contains(TelephonyManager.EXTRA_STATE_RINGING)) {
                    callActive = false;
                    callRinging = true;
                } else if (extra != null && extra.contains(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    callActive = true;
                    callRinging = false;
                } else if (extra != null && extra.contains(TelephonyManager.EXTRA_STATE_IDLE)) {
                    callActive = false;
                    callRinging = false;
                }
            }
        }
    }
    /**
     * Taps near the bottom centre in natural orientation, meaning 90% down and halfway across: on
     * a 1080x2220 display at ROTATION_0 the 1-pixel stroke starts at (540, 1998). Other rotations
     * move the point to the edge matching the same physical spot; the stroke starts after 10 ms
     * and lasts 100 ms.
     */
    public void performCenterTap() {
        WindowManager wm =
                (WindowManager)
                        getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float w = size.x;
        float h = size.y;
        Path path = new Path();
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                path.moveTo(w / 2f, h * .9f);
                path.lineTo(w / 2f + 1f, h * .9f + 1f);
                break;
            case Surface.ROTATION_90:
                path.moveTo(w * .9f, h / 2f);
                path.lineTo(w * .9f + 1f, h / 2f + 1f);
                break;
            case Surface.ROTATION_180:
                path.moveTo(w / 2f, h * .1f);
                path.lineTo(w / 2f + 1f, h * .1f + 1f);
                break;
            case Surface.ROTATION_270:
                path.moveTo(w * .15f, h / 2f);
                path.lineTo(w * .15f + 1f, h / 2f + 1f);
                break;
        }
        GestureDescription.Builder builder = new GestureDescription.Builder();
        builder.addStroke(new GestureDescription.StrokeDescription(path, 10L, 100L));
        dispatchGesture(builder.build(),
                new GestureResultCallback() {
                    @Override
                    public void onCancelled(GestureDescription gestureDescription) {
                        super.onCancelled(gestureDescription);
                    }

                    @Override
                    public void onCompleted(GestureDescription gestureDescription) {
                        super.onCompleted(gestureDescription);
                    }
                },
                null);
    }

    /**
     * Runs "input keyevent 120" through su and waits for it; only a failure to start su or an
     * interrupted wait shows the no-root toast.
     */
    private void sendSysRqKeyRoot() {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", "input keyevent 120"});
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            Toast.makeText(this, getString(R.string.pref_noroot), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Actions that open a screen or dialog get a one-second waking screen lock so their result can
     * be seen when pressed with the screen off.
     */
    public void acquireForAction(String action) {
        if (action.equals("prefActionCam")
                || action.equals("prefActionApp")
                || action.equals("prefActionShortcut")
                || action.equals("prefActionNow")
                || action.equals("prefActionAssist")
                || action.equals("prefActionAssistExtra")
                || action.equals("prefActionAssistLock")
                || action.equals("prefActionTask")
                || action.equals("prefActionPower")
                || action.equals("prefActionNotif")
                || action.equals("prefActionSet")
                || action.equals("prefActionLast")
                || action.equals("prefActionScreen")
                || action.equals("prefActionScreenRoot"))
            screenWakeLock.acquire(1000);
    }

    /**
     * Activities are started through a PendingIntent so they can be launched from the background
     * service. A canceled intent, which is also how a start that fails is reported, is logged and
     * answers false.
     */
    public boolean startIntentActivity(Intent intent) {
        // PendingIntents for intents that are filter-equal share one instance under request code
        // 0, and FLAG_UPDATE_CURRENT replaces its extras with the latest ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
            return true;
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Extras read by the one-handed mode service; MoveDown is added only when requested and never
     * set to false.
     */
    public void putHomeExtras(Intent intent, boolean moveDown) {
        intent.putExtra("StartByHomeKey", true);
        intent.putExtra("HandType", false);
        if (moveDown) intent.putExtra("MoveDown", true);
    }

    /**
     * Posted 2 seconds after screen on; toggleScreenOnOff's first path treats the screen as off
     * until then.
     */
    Runnable screenOnTask = new Runnable() {
        public void run() {
            screenActive = true;
        }
    };

    /**
     * Undoes fullscreen only when it was set for a specific app and that app is no longer in
     * front. A global fullscreen has an empty saved package and is kept.
     */
    public void clearImmersive() {
        if (!currentPackage.equals(immersivePackage) && !immersivePackage.equals("")) {
            immersivePackage = "";
            if (RemapUtils.hasCallingPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
                Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=");
            } else if (overlayView != null && overlayView.isShown()) {
                overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                overlayView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Below Android M overlay drawing needs no runtime grant, so it answers true without asking
     * Settings.
     */
    @SuppressLint("NewApi")
    private boolean canDrawOverlays() {
        return sdkVersion < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
    }

    /**
     * Set to this service in onCreate and used for toasts and RemapUtils checks.
     */
    Context context;

    /**
     * Shows a hint and opens the notification policy access settings; every ringer and Do Not
     * Disturb change that fails for lack of access ends here.
     */
    public void showPolicyAccessPrompt() {
        Toast.makeText(context, getString(R.string.pref_accnoti), Toast.LENGTH_LONG).show();
        Intent policyAccessIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        policyAccessIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startIntentActivity(policyAccessIntent);
    }

    /**
     * Sends the gesture with callbacks that only log the result, so a cancelled swipe is not
     * retried.
     */
    public void dispatchSwipe(GestureDescription gesture) {
        dispatchGesture(gesture, new GestureResultCallback() {
            @Override
            public void onCancelled(GestureDescription gestureDescription) {
                Log.i("Key_event", "onCancelled");
                super.onCancelled(gestureDescription);
            }

            @Override
            public void onCompleted(GestureDescription gestureDescription) {
                Log.i("Key_event", "onCompleted " + gesture.toString());
                super.onCompleted(gestureDescription);
            }
        }, null);
    }

    /**
     * Runs startBlocking as if the Spage package had opened; both key handlers remove it on each
     * down.
     */
    Runnable launchAssistantTask = new Runnable() {
        @Override
        public void run() {
            startBlocking(RemapUtils.spagePackage);
        }
    };

    /**
     * Posted when a search is deferred on the lock screen, so an unlock more than 10 seconds later
     * runs nothing.
     */
    Runnable assistResetTask = new Runnable() {
        public void run() {
            assistantPending = false;
            assistPending = false;
        }
    };

    /**
     * Tries the WEB_SEARCH activity and falls back to RemapUtils.openGoogleSearch when the start
     * fails.
     */
    public void launchWebSearch() {
        Intent intent = new Intent("android.speech.action.WEB_SEARCH").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (!startIntentActivity(intent)) throw new ActivityNotFoundException();
        } catch (Exception e) {
            RemapUtils.openGoogleSearch(context);
        }
    }

    /**
     * Locked, the secure still-image camera intent is sent to the camera package, which can open
     * over the keyguard; unlocked, the package's launch intent is used, and a missing app shows a
     * toast.
     */
    public void openCamera() {
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA_SECURE");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setPackage("com.sec.android.app.camera");
            try {
                startIntentActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, "App not found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.sec.android.app.camera");
                if (!isHybridService())
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                else
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startIntentActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, "App not found!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The package comes from prefKey plus "ActionApp_pkg"; an empty value asks the user to pick an
     * app, and a package without a launch intent ends in the catch with the not-found toast.
     */
    public void launchSavedApp(String prefKey) {
        String pkg = prefs.getString(prefKey + "ActionApp_pkg", "");
        if (pkg.equals("")) {
            Toast.makeText(context, "Please select app in settings!", Toast.LENGTH_SHORT).show();
        } else
            try {
                Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
                if (!isHybridService())
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                else
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startIntentActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, "App not found!", Toast.LENGTH_SHORT).show();
            }
    }

    /**
     * The shortcut is stored as an intent URI under prefKey plus "ActionShortcut_uri"; a value
     * that fails to parse shows the same not-found toast.
     */
    public void launchSavedShortcut(String prefKey) {
        String uri = prefs.getString(prefKey + "ActionShortcut_uri", "");
        if (uri.equals("")) {
            Toast.makeText(context, "Please select app in settings!", Toast.LENGTH_SHORT).show();
        } else
            try {
                Intent intent = Intent.parseUri(uri, 0);
                if (!isHybridService())
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                else
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startIntentActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, "App not found!", Toast.LENGTH_SHORT).show();
            }
    }

    /**
     * Starts the AppSecure activity without animation or history; delayedLaunch and startBlocking
     * call it for app actions on the lock screen.
     */
    public void launchAppSecure() {
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) return;
        Intent intent = new Intent(this, AppSecure.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startIntentActivity(intent);
    }

    /**
     * Locked, the voice command intent is used; unlocked, the reflective voice search.
     */
    public void launchVoiceCommand() {
        if (isKeyguardLocked()) {
            try {
                Intent intent = new Intent("android.intent.action.VOICE_COMMAND").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startIntentActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context.getApplicationContext(), "Unfortunateley your device is not compatible", Toast.LENGTH_SHORT).show();
            }
        } else launchVoiceSearch();
    }

    /**
     * Actions that start another app's screen, which get the extra AppSecure launch when run on
     * the lock screen.
     */
    public boolean isAppAction(String action) {
        return action.equals("prefActionApp") || action.equals("prefActionAssist") || action.equals("prefActionDialer");
    }

    /**
     * Closes the assistant after it opens. An overlay is closed with the close-dialogs broadcast,
     * delayed 250 ms unlocked or 500 ms locked on Bixby 2052; a full launch on the lock screen
     * starts AppNew; unlocked, it goes home when prefBlockModePerformance or prefJumpHome is set,
     * otherwise back to the last app when the hybrid mode flag is stored.
     */
    public void handleBixbyLaunch(boolean inSecureMode, boolean fromOverlay) {
        if (fromOverlay) {
            if (RemapUtils.isBixbyVersion2052(context)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(closeDialogsIntent);
                    }
                }, !isKeyguardLocked() ? 250 : 500);
            } else sendBroadcast(closeDialogsIntent);
        } else if (inSecureMode) {
            Intent intent = new Intent(this, AppNew.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            if (isBixby2Installed()) intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startIntentActivity(intent);
        } else {
            boolean jumpHome = prefs.getBoolean("prefBlockModePerformance", false) || prefs.getBoolean("prefJumpHome", false);
            boolean jumpLast = prefs.getBoolean("prefBlockModeHybrid", false);
            if (jumpHome) goHome();
            else if (jumpLast) launchLastApp();
        }
    }

    /**
     * With Bixby 2 installed, any package containing the Bixby package name matches, its
     * ".overlay" form included; otherwise only an exact Spage package match counts.
     */
    public boolean isBixbyPackage(String eventPackage) {
        if (isBixby2Installed()) {
            return eventPackage.contains(RemapUtils.bixbyPackage);
        } else {
            return eventPackage.equals(RemapUtils.spagePackage);
        }
    }

    public void openDialer() {
        Intent intent = new Intent("android.intent.action.DIAL");
        startIntentActivity(intent);
    }

    /**
     * Steps the volume up every 50 ms for as long as it stays posted; the long-press tasks start
     * it 200 ms after a volume-up action and every release removes it, so holding 1500 ms with the
     * default 750 ms long press gives about 11 extra steps.
     */
    Runnable volumeUpRepeatTask = new Runnable() {
        @Override
        public void run() {
            adjustVolume(1, false);
            handler.removeCallbacks(volumeUpRepeatTask);
            handler.postDelayed(volumeUpRepeatTask, 50);
        }
    };

    Runnable volumeDownRepeatTask = new Runnable() {
        @Override
        public void run() {
            adjustVolume(0, false);
            handler.removeCallbacks(volumeDownRepeatTask);
            handler.postDelayed(volumeDownRepeatTask, 50);
        }
    };

    /**
     * Long press for the volume keys, run from handleVolumeKey's timer; it builds its key from
     * volumeKeySuffix, sets longPressActive for the release and peek logic, starts the volume
     * repeat for volume actions, and buzzes 25 ms unless prefVibrateLong is off.
     */
    Runnable longPressTask = new Runnable() {
        public void run() {
            String customPrefString = "prefActLongPress" + volumeKeySuffix;
            if (isKeyguardLocked()) customPrefString = "prefActLongPressLock" + volumeKeySuffix;

            actionDelay = 0;
            if (isKeyguardLocked() && isAppAction(longPressAction))
                delayedLaunch(longPressAction);
            performAction(longPressAction, customPrefString);
            longPressActive = true;

            if (longPressAction.equals("prefActionVolumeDown")) {
                handler.removeCallbacks(volumeDownRepeatTask);
                handler.postDelayed(volumeDownRepeatTask, 200);
            } else if (longPressAction.equals("prefActionVolumeUp")) {
                handler.removeCallbacks(volumeUpRepeatTask);
                handler.postDelayed(volumeUpRepeatTask, 200);
            }

            if (vibrator != null && prefs.getBoolean("prefVibrateLong", true))
                vibrator.vibrate(25);
        }

    };

    /**
     * Volume double-long press: same steps as longPressTask, with the double-long key and
     * doubleLongPressActive.
     */
    Runnable doubleLongPressTask = new Runnable() {
        public void run() {
            String customPrefString = "prefActDoubleLongPress" + volumeKeySuffix;
            if (isKeyguardLocked()) customPrefString = "prefActDoubleLongPressLock" + volumeKeySuffix;

            actionDelay = 0;
            if (isKeyguardLocked() && isAppAction(doubleLongPressAction))
                delayedLaunch(doubleLongPressAction);
            performAction(doubleLongPressAction, customPrefString);
            doubleLongPressActive = true;

            if (doubleLongPressAction.equals("prefActionVolumeDown")) {
                handler.removeCallbacks(volumeDownRepeatTask);
                handler.postDelayed(volumeDownRepeatTask, 200);
            } else if (doubleLongPressAction.equals("prefActionVolumeUp")) {
                handler.removeCallbacks(volumeUpRepeatTask);
                handler.postDelayed(volumeUpRepeatTask, 200);
            }

            if (vibrator != null && prefs.getBoolean("prefVibrateLong", true))
                vibrator.vibrate(25);
        }
    };

    /**
     * Deferred single press for the volume keys; a down within the double window removes it before
     * it runs.
     */
    Runnable singlePressTask = new Runnable() {
        public void run() {
            String customPrefString = "prefActSinglePress" + volumeKeySuffix;
            if (isKeyguardLocked()) customPrefString = "prefActSinglePressLock" + volumeKeySuffix;

            actionDelay = 0;
            if (isKeyguardLocked() && isAppAction(singlePressAction))
                delayedLaunch(singlePressAction);
            performAction(singlePressAction, customPrefString);
        }
    };

    /**
     * Runs 750 ms after a lone button press; a pending flag still set means no assistant window
     * appeared, so the assistant is recorded as disabled, and isSpageEnabled then lets the key
     * handlers run single presses themselves.
     */
    Runnable clearBixbyDisabledTask = new Runnable() {
        @Override
        public void run() {
            if (bixbyDisablePending && !prefs.getBoolean("prefBixbyIsDisabled", false)) {
                prefsEditor.putBoolean("prefBixbyIsDisabled", true);
                prefsEditor.apply();
            }
            bixbyDisablePending = false;
        }
    };

    /**
     * Button double-long press: it reads the double-long key again into the longPressAction field,
     * with the Lock key when locked, then runs it as the volume tasks do and sets
     * doubleLongPressActive.
     */
    Runnable doubleLongPressCustomTask = new Runnable() {
        @Override
        public void run() {
            String customPrefString = "prefActDoubleLongPress" + customProfileSuffix;
            longPressAction = prefs.getString(customPrefString, "prefActionDisable");
            if (isKeyguardLocked()) {
                customPrefString = "prefActDoubleLongPressLock" + customProfileSuffix;
                longPressAction = prefs.getString(customPrefString, "prefActionDisable");
            }
            actionDelay = 0;
            if (isKeyguardLocked() && isAppAction(longPressAction))
                delayedLaunch(longPressAction);
            performAction(longPressAction, customPrefString);
            doubleLongPressActive = true;

            if (longPressAction.equals("prefActionVolumeDown")) {
                handler.removeCallbacks(volumeDownRepeatTask);
                handler.postDelayed(volumeDownRepeatTask, 200);
            } else if (longPressAction.equals("prefActionVolumeUp")) {
                handler.removeCallbacks(volumeUpRepeatTask);
                handler.postDelayed(volumeUpRepeatTask, 200);
            }

            if (vibrator != null && prefs.getBoolean("prefVibrateLong", true))
                vibrator.vibrate(25);
        }
    };
    /**
     * Button long press: it reads the long-press key again, with customProfileSuffix and the Lock
     * key when locked, rather than using handleBixbyKey's locals, then sets longPressActive.
     */
    Runnable longPressCustomTask = new Runnable() {
        @Override
        public void run() {
            String customPrefString = "prefActLongPress" + customProfileSuffix;
            longPressAction = prefs.getString(customPrefString, "prefActionDisable");
            if (isKeyguardLocked()) {
                customPrefString = "prefActLongPressLock" + customProfileSuffix;
                longPressAction = prefs.getString(customPrefString, "prefActionDisable");
            }
            actionDelay = 0;
            if (isKeyguardLocked() && isAppAction(longPressAction))
                delayedLaunch(longPressAction);
            performAction(longPressAction, customPrefString);
            longPressActive = true;

            if (longPressAction.equals("prefActionVolumeDown")) {
                handler.removeCallbacks(volumeDownRepeatTask);
                handler.postDelayed(volumeDownRepeatTask, 200);
            } else if (longPressAction.equals("prefActionVolumeUp")) {
                handler.removeCallbacks(volumeUpRepeatTask);
                handler.postDelayed(volumeUpRepeatTask, 200);
            }
            if (vibrator != null && prefs.getBoolean("prefVibrateLong", true))
                vibrator.vibrate(25);
        }
    };
    /**
     * Deferred button single press: it reads the single key again, switching to the Lock key when
     * locked, and runs it only while isSpageEnabled is false.
     */
    Runnable assistCustomTask = new Runnable() {
        @Override
        public void run() {
            String customPrefString = "prefAct" + customProfileSuffix;
            String customPerformString = prefs.getString(customPrefString, "prefActionAssistExtra");
            if (isKeyguardLocked() && isLockModeEnabled()) {
                customPrefString = "prefActLock" + customProfileSuffix;
                customPerformString = prefs.getString(customPrefString, "prefActionDisable");
            }
            if (!isSpageEnabled()) {
                actionDelay = 0;
                if (isKeyguardLocked() && isAppAction(customPerformString))
                    delayedLaunch(customPerformString);
                performAction(customPerformString, customPrefString);
            }
        }
    };

    /**
     * Legacy camera held between setCameraFlash calls while the flash is lit; null when released.
     */
    private Camera cameraDevice;

    /**
     * Re-applies the lock rotateScreen recorded, but only when the display is not already at that
     * rotation; it needs secure settings access and shows a toast without it.
     */
    public void restoreRotation() {
        if (RemapUtils.hasCallingPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
            WindowManager wind = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int current = wind.getDefaultDisplay().getRotation();
            if (savedRotation != -1 && savedRotation != current) {
                Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, savedRotation);
                Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            }
        } else {
            Toast.makeText(context, "Please grant permission over PC", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Answers only from Android O, and only with the answer-calls permission; without the
     * permission it asks the user to grant it.
     */
    private void answerCall() {
        TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && telecomManager != null) {
            if (ActivityCompat.checkSelfPermission(this, "android.permission.ANSWER_PHONE_CALLS") != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "Please select action again and grant permission!", Toast.LENGTH_LONG).show();
                return;
            }
            telecomManager.acceptRingingCall();
        }
    }

}
