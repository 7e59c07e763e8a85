/*
 * Hosts a NestedScrollWebView in a fragment, with an optional title bar that holds an editable
 * address field and a popup menu. onCreateView reads showTitleBar from the hosting
 * DrarobexWebActivity, wires the bar through initTitleBar when it is set, loads url and logs an
 * analytics event. Each popup registers its own VpnStateReceiver with LocalBroadcastManager and
 * unregisters it on dismiss. Download progress arrives as message 1002 in handleMessage and is
 * written into the dialog's two text views. onDestroy releases the wrapper view and then tears
 * down the inner web view.
 */
package com.drarobex.main.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.abclvcha.main.R;
import com.drarobex.main.LchaService;
import com.drarobex.main.DrarobexWebActivity;
import com.drarobex.main.View.CustomWebView;
import com.drarobex.main.View.NestedScrollWebView;
import com.drarobex.main.activity.DrarobexChangeModelActivity;

import unnamed.AppUtils;
import unnamed.DebugLog;
import unnamed.DownloadRecord;
import unnamed.NodeSelector;
import unnamed.RegionIds;
import unnamed.StringLookup;
import unnamed.VpnController;

public class WebFragment extends BaseFragment {
    
    /**
     * The starting address, possibly with its host rewritten by the constructor. onCreateView
     * loads it and initTitleBar shows it in the address field.
     */
    public String url;
    /**
     * Copied from the hosting activity in onCreateView. It decides whether initTitleBar runs and
     * whether page events write into urlEdit.
     */
    public boolean showTitleBar = false;
    public View titleBar;
    
    /**
     * Assigned only inside initTitleBar, so it stays null when the title bar is hidden.
     */
    public EditText urlEdit;
    public View urlCloseButton;
    
    /**
     * handleMessage updates the two text views only while this dialog is showing. statusText and
     * detailText must be assigned before such a message arrives, because updateDownloadStatus
     * writes to both.
     */
    public Dialog dialog;
    public TextView statusText;
    public TextView detailText;
    
