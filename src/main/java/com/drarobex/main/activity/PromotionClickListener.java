/*
 * Handles taps on the promotion screen: the date range picker, the quick week and month buttons,
 * and the withdraw button. Range choices are written back through the activity's static helpers
 * and trigger a full reload. The withdraw dialog offers only the payout methods flagged in
 * payMethods. It starts the payout screen with request code 1, and the activity's onActivityResult
 * answers that code with a reload.
 */
package com.drarobex.main.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.abclvcha.main.R;
import com.drarobex.main.dataPickup.widget.DateScrollerDialog;

import unnamed.AppUtils;
import unnamed.DateType;
import unnamed.StringDecoder;

public class PromotionClickListener implements View.OnClickListener {
  public final DrarobexPromotionManagerActivity activity;

  public PromotionClickListener(DrarobexPromotionManagerActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.promotion_data_select_group:
        //可选范围：当前时间前后各100年
        DateScrollerDialog fragment = new DateScrollerDialog.Builder().setType(DateType.DATE_RANGE)
            .setMinMilliseconds(System.currentTimeMillis() - 3153600000000L)
            .setMaxMilliseconds(System.currentTimeMillis() +
                3153600000000L).setSelectedRange(DrarobexPromotionManagerActivity.getStartTime(activity),
                DrarobexPromotionManagerActivity.getEndTime(activity)).setCallback(DrarobexPromotionManagerActivity.getDateListener(activity))
            .build();
        // The dialog is not shown again while its fragment is already added.
        if (fragment != null && !fragment.isAdded()) {
          fragment.show(activity.getSupportFragmentManager(),
              StringDecoder.decode("", ""));
        }
        break;
      case R.id.quick_week_group:
        // Set before the request so the range entries are included in it.
        activity.useDefaultRange = false;
        //今天零点往前6天
        long weekStartTime = AppUtils.getTodayStartMillis() - 518400000L;
        long weekEndTime = System.currentTimeMillis();
        // The request uses the values passed here. Calling setDateRange afterwards only updates
        // the stored fields and the label.
        DrarobexPromotionManagerActivity.callRequestPromotionData(activity,true,
            weekStartTime, weekEndTime);
        DrarobexPromotionManagerActivity.callSetDateRange(activity, weekStartTime, weekEndTime);
        break;
      case R.id.quick_month_group:
        activity.useDefaultRange = false;
        //今天零点往前30天
        long monthStartTime = AppUtils.getTodayStartMillis() - 2592000000L;
        long monthEndTime = System.currentTimeMillis();
        DrarobexPromotionManagerActivity.callRequestPromotionData(activity,true,
            monthStartTime, monthEndTime);
        DrarobexPromotionManagerActivity.callSetDateRange(activity, monthStartTime, monthEndTime);
        break;
      case R.id.promotion_withdraw_button:
        final Dialog dialog = new Dialog(activity, R.style.dialog_default);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.select_account_dialog_layout, null);
        dialogView.findViewById(R.id.select_method_close).setOnClickListener(v -> {
          dialog.dismiss();
        });
        TextView textView = dialogView.findViewById(R.id.select_account_title);
        textView.setText(R.string.select_method);

        // Bit 0x1 shows the first option, which opens DrarobexGetIncomeActivity with 1, the
        // current income and payAmount. With payMethods 3 both options show; with 2 only the
        // second shows.
        if ((activity.payMethods & 0x0001) == 0x0001) {
          ((TextView) dialogView.findViewById(R.id.first_pay_title)).setText(R.string.usdt_method);
          ((TextView) dialogView.findViewById(R.id.first_pay_title_hit)).setText(R.string.usdt_method_hit);
          ((ImageView) dialogView.findViewById(R.id.first_pay)).setImageResource(R.drawable.usdt_method_icon);
          dialogView.findViewById(R.id.first_pay_group).setOnClickListener(v -> {
            activity.startActivityForResult(new Intent(activity, DrarobexGetIncomeActivity.class).putExtra(StringDecoder.decode("", ""), 1)
                .putExtra(StringDecoder.decode("", ""), activity.currentIncome).putExtra(StringDecoder.decode("", ""), activity.payAmount), 1);
            dialog.dismiss();
          });
        } else {
          dialogView.findViewById(R.id.first_pay_group).setVisibility(View.GONE);
        }

        // Bit 0x2 shows the second option, which passes 2 and the current income but no payAmount.
        if ((activity.payMethods & 0x0002) == 0x0002) {
          ((ImageView) dialogView.findViewById(R.id.second_pay)).setImageResource(R.drawable.alipay_method_icon);
          ((TextView) dialogView.findViewById(R.id.second_pay_title)).setText(R.string.alipay_method);
          ((TextView) dialogView.findViewById(R.id.second_pay_title_hit)).setText(R.string.alipay_method_hit);
          dialogView.findViewById(R.id.second_pay_group).setOnClickListener(v -> {
            activity.startActivityForResult(new Intent(activity, DrarobexGetIncomeActivity.class).putExtra(StringDecoder.decode("", ""), 2)
                .putExtra(StringDecoder.decode("", ""), activity.currentIncome), 1);
            dialog.dismiss();
          });
        } else {
          dialogView.findViewById(R.id.second_pay_group).setVisibility(View.GONE);
        }

        // The third option is always hidden.
        dialogView.findViewById(R.id.third_pay_group).setVisibility(View.GONE);
        dialog.setContentView(dialogView);
        // Layout params are read after setContentView has attached the view, then widened to the
        // full screen width. The window is placed at the bottom.
        ViewGroup.LayoutParams layoutParams = dialogView.getLayoutParams();
        //获取屏幕宽度
        layoutParams.width = activity.getResources().getDisplayMetrics().widthPixels;
        dialogView.setLayoutParams(layoutParams);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        dialog.show();
        break;
    }
  }
}
