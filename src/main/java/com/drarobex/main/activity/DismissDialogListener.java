/*
 * A click listener that only dismisses the ConfirmDialog it was built with; onClick ignores both
 * the clicked view and the stored activity.
 */
package com.drarobex.main.activity;

import android.view.View;

import unnamed.ConfirmDialog;

public class DismissDialogListener implements View.OnClickListener {
    public final DrarobexChangeModelActivity activity;
    public final ConfirmDialog dialog;

    public DismissDialogListener(DrarobexChangeModelActivity activity, ConfirmDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
