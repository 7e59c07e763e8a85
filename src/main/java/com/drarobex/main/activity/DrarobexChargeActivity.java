/*
 * Builds the subscription purchase screen. It has eight plan cards (four periods, each in a super
 * and a general tier), four payment rows, and a charge button that posts the chosen plan code and
 * payment type to the order URL. Tapping a card runs updateItemSelection, which records
 * selectedPlan and selectedGroup and shows the total; tapping a payment row updates paymentType
 * and selectedPayGroup together. While UserManager reports an active offer, a CountDownTimer shows
 * the remaining time, and when it finishes every card is rebound through bindItem. A successful
 * order opens the returned URL, and the loading dialog it leaves up is closed in onResume.
 */
package com.drarobex.main.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.ConfirmDialog;
import unnamed.FileDownloadTask;
import unnamed.LoadingDialog;
import unnamed.RequestParams;
import unnamed.StringLookup;
import unnamed.UserManager;
import unnamed.VpnController;

public class DrarobexChargeActivity extends BaseActivity {
  /**
   * Prices are mutable statics shared by every instance. The getters and the direct reads in
   * onCreate return the same values, and each card shows its price as a whole number.
   */
  public static int monthPrice = 25, superMonthPrice = 35, quarterPrice = 65, superQuarterPrice = 85, yearPrice = 230,
      superYearPrice = 320, twoYearPrice = 400, superTwoYearPrice = 550;
  /**
   * Plan code sent with the order: general plans use 12 to 15 and super plans 22 to 25. The start
   * value never reaches an order from onCreate, because binding the super-month card with hasVip
   * true replaces it with 22.
   */
  public int selectedPlan = 24;
  /**
   * Starts at drarobex_wxpay because selectedPayGroup starts at the matching row; the paySelect
   * listener changes the two together.
   */
  public int paymentType = drarobex_wxpay;
  private static final int drarobex_wxpay = 1;
  private static final int drarobex_alipay = 2;
  private static final int drarobex_usdt = 3;
  private static final int drarobex_google = 4;
  public TextView totalPriceView, timeView, beforePriceView;
  /**
   * selectedPayGroup is the payment row whose charge_check view shows the checked drawable.
   */
  public View selectedPayGroup, superVipTextView;
  public CountDownTimer countDownTimer;
  public TextView limitedView;
  /**
   * The plan card currently highlighted; only updateItemSelection with hasVip true assigns it.
   */
  public ViewGroup selectedGroup;

  /**
   * Per-day list prices used to work out discounts. A general year of 360 days lists at 25/30 ×
   * 360 = 300, and a super two-year of 900 days at 35/30 × 900 = 1050.
   */
  public double superPriceRatio = 35d / 30d, normalPriceRatio = 25d / 30d;

  public static int getMonthPrice() {
    return monthPrice;
  }

  public static int getSuperMonthPrice() {
    return superMonthPrice;
  }

  public static int getQuarterPrice() {
    return quarterPrice;
  }

  public static int getSuperQuarterPrice() {
    return superQuarterPrice;
  }

  public static int getYearPrice() {
    return yearPrice;
  }

  public static int getSuperYearPrice() {
    return superYearPrice;
  }

  public static int getTwoYearPrice() {
    return twoYearPrice;
  }

