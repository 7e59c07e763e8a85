/*
 * Lets the user pick one of three node-selection modes, saved through NodeSelector as network type
 * 0 (fastest node), 1 (last line) or 2 (last region). Each click stores the type and then redraws
 * from the stored value, so the check marks and hint text show what NodeSelector returns rather
 * than which view was clicked.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.NodeSelector;

public class NodePreferenceSettingActivity extends BaseActivity {
    public TextView lineHitText;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_node_preference_setting);
        lineHitText = findViewById(R.id.line_hit);
        // One listener serves all three rows and always ends with a redraw.
        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.fastest_node: {
                    NodeSelector.getInstance().setNetworkType(0);
                    break;
                }
                case R.id.last_line: {
                    NodeSelector.getInstance().setNetworkType(1);
                    break;
                }
                case R.id.last_region: {
                    NodeSelector.getInstance().setNetworkType(2);
                    break;
                }
            }
            updateLineSelection();
        };
        findViewById(R.id.fastest_node).setOnClickListener(listener);
        findViewById(R.id.last_line).setOnClickListener(listener);
        findViewById(R.id.last_region).setOnClickListener(listener);
        // This first call makes the initial screen match the stored type before any click.
        updateLineSelection();
    }

    /**
     * Shows exactly one of the three check marks, together with the matching hint text. Any type
     * other than 1 or 2, including 0 or an unexpected value, falls into the fastest-node state;
     * for example, type 5 shows line_selected_1.
     */
    private void updateLineSelection() {
        if (NodeSelector.getInstance().getNetworkType() == 1) {
            findViewById(R.id.line_selected_2).setVisibility(View.VISIBLE);
            findViewById(R.id.line_selected_1).setVisibility(View.GONE);
            findViewById(
                    R.id.line_selected_3).setVisibility(View.GONE);
            lineHitText.setText(R.string.last_connect_line_hit);
        } else if (NodeSelector.getInstance().getNetworkType() == 2) {
            findViewById(
                    R.id.line_selected_3).setVisibility(View.VISIBLE);
            findViewById(R.id.line_selected_1).setVisibility(View.GONE);
            findViewById(R.id.line_selected_2).setVisibility(View.GONE);
            lineHitText.setText(R.string.last_connect_region_hit);
        } else {
            findViewById(R.id.line_selected_1).setVisibility(View.VISIBLE);
            findViewById(R.id.line_selected_2).setVisibility(View.GONE);
            findViewById(
                    R.id.line_selected_3).setVisibility(View.GONE);
            lineHitText.setText(R.string.best_line_hit);
        }
    }
}
