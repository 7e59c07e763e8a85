/*
 * Robolectric tests that drive the account screens by typing into fields and clicking, then check
 * what reached a local ApiServer and what the app showed. Each test gets its own server and points
 * the shared UserManager singleton at it before any screen is built. Because answers arrive later
 * than the click, most tests poll with waitFor on a toast, a dialog or the server's request log
 * rather than asserting at once. Sign-in state lives in UserManager, so it is cleared after every
 * test.
 */
package com.drarobex.main;

import static com.drarobex.main.TestSupport.forget;
import android.view.View;
import com.drarobex.main.activity.EncryptSettingActivity;
import static org.junit.Assert.assertNull;
import static com.drarobex.main.TestSupport.idle;
import java.net.ServerSocket;
import java.net.InetAddress;
import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import static com.drarobex.main.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.abclvcha.main.R;
import com.drarobex.main.activity.DrarobexChangePasswordActivity;
import com.drarobex.main.activity.DrarobexForgetPasswordActivity;
import com.drarobex.main.activity.DrarobexLoginActivity;
import com.drarobex.main.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;
import unnamed.ConfirmDialog;
import unnamed.UserManager;

/** Account jobs from their screens, against the API replacement on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A new instance per test, so request logs, credentials and hints never carry over between
     * tests.
     */
    private ApiServer server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; baseUrl then carries that port.
        server = new ApiServer(0);
        // Must run before any activity is built, or its first requests would go to the previous
        // address.
        UserManager.getInstance().setServerUrl(server.baseUrl());
    }

    @After
    public void stop() {
        // Frees the port; requests still in flight afterwards fail instead of reaching a later
        // test's server.
        server.stop();
        // the next test's start runs before its @Before: it must not find this test's sign-in and ask that server
        UserManager.getInstance().token = null;
    }

    /**
     * setText fires the field's TextWatchers as typing would, which is what enables or disables
     * the buttons checked below.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void logInSendsTheCredentialAndShowsTheAnswer() throws Exception {
        // Seeds the server with the password the test will type, so the login has a matching
        // account.
        server.credentials.add("secret1");
        DrarobexLoginActivity login = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        type(login, R.id.login_activity_password, "secret1");
        assertTrue(login.findViewById(R.id.login_activity_login).isEnabled());
        login.findViewById(R.id.login_activity_login).performClick();
        // Any toast at all means the answer was handled; the form is checked only after that.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("secret1", server.lastForm("/login").get(ApiServer.FIELD));
        // The last dialog shown must already be closed once the answer arrived.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aShortPasswordOrALongHintKeepsLogInDisabled() {
        DrarobexLoginActivity login = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        // Five characters keep the button disabled and six enable it, so the limit sits between
        // them.
        type(login, R.id.login_activity_password, "12345");
        assertFalse(login.findViewById(R.id.login_activity_login).isEnabled());
        type(login, R.id.login_activity_password, "123456");
        assertTrue(login.findViewById(R.id.login_activity_login).isEnabled());
        // The password stays valid here; only the 36-character hint turns the button off again.
        type(login, R.id.login_activity_password_tips, "a hint of twenty and more characters");
        assertFalse(login.findViewById(R.id.login_activity_login).isEnabled());
    }

    @Test
    public void registerCreatesTheAccountOnTheServer() throws Exception {
        DrarobexLoginActivity login = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        // Switches the screen to register mode, so the same login button now sends POST /register.
        login.findViewById(R.id.login_activity_register_model_group).performClick();
        type(login, R.id.login_activity_password, "newpass1");
        login.findViewById(R.id.login_activity_login).performClick();
        waitFor(() -> server.requests().contains("POST /register"));
        // The server starts each test with no credentials, so exactly one entry means one account
        // was created.
        assertTrue(server.credentials.size() == 1);
    }

    @Test
    public void securityModeSetsTheHint() throws Exception {
        server.credentials.add("secret1");
        // The extra opens the reset screen in the mode that sets the hint instead of resetting by
        // user name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarobexForgetPasswordActivity.class)
                .putExtra(DrarobexForgetPasswordActivity.EXTRA_SECURITY_MODE, true);
        DrarobexForgetPasswordActivity screen = Robolectric.buildActivity(DrarobexForgetPasswordActivity.class, intent).setup().get();
        type(screen, R.id.forget_password_activity_pwd_tip1, "first pet");
        type(screen, R.id.forget_password_activity_pwd_tip2, "rex");
        type(screen, R.id.forget_password_activity_new_password, "secret22");
        screen.findViewById(R.id.forget_password_activity_confirm).performClick();
        // String.valueOf turns the toast's CharSequence, or a missing one, into a String that
        // equals can compare with the success text.
        waitFor(() -> screen.getString(R.string.change_password_activity_success).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Of the two tip fields, the value of the second one is what the server stores as the
        // hint.
        assertEquals("rex", server.hint);
    }

    @Test
    public void changePasswordSendsTheNewOne() throws Exception {
        DrarobexChangePasswordActivity screen = Robolectric.buildActivity(DrarobexChangePasswordActivity.class).setup().get();
        type(screen, R.id.change_password_activity_password, "oldpass1");
        type(screen, R.id.change_password_activity_new_password, "newpass2");
        // New password and its confirmation match, so the screen's own checks let the request
        // through.
        type(screen, R.id.change_password_activity_new_password_ext, "newpass2");
        screen.findViewById(R.id.change_password_activity_change).performClick();
        waitFor(() -> server.requests().contains("POST /changePassword"));
    }

    @Test
    public void anUnknownTokenAsksToLogInAgain() throws Exception {
        // The main screen is up first, so a screen is showing when the dialog appears.
        Robolectric.buildActivity(MainActivity.class).setup();
        // A token the server does not know, which it answers by rejecting the session.
        UserManager.getInstance().token = "stale";
        UserManager.getInstance().fetchUserInfo();
        // Checks that the message text is filled in as well as that the dialog is a ConfirmDialog,
        // so an empty message is never read.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog
                && ((ConfirmDialog) ShadowDialog.getLatestDialog()).messageView.getText().length() > 0);
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_again_content),
                dialog.messageView.getText().toString());
    }

    @Test
    public void updateCheckAsksTheServer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.view.View check = main.findViewById(R.id.my_fragment_check_update);
        assertNotNull(check);
        check.performClick();
        waitFor(() -> server.requests().contains("POST /checkUpdate"));
    }

    @Test
    public void claimingFreeVipWithoutAGrantIsRefused() throws Exception {
        // Set before the main screen is built, so the screen starts out signed in.
        UserManager.getInstance().token = "t";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_fragment_get_vip_now).performClick();
        // Waits for the toast text the refused claim produces, then confirms the vipInfo request
        // was made.
        waitFor(() -> "3".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(server.requests().contains("POST /vipInfo"));
    }

    @Test
    public void forgottenPasswordIsResetFromTheKeyboard() throws Exception {
        DrarobexForgetPasswordActivity reset = Robolectric.buildActivity(DrarobexForgetPasswordActivity.class).setup().get();
        type(reset, R.id.forget_password_activity_user_name, "alice");
        type(reset, R.id.forget_password_activity_pwd_tip, "cat");
        type(reset, R.id.forget_password_activity_new_password, "secret1");
        // Submits from the keyboard's Done action on the new-password field rather than from the
        // confirm button.
        reset.newPasswordEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> server.lastForm("/resetPassword") != null);
        assertEquals("secret1", server.lastForm("/resetPassword").get(ApiServer.FIELD));
    }

    @Test
    public void backWhileWaitingCancelsTheReset() throws Exception {
        // The socket accepts connections into its backlog of 5 but never answers, so the reset
        // request stays waiting; try-with-resources closes it at the end.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // Overrides the address set in start, for this test only.
            UserManager.getInstance().setServerUrl("http://127.0.0.1:" + silent.getLocalPort());
            DrarobexForgetPasswordActivity reset = Robolectric.buildActivity(DrarobexForgetPasswordActivity.class).setup().get();
            type(reset, R.id.forget_password_activity_new_password, "secret1");
            reset.newPasswordEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
            // The waiting dialog is already showing right after the submit, before any answer.
            Dialog waiting = ShadowDialog.getLatestDialog();
            assertNotNull(UserManager.getInstance().resetPasswordTask);
            waiting.onBackPressed();
            // Runs the main looper's pending work so the cancel and dismissal have finished before
            // the checks.
            idle();
            assertFalse(waiting.isShowing());
            assertNull(UserManager.getInstance().resetPasswordTask);
            // A cancelled reset must show no toast, neither success nor failure.
            assertNull(ShadowToast.getLatestToast());
        }
    }

    @Test
    public void theChosenEncryptionIsReadBackAtTheNextStart() throws Exception {
        Robolectric.buildActivity(EncryptSettingActivity.class).setup().get().findViewById(R.id.light_encrypt).performClick();
        // After forget, the test expects getInstance to return a UserManager that reads the stored
        // level, here 1 for the light option.
        forget(UserManager.class);
        assertEquals(1, UserManager.getInstance().encryptionLevel);
        EncryptSettingActivity again = Robolectric.buildActivity(EncryptSettingActivity.class).setup().get();
        // The second screen marks the first option as selected from that stored level.
        assertEquals(View.VISIBLE, again.findViewById(R.id.line_selected_1).getVisibility());
    }
}
