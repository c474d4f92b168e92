/*
 * Turns presses of a hardware key, seen either as the spage package coming to the front or as
 * ExternalKeyBox lines read from logcat, and presses of the volume keys into actions the user
 * configures. Key events reach handleActionKeyEvent or onKeyEvent. These time each down/up pair
 * against the stored delays to classify a single, double, long or double-long press. Each then
 * posts an action string to scheduleAction, which runs it on the main Handler after actionDelay.
 * When the spage package appears, updateForeground moves the user away through openAppOrHome and
 * runs the configured action. Receivers, the proximity sensor, pollers and posted tasks all share
 * fields such as currentPackage, the press times, the peek flags and pocketCovered. Preference
 * changes rebuild the accessibility service info, or shut the service down when its own mode flag
 * is cleared.
 */
package com.talvovex.bxactions;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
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
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

import app.remap.RemapUtils;
import com.talvovex.bxactions.activitytest.AppNew;
import com.talvovex.bxactions.activitytest.AppSecure;

public class GestureServiceActionsComf extends AccessibilityService implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {

    /**
     * Read once when the class loads; launchSecureApp compares it against LOLLIPOP before starting
     * its activity.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;

    // Constant variables ------

    public static final String packageName = SettingsMode.class.getPackage().getName();
    public static final String proPackageName = packageName + ".pro";
    /**
     * Bound to the thread that constructs the service, so every posted Runnable runs there;
     * keyguardPoller and logcatReader run on their own threads and post their work to it, which
     * keeps the press handlers and their timers on one thread.
     */
    final Handler handler = new Handler();

    // Global state variables ------
    Boolean debugLog = true;
    /**
     * Set by onSensorChanged when the proximity sensor reads near and prefPocketDisable is on.
     * While true, key events, accessibility events and scheduleAction return early. It is cleared
     * by a far reading or by ACTION_USER_PRESENT.
     */
    public boolean pocketCovered = false;
    /**
     * Armed on a single key release while the spage package is not in front. If that package
     * reaches the front within 750 ms, handleAccessibilityEvent disarms it and resets
     * prefBixbyIsDisabled. Otherwise clearBixbyDisabled records prefBixbyIsDisabled as true.
     */
    boolean bixbyDisablePending = false;
    /**
     * Updated only in volume mode, from the package of the active window; while true, onKeyEvent
     * passes volume keys through untouched.
     */
    public boolean cameraInForeground = false;
    /**
     * Either "VolUp" or "VolDown", written by onKeyEvent. The vol*Task runnables append it to
     * their preference prefixes, so a task always uses the key of the most recent onKeyEvent.
     */
    String keySuffix = "";
    /**
     * Set when prefActionAssist fires under the keyguard, so that the ACTION_USER_PRESENT
     * broadcast runs launchWebSearch after the unlock; clearAssistFlags drops it after 10 seconds.
     */
    boolean assistPending = false;
    /**
     * Counterpart of assistPending for prefActionAssistExtra; after the unlock the receiver runs
     * launchAssist instead of launchWebSearch.
     */
    boolean assistExtraPending = false;
    boolean screenLocked = false;
    boolean extraFlag = false;
    int longPressTime = 800;
    int pressCount = 0;
    public boolean inCall = false;
    public boolean callAccepted = false;
    /**
     * Set when longPressTask or volLongPressTask fires. On the next release the peek check can
     * undo that action, and every release clears it again.
     */
    boolean longPressPeek = false;
    /**
     * Same as longPressPeek, but for the double-long tasks. When it is set, the peek check undoes
     * the double-long action rather than the long one.
     */
    boolean doubleLongPressPeek = false;
    /**
     * Single-press default for the volume key being handled. If the user left prefActSinglePress
     * unset, the key still changes volume through prefActionVolumeUp or prefActionVolumeDown in
     * scheduleAction.
     */
    String defaultVolumeAction = "";
    /**
     * Loop condition of keyguardPoller; writing false ends the loop after its current sleep.
     */
    boolean keyguardPolling = false;
    /**
     * Loop condition of foregroundPoller, cleared in onDestroy.
     */
    boolean foregroundPolling = false;
    /**
     * Guards against starting a second logcat reader and is the loop condition of logcatReader. It
     * also tells stopLogcatReader whether to restart the reader once the stream ends.
     */
    boolean logcatRunning = false;
    /**
     * Maintained by StateReceiver; the three notification broadcasts are sent only while it is
     * true.
     */
    boolean screenOn = true;
    /**
     * A 1x1 window created on first use by showOverlayView. Its system UI visibility flags provide
     * immersive mode when WRITE_SECURE_SETTINGS is not granted, and it stays null until immersive
     * mode is first toggled.
     */
    ImageView overlayView = null;
    /**
     * logcatReader treats a line as a press when it contains keyCodeDownText plus
     * keyActionDownText, and as a release when it contains keyCodeText plus keyActionUpText; the
     * two key-code texts hold the same text.
     */
    String keyCodeText = "keyCode : 1082";
    /**
     * Delay in milliseconds that scheduleAction waits before running an action. Callers write it
     * right before they schedule: 0 from the press tasks, 150, 300 or 1000 from updateForeground.
     * A value stays in place until the next write.
     */
    int actionDelay = 150;
    String bixbyPackage = "com.samsung.android.app.spage";
    long lastEventTime = 0;
    /**
     * Debounce gate for updateForeground. The first call clears it, and resetDebounce restores it
     * 180 ms later; calls in between are dropped.
     */
    boolean canHandleEvent = true;
    /**
     * Armed for one second when the spage key arrives while the camera package is current. If the
     * camera start broadcast comes in that window, StateReceiver posts performTapGesture.
     */
    boolean cameraShutterPending = false;
    /**
     * Mirrors the torch state reported by torchCallback, so toggleFlash can flip the torch without
     * querying the camera.
     */
    boolean torchOn = false;
    boolean spareFlag = false;
    String keyActionDownText = ", keyAction : 0";
    /**
     * Time of the previous key-down. The logcat path stores wall-clock milliseconds here, while
     * onKeyEvent stores the event's uptime timestamp.
     */
    long lastDownTime = 0;
    /**
     * Time of the event being handled now, taken from the same clock as lastDownTime and
     * lastUpTime for that path.
     */
    long eventTime = 0;
    /**
     * Time of the previous key release. A new release less than doublePressDelay after it counts
     * as a double press.
     */
    long lastUpTime = 0;
    String pendingPackage = "";
    boolean configured = false;
    /**
     * Package that was current when immersive mode was turned on for the current app.
     * restoreImmersiveMode turns the mode off once another package becomes current, and an empty
     * value disables that check.
     */
    String immersivePackage = "";
    boolean methodBlockEnabled = true;
    /**
     * Last app seen in front. The spage package is never stored here; the toggle checks,
     * openDrawer and launchLastActivity read it, and the screen receivers reset it to homePackage.
     */
    String currentPackage = "";
    /**
     * Activity class that goes with currentPackage, filled only from usage events and used by
     * launchLastActivity to build an explicit component.
     */
    String currentActivity = "";
    String keyCodeDownText = "keyCode : 1082";
    /**
     * Most recent foreground package that has a launcher intent and is not home; when it changes,
     * previousLaunchablePackage keeps the former value.
     */
    String lastLaunchablePackage = "";
    String previousLaunchablePackage = "";
    /**
     * Last package foregroundPoller saw, so that it acts only on a change, not on every 15 ms
     * tick.
     */
    String lastPolledPackage = "";
    String keyActionUpText = ", keyAction : 1";
    /**
     * Foreground package recorded on the remap path of handleAccessibilityEvent. A key release
     * arms bixbyDisablePending only while this is not the spage package.
     */
    String lastForegroundPackage = "";


    // Parcelables & receivers ------
    StateReceiver receiver;

    // Managers ------
    int screenShortSide;
    /**
     * Together with screenShortSide, holds the display size at onCreate, sorted so the short side
     * is never larger. For example, 2220x1080 measured in landscape is still stored as 1080 and
     * 2220, and openDrawer uses these as portrait dimensions.
     */
    int screenLongSide;
    /**
     * Layout for the 1x1 overlay. toggleImmersiveMode passes it back to updateViewLayout once the
     * view is attached.
     */
    WindowManager.LayoutParams overlayParams;
    KeyguardManager keyguardManager;
    /**
     * The running "logcat -s ExternalKeyBox" process. It is owned by the reader thread;
     * stopLogcatReader and onDestroy destroy it, which also ends a read blocked on an idle log.
     */
    Process logcatProcess;
    InputStream logcatStream;
    Scanner logcatScanner;
    /**
     * Default shared preferences. Nearly every decision re-reads them at the moment of use instead
     * of caching values, so settings changes take effect on the next press.
     */
    SharedPreferences prefs;
    Sensor proximitySensor;
    Thread logcatThread;
    /**
     * Short horizontal swipe built once in onCreate. openAppOrHome dispatches it when neither the
     * home-jump nor the hybrid preference applies.
     */
    GestureDescription swipeGesture;
    /**
     * Default launcher package, resolved in onCreate; toggle and drawer logic compare against it
     * to detect the home screen.
     */
    String homePackage;
    Intent homeIntent;
    Intent closeDialogsIntent;
    UsageStatsManager usageStatsManager;
    AudioManager audioService;
    TelephonyManager telephonyManager;
    NotificationManager notificationManager;
    Vibrator vibrator;
    /**
     * Bright screen lock that wakes the device on acquire. holdWakeLockForAction takes it for five
     * seconds before actions that need a visible screen.
     */
    PowerManager.WakeLock screenWakeLock;
    /**
     * CPU-only lock. It keeps timers alive during key handling (3 s on the log path, long-press
     * delay plus 150 ms on volume keys) and while the torch or strong flash is on (325 s).
     */
    PowerManager.WakeLock partialWakeLock;
    CameraManager cameraManager;
    SensorManager sensorManager;
    /**
     * One editor shared by all writers. Most writes use apply; onServiceConnected uses commit so
     * its mode flags are stored before updateServiceInfo reads them.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Legacy camera held only while the strong flash is on; null whenever it has been released.
     */
    private Camera camera;
    WindowManager windowManager;
    /**
     * The service itself, used as the context for toasts and RemapUtils calls.
     */
    Context appContext;

    // Key press actions variables -------
    String singlePressAction;
    /**
     * doublePressAction, longPressAction, singlePressAction and doubleLongPressAction are filled
     * by onKeyEvent for the volume key being pressed, and read later by the delayed vol*Task
     * runnables. longPressTask and doubleLongPressTask on the log path also overwrite
     * longPressAction.
     */
    String doublePressAction;
    String longPressAction;
    String doubleLongPressAction;
    AudioManager audioManager;

