package com.talvovex.bxactions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowHelperTest {

    @Test
    public void savedScreenshotIsNotifiedAndItsTapOpensTheImage() throws Exception {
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
        // The media store keeps no row by file path, so the tap opens the file through the FileProvider.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        Uri image = open.getData();
        assertEquals("com.talvovex.bxactions.fileprovider", image.getAuthority());
        assertEquals(file.getName(), image.getLastPathSegment());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
