/*
 * Lets the user pick encryption level 1 (light) or level 2 (strong) stored in UserManager. It
 * marks the chosen row and shows the matching hint. Both option views share one click listener
 * that stores the picked level and then redraws through refreshLevelView, which also runs once at
 * creation to show the saved level.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.UserManager;

public class EncryptSettingActivity extends BaseActivity {

    public TextView hitView;

    public final void refreshLevelView() {
        // A level other than 1 or 2 matches neither branch, so the markers and hint stay as the
        // layout set them.
        if(UserManager.getInstance().getEncryptionLevel()==1) {
            findViewById(R.id.line_selected_2).setVisibility(View.GONE);
            findViewById(R.id.line_selected_1).setVisibility(View.VISIBLE);
            hitView.setText(R.string.safe_setting_low_hit);
        }
        else if(UserManager.getInstance().getEncryptionLevel()==2){
            findViewById(R.id.line_selected_1).setVisibility(View.GONE);
            findViewById(R.id.line_selected_2).setVisibility(View.VISIBLE);
            hitView.setText(R.string.safe_setting_high_hit);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encrypt_setting);
        hitView = findViewById(R.id.line_hit);
        View.OnClickListener onClickListener =v->{
            switch (v.getId()) {
                case R.id.light_encrypt:{
                    UserManager.getInstance().setEncryptionLevel(1);
                    break;
                }
                case R.id.strong_encrypt:{
                    UserManager.getInstance().setEncryptionLevel(2);
                    break;
                }
                // Any other view ID leaves the level unchanged, and the view is only refreshed.
                default:break;
            }
            refreshLevelView();
        };

        findViewById(R.id.strong_encrypt).setOnClickListener(onClickListener);
        findViewById(R.id.light_encrypt).setOnClickListener(onClickListener);

        refreshLevelView();
    }
}
