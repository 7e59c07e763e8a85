/*
 * Runs one form in two modes, chosen by the EXTRA_SECURITY_MODE intent flag. Reset mode sends the
 * user name, password tip and new password to UserManager.resetPassword with a
 * ResetPasswordCallback. Security mode sends the new password and two tip fields to
 * UserManager.setPasswordHint with a ChangePasswordCallback. onCreate hides the other mode's
 * fields, gates the confirm button with one shared TextWatcher, and wires the button and the Done
 * key to the mode's submit method, whose LoadingDialog the callback later dismisses.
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

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.StringDecoder;
import unnamed.AppUtils;
import unnamed.VpnController;
import unnamed.LoadingDialog;
import unnamed.UserManager;

public class DrarobexForgetPasswordActivity extends BaseActivity {

    public ImageView showPasswordIcon;
    public EditText newPasswordEdit;
    public EditText userNameEdit, pwdTipEdit, pwdTip1Edit, pwdTip2Edit;
    public Button confirmButton;

    /**
     * True while newPasswordEdit shows plain text; it starts false, so the first icon click takes
     * the reveal branch.
     */
    public boolean passwordVisible = false;

    // 是否为安全验证模式
    public boolean securityMode = false;
    /**
     * Intent extra key for the mode flag; a caller must put a boolean true under it to open
     * security mode.
     */
    public static String EXTRA_SECURITY_MODE = StringDecoder.decode("", "");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        // A missing extra reads as false, which selects reset mode.
        securityMode = getIntent().getBooleanExtra(EXTRA_SECURITY_MODE, false);

        userNameEdit = findViewById(R.id.forget_password_activity_user_name);
        pwdTipEdit = findViewById(R.id.forget_password_activity_pwd_tip);
        pwdTip1Edit = findViewById(R.id.forget_password_activity_pwd_tip1);
        pwdTip2Edit = findViewById(R.id.forget_password_activity_pwd_tip2);

        newPasswordEdit = findViewById(R.id.forget_password_activity_new_password);
        showPasswordIcon = findViewById(R.id.forget_activity_show_password);
        confirmButton = findViewById(R.id.forget_password_activity_confirm);

        // GONE removes the unused mode's fields from the layout; they also never get the shared
        // watcher, so their empty text cannot hold the confirm button disabled.
        if (securityMode) {
            userNameEdit.setVisibility(View.GONE);
            pwdTipEdit.setVisibility(View.GONE);
        } else {
            pwdTip1Edit.setVisibility(View.GONE);
            pwdTip2Edit.setVisibility(View.GONE);
        }

        showPasswordIcon.setOnClickListener(view -> {

            // Both branches swap the transformation method, put the caret back after the last
            // character, and switch the icon to the opposite action; the flag is flipped only
            // afterwards, so the next click takes the other branch.
            if (!passwordVisible) {
                // 显示密码
                newPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                // 移动光标
                newPasswordEdit.setSelection(newPasswordEdit.getText().length());
                // 修改图标
                showPasswordIcon.setImageResource(R.drawable.login_activity_hide_password_icon);
            } else {
                // 隐藏密码
                newPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                // 移动光标
                newPasswordEdit.setSelection(newPasswordEdit.getText().length());
                // 修改图标
                showPasswordIcon.setImageResource(R.drawable.login_activity_show_password_icon);
            }

            passwordVisible = !passwordVisible;
        });

        // Shared by every input of the active mode; only afterTextChanged does work, and it
        // re-evaluates all required fields on each edit, not just the one that changed.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean enabled = false;

                // Security mode requires isTrimmedLongerThan5 on the new password and a non-blank
                // second tip; the first tip is not checked, though edits to it still rerun this
                // test. Reset mode also requires isValidUrl on the user name and a non-blank
                // password tip.
                if (isSecurityMode()) {
                    enabled = AppUtils.isTrimmedLongerThan5(getNewPasswordEdit().getText().toString())
                            && !AppUtils.isBlank(getPwdTip2Edit().getText().toString());
                } else {
                    enabled = AppUtils.isTrimmedLongerThan5(getNewPasswordEdit().getText().toString())
                            && AppUtils.isValidUrl(getUserNameEdit().getText().toString())
                            && !AppUtils.isBlank(getPwdTipEdit().getText().toString());
                }

                // The button state changes only here, so until a watched field is edited it keeps
                // whatever the layout sets; the text color then follows it, grey1 when disabled
                // and white when enabled.
                getConfirmButton().setEnabled(enabled);

                if (!enabled) {
                    getConfirmButton().setTextColor(VpnController.getColor(R.color.grey1_color));
                } else {
                    getConfirmButton().setTextColor(VpnController.getColor(R.color.white_color));
                }
            }
        };

        newPasswordEdit.addTextChangedListener(textWatcher);

        if (securityMode) {
            newPasswordEdit.setHint(R.string.change_password_password);
            ((TextView) findViewById(R.id.forget_password_activity_name)).setText(R.string.my_fragment_account_security);
            pwdTip1Edit.addTextChangedListener(textWatcher);
            pwdTip2Edit.addTextChangedListener(textWatcher);

            pwdTip2Edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returning false leaves the action unconsumed, so the editor's default Done
                    // handling still runs after the submit.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // 提交密码变更
                        triggerSecuritySubmit();
                    }
                    return false;
                }
            });

            confirmButton.setOnClickListener(view -> submitSecurityPassword());
        } else {
            userNameEdit.addTextChangedListener(textWatcher);
            pwdTipEdit.addTextChangedListener(textWatcher);

            newPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submitResetPassword();
                    }
                    return false;
                }
            });

            confirmButton.setOnClickListener(view -> submitResetPassword());
        }
    }

    /**
     * Opens the loading dialog before starting the request, so cancelling it stops the reset task;
     * ResetPasswordCallback dismisses it on either outcome. The texts go in the order user name,
     * password tip, new password.
     */
    public final void submitResetPassword() {
        LoadingDialog.show(this, getText(R.string.change_password_activity_loading),
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        UserManager.getInstance().cancelResetPasswordTask();
                    }
                });

        UserManager.getInstance().resetPassword(
                userNameEdit.getText().toString(),
                pwdTipEdit.getText().toString(),
                newPasswordEdit.getText().toString(),
                new ResetPasswordCallback(this));
    }

    /**
     * Same sequence as submitResetPassword for security mode: cancelling the dialog stops the
     * password hint task, and the new password, first tip and second tip are passed in that order.
     */
    public final void submitSecurityPassword() {
        LoadingDialog.show(this, getText(R.string.change_password_activity_loading),
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        UserManager.getInstance().cancelPasswordHintTask();
                    }
                });

        UserManager.getInstance().setPasswordHint(newPasswordEdit.getText().toString(),
                pwdTip1Edit.getText().toString(),
                pwdTip2Edit.getText().toString(),
                new ChangePasswordCallback(this));
    }

    private void triggerSecuritySubmit() {
        submitSecurityPassword();
    }

    private boolean isSecurityMode() {
        return securityMode;
    }

    private EditText getNewPasswordEdit() {
        return newPasswordEdit;
    }

    private EditText getPwdTip2Edit() {
        return pwdTip2Edit;
    }

    private EditText getUserNameEdit() {
        return userNameEdit;
    }

    private EditText getPwdTipEdit() {
        return pwdTipEdit;
    }

    private Button getConfirmButton() {
        return confirmButton;
    }


}
