/*
 * Opens the money screens under Robolectric: charge, invite, lottery, promotion income, withdrawal
 * history and detail, and withdrawing. It checks both what they show and which requests or form
 * fields reach a local ApiServer. Each test gets a new server on a free port whose URL start gives
 * to UserManager, and stop shuts it and drops the token. Replies are waited for with waitFor,
 * polling the server's request log, apiRequests counts taken before and after an action, or a
 * toast or view state. Amounts reach the screens in hundredths and come back as text with the
 * decimal point two places in, as in 12345 shown as 123.45. Two tests point UserManager elsewhere
 * or change the screen's own data to reach replies and states this server does not produce.
 */
package com.drarobex.main;

import static com.drarobex.main.TestSupport.apiRequests;
import static com.drarobex.main.TestSupport.layout;
import static com.drarobex.main.TestSupport.idle;
import static com.drarobex.main.TestSupport.find;
import unnamed.AppUtils;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.DialogFragment;
import android.widget.LinearLayout;
import android.widget.DatePicker;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.Shadows;
import java.util.concurrent.TimeUnit;
import android.view.View;
import android.app.Dialog;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import unnamed.ConfirmDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;
import com.drarobex.main.activity.DrarobexPromotionActivity;
import com.drarobex.main.activity.DrarobexGetIncomeActivity;
import android.content.ClipboardManager;
import static com.drarobex.main.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.abclvcha.main.R;
import com.drarobex.main.activity.DrarobexChargeActivity;
import com.drarobex.main.activity.DrarobexInviteFriendActivity;
import com.drarobex.main.activity.DrarobexLotteryActivity;
import com.drarobex.main.activity.DrarobexPromotionManagerActivity;
import com.drarobex.main.activity.DrarobexWithdrawDetailActivity;
import com.drarobex.main.activity.DrarobexWithdrawHistoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;
import unnamed.PromotionRecord;
import unnamed.WithdrawRecord;
import unnamed.UserManager;

