/*
 * Changes the signed-in user's password from three inputs: old password, new password and a
 * confirmation. A shared TextWatcher enables the change button only when the inputs pass its
 * checks. The button click or the keyboard's done action calls submitPasswordChange, which shows a
 * cancellable LoadingDialog and hands old and new passwords to UserManager. The result callback
 * closes the dialog and posts a toast; on success it also finishes the activity. A toggle icon
 * switches all three fields between hidden and plain text together.
 */
package com.drarobex.main.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.AppUtils;
import unnamed.ResultCallback;
import unnamed.VpnController;
import unnamed.LoadingDialog;
import unnamed.UserManager;

public class DrarobexChangePasswordActivity extends BaseActivity {

    public EditText oldPasswordInput;
    public EditText newPasswordInput;
    public EditText confirmPasswordInput;
    public ImageView showPasswordView;
    public Button changeButton;

    /**
     * Starts false to match the fields' initial hidden state; the toggle flips it after updating
     * the views, so it always describes the current display.
     */
    public boolean passwordVisible = false;

    /**
     * Only the old and new passwords are sent; the confirmation field matters only to the
     * TextWatcher. No input is checked again here, so callers rely on the button's enabled state.
     */
    public final void submitPasswordChange() {
        // Cancelling the loading dialog asks UserManager to cancel the running change task. The
        // callbacks below then may never run, so nothing else is cleaned up.
        LoadingDialog.show(this, getText(R.string.change_password_activity_loading), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                UserManager.getInstance().cancelChangePasswordTask();
            }
        });

        UserManager.getInstance().changePassword(oldPasswordInput.getText().toString(), newPasswordInput.getText().toString(),
                new ResultCallback() {

                    @Override
                    public void onFailure(int code, String message) {
                        LoadingDialog.dismiss();
                        // The dialog is closed directly in the callback, but the toast is posted
                        // through getHandler() so it runs on that handler's thread instead of the
                        // thread that invoked the callback.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DrarobexChangePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess() {
                        LoadingDialog.dismiss();
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DrarobexChangePasswordActivity.this,
                                        getText(R.string.change_password_activity_success), Toast.LENGTH_SHORT).show();
                                // Finishing is posted together with the success toast, so it
                                // happens after the toast is queued; on failure the activity stays
                                // open for another try.
                                finish();
                            }
                        });
                    }

                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        oldPasswordInput = findViewById(R.id.change_password_activity_password);
        newPasswordInput = findViewById(R.id.change_password_activity_new_password);
        confirmPasswordInput = findViewById(R.id.change_password_activity_new_password_ext);

        showPasswordView = findViewById(R.id.change_password_show_view);
        showPasswordView.setOnClickListener((v) -> {
            // One tap changes all three fields at once. Plain text uses
            // HideReturnsTransformationMethod and hidden text uses PasswordTransformationMethod.
            if (!passwordVisible) {
                oldPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                newPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                confirmPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                // Puts each cursor back at the end of its text after the transformation change, so
                // further typing appends.
                oldPasswordInput.setSelection(oldPasswordInput.getText().length());
                newPasswordInput.setSelection(newPasswordInput.getText().length());
                confirmPasswordInput.setSelection(confirmPasswordInput.getText().length());

                showPasswordView.setImageResource(R.drawable.login_activity_hide_password_icon);
            } else {
                oldPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                newPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

                oldPasswordInput.setSelection(oldPasswordInput.getText().length());
                newPasswordInput.setSelection(newPasswordInput.getText().length());
                confirmPasswordInput.setSelection(confirmPasswordInput.getText().length());

                showPasswordView.setImageResource(R.drawable.login_activity_show_password_icon);
            }

            // Flipped only after the views change, so each branch reads the state being replaced.
            passwordVisible = !passwordVisible;
        });

        changeButton = findViewById(R.id.change_password_activity_change);

        // One watcher on all three fields, so an edit in any of them re-evaluates the whole form.
        // It runs only on edits, so until the first edit the button keeps its layout state.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The new and confirmation texts must match exactly, with no trimming and
                // case-sensitive: "abc123" against "abc123 " leaves the button disabled even if
                // both pass isTrimmedLongerThan5.
                boolean enabled = AppUtils.isTrimmedLongerThan5(oldPasswordInput.getText().toString()) &&
                        AppUtils.isTrimmedLongerThan5(newPasswordInput.getText().toString()) &&
                        newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString());
                // The colour is set alongside the enabled flag: grey1 when disabled, white when
                // enabled.
                changeButton.setEnabled(enabled);
                if (!enabled) {
                    changeButton.setTextColor(VpnController.getColor(R.color.grey1_color));
                } else {
                    changeButton.setTextColor(VpnController.getColor(R.color.white_color));
                }
            }
        };
        oldPasswordInput.addTextChangedListener(textWatcher);
        newPasswordInput.addTextChangedListener(textWatcher);
        confirmPasswordInput.addTextChangedListener(textWatcher);

        confirmPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only submit when the inputs passed the same checks that enable the button
                if (actionId == EditorInfo.IME_ACTION_DONE && changeButton.isEnabled()) {
                    submitPasswordChange();
                }
                // Returning false leaves the action unconsumed, so the system's default handling
                // for it still runs after submitting.
                return false;
            }
        });

        // The click submits without re-checking the fields, relying on the watcher having disabled
        // the button for invalid input.
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPasswordChange();
            }
        });
    }
}
