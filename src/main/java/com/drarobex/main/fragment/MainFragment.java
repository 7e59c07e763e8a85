/*
 * Drives the home screen. onCreateView inflates the layout, binds the views into fields, wires one
 * shared click listener, builds the horizontal favorites list and may show a promotional dialog
 * built from the user's VIP info. What the screen shows comes from the singletons UserManager,
 * NodeSelector, VpnController and PrefsStore, and the update methods redraw it from them. onResume
 * calls those methods together, while broadcasts, activity results and handler messages call them
 * one at a time. The two receivers have separate lifecycles: the local one lives from onCreateView
 * to onDestroyView, and the activity-level one from onResume to onPause.
 */
package com.drarobex.main.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;
import com.drarobex.main.LchaService;
import com.drarobex.main.View.SearchView;
import com.drarobex.main.activity.DrarobexChangeModelActivity;
import com.drarobex.main.activity.DrarobexChargeActivity;
import com.drarobex.main.activity.DrarobexInviteFriendActivity;
import com.drarobex.main.activity.DrarobexLotteryActivity;
import com.drarobex.main.adapter.FavoriteRecyleAdapter;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import unnamed.StringLookup;
import unnamed.AppUtils;
import unnamed.PrefsStore;
import unnamed.FavoriteManager;
import unnamed.NodeSelector;
import unnamed.VpnController;
import unnamed.Clock;
import unnamed.UserManager;
import unnamed.DebugLog;
import unnamed.ConfirmDialog;
import com.bumptech.glide.Glide;

