/*
 * Builds its layout in code: a 300dp white card with 12dp corners, holding the title, the message
 * and a row of two equal-width buttons. Both buttons only dismiss until a caller sets its own
 * listener. The views are public, so callers can restyle them directly.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.abclvcha.main.R;

/** A dialog with a title, a message, and a cancel and a confirm button. */
public class ConfirmDialog extends Dialog {
    public final TextView titleView;
    public final TextView messageView;
    public final TextView cancelButton;
    public final TextView positiveButton;

    public ConfirmDialog(Context context) {
        super(context, R.style.dialog_default);
        int pad = AppUtils.dpToPx(20);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Padding is 20dp on three sides and 10dp at the bottom, where the 44dp button row already
        // gives height.
        root.setPadding(pad, pad, pad, pad / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(AppUtils.dpToPx(12));
        root.setBackground(background);
        titleView = text(context, 18, VpnController.getColor(R.color.black_color));
        messageView = text(context, 15, VpnController.getColor(R.color.black_color));
        // The message gets half the padding above and below, to space it from the title and the
        // buttons.
        messageView.setPadding(0, pad / 2, 0, pad / 2);
        cancelButton = text(context, 16, VpnController.getColor(R.color.grey_color));
        positiveButton = text(context, 16, VpnController.getColor(R.color.main_color));
        cancelButton.setText(R.string.app_cancel);
        positiveButton.setText(R.string.app_make_sure);
        // These default listeners only dismiss. setOnPositiveButtonClickListener and
        // setOnCancelButtonClickListener replace them, so a replacing listener must dismiss the
        // dialog itself if the dialog should close.
        cancelButton.setOnClickListener(v -> dismiss());
        positiveButton.setOnClickListener(v -> dismiss());
        LinearLayout buttons = new LinearLayout(context);
        // Zero width with weight 1 for each button splits the row in half.
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, AppUtils.dpToPx(44), 1));
        buttons.addView(positiveButton, new LinearLayout.LayoutParams(0, AppUtils.dpToPx(44), 1));
        root.addView(titleView);
        root.addView(messageView);
        root.addView(buttons);
        setContentView(root, new LinearLayout.LayoutParams(AppUtils.dpToPx(300), LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Sizes are in sp, TextView's default unit, and the text is centered in its view.
     */
    private static TextView text(Context context, int sp, int color) {
        TextView view = new TextView(context);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    public static ConfirmDialog create(Context context) {
        return new ConfirmDialog(context);
    }

    /** Asks the user to buy VIP time; the caller sets what confirm does. */
    public static ConfirmDialog createChargeDialog(Context context) {
        // Confirm still only dismisses until the caller sets a positive listener.
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitle(R.string.update_vip);
        dialog.setMessage(R.string.update_vip_content);
        dialog.setPositiveText(context.getString(R.string.get_vip_now));
        return dialog;
    }

    @Override
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    /**
     * Only the message's color changes; the title stays black.
     */
    public void setContentColor(int color) {
        messageView.setTextColor(color);
    }

    public void setPositiveText(String text) {
        positiveButton.setText(text);
    }

    public void setCancelText(int resId) {
        cancelButton.setText(resId);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    public void setOnPositiveButtonClickListener(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
    }

    public void setOnCancelButtonClickListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }
}
