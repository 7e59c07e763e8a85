/*
 * Shows the user's share link and offers three actions on it: copy it to the clipboard, open it
 * through an intent, or draw it as a QR code into an image that is then shared. The link is the
 * share base URL plus the display id, built once in onCreate and captured by a single click
 * listener. The listener picks the action from the id of the clicked view, and the title bar's
 * right button reuses it to open promotion management.
 */
package com.drarobex.main.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import unnamed.AppUtils;
import unnamed.QrCodeUtils;
import unnamed.RequestParams;
import unnamed.StringLookup;
import unnamed.UserManager;

public class DrarobexPromotionActivity extends BaseActivity {

    public TextView promotionText;
    public LoopTitleBar titleBar;
    public View copyButton;
    public View downloadButton;
    public View saveQrButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once and captured by the listener, so every action uses the link as it was when
        // the screen was created.
        String shareUrl = RequestParams.getShareBaseUrl() + UserManager.getInstance().getDisplayId();
        setContentView(R.layout.activity_promotion);
        titleBar = findViewById(R.id.promotion_title_bar);
        copyButton = findViewById(R.id.promotion_copy);
        downloadButton = findViewById(R.id.promotion_download);
        saveQrButton = findViewById(R.id.problem_save_qr);
        promotionText = findViewById(R.id.promotion_text);
        promotionText.setText(RequestParams.getShareBaseUrl() + UserManager.getInstance().getDisplayId());
        // One listener serves every button; the view id picks the action, and the title bar's
        // right group arrives here through setRightButton.
        View.OnClickListener clickListener = v -> {
            switch (v.getId()) {
                case R.id.promotion_copy:
                    ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                    ClipData clip = ClipData.newPlainText(StringLookup.decode("", ""), shareUrl);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(DrarobexPromotionActivity.this, getString(R.string.promotion_copy_toast), Toast.LENGTH_SHORT).show();
                    break;
                case R.id.promotion_download:
                    Uri uri = Uri.parse(shareUrl);
                    Intent intent = new Intent(StringLookup.decode("", ""), uri);
                    startActivity(intent);
                    break;
                case R.id.problem_save_qr:
                    // The share card is inflated without a parent and is never attached, so it
                    // must be measured, laid out and drawn by hand before its pixels exist.
                    ViewGroup shareLayout = (ViewGroup) LayoutInflater.from(DrarobexPromotionActivity.this).inflate(R.layout.invite_share_layout, null);
                    ImageView imageView = shareLayout.findViewById(R.id.invite_share_qr);
                    shareLayout.findViewById(R.id.invite_people_group).setVisibility(View.GONE);
                    ((TextView) shareLayout.findViewById(R.id.invite_share_id)).setText(String.valueOf(UserManager.getInstance().getDisplayId()));
                    // The QR code is 156 dp wide and has the launcher icon passed in along with
                    // it.
                    imageView.setImageBitmap(QrCodeUtils.createQrCode(shareUrl, AppUtils.dpToPx(156),
                            BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)));
                    // Constrained to at most 360 by 640 dp; layout then uses the measured size so
                    // getWidth and getHeight are set before the bitmap is created.
                    shareLayout.measure(
                            View.MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(360), View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(640), View.MeasureSpec.AT_MOST));
                    shareLayout.layout(0, 0, shareLayout.getMeasuredWidth(), shareLayout.getMeasuredHeight());
                    Bitmap shareBitmap = Bitmap.createBitmap(shareLayout.getWidth(), shareLayout.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(shareBitmap);
                    shareLayout.draw(canvas);
                    // The name comes from the absolute value of the display id plus the link's
                    // hash, so the same user and link give the same name every time.
                    AppUtils.shareBitmap(this, shareBitmap,
                            String.valueOf(Math.abs(UserManager.getInstance().getDisplayId() + shareUrl.hashCode())));
                    // The bitmap is recycled right after shareBitmap returns, so shareBitmap must
                    // be done with its pixels by then.
                    shareBitmap.recycle();
                    break;
                case R.id.title_bar_right_group:
                    startActivity(new Intent(DrarobexPromotionActivity.this, DrarobexPromotionManagerActivity.class));
                    break;
            }
        };
        titleBar.setRightButton(R.drawable.promotion_manager, 0, clickListener);
        copyButton.setOnClickListener(clickListener);
        downloadButton.setOnClickListener(clickListener);
        saveQrButton.setOnClickListener(clickListener);
    }
}
