/*
 * Lets a user either sign in or create an account on one screen, switching between the two with
 * the mode field (1 for login, 2 for register), which is first read from the launching intent and
 * then changed by the two tab groups. A single text watcher re-checks the account, password and
 * tips fields after every edit, colours the hints and enables the submit button. The button and
 * the keyboard's done action then call login() or register() according to mode. Both requests show
 * a cancellable loading dialog and hand the entered text to the shared UserManager, whose callback
 * dismisses the dialog, shows a toast and, on success, closes the activity.
 */
package com.drarobex.main.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.VpnController;
import unnamed.AppUtils;
import unnamed.LoadingDialog;
import unnamed.ConfirmDialog;
import unnamed.ResultCallback;
import unnamed.StringLookup;
import unnamed.UserManager;

/**
 * 登录界面
 *
 */
public class DrarobexLoginActivity extends BaseActivity {
    /**
     * Intent extra name under which a caller passes the starting mode; onCreate falls back to 1
     * (login) when the extra is absent.
     */
    public static final String modeExtraKey = StringLookup.decode("", "");

    public EditText mUsernameWidget;
    public EditText mPasswordWidget;
    public EditText mPasswordTipsWidget;
    public TextView mAccountDescription;
    public TextView mPasswordDescription;
    public ImageView mAccountIcon;
    public ImageView mPasswordIcon;
    public Button mLogin;
    public ImageView mShowPassword;
    public ViewGroup passwordTipsGroup;
    public View forgetPasswordView;
    public TextView loginModelTab;
    public TextView registerModelTab;
    public View tipsHelpView;
    /**
     * Current screen mode: 1 is login, 2 is register; any other value leaves the tabs untouched in
     * updateModeViews and makes the submit button do nothing.
     */
    public int mode = 1;
    /**
     * Whether the password is shown as plain text; starts false to match the masked field and is
     * flipped on each tap of the eye icon.
     */
    public boolean passwordVisible = false;

    /**
     * 初始化返回按钮
     */
    public final void setupBackButton() {
        // Closing the activity is the only thing the title bar's back button does; no result is
        // set.
        findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 登录
     */
    public final void login() {
        // The cancel listener aborts the pending login in UserManager, so backing out of the
        // dialog stops the request instead of leaving it to finish and close the screen later.
        LoadingDialog.show(this, getText(R.string.login_activity_loading), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                UserManager.getInstance().cancelLoginTask();
            }
        });

