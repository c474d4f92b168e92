package com.talvovex.bxactions;

import android.Manifest;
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
import android.hardware.camera2.CameraMetadata;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import com.talvovex.bxactions.activitytest.AppNew;
import com.talvovex.bxactions.activitytest.AppSecure;
import app.remap.RemapUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

public class GestureServiceActionsHybrid1 extends AccessibilityService implements
        SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {

    /**
     * Created with no Looper argument, so it is bound to the thread that constructs the service.
     * The logcat observer thread and the keyguard poller post their work here, and every press,
     * long-press and repeater runnable is scheduled and cancelled on this one queue.
     */
    final Handler handler = new Handler();
    private final static int sdkVersion = Build.VERSION.SDK_INT;
    public final static String packageName = GestureServiceActionsHybrid1.class.getPackage().getName();
    public final static String proPackageName = packageName + ".pro";
    AudioManager audioManager;
    ScreenStateReceiver screenReceiver;
    /**
     * screenShortSide and screenLongSide are fixed in onCreate so that the short side is never
     * larger than the long one, whatever the orientation at start. swipeOpenDrawer uses them to
     * place its stroke.
     */
    int screenShortSide;
    int screenLongSide;
    WindowManager.LayoutParams overlayLayoutParams;
    KeyguardManager keyguardManager;
    /**
     * logcatProcess, logcatStream and logcatScanner belong to the observer thread started by
     * startLogcatThread. stopLogcat closes the scanner, destroys the process and closes the stream
     * in that order, then nulls each.
     */
    Process logcatProcess;
    InputStream logcatStream;
    Scanner logcatScanner;
    Thread observerThread;
    Thread secondaryThread;
    SharedPreferences prefs;
    GestureDescription swipeGesture;
    String homePackage;
    Intent homeIntent;
    Intent closeDialogsIntent;
    UsageStatsManager usageStatsManager;
    AudioManager audioManager2;
    TelephonyManager telephonyManager;
    NotificationManager notificationManager;
    Vibrator vibrator;
    PowerManager.WakeLock actionWakeLock;
    PowerManager.WakeLock cpuWakeLock;
    CameraManager cameraManager;
    SensorManager sensorManager;
    Sensor sensor;
    SharedPreferences.Editor prefsEditor;
    private Camera camera;
    WindowManager windowManager;
    Context context;
    String singlePressAction;
    String doublePressAction;
    String longPressAction;
    String doubleLongPressAction;
    Boolean debugLogging = true;
    /**
     * Set from the proximity sensor in onSensorChanged. While it is true, onKeyEvent passes keys
     * through and runDelayedAction, handleForegroundApp and both logcat-key handlers return at
     * once, so nothing fires from a covered sensor.
     */
    public boolean pocketed = false;
    boolean bixbyDisablePending = false;
    public boolean cameraForeground = false;
    /**
     * Holds "VolUp" or "VolDown" from the last handleVolumeKey call. The volume runnables append
     * it to their preference keys when they fire, so a runnable always reads the settings for the
     * key that scheduled it most recently.
     */
    String keySuffix = "";
    /**
     * assistPending and assistExtraPending defer an assist action asked for on the lock screen.
     * ScreenStateReceiver runs the deferred action on ACTION_USER_PRESENT, and clearAssistFlags
     * drops both flags 10 seconds after they are set.
     */
    boolean assistPending = false;
    boolean assistExtraPending = false;
    boolean initialized = false;
    boolean remapFlag = false;
    int longPressTimeMs = 800;
    int pressCount = 0;
    public boolean callOffhook = false;
    public boolean callRinging = false;
    public boolean mediaKeysBlocked = false;
    /**
     * Set to true by a long-press or double-long-press runnable once its action has run. The
     * release branch of handleVolumeKey and handleBixbyKeyPress reads them to decide whether a
     * peek action must be undone, then clears both.
     */
    boolean longPressArmed = false;
    boolean doubleLongPressArmed = false;
    String defaultVolumeAction = "";
    boolean keyguardPolling = false;
    boolean observerActive = false;
    boolean observerRunning = false;
    /**
     * screenOn follows SCREEN_ON and SCREEN_OFF directly, while screenInteractive turns true only
     * 2000 ms after SCREEN_ON through enableInteractive. toggleScreenPower tests one or the other
     * depending on RemapUtils checks.
     */
    boolean screenOn = true;
    boolean screenInteractive = true;
    ImageView overlayView = null;
    /**
     * Delay that runDelayedAction reads at the moment it is called. Each caller sets it just
     * before the call: 0 for key gestures, 150 or 1000 in handleForegroundApp, so a new value
     * never reaches an action that was already posted.
     */
    int actionDelayMs = 150;
    /**
     * Gate for handleForegroundApp: closed on each accepted call and reopened by
     * eventThrottleReset 330 ms later, so bursts of window events for the same launch run the
     * action once.
     */
    boolean eventThrottleOpen = true;
    boolean cameraStartPending = false;
    boolean torchOn = false;
    boolean paused = false;
    long previousEventTime = 0L;
    long lastEventTime = 0L;
    long lastUpTime = 0L;
    String logBuffer = "";
    boolean fastPathFlag = false;
    /**
     * Package for which a sticky fullscreen was turned on; an empty string means fullscreen is not
     * tied to any app. restoreSystemUi compares it with currentPackage whenever the foreground app
     * changes.
     */
    String immersivePackage = "";
    boolean methodBlock = true;
    String currentPackage = "";
    String currentClass = "";
    String lastLaunchablePackage = "";
    String previousLaunchablePackage = "";
    String lastSeenPackage = "";
    String lastForegroundPackage = "";
    /**
     * Chosen by updateLogcatMode and read for every line in logcatRunnable. Value 0 selects the
     * value=1 and value=0 lines with wink confirmation, 10 the keyAction lines, 21 lock-screen key
     * lines plus window lines, and 20 window lines alone.
     */
    int logcatMode = 0;
    boolean bixbyLogRunning = false;
    long windowStartTime = 0L;
    long lastDownTime = 0L;
    long pressTime = 0L;
    long releaseTime = 0L;
    /**
     * winkTime, winkPending and winkConfirmed pair a press line with a following
     * android.bixby.WinkService line in logcatMode 0. windowStartTime marks when the press line
     * was read, and the wink line must arrive within 250 ms of it.
     */
    long winkTime = 0L;
    long lastKeyTime = 0L;
    int lastAction = -1;
    boolean winkConfirmed = false;
    boolean winkPending = false;
    /**
     * throttleUntil is the time, in elapsedRealtime milliseconds, at which the last throttled
     * event was scheduled to be handled. throttleStep is the minimum spacing that
     * computeThrottleDelay keeps between handled events.
     */
    long throttleUntil = 0L;
    long throttleStep = 60L;
    /**
     * logMarker starts as "=", which matches any line holding that character, so the first press
     * lines are accepted broadly. After a wink confirms a press it becomes parsedKeyLabel, the
     * parenthesised text cut from the press line, and it returns to "=" when prefRemapBixby
     * changes.
     */
    String parsedKeyLabel = "";
    String logMarker = "=";
    boolean zelloActive = false;

    /**
     * launchAssistant joins launchPrefix, assistMiddle and assistSuffix into the method name
     * launchAssist and looks it up by reflection on the class of the search system service.
     */
    String assistSuffix = "sist";
    String launchPrefix = "launch";
    String assistMiddle = "As";
    String searchServiceName = Context.SEARCH_SERVICE;

    /**
     * Posted 2000 ms after ACTION_SCREEN_ON and removed on every screen broadcast, so a screen
     * that turns off again within two seconds never becomes interactive here.
     */
    Runnable enableInteractive = new Runnable() {
        @Override
        public void run() {
            screenInteractive = true;
        }
    };

    /**
     * Steps the ringer one place round normal, vibrate, silent and back to normal; a mode outside
     * those three also goes to normal. Setting the mode can throw SecurityException when the app
     * lacks notification policy access.
     */
    private void cycleRingerMode() {
        int ringerMode = audioManager.getRingerMode();

        try {
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL)
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE)
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            else if (ringerMode == AudioManager.RINGER_MODE_SILENT)
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            else
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } catch (SecurityException e) {
            // The user is sent to the policy-access settings screen only when access is really
            // missing; any other SecurityException is swallowed and the ringer stays as it was.
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Toast.makeText(context, getString(R.string.pref_accnoti), Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }
    /**
     * Two-state variant: normal goes to vibrate, and vibrate, silent or any other mode goes to
     * normal, so from silent one call restores sound.
     */
    private void toggleRingerModeIos() {
        int ringerMode = audioManager.getRingerMode();

        try {
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            } else
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } catch (SecurityException e) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Toast.makeText(context, getString(R.string.pref_accnoti), Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }
    /**
     * Does not change notifications itself; it broadcasts an intent with action
     * com.talvovex.bxactions and extra Action=markLastRead for the notification observer to act
     * on. With the screen off or the observer not running it shows a toast instead.
     */
    private void markNotificationsRead() {
        if (RemapUtils.isNotificationObserverRunning(context) && screenOn) {
            Intent intent = new Intent("com.talvovex.bxactions");
            intent.putExtra("Action", "markLastRead");
            sendBroadcast(intent);
        } else
            Toast.makeText(context, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
    }
    /**
     * Same broadcast scheme as markNotificationsRead with extra Action=clearAll, and the same
     * screen-on and observer-running condition.
     */
    private void clearNotifications() {
        if (RemapUtils.isNotificationObserverRunning(context) && screenOn) {
            Intent intent = new Intent("com.talvovex.bxactions");
            intent.putExtra("Action", "clearAll");
            sendBroadcast(intent);
        } else
            Toast.makeText(context, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
    }
    /**
     * Same broadcast scheme with extra Action=cancelAllMark, and the same condition and fallback
     * toast.
     */
    private void cancelMarkedNotifications() {
        if (RemapUtils.isNotificationObserverRunning(context) && screenOn) {
            Intent intent = new Intent("com.talvovex.bxactions");
            intent.putExtra("Action", "cancelAllMark");
            sendBroadcast(intent);
        } else
            Toast.makeText(context, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
    }
    /**
     * Works on API 26 and later, where acceptRingingCall needs ANSWER_PHONE_CALLS. Without the
     * permission it asks the user to reselect the action; below API 26 or with no telecom service
     * it does nothing.
     */
    private void answerCall() {
        TelecomManager telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && telecomManager != null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "Please select action again and grant permission!", Toast.LENGTH_LONG).show();
            } else {
                telecomManager.acceptRingingCall();
            }
        }
    }
    /**
     * Sends key event 120 through a root shell and waits for the shell to end. An IOException, as
     * when su cannot be run, or an interrupt shows the pref_noroot toast.
     */
    private void screenshotRoot() {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", "input keyevent 120"});
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            Toast.makeText(this, getString(R.string.pref_noroot), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null for a null class or when getMethod finds no public method with that name and
     * parameter list, so callers test for null instead of catching. getMethod also finds inherited
     * public methods.
     */
    public static Method findMethod(Class<?> hookClass, String methodName, Class<?>... param) {
        if (hookClass == null)
            return null;

        try {
            return hookClass.getMethod(methodName, param);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public void initHook() {

    }

    /**
     * True for the four actions that open an activity and need AppSecure shown first on the lock
     * screen. Callers pair it with isKeyguardLocked before calling scheduleSecureLaunch.
     */
    public boolean needsSecureLaunch(String actionName) {
        return actionName.equals("prefActionApp") || actionName.equals("prefActionAssist")
                || actionName.equals("prefActionDialer") || actionName.equals("prefActionAssistExtra");
    }

    /**
     * Before API 23 the overlay permission is granted at install, so no runtime check is made.
     */
    @SuppressLint("NewApi")
    private boolean hasOverlayPermission() {
        if (sdkVersion < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(this);
    }

    /**
     * Builds a 1 by 1 pixel, hidden overlay in the top right corner that toggleFullscreen uses
     * only to carry system UI visibility flags. Without overlay permission the view is created but
     * not added, and the settings screen is opened instead; the method returns true either way.
     */
    public boolean createOverlayView() {
        overlayView = new ImageView(this);

        overlayLayoutParams = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        overlayLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;

        overlayView.setVisibility(View.GONE);

        if (hasOverlayPermission()) {
            windowManager.addView(overlayView, overlayLayoutParams);
        } else {
            requestOverlayPermission();
        }
        return true;
    }

    /**
     * Shows AppSecure ahead of the action on the lock screen. The delay is 0 ms for
     * prefActionAssistExtra and 500 ms for any other action, and the launch is always posted to
     * the handler, never run inline.
     */
    public void scheduleSecureLaunch(String action) {
        int delay = 0;

        if (!action.equals("prefActionAssistExtra")) {
            delay = 500;
        }
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                launchSecureApp();
            }
        }, delay);
    }

    /**
     * Does nothing in the volume service, while an observer is marked running, or without remap
     * permissions. observerRunning is set before the thread starts, so a second call made before
     * the thread ends returns early.
     */
    public void startLogcatThread() {
        if (isVolumeService()) {
            return;
        }
        if (observerRunning || !RemapUtils.hasRemapPermissions(GestureServiceActionsHybrid1.this)) {
            return;
        }

        observerRunning = true;

        // An older observer thread may still be blocked reading; interrupting it before the new
        // one starts leaves only one reader driving handleBixbyKeyPress.
        if (observerThread != null) {
            try {
                observerThread.interrupt();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        observerThread = new Thread(logcatRunnable);
        observerThread.setPriority(Thread.MIN_PRIORITY);
        observerThread.start();

    }

    /**
     * Wraps the intent in an activity PendingIntent with request code 0 and FLAG_UPDATE_CURRENT
     * and sends it at once. A cancelled PendingIntent is only logged; other exceptions, such as
     * from a null intent, reach the caller, which is why most callers wrap this in try.
     */
    public void sendPendingIntent(Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the observer thread's finally block. Closing the scanner and stream and
     * destroying the process unblocks any read that is still waiting.
     */
    public void stopLogcat() {
        try {
            if (logcatScanner != null) {
                logcatScanner.close();
            }
            logcatScanner = null;
        } catch (IllegalStateException ignored) {
        }
        if (logcatProcess != null) {
            logcatProcess.destroy();
        }
        logcatProcess = null;

        try {
            if (logcatStream != null) {
                logcatStream.close();
            }
            logcatStream = null;
        } catch (IOException ignored) {
        }

        if (observerThread != null) {
            try {
                observerThread.interrupt();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        // The observer ended although it should still run, so restart it
        if (observerRunning) {
            observerRunning = false;
            startLogcatThread();
        }

    }

    /**
     * Runs one configured action by its preference value after actionDelayMs, read when this
     * method is called. It does nothing while pocketed. prefKey is the preference-key prefix
     * for the gesture, for example "prefActDoublePressVolUp". launchConfiguredApp, launchShortcut
     * and runTaskerTask append to it to read the settings for that gesture. Unknown names,
     * including prefActionDisable and prefActionEnable, do nothing.
     */
    public void runDelayedAction(final String actionName, final String prefKey) {

        // The pocket check runs before the wake lock, so a covered sensor neither wakes the screen
        // nor queues anything.
        if (pocketed) {
            return;
        }
        // The screen-waking lock is taken before the delay so the display is already on when the
        // posted action opens its activity.
        acquireActionWakeLock(actionName);

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // While the phone rings and prefAcceptCall is on in the hybrid service, any action
                // answers the call instead; the configured action is not run.
                if (callRinging && prefs.getBoolean("prefAcceptCall", false) && isHybridService()) {
                    answerCall();
                } else {
                    if (actionName.equals("prefActionHome")) {
                        performGlobalAction(GLOBAL_ACTION_HOME);
                    } else if (actionName.equals("prefActionBack")) {
                        performGlobalAction(GLOBAL_ACTION_BACK);
                    } else if (actionName.equals("prefActionCam")) {
                        launchCamera();
                    } else if (actionName.equals("prefActionApp")) {
                        launchConfiguredApp(prefKey);
                    } else if (actionName.equals("prefActionShortcut")) {
                        launchShortcut(prefKey);
                    } else if (actionName.equals("prefActionAssist")) {
                        // On the lock screen a search cannot open, so the request waits for
                        // ACTION_USER_PRESENT. Any earlier clearAssistFlags is removed first, so
                        // the 10 second window restarts with every new request.
                        if (isKeyguardLocked()) {
                            assistPending = true;
                            handler.removeCallbacks(clearAssistFlags);
                            handler.postDelayed(clearAssistFlags, 10000);
                        } else {
                            launchWebSearch();
                        }
                    } else if (actionName.equals("prefActionAssistExtra")) {
                        if (isKeyguardLocked()) {
                            assistExtraPending = true;
                            handler.removeCallbacks(clearAssistFlags);
                            handler.postDelayed(clearAssistFlags, 10000);
                        } else {
                            launchAssistant();
                        }
                    } else if (actionName.equals("prefActionAssistLock")) {
                        launchVoiceCommand();
                    } else if (actionName.equals("prefActionNow")) {
                        RemapUtils.openGoogleSearch(context);
                    } else if (actionName.equals("prefActionTask")) {
                        performGlobalAction(GLOBAL_ACTION_RECENTS);
                    } else if (actionName.equals("prefActionPower")) {
                        performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
                    } else if (actionName.equals("prefActionNotif")) {
                        performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                    } else if (actionName.equals("prefActionSet")) {
                        performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
                    } else if (actionName.equals("prefActionSplit")) {
                        performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
                    } else if (actionName.equals("prefActionLast")) {
                        openRecents();
                    } else if (actionName.equals("prefActionSilent")) {
                        toggleDoNotDisturb();
                    } else if (actionName.equals("prefActionFlash")) {
                        toggleFlashlight();
                    } else if (actionName.equals("prefActionFlashStrong")) {
                        if (RemapUtils.hasPermission(context, Manifest.permission.CAMERA)) {
                            toggleStrongFlash(false);
                        } else {
                            Toast.makeText(context, "Please select action again and grant permission!", Toast.LENGTH_LONG).show();
                        }
                    } else if (actionName.equals("prefActionFullscreen")) {
                        toggleFullscreen(false);
                    } else if (actionName.equals("prefActionFullscreenCurrent")) {
                        toggleFullscreen(true);
                    } else if (actionName.equals("prefActionRinger")) {
                        cycleRingerMode();
                    } else if (actionName.equals("prefActionDrawer")) {
                        swipeOpenDrawer();
                    } else if (actionName.equals("prefActionRotate")) {
                        toggleAutoRotate();
                    } else if (actionName.equals("prefActionDialer")) {
                        openDialer();
                    } else if (actionName.equals("prefActionPlay")) {
                        dispatchPlayPause();
                    } else if (actionName.equals("prefActionMusicNext")) {
                        dispatchNextTrack();
                    } else if (actionName.equals("prefActionMusicPrev")) {
                        dispatchPreviousTrack();
                    } else if (actionName.equals("prefActionScreen")) {
                        takeScreenshot();
                    } else if (actionName.equals("prefActionTasker")) {
                        runTaskerTask(prefKey);
                    } else if (actionName.equals("prefActionScreenRoot")) {
                        screenshotRoot();
                    } else if (actionName.equals("prefActionHeadsup")) {
                        toggleHeadsUp();
                    } else if (actionName.equals("prefActionRingerIOS")) {
                        toggleRingerModeIos();
                    } else if (actionName.equals("prefActionVolumeUp")) {
                        adjustVolume(1, true);
                    } else if (actionName.equals("prefActionVolumeDown")) {
                        adjustVolume(0, true);
                    } else if (actionName.equals("prefActionMark")) {
                        markNotificationsRead();
                    } else if (actionName.equals("prefActionCancel")) {
                        clearNotifications();
                    } else if (actionName.equals("prefActionCancelMark")) {
                        cancelMarkedNotifications();
                    } else if (actionName.equals("prefActionScreenOnOff")) {
                        toggleScreenPower();
                    } else if (actionName.equals("prefActionZello")) {
                        // One action alternates between zelloPttDown and zelloPttUp on
                        // zelloActive, so one gesture starts and the next gesture ends; a peeked
                        // long press also ends it on release.
                        if (zelloActive) {
                            zelloPttUp();
                        } else {
                            zelloPttDown();
                        }
                    }
                }
            }
        }, actionDelayMs);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // System services are fetched once here and kept for the life of the service; audioManager
        // and audioManager2 hold the same service.
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        audioManager2 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        context = GestureServiceActionsHybrid1.this;
        // The callback keeps torchOn matching the real torch state, including changes made by
        // other apps, so toggleFlashlight can flip it. A null handler delivers callbacks on this
        // thread's looper.
        cameraManager.registerTorchCallback(torchCallback, null);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        prefsEditor = prefs.edit();
        methodBlock = prefs.getBoolean("prefMethodBlock", true);

        usageStatsManager = (UsageStatsManager) getSystemService("usagestats");

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The proximity sensor may be missing, leaving sensor null; registerProximity and
        // unregisterProximity then do nothing and pocketed stays false.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // actionWakeLock turns the screen on when acquired and keeps it on briefly after release.
        // cpuWakeLock only keeps the CPU running so delayed runnables fire with the screen off.
        // Both are used with timeouts.
        actionWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "bx");
        cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bx");

        initialized = false;

        Display display = windowManager.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        screenShortSide = screenSize.x;
        screenLongSide = screenSize.y;

        // Swaps the sides when the service starts in landscape. A 2220 by 1080 landscape display
        // gives screenShortSide 1080 and screenLongSide 2220, the same as portrait.
        if (screenSize.x > screenSize.y) {
            screenShortSide = screenSize.y;
            screenLongSide = screenSize.x;
        }

        screenReceiver = new ScreenStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction("com.sec.android.app.camera.ACTION_CAMERA_START");
        intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        // Package broadcasts carry a package: URI, so they need their own filter with that scheme.
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addDataScheme("package");

        // Both filters register the same receiver object. Registration errors are ignored, so the
        // service still starts without screen and phone state tracking.
        try {
            registerReceiver(screenReceiver, intentFilter);
            registerReceiver(screenReceiver, packageFilter);
        } catch (Exception ignored) {
        }

        longPressTimeMs = prefs.getInt("seekLongPressTime", 750);

        // Resolves the default home activity. When the match is in package "android", which is the
        // system chooser shown when no home app is default, the fixed launcher package name is
        // used instead.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, 0);
        if (resolveInfo.activityInfo != null && !resolveInfo.activityInfo.packageName.equals("android")) {
            homePackage = resolveInfo.activityInfo.packageName;
        } else {
            homePackage = "com.android.launcher";
        }
        homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // SINGLE_TOP and REORDER_TO_FRONT bring an existing home task forward; NEW_TASK is needed
        // because a service has no task of its own.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        closeDialogsIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        // swipeGesture is a 400 px horizontal stroke 40 dp from the top, lasting 1 ms. It runs right
        // to left, or left to right in RTL layouts. At density 3 the offset is 120 px.
        int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        Path path = new Path();
        // In right-to-left layouts the stroke runs from x 0 to 400, in other layouts from 400 to
        // 0, both at y equal to the dp offset.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            path.moveTo(0, offset);
            path.lineTo(400, offset);
        } else {
            path.moveTo(400, offset);
            path.lineTo(0, offset);
        }
        GestureDescription.Builder builder = new GestureDescription.Builder();
        builder.addStroke(new GestureDescription.StrokeDescription(path, 0, 1));
        swipeGesture = builder.build();

        // Registers the proximity listener so pocketed is live from the start.
        resetProximity();

        // The keyguard poller starts only in the hybrid service with usage access, and only when
        // remap permissions are missing or RemapUtils.isBixbyVersion2000 is true. It then tracks
        // the foreground app from usage events.
        if (isHybridService()) {
            if (RemapUtils.hasUsageAccess(this) && ((!RemapUtils.hasRemapPermissions(GestureServiceActionsHybrid1.this) || RemapUtils.isBixbyVersion2000(context)))) {
                keyguardPolling = true;
                Thread th = new Thread(keyguardPoller);
                th.setPriority(Thread.MIN_PRIORITY);
                th.start();
            }
        }

        // The log mode is chosen before the observer starts; logcatRunnable picks it again when it
        // begins running.
        updateLogcatMode();
        startLogcatThread();
        initHook();
    }

    AccessibilityService.GestureResultCallback gestureCallback = new AccessibilityService.GestureResultCallback() {
        @Override
        public void onCompleted(GestureDescription descriptionDelivered) {
            super.onCompleted(descriptionDelivered);
        }

        @Override
        public void onCancelled(GestureDescription gestureDescription) {
            super.onCancelled(gestureDescription);
        }
    };

    /**
     * Broadcasts the push-to-talk down intent with the stayHidden extra and records the pressed
     * state for prefActionZello.
     */
    public void zelloPttDown() {
        zelloActive = true;
        Intent i = new Intent("com.zello.ptt.down");
        i.putExtra("com.zello.stayHidden", true);
        sendBroadcast(i);
    }

    /**
     * Counterpart of zelloPttDown; it clears zelloActive so the next prefActionZello presses
     * again.
     */
    public void zelloPttUp() {
        zelloActive = false;
        Intent i = new Intent("com.zello.ptt.up");
        i.putExtra("com.zello.stayHidden", true);
        sendBroadcast(i);
    }

    /**
     * Only actions that show an activity or system panel wake the screen, for 5000 ms. Torch,
     * volume, ringer and media actions are not listed, so they run with the screen off.
     */
    public void acquireActionWakeLock(String actionName) {
        if (actionName.equals("prefActionCam") || actionName.equals("prefActionApp")
                || actionName.equals("prefActionShortcut") || actionName.equals("prefActionNow")
                || actionName.equals("prefActionAssist") || actionName.equals("prefActionAssistExtra")
                || actionName.equals("prefActionAssistLock") || actionName.equals("prefActionTask")
                || actionName.equals("prefActionPower") || actionName.equals("prefActionNotif")
                || actionName.equals("prefActionSet") || actionName.equals("prefActionLast")
                || actionName.equals("prefActionScreen") || actionName.equals("prefActionScreenRoot")) {
            actionWakeLock.acquire(5000);
        }

    }

    /**
     * Direction 1 raises and 0 lowers the volume, and any other value does nothing. The repeaters
     * pass false so repeated steps show the volume panel without a click sound on each step.
     */
    public void adjustVolume(int direction, boolean withSound) {

        int flag = AudioManager.FLAG_SHOW_UI;

        if (withSound) {
            flag = AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND;
        }

        if (direction == 1) {
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE, flag);
        } else if (direction == 0) {
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER, flag);
        }
    }

    /**
     * Drives the flash through the legacy Camera API by running a preview, keeping one camera open
     * in the camera field while lit. With justKill true, or a flash that is not off, it turns the
     * flash off and releases the camera; otherwise it turns it on.
     */
    public void toggleStrongFlash(boolean justKill) {
        try {
            if (camera == null) {
                camera = Camera.open();
            }
            Camera.Parameters parameters = camera.getParameters();

            if (parameters != null) {
                // Preference order is torch, then on, then auto. When none is supported, or the
                // supported list is null, the camera is released and nothing lights.
                if (!justKill && parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    List<String> flashModes = parameters.getSupportedFlashModes();
                    if (flashModes != null) {

                        String flashMode = null;
                        if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            flashMode = Camera.Parameters.FLASH_MODE_TORCH;
                        } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                            flashMode = Camera.Parameters.FLASH_MODE_ON;
                        } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                            flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                        }

                        if (flashMode != null) {
                            parameters.setFlashMode(flashMode);
                            // startPreview needs a preview target, so a SurfaceTexture is attached
                            // before the parameters are applied and the preview started.
                            SurfaceTexture surfaceTexture = new SurfaceTexture(1);
                            camera.setPreviewTexture(surfaceTexture);
                            camera.setParameters(parameters);
                            camera.startPreview();

                            handler.removeCallbacks(releaseFlashlight);
                            // The flash turns itself off after 300000 ms, five minutes. The CPU
                            // lock runs 325000 ms, 25 s longer, so the off runnable can still fire
                            // with the screen off.
                            handler.postDelayed(releaseFlashlight, 300000);
                            cpuWakeLock.acquire(325000);
                        } else {
                            camera.release();
                            camera = null;
                        }
                    } else {
                        camera.release();
                        camera = null;
                    }
                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    // Cancelling the timer and releasing the CPU lock here keeps a later turn-on
                    // from being cut short by an old timer.
                    handler.removeCallbacks(releaseFlashlight);
                    if (cpuWakeLock.isHeld()) {
                        cpuWakeLock.release();
                    }
                }
            } else if (camera != null) {
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            // Any failure, including a camera held by another app, releases the camera so the next
            // call can open it again.
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }

    }

    /**
     * Posted by toggleStrongFlash when it turns the flash on; it passes justKill true, so it only
     * ever turns the flash off.
     */
    Runnable releaseFlashlight = new Runnable() {
        @Override
        public void run() {
            toggleStrongFlash(true);
        }
    };

    CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {

        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            super.onTorchModeChanged(cameraId, enabled);
            Log.i("Key_event", "onTorchModeChanged: " + enabled);
            // torchOn is the only state toggleFlashlight uses, so it follows every torch change
            // the camera service reports.
            torchOn = enabled;
        }

        @Override
        public void onTorchModeUnavailable(String cameraId) {
            super.onTorchModeUnavailable(cameraId);
        }
    };

    /**
     * Drops deferred assist requests once the 10 second window runs out, so unlocking later does
     * not open search.
     */
    Runnable clearAssistFlags = new Runnable() {
        @Override
        public void run() {
            assistExtraPending = false;
            assistPending = false;
        }
    };

    /**
     * Decides what to do with the window that the remapped key opened. An overlay only gets
     * dialogs closed; on the lock screen AppNew is started; otherwise the performance or jump-home
     * preference goes home, and hybrid block mode reopens the previous app. Close-dialogs is
     * always broadcast at the end, so an overlay gets it twice.
     */
    public void handleBixbyLaunch(boolean isLocked, boolean isOverlay) {
        if (isOverlay) {
            sendBroadcast(closeDialogsIntent);
        } else if (isLocked) {
            Intent intent = new Intent(this, AppNew.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            if (isBixby2Installed()) {
                intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            }
            startActivity(intent);
        } else if (prefs.getBoolean("prefBlockModePerformance", false) || prefs.getBoolean("prefJumpHome", false)) {
            goHome();
        } else if (prefs.getBoolean("prefBlockModeHybrid", false)) {
            openLastApp();
        }
        sendBroadcast(closeDialogsIntent);
    }

    /**
     * With WRITE_SECURE_SETTINGS it flips the global policy_control value between immersive.full=*
     * and immersive.full=; otherwise it shows or hides the overlay carrying immersive flags.
     * setSticky ties fullscreen to currentPackage, so restoreSystemUi undoes it when that app
     * leaves.
     */
    public void toggleFullscreen(boolean setSticky) {
        if (RemapUtils.hasCallingPermission(this, Manifest.permission.WRITE_SECURE_SETTINGS)) {
            String action = Settings.Global.getString(getContentResolver(), "policy_control");
            if (action != null && action.contains("immersive.full=*")) {
                Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=");
            } else {
                Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=*");
                if (setSticky) immersivePackage = currentPackage;
                else immersivePackage = "";
            }
        } else {
            // The overlay is created lazily the first time fullscreen is toggled without the
            // secure-settings permission.
            if (overlayView == null) {
                createOverlayView();
            }
            if (overlayView.isShown()) {
                immersivePackage = "";
                overlayView.setSystemUiVisibility(0);
                overlayView.setVisibility(View.GONE);
            } else {
                if (setSticky) immersivePackage = currentPackage;
                else immersivePackage = "";
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                // When overlay permission was missing the view is not attached, and
                // updateViewLayout would fail, so the layout is updated only for an attached view.
                if (overlayView.isAttachedToWindow()) {
                    windowManager.updateViewLayout(overlayView, overlayLayoutParams);
                }
            }
        }
    }

    /**
     * ACCELEROMETER_ROTATION is read with a default of 1 and flipped. Turning rotation on vibrates
     * 180 ms and turning it off vibrates 60 ms, so the two states feel different.
     */
    public void toggleAutoRotate() {
        if (RemapUtils.hasCallingPermission(this, Manifest.permission.WRITE_SECURE_SETTINGS)) {
            boolean autorotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 1;
            Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, autorotate ? 0 : 1);

            if (vibrator != null && autorotate == false) {
                vibrator.vibrate(180);
            }

            if (vibrator != null && autorotate == true) {
                vibrator.vibrate(60);
            }
        } else {
            Toast.makeText(context, "Please grant permission over PC", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Taps once near the screen edge that matches the current rotation: for ROTATION_0 on a 1080
     * by 2220 display the stroke goes from (540, 1998) to (541, 1999). The stroke starts 10 ms
     * after dispatch and lasts 100 ms; an unknown rotation leaves the path empty.
     */
    public void performTapGesture() {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        float width = size.x;
        float height = size.y;

        Path path = new Path();
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                path.moveTo(width / 2, height * .9f);
                path.lineTo(width / 2 + 1, height * .9f + 1);
                break;
            case Surface.ROTATION_90:
                path.moveTo(width * .9f, height / 2);
                path.lineTo(width * .9f + 1, height / 2 + 1);
                break;
            case Surface.ROTATION_180:
                path.moveTo(width / 2, height * .1f);
                path.lineTo(width / 2 + 1, height * .1f + 1);
                break;
            case Surface.ROTATION_270:
                path.moveTo(width * .15f, height / 2);
                path.lineTo(width * .15f + 1, height / 2 + 1);
                break;
            default:
                break;
        }

        GestureDescription.Builder builder = new GestureDescription.Builder();
        builder.addStroke(new GestureDescription.StrokeDescription(path, 10, 100));

        dispatchGesture(builder.build(), new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCompleted(GestureDescription descriptionDelivered) {
                super.onCompleted(descriptionDelivered);
            }

            @Override
            public void onCancelled(GestureDescription gestureDescription) {
                super.onCancelled(gestureDescription);
            }
        }, null);
    }

    /**
     * Checks the one preference that matches both the key and the lock state, such as
     * prefVolUpLockEnabled for volume up while locked. Keys other than the two volume keys give
     * false.
     */
    public boolean isVolumeKeyRemapped(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && !isKeyguardLocked() && prefs.getBoolean("prefVolDownUnlockEnabled", false)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && isKeyguardLocked() && prefs.getBoolean("prefVolDownLockEnabled", false)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && !isKeyguardLocked() && prefs.getBoolean("prefVolUpUnlockEnabled", false)) {
            return true;
        }
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP && isKeyguardLocked() && prefs.getBoolean("prefVolUpLockEnabled", false);
    }

    /**
     * Returns true to consume the volume key and false to let the system handle it. On down it
     * schedules long or double-long runnables; on up it decides between a peek undo, a double
     * press, an immediate single press or a delayed single press.
     */
    public boolean handleVolumeKey(KeyEvent event) {
        // During a call with prefCallDisable set, the key keeps its normal volume role.
        if ((callOffhook || callRinging) && prefs.getBoolean("prefCallDisable", false)) {
            return false;
        }

        // The single-press default is the plain volume step, so a remapped key with no
        // single-press setting still changes the volume.
        keySuffix = "VolUp";
        defaultVolumeAction = "prefActionVolumeUp";

        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            keySuffix = "VolDown";
            defaultVolumeAction = "prefActionVolumeDown";
        }

        singlePressAction = prefs.getString("prefActSinglePress" + keySuffix, defaultVolumeAction);
        doublePressAction = prefs.getString("prefActDoublePress" + keySuffix, "prefActionDisable");
        longPressAction = prefs.getString("prefActLongPress" + keySuffix, "prefActionDisable");
        doubleLongPressAction = prefs.getString("prefActDoubleLongPress" + keySuffix, "prefActionDisable");

        // On the lock screen the Lock variants replace all four actions. They are stored in fields
        // because the runnables read them when they fire.
        if (isKeyguardLocked()) {
            singlePressAction = prefs.getString("prefActSinglePressLock" + keySuffix, defaultVolumeAction);
            doublePressAction = prefs.getString("prefActDoublePressLock" + keySuffix, "prefActionDisable");
            longPressAction = prefs.getString("prefActLongPressLock" + keySuffix, "prefActionDisable");
            doubleLongPressAction = prefs.getString("prefActDoubleLongPressLock" + keySuffix, "prefActionDisable");
        }

        // The action fields are refreshed before this test, so even a key that is passed through
        // leaves them matching the current key and lock state.
        if (!isVolumeKeyRemapped(event.getKeyCode())) {
            return false;
        }

        Runnable doubleLongPressRun = doubleLongPressRunnable;
        Runnable longPressRun = longPressRunnable;
        Runnable singlePressRun = singlePressRunnable;
        int longPressTime = prefs.getInt("seekLongPressTime", 750);
        int doublePressTime = prefs.getInt("seekDoublePressTime", 350);

        // The CPU lock covers the long-press wait plus 150 ms, so with the default 750 ms it lasts
        // 900 ms and the posted runnable can still run with the screen off.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            cpuWakeLock.acquire(longPressTime + 150);
            lastEventTime = event.getEventTime();

            // A new down cancels a pending single press, which lets a quick second press replace
            // it with a double press.
            handler.removeCallbacks(singlePressRun);

            // previousEventTime still holds the earlier down, so a down within doublePressTime of
            // it arms double-long instead of long. With downs at 1000 and 1300 and the default 350
            // ms, the double-long runnable is posted to fire at 2050.
            if ((lastEventTime - previousEventTime < doublePressTime) && (!doubleLongPressAction.equals("prefActionDisable"))) {
                handler.removeCallbacks(doubleLongPressRun);
                handler.postDelayed(doubleLongPressRun, longPressTime);
            } else if (!longPressAction.equals("prefActionDisable")) {
                handler.removeCallbacks(longPressRun);
                handler.postDelayed(longPressRun, longPressTime);
            }
            previousEventTime = lastEventTime;
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            lastEventTime = event.getEventTime();

            // Any release cancels both hold runnables and stops a volume repeater started by a
            // long press.
            handler.removeCallbacks(longPressRun);
            handler.removeCallbacks(doubleLongPressRun);
            handler.removeCallbacks(volumeUpRepeater);
            handler.removeCallbacks(volumeDownRepeater);

            // Held past the long press: undo the peeked action on release
            if (lastEventTime - previousEventTime >= (longPressTime + 1000) && (longPressArmed || doubleLongPressArmed) && prefs.getBoolean("prefPeekActions", false)) {
                // Reaching here needs the key held at least longPressTime plus 1000 ms (1750 ms
                // with the 750 default) after an armed hold, with prefPeekActions on. The
                // double-long action is copied into longPressAction so the same undo branches
                // serve both.
                if (doubleLongPressArmed) {
                    longPressAction = doubleLongPressAction;
                }
                // Each undo reverses its action: torch off, strong flash off, recents again,
                // play/pause again, push-to-talk up, or Back for actions that opened a window.
                if (longPressAction.equals("prefActionFlash")) {
                    setTorch(false);
                } else if (longPressAction.equals("prefActionFlashStrong")) {
                    toggleStrongFlash(true);
                } else if (longPressAction.equals("prefActionLast")) {
                    openRecents();
                } else if (longPressAction.equals("prefActionPlay")) {
                    dispatchPlayPause();
                } else if (longPressAction.equals("prefActionZello")) {
                    zelloPttUp();
                } else if (isLaunchAction(longPressAction)) {
                    performGlobalAction(GLOBAL_ACTION_BACK);
                }
                longPressArmed = false;
                doubleLongPressArmed = false;
                // The release is consumed and no press action runs.
                return true;
            }

            longPressArmed = false;
            doubleLongPressArmed = false;
            // A hold of at least longPressTime never also counts as a single or double press; its
            // action, if any, already ran from the long-press runnable.
            if (lastEventTime - previousEventTime >= longPressTime) return false;

            // The gap is measured from the previous release. With the default 350 ms, ups at 2000
            // and 2250 make a double press, and the single press queued by the first up was
            // cancelled by the second down.
            if (lastEventTime - lastUpTime < doublePressTime && !doublePressAction.equals("prefActionDisable")) {
                String prefKey = "prefActDoublePress" + keySuffix;
                if (isKeyguardLocked()) {
                    prefKey = "prefActDoublePressLock" + keySuffix;
                }

                // Gesture actions run at once; only handleForegroundApp uses a non-zero delay.
                actionDelayMs = 0;
                // Here only prefActionApp and prefActionAssistExtra get AppSecure shown first on
                // the lock screen, not the full needsSecureLaunch set used by the other paths.
                if (isKeyguardLocked() && (doublePressAction.equals("prefActionApp") || doublePressAction.equals("prefActionAssistExtra"))) {
                    scheduleSecureLaunch(doublePressAction);
                }

                runDelayedAction(doublePressAction, prefKey);
            } else if (doublePressAction.equals("prefActionDisable") && doubleLongPressAction.equals("prefActionDisable")) {

                // With neither double nor double-long configured there is nothing to wait for, so
                // the single press runs on release without the double-press delay.
                String prefKey = "prefActSinglePress" + keySuffix;
                if (isKeyguardLocked()) {
                    prefKey = "prefActSinglePressLock" + keySuffix;
                }

                actionDelayMs = 0;
                if (isKeyguardLocked() && needsSecureLaunch(singlePressAction)) {
                    scheduleSecureLaunch(singlePressAction);
                }

                runDelayedAction(singlePressAction, prefKey);
            } else {
                // The single press waits doublePressTime minus 40 ms, 310 ms with the default, so
                // a second down can still cancel it.
                handler.postDelayed(singlePressRun, doublePressTime - 40);
            }

            lastUpTime = lastEventTime;
        }
        // Every remapped volume event that reaches this point is consumed.
        return true;
    }

    /**
     * Started 200 ms after a long press picks prefActionVolumeUp; it then steps up every 50 ms
     * without sound until a key release removes it.
     */
    Runnable volumeUpRepeater = new Runnable() {
        @Override
        public void run() {
            adjustVolume(1, false);
            handler.removeCallbacks(volumeUpRepeater);
            handler.postDelayed(volumeUpRepeater, 50);
        }
    };

    /**
     * Same as volumeUpRepeater for lowering the volume; removed on any release in handleVolumeKey
     * or handleBixbyKeyPress.
     */
    Runnable volumeDownRepeater = new Runnable() {
        @Override
        public void run() {
            adjustVolume(0, false);
            handler.removeCallbacks(volumeDownRepeater);
            handler.postDelayed(volumeDownRepeater, 50);
        }
    };

    /**
     * Uses the camera2 torch on every back-facing camera that has a flash. Turning it on starts a
     * five minute auto-off through releaseTorch with a 325 second CPU lock, and turning it off
     * cancels both.
     */
    public void setTorch(boolean on) {
        // The manager is fetched again if missing, and the torch callback is registered again so
        // torchOn keeps being updated.
        if (cameraManager == null) {
            cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            cameraManager.registerTorchCallback(torchCallback, null);
        }

        try {
            String[] cameraIdList = cameraManager.getCameraIdList();
            if (cameraIdList != null) {
                for (String cameraId : cameraIdList) {
                    CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                    if (cameraCharacteristics != null) {

                        int lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                        boolean flashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

                        if (flashAvailable && lensFacing == CameraMetadata.LENS_FACING_BACK) {
                            // Errors from one camera are ignored so the loop still tries the
                            // others.
                            try {
                                cameraManager.setTorchMode(cameraId, on);
                                if (on) {
                                    handler.removeCallbacks(releaseTorch);
                                    handler.postDelayed(releaseTorch, 300000);
                                    cpuWakeLock.acquire(325000);
                                } else {
                                    handler.removeCallbacks(releaseTorch);
                                    if (cpuWakeLock.isHeld()) {
                                        cpuWakeLock.release();
                                    }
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
     * Auto-off for setTorch; it runs 300000 ms after the torch was turned on unless a later call
     * removes it first.
     */
    Runnable releaseTorch = new Runnable() {
        @Override
        public void run() {
            setTorch(false);
        }
    };

    /**
     * These actions open a window or panel, so a peek release undoes them with Back.
     */
    public boolean isLaunchAction(String actionName) {
        return actionName.equals("prefActionApp") || actionName.equals("prefActionShortcut") || actionName.equals("prefActionNow")
                || actionName.equals("prefActionAssist") || actionName.equals("prefActionAssistExtra") || actionName.equals("prefActionPower")
                || actionName.equals("prefActionNotif") || actionName.equals("prefActionSet") || actionName.equals("prefActionLast");
    }

    /**
     * Delivery uses SENSOR_DELAY_NORMAL, and nothing happens on devices without the sensor.
     */
    public void registerProximity() {
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unregisterProximity() {
        if (sensor != null) {
            sensorManager.unregisterListener(this, sensor);
        }
    }

    /**
     * Registering again with the same listener and sensor, which is how onSharedPreferenceChanged
     * refreshes it.
     */
    public void resetProximity() {
        registerProximity();
    }

    /**
     * Posted 3000 ms after a near reading when prefPocketDisable is off, so pocket blocking then
     * expires by itself; with that preference on, pocketed stays true until the sensor reports
     * far.
     */
    Runnable pocketResetRunnable = new Runnable() {
        @Override
        public void run() {
            pocketed = false;
        }
    };

    /**
     * True when either volume key is remapped for the current lock state. configureServiceInfo
     * uses it to request key filtering only when a remap can apply.
     */
    public boolean isVolumeRemapEnabled() {
        if (!isKeyguardLocked() && (prefs.getBoolean("prefVolDownUnlockEnabled", false) || prefs.getBoolean("prefVolUpUnlockEnabled", false))) {
            return true;
        } else if (isKeyguardLocked() && (prefs.getBoolean("prefVolDownLockEnabled", false) || prefs.getBoolean("prefVolUpLockEnabled", false))) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // Nothing is intercepted while remapping is off, while the camera app is in front (so its
        // volume shutter keeps working), or while pocketed.
        if (!prefs.getBoolean("prefRemapVolume", false) || cameraForeground || pocketed) {
            return false;
        }

        // Only the two volume keys are passed on; every other key goes back to the system.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return handleVolumeKey(event);
        }
        return false;
    }

    /**
     * Sets currentPackage to the last MOVE_TO_FOREGROUND in the past hour of usage events. With no
     * such event, the current app stays. Changes to the key's assistant packages are ignored, so
     * opening the assistant does not count as leaving the app. Any real change calls
     * restoreSystemUi.
     */
    public void updateForegroundApp() {
        String app = currentPackage;
        String cls = currentClass;

        if (usageStatsManager == null) {
            return;
        }

        // Events are read from one hour before now up to now. Only the last MOVE_TO_FOREGROUND in
        // that range counts, because the loop overwrites app and cls on each match.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -1);
        long startTime = c.getTimeInMillis();
        long endTime = Calendar.getInstance().getTimeInMillis();
        UsageEvents usageEvents = usageStatsManager.queryEvents(startTime, endTime);
        UsageEvents.Event event = new UsageEvents.Event();

        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                app = event.getPackageName();
                cls = event.getClassName();
            }
        }

        if ((!app.equals(currentPackage) || !cls.equals(currentClass)) && !isBixbyPackage(app)) {
            currentPackage = app;
            currentClass = cls;
            restoreSystemUi();
        }
        // Keeps the last two launchable non-home apps. Moving from A to B gives
        // lastLaunchablePackage B and previousLaunchablePackage A; a foreground package with no
        // launch intent clears previousLaunchablePackage.
        if (!app.equals(homePackage) && !app.equals(lastLaunchablePackage)) {
            if (getPackageManager().getLaunchIntentForPackage(app) != null) {
                previousLaunchablePackage = lastLaunchablePackage;
                lastLaunchablePackage = app;
            } else {
                previousLaunchablePackage = "";
            }
        }
    }

    /**
     * With bixby2Installed it matches any package containing RemapUtils.bixbyPackage, including
     * the ".overlay" names made by getActiveWindowPackage; otherwise it needs an exact match with
     * RemapUtils.spagePackage.
     */
    public boolean isBixbyPackage(String app) {
        if (isBixby2Installed()) {
            return app.contains(RemapUtils.bixbyPackage);
        } else {
            return app.equals(RemapUtils.spagePackage);
        }
    }

    /**
     * Starts home and closes system dialogs, then sends Back to dismiss any panel or dialog still
     * over home. A failed start is only logged and the other two steps still run.
     */
    public void goHome() {
        try {
            startActivity(homeIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendBroadcast(closeDialogsIntent);
        performGlobalAction(GLOBAL_ACTION_BACK);
    }

    public boolean isBixby2Installed() {
        return prefs.getBoolean("bixby2Installed", false);
    }

    /**
     * Exact class name comparison, so any subclass, including GestureServiceActionsVol, gives
     * false.
     */
    public boolean isHybridService() {
        String className = this.getClass().getName();
        if (GestureServiceActionsHybrid1.class.getName().equals(className))
            return true;
        else
            return false;
    }

    /**
     * True only when the running class is exactly GestureServiceActionsVol.
     */
    public boolean isVolumeService() {
        String className = this.getClass().getName();
        if (GestureServiceActionsVol.class.getName().equals(className))
            return true;
        else
            return false;
    }

    /**
     * Returns true only when neither canButtonDisabled nor prefBixbyIsDisabled is set, and
     * RemapUtils.spagePackage is installed and not in any disabled state. A missing package
     * leaves state at -1 and gives false through the NameNotFoundException path. Callers skip the
     * single-press action while this is true.
     */
    public boolean isBixbyActive() {
        if (prefs.getBoolean("canButtonDisabled", false)) {
            return false;
        } else if (prefs.getBoolean("prefBixbyIsDisabled", false)) {
            return false;
        } else {
            int state = -1;
            // getApplicationEnabledSetting throws IllegalArgumentException for a package that is
            // not installed, leaving state at -1.
            try {
                state = getPackageManager().getApplicationEnabledSetting(RemapUtils.spagePackage);
            } catch (IllegalArgumentException ignored) {
            }

            boolean disabled = false;
            // Any of the three disabled states counts; COMPONENT_ENABLED_STATE_DEFAULT and ENABLED
            // pass.
            disabled |= state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
            disabled |= state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            disabled |= state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
            if (disabled) {
                return false;
            }

            ApplicationInfo ai = null;
            try {
                ai = getPackageManager().getApplicationInfo(RemapUtils.spagePackage, 0);
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            return ai != null;
        }
    }

    /**
     * Runs the configured action when the foreground app is one that isBixbyPackage matches. It
     * throttles, picks the pref key for plain, overlay and locked cases, handles that window
     * through handleBixbyLaunch, and then passes the action to runDelayedAction.
     */
    public void handleForegroundApp(String app) {

        if (pocketed || !prefs.getBoolean("prefRemapBixby", false)) {
            return;
        }

        // Calls in the 330 ms after an accepted one are dropped without restarting the timer.
        if (!eventThrottleOpen) {
            return;
        }
        eventThrottleOpen = false;
        handler.removeCallbacks(eventThrottleReset);
        handler.postDelayed(eventThrottleReset, 330);

        boolean locked = isKeyguardLocked();

        if (isBixbyPackage(app)) {

            // The overlay variant reads the long-press key, which defaults to prefActionEnable, so
            // by default the overlay window is left alone.
            String actionName = prefs.getString("prefAct", "prefActionAssistExtra");
            String prefKey = "prefAct";

            if (isBixby2Installed() && app.equals(RemapUtils.bixbyPackage + ".overlay")) {
                actionName = prefs.getString("prefActLongPress", "prefActionEnable");
                prefKey = "prefActLongPress";
            }

            // Lock-screen settings apply only when isLockSettingEnabled; otherwise the unlocked
            // action is used on the lock screen too.
            if (locked && isLockSettingEnabled()) {
                actionName = prefs.getString("prefActLock", "prefActionDisable");
                prefKey = "prefActLock";
                if (isBixby2Installed() && app.equals(RemapUtils.bixbyPackage + ".overlay")) {
                    actionName = prefs.getString("prefActLongPressLock", "prefActionEnable");
                    prefKey = "prefActLongPressLock";
                }
            }

            // prefActionEnable leaves the window alone: no action runs and handleBixbyLaunch is
            // not called.
            if (actionName.equals("prefActionEnable")) {
                return;
            }

            // Home, then two Back actions, dismiss the window without handleBixbyLaunch.
            if (actionName.equals("prefActionHome")) {
                performGlobalAction(GLOBAL_ACTION_HOME);
                performGlobalAction(GLOBAL_ACTION_BACK);
                performGlobalAction(GLOBAL_ACTION_BACK);
                return;
            }

            // On the lock screen an app or assist action waits 1000 ms while AppSecure is started
            // directly; other actions wait 150 ms.
            if (locked && (actionName.equals("prefActionApp") || actionName.equals("prefActionAssistExtra"))) {
                actionDelayMs = 1000;
                handleBixbyLaunch(locked, isBixby2Installed() && app.equals(RemapUtils.bixbyPackage + ".overlay"));
                launchSecureApp();
            } else {
                actionDelayMs = 150;
                handleBixbyLaunch(locked, isBixby2Installed() && app.equals(RemapUtils.bixbyPackage + ".overlay"));
            }

            // prefActionDisable returns here, after handleBixbyLaunch has already dealt with the
            // window, so unlike prefActionEnable it still dismisses it.
            if (actionName.equals("prefActionDisable")) {
                return;
            }

            runDelayedAction(actionName, prefKey);
        }
    }

    public Boolean isLockSettingEnabled() {
        // Reads a boolean preference whose key is "100", defaulting to false.
        return prefs.getBoolean("100", false);
    }

    Runnable eventThrottleReset = new Runnable() {
        @Override
        public void run() {
            eventThrottleOpen = true;
        }
    };

    Runnable cameraStartReset = new Runnable() {
        @Override
        public void run() {
            cameraStartPending = false;
        }
    };

    /**
     * inKeyguardRestrictedInputMode is true while the keyguard is shown, whether or not it is
     * secured.
     */
    public boolean isKeyguardLocked() {
        if (keyguardManager.inKeyguardRestrictedInputMode())
            return true;
        else
            return false;
    }

    /**
     * Reads the package of the active window's root node. With bixby2Installed, a window of
     * RemapUtils.bixbyPackage that is not an application window is reported with ".overlay"
     * appended; null comes back when there is no root, no window info, or an exception.
     */
    public String getActiveWindowPackage() {
        try {
            AccessibilityNodeInfo info = getRootInActiveWindow();
            if (info != null) {
                CharSequence packageName = info.getPackageName();
                if (packageName != null) {
                    String result = packageName.toString();

                    if (isBixby2Installed()) {
                        if (result.equals(RemapUtils.bixbyPackage)) {
                            AccessibilityWindowInfo window = info.getWindow();
                            if (window != null) {
                                return (window.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) ? result + ".overlay" : result;
                            } else {
                                return null;
                            }
                        }
                    }
                    return result;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loops on its own thread until keyguardPolling turns false in onDestroy. Each pass posts
     * updateForegroundApp to the handler, then sleeps 2000 ms while locked or 250 ms otherwise; an
     * interrupt is only logged and the loop goes on.
     */
    Runnable keyguardPoller = new Runnable() {
        @Override
        public void run() {
            while (keyguardPolling) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateForegroundApp();
                    }
                });
                try {
                    if (keyguardManager.inKeyguardRestrictedInputMode()) {
                        Thread.sleep(2000);
                    } else {
                        Thread.sleep(250);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Undoes a sticky fullscreen once the foreground app is no longer the one it was set for. An
     * empty immersivePackage means nothing is pending. It is cleared before undoing, so this
     * runs once per toggle.
     */
    public void restoreSystemUi() {

        if (currentPackage.equals(immersivePackage) || immersivePackage.equals("")) {
            return;
        }
        immersivePackage = "";

        // Undoes whichever mechanism toggleFullscreen would have used with the current permission:
        // the global policy value, or the visible overlay.
        if (RemapUtils.hasCallingPermission(this, Manifest.permission.WRITE_SECURE_SETTINGS)) {
            Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=");
        } else {
            if (overlayView != null && overlayView.isShown()) {
                overlayView.setSystemUiVisibility(0);
                overlayView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Flips the global heads_up_notifications_enabled value, treating a missing value as 0 so the
     * first call turns heads-up on. Without WRITE_SECURE_SETTINGS it does nothing and shows no
     * message.
     */
    public void toggleHeadsUp() {
        if (RemapUtils.hasCallingPermission(this, Manifest.permission.WRITE_SECURE_SETTINGS)) {
            int enabled = Settings.Global.getInt(getContentResolver(), "heads_up_notifications_enabled", 0);
            if (enabled == 1) {
                Settings.Global.putInt(getContentResolver(), "heads_up_notifications_enabled", 0);
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.perf_heads_off), Toast.LENGTH_SHORT).show();
            } else {
                Settings.Global.putInt(getContentResolver(), "heads_up_notifications_enabled", 1);
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.pref_heads_on), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Looks up a public launchAssist(Bundle) method on SearchManager and calls it on the search
     * service with an empty Bundle. A missing method or a failed invoke falls back to
     * launchWebSearch.
     */
    public void launchAssistant() {
        Object object = getSystemService(searchServiceName);
        Method method = findMethod(SearchManager.class, launchPrefix + assistMiddle + assistSuffix, Bundle.class);

        if (method == null) {
            launchWebSearch();
            return;
        }

        try {
            method.invoke(object, new Bundle());
        } catch (IllegalAccessException | InvocationTargetException e) {
            launchWebSearch();
        }

    }

    /**
     * Sends a WEB_SEARCH activity intent; if sending throws, RemapUtils.openGoogleSearch opens a
     * search instead.
     */
    public void launchWebSearch() {
        Intent intent = new Intent("android.speech.action.WEB_SEARCH").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            sendPendingIntent(intent);
        } catch (Exception e) {
            RemapUtils.openGoogleSearch(context);
        }
    }

    /**
     * On the lock screen it sends VOICE_COMMAND in a cleared new task and shows a toast if that
     * fails; unlocked it uses launchAssistant.
     */
    public void launchVoiceCommand() {
        if (isKeyguardLocked()) {
            try {
                sendPendingIntent(new Intent("android.intent.action.VOICE_COMMAND").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } catch (Exception e) {
                Toast.makeText(context.getApplicationContext(), "Unfortunateley your device is not compatible", Toast.LENGTH_SHORT).show();
            }
        } else {
            launchAssistant();
        }
    }

    /**
     * Opens the overlay permission screen for this package; failures, such as a missing settings
     * screen, are ignored.
     */
    public void requestOverlayPermission() {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * On the lock screen it sends the secure still-image camera intent restricted to the
     * com.sec.android.app.camera package. Unlocked it uses that package's launch intent; a missing
     * package gives a null intent, and the resulting exception shows the App not found toast.
     */
    public void launchCamera() {
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            Intent i = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.setPackage("com.sec.android.app.camera");
            try {
                sendPendingIntent(i);
            } catch (Exception e) {
                Toast.makeText(context, "App not found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Intent i = getPackageManager().getLaunchIntentForPackage("com.sec.android.app.camera");
                // setFlags replaces every flag of the launch intent. Services other than the
                // hybrid one add TASK_ON_HOME so Back from the camera returns to home.
                if (!isHybridService()) {
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                } else {
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                sendPendingIntent(i);
            } catch (Exception e) {
                Toast.makeText(context, "App not found!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the dialer with an empty DIAL intent through sendPendingIntent.
     */
    public void openDialer() {
        sendPendingIntent(new Intent("android.intent.action.DIAL"));
    }

    /**
     * Sends a down and an up one millisecond apart: with an uptime of 5000 the down uses 4999 and
     * the up 5000, because next is raised by one before the up is built.
     */
    public void dispatchPlayPause() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        long now = SystemClock.uptimeMillis();
        long next;
        KeyEvent down = new KeyEvent(next = now - 1, next, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        audioManager.dispatchMediaKeyEvent(down);
        KeyEvent up = new KeyEvent(next += 1, next, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        audioManager.dispatchMediaKeyEvent(up);
    }

    /**
     * Same down and up pair as dispatchPlayPause, with KEYCODE_MEDIA_NEXT.
     */
    public void dispatchNextTrack() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        long now = SystemClock.uptimeMillis();
        long next;
        KeyEvent down = new KeyEvent(next = now - 1, next, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
        audioManager.dispatchMediaKeyEvent(down);
        KeyEvent up = new KeyEvent(next += 1, next, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
        audioManager.dispatchMediaKeyEvent(up);
    }

    /**
     * Same timing with explicit values: down at uptime minus 1, up at uptime.
     */
    public void dispatchPreviousTrack() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        long eventTime = SystemClock.uptimeMillis() - 1;
        KeyEvent down = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
        audioManager.dispatchMediaKeyEvent(down);
        KeyEvent up = new KeyEvent(eventTime + 1, eventTime + 1, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
        audioManager.dispatchMediaKeyEvent(up);
    }

    /**
     * When RemapUtils.canRemap is false and the device is version 2000 or lacks remap permissions,
     * it follows screenInteractive; otherwise it follows screenOn. Either way it locks the screen
     * when the flag is set, or wakes it with a 500 ms screen lock and sets the flag itself so a
     * quick second call locks again.
     */
    public void toggleScreenPower() {

        if (!RemapUtils.canRemap(context) && (RemapUtils.isBixbyVersion2000(context) || !RemapUtils.hasRemapPermissions(context))) {
            if (screenInteractive) {
                performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
            } else {
                actionWakeLock.acquire(500);
                screenInteractive = true;
            }
        } else {
            if (screenOn) {
                performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
            } else {
                actionWakeLock.acquire(500);
                screenOn = true;
            }
        }
    }

    /**
     * On API 28 and later it uses the global screenshot action, delayed 1000 ms when RemapUtils
     * reports version 2000 with the agent enabled. Earlier versions start WindowHelper, with the
     * same delay rule, and need WRITE_EXTERNAL_STORAGE; without it the user is asked to reselect
     * the action.
     */
    public void takeScreenshot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (RemapUtils.isBixbyVersion2000(context) && (RemapUtils.isBixbyAgentEnabled(context))) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
                    }
                }, 1000L);
            } else {
                performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
            }
        } else if (RemapUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (RemapUtils.isBixbyVersion2000(context) && (RemapUtils.isBixbyAgentEnabled(context))) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(context, WindowHelper.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        GestureServiceActionsHybrid1.this.sendPendingIntent(intent);
                    }
                }, 1000L);
            } else {
                Intent intent = new Intent(GestureServiceActionsHybrid1.this, WindowHelper.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                sendPendingIntent(intent);
            }
        } else {
            Toast.makeText(context, "Please select action again and grant permission!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reads the task name from prefPrefix plus "TaskerTask". AccessBlocked opens the external
     * access settings with a toast, OK broadcasts a TaskerIntent for the task, and any other
     * status does nothing.
     */
    public void runTaskerTask(String prefPrefix) {
        String task = prefs.getString(prefPrefix + "TaskerTask", "");
        Log.i("Key_event", task + " - stat: " + TaskerIntent.testStatus(this));
        if (TaskerIntent.testStatus(this).equals(TaskerIntent.Status.AccessBlocked)) {
            sendPendingIntent(TaskerIntent.getExternalAccessPrefsIntent());
            Toast.makeText(this, getString(R.string.pref_tasker_access), Toast.LENGTH_LONG).show();
        } else if (TaskerIntent.testStatus(this).equals(TaskerIntent.Status.OK)) {
            sendBroadcast(new TaskerIntent(task));
        }
    }

    /**
     * Without notification policy access it only opens that settings screen. Otherwise any filter
     * other than ALL returns to ALL with a 180 ms vibration, and ALL switches to the mode chosen
     * in prefDndMode.
     */
    public void toggleDoNotDisturb() {
        if (!notificationManager.isNotificationPolicyAccessGranted()) {
            Toast.makeText(context, getString(R.string.pref_accnoti), Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                if (vibrator != null) vibrator.vibrate(180);
            } else {
                // prefDndMode "1" selects NONE and "2" selects ALARMS; "3", the default, and any
                // other value select PRIORITY.
                String dnd = prefs.getString("prefDndMode", "3");
                int value = NotificationManager.INTERRUPTION_FILTER_PRIORITY;

                if (dnd.equals("1")) {
                    value = NotificationManager.INTERRUPTION_FILTER_NONE;
                } else if (dnd.equals("2")) {
                    value = NotificationManager.INTERRUPTION_FILTER_ALARMS;
                }
                // Pattern: start at once, vibrate 70 ms, pause 170 ms, vibrate 70 ms; -1 plays it
                // once without repeating.
                long pattern[] = {0, 70, 170, 70};
                if (vibrator != null) vibrator.vibrate(pattern, -1);
                notificationManager.setInterruptionFilter(value);
            }
        }
    }

    /**
     * Flips the torch from the last state the torch callback reported.
     */
    public void toggleFlashlight() {
        setTorch(!torchOn);
    }

    /**
     * Sends the recents action twice, 200 ms apart. The peek undo calls it again on release, which
     * sends two more.
     */
    public void openRecents() {
        performGlobalAction(GLOBAL_ACTION_RECENTS);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                performGlobalAction(GLOBAL_ACTION_RECENTS);
            }
        }, 200);
    }

    /**
     * Tries the recorded foreground activity first, then the package's launch intent, then home.
     * With no recorded class or an activity that cannot be started, the first start throws and the
     * next fallback runs.
     */
    public void openLastApp() {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(currentPackage, currentClass));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = getPackageManager().getLaunchIntentForPackage(currentPackage);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e2) {
                goHome();
            }
        }
    }

    public void swipeOpenDrawer() {
        // Away from home it only goes home; a second call from home opens the drawer.
        if (!currentPackage.equals(homePackage)) {
            goHome();
        } else {
            // Upward swipe from 85% of the long side through 250 dp at mid short side. With 1080
            // by 2220 and density 3: x 540, startY 1887, endY 1137, drawn over 250 ms.
            int startY = (int) (screenLongSide * 0.85F);
            int endY = startY - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());

            int x = (screenShortSide / 2);

            Path path = new Path();
            path.moveTo(x, startY);
            path.lineTo(x, endY);

            GestureDescription.Builder builder = new GestureDescription.Builder();

            GestureDescription.StrokeDescription stroke;

            stroke = new GestureDescription.StrokeDescription(path, 0, 250);
            builder.addStroke(stroke);

            dispatchGestureLogged(builder.build());
        }
    }

    /**
     * Logs whether the gesture completed or was cancelled; no retry is made.
     */
    public void dispatchGestureLogged(final GestureDescription gesture) {
        dispatchGesture(gesture, new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCompleted(GestureDescription gestureDescription) {
                Log.i("Key_event", "onCompleted " + gesture.toString());
                super.onCompleted(gestureDescription);
            }

            @Override
            public void onCancelled(GestureDescription gestureDescription) {
                Log.i("Key_event", "onCancelled");
                super.onCancelled(gestureDescription);
            }
        }, null);
    }

    /**
     * The package comes from prefPrefix plus "ActionApp_pkg", for example
     * prefActDoublePressVolUpActionApp_pkg. An empty value asks the user to pick an app, and an
     * uninstalled one gives a null launch intent whose exception shows App not found.
     */
    public void launchConfiguredApp(String prefPrefix) {
        String app = prefs.getString(prefPrefix + "ActionApp_pkg", "");
        if (!app.equals("")) {
            try {
                Intent i = getPackageManager().getLaunchIntentForPackage(app);
                if (!isHybridService()) {
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                } else {
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                sendPendingIntent(i);
            } catch (Exception e) {
                Toast.makeText(context, "App not found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "Please select app in settings!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts AppSecure without history or animation on API 21 and later; below that it does
     * nothing.
     */
    public void launchSecureApp() {
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            Intent secureIntent = new Intent(this, AppSecure.class);
            secureIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            sendPendingIntent(secureIntent);
        }
    }

    /**
     * The stored value under prefPrefix plus "ActionShortcut_uri" is parsed back into an Intent. A
     * parse error or failed send shows App not found, and an empty value asks the user to choose.
     */
    public void launchShortcut(String prefPrefix) {
        String uri = prefs.getString(prefPrefix + "ActionShortcut_uri", "");
        if (!uri.equals("")) {
            try {
                Intent intent = Intent.parseUri(uri, 0);
                if (!isHybridService()) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }

                sendPendingIntent(intent);
            } catch (Exception e) {
                Toast.makeText(context, "App not found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "Please select app in settings!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Press handler used in logcatMode 21. It tells single and double presses apart only; no
     * long-press runnables are scheduled, and a hold of 500 ms or more is dropped on release.
     */
    public void handleBixbyKey(int action) {
        if (pocketed || !prefs.getBoolean("prefRemapBixby", false)) {
            return;
        }
        if (callOffhook && prefs.getBoolean("prefCallDisable", false)) {
            return;
        }
        if (callRinging && !prefs.getBoolean("prefAcceptCall", false) && prefs.getBoolean("prefCallDisable", false)) {
            return;
        }

        String actionName = prefs.getString("prefAct", "prefActionAssistExtra");
        String doublePressAction = prefs.getString("prefActDoublePress", "prefActionDisable");
        prefs.getString("prefActLongPress", "prefActionDisable");
        String doubleLongPressAction = prefs.getString("prefActDoubleLongPress", "prefActionDisable");

        // Double and double-long always switch to their Lock keys on the lock screen, but the
        // single action does so only when isLockSettingEnabled.
        if (isKeyguardLocked()) {
            if (isLockSettingEnabled()) actionName = prefs.getString("prefActLock", "prefActionDisable");
            doublePressAction = prefs.getString("prefActDoublePressLock", "prefActionDisable");
            prefs.getString("prefActLongPressLock", "prefActionDisable");
            doubleLongPressAction = prefs.getString("prefActDoubleLongPressLock", "prefActionDisable");
        }

        Runnable keySinglePressRun = keySingleRunnable;
        int doublePressTime = prefs.getInt("seekDoublePressTime", 350);

        if (action == KeyEvent.ACTION_DOWN) {

            // Times come from elapsedRealtime, not from a key event, because the events are read
            // from log lines.
            lastEventTime = SystemClock.elapsedRealtime();

            handler.removeCallbacks(keySinglePressRun);
            // A new down cancels both the pending single press and a pending doublePressRunnable.
            handler.removeCallbacks(doublePressRunnable);

            previousEventTime = lastEventTime;
        } else if (action == KeyEvent.ACTION_UP) {

            lastEventTime = SystemClock.elapsedRealtime();

            doubleLongPressArmed = false;
            if (lastEventTime - previousEventTime >= 500) return;

            // A release within doublePressTime of the previous release is a double press and runs
            // even when the double action is prefActionDisable, which runDelayedAction treats as
            // nothing.
            if ((lastEventTime - lastUpTime) < doublePressTime) {
                String prefKey = "prefActDoublePress";
                if (isKeyguardLocked()) {
                    prefKey = "prefActDoublePressLock";
                }
                actionDelayMs = 0;
                if (isKeyguardLocked() && needsSecureLaunch(doublePressAction)) {
                    scheduleSecureLaunch(doublePressAction);
                }
                runDelayedAction(doublePressAction, prefKey);
            } else if (doublePressAction.equals("prefActionDisable") && doubleLongPressAction.equals("prefActionDisable")) {
                String prefKey = "prefAct";
                if (isKeyguardLocked() && isLockSettingEnabled()) {
                    prefKey = "prefActLock";
                }
                // The single action is skipped while isBixbyActive is true.
                if (!isBixbyActive()) {
                    actionDelayMs = 0;
                    if (isKeyguardLocked() && needsSecureLaunch(actionName)) {
                        scheduleSecureLaunch(actionName);
                    }
                    runDelayedAction(actionName, prefKey);
                }
            } else {
                // When a double or double-long action is configured, the single press waits
                // doublePressTime minus 40 ms so a second press can cancel it.
                handler.postDelayed(keySinglePressRun, doublePressTime - 40);
            }
            lastUpTime = lastEventTime;
        }
    }

    /**
     * Full press handler for the logcat key, used by modes 0 and 10. It mirrors handleVolumeKey
     * with fixed preference names and adds the check that sets bixbyDisablePending.
     */
    public void handleBixbyKeyPress(int action) {
        if (pocketed || !prefs.getBoolean("prefRemapBixby", false)) {
            return;
        }
        if (callOffhook && prefs.getBoolean("prefCallDisable", false)) {
            return;
        }
        if (callRinging && !prefs.getBoolean("prefAcceptCall", false) && prefs.getBoolean("prefCallDisable", false)) {
            return;
        }

        String actionName = prefs.getString("prefAct", "prefActionAssistExtra");
        String doublePressAction = prefs.getString("prefActDoublePress", "prefActionDisable");
        String longPressAction = prefs.getString("prefActLongPress", "prefActionDisable");
        String doubleLongPressAction = prefs.getString("prefActDoubleLongPress", "prefActionDisable");

        if (isKeyguardLocked()) {
            if (isLockSettingEnabled()) actionName = prefs.getString("prefActLock", "prefActionDisable");
            doublePressAction = prefs.getString("prefActDoublePressLock", "prefActionDisable");
            longPressAction = prefs.getString("prefActLongPressLock", "prefActionDisable");
            doubleLongPressAction = prefs.getString("prefActDoubleLongPressLock", "prefActionDisable");
        }

        Runnable keyDoubleLongPressRun = keyDoubleLongRunnable;
        Runnable keyLongPressRun = keyLongRunnable;
        Runnable keySinglePressRun = keySingleRunnable;
        int longPressTime = prefs.getInt("seekLongPressTime", 750);
        int doublePressTime = prefs.getInt("seekDoublePressTime", 350);

        if (action == KeyEvent.ACTION_DOWN) {

            lastEventTime = SystemClock.elapsedRealtime();

            handler.removeCallbacks(keySinglePressRun);
            handler.removeCallbacks(doublePressRunnable);
            // Cleared on each down so an earlier single press cannot set prefBixbyIsDisabled once
            // a new press has started.
            bixbyDisablePending = false;

            // As in handleVolumeKey, previousEventTime still holds the earlier down, so a quick
            // second down arms the double-long runnable instead of the long one.
            if ((lastEventTime - previousEventTime < doublePressTime) && (!doubleLongPressAction.equals("prefActionDisable"))) {
                handler.removeCallbacks(keyDoubleLongPressRun);
                handler.postDelayed(keyDoubleLongPressRun, longPressTime);
            } else if (!longPressAction.equals("prefActionDisable")) {
                handler.removeCallbacks(keyLongPressRun);
                handler.postDelayed(keyLongPressRun, longPressTime);
            }
            previousEventTime = lastEventTime;
        } else if (action == KeyEvent.ACTION_UP) {

            lastEventTime = SystemClock.elapsedRealtime() + 1;

            handler.removeCallbacks(keyLongPressRun);
            handler.removeCallbacks(keyDoubleLongPressRun);
            handler.removeCallbacks(volumeUpRepeater);
            handler.removeCallbacks(volumeDownRepeater);

            // Held past the long press: undo the peeked action on release
            if (lastEventTime - previousEventTime >= (longPressTime + 1000) && (longPressArmed || doubleLongPressArmed) && prefs.getBoolean("prefPeekActions", false)) {
                // Reaching here needs a hold of at least longPressTime plus 1000 ms after an armed
                // hold with prefPeekActions on; the double-long action then replaces the local
                // long action.
                if (doubleLongPressArmed) {
                    longPressAction = doubleLongPressAction;
                }

                if (longPressAction.equals("prefActionFlash")) {
                    setTorch(false);
                } else if (longPressAction.equals("prefActionFlashStrong")) {
                    toggleStrongFlash(true);
                } else if (longPressAction.equals("prefActionLast")) {
                    openRecents();
                } else if (longPressAction.equals("prefActionPlay")) {
                    dispatchPlayPause();
                } else if (longPressAction.equals("prefActionZello")) {
                    zelloPttUp();
                } else if (isLaunchAction(longPressAction)) {
                    performGlobalAction(GLOBAL_ACTION_BACK);
                }

                longPressArmed = false;
                doubleLongPressArmed = false;

                return;
            }

            longPressArmed = false;
            doubleLongPressArmed = false;
            // A release after at least longPressTime never runs a press action.
            if (lastEventTime - previousEventTime >= longPressTime) return;

            // For a single press while the last foreground package is not one isBixbyPackage
            // matches, bixbyDisableRunnable is armed for 750 ms. If a window of such a package
            // appears first, handleAccessibilityEvent clears the flag and prefBixbyIsDisabled;
            // otherwise the preference is set, and isBixbyActive then returns false so single
            // presses run.
            if ((lastEventTime - lastUpTime) > doublePressTime && !isBixbyPackage(lastForegroundPackage)) {
                bixbyDisablePending = true;
                handler.postDelayed(bixbyDisableRunnable, 750);
            }

            // The double-press check uses the same gap as handleBixbyKey; a release within
            // doublePressTime of the previous one runs the double action.
            if ((lastEventTime - lastUpTime) < doublePressTime) {
                String prefKey = "prefActDoublePress";
                if (isKeyguardLocked()) {
                    prefKey = "prefActDoublePressLock";
                }
                actionDelayMs = 0;
                if (isKeyguardLocked() && needsSecureLaunch(doublePressAction)) {
                    scheduleSecureLaunch(doublePressAction);
                }

                runDelayedAction(doublePressAction, prefKey);
            } else if (doublePressAction.equals("prefActionDisable") && doubleLongPressAction.equals("prefActionDisable")) {
                String prefKey = "prefAct";
                if (isKeyguardLocked() && isLockSettingEnabled()) {
                    prefKey = "prefActLock";
                }
                // Single actions are skipped while isBixbyActive reports the package as active.
                if (!isBixbyActive()) {
                    actionDelayMs = 0;
                    if (isKeyguardLocked() && needsSecureLaunch(actionName)) {
                        scheduleSecureLaunch(actionName);
                    }
                    runDelayedAction(actionName, prefKey);
                }
            } else {
                handler.postDelayed(keySinglePressRun, doublePressTime - 40);
            }
            lastUpTime = lastEventTime;
        }
    }

    /**
     * Sets prefBixbyIsDisabled only when the flag was not cleared in the 750 ms since it was armed
     * and the preference is not already set, then clears the flag.
     */
    Runnable bixbyDisableRunnable = new Runnable() {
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
     * Long press for the logcat key. It reads the action when it fires and stores it in the
     * longPressAction field, sets longPressArmed for the release check, starts a volume repeater
     * after 200 ms when the action is a volume step, and vibrates 25 ms.
     */
    Runnable keyLongRunnable = new Runnable() {
        @Override
        public void run() {
            String prefKey = "prefActLongPress";
            longPressAction = prefs.getString("prefActLongPress", "prefActionDisable");

            if (isKeyguardLocked()) {
                prefKey = "prefActLongPressLock";
                longPressAction = prefs.getString("prefActLongPressLock", "prefActionDisable");
            }
            actionDelayMs = 0;
            if (isKeyguardLocked() && needsSecureLaunch(longPressAction)) {
                scheduleSecureLaunch(longPressAction);
            }

            runDelayedAction(longPressAction, prefKey);
            longPressArmed = true;

            if (longPressAction.equals("prefActionVolumeDown")) {
                handler.removeCallbacks(volumeDownRepeater);
                handler.postDelayed(volumeDownRepeater, 200);
            } else if (longPressAction.equals("prefActionVolumeUp")) {
                handler.removeCallbacks(volumeUpRepeater);
                handler.postDelayed(volumeUpRepeater, 200);
            }

            if (vibrator != null) vibrator.vibrate(25);
        }
    };

    /**
     * Long press for a volume key. It uses the longPressAction read by the last handleVolumeKey
     * call and the key from keySuffix, then arms, repeats and vibrates as keyLongRunnable does.
     */
    Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            String prefKey = "prefActLongPress" + keySuffix;
            if (isKeyguardLocked()) prefKey = "prefActLongPressLock" + keySuffix;

            actionDelayMs = 0;
            if (isKeyguardLocked() && needsSecureLaunch(longPressAction)) {
                scheduleSecureLaunch(longPressAction);
            }

            runDelayedAction(longPressAction, prefKey);

            longPressArmed = true;
            if (longPressAction.equals("prefActionVolumeDown")) {
                handler.removeCallbacks(volumeDownRepeater);
                handler.postDelayed(volumeDownRepeater, 200);
            } else if (longPressAction.equals("prefActionVolumeUp")) {
                handler.removeCallbacks(volumeUpRepeater);
                handler.postDelayed(volumeUpRepeater, 200);
            }
            if (vibrator != null) vibrator.vibrate(25);
        }
    };

    /**
     * Double-long press for a volume key; it sets doubleLongPressArmed so a long enough release
     * can undo the action.
     */
    Runnable doubleLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            String prefKey = "prefActDoubleLongPress" + keySuffix;
            if (isKeyguardLocked()) prefKey = "prefActDoubleLongPressLock" + keySuffix;

            actionDelayMs = 0;
            if (isKeyguardLocked() && needsSecureLaunch(doubleLongPressAction)) {
                scheduleSecureLaunch(doubleLongPressAction);
            }
            runDelayedAction(doubleLongPressAction, prefKey);
            doubleLongPressArmed = true;

            if (doubleLongPressAction.equals("prefActionVolumeDown")) {
                handler.removeCallbacks(volumeDownRepeater);
                handler.postDelayed(volumeDownRepeater, 200);
            } else if (doubleLongPressAction.equals("prefActionVolumeUp")) {
                handler.removeCallbacks(volumeUpRepeater);
                handler.postDelayed(volumeUpRepeater, 200);
            }
            if (vibrator != null) vibrator.vibrate(25);
        }
    };

    /**
     * Double-long press for the logcat key. It stores its action in longPressAction, not in
     * doubleLongPressAction, and sets doubleLongPressArmed.
     */
    Runnable keyDoubleLongRunnable = new Runnable() {
        @Override
        public void run() {
            String prefKey = "prefActDoubleLongPress";
            longPressAction = prefs.getString("prefActDoubleLongPress", "prefActionDisable");

            if (isKeyguardLocked()) {
                prefKey = "prefActDoubleLongPressLock";
                longPressAction = prefs.getString("prefActDoubleLongPressLock", "prefActionDisable");
            }
            actionDelayMs = 0;
            if (isKeyguardLocked() && needsSecureLaunch(longPressAction)) {
                scheduleSecureLaunch(longPressAction);
            }

            runDelayedAction(longPressAction, prefKey);
            doubleLongPressArmed = true;

            if (longPressAction.equals("prefActionVolumeDown")) {
                handler.removeCallbacks(volumeDownRepeater);
                handler.postDelayed(volumeDownRepeater, 200);
            } else if (longPressAction.equals("prefActionVolumeUp")) {
                handler.removeCallbacks(volumeUpRepeater);
                handler.postDelayed(volumeUpRepeater, 200);
            }

            if (vibrator != null) vibrator.vibrate(25);
        }
    };

    /**
     * Delayed single press for a volume key, using the action and key suffix left by the last
     * handleVolumeKey call.
     */
    Runnable singlePressRunnable = new Runnable() {
        @Override
        public void run() {
            String prefKey = "prefActSinglePress" + keySuffix;
            if (isKeyguardLocked()) prefKey = "prefActSinglePressLock" + keySuffix;

            actionDelayMs = 0;
            if (isKeyguardLocked() && needsSecureLaunch(singlePressAction)) {
                scheduleSecureLaunch(singlePressAction);
            }
            runDelayedAction(singlePressAction, prefKey);
        }
    };

    /**
     * Reads its action when it fires. The lock-screen action is used only when
     * isLockSettingEnabled, and nothing runs while isBixbyActive is true.
     */
    Runnable keySingleRunnable = new Runnable() {
        @Override
        public void run() {
            String prefKey = "prefAct";
            String actionName = prefs.getString(prefKey, "prefActionAssistExtra");

            if (isKeyguardLocked()) {
                if (isLockSettingEnabled()) {
                    prefKey = "prefActLock";
                    actionName = prefs.getString("prefActLock", "prefActionDisable");
                }
            }
            if (!isBixbyActive()) {
                actionDelayMs = 0;
                if (isKeyguardLocked() && needsSecureLaunch(actionName)) {
                    scheduleSecureLaunch(actionName);
                }
                runDelayedAction(actionName, prefKey);
            }
        }
    };

    /**
     * Handles a double press as if RemapUtils.spagePackage had come to the foreground, so
     * handleForegroundApp's throttle and action choice apply.
     */
    Runnable doublePressRunnable = new Runnable() {
        @Override
        public void run() {
            handleForegroundApp(RemapUtils.spagePackage);
        }
    };

    // Picks how Bixby key presses are read from logcat
    public void updateLogcatMode() {
        // With remap permissions the log buffer is cleared, so older key lines are not read again
        // by a restarted observer.
        if (RemapUtils.hasRemapPermissions(context)) {
            try {
                Process process = Runtime.getRuntime().exec("logcat -c");
                process.waitFor();
                process.destroy();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Checks run in this order: agent disabled gives 0, not version 2000 gives 10, version
        // 2033 gives 21, and otherwise version 2000 gives 20. 2033 is tested first, so it wins if
        // both version checks are true.
        if (!RemapUtils.isBixbyAgentEnabled(context)) {
            logcatMode = 0;
        } else if (!RemapUtils.isBixbyVersion2000(context)) {
            logcatMode = 10;
        } else if (RemapUtils.isBixbyVersion2033(context)) {
            logcatMode = 21;
        } else if (RemapUtils.isBixbyVersion2000(context)) {
            logcatMode = 20;
        }
    }

    // Spaces successive key events at least throttleStep ms apart and returns the wait for this one
    public long computeThrottleDelay() {
        // With throttleStep 60 and events at 1000, 1020 and 1030: the first gets delay 0, the
        // second 60 (handled at 1080), and the third 60 minus (1030 minus 1080), which is 110
        // (handled at 1140).
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - throttleUntil;
        long delay = 0L;
        if (elapsed < 0L) {
            delay = throttleStep - elapsed;
        } else if (elapsed < throttleStep) {
            delay = throttleStep;
        }
        throttleUntil = now + delay;
        return delay;
    }

    /**
     * Runs the "logb" executable from the app's files directory and reads its output while
     * bixbyLogRunning is set. Only lines read in logcatMode 0 are acted on. A line containing
     * "fail" stops the loop, clears prefRemapDirect and broadcasts
     * "com.talvovex.bxactions.running".
     */
    Runnable logbRunner = new Runnable() {
        @Override
        public void run() {
            String path = getFilesDir().getPath() + "/logb";
            File x = new File(path);

            try {
                // The executable's output and error are merged into one stream, so a failure
                // message reaches the "fail" check.
                Process process = new ProcessBuilder(path).directory(x.getParentFile()).redirectErrorStream(true).start();
                InputStream inputStream = process.getInputStream();
                Scanner scanner = new Scanner(inputStream);
                // prefRemapDirect is set to true as soon as the process starts and its output is
                // being read.
                prefsEditor.putBoolean("prefRemapDirect", true);
                prefsEditor.apply();

                while (scanner.hasNextLine() && bixbyLogRunning) {
                    String line = scanner.nextLine();
                    if (logcatMode == 0) {
                        if (line.contains("703 0")) {
                            cpuWakeLock.acquire(3000);
                            handler.post(new Runnable() {

                                public void run() {
                                    handleBixbyKeyPress(KeyEvent.ACTION_DOWN);
                                }
                            });
                            if (prefs.getBoolean("prefRemapDirect", false)) {
                                prefsEditor.putBoolean("prefRemapDirect", true);
                                prefsEditor.apply();
                            }
                        } else if (line.contains("703 1")) {
                            handler.post(new Runnable() {

                                public void run() {
                                    handleBixbyKeyPress(KeyEvent.ACTION_UP);
                                }
                            });
                        } else if (line.contains("fail")) {
                            // The flag is cleared on this thread to stop the loop; the preference
                            // write and broadcast are posted to the handler.
                            bixbyLogRunning = false;
                            handler.post(new Runnable() {

                                public void run() {
                                    prefsEditor.putBoolean("prefRemapDirect", false);
                                    prefsEditor.apply();
                                    Intent intent = new Intent("com.talvovex.bxactions.running");
                                    sendBroadcast(intent);
                                }
                            });
                            return;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    Runnable logcatRunnable = new Runnable() {
        @Override
        public void run() {
            // The mode is chosen again each time the observer starts, so package or setting
            // changes since onCreate take effect.
            updateLogcatMode();

            try {
                Process process = Runtime.getRuntime().exec("logcat -c");
                process.waitFor();
                process.destroy();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }

            logcatProcess = null;
            try {
                // -s limits output to the listed tags, and the buffer was just cleared, so only
                // new lines for those tags are read.
                logcatProcess = new ProcessBuilder("logcat", "-s", "ExternalKeyBox", "BCL@CoreSvc", "ActivityManager", "BCL@MainUi", "InputReader").redirectErrorStream(true).start();
                logcatStream = logcatProcess.getInputStream();
                logcatScanner = new Scanner(logcatStream);
                String line = "";
                // Runs until the stream ends, stopLogcat closes it, or observerRunning turns
                // false.
                while (logcatScanner.hasNextLine() && observerRunning) {
                    line = logcatScanner.nextLine();

                    if (logcatMode == 0) {
                        if (line.contains(logMarker) && line.contains("value=1")) {
                            // Both press and release lines go through the throttle, so a press
                            // posted with a delay still reaches the handler before a later
                            // release.
                            long extraWait = computeThrottleDelay();

                            cpuWakeLock.acquire(3000);
                            pressTime = SystemClock.elapsedRealtime();

                            // A press within 250 ms of the last accepted key time is trusted and
                            // posted at once. Other presses are held until a wink line confirms
                            // them.
                            if ((pressTime - lastKeyTime) < 250) {
                                lastKeyTime = pressTime;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleBixbyKeyPress(KeyEvent.ACTION_DOWN);
                                    }
                                }, extraWait);
                                winkPending = false;
                            } else {
                                // For a line like "... (abc) value=1" this stores "(abc)", from
                                // the opening to the closing bracket inclusive, ready to become
                                // logMarker once a wink confirms the press.
                                int x = line.indexOf("(");
                                int y = line.indexOf(")");
                                if (x != -1 && y != -1) {
                                    try {
                                        parsedKeyLabel = line.substring(x, y + 1);
                                    } catch (IndexOutOfBoundsException ignored) {
                                    }
                                }
                                windowStartTime = pressTime;
                                winkPending = true;
                            }
                        } else if (line.contains(logMarker) && line.contains("value=0")) {
                            long extraWait = computeThrottleDelay();

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Computed when the delayed runnable runs, after the throttle
                                    // delay, and 1 ms ahead of the clock.
                                    releaseTime = SystemClock.elapsedRealtime() + 1;
                                    // A release is dispatched only if it comes within 250 ms of
                                    // the last accepted key time, or if a press was confirmed
                                    // through the wink line (winkConfirmed). Otherwise it is
                                    // dropped.
                                    if (releaseTime - lastKeyTime < 250) {
                                        winkConfirmed = false;
                                        lastKeyTime = releaseTime;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                handleBixbyKeyPress(KeyEvent.ACTION_UP);
                                            }
                                        });
                                    } else if (winkConfirmed) {
                                        winkConfirmed = false;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                handleBixbyKeyPress(KeyEvent.ACTION_UP);
                                            }
                                        });
                                    }
                                }
                            }, extraWait);
                        } else if (line.contains("android.bixby.WinkService")) {
                            // Press line at 5000 and wink at 5120 confirm the press; a wink at
                            // 5300 is ignored and the press is never dispatched.
                            winkTime = SystemClock.elapsedRealtime();
                            if (winkPending && (winkTime - windowStartTime) < 250) {
                                winkPending = false;
                                winkConfirmed = true;
                                lastKeyTime = winkTime;
                                // Narrowing logMarker to the parsed label makes later press and
                                // release lines match that label only.
                                logMarker = parsedKeyLabel;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleBixbyKeyPress(KeyEvent.ACTION_DOWN);
                                    }
                                });
                            }
                        }
                    } else if (logcatMode == 10) {
                        // Mode 10 posts a down for lines with "1082" and "keyAction : 0" and an up
                        // for "keyAction : 1"; no throttle or wink check is used.
                        if (line.contains("1082") && line.contains("keyAction : 0")) {
                            cpuWakeLock.acquire(3000);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleBixbyKeyPress(KeyEvent.ACTION_DOWN);
                                }
                            });
                        } else if (line.contains("1082") && line.contains("keyAction : 1")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleBixbyKeyPress(KeyEvent.ACTION_UP);
                                }
                            });
                        }
                    } else if (logcatMode == 21) {

                        // Mode 21 reads key lines only on the lock screen and only for repeat = 0,
                        // so auto-repeat lines are skipped.
                        if (isKeyguardLocked() && line.contains("1082") && line.contains("action = 0") && line.contains("repeat = 0")) {
                            cpuWakeLock.acquire(3000);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleBixbyKey(KeyEvent.ACTION_DOWN);
                                }
                            });
                        } else if (isKeyguardLocked() && line.contains("1082") && line.contains("action = 1") && line.contains("repeat = 0")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleBixbyKey(KeyEvent.ACTION_UP);
                                }
                            });
                        } else if (line.contains("START") && line.contains("AssistantHomeActivity")) {
                            handleForegroundApp(RemapUtils.bixbyPackage);
                        } else if (line.contains("LightWeightWindow") && line.contains("onResume")) {
                            handleForegroundApp(RemapUtils.bixbyPackage + ".overlay");
                        } else if (line.contains("MessageWindow") && line.contains("onResume")) {
                            handleBixbyLaunch(isKeyguardLocked(), true);
                        }
                    } else if (logcatMode == 20) {

                        // Mode 20 reads window lines only; presses are not read from the log.
                        if (line.contains("START") && line.contains("AssistantHomeActivity")) {
                            handleForegroundApp(RemapUtils.bixbyPackage);
                        } else if (line.contains("LightWeightWindow") && line.contains("onResume")) {
                            handleForegroundApp(RemapUtils.bixbyPackage + ".overlay");
                        } else if (line.contains("MessageWindow") && line.contains("onResume")) {
                            handleBixbyLaunch(isKeyguardLocked(), true);
                        }
                    }
                }
            } catch (IOException ignored) {
            } finally {
                Log.i("Key_event", "killed observer normal");
                // Runs after every exit from the loop. stopLogcat starts a new observer when
                // observerRunning is still true, so only onDestroy or a cleared flag ends the
                // reading for good.
                stopLogcat();
            }
        }
    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // A reading of 0 means the sensor is covered.
            if (event.values[0] == 0) {
                pocketed = true;
                if (!prefs.getBoolean("prefPocketDisable", false)) {
                    handler.removeCallbacks(pocketResetRunnable);
                    handler.postDelayed(pocketResetRunnable, 3000);
                }
            } else {
                pocketed = false;
            }

            // When the sensor clears while the screen is off in the hybrid service, the CPU is
            // kept awake for 3000 ms.
            if (!pocketed && screenOn == false && isHybridService()) {
                cpuWakeLock.acquire(3000);
            }
        }
    }

    @Override
    public void onServiceConnected() {

        if (debugLogging) {
            Log.i("Notif added", "onServiceConnected");
        }

        // Records which service is connected, using isHybridService for the hybrid flag and
        // isVolumeService for the volume flag. commit writes synchronously before the service info
        // is set.
        if (!isVolumeService()) {
            prefsEditor.putBoolean("prefBlockModeHybrid", isHybridService());
        } else {
            prefsEditor.putBoolean("prefBlockModeVolume", isVolumeService());
        }
        prefsEditor.commit();

        configureServiceInfo();

    }

    /**
     * Rebuilds the event types, flags and package filter each time a related preference, screen
     * state or unlock changes. An unset info, before the service is connected, makes it return
     * without changes.
     */
    public void configureServiceInfo() {
        AccessibilityServiceInfo info = getServiceInfo();

        if (info == null) {
            return;
        }

        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.notificationTimeout = 1;
        info.packageNames = null;

        // With remap permissions but no usage access or no agent, the service asks for no events
        // at all and relies on the logcat observer.
        if (!isVolumeService() && RemapUtils.hasRemapPermissions(this) && (!RemapUtils.hasUsageAccess(this) || !RemapUtils.isBixbyAgentEnabled(context))) {
            info.eventTypes = 0;
            info.flags = 0;
            info.notificationTimeout = 5000;
        } else if (isVolumeService() && prefs.getBoolean("prefRemapVolume", false)) {
            info.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
            if (isVolumeRemapEnabled()) {
                info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS | AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
            } else {
                info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
            }
        } else {
            // prefCompatTest chooses which window event type handleAccessibilityEvent acts on, and
            // it checks the same preference before handling each type.
            if (prefs.getBoolean("prefCompatTest", true)) {
                info.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
                info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
            } else {
                info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
                info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
            }
        }

        // The package filter follows the same cases: the one listed name for the logcat-only case,
        // the camera package for the volume service, and the two remap packages for the hybrid
        // service. Any other class keeps null, which means all packages.
        if (!isVolumeService() && (!RemapUtils.hasUsageAccess(this) || !RemapUtils.isBixbyAgentEnabled(context)) && RemapUtils.hasRemapPermissions(this)) {
            info.packageNames = new String[]{"kkkxxxddd"};
        } else if (isVolumeService()) {
            info.packageNames = new String[]{"com.sec.android.app.camera", null};
        } else if (isHybridService()) {
            info.packageNames = new String[]{RemapUtils.spagePackage, RemapUtils.bixbyPackage, null};
        }

        setServiceInfo(info);
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The flags are cleared before the threads are interrupted, so the loops stop and
        // stopLogcat in the observer's finally does not start a new observer.
        keyguardPolling = false;
        observerActive = false;
        observerRunning = false;
        bixbyLogRunning = false;

        if (observerThread != null) {
            try {
                observerThread.interrupt();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        if (secondaryThread != null) {
            try {
                secondaryThread.interrupt();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // The receiver was registered with two filters; one unregister call removes both.
        unregisterReceiver(screenReceiver);
        unregisterProximity();
        // Only an overlay that was actually attached is removed; without overlay permission it
        // never was.
        if (overlayView != null && overlayView.isAttachedToWindow()) {
            windowManager.removeView(overlayView);
        }

        if (cameraManager != null) {
            cameraManager.unregisterTorchCallback(torchCallback);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Turning the remap setting on or off drops the learned label, so the observer goes back
        // to matching any line with "=" until a wink confirms a press.
        if (key.equals("prefRemapBixby")) {
            logMarker = "=";
        }
        // Enabling or disabling any volume remap changes whether key filtering is requested.
        if (key.equals("prefRemapVolume") || key.equals("prefVolDownUnlockEnabled") || key.equals("prefVolUpUnlockEnabled") ||
                key.equals("prefVolDownLockEnabled") || key.equals("prefVolUpLockEnabled")) {
            configureServiceInfo();
        } else if (key.equals("prefBlockModePerformance") || key.equals("prefBlockModeComfort") || key.equals("prefRemapBixbyVVVV") || key.equals("prefBlockModeVolumeVVVV")) {

            if ((!isHybridService() || prefs.getBoolean("prefRemapBixby", false)) && isVolumeService()) {
                prefs.getBoolean("prefBlockModeVolume", false);
            }
        } else if (key.equals("prefCompatTest")) {
            configureServiceInfo();
        } else if (key.equals("seekLongPressTime")) {
            longPressTimeMs = prefs.getInt("seekLongPressTime", 750);
        } else if (isHybridService() && key.equals("prefRemapBixby")) {
            if (prefs.getBoolean("prefRemapBixby", false)) {
                updateLogcatMode();
            }
        } else if (key.equals("prefPocketDisable")) {
            // Registers the proximity listener again after the pocket setting changes.
            resetProximity();
        } else if (key.equals("controlPermissionChanged")) {
            // A change of this key may mean remap permissions were just granted, so the observer
            // is started if it is not already running.
            startLogcatThread();
        }
    }

    class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            // The call state is read before the action checks because only phone state broadcasts
            // carry it; for other broadcasts it is null.
            final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Screen off refreshes the service info, marks the screen off, and treats home as the
            // foreground app, so a sticky fullscreen does not match the next app.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                configureServiceInfo();
                screenOn = false;
                screenInteractive = false;
                handler.removeCallbacks(enableInteractive);
                currentPackage = homePackage;
                updateLogcatMode();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
                handler.removeCallbacks(enableInteractive);
                handler.postDelayed(enableInteractive, 2000);
                currentPackage = homePackage;
                startLogcatThread();
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                pocketed = false;
                configureServiceInfo();
                updateLogcatMode();

                if (assistExtraPending) {
                    performGlobalAction(GLOBAL_ACTION_HOME);
                    assistExtraPending = false;
                    launchAssistant();
                } else if (assistPending) {
                    performGlobalAction(GLOBAL_ACTION_HOME);
                    assistPending = false;
                    launchWebSearch();
                }
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                Log.i("Key_event", "ACTION_PACKAGE: " + intent.getAction());
                updateLogcatMode();
            } else if (!intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                if (state != null && state.contains(TelephonyManager.EXTRA_STATE_RINGING)) {
                    callOffhook = false;
                    callRinging = true;
                } else if (state != null && state.contains(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    callOffhook = true;
                    callRinging = false;
                } else if (state != null && state.contains(TelephonyManager.EXTRA_STATE_IDLE)) {
                    callOffhook = false;
                    callRinging = false;
                } else if (!intent.getAction().equals("android.intent.action.PHONE_STATE")
                        && intent.getAction().equals("com.sec.android.app.camera.ACTION_CAMERA_START")
                        && cameraStartPending) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            performTapGesture();
                        }
                    }, 600);
                }
            }
        }
    }

    /**
     * The volume service only tracks whether the camera window is active, which makes onKeyEvent
     * pass keys through. The other services act only when not pocketed, remapping is on, and the
     * call settings allow it.
     */
    public void handleAccessibilityEvent(AccessibilityEvent event) {
        if (isVolumeService()) {
            String app = getActiveWindowPackage();
            if (app != null && app.equals("com.sec.android.app.camera")) {
                cameraForeground = true;
            } else {
                cameraForeground = false;
            }
            return;
        }

        if (!pocketed && prefs.getBoolean("prefRemapBixby", false)) {

            if (callOffhook && prefs.getBoolean("prefCallDisable", false)) {
                return;
            }
            if (callRinging && !prefs.getBoolean("prefAcceptCall", false) && prefs.getBoolean("prefCallDisable", false)) {
                return;
            }

            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {

                // Window state events are used only when prefCompatTest is off;
                // configureServiceInfo requests the matching event type.
                if (prefs.getBoolean("prefCompatTest", true)) {
                    return;
                }

                CharSequence sequence = event.getPackageName();
                if (sequence == null) {
                    return;
                }
                String app = sequence.toString();
                handleForegroundApp(app);
            } else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
                Log.i("Key_event", "TYPE_WINDOWS_CHANGED");

                // Windows-changed events are used only when prefCompatTest is on. These events may
                // carry no package, so the active window is asked instead.
                if (!prefs.getBoolean("prefCompatTest", true)) {
                    return;
                }

                CharSequence sequence = event.getPackageName();
                String app = sequence != null ? sequence.toString() : null;
                if (sequence == null) {
                    app = getActiveWindowPackage();
                }
                if (app == null) {
                    return;
                }
                // With remap permissions the logcat observer handles presses, so here the
                // foreground app is only tracked and a pending bixbyDisablePending check is
                // settled. Without them, the window event itself triggers handleForegroundApp.
                if (RemapUtils.hasRemapPermissions(this)) {
                    updateForegroundApp();
                    if (bixbyDisablePending) {
                        if (isBixbyPackage(app)) {
                            bixbyDisablePending = false;
                            if (prefs.getBoolean("prefBixbyIsDisabled", false)) {
                                prefsEditor.putBoolean("prefBixbyIsDisabled", false);
                                prefsEditor.apply();
                            }
                        }
                    }
                    lastForegroundPackage = app;
                } else {
                    handleForegroundApp(app);
                }
            }
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // All event handling is in handleAccessibilityEvent.
        handleAccessibilityEvent(event);
    }
}
