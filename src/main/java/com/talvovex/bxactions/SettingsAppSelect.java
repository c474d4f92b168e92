/*
 * Lets the user pick one launchable app to add to the customised list kept by RemapUtils. onCreate
 * builds an ArrayAdapter and then loads every activity in the launcher category, sorted by label,
 * leaving out packages that are already customised. The system UI and the current home app are
 * added at the top when they are installed and not already customised. Tapping a row stores its
 * package through RemapUtils.addCustomApp and finishes, and onPause also finishes, so
 * SettingsAppList reloads on any return.
 */
package com.talvovex.bxactions;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.remap.AppInfo;
import app.remap.RemapUtils;

public class SettingsAppSelect extends ListActivity {

  /**
   * SDK level read once when the class loads; onCreate uses it to style the action bar only below
   * Lollipop.
   */
  private final static int sdkVersion = android.os.Build.VERSION.SDK_INT;
  public final static String packageName = SettingsAppSelect.class.getPackage().getName();
  private PackageManager packageManager;
  private AppSelectAdapter adapter;
  private ArrayList<AppInfo> appItems = null;
  Context context;

  /**
   * Packages that are already customised; loadLaunchableApps fills this and uses it to keep them
   * out of the picker.
   */
  List<String> hiddenPackages ;
  SharedPreferences preferences;

  static {
    new StringBuilder().append(packageName).append(".pro");
  }

  /**
   * Maps AppInfo items to rows. clear and addAll refresh the list at once because onCreate turns
   * on notify-on-change.
   */
  private class AppSelectAdapter extends ArrayAdapter<AppInfo>  {
    private final LayoutInflater inflater;

    /**
     * Also stores the context in the activity's field, which loadLaunchableApps passes to
     * RemapUtils. The adapter must therefore be built before the apps are loaded.
     */
    public AppSelectAdapter(final Context context, final int textViewResourceId) {
      super(context, textViewResourceId);
      inflater = LayoutInflater.from(context);
      SettingsAppSelect.this.context=context;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    /**
     * Reuses convertView when one is given. The click listener is set again on every call, so a
     * recycled row adds the app it currently shows.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
      final AppInfo appInfo = getItem(position);
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.widget_item, parent, false);
      }

      ImageView appIcon = (ImageView) convertView.findViewById(R.id.icon);

      TextView appLabel = (TextView) convertView.findViewById(R.id.title);
      appIcon.setImageDrawable(appInfo.icon);
      appLabel.setText(appInfo.label);
      convertView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Adds the package, then finishing returns control to SettingsAppList, whose
          // onActivityResult reloads its list.
          RemapUtils.addCustomApp(context, appInfo.packageName);
          SettingsAppSelect.this.finish();
        }
      });
      return convertView;
    }
  }

  /**
   * onCreate calls this on the UI thread, where runOnUiThread runs the Runnable at once. The list
   * is therefore built synchronously, and exceptions raised while building it also reach the catch
   * below.
   */
  private void loadLaunchableApps() {
    appItems = new ArrayList<AppInfo>();
    try
    {
      final Intent intent = new Intent(Intent.ACTION_MAIN, null);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      final List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
      // Orders the apps by their display labels before the rows are built.
      Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));
      hiddenPackages = RemapUtils.getCustomApps(context);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          for (final ResolveInfo res : apps)
          {
            final AppInfo appInfo = new AppInfo(res.activityInfo.packageName, res.loadLabel(packageManager).toString(), res.loadIcon(packageManager));
            if (!hiddenPackages.contains(res.activityInfo.packageName)) {
              appItems.add(appInfo);
            }
          }

          //add system default
          Intent homeScreen = new Intent(Intent.ACTION_MAIN);
          homeScreen.addCategory(Intent.CATEGORY_HOME);
          ResolveInfo currentLauncher = getPackageManager().resolveActivity(homeScreen, 0);

          // When nothing resolves, or the resolved package is "android", this fallback package
          // name is tried instead.
          String launcherPackage = "com.android.launcher";
          if (currentLauncher != null && currentLauncher.activityInfo != null && !currentLauncher.activityInfo.packageName.equals("android")) {
            launcherPackage = currentLauncher.activityInfo.packageName;
          }

          try {
            ApplicationInfo systemLauncherInfo = packageManager.getApplicationInfo(launcherPackage, 0);
            AppInfo nAppInfo = new AppInfo(launcherPackage, systemLauncherInfo.loadLabel(packageManager).toString(), systemLauncherInfo.loadIcon(packageManager));
            // Inserted at index 0 before the system UI entry, so when both are present the system
            // UI comes first and the home app second.
            if (!hiddenPackages.contains(launcherPackage)) appItems.add(0, nAppInfo);
          } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed is only logged and left out.
            e.printStackTrace();
          }

          try {
            ApplicationInfo systemLauncherInfo = packageManager.getApplicationInfo("com.android.systemui", 0);
            AppInfo nAppInfo = new AppInfo("com.android.systemui", systemLauncherInfo.loadLabel(packageManager).toString(), systemLauncherInfo.loadIcon(packageManager));
            if (!hiddenPackages.contains("com.android.systemui")) appItems.add(0, nAppInfo);
          } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
          }

          // Replacing the contents rather than appending keeps a repeated load from duplicating
          // rows.
          adapter.clear();
          adapter.addAll(appItems);
        }
      });
    }
    catch (Exception e)
    {
      Toast.makeText(getApplicationContext(), "Android crashed, too many apps installed?", Toast.LENGTH_LONG).show();
      e.printStackTrace();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Window features must be requested before any content is set, so this call comes first.
    this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    super.onCreate(savedInstanceState);
    this.setTitle(getString(R.string.app_select));
    setContentView(R.layout.exclude_list);
    // The action bar colour and the hidden icon apply only below Lollipop.
    if (getActionBar() != null && sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
      getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colMain_1)));
      getActionBar().setIcon(android.R.color.transparent);
    }
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = preferences.edit();
    String type = getIntent().getStringExtra(Intent.EXTRA_TITLE);
    packageManager = this.getPackageManager();
    adapter = new AppSelectAdapter(this, R.layout.exclude_list_item);
    adapter.setNotifyOnChange(true);
    setListAdapter(adapter);
    loadLaunchableApps();
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    boolean handled = super.onMenuItemSelected(featureId, item);
    if (item.getItemId() == android.R.id.home) {
      finish();
      handled = true;
    }
    return handled;
  }

  @Override
  public void onPause() {
    super.onPause();

    // Any pause, including a switch to another app, closes the picker, so SettingsAppList's
    // onActivityResult runs and reloads.
    finish();
  }

}
