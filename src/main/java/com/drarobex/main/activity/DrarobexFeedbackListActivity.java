/*
 * Shows the feedback list screen; everything it displays comes from the activity_feedback_list
 * layout.
 */
package com.drarobex.main.activity;

import android.os.Bundle;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;

public class DrarobexFeedbackListActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_list);
    }
}
