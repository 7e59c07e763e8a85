/*
 * Runs the invite-friends screen. It shows the user's display id and the stored tips, lets the
 * user copy the id, share a text message or a rendered QR-code image, and redeem an invite code.
 * onCreate binds views and listeners and then calls requestInviteInfo, which posts a request whose
 * successful response goes to InviteCodeCallback; that callback stores the values and updates
 * tipsText. submitInviteCode posts the typed code behind a loading dialog and passes the response
 * to UserManager.handleLoginResponse along with an InviteCodeRedeemCallback, which locks the input
 * on success. Both callbacks use the public fields tipsText, inviteCodeInput and inviteCodeButton,
 * so onCreate must assign these before any request is sent.
 */
package com.drarobex.main.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import java.util.Map;

import unnamed.AppUtils;
import unnamed.ConfirmDialog;
import unnamed.FileDownloadTask;
import unnamed.LoadingDialog;
import unnamed.PrefsStore;
import unnamed.QrCodeUtils;
import unnamed.RequestParams;
import unnamed.StringDecoder;
import unnamed.UserManager;
import unnamed.VpnController;

public class DrarobexInviteFriendActivity extends BaseActivity {

    public TextView inviteIdText;

    /**
     * Serves as the fallback tips text when no tips are stored yet.
     */
    public static final String inviteCodeKey = StringDecoder.decode("","");

    public ViewGroup shareByQrButton;

    public View copyButton;

    public ViewGroup shareByLinkButton;

    public Button inviteCodeButton;

    public EditText inviteCodeInput;

    public TextView tipsText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);
        inviteIdText = this.findViewById(R.id.invite_friends_id);
        tipsText = this.findViewById(R.id.invite_friends_activity_tips);
        copyButton = findViewById(R.id.invite_friends_copy);
        shareByLinkButton = this.findViewById(R.id.invite_friends_share_by_link);
        shareByQrButton = this.findViewById(R.id.invite_friends_share_by_qr);
        LoopTitleBar titleBar = this.findViewById(R.id.invite_friends_title);
        // The title bar's right button opens the promotion manager screen.
        titleBar.setRightButton(0, R.string.promotion_manager, v->{
            startActivity(new Intent(this, DrarobexPromotionManagerActivity.class));
        });

        inviteIdText.setText(String.format(this.getString(R.string.invite_friend_my_id), UserManager.getInstance().getDisplayId()));
        // Tips cached by an earlier InviteCodeCallback show at once, and the network response
        // replaces them later.
        String tips = PrefsStore.getInstance().getString(StringDecoder.decode("",""),inviteCodeKey);
        tipsText.setText(tips);

        inviteCodeButton = this.findViewById(R.id.invite_code_button);
        inviteCodeInput = this.findViewById(R.id.invite_code_edit);
