/*
 * Shows a QR code built from the user's share title, four social-network buttons and a button that
 * saves the invite QR code. One click listener serves all five views and picks the action by view
 * id. Saving runs on a background executor and reports back with a toast on the main thread.
 */
package com.drarobex.main.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.VpnController;
import unnamed.AppUtils;
import unnamed.Background;
import unnamed.QrCodeUtils;
import unnamed.StringLookup;
import unnamed.UserManager;

public class DrarobexLossPreventionActivity extends BaseActivity {
    /**
     * Target links for the four social buttons, decoded once when the class is loaded.
     */
    public static String facebookLink = StringLookup.decode("", "");
    public static String instagramLink = StringLookup.decode("", "");
    public static String twitterLink = StringLookup.decode("", "");
    public static String telegramLink = StringLookup.decode("", "");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loss_prevention);

        ImageView lossPreventionQr = findViewById(R.id.loss_prevention_qr);
        // The code is generated at 156dp converted to pixels, with the launcher icon passed in for
        // the image.
        lossPreventionQr.setImageBitmap(QrCodeUtils.createQrCode(
                UserManager.getInstance().getShareTitle(),
                AppUtils.dpToPx(156),
                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)));

        View.OnClickListener listener = (e) -> {
            switch (e.getId()) {
                case R.id.telegram_view:
                    // Telegram is opened with null as the third argument, unlike the other three
                    // networks.
                    AppUtils.openLink(this, telegramLink, null);
                    break;
                case R.id.facebook_view:
                    AppUtils.openLink(this, facebookLink, StringLookup.decode("", ""));
                    break;
                case R.id.twitter_view:
                    AppUtils.openLink(this, twitterLink, StringLookup.decode("", ""));
                    break;
                case R.id.instagram_view:
                    AppUtils.openLink(this, instagramLink, StringLookup.decode("", ""));
                    break;
                case R.id.loss_prevention_save:
                    // The save work runs off the main thread; only the toast is switched back,
                    // since UI calls belong on the main thread.
                    Background.getExecutor().execute(() -> {
                        AppUtils.shareInviteQrCode();

                        VpnController.runOnMainThread(() -> {
                            Toast.makeText(this, getString(R.string.loss_prevention_save_qr), Toast.LENGTH_SHORT).show();
                        });
                    });
                    break;
            }
        };

        findViewById(R.id.facebook_view).setOnClickListener(listener);
        findViewById(R.id.instagram_view).setOnClickListener(listener);
        findViewById(R.id.twitter_view).setOnClickListener(listener);
        findViewById(R.id.telegram_view).setOnClickListener(listener);
        findViewById(R.id.loss_prevention_save).setOnClickListener(listener);
    }
}
