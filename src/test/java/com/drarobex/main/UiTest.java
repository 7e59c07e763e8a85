package com.drarobex.main;

import static com.drarobex.main.TestSupport.find;
import static com.drarobex.main.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.abclvcha.main.R;
import com.drarobex.main.activity.DrarobexServiceTermsActivity;
import com.drarobex.main.activity.DrarobexSettingActivity;
import com.drarobex.main.dataPickup.widget.DateScrollerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import unnamed.ConfirmDialog;
import unnamed.DateType;
import unnamed.LoadingDialog;
import unnamed.UserManager;

@RunWith(RobolectricTestRunner.class)
public class UiTest {

    @Test
    public void confirmDialogButtonsRunTheirActions() {
        UserManager.getInstance().token = "t";
        UserManager.getInstance().phone = "13800000000";
        DrarobexSettingActivity activity = Robolectric.buildActivity(DrarobexSettingActivity.class).setup().get();
        activity.findViewById(R.id.setting_logout).performClick();
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.my_fragment_logout_alert_title), dialog.titleView.getText().toString());

        dialog.cancelButton.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("13800000000", UserManager.getInstance().phone);

        activity.findViewById(R.id.setting_logout).performClick();
        dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        dialog.positiveButton.performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(UserManager.getInstance().phone);
        assertEquals(View.GONE, activity.findViewById(R.id.setting_logout).getVisibility());
    }

    @Test
    public void loadingDialogBackCancelsAndTellsTheListener() {
        DrarobexSettingActivity activity = Robolectric.buildActivity(DrarobexSettingActivity.class).setup().get();
        boolean[] cancelled = {false};
        LoadingDialog.show(activity, R.string.string_loading, d -> cancelled[0] = true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        idle();
        assertTrue(cancelled[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void titleBarBackClosesTheScreen() {
        DrarobexServiceTermsActivity activity = Robolectric.buildActivity(DrarobexServiceTermsActivity.class).setup().get();
        activity.findViewById(R.id.title_bar_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dateRangeComesOrderedWholeDays() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        long[] range = new long[2];
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2026, Calendar.MARCH, 10);
        long march10 = day.getTimeInMillis();
        day.set(2026, Calendar.MARCH, 3);
        long march3 = day.getTimeInMillis();
        DateScrollerDialog picker = new DateScrollerDialog.Builder().setType(DateType.DATE_RANGE)
                .setSelectedRange(march10, march3)
                .setCallback((d, start, end) -> {
                    range[0] = start;
                    range[1] = end;
                }).build();
        picker.show(activity.getSupportFragmentManager(), "range");
        idle();
        LinearLayout root = (LinearLayout) find(picker.getDialog().getWindow().getDecorView(), v -> v instanceof DatePicker).getParent();
        root.getChildAt(root.getChildCount() - 1).performClick();
        assertEquals(march3, range[0]);
        assertEquals(march10 + 86400000L - 1, range[1]);
    }
}
