package com.talvovex.bxactions;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import java.io.IOException;
import java.io.PrintStream;

public class MyApp extends Application {

    /**
     * A crash's stack trace is written to the file "stack.trace", which SettingsTips mails, and
     * the crash then goes on to the handler that was there before.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                try (PrintStream out = new PrintStream(openFileOutput("stack.trace", MODE_PRIVATE))) {
                    e.printStackTrace(out);
                } catch (IOException ignored) {
                }
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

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
