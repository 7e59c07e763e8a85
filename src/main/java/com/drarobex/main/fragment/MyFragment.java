/*
 * Runs the account page: the user's name, ID and VIP state, a grid of service shortcuts, and a
 * lottery countdown, with every tap going through one shared click listener. onCreateView builds
 * that listener first and then binds the views, which sets the initialized flag that guards later
 * refreshes, and then fills in user info and the menu. onResume re-checks user info, red dots and
 * VIP state (the VIP refresh also restarts the lottery countdown) and registers a receiver that
 * reruns the VIP refresh; onPause unregisters it. The countdown timer and the pulse animation are
 * shared fields, cancelled before replacement and when the view is destroyed.
 */
package com.drarobex.main.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.abclvcha.main.R;
import com.drarobex.main.activity.DrarobexAboutActivity;
import com.drarobex.main.activity.DrarobexChangePasswordActivity;
import com.drarobex.main.activity.DrarobexChargeActivity;
import com.drarobex.main.activity.DrarobexCommonProblemActivity;
import com.drarobex.main.activity.DrarobexForgetPasswordActivity;
import com.drarobex.main.activity.DrarobexIconMaskActivity;
import com.drarobex.main.activity.DrarobexInviteFriendActivity;
import com.drarobex.main.activity.DrarobexLoginActivity;
import com.drarobex.main.activity.DrarobexLossPreventionActivity;
import com.drarobex.main.activity.DrarobexLotteryActivity;
import com.drarobex.main.activity.DrarobexPromotionManagerActivity;
import com.drarobex.main.activity.DrarobexSettingActivity;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AccountCallback;
import unnamed.AppUtils;
import unnamed.ConfirmDialog;
import unnamed.DebugLog;
import unnamed.FileDownloadTask;
import unnamed.GridViewItem;
import unnamed.LoadingDialog;
import unnamed.NetworkUtils;
import unnamed.RequestParams;
import unnamed.ResultCallback;
import unnamed.StringLookup;
import unnamed.UserManager;
import unnamed.VpnController;

public class MyFragment extends BaseFragment {
    public TextView personName;
    public View share;
    public TextView personId;
    public TextView vipState;
    public ImageView vipStateView;
    public TextView vipActivate;
    public ViewGroup vipHeadGroup;
    public TextView vipDes;
    public View lotteryGo;
    public ViewGroup vipBottomGroup;
    public ImageView redDot;
    public ViewGroup moreServiceGroup;
    public ImageView customerRedDot;
    public TextView inviteFriendsText;
    public ViewGroup rootView;
    /**
     * Pulse animation on the lottery button. resetLotteryAnimation replaces it, and it is
     * cancelled when no draws are left or the view is destroyed.
     */
    public AnimatorSet animatorSet;
    /**
     * Built once by createClickListener. It must exist before bindViews and buildMenu attach it,
     * or those views get a null listener and ignore taps.
     */
    public View.OnClickListener clickListener = null;
    /**
     * Non-null only while registered: registerLoginReceiver sets it and onPause clears it, so the
     * null check there prevents registering twice.
     */
    public BroadcastReceiver loginReceiver;
    /**
     * At most one countdown runs at a time, because startCountdown cancels the previous timer
     * before it creates a new one.
     */
    public CountDownTimer lotteryTimer;
    public TextView lotteryMinute;
    public TextView lotterySecond;

    /**
     * Set at the end of bindViews. refreshRedDots and refreshUserInfo return early until then,
     * because the view fields are still null.
     */
    public boolean initialized = false;


