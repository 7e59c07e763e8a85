/*
 * Runs the lottery screen, where a wheel image spins while a draw request is in flight and then
 * settles on the prize the server returns. Tapping the start image starts an endless linear spin
 * and calls requestDraw. LotteryDrawCallback replaces that spin with a decelerating one, and
 * LotteryAnimationEndListener then refreshes the counters and opens showTipDialog.
 * loadLotteryCount feeds LotteryDataCallback, which updates the draw count and the two statistics.
 * When a free draw is pending and points are zero, refreshCountdown shows a minute and second
 * countdown in countText.
 */
package com.drarobex.main.activity;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.ArrayMap;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.AppUtils;
import unnamed.FileDownloadTask;
import unnamed.RequestParams;
import unnamed.StringLookup;
import unnamed.UserManager;
import unnamed.VpnController;

public class DrarobexLotteryActivity extends BaseActivity {

	/**
	 * Kept so that a new countdown, or onDestroy, can cancel the running one.
	 */
	public CountDownTimer countDownTimer;
	/**
	 * Lets onTick request a layout only on its first tick after each restart rather than every 500
	 * ms.
	 */
	public boolean countdownLayoutDone = false;
	public ImageView rotateImage;
	public TextView countText;
	public TextView showText;
	public TextView peopleText;
	public TextView timeText;
	public Button registerButton;
	public Button chargeButton;
	/**
	 * The current spin: replaced by each new start, by the retry button and by
	 * LotteryDrawCallback's settling spin, and its running state blocks repeated taps.
	 */
	public ObjectAnimator spinAnimator;
	public ImageView startImage;
	/**
	 * Written by LotteryDataCallback and LotteryDrawCallback outside the posted runnables, and
	 * read later by those runnables and by LotteryAnimationEndListener.
	 */
	public volatile int peopleCount = 0;
	public volatile int timeCount = 0;
	/**
	 * Set by LotteryDrawCallback; drives both the stopping angle and the prize text in
	 * LotteryAnimationEndListener.
	 */
	public int prizeIndex = 1;


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		loadLotteryCount();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lottery);
		countText = findViewById(R.id.lottery_count);
		startImage = findViewById(R.id.lottery_start);
		showText = findViewById(R.id.lottery_show);
		peopleText = findViewById(R.id.lottery_people);
		timeText = findViewById(R.id.lottery_time);
		rotateImage = findViewById(R.id.lottery_rotate);
		registerButton = findViewById(R.id.lottery_register_button);
		chargeButton = findViewById(R.id.lottery_charge_button);
		// Registration counts as done once a phone is bound, so the button is disabled and
		// relabelled.
		if (UserManager.getInstance().hasPhoneBound()) {
			registerButton.setEnabled(false);
			registerButton.setText(R.string.app_completed);
		} else {
			registerButton.setEnabled(true);
			registerButton.setText(R.string.app_go_register);
		}
		countText.setText(String.valueOf(UserManager.getInstance().getPoints()));
		// Both buttons use request code 1 so that returning from either screen goes through
		// onActivityResult and reloads the count.
		registerButton.setOnClickListener(v -> startActivityForResult(new Intent(this, DrarobexLoginActivity.class)
				.putExtra(StringLookup.decode("", ""), 2), 1));
		chargeButton.setOnClickListener(v -> startActivityForResult(new Intent(this, DrarobexChargeActivity.class), 1));
		startImage.setOnClickListener(v -> {
			// Ignoring taps while spinning keeps it to one draw request per spin.
			if (spinAnimator != null && spinAnimator.isRunning()) {
				return;
			}
			if (UserManager.getInstance().getDrawsAvailable() < 1) {
				showTipDialog(R.string.lottery_later, getString(R.string.lottery_later_content));
				return;
			}
			// One full turn per 1000 ms, repeated without end, until the draw answer or a failure
			// cancels it.
			spinAnimator = ObjectAnimator.ofFloat(rotateImage, StringLookup.decode("", ""), 0, 360);
			spinAnimator.setRepeatCount(ObjectAnimator.INFINITE);
			spinAnimator.setDuration(1000);
			spinAnimator.setInterpolator(new LinearInterpolator());
			spinAnimator.start();
			requestDraw();
		});
		// Shows the countdown or the count from cached UserManager values first; the network
		// reload then overwrites the numbers.
		refreshCountdown();
		loadLotteryCount();
	}

	/**
	 * Disables the register button if a phone was bound since onCreate, then asks the server for
	 * the lottery data.
	 */
	public final void loadLotteryCount() {
		if (UserManager.getInstance().hasPhoneBound() && registerButton.isEnabled()) {
			registerButton.setEnabled(false);
			registerButton.setText(R.string.app_completed);
		}
		FileDownloadTask downloadTask = new FileDownloadTask();
		downloadTask.setCallback((request, event, body) -> {
			// Event 0 only shows a toast and event 5 parses the body; other events are ignored.
			switch (event) {
				case 0:
					VpnController.runOnMainThread(() ->
							Toast.makeText(this, getString(R.string.get_lottery_count_fail), Toast.LENGTH_SHORT).show());
					break;
				case 5:
					try {
						// A parse failure is printed and leaves the screen as it was.
						AppUtils.handleJsonResult((String) body, new LotteryDataCallback(this));
					} catch (Throwable throwable) {
						throwable.printStackTrace();
					}
					break;
			}
		});
		downloadTask.request(RequestParams.getLotteryCountUrl(), RequestParams.sign(new ArrayMap<String, String>()));
	}

	/**
	 * Both failure paths cancel the spin, otherwise the wheel would keep turning with no answer
	 * coming.
	 */
	public final void requestDraw() {
		FileDownloadTask downloadTask = new FileDownloadTask();
		downloadTask.setCallback((request, event, body) -> {
			switch (event) {
				case 0:
					VpnController.runOnMainThread(() -> {
						Toast.makeText(this, getString(R.string.login_activity_fail), Toast.LENGTH_SHORT).show();
						spinAnimator.cancel();
					});
					break;
				case 5:
					try {
						// The same body is passed to handleLoginResponse first, then parsed for
						// the draw result.
						UserManager.getInstance().handleLoginResponse((String) body, null);
						AppUtils.handleJsonResult((String) body, new LotteryDrawCallback(this));
					} catch (Throwable throwable) {
						throwable.printStackTrace();
						VpnController.runOnMainThread(() -> {
							Toast.makeText(this, getString(R.string.login_activity_fail), Toast.LENGTH_SHORT).show();
							spinAnimator.cancel();
						});
					}
					break;
			}
		});
		downloadTask.request(RequestParams.getLotteryDrawUrl(), RequestParams.sign(new ArrayMap<String, String>()));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops pending ticks from writing into views after the activity is gone.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}

	/**
	 * Chooses between the free-draw countdown and the plain draw count.
	 */
	public final void refreshCountdown() {
		long nextFreeDrawRemaining = UserManager.getInstance().getNextFreeDrawRemaining();
		// The countdown is only shown when more than one second remains and points are zero; 800
		// ms remaining shows the draw count instead.
		if (nextFreeDrawRemaining > 1000L && UserManager.getInstance().getPoints() == 0) {
			showText.setText(R.string.lottery_countdown);
			// Minutes and seconds come from the remaining milliseconds; 125000 ms gives 2 and
			// (125000 % 60000) / 1000 = 5.
			String countdownText = String.format(StringLookup.decode("", ""), nextFreeDrawRemaining / 60 / 1000)
					+ StringLookup.decode("", "")
					+ String.format(StringLookup.decode("", ""), (nextFreeDrawRemaining % (60 * 1000)) / 1000);
			countText.setText(countdownText);
			countText.requestLayout();
			// Cancelling first keeps two timers from writing into countText at once.
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			countdownLayoutDone = false;
			// Ticks every 500 ms so the seconds shown change at least once a second.
			countDownTimer = new CountDownTimer(UserManager.getInstance().getNextFreeDrawRemaining(), 500) {
				@Override
				public void onTick(long millisUntilFinished) {
					long minutes = millisUntilFinished / 1000 / 60;
					long seconds = (millisUntilFinished % (60 * 1000)) / 1000;
					String suffix = String.format(StringLookup.decode("", ""), minutes)
							+ StringLookup.decode("", "")
							+ String.format(StringLookup.decode("", ""), seconds);
					countText.setText(suffix);
					if (!countdownLayoutDone) {
						countText.requestLayout();
						countdownLayoutDone = true;
					}
				}

				@Override
				public void onFinish() {
					// When the wait ends, the label switches back and the count shows one draw.
					showText.setText(R.string.lottery_num);
					countText.setText(String.valueOf(1));
					countText.requestLayout();
				}
			};
			countDownTimer.start();
		} else {
			showText.setText(R.string.lottery_num);
			countText.setText(String.valueOf(UserManager.getInstance().getDrawsAvailable()));
		}
	}

	/**
	 * Builds the result or tip dialog: button1 opens inviting friends and button2 opens charging.
	 * button3 either closes the dialog or starts another draw.
	 */
	public final void showTipDialog(int titleId, String text) {
		Dialog dialog = new Dialog(this, R.style.dialog_default);
		dialog.setContentView(R.layout.lottery_dialog_layout);
		TextView title = dialog.findViewById(R.id.lottery_dialog_title);
		TextView content = dialog.findViewById(R.id.lottery_dialog_content);
		TextView button1 = dialog.findViewById(R.id.lottery_dialog_button1);
		TextView button2 = dialog.findViewById(R.id.lottery_dialog_button2);
		TextView button3 = dialog.findViewById(R.id.lottery_dialog_button3);
		title.setText(titleId);
		content.setText(text);
		button1.setOnClickListener(v -> startActivity(new Intent(this, DrarobexInviteFriendActivity.class)));
		button2.setOnClickListener(v -> startActivity(new Intent(this, DrarobexChargeActivity.class)));
		// With no draws left, button3 is relabelled and only closes; otherwise it cancels any spin
		// and starts a new spin and draw, as the start image does.
		if (UserManager.getInstance().getDrawsAvailable() <= 0) {
			button3.setText(R.string.lottery_dialog_4);
			button3.setOnClickListener(v -> dialog.dismiss());
		} else {
			button3.setOnClickListener(v -> {
				dialog.dismiss();
				if (spinAnimator != null) {
					spinAnimator.cancel();
				}
				spinAnimator = ObjectAnimator.ofFloat(rotateImage, StringLookup.decode("", ""), 0, 360);
				spinAnimator.setRepeatCount(ObjectAnimator.INFINITE);
				spinAnimator.setDuration(1000);
				spinAnimator.setInterpolator(new LinearInterpolator());
				spinAnimator.start();
				requestDraw();
			});
		}
		// A Throwable from show is printed instead of ending the activity.
		try {
			dialog.show();
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

}
