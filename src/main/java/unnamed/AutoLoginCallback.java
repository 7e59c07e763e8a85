package unnamed;

import android.content.Intent;
import android.view.View;

import com.abclvcha.main.R;
import com.drarobex.main.activity.DrarobexLoginActivity;

public class AutoLoginCallback implements ResultCallback2 {
    private final UserManager userManager;

    public AutoLoginCallback(UserManager userManager) {
        this.userManager = userManager;

    }

    @Override
    public void onFailure(int code, String message) {
        if (code == 15) {
            AppContext.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ConfirmDialog dialog = ConfirmDialog.newInstance(AppContext.getTopActivity());
                    dialog.setTitle(R.string.login_again);
                    dialog.setMessageRes(R.string.login_again_content);
                    dialog.setPositiveText(AppContext.getApplication().getString(R.string.app_make_sure));
                    dialog.setOnPositiveButtonClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (AppContext.getTopActivity() != null) {
                                AppContext.getTopActivity().startActivity(new Intent(AppContext.getTopActivity(), DrarobexLoginActivity.class));
                            }
                            dialog.dismiss();

                        }
                    });
                    dialog.show();
                    userManager.logout();
                }
            });
        }
    }

    @Override
    public void onSuccess() {
        if (AppContext.notified) {
            // retry up to three times while the session is not yet valid
            if (userManager.isEncodedSessionValid() || AppContext.pendingRequestCode.get() >= 3) {
                AppContext.notified = false;
                AppContext.pendingRequestCode.set(0);
            } else {
                AppContext.pendingRequestCode.incrementAndGet();
                AppContext.getMainHandler().postDelayed(() -> userManager.fetchUserInfo(), 5000);
            }

        }
    }
}
