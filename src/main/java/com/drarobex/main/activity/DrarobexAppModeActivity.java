/*
 * Lets the user choose whether the VPN speeds up only the listed apps or everything but them, and
 * edit that list by moving apps between two icon grids. Launcher apps are loaded on a background
 * thread, split by the package names saved in PrefsStore, and then drawn on the main thread. Each
 * tap on a cell moves its entry to the other list, rebuilds both grids, restarts the VPN service
 * if it is active, and saves the list again. The two mode buttons only flip a flag in UserManager
 * and update the check markers.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;

import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AppUtils;
import unnamed.Background;
import unnamed.MenuEntry;
import unnamed.PrefsStore;
import unnamed.StringLookup;
import unnamed.UserManager;
import unnamed.VpnController;

public class DrarobexAppModeActivity extends BaseActivity {

    /**
     * Apps the user chose, in the order they were added; saveSpeedUpApps writes their package
     * names to PrefsStore.
     */
    public CopyOnWriteArrayList<MenuEntry> speedUpApps = new CopyOnWriteArrayList<>();
    /**
     * Every other launcher app; replaced by the result of AppUtils.getLauncherApps on the first
     * load.
     */
    public CopyOnWriteArrayList<MenuEntry> noSpeedUpApps = new CopyOnWriteArrayList<>();
    public ViewGroup speedUpList;
    public ViewGroup noSpeedUpList;
    /**
     * Placeholder shown in place of the speed-up grid while speedUpApps is empty.
     */
    public View noAppView;

    /**
     * The two mode markers; refreshModeChecks makes one visible and the other invisible.
     */
    public View speedUpCheckedView;
    public View speedUpNotCheckedView;

    public ScrollView contentScroll;

    /**
     * Linear search that removes the first entry whose packageName equals the given name and
     * returns it, or null if none matches. The given name must be non-null; entries with a null
     * packageName never match. Removing by index inside the loop is harmless because the method
     * returns right after.
     */
    public static MenuEntry removeMatchingApp(CopyOnWriteArrayList<MenuEntry> list,String packageName) {
        for (int i = 0; i < list.size(); i++) {
            MenuEntry entry = list.get(i);
            if (packageName.equals(entry.packageName)) {
                list.remove(i);
                return entry;
            }
        }
        return null;
    }

    public void loadAppLists() {
        // Loads only while noSpeedUpApps is empty, so lists that already hold the user's moves are
        // not rebuilt.
        if (noSpeedUpApps.isEmpty() ) {
            noSpeedUpApps = AppUtils.getLauncherApps();
            String savedApps = PrefsStore.getInstance().getString(StringLookup.decode("", ""), "");
            if (!AppUtils.isBlank(savedApps)) {
                // Each saved name is moved from the launcher list into speedUpApps. Names with no
                // matching launcher app, and repeats of a name already moved, get null back and
                // are dropped.
                String[] packages = savedApps.split(StringLookup.decode("", ""));
                for (int i = 0; i < packages.length; i++) {
                    MenuEntry entry = removeMatchingApp(noSpeedUpApps, packages[i]);
                    if (entry != null) {
                        speedUpApps.add(entry);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_mode);

        contentScroll = findViewById(R.id.content_group);
        speedUpList = findViewById(R.id.speed_up_list);
        noSpeedUpList = findViewById(R.id.no_speed_up_list);
        noAppView = findViewById(R.id.app_model_no_app);

        speedUpCheckedView = findViewById(R.id.app_mode_speed_up_checked);
        speedUpNotCheckedView = findViewById(R.id.app_mode_speed_up_not_checked);

        // Both mode buttons store the flag, restart the service when the VPN is active so the new
        // mode is applied, and then update the markers.
        findViewById(R.id.app_mode_speed_up_not).setOnClickListener(v -> {
            UserManager.getInstance().setSpeedUpListedApps(false);
            if (VpnController.isVpnActive()) {
                VpnController.startServiceIfVpnActive();
                Toast.makeText(DrarobexAppModeActivity.this, getString(R.string.config_changed_retry_connect), Toast.LENGTH_SHORT).show();
            }
            refreshModeChecks();
        });

        findViewById(R.id.app_mode_speed_up).setOnClickListener(v -> {
            UserManager.getInstance().setSpeedUpListedApps(true);
            if (VpnController.isVpnActive()) {
                VpnController.startServiceIfVpnActive();
                Toast.makeText(DrarobexAppModeActivity.this, getString(R.string.config_changed_retry_connect), Toast.LENGTH_SHORT).show();
            }
            refreshModeChecks();
        });

        // Marks the saved mode right away, before the app lists are ready.
        refreshModeChecks();

        // The app list is loaded off the main thread, and the grids are built back on the main
        // thread because views must be touched there.
        Background.execute(() -> {
                    loadAppLists();
                    VpnController.runOnMainThread(() -> {
                        refreshAppLists();
                    });
                }
        );
    }

    /**
     * Clears both grids and rebuilds them from the current lists. Each cell's click handler
     * changes the lists, calls this method again and then saves.
     */
    public final void refreshAppLists() {
        noSpeedUpList.removeAllViews();
        speedUpList.removeAllViews();

        if (speedUpApps!=null&&!speedUpApps.isEmpty()) {
            populateAppGrid(speedUpList, 5, speedUpApps, v->{
                MenuEntry entry = (MenuEntry)v.getTag();
                speedUpApps.remove(entry);
                // An app taken off the speed-up list goes to the top of the other grid, while an
                // added app (below) goes to the end of speedUpApps.
                noSpeedUpApps.add(0,entry);
                refreshAppLists();

                if (VpnController.isVpnActive()) {
                    VpnController.startServiceIfVpnActive();
                    Toast.makeText(DrarobexAppModeActivity.this, getString(R.string.config_changed_retry_connect), Toast.LENGTH_SHORT).show();
                }
                // Saving after every move keeps the stored string in step with speedUpApps.
                saveSpeedUpApps();
            }, R.string.app_cancel);
            noAppView.setVisibility(View.GONE);
        } else {
            noAppView.setVisibility(View.VISIBLE);
        }

        populateAppGrid(noSpeedUpList, 5, noSpeedUpApps, v-> {
            MenuEntry entry = (MenuEntry)v.getTag();
            noSpeedUpApps.remove(entry);
            speedUpApps.add(entry);
            refreshAppLists();

            if (VpnController.isVpnActive()) {
                VpnController.startServiceIfVpnActive();
                Toast.makeText(DrarobexAppModeActivity.this, getString(R.string.config_changed_retry_connect), Toast.LENGTH_SHORT).show();
            }
            saveSpeedUpApps();
        }, R.string.app_add);
    }

    public final void refreshModeChecks() {
        if (UserManager.getInstance().isSpeedUpListedApps()) {
            speedUpCheckedView.setVisibility(View.VISIBLE);
            speedUpNotCheckedView.setVisibility(View.INVISIBLE);
        } else {
            speedUpCheckedView.setVisibility(View.INVISIBLE);
            speedUpNotCheckedView.setVisibility(View.VISIBLE);
        }
    }

    public final void saveSpeedUpApps() {
        // An empty list stores an empty string, which loadAppLists treats as blank and skips.
        if (speedUpApps.isEmpty()) {
            PrefsStore.getInstance().putString(StringLookup.decode("", ""), "");
        } else {
            // Joins package names with the separator from the same StringLookup call that
            // loadAppLists splits on. Example: apps a, b and c give a, separator, b, separator, c,
            // with no separator at either end.
            StringBuilder packages = new StringBuilder();
            boolean first = true;

            for (MenuEntry entry: speedUpApps) {
                if (first) {
                    packages.append(entry.packageName);
                    first = false;
                } else {
                    packages.append(StringLookup.decode("", "")).append(entry.packageName);
                }
            }
            PrefsStore.getInstance().putString(StringLookup.decode("", ""), packages.toString());
        }
    }

    /**
     * 每numPerLine个cell一行显示
     */
    public final void populateAppGrid(ViewGroup bodyView, int numPerLine, CopyOnWriteArrayList<MenuEntry> sortedEntries, View.OnClickListener onAppClick, int textId) {
        // count is the number of cells in the current row, and 0 means a new row must be started.
        // An empty list adds no rows.
        int count = 0;
        LinearLayout line = null;

        for (int i = 0; i < sortedEntries.size(); i++) {
            if (count == 0) {
                line = new LinearLayout(this);
                line.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                line.setOrientation(LinearLayout.HORIZONTAL);
            }
            count++;

            MenuEntry entry = sortedEntries.get(i);
            LayoutInflater factory = LayoutInflater.from(this);
            View appView = factory.inflate(R.layout.app_speed_item, null,false);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setPadding(0,AppUtils.dpToPx(18),0,0);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(params);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            // The tag carries the entry, so the shared click listener can tell which app was
            // tapped.
            linearLayout.setTag(entry);

            ImageView appIconView = new ImageView(this);
            appIconView.setImageDrawable(entry.icon);
            LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
                    AppUtils.dpToPx(38),
                    AppUtils.dpToPx(38)
            );
            linearLayout.addView(appIconView, iconLayoutParams);

            TextView textView = new TextView(this);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params2.topMargin = AppUtils.dpToPx(8);
            textView.setLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTextColor(VpnController.getColor(R.color.black_color));
            textView.setTextSize(12);

            textView.setText(entry.label);
            linearLayout.addView(textView, params2);

            textView = new TextView(this);
            // This second label shows the action text passed in as textId, such as add or cancel,
            // drawn as a small green button.
            textView.setText(textId);
            params2 = new LinearLayout.LayoutParams(
                    AppUtils.dpToPx(38),AppUtils.dpToPx(14));
            params2.topMargin = AppUtils.dpToPx(10);
            textView.setText(textId);
            textView.setTextSize(10);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(VpnController.getColor(R.color.white_color));
            textView.setBackgroundResource(R.drawable.rounded_rectangle_12r_green);
            textView.setLayoutParams(params2);
            linearLayout.addView(textView);

            // A width of 0 with weight 1 gives every cell an equal share of the row width.
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            line.addView(linearLayout, params3);

            // A row is attached when it is full or when the last entry has been placed.
            if(count == numPerLine || i == sortedEntries.size()-1) {
                if(i == sortedEntries.size()-1) {
                    // Pads the last row with empty weighted cells so its columns line up with full
                    // rows. Example: with 7 entries and 5 per row, the first row is attached at i
                    // = 4 and the second holds 2 cells; 7 % 5 = 2, so 3 spacers are added. With 10
                    // entries mod is 0 and nothing is added.
                    int mod = sortedEntries.size()%numPerLine;
                    if(mod != 0) {
                        for (int j = 0; j < numPerLine - mod; j++) {
                            LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(
                                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                            params4.gravity = Gravity.CENTER_HORIZONTAL;
                            ImageView child = new ImageView(this);
                            line.addView(child, params4);

                        }
                    }
                }
                bodyView.addView(line);
                // Resetting the count makes the next entry start a fresh row.
                count = 0;
            }

            // Every cell shares one listener, which reads the entry back from the tag set above.
            linearLayout.setOnClickListener(onAppClick);
        }
    }

}
