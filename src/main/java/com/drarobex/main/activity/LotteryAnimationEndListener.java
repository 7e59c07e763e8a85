/*
 * Runs when the decelerating spin started by LotteryDrawCallback stops. It copies the statistics
 * into their views and reruns refreshCountdown. It then opens the prize dialog, whose title and
 * text depend on the activity's prizeIndex.
 */
package com.drarobex.main.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.abclvcha.main.R;

public class LotteryAnimationEndListener extends AnimatorListenerAdapter {

    public final LotteryDrawCallback callback;

    public LotteryAnimationEndListener(LotteryDrawCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // peopleCount and timeCount were stored by the draw callback before this spin started.
        callback.activity.peopleText.setText(String.valueOf(callback.activity.peopleCount));
        callback.activity.timeText.setText(String.valueOf(callback.activity.timeCount));
        callback.activity.refreshCountdown();
        int resource = 0;
        int title = R.string.lottery_get_award_title;
        // Indexes 1 to 5 choose the prize name that fills the award text; index 6 swaps in the
        // no-prize title and text.
        switch (callback.activity.prizeIndex) {
            case 1:
                resource = R.string.lottery_1;
                break;
            case 2:
                resource = R.string.lottery_2;
                break;
            case 3:
                resource = R.string.lottery_3;
                break;
            case 4:
                resource = R.string.lottery_4;
                break;
            case 5:
                resource = R.string.lottery_5;
                break;
            case 6:
                title = R.string.lottery_nothing;
                resource = R.string.lottery_6;
                break;
        }
        String content = callback.activity.getString(R.string.lottery_nothing_content);
        if (callback.activity.prizeIndex != 6) {
            content = String.format(callback.activity.getString(R.string.lottery_get_award_content), callback.activity.getString(resource));
        }
        callback.activity.showTipDialog(title, content);
    }
}
