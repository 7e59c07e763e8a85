/*
 * Shows a grid of alternative launcher icons and changes which launcher entry the app shows by
 * enabling one component and disabling another through PackageManager. onCreate reads the stored
 * icon id, builds twelve IconMaskItem entries and lays them out in rows of itemsPerRow. Each
 * item's click handler stores the new id, enables that item's component and disables the previous
 * one, or the default component when there was none, then calls VpnController.restartMainActivity.
 * The recovery button goes back to id 0 and the default component. enableComponent and
 * disableComponent use packageManager, which onCreate assigns before any click can reach them.
 */
package com.drarobex.main.activity;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.IconMaskItem;
import unnamed.PrefsStore;
import unnamed.StringDecoder;
import unnamed.VpnController;

public class DrarobexIconMaskActivity extends BaseActivity {

    /**
     * Made clickable with a blue background only when the stored id is non-zero, and its click
     * listener is attached only in that case.
     */
    public ViewGroup  recoveryButton;
    /**
     * At build time this is the item whose id matches the stored id, and after that the last
     * clicked item; it stays null when no item matched.
     */
    public IconMaskItem selectedItem;
    /**
     * Set from selectedItem at the start of each click so that its component can be disabled once
     * the new one is enabled.
     */
    public IconMaskItem previousItem;
    public LinearLayout contentLayout;
    public int selectedIconId;
    /**
     * With the default of 3, each weight-1 cell takes a third of the row, because createRow sets
     * the weightSum to 3.
     */
    public static int itemsPerRow = 3;
    /**
     * Check image of the currently selected cell; it is cleared when another cell is picked, so
     * only one check shows at a time.
     */
    public ImageView selectedCheckView;
    public PackageManager packageManager;

    /**
     * Skips the write when the component is already disabled; DONT_KILL_APP keeps the process
     * running while the launcher entry changes.
     */
    public final void disableComponent(ComponentName componentName) {
       int enabledSetting =  packageManager.getComponentEnabledSetting(componentName);
       if(enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
           return;
       }
       packageManager.setComponentEnabledSetting(componentName,PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);
    }

    /**
     * Mirrors disableComponent: it writes nothing when the component is already enabled.
     */
    public final void enableComponent(ComponentName componentName) {
        int enabledSetting =  packageManager.getComponentEnabledSetting(componentName);
        if(enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            return;
        }
        packageManager.setComponentEnabledSetting(componentName,PackageManager.COMPONENT_ENABLED_STATE_ENABLED,PackageManager.DONT_KILL_APP);

    }

