/*
 * Takes a single screenshot of the whole display through screen-capture permission and saves it as
 * a PNG under DCIM/Screenshots on external storage. It then posts a notification whose tap opens
 * the image. onCreate starts a looper thread for backgroundHandler and asks for permission.
 * onActivityResult builds the save folder, a virtual display that feeds an ImageReader, an
 * orientation listener and a projection callback. ImageSaver writes the first frame. The saver,
 * the listener, the callback or a failure can each reach stopCapture, which releases everything on
 * the background thread, scans and notifies the file, and finishes the activity. captureState and
 * stopped keep the save and the teardown to one run each.
 */
package com.talvovex.bxactions;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WindowHelper extends Activity {

    /**
     * Set in onActivityResult; it stays null when the permission dialog is refused.
     */
    private MediaProjection projection;
    private int densityDpi;
    private Display display;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private Handler backgroundHandler;
    private MediaProjectionManager projectionManager;
    /**
     * 0 until the first frame is taken, then 1; frames arriving later are only closed.
     */
    private int captureState = 0;
    /**
     * Created with the activity on the main thread; it carries the delayed notification, the
     * closing of the activity and the scanner timeout.
     */
    private Handler mainHandler = new Handler();
    /**
     * Ends with a slash, so saveDir + fileName is the full file path.
     */
    private String saveDir;
    private OrientationListener orientationListener;
    /**
     * Set by the saver and reset to null on a failed save; the teardown reads it to decide whether
     * to scan and notify.
     */
    private String fileName;
    /**
     * Real display size captured in setupVirtualDisplay; the bitmap size and the rotation check
     * both compare against it.
     */
    private int width;
    private int height;
    /**
     * Runs the Looper that backgroundHandler is bound to.
     */
    Thread looperThread;

    /**
     * Shared by the saver and the teardown, and each of them closes it.
     */
    FileOutputStream outputStream = null;

    boolean stopped = false;// set once the capture teardown has been started

    /**
     * Needs projection, display, densityDpi and backgroundHandler to be set first, as
     * onActivityResult does before calling it.
     */
    private void setupVirtualDisplay() {
        // get width and height
        Point size = new Point();
        // getRealSize includes the system bar areas, so the virtual display covers the whole
        // panel.
        display.getRealSize(size);
        width = size.x;
        height = size.y;
        // Holds at most two frames; each acquired frame must be closed before more can be
        // acquired.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        virtualDisplay = projection.createVirtualDisplay("screencap",
                width, height, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                imageReader.getSurface(), null, backgroundHandler);
        // The listener runs on the background looper, so pixel copying and PNG writing stay off
        // the main thread.
        imageReader.setOnImageAvailableListener(new ImageSaver(), backgroundHandler);
    }

    private class ImageSaver implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            Bitmap bitmap = null;
            try {
                // Skips any older queued frame; it returns null when there is no new frame.
                image = reader.acquireLatestImage();
                if (image != null) {
                    if (captureState == 0) {
                        captureState = 1;
                        Image.Plane[] planes = image.getPlanes();
                        ByteBuffer buffer = planes[0].getBuffer();
                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // Rows may be wider than the image. For example, width 1080, pixelStride 4
                        // and rowStride 4352 give 4352 − 4320 = 32 bytes of padding. The bitmap is
                        // then 1080 + 8 = 1088 pixels wide, so copyPixelsFromBuffer reads the
                        // padded rows exactly. The bitmap is not cropped afterwards, so the PNG
                        // keeps those columns.
                        int rowPadding = rowStride - pixelStride * width;
                        bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride,
                                height, Bitmap.Config.ARGB_8888);
                        bitmap.copyPixelsFromBuffer(buffer);

                        // Names have one-second resolution; two captures within the same second
                        // write to the same file.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
                        String date = sdf.format(new Date());
                        fileName = "Screenshot_" + date + ".png";
                        outputStream = new FileOutputStream(saveDir + fileName);
                        // PNG is lossless, so Bitmap.compress ignores the quality value 95.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 95, outputStream);
                        // The teardown is posted to this same background looper, so it runs only
                        // after this listener returns and the finally block has closed the stream.
                        stopCapture();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If the exception came before captureState was set, for example from
                // acquireLatestImage, the state is still 0 and a later frame can try again.
                if (captureState == 1) {
                    // The frame could not be saved: the capture still ends, with nothing to notify.
                    fileName = null;
                    stopCapture();
                }
            } finally {
                // The teardown also closes this stream; a second close of a FileOutputStream has
                // no further effect.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bitmap != null) {
                    // Frees the pixel memory now instead of waiting for garbage collection.
                    bitmap.recycle();
                }
                if (image != null) {
                    // Closing returns the frame to the reader; with a limit of two, acquiring
                    // fails once two frames are held open.
                    image.close();
                }
            }
        }
    }

    /**
     * Looks up the MediaStore image row whose DATA column equals the file's absolute path and
     * returns its content URI. If no row exists, it inserts one for a file that exists. It returns
     * null for a missing file or a refused insert.
     */
    static public Uri getMediaUri(Context c, File path) {
        final String where = MediaStore.Images.Media.DATA + "=? ";
        final String[] selectionArgs = {
                path.getAbsolutePath()
        };
        final ContentResolver resolver = c.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{BaseColumns._ID}, where, selectionArgs, null);
        // moveToFirst is false for an empty result; when several rows match, only the first is
        // used.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
            cursor.close();

            // An _ID of 42, for example, yields the images content URI with "/42" appended.
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (path.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path.getAbsolutePath());
            try {
                return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (IllegalArgumentException e) {
                // Newer media stores refuse a row by file path; the caller then uses its fallback.
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Compares the current real display size against the captured width and height on each sensor
     * report.
     */
    private class OrientationListener extends OrientationEventListener {
        OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // The sensor reports small tilts all the time; only a rotation of the display ends
            // the capture.
            Point size = new Point();
            display.getRealSize(size);
            if (size.x != width || size.y != height)
                stopCapture();
        }
    }

    /**
     * Called when the system stops the projection, for example when capture permission is
     * withdrawn; it ends the capture the same way.
     */
    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            stopCapture();
        }
    }

    /**
     * The system shows a consent dialog; the result comes back to onActivityResult under request
     * code 100.
     */
    private void requestCapturePermission() {
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 100);
    }

    /**
     * Reached from the saver, the orientation listener, the projection callback and a refused or
     * unusable capture; the stopped flag makes the teardown run only once whichever fires first.
     */
    private void stopCapture() {
        if (!stopped) {
            stopped = true;
            // Posted to the background looper so it runs after any frame callback already running
            // there, and so Looper.myLooper() inside it is that looper.
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The display is released before the reader is closed, so no new frame is
                    // delivered into a closed reader.
                    if (virtualDisplay != null)
                        virtualDisplay.release();
                    if (imageReader != null)
                        imageReader.setOnImageAvailableListener(null, null);

                    if (orientationListener != null)
                        orientationListener.disable();

                    if (imageReader != null)
                        imageReader.close();

                    if (projection != null)
                        projection.stop();

                    // Only a saved frame is scanned and notified; without one fileName is null.
                    String path = saveDir + fileName;
                    if (fileName != null)
                        new MediaScanner(WindowHelper.this, new File(path));

                    // The 500 ms wait lets the scan started above go first, so getMediaUri is more
                    // likely to find an existing row than to insert one.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (fileName != null)
                                notifyScreenshot(new File(saveDir + fileName),"",null);
                        }
                    }, 500);

                    if(looperThread != null){
                        try {
                            looperThread.interrupt();
                        } catch(SecurityException ignored) {}
                    }
                    // This is the background thread's looper; quitting it lets looperThread's
                    // run() return and drops messages still queued there.
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            });

            // Posted to the main thread, since the runnable above quits the background looper; the
            // scanner's onScanCompleted may close the activity sooner.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeActivity();
                }
            }, 1500);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code used in requestCapturePermission.
        if (requestCode == 100) {
            // A cancelled permission dialog yields null here, and the teardown then ends the
            // looper thread and closes the activity.
            projection = projectionManager.getMediaProjection(resultCode, data);
            if (projection != null) {
                File externalStorageDir = Environment
                        .getExternalStorageDirectory();
                if (externalStorageDir != null) {
                    // On a typical device this becomes something like
                    // /storage/emulated/0/DCIM/Screenshots/.
                    saveDir = externalStorageDir.getAbsolutePath()
                            + "/DCIM/Screenshots/";
                    File storeDirectory = new File(saveDir);
                    if (!storeDirectory.exists()) {
                        boolean success = storeDirectory.mkdirs();
                        // If the folder cannot be made, the teardown runs with fileName still
                        // null, so nothing is scanned or notified and the activity closes after
                        // 1500 ms.
                        if (!success) {
                            stopCapture();
                            return;
                        }
                    }

                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    densityDpi = metrics.densityDpi;
                    display = getWindowManager().getDefaultDisplay();
                    setupVirtualDisplay();
                    // A rotation that changes the display size ends the capture, since the size read
                    // in setupVirtualDisplay would no longer match.
                    orientationListener = new OrientationListener(this);

                    // Without an orientation sensor the listener stays disabled, and a rotation
                    // then does not end the capture.
                    if (orientationListener.canDetectOrientation())
                        orientationListener.enable();
                    // Its onStop runs on the background looper, like the frame listener.
                    projection.registerCallback(new ProjectionCallback(), backgroundHandler);
                }
            } else {
                stopCapture();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each new instance starts able to save one frame and run one teardown.
        captureState = 0;
        stopped = false;

        Window w = this.getWindow();
        // Turns off the enter animation for this activity.
        this.overridePendingTransition(0, 0);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // FLAG_NOT_FOCUSABLE keeps this window from taking key input focus.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // An alpha of 00 makes the bar fully transparent, whatever the RGB part is.
        w.setStatusBarColor(0x00ffffff);
        w.setNavigationBarColor(0x00ffffff);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

        Log.i("Key_event","bxActions onCreate");

        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        looperThread = new Thread(){
            @Override
            public void run() {
                Looper.prepare();

                // Created after Looper.prepare, so the handler is bound to this thread's looper,
                // not to the main one.
                backgroundHandler = new Handler();

                Looper.loop();
            }
        };

        looperThread.start();

        // Called last, so the looper thread is already started when the result arrives.
        requestCapturePermission();
    }

    /**
     * Reached from scan completion and from the 1500 ms timer in stopCapture, whichever fires
     * first.
     */
    public void closeActivity() {
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * Connects as soon as it is built, scans the file once connected, and then disconnects and
     * closes the activity when the scan completes.
     */
    public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection scanner;
        private File targetFile;

        public MediaScanner(Context context, File target) {
            this.targetFile = target;
            this.scanner = new MediaScannerConnection(context, this);
            scanner.connect();

            // Disconnects after 1000 ms in case the scan never completes; posted to the main thread,
            // since the background looper is quit right after this scanner is made.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scanner != null && scanner.isConnected()) {
                        scanner.disconnect();
                    }
                }
            }, 1000);
        }

        @Override
        public void onMediaScannerConnected() {
            // A null MIME type lets the scanner infer the type from the .png extension.
            scanner.scanFile(targetFile.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            scanner.disconnect();
            closeActivity();
        }
    }

    /**
     * Prefers a MediaStore content URI and falls back to a FileProvider URI under this app's
     * authority. It wraps an ACTION_VIEW intent for that URI in a PendingIntent and posts a
     * high-priority notification that clears when tapped.
     */
    public void notifyScreenshot(File imagePath, String action, Bitmap bitmap) {
        Uri imageUri = getMediaUri(this, imagePath);
        if (imageUri == null){
            imageUri = FileProvider.getUriForFile(this, "com.talvovex.bxactions.fileprovider", imagePath);
        }
        Log.i("Key_event","imageUri: " + imageUri);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(imageUri, "image/*");
        // FLAG_GRANT_READ_URI_PERMISSION lets the viewing app open the URI; FLAG_ACTIVITY_NEW_TASK
        // is needed because the intent is launched from outside an activity.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent p = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android 8.0 and later require a channel; creating a channel whose id already exists does
        // not replace its importance or vibration settings.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notifyChannel = "Id_Screenshot_1";
            NotificationChannel channel = new NotificationChannel(notifyChannel, "Screenshot", NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            // No delay, then a vibration of 250 ms.
            channel.setVibrationPattern(new long[]{0, 250});
            notificationManager.createNotificationChannel(channel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notifyChannel)
                    .setContentTitle(getString(R.string.pref_screen_captured))
                    .setContentText(getString(R.string.pref_screen_captured_sum))
                    .setSmallIcon(R.drawable.notify)
                    .setContentIntent(p)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(new long[]{0, 250})
                    .setAutoCancel(true);

            // A fixed id, so each new screenshot replaces the previous notification instead of
            // adding another.
            notificationManager.notify(1111, builder.build());
        }
        else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.pref_screen_captured))
                    .setContentText(getString(R.string.pref_screen_captured_sum))
                    .setSmallIcon(R.drawable.notify)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(new long[]{0, 250})
                    .setContentIntent(p)
                    .setAutoCancel(true);

            // Uses a different fixed id on older versions, with the same replacing behaviour.
            notificationManager.notify(2222, builder.build());
        }
    }
}
