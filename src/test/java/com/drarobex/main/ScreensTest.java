/*
 * Opens the app's other screens under Robolectric and clicks their rows and buttons. Each test
 * then checks one of: the class of the next activity started, the clipboard, the latest toast,
 * view visibility, or values kept in UserManager, PrefsStore and VpnController. No server runs
 * here. Navigation is checked through Robolectric's record of started intents, so target screens
 * are not run, except the terms page, which is built from the intent the about screen sent.
 * Leaving the app is checked through ShadowProcess, which records whether the process was killed.
 * Tests that change static flags such as VPN state or the exit flag set them back at the end, the
 * exit-flag test in a finally block.
 */
package com.drarobex.main;

import unnamed.AppUtils;
import com.drarobex.main.activity.DrarobexChargeActivity;
import com.drarobex.main.activity.DrarobexLotteryActivity;
import com.drarobex.main.activity.DrarobexInviteFriendActivity;
import com.drarobex.main.activity.DrarobexPromotionManagerActivity;
import static org.junit.Assert.assertFalse;
import unnamed.VpnController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowLooper;
import java.util.concurrent.TimeUnit;
import android.os.Process;
import com.drarobex.main.activity.DrarobexFeedbackActivity;
import com.drarobex.main.activity.DrarobexFeedbackListActivity;
import com.drarobex.main.activity.DrarobexIconMaskActivity;
import static com.drarobex.main.TestSupport.find;
import static com.drarobex.main.TestSupport.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.abclvcha.main.R;
import com.drarobex.main.activity.DrarobexAboutActivity;
import com.drarobex.main.activity.DrarobexCommonProblemActivity;
import com.drarobex.main.activity.DrarobexLossPreventionActivity;
import com.drarobex.main.activity.DrarobexProblemActivity;
import com.drarobex.main.activity.DrarobexSettingActivity;
import com.drarobex.main.activity.DrarobexTipsActivity;
import com.drarobex.main.activity.EncryptSettingActivity;
import com.drarobex.main.activity.MainActivity;
import com.drarobex.main.activity.NodePreferenceSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.PrefsStore;
import unnamed.UserManager;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void backWalksToTheFirstTabThenExitsOnTheSecondPress() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.main_activity_view_pager);
        // Starts on tab 2 to show that back goes straight to tab 0, not to tab 1.
        pager.setCurrentItem(2);
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        // The first back on tab 0 only shows the exit toast.
        main.onBackPressed();
        assertEquals(main.getString(R.string.app_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(!main.isFinishing());
        // The next back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Running 200 ms of main-looper time lets the kill that follows finishing happen; with the
        // VPN off the process is killed.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void withTheVpnUpExitingKeepsTheProcess() {
        VpnController.setVpnActive(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.main_activity_view_pager)).setCurrentItem(0);
        // On tab 0, the first back shows the toast and the second finishes.
        main.onBackPressed();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // With the VPN active, finishing leaves the process running.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        VpnController.setVpnActive(false);
    }

    @Test
    public void theExitFlagClosesMainAtOnce() {
        VpnController.exiting = true;
        try {
            // Only create is run: with the exit flag set, the activity is already finishing after
            // it.
            assertTrue(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
        } finally {
            VpnController.exiting = false;
        }
    }

    @Test
    public void myTabCopiesTheUserId() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView id = main.findViewById(R.id.my_fragment_person_id);
        // Set by hand so the copy button has a known value to copy.
        id.setText("4711");
        main.findViewById(R.id.my_fragment_invitation_code_copy).performClick();
        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
        assertEquals("4711", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.my_fragment_copy_id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        DrarobexSettingActivity settings = Robolectric.buildActivity(DrarobexSettingActivity.class).setup().get();
        // The two arrays pair by index: each row must open the screen at the same place.
        int[] rows = {R.id.setting_about, R.id.setting_line, R.id.setting_safe};
        Class<?>[] screens = {DrarobexAboutActivity.class, NodePreferenceSettingActivity.class, EncryptSettingActivity.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent of its own row.
            Intent next = Shadows.shadowOf(settings).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void aboutQuickTapsAfterAPauseOpenTheServerSetting() throws Exception {
        // Reset because the flag is static and could be left set by an earlier test.
        UserManager.debugSettingsUnlocked = false;
        DrarobexAboutActivity about = Robolectric.buildActivity(DrarobexAboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.debug_setting).getVisibility());
        // One tap, then a pause of 1.1 seconds, then nine taps 20 ms apart; after them the hidden
        // debug row must show.
        about.findViewById(R.id.about_icon).performClick();
        Thread.sleep(1100);
        for (int i = 0; i < 9; i++) {
            about.findViewById(R.id.about_icon).performClick();
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, about.findViewById(R.id.debug_setting).getVisibility());
        about.findViewById(R.id.debug_setting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.set_server_address)).setText("http://127.0.0.1:9/");
        dialog.findViewById(R.id.favorite_dialog_confirm_button).performClick();
        // The address typed is kept in UserManager and also written to PrefsStore.
        assertEquals("http://127.0.0.1:9/", UserManager.debugServerAddress);
        assertEquals("http://127.0.0.1:9/", PrefsStore.getInstance().getString("", null));
    }

    @Test
    public void faqEntryOpensItsPage() {
        DrarobexCommonProblemActivity faq = Robolectric.buildActivity(DrarobexCommonProblemActivity.class).setup().get();
        // The first RecyclerView in the window is the FAQ list; it needs laying out before it has
        // rows.
        RecyclerView list = (RecyclerView) find(faq.getWindow().getDecorView(), v -> v instanceof RecyclerView);
        layout(list);
        assertTrue(list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        Intent next = Shadows.shadowOf(faq).getNextStartedActivity();
        assertEquals(DrarobexProblemActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void faqFeedbackButtonOpensTheFeedbackList() {
        DrarobexCommonProblemActivity faq = Robolectric.buildActivity(DrarobexCommonProblemActivity.class).setup().get();
        faq.findViewById(R.id.problem_feedback_list).performClick();
        Intent next = Shadows.shadowOf(faq).getNextStartedActivity();
        assertEquals(DrarobexFeedbackListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tipsShowTheTextTheyAreGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarobexTipsActivity.class)
                .putExtra(DrarobexTipsActivity.CONTENT_EXTRA, R.string.password_tips_help);
        DrarobexTipsActivity tips = Robolectric.buildActivity(DrarobexTipsActivity.class, intent).setup().get();
        assertEquals(tips.getString(R.string.password_tips_help),
                ((TextView) tips.findViewById(R.id.tips_activity_content)).getText().toString());
    }

    @Test
    public void lossPreventionShowsAQrCode() {
        // Set before the screen is built; the check is only that the QR view holds a bitmap.
        UserManager.getInstance().shareTitle = "https://example.com/share/4711";
        DrarobexLossPreventionActivity screen = Robolectric.buildActivity(DrarobexLossPreventionActivity.class).setup().get();
        ImageView qr = screen.findViewById(R.id.loss_prevention_qr);
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
    }

    @Test
    public void myTabButtonsOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.my_fragment_setting, R.id.my_fragment_common_problem, R.id.my_fragment_icon_mask,
                R.id.promotion_manager, R.id.make_money, R.id.my_fragment_lottery, R.id.my_fragment_buy};
        Class<?>[] screens = {DrarobexSettingActivity.class, DrarobexCommonProblemActivity.class, DrarobexIconMaskActivity.class,
                DrarobexPromotionManagerActivity.class, DrarobexInviteFriendActivity.class, DrarobexLotteryActivity.class,
                DrarobexChargeActivity.class};
        // The arrays pair by index, seven buttons to seven screens.
        for (int i = 0; i < buttons.length; i++) {
            // Reset before each click of the loop.
            AppUtils.lastClickTime = 0;
            main.findViewById(buttons[i]).performClick();
            Intent next = Shadows.shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void aboutOpensThePrivacyPolicyAndTheTerms() {
        DrarobexAboutActivity about = Robolectric.buildActivity(DrarobexAboutActivity.class).setup().get();
        int[] rows = {R.id.about_privacy_policy, R.id.about_terms_of_service};
        int[] titles = {R.string.my_fragment_privacy_policy, R.string.my_fragment_terms_of_service};
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            Intent next = Shadows.shadowOf(about).getNextStartedActivity();
            // Each captured intent is used to build the terms page, so the page's title is what
            // the intent asked for.
            com.drarobex.main.activity.DrarobexServiceTermsActivity page =
                    Robolectric.buildActivity(com.drarobex.main.activity.DrarobexServiceTermsActivity.class, next).setup().get();
            assertTrue(hasText(page.findViewById(R.id.service_terms_title), page.getString(titles[i])));
        }
    }

    /**
     * Looks in root's tree for a TextView showing exactly text.
     */
    private static boolean hasText(View root, String text) {
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())) != null;
    }

    @Test
    public void iconDisguiseKeepsTheChosenIcon() {
        DrarobexIconMaskActivity mask = Robolectric.buildActivity(DrarobexIconMaskActivity.class).setup().get();
        // The cell is found by the plain view id 3, which must also become selectedIconId and the
        // stored int.
        View mail = mask.findViewById(3);
        mail.performClick();
        assertEquals(3, mask.selectedIconId);
        assertEquals(3, PrefsStore.getInstance().getInt("", 0));
        // The tick drawable is set on the chosen cell.
        assertNotNull(((ImageView) mail.findViewById(R.id.icon_mask_grid_item_check)).getDrawable());
    }

    @Test
    public void feedbackScreenOffersToPickUp() {
        DrarobexFeedbackActivity feedback = Robolectric.buildActivity(DrarobexFeedbackActivity.class).setup().get();
        assertTrue(hasText(feedback.findViewById(R.id.feedback_title), feedback.getString(R.string.feedback_pick_up)));
    }

    @Test
    public void myTabMarksAWaitingDraw() {
        UserManager.getInstance().token = "t";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a token the red marker shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_fragment_red).getVisibility());
        UserManager.getInstance().token = null;
        // A second MainActivity, built after the token is dropped, must hide the marker.
        MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, guest.findViewById(R.id.my_fragment_red).getVisibility());
    }

    @Test
    public void myTabShowsAGuestAndTheDaysLeft() {
        UserManager.getInstance().token = null;
        UserManager.getInstance().timestamp = System.currentTimeMillis();
        // 2 days and 3 hours: 183600000 ms, which is 2 whole days when divided by 86400000, with
        // the 3 hours dropped.
        UserManager.getInstance().validDuration = 2 * 86400000L + 3 * 3600000L;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.main_activity_view_pager)).setCurrentItem(2);
        TestSupport.idle();
        assertEquals(main.getString(R.string.my_fragment_visitor), ((TextView) main.findViewById(R.id.my_fragment_person_name)).getText().toString());
        String left = ((TextView) main.findViewById(R.id.my_fragment_vip_des)).getText().toString();
        // The text must hold 2 followed by the day word.
        assertTrue(left, left.contains("2" + main.getString(R.string.time_day)));
    }
}
