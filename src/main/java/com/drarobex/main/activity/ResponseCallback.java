/*
 * Parses a successful history response into WithdrawRecord objects appended to the activity's
 * list, and updates nextCursor and hasMore. On error it shows the server message. Both paths clear
 * loading and redraw on the main thread. The activity and the refresh flag are reached through the
 * wrapped LoadCallback.
 */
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

        public ResponseCallback(LoadCallback loadCallback) {
            this.loadCallback = loadCallback;
        }

        @Override
        public void onSuccess(JSONObject json) {
            // Every success overwrites both values. Missing keys give 0 and false, which stops
            // further paging.
            this.loadCallback.activity.nextCursor = json.optLong(StringLookup.decode("", ""));
            this.loadCallback.activity.hasMore = json.optBoolean(StringLookup.decode("", ""));
            // A refresh empties the list first so the new page replaces the old rows, while paging
            // appends.
            if (this.loadCallback.refresh) {
                ArrayList withdrawList = this.loadCallback.activity.withdrawList;
                if (withdrawList != null) {
                    withdrawList.clear();
                }
            }
            JSONArray records = json.optJSONArray(StringLookup.decode("", ""));
            // A missing or empty array adds nothing, but the redraw below still runs.
            if (records != null && records.length() > 0) {
                for (int i = 0; i < records.length(); i++) {
                    JSONObject item = records.optJSONObject(i);
                    WithdrawRecord withdraw = new WithdrawRecord();
                    withdraw.orderId = item.optString(StringLookup.decode("", ""));
                    withdraw.type = item.optInt(StringLookup.decode("", ""));
                    withdraw.address = item.optString(StringLookup.decode("", ""));
                    // Only type 1 records carry received amount, network and fee. Other types keep
                    // WithdrawRecord's defaults.
                    if (withdraw.type == 1) {
                        withdraw.receivedAmount = item.optDouble(StringLookup.decode("", ""));
                        withdraw.networkType = item.optInt(StringLookup.decode("", ""));
                        withdraw.fee = item.optDouble(StringLookup.decode("", ""));
                        withdraw.networkName = item.optString(StringLookup.decode("", ""));
                    }
                    withdraw.status = item.optInt(StringLookup.decode("", ""));
                    withdraw.createTime = item.optLong(StringLookup.decode("", ""));
                    // Read as an int in hundredths, which the detail screen divides by 100.
                    withdraw.amount = item.optInt(StringLookup.decode("", ""));
                    this.loadCallback.activity.withdrawList.add(withdraw);
                }
            }
            // loading is cleared before the redraw is posted, so scrolling can trigger the next
            // page.
            this.loadCallback.activity.loading = false;
            final boolean refresh = this.loadCallback.refresh;
            VpnController.runOnMainThread(new Runnable() {
                public void run() {
                    DrarobexWithdrawHistoryActivity.showRecordsOf(ResponseCallback.this.loadCallback.activity, refresh);
                }
            });
        }

        @Override
        public void onError(int code, final String message) {
            // Unlike LoadCallback's failure path, loadFailed stays false here. showRecords
            // therefore treats the unchanged list as current, and an empty list shows the
            // no-history text.
            this.loadCallback.activity.loading = false;
            final boolean refresh = this.loadCallback.refresh;
            VpnController.runOnMainThread(new Runnable() {
                public void run() {
                    Toast.makeText(ResponseCallback.this.loadCallback.activity, message, Toast.LENGTH_SHORT).show();
                    DrarobexWithdrawHistoryActivity.showRecordsOf(ResponseCallback.this.loadCallback.activity, refresh);
                }
            });
        }
    }
