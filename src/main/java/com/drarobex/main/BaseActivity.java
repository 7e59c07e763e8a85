/*
 * Gives each screen a main-thread Handler, made on first use, and a CoverFragmentManager, made on
 * the first getNavigator call. Once made, that manager gets the first say over Back, key and touch
 * events. It is also told of start, resume, pause, stop and destroy. Until getNavigator has run,
 * navigator stays null and every override falls straight through to FragmentActivity. Subclasses
 * override handleMessage to receive what is posted through getHandler, and onSetupDone to act once
 * the manager exists.
 */
package com.drarobex.main;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import unnamed.CoverFragmentManager;

/**
 * The app's activities: a main-thread handler whose messages reach handleMessage, and, once asked for,
 * a stack of fragments over the content (getNavigator) that receives Back, keys, touches and the lifecycle.
 */
public class BaseActivity extends FragmentActivity implements Handler.Callback {

    /** An activity that can take Back before anything else does. */
    public interface BackInterceptor {
        boolean interceptBackPress();
    }

    public boolean translucentApplied;
    private Handler handler;
    private CoverFragmentManager navigator;

    public Handler getHandler() {
        if (handler == null) {
            // Bound to the main looper whatever thread first calls this, with the activity as
            // callback, so messages reach handleMessage on the UI thread.
            handler = new Handler(Looper.getMainLooper(), this);
        }
        return handler;
    }

    /** App-wide events sent with VpnController.sendActivityMessage. */
    @Override
    public boolean handleMessage(Message msg) {
        // Returning false tells Handler the message was not consumed, so the Handler's own
        // handling still runs; subclasses override this to act on their messages.
        return false;
    }

    public CoverFragmentManager getNavigator() {
        // Built at most once; while the activity is finishing and none exists yet, the call
        // returns null, so callers must check.
        if (navigator == null && !isFinishing()) {
            navigator = new CoverFragmentManager(this);
            // The container is set up before the swipe flag is applied and before subclasses hear
            // onSetupDone.
            navigator.initContainer();
            navigator.setCanScroll(isSwipeBackEnabled());
            onSetupDone();
        }
        return navigator;
    }

    public BackInterceptor getBackInterceptor() {
        // A subclass opts in just by implementing BackInterceptor; every other activity gets null.
        return this instanceof BackInterceptor ? (BackInterceptor) this : null;
    }

    public boolean isSwipeBackEnabled() {
        return true;
    }

    public boolean isTransparentStatusBar() {
        return true;
    }

    /** Called once the fragment stack is set up. */
    public void onSetupDone() {
    }

    @Override
    public void onBackPressed() {
        // The manager gets Back first; the activity's own Back runs only if the manager did not
        // consume it or does not exist.
        if (navigator != null && navigator.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // && binds tighter than ||, so the manager is asked first and the framework dispatch runs
        // only when it declines or no manager exists.
        return navigator != null && navigator.handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return navigator != null && navigator.handleTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return navigator != null && navigator.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return navigator != null && navigator.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Lifecycle calls reach the manager after the activity's own, and only if getNavigator has
        // built it.
        if (navigator != null) {
            navigator.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (navigator != null) {
            navigator.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (navigator != null) {
            navigator.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (navigator != null) {
            navigator.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All fragments are dropped and every pending message and callback is removed, so nothing
        // queued runs against a destroyed activity.
        if (navigator != null) {
            navigator.destroyAllFragments();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