    /**
     * Looks up every view field and attaches the shared click listener to the fixed buttons, so
     * createClickListener has to run first. Grid cells are not wired here; addGridItems attaches
     * the listener to each cell it inflates.
     */
    private void bindViews(ViewGroup view) {
        personName = view.findViewById(R.id.my_fragment_person_name);
        share = view.findViewById(R.id.my_fragment_share);
        personId = view.findViewById(R.id.my_fragment_person_id);
        vipState = view.findViewById(R.id.my_fragment_vip_state);
        vipStateView = view.findViewById(R.id.my_fragment_vip_state_view);
        vipActivate = view.findViewById(R.id.my_fragment_vip_activate);
        vipHeadGroup = view.findViewById(R.id.my_fragment_vip_head_group);
        vipDes = view.findViewById(R.id.my_fragment_vip_des);
        lotteryMinute = view.findViewById(R.id.lottery_minute);
        lotterySecond = view.findViewById(R.id.lottery_second);
        lotteryGo = view.findViewById(R.id.my_fragment_lottery_go);
        inviteFriendsText = view.findViewById(R.id.my_fragment_invite_friends);
        vipBottomGroup = view.findViewById(R.id.my_fragment_vip_bottom_group);
        moreServiceGroup = view.findViewById(R.id.my_fragment_more_service_group);
        redDot = view.findViewById(R.id.my_fragment_red);
        customerRedDot = view.findViewById(R.id.my_fragment_cus_red);
        view.findViewById(R.id.my_fragment_invitation_code_copy).setOnClickListener(this.clickListener);
        view.findViewById(R.id.my_fragment_icon_mask).setOnClickListener(this.clickListener);
        view.findViewById(R.id.my_fragment_feedback).setOnClickListener(this.clickListener);
        view.findViewById(R.id.my_fragment_buy).setOnClickListener(this.clickListener);
        view.findViewById(R.id.my_fragment_lottery).setOnClickListener(this.clickListener);
        view.findViewById(R.id.my_fragment_vip_activate_group).setOnClickListener(this.clickListener);
        view.findViewById(R.id.my_fragment_setting).setOnClickListener(this.clickListener);
        share.setOnClickListener(this.clickListener);
        inviteFriendsText.setOnClickListener(this.clickListener);
        // Initial state of the lottery dot: shown while at least one draw is available. The
        // feedback dot below follows VpnController.hasServiceNotice. refreshRedDots keeps both
        // current later.
        if (UserManager.getInstance().getDrawsAvailable() > 0) {
            redDot.setVisibility(View.VISIBLE);
        } else {
            redDot.setVisibility(View.GONE);
        }
        if (VpnController.hasServiceNotice()) {
            customerRedDot.setVisibility(View.VISIBLE);
        } else {
            customerRedDot.setVisibility(View.GONE);
        }

        // Set last, after every lookup, so no refresh runs against a partly bound view.
        initialized=true;

    }


    /**
     * Asks for confirmation before logging out. Only the positive button acts; it dismisses the
     * dialog before UserManager.logout runs. It is reached only from the logout_icon case, which
     * already requires a bound phone.
     */
    private void onClickLogout() {
        ConfirmDialog confirmDialog = ConfirmDialog.create(getActivity());
        confirmDialog.setTitle(R.string.my_fragment_logout_alert_title);
        confirmDialog.setPositiveText(getString(R.string.my_fragment_logout_alert_logout));
        confirmDialog.setMessage(R.string.my_fragment_logout_alert_content);
        confirmDialog.setOnPositiveButtonClickListener(e -> {
            confirmDialog.dismiss();
            UserManager.getInstance().logout();
        });
        confirmDialog.show();
    }

    /**
     * Makes one full-width horizontal row with a weight sum of 3, so three cells of weight 1 share
     * the width equally. The 16 dp top margin separates consecutive rows.
     */
    private LinearLayout createRowLayout() {
        LinearLayout row = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        row.setWeightSum(3);
        params.topMargin = AppUtils.dpToPx(16);
        row.setLayoutParams(params);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }


