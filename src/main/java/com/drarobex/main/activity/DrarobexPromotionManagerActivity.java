/*
 * Drives the promotion screen. It shows income totals held as integer hundredths, a paged list of
 * promotion records and a withdraw button, and reloads them for a chosen date range.
 * requestPromotionData builds a parameter map and runs a FileDownloadTask. That task's
 * PromotionRequestCallback and PromotionResponseParser write the results into this activity's
 * public fields and then call updateViews on the main thread. The loading, loadFailed and hasMore
 * flags are shared by all three classes and decide when scrolling fetches the next page.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;
import com.drarobex.main.adapter.PromotionListAdapter;
import com.drarobex.main.dataPickup.widget.DateScrollerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import unnamed.VpnController;
import unnamed.AppUtils;
import unnamed.DateSelectListener;
import unnamed.FileDownloadTask;
import unnamed.LoadingDialog;
import unnamed.RequestParams;
import unnamed.StringDecoder;

/**
 * Shows the promotion income, the promotion detail list and the withdraw entry.
 */
public class DrarobexPromotionManagerActivity extends BaseActivity {

  public TextView headIncomeView, headDirectIncomeView, headProxyIncomeView, headRewardIncomeView;
  public TextView dataContentView, currentIncomeView, totalMoneyView, balanceHitView,
      proxyMoneyView, registerNumView;
  /**
   * Money amounts in integer hundredths, as read from the response. Each view shows the value
   * divided by 100, so 12345 is passed to the format as 123.45.
   */
  public int currentIncome, totalMoney, headIncome, proxyMoney, headDirectIncome, headProxyIncome,
      headRewardIncome;
  public int registerNum;
  /**
   * Bit flags for payout methods. PromotionClickListener shows the first option when bit 0x1 is
   * set and the second when bit 0x2 is set. Only filled on a full refresh.
   */
  public int payMethods;

  public RecyclerView detailListView;
  public TextView noDetailView;
  public Button withdrawButton;

  /**
   * Records shown in the detail list. PromotionResponseParser creates or clears it on a full
   * refresh and appends to it for each further page. It is null until the first successful
   * response.
   */
  public ArrayList promotionList;
  /**
   * Paging state shared with the response classes. hasMore comes from the response, loading is set
   * by each request and cleared when it ends, and loadFailed is set when it fails.
   */
  public boolean hasMore;
  public boolean loading;
  public boolean loadFailed;

  /**
   * The current request; a new request cancels it before replacing the reference.
   */
  public FileDownloadTask dataRequest;

