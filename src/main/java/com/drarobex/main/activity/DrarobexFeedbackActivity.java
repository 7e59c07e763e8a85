/*
 * Shows the feedback screen from activity_feedback and adds a right-hand button labelled
 * feedback_pick_up to its LoopTitleBar.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.view.View;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

public class DrarobexFeedbackActivity extends BaseActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_feedback);
    ((LoopTitleBar) this.findViewById(R.id.feedback_title)).setRightButton(0, R.string.feedback_pick_up, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    });
  }
}