/** Money jobs from their screens, against the API replacement; orders stay unpaid. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {
    /**
     * A new server is made for each test; the lottery test starts a second server of its own to
     * get a reply this one doesn't give.
     */
    private ApiServer server;

    @Before
    public void start() throws Exception {
        server = new ApiServer(0);
        // Set before any screen is built in the test body.
        UserManager.getInstance().setServerUrl(server.baseUrl());
    }

    @After
    public void stop() {
        server.stop();
        // the next test's start runs before its @Before: it must not find this test's sign-in and ask that server
        UserManager.getInstance().token = null;
    }

    @Test
    public void buyingMakesAnUnpaidOrder() throws Exception {
        DrarobexChargeActivity charge = Robolectric.buildActivity(DrarobexChargeActivity.class).setup().get();
        charge.findViewById(R.id.charge_activity_charge).performClick();
        // Waits until the order request has reached the server.
        waitFor(() -> server.requests().contains("POST /order"));
        // Comparing with Boolean.FALSE fails on null, so this proves order 1 was recorded and also
        // that it was not paid.
        assertEquals(Boolean.FALSE, server.ordersPaid.get("1"));
    }

    @Test
    public void inviteScreenAsksForTheInviteInfo() throws Exception {
        // No click is made: building the screen alone must send the request.
        Robolectric.buildActivity(DrarobexInviteFriendActivity.class).setup();
        waitFor(() -> server.requests().contains("POST /inviteInfo"));
    }

    @Test
    public void lotteryAsksHowManyChancesAreLeft() throws Exception {
        Robolectric.buildActivity(DrarobexLotteryActivity.class).setup();
        waitFor(() -> server.requests().contains("POST /lotteryCount"));
    }

    @Test
    public void incomeAndWithdrawalScreensAskTheApi() throws Exception {
        DrarobexPromotionManagerActivity manager = Robolectric.buildActivity(DrarobexPromotionManagerActivity.class).setup().get();
        // The promotion manager's first request goes to /api; the checks below read how the screen
        // handles that reply.
        waitFor(() -> server.requests().contains("POST /api"));
        // the reply reads as no success (its code and data share one hidden name): the screen says so and stops loading
        waitFor(() -> manager.getString(R.string.load_error).equals(manager.noDetailView.getText().toString()));
        // loading is cleared once the error text shows.
        assertFalse(manager.loading);
        // Counted after the manager's own request, so only the history screen's request can raise
        // it.
        long before = apiRequests(server);
        Robolectric.buildActivity(DrarobexWithdrawHistoryActivity.class).setup();
        waitFor(() -> apiRequests(server) > before);
    }

    @Test
    public void anInviteCodeIsSentForRedeeming() throws Exception {
        DrarobexInviteFriendActivity invite = Robolectric.buildActivity(DrarobexInviteFriendActivity.class).setup().get();
        ((EditText) invite.findViewById(R.id.invite_code_edit)).setText("ABC123");
        invite.findViewById(R.id.invite_code_button).performClick();
        // lastForm is null until a form arrives on that path, so this waits for the request
        // itself.
        waitFor(() -> server.lastForm("/inviteCode") != null);
        // The typed code must come back unchanged under ApiServer.FIELD.
        assertEquals("ABC123", server.lastForm("/inviteCode").get(ApiServer.FIELD));
    }

    @Test
    public void withdrawalDetailShowsAmountAndStatus() {
        WithdrawRecord record = new WithdrawRecord();
        record.type = 2;
        // 12345 is in hundredths and shows as 123.45.
        record.amount = 12345;
        // Status 2 shows the processed text.
        record.status = 2;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarobexWithdrawDetailActivity.class).putExtra("", record);
        DrarobexWithdrawDetailActivity detail = Robolectric.buildActivity(DrarobexWithdrawDetailActivity.class, intent).setup().get();
        assertEquals("123.45", ((TextView) detail.findViewById(R.id.withdraw_detail_get)).getText().toString());
        assertEquals(detail.getString(R.string.processed), ((TextView) detail.findViewById(R.id.withdraw_detail_status_text)).getText().toString());
    }

    @Test
    public void theWholeBalanceIsSentOnConfirmAndTheRefusalShown() throws Exception {
        // The balance of 25604 is passed in hundredths, that is 256.04.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarobexGetIncomeActivity.class).putExtra("", 25604);
        DrarobexGetIncomeActivity income = Robolectric.buildActivity(DrarobexGetIncomeActivity.class, intent).setup().get();
        income.accountEdit.setText("li@example.com");
        income.nameEdit.setText("Li");
        // 256.05 is one hundredth above the balance, so the withdraw button stays off.
        income.numberEdit.setText("256.05");
        assertFalse(income.withdrawButton.isEnabled());
        // The all button fills in the whole balance, 25604 / 100 = 256.04, which turns withdraw
        // back on.
        income.findViewById(R.id.get_income_all).performClick();
        assertEquals("256.04", income.numberEdit.getText().toString());
        assertTrue(income.withdrawButton.isEnabled());
        income.withdrawButton.performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        // Any toast means the reply has been handled.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertNotNull(server.lastForm("/withdraw"));
        // The screen staying open shows the reply was read as a refusal and not as a finished
        // withdrawal.
        assertFalse(income.isFinishing());
    }

    @Test
    public void promotionRecordShowsWhatTheFriendPaidWithItsCents() throws Exception {
        DrarobexPromotionManagerActivity manager = Robolectric.buildActivity(DrarobexPromotionManagerActivity.class).setup().get();
        // Waits for the screen's first request before swapping in a list built by hand.
        waitFor(() -> server.requests().contains("POST /api"));
        PromotionRecord record = new PromotionRecord();
        record.type = 1;
        // 2550 in hundredths should read as 25.5 in the title; the check only looks for that text
        // inside the title, so 25.50 would pass as well.
        record.payAmount = 2550;
        PromotionRecord reward = new PromotionRecord();
        reward.type = 3;
        manager.promotionList = new java.util.ArrayList<>(java.util.List.of(record, reward));
        // Redraws the list from the promotionList set just above.
        DrarobexPromotionManagerActivity.callUpdateViews(manager, false);
        layout(manager.detailListView);
        String title = ((TextView) manager.detailListView.getChildAt(0).findViewById(R.id.promotion_item_title)).getText().toString();
        assertTrue(title, title.contains("25.5"));
        // a purchase row's holder recycled for a reward row opens nothing
        RecyclerView.ViewHolder holder = manager.detailListView.getChildViewHolder(manager.detailListView.getChildAt(0));
        // Binds position 1, the type 3 record, into the holder made for the purchase row at
        // position 0, so any click listener the purchase row set must be cleared by binding.
        manager.detailListView.getAdapter().onBindViewHolder(holder, 1);
        assertFalse(holder.itemView.hasOnClickListeners());
    }

    @Test
    public void promotionPageCopiesTheShareLink() {
        DrarobexPromotionActivity promotion = Robolectric.buildActivity(DrarobexPromotionActivity.class).setup().get();
        // The copied text must equal the label and begin with the URL set in start, so the link is
        // built from the configured server.
        promotion.copyButton.performClick();
        ClipboardManager clipboard = promotion.getSystemService(ClipboardManager.class);
        assertEquals(promotion.promotionText.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(promotion.promotionText.getText().toString().startsWith(server.baseUrl()));
    }

    @Test
    public void inviteIdAndLinkAreCopied() {
        // Set before the screen is built so buildShareText includes it.
        UserManager.getInstance().shareTitle = "https://example.com/s/4711";
        DrarobexInviteFriendActivity invite = Robolectric.buildActivity(DrarobexInviteFriendActivity.class).setup().get();
        ClipboardManager clipboard = invite.getSystemService(ClipboardManager.class);
        // The first copy button puts the display id, as text, on the clipboard.
        invite.findViewById(R.id.invite_friends_copy).performClick();
        assertEquals(String.valueOf(UserManager.getInstance().getDisplayId()), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Share by link shows the share text in a ConfirmDialog; the last check shows that its
        // cancel button puts that text on the clipboard.
        invite.findViewById(R.id.invite_friends_share_by_link).performClick();
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        String text = UserManager.getInstance().buildShareText();
        assertTrue(text.contains("https://example.com/s/4711"));
        assertEquals(text, dialog.messageView.getText().toString());
        dialog.cancelButton.performClick();
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aGuestHasNoDrawAndIsShownHowToEarnOne() {
        // With no token the user is a guest, shown 0 draws left.
        UserManager.getInstance().token = null;
        DrarobexLotteryActivity lottery = Robolectric.buildActivity(DrarobexLotteryActivity.class).setup().get();
        assertEquals("0", lottery.countText.getText().toString());
        // Tapping start with no draws opens the tip dialog instead of spinning; its first button
        // opens the invite screen.
        lottery.startImage.performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(lottery.getString(R.string.lottery_later), ((TextView) tip.findViewById(R.id.lottery_dialog_title)).getText().toString());
        tip.findViewById(R.id.lottery_dialog_button1).performClick();
        assertEquals(DrarobexInviteFriendActivity.class.getName(), Shadows.shadowOf(lottery).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void spinningUsesADrawOnTheServerAndStopsOnTheAnswer() throws Exception {
        UserManager.getInstance().token = "t";
        // One chance on the server; after the spin it must read 0 and the animation must have
        // stopped.
        server.lotteryChances = 1;
        DrarobexLotteryActivity lottery = Robolectric.buildActivity(DrarobexLotteryActivity.class).setup().get();
        lottery.startImage.performClick();
        // The animation is running as soon as the click returns, before any reply.
        assertTrue(lottery.spinAnimator.isRunning());
        waitFor(() -> server.lotteryChances == 0 && !lottery.spinAnimator.isRunning());

        // A second server on a free port that answers 200 with a four-byte body of plain text; the
        // length in the header matches the bytes written.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("busy".getBytes());
            ex.close();
        });
        busy.start();
        try {
            // The next spin goes to this server, and the spin must end on the failure toast with
            // the animation stopped.
            UserManager.getInstance().setServerUrl("http://127.0.0.1:" + busy.getAddress().getPort());
            lottery.startImage.performClick();
            waitFor(() -> lottery.getString(R.string.login_activity_fail).equals(ShadowToast.getTextOfLatestToast())
                    && !lottery.spinAnimator.isRunning());
        } finally {
            // stop(0) closes at once without waiting for exchanges still open.
            busy.stop(0);
        }
    }

    @Test
    public void limitedOfferCountsDownAndEnds() {
        // An offer running from now for two hours.
        UserManager.getInstance().offerActive = true;
        UserManager.getInstance().timestamp = System.currentTimeMillis();
        UserManager.getInstance().offerDuration = 2 * 3600_000L;
        DrarobexChargeActivity charge = Robolectric.buildActivity(DrarobexChargeActivity.class).setup().get();
        TextView limited = charge.findViewById(R.id.charge_limited);
        // The first figure after the label is 1, the hours left of just under two.
        assertTrue(limited.getText().toString().startsWith(charge.getString(R.string.limited_time) + "1"));
        // Running three hours of main-looper time takes the countdown past the end of the offer,
        // which hides the label.
        ShadowLooper.idleMainLooper(3, TimeUnit.HOURS);
        assertEquals(View.GONE, limited.getVisibility());
    }

    @Test
    public void quickWeekAsksForTheLastSevenDays() throws Exception {
        DrarobexPromotionManagerActivity income = Robolectric.buildActivity(DrarobexPromotionManagerActivity.class).setup().get();
        // Waits for the first load so the count below can only reach 2 through the week request.
        waitFor(() -> server.requests().contains("POST /api"));
        income.findViewById(R.id.quick_week_group).performClick();
        // Midnight six days back: today and the six days before it make seven. With today starting
        // at T this is T - 518400000.
        assertEquals(AppUtils.getTodayStartMillis() - 6 * 86400000L, income.startTime);
        // Two /api requests in all: the first load and the week request.
        waitFor(() -> apiRequests(server) == 2);
    }

    @Test
    public void pickedRangeCoversWholeDays() throws Exception {
        DrarobexPromotionManagerActivity income = Robolectric.buildActivity(DrarobexPromotionManagerActivity.class).setup().get();
        income.findViewById(R.id.promotion_data_select_group).performClick();
        // Lets the date picker fragment show before it is looked up.
        idle();
        DialogFragment picker = (DialogFragment) income.getSupportFragmentManager().getFragments().get(0);
        // The DatePicker's parent holds the dialog's controls, and its last child is clicked to
        // accept the date shown.
        LinearLayout root = (LinearLayout) find(picker.getDialog().getWindow().getDecorView(), v -> v instanceof DatePicker).getParent();
        root.getChildAt(root.getChildCount() - 1).performClick();
        assertEquals(AppUtils.getTodayStartMillis(), income.startTime);
        // Accepting today gives the whole day from T to T + 86399999, one millisecond before the
        // next midnight.
        assertEquals(AppUtils.getTodayStartMillis() + 86400000L - 1, income.endTime);
        assertFalse(income.useDefaultRange);
    }

    @Test
    public void historyAsksForTheNextPageAtTheEndAndOpensARecord() throws Exception {
        DrarobexWithdrawHistoryActivity history = Robolectric.buildActivity(DrarobexWithdrawHistoryActivity.class).setup().get();
        // Waits for the first load to finish and its dialog to close before the list is filled by
        // hand.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && !history.loading);
        // Thirty blank records with hasMore set make a list longer than the screen, so scrolling
        // to its end should ask for the next page.
        for (int i = 0; i < 30; i++) {
            history.withdrawList.add(new WithdrawRecord());
        }
        history.hasMore = true;
        // Redraws the list from withdrawList.
        DrarobexWithdrawHistoryActivity.showRecordsOf(history, true);
        layout(history.recyclerView);
        history.recyclerView.getChildAt(0).performClick();
        assertEquals(DrarobexWithdrawDetailActivity.class.getName(), Shadows.shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        long before = apiRequests(server);
        // A scroll of 100000 pixels reaches the end of the list whatever the row height is.
        history.recyclerView.scrollBy(0, 100000);
        waitFor(() -> apiRequests(server) > before);
    }

    @Test
    public void aSuperVipIsStoppedFromBuyingAGeneralPlan() throws Exception {
        // A signed-in user of type 2 with a day of valid time left.
        UserManager user = UserManager.getInstance();
        user.token = "t";
        user.encodedSession = "s";
        user.timestamp = System.currentTimeMillis();
        user.validDuration = 86400000L;
        user.userType = 2;
        DrarobexChargeActivity charge = Robolectric.buildActivity(DrarobexChargeActivity.class).setup().get();
        // The monthly plan is the general plan this user is stopped from buying.
        charge.findViewById(R.id.charge_item_month).performClick();
        charge.findViewById(R.id.charge_activity_charge).performClick();
        assertEquals(charge.getString(R.string.charge_vip_wrong_content),
                ((ConfirmDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString());
        // Gives an order request, if one were sent, time to reach the server before the log is
        // checked.
        Thread.sleep(300);
        assertFalse(server.requests().contains("POST /order"));
    }
}
