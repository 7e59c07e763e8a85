/*
 * Handles the server answer to requestDraw. onError stops the wheel and shows the message.
 * onSuccess stores the points, both statistics and the prize index, then replaces the endless spin
 * with one decelerating turn sequence that ends on the prize. When that turn ends,
 * LotteryAnimationEndListener shows the result.
 */
package com.drarobex.main.activity;

import android.animation.ObjectAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import org.json.JSONObject;

import unnamed.JsonCallback;
import unnamed.StringLookup;
import unnamed.UserManager;
import unnamed.VpnController;

public class LotteryDrawCallback implements JsonCallback {


    public final DrarobexLotteryActivity activity;

    public LotteryDrawCallback(DrarobexLotteryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(int status, String message) {
        VpnController.runOnMainThread(() -> {
            activity.spinAnimator.cancel();
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onSuccess(JSONObject data) {
        UserManager.getInstance().setPoints(data.optInt(StringLookup.decode("", ""), 0));
        activity.peopleCount = data.optInt(StringLookup.decode("", ""), 0);
        activity.timeCount = data.optInt(StringLookup.decode("", ""), 0);
        // Has no explicit default, unlike the other fields; the stopping angle and the dialog both
        // depend on it.
        activity.prizeIndex = data.optInt(StringLookup.decode("", ""));
        VpnController.runOnMainThread(() -> {
            activity.countText.setText(String.valueOf(UserManager.getInstance().getDrawsAvailable()));
            // three full turns plus the offset of the drawn prize's 60-degree segment
            float angle = (7 - activity.prizeIndex) * 60 + 1080 - activity.countText.getRotation();
            // The endless spin is cancelled before a new animator replaces it, so the two never
            // drive rotateImage together.
            activity.spinAnimator.cancel();
            activity.spinAnimator = ObjectAnimator.ofFloat(activity.rotateImage, StringLookup.decode("", ""), 0, angle);
            // The duration keeps roughly one second per turn; 1380 degrees gives 3833 ms.
            activity.spinAnimator.setDuration((long) (1000 * angle / 360));
            activity.spinAnimator.setInterpolator(new DecelerateInterpolator());
            activity.spinAnimator.addListener(new LotteryAnimationEndListener(this));
            activity.spinAnimator.start();
        });
    }
}
