/*
 * Reports a request outcome as a short toast on the current top activity, posted to the main
 * thread: the failure message as given, or the fixed get_success text on success.
 */
package unnamed;

import android.widget.Toast;

import com.abclvcha.main.R;

public class ToastCallback implements ResultCallback {
    private final UserManager userManager;

    public ToastCallback(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public void onFailure(int code, String message) {
        VpnController.runOnMainThread(() -> Toast.makeText(VpnController.getTopActivity(), message, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onSuccess() {
        VpnController.runOnMainThread(() -> Toast.makeText(VpnController.getTopActivity(), VpnController.getString(R.string.get_success), Toast.LENGTH_SHORT).show());
    }
}
