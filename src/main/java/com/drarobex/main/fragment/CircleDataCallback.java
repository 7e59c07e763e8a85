/*
 * Handles the result of the circle data request. On success it stores one string field and the
 * nested response object in PrefsStore, passes that object to the fragment to rebuild its lists,
 * and then rebinds the views on the main thread.
 */
package com.drarobex.main.fragment;

import android.view.ViewGroup;

import org.json.JSONObject;

import unnamed.StringDecoder;
import unnamed.PrefsStore;
import unnamed.JsonCallback;
import unnamed.VpnController;

/**
 * 圈子页数据请求回调
 */
public class CircleDataCallback implements JsonCallback {

    public final CircleFragment fragment;

    public CircleDataCallback(CircleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(JSONObject data) {
        String nonce = data.optString(StringDecoder.decode("", ""));
        PrefsStore.getInstance().putString(StringDecoder.decode("", ""), nonce);
        JSONObject response = data.optJSONObject(StringDecoder.decode("", ""));
        PrefsStore.getInstance().putString(StringDecoder.decode("", ""), response.toString());
        CircleFragment.applyResponse(fragment, response);
        VpnController.runOnMainThread(() -> CircleFragment.refreshViews(fragment, (ViewGroup) fragment.getView()));
    }

    @Override
    public void onFailure(int code, String msg) {
        // Clearing the shared flag lets the next onCreateView or onResume of CircleFragment send
        // the request again.
        CircleFragment.dataRequested = false;
    }
}