    @Override
    public void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon_mask);

        contentLayout = this.findViewById(R.id.icon_mask_content);
        recoveryButton = this.findViewById(R.id.icon_mask_recovery_button);

        // Defaults to 0, which is the item that uses the standard ic_launcher icon and app name.
        this.selectedIconId = PrefsStore.getInstance().getInt(StringDecoder.decode("", ""),0);
        this.packageManager = getApplicationContext().getPackageManager();
        // This component is re-enabled by recovery, and it is disabled on the first click when no
        // item matched the stored id.
        final ComponentName defaultActivityName = new ComponentName(getBaseContext(), StringDecoder.decode("", ""));

        final List<IconMaskItem> items = new ArrayList<>();
        // Ids 0 to 11 follow list order, are reused as view ids, and are the values written to
        // preferences on click.
        items.add(new IconMaskItem(this,0, R.mipmap.ic_launcher,R.string.app_name, StringDecoder.decode("", "")));
        items.add(new IconMaskItem(this,1, R.mipmap.ic_launcher_file,R.string.icon_mask_file, StringDecoder.decode("", "")));
        items.add(new IconMaskItem(this,2, R.mipmap.ic_launcher_safe,R.string.icon_mask_safe, StringDecoder.decode("", "")));
        items.add(new IconMaskItem(this,3, R.mipmap.ic_launcher_email,R.string.icon_mask_email, StringDecoder.decode("", "")));
        items.add(new IconMaskItem(this,4, R.mipmap.ic_launcher_favorites,R.string.icon_mask_favorites, StringDecoder.decode("", "")));
        items.add(new IconMaskItem(this,5, R.mipmap.ic_launcher_read,R.string.icon_mask_read, StringDecoder.decode("", "")));
        items.add(new IconMaskItem(this,6, R.mipmap.ic_launcher_banner,R.string.icon_mask_banner, StringDecoder.decode("", "")));
        items.add(new IconMaskItem(this,7, R.mipmap.ic_launcher_oder,R.string.icon_mask_oder, StringDecoder.decode("", "")));
        items.add(new IconMaskItem(this,8, R.mipmap.ic_launcher_map,R.string.icon_mask_map, StringDecoder.decode("", "")));
        items.add(new IconMaskItem(this,9, R.mipmap.ic_launcher_boy,R.string.ic_launcher_boy, StringDecoder.decode("", "")));
        items.add(new IconMaskItem(this,10, R.mipmap.ic_launcher_girl,R.string.ic_launcher_girl, StringDecoder.decode("", "")));
        items.add(new IconMaskItem(this,11, R.mipmap.ic_launcher_check_in,R.string.ic_launcher_check_in, StringDecoder.decode("", "")));
        // items are laid out in rows of itemsPerRow
        LinearLayout row = null;
        // Counts the cells in the current row. With 12 items and 3 per row it is 0 at i = 0, 3, 6
        // and 9, which gives four rows.
        int index = 0;
        for(int i = 0 ; i < items.size(); i++) {
            if(index == 0) {
                row = createRow();
            }
            index++;
            final IconMaskItem data = items.get(i);
            // Inflated with no parent, so the weighted layout params passed to addView below
            // decide its size.
            ViewGroup view = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.icon_mask_grid_view_item, null, false);
            view.setId(data.id);
            ImageView check = view.findViewById(R.id.icon_mask_grid_item_check);
            // Only the matching cell shows the check, and recovery is offered only when that match
            // is not the default id 0.
            if (data.id == selectedIconId) {
                check.setImageResource(R.drawable.node_background);
                selectedCheckView = check;
                selectedItem = data;
                if(selectedIconId != 0) {
                    recoveryButton.setClickable(true);
                    recoveryButton.setBackgroundResource(R.drawable.rounded_rectangle_blue);
                }
            } else {
                check.setImageResource(0);
            }
            ImageView img = view.findViewById(R.id.icon_mask_grid_item_img);
            img.setBackgroundResource(data.iconRes);
            TextView name = view.findViewById(R.id.icon_mask_grid_item_name);
            name.setText(data.nameRes);
            // A zero width with weight 1 splits the row width evenly among its cells.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            row.addView(view, params);
            // A row is added when it is full or at the last item, so a short final row still
            // appears; for example, 11 items would give rows of 3, 3, 3 and 2.
            if (index == itemsPerRow || i == items.size() - 1) {
                contentLayout.addView(row);
                index = 0;
            }

            // The tag lets the listener get the item back from the clicked view.
            view.setTag(data);
            view.setOnClickListener((v)-> {
                previousItem = selectedItem;
                selectedItem = (IconMaskItem) v.getTag();
                // Clicking the item that is already selected changes nothing on screen, and no
                // component is touched.
                if(selectedItem == previousItem) {
                    return;
                }
                ImageView newSelectedCheckView = v.findViewById(R.id.icon_mask_grid_item_check);
                newSelectedCheckView.setImageResource(R.drawable.node_background);
                if(selectedCheckView != null) {
                    selectedCheckView.setImageResource(0);
                }
                selectedCheckView = newSelectedCheckView;
                // Saves the id so that the next onCreate marks this cell as selected.
                PrefsStore.getInstance().putInt(StringDecoder.decode("", ""),selectedItem.id);

                selectedIconId = selectedItem.id;
                // Enabling first means at least one of the two components is still enabled between
                // the two calls.
                enableComponent(selectedItem.componentName);
                // previousItem is null only when nothing was selected before, so the default
                // component is switched off instead.
                if(previousItem != null) {
                    disableComponent(previousItem.componentName);
                } else {
                    disableComponent(defaultActivityName);
                }
                VpnController.restartMainActivity();
            });
        }

        // The listener is set only when the stored id was non-zero while the grid was being built.
        if(recoveryButton.isClickable()) {
            recoveryButton.setOnClickListener(v->{
                // selectedItem is null when the stored id matched no item, and in that case there
                // is no component to switch off.
                if(selectedItem == null) {
                    return;
                }
                // Storing 0 makes the default item the selection the next time the screen is
                // built.
                PrefsStore.getInstance().putInt(StringDecoder.decode("", ""),0);
                selectedIconId = 0;
                enableComponent(defaultActivityName);
                disableComponent(selectedItem.componentName);
                VpnController.restartMainActivity();
            });
        }
    }

    /**
     * Builds a full-width horizontal row with a 21dp top margin for one line of icon cells.
     */
    public final LinearLayout createRow() {
        LinearLayout row = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        row.setWeightSum(3);
        params.topMargin = AppUtils.dpToPx(21);
        row.setLayoutParams(params);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }
}
