/*
 * A DialogFragment set up through Builder, which fills the fields of one dialog instance and hands
 * it out from build. onCreateDialog stacks two DatePickers bounded by min and max, preset to the
 * clamped start and end, with a confirm label below. On confirm the two days become a range from
 * the first millisecond of the earlier day to the last of the later one. That range goes to the
 * callback only for DATE_RANGE, and the dialog closes either way.
 */
package com.drarobex.main.dataPickup.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.abclvcha.main.R;

import java.util.Calendar;

import unnamed.AppUtils;
import unnamed.DateSelectListener;
import unnamed.DateType;
import unnamed.VpnController;

/** Picks a range of days with two date scrollers, within the bounds the builder sets. */
public class DateScrollerDialog extends DialogFragment {
    private DateType type = DateType.DATE_RANGE;
    private long minMillis;
    /**
     * Without setMaxMilliseconds the upper bound is open; the lower defaults to 0.
     */
    private long maxMillis = Long.MAX_VALUE;
    /**
     * Both ends default to the moment the dialog object was created.
     */
    private long startMillis = System.currentTimeMillis();
    private long endMillis = System.currentTimeMillis();
    private DateSelectListener callback;

    public static class Builder {
        /**
         * One dialog per builder: build returns the same object each time, so setters called after
         * build still change it.
         */
        private final DateScrollerDialog dialog = new DateScrollerDialog();

        public Builder setType(DateType type) {
            dialog.type = type;
            return this;
        }

        public Builder setMinMilliseconds(long millis) {
            dialog.minMillis = millis;
            return this;
        }

        public Builder setMaxMilliseconds(long millis) {
            dialog.maxMillis = millis;
            return this;
        }

        public Builder setSelectedRange(long start, long end) {
            dialog.startMillis = start;
            dialog.endMillis = end;
            return this;
        }

        public Builder setCallback(DateSelectListener callback) {
            dialog.callback = callback;
            return this;
        }

        public DateScrollerDialog build() {
            return dialog;
        }
    }

    private DatePicker picker(long millis) {
        DatePicker picker = new DatePicker(requireContext());
        picker.setMinDate(minMillis);
        picker.setMaxDate(maxMillis);
        Calendar c = Calendar.getInstance();
        // Clamped into the bounds so updateDate never asks for a day outside them; a time below
        // min shows the min day.
        c.setTimeInMillis(Math.max(minMillis, Math.min(maxMillis, millis)));
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        return picker;
    }

    private static long dayStart(DatePicker picker) {
        Calendar c = Calendar.getInstance();
        // clear zeroes every field first, so the result is local midnight of the picked day.
        c.clear();
        c.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return c.getTimeInMillis();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), R.style.dialog_default);
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(VpnController.getColor(R.color.white_color));
        final DatePicker start = picker(startMillis);
        final DatePicker end = picker(endMillis);
        root.addView(start);
        TextView to = new TextView(requireContext());
        to.setText(R.string.to);
        to.setGravity(Gravity.CENTER);
        root.addView(to);
        root.addView(end);
        TextView confirm = new TextView(requireContext());
        confirm.setText(R.string.app_make_sure);
        confirm.setGravity(Gravity.CENTER);
        confirm.setMinHeight(AppUtils.dpToPx(48));
        confirm.setTextColor(VpnController.getColor(R.color.main_color));
        confirm.setOnClickListener(v -> {
            long first = dayStart(start);
            long last = dayStart(end);
            // If the end picker shows an earlier day than the start picker, the two are swapped.
            long from = Math.min(first, last);
            // 86400000 ms is one day, so a later day starting at T gives T + 86399999, its last
            // millisecond.
            long until = Math.max(first, last) + 86400000L - 1;
            // Other types produce no callback.
            if (callback != null && type == DateType.DATE_RANGE) {
                callback.onDateSelected(this, from, until);
            }
            // Dismissed even when no callback runs.
            dismiss();
        });
        root.addView(confirm);
        dialog.setContentView(root);
        return dialog;
    }
}
