/*
 * Drives the connect button and the node, mode, encryption, per-app and region screens under
 * Robolectric. Each test builds a screen, clicks its views and checks what UserManager and
 * NodeSelector hold afterwards, or what the screen shows. Network calls go to a local ApiServer on
 * a free port, whose URL start gives to UserManager, and tests that touch the network poll its
 * request log through waitFor. UserManager and NodeSelector are singletons that carry over between
 * tests, so start and stop reset the fields these tests depend on. The one test that turns on VPN
 * state turns it off again in a finally block.
 */
package com.drarobex.main;

import unnamed.AppUtils;
import static com.drarobex.main.TestSupport.forget;
import static org.junit.Assert.assertNotEquals;
import unnamed.VpnController;
import unnamed.ProxyNode;
import java.net.ServerSocket;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import static org.junit.Assert.assertNotNull;
import static com.drarobex.main.TestSupport.layout;
import static com.drarobex.main.TestSupport.find;
import unnamed.Region;
import com.drarobex.main.activity.DrarobexAppModeActivity;
import android.widget.TextView;
import static com.drarobex.main.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.abclvcha.main.R;
import com.drarobex.main.activity.DrarobexChangeModelActivity;
import com.drarobex.main.activity.EncryptSettingActivity;
import com.drarobex.main.activity.MainActivity;
import com.drarobex.main.activity.NodePreferenceSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;
import unnamed.ConfirmDialog;
import unnamed.NodeSelector;
import unnamed.PreferenceLongLife;
import unnamed.UserManager;

