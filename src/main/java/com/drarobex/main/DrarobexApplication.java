/*
 * Sets up the app-wide Application object. It stores itself for static access as soon as its base
 * context is attached, then in onCreate checks whether the current process is the package's main
 * process. The main process initializes the VPN controller and asks it to verify and start. Any
 * other process runs the process bootstrap, takes its own WebView data directory and only
 * initializes the controller.
 */
package com.drarobex.main;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import unnamed.ProcessBootstrap;
import unnamed.ProcessUtils;
import unnamed.StringLookup;
import unnamed.VpnController;

public class DrarobexApplication  extends Application {

    /********************************** context **********************************/
    public static Application instance;

    /**
     * Finds the running-process entry whose pid is this process's own; returns null for a null
     * context or when no entry matches.
     */
    public String getProcessName(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        for (ActivityManager.RunningAppProcessInfo procInfo : activityManager.getRunningAppProcesses()) {
            if (procInfo.pid == android.os.Process.myPid()) {
                return procInfo.processName;
            }
        }
        return null;
    }
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        // Registered here rather than in onCreate so the controller can reach the application
        // before any other startup code runs.
        VpnController.setApplication(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String processName = getProcessName(this);
        // A null process name fails this equality, so that process takes the secondary-process
        // branch.
        if (!getPackageName().equals(processName)) {
            // 非主进程
            ProcessBootstrap.init(this, ProcessUtils.getAppId(this));
            // 设置 WebView 数据目录后缀
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From Android P on, processes of one app may not share a WebView data directory,
                // so each secondary process gets a suffix named after itself.
                WebView.setDataDirectorySuffix(processName);
            }
            VpnController.initialize(this);
        } else {
            // 主进程
            VpnController.initialize(this);
            VpnController.verifyAndStart();
        }
    }

}
