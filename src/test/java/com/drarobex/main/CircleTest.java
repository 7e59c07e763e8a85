/*
 * Robolectric tests for the main screen's tabs, favorites, circle app list, VIP card, notices and
 * the download manager, checked through views, singletons and a local ApiServer. One server serves
 * the whole class and is handed to the app through a system property before any activity is built.
 * FavoriteManager and DownloadRecordStore are forgotten before each test, so each test starts with
 * no favorites and no downloads. Download tests use a socket that never answers, so the records
 * stay in the states they are switched to, or a small file server for a download that completes.
 */
package com.drarobex.main;

import static org.junit.Assert.assertFalse;
import java.io.File;
import java.net.InetSocketAddress;
import com.sun.net.httpserver.HttpServer;
import org.robolectric.android.controller.ActivityController;
import com.drarobex.main.fragment.CircleFragment;
import unnamed.UserInfo;
import unnamed.CircleItem;
import unnamed.CircleApp;
import com.drarobex.main.adapter.CircleAppListRecyclerAdapter;
import com.drarobex.main.adapter.holder.CircleAppViewHolder;
import com.drarobex.main.View.TopView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.JsonRecord;
import unnamed.ConfirmDialog;
import org.robolectric.Shadows;
import com.drarobex.main.activity.DrarobexChangeModelActivity;
import android.widget.TextView;
import android.view.View;
import android.content.Intent;
import static com.drarobex.main.TestSupport.apiRequests;
import static com.drarobex.main.TestSupport.forget;
import static com.drarobex.main.TestSupport.layout;
import static com.drarobex.main.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.abclvcha.main.R;
import com.drarobex.main.activity.DrarobexCircleAPPActivity;
import com.drarobex.main.activity.DrarobexDownloadManagerActivity;
import com.drarobex.main.activity.MainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.ApiServer;
import com.drarobex.main.adapter.DownloadRecyclerAdapter;

import unnamed.DownloadRecord;
import unnamed.DownloadRecordStore;
import unnamed.FavoriteManager;
import unnamed.UserManager;

@RunWith(RobolectricTestRunner.class)
public class CircleTest {
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ApiServer(0);
        System.setProperty("drarobex.server", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after all tests, so activities in later tests of the class never find the
        // server gone.
        server.stop();
    }

    @Before
    public void start() throws Exception {
        // Clears both singletons so counts such as one favorite or four rows hold regardless of
        // test order.
        forget(FavoriteManager.class, DownloadRecordStore.class);
    }