    public WebFragment(String url) {
        // In this region the page host is swapped for another one
        if (NodeSelector.getInstance().getCurrentRegion() == RegionIds.REDIRECTED) {
            // A blank URL skips the rewrite and is stored unchanged.
            if (!AppUtils.isBlank(url)) {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    // Only an exact host match triggers the rewrite. replaceFirst treats its first
                    // argument as a regular expression and replaces only the first match anywhere
                    // in the string.
                    if (StringLookup.decode("", "").equals(uri.getHost())) {
                        url = url.replaceFirst(StringLookup.decode("", ""), StringLookup.decode("", ""));
                    }
                }
            }
        }
        this.url = url;
    }
    
    /**
     * Assigned in onCreateView. The title-bar listeners and onBackPressed dereference it.
     */
    public NestedScrollWebView webView;
    
    /**
     * Called from onCreateView only when showTitleBar is true, after webView has been assigned. It
     * wires the popup menu, the address field and the back button.
     */
    public final void initTitleBar(ViewGroup view) {
        view.findViewById(R.id.web_title_right).setOnClickListener(v -> {
            // A fresh layout is inflated on each click, so every popup gets its own button state
            // and its own receiver.
            ViewGroup popUpLayout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.web_title_popup_layout, null);
            
            ViewGroup vpnButton = popUpLayout.findViewById(R.id.web_title_start_vpn_button);
            // The starting look is set without animation. Later changes are animated by
            // VpnStateReceiver using the same 18 dp offset.
            if (VpnController.isVpnActive()) {
                vpnButton.setBackgroundResource(R.drawable.pop_up_connect_background);
                vpnButton.findViewById(R.id.web_title_start_vpn_img).setTranslationX(AppUtils.dpToPx(18));
            } else {
                vpnButton.setBackgroundResource(R.drawable.pop_up_not_connect_background);
                vpnButton.findViewById(R.id.web_title_start_vpn_img).setTranslationX(0);
            }
            
            BroadcastReceiver vpnStateReceiver = new VpnStateReceiver(this, vpnButton);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(vpnStateReceiver, new IntentFilter(StringLookup.decode("", "")));
            
            // Mode values 1, 2 and 3 select the speed, safe and app labels. Any other value keeps
            // the speed label set as the default.
            int mode = R.string.change_model_activity_speed_model;
            switch (NodeSelector.getInstance().getMode()) {
                case 1:
                    mode = R.string.change_model_activity_speed_model;
                    break;
                case 2:
                    mode = R.string.change_model_activity_safe_model;
                    break;
                case 3:
                    mode = R.string.change_model_activity_app_model;
                    break;
            }
            
            // The format receives the mode label and an auto or manual label (auto when the
            // selected region is 0). A decoded separator and the current region name are then
            // appended.
            String text = String.format(VpnController.getString(R.string.main_fragment_mode),
                    VpnController.getString(mode),
                    VpnController.getString(NodeSelector.getInstance().getSelectedRegion() == 0 ? R.string.region_select_auto : R.string.region_select_not_auto)
            );
            text += StringLookup.decode("", "");
            text += NodeSelector.getInstance().getCurrentRegionName();
            
            TextView changeNodeHint = popUpLayout.findViewById(R.id.web_title_node_hit);
            changeNodeHint.setText(text);
            
            // Passing true makes the popup focusable.
            PopupWindow popupWindow = new PopupWindow(popUpLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            
            popUpLayout.findViewById(R.id.web_title_change_node_group).setOnClickListener(v2 -> {
                startActivity(new Intent(getActivity(), DrarobexChangeModelActivity.class));
                popupWindow.dismiss();
            });
            
            popUpLayout.findViewById(R.id.web_title_add_to_favorite).setOnClickListener(v2 -> {
                // The favorite dialog receives the current page title and URL. Its callback sets
                // VpnController.pendingStart to true.
                VpnController.showFavoriteDialog(webView.getWebView().getTitle(), webView.getWebView().getUrl(), () -> VpnController.pendingStart = true);
                popupWindow.dismiss();
            });
            
            popUpLayout.findViewById(R.id.web_title_start_vpn_group).setOnClickListener(v2 -> {
                // The popup stays open after this click; the button's look changes only when
                // VpnStateReceiver receives the broadcast.
                VpnController.connectWithAccountCheck(getActivity());
            });
            
            popupWindow.setBackgroundDrawable(VpnController.getResources().getDrawable(R.drawable.rounded_rectangle_10r_white));
            popupWindow.setElevation(AppUtils.dpToPx(15));
            
            // Unregistering here pairs with the registration made when this popup was built, so
            // receivers do not pile up across repeated clicks.
            popupWindow.setOnDismissListener(() -> LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(vpnStateReceiver));
            
            popupWindow.setContentView(popUpLayout);
            // Shown below the menu button, shifted 200 px right and 5 dp up.
            popupWindow.showAsDropDown(v, 200, -AppUtils.dpToPx(5));
        });
        
        urlEdit = view.findViewById(R.id.web_title_edit);
        urlCloseButton = view.findViewById(R.id.web_title_url_close);
        // The clear button only empties the field; the loaded page is unchanged.
        urlCloseButton.setOnClickListener(v1 -> urlEdit.setText(""));
        
        urlEdit.setText(url);
        view.findViewById(R.id.web_title_back).setOnClickListener(v -> close());
        
        view.findViewById(R.id.web_title_edit_group).setOnClickListener(v -> urlEdit.requestFocus());
        // Focus switches the field between two layouts. Editing is left-aligned with 48 dp right
        // padding for the clear button and shows the keyboard. Display mode is centered with 5 dp
        // padding.
        urlEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                urlCloseButton.setVisibility(View.VISIBLE);
                urlEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                urlEdit.setPadding(AppUtils.dpToPx(15), 0, AppUtils.dpToPx(48), 0);
                InputMethodManager inputMethodManager = getContext().getSystemService(InputMethodManager.class);
                inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            } else {
                urlCloseButton.setVisibility(View.GONE);
                // Losing focus replaces any typed but unsubmitted text with the page's original
                // URL, when the web view exists.
                if (webView != null) {
                    if (webView.getWebView() != null) {
                        urlEdit.setText(webView.getWebView().getOriginalUrl());
                    }
                }
                urlEdit.setGravity(Gravity.CENTER);
                urlEdit.setPadding(AppUtils.dpToPx(15), 0, AppUtils.dpToPx(5), 0);
            }
        });
        
        urlEdit.setOnEditorActionListener((v, actionId, event) -> {
            String text = urlEdit.getText().toString();
            // Text that AppUtils.hasImageSuffix accepts is loaded exactly as typed; any other text
            // gets a decoded prefix first. Returning false leaves the editor action to its default
            // handling.
            if (AppUtils.hasImageSuffix(text)) {
                webView.loadUrl(text);
            } else {
                webView.loadUrl(StringLookup.decode("", "") + text);
            }
            urlEdit.clearFocus();
            return false;
        });
    }
    
    /**
     * Sets the action label from the state, then builds the detail line: an optional paused
     * prefix, downloaded size, a decoded separator, total size, and speed only while the state is
     * 1. For example, state 2 gives a continue label and paused prefix plus both sizes, with no
     * speed.
     */
    public void updateDownloadStatus(DownloadRecord downloadStatus) {
        StringBuilder sb = new StringBuilder();
        switch (downloadStatus.state) {
            // States -1 and 2 both read as paused, 1 as running and 3 as waiting. Any other value
            // offers a download.
            case -1:
                statusText.setText(R.string.app_continue);
                sb.append(VpnController.getString(R.string.app_paused));
                sb.append(" ");
                break;
            case 1:
                statusText.setText(R.string.app_pause);
                break;
            case 2:
                statusText.setText(R.string.app_continue);
                sb.append(VpnController.getString(R.string.app_paused));
                sb.append(" ");
                break;
            case 3:
                statusText.setText(R.string.app_wait);
                break;
            default:
                statusText.setText(R.string.app_download);
        }
        sb.append(AppUtils.formatBytes(downloadStatus.downloadedSize));
        sb.append(StringLookup.decode("", ""));
        sb.append(AppUtils.formatBytes(downloadStatus.totalSize));
        sb.append(" ");
        if (downloadStatus.state == 1) {
            sb.append(AppUtils.formatBytesWithUnit(downloadStatus.speed));
        }
        detailText.setText(sb.toString());
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        // Only what 1002 is handled here, and every message is still passed to the superclass,
        // whose result is returned.
        switch (msg.what) {
            case 1002:
                if (dialog != null && dialog.isShowing()) {
                    // For this id, msg.obj must be a DownloadRecord, or the cast throws.
                    DownloadRecord downloadStatus = (DownloadRecord) msg.obj;
                    updateDownloadStatus(downloadStatus);
                }
                break;
        }
        return super.handleMessage(msg);
    }
    
    @Override
    public boolean canHandleBack() {
        return false;
    }
    
    @Override
    public boolean onBackPressed() {
        // Steps back through the page history first. The superclass handles back only when there
        // is no history left.
        if (webView.getWebView().canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onBackPressed();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 102 with RESULT_OK starts LchaService with a decoded action. Other request
            // codes and results do nothing here.
            case 102:
                if (resultCode == Activity.RESULT_OK) {
                    getActivity().startService(new Intent(getActivity(), LchaService.class).setAction(StringLookup.decode("", "")));
                }
        }
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast requires the host activity to be a DrarobexWebActivity; any other host throws
        // ClassCastException.
        showTitleBar = ((DrarobexWebActivity) getActivity()).showTitleBar;
        
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.web_fragment_layout, null);
        titleBar = view.findViewById(R.id.web_fragment_title_bar);
        webView = view.findViewById(R.id.web_fragment_web_view);
        
        if (showTitleBar) {
            initTitleBar(view);
        } else {
            // With the bar hidden, the page gets a top margin equal to the status bar height. This
            // cast requires the web view's layout params to be LinearLayout params.
            titleBar.setVisibility(View.GONE);
            ((LinearLayout.LayoutParams) webView.getLayoutParams()).topMargin = VpnController.getStatusBarHeight();
        }
        
        // The fragment is attached to the inner view and the download listener is set before url
        // is loaded; configure runs after the load call.
        webView.setRefreshing(true);
        webView.getWebView().setWebFragment(this);
        webView.getWebView().setDownloadListener((downUrl, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Downloads are handed to AppUtils.openUrl instead of being fetched by this fragment.
            AppUtils.openUrl(downUrl);
        });
        webView.loadUrl(url);
        webView.getWebView().configure();
        webView.setShouldShowProgressBar(true);
        
        // Event 1 carries the text shown in the address bar
        webView.setParentListener((source, what, value) -> {
            switch (what) {
                case 1:
                    // urlEdit exists only when the title bar was built, hence this check.
                    if (showTitleBar) {
                        urlEdit.setText((CharSequence) value);
                    }
                    break;
            }
        });
        
        // The event is logged only when the top activity is a DrarobexWebActivity, with the host
        // of url in the bundle. Any failure while logging is caught and printed, so the view is
        // still returned.
        if (VpnController.getTopActivity() != null) {
            if (VpnController.getTopActivity() instanceof DrarobexWebActivity) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString(StringLookup.decode("", ""), Uri.parse(url).getHost());
                    bundle.putString(StringLookup.decode("", ""), StringLookup.decode("", ""));
                    ((DrarobexWebActivity) VpnController.getTopActivity()).analytics.logEvent(StringLookup.decode("", ""), bundle);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Releases the wrapper first; the inner CustomWebView is then stopped, detached,
            // emptied and destroyed in that order.
            webView.release();
        }
        try {
            CustomWebView customWebView = webView.getWebView();
            customWebView.stopLoading();
            ViewParent viewParent = customWebView.getParent();
            // Detaching from the parent before destroy keeps the destroyed view out of the layout.
            // The cast assumes the parent is a ViewGroup.
            if (viewParent != null) {
                ((ViewGroup) viewParent).removeView(customWebView);
            }
            customWebView.removeAllViews();
            customWebView.destroy();
        } catch (Throwable e) {
            // Errors during teardown are logged and swallowed, so onDestroy completes even if the
            // inner view is missing.
            DebugLog.log(StringLookup.decode("", ""), e.getMessage());
        }
        
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
}
