/*
 * Splash screen that forwards to MainActivity once, unless the app has to stop. It stops when a
 * VPN network is up while VpnController reports no active VPN, or when VpnController is already
 * exiting; in both cases it finishes and kills the process after 100 ms.
 */
package com.drarobex.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.abclvcha.main.R;

import unnamed.WindowStyle;
import unnamed.NodeSelector;
import unnamed.VpnController;

public class WelcomeActivity extends Activity {
    /**
     * Starts true and is cleared after the first navigation, so repeated goToMain calls start
     * MainActivity only once.
     */
    public boolean navigationPending;

    public WelcomeActivity() {
        super();
        this.navigationPending = true;
    }

    public final void goToMain() {
        if (this.navigationPending) {
            this.startActivity(new Intent(this, MainActivity.class));
            this.finish();
            this.navigationPending = false;
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to this activity's window.
        this.setTheme(R.style.welcome_style_onCreate);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.welcome_layout);
        WindowStyle.apply(this, true);
        // Refuse to start while another VPN is active.
        if (!VpnController.isVpnActive()
                && NodeSelector.isVpnNetworkActive(VpnController.getApplication())) {
            Toast.makeText(this, VpnController
                    .getString(R.string.close_other_vpn), Toast.LENGTH_SHORT).show();
            this.finish();
            VpnController.getMainHandler().postDelayed(
                    () -> android.os.Process.killProcess(android.os.Process.myPid()), 100);
            return;
        }
        if (VpnController.exiting) {
            finish();
            VpnController.getMainHandler().postDelayed(
                    () -> android.os.Process.killProcess(android.os.Process.myPid()), 100);
            return;
        }
        this.start();
    }

    public void start() {
        this.goToMain();
    }
}