    /**
     * Cycles normal, vibrate, silent, back to normal, and any other mode resets to normal. When
     * the switch needs notification policy access and throws, it shows a toast and opens the
     * access settings, but only if access is really missing.
     */
    private void toggleRingerMode() {
        int ringerMode = audioManager.getRingerMode();
        try {
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {  // вибро
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) { // тихий режим
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } else if (ringerMode == AudioManager.RINGER_MODE_SILENT) {  //обычный режим
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            } else {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        } catch (SecurityException e) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Toast.makeText(appContext, getString(R.string.pref_accnoti), Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Two-state variant of toggleRingerMode: normal becomes vibrate and every other mode becomes
     * normal, with the same handling when the change is refused.
     */
    private void toggleRingerIos() {
        int ringerMode = audioManager.getRingerMode();
        try {
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {  // вибро
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            } else {  //обычный режим
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        } catch (SecurityException e) {

            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Toast.makeText(appContext, getString(R.string.pref_accnoti), Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Broadcasts an Intent with the app's action string and Action extra "markLastRead", leaving
     * the work to whichever component handles it. It sends only when RemapUtils reports the
     * notification observer running and the screen is on; otherwise it shows the access toast.
     */
    private void markNotificationRead() {
        if (RemapUtils.isNotificationObserverRunning(appContext) && screenOn) {
            Intent markLastReadIntent = new Intent("com.talvovex.bxactions");
            markLastReadIntent.putExtra("Action", "markLastRead");
            sendBroadcast(markLastReadIntent);
        } else {
            Toast.makeText(appContext, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends Action "clearAll" over the same broadcast as markNotificationRead, with the same
     * observer and screen-on requirement.
     */
    private void clearNotifications() {
        if (RemapUtils.isNotificationObserverRunning(appContext) && screenOn) {                                                              //если можем , очистить все уведы
            Intent clearAllIntent = new Intent("com.talvovex.bxactions");
            clearAllIntent.putExtra("Action", "clearAll");
            sendBroadcast(clearAllIntent);
        } else {
            Toast.makeText(appContext, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends Action "cancelAllMark" over the same broadcast as markNotificationRead, gated in the
     * same way.
     */
    private void cancelMarkedNotifications() {
        if (RemapUtils.isNotificationObserverRunning(appContext) && screenOn) {
            Intent cancelAllMarkIntent = new Intent("com.talvovex.bxactions");
            cancelAllMarkIntent.putExtra("Action", "cancelAllMark");
            sendBroadcast(cancelAllMarkIntent);
        } else {
            Toast.makeText(appContext, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs "input keyevent 120" through su and blocks until the command exits. It is reached from
     * scheduleAction, so this waits on the main thread. If no su binary exists, exec throws
     * IOException and the no-root toast appears.
     */
    private void takeScreenshotRoot() {
        try {
            // Получаем доступ к рут пользователю
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", "input keyevent 120"});
            // Ждём выполения команды
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            Toast.makeText(this, getString(R.string.pref_noroot), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("NewApi")
    private boolean canDrawOverlays() {
        // Before Marshmallow the overlay permission is granted at install time, so the method
        // reports true without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this);
        } else {
            return true;
        }
    }
    /**
     * Looks up a public method, inherited ones included. It returns null rather than throwing when
     * the class is null or the method does not exist, so callers test for null instead of
     * catching.
     */
    public static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        if (clazz == null) return null;
        try {
            return clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * assistTail, launchPrefix, assistMiddle and searchServiceName are joined in launchAssist into
     * the reflected method name and the name of the system service it is called on.
     */
    String assistTail = "sist";
    String launchPrefix = "launch";
    String assistMiddle = "As";
    String searchServiceName = "search";


    /**
     * Sends a media-previous key as a down/up pair. The down is stamped one millisecond before now
     * and the up one millisecond later, so the pair reads as a complete press to the active media
     * session.
     */
    public void sendMediaPrevious() {
        AudioManager amanager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        long eventtime = SystemClock.uptimeMillis() - 1;
        KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
        amanager.dispatchMediaKeyEvent(downEvent);
        eventtime++;
        KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
        amanager.dispatchMediaKeyEvent(upEvent);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void openWindowHelper() {
        // Starts WindowHelper in a fresh task with no history and no animation, going through
        // launchIntent like the other launches.
        Intent WindowHelperIntent = new Intent(this, WindowHelper.class);
        WindowHelperIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchIntent(WindowHelperIntent);
    }

    @SuppressLint("InlinedApi")
    public void openCamera() {
        // Under the keyguard it uses the secure still-image action pinned to the camera package,
        // so the camera can open over the lock screen without unlocking.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            Intent cameraIntent = new Intent("android.media.action.STILL_IMAGE_CAMERA_SECURE");
            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            cameraIntent.setPackage("com.sec.android.app.camera");
            try {
                launchIntent(cameraIntent);
            } catch (Exception e) {
                Toast.makeText(appContext, "App not found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                // Outside the keyguard it opens the normal launcher entry. If the package is
                // missing, getLaunchIntentForPackage returns null, setFlags throws, and the catch
                // shows "App not found!".
                Intent camIntent = getPackageManager().getLaunchIntentForPackage("com.sec.android.app.camera");
                // Outside hybrid mode TASK_ON_HOME is added, so Back from the camera lands on the
                // home screen rather than the app below.
                if (!isHybridMode()) {
                    camIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                } else {
                    camIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                launchIntent(camIntent);
            } catch (Exception e) {
                Toast.makeText(appContext, "App not found!", Toast.LENGTH_SHORT).show();
            }
        }
    }
    public void toggleSilentMode() {

        // Without notification policy access, setInterruptionFilter would be refused, so it sends
        // the user to the access settings instead.
        if (!notificationManager.isNotificationPolicyAccessGranted())
        {
            Toast.makeText(appContext, getString(R.string.pref_accnoti), Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {

            // Any active Do Not Disturb level, whether priority, alarms or none, counts as on. One
            // press always returns to INTERRUPTION_FILTER_ALL and gives one 180 ms buzz.
            if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                if (vibrator != null) {
                    vibrator.vibrate(180);
                }
            } else {
                // prefDndMode picks the level to enter: "1" is none, "2" is alarms, and "3" or any
                // other value stays on the priority default.
                String dndMode = prefs.getString("prefDndMode", "3");
                int interruptionFilter = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
                if (dndMode.equals("1")) {
                    interruptionFilter = NotificationManager.INTERRUPTION_FILTER_NONE;
                } else if (dndMode.equals("2")) {
                    interruptionFilter = NotificationManager.INTERRUPTION_FILTER_ALARMS;
                } else if (dndMode.equals("3")) {
                    interruptionFilter = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
                }
                notificationManager.setInterruptionFilter(interruptionFilter);
                // Pattern of 0 ms wait, 70 ms on, 170 ms off, 70 ms on; passing -1 plays it once,
                // a double pulse that tells turning on from turning off.
                long[] pattern = {0, 70, 170, 70};
                if (vibrator != null) {
                    vibrator.vibrate(pattern, -1);
                }
            }
        }
    }

    public void toggleFlash() {
        // Flips the torch relative to torchOn; the actual state only arrives later through
        // torchCallback.
        toggleTorch(!torchOn);
    }
    public boolean showOverlayView() {
        // Builds a 1x1 translucent window pinned to the top right and starts it hidden. Only its
        // system UI visibility flags matter, so it covers no content.
        overlayView = new ImageView(this);
        overlayParams = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.TRANSLUCENT);
        overlayParams.gravity = Gravity.RIGHT | Gravity.TOP;
        overlayView.setVisibility(View.GONE);
        // Without overlay permission the view is created but never added, and the permission
        // screen opens instead. The method returns true either way, so toggleImmersiveMode checks
        // isAttachedToWindow before updating the layout.
        if (canDrawOverlays()) {
            windowManager.addView(overlayView, overlayParams);
        } else {
            requestOverlayPermission();
        }
        return true;
    }
    public void requestOverlayPermission() {
        try {
            // Opens this app's page of the overlay permission screen; any failure to start it is
            // ignored.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {

        }
    }

    public void restoreImmersiveMode() {
        // Acts only when immersive mode was tied to a package and another package is now current.
        // Clearing immersivePackage first makes a later call do nothing.
        if (!currentPackage.equals(immersivePackage) && !immersivePackage.equals("")) {
            //Если текущий пакет отличен от пакета полноэкранного режима, то отменить полноэкранный режим
            immersivePackage = "";
            if (RemapUtils.hasPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
                // Writing "immersive.full=" with an empty package list turns off the global
                // immersive policy set by toggleImmersiveMode.
                Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=");//команда для отключения этого режима
            } else {
                // On the permission-less path the mode lives in the overlay's flags, so resetting
                // them and hiding the view gives back the bars.
                if (overlayView != null) {
                    if (overlayView.isShown()) {
                        overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        overlayView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
    public void toggleHeadsUpNotifications() {
        if (RemapUtils.hasPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
            // Reads the global heads-up setting with a default of 0, so a missing value counts as
            // off and the first press turns it on. Without WRITE_SECURE_SETTINGS the method does
            // nothing.
            int enabled = Settings.Global.getInt(getContentResolver(), "heads_up_notifications_enabled", 0);
            if (enabled == 1) {
                Settings.Global.putInt(getContentResolver(), "heads_up_notifications_enabled", 0);
                Toast.makeText(appContext.getApplicationContext(), appContext.getString(R.string.perf_heads_off), Toast.LENGTH_SHORT).show();
            } else {
                Settings.Global.putInt(getContentResolver(), "heads_up_notifications_enabled", 1);
                Toast.makeText(appContext.getApplicationContext(), appContext.getString(R.string.pref_heads_on), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void launchAssist() {
        // Obtains the service object and reflects the assist method on SearchManager, passing an
        // empty Bundle. A missing method or a failed call falls through to launchWebSearch, so the
        // action never ends silently.
        Object searchManager = getSystemService(searchServiceName);
        Method invokeAssist = findMethod(SearchManager.class, launchPrefix + assistMiddle + assistTail, Bundle.class);
        if (invokeAssist == null) {
            launchWebSearch();
            return;
        }
        try {
            invokeAssist.invoke(searchManager, new Bundle());
        } catch (IllegalAccessException e) {
            launchWebSearch();
        } catch (InvocationTargetException ex) {
            launchWebSearch();
        }
    }

    public void launchWebSearch() {
        // Starts the platform WEB_SEARCH action. If launching throws, RemapUtils.openGoogleSearch
        // opens search another way.
        Intent voicesearch = new Intent("android.speech.action.WEB_SEARCH").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            launchIntent(voicesearch);
        } catch (Exception e) {
            RemapUtils.openGoogleSearch(appContext);
        }
    }

    public void launchVoiceCommand() {
        // Under the keyguard it starts the VOICE_COMMAND action in a cleared task and shows a
        // toast if that fails; when unlocked it uses launchAssist.
        if (isKeyguardLocked()) {
            try {
                launchIntent(new Intent("android.intent.action.VOICE_COMMAND").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } catch (Exception e) {
                Toast.makeText(appContext.getApplicationContext(), "Unfortunateley your device is not compatible", Toast.LENGTH_SHORT).show();
            }
        } else {
            launchAssist();
        }
    }

    public void performTapGesture() {
        // Taps near an edge of the screen that depends on rotation, using a 1-pixel stroke that
        // starts 10 ms after dispatch and lasts 100 ms. getSize returns the rotated size; for
        // example a 1080x2220 portrait display at ROTATION_0 gets a tap at (540, 1998).
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        float startX = (float) size.x;
        float startY = (float) size.y;
        Path swipePath = new Path();
        switch (display.getRotation()) {
            case Surface.ROTATION_0: {
                startX /= 2;
                startY *= 0.9f;
                swipePath.moveTo(startX, startY);
                swipePath.lineTo(startX + 1, startY + 1);
                break;
            }
            // At ROTATION_90 the point moves to 90 percent of the width at half the height; with a
            // 2220x1080 size that is (1998, 540).
            case Surface.ROTATION_90: {
                startX *= 0.9f;
                startY /= 2;
                swipePath.moveTo(startX, startY);
                swipePath.lineTo(startX + 1, startY + 1);
                break;
            }
            // At ROTATION_180 the point sits at half the width and 10 percent of the height, the
            // top edge of the rotated size.
            case Surface.ROTATION_180: {
                startX /= 2;
                startY *= 0.1f;
                swipePath.moveTo(startX, startY);
                swipePath.lineTo(startX + 1, startY + 1);
                break;
            }
            // At ROTATION_270 the point sits at 15 percent of the width at half the height; with a
            // 2220x1080 size that is (333, 540).
            case Surface.ROTATION_270: {
                startX *= 0.15f;
                startY /= 2;
                swipePath.moveTo(startX, startY);
                swipePath.lineTo(startX + 1, startY + 1);
                break;
            }
        }

        GestureDescription.Builder builder = new GestureDescription.Builder();
        GestureDescription.StrokeDescription strokeDescription = new GestureDescription.StrokeDescription(swipePath, 10, 100);
        builder.addStroke(strokeDescription);
        dispatchGesture(builder.build(), new GestureResultCallback() {
            @Override
            public void onCancelled(GestureDescription gestureDescription) {
                super.onCancelled(gestureDescription);
            }

            @Override
            public void onCompleted(GestureDescription gestureDescription) {
                super.onCompleted(gestureDescription);
            }
        }, null);
    }

    // Init methods -------

    public void registerProximity() {
        // On a device without a proximity sensor nothing is registered, so pocketCovered never
        // becomes true.
        if (proximitySensor != null) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    // direction: 1 raises, 0 lowers the volume
    public void adjustVolume(int direction, boolean playSound) {
        // FLAG_SHOW_UI is always set; playSound adds the feedback click. The repeaters pass false
        // so that held-key steps stay silent, and a direction other than 1 or 0 changes nothing.
        int flags;
        if (!playSound) {
            flags = AudioManager.FLAG_SHOW_UI;
        } else {
            flags = AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND;
        }
        if (direction == 1) {
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE, flags);
        } else if (direction == 0) {
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER, flags);
        }
    }

    public void performGesture(GestureDescription gesture) {
        // Logs the result of the gesture, including the dispatched gesture captured from the
        // enclosing call, under the Key_event tag. openDrawer goes through this method.
        GestureResultCallback gestureCallback = new GestureResultCallback() {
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
        };
        dispatchGesture(gesture, gestureCallback, null);
    }

    public void launchIntent(Intent launchIntent) {
        // Wraps the intent in a PendingIntent with request code 0 and FLAG_UPDATE_CURRENT and
        // sends it. A canceled PendingIntent is only logged, so callers never see that failure.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    public void handleAccessibilityEvent(AccessibilityEvent event) {
        // In volume mode events are used only to notice when the camera package is in front; the
        // key-remap logic below is skipped.
        if (isVolumeMode()) {
            String foregroundPackage = getForegroundPackage();
            if (foregroundPackage != null && foregroundPackage.equals("com.sec.android.app.camera")) {
                cameraInForeground = true;
            } else {
                cameraInForeground = false;
            }
            return;
        }
        if (pocketCovered) return;

        // Window-state events drive updateForeground only while prefCompatTest is off;
        // windows-changed events are used only while it is on, so each setting listens to one
        // event type.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            if (prefs.getBoolean("prefCompatTest", false)) return;
            if (event.getPackageName() == null) return;
            updateForeground(event.getPackageName().toString()); //проверяем в какой программе сейчас находится пользователь
        } else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            if (!prefs.getBoolean("prefCompatTest", false)) return;
            // An event without a package name takes the package of the active window.
            String pkg = null;
            // A windows-changed event without a package name falls back to the root of the active
            // window; if that is also unavailable the event is dropped.
            if (event.getPackageName() == null) {
                pkg = getForegroundPackage();
            } else {
                pkg = event.getPackageName().toString();
            }
            if (pkg == null) return;
            // When remap permissions are held, presses come from logcat, so this branch only
            // refreshes foreground tracking from usage stats and watches for the spage package to
            // settle bixbyDisablePending.
            if (RemapUtils.hasRemapPermissions(this)) {
                updateUsageForeground();
                if (bixbyDisablePending) {
                    // The spage package reached the front after a release armed
                    // bixbyDisablePending, so that package still handles the key; the stored
                    // disabled flag is reset to false.
                    if (pkg.equals("com.samsung.android.app.spage")) {
                        bixbyDisablePending = false;
                        if (prefs.getBoolean("prefBixbyIsDisabled", false)) {
                            prefsEditor.putBoolean("prefBixbyIsDisabled", false);
                            prefsEditor.apply();
                        }
                    }
                }
                // Recorded even when it is the spage package, so the release handler can tell the
                // key was pressed while that package was already open.
                lastForegroundPackage = pkg;
            } else {
                updateForeground(pkg); //проверяем в какой программе сейчас находится пользователь
            }
        }
    }

    public void holdWakeLockForAction(String action) {
        //если одно из соответствующих действий, включить экран
        if (action.equals("prefActionCam") ||
                action.equals("prefActionApp") ||
                action.equals("prefActionShortcut") ||
                action.equals("prefActionNow") ||
                action.equals("prefActionAssist") ||
                action.equals("prefActionAssistExtra") ||
                action.equals("prefActionAssistLock") ||
                action.equals("prefActionTask") ||
                action.equals("prefActionPower") ||
                action.equals("prefActionNotif") ||
                action.equals("prefActionSet") ||
                action.equals("prefActionLast") ||
                action.equals("prefActionScreen")||
                action.equals("prefActionScreenRoot")
                ) {

            // Acquired with a 5000 ms timeout. The lock wakes the screen, so an activity, dialog
            // or shade opened by these actions shows on a screen that was off, and the timeout
            // releases the lock by itself.
            screenWakeLock.acquire(5000);
        }
    }


    public void scheduleAction(final String action, final String extra) {
        // A covered proximity sensor suppresses every scheduled action, even one reached from a
        // press handler that did not check pocketCovered.
        if (pocketCovered) return;
        holdWakeLockForAction(action);

        // Runs the action after actionDelay on the main handler. The wake lock above is taken
        // before posting so that it already holds during the delay.
        handler.postDelayed(new Runnable() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {
                // The second argument is a preference prefix, not an action. App, shortcut and
                // Tasker actions append their own suffix to it; for example "prefActLock" becomes
                // "prefActLockActionApp_pkg". Unknown strings such as prefActionDisable fall
                // through every branch and do nothing.
                if (action.equals("prefActionHome")) {
                    performGlobalAction(GLOBAL_ACTION_HOME);
                } else if (action.equals("prefActionBack")) {
                    performGlobalAction(GLOBAL_ACTION_BACK);
                } else if (action.equals("prefActionCam")) {
                    openCamera();
                } else if (action.equals("prefActionApp")) {
                    launchActionApp(extra);
                } else if (action.equals("prefActionShortcut")) {
                    launchActionShortcut(extra);
                } else if (action.equals("prefActionAssist")) {  // Запуск гугл ассистента или гугл поиска
                    // Under the keyguard the search is deferred until ACTION_USER_PRESENT.
                    // Removing before posting restarts the 10-second window on each press instead
                    // of stacking resets.
                    if (isKeyguardLocked()) {
                        assistPending = true;
                        handler.removeCallbacks(clearAssistFlags);
                        handler.postDelayed(clearAssistFlags, 10000);
                    } else {
                        launchWebSearch();
                    }
                } else if (action.equals("prefActionAssistExtra")) {
                    if (isKeyguardLocked()) {
                        assistExtraPending = true;
                        handler.removeCallbacks(clearAssistFlags);
                        handler.postDelayed(clearAssistFlags, 10000);
                    } else {
                        launchAssist();
                    }
                } else if (action.equals("prefActionAssistLock")) {
                    launchVoiceCommand();
                } else if (action.equals("prefActionNow")) {
                    RemapUtils.openGoogleSearch(appContext);
                } else if (action.equals("prefActionTask")) {
                    performGlobalAction(GLOBAL_ACTION_RECENTS);
                } else if (action.equals("prefActionPower")) {
                    performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
                } else if (action.equals("prefActionNotif")) {
                    performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                } else if (action.equals("prefActionSet")) {
                    performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
                } else if (action.equals("prefActionSplit")) {
                    performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
                } else if (action.equals("prefActionLast")) {
                    switchToLastApp();
                } else if (action.equals("prefActionSilent")) {
                    toggleSilentMode();
                } else if (action.equals("prefActionFlash")) {
                    toggleFlash();
                } else if (action.equals("prefActionFlashStrong")) {
                    toggleStrongFlash(false);
                } else if (action.equals("prefActionFullscreen")) {
                    toggleImmersiveMode(false);
                } else if (action.equals("prefActionFullscreenCurrent")) {
                    toggleImmersiveMode(true);
                } else if (action.equals("prefActionRinger")) {
                    toggleRingerMode();
                } else if (action.equals("prefActionDrawer")) {
                    openDrawer();
                } else if (action.equals("prefActionRotate")) {
                    toggleRotation();
                } else if (action.equals("prefActionDialer")) {
                    launchDialer();
                } else if (action.equals("prefActionPlay")) {
                    sendMediaPlayPause();
                } else if (action.equals("prefActionMusicNext")) {
                    sendMediaNext();
                } else if (action.equals("prefActionMusicPrev")) {
                    sendMediaPrevious();
                } else if (action.equals("prefActionScreen")) {
                    openWindowHelper();
                } else if (action.equals("prefActionTasker")) {
                    sendTaskerTask(extra);
                } else if (action.equals("prefActionScreenRoot")) {
                    takeScreenshotRoot();
                } else if (action.equals("prefActionHeadsup")) {
                    toggleHeadsUpNotifications();
                } else if (action.equals("prefActionRingerIOS")) {
                    toggleRingerIos();
                } else if (action.equals("prefActionVolumeUp")) {
                    adjustVolume(1, true);
                } else if (action.equals("prefActionVolumeDown")) {
                    adjustVolume(0, true);
                } else if (action.equals("prefActionMark")) {
                    markNotificationRead();
                } else if (action.equals("prefActionCancel")) {
                    clearNotifications();
                } else if (action.equals("prefActionCancelMark")) {
                    cancelMarkedNotifications();
                }
            }
        }, actionDelay);
    }

    /**
     * When locked it opens the AppNew activity. Otherwise, depending on the stored mode
     * prefs, it goes home, returns to the last activity, or dispatches the prebuilt edge swipe.
     */
    public void openAppOrHome(boolean locked) {
        if (locked) {
            Intent intent = new Intent(this, AppNew.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else {
            // The performance mode flag or prefJumpHome goes to the launcher; hybrid mode reopens
            // the last activity; otherwise the prebuilt swipe is dispatched.
            if (prefs.getBoolean("prefBlockModePerformance", false) ||
                    prefs.getBoolean("prefJumpHome", false)) {
                fallbackHome();
            } else if (prefs.getBoolean("prefBlockModeHybrid", false)) {
                launchLastActivity();
            } else {
                dispatchGesture(swipeGesture, gestureResultCallback, null);
            }
        }
    }
    public boolean shouldConsumeVolumeKey(int key) {
        // Each volume key has separate unlocked and locked enable preferences. Only an enabled
        // pair of key and lock state is consumed; everything else goes back to the system.
        if ((key == KeyEvent.KEYCODE_VOLUME_DOWN) && (!isKeyguardLocked()) && (prefs.getBoolean("prefVolDownUnlockEnabled", false))) {
            return true;
        }
        if ((key == KeyEvent.KEYCODE_VOLUME_DOWN) && (isKeyguardLocked()) && (prefs.getBoolean("prefVolDownLockEnabled", false))) {
            return true;
        }
        if ((key == KeyEvent.KEYCODE_VOLUME_UP) && (!isKeyguardLocked()) && (prefs.getBoolean("prefVolUpUnlockEnabled", false))) {
            return true;
        }
        if ((key == KeyEvent.KEYCODE_VOLUME_UP) && (isKeyguardLocked()) && (prefs.getBoolean("prefVolUpLockEnabled", false))) {
            return true;
        }
        return false;
    }

    public void unregisterProximity() {
        // Harmless when the listener was never registered, so updatePocketSensor can call it
        // whenever the preference is off.
        if (proximitySensor != null) {
            sensorManager.unregisterListener(this, proximitySensor);
        }
    }

    public void handleActionKeyEvent(int keyAction) {
        // Log-path press handler, called on the main thread for each logged down and up.
        if (pocketCovered) return;

        // Picks the unlocked or locked set of four actions. Every unset slot except single press
        // defaults to prefActionDisable, which turns off the timing for that press type.
        String singlePress = prefs.getString("prefAct", "prefActionAssistExtra");
        String doublePress = prefs.getString("prefActDoublePress", "prefActionDisable");
        String longPress = prefs.getString("prefActLongPress", "prefActionDisable");
        String doubleLongPress = prefs.getString("prefActDoubleLongPress", "prefActionDisable");

        if (isKeyguardLocked()) {
            singlePress = prefs.getString("prefActLock", "prefActionAssistExtra");
            doublePress = prefs.getString("prefActDoublePressLock", "prefActionDisable");
            longPress = prefs.getString("prefActLongPressLock", "prefActionDisable");
            doubleLongPress = prefs.getString("prefActDoubleLongPressLock", "prefActionDisable");
        }

        Runnable pressDoubleLongTask = doubleLongPressTask;
        Runnable pressLongTask = longPressTask;
        Runnable pressSingleTask = singlePressTask;

        // Defaults of 750 ms and 350 ms. Example trace: down at 0, up at 200, down at 300, up at
        // 450. The first up posts singlePressTask for 310 ms; the second down cancels it; at the
        // second up 450 minus 200 is 250, under 350, so the double-press action runs.
        int longPressDelay = prefs.getInt("seekLongPressTime", 750);
        int doublePressDelay = prefs.getInt("seekDoublePressTime", 350);

        if (keyAction == KeyEvent.ACTION_DOWN) {  // Если кнопку нажали

            eventTime = System.currentTimeMillis();  // запоминаем время события
            // A new press cancels a pending single press, so a second tap inside the window turns
            // into a double or double-long press.
            handler.removeCallbacks(pressSingleTask);
            handler.removeCallbacks(launchBixbyTask);
            bixbyDisablePending = false;

            // Two downs within doublePressDelay start the double-long timer in place of the long
            // one, so holding the second press of a double tap runs the double-long action.
            if ((eventTime - lastDownTime < doublePressDelay) && //eventTime - lastDownTime - время между двумя нажатиями
                    (!doubleLongPress.equals("prefActionDisable"))) {

                handler.removeCallbacks(pressDoubleLongTask);
                handler.postDelayed(pressDoubleLongTask, longPressDelay); // postDelayed - задержка запуска таска в мс

            } else if (!longPress.equals("prefActionDisable")) {

                handler.removeCallbacks(pressLongTask);
                handler.postDelayed(pressLongTask, longPressDelay);
            }
            // Stored after the comparison above, so the check measures against the previous down,
            // not this one.
            lastDownTime = eventTime;

        } else if (keyAction == KeyEvent.ACTION_UP) {  // Если кнопку отпустили

            eventTime = System.currentTimeMillis();
            // A release cancels any long timers that have not fired and stops any volume repeating
            // they started.
            handler.removeCallbacks(pressLongTask);
            handler.removeCallbacks(pressDoubleLongTask);
            handler.removeCallbacks(volumeUpRepeater);
            handler.removeCallbacks(volumeDownRepeater);

            // Peek behaviour: if a long action already fired and the key was held at least
            // longPressDelay plus 1000 ms (1750 ms by default), the release undoes it. Torch or
            // flash goes off, a last-app switch or playback toggle runs again, and anything else
            // gets Back.
            if ((eventTime - lastDownTime >= longPressDelay + 1000) && (longPressPeek || doubleLongPressPeek) && prefs.getBoolean("prefPeekActions", false)) {
                if (doubleLongPressPeek == true) longPress = doubleLongPress;
                if (longPress.equals("prefActionFlash")) {
                   toggleTorch(false);
                } else if (longPress.equals("prefActionFlashStrong")) {
                    toggleStrongFlash(true);
                } else if (longPress.equals("prefActionLast")) {
                    switchToLastApp();
                } else if (longPress.equals("prefActionPlay")) {
                    sendMediaPlayPause();
                } else {
                    performGlobalAction(GLOBAL_ACTION_BACK);
                }
                longPressPeek = false;
                doubleLongPressPeek = false;
                return;
            } else {
                longPressPeek = false;
                doubleLongPressPeek = false;
            }

            // Кнопку держали как при долгом нажатии, больше ничего не делать
            if (eventTime - lastDownTime >= longPressDelay) {
                return;
            }

            // A first tap while the spage package is not in front starts a 750 ms watch. If that
            // package does not appear, clearBixbyDisabled stores that it no longer reacts to the
            // key.
            if ((eventTime - lastUpTime > doublePressDelay) && (!lastForegroundPackage.equals("com.samsung.android.app.spage"))) {
                bixbyDisablePending = true;
                handler.postDelayed(clearBixbyDisabled, 750);
            }

            //Если время между текущим нажатием и предыдущим - меньше задержки двойного нажатия
            if (eventTime - lastUpTime < doublePressDelay && (!doublePress.equals("prefActionDisable"))) { //doublePresDelay - time in MS (time in millisec)
                String actionPrefix = "prefActDoublePress";
                if (isKeyguardLocked()) {
                    actionPrefix = "prefActDoublePressLock";
                }
                // The press was already classified, so the action runs without the default extra
                // delay.
                actionDelay = 0;
                // Under the keyguard, app-like actions also open AppSecure through
                // delayedAppLaunch before the action itself runs.
                if (isKeyguardLocked() && isAppLikeAction(doublePress)) {
                    delayedAppLaunch(doublePress);
                }
                scheduleAction(doublePress, actionPrefix);
            } else if (doublePress.equals("prefActionDisable") && doubleLongPress.equals("prefActionDisable")) {
                String actionPrefix = "prefAct";
                if (isKeyguardLocked()) {
                    actionPrefix = "prefActLock";
                }
                // isBixbyActive returns true while the Bixby app is still installed and enabled.
                // In that case the app itself reacts to the key, and the action is left to
                // updateForeground.
                if (!isBixbyActive()) {
                    // Both double slots are disabled, so no second press can be waiting and the
                    // single action runs at once on release instead of after the double-press
                    // window.
                    actionDelay = 0;
                    if (isKeyguardLocked() && isAppLikeAction(singlePress)) {
                        delayedAppLaunch(singlePress);
                    }
                    scheduleAction(singlePress, actionPrefix);
                }
            } else {
                // Posted for the double-press window minus 40 ms, 310 ms with the default 350, so
                // it fires just before the window closes unless another down cancels it.
                handler.postDelayed(pressSingleTask, doublePressDelay-40); //если время между двумя нажатиями больше задержки двойного нажатия, то выполним одиночное нажатие
            }
            // Recorded after the double-press comparison, so the next release is measured against
            // this one.
            lastUpTime = eventTime;
        }
    }

    // Flash management ------
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void toggleStrongFlash(boolean forceOff) {
        try {
            // Opens the legacy camera on first use and keeps it in the field until the flash is
            // turned off or an error releases it.
            if (camera == null) {
                camera = Camera.open();
            }
            Camera.Parameters params = camera.getParameters();
            if (params == null) {
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
            } else {
                // Turns on only when not forced off and the flash is currently off; every other
                // case takes the turn-off branch, so calling it while lit switches off.
                if (!forceOff && params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {

                    // Picks the brightest supported mode: torch, then on, then auto. Without a
                    // usable mode it releases the camera.
                    List<String> flashModes = params.getSupportedFlashModes();
                    String strongFlash;
                    if (flashModes != null) {
                        if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            strongFlash = Camera.Parameters.FLASH_MODE_TORCH;
                        } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                            strongFlash = Camera.Parameters.FLASH_MODE_ON;
                        } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                            strongFlash = Camera.Parameters.FLASH_MODE_AUTO;
                        } else {
                            camera.release();
                            camera = null;
                            return;
                        }

                        params.setFlashMode(strongFlash);
                        // A preview needs a target, so a detached SurfaceTexture serves as a sink
                        // that is never drawn. The flash mode takes effect once the preview
                        // starts.
                        SurfaceTexture surfaceTexture = new SurfaceTexture(1);
                        camera.setPreviewTexture(surfaceTexture);
                        camera.setParameters(params);
                        camera.startPreview();
                        handler.removeCallbacks(turnOffFlash);
                        // Schedules automatic turn-off after 300000 ms, five minutes, and holds
                        // the CPU lock for 325000 ms so the timer can still run with the screen
                        // off.
                        handler.postDelayed(turnOffFlash, 300000);
                        partialWakeLock.acquire(325000); // 5 мин + 25 сек
                    } else {
                        camera.release();
                        camera = null;
                    }
                } else {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                    camera.stopPreview();

                    camera.release();
                    camera = null;
                    // The five-minute timer and CPU lock are dropped along with the camera, so a
                    // manual turn-off leaves nothing pending.
                    handler.removeCallbacks(turnOffFlash);
                    if (partialWakeLock.isHeld()) {
                        partialWakeLock.release();
                    }
                }
            }

        } catch (Exception e) {
            // Any failure releases the camera, so the next call starts from a fresh open.
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    }

    public boolean isAppLaunchAction(String action) {
        // Used by the volume-key peek check. Only these actions are undone with Back when a long
        // press is held past the peek threshold.
        return (action.equals("prefActionApp") ||
                action.equals("prefActionShortcut") ||
                action.equals("prefActionNow") ||
                action.equals("prefActionAssist") ||
                action.equals("prefActionAssistExtra") ||
                action.equals("prefActionPower") ||
                action.equals("prefActionNotif") ||
                action.equals("prefActionSet") ||
                action.equals("prefActionLast"));
    }

    public void updatePocketSensor() {
        // The sensor is listened to only while prefPocketDisable is on; turning it off unregisters
        // and stops new pocket readings.
        if (prefs.getBoolean("prefPocketDisable", false)) {
            registerProximity();
        } else {
            unregisterProximity();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void toggleTorch(boolean on) {
        // Creates and registers the camera manager if it is missing; onCreate normally sets both
        // up already.
        if (cameraManager == null) {
            cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            cameraManager.registerTorchCallback(torchCallback, null);
        }

        try {
            String[] ids = cameraManager.getCameraIdList();
            if (ids != null) {
                // Goes through every camera and switches the torch on every back-facing unit that
                // reports a flash, so a device with several rear flashes lights all of them.
                for (String id : ids) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id); // get all specifications for camera
                    if (characteristics != null) {
                        int lensDirection = characteristics.get(CameraCharacteristics.LENS_FACING);

                        Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        if (flashAvailable && lensDirection == CameraCharacteristics.LENS_FACING_BACK) {
                            try {
                                cameraManager.setTorchMode(id, on);

                                // Each successful switch-on restarts the five-minute turn-off
                                // timer and holds the 325-second CPU lock; a switch-off cancels
                                // the timer and releases the lock if it is held.
                                if (on) {
                                    handler.removeCallbacks(turnOffTorch);
                                    handler.postDelayed(turnOffTorch, 300000);
                                    partialWakeLock.acquire(325000); // 5 мин + 25 сек
                                } else {
                                    handler.removeCallbacks(turnOffTorch);
                                    if (partialWakeLock.isHeld()) {
                                        partialWakeLock.release();
                                    }
                                }
                            } catch (CameraAccessException | IllegalArgumentException e) {
                            }
                        }
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public boolean isAppLikeAction(String action) {
        // Actions that, when fired under the keyguard, also get AppSecure opened through
        // delayedAppLaunch.
        return (action.equals("prefActionApp") ||
                action.equals("prefActionAssist") ||
                action.equals("prefActionDialer") ||
                action.equals("prefActionAssistExtra"));
    }

    public void startLogcatReader() {
        // Volume mode and a missing READ_LOGS permission both skip the reader, since key presses
        // then come from elsewhere or cannot be read.
        if (isVolumeMode()) return;
        if (!RemapUtils.hasPermission(this, "android.permission.READ_LOGS")) return;
        // logcatRunning keeps a second reader from starting while one is active. Any earlier
        // thread is interrupted before the new one replaces it.
        if (!logcatRunning) {
            logcatRunning = true;
            if (logcatThread != null) {
                try {
                    logcatThread.interrupt();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            logcatThread = new Thread(logcatReader);
            logcatThread.setPriority(Thread.MIN_PRIORITY);
            logcatThread.start();
        }
    }

    public void updateForeground(String foregroundPackage) {
        // Debounce: the first call closes the gate and resetDebounce opens it 180 ms later. For
        // example, two events for the spage package 100 ms apart act once.
        if (!canHandleEvent) {
            return;
        } else {
            canHandleEvent = false;
            handler.removeCallbacks(resetDebounce);
            handler.postDelayed(resetDebounce, 180);
        }

        boolean locked = isKeyguardLocked();

        // The spage package came to the front, which this path treats as a key press. The
        // configured action runs and the user is moved away from that package.
        if (foregroundPackage.equals("com.samsung.android.app.spage")) {
            String action = prefs.getString("prefAct", "prefActionAssistExtra");
            // With prefCameraShutter on and the camera current, the key becomes a shutter: the
            // camera is reopened and, for one second, the camera start broadcast triggers a screen
            // tap.
            if (currentPackage.equals("com.sec.android.app.camera") && prefs.getBoolean("prefCameraShutter", false)) {
                Log.i("Key_event", "camera shutter");
                cameraShutterPending = true;
                handler.removeCallbacks(clearCameraShutter);
                handler.postDelayed(clearCameraShutter, 1000);
                openCamera();
                return;
            }
            if (locked) {
                action = prefs.getString("prefActLock", "prefActionAssistExtra");
            }
            // prefActionEnable leaves the spage package open as it is.
            if (action.equals("prefActionEnable")) {
                return;
            }

            // The home action returns right after these global actions, without openAppOrHome or
            // scheduleAction.
            if (action.equals("prefActionHome")) {
                performGlobalAction(GLOBAL_ACTION_HOME);
                performGlobalAction(GLOBAL_ACTION_BACK);
                performGlobalAction(GLOBAL_ACTION_BACK);
                return;
            }

            String appPackage = "";
            // With prefToggleApps, pressing the key while the target is already in front leaves it
            // instead of launching again. The app and camera actions go home, and the system UI
            // actions go home only when unlocked.
            if (prefs.getBoolean("prefToggleApps", false)) {
                if (action.equals("prefActionAssist") || action.equals("prefActionNow")) {
                    // When the search package is already current, currentPackage is moved to home
                    // and, if unlocked, the action becomes Back, which closes it.
                    if (currentPackage.equals("com.google.android.googlequicksearchbox")) {
                        currentPackage = homePackage;
                        if (!locked) {
                            action = "prefActionBack";
                        }
                    }
                } else if (action.equals("prefActionApp")) {
                    if (!locked) {
                        appPackage = prefs.getString("prefActActionApp_pkg", "");
                        if (currentPackage.equals(appPackage)) {
                            performGlobalAction(GLOBAL_ACTION_HOME);
                            return;
                        }
                    } else if (locked) {
                        appPackage = prefs.getString("prefActLockActionApp_pkg", "");
                        if (currentPackage.equals(appPackage)) {
                            performGlobalAction(GLOBAL_ACTION_HOME);
                            return;
                        }
                    }
                } else if (action.equals("prefActionCam")) {
                    if (currentPackage.equals("com.sec.android.app.camera")) {
                        performGlobalAction(GLOBAL_ACTION_HOME);
                        return;
                    }
                } else if (action.equals("prefActionTask") || action.equals("prefActionNotif") || action.equals("prefActionPower") || action.equals("prefActionSet")) {
                    if (currentPackage.equals("com.android.systemui") && !isKeyguardLocked()) {
                        currentPackage = homePackage;
                        performGlobalAction(GLOBAL_ACTION_HOME);
                        return;
                    }
                }
            }
            // Locked app or assist-extra actions wait 1000 ms so that AppNew and AppSecure can
            // start first. The action then runs over those activities.
            if (locked && (action.equals("prefActionApp") || action.equals("prefActionAssistExtra"))) {
                actionDelay = 1000;
                openAppOrHome(locked);
                launchSecureApp();
            } else {
                actionDelay = 150;
                // In comfort mode the screenshot actions wait 300 ms instead of 150.
                if (isComfortMode()) {
                    if (action.equals("prefActionScreen")||action.equals("prefActionScreenRoot")) {
                        actionDelay = 300;
                    }
                }
                openAppOrHome(locked);
            }
            // A disabled action only moves the user away from the spage package; nothing further
            // is scheduled.
            if (action.equals("prefActionDisable")) {
                return;
            }
            scheduleAction(action, locked ? "prefActLock" : "prefAct");
            return;
        } else {
            // For any other package in comfort mode, records launchable apps other than home, so
            // previousLaunchablePackage always holds the app before the current one.
            if (isComfortMode() && !foregroundPackage.equals(homePackage) && !foregroundPackage.equals(lastLaunchablePackage)) {
                Intent intent = getPackageManager().getLaunchIntentForPackage(foregroundPackage);
                if (intent != null) {
                    previousLaunchablePackage = lastLaunchablePackage;
                    lastLaunchablePackage = foregroundPackage;
                } else {
                    previousLaunchablePackage = "";
                }
            }
        }
        // currentPackage moves only to home, system UI or an app with a launch intent, so windows
        // from other packages do not replace the last real app. Each change gives
        // restoreImmersiveMode a chance to end immersive mode tied to the old app.
        if (isComfortMode() && !foregroundPackage.equals(currentPackage) && !foregroundPackage.equals("com.samsung.android.app.spage") && !foregroundPackage.equals("com.talvovex.bxactions")) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(foregroundPackage);
            if (foregroundPackage.equals(homePackage)) {
                currentPackage = foregroundPackage;
            } else if (foregroundPackage.equals("com.android.systemui")) {
                currentPackage = foregroundPackage;
            } else if (intent != null) {
                currentPackage = foregroundPackage;
            }
            restoreImmersiveMode();
        }
    }

    public void toggleImmersiveMode(boolean blockcurrent) {
        // With WRITE_SECURE_SETTINGS it uses the global policy_control setting: "immersive.full=*"
        // applies to every app and "immersive.full=" with an empty list clears it.
        if (RemapUtils.hasPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
            String policyControl = Settings.Global.getString(getContentResolver(), "policy_control");
            if ((policyControl != null) && policyControl.contains("immersive.full=*")) {
                Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full="); //command for cancel
            } else {
                Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=*"); //command for start
                // For the current-app variant the package is remembered, so restoreImmersiveMode
                // turns the mode off once another app comes forward.
                if (blockcurrent) {
                    immersivePackage = currentPackage;
                } else {
                    immersivePackage = "";
                }
            }
        } else {
            // Without the permission the overlay provides the mode. A view that was never attached
            // reports isShown false, so the code goes on to the turn-on branch.
            if (overlayView == null) {
                showOverlayView();
            }
            if (overlayView.isShown()) {
                immersivePackage = "";
                overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                overlayView.setVisibility(View.GONE);
            } else {
                if (blockcurrent) {
                    immersivePackage = currentPackage;
                } else {
                    immersivePackage = "";
                }
                overlayView.setVisibility(View.VISIBLE);
                // Sticky immersive with the layout extended under both bars hides the status and
                // navigation bars for as long as the overlay holds the flags.
                overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                // The overlay exists but is not attached when overlay permission was missing;
                // updating its layout is skipped then.
                if (overlayView.isAttachedToWindow()) {
                    windowManager.updateViewLayout(overlayView, overlayParams);
                }
            }
        }
    }

    public void stopLogcatReader() {
        try {
            // Shuts down the reader: it closes the scanner, destroys the logcat process, closes
            // the stream and interrupts the thread, with close failures ignored.
            if (logcatScanner != null) {
                logcatScanner.close();
            }
            logcatScanner = null;
        } catch (IllegalStateException ex) {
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
        } catch (IOException ex) {
        }
        // logcatThread is dereferenced without a null check, so a reader must have been started at
        // least once before this runs.
        logcatThread.interrupt();
        // Still running means the stream ended while the service wanted it, so the reader is
        // restarted. Once exitService or onDestroy clear the flag, it stops for good.
        if (logcatRunning) {
            logcatRunning = false;
            startLogcatReader();
        }
    }

    // Key press tasks

    Runnable resetDebounce = new Runnable() {
        @Override
        public void run() {
            canHandleEvent = true;
        }
    };

    Runnable clearCameraShutter = new Runnable() {
        @Override
        public void run() {
            cameraShutterPending = false;
        }
    };

    // Polls the foreground app via usage stats, slower while the keyguard is shown
    Runnable keyguardPoller = new Runnable() {
        @Override
        public void run() {
            // Each pass posts updateUsageForeground to the main thread. It sleeps 250 ms while
            // unlocked and 2000 ms under the keyguard; an interrupt is only logged and the loop
            // goes on until keyguardPolling is false.
            while (keyguardPolling) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateUsageForeground();
                    }
                });
                try {
                    if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                        Thread.sleep(250);
                    } else {
                        Thread.sleep(2000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    Runnable foregroundPoller = new Runnable() {
        @Override
        public void run() {
            // Checks the active window every 15 ms and calls updateForeground, on this polling
            // thread, only when the package changes to bixbyPackage.
            while (foregroundPolling) {
                String pkg = getForegroundPackage();
                if (pkg != null && !pkg.equals(lastPolledPackage)) {
                    lastPolledPackage = pkg;
                    if (pkg.equals(bixbyPackage)) {
                        updateForeground(pkg);
                    }
                }
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    // Reads Bixby key presses from the ExternalKeyBox log
    Runnable logcatReader = new Runnable() {
        @Override
        public void run() {
            try {
                // Clears the log buffer first so that presses logged before the reader started are
                // not replayed; the clear command is not waited for.
                Runtime.getRuntime().exec("logcat -c");
            } catch (IOException e) {
                e.printStackTrace();
            }
            logcatProcess = null;
            try {
                // Follows only the ExternalKeyBox tag and merges stderr into the same stream, so
                // one Scanner reads everything.
                logcatProcess = new ProcessBuilder("logcat", "-s", "ExternalKeyBox").redirectErrorStream(true).start();
                logcatStream = logcatProcess.getInputStream();
                logcatScanner = new Scanner(logcatStream);
                // The flag is checked only after a line arrives, so an idle log keeps the loop
                // blocked until the process is destroyed.
                while (logcatScanner.hasNextLine() && logcatRunning) {
                    String line = logcatScanner.nextLine();
                    if (line.contains(keyCodeDownText + keyActionDownText)) {
                        // Holds the CPU for three seconds so the posted down handling and its
                        // long-press timer run before the device can sleep again.
                        partialWakeLock.acquire(3000);
                        // Handled on the main thread, the thread that also owns the press timers
                        // and shared fields.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                handleActionKeyEvent(KeyEvent.ACTION_DOWN);
                            }
                        });
                    } else if (line.contains(keyCodeText + keyActionUpText)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                handleActionKeyEvent(KeyEvent.ACTION_UP);
                            }
                        });
                    }
                }
            } catch (IOException e) {
                Log.i("Key_event", "IOException");
            } finally {
                Log.i("Key_event", "killed observ: ");
                // Runs however the loop ends, and restarts the reader if logcatRunning is still
                // set.
                stopLogcatReader();
            }
        }
    };

    /**
     * Steps volume up every 50 ms until a release removes it. A long press starts it 200 ms after
     * firing, so holding one more second gives about 17 steps.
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
     * Downward counterpart of volumeUpRepeater, stopped by the same release handling.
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
     * Uses longPressAction as captured by the last onKeyEvent, plus keySuffix for the preference
     * prefix, so the prefix names the key that started the timer.
     */
    Runnable volLongPressTask = new Runnable() {
        @Override
        public void run() {
            String actionPrefix = "prefActLongPress" + keySuffix;
            if (isKeyguardLocked()) {
                actionPrefix = "prefActLongPressLock" + keySuffix;
            }
            actionDelay = 0;
            if (isKeyguardLocked() && isAppLikeAction(longPressAction)) {
                delayedAppLaunch(longPressAction);
            }
            scheduleAction(longPressAction, actionPrefix);
            // Marks that a long action fired. The release handler uses this for the peek undo and
            // clears it on every release.
            longPressPeek = true;
            // A volume action on long press keeps repeating while held, starting 200 ms after the
            // first step done by scheduleAction.
            if (longPressAction.equals("prefActionVolumeDown")) {
                handler.removeCallbacks(volumeDownRepeater);
                handler.postDelayed(volumeDownRepeater, 200);
            } else if (longPressAction.equals("prefActionVolumeUp")) {
                handler.removeCallbacks(volumeUpRepeater);
                handler.postDelayed(volumeUpRepeater, 200);
            }
            // A 25 ms buzz confirms that the long press was recognised.
            if (vibrator != null) {
                vibrator.vibrate(25);
            }
        }
    };

    /**
     * Double-long counterpart of volLongPressTask, using doubleLongPressAction and setting
     * doubleLongPressPeek so the release undoes this action, not the long one.
     */
    Runnable volDoubleLongPressTask = new Runnable() {
        @Override
        public void run() {
            String actionPrefix = "prefActDoubleLongPress" + keySuffix;
            if (isKeyguardLocked()) {
                actionPrefix = "prefActDoubleLongPressLock" + keySuffix;
            }
            actionDelay = 0;
            if (isKeyguardLocked() && isAppLikeAction(doubleLongPressAction)) {
                delayedAppLaunch(doubleLongPressAction);
            }
            scheduleAction(doubleLongPressAction, actionPrefix);
            doubleLongPressPeek = true;
            if (doubleLongPressAction.equals("prefActionVolumeDown")) {
                handler.removeCallbacks(volumeDownRepeater);
                handler.postDelayed(volumeDownRepeater, 200);
            } else if (doubleLongPressAction.equals("prefActionVolumeUp")) {
                handler.removeCallbacks(volumeUpRepeater);
                handler.postDelayed(volumeUpRepeater, 200);
            }
            if (vibrator != null) {
                vibrator.vibrate(25);
            }
        }
    };

    /**
     * Deferred single press for volume keys, posted when a double action may still follow; it runs
     * only if no second press cancels it first.
     */
    Runnable volSinglePressTask = new Runnable() {
        @Override
        public void run() {
            String actionPrefix = "prefActSinglePress" + keySuffix;
            if (isKeyguardLocked()) {
                actionPrefix = "prefActSinglePressLock" + keySuffix;
            }
            actionDelay = 0;
            if (isKeyguardLocked() && isAppLikeAction(singlePressAction)) {
                delayedAppLaunch(singlePressAction);
            }
            scheduleAction(singlePressAction, actionPrefix);
        }
    };

    Runnable launchBixbyTask = new Runnable() {
        @Override
        public void run() {
            // Handles bixbyPackage as if it had come to the front.
            updateForeground(bixbyPackage);
        }
    };

    Runnable clearBixbyDisabled = new Runnable() {
        @Override
        public void run() {
            // Reached 750 ms after a first tap. Still pending means the spage package never
            // appeared, so the key no longer opens it; that is stored so isBixbyActive returns
            // false.
            if (bixbyDisablePending && !prefs.getBoolean("prefBixbyIsDisabled", false)) {
                prefsEditor.putBoolean("prefBixbyIsDisabled", true);
                prefsEditor.apply();
            }
            bixbyDisablePending = false;
        }
    };

    Runnable doubleLongPressTask = new Runnable() {
        @Override
        public void run() {
            // Log-path double-long task. It re-reads the preference at fire time and stores it in
            // the shared longPressAction before scheduling.
            String actionPrefix = "prefActDoubleLongPress";
            longPressAction = prefs.getString("prefActDoubleLongPress", "prefActionDisable");
            if (isKeyguardLocked()) {
                actionPrefix = "prefActDoubleLongPressLock";
                longPressAction = prefs.getString("prefActDoubleLongPressLock", "prefActionDisable");
            }
            actionDelay = 0;
            if (isKeyguardLocked() && isAppLikeAction(longPressAction)) {
                delayedAppLaunch(longPressAction);
            }
            scheduleAction(longPressAction, actionPrefix);
            // Lets the release handler undo this double-long action when the key is held past the
            // peek threshold.
            doubleLongPressPeek = true;
            if (longPressAction.equals("prefActionVolumeDown")) {
                handler.removeCallbacks(volumeDownRepeater);
                handler.postDelayed(volumeDownRepeater, 200);
            } else if (longPressAction.equals("prefActionVolumeUp")) {
                handler.removeCallbacks(volumeUpRepeater);
                handler.postDelayed(volumeUpRepeater, 200);
            }
            if (vibrator != null) {
                vibrator.vibrate(25);
            }
        }
    };

    Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            // Log-path long-press task. It re-reads the locked or unlocked preference at fire
            // time, since the lock state may differ from the moment of the press.
            String actionPrefix = "prefActLongPress";
            longPressAction = prefs.getString("prefActLongPress", "prefActionDisable");
            if (isKeyguardLocked()) {
                actionPrefix = "prefActLongPressLock";
                longPressAction = prefs.getString("prefActLongPressLock", "prefActionDisable");
            }
            actionDelay = 0;
            if (isKeyguardLocked() && isAppLikeAction(longPressAction)) {
                delayedAppLaunch(longPressAction);
            }
            scheduleAction(longPressAction, actionPrefix);
            longPressPeek = true;
            if (longPressAction.equals("prefActionVolumeDown")) {
                handler.removeCallbacks(volumeDownRepeater);
                handler.postDelayed(volumeDownRepeater, 200);
            } else if (longPressAction.equals("prefActionVolumeUp")) {
                handler.removeCallbacks(volumeUpRepeater);
                handler.postDelayed(volumeUpRepeater, 200);
            }
            if (vibrator != null) {
                vibrator.vibrate(25);
            }
        }
    };

    Runnable singlePressTask = new Runnable() {
        @Override
        public void run() {
            // Log-path deferred single press, re-reading its action when it fires.
            String actionPrefix = "prefAct";
            String action = prefs.getString("prefAct", "prefActionAssistExtra");
            if (isKeyguardLocked()) {
                actionPrefix = "prefActLock";
                action = prefs.getString("prefActLock", "prefActionAssistExtra");
            }
            // While isBixbyActive is true, the spage package itself reacts to the key and
            // updateForeground runs the action, so running it here would double it.
            if (!isBixbyActive()) {
                actionDelay = 0;
                if (isKeyguardLocked() && isAppLikeAction(action)) {
                    delayedAppLaunch(action);
                }
                scheduleAction(action, actionPrefix);
            }
        }
    };

    Runnable clearAssistFlags = new Runnable() {
        @Override
        public void run() {
            // Ends the wait for an unlock started by the assist actions; an unlock after this runs
            // no search.
            assistExtraPending = false;
            assistPending = false;
        }
    };

    CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            super.onTorchModeChanged(cameraId, enabled);
            Log.i("Key_event", "onTorchModeChanged: " + enabled);
            // The only writer of torchOn, so toggleFlash follows changes made by other apps or the
            // quick settings tile as well as its own.
            torchOn = enabled;
        }

        @Override
        public void onTorchModeUnavailable(String cameraId) {
            super.onTorchModeUnavailable(cameraId);
        }
    };

    Runnable turnOffFlash = new Runnable() {
        @Override
        public void run() {
            // Fired five minutes after the strong flash turns on; forceOff makes it always take
            // the turn-off branch.
            toggleStrongFlash(true);
        }
    };

    Runnable turnOffTorch = new Runnable() {
        @Override
        public void run() {
            // Fired five minutes after the torch turns on, switching every rear torch off.
            toggleTorch(false);
        }
    };

    public void delayedAppLaunch(String action) {
        // Opens AppSecure 500 ms later, or at once for prefActionAssistExtra. This runs alongside
        // the action that scheduleAction is about to run.
        int delay = 500;
        if (action.equals("prefActionAssistExtra")) {
            delay = 0;
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                launchSecureApp();
            }
        }, delay);
    }



    public boolean isVolumeKeyEnabled() {
        // True when either volume key is enabled for the current lock state; updateServiceInfo
        // uses it to decide whether to request key filtering at all.
        if ((!isKeyguardLocked()) && (prefs.getBoolean("prefVolDownUnlockEnabled", false) || prefs.getBoolean("prefVolUpUnlockEnabled", false))) {
            return true;
        } else if (isKeyguardLocked() && (prefs.getBoolean("prefVolDownLockEnabled", false) || prefs.getBoolean("prefVolUpLockEnabled", false))) {
            return true;
        }
        return false;
    }

    public void updateUsageForeground() {
        String pkg = "";
        String cls = "";

        if (usageStatsManager == null) {
            return;
        }

        // Scans usage events from the last hour and keeps the last MOVE_TO_FOREGROUND, the newest
        // app to come forward. With no such event pkg stays empty and the checks below compare
        // against "".
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, -1);
        Calendar end = Calendar.getInstance();

        UsageEvents events = usageStatsManager.queryEvents(cal.getTimeInMillis(), end.getTimeInMillis());
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                pkg = event.getPackageName();
                cls = event.getClassName();
            }
        }
        if (!pkg.equals(currentPackage) || !cls.equals(currentActivity)) {
            // The spage package is never stored as current, so the toggle checks in
            // updateForeground keep comparing against the app underneath it.
            if (!pkg.equals("com.samsung.android.app.spage")) {
                currentPackage = pkg;
                currentActivity = cls;
                restoreImmersiveMode();
            }
        }
        // Same launchable-app bookkeeping as in updateForeground; a package without a launch
        // intent clears previousLaunchablePackage.
        if (!pkg.equals(homePackage) && !pkg.equals(lastLaunchablePackage)) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent != null) {
                previousLaunchablePackage = lastLaunchablePackage;
                lastLaunchablePackage = pkg;
            } else {
                previousLaunchablePackage = "";
            }
        }
    }

    public void launchActionApp(String prefix) {
        // The prefix picks the press type, for example "prefActDoublePress" reads
        // "prefActDoublePressActionApp_pkg". An unset value asks the user to choose an app.
        String appAction = prefs.getString(prefix + "ActionApp_pkg", "");
        if (!appAction.equals("")) {
            try {
                // An uninstalled package yields a null intent. The setFlags call then throws and
                // the catch reports "App not found!".
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appAction);
                if (!isHybridMode()) {
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                } else {
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                launchIntent(launchIntent);
            } catch (Exception e) {
                Toast.makeText(appContext, "App not found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(appContext, "Please select app in settings!", Toast.LENGTH_SHORT).show();
        }
    }

    public void launchActionShortcut(String prefix) {
        // The shortcut is stored as an Intent URI string and rebuilt with parseUri. A parse
        // failure or launch error reaches the same toast.
        String shortcutAction = prefs.getString(prefix + "ActionShortcut_uri", "");
        if (!shortcutAction.equals("")) {
            try {
                Intent launchIntent = Intent.parseUri(shortcutAction, 0);

                if (!isHybridMode()) {
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                } else {
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                launchIntent(launchIntent);
            } catch (Exception e) {
                Toast.makeText(appContext, "App not found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(appContext, "Please select app in settings!", Toast.LENGTH_SHORT).show();
        }
    }

    public void sendTaskerTask(String prefix) {
        // Reads the task name under the given prefix. Blocked access opens TaskerIntent's access
        // settings with an explanatory toast; OK broadcasts the task; any other status does
        // nothing.
        String taskName = prefs.getString(prefix + "TaskerTask", "");
        if (TaskerIntent.testStatus(this).equals(TaskerIntent.Status.AccessBlocked)) {
            launchIntent(TaskerIntent.getExternalAccessPrefsIntent());
            Toast.makeText(this, getString(R.string.pref_tasker_access), Toast.LENGTH_LONG).show();
        } else if (TaskerIntent.testStatus(this).equals(TaskerIntent.Status.OK)) {
            Intent taskerIntent = new TaskerIntent(taskName);
            sendBroadcast(taskerIntent);
        }
    }

    public boolean shouldSkipToggle() {
        // Returns false for the last-app and current-app fullscreen actions, which need foreground
        // tracking of every package. Otherwise it returns true when prefToggleApps is off, which
        // lets updateServiceInfo limit events to a few packages.
        String action = prefs.getString("prefAct", "prefActionAssistExtra");
        if ((action.equals("prefActionLast")) ||
                (action.equals("prefActionFullscreenCurrent"))) {
            return false;
        }
        return !prefs.getBoolean("prefToggleApps", false);
    }
    public boolean isPerformanceMode() {
        // The mode is set by which service class is running, compared by exact runtime class name.
        // Only an instance of GestureServiceActionsPerform matches.
        String serviceName = getClass().getName();
        if (GestureServiceActionsPerform.class.getName().equals(serviceName)) {
            return true;
        }
        return false;
    }
    public boolean isHybridMode() {
        // True only for an instance of GestureServiceActionsHybrid; hybrid mode skips
        // TASK_ON_HOME, resumes the last activity and starts keyguardPoller.
        String serviceName = getClass().getName();
        if (GestureServiceActionsHybrid.class.getName().equals(serviceName)) {
            return true;
        }
        return false;
    }

    public boolean isVolumeMode() {
        // True only for an instance of GestureServiceActionsVol; volume mode skips the log reader
        // and tracks only the camera.
        String serviceName = getClass().getName();
        if (GestureServiceActionsVol.class.getName().equals(serviceName)) {
            return true;
        }
        return false;
    }

    public boolean isComfortMode() {
        String serviceName = getClass().getName();
        // True only when the exact runtime class is this one; an instance of a subclass reports
        // false here.
        if (GestureServiceActionsComf.class.getName().equals(serviceName)) {
            return true;
        } else {
            return false;
        }
    }

    public void exitService() {
        // Stops both background loops before disableSelf, so their threads end on their next
        // check.
        keyguardPolling = false;
        logcatRunning = false;
        Log.i("ExternalKeyBox", "exit");
        disableSelf();
    }

    /**
     * Returns false when Bixby's key is reported disabled by prefs, or when the package is disabled
     * or missing, and true only when Bixby is installed and enabled.
     */
    public boolean isBixbyActive() {
        if ((prefs.getBoolean("canButtonDisabled", false)) ||
                (prefs.getBoolean("prefBixbyIsDisabled", false))) {
            return false;
        } else {
            try {
                // An unknown package makes this throw IllegalArgumentException, which is ignored;
                // the getApplicationInfo lookup below then decides.
                int enabledState = getPackageManager().getApplicationEnabledSetting(bixbyPackage);
                if ((enabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) || (enabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) || (enabledState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED)) {
                    return false;
                }
            } catch (IllegalArgumentException ex) {
            }


            ApplicationInfo info = null;
            try {
                info = getPackageManager().getApplicationInfo(bixbyPackage, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (info == null) {
                return false;
            } else {
                return true;
            }
        }
    }

    public void updateServiceInfo() {
        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null) {
            return;
        }
        // With remap permissions but no usage access, it listens only for windows-changed events,
        // so presses come from logcat and handleAccessibilityEvent tracks the foreground.
        if (!isVolumeMode() && RemapUtils.hasRemapPermissions(this) && !RemapUtils.hasUsageAccess(this)) {
            info.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
        } else if (isVolumeMode() && prefs.getBoolean("prefRemapVolume", false)) {
            info.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
            if (isVolumeKeyEnabled()) {
                info.flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
            } else {
                info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
            }
        } else {
            // prefCompatTest picks the event type that handleAccessibilityEvent acts on,
            // windows-changed when on and window-state-changed when off.
            if (prefs.getBoolean("prefCompatTest", false)) {
                info.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
                info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
            } else {
                info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
                info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
            }
        }

        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // Delivers events at most 1 ms apart, so a package change is seen almost at once.
        info.notificationTimeout = 1;
        // Null means every package. The branches below narrow it, and comfort mode with app
        // toggling or foreground-tracking actions keeps it null so every app change is seen.
        info.packageNames = null;

        if (!isVolumeMode() && !RemapUtils.hasUsageAccess(this) && RemapUtils.hasRemapPermissions(this)) {
            info.packageNames = new String[]{"kkkxxxddd"};
        } else if (isVolumeMode()) {
            info.packageNames = new String[]{"com.sec.android.app.camera", null};
        } else if (isPerformanceMode()) {
            info.packageNames = new String[]{"com.samsung.android.app.spage", null};
        } else if (isHybridMode()) {
            info.packageNames = new String[]{"com.samsung.android.app.spage", null};
        } else if (isComfortMode() && shouldSkipToggle()) {
            if (prefs.getBoolean("prefCameraShutter", false)) {
                info.packageNames = new String[]{"com.samsung.android.app.spage", "com.sec.android.app.camera", null};
            } else {
                info.packageNames = new String[]{"com.samsung.android.app.spage", null};
            }
        }
        // Changes apply at once; this is called again on screen off, unlock and relevant
        // preference changes.
        setServiceInfo(info);
    }

    // Accessibility methods -------

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        handleAccessibilityEvent(event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    GestureResultCallback gestureResultCallback = new GestureResultCallback() {
        @Override
        public void onCompleted(GestureDescription gestureDescription) {
            super.onCompleted(gestureDescription);
        }

        @Override
        public void onCancelled(GestureDescription gestureDescription) {
            super.onCancelled(gestureDescription);
        }
    };

    @Override
    public void onCreate() {
        // Gets the managers first, then preferences, wake locks, display size, the broadcast
        // receiver, the home package and the swipe gesture. The pollers and the logcat reader
        // start last, because they depend on all of these.
        super.onCreate();
        Log.i("Key_event", "onCreate");
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        audioManager =(AudioManager) getSystemService(Context.AUDIO_SERVICE);
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        appContext = this;
        // Registered here so torchOn follows the torch from the start, including changes made
        // outside this service.
        cameraManager.registerTorchCallback(torchCallback, null);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Listens for preference changes for the life of the service; onDestroy removes the
        // listener.
        prefs.registerOnSharedPreferenceChangeListener(this);
        prefsEditor = prefs.edit();
        methodBlockEnabled = prefs.getBoolean("prefMethodBlock", true);

        usageStatsManager = (UsageStatsManager) (getSystemService(Context.USAGE_STATS_SERVICE));
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Wakes the screen when acquired and keeps it on a moment after release, so actions
        // started from a dark screen are visible.
        screenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "bx");
        partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bx");
        screenLocked = false;
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenShortSide = size.x;
        screenLongSide = size.y;
        // Swaps the sides when the display was measured in landscape, so the short side always
        // comes first.
        if (size.x > size.y) {
            screenShortSide = size.y;
            screenLongSide = size.x;
        }
        receiver = new StateReceiver();
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenStateFilter.addAction("com.sec.android.app.camera.ACTION_CAMERA_START");
        screenStateFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        screenStateFilter.addAction("android.intent.action.PHONE_STATE");
        screenStateFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        try {
            // A failed registration is ignored; the service then gets no screen, unlock, phone or
            // camera broadcasts.
            registerReceiver(receiver, screenStateFilter);
        } catch (Exception ignored) {
        }
        longPressTime = prefs.getInt("seekLongPressTime", 750);
        //Запоминаем и сохраняем переменную домашний пакет для специальных проверок на домашнем экране
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcherInfo = getPackageManager().resolveActivity(launcherIntent, 0);
        // When no default launcher is set, resolveActivity returns the system chooser in package
        // "android". In that case "com.android.launcher" is used instead.
        homePackage = launcherInfo.activityInfo != null && !launcherInfo.activityInfo.packageName.equals("android") ? launcherInfo.activityInfo.packageName : "com.android.launcher";

        homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        closeDialogsIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        // A 40 dp offset from the top, in pixels; at density 3 that is 120. The 400-pixel stroke
        // runs right to left for left-to-right layouts and left to right otherwise, lasting 1 ms.
        int swipeDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        Path path = new Path();
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            path.moveTo(0, swipeDistance);
            path.lineTo(400, swipeDistance);
        } else {
            path.moveTo(400, swipeDistance);
            path.lineTo(0, swipeDistance);
        }
        GestureDescription.Builder gestureBuilder = new GestureDescription.Builder();
        GestureDescription.StrokeDescription pathDescription = new GestureDescription.StrokeDescription(path, 0, 1);
        gestureBuilder.addStroke(pathDescription);
        swipeGesture = gestureBuilder.build();

        updatePocketSensor();

        // Hybrid mode with usage access and polling not disabled tracks the foreground by polling
        // usage stats on a low-priority thread.
        if (isHybridMode() && RemapUtils.hasUsageAccess(this) && !RemapUtils.isUsagePollingDisabled(this)) {
            keyguardPolling = true;
            Thread thread = new Thread(keyguardPoller);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
        if (RemapUtils.hasRemapPermissions(this)) {
            startLogcatReader();
        }

    }


    @Override
    public void onDestroy() {
        // Clears all loop flags first, so that the reader's stopLogcatReader does not restart it
        // once the process is killed.
        super.onDestroy();
        Log.i("Key_event", "onDestroy");
        keyguardPolling = false;
        foregroundPolling = false;
        logcatRunning = false;
        // Killing logcat ends a reader blocked on an idle log; its stopLogcatReader then frees the rest.
        if (logcatProcess != null) {
            logcatProcess.destroy();
        }
        // The overlay is removed only if it was actually added, since showOverlayView can leave it
        // unattached.
        if (overlayView != null && overlayView.isAttachedToWindow()) {
            windowManager.removeView(overlayView);
        }
        prefs.unregisterOnSharedPreferenceChangeListener(GestureServiceActionsComf.this);
        unregisterReceiver(receiver);
        unregisterProximity();
        if (cameraManager != null) {
            cameraManager.unregisterTorchCallback(torchCallback);
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // Returning false gives the key back to the system. Calls, the camera in front, a covered
        // sensor and any key other than the volume keys pass through.
        if (inCall || cameraInForeground || pocketCovered) {
            return false;
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            keySuffix = "VolUp";
            defaultVolumeAction = "prefActionVolumeUp";
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                keySuffix = "VolDown";
                defaultVolumeAction = "prefActionVolumeDown";
            }
        } else {
            return false;
        }

        // Reads the four action slots for this key, with the lock-state variants taking over under
        // the keyguard; single press defaults to the key's normal volume step.
        singlePressAction = prefs.getString("prefActSinglePress" + keySuffix, defaultVolumeAction);
        doublePressAction = prefs.getString("prefActDoublePress" + keySuffix, "prefActionDisable");
        longPressAction = prefs.getString("prefActLongPress" + keySuffix, "prefActionDisable");
        doubleLongPressAction = prefs.getString("prefActDoubleLongPress" + keySuffix, "prefActionDisable");

        if (isKeyguardLocked()) {
            singlePressAction = prefs.getString("prefActSinglePressLock" + keySuffix, defaultVolumeAction);
            doublePressAction = prefs.getString("prefActDoublePressLock" + keySuffix, "prefActionDisable");
            longPressAction = prefs.getString("prefActLongPressLock" + keySuffix, "prefActionDisable");
            doubleLongPressAction = prefs.getString("prefActDoubleLongPressLock" + keySuffix, "prefActionDisable");
        }

        // Keys not enabled for the current lock state are passed through before any timers or wake
        // locks are touched.
        if (shouldConsumeVolumeKey(event.getKeyCode()) == false) {
            return false;
        }

        Runnable pressDoubleLongTask = volDoubleLongPressTask;
        Runnable pressLongTask = volLongPressTask;
        Runnable pressSingleTask = volSinglePressTask;

        int longPressDelay = prefs.getInt("seekLongPressTime", 750);
        int doublePressDelay = prefs.getInt("seekDoublePressTime", 350);

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Holds the CPU for long-press delay plus 150 ms, 900 ms by default, so the long-press
            // timer can fire with the screen off.
            partialWakeLock.acquire(longPressDelay + 150);
            // Uses the event's own timestamp, so the timing reflects when the key was pressed, not
            // when this callback ran.
            eventTime = event.getEventTime();
            handler.removeCallbacks(pressSingleTask);
            if ((eventTime - lastDownTime < doublePressDelay) && (!doubleLongPressAction.equals("prefActionDisable"))) {
                handler.removeCallbacks(pressDoubleLongTask);
                handler.postDelayed(pressDoubleLongTask, longPressDelay);
            } else if (!longPressAction.equals("prefActionDisable")) {
                handler.removeCallbacks(pressLongTask);
                handler.postDelayed(pressLongTask, longPressDelay);
            }
            lastDownTime = eventTime;
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            eventTime = event.getEventTime();
            handler.removeCallbacks(pressLongTask);
            handler.removeCallbacks(pressDoubleLongTask);
            handler.removeCallbacks(volumeUpRepeater);
            handler.removeCallbacks(volumeDownRepeater);

            // Peek undo for volume keys. Held past longPressDelay plus 1000 ms after a long action
            // fired, the release undoes it and consumes the event; here Back is used only for
            // app-launch actions.
            if ((eventTime - lastDownTime >= longPressDelay + 1000) && (longPressPeek || doubleLongPressPeek) && prefs.getBoolean("prefPeekActions", false)) {
                if (doubleLongPressPeek == true) longPressAction = doubleLongPressAction;
                if (longPressAction.equals("prefActionFlash")) {
                    toggleTorch(false);
                } else if (longPressAction.equals("prefActionFlashStrong")) {
                    toggleStrongFlash(true);
                } else if (longPressAction.equals("prefActionLast")) {
                    switchToLastApp();
                } else if (longPressAction.equals("prefActionPlay")) {
                    sendMediaPlayPause();
                } else if (isAppLaunchAction(longPressAction)) {
                    performGlobalAction(GLOBAL_ACTION_BACK);
                }
                longPressPeek = false;
                doubleLongPressPeek = false;
                return true;
            } else {
                longPressPeek = false;
                doubleLongPressPeek = false;
            }

            // Held past the long-press delay: the long task already ran, and the release is
            // returned unconsumed.
            if (eventTime - lastDownTime >= longPressDelay) { // held as a long press, nothing more to do
                return false;
            }

            if (eventTime - lastUpTime < doublePressDelay && (!doublePressAction.equals("prefActionDisable"))) {
                String actionPrefix = "prefActDoublePress" + keySuffix;
                if (isKeyguardLocked()) {
                    actionPrefix = "prefActDoublePressLock" + keySuffix;

                }
                actionDelay = 0;
                if (isKeyguardLocked()) {
                    // On this path only the app and assist-extra double presses open AppSecure
                    // under the keyguard; the single press below uses isAppLikeAction.
                    if (doublePressAction.equals("prefActionApp") || doublePressAction.equals("prefActionAssistExtra")) {
                        delayedAppLaunch(doublePressAction);
                    }
                }
                scheduleAction(doublePressAction, actionPrefix);
            } else if (doublePressAction.equals("prefActionDisable") && doubleLongPressAction.equals("prefActionDisable")) {
                String actionPrefix = "prefActSinglePress" + keySuffix;
                if (isKeyguardLocked()) {
                    actionPrefix = "prefActSinglePressLock" + keySuffix;
                }
                actionDelay = 0;
                if (isKeyguardLocked()) {
                    if (isAppLikeAction(singlePressAction)) {
                        delayedAppLaunch(singlePressAction);
                    }
                }
                scheduleAction(singlePressAction, actionPrefix);
            } else {
                // Waits for the double-press window minus 40 ms, 310 ms by default, before
                // treating the press as single.
                handler.postDelayed(pressSingleTask, doublePressDelay-40);
            }
            lastUpTime = eventTime;
        }
        // Every down and every classified up of an enabled key is consumed, so the system does not
        // change volume on its own.
        return true;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // A proximity reading of 0 means near. It sets pocketCovered only while
            // prefPocketDisable is on; any other reading clears it whatever the setting.
            if (event.values[0] == 0.0) {
                if (prefs.getBoolean("prefPocketDisable", false)) {
                    pocketCovered = true;
                }
            } else {
                pocketCovered = false;
            }
        }
    }

    @Override
    public void onServiceConnected() {
        if (debugLog) {
            Log.i("Notif added", "onServiceConnected");
        }
        // Each non-volume service writes true for its own mode and false for the other two.
        // Another running service whose flag turns false then exits through
        // onSharedPreferenceChanged. Volume mode writes only its own flag, so it can run beside
        // one of the others.
        if (!isVolumeMode()) {
            prefsEditor.putBoolean("prefBlockModePerformance", isPerformanceMode());
            prefsEditor.putBoolean("prefBlockModeComfort", isComfortMode());
            prefsEditor.putBoolean("prefBlockModeHybrid", isHybridMode());
        } else {
            prefsEditor.putBoolean("prefBlockModeVolume", isVolumeMode());
        }
        // commit writes synchronously, so the flags are stored before updateServiceInfo and the
        // listeners run.
        prefsEditor.commit();
        updateServiceInfo();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Enabling or disabling a volume key changes whether key filtering is needed, so the
        // service info is rebuilt.
        if (key.equals("prefVolDownUnlockEnabled") || key.equals("prefVolUpUnlockEnabled") || key.equals("prefVolDownLockEnabled") || key.equals("prefVolUpLockEnabled")) {
            updateServiceInfo();
        } else if (key.equals("prefBlockModePerformance") || key.equals("prefBlockModeComfort") || key.equals("prefBlockModeHybrid") || key.equals("prefBlockModeVolume")) {
            if ((isPerformanceMode()) && (!prefs.getBoolean("prefBlockModePerformance", false))) {
                exitService();
            } else if ((isComfortMode()) && (!prefs.getBoolean("prefBlockModeComfort", false))) {
                exitService();
            } else if ((isHybridMode()) && (!prefs.getBoolean("prefBlockModeHybrid", false))) {
                exitService();
            } else if ((isVolumeMode()) && (!prefs.getBoolean("prefBlockModeVolume", false))) {
                exitService();
            }
        } else if (key.equals("prefAct") || key.equals("prefToggleApps") || key.equals("prefCameraShutter")) {
            if (isComfortMode()) updateServiceInfo();
        } else if (key.equals("prefCompatTest")) {
            updateServiceInfo();
        } else if (key.equals("seekLongPressTime")) {
            longPressTime = prefs.getInt("seekLongPressTime", 750);
        } else if (key.equals("prefPocketDisable")) {
            updatePocketSensor();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Key_event", "onStartCommand");
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void launchSecureApp() {
        // Starts AppSecure without history or animation, in a new task, on Lollipop and later
        // only.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            Intent mIntent = new Intent(this, AppSecure.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            launchIntent(mIntent);
        }
    }

    public boolean isKeyguardLocked() {
        // True while the keyguard restricts input, the meaning of "locked" for every locked or
        // unlocked choice in this service.
        if (keyguardManager.inKeyguardRestrictedInputMode())
            return true;
        return false;
    }

    public String getForegroundPackage() {
        AccessibilityNodeInfo info = null;
        try {
            // Reads the package of the active window's root node; with no window or no package
            // name it returns null, and exceptions are logged only.
            info = getRootInActiveWindow();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        if (info == null) return null;
        if (info.getPackageName() == null) return null;
        return info.getPackageName().toString();
    }

    // Action Receiver
    class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A null intent is ignored. phone_state is read for every broadcast and is null for
            // all but phone-state ones, so the phone branches test it first.
            if (intent == null) {
                return;
            }
            String phone_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            // Обработка события
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) { //если выключили экран
                // Screen off rebuilds the service info and resets currentPackage to home, so
                // toggle checks after waking start from the launcher.
                updateServiceInfo();
                screenOn = false;
                currentPackage = homePackage;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) { //если включили экран
                screenOn = true;
                currentPackage = homePackage;
                // Screen on also restarts the log reader when remap permissions allow it, in case
                // it stopped while the screen was off.
                RemapUtils.onScreenOn(appContext);
                if (RemapUtils.hasRemapPermissions(appContext)) {
                    startLogcatReader();
                }
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) { //посыл на запуск ассистента после разблока пин кодом
                // Unlocking clears pocketCovered. If an assist action was deferred at the lock
                // screen, it goes home and runs it now, then clears the flag so it runs once.
                pocketCovered = false;
                updateServiceInfo();
                if (assistExtraPending) {
                    performGlobalAction(GLOBAL_ACTION_HOME);
                    assistExtraPending = false;
                    launchAssist();
                } else if (assistPending) {
                    performGlobalAction(GLOBAL_ACTION_HOME);
                    assistPending = false;
                    launchWebSearch();
                }
            } else if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                // изменения громкости не обрабатываются
            } else if (phone_state != null && phone_state.contains(TelephonyManager.EXTRA_STATE_RINGING)) {
                inCall = true;
                // Ringing marks a call in progress, which makes onKeyEvent pass volume keys
                // through; callAccepted is set only when prefAcceptCall is on.
                if (prefs.getBoolean("prefAcceptCall", false)) {
                    callAccepted = true;
                }
            } else if (phone_state != null && phone_state.contains(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                inCall = true;
                callAccepted = false;
            } else if (phone_state != null && phone_state.contains(TelephonyManager.EXTRA_STATE_IDLE)) {
                inCall = false;
                callAccepted = false;
            } else if (!intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    && intent.getAction().equals("com.sec.android.app.camera.ACTION_CAMERA_START")  // если начался процесс работы камеры
                    && cameraShutterPending) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        performTapGesture(); // Сделать нажатие по кадру
                    }
                }, 600);
            }
        }
    }

    public void switchToLastApp() {
        // Opens recents and triggers it again 200 ms later. On the platform a quick double recents
        // switches to the previous app.
        performGlobalAction(GLOBAL_ACTION_RECENTS);
        handler.postDelayed(new Runnable() {
            public void run() {
                performGlobalAction(GLOBAL_ACTION_RECENTS);
            }
        }, 200);
    }

    public void launchLastActivity() {
        try {
            // First tries the exact activity recorded in currentPackage and currentActivity. If
            // that fails, for example with empty names or a non-exported activity, it uses the
            // package's launcher entry, then home.
            Intent resumeActivityIntent = new Intent();
            resumeActivityIntent.setComponent(new ComponentName(currentPackage, currentActivity));
            resumeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivity(resumeActivityIntent);
        } catch (Exception e) {
            try {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(currentPackage);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivity(launchIntent);
            } catch (Exception ex) {
                fallbackHome();
            }
        }
    }

    public void launchDialer() {
        // Opens the dialer with an empty number through launchIntent.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        launchIntent(intent);
    }

    public void toggleRotation() {
        if (RemapUtils.hasPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
            // Flips auto-rotate, treating a missing setting as on. A 180 ms buzz confirms it
            // turned on and a 60 ms buzz that it turned off.
            int rotation = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 1 ? 0 : 1;
            Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, rotation);
            if ((vibrator != null) && (rotation == 1)) {
                vibrator.vibrate(180);
            }
            if ((vibrator != null) && (rotation == 0)) {
                vibrator.vibrate(60);
            }
        } else {
            Toast.makeText(appContext, "Please grant permission over PC", Toast.LENGTH_LONG).show();
        }
    }

    public void openDrawer() {
        // Only on the home screen: it swipes up 250 dp from 85 percent of the long side along the
        // middle, over 250 ms. For 1080x2220 at density 3 that runs from (540, 1887) to (540,
        // 1137). From any other app it goes home.
        if (currentPackage.equals(homePackage)) {
            int bottom = (int) (screenLongSide * 0.85f);
            int middle = screenShortSide / 2;
            Path path = new Path();
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
            path.moveTo(middle, bottom);
            path.lineTo(middle, bottom - height);
            GestureDescription.Builder gestureBuilder = new GestureDescription.Builder();
            gestureBuilder.addStroke(new GestureDescription.StrokeDescription(path, 0, 250));
            performGesture(gestureBuilder.build());
        } else {
            fallbackHome();
        }
    }

    public void fallbackHome() {
        try {
            // Starts the home intent, broadcasts close-system-dialogs, then sends Back. A failed
            // start is only logged, and the other two steps still run.
            startActivity(homeIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendBroadcast(closeDialogsIntent);
        performGlobalAction(GLOBAL_ACTION_BACK);
    }

    /**
     * Play/pause counterpart of sendMediaPrevious, sent as the same one-millisecond down/up pair.
     */
    public void sendMediaPlayPause() {
        AudioManager amanager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        long eventtime = SystemClock.uptimeMillis() - 1;
        KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        amanager.dispatchMediaKeyEvent(downEvent);
        eventtime++;
        KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        amanager.dispatchMediaKeyEvent(upEvent);
    }

    /**
     * Next-track counterpart of sendMediaPrevious, sent the same way.
     */
    public void sendMediaNext() {
        AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        long eventtime = SystemClock.uptimeMillis() - 1;
        KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
        amanager.dispatchMediaKeyEvent(downEvent);
        eventtime++;
        KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
        amanager.dispatchMediaKeyEvent(upEvent);
    }
}
