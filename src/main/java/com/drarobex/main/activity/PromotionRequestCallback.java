/*
 * Receives the outcome of a promotion request. It dismisses the loading dialog for full refreshes
 * and hands successful responses to PromotionResponseParser.
 */
package com.drarobex.main.activity;

import unnamed.AppUtils;
import unnamed.VpnController;
import unnamed.LoadingDialog;
import unnamed.TaskListener;
import unnamed.AbstractHttpRequest;

public class PromotionRequestCallback implements TaskListener {

  public final boolean fullRefresh;
  public final DrarobexPromotionManagerActivity activity;

  public PromotionRequestCallback(DrarobexPromotionManagerActivity activity, boolean fullRefresh) {
    this.activity = activity;
    this.fullRefresh = fullRefresh;
  }

  @Override
  public void onEvent(AbstractHttpRequest request, int countType, Object response) {
    switch (countType) {
      //请求失败
      case 0:
        // On failure the list is redrawn without needAll, so the summary views and the adapter
        // stay and the error is shown in the list area.
        activity.loading = false;
        activity.loadFailed = true;
        // The dialog is shown only for full refreshes, so only those dismiss it.
        if (fullRefresh) {
          LoadingDialog.dismiss();
        }
        VpnController.runOnMainThread(() -> DrarobexPromotionManagerActivity.callUpdateViews(activity, false));
        break;
      case 5:
        if (fullRefresh) {
          LoadingDialog.dismiss();
        }

        // The response is cast to a String and passed to AppUtils.handleJsonResult with a parser
        // that knows whether this was a full refresh.
        String result = (String) response;
        //解析jsonArray获得每个json，解析json获得数据
        AppUtils.handleJsonResult(result, new PromotionResponseParser(this));
        break;
    }
  }


}
