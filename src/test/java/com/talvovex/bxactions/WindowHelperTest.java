/*
 * Robolectric tests of the WindowHelper activity. The first test posts the screenshot
 * notification. The other two follow the helper's screen-capture request and its looper thread:
 * they find the thread ready through a private field, answer the pending request for result, and
 * build a granted projection from a dynamic proxy wrapped in a Binder. The proxy saves the
 * callback the helper registers, so a test can end the projection from the system's side. A
 * compatibility override set while granting is cleared after the test.
 */
package com.talvovex.bxactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class WindowHelperTest {

    /**
     * The callback the helper handed to the projection's start, used to stop the projection from
     * outside.
     */
    private IMediaProjectionCallback systemSide;
    /**
     * Set once grant() installs compatibility overrides, so clearOverrides only undoes what was
     * set.
     */
    private boolean overridden;

    /** The helper as it waits for the capture permission, its looper thread ready. */
    private WindowHelper started() throws Exception {
        // Only create runs, which leaves the capture request pending and the looper thread
        // starting.
        WindowHelper helper = Robolectric.buildActivity(WindowHelper.class).create().get();
        // backgroundHandler is private, so it is read by reflection; it turns non-null once the
        // looper thread is ready.
        Field handler = WindowHelper.class.getDeclaredField("backgroundHandler");
        handler.setAccessible(true);
        // Polls every 5 ms with no timeout, so a handler that never appears hangs the test.
        while (handler.get(helper) == null) {
            Thread.sleep(5);
        }
        return helper;
    }

    /** The capture permission granted: a projection as the system hands it over. */
    private Intent grant() {
        // The app targets SDK 25, so Android 14 and later do not require a callback before capture.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(new HashSet<>(), new HashSet<>(List.of(269849258L))));
        overridden = true;
        // The proxy saves the callback passed to start and answers every call with true for
        // boolean results, 0 for int results, or null otherwise.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("start")) {
                        systemSide = (IMediaProjectionCallback) args[0];
                    }
                    return method.getReturnType() == boolean.class ? Boolean.TRUE
                            : method.getReturnType() == int.class ? 0 : null;
                });
        // queryLocalInterface returning the proxy lets the usual AIDL asInterface lookup hand back
        // the proxy itself instead of a remote stub.
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        };
        // The Binder travels under EXTRA_MEDIA_PROJECTION, the extra the projection manager reads
        // from the result data.
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
    }

    private void answer(WindowHelper helper, int result, Intent data) {
        // Answers the helper's latest request for result with the given result code and data.
        Intent request = shadowOf(helper).getNextStartedActivityForResult().intent;
        shadowOf(helper).receiveResult(request, result, data);
    }

    @After
    public void clearOverrides() {
        if (overridden) {
            Compatibility.clearOverrides();
        }
    }

    @Test
    public void savedScreenshotIsNotifiedAndItsTapOpensTheImage() throws Exception {
        WindowHelper helper = Robolectric.buildActivity(WindowHelper.class).create().get();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Screenshots");
        dir.mkdirs();
        // An empty file is enough, since only its path and name are checked.
        File file = new File(dir, "Screenshot_20261216-093000.png");
        new FileOutputStream(file).close();

        helper.notifyScreenshot(file, "", null);

        NotificationManager manager =
                (NotificationManager) helper.getSystemService(Context.NOTIFICATION_SERVICE);
        // The screenshot notification is looked up under id 1111.
        Notification notification = shadowOf(manager).getNotification(1111);
        assertEquals(helper.getString(R.string.pref_screen_captured),
                notification.extras.getString(Notification.EXTRA_TITLE));
        // The media store keeps no row by file path, so the tap opens the file through the FileProvider.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        Uri image = open.getData();
        // The authority is the package name plus .fileprovider, and the last path segment keeps
        // the file's name.
        assertEquals("com.talvovex.bxactions.fileprovider", image.getAuthority());
        assertEquals(file.getName(), image.getLastPathSegment());
        // The flag lets the viewer read the content URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void tiltsKeepTheCaptureAndAStopBeforeAnyFrameNotifiesNothing() throws Exception {
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered before the helper starts, so the helper can find it.
        shadowOf(sensors).addSensor(accelerometer);
        WindowHelper helper = started();
        answer(helper, Activity.RESULT_OK, grant());

        // Held upright, the phone reports an orientation; the display does not turn.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 9.8f, 0f}).build());
        // The 500 ms join only waits; the thread still alive afterwards shows the tilt did not end
        // the capture.
        helper.looperThread.join(500);
        assertTrue(helper.looperThread.isAlive());

        // The projection ends from outside before a frame came: nothing was captured.
        systemSide.onStop();
        helper.looperThread.join(10000);
        assertFalse(helper.looperThread.isAlive());
        // Idling 1500 ms runs any delayed main-thread work before notifications are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        NotificationManager manager =
                (NotificationManager) helper.getSystemService(Context.NOTIFICATION_SERVICE);
        // No frame arrived, so no screenshot notification was posted.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void refusedCaptureEndsTheLooperThreadAndTheHelper() throws Exception {
        WindowHelper helper = started();
        // A refusal carries no data, so null is passed.
        answer(helper, Activity.RESULT_CANCELED, null);

        helper.looperThread.join(10000);
        assertFalse(helper.looperThread.isAlive());
        // Finishing happens on the main thread after the looper thread ends, hence the idle before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(helper.isFinishing());
    }
}
