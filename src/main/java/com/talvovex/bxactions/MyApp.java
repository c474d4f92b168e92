package com.talvovex.bxactions;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import java.io.IOException;

public class MyApp extends Application {

    /**
     * Sends the key through the root shell, the way the services send their screenshot key.
     */
    public static void sendKeyEvent(Context context, int keyCode) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", "input keyevent " + keyCode});
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            Toast.makeText(context, context.getString(R.string.pref_noroot), Toast.LENGTH_SHORT).show();
        }
    }
}