  public static int getSuperTwoYearPrice() {
    return superTwoYearPrice;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_charge);
    final DrarobexChargeActivity self = this;
    this.beforePriceView = self.findViewById(R.id.charge_activity_before_price);
    this.timeView = self.findViewById(R.id.charge_activity_time);
    this.totalPriceView = self.findViewById(R.id.charge_activity_total_price);
    this.selectedPayGroup = self.findViewById(R.id.charge_wxpay_group);
    this.limitedView = self.findViewById(R.id.charge_limited);
    this.superVipTextView = self.findViewById(R.id.charge_super_vip_text);
    self.findViewById(R.id.charge_activity_top_view).setOnClickListener(v -> startActivity(new Intent(self, DrarobexInviteFriendActivity.class)));
    // A tap on the row already selected is ignored. Otherwise paymentType is set from the row id,
    // the tapped row is checked, and the old row is unchecked before the reference moves. An id
    // outside the four cases leaves paymentType unchanged but still moves the check.
    final View.OnClickListener paySelect = v -> {
      if (self.selectedPayGroup == v) return;
      switch (v.getId()) {
        case R.id.charge_wxpay_group :
          self.paymentType = drarobex_wxpay;
          break;
        case R.id.charge_alipay_group:
          self.paymentType = drarobex_alipay;
          break;
        case R.id.charge_usdt_group:
          self.paymentType = drarobex_usdt;
          break;
        case R.id.charge_googlepay_group:
          self.paymentType = drarobex_google;
          break;
      }
      v.findViewById(R.id.charge_check).setBackgroundResource(R.drawable.charge_checked);
      self.selectedPayGroup.findViewById(R.id.charge_check).setBackgroundResource(R.drawable.charge_not_check);
      self.selectedPayGroup = v;
    };
    self.findViewById(R.id.charge_wxpay_group).setOnClickListener(paySelect);
    self.findViewById(R.id.charge_alipay_group).setOnClickListener(paySelect);
    self.findViewById(R.id.charge_usdt_group).setOnClickListener(paySelect);
    self.findViewById(R.id.charge_googlepay_group).setOnClickListener(paySelect);
    // Deselects the previous card before selecting the tapped one, so only one card looks
    // selected. This relies on selectedGroup having been set by an earlier bind with hasVip true.
    View.OnClickListener selectGroup = v -> {
      if (self.selectedGroup != v) {
        self.updateItemSelection(self.selectedGroup, false);
        self.updateItemSelection((ViewGroup) v, true);
      }
    };
    // With no active offer, the countdown banner is hidden and the super-VIP caption gets a 15 dp
    // top margin. onFinish applies the same layout once the offer runs out.
    if (!UserManager.getInstance().isOfferActive()) {
      this.limitedView.setVisibility(View.GONE);
      LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) self.superVipTextView.getLayoutParams();
      linearLayoutParams.topMargin = AppUtils.dpToPx(15);
      self.superVipTextView.setLayoutParams(linearLayoutParams);
    } else {
      // Ticks every 500 ms over the remaining offer time, so the seconds figure is refreshed about
      // twice a second.
      this.countDownTimer = new CountDownTimer(UserManager.getInstance().getOfferRemaining(), 500) {
        @Override
        public void onTick(long millisUntilFinished) {
          // Splits the remainder by subtracting each unit as it is taken. For example, 3,725,000
          // ms gives 1 hour, leaving 125,000; that gives 2 minutes, leaving 5,000, which is 5
          // seconds.
          long hours = millisUntilFinished / (60 * 60 * 1000);
          millisUntilFinished -= hours * 60 * 60 * 1000;
          long minutes = millisUntilFinished/ (60 * 1000);
          millisUntilFinished -= minutes * 60 * 1000;
          long seconds = millisUntilFinished / 1000;

          // The text starts with the limited_time string, followed by the three figures joined
          // with separators and formats from StringLookup.
          StringBuilder stringBuilder = new StringBuilder(getString(R.string.limited_time));
          stringBuilder.append(hours).append(StringLookup.lookup("", ""))
              .append(String.format(StringLookup.lookup("", ""), minutes)).append(StringLookup.lookup("", ""))
              .append(String.format(StringLookup.lookup("", ""), seconds));
          getLimitedView(self).setText(stringBuilder.toString());
        }

        @Override
        public void onFinish() {
          // When the offer ends, the banner is hidden and all eight cards are bound again so their
          // hint labels are rebuilt. Only super two-year is passed hasVip true, so it becomes the
          // selection with plan 25 and its price as the total.
          self.limitedView.setVisibility(View.GONE);
          LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) self.superVipTextView.getLayoutParams();
          linearLayoutParams.topMargin = AppUtils.dpToPx(15);
          self.superVipTextView.setLayoutParams(linearLayoutParams);

          bindItemFor(self, self.findViewById(R.id.charge_item_super_month), false, R.string.charge_item_month_title,
                  getSuperMonthPrice(), selectGroup);
          bindItemFor(self, self.findViewById(R.id.charge_item_month), false, R.string.charge_item_month_title, getMonthPrice(),
                  selectGroup);
          bindItemFor(self, self.findViewById(R.id.charge_item_super_quarter), false, R.string.charge_item_quarter_title,
                  getSuperQuarterPrice(), selectGroup);
          bindItemFor(self, self.findViewById(R.id.charge_item_quarter), false, R.string.charge_item_quarter_title,
                  getQuarterPrice(), selectGroup);
          bindItemFor(self, self.findViewById(R.id.charge_item_super_year), false, R.string.charge_item_year_title,
                  getSuperYearPrice(), selectGroup);
          bindItemFor(self, self.findViewById(R.id.charge_item_year), false, R.string.charge_item_year_title, getYearPrice(),
                  selectGroup);
          bindItemFor(self, self.findViewById(R.id.charge_item_super_two_year), true, R.string.charge_item_two_year_title,
                  getSuperTwoYearPrice(), selectGroup);
          bindItemFor(self, self.findViewById(R.id.charge_item_two_year), false, R.string.charge_item_two_year_title,
                  getTwoYearPrice(), selectGroup);
        }
      };
      countDownTimer.start();
    }
    // These binds run after the timer is created. Super month is the only card passed hasVip true,
    // so it starts selected with plan 22; each bind with false only gives a card its unselected
    // look.
    bindItem(this.findViewById(R.id.charge_item_super_month), true, R.string.charge_item_month_title, superMonthPrice, selectGroup);
    bindItem(this.findViewById(R.id.charge_item_month), false, R.string.charge_item_month_title, monthPrice, selectGroup);
    bindItem(this.findViewById(R.id.charge_item_super_quarter), false, R.string.charge_item_quarter_title, superQuarterPrice, selectGroup);
    bindItem(this.findViewById(R.id.charge_item_quarter), false, R.string.charge_item_quarter_title, quarterPrice, selectGroup);
    bindItem(this.findViewById(R.id.charge_item_super_year), false, R.string.charge_item_year_title, superYearPrice, selectGroup);
    bindItem(this.findViewById(R.id.charge_item_year), false, R.string.charge_item_year_title, yearPrice, selectGroup);
    bindItem(this.findViewById(R.id.charge_item_super_two_year), false, R.string.charge_item_two_year_title, superTwoYearPrice, selectGroup);
    bindItem(this.findViewById(R.id.charge_item_two_year), false, R.string.charge_item_two_year_title, twoYearPrice, selectGroup);
    this.hideFreeBadges();

    // Plan codes below 20 are general VIP plans, which user type 2 may not buy
    this.findViewById(R.id.charge_activity_charge).setOnClickListener(v -> {
      // The dialog only explains the refusal and closes on confirm; no order is created on this
      // path.
      if(UserManager.getInstance().isEncodedSessionValid() && UserManager.getInstance().getUserType() == 2 &&
        this.selectedPlan < 20){
        ConfirmDialog confirmDialog = ConfirmDialog.create(self);
        confirmDialog.setTitle(R.string.invite_code_tip);
        confirmDialog.setMessage(R.string.charge_vip_wrong_content);
        confirmDialog.setPositiveText(VpnController.getString(R.string.app_make_sure));
        confirmDialog.setOnPositiveButtonClickListener(v1 -> confirmDialog.dismiss());
        confirmDialog.show();
        return;
      }

      if(self.paymentType == drarobex_google){
        return;
      }
      // Uses whatever selectedPlan holds at click time, together with the current paymentType.
      self.createOrder(self.paymentType);
    });

  }

  /**
   * Static pass-throughs to the activity's members: onFinish binds cards through bindItemFor, and
   * onTick reaches the banner through getLimitedView.
   */
  public static void bindItemFor(DrarobexChargeActivity activity, ViewGroup viewGroup, boolean hasVip, int titleId, int price, View.OnClickListener clickListener) {
    activity.bindItem(viewGroup, hasVip, titleId, price, clickListener);
  }

  public static TextView getLimitedView(DrarobexChargeActivity activity) {
    return activity.limitedView;
  }

  public static View getSuperVipTextView(DrarobexChargeActivity activity) {
    return activity.superVipTextView;
  }

  /**
   * Shows a cancelable loading dialog, posts selectedPlan and the given payment type as encoded
   * parameters to the order URL, and handles the reply in the task callback. Cancelling the dialog
   * cancels the request.
   */
  public final void createOrder(final int paymentType) {
    final FileDownloadTask fileDownloadTask = new FileDownloadTask();
    LoadingDialog.show(this, getText(R.string.string_loading), new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface d) {
        fileDownloadTask.cancel();
      }
    });

    ArrayMap<String, String> params = new ArrayMap<>();
    // Both values are sent as decimal strings; for example, plan 24 and payment type 2 become "24"
    // and "2".
    params.put(StringLookup.lookup("", ""), String.valueOf(selectedPlan));
    params.put(StringLookup.lookup("", ""), String.valueOf(paymentType));
    fileDownloadTask.setCallback((request, event, body) -> {
      // 5 delivers the response body, 0 reports a failed request
      switch (event) {
        case 5: {
          try {
            JSONObject jsonObject = new JSONObject((String) body);
            // A missing status field reads as -1, so it fails like any value other than 1 and
            // shows the buy-fail toast.
            if (jsonObject.optInt(StringLookup.lookup("", ""), -1) == 1) {
              // On success the loading dialog stays up while the URL opens; onResume dismisses it
              // when the user returns.
              String url = jsonObject.optString(StringLookup.lookup("", ""));
              AppUtils.openUrl(url);
              VpnController.notified = true;
              VpnController.pendingRequestCode.set(0);
            } else {
              LoadingDialog.dismiss();
              AppUtils.showToast(R.string.charge_activity_buy_fail);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        break;
        case 0: {
          LoadingDialog.dismiss();
          AppUtils.showToast(R.string.charge_activity_buy_fail);
        }
        break;
      }
    }).execute(RequestParams.getOrderUrl(), RequestParams.encode(params));
  }

  /**
   * Fills one plan card with its title, price, hint line, per-day price and, for periods over 30
   * days, a discount badge. It then applies the selected or unselected look and attaches the click
   * listener. The card id chooses the day count and tier; an id outside the eight cases keeps 7
   * days and the super tier.
   */
  public final void bindItem(ViewGroup viewGroup, boolean hasVip, int titleId, int price, View.OnClickListener clickListener) {
    final TextView title = viewGroup.findViewById(R.id.charge_item_title);
    final TextView hit = viewGroup.findViewById(R.id.charge_item_hit);
    final TextView priceView = viewGroup.findViewById(R.id.charge_item_price);
    final TextView activeView = viewGroup.findViewById(R.id.charge_item_active);
    final TextView description = viewGroup.findViewById(R.id.charge_item_description);

    title.setText(titleId);
    priceView.setText(String.valueOf(price));
    int days = 7;
    int id = viewGroup.getId();
    boolean isSuper = true;
    switch (id) {
      case R.id.charge_item_super_month:
        // Month, quarter, general year and general two-year hints go through showLimitedPrice,
        // which fills limited_price with the given figure only during an offer.
        this.showLimitedPrice(hit, 7);
        days = 30;
        isSuper = true;
        break;
      case R.id.charge_item_month:
        this.showLimitedPrice(hit, 7);
        days = 30;
        isSuper = false;
        break;
      case R.id.charge_item_super_quarter:
        this.showLimitedPrice(hit, 15);
        days = 90;
        isSuper = true;
        break;
      case R.id.charge_item_quarter:
        this.showLimitedPrice(hit, 15);
        days = 90;
        isSuper = false;
        break;
      case R.id.charge_item_super_year:
        // Super year and super two-year keep their hint without an offer, showing year_hit or
        // two_year_hit instead of hiding it.
        if (UserManager.getInstance().isOfferActive()) {
          hit.setVisibility(View.VISIBLE);
          hit.setText(String.format(this.getString(R.string.limited_price), 30));
        } else {
          hit.setText(R.string.year_hit);
        }
        days = 360;
        isSuper = true;
        break;
      case R.id.charge_item_year:
        this.showLimitedPrice(hit, 30);
        days = 360;
        isSuper = false;
        break;
      case R.id.charge_item_super_two_year:
        if (UserManager.getInstance().isOfferActive()) {
          hit.setVisibility(View.VISIBLE);
          hit.setText(String.format(this.getString(R.string.limited_price), 90));
        } else {
          hit.setText(R.string.two_year_hit);
        }
        days = 900;
        isSuper = true;
        break;
      case R.id.charge_item_two_year:
        this.showLimitedPrice(hit, 90);
        days = 810;
        isSuper = false;
        break;
    }
    // List price for the period at the tier's per-day rate. For a general quarter, 25/30 × 90 =
    // 75, against a price of 65.
    double originPrice = (isSuper ? this.superPriceRatio : this.normalPriceRatio) * days;
    // Per-day cost from the actual price, followed by charge_price_hit; for the general year that
    // is 230/360 ≈ 0.639.
    description.setText(String.format(StringLookup.lookup("", ""), price / (double) days) + this.getString(R.string.charge_price_hit));
    // Only periods longer than a month get a badge. Month cards hide it with INVISIBLE, which
    // keeps the row's layout.
    if (days > 30) {
      activeView.setBackgroundResource(R.drawable.charge_item_off_background_not_select);
      // Outside a Chinese locale the badge shows price × 10 / list price, such as 2300/300 ≈ 7.67
      // for the general year. In a Chinese locale it shows the truncated percent saved: 100 × (300
      // − 230)/300 = 23.
      if (!AppUtils.isChineseLocale()) {
        activeView.setText(String.format(StringLookup.lookup("", ""), (price * 10.0) / originPrice) + this.getString(R.string.charge_off));
      } else {
        activeView.setText(((int) ((100 * (originPrice - price)) / originPrice)) + StringLookup.lookup("", "") + this.getString(R.string.charge_off));
      }
    } else {
      activeView.setVisibility(View.INVISIBLE);
    }
    // Runs before the listener is attached, so binding a card with hasVip true makes it the
    // selection without any click.
    this.updateItemSelection(viewGroup, hasVip);
    if (clickListener != null) {
      viewGroup.setOnClickListener(clickListener);
    }
  }

  /**
   * Hides all eleven free badges when UserManager reports no free VIP available; otherwise they
   * stay as the layout has them.
   */
  public final void hideFreeBadges() {
    if (!UserManager.getInstance().isFreeVipAvailable()) {
      this.findViewById(R.id.charge_free1).setVisibility(View.GONE);
      this.findViewById(R.id.charge_free2).setVisibility(View.GONE);
      this.findViewById(R.id.charge_free3).setVisibility(View.GONE);
      this.findViewById(R.id.charge_free4).setVisibility(View.GONE);
      this.findViewById(R.id.charge_free5).setVisibility(View.GONE);
      this.findViewById(R.id.charge_free6).setVisibility(View.GONE);
      this.findViewById(R.id.charge_free7).setVisibility(View.GONE);
      this.findViewById(R.id.charge_free8).setVisibility(View.GONE);
      this.findViewById(R.id.charge_free9).setVisibility(View.GONE);
      this.findViewById(R.id.charge_free10).setVisibility(View.GONE);
      this.findViewById(R.id.charge_free11).setVisibility(View.GONE);
    }
  }

  /**
   * With hasVip true, the card's id sets selectedPlan, the total price, the period and tier label,
   * and the before-price line, and then the tier colours are applied. With false, the card only
   * gets the plain background and black badge text. An unmatched id keeps plan 24 and a total of
   * 390.
   */
  public final void updateItemSelection(final ViewGroup viewGroup, final boolean hasVip) {
    int id = viewGroup.getId();
    final View group = viewGroup.findViewById(R.id.charge_item_group);
    final TextView activeView = viewGroup.findViewById(R.id.charge_item_active);
    if (hasVip) {
      this.selectedGroup = viewGroup;
      int plan = 24;
      int priceSum = 390;
      boolean isSuper = true;
      switch (id) {
        case R.id.charge_item_super_month:
          plan = 22;
          priceSum = superMonthPrice;
          isSuper = true;
          this.timeView.setText(this.getString(R.string.month_time) + " " + this.getString(R.string.super_vip));
          // During an offer, the before-price line shows limited_price followed by the tier name;
          // without one it is hidden.
          if (UserManager.getInstance().isOfferActive()) {
            this.beforePriceView.setVisibility(View.VISIBLE);
            this.beforePriceView.setText(String.format(this.getString(R.string.limited_price) + this.getString(R.string.super_vip), 7));
          } else {
            this.beforePriceView.setVisibility(View.GONE);
          }
          break;
        case R.id.charge_item_month:
          plan = 12;
          priceSum = monthPrice;
          isSuper = false;
          this.timeView.setText(this.getString(R.string.month_time) + " " + this.getString(R.string.general_vip));
          if (UserManager.getInstance().isOfferActive()) {
            this.beforePriceView.setVisibility(View.VISIBLE);
            this.beforePriceView.setText(String.format(this.getString(R.string.limited_price) + this.getString(R.string.general_vip), 7));
          } else {
            this.beforePriceView.setVisibility(View.GONE);
          }
          break;
        case R.id.charge_item_super_quarter:
          plan = 23;
          priceSum = superQuarterPrice;
          isSuper = true;
          this.timeView.setText(this.getString(R.string.quarter_time) + " " + this.getString(R.string.super_vip));
          this.beforePriceView.setVisibility(View.VISIBLE);
          if (UserManager.getInstance().isOfferActive()) {
            this.beforePriceView.setVisibility(View.VISIBLE);
            this.beforePriceView.setText(String.format(this.getString(R.string.limited_price) + this.getString(R.string.super_vip), 15));
          } else {
            this.beforePriceView.setVisibility(View.GONE);
          }
          break;
        case R.id.charge_item_quarter:
          plan = 13;
          priceSum = quarterPrice;
          isSuper = false;
          this.timeView.setText(this.getString(R.string.quarter_time) + " " + this.getString(R.string.general_vip));
          if (UserManager.getInstance().isOfferActive()) {
            this.beforePriceView.setVisibility(View.VISIBLE);
            this.beforePriceView.setText(String.format(this.getString(R.string.limited_price) + this.getString(R.string.general_vip), 15));
          } else {
            this.beforePriceView.setVisibility(View.GONE);
          }
          break;
        case R.id.charge_item_super_year:
          plan = 24;
          priceSum = superYearPrice;
          isSuper = true;
          this.timeView.setText(this.getString(R.string.year_time) + " " + this.getString(R.string.super_vip));
          // Super year and super two-year keep the before-price line visible without an offer,
          // showing their period hint and the tier name.
          this.beforePriceView.setVisibility(View.VISIBLE);
          if (UserManager.getInstance().isOfferActive()) {
            this.beforePriceView.setText(String.format(this.getString(R.string.limited_price) + this.getString(R.string.super_vip), 90));
          } else {
            this.beforePriceView.setText(this.getString(R.string.year_hit) + " " + this.getString(R.string.super_vip));
          }
          break;
        case R.id.charge_item_year:
          plan = 14;
          priceSum = yearPrice;
          isSuper = false;
          this.timeView.setText(this.getString(R.string.year_time) + " " + this.getString(R.string.general_vip));
          if (UserManager.getInstance().isOfferActive()) {
            this.beforePriceView.setVisibility(View.VISIBLE);
            this.beforePriceView.setText(String.format(this.getString(R.string.limited_price) + this.getString(R.string.general_vip), 30));
          } else {
            this.beforePriceView.setVisibility(View.GONE);
          }
          break;
        case R.id.charge_item_super_two_year:
          plan = 25;
          priceSum = superTwoYearPrice;
          isSuper = true;
          this.timeView.setText(this.getString(R.string.two_year_time) + " " + this.getString(R.string.super_vip));
          this.beforePriceView.setVisibility(View.VISIBLE);
          if (UserManager.getInstance().isOfferActive()) {
            this.beforePriceView.setText(String.format(this.getString(R.string.limited_price) + this.getString(R.string.super_vip), 90));
          } else {
            this.beforePriceView.setText(this.getString(R.string.two_year_hit) + " " + this.getString(R.string.super_vip));
          }
          break;
        case R.id.charge_item_two_year:
          plan = 15;
          priceSum = twoYearPrice;
          isSuper = false;
          this.timeView.setText(this.getString(R.string.two_year_time) + " " + this.getString(R.string.general_vip));
          if (UserManager.getInstance().isOfferActive()) {
            this.beforePriceView.setVisibility(View.VISIBLE);
            this.beforePriceView.setText(String.format(this.getString(R.string.limited_price) + this.getString(R.string.general_vip), 90));
          } else {
            this.beforePriceView.setVisibility(View.GONE);
          }
          break;
      }
      this.selectedPlan = plan;
      this.selectedGroup = viewGroup;
      // Super cards get the f6 rounded background and the svip badge, and general cards the 7d
      // background. Either way the badge text turns white.
      if (isSuper) {
        group.setBackgroundResource(R.drawable.rounded_rectangle_10r_f6);
        activeView.setBackgroundResource(R.drawable.charge_item_off_background_svip);
      } else {
        group.setBackgroundResource(R.drawable.rounded_rectangle_10r_7d);
        activeView.setBackgroundResource(R.drawable.charge_item_off_background);
      }
      this.totalPriceView.setText(String.valueOf(priceSum));
      activeView.setTextColor(VpnController.getColor(R.color.white_color));
    } else {
      group.setBackgroundResource(R.drawable.charge_item_price_background);
      activeView.setTextColor(VpnController.getColor(R.color.black_color));
      activeView.setBackgroundResource(R.drawable.charge_item_off_background_not_select);
    }
  }

  /**
   * During an offer the hint shows limited_price filled with the given figure; otherwise INVISIBLE
   * hides it but keeps its space.
   */
  public final void showLimitedPrice(TextView hit, int days) {
    if (UserManager.getInstance().isOfferActive()) {
      hit.setVisibility(View.VISIBLE);
      hit.setText(String.format(this.getString(R.string.limited_price), days));
    } else {
      hit.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancelling stops later ticks and onFinish from touching this screen's views. The field is
    // null when no offer was active at creation.
    if (this.countDownTimer != null) {
      this.countDownTimer.cancel();
      this.countDownTimer = null;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Closes any loading dialog that createOrder left open after opening the order URL.
    LoadingDialog.dismiss();
  }
}
