package com.drarobex.main.cover;

import android.app.Activity;
import android.content.Context;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/** A window of its own in which a pushed fragment animates in, before its view moves to the container. */
public class FragmentWindowWrapView extends FrameLayout {
    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    public FragmentWindowWrapView(Context context) {
        super(context);
    }

    public void setOnPreDrawListener(ViewTreeObserver.OnPreDrawListener listener) {
        if (preDrawListener != null) {
            getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        }
        preDrawListener = listener;
        if (listener != null) {
            getViewTreeObserver().addOnPreDrawListener(listener);
        }
    }

    /** Takes the content out, so that it can be put into the container. */
    public void detachContent() {
        removeAllViewsInLayout();
    }

    /** Closes the window. */
    public void release() {
        setOnPreDrawListener(null);
        if (isAttachedToWindow() && getContext() instanceof Activity) {
            ((Activity) getContext()).getWindowManager().removeViewImmediate(this);
        }
    }
}
