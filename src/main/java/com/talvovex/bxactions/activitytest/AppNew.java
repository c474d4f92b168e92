package com.talvovex.bxactions.activitytest;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Started by the services when the assistant opened on the lock screen: it comes up over the
 * keyguard, which covers the assistant's window, and closes again once its window is shown.
 */
public class AppNew extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            finish();
        }
    }
}