        // Sends the raw field text without trimming; the outcome arrives through the callback
        // below.
        UserManager.getInstance().loginWithPassword(
                mUsernameWidget.getText().toString(),
                mPasswordWidget.getText().toString(),
                new ResultCallback() {
                    @Override
                    public void onError(int code, String message) {
                        LoadingDialog.dismiss();
                        // Only the dialog dismissal runs inside the callback itself; the toast
                        // with the returned message is posted through the activity's handler.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DrarobexLoginActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess() {
                        LoadingDialog.dismiss();
                        // On success the toast and finish() are posted together, so the screen
                        // closes right after confirming the login.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DrarobexLoginActivity.this, getText(R.string.login_activity_login_success), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 together with result code 1 closes this screen as well; every
        // other result is left to the base class.
        if (requestCode == 100 && resultCode == 1) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        setupBackButton();

        // Read before updateModeViews() runs further down, so the tabs and tips group first show
        // the mode the caller asked for.
        mode = getIntent().getIntExtra(modeExtraKey, 1);

        mUsernameWidget = findViewById(R.id.login_activity_username);
        tipsHelpView = findViewById(R.id.login_activity_tips_help_view);
        mPasswordWidget = findViewById(R.id.login_activity_password);
        mPasswordTipsWidget = findViewById(R.id.login_activity_password_tips);
        passwordTipsGroup = findViewById(R.id.login_activity_password_tips_group);
        mPasswordDescription = findViewById(R.id.login_activity_password_description);
        mAccountDescription = findViewById(R.id.login_activity_account_description);
        mPasswordIcon = findViewById(R.id.login_activity_password_icon);
        mAccountIcon = findViewById(R.id.login_activity_account_icon);
        forgetPasswordView = findViewById(R.id.login_activity_forget_password);
        loginModelTab = findViewById(R.id.login_activity_login_model);
        registerModelTab = findViewById(R.id.login_activity_register_model);

        mShowPassword = findViewById(R.id.login_activity_show_password);

        // Swaps the password between plain and masked display; the icon becomes the hide image
        // while the text is visible and the show image while it is masked.
        mShowPassword.setOnClickListener((l) -> {
            if (!passwordVisible) {
                mShowPassword.setImageResource(R.drawable.login_activity_hide_password_icon);
                mPasswordWidget.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                // Swapping the transformation method can move the cursor, so it is put back at the
                // end of the text in both branches.
                mPasswordWidget.setSelection(mPasswordWidget.getText().length());
            } else {
                mShowPassword.setImageResource(R.drawable.login_activity_show_password_icon);
                mPasswordWidget.setTransformationMethod(PasswordTransformationMethod.getInstance());

                mPasswordWidget.setSelection(mPasswordWidget.getText().length());
            }

            // Flipped after the branch, so the branch tests the state from before this tap.
            passwordVisible = !passwordVisible;
        });

        // Shows a one-button dialog explaining the password tips field; its button only dismisses
        // the dialog.
        tipsHelpView.setOnClickListener((e) -> {
            ConfirmDialog confirmDialog = ConfirmDialog.create(this);
            confirmDialog.setTitle(R.string.password_tips_help_title);
            confirmDialog.setMessage(getString(R.string.password_tips_help));
            confirmDialog.setPositiveText(getString(R.string.app_make_sure));
            confirmDialog.setOnPositiveButtonClickListener((a) -> confirmDialog.dismiss());
            confirmDialog.show();
        });


        mLogin = findViewById(R.id.login_activity_login);

        // One watcher is shared by all three inputs, so an edit in any field re-checks every
        // field, not just the one that changed.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Account and password validity drive both the hint colours and the button; the
                // tips check affects only the button and has no hint of its own.
                boolean isAccountRight = AppUtils.isValidAccount(getUsernameInput(DrarobexLoginActivity.this).getText().toString());
                boolean isPasswordRight = AppUtils.isTrimmedLongerThan5(getPasswordInput(DrarobexLoginActivity.this).getText().toString());
                boolean isPasswordTipsRight = AppUtils.isLengthUnder20(getPasswordTipsInput(DrarobexLoginActivity.this).getText().toString());

                // Tips shorter than 20 characters are always accepted
                isPasswordTipsRight = getPasswordTipsInput(DrarobexLoginActivity.this).getText().toString().length() < 20 || isPasswordTipsRight;

                if (isAccountRight) {
                    getAccountDescription(DrarobexLoginActivity.this).setTextColor(VpnController.getColor(R.color.tips_right));
                    getAccountIcon(DrarobexLoginActivity.this).setImageResource(R.drawable.param_right_icon);
                } else {
                    getAccountDescription(DrarobexLoginActivity.this).setTextColor(VpnController.getColor(R.color.tips_high));
                    getAccountIcon(DrarobexLoginActivity.this).setImageResource(R.drawable.param_error_icon);
                }

                if (isPasswordRight) {
                    getPasswordDescription(DrarobexLoginActivity.this).setTextColor(VpnController.getColor(R.color.tips_right));
                    getPasswordIcon(DrarobexLoginActivity.this).setImageResource(R.drawable.param_right_icon);
                } else {
                    getPasswordDescription(DrarobexLoginActivity.this).setTextColor(VpnController.getColor(R.color.tips_high));
                    getPasswordIcon(DrarobexLoginActivity.this).setImageResource(R.drawable.param_error_icon);
                }

                // Example: a valid account, a password passing isTrimmedLongerThan5 and an empty
                // tips field (length 0, under 20) enable the button. Tips typed in register mode
                // are not cleared on switching tabs, so they still count here in login mode.
                boolean enable = isAccountRight && isPasswordRight && isPasswordTipsRight;

                getLoginButton(DrarobexLoginActivity.this).setEnabled(enable);
                // Changing the enabled state does not recolour the text, so the colour is set by
                // hand: grey when disabled, white when enabled.
                if (!enable) {
                    getLoginButton(DrarobexLoginActivity.this).setTextColor(VpnController.getColor(R.color.grey1_color));
                } else {
                    getLoginButton(DrarobexLoginActivity.this).setTextColor(Color.WHITE);
                }
            }
        };

        // Listening on the tips field too means editing tips re-checks account and password as
        // well.
        mUsernameWidget.addTextChangedListener(watcher);
        mPasswordWidget.addTextChangedListener(watcher);
        mPasswordTipsWidget.addTextChangedListener(watcher);

        // The done key acts like the submit button, but only while the watcher has it enabled, so
        // input that fails the checks cannot be submitted from the keyboard either.
        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (getMode(DrarobexLoginActivity.this) == 1) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (getLoginButton(DrarobexLoginActivity.this).isEnabled()) {
                            triggerLogin(DrarobexLoginActivity.this);
                        }
                    }
                } else if (getMode(DrarobexLoginActivity.this) == 2) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (getLoginButton(DrarobexLoginActivity.this).isEnabled()) {
                            triggerRegister(DrarobexLoginActivity.this);
                        }
                    }
                }

                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // for it still runs.
                return false;
            }
        };

        // Attached to the password and tips fields only; the done key in the username field does
        // not submit.
        mPasswordWidget.setOnEditorActionListener(editorActionListener);
        mPasswordTipsWidget.setOnEditorActionListener(editorActionListener);

        // Dispatches on the mode at click time, so switching tabs changes what the same button
        // does.
        mLogin.setOnClickListener(view -> {
            if (mode == 1) {
                login();
            } else if (mode == 2) {
                register();
            }
        });

        // The views are refreshed only when the mode actually changes, so tapping the active tab
        // again does not clear the fields.
        findViewById(R.id.login_activity_register_model_group)
                .setOnClickListener((e) -> {
                    if (mode != 2) {
                        mode = 2;
                        updateModeViews();
                    }
                });

        findViewById(R.id.login_activity_login_model_group)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getMode(DrarobexLoginActivity.this) != 1) {
                            setMode(DrarobexLoginActivity.this, 1);
                            refreshModeViews(DrarobexLoginActivity.this);
                        }
                    }
                });

        // Applies the initial mode; clearing the username and password here fires the already
        // attached watcher, which sets the initial button state.
        updateModeViews();

        findViewById(R.id.login_activity_forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens password recovery with a left-push animation; this screen stays on the
                // back stack underneath.
                Intent intent = new Intent(DrarobexLoginActivity.this, DrarobexForgetPasswordActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
            }
        });
    }

    /**
     * This and the other static accessors below let the anonymous listeners reach the activity
     * passed in explicitly; each one only reads or writes the named field or calls the named
     * method.
     */
    public static EditText getUsernameInput(DrarobexLoginActivity activity) {
        return activity.mUsernameWidget;
    }

    public static EditText getPasswordInput(DrarobexLoginActivity activity) {
        return activity.mPasswordWidget;
    }

    public static void triggerRegister(DrarobexLoginActivity activity) {
        activity.register();
    }

    public static void refreshModeViews(DrarobexLoginActivity activity) {
        activity.updateModeViews();
    }

    public static EditText getPasswordTipsInput(DrarobexLoginActivity activity) {
        return activity.mPasswordTipsWidget;
    }

    public static TextView getAccountDescription(DrarobexLoginActivity activity) {
        return activity.mAccountDescription;
    }

    public static ImageView getAccountIcon(DrarobexLoginActivity activity) {
        return activity.mAccountIcon;
    }

    public static TextView getPasswordDescription(DrarobexLoginActivity activity) {
        return activity.mPasswordDescription;
    }

    public static ImageView getPasswordIcon(DrarobexLoginActivity activity) {
        return activity.mPasswordIcon;
    }

    public static Button getLoginButton(DrarobexLoginActivity activity) {
        return activity.mLogin;
    }

    public static int getMode(DrarobexLoginActivity activity) {
        return activity.mode;
    }

    /**
     * Returns the assigned value, as an assignment expression does; the caller here ignores it.
     */
    public static int setMode(DrarobexLoginActivity activity, int mode) {
        return activity.mode = mode;
    }

    public static void triggerLogin(DrarobexLoginActivity activity) {
        activity.login();
    }

    /**
     * Clears username and password on every mode change so text typed for one mode is not
     * submitted in the other; the tips field is kept, and each clear fires the shared watcher,
     * which re-checks the button.
     */
    public final void updateModeViews() {
        mUsernameWidget.setText(null);
        mPasswordWidget.setText(null);
        // Mode 1 hides the tips group and shows the forgotten-password link, mode 2 does the
        // opposite; the active tab is drawn black on the rounded background, the other grey with
        // no background.
        switch (mode) {
            case 1:
                passwordTipsGroup.setVisibility(View.GONE);
                forgetPasswordView.setVisibility(View.VISIBLE);

                loginModelTab.setTextColor(VpnController.getColor(R.color.black_color));
                loginModelTab.setBackgroundResource(R.drawable.drarobex_rounded_rectangle_text_background);

                registerModelTab.setTextColor(VpnController.getColor(R.color.grey_color));
                registerModelTab.setBackground(null);

                break;
            case 2:
                passwordTipsGroup.setVisibility(View.VISIBLE);
                forgetPasswordView.setVisibility(View.GONE);

                registerModelTab.setTextColor(VpnController.getColor(R.color.black_color));
                registerModelTab.setBackgroundResource(R.drawable.drarobex_rounded_rectangle_text_background);

                loginModelTab.setTextColor(VpnController.getColor(R.color.grey_color));
                loginModelTab.setBackground(null);

                break;
            default:
                break;
        }
    }

    public final void register() {
        // Rejects tips longer than 20 characters before any request is made: 21 characters shows
        // the help toast and returns, while exactly 20 passes this check.
        if (mPasswordTipsWidget.getText().toString().length() > 20) {
            Toast.makeText(DrarobexLoginActivity.this, getString(R.string.password_tips_help_toast), Toast.LENGTH_SHORT).show();
            return;
        }

        // Cancelling the dialog calls cancelRegisterTask, the register counterpart of the login
        // cancel.
        LoadingDialog.show(this, getText(R.string.register_activity_loading), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                UserManager.getInstance().cancelRegisterTask();
            }
        });

        // The username field is sent as the phone number together with the password and tips, all
        // untrimmed.
        UserManager.getInstance().registerWithPhone(
                mUsernameWidget.getText().toString(),
                mPasswordWidget.getText().toString(),
                mPasswordTipsWidget.getText().toString(),
                new ResultCallback() {
                    @Override
                    public void onError(int code, String message) {
                        LoadingDialog.dismiss();
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DrarobexLoginActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess() {
                        // Success closes the screen the same way login does, with a
                        // register-specific message.
                        LoadingDialog.dismiss();
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DrarobexLoginActivity.this, getText(R.string.register_activity_login_success), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                }
        );
    }
}
