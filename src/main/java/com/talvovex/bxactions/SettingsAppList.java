/*
 * Shows, as a RecyclerView list, the installed apps that RemapUtils reports as customised, with
 * two switches per row whose states are stored in the default SharedPreferences. The add icon in
 * the action bar starts SettingsAppSelect with request code 45, and onActivityResult reloads the
 * list from RemapUtils when that activity returns. The adapter reads the activity's appItems field
 * directly, so reassigning that field and notifying the adapter is enough to refresh the rows.
 * Removing a row deletes the app's matching preference keys, drops it from appItems and saves the
 * remaining list back through RemapUtils.
 */
package com.talvovex.bxactions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.remap.AppInfo;
import app.remap.RemapUtils;

/**
 * Settings screen listing the apps that carry per-app overrides. Each app has two flags in the
 * default preferences, "bixbi_custom_<package>" and "volume_custom_<package>", and removing an app
 * from the list also deletes its "_custom_<package>" keys.
 */
public class SettingsAppList extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Options menu kept from onCreateOptionsMenu; it is null until the menu has been built.
   */
  Menu menu;

  private List<AppInfo> appItems;
  Context context;
  ItemTouchHelper itemTouchHelper;
  RecyclerView recyclerView;
  AppListAdapter adapter;

  SharedPreferences preferences;
  SharedPreferences.Editor editor;
  boolean showBixbyRow = true;

  public SettingsAppList() {
    Arrays.asList("prefWidgetMusic");
  }

  public Boolean isProUnlocked()
  {
    // The stored flag is read, but every user is treated as unlocked
    preferences.getBoolean("100", false);
    return true;
  }

  /**
   * Turns each stored package name into an AppInfo with its label and icon from PackageManager. A
   * package that is no longer installed throws NameNotFoundException, which is logged, and the
   * package is left out, so the result can be shorter than the stored list. An empty stored list
   * gives an empty list.
   */
  public List<AppInfo> loadAppItems() {
    Log.i("myWidgetItemList", "loadWidgets");
    List<String> widgetItems = RemapUtils.getCustomApps(context);
    List<AppInfo> resultList = new ArrayList<>();
    PackageManager pm = getPackageManager();
    for (String item : widgetItems) {
      try {
        ApplicationInfo ai = pm.getApplicationInfo(item, 0);
        resultList.add(new AppInfo(item, ai.loadLabel(pm).toString(), ai.loadIcon(pm)));
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
    return resultList;
  }

  /**
   * With at least one app, the hint fades to transparent and is removed from layout once the fade
   * ends. With a null or empty list, the hint is made visible first so that its fade back to full
   * opacity can be seen. onCreate starts the hint INVISIBLE and onResume calls this method, so the
   * first show-or-hide decision is made on resume.
   */
  public void updateHintVisibility() {
    if (appItems != null && appItems.size() > 0) {
      ((TextView)findViewById(R.id.hint)).animate().alpha(0).withEndAction(new Runnable() {
        @Override
        public void run() {
          findViewById(R.id.hint).setVisibility(View.GONE);
        }
      });
    } else {
      findViewById(R.id.hint).setVisibility(View.VISIBLE);
      ((TextView)findViewById(R.id.hint)).animate().alpha(1);
    }
  }

  /**
   * Request code 45 is the one used when starting SettingsAppSelect. The result code is not
   * checked, so the list is reloaded even when the picker was closed without a choice. Android
   * delivers this before onResume, whose updateHintVisibility call then reflects the reloaded
   * list.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 45) {
      // A new list object replaces the field. The adapter reads appItems from the activity rather
      // than holding its own copy, so notifyDataSetChanged sees the new list.
      appItems = loadAppItems();
      adapter.notifyDataSetChanged();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @SuppressLint("NewApi")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.widget_manager);
    context = this;
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    editor = preferences.edit();

    PackageManager pm = getPackageManager();
    // Read once here; every bind uses it to show or hide the first switch row.
    showBixbyRow = RemapUtils.hasBixbyKey(context);

    findViewById(R.id.hint).setVisibility(View.INVISIBLE);
    appItems = loadAppItems();

    // The up arrow shown here is handled in onOptionsItemSelected, which finishes the activity.
    getActionBar().setDisplayHomeAsUpEnabled(true);

    recyclerView = (RecyclerView) findViewById(R.id.widgets_current);
    Drawable dividerDrawable = ContextCompat.getDrawable(this, R.drawable.divider_grey);
    DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
    divider.setDrawable(dividerDrawable);
    recyclerView.addItemDecoration(divider);
    // The adapter does not store the list passed here; it reads the activity's field instead.
    adapter = new AppListAdapter(this, appItems);
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));

    ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(3, 12) {

      @Override
      public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // No movement flags: items can be neither dragged nor swiped
        return ItemTouchHelper.Callback.makeMovementFlags(0, 0);
      }

      @Override
      public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
      }

      @Override
      public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
      }
    };

    itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
    itemTouchHelper.attachToRecyclerView(recyclerView);

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Log.i("state", "onCreateOptionsMenu: ");
    this.menu = menu;

    // Group, item id and order are all 0 and the title is empty, so the item appears only as the
    // add icon.
    MenuItem itemAdd = menu.add(0, 0, 0, "");
    itemAdd.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    itemAdd.setIcon(R.drawable.addb);
    itemAdd.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // The picker opens when there is no list, when at most one app is listed, or when
        // isProUnlocked reports true. Otherwise RemapUtils shows a dialog built from the two
        // string resources.
        if (appItems == null || appItems.size() <= 1 || isProUnlocked()) {
          Intent showApps = new Intent(SettingsAppList.this, SettingsAppSelect.class);
          showApps.putExtra(Intent.EXTRA_TITLE, "AppSetting");
          // The result comes back to onActivityResult under this same code, 45.
          startActivityForResult(showApps, 45);
        }
        else {
          RemapUtils.showCoffeeDialog(SettingsAppList.this, context, getString(R.string.pref_remap_app), getString(R.string.pro_max), false);
        }
        // Returning true consumes the click, so onOptionsItemSelected is not called for the add
        // item.
        return true;
      }
    });

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the action bar's up arrow is handled here; the add item handles its own clicks through
    // its listener.
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.i("state", "onPause");
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.i("state", "onResume");
    updateHintVisibility();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefManager, String key) {
  }

  /**
   * Adapter over the outer activity's appItems field, not over the list given to its constructor.
   * Every position reports view type 0, and onCreateViewHolder always builds an AppViewHolder from
   * one layout.
   */
  public class AppListAdapter extends RecyclerView.Adapter {

    int viewType = 0;
    Context context;

    /**
     * onCreateViewHolder never creates this holder; it only builds AppViewHolder instances.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder {
      public void bind() {

      }
      protected EmptyViewHolder() {
        super(null);
      }
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {
      private TextView titleView;
      private ImageView iconView;
      private ImageView setupButton;
      private RelativeLayout bixbyRow;
      private RelativeLayout volumeRow;
      private Switch bixbySwitch;
      private Switch volumeSwitch;

      /**
       * Finds the row's views once per holder, so each bind only updates them.
       */
      public AppViewHolder(View view) {
        super(view);
        titleView = (TextView) view.findViewById(R.id.title);
        iconView = (ImageView) view.findViewById(R.id.icon);
        setupButton = (ImageView) view.findViewById(R.id.setup);
        ImageView divideButton = (ImageView) view.findViewById(R.id.divide);
        bixbyRow = (RelativeLayout) view.findViewById(R.id.bix);
        volumeRow = (RelativeLayout) view.findViewById(R.id.vol);
        RelativeLayout baseLayout = (RelativeLayout) view.findViewById(R.id.base);
        LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.root);
        bixbySwitch = (Switch) view.findViewById(R.id.sbix);
        volumeSwitch = (Switch) view.findViewById(R.id.svol);
      }

      /**
       * Rows are recycled, so each listener is set again on every bind and captures the current
       * appInfo. The listener is attached before the checked state is set, so the change is
       * written under this row's own key.
       */
      public void bindItem(final AppViewHolder holder, final AppInfo appInfo, final int p) {

        titleView.setText(appInfo.label);
        Drawable icondraw = appInfo.icon;
        if (icondraw != null){
          iconView.setImageDrawable(icondraw);
        }

        // Hides the whole first row, switch included, when the check made in onCreate returned
        // false; the volume row is always shown.
        bixbyRow.setVisibility(showBixbyRow ? View.VISIBLE : View.GONE);

        bixbySwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            editor.putBoolean("bixbi_custom_" + appInfo.packageName, isChecked);
            editor.apply();
          }
        });
        // setChecked calls the listener only when the state actually changes, and the listener
        // then writes the value just read back under this app's key. A missing key reads as false.
        bixbySwitch.setChecked(preferences.getBoolean("bixbi_custom_" + appInfo.packageName, false));

        volumeSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            editor.putBoolean("volume_custom_" + appInfo.packageName, isChecked);
            editor.apply();
          }
        });
        volumeSwitch.setChecked(preferences.getBoolean("volume_custom_" + appInfo.packageName, false));

        // The position is read at click time with getAdapterPosition rather than taken from the
        // bound p. Earlier removals shift rows without rebinding them, so p can be out of date.
        setupButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            getAdapter().removeApp(getAdapterPosition());
          }
        });

        volumeRow.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The detail screen opens only when the volume switch is on, and it receives the
            // package name in EXTRA_TITLE. Otherwise a toast asks the user to turn the switch on
            // and the switch shakes.
            if (volumeSwitch.isChecked()) {
              Intent showVolumeScreen = new Intent(SettingsAppList.this, SettingsButtonVolumeDynamic.class);
              showVolumeScreen.putExtra(Intent.EXTRA_TITLE, appInfo.packageName);
              startActivity(showVolumeScreen);
            } else {
              AppListAdapter adp = getAdapter();
              Toast.makeText(adp.context, adp.getActivity().getString(R.string.pref_toggle_switch), Toast.LENGTH_SHORT).show();
              // Converts 2 dp to pixels for this screen, for example 6 px at density 3.0.
              // CycleInterpolator(2) runs two sine cycles over 300 ms, so the switch swings 6 px
              // each way and ends where it started.
              int shakeDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
              volumeSwitch.animate().setStartDelay(0).xBy(-shakeDistance).setInterpolator(new CycleInterpolator(2)).setDuration(300);
            }
          }
        });

        bixbyRow.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            //open/show page
            if (bixbySwitch.isChecked()) {
              Intent showBixbyScreen = new Intent(SettingsAppList.this, SettingsButtonControlDynamic.class);
              showBixbyScreen.putExtra(Intent.EXTRA_TITLE, appInfo.packageName);
              startActivity(showBixbyScreen);
            }
            else {
              AppListAdapter adp = getAdapter();
              Toast.makeText(adp.context, adp.getActivity().getString(R.string.pref_toggle_switch), Toast.LENGTH_SHORT).show();
              int shakeDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
              bixbySwitch.animate().setStartDelay(0).xBy(-shakeDistance).setInterpolator(new CycleInterpolator(2)).setDuration(300);
            }
          }
        });

      }

      final AppListAdapter getAdapter() {
        return AppListAdapter.this;
      }
    }

    /**
     * Clears the app's preferences first, then the row, then saves the list, so no orphaned
     * "_custom_" keys are left behind. A key matches only where the package is followed by the end,
     * "_pkg" or a capitalised suffix such as "Enabled", so "a.bc" keeps its keys when "a.b" goes.
     */
    public void removeApp(int position) {
      // The position comes from getAdapterPosition at the time of the click.
      String removedPackage = appItems.get(position).packageName;
      Map<String, ?> allPrefs = preferences.getAll();
      for(Map.Entry<String, ?> entry : allPrefs.entrySet()) {
        // Pattern.quote makes the dots in a package name literal, so "a.b" cannot match "axb".
        // matches needs the whole key to fit: for package "a.b", the keys "bixbi_custom_a.b" and
        // "volume_custom_a.b_pkg" match, but "volume_custom_a.b_x" does not.
        if (entry.getKey().matches(".*_custom_" + java.util.regex.Pattern.quote(removedPackage) + "([A-Z].*|_pkg)?")) {
          editor.remove(entry.getKey());
        }
      }
      // A single apply commits all the removals together, after the loop has finished reading the
      // getAll snapshot.
      editor.apply();
      // The item is removed from the list before notifyItemRemoved, so the item count the
      // RecyclerView reads already matches.
      appItems.remove(position);
      notifyItemRemoved(position);
      // Saves the in-memory list, which holds only the apps that were still installed when the
      // list was loaded.
      RemapUtils.saveAppList(context, appItems);
      // Removing the last row brings the hint back.
      updateHintVisibility();
    }

    /**
     * items is ignored; context is kept only for inflating rows and showing toasts.
     */
    public AppListAdapter(Context context, List<AppInfo> items) {
      this.context = context;
    }

    @Override
    public int getItemCount() {
      // Reports zero rows while appItems is null.
      return appItems == null ? 0 : appItems.size();
    }

    @Override
    public int getItemViewType(int position) {
      return viewType;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
      super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

      if (holder instanceof AppViewHolder) {

        if (appItems == null) {
          return;
        }

        final AppInfo appInfo = appItems.get(position);

        ((AppViewHolder) holder).bindItem((AppViewHolder) holder, appInfo, position);

      } else if (holder instanceof EmptyViewHolder) {
        ((EmptyViewHolder) holder).bind();
      }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Inflating against the parent with attachToRoot set to false gives the row its layout
      // params but leaves adding it to the RecyclerView.
      View view = LayoutInflater.from(context)
        .inflate(R.layout.widget_my_item, parent, false);
      return new AppViewHolder(view);
    }

    /**
     * Gives the holders the activity for the string lookups used in their toasts.
     */
    public Activity getActivity() {
      return SettingsAppList.this;
    }
  }

}
