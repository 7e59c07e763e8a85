/*
 * Receives the parsed JSON from requestInviteInfo, stores two string fields in PrefsStore and
 * shows the second one on the activity's tipsText on the main thread. Failures are ignored, so the
 * stored tips stay as they were.
 */
package com.drarobex.main.activity;

import org.json.JSONObject;

import unnamed.JsonCallback;
import unnamed.PrefsStore;
import unnamed.StringDecoder;
import unnamed.VpnController;

public class InviteCodeCallback implements JsonCallback {

    public final DrarobexInviteFriendActivity activity;

    public InviteCodeCallback(DrarobexInviteFriendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(int code, String msg) {

    }

    @Override
    public void onSuccess(JSONObject json) {
        // optString gives an empty string for a missing key, and that still overwrites the stored
        // value.
        final String code = json.optString(StringDecoder.decode("", ""));
        PrefsStore.getInstance().putString(StringDecoder.decode("", ""), code);
        final String tips = json.optString(StringDecoder.decode("", ""));
        PrefsStore.getInstance().putString(StringDecoder.decode("", ""), tips);
        VpnController.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                activity.tipsText.setText(tips);
            }
        });
    }
}
