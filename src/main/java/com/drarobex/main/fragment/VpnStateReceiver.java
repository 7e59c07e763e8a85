/*
 * Keeps the VPN button inside an open title-bar popup in step with broadcasts. When a matching
 * action arrives, it restyles the button and slides its image between the two positions that
 * WebFragment sets when it opens the popup.
 */
package com.drarobex.main.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.abclvcha.main.R;

import unnamed.AppUtils;
import unnamed.StringLookup;
import unnamed.VpnController;

public class VpnStateReceiver extends BroadcastReceiver {
    
    public final WebFragment fragment;
    public final ViewGroup vpnButton;
    
    public VpnStateReceiver(WebFragment fragment, ViewGroup vpnButton) {
        this.fragment = fragment;
        this.vpnButton = vpnButton;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only an intent whose action equals this decoded constant is handled. WebFragment builds
        // the receiver's filter from a decode call as well.
        if (StringLookup.decode("", "").equals(action)) {
            // The update is skipped when the button is missing or no longer on screen, for example
            // after its popup is dismissed.
            if (vpnButton != null && vpnButton.isShown()) {
                if (VpnController.isVpnActive()) {
                    vpnButton.setBackgroundResource(R.drawable.pop_up_connect_background);
                    // The active state slides the image 18 dp right over 400 ms. This is the same
                    // offset WebFragment applies without animation when the popup opens.
                    vpnButton.findViewById(R.id.web_title_start_vpn_img).animate().translationX(AppUtils.dpToPx(18)).setDuration(400).start();
                } else {
                    vpnButton.setBackgroundResource(R.drawable.pop_up_not_connect_background);
                    vpnButton.findViewById(R.id.web_title_start_vpn_img).animate().translationX(0).setDuration(400).start();
                }
            }
        }
    }
}
