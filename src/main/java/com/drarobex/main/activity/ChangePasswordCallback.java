/*
 * Reports the result of the security-mode request that
 * DrarobexForgetPasswordActivity.submitSecurityPassword hands to UserManager.setPasswordHint. Both
 * outcomes dismiss the loading dialog, then post a toast through the activity's handler. Failure
 * shows the server message and ignores the code. Success shows the success text and finishes the
 * activity, while failure leaves the form open for another try.
 */
package com.drarobex.main.activity;

import android.widget.Toast;

import com.abclvcha.main.R;

import unnamed.ResultCallback;
import unnamed.LoadingDialog;

public class ChangePasswordCallback implements ResultCallback {

    private final DrarobexForgetPasswordActivity activity;

    public ChangePasswordCallback(DrarobexForgetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(int code, String message) {
        LoadingDialog.dismiss();
        this.activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onSuccess() {
        LoadingDialog.dismiss();
        this.activity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, activity.getText(R.string.change_password_activity_success), Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        });
    }

}
