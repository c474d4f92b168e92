/*
 * Turns presses of a hardware key, and optionally the volume keys, into configurable actions such
 * as launching apps, toggling the torch, changing ringer or Do Not Disturb mode, or sending global
 * actions. Presses arrive three ways: as lines read from a filtered logcat stream, as
 * accessibility window events naming the trigger package bixbyPackage, or as filtered key events
 * in onKeyEvent. handlePressCount and onKeyEvent sort presses into single, double, long and
 * double-long using timing fields they share, then pass an action name and its preference key
 * prefix to runAction. runAction dispatches on the main handler after dispatchDelay. The running
 * subclass, checked by class name, picks the block mode that shapes updateServiceInfo and how the
 * trigger screen is left.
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
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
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

/**
 * Also listens to shared preferences, so mode flags, timings and filters can change while it runs,
 * and to the proximity sensor for pocket detection. The four modes are told apart only by
 * comparing getClass names in the is*Service methods.
 */
public class GestureServiceActionsPerform extends AccessibilityService implements
        SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {

	private static final int apiLevel = Build.VERSION.SDK_INT;
	/**
	 * Taken from the package of SettingsMode rather than from the running context, so it is the
	 * same in every subclass.
	 */
	public static final String appPackage = SettingsMode.class.getPackage().getName();
	public static final String proPackage = appPackage + ".pro";

	StateReceiver screenReceiver;
	/**
	 * Filled in onCreate from the default display size with the two sides sorted; for a 2220 by
	 * 1080 report, screenShortSide is 1080 and screenLongSide is 2220 whichever way the screen was
	 * turned at start.
	 */
	int screenShortSide;
	int screenLongSide;
	LayoutParams overlayParams;
	KeyguardManager keyguardManager;
	Process logProcess;
	InputStream logStream;
	Scanner logScanner;
	SharedPreferences prefs;
	Sensor proximitySensor;
	Thread logThread;
	GestureDescription swipeGesture;
	String launcherPackage;
	Intent homeIntent;
	Intent closeDialogsIntent;
	UsageStatsManager usageStats;
	/**
	 * Created while the service is constructed, so it is bound to the main looper; work handed
	 * over from the poller and log threads is posted here and runs on the main thread.
	 */
	final Handler handler = new Handler();
	AudioManager audioManager;
	TelephonyManager telephonyManager;
	Boolean logEnabled = true;
	NotificationManager notificationManager;
	/**
	 * Set only by onSensorChanged while prefPocketDisable is on. While true, runAction,
	 * handlePressCount, onKeyEvent and the non-volume event path do nothing; the USER_PRESENT
	 * broadcast clears it.
	 */
	public boolean pocketNear = false;
	/**
	 * Raised after a lone release of the trigger key. If the trigger package shows up in a window
	 * change before bixbyReset runs 750 ms later, the flag is dropped and prefBixbyIsDisabled is
	 * stored false; otherwise bixbyReset stores it true.
	 */
	boolean bixbyPending = false;
	public boolean cameraForeground = false;
	PowerManager.WakeLock screenWakeLock;
	PowerManager.WakeLock partialWakeLock;
	Vibrator vibrator;
	CameraManager cameraManager;
	SensorManager sensorManager;
	SharedPreferences.Editor prefsEditor;
	private Camera camera;
	WindowManager windowManager;
	Context appContext;
	/**
	 * VolUp or VolDown, chosen by onKeyEvent; the volume runnables append it to their preference
	 * key prefix, so a fired action reads the settings of the key pressed last.
	 */
	String keySuffix = "";
	boolean assistPending = false;
	boolean assistExtraPending = false;
	boolean screenLocked = false;
	boolean interactive = false;
	/**
	 * Reloaded from seekLongPressTime by onCreate and by the preference listener; the press
	 * handlers still read that preference themselves on every event.
	 */
	int longPressMs = 800;
	int counter = 0;
	public boolean inCall = false;
	public boolean acceptCall = false;
	/**
	 * Set when a long or double-long action fires. A release held at least LONG_PRESS_DURATION
	 * plus 1000 ms while one of these is set can undo that action when prefPeekActions is on.
	 */
	boolean longPressPeek = false;
	boolean doubleLongPressPeek = false;
	String defaultVolumeAction = "";
	boolean keyguardWatching = false;
	boolean appWatching = false;
	boolean logWatching = false;
	boolean screenOn = true;
	/**
	 * Open for 1000 ms after the trigger fires while the camera is in front; a camera start
	 * broadcast in that window schedules tapCameraShutter.
	 */
	boolean cameraShutterPending = false;
	boolean torchOn = false;
	ImageView overlayView = null;
	/**
	 * Read by runAction at the moment it posts, so callers set it first: key presses use 0,
	 * onForegroundPackage uses 150, 300 or 1000 depending on lock state and action.
	 */
	int dispatchDelay = 150;
	String bixbyPackage = "com.samsung.android.app.spage";
	long lastTime = 0;
	boolean debounceReady = true;
	boolean pendingFlag = false;
	/**
	 * Shared by onKeyEvent and handlePressCount: lastPressTime is the previous key down,
	 * lastReleaseTime the previous short release, and currentPressTime the event being handled.
	 */
	long lastPressTime = 0;
	long currentPressTime = 0;
	long lastReleaseTime = 0;
	String pendingPackage = "";
	boolean ignoredFlag = false;
	/**
	 * Package that was in front when fullscreen was turned on for the current app only. Empty
	 * means fullscreen stays on everywhere; clearImmersiveMode turns it off once a different
	 * package is in front.
	 */
	String immersiveRestorePackage = "";
	boolean methodBlockEnabled = true;
	/**
	 * The app last judged to be in front, written by updateForegroundApp, onForegroundPackage and
	 * the screen broadcasts; the toggle, fullscreen and notification-swipe paths compare against
	 * it.
	 */
	String foregroundPackage = "";
	String foregroundClass = "";
	String currentPackage = "";
	String previousPackage = "";
	String lastForeground = "";
	String lastSeenPackage = "";
	/**
	 * Logcat lines are matched by substring, so a key down is any line containing pressLogPrefix
	 * followed by downActionSuffix, and a key up one containing releaseLogPrefix followed by
	 * upActionSuffix.
	 */
	String releaseLogPrefix = "keyCode : 1082";
	String downActionSuffix = ", keyAction : 0";
	String pressLogPrefix = "keyCode : 1082";
	String upActionSuffix = ", keyAction : 1";
	/**
	 * Resolved by onKeyEvent for the pressed volume key and current lock state; the volume
	 * runnables read these fields when their timers fire.
	 */
	String singlePressAction;
	String doublePressAction;
	String longPressAction;
	String doubleLongPressAction;

	/**
	 * Reopens onForegroundPackage 180 ms after it last ran, so a burst of window events for one
	 * press triggers only once.
	 */
	Runnable resetDebounce = new Runnable() {
		@Override
		public void run() {
			debounceReady = true;
		}
	};

	Runnable clearShutter = new Runnable() {
		@Override
		public void run() {
			cameraShutterPending = false;
		}
	};

	/**
	 * Polling loop run on its own minimum-priority thread. Every 250 ms while unlocked, or every
	 * 2000 ms while the keyguard is up, it posts updateForegroundApp so the usage query and field
	 * writes happen on the main thread. It stops once keyguardWatching goes false; an interrupt is
	 * only logged and the loop carries on.
	 */
	Runnable keyguardWatcher = new Runnable() {
		@Override
		public void run() {
			while (keyguardWatching) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateForegroundApp();
					}
				});
				try {
					if (!keyguardManager.inKeyguardRestrictedInputMode())
						Thread.sleep(250);
					else Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Samples the active window's package every 15 ms and calls onForegroundPackage when it
	 * changes to bixbyPackage; lastForeground keeps repeated samples of the same package from
	 * firing again.
	 */
	Runnable appWatcher = new Runnable() {
		@Override
		public void run() {
            while (appWatching) {
				String current = getActivePackage();
                if (current != null && !current.equals(lastForeground)) {
                    lastForeground = current;
					if (current.equals(bixbyPackage)) {
						onForegroundPackage(current);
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

	/**
	 * Runs on logThread. It clears the log buffer first so old key lines are not replayed, then
	 * streams logcat filtered to the ExternalKeyBox tag and posts handlePressCount with
	 * ACTION_DOWN or ACTION_UP for each matching line. The loop ends when the stream ends or when
	 * logWatching is false at the next line; the finally block then calls stopLogReader, which
	 * starts a new reader if logWatching is still true.
	 */
	Runnable logReader = new Runnable() {
		@Override
		public void run() {
			try {
				Runtime.getRuntime().exec("logcat -c");
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Get logcat
			logProcess = null;
			try {
				logProcess = new ProcessBuilder()
					.command("logcat", "-s", "ExternalKeyBox")
					.redirectErrorStream(true)
					.start();
				logStream = logProcess.getInputStream();
				logScanner = new Scanner(logStream);
				while (logScanner.hasNextLine() && logWatching) {
					String data = logScanner.nextLine();
					// The key was pressed
					if (data.contains(pressLogPrefix + downActionSuffix)) {
						// Keeps the CPU running for 3 seconds so the posted press and any
						// long-press timer can run with the screen off.
						partialWakeLock.acquire(3000);
						handler.post(new Runnable() {
							@Override
							public void run() {
						   	handlePressCount(KeyEvent.ACTION_DOWN);
							}
						});
					// The key was released
					} else if (data.contains(releaseLogPrefix + upActionSuffix)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
						   	handlePressCount(KeyEvent.ACTION_UP);
							}
						});
					}
				}
			} catch (IOException e) {
				Log.i("Key_event", "IOException");
			} finally {
				Log.i("Key_event", "killed observ: ");
				stopLogReader();
			}
		}
	};

	/**
	 * Raises volume one step with no sound, then reposts itself every 50 ms until a release
	 * removes it. It starts 200 ms after a prefActionVolumeUp long press fires, so a 750 ms hold
	 * first steps at 950 ms and then 20 times a second.
	 */
	Runnable volumeUpRepeater = new Runnable() {
		@Override
		public void run() {
			adjustVolume(1, false);
			// Removing before reposting keeps at most one copy queued.
			handler.removeCallbacks(volumeUpRepeater);
			handler.postDelayed(volumeUpRepeater, 50);
		}
	};

	Runnable volumeDownRepeater = new Runnable() {
		@Override
		public void run() {
			adjustVolume(0, false);
			handler.removeCallbacks(volumeDownRepeater);
			handler.postDelayed(volumeDownRepeater, 50);
		}
	};

	// klik action runnables
	Runnable volumeLongPress = new Runnable() {
		@Override
		public void run() {
			String klik = "prefActLongPress" + keySuffix;
			if (isKeyguardLocked()) klik = "prefActLongPressLock" + keySuffix;
			dispatchDelay = 0;
			// Launch-type actions on a locked device also schedule AppSecure through
			// delayedSecureLaunch, alongside the action itself.
			if (isKeyguardLocked() && needsLockDelay(longPressAction)) {
				delayedSecureLaunch(longPressAction);
			}
			runAction(longPressAction, klik);
			longPressPeek = true;
			if (longPressAction.equals("prefActionVolumeDown")) {
				handler.removeCallbacks(volumeDownRepeater);
				handler.postDelayed(volumeDownRepeater, 200);
			} else if (longPressAction.equals("prefActionVolumeUp")) {
				handler.removeCallbacks(volumeUpRepeater);
				handler.postDelayed(volumeUpRepeater, 200);
			}
			// Short vibration tells the user the hold was recognised.
			if (vibrator != null) vibrator.vibrate(25);
		}
	};

	/**
	 * Same as volumeLongPress, for a hold that began within the double-press window after the
	 * previous key down.
	 */
	Runnable volumeDoubleLongPress = new Runnable() {
		@Override
		public void run() {
			String klik = "prefActDoubleLongPress" + keySuffix;
			if (isKeyguardLocked()) klik = "prefActDoubleLongPressLock" + keySuffix;
			dispatchDelay = 0;
			if (isKeyguardLocked() && needsLockDelay(doubleLongPressAction)) {
				delayedSecureLaunch(doubleLongPressAction);
			}
			runAction(doubleLongPressAction, klik);
			doubleLongPressPeek = true;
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
	 * Posted by a volume release when a double press could still follow; the next key down removes
	 * it, so it runs only if no second press comes within DOUBLE_PRESS_DURATION minus 40 ms.
	 */
	Runnable volumeSinglePress = new Runnable() {
		@Override
		public void run() {
			String klik = "prefActSinglePress" + keySuffix;
			if (isKeyguardLocked()) klik = "prefActSinglePressLock" + keySuffix;
			dispatchDelay = 0;
			if (isKeyguardLocked() && needsLockDelay(singlePressAction)) {
				delayedSecureLaunch(singlePressAction);
			}
			runAction(singlePressAction, klik);
		}
	};

	/**
	 * Feeds the trigger package to onForegroundPackage as if its window had appeared; a new
	 * trigger key down removes it.
	 */
	Runnable bixbyOpener = new Runnable() {
		@Override
		public void run() {
			onForegroundPackage(bixbyPackage);
		}
	};

	/**
	 * A bixbyPending flag still raised here means no trigger window appeared after the press, so
	 * the key is recorded as not opening it; isBixbyActive then returns false and single presses
	 * run actions.
	 */
	Runnable bixbyReset = new Runnable() {
		@Override
		public void run() {
			if (bixbyPending) {
				if (!prefs.getBoolean("prefBixbyIsDisabled", false)) {
				   prefsEditor.putBoolean("prefBixbyIsDisabled", true);
				   prefsEditor.apply();
				}
			}
			bixbyPending = false;
		}
	};

	/**
	 * Log-reader counterpart of volumeDoubleLongPress. It reads the trigger-key preferences itself
	 * with no key suffix, prefActDoubleLongPress or prefActDoubleLongPressLock, and stores the
	 * result in the shared longPressAction field before running it.
	 */
	Runnable doubleLongPressTask = new Runnable() {
		@Override
		public void run() {
			String klik = "prefActDoubleLongPress";
			longPressAction = prefs.getString("prefActDoubleLongPress", "prefActionDisable");
			if (isKeyguardLocked()) {
				klik += "Lock";
				longPressAction = prefs.getString(klik, "prefActionDisable");
			}
			dispatchDelay = 0;
			if (isKeyguardLocked() && needsLockDelay(longPressAction)) {
				delayedSecureLaunch(longPressAction);
			}
			runAction(longPressAction, klik);
			doubleLongPressPeek = true;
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
	 * Log-reader counterpart of volumeLongPress, reading prefActLongPress or prefActLongPressLock
	 * at the moment it fires.
	 */
	Runnable longPressTask = new Runnable() {
		@Override
		public void run() {
			String klik = "prefActLongPress";
			longPressAction = prefs.getString("prefActLongPress", "prefActionDisable");
			if (isKeyguardLocked()) {
				klik += "Lock";
				longPressAction = prefs.getString(klik, "prefActionDisable");
			}
			dispatchDelay = 0;
			if (isKeyguardLocked() && needsLockDelay(longPressAction)) {
				delayedSecureLaunch(longPressAction);
			}
			runAction(longPressAction, klik);
			longPressPeek = true;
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
	 * Delayed single press of the trigger key, defaulting to prefActionAssistExtra. It runs
	 * nothing while isBixbyActive reports that the trigger app itself will answer the press.
	 */
	Runnable singlePressTask = new Runnable() {
		@Override
		public void run() {
			String klik = "prefAct";
			String act = prefs.getString(klik, "prefActionAssistExtra");
			if (isKeyguardLocked()) {
				klik += "Lock";
				act = prefs.getString(klik, "prefActionAssistExtra");
			}
			if (!isBixbyActive()) {
				dispatchDelay = 0;
				if (isKeyguardLocked() && needsLockDelay(act)) {
					delayedSecureLaunch(act);
				}
				runAction(act, klik);
			}
		}
	};

	/**
	 * Drops assistant requests queued while locked if the device is not unlocked within 10
	 * seconds.
	 */
	Runnable clearAssistFlags = new Runnable() {
		@Override
		public void run() {
			assistExtraPending = false;
			assistPending = false;
		}
	};

	AccessibilityService.GestureResultCallback gestureCallback = new AccessibilityService.GestureResultCallback() {
		@Override
		public void onCancelled(GestureDescription gesture) {
			super.onCancelled(gesture);
		}
		@Override
		public void onCompleted(GestureDescription gesture) {
			super.onCompleted(gesture);
		}
	};

	/**
	 * Keeps torchOn in step with the real torch state of any camera, including changes made
	 * elsewhere, so toggleTorch flips from the actual state.
	 */
	CameraManager.TorchCallback torchCallback =
			new CameraManager.TorchCallback() {
				@Override
				public void onTorchModeChanged(String cameraId, boolean enabled) {
					super.onTorchModeChanged(cameraId, enabled);
					Log.i("Key_event", "onTorchModeChanged: " + enabled);
					// Callbacks arrive on the main looper because the callback was registered from
					// onCreate with a null handler.
					torchOn = enabled;
				}

				@Override
				public void onTorchModeUnavailable(String cameraId) {
					super.onTorchModeUnavailable(cameraId);
				}
			};

	/**
	 * Timed shut-off for the legacy-camera flash: setCameraFlash(true) always takes its off
	 * branch.
	 */
	Runnable flashOffTask = new Runnable() {
		@Override
		public void run() {
			setCameraFlash(true);
		}
	};

	/**
	 * Timed shut-off posted by setTorch when it turns the torch on.
	 */
	Runnable torchOffTask = new Runnable() {
		@Override
		public void run() {
			setTorch(false);
		}
	};

	/**
	 * Joined in launchAssistant to form the SearchManager method name looked up by reflection;
	 * searchServiceName is the service name passed to getSystemService.
	 */
	String endPart = "sist";
	String launchPart = "launch";
	String middlePart = "As";
	String searchServiceName = "search";

	/**
	 * Sets up what the actions rely on: system services, wake locks, screen sides, the state
	 * receiver, the launcher package, the prebuilt exit swipe and the pocket sensor. The keyguard
	 * poller starts only for the hybrid subclass with usage access and polling enabled, and the
	 * log reader only when remap permissions are present.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("Key_event", "onCreate");

		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		ringerAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		appContext = this;

		// Registered with a null handler, so callbacks come on the looper of the calling thread,
		// here the main one.
		cameraManager.registerTorchCallback(torchCallback, null);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		prefsEditor = prefs.edit();
		methodBlockEnabled = prefs.getBoolean("prefMethodBlock", true);

		usageStats = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The screen lock wakes and brightens the display so launched screens are visible;
		// ON_AFTER_RELEASE keeps it lit a little after release. The partial lock only keeps the
		// CPU running for timers.
		screenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "bx");
		partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bx");

		screenLocked = false;

		// Get screen short & long side
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		screenShortSide = size.x;
		screenLongSide = size.y;

		// Make sure the short is really the short
		if (size.x > size.y) {
			screenShortSide = size.y;
			screenLongSide = size.x;
		}

		// Register receiver for screen, call and camera events
		screenReceiver = new StateReceiver();
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);
		screenFilter.addAction("com.sec.android.app.camera.ACTION_CAMERA_START");
		screenFilter.addAction("android.intent.action.MEDIA_BUTTON");
		screenFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		screenFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
		// A failed registration is swallowed, which leaves screen, call and camera tracking
		// inactive.
		try {
			registerReceiver(screenReceiver, screenFilter);
		} catch (Exception ignored) {
		}

		// Defaults to 750 here, the same default the press handlers use.
		longPressMs = prefs.getInt("seekLongPressTime", 750);

		// Retrieve the name of the default launcher (the one that you get to when you press home)
		Intent searchIntent = new Intent(Intent.ACTION_MAIN);
		searchIntent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo info = getPackageManager().resolveActivity(searchIntent, 0);

		// When resolution lands on the platform package android, as it does when the system would
		// show a chooser, the fixed launcher name is used instead.
		launcherPackage = (info.activityInfo != null && !info.activityInfo.packageName.equals("android")) ?
				  info.activityInfo.packageName : "com.android.launcher";

		// call this intent when need launch home
		homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// call this Intent when need to close any system dialog
		closeDialogsIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

		// Horizontal swipe 40dp below the top edge of the screen
		int notificationHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());

		Path path = new Path();
		if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
			// Swipe in the opposite direction for right-to-left layouts.
			path.moveTo(0, notificationHeight);
			path.lineTo(400, notificationHeight);
		} else {
			path.moveTo(400, notificationHeight);
			path.lineTo(0, notificationHeight);
		}

		GestureDescription.Builder gestureBuilder = new GestureDescription.Builder();
		// Starts at once and lasts 1 ms; returnToLauncher dispatches this prebuilt gesture when
		// neither the performance nor the hybrid path applies.
		GestureDescription.StrokeDescription sd = new GestureDescription.StrokeDescription(path, 0, 1);

		gestureBuilder.addStroke(sd);
		swipeGesture = gestureBuilder.build();

		updatePocketSensor();

        // Foreground polling feeds foregroundPackage and foregroundClass, which the hybrid path
        // relaunches when leaving the trigger screen.
        if (isHybridService() && RemapUtils.hasUsageAccess(this) && !RemapUtils.isUsagePollingDisabled(this)) {
            keyguardWatching = true;
            Thread keyguard = new Thread(keyguardWatcher);
            keyguard.setPriority(Thread.MIN_PRIORITY);
            keyguard.start();
        }

		// Start watching the log off the bat
		if (RemapUtils.hasRemapPermissions(this)) {
			startLogReader();
		}
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("Key_event", "onStartCommand");
		return START_STICKY;
	}

	/**
	 * Clears every watcher flag before killing logcat, so the reader's stopLogReader sees
	 * logWatching false and does not start another reader.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("Key_event", "onDestroy");
		keyguardWatching = false;
		appWatching = false;
		logWatching = false;
		// Killing logcat ends a reader blocked on an idle log; its stopLogReader then frees the rest.
		if (logProcess != null) {
			logProcess.destroy();
		}
		// Checked because createOverlayView adds the view only when overlay permission was
		// granted.
		if (overlayView != null && overlayView.isAttachedToWindow()) {
			windowManager.removeView(overlayView);
		}
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		unregisterReceiver(screenReceiver);
		unregisterProximity();

		if (cameraManager != null) {
			cameraManager.unregisterTorchCallback(torchCallback);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * A reading of exactly 0 counts as near and any other value as far. Near sets pocketNear only
	 * while prefPocketDisable is on, but far always clears it.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			if (event.values[0] == 0f) {
				if (prefs.getBoolean("prefPocketDisable", false))
					pocketNear = true;
			} else {
				pocketNear = false;
			}
		}
	}

	@SuppressLint("NewApi")
	private boolean canDrawOverlays() {
		// Below Android M the overlay permission is granted at install, so no runtime check is
		// made.
		return apiLevel < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
	}

	/**
	 * Builds a 1 by 1 px overlay at the top right, hidden at first, whose system UI flags
	 * toggleImmersive changes. Without overlay permission the view is kept but never added, and
	 * the settings screen opens instead. It returns true in both cases.
	 */
	public boolean createOverlayView() {
		overlayView  = new ImageView(this);
		overlayParams = new LayoutParams(
			1, 1,
			LayoutParams.TYPE_PHONE,
			LayoutParams.FLAG_HARDWARE_ACCELERATED | LayoutParams.FLAG_NOT_TOUCH_MODAL,
			PixelFormat.TRANSLUCENT);
		overlayParams.gravity = Gravity.TOP | Gravity.RIGHT;

		overlayView.setVisibility(View.GONE);

		if (canDrawOverlays()) {
			windowManager.addView(overlayView, overlayParams);
		} else {
			requestOverlayPermission();
		}
		return true;
	}

	public void requestOverlayPermission() {
		try {
			Intent overlaySettings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + getPackageName()));
			overlaySettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(overlaySettings);
		} catch (Exception ignored) {
		}
	}

	// Restores the normal system UI once the app that turned on immersive mode is left
	public void clearImmersiveMode() {
		// An empty immersiveRestorePackage means fullscreen was turned on for all apps, so it must
		// stay on; only a recorded package that is no longer in front triggers the restore.
		if (!foregroundPackage.equals(immersiveRestorePackage) && !immersiveRestorePackage.equals("")) {
			immersiveRestorePackage = "";
			// Secure settings access resets the global policy; without it, the overlay's flags are
			// cleared and the overlay hidden.
			if (RemapUtils.hasPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
				Settings.Global.putString(getContentResolver(),"policy_control","immersive.full=");
			} else {
				if (overlayView != null) {
					if (overlayView.isShown()) {
						overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
						overlayView.setVisibility(View.GONE);
					}
				}
			}
		}
	}

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
		// Every accessibility event goes through handleAccessibilityEvent, which branches on mode
		// and event type.
		handleAccessibilityEvent(event);
	}

	/**
	 * Frees the scanner, process and stream in that order, ignoring close failures, then
	 * interrupts logThread. If logWatching is still set, as when the logcat stream ended by
	 * itself, it clears the flag and calls startLogReader, whose guard then passes and a fresh
	 * reader starts.
	 */
	public void stopLogReader() {
		try {
			if (logScanner != null) {
				logScanner.close();
			}
			logScanner = null;
		} catch (IllegalStateException ignored) {
		}
		if (logProcess != null) {
			logProcess.destroy();
		}
		logProcess = null;
		try {
			if (logStream != null) {
				logStream.close();
			}
			logStream = null;
		} catch (IOException ignored) {
		}
		logThread.interrupt();
		if (logWatching) {
			logWatching = false;
			startLogReader();
		}
	}

	public void startLogReader() {
		// Not used by the volume service; ignore duplicate starts.
		if (isVolumeService()) return;
		// READ_LOGS is required, and logWatching is the guard against a second reader, so it is
		// set before the thread starts.
		if (RemapUtils.hasPermission(this, "android.permission.READ_LOGS") && !logWatching) {
			logWatching = true;
			// Any older reader thread is interrupted before logThread is replaced.
			if (logThread != null) {
                try {
					logThread.interrupt();
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
			logThread = new Thread(logReader);
			logThread.setPriority(Thread.MIN_PRIORITY);
			logThread.start();
		}
	}

	/**
	 * Scans usage events from the last hour and keeps the last MOVE_TO_FOREGROUND, so the most
	 * recent app to come to front wins. foregroundPackage and foregroundClass follow it unless it
	 * is the trigger package, so leaving the trigger screen can return to the app underneath.
	 * currentPackage and previousPackage move only for launchable packages other than the
	 * launcher; a non-launchable app in front clears previousPackage.
	 */
	public void updateForegroundApp() {
		String foregroundPackageCandidate = "";
		String foregroundClassCandidate = "";

		if (usageStats == null) return;

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR_OF_DAY, -1);
		long beginTime = calendar.getTimeInMillis();
		Calendar aCalendar = Calendar.getInstance();
		long endTime = aCalendar.getTimeInMillis();
		UsageEvents usageEvents = usageStats.queryEvents(beginTime, endTime);

		UsageEvents.Event event = new UsageEvents.Event();
		while (usageEvents.hasNextEvent()) {
			usageEvents.getNextEvent(event);
			if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
				foregroundPackageCandidate = event.getPackageName();
				foregroundClassCandidate = event.getClassName();
			}
		}

		// With no foreground event in the hour both candidates stay empty, and the fields are set
		// to empty unless they already were.
		if (!foregroundPackageCandidate.equals(foregroundPackage) || !foregroundClassCandidate.equals(foregroundClass)) {

			if (!foregroundPackageCandidate.equals(bixbyPackage)) {
				foregroundPackage = foregroundPackageCandidate;
				foregroundClass = foregroundClassCandidate;
				clearImmersiveMode();
			}
		}
		if (!foregroundPackageCandidate.equals(launcherPackage) && !foregroundPackageCandidate.equals(currentPackage)) {
			if (getPackageManager().getLaunchIntentForPackage(foregroundPackageCandidate) != null) {
				previousPackage = currentPackage;
				currentPackage = foregroundPackageCandidate;
			} else {
				previousPackage = "";
			}
		}
	}

	/**
	 * In the volume subclass it only tracks whether the camera is in front, which makes onKeyEvent
	 * leave the volume keys alone. Other modes ignore events while pocketNear is set.
	 * prefCompatTest picks the event type used: TYPE_WINDOW_STATE_CHANGED normally,
	 * TYPE_WINDOWS_CHANGED in compat mode, matching what updateServiceInfo subscribes to.
	 */
	public void handleAccessibilityEvent(AccessibilityEvent event) {

		if (isVolumeService()) {
			String foregroundpac = getActivePackage();
			if (foregroundpac != null && foregroundpac.equals("com.sec.android.app.camera")) {
				cameraForeground = true;
			} else {
				cameraForeground = false;
			}
			return;
		} else {
			if (pocketNear) return;
			if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
				if (prefs.getBoolean("prefCompatTest", false)) {
					return;
				}
				if (event.getPackageName() == null) return;
				onForegroundPackage(event.getPackageName().toString());
			} else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
				if (!prefs.getBoolean("prefCompatTest", false)) {
					return;
				}
				String newForeground = null;
				// Window-change events can carry no package, so the active window root is asked
				// instead.
				if (event.getPackageName() == null) newForeground = getActivePackage();
				else newForeground = event.getPackageName().toString();
				if (newForeground == null) return;
				// With remap permissions the presses come from the log reader, so a window change
				// only refreshes foreground tracking, settles bixbyPending and records
				// lastSeenPackage; it does not run an action.
				if (RemapUtils.hasRemapPermissions(this)) {
					updateForegroundApp();
					if (bixbyPending && newForeground.equals("com.samsung.android.app.spage")) {
						bixbyPending = false;
						if (prefs.getBoolean("prefBixbyIsDisabled", false)) {
							prefsEditor.putBoolean("prefBixbyIsDisabled", false);
							prefsEditor.apply();
						}
					}
					lastSeenPackage = newForeground;
					return;
				}
				onForegroundPackage(newForeground);
			}
		}
	}

	/**
	 * When the trigger package comes to front, it picks the plain or Lock action, may toggle back
	 * if the target is already in front, leaves the trigger screen through returnToLauncher and
	 * runs the action. Other packages only update foreground tracking, and only in the comfort
	 * subclass. The 180 ms gate drops repeat calls: calls at 0 and 100 ms run once, and a call at
	 * 200 ms runs again.
	 */
	public void onForegroundPackage(String packageName) {
		if (!debounceReady) return;
		debounceReady = false;
		handler.removeCallbacks(resetDebounce);
		handler.postDelayed(resetDebounce, 180);
		boolean locked = isKeyguardLocked();

		if (packageName.equals("com.samsung.android.app.spage")) {
			String act = prefs.getString("prefAct", "prefActionAssistExtra");
			// The trigger over the camera with prefCameraShutter on becomes a shutter tap:
			// openCamera brings the camera back, and its start broadcast within 1000 ms makes
			// StateReceiver tap.
			if (foregroundPackage.equals("com.sec.android.app.camera") && prefs.getBoolean("prefCameraShutter", false)) {
				Log.i("Key_event", "camera shutter");
				cameraShutterPending = true;
				handler.removeCallbacks(clearShutter);
				handler.postDelayed(clearShutter, 1000);
				openCamera();
				return;
			}
			if (locked) {
				act = prefs.getString("prefActLock", "prefActionAssistExtra");
			}
			// prefActionEnable leaves the trigger app open and runs nothing.
			if (act.equals("prefActionEnable")) {
				return;
			}
			if (act.equals("prefActionHome")) {
				// Home followed by two backs clears the trigger screen from whatever sits on top.
				performGlobalAction(GLOBAL_ACTION_HOME);
				performGlobalAction(GLOBAL_ACTION_BACK);
				performGlobalAction(GLOBAL_ACTION_BACK);
				return;
			}
			// Pressing again while the target is in front goes back home
			if (prefs.getBoolean("prefToggleApps", false)) {
				if (!act.equals("prefActionAssist") && !act.equals("prefActionNow")) {
					if (act.equals("prefActionApp")) {
						if (!locked && foregroundPackage.equals(prefs.getString("prefActActionApp_pkg", ""))) {
							performGlobalAction(GLOBAL_ACTION_HOME);
							return;
						}
						if (locked && foregroundPackage.equals(prefs.getString("prefActLockActionApp_pkg", ""))) {
							performGlobalAction(GLOBAL_ACTION_HOME);
							return;
						}
					} else if (act.equals("prefActionCam")) {
						if (foregroundPackage.equals("com.sec.android.app.camera")) {
							performGlobalAction(GLOBAL_ACTION_HOME);
							return;
						}
					} else if ((act.equals("prefActionTask") || act.equals("prefActionNotif")
							|| act.equals("prefActionPower") || act.equals("prefActionSet"))
							&& foregroundPackage.equals("com.android.systemui") && !isKeyguardLocked()) {
						foregroundPackage = launcherPackage;
						performGlobalAction(GLOBAL_ACTION_HOME);
						return;
					}
				} else if (foregroundPackage.equals("com.google.android.googlequicksearchbox")) {
					foregroundPackage = launcherPackage;
					if (!locked) {
						act = "prefActionBack";
					}
				}
			}
			// Locked launches must appear above the keyguard: returnToLauncher starts AppNew,
			// AppSecure follows at once, and the action waits 1000 ms.
			if (locked && (act.equals("prefActionApp") || act.equals("prefActionAssistExtra"))) {
				dispatchDelay = 1000;
				returnToLauncher(locked);
				launchSecureActivity();
			} else {
				dispatchDelay = 150;
				// The comfort subclass gives screen actions 300 ms instead of 150.
				if (isComfortService() && (act.equals("prefActionScreen") || act.equals("prefActionScreenRoot"))) {
					dispatchDelay = 300;
				}
				returnToLauncher(locked);
			}
			// Disable returns only after the trigger screen has been left, so the press still
			// closes it.
			if (act.equals("prefActionDisable")) {
				return;
			}
			runAction(act, locked ? "prefActLock" : "prefAct");
			return;
		}
		// Records the app switch for the comfort subclass, skipping the launcher and repeats of
		// the current package.
		if (isComfortService() && !packageName.equals(launcherPackage) && !packageName.equals(currentPackage)) {
			if (getPackageManager().getLaunchIntentForPackage(packageName) != null) {
				previousPackage = currentPackage;
				currentPackage = packageName;
			} else {
				previousPackage = "";
			}
		}
		// Only the launcher, system UI and launchable packages become foregroundPackage, so other
		// windows do not replace it; the trigger package and the app's own package are excluded.
		if (isComfortService() && !packageName.equals(foregroundPackage) && !packageName.equals("com.samsung.android.app.spage")
				&& !packageName.equals("com.talvovex.bxactions")) {
			Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
			if (packageName.equals(launcherPackage)) {
				foregroundPackage = packageName;
			} else if (packageName.equals("com.android.systemui")) {
				foregroundPackage = packageName;
			} else if (launchIntent != null) {
				foregroundPackage = packageName;
			}
			clearImmersiveMode();
		}
	}

	/**
	 * Actions that open a screen or system panel wake the display for 5 seconds so they also work
	 * with the screen off; toggles such as torch, volume and media keys leave it off.
	 */
	public void holdWakeLock(String action) {
		if (action.equals("prefActionCam") || action.equals("prefActionApp") ||
			  action.equals("prefActionShortcut") || action.equals("prefActionNow") || action.equals("prefActionAssist")
			  || action.equals("prefActionAssistExtra") || action.equals("prefActionAssistLock") || action.equals("prefActionTask")
			  || action.equals("prefActionPower") || action.equals("prefActionNotif")
			  || action.equals("prefActionSet") || action.equals("prefActionLast") || action.equals("prefActionScreen")
			  || action.equals("prefActionScreenRoot")) {
			screenWakeLock.acquire(5000);
		}
	}

	/**
	 * Maps an action name to its handler and runs it on the main handler after the current
	 * dispatchDelay. klik is the preference key prefix that app, shortcut and task actions extend
	 * to find their target; prefActLock gives prefActLockActionApp_pkg. Unknown names, including
	 * prefActionDisable, do nothing.
	 */
	public void runAction(String action, String klik) {
		if (pocketNear) return;
		holdWakeLock(action);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (action.equals("prefActionHome")) {
					performGlobalAction(GLOBAL_ACTION_HOME);
				} else if (action.equals("prefActionBack")) {
					performGlobalAction(GLOBAL_ACTION_BACK);
				} else if (action.equals("prefActionCam")) {
					openCamera();
				} else if (action.equals("prefActionApp")) {
					launchConfiguredApp(klik);
				} else if (action.equals("prefActionShortcut")) {
					launchShortcut(klik);
				} else if (action.equals("prefActionAssist")) {
					// On a locked device the assistant waits for unlock: the USER_PRESENT branch
					// of StateReceiver picks up the flag, and clearAssistFlags drops it after 10
					// seconds.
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
						launchAssistant();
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
					toggleDoNotDisturb();
				} else if (action.equals("prefActionFlash")) {
					toggleTorch();
				} else if (action.equals("prefActionFlashStrong")) {
					setCameraFlash(false);
				} else if (action.equals("prefActionFullscreen")) {
					toggleImmersive(false);
				} else if (action.equals("prefActionFullscreenCurrent")) {
					toggleImmersive(true);
				} else if (action.equals("prefActionRinger")) {
					cycleRingerMode();
				} else if (action.equals("prefActionDrawer")) {
					openNotificationDrawer();
				} else if (action.equals("prefActionRotate")) {
					toggleAutoRotate();
				} else if (action.equals("prefActionDialer")) {
					launchDialer();
				} else if (action.equals("prefActionPlay")) {
					sendPlayPause();
				} else if (action.equals("prefActionMusicNext")) {
					sendMediaNext();
				} else if (action.equals("prefActionMusicPrev")) {
					sendMediaPrevious();
				} else if (action.equals("prefActionScreen")) {
					openWindowHelper();
				} else if (action.equals("prefActionTasker")) {
					runTaskerTask(klik);
				} else if (action.equals("prefActionScreenRoot")) {
					sendSysRequestRoot();
				} else if (action.equals("prefActionHeadsup")) {
					toggleHeadsUp();
				} else if (action.equals("prefActionRingerIOS")) {
					cycleRingerModeIos();
				} else if (action.equals("prefActionVolumeUp")) {
					adjustVolume(1, true);
				} else if (action.equals("prefActionVolumeDown")) {
					adjustVolume(0, true);
				} else if (action.equals("prefActionMark")) {
					markNotificationsRead();
				} else if (action.equals("prefActionCancel")) {
					clearNotifications();
				} else if (action.equals("prefActionCancelMark")) {
					cancelAllMarks();
				}
			}
		}, dispatchDelay);
	}

	/**
	 * locked=true, meaning the keyguard is on, starts AppNew. When unlocked, how the Bixby screen
	 * is left depends on the block mode: home, relaunching the recorded foreground activity, or
	 * the prebuilt edge swipe.
	 */
	public void returnToLauncher(boolean locked) {
		if (locked) {

			Intent intent = new Intent(this, AppNew.class);
			intent.setFlags(
				  Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);

		} else {

			// prefJumpHome sends any mode down the home path.
			if (prefs.getBoolean("prefBlockModePerformance", false) || prefs.getBoolean("prefJumpHome", false)) {
				goHome();
			} else if (prefs.getBoolean("prefBlockModeHybrid", false)) {
				launchForegroundComponent();
			} else {
				dispatchGesture(swipeGesture, gestureCallback, null);
			}
		}
	}

	/**
	 * Actions that start an activity needing to appear above the keyguard; callers pair them with
	 * delayedSecureLaunch.
	 */
	public boolean needsLockDelay(String action) {
		return action.equals("prefActionApp") || action.equals("prefActionAssist")
			  || action.equals("prefActionDialer") || action.equals("prefActionAssistExtra");
	}

	public void delayedSecureLaunch(String action) {
		// AppSecure starts at once for prefActionAssistExtra and 500 ms later for the others.
		int delay = action.equals("prefActionAssistExtra") ? 0 : 500;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
                launchSecureActivity();
			}
		}, delay);
	}

	public void launchSecureActivity() {
        // Starts AppSecure only from Lollipop on; below that the call does nothing.
        if (apiLevel >= Build.VERSION_CODES.LOLLIPOP) {
			Intent myIntent = new Intent(this, AppSecure.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startIntentActivity(myIntent);
		}
	}

	/**
	 * Reads prefix plus ActionApp_pkg. A package with no launch intent leaves sendIntent null, so
	 * setFlags throws and the catch shows App not found. The hybrid subclass leaves out
	 * FLAG_ACTIVITY_TASK_ON_HOME.
	 */
	public void launchConfiguredApp(String actionPrefix) {
		String newPkg = prefs.getString(actionPrefix + "ActionApp" + "_pkg", "");
		if (!newPkg.equals("")) {
			try {
				Intent sendIntent = (getPackageManager()).getLaunchIntentForPackage(newPkg);
				if (!isHybridService()) {
					sendIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
				} else {
					sendIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				}
				startIntentActivity(sendIntent);
			} catch (Exception e) {
				Toast.makeText(appContext, "App not found!", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(appContext, "Please select app in settings!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads prefix plus ActionShortcut_uri and parses it with Intent.parseUri; a parse or launch
	 * failure shows App not found.
	 */
	public void launchShortcut(String actionPrefix) {
		String shortcut = prefs.getString(actionPrefix + "ActionShortcut" + "_uri", "");
		if (!shortcut.equals("")) {
			try {
				Intent sendIntent = Intent.parseUri(shortcut, 0);
				if (!isHybridService()) {
					sendIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
				} else {
					sendIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				}
					startIntentActivity(sendIntent);
			} catch (Exception e) {
				Toast.makeText(appContext, "App not found!", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(appContext, "Please select app in settings!", Toast.LENGTH_SHORT).show();
		}
	}

	public boolean isKeyguardLocked() {
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

	/**
	 * Returns null when there is no active window root, the root has no package, or the call
	 * throws, so callers must check for null.
	 */
	public String getActivePackage() {
		AccessibilityNodeInfo activeWindow = null;
		try {
			activeWindow = getRootInActiveWindow();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return (activeWindow != null) ? ((activeWindow.getPackageName() != null) ?
			  activeWindow.getPackageName().toString() : null) : null;
	}

	/**
	 * Sends the recents action twice, the second 200 ms later once the recents screen has had time
	 * to open.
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
	 * Tries the recorded activity first, then the package's launch intent, then goHome if both
	 * throw.
	 */
	public void launchForegroundComponent() {
		try {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(foregroundPackage, foregroundClass));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
					| Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
			startActivity(intent);
		} catch (Exception e) {
			try {
				Intent sendIntent = (getPackageManager()).getLaunchIntentForPackage(foregroundPackage);
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
						| Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
				startActivity(sendIntent);
			} catch (Exception ignored) {
				goHome();
			}
		}
	}

	public void launchDialer() {
		Intent myIntent = new Intent(Intent.ACTION_DIAL);
        startIntentActivity(myIntent);
    }

	/**
	 * Falls back to the RemapUtils search opener when startIntentActivity throws.
	 */
	public void launchWebSearch() {
        Intent intent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
            startIntentActivity(intent);
        } catch (Exception e) {
            RemapUtils.openGoogleSearch(appContext);
        }
    }

	/**
	 * Locked devices get the voice command action; unlocked ones go to launchAssistant instead.
	 */
	public void launchVoiceCommand() {
        if (isKeyguardLocked()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VOICE_COMMAND)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

				startIntentActivity(intent);
            } catch (Exception e) {
                Toast.makeText(appContext.getApplicationContext(), "Unfortunateley your device is not compatible", Toast.LENGTH_SHORT).show();
            }
        } else {
            launchAssistant();
        }
    }

	/**
	 * Switches every back-facing camera with a flash. Turning it on schedules torchOffTask and
	 * holds a partial wake lock for 325000 ms, 25 seconds past the 300000 ms timer; turning it off
	 * cancels both.
	 */
	public void setTorch(boolean value) {
		if (cameraManager == null) {
			// Recreates the manager and its callback if it was never set.
			cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
			cameraManager.registerTorchCallback(torchCallback, null);
		}

		try {
			String[] cameraIdList = cameraManager.getCameraIdList();

			if (cameraIdList != null) {
				for (String cameraId : cameraIdList) {
					CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
					if (cameraCharacteristics == null) {
						continue;
					}
					int facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
					boolean hasFlash = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

					if (hasFlash && facing == CameraCharacteristics.LENS_FACING_BACK) {
						try {
							cameraManager.setTorchMode(cameraId, value);
							// Turn the torch off again after five minutes; a wakelock keeps the CPU awake until then
							if (value) {
								handler.removeCallbacks(torchOffTask);
								handler.postDelayed(torchOffTask, 300 * 1000);
								partialWakeLock.acquire(300 * 1000 + 25 * 1000);
							} else {
								handler.removeCallbacks(torchOffTask);
								if (partialWakeLock.isHeld()) {
									partialWakeLock.release();
								}
							}
						} catch (CameraAccessException ignored) {
						} catch (IllegalArgumentException ignored) {
						}
					}
				}
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

    public void toggleTorch() {
		// Relies on torchOn from torchCallback, so the toggle follows the real torch state.
		setTorch(!torchOn);
    }

	/**
	 * Looks up a public SearchManager method taking a Bundle, named by joining launchPart,
	 * middlePart and endPart, and invokes it on the search service with an empty Bundle. A missing
	 * method or a reflection error falls through to launchWebSearch.
	 */
	public void launchAssistant() {
		Object searchManager = getSystemService(searchServiceName);
		String bMiddle = launchPart + middlePart + endPart;
		Method launchAssistMethod = findMethod(SearchManager.class, bMiddle, Bundle.class);

		// Try to launch the assistant through SearchManager first
		if (launchAssistMethod != null) {
			try {
				launchAssistMethod.invoke(searchManager, new Bundle());
				return;
			} catch (IllegalAccessException e) {
				// keep on executing
			} catch (InvocationTargetException e) {
				// keep on executing
			}
		}

		// Launches web search as second
		launchWebSearch();
	}

	/**
	 * getMethod finds only public methods, inherited ones included; a null class or missing method
	 * yields null instead of an exception.
	 */
	public static Method findMethod(Class<?> cls, String methodName, Class<?>... parameterTypes) {
		if (cls == null) {
			return null;
		}

		try {
			return cls.getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * Actions that open a screen or panel, whose peek undo on a volume key is a single BACK.
	 */
	public boolean isGlobalAction(String action) {
		return (
			  action.equals("prefActionApp") || action.equals("prefActionShortcut")
				|| action.equals("prefActionNow") || action.equals("prefActionAssist")
				|| action.equals("prefActionAssistExtra") || action.equals("prefActionPower")
				|| action.equals("prefActionNotif") || action.equals("prefActionSet") || action.equals("prefActionLast")
		);
	}

	public void registerProximity() {
		if (proximitySensor != null)
			sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void unregisterProximity() {
		if (proximitySensor != null)
			sensorManager.unregisterListener(this, proximitySensor);
	}

	/**
	 * Registers the proximity listener only while prefPocketDisable is on, so pocketNear stays
	 * false otherwise.
	 */
	public void updatePocketSensor() {
		if (prefs.getBoolean("prefPocketDisable", false))
			registerProximity();
		else
			unregisterProximity();
	}

	/**
	 * Publishes which subclass is running into the block-mode preferences and commits
	 * synchronously. A performance, comfort or hybrid service sets its own flag and clears the
	 * other two, so another running block-mode service sees its flag drop in
	 * onSharedPreferenceChanged and disables itself. The volume service touches only its own flag.
	 */
	@Override
	public void onServiceConnected() {
		if (logEnabled) Log.i("Notif added", "onServiceConnected");

		if (!isVolumeService()) {
			prefsEditor.putBoolean("prefBlockModePerformance", isPerformanceService());
			prefsEditor.putBoolean("prefBlockModeComfort", isComfortService());
			prefsEditor.putBoolean("prefBlockModeHybrid", isHybridService());

		} else {
			prefsEditor.putBoolean("prefBlockModeVolume", isVolumeService());
		}
		prefsEditor.commit();
		// Applies the event filter for the mode just recorded.
		updateServiceInfo();
	}

	/**
	 * Volume enable keys, prefCompatTest and, in comfort mode, prefAct, prefToggleApps and
	 * prefCameraShutter change the event or package filter, so they rerun updateServiceInfo. A
	 * block-mode key shuts this service down when its own mode flag is now false.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
		if (key.equals("prefVolDownUnlockEnabled") || key.equals("prefVolUpUnlockEnabled")
			|| key.equals("prefVolDownLockEnabled") || key.equals("prefVolUpLockEnabled")) {
			updateServiceInfo();
		} else if (key.equals("prefBlockModePerformance") || key.equals("prefBlockModeComfort")
			|| key.equals("prefBlockModeHybrid") || key.equals("prefBlockModeVolume")) {
			if (isPerformanceService() && !prefs.getBoolean("prefBlockModePerformance", false)) {
				shutDownService();
			} else if (isComfortService() && !prefs.getBoolean("prefBlockModeComfort", false)) {
				shutDownService();
			} else if (isHybridService() && !prefs.getBoolean("prefBlockModeHybrid", false)) {
				shutDownService();
			} else if (isVolumeService() && !prefs.getBoolean("prefBlockModeVolume", false)) {
				shutDownService();
			}
		} else if (key.equals("prefAct") || key.equals("prefToggleApps") || key.equals("prefCameraShutter")) {
			if (isComfortService()) {
				updateServiceInfo();
			}
		} else if (key.equals("prefCompatTest")) {
			updateServiceInfo();
		 } else if (key.equals("seekLongPressTime")) {
			longPressMs = prefs.getInt("seekLongPressTime", 750);
		} else if (key.equals("prefPocketDisable")) {
			updatePocketSensor();
		}
	}

	/**
	 * Clears the poller and log loop flags before disableSelf; the log loop notices at its next
	 * line.
	 */
	public void shutDownService() {
		keyguardWatching = false;
		logWatching = false;
		Log.i("ExternalKeyBox", "exit");
		disableSelf();
	}

	/**
	 * Handles the broadcasts registered in onCreate. Screen off and on reset foregroundPackage to
	 * the launcher, and screen on restarts the log reader. Unlock clears pocketNear and runs
	 * assistant requests queued while locked. Phone-state extras set inCall and acceptCall, and a
	 * camera start while cameraShutterPending is set schedules the shutter tap 600 ms later.
	 */
	class StateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// Phone states are matched by substring of the state extra; those branches come
				// after the action checks, so screen, unlock and volume broadcasts never reach
				// them.
				String state = intent.getStringExtra("state");
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					// Refreshed so the key filter follows the lock state that hasVolumeKeysEnabled
					// reads.
					updateServiceInfo();
					screenOn = false;
					foregroundPackage = launcherPackage;
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					screenOn = true;
					foregroundPackage = launcherPackage;
					RemapUtils.onScreenOn(appContext);
					if (RemapUtils.hasRemapPermissions(appContext)) {
						startLogReader();
					}
				} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
					pocketNear = false;
					updateServiceInfo();
					// Goes home first so the assistant opens over the launcher rather than over
					// the lock screen remains.
					if (assistExtraPending) {
						performGlobalAction(GLOBAL_ACTION_HOME);
						assistExtraPending = false;
						launchAssistant();
					} else if (assistPending) {
						performGlobalAction(GLOBAL_ACTION_HOME);
						assistPending = false;
						launchWebSearch();
					}
				} else if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
					// Volume changes are not handled
				} else if (state != null && state.contains(TelephonyManager.EXTRA_STATE_RINGING)) {
					inCall = true;
					if (prefs.getBoolean("prefAcceptCall", false)) {
						acceptCall = true;
					}
				} else if (state != null && state.contains(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					inCall = true;
					acceptCall = false;
				} else if (state != null && state.contains(TelephonyManager.EXTRA_STATE_IDLE)) {
					inCall = false;
					acceptCall = false;
				} else if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
					// Phone state without a known state is ignored
				} else if (intent.getAction().equals("com.sec.android.app.camera.ACTION_CAMERA_START")) {
					if (cameraShutterPending) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								tapCameraShutter();
							}
						}, 600);
					}
				}
			}
		}
	}

	/**
	 * Rewrites the service's event types, flags and package filter from the running mode,
	 * permissions and lock state. Remap mode without usage access needs only window changes. The
	 * volume mode asks for key filtering only while some volume key is enabled for the current
	 * lock state. The package filter limits events to the trigger or camera package, while null
	 * lets events from every package through.
	 */
	public void updateServiceInfo() {
		AccessibilityServiceInfo info = this.getServiceInfo();
		if (info == null) return;

		if (!isVolumeService()
			  && RemapUtils.hasRemapPermissions(this) && !RemapUtils.hasUsageAccess(this)) {
			info.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
		} else if (isVolumeService() && prefs.getBoolean("prefRemapVolume", false)) {
			info.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
			if (hasVolumeKeysEnabled()) {
				info.flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS |
					  AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
			} else {
				info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
			}
		} else if (prefs.getBoolean("prefCompatTest", false)) {
			info.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
			info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS |
				  AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
		} else {
			info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
			info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS |
				  AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
		}

		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
		// A 1 ms timeout delivers events with almost no batching.
		info.notificationTimeout = 1;

		info.packageNames = null;
		// With remap permissions but no usage access, events are limited to a one-entry list
		// holding a fixed string.
		if (!isVolumeService() && !RemapUtils.hasUsageAccess(this) && RemapUtils.hasRemapPermissions(this)) {
			info.packageNames = new String[] { "kkkxxxddd" };
		} else if (isVolumeService()) {
			info.packageNames = new String[] { "com.sec.android.app.camera", null };
		} else if (isPerformanceService()) {
			info.packageNames = new String[] { "com.samsung.android.app.spage", null };
		} else if (isHybridService()) {
			info.packageNames = new String[] { "com.samsung.android.app.spage", null };
		} else if (isComfortService() && shouldSkipToggle()) {
			if (prefs.getBoolean("prefCameraShutter", false)) {
				info.packageNames = new String[] {
					  "com.samsung.android.app.spage", "com.sec.android.app.camera", null
				};
			} else {
				info.packageNames = new String[] {
					  "com.samsung.android.app.spage", null
				};
			}
		}

		this.setServiceInfo(info);
	}

	/**
	 * Returns false for prefActionLast, prefActionFullscreenCurrent or prefToggleApps, which
	 * leaves packageNames null so onForegroundPackage sees every app; the toggle and
	 * fullscreen-current paths read foregroundPackage.
	 */
	public boolean shouldSkipToggle() {
		String act = prefs.getString("prefAct", "prefActionAssistExtra");
		if (act.equals("prefActionLast") || act.equals("prefActionFullscreenCurrent")
			  || prefs.getBoolean("prefToggleApps", false)) {
			return false;
		}
		return true;
	}

	/**
	 * Exact class name match, so a subclass of this class does not count as the performance
	 * service.
	 */
	public boolean isPerformanceService() {
		String activeService = this.getClass().getName();
		return GestureServiceActionsPerform.class.getName().equals(activeService);
	}

	public boolean isHybridService() {
		String activeService = this.getClass().getName();
		return GestureServiceActionsHybrid.class.getName().equals(activeService);
	}

	public boolean isVolumeService() {
		String activeService = this.getClass().getName();
		return GestureServiceActionsVol.class.getName().equals(activeService);
	}

	public boolean isComfortService() {
		String activeService = this.getClass().getName();
		return GestureServiceActionsComf.class.getName().equals(activeService);
	}

	/**
	 * True means Bixby itself answers a press, so no single press should run. Bixby must be
	 * installed and not disabled, and no stored flag may say the button is disabled. If either
	 * pref is set, it returns false.
	 */
	public boolean isBixbyActive() {
		if (!prefs.getBoolean("canButtonDisabled", false)
			  && !prefs.getBoolean("prefBixbyIsDisabled", false)) {
			boolean disabled = false;
			try {
				// An unknown package makes getApplicationEnabledSetting throw, which is ignored;
				// getApplicationInfo then fails too, info stays null and the result is false.
				int state = this.getPackageManager().getApplicationEnabledSetting(bixbyPackage);
				disabled = (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
				disabled = disabled | (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER);
				disabled = disabled | (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED);
			} catch (IllegalArgumentException ignored) {}

			ApplicationInfo info = null;
			try {
				info = this.getPackageManager().getApplicationInfo(bixbyPackage, 0);
			} catch (PackageManager.NameNotFoundException ignored) {}

			return ((info != null) && !disabled);
		} else return false;
	}

	/**
	 * True when any volume key is enabled for the current lock state; updateServiceInfo uses it to
	 * request key filtering.
	 */
	public boolean hasVolumeKeysEnabled() {
		if ((!isKeyguardLocked() && (prefs.getBoolean("prefVolDownUnlockEnabled", false)
			  || prefs.getBoolean("prefVolUpUnlockEnabled", false))) ||
			  ((isKeyguardLocked() && (prefs.getBoolean("prefVolDownLockEnabled", false)
				|| prefs.getBoolean("prefVolUpLockEnabled", false))))) {
			return true;
		}
		return false;
	}

	/**
	 * Flips the global heads-up setting and shows which state it ended in; without
	 * WRITE_SECURE_SETTINGS nothing happens.
	 */
	public void toggleHeadsUp() {
		if (RemapUtils.hasPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
			if (Settings.Global.getInt(getContentResolver(), "heads_up_notifications_enabled", 0) == 1) {
				Settings.Global.putInt(getContentResolver(), "heads_up_notifications_enabled", 0);
				Toast.makeText(appContext.getApplicationContext(), appContext.getString(R.string.perf_heads_off),
					  Toast.LENGTH_SHORT).show();
			} else {
				Settings.Global.putInt(getContentResolver(), "heads_up_notifications_enabled", 1);
				Toast.makeText(appContext.getApplicationContext(), appContext.getString(R.string.pref_heads_on),
					  Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * With WRITE_SECURE_SETTINGS it flips policy_control between full immersive for all apps and
	 * none. Otherwise it shows or hides the overlay view with immersive system UI flags. When
	 * turning fullscreen on, onlyCurrent records foregroundPackage so clearImmersiveMode can turn
	 * it off once that app is left.
	 */
	public void toggleImmersive(boolean onlyCurrent) {
		if (RemapUtils.hasPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
			String immersiveState = Settings.Global.getString(getContentResolver(),"policy_control");

			// Turn it off
			if (immersiveState != null && immersiveState.contains("immersive.full=*")) {
				Settings.Global.putString(getContentResolver(),"policy_control","immersive.full=");
			// Turn it on
			} else {
				Settings.Global.putString(getContentResolver(),"policy_control","immersive.full=*");

				if (onlyCurrent) {
					immersiveRestorePackage = foregroundPackage;
				} else {
					immersiveRestorePackage = "";
				}
			}
		} else {
			if (overlayView == null) {
				createOverlayView();
			}

			// Flip the overlay's visibility and its system UI flags
			if (overlayView.isShown()) {
				immersiveRestorePackage = "";
				overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				overlayView.setVisibility(View.GONE);
			} else {
				if (onlyCurrent) {
					immersiveRestorePackage = foregroundPackage;
				} else {
					immersiveRestorePackage = "";
				}

				overlayView.setVisibility(View.VISIBLE);
				overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					  | View.SYSTEM_UI_FLAG_FULLSCREEN
					  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					  | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

				// Only updated when attached, since without overlay permission createOverlayView
				// never added it.
				if (overlayView.isAttachedToWindow()) {
					windowManager.updateViewLayout(overlayView, overlayParams);
				}
			}
		}
	}

	public void openWindowHelper() {
		Intent sendIntent = new Intent(this, WindowHelper.class);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY |
			  Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startIntentActivity(sendIntent);
	}

	/**
	 * Locked devices get the secure still-image action, restricted to the camera package so it
	 * opens above the keyguard. Unlocked devices get the camera's launch intent; a missing one
	 * leaves it null and the thrown exception shows App not found.
	 */
	public void openCamera() {
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			Intent myIntent = new Intent("android.media.action.STILL_IMAGE_CAMERA_SECURE");

			myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			myIntent.setPackage("com.sec.android.app.camera");

			try {
				startIntentActivity(myIntent);
			} catch (Exception e) {
				Toast.makeText(appContext, "App not found!", Toast.LENGTH_SHORT).show();
			}
		} else {
			try {
			Intent sendIntent = (getPackageManager()).getLaunchIntentForPackage("com.sec.android.app.camera");

			if (!isHybridService()) {
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
			} else {
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
			startIntentActivity(sendIntent);
			} catch (Exception e) {
				Toast.makeText(appContext, "App not found!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Taps near the shutter button position for the current rotation
	public void tapCameraShutter() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// getSize gives the size for the current rotation, so on a 1080 by 2220 portrait screen at
		// ROTATION_0 the tap lands at 540, 1998; at ROTATION_90 the sides swap and the tap goes 90
		// percent across.
		float width = size.x;
		float height = size.y;
		Path path = new Path();
		switch (display.getRotation()) {
			case Surface.ROTATION_0: {
				float x = width / 2.0f;
				float y = height * 0.9f;
				path.moveTo(x, y);
				// The 1 px move gives the stroke a path; starting at 10 ms and lasting 100 ms it
				// acts as a tap.
				path.lineTo(x + 1.0f, y + 1.0f);
				break;
			}
			case Surface.ROTATION_90: {
				float x = width * 0.9f;
				float y = height / 2.0f;
				path.moveTo(x, y);
				path.lineTo(x + 1.0f, y + 1.0f);
				break;
			}
			case Surface.ROTATION_180: {
				float x = width / 2.0f;
				float y = height * 0.1f;
				path.moveTo(x, y);
				path.lineTo(x + 1.0f, y + 1.0f);
				break;
			}
			case Surface.ROTATION_270: {
				float x = width * 0.15f;
				float y = height / 2.0f;
				path.moveTo(x, y);
				path.lineTo(x + 1.0f, y + 1.0f);
				break;
			}
			default:
				break;
		}
		GestureDescription.Builder gestureBuilder = new GestureDescription.Builder();
		gestureBuilder.addStroke(new GestureDescription.StrokeDescription(path, 10, 100));
		dispatchGesture(gestureBuilder.build(), new AccessibilityService.GestureResultCallback() {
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

  	/**
  	 * Runs the input command through su and waits for it to finish; an absent su throws
  	 * IOException and shows the no-root toast.
  	 */
  	private void sendSysRequestRoot() {
		try {
			Process process = Runtime.getRuntime().exec(new String[] {"su", "-c","input keyevent 120"} );
			process.waitFor();
		} catch (IOException|InterruptedException ignored) {
			Toast.makeText(this, getString(R.string.pref_noroot), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Flips accelerometer_rotation, treating a missing value as on; a 180 ms vibration means
	 * rotation is now on, 60 ms that it is off.
	 */
	public void toggleAutoRotate() {
		if (RemapUtils.hasPermission(this, "android.permission.WRITE_SECURE_SETTINGS")) {
			int rotationModeSet;
			int rotationMode = Settings.System.getInt(getContentResolver(), "accelerometer_rotation", 1);
			if (rotationMode == 1) {
				rotationModeSet = 0;
			} else {
				rotationModeSet = 1;
			}
			Settings.System.putInt(getContentResolver(), "accelerometer_rotation", rotationModeSet);
			if (vibrator != null && rotationModeSet == 1) vibrator.vibrate(180);
			if (vibrator != null && rotationModeSet == 0) vibrator.vibrate(60);
		} else {
			Toast.makeText(appContext, "Please grant permission over PC", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Without notification policy access it opens that settings screen and returns. Any filter
	 * other than ALL is turned back to ALL; from ALL it switches to the mode chosen by
	 * prefDndMode.
	 */
	public void toggleDoNotDisturb() {
		if (!notificationManager.isNotificationPolicyAccessGranted()) {
			Toast.makeText(appContext, getString(R.string.pref_accnoti), Toast.LENGTH_LONG).show();
			Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return;
		}

		if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
			notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
			if (vibrator != null) {
                vibrator.vibrate(180);
            }
		} else {
			// prefDndMode 1 means no interruptions, 2 alarms only, and 3 or any other value
			// priority only.
			String dndMode = prefs.getString("prefDndMode", "3");
			int disturbMode = NotificationManager.INTERRUPTION_FILTER_PRIORITY;

			if (dndMode.equals("1")) {
				disturbMode = NotificationManager.INTERRUPTION_FILTER_NONE;
			} else if (dndMode.equals("2")) {
				disturbMode = NotificationManager.INTERRUPTION_FILTER_ALARMS;
			} else if (dndMode.equals("3")) {
				disturbMode = NotificationManager.INTERRUPTION_FILTER_PRIORITY;
			}

			notificationManager.setInterruptionFilter(disturbMode);
			// Two 70 ms pulses 170 ms apart; the -1 repeat index plays it once.
			long[] mSilentModePattern = new long[]{0, 70, 170, 70};

			if (vibrator != null) vibrator.vibrate(mSilentModePattern, -1);
		}
	}

	/**
	 * On the launcher it swipes upward from 85 percent of the long side by 250 dp along the centre
	 * line; on a 1080 by 2220 screen at density 3 that is from 540, 1887 to 540, 1137 over 250 ms.
	 * Anywhere else it calls goHome.
	 */
	public void openNotificationDrawer() {
		if (foregroundPackage.equals(launcherPackage)) {
			int startH = (int) (screenLongSide * 0.85f);
			int endH = (startH  - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics()));
			int mid = screenShortSide / 2;

			Path path = new Path();
			path.moveTo(mid, startH);
			path.lineTo(mid, endH);

			GestureDescription.Builder gestureBuilder = new GestureDescription.Builder();
			GestureDescription.StrokeDescription sd = new GestureDescription.StrokeDescription(path, 0, 250);

			gestureBuilder.addStroke(sd);
			dispatchSwipe(gestureBuilder.build());
		} else {
			goHome();
		}
	}

	/**
	 * 1 raises and 0 lowers volume; any other value does nothing. Presses play the volume sound,
	 * while the repeaters only show the volume UI.
	 */
	public void adjustVolume(int action, boolean fromPress) {
		int volumeFlags = fromPress ? AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND : AudioManager.FLAG_SHOW_UI;

		if (action == 1) {
			ringerAudio.adjustVolume(AudioManager.ADJUST_RAISE, volumeFlags);
		} else if (action == 0) {
			ringerAudio.adjustVolume(AudioManager.ADJUST_LOWER, volumeFlags);
		}
	}

	/**
	 * Dispatches the gesture and only logs whether it completed or was cancelled.
	 */
	public void dispatchSwipe(GestureDescription gesture) {
		dispatchGesture(gesture, new AccessibilityService.GestureResultCallback() {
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
				}
			  , null);
	}

	/**
	 * Sends a broadcast whose action is the app package with an Action extra for the notification
	 * observer to act on; it needs the observer running and the screen on, otherwise it shows the
	 * access toast.
	 */
	private void markNotificationsRead() {
		if (RemapUtils.isNotificationObserverRunning(appContext) && screenOn ) {
			Intent markLastReadIntent = new Intent("com.talvovex.bxactions");
			markLastReadIntent.putExtra("Action", "markLastRead");
			sendBroadcast(markLastReadIntent);
		} else {
			Toast.makeText(appContext, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Same broadcast as markNotificationsRead with the clearAll request.
     */
    private void clearNotifications() {
        if (RemapUtils.isNotificationObserverRunning(appContext) && screenOn) {
            Intent clearAllIntent = new Intent("com.talvovex.bxactions");
			clearAllIntent.putExtra("Action", "clearAll");
			sendBroadcast(clearAllIntent);
        } else {
            Toast.makeText(appContext, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Same broadcast as markNotificationsRead with the cancelAllMark request.
	 */
	private void cancelAllMarks() {
		if (RemapUtils.isNotificationObserverRunning(appContext) && screenOn) {
			Intent cancelAllMarkIntent = new Intent("com.talvovex.bxactions");
			cancelAllMarkIntent.putExtra("Action", "cancelAllMark");
			sendBroadcast(cancelAllMarkIntent);
		} else {
			Toast.makeText(appContext, getString(R.string.pref_notif_access), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts the intent through a PendingIntent sent from the service instead of startActivity.
	 * Every call uses request code 0 with FLAG_UPDATE_CURRENT, so a matching earlier PendingIntent
	 * is reused with its extras replaced. A cancelled PendingIntent is only logged.
	 */
	public void startIntentActivity(Intent intent) {
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
			  PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The task name is prefix plus TaskerTask, for example prefActTaskerTask. Blocked access opens
	 * the external access settings with a toast; otherwise the broadcast is sent only when the
	 * status is OK.
	 */
	public void runTaskerTask(String actionPrefix) {
		String taskerKey = "TaskerTask";
		String task = prefs.getString(actionPrefix + taskerKey, "");
		if (TaskerIntent.testStatus(this).equals(TaskerIntent.Status.AccessBlocked)) {
			startIntentActivity(TaskerIntent.getExternalAccessPrefsIntent());

			Toast.makeText(this, getString(R.string.pref_tasker_access), Toast.LENGTH_LONG).show();
		} else if (TaskerIntent.testStatus(this).equals(TaskerIntent.Status.OK)) {
			sendBroadcast(new TaskerIntent(task));
		}
	}

	/**
	 * Legacy-camera torch. off true, or a flash mode other than off, turns the flash off and
	 * releases the camera. Otherwise it picks torch, then on, then auto, starts a preview and
	 * schedules flashOffTask after 300 seconds with a 325 second wake lock. Unsupported flash
	 * modes and any exception release the camera.
	 */
	public void setCameraFlash(boolean off) {
		try {
			if (camera == null) {
				camera = Camera.open();
			}

			Camera.Parameters parameters = camera.getParameters();

			if (parameters != null) {
                if (off || !parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    handler.removeCallbacks(flashOffTask);
                    if (partialWakeLock.isHeld()) {
                        partialWakeLock.release();
                    }
                } else {
                    List<String> flashModes = parameters.getSupportedFlashModes();

                    if (flashModes == null) {
                        camera.release();
                        camera = null;
                        return;
                    } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    } else {
                        camera.release();
                        camera = null;
                        return;
                    }

                    // The preview is given an offscreen texture so it can start without a visible
                    // surface.
                    SurfaceTexture mPreviewTexture = new SurfaceTexture(1);
                    camera.setPreviewTexture(mPreviewTexture);
                    camera.setParameters(parameters);
                    camera.startPreview();
                    handler.removeCallbacks(flashOffTask);
                    handler.postDelayed(flashOffTask, 300 * 1000);
                    partialWakeLock.acquire(300 * 1000 + 25 * 1000);
                }
            } else if (camera != null) {
				camera.release();
				camera = null;
			}
		} catch (Exception ignored) {
			if (camera != null) {
				camera.release();
				camera = null;
			}
		}
	}

	/**
	 * Second AudioManager reference, set in onCreate, used for volume steps and ringer changes.
	 */
	AudioManager ringerAudio;

	/**
	 * Alternates between normal and vibrate; silent also returns to normal. A SecurityException
	 * without notification policy access opens that settings screen.
	 */
	private void cycleRingerModeIos() {
		int ringerMode = ringerAudio.getRingerMode();

		try {
			if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
				ringerAudio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			} else {
				ringerAudio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			}
		} catch (SecurityException s) {
			if (!notificationManager.isNotificationPolicyAccessGranted()) {
				Toast.makeText(appContext, getString(R.string.pref_accnoti), Toast.LENGTH_LONG)
					  .show();
				startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
	}

	/**
	 * Cycles normal, vibrate, silent and back to normal; any other mode goes to normal.
	 */
	private void cycleRingerMode() {
		int ringerMode = ringerAudio.getRingerMode();

		try {
			if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
				ringerAudio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			} else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
				ringerAudio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			} else if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
				ringerAudio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			} else {
				ringerAudio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			}
		} catch (SecurityException s) {
			if (!notificationManager.isNotificationPolicyAccessGranted()) {
				Toast.makeText(appContext, getString(R.string.pref_accnoti), Toast.LENGTH_LONG)
					  .show();
				startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
	}

	/**
	 * Starts home, closes system dialogs, then sends BACK; a failed home start is only logged and
	 * the other two steps still run.
	 */
	public void goHome() {
		try {
			startActivity(homeIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

        sendBroadcast(closeDialogsIntent);

        performGlobalAction(GLOBAL_ACTION_BACK);
    }

	/**
	 * Sends a down then an up media key through AudioManager, stamped 1 ms before now and at now,
	 * so the receiving player sees a full press.
	 */
	public void sendPlayPause() {
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		long eventtime = SystemClock.uptimeMillis() - 1;

		KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
		audioManager.dispatchMediaKeyEvent(downEvent);

		eventtime++;
		KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
		audioManager.dispatchMediaKeyEvent(upEvent);
	}

	public void sendMediaNext() {

		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		long eventtime = SystemClock.uptimeMillis() - 1;

		KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
		audioManager.dispatchMediaKeyEvent(downEvent);

		eventtime++;
		KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT, 0);
		audioManager.dispatchMediaKeyEvent(upEvent);

	}

	public void sendMediaPrevious() {

		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		long eventtime = SystemClock.uptimeMillis() - 1;

		KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
		audioManager.dispatchMediaKeyEvent(downEvent);

		eventtime++;
		KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
		audioManager.dispatchMediaKeyEvent(upEvent);
	}

	/**
	 * True only when the pressed key is enabled for the current lock state; any other key code
	 * returns false.
	 */
	public boolean isVolumeKeyEnabled(int pressedKey) {
		if (pressedKey == KeyEvent.KEYCODE_VOLUME_DOWN && !isKeyguardLocked() && (
			  prefs.getBoolean("prefVolDownUnlockEnabled", false))) {
			return true;
		} else if ((pressedKey == KeyEvent.KEYCODE_VOLUME_DOWN && isKeyguardLocked() && (
			  prefs.getBoolean("prefVolDownLockEnabled", false)))) {
			return true;
		} else if ((pressedKey == KeyEvent.KEYCODE_VOLUME_UP && !isKeyguardLocked() && (
			  prefs.getBoolean("prefVolUpUnlockEnabled", false)))) {
			return true;
		} else if (pressedKey == KeyEvent.KEYCODE_VOLUME_UP && isKeyguardLocked() && (
			  prefs.getBoolean("prefVolUpLockEnabled", false))) {
			return true;
		}
		return false;
	}

	// Volume key handling, called by the accessibility framework
	@Override
	protected boolean onKeyEvent(KeyEvent event) {

		// Ignore keys during calls, while the camera is in front or while the phone is in a pocket
		if (inCall || cameraForeground || pocketNear) return false;

		// ignore other events
		if (event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN
			  && event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP) {
			return false;
		}

		// Resolves the four actions for the pressed key and lock state into fields the volume
		// runnables read later. A locked volume-down reads prefActSinglePressLockVolDown,
		// defaulting to prefActionVolumeDown, so an unconfigured single press still changes
		// volume.
		keySuffix = "VolUp";
		defaultVolumeAction = "prefActionVolumeUp";
		if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
			keySuffix = "VolDown";
			defaultVolumeAction = "prefActionVolumeDown";
		}

		singlePressAction = prefs.getString("prefActSinglePress" + keySuffix, defaultVolumeAction);
		doublePressAction = prefs.getString("prefActDoublePress" + keySuffix, "prefActionDisable");
		longPressAction = prefs.getString("prefActLongPress" + keySuffix, "prefActionDisable");
		doubleLongPressAction =
			  prefs.getString("prefActDoubleLongPress" + keySuffix, "prefActionDisable");

		if (isKeyguardLocked()) {
			singlePressAction =
				  prefs.getString("prefActSinglePressLock" + keySuffix, defaultVolumeAction);
			doublePressAction = prefs.getString("prefActDoublePressLock" + keySuffix,
				  "prefActionDisable");
			longPressAction =
				  prefs.getString("prefActLongPressLock" + keySuffix, "prefActionDisable");
			doubleLongPressAction = prefs.getString("prefActDoubleLongPressLock" + keySuffix,
				  "prefActionDisable");
		}

		// A disabled key returns false before any timer changes, so the system handles the volume
		// as usual.
		if (!isVolumeKeyEnabled(event.getKeyCode())) {
			return false;
		}

		Runnable volumeDoubleLongPress = this.volumeDoubleLongPress;
		Runnable volumeLongPress = this.volumeLongPress;
		Runnable volumeSinglePress = this.volumeSinglePress;
		// Read on every event so setting changes apply at once; defaults are 750 and 350 ms.
		int LONG_PRESS_DURATION = prefs.getInt("seekLongPressTime", 750);
		int DOUBLE_PRESS_DURATION = prefs.getInt("seekDoublePressTime", 350);

		// VOLUME KEY DOWN (short for PRESS)
		if (event.getAction() == KeyEvent.ACTION_DOWN) {

			// use partialWakeLock to stay awake during long press commands.
			partialWakeLock.acquire(LONG_PRESS_DURATION + 150);
			// Event times are in uptime milliseconds.
			currentPressTime = event.getEventTime();
			handler.removeCallbacks(volumeSinglePress);
				// A down within DOUBLE_PRESS_DURATION of the previous down arms the double-long
				// timer instead of the long one. Downs at 1000 and 1200 ms are 200 apart, under
				// 350, so holding the second until 1950 runs the double-long action.
				if ((currentPressTime - lastPressTime) < DOUBLE_PRESS_DURATION &&
					  !doubleLongPressAction.equals("prefActionDisable")) {
				handler.removeCallbacks(volumeDoubleLongPress);
				handler.postDelayed(volumeDoubleLongPress, LONG_PRESS_DURATION);
			} else if (!longPressAction.equals("prefActionDisable")) {
				handler.removeCallbacks(volumeLongPress);
				handler.postDelayed(volumeLongPress, LONG_PRESS_DURATION);
			}

			lastPressTime = currentPressTime;

		} else if (event.getAction() == KeyEvent.ACTION_UP) { // VOLUME KEY UP (short for RELEASE)
			currentPressTime = event.getEventTime();
			// Release cancels pending holds and stops any volume repeat.
			handler.removeCallbacks(volumeLongPress);
			handler.removeCallbacks(volumeDoubleLongPress);
			handler.removeCallbacks(volumeUpRepeater);
			handler.removeCallbacks(volumeDownRepeater);
			// Releasing a held peek action undoes it
			if ((currentPressTime - lastPressTime) >= LONG_PRESS_DURATION + 1000 && (longPressPeek || doubleLongPressPeek)) {
				if (prefs.getBoolean("prefPeekActions", false)) {
					// When a double-long action fired, it is the one undone.
					if (doubleLongPressPeek) longPressAction = doubleLongPressAction;
					if (longPressAction.equals("prefActionFlash")) {
						setTorch(false);
					} else if (longPressAction.equals("prefActionFlashStrong")) {
						setCameraFlash(true);
					} else if (longPressAction.equals("prefActionLast")) {
						switchToLastApp();
					} else if (longPressAction.equals("prefActionPlay")) {
						sendPlayPause();
					} else if (isGlobalAction(longPressAction)) {
						performGlobalAction(GLOBAL_ACTION_BACK);
					}
					longPressPeek = false;
					doubleLongPressPeek = false;
					return true;
				}
			}

			longPressPeek = false;
			doubleLongPressPeek = false;
			// if long press indeed happened, just return from function to avoid further
			// execution
			if ((currentPressTime - lastPressTime) >= LONG_PRESS_DURATION) {
				return false;
			}

			// if less than double press duration we trigger double command
			if ((currentPressTime - lastReleaseTime) < DOUBLE_PRESS_DURATION
				  && !doublePressAction.equals("prefActionDisable")) {
				// Double press means a release within DOUBLE_PRESS_DURATION of the previous short
				// release; releases at 1100 and 1350 are 250 apart and qualify.
				String klik = "prefActDoublePress" + keySuffix;
				if (isKeyguardLocked()) klik = "prefActDoublePressLock" + keySuffix;
				dispatchDelay = 0;
				if (isKeyguardLocked() && (doublePressAction.equals("prefActionApp")
					  || doublePressAction.equals("prefActionAssistExtra"))) {
					delayedSecureLaunch(doublePressAction);
				}
				runAction(doublePressAction, klik);

			} else if (doublePressAction.equals("prefActionDisable")
				  && doubleLongPressAction.equals("prefActionDisable")) {
				// With neither double action configured there is nothing to wait for, so the
				// single action runs at release without delay.
				String klik = "prefActSinglePress" + keySuffix;
				if (isKeyguardLocked()) klik = "prefActSinglePressLock" + keySuffix;
				dispatchDelay = 0;
				if (isKeyguardLocked() && needsLockDelay(singlePressAction)) {
					delayedSecureLaunch(singlePressAction);
				}
				runAction(singlePressAction, klik);
			} else {
				// delay back to see if we have other combos
				handler.postDelayed(volumeSinglePress, DOUBLE_PRESS_DURATION - 40);
			}

			// Reached only by short presses, since long holds returned earlier, so double presses
			// are measured between short releases.
			lastReleaseTime = currentPressTime;
		}

		return true;
	}


	/**
	 * Timing state machine for the trigger key fed by the log reader. It works like onKeyEvent but
	 * reads the unsuffixed preference keys, prefAct or prefActLock for the single press, and uses
	 * wall-clock time. It shares lastPressTime, lastReleaseTime and the peek flags with
	 * onKeyEvent. Single presses are held back while isBixbyActive, and a lone release arms the
	 * bixbyPending check.
	 */
	public void handlePressCount(int action) {

		if (pocketNear) return;
		// use of single press based on prefAct with prefActLock when needed
		String singlePressAction = prefs.getString("prefAct", "prefActionAssistExtra");

		String doublePressAction = prefs.getString("prefActDoublePress", "prefActionDisable");
		String longPressAction = prefs.getString("prefActLongPress", "prefActionDisable");
		String doubleLongPressAction = prefs.getString("prefActDoubleLongPress", "prefActionDisable");

		if (isKeyguardLocked()) {
			singlePressAction = prefs.getString("prefActLock", "prefActionAssistExtra");
			doublePressAction = prefs.getString("prefActDoublePressLock", "prefActionDisable");
			longPressAction = prefs.getString("prefActLongPressLock", "prefActionDisable");
			doubleLongPressAction =
				  prefs.getString("prefActDoubleLongPressLock", "prefActionDisable");
		}

		Runnable doubleLongPress = this.doubleLongPressTask;
		Runnable longPress = this.longPressTask;
		Runnable singlePress = this.singlePressTask;
		int LONG_PRESS_DURATION = prefs.getInt("seekLongPressTime", 750);
		int DOUBLE_PRESS_DURATION = prefs.getInt("seekDoublePressTime", 350);

		// KEY DOWN (short for PRESS)
		if (action == KeyEvent.ACTION_DOWN) {

			currentPressTime = System.currentTimeMillis();
			handler.removeCallbacks(singlePress);
			// A new press cancels a queued trigger-screen call and any pending check from the last
			// press.
			handler.removeCallbacks(bixbyOpener);
			bixbyPending = false;

			if ((currentPressTime - lastPressTime) < DOUBLE_PRESS_DURATION &&
				  !doubleLongPressAction.equals("prefActionDisable")) {
				handler.removeCallbacks(doubleLongPress);
				handler.postDelayed(doubleLongPress, LONG_PRESS_DURATION);
			} else if (!longPressAction.equals("prefActionDisable")) {
				handler.removeCallbacks(longPress);
				handler.postDelayed(longPress, LONG_PRESS_DURATION);
			}

			// wait for long press to be intercepted if there is long press detection
			lastPressTime = currentPressTime;

		} else if (action == KeyEvent.ACTION_UP) { // KEY UP (short for RELEASE)
			currentPressTime = System.currentTimeMillis();
			handler.removeCallbacks(longPress);
			handler.removeCallbacks(doubleLongPress);
			handler.removeCallbacks(volumeUpRepeater);
			handler.removeCallbacks(volumeDownRepeater);

			// Releasing a held peek action undoes it
			if ((currentPressTime - lastPressTime) >= LONG_PRESS_DURATION + 1000 && (longPressPeek || doubleLongPressPeek)) {
				if (prefs.getBoolean("prefPeekActions", false)) {
					if (doubleLongPressPeek) longPressAction = doubleLongPressAction;
					if (longPressAction.equals("prefActionFlash")) {
						setTorch(false);
					} else if (longPressAction.equals("prefActionFlashStrong")) {
						setCameraFlash(true);
					} else if (longPressAction.equals("prefActionLast")) {
						switchToLastApp();
					} else if (longPressAction.equals("prefActionPlay")) {
						sendPlayPause();
					} else {
						// Any other peek action here is undone with BACK.
						performGlobalAction(GLOBAL_ACTION_BACK);
					}
					longPressPeek = false;
					doubleLongPressPeek = false;
					return;
				}
			}

			longPressPeek = false;
			doubleLongPressPeek = false;

			// If long press indeed happened, just return from function to avoid further
			// execution
			if ((currentPressTime - lastPressTime) >= LONG_PRESS_DURATION) {
				return;
			}

			// A single press outside the double press window marks Bixby as possibly opening
			if ((currentPressTime - lastReleaseTime) > DOUBLE_PRESS_DURATION && !lastSeenPackage.equals("com.samsung.android.app.spage")) {
				// Releases at 0 and 500 ms are 500 apart, over 350, so the second arms the check
				// unless lastSeenPackage is already the trigger package.
				bixbyPending = true;
				handler.postDelayed(bixbyReset, 750);
			}

			// If less than double press duration we trigger double command
			if ((currentPressTime - lastReleaseTime) < DOUBLE_PRESS_DURATION
				  && !doublePressAction.equals("prefActionDisable")) {
				String klik = "prefActDoublePress";
				if (isKeyguardLocked()) klik += "Lock";
				dispatchDelay = 0;
				if (isKeyguardLocked() && needsLockDelay(doublePressAction)) {
					delayedSecureLaunch(doublePressAction);
				}
				runAction(doublePressAction, klik);

			} else if (doublePressAction.equals("prefActionDisable") && doubleLongPressAction.equals("prefActionDisable")) {
				String klik = "prefAct";
				if (isKeyguardLocked()) klik += "Lock";
				// When the trigger app answers presses itself, no single action runs.
				if (!isBixbyActive()) {
					dispatchDelay = 0;
					if (isKeyguardLocked() && needsLockDelay(singlePressAction)) {
						 delayedSecureLaunch(singlePressAction);
					}
					runAction(singlePressAction, klik);
				}
			} else {
				// Delay back to see if we have other combos
				handler.postDelayed(singlePress, DOUBLE_PRESS_DURATION - 40);
			}
			// Reached only by short presses, as the long-hold returns above skip it.
			lastReleaseTime = currentPressTime;
		}
	}

}
