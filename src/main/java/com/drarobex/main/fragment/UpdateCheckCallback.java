/*
 * Handles the parsed update-check response that MyFragment requests. An error shows its message as
 * a toast. An empty version field leads to a no-new-version dialog. Any other version leads to an
 * update dialog built from the response's notes, forced flag and link. Every step that touches the
 * UI is posted to the main thread.
 */
package com.drarobex.main.fragment;

import android.view.View;
import android.widget.Toast;

import com.abclvcha.main.R;

import org.json.JSONObject;

import unnamed.StringLookup;
import unnamed.AppUtils;
import unnamed.JsonCallback;
import unnamed.VpnController;
import unnamed.ConfirmDialog;

public class UpdateCheckCallback   implements JsonCallback {

    public final MyFragment fragment;

    public UpdateCheckCallback(MyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(int errorCode, String message) {
        // The toast is shown on whichever activity is on top, which may not be the fragment's.
        VpnController.runOnMainThread(() -> Toast.makeText(VpnController.getTopActivity(), message, Toast.LENGTH_SHORT).show());

    }

    @Override
    public void onSuccess(JSONObject data) {
        // A missing version field yields an empty string from optString rather than null.
        String version = data.optString(StringLookup.decode("",""));
        if (AppUtils.isBlank(version)) {
            VpnController.runOnMainThread(() -> {
                // The fragment may be detached by the time the response arrives; in that case no
                // dialog is shown.
                if (fragment.getActivity() == null) {
                    return;
                }
                ConfirmDialog confirmDialog = ConfirmDialog.create(fragment.getActivity());
                confirmDialog.setTitle(R.string.no_new_version);
                confirmDialog.setMessage(StringLookup.decode("",""));
                confirmDialog.setPositiveText(VpnController.getString(R.string.app_make_sure));
                confirmDialog.setOnPositiveButtonClickListener(view -> {
                    confirmDialog.dismiss();
                });
                confirmDialog.show();

            });

        } else {
            VpnController.runOnMainThread(() -> {// 有新版本
                final String notes = data.optString(StringLookup.decode("",""));
                // forced falls back to false when the field is absent or cannot be read as a
                // boolean.
                final boolean forced = data.optBoolean(StringLookup.decode("",""), false);
                final String link = data.optString(StringLookup.decode("",""));
                VpnController.runOnMainThread(() -> {
                    String titleString = VpnController.getResources().getString(R.string.update_title) + version;
                    // Built on the top activity, with no check that the fragment is still
                    // attached.
                    ConfirmDialog confirmDialog = ConfirmDialog.create(VpnController.getTopActivity());
                    confirmDialog.titleView.setText(titleString);
                    confirmDialog.setCancelText(VpnController.getApplication().getString(R.string.update_later));
                    confirmDialog.setPositiveText(VpnController.getApplication().getString(R.string.update_now));
                    confirmDialog.setMessage(notes);
                    confirmDialog.setCanceledOnTouchOutside(false);

                    // A forced update hides the cancel button and ignores back presses, leaving
                    // only the update button.
                    if (forced) {
                        confirmDialog.cancelButton.setVisibility(View.GONE);
                        confirmDialog.setCancelable(false);
                        confirmDialog.setPositiveText(VpnController.getApplication().getString(R.string.update_now));
                    }
                    confirmDialog.setOnCancelButtonClickListener(view1 -> {
                        confirmDialog.dismiss();
                    });
                    // The update button opens the link without dismissing the dialog, so a forced
                    // dialog stays on screen afterwards.
                    confirmDialog.setOnPositiveButtonClickListener(vv -> {
                        AppUtils.openUrl(link);
                    });
                    confirmDialog.show();
                });


            });

        }

    }
}
