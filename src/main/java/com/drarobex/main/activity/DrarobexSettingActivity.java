/*
 * Builds a settings screen whose rows share one click listener that routes by view id to other
 * activities, and gates the account-safety and change-password rows on
 * UserManager.hasPhoneBound(). onCreate must call initClickListener before attaching that
 * listener, because the field is null until then. The logout row is hidden when no phone is bound.
 * Otherwise it opens a confirmation dialog that logs out and hides the row. onResume refreshes two
 * hint labels from NodeSelector's network type and UserManager's encryption level each time the
 * screen comes back to the foreground.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.ConfirmDialog;
import unnamed.NodeSelector;
import unnamed.UserManager;

public class DrarobexSettingActivity extends BaseActivity {

    /**
     * One listener instance shared by every row. It stays null until initClickListener runs.
     */
    public View.OnClickListener settingClickListener;
    /**
     * Hint labels are looked up in onCreate and rewritten in onResume. onResume always follows
     * onCreate, so they are set by then.
     */
    public TextView lineHitText;
    public TextView safeHitText;

    public void initClickListener() {
        // The listener dispatches on the clicked view's id. Each branch returns right after
        // acting, and unknown ids do nothing.
        this.settingClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                int id = view.getId();
                switch (id) {
                    case R.id.setting_about:
                        startActivity(new Intent(DrarobexSettingActivity.this, DrarobexAboutActivity.class));
                        return;
                    case R.id.setting_account_safe:
                        // Without a bound phone the row only shows a toast and opens nothing. The
                        // change-password row applies the same check.
                        if (!UserManager.getInstance().hasPhoneBound()) {
                            Toast.makeText(DrarobexSettingActivity.this, getString(R.string.register_accoun), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent(DrarobexSettingActivity.this, DrarobexForgetPasswordActivity.class);
                        // The account-safety row reuses DrarobexForgetPasswordActivity and passes
                        // EXTRA_SECURITY_MODE as true.
                        intent.putExtra(DrarobexForgetPasswordActivity.EXTRA_SECURITY_MODE, true);
                        startActivity(intent);
                        return;
                    case R.id.setting_safe:
                        startActivity(new Intent(DrarobexSettingActivity.this, EncryptSettingActivity.class));
                        return;
                    case R.id.setting_change_password:
                        if (!UserManager.getInstance().hasPhoneBound()) {
                            Toast.makeText(DrarobexSettingActivity.this, getString(R.string.register_accoun), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        startActivity(new Intent(DrarobexSettingActivity.this, DrarobexChangePasswordActivity.class));
                        return;
                    case R.id.setting_line:
                        startActivity(new Intent(DrarobexSettingActivity.this, NodePreferenceSettingActivity.class));
                        return;
                    case R.id.setting_logout:
                        // The bound state is checked again at click time, and when it is false the
                        // click is ignored.
                        if (UserManager.getInstance().hasPhoneBound()) {
                            showLogoutDialog();
                            return;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            }
        };
    }

    /**
     * Builds and shows a confirmation dialog. Only its positive button is given a handler here.
     */
    public final void showLogoutDialog() {
        ConfirmDialog dialog = ConfirmDialog.create(this);
        dialog.setTitle(R.string.my_fragment_logout_alert_title);
        dialog.setPositiveText(getString(R.string.my_fragment_logout_alert_logout));
        dialog.setMessage(R.string.my_fragment_logout_alert_content);
        dialog.setOnPositiveButtonClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                UserManager.getInstance().logout();
                // The row is hidden after logout so it cannot be pressed again in this screen.
                DrarobexSettingActivity.this.findViewById(R.id.setting_logout).setVisibility(View.GONE);
            }
        });
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drarobex_setting);
        // Must run before the setOnClickListener calls below, or they would attach a null
        // listener.
        initClickListener();
        findViewById(R.id.setting_line).setOnClickListener(this.settingClickListener);
        findViewById(R.id.setting_safe).setOnClickListener(this.settingClickListener);
        findViewById(R.id.setting_account_safe).setOnClickListener(this.settingClickListener);
        findViewById(R.id.setting_change_password).setOnClickListener(this.settingClickListener);
        findViewById(R.id.setting_about).setOnClickListener(this.settingClickListener);
        // Logout gets the listener only when a phone is bound. Otherwise the row is removed from
        // the layout.
        if (!UserManager.getInstance().hasPhoneBound()) {
            findViewById(R.id.setting_logout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.setting_logout).setOnClickListener(this.settingClickListener);
        }
        this.lineHitText = findViewById(R.id.setting_line_hit);
        this.safeHitText = findViewById(R.id.setting_safe_hit);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Network type 1 shows the last-line text, 2 shows the last-region text, and any other
        // value shows the best-line text.
        if (NodeSelector.getInstance().getNetworkType() == 1) {
            this.lineHitText.setText(R.string.last_connect_line);
        } else if (NodeSelector.getInstance().getNetworkType() == 2) {
            this.lineHitText.setText(R.string.last_connect_region);
        } else {
            this.lineHitText.setText(R.string.best_line);
        }
        // Encryption level 1 maps to the low label, and every other value maps to the high label.
        if (UserManager.getInstance().getEncryptionLevel() == 1) {
            this.safeHitText.setText(R.string.safe_setting_low);
        } else {
            this.safeHitText.setText(R.string.safe_setting_high);
        }
    }
}