    /**
     * Creates the listener only once, so repeated calls keep the instance already attached to
     * views. Clicks for which AppUtils.isFastClick returns true are dropped. The rest are
     * dispatched by view ID, and IDs without a case do nothing.
     */
    private void createClickListener() {
        if (clickListener == null) {
            clickListener = v -> {
                if (!AppUtils.isFastClick()) {
                    switch (v.getId()) {
                        case R.id.my_fragment_check_update:
                            // code 0 reports a network failure, code 5 delivers the response text
                            new FileDownloadTask().setCallback((request, event, data) -> {
                                switch (event) {
                                    case 0:
                                        VpnController.runOnMainThread(() -> Toast.makeText(VpnController.getTopActivity(), VpnController.getString(R.string.web_fragment_network_error), Toast.LENGTH_SHORT).show());
                                        break;
                                    case 5:

                                        // The response text is handed to
                                        // AppUtils.handleJsonResult, which reports through
                                        // UpdateCheckCallback; that callback shows either the
                                        // no-update dialog or the update dialog.
                                        AppUtils.handleJsonResult((String) data, new UpdateCheckCallback(MyFragment.this));
                                        break;
                                }
                            })
                            .request(RequestParams.getCheckUpdateUrl(),
                                    RequestParams.buildParams(new HashMap<>()));
                            break;
                        case R.id.my_fragment_icon_mask:
                            startActivity(new Intent(getActivity(), DrarobexIconMaskActivity.class));
                            break;
                        // All three views open the invite screen only after checkLoggedIn confirms
                        // an account; otherwise InviteGuardCallback shows a toast.
                        case R.id.my_fragment_invite_friends:
                        case R.id.my_fragment_share:
                        case R.id.my_fragment_vip_bottom_group:
                            checkLoggedIn(new InviteGuardCallback(this));
                            break;
                        case R.id.my_fragment_vip_activate_group:
                            startActivity(new Intent(getActivity(), DrarobexChargeActivity.class));
                            break;
                        // Requires a bound phone. Without one it shows a toast and returns from
                        // the listener instead of opening the screen. The screen is launched with
                        // EXTRA_SECURITY_MODE set to true.
                        case R.id.my_fragment_account_security:
                            if (!UserManager.getInstance().hasPhoneBound()) {
                                Toast.makeText(getActivity(), getString(R.string.register_accoun), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Intent intent = new Intent(getActivity(), DrarobexForgetPasswordActivity.class);
                            intent.putExtra(DrarobexForgetPasswordActivity.EXTRA_SECURITY_MODE, true);
                            startActivity(intent);
                            break;
                        // Same phone-binding requirement as the account-security case, with the
                        // same toast and early return.
                        case R.id.my_fragment_change_password:
                            if (!UserManager.getInstance().hasPhoneBound()) {
                                Toast.makeText(getActivity(), getString(R.string.register_accoun), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            startActivity(new Intent(getActivity(), DrarobexChangePasswordActivity.class));
                            break;
                        case R.id.voucher:
                            // The address is the RequestParams base URL followed by a path from
                            // StringLookup. It is opened through AppUtils.openUriSimple, not as an
                            // activity inside the app.
                            AppUtils.openUriSimple(getActivity(), RequestParams.getBaseUrl() + StringLookup.decode("", ""));
                            break;
                        case R.id.make_money:
                            startActivity(new Intent(getActivity(), DrarobexInviteFriendActivity.class));
                            break;
                        case R.id.promotion_manager:
                            startActivity(new Intent(getActivity(), DrarobexPromotionManagerActivity.class));
                            break;
                        case R.id.agent_manager:
                            AppUtils.openUriSimple(getActivity(), RequestParams.getBaseUrl() + StringLookup.decode("", ""));
                            break;
                        // The IP-check and speed-test entries open an address taken whole from
                        // StringLookup, without the base URL.
                        case R.id.my_fragment_check_ip:
                            AppUtils.openUriSimple(getActivity(), StringLookup.decode("", ""));
                            break;
                        case R.id.my_fragment_test_speed:
                            AppUtils.openUriSimple(getActivity(), StringLookup.decode("", ""));
                            break;
                        case R.id.my_fragment_common_problem:
                            startActivity(new Intent(getActivity(), DrarobexCommonProblemActivity.class));
                            break;
                        case R.id.my_fragment_feedback:
                            // The feedback entry shows the server notice from VpnController. The
                            // customer red dot is tied to the same notice state through
                            // hasServiceNotice.
                            VpnController.showServerNotice(getActivity());
                            break;
                        case R.id.my_fragment_lottery:
                            startActivity(new Intent(getActivity(), DrarobexLotteryActivity.class));
                            break;
                        case R.id.my_fragment_about:
                            startActivity(new Intent(getActivity(), DrarobexAboutActivity.class));
                            break;
                        // The logout icon does nothing unless a phone is bound.
                        case R.id.logout_icon:
                            if (UserManager.getInstance().hasPhoneBound()) {
                                onClickLogout();
                            }
                            break;
                        // Reachable only when refreshUserInfo attached the listener to the name,
                        // which happens for visitors and for accounts that still need a phone
                        // bind.
                        case R.id.my_fragment_person_name:
                            startActivity(new Intent(getActivity(), DrarobexLoginActivity.class));
                            break;
                        case R.id.my_fragment_setting:
                            startActivity(new Intent(getActivity(), DrarobexSettingActivity.class));
                            break;
                        case R.id.my_fragment_loss_prevention:
                            startActivity(new Intent(getActivity(), DrarobexLossPreventionActivity.class));
                            break;
                        // Opens the link held in a static field of the loss-prevention activity,
                        // through AppUtils.openLink.
                        case R.id.tg_icon:
                            AppUtils.openLink(getActivity(), DrarobexLossPreventionActivity.telegramLink, null);
                            break;
                        case R.id.my_fragment_buy:
                            startActivity(new Intent(getActivity(), DrarobexChargeActivity.class));
                            break;
                        // Copies the ID text currently shown in personId, not a value re-read from
                        // UserManager, and then confirms with a toast. It needs an attached
                        // activity to reach the clipboard service.
                        case R.id.my_fragment_invitation_code_copy:
                            ClipboardManager clipboard = getActivity().getSystemService(ClipboardManager.class);
                            ClipData clip = ClipData.newPlainText(StringLookup.decode("", ""), personId.getText());
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getActivity(), getString(R.string.my_fragment_copy_id), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            };
        }
    }

    /**
     * Registers on the host activity at most once per resume. The receiver reruns refreshVipState
     * only when the broadcast action equals the single action added to the filter. A failed
     * registration is logged, not thrown, and the field stays set either way, so onPause still
     * tries to unregister.
     */
    private void registerLoginReceiver() {
        if (loginReceiver == null) {
            loginReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (StringLookup.decode("","").equals(action)) {
                        refreshVipState();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(StringLookup.decode("",""));
            try {
                getActivity().registerReceiver(loginReceiver, filter);
            } catch (Throwable e) {
                DebugLog.logError(e);
            }
        }
    }

    /**
     * Static accessors used by the anonymous CountDownTimer. Both return null until bindViews has
     * run.
     */
    public static TextView getLotteryMinute(MyFragment fragment) {
        return fragment.lotteryMinute;
    }

    public static TextView getLotterySecond(MyFragment fragment) {
        return fragment.lotterySecond;
    }

    /**
     * Called from the timer's onFinish. When the wait for a free draw ends, the labels are reset
     * and the button starts pulsing again.
     */
    public static void onCountdownFinished(MyFragment fragment) {
        fragment.resetLotteryAnimation();
    }

    /**
     * With no draws left, it stops the pulse and counts down to the next free draw. With draws
     * left, it skips the timer and pulses the button instead. Any earlier timer is cancelled first
     * in both cases, and VpnController.active is cleared on every call.
     */
    public final void startCountdown() {
        VpnController.active = false;
        if (lotteryTimer != null) {
            lotteryTimer.cancel();
        }
        if (UserManager.getInstance().getDrawsAvailable() <= 0) {
            if (animatorSet != null) {
                animatorSet.cancel();
            }
            // The duration comes from UserManager. Ticks are requested every 500 ms, so the
            // seconds label is refreshed at least once a second.
            long remaining = UserManager.getInstance().getNextFreeDrawRemaining();
            lotteryTimer = new CountDownTimer(remaining, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Example: 125,400 ms left gives 125,400 / 60,000 = 2 minutes and (125,400 %
                    // 60,000) / 1000 = 5 seconds. The remainder under one second is dropped.
                    long minute = millisUntilFinished / 60000;
                    long second = (millisUntilFinished % 60000) / 1000;
                    // Skips the update while the labels are unbound; bindViews sets both together.
                    // Both are formatted with patterns from StringLookup.
                    if (getLotteryMinute(MyFragment.this) != null) {
                        getLotteryMinute(MyFragment.this).setText(String.format(StringLookup.decode("",""), minute));
                        getLotterySecond(MyFragment.this).setText(String.format(StringLookup.decode("",""), second));
                    }

                }

                @Override
                public void onFinish() {
                    onCountdownFinished(MyFragment.this);
                }
            };
            lotteryTimer.start();
        } else {
            resetLotteryAnimation();
        }
    }

    /**
     * Keeps the feedback dot in line with VpnController.hasServiceNotice and the lottery dot in
     * line with the draw count, changing visibility only when it differs. The feedback dot is
     * tested with isShown, which is also false while any ancestor is hidden. The lottery dot is
     * tested with getVisibility.
     */
    public void refreshRedDots() {
        if(!initialized){
            return;
        }
        if (VpnController.hasServiceNotice()) {
            if (!customerRedDot.isShown()) {
                customerRedDot.setVisibility(View.VISIBLE);
            }
        } else {
            if (customerRedDot.isShown()) {
                customerRedDot.setVisibility(View.GONE);
            }
        }
        if (UserManager.getInstance().getDrawsAvailable() > 0) {
            if (redDot.getVisibility() != View.VISIBLE) {
                redDot.setVisibility(View.VISIBLE);
            }
        } else {
            if (redDot.getVisibility() != View.GONE) {
                redDot.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Rebuilds the service grid from scratch; removeAllViews runs first, so repeated calls from
     * refreshUserInfo do not stack duplicate rows. Eight items are always listed. Two more are
     * added only when NetworkUtils.channel differs from a StringLookup value. addGridItems may
     * still drop the agent item for non-members.
     */
    public final void buildMenu() {
        moreServiceGroup.removeAllViews();
        ArrayList<GridViewItem> itemList = new ArrayList<>();
        // List order is display order: cells fill rows left to right, three per row.
        itemList.add(new GridViewItem(R.id.agent_manager, R.drawable.agent_manager, R.string.agent_manager));
        itemList.add(new GridViewItem(R.id.make_money, R.drawable.make_money, R.string.my_fragment_promotion_rebate));
        itemList.add(new GridViewItem(R.id.promotion_manager, R.drawable.promotion_manager, R.string.promotion_manager));
        itemList.add(new GridViewItem(R.id.voucher, R.drawable.voucher, R.string.voucher));
        if (!StringLookup.decode("", "").equals(NetworkUtils.channel)) {
            itemList.add(new GridViewItem(R.id.my_fragment_loss_prevention, R.drawable.my_fragment_loss_prevention, R.string.my_fragment_loss_prevention));
        }
        itemList.add(new GridViewItem(R.id.my_fragment_common_problem, R.drawable.my_fragment_common_problem, R.string.my_fragment_common_problem));
        itemList.add(new GridViewItem(R.id.my_fragment_check_ip, R.drawable.my_fragment_check_ip, R.string.my_fragment_check_ip));
        itemList.add(new GridViewItem(R.id.my_fragment_test_speed, R.drawable.my_fragment_test_speed, R.string.test_speed));
        itemList.add(new GridViewItem(R.id.my_fragment_check_update, R.drawable.my_fragment_check_update, R.string.check_update));

        if (!StringLookup.decode("", "").equals(NetworkUtils.channel)) {
            itemList.add(new GridViewItem(R.id.tg_icon, R.drawable.tg_icon, R.string.add_tg_group));
        }
        addGridItems(moreServiceGroup, itemList, clickListener);
    }

    /**
     * Picks the badge, backgrounds and accent colour from the session. A valid session with user
     * type 1 gets the VIP look, and any other type gets the SVIP look. An invalid session with no
     * time left gets the free-VIP or not-VIP look. It then writes the remaining time with its
     * digits highlighted, swaps in the free-VIP text when that applies, and restarts the lottery
     * countdown.
     */
    public void refreshVipState() {
        // Accent colour for the highlighted digits further down. It stays black unless the session
        // is valid.
        int colorRes = R.color.black_color;
        if (UserManager.getInstance().isEncodedSessionValid()) {

            vipHeadGroup.setBackgroundResource(R.drawable.my_fragment_vip_head_background);
            vipBottomGroup.setBackgroundResource(R.drawable.my_fragment_vip_bottom_background);
            if (UserManager.getInstance().getUserType() == 1) {
                vipState.setText(R.string.my_fragment_vip);
                vipActivate.setText(R.string.my_fragment_open);

                vipHeadGroup.setBackgroundResource(R.drawable.my_fragment_vip_head_background);
                vipBottomGroup.setBackgroundResource(R.drawable.my_fragment_vip_bottom_background);

                vipStateView.setImageResource(R.drawable.my_fragment_vip_state_icon);
                colorRes = R.color.vip_high;
            } else {
                vipActivate.setText(R.string.my_fragment_renewal);
                vipHeadGroup.setBackgroundResource(R.drawable.my_fragment_vip_head_background_supper);
                vipBottomGroup.setBackgroundResource(R.drawable.my_fragment_vip_bottom_background_supper);
                vipState.setText(R.string.my_fragment_svip);
                vipStateView.setImageResource(R.drawable.my_fragment_vip_state_icon_supper);
                colorRes = R.color.svip_high;
            }

            vipState.setTextColor(VpnController.getColor(colorRes));
            vipDes.setTextColor(VpnController.getColor(colorRes));
            inviteFriendsText.setTextColor(VpnController.getColor(colorRes));
        } else {
            // With an invalid session but time still remaining, the header keeps whatever a
            // previous call set.
            long remaining = UserManager.getInstance().getValidRemaining();
            if (remaining > 0) {
                // ignore
            } else {
                if (UserManager.getInstance().isFreeVipAvailable()) {
                    vipActivate.setText(R.string.my_fragment_open);
                    vipState.setText(R.string.my_fragment_free_vip);
                } else {
                    vipActivate.setText(R.string.my_fragment_active);
                    vipState.setText(R.string.my_fragment_not_vip);
                }

                vipHeadGroup.setBackgroundResource(R.drawable.my_fragment_not_vip_head_background);
                vipBottomGroup.setBackgroundResource(R.drawable.my_fragment_not_vip_bottom_background);
                vipStateView.setImageResource(R.drawable.my_fragment_not_vip_state_icon);
                vipState.setTextColor(VpnController.getColor(R.color.black_color));
                vipDes.setTextColor(VpnController.getColor(R.color.black_color));
                inviteFriendsText.setTextColor(VpnController.getColor(R.color.black_color));
            }
        }
        // Read again here. A negative value skips the time text entirely, leaving vipDes as it
        // was.
        long remaining = UserManager.getInstance().getValidRemaining();
        if (remaining >= 0) {
            String day = "";
            String hour = StringLookup.decode("","");
            String minute = StringLookup.decode("","");
            // Splits milliseconds into days, hours and minutes using strict comparisons. Example:
            // 90,061,000 ms is over 86,400,000, giving 1 day and leaving 3,661,000. That is over
            // 3,600,000, giving 1 hour and leaving 61,000, which is over 60,000 and gives 1
            // minute. Seconds are dropped. An exact 3,600,000 keeps the default hour text.
            if (remaining > 86400000L) {
                day = remaining / 86400000 + VpnController.getString(R.string.time_day); // 天
                remaining = remaining % 86400000;
            }
            if (remaining > 60 * 60 * 1000) {
                hour = String.valueOf(remaining / (1000 * 60 * 60));
                remaining = remaining % (60 * 60 * 1000);
            }
            if (remaining > 60 * 1000) {
                minute = String.valueOf(remaining / (1000 * 60));
            }
            String userDate;
            // The two branches differ only in the separator after the hour: a StringLookup value
            // in one, the hour string resource in the other.
            if (AppUtils.isChineseLocale()) {// 中文区域
                userDate = VpnController.getString(R.string.main_fragment_vip_time) + day + hour + StringLookup.decode("","") + minute + VpnController.getString(R.string.mini);

            } else {// 英文区域
                userDate = VpnController.getString(R.string.main_fragment_vip_time) + day + hour + VpnController.getString(R.string.hour) + minute + VpnController.getString(R.string.mini);

            }

            SpannableString spannable = new SpannableString(userDate);

            // enlarge, color and bold each run of digits (a run may contain ':')
            char c;
            // valid marks that a digit run is open, and index holds the position where it opened.
            boolean valid = false;
            int index = 0;
            for (int i = 0; i < userDate.length(); i++) {
                c = userDate.charAt(i);
                // A run opens at a digit when none is open. A ':' never opens a run but does not
                // close one either, so "5:20" stays one run.
                if (c >= '0' && c <= '9' && !valid) {
                    valid = true;
                    index = i;
                }
                // A run closes at the first character that is neither a digit nor ':', and the
                // span ends just before that character. Example: in "12h" the run opens at '1' and
                // closes at 'h', so the span covers "12".
                if (i == userDate.length() - 1 || ((c < '0' || c > '9') && c != ':')) {
                    if (valid) {
                        int end = i;
                        // At the very end of the text the span normally stops before the last
                        // character. In a Chinese locale it is extended to the full length so the
                        // last character is included.
                        if (AppUtils.isChineseLocale()) {// 中文区域
                            if (i == userDate.length() - 1)
                                end = userDate.length();
                        }
                        valid = false;
                        // Each run gets an 18 dp size, the accent colour and bold. The exclusive
                        // flags stop text inserted at either edge from taking the style.
                        spannable.setSpan(new AbsoluteSizeSpan(AppUtils.dpToPx(18)), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new ForegroundColorSpan(VpnController.getColor(colorRes)), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            vipDes.setText(spannable);
            // This padding differs from the free-VIP branch below, so each path sets the padding
            // of both views itself.
            vipDes.setPadding(0, 0, 0, 0);
            vipStateView.setPadding(0, 0, 0, AppUtils.dpToPx(3));
        }

        // With a free VIP available and exactly zero time left, this replaces the time text with
        // the free-VIP text and adjusts the padding to match.
        if (UserManager.getInstance().isFreeVipAvailable()) {
            if (UserManager.getInstance().getValidRemaining() == 0) {
                vipDes.setText(R.string.free_vip_time);
                vipDes.setPadding(0, AppUtils.dpToPx(6), 0, 0);
                vipStateView.setPadding(0, 0, 0, AppUtils.dpToPx(1));
            }
        }

        // Every VIP refresh also restarts the countdown, so onResume and the login broadcast both
        // reset it.
        startCountdown();

    }

    /**
     * Fills the name line for one of three account states, shows the ID, then rebuilds the menu,
     * because addGridItems filters on phone binding and membership. Visitors and accounts still
     * needing a phone bind get a clickable name with the login arrow. A bound account shows its
     * phone, loses the click handler and gets the logout arrow. If none of the three checks match,
     * the name line keeps its previous content.
     */
    public void refreshUserInfo() {
        if(!initialized){
            return;
        }
        if (!UserManager.getInstance().isLoggedIn()) {
            personName.setText(R.string.my_fragment_visitor);
            personName.setOnClickListener(clickListener);
            Drawable drawableRight = getActivity().getDrawable(R.drawable.my_fragment_login_right_icon);
            // setCompoundDrawables draws nothing without bounds, so each drawable is given its
            // minimum width and height.
            drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
            personName.setCompoundDrawables(null, null, drawableRight, null);
        } else if (UserManager.getInstance().needsPhoneBind()) {
            personName.setText(R.string.my_fragment_visitor);
            personName.setOnClickListener(clickListener);
            personId.setText(String.valueOf(UserManager.getInstance().getDisplayId()));
            Drawable drawableRight = getActivity().getDrawable(R.drawable.my_fragment_login_right_icon);
            drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
            personName.setCompoundDrawables(null, null, drawableRight, null);
        } else if (UserManager.getInstance().hasPhoneBound()) {
            personName.setText(UserManager.getInstance().getPhone());
            personName.setOnClickListener(null);
            personId.setText(String.valueOf(UserManager.getInstance().getDisplayId()));
            Drawable drawableRight = getActivity().getDrawable(R.drawable.my_fragment_logout_right_icon);
            drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
            personName.setCompoundDrawables(null, null, drawableRight, null);
        }
        // A display ID of -1 means there is none. The text is then set to a StringLookup value,
        // overriding any ID written above.
        if (UserManager.getInstance().getDisplayId() != -1L) {
            personId.setText(String.valueOf(UserManager.getInstance().getDisplayId()));
        }else{
            personId.setText(StringLookup.decode("",""));
        }


        buildMenu();
    }

    /**
     * Lays the items into rows of three, skipping the logout item when no phone is bound and the
     * agent item for non-members. columnIndex counts the cells in the current row. A new row
     * starts when it is 0. The row is added to gridView once it holds three cells or the loop
     * reaches the list's last item, and then the count resets. Example: ten items, all kept, give
     * rows of 3, 3, 3 and 1.
     */
    public final void addGridItems(ViewGroup gridView, ArrayList<GridViewItem> data, View.OnClickListener clickListener) {
        ViewGroup row = null;
        int columnIndex = 0;
        int count = data.size();
        for (int i = 0; i < count; i++) {
            GridViewItem item = data.get(i);
            if (!UserManager.getInstance().hasPhoneBound() && item.id == R.id.logout_icon) {
                continue;
            }
            if (!UserManager.getInstance().isMember() && item.id == R.id.agent_manager) {
                continue;
            }
            if (columnIndex == 0) {
                row = createRowLayout();
            }
            columnIndex += 1;
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflated without a parent. The weight-1 params below then size each cell to a third
            // of the row.
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.my_fragment_grid_view_item, null, false);
            // The cell takes the item's ID, which is what the shared listener's switch dispatches
            // on.
            view.setId(item.id);
            ImageView image = view.findViewById(R.id.my_fragment_grid_item_img);
            image.setBackgroundResource(item.iconRes);
            ((TextView) view.findViewById(R.id.my_fragment_grid_item_name)).setText(item.nameRes);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            row.addView(view, params);
            if (columnIndex == 3 || i == count - 1) {
                gridView.addView(row);
                columnIndex = 0;
            }
            view.setOnClickListener(clickListener);
        }
    }

    /**
     * Resets both countdown labels to StringLookup values and restarts the button pulse. Two
     * animators play together on properties named by StringLookup, each going 1 → 1.1 → 1 over 500
     * ms and repeating forever. The previous set is cancelled first so only one set drives the
     * button.
     */
    public final void resetLotteryAnimation() {
        // Null checks cover calls made before bindViews has bound these views.
        if (lotteryMinute != null) {
            lotteryMinute.setText(StringLookup.decode("",""));
            lotterySecond.setText(StringLookup.decode("",""));
        }
        if (lotteryGo != null) {
            if (animatorSet != null) {
                animatorSet.cancel();
            }
            animatorSet = new AnimatorSet();
            ValueAnimator anim1 = ObjectAnimator.ofFloat(lotteryGo, StringLookup.decode("",""), new float[]{1f, 1.1f, 1f});
            ValueAnimator anim2 = ObjectAnimator.ofFloat(lotteryGo, StringLookup.decode("",""), new float[]{1f, 1.1f, 1f});
            anim1.setRepeatCount(ValueAnimator.INFINITE);
            anim2.setRepeatCount(ValueAnimator.INFINITE);
            animatorSet.setDuration(500);
            animatorSet.play(anim1).with(anim2);
            animatorSet.start();
        }

    }

    /**
     * Order matters: the listener is created before bindViews and refreshUserInfo attach it, and
     * bindViews sets initialized before refreshUserInfo checks it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.my_fragment_layout, null);
        createClickListener();
        bindViews(rootView);
        refreshUserInfo();
        return rootView;
    }

    /**
     * Stops the timer and the endless animation so neither keeps updating views of the destroyed
     * layout.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (lotteryTimer != null) {
            lotteryTimer.cancel();
        }
        if (animatorSet != null) {
            animatorSet.cancel();
        }
    }

    /**
     * Unregisters the receiver and nulls the field even if unregistering throws, so the next
     * onResume registers a fresh receiver.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (loginReceiver != null) {
            try {
                getActivity().unregisterReceiver(loginReceiver);
            } catch (Throwable e) {
                DebugLog.logError(e);
            } finally {
                loginReceiver = null;
            }
        }
    }

    /**
     * Refreshes user info only when the shown ID or name no longer matches UserManager. Red dots
     * and VIP state are refreshed every time, and the receiver is registered last.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!String.valueOf(UserManager.getInstance().getDisplayId()).equals(personId.getText()) || !personName.getText().equals(UserManager.getInstance().getPhone())) {
            refreshUserInfo();
        }
        refreshRedDots();
        refreshVipState();
        registerLoginReceiver();
    }

    /**
     * Runs the callback at once when already logged in. Otherwise it shows a loading dialog and
     * asks UserManager.fetchStatus, dismissing the dialog before forwarding either result. A null
     * callback is allowed; then only the dialog is shown and dismissed.
     */
    public final void checkLoggedIn(AccountCallback callback) {
        if (UserManager.getInstance().isLoggedIn()) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        LoadingDialog.show(getActivity(), R.string.string_loading, null);
        UserManager.getInstance().fetchStatus(true, new ResultCallback() {
            @Override
            public void onError(int code, String message) {
                LoadingDialog.dismiss();
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onSuccess() {
                LoadingDialog.dismiss();
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }
}
