package com.drarobex.main;

import static com.drarobex.main.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;

import com.abclvcha.main.R;
import com.drarobex.main.activity.DrarobexChargeActivity;
import com.drarobex.main.activity.DrarobexInviteFriendActivity;
import com.drarobex.main.activity.DrarobexLotteryActivity;
import com.drarobex.main.activity.DrarobexPromotionManagerActivity;
import com.drarobex.main.activity.DrarobexWithdrawHistoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;
import unnamed.UserManager;

/** Money jobs from their screens, against the API replacement; orders stay unpaid. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {
    private ApiServer server;

    @Before
    public void start() throws Exception {
        server = new ApiServer(0);
        UserManager.getInstance().setServerUrl(server.baseUrl());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void buyingMakesAnUnpaidOrder() throws Exception {
        DrarobexChargeActivity charge = Robolectric.buildActivity(DrarobexChargeActivity.class).setup().get();
        charge.findViewById(R.id.charge_activity_charge).performClick();
        waitFor(() -> server.requests().contains("POST /order"));
        assertEquals(Boolean.FALSE, server.ordersPaid.get("1"));
    }

    @Test
    public void inviteScreenAsksForTheInviteInfo() throws Exception {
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
        Robolectric.buildActivity(DrarobexPromotionManagerActivity.class).setup();
        waitFor(() -> server.requests().contains("POST /api"));
        int before = server.requests().size();
        Robolectric.buildActivity(DrarobexWithdrawHistoryActivity.class).setup();
        waitFor(() -> server.requests().size() > before);
    }
}
