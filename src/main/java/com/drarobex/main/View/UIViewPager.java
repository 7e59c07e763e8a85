/*
 * ViewPager that, on each touch event it intercepts or handles, reports to VpnController whether a
 * drag pushes past the first or last page. ACTION_DOWN resets both flags. ACTION_MOVE sets the
 * right-edge flag when the pager cannot scroll further right and the finger moves left, and sets
 * the left-edge flag the other way round. Other actions leave the flags as they were, and the
 * pager's own touch handling is left entirely to super.
 */
package com.drarobex.main.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import unnamed.VpnController;

public class UIViewPager extends ViewPager {
    /**
     * onTouchEvent updates this on every event, so there the direction is measured against the
     * previous event; onInterceptTouchEvent updates it only on ACTION_DOWN.
     */
    public float lastTouchX;

    public UIViewPager(@NonNull Context context) {
        super(context);
    }

    public UIViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        boolean atRightEdge = false, atLeftEdge = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                VpnController.setPagerAtRightEdge(atRightEdge);
                VpnController.setPagerAtLeftEdge(atLeftEdge);
                lastTouchX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: with no page further right, lastTouchX 200 and x 150 give a delta of
                // -50, so atRightEdge is true.
                atRightEdge = !this.canScrollHorizontally(1) && x - lastTouchX < 0;
                atLeftEdge = !this.canScrollHorizontally( - 1) && x - lastTouchX > 0;
                VpnController.setPagerAtRightEdge(atRightEdge);
                VpnController.setPagerAtLeftEdge(atLeftEdge);
                break;
        }

        return super.onInterceptTouchEvent(ev);


    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        boolean atRightEdge = false, atLeftEdge = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                VpnController.setPagerAtRightEdge(atRightEdge);
                VpnController.setPagerAtLeftEdge(atLeftEdge);
                lastTouchX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                atRightEdge = !this.canScrollHorizontally(1) && x - lastTouchX < 0;
                atLeftEdge = !this.canScrollHorizontally( - 1) && x - lastTouchX > 0;
                VpnController.setPagerAtRightEdge(atRightEdge);
                VpnController.setPagerAtLeftEdge(atLeftEdge);
                break;

        }
        lastTouchX = x;
        return super.onTouchEvent(ev);
    }
}
