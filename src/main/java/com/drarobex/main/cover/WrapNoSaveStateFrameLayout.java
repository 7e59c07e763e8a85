/*
 * Wraps a view in a frame that saves and restores only its own state. None of the wrapped views'
 * state goes into, or comes out of, the activity's saved state.
 */
package com.drarobex.main.cover;

import android.content.Context;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/** A frame whose children's view state is neither saved nor restored: the fragment stack keeps its own. */
public class WrapNoSaveStateFrameLayout extends android.widget.FrameLayout {

    public WrapNoSaveStateFrameLayout(Context context) {
        super(context);
    }

    /**
     * The wrapper takes over the view's layout params object, if any, and the view fills it; the
     * view must have no parent yet, or addView throws.
     */
    public static View wrap(View view) {
        WrapNoSaveStateFrameLayout layout = new WrapNoSaveStateFrameLayout(view.getContext());
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            layout.setLayoutParams(lp);
        }
        layout.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return layout;
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Only this frame's own state is stored; children are skipped, and the restore below
        // mirrors that.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }
}