/** Connect and its settings, from their screens. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * A new server is made for each test in start and shut in stop;
     * connectWithoutEntitlementOffersVip stops it early to run with no server.
     */
    private ApiServer server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take any free port, so baseUrl is the only way the app learns
        // where it is.
        server = new ApiServer(0);
        // Regions put in by an earlier test would otherwise appear in this test's region list and
        // ping runs.
        NodeSelector.regions.clear();
        forget(NodeSelector.class);
        // Reset so no click time from an earlier test carries into this one.
        AppUtils.lastClickTime = 0;
        // Set before any screen is built in the test body.
        UserManager.getInstance().setServerUrl(server.baseUrl());
        // Tests that need the signed-in, no-entitlement path turn this off themselves.
        UserManager.getInstance().freeVipAvailable = true;
    }

    @After
    public void stop() throws Exception {
        server.stop();
        // the next test's start runs before its @Before: it must not find this test's sign-in and ask that server,
        // nor the nodes this test ranked
        UserManager.getInstance().token = null;
        forget(PreferenceLongLife.class);
    }

    @Test
    public void connectAsAGuestAsksForStatusAndStopsWhereItsReplyReadsAsNoSuccess() throws Exception {
        // setup takes the activity through create, start and resume, so the start button is
        // attached and clickable.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_fragment_start_button).performClick();
        // Taken right after the click so the wait below watches this dialog close, not one opened
        // later.
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        // Both must hold: the status request has reached the server and the loading dialog is
        // closed.
        waitFor(() -> server.requests().contains("POST /status") && !loading.isShowing());
        // The extra second and the idle give any late follow-up step time to run, so the checks
        // below would catch a node request or toast that came after the dialog closed.
        Thread.sleep(1000);
        TestSupport.idle();
        // the reply's code and data share one hidden name, so the app reads no success and goes no further
        assertEquals(loading, ShadowDialog.getLatestDialog());
        // The node-failure toast would only show if the flow had gone on to fetch nodes.
        assertFalse(main.getString(R.string.node_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void connectWithoutEntitlementOffersVip() throws Exception {
        // With no server running, any request would fail, so the dialog checked below must come
        // from a local check made before any reply.
        server.stop();
        // A token with no free VIP and no session is the signed-in user without entitlement.
        UserManager.getInstance().token = "t";
        UserManager.getInstance().freeVipAvailable = false;
        UserManager.getInstance().encodedSession = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_fragment_start_button).performClick();
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.update_vip), dialog.titleView.getText().toString());
        // With cancel hidden, the VIP dialog is left with one button.
        assertEquals(View.GONE, dialog.cancelButton.getVisibility());
    }

    @Test
    public void linePreferenceIsKept() {
        NodePreferenceSettingActivity screen = Robolectric.buildActivity(NodePreferenceSettingActivity.class).setup().get();
        // The stored numbers and the tick ids do not line up one to one: last_region stores type 2
        // and shows the third tick, last_line stores type 1.
        screen.findViewById(R.id.last_region).performClick();
        assertEquals(2, NodeSelector.getInstance().getNetworkType());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.line_selected_3).getVisibility());
        screen.findViewById(R.id.last_line).performClick();
        assertEquals(1, NodeSelector.getInstance().getNetworkType());
    }

    @Test
    public void speedModeIsFreeButSafeModeNeedsVip() {
        // Starting from mode 2 lets the check below show a change, since speed mode stores 1.
        NodeSelector.getInstance().setMode(2);
        UserManager.getInstance().newUser = false;
        // A user who is not new and has a negative valid duration is the free user that safe mode
        // turns away.
        UserManager.getInstance().validDuration = -1;
        DrarobexChangeModelActivity screen = Robolectric.buildActivity(DrarobexChangeModelActivity.class).setup().get();
        screen.findViewById(R.id.change_model_speed_mode).performClick();
        assertEquals(1, NodeSelector.getInstance().getMode());
        assertEquals(screen.getString(R.string.speed_model_toast), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.change_model_safe_mode).performClick();
        // The mode stays 1 after the safe-mode click; the ConfirmDialog is shown in its place.
        assertEquals(1, NodeSelector.getInstance().getMode());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
    }

    @Test
    public void encryptionLevelShowsWhatWasChosen() {
        EncryptSettingActivity screen = Robolectric.buildActivity(EncryptSettingActivity.class).setup().get();
        // Light stores level 1; for strong only the ticks are read, its own tick shown and light's
        // hidden.
        screen.findViewById(R.id.light_encrypt).performClick();
        assertEquals(1, UserManager.getInstance().encryptionLevel);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.line_selected_1).getVisibility());
        screen.findViewById(R.id.strong_encrypt).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.line_selected_2).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.line_selected_1).getVisibility());
    }

    @Test
    public void connectWhenLoggedInAsksForTheNodeList() throws Exception {
        // With a token set, the click leads to a nodeList request.
        UserManager.getInstance().token = "t";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_fragment_start_button).performClick();
        waitFor(() -> server.requests().contains("POST /nodeList"));
        // String.valueOf turns a missing toast into the text "null", so the check stays false and
        // keeps polling instead of throwing.
        waitFor(() -> main.getString(R.string.node_fail).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void perAppModeSwitchesToSpeedingUpChosenApps() {
        DrarobexAppModeActivity screen = Robolectric.buildActivity(DrarobexAppModeActivity.class).setup().get();
        // The switch and its check mark move together; choosing "not" hides the mark with
        // INVISIBLE rather than GONE, so the row keeps its space.
        screen.findViewById(R.id.app_mode_speed_up).performClick();
        assertTrue(UserManager.getInstance().isSpeedUpListedApps());
        assertEquals(View.VISIBLE, screen.speedUpCheckedView.getVisibility());
        screen.findViewById(R.id.app_mode_speed_up_not).performClick();
        assertFalse(UserManager.getInstance().isSpeedUpListedApps());
        assertEquals(View.INVISIBLE, screen.speedUpCheckedView.getVisibility());
    }

    @Test
    public void regionListShowsRegionsAndAFreeUserIsOfferedVip() {
        // Region 7 on port 443 only gives the list a row named Tokyo; nothing connects to it here.
        NodeSelector.regions.put(7, region(7, "Tokyo", 443));
        // A negative valid duration makes the user free, so a row click opens the VIP offer
        // instead of choosing the region.
        UserManager.getInstance().validDuration = -1;
        DrarobexChangeModelActivity screen = Robolectric.buildActivity(DrarobexChangeModelActivity.class).setup().get();
        layout(screen.secondaryRegionList);
        View row = screen.secondaryRegionList.getChildAt(0);
        assertNotNull(find(row, v -> v instanceof TextView && "Tokyo".equals(((TextView) v).getText().toString())));
        row.performClick();
        assertEquals(screen.getString(R.string.update_vip_content),
                ((ConfirmDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString());
        // The selected region stays 0, the value when none has been chosen.
        assertEquals(0, NodeSelector.getInstance().getSelectedRegion());
    }

    @Test
    public void aVipPicksTheFirstRegionOfTheList() {
        NodeSelector.regions.put(7, region(7, "Tokyo", 443));
        // userType 2 with a day of valid time counted from now makes a VIP, so the same row click
        // as in the test above selects region 7.
        UserManager.getInstance().userType = 2;
        UserManager.getInstance().timestamp = System.currentTimeMillis();
        UserManager.getInstance().validDuration = 86400000L;
        DrarobexChangeModelActivity screen = Robolectric.buildActivity(DrarobexChangeModelActivity.class).setup().get();
        layout(screen.secondaryRegionList);
        screen.secondaryRegionList.getChildAt(0).performClick();
        assertEquals(7, NodeSelector.getInstance().getSelectedRegion());
    }

    @Test
    public void pingTestRanksTheNodesAndShowsEachRegionsLatency() throws Exception {
        // up listens for the whole test. gone is opened and closed at once only to get a port
        // nothing listens on, so connecting to it is refused.
        try (ServerSocket up = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            int closed;
            try (ServerSocket gone = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
                closed = gone.getLocalPort();
            }
            // Both regions start on the closed port, so the first ping run finds every node down.
            NodeSelector.regions.put(1, region(1, "Near", closed));
            NodeSelector.regions.put(2, region(2, "Down", closed));
            // VPN state is reset in the finally block so later tests do not see it turned on.
            VpnController.setVpnActive(true);
            // A token and phone number make the user signed in for the ping run.
            UserManager.getInstance().token = "t";
            UserManager.getInstance().phone = "13800000000";
            DrarobexChangeModelActivity screen = Robolectric.buildActivity(DrarobexChangeModelActivity.class).setup().get();
            // every node down, and no earlier ranking to fall back on: none is picked
            screen.findViewById(R.id.test_ping_group).performClick();
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(null, NodeSelector.getInstance().bestNode);

            // Only region 1's node moves to the live port; region 2 stays down, so the ranking
            // should pick region 1 and mark region 2 as invalid.
            NodeSelector.regions.get(1).nodes.get(0).address = new InetSocketAddress("127.0.0.1", up.getLocalPort());
            // Reset before each further click on the ping button.
            AppUtils.lastClickTime = 0;
            screen.findViewById(R.id.test_ping_group).performClick();
            // Checked open right after the click and then waited on, showing the run is still
            // going when the click returns.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(1, NodeSelector.getInstance().bestNode.regionId);
            layout(screen.secondaryRegionList);
            // Row 0 is region 1 with a reading; row 1 is region 2 with the invalid text.
            assertNotEquals(screen.getString(R.string.node_invalid), rowText(screen, 0));
            assertEquals(screen.getString(R.string.node_invalid), rowText(screen, 1));

            // every node down after a ranking: the ranked nodes that are still listed are kept, and none is picked
            up.close();
            AppUtils.lastClickTime = 0;
            screen.findViewById(R.id.test_ping_group).performClick();
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(null, NodeSelector.getInstance().bestNode);
            // The count 2 is the one node of each region from the earlier ranking, still listed
            // though neither answered.
            assertEquals(2, NodeSelector.getInstance().nodeList.size());
        } finally {
            VpnController.setVpnActive(false);
        }
    }

    /**
     * Builds a region with a single node on loopback at the given port; the node's regionId
     * matches the region id, so a ranked node can be traced to its region.
     */
    private static Region region(int id, String name, int port) {
        Region region = new Region();
        region.id = id;
        region.name = name;
        ProxyNode node = new ProxyNode();
        node.regionId = id;
        node.address = new InetSocketAddress("127.0.0.1", port);
        region.nodes.add(node);
        return region;
    }

    /**
     * Reads the ping result label of a row, which only exists once the list has been laid out.
     */
    private static String rowText(DrarobexChangeModelActivity screen, int row) {
        return ((TextView) screen.secondaryRegionList.getChildAt(row).findViewById(R.id.change_model_ping_result)).getText().toString();
    }
}
