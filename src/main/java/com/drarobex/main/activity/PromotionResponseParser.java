/*
 * Copies a decoded promotion response into the activity: summary amounts, paging state and the
 * record list. It then schedules updateViews on the main thread. A full refresh also replaces the
 * header amounts and payout options and starts the list over, while a page only appends records.
 */
package com.drarobex.main.activity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.VpnController;
import unnamed.JsonCallback;
import unnamed.PromotionRecord;
import unnamed.StringDecoder;

public class PromotionResponseParser implements JsonCallback {

  public final PromotionRequestCallback callback;

  public PromotionResponseParser(PromotionRequestCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onError(int code, String message) {
    // A parsed error counts as a failed load and is redrawn the same way as a failed request.
    callback.activity.loading = false;
    callback.activity.loadFailed = true;
    VpnController.runOnMainThread(() -> DrarobexPromotionManagerActivity.callUpdateViews(callback.activity, false));
  }

  @Override
  public void onSuccess(JSONObject jsonObject) {
    // Read on every response. optInt gives 0 for a missing key, including the withdraw threshold.
    callback.activity.currentIncome =
        jsonObject.optInt(StringDecoder.decode("", ""));
    callback.activity.registerNum =
        jsonObject.optInt(StringDecoder.decode("", ""));
    callback.activity.totalMoney =
        jsonObject.optInt(StringDecoder.decode("", ""));
    callback.activity.proxyMoney =
        jsonObject.optInt(StringDecoder.decode("", ""));
    callback.activity.withdrawThreshold =
        jsonObject.optInt(StringDecoder.decode("", ""));

    // Header amounts and payout options change only on a full refresh; a page keeps the earlier
    // values.
    if (callback.fullRefresh) {
      callback.activity.headIncome =
          jsonObject.optInt(StringDecoder.decode("", ""));
      callback.activity.headProxyIncome =
          jsonObject.optInt(StringDecoder.decode("", ""));
      callback.activity.headDirectIncome =
          jsonObject.optInt(StringDecoder.decode("", ""));
      callback.activity.headRewardIncome =
          jsonObject.optInt(StringDecoder.decode("", ""));
      callback.activity.payMethods =
          jsonObject.optInt(StringDecoder.decode("", ""));
      // optDouble gives NaN when the key is missing.
      callback.activity.payAmount =
          jsonObject.optDouble(StringDecoder.decode("", ""));
    }

    // Becomes the end time of later paging and retry requests.
    callback.activity.serverTimeValue =
        jsonObject.optLong(StringDecoder.decode("", ""));
    callback.activity.hasMore =
        jsonObject.optBoolean(StringDecoder.decode("", ""));
    // A full refresh empties the list in place, or creates it, so earlier pages are dropped; pages
    // append to it.
    if (callback.fullRefresh) {
      if (callback.activity.promotionList != null) {
        callback.activity.promotionList.clear();
      } else {
        callback.activity.promotionList = new ArrayList<>();
      }
    }

    JSONArray list = jsonObject.optJSONArray(StringDecoder.decode("", ""));
    if (list != null && list.length() > 0) {
      for (int i = 0; i < list.length(); i++) {
        // Created here too when a page arrives before any full refresh has created the list.
        if (callback.activity.promotionList == null) {
          callback.activity.promotionList = new ArrayList<>();
        }
        JSONObject object = list.optJSONObject(i);
        PromotionRecord item = new PromotionRecord();
        item.recordId = object.optInt(StringDecoder.decode("", ""));
        item.incomeValue = object.optString(StringDecoder.decode("", ""));
        item.amount = object.optInt(StringDecoder.decode("", ""));
        item.vipType = object.optInt(StringDecoder.decode("", ""));
        item.type = object.optInt(StringDecoder.decode("", ""));
        item.first = object.optBoolean(StringDecoder.decode("", ""));
        item.period =
            object.optString(StringDecoder.decode("", ""));
        item.payAmount =
            object.optInt(StringDecoder.decode("", ""));
        item.createTime = object.optLong(StringDecoder.decode("", ""));
        callback.activity.promotionList.add(item);
      }
    }
    // loadFailed stays false, as set by the request. The flag is copied into a local for the
    // lambda.
    callback.activity.loading = false;
    boolean fullRefresh = callback.fullRefresh;
    VpnController.runOnMainThread(() -> DrarobexPromotionManagerActivity.callUpdateViews(callback.activity, fullRefresh));
  }
}
