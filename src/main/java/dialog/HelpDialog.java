package dialog;

import android.app.Activity;
import android.app.AlertDialog;

import com.talvovex.bxactions.R;

/**
 * The app's help: how the keys are remapped and where each setting lives.
 */
public class HelpDialog {

    private final Activity activity;

    public HelpDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(boolean cancelable) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.help_title)
                .setMessage(R.string.help_text)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(cancelable)
                .show();
    }
}
