/*
 * Holds one app's package name, display label and icon; callers fill the public fields directly or
 * through the three-argument constructor.
 */
package app.remap;

import android.graphics.drawable.Drawable;

public class AppInfo {
    public String label;
    public Drawable icon;
    public String packageName;

    public AppInfo() {
    }
    public AppInfo(String packageName, String label, Drawable icon) {
        this.label=label;
        this.icon=icon;
        this.packageName=packageName;
    }
}
