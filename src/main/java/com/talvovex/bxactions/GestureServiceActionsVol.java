/*
 * Turns presses of the volume keys and of a second hardware key into configurable actions, from
 * inside an accessibility service. Volume keys arrive through onKeyEvent. The other key is
 * detected in one of two ways: from lines read out of a logcat child process on a background
 * thread, or from window-change accessibility events. The handlers time each down and up against
 * preference thresholds and post single, double, long and double-long press runnables on
 * mainHandler. Each chosen action name goes to runAction, which waits actionDelay and then
 * performs global actions, intents, media control, torch, ringer and settings changes or
 * broadcasts. Every method relies on the system services, preferences and wake locks that onCreate
 * sets up. isVolumeService and isHybridService compare the runtime class, so one body of code
 * gives each service its own behaviour.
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

import app.remap.RemapUtils;
import android.support.v4.app.ActivityCompat;

import com.talvovex.bxactions.activitytest.AppNew;
import com.talvovex.bxactions.activitytest.AppSecure;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

/**
 * The service is its own preference and sensor listener. onCreate registers it with the default
 * SharedPreferences, registerProximity registers it with the proximity sensor, and onDestroy
 * removes both registrations.
 */
public class GestureServiceActionsVol extends AccessibilityService implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {
    private static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Taken at class load from the package of GestureServiceActionsHybrid. In this class its only
     * use is as the prefix of proPackageName.
     */
    public static final String appPackageName = GestureServiceActionsHybrid.class.getPackage().getName();
    private static final String proPackageName = appPackageName + ".pro";
    /**
     * Default SharedPreferences, assigned in onCreate. The key handlers read their action strings
     * from it again on every event, so a settings change applies from the next press. prefsEditor
     * is the single editor used for the flag writes in disableBixbyRunnable, processEvent and
     * onServiceConnected.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    SystemEventReceiver screenReceiver;
    KeyguardManager keyguardManager;
    NotificationManager notificationManager;
    PowerManager powerManager;
    Vibrator vibrator;
    AudioManager audioManager;
    WindowManager windowManager;
    WindowManager.LayoutParams overlayParams;
    SensorManager sensorManager;
    Sensor proximitySensor;
    Context context;
    /**
     * onCreate creates both wake locks with reference counting off, so repeated timed acquire
     * calls do not stack up and one release frees the lock. screenWakeLock also wakes the display
     * when acquired; cpuWakeLock only keeps the CPU running.
     */
    PowerManager.WakeLock screenWakeLock, cpuWakeLock;
    CameraManager cameraManager;
    UsageStatsManager usageStatsManager;
    Intent homeIntent, closeDialogsIntent;
    /**
     * Package of the default home activity, resolved in onCreate, with a fixed fallback name when
     * no default exists. swipeOpenDrawer, the screen-off handler and updateForegroundPackage
     * compare against it.
     */
    String launcherPackage;
    /**
     * Actions for the key being handled. handleVolumeKey fills them on every volume event, and the
     * volume runnables and the peek branch read them later, so they hold whatever the latest key
     * event loaded. The custom long-press runnables write longPressAction as well.
     */
    String singlePressAction, doublePressAction, longPressAction, doubleLongPressAction;
    String defaultKeyAction = "";
    String actionSuffix = "";
    /**
     * Timing shared by the volume handler and the Bixby-named handlers. For volume keys these hold
     * KeyEvent event times; handleBixbyKey and handleBixbyKeyAlt store SystemClock.elapsedRealtime
     * values. lastDownTime and lastUpTime carry over between presses so the next event can measure
     * the gap for double and double-long presses.
     */
    long lastDownTime = 0, lastUpTime = 0, lastEventTime = 0, lastValue0Time;
    /**
     * eventPackage is the foreground package as accessibility reports it, and it forms the suffix
     * of every per-app "_custom_" preference key. currentPackage and currentClass come from usage
     * stats. lastPackage is the last package seen in a windows-changed event. lastAppPackage is
     * the last launchable app that was not the launcher.
     */
    String eventPackage = "", currentPackage = "", currentClass = "", lastPackage = "", lastAppPackage = "";
    /**
     * Package that immersive mode was turned on for when limitToCurrent was set; an empty value
     * means immersive mode is not tied to any app. restoreSystemUi turns immersive mode off once a
     * different package comes to the front.
     */
    String savedPolicyPackage = "";
    /**
     * onCreate sorts the display size so that screenMinSize holds the short side and screenMaxSize
     * the long side, whatever the orientation at start-up. swipeOpenDrawer builds its swipe from
     * these two values.
     */
    int screenMinSize, screenMaxSize;
    int lastScreenEvent;
    /**
     * Created in the constructor, so it uses the looper of the thread that builds the service,
     * which is the main thread. Every delayed press runnable, and every call the background
     * threads post, runs there one at a time.
     */
    final Handler mainHandler = new Handler();
    Runnable longPressRunnable, doubleLongPressRunnable, singlePressRunnable;
    Runnable customDoubleLongPressRunnable, customLongPressRunnable, customSinglePressRunnable;
    Runnable volumeUpRepeatRunnable, volumeDownRepeatRunnable;
    Runnable bixbyLaunchRunnable, disableBixbyRunnable;
    /**
     * Clears the pocket flag. onSensorChanged posts this 3000 ms after a near reading, but only
     * when prefPocketDisable is false.
     */
    Runnable clearNearSensorRunnable = new Runnable() {
        @Override
        public void run() {
            nearSensorCovered = false;
        }
    };
    /**
     * Reopens handleBixbyEvent. That method clears bixbyTriggerReady and posts this runnable 330
     * ms later, so any events arriving within 330 ms of a handled one are dropped.
     */
    Runnable reenableBixbyRunnable = new Runnable() {
        @Override
        public void run() {
            bixbyTriggerReady = true;
        }
    };
    Runnable clearAssistFlagsRunnable;
    Runnable cameraStartResetRunnable;
    Runnable keyguardWatchRunnable;
    Thread logcatThread, secondaryThread;
    Boolean debugLogging = true;
    /**
     * Log formats the reader loop understands; updateKeyMode picks one of them. MODE_UNKNOWN
     * matches no branch in the reader, so lines are read and discarded with no action.
     */
    private static final int MODE_KEYEVENT = 0;
    private static final int MODE_RILEVENT = 10;
    private static final int MODE_UNKNOWN = 20;
    private static final int MODE_RILEVENT2 = 203;
    private static final int MODE_RILEVENT3 = 205;
    int keyMode;
    Runnable logcatReaderRunnable;
    Runnable logcatRunnableUI;
    Process logcatProcess;
    InputStream logcatStream;
    Scanner logcatScanner;
    /**
     * State for MODE_KEYEVENT log matching. lastValue1Time records when a value=1 line was read
     * and lastWinkTime when a WinkService line was read. bixbyWindowTime is the time of an
     * interceptKeyTi line moved pressWindow ms ahead. lastWinkActionTime records when a
     * WinkService line last followed a value=1 line closely enough to count. winkPending marks a
     * counted press still waiting for its release.
     */
    long lastValue1Time, lastWinkTime, bixbyWindowTime, lastWinkActionTime;
    boolean winkPending;
    private static final int DOWN = 0;
    private static final int UP = 1;
    /**
     * State for computeDelay: lastDelayTime is when the most recently scheduled delayed check is
     * due, and minDelay is the gap kept between checks.
     */
    long lastDelayTime;
    long minDelay;
    private ArrayList<String> foregroundProcesses;
    /**
     * Substrings a log line must contain to count as a key line. Both start as "=", which nearly
     * every line contains. winkEventTag takes the parenthesised part of each value=1 line, and
     * bixbyEventTag adopts it once a WinkService line confirms a press, which narrows later
     * matches. A change to prefRemapBixby resets bixbyEventTag to "=".
     */
    String winkEventTag, bixbyEventTag;
    public boolean nearSensorCovered = false;
    /**
     * A single press from handleBixbyKey sets bixbyDisablePending. The next key down clears it,
     * and so does a bixbyPackage window in processEvent; if it is still set after 750 ms,
     * disableBixbyRunnable records the flag. bixbyUpPending and bixbyDownPending mark that a
     * notifyKey(116) line was seen, which holds back the slower tag-based check for that press.
     */
    boolean bixbyDisablePending = false;
    boolean bixbyUpPending, bixbyDownPending;
    /**
     * Milliseconds the reader waits after a value line before deciding. The window checked against
     * bixbyWindowTime is twice this value.
     */
    int pressWindow;
    Runnable resetBixbyFlagsRunnable;
    public boolean cameraForeground = false;
    /**
     * "VolUp" or "VolDown", plus "_custom_" and the package name when per-app settings apply. The
     * volume runnables append it to preference names such as prefActLongPress.
     */
    String keyName = "";
    /**
     * Set when prefActionAssist runs while locked. SystemEventReceiver acts on these flags when
     * the user unlocks, and clearAssistFlagsRunnable drops them after 10 s so that an unlock much
     * later starts nothing.
     */
    boolean assistPending = false, assistExtraPending = false;
    /**
     * Set from phone-state broadcasts. The key handlers use them to stand aside during calls when
     * prefCallDisable is set, and runAction uses callRinging to answer a call instead of running
     * the action.
     */
    public boolean callActive = false;
    public boolean callRinging = false;
    boolean longPressPending = false;
    boolean doubleLongPressPending = false;
    boolean keyguardWatchRunning = false;
    boolean logcatRunning = false, screenOn = true, screenInteractive = true;
    ImageView overlayView = null;
    /**
     * Delay that runAction waits before running an action. Callers set it just before they call
     * runAction. postDelayed reads the value at call time, so changing it later does not affect
     * actions already posted.
     */
    int actionDelay = 150;
    boolean bixbyTriggerReady = true;
    boolean cameraStartPending = false;
    boolean torchOn = false;
    /**
     * How long after a counted WinkService press the log reader still accepts the next one.
     * onCreate and onSharedPreferenceChanged keep it at seekDoublePressTime + 200, which is 550 ms
     * with the default of 350.
     */
    int doublePressWindow;
    /**
     * USER_ROTATION value locked by setScreenRotation, or -1 once auto-rotate is switched back on.
     * onForegroundChanged reapplies the locked value when the app changes.
     */
    int savedRotation;
    /**
     * True between a com.zello.ptt.down broadcast and the matching up broadcast, so
     * prefActionZello alternates between sending the two.
     */
    boolean zelloPttActive;
    /**
     * Keeps torchOn in step with the system torch state, including changes made outside this
     * service, so toggleTorch always flips whatever is currently lit.
     */
    CameraManager.TorchCallback torchCallback;
    GestureResultCallback emptyGestureCallback;
    String methodSuffix;
    String methodPrefix;
    String methodMiddle;
    String searchServiceName;
    Runnable torchOffRunnable;
    /**
     * Legacy camera kept open only while setTorchLegacy has the torch lit; null at all other
     * times.
     */
    private Camera flashCamera;
    Runnable cameraTorchOffRunnable;
    Runnable screenOnDelayRunnable;

