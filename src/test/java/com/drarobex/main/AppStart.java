/*
 * Runs the app's start the way a device would: it builds the launcher activity, follows the one
 * activity the launcher started, if any, and prints what appears on screen. The local server is
 * shared for the whole class and stopped at the end of the single test. Output goes to standard
 * out only; the test has no assertions.
 */
package com.drarobex.main;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.abclvcha.main.R;
import com.drarobex.main.activity.WelcomeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.ApiServer;

/**
 * The start, as the README runs it (mvn -q test -Dtest=AppStart): the API replacement on loopback, the app's
 * server setting pointed at it, then the launcher activity and whatever it opens, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ApiServer(0);
        // Set before any activity is built, since this property is how the app's server address is
        // given here.
        System.setProperty("drarobex.server", server.baseUrl());
    }

    @Test
    public void start() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Null when the launcher started nothing, for example when it only finished itself.
        Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
        System.out.println("launcher: " + welcome.getClass().getName() + (welcome.isFinishing() ? " (finished)" : ""));
        if (next != null) {
            Class<?> cls = Class.forName(next.getComponent().getClassName());
            // The target class is known only at run time, hence the raw Class; passing the intent
            // delivers its extras.
            android.app.Activity shown = (android.app.Activity) Robolectric.buildActivity((Class) cls, next).setup().get();
            System.out.println("showing: " + shown.getClass().getName());
            ViewPager pager = shown.findViewById(R.id.main_activity_view_pager);
            if (pager != null) {
                // The pager's current item must be 0, 1 or 2 to index this array of three names.
                String[] tabs = {"circle", "home", "my"};
                System.out.println("tab: " + tabs[pager.getCurrentItem()] + " of " + pager.getAdapter().getCount());
            }
        }
        // The sleep gives background requests time to finish; idle then runs the callbacks they
        // posted to the main thread before the request log is printed.
        Thread.sleep(1000);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("asked the API replacement: " + server.requests());
        // No @AfterClass here, so the server is stopped at the end of the test itself.
        server.stop();
    }
}
