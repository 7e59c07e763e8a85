package com.drarobex.main.activity;

import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.JsonCallback;
import unnamed.StringLookup;
import unnamed.VpnController;
import unnamed.WithdrawRecord;

    public class ResponseCallback implements JsonCallback {
        public final LoadCallback loadCallback;

        public ResponseCallback(LoadCallback loadCallback2) {
            this.loadCallback = loadCallback2;
        }

        @Override
        public void onSuccess(JSONObject jSONObject) {
            this.loadCallback.activity.nextCursor = jSONObject.optLong(StringLookup.decode("", ""));
            this.loadCallback.activity.hasMore = jSONObject.optBoolean(StringLookup.decode("", ""));
            if (this.loadCallback.refresh) {
                ArrayList withdrawList = this.loadCallback.activity.withdrawList;
                if (withdrawList != null) {
                    withdrawList.clear();
                }
            }
            JSONArray jSONArray = jSONObject.optJSONArray(StringLookup.decode("", ""));
            if (jSONArray != null && jSONArray.length() > 0) {
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject jSONObject2 = jSONArray.optJSONObject(i);
                    WithdrawRecord withdraw = new WithdrawRecord();
                    withdraw.orderId = jSONObject2.optString(StringLookup.decode("", ""));
                    withdraw.type = jSONObject2.optInt(StringLookup.decode("", ""));
                    withdraw.address = jSONObject2.optString(StringLookup.decode("", ""));
                    if (withdraw.type == 1) {
                        withdraw.receivedAmount = jSONObject2.optDouble(StringLookup.decode("", ""));
                        withdraw.networkType = jSONObject2.optInt(StringLookup.decode("", ""));
                        withdraw.fee = jSONObject2.optDouble(StringLookup.decode("", ""));
                        withdraw.networkName = jSONObject2.optString(StringLookup.decode("", ""));
                    }
                    withdraw.status = jSONObject2.optInt(StringLookup.decode("", ""));
                    withdraw.createTime = jSONObject2.optLong(StringLookup.decode("", ""));
                    withdraw.amount = jSONObject2.optInt(StringLookup.decode("", ""));
                    this.loadCallback.activity.withdrawList.add(withdraw);
                }
            }
            this.loadCallback.activity.loading = false;
            final boolean refresh = this.loadCallback.refresh;
            VpnController.runOnMainThread(new Runnable() {
                public void run() {
                    DrarobexWithdrawHistoryActivity.showRecordsOf(ResponseCallback.this.loadCallback.activity, refresh);
                }
            });
        }

        @Override
        public void onError(int i, final String str) {
            this.loadCallback.activity.loading = false;
            final boolean refresh = this.loadCallback.refresh;
            VpnController.runOnMainThread(new Runnable() {
                public void run() {
                    Toast.makeText(ResponseCallback.this.loadCallback.activity, str, Toast.LENGTH_SHORT).show();
                    DrarobexWithdrawHistoryActivity.showRecordsOf(ResponseCallback.this.loadCallback.activity, refresh);
                }
            });
        }
    }