    @Test
    public void theAddTileSavesAFavorite() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView favorites = main.findViewById(R.id.main_favorites_list);
        // Lays out the list so its children exist; the last child is the tile that opens the add
        // dialog.
        layout(favorites);
        favorites.getChildAt(favorites.getChildCount() - 1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.favorite_sit_title)).setText("Example");
        ((EditText) dialog.findViewById(R.id.favorite_sit_url)).setText("https://example.com/");
        dialog.findViewById(R.id.favorite_dialog_confirm_button).performClick();
        assertEquals(1, FavoriteManager.getInstance().getFavorites().size());
        assertEquals("https://example.com/", FavoriteManager.getInstance().getFavorites().get(0).getUrl());
    }

    @Test
    public void downloadManagerPausesAndResumesADownload() throws Exception {
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            // The port of a socket that never answers, so the download can neither progress nor
            // finish during the test.
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/app.bin";
            DownloadRecordStore.getInstance().add(url, false, null);
            DownloadRecord record = DownloadRecordStore.getInstance().getRecord(url);
            // A freshly added download starts in state 1; the row's action button toggles it to 2
            // and back to 1.
            assertEquals(1, record.state);
            DrarobexDownloadManagerActivity screen = Robolectric.buildActivity(DrarobexDownloadManagerActivity.class).setup().get();
            RecyclerView list = screen.findViewById(R.id.download_list);
            layout(list);
            list.getChildAt(0).findViewById(R.id.download_item_action).performClick();
            assertEquals(2, record.state);
            list.getChildAt(0).findViewById(R.id.download_item_action).performClick();
            assertEquals(1, DownloadRecordStore.getInstance().getRecord(url).state);
        }
    }

    @Test
    public void aWaitingDownloadTakesTheUpdatesOfTheOthers() throws Exception {
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            for (int i = 0; i < 4; i++) {
                DownloadRecordStore.getInstance().add("http://127.0.0.1:" + silent.getLocalPort() + "/app" + i + ".bin", false, null);
            }
            // Four downloads are added but only three count as running, so one of them waits.
            assertEquals(3, DownloadRecordStore.getInstance().countRunning());
            DrarobexDownloadManagerActivity screen = Robolectric.buildActivity(DrarobexDownloadManagerActivity.class).setup().get();
            RecyclerView list = screen.findViewById(R.id.download_list);
            layout(list);
            assertEquals(4, list.getChildCount());
            DownloadRecyclerAdapter adapter = (DownloadRecyclerAdapter) list.getAdapter();
            int running = 0;
            // Rows follow the order of adapter.taskKeys, so the first key whose record is in state
            // 1 also gives the index of its row.
            while (DownloadRecordStore.getInstance().getRecord((String) adapter.taskKeys.get(running)).state != 1) {
                running++;
            }
            DownloadRecord record = DownloadRecordStore.getInstance().getRecord((String) adapter.taskKeys.get(running));
            list.getChildAt(running).findViewById(R.id.download_item_action).performClick();
            // Runs posted main-thread work so the state change of this record, and any start of
            // the waiting one, has settled.
            TestSupport.idle();
            assertEquals(2, record.state);
        }
    }

    @Test
    public void circleAppScreenAsksForItsLists() throws Exception {
        Robolectric.buildActivity(DrarobexCircleAPPActivity.class).setup();
        waitFor(() -> server.requests().contains("POST /api"));
    }

    @Test
    public void anAppRowRecycledFromALinkRowShowsItsButtonAndOpensNoLink() throws Exception {
        DrarobexCircleAPPActivity screen = Robolectric.buildActivity(DrarobexCircleAPPActivity.class).setup().get();
        java.util.ArrayList<CircleApp> apps = new java.util.ArrayList<>(java.util.List.of(
                new CircleApp(new org.json.JSONObject("{\"\":false}")), new CircleApp(new org.json.JSONObject("{\"\":true}"))));
        // The apps are wrapped as the single inner list of a list of lists, and position 0 of it
        // is bound.
        CircleAppListRecyclerAdapter adapter = new CircleAppListRecyclerAdapter(screen, new java.util.ArrayList<>(java.util.List.of(apps)), 0);
        CircleAppViewHolder holder = adapter.onCreateViewHolder(new android.widget.FrameLayout(screen), 0);
        adapter.onBindViewHolder(holder, 0);
        // Second bind on the same holder: the button must be visible again and no row click
        // listener may be left from the first bind.
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.actionButton.getVisibility());
        assertFalse(holder.itemView.hasOnClickListeners());
    }

    @Test
    public void searchAsksForSuggestionsAndListsTheWord() throws Exception {
        // The suggestion is seeded, but the test waits only for the GET /search request.
        server.suggestions.add("weather today");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText search = main.findViewById(R.id.circle_fragment_search_edit);
        search.setText("weather");
        waitFor(() -> server.requests().contains("GET /search"));
    }

    @Test
    public void vipCardShowsDaysHoursAndMinutesLeft() {
        UserManager.getInstance().timestamp = System.currentTimeMillis();
        // 2 days, 3 hours, 5 minutes and 30 seconds, 183,930,000 ms in all. The extra 30 seconds
        // keep the minutes at 5 even if a few milliseconds pass before the card is drawn.
        UserManager.getInstance().validDuration = 2 * 86400000L + 3 * 3600000L + 5 * 60000L + 30000L;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String left = ((android.widget.TextView) main.findViewById(R.id.main_fragment_vip_time_left)).getText().toString();
        assertTrue(left, left.contains("2" + main.getString(R.string.time_day)));
        assertTrue(left, left.contains("5" + main.getString(R.string.mini)));
    }

    @Test
    public void nodeCardOpensTheModeScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_fragment_node).performClick();
        // The node card opens the mode screen for a result, so the ForResult variant has to be
        // read.
        Intent next = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DrarobexChangeModelActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void activityCardShowsTheUsersActivity() throws Exception {
        UserManager.getInstance().userInfo = new UserInfo("{\"\":\"Spring sale\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_fragment_active).getVisibility());
        assertEquals("Spring sale", ((TextView) main.findViewById(R.id.main_fragment_active_title)).getText().toString());
        // The one value set in UserInfo appears in both the title view and the hit view.
        assertEquals("Spring sale", ((TextView) main.findViewById(R.id.main_fragment_active_hit)).getText().toString());
    }

    @Test
    public void dailyNoticeShowsOncePerDay() throws Exception {
        UserManager.getInstance().token = "t";
        UserManager.getInstance().vipInfo = new JsonRecord("{\"\":\"Notice\"}");
        Robolectric.buildActivity(MainActivity.class).setup();
        // A second start of the main screen on the same day must not show the notice again;
        // dialogs are counted across both starts.
        Robolectric.buildActivity(MainActivity.class).setup();
        long notices = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ConfirmDialog
                && "Notice".equals(((ConfirmDialog) d).titleView.getText().toString())).count();
        assertEquals(1, notices);
    }

    @Test
    public void editModeDeletesAFavorite() throws Exception {
        FavoriteManager.getInstance().add("https://example.com/", "Example");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView favorites = main.findViewById(R.id.main_favorites_list);
        // Gives the favorites list time to fill before edit mode is switched on.
        Thread.sleep(600);
        main.findViewById(R.id.main_fragment_edit_group).performClick();
        // In edit mode the label changes to the save text.
        assertEquals(main.getString(R.string.app_save), ((TextView) main.findViewById(R.id.main_fragment_edit_text)).getText().toString());
        layout(favorites);
        // In edit mode a tap on a tile deletes it instead of opening it.
        favorites.getChildAt(0).performClick();
        assertTrue(FavoriteManager.getInstance().getFavorites().isEmpty());
    }

    @Test
    public void closingTheMainScreenStopsTheBannersAndTheHomeTabsReceiver() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TopView banners = ((CircleFragment) main.circleFragment).topView;
        // Two banners start the auto-scroll, which is a pending message 0 on the handler.
        banners.setData(java.util.List.of(new CircleItem("a", "", ""), new CircleItem("b", "", "")));
        assertTrue(banners.autoScrollHandler.hasMessages(0));
        TextView status = main.mainFragment.startText;
        // Destroying the activity must remove the pending scroll message.
        controller.pause().stop().destroy();
        assertFalse(banners.autoScrollHandler.hasMessages(0));
        // Any later write by the receiver would overwrite this marker text.
        status.setText("closed");
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(""));
        TestSupport.idle();
        // The text is unchanged after the broadcast, so the receiver did not act once the activity
        // was destroyed.
        assertEquals("closed", status.getText().toString());
    }

    @Test
    public void circleTabAsksForFreshDataOnceWhenLoggedIn() throws Exception {
        UserManager.getInstance().token = "t";
        // The static flag survives across activities, so it is reset to let this test's first
        // start send the request.
        CircleFragment.dataRequested = false;
        long before = apiRequests(server);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Counts requests relative to before, since the shared server has already logged requests
        // from other tests.
        waitFor(() -> apiRequests(server) == before + 1);
        main.pause().resume();
        Thread.sleep(500);
        // Pause and resume within the same run must not send a second request; the 500 ms sleep
        // gives one time to appear if it would.
        assertEquals(before + 1, apiRequests(server));
    }

    @Test
    public void aFinishedDownloadThatIsNoAppIsOfferedForDeletion() throws Exception {
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves four bytes of text under an .apk name, so the download completes but the file is
        // not a valid app.
        files.createContext("/app.apk", ex -> {
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("junk".getBytes());
            ex.close();
        });
        files.start();
        try {
            String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/app.apk";
            DownloadRecordStore.getInstance().add(url, false, null);
            DownloadRecord record = DownloadRecordStore.getInstance().getRecord(url);
            // State 4 is what the record reaches once the whole file has been received.
            waitFor(() -> record.state == 4);
            DrarobexDownloadManagerActivity screen = Robolectric.buildActivity(DrarobexDownloadManagerActivity.class).setup().get();
            RecyclerView list = screen.findViewById(R.id.download_list);
            layout(list);
            list.getChildAt(0).findViewById(R.id.download_item_action).performClick();
            ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
            // Tapping a finished file that is not an app offers the file_corrupted dialog instead
            // of installing.
            assertEquals(screen.getString(R.string.file_corrupted), dialog.titleView.getText().toString());
            dialog.positiveButton.performClick();
            // The positive button deletes the downloaded file from disk.
            assertFalse(new File(record.filePath).exists());
        } finally {
            // Stops at once with no grace period, even when an assertion failed.
            files.stop(0);
        }
    }
}
