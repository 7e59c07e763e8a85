/*
 * A WebView that, once configure has run, reports each page start's address and the load progress
 * to the NestedScrollWebView holding it, through the package-private container field. The
 * container sets that field right after creating the view; while it is null every callback does
 * nothing.
 */
package com.drarobex.main.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarobex.main.fragment.WebFragment;

/** The in-app browser's page view; its address and progress go to the NestedScrollWebView around it. */
public class CustomWebView extends WebView {
    /**
     * Set by NestedScrollWebView; null when the view stands alone, which each callback checks.
     */
    NestedScrollWebView container;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWebFragment(WebFragment webFragment) {
    }

    /** JavaScript and storage on; pages open in this view; address and progress reported. */
    public void configure() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Setting a WebViewClient keeps link navigation inside this view instead of handing it to
        // another app.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each page start sends the new address up and shows the bar; the finish below
                // hides it.
                if (container != null) {
                    container.onAddress(url);
                    container.setRefreshing(true);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (container != null) {
                    container.setRefreshing(false);
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs 0 to 100; the container hides its bar on reaching 100.
                if (container != null) {
                    container.setProgress(newProgress);
                }
            }
        });
    }
}
