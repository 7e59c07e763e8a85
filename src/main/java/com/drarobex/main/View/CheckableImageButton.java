/*
 * An image button that keeps a checked flag and reports it as the platform's checked drawable
 * state, so state-list drawables can show checked and unchecked looks. setChecked and toggle
 * change the flag and refresh drawable state, which calls onCreateDrawableState to merge the
 * checked attribute.
 */
package com.drarobex.main.View;

import android.annotation.SuppressLint;
import android.widget.Checkable;

@SuppressLint("AppCompatCustomView")
public class CheckableImageButton
        extends android.widget.ImageButton
        implements Checkable {

    public static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    /**
     * Starts false and changes only through setChecked.
     */
    public boolean checked;

    public CheckableImageButton(final android.content.Context context) {
        super(context);
    }

    public CheckableImageButton(final android.content.Context context, @androidx.annotation.Nullable final android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableImageButton(final android.content.Context context, @androidx.annotation.Nullable final android.util.AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        // One extra slot is reserved so that merging CHECKED_STATE_SET fits into the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }


    @Override
    public void setChecked(final boolean checked) {
        // An unchanged value returns early, which skips a needless drawable refresh.
        if (this.checked == checked) return;
        this.checked = checked;
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
