/*
 * Shows a page in a transparent WebView and copies each page title it receives into the title
 * text. The page address is the base URL, a fixed segment, and the string passed in the intent
 * under EXTRA_URL_KEY.
 */
package com.drarobex.main.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.RequestParams;
import unnamed.StringLookup;

public class DrarobexProblemActivity extends BaseActivity {

    public WebView contentView;
    public TextView titleView;

    public static final String EXTRA_URL_KEY = StringLookup.decode("", "");
    public String url;

    /**
     * Turns each two-character sequence backslash followed by n into a real newline and copies
     * every other character as is; "a\\nb" becomes "a", newline, "b". A trailing backslash stays
     * as is, and an empty input gives an empty string.
     */
    public final String unescapeNewlines(String input) {
        char[] chars = input.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= chars.length - 1; i++) {
            // Checking the last index first keeps chars[i + 1] inside the array.
            if (i != chars.length - 1 && chars[i] == '\\' && chars[i + 1] == 'n') {
                sb.append("\n");
                // Skips the n that has just been consumed.
                i++;
            } else {
                sb.append(chars[i]);
            }
        }
        return sb.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem);
        contentView = findViewById(R.id.problem_content);
        titleView = findViewById(R.id.problem_title);
        contentView.setBackgroundColor(Color.TRANSPARENT);
        contentView.setHorizontalScrollBarEnabled(false);
        contentView.setVerticalScrollBarEnabled(false);
        contentView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                titleView.setText(unescapeNewlines(title));
            }
        });
        // The extra is appended as given, so a missing extra adds the text "null" to the address.
        url = getIntent().getStringExtra(EXTRA_URL_KEY);
        contentView.loadUrl(RequestParams.getBaseUrl() + StringLookup.decode("", "") + url);
    }
}