//邀请码输入框绑定listener
        TextWatcher watcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //判断按钮是否可用
                boolean buttonCanClick = inviteCodeInput.getText().toString().length() > 8;
                // Enabled only above 8 characters: a 9-character code enables the button and an
                // 8-character one keeps it disabled. The editor action below checks this same
                // state.
                inviteCodeButton.setEnabled(buttonCanClick);
            }
        };

        inviteCodeInput.addTextChangedListener(watcher);
        // event is null for soft-keyboard actions; for key events only ACTION_UP submits, so one
        // key press does not post twice. Returning false leaves the default editor handling in
        // place.
        inviteCodeInput.setOnEditorActionListener((TextView v, int actionId, KeyEvent event)-> {
            if (inviteCodeButton.isEnabled() && (event == null || event.getAction() == KeyEvent.ACTION_UP)) {
                submitInviteCode();
            }
            return false;
        });
        inviteCodeButton.setOnClickListener(v-> submitInviteCode());

        // When invite codes are not allowed, the whole code-entry group is hidden rather than just
        // disabled.
        if(!UserManager.getInstance().isInviteCodeAllowed()) {
            findViewById(R.id.invite_friends_code_group).setVisibility(View.GONE);
        }

        // One listener serves all three buttons and chooses its branch by view id.
        View.OnClickListener clickListener = (View v)-> {
            switch (v.getId()) {
                case R.id.invite_friends_copy:
                    ClipboardManager clipboardManager = getSystemService(ClipboardManager.class);
                    // Copies the display id as plain text.
                    clipboardManager.setPrimaryClip(ClipData.newPlainText(StringDecoder.decode("",""), String.valueOf(UserManager.getInstance().getDisplayId())));
                    Toast.makeText(this, this.getString(R.string.my_fragment_copy_id), Toast.LENGTH_SHORT).show();
                    break;
                case R.id.invite_friends_share_by_link:
                    // Built once and used by both dialog buttons, so the shared text and the
                    // copied text match.
                    final String shareText = UserManager.getInstance().buildShareText();
                    final ConfirmDialog dialog = ConfirmDialog.create(this);
                    dialog.setTitle(R.string.invite_friend_share_text);
                    dialog.setPositiveText(this.getString(R.string.invite_friend_share_now));
                    dialog.setMessage(shareText);
                    dialog.setContentColor(VpnController.getColor(R.color.invite_friend_dialog_content_color));
                        dialog.setCancelText(this.getString(R.string.invite_friend_copy_text));
                    // Starts an implicit intent whose action, extra key and MIME type come from
                    // decoded strings, with shareText as the extra.
                    dialog.setOnPositiveButtonClickListener(vv->{
                        Intent intent = new Intent();
                        intent.setAction(StringDecoder.decode("",""));
                        intent.putExtra(StringDecoder.decode("",""), shareText);
                        intent.setType(StringDecoder.decode("",""));
                        startActivity(intent);
                    });

                    // Unlike the positive path, this branch dismisses the dialog itself after
                    // copying.
                    dialog.setOnCancelButtonClickListener(vv->{
                        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                        clipboard.setPrimaryClip(ClipData.newPlainText(StringDecoder.decode("",""), shareText));
                        dialog.dismiss();
                        Toast.makeText(this, this.getString(R.string.invite_friend_copy_text_tips), Toast.LENGTH_SHORT).show();
                    });
                    dialog.show();
                    break;
                case R.id.invite_friends_share_by_qr:
                    ViewGroup layout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.invite_share_layout, null);
                    ImageView qr = layout.findViewById(R.id.invite_share_qr);
                    TextView inviteId = layout.findViewById(R.id.invite_share_id);
                    inviteId.setText(String.valueOf(UserManager.getInstance().getDisplayId()));
                    // The QR code is 156dp square and encodes the share title, with the launcher
                    // icon bitmap passed in.
                    qr.setImageBitmap(QrCodeUtils.createQrCode(UserManager.getInstance().getShareTitle(), AppUtils.dpToPx(156), BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)));
                    // render the share layout off-screen into a bitmap
                    layout.measure(View.MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(360), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(640), View.MeasureSpec.AT_MOST));
                    // layout() gives the view its measured size; without it getWidth and getHeight
                    // stay 0 and createBitmap throws.
                    layout.layout(0,0,layout.getMeasuredWidth(),layout.getMeasuredHeight());
                    Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    layout.draw(canvas);
                    // The last argument is the absolute value of the display id plus the share
                    // title's hash, so the same user and title always give the same value.
                    AppUtils.shareBitmap(this, bitmap, String.valueOf(
                            Math.abs(UserManager.getInstance().getDisplayId() + UserManager.getInstance().getShareTitle().hashCode())
                            ));
                    // Frees the bitmap's pixels as soon as shareBitmap returns.
                    bitmap.recycle();
                    break;
            }
        };

        copyButton.setOnClickListener(clickListener);
        shareByLinkButton.setOnClickListener(clickListener);
        shareByQrButton.setOnClickListener(clickListener);

        // Runs after all views are bound, because the response updates tipsText.
        requestInviteInfo();
    }

    /**
     * Posts an empty parameter map with a version header and hands a successful response to
     * InviteCodeCallback.
     */
    public final void requestInviteInfo() {
        String currentVersion = String.valueOf(2);
        // The version is stored as a string and defaults to "2" when nothing is saved.
        String localVersion = PrefsStore.getInstance().getString(StringDecoder.decode("",""), currentVersion);
        // a stored value below 2 is replaced by 2
        try {
            // For example, a stored "1" is rewritten to and sent as "2", while "3" is sent as it
            // is. A value that cannot be parsed is logged and still sent unchanged.
            if (Integer.parseInt(localVersion) < 2) {
                PrefsStore.getInstance().putString(StringDecoder.decode("",""), currentVersion);
                localVersion = currentVersion;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        FileDownloadTask task = new FileDownloadTask();
        task.setResultListener((request, event, response) -> {
            // Only event 5 carries a response to handle; every other event is ignored here.
            if (event != 5) {
                return;
            }
            AppUtils.handleJsonResult((String) response, new InviteCodeCallback(this));
        });
        task.setHeader(StringDecoder.decode("",""), localVersion);
        task.post(RequestParams.inviteInfoUrl(), RequestParams.build(new ArrayMap<>()));
    }

    /**
     * Posts the typed code; cancelling the loading dialog cancels the request.
     */
    public final void submitInviteCode() {
        FileDownloadTask task = new FileDownloadTask();
        LoadingDialog.show(this, this.getText(R.string.string_loading), (dialogInterface) -> task.cancel());
        Map<String, String> params = new ArrayMap<>();
        params.put(StringDecoder.decode("",""), inviteCodeInput.getText().toString());
        task.setResultListener((request, event, response)->{
            switch (event) {
                // Event 0 reports failure, and the dialog and toast are posted to the main thread.
                case 0:
                    VpnController.runOnMainThread(()-> {
                        LoadingDialog.dismiss();
                        Toast.makeText(this, this.getString(R.string.login_activity_fail), Toast.LENGTH_SHORT).show();
                    });
                    break;
                // The response goes to handleLoginResponse with an InviteCodeRedeemCallback.
                // Anything it throws is printed and kept inside the listener. Other events leave
                // the loading dialog showing until the user cancels it.
                case 5:
                    try {
                        LoadingDialog.dismiss();
                        UserManager.getInstance().handleLoginResponse((String)response, new InviteCodeRedeemCallback(this));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
            }
        });
        task.post(RequestParams.inviteCodeUrl(), RequestParams.build(params));
    }
}
