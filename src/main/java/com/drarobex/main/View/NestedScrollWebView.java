/*
 * Wraps a CustomWebView in a FrameLayout with a 3dp horizontal progress bar pinned to the top. The
 * web view is linked back by setting its container to this frame. As pages load, the web view
 * calls setRefreshing, setProgress and onAddress here. The bar shows only while a load is under
 * way and showProgressBar is true, and address changes go on to a ParentListener if one is set.
 */
package com.drarobex.main.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import unnamed.AppUtils;

/** A CustomWebView with a thin progress bar over its top edge while a page loads. */
public class NestedScrollWebView extends FrameLayout {

    /** Events for the page's owner: what 1 carries the new address. */
    public interface ParentListener {
        void on(Object source, int what, Object obj);
    }

    private final CustomWebView webView;
    private final ProgressBar progressBar;
    /**
     * Gates the bar: when false, setRefreshing never shows it.
     */
    private boolean showProgressBar = true;
    private ParentListener parentListener;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new CustomWebView(context);
        // Links the web view back here so its page callbacks can reach this frame.
        webView.container = this;
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 100 matches the 0 to 100 range of WebChromeClient progress.
        progressBar.setMax(100);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPx(3), Gravity.TOP));
    }

    public CustomWebView getWebView() {
        return webView;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void goBack() {
        webView.goBack();
    }

    public void setRefreshing(boolean refreshing) {
        // Shown only when a load is running and showing is allowed; either being false hides it.
        progressBar.setVisibility(refreshing && showProgressBar ? VISIBLE : GONE);
    }

    void setProgress(int progress) {
        progressBar.setProgress(progress);
        // Example: 40 sets the bar to 40 and shows it if allowed; 100 fills it and hides it.
        setRefreshing(progress < 100);
    }

    public void setShouldShowProgressBar(boolean show) {
        showProgressBar = show;
        if (!show) {
            progressBar.setVisibility(GONE);
        }
    }

    public void setParentListener(ParentListener listener) {
        parentListener = listener;
    }

    void onAddress(String url) {
        if (parentListener != null) {
            // Sent as what 1, with this frame as source and the address as obj.
            parentListener.on(this, 1, url);
        }
    }

    /** Stops the page and lets go of the listener. */
    public void release() {
        // With the listener gone, later page starts no longer reach the owner.
        parentListener = null;
        webView.stopLoading();
    }
}
