/*
 * Receives events from the history request. A failure event marks the activity as failed and
 * redraws. A response event passes the text to AppUtils.handleJsonResult with a ResponseCallback.
 * The refresh flag records whether the request opened the loading dialog, so only those requests
 * dismiss it.
 */
package com.drarobex.main.activity;

import unnamed.AbstractHttpRequest;
import unnamed.AppUtils;
import unnamed.LoadingDialog;
import unnamed.TaskListener;
import unnamed.VpnController;

    public class LoadCallback implements TaskListener {
        public final DrarobexWithdrawHistoryActivity activity;
        public final boolean refresh;

        public LoadCallback(DrarobexWithdrawHistoryActivity activity, boolean refresh) {
            this.activity = activity;
            this.refresh = refresh;
        }

        // 0: request failed, 5: response body received
        @Override
        public void onEvent(AbstractHttpRequest request, int event, Object response) {
            switch (event) {
                case 0:
                    // Clearing loading lets scrolling and retries issue new requests.
                    this.activity.loading = false;
                    this.activity.loadFailed = true;
                    if (this.refresh) {
                        LoadingDialog.dismiss();
                    }
                    // View changes are posted to the main thread through VpnController.
                    VpnController.runOnMainThread(new Runnable() {
                        public void run() {
                            // Passing false keeps the current adapter and flags its error. With an
                            // empty list, the retry label is shown instead.
                            DrarobexWithdrawHistoryActivity.showRecordsOf(LoadCallback.this.activity, false);
                        }
                    });
                    return;
                case 5:
                    if (this.refresh) {
                        LoadingDialog.dismiss();
                    }
                    AppUtils.handleJsonResult((String) response, new ResponseCallback(this));
                    return;
                // Any other event code is ignored.
                default:
                    return;
            }
        }

    }
