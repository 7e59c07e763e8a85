/*
 * Shows either the terms of service or the privacy policy in a WebView, picked by a boolean intent
 * extra; the page text and the LoopTitleBar title both follow that one choice.
 */
package com.drarobex.main.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import unnamed.StringLookup;

public class DrarobexServiceTermsActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_terms);
        // An intent without this extra gets true, so the terms of service are shown by default.
        final boolean isServiceTerms =getIntent().getBooleanExtra(StringLookup.lookup("",""),true);
        WebView webView = findViewById(R.id.service_terms_content);
        // A transparent background lets the layout behind the WebView show through.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        String data ;
        LoopTitleBar titleBar=findViewById(R.id.service_terms_title);
        if(isServiceTerms){
            data= StringLookup.lookup("","");
            titleBar.setTitle(R.string.my_fragment_terms_of_service);

        }else{
            data= StringLookup.lookup("","");
            titleBar.setTitle(R.string.my_fragment_privacy_policy);
        }

        // The page comes from the looked-up string itself, with no base URL and no history URL.
        webView.loadDataWithBaseURL(null,data, StringLookup.lookup("",""), StringLookup.lookup("",""),null);
    }
}