  public SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode("", ""), Locale.ENGLISH);
  /**
   * While true, requests carry no start or end time. It turns false once a range is picked in the
   * dialog or with a quick week or month button.
   */
  public boolean useDefaultRange = true;
  public long startTime = AppUtils.getTodayStartMillis();
  public long endTime = System.currentTimeMillis();
  /**
   * End time sent by paging and retry requests. setDateRange sets it to the chosen end, and each
   * successful response replaces it with the value read from the response.
   */
  public long serverTimeValue = endTime;
  /**
   * Minimum currentIncome that enables withdrawal, in hundredths, so 20000 shows as 200.0. Each
   * response overwrites it.
   */
  public int withdrawThreshold = 20000;
  public double payAmount;
  /**
   * Called by the date range dialog. It marks the range as chosen so the request includes it,
   * stores and displays it, then does a full reload using the updated fields.
   */
  public DateSelectListener dateListener = new DateSelectListener() {
    @Override
    public void onDateSelected(DateScrollerDialog dialog, long startTime, long endTime) {
      useDefaultRange = false;
      setDateRange(startTime, endTime);
      requestPromotionData(true, DrarobexPromotionManagerActivity.this.startTime, DrarobexPromotionManagerActivity.this.endTime);
    }
  };

  /**
   * Static helpers through which PromotionClickListener and the response classes reach this
   * activity's state and methods.
   */
  public static void callSetDateRange(DrarobexPromotionManagerActivity activity, long startTime, long endTime) {
    activity.setDateRange(startTime, endTime);
  }

  public static long getStartTime(DrarobexPromotionManagerActivity activity) {
    return activity.startTime;
  }

  public static long getEndTime(DrarobexPromotionManagerActivity activity) {
    return activity.endTime;
  }

  public static void callRequestPromotionData(DrarobexPromotionManagerActivity activity, boolean needAll,
      long tempStartTime, long tempEndTime) {
    activity.requestPromotionData(needAll, tempStartTime, tempEndTime);
  }

  public static DateSelectListener getDateListener(DrarobexPromotionManagerActivity activity) {
    return activity.dateListener;
  }

  public static void callUpdateViews(DrarobexPromotionManagerActivity activity, boolean needAll) {
    activity.updateViews(needAll);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {
      // Request code 1 is the one the withdraw dialog uses to open DrarobexGetIncomeActivity. An
      // OK result triggers a full reload of the summary and the list.
      if (requestCode == 1) {
        requestPromotionData(true, startTime, endTime);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_promotion_manager);
    ((LoopTitleBar) findViewById(R.id.promotion_manager_tile)).setRightButton(0,
        R.string.withdraw_history, new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            startActivity(new Intent(DrarobexPromotionManagerActivity.this,
                DrarobexWithdrawHistoryActivity.class));
          }
        });
    withdrawButton = findViewById(R.id.promotion_withdraw_button);
    dataContentView = findViewById(R.id.promotion_data_content);
    currentIncomeView = findViewById(R.id.current_income);
    balanceHitView = findViewById(R.id.promotion_balance_hit);
    totalMoneyView = findViewById(R.id.promotion_total_money);
    proxyMoneyView = findViewById(R.id.promotion_proxy_money);
    registerNumView = findViewById(R.id.promotion_register_num);
    headIncomeView = findViewById(R.id.promotion_head_income);
    headDirectIncomeView = findViewById(R.id.promotion_head_direct_income);
    headProxyIncomeView = findViewById(R.id.promotion_head_proxy_income);
    headRewardIncomeView = findViewById(R.id.promotion_head_reward_income);

    // Placeholder until the first response. 200.0 matches the default withdrawThreshold of 20000
    // hundredths, and updateViews later shows the received threshold.
    balanceHitView.setText(String.format(getString(R.string.get_income_hit),
        200.0));

    PromotionClickListener promotionClickListener = new PromotionClickListener(this);

    findViewById(R.id.quick_week_group).setOnClickListener(promotionClickListener);
    findViewById(R.id.quick_month_group).setOnClickListener(promotionClickListener);
    findViewById(R.id.promotion_data_select_group).setOnClickListener(promotionClickListener);
    withdrawButton.setOnClickListener(promotionClickListener);

    noDetailView = findViewById(R.id.promotion_no_detail_view);
    dataContentView.setText(R.string.app_all);

    detailListView = findViewById(R.id.promotion_detail_list);
    detailListView.setLayoutManager(new LinearLayoutManager(DrarobexPromotionManagerActivity.this));

    // All amounts are still zero here, so these views show zeros until the first response arrives.
    currentIncomeView.setText(String.format(StringDecoder.decode("", ""),
        (((double) currentIncome)) / 100));
    totalMoneyView.setText(String.format(StringDecoder.decode("", ""),
        ((double) totalMoney) / 100));
    proxyMoneyView.setText(String.format(StringDecoder.decode("", ""),
        ((double) proxyMoney) / 100));
    registerNumView.setText(String.valueOf(registerNum));
    headIncomeView.setText(
        String.format(getString(R.string.income_money), ((double) headIncome) / 100));
    headDirectIncomeView.setText(String.format(getString(R.string.derect_income_detail),
        ((double) headDirectIncome) / 100));
    headProxyIncomeView.setText(
        String.format(getString(R.string.proxy_income_detail), ((double) headProxyIncome) / 100));
    headRewardIncomeView.setText(String.format(getString(R.string.rewards_income_detail),
        ((double) headRewardIncome) / 100));
    // The first load is a full refresh over the default range. It ends at serverTimeValue, which
    // equals endTime at this point.
    requestPromotionData(true, startTime, serverTimeValue);
  }

  public String formatDate(long millis) {
    Date date = new Date(millis);
    return dateFormat.format(date);
  }

  /**
   * Redraws from the fields filled by the response classes. With needAll, the summary views are
   * rewritten and the list adapter is rebuilt. Without it only the list is touched, which is how
   * pages, errors and retries reach the screen.
   */
  public final void updateViews(boolean needAll) {
    if (needAll) {
      currentIncomeView.setText(String.format(StringDecoder.decode("", ""),
          ((double) currentIncome) / 100));
      totalMoneyView.setText(String.format(StringDecoder.decode("", ""),
          ((double) totalMoney) / 100));
      proxyMoneyView.setText(String.format(StringDecoder.decode("", ""),
          ((double) proxyMoney) / 100));
      registerNumView.setText(String.valueOf(registerNum));
      balanceHitView.setText(String.format(getString(R.string.get_income_hit),
          ((double) withdrawThreshold) / 100));
      headIncomeView.setText(
          String.format(getString(R.string.income_money), ((double) headIncome) / 100));
      headDirectIncomeView.setText(String.format(getString(R.string.derect_income_detail),
          ((double) headDirectIncome) / 100));
      headProxyIncomeView.setText(String.format(getString(R.string.proxy_income_detail),
          ((double) headProxyIncome) / 100));
      headRewardIncomeView.setText(String.format(getString(R.string.rewards_income_detail),
          ((double) headRewardIncome) / 100));
      // Withdrawal is enabled only at or above the threshold. With a threshold of 20000, an income
      // of 19999 leaves the button disabled in the prom_hit color, while 20000 enables it in
      // white.
      withdrawButton.setEnabled(currentIncome >= withdrawThreshold);
      if (currentIncome >= withdrawThreshold) {
        withdrawButton.setTextColor(VpnController.getColor(R.color.white_color));
      } else {
        withdrawButton.setTextColor(VpnController.getColor(R.color.prom_hit));
      }
    }
    RecyclerView.Adapter adapter = detailListView.getAdapter();
    // A full refresh drops the existing adapter, so a new one is built over the refreshed list.
    if (needAll) {
      adapter = null;
    }
    // A null or empty list shows the placeholder. After a failure it shows the load error text,
    // and tapping it retries a full refresh.
    if (promotionList == null || promotionList.size() == 0) {
      noDetailView.setVisibility(View.VISIBLE);
      if (loadFailed) {

        noDetailView.setText(R.string.load_error);
        noDetailView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            requestPromotionData(true, startTime, serverTimeValue);
          }
        });
      } else {
        noDetailView.setText(R.string.promotion_no_detail);
      }
      detailListView.setVisibility(View.GONE);
    } else {
      noDetailView.setVisibility(View.GONE);
      detailListView.setVisibility(View.VISIBLE);
      //有数据
      if (adapter == null) {
        PromotionListAdapter promotionListAdapter =
            new PromotionListAdapter(this, promotionList, hasMore,
                view -> requestPromotionData(false, startTime, serverTimeValue));
        detailListView.setAdapter(promotionListAdapter);
      } else {
        PromotionListAdapter promotionListAdapter = (PromotionListAdapter) adapter;
        // Count taken before the adapter changes. notifyItemChanged below refreshes the row at
        // that old last position after the loading and error flags are set.
        int location = adapter.getItemCount();
        // On a failed page the existing items are kept; the adapter only switches from loading to
        // error.
        if (loadFailed) {
          promotionListAdapter.setLoading(false);
          promotionListAdapter.setLoadError(true);
        } else {
          promotionListAdapter.setItems(promotionList);
          promotionListAdapter.setLoading(false);
          promotionListAdapter.setLoadError(false);
          promotionListAdapter.pagingEnabled = hasMore;
        }
        promotionListAdapter.notifyItemChanged(location - 1);
      }
      // Clearing first keeps a single scroll listener however often updateViews runs.
      detailListView.clearOnScrollListeners();
      detailListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
          LinearLayoutManager linearLayoutManager =
              (LinearLayoutManager) recyclerView.getLayoutManager();
          int lastPosition = linearLayoutManager.findLastVisibleItemPosition();
          int itemCount = linearLayoutManager.getItemCount();
          // Fetches the next page when the last visible row is within one of the end. With 10
          // items, last position 9 gives 1 and loads, while 8 gives 2 and does not. It fires only
          // while scrolling down, with more than one item, no request running, more data and no
          // failure.
          if (itemCount - lastPosition < 2) {
            if (!loading && hasMore && !loadFailed) {
              if (dy > 0 && itemCount > 1) {
                ((PromotionListAdapter) recyclerView.getAdapter()).setLoading(true);
                requestPromotionData(false, startTime, serverTimeValue);
              }
            }
          }
        }
      });
    }
  }

  //获取数据的方法，所有新进行的数据请求，将加载状态设置true和loadFail设置false
  public final void requestPromotionData(boolean needAll, long tempStartTime, long tempEndTime) {
    // Every new request starts as loading and not failed; the response classes change these flags
    // when it ends.
    loading = true;
    loadFailed = false;
    if (dataRequest != null) {
      dataRequest.cancel();
    }
    Map map = new ArrayMap();
    // Only full refreshes add this extra entry and show the loading dialog.
    // PromotionRequestCallback likewise dismisses the dialog only for full refreshes.
    if (needAll) {
      map.put(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
      LoadingDialog.show(this, getText(R.string.string_loading), null);
    }
    // Start and end times are sent only after a range has been chosen; the default range sends no
    // range entries.
    if (!useDefaultRange) {
      map.put(StringDecoder.decode("", ""), String.valueOf(tempStartTime));
      map.put(StringDecoder.decode("", ""), String.valueOf(tempEndTime));
    }
    map.put(StringDecoder.decode("", ""),
        StringDecoder.decode("", ""));

    dataRequest = new FileDownloadTask();
    // The callback is told whether this is a full refresh. That decides whether it dismisses the
    // dialog and which fields the parser overwrites.
    dataRequest.setTaskListener(new PromotionRequestCallback(this, needAll));
    dataRequest.execute(RequestParams.getApiUrl(), RequestParams.build(map));
  }


  /**
   * Also resets serverTimeValue, so paging and retry requests end at the newly chosen end time
   * until a response replaces it.
   */
  public final void setDateRange(long startTime, long endTime) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.serverTimeValue = endTime;
    dataContentView.setText(formatDate(this.startTime) + " " + getString(R.string.to) + " " +
        formatDate(this.endTime));
  }
}
