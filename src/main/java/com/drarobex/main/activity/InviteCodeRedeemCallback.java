/*
 * Handles the result of redeeming an invite code. On failure it toasts the server message; on
 * success it toasts a confirmation and locks the input and button for this screen instance, doing
 * all UI work on the main thread.
 */
package com.drarobex.main.activity;

import android.widget.Toast;

import com.abclvcha.main.R;

import unnamed.ResultCallback;
import unnamed.VpnController;

public class InviteCodeRedeemCallback implements ResultCallback {

    public final DrarobexInviteFriendActivity activity;

    public InviteCodeRedeemCallback(DrarobexInviteFriendActivity activity) {
       this.activity =  activity;
    }

    @Override
    public void onFailure(int code, String msg) {
        VpnController.runOnMainThread(()-> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onSuccess() {
        VpnController.runOnMainThread(()-> {
            Toast.makeText(activity, activity.getString(R.string.invite_code_success), Toast.LENGTH_SHORT).show();
            // After this the field shows only the have-invited hint. setText("") also fires
            // afterTextChanged, which disables the button as well, because the length is 0.
            activity.inviteCodeInput.setHint(R.string.have_invited_hint);
            activity.inviteCodeInput.setText("");
            activity.inviteCodeInput.setEnabled(false);
            activity.inviteCodeInput.setFocusable(false);
            activity.inviteCodeInput.setFocusableInTouchMode(false);
            activity.inviteCodeButton.setEnabled(false);
            activity.inviteCodeButton.setText(R.string.have_invited);
        });
    }
}
