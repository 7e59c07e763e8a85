/*
 * Shows the about screen with the version text, two links to the terms screen and a debug entry
 * for overriding the server address. The debug entry stays hidden until it is unlocked by tapping
 * the icon quickly many times in a row. The unlock flag lives in UserManager.debugSettingsUnlocked
 * and is also put in PrefsStore. Once visible, the entry opens a dialog whose confirmed text
 * becomes UserManager.debugServerAddress and is also put in PrefsStore under a key from
 * StringLookup.
 */
package com.drarobex.main.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.AppUtils;
import unnamed.PrefsStore;
import unnamed.RequestParams;
import unnamed.StringLookup;
import unnamed.UserManager;
import unnamed.VpnController;

public class DrarobexAboutActivity extends BaseActivity {
    //连续点击图标触发开发者设置
    public long lastTapTime;
    /**
     * Number of taps in the current run that each came less than 1000 ms after the previous tap;
     * set back to 0 by a slower tap.
     */
    public int tapCount;
    /**
     * Despite its name, holds the time of the previous counted tap; 0 means no tap has been seen
     * yet, and the next tap starts a new run.
     */
    public long tapWindowStart;
    public View debugSettingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView versionText = findViewById(R.id.about_version);

        versionText.setText(StringLookup.decode("", ""));

        findViewById(R.id.about_privacy_policy).setOnClickListener(view->{
            // Opens the same screen as the terms link below, differing only by a boolean extra set
            // to false under a key from StringLookup.
            startActivity(new Intent(DrarobexAboutActivity.this,DrarobexServiceTermsActivity.class).putExtra(StringLookup.decode("", ""),false));
        });
        findViewById(R.id.about_terms_of_service).setOnClickListener(view->{
            startActivity(new Intent(DrarobexAboutActivity.this,DrarobexServiceTermsActivity.class));
        });
        debugSettingView = findViewById(R.id.debug_setting);
        debugSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Dialog alertDialog = new Dialog(DrarobexAboutActivity.this, R.style.dialog_default);
                alertDialog.setContentView(R.layout.set_server_dialog_layout);
                TextView currentServerText = alertDialog.findViewById(R.id.current_sever);
                final EditText serverEdit = alertDialog.findViewById(R.id.set_server_address);
                // Shows the address currently in use after a label prefix, so the user can see
                // what the override would replace.
                currentServerText.setText(StringLookup.decode("", "") + RequestParams.getServerAddress());

                TextView cancel = (Button) alertDialog.findViewById(R.id.favorite_dialog_cancel_button);
                final Button confirm = alertDialog.findViewById(R.id.favorite_dialog_confirm_button);

                // Confirm starts disabled and grey; the watcher below enables it only while the
                // field holds non-blank text, so a blank address cannot be confirmed.
                confirm.setEnabled(false);
                confirm.setTextColor(VpnController.getColor(R.color.grey1_color));
                serverEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if(!AppUtils.isBlank(serverEdit.getText().toString())){
                            confirm.setEnabled(true);
                            confirm.setTextColor(VpnController.getColor(R.color.white_color));
                        }else {
                            confirm.setEnabled(false);
                            confirm.setTextColor(VpnController.getColor(R.color.grey1_color));
                        }
                    }
                });

                confirm.setOnClickListener((View v) -> {

                    alertDialog.dismiss();
                    // Stores the text exactly as typed, both in memory and in PrefsStore.
                    UserManager.debugServerAddress = serverEdit.getText().toString();
                    PrefsStore.getInstance().putString(StringLookup.decode("", ""), UserManager.debugServerAddress);

                });

                cancel.setOnClickListener((View v) -> {
                    alertDialog.dismiss();
                });

                alertDialog.show();
            }
        });

        // Hidden unless a previous run of taps already unlocked it.
        debugSettingView.setVisibility(UserManager.debugSettingsUnlocked?View.VISIBLE:View.GONE);

        //连续快速点击图标, 显示调试设置
        findViewById(R.id.about_icon).setOnClickListener(view->{
            // Once unlocked, taps do nothing, so the toast and the save below happen only on the
            // tap that unlocks.
            if(!UserManager.debugSettingsUnlocked) {


                long currentTimestamp = System.currentTimeMillis();
                //此处记录了最后次点击的时间
                lastTapTime = currentTimestamp;

                // The very first tap starts a run with a count of 0.
                if (tapWindowStart == 0L) {
                    tapCount = 0;
                    tapWindowStart = lastTapTime;
                } else {
                    long delta = lastTapTime - tapWindowStart;
                    // A delta of 0 or less, such as two taps in the same millisecond or a clock
                    // set back, leaves both the count and the reference time unchanged.
                    if (0 < delta) {
                        if (delta < 1000) {

                            tapCount++;
                        } else {
                            tapCount = 0;
                        }
                        // Every tap with a positive delta becomes the reference for the next one,
                        // so the 1000 ms limit applies between neighbouring taps, not to the whole
                        // run.
                        tapWindowStart = lastTapTime;
                    }
                }

                // Needs a count of 7, that is eight taps each under a second apart: the first tap
                // sets 0 and taps two to eight add one each.
                if(tapCount>6){
                    Toast.makeText(this,StringLookup.decode("", ""),Toast.LENGTH_SHORT).show();
                    UserManager.debugSettingsUnlocked = true;
                    PrefsStore.getInstance().putBoolean(StringLookup.decode("", ""), UserManager.debugSettingsUnlocked);
                    // Looks the view up again; it is the same view already held in
                    // debugSettingView.
                    findViewById(R.id.debug_setting).setVisibility(View.VISIBLE);
                }

            }
        });

    }
}
