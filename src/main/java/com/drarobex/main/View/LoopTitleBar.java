/*
 * Builds a title bar in code inside one FrameLayout, placing each part by gravity. At the start
 * sits a back glyph that finishes the hosting activity; the title sits in the centre. At the end
 * is a group of icon and text that stays hidden until setRightButton is called. The bar is at
 * least 48dp tall, and its text colours come from VpnController.getColor with the black colour
 * resource.
 */
package com.drarobex.main.View;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.abclvcha.main.R;

import unnamed.AppUtils;
import unnamed.VpnController;

/** A screen's title bar: a back button that closes the activity, the title, and an optional right button. */
public class LoopTitleBar extends FrameLayout {
    private final TextView titleView;
    private final LinearLayout rightGroup;
    private final ImageView rightIcon;
    private final TextView rightText;

    public LoopTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converted once and used as the 12dp horizontal padding of both the back glyph and the
        // right group.
        int pad = AppUtils.dpToPx(12);
        TextView back = new TextView(context);
        // The ids let other code find the back button and the right group by findViewById.
        back.setId(R.id.title_bar_back);
        back.setText("\u2039");
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        back.setTextColor(VpnController.getColor(R.color.black_color));
        back.setGravity(Gravity.CENTER);
        back.setPadding(pad, 0, pad, 0);
        back.setOnClickListener(v -> {
            // Only an Activity context can be finished; with any other context, such as a wrapper,
            // the click does nothing.
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            }
        });
        addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTextColor(VpnController.getColor(R.color.black_color));
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        rightGroup = new LinearLayout(context);
        rightGroup.setId(R.id.title_bar_right_group);
        rightGroup.setGravity(Gravity.CENTER_VERTICAL);
        rightGroup.setPadding(pad, 0, pad, 0);
        // Hidden until setRightButton makes it visible.
        rightGroup.setVisibility(GONE);
        rightIcon = new ImageView(context);
        rightText = new TextView(context);
        rightText.setTextColor(VpnController.getColor(R.color.black_color));
        rightGroup.addView(rightIcon);
        rightGroup.addView(rightText);
        addView(rightGroup, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
        setMinimumHeight(AppUtils.dpToPx(48));
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setRightButton(int iconRes, int textRes, View.OnClickListener listener) {
        // A colour of 0 leaves the text in whatever colour it already has.
        setRightButton(iconRes, 0, textRes, listener);
    }

    /** Shows the right button: an icon and/or a text (0 for none), in the text colour given (0 for the default). */
    public void setRightButton(int iconRes, int textColor, int textRes, View.OnClickListener listener) {
        // Example: setRightButton(0, 0, someText, l) hides the icon, shows the text in its current
        // colour, attaches l and shows the group.
        rightIcon.setVisibility(iconRes == 0 ? GONE : VISIBLE);
        if (iconRes != 0) {
            rightIcon.setImageResource(iconRes);
        }
        rightText.setVisibility(textRes == 0 ? GONE : VISIBLE);
        if (textRes != 0) {
            rightText.setText(textRes);
        }
        // A colour of 0 is skipped, so a colour set by an earlier call stays, and fully
        // transparent black cannot be chosen this way.
        if (textColor != 0) {
            rightText.setTextColor(textColor);
        }
        // The listener goes on the whole group, so a tap on the icon, the text or the padding all
        // count.
        rightGroup.setOnClickListener(listener);
        rightGroup.setVisibility(VISIBLE);
    }
}
