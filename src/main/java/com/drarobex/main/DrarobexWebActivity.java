/*
 * Shows a single web page in a full-screen frame container and passes incoming messages to
 * whichever fragment the navigator has on top. onCreate reads the URL and the title-bar flag from
 * the launching intent's extras, builds the container, then pushes a WebFragment for that URL into
 * it. A result for request 102 that comes back with RESULT_OK starts LchaService with an action.
 */
package com.drarobex.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.drarobex.main.fragment.WebFragment;

import unnamed.StringLookup;
import unnamed.AppUtils;
import unnamed.DebugLog;

public class DrarobexWebActivity
        extends com.drarobex.main.BaseActivity {

    public static final String showTitleBarKey = StringLookup.resolve("", "");
    public String url;
    public ViewGroup container;
    public FirebaseAnalytics analytics;
    public boolean showTitleBar = false;

    @Override
    public boolean handleMessage(Message msg) {
        try {
            // Returns false when there is no navigator or no top fragment. Any throwable from the
            // fragment is logged and also gives false, so callers treat the message as unhandled.
            if (getNavigator() != null) {
                if (getNavigator().getTopFragment() != null) return getNavigator().getTopFragment().handleMessage(msg);
                else return false;
            } else return false;
        } catch (Throwable e) {
            DebugLog.error(StringLookup.resolve("", ""), StringLookup.resolve("", ""), e);
            return false;
        }
    }

    public void initContainer() {
        container = new FrameLayout(this);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(container);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 102 with RESULT_OK starts the service; every other result goes only to
        // super.
        if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                startService(new Intent(this, LchaService.class).setAction(StringLookup.resolve("", "")));
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle extraBundle = getIntent().getExtras();
        // Without extras, url stays null and showTitleBar stays false, but a WebFragment is still
        // pushed with the null url.
        if (extraBundle != null) {
            showTitleBar = extraBundle.getBoolean(showTitleBarKey, false);
            // When these two looked-up strings are equal, the title bar is forced on whatever the
            // extra said.
            if (StringLookup.resolve("", "").equals(StringLookup.resolve("", ""))) {
                showTitleBar = true;
            }
            url = extraBundle.getString(StringLookup.resolve("", ""));
        }
        // The container must exist before the push, because the fragment is placed into it.
        initContainer();
        getNavigator().pushFragmentInto(new WebFragment(url), container);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Translucency is applied only after super.onPostCreate has finished creation.
        AppUtils.makeActivityTranslucent(this);
    }
}
