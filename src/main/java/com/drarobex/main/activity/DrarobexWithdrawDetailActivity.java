/*
 * Displays one withdrawal record that arrives in the launching intent as a serializable
 * WithdrawRecord. onCreate fills every view in a single pass. Type 1 records show the
 * amount-and-fee line plus the received amount. Other types show only the amount, relabel the
 * address as an Alipay account and hide the network and fee rows. The status code picks the status
 * text and icon, two copy buttons put the address or the order id on the clipboard, and both the
 * title bar's right button and the questions link call VpnController.showServerNotice.
 */
package com.drarobex.main.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import java.text.SimpleDateFormat;

import unnamed.StringLookup;
import unnamed.VpnController;
import unnamed.WithdrawRecord;

public class DrarobexWithdrawDetailActivity extends BaseActivity {
    /**
     * Set once in onCreate from the intent. The copy listeners read it later.
     */
    public WithdrawRecord withdraw;
    /**
     * Each activity instance gets its own formatter, used for createTime.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat(StringLookup.decode("", ""));


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_detail);
        this.withdraw = (WithdrawRecord) getIntent().getSerializableExtra(StringLookup.decode("", ""));
        ((LoopTitleBar) findViewById(R.id.withdraw_detail_title)).setRightButton(0, R.string.contact_customer_service, new View.OnClickListener() {
            public void onClick(View view) {
                VpnController.showServerNotice(DrarobexWithdrawDetailActivity.this);
            }
        });
        findViewById(R.id.have_questions).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                VpnController.showServerNotice(DrarobexWithdrawDetailActivity.this);
            }
        });
        // The amount is stored in hundredths, so a stored 12345 displays as 123.45. Fee and
        // receivedAmount are shown as they are.
        if (this.withdraw.type == 1) {
            ((TextView) findViewById(R.id.withdraw_detail_money)).setText(String.format(getString(R.string.withdraw_detail_money), this.withdraw.amount / 100.0, this.withdraw.fee));
            ((TextView) findViewById(R.id.withdraw_detail_get)).setText(this.withdraw.receivedAmount + StringLookup.decode("", ""));
        } else {
            ((TextView) findViewById(R.id.withdraw_detail_get)).setText((this.withdraw.amount / 100.0) + StringLookup.decode("", ""));
            ((TextView) findViewById(R.id.withdraw_detail_address_text)).setText(R.string.alipay_account);
            // The network and fee rows apply only to type 1 records.
            findViewById(R.id.withdraw_detail_network).setVisibility(View.GONE);
            findViewById(R.id.withdraw_detail_fee).setVisibility(View.GONE);
        }
        // Status 2 sets processed text, 3 and 4 also swap in the failed icon, and any other value
        // keeps the layout's default text and icon.
        switch (this.withdraw.status) {
            case 2:
                ((TextView) findViewById(R.id.withdraw_detail_status_text)).setText(R.string.processed);
                break;
            case 3:
                ((ImageView) findViewById(R.id.withdraw_detail_status_img)).setImageResource(R.drawable.withdraw_status_failed_icon);
                ((TextView) findViewById(R.id.withdraw_detail_status_text)).setText(R.string.verification_failed);
                break;
            case 4:
                ((ImageView) findViewById(R.id.withdraw_detail_status_img)).setImageResource(R.drawable.withdraw_status_failed_icon);
                ((TextView) findViewById(R.id.withdraw_detail_status_text)).setText(R.string.account_error);
                break;
        }
        ((TextView) findViewById(R.id.withdraw_detail_address)).setText(this.withdraw.address);
        ((TextView) findViewById(R.id.withdraw_detail_order_id)).setText(this.withdraw.orderId);
        ((TextView) findViewById(R.id.withdraw_detail_time)).setText(this.dateFormat.format(this.withdraw.createTime));
        // The copy buttons read the record at click time. String.valueOf turns a null field into
        // the text null instead of throwing.
        findViewById(R.id.withdraw_detail_address_copy).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DrarobexWithdrawDetailActivity.this.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(StringLookup.decode("", ""), String.valueOf(DrarobexWithdrawDetailActivity.this.withdraw.address)));
                Toast.makeText(DrarobexWithdrawDetailActivity.this, DrarobexWithdrawDetailActivity.this.getString(R.string.account_copy), Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.withdraw_detail_order_id_copy).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DrarobexWithdrawDetailActivity.this.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(StringLookup.decode("", ""), String.valueOf(DrarobexWithdrawDetailActivity.this.withdraw.orderId)));
                Toast.makeText(DrarobexWithdrawDetailActivity.this, DrarobexWithdrawDetailActivity.this.getString(R.string.order_copy), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
