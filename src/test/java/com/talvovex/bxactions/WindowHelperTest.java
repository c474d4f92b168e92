package com.talvovex.bxactions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowHelperTest {

    /** The device's media store: it keeps the rows it is given, by the file path in "_data". */
    public static class MediaStoreProvider extends ContentProvider {
        final List<String> paths = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            int id = paths.indexOf(args[0]);
            if (id >= 0) cursor.addRow(new Object[]{id});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.Images.Media.DATA));
            return Uri.withAppendedPath(uri, "" + (paths.size() - 1));
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void savedScreenshotIsNotified() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        WindowHelper helper = Robolectric.buildActivity(WindowHelper.class).create().get();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Screenshots");
        dir.mkdirs();
        File file = new File(dir, "Screenshot_20261216-093000.png");
        new FileOutputStream(file).close();

        helper.notifyScreenshot(file, "", null);

        NotificationManager manager =
                (NotificationManager) helper.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1111);
        assertEquals(helper.getString(R.string.pref_screen_captured),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "0"),
                shadowOf(notification.contentIntent).getSavedIntent().getData());
    }
}
