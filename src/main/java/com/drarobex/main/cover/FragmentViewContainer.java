/*
 * After attachToActivity, sits between the window decor and the activity content. Child 0 is then
 * the content and each later child is a fragment view, the last one on top. Touches are
 * intercepted only while swiping is allowed and a fragment is on top; a rightward drag then moves
 * that view. Releasing past a third of the width slides it out, removes it and reports it to the
 * FragmentHost through onViewBack. onFragmentRemoved resets the new top and tells the host whether
 * anything still covers the content.
 */
package com.drarobex.main.cover;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import unnamed.FragmentHost;
import unnamed.VpnController;

/**
 * Holds the activity's content (child 0) and the fragments pushed over it. The top fragment can be swiped
 * away to the right from the left edge, or from anywhere while a pager under the finger is at its left edge.
 */
public class FragmentViewContainer extends FrameLayout {
    private final int edgeSize;
    private FragmentHost host;
    private boolean swipeBackEnabled = true;
    private boolean canScroll = true;
    private boolean dragging;
    private float downX;

    public FragmentViewContainer(Activity activity) {
        super(activity);
        // 24dp in pixels, e.g. 72 at density 3; the drag threshold below is half that, 36.
        edgeSize = (int) (24 * activity.getResources().getDisplayMetrics().density);
    }

    /** Puts this container between the window's decor and the activity's content. */
    public void attachToActivity(Activity activity) {
        // The decor's first child is taken as the content and removed before being added here,
        // since a view may have only one parent.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Both this flag and canScroll must be true for a swipe; BaseActivity sets canScroll from
     * isSwipeBackEnabled.
     */
    public void setSwipeBackEnabled(boolean enabled) {
        swipeBackEnabled = enabled;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public void setOnCoverFragmentStateChange(FragmentHost host) {
        this.host = host;
    }

    public void addOnPreDrawListener(ViewTreeObserver.OnPreDrawListener listener) {
        getViewTreeObserver().addOnPreDrawListener(listener);
    }

    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    private View topView() {
        // Child 0 is the activity content, so with one child or none there is no fragment to
        // close.
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    /** Slides the top fragment out, then tells the host it is gone. */
    public boolean closeTopFragment() {
        final View top = topView();
        if (top == null) {
            return false;
        }
        // Slides the view a full width to the right over 200 ms before anything is removed.
        top.animate().translationX(getWidth()).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view's animator keeps its listener for later animations, so it is cleared
                // before this one can fire again.
                top.animate().setListener(null);
                // The view is removed only after the slide ends, and the host hears of it after
                // removal.
                removeView(top);
                if (host != null) {
                    host.onViewBack(top);
                }
            }
        }).start();
        // True means a close has started, not that it has finished.
        return true;
    }

    /** The stack lost a fragment: what is now on top shows in place, and the web timers follow what is covered. */
    public void onFragmentRemoved() {
        View top = topView();
        if (top != null) {
            // The new top may have been dragged part way earlier, so its offset is reset.
            top.setTranslationX(0);
        }
        if (host != null) {
            // True while any fragment still sits above the content.
            host.onTranslucencyChanged(top != null);
        }
    }

    private boolean canSwipe() {
        return swipeBackEnabled && canScroll && topView() != null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canSwipe()) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture records its start and clears any earlier drag.
                downX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // With edgeSize 72: a down at x 50 counts as edge, and a move to x 90 is 40 past
                // it, more than 36, so dragging starts; a down at x 300 counts only while
                // VpnController.pagerAtLeftEdge is set.
                boolean fromEdge = downX < edgeSize || VpnController.pagerAtLeftEdge;
                dragging = fromEdge && ev.getX() - downX > edgeSize / 2f;
                break;
        }
        // Once true, the gesture is taken from the children and its later events arrive in
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View top = topView();
        if (!dragging || top == null) {
            return super.onTouchEvent(ev);
        }
        // Clamped at 0 so a drag back past the start never moves the view left.
        float dx = Math.max(0, ev.getX() - downX);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                top.setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Example: at width 1080 a release past 360 closes the fragment; anything less
                // snaps it back in 150 ms.
                if (dx > getWidth() / 3f) {
                    closeTopFragment();
                } else {
                    top.animate().translationX(0).setDuration(150).start();
                }
                break;
        }
        // Every event of a drag is consumed, so nothing under it reacts.
        return true;
    }
}
