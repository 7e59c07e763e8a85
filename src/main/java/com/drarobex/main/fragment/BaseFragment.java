package com.drarobex.main.fragment;

import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import unnamed.CoverFragmentManager;

/** The app's fragments: event and Back hooks, and what a CoverFragmentManager asks of the fragments it stacks. */
public class BaseFragment extends Fragment {
    private CoverFragmentManager manager;
    private boolean finishing;

    /** App-wide events, passed on by the activity. */
    public boolean handleMessage(Message msg) {
        return false;
    }

    /** True when the fragment took Back. */
    public boolean onBackPressed() {
        return false;
    }

    /** Back, when the fragment is a page of the activity's pager. */
    public boolean handleBackPressed() {
        return onBackPressed();
    }

    public boolean canHandleBack() {
        return false;
    }

    /** Leaves this fragment: off its stack, or the activity closes. */
    public void close() {
        if (manager != null) {
            manager.popOrRemoveFragment(this);
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public void attachManager(CoverFragmentManager manager) {
        this.manager = manager;
    }

    public void setFinishing(boolean finishing) {
        this.finishing = finishing;
    }

    public boolean isFinishing() {
        return finishing;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean isSwipeBackEnabled() {
        return true;
    }

    /** Covers what is below it entirely. */
    public boolean isOpaque() {
        return true;
    }

    /** Its view may be dropped while it is covered. */
    public boolean isReleasable() {
        return false;
    }

    /** The enter animation, 0 for the default. */
    public int getEnterAnimation(boolean enter) {
        return 0;
    }

    public boolean isLightStatusBar() {
        return true;
    }
}
