package com.talvovex.bxactions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Stand-in for Tasker's helper, which no registry serves; written from the services' calls. The
 * intent asks Tasker to run the named task; testStatus answers from what this device can tell.
 */
public class TaskerIntent extends Intent {

    public static final String TASKER_PACKAGE = "net.dinglisch.android.taskerm";
    public static final String ACTION_TASK = "net.dinglisch.android.tasker.ACTION_TASK";
    public static final String EXTRA_TASK_NAME = "task_name";

    public enum Status { NotInstalled, AccessBlocked, OK }

    public TaskerIntent(String taskName) {
        super(ACTION_TASK);
        putExtra(EXTRA_TASK_NAME, taskName);
    }

    /**
     * NotInstalled without Tasker; AccessBlocked when Tasker takes no task broadcast from other
     * apps (its external access is off); otherwise OK.
     */
    public static Status testStatus(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(TASKER_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return Status.NotInstalled;
        }
        Intent task = new Intent(ACTION_TASK).setPackage(TASKER_PACKAGE);
        return pm.queryBroadcastReceivers(task, 0).isEmpty() ? Status.AccessBlocked : Status.OK;
    }

    /** Tasker's settings page, where its external access is turned on. */
    public static Intent getExternalAccessPrefsIntent() {
        return new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(TASKER_PACKAGE);
    }
}
