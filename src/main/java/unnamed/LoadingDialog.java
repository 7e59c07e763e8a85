/*
 * Keeps at most one loading dialog, held in a static field. show first dismisses any current
 * dialog, then builds in code a white rounded panel with a spinner and the text. dismiss clears
 * the field before closing, so a second call does nothing. Both are synchronized on the class.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.abclvcha.main.R;

/** The one loading dialog: a spinner and a text over the activity. Back cancels it and tells the listener. */
public class LoadingDialog {
    private static Dialog dialog;

    public static void show(Activity activity, int resId, DialogInterface.OnCancelListener listener) {
        // Resolves the string resource and hands off to the text version.
        show(activity, activity.getText(resId), listener);
    }

    public static synchronized void show(Activity activity, CharSequence text, DialogInterface.OnCancelListener listener) {
        // Runs before the activity check, so an old dialog is closed even when no new one can be
        // shown.
        dismiss();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        int pad = AppUtils.dpToPx(20);
        LinearLayout root = new LinearLayout(activity);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(AppUtils.dpToPx(12));
        root.setBackground(background);
        root.addView(new ProgressBar(activity));
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextColor(Color.BLACK);
        label.setPadding(pad, 0, 0, 0);
        root.addView(label);
        dialog = new Dialog(activity, R.style.dialog_default);
        dialog.setContentView(root);
        // Touching outside does not close it; the back key still cancels it and calls the
        // listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(listener);
        dialog.show();
    }

    public static synchronized void dismiss() {
        if (dialog != null) {
            Dialog current = dialog;
            // The field is cleared before dismissing, so even a failed close leaves no stale
            // dialog behind.
            dialog = null;
            if (current.isShowing()) {
                try {
                    current.dismiss();
                } catch (IllegalArgumentException ignored) {
                    // its activity is already gone
                }
            }
        }
    }
}
