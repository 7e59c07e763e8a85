/*
 * Shows a tip screen whose title and body are string resource ids, passed as int extras under
 * TITLE_EXTRA and CONTENT_EXTRA.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import unnamed.StringLookup;

public class DrarobexTipsActivity extends BaseActivity {
    /**
     * Extra keys are built once at class load, and callers should use these constants as the keys.
     */
    public static final String TITLE_EXTRA = StringLookup.decode("", "");
    public static final String CONTENT_EXTRA = StringLookup.decode("", "");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);
        // Both extras are read as ints with default 0, so callers must supply real resource ids
        // for both.
        int title = getIntent().getIntExtra(TITLE_EXTRA, 0);
        ((LoopTitleBar) findViewById(R.id.tips_activity_title)).setTitle(title);
        ((TextView) findViewById(R.id.tips_activity_content)).setText(getIntent().getIntExtra(CONTENT_EXTRA, 0));
    }
}