    /**
     * Builds the runnables and sets the timing defaults without touching any system service.
     * keyguardManager, prefs, the wake locks and the other Context-derived fields are only filled
     * in onCreate, so none of these runnables can run before onCreate has.
     */
    public GestureServiceActionsVol() {
        cameraStartResetRunnable = new Runnable() {
            @Override
            public void run() {
                cameraStartPending = false;
            }
        };
        // Polls the foreground app while the watch flag is set, slower when the keyguard is shown
        keyguardWatchRunnable = new Runnable() {
            @Override
            public void run() {
                // Loops until onDestroy clears keyguardWatchRunning. updateForegroundPackage is
                // posted to the main thread instead of being called here, so currentPackage and
                // the system UI are only changed on that thread. An interrupt only cuts the
                // current sleep short.
                while (keyguardWatchRunning) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateForegroundPackage();
                        }
                    });
                    try {
                        // While unlocked the foreground is checked every 250 ms; while the
                        // keyguard is shown, every 2000 ms.
                        if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                            Thread.sleep(250);
                            continue;
                        }
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        keyMode = MODE_KEYEVENT;
        logcatRunnableUI = new Runnable() {
            @Override
            public void run() {
            }
        };
        lastValue1Time = 0;
        lastWinkTime = 0;
        bixbyWindowTime = 0;
        lastWinkActionTime = 0;
        winkPending = false;
        lastDelayTime = 0;
        minDelay = 65;
        winkEventTag = "=";
        bixbyEventTag = "=";
        foregroundProcesses = new ArrayList<>();
        bixbyUpPending = false;
        bixbyDownPending = false;
        pressWindow = 65;
        resetBixbyFlagsRunnable = new Runnable() {
            @Override
            public void run() {
                resetBixbyFlags();
            }
        };
        // Reads Bixby key events from the system log
        logcatReaderRunnable = new Runnable() {
            @Override
            public void run() {
                // The mode is recomputed each time a reader thread starts, so a restart after
                // stopLogcat picks up a changed assistant version.
                updateKeyMode();
                try {
                    // Clears the log buffer and waits for that to finish, so the reader below
                    // starts from an empty buffer and does not act on key lines logged before it
                    // started.
                    Process clearing = Runtime.getRuntime().exec("logcat -c");
                    clearing.waitFor();
                    clearing.destroy();
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
                logcatProcess = null;
                try {
                    // -s limits output to the listed tags and silences every other tag. stderr is
                    // merged in so one scanner reads everything. Apart from logcatRunning, the
                    // loop only ends when this process dies and its stream closes.
                    logcatProcess = new ProcessBuilder("logcat", "-s", "ExternalKeyBox", "BCL@CoreSvc", "ActivityManager",
                            "BCL@MainUi", "InputReader", "WindowManager").redirectErrorStream(true).start();
                    logcatStream = logcatProcess.getInputStream();
                    logcatScanner = new Scanner(logcatStream);
                    while (logcatRunning) {
                        // Uses a local copy because stopLogcat, which may run on another thread,
                        // sets the field to null. A null scanner or the end of the stream ends the
                        // loop.
                        Scanner scanner = logcatScanner;
                        if (scanner == null || !scanner.hasNextLine()) {
                            break;
                        }
                        String line;
                        if (logcatScanner != null) {
                            line = logcatScanner.nextLine();
                        } else {
                            line = "";
                        }
                        int mode = keyMode;
                        // In this mode a line counts only if it holds both "1082" and a keyAction
                        // value: 0 is treated as the key going down and 1 as it coming up. On the
                        // down path the CPU is held awake for 3 s so the posted handler and the
                        // following up line are processed even with the screen off.
                        if (mode == MODE_RILEVENT) {
                            if (line.contains("1082") && line.contains("keyAction : 0")) {
                                cpuWakeLock.acquire(3000);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleBixbyKey(DOWN);
                                    }
                                });
                            } else if (line.contains("1082") && line.contains("keyAction : 1")) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleBixbyKey(UP);
                                    }
                                });
                            }
                        } else if (mode == MODE_RILEVENT3) {
                            // Here key lines count only while the keyguard is shown and only with
                            // repeat = 0, so the extra lines a held key produces are ignored. They
                            // go to handleBixbyKeyAlt, which has no long press. When unlocked, the
                            // START line of AssistantHomeActivity is handled instead, and
                            // handleBixbyEvent is called directly on this reader thread.
                            if (isKeyguardLocked() && line.contains("1082") && line.contains("action = 0")
                                    && line.contains("repeat = 0")) {
                                cpuWakeLock.acquire(3000);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleBixbyKeyAlt(DOWN);
                                    }
                                });
                            } else if (isKeyguardLocked() && line.contains("1082") && line.contains("action = 1")
                                    && line.contains("repeat = 0")) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleBixbyKeyAlt(UP);
                                    }
                                });
                            } else if (line.contains("START") && line.contains("AssistantHomeActivity")) {
                                handleBixbyEvent(RemapUtils.bixbyPackage);
                            } else if (!(line.contains("LightWeightWindow") && line.contains("onResume"))
                                    && line.contains("MessageWindow") && line.contains("onResume")) {
                                launchAssistOrHome(isKeyguardLocked(), true);
                            }
                        } else if (mode == MODE_RILEVENT2) {
                            // Same key-line and START matching as MODE_RILEVENT3. In this mode a
                            // LightWeightWindow resume reaches handleBixbyEvent with the
                            // ".overlay" suffix, which makes it choose the long-press preferences,
                            // and MessageWindow resumes go straight to launchAssistOrHome.
                            if (isKeyguardLocked() && line.contains("1082") && line.contains("action = 0")
                                    && line.contains("repeat = 0")) {
                                cpuWakeLock.acquire(3000);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleBixbyKeyAlt(DOWN);
                                    }
                                });
                            } else if (isKeyguardLocked() && line.contains("1082") && line.contains("action = 1")
                                    && line.contains("repeat = 0")) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleBixbyKeyAlt(UP);
                                    }
                                });
                            } else if (line.contains("START") && line.contains("AssistantHomeActivity")) {
                                handleBixbyEvent(RemapUtils.bixbyPackage);
                            } else if (line.contains("LightWeightWindow") && line.contains("onResume")) {
                                handleBixbyEvent(RemapUtils.bixbyPackage + ".overlay");
                            } else if (line.contains("MessageWindow") && line.contains("onResume")) {
                                launchAssistOrHome(isKeyguardLocked(), true);
                            }
                        } else if (mode == MODE_KEYEVENT) {
                            // notifyKey(116) lines report the press directly, and this branch only
                            // sets flags from them. The down flag stops the delayed value=1 check
                            // below from sending a second DOWN. The up flag is cleared after 200
                            // ms by resetBixbyFlagsRunnable, unless a later up line pushes that
                            // reset back.
                            if (line.contains("notifyKey(116)")) {
                                if (line.contains("action=0")) {
                                    bixbyDownPending = true;
                                } else if (line.contains("action=1")) {
                                    bixbyUpPending = true;
                                    mainHandler.removeCallbacks(resetBixbyFlagsRunnable);
                                    mainHandler.postDelayed(resetBixbyFlagsRunnable, 200);
                                }
                            } else if (line.contains(bixbyEventTag) && line.contains("value=1")) {
                                cpuWakeLock.acquire(3000);
                                lastValue1Time = SystemClock.elapsedRealtime();
                                int start = line.indexOf("(");
                                int end = line.indexOf(")");
                                if (start != -1 && end != -1) {
                                    try {
                                        winkEventTag = line.substring(start, end + 1);
                                    } catch (IndexOutOfBoundsException e) {
                                    }
                                }
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        long now = SystemClock.elapsedRealtime();
                                        // DOWN is sent only when a WinkService press was counted
                                        // within doublePressWindow, an interceptKeyTi line falls
                                        // within the window, and no notifyKey down was seen.
                                        // Example with pressWindow 65: an interceptKeyTi line at
                                        // 1000 sets bixbyWindowTime to 1065, so the check must run
                                        // before 1195. A check at 1070 gives 5 < 130 and passes.
                                        if (now - lastWinkActionTime < doublePressWindow
                                                && now - bixbyWindowTime < pressWindow * 2 && !bixbyDownPending) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    handleBixbyKey(DOWN);
                                                }
                                            });
                                        }
                                        if (bixbyDownPending) {
                                            bixbyDownPending = false;
                                        }
                                    }
                                }, pressWindow + computeDelay());
                            } else if (line.contains(bixbyEventTag) && line.contains("value=0")) {
                                lastValue0Time = SystemClock.elapsedRealtime();
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        long now = SystemClock.elapsedRealtime();
                                        if (now - lastWinkActionTime < doublePressWindow
                                                && now - bixbyWindowTime < pressWindow * 2 && !bixbyUpPending) {
                                            winkPending = false;
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    handleBixbyKey(UP);
                                                }
                                            });
                                        } else if (winkPending && now - bixbyWindowTime < pressWindow * 2 && !bixbyUpPending) {
                                            winkPending = false;
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    handleBixbyKey(UP);
                                                }
                                            });
                                        }
                                        if (bixbyUpPending) {
                                            bixbyUpPending = false;
                                        }
                                    }
                                }, pressWindow + computeDelay());
                            } else if (line.contains("interceptKeyTi") && line.contains("s_result = -1")) {
                                // Marks the reference point for the delayed value checks, placed
                                // pressWindow (65 ms) after the time the line was read.
                                bixbyWindowTime = SystemClock.elapsedRealtime() + pressWindow;
                            } else if (line.contains("android.bixby.WinkService")) {
                                lastWinkTime = SystemClock.elapsedRealtime();
                                if (lastWinkTime - lastValue1Time < 100 && lastWinkTime - lastWinkActionTime > doublePressWindow) {
                                    lastWinkActionTime = lastWinkTime;
                                    winkPending = true;
                                    bixbyEventTag = winkEventTag;
                                }
                            }
                        }
                    }
                } catch (IOException | IndexOutOfBoundsException | BufferOverflowException e) {
                } finally {
                    stopLogcat();
                }
            }
        };
        // While a long-pressed volume action is held, steps the volume every 50 ms without a
        // sound; the key-up handlers remove it. Removing before reposting keeps at most one copy
        // in the queue.
        volumeUpRepeatRunnable = new Runnable() {
            @Override
            public void run() {
                adjustVolume(1, false);
                mainHandler.removeCallbacks(volumeUpRepeatRunnable);
                mainHandler.postDelayed(volumeUpRepeatRunnable, 50);
            }
        };
        volumeDownRepeatRunnable = new Runnable() {
            @Override
            public void run() {
                adjustVolume(0, false);
                mainHandler.removeCallbacks(volumeDownRepeatRunnable);
                mainHandler.postDelayed(volumeDownRepeatRunnable, 50);
            }
        };
        // Runs once a volume key has been held for seekLongPressTime. keyAction is the preference
        // name that runAction passes on to launchSavedApp, launchSavedShortcut and runTasker;
        // keyName already includes any per-app suffix. On the lock screen, app, assist and dialer
        // actions also get AppSecure through scheduleAction. longPressPending tells the key-up
        // handler that a long press fired. Volume actions begin repeating 200 ms later and
        // continue until release.
        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                String keyAction = "prefActLongPress" + keyName;
                if (isKeyguardLocked()) {
                    keyAction = "prefActLongPressLock" + keyName;
                }
                // Zero so the action runs as soon as the main thread reaches it; the waiting
                // already happened in the press timer.
                actionDelay = 0;
                if (isKeyguardLocked() && isAppActionKey(longPressAction)) {
                    scheduleAction(longPressAction);
                }
                runAction(longPressAction, keyAction);
                longPressPending = true;
                if (longPressAction.equals("prefActionVolumeDown")) {
                    mainHandler.removeCallbacks(volumeDownRepeatRunnable);
                    mainHandler.postDelayed(volumeDownRepeatRunnable, 200);
                } else if (longPressAction.equals("prefActionVolumeUp")) {
                    mainHandler.removeCallbacks(volumeUpRepeatRunnable);
                    mainHandler.postDelayed(volumeUpRepeatRunnable, 200);
                }
                if (vibrator != null && prefs.getBoolean("prefVibrateLong", true)) {
                    vibrator.vibrate(25);
                }
            }
        };
        // Same as longPressRunnable, but for a second press held within the double-press time. It
        // uses doubleLongPressAction and sets doubleLongPressPending, which makes the peek undo
        // work on the double-long action.
        doubleLongPressRunnable = new Runnable() {
            @Override
            public void run() {
                String keyAction = "prefActDoubleLongPress" + keyName;
                if (isKeyguardLocked()) {
                    keyAction = "prefActDoubleLongPressLock" + keyName;
                }
                actionDelay = 0;
                if (isKeyguardLocked() && isAppActionKey(doubleLongPressAction)) {
                    scheduleAction(doubleLongPressAction);
                }
                runAction(doubleLongPressAction, keyAction);
                doubleLongPressPending = true;
                if (doubleLongPressAction.equals("prefActionVolumeDown")) {
                    mainHandler.removeCallbacks(volumeDownRepeatRunnable);
                    mainHandler.postDelayed(volumeDownRepeatRunnable, 200);
                } else if (doubleLongPressAction.equals("prefActionVolumeUp")) {
                    mainHandler.removeCallbacks(volumeUpRepeatRunnable);
                    mainHandler.postDelayed(volumeUpRepeatRunnable, 200);
                }
                if (vibrator != null && prefs.getBoolean("prefVibrateLong", true)) {
                    vibrator.vibrate(25);
                }
            }
        };
        // Posted by handleVolumeKey when a double press or double long press is configured, so the
        // single action runs only if no second press cancels it first.
        singlePressRunnable = new Runnable() {
            @Override
            public void run() {
                String keyAction = "prefActSinglePress" + keyName;
                if (isKeyguardLocked()) {
                    keyAction = "prefActSinglePressLock" + keyName;
                }
                actionDelay = 0;
                if (isKeyguardLocked() && isAppActionKey(singlePressAction)) {
                    scheduleAction(singlePressAction);
                }
                runAction(singlePressAction, keyAction);
            }
        };
        // Treats the spagePackage as though its window had appeared and runs handleBixbyEvent for
        // it. handleBixbyKey and handleBixbyKeyAlt remove any queued copy on key down.
        bixbyLaunchRunnable = new Runnable() {
            @Override
            public void run() {
                handleBixbyEvent(RemapUtils.spagePackage);
            }
        };
        // Runs 750 ms after a single press from handleBixbyKey. If nothing cleared
        // bixbyDisablePending in the meantime, meaning no new key down and no bixbyPackage window
        // in processEvent, it sets prefBixbyIsDisabled, which isBixbyDisabled reads.
        disableBixbyRunnable = new Runnable() {
            @Override
            public void run() {
                if (bixbyDisablePending && !prefs.getBoolean("prefBixbyIsDisabled", false)) {
                    prefsEditor.putBoolean("prefBixbyIsDisabled", true);
                    prefsEditor.apply();
                }
                bixbyDisablePending = false;
            }
        };
        // Double long press for handleBixbyKey. Unlike the volume runnables, it rereads its action
        // when it fires, using the actionSuffix that handleBixbyKey left set. It stores the action
        // in the shared longPressAction field, and on the lock screen the lock key replaces it.
        customDoubleLongPressRunnable = new Runnable() {
            @Override
            public void run() {
                String keyAction = "prefActDoubleLongPress" + actionSuffix;
                longPressAction = prefs.getString(keyAction, "prefActionDisable");
                if (isKeyguardLocked()) {
                    keyAction = "prefActDoubleLongPressLock" + actionSuffix;
                    longPressAction = prefs.getString(keyAction, "prefActionDisable");
                }
                actionDelay = 0;
                if (isKeyguardLocked() && isAppActionKey(longPressAction)) {
                    scheduleAction(longPressAction);
                }
                runAction(longPressAction, keyAction);
                doubleLongPressPending = true;
                if (longPressAction.equals("prefActionVolumeDown")) {
                    mainHandler.removeCallbacks(volumeDownRepeatRunnable);
                    mainHandler.postDelayed(volumeDownRepeatRunnable, 200);
                } else if (longPressAction.equals("prefActionVolumeUp")) {
                    mainHandler.removeCallbacks(volumeUpRepeatRunnable);
                    mainHandler.postDelayed(volumeUpRepeatRunnable, 200);
                }
                if (vibrator != null && prefs.getBoolean("prefVibrateLong", true)) {
                    vibrator.vibrate(25);
                }
            }
        };
        // Long press for handleBixbyKey, which schedules it on every key down whatever the action
        // is. A prefActionDisable action still sets longPressPending and vibrates, and runAction
        // then does nothing.
        customLongPressRunnable = new Runnable() {
            @Override
            public void run() {
                String keyAction = "prefActLongPress" + actionSuffix;
                longPressAction = prefs.getString(keyAction, "prefActionDisable");
                if (isKeyguardLocked()) {
                    keyAction = "prefActLongPressLock" + actionSuffix;
                    longPressAction = prefs.getString(keyAction, "prefActionDisable");
                }
                actionDelay = 0;
                if (isKeyguardLocked() && isAppActionKey(longPressAction)) {
                    scheduleAction(longPressAction);
                }
                runAction(longPressAction, keyAction);
                longPressPending = true;
                if (longPressAction.equals("prefActionVolumeDown")) {
                    mainHandler.removeCallbacks(volumeDownRepeatRunnable);
                    mainHandler.postDelayed(volumeDownRepeatRunnable, 200);
                } else if (longPressAction.equals("prefActionVolumeUp")) {
                    mainHandler.removeCallbacks(volumeUpRepeatRunnable);
                    mainHandler.postDelayed(volumeUpRepeatRunnable, 200);
                }
                if (vibrator != null && prefs.getBoolean("prefVibrateLong", true)) {
                    vibrator.vibrate(25);
                }
            }
        };
        // Single press, run after the double-press wait. The default when unlocked is
        // prefActionAssistExtra. When locked, isLockActionEnabled returns true, so the lock key
        // with its default prefActionDisable is used. It returns without running anything while
        // isBixbyDisabled reports true.
        customSinglePressRunnable = new Runnable() {
            @Override
            public void run() {
                String keyAction = "prefAct" + actionSuffix;
                String action = prefs.getString(keyAction, "prefActionAssistExtra");
                if (isKeyguardLocked() && isLockActionEnabled()) {
                    keyAction = "prefActLock" + actionSuffix;
                    action = prefs.getString(keyAction, "prefActionDisable");
                }
                if (isBixbyDisabled()) {
                    return;
                }
                actionDelay = 0;
                if (isKeyguardLocked() && isAppActionKey(action)) {
                    scheduleAction(action);
                }
                runAction(action, keyAction);
            }
        };
        eventPackage = "";
        doublePressWindow = 550;
        // Drops pending assist requests 10 s after a locked press, so an unlock much later does
        // not start them.
        clearAssistFlagsRunnable = new Runnable() {
            @Override
            public void run() {
                assistExtraPending = false;
                assistPending = false;
            }
        };
        emptyGestureCallback = new GestureResultCallback() {
            @Override
            public void onCancelled(GestureDescription description) {
                super.onCancelled(description);
            }

            @Override
            public void onCompleted(GestureDescription description) {
                super.onCompleted(description);
            }
        };
        savedRotation = -1;
        zelloPttActive = false;
        torchCallback = new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                super.onTorchModeChanged(cameraId, enabled);
                Log.i("Key_event", "onTorchModeChanged: " + enabled);
                torchOn = enabled;
            }

            @Override
            public void onTorchModeUnavailable(String cameraId) {
                super.onTorchModeUnavailable(cameraId);
            }
        };
        // Turns the strong torch off after five minutes: Android 12 and later use Camera2, older
        // versions use the legacy camera with forceOff set.
        torchOffRunnable = new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setTorchCamera2(false);
                } else {
                    setTorchLegacy(true);
                }
            }
        };
        cameraTorchOffRunnable = new Runnable() {
            @Override
            public void run() {
                setTorchCamera2(false);
            }
        };
        // startVoiceAssistant joins methodPrefix, methodMiddle and methodSuffix into the
        // SearchManager method name. searchServiceName is the value of Context.SEARCH_SERVICE.
        methodSuffix = "sist";
        methodPrefix = "launch";
        methodMiddle = "As";
        searchServiceName = "search";
        // Marks the screen interactive 2000 ms after a screen-on broadcast. One of the two paths
        // in toggleScreenPower reads screenInteractive.
        screenOnDelayRunnable = new Runnable() {
            @Override
            public void run() {
                screenInteractive = true;
            }
        };
    }

    /**
     * Tracks the app beneath the bixbyPackage windows. A null package, an unchanged one and any
     * package isBixbyPackage accepts are all ignored, so such a window on top does not replace
     * eventPackage. On a real change, the volume service refreshes its key filtering, which
     * depends on eventPackage, and any locked rotation is reapplied.
     */
    public void onForegroundChanged(String packageName) {
        if (packageName == null) return;
        if (!packageName.equals(eventPackage) && !isBixbyPackage(packageName)) {
            eventPackage = packageName;
            if (isVolumeService()) updateServiceInfo();
            if (savedRotation != -1) {
                restoreRotation();
            }
        }
    }

    /**
     * Reconfigures what the system delivers to this service. The volume service requests key
     * filtering only while isVolumeRemapActive holds; when no volume remap applies to the current
     * app and lock state, key events go straight to the system. Nothing changes when the matching
     * remap preference is off or getServiceInfo returns null.
     */
    public void updateServiceInfo() {
        if (isVolumeService() && prefs.getBoolean("prefRemapVolume", false)) {
            AccessibilityServiceInfo info = getServiceInfo();
            if (info == null) return;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            info.notificationTimeout = 1;
            info.packageNames = null;
            if (isVolumeRemapActive()) {
                info.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
                info.flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
                        | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
            } else {
                info.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
                info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
            }
            info.packageNames = new String[]{"com.sec.android.app.camera", null};
            this.setServiceInfo(info);
        } else if (isHybridService() && prefs.getBoolean("prefRemapBixby", false)) {
            AccessibilityServiceInfo info = getServiceInfo();
            if (info == null) return;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            info.notificationTimeout = 1;
            info.packageNames = null;
            if (RemapUtils.hasRemapPermissions(this) && (!RemapUtils.isSpageInstalled(this) || !RemapUtils.isBixbyAgentEnabled(context))) {
                info.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
                info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
            } else if (prefs.getBoolean("prefCompatTest", true)) {
                info.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
                info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
                        | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
            } else {
                info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
                info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
                        | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
            }
            // Events are limited to the spagePackage and bixbyPackage names when spagePackage is
            // installed with the agent enabled, or when remap permissions are missing. Otherwise
            // the list is narrowed to the single other name given.
            if ((RemapUtils.isSpageInstalled(this) && RemapUtils.isBixbyAgentEnabled(context)) || !RemapUtils.hasRemapPermissions(this)) {
                if (isHybridService()) {
                    info.packageNames = new String[]{RemapUtils.spagePackage, RemapUtils.bixbyPackage, null};
                }
            } else {
                info.packageNames = new String[]{"kkkxxxddd", null};
            }
            this.setServiceInfo(info);
        }
    }

    /**
     * MediaSessionManager.getActiveSessions needs this app's listener, NotificationObserverBx, to
     * be enabled. Without it, the listener settings open along with a toast. With it, the session
     * that pickActiveController chooses skips ahead; nothing happens when no session is active.
     */
    public void skipToNextTrack() {
        if (!RemapUtils.isNotificationObserverRunning(context)) {
            launchIntent(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            Toast.makeText(context, getString(R.string.pref_activate_permission), Toast.LENGTH_LONG).show();
        } else {
            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            List<MediaController> mediaControllerList = mediaSessionManager.getActiveSessions(new ComponentName(getPackageName(), NotificationObserverBx.class.getName()));
            MediaController activeController = pickActiveController(mediaControllerList);
            if (activeController != null) {
                activeController.getTransportControls().skipToNext();
            }
        }
    }

    /**
     * Opens the app drawer only when currentPackage is the launcher and goes home everywhere else.
     * The swipe runs 250 dp upward from 85% of the long side, centred on the short side, over 250
     * ms. Example: a 1080x2220 screen at density 3 starts at (540, 1887) and ends at y 1137.
     */
    public void swipeOpenDrawer() {
        if (currentPackage.equals(launcherPackage)) {
            int startY = (int) (0.85f * screenMaxSize);
            int centerX = screenMinSize / 2;
            Path swipeUp = new Path();
            int gestureDist = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
            swipeUp.moveTo(centerX, startY);
            swipeUp.lineTo(centerX, startY - gestureDist);
            GestureDescription.Builder builder = new GestureDescription.Builder();
            builder.addStroke(new GestureDescription.StrokeDescription(swipeUp, 0L, 250L));
            dispatchGestureLogged(builder.build());
        } else {
            goHome();
        }
    }

    /**
     * Pauses only when the chosen session reports STATE_PLAYING; a missing state, or any other
     * state, sends play.
     */
    public void togglePlayPause() {
        if (!RemapUtils.isNotificationObserverRunning(context)) {
            launchIntent(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            Toast.makeText(context, getString(R.string.pref_activate_permission), Toast.LENGTH_LONG).show();
        } else {
            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            List<MediaController> mediaControllerList = mediaSessionManager.getActiveSessions(new ComponentName(getPackageName(), NotificationObserverBx.class.getName()));
            MediaController activeController = pickActiveController(mediaControllerList);
            if (activeController != null) {
                MediaController.TransportControls controls = activeController.getTransportControls();
                PlaybackState playbackState = activeController.getPlaybackState();
                if (playbackState != null && playbackState.getState() == PlaybackState.STATE_PLAYING) {
                    controls.pause();
                } else {
                    controls.play();
                }
            }
        }
    }

    public void skipToPreviousTrack() {
        if (!RemapUtils.isNotificationObserverRunning(context)) {
            launchIntent(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            Toast.makeText(context, getString(R.string.pref_activate_permission), Toast.LENGTH_LONG).show();
        } else {
            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            List<MediaController> mediaControllerList = mediaSessionManager.getActiveSessions(new ComponentName(getPackageName(), NotificationObserverBx.class.getName()));
            MediaController activeController = pickActiveController(mediaControllerList);
            if (activeController != null) {
                activeController.getTransportControls().skipToPrevious();
            }
        }
    }

    /**
     * Actions that bring up a screen first turn the display on for 1000 ms, so their result is
     * shown even when the key was pressed with the screen off.
     */
    public void acquireWakeLockForAction(String action) {
        if (action.equals("prefActionCam") || action.equals("prefActionApp") ||
                action.equals("prefActionShortcut") || action.equals("prefActionNow") ||
                action.equals("prefActionAssist") || action.equals("prefActionAssistExtra") ||
                action.equals("prefActionAssistLock") || action.equals("prefActionTask") ||
                action.equals("prefActionPower") || action.equals("prefActionNotif") ||
                action.equals("prefActionSet") || action.equals("prefActionLast") ||
                action.equals("prefActionScreen") || action.equals("prefActionScreenRoot")) {
            screenWakeLock.acquire(1000);
        }
    }

    /**
     * Actions whose screen a late long-press release on a volume or Bixby key closes with back.
     */
    public boolean isPeekableAction(String action) {
        return (action.equals("prefActionApp") || action.equals("prefActionShortcut") ||
                action.equals("prefActionNow") || action.equals("prefActionAssist") ||
                action.equals("prefActionAssistExtra") || action.equals("prefActionPower") ||
                action.equals("prefActionNotif") || action.equals("prefActionSet") ||
                action.equals("prefActionLast"));
    }

    public boolean isBixby2Installed() {
        return prefs.getBoolean("bixby2Installed", false);
    }

    /**
     * Cycles normal to vibrate to silent and back to normal; any other mode goes to normal.
     * Changes that need Do Not Disturb access throw SecurityException, and then the access
     * settings open if notification policy access is not granted.
     */
    private void toggleRingerVibrate() {
        int mode = audioManager.getRingerMode();
        try {
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } else if (mode == AudioManager.RINGER_MODE_SILENT) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            } else {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        } catch (SecurityException e) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Toast.makeText(context, getString(R.string.pref_accnoti), Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Alternates between normal and vibrate; silent also goes to normal.
     */
    private void cycleRingerMode() {
        int mode = audioManager.getRingerMode();
        try {
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            } else {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        } catch (SecurityException e) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Toast.makeText(context, getString(R.string.pref_accnoti), Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Reaches vibrate by setting silent first. On SecurityException without policy access, the
     * policy access settings open.
     */
    private void setRingerVibrate() {
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        } catch (SecurityException e) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Toast.makeText(context, getString(R.string.pref_accnoti), Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Sends a broadcast with "markLastRead" in the Action extra for the app's notification
     * listener. It is sent only when the listener is running and the screen is on; otherwise a
     * toast is shown.
     */
    private void markNotificationRead() {
        if (!RemapUtils.isNotificationObserverRunning(context) || !screenOn) {
            Toast.makeText(context, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
        } else {
            Intent i = new Intent("com.talvovex.bxactions");
            i.putExtra("Action", "markLastRead");
            sendBroadcast(i);
        }
    }

    /**
     * Answers a ringing call on Android 8 and later, and only with ANSWER_PHONE_CALLS granted.
     * Below Android 8, or without a TelecomManager, nothing happens.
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

    /**
     * Hides the system bars in one of two ways. With WRITE_SECURE_SETTINGS, the global
     * policy_control setting flips between immersive mode for all apps and an empty list. Without
     * it, a 1x1 overlay view carries the fullscreen system UI flags while it is visible.
     * limitToCurrent records currentPackage so restoreSystemUi can turn immersive mode off when
     * another app comes up.
     */
    public void toggleImmersiveMode(boolean limitToCurrent) {
        if (RemapUtils.hasCallingPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
            String currentImmersive = Settings.Global.getString(getContentResolver(), "policy_control");
            if (currentImmersive != null && currentImmersive.contains("immersive.full=*")) {
                Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=");
            } else {
                Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=*");
                if (limitToCurrent) {
                    savedPolicyPackage = currentPackage;
                } else {
                    savedPolicyPackage = "";
                }
            }
        } else {
            // The overlay is created on first use. Without overlay permission createOverlay does
            // not attach it, so isShown stays false and every call takes the branch that turns the
            // overlay on.
            if (overlayView == null) {
                createOverlay();
            }
            if (overlayView.isShown()) {
                savedPolicyPackage = "";
                overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                overlayView.setVisibility(View.GONE);
            } else {
                if (limitToCurrent) {
                    savedPolicyPackage = currentPackage;
                } else {
                    savedPolicyPackage = "";
                }
                overlayView.setVisibility(View.VISIBLE);
                overlayView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                // The layout is only updated when the earlier addView succeeded.
                if (overlayView.isAttachedToWindow()) {
                    windowManager.updateViewLayout(overlayView, overlayParams);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private boolean hasOverlayPermission() {
        // Before Android 6 the overlay permission is granted at install, so only newer versions
        // ask Settings.canDrawOverlays.
        return (sdkVersion < Build.VERSION_CODES.M) || (Settings.canDrawOverlays(this));
    }

    /**
     * Builds a hidden 1x1 overlay in the top-right corner. Apps on Android 8 and later must use
     * TYPE_APPLICATION_OVERLAY for overlays, so older versions use TYPE_SYSTEM_OVERLAY instead.
     * Without permission the settings screen opens and the view stays unattached; either way the
     * method returns true.
     */
    public boolean createOverlay() {
        this.overlayView = new ImageView(this);
        if (sdkVersion >= Build.VERSION_CODES.O) {
            this.overlayParams = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
        } else {
            this.overlayParams = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
        }
        this.overlayParams.gravity = Gravity.TOP | Gravity.RIGHT;
        this.overlayView.setVisibility(View.GONE);
        if (hasOverlayPermission()) {
            this.windowManager.addView(this.overlayView, this.overlayParams);
        } else {
            requestOverlayPermission();
        }
        return true;
    }

    /**
     * Compares the runtime class rather than the declared one. When the running instance is
     * GestureServiceActionsHybrid this returns false and isHybridService returns true, which is
     * how the shared code picks each service's behaviour.
     */
    public boolean isVolumeService() {
        String serviceName = getClass().getName();
        return GestureServiceActionsVol.class.getName().equals(serviceName);
    }

    public boolean isHybridService() {
        String serviceName = getClass().getName();
        return GestureServiceActionsHybrid.class.getName().equals(serviceName);
    }

    /**
     * Listens to the proximity sensor only while prefPocketDisable is set. Otherwise the listener
     * is removed, and nearSensorCovered keeps its last value.
     */
    public void updatePocketSensor() {
        if (prefs.getBoolean("prefPocketDisable", false)) registerProximity();
        else unregisterProximity();
    }

    /**
     * Android 9 and later take the screenshot with a global action; older versions start
     * WindowHelper, which needs storage permission. When isBixbyVersion2000 holds and the agent is
     * enabled, either path waits 1000 ms first.
     */
    public void takeScreenshot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (RemapUtils.isBixbyVersion2000(context) && RemapUtils.isBixbyAgentEnabled(context)) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
                    }
                }, 1000);
            } else {
                performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT);
            }
        } else if (RemapUtils.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            if (RemapUtils.isBixbyVersion2000(context) && RemapUtils.isBixbyAgentEnabled(context)) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(GestureServiceActionsVol.this.context, WindowHelper.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        launchIntent(i);
                    }
                }, 1000);
            } else {
                Intent i = new Intent(this, WindowHelper.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                launchIntent(i);
            }
        } else {
            Toast.makeText(context, "Please select action again and grant permission!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With auto-rotate on, the rotation is locked: "port" to ROTATION_0, "land" to ROTATION_90,
     * and anything else, such as "auto", to the current rotation. This gives a 60 ms buzz, and
     * savedRotation records the locked value. With auto-rotate already off, every mode switches it
     * back on with a 180 ms buzz and clears savedRotation. Example: auto on with mode "land" gives
     * USER_ROTATION 1, auto-rotate 0 and savedRotation 1.
     */
    public void setScreenRotation(String mode) {
        if (RemapUtils.hasCallingPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
            Display mDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            int rotation = mDisplay.getRotation();
            if (mode.equals("port")) {
                rotation = Surface.ROTATION_0;
            } else if (mode.equals("land")) {
                rotation = Surface.ROTATION_90;
            }
            // A missing auto-rotate setting counts as on.
            boolean autoRotate = Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 1;
            if (autoRotate) {
                Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, rotation);
                Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                savedRotation = rotation;
                if (vibrator != null) {
                    vibrator.vibrate(60);
                }
            } else {
                Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                savedRotation = -1;
                if (vibrator != null) {
                    vibrator.vibrate(180);
                }
            }
        } else {
            Toast.makeText(context, "Please grant permission over PC", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On app changes, reapplies the locked rotation when the display no longer matches it. Nothing
     * happens when no rotation is locked or the display still matches.
     */
    public void restoreRotation() {
        if (RemapUtils.hasCallingPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
            Display mDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            int rotation = mDisplay.getRotation();
            if (savedRotation == -1 || savedRotation == rotation) return;
            Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, savedRotation);
            Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        } else {
            Toast.makeText(context, "Please grant permission over PC", Toast.LENGTH_LONG).show();
        }
    }

    public boolean isKeyguardLocked() {
        if (keyguardManager.inKeyguardRestrictedInputMode()) return true;
        else return false;
    }

    public void unregisterProximity() {
        if (proximitySensor != null) sensorManager.unregisterListener(this, proximitySensor);
    }

    public void registerProximity() {
        if (proximitySensor != null) sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * A reading of exactly 0 counts as covered; anything else counts as uncovered. While covered,
     * runAction, the key handlers and the event handling do nothing. When prefPocketDisable is
     * off, the flag clears itself after 3 s. Uncovering while the screen is off holds the CPU
     * awake for 3 s in the hybrid service.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            if (event.values[0] == 0) {
                nearSensorCovered = true;
                if (!prefs.getBoolean("prefPocketDisable", false)) {
                    mainHandler.removeCallbacks(clearNearSensorRunnable);
                    mainHandler.postDelayed(clearNearSensorRunnable, 3000);
                }
            } else {
                nearSensorCovered = false;
            }
            if (!nearSensorCovered && !screenOn && isHybridService()) {
                cpuWakeLock.acquire(3000);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Extras for starting the one-hand service. MoveDown is added only when swipeDown is
     * requested.
     */
    public void addHomeExtras(Intent intent, boolean moveDown) {
        intent.putExtra("StartByHomeKey", true);
        intent.putExtra("HandType", false);
        if (moveDown) {
            intent.putExtra("MoveDown", true);
        }
    }

    /**
     * Spaces the delayed log checks at least minDelay apart and returns the extra wait for this
     * one. Example with minDelay 65: calls at 1000, 1020 and 1030 return 0, 65 and 120. The checks
     * then run at 1000, 1085 and 1150, each at least 65 ms after the one before.
     */
    public long computeDelay() {
        long currentTime = SystemClock.elapsedRealtime();
        long delay = 0;
        if (currentTime - lastDelayTime < 0) delay = minDelay + (-(currentTime - lastDelayTime));
        else if (currentTime - lastDelayTime < minDelay) delay = minDelay;
        lastDelayTime = currentTime + delay;
        return delay;
    }

    /**
     * Tracks screen, unlock, package, call and camera-start broadcasts. It is registered in
     * onCreate without a handler, so it runs on the main thread alongside the handler runnables.
     */
    class SystemEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Screen off: the foreground is treated as the launcher, and screenInteractive
                // goes false at once, cancelling any pending change back to true.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    updateServiceInfo();
                    screenOn = false;
                    screenInteractive = false;
                    mainHandler.removeCallbacks(screenOnDelayRunnable);
                    currentPackage = launcherPackage;
                    updateKeyMode();
                    lastScreenEvent = 1;
                    resetBixbyFlags();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    screenOn = true;
                    mainHandler.removeCallbacks(screenOnDelayRunnable);
                    mainHandler.postDelayed(screenOnDelayRunnable, 2000);
                    currentPackage = launcherPackage;
                    startLogcatThread();
                } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    nearSensorCovered = false;
                    lastScreenEvent = 1;
                    updateServiceInfo();
                    updateKeyMode();
                    resetBixbyFlags();
                    if (assistExtraPending) {
                        performGlobalAction(GLOBAL_ACTION_HOME);
                        assistExtraPending = false;
                        startVoiceAssistant();
                    } else if (assistPending) {
                        performGlobalAction(GLOBAL_ACTION_HOME);
                        assistPending = false;
                        startWebSearch();
                    }
                } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    updateKeyMode();
                } else if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {

                } else if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                    // The phone state extra sets the call flags; other or missing states leave
                    // them unchanged.
                    final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    if (state != null && state.contains(TelephonyManager.EXTRA_STATE_RINGING)) {
                        callActive = false;
                        callRinging = true;
                    } else if (state != null && state.contains(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        callActive = true;
                        callRinging = false;
                    } else if (state != null && state.contains(TelephonyManager.EXTRA_STATE_IDLE)) {
                        callActive = false;
                        callRinging = false;
                    }
                } else if (intent.getAction().equals("com.sec.android.app.camera.ACTION_CAMERA_START")) {
                    // Taps near the screen edge 600 ms after the camera starts, but only while
                    // cameraStartPending is set.
                    if (cameraStartPending) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                performEdgeTap();
                            }
                        }, 600);
                    }
                }
            }
        }
    }

    /**
     * Package of the active window's root node. When isBixby2Installed holds, a bixbyPackage
     * window that is not an application window gets ".overlay" appended, which makes
     * handleBixbyEvent choose the long-press preferences. Without window info the result is null,
     * and any exception also gives null.
     */
    public String getCurrentPackageName() {
        String packageName = null;
        try {
            AccessibilityNodeInfo source = getRootInActiveWindow();
            if (source != null) {
                CharSequence name = source.getPackageName();
                if (name != null) {
                    packageName = name.toString();
                    if (isBixby2Installed() && packageName.equals(RemapUtils.bixbyPackage)) {
                        AccessibilityWindowInfo window = source.getWindow();
                        if (window != null) {
                            if (window.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) {
                                packageName += ".overlay";
                            }
                        } else {
                            packageName = null;
                        }
                    }
                }
                return packageName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * When locked, the secure still-image camera of the camera package starts over the keyguard.
     * When unlocked, the package's launch intent is used; a missing package gives a null intent,
     * and the resulting NullPointerException is caught and shown as the toast. Only the hybrid
     * service leaves out FLAG_ACTIVITY_TASK_ON_HOME.
     */
    public void openCamera() {
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA_SECURE");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setPackage("com.sec.android.app.camera");
            try {
                launchIntent(intent);
            } catch (Exception e) {
                Toast.makeText(context, "App not found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.sec.android.app.camera");
                if (!isHybridService()) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                launchIntent(intent);
            } catch (Exception e) {
                Toast.makeText(context, "App not found!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAccessibilityEvent(final AccessibilityEvent event) {
        processEvent(event);
    }

    /**
     * Returns true whatever the preference holds, so every caller uses the lock-screen key
     * whenever the keyguard is shown.
     */
    public Boolean isLockActionEnabled() {
        prefs.getBoolean("100", false);
        return true;
    }

    /**
     * Starts one reader thread, and only outside the volume service with remap permissions.
     * logcatRunning is set before the thread starts, so further calls do nothing until stopLogcat
     * or onDestroy clears it. Any older thread is interrupted before its field is replaced.
     */
    public void startLogcatThread() {
        if (!isVolumeService() && !logcatRunning && RemapUtils.hasRemapPermissions(this)) {
            logcatRunning = true;
            if (logcatThread != null) {
                try {
                    logcatThread.interrupt();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            logcatThread = new Thread(logcatReaderRunnable);
            logcatThread.setPriority(Thread.MIN_PRIORITY);
            logcatThread.start();
        }
    }

    /**
     * The order matters: the newer version checks come first. An enabled agent at version 2000
     * that matches neither 2052 nor 2033 gets MODE_UNKNOWN, in which the reader acts on nothing. A
     * disabled agent always gives MODE_KEYEVENT.
     */
    public void updateKeyMode() {
        if (!RemapUtils.isBixbyAgentEnabled(context)) {
            keyMode = MODE_KEYEVENT;
        } else if (!RemapUtils.isBixbyVersion2000(context)) {
            keyMode = MODE_RILEVENT;
        } else if (RemapUtils.isBixbyVersion2052(context)) {
            keyMode = MODE_RILEVENT3;
        } else if (RemapUtils.isBixbyVersion2033(context)) {
            keyMode = MODE_RILEVENT2;
        } else if (RemapUtils.isBixbyVersion2000(context)) {
            keyMode = MODE_UNKNOWN;
        }
    }

    public void sendPttDown() {
        zelloPttActive = true;
        Intent zello = new Intent("com.zello.ptt.down");
        zello.putExtra("com.zello.stayHidden", true);
        sendBroadcast(zello);
    }

    /**
     * Runs the configured action when a bixbyPackage window event arrives. bixbyTriggerReady is
     * cleared before the package check, so even an event for another package blocks the next 330
     * ms. The action starts from prefAct and is then replaced, in order, by the overlay long-press
     * key, the lock key and the per-app key, so the last matching one wins.
     */
    public void handleBixbyEvent(String packageName) {
        if (!nearSensorCovered && prefs.getBoolean("prefRemapBixby", false)) {
            if (!bixbyTriggerReady) return;
            bixbyTriggerReady = false;
            mainHandler.removeCallbacks(reenableBixbyRunnable);
            mainHandler.postDelayed(reenableBixbyRunnable, 330);
            boolean screenLocked = isKeyguardLocked();
            if (!isBixbyPackage(packageName)) {
                return;
            }
            String bixbyKeyAction = prefs.getString("prefAct", "prefActionAssistExtra");
            String keyAction = "prefAct";
            // Example: isBixby2Installed true, keyguard shown, no per-app settings and an
            // ".overlay" package. The key is prefActLongPressLock, whose default prefActionEnable
            // returns below without any action.
            if (isBixby2Installed() && packageName.equals(RemapUtils.bixbyPackage + ".overlay")) {
                bixbyKeyAction = prefs.getString("prefActLongPress", "prefActionEnable");
                keyAction = "prefActLongPress";
            }
            if (screenLocked && isLockActionEnabled()) {
                bixbyKeyAction = prefs.getString("prefActLock", "prefActionDisable");
                keyAction = "prefActLock";
                if (isBixby2Installed() && packageName.equals(RemapUtils.bixbyPackage + ".overlay")) {
                    bixbyKeyAction = prefs.getString("prefActLongPressLock", "prefActionEnable");
                    keyAction = "prefActLongPressLock";
                }
            }
            final String customSuffix = "_custom_" + eventPackage;
            if (isCustomBixbyEnabled()) {
                bixbyKeyAction = prefs.getString("prefAct" + customSuffix, "prefActionDisable");
                keyAction = "prefAct" + customSuffix;
                if (isBixby2Installed() && packageName.equals(RemapUtils.bixbyPackage + ".overlay")) {
                    bixbyKeyAction = prefs.getString("prefActLongPress" + customSuffix, "prefActionDisable");
                    keyAction = "prefActLongPress" + customSuffix;
                }
            }

            // prefActionEnable leaves the key to the system, and nothing is done.
            if (bixbyKeyAction.equals("prefActionEnable")) {
                return;
            }

            // Presses home and then back twice, without going through runAction.
            if (bixbyKeyAction.equals("prefActionHome")) {
                performGlobalAction(GLOBAL_ACTION_HOME);
                performGlobalAction(GLOBAL_ACTION_BACK);
                performGlobalAction(GLOBAL_ACTION_BACK);
                return;
            }

            // A locked app action waits 1000 ms and also starts AppSecure at once, right after
            // launchAssistOrHome. Other actions wait 150 ms. On version 2052 they wait 350 ms
            // unlocked and 600 ms locked instead, each 100 ms after the 250 or 500 ms that
            // launchAssistOrHome waits there before closing dialogs for overlays.
            if (screenLocked && bixbyKeyAction.equals("prefActionApp")) {
                actionDelay = 1000;
                launchAssistOrHome(screenLocked, isBixby2Installed() && packageName.equals(RemapUtils.bixbyPackage + ".overlay"));
                if (isAppActionKey(bixbyKeyAction)) {
                    launchSecureApp();
                }
            } else {
                actionDelay = 150;
                if (RemapUtils.isBixbyVersion2052(context)) {
                    if (!isKeyguardLocked()) {
                        actionDelay = 350;
                    } else {
                        actionDelay = 600;
                    }
                }
                launchAssistOrHome(screenLocked, isBixby2Installed() && packageName.equals(RemapUtils.bixbyPackage + ".overlay"));
            }

            runAction(bixbyKeyAction, keyAction);
        }
    }

    /**
     * Closes the scanner, ends the process, closes its stream and interrupts the reader. If
     * logcatRunning is still set, the reader stopped on its own, so the flag is reset and a new
     * reader started; once onDestroy has cleared the flag, nothing restarts. This runs in the
     * reader's finally block, so the restart is launched from the thread that is ending.
     */
    public void stopLogcat() {
        try {
            if (logcatScanner != null) logcatScanner.close();
            logcatScanner = null;
        } catch (IllegalStateException e) {
        }

        if (logcatProcess != null) logcatProcess.destroy();
        logcatProcess = null;

        try {
            if (logcatStream != null) logcatStream.close();
            logcatStream = null;
        } catch (IOException e) {
        }

        if (logcatThread != null) {
            try {
                logcatThread.interrupt();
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
     * Runs an action by name. Nothing runs while the sensor is covered. The screen wake lock is
     * taken now, and the action itself is posted with the current actionDelay. When the hybrid
     * service sees a ringing call with prefAcceptCall set, any action, even prefActionDisable,
     * answers the call instead. Unknown names do nothing.
     */
    public void runAction(final String action, final String prefName) {
        if (nearSensorCovered) return;
        acquireWakeLockForAction(action);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callRinging && prefs.getBoolean("prefAcceptCall", false) && isHybridService()) {
                    answerCall();
                    return;
                }
                if (action.equals("prefActionDisable")) {
                    return;
                }
                if (action.equals("prefActionHome")) {
                    performGlobalAction(GLOBAL_ACTION_HOME);
                } else if (action.equals("prefActionBack")) {
                    performGlobalAction(GLOBAL_ACTION_BACK);
                } else if (action.equals("prefActionCam")) {
                    openCamera();
                } else if (action.equals("prefActionCameraShutter")) {
                    // When locked and outside a camera app, the camera is opened; otherwise a
                    // camera key press is sent.
                    if (isKeyguardLocked() && !eventPackage.contains("android.app.camera")
                            && !eventPackage.contains("com.android.camera")) {
                        openCamera();
                    } else {
                        MyApp.sendKeyEvent(context, KeyEvent.KEYCODE_CAMERA);
                    }
                } else if (action.equals("prefActionApp")) {
                    launchSavedApp(prefName);
                } else if (action.equals("prefActionShortcut")) {
                    launchSavedShortcut(prefName);
                } else if (action.equals("prefActionAssist")) {
                    // When locked, the web search waits for the unlock: SystemEventReceiver starts
                    // it on USER_PRESENT if that comes within 10 s.
                    if (isKeyguardLocked()) {
                        assistPending = true;
                        mainHandler.removeCallbacks(clearAssistFlagsRunnable);
                        mainHandler.postDelayed(clearAssistFlagsRunnable, 10000);
                    } else {
                        startWebSearch();
                    }
                } else if (action.equals("prefActionAssistExtra")) {
                    startVoiceAssistant();
                } else if (action.equals("prefActionAssistLock")) {
                    startVoiceCommand();
                } else if (action.equals("prefActionNow")) {
                    RemapUtils.openGoogleSearch(context);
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
                    openRecents();
                } else if (action.equals("prefActionSilent")) {
                    toggleDoNotDisturb();
                } else if (action.equals("prefActionFlash")) {
                    toggleTorch();
                } else if (action.equals("prefActionFlashStrong")) {
                    // Needs the CAMERA permission. Android 12 and later toggle through Camera2,
                    // like prefActionFlash; older versions use the legacy camera, which lights the
                    // flash, or turns it off if it is already lit.
                    if (RemapUtils.hasPermission(context, "android.permission.CAMERA")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            toggleTorch();
                        } else {
                            setTorchLegacy(false);
                        }
                    } else {
                        Toast.makeText(context, "Please select action again and grant permission!", Toast.LENGTH_LONG).show();
                    }
                } else if (action.equals("prefActionFullscreen")) {
                    toggleImmersiveMode(false);
                } else if (action.equals("prefActionFullscreenCurrent")) {
                    toggleImmersiveMode(true);
                } else if (action.equals("prefActionRinger")) {
                    toggleRingerVibrate();
                } else if (action.equals("prefActionRingerVibrate")) {
                    setRingerVibrate();
                } else if (action.equals("prefActionRingerSound")) {
                    setRingerSound();
                } else if (action.equals("prefActionDrawer")) {
                    swipeOpenDrawer();
                } else if (action.equals("prefActionRotate")) {
                    setScreenRotation("auto");
                } else if (action.equals("prefActionRotateLand")) {
                    setScreenRotation("land");
                } else if (action.equals("prefActionRotatePort")) {
                    setScreenRotation("port");
                } else if (action.equals("prefActionDialer")) {
                    dialNumber();
                } else if (action.equals("prefActionPlay")) {
                    togglePlayPause();
                } else if (action.equals("prefActionMusicNext")) {
                    skipToNextTrack();
                } else if (action.equals("prefActionMusicPrev")) {
                    skipToPreviousTrack();
                } else if (action.equals("prefActionScreen")) {
                    takeScreenshot();
                } else if (action.equals("prefActionTasker")) {
                    runTasker(prefName);
                } else if (action.equals("prefActionScreenRoot")) {
                    sendRootKeyEvent();
                } else if (action.equals("prefActionHeadsup")) {
                    toggleHeadsUp();
                } else if (action.equals("prefActionRingerIOS")) {
                    cycleRingerMode();
                } else if (action.equals("prefActionVolumeUp")) {
                    adjustVolume(1, true);
                } else if (action.equals("prefActionVolumeDown")) {
                    adjustVolume(0, true);
                } else if (action.equals("prefActionOnehandDown")) {
                    toggleOneHandMode(true);
                } else if (action.equals("prefActionOnehand")) {
                    toggleOneHandMode(false);
                } else if (action.equals("prefActionMark")) {
                    markNotificationRead();
                } else if (action.equals("prefActionCancel")) {
                    clearAllNotifications();
                } else if (action.equals("prefActionCancelMark")) {
                    cancelAllMarks();
                } else if (action.equals("prefActionScreenOnOff")) {
                    toggleScreenPower();
                } else if (action.equals("prefActionZello")) {
                    // Alternates between the down and up broadcasts on each press.
                    if (zelloPttActive) {
                        sendPttUp();
                    } else {
                        sendPttDown();
                    }
                }
            }
        }, actionDelay);
    }

    public void sendPttUp() {
        zelloPttActive = false;
        Intent zello = new Intent("com.zello.ptt.up");
        zello.putExtra("com.zello.stayHidden", true);
        sendBroadcast(zello);
    }

    /**
     * Starts activities through a PendingIntent of this app. With request code 0 and
     * FLAG_UPDATE_CURRENT, an intent matching an earlier one (same action, data, type, component
     * and categories) reuses that PendingIntent with the new extras. A canceled send, which is
     * also how a start that fails is reported, is logged and answers false. Other exceptions reach
     * the caller, and callers that catch Exception turn them into a toast.
     */
    public boolean launchIntent(Intent intent) {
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
     * Starts AppSecure next to an action on the lock screen: 500 ms later, or at once for
     * prefActionAssistExtra. Callers only call it when isAppActionKey holds, and that excludes
     * prefActionAssistExtra, so from them the wait is always 500 ms.
     */
    public void scheduleAction(String action) {
        int delay = 500;
        if (action.equals("prefActionAssistExtra")) {
            delay = 0;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                launchSecureApp();
            }
        }, delay);
    }

    /**
     * Only on Android 5 and later.
     */
    public void launchSecureApp() {
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(this, AppSecure.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            launchIntent(intent);
        }
    }

    /**
     * Prepares the screen before a configured action. For an overlay it closes system dialogs, on
     * version 2052 after 250 ms unlocked or 500 ms locked. Otherwise, when locked, it starts
     * AppNew, placed over home when isBixby2Installed holds. When unlocked it goes home if
     * prefBlockModePerformance or prefJumpHome is set, and otherwise returns to the last app if
     * prefBlockModeHybrid is set, which onServiceConnected sets for the hybrid service.
     */
    public void launchAssistOrHome(boolean keyguardLocked, boolean bixbyOverlay) {
        if (bixbyOverlay) {
            if (RemapUtils.isBixbyVersion2052(context)) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(closeDialogsIntent);
                    }
                }, !isKeyguardLocked() ? 250 : 500);
            } else {
                sendBroadcast(closeDialogsIntent);
            }
        } else if (keyguardLocked) {
            Intent i = new Intent(this, AppNew.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            if (isBixby2Installed()) {
                i.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            }
            launchIntent(i);
        } else {
            if (prefs.getBoolean("prefBlockModePerformance", false)
                    || prefs.getBoolean("prefJumpHome", false)) {
                goHome();
            } else if (prefs.getBoolean("prefBlockModeHybrid", false)) {
                launchLastApp();
            }
        }
    }

    /**
     * When locked, the voice command intent starts, and any exception shows a toast. When
     * unlocked, it behaves like startVoiceAssistant.
     */
    public void startVoiceCommand() {
        if (isKeyguardLocked()) {
            try {
                Intent voiceCommand = new Intent(Intent.ACTION_VOICE_COMMAND);
                voiceCommand.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                launchIntent(voiceCommand);
            } catch (Exception e) {
                Toast.makeText(context.getApplicationContext(), "Unfortunateley your device is not compatible", Toast.LENGTH_SHORT).show();
            }
        } else {
            startVoiceAssistant();
        }
    }

    /**
     * Calls the SearchManager method by reflection, passing an empty Bundle. When the method is
     * not found or the call throws, it falls back to startWebSearch.
     */
    public void startVoiceAssistant() {
        Method searchMethod;
        Object searchApp = getSystemService(searchServiceName);
        // SearchManager method looked up by a name built from parts
        searchMethod = findMethod(SearchManager.class, methodPrefix + methodMiddle + methodSuffix, new Class[]{Bundle.class});
        if (searchMethod != null) {
            try {
                searchMethod.invoke(searchApp, new Object[]{new Bundle()});
            } catch (IllegalAccessException | InvocationTargetException e) {
                startWebSearch();
            }
        } else {
            startWebSearch();
        }
    }

    /**
     * Google search opens when the web search cannot be started.
     */
    public void startWebSearch() {
        // launchIntent returning false is turned into an exception, so one fallback covers both
        // kinds of failure.
        Intent intent = new Intent("android.speech.action.WEB_SEARCH");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (!launchIntent(intent)) throw new ActivityNotFoundException();
        } catch (Exception e) {
            RemapUtils.openGoogleSearch(context);
        }
    }

    /**
     * getMethod only finds public methods, inherited ones included. A null class or no match gives
     * null.
     */
    public static Method findMethod(Class<?> cls, String methodName, Class<?>... parameterTypes) {
        if (cls == null) {
            return null;
        }
        try {
            return cls.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
        }
        return null;
    }

    /**
     * Routes accessibility events. The volume service only records the foreground package and
     * whether the camera package is in front, which makes onKeyEvent leave volume keys to the
     * camera. The hybrid service ignores events while covered, while remapping is off, or during
     * calls when prefCallDisable is set; a ringing call with prefAcceptCall set still gets
     * through.
     */
    public void processEvent(final AccessibilityEvent event) {
        if (isVolumeService()) {
            String packageName = getCurrentPackageName();
            if (packageName != null && packageName.equals("com.sec.android.app.camera")) cameraForeground = true;
            else cameraForeground = false;
            onForegroundChanged(packageName);
            return;
        }
        if (!nearSensorCovered && prefs.getBoolean("prefRemapBixby", false)) {
            if (callActive && prefs.getBoolean("prefCallDisable", false)) return;
            if (callRinging && !prefs.getBoolean("prefAcceptCall", false) && prefs.getBoolean("prefCallDisable", false)) return;
            // Used only while prefCompatTest is off. eventPackage becomes the event's package,
            // with no filtering, before handleBixbyEvent runs.
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                if (prefs.getBoolean("prefCompatTest", true)) {
                    return;
                }
                if (event.getPackageName() == null) return;
                eventPackage = event.getPackageName().toString();
                if (eventPackage == null) {
                    eventPackage = "";
                }
                handleBixbyEvent(eventPackage);
            } else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
                if (!prefs.getBoolean("prefCompatTest", true)) {
                    return;
                }
                String packageName = null;
                if (event.getPackageName() == null) {
                    packageName = getCurrentPackageName();
                    onForegroundChanged(packageName);
                }
                if (packageName == null) return;

                // With remap permissions this branch only refreshes state: the usage-stats
                // foreground, clearing a pending disable once a bixbyPackage window shows up, and
                // lastPackage. handleBixbyEvent is reached only when canRemap is false, the
                // version is 2052 and the window is the overlay.
                if (RemapUtils.hasRemapPermissions(this)) {
                    updateForegroundPackage();
                    if (bixbyDisablePending && isBixbyPackage(packageName)) {
                        bixbyDisablePending = false;
                        if (prefs.getBoolean("prefBixbyIsDisabled", false)) {
                            prefsEditor.putBoolean("prefBixbyIsDisabled", false);
                            prefsEditor.apply();
                        }
                    }

                    lastPackage = packageName;
                    if (RemapUtils.canRemap(this) || !RemapUtils.isBixbyVersion2052(context)
                            || !packageName.equals(RemapUtils.bixbyPackage + ".overlay")) {
                        return;
                    }
                }

                handleBixbyEvent(packageName);
            }
        }
    }

    /**
     * Finds the foreground app from usage stats: the last MOVE_TO_FOREGROUND event in the past
     * hour wins, and empty strings result when there is none. A change of package or activity,
     * outside the packages isBixbyPackage accepts, updates currentPackage and currentClass and
     * lets restoreSystemUi end any app-bound immersive mode. Launchable apps other than the
     * launcher become lastAppPackage.
     */
    public void updateForegroundPackage() {
        if (usageStatsManager == null) return;
        Calendar hourAgo = Calendar.getInstance();
        hourAgo.add(Calendar.HOUR_OF_DAY, -1);
        Calendar now = Calendar.getInstance();
        UsageEvents events = usageStatsManager.queryEvents(hourAgo.getTimeInMillis(), now.getTimeInMillis());
        UsageEvents.Event usageEvent = new UsageEvents.Event();
        String currentName = "";
        String currentClassName = "";
        while (events.hasNextEvent()) {
            events.getNextEvent(usageEvent);
            if (usageEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                currentName = usageEvent.getPackageName();
                currentClassName = usageEvent.getClassName();
            }
        }
        if ((!currentName.equals(currentPackage) || !currentClassName.equals(currentClass)) && !isBixbyPackage(currentName)) {
            currentPackage = currentName;
            currentClass = currentClassName;
            restoreSystemUi();
        }
        if (!currentName.equals(launcherPackage) && !currentName.equals(lastAppPackage)
                && getPackageManager().getLaunchIntentForPackage(currentName) != null) {
            lastAppPackage = currentName;
        }
    }

    /**
     * Ends immersive mode when it was tied to a package and another package is in front. With
     * secure-settings permission it clears policy_control; otherwise it hides the overlay.
     * savedPolicyPackage is cleared in both cases.
     */
    public void restoreSystemUi() {
        if (!currentPackage.equals(savedPolicyPackage) && !savedPolicyPackage.equals("")) {
            savedPolicyPackage = "";
            if (RemapUtils.hasCallingPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
                Settings.Global.putString(getContentResolver(), "policy_control", "immersive.full=");
            } else if (overlayView != null && overlayView.isShown()) {
                overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                overlayView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Legacy torch. When forceOff is false and the flash is off, it sets the first supported mode
     * among torch, on and auto, then starts a preview on an off-screen SurfaceTexture; the camera
     * stays open in flashCamera. In every other case it turns the flash off and releases the
     * camera. Any exception also releases the camera.
     */
    public void setTorchLegacy(boolean forceOff) {
        try {
            String flashMode = Camera.Parameters.FLASH_MODE_TORCH;
            if (flashCamera == null) {
                flashCamera = Camera.open();
            }
            Camera.Parameters params = flashCamera.getParameters();
            // Without parameters, or without a list of supported modes, the camera is released and
            // nothing lights.
            if (params == null) {
                if (flashCamera != null) {
                    flashCamera.release();
                    flashCamera = null;
                }
                return;
            }
            if (!forceOff && params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                List<String> modes = params.getSupportedFlashModes();
                if (modes != null) {
                    if (!modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        if (modes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                            flashMode = Camera.Parameters.FLASH_MODE_ON;
                        } else if (modes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                            flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                        } else {
                            flashCamera.release();
                            flashCamera = null;
                            return;
                        }
                    }
                    params.setFlashMode(flashMode);
                    SurfaceTexture mSurfaceTexture = new SurfaceTexture(1);
                    flashCamera.setPreviewTexture(mSurfaceTexture);
                    flashCamera.setParameters(params);
                    flashCamera.startPreview();

                    // Turn the flash off again after 5 minutes
                    mainHandler.removeCallbacks(torchOffRunnable);
                    mainHandler.postDelayed(torchOffRunnable, 300000);
                    // Held 25 s longer than the five-minute timer, so the CPU is still awake when
                    // torchOffRunnable runs.
                    cpuWakeLock.acquire(325000);
                } else {
                    flashCamera.release();
                    flashCamera = null;
                }
            } else {
                // Off path, also taken when the flash is already lit: it cancels the timer and
                // frees the wake lock.
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                flashCamera.setParameters(params);
                flashCamera.stopPreview();
                flashCamera.release();
                flashCamera = null;
                mainHandler.removeCallbacks(torchOffRunnable);
                if (cpuWakeLock.isHeld()) {
                    cpuWakeLock.release();
                }
            }
        } catch (Exception e) {
            if (flashCamera != null) {
                flashCamera.release();
                flashCamera = null;
            }
        }
    }

    /**
     * Sets the torch on every back-facing camera that has a flash. The manager is fetched, and the
     * callback registered, only when onCreate left none. Turning on starts a five-minute off timer
     * with the same 25 s wake-lock margin; turning off cancels it. Access or argument errors for a
     * single camera are skipped.
     */
    public void setTorchCamera2(boolean enabled) {
        if (cameraManager == null) {
            cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            cameraManager.registerTorchCallback(torchCallback, null);
        }
        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            if (cameraIds != null) {
                for (String id : cameraIds) {
                    CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
                    if (cameraCharacteristics != null) {
                        int lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                        boolean available = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        if (available && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                            try {
                                cameraManager.setTorchMode(id, enabled);
                                // Turn the flash off again after 5 minutes
                                if (enabled) {
                                    mainHandler.removeCallbacks(cameraTorchOffRunnable);
                                    mainHandler.postDelayed(cameraTorchOffRunnable, 300000);
                                    cpuWakeLock.acquire(325000);
                                } else {
                                    mainHandler.removeCallbacks(cameraTorchOffRunnable);
                                    if (cpuWakeLock.isHeld()) {
                                        cpuWakeLock.release();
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

    /**
     * Uses torchOn from torchCallback, so it reflects the torch state no matter who changed it.
     */
    public void toggleTorch() {
        setTorchCamera2(!torchOn);
    }

    /**
     * Wakes or locks the screen. When canRemap is false and either version 2000 holds or remap
     * permissions are missing, it judges by screenInteractive, which lags SCREEN_ON by 2 s;
     * otherwise it asks PowerManager. Waking holds the bright wake lock for 500 ms, and locking
     * uses the lock-screen global action.
     */
    public void toggleScreenPower() {
        if (!RemapUtils.canRemap(context) && (RemapUtils.isBixbyVersion2000(context) || !RemapUtils.hasRemapPermissions(context))) {
            if (!screenInteractive) {
                screenWakeLock.acquire(500);
                screenInteractive = true;
            } else {
                performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
            }
        } else {
            if (!powerManager.isInteractive()) {
                screenWakeLock.acquire(500);
                screenOn = true;
            } else {
                performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
            }
        }
    }

    /**
     * Sends a broadcast with "cancelAllMark" for the notification listener, only when the listener
     * is running and the screen is on; otherwise a toast is shown.
     */
    private void cancelAllMarks() {
        if (!RemapUtils.isNotificationObserverRunning(context) || !screenOn) {
            Toast.makeText(context, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
        } else {
            Intent i = new Intent("com.talvovex.bxactions");
            i.putExtra("Action", "cancelAllMark");
            sendBroadcast(i);
        }
    }

    /**
     * Sends a broadcast with "clearAll" for the notification listener, under the same listener and
     * screen-on conditions as the other listener requests.
     */
    private void clearAllNotifications() {
        if (!RemapUtils.isNotificationObserverRunning(context) || !screenOn) {
            Toast.makeText(context, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
        } else {
            Intent i = new Intent("com.talvovex.bxactions");
            i.putExtra("Action", "clearAll");
            sendBroadcast(i);
        }
    }

    /**
     * Sends key code 120 through su and waits for it to finish. An IOException, as when su cannot
     * be run, shows the no-root toast.
     */
    private void sendRootKeyEvent() {
        try {
            Runtime.getRuntime().exec(new String[]{"su", "-c", "input keyevent 120"}).waitFor();
        } catch (IOException | InterruptedException e) {
            Toast.makeText(this, getString(R.string.pref_noroot), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The task name is stored under the action's preference name plus "TaskerTask". Blocked access
     * opens the access settings along with a toast; any status other than OK sends nothing.
     */
    public void runTasker(String prefName) {
        String taskString = prefs.getString(prefName + "TaskerTask", "");
        if (TaskerIntent.testStatus(this).equals(TaskerIntent.Status.AccessBlocked)) {
            launchIntent(TaskerIntent.getExternalAccessPrefsIntent());
            Toast.makeText(this, getString(R.string.pref_tasker_access), Toast.LENGTH_LONG).show();
        } else if (TaskerIntent.testStatus(this).equals(TaskerIntent.Status.OK)) {
            sendBroadcast(new TaskerIntent(taskString));
        }
    }

    /**
     * The package is stored under the action's preference name plus "ActionApp_pkg", and an empty
     * value means none was chosen. An uninstalled package gives a null launch intent, whose
     * NullPointerException becomes the not-found toast.
     */
    public void launchSavedApp(String prefName) {
        String packageName = prefs.getString(prefName + "ActionApp_pkg", "");
        if (!packageName.equals("")) {
            try {
                Intent i = getPackageManager().getLaunchIntentForPackage(packageName);
                if (!isHybridService()) {
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                } else {
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                launchIntent(i);
            } catch (Exception e) {
                Toast.makeText(context, "App not found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "Please select app in settings!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The shortcut is stored as an intent URI under the preference name plus "ActionShortcut_uri".
     * A bad URI or a failed start gives the not-found toast. setFlags replaces any flags the URI
     * carried.
     */
    public void launchSavedShortcut(String prefName) {
        String savedShortcut = prefs.getString(prefName + "ActionShortcut_uri", "");
        if (!savedShortcut.equals("")) {
            try {
                Intent i = Intent.parseUri(savedShortcut, 0);
                if (!isHybridService()) {
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                } else {
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                launchIntent(i);
            } catch (Exception e) {
                Toast.makeText(context, "App not found!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "Please select app in settings!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens this app's overlay permission page; any failure is ignored.
     */
    public void requestOverlayPermission() {
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
        }
    }

    /**
     * Needs the one-hand system setting to be on; otherwise a toast asks the user to enable it.
     * The service start carries the home-key extras, with MoveDown when swipeDown is set.
     */
    public void toggleOneHandMode(boolean swipeDown) {
        if (Settings.System.getInt(this.getContentResolver(), "any_screen_enabled", 0) == 1) {
            ComponentName name = new ComponentName("com.sec.android.easyonehand", "com.sec.android.easyonehand.EasyOneHandService");
            Intent i = new Intent("com.samsung.action.EASYONEHAND_SERVICE").setComponent(name);
            addHomeExtras(i, swipeDown);
            try {
                startService(i);
            } catch (Exception e) {
                Toast.makeText(context, "Launching one handed mode is not allowed on this device unfortunately!", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, getString(R.string.pref_tool_onehand_enable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Taps one point with a 1 px stroke that starts after 10 ms and lasts 100 ms. The point is 90%
     * down the centre in natural orientation, 90% across at 90 degrees, 10% down at 180 degrees
     * and 15% across at 270 degrees. Example: 1080x2220 at ROTATION_0 taps (540, 1998).
     */
    public void performEdgeTap() {
        Display mDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        mDisplay.getSize(size);
        float width = size.x;
        float height = size.y;

        Path p = new Path();
        int rotation = mDisplay.getRotation();

        switch (rotation) {
            case Surface.ROTATION_0:
                p.moveTo(width / 2, height * 0.9f);
                p.lineTo((width / 2) + 1, (height * 0.9f) + 1);
                break;
            case Surface.ROTATION_90:
                p.moveTo(width * 0.9f, height / 2);
                p.lineTo((width * 0.9f) + 1, (height / 2) + 1);
                break;
            case Surface.ROTATION_180:
                p.moveTo(width / 2, height * 0.1f);
                p.lineTo((width / 2) + 1, (height * 0.1f) + 1);
                break;
            case Surface.ROTATION_270:
                p.moveTo(width * 0.15f, height / 2);
                p.lineTo((width * 0.15f) + 1, (height / 2) + 1);
                break;
        }

        GestureDescription.Builder gestureBuilder = new GestureDescription.Builder();
        gestureBuilder.addStroke(new GestureDescription.StrokeDescription(p, 10, 100));
        GestureDescription g = gestureBuilder.build();
        dispatchGesture(g, new GestureResultCallback() {
            @Override
            public void onCancelled(GestureDescription description) {
                super.onCancelled(description);
            }

            @Override
            public void onCompleted(GestureDescription description) {
                super.onCompleted(description);
            }
        }, null);
    }

    /**
     * Dispatches a gesture and only logs whether it completed or was cancelled.
     */
    public void dispatchGestureLogged(final GestureDescription gesture) {
        dispatchGesture(gesture, new GestureResultCallback() {
            @Override
            public void onCancelled(GestureDescription description) {
                Log.i("Key_event", "onCancelled");
                super.onCancelled(description);
            }

            @Override
            public void onCompleted(GestureDescription description) {
                Log.i("Key_event", "onCompleted " + gesture.toString());
                super.onCompleted(description);
            }
        }, null);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Hands volume keys to handleVolumeKey, returning its answer, only when volume remap is on,
     * the sensor is uncovered and the camera package is not in front. Returning false passes every
     * other key to the system.
     */
    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        if (prefs.getBoolean("prefRemapVolume", false) && !nearSensorCovered && !cameraForeground) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return handleVolumeKey(event);
            }
        }
        return false;
    }

    /**
     * With secure-settings permission, flips the global heads-up setting and shows a toast with
     * the new state; without it nothing happens. A missing setting counts as off, so the first
     * call turns it on.
     */
    public void toggleHeadsUp() {
        if (RemapUtils.hasCallingPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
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
     * Decides single, double, long and double-long presses for the volume keys; returning true
     * keeps the key away from the system. During calls with prefCallDisable set, or when the key
     * is not enabled for this app and lock state, it returns false and the volume changes
     * normally. Actions are read fresh each event: the base keys, then the lock keys, then the
     * per-app keys, each overriding the one before.
     */
    public boolean handleVolumeKey(KeyEvent event) {
        if ((callActive || callRinging) && prefs.getBoolean("prefCallDisable", false)) return false;
        keyName = "VolUp";
        defaultKeyAction = "prefActionVolumeUp";
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            keyName = "VolDown";
            defaultKeyAction = "prefActionVolumeDown";
        }
        singlePressAction = prefs.getString("prefActSinglePress" + keyName, defaultKeyAction);
        doublePressAction = prefs.getString("prefActDoublePress" + keyName, "prefActionDisable");
        longPressAction = prefs.getString("prefActLongPress" + keyName, "prefActionDisable");
        doubleLongPressAction = prefs.getString("prefActDoubleLongPress" + keyName, "prefActionDisable");
        if (isKeyguardLocked()) {
            singlePressAction = prefs.getString("prefActSinglePressLock" + keyName, defaultKeyAction);
            doublePressAction = prefs.getString("prefActDoublePressLock" + keyName, "prefActionDisable");
            longPressAction = prefs.getString("prefActLongPressLock" + keyName, "prefActionDisable");
            doubleLongPressAction = prefs.getString("prefActDoubleLongPressLock" + keyName, "prefActionDisable");
        }
        if (isCustomVolumeEnabled()) {
            // Per-app keys override even on the lock screen, and keyName keeps the suffix so the
            // runnables build matching preference names.
            keyName += "_custom_" + eventPackage;
            singlePressAction = prefs.getString("prefActSinglePress" + keyName, defaultKeyAction);
            doublePressAction = prefs.getString("prefActDoublePress" + keyName, "prefActionDisable");
            longPressAction = prefs.getString("prefActLongPress" + keyName, "prefActionDisable");
            doubleLongPressAction = prefs.getString("prefActDoubleLongPress" + keyName, "prefActionDisable");
        }

        if (!isVolumeKeyEnabled(event.getKeyCode())) {
            return false;
        }

        Runnable localDoubleLongPressRunnable = doubleLongPressRunnable;
        Runnable localLongPressRunnable = longPressRunnable;
        Runnable localSinglePressRunnable = singlePressRunnable;

        int longPressTime = prefs.getInt("seekLongPressTime", 750);
        int doublePressTime = prefs.getInt("seekDoublePressTime", 350);
        // Down: the CPU stays awake long enough for the long-press timer to fire. A down within
        // doublePressTime of the previous down starts the double-long timer if one is configured;
        // otherwise the long timer starts if a long action is set. Removing the queued single
        // press here is what turns two taps into a double press.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            cpuWakeLock.acquire(longPressTime + 150);
            lastEventTime = event.getEventTime();
            mainHandler.removeCallbacks(localSinglePressRunnable);
            if (((lastEventTime - lastDownTime) < doublePressTime) && !doubleLongPressAction.equals("prefActionDisable")) {
                mainHandler.removeCallbacks(localDoubleLongPressRunnable);
                mainHandler.postDelayed(localDoubleLongPressRunnable, longPressTime);
            } else if (!longPressAction.equals("prefActionDisable")) {
                mainHandler.removeCallbacks(localLongPressRunnable);
                mainHandler.postDelayed(localLongPressRunnable, longPressTime);
            }
            lastDownTime = lastEventTime;
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // Up: long timers and volume repeats are cancelled first, so a release before the
            // threshold means no long action runs.
            lastEventTime = event.getEventTime();
            mainHandler.removeCallbacks(localLongPressRunnable);
            mainHandler.removeCallbacks(localDoubleLongPressRunnable);
            mainHandler.removeCallbacks(volumeUpRepeatRunnable);
            mainHandler.removeCallbacks(volumeDownRepeatRunnable);

            // Releasing a long press held well past the threshold undoes peek actions
            if ((lastEventTime - lastDownTime) >= (longPressTime + 1000) &&
                    (longPressPending || doubleLongPressPending) && prefs.getBoolean("prefPeekActions", false)) {
                if (doubleLongPressPending) {
                    longPressAction = doubleLongPressAction;
                }
                if (longPressAction.equals("prefActionFlash")) {
                    setTorchCamera2(false);
                } else if (longPressAction.equals("prefActionFlashStrong")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setTorchCamera2(false);
                    } else {
                        setTorchLegacy(true);
                    }
                } else if (longPressAction.equals("prefActionLast")) {
                    openRecents();
                } else if (longPressAction.equals("prefActionPlay")) {
                    togglePlayPause();
                } else if (longPressAction.equals("prefActionZello")) {
                    sendPttUp();
                } else if (isPeekableAction(longPressAction)) {
                    performGlobalAction(GLOBAL_ACTION_BACK);
                }
                longPressPending = false;
                doubleLongPressPending = false;
                return true;
            }
            longPressPending = false;
            doubleLongPressPending = false;
            // A release after a long press returns false so this up event goes to the system, and
            // lastUpTime is not updated.
            if ((lastEventTime - lastDownTime) >= longPressTime) {
                return false;
            }
            String keyAction;
            // Example with the default of 350: ups at 120 and 400 are 280 ms apart, so the double
            // action runs. With neither double action configured, the single press runs at once;
            // otherwise the single press waits doublePressTime - 40 ms, which is 310 ms, for a
            // down that would cancel it.
            if ((lastEventTime - lastUpTime) < doublePressTime &&
                    !doublePressAction.equals("prefActionDisable")) {
                keyAction = "prefActDoublePress" + keyName;
                if (isKeyguardLocked()) {
                    keyAction = "prefActDoublePressLock" + keyName;
                }
                actionDelay = 0;
                if (isKeyguardLocked() && isAppActionKey(doublePressAction)) {
                    scheduleAction(doublePressAction);
                }
                runAction(doublePressAction, keyAction);
            } else if (doublePressAction.equals("prefActionDisable") &&
                    doubleLongPressAction.equals("prefActionDisable")) {
                keyAction = "prefActSinglePress" + keyName;
                if (isKeyguardLocked()) {
                    keyAction = "prefActSinglePressLock" + keyName;
                }
                actionDelay = 0;
                if (isKeyguardLocked() && isAppActionKey(singlePressAction)) {
                    scheduleAction(singlePressAction);
                }
                runAction(singlePressAction, keyAction);
            } else {
                mainHandler.postDelayed(localSinglePressRunnable, doublePressTime - 40);
            }
            lastUpTime = lastEventTime;
        }
        return true;
    }

    @Override
    public void onInterrupt() {

    }

    /**
     * Any filter other than ALL returns to ALL with a 180 ms buzz. From ALL, the prefDndMode value
     * picks the new filter, "1" for none, "2" for alarms and anything else for priority, with a
     * double buzz. Without policy access, the settings open along with a toast.
     */
    public void toggleDoNotDisturb() {
        if (notificationManager.isNotificationPolicyAccessGranted()) {
            if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                if (vibrator != null) vibrator.vibrate(180);
            } else {
                String dndSetting = prefs.getString("prefDndMode", "3");
                int newFilter = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
                if (dndSetting.equals("1")) newFilter = NotificationManager.INTERRUPTION_FILTER_NONE;
                else if (dndSetting.equals("2")) newFilter = NotificationManager.INTERRUPTION_FILTER_ALARMS;
                else if (dndSetting.equals("3")) newFilter = NotificationManager.INTERRUPTION_FILTER_PRIORITY;

                long[] pattern = {0, 70, 170, 70};
                if (vibrator != null) vibrator.vibrate(pattern, -1);
                notificationManager.setInterruptionFilter(newFilter);
            }
        } else {
            Toast.makeText(context, getString(R.string.pref_accnoti), Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Reaches normal ringing by setting silent first; a SecurityException is handled as in
     * setRingerVibrate.
     */
    private void setRingerSound() {
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } catch (SecurityException e) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                Toast.makeText(context, getString(R.string.pref_accnoti), Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Per-app switch for handleBixbyEvent and handleBixbyKey, read fresh on every call so it
     * follows eventPackage.
     */
    public boolean isCustomBixbyEnabled() {
        return prefs.getBoolean("bixbi_custom_" + eventPackage, false);
    }

    /**
     * Per-app switch for the volume keys, keyed on eventPackage the same way.
     */
    public boolean isCustomVolumeEnabled() {
        return prefs.getBoolean("volume_custom_" + eventPackage, false);
    }

    /**
     * Fetches the services and preferences that nearly every other method uses, so it must run
     * before any key or event handling. It ends by starting the keyguard watch when needed,
     * setting the key mode and starting the log reader.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        context = this;
        cameraManager.registerTorchCallback(torchCallback, null);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        prefsEditor = prefs.edit();
        prefs.getBoolean("prefMethodBlock", true);
        usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquiring this lock brightens and wakes the display, and ON_AFTER_RELEASE keeps the
        // display on briefly after the lock is released.
        this.screenWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "com.talvovex.bxactions:wake");
        this.screenWakeLock.setReferenceCounted(false);
        this.cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.talvovex.bxactions:cpu");
        this.cpuWakeLock.setReferenceCounted(false);
        Display mDisplay = windowManager.getDefaultDisplay();
        Point size = new Point();
        mDisplay.getSize(size);
        screenMinSize = size.x;
        screenMaxSize = size.y;
        if (screenMinSize > screenMaxSize) {
            screenMinSize = size.y;
            screenMaxSize = size.x;
        }

        // Derived once here and kept current by onSharedPreferenceChanged: 350 + 200 = 550 ms with
        // the default.
        doublePressWindow = prefs.getInt("seekDoublePressTime", 350) + 200;
        screenReceiver = new SystemEventReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction("com.sec.android.app.camera.ACTION_CAMERA_START");
        intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        intentFilter.addAction("com.talvovex.bxactions.singlepress");
        // Package updates carry a package: URI and match only a filter with that scheme, which the
        // actions above, carrying no data, would no longer match.
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addDataScheme("package");

        // Registration failures are swallowed, and the service then runs without screen, unlock
        // and call tracking.
        try {
            this.registerReceiver(this.screenReceiver, intentFilter);
            this.registerReceiver(this.screenReceiver, packageFilter);
        } catch (Exception e) {
        }
        prefs.getInt("seekLongPressTime", 750);
        Intent findLauncher = new Intent(Intent.ACTION_MAIN);
        findLauncher.addCategory(Intent.CATEGORY_HOME);
        // With several launchers and no default, resolveActivity returns the system chooser, whose
        // package is "android". That case and a null result both keep the fallback name.
        ResolveInfo defaultLauncher = getPackageManager().resolveActivity(findLauncher, 0);
        launcherPackage = "com.android.launcher";
        if (defaultLauncher != null && defaultLauncher.activityInfo != null && !defaultLauncher.activityInfo.packageName.equals("android")) {
            launcherPackage = defaultLauncher.activityInfo.packageName;
        }

        homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Broadcast that dismisses system dialogs and panels, with the reason extra set to
        // recentapps.
        closeDialogsIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        closeDialogsIntent.putExtra("reason", "recentapps");

        int statusBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        Path edgeSwipe = new Path();
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            edgeSwipe.moveTo(0.0f, statusBarHeight);
            edgeSwipe.lineTo(400.0f, statusBarHeight);
        } else {
            edgeSwipe.moveTo(400.0f, statusBarHeight);
            edgeSwipe.lineTo(0.0f, statusBarHeight);
        }
        GestureDescription.Builder edgeSwipeGesture = new GestureDescription.Builder();
        edgeSwipeGesture.addStroke(new GestureDescription.StrokeDescription(edgeSwipe, 0, 1L));
        edgeSwipeGesture.build();

        updatePocketSensor();
        // The watch thread runs only for the hybrid service with spagePackage installed, and only
        // when remap permissions are missing or version 2000 holds.
        if (isHybridService() && RemapUtils.isSpageInstalled(this) && (!RemapUtils.hasRemapPermissions(this) || RemapUtils.isBixbyVersion2000(context))) {
            keyguardWatchRunning = true;
            Thread thread = new Thread(keyguardWatchRunnable);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
        if (RemapUtils.hasRemapPermissions(context)) {
            RemapUtils.enableInputMethod(context);
        }
        updateKeyMode();
        startLogcatThread();

        initDefaults();
    }

    /**
     * Launches home, closes system dialogs and then presses back.
     */
    public void goHome() {
        try {
            launchIntent(homeIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendBroadcast(closeDialogsIntent);
        performGlobalAction(GLOBAL_ACTION_BACK);
    }

    /**
     * Returns false, which lets single presses run, when either preference is set or when
     * PackageManager reports spagePackage disabled. Otherwise it returns true exactly when
     * spagePackage is installed. An unknown package makes getApplicationEnabledSetting throw, and
     * getApplicationInfo then fails too, giving false.
     */
    public boolean isBixbyDisabled() {
        if (prefs.getBoolean("canButtonDisabled", false) || prefs.getBoolean("prefBixbyIsDisabled", false)) return false;
        try {
            int bixbyState = getPackageManager().getApplicationEnabledSetting(RemapUtils.spagePackage);
            if (bixbyState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER ||
                    bixbyState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED ||
                    bixbyState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                return false;
            }
        } catch (IllegalArgumentException e) {
        }
        ApplicationInfo ai = null;
        try {
            ai = getPackageManager().getApplicationInfo(RemapUtils.spagePackage, 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return (ai != null);
    }

    /**
     * Actions that also get AppSecure started on the lock screen, through scheduleAction or
     * launchSecureApp.
     */
    public boolean isAppActionKey(String action) {
        return (action.equals("prefActionApp") || action.equals("prefActionAssist") || action.equals("prefActionDialer"));
    }

    /**
     * When unlocked with per-app volume settings on, the per-app switches decide; otherwise the
     * global unlock or lock switch for that key decides. Per-app switches are not used on the lock
     * screen. Keys other than volume up and down give false.
     */
    public boolean isVolumeKeyEnabled(int keyCode) {
        String prefVolumeUp = "prefVolUpUnlock_custom_" + eventPackage + "Enabled";
        String prefVolumeDown = "prefVolDownUnlock_custom_" + eventPackage + "Enabled";
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && !isKeyguardLocked() && isCustomVolumeEnabled()) {
            return prefs.getBoolean(prefVolumeUp, false);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && !isKeyguardLocked() && isCustomVolumeEnabled()) {
            return prefs.getBoolean(prefVolumeDown, false);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && !isKeyguardLocked() && prefs.getBoolean("prefVolDownUnlockEnabled", false)) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && isKeyguardLocked() && prefs.getBoolean("prefVolDownLockEnabled", false)) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && !isKeyguardLocked() && prefs.getBoolean("prefVolUpUnlockEnabled", false)) {
            return true;
        }
        return (keyCode == KeyEvent.KEYCODE_VOLUME_UP && isKeyguardLocked() && prefs.getBoolean("prefVolUpLockEnabled", false));
    }

    /**
     * When isBixby2Installed holds, any package containing bixbyPackage matches, including the
     * ".overlay" name from getCurrentPackageName. Otherwise only an exact spagePackage matches.
     */
    public boolean isBixbyPackage(String packageName) {
        if (isBixby2Installed()) {
            return packageName.contains(RemapUtils.bixbyPackage);
        } else {
            return packageName.equals(RemapUtils.spagePackage);
        }
    }

    /**
     * True when at least one volume key is enabled for the current lock state and app, by the same
     * rules as isVolumeKeyEnabled. updateServiceInfo requests key filtering only while this holds.
     */
    public boolean isVolumeRemapActive() {
        String prefVolumeUp = "prefVolUpUnlock_custom_" + eventPackage + "Enabled";
        String prefVolumeDown = "prefVolDownUnlock_custom_" + eventPackage + "Enabled";
        if (!isKeyguardLocked() && isCustomVolumeEnabled()) {
            return prefs.getBoolean(prefVolumeUp, false) || prefs.getBoolean(prefVolumeDown, false);
        }
        if (!isKeyguardLocked() &&
                (prefs.getBoolean("prefVolDownUnlockEnabled", false) ||
                        prefs.getBoolean("prefVolUpUnlockEnabled", false))) {
            return true;
        }
        return isKeyguardLocked() &&
                (prefs.getBoolean("prefVolDownLockEnabled", false) ||
                        prefs.getBoolean("prefVolUpLockEnabled", false));
    }

    /**
     * 1 raises and 0 lowers the stream the system chooses, always showing the volume panel; any
     * other value does nothing.
     */
    public void adjustVolume(int directionValue, boolean playSound) {
        int volumeFlags = AudioManager.FLAG_SHOW_UI;
        if (playSound) {
            volumeFlags |= AudioManager.FLAG_PLAY_SOUND;
        }

        if (directionValue == 1) {
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE, volumeFlags);
        } else if (directionValue == 0) {
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER, volumeFlags);
        }
    }

    /**
     * Only the first controller with a playback state is chosen, not necessarily one that is
     * playing. A null list element is skipped in the first loop but can still be returned by the
     * fallback.
     */
    private MediaController pickActiveController(List<MediaController> activeSessions) {
        // prefer the first controller that reports a playback state
        for (int i = 0; i < activeSessions.size(); i++) {
            MediaController controller = activeSessions.get(i);
            if (controller != null && controller.getPlaybackState() != null) {
                Log.i("meditest", "getActiveController " + controller.getPlaybackState().getState());
                return controller;
            }
        }
        // otherwise just return the first controller if it exists
        if (activeSessions.size() > 0) {
            return activeSessions.get(0);
        }
        return null;
    }

    /**
     * Press logic for the key events the log reader sends, with timestamps from elapsedRealtime.
     * It mirrors handleVolumeKey, with these differences: the long-press timer starts on every
     * down, the custom runnables reread their actions when they fire, and actionSuffix stays set
     * for them. A double press also runs bixbyDoublePressAction even when it is prefActionDisable,
     * which runAction then ignores.
     */
    public void handleBixbyKey(int keyState) {
        if (nearSensorCovered || !prefs.getBoolean("prefRemapBixby", false)) return;
        if (callActive && prefs.getBoolean("prefCallDisable", false)) return;
        if (callRinging && !prefs.getBoolean("prefAcceptCall", false) && prefs.getBoolean("prefCallDisable", false)) return;
        String bixbyKeyAction = prefs.getString("prefAct", "prefActionAssistExtra");
        String bixbyDoublePressAction = prefs.getString("prefActDoublePress", "prefActionDisable");
        String bixbyLongPressAction = prefs.getString("prefActLongPress", "prefActionDisable");
        String bixbyDoubleLongPressAction = prefs.getString("prefActDoubleLongPress", "prefActionDisable");

        if (isKeyguardLocked()) {
            if (isLockActionEnabled()) {
                bixbyKeyAction = prefs.getString("prefActLock", "prefActionDisable");
            }
            bixbyDoublePressAction = prefs.getString("prefActDoublePressLock", "prefActionDisable");
            bixbyLongPressAction = prefs.getString("prefActLongPressLock", "prefActionDisable");
            bixbyDoubleLongPressAction = prefs.getString("prefActDoubleLongPressLock", "prefActionDisable");
        }
        actionSuffix = "";
        if (isCustomBixbyEnabled()) {
            actionSuffix = "_custom_" + eventPackage;
            bixbyKeyAction = prefs.getString("prefAct" + actionSuffix, "prefActionDisable");
            bixbyDoublePressAction = prefs.getString("prefActDoublePress" + actionSuffix, "prefActionDisable");
            bixbyLongPressAction = prefs.getString("prefActLongPress" + actionSuffix, "prefActionDisable");
            bixbyDoubleLongPressAction = prefs.getString("prefActDoubleLongPress" + actionSuffix, "prefActionDisable");
        }

        Runnable localDoubleLongPressRunnable = customDoubleLongPressRunnable;
        Runnable localLongPressRunnable = customLongPressRunnable;
        Runnable localSinglePressRunnable = customSinglePressRunnable;

        int longPressTime = prefs.getInt("seekLongPressTime", 750);
        int doublePressTime = prefs.getInt("seekDoublePressTime", 350);
        String keyAction;
        if (keyState == DOWN) {
            lastEventTime = SystemClock.elapsedRealtime();
            mainHandler.removeCallbacks(localSinglePressRunnable);
            mainHandler.removeCallbacks(bixbyLaunchRunnable);
            bixbyDisablePending = false;

            if (((lastEventTime - lastDownTime) < doublePressTime) &&
                    !bixbyDoubleLongPressAction.equals("prefActionDisable")) {
                mainHandler.removeCallbacks(localDoubleLongPressRunnable);
                mainHandler.postDelayed(localDoubleLongPressRunnable, longPressTime);
            } else {
                mainHandler.removeCallbacks(localLongPressRunnable);
                mainHandler.postDelayed(localLongPressRunnable, longPressTime);
            }
            lastDownTime = lastEventTime;
        } else if (keyState == UP) {
            lastEventTime = SystemClock.elapsedRealtime() + 1L;

            mainHandler.removeCallbacks(localLongPressRunnable);
            mainHandler.removeCallbacks(localDoubleLongPressRunnable);
            mainHandler.removeCallbacks(volumeUpRepeatRunnable);
            mainHandler.removeCallbacks(volumeDownRepeatRunnable);

            // Releasing a long press held well past the threshold undoes peek actions
            if ((lastEventTime - lastDownTime) >= (longPressTime + 1000) &&
                    (longPressPending || doubleLongPressPending) && prefs.getBoolean("prefPeekActions", false)) {
                if (doubleLongPressPending) {
                    bixbyLongPressAction = bixbyDoubleLongPressAction;
                }
                if (bixbyLongPressAction.equals("prefActionFlash")) {
                    setTorchCamera2(false);
                } else if (bixbyLongPressAction.equals("prefActionFlashStrong")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setTorchCamera2(false);
                    } else {
                        setTorchLegacy(true);
                    }
                } else if (bixbyLongPressAction.equals("prefActionLast")) {
                    openRecents();
                } else if (bixbyLongPressAction.equals("prefActionPlay")) {
                    togglePlayPause();
                } else if (bixbyLongPressAction.equals("prefActionZello")) {
                    sendPttUp();
                } else if (isPeekableAction(bixbyLongPressAction)) {
                    performGlobalAction(GLOBAL_ACTION_BACK);
                }
                longPressPending = false;
                doubleLongPressPending = false;
                return;
            }
            longPressPending = false;
            doubleLongPressPending = false;

            // If the key is held longer than long press amount, do nothing
            if ((lastEventTime - lastDownTime) >= longPressTime) {
                return;
            }
            // A release long after the previous one, when the last window was not a bixbyPackage
            // window, starts the 750 ms disable check.
            if ((lastEventTime - lastUpTime) > doublePressTime && !isBixbyPackage(lastPackage)) {
                bixbyDisablePending = true;
                mainHandler.postDelayed(disableBixbyRunnable, 750);
            }
            // Example with the default of 350: ups at 1000 and 1250 give 250 < 350, so the double
            // action runs. An up at 1400 after one at 1000 instead waits 310 ms for the single
            // action, or runs it at once when neither double action is configured.
            if ((lastEventTime - lastUpTime) < doublePressTime) {
                keyAction = "prefActDoublePress" + actionSuffix;
                if (isKeyguardLocked()) {
                    keyAction = "prefActDoublePressLock" + actionSuffix;
                }
                actionDelay = 0;
                if (isKeyguardLocked() && isAppActionKey(bixbyDoublePressAction)) {
                    scheduleAction(bixbyDoublePressAction);
                }
                runAction(bixbyDoublePressAction, keyAction);
            } else if (bixbyDoublePressAction.equals("prefActionDisable") &&
                    bixbyDoubleLongPressAction.equals("prefActionDisable")) {
                keyAction = "prefAct" + actionSuffix;
                if (isKeyguardLocked() && isLockActionEnabled()) {
                    keyAction = "prefActLock" + actionSuffix;
                }
                // The immediate single press runs only while isBixbyDisabled reports false.
                if (!isBixbyDisabled()) {
                    actionDelay = 0;
                    if (isKeyguardLocked() && isAppActionKey(bixbyKeyAction)) {
                        scheduleAction(bixbyKeyAction);
                    }
                    runAction(bixbyKeyAction, keyAction);
                }
            } else {
                // Single press waits until a second press can no longer follow
                mainHandler.postDelayed(localSinglePressRunnable, doublePressTime - 40);
            }
            lastUpTime = lastEventTime;
        }
    }

    /**
     * Short-press variant the reader uses in its locked log modes. It has no long-press timers,
     * and a release 500 ms or more after the down does nothing. Double and single presses follow
     * the same rules as handleBixbyKey. doubleLongPressPending is cleared on every up.
     */
    public void handleBixbyKeyAlt(int keyState) {
        if (nearSensorCovered || !prefs.getBoolean("prefRemapBixby", false)) return;
        if (callActive && prefs.getBoolean("prefCallDisable", false)) return;
        if (callRinging && !prefs.getBoolean("prefAcceptCall", false) && prefs.getBoolean("prefCallDisable", false)) return;
        String bixbyKeyAction = prefs.getString("prefAct", "prefActionAssistExtra");
        String bixbyDoublePressAction = prefs.getString("prefActDoublePress", "prefActionDisable");
        prefs.getString("prefActLongPress", "prefActionDisable");
        String bixbyDoubleLongPressAction = prefs.getString("prefActDoubleLongPress", "prefActionDisable");

        if (isKeyguardLocked()) {
            if (isLockActionEnabled()) {
                bixbyKeyAction = prefs.getString("prefActLock", "prefActionDisable");
            }
            bixbyDoublePressAction = prefs.getString("prefActDoublePressLock", "prefActionDisable");
            prefs.getString("prefActLongPressLock", "prefActionDisable");
            bixbyDoubleLongPressAction = prefs.getString("prefActDoubleLongPressLock", "prefActionDisable");
        }
        actionSuffix = "";
        if (isCustomBixbyEnabled()) {
            actionSuffix = "_custom_" + eventPackage;
            bixbyKeyAction = prefs.getString("prefAct" + actionSuffix, "prefActionDisable");
            bixbyDoublePressAction = prefs.getString("prefActDoublePress" + actionSuffix, "prefActionDisable");
            prefs.getString("prefActLongPress" + actionSuffix, "prefActionDisable");
            bixbyDoubleLongPressAction = prefs.getString("prefActDoubleLongPress" + actionSuffix, "prefActionDisable");
        }

        Runnable localSinglePressRunnable = customSinglePressRunnable;
        int doublePressTime = prefs.getInt("seekDoublePressTime", 350);
        String keyAction;
        if (keyState == DOWN) {
            lastEventTime = SystemClock.elapsedRealtime();
            mainHandler.removeCallbacks(localSinglePressRunnable);
            mainHandler.removeCallbacks(bixbyLaunchRunnable);
            lastDownTime = lastEventTime;
        } else if (keyState == UP) {
            long now = SystemClock.elapsedRealtime();
            lastEventTime = now;
            doubleLongPressPending = false;
            if (now - lastDownTime >= 500) {
                return;
            }
            if (now - lastUpTime < doublePressTime) {
                keyAction = "prefActDoublePress" + actionSuffix;
                if (isKeyguardLocked()) {
                    keyAction = "prefActDoublePressLock" + actionSuffix;
                }
                actionDelay = 0;
                if (isKeyguardLocked() && isAppActionKey(bixbyDoublePressAction)) {
                    scheduleAction(bixbyDoublePressAction);
                }
                runAction(bixbyDoublePressAction, keyAction);
            } else if (bixbyDoublePressAction.equals("prefActionDisable") &&
                    bixbyDoubleLongPressAction.equals("prefActionDisable")) {
                keyAction = "prefAct" + actionSuffix;
                if (isKeyguardLocked() && isLockActionEnabled()) {
                    keyAction = "prefActLock" + actionSuffix;
                }
                if (!isBixbyDisabled()) {
                    actionDelay = 0;
                    if (isKeyguardLocked() && isAppActionKey(bixbyKeyAction)) {
                        scheduleAction(bixbyKeyAction);
                    }
                    runAction(bixbyKeyAction, keyAction);
                }
            } else {
                mainHandler.postDelayed(localSinglePressRunnable, doublePressTime - 40);
            }
            lastUpTime = lastEventTime;
        }
    }

    /**
     * Brings back the activity that usage stats last saw in front. If that fails, its launch
     * intent is tried, and if there is none or it fails too, home.
     */
    public void launchLastApp() {
        try {
            Intent lastActivity = new Intent();
            lastActivity.setComponent(new ComponentName(currentPackage, currentClass));
            lastActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            // launchIntent returning false becomes an exception so the launch-intent fallback
            // runs. A null launch intent throws as well and ends at goHome.
            if (!launchIntent(lastActivity)) throw new ActivityNotFoundException();
        } catch (Exception e) {
            try {
                Intent intent = getPackageManager().getLaunchIntentForPackage(currentPackage);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                if (!launchIntent(intent)) throw new ActivityNotFoundException();
            } catch (Exception e1) {
                goHome();
            }
        }
    }

    /**
     * Opens recents and presses it again 200 ms later. On Android, a second recents press while
     * the list is open switches to the previously used app.
     */
    public void openRecents() {
        performGlobalAction(GLOBAL_ACTION_RECENTS);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                performGlobalAction(GLOBAL_ACTION_RECENTS);
            }
        }, 200);
    }

    public void dialNumber() {
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        launchIntent(dialIntent);
    }

    /**
     * Forgets the notifyKey flags so the next tag-based check may send its own event.
     */
    public void resetBixbyFlags() {
        bixbyDownPending = false;
        bixbyUpPending = false;
    }

    /**
     * Rereads timing and service setup when related settings change. Turning remap on or off
     * resets bixbyEventTag, so the reader has to learn the tag again.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if (key.equals("prefRemapBixby")) {
            bixbyEventTag = "=";
        } else if (key.equals("seekDoublePressTime")) {
            doublePressWindow = prefs.getInt("seekDoublePressTime", 350) + 200;
        }
        // The volume switches change which keys need filtering, so the service info is updated.
        if (key.equals("prefRemapVolume") || key.equals("prefVolDownUnlockEnabled")
                || key.equals("prefVolUpUnlockEnabled") || key.equals("prefVolDownLockEnabled")
                || key.equals("prefVolUpLockEnabled")) {
            updateServiceInfo();
        } else if (key.equals("prefBlockModePerformance") || key.equals("prefBlockModeComfort")
                || key.equals("prefRemapBixbyVVVV") || key.equals("prefBlockModeVolumeVVVV")) {
            if ((!isHybridService() || prefs.getBoolean("prefRemapBixby", false)) && isVolumeService()) {
                prefs.getBoolean("prefBlockModeVolume", false);
            }
        } else if (key.equals("prefCompatTest")) {
            updateServiceInfo();
        } else if (key.equals("seekLongPressTime")) {
            prefs.getInt("seekLongPressTime", 750);
        } else if (isHybridService() && key.equals("prefRemapBixby")) {
            if (prefs.getBoolean("prefRemapBixby", false)) {
                updateKeyMode();
            }
        } else if (key.equals("prefPocketDisable")) {
            updatePocketSensor();
        } else if (key.equals("controlPermissionChanged")) {
            startLogcatThread();
        }
    }

    /**
     * Records which service connected, using a synchronous commit, so launchAssistOrHome can read
     * prefBlockModeHybrid; then applies the event and key setup.
     */
    @Override
    public void onServiceConnected() {
        if (debugLogging) Log.i("Notif added", "onServiceConnected");
        if (!isVolumeService()) {
            prefsEditor.putBoolean("prefBlockModeHybrid", isHybridService());
        } else {
            prefsEditor.putBoolean("prefBlockModeVolume", isVolumeService());
        }
        prefsEditor.commit();
        updateServiceInfo();
    }

    public void initDefaults() {
    }

    /**
     * Clearing logcatRunning before the interrupt stops stopLogcat from restarting the reader.
     * Clearing keyguardWatchRunning ends the watch loop after its current sleep. After that, the
     * listeners, receiver, sensor, torch callback and overlay are released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        keyguardWatchRunning = false;
        logcatRunning = false;
        if (logcatThread != null) {
            try {
                logcatThread.interrupt();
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
        unregisterReceiver(screenReceiver);
        unregisterProximity();
        if (cameraManager != null) cameraManager.unregisterTorchCallback(torchCallback);
        if (overlayView != null && overlayView.isAttachedToWindow()) windowManager.removeView(overlayView);
    }
}
