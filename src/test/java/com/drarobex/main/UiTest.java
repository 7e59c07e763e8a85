/*
 * Tests two screens under Robolectric: the settings screen's logout confirmation and a title bar's
 * back button. The logout test seeds UserManager's shared singleton with a token and phone before
 * building the activity. It then drives the ConfirmDialog through its cancel and positive buttons
 * and checks the singleton and the logout view after each.
 */
package com.drarobex.main;

import static com.drarobex.main.TestSupport.find;
import static com.drarobex.main.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.abclvcha.main.R;
import com.drarobex.main.activity.DrarobexServiceTermsActivity;
import com.drarobex.main.activity.DrarobexSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ConfirmDialog;
import unnamed.UserManager;

@RunWith(RobolectricTestRunner.class)
public class UiTest {

    @Test
    public void confirmDialogButtonsRunTheirActions() {
        // Set before the activity is built, so setup already sees a logged-in user; the same
        // singleton is read again after each button.
        UserManager.getInstance().token = "t";
        UserManager.getInstance().phone = "13800000000";
        DrarobexSettingActivity activity = Robolectric.buildActivity(DrarobexSettingActivity.class).setup().get();
        activity.findViewById(R.id.setting_logout).performClick();
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.my_fragment_logout_alert_title), dialog.titleView.getText().toString());

        // Cancel only closes the dialog: the stored phone must stay unchanged.
        dialog.cancelButton.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("13800000000", UserManager.getInstance().phone);

        // A second click opens a fresh dialog, which is fetched again because the cancelled one is
        // no longer showing.
        activity.findViewById(R.id.setting_logout).performClick();
        dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        dialog.positiveButton.performClick();
        // idle() runs anything the positive action posted to the main looper before the checks
        // below.
        idle();
        assertFalse(dialog.isShowing());
        assertNull(UserManager.getInstance().phone);
        // Once logged out, the logout entry itself is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.setting_logout).getVisibility());
    }

    @Test
    public void titleBarBackClosesTheScreen() {
        DrarobexServiceTermsActivity activity = Robolectric.buildActivity(DrarobexServiceTermsActivity.class).setup().get();
        activity.findViewById(R.id.title_bar_back).performClick();
        // The back control on the title bar must finish the activity.
        assertTrue(activity.isFinishing());
    }
}
