/*
 * Lets the user pick one of three modes stored in NodeSelector, keeps the mode items on screen in
 * step with that stored mode, and shows region lists. onCreate builds one shared click listener,
 * fills in the three mode items and the ping item, calls updateModeViews, then gives the
 * RecyclerViews RegionAdapters chosen by phone binding and fast-region flags. A click on a mode
 * item checks the user's eligibility, may restart the service through VpnController, stores the
 * new mode and redraws through updateModeViews, which calls setModeItemSelected once per item.
 * handleMessage refreshes the region lists when message 1001 or 1008 arrives.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;
import com.drarobex.main.adapter.RegionAdapter;

import unnamed.Background;
import unnamed.NodeSelector;
import unnamed.VpnController;
import unnamed.LoadingDialog;
import unnamed.UserManager;
import unnamed.ConfirmDialog;

public class DrarobexChangeModelActivity extends BaseActivity {

    /**
     * The three mode items each contain model_item_* children that setModeItemSelected restyles;
     * setModeItemSelected tells them apart by reference, so these fields must hold the exact views
     * found in onCreate.
     */
    public ViewGroup safeModeGroup;
    public ViewGroup appModeGroup;
    public ViewGroup speedModeGroup;
    public View appModeDownView;
    /**
     * Header view whose background follows the selected mode; only a selecting call to
     * setModeItemSelected changes it.
     */
    public ImageView backgroundView;


    /**
     * Gets an adapter only when NodeSelector reports fast regions; otherwise it stays empty and
     * handleMessage skips it through the child-count check.
     */
    public RecyclerView primaryRegionList;

    /**
     * Gets a layout manager and a RegionAdapter in every onCreate branch.
     */
    public RecyclerView secondaryRegionList;

    /**
     * The right button gets the activity's shared listener, whose title_bar_right_group case opens
     * the help ConfirmDialog.
     */
    private void initTitleBar(View.OnClickListener onClickListener) {
        LoopTitleBar loopTitleBar = findViewById(R.id.change_model_title);
        loopTitleBar.setTitle(R.string.change_model_activity_title);
        loopTitleBar.setRightButton(R.drawable.change_model_help, 0, R.string.change_mode_help, onClickListener);
    }


    @Override
    public boolean handleMessage(Message msg) {
        // Both handled codes refresh the same lists; 1001 also closes any open LoadingDialog,
        // including the one the ping-test click opens. Any other code goes to BaseActivity.
        switch (msg.what) {
            case 1001:
                LoadingDialog.dismiss();
                // A list with no child views is not refreshed. This covers primaryRegionList when
                // it never got an adapter, because a list without an adapter has no children, so
                // getAdapter() is never dereferenced while null.
                if (primaryRegionList != null && primaryRegionList.getChildCount() > 0) {
                    primaryRegionList.getAdapter().notifyDataSetChanged();
                }
                if (secondaryRegionList != null && secondaryRegionList.getChildCount() > 0) {
                    secondaryRegionList.getAdapter().notifyDataSetChanged();
                }
                return true;

            case 1008:
                if (primaryRegionList != null && primaryRegionList.getChildCount() > 0) {
                    primaryRegionList.getAdapter().notifyDataSetChanged();
                }
                if (secondaryRegionList != null && secondaryRegionList.getChildCount() > 0) {
                    secondaryRegionList.getAdapter().notifyDataSetChanged();
                }
                return true;

            default:
                return super.handleMessage(msg);
        }
    }

    /**
     * Mode 1 selects the speed item, 2 the safe item and 3 the app item. Each case deselects the
     * other two, so exactly one item looks selected afterwards.
     */
    public final void updateModeViews() {
        switch (NodeSelector.getInstance().getMode()) {
            case 1:
                setModeItemSelected(safeModeGroup, false);
                setModeItemSelected(speedModeGroup, true);
                setModeItemSelected(appModeGroup, false);
                // The app-mode detail entry is shown only in mode 3. INVISIBLE keeps its layout
                // space in the other modes.
                appModeDownView.setVisibility(View.INVISIBLE);
                break;

            case 2:
                setModeItemSelected(safeModeGroup, true);
                setModeItemSelected(speedModeGroup, false);
                setModeItemSelected(appModeGroup, false);
                appModeDownView.setVisibility(View.INVISIBLE);
                break;

            case 3:
                setModeItemSelected(safeModeGroup, false);
                setModeItemSelected(speedModeGroup, false);
                setModeItemSelected(appModeGroup, true);
                appModeDownView.setVisibility(View.VISIBLE);
                break;

            // Any other mode value leaves every item as it was, so after onCreate the items keep
            // the unselected icons set there.
            default:
                break;
        }
    }

    /**
     * Precondition: group holds the four model_item_* children, or the lookups return null and the
     * first setter throws. Text colours and the check mark apply to any group. Icons and
     * backgrounds change only for the three mode fields.
     */
    public final void setModeItemSelected(ViewGroup group, boolean selected) {
        TextView titleView = group.findViewById(R.id.model_item_title);
        TextView hitView = group.findViewById(R.id.model_item_hit);
        ImageView imageView = group.findViewById(R.id.model_item_img);
        ImageView selectRight = group.findViewById(R.id.model_item_select_icon);
        if (selected) {
            titleView.setTextColor(VpnController.getColor(R.color.white_color));
            hitView.setTextColor(VpnController.getColor(R.color.white_color));
            selectRight.setVisibility(View.VISIBLE);
        } else {
            titleView.setTextColor(VpnController.getColor(R.color.gray_color));
            hitView.setTextColor(VpnController.getColor(R.color.gray_color));
            selectRight.setVisibility(View.INVISIBLE);
        }

        // Compares references, not ids, so a group that merely looks like a mode item gets only
        // the colour and check-mark changes.
        if (group == safeModeGroup) {
            if (selected) {
                imageView.setImageResource(R.drawable.safe_model_select_icon);
                group.setBackgroundResource(R.drawable.change_mode_button_safe_background);
                // Deselecting never resets the header. It keeps the last selected mode's image
                // until another item is selected.
                backgroundView.setBackgroundResource(R.drawable.change_mode_head_safe_background);
            } else {
                imageView.setImageResource(R.drawable.safe_mode_not_select_icon);
                group.setBackgroundResource(R.drawable.change_mode_button_background);
            }

        } else if (group == appModeGroup) {
            if (selected) {
                imageView.setImageResource(R.drawable.game_model_select_icon);
                group.setBackgroundResource(R.drawable.change_mode_button_game_background);
                backgroundView.setBackgroundResource(R.drawable.change_mode_head_game_background);
            } else {
                imageView.setImageResource(R.drawable.game_mode_icon);
                group.setBackgroundResource(R.drawable.change_mode_button_background);
            }

        } else if (group == speedModeGroup) {
            if (selected) {
                imageView.setImageResource(R.drawable.speed_model_select_icon);
                group.setBackgroundResource(R.drawable.change_mode_button_speed_background);
                backgroundView.setBackgroundResource(R.drawable.change_mode_head_speed_background);
            } else {
                imageView.setImageResource(R.drawable.speed_model_icon);
                group.setBackgroundResource(R.drawable.change_mode_button_background);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Result code 1 is set before anything else, so the caller receives it however this
        // activity is closed.
        setResult(1);
        setContentView(R.layout.activity_change_model);

        // One listener serves the title bar, ping item, three mode items and the app-mode entry,
        // dispatched by view id. It reads the fields only when clicked, so building it before the
        // findViewById calls below is fine.
        View.OnClickListener onClickListener = v -> {
            switch (v.getId()) {
                case R.id.title_bar_right_group:
                    ConfirmDialog dialog = ConfirmDialog.create(this);
                    dialog.setTitle(R.string.change_model_tips);
                    dialog.setMessage(Html.fromHtml(getString(R.string.change_model_content)));
                    dialog.setPositiveText(getString(R.string.app_make_sure));
                    // The positive button only closes the dialog. The help text is built with
                    // Html.fromHtml, so the string resource may contain markup.
                    dialog.setOnPositiveButtonClickListener(new DismissDialogListener(this, dialog));
                    dialog.show();
                    break;

                case R.id.test_ping_group:
                    LoadingDialog.show(this, getText(R.string.testing), null);
                    // updateNodes runs on Background rather than on this click's thread. The
                    // loading dialog stays until handleMessage receives 1001.
                    Background.execute(() -> NodeSelector.getInstance().updateNodes());
                    break;

                case R.id.change_model_safe_mode:
                    // Clicking the mode that is already active does nothing: no eligibility check,
                    // no restart and no redraw.
                    if (NodeSelector.getInstance().getMode() == 2) {
                        return;
                    }

                    // Only paid users with remaining time, or new users, may switch
                    if (!(UserManager.getInstance().getUserType() == 2
                            && UserManager.getInstance().getValidRemaining() > 0 ||
                            UserManager.getInstance().isNewUser())) {
                        VpnController.showVipUpgradeDialog(this);
                        return;
                    }

                    // getMode() still returns the old mode here because setMode comes after. A
                    // restart happens only when leaving mode 3 while the VPN is active; switching
                    // from speed to safe stores the mode without restarting.
                    if (VpnController.isVpnActive() && NodeSelector.getInstance().getMode() == 3) {
                        VpnController.startServiceIfVpnActive();
                        Toast.makeText(this, getString(R.string.config_changed_retry_connect), Toast.LENGTH_SHORT).show();
                    }
                    // The mode is stored before updateModeViews, which reads it back; reversing
                    // these two lines would redraw the old selection.
                    NodeSelector.getInstance().setMode(2);
                    updateModeViews();
                    break;

                case R.id.change_model_app_mode:
                    if (NodeSelector.getInstance().getMode() == 3) {
                        return;
                    }

                    // Same eligibility test as the safe-mode case. && binds tighter than ||, so a
                    // user of type 2 with 0 remaining who is not new fails, while a new user
                    // passes whatever the type.
                    if (UserManager.getInstance().getUserType() == 2
                            && UserManager.getInstance().getValidRemaining() > 0 ||
                            UserManager.getInstance().isNewUser()) {
                        // Entering mode 3 restarts the active service from either other mode,
                        // unlike the safe and speed cases, which restart only when leaving mode 3.
                        if (VpnController.isVpnActive()) {
                            VpnController.startServiceIfVpnActive();
                            Toast.makeText(this, getString(R.string.config_changed_retry_connect), Toast.LENGTH_SHORT).show();
                        }
                        NodeSelector.getInstance().setMode(3);
                        updateModeViews();
                    } else {
                        VpnController.showVipUpgradeDialog(this);
                    }
                    break;

                case R.id.change_model_speed_mode:
                    // Speed mode has no eligibility check, so any user can select it.
                    if (NodeSelector.getInstance().getMode() == 1) {
                        return;
                    }
                    if (VpnController.isVpnActive() && NodeSelector.getInstance().getMode() == 3) {
                        VpnController.startServiceIfVpnActive();
                        Toast.makeText(this, getString(R.string.config_changed_retry_connect), Toast.LENGTH_SHORT).show();
                    } else {
                        // Shown whenever no restart happened: either the VPN is inactive, or the
                        // previous mode was 2.
                        Toast.makeText(this, getString(R.string.speed_model_toast), Toast.LENGTH_SHORT).show();
                    }
                    NodeSelector.getInstance().setMode(1);
                    updateModeViews();
                    break;

                case R.id.app_model_down:
                    startActivity(new Intent(this, DrarobexAppModeActivity.class));
                    break;

                default:
                    break;
            }
        };
        initTitleBar(onClickListener);

        // These five fields must be assigned before updateModeViews at the end of this block and
        // before any click, since both dereference them.
        safeModeGroup = findViewById(R.id.change_model_safe_mode);
        appModeGroup = findViewById(R.id.change_model_app_mode);
        speedModeGroup = findViewById(R.id.change_model_speed_mode);
        appModeDownView = findViewById(R.id.app_model_down);
        backgroundView = findViewById(R.id.change_model_background_view);

        // The ping item uses the change_model_item_* ids rather than model_item_*, so
        // setModeItemSelected cannot style it. Its hint and result views are removed with GONE.
        ViewGroup pingGroup = findViewById(R.id.test_ping_group);
        ImageView imageView = pingGroup.findViewById(R.id.change_model_item_img);
        imageView.setImageResource(R.drawable.test_ping_icon);
        ImageView selectImageView = pingGroup.findViewById(R.id.change_model_item_select);
        selectImageView.setImageResource(R.drawable.test_ping_right);
        TextView textView = pingGroup.findViewById(R.id.change_model_item_title);
        textView.setText(R.string.node_test_ping);
        View hitView = pingGroup.findViewById(R.id.change_model_item_hit);
        hitView.setVisibility(View.GONE);
        View resultView = pingGroup.findViewById(R.id.change_model_ping_result);
        resultView.setVisibility(View.GONE);
        pingGroup.setOnClickListener(onClickListener);

        safeModeGroup.setOnClickListener(onClickListener);
        appModeGroup.setOnClickListener(onClickListener);
        speedModeGroup.setOnClickListener(onClickListener);
        appModeDownView.setOnClickListener(onClickListener);

        // Static titles, hints and unselected icons; updateModeViews below then overwrites the
        // icon and colours of the selected item.
        TextView safeTitleView = safeModeGroup.findViewById(R.id.model_item_title);
        safeTitleView.setText(R.string.change_model_activity_safe_model);
        TextView safeHitView = safeModeGroup.findViewById(R.id.model_item_hit);
        safeHitView.setText(R.string.change_model_activity_safe_model_hit);
        ImageView safeImageView = safeModeGroup.findViewById(R.id.model_item_img);
        safeImageView.setImageResource(R.drawable.safe_mode_not_select_icon);

        TextView appTitleView = appModeGroup.findViewById(R.id.model_item_title);
        appTitleView.setText(R.string.change_model_activity_app_model);
        TextView appHitView = appModeGroup.findViewById(R.id.model_item_hit);
        appHitView.setText(R.string.change_model_activity_game_model_hit);
        ImageView appImageView = appModeGroup.findViewById(R.id.model_item_img);
        appImageView.setImageResource(R.drawable.game_mode_icon);

        TextView speedTitleView = speedModeGroup.findViewById(R.id.model_item_title);
        speedTitleView.setText(R.string.change_model_activity_speed_model);
        TextView speedHitView = speedModeGroup.findViewById(R.id.model_item_hit);
        speedHitView.setText(R.string.change_model_activity_speed_model_hit);
        ImageView speedImageView = speedModeGroup.findViewById(R.id.model_item_img);
        speedImageView.setImageResource(R.drawable.speed_model_icon);

        // Runs after the texts are set and before the region lists exist. It touches only the mode
        // views.
        updateModeViews();

        primaryRegionList = findViewById(R.id.change_model_recycle_view);
        secondaryRegionList = findViewById(R.id.change_model_recycle_view2);

        // Four outcomes. Bound with fast regions: secondary (true, true), primary (true, false).
        // Bound without: secondary (true, false), no primary. Not bound with fast regions:
        // secondary (false, false), primary (true, true). Not bound without: secondary (false,
        // false), no primary.
        if (UserManager.getInstance().hasPhoneBound()) {
            if (NodeSelector.getInstance().hasFastRegions()) {
                // The view with id change_model_free_nodes gets the svip_region text, and
                // change_model_vip_nodes gets free_region.
                TextView vipHintTextView = findViewById(R.id.change_model_free_nodes);
                vipHintTextView.setText(R.string.svip_region);
                TextView freeHintTextView = findViewById(R.id.change_model_vip_nodes);
                freeHintTextView.setText(R.string.free_region);

                secondaryRegionList.setLayoutManager(new LinearLayoutManager(this));
                secondaryRegionList.setAdapter(new RegionAdapter(this, secondaryRegionList, true, true));

                primaryRegionList.setLayoutManager(new LinearLayoutManager(this));
                primaryRegionList.setAdapter(new RegionAdapter(this, primaryRegionList, true, false));
            } else {
                // Without fast regions the container with id change_model_recycle_view_free is
                // hidden and primaryRegionList is left without an adapter.
                findViewById(R.id.change_model_recycle_view_free).setVisibility(View.GONE);

                secondaryRegionList = findViewById(R.id.change_model_recycle_view2);
                secondaryRegionList.setLayoutManager(new LinearLayoutManager(this));
                secondaryRegionList.setAdapter(new RegionAdapter(this, secondaryRegionList, true, false));
            }
        } else {
            // Unbound users get no header text changes, so those labels keep their layout values.
            if (NodeSelector.getInstance().hasFastRegions()) {
                secondaryRegionList.setLayoutManager(new LinearLayoutManager(this));
                secondaryRegionList.setAdapter(new RegionAdapter(this, secondaryRegionList, false, false));

                primaryRegionList.setLayoutManager(new LinearLayoutManager(this));
                primaryRegionList.setAdapter(new RegionAdapter(this, primaryRegionList, true, true));
            } else {
                // Same hiding as the bound branch; only the adapter's first flag differs, false
                // instead of true.
                findViewById(R.id.change_model_recycle_view_free).setVisibility(View.GONE);

                secondaryRegionList = findViewById(R.id.change_model_recycle_view2);
                secondaryRegionList.setLayoutManager(new LinearLayoutManager(this));
                secondaryRegionList.setAdapter(new RegionAdapter(this, secondaryRegionList, false, false));
            }
        }
    }
}