/** 主页 Fragment。布局 id 沿用 main_fragment_*。 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class MainFragment extends BaseFragment {
    public ViewGroup startButton;
    public TextView connectStatsText;
    public TextView vipType;
    public TextView vipTimeLeft;
    public TextView startText;
    public ImageView vipTypeImg;
    /**
     * Non-null from the time registerStateReceiver creates it until onPause clears it, so the null
     * check in registerStateReceiver prevents a second registration on repeated resumes.
     */
    public BroadcastReceiver statusReceiver;
    public TextView chargeText;
    public TextView editText;
    public ImageView editIcon;
    public RecyclerView favoritesList;
    public ViewGroup activeGroup;
    public ImageView activeImg;
    public TextView activeTitle;
    public TextView activeHit;
    public ImageView nodeImg;
    public TextView nodeTitle;
    public TextView nodeHit;
    public SearchView searchView;
    public TextView ipText;
    public View lotteryRead;
    public ViewGroup firstChargeGroup;
    public TextView inviteHit;
    public View getVipNowButton;

    public TextView getVipTime;

    /**
     * Registered with LocalBroadcastManager in onCreateView and unregistered in onDestroyView, so
     * it only fires while the view hierarchy exists.
     */
    public BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On a matching local action the connection card is redrawn with animation, so the
            // status label slides instead of jumping.
            if (StringLookup.get("", "").equals(intent.getAction())) {
                updateNetworkView(true);
            }
        }
    };

    @Override
    public boolean onBackPressed() {
        // An expanded search view consumes the back press by collapsing; only otherwise does the
        // base class handle it.
        if (null != searchView && searchView.collapseSearch()) {
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A request 102 that returns RESULT_OK starts LchaService with an action taken from
        // StringLookup.
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            getActivity().startService(new Intent(getActivity(), LchaService.class)
                    .setAction(StringLookup.get("", "")));
        } else if (requestCode == 101 && resultCode == 1) {
            // Request 101 comes from the node row click below; a result code of 1 redraws the node
            // row with the new region and mode.
            updateNodeView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout params from XML are not applied at
        // this point.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.main_fragment_layout, null);
        startButton = view.findViewById(R.id.main_fragment_start_button);
        connectStatsText = view.findViewById(R.id.main_fragment_connect_stats_text);
        vipType = view.findViewById(R.id.main_fragment_vip_type);
        vipTimeLeft = view.findViewById(R.id.main_fragment_vip_time_left);
        startText = view.findViewById(R.id.main_fragment_start_text);
        vipTypeImg = view.findViewById(R.id.vip_type_status_img);
        favoritesList = view.findViewById(R.id.main_favorites_list);
        chargeText = view.findViewById(R.id.main_fragment_charge_text);
        editText = view.findViewById(R.id.main_fragment_edit_text);
        editIcon = view.findViewById(R.id.main_fragment_edit_icon);

        activeGroup = view.findViewById(R.id.main_fragment_active);
        activeImg = view.findViewById(R.id.main_fragment_active_img);
        activeTitle = view.findViewById(R.id.main_fragment_active_title);
        activeHit = view.findViewById(R.id.main_fragment_active_hit);
        searchView = view.findViewById(R.id.circle_fragment_search_group);
        // Views are bound here before any update method runs, because those methods read these
        // fields directly.
        searchView.setInMainFragment(true);

        ipText = view.findViewById(R.id.ip_text);
        lotteryRead = view.findViewById(R.id.main_fragment_lottery_read);
        firstChargeGroup = view.findViewById(R.id.main_fragment_first_charge_group);
        inviteHit = view.findViewById(R.id.main_fragment_invite_hit);
        getVipNowButton = view.findViewById(R.id.main_fragment_get_vip_now);
        getVipTime = view.findViewById(R.id.main_fragment_get_vip_time);
        setupFavorites();

        // One listener serves every clickable view and switches on the view id, so a newly wired
        // view also needs a case here.
        View.OnClickListener listener = v -> {
            // Returns early when AppUtils.isFastClick reports a rapid repeat, so a double tap does
            // not open two activities or run an action twice.
            if (AppUtils.isFastClick()) return;
            switch (v.getId()) {
                case R.id.main_fragment_start_button:
                    VpnController.connectWithAccountCheck(getActivity());
                    break;
                case R.id.main_fragment_charge:
                    startActivity(new Intent(getActivity(), DrarobexChargeActivity.class));
                    getActivity().overridePendingTransition(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
                    break;
                case R.id.main_fragment_first_charge_go_button:
                    startActivity(new Intent(getActivity(), DrarobexChargeActivity.class));
                    break;
                case R.id.main_fragment_get_vip_now:
                    UserManager.getInstance().fetchVipInfo();
                    break;
                case R.id.main_fragment_edit_group:
                    // Reads the adapter's current mode, sets the label and icon for the opposite
                    // state, and then flips the mode. For example, in normal mode the label
                    // becomes save and the adapter switches to edit. notifyDataSetChanged redraws
                    // every item in the new mode.
                    FavoriteRecyleAdapter adapter = (FavoriteRecyleAdapter) favoritesList.getAdapter();
                    boolean editMode = adapter.isEditMode();
                    if (!editMode) {
                        editText.setText(R.string.app_save);
                        editIcon.setImageResource(R.drawable.edit_save_icon);
                    } else {
                        editText.setText(R.string.main_fragment_edit);
                        editIcon.setImageResource(R.drawable.main_fragment_edit_icon);
                    }
                    adapter.setEditMode(!editMode);
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.main_fragment_charge_close:
                    // Stores a boolean preference as true and then redraws the card, so the
                    // first-charge group is re-evaluated against the stored preferences at once.
                    PrefsStore.getInstance().putBoolean(StringLookup.get("", ""), true);
                    updateActiveCard();
                    break;

                case R.id.main_fragment_invite:
                    Intent intent = new Intent(getActivity(), DrarobexInviteFriendActivity.class);
                    startActivity(intent);
                    break;
                case R.id.main_fragment_node:
                    // Started for result with code 101, which onActivityResult uses to refresh the
                    // node row.
                    startActivityForResult(new Intent(getActivity(),
                            DrarobexChangeModelActivity.class), 101);
                    break;
                case R.id.main_fragment_lottery:
                    startActivity(new Intent(getActivity(), DrarobexLotteryActivity.class));
                    break;
            }
        };
        view.findViewById(R.id.main_fragment_charge).setOnClickListener(listener);
        view.findViewById(R.id.main_fragment_lottery).setOnClickListener(listener);
        view.findViewById(R.id.main_fragment_first_charge_go_button).setOnClickListener(listener);
        view.findViewById(R.id.main_fragment_charge_close).setOnClickListener(listener);
        view.findViewById(R.id.main_fragment_edit_group).setOnClickListener(listener);
        startButton.setOnClickListener(listener);
        getVipNowButton.setOnClickListener(listener);
        view.findViewById(R.id.main_fragment_invite).setOnClickListener(listener);
        view.findViewById(R.id.main_fragment_node).setOnClickListener(listener);

        nodeImg = view.findViewById(R.id.main_fragment_node_img);
        nodeTitle = view.findViewById(R.id.main_fragment_node_title);
        nodeHit = view.findViewById(R.id.main_fragment_node_hit);

        // The cards are filled once here, and onResume fills them again. The local receiver is
        // registered before the first network redraw, so later status broadcasts are not lost
        // while the view exists.
        updateActiveCard();
        updateNodeView();
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(localReceiver, new IntentFilter(StringLookup.get("", "")));
        updateNetworkView(false);

        // 保存的时间与当前时间格式化结果不同时才再次弹出；点"不再提醒"写入 -1。
        if (!consumePendingFlag() && UserManager.getInstance().isLoggedIn()) {
            // The dialog's preference key is the VIP info title, so each distinct title keeps its
            // own last-shown time.
            if (UserManager.getInstance().getVipInfo() != null) {
                long lastShowTime = PrefsStore.getInstance().getLong(UserManager.getInstance().getVipInfo().title, 0L);
                boolean showDialog;
                // A positive stored time means the dialog was shown before; it is shown again only
                // if the current time formats differently. With a day-level pattern, that means at
                // most once per formatted day in the given time zone.
                if (lastShowTime > 0) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(StringLookup.get("", ""));
                    dateFormat.setTimeZone(TimeZone.getTimeZone(StringLookup.get("", "")));
                    String oldDateTime = dateFormat.format(lastShowTime);
                    String newDateTime = dateFormat.format(Clock.now());
                    showDialog = !newDateTime.equals(oldDateTime);
                } else {
                    // Zero, the default when nothing is stored, gives true and shows the dialog;
                    // the -1 written by the cancel button gives false and suppresses it
                    // permanently for that title.
                    showDialog = lastShowTime >= 0;
                }
                if (showDialog) {
                    // The time is recorded before the dialog is shown, so it counts as shown even
                    // if the user dismisses it some other way.
                    PrefsStore.getInstance().putLong(UserManager.getInstance().getVipInfo().title, Clock.now());
                    String title = UserManager.getInstance().getVipInfo().title;
                    final ConfirmDialog dialog = ConfirmDialog.create(VpnController.getTopActivity());
                    dialog.titleView.setText(title);
                    dialog.setCancelText(VpnController.getApplication().getString(R.string.never_remind));
                    dialog.setPositiveText(VpnController.getApplication().getString(R.string.join_now));
                    dialog.setMessage(Html.fromHtml(UserManager.getInstance().getVipInfo().content));
                    // The cancel button writes -1, which the branch above treats as never show
                    // again for this title.
                    dialog.setOnCancelButtonClickListener(vv -> {
                        PrefsStore.getInstance().putLong(UserManager.getInstance().getVipInfo().title, -1);
                        dialog.dismiss();
                    });
                    // The positive button opens the VIP info URL resolved against VpnController's
                    // base URL, then closes the dialog.
                    dialog.setOnPositiveButtonClickListener(vv -> {
                        AppUtils.openUriSimple(getActivity(), VpnController.withBaseUrl(UserManager.getInstance().getVipInfo().url));
                        dialog.dismiss();
                    });
                    dialog.show();
                }
            }
        }
        return view;
    }

    /** 读取并清除一次性标记：返回 true 时跳过自动弹出的对话框。 */
    public final boolean consumePendingFlag() {
        // The flag is read with a default of true, so a missing value counts as pending. A true
        // result writes false and returns true, and the caller then skips the automatic dialog for
        // that call.
        boolean pending = PrefsStore.getInstance().getBoolean(StringLookup.get("", ""), true);
        if (pending) {
            PrefsStore.getInstance().putBoolean(StringLookup.get("", ""), false);
        }
        return pending;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Every card is redrawn on resume because activities opened from this screen can change
        // VIP status, node or connection.
        updateVipInfo();
        updateNodeView();
        updateActiveCard();
        updateNetworkView(false);
        // The activity-level receiver is re-created on each resume, since onPause discards it.
        registerStateReceiver();
        searchView.focusEditIfShowing();
        if (null != favoritesList && null != favoritesList.getAdapter()) {
            favoritesList.getAdapter().notifyDataSetChanged();
        }
        // VpnController.pendingStart is reset on resume, and handler message 1006 resets it as
        // well.
        VpnController.pendingStart = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering is wrapped because it throws if the receiver is not registered. The
        // finally clause clears the field even then, so the next resume registers a new receiver.
        if (null != statusReceiver) {
            try {
                getActivity().unregisterReceiver(statusReceiver);
            } catch (Throwable t) {
                DebugLog.log(t);
            } finally {
                statusReceiver = null;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with the registration in onCreateView. It uses getActivity(), so it relies on
        // the fragment still being attached here.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localReceiver);
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            // Message 1001 only redraws the node row.
            case 1001:
                updateNodeView();
                return true;
            // Message 1006 refreshes the favorites items and clears VpnController.pendingStart,
            // which matches what onResume does for these two.
            case 1006:
                if (null != favoritesList && null != favoritesList.getAdapter()) {
                    favoritesList.getAdapter().notifyDataSetChanged();
                }
                VpnController.pendingStart = false;
                return true;
            default:
                return super.handleMessage(message);
        }
    }

    public final void registerStateReceiver() {
        // Does nothing if a receiver already exists, which keeps the activity from holding
        // duplicate registrations.
        if (null == statusReceiver) {
            statusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (StringLookup.get("", "").equals(action)) {
                        MainFragment.this.updateVipInfo();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(StringLookup.get("", ""));
            try {
                // A failed registration is only logged; statusReceiver then stays non-null until
                // onPause clears it.
                getActivity().registerReceiver(statusReceiver, intentFilter);
            } catch (Throwable t) {
                DebugLog.log(t);
            }
        }
    }

    public void updateActiveCard() {
        // views not available
        if (firstChargeGroup == null || activeImg.getContext() == null)
            return;
        // The first-charge group is hidden when a stored preference boolean is true, which the
        // close button writes. Otherwise it is shown only while UserManager reports an active
        // offer.
        if (PrefsStore.getInstance().getBoolean(StringLookup.get("", ""), false)) {
            firstChargeGroup.setVisibility(View.GONE);
        } else if (UserManager.getInstance().isOfferActive()) {
            firstChargeGroup.setVisibility(View.VISIBLE);
        } else {
            firstChargeGroup.setVisibility(View.GONE);
        }
        // Without user info the activity card is hidden; with it, the title, hint and image come
        // from that info. Visibility is only changed when it differs.
        if (UserManager.getInstance().getUserInfo() == null) {
            if (activeGroup.getVisibility() != View.GONE) {
                activeGroup.setVisibility(View.GONE);
            }
        } else {
            if (activeGroup.getVisibility() != View.VISIBLE) {
                activeGroup.setVisibility(View.VISIBLE);
            }
            activeTitle.setText(UserManager.getInstance().getUserInfo().title);
            activeHit.setText(UserManager.getInstance().getUserInfo().content);
            Glide.with(activeImg).load(VpnController.withBaseUrl(UserManager.getInstance().getUserInfo().url))
                    .placeholder(R.drawable.circle_default).into(activeImg);
            // The click handler reads the user info when it is clicked, not when it is bound, so
            // it opens whatever link is current at that moment.
            activeGroup.setOnClickListener((v) -> {
                AppUtils.openUriSimple(getActivity(), VpnController.withBaseUrl(UserManager.getInstance().getUserInfo().linkUrl));
            });
        }
    }

    public void updateNodeView() {
        if (nodeImg == null || nodeImg.getContext() == null)
            return;
        // With a blank node address the local auto-region icon is used. Otherwise the region icon
        // URL is loaded, with the same icon as placeholder.
        if (AppUtils.isBlank(NodeSelector.getInstance().getAddressString())) {
            nodeImg.setImageResource(R.drawable.region_auto);
        } else {
            Glide.with(nodeImg).load(NodeSelector.getInstance().getCurrentRegionIconUrl())
                    .placeholder(R.drawable.region_auto).into(nodeImg);
        }
        nodeTitle.setText(NodeSelector.getInstance().getCurrentRegionName());
        int modeName;
        // Mode 1 and any unknown value both show the speed mode name; 2 shows safe mode and 3
        // shows app mode.
        switch (NodeSelector.getInstance().getMode()) {
            case 1:
                modeName = R.string.change_model_activity_speed_model;
                break;
            case 2:
                modeName = R.string.change_model_activity_safe_model;
                break;
            case 3:
                modeName = R.string.change_model_activity_app_model;
                break;
            default:
                modeName = R.string.change_model_activity_speed_model;
                break;
        }
        // The mode format string gets two arguments: the mode name, and an auto or not-auto label
        // chosen by whether the selected region equals 0.
        String hint = String.format(VpnController.getString(R.string.main_fragment_mode), VpnController.getString(modeName),
                VpnController.getString(NodeSelector.getInstance().getSelectedRegion() == 0 ? R.string.region_select_auto : R.string.region_select_not_auto));
        nodeHit.setText(hint);
    }

    public void updateVipInfo() {
        // views not available
        if (vipType == null || vipType.getContext() == null)
            return;
        // The invite hint text depends on whether UserManager allows invite codes.
        if (UserManager.getInstance().isInviteCodeAllowed()) {
            inviteHit.setText(R.string.bind_send_vip);
        } else {
            inviteHit.setText(R.string.make_money);
        }

        // The claim button shows only when the free VIP amount is positive, and the amount is put
        // into the get_vip_now format string.
        if (UserManager.getInstance().getFreeVipAmount() > 0){
            getVipNowButton.setVisibility(View.VISIBLE);
            getVipTime.setText(String.format(VpnController.getString(R.string.get_vip_now),UserManager.getInstance().getFreeVipAmount()));
        }else{
            getVipNowButton.setVisibility(View.GONE);
        }

        // The lottery marker is made INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        if (UserManager.getInstance().getDrawsAvailable() > 0) {
            lotteryRead.setVisibility(View.VISIBLE);
        } else {
            lotteryRead.setVisibility(View.INVISIBLE);
        }
        int typeName;
        // User type 1 is general VIP and 2 is super VIP; any other value shows the free label.
        switch (UserManager.getInstance().getUserType()) {
            case 1:
                typeName = R.string.general_vip;
                break;
            case 2:
                typeName = R.string.super_vip;
                break;
            default:
                typeName = R.string.free_vip;
                break;
        }
        vipType.setText(typeName);

        // The remaining time in milliseconds is split into days, hours and minutes using strict
        // greater-than checks. For example, 93,720,000 gives 1 day, leaving 7,320,000, then 2
        // hours, leaving 120,000, then 2 minutes. An exact 3,600,000 does not count as an hour, so
        // the hour keeps its StringLookup default.
        long remaining = UserManager.getInstance().getValidRemaining();
        if (remaining >= 0) {
            String day = "";
            String hour = StringLookup.get("", "");
            String minute = StringLookup.get("", "");
            // After each unit is taken the remainder is reduced to the smaller units. The minute
            // step does not reduce it, because nothing smaller is shown.
            if (remaining > 86400000L) {
                day = remaining / 86400000L + VpnController.getString(R.string.time_day);
                remaining %= 86400000L;
            }
            if (remaining > 3600000L) {
                hour = String.valueOf(remaining / 3600000L);
                remaining %= 3600000L;
            }
            if (remaining > 60000L) {
                minute = String.valueOf(remaining / 60000L);
            }
            // Any user type other than 1 gets the super VIP icon here. A remaining time of zero or
            // less replaces it with the free icon below.
            if (UserManager.getInstance().getUserType() == 1) {
                vipTypeImg.setImageResource(R.drawable.gen_vip_icon);
            } else {
                vipTypeImg.setImageResource(R.drawable.super_vip_icon);
            }
            SpannableString spannableString;

            // The two locales differ only in the separator after the hour: a StringLookup value
            // versus the hour resource. AppUtils.highlightDigits styles the assembled text.
            if (AppUtils.isChineseLocale()) {
                spannableString = AppUtils.highlightDigits(VpnController.getString(R.string.main_fragment_vip_time) + day + hour + StringLookup.get("", "") + minute
                        + VpnController.getString(R.string.mini));
            } else {
                spannableString = AppUtils.highlightDigits(VpnController.getString(R.string.main_fragment_vip_time) + day + hour + VpnController.getString(R.string.hour) + minute
                        + VpnController.getString(R.string.mini));
            }
            vipTimeLeft.setText(spannableString);
        }
        chargeText.setText(R.string.charge_activity_charge);
        // At exactly zero both this block and the one above run, and this one wins, overwriting
        // the time text when free VIP is available. Below zero, the time text from an earlier call
        // is kept unless free VIP is available.
        if (UserManager.getInstance().getValidRemaining() <= 0) {
            if (UserManager.getInstance().isFreeVipAvailable()) {
                vipTimeLeft.setText(R.string.free_vip_time);
                vipType.setText(R.string.free_vip);
                chargeText.setText(R.string.app_upgrade);
            } else {
                vipType.setText(R.string.my_fragment_not_vip);
                chargeText.setText(R.string.app_get);
            }
            vipTypeImg.setImageResource(R.drawable.free_vip_icon);
        }
    }

    public final void updateNetworkView(boolean animator) {
        // When connected, the status label sits 30dp to the right, and when disconnected it sits
        // at 0. Passing animator true animates the move over 400ms; false sets it directly, as on
        // create and resume.
        if (VpnController.isVpnActive()) {
            startButton.setBackgroundResource(R.drawable.main_fragment_network_top_backgroud_connect);
            startText.setText(R.string.app_connected);

            startText.setBackgroundResource(R.drawable.main_fragment_network_check_connect);
            connectStatsText.setText(R.string.main_fragment_network_connect);
            if (animator) {
                startText.animate().translationX(AppUtils.dpToPx(30)).setDuration(400).start();
            } else {
                startText.setTranslationX(AppUtils.dpToPx(30));
            }
        } else {
            startButton.setBackgroundResource(R.drawable.main_fragment_network_top_backgroud_not_connect);
            startText.setText(R.string.app_not_connected);
            connectStatsText.setText(R.string.main_fragment_network_not_connect);

            startText.setBackgroundResource(R.drawable.main_fragment_network_check_not_connect);
            if (animator) {
                startText.animate().translationX(0).setDuration(400).start();
            } else {
                startText.setTranslationX(0);
            }
        }
    }

    public final void setupFavorites() {
        // The favorites list scrolls horizontally.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        favoritesList.setLayoutManager(linearLayoutManager);
        // The adapter is built from FavoriteManager's favorites once, when the view is created.
        // Later refreshes only call notifyDataSetChanged on this adapter.
        FavoriteRecyleAdapter adapter = new FavoriteRecyleAdapter(getActivity(), FavoriteManager.getInstance().getFavorites());
        favoritesList.setAdapter(adapter);
    }
}
