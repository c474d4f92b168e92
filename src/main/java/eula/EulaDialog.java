/*
 * Shows the licence title and text in an alert dialog whose OK button only closes it. The holder
 * keeps the Activity it was built with for later show calls.
 */
package eula;

import android.app.Activity;
import android.app.AlertDialog;

import com.talvovex.bxactions.R;

/**
 * The licence terms, opened from the tutorial's licence link.
 */
public class EulaDialog {

    private final Activity activity;

    public EulaDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.eula_title)
                .setMessage(R.string.eula_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
