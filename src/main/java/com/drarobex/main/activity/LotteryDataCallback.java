/*
 * Handles the server answer to loadLotteryCount. onSuccess reads three integers, each defaulting
 * to 0, into UserManager and the activity's two counters. It then posts the view updates through
 * VpnController.runOnMainThread. onError posts the server message as a toast.
 */
package com.drarobex.main.activity;

import android.widget.Toast;

import org.json.JSONObject;

import unnamed.JsonCallback;
import unnamed.StringLookup;
import unnamed.UserManager;
import unnamed.VpnController;

public class LotteryDataCallback implements JsonCallback {

    public final DrarobexLotteryActivity activity;

    public LotteryDataCallback(DrarobexLotteryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(int status, String message) {
        VpnController.runOnMainThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onSuccess(JSONObject data) {
        // The value is saved through UserManager, but the count shown afterwards is read back from
        // getDrawsAvailable.
        UserManager.getInstance().savePoints(data.optInt(StringLookup.decode("", ""), 0));
        activity.peopleCount = data.optInt(StringLookup.decode("", ""), 0);
        activity.timeCount = data.optInt(StringLookup.decode("", ""), 0);
        // The fields are set before posting, so the runnable reads the values just parsed.
        VpnController.runOnMainThread(() -> {
            activity.countText.setText(String.valueOf(UserManager.getInstance().getDrawsAvailable()));
            activity.peopleText.setText(String.valueOf(activity.peopleCount));
            activity.timeText.setText(String.valueOf(activity.timeCount));
        });
    }
}
