/*
 * Reacts to the result of a background user-info request started by UserManager.fetchUserInfo. On
 * failure code 15 it posts a dialog to the main thread asking the user to sign in again, and then
 * logs the user out. On success, while VpnController.notified is set, it polls user info again
 * every five seconds until the encoded session is valid or the shared pendingRequestCode counter
 * reaches three, and then clears both.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.abclvcha.main.R;
import com.drarobex.main.activity.DrarobexLoginActivity;

public class AutoLoginCallback implements ResultCallback {
    private final UserManager userManager;

    public AutoLoginCallback(UserManager userManager) {
        this.userManager = userManager;

    }

    @Override
    public void onFailure(int code, String message) {
        if (code == 15) {
            VpnController.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ConfirmDialog dialog = ConfirmDialog.create(VpnController.getTopActivity());
                    dialog.setTitle(R.string.login_again);
                    dialog.setMessage(R.string.login_again_content);
                    dialog.setPositiveText(VpnController.getApplication().getString(R.string.app_make_sure));
                    dialog.setOnPositiveButtonClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (VpnController.getTopActivity() != null) {
                                // The top activity is read again at click time because the
                                // activity that showed the dialog may have gone.
                                VpnController.getTopActivity().startActivity(new Intent(VpnController.getTopActivity(), DrarobexLoginActivity.class));
                            }
                            dialog.dismiss();

                        }
                    });
                    dialog.show();
                    // Runs right after show, not on confirm, so the account is cleared even if the
                    // dialog stays open; logout returns early unless both token and phone are set.
                    userManager.logout();
                }
            });
        }
    }

    @Override
    public void onSuccess() {
        if (VpnController.notified) {
            // retry up to three times while the session is not yet valid
            if (userManager.isEncodedSessionValid() || VpnController.pendingRequestCode.get() >= 3) {
                VpnController.notified = false;
                // Resetting the counter to 0 lets a later notification start a fresh round: counts
                // 0, 1 and 2 each schedule one retry, so there are three retries.
                VpnController.pendingRequestCode.set(0);
            } else {
                VpnController.pendingRequestCode.incrementAndGet();
                VpnController.getMainHandler().postDelayed(() -> userManager.fetchUserInfo(), 5000);
            }

        }
    }
}
