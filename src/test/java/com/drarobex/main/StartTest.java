/*
 * Tests the app's launch path under Robolectric. WelcomeActivity is built first, and the intent it
 * starts is passed into MainActivity, whose pager, network calls and tap handling are then
 * checked. A stub ApiServer is started once for the whole class, and its base URL is published in
 * the "drarobex.server" system property before any test runs. The requests it records are how the
 * tests see network traffic. The last test instead fakes a connected VPN network, so the welcome
 * screen has to refuse to continue.
 */
package com.drarobex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.abclvcha.main.R;
import com.drarobex.main.activity.MainActivity;
import com.drarobex.main.activity.WelcomeActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;
import unnamed.VpnController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ApiServer(0);
        // baseUrl() is read after construction, so the property carries whatever address the
        // server ended up on.
        System.setProperty("drarobex.server", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Clearing the property stops the server address from reaching other test classes that run
        // in the same JVM.
        System.clearProperty("drarobex.server");
    }

    @Test
    public void launcherOpensMainWithThreeTabs() throws Exception {
        // setup() drives create, start and resume, and the welcome screen is expected to start
        // MainActivity and finish itself within those steps.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // Building MainActivity from the captured intent hands it whatever extras the welcome
        // screen put in.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        ViewPager pager = main.get().findViewById(R.id.main_activity_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Of the three pages, the middle one (index 1) must be selected at start.
        assertEquals(1, pager.getCurrentItem());
        // The sleep gives background threads time to send their requests, and idling the main
        // looper then runs any callbacks they posted.
        Thread.sleep(500);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The request log doubles as the failure message, so a failure shows what was actually
        // sent.
        assertTrue(server.requests().toString(), server.requests().contains("GET /serverList"));
        // The status post can come later than the server-list fetch, so it is polled through
        // waitFor for up to 20 s instead of being checked once.
        TestSupport.waitFor(() -> server.requests().contains("POST /status"));
        assertFalse(VpnController.blocked);
    }

    @Test
    public void homeTabConnectButtonIsLaidOutAndTakesATap() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(welcome).getNextStartedActivity()).setup().get();
        View decor = main.getWindow().getDecorView();
        // Without this layout pass the button has zero size and no position, so the width check
        // fails and the tap coordinates would miss it.
        TestSupport.layout(decor);
        View connect = main.findViewById(R.id.main_fragment_start_button);
        assertTrue(connect.getWidth() > 0 && connect.isShown());

        // The dialog seen before the tap is kept, so the final check proves a new dialog appeared
        // even if an older one existed.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        int[] at = new int[2];
        connect.getLocationInWindow(at);
        // For example, a button at window position (100, 800) that is 300 by 120 gets its tap at
        // (250, 860), the centre of the button, in the decor view's coordinates.
        float x = at[0] + connect.getWidth() / 2f;
        float y = at[1] + connect.getHeight() / 2f;
        // A down and an up at the same point 10 ms apart form a tap that goes through the whole
        // view tree's touch routing, not a direct performClick.
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.idle();
        assertNotSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void launcherRefusesWhileAnotherVpnIsUp() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The VPN network is registered before the activity is built, so whatever check runs at
        // launch already sees it as connected.
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_VPN, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        // Refusing means finishing, starting no activity and showing the close_other_vpn text as a
        // toast.
        assertTrue(welcome.isFinishing());
        assertNull(Shadows.shadowOf(welcome).getNextStartedActivity());
        assertEquals(welcome.getString(R.string.close_other_vpn), ShadowToast.getTextOfLatestToast());
    }
}
